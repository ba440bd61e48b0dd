package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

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
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import root.MyMidlet;

/**
 * root.MyMidlet in MicroEmulator, in this JVM, headless, on a 240x320 device. Each start builds
 * an org.microemu.app.Common as org.microemu.app.Headless does, with one memory RMS for the whole
 * JVM, so records survive an exit and a new start. Keys go through the MIDlet's DisplayAccess,
 * which records GameCanvas key states and queues Canvas.keyPressed/keyReleased.
 */
public final class Phone {
    public static final int SOFT_L = -6, SOFT_R = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();

    public final MyMidlet midlet;
    public final RaceCanvas game;
    private final MIDletAccess access;
    private final Thread loop;

    private Phone(MyMidlet midlet) {
        this.midlet = midlet;
        game = midlet.game;
        access = MIDletBridge.getMIDletAccess(midlet);
        loop = game.gameThread;
    }

    /** Starts the MIDlet, with or without the attributes of src/main/jad/3DRally.jad. */
    public static Phone start(boolean jad) {
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return MyMidlet.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        common.setRecordStoreManager(RMS); // initParams keeps a manager that is already set
        List<String> args = new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320",
                "--appclassloader", "system", "--quiet"));
        if (jad) {
            args.addAll(Arrays.asList("--propertiesjad", "src/main/jad/3DRally.jad"));
        }
        args.add("root.MyMidlet");
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        return new Phone((MyMidlet) MIDletBridge.getCurrentMIDlet());
    }

    public static Phone startToMenu() {
        return start(true).toMenu();
    }

    /** Waits for this game's main menu. */
    public Phone toMenu() {
        waitUntil(() -> screen() == 10 && RaceCanvas.mainMenu != null && RaceCanvas.mainMenu.host == game, 8000);
        sleep(100);
        return this;
    }

    /** RaceCanvas.screenId, which the game keeps private. */
    public static int screen() {
        try {
            Field f = RaceCanvas.class.getDeclaredField("screenId");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Id of the menu item under the cursor, and the texts of the current menu's items. */
    public static int row() {
        return RaceCanvas.mainMenu.visibleIndices[RaceCanvas.mainMenu.cursorIndex];
    }

    public static List<String> rows() {
        List<String> texts = new ArrayList<>();
        for (int id : RaceCanvas.mainMenu.visibleIndices) {
            texts.add(RaceCanvas.mainMenu.items[id].rawText);
        }
        return texts;
    }

    /** Presses down until the item with this id is under the cursor. */
    public void selectRow(int id) {
        for (int i = 0; i < 10 && row() != id; i++) {
            press(DOWN);
        }
        assertTrue("no row " + id + " in " + rows(), row() == id);
    }

    public void press(int... codes) {
        for (int code : codes) {
            hold(code, 20);
        }
    }

    /** Holds a key, releases it, then waits until the game has used it. */
    public void hold(int code, long ms) {
        waitUntil(() -> game.pauseTimer <= 0, 2000); // keyPressed drops keys while it runs
        DisplayAccess d = access.getDisplayAccess();
        d.keyPressed(code);
        sleep(ms);
        d.keyReleased(code);
        CountDownLatch delivered = new CountDownLatch(1); // the event queue is FIFO
        d.getDisplay().callSerially(delivered::countDown);
        poll(() -> delivered.getCount() == 0, 2000);
        poll(() -> game.keyAction == 0 || destroyed(), 1000);
        sleep(120);
    }

    /** Key down or up only: GameCanvas key states see it until the matching call. */
    public void keyDown(int code) {
        access.getDisplayAccess().keyPressed(code);
    }

    public void keyUp(int code) {
        access.getDisplayAccess().keyReleased(code);
    }

    /** Types '*', the digits, '*'. */
    public void code(String digits) {
        press(42);
        for (char c : digits.toCharArray()) {
            press(c);
        }
        press(42);
    }

    /**
     * From the main menu: New Race (Yes if it asks to lose the old game), vehicle, track, then day
     * (0) or night (1), all by keys; waits for the race screen.
     */
    public void startRace(int track, int vehicle, int night) {
        selectRow(2);
        press(FIRE);
        if (screen() == 10) {
            press(DOWN, FIRE);
        }
        for (int i = 0; i < 3 && game.selectedVehicle != vehicle; i++) {
            press(RIGHT);
        }
        press(FIRE);
        for (int i = 0; i < 8 && game.selectedTrack != track; i++) {
            press(RIGHT);
        }
        if (game.savedMode != night) {
            press(DOWN, RIGHT, UP);
        }
        press(FIRE);
        waitUntil(() -> screen() == 20 && RaceCanvas.car != null, 5000);
    }

    /** Waits for the end of the race's 3-2-1 countdown. */
    public static void awaitGo() {
        waitUntil(() -> RaceTracker.startDelay <= 0, 4000);
    }

    private int steering;

    /**
     * Autopilot: holds up and, every 10 ms, left or right so that the car's slide asks for a turn
     * of 3 degrees a second per degree between its heading and the bearing to target's tile,
     * until done; then lets go.
     */
    public void drive(Supplier<int[]> target, BooleanSupplier done, long ms) {
        keyDown(UP);
        try {
            waitUntil(() -> {
                Sled c = RaceCanvas.car;
                int[] t = target.get();
                int off = ((Trig.atan2(t[0] - c.tileX, t[1] - c.tileY) - c.heading) % 360 + 540) % 360 - 180;
                int slide = -Math.max(-c.maxSlide, Math.min(c.maxSlide, off * 3 << 16));
                steer(c.slide < slide - 150000 ? RIGHT : c.slide > slide + 150000 ? LEFT : 0);
                return done.getAsBoolean();
            }, ms);
        } finally {
            steer(0);
            keyUp(UP);
        }
    }

    private void steer(int key) {
        if (key != steering) {
            if (steering != 0) {
                keyUp(steering);
            }
            if (key != 0) {
                keyDown(key);
            }
            steering = key;
        }
    }

    /**
     * Puts a recorder round game.music.player: no sound device here, so it notes start and stop
     * and reports STARTED in between, passing every other call on.
     */
    public List<String> recordMusic() {
        Player real = game.music.player;
        List<String> calls = new CopyOnWriteArrayList<>();
        game.music.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class<?>[] {Player.class}, (proxy, m, args) -> {
                    String name = m.getName();
                    if (name.equals("start") || name.equals("stop")) {
                        calls.add(name);
                        return null;
                    }
                    if (name.equals("getState")) {
                        return calls.isEmpty() || !calls.get(calls.size() - 1).equals("start")
                                ? real.getState() : Player.STARTED;
                    }
                    return m.invoke(real, args);
                });
        return calls;
    }

    /** True once the emulator has dropped the MIDlet's context (notifyDestroyed or destroyApp). */
    public boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Waits until the MIDlet is destroyed and its game thread has ended. */
    public void awaitExit() {
        waitUntil(() -> destroyed() && !loop.isAlive(), 5000);
    }

    /** Destroys the MIDlet as the emulator does on close, if it still runs. */
    public void stop() throws Exception {
        if (!destroyed()) {
            access.destroyApp(true);
        }
        awaitExit();
    }

    /** Record 1 of a record store, or null. */
    public static byte[] record(String store) throws Exception {
        try {
            RecordStore rs = RMS.openRecordStore(store, false);
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    public static void waitUntil(BooleanSupplier condition, long ms) {
        assertTrue("timed out after " + ms + " ms on screen " + screen(), poll(condition, ms));
    }

    private static boolean poll(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
