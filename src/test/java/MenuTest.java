/*
 * Drives the pause menu, the status screen, save and continue, help and quit through key presses.
 * The helpers start a game, add the talker as a second member and open a pause or status row.
 * snapshot turns both party members, the herb table and the player's place into one string. The
 * save-and-continue test compares that string, and a copy of the globals, from before leaving to
 * the title against the same after continuing. Play gives each test a fresh canvas, and MenuTest
 * reads the record store named xuanyuanDB.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The pause menu, the status screen, save and continue, help and the way back to the title. */
public class MenuTest {
    Play play;
    Hero hero;

    @Before
    public void setUp() throws Exception {
        play = new Play();
    }

    @After
    public void tearDown() throws Exception {
        play.close();
    }

    void start() throws Exception {
        play.newGame();
        // Holds the first party member, which the later assertions read.
        hero = XuanyuanGameCanvas.party[0];
    }

    /** The talker's 同行: a second member joins. */
    void join() throws Exception {
        play.choose(0);
        play.untilMode(5);
        play.press(Play.FIRE);
        play.untilField();
    }

    /** The pause menu, then its item n (0 属性, 1 保存, 2 帮助, 3 退出). */
    void pause(int n) throws Exception {
        play.press(Play.SOFT_LEFT);
        for (int i = 0; i < n; i++) {
            play.press(Play.DOWN);
        }
        play.press(Play.FIRE);
    }

    void statusRow(int row) throws Exception {
        pause(0);
        // Each DOWN moves the status view one row: 0 member, 1 equipment, 2 skill, 3 herbs, going
        // by the tests that use it.
        for (int i = 0; i < row; i++) {
            play.press(Play.DOWN);
        }
    }

    @Test(timeout = 60000)
    public void thePauseMenuOpensWrapsAndCloses() throws Exception {
        start();
        play.press(Play.SOFT_LEFT);
        assertEquals(XuanyuanGameCanvas.GAME_PAUSE_MENU, play.game.gameState);
        assertArrayEquals(new String[] { "属性", "保存", "帮助", "退出" }, play.game.menuItems);
        play.press(Play.UP);
        // UP from the first item wraps to the last, index 3, and DOWN wraps back to 0.
        assertEquals(3, play.game.menuCursor);
        play.press(Play.DOWN);
        assertEquals(0, play.game.menuCursor);
        play.press(Play.SOFT_RIGHT);
        assertEquals(XuanyuanGameCanvas.GAME_FIELD, play.game.gameState);
    }

    @Test(timeout = 60000)
    public void statusShowsEachMemberAndTheEquipmentPages() throws Exception {
        start();
        join();
        statusRow(0);
        assertEquals(XuanyuanGameCanvas.GAME_STATUS, play.game.gameState);
        assertEquals("状态良好", play.game.statusText);   // 20 of 25 hp
        play.press(Play.RIGHT);
        // RIGHT on the member row shows the next member, who has a different status text.
        assertEquals(1, play.game.statusSlot);
        assertEquals("嗷呜~", play.game.statusText);
        play.press(Play.LEFT);
        assertEquals(0, play.game.statusSlot);
        play.press(Play.DOWN);
        assertEquals(" 伤害 5", play.game.statusText);   // weapon 随心
        play.press(Play.RIGHT);
        assertEquals(" 体力 5", play.game.statusText);   // armour 护甲
        play.press(Play.RIGHT);
        assertEquals(" 敏捷 1", play.game.statusText);   // accessory 蓝光
        play.press(Play.LEFT);
        // RIGHT twice reached the third equipment page, and LEFT goes back one, to page 1.
        assertEquals(1, play.game.statusPage);
        play.press(Play.SOFT_RIGHT);
        assertEquals(XuanyuanGameCanvas.GAME_PAUSE_MENU, play.game.gameState);
    }

    @Test(timeout = 60000)
    public void statusPreviewsAndEquipsASkill() throws Exception {
        start();
        statusRow(2);
        play.press(Play.RIGHT);   // the learned skills: 0 (none), 1, 2, 3
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        assertEquals(1, hero.specialSkill);
        // The skill row shows the previewed skill but does not equip it until FIRE.
        assertEquals(" 对敌  全体  体力 -12", play.game.statusText);
        play.press(Play.FIRE);
        assertEquals(2, hero.specialSkill);
    }

    @Test(timeout = 60000)
    public void statusUsesHerbsOnTheShownMember() throws Exception {
        start();
        statusRow(3);
        play.press(Play.FIRE);   // row 0 is the placeholder: nothing to use
        // The placeholder row 0 gives nothing, so the herb count stays at 3.
        assertEquals(3, play.game.herbAmount(1));
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        // Herb 1 restores the hero to full hp and leaves 2 of that herb.
        assertEquals(25, hero.hp);
        assertEquals(2, play.game.herbAmount(1));
        play.press(Play.RIGHT);
        play.press(Play.FIRE);   // the last 龙舌火: its row leaves the list
        assertEquals(14, hero.strength);
        assertEquals(2, play.game.herbCount);
        // Using the last 龙舌火 drops herbCount from 3 to 2, and the cursor moves to the row before
        // it.
        assertEquals(1, play.game.herbSlot);
    }

    @Test(timeout = 60000)
    public void statusFromBattleFlipsPagesButKeepsTheSkill() throws Exception {
        start();
        Play.lowestDice();   // two slow enemies: the party has the first turn
        play.toRandomBattle();
        play.press(Play.SOFT_LEFT);
        play.press(Play.FIRE);
        // canChange is false during a battle: pages can still be flipped, but nothing can be
        // changed.
        assertFalse(play.game.canChange);
        play.press(Play.DOWN);
        play.press(Play.RIGHT);
        assertEquals(1, play.game.statusPage);
        play.press(Play.LEFT);
        assertEquals(0, play.game.statusPage);
        play.press(Play.DOWN);
        play.press(Play.RIGHT);
        play.press(Play.LEFT);
        play.press(Play.FIRE);
        // FIRE on the skill row is ignored in battle, so the equipped skill stays 1.
        assertEquals(-1, play.game.skillSlot);
        assertEquals(1, hero.specialSkill);
        play.press(Play.SOFT_RIGHT);
        assertEquals(XuanyuanGameCanvas.GAME_BATTLE, play.game.gameState);
    }

    @Test(timeout = 60000)
    public void saveWritesTheRecord() throws Exception {
        start();
        pause(1);
        assertEquals(XuanyuanGameCanvas.GAME_SAVING, play.game.gameState);
        play.until("保存成功", new Play.Check() {
            public boolean ok() {
                // A timer over 40 means the save screen has run long enough for its write to be
                // done.
                return play.game.stateTimer > 40;
            }
        });
        RecordStore store = RecordStore.openRecordStore("xuanyuanDB", false);
        // One save gives one record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        play.untilState(XuanyuanGameCanvas.GAME_FIELD);
    }

    String snapshot() {
        StringBuffer s = new StringBuffer();
        // This reads party[1], so the second member has to be added with join before it is called.
        for (int i = 0; i < 2; i++) {
            Hero h = XuanyuanGameCanvas.party[i];
            s.append(h.name).append(' ').append(h.rank).append(' ').append(h.skinId).append(' ').append(h.hp)
                    .append(' ').append(h.level).append(' ').append(h.strength).append(' ').append(h.agility)
                    .append(' ').append(h.intelligence).append(' ').append(h.maxDamage).append(' ').append(h.maxHp)
                    .append(" items ").append(h.specialSkill).append(h.heldItem).append(h.weapon).append(h.armour)
                    .append(h.accessory).append(" xp ").append(h.experience).append(" skills");
            for (int k = 0; k < h.skillCount; k++) {
                s.append(' ').append(h.skillIds[k]);
            }
            s.append('\n');
        }
        s.append("herbs");
        // Every herb row counts, the placeholder row too, as id x amount.
        for (int k = 0; k < play.game.herbCount; k++) {
            s.append(' ').append(play.game.herbTable[k][0]).append('x').append(play.game.herbTable[k][1]);
        }
        s.append("\nmap ").append(play.get("currentMap")).append(" at ").append(play.tileX()).append(',')
                .append(play.tileY()).append(" facing ").append(play.player().direction);
        return s.toString();
    }

    @Test(timeout = 90000)
    public void continueBringsBackWhatWasSaved() throws Exception {
        start();
        join();
        play.step(Play.LEFT);
        play.step(Play.LEFT);
        play.step(Play.DOWN);
        play.step(Play.DOWN);
        play.step(Play.DOWN);   // onto the stone: sets the global "stone"
        play.untilField();
        statusRow(3);
        play.press(Play.RIGHT);
        play.press(Play.FIRE);   // a herb
        play.press(Play.SOFT_RIGHT);
        play.press(Play.DOWN);
        play.press(Play.FIRE);   // 保存
        play.untilState(XuanyuanGameCanvas.GAME_FIELD);
        String saved = snapshot();
        // A copy, because the live table is compared again after continue.
        Hashtable vars = (Hashtable) play.game.globalVars.clone();
        pause(3);
        play.press(Play.SOFT_LEFT);   // 是: back to the title
        play.press(Play.FIRE);
        play.press(Play.DOWN);
        // With a save in the store, 继续 becomes the second title item, at cursor 1.
        assertEquals(1, play.game.menuCursor);   // 继续 is offered now
        play.press(Play.FIRE);
        play.untilField();
        assertEquals(saved, snapshot());
        assertEquals(vars, play.game.globalVars);
        // After one herb was used: placeholder 0x0, two of herb 1 and one of herb 4.
        assertTrue(saved, saved.contains("herbs 0x0 1x2 4x1"));
        // The place is the row before the stone, where the stone entry left the player, facing 1.
        assertTrue(saved, saved.contains("map 1 at 2,4 facing 1"));
    }

    @Test(timeout = 60000)
    public void helpFromTheMainMenuAndThePauseMenu() throws Exception {
        play.toMainMenu();
        // With no save, 继续 is not offered, so a single DOWN reaches 帮助.
        play.press(Play.DOWN);   // 继续 is skipped without a save
        play.press(Play.FIRE);
        assertEquals(XuanyuanGameCanvas.GAME_HELP, play.game.gameState);
        assertEquals("简介", play.game.helpPages[play.game.helpIndex][0]);
        play.press(Play.RIGHT);
        assertEquals("操作", play.game.helpPages[play.game.helpIndex][0]);
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        // Four pages wrap: two more RIGHT presses from the second page land on page 0, and LEFT
        // from there goes to the last, 关于.
        assertEquals(0, play.game.helpIndex);
        play.press(Play.LEFT);
        assertEquals("关于", play.game.helpPages[play.game.helpIndex][0]);
        play.press(Play.SOFT_RIGHT);
        assertEquals(XuanyuanGameCanvas.GAME_MENU, play.game.gameState);
        // From 帮助, UP skips the missing 继续 and lands on 开始.
        play.press(Play.UP);   // 继续 is skipped again
        play.press(Play.FIRE);   // 开始
        play.untilField();
        pause(2);
        assertEquals(XuanyuanGameCanvas.GAME_HELP, play.game.gameState);
        play.press(Play.SOFT_RIGHT);
        assertEquals(XuanyuanGameCanvas.GAME_PAUSE_MENU, play.game.gameState);
    }

    @Test(timeout = 60000)
    public void quitAsksThenReturnsToTheTitleOrTheField() throws Exception {
        start();
        pause(3);
        assertEquals(XuanyuanGameCanvas.GAME_CONFIRM, play.game.gameState);
        play.press(Play.SOFT_RIGHT);   // 否
        // 否 goes back to the field, not to the pause menu.
        assertEquals(XuanyuanGameCanvas.GAME_FIELD, play.game.gameState);
        pause(3);
        play.press(Play.SOFT_LEFT);    // 是
        assertEquals(XuanyuanGameCanvas.GAME_TITLE, play.game.gameState);
        assertNull(XuanyuanGameCanvas.party[0]);
    }
}
