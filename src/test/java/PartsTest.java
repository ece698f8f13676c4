/*
 * Tests Hero's skill list, stat caps and gauge rates, and Utils' split, little-endian readInt and
 * randomInt. These run on plain objects with no canvas. The last test swaps Utils.random for a
 * stub, and tearDown puts back a new Random so the other tests get real rolls.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Random;
import org.junit.After;
import org.junit.Test;

/** Edge rules of Hero and Utils that the jobs rest on but do not reach with the shipped data. */
public class PartsTest {
    @After
    public void tearDown() {
        // Utils.random is static, so the stub from rollsReachBothEnds would otherwise reach the
        // tests after it.
        Utils.random = new Random();
    }

    @Test
    public void skillListIgnoresDuplicatesAndCyclesPositions() {
        Hero hero = new Hero("a", 0);   // learns skill 0
        hero.addSkill(3);
        hero.addSkill(3);
        // The second addSkill(3) is ignored, leaving skills 0 and 3.
        assertEquals(2, hero.skillCount);
        // Stepping forward from the last position wraps to 0, and stepping back from 0 wraps to 1.
        assertEquals(0, hero.cycleSkill(1, true));
        assertEquals(1, hero.cycleSkill(0, false));
    }

    @Test
    public void statsAreCappedAndTheGaugeRatesDerived() {
        Hero hero = new Hero("a", 0);
        hero.maxHp = 120;
        hero.hp = 100;
        hero.strength = 120;
        hero.clampStats();
        assertEquals(95, hero.maxHp);
        // maxHp is capped at 95 and hp is held to it. Strength is capped at 99.
        assertEquals(95, hero.hp);
        assertEquals(99, hero.strength);
        hero.agility = 30;
        hero.level = 5;
        hero.intelligence = 9;
        hero.recompute();
        // Agility 30, level 5 and intelligence 9 give a turnRate of 35 and a specialRate of 12.
        assertEquals(35, hero.turnRate);
        assertEquals(12, hero.specialRate);
    }

    @Test
    public void splitKeepsEmptyOptions() {
        // Empty fields are kept, even a trailing one, so option positions do not shift.
        assertArrayEquals(new String[] { "a", "", "b", "" }, Utils.split("a||b|", '|'));
    }

    @Test
    public void scriptOffsetsAreLittleEndian() {
        // Bytes 0x34 then 0x12 give 0x1234, and 0x10, 0x27, 0, 0 give 0x2710, which is 10000.
        assertEquals(0x1234, new Utils().readInt(new ByteArrayInputStream(new byte[] { 0x34, 0x12 }), 2));
        assertEquals(10000, new Utils().readInt(new ByteArrayInputStream(new byte[] { 0x10, 0x27, 0, 0 }), 4));
        // A 2-byte value with its high bit set stays positive: 0x8000 is 32768.
        assertEquals(32768, new Utils().readInt(new ByteArrayInputStream(new byte[] { 0, (byte) 0x80 }), 2));
        // Four bytes of 0xFF fill the whole int and read as -1.
        assertEquals(-1, new Utils().readInt(new ByteArrayInputStream(new byte[] { -1, -1, -1, -1 }), 4));
    }

    @Test
    public void rollsReachBothEnds() {
        // The stub's return value sits in an array so the test can change it after the anonymous
        // class is made.
        final int[] next = { 5 };
        Utils.random = new Random() {
            public int nextInt() {
                return next[0];
            }
        };
        // A raw roll of 5 gives the top of the range, 6, and -6 gives the bottom, 1.
        assertEquals(6, Utils.randomInt(1, 6));
        next[0] = -6;
        assertEquals(1, Utils.randomInt(1, 6));
    }
}
