/*
 * start boots the MIDlet once per JVM and keeps its GameScreen in a static field for all tests.
 * press and show pass work to the game thread and wait for it or lock against it. scene, state and
 * get read private fields by reflection. Nothing here resets game state between tests.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless mode and drives its GameScreen the way
 * the phone does: keys go into GameScreen's queue and its game thread hands them to the scene.
 */
final class Phone {
    static GameScreen screen;

    /** The menu states seen from the start until the main menu. */
    static final List<TransitionMap> startStates = new ArrayList<>();

    static synchronized GameScreen start() throws Exception {
        if (screen == null) {
            // With the system class loader the MIDlet's classes are the ones the tests compile
            // against, so static fields such as Battlefield.coins are shared.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "UrbanTactics"});
            await(() -> {
                Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                screen = current instanceof GameScreen ? (GameScreen)current : null;
                return screen != null;
            }, 5000);
            // Polls every 20 ms, so a start state shorter than that can be missing from
            // startStates.
            await(() -> {
                final TransitionMap state = state(scene());
                if (!startStates.contains(state)) {
                    startStates.add(state);
                }
                return state == MenuScreen.stateMenu;
            }, 10000);
        }
        return screen;
    }

    /** Presses a key and waits until the game thread has handled it and run its update. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        final Object queue = get(screen, "inputQueue");
        await(() -> {
            synchronized (queue) {
                // keyPressed only queues the key; equal indices, read under the queue's lock, mean
                // the game thread has taken every queued key.
                return (Integer)get(screen, "inputReadIndex") == (Integer)get(screen, "inputWriteIndex");
            }
        }, 5000);
    }

    /** Makes a scene current between two steps of the game thread. */
    static void show(ImageScene scene) throws Exception {
        synchronized (get(screen, "inputQueue")) {
            screen.setScene(scene);
        }
    }

    static ImageScene scene() {
        return (ImageScene)get(screen, "currentScene");
    }

    static TransitionMap state(Object scene) {
        return ((StateMachine)get(scene, "stateMachine")).getState();
    }

    static void await(BooleanSupplier condition, long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        // The condition is tried before the clock, so one already true never times out.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object object, String name) {
        // Walks up the superclasses so inherited private fields are found; a name that no class
        // declares ends in IllegalStateException.
        for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
            try {
                final Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (ReflectiveOperationException e) {
                if (c.getSuperclass() == null) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
