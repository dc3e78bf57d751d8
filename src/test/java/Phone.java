import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts RagSword in MicroEmulator's headless phone and drives it as the phone does. */
class Phone {
    final MIDlet midlet;
    final Class<?> game;

    Phone() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "RagSword"});
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        sync();
    }

    /** Sends the keys as the phone does, '0'..'9', '*' and '#', one by one. */
    Phone keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(c);
            sync();
        }
        return this;
    }

    /** Waits until the event queue has passed this point. */
    void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        for (int i = 0; !done.await(10, TimeUnit.MILLISECONDS); i++) {
            if (!running())
                return;
            if (i > 1000)
                throw new AssertionError("the phone's event queue is stuck");
        }
    }

    /** Lets n frames of the game loop run. */
    void frames(int n) throws Exception {
        for (int i = 0; i <= n; i++)
            sync();
    }

    Object get(String name) throws Exception {
        return field(name).get(null);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Calls a method of the game's canvas, as the game itself would. */
    Object call(String name, Object... args) throws Exception {
        Field gc = midlet.getClass().getDeclaredField("gc");
        gc.setAccessible(true);
        Object canvas = gc.get(null);
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    private Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
