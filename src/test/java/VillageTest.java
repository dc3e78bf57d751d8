/*
 * Tests the village after NEW GAME: the quest talk, the wrapping menu cursor, the store, the trade
 * shop and the kafra service. Each key string moves the cursor and confirms, and the tests read
 * the game's fields after each step. Prices come out as worked numbers: 40 ZENY to buy item 0 and
 * 20 to sell it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class VillageTest {
    @Test
    public void questTalkPagesThenMenuCursorWraps() throws Exception {
        Phone p = Phone.newGame();
        assertEquals(0, p.num("mode"));
        // A 5 pressed before the first box has finished opening leaves triggerNo at 0; after five
        // frames the next 5 pages on to 1.
        p.keys("5");
        assertEquals(0, p.num("triggerNo"));
        p.frames(5).keys("5");
        assertEquals(1, p.num("triggerNo"));
        p.talk();
        assertEquals(1, p.num("mode"));
        assertEquals(1, p.num("questState"));
        assertEquals(0, p.num("vill_cursor"));
        // One '4' moves the cursor from 0 to 1, and three more wrap it back to 0, so there are
        // four entries. '6' from 0 wraps to 3.
        p.keys("4");
        assertEquals(1, p.num("vill_cursor"));
        p.keys("444");
        assertEquals(0, p.num("vill_cursor"));
        p.keys("6");
        assertEquals(3, p.num("vill_cursor"));
    }

    @Test
    public void storeBuysWithinZenyAndTradeShopSellsAtHalf() throws Exception {
        Phone p = Phone.newGame().talk().keys("445");
        assertEquals(2, p.num("vill_isSub"));
        byte[] have = (byte[]) p.get("item_have");
        // Buying item 0 costs 40 ZENY (500 to 460) and adds 10 WEIGHT.
        p.keys("5");
        assertEquals(460, p.num("ZENY"));
        assertEquals(4, have[0]);
        assertEquals(60, p.num("WEIGHT"));
        // With only 49 ZENY, the purchase of item 1 is refused, and both the count and the ZENY
        // stay the same.
        p.keys("8");
        p.set("ZENY", 49);
        p.keys("5");
        assertEquals(1, have[1]);
        assertEquals(49, p.num("ZENY"));
        p.keys("0");
        assertEquals(0, p.num("vill_isSub"));

        p.keys("45");
        assertEquals(1, p.num("vill_isSub"));
        // Selling one item 0 gives 20 ZENY, half of its price of 40, and takes 10 WEIGHT back off.
        p.keys("5");
        assertEquals(49 + 20, p.num("ZENY"));
        assertEquals(3, have[0]);
        assertEquals(50, p.num("WEIGHT"));
        p.keys("0");
        assertEquals(0, p.num("vill_isSub"));
    }

    @Test
    public void kafraSavesLoadsAndFlipsOptions() throws Exception {
        Phone p = Phone.newGame().talk().keys("4445");
        assertEquals(3, p.num("vill_isSub"));
        p.keys("5");
        assertEquals(0, p.num("mode"));
        p.talk();
        assertEquals(3, p.num("vill_isSub"));
        // ZENY 7 marks the current state; loading through kafra entry 5 restores the saved 500.
        p.set("ZENY", 7);
        p.keys("85");
        assertEquals(5, p.num("kaplaCursor"));
        p.keys("1");
        assertEquals(500, p.num("ZENY"));
        // Reopening kafra resets kaplaCursor to 0.
        p.talk().keys("4445");
        assertEquals(0, p.num("kaplaCursor"));

        // The sound and speed options flip on each confirm; the second 5 turns speed back to fast.
        p.keys("885");
        assertFalse((Boolean) p.get("isSound"));
        p.keys("85");
        assertFalse((Boolean) p.get("isSpeedFast"));
        p.keys("5");
        assertTrue((Boolean) p.get("isSpeedFast"));
        p.keys("0");
        assertEquals(0, p.num("vill_isSub"));
    }
}
