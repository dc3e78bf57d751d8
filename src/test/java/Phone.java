import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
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
        // An in-memory record store gives every Phone an empty store, with no save or options left
        // by an earlier test.
        Headless.main(new String[] {"--rms", "memory", "RagSword"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // GameCanvas is loaded through the MIDlet's class loader, since a class of the same name
        // from the test's loader would be a different class.
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        pause();
        await(reached);
    }

    /** Sends the keys as the phone does, '0'..'9', '*' and '#', one by one, a frame before each. */
    Phone keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // MIDP key codes for '0'..'9', '*' and '#' are their character codes.
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(c);
            frames(1);
        }
        return this;
    }

    /**
     * Lets n frames of the game loop run. Between them the phone's event queue is held by a
     * waiting event, so the test reads and sets the game's state between two frames.
     */
    Phone frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // The old semaphore is kept, because pause() replaces it with the next frame's one.
            Semaphore held = hold;
            // The next holding event is queued before the current one is released, so the queue
            // stops again after one frame.
            pause();
            held.release();
            await(reached);
        }
        return this;
    }

    private Semaphore hold;
    private CountDownLatch reached;

    /** Queues an event that holds the event queue until the next frames() call. */
    private void pause() {
        // Locals are captured, so a later pause() cannot swap what this event waits on.
        Semaphore held = hold = new Semaphore(0);
        CountDownLatch at = reached = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            at.countDown();
            held.acquireUninterruptibly();
        });
    }

    private void await(CountDownLatch latch) throws Exception {
        // Polls every 10 ms so that an ended MIDlet returns at once rather than hanging; about 10
        // s gives up.
        for (int i = 0; !latch.await(10, TimeUnit.MILLISECONDS); i++) {
            if (!running())
                return;
            if (i > 1000)
                throw new AssertionError("the phone's event queue is stuck");
        }
    }

    /** Past the two logos and the title, to the title menu. */
    static Phone menu() throws Exception {
        return new Phone().keys("555");
    }

    /** NEW GAME from the title menu: a new character in the village, at the quest talk. */
    static Phone newGame() throws Exception {
        return menu().keys("11");
    }

    /** Pages through the village talk (each box opens over five frames) until it ends. */
    Phone talk() throws Exception {
        for (int i = 0; i < 100 && num("current") == 2 && num("mode") == 0; i++) {
            frames(5);
            keys("5");
        }
        return this;
    }

    /** Closes the field's message box, which takes keys once it has been open 500 ms. */
    Phone closeBox() throws Exception {
        frames(5);
        set("messageTime", 1L);
        return keys("5");
    }

    /** From the village menu into the field, past the quest box, with no monster on screen. */
    Phone field() throws Exception {
        keys("5");
        if (num("mode") == 2)
            closeBox();
        noMonsters();
        return this;
    }

    void noMonsters() throws Exception {
        java.util.Arrays.fill((int[]) get("monsterAction"), -1);
    }

    Object get(String name) throws Exception {
        // The game's fields are static, so they are read with no instance.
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
        // The first method with this name and argument count is called; overloads with the same
        // count are not told apart.
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    boolean running() {
        // Once the MIDlet has ended, the bridge no longer reports it as current.
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    private Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
