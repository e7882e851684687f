package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import jdev.CatMID;

import org.microemu.DisplayAccess;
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
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real jdev.CatMID inside this JVM on MicroEmulator's headless display, once per JVM
 * (Surefire forks one JVM per test class). RecordStores live in memory and survive a restart.
 * Without --quit, CatMID.quit() only brings up the emulator's launcher; start() then starts a new CatMID.
 */
final class Emulator {
    /** A condition for waitFor (a lambda will do). */
    interface Check {
        /**
         * An exception from ok() counts as "not yet" in waitFor, not as a failure.
         */
        boolean ok() throws Exception;
    }

    /** The URLs the MIDlet passed to platformRequest and no test took yet, oldest first. */
    static final List<String> urls = new ArrayList<String>();

    private static Common common;
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    private Emulator() {
    }

    /** Boots the emulator (no MIDlet yet). */
    private static synchronized void boot() {
        // Boots once per JVM. Being synchronized, two callers cannot build two Commons.
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                // Before any MIDlet exists, resources come through the test classpath.
                return (midlet != null ? midlet.getClass() : Emulator.class).getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                synchronized (urls) {
                    urls.add(url);
                }
                // false tells the MIDlet it need not exit for the request. The URL waits in urls
                // for takeUrl.
                return false;
            }
        };
        common = new Common(context);
        // Set once per JVM, so stores outlive a CatMID restart but not the test class.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // The system class loader makes CatMID share classes with the tests, so CatMID.instance
        // and the GameCanvas cast refer to the same classes.
        List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--logCallLocation", "false",
                "--resizableDevice", "128", "160", "jdev.CatMID", "--propertiesjad", new File("catmid.jad").getAbsolutePath()));
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }

    /** Boots if needed and starts CatMID unless it is running; returns once its canvas is shown. */
    static synchronized void start() {
        boot();
        // A running CatMID is reused rather than started a second time.
        if (CatMID.instance == null) {
            common.initMIDlet(true);
        }
        if (!waitFor(new Check() {
            public boolean ok() {
                return canvas() != null;
            }
        }, 5000)) {
            throw new IllegalStateException("CatMID did not show its canvas");
        }
    }

    /** The game's canvas while CatMID is current, else null. */
    static GameCanvas canvas() {
        DisplayAccess display = displayAccess();
        Displayable current = display == null ? null : display.getCurrent();
        // Any other screen, such as the launcher after quit(), reads as null.
        return current instanceof GameCanvas ? (GameCanvas) current : null;
    }

    private static DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** Presses and releases a key (codes as the emulator sends them): the game sees it once. Then waits 200 ms. */
    static void key(int code) {
        press(code);
        release(code);
        // press and release are asynchronous; the pause lets the game take the key before the next
        // one.
        sleep(200);
    }

    /** Sends each code through key(). */
    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Holds a key until the check holds (at most ms), then lets it go. */
    static boolean hold(int code, Check until, long ms) {
        press(code);
        boolean ok = waitFor(until, ms);
        release(code);
        sleep(150);
        return ok;
    }

    /** The running game's world (GameCanvas keeps it private). */
    static Game game() {
        try {
            // Bound to the field's name; renaming it in GameCanvas breaks every test. With no
            // canvas shown, this throws IllegalStateException.
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("game");
            field.setAccessible(true);
            return (Game) field.get(canvas());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts CatMID if needed (leaving a running game by its menu's last entry) and waits for its main menu. */
    static GameCanvas mainMenu() {
        start();
        final GameCanvas canvas = canvas();
        if (canvas.mode == 101) {
            final Game game = game();
            // Up to five right soft keys back out of nested menus.
            for (int i = 0; i < 5 && game.menu != null; i++) {
                key(-7);
            }
            // An open in-game menu is closed first so that openMenu's hold sees it open afresh.
            if (game.valueAt(0, 0, false) == 6) {
                closeMenu(game);
            }
            openMenu(game);
            // Up then fire picks the menu's last entry, which leaves the game.
            keys(-1, -5);
        }
        if (!waitFor(() -> canvas.mode == 100, 15000)) {
            throw new IllegalStateException("no main menu: mode " + canvas.mode);
        }
        sleep(500); // mode 100 is set before the menu's loop takes keys
        return canvas;
    }

    /** From the main menu: New Game, the four intro pages, then the first frame of play. */
    static Game newGame() {
        final GameCanvas canvas = mainMenu();
        select(canvas, 0);
        key(-5);
        waitFor(() -> canvas.mode == 104, 5000);
        // One fire per intro page, until the mode leaves 104.
        while (canvas.mode == 104) {
            key(-5);
        }
        final Game game = game();
        if (!waitFor(() -> canvas.mode == 101 && game.valueAt(0, 0, false) == 4 && canvas.subMode == 0, 10000)) {
            throw new IllegalStateException("no field");
        }
        return game;
    }

    /** Opens the in-game menu with the right soft key; the field stands still until closeMenu. */
    static void openMenu(final Game game) {
        // Held rather than tapped, so the key stays down until the menu is seen open.
        if (!hold(-7, () -> game.valueAt(0, 0, false) == 6 && canvas().subMode == 0, 3000)) {
            throw new IllegalStateException("no in-game menu");
        }
    }

    static void closeMenu(final Game game) {
        key(-7);
        waitFor(() -> game.valueAt(0, 0, false) == 4, 2000);
    }

    /** Puts an actor on a cell (test set-up while the field stands still). */
    static void put(Game game, Actor actor, int x, int y) {
        // The casts to byte wrap cells above 127.
        actor.state[0] = actor.state[2] = (byte) x;
        actor.state[1] = actor.state[3] = (byte) y;
        game.cellToPixel(x, y, actor.stats);
    }

    /** The first actor of the area with this id (state[13]), or null. */
    static Actor actor(Game game, int id) {
        for (int i = 0; i < game.actors.size(); i++) {
            if (game.actors.elementAt(i).state[13] == id) {
                return game.actors.elementAt(i);
            }
        }
        return null;
    }

    /** Presses fire until no dialog is up (at most n times). */
    static void answerDialogs(int n) {
        for (int i = 0; i < n && Dialogs.instance != null && Dialogs.instance.entries != null; i++) {
            key(-5);
        }
    }

    /** Moves the main menu's selection to entry i. */
    static void select(final GameCanvas canvas, int i) {
        // At most five turns. If entry i is never reached, this returns quietly with another entry
        // selected.
        for (int n = 0; n < 5 && canvas.selectedIndex != i; n++) {
            turn(canvas, -4);
        }
    }

    /** Left or right in the main menu: waits for the selection to move and its fade to end (keys sent during the fade are lost). */
    static void turn(final GameCanvas canvas, int code) {
        final int before = canvas.selectedIndex;
        key(code);
        // The extra 300 ms covers the fade even when the selection did not move within the second.
        waitFor(() -> canvas.selectedIndex != before, 1000);
        sleep(300);
    }

    /** Key down only (held until release): a held move key repeats every frame. Asynchronous. */
    private static void press(int code) {
        displayAccess().keyPressed(code);
    }

    private static void release(int code) {
        displayAccess().keyReleased(code);
    }

    /** Polls the check every 20 ms for up to ms milliseconds; true once it holds. */
    static boolean waitFor(Check check, long ms) {
        // The check runs at least once, even for ms 0. The total can run one poll past ms.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (check.ok()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet: the game may be between states
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** Takes the oldest URL given to platformRequest and not taken yet (so it is seen once, whatever the tests' order), or null. */
    static String takeUrl() {
        synchronized (urls) {
            // The same lock as platformRequest, which adds from the emulator's thread.
            return urls.isEmpty() ? null : urls.remove(0);
        }
    }

    /** The records of a RecordStore in record-id order (deleted ids left out), or null if there is no such store. */
    static byte[][] records(String name) {
        try {
            String[] names = RecordStore.listRecordStores();
            // Checked first because openRecordStore with false throws for a missing store.
            if (names == null || !Arrays.asList(names).contains(name)) {
                return null;
            }
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                List<byte[]> out = new ArrayList<byte[]>();
                // Ids start at 1, and getNextRecordID is one past the highest ever given. Skipping
                // deleted ids means array indices need not match record ids.
                for (int id = 1; id < store.getNextRecordID(); id++) {
                    try {
                        out.add(store.getRecord(id));
                    } catch (javax.microedition.rms.InvalidRecordIDException e) {
                        // deleted
                    }
                }
                return out.toArray(new byte[out.size()][]);
            } finally {
                // Closed on every path, including when reading fails.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
