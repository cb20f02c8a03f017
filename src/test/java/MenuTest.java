import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** What the menu panels report for keys, what the game does with the answers, and text wrapping. */
public class MenuTest extends MidletHost {
    @Before
    public void started() throws Exception {
        start();
    }

    private static void key(Panel p, int key) {
        p.handleKey(key, 0);
    }

    // A list: 2/8 step over text entries and wrap; 5 reports {1, target} or, without a target, {0, id},
    // once.
    @Test
    public void listSelectionAndChoice() {
        Panel p = new Panel();
        p.setLayout(0, 4, 0);
        p.addOption(0, 0, "a", null, 11);
        // Type 1 is a text entry, which selection steps over.
        p.addOption(1, 1, "text", null, -1);
        p.addOption(2, 0, "b", null, -1);
        assertEquals(0, p.getSelected());
        // From 0, 8 skips the text entry 1.
        key(p, '8');
        assertEquals(2, p.getSelected());
        key(p, '8');
        assertEquals(0, p.getSelected());
        key(p, '2');
        assertEquals(2, p.getSelected());
        key(p, '5');
        // Entry 2 has target -1, so it reports its id.
        assertArrayEquals(new int[] {0, 2}, p.update(40));
        // A choice is reported only once.
        assertNull(p.update(40));
        key(p, '2');
        p.handleKey('5', 1); // a release chooses nothing
        assertNull(p.update(40));
        key(p, '5');
        // Entry 0 has target 11.
        assertArrayEquals(new int[] {1, 11}, p.update(40));
    }

    // A setting item: 6 and 5 step its choice forward, 4 back, wrapping; each change reports its target.
    @Test
    public void settingItemCyclesChoices() {
        Panel p = new Panel();
        p.setLayout(0, 8, 0);
        p.addMenuItem(3, "music", null, new String[] {"off", "on", "loud"}, null, 106);
        key(p, '6');
        assertEquals(1, p.getValue(3));
        assertArrayEquals(new int[] {1, 106}, p.update(40));
        key(p, '5');
        // From 1 to 2, then past the last choice back to 0.
        key(p, '5');
        assertEquals(0, p.getValue(3));
        // Going back from 0 wraps to 2, the last of three.
        key(p, '4');
        assertEquals(2, p.getValue(3));
        p.setValue(3, 7); // out of range: kept
        assertEquals(2, p.getValue(3));
    }

    // A grid (columns > 1): 4/6 step within the entries, 2/8 by a row, without wrapping.
    @Test
    public void gridMovesByRowsWithoutWrap() {
        Panel p = new Panel();
        p.setLayout(0, 9, 0);
        for (int id = 0; id < 5; id++) {
            p.addItem(id, 0, "u" + id, null, id);
        }
        // Five entries in two columns make the rows {0, 1}, {2, 3} and {4}.
        p.setColumns(2);
        key(p, '4');
        assertEquals(0, p.getSelected());
        key(p, '8');
        key(p, '8');
        assertEquals(4, p.getSelected());
        // There is no row below 4 and no entry after it, so both keys leave it.
        key(p, '8');
        key(p, '6');
        assertEquals(4, p.getSelected());
        key(p, '2');
        // 4 from entry 2 goes to entry 1, across the row break.
        key(p, '4');
        assertEquals(1, p.getSelected());
    }

    // Soft keys: an anchored id reports {0, id}, soft key 0 chooses the selection, others do nothing.
    @Test
    public void softKeys() {
        Panel p = new Panel();
        p.addOption(4, 0, "x", null, 30);
        p.setAnchor(5, 1);
        // Type 3 is a soft key, and 9 has no anchor.
        p.handleKey(9, 3);
        assertNull(p.update(0));
        p.handleKey(5, 3);
        assertArrayEquals(new int[] {0, 5}, p.update(0));
        p.handleKey(0, 3);
        assertArrayEquals(new int[] {1, 30}, p.update(0));
    }

    // The game's answers of "no": the sound question switches music off, the exit question and the reset
    // question go back without quitting or resetting.
    @Test
    public void answersNo() throws Exception {
        // Without record s, the restart comes to the sound question, menu 1.
        deleteRecord("s");
        DCCrashers.stateVars[2] = 0;
        restart();
        press(RIGHT_SOFT);
        assertEquals(0, GameScreen.getMusicMode());
        title();
        // The first right soft key asks to exit, the second answers no.
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(2, menu());
        assertFalse(DCCrashers.exitConfirmed);

        newProgress();
        // Entering the map saves the progress, so record g exists to be kept.
        enter(13); // level 1 open, saved
        title();
        choose(5);
        choose(6);
        assertEquals(20, menu());
        press(RIGHT_SOFT);
        assertEquals(5, menu());
        assertTrue(record("g") != null);
        choose(3); // music on again
        press(RIGHT_SOFT);
        stepUntilMenu(2);
    }

    // Wrapping: "\n" (as the texts write it) and real line breaks end lines; lines break after the last
    // space that fits, or, without spaces, at the width but never before a closing punctuation mark.
    @Test
    public void textWrapping() {
        BitmapFont font = new BitmapFont(null, null, Font.getDefaultFont(), 0, -1);
        // In Java source "\\n" is a backslash and an n, the two characters the texts use.
        assertArrayEquals(new String[] {"ab", "cd", "e"}, Panel.wrapText("ab\\ncd\ne", font, 500));
        int w = font.stringWidth("one two");
        // One pixel wider than "one two", too narrow for "one two three".
        assertArrayEquals(new String[] {"one two", "three"}, Panel.wrapText("one two three", font, w + 1));
        String cjk = "我们去学校吧";
        int four = font.stringWidth(cjk.substring(0, 4));
        assertArrayEquals(new String[] {"我们去学", "校吧"}, Panel.wrapText(cjk, font, four));
        // A break after four characters would start a line with "，", so "学" moves down with it.
        assertArrayEquals(new String[] {"我们去", "学，吧"}, Panel.wrapText("我们去学，吧", font, four));
        // Empty text gives one empty line; null gives none.
        assertArrayEquals(new String[] {""}, Panel.wrapText("", font, 10));
        assertEquals(0, Panel.wrapText(null, font, 10).length);
    }
}
