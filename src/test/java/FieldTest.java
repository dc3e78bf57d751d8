/*
 * Drives the game's field through the Phone helper, reading and writing the canvas's static fields
 * by name between two held frames. Each test starts a new character, pages through the village
 * talk and enters the field with every monster slot set to -1. The helpers build on that start:
 * monster plants one monster beside the player, kill attacks until that monster's action turns -1,
 * and walk repeats a direction key until a condition holds. A fresh Phone per test keeps game
 * state from leaking between tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FieldTest {
    /**
     * The calls must run in this order: field presses 5 from the village menu, which is only
     * reached once talk has paged to its end.
     */
    static Phone field() throws Exception {
        return Phone.newGame().talk().field();
    }

    /** Walks until the condition holds, pressing the key again whenever the player stops. */
    static void walk(Phone p, String key, java.util.concurrent.Callable<Boolean> until) throws Exception {
        // The condition is checked before every frame, and the 200-frame cap turns a condition
        // that never holds into the assertion failure below instead of a hang.
        for (int i = 0; i < 200 && !until.call(); i++) {
            // Action 1 is what a direction press sets (asserted below), so the key is pressed
            // again only when the walk has stopped and the player is still on screen 3; after a
            // screen change no further key is sent.
            if (p.num("action") != 1 && p.num("current") == 3)
                p.keys(key);
            p.frames(1);
        }
        assertTrue(until.call());
    }

    @Test
    public void walkingCrossesScreensAndAnExitReturnsToTheVillage() throws Exception {
        Phone p = field();
        assertEquals(3, p.num("current"));
        assertEquals(2, p.num("MAPX"));
        assertEquals(64, p.num("plX"));
        p.keys("4");
        assertEquals(1, p.num("action"));
        assertEquals(0, p.num("dir"));
        // Walking left drops MAPX from 2 to 1, which crosses the screen's left edge.
        walk(p, "4", () -> p.num("MAPX") == 1);
        // A second press of the same key stops the walk (action 0). plX above its start of 64
        // shows the player entered the new screen from its right side.
        p.keys("4");
        assertEquals(0, p.num("action"));
        assertTrue(p.num("plX") > 64);
        // Clears any monsters on the new screen so the walk back meets nothing.
        p.noMonsters();
        walk(p, "6", () -> p.num("current") == 2);
        assertEquals(2, p.num("MAPX"));
        assertEquals(0, p.num("mode"));
    }

    @Test
    public void idlePlayerRecoversHp() throws Exception {
        Phone p = field();
        // HP is a short and healCurrent a long, so the values are boxed in those exact types;
        // Field.set rejects an Integer for a short field.
        p.set("HP", (short) 30);
        p.set("healCurrent", 0L);
        int x = p.num("plX"), y = p.num("plY");
        // Stops at the first HP change, or after 40 frames.
        for (int i = 0; i < 40 && p.num("HP") == 30; i++)
            p.frames(1);
        // Recovery adds exactly 1 HP (30 to 31) and sets action 9, and the unchanged plX and plY
        // show that no movement happened.
        assertEquals(9, p.num("action"));
        assertEquals(31, p.num("HP"));
        assertEquals(x, p.num("plX"));
        assertEquals(y, p.num("plY"));
    }

    /** Puts monster 0 of the given kind beside the player, alone on the screen. */
    static void monster(Phone p, int kind, int hp) throws Exception {
        // noMonsters sets every slot to -1 first, so slot 0 is the only live monster; the writes
        // below go straight into the game's arrays, because get returns the array object itself.
        p.noMonsters();
        ((int[]) p.get("monsterNo"))[0] = kind;
        ((int[]) p.get("monsterHp"))[0] = hp;
        ((int[]) p.get("monsterX"))[0] = p.num("plX") + 8;
        ((int[]) p.get("monsterY"))[0] = p.num("plY");
        ((int[]) p.get("monsterAction"))[0] = 0;
    }

    static void kill(Phone p) throws Exception {
        // A monster action of -1 means no live monster, the same value noMonsters writes. Each
        // round closes an open message box (mode 2) first, so that the 5 key attacks instead of
        // going to the box.
        for (int i = 0; i < 100 && ((int[]) p.get("monsterAction"))[0] != -1; i++) {
            if (p.num("mode") == 2)
                p.closeBox();
            p.keys("5").frames(3);
        }
        assertEquals(-1, ((int[]) p.get("monsterAction"))[0]);
    }

    @Test
    public void killsGiveZenyAndExpAndLevelUp() throws Exception {
        Phone p = field();
        // With 0 HP one hit kills. The 503 ZENY checked below is the new character's 500 plus 3
        // from this kill.
        monster(p, 0, 0);
        kill(p);
        assertEquals(503, p.num("ZENY"));
        assertEquals(1, p.num("EXP"));

        // EXP is written as an Integer, unlike HP. Starting at 9, the next kill reaches the
        // level-up: LEVEL becomes 2 and EXP goes back to 0.
        p.set("EXP", 9);
        // Low HP makes the check below meaningful: the level-up sets HP to 45, above the new
        // character's 40, and raises STATUS_POINT from 24 to 25.
        p.set("HP", (short) 5);
        monster(p, 0, 0);
        kill(p);
        assertEquals(2, p.num("LEVEL"));
        assertEquals(0, p.num("EXP"));
        assertEquals(25, p.num("STATUS_POINT"));
        assertEquals(1, p.num("SKILL_POINT"));
        assertEquals(45, p.num("HP"));
    }

    @Test
    public void deathSendsThePlayerHomeWithHalfHpAndSp() throws Exception {
        Phone p = field();
        p.set("HP", (short) 1);
        // Each frame plants a fresh monster of kind 1 in action 2 beside the player, until the
        // player's action becomes 8. With HP at 1, one hit is enough.
        for (int i = 0; i < 100 && p.num("action") != 8; i++) {
            monster(p, 1, 40);
            ((int[]) p.get("monsterAction"))[0] = 2;
            p.frames(1);
        }
        assertEquals(0, p.num("HP"));
        p.noMonsters();
        // After 8 frames the player is back in the village with HP 20 and SP 5, half of the
        // starting 40 HP and 10 SP.
        p.frames(8);
        assertEquals(2, p.num("current"));
        assertEquals(20, p.num("HP"));
        assertEquals(5, p.num("SP"));
    }

    @Test
    public void shortcutSkillCostsSpOrSaysNotEnough() throws Exception {
        Phone p = field();
        ((byte[]) p.get("SKILLS"))[1] = 3;
        ((byte[]) p.get("slots"))[0] = 2;
        // Shortcut slot 0, fired by '*', holds 2, and the skill at index 1 has level 3; the first
        // use takes SP from 10 to 4.
        p.keys("*");
        assertEquals(10, p.num("action"));
        assertEquals(10 - 6, p.num("SP"));
        p.frames(8);
        // A second use with 4 SP, below the cost of 6, opens a message box (mode 2) and leaves SP
        // unchanged.
        p.keys("*");
        assertEquals(2, p.num("mode"));
        assertEquals("Not enough SP!", new String((char[]) p.get("triggerText")));
        assertEquals(4, p.num("SP"));
    }

    @Test
    public void fieldMenuTabsStatusSkillEquipItemAndSystem() throws Exception {
        Phone p = field();
        p.keys("#");
        assertEquals(1, p.num("mode"));
        // '4' from tab 0 wraps to tab 4 and '6' wraps back, so the menu has five tabs, 0 through
        // 4.
        p.keys("4");
        assertEquals(4, p.num("nowMenus"));
        p.keys("6");
        assertEquals(0, p.num("nowMenus"));

        // '8' moves the cursor down and '5' spends one status point: 24 becomes 23 and VIT becomes
        // 2.
        p.keys("85");
        assertEquals(2, p.num("VIT"));
        assertEquals(23, p.num("STATUS_POINT"));

        byte[] skills = (byte[]) p.get("SKILLS");
        skills[1] = 0;
        p.set("SKILL_POINT", (byte) 1);
        // Moves to the skill tab and spends the single skill point set above; '*' then assigns
        // that skill to shortcut slot 0.
        p.keys("685");
        assertEquals(1, skills[1]);
        assertEquals(0, p.num("SKILL_POINT"));
        p.keys("*");
        assertEquals(2, ((byte[]) p.get("slots"))[0]);

        ((byte[]) p.get("item_have"))[8] = 1;
        int attack = (Integer) p.call("getAtk");
        // On the equip tab, confirming equips the item planted at index 8, and nowArm[0] reads 9.
        // Confirming again unequips it (0) and restores the attack value from before.
        p.keys("65");
        assertEquals(9, ((byte[]) p.get("nowArm"))[0]);
        assertTrue((Integer) p.call("getAtk") > attack);
        p.keys("5");
        assertEquals(0, ((byte[]) p.get("nowArm"))[0]);
        assertEquals(attack, p.call("getAtk"));

        p.set("HP", (short) 20);
        // On the item tab, confirming uses item 0: the count drops from 2 to... rather from 3 to
        // 2, and HP rises from 20 to 40.
        p.keys("65");
        assertEquals(2, ((byte[]) p.get("item_have"))[0]);
        assertEquals(40, p.num("HP"));

        // On the system tab, confirming opens a box. load then reads back ZENY 500 and VIT 2, the
        // values in place when the box opened, so that confirm saved the game.
        p.keys("65");
        assertEquals(2, p.num("mode"));
        p.set("ZENY", 1);
        p.call("load");
        assertEquals(500, p.num("ZENY"));
        assertEquals(2, p.num("VIT"));
        // Closing the box returns to the menu (mode 1), and '0' leaves it.
        p.closeBox();
        assertEquals(1, p.num("mode"));
        p.keys("0");
        assertEquals(0, p.num("mode"));
    }
}
