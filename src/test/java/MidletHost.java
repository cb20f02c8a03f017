import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Starts DCCrashers once per JVM inside MicroEmulator's classes the way org.microemu.app.Headless
 * does: the no-UI display component (it paints the current Displayable into an image), record stores
 * in memory (--rms memory) and a 240x320 resizable device. The MIDlet is created and started as
 * Common.startMidlet does, but with the system class loader, so that the tests see its statics.
 *
 * The game's loop thread is stopped at once (exitRequested is set before startApp); step() then runs
 * the body of GameMidlet.run with a fixed 40 ms frame, so every run takes the same path. Keys go
 * through GameScreen's key handlers, frames are painted through GameScreen.repaintNow (MicroEmulator's
 * event thread paints them, serviceRepaints waits for it), and screen() is the painted screen.
 */
public class MidletHost {
    static final int FRAME = 40;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static DCCrashers midlet;
    /** notifyDestroyed calls and platformRequest URLs the MIDlet made, and Display.vibrate durations. */
    static int destroyed;
    static final List<String> requests = new ArrayList<String>();
    static final List<Integer> vibrations = new ArrayList<Integer>();
    static MIDletContext context;
    private static NoUiDisplayComponent display;
    /**
     * Written by the loop thread and polled by start's thread; volatile makes the write visible.
     */
    private static volatile Thread loopThread;

    /** Headless's emulator; notifyDestroyed is recorded instead of starting the launcher. */
    static final class Emulator extends Common {
        Emulator(EmulatorContext context) {
            super(context);
        }

        public void notifyDestroyed(MIDletContext ctx) {
            destroyed++;
            // The caller is the game's loop thread, which start then joins.
            loopThread = Thread.currentThread();
        }

        /**
         * Left empty, so the context stays usable after the loop thread has ended.
         */
        public void destroyMIDletContext(MIDletContext ctx) {
        }

        public boolean platformRequest(String url) {
            requests.add(url);
            // The URL is only recorded. false tells the MIDlet, as MIDP defines it, that it need
            // not exit first.
            return false;
        }
    }

    /** The J2SE device, recording vibrations. */
    public static final class Phone extends J2SEDevice {
        public boolean vibrate(int duration) {
            vibrations.add(duration);
            // true tells Display.vibrate that the vibrator could be controlled.
            return true;
        }
    }

    /** Record stores in memory; while full is set, no record can be written, as on a phone whose storage is full. */
    static final class Storage extends MemoryRecordStoreManager {
        static boolean full;

        public int getSizeAvailable(RecordStoreImpl store) {
            // With no space available, no record can be written.
            return full ? 0 : super.getSizeAvailable(store);
        }
    }

    static synchronized void start() throws Exception {
        // Statics persist between test classes, so the MIDlet starts once per JVM.
        if (midlet != null) {
            return;
        }
        display = new NoUiDisplayComponent();
        // The context is built before the emulator it forwards platformRequest to, so it reaches
        // the emulator through this array.
        final Common[] emulator = new Common[1];
        emulator[0] = new Emulator(new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                // Resources come from the test classpath.
                return MidletHost.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return emulator[0].platformRequest(url);
            }
        });
        emulator[0].initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                Phone.class);
        // Storage replaces the plain memory manager, so full can block writes.
        emulator[0].setRecordStoreManager(new Storage());
        context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        MIDletBridge.getRecordStoreManager().init(emulator[0]);
        midlet = new DCCrashers();
        midlet.exitRequested = true; // the loop thread ends before its first frame
        MIDletBridge.setCurrentMIDlet(midlet);
        context.getMIDletAccess().startApp();
        // Up to 1000 polls of 5 ms (5 s) for notifyDestroyed to name the loop thread.
        for (int i = 0; i < 1000 && loopThread == null; i++) {
            Thread.sleep(5);
        }
        // The loop thread must be gone before step() runs frames on this thread.
        loopThread.join(5000);
        // what the ended loop thread did: destroyApp and notifyDestroyed; undo it for the tests
        destroyed = 0;
        MIDletBridge.registerMIDletContext(context);
        midlet.exitRequested = false;
    }

    /** n frames of GameMidlet.run's loop body (no update while the MIDlet is paused). */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            // As the loop does, a confirmed exit shows the exit screen.
            if (DCCrashers.exitConfirmed) {
                DCCrashers.showExitScreen = true;
            }
            // paused is private in GameMidlet. A paused MIDlet is still repainted.
            if (!((Boolean) get(GameMidlet.class, "paused", midlet)).booleanValue()) {
                midlet.update(FRAME);
            }
            GameScreen.repaintNow();
        }
    }

    /** Lets MicroEmulator's event thread run what is queued (show/hide notifications come before paints). */
    static void settle() {
        GameScreen.repaintNow();
        GameScreen.repaintNow();
    }

    interface Condition {
        boolean holds();
    }

    /** Steps at least one frame and until the condition holds, at most max frames; true when it does. */
    static boolean stepUntil(int max, Condition c) {
        // One frame runs even when the condition already holds. Starting i at 1 keeps the total at
        // max.
        step(1);
        for (int i = 1; i < max && !c.holds(); i++) {
            step(1);
        }
        return c.holds();
    }

    static boolean stepUntilState(final int state) {
        // 1500 frames of 40 ms is 60 s of game time.
        return stepUntil(1500, () -> DCCrashers.gameState == state);
    }

    static boolean stepUntilMenu(final int m) {
        return stepUntil(300, () -> DCCrashers.gameState == 0 && menu() == m);
    }

    /** Keys pressed for a frame and released for a frame (a menu's choice is applied in the second). */
    static void press(int... keys) {
        for (int key : keys) {
            GameScreen.instance.keyPressed(key);
            step(1);
            GameScreen.instance.keyReleased(key);
            step(1);
        }
    }

    /** In a round: 5 held for two frames once a second, until the condition holds (at most 60 s). */
    static boolean launchUntil(Condition c) {
        // 2 frames held plus up to 23 more makes 25 frames of 40 ms, one second per shot.
        for (int i = 0; i < 60 && !c.holds(); i++) {
            GameScreen.instance.keyPressed('5');
            step(2);
            GameScreen.instance.keyReleased('5');
            stepUntil(23, c);
        }
        return c.holds();
    }

    /** In a list menu: 8 until the entry `id` is selected, then 5. */
    static void choose(int id) {
        // At most 10 presses. If id is never reached, 5 still chooses whatever is selected.
        for (int i = 0; i < 10 && panel(menu()).getSelected() != id; i++) {
            press('8');
        }
        press('5');
    }

    /** The title menu, from wherever the game is (answering the first start's sound question with yes). */
    static void title() throws Exception {
        start();
        stepUntil(200, () -> DCCrashers.gameState == 0 && menu() >= 1);
        // Menu 1 is the sound question. The left soft key answers yes and state 2 follows.
        if (menu() == 1) {
            press(LEFT_SOFT);
            stepUntilState(2);
        }
        // State 2 goes on to the title with 5.
        if (DCCrashers.gameState == 2) {
            press('5');
        } else {
            DCCrashers.setMenu(2); // also drops a state still waiting to be entered
        }
        stepUntilMenu(2);
    }

    /** Enters a state through the game's own loader and steps until it is there. */
    static void enter(int state) {
        DCCrashers.enterState(state);
        stepUntilState(state);
    }

    /** Title, then Settings, reset progress, yes: the progress of a new game. */
    static void newProgress() throws Exception {
        title();
        choose(5);
        choose(6);
        press(LEFT_SOFT);
        stepUntilMenu(2);
    }

    /** The game's startup again (state 24): settings and progress are read back from the record stores. */
    static void restart() throws Exception {
        DCCrashers.setGameState(24);
        step(1);
        // && binds before ||, so this waits for state 2, or for menu 1 in state 0.
        stepUntil(300, () -> DCCrashers.gameState == 2 || DCCrashers.gameState == 0 && menu() == 1);
    }

    static int menu() {
        return ((Integer) get(DCCrashers.class, "currentMenu", null)).intValue();
    }

    static Panel panel(int menu) {
        return ((Panel[]) get(DCCrashers.class, "menus", null))[menu];
    }

    /** Title and entry texts of a panel. */
    static List<String> texts(Panel panel) {
        List<String> out = new ArrayList<String>();
        out.add((String) get(Panel.class, "title", panel));
        for (Object e : (Vector<?>) get(Panel.class, "entries", panel)) {
            out.add((String) get(e.getClass(), "text", e));
        }
        return out;
    }

    static Object get(Class<?> owner, String name, Object of) {
        try {
            // getDeclaredField sees only the fields owner itself declares, which is why paused is
            // read from GameMidlet.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (Exception e) {
            // A missing field fails the test.
            throw new AssertionError(e);
        }
    }

    static byte[] record(String name) {
        return GameScreen.readRecord(name);
    }

    static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // not there
        }
    }

    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    static int pixel(int x, int y) {
        // Masks off the alpha byte, leaving 0xRRGGBB.
        return screen().getRGB(x, y) & 0xFFFFFF;
    }
}
