import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the game the way the phone does, in MicroEmulator's headless host, and drives it through
 * its own key handlers while its own game loop runs.
 */
public class GameHarness {
    /**
     * Key codes go straight to the canvas key handlers. The soft keys are negative, and the number
     * keys are their character codes, so '5' is 53, '2' is 50, '8' is 56, '4' is 52 and '6' is 54.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;

    /**
     * The host thread is launched only once per JVM under the class lock. Later test classes find
     * the MIDlet already running and only wait for it.
     */
    private static boolean started;

    /** Starts the MIDlet once per JVM and waits until its canvas runs its first screens. */
    static synchronized GameCanvas start() throws Exception {
        if (!started) {
            // This is set before the emulator starts, so AWT never asks for a display.
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "CMidlet"});
                }
            };
            // As a daemon, the running emulator does not keep the JVM alive once the tests end.
            host.setDaemon(true);
            host.start();
            started = true;
        }
        // The first call may wait up to 20 s for gameScreen. Later calls find it set and return at
        // once.
        long end = System.currentTimeMillis() + 20000;
        while (CMidlet.gameScreen == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (CMidlet.gameScreen == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        // the loop waits LevelData.frameMillis ms a frame; the tests run it faster
        LevelData.frameMillis = 4;
        return CMidlet.gameScreen;
    }

    /**
     * This reads a field of the running canvas by name, private ones included. A wrong name throws
     * NoSuchFieldException rather than giving null.
     */
    static Object get(String name) throws Exception {
        Field f = field(name);
        return f.get(CMidlet.gameScreen);
    }

    static int getInt(String name) throws Exception {
        // Going through Number lets byte, short and int fields all be read. A null field throws.
        return ((Number) get(name)).intValue();
    }

    static boolean getBool(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(CMidlet.gameScreen, value);
    }

    /**
     * The types must match the declared parameters exactly, such as byte.class for changeState.
     * Exceptions thrown inside arrive wrapped in InvocationTargetException.
     */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(CMidlet.gameScreen, args);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Starts the game and answers the sound question, leaving it in the main menu. */
    static void toMainMenu() throws Exception {
        start();
        // Only the first visit in a JVM finds the sound question. The answer key is pressed only
        // once fadeOutRunning is true.
        if (state() == 21) {
            waitFor(new Condition() {
                public boolean holds() throws Exception {
                    return getBool("fadeOutRunning");
                }
            }, 20000);
            press(RIGHT_SOFT);
        }
        // A screen left over by an earlier test is dropped by clearing the level state and
        // switching straight to state 3, without using its own back keys.
        if (state() != 3) {
            call("clearLevelState", new Class[0], new Object[0]);
            call("changeState", new Class[] {byte.class}, new Object[] {Byte.valueOf((byte) 3)});
        }
        waitState(3, 20000);
    }

    /** From the main menu, opens the given entry. */
    static void menuEntry(int entry) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt("menuLevel") == 1;
            }
        }, 2000);
        // There is no timeout here, so an entry the cursor never reaches keeps this loop running.
        while (getInt("mainMenuCursor") != entry) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the main menu, starts campaign stage 1 (or the first survival stage) with the first hero and plays on. */
    static void startStage(int entry) throws Exception {
        startStage(entry, 0);
    }

    /** The same with the hero at the given place in the hero choice. */
    static void startStage(int entry, int hero) throws Exception {
        GameCanvas.tutorialMode = false;
        menuEntry(entry);
        waitState(15, 5000);
        waitActive();
        press(FIRE);
        waitState(16, 5000);
        waitActive();
        while (getInt("heroCursor") != hero) {
            press(RIGHT);
        }
        press(FIRE);
        waitState(9, 10000);
        // briefing pages and the intro slide, then play
        for (int i = 0; i < 40 && levelPhase() != 1; i++) {
            if (levelPhase() == 5) {
                press(FIRE);
            } else {
                frames(20);
            }
        }
        if (levelPhase() != 1) {
            throw new AssertionError("play did not start, levelPhase " + levelPhase());
        }
    }

    /** Waits until the screen's wipe has finished and its keys are read. */
    static void waitActive() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getBool("active");
            }
        }, 5000);
    }

    static int levelPhase() throws Exception {
        return getInt("levelPhase");
    }

    /** Moves the cursor with the number keys to the given tile. */
    static void cursorTo(int tileX, int tileY) throws Exception {
        // Tiles are 16 pixels, so cursorMapX / 16 is the tile column. Like the menu loops, these
        // never end if the cursor cannot reach the tile.
        while (getInt("cursorMapX") / 16 < tileX) {
            press(RIGHT);
        }
        while (getInt("cursorMapX") / 16 > tileX) {
            press(LEFT);
        }
        while (getInt("cursorMapY") / 16 < tileY) {
            press(DOWN);
        }
        while (getInt("cursorMapY") / 16 > tileY) {
            press(UP);
        }
    }

    /** Builds a tower of the kind chosen by key (49, 51, 55, 57) at the cursor tile and waits for it. */
    static void build(int tileX, int tileY, int kindKey) throws Exception {
        cursorTo(tileX, tileY);
        // The count is read before the keys, so the wait sees this build and not an earlier one.
        final int before = GameCanvas.placedTowers;
        press(FIRE);
        press(kindKey);
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.placedTowers > before;
            }
        }, 5000);
    }

    /** Waits until the music player is playing. */
    static javax.microedition.media.Player playing() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                Object p = get("musicPlayer");
                return p != null && ((javax.microedition.media.Player) p).getState() == javax.microedition.media.Player.STARTED;
            }
        }, 3000);
        return (javax.microedition.media.Player) get("musicPlayer");
    }

    static int state() throws Exception {
        return getInt("screenState");
    }

    /** Presses and releases a key, then lets the game loop run a few frames. */
    static void press(int code) throws Exception {
        GameCanvas g = CMidlet.gameScreen;
        g.keyPress_m(code);
        // The release waits for the loop to run with the key held. Without it, a press and release
        // inside one frame could go unseen.
        frames(3);
        g.keyReleas_m(code);
        frames(2);
    }

    /** Waits until the game loop has painted n more frames (animFrame stands still in the pause menu). */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            int before = getInt("animFrame");
            // Each frame is waited for at most max(30, 4 × frameMillis) ms, which is 30 ms at
            // frameMillis 4. When animFrame stands still, frames(n) simply times out after about n
            // × 30 ms without an error.
            long end = System.currentTimeMillis() + Math.max(30, 4 * LevelData.frameMillis);
            while (getInt("animFrame") == before && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The condition is checked once more after the deadline, so a change during the last sleep
     * still counts. On a timeout this returns false, and callers that need success must assert it.
     */
    static boolean waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(5);
        }
        return c.holds();
    }

    /**
     * The error names the state actually reached.
     */
    static void waitState(final int s, long millis) throws Exception {
        if (!waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state() == s;
            }
        }, millis)) {
            throw new AssertionError("state " + s + " not reached, at " + state());
        }
    }
}
