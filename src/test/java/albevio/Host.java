package albevio;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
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

/**
 * Runs AlbeVio_2 in MicroEmulator's headless device inside the test JVM, through the emulator's
 * own MIDlet class loader, as the start command does. The game's classes live in that loader, so
 * their state is read by reflection; keys go in through the device's display like a player's.
 */
final class Host implements AutoCloseable {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final RecordStoreManager store;
    final MIDlet midlet;
    final ClassLoader loader;

    private Host(RecordStoreManager store) throws Exception {
        this.store = store;
        Common emulator = new Common(new HeadlessContext());
        emulator.initParams(new ArrayList<>(Arrays.asList("AlbeVio.AlbeVio_2")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    /** A fresh start with an empty record store. */
    static Host start() throws Exception {
        return new Host(new MemoryRecordStoreManager());
    }

    /** Ends this MIDlet and starts the game again on the same record store. */
    Host restart() throws Exception {
        close();
        return new Host(store);
    }

    /** Ends the game thread. */
    public void close() throws Exception {
        set("AlbeVio.Application", "exiting", true);
        Thread.sleep(250);
    }

    /** A key pressed and held for a frame, then released, the way a player taps it. */
    void key(int keyCode) throws InterruptedException {
        press(keyCode);
        Thread.sleep(250);
        if (MIDletBridge.getMIDletContext(midlet) != null) { // unless the key ended the MIDlet
            release(keyCode);
        }
        Thread.sleep(150);
    }

    /** A key pressed and held until it is released. */
    void press(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    void release(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    void keys(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    /** Presses the keys, then waits for the front end to show that state. */
    void go(int state, int... keyCodes) throws InterruptedException {
        keys(keyCodes);
        awaitState(state);
    }

    void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, condition, 20000);
    }

    void await(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (front-end state " + state() + ")");
            }
            Thread.sleep(50);
        }
    }

    /** The front end's screen: LayoutTable's state number. */
    int state() {
        Object layoutTable = layoutTable();
        return layoutTable == null ? -1 : (Integer) get(layoutTable, "state");
    }

    /** Waits until the front end shows that state and its run method has built the screen. */
    void awaitState(int state) throws InterruptedException {
        await("state " + state, () -> state() == state && !(Boolean) get(layoutTable(), "stateEntered"));
        Thread.sleep(50);
    }

    Object layoutTable() {
        return get("unnamed.GameState", "layoutTable");
    }

    /** The level (GameScreen). */
    Object level() {
        return get("unnamed.GameState", "levelMap");
    }

    /** Waits until the level has the display and runs its play state. */
    void awaitLevel() throws InterruptedException {
        await("a running level", () -> level() != null && get("AlbeVio.AlbeVio_2", "activeHandler") == level()
                && num(level(), "state") == 3);
    }

    /** Calls a GameState method. */
    Object gs(String method, Object... args) {
        return call("unnamed.GameState", method, args);
    }

    int num(Object target, String field) {
        return ((Number) get(target, field)).intValue();
    }

    /** String id in the current language. */
    String s(int id) {
        return (String) call("AlbeVio.Application", "getString", id);
    }

    /** The texts of the front end's screen tree, in tree order. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        List<Object> nodes = new ArrayList<>(Arrays.asList(get("unnamed.GameState", "screen")));
        for (int i = 0; i < nodes.size(); i++) {
            if (get(nodes.get(i), "text") != null) {
                texts.add((String) get(nodes.get(i), "text"));
            }
            nodes.addAll(i + 1, new ArrayList<Object>((Vector<?>) get(nodes.get(i), "children")));
        }
        return texts;
    }

    /** The units of a column that are on the board, from its head back. */
    List<Object> units(int column) {
        List<Object> units = new ArrayList<>();
        for (Object u = ((Object[]) get(level(), "columns"))[column]; u != null && num(u, "remaining") >= 0; u = get(u, "nextUnit")) {
            units.add(u);
        }
        return units;
    }

    /** Moves the level's cursor onto the unit's cell with the arrows, and 1, 3, 7, 9 for diagonals. */
    void pointAt(Object unit) throws InterruptedException {
        for (int i = 0, at; i < 12 && (at = num(level(), "cursorIndex")) != num(get(unit, "track"), "index"); i++) {
            int to = num(get(unit, "track"), "index");
            int rows = Integer.signum(to / 5 - at / 5);
            int cols = Integer.signum(to % 5 - at % 5);
            key(rows < 0 ? (cols < 0 ? '1' : cols > 0 ? '3' : UP) : rows > 0 ? (cols < 0 ? '7' : cols > 0 ? '9' : DOWN)
                    : cols < 0 ? LEFT : RIGHT);
        }
    }

    /** Runs the intro, answers the sound question with no, and waits for the main menu. */
    Host toMainMenu() throws InterruptedException {
        return toMainMenu(SOFT_RIGHT);
    }

    /** Runs the intro, answers the sound question with that key, and waits for the main menu. */
    Host toMainMenu(int answer) throws InterruptedException {
        await("the sound question", () -> state() == 1 && (Integer) get(layoutTable(), "phase") == 3);
        go(2, answer);
        return this;
    }

    /** From the intro to the start menu of a new player, the name entry confirmed as it is. */
    Host toStartMenu() throws InterruptedException {
        toMainMenu();
        go(21, FIRE);
        go(5, FIRE);
        return this;
    }

    Object get(String className, String field) {
        try {
            return get(null, loader.loadClass(className), field);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object get(Object target, String field) {
        return get(target, target.getClass(), field);
    }

    private static Object get(Object target, Class<?> type, String field) {
        try {
            return field(type, field).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String className, String field, Object value) {
        try {
            field(loader.loadClass(className), field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of a game object. */
    void set(Object target, String field, Object value) {
        try {
            field(target.getClass(), field).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of a game class. */
    Object call(String className, String method, Object... args) {
        try {
            return invoke(null, loader.loadClass(className), method, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of a game object. */
    Object call(Object target, String method, Object... args) {
        try {
            return invoke(target, target.getClass(), method, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object invoke(Object target, Class<?> type, String name, Object[] args) throws ReflectiveOperationException {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // Not Method.invoke: after a few calls it makes an accessor class that the MIDlet loader cannot link.
                MethodHandle handle = MethodHandles.lookup().unreflect(method);
                try {
                    return (target == null ? handle : handle.bindTo(target)).invokeWithArguments(args);
                } catch (Throwable t) {
                    throw new AssertionError(t);
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /** The headless device, as MicroEmulator's Headless start sets it up. */
    private static final class HeadlessContext implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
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

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }
}
