/*
 * Runs the game's MIDlet lifecycle and frame loop, while a subclass supplies key handling,
 * painting, per-frame updates and lifecycle reactions. The first startApp registers this object in
 * the static fields, prepares GameScreen, reports state 2 and starts the loop thread; a later
 * startApp after pauseApp re-shows GameScreen if needed and reports state 1, while pauseApp
 * reports state 0. The loop updates (skipped while paused) and repaints about every 40 ms until
 * exitRequested is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: lifecycle, the game loop thread with its frame timer,
 * and the key and paint dispatch that GameScreen calls.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    public static MIDlet activeMidlet;
    public static GameMidlet platform;
    private static GameMidlet instance;
    /**
     * Written by reset() and the loop thread; frameTime holds the last frame's length in ms.
     */
    private static long lastTick;
    private static int frameTime;
    /**
     * Volatile because destroyApp sets it on the host's thread while run() polls it on the loop
     * thread.
     */
    public volatile boolean exitRequested;
    public int keyMode;
    private boolean started;
    private volatile boolean paused;

    public abstract void keyPressed(int key, int type);

    public abstract void paint(Graphics graphics);

    public abstract void update(int timeslot);

    public abstract void onStateChange(int state);

    public static GameMidlet getInstance() {
        return instance;
    }

    public static GameMidlet getTimer() {
        return instance;
    }

    // Restarts the frame clock, so the next frame does not count the time spent loading.
    public void reset() {
        lastTick = System.currentTimeMillis();
        frameTime = 0;
    }

    // Milliseconds of the current frame.
    public int getTime() {
        return frameTime;
    }

    public void setKeyMode(int mode) {
        keyMode = mode;
    }

    // Nothing needs unlocking before record stores or resources on a MIDP 2.0 host.
    public static void prepareAccess() {
    }

    // Back to the normal music tempo outside the rounds.
    public static void resetMusic() {
        GameScreen.setTempo(10);
    }

    public static void showScreen(Displayable screen) {
        Display.getDisplay(activeMidlet).setCurrent(screen);
    }

    public void handleKey(int key, int type) {
        keyPressed(key, type);
    }

    public void paintGame(Graphics graphics) {
        paint(graphics);
    }

    public void paintOverlay(Graphics graphics) {
    }

    public void startApp() {
        if (!started) {
            started = true;
            instance = this;
            activeMidlet = this;
            platform = this;
            GameScreen.setApp(this);
            GameScreen.loadStrings();
            showScreen(GameScreen.instance);
            onStateChange(2);
            // Without this the first frame would count all the setup time above.
            reset();
            new Thread(this).start();
        } else if (paused) {
            paused = false;
            if (Display.getDisplay(this).getCurrent() != GameScreen.instance) {
                showScreen(GameScreen.instance);
            }
            onStateChange(1);
            reset();
        }
    }

    public void pauseApp() {
        if (started && !paused) {
            paused = true;
            onStateChange(0);
        }
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
        GameScreen.releaseMusic();
    }

    public void run() {
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            // The first frame after reset() starts from lastTick set there, not from a stale
            // value.
            frameTime = (int) (now - lastTick);
            lastTick = now;
            if (DCCrashers.exitConfirmed) {
                DCCrashers.showExitScreen = true;
            }
            if (!paused) {
                update(frameTime);
            }
            // Repaints even while paused, so the screen stays drawn.
            GameScreen.repaintNow();
            long spent = System.currentTimeMillis() - now;
            try {
                // Aims at 40 ms per frame: 12 ms of work sleeps 28 ms, while 50 ms of work still
                // sleeps the 5 ms minimum.
                Thread.sleep(Math.max(5, 40 - spent));
            } catch (InterruptedException e) {
            }
        }
        // Once the loop ends, music is released and the host is told the MIDlet has finished.
        destroyApp(true);
        notifyDestroyed();
    }
}
