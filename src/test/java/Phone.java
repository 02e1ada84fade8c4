import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Starts FlyMeMidlet in MicroEmulator's headless phone, as the README's start command does, and
 * plays it through its key and pointer handlers. The splash flags are static, so each test class
 * runs in its own JVM and boots once.
 */
final class Phone {
    static GameCanvas game;
    /** The splash states (screen 6) seen while booting, in order. */
    static final List<Integer> splashStates = new ArrayList<Integer>();

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Boots to the sound prompt, answers it with the given soft key, or with a tap in that
     * corner, and waits for the main menu.
     */
    static void boot(int softKey, boolean tap) throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "FlyMeMidlet"});
        waitUntil("the sound prompt", new Condition() {
            public boolean holds() {
                return FlyMeMidlet.display != null && FlyMeMidlet.display.getCurrent() instanceof GameCanvas2;
            }
        });
        Thread.sleep(2500);
        GameCanvas2 splash = (GameCanvas2) FlyMeMidlet.display.getCurrent();
        if (tap) {
            splash.pointerPressed(softKey == -6 ? 5 : 235, 315);
        } else {
            splash.keyPressed(softKey);
        }
        game = FlyMeMidlet.gameCanvas;
        long end = System.currentTimeMillis() + 90000;
        while (!(get("screenState") == 2 && get("state") == 23)) {
            if (get("screenState") == 6 && (splashStates.isEmpty()
                    || splashStates.get(splashStates.size() - 1) != get("state"))) {
                splashStates.add(get("state"));
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no main menu; splash states " + splashStates);
            }
            Thread.sleep(5);
        }
    }

    static Object value(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int get(String name) throws Exception {
        return ((Number) value(game, name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) value(game, name)).booleanValue();
    }

    static void set(String name, Object to) throws Exception {
        set(game, name, to);
    }

    static void set(Object owner, String name, Object to) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, to);
    }

    static void press(int key) throws Exception {
        game.keyPressed(key);
        game.keyReleased(key);
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Exception {
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        Thread.sleep(120);
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void waitForState(final int screen, final int state) throws Exception {
        waitUntil("screen " + screen + " state " + state, new Condition() {
            public boolean holds() throws Exception {
                return get("screenState") == screen && get("state") == state;
            }
        });
    }

    /** Steps the main menu to an item with the right key. */
    static void menuTo(int item) throws Exception {
        for (int i = 0; i < 8 && get("menuIndex") != item; i++) {
            press(-4);
        }
    }

    /** From the main menu: new game, the first character, the controls hint, stage 1. */
    static void newGameToStage() throws Exception {
        menuTo(0);
        press(-6);
        if (get("state") == 31) {
            press(-6);
        }
        press(-6);
        press(-6);
        waitForState(3, 33);
    }

    /** In a stage: the pause menu's second row, its prompt's left soft key, the main menu. */
    static void returnToMenu() throws Exception {
        press(-6);
        press(-2);
        press(-6);
        press(-6);
        waitForState(2, 23);
    }
}
