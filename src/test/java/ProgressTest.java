import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** finishLevel's stars, scores and unlocking, the unlock menu, and saving and loading the progress. */
public class ProgressTest extends MidletHost {
    @Before
    public void newGame() throws Exception {
        newProgress();
        // Statics persist, so the counters exist once any round in this JVM has created them.
        if (LevelScene.eventCounts == null) {
            enter(1001); // the round creates the level's counters
            title();
        }
        LevelScene.maxScore = 2; // the level's target: 2 of its 6 targets
    }

    /** The level stage's result: `hits` of 6 targets hit, then finishLevel (1: catapult levels). */
    private static void finish(int level, int hits, int mode) {
        DCCrashers.selectedLevel = level;
        LevelScene.resetStats();
        for (int i = 0; i < 6; i++) {
            // Events 4 to 9 are the six targets: 0 counts one, 1 marks it hit.
            LevelScene.countEvent(4 + i, 0);
        }
        for (int i = 0; i < hits; i++) {
            LevelScene.countEvent(4 + i, 1);
        }
        DCCrashers.finishLevel(mode);
    }

    // Stars: all targets 3, from halfway between target and all 2, from the target 1, below it 0. A level
    // keeps its best stars and score; the total counts each level's best once; passing opens the next level.
    @Test
    public void starsBestKeptAndNextLevelOpened() {
        // 1 hit is below the target of 2, so no stars and status 1 as before.
        finish(1, 1, 1);
        assertEquals(1, DCCrashers.levelStatus[1]);
        assertEquals(0, DCCrashers.levelStatus[2]);
        assertEquals(0, DCCrashers.starsTotal);

        // Status is stars + 1. 2 hits reach the target: one star, and level 2 opens.
        finish(1, 2, 1);
        assertEquals(2, DCCrashers.levelStatus[1]);
        assertEquals(1, DCCrashers.levelStatus[2]);
        assertEquals(1, DCCrashers.starsTotal);
        // 1 when this finish opened a level.
        assertEquals(1, ((Integer) get(DCCrashers.class, "mapMove", null)).intValue());

        // 4 is halfway from the target 2 to all 6, so two stars.
        finish(1, 4, 1);
        assertEquals(3, DCCrashers.levelStatus[1]);
        assertEquals(2, DCCrashers.starsTotal);
        finish(1, 6, 1);
        assertEquals(4, DCCrashers.levelStatus[1]);
        assertEquals(3, DCCrashers.starsTotal);
        int best = DCCrashers.levelScores[1];

        // 3 hits would give one star, but the best, three, stays.
        finish(1, 3, 1);
        assertEquals(4, DCCrashers.levelStatus[1]);
        assertEquals(3, DCCrashers.starsTotal);
        assertEquals(best, DCCrashers.levelScores[1]);
        assertEquals(0, ((Integer) get(DCCrashers.class, "mapMove", null)).intValue());
        assertEquals(1, DCCrashers.levelStatus[2]);
    }

    // The last level opens nothing further; mode 2 (camera levels) marks a passed level done (5) without
    // stars and opens the next one.
    @Test
    public void lastLevelAndCameraLevels() {
        DCCrashers.levelStatus[27] = 1;
        // Level 27 opens no further level. Status 4 is three stars.
        finish(27, 6, 1);
        assertEquals(4, DCCrashers.levelStatus[27]);
        assertEquals(3, DCCrashers.starsTotal);
        DCCrashers.levelStatus[5] = 1;
        // Mode 2 marks the level done (5), adds no stars, and opens level 6.
        finish(5, 6, 2);
        assertEquals(5, DCCrashers.levelStatus[5]);
        assertEquals(1, DCCrashers.levelStatus[6]);
        assertEquals(3, DCCrashers.starsTotal);
    }

    // Reaching getNextUnlockStars() (7 for the first unlock) leads to the unlock menu instead of the map; an
    // upgrade taken is replaced in the menu by its next step; after eight unlocks the map follows.
    @Test
    public void enoughStarsLeadToUnlocks() {
        // 4 + 3 stars reaches the first unlock at 7.
        DCCrashers.starsTotal = 4;
        finish(1, 6, 1);
        assertEquals(7, DCCrashers.starsTotal);
        assertTrue(stepUntilState(20));
        List<String> offered = texts((Panel) get(DCCrashers.class, "unlockMenu", null));
        assertTrue(offered.contains(GameScreen.getText(43)));
        assertFalse(offered.contains(GameScreen.getText(59)));
        press('5');
        assertEquals(1, DCCrashers.unlockMask);
        assertTrue(stepUntilState(13));

        DCCrashers.enterState(20);
        stepUntilState(20);
        offered = texts((Panel) get(DCCrashers.class, "unlockMenu", null));
        assertFalse(offered.contains(GameScreen.getText(43)));
        assertTrue(offered.contains(GameScreen.getText(59)));

        // After eight unlocks no unlock menu comes, even with 81 + 3 stars.
        DCCrashers.unlockCount = 8;
        DCCrashers.starsTotal = 81;
        finish(2, 6, 1);
        assertTrue(stepUntilState(13));
    }

    // Progress round trip: every field saved on entering the map comes back at the next start, and is saved
    // again unchanged.
    @Test
    public void progressRoundTrip() throws Exception {
        finish(1, 6, 1);
        finish(2, 4, 1);
        // Unlock 3 sets bit 3: mask 8, count 1.
        DCCrashers.takeUnlock(3);
        DCCrashers.achievements[5] = true;
        enter(13);
        byte[] saved = record("g");
        byte[] status = DCCrashers.levelStatus.clone();
        int[] scores = DCCrashers.levelScores.clone();
        restart();
        assertArrayEquals(status, DCCrashers.levelStatus);
        assertArrayEquals(scores, DCCrashers.levelScores);
        // 3 stars on level 1, plus 2 for 4 hits on level 2.
        assertEquals(5, DCCrashers.starsTotal);
        assertEquals(8, DCCrashers.unlockMask);
        assertEquals(1, DCCrashers.unlockCount);
        assertTrue(DCCrashers.achievements[5]);
        // The last level finished is selected again.
        assertEquals(2, DCCrashers.selectedLevel);
        enter(13);
        // Loading and then saving again gives the same bytes.
        assertArrayEquals(saved, record("g"));
    }

    // A save that storage can't take leaves the last one in place.
    @Test
    public void fullStorageKeepsTheLastSave() {
        finish(1, 6, 1);
        enter(13);
        byte[] saved = record("g");
        finish(2, 6, 1);
        Storage.full = true;
        try {
            enter(13);
        } finally {
            // Storage.full is static, so it is reset for later saves.
            Storage.full = false;
        }
        assertArrayEquals(saved, record("g"));
    }

    // A damaged progress record is dropped: the game starts a new progress and deletes it.
    @Test
    public void damagedProgressRecordIsReset() throws Exception {
        finish(1, 6, 1);
        // Three bytes that don't load as progress.
        GameScreen.saveRecord("g", new byte[] {1, 3, 0});
        restart();
        assertEquals(0, DCCrashers.starsTotal);
        // Level 1 is open again, as in a new game.
        assertEquals(1, DCCrashers.levelStatus[1]);
        assertNull(record("g"));
    }

    // With cheats on, entering the map saves nothing.
    @Test
    public void cheatsAreNotSaved() {
        DCCrashers.cheatEnabled = true;
        try {
            enter(13);
            assertNull(record("g"));
        } finally {
            // cheatEnabled is static, so it is reset for the other tests.
            DCCrashers.cheatEnabled = false;
        }
    }
}
