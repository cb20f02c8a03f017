/*
 * Runs one level of the game as a set of static state and routines. loadLevel parses a level
 * record from a binary stream into a padded row-major tile map, per-cell overlays, actors, a hook
 * path and settings pushed into RaceGame, DCCrashers and LevelController. Each frame, movement
 * goes through moveWithCollision, which steps the player box pixel by pixel against the tile map
 * and applies tile rules, pushes and knockback; updateActors and updateHook bounce the player off
 * actors and the hook, awarding points through countEvent, while updateEffects animates a fixed
 * pool of effect sprites. Drawing layers sky bands, water or cloud patterns, tiles, actors and
 * effects offset by cameraX/cameraY, which updateCamera sets, and a second group draws the result
 * screen, HUD and menu panels. The sine and square-root tables are filled only by resetGame, so it
 * must run before any sineValue, cosValue or isqrt call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScene {

    public static Image tileSheet;
    private static Image cellSheet;
    private static SpriteAnimation backdropSprite;
    /**
     * Sprite whose x and y, in 16.16 fixed point, are the live player position; every collision
     * box built from it is centred on that point.
     */
    public static SpriteAnimation player;
    public static SpriteAnimation companion;
    /**
     * Position, in 16.16 fixed point, that is copied back into player.x/player.y when the player
     * bounces off the hook or an actor, undoing the move that reached it.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Size in pixels of the player's collision box, centred on the player position; updateActors
     * also uses the smaller half side as the player's radius.
     */
    public static int hitWidth = 10;
    public static int hitHeight = 10;
    /**
     * Player velocity, reflected about the contact normal and scaled by a percentage on every
     * bounce.
     */
    public static int velX;
    public static int velY;
    /**
     * Combo counter raised by each hook hit and each consumed actor; values above 1 also spawn a
     * kind-8 popup that shows it.
     */
    public static int actionCount;
    /**
     * Set from 1 to 2 by the first bounce off the hook or an actor, which also spawns a kind-2
     * effect at the player.
     */
    public static int phase;
    public static int spawnTimer;
    public static boolean pendingTransition;
    public static int bounceCount;
    /**
     * While nonzero, checkTileAt clears every ruled tile the player touches outright; a bounce
     * resets the value 1 to 0.
     */
    public static int shotState;
    /**
     * Tile size times 12, shifted left by 9; set both in resetGame and when record 0 fixes the
     * tile size.
     */
    public static int scrollLimitX;
    public static int scrollLimitY;
    /**
     * Player start position from record 0, in 16.16 fixed point and shifted by the map padding.
     */
    public static int spawnX;
    public static int spawnY;
    /**
     * Top-left of the view in world pixels; each draw routine subtracts it from world coordinates
     * to get screen positions.
     */
    public static int cameraX;
    public static int cameraY;
    public static int viewOffsetX;
    public static int viewOffsetY;
    /**
     * Sprite frame data indexed by sprite id; actorSpriteIds and effectDefs hold indexes into it.
     */
    public static short[][] frameTable;
    public static boolean checkCompletion;
    public static boolean levelComplete;
    public static SpriteAnimation cloudLayerFar;
    public static SpriteAnimation cloudLayerNear;
    public static SpriteAnimation bgPatternSprite;
    /**
     * Selects which hero sprite drawTether paints and updateHeroSprite advances: 0 for heroMain,
     * anything else for heroAlt.
     */
    public static byte activeHeroIndex;
    public static SpriteAnimation heroAlt;
    public static SpriteAnimation heroMain;
    /**
     * Tether x and its two end y values in world pixels; lineBottom is never below lineTop, so the
     * tether runs upward from the anchor.
     */
    public static int lineX;
    public static int lineTop;
    public static int lineBottom;
    /**
     * One more than the variant byte of record 13, so 1 to 3 or higher; resolveHook uses it to
     * pick the final effect.
     */
    public static int hookVariant;
    /**
     * Both start at 1 plus the number of used waypoints; stepsRemaining drops by one per
     * resolveHook call.
     */
    public static int totalSegments;
    public static int stepsRemaining;
    public static SpriteAnimation hook;
    public static SpriteAnimation hookMover;
    /**
     * Six waypoint pairs in world pixels; a pair with a zero coordinate is unused, and resolveHook
     * zeroes each pair as it sends the hook there.
     */
    private static int[] hookPath;
    /**
     * Seed for nextRandom, started from the clock so sequences differ between runs.
     */
    private static int randomSeed = (int) System.currentTimeMillis();
    /**
     * One full turn in 256 entries with amplitude near 1024, so sineValue(64) is about 1024 and
     * sineValue(192) about -1024.
     */
    private static short[] sineTable;
    /**
     * Entry i holds floor(sqrt(i*256)), which is 16*sqrt(i) rounded down; isqrt uses it as a seed.
     */
    private static short[] sqrtTable;
    private static boolean tablesReady = false;
    public static SpriteAnimation[] backdropLayers;
    public static int[] backdropColors;
    /**
     * Control points for cubicInterp; it reads the first four.
     */
    public static int[] interpCoeffs = new int[6];
    /**
     * Cell size in pixels for tile lookup and placement; record 0 sets it to 20 by 16 unless the
     * layout is rotated.
     */
    public static int tileWidth;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public static int worldWidth;
    public static int worldHeight;
    /**
     * One byte per cell, row-major with mapCols cells per row; the value 127 marks padding until
     * fillUnknownTiles replaces it.
     */
    private static byte[] tileMap;
    /**
     * Four values per level from record 20; entry [3] equal to 2 selects the water background for
     * that level.
     */
    public static int[][] tileProps;
    /**
     * Tuning values read from record 0: index 6 is the actor bounce percentage, 7 and 8 the slope
     * push, and others are picked by the tile's parameter indexes.
     */
    public static short[] collisionParams;
    public static SpriteAnimation borderSprite;
    /**
     * Forty actor slots; null marks a free slot that spawnActor may fill.
     */
    public static SpriteAnimation[] actors;
    /**
     * frameTable index for each actor kind; kind 16 uses a decoded frame instead of this table.
     */
    private static final int[] actorSpriteIds = {0, 0, 0, 61, 65, 66, 13, 67, 14, 12, 0, 0, 0, 0, 0, 2};
    public static int pendingSpawns;
    public static boolean[] solidFlags;
    public static int[] scratchBuffer;
    public static int dashCount;
    public static int jumpStat;
    public static int coinStat;
    public static int clearedTiles;
    public static boolean hasSpecialTile = false;
    public static int pointsEarned;
    public static int maxScore;
    public static int bonusPoints;
    /**
     * Two counters per kind: [kind*2] counts spawns and [kind*2+1] counts removals; 34 entries
     * cover kinds 0 to 16.
     */
    public static short[] eventCounts;
    /**
     * Pixel where checkTileAt last found a solid or slope tile, and that tile's id; checkCornerHit
     * and damageAround read them.
     */
    public static int lastTouchX;
    public static int lastTouchY;
    public static int lastTileId;
    public static int contactFrames;
    /**
     * Collision response set by moveWithCollision and checkCornerHit (±256, or ±160/±200 at slope
     * corners); nothing in this class clears it.
     */
    public static int knockbackX;
    public static int knockbackY;
    /**
     * Push strength from the last collision: taken from collisionParams, 125 at the world edge,
     * and reset to 0 at the start of each move.
     */
    public static int pushX;
    public static int pushY;
    /**
     * Distance the last moveWithCollision call allows, in 16.16 fixed point: the full dx/dy when
     * nothing was hit, else the last free offset.
     */
    public static int moveStepX;
    public static int moveStepY;
    /**
     * 0 snaps to the target, 1 runs a timed tween, 2 keeps the view inside the record-18
     * rectangle, 3 eases toward a moving target when freeCamera is set.
     */
    public static int cameraMode;
    private static int tweenStartX;
    private static int tweenStartY;
    private static int tweenTargetX;
    private static int tweenTargetY;
    private static int tweenDuration;
    private static int tweenElapsed;
    /**
     * Camera rectangle in world pixels from record 18, used by cameraMode 2.
     */
    private static int boundsX;
    private static int boundsY;
    private static int boundsW;
    private static int boundsH;
    /**
     * Fixed pool of fifty effect sprites; spawnEffect drops new effects when no slot qualifies.
     */
    private static SpriteAnimation[] effects = new SpriteAnimation[50];
    // Per effect kind: sprite index, lifetime, looping flag
    private static final int[][] effectDefs = {{0, 0, 0}, {69, 750, 0}, {50, 2000, 1}, {64, 900, 0}, {0, 1500, 1}, {68, 1500, 1}, {49, 1500, 0}, {0, 900, 0}, {35, 1500, 0}, {32, 600, 0}, {31, 600, 0}, {30, 800, 0}, {29, 800, 0}, {26, 500, 0}, {22, 800, 0}, {23, 700, 0}, {25, 1400, 0}, {15, 1500, 0}, {16, 1500, 0}, {69, 750, 0}, {5, 1500, 0}, {8, 1500, 0}, {11, 1500, 0}};
    /**
     * Slot hint for spawnEffect, set to the slot of the last effect that expired.
     */
    private static int nextEffectSlot;
    private static Random rng;
    public static Image offscreenImage;
    public static boolean cameraMoved;
    /**
     * Glyph data that drawScorePopup renders as scaled filled boxes.
     */
    public static SpriteAnimation scoreFont;
    public static SpriteAnimation hudFont;
    private static SpriteAnimation titlePanel;
    private static SpriteAnimation titleBanner;
    public static Panel menu;
    public static int levelTime;
    /**
     * Position in the 4000 ms bobbing cycle of the title panel; initTitle starts it at -500.
     */
    private static int timerOscillation;
    /**
     * Vertical offset added to the title panel and banner by drawTitle.
     */
    private static int timerValue;
    /**
     * True when the selected level's status was already 2 or higher at loadLabels time; drawTitle
     * then shows the maximum as the denominator.
     */
    private static boolean clearedBefore;
    public static int totalTime;
    public static String labelNormal;
    public static String labelBest;
    public static String menuTitle;

    public static SpriteAnimation bonusIcon;
    public static SpriteAnimation heartIcon;
    public static SpriteAnimation coinIcon;
    /**
     * Timer animation restarted by resetTimerAnim on every hit and drawn by drawHud until it
     * finishes.
     */
    public static SpriteAnimation timerSprite;
    /**
     * Extra tile id per cell, indexed like tileMap; nonzero entries are drawn beneath the cell's
     * own tile.
     */
    private static byte[] tileOverlay;
    /**
     * Enables the eased follow of cameraMode 3; without it that mode falls back to bounded mode.
     */
    public static boolean freeCamera;
    public static SpriteAnimation hudSprite;

    /**
     * Draws the tether as a vertical black line from lineTop to lineBottom at lineX, then the hero
     * over it; both hero sprites are placed at heroMain's position, so heroAlt needs no
     * coordinates of its own.
     */
    public static final void drawTether(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawLine(lineX - cameraX,  lineTop - cameraY,  lineX - cameraX,  lineBottom - cameraY);
        if (activeHeroIndex == 0) {
            heroMain.paint(graphics, heroMain.x - cameraX,  heroMain.y - cameraY);
        } else {
            heroAlt.paint(graphics, heroMain.x - cameraX,  heroMain.y - cameraY);
        }
    }

    /**
     * Advances only the hero sprite selected by activeHeroIndex, the same one drawTether paints.
     */
    public static final void updateHeroSprite(int dt) {
        if (activeHeroIndex == 0) {
            heroMain.update(dt);
        } else {
            heroAlt.update(dt);
        }
    }

    /**
     * Draws the hook resting or in flight; nonzero hookMover.x and y mean a flight is in progress,
     * with hookMover.auxX the elapsed ms and hookMover.auxY the total ms.
     */
    private static final void drawHook(Graphics graphics) {
        if (hook != null) {
            if (hookMover.x != 0 && hookMover.y != 0) {
                // Interpolate along the flight and lift the sprite on a sine arc
                int midX = hook.x + (hookMover.x - hook.x) * hookMover.auxX / hookMover.auxY;
                int midY = hook.y + (hookMover.y - hook.y) * hookMover.auxX / hookMover.auxY;
                // Progress auxX/auxY mapped onto 0..128 covers half a sine turn, so the lift
                // starts and ends at zero and peaks near 64 px up: at halfway the angle is 64, the
                // sine about 1024 and the lift -64*1024>>10 = -64.
                int lift = -64 * sineValue((hookMover.auxX << 7) / hookMover.auxY) >> 10;
                hookMover.paint(graphics, midX - cameraX, (midY + lift) - cameraY);
            } else {
                // Resting hook: drawn at its own position.
                hook.paint(graphics, hook.x - cameraX,  hook.y - cameraY);
            }
        }
    }

    /**
     * Advances both hook sprites, lands a flight once the elapsed time passes the duration, and
     * otherwise tests the resting hook against its support and against the player.
     */
    private static final void updateHook(int dt) {
        if (hook != null) {
            hook.update(dt);
            hookMover.update(dt);
            if (hookMover.x != 0 && hookMover.y != 0) {
                // Elapsed flight time in ms; the flight ends on the first frame it exceeds the
                // duration stored in auxY.
                hookMover.auxX += dt;
                if (hookMover.auxX > hookMover.auxY) {
                    // Landing moves the hook to the target; clearing the mover's x and y returns
                    // the next frame to the resting branch.
                    hook.x = hookMover.x;
                    hook.y = hookMover.y;
                    hookMover.auxX = 0;
                    hookMover.auxY = 0;
                    hookMover.y = 0;
                    hookMover.x = 0;
                }
            } else {
                int hookX = hook.x;
                int hookY = hook.y;
                int hw = hitWidth;
                int hh = hitHeight;
                // Top-left of the player box; player.x is 16.16, so the shift gives whole pixels
                // before half the box is taken off.
                int left = (player.x >> 16) - (hw >> 1);
                int top = (player.y >> 16) - (hh >> 1);
                // The cell below the hook's cell is checked first; when RaceGame reports it empty
                // the hook moves on without a bounce, and the player test is skipped that frame.
                if (RaceGame.isEmptyTile(getTileAt(hookX / tileWidth, hookY / tileHeight + 1))) {
                    resolveHook(false);
                } else if (overlapsSprite(left, top, hw, hh, hookX, hookY,  hook)) {
                    resolveHook(true);
                }
            }
        }
    }

    /**
     * Handles one hook event. With hit true it first bounces the player off the hook; in every
     * case it consumes a step, sends the hook to the next waypoint or removes it, then spawns the
     * reward effects, raises the combo, vibrates and shows a random hit frame.
     */
    private static final void resolveHook(boolean hit) {
        if (hit) {
            // Precompute center half dimensions of the hero
            int hw = hitWidth >> 1;
            int hh = hitHeight >> 1;

            // Vector from hook to hero (pixel precision)
            int dx = (playerX >> 16) + hw - hook.x;
            int dy = (playerY >> 16) + hh - hook.y;

            // Normalize vector using integer math (0..256 range)
            int dist = isqrt(dx * dx + dy * dy) | 1;
            // Unit normal scaled to 256: dx 30, dy 40 gives dist 50|1 = 51 and n = (7680/51,
            // 10240/51) = (150, 200).
            int nx = (dx << 8) / dist;
            int ny = (dy << 8) / dist;

            // Reflect the velocity vector around hook normal
            int oldVelX = velX;
            int oldVelY = velY;
            // Dot product of velocity and normal, with the 256 scale divided out.
            int dot = (velX * nx >> 8) + (velY * ny >> 8);
            int bounce = 75;
            // Reflection v - 2(v·n)n keeping 75 percent; dividing by 100 before multiplying drops
            // the last two digits, e.g. velX 1000 with n = (256, 0) gives ((-2000 + 1000)/100)*75
            // = -750.
            velX = ((-2 * (dot * nx >> 8) + oldVelX) / 100) * bounce;
            velY = ((-2 * (dot * ny >> 8) + oldVelY) / 100) * bounce;

            // Restore the player's last position
            player.x = playerX;
            player.y = playerY;
        }
        // A step is consumed whether or not the player hit the hook.
        stepsRemaining--;
        // Kept in locals because hook may be set to null below while the effects after that still
        // need its spot.
        int hookX = hook.x;
        int hookY = hook.y;
        boolean spawned = false;
        // Takes the first pair that still has both coordinates nonzero; using it zeroes it, so
        // waypoints are visited once each in list order.
        for (int i = 0; i < 6; i++) {
            int idx = i * 2;
            if (hookPath[idx + 0] == 0 || hookPath[idx + 1] == 0) continue;
            // Send the hook on to the next remaining path point
            hookMover.x = hookPath[idx + 0];
            hookMover.y = hookPath[idx + 1];
            hookMover.auxX = 0;

            // Flight time is the approximate distance times 8 ms: a target 100 px away on one axis
            // gives approxDistance 100 and auxY 800.
            int d1 = approxDistance(hookMover.x - hook.x, hookMover.y - hook.y);
            hookMover.auxY = d1 << 3;

            hookPath[idx + 0] = 0;
            hookPath[idx + 1] = 0;
            spawned = true;
            break;
        }
        // No waypoint left: the hook is finished.
        if (!spawned) {
            // Records the hook's removal in event slot 10, matching the spawn count made when
            // record 13 created it.
            countEvent(10, 1);
            // Final effect (different styles based on hookVariant)
            switch (hookVariant) {
                // hookVariant picks the final effect: 1 gives kind 20, 2 gives 21, anything else
                // 22.
                case 1: spawnEffect(hookX, hookY, 20); break;
                case 2: spawnEffect(hookX, hookY, 21); break;
                default: spawnEffect(hookX, hookY, 22); break;
            }
            spawnSparkle(hookX, hookY);
            hook = null; // Release hook entirely
        }

        if (hit) {
            // The first bounce of a level turns phase 1 into 2 and spawns a kind-2 effect at the
            // player.
            if (phase == 1) {
                phase = 2;
                spawnEffect(player.x >> 16, player.y >> 16, 2);
            }

            if (shotState == 1) {
                shotState = 0;
            }
            // Bounces are counted only when the player actually hit the hook.
            ++bounceCount;
        }

        // Impact effects at the hook's spot, spawned for hits and for unsupported moves alike.
        spawnEffect(hookX, hookY, 3);
        spawnEffect(hookX, hookY, 1);
        // Restarts the HUD timer animation on every hook event.
        resetTimerAnim();
        actionCount++;
        if (actionCount > 1) {
            // Kind 8 with the combo in the upper bits makes a popup showing it: actionCount 3
            // gives code 8 | 3<<8 = 776.
            spawnEffect(hookX, hookY, 8 | actionCount << 8);
        }
        // Random hit frame 3, 4 or 5, shared by player and companion so they stay in step.
        int frame = 3 + nextRandom(3);
        player.setFrame(frame, -1, false);
        if (companion != null) {
            companion.setFrame(frame, -1, false);
        }
        GameScreen.vibrate(350);
    }

    /**
     * Prepares shared state for a level: scroll limits from the current tile size, the sprite
     * frame table, no hook, the trig and root tables (built once) and the tiled backdrop used by
     * drawTitle.
     */
    public static final void resetGame() {
        // With 20-px tiles this gives 20*12<<9 = 122880.
        scrollLimitX = tileWidth * 12 << 9;
        scrollLimitY = tileHeight * 12 << 9;
        frameTable = DCCrashers.spriteData;
        hook = null;
        if (tileSheet == null) {
        }
        if (!tablesReady) {
            buildTables();
        }
        rng = new Random();
        if (backdropSprite == null) {
            backdropSprite = new SpriteAnimation(SpriteAnimation.decodeFrame(393238),  false);
        }
    }

    /**
     * Linear congruential step on the shared seed; the low 16 bits scaled by bound give
     * 0..bound-1, e.g. bound 3 with low bits 40000 gives 3*40000>>>16 = 1. The product fits an int
     * for bound up to 32767.
     */
    public static final int nextRandom(int bound) {
        randomSeed = -1644122275 * randomSeed - 1644122275;
        return bound * (randomSeed & '\uffff') >>> 16;
    }

    /**
     * Octagonal estimate of the length of (dx, dy): the larger component plus about 0.41 of the
     * smaller. (30, 40) gives 40 + (30*53>>7) = 52 against a true 50; the result is never below
     * max(|dx|, |dy|).
     */
    public static int approxDistance(int dx, int dy) {
        int absY = Math.abs(dy);
        int absX = Math.abs(dx);
        return Math.max(absX, absY) + (Math.min(absX, absY) * 53 >> 7);
    }

    /**
     * Fills the sine table and the square-root seed table; the tablesReady flag makes every later
     * call return at once.
     */
    private static final void buildTables() {
        if (tablesReady) {
            return;
        }
        tablesReady = true;

        // Compute sine table
        sineTable = new short[256];
        // Step of 25/1024 radian per entry: 64 entries span 1600/1024, about 1.56 rad, close to a
        // quarter turn.
        int step = 25;
        int vel = 0;
        int cos = 1024;

        // First 64 values: simulate sine using Euler integration
        int i, angle;
        for (i = 0; i < 64; i++) {
            sineTable[i] = (short) vel;

            // Simulate sine and cosine via Euler integration
            cos -= (vel * step) >> 10;
            vel += (cos * step) >> 10;
        }
        // Extend to full wave
        while (i < 256) {
            // Entries 64..127 mirror the quarter wave (entry i copies entry 127-i) and 128..255
            // negate the first half, completing the period.
            if (i < 128)
                sineTable[i] = sineTable[63 - (i - 64)];
            else
                sineTable[i] = (short) -sineTable[i - 128];
            ++i;
        }

        // Compute sqrt table
        sqrtTable = new short[256];
        for (i = 0; i < 256; i++) {
            // Entry i holds floor(sqrt(i<<8)): i = 4 gives sqrt(1024) = 32. Roots stay below 256,
            // inside the bit scan that starts at 256.
            angle = i << 8;

            // Integer square root via bitwise manipulation
            int root = 0;
            int bit = 256;
            // Sets each bit from high to low and keeps it only when the square does not pass the
            // target.
            while (bit != 0) {
                root |= bit;
                if (root * root > angle) {
                    root ^= bit;
                }
                bit >>= 1;
            }
            sqrtTable[i] = (short) root;
        }
    }

    /**
     * Sine for an angle where 256 is a full turn, scaled so 1.0 is about 1024; the mask wraps any
     * int angle, negatives included.
     */
    public static final int sineValue(int angle) {
        return sineTable[angle & 255];
    }

    /**
     * Adding 64, a quarter turn, reads cosine from the sine table.
     */
    public static final int cosValue(int angle) {
        return sineTable[angle + 64 & 255];
    }

    /**
     * Integer square root that returns 0 for negative input. Each range shifts the value into
     * 0..255 to read the seed table, rescales the seed, then refines it with Newton steps or a
     * one-step decrement when its square passes the value.
     */
    public static int isqrt(int value) {
        if (value < 0) {
            return 0;
        }
        short[] table = sqrtTable;
        if (value >= 65536) {
            if (value >= 16777216) {
                int root;
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        // For values of 2^30 and up the top byte indexes the table:
                        // table[value>>24] is 16*sqrt(value>>24), and <<8 brings it to about
                        // sqrt(value).
                        root = table[value >> 24] << 8;
                    } else {
                        root = table[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    root = table[value >> 20] << 6;
                } else {
                    root = table[value >> 18] << 5;
                }
                // Two Newton steps (r + value/r)/2, each rounding up, because the seed is coarsest
                // at this scale; the final check trims a result whose square passes the value.
                root = root + 1 + value / root >> 1;
                root = root + 1 + value / root >> 1;
                if (root * root > value) {
                    --root;
                }
                return root;
            }
            int root;
            if (value >= 1048576) {
                if (value >= 4194304) {
                    root = table[value >> 16] << 4;
                } else {
                    root = table[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                root = table[value >> 12] << 2;
            } else {
                root = table[value >> 10] << 1;
            }
            // One Newton step suffices here: 100000 gives table[97] = 157, doubled to 314, then
            // (315 + 318)>>1 = 316, and 316² = 99856 is kept.
            root = root + 1 + value / root >> 1;
            if (root * root > value) {
                --root;
            }
            return root;
        }
        // From 256 to 65535 the seed plus one is used directly: 1000 gives table[250] = 252, >>3 =
        // 31, +1 = 32, and 32² = 1024 > 1000 trims it to 31.
        if (value >= 256) {
            int root;
            if (value >= 4096) {
                if (value >= 16384) {
                    root = table[value >> 8] + 1;
                } else {
                    root = (table[value >> 6] >> 1) + 1;
                }
            } else if (value >= 1024) {
                root = (table[value >> 4] >> 2) + 1;
            } else {
                root = (table[value >> 2] >> 3) + 1;
            }
            if (root * root > value) {
                --root;
            }
            return root;
        }
        // Below 256 the table is exact enough: 100 gives table[100] = 160, >>4 = 10.
        return table[value] >> 4;
    }

    /**
     * Catmull-Rom curve between interpCoeffs[1] and [2], with [0] and [3] as outer control points
     * and t in 12-bit fixed point (0..4096). At t = 0 it returns c[1]; at t = 4096 the three terms
     * sum to 2(c[2] - c[1]), which after the halving lands on c[2].
     */
    public static final int cubicInterp(int t) {
        int t2 = t * t >> 12;
        int t3 = t2 * t >> 12;
        int[] c = interpCoeffs;
        return (((-c[0] + c[2]) * t >> 12) + (((c[0] << 1) - 5 * c[1] + (c[2] << 2) - c[3]) * t2 >> 12) + ((-c[0] + 3 * (c[1] - c[2]) + c[3]) * t3 >> 12) >> 1) + c[1];
    }

    /**
     * Fills a run of padding from start: walks by stride until a cell other than 127, then copies
     * that tile back over every cell from the one before it down to start. For horizontal runs a
     * special tile is replaced by RaceGame.flatTile so a slope is not stretched into the padding.
     * A real tile must lie along the walk for the index to stay inside the map.
     */
    private static final void propagateTileFill(int start, int stride) {
        int i = start;
        for (; tileMap[i] == 127; i += stride) {
        }
        byte fill = tileMap[i];
        if ((stride == -1 || stride == 1) && RaceGame.isSpecialTile(fill)) {
            fill = RaceGame.flatTile;
        }
        // Stepping back before writing leaves the found tile itself untouched, and the loop ends
        // right after writing start.
        do {
            i -= stride;
            tileMap[i] = fill;
        } while (i != start);
    }

    /**
     * Fills the padding cells (127) added around a level. Corner cells get a fixed tile,
     * edge cells copy the nearest real tile outwards.
     */
    private static final void fillUnknownTiles(int padLeft, int padRight, int padTop, int padBottom, boolean padsAtTop) {
        // Without padding there are no 127 cells to fill.
        if (padLeft == 0 && padRight == 0 && padTop == 0 && padBottom == 0) {
            return;
        }

        int x = 0;
        int y = 0;

        // First row of bottom padding and first column of right padding.
        int maxY = mapRows - padBottom;
        int maxX = mapCols - padRight;

        int count = mapCols * mapRows;

        for (int i = 0; i < count; i++) {
            if (tileMap[i] == 127) {
                // A corner cell lies in a horizontal and a vertical pad at once, so there is no
                // real tile straight along a row or column to copy.
                if ((x < padLeft && y < padTop) || (x < padLeft && y >= maxY) || (x >= maxX && y < padTop) || (x >= maxX && y >= maxY)) {
                    // With top padding (mode 2) the top corners become empty tiles and the bottom
                    // corners the corner fill tile; otherwise every corner gets the corner fill
                    // tile.
                    if (padsAtTop) {
                        if (y < padTop) {
                            tileMap[i] = RaceGame.emptyTile;
                        } else {
                            tileMap[i] = RaceGame.cornerFillTile;
                        }
                    } else {
                        tileMap[i] = RaceGame.cornerFillTile;
                    }
                } else if (y < padTop) {
                    // Top padding copies the first real tile below it; the following branches
                    // search upward, rightward and leftward. Cells filled by an earlier run are no
                    // longer 127, so the scan passes over them.
                    propagateTileFill(i, mapCols);
                } else if (y >= maxY) {
                    propagateTileFill(i, -mapCols);
                } else if (x < padLeft) {
                    propagateTileFill(i, 1);
                } else if (x >= maxX) {
                    propagateTileFill(i, -1);
                }
            }

            x++;

            if (x >= mapCols) {
                x = 0;
                y++;
            }
        }
    }

    // Loads level data from a binary stream
    public static void loadLevel(DataInputStream in, int levelNo, boolean reloadOnly, int mode) throws IOException {
        // Clearing the hook and heroes first means a level without record 13 keeps none from the
        // previous load.
        hookMover = null;
        hook = null;
        heroAlt = null;
        heroMain = null;

        hasSpecialTile = false;
        // The first byte carries nothing this loader uses.
        in.read();  // skipped

        // Each level has a 4-byte entry; skipping levelNo*4 reaches it, and its int gives how many
        // bytes to skip from there to the level's data.
        in.skip(levelNo * 4);
        in.skip(in.readInt()); // header offset

        // Read level dimensions
        mapCols = in.read();
        mapRows = in.read();

        int padLeft = 0, padRight = 0, padTop = 0, padBottom = 0;

        // Modes 1 and 2 pad a map smaller than the screen so the view never shows past its edge.
        if (mode == 1 || mode == 2) {
            // Enough 20×16 cells to cover the screen plus one: a 240-wide screen needs 13 columns,
            // so a 10-column map gets padLeft 3 and mapCols 13.
            int needCols = DCCrashers.screenWidth / 20 + 1;
            int needRows = DCCrashers.screenHeight / 16 + 1;

            if (needCols > mapCols) {
                if (mode == 1) {
                    padLeft = needCols - mapCols;
                } else if (mode == 2) {
                    padLeft = (needCols - mapCols);
                }
                mapCols = needCols;
            }

            if (needRows > mapRows) {
                // Mode 1 adds rows at the bottom, mode 2 at the top.
                if (mode == 1) {
                    padBottom = needRows - mapRows;
                } else if (mode == 2) {
                    padTop = needRows - mapRows;
                }
                mapRows = needRows;
            }
        }

        // Read tile data
        int total = mapCols * mapRows;
        tileMap = new byte[total];

        int cx = 0, cy = 0;

        // Cells are filled row by row; padding cells read nothing from the stream, so the stream
        // supplies exactly the stored columns times rows bytes.
        for (int i = 0; i < total; i++) {
            if (cx < padLeft || cx >= (mapCols - padRight) || cy < padTop || cy >= (mapRows - padBottom)) {
                tileMap[i] = 127;
            } else {
                byte readByte = in.readByte();
                // Level 44 never sets hasSpecialTile even when it holds switch tiles.
                if (levelNo != 44 && readByte == RaceGame.switchTile) {
                    hasSpecialTile = true;
                }
                // A stored 127 cannot be told apart from padding and would be overwritten by
                // fillUnknownTiles.
                tileMap[i] = readByte;
            }

            cx++;
            if (cx >= mapCols) {
                cx = 0;
                cy++;
            }
        }

        // Padding is filled before overlays are built, so overlay lookups see the copied tiles.
        fillUnknownTiles(padLeft, padRight, padTop, padBottom, mode == 2);
        // Overlays are chosen by level number; fixed-position overlays move down by the top
        // padding.
        buildTileOverlay(levelNo, mapCols, padTop);

        // Read object list
        short objectCount = in.readShort();
        // A fresh array drops every actor of the previous level.
        actors = new SpriteAnimation[40];

        // tileProps outlives reloads, so entries from record 20 in earlier loads remain; it has 28
        // slots.
        if (tileProps == null) {
            tileProps = new int[28][];
        }

        for (int i = 0; i < objectCount; i++) {
            // The type decides how many bytes follow; a type not listed reads nothing more, so its
            // fields would be taken as the next record.
            switch (in.read()) {
                case 0: {
                    int mapX = in.read();
                    int mapY = in.read();
                    int flags = in.read();
                    // Bit 1 of the flags byte; the side-view flag below instead needs the whole
                    // byte to equal 1.
                    int altBit = (flags >> 1) & 1;
                    int kind = in.read();
                    short targetScore = in.readShort();

                    DCCrashers.altMode = altBit == 1;
                    DCCrashers.debugMode = (kind == 1 || kind == 3);
                    DCCrashers.rotatedLayout = kind == 2;
                    DCCrashers.hasSideView = flags == 1;
                    DCCrashers.useAltSprites = kind == 3;
                    DCCrashers.suppressHook = false;

                    maxScore = targetScore;

                    // A count of zero or less keeps the previous collisionParams array.
                    short collisionCount = in.readShort();
                    in.read(); // skipped

                    if (collisionCount > 0) {
                        collisionParams = null;
                        collisionParams = new short[collisionCount];
                    }

                    for (int c = 0; c < collisionCount; c++) {
                        collisionParams[c] = in.readShort();
                    }

                    // A reload stops here, after settings and tuning values, without touching tile
                    // sizes, spawn point or the records after this one.
                    if (reloadOnly) {
                        in.close();
                        return;
                    }

                    // With a rotated layout the tile and world sizes keep their earlier values.
                    if (!DCCrashers.rotatedLayout) {
                        tileWidth = 20;
                        tileHeight = 16;
                        scrollLimitX = tileWidth * 12 << 9;
                        scrollLimitY = tileHeight * 12 << 9;
                        worldWidth = tileWidth * mapCols;
                        worldHeight = tileHeight * mapRows;
                    }

                    // Start cell shifted by the padding and turned into 16.16 pixels: mapX 2 with
                    // padLeft 3 and 20-px tiles gives 100<<16.
                    spawnX = ((mapX + padLeft) * tileWidth) << 16;
                    spawnY = ((mapY + padTop) * tileHeight) << 16;
                    break;
                }

                case 7: {
                    int tx = in.read() + padLeft;
                    int ty = in.read() + padTop;
                    int dx = in.read();
                    int dy = in.read();
                    // Kind-3 actors get an extra pixel offset added to their 16.16 position; a
                    // full actor array skips the offset.
                    int idx = spawnActor(tx, ty, 3);
                    if (idx != -1) {
                        actors[idx].x += dx << 16;
                        actors[idx].y += dy << 16;
                    }
                    break;
                }

                case 8: { // Spawner with frame
                    int variant = in.read();
                    int tx = in.read() + padLeft;
                    int ty = in.read() + padTop;
                    // The variant byte picks the actor kind from 4 upward.
                    spawnActor(tx, ty, 4 + variant);
                    break;
                }

                case 9: { // Plain spawn
                    int tx = in.read() + padLeft;
                    int ty = in.read() + padTop;
                    spawnActor(tx, ty, 16);
                    break;
                }

                case 11: { // Initial view position
                    int cxVal = in.read() + padLeft;
                    int cyVal = in.read() + padTop;
                    // Centres the view on the tile, then clamps to the world: tile 5 with 20-px
                    // tiles on a 240-wide screen gives 100 - 120 = -20, raised to 0. The upper
                    // clamps use worldWidth and worldHeight as set by an earlier record 0.
                    LevelController.scrollX = cxVal * tileWidth - (DCCrashers.screenWidth >> 1);
                    LevelController.scrollY = cyVal * tileHeight - (DCCrashers.screenHeight >> 1);
                    if (LevelController.scrollX < 0) LevelController.scrollX = 0;
                    if (LevelController.scrollY < 0) LevelController.scrollY = 0;
                    if (LevelController.scrollX > worldWidth - DCCrashers.screenWidth) LevelController.scrollX = worldWidth - DCCrashers.screenWidth;
                    if (LevelController.scrollY > worldHeight - DCCrashers.screenHeight) LevelController.scrollY = worldHeight - DCCrashers.screenHeight;
                    break;
                }

                case 12: { // Switch target area
                    int ox1 = in.read() + padLeft;
                    int oy1 = in.read() + padTop;
                    int ox2 = in.read() + padLeft;
                    int oy2 = in.read() + padTop;
                    int rx = in.read();
                    int ry = in.read();

                    int idx = spawnActor(ox1, oy1, 15);
                    if (idx != -1) {
                        // Packs the target rectangle for the switch: start column in the high 16
                        // bits and width in the low bits, e.g. column 7 and width 3 give 7<<16 |
                        // 3; auxY holds row and height the same way.
                        actors[idx].auxX = ((ox2 << 16) | rx);
                        actors[idx].auxY = ((oy2 << 16) | ry);
                    }
                    break;
                }

                case 13: { // Hook path
                    int variant = in.read();
                    hookVariant = variant + 1;

                    int spriteMain = 0, spriteAlt = 0;

                    // The variant picks the hook's resting and flying sprites.
                    if (variant == 0) {
                        spriteMain = 4;
                        spriteAlt = 3;
                    } else if (variant == 1) {
                        spriteMain = 7;
                        spriteAlt = 6;
                    } else {
                        spriteMain = 10;
                        spriteAlt = 9;
                    }

                    // Counts the hook as a spawn in event slot 10, adding its score to
                    // bonusPoints.
                    countEvent(10, 0);
                    hook = new SpriteAnimation(frameTable[spriteMain], true);
                    hookMover = new SpriteAnimation(frameTable[spriteAlt], true);
                    // A zero target means the hook starts at rest.
                    hookMover.x = 0;
                    hookMover.y = 0;
                    hookPath = new int[12];
                    hook.x = (in.read() + padLeft) * tileWidth;
                    hook.y = (in.read() + padTop) * tileHeight;
                    int wi = 0;
                    // Six waypoints, each converted from tile to pixel coordinates with the
                    // padding applied.
                    hookPath[wi++] = (in.read() + padLeft) * tileWidth;
                    hookPath[wi++] = (in.read() + padTop) * tileHeight;
                    hookPath[wi++] = (in.read() + padLeft) * tileWidth;
                    hookPath[wi++] = (in.read() + padTop) * tileHeight;
                    hookPath[wi++] = (in.read() + padLeft) * tileWidth;
                    hookPath[wi++] = (in.read() + padTop) * tileHeight;
                    hookPath[wi++] = (in.read() + padLeft) * tileWidth;
                    hookPath[wi++] = (in.read() + padTop) * tileHeight;
                    hookPath[wi++] = (in.read() + padLeft) * tileWidth;
                    hookPath[wi++] = (in.read() + padTop) * tileHeight;
                    hookPath[wi++] = (in.read() + padLeft) * tileWidth;
                    hookPath[wi++] = (in.read() + padTop) * tileHeight;

                    // Both counters start at 1 and gain one per waypoint with both coordinates
                    // nonzero; four such waypoints give 5.
                    stepsRemaining = 1;
                    totalSegments = 1;
                    for (int w = 0; w < 6; w++) {
                        int wIdx = w * 2;
                        if (!(hookPath[wIdx + 0] == 0 || hookPath[wIdx + 1] == 0)) {
                            stepsRemaining++;
                            totalSegments++;
                        }
                    }

                    int bodyX = in.read() + padLeft;
                    int bodyY = in.read() + padTop;
                    // Number of tile heights the tether reaches above its anchor.
                    int segments = Math.abs(in.read());

                    heroMain = new SpriteAnimation(frameTable[39],  true);
                    heroAlt = new SpriteAnimation(frameTable[103],  false);
                    activeHeroIndex = 0;
                    heroMain.x = bodyX * tileWidth;
                    heroMain.y = bodyY * tileHeight;

                    // Reads the hero frame's first part: two values are passed over and the next
                    // two give the tether anchor relative to the hero.
                    short[] ss = heroMain.getCurrentFrame();
                    int sp = heroMain.getStartPart();

                    short s1 = ss[sp++];
                    short s2 = ss[sp++];
                    lineX = heroMain.x + ss[sp++];
                    lineTop = heroMain.y + ss[sp++];

                    heroMain.auxX = lineX;
                    heroMain.auxY = lineTop + (tileHeight << 1);
                    // lineBottom starts at the anchor and moves up by the segment count.
                    lineBottom = lineTop;

                    if (segments > 0) {
                        // One segment snaps the top end to the top of the anchor's tile and each
                        // further segment adds a tile height: lineTop 70 with 16-px tiles and 3
                        // segments gives 70 - 6 - 32 = 32.
                        lineBottom -= lineTop % tileHeight;
                    }
                    if (segments > 1) {
                        lineBottom -= tileHeight * (segments - 1);
                    }
                    break;
                }

                case 14: { // Emitter config
                    // Emitter base in pixels; the pivot adds a pixel offset and is stored in 16.16
                    // fixed point.
                    int baseX = (in.read() + padLeft) * tileWidth;
                    int baseY = (in.read() + padTop) * tileHeight;
                    RaceGame.maxAngle = in.readShort();
                    RaceGame.armLength = in.read();
                    RaceGame.launchSpeed = in.readShort();
                    RaceGame.gravity = in.readShort();
                    int ax = baseX + in.read();
                    int ay = baseY + in.read();
                    RaceGame.pivotX = ax << 16;
                    RaceGame.pivotY = ay << 16;
                    RaceGame.speedScale = in.readShort() + 0;
                    break;
                }

                case 15: { // Trigger
                    int tx = in.read() + padLeft;
                    int ty = in.read() + padTop;
                    short p1 = in.readShort();
                    short p2 = in.readShort();
                    short p3 = in.readShort();
                    RaceGame.posX = tx * tileWidth;
                    // Base y is the bottom edge of the trigger's tile.
                    RaceGame.baseY = (ty + 1) * tileHeight;
                    RaceGame.amplitude = p1;
                    RaceGame.frequency = p2;
                    RaceGame.gameMode = p3;
                    break;
                }

                case 16: { // Zone A
                    int tx = in.read() + padLeft;
                    int ty = in.read() + padTop;
                    int offX = in.read();
                    int span = in.read();
                    RaceGame.pickupX = tx * tileWidth + offX;
                    // Zone centred vertically on its tile; the span byte counts quarter tiles, so
                    // 6 with 20-px tiles gives 30 px.
                    RaceGame.pickupY = ty * tileHeight + (tileHeight >> 1);
                    RaceGame.pickupSpan = (span * tileWidth) >> 2;
                    break;
                }

                case 17: { // Zone B
                    int tx = in.read() + padLeft;
                    int ty = in.read() + padTop;
                    int offX = in.read();
                    int span = in.read();
                    RaceGame.bonusX = tx * tileWidth + offX;
                    RaceGame.bonusY = ty * tileHeight + (tileHeight >> 1);
                    RaceGame.bonusSpan = (span * tileWidth) >> 2;
                    break;
                }

                case 18: { // Camera bounds
                    int tx = in.read() + padLeft;
                    int ty = in.read() + padTop;
                    int spanW = in.read();
                    int spanH = in.read();
                    // Rectangle converted to pixels for cameraMode 2.
                    boundsX = tx * tileWidth;
                    boundsY = ty * tileHeight;
                    boundsW = spanW * tileWidth;
                    boundsH = spanH * tileHeight;
                    break;
                }

                case 19: { // Skipped entry
                    in.read();
                    break;
                }

                case 20: { // Level properties
                    int index = in.read();
                    int v2 = in.read(), v3 = in.read(), v4 = in.read(), v5 = in.read();
                    // Stores the bytes in the order {v4, v5, v2, v3}; the water test reads entry
                    // [3] of the selected level.
                    tileProps[index] = new int[4];
                    tileProps[index][0] = v4;
                    tileProps[index][1] = v5;
                    tileProps[index][2] = v2;
                    tileProps[index][3] = v3;
                    break;
                }
            }
        }

        // After the stream is closed, cache flag 4 is cleared and hookActive records whether a
        // record 13 created a hook.
        in.close();
        GameScreen.clearCacheFlags(4);
        DCCrashers.hookActive = hook != null;
    }

    /**
     * Chooses far and near backdrop sprites and four sky colours for theme 0..3; drawSkyBands uses
     * [0] above and at the top of the upper band, [1] at its bottom, [2] at the top of the lower
     * band and [3] below it. Theme 2 has no near layer, and any other index keeps the previous
     * choice.
     */
    public static void setBackdrop(int index) {
        if (backdropLayers == null) {
            backdropLayers = new SpriteAnimation[2];
        }
        if (backdropColors == null) {
            backdropColors = new int[4];
        }
        if (index == 0) {
            backdropLayers[0] = new SpriteAnimation(frameTable[93],  false);
            backdropLayers[1] = new SpriteAnimation(frameTable[92],  false);
            backdropColors[0] = 16752725;
            backdropColors[1] = 16776573;
            backdropColors[2] = 10086143;
            backdropColors[3] = 9272959;
        } else if (index == 1) {
            backdropLayers[0] = new SpriteAnimation(frameTable[95],  false);
            backdropLayers[1] = new SpriteAnimation(frameTable[94],  false);
            backdropColors[0] = 9161471;
            backdropColors[1] = 16707585;
            backdropColors[2] = 11132138;
            backdropColors[3] = 16580607;
        } else if (index == 2) {
            backdropLayers[0] = new SpriteAnimation(frameTable[96],  false);
            backdropLayers[1] = null;
            backdropColors[0] = 5609137;
            backdropColors[1] = 8678737;
            backdropColors[2] = 8678737;
            backdropColors[3] = 12870685;
        } else if (index == 3) {
            backdropLayers[0] = new SpriteAnimation(frameTable[97],  false);
            backdropLayers[1] = new SpriteAnimation(frameTable[98],  false);
            backdropColors[0] = 4572397;
            backdropColors[1] = 15914200;
            backdropColors[2] = 16777215;
            backdropColors[3] = 11983859;
        }
    }


    /**
     * Layers the background in order: sky bands, then water or far clouds, then the tile layers.
     * The selected level must have a tileProps entry from record 20.
     */
    public static void drawBackground(Graphics graphics) {
        drawSkyBands(graphics, false);

        if (tileProps[DCCrashers.selectedLevel][3] == 2) {
            drawWaterLayer(graphics);
        } else if (DCCrashers.hasSideView) {
            drawCloudLayer(graphics, true);
        }

        drawTileBackLayer(graphics, 0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight,  cameraX, cameraY);

        drawOverlayTiles(graphics, 0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight,  cameraX, cameraY);

    }

    /**
     * Paints the sky as a 110-px gradient band above and below a horizon with solid colour beyond,
     * and tiles the backdrop sprites along the horizon. The horizon moves with the camera by a
     * share of the spare room: 300 - screenWidth horizontally and the sky height minus screen
     * height vertically.
     */
    private static void drawSkyBands(Graphics graphics, boolean fixed) {
        int skyHeight = 300;
        if (skyHeight < DCCrashers.screenHeight) {
            skyHeight = DCCrashers.screenHeight;
        }
        int bandCenter = 150;
        int bandHeight = 110;              // Vertical band height
        int rangeX = 300 - DCCrashers.screenWidth;
        int rangeY = skyHeight - DCCrashers.screenHeight;
        int scrollX;
        int scrollY;

        // Layer scroll offset
        if (fixed) {
            scrollX = -backdropLayers[0].getBoundX();
            scrollY = 0;
        } else {
            // The |1 keeps the divisor nonzero when world and screen sizes match. A 240-wide
            // screen over a 480-wide world gives spanX -239 and rangeX 60; cameraX 120 gives
            // 100*120/-239 = -50 percent and scrollX = -30.
            int spanX = DCCrashers.screenWidth - worldWidth | 1;
            int spanY = DCCrashers.screenHeight - worldHeight | 1;
            scrollX = rangeX * (100 * cameraX / spanX) / 100;
            int percentY = 100 * cameraY / spanY;
            // With under 30 px of vertical travel the sky does not scroll vertically.
            scrollY = Math.abs(spanY) >= 30 ? rangeY * percentY / 100 : 0;
        }

        int horizonY = scrollY + bandCenter;
        int topY = horizonY - bandHeight;

        // The solid fills are drawn only where the bands leave screen area uncovered.
        if (topY > 0) {
            graphics.setColor(backdropColors[0]);
            graphics.fillRect(0, 0, DCCrashers.screenWidth, topY);
        }
        int bottomY = horizonY + bandHeight;
        if (bottomY < DCCrashers.screenHeight) {
            graphics.setColor(backdropColors[3]);
            graphics.fillRect(0, bottomY, DCCrashers.screenWidth, DCCrashers.screenHeight - bottomY);
        }

        Panel.drawRoundedGradient(graphics, 0, topY, DCCrashers.screenWidth, bandHeight, backdropColors[0], backdropColors[1], 5);
        Panel.drawRoundedGradient(graphics, 0, horizonY, DCCrashers.screenWidth, bandHeight, backdropColors[2], backdropColors[3], 5);

        int layerWidth = backdropLayers[0].getBoundWidth();
        int layerLeft = backdropLayers[0].getBoundX();
        int x;
        // Starts one layer width left of the band centre plus scroll, then steps right past copies
        // lying wholly off the left edge.
        for (x = bandCenter - layerWidth + scrollX - 0; x + layerWidth <= 0; x += layerWidth) {
        }
        // Copies are painted until one starts past the right edge, counted from the sprite's left
        // bound.
        for (; x - layerLeft < DCCrashers.screenWidth; x += layerWidth) {
            backdropLayers[0].paint(graphics, x + 0, horizonY);
        }
        if (backdropLayers[1] != null) {
            int nearWidth = backdropLayers[1].getBoundWidth();
            int nearX;
            // The near layer also drifts left by one full width every 4000 ms of animTime;
            // shifting by its own width makes the wrap seamless.
            for (nearX = bandCenter - nearWidth + scrollX - nearWidth * (DCCrashers.animTime % 4000) / 4000; nearX < -nearWidth; nearX += nearWidth) {
            }
            for (; nearX < DCCrashers.screenWidth + bandCenter; nearX += nearWidth) {
                backdropLayers[1].paint(graphics, nearX, horizonY);
            }
        }
    }

    public static void drawOverlay(Graphics graphics, int flag) {
    }

    /**
     * Creates the sprites drawBackground will tile: the water pattern for a water level, otherwise
     * the two cloud layers.
     */
    public static final void initLayers() {
        if (tileProps[DCCrashers.selectedLevel][3] == 2) {
            bgPatternSprite = new SpriteAnimation(frameTable[19],  true);
        } else {
            cloudLayerFar = new SpriteAnimation(frameTable[17],  false);
            cloudLayerNear = new SpriteAnimation(frameTable[18],  false);
        }
    }

    /**
     * Tiles the water pattern over the whole screen, only in game state 1002.
     */
    public static final void drawWaterLayer(Graphics graphics) {
        if (DCCrashers.gameState != 1002) {
            return;
        }
        graphics.setClip(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
        int px = cameraX;
        int py = cameraY;
        SpriteAnimation layer = bgPatternSprite;
        int lw = layer.getBoundWidth();
        int lh = layer.getBoundHeight();
        // Drift offsets from the animation clock: one pixel per 64 ms and one step per 1024 ms for
        // the wobble.
        int ox = DCCrashers.animTime >> 6;
        int oy = DCCrashers.animTime >> 10;
        // Horizontal start: a ±17 px wobble (17*cos>>10), minus the camera, plus a drift whose
        // direction follows bit 1 of selectedLevel. Java's % keeps the sign of the left operand,
        // so the start lies between -2*lw and 0 and the loops cover the screen.
        int startX = -lw + ((17 * cosValue(oy + oy) >> 10) - px + (((DCCrashers.selectedLevel & 2) == 0) ? -ox : ox)) % lw;
        int startY = -lh + (-ox - py) % lh;
        int maxW = DCCrashers.screenWidth;
        int maxH = DCCrashers.screenHeight;
        int x = startX;
        // The do-while loops paint at least one copy in each direction before testing the screen
        // edge.
        do {
            int y = startY;
            do {
                layer.paint(graphics, x, y);
                y += lh;
            } while (y < maxH);
            x += lw;
        } while (x < maxW);
    }

    /**
     * Tiles a cloud layer over the screen; the far layer moves at a quarter of the camera speed
     * and the near layer at half, for parallax.
     */
    public static final void drawCloudLayer(Graphics graphics, boolean far) {
        graphics.setClip(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
        int px = cameraX;
        int py = cameraY;
        SpriteAnimation layer;
        int lw;
        int lh;
        int startX;
        int startY;
        if (far) {
            layer = cloudLayerFar;
            lw = layer.getBoundWidth();
            lh = layer.getBoundHeight();
            int t1 = DCCrashers.animTime >> 7;
            int t2 = t1 >> 6;
            // Far layer: ±7 px horizontal wobble and a slow climb tied to the clock.
            startX = -lw + ((7 * cosValue(t2 + t2) >> 10) - (px >> 2)) % lw;
            startY = -lh - (-t1 + (py >> 2)) % lh;
        } else {
            layer = cloudLayerNear;
            lw = layer.getBoundWidth();
            lh = layer.getBoundHeight();
            int t1 = DCCrashers.animTime >> 6;
            int t2 = t1 >> 5;
            // The near layer drifts in a direction set by bit 1 of selectedLevel, like the water
            // layer.
            int flip = ((DCCrashers.selectedLevel & 2) == 0) ? -(DCCrashers.animTime >> 6) : (DCCrashers.animTime >> 6);
            startX = -lw + ((15 * sineValue(t2) >> 10) - (px >> 1) + flip) % lw;
            startY = -lh - (-t1 + (py >> 1)) % lh;
        }
        int maxW = DCCrashers.screenWidth;
        int maxH = DCCrashers.screenHeight;
        int x = startX;
        do {
            int y = startY;
            do {
                layer.paint(graphics, x, y);
                y += lh;
            } while (y < maxH);
            x += lw;
        } while (x < maxW);
    }

    /**
     * Fills the first free slot of the 40 with an actor of the given kind at the tile's top-left,
     * counts the spawn and returns the slot, or -1 when all slots are taken.
     */
    public static int spawnActor(int tileX, int tileY, int kind) {
        for (int k = 0; k < 40; k++) {
            if (actors[k] == null) {
                if (kind == 16) {
                    // Kind 16 starts at a random point in its first 500 ms so neighbours do not
                    // animate in step.
                    actors[k] = new SpriteAnimation(SpriteAnimation.decodeFrame(393296),  true);
                    actors[k].setElapsed(nextRandom(500));
                } else {
                    actors[k] = new SpriteAnimation(frameTable[actorSpriteIds[kind]],  true);
                }
                actors[k].kind = kind;
                // Tile to 16.16 pixels: tile 3 with 20-px tiles gives 60<<16.
                actors[k].x = (tileX << 16) * tileWidth;
                actors[k].y = (tileY << 16) * tileHeight;
                // The tile below the actor; updateActors releases most kinds once that tile is
                // empty. Record 12 overwrites these with packed switch targets, which is why kind
                // 15 is exempt from that check.
                actors[k].auxX = tileX;
                actors[k].auxY = tileY + 1;
                // Kinds 4 to 9 start at a random point in their first 2500 ms.
                if (kind == 4 || kind == 5 || kind == 6 || kind == 7 || kind == 8 || kind == 9) {
                    actors[k].setElapsed(nextRandom(2500));
                }
                // Counts the spawn and adds the kind's score to bonusPoints.
                countEvent(kind, 0);
                return k;
            }
        }
        return -1;
    }

    /**
     * Removes an actor: consumable kinds get burst effects, a combo step, vibration and possibly a
     * popup, kind 14 a random effect; every kind has its removal counted before the slot is freed.
     */
    private static void releaseActor(int idx) {
        int kind = actors[ idx].kind;

        switch (kind) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13: {
                // Effect origin at the centre of the actor's tile.
                int cx = (actors[ idx].x >> 16) + (tileWidth >> 1);
                int cy = (actors[ idx].y >> 16) + (tileHeight >> 1);

                // Kind 8 uses effect 17, kind 6 effect 18, the other consumable kinds effect 5.
                if (kind == 8) {
                    spawnEffect(cx, cy, 17);
                } else if (kind == 6) {
                    spawnEffect(cx, cy, 18);
                } else {
                    spawnEffect(cx, cy, 5);
                }

                spawnEffect(cx, cy, 1);
                resetTimerAnim();
                actionCount++;
                GameScreen.vibrate(350);
                if (actionCount > 1) {
                    spawnEffect(cx, cy, 8 | actionCount << 8);
                }
                break;
            }
            case 14: {
                // Even odds between effect 1 and effect 16.
                if (nextRandom(2) == 0) {
                    spawnEffect((actors[ idx].x >> 16) + (tileWidth >> 1),  (actors[ idx].y >> 16) + (tileHeight >> 1),  1);
                } else {
                    spawnEffect((actors[ idx].x >> 16) + (tileWidth >> 1),  (actors[ idx].y >> 16) + (tileHeight >> 1),  16);
                }
                resetTimerAnim();
                break;
            }
            default:
                break;
        }
        // Counts the removal for every kind, adding its score to pointsEarned.
        countEvent(kind, 1);

        actors[ idx] = null;
    }

    /**
     * Draws every live actor except kinds 0 and 2 when its box, widened to twice its bound size
     * around the screen position, meets the screen; tether and hook are drawn after the actors.
     */
    public static final void drawActors(Graphics graphics) {
        for (int i = 0; i < 40; i++) {
            if (actors[i] != null) {
                int kind = actors[i].kind;
                int sx = (actors[i].x >> 16) - cameraX;
                int sy = (actors[i].y >> 16) - cameraY;

                switch (kind) {
                    case 0:
                    case 2:
                        break;
                    default: // Default rendering with bounds check
                        if (rectOverlap(sx - actors[i].getBoundWidth(), sy - actors[i].getBoundHeight(),
                                actors[i].getBoundWidth() << 1, actors[i].getBoundHeight() << 1,
                                0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight)) {
                            actors[i].paint(graphics, sx, sy);
                        }
                        break;
                }
            }
        }

        if (DCCrashers.hookActive) {
            drawTether(graphics);
            drawHook(graphics);
        }
    }

    /**
     * Updates each actor against the player: releases actors whose supporting tile is gone,
     * bounces the player off bumper kinds, fires switches, then updates the hook.
     */
    public static final void updateActors(int dt) {
        int startIdx = 0;

        int hw = hitWidth;
        int hh = hitHeight;
        // Top-left of the player box in whole pixels, computed once for all actors.
        int collisionX = (player.x >> 16) - (hw >> 1);
        int collisionY = (player.y >> 16) - (hh >> 1);

        for (int i = startIdx; i < 40; i++) {
            if (actors[i] != null) {
                int kind = actors[i].kind;
                int ax = actors[i].x >> 16;
                int ay = actors[i].y >> 16;

                // Kind 0 is skipped entirely.
                if (kind == 0) continue;

                // Release the actor when the tile at its anchor passes this check, unless it's an exempt type
                if (kind != 2 && kind != 3 && kind != 15 &&
                        RaceGame.isEmptyTile(getTileAt(actors[i].auxX, actors[i].auxY))) {
                    releaseActor(i);
                    continue;
                }

                switch (kind) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13: {
                        // Animation advances first so the collision test uses the current frame.
                        actors[i].update(dt);
                        short[] ss = actors[i].getCurrentFrame();
                        int sp = actors[i].getStartPart();
                        // Passes over the first two values of the frame's first part; the next
                        // three are the bumper centre offset and its radius.
                        sp += 2;

                        int bx = ax + ss[sp++];
                        int by = ay + ss[sp++];
                        short radius = ss[sp++];
                        int diameter = radius << 1;
                        int hitHalfW = hitWidth >> 1;
                        int hitHalfH = hitHeight >> 1;
                        // The player counts as a circle whose radius is the smaller half side: a
                        // 10×10 box gives 5.
                        int inflater = hitHalfW < hitHalfH ? hitHalfW : hitHalfH;

                        int px = collisionX + hitHalfW;
                        int py = collisionY + hitHalfH;

                        int totalR = inflater + radius;
                        int dx = px - bx;
                        int dy = py - by;
                        int lastX = playerX;
                        int lastY = playerY;

                        // Circle-rect collision check, then finer radius check
                        if (rectOverlap(px - inflater, py - inflater, inflater << 1, inflater << 1, bx - radius, by - radius, diameter, diameter) && dx * dx + dy * dy < totalR * totalR) {
                            // Normal from the bumper centre to the position the player is restored
                            // to, not to the current one.
                            int dRawX = (playerX >> 16) + hitHalfW - bx;
                            int dRawY = (playerY >> 16) + hitHalfH - by;
                            // The |1 keeps the divisor nonzero.
                            int dist = isqrt(dRawX * dRawX + dRawY * dRawY) | 1;
                            int nx = (dRawX << 8) / dist;
                            int ny = (dRawY << 8) / dist;

                            int oldVX = velX;
                            int oldVY = velY;
                            int dot = (velX * nx >> 8) + (velY * ny >> 8);
                            // Bounce keeps collisionParams[6] percent: velX 1000 with n = (256, 0)
                            // and factor 80 gives ((-2000 + 1000)/100)*80 = -800.
                            short reflectFactor = collisionParams[6];
                            velX = ((-2 * (dot * nx >> 8) + oldVX) / 100) * reflectFactor;
                            velY = ((-2 * (dot * ny >> 8) + oldVY) / 100) * reflectFactor;

                            // Restore to previous safe location
                            player.x = lastX;
                            player.y = lastY;

                            // Kind 3 bumpers stay; the listed kinds are consumed by the hit.
                            if (kind == 4 || kind == 5 || kind == 6 || kind == 7 || kind == 8 || kind == 9 || kind == 11 || kind == 12 || kind == 13) {
                                releaseActor(i);
                            }

                            if (phase == 1) {
                                phase = 2;
                                spawnEffect(player.x >> 16,  player.y >> 16,  2);
                            }
                            if (shotState == 1) {
                                shotState = 0;
                            }
                            ++bounceCount;

                            if (kind == 3) {
                                spawnEffect(player.x >> 16,  player.y >> 16,  1);
                            }
                            // With unlock flag 1 set, a bounce sets the combo counter to 900.
                            if (LevelController.hasFlag(DCCrashers.unlockMask, 1)) {
                                LevelController.comboCount = 900;
                            }
                            int frame = 3 + nextRandom(3);
                            player.setFrame(frame, -1, false);
                            if (companion != null) {
                                companion.setFrame(frame, -1, false);
                            }
                        }
                        break;
                    }

                    case 15: {
                        // Sequence 0 marks an unused switch; setting it to 1 afterwards makes each
                        // switch fire once.
                        if (actors[i].getSequenceIndex() == 0 && overlapsSprite(collisionX, collisionY, hw, hh, ax, ay,  actors[i])) {
                            // Toggle every switch tile in the packed target rectangle
                            int areaX = actors[i].auxX >> 16;
                            int areaY = actors[i].auxY >> 16;
                            // The low bits hold the rectangle's width and height in cells.
                            int areaRight = areaX + (actors[i].auxX & 255);
                            int areaBottom = areaY + (actors[i].auxY & 255);
                            for (int mx = actors[i].auxX >> 16; mx < areaRight; mx++) {
                                for (int my = actors[i].auxY >> 16; my < areaBottom; my++) {
                                    int tile = getTileAt(mx, my);
                                    // Switch tiles and empty tiles swap; every other tile in the
                                    // rectangle is left alone.
                                    if (tile == RaceGame.switchTile) {
                                        setTileAt(mx, my, RaceGame.emptyTile);
                                        // Effects only where column and row parity match, a
                                        // checkerboard that halves the number spawned.
                                        if ((mx & 1) == (my & 1)) {
                                            spawnEffect(mx * tileWidth, my * tileHeight, 3);
                                        }
                                    } else if (tile == RaceGame.emptyTile) {
                                        setTileAt(mx, my, RaceGame.switchTile);
                                        if ((mx & 1) == (my & 1)) {
                                            spawnEffect(mx * tileWidth, my * tileHeight, 3);
                                        }
                                    }
                                }
                            }
                            actors[i].setSequenceIndex(1);
                        }
                        break;
                    }

                    // Kind 16 only animates.
                    case 16: {
                        actors[i].update(dt);
                        break;
                    }

                    default:
                        break;
                }
            }
        }

        // Hero and hook update after the actors, only when the level has a hook.
        if (DCCrashers.hookActive) {
            updateHeroSprite(dt);
            updateHook(dt);
        }
    }

    /**
     * Adds one to the counter at index*2 + type; type 0 adds the kind's score to bonusPoints and
     * type 1 to pointsEarned. index must be below 17 to stay inside the 34 counters.
     */
    public static final void countEvent(int index, int type) {
        eventCounts[index * 2 + type]++;
        if (type == 0) {
            bonusPoints += RaceGame.scoreTable[index];
        } else if (type == 1) {
            pointsEarned += RaceGame.scoreTable[index];
        }
    }

    /**
     * Zeroes the per-level stats; the counters are cleared only if the array already exists.
     */
    public static final void resetStats() {
        dashCount = 0;
        jumpStat = 0;
        coinStat = 0;
        clearedTiles = 0;
        pointsEarned = 0;
        bonusPoints = 0;

        if (eventCounts != null) {
            for (int i = 0; i < 34; i++) {
                eventCounts[i] = 0;
            }
        }
    }

    public static final int getPickupTarget() {
        // Spawn counts (type 0) of actor kinds 4 to 13
        return eventCounts[8] + eventCounts[10] + eventCounts[12] + eventCounts[14] + eventCounts[16] + eventCounts[18] + eventCounts[20] + eventCounts[22] + eventCounts[24] + eventCounts[26];
    }

    public static final int getPickupCount() {
        // Removal counts (type 1) of actor kinds 4 to 13
        return eventCounts[9] + eventCounts[11] + eventCounts[13] + eventCounts[15] + eventCounts[17] + eventCounts[19] + eventCounts[21] + eventCounts[23] + eventCounts[25] + eventCounts[27];
    }

    /**
     * Slot 28 counts kind-14 spawns and slot 29 kind-14 removals; gem tiles broken by checkTileAt
     * and hitTile also add to slot 29.
     */
    public static final int getHitTarget() {
        return eventCounts[28];
    }

    public static final int getHitCount() {
        return eventCounts[29];
    }

    /**
     * A pixel outside the map counts as blocked; with 20-px tiles and 13 columns any x above 259
     * is blocked.
     */
    private static boolean isBlockedAt(int x, int y) {
        if (x < 0 || x > mapCols * tileWidth - 1) {
            return true;
        }
        if (y < 0 || y > mapRows * tileHeight - 1) {
            return true;
        }
        return !RaceGame.isEmptyTile(getTileAt(x / tileWidth, y / tileHeight));
    }

    /**
     * Moves a w×h box from (x, y) by (dx, dy), all 16.16, probing each whole-pixel step along the
     * way and stopping at the first contact. Returns 0 when free, 1 for a solid tile, 2 for a
     * slope, 3 for the world edge; moveStepX/Y give how far the box may go, pushX/Y and
     * knockbackX/Y the response.
     */
    public static int moveWithCollision(int x, int y, int w, int h, int dx, int dy, int mode) {
        int collision = 0;
        int tx = x >> 16;
        int ty = y >> 16;
        // Whole-pixel distance travelled this step
        int stepX = (x + dx >> 16) - tx;
        int stepY = (y + dy >> 16) - ty;

        // Reset collision response values
        pushX = 0;
        pushY = 0;
        // Defaults to the full move, kept when no probe hits.
        moveStepX = dx;
        moveStepY = dy;

        int steps = Math.max(Math.abs(stepX), Math.abs(stepY));
        // A move under one pixel still probes once, at the starting position.
        if (steps == 0) steps = 1;

        int s = 1;
        for (; s <= steps; s++) { // Step fine pixels
            // Integer division spreads the shorter axis along the longer: stepX 3 and stepY 1
            // probe offsets (1, 0), (2, 0), (3, 1).
            int sx = stepX * s / steps;
            int sy = stepY * s / steps;

            collision = probeCollision(tx + sx, ty + sy, w, h, mode);

            if (collision != 0) {
                // Stops at the previous free offset; a hit at the first probe allows no movement,
                // and a hit at s = 2 of 3 allows 1<<16.
                moveStepX = (stepX * (s - 1) / steps) << 16;
                moveStepY = (stepY * (s - 1) / steps) << 16;

                // A slope hit near its corner already got a diagonal knockback from checkCornerHit
                // and skips this response; other slope hits take the push from collisionParams[7]
                // and [8].
                if (collision != 2 || (collision == 2 && !checkCornerHit(tx + (w >> 1), ty + (h >> 1), dx, dy))) {
                    if (collision == 2) {
                        pushX = collisionParams[7];
                        pushY = collisionParams[8];
                    }
                    if (collision != 2) {
                        // For solid tiles and the edge, each axis moved along gets a ±256
                        // knockback when the leading edge at the hit offset touches a blocked
                        // pixel.
                        if (dx > 0) {
                            if (isBlockedAt(tx + w + sx, ty) || isBlockedAt(tx + w + sx, ty + h)) {
                                knockbackX = -256;
                            }
                        } else if (dx < 0) {
                            if (isBlockedAt(tx + sx, ty) || isBlockedAt(tx + sx, ty + h)) {
                                knockbackX = 256;
                            }
                        }
                        if (dy > 0) {
                            if (isBlockedAt(tx, ty + h + sy) || isBlockedAt(tx + w, ty + h + sy)) {
                                knockbackY = -256;
                            }
                        } else if (dy < 0) {
                            if (isBlockedAt(tx, ty + sy) || isBlockedAt(tx + w, ty + sy)) {
                                knockbackY = 256;
                            }
                        }
                    }
                    // If neither knockback is nonzero, the main direction of motion decides,
                    // vertical first; values left from earlier calls also count here.
                    if (knockbackX == 0 && knockbackY == 0) {
                        if (dy > 0) {
                            knockbackY = -256;
                        } else if (dy < 0) {
                            knockbackY = 256;
                        } else if (dx > 0) {
                            knockbackX = -256;
                        } else {
                            knockbackX = 256;
                        }
                    }
                }

                // With unlock flag 8, a player hit other than the world edge also damages the last
                // touched tile and its four neighbours.
                if (mode == 1 && collision != 3) {
                    if (LevelController.hasFlag(DCCrashers.unlockMask, 8)) {
                        damageAround(lastTouchX / tileWidth, lastTouchY / tileHeight);
                    }
                }
                break;
            }
        }
        return collision;
    }

    /**
     * Tests the box's four corners, bottom ones first, returning the first nonzero checkTileAt
     * result, or 3 with a push of 125 when the box leaves the map. In state 1002 the top edge is
     * open: a box above y = 0 gets 0 before any tile is read.
     */
    private static int probeCollision(int x, int y, int w, int h, int mode) {
        int result;
        if (DCCrashers.gameState == 1002) {
            if (x < 0 || x + w > mapCols * tileWidth - 1 || y + h > mapRows * tileHeight - 1) {
                pushX = 125;
                pushY = 125;
                return 3;
            }
            if (y < 0) {
                return 0;
            }
        } else if (x < 0 || x + w > mapCols * tileWidth - 1 || y < 0 || y + h > mapRows * tileHeight - 1) {
            pushX = 125;
            pushY = 125;
            return 3;
        }
        if ((result = checkTileAt(x, y + h, mode)) != 0) {
            return result;
        }
        if ((result = checkTileAt(x + w, y + h, mode)) != 0) {
            return result;
        }
        if ((result = checkTileAt(x, y, mode)) != 0) {
            return result;
        }
        if ((result = checkTileAt(x + w, y, mode)) != 0) {
            return result;
        }
        return 0;
    }

    /**
     * Classifies the tile under one pixel: empty gives 0, a special tile gives 2 if the pixel lies
     * inside its slope triangle, anything else 1. On a hit, modes 1 and 2 apply the first matching
     * tileRules row {tile, replacement, stays solid}, and the touch is recorded for checkCornerHit
     * and damageAround.
     */
    private static int checkTileAt(int x, int y, int mode) {
        int tx = x / tileWidth;
        int ty = y / tileHeight;
        int result = 1;
        int tile = getTileAt(tx, ty);

        if (RaceGame.isEmptyTile(tile)) {
            result = 0;
        }

        if (RaceGame.isSpecialTile(tile)) {
            // Pixel relative to its tile: x 47 in 20-px tiles is tile 2, local x 7.
            result = slopeCollide(x - tx * tileWidth, y - ty * tileHeight, tile) ? 2 : 0;
        }

        if (result != 0) {
            switch (mode) {
                case 1: {
                    boolean flag = result != 0;
                    int i = 0;
                    while (i < RaceGame.tileRules.length) {
                        if (tile == RaceGame.tileRules[i][0]) {
                            // While a shot is active the tile is cleared outright and the player
                            // passes through.
                            if (shotState != 0) {
                                clearedTiles++;
                                setTileAt(tx, ty, RaceGame.emptyTile);
                                cameraMoved = true;
                                spawnEffect(player.x >> 16,  player.y >> 16,  12);
                                flag = false;
                                result = 0;
                            } else {
                                setTileAt(tx, ty, RaceGame.tileRules[i][1]);
                                // Only replacements that leave the cell empty count as cleared.
                                if (RaceGame.tileRules[i][1] == RaceGame.emptyTile) {
                                    clearedTiles++;
                                }
                                cameraMoved = true;
                                spawnEffect(player.x >> 16,  player.y >> 16,  12);
                                // A rule whose third value is 0 lets the mover pass through the
                                // replaced tile.
                                if (RaceGame.tileRules[i][2] == 0) {
                                    flag = false;
                                    result = 0;
                                }
                            }
                            // The replacement is stored before the blast, so the bomb cell no
                            // longer holds a bomb when its neighbours are hit.
                            if (tile == RaceGame.bombTile) {
                                explodeTile(tx, ty);
                            }
                            break;
                        }
                        ++i;
                    }
                    // A tile that stays solid sets the push from its own parameters.
                    if (flag) {
                        applyTilePush(tile);
                    }
                    break;
                }
                case 2: {
                    boolean flag = result != 0;
                    int i = 0;
                    while (i < RaceGame.tileRules.length) {
                        if (tile == RaceGame.tileRules[i][0]) {
                            setTileAt(tx, ty, RaceGame.tileRules[i][1]);
                            if (RaceGame.tileRules[i][2] == 0) {
                                flag = false;
                                result = 0;
                            }

                            // Gem tiles give a random effect and count as kind-14 removals.
                            if (tile == RaceGame.gemTileA || tile == RaceGame.gemTileB) {
                                if ((nextRandom(2) & 1) == 0) {
                                    spawnEffect(x + (tileWidth >> 1),  y + (tileHeight >> 1),  1);
                                } else {
                                    spawnEffect(x + (tileWidth >> 1),  y + (tileHeight >> 1),  16);
                                }
                                resetTimerAnim();
                                countEvent(14, 1);
                            }
                            if (tile == RaceGame.bombTile) {
                                explodeTile(tx, ty);
                            }
                            break;
                        }
                        ++i;
                    }
                    if (flag) {
                        applyTilePush(tile);
                    }
                    break;
                }
            }

            // The touch is recorded even when a rule turned the result back to 0.
            lastTileId = tile;
            lastTouchX = x;
            lastTouchY = y;
        }

        return result;
    }

    /**
     * Blast around (tx, ty): five kind-3 effects, then hitTile on rows ty±4 (3 cells wide), ty±3
     * (5 wide) and ty-2 to ty+2 (7 wide), a rough disc of radius 4. Inner cells are hit twice, so
     * a tile whose rule leads to another ruled tile advances two steps there, and a bomb inside
     * explodes in turn.
     */
    private static void explodeTile(int tx, int ty) {
        int px = tx * tileWidth;
        int py = ty * tileHeight;

        // Offsets of the four outer bursts
        int r1 = 20;
        // Outer bursts sit 20 px diagonally from the blast origin.
        int r2 = 20;

        // Initial burst of effects at the blast origin and 4 offsets
        spawnEffect(px,       py,       3);
        spawnEffect(px - r1,  py + r2,  3);
        spawnEffect(px - r1,  py - r2,  3);
        spawnEffect(px + r1,  py - r2,  3);
        spawnEffect(px + r1,  py + r2,  3);

        for (int i7 = 0; i7 < 3; i7++) {
            hitTile(tx - 1 + i7, ty - 4);
            hitTile(tx - 1 + i7, ty + 4);
        }

        int cnt = 0;
        for (int i8 = 0; i8 < 5; i8++) {
            hitTile(tx - 2 + i8, ty - 3);
            hitTile(tx - 2 + i8, ty + 3);
            // cnt 2 is the centre column tx, which gets a second hit on rows ty±3.
            if (cnt == 2) {
                hitTile(tx - 2 + i8, ty - 3);
                hitTile(tx - 2 + i8, ty + 3);
            }
            cnt++;
        }

        int row = 0;
        for (int i9 = 0; i9 < 7; i9++) {
            hitTile(tx - 3 + i9, ty - 2);
            hitTile(tx - 3 + i9, ty - 1);
            hitTile(tx - 3 + i9, ty);
            hitTile(tx - 3 + i9, ty + 1);
            hitTile(tx - 3 + i9, ty + 2);
            // Rows 2 to 4 are columns tx-1 to tx+1, hit a second time on rows ty±2.
            if (row > 1 && row < 5) {
                hitTile(tx - 3 + i9, ty - 2);
                hitTile(tx - 3 + i9, ty + 2);
            }
            // Rows 1 to 5 are columns tx-2 to tx+2, hit a second time on the middle three rows.
            if (row > 0 && row < 6) {
                hitTile(tx - 3 + i9, ty - 1);
                hitTile(tx - 3 + i9, ty);
                hitTile(tx - 3 + i9, ty + 1);
            }
            row++;
        }
    }

    /**
     * Hits the tile and its four edge neighbours in a plus shape.
     */
    private static void damageAround(int tx, int ty) {
        hitTile(tx,     ty);
        hitTile(tx,     ty - 1);
        hitTile(tx,     ty + 1);
        hitTile(tx - 1, ty);
        hitTile(tx + 1, ty);
    }

    /**
     * Applies the first matching tile rule to a cell inside the map; cells outside it and tiles
     * without a rule are left alone.
     */
    private static void hitTile(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx > mapCols - 1 || ty > mapRows - 1) return;

        int tile = getTileAt(tx, ty);
        for (int i = 0; i < RaceGame.tileRules.length; i++) {
            if (tile == RaceGame.tileRules[i][0]) {
                // Gem effects and counts here happen only with the alternate sprite set.
                if (DCCrashers.useAltSprites) {
                    if (tile == RaceGame.gemTileA || tile == RaceGame.gemTileB) {
                        if ((nextRandom(2) & 1) == 0) {
                            spawnEffect(tx * tileWidth + (tileWidth >> 1),  ty * tileHeight + (tileHeight >> 1),  1);
                        } else {
                            spawnEffect(tx * tileWidth + (tileWidth >> 1),  ty * tileHeight + (tileHeight >> 1),  16);
                        }
                        resetTimerAnim();
                        countEvent(14, 1);
                    }
                }

                byte newTile = RaceGame.tileRules[i][1];
                setTileAt(tx, ty, newTile);

                if (newTile == RaceGame.emptyTile) clearedTiles++;
                if (tile == RaceGame.bombTile) explodeTile(tx, ty);

                break;
            }
        }
    }

    /**
     * Push strength from the collisionParams entries named by the tile's two parameter indexes.
     */
    private static void applyTilePush(int t) {
        pushX = collisionParams[RaceGame.getTileParamA(t)];
        pushY = collisionParams[RaceGame.getTileParamB(t)];
    }

    /**
     * Tests a tile-local pixel against the triangle of slope types 2 to 5; other types never hit.
     * Triangle corners sit one or two pixels past the tile so border pixels count as inside, since
     * overlapTriangle treats a point on an edge as outside.
     */
    private static boolean slopeCollide(int x, int y, int tile) {
        int z1 = tileWidth;
        int h1 = tileHeight;

        if (RaceGame.getTileType(tile) == 2) {
            return overlapTriangle(x, y, -2, -1, z1, -1, z1, h1);
        }
        if (RaceGame.getTileType(tile) == 3) {
            return overlapTriangle(x, y, z1, -1, z1, h1, -2, h1);
        }
        if (RaceGame.getTileType(tile) == 4) {
            return overlapTriangle(x, y, -1, -1, z1 + 1, h1, -1, h1);
        }
        if (RaceGame.getTileType(tile) == 5) {
            return overlapTriangle(x, y, -1, -1, z1 + 1, -1, -1, h1);
        }

        return false;
    }

    /**
     * Near the open corner of the last touched slope tile, sets a diagonal knockback of ±160
     * horizontally and ±200 vertically and returns true, so moveWithCollision skips its slope
     * push. The box centre is made local to that tile and each slope type tests its own corner
     * with a 5-px margin.
     */
    private static boolean checkCornerHit(int x, int y, int dx, int dy) {
        int z1 = tileWidth;
        int h1 = tileHeight;

        int tx = lastTouchX / z1;
        int ty = lastTouchY / h1;
        int kind = RaceGame.getTileType(lastTileId);
        int lx = x - tx * z1;
        int ly = y - ty * h1;

        if (kind == 2) {
            if (sideTest(0,      h1, lx, ly, 5,  0, z1, h1 - 5)) {
                knockbackX = -160;
                knockbackY = 200;
                return true;
            }
        } else if (kind == 3) {
            if (sideTest(0,      0, lx, ly, z1, 5,     5, h1)) {
                knockbackX = -160;
                knockbackY = -200;
                return true;
            }
        } else if (kind == 4) {
            if (sideTest( z1,  0, lx, ly, -5,     5, z1 - 5, h1 + 5  )) {
                knockbackX = 160;
                knockbackY = -200;
                return true;
            }
        } else if (kind == 5) {
            if (sideTest( z1,  h1, lx, ly, z1 - 5,   0,     0, h1 - 5)) {
                knockbackX = 160;
                knockbackY = 200;
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the box against each collision part of the sprite's current frame placed at (ox, oy);
     * the list holds a count, then five values per part: one passed over, then x, y, width and
     * height.
     */
    public static boolean overlapsSprite(int x, int y, int w, int h, int ox, int oy, SpriteAnimation sprite) {
        short[] ss = sprite.getCurrentFrame();
        int idx = sprite.getPartOffset();
        short count = ss[idx++];

        for (int i = 0; i < count; i++) {
            idx++; // skip the part's leading entry
            int partX = ox + ss[idx++];
            int partY = oy + ss[idx++];
            int partW = ss[idx++];
            int partH = ss[idx++];
            if (rectOverlap(x, y, w, h, partX, partY, partW, partH)) {
                return true;
            }
        }
        return false;
    }

    // True when (x1, y1) lies inside the triangle (x2, y2), (x3, y3), (x4, y4)
    private static final boolean overlapTriangle(int x1, int y1, int x2, int y2,
                                                 int x3, int y3, int x4, int y4) {
        // c1, c2 and the later c1 are cross products of each edge with the point; the point is
        // inside when all three share a sign, and a zero on any edge fails the > 0 tests.
        int c1 = (y1 - y2) * (x3 - x2) - (x1 - x2) * (y3 - y2);
        int c2 = (y1 - y3) * (x4 - x3) - (x1 - x3) * (y4 - y3);
        int flag1 = c1 * c2 > 0 ? 1 : 0;

        c1 = (y1 - y4) * (x2 - x4) - (x1 - x4) * (y2 - y4);
        int flag2 = c2 * c1 > 0 ? 1 : 0;

        return (flag1 & flag2) != 0;
    }

    /**
     * Each term is one squared component of the (px, py) - (lx2, ly2) vector times two offsets
     * from (lx2, ly2) on the other axis, one of (lx1, ly1) and one of the tested point; a sum of
     * zero or more counts as a hit.
     */
    private static boolean sideTest(int lx1, int ly1, int tx, int ty, int lx2, int ly2, int px, int py) {
        int dx = px - lx2;
        int dy = py - ly2;
        int result = dx * (ly1 - ly2) * (dx * (ty - ly2)) + dy * (lx1 - lx2) * (dy * (tx - lx2));
        return result >= 0;
    }

    /**
     * Edges are exclusive, so touching boxes do not overlap: (0, 0, 10, 10) and (10, 0, 5, 5) fail
     * since 0 + 10 > 10 is false; a zero width or height never overlaps.
     */
    public static final boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2);
    }

    /**
     * Returns the camera to snapping and clears the tween clock, which mode 3 uses to detect its
     * first frame.
     */
    public static final void resetCamera() {
        cameraMode = 0;
        tweenElapsed = 0;
        tweenDuration = 0;
    }

    /**
     * Starts a linear move from the current camera position to the target over duration ms.
     */
    public static final void startCameraTween(int targetX, int targetY, int duration) {
        cameraMode = 1;
        tweenStartX = cameraX;
        tweenStartY = cameraY;
        tweenTargetX = targetX;
        tweenTargetY = targetY;
        tweenDuration = duration;
        tweenElapsed = 0;
    }

    /**
     * Sets cameraX/cameraY for this frame from the mode, then clamps to the world and flags
     * whether the view moved.
     */
    public static final void updateCamera(int dt, int targetX, int targetY) {
        int oldX = cameraX;
        int oldY = cameraY;

        switch (cameraMode) {
            case 0:
                cameraX = targetX;
                cameraY = targetY;
                break;

            case 1:
                // Linear tween: start 0, target 100, duration 400, after 100 ms the camera is at
                // 25; at the end it snaps and returns to mode 0.
                tweenElapsed = Math.min(tweenElapsed + dt, tweenDuration);
                if (tweenElapsed == tweenDuration) {
                    cameraX = tweenTargetX;
                    cameraY = tweenTargetY;
                    cameraMode = 0;
                } else {
                    cameraX = tweenStartX + ((tweenTargetX - tweenStartX) * tweenElapsed / tweenDuration);
                    cameraY = tweenStartY + ((tweenTargetY - tweenStartY) * tweenElapsed / tweenDuration);
                }
                break;

            case 3:
                if (freeCamera) {
                    // The first eased frame stores the start and sets elapsed to 1 so it is not
                    // stored again.
                    if (tweenElapsed == 0) {
                        tweenStartX = cameraX;
                        tweenStartY = cameraY;
                        tweenElapsed = 1;
                    }
                    tweenTargetX = targetX;
                    tweenTargetY = targetY;
                    tweenElapsed = Math.min(tweenElapsed + dt, 512);
                    if (tweenElapsed == 512) {
                        cameraX = targetX;
                        cameraY = targetY;
                        break;
                    }
                    // The >>9 divides by 512: start 0, target 100, elapsed 256 gives 50. The
                    // target is updated every frame, so the camera follows a moving point.
                    cameraX = tweenStartX + ((tweenTargetX - tweenStartX) * tweenElapsed >> 9);
                    cameraY = tweenStartY + ((tweenTargetY - tweenStartY) * tweenElapsed >> 9);
                    break;
                }
                // Without freeCamera the clock is reset and control falls through to bounded mode.
                tweenElapsed = 0;

            case 2: // Bounded
                // Bounds narrower than the screen are centred: bounds at 40, 100 wide, on a
                // 240-wide screen give 40 + 50 - 120 = -30, raised to 0 by the clamp below.
                if (boundsW < DCCrashers.screenWidth) {
                    cameraX = boundsX + (boundsW >> 1) - (DCCrashers.screenWidth >> 1);
                } else {
                    cameraX = targetX;
                    if (cameraX < boundsX) cameraX = boundsX;
                    if (cameraX > boundsX + boundsW - DCCrashers.screenWidth)
                        cameraX = boundsX + boundsW - DCCrashers.screenWidth;
                }

                if (boundsH < DCCrashers.screenHeight) {
                    cameraY = boundsY + (boundsH >> 1) - (DCCrashers.screenHeight >> 1);
                } else {
                    cameraY = targetY;
                    if (cameraY < boundsY) cameraY = boundsY;
                    if (cameraY > boundsY + boundsH - DCCrashers.screenHeight)
                        cameraY = boundsY + boundsH - DCCrashers.screenHeight;
                }
                break;
        }

        // Clamp camera to level bounds
        if (cameraX < 0) cameraX = 0;
        // Bounded mode keeps a negative y so short bounds stay centred vertically.
        if (cameraMode != 2 && cameraY < 0) cameraY = 0;

        // The clamps run in order, so with a world narrower than the screen the upper clamp wins
        // and cameraX ends negative.
        int maxX = worldWidth - DCCrashers.screenWidth;
        if (cameraX > maxX) cameraX = maxX;

        int maxY = worldHeight - DCCrashers.screenHeight;
        if (cameraY > maxY) cameraY = maxY;

        cameraMoved = cameraX != oldX || cameraY != oldY;
    }

    /**
     * Empties the pool and resets the slot hint.
     */
    public static final void clearEffects() {
        for (int i = 0; i < 50; i++) {
            effects[i] = null;
        }
        nextEffectSlot = 0;
    }

    /**
     * Moves and ages each live effect. Positions are 16.16 and auxX/auxY velocities in 1/65536 px
     * per ms, so auxY -7250 climbs about 0.11 px per ms and a gravity of 25 per ms cancels it
     * after 290 ms.
     */
    public static final void updateEffects(int dt) {
        for (int i = 0; i < 50; i++) {
            if (effects[i] != null) {
                switch (effects[i].kind) {
                    case 2:
                    case 5:
                    case 6:
                        effects[i].x += effects[i].auxX * dt;
                        effects[i].y += effects[i].auxY * dt;
                        effects[i].auxY += 25 * dt;
                        break;
                    case 8:
                        effects[i].y += effects[i].auxY * dt;
                        effects[i].auxY += 20 * dt;
                        // Clamped at zero so the popup slows to a stop instead of falling back.
                        if (effects[i].auxY > 0) {
                            effects[i].auxY = 0;
                        }
                        break;
                    case 11:
                    case 19:
                        effects[i].x += effects[i].auxX * dt;
                        effects[i].y += effects[i].auxY * dt;
                        break;
                    case 17:
                    case 18:
                    case 20:
                    case 21:
                    case 22:
                        effects[i].x += effects[i].auxX * dt;
                        effects[i].y += effects[i].auxY * dt;
                        effects[i].auxY += 15 * dt;
                        break;
                }
                effects[i].update(dt);
                // Life counts down in ms; an expired slot becomes the hint for the next spawn.
                effects[i].life -= dt;
                if (effects[i].life <= 0) {
                    effects[i] = null;
                    nextEffectSlot = i;
                }
            }
        }
    }

    /**
     * Draws each live effect at its screen position; kind 6 shows the companion sprite in the
     * effect's sequence when stock and a companion exist, and kind 8 draws as a score popup.
     */
    public static final void drawEffects(Graphics graphics) {
        for (int i = 0; i < 50; i++) {
            if (effects[i] != null) {
                int kind = effects[i].kind;
                int sx = (effects[i].x >> 16) - cameraX;
                int sy = (effects[i].y >> 16) - cameraY;

                switch (kind) {
                    case 6:
                        if (LevelController.hasStock() && companion != null) {
                            companion.setSequenceIndex(effects[i].getSequenceIndex());
                            companion.paint(graphics, sx, sy);
                        } else {
                            effects[i].paint(graphics, sx, sy);
                        }
                        break;
                    case 8:
                        drawScorePopup(graphics, sx, sy, effects[i].life, effects[i].auxX);
                        break;
                    case 11:
                    case 19:
                        effects[i].paint(graphics, sx, sy);
                        break;
                    default:
                        effects[i].paint(graphics, sx, sy);
                        break;
                }
            }
        }
    }

    /**
     * Starts an effect of kind code & 255 at pixel (x, y); code >> 8 is a parameter for kinds 8,
     * 11 and 19. The search starts at the hint when it is free and below 49, otherwise at 0, and
     * takes the first free slot; the listed kinds may also take a slot held by a kind-11 spark.
     * With no slot found nothing is spawned.
     */
    public static final void spawnEffect(int x, int y, int code) {
        int i = 0;
        int param = code >> 8;
        int kind = code & 255;

        if (nextEffectSlot < 49 && effects[nextEffectSlot] == null) {
            i = nextEffectSlot;
        }

        // These kinds may take over a slot used by a kind-11 spark
        boolean replaceSpark = false;
        if (kind == 20 || kind == 21 || kind == 22 || kind == 5 || kind == 17 || kind == 18 || kind == 6 || kind == 8) {
            replaceSpark = true;
        }

        while (i < 50) {
            if (effects[i] == null || (replaceSpark && effects[i].kind == 11)) {
                if (effects[i] != null) {
                    effects[i] = null;
                }
                // Sprite and looping flag come from the kind's effectDefs row.
                effects[i] = new SpriteAnimation(frameTable[effectDefs[kind][0]],  effectDefs[kind][2] == 1);
                effects[i].x = x << 16;
                effects[i].y = y << 16;
                effects[i].auxX = 0;
                effects[i].auxY = 0;
                effects[i].kind = kind;
                effects[i].life = effectDefs[kind][1];
                switch (kind) {
                    case 2:
                    case 5:
                    case 6:
                        // Random sideways speed of ±2500 and a fixed upward launch.
                        effects[i].auxX = nextRandom(5000) - 2500;
                        effects[i].auxY = -7250;
                        break;
                    case 8:
                        // Kind 8 keeps the number it shows and rises at -10000.
                        effects[i].auxX = param;
                        effects[i].auxY = -10000;
                        break;
                    case 11:
                    case 19:
                        // Low byte and next byte are velocity components offset by 128 and scaled
                        // by 32: byte 160 gives auxX 1024, about 15.6 px per second.
                        effects[i].auxX = 32 * ((param & 255) - 128);
                        effects[i].auxY = 32 * ((param >> 8) - 128);
                        break;
                    case 17:
                    case 18:
                        effects[i].auxX = nextRandom(5000) - 2500;
                        effects[i].auxY = -1250;
                        break;
                }
                return;
            }
            i++;
        }
    }

    /**
     * Four kind-19 sparks at angles 0, 64, 128 and 192, a quarter turn apart, each velocity packed
     * as 128 plus an eighth of the sine and cosine.
     */
    public static final void spawnBurst(int x, int y) {
        for (int i = 0; i < 255; i += 64) {
            spawnEffect(x, y, 19 | (128 + (sineValue(i) >> 3) | 128 + (cosValue(i) >> 3) << 8) << 8);
        }
    }

    /**
     * Twenty-six kind-11 sparks in random directions at speed 50 to 127; each component stays
     * within ±127 of 128, so it fits its byte. Speed 100 at angle 64 gives an x byte of about 228,
     * auxX about 3200.
     */
    public static final void spawnSparkle(int x, int y) {
        for (int i = 0; i < 26; i++) {
            int kind = 11;
            int angle = nextRandom(255);
            int speed = 50 + nextRandom(78);
            spawnEffect(x, y, kind | (128 + (speed * sineValue(angle) >> 10) | 128 + (speed * cosValue(angle) >> 10) << 8) << 8);
        }
    }


    public static final void spawnKnockbackSparks(int x, int y) {
        int kx = knockbackX;
        int ky = knockbackY;
        // Knockback direction normalised to 256; the |1 keeps the divisor nonzero.
        int len = approxDistance(kx, ky) | 1;
        int nx = (kx << 8) / len;
        int ny = (ky << 8) / len;

        // Sparks fly perpendicular to the knockback: four on one side, then four on the other from
        // i = 4.
        int vx = -ny;
        int vy = nx;

        for (int i = 0; i < 8; i++) {
            int kind = 11;
            if (i == 4) {
                vx = ny;
                vy = -nx;
            }
            // Each spark starts up to 7 px along the normal and moves at 64 to 127 scaled by the
            // perpendicular's components.
            spawnEffect(x +  (nx * nextRandom(8) >> 8),  y +  (ny * nextRandom(8) >> 8),  kind + ((128 + (vx * (64 + nextRandom(64)) >> 8) | 128 + (vy * (64 + nextRandom(64)) >> 8) << 8) << 8));
        }

        // A single kind-10 effect marks the contact point.
        spawnEffect(x, y, 10);
    }

    // Draws the base tile layer (behind overlay tiles)
    private static void drawTileBackLayer(Graphics graphics, int x0, int y0, int width, int height, int camX, int camY) {
        // Visible cells plus two extra columns and rows for partly shown edges: camX 45 with 20-px
        // tiles starts at column 2 with offX -5, so the first column sits 5 px left of x0.
        int colStart = camX / tileWidth;
        int rowStart = camY / tileHeight;
        int colEnd = colStart + (width / tileWidth) + 2;
        int rowEnd = rowStart + (height / tileHeight) + 2;
        int offX = colStart * tileWidth - camX;
        int offY = rowStart * tileHeight - camY;
        int drawX = -offX;
        int curX = x0;

        int sheetCols = tileSheet.getWidth() / tileWidth;

        for (int row = rowStart; row < rowEnd; row++) {
            int ti = row * mapCols + colStart;
            for (int col = colStart; col < colEnd; col++) {
                if (ti >= 0 && ti < tileMap.length) {
                    byte t1 = tileMap[ti];
                    boolean flag = false;

                    // The overlay tile goes first so the cell's own tile is drawn over it.
                    byte t2 = tileOverlay[ti];
                    if (t2 != 0) {
                        // Tile id picks a sheet cell in row-major order: with 10 cells per row, id
                        // 23 is at (60, 32) for 20×16 tiles; clipping to one map cell and drawing
                        // the whole sheet offset shows just that cell.
                        int sx = (t2 % sheetCols) * tileWidth;
                        int sy = (t2 / sheetCols) * tileHeight;
                        graphics.setClip(curX - drawX, offY, tileWidth, tileHeight);
                        graphics.drawImage(tileSheet, curX - sx - drawX, offY - sy, Graphics.LEFT | Graphics.TOP);
                    }

                    // Ids above 20 are drawn here; 20 and below belong to drawOverlayTiles.
                    if (t1 > 20) flag = true;

                    if (flag) {
                        int sx = (t1 % sheetCols) * tileWidth;
                        int sy = (t1 / sheetCols) * tileHeight;
                        graphics.setClip(curX - drawX, offY, tileWidth, tileHeight);
                        graphics.drawImage(tileSheet, curX - sx - drawX, offY - sy, Graphics.LEFT | Graphics.TOP);
                    }
                }
                curX += tileWidth;
                ti++;
            }
            offY += tileHeight;
            curX = x0;
        }

        // Restores a full-screen clip for later drawing.
        graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * Draws map tiles with ids 20 and below from cellSheet, using fixed 20×16 sheet cells; rows
     * are painted from the bottom upward, so each row is drawn over the one below it.
     */
    public static void drawOverlayTiles(Graphics graphics, int x0, int y0, int tw, int th, int camX, int camY) {
        int tileW = 20;
        int tileH = 16;
        int colStart = camX / tileW;
        int rowStart = camY / tileHeight;
        int colEnd = colStart + (tw / tileW) + 2;
        int rowEnd = rowStart + (th / tileHeight) + 2;
        int offX = colStart * tileW - camX;
        int offY = (rowEnd - 1) * tileHeight - camY;
        int drawX = -offX;
        int curX = x0;

        int sheetCols = cellSheet.getWidth() / tileW;

        for (int row = rowEnd - 1; row >= rowStart; row--) {
            int ti = row * mapCols + colStart;
            for (int col = colStart; col < colEnd; col++) {
                if (ti >= 0 && ti < tileMap.length) {
                    byte t1 = tileMap[ti];

                    if (t1 <= 20) {
                        int sx = (t1 % sheetCols) * tileW;
                        int sy = (t1 / sheetCols) * tileH;
                        graphics.setClip(curX - drawX, offY, tileW, tileH);
                        graphics.drawImage(cellSheet, curX - sx - drawX, offY - sy, Graphics.LEFT | Graphics.TOP);
                    }
                }
                curX += tileWidth;
                ti++;
            }
            offY -= tileHeight;
            curX = x0;
        }

        graphics.setClip(0, 0,  GameScreen.getScreenWidth(),  GameScreen.getScreenHeight());
    }

    /**
     * Masks to 0..255 so stored bytes read as unsigned ids; there is no bounds check, so callers
     * must pass cells inside the map.
     */
    public static int getTileAt(int tx, int ty) {
        return tileMap[ty * mapCols + tx] & 255;
    }

    public static void setTileAt(int tx, int ty, byte tile) {
        tileMap[ty * mapCols + tx] = tile;
    }

    public static void setBorderSprite(SpriteAnimation sprite) {
        borderSprite = sprite;
    }

    // Draws the menu panel background with border and content
    public static void drawMenuPanel(Graphics graphics, Panel panel, int progress) {
        drawMenuPanelEx(graphics, panel, progress, true, true);
    }

    public static void drawMenuPanelEx(Graphics graphics, Panel panel, int progress, boolean drawFrame, boolean drawContent) {
        drawMenuPanelFull(graphics, panel, progress, drawFrame, drawContent, true);
    }

    /**
     * Draws a bordered panel. Progress 0..512 grows it from the screen centre (256 gives half
     * size); above 512 it sits at the panel's own position at full size and its content is drawn.
     */
    public static void drawMenuPanelFull(Graphics graphics, Panel panel, int progress, boolean drawFrame, boolean drawContent, boolean drawGlow) {
        graphics.setClip(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);

        int px = panel.getX();
        int py = panel.getY();
        int pw;
        int ph;

        if (progress > 512) {
            // Full size
            pw = panel.getWidth();
            ph = panel.getHeight();
        } else {
            // Animate growth from the screen centre
            pw = panel.getWidth() * progress / 512;
            ph = panel.getHeight() * progress / 512;
            px = (DCCrashers.screenWidth >> 1) - (pw >> 1);
            py = (DCCrashers.screenHeight >> 1) - (ph >> 1);
        }

        borderSprite.setSequenceIndex(0);
        // Border sizes come from frames 0, 1 and 2 of the border sprite: edge step, inset and
        // vertical step.
        short s1 = borderSprite.getCurrentFrame()[borderSprite.getPartOffset() + 4]; // horizontal edge step
        borderSprite.setSequenceIndex(1);
        short s2 = borderSprite.getCurrentFrame()[borderSprite.getPartOffset() + 4]; // border inset
        borderSprite.setSequenceIndex(2);
        short s3 = borderSprite.getCurrentFrame()[borderSprite.getPartOffset() + 5]; // vertical edge step

        // Paint background
        if (drawGlow) {
            // The gradient is skipped when the inner height is 1 px or less.
            if (ph - (s2 << 1) > 1) {
                Panel.drawRoundedGradient(graphics, px + s2, py + s2, pw - (s2 << 1), ph - (s2 << 1), 15854017, 15263976, 5);
            }
        } else {
            graphics.setColor(15854017);
            graphics.fillRect(px + s2, py + s2, pw - (s2 << 1), ph - (s2 << 1));
        }

        // Paint border edges
        graphics.setClip(px + s2, py, pw - (s2 << 1), ph);
        for (int x = px; x < px + pw; x += s1) {
            borderSprite.setSequenceIndex(0); // top edge
            borderSprite.paint(graphics, x, py);
            borderSprite.setSequenceIndex(4); // bottom edge
            borderSprite.paint(graphics, x, py + ph);
        }

        graphics.setClip(px, py + s2, pw, ph - (s2 << 1));
        for (int y = py; y < py + ph; y += s3) {
            borderSprite.setSequenceIndex(6); // left side
            borderSprite.paint(graphics, px, y);
            borderSprite.setSequenceIndex(2); // right side
            borderSprite.paint(graphics, px + pw, y);
        }

        // Paint corner tiles
        graphics.setClip(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
        borderSprite.setSequenceIndex(7); // top-left corner
        borderSprite.paint(graphics, px, py);
        borderSprite.setSequenceIndex(1); // top-right corner
        borderSprite.paint(graphics, px + pw, py);
        borderSprite.setSequenceIndex(3); // bottom-right corner
        borderSprite.paint(graphics, px + pw, py + ph);
        borderSprite.setSequenceIndex(5); // bottom-left corner
        borderSprite.paint(graphics, px, py + ph);

        // Paint final panel content
        if (drawContent && progress > 512) {
            panel.paintContent(graphics);
        }
    }

    // Create offscreen image buffer for double buffering
    public static final void createOffscreen() {
        // Created once at screen size; the collection that follows runs only on that first
        // allocation.
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(DCCrashers.screenWidth, DCCrashers.screenHeight);
            System.gc();
        }
    }

    // Draws a floating score popup; with a null graphics it only measures the width
    private static final int drawScorePopup(Graphics graphics, int x, int y, int life, int digit) {
        int totalWidth = 0;
        SpriteAnimation font = scoreFont;
        int placeValue = 10;
        int sequenceIndex = digit;
        int remaining = life;
        // Age in ms, with kind-8 popups living 1500 ms.
        int age = 1500 - life;
        int startThreshold = 375;       // grow-in range
        int endThreshold = 1125;        // after this, shrinking starts
        int level;
        // Level 0..255 grows over the first 375 ms, holds until 1125 ms and shrinks after.
        if (age <= startThreshold) {
            level = (age << 8) / startThreshold;
        } else if (age <= endThreshold) {
            level = 255;
        } else {
            level = 255 - ((age - endThreshold) << 8) / startThreshold;
        }
        // Scale from 256 (1×) to 768 (3×): age 187 gives level 187*256/375 = 127 and scale 510,
        // about 2×.
        int scale = 256 + (level * 512 >> 8);
        if (graphics != null) {
            // Blend the colour from (95, 32, 0) towards (255, 252, 126) as the popup ages
            int red = (255 * age + 95 * remaining) / 1500;
            int green = (252 * age + 32 * remaining) / 1500;
            int blue = (126 * age + 0 * remaining) / 1500;
            graphics.setColor(red << 16 | green << 8 | blue);
            // The width is measured by a call with null graphics, then halved to centre the popup.
            x -= drawScorePopup(null, 0, 0, life, digit) >> 1;
            y -= (font.getBoundHeight() * scale >> 8) >> 1;
        }
        // The first pass draws glyph 10 as a prefix, the second the digit.
        boolean prefix = true;

        do {
            int width = 0;
            int frame = sequenceIndex;
            if (prefix) {
                frame = 10;
            }
            font.setSequenceIndex(frame);
            short[] data = font.getCurrentFrame();
            int top = y - font.getBoundY();
            int partOffset = font.partOffset;
            // Glyph boxes follow the frame's part list: count*5 values after the count, then a box
            // count, then seven values per box of which the last four are left, top, width and
            // height.
            int idx = partOffset + data[partOffset] * 5;
            idx++;
            int parts = data[idx];

            while (--parts >= 0) {
                idx += 3;
                idx++;
                int left = data[idx];
                idx++;
                int partTop = data[idx];
                idx++;
                // Right and bottom edges scaled with the popup; the widest right edge sets the
                // glyph's advance.
                int right = (left + data[idx]) * scale >> 8;
                idx++;
                int bottom = (partTop + data[idx]) * scale >> 8;
                int scaledLeft = left * scale >> 8;
                width = Math.max(width, right);
                if (graphics != null) {
                    int scaledTop = partTop * scale >> 8;
                    graphics.fillRect(x + scaledLeft, top + scaledTop, right - scaledLeft, bottom - scaledTop);
                }
            }

            if (prefix) {
                prefix = false;
                // A one-scaled-pixel gap after the prefix.
                width += (scale >> 8);
            }
            x += width;
            totalWidth += width;
            // placeValue starts at 10, so exactly two passes run: prefix and one digit.
            placeValue /= 10;
        } while (placeValue > 0);

        return totalWidth;
    }

    // Load image assets from resources
    public static final void loadImages() {
        // The tile sheet is loaded once, after tileProps exists, and both tile layers share it.
        if (tileProps != null && tileSheet == null) {
            tileSheet = SpriteAnimation.loadImage(393297, 0, 1);
            cellSheet = tileSheet;
        }
    }

    // Load localized text labels
    public static final void loadLabels() {
        labelNormal = GameScreen.getText(94);
        labelBest = GameScreen.getText(96);
        menuTitle = GameScreen.getText(95);
        // A status of 2 or more marks the level as cleared before.
        clearedBefore = DCCrashers.levelStatus[DCCrashers.selectedLevel] >= 2;
    }

    // Draw rendered numeric digits using a sprite font
    public static int drawDigits(Graphics g, SpriteAnimation font, int value, int x, int y) {

        // Clamps to two digits.
        if (value > 99) value = 99;
        if (value > 99) value = 99;
        // The second digit sits one pixel closer than the glyph width.
        int digitW = font.getBoundWidth() - 1;
        int digitH = font.getBoundHeight();

        int i = 0;
        // A tens digit is always drawn, 0 below ten, so 7 shows as 07.
        if (value > 9) {
            i = value / 10;
            value %= 10;
            font.setSequenceIndex(i);
            font.paint(g, x, y);
        } else {
            font.setSequenceIndex(0);
            font.paint(g, x, y);
        }

        font.setSequenceIndex(value);
        font.paint(g, x + digitW, y);

        // Returns the glyph height so callers can advance.
        return digitH;
    }

    // Builds the level result menu based on score
    public static final void buildMenu(int current, int low, int high) {
        levelTime = 0;

        // A value equal to high (rank 3) picks the best label.
        byte rank = classifyValue(current, low, high);
        menu = new Panel();
        menu.setLayout(1, 1, 1);
        menu.centered = true;
        menu.setAlignment(2);
        if (rank == 3) {
            menu.addOption(0, 1, labelBest, null, -1);
        } else {
            menu.addOption(0, 1, labelNormal, null, -1);
        }
        menu.setAnchor(1, 0);
        menu.setAnchor(-1, 1);
        menu.setFonts(DCCrashers.fonts[0],  DCCrashers.fonts[1],  DCCrashers.fonts[1]);
        // Panel placed 5 px from the left, a quarter of the screen down, screen width minus 10
        // wide and half the screen high.
        DCCrashers.setPanelBounds(menu, 5, DCCrashers.screenHeight >> 2, DCCrashers.screenWidth - 10, DCCrashers.screenHeight >> 1);
    }

    public static final void resetTimerAnim() {
        timerSprite.setSequenceIndex(0);
    }

    // Draws the HUD counters, an optional icon and the animated timer
    public static final void drawHud(Graphics g, int score, int best, boolean showTimer, SpriteAnimation icon) {
        // Draws the HUD from the right edge leftward: the best value in the heart font, coin frame
        // 11 as an icon, the score in the coin font, the optional icon, then the timer while it
        // still animates.
        if (coinIcon == null || heartIcon == null) {
            coinIcon = new SpriteAnimation(frameTable[79],  false);
            heartIcon = new SpriteAnimation(frameTable[34],  false);
        }
        int padding = 5;
        int y = (coinIcon.getBoundHeight() << 1) / 3 + 7;
        int right = DCCrashers.screenWidth - padding;
        int currentX = right;
        // Room for two digits of the heart font.
        currentX -= heartIcon.getBoundWidth() - 1 << 1;
        drawDigits(g, heartIcon, best, currentX, y);

        coinIcon.setSequenceIndex(11);
        currentX -= coinIcon.getBoundWidth() - 1;
        coinIcon.paint(g, currentX, y);

        currentX -= (coinIcon.getBoundWidth() - 1) << 1;
        drawDigits(g, coinIcon, score, currentX, y);

        currentX -= (coinIcon.getBoundWidth() - 1);
        if (icon != null) {
            icon.paint(g, currentX, y);
        }

        if (showTimer && !timerSprite.isFinished()) {
            int timerPos = getHudPosition();
            timerSprite.paint(g, timerPos >> 16, timerPos & 255);
        }
    }

    // Packs the timer position: x in the high 16 bits, y in the low byte
    public static int getHudPosition() {
        // Packs x in the high 16 bits and y in the low bits; drawHud reads y with & 255, so y must
        // stay below 256.
        return (DCCrashers.screenWidth - 5 - ((coinIcon.getBoundWidth() - 1) << 2)) << 16 | ((coinIcon.getBoundHeight() << 1) / 3 + 7);
    }

    /**
     * Ranks a value against a range: 3 when it equals high, 2 from the midpoint up, 1 from low to
     * below the midpoint, 0 below low. With low 10 and high 30 the midpoint is 20: 30 gives 3, 25
     * gives 2, 15 gives 1 and 5 gives 0.
     */
    public static final byte classifyValue(int value, int low, int high) {
        byte rank = 0;
        int mid = low + (high - low) / 2;
        if (value == high) {
            rank = 3;
        } else if (value >= mid) {
            rank = 2;
        } else if (value >= low && value < mid) {
            rank = 1;
        }
        return rank;
    }

    // Stars of a finished level: the rank of the count between the level's target and the total.
    public static final byte computeStars(int count, int time, int total) {
        // Uses the level's target score as the low bound and total as the high bound.
        return classifyValue(count, maxScore, total);
    }

    public static boolean launchesLeft() {
        return false;
    }

    // Builds the tile overlay map based on the level number
    private static void buildTileOverlay(int tilesetIndex, int mapW, int offset) {
        // Default tile-to-overlay mappings
        byte[][] defaultTops = {
            { 64, 53}, { 65, 53}, { 62, 53}, { 63, 53}, { 60, 52},
            { 61, 52}, {  2, 69}, {  3, 69}, {  2, 69}, {  9, 70},
            { 10, 71}, { 15, 70}, { 16, 71}, { 40, 68}, { 39, 68}
        };

        // Overlay (top tile) mapping pairs for each tileset
        byte[][] tileTopPairs = null;

        // Overlays placed at fixed map positions: column, row, overlay tile
        byte[][] extraOverlayPairs = null;

        // Levels not listed keep only the default pairs; 13 disables them and 29 replaces them.
        switch (tilesetIndex) {
            case 1:  tileTopPairs = new byte[][] {{  4,53}, { 20,52}};
                     extraOverlayPairs = new byte[][] {{ 12,8,53}, { 15,8,53}};  break;
            case 2:  extraOverlayPairs = new byte[][] {{  2,14,49}, {  7,14,49}, {  8,14,49},
                                                       { 15,14,52}, { 16,14,52}};  break;
            case 3:  tileTopPairs = new byte[][] {{ 20,68}, { 48,68}, { 47,68}, { 27,68}, { 36,68}};
                     extraOverlayPairs = new byte[][] {{  4,11,51}, {  5,11,51}};  break;
            case 4:    extraOverlayPairs = new byte[][] {{  5,33,49}, {  6,33,49}, {  7,26,52}, {  8,26,52}};  break;
            case 5:  tileTopPairs = new byte[][] {{ 28,53}, { 27,53}, { 40,52}, { 39,52}, { 45,53}, { 46,53}};
                     extraOverlayPairs = new byte[][] {{ 15,22,68}, { 18,22,68}, { 17,23,68}, { 18,23,68}, { 16,24,68}, { 17,24,68}, { 18,24,68}, { 15,25,68}, { 16,25,68}, { 17,25,68}};  break;
            case 6:    extraOverlayPairs = new byte[][] {{  8,14,59}, {  9,14,59}, { 10,14,59}, { 11,14,59}, { 12,14,59}, { 13,14,59}, { 14,14,59}};  break;
            case 7:  tileTopPairs = new byte[][] {{ 28,53}, { 27,53}, { 35,67}, { 33,67}, { 40,67}, { 45,68}, { 46,68}, {  4,53}, { 20,53}, { 18,52}, { 19,52}};
                     extraOverlayPairs = new byte[][] {{  6, 7,  0}, {  9, 8,  0}, { 10, 9,  0}, { 10, 2,  0}, { 14,22,68}, { 13,23,68}};  break;
            case 8:  tileTopPairs = new byte[][] {{ 48,53}, { 47,53}, { 45,53}, { 46,53}, { 28,53}, { 27,53}, {  4,53}, { 20,53}, { 18,52}, { 19,52}};  break;
            case 9:  tileTopPairs = new byte[][] {{ 48,53}, { 47,53}, { 27,53}, { 20,53}};  break;
            case 10: tileTopPairs = new byte[][] {{ 48,53}, { 47,53}, { 45,53}, { 46,53}, { 28,53}, { 27,53}, { 26,53}, { 25,53}};
                     extraOverlayPairs = new byte[][] {{ 18, 9,53}, { 17,10,53}, { 18,10,53}, { 17,11,53}, { 18,11,53}, { 17,12,52}, { 18,12,52}};  break;
            case 12: tileTopPairs = new byte[][] {{ 48,53}, { 47,53}, { 45,53}, { 46,53}, { 28,53}, { 27,53}, {  4,53}, { 20,53}, { 18,49}, { 19,49}};
                     extraOverlayPairs = new byte[][] {{  8,14,0}, {  9,15,0}};  break;
            case 13:   defaultTops = null; break;
            case 14:  tileTopPairs = new byte[][] {{ 48,68}, { 47,68}, { 45,68}, { 46,68}, { 28,68}, { 27,68}, { 36,68}, { 35,68}, {  2,68}, {  3,68}, {  4,68}, { 20,68}, { 33,66}};
                     extraOverlayPairs = new byte[][] {{  4,11,66}, {  5,10,66}, {  1,25,68}, {  2,25,68}, {  1,26,68}, {  2,26,68}, {  1,27,68}, {  2,27,68}};  break;
            case 15:  tileTopPairs = new byte[][] {{  3,68}, { 27,53}, { 26,53}, { 25,53}, {  4,53}, { 20,53}};
                      extraOverlayPairs = new byte[][] {{ 10,18,0}, { 11,18,0}, { 12,18,0}, { 13,18,0}, { 10,22,49}, { 25,12,53}, { 24,13,53}, { 25,13,53}, { 26,13,53}, { 24,14,53}, { 25,14,53}, {  7,21,52}};  break;
            case 16:  tileTopPairs = new byte[][] {{ 48,53}, { 47,53}, { 45,53}, { 46,53}, { 28,53}, { 27,53}};
                      extraOverlayPairs = new byte[][] {{  0, 5,0}, {  4, 5,0}, { 22, 5,0}, { 26, 5,0}, { 22,12,0}, {  4,18,53}, {  5,18,53}, { 18,18,53}, { 19,18,53}, {  4,19,52}, {  5,19,52}, {  6,19,52}, { 18,19,52}, { 19,19,52}};  break;
            case 17:  tileTopPairs = new byte[][] {{ 48,53}, { 47,53}, { 27,53}, { 36,66}, { 35,66}, { 40,53}, { 39,53}};
                      extraOverlayPairs = new byte[][] {{  6,11,49}, { 16,11,49}, {  3,12,37}, {  4,12,37}, {  5,12,37}};  break;
            case 18:  tileTopPairs = new byte[][] {{ 27,53}, { 47,53}};
                      extraOverlayPairs = new byte[][] {{ 21,19,53}, { 20,20,53}, {  6,26,53}, {  7,27,53}, {  8,28,53}, {  9,29,53}, { 10,30,53}, { 10, 2,0}, { 15, 2,0}, { 15,12,0}, { 15,13,0}, { 16,12,0}, { 12,19,53}, { 12,20,53}};  break;
            case 19:  tileTopPairs = new byte[][] {{  4,53}, { 20,52}, { 18,52}, { 19,52}};
                      extraOverlayPairs = new byte[][] {{ 12,17,53}, { 15,17,53}};  break;
            case 20:  tileTopPairs = new byte[][] {{  2,0}};
                      extraOverlayPairs = new byte[][] {{ 18,12,53}, { 18,13,53}, { 19,13,53}, { 18,14,53}, { 19,14,53}, { 20,14,53}, { 19,15,52}, { 20,15,52}, { 21,15,52}, {  7,26,51}, {  8,26,51}, {  9,26,51}, {  8,27,50}, {  9,27,50}, { 10,27,50}, {  9,28,49}, { 10,28,49}, { 21,12,69}, { 22,12,69}, { 23,12,69}, { 24,12,69}, { 23,16,69}, { 24,16,69}, { 22,20,69}, { 23,20,69}, { 23,24,69}, { 24,24,69}, { 24,10,53}, { 24,11,53}, { 24,22,53}, { 24,23,53}};  break;
            case 21:  tileTopPairs = new byte[][] {{ 39, 0}};
                      extraOverlayPairs = new byte[][] {{  9, 4,  0}};  break;
            case 22:  tileTopPairs = new byte[][] {{ 40,68}, { 35,68}, { 32,66}, { 64, 0}, { 62,0}, { 60,0}, {  4,68}, { 20,68}};
                      extraOverlayPairs = new byte[][] {{  6,17,51}, {  7,17,51}, {  8,17,51}, {  5,18,50}, {  6,18,50}, {  7,18,50}, {  5,19,49}, {  6,19,49}, { 19, 8,53}, { 18, 9,53}, { 19, 9,53}, { 17,10,53}, { 18,10,53}, { 19,10,53}, { 16,11,53}, { 17,11,53}, { 18,11,53}, { 15,12,53}, { 16,12,53}, { 17,12,53}, { 15,13,52}, { 16,13,52}};  break;
            case 23:  tileTopPairs = new byte[][] {{  4,53}, { 20,53}};
                      extraOverlayPairs = new byte[][] {{ 19, 4,  0}, {  4,11,0}, {  5,12,0}, {  8,16,49}, {  9,16,49}, { 15,16,49}, { 21,16,49}, {  9,15,50}, { 15,15,50}, { 21,15,50}, { 15,14,51}, { 21,14,51}};  break;
            case 24:  tileTopPairs = new byte[][] {{ 35,68}, { 36,68}, {  2,68}, {  4,68}, { 20,68}};
                      extraOverlayPairs = new byte[][] {{  6,10,49}, {  7,9,50}, { 11,10,52}, { 11,9,53}, { 15,10,52}, { 15,9,53}};  break;
            case 25:  tileTopPairs = new byte[][] {{ 48,68}, { 47,68}, { 45,68}, { 46,68}, { 28,68}, { 27,68}, {  4,53}, { 20,53}};
                      extraOverlayPairs = new byte[][] {{  2, 6,53}, { 12,6,53}, {  2,10,53}, { 12,16,53}, {  2,21,53}, {  2,31,53}, { 12,31,53}, {  2,14,53}, {  2,15,53}, {  3,15,53}, {  2,16,53}, {  3,16,53}, {  4,16,53}, {  3,17,53}, {  4,17,53}, {  5,17,53}, {  4,18,53}, {  5,18,53}, {  6,18,53}, {  5,19,52}, {  6,19,52}, {  6,26,53}, {  5,27,53}, {  6,27,53}, {  7,27,53}, {  4,28,53}, {  5,28,53}, {  6,28,53}, {  4,29,52}, {  5,29,52}};  break;
            case 26:  tileTopPairs = new byte[][] {{ 64,34}, { 65,34}, { 62,34}, { 63,34}, { 60,34}, { 61,34}, { 40, 0}, { 20,53}};
                      extraOverlayPairs = new byte[][] {{  3,20,34}, {  3,21,34}, {  4,21,34}, {  3,22,34}, {  4,22,34}, {  5,22,34}, {  0, 3, 0}, {  0, 4, 0}, {  1, 4, 0}, { 11,11,0}, { 12,11,0}};  break;
            case 27:  tileTopPairs = new byte[][] {{ 45,53}, { 46,53}, { 28,53}, {  4,53}, { 20,53}};
                      extraOverlayPairs = new byte[][] {{  9,19,52}, { 11,19,52}, { 13,19,52}};  break;
            case 29:  defaultTops = new byte[][]{{ 65,51}, { 63,50}, { 61,49}};  break;
            case 30:  tileTopPairs = new byte[][] {{ 40, 0}};
                      extraOverlayPairs = new byte[][] {{  1,14,51}, {  2,14,51}, {  3,14,51}, {  1,15,50}, {  2,15,50}, {  3,15,50}, {  4,15,50}, { 10,15,50}, {  2,16,49}, {  3,16,49}, {  4,16,49}, {  9,16,49}};  break;
            case 32:  tileTopPairs = new byte[][] {{ 36,68}, { 38,68}};  break;
        }

        // A zero entry means no overlay for the cell.
        tileOverlay = new byte[tileMap.length];

        // First, apply default top tile overlays if available
        if (defaultTops != null) {
            // Each cell is matched against every pair, so a later pair for the same tile wins, and
            // the level pairs below run after the defaults and override them.
            for (int t = 0; t < tileMap.length; t++) {
                for (int k = 0; k < defaultTops.length; k++) {
                    if (defaultTops[k] != null && defaultTops[k].length == 2) {
                        if (tileMap[t] == defaultTops[k][0]) {
                            tileOverlay[t] = defaultTops[k][1];
                        }
                    }
                }
            }
        }

        // Then, apply tileset-specific top overlay pairs
        if (tileTopPairs != null) {
            for (int t = 0; t < tileMap.length; t++) {
                for (int k = 0; k < tileTopPairs.length; k++) {
                    if (tileTopPairs[k] != null && tileTopPairs[k].length == 2) {
                        if (tileMap[t] == tileTopPairs[k][0]) {
                            tileOverlay[t] = tileTopPairs[k][1];
                        }
                    }
                }
            }
        }

        // Finally, apply the overlays at fixed positions (rows shifted by the top padding)
        if (extraOverlayPairs != null) {
            for (int k = 0; k < extraOverlayPairs.length; k++) {
                if (extraOverlayPairs[k] != null && extraOverlayPairs[k].length == 3) {
                    // Fixed entries give column and row; the row moves down by the top padding, so
                    // column 12, row 8 with padTop 2 in a 13-column map gives 12 + 10*13 = 142.
                    // Indexes outside the map are dropped, and an overlay value of 0 clears an
                    // entry set by the pairs.
                    int idx = extraOverlayPairs[k][0] + (extraOverlayPairs[k][1] + offset) * mapW;
                    byte tileVal = extraOverlayPairs[k][2];

                    if (idx < tileOverlay.length && idx >= 0) {
                        tileOverlay[idx] = tileVal;
                    }
                }
            }
        }
    }


    /**
     * Creates the result-screen sprites once, rewinds the banner and starts the bob clock at -500,
     * so the first hold at the top lasts 1500 ms.
     */
    public static final void initTitle() {
        if (titlePanel == null) {
            titlePanel = new SpriteAnimation(SpriteAnimation.decodeFrame(393299),  false);
        }
        if (titleBanner == null) {
            titleBanner = new SpriteAnimation(SpriteAnimation.decodeFrame(393304),  false);
        } else {
            titleBanner.setSequenceIndex(0);
        }
        timerOscillation = -500;
        DCCrashers.resetTextScroll();
    }

    /**
     * Clears the soft keys and assigns the two used on this screen.
     */
    public static final void setupInput() {
        GameScreen.resetSoftKeys();
        GameScreen.setSoftKey(1, 0);
        GameScreen.setSoftKey(9, 0);
    }

    public static final void buildMenuPanel() {
        menu = DCCrashers.buildPanel(null, GameScreen.getText(95));
        menu.setAnchor(202, 0);
        menu.setAnchor(203, 1);
    }

    /**
     * Lays the menu out before drawing so its size is current.
     */
    public static final void drawMenuFrame(Graphics graphics, int progress) {
        menu.layout();
        drawMenuPanel(graphics, menu, progress);
    }

    /**
     * Draws the result screen: tiled backdrop, the bobbing panel with one extra frame per rank
     * step, the banner, the rank label and the score as score/best.
     */
    public static final void drawTitle(Graphics graphics, int score, int best, int max) {
        byte rank = classifyValue(score, best, max);
        int shownBest = best;
        if (clearedBefore) {
            // Once the level was cleared before, the denominator shows the maximum instead.
            shownBest = max;
        }
        String scoreText = new StringBuffer().append(score).append("/").append(shownBest).toString();
        int centerX = DCCrashers.screenWidth >> 1;
        int centerY = DCCrashers.screenHeight >> 1;
        int cellW = backdropSprite.getBoundWidth();
        int cellH = backdropSprite.getBoundHeight();

        // Tiles the backdrop from the top-left until it covers the screen edge inclusive.
        for (int x = 0; x <= DCCrashers.screenWidth; x += cellW) {
            for (int y = 0; y <= DCCrashers.screenHeight; y += cellH) {
                backdropSprite.paint(graphics, x, y);
            }
        }
        titlePanel.setSequenceIndex(0);
        titlePanel.paint(graphics, centerX, centerY + timerValue);

        // Frame 0 is the base; frames 1 to rank-1 are stacked on it, so rank 3 adds frames 1 and 2
        // and ranks 0 and 1 add none.
        for (int k = 1; k < rank; k++) {
            titlePanel.setSequenceIndex(k);
            titlePanel.paint(graphics, centerX, centerY + timerValue);
        }
        titleBanner.paint(graphics, centerX, centerY + timerValue);
        BitmapFont font = DCCrashers.fonts[0];
        int margin = 2;
        int maxW = DCCrashers.screenWidth - margin * 2;
        String label = GameScreen.getText(rank == 3 ? 96 : 94);

        // A label wider than the screen minus 2-px margins scrolls instead of being centred.
        if (font.stringWidth(label) > maxW) {
            DCCrashers.drawScrollingText(graphics, font, label, margin, 0, maxW);
        } else {
            DCCrashers.fonts[0].drawString(graphics, label, centerX, 0, Graphics.TOP | Graphics.HCENTER);
        }
        DCCrashers.fonts[0].drawString(graphics, scoreText, centerX, DCCrashers.fonts[0].getBaseline(), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Advances result-screen timers: the banner plays toward its rank frame and the title panel
     * bobs when it is taller than the screen.
     */
    public static void updateAnimation(int dt) {
        totalTime += dt;
        levelTime += dt;
        DCCrashers.updateMessage(dt);
        // Rank of the collected count between the target score and the number spawned.
        byte rank = classifyValue(getPickupCount(), maxScore, getPickupTarget());
        // The banner plays up to six frames per rank and then holds: rank 2 stops at frame 12.
        if (titleBanner.getSequenceIndex() < 6 * rank) {
            titleBanner.update(dt);
        } else {
            titleBanner.setSequenceIndex(6 * rank);
        }
        int slack = titlePanel.getBoundHeight() - DCCrashers.screenHeight;

        // Bob the title panel up and down over a 4000 ms cycle when it is taller than the screen
        if (slack > 20) {
            int half = slack / 2;
            timerOscillation += dt;
            // Wraps the cycle so the four 1000 ms phases repeat: hold up, move down, hold down,
            // move up.
            if (timerOscillation >= 4000) {
                timerOscillation -= 4000;
            }
            if (timerOscillation < 1000) {
                timerValue = -half;
            } else if (timerOscillation < 2000) {
                // With a slack of 60, half is 30, and at 1500 ms the offset is -30 + 60*500/1000 =
                // 0.
                timerValue = -half + (half * 2 * (timerOscillation - 1000) / 1000);
            } else if (timerOscillation < 3000) {
                timerValue = half;
            } else if (timerOscillation < 4000) {
                timerValue = half - (half * 2 * (timerOscillation - 3000) / 1000);
            }
        } else {
            timerValue = 0;
        }
    }
}
