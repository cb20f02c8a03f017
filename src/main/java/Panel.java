import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and text panel used for every menu, dialog box and message of the game.
 *
 * A panel has a title (text or image) and entries: items (icon + label, addItem), setting items
 * (label + one of its choices, addMenuItem), selectable options (addOption with flags 0) and pages of
 * text and images (addOption with flags 1), plus up to two soft keys anchored to it (setAnchor).
 * Keys come in through handleKey; update() then hands back what was chosen, as DCCrashers.updateMenu
 * reads it: {1, target} for an item or setting with a target, {0, id} for an item without one or for
 * an anchored soft key, null when nothing happened.
 *
 * setLayout(mode, spacing, align): mode 0 lays the entries out as a list (in `columns` columns, a
 * highlight bar on the selection), mode 1 stacks them over the full width as a text page; spacing is
 * the gap in pixels between entries; align takes Graphics.HCENTER (1, center each entry) and
 * Graphics.VCENTER (2, center the entries vertically when they fit). Lists are always centered
 * vertically when they fit.
 *
 * Three ways to draw it: paint(g, dx, dy) for a full-screen menu over the scenery (title over the
 * scenery, the entries on a box of their own, the bottom left free for the soft keys);
 * paintContent(g) inside a frame that the caller drew (LevelScene.drawMenuPanel); draw(g) for a strip
 * whose background the caller drew (message and map info panels: no top or bottom margin).
 */
public class Panel extends Widget {
    // Kinds of entry.
    private static final int ROW = 0;     // selectable: icon or image and a label; fire gives its target
    private static final int SETTING = 1; // selectable: label and the current choice; fire/4/6 change it
    private static final int TEXT = 2;    // not selectable: images, then text wrapped to the width
    private static final int PAD = 8;     // margin inside the bounds
    private static final int GAP = 4;     // between icon, image and label; around a row's content
    private static final int LEADING = 2; // between lines of text

    /** Phase (ms) of the selection highlight's pulse, shared by all panels; 0 restarts it. */
    public static int activeIndex;
    // Background and selector frames {normal, highlight, null}: kept for panels that draw them,
    // the plain drawing below does not.
    private static SpriteAnimation backgroundSprite;
    private static SpriteAnimation selectorSprite;
    private static BitmapFont[] defaultFonts = new BitmapFont[3];
    private static BitmapFont fallbackFont;

    /** Color of the selection highlight bar. */
    public int backColor = 0xFF872A;
    /** Centers every entry (and each line of text) horizontally, like align HCENTER. */
    public boolean centered;

    private int x;
    private int y;
    private int width;
    private int height;
    private int mode;
    private int spacing;
    private int align;
    private int columns = 1;
    private final BitmapFont[] fonts = new BitmapFont[3]; // normal, selected, title
    private String title;
    private Image titleImage;
    private int titleAlign;
    private final Vector entries = new Vector();
    /**
     * -1: no soft key on that side.
     */
    private final int[] anchors = {-1, -1};
    /**
     * -1 while the panel has no selectable entry; then 2/8 scroll the text instead.
     */
    private int selected = -1;
    private int scroll;
    private int tick;
    /**
     * Held until update() hands it out once.
     */
    private int[] result;
    /**
     * Set by every change that affects placement; layout() does nothing while it is clear.
     */
    private boolean dirty = true;
    // Layout results, relative to the entries' area.
    private int contentHeight;
    private int blockX;
    private int blockWidth;
    /**
     * -1 until the first render; until then scrollBy limits the scroll to contentHeight.
     */
    private int viewHeight = -1;

    private static final class Entry {
        int kind;
        int id;
        int target;
        int value;
        String text;
        String[] lines;
        String[] choices;
        SpriteAnimation icon;
        Image[] images;
        int naturalWidth;
        int x;
        int y;
        int w;
        int h;
    }

    // ---------------------------------------------------------------- building

    public void setLayout(int mode, int spacing, int align) {
        this.mode = mode;
        this.spacing = spacing;
        this.align = align;
        dirty = true;
    }

    /** Replaces the align of setLayout. */
    public void setAlignment(int align) {
        this.align = align;
        dirty = true;
    }

    /** Columns of a list (mode 0); text pages ignore them. */
    public void setColumns(int columns) {
        // Values below 1 become 1, so layout never divides by zero.
        this.columns = columns < 1 ? 1 : columns;
        dirty = true;
    }

    /** Sets (replaces) the title: an image, else the text; align as Graphics (1: HCENTER). */
    public void addTitle(String text, Image image, int align) {
        title = text;
        titleImage = image;
        titleAlign = align;
        dirty = true;
    }

    /** An item with an icon (frames 0..2 normal, 3 selected); flags 1 makes it plain text. */
    public void addItem(int id, int flags, String label, SpriteAnimation icon, int target) {
        add((flags & 1) != 0 ? TEXT : ROW, id, label, icon, null, null, target);
    }

    /** flags 0: a selectable option; flags 1: a page of text (wrapped) and images. */
    public void addOption(int id, int flags, String text, Image[] images, int target) {
        add((flags & 1) != 0 ? TEXT : ROW, id, text, null, images, null, target);
    }

    /** A setting item showing choices[value]; `reserved` is unused (callers pass null). */
    public void addMenuItem(int id, String label, SpriteAnimation icon, String[] choices, String[] reserved,
            int target) {
        add(SETTING, id, label, icon, null, choices, target);
    }

    private void add(int kind, int id, String text, SpriteAnimation icon, Image[] images, String[] choices,
            int target) {
        Entry e = new Entry();
        e.kind = kind;
        e.id = id;
        e.text = text;
        e.icon = icon;
        e.images = images;
        e.choices = choices;
        e.target = target;
        entries.addElement(e);
        // The first selectable entry added becomes the selection.
        if (selected < 0 && kind != TEXT) {
            selected = entries.size() - 1;
        }
        dirty = true;
    }

    /** Soft key `id` (-1: none) on side 0 (left) or 1 (right); shown by reset(). */
    public void setAnchor(int id, int side) {
        // side & 1 maps any side to 0 or 1.
        anchors[side & 1] = id;
    }

    /** Normal, selected and title fonts; a null one uses the normal font. */
    public void setFonts(BitmapFont normal, BitmapFont selected, BitmapFont title) {
        fonts[0] = normal;
        fonts[1] = selected;
        fonts[2] = title;
        dirty = true;
    }

    public void setSize(int width, int height) {
        setBounds(0, 0, width, height);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        dirty = true;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // ---------------------------------------------------------------- state

    /** Selects the entry with this id, else the first selectable one. */
    public void setSelected(int id) {
        selected = -1;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entry(i);
            // The first selectable entry is kept as the fallback; an exact id match replaces it
            // and ends the search, so of duplicate ids the first wins.
            if (e.kind != TEXT && (selected < 0 || e.id == id)) {
                selected = i;
                if (e.id == id) {
                    break;
                }
            }
        }
        tick = 0;
    }

    /** Id of the selected entry, -1 when none. */
    public int getSelected() {
        return selected < 0 ? -1 : entry(selected).id;
    }

    /** Selects the index-th selectable entry (if any) and goes back to the start of the text. */
    public void setFocus(int index) {
        for (int i = 0; i < entries.size(); i++) {
            // index counts down only on selectable entries and keeps going below 0, so only the
            // index-th one matches; an index past the last leaves the selection as it was.
            if (entry(i).kind != TEXT && index-- == 0) {
                selected = i;
            }
        }
        scroll = 0;
        tick = 0;
    }

    /** Current choice of the setting item `id`, -1 when there is none. */
    public int getValue(int id) {
        Entry e = setting(id);
        return e == null ? -1 : e.value;
    }

    public void setValue(int id, int value) {
        Entry e = setting(id);
        // Out-of-range values are ignored.
        if (e != null && value >= 0 && value < e.choices.length) {
            e.value = value;
        }
    }

    /** Shows the panel afresh: back to the top, no pending result, its soft keys on screen. */
    public void reset() {
        scroll = 0;
        tick = 0;
        result = null;
        GameScreen.resetSoftKeys();
        if (anchors[0] != -1) {
            // The left anchor goes to soft key slot 1, the right one to slot 3.
            GameScreen.setSoftKey(anchors[0], 1);
        }
        if (anchors[1] != -1) {
            GameScreen.setSoftKey(anchors[1], 3);
        }
    }

    // ---------------------------------------------------------------- input

    /**
     * key: the raw MIDP key code, or for type 3 the soft key id. type: 0 press, 1 release, 2 repeat,
     * 3 soft key. 2/8 move the selection (scroll the text when nothing is selectable), 4/6 move across
     * columns or change a setting, 5 and soft key 0 choose; an anchored soft key is reported as {0, id}.
     */
    public void handleKey(int key, int type) {
        if (type == 3) {
            if (key == 0) {
                choose(1);
            } else if (key != -1 && (key == anchors[0] || key == anchors[1])) {
                result = new int[]{0, key};
            }
            return;
        }
        // Releases are ignored; repeats still move, but fire below takes presses only.
        if (type != 0 && type != 2) {
            return;
        }
        Entry current = selected < 0 ? null : entry(selected);
        // In a grid, up and down jump a whole row and stop at the edges; a single column wraps
        // around.
        boolean grid = mode == 0 && columns > 1;
        switch (GameScreen.mapKeyCode(key)) {
            case Canvas.KEY_NUM2:
                if (current == null) {
                    // Nothing to select: scroll by one line of text.
                    scrollBy(-font(0).getHeight() - LEADING);
                } else {
                    move(grid ? -columns : -1, !grid);
                }
                break;
            case Canvas.KEY_NUM8:
                if (current == null) {
                    scrollBy(font(0).getHeight() + LEADING);
                } else {
                    move(grid ? columns : 1, !grid);
                }
                break;
            case Canvas.KEY_NUM4:
                if (grid) {
                    move(-1, false);
                } else if (current != null && current.kind == SETTING) {
                    choose(-1);
                }
                break;
            case Canvas.KEY_NUM6:
                if (grid) {
                    move(1, false);
                } else if (current != null && current.kind == SETTING) {
                    choose(1);
                }
                break;
            case Canvas.KEY_NUM5:
                // Press only, so holding fire does not choose again on every repeat.
                if (type == 0) {
                    choose(1);
                }
                break;
            default:
                break;
        }
    }

    private void choose(int step) {
        if (selected < 0) {
            return;
        }
        Entry e = entry(selected);
        if (e.kind == SETTING) {
            int count = e.choices.length;
            // Adding count keeps the index non-negative when stepping back: value 0 of 3 choices
            // with step -1 gives 2. choices must hold at least one entry.
            e.value = (e.value + step + count) % count;
            result = new int[]{1, e.target};
        } else {
            // A negative target means none, so the entry's id is reported instead.
            result = e.target >= 0 ? new int[]{1, e.target} : new int[]{0, e.id};
        }
    }

    // Steps the selection to the next selectable entry `step` away; past the ends it wraps or stays.
    private void move(int step, boolean wrap) {
        int count = entries.size();
        int i = selected;
        // At most count tries, so the loop ends even when no other entry is selectable.
        for (int n = 0; n < count; n++) {
            i += step;
            if (i < 0 || i >= count) {
                if (!wrap) {
                    return;
                }
                // Wraps past either end: count 5 and i -1 gives 4.
                i = (i + count) % count;
            }
            if (entry(i).kind != TEXT) {
                selected = i;
                tick = 0;
                return;
            }
        }
    }

    private void scrollBy(int amount) {
        scroll += amount;
        int max = viewHeight < 0 ? contentHeight : contentHeight - viewHeight;
        if (scroll > max) {
            scroll = max;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    /** Advances the animations by `time` ms; returns what was chosen since the last call, or null. */
    public int[] update(int time) {
        // Clamped to 0..100 ms, so a long stall does not jump the pulse, icon or marquee ahead.
        int dt = time < 0 ? 0 : (time > 100 ? 100 : time);
        tick += dt;
        // One pulse period is 1000 ms; all panels share the phase.
        activeIndex = (activeIndex + dt) % 1000;
        if (selected >= 0 && entry(selected).icon != null) {
            entry(selected).icon.update(dt);
        }
        int[] chosen = result;
        result = null;
        return chosen;
    }

    // ---------------------------------------------------------------- layout

    /** Wraps the text and places the entries for the current bounds and fonts (cheap when unchanged). */
    public void layout() {
        if (!dirty) {
            return;
        }
        dirty = false;
        // At least 1, so narrow bounds still give a width to wrap to.
        int areaWidth = Math.max(width - 2 * PAD, 1);
        int count = entries.size();
        int cols = mode == 0 ? columns : 1;
        int cellWidth = areaWidth / cols;
        if (cols == 1) {
            cellWidth = 0;
            for (int i = 0; i < count; i++) {
                Entry e = entry(i);
                measure(e, areaWidth);
                // A single-column list is as wide as its widest row plus GAP on each side; text
                // entries take the full width.
                cellWidth = Math.max(cellWidth, mode == 0 && e.kind != TEXT ? e.naturalWidth + 2 * GAP : areaWidth);
            }
            // Then clamped between half and all of the area: widest row 50 in an area of 160 gives
            // 80.
            cellWidth = Math.min(Math.max(cellWidth, areaWidth >> 1), areaWidth);
        }
        blockWidth = cellWidth * cols;
        blockX = (areaWidth - blockWidth) >> 1;
        int top = 0;
        for (int row = 0; row * cols < count; row++) {
            int rowHeight = 0;
            for (int i = row * cols; i < count && i < (row + 1) * cols; i++) {
                Entry e = entry(i);
                // Measured again at the cell's width, which wraps the text and gives the final
                // height; rows add GAP around their content.
                measure(e, e.kind == TEXT ? cellWidth : cellWidth - 2 * GAP);
                rowHeight = Math.max(rowHeight, e.kind == TEXT ? e.h : e.h + GAP);
            }
            for (int i = row * cols; i < count && i < (row + 1) * cols; i++) {
                Entry e = entry(i);
                e.x = blockX + (i - row * cols) * cellWidth;
                e.y = top;
                e.w = cellWidth;
                // Every entry of a row takes the row's height, so highlight bars line up across
                // columns.
                e.h = rowHeight;
            }
            top += rowHeight + spacing;
        }
        // The spacing after the last row is not part of the content.
        contentHeight = count == 0 ? 0 : top - spacing;
    }

    // Natural size of an entry; TEXT wraps to `wrapWidth`.
    private void measure(Entry e, int wrapWidth) {
        BitmapFont normal = font(0);
        int w = 0;
        int h = 0;
        if (e.kind == TEXT) {
            if (e.images != null) {
                for (int i = 0; i < e.images.length; i++) {
                    if (e.images[i] != null) {
                        w = Math.max(w, e.images[i].getWidth());
                        h += e.images[i].getHeight();
                    }
                }
            }
            e.lines = e.text == null ? new String[0] : wrapText(e.text, normal, wrapWidth);
            for (int i = 0; i < e.lines.length; i++) {
                w = Math.max(w, normal.stringWidth(e.lines[i]));
            }
            e.naturalWidth = w;
            // Every line counts LEADING, the last one too.
            e.h = h + e.lines.length * (normal.getHeight() + LEADING);
            return;
        }
        if (e.icon != null) {
            w += e.icon.getBoundWidth() + GAP;
            h = e.icon.getBoundHeight();
        }
        Image image = e.images == null || e.images.length == 0 ? null : e.images[0];
        if (image != null) {
            w += image.getWidth() + GAP;
            h = Math.max(h, image.getHeight());
        }
        if (e.text != null) {
            // The wider of the normal and selected fonts, so selecting an entry never changes its
            // size.
            w += Math.max(normal.stringWidth(e.text), font(1).stringWidth(e.text));
            h = Math.max(h, Math.max(normal.getHeight(), font(1).getHeight()));
        }
        if (e.kind == SETTING) {
            int widest = 0;
            for (int i = 0; i < e.choices.length; i++) {
                widest = Math.max(widest, font(1).stringWidth(e.choices[i]));
            }
            // Room for the widest choice, so changing a setting does not move the layout.
            w += 2 * GAP + widest;
            h = Math.max(h, font(1).getHeight());
        }
        e.naturalWidth = w;
        e.h = h;
    }

    // ---------------------------------------------------------------- drawing

    /** Full-screen menu: title over the scenery, entries on a box, the bottom free for the soft keys. */
    public void paint(Graphics g, int dx, int dy) {
        // The soft key height is kept free at the bottom.
        render(g, x + dx + PAD, y + dy + PAD, width - 2 * PAD, height - 2 * PAD - GameScreen.getSoftKeyHeight(), true);
    }

    /** The panel on a strip whose background the caller drew: side margins only. */
    public void draw(Graphics g) {
        render(g, x + PAD, y, width - 2 * PAD, height, false);
    }

    /** The panel inside the frame that the caller drew over its bounds. */
    public void paintContent(Graphics g) {
        render(g, x + PAD, y + PAD, width - 2 * PAD, height - 2 * PAD, false);
    }

    private void render(Graphics g, int ax, int ay, int aw, int ah, boolean box) {
        layout();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        BitmapFont titleFont = font(2);
        // A title image wins over title text.
        int titleHeight = titleImage != null ? titleImage.getHeight() : (title != null ? titleFont.getHeight() : 0);
        if (titleImage != null) {
            g.drawImage(titleImage, alignX(ax, aw, titleAlign), ay, Graphics.TOP | horizontal(titleAlign));
        } else if (title != null) {
            // A title wider than the area scrolls with the marquee inside a clip of the title's
            // height.
            int over = titleFont.stringWidth(title) - aw;
            g.clipRect(ax, ay, aw, titleHeight);
            if (over > 0) {
                titleFont.drawString(g, title, ax - marquee(over), ay, Graphics.TOP | Graphics.LEFT);
            } else {
                titleFont.drawString(g, title, alignX(ax, aw, titleAlign), ay, Graphics.TOP | horizontal(titleAlign));
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
        // The gap under the title is only taken when there are entries to follow.
        if (titleHeight > 0 && entries.size() > 0) {
            ay += titleHeight + GAP;
            ah -= titleHeight + GAP;
        }
        // Kept for scrollBy, which runs between renders.
        viewHeight = ah;
        if (entries.size() == 0 || ah <= 0) {
            return;
        }
        int offset;
        // When everything fits there is no scroll; lists are always centered vertically, text
        // pages only with VCENTER.
        if (contentHeight <= ah) {
            scroll = 0;
            offset = mode == 0 || (align & Graphics.VCENTER) != 0 ? (ah - contentHeight) >> 1 : 0;
        } else {
            if (selected >= 0) {
                Entry e = entry(selected);
                // Scrolls just enough to keep the selection in view: entry y 100, height 20, view
                // 80 and scroll 0 give 40.
                scroll = Math.max(Math.min(scroll, e.y), e.y + e.h - ah);
            }
            // Then held within 0..contentHeight - ah.
            scroll = Math.max(0, Math.min(scroll, contentHeight - ah));
            offset = -scroll;
        }
        if (box) {
            // The box follows centered content and is at most the view high, with GAP around it.
            int top = ay + Math.max(offset, 0);
            g.setColor(0x3C2814);
            g.fillRoundRect(ax + blockX - GAP, top - GAP, blockWidth + 2 * GAP, Math.min(contentHeight, ah) + 2 * GAP, 12, 12);
            g.setColor(0xF1EAC1);
            g.drawRoundRect(ax + blockX - GAP, top - GAP, blockWidth + 2 * GAP, Math.min(contentHeight, ah) + 2 * GAP, 12, 12);
        }
        g.clipRect(ax, ay, aw, ah);
        // The area clip is saved so each label's own clip can be undone without leaving the area.
        int areaClipX = g.getClipX();
        int areaClipY = g.getClipY();
        int areaClipW = g.getClipWidth();
        int areaClipH = g.getClipHeight();
        boolean center = centered || (align & Graphics.HCENTER) != 0;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entry(i);
            int ex = ax + e.x;
            int ey = ay + offset + e.y;
            // Entries wholly above or below the view are skipped.
            if (ey + e.h < ay || ey > ay + ah) {
                continue;
            }
            if (e.kind == TEXT) {
                drawText(g, e, ex, ey, center, ay, ah);
                continue;
            }
            boolean isSelected = i == selected;
            if (isSelected) {
                // A triangle wave 0..500..0 over a second lightens the bar by up to 96/256 towards
                // white: phase 250 lightens it by 48/256.
                int pulse = activeIndex % 1000;
                pulse = pulse < 500 ? pulse : 1000 - pulse;
                g.setColor(mix(backColor, 0xFFFFFF, pulse * 96 / 500));
                g.fillRoundRect(ex, ey, e.w, e.h, 8, 8);
                g.setColor(mix(backColor, 0, 128));
                // One less in each size, since drawRoundRect covers one pixel more than its width
                // and height.
                g.drawRoundRect(ex, ey, e.w - 1, e.h - 1, 8, 8);
            }
            // Frame 3 only when the icon has more than 3 frames; setFrame is called only on a
            // change, so the animation is not restarted on every paint.
            if (e.icon != null && e.icon.getFrameIndex() != (isSelected ? 3 : 0) && e.icon.getFrameCount() > 3) {
                e.icon.setFrame(isSelected ? 3 : 0, -1, true);
            }
            int cx = ex + GAP;
            // Centered only when the content is narrower than the space inside the GAPs.
            if (center && e.naturalWidth < e.w - 2 * GAP) {
                cx = ex + ((e.w - e.naturalWidth) >> 1);
            }
            int middle = ey + (e.h >> 1);
            if (e.icon != null) {
                e.icon.paint(g, cx + e.icon.getBoundX(), middle - (e.icon.getBoundHeight() >> 1) + e.icon.getBoundY());
                cx += e.icon.getBoundWidth() + GAP;
            }
            if (e.images != null && e.images.length > 0) {
                // A second image, when there is one, stands for the selected state.
                Image image = e.images[isSelected && e.images.length > 1 ? 1 : 0];
                if (image != null) {
                    g.drawImage(image, cx, middle, Graphics.VCENTER | Graphics.LEFT);
                    cx += image.getWidth() + GAP;
                }
            }
            BitmapFont f = font(isSelected ? 1 : 0);
            int right = ex + e.w - GAP;
            if (e.kind == SETTING) {
                String choice = e.choices[e.value];
                // The choice is right-aligned and the label gets the space left before it.
                f.drawString(g, choice, right, middle - (f.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
                right -= f.stringWidth(choice) + GAP;
            }
            // The label is clipped to the space before the choice; only the selected one scrolls.
            if (e.text != null && right > cx) {
                int over = f.stringWidth(e.text) - (right - cx);
                g.clipRect(cx, ey, right - cx, e.h);
                f.drawString(g, e.text, cx - (isSelected ? marquee(over) : 0), middle - (f.getHeight() >> 1),
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(areaClipX, areaClipY, areaClipW, areaClipH);
            }
        }
        // Arrows only when the content is taller than the view, each only when there is more that
        // way.
        if (contentHeight > ah) {
            int ox = ax + aw - 4;
            if (scroll > 0) {
                arrow(g, ox, ay + 1, 1);
            }
            if (scroll < contentHeight - ah) {
                arrow(g, ox, ay + ah - 1, -1);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Images centered, then the lines (left, or centered).
    private void drawText(Graphics g, Entry e, int ex, int ey, boolean center, int ay, int ah) {
        if (e.images != null) {
            for (int i = 0; i < e.images.length; i++) {
                if (e.images[i] != null) {
                    g.drawImage(e.images[i], ex + (e.w >> 1), ey, Graphics.TOP | Graphics.HCENTER);
                    ey += e.images[i].getHeight();
                }
            }
        }
        BitmapFont f = font(0);
        int lineHeight = f.getHeight() + LEADING;
        for (int i = 0; i < e.lines.length; i++, ey += lineHeight) {
            // Lines outside the view are not drawn.
            if (ey + lineHeight >= ay && ey <= ay + ah) {
                if (center) {
                    f.drawString(g, e.lines[i], ex + (e.w >> 1), ey, Graphics.TOP | Graphics.HCENTER);
                } else {
                    f.drawString(g, e.lines[i], ex, ey, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // A small scroll arrow with its point at (x, y), pointing up (dir 1) or down (dir -1).
    private static void arrow(Graphics g, int x, int y, int dir) {
        g.setColor(0xFFFFFF);
        g.fillTriangle(x, y, x - 4, y + 5 * dir, x + 4, y + 5 * dir);
        g.setColor(0);
        g.drawLine(x, y, x - 4, y + 5 * dir);
        g.drawLine(x, y, x + 4, y + 5 * dir);
        g.drawLine(x - 4, y + 5 * dir, x + 4, y + 5 * dir);
    }

    // Offset of a text `over` pixels wider than its box: still, scrolling, still at the end, again.
    private int marquee(int over) {
        if (over <= 0) {
            return 0;
        }
        // 30 ms per pixel, with 1200 ms still at each end: over 10 makes a 2700 ms cycle, and at t
        // 1350 the offset is 5. tick restarts on a new selection, so each label starts from its
        // beginning.
        int run = over * 30;
        int t = tick % (run + 2400);
        return t < 1200 ? 0 : (t < 1200 + run ? (t - 1200) / 30 : over);
    }

    private static int horizontal(int align) {
        return (align & Graphics.HCENTER) != 0 ? Graphics.HCENTER
                : ((align & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT);
    }

    private static int alignX(int ax, int aw, int align) {
        int h = horizontal(align);
        return h == Graphics.HCENTER ? ax + (aw >> 1) : (h == Graphics.RIGHT ? ax + aw : ax);
    }

    private Entry entry(int i) {
        return (Entry) entries.elementAt(i);
    }

    private Entry setting(int id) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entry(i);
            if (e.kind == SETTING && e.id == id) {
                return e;
            }
        }
        return null;
    }

    // Font 0 normal, 1 selected, 2 title: the panel's, else its normal one, else the default.
    private BitmapFont font(int which) {
        // A missing font falls back to the panel's normal one, then to the defaults, then to an
        // outlined system Font in white.
        BitmapFont f = fonts[which] != null ? fonts[which] : fonts[0];
        if (f == null) {
            f = defaultFonts[which];
        }
        if (f == null) {
            if (fallbackFont == null) {
                fallbackFont = new BitmapFont(null, null, null, 0, 0);
            }
            f = fallbackFont;
        }
        return f;
    }

    // ---------------------------------------------------------------- statics

    public static void setSprites(SpriteAnimation background, SpriteAnimation selector) {
        backgroundSprite = background;
        selectorSprite = selector;
    }

    /** Fonts of the panels that set none: normal, selected, title. */
    public static void setDefaultFonts(BitmapFont normal, BitmapFont selected, BitmapFont title) {
        defaultFonts[0] = normal;
        defaultFonts[1] = selected;
        defaultFonts[2] = title;
    }

    /** Vertical gradient from color1 (top) to color2 (bottom) in bands `step` pixels high. */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int step) {
        gradient(g, x, y, w, h, color1, color2, step, false);
    }

    /**
     * Like drawGradient, each band's color taken at its middle and rounded, so the bands span both
     * end colors evenly (the full rectangle is filled: no cut corners, it is also used for backdrops).
     */
    public static void drawRoundedGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int step) {
        gradient(g, x, y, w, h, color1, color2, step, true);
    }

    private static void gradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int step,
            boolean rounded) {
        if (step < 1) {
            step = 1;
        }
        for (int row = 0; row < h; row += step) {
            int band = Math.min(step, h - row);
            // t runs 0..255. The rounded form takes the band's middle and rounds to the nearest
            // step: height 100, step 10, row 90 gives 243 where the plain form gives 230.
            int t = rounded ? (((row + (band >> 1)) << 9) / h + 1) >> 1 : (row << 8) / h;
            g.setColor(mix(color1, color2, t));
            g.fillRect(x, y + row, w, band);
        }
    }

    // color1 blended towards color2 by t/256.
    private static int mix(int color1, int color2, int t) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = color1 >> shift & 255;
            int b = color2 >> shift & 255;
            // Per channel; t 0 gives color1 and 256 would give color2. Only the low 24 bits are
            // blended, so the result has no alpha.
            color |= (a + ((b - a) * t >> 8)) << shift;
        }
        return color;
    }

    /**
     * Splits text into lines at most `width` pixels wide in `font`: at the two characters \n (and a
     * newline), after a space when the line has one, else at any character (Chinese has no spaces),
     * keeping closing punctuation off the start of a line.
     */
    public static String[] wrapText(String text, BitmapFont font, int width) {
        Vector lines = new Vector();
        int length = text == null ? 0 : text.length();
        // Only the outline's 2 pixels, if any, since the string is empty.
        int extra = font.stringWidth("");
        int start = 0;
        while (text != null) {
            // The two characters backslash and n, not a newline.
            int end = text.indexOf("\\n", start);
            int next = end + 2;
            int newline = text.indexOf('\n', start);
            // Whichever of the two separators comes first ends the segment.
            if (newline >= 0 && (end < 0 || newline < end)) {
                end = newline;
                next = newline + 1;
            }
            if (end < 0) {
                end = length;
                next = length;
            }
            int lineStart = start;
            do {
                int lineWidth = extra;
                int i = lineStart;
                int space = -1;
                while (i < end) {
                    char ch = text.charAt(i);
                    int charWidth = font.charWidth(ch);
                    // The i > lineStart test keeps at least one character per line, so a character
                    // wider than `width` cannot stall the loop.
                    if (lineWidth + charWidth > width && i > lineStart) {
                        break;
                    }
                    if (ch == ' ') {
                        space = i;
                    }
                    lineWidth += charWidth;
                    i++;
                }
                int lineEnd = i;
                int resume = i;
                if (i < end) {
                    // Breaking at a space drops that space.
                    if (text.charAt(i) == ' ') {
                        resume = i + 1;
                    } else if (space > lineStart) {
                        lineEnd = space;
                        resume = space + 1;
                    } else if (i - 1 > lineStart && "\uff0c\u3002\u3001\uff1b\uff1a\uff1f\uff01\uff09\u201d\u300d,.;:?!)"
                            .indexOf(text.charAt(i)) >= 0) {
                        lineEnd = i - 1;
                        resume = i - 1;
                    }
                }
                lines.addElement(text.substring(lineStart, lineEnd));
                lineStart = resume;
            } while (lineStart < end);
            // A separator at the very end adds no empty line after it; null text gives no lines.
            if (next >= length) {
                break;
            }
            start = next;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
