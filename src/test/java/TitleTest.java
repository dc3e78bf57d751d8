/*
 * Tests the title sequence and each title menu entry, numbered 1 to 5, by key presses on a fresh
 * phone. menu() gets past the logos and title with three presses of 5. Menus are compared with
 * assertSame, because nowMenu points at an entry of the menus array itself.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
    /** Two logos, the blinking title, then the menu. */
    @Test
    public void logosLeadToTitleAndMenu() throws Exception {
        Phone p = new Phone();
        assertEquals(0, p.num("current"));
        // The first 5 keeps screen 0 but sets mode 1, for the second logo; the next 5 reaches the
        // title, screen 1, mode 0.
        p.keys("5");
        assertEquals(0, p.num("current"));
        assertEquals(1, p.num("mode"));
        p.keys("5");
        assertEquals(1, p.num("current"));
        assertEquals(0, p.num("mode"));
        p.keys("#");
        assertEquals(1, p.num("mode"));
        assertSame(((String[][]) p.get("menus"))[0], p.get("nowMenu"));
    }

    @Test
    public void newGameConfirmStartsACharacterOrCancels() throws Exception {
        // '1' moves menu_cursor to 1, and '2' cancels back to 0 without leaving the title.
        Phone p = Phone.menu().keys("1");
        assertEquals(1, p.num("menu_cursor"));
        p.keys("2");
        assertEquals(0, p.num("menu_cursor"));
        assertEquals(1, p.num("current"));

        p.keys("11");
        assertEquals(2, p.num("current"));
        assertEquals(1, p.num("LEVEL"));
        assertEquals(500, p.num("ZENY"));
        assertEquals(24, p.num("STATUS_POINT"));
        byte[] have = (byte[]) p.get("item_have");
        assertEquals(3, have[0]);
        assertEquals(1, have[1]);
        assertEquals(40, p.num("HP"));
        // 50 is 10 for each of the three item 0 units plus 20. Buying a fourth unit in the village
        // raises it to 60.
        assertEquals(10 * 3 + 20, p.num("WEIGHT"));
    }

    @Test
    public void loadGameReadsTheSaveOrStartsANewCharacter() throws Exception {
        // With nothing loaded, LOAD GAME gives the same values as a new character.
        Phone p = Phone.menu().keys("2");
        assertEquals(2, p.num("current"));
        assertEquals(1, p.num("LEVEL"));
        assertEquals(500, p.num("ZENY"));

        p = Phone.menu();
        // LEVEL is zeroed after save, so the 5 read back after LOAD GAME can only come from the
        // record store.
        p.set("LEVEL", (short) 5);
        p.set("ZENY", 1234);
        p.call("save");
        p.set("LEVEL", (short) 0);
        p.keys("2");
        assertEquals(2, p.num("current"));
        assertEquals(5, p.num("LEVEL"));
        assertEquals(1234, p.num("ZENY"));
    }

    @Test
    public void helpPagesForwardAndBack() throws Exception {
        Phone p = Phone.menu().keys("3");
        String[][] menus = (String[][]) p.get("menus");
        assertSame(menus[4], p.get("nowMenu"));
        // '*' on the first help page stays there. Twenty-five '#' presses stop at menus[23], so
        // paging is clamped at menus[4] and menus[23] rather than wrapping.
        p.keys("*");
        assertSame(menus[4], p.get("nowMenu"));
        p.keys("#");
        assertSame(menus[5], p.get("nowMenu"));
        for (int i = 0; i < 25; i++)
            p.keys("#");
        assertSame(menus[23], p.get("nowMenu"));
        p.keys("*");
        assertSame(menus[22], p.get("nowMenu"));
        p.keys("0");
        assertSame(menus[0], p.get("nowMenu"));
        assertEquals(0, p.num("menu_cursor"));
    }

    @Test
    public void optionsFlipAndAreKeptInTheRecordStore() throws Exception {
        Phone p = Phone.menu().keys("4");
        // Kept before the flips, this array shows that the labels are rewritten in place.
        String[] options = ((String[][]) p.get("menus"))[1];
        p.keys("1");
        assertFalse((Boolean) p.get("isSound"));
        assertEquals("1.SOUND-OFF", options[0]);
        p.keys("2");
        assertFalse((Boolean) p.get("isSpeedFast"));
        assertEquals("2.SPEED-SLOW", options[1]);

        p.set("isSound", true);
        p.set("isSpeedFast", true);
        // loadOption reads false back for both flags, so each flip was written to the record
        // store.
        p.call("loadOption");
        assertFalse((Boolean) p.get("isSound"));
        assertFalse((Boolean) p.get("isSpeedFast"));

        // Flipping both again brings back the ON and FAST labels, and '3' leaves the options.
        p.keys("12");
        assertEquals("1.SOUND-ON", options[0]);
        assertEquals("2.SPEED-FAST", options[1]);
        p.keys("3");
        assertEquals(0, p.num("menu_cursor"));
    }

    @Test
    public void aboutReturnsAndExitEndsTheMidlet() throws Exception {
        Phone p = Phone.menu().keys("5");
        assertSame(((String[][]) p.get("menus"))[2], p.get("nowMenu"));
        // '9' leaves About and returns to the top menu (cursor 0), and '6' ends the MIDlet.
        p.keys("9");
        assertEquals(0, p.num("menu_cursor"));
        assertTrue(p.running());
        p.keys("6");
        assertFalse(p.running());
    }
}
