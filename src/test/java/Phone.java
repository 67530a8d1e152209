/*
 * Starts the emulator headless once per JVM, with an in-memory record store and the built classes,
 * and hands the tests the game screen together with reflective access to classes in the MIDlet's
 * class loader. Keys go through the emulator display, with waits that poll the game's fields. get,
 * set and call reach private members by name, climbing the superclasses for fields. Every wait
 * fails its test after ten seconds.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * The real MIDlet in the emulator, started once per JVM. The game's classes live in the MIDlet
 * class loader, so they are reached by reflection.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The game screen, taken once the current displayable is a GameScreen and shared by every
     * later test in the JVM.
     */
    private static Object game;

    /**
     * synchronized so that two callers cannot both find game null and start the emulator twice.
     */
    static synchronized Object game() {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/racer.jad", "--appclasspath", "target/classes", "Asphalt3D"});
            waitFor("the game screen", () -> display().getCurrent() != null && display().getCurrent().getClass().getName().equals("GameScreen"));
            game = display().getCurrent();
        }

        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * A key tap, once the game takes keys again, then two frames for it to act.
     */
    static void key(int code) {
        key(code, 0);
    }

    /**
     * A key held for some milliseconds, as a finger presses it.
     */
    static void key(int code, long held) {
        // A press is sent only once inputDelay reads 0; otherwise the key could reach the game
        // while that counter is still running.
        waitFor("input", () -> ((Integer) get("inputDelay")).intValue() == 0);
        display().keyPressed(code);
        sleep(held);
        display().keyReleased(code);
        sleep(200);
    }

    static int state() {
        return ((Short) get("state")).intValue();
    }

    static void waitState(int state) {
        waitFor("state " + state + " (now " + state() + ")", () -> state() == state);
    }

    static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        // Polls every 20 ms. The assertion is checked only while the condition is false, so a
        // condition that turns true at the deadline still passes.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); sleep(20)) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException exception) {
            throw new RuntimeException(exception);
        }
    }

    static Class<?> type(String name) {
        try {
            // Passing true for initialisation runs the class's static initialisers before the
            // class is returned.
            return Class.forName(name, true, game().getClass().getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * A field of the game screen, or of another object or class of the game.
     */
    static Object get(String name) {
        return get(game(), name);
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException exception) {
            throw new RuntimeException(exception);
        }
    }

    static void set(String name, Object value) {
        set(game(), name, value);
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException exception) {
            throw new RuntimeException(exception);
        }
    }

    private static Field field(Object owner, String name) {
        // Starts at the class itself when owner is a Class, for static fields, and climbs
        // superclasses until one declares the name. The nearest declaration wins, so a field of a
        // subclass hides a parent's field of the same name.
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException exception) {
                if (c.getSuperclass() == null) {
                    throw new RuntimeException(exception);
                }
            }
        }
    }

    /**
     * Calls a method by name and argument count, on an object or, for a static one, a class.
     */
    static Object call(Object owner, String name, Object... args) {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();

        // Matches by name and argument count only, so among overloads of the same count, whichever
        // getDeclaredMethods lists first is invoked. Inherited methods are not searched.
        for (Method method : c.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(owner instanceof Class ? null : owner, args);
                } catch (ReflectiveOperationException exception) {
                    // An exception thrown inside the invoked method is rethrown as the cause,
                    // without the reflection wrapper.
                    throw new RuntimeException(exception.getCause() != null ? exception.getCause() : exception);
                }
            }
        }

        throw new IllegalArgumentException(name);
    }

    static String text(int id) {
        // Reads from table 0, the table the game shows its texts from.
        return (String) call(type("StringTable"), "get", 0, id);
    }
}
