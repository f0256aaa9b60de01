import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.*;

import javax.microedition.lcdui.Display;

import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Windowless MicroEmulator host for tests. It repeats what org.microemu.app.Headless and
 * Common.initParams/startMidlet do (NoUiDisplayComponent, J2SE device from the default device.xml,
 * 176x220 full-screen canvas, in-memory RMS), but loads RPGGame from the test class path (no
 * MIDletClassLoader, so the test sees the same static fields) and never starts the Launcher MIDlet.
 */
public final class Host {
    /** URLs passed to MIDlet.platformRequest, in order. */
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    /** Value platformRequest returns (Headless returns false). */
    public static volatile boolean platformRequestResult = false;
    /** Set when the MIDlet calls notifyDestroyed; cleared by launch(). */
    public static volatile boolean destroyed;

    private static final Properties appProperties = new Properties();
    private static Common common;
    private static NoUiDisplayComponent displayComponent;
    private static MemoryRecordStoreManager recordStores;
    private static MIDletContext context;

    /** Sets up the emulator once per JVM; later calls do nothing. Record stores are not cleared. */
    public static synchronized void start() {
        if (common != null) return;
        // Only set when unset, so a value given to the JVM stands; headless AWT still makes the
        // images the device paints into.
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        displayComponent = new NoUiDisplayComponent();
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the test class path, the same one RPGGame is loaded from.
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return platformRequestResult;
            }
        };
        Common c = new Common(ctx) { // also registers itself with MIDletBridge
            public String getAppProperty(String key) {
                String value = appProperties.getProperty(key);
                // Properties set by the tests win; other keys go to the usual lookup.
                return value != null ? value : super.getAppProperty(key);
            }
            public void notifyDestroyed(MIDletContext midletContext) {
                destroyed = true; // the real Common would destroy the MIDlet and start the Launcher
            }
        };
        // Kept in memory only: stores live as long as this JVM.
        recordStores = new MemoryRecordStoreManager();
        c.setRecordStoreManager(recordStores);
        try {
            c.setDevice(DeviceImpl.create(ctx, Host.class.getClassLoader(),
                    "org/microemu/device/default/device.xml", J2SEDevice.class));
        } catch (IOException e) {
            throw new IllegalStateException("cannot load the default device", e);
        }
        // Assigned last: if the device fails to load, common stays null and the next start() tries
        // again.
        common = c;
    }

    /**
     * Creates RPGGame inside a fresh MIDlet context, calls startApp and waits (up to 5 s) until the
     * display shows the canvas. A game still running from an earlier launch is stopped first and its
     * display is disposed. Only RPGGame.exitRequested is reset; other static game state is kept.
     */
    public static synchronized RPGGame launch() {
        start();
        if (context != null) {
            stop();
            // The old display is cleaned before its context is dropped, so it no longer holds the
            // canvas.
            DisplayAccess old = context.getMIDletAccess().getDisplayAccess();
            if (old != null) old.clean();
            MIDletBridge.destroyMIDletContext(context);
            context = null;
        }
        RPGGame.exitRequested = false;
        destroyed = false;
        MIDletContext ctx = new MIDletContext();
        // Must be set before new RPGGame(): the MIDlet constructor registers with the thread's
        // context.
        MIDletBridge.setThreadMIDletContext(ctx);
        try {
            RPGGame midlet = new RPGGame(); // MIDlet() registers its MIDletAccess in the thread's context
            if (ctx.getMIDlet() != midlet) throw new IllegalStateException("MIDlet context corrupted");
            ctx.getMIDletAccess().startApp(); // makes it the current MIDlet, then calls startApp()
            context = ctx;
            long end = System.currentTimeMillis() + 5000;
            while (Display.getDisplay(midlet).getCurrent() == null && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
            return midlet;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start RPGGame", e);
        } finally {
            // Cleared even on failure, so later code on this thread never finds the context.
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Sets RPGGame.exitRequested, joins the game thread (10 s); true if it ended. Display stays usable. */
    public static boolean stop() {
        RPGGame.exitRequested = true;
        Thread t = RPGGame.gameThread;
        // The game thread cannot join itself; it would only wait out the timeout.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(10000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag the join consumed.
                Thread.currentThread().interrupt();
            }
        }
        // notifyDestroyed (called at the end of the game loop) drops the context from MIDletBridge.
        MIDletContext ctx = context;
        // Registered again so Display and key calls keep working once the loop has ended.
        if (ctx != null && MIDletBridge.getMIDletContext(ctx.getMIDlet()) == null) {
            MIDletBridge.registerMIDletContext(ctx);
        }
        // False when the thread is still alive after the 10 s wait.
        return t == null || !t.isAlive();
    }

    /**
     * Starts the game as a new run of the program would find it: the statics the game changes
     * while played are put back, the record stores are dropped unless keepStores, and RPGGame runs
     * its start-up up to the title menu. The game thread is then stopped (it stops after start-up), so the test drives
     * frame() itself.
     */
    public static RPGGame restart(boolean keepStores) {
        stop();
        if (!keepStores) clearRecordStores();
        // Start-up runs again from the beginning on the next launch.
        RPGGame.initDone = false;
        RPGGame.gameStarted = false;
        RPGGame.useAlternateSave = false;
        RPGGame.easyMode = 1;
        RPGGame.savedMusicFlag = 0;
        SoundPlayer.soundEnabled = false;
        GameWorld.levelActive = false;
        GameWorld.cursorMode = false;
        GameWorld.gameOver = false;
        GameWorld.sceneShown = false;
        GameWorld.saveExists = false;
        GameWorld.monsters = null;
        GameWorld.mapType = -1;
        GameWorld.pointerActive = false;
        GameWorld.scriptEast = GameWorld.scriptSouth = GameWorld.scriptWest = GameWorld.scriptNorth = null;
        // The canvas state the start-up begins from.
        GameCanvas.screenState = 90;
        GameCanvas.cheatEnabled = false;
        GameCanvas.levelOverride = -1;
        GameCanvas.pendingAction = -1;
        GameCanvas.allyKilled = 0;
        GameWorld.menuCursor = 0;
        // Makes the start-up acquire its graphics afresh.
        RPGGame.screenGraphics = null;
        RPGGame midlet = launch();
        stop();
        // Cleared again after stop(), since frame() runs the loop's update with it still readable.
        RPGGame.exitRequested = false;
        return midlet;
    }

    /** Deletes every record store (in memory; each JVM starts with none). */
    public static void clearRecordStores() {
        start();
        recordStores.deleteStores();
    }

    /** Value returned by MIDlet.getAppProperty(key); null removes it. */
    public static void setAppProperty(String key, String value) {
        if (value == null) appProperties.remove(key);
        else appProperties.setProperty(key, value);
    }

    /** Calls keyPressed / keyReleased on RPGGame.canvas, on the calling thread. */
    public static void keyDown(int keyCode) { RPGGame.canvas.keyPressed(keyCode); }
    public static void keyUp(int keyCode) { RPGGame.canvas.keyReleased(keyCode); }

    /** keyPressed then keyReleased. The release clears GameCanvas.pendingAction at once. */
    public static void press(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
    }

    /** keyPressed, then frames x frame(), then keyReleased. Only with the game thread stopped. */
    public static void press(int keyCode, int frames) {
        keyDown(keyCode);
        // Each frame is one game update with the key still held, as a player holding it would see.
        for (int i = 0; i < frames; i++) frame();
        keyUp(keyCode);
    }

    /** One iteration of the game loop on the calling thread: update, repaint, wait for the paint. */
    public static void frame() {
        // Update runs before the paint, as in the game loop, so the paint shows this frame's
        // state.
        GameWorld.update();
        repaint();
    }

    /** Repaints the canvas and waits until its paint(Graphics) has run on the event thread. */
    public static void repaint() {
        RPGGame.canvas.repaint();
        // serviceRepaints blocks until the pending paint has run, so state read next matches the
        // screen.
        RPGGame.canvas.serviceRepaints();
    }

    /** Copy of the offscreen display image (176x220), or null if nothing was painted yet. */
    public static BufferedImage screenshot() {
        J2SEMutableImage image = displayComponent == null ? null : (J2SEMutableImage) displayComponent.getDisplayImage();
        if (image == null) return null;
        Image src = image.getImage();
        // Copied into a new RGB image, so later frames do not change the returned picture.
        BufferedImage copy = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** The screenshot as 0xRRGGBB pixels, row by row, or null if nothing was painted yet. */
    public static int[] screenshotPixels() {
        BufferedImage img = screenshot();
        // A scan size of the width gives width * height pixels, row after row.
        return img == null ? null : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }
}
