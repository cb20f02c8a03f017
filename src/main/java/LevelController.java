/*
 * Drives one level of a launch-and-bounce stage through a state machine in the static `mode`
 * field. `runStage` is called with stage numbers 0 to 12 to load and prepare the level step by
 * step. After that, `update` and `render` are called each frame and branch on `mode`: intro camera
 * sweep (8), play (1), hero camera (5), result check (2), tally animation (7 then 3), and the
 * post-level menu (6). During play, `updateState` and `updatePhysics` move the player in 16.16
 * fixed point through launch, flight, bounce, spin and death phases held in `LevelScene.phase`.
 * `startRound` and `checkFinished` end or restart rounds. All state is static and shared with
 * `LevelScene` and `DCCrashers`.
 */
import javax.microedition.lcdui.Graphics;

public class LevelController
{
    /**
     * Returns flags with every bit of mask set; e.g. 0x10 combined with 0x01 gives 0x11.
     */
    public static final int combineFlags(int flags, int mask)
    {
        return flags | mask;
    }

    /**
     * True when any bit of mask is set in flags, not only when all of them are; e.g. hasFlag(0x11,
     * 0x30) is true.
     */
    public static final boolean hasFlag(int flags, int mask)
    {
        return (flags & mask) != 0;
    }

    /**
     * Runs one numbered loading step, so loading can be spread over several frames, and only stage
     * 12 returns true. Any other stage number, including unlisted ones, returns false. Later
     * stages read objects built by earlier ones: stage 8 needs the player from stage 4, and stage
     * 10 ends by switching `mode` to the intro sweep.
     */
    public static boolean runStage(int stage)
    {
        boolean skipFlush = false;
        if (stage == 0)
        {
            // The event count table is allocated once and kept for later levels; resetStats runs
            // on every load.
            if (LevelScene.eventCounts == null)
                LevelScene.eventCounts = new short[34];
            LevelScene.resetStats();
            // The starting camera point is the right edge of the world; stage 9 sweeps from here
            // back to the spawn. E.g. a 720 px world on a 240 px screen gives scrollX 480.
            scrollX = LevelScene.worldWidth - DCCrashers.screenWidth;
            scrollY = 0;
        }
        else
        if (stage == 1)
        {
            LevelScene.resetGame();
        }
        else
        if (stage == 2) 
        {
            try
            {
                LevelScene.loadLevel(GameScreen.openDataStream(65538), DCCrashers.getLevelIndex(), false, 2);
                // Clears cache bit 4 (1 << 2) after the level stream has been read.
                GameScreen.clearCacheFlags(1 << 2);
            }
            catch (Exception ex)
            {
            }

        }
        else
        if (stage == 3)
        {
        }
        else
        if (stage == 4)
        {
            // Ten animation sequences taken from the shared frame table; the sequence index passed
            // to setFrame elsewhere selects among them in this order.
            LevelScene.player = new SpriteAnimation(new short[][]{
                    LevelScene.frameTable[0x28],
                    LevelScene.frameTable[0x29],
                    LevelScene.frameTable[0x2A],
                    LevelScene.frameTable[0x2B],
                    LevelScene.frameTable[0x2C],
                    LevelScene.frameTable[0x2D],
                    LevelScene.frameTable[0x2E],
                    LevelScene.frameTable[0x4E],
                    LevelScene.frameTable[0x2F],
                    LevelScene.frameTable[0x30],
            }, false);

            // The companion uses the same ten-slot layout as the player, so every setFrame call on
            // the player is mirrored on it.
            LevelScene.companion = new SpriteAnimation(SpriteAnimation.decodeFrames(new int[]{
                0x6004D,
                0x6004A,
                0x60048,
                0x6002D,
                0x6003C,
                0x60035,
                0x60047,
                0x6002A,
                0x60043,
                0x60046,
            }), false);


            // The font survives across levels because it is only built when still null.
            if (font == null)
                font = new SpriteAnimation(SpriteAnimation.decodeFrame(393265), true);
        }
        else
        if (stage == 5)
        {
            // Only slots 2, 3, 5, 8 and 9 are filled here; renderHud uses 2 and 3, and the spin
            // drawing uses 8 and 9.
            sprites = new SpriteAnimation[12];
            LevelScene.scoreFont = new SpriteAnimation(LevelScene.frameTable[0x23], false);


            sprites[2] = new SpriteAnimation(LevelScene.frameTable[0x50], false);
            sprites[3] = new SpriteAnimation(LevelScene.frameTable[0x51], false);
            sprites[5] = new SpriteAnimation(LevelScene.frameTable[0x69], false);

            LevelScene.timerSprite = new SpriteAnimation(LevelScene.frameTable[0x21], false);
            LevelScene.timerSprite.setElapsed(10000);
            LevelScene.timerSprite.update(1);

            LevelScene.bonusIcon = new SpriteAnimation(LevelScene.frameTable[0x1B], false);




            LevelScene.hudFont = new SpriteAnimation(LevelScene.frameTable[0x14], false);

            // Coin and heart icons are kept from an earlier load if they already exist.
            if (LevelScene.coinIcon == null)
                LevelScene.coinIcon = new SpriteAnimation(LevelScene.frameTable[0x4F], false);
            if (LevelScene.heartIcon == null)
                LevelScene.heartIcon = new SpriteAnimation(LevelScene.frameTable[0x22], false);

            sprites[8] = new SpriteAnimation(LevelScene.frameTable[0x25], false);
            sprites[9] = new SpriteAnimation(LevelScene.frameTable[0x24], false);

        }
        else if (stage == 6)
        {
            LevelScene.initTitle();
            LevelScene.buildMenuPanel();

        }
        else if (stage == 7)
        {
            // Parallax layers are built only for side view or when the level's backdrop type
            // (column 3 of tileProps) is 2.
            if (DCCrashers.hasSideView || LevelScene.tileProps[DCCrashers.selectedLevel][3] == 2)
                LevelScene.initLayers();
        }
        else if (stage == 8)
        {
            // Per-millisecond movement scale in the 16.16 units used by updatePhysics. E.g.
            // tileWidth 16 gives 16*12 << 9 = 98304, and a 50 ms frame then multiplies velocity by
            // 98304*50 >> 16 = 75.
            LevelScene.scrollLimitX = LevelScene.tileWidth * 12 << 9;
            LevelScene.scrollLimitY = LevelScene.tileHeight * 12 << 9;

            LevelScene.setBackdrop(LevelScene.tileProps[DCCrashers.selectedLevel][3]);
            // startRound(true) runs before mode reaches 1, so its first branch is skipped and a
            // full round reset happens; restart=true still decrements counter once here.
            startRound(true);
            LevelScene.resetCamera();
        }
        else
        if (stage == 9)
        {
            // Sweep time is 1000 ms per 4 tiles of distance. E.g. if approxDistance(480, 0) gives
            // about 480 and tileWidth is 16, duration is 1000*480/64 = 7500 ms.
            int duration = 1000 * LevelScene.approxDistance(scrollX, scrollY) / (LevelScene.tileWidth * 4);

            LevelScene.cameraX = scrollX;
            LevelScene.cameraY = scrollY;
            // With the camera placed at the far point, updateCamera tweens it back to the spawn
            // over that duration.
            updateCamera(duration);

            messagePending = false;
        }
        else if (stage == 10) 
        {
            // Each first-time hint is shown once: the achievement slot is set before showMessage.
            // Only the first hint is displayed at once; a later one replaces any queued one.
            deferredMessage = false;
            pendingText = null;
            messageShown = false;
            if (!DCCrashers.achievements[2])
            {
                DCCrashers.achievements[2] = true;
                showMessage(GameScreen.getText(74));
            }

            if (!DCCrashers.achievements[29] && DCCrashers.hookActive)
            {
                DCCrashers.achievements[29] = true;
                showMessage(GameScreen.getText(91));
            }

            if (!DCCrashers.achievements[31] && LevelScene.hasSpecialTile)
            {
                DCCrashers.achievements[31] = true;
                showMessage(GameScreen.getText(88));
            }

            if (!DCCrashers.achievements[16] && hasFlag(DCCrashers.unlockMask, 0x10))
            {
                DCCrashers.achievements[16] = true;
                showMessage(GameScreen.getText(84));
            }


            if (!DCCrashers.achievements[17] && hasFlag(DCCrashers.unlockMask, 0x08))
            {
                DCCrashers.achievements[17] = true;
                showMessage(GameScreen.getText(85));
            }


            if (!DCCrashers.achievements[18] && hasFlag(DCCrashers.unlockMask, 0x01))
            {
                DCCrashers.achievements[18] = true;
                showMessage(GameScreen.getText(86));
            }

            if (!DCCrashers.achievements[19] && hasFlag(DCCrashers.unlockMask, 0x40))
            {
                DCCrashers.achievements[19] = true;
                showMessage(GameScreen.getText(87));
            }

            if (!DCCrashers.achievements[9] && hasFlag(DCCrashers.unlockMask, 0x20))
            {
                DCCrashers.achievements[9] = true;

                // This hint must stay up until the player spins. If nothing is showing yet it
                // becomes pending at once; otherwise deferredMessage makes it pending when
                // updatePhysics later shows the queued text.
                if (!messageShown)
                    messagePending = true;
                else
                    deferredMessage = true;

                showMessage(GameScreen.getText(76));
            }

            // Resets the intro clock that update and render use for the 900 ms wipe in mode 8.
            DCCrashers.introTime = 0;
            mode = 8;
        }
        else if (stage == 11)
        {
            LevelScene.totalTime = 0;
            LevelScene.levelTime = 0;
            transitionProgress = 0;
            // The HUD target is the level's maxScore on early attempts, and the pickup target once
            // the level status is 2 or higher.
            targetValue = LevelScene.maxScore;
            if (DCCrashers.levelStatus[DCCrashers.selectedLevel] >= 2)
                targetValue = LevelScene.getPickupTarget();

        }
        else if (stage == 12)
            skipFlush = true;

        return skipFlush;
    }
    public static final void showMessage(String text)
    {
        // Only one message is shown at a time. While one is up, the new text is only stored, and a
        // second call overwrites the stored text, so only the latest queued text is ever shown.
        if (!messageShown)
        {
            DCCrashers.setMessageText(text);
            DCCrashers.showMessage();
            messageShown = true;
        }
        else
        {
            pendingText = text;
        }
    }
    // 시작 위치 기준으로 카메라를 이동시킨다
    private static final void updateCamera(int duration)
    {
        int startX = LevelScene.spawnX >> 16;
        int startY = LevelScene.spawnY >> 16;

        LevelScene.viewOffsetX = DCCrashers.screenWidth >> 3;
        LevelScene.viewOffsetY = DCCrashers.screenHeight >> 3;

        LevelScene.startCameraTween(startX - LevelScene.viewOffsetX, startY - LevelScene.viewOffsetY, duration);
    }

    public static final void render(Graphics graphics)
    {
        System.out.println(new StringBuffer().append("smLevelMode :").append(mode).toString());

        // Modes 6, 7, 3, 8, 1 and 5 draw to the screen directly; mode 2 draws the scene once into
        // the offscreen image so the tally screens can reuse it. Any other mode value draws
        // nothing.
        switch (mode)
        {
            case 6:
                LevelScene.drawBackground(graphics);
                LevelScene.drawActors(graphics);
                renderPlayer(graphics);
                LevelScene.drawEffects(graphics);

                if (LevelScene.tileProps[DCCrashers.selectedLevel][3] != 2)
                {
                    if (DCCrashers.hasSideView)
                        LevelScene.drawCloudLayer(graphics, false);
                    else
                        LevelScene.drawOverlay(graphics, DCCrashers.animTime);
                }

                // The level time passed here is advanced only by mode 6 in update.
                LevelScene.drawMenuFrame(graphics, LevelScene.levelTime);

                break;
            case 7:
            {
                LevelScene.drawBackground(graphics);
                LevelScene.drawActors(graphics);
                renderPlayer(graphics);
                LevelScene.drawEffects(graphics);

                int fadeEnd = 2048;
                // transitionProgress counts milliseconds; after 2048 ms the slide-in is complete
                // and the next update runs the tally screen in mode 3.
                if (transitionProgress >= 2048)
                    mode = 3;

                graphics.setColor(0xF79300);

                int width0 = DCCrashers.screenWidth >> 1;
                // The filled band grows from above the top to the full screen over 2048 ms. For a
                // 40 px sprite on a 320 px screen at 1024 ms: (360*1024 >> 11) - 40 = 140 px. At 0
                // ms the value is -40, so the sprite starts fully above the screen.
                int height0 = ((RaceGame.roundSprite.getBoundHeight() + DCCrashers.screenHeight) * transitionProgress >> 11) - RaceGame.roundSprite.getBoundHeight();


                // A negative height means the band has not reached the screen yet, so the
                // rectangle is skipped and only the sprite is painted.
                if(height0 > 0)
                    graphics.fillRect(0, 0, 
                                  DCCrashers.screenWidth, height0);

                RaceGame.roundSprite.paint(graphics, width0, height0);

                break;
            }
            case 2:
                // The scene is drawn to the offscreen image, not the screen graphics, and then
                // copied in one drawImage call.
                LevelScene.drawBackground(LevelScene.offscreenImage.getGraphics());
                LevelScene.drawActors(LevelScene.offscreenImage.getGraphics());
                renderPlayer(LevelScene.offscreenImage.getGraphics());
                LevelScene.drawEffects(LevelScene.offscreenImage.getGraphics());

                graphics.drawImage(LevelScene.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;

            case 3:
            {
                int pickupCount = LevelScene.getPickupCount();
                int maxScore = LevelScene.maxScore;
                int playerScore = LevelScene.getPickupTarget();

                LevelScene.drawTitle(graphics, pickupCount, maxScore, playerScore);

                int fadeEnd = 2048;
                if (LevelScene.totalTime < fadeEnd)
                {
                    if (LevelScene.totalTime < 2048)
                    {
                        graphics.setColor(0xF79300);

                        int width0 = DCCrashers.screenWidth >> 1;
                        // Mirror of the mode 7 slide: using 2048 - totalTime makes the band
                        // retract upward as totalTime grows.
                        int height0 = ((RaceGame.roundSprite.getBoundHeight() + DCCrashers.screenHeight) * (2048 - LevelScene.totalTime) >> 11) - RaceGame.roundSprite.getBoundHeight();


                        if(height0 > 0)
                            graphics.fillRect(0, 0, 
                                        DCCrashers.screenWidth, height0);

                        RaceGame.roundSprite.paint(graphics, width0, height0);
                    }
                    else
                    {
                        mode = 3;
                    }
                }
                break;
            }
            case 8:
                LevelScene.drawBackground(graphics);
                LevelScene.drawActors(graphics);
                // No player is drawn during the intro sweep; only the world and the HUD are drawn.
                LevelScene.drawEffects(graphics);

                if (LevelScene.tileProps[DCCrashers.selectedLevel][3] != 2)
                {
                    if(DCCrashers.hasSideView)
                        LevelScene.drawCloudLayer(graphics,false);
                    else
                    LevelScene.drawOverlay(graphics, DCCrashers.animTime);
                }

                renderHud(graphics);

                if (DCCrashers.introTime < 900)
                    DCCrashers.paintWipe(graphics, (DCCrashers.introTime << 8) / 900,  3);

                break;
            case 1:
                LevelScene.drawBackground(graphics);
                LevelScene.drawActors(graphics);
                renderPlayer(graphics);
                LevelScene.drawEffects(graphics);

                if(LevelScene.tileProps[DCCrashers.selectedLevel][3] != 2)
                {
                    if (DCCrashers.hasSideView)
                        LevelScene.drawCloudLayer(graphics, false);
                    else
                        LevelScene.drawOverlay(graphics, DCCrashers.animTime);
                }

                renderHud(graphics);
                // Only normal play (mode 1) draws the message box on top of the HUD.
                DCCrashers.paintMessage(graphics);

                break;
            case 5:
                LevelScene.drawBackground(graphics);
                LevelScene.drawActors(graphics);
                renderPlayer(graphics);

                LevelScene.drawEffects(graphics);

                if (LevelScene.tileProps[DCCrashers.selectedLevel][3] != 2)
                {
                    if(DCCrashers.hasSideView)
                        LevelScene.drawCloudLayer(graphics,false);
                    else
                        LevelScene.drawOverlay(graphics, DCCrashers.animTime);
                }

                renderHud(graphics);
                break;
        }
    }

    public static void update(int delta)
    {
        // The animated backdrop pattern for type 2 levels advances in every mode.
        if (LevelScene.tileProps[DCCrashers.selectedLevel][3] == 2)
            LevelScene.bgPatternSprite.update(delta);

        switch (mode)
        {
            case 6:

                LevelScene.levelTime += delta;

                // In the post-level menu, update advances only the level clock and the menu;
                // actors and physics stop.
                LevelScene.menu.update(delta);


                break;

            case 7:
                transitionProgress += delta;
                RaceGame.roundSprite.update(delta);

                break;
            case 2:

                int pickupCount = LevelScene.getPickupCount();
                int maxScore = LevelScene.maxScore;
                int playerScore = LevelScene.getPickupTarget();

                // Reached when the scene has been copied to the offscreen image. If enough pickups
                // were collected, the result is rated and the tally slide starts; otherwise the
                // menu opens.
                if (pickupCount >= maxScore)
                {
                    int rating = LevelScene.classifyValue(pickupCount, maxScore, playerScore);
                    // checkCompletion is true when the rating beats the stored level status minus
                    // 1. E.g. status 2 needs a rating of 2 or more.
                    LevelScene.checkCompletion = rating > DCCrashers.levelStatus[DCCrashers.selectedLevel] - 2 + 1;
                    // levelComplete is set only on the last level entry, while it is not yet at
                    // status 2, and when the rating counts as an improvement.
                    LevelScene.levelComplete = DCCrashers.selectedLevel == DCCrashers.levelStatus.length - 1 && DCCrashers.levelStatus[DCCrashers.selectedLevel] < 2 && LevelScene.checkCompletion;
                    LevelScene.setupInput();
                    mode = 7;
                }
                else
                {
                    mode = 6;
                }
                break;
            case 3:
                LevelScene.updateAnimation(delta);

                RaceGame.roundSprite.update(delta);

                // Any fire press on the tally screen ends the level, with result 2 in hook mode
                // and 1 otherwise.
                if(fireHeld)
                {
                    GameScreen.resetSoftKeys();
                    if(DCCrashers.hookActive)
                        DCCrashers.finishLevel(2);
                    else
                        DCCrashers.finishLevel(1);
                }

                break;
                
            case 1:
                // Order matters: actors move first, then updateState may change the phase and move
                // the player, and then the camera follows the player's new pixel position minus
                // the view offset.
                DCCrashers.updateMessage(delta);
                LevelScene.updateActors(delta);



                updateState(delta);
                LevelScene.updateEffects(delta);

                LevelScene.updateCamera(
                    delta,
                    (LevelScene.player.x >> 16) - LevelScene.viewOffsetX,
                    (LevelScene.player.y >> 16) - LevelScene.viewOffsetY);

                // The timer animation advances only until it reports finished.
                if (!LevelScene.timerSprite.isFinished())
                    LevelScene.timerSprite.update(delta);

                break;
            case 8:
                LevelScene.updateActors(delta);
                LevelScene.updateEffects(delta);

                LevelScene.updateCamera(
                    delta,
                    (LevelScene.spawnX >> 16) - LevelScene.viewOffsetX,
                    (LevelScene.spawnY >> 16) - LevelScene.viewOffsetY);

                // introTime can overshoot 900 by up to one delta; the check below only needs it to
                // be at least 900.
                if (DCCrashers.introTime < 900)
                    DCCrashers.introTime += delta;

                // Play starts only when the camera tween has ended (cameraMode 0) and the 900 ms
                // wipe is done, whichever comes last.
                if (LevelScene.cameraMode == 0 && DCCrashers.introTime >= 900)
                    mode = 1;

                break;
            case 5:
                LevelScene.updateActors(delta);
                LevelScene.updateEffects(delta);
                // The camera target stays at its current position, so only the tween started by
                // checkFinished moves it.
                LevelScene.updateCamera(delta, LevelScene.cameraX, LevelScene.cameraY);

                // activeHeroIndex guards the effects so they fire once, on the first frame after
                // the hero tween ends.
                if (LevelScene.cameraMode == 0 && LevelScene.activeHeroIndex == 0)
                {
                    int heroX = LevelScene.heroMain.auxX;
                    int heroY = LevelScene.heroMain.auxY;

                    LevelScene.spawnEffect(heroX, heroY, 6);
                    LevelScene.spawnEffect(heroX, heroY, 3);

                    LevelScene.spawnBurst(heroX, heroY);
                    LevelScene.activeHeroIndex = 1;

                    GameScreen.vibrate(250);
                }

                timer += delta;

                // After 5.5 s in hero mode the result check in mode 2 runs.
                if(timer > 5500)
                    mode = 2;
 
                break;
        }
    }

    public static void launch()
    {
        // Only possible before launch (phase 0); later presses are handled in updatePhysics.
        if (LevelScene.phase != 0)
            return;

        // Converts the hit box size in pixels to 16.16 and halves it, giving the top-left corner
        // of a box centred on the player.
        int left = LevelScene.player.x - (LevelScene.hitWidth << 16 >> 1);
        int top = LevelScene.player.y - (LevelScene.hitHeight << 16 >> 1);

        // A zero-length move is used as an overlap test; launch goes ahead only when it reports no
        // collision (0).
        int collision = LevelScene.moveWithCollision(
            left,
            top,
            LevelScene.hitWidth,
            LevelScene.hitHeight,
            0,
            0,
            0);
        
        if(collision == 0)
        {
            LevelScene.player.setFrame(1 , 1, false);
            LevelScene.phase = 1;

            // LevelScene.spawnTimer 1024 drives the view offset easing in updatePhysics, which
            // counts it down by delta each frame.
            LevelScene.spawnTimer = 1024;
            if (LevelScene.companion != null)
                LevelScene.companion.setFrame(1, 1,false);
        } 
    }
    
    // 라운드를 시작하거나 재설정합니다.
    public static void startRound(boolean restart)
    {
        // Called first so a round that already collected every pickup switches mode before the
        // reset below.
        checkFinished();

        // When no shots remain during play, the stage ends: the last round's combo is tallied,
        // mode 2 rates the result, and the player returns to the spawn without a reset.
        if ((counter <= 0) && restart && mode == 1)
            {
            tallyCombo();
            mode = 2;

            LevelScene.player.x = LevelScene.spawnX - (LevelScene.tileWidth >> 15);
            LevelScene.player.y = LevelScene.spawnY;
            }
        else
        {
            fireHeld = false;
            // With launchReady the player starts already in flight (phase 1); otherwise it waits
            // at the spawn in phase 0 until fire is pressed.
            if (DCCrashers.launchReady)
            {
                LevelScene.phase = 1;
                LevelScene.player.setFrame(1, 1, false);
                if (LevelScene.companion != null)
                    LevelScene.companion.setFrame(1, 1,false);
            }
            else
            {
                LevelScene.phase = 0;
                LevelScene.player.setFrame(0, -1,false);
                if (LevelScene.companion != null)
                    LevelScene.companion.setFrame(0, -1,false);
            }
            LevelScene.player.x = LevelScene.spawnX - (LevelScene.tileWidth >> 15);
            LevelScene.player.y = LevelScene.spawnY;

            // Start speed comes from collisionParams[0] and is negated for levels that launch to
            // the left.
            LevelScene.velX = LevelScene.collisionParams[0];

            if (LevelScene.launchesLeft())
                LevelScene.velX = -LevelScene.velX;

            LevelScene.velY = 0;
            LevelScene.playerX = 0;
            LevelScene.playerY = 0;

            LevelScene.knockbackY = 0;
            LevelScene.knockbackX = 0;
            LevelScene.pushX = 0;
            LevelScene.pushY = 0;
            LevelScene.moveStepX = 0;
            LevelScene.moveStepY = 0;
            LevelScene.lastTileId = -1;
            LevelScene.bounceCount = 0;

            LevelScene.contactFrames = 0;

            // fuel is a millisecond budget for slow rolling contact; handleBounce drains it and
            // refills it to 500.
            fuel = 500;
            forceDeath = false;

            comboCount = 0;
            spawnTimer = 0;

            // Scores the combo of the round that just ended before the next one starts.
            tallyCombo();

            // Only real restarts use up a shot; startRound(false), used when the player leaves the
            // world before launch, keeps the count.
            if (restart)
                counter--;

            int pending = LevelScene.pendingSpawns;
            LevelScene.pendingTransition = false;
            LevelScene.shotState = 0;

            // The per-shot index is pendingSpawns - (counter + 1). E.g. with 5 spawns and counter
            // now 4, index 0 is read. This entry decides whether the shot starts in the marked
            // state that gets the trail effect 15.
            if (hasFlag(DCCrashers.unlockMask, 0x10) && LevelScene.solidFlags[pending - (counter + 1)])
            {
                LevelScene.pendingTransition = true;
                LevelScene.shotState = 1;
            }
        }
            }

    // 현재 라운드에 남은 스톡이 있는지 확인합니다.
    public static final boolean hasStock()
    {
        // Same per-shot index as startRound. It becomes negative once counter + 1 exceeds
        // pendingSpawns, and then no stock is reported.
        int index = LevelScene.pendingSpawns - (counter + 1);

        if (index >= 0)
            return LevelScene.scratchBuffer[index] > 0;
        else
            return false;
    }

    private static final void consumeStock()
    {
        // No bounds check here; the only caller checks hasStock first, so the entry is positive
        // and the index is valid.
        LevelScene.scratchBuffer[LevelScene.pendingSpawns - (counter + 1)]--;
    }


    private static final void tallyCombo()
    {
        // Clamps to 4 so any count of 4 or more scores like 4; counts of 0 and 1 score nothing,
        // and the count is always cleared afterward.
        LevelScene.actionCount = Math.min(LevelScene.actionCount, 4);

        switch (LevelScene.actionCount)
        {
        case 2:
            LevelScene.dashCount++;
            break;
        case 3:
            LevelScene.jumpStat++;
            break;
        case 4:
            LevelScene.coinStat++;
            break;
        }

        LevelScene.actionCount = 0;
    }

    // 적절한 위치에 플레이어와 보조 스프라이트를 그립니다.
    private static void renderPlayer(Graphics graphics)
    {
        // By default the player is drawn at the view offset, where the camera keeps it.
        int baseX = LevelScene.viewOffsetX;
        int baseY = LevelScene.viewOffsetY;

        int drawX = baseX;
        int drawY = baseY;

        // At the left or top world edge the camera stops, so the player's own pixel position is
        // used instead.
        if (LevelScene.cameraX == 0)
            drawX = LevelScene.player.x >> 16;

        if (LevelScene.cameraY == 0)
            drawY = LevelScene.player.y >> 16;

        // At the right or bottom edge the camera is clamped, so the screen position is the world
        // pixel minus the camera.
        if (LevelScene.cameraX + DCCrashers.screenWidth - LevelScene.worldWidth == 0)
            drawX = (LevelScene.player.x >> 16) - LevelScene.cameraX;

        if (LevelScene.cameraY + DCCrashers.screenHeight - LevelScene.worldHeight == 0)
            drawY = (LevelScene.player.y >> 16) - LevelScene.cameraY;

        // Nothing is drawn for the player in phase 3 (dead). Phase 4 draws the spin sprites
        // instead. While stock remains, the companion replaces the player sprite.
        if (LevelScene.phase != 3 && LevelScene.phase != 4)
        {
            if (hasStock() && LevelScene.companion != null)
            {
                LevelScene.companion.paint(graphics, drawX, drawY);
            }
            else
            {
                LevelScene.player.paint(graphics, drawX, drawY);
            }
        }

        if (LevelScene.phase == 4)
        {
            // 회전 각도에 따라 0~31 프레임을 고른다
            int angle = (90 + ((spinAngle >> 16) * 360 >> 8)) % 360;
            int frame;

            // The high word of spinAngle counts 256 steps per turn, converted here to degrees and
            // shifted by 90. E.g. 64 steps gives 90 + 90 = 180 degrees, so frame (360 - 180)/11 =
            // 16. At 0 degrees the result is 32, which the clamp turns into 31.
            frame = ((360 - Math.abs(angle)) / 11);
            if (frame < 0)
                frame = 0;

            if (frame > 31)
                frame = 31;

            sprites[9].setSequenceIndex(frame);
            sprites[9].paint(graphics, drawX, drawY);
            sprites[8].paint(graphics, drawX, drawY);
        }
    }
       // 플레이어 이동 및 물리 상태를 업데이트합니다.
    private static void updateState(int delta)
    {
        // Phases 0, 1 and 2 continue into updatePhysics. Phases 3 and 4, and any unknown phase,
        // return without moving the player.
        boolean finished;

        switch (LevelScene.phase)
        {
        case 0:
        case 2:
          break;
        case 1:
            // Once the launch animation ends, the flight loop (sequence 2) is started.
            if (LevelScene.player.isFinished())
            {
                LevelScene.player.setFrame(2, 1000, false);
                if (LevelScene.companion != null)
                    LevelScene.companion.setFrame(2, 1000,false);
            }

            break;
        case 3:

            // In phase 3 LevelScene.spawnTimer counts up from the 0 set at death as a death timer.
            LevelScene.spawnTimer += delta;

            // After 1.3 s, with the camera idle, the next shot begins; this consumes a shot or
            // ends the stage in startRound.
            if (LevelScene.spawnTimer > 1300 && LevelScene.cameraMode == 0)
            {

                startRound(true);
                return;
            }

            // After 0.5 s the camera starts returning to the spawn, unless the stage has just been
            // finished.
            if (LevelScene.spawnTimer > 500 && LevelScene.cameraMode != 1)
            {
                finished = checkFinished();
                if(!finished)
                    updateCamera(1000);
            }

            return;
        case 4:
            // Advances the spin by delta/8 steps of the 256-step turn. E.g. a 40 ms frame adds 5
            // steps, and spinAngle wraps after one full turn at 256 << 16.
            spinAngle += (delta << 16 >> 3);

            if (spinAngle > 16777216)
                spinAngle -= 16777216;

            if (fireHeld)
            {
                int dirX = LevelScene.sineValue(spinAngle >> 16);
                int dirY = LevelScene.cosValue(spinAngle >> 16);
                // The direction from the sine and cosine values is divided by 4 before use as an
                // 8.8 factor.
                dirX = 256 * dirX >> 10;
                dirY = 256 * dirY >> 10;
                int speed = LevelScene.approxDistance(LevelScene.velX, LevelScene.velY);

                // The shot out of a spin leaves at no less than 8500 speed units, even from a near
                // stop.
                if(speed < 8500)
                    speed = 8500;

                LevelScene.player.setFrame(5, -1, false);
                if (LevelScene.companion != null)
                    LevelScene.companion.setFrame(5, -1,false);

                LevelScene.velX = dirX * speed >> 8;
                LevelScene.velY = dirY * speed >> 8;
                LevelScene.phase = 2;

                LevelScene.shotState = 0;

                // fireHeld is cleared so one press fires only once.
                fireHeld = false;
            }
            return;
        default:
            return;
        }

        updatePhysics(delta);
    }


    private static final void updatePhysics(int delta)
    {
        int lowerVelY;
        int upperVelY;


        // This spawnTimer is the class's own particle cooldown in ms, not the LevelScene field of
        // the same name.
        if (spawnTimer > 0)
            spawnTimer -= delta;

        // After a bounce with unlock 0x01, comboCount runs 900 ms and leaves trail effect 14 every
        // 50 ms.
        if (comboCount > 0)
        {
            comboCount -= delta;

            if (spawnTimer <= 0)
            {
                LevelScene.spawnEffect(
                    (LevelScene.player.x >> 16) + LevelScene.nextRandom(4) - 2,
                    (LevelScene.player.y >> 16) + LevelScene.nextRandom(4) - 2, 14);

                spawnTimer = 50;
            }
        }


        if (fireHeld)
        {
            if(LevelScene.phase == 0)
                launch();
            else
            {
                // In flight a press starts the spin only with stock left and unlock 0x20; the
                // stock entry is consumed at once.
                if(hasStock() && hasFlag(DCCrashers.unlockMask, 0x20))
                {
                    consumeStock();
                    LevelScene.phase = 4;

                    // Starting the spin is what dismisses the pending hint from stage 10.
                    if(messagePending)
                    {
                        DCCrashers.hideMessage();
                        messagePending = false;
                    }
                }
            }

            // Fire presses dismiss ordinary messages and bring up the queued one. A pending
            // message stays until spin clears it.
            if (!messagePending)
            {
                DCCrashers.hideMessage();

                if (pendingText != null)
                    {
                    DCCrashers.setMessageText(pendingText);
                        DCCrashers.showMessage();


                    if (deferredMessage)
                            messagePending = true;

                    pendingText = null;
                    }
                }


            fireHeld = false;
                }

        // Gravity from collisionParams[4] is applied each frame before the phase branches.
        LevelScene.velY += LevelScene.collisionParams[4] * delta;

        int moveX = 0;
        int moveY = 0;

        // 0이면 쏘기 전
        if(LevelScene.phase == 0)
        {
            LevelScene.viewOffsetX = DCCrashers.screenWidth >> 3;
            LevelScene.viewOffsetY = DCCrashers.screenHeight >> 3;

            // Before launch the player rides near the launch side: one eighth from the left, or
            // mirrored from the right for left launches.
            if (LevelScene.launchesLeft())
                LevelScene.viewOffsetX = DCCrashers.screenWidth - LevelScene.viewOffsetX;

            int playerPosX = LevelScene.player.x >> 16;
            int scenemax = LevelScene.tileWidth * LevelScene.mapCols;

            // Leaving the world before launch resets the round without using a shot.
            if ((LevelScene.launchesLeft() && playerPosX < 0) || (!LevelScene.launchesLeft() && playerPosX > scenemax))
                startRound(false);

            LevelScene.velY = 0;
            // Phase 0 skips collision, so this step is applied straight to the player position
            // below.
            moveX = LevelScene.velX * (LevelScene.scrollLimitX * delta >> 16);

            LevelScene.moveStepX = moveX;
        }
        else
        // 1이면 쏘는 중
        if(LevelScene.phase == 1)
        {
            if (LevelScene.launchesLeft() == false)
            {
                // Flight drag halves toward zero at a rate set by collisionParams[1], clamped so
                // velX never changes sign. E.g. velX 1000, delta 50 and parameter 100 give 1000 -
                // 500*50/100 = 750.
                LevelScene.velX -= (LevelScene.velX >> 1) * delta / LevelScene.collisionParams[1];
                if (LevelScene.velX < 0)
                    LevelScene.velX = 0;
            }
            else
            {
                LevelScene.velX += (LevelScene.velX >> 1) * delta / LevelScene.collisionParams[1];
                if (LevelScene.velX > 0)
                    LevelScene.velX = 0;
            }

            LevelScene.velY += LevelScene.collisionParams[2] * delta;
            moveX = LevelScene.velX * (LevelScene.scrollLimitX * delta >> 16);
            moveY = LevelScene.velY * (LevelScene.scrollLimitY * delta >> 16);
        }
        else
        // 2이면 쏜 후
        if(LevelScene.phase == 2)
        {
            LevelScene.velY += LevelScene.collisionParams[4] * delta;

            moveX = LevelScene.velX * (LevelScene.scrollLimitX * delta >> 16);
            moveY = LevelScene.velY * (LevelScene.scrollLimitY * delta >> 16);
        }

        if (LevelScene.phase != 0)
        {
            if(LevelScene.spawnTimer >= 0)
            {
                // Eases the view offset from one eighth of the screen toward the centre while
                // LevelScene.spawnTimer counts down from 1024. E.g. width 240: start is 120 - 30 =
                // 90, so at 1024 the offset is 30 and at 512 it is 120 - 45 = 75.
                int startX = (DCCrashers.screenWidth >> 1) - (DCCrashers.screenWidth >> 3);
                int startY = (DCCrashers.screenHeight >> 1) - (DCCrashers.screenHeight >> 3);

                LevelScene.viewOffsetX = (DCCrashers.screenWidth >> 1) - 
                          (startX * LevelScene.spawnTimer >> 10);

                LevelScene.viewOffsetY = (DCCrashers.screenHeight >> 1) - 
                          (startY * LevelScene.spawnTimer >> 10);

                LevelScene.spawnTimer -= delta;

                if (LevelScene.launchesLeft())
                    LevelScene.viewOffsetX = DCCrashers.screenWidth - LevelScene.viewOffsetX;
            }
            else
            {
                LevelScene.viewOffsetX = DCCrashers.screenWidth >> 1;
                LevelScene.viewOffsetY = DCCrashers.screenHeight >> 1;
            }
        }

        // The old knockback is saved and cleared before the collision step. contactFrames grows on
        // each frame that begins with a nonzero knockback.
        int prevKnockbackX = LevelScene.knockbackX;
        int prevKnockbackY = LevelScene.knockbackY;

        LevelScene.knockbackX = 0;
        LevelScene.knockbackY = 0;

        if(prevKnockbackX != LevelScene.knockbackX || prevKnockbackY != LevelScene.knockbackY)
            LevelScene.contactFrames++;
            
        LevelScene.lastTileId = -1;
        // Lets handleBounce spawn sparks at most once per physics step.
        sparkSpawned = false;

        int collision = 0;

        if (LevelScene.phase != 0)
            collision = LevelScene.moveWithCollision(
                LevelScene.player.x - (LevelScene.hitWidth << 15),
                LevelScene.player.y - (LevelScene.hitHeight << 15),
                LevelScene.hitWidth,
                LevelScene.hitHeight,
                moveX, moveY,
                1);

        // handleBounce reads the knockback and push values left by this collision step.
        if (collision != 0)
            handleBounce(delta);

        LevelScene.playerX = LevelScene.player.x;
        LevelScene.playerY = LevelScene.player.y;

        LevelScene.player.x += LevelScene.moveStepX;
        LevelScene.player.y += LevelScene.moveStepY;
        lowerVelY = LevelScene.velY;
        upperVelY = LevelScene.velY;

        // Vertical speed is clamped to plus or minus collisionParams[23] after the move.
        if (upperVelY < -LevelScene.collisionParams[23])
            LevelScene.velY = -LevelScene.collisionParams[23];
        else if (lowerVelY > LevelScene.collisionParams[23])
            LevelScene.velY = LevelScene.collisionParams[23];

        LevelScene.player.update(delta);

        if (LevelScene.companion != null)
            LevelScene.companion.update(delta);

        if ((LevelScene.phase == 0 || LevelScene.phase == 1)
         && LevelScene.pendingTransition
         && spawnTimer <= 0)
        {
            LevelScene.spawnEffect(
                (LevelScene.player.x >> 16) + LevelScene.nextRandom(4) - 2,
                (LevelScene.player.y >> 16) + LevelScene.nextRandom(4) - 2, 15);

            spawnTimer = 50;
        }

        // Three bounces are allowed, plus 2 for each of unlocks 0x01 and 0x80, so up to 7; the
        // next bounce after the limit kills the shot.
        int bounceLimit = 3;

        if (hasFlag(DCCrashers.unlockMask, 0x01))
            bounceLimit += 2;

        if (hasFlag(DCCrashers.unlockMask, 0x80))
            bounceLimit += 2;
        
        if (LevelScene.bounceCount > bounceLimit || fuel < 0 || forceDeath)
        {
            // Resetting LevelScene.spawnTimer starts the death timer that updateState counts up in
            // phase 3.
            LevelScene.spawnTimer = 0;
            LevelScene.phase = 3; // 죽음
            LevelScene.spawnEffect(LevelScene.player.x >> 16, LevelScene.player.y >> 16, 6);
            LevelScene.spawnEffect(LevelScene.player.x >> 16, LevelScene.player.y >> 16, 3);

            if (forceDeath)
                LevelScene.spawnEffect(LevelScene.player.x >> 16, LevelScene.player.y >> 16, 10);
            }
    }

    private static final void handleBounce(int delta)
    {
        // Any contact ends the marked shot state set in startRound or cleared after a spin.
        LevelScene.shotState = 0;

        // The first contact of a flight moves it from phase 1 to phase 2, so later contacts skip
        // this block.
        if (LevelScene.phase == 1)
                {
            LevelScene.phase = 2;
            LevelScene.player.setFrame(3, 1, false);
            if (LevelScene.companion != null)
                LevelScene.companion.setFrame(3, 1,false);

            LevelScene.spawnEffect(
                LevelScene.player.x >> 16,
                LevelScene.player.y >> 16, 2);
                }

        // 충돌면 법선(8.8 고정소수점)과 접선 방향으로 속도를 나누어 반사시킨다
        int length = LevelScene.isqrt(LevelScene.knockbackX * LevelScene.knockbackX + LevelScene.knockbackY * LevelScene.knockbackY) | 1;
        int normalX = (LevelScene.knockbackX << 8) / length;
        int normalY = (LevelScene.knockbackY << 8) / length;
        int tangentX = -normalY;
        int tangentY = normalX;
        // Splits velocity into a tangent part scaled by pushX/256 (sliding) and a normal part
        // reversed and scaled by pushY/256 (bounce). E.g. velocity (1000, 2000) on a floor with
        // pushX 256 and pushY 128 gives roughly (992, -993).
        int tangentSpeed = (LevelScene.velX * tangentX >> 8) + (LevelScene.velY * tangentY >> 8);
        int tangentVelX = tangentSpeed * tangentX >> 8;
        int tangentVelY = tangentSpeed * tangentY >> 8;
        int slideX = LevelScene.pushX * tangentVelX >> 8;
        int slideY = LevelScene.pushX * tangentVelY >> 8;
        int normalSpeed = (LevelScene.velX * normalX >> 8) + (LevelScene.velY * normalY >> 8);
        int reflectX = -(normalSpeed * normalX >> 8);
        int reflectY = -(normalSpeed * normalY >> 8);
        int bounceX = LevelScene.pushY * reflectX >> 8;
        int bounceY = LevelScene.pushY * reflectY >> 8;
        LevelScene.velX = slideX + bounceX;
        LevelScene.velY = slideY + bounceY;

        // Strong tangent keep and weak bounce counts as rolling or sliding contact rather than a
        // bounce, so bounceCount is not raised.
        if (LevelScene.pushX >= 240 && LevelScene.pushY <= 35)
        {
            comboCount = 0;

            if (LevelScene.velX < 0)
            {
                // The poses are picked by matching the exact knockback vectors (-160, -200), (160,
                // -200) and (0-slope -256), split by direction of travel.
                if (LevelScene.knockbackX == -160 && LevelScene.knockbackY == -200)
                {
                    LevelScene.player.setFrame(9, 0, false);
                    if (LevelScene.companion != null)
                        LevelScene.companion.setFrame(9, 0,false);
                }
                else if (LevelScene.knockbackY == -256)
                {
                    LevelScene.player.setFrame(7, 0, false);
                    if (LevelScene.companion != null)
                        LevelScene.companion.setFrame(7, 0,false);
            }
            }
            else if (LevelScene.knockbackX == 160 && LevelScene.knockbackY == -200)
            {
                LevelScene.player.setFrame(8, 0, false);
                if (LevelScene.companion != null)
                    LevelScene.companion.setFrame(8, 0,false);
            }
            else if (LevelScene.knockbackY == -256)
            {
                LevelScene.player.setFrame(6, 0, false);
                if (LevelScene.companion != null)
                    LevelScene.companion.setFrame(6, 0,false);
            }

            int CONTACT_LIMIT = 100;

            // Staying in contact for 100 or more frames kills the shot.
            if (LevelScene.contactFrames >= CONTACT_LIMIT)
                forceDeath = true;

            int speed = LevelScene.approxDistance(LevelScene.velX, LevelScene.velY);

            // Rolling slower than 550 drains the 500 ms fuel budget, so about half a second of
            // crawling kills the shot. Faster than 15000 kills it at once, and any speed in
            // between refills the budget.
            if (speed < 550)
                fuel -= delta;
            else if (speed > 15000)
                forceDeath = true;
            else
            {
                fuel = 500;
            }

            if (spawnTimer <= 0)
            {
                LevelScene.spawnEffect(
                    (LevelScene.player.x >> 16) + LevelScene.nextRandom(4) - 2,
                    (LevelScene.player.y >> 16) + LevelScene.nextRandom(4) - 2, 13);

                // Dust effect 13 is spawned at most every 40 ms while sliding.
                spawnTimer = 40;
            }
        }
        else
        {
            if (hasFlag(DCCrashers.unlockMask, 0x01))
                comboCount = 900;

            LevelScene.bounceCount++;
            // Picks sequence 3 plus nextRandom(3) for the bounce pose, mirrored on the companion.
            int frame = 3 + LevelScene.nextRandom(3);
            LevelScene.player.setFrame(frame, -1, false);
            if (LevelScene.companion != null)
                LevelScene.companion.setFrame(frame, -1,false);

            if (!sparkSpawned)
            {
                sparkSpawned = true;
                LevelScene.spawnKnockbackSparks((LevelScene.player.x >> 16) + LevelScene.moveStepX, (LevelScene.player.y >> 16) + LevelScene.moveStepY);
            }
        }
    }

    // 모든 이벤트를 모았으면 스테이지를 끝냅니다.
    public static final boolean checkFinished()
    {
        
        // The stage is finished only when the pickup count equals the target exactly.
        if (LevelScene.getPickupTarget() != LevelScene.getPickupCount())
            return false;

        tallyCombo();

        // 스테이지 클리어!
        if (DCCrashers.hookActive)
        {
            // In hook mode the camera tweens over 3.5 s to centre the hero, and update's mode 5
            // plays the hero effects. Otherwise the result check in mode 2 runs.
            timer = 0;
            mode = 5;

            int heroX = LevelScene.heroMain.auxX;
            int heroY = LevelScene.heroMain.auxY;
            LevelScene.startCameraTween(heroX - (DCCrashers.screenWidth >> 1), heroY - (DCCrashers.screenHeight >> 1), 3500);
        }
        else
           mode = 2;

        return true;
    }

    public static final void renderHud(Graphics graphics)
    {
        int halfWidth;

            int offsetX = 0, offsetY = 10;
        int count = counter;

        // The shot counter sits 15 px beside the spawn point on the launch side and 19 px below
        // it, in screen space.
        if (LevelScene.launchesLeft())
                offsetX = -15;
            else
                offsetX = 15;

        offsetY = 19;
        int hudX = (LevelScene.spawnX >> 16) - LevelScene.cameraX + offsetX;
        int hudY = (LevelScene.spawnY >> 16) - LevelScene.cameraY + offsetY;

        sprites[2].paint(graphics, hudX, hudY);

        halfWidth = 0;

        SpriteAnimation sp = sprites[3];

        // Two digits are drawn side by side around hudX, one half digit width apart. E.g. 12
        // paints 1 at hudX - w/2 and 2 at hudX + w/2. Below 10, halfWidth stays 0 and one digit is
        // centred.
        if (count >= 10)
        {
            halfWidth = sp.getBoundWidth() >> 1;

            sp.setSequenceIndex(count / 10);
            sp.paint(graphics, hudX-halfWidth, hudY);
        }

        sp.setSequenceIndex(count % 10);
        sp.paint(graphics, hudX+halfWidth, hudY);

        // Hook levels show the step bar; other levels show the pickup count against targetValue.
        if (DCCrashers.hookActive)
        {
            renderPowerBar(graphics);
        }
        else
        {
            int collected = LevelScene.getPickupCount();
            int target = targetValue;

            boolean enabled = true;

            LevelScene.drawHud(graphics, collected, target, enabled, LevelScene.bonusIcon);
        }


    }

    private static final void renderPowerBar(Graphics graphics)
    {
        int filled = LevelScene.stepsRemaining;
        int total = LevelScene.totalSegments;
        int border = 1;
        int spacing = 4;
        int margin = 4;
        // The bar is half the screen tall and sits at the right edge, 4 px in and above the soft
        // key area; the inner area loses the 1 px border on each side.
        int innerHeight = (DCCrashers.screenHeight >> 1) - border - border - GameScreen.getSoftKeyHeight();
        int barWidth = 6;
        int barHeight = (DCCrashers.screenHeight >> 1) - GameScreen.getSoftKeyHeight();
        // The top part stays empty in proportion to used segments. E.g. 30 of 40 filled with a 150
        // px inner height gives 150*10/40 = 37 px empty.
        int emptyHeight = innerHeight * (total - filled) / total;
        int barX = DCCrashers.screenWidth - margin - barWidth;
        int barY = DCCrashers.screenHeight - margin - barHeight - GameScreen.getSoftKeyHeight();
        int innerColor = 3215616,
            endColor = 14377509,
            startColor = 16371968;
        int outerColor = 5517086,
            red = 249,
            green = 209,
            blue = 0,
            endRed = 219,
            endGreen = 98,
            endBlue = 37;

        // The fill colour blends from (249, 209, 0) toward (219, 98, 37) as filled approaches
        // total. E.g. half full gives red 249 - 15 = 234.
        red += (endRed - red) * filled / total;
        green += (endGreen - green) * filled / total;
        blue += (endBlue - blue) * filled / total;

        graphics.setColor(outerColor);
        graphics.fillRect(barX, barY, barWidth, barHeight);
        graphics.setColor(innerColor);
        graphics.fillRect(barX + border, barY + border, barWidth - border - border, barHeight - border - border);
        graphics.setColor(red, green, blue);
        graphics.fillRect(barX + border, barY + border + emptyHeight, barWidth - border - border, innerHeight - emptyHeight);
    }

    /**
     * HUD and spin sprites built in stage 5; only slots 2, 3, 8 and 9 are drawn in this class.
     */
    private static SpriteAnimation[] sprites;
    /**
     * Milliseconds spent in mode 5; after 5500 the result check runs.
     */
    public static int timer;
    /**
     * Current screen state read by update and render: 8 intro, 1 play, 5 hero camera, 2 result
     * check, 7 tally slide, 3 tally, 6 menu.
     */
    public static int mode;
    /**
     * Set outside this class on a fire press and cleared here once the press has been used.
     */
    public static boolean fireHeld;
    /**
     * Camera start point for the stage 9 sweep, set in stage 0.
     */
    public static int scrollX, scrollY;
    /**
     * True while a message must stay up until the spin is used.
     */
    public static boolean messagePending;
    public static boolean deferredMessage;
    public static String pendingText;
    public static int targetValue;
    public static SpriteAnimation font;
    /**
     * Milliseconds since the tally slide began; 2048 completes it.
     */
    private static int transitionProgress;
    private static boolean messageShown;
    /**
     * Shots remaining; each restarting startRound decrements it, and at 0 or below during play the
     * stage ends.
     */
    public static int counter;
    private static int spawnTimer;
    /**
     * Spin angle with 256 << 16 units per full turn, wrapped in updateState.
     */
    private static int spinAngle;
    private static boolean forceDeath;
    /**
     * Milliseconds left of slow rolling before the shot dies.
     */
    private static int fuel;
    public static int comboCount;
    public static boolean sparkSpawned;
}
