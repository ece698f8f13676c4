/*
 * Drives the game from the test thread: it builds the MIDlet through the MicroEmu helpers, then
 * steers and inspects the running canvas while the game thread keeps drawing frames. Every wait
 * goes through until, which polls a Check and fails the test after 30 seconds, reporting
 * gameState, scriptMode and battleState. Private canvas fields are reached by reflection, and
 * public or static ones directly. Keys go in only through press, which makes the higher-level
 * walking and menu helpers wait for each key to be fully handled. close must run after each test,
 * because Utils.random and the emulator state are static and shared.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet Main headless and plays it with keys delivered through the display, as the
 * emulator delivers them. The game runs on its own thread at about 16 frames a second.
 */
public class Play {
    /**
     * Raw key codes handed to keyPressed and keyReleased on the display; the canvas reads these
     * values, so they must match what it expects.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Polled from the test thread, possibly many times per wait, so ok should only read state.
     */
    public interface Check {
        boolean ok();
    }

    public final Main main;
    public final XuanyuanGameCanvas game;
    private final Display display;
    private final DisplayAccess keys;

    /**
     * The order matters: the emulator is initialised and its record stores cleared before the
     * MIDlet is built, so no earlier save shows; Display.getDisplay and main.canvas are read only
     * after startApp and a flush.
     */
    public Play() throws Exception {
        MicroEmu.init();
        MicroEmu.clearRms();
        main = MicroEmu.register(new Main());
        main.startApp();
        display = Display.getDisplay(main);
        MicroEmu.flush(display);
        game = main.canvas;
        keys = MIDletBridge.getMIDletAccess(main).getDisplayAccess();
    }

    /** The canvas's private script mode: 1 running commands, 4 waiting, 5 talk, 8 choice, 11 banner. */
    public int mode() {
        // Reflection returns the int boxed; a renamed field makes get throw IllegalStateException.
        return ((Integer) get("scriptMode")).intValue();
    }

    /**
     * Reflection failures become an unchecked IllegalStateException so Check bodies can call this;
     * for a static field the instance argument is ignored, so statics can be read by name too.
     */
    public Object get(String field) {
        try {
            return field(field).get(game);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(String field, Object value) throws Exception {
        field(field).set(game, value);
    }

    /**
     * Only fields declared on XuanyuanGameCanvas itself are found, not inherited ones;
     * setAccessible opens private ones.
     */
    private static Field field(String name) throws Exception {
        Field f = XuanyuanGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public void until(String what, Check check) {
        // The 30-second deadline stays under the tests' 60-second timeout, so a stuck wait fails
        // here with the state message and not as a bare timeout.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (gameState " + game.gameState + ", scriptMode "
                        + mode() + ", battleState " + XuanyuanGameCanvas.battleState + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void untilState(final int state) {
        until("gameState " + state, new Check() {
            public boolean ok() {
                return game.gameState == state;
            }
        });
    }

    /** Presses and releases a key once the script is not running a command, and waits until the frame that took it has ended. */
    public void press(int code) throws Exception {
        // Keys are held back while scriptMode is 1, so they never arrive while the script runs
        // commands.
        until("the script to wait", new Check() {
            public boolean ok() {
                return mode() != 1;
            }
        });
        keys.keyPressed(code);
        MicroEmu.flush(display);
        // keyAction going back to 0 is taken as the canvas having consumed the key.
        until("the key to be taken", new Check() {
            public boolean ok() {
                return game.keyAction == 0;
            }
        });
        // The counter is read only after the key was taken, so any change means the frame that
        // took it has ended; !visible also ends the wait once the game thread stops, as after
        // quitting, when no further frames come.
        final int frame = XuanyuanGameCanvas.frameCounter;
        until("the frame that took the key to end", new Check() {
            public boolean ok() {
                return XuanyuanGameCanvas.frameCounter != frame || !game.visible;
            }
        });
        // Releasing only now means the key stayed down for the whole frame that used it.
        keys.keyReleased(code);
        MicroEmu.flush(display);
    }

    public void toMainMenu() throws Exception {
        untilState(XuanyuanGameCanvas.GAME_TITLE);
        press(FIRE);
    }

    /** 开始 from the main menu, then waits until the map's script hands control to the player. */
    public void newGame() throws Exception {
        toMainMenu();
        press(FIRE);
        untilField();
    }

    public void untilMode(final int mode) {
        until("scriptMode " + mode, new Check() {
            public boolean ok() {
                return mode() == mode;
            }
        });
    }

    /** From the start of map 1, walks up to the talker and faces it; select then talks. */
    public void toTalker() throws Exception {
        step(RIGHT);
        step(RIGHT);
        step(RIGHT);   // the talker blocks the way: the player only turns to face it
    }

    /** Talks to the talker and picks choice option n (0 同行, 1 比试, 2 告辞). */
    public void choose(int n) throws Exception {
        // FIRE talks and shows the talk (mode 5); FIRE again brings up the choice (mode 8); each
        // DOWN moves one option. For example, n = 1 presses DOWN once and then FIRE picks 比试.
        toTalker();
        press(FIRE);
        untilMode(5);
        press(FIRE);
        untilMode(8);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Every roll of the game's dice gives its lowest value from now until close. */
    public static void lowestDice() {
        // Utils.random is static, so this replacement lasts until close puts a fresh Random back;
        // only the no-argument nextInt is overridden to give 0.
        Utils.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
    }

    /** From the start of map 1, onto the nearest battle tile. */
    public void toRandomBattle() throws Exception {
        step(DOWN);
        step(DOWN);
        step(RIGHT);
        // Waiting for a turn as well lets the caller start pressing keys as soon as a fighter
        // waits for input.
        untilState(XuanyuanGameCanvas.GAME_BATTLE);
        untilTurn();
    }

    /** Waits until a fighter waits for a key: 1 a party member aims, 2 an enemy is ready. */
    public void untilTurn() {
        until("a turn", new Check() {
            public boolean ok() {
                return XuanyuanGameCanvas.battleState == 1 || XuanyuanGameCanvas.battleState == 2;
            }
        });
    }

    public void untilField() {
        until("control on the field", new Check() {
            public boolean ok() {
                // Control counts as handed over only when the field is shown and the script is
                // waiting (mode 4).
                return game.gameState == XuanyuanGameCanvas.GAME_FIELD && mode() == 4;
            }
        });
    }

    /** One tile's walk on the field (or a turn against a wall): waits until the player stands again. */
    public void step(int code) throws Exception {
        press(code);
        until("the player to stop", new Check() {
            public boolean ok() {
                return !game.moving;
            }
        });
    }

    public Actor player() {
        // The player is slot 0 of the canvas's static actor array.
        return XuanyuanGameCanvas.mapActors[0];
    }

    public int tileX() {
        // Tiles are 16 pixels wide, so for example x = 50 gives tile 3.
        return player().getX() / 16;
    }

    public int tileY() {
        return player().getY() / 16;
    }

    /** One pixel of what the display shows. */
    public int pixel(int x, int y) throws Exception {
        // Painting synchronously first makes the read pixel match the current state and not an
        // older frame.
        game.repaint();
        game.serviceRepaints();
        int[] px = new int[1];
        Image screen = MicroEmu.SCREEN.getDisplayImage();
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so 0xff781e1e is returned as 0x781e1e.
        return px[0] & 0xffffff;
    }

    /** Ends the game thread the way the canvas itself does, so the next test starts alone. */
    public void close() throws Exception {
        // The thread is fetched before it is told to stop, so it can be joined; the join gives up
        // after 5 seconds without failing.
        Thread thread = (Thread) get("gameThread");
        game.visible = false;
        game.quitRequested = true;
        thread.join(5000);
        // Restores real dice and re-initialises the emulator, so lowestDice and this MIDlet do not
        // carry over into the next test.
        Utils.random = new Random();
        MicroEmu.init();
    }
}
