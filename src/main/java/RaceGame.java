/*
 * Runs a launch minigame: an arm swings around a pivot, knocks a waiting figure off a platform,
 * and the figure flies under gravity until it crashes, leaves the world or the throws run out.
 * Everything is static state. enterState loads assets in numbered steps. After that, update and
 * render both dispatch on stage: 0 intro wipe, 1 play, 2 result panel, 3 outro curtain, 4 and 5
 * end menu. Within play, updatePhysics drives the arm, calls moveBall for flight and collision,
 * and calls updateCountdowns for respawning. Positions mostly use 16.16 fixed point and are
 * shifted right by 16 to get pixels.
 */
import javax.microedition.lcdui.Graphics;

public class RaceGame {
	/**
	 * Sequence indices for player.setFrame; enterState step 2 builds the player from seven sprite
	 * arrays, so these values select those seven in order.
	 */
	static final int FRAME_IDLE = 0;
	static final int FRAME_FORWARD = 1;
	static final int FRAME_SIDE = 2;
	static final int FRAME_MOVE = 3;
	static final int FRAME_HOOK = 4;
	static final int FRAME_OVERLAY = 5;
	static final int FRAME_BACKWARD = 6;
	public static final short scoreTable[] = { 0, 0, 0, 0, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10, 2, 0, 0 };
	/**
	 * Copied from DCCrashers.spriteData in enterState step 0, which must run before steps 2, 3, 4,
	 * 8 and 9 read it.
	 */
	private static short spriteData[][];
	public static int speedScale;
	public static int stage;
	public static SpriteAnimation roundSprite;
	public static Panel roundPanel;
	/**
	 * Accumulates dt in stages 2 and 3; stage 3 leaves after 2500, and render uses the first 2048
	 * for the curtain slide.
	 */
	private static int stageTimer;
	/**
	 * Pivot of the arm in 16.16 fixed point; drawing and anchor math shift it right by 16.
	 */
	public static int pivotX;
	public static int pivotY;
	/**
	 * Arm angle in 16.16 fixed point, where the integer part runs on a 256-step circle
	 * (drawPlayfield converts it with *360>>8); armSpeed is subtracted from it times dt each
	 * update.
	 */
	private static int armAngle;
	private static int armSpeed;
	/**
	 * Arm radius factor, tileWidth*armLength/4; multiplied by a sine or cosine value and shifted
	 * right by 10 it gives the tip offset in pixels.
	 */
	private static int anchorScale;
	private static int tileSize;
	/**
	 * Arm tip position in world pixels, recomputed every physics step and used for the hit test
	 * and the arm drawing.
	 */
	private static int anchorX;
	private static int anchorY;
	/**
	 * While positive, the arm is frozen after it strikes the figure; it is set to 256 and counted
	 * down by dt.
	 */
	private static int bounceTimer;
	/**
	 * Resting integer angle of the arm; armAngle is clamped so its integer part never exceeds it,
	 * and a swing can only start from exactly maxAngle<<16.
	 */
	public static int maxAngle;
	public static int armLength;
	public static int launchSpeed;
	public static int gravity;
	/**
	 * Platform position in world pixels; respawn, ground, queue, score and aim drawing are all
	 * placed relative to it.
	 */
	public static int posX;
	public static int baseY;
	/**
	 * Percent factor for the aim ellipse size in updateAim, and the signed random range added to
	 * the respawn vertical speed.
	 */
	public static int amplitude;
	public static int frequency;
	/**
	 * Mode switch: 1 and 2 animate an aim target and pin the figure to it before launch, 3 adds a
	 * trampoline at baseY, and 0 keeps the figure from going below zero coordinates during the
	 * first throw.
	 */
	public static int gameMode;
	/**
	 * Countdown of 700 between throws; in updateCountdowns, crossing below zero respawns the
	 * figure, and while non-negative it drives the queue and aim animations.
	 */
	private static int fadeTimer;
	/**
	 * Flight velocity; moveBall scales it by scrollLimit*dt>>16 into a 16.16 displacement.
	 */
	private static int velX;
	private static int velY;
	/**
	 * Half a tile width in pixels; the collision box in moveBall is half of this, and the pickup
	 * overlap box is twice it.
	 */
	private static int halfSize;
	/**
	 * True once the figure has left the platform, or while no figure is active; roundOver hides
	 * the figure and stops moveBall from moving it.
	 */
	public static boolean launched;
	private static boolean roundOver;
	/**
	 * Set after the first wall reflection; a second collision while it is set ends the throw as a
	 * crash.
	 */
	private static boolean bounced;
	private static boolean caught;
	/**
	 * Counts down between trail effects while caught is set.
	 */
	private static int catchTimer;
	/**
	 * Outcome shown by drawPlayfield: 0 not launched, 1 left the world after a catch, 2 left the
	 * world without one, 3 crashed.
	 */
	private static int resultCode;
	/**
	 * Set in enterState step 11 when the current text code is not en, us or xx; drawMessage then
	 * draws customFooter with a font instead of a sprite.
	 */
	private static boolean customText;
	public static String customHeader;
	public static String customFooter;
	public static String cheerText;
	public static int pickupX;
	public static int pickupY;
	public static int pickupSpan;
	public static int bonusX;
	public static int bonusY;
	public static int bonusSpan;
	/**
	 * Target value shown on the alt-mode HUD: maxScore, or getHitTarget once the level status is
	 * at least 2.
	 */
	private static int savedScore;
	/**
	 * Throws remaining: 7, plus 2 and 3 for unlock flags 2 and 4. drawScore displays it, and it
	 * sizes the per-throw arrays in initRound.
	 */
	public static int friendsLeft;
	private static boolean flipped;
	private static boolean friendUsed;
	/**
	 * World pixel point the camera centres on during stages 2 and 3.
	 */
	public static int cameraTargetX;
	public static int cameraTargetY;
	/**
	 * Set outside this class; updatePhysics consumes it to start a swing, and in stages 5 and 6 it
	 * ends the level.
	 */
	public static boolean actionPressed;
	/**
	 * 24 slots indexed by fixed numbers; only the indices filled in enterState steps 3 and 4 are
	 * non-null, and those steps must run before any update or render.
	 */
	private static SpriteAnimation animations[];
	private static SpriteAnimation ledgeSprite;
	private static SpriteAnimation trampolineSprite;
	private static SpriteAnimation bonusSprite;
	/**
	 * True only in gameMode 0 until the first counted throw respawns; while set, moveBall clamps
	 * the figure to non-negative coordinates.
	 */
	private static boolean firstRound;
	private static int targetX;
	private static int targetY;
	/**
	 * Phase accumulator for the aim motion, advanced by dt in updateAim and reset to 256 in
	 * initRound.
	 */
	private static int angle;
	private static int phaseIndex;
	/**
	 * Twenty debris slots of four ints each: x and y in 16.16, a direction code (0 means free),
	 * and a fall speed.
	 */
	private static int effectSlots[];
	/**
	 * Set to 750 on respawn; counts down while the waiting queue slides one place toward the
	 * platform.
	 */
	private static int flashTimer;
	/**
	 * Cycles 0 to 4 through the idle animations that currentSpriteIndex maps to animation slots.
	 */
	private static int spriteIndex;
	private static int idleTimer;
	/**
	 * One row per tile id holding type, paramA and paramB; type 0 counts as empty, and types 2 to
	 * 5 count as special.
	 */
	public static final int tileInfo[][] = { { 0, 13, 14 },
			{ 1, 11, 12 }, { 1, 11, 12 }, { 1, 11, 12 }, { 1, 11, 12 },
			{ 3, 11, 12 }, { 4, 11, 12 }, { 1, 11, 12 }, { 1, 11, 12 },
			{ 2, 11, 12 }, { 5, 11, 12 }, { 3, 11, 12 }, { 4, 11, 12 },
			{ 1, 11, 12 }, { 1, 11, 12 }, { 2, 11, 12 }, { 5, 11, 12 },
			{ 1, 11, 12 }, { 1, 11, 12 }, { 1, 11, 12 }, { 1, 11, 12 },
			{ 1, 13, 14 }, { 1, 13, 14 }, { 1, 13, 14 }, { 1, 13, 14 },
			{ 3, 21, 22 }, { 4, 21, 22 }, { 2, 21, 22 }, { 5, 21, 22 },
			{ 1, 13, 14 }, { 1, 13, 14 }, { 1, 13, 14 }, { 3, 21, 22 },
			{ 4, 21, 22 }, { 1, 13, 14 }, { 2, 21, 22 }, { 5, 21, 22 },
			{ 1, 13, 14 }, { 1, 13, 14 }, { 3, 17, 18 }, { 4, 17, 18 },
			{ 1, 9, 10 }, { 1, 9, 10 }, { 1, 9, 10 }, { 1, 9, 10 },
			{ 3, 17, 18 }, { 1, 13, 14 }, { 1, 13, 14 }, { 4, 17, 18 },
			{ 0, 13, 14 }, { 0, 13, 14 }, { 0, 13, 14 }, { 0, 13, 14 },
			{ 0, 13, 14 }, { 1, 13, 14 }, { 1, 13, 14 }, { 0, 13, 14 },
			{ 0, 13, 14 }, { 0, 13, 14 }, { 0, 13, 14 }, { 0, 13, 14 },
			{ 0, 13, 14 }, { 0, 13, 14 }, { 0, 13, 14 }, { 0, 13, 14 },
			{ 0, 13, 14 }, { 1, 13, 14 }, { 0, 13, 14 }, { 0, 13, 14 },
			{ 0, 13, 14 }, { 0, 13, 14 }, { 0, 13, 14 } };
	public static final byte emptyTile = 0;
	public static final byte gemTileA = -99;
	public static final byte gemTileB = -99;
	public static final byte bombTile = -99;
	public static final byte switchTile = -99;
	public static final byte flatTile = 66;
	public static final byte cornerFillTile = 37;
	public static final byte tileRules[][] = { { 1, 67, 0 }, { 2, 3, 1 },
			{ 3, emptyTile, 0 }, { 4, emptyTile, 0 }, { 5, 11, 1 },
			{ 6, 12, 1 }, { 7, 13, 1 }, { 8, 14, 1 }, { 9, 15, 1 },
			{ 10, 16, 1 }, { 11, 17, 1 }, { 12, 17, 1 }, { 13, 17, 1 },
			{ 14, 17, 1 }, { 15, 17, 1 }, { 16, 17, 1 }, { 17, emptyTile, 0 },
			{ 18, emptyTile, 0 }, { 19, emptyTile, 0 }, { 20, emptyTile, 0 } };

	/**
	 * Advances the figure by one dt step and returns true when this step ended the throw. Vertical
	 * motion uses the average of the old and new velocity. The first collision reflects the
	 * velocity off the surface, and a later or axis-aligned hit is treated as a crash.
	 */
	private static final boolean moveBall(int i) {
		int vy0 = velY;
		// Gravity is 8 per dt unit; vy0 keeps the pre-gravity speed for the averaged displacement
		// below.
		velY += 8 * i;
		if (gameMode == 3) {
			// Trampoline: below baseY the figure is clamped and given velY -6400. Setting vy0 to
			// +6400 makes the average (−6400+6400)/2 = 0, so this step adds no vertical
			// displacement.
			int y = baseY << 16;
			if (LevelScene.player.y > y) {
				LevelScene.player.y = y;
				velY = -6400;
				vy0 = -velY;
				trampolineSprite.setSequenceIndex(0);
			}
		}
		// Example: tileWidth 16 gives scrollLimitX 98304; with dt 20, (98304*20)>>16 = 30, so edx
		// = velX*30 in 16.16.
		int edx = velX * ((LevelScene.scrollLimitX * i) >> 16);
		int edy = ((velY + vy0) >> 1) * ((LevelScene.scrollLimitY * i) >> 16);
		// Before launch in modes 1 and 2, applyLock pins the figure, so no displacement is
		// applied.
		if (applyLock(i)) {
			edx = 0;
			edy = 0;
		}
		if (!roundOver) {
			// Cleared first so knockback and tile id values from an earlier call cannot be
			// mistaken for a hit this step.
			LevelScene.knockbackX = 0;
			LevelScene.knockbackY = 0;
			LevelScene.lastTileId = -1;
			int width = halfSize >> 1;
			int result = 0;
			// Collision is only tested for a launched figure that has not caught a pickup; the box
			// is width pixels square and centred on the figure.
			if (!caught && launched) {
				result = LevelScene.moveWithCollision(
						LevelScene.player.x - ((width >> 1) << 16),
						LevelScene.player.y - ((width >> 1) << 16),
						width, width, edx, edy, 2);
			}
			// Result 0 or 3 lets the move through unchanged; any other result is a contact and
			// goes to the crash or reflection branches.
			if (result == 0 || result == 3) {
				LevelScene.player.x += edx;
				LevelScene.player.y += edy;
				if (firstRound) {
					if (LevelScene.player.x < 0)
						LevelScene.player.x = 0;
					if (LevelScene.player.y < 0)
						LevelScene.player.y = 0;
				}
			} else if (bounced
					|| !DCCrashers.altMode
					&& (Math.abs(LevelScene.knockbackX) == 256 || Math
							.abs(LevelScene.knockbackY) == 256)) {
				// Contact point in pixels, shifted by width left when knockbackX is non-negative
				// and right otherwise; tile ids above 20 spawn falling debris slots, and the rest
				// spawn two plain effects.
				int tx = LevelScene.player.x + LevelScene.moveStepX >> 16;
				int ty = LevelScene.player.y + LevelScene.moveStepY >> 16;
				tx -= LevelScene.knockbackX >= 0 ? width : -width;
				if (LevelScene.lastTileId > 20) {
					spawnEffectSlot(tx, ty, LevelScene.knockbackX,
							LevelScene.knockbackY);
				} else {
					LevelScene.spawnEffect(tx, ty, 6);
					LevelScene.spawnEffect(tx, ty, 3);
				}
				// The spark sprites restart so the result message replays from its first frame.
				resetSparkSprites();
				resultCode = 3;
				finishRound(true);
				roundOver = true;
				LevelScene.spawnKnockbackSparks(tx, ty);
				return true;
			} else {
				bounced = true;
				// Reflection v -= 2(v·n)n with n scaled to 256. Example: knockback (0,−256) gives
				// n = (0,−256); velY 1000 gives dot −1000, and velY becomes 1000 − 2000 = −1000.
				// The position is not advanced on this step.
				int len = LevelScene.isqrt(LevelScene.knockbackX
						* LevelScene.knockbackX + LevelScene.knockbackY
						* LevelScene.knockbackY);
				int nx = (LevelScene.knockbackX << 8) / len;
				int ny = (LevelScene.knockbackY << 8) / len;
				int dot = (velX * nx >> 8) + (velY * ny >> 8);
				velX -= (2 * dot * nx >> 8);
				velY -= (2 * dot * ny >> 8);
				LevelScene.spawnKnockbackSparks(
						LevelScene.player.x + LevelScene.moveStepX >> 16,
						LevelScene.player.y + LevelScene.moveStepY >> 16);
			}
			// Leaving the world rectangle ends the throw; only a launched figure adds to
			// pendingSpawns, and that figure also passes true to finishRound so the throw is
			// counted.
			if (LevelScene.player.x < 0
					|| LevelScene.player.x > LevelScene.worldWidth << 16
					|| LevelScene.player.y < 0
					|| LevelScene.player.y > LevelScene.worldHeight << 16) {
				roundOver = true;
				if (launched) {
					LevelScene.pendingSpawns++;
					if (caught) {
						resetSparkSprites();
						resultCode = 1;
					} else {
						resetSparkSprites();
						resultCode = 2;
					}
				} else {
					resetSparkSprites();
					resultCode = 0;
				}
				finishRound(launched);
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses what follows a throw. With no throws left and a counted throw it moves to a result
	 * stage. Otherwise it starts the 700 respawn countdown and records in friendUsed whether the
	 * throw spends one.
	 */
	private static void finishRound(boolean flag) {
		if (DCCrashers.altMode) {
			checkRoundWon();
		}
		if (friendsLeft == 0 && flag) {
			// No figure reached the world edge this round: non-alt mode shows the text panel of
			// stage 2 (stageTimer reset for its animation), and alt mode goes straight to the
			// menu.
			if (LevelScene.pendingSpawns == 0) {
				if (DCCrashers.altMode) {
					stage = 4;
				} else {
					roundPanel = DCCrashers.buildPanel(null,
							GameScreen.getText(92));
					roundPanel.setAnchor(202, 0);
					roundPanel.setAnchor(203, 1);
					stageTimer = 0;
					roundPanel.reset();
					stage = 2;
				}
			} else {
				// Hands the count of figures that left the world to LevelController before the
				// outro (stage 3) or the menu (stage 4).
				LevelController.counter = LevelScene.pendingSpawns;
				if (DCCrashers.altMode) {
					stage = 4;
				} else {
					stage = 3;
				}
			}
		} else {
			fadeTimer = 700;
			friendUsed = flag;
		}
	}

	/**
	 * Resets a round. Its finishRound(true) call, with at least 7 throws left, only starts the
	 * respawn countdown. roundOver and launched stay true, so nothing flies until updateCountdowns
	 * respawns the first figure, and that respawn spends one throw because friendUsed was set.
	 */
	public static final void initRound() {
		stageTimer = 0;
		angle = 256;
		clearEffects();
		LevelScene.resetCamera();
		if (DCCrashers.altMode) {
			LevelScene.cameraMode = 3;
		} else {
			LevelScene.cameraMode = 2;
		}
		if (DCCrashers.altMode) {
			// The else-if chain shows at most one unseen hint per call, checked in this order.
			if (!DCCrashers.achievements[28]) {
				DCCrashers.achievements[28] = true;
				DCCrashers.setMessageText(GameScreen.getText(90));
				DCCrashers.showMessage();
			}
		} else if (!DCCrashers.achievements[1]) {
			DCCrashers.achievements[1] = true;
			DCCrashers.setMessageText(GameScreen.getText(75));
			DCCrashers.showMessage();
		} else if (!DCCrashers.achievements[13]
				&& LevelController.hasFlag(DCCrashers.unlockMask, 2)) {
			DCCrashers.achievements[13] = true;
			DCCrashers.setMessageText(GameScreen.getText(80));
			DCCrashers.showMessage();
		} else if (!DCCrashers.achievements[14]
				&& LevelController.hasFlag(DCCrashers.unlockMask, 4)) {
			DCCrashers.achievements[14] = true;
			DCCrashers.setMessageText(GameScreen.getText(81));
			DCCrashers.showMessage();
		} else if (!DCCrashers.achievements[15]
				&& LevelController.hasFlag(DCCrashers.unlockMask, 16)) {
			DCCrashers.achievements[15] = true;
			DCCrashers.setMessageText(GameScreen.getText(82));
			DCCrashers.showMessage();
		}
		stage = 0;
		DCCrashers.introTime = 0;
		friendsLeft = 7;
		if (LevelController.hasFlag(DCCrashers.unlockMask, 2)) {
			friendsLeft += 2;
		}
		if (LevelController.hasFlag(DCCrashers.unlockMask, 4)) {
			friendsLeft += 3;
		}
		LevelScene.pendingSpawns = 0;
		// Both per-throw arrays are indexed by pendingSpawns in updatePhysics, so they get one
		// slot more than the throw count.
		LevelScene.solidFlags = new boolean[friendsLeft + 1];
		resultCode = 0;
		LevelScene.scratchBuffer = new int[friendsLeft + 1];
		armAngle = maxAngle << 16;
		armSpeed = 0;
		bounceTimer = 0;
		anchorScale = LevelScene.tileWidth * armLength >> 2;
		tileSize = LevelScene.tileWidth;
		halfSize = LevelScene.tileWidth >> 1;
		// Initial tip from the resting angle; updatePhysics recomputes it each step.
		anchorX = (pivotX >> 16)
				+ (anchorScale * LevelScene.sineValue(armAngle >> 16) >> 10);
		anchorY = (pivotY >> 16)
				+ (anchorScale * LevelScene.cosValue(armAngle >> 16) >> 10);
		updateAim(0);
		finishRound(true);
		roundOver = true;
		launched = true;
		// In gameMode 1 the countdown is zeroed, so the first updateCountdowns call respawns
		// immediately.
		if (gameMode == 1) {
			fadeTimer = 0;
		}
		actionPressed = false;
		firstRound = gameMode == 0;
		LevelScene.cameraMoved = true;
	}

	/**
	 * Advances the pickup and bonus sprites only while their unlock flags make them visible, plus
	 * the pivot idle (12) and launch (13) animations.
	 */
	public static void updateSprites(int i) {
		if (!DCCrashers.altMode
				&& LevelController.hasFlag(DCCrashers.unlockMask, 16)) {
			animations[14].update(i);
		}
		if (!DCCrashers.altMode
				&& LevelController.hasFlag(DCCrashers.unlockMask, 32)) {
			bonusSprite.update(i);
		}
		animations[12].update(i);
		animations[13].update(i);
	}

	/**
	 * Restarts the launch animation, which drawPlayfield paints over the idle one until it
	 * finishes.
	 */
	public static final void startRoundAnim() {
		animations[13].start(1, false);
	}

	/**
	 * Performs one loading step per call and returns true only at step 12. The order matters: step
	 * 0 supplies spriteData, step 1 loads the level that gives tile sizes, step 2 creates the
	 * player, steps 3 and 4 fill animations, and steps 5 and 9 use all of these.
	 */
	public static final boolean enterState(int step) {
		switch (step) {
		case 0: // '\0'
			// Both operands test the same flag, so this runs only when altMode is false.
			if (!DCCrashers.altMode && !DCCrashers.altMode) {
				LevelScene.cameraMoved = true;
			}
			if (LevelScene.eventCounts == null) {
				LevelScene.eventCounts = new short[34];
			}
			LevelScene.resetStats();
			LevelScene.resetGame();
			speedScale = 200;
			resultCode = 0;
			spriteData = DCCrashers.spriteData;
			stageTimer = 0;
			break;
		case 1: // '\001'
			// Any exception while loading is swallowed, so the level keeps whatever state
			// loadLevel reached; the base data (index 0) is loaded only while collisionParams is
			// still null.
			try {
				if (LevelScene.collisionParams == null) {
					LevelScene.loadLevel(GameScreen.openDataStream(65538), 0,
							true, 0);
					GameScreen.onEvent(4);
				}
				LevelScene.loadLevel(GameScreen.openDataStream(65538),
						DCCrashers.getLevelIndex(), false, 1);
				GameScreen.onEvent(4);
			} catch (Exception _ex) {
			}
			break;
		case 2: // '\002'
			// Velocity scale for moveBall: tileWidth*12<<9, so displacement per dt grows with tile
			// size.
			LevelScene.scrollLimitX = LevelScene.tileWidth * 12 << 9;
			LevelScene.scrollLimitY = LevelScene.tileHeight * 12 << 9;
			flipped = true;
			LevelScene.player = new SpriteAnimation(new short[][] {
					spriteData[59], spriteData[57], spriteData[77],
					spriteData[70], spriteData[46], spriteData[76],
					spriteData[58] }, false);
			break;
		case 3: // '\003'
			if (animations == null) {
				animations = new SpriteAnimation[24];
			}
			animations[1] = new SpriteAnimation(spriteData[60], false);
			if (trampolineSprite == null) {
				// Created once and reused across levels, like ledgeSprite and bonusSprite below.
				trampolineSprite = new SpriteAnimation(SpriteAnimation
						.decodeFrame(327752), false);
			}
			animations[3] = new SpriteAnimation(spriteData[62], false);
			animations[4] = new SpriteAnimation(spriteData[63], false);
			animations[6] = new SpriteAnimation(spriteData[51], false);
			animations[12] = new SpriteAnimation(spriteData[71], true);
			animations[13] = new SpriteAnimation(spriteData[72], false);
			animations[20] = new SpriteAnimation(spriteData[86], false);
			animations[21] = new SpriteAnimation(spriteData[88], false);
			animations[22] = new SpriteAnimation(spriteData[87], false);
			LevelScene.scoreFont = new SpriteAnimation(
					LevelScene.frameTable[35], false);
			if (ledgeSprite == null) {
				ledgeSprite = new SpriteAnimation(spriteData[21], false);
			}
			break;
		case 4: // '\004'
			animations[7] = new SpriteAnimation(spriteData[56], false);
			animations[16] = new SpriteAnimation(spriteData[55], false);
			animations[17] = new SpriteAnimation(spriteData[54], false);
			animations[18] = new SpriteAnimation(spriteData[53], false);
			animations[19] = new SpriteAnimation(spriteData[52], false);
			animations[11] = new SpriteAnimation(spriteData[75], false);
			animations[8] = new SpriteAnimation(spriteData[80], false);
			animations[9] = new SpriteAnimation(spriteData[81], false);
			animations[14] = new SpriteAnimation(spriteData[24], true);
			animations[15] = new SpriteAnimation(spriteData[73], true);
			animations[23] = new SpriteAnimation(spriteData[38], false);
			if (bonusSprite == null) {
				bonusSprite = new SpriteAnimation(SpriteAnimation
						.decodeFrame(393247), true);
			}
			break;
		case 5: // '\005'
			initRound();
			break;
		case 6: // '\006'
			LevelScene.setBackdrop(3);
			break;
		case 7: // '\007'
			LevelScene.loadImages();
			break;
		case 8: // '\b'
			LevelScene.timerSprite = new SpriteAnimation(spriteData[33], false);
			// Pushes the timer sprite to its end state, so in stage 1 it is advanced only if
			// isFinished reports false.
			LevelScene.timerSprite.setElapsed(10000);
			LevelScene.timerSprite.update(1);
			LevelScene.hudFont = new SpriteAnimation(spriteData[20], false);
			LevelScene.coinIcon = new SpriteAnimation(spriteData[79], false);
			LevelScene.heartIcon = new SpriteAnimation(spriteData[34], false);
			LevelScene.bonusIcon = null;
			if (DCCrashers.altMode) {
				LevelScene.loadLabels();
			}
			break;
		case 9: // '\t'
			roundSprite = new SpriteAnimation(spriteData[1], true);
			launched = true;
			roundOver = true;
			bounced = false;
			// Snaps the camera with zero dt so the first frame is already centred on the figure.
			int k = LevelScene.player.x >> 16;
			int l = LevelScene.player.y >> 16;
			LevelScene.updateCamera(0, k - (DCCrashers.screenWidth >> 1), l
					- (DCCrashers.screenHeight >> 1));
			break;
		case 10: // '\n'
			DCCrashers.clearStats();
			LevelScene.totalTime = 0;
			savedScore = LevelScene.maxScore;
			// From level status 2 upward, the HUD target is the hit target instead of maxScore.
			if (DCCrashers.levelStatus[DCCrashers.selectedLevel] >= 2) {
				savedScore = LevelScene.getHitTarget();
			}
			break;
		case 11:
			if (GameScreen.getCurrentText().compareTo("en") != 0
					&& GameScreen.getCurrentText().compareTo("us") != 0
					&& GameScreen.getCurrentText().compareTo("xx") != 0) {
				customText = true;
				customHeader = GameScreen.getText(2);
				customFooter = GameScreen.getText(33);
				cheerText = GameScreen.getText(21);
			} else {
				customText = false;
			}
			LevelScene.cameraMoved = true;
			break;
		case 12: // '\f'
			return true;
		}
		return false;
	}

	/**
	 * Per-frame update; messages and shared sprites advance in every stage before the
	 * stage-specific work.
	 */
	public static final void update(int dt) {
		DCCrashers.updateMessage(dt);
		updateSprites(dt);
		updateSparkSprites(dt);
		switch (stage) {
		default:
			break;
		case 0: // '\0'
			// Stage 0 runs full physics during the 800-unit intro, so the arm and the first
			// respawn already progress under the wipe.
			if (gameMode == 1 || gameMode == 2) {
				updateAim(dt);
			}
			LevelScene.player.update(dt);
			updatePhysics(dt);
			if (DCCrashers.introTime < 800) {
				DCCrashers.introTime += dt;
				break;
			}
			stage = 1;
			break;
		case 1: // '\001'
			if (gameMode == 1 || gameMode == 2) {
				updateAim(dt);
			}
			LevelScene.player.update(dt);
			updatePhysics(dt);
			LevelScene.updateActors(dt);
			int i = LevelScene.player.x >> 16;
			int j = LevelScene.player.y >> 16;
			LevelScene.updateCamera(dt, i - (DCCrashers.screenWidth >> 1), j
					- (DCCrashers.screenHeight >> 1));
			updateEffectSlots(dt);
			LevelScene.updateEffects(dt);
			if (!LevelScene.timerSprite.isFinished()) {
				LevelScene.timerSprite.update(dt);
			}
			break;
		case 2: // '\002'
			roundPanel.update(dt);
			// Either action bit restarts the round; the masks −17 and −513 clear bits 0x10 and
			// 0x200 so one press restarts once. Execution then falls into the stage 3 code for
			// this call even though initRound has set stage 0.
			if ((DCCrashers.action & 0x10) != 0
					|| (DCCrashers.action & 0x200) != 0) {
				GameScreen.resetSoftKeys();
				GameScreen.setSoftKey(9, 0);
				initRound();
				DCCrashers.action &= -17;
				DCCrashers.action &= -513;
			}
			// fall through

		case 3: // '\003'
			// Only stage 3 leaves for state 1002 after 2500; stage 2 stays until input restarts
			// it.
			if (stageTimer < 2500) {
				stageTimer += dt;
			} else if (stage == 3) {
				DCCrashers.enterState(1002);
			}
			roundSprite.update(dt);
			LevelScene.updateEffects(dt);
			updateEffectSlots(dt);
			int i1 = cameraTargetX;
			int k1 = cameraTargetY;
			LevelScene.updateCamera(dt, i1 - (DCCrashers.screenWidth >> 1), k1
					- (DCCrashers.screenHeight >> 1));
			break;
		case 4: // '\004'
			// Builds the end menu once; stage 5 then updates it every frame.
			LevelScene.buildMenu(LevelScene.getHitCount(),
					LevelScene.maxScore, LevelScene.getHitTarget());
			stage = 5;
			LevelScene.menu.reset();
			break;
		case 5: // '\005'
			LevelScene.totalTime += dt;
			// fall through
		case 6:
			LevelScene.levelTime += dt;
			DCCrashers.updateMessage(dt);
			LevelScene.menu.update(dt);
			if (actionPressed) {
				GameScreen.resetSoftKeys();
				DCCrashers.finishLevel(0);
			}
			break;
		}
	}

	/**
	 * One play step. It updates the countdowns, starts or advances the arm swing, moves the
	 * figure, then tests whether the arm tip struck a waiting figure, and then checks for pickup
	 * and bonus contact.
	 */
	private static final void updatePhysics(int dt) {
		if (gameMode == 3) {
			trampolineSprite.update(dt);
		}
		updateCountdowns(dt);
		if (bounceTimer > 0) {
			bounceTimer -= dt;
		}
		// A swing starts only in stage 1, from the resting angle, on a pending press; the press is
		// consumed.
		if (stage == 1 && armAngle == maxAngle << 16 && actionPressed) {
			armSpeed = launchSpeed << 13;
			startRoundAnim();
			actionPressed = false;
			DCCrashers.hideMessage();
		}
		if (bounceTimer <= 0) {
			// armSpeed starts positive and the angle decreases; gravity reduces the speed until
			// the angle climbs back past maxAngle, where it is clamped and stopped.
			armSpeed -= gravity * dt;
			armAngle -= armSpeed * dt;
		}
		if (armAngle >> 16 > maxAngle) {
			armAngle = maxAngle << 16;
			armSpeed = 0;
		}
		LevelScene.playerX = LevelScene.player.x;
		LevelScene.playerY = LevelScene.player.y;
		int oldPlayerX = LevelScene.playerX;
		int oldPlayerY = LevelScene.playerY;
		boolean flag = moveBall(dt);
		int loopCount = 5;
		int oldAnchorX = anchorX;
		int oldAnchorY = anchorY;
		// Tip position for the new angle; the movement since the last step is split into 5
		// sub-steps for the sweep below.
		anchorX = (pivotX >> 16)
				+ (anchorScale * LevelScene.sineValue(-armAngle >> 16) >> 10);
		anchorY = (pivotY >> 16)
				+ (anchorScale * LevelScene.cosValue(-armAngle >> 16) >> 10);
		int dAnchorX = ((anchorX - oldAnchorX) << 16) / loopCount;
		int dAnchorY = ((anchorY - oldAnchorY) << 16) / loopCount;
		// Only while a figure waits, the arm is moving and moveBall did not end the throw. Player
		// and tip are stepped together 5 times, so a fast swing cannot jump past the figure
		// between frames.
		if (!flag && !launched && armAngle != maxAngle << 16) {
			int dX = (LevelScene.player.x - oldPlayerX) / loopCount;
			int dY = (LevelScene.player.y - oldPlayerY) / loopCount;
			for (int z = 0; z < loopCount; z++) {
				// Hit radius is tileSize+halfSize; with tileWidth 16 that is 24, and a hit needs
				// squared distance below 576.
				int keepradius = tileSize + halfSize;
				int cx = oldAnchorX - (oldPlayerX >> 16);
				int cy = oldAnchorY - (oldPlayerY >> 16);
				if (cx * cx + cy * cy < keepradius * keepradius) {
					// On a hit, the figure and tip go back to the sub-step where they touched, the
					// figure gets launch velocity, and the arm pauses for 256 while the facing is
					// set from velX.
					setLaunchVelocity(oldPlayerX, oldPlayerY, oldAnchorX,
							oldAnchorY);
					LevelScene.player.x = oldPlayerX;
					LevelScene.player.y = oldPlayerY;
					anchorX = oldAnchorX;
					anchorY = oldAnchorY;
					launched = true;
					armSpeed = 0;
					if (velX > 0) {
						flipped = false;
						LevelScene.player.setFrame(FRAME_FORWARD, 100000, false);
					} else {
						flipped = true;
						LevelScene.player.setFrame(FRAME_BACKWARD, 100000, false);
					}
					bounceTimer = 256;
					LevelScene.spawnEffect(LevelScene.player.x >> 16,
							LevelScene.player.y >> 16, 9);
					GameScreen.vibrate(250);
					break;
				}
				oldPlayerX += dX;
				oldPlayerY += dY;
				oldAnchorX += dAnchorX >> 16;
				oldAnchorY += dAnchorY >> 16;
			}
		}
		if (!DCCrashers.altMode
				&& LevelController.hasFlag(DCCrashers.unlockMask, 16)) {
			// Pickup contact uses a box of 2*halfSize around the figure and records the catch for
			// the current pendingSpawns index.
			int radi = halfSize << 1;
			if (LevelScene.overlapsSprite((LevelScene.player.x >> 16)
					- halfSize, (LevelScene.player.y >> 16) - halfSize,
					radi, radi, pickupX, pickupY, animations[14])) {
				LevelScene.spawnEffect(pickupX, pickupY, 16);
				caught = true;
				catchTimer = 0;
				LevelScene.solidFlags[LevelScene.pendingSpawns] = true;
			}
		}
		if (!DCCrashers.altMode
				&& LevelController.hasFlag(DCCrashers.unlockMask, 32)) {
			int bonus = 1;
			// Unlock flag 256 doubles the bonus value stored for this throw.
			if (LevelController.hasFlag(DCCrashers.unlockMask, 256)) {
				bonus = 2;
			}
			int radi = halfSize << 1;
			if (LevelScene.overlapsSprite((LevelScene.player.x >> 16)
					- halfSize, (LevelScene.player.y >> 16) - halfSize,
					radi, radi, bonusX, bonusY, bonusSprite)) {
				LevelScene.spawnEffect(bonusX, bonusY, 16);
				caught = true;
				catchTimer = 0;
				LevelScene.scratchBuffer[LevelScene.pendingSpawns] = bonus;
			}
		}
		// While caught, a trail effect spawns at the figure each time catchTimer runs out, then
		// catchTimer is reloaded to 10.
		if (caught) {
			int delay = 10;
			if (catchTimer <= 0) {
				LevelScene.spawnEffect(LevelScene.player.x >> 16,
						LevelScene.player.y >> 16, 15);
				catchTimer = delay;
			} else {
				catchTimer -= dt;
			}
		}
	}

	/**
	 * Redirects the current speed along the line from the arm tip to the figure, scaled by
	 * speedScale/100 (enterState sets 200, doubling it). Mode 3 first replaces the velocity with
	 * (0, 7000).
	 */
	private static final void setLaunchVelocity(int playerX, int playerY, int tipX,
			int tipY) {
		int accel = 8;
		if (gameMode == 3) {
			velX = 0;
			velY = 7000;
		}
		int power = LevelScene.approxDistance(velX, velY) * speedScale / 100;
		int dx = (playerX >> 16) - tipX;
		int dy = (playerY >> 16) - tipY;
		int len = LevelScene.isqrt(dx * dx + dy * dy);
		// Coincident points give len 0; using 1 avoids division by zero, and the normal and the
		// velocity then come out zero.
		if (len == 0) {
			len = 1;
		}
		// Unit direction scaled to 256. Example: dx 3 and dy 4 give len 5, nx 153 and ny 204, so
		// velX = 153*power>>8.
		int nx = (dx << 8) / len;
		int ny = (dy << 8) / len;
		velX = (nx * power) >> 8;
		velY = (ny * power) >> 8;
	}

	private static final void renderOffscreen(Graphics g) {
		// The background is redrawn into the offscreen image only after a camera change is
		// flagged; otherwise the cached image is copied as is.
		if (LevelScene.cameraMoved) {
			LevelScene.drawBackground(LevelScene.offscreenImage.getGraphics());
			LevelScene.cameraMoved = false;
		}
		g.drawImage(LevelScene.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static final void render(Graphics g) {
		switch (stage) {
		default:
			break;
		case 0: // '\0'
		case 1: // '\001'
			renderOffscreen(g);
			drawGround(g);
			drawEffectSlots(g);
			drawPlayfield(g);
			drawScore(g);
			LevelScene.drawEffects(g);
			if (DCCrashers.altMode) {
				LevelScene.drawHud(g, LevelScene.getHitCount(), savedScore,
						true, LevelScene.bonusIcon);
			}
			DCCrashers.paintMessage(g);
			if (stage == 0) {
				// Wipe progress in 256ths: introTime*256/800.
				DCCrashers.paintWipe(g,
						(DCCrashers.introTime << 8) / 800, 1);
			}
			break;
		case 2: // '\002'
		case 3:
			renderOffscreen(g);
			drawGround(g);
			drawEffectSlots(g);
			drawPlayfield(g);
			drawScore(g);
			LevelScene.drawEffects(g);
			if (DCCrashers.altMode) {
				LevelScene.drawHud(g, LevelScene.getHitCount(), savedScore,
						true, LevelScene.bonusIcon);
			}
			if (stage == 2) {
				LevelScene.drawMenuPanel(g, roundPanel, stageTimer);
			} else if (stage == 3) {
				int heightStep = 2048;
				// For the first 2048 units a coloured curtain drops with roundSprite at its edge;
				// the >>11 divides by 2048, so step1y runs from −boundHeight to screenHeight.
				if (stageTimer < heightStep) {
					g.setColor(16225024);
					int f1 = DCCrashers.screenHeight
							+ roundSprite.getBoundHeight();
					int step1y = (f1 * stageTimer >> 11)
							- roundSprite.getBoundHeight();
					if (step1y > 0) {
						g.fillRect(0, 0, DCCrashers.screenWidth, step1y);
					}
					roundSprite
							.paint(g, DCCrashers.screenWidth >> 1, step1y);
				} else {
					// After the drop, the fill colour moves from (247,147,0) toward (255,186,86)
					// over 452 units; at f2 226 green is 147+39*226/452 = 166. stageTimer stops
					// growing at 2500, so f2 ends near 452.
					int f2 = stageTimer - heightStep;
					int f3 = 452;
					int r1 = 247;
					int g1 = 147;
					int b1 = 0;

					int step2r = Math.min(255, r1
							+ ((255 - r1) * f2 / f3));
					int step2g = Math.min(255, g1
							+ ((186 - g1) * f2 / f3));
					int step2b = Math.min(255, b1
							+ ((86 - b1) * f2 / f3));
					g.setColor(step2r, step2g, step2b);
					g.fillRect(0, 0, DCCrashers.screenWidth,
							DCCrashers.screenHeight);
				}
			}
			break;
		case 4: // '\004'
			// Draws the final scene into the offscreen image, which stage 5 reuses as a frozen
			// backdrop behind the menu.
			renderOffscreen(LevelScene.offscreenImage.getGraphics());
			drawGround(LevelScene.offscreenImage.getGraphics());
			drawEffectSlots(LevelScene.offscreenImage.getGraphics());
			drawPlayfield(LevelScene.offscreenImage.getGraphics());
			drawScore(LevelScene.offscreenImage.getGraphics());
			g.drawImage(LevelScene.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case 5: // '\005'
			g.drawImage(LevelScene.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			LevelScene.drawMenuPanelFull(g, LevelScene.menu,
					LevelScene.levelTime, false, true, false);
			DCCrashers.paintMessage(g);
			break;
		}
	}

	/**
	 * Draws the pivot, the aim guide, the waiting queue, optional trampoline, pickups and the
	 * figure, then the arm as layered lines and the rotated tip, and finally any result message.
	 */
	public static final void drawPlayfield(Graphics g) {
		int i = LevelScene.cameraX;
		int j = LevelScene.cameraY;
		int cx = (pivotX >> 16) - i;
		int cy = (pivotY >> 16) - j;
		if (!animations[13].isFinished()) {
			animations[13].paint(g, 0 + cx, cy);
		} else {
			animations[12].paint(g, 0 + cx, cy);
		}
		if (gameMode == 2) {
			drawAimBarAlt(g);
		} else if (gameMode == 1) {
			drawAimBar(g);
		}
		drawSegments(g);
		if (gameMode == 3) {
			trampolineSprite.paint(g, posX - LevelScene.cameraX, baseY
					- LevelScene.cameraY);
		}
		if (!DCCrashers.altMode
				&& LevelController.hasFlag(DCCrashers.unlockMask, 16)) {
			animations[14].paint(g, pickupX - LevelScene.cameraX, pickupY
					- LevelScene.cameraY);
		}
		if (!DCCrashers.altMode
				&& LevelController.hasFlag(DCCrashers.unlockMask, 32)) {
			bonusSprite.paint(g, bonusX - LevelScene.cameraX, bonusY
					- LevelScene.cameraY);
		}
		if (!roundOver) {
			if (gameMode == 1 && !launched) {
				// phaseIndex is folded into a 0..128 triangle, and /19 gives 0..6, so the sequence
				// runs 3..9. Example: 200 folds to 55, giving 2 and sequence 5.
				int idx = phaseIndex;
				if (idx > 128) {
					idx = 255 - idx;
				}
				int frameStep = idx / 19;
				LevelScene.player.setFrame(FRAME_MOVE, 0, false);
				LevelScene.player.setSequenceIndex(frameStep + 3);
			} else if (gameMode == 2 && !launched) {
				// The phase is shifted a quarter turn; the second half shows sequence 0, and the
				// first half shows 1 + ph/22, which is 1..6.
				int ph = (phaseIndex + 64) & 0x000000ff;
				int idx;
				if (ph > 128) {
					idx = 0;
				} else {
					idx = 1 + ph / 22;
				}
				LevelScene.player.setFrame(FRAME_SIDE, 0, false);
				LevelScene.player.setSequenceIndex(idx);
			} else if (launched) {
				// setFrame is called only when the horizontal direction changes, so the flight
				// animation is not restarted every frame.
				if (velX > 0) {
					if (flipped) {
						flipped = false;
						LevelScene.player
								.setFrame(FRAME_FORWARD, 100000, false);
					}
				} else if (!flipped) {
					flipped = true;
					LevelScene.player.setFrame(FRAME_BACKWARD, 100000, false);
				}
			}
			int dx = (LevelScene.player.x >> 16) - i;
			int dy = (LevelScene.player.y >> 16) - j;
			LevelScene.player.paint(g, dx - 0, dy - 0);
		}
		g.setColor(1117966);
		g.drawLine(cx, cy, anchorX - i, anchorY - j);
		g.setColor(4010021);
		g.drawLine(cx - 1, cy, anchorX - i - 1, anchorY - j);
		g.drawLine(cx, cy - 1, anchorX - i, anchorY - j - 1);
		g.setColor(5981741);
		g.drawLine(cx, cy - 2, anchorX - i, anchorY - j - 2);
		g.drawLine(cx, cy - 2, anchorX - i, anchorY - j - 2);
		animations[1].paint(g, cx, cy);
		// Integer angle to degrees, offset by 270, taken mod 360 and made absolute, picking one of
		// 32 tip frames. Example: angle 192 gives 270−270 = 0, so frame 2; angle 64 gives |−180| =
		// 180, so frame 17.
		int degree = (((armAngle >> 16) * 360 >> 8) - 270) % 360;
		degree = Math.abs(degree);
		int rotset = degree / 12 + 2;
		if (rotset < 0)
			rotset = 0;
		if (rotset > 31)
			rotset = 31;
		animations[23].setSequenceIndex(rotset);
		animations[23].paint(g, anchorX - i, anchorY - j);
		// The result text shows while the respawn countdown runs or during the outro, chosen by
		// resultCode; resultCode 0 draws nothing.
		if (!DCCrashers.altMode && (fadeTimer > 0 || stage == 3)) {
			switch (resultCode) {
			case 1: // '\001'
				drawMessage(g, animations[20], customFooter);
				return;

			case 3: // '\003'
				g.setColor(0, 255, 0);
				g.drawString("你失误了!", (GameScreen.getScreenWidth() / 2) - 20,
						GameScreen.getScreenHeight() / 2, Graphics.TOP | Graphics.LEFT);
				return;
			case 2: // '\002'
				g.setColor(0, 255, 0);
				g.drawString("非常好!", (GameScreen.getScreenWidth() / 2) - 20,
						GameScreen.getScreenHeight() / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws the result text just above the pivot, raised by a tile height when font text is used;
	 * the sprite version disappears once its animation finishes.
	 */
	private static final void drawMessage(Graphics g, SpriteAnimation spr,
			String s) {
		int cx1 = (pivotX >> 16) - LevelScene.cameraX;
		int cy1 = (pivotY >> 16) - LevelScene.cameraY
				- (customText ? LevelScene.tileHeight : 0);
		if (customText) {
			DCCrashers.fonts[0].drawString(g, s, cx1, cy1, Graphics.BASELINE | Graphics.HCENTER);
		} else if (!spr.isFinished()) {
			spr.paint(g, cx1, cy1);
		}
	}

	private static final void updateSparkSprites(int i) {
		animations[20].update(i);
		animations[21].update(i);
		animations[22].update(i);
	}

	/**
	 * Called whenever a throw ends, so the next result message animation starts from frame 0.
	 */
	private static final void resetSparkSprites() {
		animations[20].setSequenceIndex(0);
		animations[21].setSequenceIndex(0);
		animations[22].setSequenceIndex(0);
	}

	/**
	 * Draws the swinging guide as dots of animation 11. Each dot's x comes from cubicInterp over
	 * the four coefficients, and its y steps from baseY toward targetY in 15 equal parts; before
	 * launch 3 extra dots are drawn with x held at the last sample.
	 */
	public static final void drawAimBar(Graphics g) {
		int i = LevelScene.cameraX;
		int j = LevelScene.cameraY;
		int halfAnchors = 15;
		int cx1 = posX - i;
		int cy1 = baseY - j;
		int cx2 = targetX - i;
		int cy2 = targetY - j;
		int xIncr = ((cx1 - cx2) << 8) / halfAnchors;
		int yIncr = ((cy1 - cy2) << 8) / halfAnchors;
		int x2_8 = cx1 << 8;
		int y2_8 = cy1 << 8;
		int groundX = posX - i;
		int swingX = targetX - i;
		LevelScene.interpCoeffs[0] = swingX;
		LevelScene.interpCoeffs[1] = groundX;
		LevelScene.interpCoeffs[2] = swingX;
		LevelScene.interpCoeffs[3] = swingX;
		if (!launched) {
			// Before launch the first control point is moved halfway toward the platform, and the
			// last is bent by a cosine of the phase, scaled by the fade progress
			// (700−fadeTimer)/700.
			LevelScene.interpCoeffs[0] = LevelScene.interpCoeffs[0] + groundX;
			LevelScene.interpCoeffs[0] = LevelScene.interpCoeffs[0] >> 1;
			int j1 = 700;
			int l1 = LevelScene.cosValue(angle >> 1 & 0x000000ff);
			int vv = 25 + ((50 * l1) >> 10);
			LevelScene.interpCoeffs[3] = swingX - vv * (700 - fadeTimer) / 700;
		}
		int extra = launched ? 0 : 3;
		for (int k2 = 0; k2 < halfAnchors + extra; k2++) {
			int k3 = k2;
			if (!launched) {
				k3 = Math.min(k2, 15);
			}
			// k3<<12>>4 equals k3*256, the sample position passed to cubicInterp.
			int l3 = LevelScene.cubicInterp(k3 << 12 >> 4);
			y2_8 -= yIncr;
			animations[11].paint(g, (l3), (y2_8) >> 8);
		}

	}

	/**
	 * Vertical variant of the guide: every x coefficient is posX, so only the bend on the last
	 * control point moves the dots sideways, tripled before launch.
	 */
	public static final void drawAimBarAlt(Graphics g) {
		int i = LevelScene.cameraX;
		int j = LevelScene.cameraY;
		int halfAnchors = 15;
		int cx1 = posX - i;
		int cy1 = baseY - j;
		int cx2 = posX - i;
		int cy2 = targetY - j;
		int xIncr = ((cx1 - cx2) << 8) / halfAnchors;
		int yIncr = ((cy1 - cy2) << 8) / halfAnchors;
		int x2_8 = cx1 << 8;
		int y2_8 = cy1 << 8;
		int ex1 = posX - i;
		int ey1 = posX - i;
		int ex2 = posX - i;
		int mult = 1;
		LevelScene.interpCoeffs[0] = ex1;
		LevelScene.interpCoeffs[1] = ey1;
		LevelScene.interpCoeffs[2] = ex2;
		LevelScene.interpCoeffs[3] = ex2;
		if (!launched) {
			mult = 3;
		}
		LevelScene.interpCoeffs[0] = ex1 + ey1;
		LevelScene.interpCoeffs[0] = LevelScene.interpCoeffs[0] >> 1;
		int j1 = 700;
		int l1 = LevelScene.cosValue(angle >> 1 & 0x000000ff);
		int vv = 7 + ((13 * mult * l1) >> 10);
		LevelScene.interpCoeffs[3] = cx2 - vv * (700 - fadeTimer) / 700;
		for (int k2 = 0; k2 < halfAnchors; k2++) {
			int k3 = k2;
			if (!launched) {
				k3 = Math.min(k2, 15);
			}
			int l3 = LevelScene.cubicInterp(k3 << 12 >> 4);
			y2_8 -= yIncr;
			animations[11].paint(g, (l3), (y2_8) >> 8);
		}

	}

	/**
	 * Before launch in mode 1 the figure is pinned to the aim target, and in mode 2 only its
	 * height is pinned. The velocity is reset to (0, 7000) so setLaunchVelocity has a non-zero
	 * speed to redirect; true tells moveBall to skip displacement.
	 */
	private static final boolean applyLock(int i) {
		if (gameMode == 1) {
			if (!launched) {
				LevelScene.player.x = targetX << 16;
				LevelScene.player.y = targetY << 16;
				velX = 0;
				velY = 7000;
				return true;
			}
		} else if (gameMode == 2 && !launched) {
			LevelScene.player.y = targetY << 16;
			velX = 0;
			velY = 7000;
			return true;
		}
		return false;
	}

	/**
	 * Moves the aim target around an ellipse centred two tile heights below the platform.
	 * Half-width is 1.5 tiles and half-height 1 tile, both times amplitude/100; with tileWidth 16
	 * and amplitude 100 these are 24 and 16 pixels.
	 */
	public static final void updateAim(int dt) {
		angle += dt;
		int k1 = amplitude;
		int l1 = frequency;
		int span = (LevelScene.tileWidth >> 1) * 3 * k1 / 100;
		int rad = LevelScene.tileWidth * k1 / 100;
		// The phase is angle*frequency/100 wrapped to 0..255, the table range of sineValue and
		// cosValue.
		phaseIndex = (angle * l1 / 100) & 0x000000ff;
		int ph = phaseIndex;
		int hh = LevelScene.tileHeight * 2;
		int c1 = LevelScene.cosValue(ph);
		targetX = posX + (span * c1 >> 10);
		int sy = rad * LevelScene.sineValue(ph) >> 10;
		// Mode 1 mirrors the upper half of the path, so the target never rises above the centre
		// line.
		if (gameMode == 1 && sy < 0) {
			sy = -sy;
		}
		targetY = baseY + hh + sy;
	}

	/**
	 * Allocated on first use and then zeroed; a zero direction code marks each of the 20 slots
	 * free.
	 */
	private static final void clearEffects() {
		if (effectSlots == null) {
			effectSlots = new int[80];
		}
		for (int i1 = 0; i1 < 80; i1++) {
			effectSlots[i1] = 0;
		}
	}

	/**
	 * Moves only debris with horizontal direction codes 2 or 6. The speed field grows by 4*dt and
	 * is held at 10000 between 10000 and 80000. It resets to 0 at or below the platform row and
	 * jumps to 160000 over an empty in-map tile; exactly 160000 matches neither branch, so that
	 * speed stays constant. Slots below the world are cleared.
	 */
	private static final void updateEffectSlots(int i) {
		for (int i2 = 0; i2 < 20; i2++) {
			int base = i2 * 4;
			if (effectSlots[base + 2] != 0) {
				int code = (effectSlots[base + 2] - 1) % 8; // direction code
				// encoding
				if (code == 2 || code == 6) {
					// degrees 0 or 180
					effectSlots[base + 3] += i << 2;
					if (effectSlots[base + 3] > 10000
							&& effectSlots[base + 3] < 80000) {
						effectSlots[base + 3] = 10000;
					}
					if (effectSlots[base + 3] < 160000) {
						int c1 = (effectSlots[base + 0] >> 16)
								/ LevelScene.tileWidth;
						int c2 = (effectSlots[base + 1] >> 16)
								/ LevelScene.tileHeight;
						if (c2 >= baseY / LevelScene.tileHeight) {
							effectSlots[base + 3] = 0;
						}
						if (c1 >= 1 && c1 < LevelScene.mapCols - 1 && c2 >= 0
								&& c2 < LevelScene.mapRows
								&& isEmptyTile(LevelScene.getTileAt(c1, c2))) {
							effectSlots[base + 3] = 160000;
						}
					} else if (effectSlots[base + 3] > 160000) {
						effectSlots[base + 3] += i * 30;
					}
					effectSlots[base + 1] += (effectSlots[base + 3] >> 4) * i;
					if (effectSlots[base + 1] >> 16 > LevelScene.worldHeight) {
						for (int i5 = 0; i5 < 4; i5++) {
							effectSlots[base + i5] = 0;
						}

					}
				}
			}
		}
	}

	private static final void drawEffectSlots(Graphics g) {
		for (int i1 = 0; i1 < 20; i1++) {
			int base = 4 * i1;
			int cx1 = (effectSlots[base + 0] >> 16) - LevelScene.cameraX;
			int cy1 = (effectSlots[base + 1] >> 16) - LevelScene.cameraY;
			int code = effectSlots[base + 2];
			if (code != 0) {
				// The low three bits of code−1 are the direction frame, and the higher part
				// selects animation 3 or 4.
				int frame = (code - 1) & 0x00000007;
				int group = (code - 1) / 8;
				animations[3 + group].setSequenceIndex(frame);
				animations[3 + group].paint(g, cx1, cy1);
			}
		}
	}

	/**
	 * Fills the first free slot; when all 20 are in use, nothing is spawned. The knockback pair is
	 * matched against eight directions (±256 on an axis, ±160/±200 on diagonals), and any other
	 * pair falls back to direction 0.
	 */
	private static final void spawnEffectSlot(int col, int row, int dir1,
			int dir2) {
		for (int i5 = 0; i5 < 20; i5++) {
			int base = i5 * 4;
			if (effectSlots[base + 2] == 0) {
				effectSlots[base + 0] = col << 16;
				effectSlots[base + 1] = row << 16;
				effectSlots[base + 3] = 0;
				int i7 = 200;
				int i8 = '\240';
				int i9 = 0;
				if (dir1 == 0 && dir2 == 256) {
					i9 = 0;
				} else if (dir1 == -i8 && dir2 == i7) {
					i9 = 1;
				} else if (dir1 == -256 && dir2 == 0) {
					i9 = 2;
				} else if (dir1 == -i8 && dir2 == -i7) {
					i9 = 3;
				} else if (dir1 == 0 && dir2 == -256) {
					i9 = 4;
				} else if (dir1 == i8 && dir2 == -i7) {
					i9 = 5;
				} else if (dir1 == 256 && dir2 == 0) {
					i9 = 6;
				} else if (dir1 == i8 && dir2 == i7) {
					i9 = 7;
				}
				// Direction 0 always uses group 0; the others add 8 times nextRandom(2) to choose
				// the debris animation group.
				if (i9 == 0) {
					effectSlots[base + 2] = (short) (i9 + 1);
				} else {
					effectSlots[base + 2] = (short) (i9 + 1 + LevelScene
							.nextRandom(2) * 8);
				}
				return;
			}
		}

	}

	/**
	 * Maps spriteIndex 0..4 to animation slots 17, 18, 19, 7 and 16; any other value gives −1.
	 */
	private static final int currentSpriteIndex() {
		if (spriteIndex == 0) {
			return 17;
		}
		if (spriteIndex == 1) {
			return 18;
		}
		if (spriteIndex == 2) {
			return 19;
		}
		if (spriteIndex == 3) {
			return 7;
		}
		return spriteIndex != 4 ? -1 : 16;
	}

	/**
	 * Cycles the idle animations after 2000 units without activity and advances to the next one
	 * each time one finishes. It also runs both countdowns, which keep the idle animations reset,
	 * and performs the respawn when fadeTimer drops below zero.
	 */
	private static void updateCountdowns(int dt) {
		if (!DCCrashers.altMode) {
			idleTimer += dt;
			if (idleTimer > 2000) {
				animations[currentSpriteIndex()].update(dt);
			}
			if (animations[currentSpriteIndex()].isFinished()) {
				idleTimer = 0;
				animations[currentSpriteIndex()].setSequenceIndex(0);
				spriteIndex++;
				if (spriteIndex > 4) {
					spriteIndex = 0;
				}
				animations[currentSpriteIndex()].setSequenceIndex(0);
			}
		}
		if (flashTimer >= 0) {
			idleTimer = 0;
			animations[currentSpriteIndex()].setSequenceIndex(0);
			flashTimer -= dt;
		}
		if (fadeTimer >= 0) {
			idleTimer = 0;
			animations[currentSpriteIndex()].setSequenceIndex(0);
			fadeTimer -= dt;
			if (fadeTimer < 0) {
				LevelScene.player.x = posX << 16;
				// The figure is placed at posX with its bottom on baseY; the shift applies to the
				// whole difference.
				LevelScene.player.y = baseY
						- (LevelScene.player.getBoundHeight() >> 1) << 16;
				velX = 0;
				// Vertical start speed is (frequency ± random up to |amplitude|)<<5; with
				// frequency 100 and no random part this is 3200.
				int rnd = LevelScene.nextRandom(Math.abs(amplitude));
				if (amplitude < 0) {
					rnd = -rnd;
				}
				velY = frequency + rnd << 5;
				launched = false;
				roundOver = false;
				bounced = false;
				if (gameMode == 1) {
					LevelScene.player.setFrame(FRAME_MOVE, -1, false);
				} else {
					LevelScene.player.setFrame(FRAME_IDLE, 0, false);
				}
				flashTimer = 750;
				caught = false;
				// Only a throw that finishFound counted spends one, and that first counted respawn
				// also ends the firstRound clamp.
				if (friendUsed) {
					friendsLeft--;
					friendUsed = false;
					if (firstRound) {
						firstRound = false;
					}
				}
			}
		}
	}

	/**
	 * Tiles ledge segments (frame 1) leftward from one width left of the platform until past the
	 * screen's left edge, then draws the edge piece (frame 0) at posX; mode 3 has no ledge.
	 */
	private static final void drawGround(Graphics g) {
		if (gameMode == 3) {
			return;
		}
		int i = ledgeSprite.getBoundWidth();
		int j = posX - LevelScene.cameraX - i;
		int halfWidth = i;
		int k = j / halfWidth + 2;
		int l = baseY - LevelScene.cameraY;
		ledgeSprite.setSequenceIndex(1);
		for (int i1 = 0; i1 < k; i1++) {
			ledgeSprite.paint(g, j, l);
			j -= halfWidth;
		}

		ledgeSprite.setSequenceIndex(0);
		ledgeSprite.paint(g, posX - LevelScene.cameraX, l);
	}

	/**
	 * Draws the queue of waiting figures left of the platform, spaced 1.5 tile widths apart and
	 * capped at the ones on screen and at friendsLeft. It also draws the next figure moving to the
	 * launch point and a newcomer walking in from the left.
	 */
	private static void drawSegments(Graphics g) {
		int c7 = 30 * LevelScene.tileWidth / 20;
		int i = friendsLeft;
		int k = Math.min((posX - LevelScene.cameraX) / c7 + 2, i);
		int l = 0;
		// In modes 1 and 2 the next figure moves from above the platform to the aim target as
		// fadeTimer runs from 700 to 0. Its frame 2 − fadeTimer/234 goes 0 to 2, and the queue
		// then starts at index 1.
		if ((gameMode == 1 || gameMode == 2) && fadeTimer >= 0) {
			l = 1;
			int i1;
			int j1;
			int k1;
			int l1;
			if (gameMode == 3) {
				i1 = posX - LevelScene.cameraX;
				j1 = baseY - LevelScene.cameraY;
				k1 = i1;
				l1 = j1 - 10;
			} else {
				k1 = gameMode == 2 ? posX - LevelScene.cameraX
						: targetX - LevelScene.cameraX;
				l1 = targetY - LevelScene.cameraY;
				i1 = posX - LevelScene.cameraX;
				j1 = baseY - LevelScene.cameraY - 22;
			}
			byte byte0 = 0;
			byte byte1 = 3;
			int i2 = 2 - fadeTimer / 234;
			int j2 = k1 + (i1 - k1) * fadeTimer / 700;
			int k2 = l1 + (j1 - l1) * fadeTimer / 700;
			LevelScene.player.setFrame(FRAME_OVERLAY, 1, false);
			LevelScene.player.setSequenceIndex(i2);
			LevelScene.player.paint(g, j2, k2);
		}
		int j = 0;
		byte byte2 = 1;
		byte byte3 = 0;
		int l2 = 0;
		int i3 = 0;
		int j3 = 0;
		// After a respawn the queue slides right by one spacing: offset flashTimer*c7/750 shrinks
		// to 0 while walking frames flashTimer/126 (0..5) play.
		if (flashTimer >= 0) {
			int k3 = 6;
			j3 = flashTimer / 126;
			l2 = flashTimer * c7 / 750;
			byte3 = 1;
			k3 = 6;
			j3 = flashTimer / 126;
		}
		for (int l3 = l; l3 < k + j; l3++) {
			int i4 = 0 + (posX - l3 * c7) - l2
					- LevelScene.cameraX;
			if (gameMode == 1 || gameMode == 2) {
				i4 -= 8;
			}
			int j4 = baseY - LevelScene.cameraY;
			switch (byte3) {
			case 0: // '\0'
				// Every third queue member, counted with friendsLeft added, plays the current idle
				// animation once 2000 units pass without activity.
				if ((l3 + i) % 3 == 0 && idleTimer > 2000) {
					animations[currentSpriteIndex()].paint(g, i4, j4);
				} else {
					animations[6].paint(g, i4, j4);
				}
				break;

			case 1: // '\001'
				animations[15].setSequenceIndex(j3);
				animations[15].paint(g, i4, j4);
				break;
			}
		}

		// When the last throw was not counted, a figure walks from one spacing past the screen's
		// left edge to the queue's tail over the 700 countdown.
		if (fadeTimer >= 0 && !friendUsed) {
			int k4 = baseY - LevelScene.cameraY;
			int l4 = LevelScene.cameraX - c7;
			int k5 = posX - k * c7 - l2;
			if (k5 > l4) {
				k5 = k5 - (k5 - l4) * fadeTimer / 700;
				k5 -= LevelScene.cameraX;
				LevelScene.player.setFrame(FRAME_HOOK, 1, false);
				LevelScene.player.paint(g, k5, k4 - 8);
			}
		}
	}

	/**
	 * Draws friendsLeft as an icon with one or two digits, placed by mode. Example: 12 draws 1 at
	 * cx − w/2 and 2 at cx + w/2, where w is the digit width.
	 */
	private static final void drawScore(Graphics g) {
		int i = friendsLeft;
		int dx1;
		int dy1;
		if (gameMode == 0) {
			dx1 = -LevelScene.tileWidth;
			dy1 = 4;
		} else if (gameMode == 3) {
			dx1 = 75;
			dy1 = -36;
		} else {
			dx1 = -(LevelScene.tileWidth << 1);
			dy1 = 4;
		}
		int cx = dx1 + posX - LevelScene.cameraX;
		int cy = dy1 + baseY - LevelScene.cameraY;
		animations[8].paint(g, cx, cy);
		int dx2 = 0;
		SpriteAnimation spr = animations[9];
		if (i >= 10) {
			dx2 = spr.getBoundWidth() >> 1;
			spr.setSequenceIndex(i / 10);
			spr.paint(g, cx - dx2, cy);
		}
		spr.setSequenceIndex(i % 10);
		spr.paint(g, cx + dx2, cy);
	}

	/**
	 * In alt mode, the round ends as soon as the hit count equals the hit target.
	 */
	public static final boolean checkRoundWon() {
		if (DCCrashers.altMode
				&& LevelScene.getHitTarget() == LevelScene.getHitCount()) {
			stage = 4;
			return true;
		}
		return false;
	}

	/**
	 * tile must be a row index of tileInfo; any other value throws ArrayIndexOutOfBoundsException,
	 * as in the two accessors below.
	 */
	public static int getTileType(int tile) {
		return tileInfo[tile][0];
	}

	public static int getTileParamA(int tile) {
		return tileInfo[tile][1];
	}

	public static int getTileParamB(int tile) {
		return tileInfo[tile][2];
	}

	public static boolean isEmptyTile(int index) {
		if (tileInfo != null) {
			int type = tileInfo[index][0];
			return type == 0;
		} else {
			return index == emptyTile;
		}
	}

	/**
	 * Types 2, 3, 4 and 5 count as special; 0 and 1 do not.
	 */
	public static boolean isSpecialTile(int index) {
		int type = tileInfo[index][0];
		if (type == 2 || type == 3 || type == 4 || type == 5) {
			return true;
		}
		return false;
	}

}
