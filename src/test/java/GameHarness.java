import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the real MIDlet in MicroEmulator (headless, in this JVM), sends keys
 * through the display as the phone does, and reads the canvas's fields. Surefire gives every
 * test class a JVM of its own, so each class starts one fresh MIDlet.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameHarness() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static GameCanvas start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        waitFor("main menu", new Condition() {
            public boolean met() throws Exception {
                return GameMIDlet.instance != null && canvas() != null && i("phase") == 2;
            }
        }, 20000);
        return canvas();
    }

    static GameCanvas canvas() throws Exception {
        Field f = GameMIDlet.class.getDeclaredField("canvas");
        f.setAccessible(true);
        return (GameCanvas) f.get(GameMIDlet.instance);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas());
    }

    static int i(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas(), value);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Presses a key, waits until a game tick has taken it, then releases it. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        waitFor("key " + key + " taken", new Condition() {
            public boolean met() throws Exception {
                return i("keyCode") == 0;
            }
        }, 5000);
        display().keyReleased(key);
        ticks(1);
    }

    static void hold(int key) {
        display().keyPressed(key);
    }

    static void release(int key) throws Exception {
        display().keyReleased(key);
        ticks(1);
    }

    /** Waits for n game ticks (frameCount counts them). */
    static void ticks(int n) throws Exception {
        final int end = i("frameCount") + n;
        waitFor(n + " ticks", new Condition() {
            public boolean met() throws Exception {
                return i("frameCount") >= end;
            }
        }, 2000L + n * 200L);
    }

    static void waitPhase(int phase, long ms) throws Exception {
        waitField("phase", phase, ms);
    }

    static void waitField(final String name, final int value, long ms) throws Exception {
        waitFor(name + " " + value, new Condition() {
            public boolean met() throws Exception {
                return i(name) == value;
            }
        }, ms);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** The phone's screen as last painted, 0xRRGGBB at (x, y). */
    static int pixel(int x, int y) {
        DeviceDisplay d = DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage screen = (J2SEMutableImage) ((J2SEDeviceDisplay) d).getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** From the main menu: start, choose the ship, and wait for mission 1 to be played. */
    static void startMission(int ship) throws Exception {
        press(SOFT_LEFT);
        waitPhase(6, 3000);
        while (i("shipIndex") != ship) {   // the select screen keeps the last ship chosen
            press(RIGHT);
        }
        press(SOFT_LEFT);
        waitPhase(3, 5000);
    }

    static Sprite player() throws Exception {
        return (Sprite) get("player");
    }

    /** Sprite pool (layer) of the canvas, and its live count. */
    static Sprite[] pool(int layer) throws Exception {
        return ((Sprite[][]) get("spriteGrid"))[layer];
    }

    static int count(int layer) throws Exception {
        return ((byte[]) get("spriteCounts"))[layer];
    }

    /** From play or the pause menu: the pause menu's last item, Quit, back to the main menu. */
    static void quitToMenu() throws Exception {
        if (i("phase") != 7) {
            press(SOFT_LEFT);
            waitPhase(7, 3000);
        }
        for (int k = 0; k < 4; k++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
        waitPhase(2, 15000);
    }
}
