/*
 * Implements a full-screen game canvas that sits between the MIDP runtime and the GameMidlet. It
 * turns key, pointer and visibility callbacks into app.handleKey, startApp and pauseApp calls, and
 * paints either one of two prompt screens or the game plus soft-key labels. It loads packed
 * resource files into one cached byte buffer and slices entries out of it for images, audio, data
 * streams and localized text. It also drives one music Player and one effect Player, and reads or
 * writes single-record RecordStores. All state is static: setApp must run first so that instance
 * exists, and loadStrings must run before soft keys are registered or drawn, because it creates
 * resourceTable, the font and playerCache.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends GameCanvas
implements PlayerListener {
    /**
     * Receives every forwarded key, the paintGame and paintOverlay calls, and the startApp and
     * pauseApp lifecycle calls.
     */
    private static GameMidlet app;
    /**
     * Set by activate(false); while it is true, hideNotify does not call pauseApp a second time.
     */
    private static boolean paused;
    /**
     * Set by activate(true) so that the showNotify caused by showing this canvas does not also
     * call startApp.
     */
    private static boolean skipNextShow;
    /**
     * Key code shown on the left soft key; -1 means no label is drawn and a -6 press is forwarded
     * as the raw code.
     */
    private static int leftSoftId;
    private static String leftSoftText;
    private static Image leftSoftImage;
    private static int leftSoftPriority;
    private static int rightSoftId;
    private static String rightSoftText;
    private static Image rightSoftImage;
    private static int rightSoftPriority;
    /**
     * Holds soft-key registrations under keys built as a tag in the high byte ORed with the key
     * code; see registerSoftKey.
     */
    private static Hashtable resourceTable;
    private static Font font;
    /**
     * True only inside repaintNow, so paint draws the game only for repaints requested through
     * that method.
     */
    private static boolean repainting;
    public static GameScreen instance;
    /**
     * Codes of keys currently held; keyQueueSize is the index of the last one, with -1 meaning the
     * queue is empty.
     */
    private static int[] keyQueue;
    private static int keyQueueSize;
    private static int[] pendingFlags;
    private static int lastMaxRate;
    private static int[] levelStack;
    private static int pendingKeyA;
    private static int[] pendingKeyB;
    private static int pendingKeyC;
    public static boolean flagA = false;
    public static boolean flagB = false;
    public static boolean flagC = false;
    private static int fontHeight;
    private static final String[] MIME_TYPES;
    private static final String[] FILE_EXTENSIONS;
    private static Hashtable playerCache;
    private static Player effectPlayer;
    private static Player musicPlayer;
    private static int musicId;
    /**
     * Zero means music is off: playMusic and resumeMusic do nothing and setMusicMode(0) releases
     * the player.
     */
    private static int musicMode;
    private static int musicLoopCount;
    private static RateControl rateControl;
    private static MIDIControl midiControl;
    /**
     * Per-MIDI-channel volume to reapply on each new track, where -1 leaves that channel
     * untouched.
     */
    private static int[] channelVolumes;
    /**
     * Holds either a tempo step (10 is neutral) or, after setTempo runs, the RateControl rate it
     * computed.
     */
    private static int tempo;
    private static int volume;
    /**
     * These three flags gate applyPendingSettings and applyMusicSettings; the static block sets
     * them all to false.
     */
    private static boolean needTempo;
    private static boolean needVolume;
    private static boolean needChannelVolumes;
    private static boolean vibrationOn;
    private static boolean tickEnabled;
    /**
     * Only format 0 is read by loadResourceFile; any other value makes every load fail.
     */
    private static int resourceFormat;
    /**
     * Name of the pack currently held in resourceData, so repeated reads from one pack skip the
     * file read.
     */
    private static String currentResourceName;
    private static byte[] resourceData;
    private static int textLanguage;
    private static String[] textTables;
    private static String[] appStrings;
    private static boolean saveLocked;
    private static Resources resources;
    private static int MAX_FRAMES;

    /**
     * Passing false to GameCanvas keeps the keyPressed, keyReleased and keyRepeated callbacks
     * active, which all input handling here depends on.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        keyQueue = new int[5];
        pendingFlags = new int[5];
        levelStack = new int[5];
        pendingKeyB = new int[5];
        // -1 marks the key queue and the pending key slots as empty.
        keyQueueSize = -1;
        lastMaxRate = -1;
        pendingKeyA = -1;
        pendingKeyC = -1;
    }

    /**
     * Returns null for -1; otherwise the image is decoded from the resource bytes, and any failure
     * to read or decode them propagates to the caller.
     */
    public static Image getImage(int resourceId) {
        Image img = null;
        if (resourceId != -1 && img == null) {
            byte[] data = GameScreen.readResourceBytes(resourceId);
            img = Image.createImage(data, 0, data.length);
        }
        return img;
    }

    /**
     * Replaces only the first occurrence of the token; for example "a%Ub%U" with "%U" and "x"
     * gives "axb%U".
     */
    private static String replaceToken(String in, String token, String replacement) {
        int pos = in.indexOf(token);
        if (pos >= 0) {
            return new StringBuffer().append(in.substring(0, pos)).append(replacement).append(in.substring(pos + token.length())).toString();
        }
        return in;
    }

    /**
     * Player.stop keeps the current media position, so a later resumeMusic continues from where
     * the track stopped.
     */
    public static void pauseMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * Event 0 sends a release (type 1) for every held key and then empties the queue; event 2 only
     * queries the media time and discards it.
     */
    public static void onSoundEvent(int eventId) {
        if (eventId == 0) {
            for (int i = 0; i <= keyQueueSize; ++i) {
                app.handleKey(keyQueue[i], 1);
            }
            keyQueueSize = -1;
        }
        if (eventId == 2 && musicPlayer != null && musicPlayer.getState() != Player.CLOSED) {
            musicPlayer.getMediaTime();
        }
    }

    /**
     * For example, index 0x2000A loads pack "r2" and returns entry 10 from it.
     */
    public static byte[] readResourceBytes(int index) {
        byte[] result = null;
        if (index != -1) {
            // the high 16 bits select the pack file, the low 16 bits the entry inside it
            int packId = index >>> 16;
            int entryIndex = index & 65535;
            // loadResourceFile returns at once if this pack is already cached, so consecutive
            // reads from one pack reuse the buffer.
            GameScreen.loadResourceFile(new StringBuffer().append("r").append(packId).toString());
            result = GameScreen.readResourceEntry(entryIndex);
        }
        return result;
    }

    /**
     * Rewinds, then closes the player, and resets musicId and the tempo step to their idle values.
     */
    public static void releaseMusic() {
        GameScreen.stopPlayer(musicPlayer);
        if (musicPlayer != null) {
            musicPlayer.close();
        }
        musicId = -1;
        musicPlayer = null;
        tempo = 10;
    }

    /**
     * Catching Throwable keeps any failure inside pauseApp from escaping this system callback.
     */
    protected void hideNotify() {
        try {
            if (!paused) {
                app.pauseApp();
            }
        }
        catch (Throwable e) {}
    }

    public static void setSaveEnabled(boolean enabled) {
        saveLocked = !enabled;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * Rewinding to zero makes the next start play from the beginning; errors such as a player that
     * is already closed are ignored.
     */
    private static void stopPlayer(Player p) {
        if (p != null) {
            try {
                p.stop();
                p.setMediaTime(0L);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * Opens an existing store only (create is false) and reads record 1, the only record
     * saveRecordChecked writes; returns null if the store is missing or any step fails.
     */
    public static byte[] readRecord(String id) {
        GameMidlet.prepareAccess();
        byte[] data = null;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(id, false);
            data = recordstore.getRecord(1);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            GameScreen.closeStore(recordstore);
        }
        return data;
    }

    /**
     * Order matters: pending defaults are set, the old track is released, the new one is started,
     * and only then are the stored volume, tempo and channel settings pushed to the new player.
     */
    public static void playMusic(int resId, int loopCount) {
        if (musicMode != 0) {
            if (resId != -1) {
                GameScreen.applyPendingSettings();
                GameScreen.releaseMusic();
                musicLoopCount = loopCount;
                musicPlayer = GameScreen.createAndStartPlayer(resId, loopCount, musicMode);
                GameScreen.applyMusicSettings();
                musicId = resId;
            }
        }
    }

    /**
     * One argument replaces "%U"; several replace "%0U", "%1U" and so on, first occurrence each,
     * so "%0U vs %1U" with A and B gives "A vs B". If any step throws, for example on null args,
     * the partly replaced string is returned.
     */
    public static String formatString(String format, String[] args) {
        try {
            if (args.length == 1) {
                format = GameScreen.replaceToken(format, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; ++i) {
                    format = GameScreen.replaceToken(format, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
                }
            }
        }
        catch (Exception e) {
        }
        return format;
    }

    public static void stopEffect() {
        GameScreen.stopPlayer(effectPlayer);
        effectPlayer = null;
    }

    /**
     * Shifts later entries down over the entries that match keyCode; for example, queue [5,7,5]
     * with size index 2, released 5, leaves [7] with size index 0.
     */
    protected void keyReleased(int keyCode) {
        int offset = 0;
        for (int i = 0; i <= keyQueueSize; ++i) {
            if (keyQueue[i] == keyCode) {
                ++offset;
            }
            if (i + offset > keyQueueSize) continue;
            keyQueue[i] = keyQueue[i + offset];
        }
        keyQueueSize -= offset;
        // Soft-key releases are not forwarded, because their presses were already sent as type 3
        // events.
        if (keyCode != -6 && keyCode != -7) {
            app.handleKey(keyCode, 1);
        }
    }

    /**
     * Priorities are left as they are; only the ids, images and texts are cleared.
     */
    public static void resetSoftKeys() {
        leftSoftId = -1;
        leftSoftImage = null;
        leftSoftText = null;
        rightSoftId = -1;
        rightSoftImage = null;
        rightSoftText = null;
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    /**
     * Forces the next loadResourceFile call to read its pack from the file again.
     */
    public static void clearCache() {
        currentResourceName = null;
        resourceData = null;
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    /**
     * The two prompt screens take precedence and return early; otherwise the game is drawn only
     * while repainting is true, so repaints requested by the system outside repaintNow paint
     * nothing.
     */
    public void paint(Graphics g) {
        if (DCCrashers.showExitScreen) {
            int y = getScreenHeight() / 2 - 20;
            int x = getScreenWidth() / 2;
            g.setColor(0x000000);
            g.fillRect( 0, 0, getScreenWidth(), getScreenHeight());
            g.setColor(0xffffff);

            // The image is loaded once and kept in a DCCrashers field; if loading fails, the field
            // stays null and loading is retried on the next paint.
            if (DCCrashers.exitImage == null) {
                try {
                    DCCrashers.exitImage = Image.createImage("/last.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (DCCrashers.exitImage != null) {
                g.drawImage(DCCrashers.exitImage, (instance.getWidth() - DCCrashers.exitImage.getWidth()) / 2,
                                                 (instance.getHeight() - DCCrashers.exitImage.getHeight()) / 2,
                                                    0);
            }
            // The text lines sit 20 pixels apart, starting 20 pixels above the vertical centre,
            // and the two corner labels line up with keyPressed's handling of -6 and -7.
            g.drawString("更多精彩游戏", x , y + 0, Graphics.TOP|Graphics.HCENTER);
            g.drawString("尽在游戏频道", x , y + 20, Graphics.TOP|Graphics.HCENTER);
            g.drawString("wap.channel.example", x , y + 40, Graphics.TOP|Graphics.HCENTER);

            g.drawString("确定", 0, getScreenHeight(), Graphics.LEFT|Graphics.BOTTOM);
            g.drawString("退出", getScreenWidth(), getScreenHeight(), Graphics.RIGHT|Graphics.BOTTOM);
            return;
        }else   if (DCCrashers.showChannelPrompt) {
                    int y = getScreenHeight() / 2 - 20;
                    int x = getScreenWidth() / 2;
                    g.setColor(0x000000);
                    g.fillRect( 0, 0, getScreenWidth(), getScreenHeight());

                    if (DCCrashers.channelPromptImage == null) {
                        try {
                            DCCrashers.channelPromptImage = Image.createImage("/last.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (DCCrashers.channelPromptImage != null) {
                        g.drawImage(DCCrashers.channelPromptImage, getScreenWidth()/2,getScreenHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
                    }
                    // Only this prompt sets a font; the exit screen draws with whatever font the
                    // Graphics already holds.
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(0xffffff);
                    g.drawString("你确定访问游戏频道", x , y + 0, Graphics.TOP|Graphics.HCENTER);
                    g.drawString("并退出游戏吗？", x , y + 20, Graphics.TOP|Graphics.HCENTER);

                    g.drawString("确定", 0, getScreenHeight(), Graphics.LEFT|Graphics.BOTTOM);
                    g.drawString("返回", getScreenWidth(), getScreenHeight(), Graphics.RIGHT|Graphics.BOTTOM);
                    return;
         }

        // Soft keys are drawn after the game and before the overlay, so the overlay can cover
        // them.
        if (repainting) {
            app.paintGame(g);
            drawSoftKeys(g);
            app.paintOverlay(g);
        }
    }

    /**
     * Creates the singleton canvas only on the first call; later calls only replace app.
     */
    public static void setApp(GameMidlet game) {
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
        }
        app = game;
    }

    /**
     * Reads 1-based strings from the "p" resource as pairs of a byte id and a UTF string until
     * EOF, then lets JAD properties DCHOC-1 to DCHOC-24 override them. An id outside 1 to 24
     * throws, which the outer catch swallows, and reading stops there.
     */
    public static void loadStrings() {
        GameMidlet.prepareAccess();
        GameScreen.appStrings = new String[24];
        // Load from p file
        try {
            DataInputStream dataInputStream;
            InputStream inputStream = instance.getClass().getResourceAsStream("p");
            if (inputStream != null) {
                dataInputStream = new DataInputStream(inputStream);
                try {
                    do {
                        int strID = dataInputStream.readByte();
                        appStrings[strID - 1] = dataInputStream.readUTF();
                    } while (true);
                }
                catch (EOFException e) {
                    dataInputStream.close();
                }
            }
        }
        catch (Exception e) {
        }

        //Load from JAD file
        for (int i = 1; i <= GameScreen.appStrings.length; ++i) {
            String msg = GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
            if (msg == null) continue;
            GameScreen.appStrings[i - 1] = msg;
        }
        // textTables holds a single entry built from text id 1, and getCurrentText indexes it by
        // textLanguage.
        textTables = new String[1];
        textTables[0] = GameScreen.getText(1);
        GameScreen.resourceTable = new Hashtable();
        GameScreen.leftSoftId = -1;
        GameScreen.rightSoftId = -1;
        // The soft-key bar height reported by getSoftKeyHeight is the font height plus 6 pixels.
        GameScreen.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = GameScreen.font.getHeight();
        fontHeight = fontHeight + 2;
        fontHeight = fontHeight + 2;
        fontHeight = fontHeight + 2;
        GameScreen.playerCache = new Hashtable();
    }

    /**
     * Fetched again on each call because musicPlayer is replaced whenever a new track starts.
     */
    private static void refreshRateControl() {
        if (musicPlayer != null) {
            rateControl = (RateControl)musicPlayer.getControl("RateControl");
        } else {
            rateControl = null;
        }
    }

    /**
     * Caches a prefetched player under its id so createAndStartPlayer can reuse it; if
     * createPlayer returns null, the resulting exception is swallowed and nothing is cached.
     */
    public static void prefetchMusic(int resId) {
        if (resId != -1) {
            try {
                Player p = GameScreen.createPlayer(resId);
                p.prefetch();
                playerCache.put(new Integer(resId), p);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * The level set equals vol, and volume is recorded only when the player exposes a
     * VolumeControl.
     */
    public static void setVolume(int vol) {
        if (musicPlayer != null) {
            VolumeControl c = (VolumeControl)musicPlayer.getControl("VolumeControl");
            if (c != null) {
                c.setLevel(100 * vol / 100);
                GameScreen.volume = vol;
            }
        }
    }

    /**
     * The clip is reset to the full screen so that clipping left by the game cannot hide the
     * labels. Image labels sit with their bottom edge 2 pixels above the screen bottom.
     */
    private static void drawSoftKeys(Graphics g) {
        int x;
        int y;
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        int right = GameScreen.getScreenWidth();
        int bottom = GameScreen.getScreenHeight();
        bottom -= 2;
        g.setFont(font);
        if (leftSoftId != -1) {
            if (leftSoftImage != null) {
                g.drawImage(leftSoftImage, 2, bottom - leftSoftImage.getHeight(), Graphics.TOP|Graphics.LEFT);
            } else {
                // Text labels are drawn four times in black, shifted one pixel in each direction,
                // and then once in white on top, giving an outlined label.
                x = 3;
                y = bottom - 1;
                g.setColor(0);
                g.drawString(leftSoftText, x - 1, y, Graphics.LEFT|Graphics.BOTTOM);
                g.drawString(leftSoftText, x, y - 1, Graphics.LEFT|Graphics.BOTTOM);
                g.drawString(leftSoftText, x + 1, y, Graphics.LEFT|Graphics.BOTTOM);
                g.drawString(leftSoftText, x, y + 1, Graphics.LEFT|Graphics.BOTTOM);
                g.setColor(0xffffff);
                g.drawString(leftSoftText, x, y, Graphics.LEFT|Graphics.BOTTOM);
            }
        }
        if (rightSoftId != -1) {
            if (rightSoftImage != null) {
                g.drawImage(rightSoftImage, right - 2 - rightSoftImage.getWidth(), bottom - rightSoftImage.getHeight(), Graphics.TOP|Graphics.LEFT);
            } else {
                x = right - 2;
                y = bottom - 1;
                g.setColor(0);
                g.drawString(rightSoftText, x - 1, y, Graphics.RIGHT|Graphics.BOTTOM);
                g.drawString(rightSoftText, x, y - 1, Graphics.RIGHT|Graphics.BOTTOM);
                g.drawString(rightSoftText, x + 1, y, Graphics.RIGHT|Graphics.BOTTOM);
                g.drawString(rightSoftText, x, y + 1, Graphics.RIGHT|Graphics.BOTTOM);
                g.setColor(0xffffff);
                g.drawString(rightSoftText, x, y, Graphics.RIGHT|Graphics.BOTTOM);
            }
        }
    }

    /**
     * Repeats are sent as type 2; repeats of the soft keys are dropped.
     */
    protected void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            app.handleKey(keyCode, 2);
        }
    }

    /**
     * Mode 0 releases the player completely; any other mode rewinds the current track and restarts
     * it from the beginning through resumeMusic.
     */
    public static void setMusicMode(int mode) {
        musicMode = mode;
        if (GameScreen.musicMode == 0) {
            GameScreen.releaseMusic();
        } else {
            GameScreen.stopPlayer(musicPlayer);
            GameScreen.resumeMusic();
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so repainting is true for exactly that paint and
     * is cleared afterwards.
     */
    public static void repaintNow() {
        repainting = true;
        instance.repaint();
        instance.serviceRepaints();
        repainting = false;
    }

    public static void tick() {
        if (tickEnabled) {
        }
    }

    /**
     * Stores up to four entries per key: tag 0 for the text index, 0x1000000 for the resolved
     * text, 0x2000000 for the image (only when one is given) and 0x3000000 for the priority. Key
     * 7, for example, uses 7, 0x1000007, 0x2000007 and 0x3000007, so keyCode must fit in the low
     * 24 bits. Registering again without an image leaves any earlier image entry in place.
     */
    public static void registerSoftKey(int keyCode, int textIndex, Image img, int priority) {
        int key;
        key = 0;
        resourceTable.put(new Integer(key | keyCode), new Integer(textIndex));
        key = 0x1000000;
        resourceTable.put(new Integer(key | keyCode), GameScreen.getText(textIndex));
        if (img != null) {
            key = 0x2000000;
            resourceTable.put(new Integer(key | keyCode), img);
        }
        key = 0x3000000;
        resourceTable.put(new Integer(key | keyCode), new Integer(priority));
    }

    /**
     * Reads a big-endian int; for example, bytes 00 00 01 02 give 258.
     */
    private static int readIntAt(int position) {
        return (resourceData[position] & 255) << 24 | (resourceData[position + 1] & 255) << 16 | (resourceData[position + 2] & 255) << 8 | resourceData[position + 3] & 255;
    }

    public static void onEvent(int eventId) {
    }

    /**
     * Display.vibrate(0) stops any vibration that is running when vibration is turned off.
     */
    public static void setVibration(boolean on) {
        if (!on) {
            Display.getDisplay(GameScreen.app).vibrate(0);
        }
        vibrationOn = on;
    }

    /**
     * Reuses a cached player unless it is absent or closed, prefetches it if needed, then sets the
     * loop count and full volume before starting it. Exceptions are swallowed, so the result may
     * be a player that did not start, or null if creation failed.
     */
    private static Player createAndStartPlayer(int musicId, int loopCount, int musicMode) {
        Player p = null;
        try {
            p = (Player)GameScreen.playerCache.get(new Integer(musicId));
            if (p == null || p.getState() == Player.CLOSED) {
                p = GameScreen.createPlayer(musicId);
            }
            if (p.getState() != Player.PREFETCHED) {
                p.prefetch();
            }
            p.setLoopCount(loopCount);
            VolumeControl c = (VolumeControl) p .getControl("VolumeControl");
            if ( c != null) {
                c.setLevel(100);
            }
            p.start();
        }
        catch (Exception e) {
        }
        return p;
    }

    public static int getMusicMode() {
        return musicMode;
    }

    /**
     * The key must have been registered, or unboxing its priority throws. Mode 1 forces the left
     * side and any mode other than 0 or 1 forces the right side. Mode 0 decides by priority and
     * can displace the current occupant of a side.
     */
    public static void setSoftKey(int keyCode, int mode) {
        String newText = (String) resourceTable.get(new Integer(0x1000000 | keyCode));
        Image newImg = (Image) resourceTable.get(new Integer(0x2000000 | keyCode));
        int newPriority = ((Integer) resourceTable.get(new Integer(0x3000000 | keyCode))).intValue();
        // true puts the key on the left soft key, false on the right one
        boolean onLeft = true;
        int displaceId = -1;
        if (mode == 0) {
            // A priority other than 0 or 1 goes right when the right side is free or its priority
            // is higher than the current right priority; otherwise it falls through to the left
            // side.
            if (newPriority != 0 && newPriority != 1) {
                if (rightSoftId == -1) {
                    onLeft = false;
                } else if (newPriority > rightSoftPriority) {
                    displaceId = rightSoftId;
                    onLeft = false;
                }
            } else if (leftSoftId != -1) {
                if (newPriority < leftSoftPriority) {
                    displaceId = leftSoftId;
                } else {
                    onLeft = false;
                }
            } else if (rightSoftId != -1) {
            }
            // resetSoftKeys clears both sides, then the displaced key is put on the opposite side.
            // For example, left key 10 with priority 1 and new key 20 with priority 0 leave 20 on
            // the left and 10 on the right.
            if (displaceId != -1) {
                resetSoftKeys();
                if (onLeft) {
                    setSoftKey(displaceId, 3);
                } else {
                    setSoftKey(displaceId, 1);
                }
            }
        } else if (mode != 1) {
            onLeft = false;
        }
        if (onLeft) {
            leftSoftId = keyCode;
            leftSoftImage = newImg;
            leftSoftText = newText;
            leftSoftPriority = newPriority;
        } else {
            rightSoftId = keyCode;
            rightSoftImage = newImg;
            rightSoftText = newText;
            rightSoftPriority = newPriority;
        }
    }

    /**
     * The MIME type comes from getMimeIndex; any failure, including a missing resource, returns
     * null.
     */
    private static Player createPlayer(int resId) {
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(GameScreen.readResourceBytes(resId)), MIME_TYPES[GameScreen.getMimeIndex(resId)]);
            p.addPlayerListener(instance);
        }
        catch (Exception e) {
            p = null;
        }
        return p;
    }

    public static int getSoftKeyHeight() {
        return fontHeight;
    }

    /**
     * The value is recorded so that applyMusicSettings can apply it again to the next track;
     * channel must be in 0 to 15 to fit the 16-slot array.
     */
    public static void setChannelVolume(int channel, int volume) {
        if (musicPlayer != null && midiControl != null) {
            midiControl.setChannelVolume(channel, volume);
            channelVolumes[channel] = volume;
        }
    }

    /**
     * The index is 1-based; the result is null when neither the "p" resource nor the JAD supplied
     * that string.
     */
    public static String getAppString(int idx) {
        return appStrings[idx - 1];
    }

    /**
     * A few ids return fixed strings and -1 returns null. Other ids split like readResourceBytes
     * into pack "l<language>_<pack>" and an entry holding one UTF string, so id 0x10003 in
     * language 0 reads entry 3 of "l0_1". Any failure returns null.
     */
    public static String getText(int textId) {
        String s = null;
        if (textId == -2) {
            return "更多游戏";
        }
        if (textId == 66) {
            return " 以下是来自伯纳德对纳德号3000的使用指导：\\n\\n1、骗你的朋友出来。记住要说“没那么危险”。\\n2、当你的朋友到位时，按5键释放手柄。\\n3、试着不要撞到墙或者纳德号,因为我妈妈会让我收拾脏乱残局。\\n4、当你得到了人肉炮弹或怪胎能力,它们就会出现在发射器的前面。试着给你的朋友一些让他们尖叫的超级能力。";
        }
        if (textId == 22) {
            return "游戏名称：\\n人间大炮-高校版（正版）\\n发行商：\\n示例发行公司\\n提供商：示例开发公司\\n客服电话：\\n000-00000000\\n客服信箱：\\nhelp@publisher.example\\n公司网站：\\nwww.publisher.example\\n";
        }
        if (textId == 4) {
            return "人间大炮-高校版（正版）";
        }
        if (textId == -1) {
            return null;
        }
        if (textId == -2) {
            return "";
        }
        if (s == null) {
            try {
                int packId = textId >>> 16;
                int entryIndex = (textId & 65535);
                String in = new StringBuffer().append("l").append(textLanguage).append("_").append(packId).toString();
                // This loads into the shared resource cache, so a pack from readResourceBytes that
                // was cached before is read again on its next use.
                loadResourceFile(in);
                byte[] data = readResourceEntry(entryIndex);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                s = dataInputStream.readUTF();
                dataInputStream.close();
            }
            catch (Exception temp) {}
        }
        return s;
    }

    /**
     * Does nothing when music is off or no track exists; a closed player is rebuilt from musicId
     * and musicLoopCount.
     */
    public static void resumeMusic() {
        if (musicMode != 0 && musicPlayer != null) {
            try {
                if (musicPlayer.getState() == Player.CLOSED) {
                    musicPlayer = GameScreen.createAndStartPlayer(musicId, musicLoopCount, musicMode);
                } else {
                    musicPlayer.start();
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * Only bit 4 is checked; it drops the cached pack.
     */
    public static void clearCacheFlags(int flags) {
        if ((flags & 4) != 0) {
            currentResourceName = null;
            resourceData = null;
        }
    }

    /**
     * Before each new track, resets the stored settings that are enabled to their defaults:
     * channels to -1 (left untouched), volume to 127 and tempo to step 10.
     */
    private static void applyPendingSettings() {
        if (needChannelVolumes) {
            channelVolumes = new int[16];
            for (int i = 0; i < 16; ++i) {
                GameScreen.channelVolumes[i] = -1;
            }
        }
        if (needVolume) {
            volume = 127;
        }
        if (needTempo) {
            tempo = 10;
        }
    }

    /**
     * Volume 100 is skipped because createAndStartPlayer has already set that level.
     */
    private static void applyMusicSettings() {
        if (needChannelVolumes && midiControl != null) {
            for (int i = 0; i < channelVolumes.length; ++i) {
                if (channelVolumes[i] == -1) continue;
                GameScreen.setChannelVolume(i, channelVolumes[i]);
            }
        }
        if (needVolume && volume != 100) {
            GameScreen.setVolume(volume);
        }
        if (needTempo) {
            GameScreen.setTempo(tempo);
        }
    }

    /**
     * Returns 100000, the normal rate, when there is no player or RateControl.
     */
    public static int getMinRate() {
        if (GameScreen.musicPlayer != null) {
            GameScreen.refreshRateControl();
            if (rateControl != null) {
                return rateControl.getMinRate();
            }
        }
        return 100000;
    }

    public static void vibrate(int duration) {
        if (vibrationOn) {
            Display.getDisplay(GameScreen.app).vibrate(duration);
        }
    }

    /**
     * Uses type 0, so the write is skipped while saving is locked.
     */
    public static void saveRecord(String id, byte[] data) {
        GameScreen.saveRecordChecked(id, data, 0);
    }

    /**
     * Maps a step to a RateControl rate, with step 10 as normal speed. Steps 1 to 9 run linearly
     * from the minimum rate (at least 10000) up to 100000, so a minimum of 50000 and step 5 give
     * 72222. Steps above 10 reach the maximum (at most 1000000) at 100, so a maximum of 200000 and
     * step 55 give 150000.
     */
    public static void setTempo(int t) {
        if (GameScreen.musicPlayer != null) {
            GameScreen.refreshRateControl();
            if (rateControl != null) {
                if (t < 10) {
                    int min = GameScreen.getMinRate();
                    min = Math.max(min, 10000);
                    tempo = min + (100000 - min) * (t - 1) / 9;
                } else if (t > 10) {
                    int max = GameScreen.getMaxRate();
                    max = Math.min(max, 1000000);
                    tempo = 100000 + (max - 100000) * (t - 10) / 90;
                } else {
                    tempo = 100000;
                }
                GameScreen.rateControl.setRate(tempo);
            }
        }
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    /**
     * Pairs with showNotify and hideNotify through skipNextShow and paused.
     */
    public static void activate(boolean activate) {
        if (activate) {
            paused = false;
            skipNextShow = true;
            GameMidlet.showScreen(instance);
        } else {
            paused = true;
        }
    }

    /**
     * Only taps below y 280 count: x from 0 to 55 acts as the left soft key (-6) and x from 185 to
     * 240 as the right one (-7); other taps are ignored.
     */
    protected void pointerPressed(int x, int y) {
        if (x > 0 && x < 55 && y > 280) {
            keyPressed(-6);
        } else if (x > 185 && x < 240 && y > 280) {
            keyPressed(-7);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (x > 0 && x < 55 && y > 280) {
            keyReleased(-6);
        } else if (x > 185 && x < 240 && y > 280) {
            keyReleased(-7);
        }
    }

    /**
     * While a prompt is showing, keys are used only for that prompt and never reach the game.
     */
    protected void keyPressed(int keyCode) {
        if (DCCrashers.showExitScreen) {

            // The left key asks the platform to open the channel page and then flags exit; the
            // right key only flags exit.
            if(keyCode == -6) {
                System.out.println("left");
                try {
                    GameMidlet.activeMidlet.platformRequest("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://wap.portal.example/wap/s.do?j=3channel");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameMidlet.getInstance().exitRequested = true;
            }
            if(keyCode == -7) {
                System.out.println("right");
                GameMidlet.getInstance().exitRequested = true;
            }
            return;
        }else if (DCCrashers.showChannelPrompt) {
                if(keyCode == -6) {
                    try {
                        GameMidlet.activeMidlet.platformRequest("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://wap.portal.example/wap/s.do?j=3channel");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    GameMidlet.getInstance().exitRequested = true;
                }if (keyCode == -7) {
                   DCCrashers.channelPromptImage = null;
                }
                DCCrashers.showChannelPrompt = false;
            return;
        }
        onSoundEvent(3);
        // Pushes the key onto the held-key queue, growing the array by one slot when it is full.
        ++keyQueueSize;
        if (keyQueueSize >= keyQueue.length) {
            int[] q = keyQueue;
            GameScreen.keyQueue = new int[q.length + 1];
            System.arraycopy(q, 0, GameScreen.keyQueue, 0, q.length);
        }
        keyQueue[keyQueueSize] = keyCode;
        // Soft keys forward the key code they are assigned to, or the raw code if none, as type 3;
        // all other keys go as type 0.
        if (keyCode == -6) {
            if (leftSoftId != -1) {
                app.handleKey(leftSoftId, 3);
            } else {
                app.handleKey(keyCode, 3);
            }
        } else if (keyCode == -7) {
            if (rightSoftId != -1) {
                app.handleKey(rightSoftId, 3);
            } else {
                app.handleKey(keyCode, 3);
            }
        } else {
            app.handleKey(keyCode, 0);
        }
    }

    /**
     * The file starts with a 4-byte big-endian total size that counts those 4 bytes. The rest is
     * read into a zeroed buffer of that size at offset 4, so entry offsets index the whole file.
     * The cache is cleared first, so a failed load leaves nothing cached and returns false.
     */
    public static boolean loadResourceFile(String name) {
        boolean loaded = false;
        if (name.equals(currentResourceName)) {
            return true;
        }
        GameMidlet.prepareAccess();
        GameScreen.currentResourceName = null;
        GameScreen.resourceData = null;
        try {
            switch (GameScreen.resourceFormat) {
                case 0: {
                    GameScreen.resourceData = new byte[4];
                    InputStream inputStream = instance.getClass().getResourceAsStream(name);
                    if (inputStream != null) {
                        inputStream.read(resourceData, 0, 4);
                        int total = GameScreen.readIntAt(0);
                        int bytesRead = 4;
                        resourceData = new byte[total];
                        while (bytesRead < total) {
                            bytesRead += inputStream.read(resourceData, bytesRead, total - bytesRead);
                        }
                        inputStream.close();
                        GameScreen.currentResourceName = name;
                        loaded = true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        return loaded;
    }

    public static String getCurrentText() {
        return textTables[textLanguage];
    }

    /**
     * Needs a loaded pack. The entry count is at byte 4 and the offsets start at byte 8; the last
     * entry runs to the end of the buffer. For example, offsets 20, 30 and 45 with total 60 give
     * sizes 10, 15 and 15.
     */
    private static byte[] readResourceEntry(int index) {
        int totalSize = resourceData.length;
        int numEntries = GameScreen.readIntAt(4);
        int entryOffset = GameScreen.readIntAt(8 + index * 4);
        int entrySize = index == numEntries - 1 ? totalSize - entryOffset : GameScreen.readIntAt(8 + index * 4 + 4) - entryOffset;
        byte[] data = new byte[entrySize];
        System.arraycopy(resourceData, entryOffset, data, 0, entrySize);
        return data;
    }

    /**
     * Skips startApp once after activate(true), because that show was started by the code itself.
     */
    protected void showNotify() {
        if (skipNextShow) {
            skipNextShow = false;
        } else {
            try {
                app.startApp();
            }
            catch (Throwable e) {}
        }
    }

    /**
     * Digit, star and pound codes pass through unchanged; game actions map to digit codes (FIRE to
     * 5, UP to 2, DOWN to 8, LEFT to 4, RIGHT to 6). Other actions and codes for which
     * getGameAction throws give 0.
     */
    public static int mapKeyCode(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        try {
            keyCode = instance.getGameAction(keyCode);
        }
        catch (Exception e) {
            keyCode = 0;
        }
        if (keyCode == 0) {
            return 0;
        }
        return keyCode == FIRE ? KEY_NUM5 : (keyCode == UP ? KEY_NUM2 : (keyCode == DOWN ? KEY_NUM8 : (keyCode == LEFT ? KEY_NUM4 : (keyCode == RIGHT ? KEY_NUM6 : 0))));
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * While saving is locked, only arrayType 1 writes. Null data deletes the whole store;
     * otherwise the store is created if needed and record 1 is overwritten, or added first if the
     * store is empty. Errors close the store and are swallowed.
     */
    public static void saveRecordChecked(String id, byte[] data, int arrayType) {
        GameMidlet.prepareAccess();
        if (saveLocked && arrayType != 1) {
            return;
        }
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(id);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        if (data != null) {
            RecordStore recordstore = null;
            try {
                recordstore = RecordStore.openRecordStore(id, true);
                if (recordstore.getNumRecords() > 0) {
                    recordstore.setRecord(1, data, 0, data.length);
                } else {
                    recordstore.addRecord(data, 0, data.length);
                }
                recordstore.closeRecordStore();
            }
            catch (Exception exception) {
                GameScreen.closeStore(recordstore);
            }
        }
    }

    /**
     * Returns 100000, the normal rate, when there is no player or RateControl.
     */
    public static int getMaxRate() {
        if (GameScreen.musicPlayer != null) {
            GameScreen.refreshRateControl();
            if (rateControl != null) {
                return rateControl.getMaxRate();
            }
        }
        return 100000;
    }

    /**
     * Returns null for -1; otherwise wraps a copy of the entry bytes.
     */
    public static DataInputStream openDataStream(int index) {
        if (index != -1) {
            return new DataInputStream(new ByteArrayInputStream(GameScreen.readResourceBytes(index)));
        }
        return null;
    }

    public static DialogManager getDialogManager() {
        return new DialogManager();
    }

    /**
     * Created on first use and shared afterwards.
     */
    public static Resources getResources() {
        if (resources == null) {
            resources = new ResourcesImpl();
        }
        return resources;
    }

    /**
     * The listed ids use MIME_TYPES[0], audio/midi; every other id uses audio/wav.
     */
    private static int getMimeIndex(int id) {
        switch (id) {
            case 65546:
            case 65547: 
            case 65548: 
            case 65549: 
            case 131076: {
                return 0;
            }
        }
        return 1;
    }

    static {
        // With all three flags false, applyPendingSettings and applyMusicSettings change nothing
        // unless the code enables them.
        GameScreen.needTempo = false;
        GameScreen.needVolume = false;
        GameScreen.needChannelVolumes = false;
        GameScreen.tickEnabled = true;
        GameScreen.MAX_FRAMES = 1000;
        MIME_TYPES = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
        FILE_EXTENSIONS = new String[]{".mid", ".wav", ".amr", ".mp3"};
    }
}
