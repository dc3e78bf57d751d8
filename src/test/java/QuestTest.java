/*
 * Tests the quest chain, which advances each time the player returns to the village through the
 * field's exit tile and then pages through the talk that follows. fieldAndBack needs a phone in
 * the village menu and leaves it back in the village. questState moves from 1 (taken) to 2 (done)
 * to 3 (rewarded), and questNo moves to the next quest only once LEVEL allows it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuestTest {
    /** Into the field and straight back through the exit tile, which runs the village's quest check. */
    static Phone fieldAndBack(Phone p) throws Exception {
        // Walking right from the field's start reaches the exit tile, which sets current back to
        // 2.
        p.field();
        FieldTest.walk(p, "6", () -> p.num("current") == 2);
        return p;
    }

    @Test
    public void rewardThenNextQuestOnceTheLevelAllows() throws Exception {
        Phone p = Phone.newGame().talk();
        fieldAndBack(p).talk();
        assertEquals(1, p.num("questState"));

        byte[] have = (byte[]) p.get("item_have");
        // Twenty of item 4 fulfil the first quest; the check takes them all, leaving 0.
        have[4] = 20;
        fieldAndBack(p);
        assertEquals(2, p.num("questState"));
        assertEquals(0, have[4]);
        p.talk();
        assertEquals(3, p.num("questState"));
        assertEquals(1, p.num("mode"));

        // Another round trip at level 1 leaves questNo at 0; after LEVEL is set to 8, the next
        // round trip starts quest 1 with state 0.
        fieldAndBack(p).talk();
        assertEquals(0, p.num("questNo"));

        p.set("LEVEL", (short) 8);
        fieldAndBack(p);
        assertEquals(1, p.num("questNo"));
        assertEquals(0, p.num("questState"));
        p.talk();
        assertEquals(1, p.num("questState"));

        p.field();
        // A kill of monster kind 4 counts toward quest 1. Setting the count to 30 lets the next
        // exit complete the quest.
        FieldTest.monster(p, 4, 0);
        FieldTest.kill(p);
        assertEquals(1, p.num("questKillCount"));
        p.set("questKillCount", 30);
        if (p.num("mode") == 2)
            p.closeBox();
        p.noMonsters();
        p.set("plY", 64);
        FieldTest.walk(p, "6", () -> p.num("current") == 2);
        assertEquals(2, p.num("questState"));
        assertEquals(0, ((byte[]) p.get("SKILLS"))[1]);
    }

    @Test
    public void lastQuestEndsInTheCreditsAndEndsTheMidlet() throws Exception {
        Phone p = Phone.newGame().talk();
        // Quest 5 with 10 kills finishes the last quest, and the talk that follows switches to
        // screen 4. Frames then run until the MIDlet is gone; await returns early at that point
        // instead of failing.
        p.set("questNo", 5);
        p.set("questKillCount", 10);
        fieldAndBack(p).talk();
        assertEquals(4, p.num("current"));
        for (int i = 0; i < 5000 && p.running(); i++)
            p.frames(1);
        assertFalse(p.running());
    }
}
