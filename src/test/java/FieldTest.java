/*
 * Plays a new game on the field with Play's movement and wait helpers. Tests step the player tile
 * by tile and wait on the canvas's mode or game state. They then read the player's tile position,
 * map tiles, actors, globals and the party. Map 1 holds the talker, the walker, the stone, a
 * battle tile and a door to map 2, and map 2 holds the tile path to the end.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A new game on the field: map 1 and its scripts, map 2 and the end. */
public class FieldTest {
    Play play;

    @Before
    public void setUp() throws Exception {
        play = new Play();
        play.newGame();
    }

    @After
    public void tearDown() throws Exception {
        play.close();
    }

    byte tile(int layer, int x, int y) {
        // mapData is indexed as layer, then x, then y.
        return ((byte[][][]) play.get("mapData"))[layer][x][y];
    }

    @Test(timeout = 60000)
    public void newGameCreatesThePartyAndReachesMap1() throws Exception {
        assertEquals(1, ((Byte) play.get("currentMap")).intValue());
        Hero hero = XuanyuanGameCanvas.party[0];
        assertEquals("云生", hero.name);
        // The hero's head image is loaded along with the name and skills.
        assertNotNull(hero.headImage);
        assertEquals(1, hero.specialSkill);
        assertEquals(4, hero.skillCount);
        assertEquals(3, play.game.herbCount);   // placeholder row and two herbs
        assertEquals(2, play.tileX());
        assertEquals(2, play.tileY());
        assertEquals(0x1e1ec8, play.pixel(32 + 8, 32 + 8));   // the player's blank sprite npc_0
    }

    @Test(timeout = 60000)
    public void wallsStopTheWalkAndTheViewFollows() throws Exception {
        play.step(Play.UP);
        play.step(Play.UP);   // the door in the top wall
        // The first UP reaches row 1. The door tile above stops the second step, because a door is
        // opened with FIRE, not walked onto.
        assertEquals(1, play.tileY());
        for (int i = 0; i < 8; i++) {
            play.step(Play.RIGHT);
        }
        play.step(Play.RIGHT);   // the east wall
        // Eight steps right reach x 10, and the ninth is refused by the east wall.
        assertEquals(10, play.tileX());
        assertEquals(64, play.game.cameraX);   // as far as a 12-tile map scrolls
    }

    @Test(timeout = 60000)
    public void theTalkersJoinOption() throws Exception {
        play.choose(0);
        play.untilMode(5);
        // Option 0 makes the talker the second party member.
        assertEquals("青霜", XuanyuanGameCanvas.party[1].name);
        play.press(Play.FIRE);
        play.untilField();
    }

    @Test(timeout = 60000)
    public void theTalkersGoodbyeReturnsControl() throws Exception {
        play.choose(2);
        play.untilMode(5);
        assertEquals("后会有期。", play.game.talkLines[0]);
        play.press(Play.FIRE);
        play.untilField();
        // Option 2 adds nobody to the party.
        assertNull(XuanyuanGameCanvas.party[1]);
        play.step(Play.DOWN);
        // The next step moves the player, which shows that control was given back after the talk.
        assertEquals(3, play.tileY());
    }

    @Test(timeout = 60000)
    public void theWalkerWalksByScript() throws Exception {
        Actor walker = XuanyuanGameCanvas.mapActors[2];
        // The walker's pixel position is its tile times 16: tile 9, 8, facing direction 3.
        assertEquals(9 * 16, walker.getX());
        assertEquals(8 * 16, walker.getY());
        assertEquals(3, walker.direction);
    }

    @Test(timeout = 60000)
    public void theStoneShowsItsBannerChangesItsTileAndFiresOnce() throws Exception {
        play.step(Play.DOWN);
        play.step(Play.DOWN);
        play.step(Play.DOWN);   // onto the stone: the step is undone and its entry runs
        play.untilMode(11);
        assertEquals("地上有块松动的石板", play.game.bannerText);
        play.untilField();
        // The step onto the stone is taken back, so the player stays on row 4.
        assertEquals(4, play.tileY());
        // The stone's entry changes the layer-0 tile at 2,5 to 5.
        assertEquals(5, tile(0, 2, 5));
        // The global "stone" records that the entry has run.
        assertEquals(Integer.valueOf(1), play.game.globalVars.get("stone"));
        play.step(Play.DOWN);
        assertEquals(5, play.tileY());
        // The second step onto the stone goes through, and the mode stays 4 because the entry does
        // not run again.
        assertEquals(4, play.mode());
    }

    @Test(timeout = 60000)
    public void aBattleTileStartsARandomBattle() throws Exception {
        play.step(Play.DOWN);
        play.step(Play.DOWN);
        play.step(Play.RIGHT);
        play.untilState(XuanyuanGameCanvas.GAME_BATTLE);
        assertFalse(play.game.scriptedBattle);
        // A random battle from this tile puts an enemy of kind 1 in slot 2.
        assertEquals(1, XuanyuanGameCanvas.battleSlots[2].kind);
    }

    @Test(timeout = 60000)
    public void theDoorLeadsToMap2AndBack() throws Exception {
        play.step(Play.UP);
        // FIRE below the door takes the player to map 2 at 2,1.
        play.press(Play.FIRE);
        play.untilField();
        assertEquals(2, ((Byte) play.get("currentMap")).intValue());
        assertEquals(2, play.tileX());
        assertEquals(1, play.tileY());
        // On map 2, the door back is the tile just above the arrival tile, so FIRE alone returns
        // the player to map 1 on row 2.
        play.press(Play.FIRE);   // the door back, just above
        play.untilField();
        assertEquals(1, ((Byte) play.get("currentMap")).intValue());
        assertEquals(2, play.tileY());
    }

    @Test(timeout = 60000)
    public void theEndShowsTheGameOverThenTheTitle() throws Exception {
        play.step(Play.UP);
        play.press(Play.FIRE);
        play.untilField();
        play.step(Play.DOWN);
        for (int i = 0; i < 4; i++) {
            play.step(Play.RIGHT);
        }
        play.untilState(XuanyuanGameCanvas.GAME_OVER);
        assertEquals("游戏结束", play.game.bannerText);
        // The game-over path clears the party before the title comes back.
        assertNull(XuanyuanGameCanvas.party[0]);
        play.untilState(XuanyuanGameCanvas.GAME_TITLE);
    }
}
