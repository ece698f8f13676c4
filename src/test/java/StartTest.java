/*
 * Checks the start-up path through splash, title and main menu, and quitting from the menu. Each
 * test builds its own Play, and tearDown closes it so the game thread ends and the dice are reset
 * before the next test runs.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    Play play;

    @After
    public void tearDown() throws Exception {
        play.close();
    }

    @Test(timeout = 60000)
    public void splashThenTitleThenMainMenu() throws Exception {
        play = new Play();
        assertEquals(XuanyuanGameCanvas.GAME_SPLASH, play.game.gameState);
        play.untilState(XuanyuanGameCanvas.GAME_TITLE);
        assertEquals(0x781e1e, play.pixel(64, 64));   // the title picture l.png, drawn through the display
        play.press(Play.FIRE);
        assertEquals(XuanyuanGameCanvas.GAME_MENU, play.game.gameState);
        assertArrayEquals(new String[] { "开始", "继续", "帮助", "退出" }, play.game.menuItems);
    }

    @Test(timeout = 60000)
    public void quitFromTheMainMenuEndsTheMidlet() throws Exception {
        play = new Play();
        play.toMainMenu();
        play.press(Play.DOWN);   // 继续 is skipped without a save
        play.press(Play.DOWN);
        // Two DOWN presses reach 退出 at 3 because 继续 is skipped: 0 to 2, then 2 to 3.
        assertEquals(3, play.game.menuCursor);
        play.press(Play.FIRE);
        Thread thread = (Thread) play.get("gameThread");
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNotSame(play.main, MIDletBridge.getCurrentMIDlet());
    }
}
