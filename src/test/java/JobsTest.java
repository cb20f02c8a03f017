import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** One test per feature of the game, played through the keys on the started MIDlet. */
public class JobsTest extends MidletHost {
    @Before
    public void started() throws Exception {
        start();
    }

    // Startup steps, the sound question (yes: music on), loading bar, logos skipped by a key, title.
    @Test
    public void startReachesSoundQuestionThenTitle() throws Exception {
        deleteRecord("s"); // a first start: no settings saved yet
        DCCrashers.stateVars[2] = 0;
        restart();
        assertEquals(1, menu());
        // Yes on the left soft key switches music on before loading starts.
        press(LEFT_SOFT);
        assertTrue(stepUntilState(1));
        assertTrue(GameScreen.getMusicMode() != 0);
        assertTrue(stepUntilState(2));
        // 5 skips the logos instead of waiting them out.
        press('5');
        assertTrue(stepUntilMenu(2));
        assertEquals(java.util.Arrays.asList(GameScreen.getText(5), GameScreen.getText(7), GameScreen.getText(8),
                GameScreen.getText(14)), texts(panel(2)).subList(1, 5));
    }

    // Help lists four topics with texts 63, 66, 67, 68; back returns to the list, then to the title.
    @Test
    public void helpTopicsAndBack() throws Exception {
        title();
        choose(6);
        assertEquals(10, menu());
        int[] texts = {63, 66, 67, 68};
        for (int topic = 0; topic < 4; topic++) {
            choose(topic);
            // Topic n opens menu 11 + n, each with its own text.
            assertEquals(11 + topic, menu());
            assertTrue(texts(panel(11 + topic)).contains(GameScreen.getText(texts[topic])));
            press(RIGHT_SOFT);
            assertEquals(10, menu());
        }
        press(RIGHT_SOFT);
        assertEquals(2, menu());
    }

    // The music and vibration switches of menu 5 are saved in record store "s" and read back at start.
    @Test
    public void settingsSavedAndReadBack() throws Exception {
        title();
        choose(5);
        choose(3); // music on -> off
        choose(5); // vibration on -> off, or off -> on
        boolean vibration = GameScreen.isVibrationOn();
        assertEquals(0, GameScreen.getMusicMode());
        press(RIGHT_SOFT);
        assertTrue(stepUntilMenu(2));
        // Music off leaves every byte 0; the last byte holds the vibration switch.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) (vibration ? 1 : 0)}, record("s"));

        // Both are changed in memory first, so the values seen after the restart can only come
        // from record s.
        GameScreen.setMusicMode(3);
        GameScreen.setVibration(!vibration);
        restart();
        assertEquals(2, DCCrashers.gameState); // the sound question is not asked again
        assertEquals(0, GameScreen.getMusicMode());
        assertEquals(vibration, GameScreen.isVibrationOn());
        title();
        choose(5);
        choose(3); // music back on for the other tests
        press(RIGHT_SOFT);
        stepUntilMenu(2);
    }

    // About shows the game's information text 22.
    @Test
    public void about() throws Exception {
        title();
        choose(8);
        assertEquals(22, menu());
        assertTrue(texts(panel(22)).contains(GameScreen.getText(22)));
        press(RIGHT_SOFT);
        assertEquals(2, menu());
    }

    // Exit on the right soft key, confirm, the exit screen; 退出 (right soft key) destroys the MIDlet.
    @Test
    public void exitScreenAndQuit() throws Exception {
        title();
        press(RIGHT_SOFT);
        assertEquals(3, menu());
        try {
            press(LEFT_SOFT);
            step(1);
            assertTrue(DCCrashers.showExitScreen);
            assertEquals(0x000000, pixel(120, 60)); // the black exit screen drawn by GameScreen.paint
            GameScreen.instance.keyPressed(RIGHT_SOFT);
            assertTrue(midlet.exitRequested);
            midlet.run(); // the loop's end: destroyApp, notifyDestroyed
            assertEquals(1, destroyed);
            assertTrue(requests.isEmpty());
        } finally {
            // the tests go on with the same MIDlet
            DCCrashers.exitConfirmed = false;
            DCCrashers.showExitScreen = false;
            DCCrashers.exitMenuOpen = false;
            midlet.exitRequested = false;
            destroyed = 0;
            // After run() finished the MIDlet, its context is registered again for the tests that
            // follow.
            org.microemu.MIDletBridge.registerMIDletContext(context);
        }
    }

    // Play with no level done starts the intro (state 3); 5 skips it, the map pan (22) leads to the map.
    @Test
    public void firstPlayIntroThenMap() throws Exception {
        newProgress();
        choose(1);
        assertTrue(stepUntilState(3));
        step(20);
        press('5');
        assertTrue(stepUntil(3, () -> DCCrashers.gameState != 3)); // skipped, not played out (~40 s)
        assertTrue(stepUntilState(22));
        press('5');
        assertTrue(stepUntil(30, () -> DCCrashers.gameState == 13)); // the pan takes 9 s unskipped
        assertEquals(1, DCCrashers.selectedLevel);
    }

    // 4/6 move the selection with wrap; a locked level does not start, an open one does.
    @Test
    public void mapSelectionAndLocks() throws Exception {
        newProgress();
        enter(13);
        step(15); // the wipe into the map
        press('6');
        assertEquals(2, DCCrashers.selectedLevel);
        // From level 2, two steps left pass level 1 and wrap to the last level, 27.
        press('4', '4');
        assertEquals(27, DCCrashers.selectedLevel);
        // Level 27 is locked, so 5 leaves the state at the map, 13.
        press('5');
        step(5);
        assertEquals(13, DCCrashers.gameState);
        // 6 wraps from 27 back to 1, which is open.
        press('6');
        assertEquals(1, DCCrashers.selectedLevel);
        press('5');
        assertTrue(stepUntilState(1001));
    }

    // A catapult round is launched with 5 and ends in the result panel or goes on to the level stage.
    @Test
    public void catapultRound() throws Exception {
        newProgress();
        enter(13);
        press('5');
        assertTrue(stepUntilState(1001));
        assertTrue(launchUntil(() -> RaceGame.stage == 2 || DCCrashers.gameState != 1001));
        // The round either ends on its result panel (stage 2) or passes straight to the level
        // stage, 1002.
        assertTrue(RaceGame.stage == 2 || stepUntilState(1002));
    }

    // The level stage ends in finishLevel: stars, the next level open, back to the map on level 2.
    // Hitting the targets by keys depends on aim; the level's own cheat key (see cheats) finishes it instead.
    @Test
    public void levelStageFinishes() throws Exception {
        newProgress();
        enableCheats();
        try {
            enter(1001);
            step(30);
            // * is the round's cheat key: it ends the round and leads to the level stage.
            press('*');
            assertTrue(stepUntilState(1002));
            assertTrue(stepUntil(200, () -> LevelController.mode == 1));
            // * again finishes the level stage; 5 then leaves the result for the map.
            press('*');
            assertTrue(stepUntil(300, () -> LevelController.mode == 3));
            press('5');
            assertTrue(stepUntilState(13));
            step(15); // the wipe, then the move to the next level
        } finally {
            DCCrashers.cheatEnabled = false; // cheats last until the game is restarted
        }
        // levelStatus 4 is three stars and 1 an open level; the total of 3 comes from this one
        // level.
        assertEquals(4, DCCrashers.levelStatus[1]); // three stars
        assertEquals(3, DCCrashers.starsTotal);
        assertEquals(1, DCCrashers.levelStatus[2]);
        assertEquals(2, DCCrashers.selectedLevel);
    }

    // Soft key 9 opens the pause menu on the map (resume goes back) and in a round (restart
    // starts the round again).
    @Test
    public void pauseMenu() throws Exception {
        newProgress();
        enter(13);
        press(RIGHT_SOFT);
        assertEquals(4, menu());
        // While the pause menu is up, the game state reads 0.
        assertEquals(0, DCCrashers.gameState);
        choose(0); // resume
        assertTrue(stepUntilState(13));

        press('5');
        assertTrue(stepUntilState(1001));
        step(40);
        press(RIGHT_SOFT);
        assertEquals(4, menu());
        choose(6); // restart
        assertTrue(stepUntilState(1001));
        // Seven shots again: the restarted round begins as new, with no upgrade taken.
        assertEquals(7, RaceGame.friendsLeft);
    }

    // Paused by the host: hideNotify pauses the MIDlet, showNotify resumes it on the pause menu.
    @Test
    public void pausedByHost() throws Exception {
        newProgress();
        enter(13);
        // Hide then show pauses the MIDlet, which comes back on the pause menu rather than
        // straight on the map.
        GameScreen.instance.hideNotify();
        GameScreen.instance.showNotify();
        settle();
        step(2);
        assertEquals(4, menu());
        choose(0);
        assertTrue(stepUntilState(13));
    }

    // Progress is saved in record store "g" when the map is entered, read at start, cleared by reset.
    @Test
    public void progressSavedLoadedAndReset() throws Exception {
        newProgress();
        assertNull(record("g"));
        enter(13);
        byte[] saved = record("g");
        assertNotNull(saved);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        assertEquals(1, in.readByte()); // chapter
        assertEquals(0, in.readByte()); // stars
        // Bytes 2 to 9 are skipped; byte 10 + n holds levelStatus[n], so level 1 is byte 11 and
        // level 2 byte 12.
        in.skipBytes(8);
        assertEquals(0, in.readByte());
        assertEquals(1, in.readByte()); // level 1 open
        assertEquals(0, in.readByte());

        saved[1] = 9; // stars
        saved[12] = 4; // level 2: three stars
        // Stars and level 2 are written straight into the record, and the restart must read them
        // back.
        GameScreen.saveRecord("g", saved);
        restart();
        assertEquals(9, DCCrashers.starsTotal);
        assertEquals(4, DCCrashers.levelStatus[2]);

        newProgress();
        assertNull(record("g"));
        assertEquals(0, DCCrashers.starsTotal);
        assertEquals(0, DCCrashers.levelStatus[2]);
    }

    // With enough stars Play leads to the unlock menu; the upgrade taken sets unlockMask, and the
    // round reads it (the second upgrade gives two more shots).
    @Test
    public void unlockMenu() throws Exception {
        newProgress();
        enter(13);
        byte[] saved = record("g");
        saved[1] = 7; // DCCrashers.getNextUnlockStars() for the first unlock
        saved[12] = 1; // level 2 open: no intro
        GameScreen.saveRecord("g", saved);
        restart();
        title();
        choose(1);
        assertTrue(stepUntilState(20));
        // 6 moves to the second upgrade and 5 takes it, setting bit 1, value 2, in unlockMask.
        press('6', '5');
        assertEquals(2, DCCrashers.unlockMask);
        assertEquals(1, DCCrashers.unlockCount);
        assertTrue(stepUntilState(13));
        enter(1001);
        // Two more than the 7 shots of a round without upgrades.
        assertEquals(9, RaceGame.friendsLeft);
    }

    // The chapter scene (8) with text 62 leads to scene 7; its right soft key opens the reset
    // question (6), whose left soft key resets the progress and returns to the title.
    @Test
    public void chapterAndEndingScenes() throws Exception {
        newProgress();
        enter(13);
        enter(8);
        step(5);
        // outroLines is text 62 wrapped to 180 pixels in font 0.
        assertArrayEquals(Panel.wrapText(GameScreen.getText(62), DCCrashers.fonts[0], 180),
                (String[]) get(DCCrashers.class, "outroLines", null));
        press('5');
        assertTrue(stepUntilState(7));
        assertTrue(texts(panel(17)).contains(GameScreen.getText(144)));
        press(RIGHT_SOFT);
        assertTrue(stepUntilState(6));
        assertTrue(texts(panel(16)).contains(GameScreen.getText(16)));
        press(LEFT_SOFT);
        assertTrue(stepUntilMenu(2));

        enter(9);
        assertTrue(texts(panel(19)).contains(GameScreen.getText(61)));
    }

    // 2 6 8 2 7 2 8 4 2 on the title opens menu 9 and enables cheats; * on the map completes the
    // selected level, 7 there opens scene 8, * in a round ends it and goes on to the level stage.
    @Test
    public void cheats() throws Exception {
        newProgress();
        try {
            enableCheats();
            assertTrue(DCCrashers.cheatEnabled);
            assertEquals(9, menu());
            enter(13);
            // * on the map completes the selected level 1 with three stars and opens level 2.
            press('*');
            assertTrue(stepUntilState(13));
            assertEquals(4, DCCrashers.levelStatus[1]);
            assertEquals(1, DCCrashers.levelStatus[2]);
            press('7');
            assertTrue(stepUntilState(8));
            enter(13);
            press('5');
            assertTrue(stepUntilState(21)); // played before: asks first
            press('5');
            assertTrue(stepUntilState(1001));
            step(30);
            press('*');
            assertTrue(stepUntilState(1002));
        } finally {
            DCCrashers.cheatEnabled = false;
        }
    }

    // Each screen plays its music while music is on; switching it off stops it; switching vibration
    // on vibrates. (The round's cheat key takes the round to the level stage.)
    @Test
    public void musicPerScreenAndVibration() throws Exception {
        newProgress();
        // Music ids are pack 1 entries: 65546 is 1 << 16 | 10 for the title, and 11 to 13 follow
        // for map, round and stage.
        assertEquals(65546, musicId());
        try {
            enableCheats();
            enter(13);
            assertEquals(65547, musicId());
            enter(1001);
            assertEquals(65548, musicId());
            press('*');
            assertTrue(stepUntilState(1002));
            assertEquals(65549, musicId());
        } finally {
            DCCrashers.cheatEnabled = false;
        }
        title();
        choose(5);
        choose(3);
        // With music off there is no id, -1, and no player.
        assertEquals(-1, musicId());
        assertNull(get(GameScreen.class, "musicPlayer", null));
        // Vibration is switched off first, so the next choice turns it on and vibrates.
        if (GameScreen.isVibrationOn()) {
            choose(5);
        }
        vibrations.clear();
        choose(5);
        assertTrue(GameScreen.isVibrationOn());
        // Turning vibration on vibrates once, with 500.
        assertEquals(java.util.Collections.singletonList(500), vibrations);
        choose(3);
        press(RIGHT_SOFT);
        assertTrue(stepUntilMenu(2));
        assertEquals(65546, musicId());
    }

    /** The cheat code typed on the title menu. */
    static void enableCheats() {
        press('2', '6', '8', '2', '7', '2', '8', '4', '2');
    }

    static int musicId() {
        // musicId has no getter and is read by its field name.
        return ((Integer) get(GameScreen.class, "musicId", null)).intValue();
    }
}
