import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MainMidlet inside MicroEmulator 2.0.4 with no window, the way
 * org.microemu.app.Headless does: a 320x240 resizable device, record stores kept in memory
 * (empty in each JVM), and the MIDlet loaded by the test class loader so tests read GameView's
 * static fields directly. Surefire forks a fresh JVM per test class, so start() once per class.
 *
 * Typical use: seed("ropt", bytes) (optional), start(), press(KEY_FIRE),
 * waitUntil(() -> GameView.someField == x, 5000), stop().
 */
public final class GameHarness {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;

    /** Key codes as MicroEmulator's resizable device delivers them. */
    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;      // Enter (game action FIRE)
    public static final int KEY_SOFT1 = -6;     // F1, left soft key
    public static final int KEY_SOFT2 = -7;     // F2, right soft key
    public static final int KEY_NUM0 = 48, KEY_NUM5 = 53, KEY_STAR = 42, KEY_POUND = 35;

    /** Milliseconds between keyPressed and keyReleased, and after keyReleased, in press(). */
    public static long keyDelayMs = 60;

    private static Common emulator;
    private static NoUiDisplayComponent displayComponent;
    /**
     * Guards lastFrame between onRepaint and screen().
     */
    private static final Object frameLock = new Object();
    private static BufferedImage lastFrame;
    private static volatile int repaints;
    private static boolean started;

    private GameHarness() {
    }

    /**
     * Sets up the emulator context (device, display, fonts, in-memory RMS) without starting the
     * MIDlet. start() calls it; call it yourself only to touch RMS before start().
     */
    public static synchronized void init() {
        // Runs once, so seed() can set up the record stores before start().
        if (emulator != null) {
            return;
        }
        displayComponent = new NoUiDisplayComponent();
        displayComponent.addDisplayRepaintListener(GameHarness::onRepaint);
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources resolve against the running MIDlet's class and so against the test class
            // path.
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // No platform requests are carried out.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        // --usesystemclassloader makes the game's GameView the same class the tests read; --rms
        // memory keeps the stores in this JVM only.
        List<String> args = new ArrayList<>(Arrays.asList(
                "--rms", "memory",
                "--usesystemclassloader",
                "--resizableDevice", String.valueOf(WIDTH), String.valueOf(HEIGHT),
                "MainMidlet"));
        DeviceEntry device = new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false);
        // The result only tells whether the default device entry was used (not here).
        emulator.initParams(args, device, J2SEDevice.class);
        if (org.microemu.device.DeviceFactory.getDevice() == null) {
            throw new IllegalStateException("MicroEmulator set up no device");
        }
    }

    private static void onRepaint(MutableImage image) {
        java.awt.Image src = ((J2SEMutableImage) image).getImage();
        synchronized (frameLock) {
            // Allocated once, at the size of the first frame.
            if (lastFrame == null) {
                lastFrame = new BufferedImage(src.getWidth(null), src.getHeight(null),
                        BufferedImage.TYPE_INT_RGB);
            }
            java.awt.Graphics g = lastFrame.getGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
        }
        repaints++;
    }

    /**
     * Constructs MainMidlet and calls startApp, as a phone does, then waits until
     * GameView.instance exists and the display has been painted once.
     */
    public static synchronized void start() {
        if (started) {
            throw new IllegalStateException("start() once per JVM: the game keeps static state");
        }
        init();
        // Set before the MIDlet starts, so even a failed start cannot be repeated.
        started = true;
        emulator.initMIDlet(true);
        if (!waitUntil(() -> GameView.instance != null && repaints > 0, 10000)) {
            throw new AssertionError("MainMidlet did not show and paint GameView within 10 s");
        }
    }

    /** Calls destroyApp(true) on the running MIDlet (the game then calls notifyDestroyed). */
    public static synchronized void stop() {
        if (!started) {
            return;
        }
        // Only a running MainMidlet is destroyed; started stays true, so start() cannot follow
        // stop().
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null && access.midlet instanceof MainMidlet) {
            try {
                access.destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError("destroyApp failed", e);
            }
        }
    }

    /**
     * True while MainMidlet is the running MIDlet. After the game calls notifyDestroyed (its own
     * exit, or stop()) MicroEmulator shows its launcher MIDlet instead and this turns false.
     */
    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof MainMidlet;
    }

    /** keyPressed then keyReleased on GameView.instance, with keyDelayMs after each. */
    public static void press(int keyCode) {
        // A press takes 2 * keyDelayMs, 120 ms by default.
        keyDown(keyCode);
        keyUp(keyCode);
    }

    /** Presses each key in turn. */
    public static void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    public static void keyDown(int keyCode) {
        GameView.instance.keyPressed(keyCode);
        sleep(keyDelayMs);
    }

    public static void keyUp(int keyCode) {
        GameView.instance.keyReleased(keyCode);
        sleep(keyDelayMs);
    }

    /** Polls the condition every 10 ms; true once it holds, false after timeoutMs. */
    /** The menu on top of the game's menu stack. */
    public static int menu() {
        return GameView.menuHistory[GameView.menuDepth];
    }

    /**
     * Presses a key, waits for its effect, then for two repaints: the game drops keys pressed
     * while it enters a new screen.
     */
    public static void key(int keyCode, String what, BooleanSupplier then) {
        press(keyCode);
        await(what, then, 3000);
        waitRepaints(2, 2000);
    }

    /**
     * The condition is checked before the deadline, so it runs at least once even with timeout 0,
     * and a condition that holds after the last sleep still counts.
     */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep(10);
        }
    }

    /** Like waitUntil but fails the test with the message on timeout. */
    public static void await(String message, BooleanSupplier condition, long timeoutMs) {
        if (!waitUntil(condition, timeoutMs)) {
            throw new AssertionError("timed out after " + timeoutMs + " ms: " + message);
        }
    }

    /** Number of times the emulator has painted the display so far. */
    public static int repaints() {
        return repaints;
    }

    /** Waits until the display has been painted n more times (false on timeout). */
    public static boolean waitRepaints(int n, long timeoutMs) {
        // Counts only paints after this call.
        final int target = repaints + n;
        return waitUntil(() -> repaints >= target, timeoutMs);
    }

    /** A copy of the last painted display (WIDTH x HEIGHT), or null before the first paint. */
    public static BufferedImage screen() {
        synchronized (frameLock) {
            if (lastFrame == null) {
                return null;
            }
            BufferedImage copy = new BufferedImage(lastFrame.getWidth(), lastFrame.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            // A copy, so later paints do not change what the caller holds.
            copy.getGraphics().drawImage(lastFrame, 0, 0, null);
            return copy;
        }
    }

    /** Writes screen() as a PNG (for looking at a failing test). */
    public static void saveScreen(String path) {
        try {
            javax.imageio.ImageIO.write(screen(), "png", new java.io.File(path));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts data as record 1 of the store (created if missing), like the game's own writes. */
    public static void seed(String store, byte[] data) {
        init();
        RecordStore rs = null;
        try {
            // A new store's first addRecord gets id 1; in an existing store record 1 is
            // overwritten. Seed before start() so the game reads it on launch.
            rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            throw new AssertionError("cannot seed record store " + store, e);
        } finally {
            close(rs);
        }
    }

    /** Record 1 of the store, or null when the store or record does not exist. */
    public static byte[] record(String store) {
        init();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Names of the record stores that exist now. */
    public static String[] recordStores() {
        init();
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the test fails.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
