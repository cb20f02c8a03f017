/*
 * Decodes packed animation resources into flat short arrays, builds and caches the images they
 * use, and plays and draws them. decodeFrame turns one resource into an array. The array holds
 * bounds, a sequence table and, for each entry, hit boxes and drawing parts. Each image part is
 * replaced by a slot in a static image cache shared by all instances, which addImage fills by
 * building PNG bytes with encodePng when palettes are on. An instance holds several such arrays,
 * picks one with setFrame, steps through its sequence entries in update by elapsed time and repeat
 * count, and paint walks the current entry's parts. initResources must run before any palette
 * decoding, since buildImage reads paletteTable.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteAnimation {
  /**
   * The two literals are equal, so this is true and selects the palette branches in decodeFrame,
   * addImage, loadImage and initResources.
   */
  private static boolean usePalette = "null".equals("null");
  /**
   * Entries may be null (resource id -1); a null current entry turns paint, update and the setters
   * into no-ops.
   */
  private short[][] frames;
  private int frameIndex;
  public int sequenceIndex;
  /**
   * Index into the current array of the active entry's box count, with the shared-entry high bit
   * already masked off.
   */
  public int partOffset;
  private int duration;
  private int elapsed;
  /**
   * When true, update drops leftover time after each step; when false the remainder carries into
   * the next entry.
   */
  private boolean resetElapsed = true;
  /**
   * Number of passes through the sequence; -1 never reaches zero in advanceFrame, so it plays
   * forever.
   */
  private int repeatCount;
  private int remainingRepeats;
  private short[] extraData;
  private short offsetX;
  private short offsetY;
  public int kind;
  public int life;
  public int x;
  public int y;
  public int auxX;
  public int auxY;
  /**
   * Parallel arrays indexed by slot; a part's image reference stores the slot in its low 11 bits.
   */
  private static Image[] imageCache = new Image[0];
  private static int[] imageUseCounts = new int[0];
  /**
   * Resource id per slot; -1 marks a free slot that addImage reuses before growing.
   */
  private static int[] imageKeys = new int[0];
  /**
   * Per slot key: palette index in bits 0-10, scale minus one at bits 11-12 and, when baked into
   * the image, flip at bits 13-14.
   */
  private static int[] imageFlags = new int[0];
  private static int freeSlots = 0;
  /**
   * One array per palette, each color packed as R<<24 | G<<16 | B<<8 | 255 so encodePng can take
   * the top three bytes.
   */
  private static int[][] paletteTable;
  private static Image blankImage;
  private static int[] crcTable;

  /**
   * Counts image uses for every non-null array, then selects array 0 playing once or forever with
   * carry-over timing.
   */
  public SpriteAnimation(short[][] frames, boolean repeatForever) {
    this.frames = frames;
    int index = frames.length;

    while(--index >= 0) {
      short[] frame = frames[index];
      if(frame != null) {
        countImageUse(frame, 1);
      }
    }

    this.setFrame(0, repeatForever?-1:1, false);
  }

  public SpriteAnimation(short[] frame, boolean repeatForever) {
    this(new short[][]{frame}, repeatForever);
  }

  /**
   * Layout of the result: [0..3] bounds x, y, width, height; [4] entry count; from [6] a pair per
   * entry (part offset, duration); then each entry's boxes and parts.
   */
  public static short[] decodeFrame(int resourceId) {
    if(resourceId == -1) {
      return null;
    }

    int pos = 0;
    byte[] bytes = GameScreen.readResourceBytes(resourceId);
    // Big-endian header: bit 15 selects one-byte fields, bit 14 says a sequence table follows, and
    // the low 14 bits give the array length, which must cover everything written below.
    int header = bytes[pos++] << 8 | bytes[pos++] & 255;
    boolean hasSequence = (header & 0x4000) == 16384;
    boolean compact = (header & 0x8000) == 32768;
    short[] data = new short[(short)(header & ~0xc000)];
    data[4] = 1;
    if(hasSequence) {
      data[4] = (short)bytes[pos++];
    }

    // bounds: x, y, width, height
    if(compact) {
      data[0] = (short)bytes[pos++];
      data[1] = (short)bytes[pos++];
      data[2] = (short)(bytes[pos++] & 255);
      data[3] = (short)(bytes[pos++] & 255);
    } else {
      data[0] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
      data[1] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
      data[2] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
      data[3] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
    }

    // Parts start after the pair table; with 3 entries the table fills 6..11 and data begins at
    // 12. Index 5 stays zero.
    short cursor = (short)(6 + (data[4] << 1));

    for(int seq = 0; seq < data[4]; seq++) {
      short partStart = cursor;
      short sharedIndex = -1;
      // Without a sequence table the single entry waits 32767 time units before update advances
      // it.
      short frameDuration = 32767;
      if(hasSequence) {
        sharedIndex = (short)bytes[pos++];
        frameDuration = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
      }

      if(sharedIndex == -1) {
        short partCount = (short)(bytes[pos++] & 255);
        short boxCount = (short)(bytes[pos++] & 255);
        // Each box takes five shorts: an unsigned byte, then x and y (signed) and width and
        // height.
        data[cursor++] = boxCount;

        while(--boxCount >= 0) {
          data[cursor++] = (short)(bytes[pos++] & 255);
          if(compact) {
            data[cursor++] = (short)bytes[pos++];
            data[cursor++] = (short)bytes[pos++];
            data[cursor++] = (short)(bytes[pos++] & 255);
            data[cursor++] = (short)(bytes[pos++] & 255);
          } else {
            data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
            data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
            data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
            data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
          }
        }

        // The part count follows the boxes, which is why paint and countImageUse skip box count
        // times five.
        data[cursor++] = partCount;

        while(--partCount >= 0) {
          // Part header byte: bits 0-2 type, 3-5 scale minus one, 6-7 flip. For example 0x48 gives
          // type 0, scale 2 and flip 1.
          short type = (short)(bytes[pos] & 7);
          data[cursor++] = type;
          int flip = bytes[pos] >> 6 & 3;
          int scale = (bytes[pos++] >> 3 & 7) + 1;
          if(type == 0) {
            // Big-endian 4-byte image id; an image part occupies four shorts: type, dx, dy and the
            // image reference.
            int imageId = bytes[pos++] << 24 | (bytes[pos++] & 255) << 16 | (bytes[pos++] & 255) << 8 | bytes[pos++] & 255;
            short paletteIndex = 0;
            if(usePalette) {
              paletteIndex = (short)(bytes[pos++] & 255);
            }

            if(compact) {
              data[cursor++] = (short)bytes[pos++];
              data[cursor++] = (short)bytes[pos++];
            } else {
              data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
              data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
            }

            // The reference carries the cache slot in bits 0-10 and, for the flip-at-draw path,
            // the flip in bits 13-14.
            data[cursor++] = addImage(imageId, paletteIndex, flip, scale, true);
            continue;
          }

          // color, high and low halves
          data[cursor++] = (short)(bytes[pos++] & 65535);
          data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
          if(compact) {
            data[cursor++] = (short)bytes[pos++];
            data[cursor++] = (short)bytes[pos++];
            // Type 5 stores six coordinates; type 3 stores two signed endpoints; every other type
            // stores signed x and y with unsigned width and height.
            if(type == 5) {
              data[cursor++] = (short)bytes[pos++];
              data[cursor++] = (short)bytes[pos++];
              data[cursor++] = (short)bytes[pos++];
              data[cursor++] = (short)bytes[pos++];
            } else if(type == 3) {
              data[cursor++] = (short)bytes[pos++];
              data[cursor++] = (short)bytes[pos++];
            } else {
              data[cursor++] = (short)(bytes[pos++] & 255);
              data[cursor++] = (short)(bytes[pos++] & 255);
            }
          } else {
            data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
            data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
            data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
            data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
            if(type == 5) {
              data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
              data[cursor++] = (short)(bytes[pos++] << 8 | bytes[pos++] & 255);
            }
          }
        }

        // A shared entry must name an earlier index, since it copies that entry's already written
        // offset.
        data[6 + (seq << 1)] = partStart;
      } else {
        // shares the parts of an earlier sequence entry, marked by the high bit
        data[6 + (seq << 1)] = (short)(data[6 + (sharedIndex << 1)] | 0x8000);
      }

      data[6 + (seq << 1) + 1] = frameDuration;
    }

    return data;
  }

  /**
   * Results keep the order of resourceIds; an id of -1 yields a null entry.
   */
  public static short[][] decodeFrames(int[] resourceIds) {
    short[][] result = new short[resourceIds.length][];
    int index = resourceIds.length;

    while(--index >= 0) {
      result[index] = decodeFrame(resourceIds[index]);
    }

    return result;
  }

  public short[] getCurrentFrame() {
    return this.frames[this.frameIndex];
  }

  public final int getPartOffset() {
    return this.frames[this.frameIndex] == null?-1:this.partOffset;
  }

  public final int getStartPart() {
    // Start of the first sequence entry's parts, with the shared marker bit cleared.
    return this.frames[this.frameIndex] == null?-1:this.frames[this.frameIndex][6] & 32767;
  }

  /**
   * Without carry-over, one step normally consumes the whole surplus. With carry-over, duration
   * 100 and elapsed 250 advance twice and leave 50, if the next entry also lasts 100.
   */
  public void update(int delta) {
    if(this.extraData != null) {
      ;
    }

    if(this.frames[this.frameIndex] == null) {
      return;
    }

    this.elapsed += delta;

    while(this.elapsed >= this.duration) {
      if(this.resetElapsed) {
        this.elapsed = 0;
      } else {
        this.elapsed -= this.duration;
      }

      this.advanceFrame();
    }
  }

  /**
   * The bounds origin frame[0], frame[1] is subtracted so that (x, y) acts as the frame's anchor
   * point.
   */
  public final void paint(Graphics graphics, int x, int y) {
    short[] frame = this.frames[this.frameIndex];
    if(frame == null) {
      return;
    }

    int left = x - frame[0];
    int top = y - frame[1];
    int drawX = left + this.offsetX;
    int drawY = top + this.offsetY;
    // skip the boxes (5 entries each) to reach the part count
    int pos = this.partOffset + frame[this.partOffset] * 5;
    // Moves from the box count past the boxes to the part count.
    pos++;
    int partCount = frame[pos];

    while(--partCount >= 0) {
      pos++;
      short type = frame[pos];
      if(type == 0) {
        pos++;
        short dx = frame[pos];
        pos++;
        short dy = frame[pos];
        pos++;
        short imageRef = frame[pos];
        // Shifts out the flip bits that addImage stored at bit 13.
        int flip = imageRef >>> 13;
        Image image = imageCache[imageRef & 2047];
        if(flip != 0) {
          // In MIDP, MIRROR is 2 and MIRROR_ROT180 is 1, so flip 2 alone flips vertically and flip
          // 3 yields 3, TRANS_ROT180, flipping both axes.
          int transform = Sprite.TRANS_NONE;
          if((flip & 1) != 0) {
            transform = Sprite.TRANS_MIRROR;
          }

          if((flip & 2) != 0) {
            transform |= Sprite.TRANS_MIRROR_ROT180;
          }

          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX + dx, drawY + dy, Graphics.TOP | Graphics.LEFT);
          continue;
        }

        // While DCCrashers.exitMenuOpen is set, each unflipped image part instead fills the screen
        // black and draws a white text string near its middle.
        if(DCCrashers.exitMenuOpen) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
          graphics.setColor(255, 255, 255);
          graphics.drawString("确定退出", GameScreen.getScreenWidth() / 2 - 25, GameScreen.getScreenHeight() / 2, Graphics.TOP | Graphics.LEFT);
          continue;
        }

        graphics.drawImage(image, drawX + dx, drawY + dy, Graphics.TOP | Graphics.LEFT);
        continue;
      }

      pos++;
      // Rebuilds the 32-bit color from the stored high and low halves.
      int color = frame[pos] << 16;
      pos++;
      graphics.setColor(color | frame[pos] & 65535);
      if(type == 3) {
        pos++;
        int x1 = drawX + frame[pos];
        pos++;
        int y1 = drawY + frame[pos];
        pos++;
        int x2 = drawX + frame[pos];
        pos++;
        graphics.drawLine(x1, y1, x2, drawY + frame[pos]);
        continue;
      }

      if(type == 2) {
        pos++;
        int rectX = drawX + frame[pos];
        pos++;
        int rectY = drawY + frame[pos];
        pos++;
        short width = frame[pos];
        pos++;
        graphics.drawRect(rectX, rectY, width, frame[pos]);
        continue;
      }

      if(type == 1) {
        pos++;
        int rectX = drawX + frame[pos];
        pos++;
        int rectY = drawY + frame[pos];
        pos++;
        short width = frame[pos];
        pos++;
        graphics.fillRect(rectX, rectY, width, frame[pos]);
        continue;
      }

      if(type == 4) {
        pos++;
        int centerX = drawX + frame[pos];
        pos++;
        int centerY = drawY + frame[pos];
        pos++;
        short radiusX = frame[pos];
        pos++;
        // Ellipse parts are filled with a row step of 1.
        fillEllipse(graphics, centerX, centerY, radiusX, frame[pos], 1);
      }

      if(type == 5) {
        // Type 5 parts are not drawn; the index just skips their six coordinates.
        pos += 6;
      }
    }
  }

  /**
   * With a null entry only frameIndex changes, and repeat settings stay as they were.
   */
  public void setFrame(int frameIndex, int repeatCount, boolean resetElapsed) {
    this.frameIndex = frameIndex;
    if(this.frames[this.frameIndex] == null) {
      return;
    }

    this.repeatCount = repeatCount;
    this.remainingRepeats = repeatCount;
    this.setSequenceIndex(0);
    this.resetElapsed = resetElapsed;
  }

  /**
   * Restarts the current array like setFrame without changing it; on a null array the counts
   * change but the sequence position does not.
   */
  public void start(int repeatCount, boolean resetElapsed) {
    this.repeatCount = repeatCount;
    this.remainingRepeats = repeatCount;
    this.setSequenceIndex(0);
    this.resetElapsed = resetElapsed;
  }

  public final int getFrameIndex() {
    return this.frameIndex;
  }

  public int getFrameCount() {
    return this.frames.length;
  }

  /**
   * Index must be below frame[4]; the call also restores the full repeat count and clears elapsed
   * time.
   */
  public void setSequenceIndex(int sequenceIndex) {
    short[] frame = this.frames[this.frameIndex];
    if(frame == null) {
      return;
    }

    this.sequenceIndex = sequenceIndex;
    this.partOffset = frame[6 + (this.sequenceIndex << 1)] & 32767;
    this.duration = frame[6 + (this.sequenceIndex << 1) + 1];
    this.remainingRepeats = this.repeatCount;
    this.elapsed = 0;
  }

  public int getSequenceIndex() {
    return this.sequenceIndex;
  }

  public void setElapsed(int elapsed) {
    this.elapsed = elapsed;
  }

  /**
   * A null array counts as finished; otherwise finished means the last pass was used up.
   */
  public final boolean isFinished() {
    return this.frames[this.frameIndex] == null?true:this.remainingRepeats == 0;
  }

  public int getBoundX() {
    short[] frame = this.frames[this.frameIndex];
    return frame == null?0:frame[0];
  }

  public int getBoundY() {
    short[] frame = this.frames[this.frameIndex];
    return frame == null?0:frame[1];
  }

  public final int getBoundWidth() {
    short[] frame = this.frames[this.frameIndex];
    return frame == null?0:frame[2];
  }

  public final int getBoundHeight() {
    short[] frame = this.frames[this.frameIndex];
    return frame == null?0:frame[3];
  }

  /**
   * Wraps to entry 0 until the repeat count runs out, then holds the last entry. With repeat 2 and
   * three entries it plays 0, 1, 2, 0, 1, 2 and stays on 2, since zero is never decremented again.
   */
  private void advanceFrame() {
    short[] frame = this.frames[this.frameIndex];
    short sequenceLength = frame[4];
    ++this.sequenceIndex;
    if(this.sequenceIndex >= sequenceLength) {
      if(this.remainingRepeats > 0) {
        --this.remainingRepeats;
      }

      if(this.remainingRepeats == 0) {
        this.sequenceIndex = sequenceLength - 1;
      } else {
        this.sequenceIndex = 0;
      }
    }

    int index = 6 + (this.sequenceIndex << 1);
    this.partOffset = frame[index++] & 32767;
    this.duration = frame[index];
  }

  /**
   * Any failure, checked exceptions included, is rethrown unchanged as an unchecked throw.
   */
  public static void initResources() {
    try {
      // A 1x1 indexed image whose only pixel is palette entry 0, which the tRNS chunk makes fully
      // transparent.
      byte[] png = encodePng(new int[]{0, 0}, new byte[1], 1, 1, -1, 0, 0, 1);
      blankImage = Image.createImage(png, 0, png.length);
      if(usePalette) {
        DataInputStream stream = GameScreen.openDataStream(393320);
        paletteTable = new int[stream.readInt()][];

        for(int i = 0; i < paletteTable.length; ++i) {
          byte[] colors = GameScreen.readResourceBytes(stream.readInt());
          int count = colors.length / 3;
          paletteTable[i] = new int[count];

          for(int j = 0; j < count; ++j) {
            // Source colors are RGB byte triples; trailing bytes beyond a multiple of three are
            // ignored.
            paletteTable[i][j] = (colors[j * 3] & 255) << 24 | (colors[j * 3 + 1] & 255) << 16 | (colors[j * 3 + 2] & 255) << 8 | 255;
          }
        }

        stream.close();
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Builds a fresh image without using the cache; header bytes 1-4 give the image id and byte 5
   * the palette index.
   */
  public static Image loadImage(int resourceId, int flip, int scale) {
    if(resourceId == -1) {
      return blankImage;
    }

    byte[] header = GameScreen.readResourceBytes(resourceId);
    int imageId = header[1] << 24 | (header[2] & 255) << 16 | (header[3] & 255) << 8 | header[4] & 255;
    if(usePalette) {
      return buildImage(imageId, header[5] & 255, flip, scale);
    }

    byte[] bytes = GameScreen.readResourceBytes(imageId);
    return Image.createImage(bytes, 0, bytes.length);
  }

  /**
   * Returns a cache slot for an image id, palette index, flip and scale, building the image only
   * when no slot has the same id and key.
   */
  private static short addImage(int imageId, int flags, int flip, int scale, boolean withFlip) {
    int imageFlip;
    // On the palette path with withFlip, the flip is left out of the image and key and applied at
    // draw time. Otherwise it is baked into both, so mirrored copies get their own slots.
    if(withFlip && usePalette) {
      imageFlip = 0;
    } else {
      flags |= flip << 13;
      imageFlip = flip;
    }

    // For example, palette 5 at scale 2 gives key 5 | 1 << 11 = 2053.
    int key = flags | scale - 1 << 11;
    int slot = imageKeys.length;
    while(--slot >= 0 && (imageKeys[slot] != imageId || imageFlags[slot] != key)) {
    }

    if(slot != -1) {
      return withFlip?(short)(slot | flip << 13):(short)slot;
    }

    // With no free slot, every parallel array grows by one and the new slot is the last.
    if(freeSlots == 0) {
      Image[] grown = new Image[imageCache.length + 1];
      System.arraycopy(imageCache, 0, grown, 0, imageCache.length);
      imageCache = grown;
      imageKeys = concat(imageKeys, new int[]{imageId});
      imageFlags = concat(imageFlags, new int[]{key});
      imageUseCounts = concat(imageUseCounts, new int[1]);
      slot = imageKeys.length - 1;
    } else {
      // Reuses the first slot whose id is -1.
      slot = indexOf(imageKeys, -1, 1);
      imageKeys[slot] = imageId;
      imageFlags[slot] = key;
      --freeSlots;
    }

    // Without palettes the raw resource bytes are decoded as is, and the bare slot is returned, so
    // paint draws it without a transform.
    if(!usePalette) {
      byte[] bytes = GameScreen.readResourceBytes(imageId);
      imageCache[slot] = Image.createImage(bytes, 0, bytes.length);
      return (short)slot;
    }

    imageCache[slot] = buildImage(imageId, key, imageFlip, scale);
    imageFlags[slot] = key;
    return withFlip?(short)(slot | flip << 13):(short)slot;
  }

  /**
   * Image bytes start with big-endian width and height. Palette indices below 254 mean indexed
   * pixels from offset 12, 254 means RGB from offset 4, and 255 means RGBA from offset 4.
   */
  private static Image buildImage(int imageId, int flags, int flip, int scale) {
    byte[] bytes = GameScreen.readResourceBytes(imageId);
    int width = bytes[0] << 8 | bytes[1] & 255;
    int height = bytes[2] << 8 | bytes[3] & 255;
    byte[] png;
    if((flags & 2047) < 254) {
      png = encodePng(paletteTable[flags & 2047], bytes, width, height, -1, 12, flip, scale);
    } else if((flags & 2047) == 254) {
      png = encodePng(null, bytes, width, height, 254, 4, flip, scale);
    } else {
      png = encodePng(null, bytes, width, height, 255, 4, flip, scale);
    }

    return Image.createImage(png, 0, png.length);
  }

  /**
   * Adds delta to the use count of every image slot in an array, walking the same layout as paint.
   * Shared entries are skipped by their negative start, so each stored part counts once.
   */
  private static void countImageUse(short[] frame, int delta) {
    int seq = frame[4];

    while(--seq >= 0) {
      short start = frame[6 + (seq << 1)];
      if(start < 0) {
        continue;
      }

      // Skips the box count and its boxes to reach the part count.
      int pos = start + (frame[start] * 5 + 1);
      int partCount = frame[pos++];

      while(--partCount >= 0) {
        short type = frame[pos];
        if(type == 0) {
          pos += 3;
          int index = frame[pos++] & 2047;
          imageUseCounts[index] += delta;
          continue;
        }

        // A non-image part is type, two color halves and four coordinates; type 5 has two more.
        pos += 7;
        if(type == 5) {
          pos += 2;
        }
      }
    }
  }

  /**
   * Returns the first index, scanning every step-th element, holding value, or -1 when none
   * matches or the array is null.
   */
  private static int indexOf(int[] values, int value, int step) {
    if(values == null) {
      return -1;
    }

    for(int i = 0; i < values.length; i += step) {
      if(values[i] == value) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Treats a null first array as empty; second must not be null.
   */
  private static int[] concat(int[] first, int[] second) {
    int firstLength = first == null?0:first.length;
    int[] result = new int[firstLength + second.length];
    if(first != null) {
      System.arraycopy(first, 0, result, 0, first.length);
    }

    System.arraycopy(second, 0, result, firstLength, second.length);
    return result;
  }

  /**
   * Needs radiusX nonzero. ratio is radiusY/radiusX in 8-bit fixed point, so dx² * ratio² >> 16
   * approximates (dx * radiusY / radiusX)². The widest dx with that value within radiusY² - dy²
   * gives each row's span. With radii 4 and 2, rows get widths 1, 7 and 9 from top to middle.
   */
  private static void fillEllipse(Graphics graphics, int centerX, int centerY, int radiusX, int radiusY, int step) {
    int shift = 8;
    int radiusYSquared = radiusY * radiusY;
    int ratio = (radiusY << shift) / radiusX;
    int ratioSquared = ratio * ratio;

    // fill the upper half row by row and mirror it to the lower half
    for(int dy = -radiusY; dy <= 0; dy += step) {
      int limit = radiusYSquared - dy * dy;

      for(int dx = radiusX; dx >= 0; dx -= step) {
        if(dx * dx * ratioSquared >> 16 <= limit) {
          // Spans start one pixel left of centerX - dx and are 2dx + 1 wide; the second call
          // mirrors the row below the center.
          graphics.fillRect(centerX - dx - 1, centerY + dy, (dx << 1) + 1, step);
          graphics.fillRect(centerX - dx - 1, centerY - dy - (step - 1), (dx << 1) + 1, step);
          break;
        }
      }
    }
  }

  // Builds an uncompressed PNG (stored deflate blocks) from raw pixel data.
  // mode -1: indexed with palette, 254: RGB, 255: RGBA.
  public static byte[] encodePng(int[] palette, byte[] pixels, int width, int height, int mode, int dataOffset, int flip, int scale) {
    // Flip bits match paint: bit 0 mirrors columns and bit 1 mirrors rows.
    boolean flipX = (flip & 1) > 0;
    boolean flipY = (flip & 2) > 0;
    boolean indexedWithOffset = mode == -1 && dataOffset != 0;
    int ihdrLength = 13;
    int chunkLengthSize = 4;
    int chunkTypeSize = 4;
    int chunkCrcSize = 4;
    int bitDepth = 8;
    int adlerSize = 4;
    int zlibHeaderSize = 2;
    int filterSize = 1;
    int sampleBits = 8;
    int paletteEntrySize = 3;
    int bytesPerPixel = 4;
    int sourceBytesPerPixel = 4;
    int paletteChunksSize = 0;
    // Indexed output uses one byte per pixel and adds PLTE (12 + 3n bytes) and tRNS (13 bytes)
    // chunks.
    if(mode == -1) {
      bytesPerPixel = 1;
      sourceBytesPerPixel = 1;
      paletteChunksSize = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
    }

    // RGB sources read three bytes per pixel but still emit four, with alpha forced to 255.
    if(mode == 254) {
      sourceBytesPerPixel = 3;
    }

    int maxBlockSize = 65531;
    int sourceWidth = width;
    int outHeight = height * scale;
    int outWidth = width * scale;
    // Largest multiple of the filtered row length not above 65531, so each non-final stored block
    // ends on a row boundary. One row must fit in a block. A 10-pixel indexed row is 11 bytes,
    // giving 65527.
    int blockSize = maxBlockSize - maxBlockSize % (outWidth * bytesPerPixel + 1);
    int rawSize = outWidth * outHeight * bytesPerPixel + outHeight;
    int blockCount = (rawSize - 1) / blockSize + 1;
    // Zlib data length: 2 header bytes, 4 Adler bytes and 5 header bytes per stored block around
    // the raw rows.
    int idatLength = 6 + rawSize + blockCount * 5;
    // Signature and IHDR (33 bytes), optional palette chunks, IDAT with its length, type and CRC,
    // then the 12-byte IEND.
    byte[] png = new byte[37 + paletteChunksSize + 4 + 4 + idatLength + 4 + 8];
    png[0] = -119;
    png[1] = 80;
    png[2] = 78;
    png[3] = 71;
    png[4] = 13;
    png[5] = 10;
    png[6] = 26;
    png[7] = 10;
    // IHDR length 13 and chunk type.
    png[11] = 13;
    png[12] = 73;
    png[13] = 72;
    png[14] = 68;
    png[15] = 82;
    // Only the low 16 bits of each dimension are written; the upper bytes stay zero.
    png[18] = (byte)(outWidth >> 8);
    png[19] = (byte)outWidth;
    png[22] = (byte)(outHeight >> 8);
    png[23] = (byte)outHeight;
    // Bit depth 8 with color type 3 (indexed) or 6 (RGBA); compression, filter and interlace bytes
    // stay zero.
    png[24] = 8;
    png[25] = (byte)(mode == -1?3:6);
    // CRC covers the chunk type and the 13 data bytes.
    int headerCrc = crc32(png, 12, 17);
    png[29] = (byte)(headerCrc >> 24);
    png[30] = (byte)(headerCrc >> 16);
    png[31] = (byte)(headerCrc >> 8);
    png[32] = (byte)headerCrc;
    int pos = 33;
    if(mode == -1) {
      int paletteLength = palette.length * 3;
      png[35] = (byte)(paletteLength >> 8);
      png[36] = (byte)paletteLength;
      png[37] = 80;
      png[38] = 76;
      png[39] = 84;
      png[40] = 69;
      pos = 41;

      for(int i = 0; i < palette.length; i++) {
        png[pos++] = (byte)(palette[i] >> 24);
        png[pos++] = (byte)(palette[i] >> 16);
        png[pos++] = (byte)(palette[i] >> 8);
      }

      // CRC over the PLTE type and its entries.
      int paletteCrc = crc32(png, pos - paletteLength - 4, paletteLength + 4);
      png[pos++] = (byte)(paletteCrc >>> 24);
      png[pos++] = (byte)(paletteCrc >>> 16);
      png[pos++] = (byte)(paletteCrc >>> 8);
      png[pos++] = (byte)paletteCrc;
      // tRNS chunk: palette entry 0 is fully transparent
      pos += 3;
      png[pos++] = 1;
      png[pos++] = 116;
      png[pos++] = 82;
      png[pos++] = 78;
      png[pos++] = 83;
      // Leaves entry 0's alpha byte at zero.
      pos++;
      int transparencyCrc = crc32(png, pos - 5, 5);
      png[pos++] = (byte)(transparencyCrc >>> 24);
      png[pos++] = (byte)(transparencyCrc >>> 16);
      png[pos++] = (byte)(transparencyCrc >>> 8);
      png[pos++] = (byte)transparencyCrc;
    }

    png[pos++] = (byte)(idatLength >> 24);
    png[pos++] = (byte)(idatLength >> 16);
    png[pos++] = (byte)(idatLength >> 8);
    png[pos++] = (byte)idatLength;
    int idatStart = pos;
    png[pos++] = 73;
    png[pos++] = 68;
    png[pos++] = 65;
    png[pos++] = 84;
    // Zlib header 0x78 0x01 with no preset dictionary.
    png[pos++] = 120;
    png[pos++] = 1;
    int adler = 1;
    int blockLength = blockSize;
    int row = 0;

    for(int block = 0; block < blockCount; block++) {
      // Only the last block sets BFINAL and takes whatever bytes remain.
      if(block == blockCount - 1) {
        png[pos++] = 1;
        blockLength = rawSize - block * blockSize;
      } else {
        png[pos++] = 0;
      }

      // Stored-block LEN is little-endian and followed by its one's complement NLEN.
      png[pos++] = (byte)blockLength;
      png[pos++] = (byte)(blockLength >> 8);
      int inverted = blockLength ^ 0xffff;
      png[pos++] = (byte)inverted;
      png[pos++] = (byte)(inverted >> 8);
      int written = 0;

      // Writes whole rows, each led by filter byte 0, until the block is full; rows always fit
      // exactly because blockSize is a multiple of the row length.
      for(; row < outHeight && written < blockLength; row++) {
        written++;
        png[pos++] = 0;
        // Flipping works in output coordinates before dividing by scale. At scale 2 with flipY and
        // outHeight 8, output row 1 reads source row (8 - 1 - 1) / 2 = 3.
        int sourceRow = flipY?outHeight - row - 1:row;
        if(scale != 1) {
          sourceRow /= scale;
        }

        int rowStart = sourceRow * sourceWidth;

        for(int column = 0; column < outWidth; column++) {
          int sourceColumn = flipX?outWidth - column - 1:column;
          if(scale != 1) {
            sourceColumn /= scale;
          }

          int source = dataOffset + (rowStart + sourceColumn) * sourceBytesPerPixel;
          png[pos++] = pixels[source++];
          if(mode != -1) {
            png[pos++] = pixels[source++];
            png[pos++] = pixels[source++];
            png[pos++] = mode == 255?pixels[source]:(byte)-1;
          }

          written += bytesPerPixel;
        }
      }

      // The Adler checksum covers only the raw bytes just written, not block headers, and carries
      // across blocks.
      adler = adler32(png, pos - blockLength, blockLength, adler);
    }

    png[pos++] = (byte)(adler >>> 24);
    png[pos++] = (byte)(adler >>> 16);
    png[pos++] = (byte)(adler >>> 8);
    png[pos++] = (byte)adler;
    int idatCrc = crc32(png, idatStart, pos - idatStart);
    png[pos++] = (byte)(idatCrc >>> 24);
    png[pos++] = (byte)(idatCrc >>> 16);
    png[pos++] = (byte)(idatCrc >>> 8);
    png[pos++] = (byte)idatCrc;
    // Leaves the IEND length at zero, then writes its type and the fixed CRC of an empty IEND
    // chunk.
    pos += 4;
    png[pos++] = 73;
    png[pos++] = 69;
    png[pos++] = 78;
    png[pos++] = 68;
    png[pos++] = -82;
    png[pos++] = 66;
    png[pos++] = 96;
    png[pos] = -126;
    return png;
  }

  /**
   * Pass 1 to start a new checksum, or a previous result to continue it over more bytes.
   */
  public static int adler32(byte[] data, int offset, int length, int adler) {
    int high = adler >>> 16;
    int low = adler & 65535;
    int end = length + offset;

    for(int i = offset; i < end; ++i) {
      low = (low + (data[i] & 255)) % 65521;
      high = (high + low) % 65521;
    }

    return (high << 16) + low;
  }

  /**
   * Builds the reflected CRC-32 table on first use, then runs the usual table-driven loop starting
   * from all ones and complementing the result.
   */
  private static int crc32(byte[] data, int offset, int length) {
    if(crcTable == null) {
      crcTable = new int[256];

      for(int n = 0; n < 256; ++n) {
        int value = n;

        for(int bit = 0; bit < 8; ++bit) {
          if((value & 1) != 0) {
            value = 0xedb88320 ^ value >>> 1;
          } else {
            value >>>= 1;
          }

          crcTable[n] = value;
        }
      }
    }

    int crc = -1;
    int end = length + offset;

    for(; offset < end; ++offset) {
      crc = crcTable[(crc ^ data[offset]) & 255] ^ crc >>> 8;
    }

    return ~crc;
  }

  // Rethrows any throwable unchanged without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The generic cast is unchecked, so the original throwable propagates unchanged. The return
    // type lets callers write throw rethrow(...) to end their flow.
    throw (T) thrown;
  }
}
