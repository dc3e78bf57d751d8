/*
 * Tests the game's sound singleton through reflection: play with a track number, then read
 * nowPlaying, nextPlaying and isPlay. Each test gets a fresh phone in load, so the singleton and
 * the game's flags start over. event calls the PlayerListener callback directly, as the phone
 * would when a player stops or reaches its end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** SOUND's rules, with SOUND loaded by the running MIDlet's class loader and its MMAPI players. */
public class SoundTest {
    Phone phone;
    Class<?> type;
    Object sound;

    @Before
    public void load() throws Exception {
        phone = new Phone();
        // Going through the MIDlet's class loader gives the same SOUND class the game uses; the
        // same name loaded by another loader would be a separate class with its own statics.
        type = Class.forName("SOUND", true, phone.midlet.getClass().getClassLoader());
        Method instance = type.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        sound = instance.invoke(null);
    }

    void play(int track) throws Exception {
        Method play = type.getDeclaredMethod("play", int.class);
        play.setAccessible(true);
        play.invoke(sound, track);
    }

    Object get(String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(sound);
    }

    int now() throws Exception {
        return (Integer) get("nowPlaying");
    }

    /** The phone's player event for the track that plays now. */
    void event(String event) throws Exception {
        // Indexes the player array with nowPlaying, so it may only be called while a track plays;
        // -1 would be out of range.
        Player player = ((Player[]) get("player"))[now()];
        ((javax.microedition.media.PlayerListener) sound).playerUpdate(player, event, null);
    }

    @Test
    public void missNeverPlaysAndMusicDropsOtherSounds() throws Exception {
        // Track 7 never starts. Music on track 1 neither gives way to effects 2 and 6 nor queues
        // them.
        play(7);
        assertEquals(-1, now());
        assertFalse((Boolean) get("isPlay"));
        play(1);
        assertEquals(1, now());
        assertTrue((Boolean) get("isPlay"));
        play(2);
        play(6);
        assertEquals(1, now());
        assertEquals(-1, get("nextPlaying"));
    }

    @Test
    public void levelUpDuringAnEffectWaitsForItsEnd() throws Exception {
        play(2);
        assertEquals(2, now());
        // While effect 2 plays, track 6 waits in nextPlaying. The "stopped" event starts it and
        // clears the queue, and "endOfMedia" leaves nothing playing.
        play(6);
        assertEquals(2, now());
        assertEquals(6, get("nextPlaying"));
        event("stopped");
        assertEquals(6, now());
        assertEquals(-1, get("nextPlaying"));
        event("endOfMedia");
        assertEquals(-1, now());
        assertFalse((Boolean) get("isPlay"));
        play(2);
        assertEquals(2, now());
        assertEquals(Player.STARTED, ((Player[]) get("player"))[2].getState());
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        // isSound is a field of the game canvas, which phone.set writes. When it is false, play
        // does nothing.
        phone.set("isSound", false);
        play(0);
        assertEquals(-1, now());
        assertFalse((Boolean) get("isPlay"));
    }
}
