import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn from a glyph image and its metrics table, or with a system Font for the characters the
 * table lacks (all of them when the font is built without glyphs, as fonts[3] is).
 *
 * Metrics stream (big-endian, read with DataInputStream):
 *   readShort() glyphCount
 *   glyphCount times: readChar() ch, readShort() x, readShort() y, readByte() width, readByte() height
 * x, y, width, height: the glyph's cell in the glyph image (unsigned bytes); width is also its advance.
 * A missing or short stream leaves the glyphs read so far (none when the game ships glyphCount = 0).
 *
 * System Font text is drawn with a 1-pixel black outline and filled with the font's color (the
 * constructor's color, else the brightest color of the glyph image, else white), so it reads on any
 * background; it sits 1 pixel right and down of (x, y) so the outline stays inside
 * stringWidth() x getHeight(). A font built with outline -1 draws in the Graphics' current color,
 * without outline.
 */
public class BitmapFont {
    private final Image glyphs;
    private final Font font;
    private final Hashtable table = new Hashtable();
    private short[] cells = new short[0];
    private final int color;
    private final boolean outline;
    private int glyphHeight;

    /**
     * @param color   fill color of system Font text; 0: the glyph image's brightest color, or white
     * @param outline 0: black outline and fill color; -1: the Graphics' current color, no outline
     */
    public BitmapFont(Image glyphs, DataInputStream metrics, Font systemFont, int color, int outline) {
        this.glyphs = glyphs;
        this.font = systemFont != null ? systemFont : Font.getDefaultFont();
        // A color of 0 means "pick one", so pure black cannot be asked for as the fill; 0 falls
        // back to the glyph image's brightest color, or white.
        this.color = color != 0 ? color : brightest(glyphs);
        // Only -1 turns the outline off; every other value keeps it.
        this.outline = outline != -1;
        // Without both an image and metrics the table stays empty, and every character goes to the
        // system Font.
        if (glyphs != null && metrics != null) {
            try {
                int count = metrics.readShort();
                // Four shorts per glyph: x, y, width, height. A negative count throws here and is
                // caught, leaving no glyphs.
                cells = new short[count * 4];
                for (int i = 0; i < count; i++) {
                    char ch = metrics.readChar();
                    cells[i * 4] = metrics.readShort();
                    cells[i * 4 + 1] = metrics.readShort();
                    // Width and height are masked to unsigned 0..255; x and y stay signed.
                    cells[i * 4 + 2] = (short) (metrics.readByte() & 255);
                    cells[i * 4 + 3] = (short) (metrics.readByte() & 255);
                    // The tallest glyph, so getHeight() also covers bitmap glyphs taller than the
                    // system Font.
                    glyphHeight = Math.max(glyphHeight, cells[i * 4 + 3]);
                    // A character listed twice maps to its last entry.
                    table.put(new Character(ch), new Integer(i));
                }
            } catch (Exception ex) {
                // keep the glyphs read so far
            }
        }
    }

    // The brightest opaque color of the image (the fill of the glyph art, not its outline), or white.
    private static int brightest(Image image) {
        int best = 0xFFFFFF;
        int bestSum = -1;
        if (image == null) {
            return best;
        }
        int w = image.getWidth();
        int[] row = new int[w];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                int sum = (p >> 16 & 255) + (p >> 8 & 255) + (p & 255);
                // Alpha 128 and up counts as opaque; the strict > keeps the first of equally
                // bright pixels in row order.
                if (p >>> 24 >= 128 && sum > bestSum) {
                    best = p & 0xFFFFFF;
                    bestSum = sum;
                }
            }
        }
        return best;
    }

    // Index of the glyph of ch, or -1 when it is drawn with the system Font.
    private int glyph(char ch) {
        Integer index = (Integer) table.get(new Character(ch));
        return index == null ? -1 : index.intValue();
    }

    /** Advance of one character, without the outline's 2 pixels. */
    int charWidth(char ch) {
        int g = glyph(ch);
        return g < 0 ? font.charWidth(ch) : cells[g * 4 + 2];
    }

    public int stringWidth(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        // The outline adds one pixel on each side once per string, not per character: glyph widths
        // 6 and 7 give 15.
        return width + (outline ? 2 : 0);
    }

    public int getHeight() {
        return Math.max(font.getHeight() + (outline ? 2 : 0), glyphHeight);
    }

    /** Offset of the baseline from the top of the line. */
    public int getBaseline() {
        return font.getBaselinePosition() + (outline ? 1 : 0);
    }

    /** Draws text; anchor as in MIDP Graphics (LEFT/HCENTER/RIGHT with TOP/BASELINE/BOTTOM). */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null || text.length() == 0) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        // BASELINE wins over BOTTOM and VCENTER when more than one is set.
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= getBaseline();
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() >> 1;
        }
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        int fill = outline ? color : oldColor;
        g.setFont(font);
        int start = 0;
        int length = text.length();
        while (start < length) {
            int index = glyph(text.charAt(start));
            if (index >= 0) {
                int w = cells[index * 4 + 2];
                // Bitmap glyphs are drawn at (x, y) as they are, with no outline and no 1-pixel
                // offset.
                g.drawRegion(glyphs, cells[index * 4], cells[index * 4 + 1], w, cells[index * 4 + 3], Sprite.TRANS_NONE, x, y,
                        Graphics.TOP | Graphics.LEFT);
                x += w;
                start++;
                continue;
            }
            int end = start + 1;
            // Neighbouring characters without a glyph form one run, so the Font draws them in one
            // call per pass instead of one per character.
            while (end < length && glyph(text.charAt(end)) < 0) {
                end++;
            }
            String run = text.substring(start, end);
            if (outline) {
                // Black copies left, right, above and below, then the fill in the middle; the fill
                // must come last to sit over the outline.
                g.setColor(0);
                g.drawString(run, x, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(run, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(run, x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(run, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(fill);
                g.drawString(run, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(run, x, y, Graphics.TOP | Graphics.LEFT);
            }
            // Advances by the run's Font width only, matching charWidth(); the outline's 2 pixels
            // are counted once, in stringWidth().
            x += font.substringWidth(text, start, end - start);
            start = end;
        }
        // Restores the caller's color and font, which the outline passes and setFont changed.
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
}
