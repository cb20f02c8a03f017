import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** LevelScene's collision and tile rules, and how a catapult round ends, on level 1's round. */
public class LevelRulesTest extends MidletHost {
    /**
     * With 20-pixel columns and 16-pixel rows, 160 is column 8 and row 10.
     */
    private static final int X = 160;
    private static final int Y = 160; // tile (8, 10), in the open air of level 1

    @Before
    public void round() throws Exception {
        newProgress();
        enter(1001);
    }

    private static void fill(int tile) {
        for (int ty = 0; ty < LevelScene.mapRows; ty++) {
            for (int tx = 0; tx < LevelScene.mapCols; tx++) {
                LevelScene.setTileAt(tx, ty, (byte) tile);
            }
        }
    }

    /** An 8x8 box at (x, y) moved by (dx, dy) pixels; knockback starts at 0 as the callers set it. */
    private static int move(int x, int y, int dx, int dy, int mode) {
        LevelScene.knockbackX = 0;
        LevelScene.knockbackY = 0;
        // Positions and moves are 16.16 fixed point, so 160 << 16 is pixel 160.
        return LevelScene.moveWithCollision(x << 16, y << 16, 8, 8, dx << 16, dy << 16, mode);
    }

    // Empty tiles let a move through whole; a solid tile stops it on the pixel before, pushing back against
    // the move; leaving the world is reported as 3 with push 125.
    @Test
    public void solidTilesAndWorldEdges() {
        assertEquals(0, move(X, Y, 10, 0, 0));
        assertEquals(10 << 16, LevelScene.moveStepX);

        LevelScene.setTileAt(9, 10, (byte) 23);
        // Column 9 starts at pixel 180. The box stops with x + 8 at 179, so the step is 171 - 160
        // = 11.
        assertEquals(1, move(X, Y, 30, 0, 0));
        assertEquals(11 << 16, LevelScene.moveStepX);
        assertEquals(-256, LevelScene.knockbackX);
        assertEquals(0, LevelScene.knockbackY);

        // 2 - 5 = -3 is left of pixel 0.
        assertEquals(3, move(2, Y, -5, 0, 0));
        assertEquals(125, LevelScene.pushX);
        assertEquals(125, LevelScene.pushY);
        // 4 pixels down puts y + 8 at worldHeight + 3.
        assertEquals(3, move(X, LevelScene.worldHeight - 9, 0, 4, 0));
    }

    // A level narrower than the screen is padded on the left: the start moves with its tile.
    @Test
    public void narrowLevelStartKeepsItsTile() throws Exception {
        int x = LevelScene.spawnX;
        int y = LevelScene.spawnY;
        int cols = LevelScene.mapCols;
        int width = DCCrashers.screenWidth;
        DCCrashers.screenWidth = cols * 20 + 100; // six columns wider than the level
        try {
            LevelScene.loadLevel(GameScreen.openDataStream(65538), DCCrashers.getLevelIndex(), false, 1);
        } finally {
            DCCrashers.screenWidth = width;
        }
        assertEquals(cols + 6, LevelScene.mapCols);
        // * binds tighter than <<, so this is six 20-pixel columns, 120 << 16 in fixed point.
        assertEquals(x + (6 * 20 << 16), LevelScene.spawnX);
        assertEquals(y, LevelScene.spawnY);
    }

    // Breakable tiles (RaceGame.tileRules): a hit turns tile 2 into 3 and bounces with the tile's push;
    // tile 3 then breaks to empty and lets the move through.
    @Test
    public void breakableTiles() {
        LevelScene.setTileAt(9, 10, (byte) 2);
        assertEquals(1, move(X, Y, 30, 0, 2));
        assertEquals(3, LevelScene.getTileAt(9, 10));
        assertEquals(LevelScene.collisionParams[RaceGame.getTileParamA(2)], LevelScene.pushX);
        assertEquals(LevelScene.collisionParams[RaceGame.getTileParamB(2)], LevelScene.pushY);
        assertEquals(0, move(X, Y, 30, 0, 2));
        assertEquals(0, LevelScene.getTileAt(9, 10));
    }

    // Slopes: tile 9 (type 2) is solid in its upper right half only; a hit there is reported as 2.
    @Test
    public void slopeTiles() {
        LevelScene.setTileAt(9, 10, (byte) 9);
        // A zero move only tests where the box stands. At (181, 168) it lies in the lower left of
        // the tile that spans 180..199 by 160..175.
        assertEquals(0, LevelScene.moveWithCollision(181 << 16, 168 << 16, 2, 4, 0, 0, 0));
        // At (194, 161) the box is in the tile's upper right corner.
        assertEquals(2, LevelScene.moveWithCollision(194 << 16, 161 << 16, 4, 2, 0, 0, 0));
    }

    // A round where every launched shot leaves the world collects them all and goes on to the level stage
    // with them; there the sky is open (leaving through the top is no collision).
    @Test
    public void collectedShotsGoOnToTheLevelStage() {
        // With no tile anywhere, every shot flies out of the world.
        fill(0);
        assertTrue(launchUntil(() -> RaceGame.stage >= 2));
        assertEquals(3, RaceGame.stage);
        // All seven friends of the round were collected.
        assertEquals(7, LevelScene.pendingSpawns);
        assertTrue(stepUntilState(1002));
        assertEquals(6, LevelController.counter); // and one on the launcher
        assertEquals(0, move(LevelScene.mapCols * LevelScene.tileWidth / 2, 4, 0, -20, 0));
        // The sides still end a move as 3.
        assertEquals(3, move(2, 40, -5, 0, 0));
    }

    // A catapult-only level (18): its targets are counted as the round starts, and one is hit when a shot
    // breaks the glass under it. Out of friends with none hit, the round ends in the result menu and 5 finishes
    // the level without stars; with all hit, the next shot ends it with friends left, and 5 gives three stars.
    @Test
    public void catapultOnlyRoundEnds() {
        DCCrashers.selectedLevel = 18;
        // Level 18 is open with no stars yet.
        DCCrashers.levelStatus[18] = 1;
        enter(1001);
        assertTrue(DCCrashers.altMode);
        assertEquals(6, LevelScene.getHitTarget());
        // Every tile is solid, so no shot reaches the glass.
        fill(23);
        assertTrue(launchUntil(() -> RaceGame.stage == 5)); // the result menu
        assertEquals(0, RaceGame.friendsLeft);
        assertEquals(0, LevelScene.getHitCount());
        press('5');
        assertTrue(stepUntilState(13));
        // Still 1: open, without stars.
        assertEquals(1, DCCrashers.levelStatus[18]);

        DCCrashers.selectedLevel = 18;
        enter(1001);
        assertTrue(stepUntil(50, () -> RaceGame.stage == 1));
        // Mode 2 breaks tiles. The box at x 246, y 112 moves 20 down, into row 8 (pixels 128 to
        // 143).
        assertEquals(0, move(12 * 20 + 6, 7 * 16, 0, 20, 2)); // through the glass at (12, 8)
        assertEquals(67, LevelScene.getTileAt(12, 8));
        // The hit is counted in the following frame, not by the move.
        step(1);
        assertEquals(1, LevelScene.getHitCount());
        fill(0);
        assertTrue(launchUntil(() -> RaceGame.stage == 5)); // the result menu
        assertEquals(6, LevelScene.getHitCount());
        assertTrue(RaceGame.friendsLeft > 0);
        press('5');
        assertTrue(stepUntilState(13));
        // Status 4 is three stars.
        assertEquals(4, DCCrashers.levelStatus[18]);
    }

    // A round where every shot hits a wall collects none and ends in the result panel; its retry soft key
    // starts the round again with all shots.
    @Test
    public void noCollectedShotEndsInResultPanel() {
        // Every tile is solid, so each shot hits a wall.
        fill(23);
        assertTrue(launchUntil(() -> RaceGame.stage >= 2));
        assertEquals(2, RaceGame.stage);
        assertEquals(0, LevelScene.pendingSpawns);
        assertTrue(texts(RaceGame.roundPanel).contains(GameScreen.getText(92)));
        // The left soft key is the panel's retry.
        press(LEFT_SOFT);
        assertEquals(0, RaceGame.stage);
        assertEquals(7, RaceGame.friendsLeft);
        assertEquals(1001, DCCrashers.gameState);
    }
}
