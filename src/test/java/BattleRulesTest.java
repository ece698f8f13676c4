/*
 * Calls single battle and level rules directly on the canvas instead of playing through them.
 * setUp clears the six static battle slots, and each test fills only the slots it needs. Tests
 * then either set named fields through play.set or write into the static party. Because those
 * arrays are shared by every test, a slot left over from an earlier test would change turn order
 * and targeting here.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Battle and script rules called on the running canvas while it waits on its splash and title. */
public class BattleRulesTest {
    Play play;
    Hero[] slots;

    @Before
    public void setUp() throws Exception {
        play = new Play();
        slots = XuanyuanGameCanvas.battleSlots;
        // battleSlots is static and outlives each Play, so every test starts from six empty slots.
        for (int i = 0; i < 6; i++) {
            slots[i] = null;
        }
    }

    @After
    public void tearDown() throws Exception {
        play.close();
    }

    @Test(timeout = 60000)
    public void fightersOfEqualSpeedFillTheirGaugesAlike() throws Exception {
        Hero member = new Hero("a", 0);
        Hero enemy = new Hero("b", 2);
        assertEquals(member.turnRate, enemy.turnRate);
        slots[0] = member;
        slots[2] = enemy;
        // A threshold of three of the member's steps, with both fighters equally fast, means one
        // advanceTurn has to visit each of them three times before anyone's gauge is full.
        play.set("turnThreshold", Integer.valueOf(3 * member.turnRate));
        // A cap far above 3 × specialRate keeps the special gauge from being clipped, so the
        // assertion below can compare it exactly.
        play.set("specialCap", Integer.valueOf(1000));
        play.set("activeSlot", Byte.valueOf((byte) -1));
        play.game.advanceTurn();
        // Both gauges fill on the same visit, and slot 0 is the one that gets the turn.
        assertEquals(0, ((Byte) play.get("activeSlot")).intValue());
        assertEquals(3 * enemy.turnRate, enemy.turnGauge);   // visited as often as the member
        assertEquals(3 * member.specialRate, member.specialGauge);
    }

    @Test(timeout = 60000)
    public void targetsSkipFallenAndEmptySlotsAndWrap() throws Exception {
        slots[2] = new Hero("b", 2);
        slots[3] = new Hero("c", 3);
        slots[5] = new Hero("d", 5);
        slots[3].fallen = true;
        // From slot 2, the search skips fallen slot 3 and empty slot 4 to reach 5. From 5 it wraps
        // past the end back to 2, and prevEnemy does the same in the other direction.
        assertEquals(5, play.game.nextEnemy(2));
        assertEquals(2, play.game.nextEnemy(5));
        assertEquals(5, play.game.prevEnemy(2));
        assertEquals(2, play.game.prevEnemy(5));
    }

    @Test(timeout = 60000)
    public void randomBattlesDrawFromAllFourScriptedEnemies() throws Exception {
        play.game.setDropTable((byte) 1, (byte) 3, (byte) 2, (byte) 3, (byte) 3, (byte) 3, (byte) 4, (byte) 1);
        // The fourth scripted enemy has to show up in the table, here at index 9.
        assertEquals(4, play.game.dropTable[9]);
    }

    @Test(timeout = 60000)
    public void changingTheWeaponSwapsItsBonus() throws Exception {
        Hero hero = new Hero("a", 0);   // damage 1
        XuanyuanGameCanvas.party[0] = hero;
        play.game.modifyStat((byte) 0, (byte) 14, (byte) 1, false);   // 随心: damage +5
        play.game.modifyStat((byte) 0, (byte) 14, (byte) 2, false);   // 快意: damage +4
        // The old weapon's +5 is taken off before the new +4 is added: 1 + 4 = 5, not 1 + 5 + 4 =
        // 10.
        assertEquals(5, hero.maxDamage);
    }

    @Test(timeout = 60000)
    public void experienceRaisesTheLevelUpTo17() throws Exception {
        Hero hero = new Hero("a", 0);
        XuanyuanGameCanvas.party[0] = hero;
        hero.experience = 90;
        hero.battleExp = 14;
        // Adding 14 to 90 gives 104, which passes the level-up point, and the 5 above 99 carries
        // over.
        play.game.addExpToSlot(0);
        assertEquals(2, hero.level);
        assertEquals(5, hero.experience);   // the excess is kept
        assertEquals(15, hero.maxHp);
        hero.level = 17;
        hero.hp = 1;
        hero.experience = 98;
        // At level 17 the level stays put and experience stops at 99, while hp still rises from 1
        // to 6.
        play.game.addExpToSlot(0);
        assertEquals(17, hero.level);
        assertEquals(99, hero.experience);
        assertEquals(6, hero.hp);
    }
}
