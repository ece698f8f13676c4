/*
 * Plays whole battles through key presses on a new game. Play.lowestDice is set before the canvas
 * is built, so turn order, damage and drops come out the same on every run. Helpers wait on the
 * canvas's static battleState and its banner fields: fightOn presses select each turn until state
 * 13, and bannersUntilField records each banner that opens until the game leaves GAME_BATTLE. The
 * '0' then '7' cheat sequence brings every enemy to -1 hp, which gives a quick win. Tests then
 * check banners, hp, experience, drops, specials, the battle menu and the '#' toggle.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Battles from a new game, with the dice at their lowest so each one goes the same way. */
public class BattleTest {
    Play play;
    Hero hero;
    Hero[] slots;

    @Before
    public void setUp() throws Exception {
        // This is set before new Play() so the rolls made while the game starts are already fixed
        // too.
        Play.lowestDice();
        play = new Play();
        play.newGame();
        hero = XuanyuanGameCanvas.party[0];
        slots = XuanyuanGameCanvas.battleSlots;
    }

    @After
    public void tearDown() throws Exception {
        play.close();
    }

    /** Collects the banners of a battle's end until the field is back. */
    List<String> bannersUntilField() {
        final List<String> seen = new ArrayList<String>();
        // The check runs on every poll, so it catches each banner as it changes and only ever adds
        // to seen.
        play.until("the field", new Play.Check() {
            String lastText;
            int lastOffset;

            public boolean ok() {
                String text = play.game.bannerText;
                int offset = play.game.bannerOffset;
                // a new banner opens from offset 0, even with the same text
                if (text != null && (!text.equals(lastText) || offset == 0 && lastOffset > 0)) {
                    seen.add(text);
                }
                lastText = text;
                lastOffset = offset;
                // The wait ends as soon as the game leaves the battle state, so banners shown
                // after the field returns are not collected.
                return play.game.gameState != XuanyuanGameCanvas.GAME_BATTLE;
            }
        });
        return seen;
    }

    /** Select on every turn until the battle is decided. */
    void fightOn() throws Exception {
        // State 13 marks a decided battle. Each round waits for a turn, selects, and then waits
        // for state 1, 2 or 13 before going round again.
        while (XuanyuanGameCanvas.battleState != 13) {
            play.untilTurn();
            play.press(Play.FIRE);
            play.until("the turn to end", new Play.Check() {
                public boolean ok() {
                    int s = XuanyuanGameCanvas.battleState;
                    // States 1 and 2 are the turns the tests wait on: aimStrikeAndTheEnemysTurn
                    // takes 1 as the party's turn and loops until 2.
                    return s == 1 || s == 2 || s == 13;
                }
            });
        }
    }

    void fellTheEnemies() throws Exception {
        // The '0' then '7' key sequence sets every enemy's hp to -1, as
        // poundTogglesThePromptAndTheCheatKeys checks.
        play.press('0');
        play.press('7');
        play.press(Play.FIRE);
    }

    @Test(timeout = 60000)
    public void aimStrikeAndTheEnemysTurn() throws Exception {
        play.toRandomBattle();
        assertEquals(1, XuanyuanGameCanvas.battleState);   // the party is faster
        // The target cursor starts on slot 2, the first enemy slot. DOWN moves it to 3 and UP
        // brings it back.
        assertEquals(2, ((Byte) play.get("targetSlot")).intValue());
        play.press(Play.DOWN);
        assertEquals(3, ((Byte) play.get("targetSlot")).intValue());
        play.press(Play.UP);
        assertEquals(2, ((Byte) play.get("targetSlot")).intValue());
        assertEquals(0xdc2828, play.pixel(25 + 23, 111));   // hp bar: 20 of 25 is 24 px
        play.press(Play.FIRE);
        play.untilTurn();
        // The first strike leaves the enemy in slot 2 with 4 hp.
        assertEquals(4, slots[2].hp);
        // Selecting keeps passing party turns until the enemy's turn (state 2) comes up.
        while (XuanyuanGameCanvas.battleState != 2) {
            play.press(Play.FIRE);
            play.untilTurn();
        }
        play.press(Play.FIRE);
        play.untilTurn();
        // The enemy's hit takes the hero from 20 to 19 hp. The bar is then shorter, so the pixel
        // that was red before is no longer red.
        assertEquals(19, hero.hp);
        assertNotEquals(0xdc2828, play.pixel(25 + 23, 111));
    }

    @Test(timeout = 60000)
    public void victoryDropsAHerbAndLevelsUp() throws Exception {
        // At 98 experience, the 20 won below comes to 118. That is one level, with 118 - 99 = 19
        // left over.
        hero.experience = 98;
        play.toRandomBattle();
        fellTheEnemies();
        List<String> banners = bannersUntilField();
        assertEquals("[胜利, 获得碧幽草, 获得碧幽草, 云生获得20经验升级]", banners.subList(0, 4).toString());
        assertEquals(XuanyuanGameCanvas.GAME_FIELD, play.game.gameState);
        assertEquals(5, play.game.herbAmount(1));   // three from the start, two dropped
        assertEquals(2, hero.level);
        assertEquals(19, hero.experience);
        // The level-up raises maxHp to 30 and fills hp to match.
        assertEquals(30, hero.maxHp);
        assertEquals(30, hero.hp);
        assertEquals(5, hero.strength);
        // The battle slots are cleared once the field returns.
        assertNull(slots[2]);
    }

    @Test(timeout = 60000)
    public void defeatInARandomBattleEndsTheGame() throws Exception {
        hero.hp = 1;
        play.toRandomBattle();
        fightOn();
        // With 1 hp, the hero falls to the first enemy hit, and the loss banner shows before the
        // game-over screen.
        assertEquals("失败", play.game.bannerText);
        play.untilState(XuanyuanGameCanvas.GAME_OVER);
        assertEquals("游戏结束", play.game.bannerText);
        play.untilState(XuanyuanGameCanvas.GAME_TITLE);
    }

    @Test(timeout = 60000)
    public void winningTheScriptedBattleRunsItsAfterWinEntry() throws Exception {
        play.choose(1);
        play.untilState(XuanyuanGameCanvas.GAME_BATTLE);
        // Talker option 1 starts a scripted battle, not a random one, and that decides which
        // after-battle entry runs.
        assertTrue(play.game.scriptedBattle);
        play.untilTurn();
        fellTheEnemies();
        assertEquals("胜利", bannersUntilField().get(0));
        // Mode 5 is the talk box, which shows the entry's first line.
        play.untilMode(5);
        assertEquals("好身手!", play.game.talkLines[0]);
        play.press(Play.FIRE);
        play.untilField();
    }

    @Test(timeout = 60000)
    public void losingTheScriptedBattleRunsItsAfterLossEntry() throws Exception {
        hero.hp = 1;
        play.choose(1);
        play.untilState(XuanyuanGameCanvas.GAME_BATTLE);
        fightOn();
        assertEquals("失败", play.game.bannerText);
        play.untilMode(5);
        assertEquals("还需多加历练。", play.game.talkLines[0]);
        // This after-loss entry sets the hero to 10 hp and lifts the fallen flag.
        assertEquals(10, hero.hp);
        assertFalse(hero.fallen);
        play.press(Play.FIRE);
        play.untilField();
    }

    @Test(timeout = 60000)
    public void theFallenGetUpWith5HpAfterALostScriptedBattle() throws Exception {
        hero.hp = 1;
        play.game.spawnBattle(1, 2, 99, 99, 8, 8);   // command 22 whose after-loss entry heals nobody
        fightOn();
        play.untilMode(5);
        // With no healing in the entry, a fallen member still gets up with 5 hp.
        assertEquals(5, hero.hp);
        assertFalse(hero.fallen);
    }

    void special() throws Exception {
        hero.specialGauge = 100000;   // the special gauge is full
        play.toRandomBattle();
        assertTrue(play.game.specialReady);
        // Key '1' starts the special at once, because specialReady is already set.
        play.press('1');
    }

    void untilSpecialDone() {
        play.until("the special to end", new Play.Check() {
            public boolean ok() {
                // The gauge drops to 0 only when the special finishes, so this marks its end.
                return hero.specialGauge == 0;
            }
        });
    }

    @Test(timeout = 60000)
    public void specialSkill1HitsTheChosenEnemy() throws Exception {
        special();
        // Skill 1 needs a target, so the battle moves to state 10 for choosing one.
        assertEquals(10, XuanyuanGameCanvas.battleState);   // choose its target
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        untilSpecialDone();
        // Only the chosen enemy in slot 3 is hit, down to -10. Slot 2 stays at 5.
        assertEquals(5, slots[2].hp);
        assertEquals(-10, slots[3].hp);
    }

    @Test(timeout = 60000)
    public void specialSkill2HitsAllEnemies() throws Exception {
        hero.specialSkill = 2;
        special();
        untilSpecialDone();
        // Skill 2 hits each enemy for the same amount, taking both to -7.
        assertEquals(-7, slots[2].hp);
        assertEquals(-7, slots[3].hp);
    }

    @Test(timeout = 60000)
    public void specialSkill2PassesAnEmptyEnemySlot() throws Exception {
        hero.specialSkill = 2;
        hero.specialGauge = 100000;
        play.game.spawnBattle(99, 1, 99, 99, 8, 9);   // command 22 leaving slot 2 empty
        play.untilTurn();
        play.press('1');
        untilSpecialDone();
        // An empty slot 2 is passed over, and slot 3 still takes the hit.
        assertEquals(-7, slots[3].hp);
    }

    @Test(timeout = 60000)
    public void specialSkill3HealsTheChosenAlly() throws Exception {
        hero.specialSkill = 3;
        hero.hp = 5;
        special();
        assertEquals(10, XuanyuanGameCanvas.battleState);
        // Skill 3 also asks for a target in state 10, but here the cursor chooses an ally: FIRE
        // takes the hero.
        play.press(Play.FIRE);
        play.until("the skill's name", new Play.Check() {
            public boolean ok() {
                return "治愈".equals(play.game.bannerText);
            }
        });
        untilSpecialDone();
        // The heal takes the hero from 5 to 15 hp.
        assertEquals(15, hero.hp);
    }

    @Test(timeout = 60000)
    public void specialWithNoSkillEquipped() throws Exception {
        hero.specialSkill = 0;
        special();
        // With no skill equipped, the special only shows this banner.
        assertEquals("无技能!", play.game.bannerText);
        play.untilTurn();
        assertEquals(1, XuanyuanGameCanvas.battleState);
        // The turn goes back to the party (state 1) and the full gauge is not spent.
        assertEquals(100000, hero.specialGauge);
    }

    @Test(timeout = 60000)
    public void theBattleMenu() throws Exception {
        play.toRandomBattle();
        play.press(Play.SOFT_LEFT);
        // The battle menu has no 保存: save is only in the pause menu.
        assertArrayEquals(new String[] { "属性", "帮助", "退出" }, play.game.menuItems);
        play.press(Play.FIRE);
        assertEquals(XuanyuanGameCanvas.GAME_STATUS, play.game.gameState);
        play.press(Play.SOFT_RIGHT);
        // SOFT_RIGHT from status or help goes back to the battle, not to a menu.
        assertEquals(XuanyuanGameCanvas.GAME_BATTLE, play.game.gameState);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals(XuanyuanGameCanvas.GAME_HELP, play.game.gameState);
        play.press(Play.SOFT_RIGHT);
        assertEquals(XuanyuanGameCanvas.GAME_BATTLE, play.game.gameState);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals(7, XuanyuanGameCanvas.battleState);   // 是否退出
        play.press(Play.SOFT_LEFT);
        assertEquals(XuanyuanGameCanvas.GAME_TITLE, play.game.gameState);
        // Quitting through 是 clears the party, so the title starts from nothing.
        assertNull(XuanyuanGameCanvas.party[0]);
    }

    @Test(timeout = 60000)
    public void poundTogglesThePromptAndTheCheatKeys() throws Exception {
        hero.hp = 3;
        play.toRandomBattle();
        play.press('#');
        // '#' hides the HUD, and pressing it again shows it.
        assertFalse(play.game.hudVisible);
        play.press('#');
        assertTrue(play.game.hudVisible);
        play.press('0');
        play.press('9');
        // '0' then '9' restores the hero to the full 25 hp.
        assertEquals(25, hero.hp);
        play.press('0');
        play.press('7');
        assertEquals(-1, slots[2].hp);
        assertEquals(-1, slots[3].hp);
    }
}
