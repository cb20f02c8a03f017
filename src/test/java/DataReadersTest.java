import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource pack reader (GameScreen), the text reader and the frame decoder (SpriteAnimation) on packs
 * written here in the layout of tools/make_data.py, put on the class path as r7 and l0_7.
 */
public class DataReadersTest {
    /**
     * Resource ids hold the pack number above bit 16 and the entry below it, so PACK | 4 is entry
     * 4 of file r7.
     */
    private static final int PACK = 7 << 16;
    private static File dir;

    @BeforeClass
    public static void writePacks() throws Exception {
        MidletHost.start();
        dir = new File(MidletHost.class.getResource("MidletHost.class").toURI()).getParentFile();
        byte[] last = {9, 8, 7, 6, 5};
        // Entry 1 is empty, so entries 1 and 2 both start at offset 31 (28 + 3); entry 4 is last,
        // so its size comes from the total.
        install("r7", pack(new byte[] {1, 2, 3}, new byte[0], frameBytes(), compactFrameBytes(), last));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        new DataOutputStream(text).writeUTF("关于 ok");
        install("l0_7", pack(new byte[0], text.toByteArray()));
        // Pack 200 puts a byte above 127 into ids, which would turn negative if read as a signed
        // byte.
        install("r200", pack(new byte[] {0, 1, 0, 1, 0x33, 0x66, (byte) 0xCC, -1}, imageFrameBytes(),
                type5FrameBytes(), new byte[] {0, 0, (byte) 200, 0, 0, -1}));
    }

    @AfterClass
    public static void removePacks() {
        new File(dir, "r7").delete();
        new File(dir, "l0_7").delete();
        new File(dir, "r200").delete();
        GameScreen.clearCache();
    }

    // Entry sizes come from the next entry's offset, the last one's from the total size; ids pick the pack.
    @Test
    public void packEntriesByOffset() {
        assertArrayEquals(new byte[] {1, 2, 3}, GameScreen.readResourceBytes(PACK));
        assertEquals(0, GameScreen.readResourceBytes(PACK | 1).length);
        byte[] other = GameScreen.readResourceBytes(1 << 16 | 2); // another pack in between
        assertTrue(other.length > 0);
        assertArrayEquals(new byte[] {9, 8, 7, 6, 5}, GameScreen.readResourceBytes(PACK | 4));
        assertNull(GameScreen.readResourceBytes(-1));
        assertNull(GameScreen.openDataStream(-1));
    }

    // Texts: pack l0_<id >> 16>, entry id & 0xFFFF, one writeUTF string; a missing entry gives null.
    @Test
    public void textsFromTextPack() {
        assertEquals("关于 ok", GameScreen.getText(PACK | 1));
        assertNull(GameScreen.getText(PACK | 1000));
        assertNull(GameScreen.getText(-1));
    }

    // Non-compact frame: bounds, sequence table (own parts, a shared sequence marked 0x8000), boxes and
    // rectangles that paint in their color at anchor-relative places.
    @Test
    public void frameDecodedAndPainted() {
        short[] f = SpriteAnimation.decodeFrame(PACK | 2);
        // 35 shorts: 6 header values and 2 per sequence make 12; sequence 0 adds 1+5 for its box
        // and 1+7 for its rectangle, sequence 1 adds 1 for no box and 1+7; the shared sequence 2
        // adds nothing.
        assertEquals(12 + 1 + 5 + 1 + 7 + 1 + 1 + 7, f.length);
        assertArrayEquals(new short[] {4, 2, 10, 6, 3}, java.util.Arrays.copyOf(f, 5));
        assertEquals(12, f[6]);
        assertEquals(100, f[7]);
        assertArrayEquals(new short[] {1, 7, -1, 2, 3, 4}, java.util.Arrays.copyOfRange(f, 12, 18));
        // The shared sequence points at sequence 0's start with bit 15 set.
        assertEquals((short) (f[6] | 0x8000), f[10]);
        assertEquals(70, f[11]);

        SpriteAnimation sprite = new SpriteAnimation(f, false);
        // Painted at (20, 20) with anchor (4, 2), the rectangle at (1, 1) starts at (17, 19), so
        // (19, 20) lies inside it and (23, 19) below lies past its last column, 21.
        assertEquals(0xC83214, paintedAt(sprite, 20 - 4 + 1 + 2, 20 - 2 + 1 + 1));
        assertEquals(0xFFFFFF, paintedAt(sprite, 20 - 4 + 6 + 1, 20 - 2 + 1));
        sprite.setSequenceIndex(1);
        assertEquals(0x00FF00, paintedAt(sprite, 16, 18));
        sprite.setSequenceIndex(2);
        assertEquals(0xC83214, paintedAt(sprite, 19, 20));
    }

    // Compact frame: bounds and coordinates in single bytes, x/y signed, widths and heights unsigned.
    @Test
    public void compactFrameDecoded() {
        short[] f = SpriteAnimation.decodeFrame(PACK | 3);
        assertArrayEquals(new short[] {-3, 5, 200, 10, 1}, java.util.Arrays.copyOf(f, 5));
        assertArrayEquals(new short[] {1, 2, -2, 3, 250, 4, 1, 1}, java.util.Arrays.copyOfRange(f, 8, 16));
        // Anchor x -3 puts the origin at 23, so the rectangle starts at 123; 124 is inside only if
        // the width byte 150 is read unsigned.
        assertEquals(0x0000FF, paintedAt(new SpriteAnimation(f, false), 20 + 3 + 101, 20 - 5 + 2));
    }

    // Images: a frame's image part and an image header name an image of pack 200 (id bytes past 127), and a
    // picture whose rows fill the stored PNG blocks exactly keeps its last row.
    @Test
    public void imagesBuilt() {
        assertEquals(0x3366CC, paintedAt(new SpriteAnimation(SpriteAnimation.decodeFrame(200 << 16 | 1), false), 20, 20));
        int[] rgb = new int[1];
        SpriteAnimation.loadImage(200 << 16 | 3, 0, 1).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0x3366CC, rgb[0] & 0xFFFFFF);

        byte[] pixels = new byte[255 * 255];
        java.util.Arrays.fill(pixels, (byte) 1);
        byte[] png = SpriteAnimation.encodePng(new int[] {0, 0x3366CCFF}, pixels, 255, 255, -1, 0, 0, 1);
        Image.createImage(png, 0, png.length).getRGB(rgb, 0, 1, 254, 254, 1, 1);
        assertEquals(0x3366CC, rgb[0] & 0xFFFFFF);
    }

    // A type 5 part (color and six values) is passed over whole: the rectangle after it paints in its place.
    @Test
    public void partAfterAType5Part() {
        assertEquals(0x00FF00, paintedAt(new SpriteAnimation(SpriteAnimation.decodeFrame(200 << 16 | 2), false), 22, 22));
    }

    // Playing a frame: each sequence lasts its duration; played once it stops on the last one (finished),
    // played for ever it starts again.
    @Test
    public void sequencesFollowDurations() {
        short[] f = SpriteAnimation.decodeFrame(PACK | 2);
        SpriteAnimation once = new SpriteAnimation(f, false);
        // Durations are 100, 50 and 70: 99 stays in sequence 0 and one more moves on; the next 120
        // pass 150, where sequence 2 starts, and the end at 220, where a single play stops on 2.
        once.update(99);
        assertEquals(0, once.getSequenceIndex());
        once.update(1);
        assertEquals(1, once.getSequenceIndex());
        once.update(50 + 70);
        assertEquals(2, once.getSequenceIndex());
        assertTrue(once.isFinished());
        once.update(500);
        assertEquals(2, once.getSequenceIndex());

        SpriteAnimation loop = new SpriteAnimation(f, true);
        loop.update(100);
        loop.update(50);
        loop.update(70);
        assertEquals(0, loop.getSequenceIndex());
        assertFalse(loop.isFinished());
    }

    // The shipped levels, loaded as a round and a level stage are: a hook stage ends in finishLevel(2) without
    // stars, a catapult-only round (altMode) in finishLevel(0) without a stage; the rest give up to 3 stars each.
    // One level is catapult-only, and together they reach getNextUnlockStars() of the eighth upgrade.
    @Test
    public void shippedLevelsGiveTheStarsOfEveryUpgrade() throws Exception {
        MidletHost.newProgress();
        int stars = 0;
        int catapultOnly = 0;
        for (int level = 1; level <= 27; level++) {
            DCCrashers.selectedLevel = level;
            MidletHost.enter(1001);
            if (DCCrashers.altMode) {
                catapultOnly++;
                assertTrue(LevelScene.maxScore > 0 && LevelScene.maxScore <= LevelScene.getHitTarget());
            } else {
                MidletHost.enter(1002);
            }
            stars += DCCrashers.hookActive ? 0 : 3; // a round loaded last never has a hook
        }
        assertEquals(1, catapultOnly);
        // With seven upgrades taken, getNextUnlockStars() asks for the eighth; it is put back to 0
        // so later tests start with none.
        DCCrashers.unlockCount = 7;
        assertTrue(stars >= DCCrashers.getNextUnlockStars());
        DCCrashers.unlockCount = 0;
    }

    private static int paintedAt(SpriteAnimation sprite, int x, int y) {
        Image image = Image.createImage(240, 60);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 60);
        sprite.paint(g, 20, 20);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // seq 0: box (7, -1, 2, 3, 4), rectangle 0xC83214 at (1, 1) 5x3; seq 1: rectangle 0x00FF00 at (0, 0)
    // 2x2; seq 2 shares seq 0. Anchor (4, 2), size 10x6.
    private static byte[] frameBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // High bits are flags, low bits the decoded length in shorts, here 35; 0x4000 says a
        // sequence count and a marker and duration per sequence follow, which the single-sequence
        // frames below leave out.
        out.writeShort(0x4000 | 6 + 2 * 3 + 1 + 5 + 1 + 7 + 1 + 1 + 7);
        out.writeByte(3);
        shorts(out, 4, 2, 10, 6);
        // -1 means the sequence's own parts follow; the 0 written for sequence 2 instead names
        // sequence 0 to share.
        out.writeByte(-1);
        out.writeShort(100);
        // Part count first, then box count; the decoded frame has them the other way round, boxes
        // first.
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(7);
        shorts(out, -1, 2, 3, 4);
        rectangle(out, 0xC83214);
        shorts(out, 1, 1, 5, 3);
        out.writeByte(-1);
        out.writeShort(50);
        out.writeByte(1);
        out.writeByte(0);
        rectangle(out, 0x00FF00);
        shorts(out, 0, 0, 2, 2);
        out.writeByte(0);
        out.writeShort(70);
        return bytes.toByteArray();
    }

    // Anchor (-3, 5), size 200x10; box (2, -2, 3, 250, 4); rectangle 0x0000FF at (100, 2) 150x1.
    private static byte[] compactFrameBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 0x8000 marks single-byte bounds and coordinates; 22 is 6, plus 2 for one sequence, 1+5
        // for the box and 1+7 for the rectangle.
        out.writeShort(0xC000 | 6 + 2 + 1 + 5 + 1 + 7);
        out.writeByte(1);
        out.write(new byte[] {-3, 5, (byte) 200, 10});
        out.writeByte(-1);
        out.writeShort(40);
        out.writeByte(1);
        out.writeByte(1);
        out.write(new byte[] {2, -2, 3, (byte) 250, 4});
        rectangle(out, 0x0000FF);
        out.write(new byte[] {100, 2, (byte) 150, 1});
        return bytes.toByteArray();
    }

    // Anchor (0, 0), size 1x1; one part: the 1x1 image 200 << 16 (RGBA, palette slot 255) at (0, 0).
    private static byte[] imageFrameBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(6 + 2 + 1 + 1 + 4);
        shorts(out, 0, 0, 1, 1);
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(200 << 16);
        out.writeByte(255);
        shorts(out, 0, 0);
        return bytes.toByteArray();
    }

    // Anchor (0, 0), size 10x10; a type 5 part, then rectangle 0x00FF00 at (1, 1) 3x3.
    private static byte[] type5FrameBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A type 5 part decodes to 9 shorts, its type, color in two values and six values, and is
        // written as a type byte, a color byte and seven shorts.
        out.writeShort(6 + 2 + 1 + 1 + 9 + 7);
        shorts(out, 0, 0, 10, 10);
        out.writeByte(2);
        out.writeByte(0);
        out.writeByte(5);
        out.writeByte(0);
        shorts(out, 0, 0, 0, 0, 0, 0, 0);
        rectangle(out, 0x00FF00);
        shorts(out, 1, 1, 3, 3);
        return bytes.toByteArray();
    }

    private static void rectangle(DataOutputStream out, int color) throws IOException {
        out.writeByte(1);
        out.writeByte(color >> 16);
        out.writeShort(color & 0xFFFF);
    }

    private static void shorts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    /**
     * Layout: total size, entry count, one start offset per entry counted from the file start,
     * then the entries; r7's five entries begin at 8 + 4 * 5 = 28.
     */
    private static byte[] pack(byte[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int offset = 8 + 4 * entries.length;
        int total = offset;
        for (byte[] e : entries) {
            total += e.length;
        }
        out.writeInt(total);
        out.writeInt(entries.length);
        for (byte[] e : entries) {
            out.writeInt(offset);
            offset += e.length;
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        return bytes.toByteArray();
    }

    private static void install(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }
}
