/*
 * Runs the whole game as a state machine keyed by gameState, routing key events, per-tick updates
 * and painting to the menus, boot and resource loading, splash, intro, world map, unlock screen,
 * outro screens and the two play modes driven by RaceGame (1001) and LevelController (1002). State
 * and menu changes are deferred: setGameState and setMenu only record pendingState and
 * pendingMenu, and update applies them first thing on the next tick through applyPendingState and
 * applyPendingMenu, which run each state's entry work. enterState marks the sprite slots a state
 * needs, and loading state 1000 decodes one slot per tick before loadResources runs up to 12 setup
 * steps and hands over to the target. Progress is written to record "g" when the map is entered,
 * unless cheats are on or storage was denied, and settings to record "s" through queued actions.
 * The map, tip bar, message bar and intro keep their own clocks, advanced in update and read in
 * paint.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game data lives in static fields; the instance methods keyPressed, update, paint,
 * paintOverlay and onStateChange read and change those statics plus the instance flags repaint,
 * suspended, showCredits, firstFrame and creditsShown.
 */
public class DCCrashers extends GameMidlet {
    /**
     * Set when title menu choice 6 opens exit confirmation menu 3, and cleared when that
     * confirmation is cancelled.
     */
    public static boolean exitMenuOpen = false;
    public static Image overlayImage;
    public static Image backgroundImage;
    /**
     * Set only by choice 2 in exit confirmation menu 3; this class never clears it.
     */
    public static boolean exitConfirmed = false;
    /**
     * Set when menu action 104 is chosen while Config.enabled holds; this class does not read it
     * back.
     */
    public static boolean transition = false;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Raised on every key event and lowered by onStateChange(0) whenever that call does not open
     * the pause menu.
     */
    public static boolean running = true;
    private static Image splashImage;
    /**
     * Index into menuImages of the picture drawn by the splash state 2. It starts at 3, the
     * title_screen.png slot, so the splash shows that one picture and then opens the title menu.
     */
    private static int logoIndex = 3;
    private static String versionText;
    private static Image[] menuImages;
    public static boolean cheatEnabled = false;
    /**
     * Number of cheatCode entries matched so far on title menu 2; any mismatch sets it back to 0.
     */
    private static int cheatProgress;
    // Key sequence that enables the cheats on the title menu.
    private static byte[] cheatCode = {50, 54, 56, 50, 55, 50, 56, 52, 50};
    /**
     * State that applyPendingState switches to at the start of the next update; -1 means none.
     * setGameState, setMenu and the end of loadResources write it, so the state never changes in
     * the middle of a tick.
     */
    private static int pendingState;
    /**
     * Current state code: 0 menus, 1 boot loading, 2 splash, 3 intro, 5 and 1000 resource loading,
     * 6 to 9 outro screens, 13 map, 17 queued action, 18 dialog, 20 unlocks, 21 panel shown before
     * a race, 22 map camera move, 23 menu rebuild, 24 startup, 1001 RaceGame play, 1002
     * LevelController play.
     */
    public static int gameState;
    /**
     * State left by the last switch in applyPendingState. The pause menu's resume action 108
     * returns to it, and setMenu copies it into returnState.
     */
    private static int previousState;
    /**
     * Copy of previousState kept while quit confirmation menu 24 is open; choice 7 there puts it
     * back.
     */
    private static int savedState;
    /**
     * Last race, level, map or menu state that setMenu found in previousState; rebuildPauseMenu
     * falls back to it when previousState is 0.
     */
    private static int returnState;
    /**
     * Next sprite slot the loading state looks at, 0 to 106. Slot 0 is only used to pick the
     * loading picture.
     */
    private static int loadIndex;
    /**
     * Slots decoded so far in this load; together with loadStep it drives the loading bar.
     */
    private static int loadedCount;
    /**
     * Number of slots enterState marked 1 for the current load.
     */
    private static int loadTotal;
    /**
     * Set by paint once the loading screen has been drawn. Until then update decodes nothing, so
     * the screen is up before the slow work begins.
     */
    private static boolean loadScreenShown;
    /**
     * State that enterState is loading resources for; the load ends by switching to it.
     */
    private static int loadTarget;
    /**
     * Setup step passed to loadResources, 0 to 12; reaching 12 ends the load.
     */
    private static int loadStep;
    /**
     * Makes dialog state 18 end with enterState, a full load, instead of setGameState; set when
     * the start action showed dialog 3.
     */
    private static boolean loadAfterDialog;
    /**
     * Menu panels indexed by menu number (32 slots). setMenu, screenTargets and the action ids 1
     * to 31 use the same numbers.
     */
    private static Panel[] menus;
    private static boolean menusBuilt;
    /**
     * Per menu, the menu opened by the back choice (5, or 7 on some screens) in updateMenu.
     */
    private static int[] screenTargets;
    /**
     * Menu that applyPendingMenu opens once the state is 0; -1 means none.
     */
    private static int pendingMenu;
    /**
     * Menu updated and painted in state 0; -1 until a menu is opened.
     */
    private static int currentMenu = -1;
    /**
     * The 20 menu item icons made in updateLoading; each has the four-frame layout from
     * createIcon.
     */
    private static SpriteAnimation[] menuIcons;
    /**
     * Input bits set by keyPressed and read by update: 1 for KEY_NUM4, 2 for KEY_NUM6, 4 for
     * KEY_NUM2, 8 for KEY_NUM8 and 0x10 for KEY_NUM5 or a confirming soft key. In the play states
     * a press sets a bit and the release clears it, so the bits show the held keys. Elsewhere any
     * non-zero value counts as a key. Every state switch clears it.
     */
    public static int action;
    /**
     * Taken from GameScreen at startup step 20. It shows dialogs 2, 3 and 4, and its update result
     * ends state 18.
     */
    private static DialogManager dialogManager;
    /**
     * Milliseconds spent in the splash; several states reset it on entry.
     */
    private static int timer;
    /**
     * Shared scratch slots. 0 is the title music phase (0 idle, 1 waiting to start, 2 playing). 1
     * is the step counter of the staged loaders and of state 17. 2 is set when saved settings
     * exist. 3 is set when settings changed and still need saving. 4 and 5 hold the state and menu
     * of a queued action. 6 and 7 hold the state and menu a dialog leads to. 8 holds the last
     * selection of menu 0.
     */
    public static int[] stateVars = new int[9];
    /**
     * Set when startup shows dialog 2 or a dialog returns 4. It blocks saveProgress and keeps
     * GameScreen saving off outside saveSettings.
     */
    private static boolean storageDenied;
    /**
     * Set by update after it steps a frame. paint redraws the gated states only while it is set,
     * then clears it.
     */
    private boolean repaint;
    /**
     * Time gathered between frame steps. Most states step only once it passes 20 ms and clamp it
     * to 200 ms, so one long stall advances the game by at most 200 ms.
     */
    private static int elapsed;
    /**
     * Milliseconds spent in level play during time trials or on levels whose tile property 3 is 2;
     * clearStats resets it.
     */
    public static int bonusTime;
    /**
     * Running animation clock for menus and levels; paintScenery derives the backdrop scroll from
     * it.
     */
    public static int animTime;
    /**
     * Face, style and size for each of the three system fonts created at startup step 30.
     */
    private static final int[][] FONT_PARAMS = {
            {Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL},
            {Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL},
            {Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL}};
    public static Font[] systemFonts;
    /**
     * Bitmap fonts made at startup step 60: 0 from image 65544, 1 from image 65545, and 3 backed
     * only by a system font. Slot 2 is never assigned here.
     */
    public static BitmapFont[] fonts;
    /**
     * Decoded sprite data per resource slot, 106 slots; slot 0 has no entry in the offset table.
     */
    public static short[][] spriteData;
    /**
     * Per-slot load state: 0 not needed, 1 needed by the current load, 2 decoded and held in
     * spriteData.
     */
    public static byte[] spriteStatus;
    /**
     * Resource id of each slot, read in updateLoading from stream 393321 for slots 1 to 105.
     */
    public static int[] spriteOffsets;
    /**
     * Map level under the cursor, 1 to 27; slot 0 of the level tables is never a level.
     */
    public static int selectedLevel;
    /**
     * Map wipe clock, 0 to 512 ms. enterState sets it to 0 for map targets, and state 22 holds it
     * at 512 so no wipe is drawn.
     */
    public static int transitionTime;
    public static long startTime;
    public static boolean skipDisabled;
    public static boolean altControls;
    public static boolean hardMode;
    public static boolean showDebug;
    public static boolean hookActive;
    public static boolean fastMode;
    public static boolean timeTrial;
    /**
     * Per level 1 to 27: 0 locked, 1 open, 2 to 4 finished with 1 to 3 stars (status = 2 + stars -
     * 1), 5 finished in a mode that keeps no star count. Slot 0 is unused.
     */
    public static byte[] levelStatus;
    /**
     * Best score per level; finishLevel keeps only the maximum.
     */
    public static int[] levelScores;
    /**
     * Sum of each level's best star count; the unlock thresholds and the ending choice compare
     * against it.
     */
    public static int starsTotal;
    /**
     * Stars gained this session, added on every finish even when the run is not a new best.
     */
    public static int starsEarned;
    /**
     * Saved and reset to 1; loadBackdrop maps it to backdrop 0 to 2.
     */
    public static byte chapter;
    private static int sceneTime;
    /**
     * Number of unlocks taken; getNextUnlockStars derives the next star threshold from it.
     */
    public static int unlockCount;
    /**
     * Bit n is set once unlock n has been taken; buildUnlockMenu reads it to decide which items to
     * offer.
     */
    public static int unlockMask;
    /**
     * When set, the next switch into state 0 rebuilds the base menus once and clears the flag.
     */
    public static boolean rebuildMenus;
    private boolean suspended;
    private boolean showCredits;
    private static String[] creditLines;
    private static Font creditFont;
    private static boolean skipSoundMenu = false;
    private boolean firstFrame = true;
    private boolean creditsShown = false;
    private static Panel unlockMenu;
    /**
     * Unlock screen phase 0 to 5, stepped by updateUnlocks; only phase 1 passes keys to the menu.
     */
    private static byte unlockPhase;
    private static int unlockTime;
    private static int unlockSelection;
    private static Panel unlockPanel;
    /**
     * Map hint clock: -1 is idle, and positive values count up in update and go back to -1 after
     * 15000 ms.
     */
    public static int hintTimer = -1;
    /**
     * Bottom message bar state: 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
     */
    public static int messageState;
    /**
     * Bar height, set by initMessagePanel to the font height plus 12.
     */
    public static int messageHeight = 0;
    /**
     * Set while the bar holds the tutorial line. Map moves then reset its text to 77, and starting
     * a level clears the flag.
     */
    public static boolean tutorialMessage;
    /**
     * Time in the current message state: 0 to 1020 while sliding, 1 to 256 during a bounce of the
     * shown bar, and 0 when still.
     */
    public static int messageTick;
    public static Panel messagePanel;
    public static boolean[] achievements;
    private static SpriteAnimation[] loadingPictures;
    private static SpriteAnimation loadingPicture;
    public static String placeholderText = "---";
    private static int mapMove;
    private static Panel mapInfoPanel;
    private static SpriteAnimation[] mapBorders;
    public static String[] levelNames;
    private static SpriteAnimation[] chapterSprites;
    private static SpriteAnimation mapTile;
    private static SpriteAnimation levelMarker;
    private static SpriteAnimation lockedMarker;
    private static SpriteAnimation[] levelIcons;
    private static SpriteAnimation nameLabel;
    private static SpriteAnimation starsSprite;
    /**
     * Horizontal map scroll in 1/256 pixel, so the pixel offset is mapScrollX >> 8.
     */
    private static int mapScrollX;
    /**
     * Scroll speed in 1/256 pixel per millisecond; its sign gives the direction.
     */
    private static int mapScrollSpeed;
    private static int mapScrollTarget;
    private static SpriteAnimation leftArrow;
    private static SpriteAnimation rightArrow;
    /**
     * Width of one chapter page in pixels. Pages repeat every mapPageWidth + 26 pixels.
     */
    private static int mapPageWidth;
    private static int mapPageHeight;
    /**
     * Tip bar state: 0 waiting, 1 sliding up, 2 shown, 3 sliding down.
     */
    private static int tipState;
    private static int tipTime;
    private static int tipStateValue;
    private static int tipLevel;
    private static String[] levelTips;
    private static String[] tipLines;
    private static int tipHeight;
    /**
     * Position 0 to 8000 in the name label's scroll cycle.
     */
    private static int scrollPhase;
    /**
     * Label scroll control, from +2000 (text at its start) to -2000 (text at its end).
     */
    private static int textScroll;
    /**
     * Intro step 0 to 7, advanced by updateIntro and drawn by paintIntro.
     */
    private static int introState;
    public static int introTime;
    private static int introStateValue;
    /**
     * Ticks skipped at the start of the intro before introTime begins to advance.
     */
    private static int introDelay;
    private static SpriteAnimation[] introScenes;
    private static int introScene;
    private static int introPoint;
    /**
     * Camera points of each intro scene as {x, y} offsets, read from the scene sprite's frame.
     */
    private static int[][][] introPoints;
    private static String[] introTexts;
    private static String[] introLines;
    private static int introTextIndex;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static SpriteAnimation outroSprite;
    private static String[] outroLines;
    // Level flags set by the level start object (LevelScene.loadLevel).
    public static boolean altMode;
    public static boolean debugMode;
    public static boolean rotatedLayout;
    public static boolean hasSideView;
    public static boolean useAltSprites;
    public static boolean suppressHook;
    public static boolean launchReady;
    // The exit screen and the game channel prompt drawn by GameScreen.paint.
    public static boolean showExitScreen;
    public static boolean showChannelPrompt;
    public static Image exitImage;
    public static Image channelPromptImage;

    /**
     * Stars needed for the next unlock: (unlockCount + 1) * 81 / 8 - 3 in integer math. With no
     * unlocks taken, 81 / 8 = 10 gives 7; with one taken, 162 / 8 - 3 = 17; with seven taken, 648
     * / 8 - 3 = 78.
     */
    public static final int getNextUnlockStars() {
        return (unlockCount + 1) * 81 / 8 - 3;
    }

    /**
     * Allows another unlock while unlockCount is 0 to 7, so at most eight are ever offered.
     */
    public static final boolean canUnlockMore() {
        return unlockCount <= 7;
    }

    public Widget createMenu() {
        return new Panel();
    }

    /**
     * Routes a key event according to gameState. Type 0 is a press and type 1 a release of the key
     * mapped by GameScreen.mapKeyCode. Type 3 events carry the raw id of a soft key registered in
     * registerSoftKeys, such as 1, 2, 5, 7, 9, 13, 14 or 201 to 205. Most states only set bits in
     * action or pass the key to the active panel, and update acts on it in the next tick.
     */
    public void keyPressed(int key, int type) {
        // The first key after a reset of phase 0 moves the title music phase to 1, so update can
        // start the music.
        if (stateVars[0] == 0) {
            stateVars[0] = 1;
        }
        running = true;
        int keyCode = GameScreen.mapKeyCode(key);
        switch (gameState) {
            case 0:
                System.out.println("GS_MENU#############");
                // The cheat sequence is compared with the raw key, not the mapped code, and only
                // on title menu 2 for presses. After a mismatch the count restarts without testing
                // that same key against the first entry.
                if (currentMenu == 2 && type == 0) {
                    if (key == cheatCode[cheatProgress]) {
                        cheatProgress++;
                        // Completing the sequence turns on the cheat keys used on the map and in
                        // play, and opens notice menu 9.
                        if (cheatProgress == cheatCode.length) {
                            cheatProgress = 0;
                            cheatEnabled = true;
                            setMenu(9);
                        }
                    } else {
                        cheatProgress = 0;
                    }
                }
                if (stateVars[0] == 0) {
                    stateVars[0] = 1;
                }
                if (currentMenu != -1) {
                    menus[currentMenu].handleKey(key, type);
                }
                break;
            case 2:
                // Skip on the splash: update turns any action into a jump of the picture timer.
                if (type == 0 && (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_STAR)) {
                    action |= 0x10;
                }
                break;
            case 3:
                // Soft key 14 or NUM5 ends the intro early; update then moves to the camera move
                // state 22.
                if (type == 3 && key == 14) {
                    action |= 0x10;
                }
                if (type == 0 && keyCode == Canvas.KEY_NUM5) {
                    action |= 0x10;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                System.out.println("GS_CHAPTER_3_OUTRO_ALL_STARS#############");
                // On the outro screens, soft key 7 sets bit 1 and soft keys 1 or 2 set 0x10;
                // update then picks the next state from the bit that is set. Any other key goes to
                // that screen's panel, 16 to 19.
                if (type == 3 && key == 7) {
                    action |= 1;
                    break;
                }
                if (type == 3 && key == 2) {
                    action |= 0x10;
                    break;
                }
                if (type == 3 && key == 1) {
                    action |= 0x10;
                    break;
                }
                if (gameState == 6) {
                    menus[16].handleKey(key, type);
                } else if (gameState == 7) {
                    menus[17].handleKey(key, type);
                } else if (gameState == 9) {
                    menus[19].handleKey(key, type);
                } else {
                    menus[18].handleKey(key, type);
                }
                if (type == 0 && keyCode == Canvas.KEY_NUM5) {
                    action |= 0x10;
                }
                break;
            case 13:
                System.out.println("GS_MAP#############");
                // A release returns the arrow to its idle frame. A press shows the pressed frame
                // and queues the move through mapAction.
                if (type == 1) {
                    switch (keyCode) {
                        case Canvas.KEY_NUM4:
                            leftArrow.setFrame(0, -1, true);
                            break;
                        case Canvas.KEY_NUM6:
                            rightArrow.setFrame(0, -1, true);
                            break;
                        default:
                            break;
                    }
                } else if (type == 0) {
                    switch (keyCode) {
                        case Canvas.KEY_STAR:
                            // Cheat: marks the selected unfinished level as done. It becomes
                            // status 5 when the level's tile property 2 is 3; otherwise it gets
                            // three stars, added to both star counts. The next level opens unless
                            // its index would be 28, and the map is reloaded.
                            if (cheatEnabled && levelStatus[selectedLevel] < 2) {
                                if (LevelScene.tileProps[selectedLevel][2] == 3) {
                                    levelStatus[selectedLevel] = 5;
                                } else {
                                    levelStatus[selectedLevel] = 4;
                                    starsTotal += 3;
                                    starsEarned += 3;
                                }
                                if (selectedLevel + 1 != 28) {
                                    levelStatus[selectedLevel + 1] = 1;
                                }
                                enterState(13);
                            }
                            break;
                        case Canvas.KEY_NUM4:
                            leftArrow.setFrame(1, -1, true);
                            mapAction(0);
                            break;
                        case Canvas.KEY_NUM5:
                            mapAction(2);
                            break;
                        case Canvas.KEY_NUM6:
                            rightArrow.setFrame(1, -1, true);
                            mapAction(1);
                            break;
                        case Canvas.KEY_NUM7:
                            if (cheatEnabled) {
                                // Cheat: goes to outro state 8, first creating the 34 event
                                // counters when no level has run yet.
                                if (LevelScene.eventCounts == null) {
                                    LevelScene.eventCounts = new short[34];
                                    LevelScene.resetStats();
                                }
                                enterState(8);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (type == 3) {
                    // Soft key 9 opens pause menu 4; 205 is the play key set by setMapSoftKeys and
                    // acts like NUM5.
                    if (key == 9) {
                        setMenu(4);
                    }
                    if (key == 205) {
                        mapAction(2);
                    }
                }
                break;
            case 16:
                if (Config.enabled) {}
                break;
            case 18:
                dialogManager.handleKey(key, type);
                break;
            case 20:
                {
                    System.out.println("GS_UNLOCKS#############");
                    // Only phase 1 passes keys to the unlock menu, so presses during the 500 ms
                    // opening phase 0 do not move the selection.
                    if (unlockPhase == 1) {
                        unlockMenu.handleKey(key, type);
                    } else if (unlockPhase == 3) {}
                    if (type == 0) {
                        switch (keyCode) {
                            // NUM5 takes the highlighted unlock, shows the tutorial line if level
                            // 1 has no stars yet, and returns to the map after clearing the
                            // message.
                            case Canvas.KEY_NUM5:
                                {
                                    messageTick = 0;
                                    messageState = 0;
                                    GameScreen.resetSoftKeys();
                                    takeUnlock(unlockMenu.getSelected());
                                    showTutorialHint(3);
                                    enterState(13);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    if (type == 3 && key != 0) {
                        // Soft key 201 does the same without the tutorial line. Key 5 in phase 1
                        // leaves through phase 5, which returns to the map after 500 ms without
                        // taking an unlock.
                        if (key == 201) {
                            messageTick = 0;
                            messageState = 0;
                            GameScreen.resetSoftKeys();
                            takeUnlock(unlockMenu.getSelected());
                            enterState(13);
                        } else if (key == 5 && unlockPhase == 1) {
                            messageTick = 0;
                            messageState = 0;
                            setUnlockPhase(5);
                        }
                    }
                    // When the highlighted unlock changes, its description replaces the message,
                    // and messageTick 1 starts one bounce of the shown bar, which updateMessage
                    // runs to 256.
                    int selected = unlockMenu.getSelected();
                    if (unlockSelection != selected) {
                        setMessageText(GameScreen.getText(getUnlockTextId(selected)));
                        messageTick = 1;
                        unlockSelection = selected;
                    }
                    break;
                }
            case 21:
                // On the panel before a race, soft key 2 or NUM5 sets 0x10, so update starts the
                // race with enterState(1001). Soft key 7 sets 8, and any action without 0x10
                // returns to the map.
                if (type == 3 && key == 2) {
                    action |= 0x10;
                    break;
                }
                if (type == 3 && key == 7) {
                    action |= 8;
                    break;
                }
                if (type == 0) {
                    switch (keyCode) {
                        case Canvas.KEY_NUM5:
                            action |= 0x10;
                            break;
                        default:
                            break;
                    }
                }
                menus[21].handleKey(key, type);
                break;
            case 22:
                System.out.println("GS_CHAPTER_CAMERA_MOVE#############");
                // During the camera move, soft key 14 or NUM5 sets action, and the shared map step
                // in update then jumps the scroll to its target; soft key 9 opens pause.
                if (type == 3 && key == 14) {
                    action |= 0x10;
                }
                if (type == 0 && keyCode == Canvas.KEY_NUM5) {
                    action |= 0x10;
                }
                if (type == 3 && key == 9) {
                    setMenu(4);
                }
                break;
            case 1001:
                System.out.println("GS_PLAY_CATAPULT###############");
                // In RaceGame stage 2 the round panel receives keys, in stage 5 the level menu
                // does; the presses below still reach action as well.
                if (RaceGame.stage == 2) {
                    RaceGame.roundPanel.handleKey(key, type);
                } else if (LevelScene.menu != null && RaceGame.stage == 5) {
                    LevelScene.menu.handleKey(key, type);
                }
                if (type == 0) {
                    switch (keyCode) {
                        case Canvas.KEY_STAR:
                            // Cheat: hides the message, sets both counters to the friends left,
                            // and jumps RaceGame to stage 3. It is blocked while skipDisabled is
                            // set.
                            if (cheatEnabled && !skipDisabled) {
                                hideMessage();
                                LevelController.counter = LevelScene.pendingSpawns = RaceGame.friendsLeft;
                                RaceGame.stage = 3;
                            }
                            break;
                        // Held-key bits: a press sets the bit and the matching release below
                        // clears it; NUM5 also mirrors its state into RaceGame.actionPressed.
                        case Canvas.KEY_NUM2:
                            action |= 4;
                            break;
                        case Canvas.KEY_NUM4:
                            action |= 1;
                            break;
                        case Canvas.KEY_NUM5:
                            action |= 0x10;
                            RaceGame.actionPressed = true;
                            break;
                        case Canvas.KEY_NUM6:
                            action |= 2;
                            break;
                        case Canvas.KEY_NUM8:
                            action |= 8;
                            break;
                        default:
                            break;
                    }
                }
                if (type == 1) {
                    switch (keyCode) {
                        case Canvas.KEY_NUM2:
                            action &= ~4;
                            break;
                        case Canvas.KEY_NUM4:
                            action &= ~1;
                            break;
                        case Canvas.KEY_NUM5:
                            action &= ~0x10;
                            RaceGame.actionPressed = false;
                            break;
                        case Canvas.KEY_NUM6:
                            action &= ~2;
                            break;
                        case Canvas.KEY_NUM8:
                            action &= ~8;
                            break;
                        default:
                            break;
                    }
                }
                // In stage 2 only its own soft keys act. 202 starts another round and clears 0x10
                // from action; 203 or 13 return to the map. The pause key is not checked in this
                // stage.
                if (RaceGame.stage == 2) {
                    if (type == 3 && key == 202) {
                        GameScreen.resetSoftKeys();
                        GameScreen.setSoftKey(9, 0);
                        RaceGame.initRound();
                        action &= ~0x10;
                        break;
                    }
                    if (type == 3 && (key == 203 || key == 13)) {
                        GameScreen.resetSoftKeys();
                        GameScreen.setSoftKey(9, 0);
                        enterState(13);
                    }
                    break;
                }
                // Stage 5 tests the raw key whatever the event type: 1 flags the action, and 5
                // zeroes the level timers and resets the menu, staying in stage 5.
                if (RaceGame.stage == 5) {
                    if (key == 1) {
                        RaceGame.actionPressed = true;
                    }
                    if (key == 5) {
                        LevelScene.levelTime = 0;
                        LevelScene.totalTime = 0;
                        LevelScene.menu.reset();
                        RaceGame.stage = 5;
                    }
                    break;
                }
                if (type == 3 && key == 9) {
                    setMenu(4);
                }
                break;
            case 1002:
                System.out.println("GS_PLAY_LEVEL###############");
                // LevelController mode 3 passes keys to the level menu. Mode 6 is the end screen,
                // where soft key 202 goes to race state 1001 and 203 or 13 go to the map.
                if (LevelScene.menu != null && LevelController.mode == 3) {
                    LevelScene.menu.handleKey(key, type);
                }
                if (LevelController.mode == 6) {
                    if (type == 3 && key == 202) {
                        GameScreen.resetSoftKeys();
                        GameScreen.setSoftKey(9, 0);
                        enterState(1001);
                        action &= ~0x10;
                    } else if (type == 3 && (key == 203 || key == 13)) {
                        GameScreen.resetSoftKeys();
                        GameScreen.setSoftKey(9, 0);
                        enterState(13);
                    }
                } else if (type == 3) {
                    if (key == 9) {
                        setMenu(4);
                    }
                    // Soft key 1 in mode 3 or 7 puts the level in mode 3 with fire held.
                    if ((LevelController.mode == 3 || LevelController.mode == 7) && key == 1) {
                        LevelController.mode = 3;
                        LevelController.fireHeld = true;
                    }
                }
                if (type == 0) {
                    switch (keyCode) {
                        case Canvas.KEY_STAR:
                            // Cheat: counts every remaining pickup through countEvent(7, 1). With
                            // hookActive it then enters mode 5 with a 3500 ms camera tween that
                            // centres the player on screen; otherwise it enters mode 2.
                            if (cheatEnabled && !skipDisabled) {
                                hideMessage();
                                int remaining = LevelScene.getPickupTarget();
                                for (int n = 0; n < remaining; n++) {
                                    LevelScene.countEvent(7, 1);
                                }
                                if (hookActive) {
                                    LevelController.timer = 0;
                                    LevelController.mode = 5;
                                    int playerX = LevelScene.player.x;
                                    int playerY = LevelScene.player.y;
                                    LevelScene.startCameraTween(playerX - (screenWidth >> 1), playerY - (screenHeight >> 1), 3500);
                                    break;
                                }
                                LevelController.mode = 2;
                            }
                            break;
                        case Canvas.KEY_NUM2:
                            action |= 4;
                            break;
                        case Canvas.KEY_NUM4:
                            action |= 1;
                            break;
                        case Canvas.KEY_NUM5:
                            action |= 0x10;
                            // NUM5 also turns mode 7 into mode 3. On the mode 6 end screen it
                            // starts the race state, as soft key 202 does.
                            if (LevelController.mode == 7) {
                                LevelController.mode = 3;
                            } else if (LevelController.mode == 6) {
                                GameScreen.resetSoftKeys();
                                GameScreen.setSoftKey(9, 0);
                                enterState(1001);
                                action &= ~0x10;
                            }
                            LevelController.fireHeld = true;
                            break;
                        case Canvas.KEY_NUM6:
                            action |= 2;
                            break;
                        case Canvas.KEY_NUM8:
                            action |= 8;
                            break;
                        default:
                            break;
                    }
                }
                if (type == 1) {
                    switch (keyCode) {
                        case Canvas.KEY_NUM2:
                            action &= ~4;
                            break;
                        case Canvas.KEY_NUM4:
                            action &= ~1;
                            break;
                        case Canvas.KEY_NUM5:
                            action &= ~0x10;
                            LevelController.fireHeld = false;
                            break;
                        case Canvas.KEY_NUM6:
                            action &= ~2;
                            break;
                        case Canvas.KEY_NUM8:
                            action &= ~8;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks outro 9 at 81 stars or more, and outro 7 otherwise.
     */
    private static void showEnding() {
        if (starsTotal >= 81) {
            enterState(9);
        } else {
            enterState(7);
        }
    }

    /**
     * Handles GameMidlet state codes. Code 2 starts startup state 24. Code 0 stops the music; from
     * any state other than the menus, loading, startup, dialog, splash and the states 14 to 16, it
     * opens pause menu 4, and from the splash it goes to title menu 2. Code 1 clears the suspend
     * and credit flags and action. Code 5 releases decoded sprites and opens dialog state 18 with
     * menu 2 as the continuation.
     */
    public void onStateChange(int state) {
        if (state == 2) {
            setGameState(24);
        }
        if (state == 0) {
            stateVars[0] = 0;
            SoundPlayer.stopMusic(false);
            Panel.activeIndex = 0;
            if (gameState != 1 && gameState != 1000 && gameState != 24) {
                if (gameState != 0 && gameState != 16 && gameState != 14 && gameState != 15 && gameState != 1
                        && gameState != 24 && gameState != 18 && gameState != 2) {
                    setMenu(4);
                } else if (gameState == 2) {
                    running = false;
                    setMenu(2);
                } else {
                    running = false;
                }
            } else {
                running = false;
            }
        }
        if (state == 1) {
            suspended = false;
            showCredits = false;
            Panel.activeIndex = 0;
            action = 0;
        }
        if (state == 5) {
            releaseSprites();
            setGameState(18);
            stateVars[6] = 0;
            stateVars[7] = 2;
        }
    }

    /**
     * The map's message bar is drawn here, on top of what paint drew for the map.
     */
    public void paintOverlay(Graphics graphics) {
        if (gameState == 13) {
            paintMessage(graphics);
        }
    }

    public static void clearStats() {
        bonusTime = 0;
    }

    private static void clearSoftKeys() {
        GameScreen.resetSoftKeys();
    }

    public final void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Advances one tick. Pending state and menu changes are applied first, so this tick already
     * runs the new state. GameMidlet.resetMusic runs in every state except the map, 1001, 1002 and
     * 1004. Exceptions are printed and swallowed, so one failing tick does not end the loop.
     */
    public void update(int timeslot) {
        if (gameState != 1002 && gameState != 13 && gameState != 1004 && gameState != 1001) {
            GameMidlet.resetMusic();
        }
        try {
            applyPendingState();
            applyPendingMenu();
            // Starts the title music once. On title menus other than 0, 1, 3, 4, 5, 6, 20 and 24,
            // phase 1 becomes 2 only when playSound returns true, so a failed start is tried again
            // on every tick.
            if (gameState == 0 && currentMenu != 4 && currentMenu != 5 && currentMenu != 1 && currentMenu != 0
                    && currentMenu != 20 && currentMenu != 6 && currentMenu != 24 && currentMenu != 3
                    && stateVars[0] == 1 && SoundPlayer.playSound(65546, -1, false)) {
                stateVars[0] = 2;
            }
            switch (gameState) {
                case 0:
                    // Menus 2 and above draw animated scenery, so they step only once more than 20
                    // ms have passed, using the clamped time. Menus 0 and 1 update on every tick.
                    if (currentMenu >= 2) {
                        elapsed += timeslot;
                        if (elapsed > 20) {
                            if (elapsed > 200) {
                                elapsed = 200;
                            }
                            updateMenu();
                            addAnimTime(elapsed);
                            repaint = true;
                            elapsed = 0;
                        }
                        return;
                    }
                    updateMenu();
                    repaint = true;
                    return;
                case 1:
                    updateLoading(timeslot);
                    return;
                case 2:
                    // On the splash, the first key pushes the timer to 3000 ms, ending the current
                    // picture, and a second key pushes it to 6000. Because logoIndex starts at 3,
                    // reaching 3000 ms leads straight to title menu 2. The pictures in slots 0, 1,
                    // 2 and 4 are dropped at that point, while slots 3 and 5 are kept.
                    timer += timeslot;
                    if (action != 0) {
                        if (timer < 3000) {
                            timer = 3000;
                        } else {
                            timer = 6000;
                        }
                        action = 0;
                    }
                    if (timer >= 3000 && logoIndex < 3) {
                        logoIndex++;
                        timer = 0;
                    }
                    // The test reads (timer >= 3000 && logoIndex == 3) || logoIndex == 4.
                    if (timer >= 3000 && logoIndex == 3 || logoIndex == 4) {
                        menuImages[2] = null;
                        menuImages[4] = null;
                        menuImages[0] = null;
                        menuImages[1] = null;
                        setGameState(0);
                        setMenu(2);
                    }
                    return;
                case 3:
                    {
                        // A key ends the intro early; in both cases the map camera move 22 follows
                        // through a full load.
                        boolean finished = updateIntro(timeslot);
                        if (action != 0) {
                            finished = true;
                        }
                        if (finished) {
                            enterState(22);
                        }
                        return;
                    }
                case 6:
                case 7:
                case 8:
                case 9:
                    // Outro screens step with the same 20 to 200 ms clamp as the map. When a key
                    // arrives, state 8 leads to outro 9 or 7 by star count. In state 6, a 0x10 key
                    // first wipes progress, and then title menu 2 opens. In states 7 and 9, a 0x10
                    // key finishes the level through finishLevel(3), and any other key goes to
                    // state 6.
                    elapsed += timeslot;
                    if (elapsed > 20) {
                        if (elapsed > 200) {
                            elapsed = 200;
                        }
                        outroSprite.update(elapsed);
                        if (gameState == 6) {
                            menus[16].update(elapsed);
                        } else if (gameState == 9) {
                            menus[19].update(elapsed);
                        } else if (gameState == 8) {
                            menus[18].update(elapsed);
                        } else {
                            menus[17].update(elapsed);
                        }
                        updateMap(elapsed);
                        sceneTime += elapsed;
                        if (action != 0) {
                            if (gameState == 8) {
                                showEnding();
                            } else if (gameState != 7 && gameState != 9) {
                                if (gameState == 6) {
                                    if ((action & 0x10) != 0) {
                                        resetProgress();
                                    }
                                    setMenu(2);
                                } else {
                                    enterState(22);
                                }
                            } else if ((action & 0x10) != 0) {
                                finishLevel(3);
                            } else {
                                setGameState(6);
                            }
                        }
                        repaint = true;
                        elapsed = 0;
                    }
                    return;
                // The map and the camera move leave the switch and continue in the shared map step
                // below; state 22 holds transitionTime at 512, so no wipe is drawn.
                case 13:
                    break;
                case 16:
                    if (Config.enabled) {
                        return;
                    }
                    return;
                case 17:
                    updateQueuedAction();
                    return;
                case 18:
                    {
                        // A non-zero result closes the dialog, and result 4 marks storage as
                        // denied. The continuation in stateVars[6] then decides what follows.
                        // State 13 with result 3 returns to title menu 2. State 17 restarts boot
                        // loading through a queued action. State 0 opens menu stateVars[7]. Any
                        // other state is entered directly, or through a full load after the start
                        // dialog.
                        int result = dialogManager.update(timeslot);
                        if (result != 0) {
                            storageDenied = result == 4;
                            if (result == 3 && stateVars[6] == 13) {
                                setMenu(2);
                                return;
                            }
                            if (stateVars[6] == 17) {
                                queueAction(1, 0);
                                return;
                            }
                            if (stateVars[6] == 0) {
                                setMenu(stateVars[7]);
                                return;
                            }
                            if (loadAfterDialog) {
                                enterState(stateVars[6]);
                                loadAfterDialog = false;
                                return;
                            }
                            setGameState(stateVars[6]);
                        }
                        return;
                    }
                case 20:
                    updateUnlocks(timeslot);
                    return;
                case 21:
                    {
                        // On the panel before a race, a 0x10 key starts the race. Any other key
                        // returns to the map, showing the tutorial line again while level 1 has no
                        // stars.
                        sceneTime += timeslot;
                        menus[21].update(timeslot);
                        if (action != 0) {
                            if ((action & 0x10) != 0) {
                                enterState(1001);
                                return;
                            }
                            if (levelStatus[1] < 2) {
                                if (selectedLevel != 1) {
                                    setMessageText(GameScreen.getText(78));
                                } else {
                                    setMessageText(GameScreen.getText(77));
                                }
                                showMessage();
                                tutorialMessage = true;
                            }
                            LevelScene.cameraMoved = true;
                            setGameState(13);
                        }
                        return;
                    }
                case 22:
                    transitionTime = 512;
                    break;
                case 23:
                    // Rebuilds the menus in stages, one per tick, with stateVars[1] going 0, 25,
                    // 75, 100. That value is also what paint shows as progress. At 100 it hands
                    // over to settings menu 5 through a queued action.
                    if (stateVars[1] == 100) {
                        queueAction(0, 5);
                        return;
                    }
                    if (stateVars[1] == 75) {
                        buildMenus(true);
                        stateVars[1] = 100;
                        return;
                    }
                    if (stateVars[1] == 25) {
                        registerSoftKeys();
                        stateVars[1] = 75;
                        return;
                    }
                    stateVars[1] = 25;
                    return;
                case 24:
                    updateStartup();
                    return;
                case 1000:
                    // Resource loading. Nothing happens until paint has drawn the loading screen
                    // once. At slot 0 one of four loading pictures (slots 99 to 102) is picked at
                    // random and decoded, except when loading the intro, and the next tick moves
                    // on. After that, one requested slot is decoded per tick, unless its data is
                    // already present, and marked 2; loadIndex then skips ahead to the next
                    // requested slot. Once every slot is done, loadResources runs one setup step
                    // per tick until the load ends.
                    if (loadScreenShown) {
                        if (loadedCount < loadTotal && loadIndex < 106) {
                            if (loadIndex == 0) {
                                if (loadingPictures == null) {
                                    loadingPictures = new SpriteAnimation[4];
                                }
                                if (loadTarget != 3) {
                                    if (loadingPicture == null) {
                                        int picture = LevelScene.nextRandom(4);
                                        switch (picture) {
                                            case 0:
                                                loadingPictures[picture] = new SpriteAnimation(SpriteAnimation.decodeFrame(spriteOffsets[99]), false);
                                                break;
                                            case 1:
                                                loadingPictures[picture] = new SpriteAnimation(SpriteAnimation.decodeFrame(spriteOffsets[100]), false);
                                                break;
                                            case 2:
                                                loadingPictures[picture] = new SpriteAnimation(SpriteAnimation.decodeFrame(spriteOffsets[101]), false);
                                                break;
                                            case 3:
                                                loadingPictures[picture] = new SpriteAnimation(SpriteAnimation.decodeFrame(spriteOffsets[102]), false);
                                                break;
                                            default:
                                                break;
                                        }
                                        loadingPicture = loadingPictures[picture];
                                        return;
                                    }
                                } else {
                                    loadingPicture = null;
                                }
                                loadIndex++;
                                return;
                            }
                            if (spriteStatus[loadIndex] == 1) {
                                if (spriteData[loadIndex] == null) {
                                    spriteData[loadIndex] = SpriteAnimation.decodeFrame(spriteOffsets[loadIndex]);
                                }
                                loadedCount++;
                                spriteStatus[loadIndex] = 2;
                            }
                            if (loadedCount < loadTotal) {
                                while (loadIndex < 106 && spriteStatus[loadIndex] != 1) {
                                    loadIndex++;
                                }
                            }
                            return;
                        }
                        loadResources(loadStep);
                    }
                    return;
                case 1001:
                    elapsed += timeslot;
                    if (elapsed > 20) {
                        if (elapsed > 200) {
                            elapsed = 200;
                        }
                        RaceGame.update(elapsed);
                        repaint = true;
                        elapsed = 0;
                    }
                    return;
                case 1002:
                    // bonusTime runs only in time trials or on levels whose tile property 3 is 2;
                    // animTime always runs.
                    elapsed += timeslot;
                    if (elapsed > 20) {
                        if (elapsed > 200) {
                            elapsed = 200;
                        }
                        LevelController.update(elapsed);
                        if (timeTrial || LevelScene.tileProps[selectedLevel][3] == 2) {
                            bonusTime += elapsed;
                        }
                        animTime += elapsed;
                        repaint = true;
                        elapsed = 0;
                    }
                    return;
                default:
                    return;
            }
            // Shared map step for states 13 and 22, taken every 20 to 200 ms. While the wipe runs,
            // nothing else moves. After it, the camera move ends when the scroll reaches its
            // target or a key is pressed. On the map the message and hint clocks then advance, and
            // any cursor move queued by mapAction is applied.
            elapsed += timeslot;
            if (elapsed > 20) {
                if (elapsed > 200) {
                    elapsed = 200;
                }
                if (transitionTime < 512) {
                    transitionTime += elapsed;
                } else {
                    if (gameState == 22 && (mapScrollX == mapScrollTarget || action != 0)) {
                        setGameState(13);
                        mapScrollX = mapScrollTarget;
                    }
                    if (gameState == 13) {
                        updateMessage(elapsed);
                        // hintTimer counts only once something has set it positive, and it adds
                        // the raw timeslot rather than the clamped time.
                        if (hintTimer > 0) {
                            if (hintTimer > 15000) {
                                hintTimer = -1;
                            } else {
                                hintTimer += timeslot;
                            }
                        }
                    }
                    updateMap(elapsed);
                    switch (mapMove) {
                        // Moves to the next level, wrapping from the last level to 1. Levels sit
                        // three to a page, so the map scrolls only when leaving the last level of
                        // a page (selectedLevel % 3 == 0). For example, going from 6 to 7 scrolls
                        // to page 2 in 1000 ms, and going from 27 to 1 scrolls back to page 0 in
                        // 2000 ms.
                        case 1:
                            {
                                int next = selectedLevel + 1;
                                if (next >= LevelScene.tileProps.length) {
                                    next = 1;
                                }
                                mapMove = 0;
                                if (selectedLevel % 3 == 0) {
                                    if (next == 1) {
                                        scrollMapTo(2000, next);
                                    } else {
                                        scrollMapTo(1000, next);
                                    }
                                    updateMapHint(next);
                                }
                                if (messageState != 0 && tutorialMessage) {
                                    setMessageText(GameScreen.getText(77));
                                }
                                selectedLevel = next;
                                setMapSoftKeys();
                                break;
                            }
                        case 2:
                            {
                                // Moves to the previous level, wrapping from 1 to the last. The
                                // page changes when leaving the first level of a page
                                // (selectedLevel % 3 == 1), using the 2000 ms scroll for the wrap.
                                int previous = selectedLevel - 1;
                                if (previous == 0) {
                                    previous = LevelScene.tileProps.length - 1;
                                }
                                mapMove = 0;
                                if (selectedLevel % 3 == 1) {
                                    if (previous == LevelScene.tileProps.length - 1) {
                                        scrollMapTo(2000, previous);
                                    } else {
                                        scrollMapTo(1000, previous);
                                    }
                                    updateMapHint(previous);
                                }
                                if (messageState != 0 && tutorialMessage) {
                                    setMessageText(GameScreen.getText(77));
                                }
                                selectedLevel = previous;
                                setMapSoftKeys();
                                break;
                            }
                        default:
                            break;
                    }
                    // Only the selected level's icon is animated.
                    levelMarker.update(timeslot);
                    levelIcons[selectedLevel].update(timeslot);
                    leftArrow.update(timeslot);
                    rightArrow.update(timeslot);
                }
                repaint = true;
                elapsed = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Loads the resources of the target state, one step per call.
    private static void loadResources(int step) {
        // finishNow 1 ends the load after this call by jumping loadStep to 12. Targets that clear
        // it run one call per step, 0 to 11, so twelve calls in all.
        int finishNow = 1;
        // break finish skips the shared block after the switch, which loads level data and HUD
        // sprites and sets up the race, the unlock screen and the camera move. A plain break runs
        // that block.
        finish: {
            switch (loadTarget) {
                case 3:
                    loadIntroScenes();
                    break finish;
                case 6:
                case 7:
                case 8:
                case 9:
                    // All outro screens use sprite slot 104. Only outro 8 wraps its text here
                    // (text 62), to three quarters of the screen width.
                    outroSprite = new SpriteAnimation(spriteData[104], true);
                    if (loadTarget == 8) {
                        outroLines = Panel.wrapText(GameScreen.getText(62), fonts[0], screenWidth - (screenWidth >> 2));
                    }
                    break finish;
                case 13:
                case 22:
                    {
                        // Map targets run all 12 steps. Every step reloads the names and tips and
                        // aims the scroll at the selected level. Step 0 prepares the tutorial
                        // message and the map sprites shared by all pages. Steps 1 to 9 decode the
                        // page and level icons of chapters 0 to 8, and steps 10 and 11 add
                        // nothing.
                        scrollToSelectedLevel();
                        loadLevelNames();
                        loadLevelTips();
                        finishNow = 0;
                        if (step == 0) {
                            if (levelStatus[1] < 2) {
                                if (selectedLevel != 1) {
                                    setMessageText(GameScreen.getText(78));
                                } else {
                                    setMessageText(GameScreen.getText(77));
                                }
                                showMessage();
                                tutorialMessage = true;
                                scrollMapTo(1000, selectedLevel);
                            }
                            updateMapHint(selectedLevel);
                            if (chapterSprites == null) {
                                chapterSprites = new SpriteAnimation[9];
                                levelIcons = new SpriteAnimation[28];
                            }
                            if (mapBorders == null) {
                                // Nine border pieces. drawChapterPage uses 0 to 7 for page edges
                                // and corners, and 8 for the area around and outside the pages.
                                int[] borderIds = {393221, 393229, 393234, 393233, 393231, 393225, 393236, 393227, 393238};
                                mapBorders = new SpriteAnimation[borderIds.length];
                                for (int n = 0; n != borderIds.length; n++) {
                                    mapBorders[n] = new SpriteAnimation(SpriteAnimation.decodeFrame(borderIds[n]), false);
                                }
                                mapTile = new SpriteAnimation(SpriteAnimation.decodeFrame(327880), false);
                                levelMarker = new SpriteAnimation(SpriteAnimation.decodeFrame(327851), true);
                                lockedMarker = new SpriteAnimation(SpriteAnimation.decodeFrame(327829), false);
                                nameLabel = new SpriteAnimation(SpriteAnimation.decodeFrame(327869), false);
                                starsSprite = new SpriteAnimation(SpriteAnimation.decodeFrame(327696), false);
                            }
                            break;
                        }
                        int chapterIndex = step - 1;
                        if (chapterIndex < 9) {
                            loadChapterSprites(chapterIndex);
                        }
                        break;
                    }
                case 20:
                // The unlock screen (one step) and the race (12 steps) need only the shared block.
                case 1001:
                    break;
                case 1002:
                    {
                        // Levels pass each step to LevelController and skip the shared block.
                        finishNow = 0;
                        LevelController.runStage(step);
                        break finish;
                    }
                default:
                    break finish;
            }
            // On step 0 the shared block loads stream 65538 into LevelScene, ignoring any failure.
            // For every target except the race it also sets the HUD sprite from slot 105 and, if
            // either is missing, the coin and heart icons from slots 79 and 34.
            if (step == 0) {
                try {
                    LevelScene.loadLevel(GameScreen.openDataStream(65538), 44, false, 4);
                    GameScreen.clearCacheFlags(4);
                } catch (Exception ex) {}
                if (loadTarget != 1001) {
                    LevelScene.hudSprite = new SpriteAnimation(spriteData[105], false);
                    if (LevelScene.coinIcon == null || LevelScene.heartIcon == null) {
                        LevelScene.coinIcon = new SpriteAnimation(spriteData[79], false);
                        LevelScene.heartIcon = new SpriteAnimation(spriteData[34], false);
                    }
                }
            }
            if (loadTarget == 1001) {
                finishNow = 0;
                if (step == 0) {
                    GameScreen.clearCacheFlags(4);
                }
                RaceGame.enterState(step);
            } else if (loadTarget == 20) {
                buildUnlockMenu();
            } else if (loadTarget == 22) {
                // The camera move starts on page 8, the last chapter (8 * (mapPageWidth + 26)
                // pixels, shifted into 1/256 units), and scrolls back to level 1 over 9000 ms.
                // Since this block runs on every step, each step sets that starting scroll again.
                selectedLevel = 1;
                mapScrollX = 8 * (mapPageWidth + 26) << 8;
                scrollMapTo(9000, 1);
            }
        }
        // At 12 the cache is cleared and pendingState is written directly, so the target state's
        // entry work runs on the next update.
        if (finishNow != 0) {
            loadStep = 12;
        } else {
            loadStep++;
        }
        if (loadStep >= 12) {
            GameScreen.clearCache();
            pendingState = loadTarget;
            loadingPicture = null;
        }
    }

    private void addAnimTime(int time) {
        animTime += time;
    }

    /**
     * Only records the state; applyPendingState makes the switch at the start of the next update.
     * A later call in the same tick replaces an earlier one.
     */
    public static final void setGameState(int state) {
        pendingState = state;
        System.out.println(new StringBuffer().append("aGameState:").append(pendingState).toString());
    }

    /**
     * Opens a menu by moving to state 0. When the state left last was race, level, map or menu, it
     * is kept in returnState for the pause menu's resume item.
     */
    public static final void setMenu(int menu) {
        System.out.println(new StringBuffer().append("smOldGameState:").append(previousState).toString());
        if (previousState == 1001 || previousState == 1002 || previousState == 13 || previousState == 0) {
            returnState = previousState;
        }
        pendingState = 0;
        pendingMenu = menu;
    }

    /**
     * Applies a menu only once the state is 0, which is why update calls this after
     * applyPendingState. Menu 0 stores its selection in stateVars[8]. action and Panel.activeIndex
     * are cleared.
     */
    private static final void applyPendingMenu() {
        if (pendingMenu != -1 && gameState == 0) {
            currentMenu = pendingMenu;
            menus[currentMenu].reset();
            pendingMenu = -1;
            if (currentMenu == 0) {
                stateVars[8] = menus[currentMenu].getSelected();
            }
            // The test comes down to menus 3, 4 and 5, which stop the music and set music phase 1
            // so it can start again later.
            if (currentMenu != 1 && currentMenu != 0 && (currentMenu == 4 || currentMenu == 5 || currentMenu == 3)) {
                SoundPlayer.stopMusic(false);
                stateVars[0] = 1;
            }
            action = 0;
            Panel.activeIndex = 0;
            return;
        }
    }

    /**
     * Switches to pendingState and runs the entry work of the new state. The pause menu is rebuilt
     * on every switch so its resume item matches the new previousState.
     */
    private static final void applyPendingState() {
        if (pendingState == -1) {
            return;
        }
        action = 0;
        previousState = gameState;
        gameState = pendingState;
        pendingState = -1;
        rebuildPauseMenu();
        switch (gameState) {
            case 0:
                timer = 0;
                action = 0;
                if (rebuildMenus) {
                    buildMenus(true);
                    rebuildMenus = false;
                }
                // Reads as 16, 14, or 18 with a continuation menu other than 1; coming from these
                // restarts the title music.
                if (previousState == 16 || previousState == 14 || previousState == 18 && stateVars[7] != 1) {
                    running = true;
                    SoundPlayer.playSound(65546, -1, false);
                }
                // Only title menu 2, pause menu 4 and menu 21 reload the chapter backdrop.
                if (currentMenu != 2 && currentMenu != 4 && currentMenu != 21) {
                    break;
                }
                loadBackdrop();
                break;
            // Falls through into the boot loading reset, so the rebuild starts its step counter at
            // 0 with the music stopped.
            case 23:
                SoundPlayer.stopMusic(false);
            case 1:
                stateVars[1] = 0;
                timer = 0;
                action = 0;
                GameMidlet.getTimer().reset();
                GameScreen.resetSoftKeys();
                break;
            case 2:
                timer = 0;
                action = 0;
                break;
            case 3:
                startIntro();
                break;
            // State 5 also zeroes the step counter and then shares the loading entry work.
            case 5:
                stateVars[1] = 0;
            case 1000:
                action = 0;
                GameScreen.resetSoftKeys();
                SoundPlayer.stopMusic(false);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                timer = 0;
                action = 0;
                sceneTime = 0;
                if (gameState == 8) {
                    menus[18].reset();
                    break;
                }
                if (gameState == 6) {
                    menus[16].reset();
                    break;
                }
                if (gameState == 7) {
                    menus[17].reset();
                    break;
                }
                if (gameState == 9) {
                    menus[19].reset();
                }
                break;
            // Entering the map saves progress. If a level asked for a check, it then looks for an
            // ending: a flagged level completion leads to outro 8, and otherwise all levels 1 to
            // 27 at status 4 or 5 lead to outro 9. The map music is skipped when coming from the
            // camera move, which already started it.
            case 13:
                LevelScene.menu = null;
                saveProgress();
                if (LevelScene.checkCompletion) {
                    LevelScene.checkCompletion = false;
                    int allDone = 1;
                    for (int level = 1; level != levelStatus.length; level++) {
                        if (levelStatus[level] < 4) {
                            allDone = 0;
                        }
                    }
                    if (LevelScene.levelComplete) {
                        LevelScene.levelComplete = false;
                        enterState(8);
                    } else if (allDone != 0) {
                        enterState(9);
                    }
                }
                if (previousState != 22) {
                    SoundPlayer.playSound(65547, -1, false);
                }
                setMapSoftKeys();
                break;
            case 16:
                if (Config.enabled) {
                    clearSoftKeys();
                }
                break;
            case 18:
                SoundPlayer.stopMusic(true);
                GameScreen.resetSoftKeys();
                break;
            case 20:
                if (unlockPhase == 1) {
                    unlockMenu.reset();
                }
                break;
            case 21:
                sceneTime = 0;
                action = 0;
                menus[21].reset();
                break;
            case 22:
                {
                    setTipState(0);
                    GameScreen.resetSoftKeys();
                    GameScreen.setSoftKey(14, 0);
                    timer = 0;
                    action = 0;
                    sceneTime = 0;
                    SoundPlayer.playSound(65547, -1, false);
                    break;
                }
            case 24:
                stateVars[1] = 0;
                break;
            case 1001:
                {
                    // The race backdrop 3 is set when coming from a menu, a queued action or the
                    // race itself. Stage 2 reopens its round panel, stages 4 and 5 reset the level
                    // menu, and any other stage shows the pause soft key.
                    if (previousState == 0 || previousState == 17 || previousState == 1001) {
                        LevelScene.setBackdrop(3);
                    }
                    if (RaceGame.stage == 2) {
                        RaceGame.roundPanel.reset();
                    } else if (RaceGame.stage != 4 && RaceGame.stage != 5) {
                        GameScreen.resetSoftKeys();
                        GameScreen.setSoftKey(9, 0);
                    } else {
                        LevelScene.menu.reset();
                    }
                    SoundPlayer.playSound(65548, -1, false);
                    break;
                }
            case 1002:
                {
                    // Works like the race entry, but the backdrop comes from the level's tile
                    // property 3, and modes 2, 3 and 7 set up level input instead of the pause
                    // soft key.
                    if (previousState == 0 || previousState == 17 || previousState == 1002) {
                        LevelScene.setBackdrop(LevelScene.tileProps[selectedLevel][3]);
                    }
                    if (LevelController.mode != 2 && LevelController.mode != 3 && LevelController.mode != 7) {
                        GameScreen.resetSoftKeys();
                        GameScreen.setSoftKey(9, 0);
                    } else {
                        LevelScene.setupInput();
                    }
                    SoundPlayer.playSound(65549, -1, false);
                    break;
                }
            default:
                break;
        }
        // Time spent switching is not counted toward the new state's first frame.
        elapsed = 0;
        GameMidlet.getTimer().reset();
    }

    /**
     * Writes progress record "g" in this order: chapter byte, starsTotal byte, unlockCount int,
     * unlockMask int, 28 status bytes, 28 score ints, 33 achievement booleans, selectedLevel byte.
     * With the array sizes from loadProgress that is 184 bytes. loadProgress reads the same order,
     * so both must change together. Nothing is written while cheats are on or storage was denied,
     * and a write failure passes null to saveRecord.
     */
    private static void saveProgress() {
        if (!cheatEnabled && !storageDenied) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            try {
                dos.writeByte(chapter);
                dos.writeByte(starsTotal);
                dos.writeInt(unlockCount);
                dos.writeInt(unlockMask);
                for (int i = 0; i < levelStatus.length; i++) {
                    dos.writeByte(levelStatus[i]);
                }
                for (int i = 0; i < levelScores.length; i++) {
                    dos.writeInt(levelScores[i]);
                }
                for (int i = 0; i < achievements.length; i++) {
                    dos.writeBoolean(achievements[i]);
                }
                dos.writeByte(selectedLevel);
                GameScreen.saveRecord("g", bytes.toByteArray());
            } catch (Exception ex) {
                GameScreen.saveRecord("g", null);
            }
        }
        GameScreen.clearCacheFlags(4);
    }

    /**
     * Returns to a new game: only level 1 open, all scores and achievements cleared, chapter 1, no
     * stars or unlocks, cursor on level 1. Record "g" is saved as null, and starsEarned is left as
     * it is.
     */
    private static void resetProgress() {
        levelStatus[1] = 1;
        levelScores[1] = 0;
        for (int i = 2; i < levelStatus.length; i++) {
            levelStatus[i] = 0;
            levelScores[i] = 0;
        }
        for (int i = 0; i < achievements.length; i++) {
            achievements[i] = false;
        }
        chapter = 1;
        starsTotal = 0;
        unlockCount = 0;
        unlockMask = 0;
        selectedLevel = 1;
        mapMove = 0;
        GameScreen.saveRecord("g", null);
    }

    /**
     * Allocates the tables (28 levels, 33 achievements) and fills them from record "g". A missing
     * record or any read error, such as a record shorter than 184 bytes, resets to a new game.
     */
    private static void loadProgress() {
        levelStatus = new byte[28];
        levelScores = new int[28];
        achievements = new boolean[33];
        byte[] data = GameScreen.readRecord("g");
        if (data != null) {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bytes);
                chapter = dis.readByte();
                starsTotal = dis.readByte();
                unlockCount = dis.readInt();
                unlockMask = dis.readInt();
                for (int i = 0; i < levelStatus.length; i++) {
                    levelStatus[i] = dis.readByte();
                }
                for (int i = 0; i < levelScores.length; i++) {
                    levelScores[i] = dis.readInt();
                }
                for (int i = 0; i < achievements.length; i++) {
                    achievements[i] = dis.readBoolean();
                }
                selectedLevel = dis.readByte();
            } catch (Exception ex) {
                resetProgress();
            }
        } else {
            resetProgress();
        }
        GameScreen.clearCacheFlags(4);
    }

    /**
     * Steps the current menu and handles its result, an array {kind, value}. Kind 1 carries an
     * item's action id: ids 1 to 31 open that menu with its first item selected, and higher ids
     * are commands (102 start, 106 music, 108 resume, 110 vibration, 111 dialog, 113 race). Kind 0
     * carries a choice code: 5 is back and 13 is quit, and the switch below handles codes specific
     * to each menu.
     */
    private static final void updateMenu() {
        int[] result = menus[currentMenu].update(GameMidlet.getTimer().getTime());
        // Keeps trying to start the title music while the phase is 1, on the same menus as in
        // update, as long as no menu change is pending.
        if (gameState == 0 && currentMenu != 1 && currentMenu != 0 && currentMenu != 6 && currentMenu != 4
                && currentMenu != 5 && currentMenu != 20 && currentMenu != 3 && currentMenu != 24 && pendingMenu == -1
                && stateVars[0] == 1) {
            SoundPlayer.playSound(65546, -1, false);
        }
        if (result != null) {
            if (result[0] == 1) {
                int target = result[1];
                if (target > 0 && target < 32) {
                    setMenu(target);
                    if (menus[target] != null) {
                        menus[target].setSelected(0);
                    }
                }
                if (Config.enabled && target == 104) {
                    transition = true;
                }
                if (target == 111) {
                    stateVars[6] = 0;
                    stateVars[7] = 2;
                    dialogManager.show(4);
                    setGameState(18);
                }
                if (target == 109) {
                    setGameState(1);
                }
                if (target == 106) {
                    GameScreen.setMusicMode(menus[currentMenu].getValue(3));
                    stateVars[3] = 1;
                    updateSoundIcons();
                }
                if (target == 110) {
                    int vibration = menus[currentMenu].getValue(5);
                    GameScreen.setVibration(vibration == 1);
                    if (vibration == 1) {
                        GameScreen.vibrate(500);
                    }
                    stateVars[3] = 1;
                    updateSoundIcons();
                }
                // Start: when dialog 3 is shown, the target is stored in stateVars[6] and
                // loadAfterDialog makes the dialog end with a full load; otherwise the target is
                // loaded now. The target is the intro while level 2 is still locked, the unlock
                // screen when another unlock is allowed and starsTotal meets its threshold, and
                // the map otherwise.
                if (target == 102) {
                    GameMidlet.platform.setKeyMode(0);
                    if (dialogManager.show(3)) {
                        loadAfterDialog = true;
                        if (levelStatus[2] == 0) {
                            stateVars[6] = 3;
                        } else if (canUnlockMore() && getNextUnlockStars() <= starsTotal) {
                            stateVars[6] = 20;
                        } else {
                            stateVars[6] = 13;
                        }
                        setGameState(18);
                    } else if (levelStatus[2] == 0) {
                        enterState(3);
                    } else if (canUnlockMore() && getNextUnlockStars() <= starsTotal) {
                        enterState(20);
                    } else {
                        enterState(13);
                    }
                }
                // Action 113 enters the race state through a full load; when settings changed, a
                // queued save is set up first.
                if (target == 113) {
                    if (stateVars[3] == 1) {
                        stateVars[4] = 1001;
                        queueAction(previousState, -1);
                    }
                    enterState(1001);
                }
                // Resume: with changed settings the return goes through state 17, which saves
                // them. Otherwise the previous state is restored at once and both saved return
                // states are cleared.
                if (target == 108) {
                    if (stateVars[3] == 1) {
                        queueAction(previousState, -1);
                    } else {
                        setGameState(previousState);
                        savedState = -1;
                        returnState = -1;
                    }
                }
            }
            if (result[0] == 0) {
                int choice = result[1];
                // Back: opens the menu in screenTargets. From pause or settings menus with changed
                // settings it goes there through state 17, so the settings are saved. Leaving
                // settings menu 5 also starts the title music.
                if (choice == 5) {
                    if (currentMenu != 4 && currentMenu != 5 || stateVars[3] != 1) {
                        setMenu(screenTargets[currentMenu]);
                    } else {
                        queueAction(0, screenTargets[currentMenu]);
                    }
                    if (currentMenu == 5) {
                        SoundPlayer.playSound(65546, -1, false);
                        stateVars[0] = 2;
                    }
                }
                // Quit: clears the message. Outside the race, level, map and menu states it
                // returns to title menu 2 through state 17; otherwise it opens confirmation menu
                // 24 and remembers the state to return to.
                if (choice == 13) {
                    messageState = 0;
                    messageTick = 0;
                    tutorialMessage = false;
                    if (previousState != 1001 && previousState != 1002 && previousState != 13 && previousState != 0) {
                        queueAction(0, 2);
                    } else {
                        savedState = previousState;
                        setMenu(24);
                    }
                }
                switch (currentMenu) {
                    // Sound prompt menu 1: choice 2 turns music on (mode 3 if it was off) and any
                    // other choice turns it off. Boot loading then starts through state 17, which
                    // also saves the choice.
                    case 1:
                        if (choice == 2) {
                            if (GameScreen.getMusicMode() == 0) {
                                GameScreen.setMusicMode(3);
                            }
                        } else {
                            GameScreen.setMusicMode(0);
                        }
                        queueAction(1, 0);
                        break;
                    // Title menu choice 6 opens exit confirmation menu 3.
                    case 2:
                        if (choice == 6) {
                            setMenu(3);
                            exitMenuOpen = true;
                        }
                        break;
                    // Exit confirmation: choice 2 confirms, and anything else closes it and
                    // reopens title menu 2.
                    case 3:
                        if (choice == 2) {
                            exitConfirmed = true;
                            break;
                        }
                        exitMenuOpen = false;
                        setMenu(2);
                        break;
                    case 7:
                        if (choice == 1) {
                            setMenu(5);
                        }
                        break;
                    case 9:
                        if (choice == 5) {
                            setMenu(screenTargets[currentMenu]);
                        }
                        break;
                    // Reset confirmation 20: choice 7 goes back to settings, and choice 2 wipes
                    // progress and opens title menu 2.
                    case 20:
                        if (choice == 7) {
                            setMenu(screenTargets[currentMenu]);
                            break;
                        }
                        if (choice == 2) {
                            resetProgress();
                            setMenu(2);
                        }
                        break;
                    // Quit confirmations: choice 7 goes back and restores previousState from
                    // savedState before rebuilding the pause menu, so its resume item points at
                    // the game again. Choice 2 goes to title menu 2.
                    case 24:
                    case 25:
                        if (choice == 7) {
                            setMenu(screenTargets[currentMenu]);
                            previousState = savedState;
                            rebuildPauseMenu();
                            break;
                        }
                        if (choice == 2) {
                            queueAction(0, 2);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Boot loading in stages, one per call, with stateVars[1] moving 0, 25, 50, 75, 80, 100 and
     * paintProgressBar drawing that value. Stage 25 loads the title pictures, music and the 20
     * menu icons. Stage 50 loads progress and the base menus. Stage 75 builds the remaining menus,
     * reads the sprite id table and loads the backdrop. Stage 80 moves on to the splash.
     */
    private static final void updateLoading(int timeslot) {
        if (timeslot > 0) {
            timer += timeslot;
        }
        if (stateVars[1] == 0) {
            stateVars[1] = 25;
        } else if (stateVars[1] == 25) {
            versionText = GameScreen.getText(4);
            loadTitleImages();
            prefetchSounds();
            stateVars[0] = 1;
            if (menuIcons == null) {
                menuIcons = new SpriteAnimation[20];
                menuIcons[0] = createIcon(131089);
                menuIcons[1] = createIcon(196625);
                menuIcons[2] = createIcon(131079);
                menuIcons[3] = createIcon(196644);
                menuIcons[4] = createIcon(196642);
                menuIcons[5] = createIcon(131135);
                menuIcons[6] = createIcon(131153);
                menuIcons[7] = createIcon(196637);
                menuIcons[8] = createIcon(131168);
                menuIcons[9] = createIcon(131105);
                menuIcons[10] = createIcon(131206);
                menuIcons[11] = createIcon(131169);
                menuIcons[12] = createIcon(131185);
                menuIcons[13] = createIcon(131215);
                menuIcons[14] = createIcon(196636);
                menuIcons[15] = createIcon(131133);
                menuIcons[16] = createIcon(196627);
                menuIcons[17] = createIcon(131217);
                menuIcons[18] = createIcon(196666);
                menuIcons[19] = createIcon(196668);
            }
            stateVars[1] = 50;
        } else if (stateVars[1] == 50) {
            loadProgress();
            buildMenus(false);
            LevelScene.createOffscreen();
            action = 0;
            stateVars[1] = 75;
        } else if (stateVars[1] == 75) {
            buildMenuScreens();
            spriteData = new short[106][];
            spriteStatus = new byte[106];
            spriteOffsets = new int[106];
            // Reads 105 ints for slots 1 to 105, so slot 0 stays 0. A read error stops the loop
            // early and leaves the remaining entries at 0.
            DataInputStream dis = GameScreen.openDataStream(393321);
            try {
                for (int i = 1; i < 106; i++) {
                    spriteOffsets[i] = dis.readInt();
                }
                dis.close();
            } catch (IOException ex) {}
            GameScreen.clearCacheFlags(4);
            LevelScene.resetGame();
            LevelScene.setBorderSprite(new SpriteAnimation(new short[][]{SpriteAnimation.decodeFrame(131139)}, false));
            loadBackdrop();
            stateVars[1] = 80;
        } else if (stateVars[1] == 80) {
            stateVars[1] = 100;
            setGameState(2);
        }
    }

    /**
     * Chapter 1 uses backdrop 0, chapter 2 backdrop 1, and every other chapter backdrop 2, clamped
     * to 0 to 2. The backdrop's slots are decoded now and marked 2; they are the same slots
     * enterState requests for levels using that backdrop.
     */
    private static void loadBackdrop() {
        int backdrop = chapter - 1;
        if (backdrop < 0) {
            backdrop = 0;
        }
        if (backdrop > 2) {
            backdrop = 2;
        }
        switch (backdrop) {
            case 0:
                spriteData[93] = SpriteAnimation.decodeFrame(196761);
                spriteData[92] = SpriteAnimation.decodeFrame(196764);
                spriteStatus[93] = 2;
                spriteStatus[92] = 2;
                break;
            case 1:
                spriteData[95] = SpriteAnimation.decodeFrame(196812);
                spriteData[94] = SpriteAnimation.decodeFrame(196809);
                spriteStatus[95] = 2;
                spriteStatus[94] = 2;
                break;
            default:
                spriteData[96] = SpriteAnimation.decodeFrame(262232);
                spriteStatus[96] = 2;
                break;
        }
        LevelScene.setBackdrop(backdrop);
    }

    /**
     * Defers a change through state 17. stateVars[4] holds the state, where 0 means open menu
     * stateVars[5].
     */
    private static final void queueAction(int targetState, int targetMenu) {
        stateVars[4] = targetState;
        stateVars[5] = targetMenu;
        stateVars[1] = 0;
        setGameState(17);
    }

    /**
     * The first tick only sets the marker to 50. The second applies the queued target and saves
     * the settings, so every queued change also writes record "s".
     */
    private static final void updateQueuedAction() {
        if (stateVars[1] == 0) {
            stateVars[1] = 50;
        } else {
            if (stateVars[4] == 0) {
                setMenu(stateVars[5]);
            } else {
                setGameState(stateVars[4]);
            }
            saveSettings();
        }
    }

    /**
     * Keeps the music and vibration toggles of pause menu 4 and settings menu 5 in line with
     * GameScreen; any music mode above 0 shows as on. Menu 5 must exist before this does anything.
     */
    private static final void updateSoundIcons() {
        if (menus != null && menus[5] != null) {
            int musicOn = Math.min(GameScreen.getMusicMode(), 1);
            menus[5].setValue(3, musicOn);
            menus[4].setValue(3, musicOn);
            menus[5].setValue(5, GameScreen.isVibrationOn() ? 1 : 0);
            menus[4].setValue(5, GameScreen.isVibrationOn() ? 1 : 0);
            return;
        }
    }

    /**
     * Record "s" is two ints: the music mode, then vibration as 0 or 1. Saving is switched on for
     * this write even when storage was denied and set back afterwards, and the changed flag
     * stateVars[3] is cleared.
     */
    private static final void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        try {
            dos.writeInt(GameScreen.getMusicMode());
            dos.writeInt(GameScreen.isVibrationOn() ? 1 : 0);
        } catch (Exception ex) {}
        GameScreen.setSaveEnabled(true);
        GameScreen.saveRecord("s", bytes.toByteArray());
        stateVars[3] = 0;
        GameScreen.setSaveEnabled(!storageDenied);
    }

    /**
     * Defaults are music mode 3 and vibration on. stateVars[2] becomes 1 when record "s" exists or
     * app string 7 is present, which lets startup skip sound prompt menu 1. A damaged record keeps
     * whatever was read before the error.
     */
    private static final void loadSettings() {
        byte[] data = GameScreen.readRecord("s");
        GameScreen.setMusicMode(3);
        GameScreen.setVibration(true);
        if (data != null) {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bytes);
                GameScreen.setMusicMode(dis.readInt());
                GameScreen.setVibration(dis.readInt() == 1);
            } catch (Exception ex) {}
            stateVars[2] = 1;
        }
        if (GameScreen.getAppString(7) != null) {
            stateVars[2] = 1;
        }
    }

    /**
     * The credit text (text -2 with text 4 inserted) is wrapped once to 7/8 of the screen width,
     * cached in creditLines, and drawn as a block centred both ways.
     */
    private static void paintCredits(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        graphics.setColor(0);
        graphics.setFont(creditFont);
        if (creditLines == null) {
            creditLines = wrapText(GameScreen.formatString(GameScreen.getText(-2), new String[]{GameScreen.getText(4)}),
                    GameScreen.getScreenWidth() - GameScreen.getScreenWidth() / 8, creditFont);
        }
        int y = GameScreen.getScreenHeight() / 2 - creditLines.length * creditFont.getHeight() / 2;
        for (int line = 0; line < creditLines.length; line++) {
            int x = GameScreen.getScreenWidth() / 2 - creditFont.stringWidth(creditLines[line]) / 2;
            graphics.drawString(creditLines[line], x, y, Graphics.TOP | Graphics.LEFT);
            y += creditFont.getHeight();
        }
    }

    /**
     * Splits the text at each two-character sequence backslash-n, then cuts each paragraph into
     * lines by summing character widths. Cuts fall on character boundaries: the scan stops at the
     * first character that brings the width to maxWidth or beyond, and the line ends one character
     * earlier. For example, with maxWidth 10 and characters 3 wide, it scans four characters
     * (width 12) and keeps three (width 9). An empty text gives one empty line.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        int lineStart = 0;
        int paraBreak = 0;
        int length = text.length();
        Vector lines = new Vector();
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (paraBreak < length) {
            paraBreak = text.indexOf("\\n", lineStart);
            if (paraBreak == -1) {
                paraBreak = length;
            }
            int lineDone = 0;
            while (lineDone == 0) {
                int end = lineStart;
                int width = 0;
                int spaceIndex = -1;
                int limit = maxWidth;
                for (; width < limit && end < paraBreak; width += font.charWidth(text.charAt(end)), end++) {}
                if (end == paraBreak && width <= limit) {
                    lineDone = 1;
                } else if (spaceIndex != -1) {
                    end = spaceIndex - 1;
                } else {
                    end--;
                }
                lines.addElement(text.substring(lineStart, end));
                // After a paragraph's last line, the two marker characters are skipped.
                if (lineDone != 0 && end < length) {
                    end += 2;
                } else if (spaceIndex != -1) {
                    end++;
                }
                lineStart = end;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Credits are drawn first, with the state's screen on top. States gated by repaint are redrawn
     * only after update has stepped them, and exceptions are printed and swallowed.
     */
    public void paint(Graphics graphics) {
        try {
            if (showCredits) {
                paintCredits(graphics);
            }
            switch (gameState) {
                case 0:
                    if (repaint) {
                        if (currentMenu >= 2) {
                            paintScenery(graphics);
                        }
                        menus[currentMenu].paint(graphics, 0, 0);
                    }
                    break;
                case 1:
                    paintProgressBar(graphics);
                    break;
                case 2:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (menuImages[logoIndex] != null) {
                        graphics.drawImage(menuImages[logoIndex], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 3:
                    paintIntro(graphics);
                    break;
                case 5:
                case 23:
                case 1000:
                    {
                        // Loading bar progress is decoded slots plus setup steps, out of requested
                        // slots plus 12. For example, with 40 slots, 20 decoded and no step yet,
                        // the bar is 20/52 full. Rebuild state 23 shows stateVars[1] out of 100
                        // instead.
                        int done = loadedCount + loadStep;
                        int total = loadTotal + 12;
                        if (gameState == 23) {
                            done = stateVars[1];
                            total = 100;
                        }
                        graphics.setColor(16759382);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (loadTarget == 3) {
                            graphics.drawImage(menuImages[5], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (loadingPicture != null) {
                            loadingPicture.paint(graphics, screenWidth >> 1, screenHeight >> 1);
                        }
                        int barY = screenHeight - (screenHeight >> 3) - 4;
                        graphics.setColor(16777215);
                        graphics.drawRect(25, barY, screenWidth - 50, 4);
                        graphics.setColor(16773047);
                        graphics.fillRect(26, barY + 1, (screenWidth - 50 - 1) * done / total, 3);
                        // Tells update the loading screen is visible, which allows decoding to
                        // begin.
                        loadScreenShown = true;
                        break;
                    }
                case 6:
                case 7:
                case 8:
                case 9:
                    if (repaint) {
                        graphics.setColor(16251105);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (gameState != 9) {
                            outroSprite.paint(graphics, screenWidth >> 1, screenHeight >> 1);
                            int x = screenWidth >> 1;
                            int y = screenHeight >> 1;
                            int lineCount = outroLines.length;
                            int lineHeight = fonts[0].getHeight() + 2;
                            int lineY = y - lineHeight * (lineCount >> 1);
                            for (int line = 0; line < lineCount; line++) {
                                fonts[0].drawString(graphics, outroLines[line], x, lineY, Graphics.BASELINE | Graphics.HCENTER);
                                lineY += lineHeight;
                            }
                        }
                        if (gameState == 7) {
                            LevelScene.drawMenuPanel(graphics, menus[17], sceneTime);
                        } else if (gameState == 6) {
                            LevelScene.drawMenuPanel(graphics, menus[16], sceneTime);
                        } else if (gameState == 9) {
                            LevelScene.drawMenuPanel(graphics, menus[19], sceneTime);
                        }
                        repaint = false;
                    }
                    break;
                case 13:
                case 22:
                    if (repaint) {
                        // During the wipe the map is drawn into the offscreen image while the
                        // camera flag is set, then covered by bands whose reach is transitionTime²
                        // / 1024: 0 at the start, 64 at 256 ms, and 256 (fully open) at 512 ms.
                        if (transitionTime < 512) {
                            if (LevelScene.cameraMoved) {
                                drawMap(LevelScene.offscreenImage.getGraphics());
                            }
                            graphics.drawImage(LevelScene.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            paintWipe(graphics, transitionTime * transitionTime << 8 >> 18, 0);
                        } else {
                            drawMap(graphics);
                            if (gameState != 22) {
                                paintMapOverlay(graphics);
                            }
                        }
                        repaint = false;
                    }
                    break;
                case 15:
                case 16:
                    if (Config.enabled) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.setColor(16777215);
                        graphics.drawString("\u662f", 0, GameScreen.instance.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawString("\u5426", GameScreen.instance.getWidth(), GameScreen.instance.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    break;
                case 18:
                    paintDialogBackground(graphics);
                    dialogManager.paint(graphics);
                    break;
                case 20:
                    paintUnlocks(graphics);
                    break;
                case 21:
                    // The scenery behind the panel is drawn into the offscreen image once per
                    // camera change and copied to the screen every frame.
                    if (LevelScene.cameraMoved) {
                        paintScenery(LevelScene.offscreenImage.getGraphics());
                        LevelScene.cameraMoved = false;
                    }
                    graphics.drawImage(LevelScene.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    LevelScene.drawMenuPanel(graphics, menus[21], sceneTime);
                    break;
                case 24:
                    paintProgressBar(graphics);
                    break;
                case 1001:
                    if (repaint) {
                        RaceGame.render(graphics);
                        repaint = false;
                    }
                    break;
                case 1002:
                    if (repaint) {
                        LevelController.render(graphics);
                        repaint = false;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void paintDialogBackground(Graphics graphics) {
        Panel.drawGradient(graphics, 0, 0, screenWidth, screenHeight, 16746538, 16774535, 10);
    }

    /**
     * Menu scenery: flat sky above and flat ground below a 220-pixel band centred on groundY,
     * which sits four fifths down the screen. Two 137-pixel gradients of 5 steps fill the band.
     * Two tiled backdrop layers scroll left, the near one looping every 4000 ms of animTime and
     * the far one every 10000 ms, both using layer 0's width and offset. For example, a 100-pixel
     * layer at animTime 2000 starts at x = -50.
     */
    private static void paintScenery(Graphics graphics) {
        int groundY = screenHeight - screenHeight / 5;
        int range = 137;
        int step = 5;
        int top = groundY - 110;
        if (top > 0) {
            graphics.setColor(LevelScene.backdropColors[0]);
            graphics.fillRect(0, 0, screenWidth, top);
        }
        int bottom = groundY + 110;
        if (bottom < screenHeight) {
            graphics.setColor(LevelScene.backdropColors[3]);
            graphics.fillRect(0, bottom, screenWidth, screenHeight - bottom);
        }
        Panel.drawGradient(graphics, 0, top, screenWidth, range, LevelScene.backdropColors[0], LevelScene.backdropColors[1], step);
        Panel.drawGradient(graphics, 0, groundY, screenWidth, range, LevelScene.backdropColors[2], LevelScene.backdropColors[3], step);
        int layerWidth = LevelScene.backdropLayers[0].getBoundWidth();
        int layerOffset = LevelScene.backdropLayers[0].getBoundX();
        int x;
        for (x = -layerWidth * (animTime % 4000) / 4000; x + layerWidth < 0; x += layerWidth) {}
        for (; x - layerOffset < screenWidth; x += layerWidth) {
            LevelScene.backdropLayers[0].paint(graphics, x, groundY);
        }
        if (LevelScene.backdropLayers[1] != null) {
            int farX;
            for (farX = -layerWidth * (animTime % 10000) / 10000; farX + layerWidth < 0; farX += layerWidth) {}
            for (; farX - layerOffset < screenWidth; farX += layerWidth) {
                LevelScene.backdropLayers[1].paint(graphics, farX, groundY);
            }
        }
    }

    /**
     * A centred 42 by 6 frame 12 px above the bottom, filled 39 * stateVars[1] / 100 pixels wide,
     * for example 19 px at 50.
     */
    private static final void paintProgressBar(Graphics graphics) {
        int barWidth = 42;
        int barHeight = 6;
        int barX = (screenWidth >> 1) - 21;
        int barY = screenHeight - 12;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (stateVars[1] <= 100) {
            graphics.setColor(0);
            graphics.drawRect(barX, barY, barWidth, barHeight);
            graphics.fillRect(barX + 2, barY + 2, 39 * stateVars[1] / 100, 3);
        }
    }

    /**
     * Registers the soft keys with the ids that keyPressed compares type 3 events against. The
     * second value is a text id, and only key 9 gets an image.
     */
    private static final void registerSoftKeys() {
        GameScreen.registerSoftKey(1, 32, null, 0);
        GameScreen.registerSoftKey(0, 34, null, 0);
        GameScreen.registerSoftKey(2, 35, null, 0);
        GameScreen.registerSoftKey(5, 36, null, 2);
        GameScreen.registerSoftKey(6, 37, null, 3);
        GameScreen.registerSoftKey(14, 17, null, 0);
        GameScreen.registerSoftKey(7, 38, null, 2);
        GameScreen.registerSoftKey(9, 39, SpriteAnimation.loadImage(196615, 0, 1), 2);
        GameScreen.registerSoftKey(13, 40, null, 2);
        GameScreen.registerSoftKey(200, 19, null, 0);
        GameScreen.registerSoftKey(201, 3, null, 0);
        GameScreen.registerSoftKey(202, 30, null, 0);
        GameScreen.registerSoftKey(203, 93, null, 2);
        GameScreen.registerSoftKey(205, 20, null, 0);
    }

    /**
     * A PNG that fails to load leaves its slot null, and the splash skips a null picture.
     */
    private static final void loadTitleImages() {
        menuImages[2] = GameScreen.getImage(65539);
        try {
            menuImages[3] = Image.createImage("/title_screen.png");
            menuImages[0] = Image.createImage("/logo_0.png");
            menuImages[1] = Image.createImage("/logo_1_sp.png");
        } catch (Exception ex) {}
    }

    private static final void prefetchSounds() {
        GameScreen.prefetchMusic(65546);
        GameScreen.prefetchMusic(65547);
        GameScreen.prefetchMusic(65548);
    }

    /**
     * Builds title menu 2, exit confirmation 3, pause menu 4, settings 5 and menu 22, plus all
     * other screens when full is set. The title shows the title.png picture, falling back to text
     * 4 if the picture failed to load. An extra first item with action 111 appears only when
     * dialogManager returns text. Item ids 10, 5 and 22 open those menus.
     */
    private static final void buildMenus(boolean full) {
        if (menus == null) {
            menus = new Panel[32];
        }
        try {
            menuImages[5] = Image.createImage("/title.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        menus[2] = new Panel();
        menus[2].setLayout(0, 9, 0);
        if (menuImages[5] != null) {
            menus[2].addTitle(null, menuImages[5], 1);
        } else {
            menus[2].addTitle(GameScreen.getText(4), menuImages[5], 1);
        }
        menus[2].setAnchor(0, 0);
        menus[2].setAnchor(6, 1);
        String dialogText = dialogManager.getText();
        if (dialogText != null) {
            menus[2].addItem(0, 0, dialogText, menuIcons[2], 111);
        }
        menus[2].addItem(1, 0, GameScreen.getText(5), menuIcons[10], 102);
        menus[2].addItem(6, 0, GameScreen.getText(7), menuIcons[3], 10);
        menus[2].addItem(5, 0, GameScreen.getText(8), menuIcons[13], 5);
        if (Config.enabled) {
            menus[2].addItem(3, 0, GameScreen.getText(-2), menuIcons[2], 104);
        }
        menus[2].addItem(8, 0, GameScreen.getText(14), menuIcons[0], 22);
        menus[2].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[2].setSelected(0);
        menus[3] = new Panel();
        menus[3].setLayout(1, 1, 3);
        menus[3].setAnchor(2, 0);
        menus[3].setAnchor(7, 1);
        menus[3].addOption(0, 1, GameScreen.getText(-100), null, -1);
        menus[3].addTitle(GameScreen.getText(37), null, 1);
        menus[3].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[3].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        // rebuildPauseMenu only rebuilds a menu 4 that already exists, so an empty one is created
        // first.
        if (menus[4] == null) {
            menus[4] = new Panel();
        }
        rebuildPauseMenu();
        menus[5] = new Panel();
        screenTargets[5] = 2;
        menus[5].setLayout(0, 8, 0);
        menus[5].setAnchor(0, 0);
        menus[5].setAnchor(5, 1);
        menus[5].addTitle(GameScreen.getText(8), null, 1);
        addSettingItems(menus[5]);
        menus[5].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[22] = new Panel();
        menus[22].setLayout(1, 3, 0);
        menus[22].addTitle(GameScreen.getText(14), null, 1);
        if (dialogManager.getText() == null) {
            menus[22].addOption(0, 1, GameScreen.getText(22), null, -1);
        } else {
            menus[22].addOption(0, 1, GameScreen.getText(-2), null, -1);
        }
        menus[22].setAnchor(5, 1);
        menus[22].setFonts(fonts[0], fonts[0], fonts[1]);
        screenTargets[22] = 2;
        menus[22].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        if (full) {
            buildMenuScreens();
        }
    }

    /**
     * Builds the remaining screens: list 10 with its four text pages 11 to 14 (back to 10); the
     * same set as 26 with pages 27 to 30 for the pause menu (back to 4); reset confirmation 20
     * from settings; race panel 21; cheat notice 9; and quit confirmation 24. Pages 11 and 27
     * share one text.
     */
    private static final void buildMenuScreens() {
        buildCutsceneMenus();
        menus[10] = new Panel();
        menus[10].setLayout(0, 5, 0);
        menus[10].addTitle(GameScreen.getText(7), null, 1);
        menus[10].addOption(0, 0, GameScreen.getText(69), null, 11);
        menus[10].addOption(1, 0, GameScreen.getText(72), null, 12);
        menus[10].addOption(2, 0, GameScreen.getText(70), null, 13);
        menus[10].addOption(3, 0, GameScreen.getText(71), null, 14);
        menus[10].setAnchor(0, 0);
        menus[10].setAnchor(5, 1);
        screenTargets[10] = 2;
        menus[10].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[10].setSelected(0);
        menus[11] = new Panel();
        menus[11].setLayout(1, 1, 0);
        menus[11].addTitle(GameScreen.getText(69), null, 1);
        String text = GameScreen.getText(63);
        menus[11].addOption(0, 1, text, null, 0);
        screenTargets[11] = 10;
        menus[11].setAnchor(5, 1);
        menus[11].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[11].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[12] = new Panel();
        menus[12].setLayout(1, 1, 0);
        menus[12].addTitle(GameScreen.getText(72), null, 1);
        menus[12].addOption(0, 1, GameScreen.getText(66), null, 0);
        screenTargets[12] = 10;
        menus[12].setAnchor(5, 1);
        menus[12].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[12].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[13] = new Panel();
        menus[13].setLayout(1, 1, 0);
        menus[13].addTitle(GameScreen.getText(70), null, 1);
        menus[13].addOption(0, 1, GameScreen.getText(67), null, 0);
        screenTargets[13] = 10;
        menus[13].setAnchor(5, 1);
        menus[13].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[13].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[14] = new Panel();
        menus[14].setLayout(1, 1, 0);
        menus[14].addTitle(GameScreen.getText(71), null, 1);
        menus[14].addOption(0, 1, GameScreen.getText(68), null, 0);
        screenTargets[14] = 10;
        menus[14].setAnchor(5, 1);
        menus[14].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[14].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[26] = new Panel();
        menus[26].setLayout(0, 5, 0);
        menus[26].addTitle(GameScreen.getText(7), null, 1);
        menus[26].addOption(0, 0, GameScreen.getText(69), null, 27);
        menus[26].addOption(1, 0, GameScreen.getText(72), null, 28);
        menus[26].addOption(2, 0, GameScreen.getText(70), null, 29);
        menus[26].addOption(3, 0, GameScreen.getText(71), null, 30);
        menus[26].setAnchor(0, 0);
        menus[26].setAnchor(5, 1);
        screenTargets[26] = 4;
        menus[26].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[26].setSelected(0);
        menus[27] = new Panel();
        menus[27].setLayout(1, 1, 0);
        menus[27].addTitle(GameScreen.getText(69), null, 1);
        menus[27].addOption(0, 1, text, null, 0);
        screenTargets[27] = 26;
        menus[27].setAnchor(5, 1);
        menus[27].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[27].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[28] = new Panel();
        menus[28].setLayout(1, 1, 0);
        menus[28].addTitle(GameScreen.getText(72), null, 1);
        menus[28].addOption(0, 1, GameScreen.getText(66), null, 0);
        screenTargets[28] = 26;
        menus[28].setAnchor(5, 1);
        menus[28].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[28].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[29] = new Panel();
        menus[29].setLayout(1, 1, 0);
        menus[29].addTitle(GameScreen.getText(70), null, 1);
        menus[29].addOption(0, 1, GameScreen.getText(67), null, 0);
        screenTargets[29] = 26;
        menus[29].setAnchor(5, 1);
        menus[29].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[29].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[30] = new Panel();
        menus[30].setLayout(1, 1, 0);
        menus[30].addTitle(GameScreen.getText(71), null, 1);
        menus[30].addOption(0, 1, GameScreen.getText(68), null, 0);
        screenTargets[30] = 26;
        menus[30].setAnchor(5, 1);
        menus[30].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[30].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[20] = new Panel();
        menus[20].setLayout(1, 1, 3);
        menus[20].addTitle(GameScreen.getText(15), null, 1);
        menus[20].addOption(0, 1, GameScreen.getText(16), null, 0);
        screenTargets[20] = 5;
        menus[20].setAnchor(2, 0);
        menus[20].setAnchor(7, 1);
        menus[20].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[20].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[21] = buildPanel(null, GameScreen.getText(73));
        menus[21].setAnchor(2, 0);
        menus[21].setAnchor(7, 1);
        menus[9] = new Panel();
        menus[9].setLayout(1, 3, 3);
        menus[9].addOption(0, 1, GameScreen.getText(105), null, -1);
        menus[9].setAnchor(5, 1);
        screenTargets[9] = 2;
        menus[9].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menus[24] = new Panel();
        menus[24].setLayout(1, 1, 3);
        menus[24].addTitle(GameScreen.getText(10), null, 1);
        menus[24].addOption(0, 1, GameScreen.getText(102), null, 0);
        screenTargets[24] = 4;
        menus[24].setAnchor(2, 0);
        menus[24].setAnchor(7, 1);
        menus[24].setFonts(fonts[0], fonts[0], fonts[1]);
        menus[24].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        menusBuilt = true;
        updateSoundIcons();
        GameScreen.resetSoftKeys();
    }

    /**
     * Outro panels 16 to 19; panel 18 has empty text.
     */
    private static void buildCutsceneMenus() {
        menus[18] = buildPanel(null, "");
        menus[17] = buildPanel(null, GameScreen.getText(144));
        menus[17].setAnchor(2, 0);
        menus[17].setAnchor(7, 1);
        menus[19] = buildPanel(null, GameScreen.getText(61));
        menus[16] = buildPanel(null, GameScreen.getText(16));
        menus[16].setAnchor(2, 0);
        menus[16].setAnchor(7, 1);
    }

    /**
     * Adds the music toggle (id 3, action 106) and the vibration toggle (id 5, action 110), set to
     * their current values. The pause menu also gets item 113 when paused from a race or level,
     * and other panels get item 20, which opens the reset confirmation.
     */
    private static final void addSettingItems(Widget menu) {
        if (menu == null) {
            return;
        }
        Panel panel = (Panel) menu;
        String[] choices = {GameScreen.getText(25), GameScreen.getText(24)};
        panel.addMenuItem(3, GameScreen.getText(27), menuIcons[8], choices, null, 106);
        panel.setValue(3, GameScreen.getMusicMode() == 0 ? 0 : 1);
        panel.addMenuItem(5, GameScreen.getText(145), menuIcons[18], choices, null, 110);
        if (GameScreen.isVibrationOn()) {
            panel.setValue(5, 1);
        } else {
            panel.setValue(5, 0);
        }
        if (menus[4] == panel && (previousState == 1001 || previousState == 1002)) {
            menus[4].addItem(6, 0, GameScreen.getText(9), menuIcons[12], 113);
        }
        if (menus[4] != panel) {
            panel.addItem(6, 0, GameScreen.getText(15), menuIcons[11], 20);
        }
    }

    /**
     * Recreates pause menu 4 from scratch. A previousState of 0 is replaced by returnState, so
     * resuming after a menu returns to the game state. The resume item 108 appears only when
     * previousState is non-zero. Nothing happens until menu 4 exists.
     */
    public static final void rebuildPauseMenu() {
        if (menus != null && menus[4] != null) {
            if (previousState == 0) {
                previousState = savedState;
                previousState = returnState;
            }
            menus[4] = new Panel();
            screenTargets[4] = 2;
            menus[4].setLayout(0, 8, 0);
            menus[4].setAnchor(0, 0);
            menus[4].setAnchor(13, 1);
            menus[4].addTitle(GameScreen.getText(39), null, 1);
            if (previousState != 0) {
                menus[4].addItem(0, 0, GameScreen.getText(6), menuIcons[1], 108);
            }
            menus[4].addItem(7, 0, GameScreen.getText(7), menuIcons[3], 26);
            addSettingItems(menus[4]);
            menus[4].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            updateSoundIcons();
            return;
        }
    }

    /**
     * First menu setup at startup step 80: image slot 4, the 32-entry menu and back-target tables,
     * and sound prompt menu 1.
     */
    private static final void initMenuScreens() {
        menuImages = new Image[6];
        menuImages[4] = SpriteAnimation.loadImage(131213, 0, 1);
        menus = new Panel[32];
        screenTargets = new int[32];
        menus[1] = new Panel();
        menus[1].setLayout(1, 2, 3);
        menus[1].setAnchor(2, 0);
        menus[1].setAnchor(7, 1);
        menus[1].addOption(0, 1, null, new Image[]{menuImages[4]}, -1);
        menus[1].addOption(1, 1, GameScreen.getText(29), null, -1);
        menus[1].setColumns(1);
        menus[1].setFonts(fonts[0], fonts[1], fonts[1]);
        menus[1].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * Drops every decoded slot and the HUD sprite; slots that are only requested (status 1) keep
     * their mark.
     */
    private static final void releaseSprites() {
        for (int i = 0; i < 106; i++) {
            if (spriteStatus[i] != 0 && spriteStatus[i] != 1) {
                spriteStatus[i] = 0;
                spriteData[i] = null;
            }
        }
        LevelScene.hudSprite = null;
    }

    /**
     * Starts a full load of newState. All sprite slots are released and cleared, then the slots
     * the new state needs are marked 1. With nothing to decode it switches directly, skipping
     * loadResources as well; otherwise it goes to loading state 1000.
     */
    public static void enterState(int newState) {
        SoundPlayer.stopMusic(false);
        releaseSprites();
        // After releaseSprites no slot is still 2, so this loop leaves every slot at 0.
        for (int i = 0; i < 106; i++) {
            if (spriteStatus[i] != 2) {
                spriteStatus[i] = 0;
            }
        }
        switch (newState) {
            case 3:
                spriteStatus[89] = 1;
                spriteStatus[90] = 1;
                spriteStatus[91] = 1;
                break;
            case 8:
                spriteStatus[104] = 1;
                break;
            case 9:
                spriteStatus[104] = 1;
                break;
            case 13:
            // Map targets compute the page size and then share the unlock screen's list of slots.
            case 22:
                computeMapPageSize();
            case 20:
                transitionTime = 0;
                LevelScene.cameraMoved = true;
                spriteStatus[73] = 1;
                spriteStatus[74] = 1;
                spriteStatus[51] = 1;
                spriteStatus[79] = 1;
                spriteStatus[34] = 1;
                spriteStatus[105] = 1;
                spriteStatus[28] = 1;
                spriteStatus[79] = 1;
                spriteStatus[34] = 1;
                spriteStatus[54] = 1;
                spriteStatus[53] = 1;
                spriteStatus[52] = 1;
                spriteStatus[56] = 1;
                spriteStatus[55] = 1;
                spriteStatus[85] = 1;
                break;
            case 1001:
                spriteStatus[20] = 1;
                spriteStatus[79] = 1;
                spriteStatus[34] = 1;
                spriteStatus[24] = 1;
                spriteStatus[23] = 1;
                spriteStatus[74] = 1;
                spriteStatus[57] = 1;
                spriteStatus[58] = 1;
                spriteStatus[62] = 1;
                spriteStatus[46] = 1;
                spriteStatus[70] = 1;
                spriteStatus[76] = 1;
                spriteStatus[77] = 1;
                spriteStatus[60] = 1;
                spriteStatus[62] = 1;
                spriteStatus[63] = 1;
                spriteStatus[59] = 1;
                spriteStatus[51] = 1;
                spriteStatus[80] = 1;
                spriteStatus[81] = 1;
                spriteStatus[71] = 1;
                spriteStatus[72] = 1;
                spriteStatus[73] = 1;
                spriteStatus[86] = 1;
                spriteStatus[88] = 1;
                spriteStatus[87] = 1;
                spriteStatus[38] = 1;
                spriteStatus[69] = 1;
                spriteStatus[64] = 1;
                spriteStatus[68] = 1;
                spriteStatus[49] = 1;
                spriteStatus[32] = 1;
                spriteStatus[21] = 1;
                spriteStatus[35] = 1;
                spriteStatus[1] = 1;
                spriteStatus[31] = 1;
                spriteStatus[30] = 1;
                spriteStatus[29] = 1;
                spriteStatus[25] = 1;
                spriteStatus[75] = 1;
                spriteStatus[97] = 1;
                spriteStatus[98] = 1;
                spriteStatus[105] = 1;
                spriteStatus[33] = 1;
                spriteStatus[54] = 1;
                spriteStatus[53] = 1;
                spriteStatus[52] = 1;
                spriteStatus[56] = 1;
                spriteStatus[55] = 1;
                break;
            case 1002:
                spriteStatus[4] = 1;
                spriteStatus[3] = 1;
                spriteStatus[7] = 1;
                spriteStatus[6] = 1;
                spriteStatus[10] = 1;
                spriteStatus[9] = 1;
                spriteStatus[39] = 1;
                spriteStatus[103] = 1;
                spriteStatus[40] = 1;
                spriteStatus[41] = 1;
                spriteStatus[42] = 1;
                spriteStatus[43] = 1;
                spriteStatus[44] = 1;
                spriteStatus[45] = 1;
                spriteStatus[2] = 1;
                spriteStatus[46] = 1;
                spriteStatus[78] = 1;
                spriteStatus[47] = 1;
                spriteStatus[48] = 1;
                spriteStatus[36] = 1;
                spriteStatus[37] = 1;
                spriteStatus[50] = 1;
                spriteStatus[68] = 1;
                spriteStatus[61] = 1;
                spriteStatus[79] = 1;
                spriteStatus[105] = 1;
                spriteStatus[27] = 1;
                spriteStatus[20] = 1;
                spriteStatus[33] = 1;
                spriteStatus[80] = 1;
                spriteStatus[81] = 1;
                spriteStatus[66] = 1;
                spriteStatus[35] = 1;
                spriteStatus[65] = 1;
                spriteStatus[67] = 1;
                spriteStatus[12] = 1;
                spriteStatus[13] = 1;
                spriteStatus[14] = 1;
                spriteStatus[15] = 1;
                spriteStatus[16] = 1;
                spriteStatus[49] = 1;
                spriteStatus[64] = 1;
                spriteStatus[23] = 1;
                spriteStatus[31] = 1;
                spriteStatus[30] = 1;
                spriteStatus[29] = 1;
                spriteStatus[69] = 1;
                spriteStatus[26] = 1;
                spriteStatus[22] = 1;
                // Backdrop slots follow the level's tile property 3, as in loadBackdrop: 0 uses 93
                // and 92, 1 uses 95 and 94, and any other value uses 96.
                if (LevelScene.tileProps[selectedLevel][3] == 0) {
                    spriteStatus[93] = 1;
                    spriteStatus[92] = 1;
                } else if (LevelScene.tileProps[selectedLevel][3] == 1) {
                    spriteStatus[95] = 1;
                    spriteStatus[94] = 1;
                } else {
                    spriteStatus[96] = 1;
                }
                spriteStatus[17] = 1;
                spriteStatus[18] = 1;
                spriteStatus[19] = 1;
                spriteStatus[5] = 1;
                spriteStatus[8] = 1;
                spriteStatus[11] = 1;
                break;
            default:
                break;
        }
        // loadTotal counts distinct slots, so a slot marked twice counts once.
        loadTotal = 0;
        for (int i = 0; i < 106; i++) {
            if (spriteStatus[i] == 1) {
                loadTotal++;
            }
        }
        loadStep = 0;
        loadedCount = 0;
        loadIndex = 0;
        loadScreenShown = false;
        loadTarget = newState;
        if (loadTotal == 0) {
            setGameState(loadTarget);
        } else {
            setGameState(1000);
        }
    }

    /**
     * Index of the level data for the load target: column 0 of the selected level's tile
     * properties for the race, column 1 for levels, and -1 for anything else.
     */
    public static int getLevelIndex() {
        switch (loadTarget) {
            case 1001:
                return LevelScene.tileProps[selectedLevel][0];
            case 1002:
                return LevelScene.tileProps[selectedLevel][1];
            default:
                return -1;
        }
    }

    /**
     * A panel holding one text option, placed at x 5 and a quarter of the way down, screen width
     * minus 10 wide and half the screen tall.
     */
    public static Panel buildPanel(String title, String text) {
        Panel panel = new Panel();
        panel.setLayout(1, 2, 0);
        if (title != null) {
            panel.addTitle(title, null, 1);
        }
        panel.addOption(1, 1, text, null, -1);
        panel.setColumns(2);
        panel.setAnchor(1, 0);
        panel.setFonts(fonts[0], fonts[1], fonts[1]);
        setPanelBounds(panel, 5, screenHeight >> 2, screenWidth - 10, screenHeight >> 1);
        return panel;
    }

    /**
     * Message bar panel placed above the soft keys. Its height is the font height plus 12, and
     * setMessageText places it again each time the text changes.
     */
    public static void initMessagePanel() {
        messagePanel = new Panel();
        messagePanel.setLayout(1, 0, 0);
        messagePanel.addTitle("", null, 1);
        messagePanel.setColumns(8);
        messagePanel.setBounds(0, getMessageY(), screenWidth, screenHeight);
        messagePanel.setFonts(fonts[1], null, null);
        messageHeight = fonts[1].getHeight() + 10 + 2;
        messagePanel.setFocus(0);
        messageState = 0;
        messageTick = 0;
    }

    /**
     * Replaces the bar's text and recomputes its position.
     */
    public static void setMessageText(String text) {
        messagePanel.addTitle(text, null, 1);
        messagePanel.setBounds(0, getMessageY(), screenWidth, screenHeight);
        messagePanel.setFocus(0);
    }

    public static final void showMessage() {
        messageTick = 0;
        messageState = 1;
    }

    /**
     * Starts sliding out from the current tick, so a bar shown in state 2 with tick 0 disappears
     * on the next update.
     */
    public static final void hideMessage() {
        if (messageState == 1 || messageState == 2) {
            messageState = 3;
        }
    }

    /**
     * While sliding, the opacity is messageTick / 4, giving 0 to 255 for ticks 0 to 1020; a shown
     * bar uses 255.
     */
    public static final void paintMessage(Graphics graphics) {
        if (messageState == 0) {
            return;
        }
        paintMessagePanel(graphics, messagePanel, messageState != 2 ? messageTick >> 2 : 255);
    }

    /**
     * Top of the bar, just above the soft keys.
     */
    public static final int getMessageY() {
        return screenHeight - GameScreen.getSoftKeyHeight() - messageHeight;
    }

    /**
     * State 1 runs the tick up to 1020 ms and then shows the bar. In state 2 a non-zero tick runs
     * to 256 for one bounce and then stops at 0. State 3 counts down to 0 and then hides the bar.
     */
    public static final void updateMessage(int timeslot) {
        switch (messageState) {
            case 0:
                return;
            case 1:
                messageTick += timeslot;
                if (messageTick > 1020) {
                    messageTick = 0;
                    messageState = 2;
                }
                break;
            case 2:
                if (messageTick != 0) {
                    messageTick += timeslot;
                    if (messageTick > 256) {
                        messageTick = 0;
                    }
                }
                break;
            case 3:
                messageTick -= timeslot;
                if (messageTick < 0) {
                    messageTick = 0;
                    messageState = 0;
                }
                break;
            default:
                break;
        }
        messagePanel.update(timeslot);
    }

    /**
     * alpha sets the slide offset. Sliding in, the bar starts one screen width to the right and
     * reaches 0 at 255; sliding out, it moves left and reaches -screenWidth at 0. During a bounce
     * the height is (h >> 1) + |tick - 128| * h >> 8, dipping to half at tick 128, and the text is
     * hidden because only alpha 255 draws it. Border tiles repeat along the top and bottom, with
     * the last one pulled left to end flush with the right edge.
     */
    public static final void paintMessagePanel(Graphics graphics, Panel panel, int alpha) {
        if (alpha == 0) {
            return;
        }
        int width = panel.getWidth();
        int height = messageHeight;
        int x = panel.getX();
        int y = panel.getY() - 5;
        LevelScene.borderSprite.setFrame(0, 0, false);
        LevelScene.borderSprite.setSequenceIndex(0);
        // The tile width is read from the border sprite's current frame data.
        short tileWidth = LevelScene.borderSprite.getCurrentFrame()[LevelScene.borderSprite.getPartOffset() + 4];
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int offsetX = 0;
        if (alpha != 255) {
            switch (messageState) {
                case 1:
                    offsetX = screenWidth - (screenWidth * alpha >> 8);
                    break;
                case 3:
                    offsetX = -screenWidth + (screenWidth * alpha >> 8);
                    break;
                default:
                    break;
            }
        }
        if (messageState == 2 && messageTick != 0) {
            height = (height >> 1) + (Math.abs(messageTick - 128) * height >> 8);
            alpha = 254;
        }
        graphics.setColor(16777215);
        graphics.fillRect(offsetX + x, y + 1, width, height - 1);
        int right = x + width;
        for (int tileX = x; tileX < right; tileX += tileWidth) {
            if (tileX + tileWidth > right) {
                tileX = right - tileWidth;
            }
            LevelScene.borderSprite.setSequenceIndex(0);
            LevelScene.borderSprite.paint(graphics, offsetX + tileX, y);
            LevelScene.borderSprite.setSequenceIndex(4);
            LevelScene.borderSprite.paint(graphics, offsetX + tileX, y + height);
        }
        if (alpha == 255) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            panel.draw(graphics);
        }
    }

    /**
     * Phases: 0 waits 500 ms; 1 is the interactive menu; 2 shows the panel for 1000 ms and then
     * goes to 3; 3 runs until changed; 4 returns to 1 after 1000 ms; 5 goes to the map after 500
     * ms. Here only buildUnlockMenu sets phase 1 and keyPressed sets phase 5.
     */
    public static final void updateUnlocks(int timeslot) {
        updateMessage(timeslot);
        switch (unlockPhase) {
            case 0:
                unlockTime += timeslot;
                if (unlockTime > 500) {
                    setUnlockPhase(1);
                }
                break;
            case 1:
                {
                    unlockTime += timeslot;
                    unlockMenu.update(timeslot);
                    break;
                }
            case 2:
                {
                    unlockTime += timeslot;
                    if (unlockTime > 1000) {
                        setUnlockPhase(3);
                    }
                    unlockPanel.update(timeslot);
                    break;
                }
            case 3:
                {
                    unlockTime += timeslot;
                    unlockPanel.update(timeslot);
                    break;
                }
            case 4:
                {
                    unlockTime += timeslot;
                    if (unlockTime > 1000) {
                        setUnlockPhase(1);
                    }
                    unlockPanel.update(timeslot);
                    break;
                }
            case 5:
                unlockTime += timeslot;
                if (unlockTime > 500) {
                    setGameState(13);
                }
                break;
            default:
                {
                    unlockMenu.update(timeslot);
                    break;
                }
        }
    }

    /**
     * The unlock menu is drawn in phases 0, 1 and 5. The other panel is drawn in phase 2, in phase
     * 3 with the running phase time, and in phase 4 with 10001 minus that time.
     */
    private static final void paintUnlocks(Graphics graphics) {
        graphics.setColor(15854017);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (unlockPhase) {
            case 2:
                LevelScene.drawMenuPanel(graphics, unlockPanel, 1001);
                break;
            case 3:
                LevelScene.drawMenuPanel(graphics, unlockPanel, unlockTime);
                break;
            case 4:
                LevelScene.drawMenuPanel(graphics, unlockPanel, 10001 - unlockTime);
                break;
            default:
                LevelScene.drawMenuPanel(graphics, unlockMenu, 1001);
                break;
        }
        paintMessage(graphics);
    }

    /**
     * Every phase change shows the message again with the highlighted unlock's description and
     * restarts the phase clock; phase 3 resets the panel and phase 1 resets the menu.
     */
    private static final void setUnlockPhase(int phase) {
        showMessage();
        setMessageText(GameScreen.getText(getUnlockTextId(unlockMenu.getSelected())));
        if (phase == 3) {
            unlockPanel.reset();
        } else if (phase == 1) {
            unlockMenu.reset();
        }
        unlockTime = 0;
        unlockPhase = (byte) phase;
    }

    /**
     * Unlock n sets bit 1 << n through combineFlags, so unlock 3 sets 8. unlockCount goes up by
     * one even for an index outside 0 to 8.
     */
    public static final void takeUnlock(int unlock) {
        switch (unlock) {
            case 0:
                unlockMask = LevelController.combineFlags(unlockMask, 1);
                break;
            case 1:
                unlockMask = LevelController.combineFlags(unlockMask, 2);
                break;
            case 2:
                unlockMask = LevelController.combineFlags(unlockMask, 4);
                break;
            case 3:
                unlockMask = LevelController.combineFlags(unlockMask, 8);
                break;
            case 4:
                unlockMask = LevelController.combineFlags(unlockMask, 16);
                break;
            case 5:
                unlockMask = LevelController.combineFlags(unlockMask, 32);
                break;
            case 6:
                unlockMask = LevelController.combineFlags(unlockMask, 64);
                break;
            case 7:
                unlockMask = LevelController.combineFlags(unlockMask, 128);
                break;
            case 8:
                unlockMask = LevelController.combineFlags(unlockMask, 256);
                break;
            default:
                break;
        }
        unlockCount++;
    }

    /**
     * Description text id for each unlock. In every case it is the id right after that item's name
     * text in buildUnlockMenu (43 to 44, 51 to 52, 49 to 50); unknown indexes give 0.
     */
    private static final int getUnlockTextId(int unlock) {
        switch (unlock) {
            case 0:
                return 44;
            case 1:
                return 46;
            case 2:
                return 48;
            case 3:
                return 52;
            case 4:
                return 50;
            case 5:
                return 54;
            case 6:
                return 56;
            case 7:
                return 60;
            case 8:
                return 58;
            default:
                return 0;
        }
    }

    /**
     * Builds the unlock menu from what is still open: unlock 0, or 7 once 0 is taken; 1, or 2 once
     * 1 is taken; 3; 4; 5, or 8 once 5 is taken. Item ids equal unlock indexes, so the selection
     * goes straight to takeUnlock.
     */
    public static final void buildUnlockMenu() {
        LevelScene.cameraMoved = true;
        unlockMenu = new Panel();
        unlockMenu.backColor = 16776488;
        unlockMenu.setLayout(0, 9, 0);
        unlockMenu.addTitle(GameScreen.getText(42), null, 1);
        unlockMenu.setFonts(fonts[0], null, null);
        if (!LevelController.hasFlag(unlockMask, 1)) {
            unlockMenu.addItem(0, 0, GameScreen.getText(43), createIcon(327792), 0);
        } else if (!LevelController.hasFlag(unlockMask, 128)) {
            unlockMenu.addItem(7, 0, GameScreen.getText(59), createIcon(327798), 7);
        }
        if (!LevelController.hasFlag(unlockMask, 2)) {
            unlockMenu.addItem(1, 0, GameScreen.getText(45), createIcon(327794), 1);
        } else if (!LevelController.hasFlag(unlockMask, 4)) {
            unlockMenu.addItem(2, 0, GameScreen.getText(47), createIcon(327786), 2);
        }
        if (!LevelController.hasFlag(unlockMask, 8)) {
            unlockMenu.addItem(3, 0, GameScreen.getText(51), createIcon(327790), 3);
        }
        if (!LevelController.hasFlag(unlockMask, 16)) {
            unlockMenu.addItem(4, 0, GameScreen.getText(49), createIcon(327796), 4);
        }
        if (!LevelController.hasFlag(unlockMask, 32)) {
            unlockMenu.addItem(5, 0, GameScreen.getText(53), createIcon(327800), 5);
        } else if (!LevelController.hasFlag(unlockMask, 256)) {
            unlockMenu.addItem(8, 0, GameScreen.getText(57), createIcon(327788), 8);
        }
        unlockMenu.setColumns(2);
        unlockMenu.setSelected(0);
        int selected = unlockMenu.getSelected();
        unlockSelection = selected;
        setMessageText(GameScreen.getText(getUnlockTextId(selected)));
        // The panel is half the screen tall but ends 5 px above the message bar, and is centred in
        // the space above it. For example, with a 320-pixel screen and the bar at 270, the height
        // is 160 and y is (265 - 160) / 2 = 52. When the space is smaller than half the screen,
        // the panel fills it from y 0.
        int height = screenHeight >> 1;
        int bottom = getMessageY() - 5;
        if (bottom < height) {
            height = bottom;
        }
        int y = bottom == height ? 0 : bottom - height >> 1;
        setPanelBounds(unlockMenu, 5, y, screenWidth - 10, height);
        unlockMenu.setAnchor(201, 0);
        unlockMenu.setAnchor(-1, 1);
        setUnlockPhase(1);
    }

    /**
     * Records a finished level. previousStars is the stored star count, status - 1, at least 0.
     * Mode 0 rates hits and mode 1 rates pickups; a better result replaces the old count in
     * starsTotal and in the status. For example, status 3 (two stars) with a three-star run takes
     * 2 from starsTotal, adds 3, and sets status 4. Mode 2 only sets status 5 when any star was
     * earned. The result then leads to the unlock screen if the star threshold is met, and to the
     * map otherwise.
     */
    public static void finishLevel(int mode) {
        int previousStars = levelStatus[selectedLevel] - 2 + 1;
        if (previousStars < 0) {
            previousStars = 0;
        }
        byte stars = 0;
        if (mode == 0) {
            stars = LevelScene.computeStars(LevelScene.getHitCount(), LevelScene.levelTime, LevelScene.getHitTarget());
            if (stars > previousStars) {
                starsTotal -= previousStars;
                starsTotal += stars;
                levelStatus[selectedLevel] = (byte) (2 + stars - 1);
            }
            starsEarned += stars;
            // Mode 0 scores 5 per hit.
            int score = 0 + LevelScene.getHitCount() * 5;
            if (score > levelScores[selectedLevel]) {
                levelScores[selectedLevel] = score;
                int total = 0;
                for (int level = 0; level < levelScores.length; level++) {
                    total += levelScores[level];
                }
            }
        } else if (mode == 1) {
            stars = LevelScene.computeStars(LevelScene.getPickupCount(), LevelScene.levelTime, LevelScene.getPickupTarget());
            if (stars > previousStars) {
                starsTotal -= previousStars;
                starsTotal += stars;
                levelStatus[selectedLevel] = (byte) (2 + stars - 1);
            }
            starsEarned += stars;
            // Mode 1 score weights: cleared tiles 1, pickups 5, dashCount 10, jumpStat 15,
            // coinStat 20, and the LevelController counter 10.
            int score = 0 + LevelScene.clearedTiles * 1 + LevelScene.getPickupCount() * 5 + LevelScene.dashCount * 10
                    + LevelScene.jumpStat * 15 + LevelScene.coinStat * 20 + LevelController.counter * 10;
            if (score > levelScores[selectedLevel]) {
                levelScores[selectedLevel] = score;
                int total = 0;
                for (int level = 0; level < levelScores.length; level++) {
                    total += levelScores[level];
                }
            }
        } else if (mode == 2) {
            stars = LevelScene.computeStars(LevelScene.getPickupCount(), LevelScene.levelTime, LevelScene.getPickupTarget());
            if (stars > 0) {
                levelStatus[selectedLevel] = 5;
            }
        }
        mapMove = 0;
        // The next level opens if this one is finished and the next is still locked. The cursor
        // then moves on when this level is at status 4 or above, or its star count improved.
        if (selectedLevel < levelStatus.length - 1 && levelStatus[selectedLevel] >= 2 && levelStatus[selectedLevel + 1] == 0) {
            levelStatus[selectedLevel + 1] = 1;
            if (levelStatus[selectedLevel] >= 4 || levelStatus[selectedLevel] - 2 + 1 > previousStars) {
                mapMove = 1;
            }
        }
        hintTimer = -1;
        messageTick = 0;
        messageState = 0;
        if (canUnlockMore() && getNextUnlockStars() <= starsTotal) {
            enterState(20);
        } else {
            showTutorialHint(stars);
            enterState(13);
        }
    }

    /**
     * Shows the tutorial line while level 1 has no stars: text 77 on level 1 and 78 on any other
     * level.
     */
    private static final void showTutorialHint(int stars) {
        if (levelStatus[1] < 2) {
            if (selectedLevel != 1) {
                setMessageText(GameScreen.getText(78));
            } else {
                setMessageText(GameScreen.getText(77));
            }
            showMessage();
            tutorialMessage = true;
        }
    }

    /**
     * A four-frame icon: three copies of frameId, and a fourth frame that is swapped for another
     * id for three specific ids. Passing -1 gives null.
     */
    public static final SpriteAnimation createIcon(int frameId) {
        if (frameId != -1) {
            int selectedId = frameId;
            if (frameId == 131168) {
                selectedId = 131105;
            } else if (frameId == 196666) {
                selectedId = 196668;
            } else if (frameId == 196636) {
                selectedId = 131133;
            }
            return new SpriteAnimation(SpriteAnimation.decodeFrames(new int[]{frameId, frameId, frameId, selectedId}), false);
        }
        return null;
    }

    /**
     * Covers the screen in wavy bands driven by progress 0 to 256: 0 covers it fully and 256
     * uncovers it, give or take the wave. Mode 0 draws 5-pixel rows anchored at the left edge
     * whose width shrinks. Mode 1, used by style 3, draws 4-pixel columns whose top moves down.
     * Each row or column advances the sine angle by speed, and the wave adds amplitude * sine >>
     * 10 pixels.
     */
    public static final void paintWipe(Graphics graphics, int progress, int style) {
        int mode = 0;
        int phase = 0;
        int amplitude = 20;
        int speed = 3;
        if (style == 1) {
            speed = 2;
            amplitude = 40;
            phase = 256;
        } else if (style == 2) {
            speed = 10;
            amplitude = 10;
            phase = 24;
        } else if (style == 3) {
            speed = 1;
            amplitude = 60;
            phase = 43;
            mode = 1;
        } else if (style == 4) {
            speed = 2;
            amplitude = 14;
            phase = 18;
        }
        int width = screenWidth;
        int height = screenHeight;
        int angle = phase;
        graphics.setColor(16759382);
        switch (mode) {
            case 0:
                for (int y = 0; y < screenHeight; y += 5) {
                    angle += speed;
                    graphics.fillRect(0, y, width - (progress * (width + (LevelScene.sineValue(angle) * amplitude >> 10)) >> 8), 5);
                }
                break;
            case 1:
                for (int x = 0; x < screenWidth; x += 4) {
                    angle += speed;
                    int top = progress * (height + (LevelScene.sineValue(angle) * amplitude >> 10)) >> 8;
                    graphics.fillRect(x, top, 4, height - top);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The camera move shows only skip key 14. The map shows pause key 9 and, on an open level,
     * play key 205.
     */
    private static final void setMapSoftKeys() {
        GameScreen.resetSoftKeys();
        if (gameState == 22) {
            GameScreen.setSoftKey(14, 0);
        } else {
            GameScreen.setSoftKey(9, 0);
            if (levelStatus[selectedLevel] >= 1) {
                GameScreen.setSoftKey(205, 0);
            }
        }
    }

    /**
     * Startup runs one step per call, counting in tens through stateVars[1]: 0 screen size; 10
     * sprite resources; 20 settings, soft keys and dialog manager; 30 splash image and system
     * fonts; 40 panel sprites; 60 bitmap fonts; 80 base menus; 90 map widgets and message bar.
     * Steps 50 and 70 do nothing. At 100, if dialog 2 is shown, storage is marked denied and the
     * dialog opens with menu 1 to follow. Without saved settings the sound prompt opens, with the
     * music mode set from AudioSupport. Otherwise boot loading starts.
     */
    private static final void updateStartup() {
        int step = stateVars[1];
        if (step == 0) {
            screenWidth = GameScreen.getScreenWidth();
            screenHeight = GameScreen.getScreenHeight();
        } else if (step == 10) {
            try {
                SpriteAnimation.initResources();
            } catch (Exception ex) {}
        } else if (step == 20) {
            loadSettings();
            registerSoftKeys();
            dialogManager = GameScreen.getDialogManager();
        } else if (step == 30) {
            splashImage = GameScreen.getImage(65543);
            systemFonts = new Font[3];
            systemFonts[0] = Font.getFont(FONT_PARAMS[0][0], FONT_PARAMS[0][1], FONT_PARAMS[0][2]);
            systemFonts[1] = Font.getFont(FONT_PARAMS[1][0], FONT_PARAMS[1][1], FONT_PARAMS[1][2]);
            systemFonts[2] = Font.getFont(FONT_PARAMS[2][0], FONT_PARAMS[2][1], FONT_PARAMS[2][2]);
        } else if (step == 40) {
            short[] frame = SpriteAnimation.decodeFrame(196623);
            short[] highlight = SpriteAnimation.decodeFrame(131155);
            SpriteAnimation background = new SpriteAnimation(new short[][]{frame, highlight, null}, false);
            short[] selectorFrame = SpriteAnimation.decodeFrame(196661);
            short[] selectorHighlight = SpriteAnimation.decodeFrame(196682);
            Panel.setSprites(background, new SpriteAnimation(new short[][]{selectorFrame, selectorHighlight, null}, false));
        } else if (step != 50) {
            if (step == 60) {
                fonts = new BitmapFont[4];
                Image whiteFont = GameScreen.getImage(65544);
                Image yellowFont = GameScreen.getImage(65545);
                try {
                    fonts[0] = new BitmapFont(whiteFont, GameScreen.openDataStream(65536), systemFonts[0], 0, 0);
                    fonts[1] = new BitmapFont(yellowFont, GameScreen.openDataStream(65537), systemFonts[1], 0, 0);
                    fonts[3] = new BitmapFont(null, null, systemFonts[1], 0, -1);
                } catch (Exception ex) {}
                Panel.setDefaultFonts(fonts[0], fonts[1], fonts[0]);
            } else if (step != 70) {
                if (step == 80) {
                    initMenuScreens();
                } else if (step == 90) {
                    initMapWidgets();
                    initMessagePanel();
                }
            }
        }
        stateVars[1] += 10;
        if (stateVars[1] >= 100) {
            if (dialogManager.show(2)) {
                storageDenied = true;
                setGameState(18);
                stateVars[6] = 0;
                stateVars[7] = 1;
            } else if (stateVars[2] != 1) {
                queueAction(0, 1);
                GameScreen.setMusicMode(AudioSupport.available ? 3 : 0);
            } else {
                setGameState(1);
            }
        }
    }

    public static void setPanelBounds(Panel panel, int x, int y, int width, int height) {
        panel.setBounds(x, y, width, height);
    }

    /**
     * Map arrows with idle and pressed frames, and the info panel whose text updateMapHint sets.
     */
    private static void initMapWidgets() {
        short[] leftFrame = SpriteAnimation.decodeFrame(393239);
        short[] leftPressed = SpriteAnimation.decodeFrame(393243);
        leftArrow = new SpriteAnimation(new short[][]{leftFrame, leftPressed, null}, true);
        short[] rightFrame = SpriteAnimation.decodeFrame(393241);
        short[] rightPressed = SpriteAnimation.decodeFrame(393245);
        rightArrow = new SpriteAnimation(new short[][]{rightFrame, rightPressed, null}, true);
        mapInfoPanel = new Panel();
        mapInfoPanel.setLayout(1, 0, 0);
        mapInfoPanel.setColumns(2);
        mapInfoPanel.setFonts(fonts[0], null, null);
        mapInfoPanel.setFocus(0);
    }

    /**
     * Sets the info panel text to text 106, spanning the whole screen.
     */
    private static void updateMapHint(int level) {
        mapInfoPanel.addTitle(GameScreen.getText(106), null, 1);
        mapInfoPanel.setBounds(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the tip bar, the arrows at both edges 20 px down, and then the info panel.
     */
    private static void paintMapOverlay(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintTip(graphics);
        leftArrow.paint(graphics, 0, 20);
        rightArrow.paint(graphics, screenWidth, 20);
        mapInfoPanel.draw(graphics);
    }

    /**
     * Creates a chapter's page sprite and the icons of its three levels, levels 3c+1 to 3c+3 from
     * levelIds[3c] to levelIds[3c+2]. For example, chapter 2 gives levels 7 to 9 from entries 6 to
     * 8. Sprites that already exist are kept.
     */
    private static void loadChapterSprites(int chapterIndex) {
        int[] chapterIds = {327814, 327868, 327889, 327833, 327892, 327876, 327882, 327871, 327854};
        int[] levelIds = {327866, 327847, 327866, 327847, 327886, 327847, 327886, 327886, 327885, 327885, 327886, 327886,
                393216, 327885, 393216, 393216, 327885, 327895, 393217, 327895, 327895, 393217, 393218, 393217, 393218,
                393217, 327896};
        if (chapterSprites[chapterIndex] == null) {
            chapterSprites[chapterIndex] = new SpriteAnimation(SpriteAnimation.decodeFrame(chapterIds[chapterIndex]), false);
        }
        for (int slot = 0; slot != 3; slot++) {
            if (levelIcons[chapterIndex * 3 + slot + 1] == null) {
                levelIcons[chapterIndex * 3 + slot + 1] = new SpriteAnimation(SpriteAnimation.decodeFrame(levelIds[chapterIndex * 3 + slot]), true);
            }
        }
    }

    /**
     * Draws the map for the current scroll. Pages are mapPageWidth + 26 pixels apart. The first
     * page drawn is the one under the left edge, or -1 when scrolled left of page 0, and more
     * follow until the right edge is passed. The strips above and below the pages are filled with
     * border piece 8 on a 40-pixel grid. For example, with page width 180 and scroll 400 px, page
     * 1 is drawn at x = -400 + 206 = -194.
     */
    private static void drawMap(Graphics graphics) {
        int originX = -mapScrollX >> 8;
        int tileSize = 40;
        int page = (mapScrollX >> 8) / (mapPageWidth + 26);
        int tileStart = originX + (mapPageWidth + 26) * page / tileSize * tileSize;
        if (mapScrollX < 0) {
            page = -1;
        }
        drawChapterPage(graphics, originX + (mapPageWidth + 26) * page, page);
        while (originX + (mapPageWidth + 26) * page < screenWidth) {
            page++;
            drawChapterPage(graphics, originX + (mapPageWidth + 26) * page, page);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int top = (screenHeight - mapPageHeight) / 2;
        for (int x = tileStart - tileSize; x < screenWidth; x += tileSize) {
            for (int y = tileSize; y < top; y += tileSize) {
                mapBorders[8].paint(graphics, x, top - y - tileSize);
                mapBorders[8].paint(graphics, x, top + mapPageHeight + y);
            }
        }
    }

    /**
     * Pages below 0 or above 8 are filled with piece 8 only. A chapter page tiles its background,
     * clipped to reach 13 px past each side, draws the chapter sprite centred, then the level
     * icons and markers, the borders, and the selected level's name label.
     */
    private static void drawChapterPage(Graphics graphics, int x, int page) {
        int tileWidth = mapTile.getBoundWidth();
        int borderSize = 40;
        if (page < 0) {
            graphics.setClip(0, 0, screenWidth + x, screenHeight);
            for (int tileX = x + -x / tileWidth * tileWidth; tileX < x + mapPageWidth; tileX += tileWidth) {
                for (int tileY = 0; tileY < screenHeight; tileY += tileWidth) {
                    mapBorders[8].paint(graphics, tileX, tileY);
                }
            }
        } else if (page >= 9) {
            graphics.setClip(x, 0, screenWidth - x, screenHeight);
            for (int tileX = x; tileX < x + mapPageWidth; tileX += tileWidth) {
                for (int tileY = 0; tileY < screenHeight; tileY += tileWidth) {
                    mapBorders[8].paint(graphics, tileX, tileY);
                }
            }
        } else {
            int centerX = x + mapPageWidth / 2;
            int top = (screenHeight - mapPageHeight) / 2;
            if (x - 13 >= 0) {
                graphics.setClip(x - 13, 0, screenWidth - x + 26, screenHeight);
                for (int tileX = x; tileX < screenWidth; tileX += tileWidth) {
                    for (int tileY = top; tileY < screenHeight - top; tileY += tileWidth) {
                        mapTile.paint(graphics, tileX, tileY);
                    }
                }
            } else {
                graphics.setClip(0, 0, screenWidth + x + 13, screenHeight);
                for (int tileX = x + -x / tileWidth * tileWidth; tileX < screenWidth; tileX += tileWidth) {
                    for (int tileY = top; tileY < screenHeight - top; tileY += tileWidth) {
                        mapTile.paint(graphics, tileX, tileY);
                    }
                }
            }
            chapterSprites[page].paint(graphics, centerX, top + mapPageHeight / 2);
            int labelX = -1;
            int labelY = -1;
            short[] frame = chapterSprites[page].getCurrentFrame();
            int pos = chapterSprites[page].getPartOffset() + 1;
            int part = 0;
            // The first three parts of the page sprite hold the label positions of its levels.
            if ((selectedLevel - 1) / 3 == page) {
                // Each part is five shorts: an id, x, y and two more. A label part's id is the
                // selected level's slot on the page plus 3.
                for (; part < 3; part++) {
                    if (frame[pos++] == (selectedLevel - 1) % 3 + 3) {
                        labelX = centerX + frame[pos++];
                        labelY = top + mapPageHeight / 2 + frame[pos++];
                    } else {
                        pos += 2;
                    }
                    pos += 2;
                }
            } else {
                // Pages other than the selected level's skip the three label parts, 15 shorts in
                // all.
                pos += 15;
                part = 3;
            }
            // Parts 3 to 5 place the icons; each part's first short is the level's slot 0 to 2 on
            // this page.
            for (; part < 6; part++) {
                short slot = frame[pos++];
                int iconX = centerX + frame[pos++];
                int iconY = top + mapPageHeight / 2 + frame[pos++];
                pos += 2;
                int selected = 0;
                // The selected level gets the animated marker behind its icon when open, and the
                // locked marker otherwise.
                if (page == (selectedLevel - 1) / 3 && slot == (selectedLevel - 1) % 3) {
                    if (levelStatus[selectedLevel] >= 1) {
                        levelMarker.paint(graphics, iconX, iconY);
                        selected = 1;
                    } else {
                        lockedMarker.setSequenceIndex(0);
                        lockedMarker.paint(graphics, iconX, iconY);
                    }
                }
                int level = page * 3 + slot + 1;
                // Icons off screen are not drawn. The selected icon switches to sequence 1 once,
                // and any other icon goes back to 0.
                if (iconX + levelIcons[level].getBoundWidth() > 0 && iconX - levelIcons[level].getBoundWidth() < screenWidth) {
                    if (selected == 0) {
                        levelIcons[level].setSequenceIndex(0);
                    } else if (levelIcons[level].getSequenceIndex() == 0) {
                        levelIcons[level].setSequenceIndex(1);
                    }
                    levelIcons[level].paint(graphics, iconX, iconY);
                    // Star overlay sequence: status 2 to 4 use 1 to 3, and status 5 uses 3.
                    if (levelStatus[level] == 5) {
                        starsSprite.setSequenceIndex(levelStatus[level] - 2);
                        starsSprite.paint(graphics, iconX, iconY);
                    } else if (levelStatus[level] >= 2) {
                        starsSprite.setSequenceIndex(levelStatus[level] - 2 + 1);
                        starsSprite.paint(graphics, iconX, iconY);
                    }
                }
                // A locked selected level also gets the lock drawn over its icon.
                if (page == (selectedLevel - 1) / 3 && slot == (selectedLevel - 1) % 3 && levelStatus[selectedLevel] < 1) {
                    lockedMarker.setSequenceIndex(1);
                    lockedMarker.paint(graphics, iconX, iconY);
                }
            }
            int right = x + mapPageWidth;
            int bottom = top + mapPageHeight;
            int borderX;
            // Top and bottom edges tile every 40 px from the first visible position. The right
            // edge (pieces 3, 2, 4) is drawn when x < mapPageWidth and the left edge (pieces 7, 0,
            // 6) when x >= 0. The bottom corner frames alternate by bit 0 and bit 1 of the page
            // number.
            if (x >= 0) {
                borderX = x + borderSize;
            } else {
                borderX = x + -x / borderSize * borderSize;
            }
            for (; borderX < right + borderSize; borderX += borderSize) {
                mapBorders[1].paint(graphics, borderX - borderSize, top);
                mapBorders[5].paint(graphics, borderX - borderSize, bottom);
            }
            if (x < mapPageWidth) {
                for (int borderY = top; borderY < bottom; borderY += borderSize) {
                    mapBorders[3].paint(graphics, right, borderY);
                }
                mapBorders[2].paint(graphics, right, top);
                mapBorders[4].setSequenceIndex(page & 1);
                mapBorders[4].paint(graphics, right, bottom);
            }
            if (x >= 0) {
                for (int borderY = top; borderY < bottom; borderY += borderSize) {
                    mapBorders[7].paint(graphics, x, borderY);
                }
                mapBorders[0].paint(graphics, x, top);
                mapBorders[6].setSequenceIndex(page >> 1 & 1);
                mapBorders[6].paint(graphics, x, bottom);
            }
            // The label is drawn as a back frame, the scrolling name, and a front frame. When the
            // font is taller than the label, a filled strip covers the extra height below it.
            if (labelX != -1) {
                BitmapFont font = fonts[1];
                int fontHeight = font.getHeight();
                int labelHeight = nameLabel.getBoundHeight();
                int labelWidth = nameLabel.getBoundWidth();
                nameLabel.setSequenceIndex(0);
                nameLabel.paint(graphics, labelX, labelY);
                String name = levelNames[selectedLevel];
                if (fontHeight > labelHeight) {
                    graphics.setColor(16770678);
                    graphics.fillRect(labelX, labelY + labelHeight, labelWidth, fontHeight - labelHeight);
                    drawScrollingText(graphics, font, name, labelX, labelY, labelWidth - nameLabel.getBoundX() * 3);
                } else {
                    drawScrollingText(graphics, font, name, labelX, labelY + (labelHeight - fontHeight) / 2, labelWidth - nameLabel.getBoundX() * 3);
                }
                nameLabel.setSequenceIndex(1);
                nameLabel.paint(graphics, labelX, labelY);
            }
        }
    }

    /**
     * Directions 0 and 1 queue a move to the previous or next level for update to apply. Direction
     * 2 starts the selected open level: through race panel 21 when it already has stars, or
     * straight into a race load when it has none. Nothing happens while a move is pending.
     */
    private static final void mapAction(int direction) {
        resetTextScroll();
        switch (direction) {
            case 0:
                if (mapMove == 0) {
                    if (selectedLevel - 1 == 0) {
                        int target = LevelScene.tileProps.length - 1;
                    }
                    mapMove = 2;
                }
                break;
            case 1:
                if (mapMove == 0) {
                    if (selectedLevel + 1 >= LevelScene.tileProps.length) {
                        int target = 1;
                    }
                    mapMove = 1;
                }
                break;
            case 2:
                if (mapMove == 0 && levelStatus[selectedLevel] >= 1) {
                    messageState = 0;
                    messageTick = 0;
                    tutorialMessage = false;
                    if (levelStatus[selectedLevel] >= 2) {
                        LevelScene.cameraMoved = true;
                        setGameState(21);
                        break;
                    }
                    enterState(1001);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the scroll by speed times elapsed time toward the target and stops exactly on it. The
     * label scroll runs at three times this rate, and the tip does not advance during the camera
     * move.
     */
    private static void updateMap(int timeslot) {
        if (mapScrollSpeed > 0 && mapScrollX < mapScrollTarget) {
            mapScrollX += mapScrollSpeed * timeslot;
            if (mapScrollX > mapScrollTarget) {
                mapScrollX = mapScrollTarget;
            }
        } else if (mapScrollSpeed < 0 && mapScrollX > mapScrollTarget) {
            mapScrollX += mapScrollSpeed * timeslot;
            if (mapScrollX < mapScrollTarget) {
                mapScrollX = mapScrollTarget;
            }
        }
        updateTextScroll(timeslot * 3);
        if (gameState != 22) {
            updateTip(timeslot);
        }
    }

    /**
     * Aims the scroll so the level's page is centred: target = (page * (w + 26) - (screenWidth -
     * w) / 2) << 8, with page = (level - 1) / 3. On a 240-pixel screen w is 180, so level 4 gives
     * 206 - 30 = 176 px; from scroll 0 over 1000 ms that is a speed of 45 per ms. A distance
     * shorter than the duration gives speed 0, so the scroll does not move.
     */
    private static final void scrollMapTo(int duration, int level) {
        mapScrollTarget = (level - 1) / 3 * (mapPageWidth + 26) - (screenWidth - mapPageWidth) / 2 << 8;
        mapScrollSpeed = (mapScrollTarget - mapScrollX) / duration;
    }

    public static final void scrollToSelectedLevel() {
        scrollMapTo(1000, selectedLevel);
    }

    /**
     * Text 107 holds the level names separated by '|', in order from level 1. Pieces beyond 27 are
     * dropped, and levels without a piece stay null.
     */
    public static final void loadLevelNames() {
        levelNames = new String[28];
        int start = 0;
        int index = 1;
        String names = GameScreen.getText(107);
        if (names != null) {
            int pos;
            for (pos = 0; pos != names.length(); pos++) {
                if (names.charAt(pos) == '|') {
                    if (index < levelNames.length) {
                        levelNames[index] = names.substring(start, pos);
                    }
                    index++;
                    start = pos + 1;
                }
            }
            if (index < levelNames.length) {
                levelNames[index] = names.substring(start, pos);
            }
        }
    }

    /**
     * Takes 85% of the width, kept within 128 to 180, and 90% of the height, kept within 160 to
     * 220. A 176 by 208 screen gives 149 and 187.
     */
    public static final void computeMapPageSize() {
        mapPageWidth = Math.min(Math.max(screenWidth * 85 / 100, 128), 180);
        mapPageHeight = Math.min(Math.max(screenHeight * 90 / 100, 160), 220);
    }

    /**
     * Tip text per level, indexed by level number: texts 108 to 134 for levels 1 to 27, with slot
     * 0 empty.
     */
    public static void loadLevelTips() {
        tipLevel = 1;
        levelTips = new String[]{"", GameScreen.getText(108), GameScreen.getText(109), GameScreen.getText(110), GameScreen.getText(111),
                GameScreen.getText(112), GameScreen.getText(113), GameScreen.getText(114), GameScreen.getText(115),
                GameScreen.getText(116), GameScreen.getText(117), GameScreen.getText(118), GameScreen.getText(119),
                GameScreen.getText(120), GameScreen.getText(121), GameScreen.getText(122), GameScreen.getText(123),
                GameScreen.getText(124), GameScreen.getText(125), GameScreen.getText(126), GameScreen.getText(127),
                GameScreen.getText(128), GameScreen.getText(129), GameScreen.getText(130), GameScreen.getText(131),
                GameScreen.getText(132), GameScreen.getText(133), GameScreen.getText(134)};
        setTipState(0);
    }

    /**
     * State 0 waits 1400 ms on the same level, and a level change restarts the wait. State 1
     * slides the tip up in 500 ms, state 2 keeps it until the level changes, and state 3 slides it
     * down in 500 ms.
     */
    private static void updateTip(int timeslot) {
        tipTime += timeslot;
        int levelChanged = tipLevel != selectedLevel ? 1 : 0;
        switch (tipState) {
            case 0:
                tipLevel = selectedLevel;
                if (levelChanged != 0) {
                    setTipState(0);
                    break;
                }
                if (tipTime >= 1400) {
                    setTipText(levelTips[tipLevel]);
                    setTipState(1);
                }
                break;
            case 1:
                if (tipTime >= 500) {
                    setTipState(2);
                }
                break;
            case 2:
                if (levelChanged != 0) {
                    setTipState(3);
                }
                break;
            case 3:
                if (tipTime >= 500) {
                    setTipState(0);
                }
                break;
            default:
                break;
        }
    }

    private static void setTipState(int state) {
        tipStateValue = state;
        tipTime = 0;
        tipState = tipStateValue;
    }

    /**
     * Lines wrap to the screen width minus 5. The bar's height is the lines, 5 px of padding and
     * the soft key height.
     */
    private static void setTipText(String text) {
        tipLines = Panel.wrapText(text, fonts[1], screenWidth - 5);
        tipHeight = tipLines.length * fonts[1].getHeight() + 5 + GameScreen.getSoftKeyHeight();
    }

    /**
     * The slide fraction is in 1/128 units, tipTime * 128 / 500; at 250 ms it is 64, so half the
     * bar is showing.
     */
    private static void paintTip(Graphics graphics) {
        int y = 0;
        int progress = tipTime << 7;
        int visible = 1;
        switch (tipState) {
            case 0:
                visible = 0;
                break;
            case 1:
                {
                    int fraction = progress / 500;
                    y = screenHeight - (tipHeight * fraction >> 7);
                    break;
                }
            case 2:
                y = screenHeight - tipHeight;
                break;
            case 3:
                {
                    int fraction = progress / 500;
                    y = screenHeight - tipHeight + (tipHeight * fraction >> 7);
                    break;
                }
            default:
                break;
        }
        if (visible != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, y, screenWidth, tipHeight);
            for (int line = 0; line < tipLines.length; line++) {
                fonts[1].drawString(graphics, tipLines[line], screenWidth >> 1, y + 5 + line * fonts[1].getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public static void resetTextScroll() {
        scrollPhase = 0;
    }

    /**
     * An 8000 ms cycle: hold at 2000 until 2000 ms, fall to -2000 by 4000 ms, hold until 6000 ms,
     * and rise back to 2000 by 8000 ms.
     */
    public static void updateTextScroll(int time) {
        scrollPhase += time;
        if (scrollPhase > 8000) {
            scrollPhase -= 8000;
        }
        if (scrollPhase > 6000) {
            textScroll = (scrollPhase - 6000 << 1) - 2000;
        } else if (scrollPhase > 4000) {
            textScroll = -2000;
        } else if (scrollPhase > 2000) {
            textScroll = 2000 - (scrollPhase - 2000 << 1);
        } else {
            textScroll = 2000;
        }
    }

    /**
     * Draws text clipped to the box, shifting text that overflows by overflow * (2000 -
     * textScroll) / 4000. The shift goes from 0 at +2000 to the full overflow at -2000, and width
     * is reduced by 1 before the test. For example, 100-pixel text in a 61-pixel box overflows by
     * 40. The caller's clip is restored afterwards.
     */
    public static void drawScrollingText(Graphics graphics, BitmapFont font, String text, int x, int y, int width) {
        int offset = 0;
        int textWidth = font.stringWidth(text);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, font.getHeight());
        if (textWidth > --width) {
            offset = (textWidth - width) * (2000 - textScroll) / 4000;
        }
        font.drawString(graphics, text, x - offset, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Decodes the three scenes once and reads their camera points: the frame's part count, then
     * five shorts per part, of which the second and third are x and y. A scene with no parts gets
     * a single point at 0, 0. The texts are reloaded on every call, and the null entry means no
     * text box for that step.
     */
    private static void loadIntroScenes() {
        if (introScenes == null) {
            introScenes = new SpriteAnimation[]{new SpriteAnimation(SpriteAnimation.decodeFrame(262164), false),
                    new SpriteAnimation(SpriteAnimation.decodeFrame(262199), false),
                    new SpriteAnimation(SpriteAnimation.decodeFrame(262212), false)};
            introPoints = new int[introScenes.length][][];
            for (int scene = 0; scene < introScenes.length; scene++) {
                SpriteAnimation sprite = introScenes[scene];
                short[] frame = sprite.getCurrentFrame();
                int pos = sprite.getPartOffset();
                short count = frame[pos++];
                if (count == 0) {
                    introPoints[scene] = new int[][]{{0, 0}};
                } else {
                    introPoints[scene] = new int[count][2];
                    for (int point = 0; point < count; point++) {
                        pos++;
                        introPoints[scene][point][0] = frame[pos++];
                        introPoints[scene][point][1] = frame[pos++];
                        pos += 2;
                    }
                }
            }
        }
        introTexts = new String[]{GameScreen.getText(135), GameScreen.getText(136), GameScreen.getText(137),
                GameScreen.getText(138), GameScreen.getText(139), GameScreen.getText(140), GameScreen.getText(141), null,
                GameScreen.getText(142), GameScreen.getText(143)};
        setIntroState(0);
    }

    /**
     * Starts the intro music, resets the scene, point and text indexes, and skips the first four
     * ticks through introDelay.
     */
    private static void startIntro() {
        GameScreen.resetSoftKeys();
        GameScreen.setSoftKey(14, 0);
        timer = 0;
        action = 0;
        introScene = 0;
        introPoint = 0;
        introTextIndex = 0;
        SoundPlayer.playSound(65546, -1, false);
        setIntroState(0);
        introDelay = 4;
    }

    /**
     * Steps the intro. State 0 opens for 1400 ms. State 1 waits 600 ms, then shows the next text
     * or skips it. State 2 grows the box for 300 ms, state 3 holds it for 2400 ms, and state 4
     * shrinks it for 300 ms. After state 4 it pans to the next point (5), wipes to the next scene
     * (6), or, after the last point of the last scene, closes (7) and reports finished after 1400
     * ms. The text index moves on with every point and scene change.
     */
    private static boolean updateIntro(int timeslot) {
        boolean finished = false;
        if (introDelay > 0) {
            introDelay--;
            return false;
        }
        introTime += timeslot;
        switch (introState) {
            case 0:
                if (introTime >= 1400) {
                    setIntroState(1);
                }
                break;
            case 1:
                if (introTime >= 600) {
                    if (introTextIndex < introTexts.length && introTexts[introTextIndex] != null) {
                        introLines = Panel.wrapText(introTexts[introTextIndex], fonts[1], screenWidth - 16);
                        boxX = 4;
                        boxY = 4;
                        boxWidth = screenWidth - 4 - 4;
                        boxHeight = fonts[1].getHeight() * introLines.length + 8;
                        setIntroState(2);
                        break;
                    }
                    introLines = null;
                    setIntroState(4);
                }
                break;
            case 2:
                if (introTime >= 300) {
                    setIntroState(3);
                }
                break;
            case 3:
                if (introTime >= 2400) {
                    setIntroState(4);
                }
                break;
            case 4:
                if (introTime >= 300) {
                    if (introPoint + 1 >= introPoints[introScene].length) {
                        if (introScene + 1 >= introPoints.length) {
                            setIntroState(7);
                            break;
                        }
                        introScene++;
                        introPoint = 0;
                        introTextIndex++;
                        setIntroState(6);
                        break;
                    }
                    introPoint++;
                    introTextIndex++;
                    setIntroState(5);
                }
                break;
            case 5:
            case 6:
                if (introTime >= 500) {
                    setIntroState(1);
                }
                break;
            case 7:
                if (introTime >= 1400) {
                    finished = true;
                }
                break;
            default:
                break;
        }
        return finished;
    }

    private static void setIntroState(int state) {
        introStateValue = state;
        introTime = 0;
        introState = introStateValue;
    }

    /**
     * Keeps the current camera point at the screen centre, with fractions in 1/128 units of
     * progress over each state's duration. State 0 shrinks four frame bars off the edges, and
     * state 7 grows them back. State 2 grows the text box from its middle, and state 4 shrinks it
     * toward the middle. State 5 pans linearly from the previous point. State 6 splits the screen
     * at a line moving leftward, with the old scene at its last point on the left and the new
     * scene at its first point on the right.
     */
    private static void paintIntro(Graphics graphics) {
        graphics.setColor(16251105);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        int progress = introTime << 7;
        int pointX = introPoints[introScene][introPoint][0];
        int pointY = introPoints[introScene][introPoint][1];
        switch (introState) {
            case 0:
            case 7:
                {
                    introScenes[introScene].paint(graphics, centerX - pointX, centerY - pointY);
                    int fraction = progress / 1400;
                    int barHeight = centerY * fraction >> 7;
                    int barWidth = centerX * fraction >> 7;
                    if (introState == 0) {
                        barHeight = centerY - barHeight;
                        barWidth = centerX - barWidth;
                    }
                    graphics.setColor(16759382);
                    graphics.fillRect(0, 0, screenWidth, barHeight);
                    graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                    graphics.fillRect(0, 0, barWidth, screenHeight);
                    graphics.fillRect(screenWidth - barWidth, 0, barWidth, screenHeight);
                    break;
                }
            case 1:
            case 2:
            case 3:
            case 4:
                introScenes[introScene].paint(graphics, centerX - pointX, centerY - pointY);
                if (introState != 1 && introLines != null) {
                    int fraction = progress / 300;
                    int width = boxWidth;
                    int x = boxX;
                    if (introState == 2) {
                        width = boxWidth * fraction >> 7;
                        x += boxWidth - width >> 1;
                    } else if (introState == 4) {
                        width = boxWidth - (boxWidth * fraction >> 7);
                        x += boxWidth * fraction >> 8;
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(x, boxY, width, boxHeight);
                    graphics.setColor(0);
                    graphics.drawRect(x, boxY, width, boxHeight);
                    int innerWidth = width - 4 - 4;
                    if (innerWidth > 0) {
                        // Text is laid out for the full box and clipped to the box's current inner
                        // width, so it is revealed as the box grows.
                        graphics.setClip(x + 4, 0, innerWidth, screenHeight);
                        for (int line = 0; line < introLines.length; line++) {
                            fonts[1].drawString(graphics, introLines[line], boxX + (boxWidth >> 1),
                                    boxY + line * fonts[1].getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                break;
            case 5:
                {
                    int fraction = progress / 500;
                    int fromX = introPoints[introScene][introPoint - 1][0];
                    int fromY = introPoints[introScene][introPoint - 1][1];
                    int currentX = fromX + ((introPoints[introScene][introPoint][0] - fromX) * fraction >> 7);
                    int currentY = fromY + ((introPoints[introScene][introPoint][1] - fromY) * fraction >> 7);
                    introScenes[introScene].paint(graphics, centerX - currentX, centerY - currentY);
                    break;
                }
            case 6:
                {
                    int fraction = progress / 500;
                    int split = screenWidth - (screenWidth * fraction >> 7);
                    graphics.setClip(0, 0, split, screenHeight);
                    int[][] previousPoints = introPoints[introScene - 1];
                    introScenes[introScene - 1].paint(graphics, centerX - previousPoints[previousPoints.length - 1][0],
                            centerY - previousPoints[previousPoints.length - 1][1]);
                    graphics.setClip(split, 0, screenWidth - split, screenHeight);
                    introScenes[introScene].paint(graphics, centerX - introPoints[introScene][0][0], centerY - introPoints[introScene][0][1]);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.drawLine(split, 0, split, screenHeight);
                    break;
                }
            default:
                break;
        }
    }
}
