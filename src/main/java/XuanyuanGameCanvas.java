/*
 * Runs a tile-map role-playing game on a fixed 128 by 128 full-screen canvas. A thread started by
 * the constructor calls updateFrame and then repaints about every 60 ms. gameState picks which
 * update and draw pair runs, and scriptMode layers a byte-coded script on top: in mode 1 it runs
 * one command per frame in place of the state update, and in other modes it draws talk, fade,
 * choice or banner overlays. Key handlers only store action codes in keyAction and keyHeld, which
 * each frame's update reads and then clears. Field events lead into scripts and a six-slot battle
 * system, and the party, herbs and global variables are saved in one record-store record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class XuanyuanGameCanvas extends FullCanvas implements Runnable {
    /**
     * Action code from the last key press after folding: 2 up, 4 down, 6 left, 8 right, 5 select,
     * 9 and 10 from raw codes 6 and 7, 11 pound, 12 star, and the raw key code for digits 0, 1, 3,
     * 7 and 9. Updates read it and clearKeyInput zeroes it each frame.
     */
    public int keyAction;
    /**
     * Direction action of a released key; it is recorded only in GAME_FIELD, where updateField
     * turns it into stopRequested.
     */
    public int keyHeld = 0;
    public boolean debugEnabled = true;
    /**
     * Values of gameState that updateFrame and paint switch on. Value 2 has no constant, but
     * updateFrame treats it as a quit request.
     */
    public final static byte GAME_INIT = 0;
    public final static byte GAME_CONFIRM = 1;
    public final static byte GAME_HELP = 4;
    public final static byte GAME_LOADING = 5;
    public final static byte GAME_FIELD = 3;
    public final static byte GAME_MENU = 6;
    public final static byte GAME_BATTLE = 7;
    public final static byte GAME_STATUS = 8;
    public final static byte GAME_SAVING = 9;
    public final static byte GAME_SPLASH = 10;
    public final static byte GAME_TITLE = 11;
    public final static byte GAME_PAUSE_MENU = 12;
    public final static byte GAME_OVER = 13;
    /**
     * Holds KEY_NUM0 after a zero press in battle, so that a following 9 or 7 completes the debug
     * cheat in keyPressed.
     */
    public byte cheatState = 0;
    private byte mapWidth;
    private byte mapHeight;
    /**
     * Set on many map and battle changes; nothing in the shown code reads it.
     */
    private boolean needRedraw = true;
    /**
     * True from clearActors until the player's first step; collision checks in updateField only
     * run once it is false.
     */
    public boolean notMoving = true;
    /**
     * Indexed [layer][x][y]. Layer 0 holds 1-based tile ids for renderMap; layer 1 is collision,
     * where 1 blocks, and markActorTiles also writes actor positions into it.
     */
    private byte[][][] mapData;
    public static Image tileset = null;
    /**
     * Number of 16 px tiles per tileset row, used to turn a tile id into a source position.
     */
    public int tilesPerRow;
    public byte triggerCount = 0;
    public byte portalCount = 0;
    public byte encounterCount = 0;
    /**
     * Rows {tile row, tile column} of one-shot battle tiles; collideTile overwrites a row with -1
     * once it fires.
     */
    public byte[][] triggers;
    /**
     * Rows {tile row, tile column, script entry} of blocked tiles whose entry runs when the player
     * faces them and presses select.
     */
    public byte[][] portals;
    /**
     * Rows {tile row, tile column, script entry} of walk-on tiles; an entry of 0 or below is
     * inactive, which is how clearEncounter disables one.
     */
    public byte[][] encounters;
    /**
     * {row, column} of the encounter tile that fired last, so standing on it does not fire it
     * again; -1 means none.
     */
    public byte[] lastHit = new byte[2];
    public boolean interrupted = false;
    /**
     * Script entry of the encounter tile collideTile found last; updateField passes it to
     * seekScript.
     */
    public byte pendingEncounter = -1;
    private static int screenWidth, screenHeight;
    public String[] pageLines = null;
    public String[][] helpPages = null;
    public int helpIndex = 0;
    public byte gameState;
    public byte helpReturnState;
    public int cameraX = 0;
    public int cameraY = 0;
    public int prevCameraX = 0;
    public int prevCameraY = 0;
    public byte moveDirection = 0;
    /**
     * Field actors by id, 16 at most. playerIndex and cameraTarget select among them; saveGame and
     * startFade treat id 0 as the player.
     */
    public static Actor[] mapActors = new Actor[16];
    /**
     * Up to two heroes; their array index is also their rank and their battle slot.
     */
    public static Hero[] party = new Hero[2];
    /**
     * Slots 0 and 1 mirror party during a battle; slots 2 to 5 hold enemies. A fighter's rank
     * equals its slot and indexes battleStartPos.
     */
    public static Hero[] battleSlots = new Hero[6];
    public int cameraTarget;
    private int playerIndex = 0;
    public byte herbCount = 0;
    /**
     * Herb inventory rows {herb id, count}; the first herbCount rows are in use.
     */
    public byte[][] herbTable = null;
    /**
     * True while a step sequence is in progress; cleared when a stop is honoured or a collision
     * undoes the step.
     */
    public boolean moving;
    public byte stepTimer = 0;
    public boolean stopRequested = false;
    public Image digitImage = null;
    public Image splashImage = null;
    public Image titleImage = null;
    public Image iconImage = null;
    /**
     * Banner geometry, all set once by initBanner from the screen size and font height.
     */
    public int bannerY;
    public int bannerX;
    public int bannerSpan;
    public int bannerWidth;
    public int bannerOffset;
    public int bannerMax;
    public String bannerText;
    public String loadingText = "";
    /**
     * Wrapped lines of the current talk; talkIndex is the line shown and talkLength the count.
     */
    public String[] talkLines;
    public int talkLength;
    public int talkIndex;
    public int talkY = 0;
    /**
     * Field actor id of the speaker; values of 16 or more, such as 99, mean no speaker arrow.
     */
    public byte talkActor = 0;
    public String[] menuItems = null;
    public int menuCursor = 0;
    public String menuTitle = null;
    /**
     * Frame counter shared by the splash, save and banner timers; showBanner and clearBanner reset
     * it.
     */
    public byte stateTimer = 0;
    private Thread gameThread = null;
    /**
     * Small system font; fontHeight and cjkWidth are measured once from it for all text layout.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    public static final int cjkWidth = font.stringWidth("我");
    public Utils resources = new Utils();
    /**
     * Frames per second measured by run; frameCounter counts frames from 1 to 2400 and wraps, and
     * several animations test it modulo 2, 4 or 5.
     */
    public static int fps = 0;
    public static int frameCounter = 0;
    public boolean visible = true;
    /**
     * Map id whose script and map are active; previousMap keeps the one loadMap replaced, so it
     * can tell a new map from a reload.
     */
    private byte currentMap = 0;
    private byte previousMap = 0;
    private boolean hasSave = false;
    public boolean quitRequested = false;
    private byte enemyCount;
    private byte partyCount;
    /**
     * Gauge value at which a fighter acts; specialCap is the special gauge's full value. Both are
     * rebuilt by startBattle.
     */
    private int turnThreshold;
    private int specialCap;
    /**
     * Battle sub-state: 1 party picks a target, 2 enemy about to strike, 5 strike playback, 6 end
     * of turn, 7 quit prompt, 8 battle menu, 9 apply effects, 10 skill target choice, 11 caster
     * effect, 12 target effects, 13 result banner, 14 message banner.
     */
    public static byte battleState;
    /**
     * Slot of the fighter whose turn it is; targetSlot is the slot it aims at.
     */
    private byte activeSlot = 0;
    private byte targetSlot = 0;
    public boolean specialReady = false;
    public int actionTimer = 0;
    /**
     * Outcome being shown in state 13: 0 victory, 1 a drop shown, 2 experience shown, 3 defeat.
     */
    public byte resultState = -1;
    /**
     * Slot whose reward processRewards shows next: 2 to 5 for enemy drops, then 0 and 1 for party
     * experience.
     */
    public int resultIndex = 3;
    public byte rewardHerb = 0;
    /**
     * Ranks of the fighters a skill hits, parallel to effectSprites from index 1; effectSprites[0]
     * plays on the caster.
     */
    public byte[] targetIndices = null;
    public byte chosenSkill = 0;
    /**
     * 0 single enemy, 1 all enemies, 2 single ally, 3 all allies; applyPendingEffects sets it to
     * -1 when the skill ends.
     */
    public byte skillKind = 0;
    /**
     * Rows {stat code, amount} that applyPendingEffects feeds to applyStat when the skill
     * resolves.
     */
    public byte[][] pendingEffects = null;
    public Sprite[] effectSprites = null;
    public boolean hudVisible = true;
    /**
     * Number drawn over a target, with effectType choosing the digit row; setEffect stores the
     * absolute value.
     */
    public int effectValue = 0;
    public byte effectType = 0;
    public boolean showEffectValue = false;
    public Image spareImage = null;
    public Image barImage = null;
    public Image slotFrame = null;
    /**
     * What updateDialog does once its banner is dismissed: 0 start skill playback, 1 apply
     * effects, 2 back to target choice.
     */
    public byte afterDialog = 0;
    /**
     * Battle pixel position by rank: ranks 0 and 1 stand at x 95 and 104 on the right, ranks 2 to
     * 5 in two columns on the left.
     */
    public static final int[][] battleStartPos = {
            {
                    95, 68 }, { 104, 36 }, { 33, 36 }, { 41, 68 }, { 9, 36 },
                    { 17, 68 }
            };
    /**
     * Status screen cursor: statusRow 0 hero, 1 equipment, 2 skill, 3 herb; statusSlot is the hero
     * shown and statusPage the equipment page.
     */
    public int statusRow = 0;
    public int statusSlot = 0;
    public int statusPage = 0;
    /**
     * herbTable row shown on the status screen; skillSlot is the previewed learned skill, or -1
     * for the equipped special.
     */
    public int herbSlot = 0;
    public int skillSlot = 0;
    public byte unusedByte = 0;
    public String statusText = "";
    /**
     * True when the status screen was opened from the pause menu; it allows skill changes and
     * decides which state back returns to.
     */
    public boolean canChange = true;
    public byte spareNum = 0;
    /**
     * Ten enemy ids built by buildDropTable; randomEnemies draws monsters from it.
     */
    public byte[] dropTable = null;
    /**
     * Script state: 1 running one command per frame, 3 finished, 4 paused while the player or a
     * battle has control, 5 talk, 6 actor walking, 7 fade, 8 choice menu, 11 text banner.
     */
    private int scriptMode;
    /**
     * Open script resource positioned at the next command; seekScript reopens it for every jump.
     */
    private InputStream scriptStream = null;
    /**
     * Set by compare command 8; while true, commands still read their operands but do nothing
     * until command 9 clears it.
     */
    private boolean skipCommand = false;
    private byte scriptId = 0;
    public int lastCommand = 0;
    public boolean scriptedBattle = false;
    public byte npcIndex = 0;
    /**
     * Pixel coordinate, along the axis of the walk, where the actor moved by moveActor stops.
     */
    public int moveTarget = 0;
    public boolean fadeIn = false;
    /**
     * Size of the black square drawn in each 16 px screen cell during a fade, from 0 to 16.
     */
    public int fadeX = 0;
    public int fadeY = 0;
    /**
     * Script entries for a scripted battle's win and loss, or one entry per option of a choice
     * menu.
     */
    private byte[] scriptArgs = null;
    private int choiceCount = 0;
    private int choiceHeight = 0;
    public RecordStore recordStore = null;
    /**
     * Script variables by name; getVar checks globalVars first, and only globalVars are saved.
     */
    public Hashtable globalVars = new Hashtable();
    public Hashtable localVars = new Hashtable();
    /**
     * Player tile and direction read from a save, used once by a fade to place actor 0; -1 means
     * none is pending.
     */
    public byte pendingX = -1;
    public byte pendingY = -1;
    public byte pendingDir = -1;
    public final static String[] heroNames = { "灰衣人" };
    /**
     * Monster stat rows indexed by monster id; row 0 is unused. rollDrop reads column 7 as the
     * herb dropped, so monster 8 drops herb 3.
     */
    public static byte[][] statTable = {
            { 0, 0, 0, 0, 0, 0, 0, 0 },
            {
                    1, 1, 5, 2, 2, 2, 2, 1 },
            { 1, 2, 8, 4, 4, 4, 4, 1 }, { 1, 3, 6, 3, 4, 4, 4, 1 },
            { 1, 4, 9, 5, 6, 6, 6, 2 }, { 1, 5, 7, 4, 6, 6, 6, 1 },
            { 1, 6, 15, 6, 8, 8, 8, 2 }, { 1, 7, 9, 5, 8, 8, 8, 2 },
            { 1, 8, 17, 7, 10, 10, 10, 3 } };
    public static String[][] spriteFiles = { { "f_mon1.png", "f_mon1.bin" } };
    /**
     * Ids 0, 4 and 8 carry the none label, and their rows in itemBonus are all zero.
     */
    public String[] equipmentNames = { "无", "随心", "快意", "摘星", "无", "护甲", "紫电",
            "星月", "无", "蓝光", "凤镯" };
    /**
     * Row = equipment id, the index into equipmentNames. Columns as applyItemBonus uses them:
     * maxDamage, strength, intelligence, agility, maxHp.
     */
    public final static byte[][] itemBonus = { { 0, 0, 0, 0, 0 },
            { 5, 0, 0, 0, 0 },
            { 4, 0, 0, 1, 0 },
            { 3, 0, 0, 0, 0 },

            { 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 5 },
            { 0, 0, 0, 2, 15 },
            { 0, 0, 1, 0, 7 },

            { 0, 0, 0, 0, 0 },
            { 0, 0, 0, 1, 0 },
            { 0, 0, 2, 0, 0 } };
    /**
     * Id 0 is the none entry; herbTable row 0 holds it as a placeholder.
     */
    public final static String[] herbNames = { "无", "碧幽草", "新月草", "肉芝草",
            "龙舌火", "五轮草", "星罗紫" };
    /**
     * Row = herb id, the index into herbNames. Columns as useHerb applies them: hp, strength,
     * agility, intelligence.
     */
    public final static byte[][] medicineBonus = { { 0, 0, 0, 0 },
            { 5, 0, 0, 0 },
            { 15, 0, 0, 0 },
            { 30, 0, 0, 0 },
            { 0, 10, 0, 0 },
            { 0, 0, 10, 0 },
            { 0, 0, 0, 10 } };
    public final static String[] skillNames = { "无", "博命", "分影", "治愈" };
    public final static String[] skillSpriteNames = { "sk_0", };
    /**
     * Columns as useItem reads them: 0 for one target or 1 for all, first amount, first stat code,
     * second amount, second stat code with -1 for none. Skill 1 takes 15 hp from one enemy and
     * skill 3 gives 10 hp to one ally.
     */
    public final static byte[][] skillData = { { 0, 0, 0, 0, -1 },
            { 0, -15, 1, 0, -1 },
            { 1, -12, 1, 0, -1 },
            { 0, 10, 1, 0, -1 } };

    /**
     * Clears per-map state; loadMap calls it after loading the tileset. It also reopens the
     * record store to refresh hasSave.
     */
    public void resetState() {
        // -1 marks no tile, so the first encounter after a load can fire.
        this.lastHit[0] = -1;
        this.lastHit[1] = -1;
        this.moveDirection = 0;
        this.triggerCount = 0;
        this.portalCount = 0;
        this.encounterCount = 0;
        this.triggers = null;
        this.portals = null;
        this.encounters = null;
        this.lastHit[0] = -1;
        this.lastHit[0] = -1;
        this.cameraX = 0;
        this.cameraY = 0;
        this.prevCameraX = 0;
        this.prevCameraY = 0;
        this.playerIndex = 0;
        this.cameraTarget = 0;
        this.needRedraw = true;
        this.keyAction = 0;
        // hasSavedGame opens the record store, so each call here touches storage.
        this.hasSave = hasSavedGame();
    }

    public XuanyuanGameCanvas() {
        // Ten herb rows; addHerb and reduceHerb work inside this array.
        this.herbTable = new byte[10][2];
        resetState();
        // Layout uses these fixed values rather than the canvas size.
        screenWidth = 128;
        screenHeight = 128;
        // initBanner needs the screen size set just above.
        this.initBanner();
        loadMenuImages();
        // The thread starts in splash state; updateSplash moves to the title after 30 frames.
        gameState = GAME_SPLASH;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public void loadMenuImages() {
        this.splashImage = resources.loadImage("MoInternet");
        this.digitImage = resources.loadImage("number");
        this.iconImage = resources.loadImage("skill");
    }

    public void startNewGame() {
        // Entering scene 0 leaves currentMap 0, so enterScene loads no map and script 0 has to
        // load the first one.
        clearActors();
        enterScene(0);
    }

    /**
     * Resets the party, the field actors and the herb table. addHerb(0, 0) puts the
     * placeholder row at row 0.
     */
    public void clearActors()
    {
        for (int i = 0; i < party.length; i++)
            party[i] = null;

        for (int i = 0; i < mapActors.length; i++)
            mapActors[i] = null;

        for (int i = 0; i < battleSlots.length; i++)
            mapActors[i] = null;

        // The herb table is rebuilt so that row 0 is the id-0 placeholder.
        resetHerbTable();
        addHerb(0, 0);
        currentMap = 0;
        pendingX = -1;
        pendingY = -1;
        pendingDir = -1;
        cameraTarget = 0;
        playerIndex = 0;
        notMoving = true;
        // GAME_INIT paints a black screen until a script shows something else.
        gameState = GAME_INIT;
        battleState = 0;
    }

    public void enterScene(int mapID) {
        this.gameState = GAME_LOADING;
        // Loads the map already in currentMap before switching. After loadGame set currentMap to
        // 5, loadMap(5) sees previousMap 5 and does not seek, so entry 0 of script 5 is started
        // below.
        if (currentMap != 0) {
            loadMap(currentMap);
        }
        currentMap = (byte) mapID;
        skipCommand = false;
        // The script file follows the map id, and entry 0 is its start.
        setScriptId(currentMap);
        seekScript((byte) 0);
    }

    public void continueGame() {
        clearActors();
        loadGame();
        enterScene(currentMap);
    }

    public void clearBattleData() {
        for (int i = 0; i < party.length; i++) {
            party[i] = null;
        }
        for (int i = 0; i < mapActors.length; i++) {
            mapActors[i] = null;
        }
        for (int i = 0; i < battleSlots.length; i++) {
            battleSlots[i] = null;
        }
        // Variables are cleared because a new or loaded game starts from an empty set.
        globalVars.clear();
        localVars.clear();
        releaseBattleImages();
    }

    public void hideNotify() {
        // run stops updating and repainting while the canvas is hidden.
        this.visible = false;
    }

    public void showNotify() {
        this.visible = true;
    }

    public void run() {
        long startTime;
        while (true) {
            if (this.visible) {
                // Keeps frameCounter within 1 to 2400 so modulo-based timers keep cycling.
                if (this.frameCounter == 2400) {
                    this.frameCounter = 0;
                }
                this.frameCounter += 1;
                startTime = System.currentTimeMillis();
                this.updateFrame();
                this.repaint();
                this.serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                try {
                    // Sleeps off the rest of a 60 ms frame; a frame that took longer runs the next
                    // one at once.
                    if (elapsed < 60) {
                        Thread.sleep(60 - elapsed);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After the sleep the elapsed time is normally at least 60 ms, so fps stays at
                // about 16 or less.
                this.fps = (int) (1000L / (System.currentTimeMillis() - startTime));
            } else {
                // While hidden the loop only polls quitRequested; quitting sets visible false and
                // quitRequested together so this branch is reached.
                if (this.quitRequested) {
                    Main.instance.quit();
                    return;
                }
            }
        }
    }

    public void keyPressed(int keyCode) {
        // In script mode 1 key presses are not recorded, so scripts run without being interrupted
        // by input.
        if (scriptMode != 1) {
            // Math.abs lets negative device codes share cases with positive ones, so -6 and 6 both
            // give action 9.
            int key = Math.abs(keyCode);
            // raw key codes are folded into the game's own action codes
            switch (key) {
                case 1:
                case Canvas.KEY_NUM2:
                    keyAction = 2;
                    break;
                case 2:
                case Canvas.KEY_NUM8:
                    keyAction = 4;
                    break;
                case 3:
                case Canvas.KEY_NUM4:
                    keyAction = 6;
                    break;
                case 4:
                case Canvas.KEY_NUM6:
                    keyAction = 8;
                    break;
                case 5:
                case Canvas.KEY_NUM5:
                    keyAction = 5;
                    break;
                case 6:
                    keyAction = 9;
                    break;
                case 7:
                    keyAction = 10;
                    break;
                case Canvas.KEY_POUND:
                    keyAction = 11;
                    break;
                case Canvas.KEY_STAR:
                    keyAction = 12;
                    break;
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM9:
                    keyAction = key;
                    break;
                default:
                    break;
            }
        }
        if (keyAction < 0) {
            return;
        }
        // debug cheat in battle: 0 then 9 heals the party, 0 then 7 kills the enemies
        if (debugEnabled) {
            if (gameState == GAME_BATTLE) {
                // Only while choosing a target or facing an enemy strike.
                if (battleState == 1 || battleState == 2) {
                    if (keyAction == Canvas.KEY_NUM0) {
                        cheatState = Canvas.KEY_NUM0;
                    } else if (keyAction == Canvas.KEY_NUM9) {
                        if (cheatState == Canvas.KEY_NUM0) {
                            // Sets both party members to full hp.
                            for (int i = 0; i < 2; i++) {
                                if (party[i] != null) {
                                    party[i].hp = party[i].maxHp;
                                }
                            }
                        } else {
                            cheatState = 0;
                        }
                    } else if (keyAction == Canvas.KEY_NUM7) {
                        if (cheatState == Canvas.KEY_NUM0) {
                            // Sets enemy hp to -1; endTurn marks them fallen on the next turn end.
                            for (int i = 2; i < 6; i++) {
                                if (battleSlots[i] != null) {
                                    battleSlots[i].hp = -1;
                                }
                            }
                        } else {
                            cheatState = 0;
                        }
                    } else {
                        cheatState = 0;
                    }
                }
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Releases are ignored while a script command runs and while an actor walks for a script.
        if (scriptMode != 1 && scriptMode != 6) {
            int key = Math.abs(keyCode);
            // Only the four directions are folded; other keys are kept as raw codes, which
            // updateField ignores.
            switch (key) {
                case 1:
                case Canvas.KEY_NUM2:
                    key = 2;
                    break;
                case 2:
                case Canvas.KEY_NUM8:
                    key = 4;
                    break;
                case 3:
                case Canvas.KEY_NUM4:
                    key = 6;
                    break;
                case 4:
                case Canvas.KEY_NUM6:
                    key = 8;
                    break;
                default:
                    break;
            }
            if (this.gameState == GAME_FIELD) {
                this.keyHeld = key;
            }
        }
    }

    public void clearKeyInput() {
        this.keyAction = 0;
        this.keyHeld = 0;
    }

    public void updateFrame() {
        // The loading animation and input clearing run before the state switch.
        if (gameState == GAME_LOADING) {
            updateLoadingText();
        }
        // The pound toggle is checked in every state, not just in battle.
        toggleHud();
        // Overlay modes consume and clear input before the state update below sees it.
        updateScript();
        // While a script runs it replaces the state update entirely, so nothing else moves until
        // it pauses or ends.
        if (scriptMode == 1) {
            updateScriptCommands();
        } else {
            switch (gameState) {
            case GAME_CONFIRM:
                if (this.keyAction == 9) {
                    clearBattleData();
                    showTitle();
                } else if (this.keyAction == 10) {
                    gameState = GAME_FIELD;
                }
                clearKeyInput();
                break;
            // State 2 has no constant; it asks run to quit.
            case 2:
                this.visible = false;
                this.quitRequested = true;
                break;
            case GAME_FIELD:
                updateField();
                break;
            case GAME_HELP:
                updateHelpInput();
                break;
            case GAME_MENU:
                updateMenuInput();
                break;
            case GAME_BATTLE:
                updateBattle();
                break;
            case GAME_STATUS:
                updateStatus();
                break;
            case GAME_SAVING:
                updateSaving();
                break;
            case GAME_SPLASH:
                updateSplash();
                break;
            case GAME_TITLE:
                updateTitle();
                break;
            case GAME_PAUSE_MENU:
                updateGameMenu();
                break;
            case GAME_OVER:
                updateGameOver();
                break;
            default:
                break;
            }
        }
    }

    public void updateSaving() {
        // Once the success message shows, select jumps the timer to 60 so the next check returns
        // to the field.
        if (stateTimer > 40 && keyAction == 5) {
            stateTimer = 60;
        }
        clearKeyInput();
        // Without a key the timer counts from 21 to 60, so the message closes by itself about 40
        // frames after the save.
        if (this.stateTimer == 60) {
            this.stateTimer = 0;
            gameState = GAME_FIELD;
            return;
        } else if (this.stateTimer < 20) {
            saveGame();
            this.stateTimer = 20;
        }
        this.stateTimer++;
    }

    public void toggleHud() {
        // Pound flips hudVisible, which only drawBattle reads.
        if (keyAction == 11) {
            if (hudVisible) {
                hideBattleHud();
            } else {
                showBattleHud();
            }
        }
    }

    public void updateGameMenu() {
        switch (keyAction) {
        case 2:
            // Adding length minus 1 moves up with wrap-around: with 4 items, cursor 0 goes to 3.
            menuCursor = (menuCursor + menuItems.length - 1) % menuItems.length;
            break;
        case 4:
            menuCursor = (menuCursor + 1) % menuItems.length;
            break;
        case 5:
        case 9:
            // Entries in order: status, save, help, quit prompt.
            switch (menuCursor) {
            case 0:
                openStatus(true);
                break;
            case 1:
                stateTimer = 0;
                gameState = GAME_SAVING;
                break;
            case 2:
                setHelpTopic(GAME_PAUSE_MENU);
                break;
            case 3:
                gameState = GAME_CONFIRM;
                break;
            }
            break;
        case 10:
            // Right soft key closes the menu and returns to walking.
            gameState = GAME_FIELD;
            needRedraw = true;
            clearMenu();
        }
        clearKeyInput();
    }

    public void drawConfirmDialog(Graphics g, String msg, boolean showYesNo) {
        // Band centred just above the middle of the screen; anchor 17 is TOP plus HCENTER.
        final int y = screenHeight / 2 - fontHeight;
        g.setColor(0);
        g.fillRect(0, y - 3, screenWidth, fontHeight + 6);
        g.setColor(0xffffff);
        g.drawLine(0, y - 2, screenWidth, y - 2);
        g.drawLine(0, y + fontHeight + 1, screenWidth, y + fontHeight + 1);

        g.drawString(msg, screenWidth >> 1, y, 17);

        // Yes sits at the left soft key and no at the right, matching actions 9 and 10 that the
        // confirm states handle.
        if (showYesNo) {
            g.setColor(0);
            g.fillRect(0, screenHeight - fontHeight - 2, screenWidth,
                    fontHeight + 2);
            g.setColor(0xffffff);
            g.drawString("是", 3, screenHeight - 3, Graphics.BASELINE
                    | Graphics.LEFT);
            g.drawString("否", screenWidth - 3, screenHeight - 3, Graphics.BASELINE
                    | Graphics.RIGHT);
        }
    }

    public void showMainMenu() {
        // updateMenuInput relies on these four entries in this order.
        setMenu(null, new String[] { "开始", "继续", "帮助", "退出", });
        gameState = GAME_MENU;
    }

    private synchronized void updateCamera() {
        try {
            prevCameraX = cameraX;
            prevCameraY = cameraY;
            // A map narrower than the screen is centred with a negative offset: mapWidth 6 is 96
            // px, so cameraX is -16.
            if (mapWidth * 16 <= screenWidth) {
                cameraX = -(screenWidth - mapWidth * 16) / 2;
            } else {
                // Otherwise the camera centres on the target's tile: at x 200 it is 200 + 8 - 64 =
                // 144, clamped to 0 through mapWidth * 16 - 128.
                if (mapActors[cameraTarget].getX() >= (screenWidth >> 1) - 8) {
                    this.cameraX = (mapActors[cameraTarget].getX() + 8 - (screenWidth >> 1));
                } else {
                    this.cameraX = 0;
                }
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                } else if (cameraX > mapWidth * 16 - screenWidth) {
                    this.cameraX = mapWidth * 16 - screenWidth;
                }
            }

            // Same rule on the vertical axis.
            if (mapHeight * 16 <= screenHeight) {
                cameraY = -(screenHeight - mapHeight * 16) / 2;
            } else {
                if (mapActors[cameraTarget].getY() >= (screenHeight >> 1) - 8) {
                    this.cameraY = (mapActors[cameraTarget].getY() + 8 - (screenHeight >> 1));
                } else {
                    this.cameraY = 0;
                }
                if (this.cameraY < 0) {
                    this.cameraY = 0;
                } else if (cameraY > mapHeight * 16 - screenHeight) {
                    this.cameraY = mapHeight * 16 - screenHeight;
                }
            }
        } catch (Exception e) {
            debugLog("error on setCamera");
            e.printStackTrace();
        }
    }

    private void updateField() {
        // While a script walks an actor, field input is dropped.
        if (scriptMode == 6) {
            clearKeyInput();
            return;
        }
        // Marking actor tiles first makes NPCs block both walking and the facing check below.
        markActorTiles();
        Actor player = mapActors[playerIndex];
        final int oldX = player.getX();
        final int oldY = player.getY();

        switch (keyAction) {
        // Up starts a step at once when idle; while walking, the new direction waits in
        // moveDirection until the next 4-frame boundary.
        case 2:
            this.stopRequested = false;
            this.moveDirection = 0;
            player.mode = 2;
            if (!moving) {
                moving = true;
                this.notMoving = false;
                player.direction = 0;
                this.stepTimer = 0;
            }
            interrupted = false;
            break;
        case 4:
            this.stopRequested = false;
            this.moveDirection = 1;
            player.mode = 2;
            if (!moving) {
                moving = true;
                notMoving = false;
                player.direction = 1;
                stepTimer = 0;
            }
            interrupted = false;
            break;
        case 5:
            // Select only counts when the player is aligned to the tile grid.
            if (player.getX() % 16 == 0 && player.getY() % 16 == 0) {
                byte posX = (byte) (player.getX() / 16);
                byte posY = (byte) (player.getY() / 16);

                // Facing 0 up, 1 down, 2 left, 3 right, the same codes the direction keys set.
                switch (player.direction) {
                case 0:
                    posY--;
                    break;
                case 1:
                    posY++;
                    break;
                case 2:
                    posX--;
                    break;
                case 3:
                    posX++;
                    break;
                }

                // only a blocked tile in front of the player can hold an event
                if (posX >= 0 && posY >= 0 && posX < mapWidth
                        && posY < mapHeight
                        && mapData[1][posX][posY] == 1) {
                    int eventIndex = 0;
                    // Portals are checked before actors, so a portal on an actor's tile takes
                    // precedence.
                    for (eventIndex = 0; eventIndex < portalCount; eventIndex++) {
                        if (portals[eventIndex][1] == posX
                                && portals[eventIndex][0] == posY) {
                            this.clearKeyInput();
                            seekScript(portals[eventIndex][2]);
                            return;
                        }
                    }

                    // An actor whose eventId is 99 has no script entry. Any other eventId
                    // is the entry run when the player faces it.
                    for (eventIndex = 0; eventIndex < 16; eventIndex++) {
                        Actor actor = mapActors[eventIndex];
                        if (actor != null && posX == actor.getX() / 16
                                && posY == actor.getY() / 16 && actor.eventId != 99) {
                            seekScript(actor.eventId);
                            return;
                        }
                    }
                }
            }
            break;
        case 6:
            this.stopRequested = false;
            this.moveDirection = 2;
            player.mode = 2;
            if (!moving) {
                this.moving = true;
                this.notMoving = false;
                player.direction = 2;
                this.stepTimer = 0;
            }
            interrupted = false;
            break;
        case 8:
            this.stopRequested = false;
            this.moveDirection = 3;
            player.mode = 2;
            if (!moving) {
                this.moving = true;
                notMoving = false;
                player.direction = 3;
                stepTimer = 0;
            }
            interrupted = false;
            break;

        case 9:
            // The menu only opens while standing, mode 1.
            if (player.mode == 1) {
                setMenu(null, new String[] { "属性", "保存", "帮助", "退出" });
                gameState = GAME_PAUSE_MENU;
            }
            break;
        }
        // A released direction stops the walk at the next boundary rather than at once.
        if (keyHeld > 0) {
            switch (keyHeld) {
            case 2:
            case 4:
            case 6:
            case 8:
                this.stopRequested = true;
                break;
            }
        }
        clearKeyInput();

        // The player is moved each frame with its current facing.
        player.move(player.direction, true);
        if (this.moving) {
            this.stepTimer++;
            // Every fourth frame of a walk the pending stop or turn is applied.
            if (this.stepTimer % 4 == 0) {
                this.stepTimer = 0;
                if (this.stopRequested) {
                    moving = false;
                    player.mode = 1;
                } else if (player.direction != this.moveDirection) {
                    player.direction = this.moveDirection;
                }
            }
        }
        // Keeps the top-left pixel inside the map, one tile short of the right and bottom edges.
        if (player.getX() < 0) {
            player.setX(0);
        } else if (player.getX() > mapWidth * 16 - 16) {
            player.setX(mapWidth * 16 - 16);
        }
        if (player.getY() < 0) {
            player.setY(0);
        } else if (player.getY() > mapHeight * 16 - 16) {
            player.setY(mapHeight * 16 - 16);
        }

        // Collisions are only checked after the player has moved once since clearActors.
        if (!notMoving) {
            // The box is inset 1 px: aligned at x 32 it spans 33 to 47, which is column 2 only.
            switch (collideTile(player.getX() + 1, player.getY() + 1, 14, 14)) {
            // A walk-on event undoes the step, stops, and starts the entry collideTile stored.
            case 0:
                player.setX(oldX);
                player.setY(oldY);
                this.moving = false;
                player.mode = 1;
                seekScript(pendingEncounter);
                this.needRedraw = true;
                break;
            // A battle tile undoes the step and starts a random battle.
            case 1:
                player.setX(oldX);
                player.setY(oldY);
                this.moving = false;
                player.mode = 1;
                scriptedBattle = false;
                startBattle();
                break;
            // A blocked tile only undoes the step; the walk continues.
            case 2:
                player.setX(oldX);
                player.setY(oldY);
                break;
            }
        }
    }

    // 2: blocked, 1: battle trigger, 0: script event, -1: nothing
    private byte collideTile(final int x, final int y, final int width,
            final int height) {
        try {
            // Tiles spanned by the box: x 41 with width 14 gives columns 2 to 3.
            int p_x1 = x / 16;
            int p_y1 = y / 16;
            int p_x2 = (x + width) / 16;
            int p_y2 = (y + height) / 16;
            int i, j;
            for (i = p_x1; i <= p_x2; i++) {
                for (j = p_y1; j <= p_y2; j++) {
                    // Any blocked tile in the box outranks events.
                    if (mapData[1][i][j] == 1) {
                        return 2;
                    }
                }
            }
            for (i = p_x1; i <= p_x2; i++) {
                for (j = p_y1; j <= p_y2; j++) {
                    for (int index = 0; index < triggerCount; index++) {
                        // Trigger rows are {row, column}, so j is compared with column 0 and i
                        // with column 1.
                        if (triggers[index][0] == j && triggers[index][1] == i) {
                            if (lastHit[0] == j && lastHit[1] == i) {
                                return -1;
                            } else {
                                // The trigger is used up: its coordinates become -1 and can never
                                // match again.
                                lastHit[0] = -1;
                                lastHit[1] = -1;
                                triggers[index][0] = -1;
                                triggers[index][1] = -1;
                                return 1;
                            }
                        }
                    }
                    for (int index = 0; index < encounterCount; index++) {
                        if (encounters[index][0] == j
                                && encounters[index][1] == i
                                && encounters[index][2] > 0) {
                            // Standing on the tile that fired last gives nothing, until a frame
                            // with no event resets lastHit.
                            if (lastHit[0] == j && lastHit[1] == i) {
                                return -1;
                            } else {
                                lastHit[0] = (byte) j;
                                lastHit[1] = (byte) i;
                                this.pendingEncounter = encounters[index][2];
                                return 0;
                            }
                        }
                    }
                }
            }
            // No event under the box, so the next encounter tile entered can fire.
            lastHit[0] = -1;
            lastHit[1] = -1;
            return -1;
        } catch (Exception e) {
            debugLog("error on Collide()");
            e.printStackTrace();
            return -1;
        }
    }

    public void unloadMap() {
        // Releases the tileset and map arrays before the next map is read.
        XuanyuanGameCanvas.tileset = null;
        this.mapData = null;
        this.triggers = null;
        this.portals = null;
        this.encounters = null;
    }

    private void loadMap(int mapNum) {
        unloadMap();
        try {
            previousMap = currentMap;
            currentMap = (byte) mapNum;
            // All field actors, the player included, are dropped.
            for (int index = 0; index < 16; index++) {
                mapActors[index] = null;
            }
            if (XuanyuanGameCanvas.tileset == null) {
                // unloadMap always nulls the tileset, so it is reloaded for every map.
                XuanyuanGameCanvas.tileset = resources.loadImage("m");
            }
            tilesPerRow = XuanyuanGameCanvas.tileset.getWidth() / 16;
            // resetState zeroes the event counts that the loop below increments.
            resetState();
            currentMap = (byte) mapNum;
            // The map resource is named by the map id alone.
            String mapName = "/" + currentMap;
            DataInputStream mapStream = new DataInputStream(
                    resources.openResource(mapName));
            try {
                // Format: width and height bytes, then per layer a flag byte; a nonzero flag is
                // followed by height rows of width bytes, and a zero flag leaves that layer all 0.
                mapWidth = mapStream.readByte();
                mapHeight = mapStream.readByte();
                mapData = new byte[2][mapWidth][mapHeight];
                for (int layer = 0; layer < 2; layer++) {
                    byte layerFlag = mapStream.readByte();
                    if (layerFlag != 0) {
                        for (int y = 0; y < mapHeight; y++) {
                            for (int x = 0; x < mapWidth; x++) {
                                mapData[layer][x][y] = mapStream.readByte();
                            }
                        }
                    }
                }
                // Event count is read as an unsigned byte.
                int eventcount = mapStream.read();
                byte[][] eventTemp = new byte[eventcount][4];
                for (int index = 0; index < eventcount; index++) {
                    // Each event is three bytes: tile row, tile column, value.
                    eventTemp[index][0] = mapStream.readByte();
                    eventTemp[index][1] = mapStream.readByte();
                    eventTemp[index][2] = mapStream.readByte();
                    // Value above 99, such as 120, makes a battle trigger; a value on a blocked
                    // tile makes a select-to-run portal; any other becomes a walk-on encounter.
                    if (eventTemp[index][2] > 99) {
                        eventTemp[index][3] = 0x01;
                        triggerCount++;
                    } else if (mapData[1][eventTemp[index][1]][eventTemp[index][0]] == 1) {
                        eventTemp[index][3] = 0x02;
                        portalCount++;
                    } else {
                        eventTemp[index][3] = 0x00;
                        encounterCount++;
                    }
                }
                mapStream.close();

                // The second pass copies rows into arrays sized by the counts from the first pass.
                triggers = new byte[triggerCount][2];
                portals = new byte[portalCount][3];
                encounters = new byte[encounterCount][3];
                int indexTrigger = 0;
                int indexPortal = 0;
                int indexEncounter = 0;
                for (int i = 0; i < eventcount; i++) {
                    if (eventTemp[i][3] == 0x01) {
                        triggers[indexTrigger][0] = eventTemp[i][0];
                        triggers[indexTrigger][1] = eventTemp[i][1];
                        indexTrigger++;
                    } else if (eventTemp[i][3] == 0x02) {
                        portals[indexPortal][0] = eventTemp[i][0];
                        portals[indexPortal][1] = eventTemp[i][1];
                        portals[indexPortal][2] = eventTemp[i][2];
                        indexPortal++;
                    } else if (eventTemp[i][3] == 0x00) {
                        encounters[indexEncounter][0] = eventTemp[i][0];
                        encounters[indexEncounter][1] = eventTemp[i][1];
                        encounters[indexEncounter][2] = eventTemp[i][2];
                        indexEncounter++;
                    }
                }
            } catch (IOException e) {
                debugLog("error on loadMap()");
                e.printStackTrace();
            }
            System.gc();
            // Only a different map switches the script and starts its entry 0; reloading the same
            // map leaves the script where it was.
            if (mapNum != previousMap) {
                setScriptId((byte) mapNum);
                seekScript((byte) 0);
            }
            // Mode 4 here means a map-load command paused the script, which can now continue.
            if (scriptMode == 4)
            {
                scriptMode = 1;
            }
        } catch (Exception e) {
            debugLog("Exceptio on LoadingMapData()");
            e.printStackTrace();
        }
    }

    public void updateMenuInput() {
        if (keyAction == 4) {
            menuCursor = (menuCursor + 1) % 4;
            // Continue is skipped without a save: moving down from 0 lands on 2.
            if (!hasSave && menuCursor == 1) {
                menuCursor = 2;
            }
        } else if (keyAction == 2) {
            // Adding 3 moves up with wrap-around; without a save, 2 goes to 0.
            menuCursor = (menuCursor + 3) % 4;
            if (!hasSave && menuCursor == 1) {
                menuCursor = 0;
            }
        } else if (keyAction == 5 || keyAction == 9) {
            switch (menuCursor) {
            case 0:
                this.titleImage = null;
                clearMenu();
                startNewGame();
                break;
            case 1:
                titleImage = null;
                clearMenu();
                continueGame();
                break;
            case 2:
                setHelpTopic(GAME_MENU);
                break;
            case 3:
                this.visible = false;
                this.quitRequested = true;
                break;
            }
        }
        clearKeyInput();
    }

    public void updateHelpInput() {
        if (keyAction == 6) {
            // Left and right page through the topics with wrap-around, and the new page is wrapped
            // to 110 px.
            this.helpIndex = ((this.helpIndex + this.helpPages.length - 1) % helpPages.length);
            this.pageLines = this.resources.wrapText(
                    this.helpPages[this.helpIndex][1], font, screenWidth - 18,
                    " ,.?!" + (char) 10);
        } else if (keyAction == 8) {
            this.helpIndex = ((this.helpIndex + 1) % helpPages.length);
            this.pageLines = this.resources.wrapText(
                    this.helpPages[this.helpIndex][1], font, screenWidth - 18,
                    " ,.?!" + (char) 10);
        } else if (keyAction == 10) {
            // Back returns to the state that opened help.
            this.gameState = this.helpReturnState;
            this.clearHelpText();
        }
        this.clearKeyInput();
    }

    public void clearScreen(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public synchronized void paint(final Graphics g) {
        // The whole screen is cleared each paint, so every state draws its full picture.
        this.clearScreen(g);
        g.setFont(font);

        switch (gameState) {
        case GAME_INIT:
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;

        case GAME_CONFIRM:
            // Field-like states recompute the camera during paint, then draw map and actors.
            updateCamera();
            renderMap(g);
            drawActors(g);
            drawConfirmDialog(g, "是否退出", true);
            break;

        case GAME_FIELD:
            updateCamera();
            renderMap(g);
            drawActors(g);
            break;

        case GAME_HELP:
            drawHelp(g);
            break;

        case GAME_LOADING:
            drawLoading(g);
            break;

        case GAME_MENU:
            drawMainMenu(g);
            break;

        case GAME_BATTLE:
            drawBattle(g);
            break;

        case GAME_STATUS:
            drawStatus(g);
            break;

        case GAME_SAVING:
            updateCamera();
            renderMap(g);
            drawActors(g);
            if (this.stateTimer <= 40) {
                drawConfirmDialog(g, "请稍候", false);
            } else if (this.stateTimer > 40) {
                drawConfirmDialog(g, "保存成功", false);
            }
            break;

        case GAME_SPLASH:
            drawSplash(g);
            break;

        case GAME_TITLE:
            drawTitle(g);
            break;

        case GAME_PAUSE_MENU:
            updateCamera();
            renderMap(g);
            drawActors(g);
            // The pause menu is centred for four 23 px entries.
            drawMenu(g, (screenWidth - 88) >> 1, (screenHeight - 92) >> 1);
            break;

        case GAME_OVER:
            drawGameOver(g);
            break;

        }
        // Script overlays are drawn over every state.
        drawOverlay(g);
    }

    public void drawSplash(final Graphics g) {
        if (this.stateTimer < 30) {
            g.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void updateSplash() {
        // 30 frames at about 60 ms each is roughly 1.8 s of splash.
        if (stateTimer >= 30) {
            showTitle();
        } else {
            stateTimer++;
        }
        clearKeyInput();
    }

    public void showTitle() {
        this.titleImage = resources.loadImage("l");
        gameState = GAME_TITLE;
        // The splash image is released once the title is loaded.
        splashImage = null;
    }

    public void drawTitle(final Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(this.titleImage, screenWidth >> 1, screenHeight >> 1,
                Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("之 夜 叉 众", screenWidth >> 1, screenHeight - 20,
                Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("STUDIO 2006 ", screenWidth >> 1, screenHeight - 3,
                Graphics.BASELINE | Graphics.HCENTER);
    }

    public void updateTitle() {
        // Any key opens the main menu.
        if (keyAction > 0) {
            showMainMenu();
        }
        clearKeyInput();
    }

    public void drawMainMenu(final Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(this.titleImage, screenWidth >> 1, screenHeight >> 1,
                Graphics.VCENTER | Graphics.HCENTER);
        g.drawString("之 天 龙 劫", screenWidth >> 1, screenHeight - 20,
                Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("STUDIO 2006 ", screenWidth >> 1, screenHeight - 3,
                Graphics.BASELINE | Graphics.HCENTER);
        // The main menu reuses the title picture behind its boxes.
        drawMenu(g, (screenWidth - 88) >> 1, (screenHeight - 92) >> 1);
    }

    public void drawArrow(Graphics g, int x, int y, int modifier) {
        // modifier picks the drawTriangle shape: targets and speakers use 1, and the help page
        // arrows use 2 and 3.
        drawTriangle(g, 0xff0000, modifier, x, y, 4, 7);
    }

    public final void drawNumber(Graphics g, int num, int x, int y, int modifier, int type) {
        // Type 0 draws left-aligned from x: for 305, remainder starts at 100 and the digits 3, 0
        // and 5 go at x, x + 5 and x + 10.
        if (type == 0) {
            String str = "" + num;
            final int length = str.length();
            int remainder = 1;
            int i = 0;
            for (i = 1; i < length; i++)
            {
                remainder *= 10;
            }
            int startPosCoX = 0;
            // Modifiers 1 and 2 first draw glyph 10 or 11 and shift the digits 5 px right.
            if (modifier == 1) {
                drawDigit(g, 10, x, y, modifier);
                x += 5;
            } else if (modifier == 2) {
                drawDigit(g, 11, x, y, modifier);
                x += 5;
            }
            do {
                int temp = num / remainder;
                num = num % remainder;
                remainder /= 10;
                this.drawDigit(g, temp, x + startPosCoX * 5, y, modifier);
                ++startPosCoX;
            } while (remainder > 0);
        } else if (type == 1) {
            // Type 1 draws right-aligned ending at x, lowest digit first: 42 puts 2 at x - 5 and 4
            // at x - 10. Zero draws nothing.
            int startPosCoX = 0;
            while (num > 0) {
                this.drawDigit(g, num % 10, x - (startPosCoX + 1) * 5, y, modifier);
                num /= 10;
                ++startPosCoX;
            }
        }
    }

    private void drawDigit(Graphics g, int num, int x, int y, int modifier) {
        // Digits are 5 by 7 cells: the column is the digit and the row the modifier.
        drawImageClip(g, x, y, this.digitImage, num * 5, modifier * 7, 5, 7);
    }

    public void drawIcon(Graphics g, int id, int x, int y) {
        // Icons are 16 px cells in a single row of the skill image, indexed by id.
        drawImageClip(g, x, y, this.iconImage, id * 16, 0, 16, 16);
    }

    public void drawBanner(Graphics g) {
        g.setColor(0);
        // The black band grows with bannerOffset, so the banner opens from the middle outwards.
        g.fillRect(0, bannerY - bannerOffset - 2, bannerWidth,
                bannerOffset * 2 + 5);
        g.setColor(16777215);
        g.drawLine(0, bannerY - bannerOffset, bannerWidth, bannerY
                - bannerOffset);
        g.drawLine(0, bannerY + bannerOffset, bannerWidth, bannerY
                + bannerOffset);
        // Text only appears once the banner is fully open.
        if (bannerOffset == bannerMax && bannerText != null) {
            g.setColor(16777215);
            g.drawString(bannerText, bannerX, bannerY - fontHeight / 2, 17);
        }
    }

    public void updateBanner() {
        // With fontHeight 12, bannerMax is 10 and the banner opens in 5 frames, 2 px each.
        if (bannerOffset >= bannerMax) {
            bannerOffset = bannerMax;
            // Once open, the timer rises every fifth frame, so the banner closes by itself after
            // 10 to 15 frames.
            if (frameCounter % 5 == 0) {
                stateTimer += 1;
            }
            // the banner confirms itself after a short delay
            if (stateTimer == 3) {
                keyAction = 5;
            }
        } else {
            // Input is dropped while the banner opens, so a press cannot skip it.
            clearKeyInput();
            bannerOffset += 2;
        }
    }

    public void startTalk(final String msg, final int speaker) {
        try {
            // Lines are wrapped to 118 px to fit the 125 px box.
            this.talkLines = this.resources.wrapText(msg, font, 118, " ,.?!" + (char) 10);
            this.talkActor = (byte) speaker;
            // The box goes to the top when the speaker stands in the lower half of the screen,
            // otherwise to the bottom at y 96.
            if (talkActor < 16 && mapActors[talkActor] != null
                    && mapActors[talkActor].getY() - cameraY > (screenHeight / 2)) {
                this.talkY = 0;
            } else {
                this.talkY = (screenHeight - 16 * 2);
            }
            this.talkLength = talkLines.length;
            this.talkIndex = 0;
            // Speaker 99 switches to GAME_INIT, so the text shows on a black screen.
            if (talkActor == 99) {
                gameState = GAME_INIT;
            }
            scriptMode = 5;
        } catch (Exception e) {
            debugLog("error on initTalk()");
            e.printStackTrace();
        }
    }

    public void drawTalk(final Graphics g) {
        g.setColor(0x000000);
        g.fillRect(1, talkY, 125, 4 * 8);
        g.setColor(0xffffff);
        g.drawRect(1, talkY, 125, 4 * 8);
        // One line shows per page; advanceTalk steps through them.
        for (int line = 0; line < 1; line++) {
            if (line + talkIndex < talkLength) {
                g.drawString(talkLines[talkIndex + line], 5, talkY + 9 + (fontHeight + 1) * line, 20);
            }
        }
        // An arrow marks the speaker when it is a field actor present on the map.
        if (talkActor < 16) {
            if (mapActors[talkActor] != null) {
                drawArrow(g, mapActors[talkActor].getX() - cameraX + 6,
                        mapActors[talkActor].getY() - cameraY - 12, 1);
            }
        }
    }

    public void clearTalk() {
        this.talkLength = 0;
        this.talkIndex = 0;
        this.talkLines = null;
        // 99 marks no speaker, so drawTalk draws no arrow.
        this.talkActor = 99;
    }

    public boolean advanceTalk() {
        // Select or down moves to the next line; past the last line the talk ends and false tells
        // updateScript to resume the script.
        if (keyAction == 5 || keyAction == 4) {
            if (talkIndex + 1 >= talkLength) {
                clearTalk();
                clearKeyInput();
                return false;
            }
            talkIndex++;
        }
        clearKeyInput();
        return true;
    }

    private void drawLoading(final Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(255, 255, 255);
        // The text starts three CJK widths left of centre.
        g.drawString(loadingText, (screenWidth >> 1) - cjkWidth * 3, screenHeight >> 1, 20);
    }

    public void updateLoadingText() {
        // The first matching test wins: frame 8 shows no dots, 9 one, 10 two and 11 three.
        if (frameCounter % 4 == 0) {
            loadingText = "加载      ";
        } else if (frameCounter % 3 == 0) {
            loadingText = "加载 .    ";
        } else if (frameCounter % 2 == 0) {
            loadingText = "加载 . .  ";
        } else if (frameCounter % 1 == 0) {
            loadingText = "加载 . . .";
        }
        clearKeyInput();
    }

    // draws the actors sorted by their y position
    public void drawActors(final Graphics g) {
        try {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            int size = 0;
            // Counts actors first so the sort arrays are sized exactly.
            for (int i = 0; i < 16; i++) {
                if (mapActors[i] != null) {
                    size++;
                }
            }
            int[] tempY = new int[size];
            int[] tempH = new int[size];
            int index = 0;
            for (int i = 0; i < 16; i++) {
                if (mapActors[i] != null) {
                    tempY[index] = mapActors[i].getY();
                    tempH[index] = i;
                    index++;
                }
            }
            int temp = 0;
            // Sorts by y so actors lower on screen are drawn later, over the ones behind them.
            for (int row = 0; row < size; row++) {
                for (int list = row + 1; list < size; list++) {
                    if (tempY[row] > tempY[list]) {
                        temp = tempY[row];
                        tempY[row] = tempY[list];
                        tempY[list] = temp;

                        temp = tempH[row];
                        tempH[row] = tempH[list];
                        tempH[list] = temp;
                    }
                }
            }
            Actor actor = null;
            for (int item = 0; item < size; item++) {
                actor = mapActors[tempH[item]];
                // Anchored bottom-centre at the foot of the actor's 16 px tile.
                actor.paint(g, (actor.getX() + 8) - cameraX, (actor.getY() + 16) - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Exception e) {
            debugLog("error on renderPlayer");
            e.printStackTrace();
        }
    }

    public void markActorTiles() {
        for (int item = 0; item < 16; item++) {
            if (mapActors[item] != null) {
                // Uses the tile holding each actor's top-left pixel.
                final int x = mapActors[item].getX() / 16;
                final int y = mapActors[item].getY() / 16;

                // The player's own tile is cleared so the player never blocks itself.
                if (item == playerIndex) {
                    mapData[1][x][y] = 0;
                } else {
                    mapData[1][x][y] = 1;
                }
            }
        }
    }

    private synchronized void renderMap(final Graphics g) {
        try {
            // Sub-tile offsets shift the grid; extra tiles at the right and bottom cover partial
            // tiles.
            final int x = cameraX % 16;
            final int y = cameraY % 16;

            final int tile_x1 = cameraX / 16;
            final int tile_y1 = cameraY / 16;
            final int tile_x2 = (cameraX + screenWidth) / 16 + 1;
            final int tile_y2 = (cameraY + screenHeight) / 16 + 1;

            g.setColor(0xb6a24b);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // With cameraX -16, tile_x1 is -1 and x is 0, so column 0 is drawn at 16 px and column
            // -1 is skipped.
            for (int i = tile_x1; i < tile_x2; i++) {
                for (int j = tile_y1; j < tile_y2; j++) {
                    if (i >= 0 && j >= 0 && j < mapHeight && i < mapWidth) {
                        // Tile id n comes from position n - 1 in the tileset: with 8 tiles per
                        // row, id 10 is column 1, row 1, source (16, 16).
                        drawImageClip(g, (i - tile_x1) * 16 - x, (j - tile_y1) * 16 - y, XuanyuanGameCanvas.tileset,
                                ((mapData[0][i][j] - 1) % tilesPerRow) * 16, ((mapData[0][i][j] - 1) / tilesPerRow) * 16, 16, 16);
                    }
                }
            }
        } catch (Exception e) {
            debugLog("renderMap error:" + e.toString());
            e.printStackTrace();
        }
    }

    public void startBattle() {
        // The frame and bar images are loaded once and released by clearBattleData.
        if (this.slotFrame == null) {
            this.slotFrame = resources.loadImage("t");
            this.barImage = resources.loadImage("r");
        }
        try {
            battleState = 0;
            partyCount = 0;
            enemyCount = 0;
            int i = 0;
            // Turn gauges restart at 0 each battle. The special gauge specialGauge carries over
            // until a special is used.
            for (i = 0; i < 2; i++) {
                if (party[i] != null) {
                    this.partyCount++;
                    party[i].turnGauge = 0;
                }
            }
            for (i = 0; i < 2; i++) {
                // Party slots are copied every battle, so a missing hero leaves its slot null.
                this.battleSlots[i] = party[i];
            }
            if (scriptedBattle) {
                // A scripted battle uses the enemies spawnBattle placed.
                for (i = 2; i < 6; i++) {
                    if (this.battleSlots[i] != null) {
                        enemyCount++;
                        this.battleSlots[i].rank = (byte) i;
                    }
                }
            } else {
                for (i = 2; i < 6; i++) {
                    battleSlots[i] = null;
                }
                // randomEnemies draws from dropTable, which only setDropTable fills, so a script
                // must have set it before a random battle.
                Hero[] randomMonsters = randomEnemies();
                enemyCount = (byte) randomMonsters.length;
                for (i = 0; i < enemyCount; i++) {
                    battleSlots[2 + i] = randomMonsters[i];
                    battleSlots[2 + i].rank = (byte) (2 + i);
                }
            }
            // Both limits scale with everyone on the field. turnThreshold is 25 times the summed
            // turnRate; specialCap is 100 times the summed specialRate. With turnRate 3, 3, 2, 2
            // the threshold is 250, so a fighter gaining 3 per tick acts about every 84 ticks.
            turnThreshold = 0;
            specialCap = 0;
            for (i = 0; i < 6; i++) {
                Hero hero = battleSlots[i];
                if (hero != null) {
                    // Position comes from the rank, which equals the slot index here.
                    hero.setPosition(battleStartPos[hero.rank][0],
                            battleStartPos[hero.rank][1]);
                    hero.targetPriority = hero.rank;
                    hero.idle();
                    this.turnThreshold += hero.turnRate;
                    this.specialCap += hero.specialRate;
                }
            }
            this.turnThreshold *= 25;
            this.specialCap *= 100;
            this.gameState = GAME_BATTLE;

            // State 6 makes the first updateBattle call endTurn, which picks the first actor.
            this.battleState = 6;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public void releaseBattleImages() {
        this.slotFrame = null;
        this.barImage = null;
    }

    // 3: the party is defeated, 0: all enemies are defeated, -1: battle goes on
    public byte battleResult() {
        int result = -1;
        int deadParty = 0;
        for (int i = 0; i < 2; i++) {
            if (this.battleSlots[i] != null && this.battleSlots[i].fallen) {
                deadParty++;
            }
        }
        // A party with no members counts as defeated.
        if (deadParty == this.partyCount)
        {
            result = 3;
        }
        int dead = 0;
        for (int i = 2; i < 6; i++)
        {
            if (battleSlots[i] != null && battleSlots[i].fallen) {
                dead++;
            }
        }
        // The enemy check runs last, so if both sides are down the result is victory.
        if (dead == enemyCount) {
            result = 0;
        }
        return (byte) result;
    }

    public void pickNextActor() {

        // -1 makes advanceTurn's scan start at slot 0 on every turn.
        activeSlot = -1;
        advanceTurn();

        // A party member acts: aim at the first living enemy and wait for input in state 1. The
        // special is ready once specialGauge has reached specialCap.
        if (activeSlot < 2)
        {
            // Aims at the first living enemy by slot.
            for (int j = 2; j < 6; j++)
            {
                if (this.battleSlots[j] != null
                        && !this.battleSlots[j].fallen) {
                    targetSlot = (byte) j;
                    break;
                }
            }

            // The special is only offered once the gauge is full.
            if (this.battleSlots[activeSlot].specialGauge >= specialCap) {
                specialReady = true;
            } else {
                specialReady = false;
            }

            this.battleSlots[activeSlot].walk();
            battleState = 1;
            return;
        }
        // An enemy acts. next adds 5 when slot 0 is alive and 10 when slot 1 is. With both alive,
        // slot 1 is chosen only when slot 0's targetPriority is larger; startBattle sets it to the
        // rank, so that starts as slot 0.
        byte next = 0;
        if (this.battleSlots[0] != null && !this.battleSlots[0].fallen) {
            next = 5;
        }
        if (this.battleSlots[1] != null && !this.battleSlots[1].fallen) {
            next += 10;
        }
        if (next == 5) {
            next = 0;
        } else if (next == 10) {
            next = 1;
        } else if (next == 15)
        {
            if (this.battleSlots[0].targetPriority > this.battleSlots[1].targetPriority) {
                next = 1;
            } else {
                next = 0;
            }
        }
        targetSlot = next;
        // The enemy then waits in state 2 for select before it strikes.
        this.battleSlots[activeSlot].walk();
        battleState = 2;
    }

    // fills the action gauges until one fighter is ready to act
    public void advanceTurn() {
        // Scanning starts after the slot that acted last and wraps until a living fighter's gauge
        // reaches turnThreshold. That fighter pays turnThreshold from its gauge, so any excess
        // carries to its next turn. Only party slots fill specialGauge, capped at specialCap.
        int start = (activeSlot + 1) % 6;
        // i is taken modulo 6 and so always passes i < 6; the loop runs until a living fighter is
        // ready.
        for (int i = start; i < 6; i = ++start % 6)
        {
            if (battleSlots[i] != null && !battleSlots[i].fallen) {
                Hero hero = battleSlots[i];
                if (hero.turnGauge >= turnThreshold) {
                    activeSlot = (byte) i;
                    hero.turnGauge -= turnThreshold;
                    return;
                }
                hero.turnGauge += hero.turnRate;
                // Enemies fill only the turn gauge.
                if (i < 2 && hero.specialGauge < specialCap)
                {
                    hero.specialGauge += hero.specialRate;
                    if (hero.specialGauge > specialCap) {
                        hero.specialGauge = specialCap;
                    }
                }
                repaint();
            }
        }
    }

    public void drawBattle(final Graphics g) {
        clearScreen(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xa0af3c);
        // The battlefield is the green band from y 25 to 100; the party panel sits below it.
        g.fillRect(0, 25, 128, 75);
        for (int i = 0; i < 6; i++) {
            // Fallen fighters are not drawn.
            if (this.battleSlots[i] != null && !this.battleSlots[i].fallen) {
                this.battleSlots[i].paint(g);
            }
        }
        drawParty(g);
        if (hudVisible) {
            drawBattlePrompt(g);
        }
        switch (battleState) {
        case 1:
            // While choosing, the target gets an arrow and its hp.
            g.setColor(0x00ffff);
            drawArrow(g, battleSlots[targetSlot].posX + 4,
                    battleSlots[targetSlot].posY - 4, 1);
            drawNumber(g, battleSlots[targetSlot].hp,
                    battleSlots[targetSlot].posX - 8,
                    battleSlots[targetSlot].posY - 4, 1, 0);
            break;
        case 5:
            // The damage number rises by one pixel per actionTimer step.
            drawNumber(g, effectValue, battleSlots[targetSlot].posX,
                    battleSlots[targetSlot].posY - 7 - actionTimer,
                    effectType, 0);
            break;
        case 7:
            drawConfirmDialog(g, "是否退出", true);
            break;
        case 8:
            drawMenu(g, (screenWidth - 88) >> 1, (screenHeight - 92) >> 1);
            break;
        case 10:
            drawArrow(g, battleSlots[targetSlot].posX + 4,
                    battleSlots[targetSlot].posY - 4, 1);
            break;
        case 11:
            effectSprites[0].paint(g, battleSlots[activeSlot].posX,
                    battleSlots[activeSlot].posY, 20);
            break;
        case 12:
            int i;
            Hero loopTarget = null;
            // Each living target gets its effect sprite, and its number when the skill shows one.
            for (i = 0; i < this.targetIndices.length; i++) {
                loopTarget = this.battleSlots[this.targetIndices[i]];
                if (loopTarget != null && !loopTarget.fallen) {
                    if (showEffectValue) {
                        drawNumber(g, effectValue, loopTarget.posX, loopTarget.posY
                                - 7 - actionTimer, effectType, 0);
                    }
                    effectSprites[i + 1].paint(g, loopTarget.posX,
                            loopTarget.posY, 20);
                }
            }
            break;
        case 13:
            drawBanner(g);
            break;
        case 14:
            drawBanner(g);
            break;
        }
    }

    public void showBattleHud() {
        hudVisible = true;
    }

    public void hideBattleHud() {
        hudVisible = false;
    }

    public void drawBattlePrompt(final Graphics g) {
        String text = null;
        switch (battleState) {
        case 1:
            // A prompt strip across the top names the acting fighter.
            text = battleSlots[activeSlot].name + "攻击对象?";
            break;
        case 2:
            text = battleSlots[activeSlot].name + "准备攻击";
            break;
        case 10:
            // Only single-target skills ask for a target.
            if (skillKind == 0 || skillKind == 2) {
                text = "选择" + skillNames[chosenSkill] + "的对象";
            }
            break;
        }
        if (text != null) {
            g.setColor(0);
            g.fillRect(0, 0, bannerWidth, fontHeight + 6);
            g.setColor(16777215);
            g.drawLine(0, 1, bannerWidth, 1);
            g.drawLine(0, 0 + fontHeight + 5, bannerWidth, 0 + fontHeight + 5);
            g.setColor(16777215);
            g.drawString(text, bannerX, 3, 17);
        }
    }

    public void showDialog(int after, String text) {
        // The banner is shown in battle state 14, and updateDialog acts on afterDialog once it is
        // dismissed.
        afterDialog = (byte) after;
        showBanner(text);
        this.battleState = 14;
    }

    public void updateDialog() {
        updateBanner();
        if (this.keyAction == 5) {
            clearBanner();
            switch (afterDialog) {
            case 0:
                battleState = 11;
                break;
            case 1:
                // Goes straight to the effects, skipping playback.
                applyPendingEffects();
                break;
            case 2:
                battleState = 1;
                break;
            }
        }
    }

    public void drawParty(final Graphics g) {
        try {
            for (int i = 0; i < 2; i++) {
                // Each party member gets a 64 px panel: head image, then three bars or its special
                // icon.
                if (this.battleSlots[i] != null) {
                        g
                                .drawImage(this.battleSlots[i].headImage, 4 + i
                                        * 64, 109, 20);
                        // When the active hero's special is ready, its skill icon replaces the
                        // bars.
                        if (i == this.activeSlot && this.specialReady) {
                            drawIcon(g, this.battleSlots[i].specialSkill, 22 + i * 64
                                    + 2, 109);
                        } else {
                            g.drawImage(this.slotFrame, 22 + i * 64, 107, 20);
                            if (!this.battleSlots[i].fallen) {
                                // Each bar is 30 px at full: hp 15 of 20 draws 22 px. The turn bar
                                // is scaled by turnThreshold and the special bar by specialCap.
                                drawImageClip(g, 25 + i * 64, 111,
                                        this.barImage, 0, 0, this.battleSlots[i].hp
                                                * 30 / this.battleSlots[i].maxHp, 3);
                                drawImageClip(g, 25 + i * 64, 115,
                                        this.barImage, 0, 4, this.battleSlots[i].turnGauge
                                                * 30 / this.turnThreshold, 4);
                                drawImageClip(g, 25 + i * 64, 120,
                                        this.barImage, 0, 9, this.battleSlots[i].specialGauge
                                                * 30 / this.specialCap, 3);
                                // hp digits are drawn in plain digit row 0.
                                drawNumber(g, this.battleSlots[i].hp, i * 64 + 36, 105,
                                        0, 0);
                            } else {
                                // A fallen hero's head is crossed out in red.
                                g.setColor(0xff0000);
                                g.drawLine(4 + i * 64, 109, 4 + i * 64 + 16, 109 + 16);
                                g.drawLine(4 + i * 64 + 16, 109, 4 + i * 64, 109 + 16);
                            }
                        }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateBattle() {
        switch (battleState) {
        case 1:
            // The active hero animates at half the frame rate while the player chooses.
            if (frameCounter % 2 == 0) {
                this.battleSlots[activeSlot].updateFrame();
            }
            switch (this.keyAction) {
            case 2:
                // Up and right go to the previous enemy, down and left to the next.
                this.targetSlot = prevEnemy(this.targetSlot);
                break;
            case 4:
                this.targetSlot = nextEnemy(this.targetSlot);
                break;
            // Select attacks the chosen enemy.
            case 5:
                resolveAttack(true);
                break;
            case 6:
                this.targetSlot = nextEnemy(this.targetSlot);
                break;
            case 8:
                this.targetSlot = prevEnemy(this.targetSlot);
                break;
            // The left soft key opens the battle menu of status, help and quit.
            case 9:
                setMenu(null, new String[] { "属性", "帮助", "退出" });
                this.battleState = 8;
                break;
            case Canvas.KEY_NUM1:
                // Key 1 uses the special only once specialReady is set.
                if (this.specialReady) {
                    useItem(12);
                }
                break;
            }
            break;

        case 2:
            // An enemy strike waits for select, so the player sees it coming.
            if (this.keyAction == 5) {
                resolveAttack(false);
            }
            if (frameCounter % 2 == 0) {
                this.battleSlots[activeSlot].updateFrame();
            }
            break;

        case 5:
            updateStrike();
            break;

        case 6:
            endTurn();
            break;

        case 7:
            // Quit prompt: yes leaves to the title, no returns to target choice.
            if (this.keyAction == 9) {
                clearBattleData();
                showTitle();
                break;
            }
            if (this.keyAction == 10) {
                battleState = 1;
            }
            break;

        case 8:
            switch (this.keyAction) {
            case 2:
                // The battle menu does not wrap.
                if (this.menuCursor > 0) {
                    this.menuCursor--;
                }
                break;
            case 4:
                if (this.menuCursor < this.menuItems.length - 1) {
                    this.menuCursor++;
                }
                break;
            case 5:
            case 9:
                switch (this.menuCursor) {
                case 0:
                    // Status is opened without editing, and its back key returns to battle.
                    openStatus(false);
                    break;
                case 1:
                    setHelpTopic(GAME_BATTLE);
                    break;
                case 2:
                    this.battleState = 7;
                    break;
                }
                break;
            case 10:
                this.battleState = 1;
                clearMenu();
                break;
            }
            break;

        case 9:
            applyPendingEffects();
            break;

        case 10:
            switch (keyAction) {
            case 2:
            case 6:
                // Single-enemy skills cycle enemies; single-ally skills cycle living party
                // members.
                if (this.skillKind == 0)
                {
                    this.targetSlot = prevEnemy(this.targetSlot);
                } else if (this.skillKind == 2) {
                    this.targetSlot = cycleTarget(this.targetSlot, false);
                }
                break;
            case 4:
            case 8:
                if (this.skillKind == 0)
                {
                    this.targetSlot = nextEnemy(this.targetSlot);
                } else if (this.skillKind == 2) {
                    this.targetSlot = cycleTarget(this.targetSlot, true);
                }
                break;
            case 5:
                applySkill();
                break;
            case 10:
                battleState = 1;
                // Cancelling a skill goes back to the first living enemy from slot 2.
                this.targetSlot = nextEnemy(1);
                break;
            }
            break;
        case 11:
        case 12:
            updateEffects();
            break;

        case 13:
            updateBanner();
            if (this.keyAction == 5) {
                clearBanner();
                switch (resultState) {
                // Victory dismissed: rewards start from enemy slot 2.
                case 0:
                    resultIndex = 2;
                    resultState = 1;
                    processRewards();
                    break;
                case 1:
                    // A drop banner was confirmed, so the herb is added before moving on.
                    addHerb(this.rewardHerb, 1);
                    resultIndex++;
                    processRewards();
                    break;
                case 2:
                    // An experience banner was confirmed, so it is applied before moving on.
                    addExpToSlot(resultIndex);
                    resultIndex++;
                    processRewards();
                    break;
                // Defeat dismissed: the party is revived and the game goes back to the field.
                case 3:
                    this.needRedraw = true;
                    gameState = GAME_FIELD;
                    int i;
                    // After a defeat the fallen get up again with 5 hp, but their stored
                    // experience is reset to 0.
                    for (i = 0; i < 2; i++) {
                        if ((party[i] != null) && (party[i].fallen)) {
                            party[i].fallen = false;
                            party[i].hp = 5;
                            party[i].experience = 0;
                        }
                    }
                    // A scripted defeat runs its loss entry instead of ending the game.
                    if (scriptedBattle) {
                        seekScript(this.scriptArgs[1]);
                        break;
                    }
                    showGameOver();
                    break;
                }
            }
            break;

        case 14:
            updateDialog();
            break;
        }
        // Input is cleared once per battle frame, whatever the state.
        clearKeyInput();
    }

    public byte nextEnemy(int target) {
        do {
            // Wraps from 5 past the party slots: 5 becomes 0, which becomes 2. At least one living
            // enemy is needed for the loop to end.
            int next = (target + 1) % 6;
            target = next < 2 ? 2 : next;
        } while (this.battleSlots[target] == null
                || this.battleSlots[target].fallen);
        return (byte) target;
    }

    public byte prevEnemy(int target) {
        do {
            // Wraps from 2 back to 5: 2 becomes 1, which becomes 5.
            int prev = (target + 5) % 6;
            target = prev == 1 ? 5 : prev;
        } while (this.battleSlots[target] == null
                || this.battleSlots[target].fallen);
        return (byte) target;
    }

    /**
     * Damage lands only after both animations finish and actionTimer passes 8. The timer rises
     * every second frame, so that takes at least 18 frames. A struck fighter of kind 0 also gains
     * twice the damage on its turnGauge, capped at specialCap.
     */
    public void updateStrike() {
        final Hero attacker = this.battleSlots[activeSlot];
        final Hero defender = this.battleSlots[targetSlot];
        if (frameCounter % 2 == 0) {
            if (!attacker.isAnimationDone()) {
                attacker.updateFrame();
            }
            if (!defender.isAnimationDone()) {
                defender.updateFrame();
            }
            // actionTimer only rises on even frames, the same ones the animations step on.
            this.actionTimer += 1;
        }
        if (attacker.isAnimationDone() && defender.isAnimationDone() && (this.actionTimer > 8)) {
            this.actionTimer = 0;
            attacker.idle();
            defender.idle();
            // hp may drop to 0 or below; endTurn then marks the fighter fallen.
            defender.hp -= this.effectValue;
            if (defender.kind == 0)
            {
                defender.turnGauge += (this.effectValue * 2);
                if (defender.turnGauge > specialCap) {
                    defender.turnGauge = specialCap;
                }
            }
            // Back to state 6, where endTurn checks for fallen fighters and picks the next actor.
            this.battleState = 6;
        }
    }

    public void updateEffects() {
        if (frameCounter % 2 == 0) {
            Hero hero = null;
            // State 11 plays the caster's animation and the caster sprite, then moves to the
            // target effects.
            if (battleState == 11) {
                hero = this.battleSlots[this.activeSlot];
                if (!hero.isAnimationDone()) {
                    hero.updateFrame();
                }
                if (!this.effectSprites[0].isLastCell()) {
                    this.effectSprites[0].advance();
                }
                // actionTimer must pass 8, which is at least 18 frames at one step per two frames.
                if (hero.isAnimationDone() && hero.isAnimationDone() && this.actionTimer > 8)
                {
                    this.actionTimer = 0;
                    hero.idle();
                    battleState = 12;
                }
                this.actionTimer += 1;
            } else if (battleState == 12) {
                // State 12 animates each living target and its effect sprite.
                for (int i = 0; i < this.targetIndices.length; i++) {
                    hero = this.battleSlots[this.targetIndices[i]];
                    if (hero != null && !hero.fallen) {
                        hero.updateFrame();
                        if (hero.isAnimationDone()) {
                            hero.idle();
                        }
                    }
                }
                if (this.effectSprites != null) {
                    for (int i = 1; i < this.effectSprites.length; i++) {
                        if (!this.effectSprites[i].isLastCell()) {
                            this.effectSprites[i].advance();
                        }
                    }
                }
                // After about five steps the effects are applied in state 9.
                if (this.actionTimer > 3) {
                    this.actionTimer = 0;
                    battleState = 9;
                }
                this.actionTimer += 1;
            }
        }
    }

    public void endTurn()
    {
        int i;
        for (i = 0; i < 6; i++) {
            // Only living fighters with hp at or below 0 are marked fallen.
            if ((this.battleSlots[i] != null) && (!this.battleSlots[i].fallen) && this.battleSlots[i].hp <= 0) {
                this.battleSlots[i].fallen = true;
                // Only an enemy's fall earns experience.
                if (i >= 2)
                {
                    // Experience for the fighter that just acted: 5 plus twice the level gap, at
                    // least 1, then doubled, with the running total capped at 99. Enemy level 4
                    // against the actor's 3 gives 7, so 14 is added.
                    int xp = 5 + (this.battleSlots[i].level - this.battleSlots[activeSlot].level)
                            * 2;
                    int gain = xp <= 0 ? 1 : xp;
                    this.battleSlots[activeSlot].battleExp += (gain * 2);
                    this.battleSlots[activeSlot].battleExp = (this.battleSlots[activeSlot].battleExp > 99 ? 99
                            : this.battleSlots[activeSlot].battleExp);
                }
            }
        }
        byte result = battleResult();
        // The battle goes on unless one side is all down.
        if (result != 0 && result != 3) {
            pickNextActor();
        } else {
            setBattleResult(result);
        }
    }

    public void setBattleResult(byte result) {
        this.resultState = result;
        // Any result other than 0 shows the defeat banner.
        if (this.resultState == 0) {
            this.showBanner("胜利");
        } else {
            this.showBanner("失败");
        }
        this.battleState = 13;
    }

    // walks through the drops of the enemies and the experience of the party
    public void processRewards() {
        boolean nexton = false;
        try {
            // After enemy slot 5, the walk turns to party slots 0 and 1 for experience.
            if (resultIndex == 6) {
                resultState = 2;
                resultIndex = 0;
            }
            // Slots 2 to 5 roll drops; an enemy with no drop, or an empty slot, moves on at once.
            if (resultIndex >= 2) {
                // Reaching slot 2 again after the experience banners ends the battle.
                if (resultState == 2) {
                    endBattle();
                }
                resultState = 1;
                if (battleSlots[resultIndex] != null) {
                    this.rewardHerb = rollDrop(battleSlots[resultIndex].heroIndex);
                    if (rewardHerb > 0) {
                        showBanner("获得" + herbNames[this.rewardHerb]);
                        return;
                    }
                    nexton = true;
                } else {
                    nexton = true;
                }
            } else {
                // Party slots show their experience banner; addExpToSlot applies it when the
                // banner is confirmed.
                resultState = 2;
                if (battleSlots[resultIndex] != null)
                {
                    // A hero above level 17 earns no experience.
                    if (battleSlots[resultIndex].level > 17) {
                        battleSlots[resultIndex].battleExp = 0;
                    }
                    String text = battleSlots[resultIndex].name + "获得" + battleSlots[resultIndex].battleExp + "经验";
                    // The banner adds the level-up note when the total reaches 99.
                    if (battleSlots[resultIndex].experience + battleSlots[resultIndex].battleExp >= 99) {
                        text = text + "升级";
                    }
                    showBanner(text);
                } else {
                    nexton = true;
                }
            }
            // Skipped slots recurse to the next one, so one call walks to the next slot with a
            // banner.
            if (nexton) {
                resultIndex = resultIndex + 1;
                processRewards();
            }
        } catch (Exception e) {
            debugLog("fightResultManager() error !!!!!!!!!!");
            e.printStackTrace();
        }
    }

    /**
     * Back to the field. Fallen party members get up with 5 hp. Battle experience battleExp is
     * cleared because it was already added on confirm. Enemy slots are emptied. A scripted battle
     * continues at the first entry given to spawnBattle.
     */
    public synchronized void endBattle()
    {
        this.needRedraw = true;
        gameState = GAME_FIELD;
        for (int i = 0; i < 6; i++) {
            if (i < 2) {
                if (party[i] != null) {
                    party[i].battleExp = 0;
                    if (party[i].fallen) {
                        party[i].fallen = false;
                        party[i].hp = 5;
                    }
                }
            } else {
                // Enemy slots are emptied; party slots still reference the heroes.
                battleSlots[i] = null;
            }
        }
        if (scriptedBattle) {
            seekScript(scriptArgs[0]);
        }
    }

    /**
     * Adds battle experience. Reaching 99 raises the level by one and keeps the excess, adds 5
     * maxHp, refills hp and raises strength, agility and intelligence by 1. Example: experience 90
     * plus battleExp 14 gives level +1 and experience 5. At level 17 experience is pinned at 99 and 5 hp
     * is added instead.
     */
    public void addExpToSlot(int slot) {
        if (slot >= 2)
        {
            // Slots 2 to 5 are enemies and gain nothing.
            return;
        }
        final Hero hero = party[slot];
        if (hero != null) {
            if (hero.experience + hero.battleExp >= 99) {
                if (hero.level < 17) {
                    ++hero.level;
                    hero.experience = (byte) (hero.experience + hero.battleExp - 99);
                    hero.maxHp += 5;
                    hero.hp = hero.maxHp;
                    ++hero.strength;
                    ++hero.agility;
                    ++hero.intelligence;
                } else
                {
                    hero.experience = 99;
                    hero.hp += 5;
                }
            } else {
                hero.experience += hero.battleExp;
            }
            // clampStats keeps the raised stats in range.
            hero.clampStats();
        }
    }

    /**
     * Hit ratio = (intelligence + agility / 2 + roll) / (target strength + target intelligence / 2 +
     * 1). Below 1 the damage is 1. Otherwise damage = roll(1, maxDamage) * (target strength +
     * intelligence / 2) / (own strength + intelligence / 2) + 1, doubled at a ratio of 2 or more. Example:
     * 6 + 2 + roll 2 = 10 over 4 + 2 + 1 = 7 gives ratio 1; a roll of 3 then gives 3 * 6 / 7 + 1 =
     * 3. The damage itself is applied later by updateStrike.
     */
    public void resolveAttack(boolean byParty) {
        Hero actor = this.battleSlots[activeSlot];
        Hero target = this.battleSlots[this.targetSlot];
        int attackScore = actor.intelligence + actor.agility / 2;
        // The roll adds 0 to 5 to the attack score before dividing.
        int ratio = (attackScore + resources.randomInt(0, 5))
                / (target.strength + target.intelligence / 2 + 1);
        int damage;
        if (ratio >= 1)
        {
            damage = resources.randomInt(1, actor.maxDamage) * (target.strength + target.intelligence / 2)
                    / (actor.strength + actor.intelligence / 2) + 1;
            if (ratio >= 2) {
                damage = 2 * damage;
            }
        } else {
            damage = 1;
        }
        // Type 2 draws the damage number in the third digit row.
        setEffect(true, damage, 2);
        actor.attack();
        // The target's reaction plays alongside the attack in state 5.
        target.die();
        this.battleState = 5;
    }

    /**
     * medicineBonus columns are applied as hp, strength, agility and intelligence, through
     * applyStat so the result is clamped. Herb 3 adds 30 hp. Returns the count left; 0 means the
     * herb's row is gone.
     */
    public int useHerb(int slot, int i) {
        this.pendingEffects = new byte[1][4];
        this.pendingEffects[0][0] = medicineBonus[i][0];
        this.pendingEffects[0][1] = medicineBonus[i][1];
        this.pendingEffects[0][2] = medicineBonus[i][2];
        this.pendingEffects[0][3] = medicineBonus[i][3];
        // Stat codes 1, 4, 5 and 6 are hp, strength, agility and intelligence.
        applyStat(party[slot], 1, this.pendingEffects[0][0]);
        applyStat(party[slot], 4, this.pendingEffects[0][1]);
        applyStat(party[slot], 5, this.pendingEffects[0][2]);
        applyStat(party[slot], 6, this.pendingEffects[0][3]);
        this.pendingEffects = null;
        // One unit is used; a count left of 0 removes the herb's row.
        return reduceHerb(i, 1);
    }

    /**
     * modifier 12 uses the hero's specialSkill, modifier 13 its heldItem. A hero
     * without one gets a banner and returns to target choice.
     */
    public void useItem(int modifier) {
        final Hero hero = battleSlots[activeSlot];
        if (modifier == 12) {
            this.chosenSkill = hero.specialSkill;
            if (chosenSkill <= 0) {
                showDialog(2, "无技能!");
                return;
            }
        } else if (modifier == 13) {
            this.chosenSkill = hero.heldItem;
            if (chosenSkill <= 0) {
                showDialog(2, "无道具!");
                return;
            }
        }
        if (modifier == 12) {
            // A skill with a second stat code gets two effect rows.
            if (skillData[chosenSkill][4] > 0) {
                this.pendingEffects = new byte[2][2];
                this.pendingEffects[0][0] = skillData[chosenSkill][2];
                this.pendingEffects[0][1] = skillData[chosenSkill][1];
                this.pendingEffects[1][0] = skillData[chosenSkill][4];
                this.pendingEffects[1][1] = skillData[chosenSkill][3];
            } else if (skillData[chosenSkill][2] > 0) {
                this.pendingEffects = new byte[1][2];
                this.pendingEffects[0][0] = skillData[chosenSkill][2];
                this.pendingEffects[0][1] = skillData[chosenSkill][1];
            }
            // Skill ids 1 and 2 aim at enemies, 3 and up at allies; column 0 decides one target or
            // all.
            if (chosenSkill <= 2)
            {
                if (this.skillData[chosenSkill][0] == 0) {
                    this.skillKind = 0;
                    this.battleState = 10;
                } else {
                    this.skillKind = 1;
                    applySkill();
                }
            } else if (this.skillData[chosenSkill][0] == 0) {
                this.skillKind = 2;
                // Ally targeting starts at the first living party member.
                this.targetSlot = cycleTarget(-1, true);
                this.battleState = 10;
            } else {
                this.skillKind = 3;
                applySkill();
            }
        }
    }

    /**
     * Sets up targets and effect sprites for skillKind, then starts playback. Enemy skills go
     * straight to state 11. Ally skills first show the skill name, and the dialog leads into state
     * 11 through afterDialog 0.
     */
    public void applySkill() {
        debugLog("useSkillType::::" + skillKind);
        switch (this.skillKind) {
        case 0:
            // One enemy is hit: its rank is stored, and playback starts at once.
            this.targetIndices = new byte[1];
            this.targetIndices[0] = battleSlots[this.targetSlot].rank;
            this.battleSlots[this.targetSlot].die();
            try {
                this.effectSprites = new Sprite[2];
                this.effectSprites[0] = new Sprite(this.skillSpriteNames[0]);
                this.effectSprites[1] = new Sprite(this.skillSpriteNames[0]);
                this.effectSprites[0].setFrame(0);
                this.effectSprites[1].setFrame(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.battleState = 11;
            break;
        case 1:
            // Ranks of the living enemies are collected as chars in a string, then turned into
            // targetIndices.
            String targetID = "";
            int k;
            for (k = 0; k < 4; k++) {
                if (this.battleSlots[2 + k] != null && !this.battleSlots[2 + k].fallen) {
                    targetID += (char) this.battleSlots[2 + k].rank;
                    this.battleSlots[2 + k].die();
                }
            }
            this.targetIndices = new byte[targetID.length()];
            // One sprite for the caster plus one per target.
            this.effectSprites = new Sprite[targetID.length() + 1];
            for (k = 0; k < this.targetIndices.length; k++) {
                this.targetIndices[k] = (byte) targetID.charAt(k);
            }
            try {
                for (k = 0; k < this.effectSprites.length; k++) {
                    if (k == 0) {
                        this.effectSprites[k] = new Sprite(this.skillSpriteNames[0]);
                        this.effectSprites[k].setFrame(0);
                    } else {
                        this.effectSprites[k] = new Sprite(this.skillSpriteNames[0]);
                        this.effectSprites[k].setFrame(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.battleState = 11;
            break;
        case 2:
            // One ally, chosen in state 10, is the target.
            this.targetIndices = new byte[1];
            this.targetIndices[0] = battleSlots[this.targetSlot].rank;
            try {
                this.effectSprites = new Sprite[2];
                this.effectSprites[0] = new Sprite(this.skillSpriteNames[0]);
                this.effectSprites[1] = new Sprite(this.skillSpriteNames[0]);
                this.effectSprites[0].setFrame(0);
                this.effectSprites[1].setFrame(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The skill name is announced, and afterDialog 0 then starts playback.
            showDialog(0, skillNames[this.chosenSkill]);
            break;
        case 3:
            // Skill 9 is refused in scripted battles; afterDialog 2 returns to target choice.
            if (this.chosenSkill == 9 && this.scriptedBattle) {
                showDialog(2, "不能使用");
                break;
            }
            String targetID1 = "";
            // All living party members are targets.
            for (int i = 0; i < 2; i++) {
                if (this.battleSlots[i] != null && !this.battleSlots[i].fallen) {
                    targetID1 += (char) this.battleSlots[i].rank;
                }
            }
            this.targetIndices = new byte[targetID1.length()];
            this.effectSprites = new Sprite[targetID1.length() + 1];
            for (int k1 = 0; k1 < this.targetIndices.length; k1++) {
                this.targetIndices[k1] = (byte) targetID1.charAt(k1);
            }
            try {
                for (int k1 = 0; k1 < this.effectSprites.length; k1++) {
                    if (k1 == 0) {
                        this.effectSprites[k1] = new Sprite(this.skillSpriteNames[0]);
                        this.effectSprites[k1].setFrame(0);
                    } else {
                        this.effectSprites[k1] = new Sprite(this.skillSpriteNames[0]);
                        this.effectSprites[k1].setFrame(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showDialog(0, skillNames[this.chosenSkill]);
            break;
        }
        // Skills show no number over their targets.
        setEffect(false, 0, 0);
        this.battleSlots[this.activeSlot].rest();
    }

    public byte cycleTarget(int target, boolean direction) {
        // If no party member is alive, the starting value is returned unchanged.
        byte next = (byte) target;
        int failures = 0;
        // Starting at -1 moving forward tests 0, then 1. A start of 2 or more returns at once.
        while (target < 2) {
            if (direction) {
                // Both directions wrap over two slots; moving back from 0 gives 1.
                target = (target + 1) % 2;
            } else {
                target = (target + 2 - 1) % 2;
            }
            if (this.party[target] != null && !this.party[target].fallen) {
                next = (byte) target;
                break;
            }
            // Gives up after a few tries so an empty party cannot loop forever.
            if (failures > 2) {
                break;
            }
            failures++;
        }
        return next;
    }

    /**
     * Stat codes shared with skillData: 0 skin, 1 hp, 2 rank, 3 level, 4 strength, 5
     * agility, 6 intelligence, 7 maxDamage, 19 turnRate, 20 specialRate. Any other code only clamps.
     */
    public void applyStat(Hero agent, int type, int value) {
        switch (type) {
        case 0:
            agent.skinId += value;
            break;
        case 1:
            agent.hp += value;
            break;
        case 2:
            agent.rank += value;
            break;
        case 3:
            agent.level += value;
            break;
        case 4:
            agent.strength += value;
            break;
        case 5:
            agent.agility += value;
            break;
        case 6:
            agent.intelligence += value;
            break;
        case 7:
            agent.maxDamage += value;
            break;
        case 19:
            agent.turnRate += value;
            break;
        case 20:
            agent.specialRate += value;
            break;
        }
        // Every change, even with an unknown code, ends with clampStats.
        agent.clampStats();
    }

    public void applyPendingEffects() {
        try {
            if (this.pendingEffects != null) {
                int i, s;
                Hero slot;
                switch (this.skillKind) {
                case 0:
                    // A single-enemy skill applies only its first row, to the chosen target.
                    applyStat(this.battleSlots[this.targetSlot], this.pendingEffects[0][0],
                            this.pendingEffects[0][1]);
                    break;
                case 1:
                    // An all-enemy skill applies every row to each living enemy.
                    for (s = 2; s < 6; s++) {
                        if ((this.battleSlots[s] != null)
                                && (!this.battleSlots[s].fallen)) {
                            slot = this.battleSlots[s];
                            for (i = 0; i < this.pendingEffects.length; i++) {
                                applyStat(slot, this.pendingEffects[i][0],
                                        this.pendingEffects[i][1]);
                            }
                        }
                    }
                    break;
                case 2:
                case 3:
                    // For ally skills only skill 3 has an effect, on targetSlot.
                    switch (this.chosenSkill) {
                    case 3:
                        slot = this.battleSlots[this.targetSlot];
                        for (i = 0; i < this.pendingEffects.length; i++) {
                            applyStat(slot, this.pendingEffects[i][0], this.pendingEffects[i][1]);
                        }
                        break;
                    }
                    break;
                }
            }
            // The skill is over: its state is cleared and the special gauge is spent, even when no
            // effect applied.
            this.skillKind = -1;
            this.pendingEffects = null;
            this.effectSprites = null;
            this.battleSlots[this.activeSlot].specialGauge = 0;
            this.specialReady = false;
            // Back to end of turn.
            this.battleState = 6;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEffect(boolean useValue, int value, int type) {
        this.showEffectValue = useValue;
        // The stored value is positive; effectType picks the digit row.
        this.effectValue = Math.abs(value);
        this.effectType = (byte) type;
        // Restarts the playback timer for the next animation.
        this.actionTimer = 0;
    }

    public void showBanner(String text) {
        this.bannerText = text;
        this.bannerOffset = 0;
        // Resetting stateTimer restarts updateBanner's auto-close count.
        this.stateTimer = 0;
    }

    public void clearBanner() {
        this.bannerText = null;
        this.bannerOffset = 0;
        this.stateTimer = 0;
    }

    public void initBanner() {
        bannerX = screenWidth >> 1;
        bannerY = screenHeight >> 1;
        // bannerMax is fontHeight minus 2: with height 12 the band opens to 10 px each side of
        // centre.
        bannerSpan = (fontHeight * 2);
        bannerMax = bannerSpan / 2 - 2;
        bannerOffset = 0;
        bannerWidth = screenWidth;
    }

    public void setHelpTopic(final int topic) {
        // helpReturnState is where updateHelpInput returns on back.
        this.helpReturnState = (byte) topic;
        this.helpPages = new String[3][2];
        this.helpPages[0][0] = "简介";
        this.helpPages[0][1] = "武侠题材情景游戏，宏大曲折的故事，创新的战斗模式，以及新颖表现手法，都使得这部游戏成为手机上的经典之作。";
        this.helpPages[1][0] = "操作";
        this.helpPages[1][1] = "方向键：角色行走\n方向键：切换菜单\n左软键：菜单/确认\n右软键：返回上级\n中心键：确认/事件\n井键：战斗提示";
        this.helpPages[2][0] = "关于";
        this.helpPages[2][1] = "发行商：示例发行\n开发商：示例工作室\n客服电话：\n01000000000 service@mobile.example";
        // The first page is wrapped to 110 px at once.
        this.pageLines = this.resources.wrapText(this.helpPages[0][1], font, screenWidth - 18, ",.?!" + (char) 10);
        this.helpIndex = 0;
        gameState = GAME_HELP;
    }

    public void clearHelpText() {
        helpIndex = 0;
        pageLines = null;
    }

    public void buildItemDescription(int type, int index, int amount) {
        this.statusText = "";
        // A positive amount starts the text with the count; index 0 below clears it.
        if (amount > 0) {
            this.statusText = " 数量 " + amount;
        }
        // Type 0 lists equipment bonuses from itemBonus, type 1 describes a skill from skillData,
        // type 2 lists herb effects from medicineBonus.
        switch (type) {
        case 0:
            if (index == 0) {
                this.statusText = "";
                break;
            }
            if (itemBonus[index][0] != 0) {
                statusText += " 伤害 " + itemBonus[index][0];
            }
            if (itemBonus[index][1] != 0) {
                statusText += " 力量 " + itemBonus[index][1];
            }
            if (itemBonus[index][2] != 0) {
                statusText += " 智力 " + itemBonus[index][2];
            }
            if (itemBonus[index][3] != 0) {
                statusText += " 敏捷 " + itemBonus[index][3];
            }
            if (itemBonus[index][4] != 0) {
                statusText += " 体力 " + itemBonus[index][4];
            }
            break;

        case 1:
            if (index == 0) {
                this.statusText = "";
                break;
            }
            // Skill ids above 2 act on allies, the rest on enemies.
            if (index > 2) {
                statusText += " 对己 ";
            } else {
                statusText += " 对敌 ";
            }
            if (skillData[index][0] == 0) {
                statusText += " 单体 ";
            } else {
                statusText += " 全体 ";
            }
            // Stat codes of 0 and up are named through statName, codes of -1 are left out.
            if (skillData[index][2] >= 0) {
                statusText += statName(skillData[index][2]) + skillData[index][1];
            }
            if (skillData[index][4] >= 0) {
                statusText += statName(skillData[index][4]) + skillData[index][1];
            }
            break;

        case 2:
            if (index == 0) {
                this.statusText = "";
                break;
            }
            if (medicineBonus[index][0] != 0) {
                statusText += " 体力 " + medicineBonus[index][0];
            }
            if (medicineBonus[index][1] != 0) {
                statusText += " 力量 " + medicineBonus[index][1];
            }
            if (medicineBonus[index][2] != 0) {
                statusText += " 敏捷 " + medicineBonus[index][2];
            }
            if (medicineBonus[index][3] != 0) {
                statusText += " 智力 " + medicineBonus[index][3];
            }
            break;

        default:
            break;
        }
    }

    public String statName(int effect) {
        // Names the applyStat codes 1 to 7; other codes give an empty string.
        String text = "";
        switch (effect) {
        case 1:
            text = " 体力 ";
            break;
        case 2:
            text = " 位置 ";
            break;
        case 3:
            text = " 等级 ";
            break;
        case 4:
            text = " 力量 ";
            break;
        case 5:
            text = " 敏捷 ";
            break;
        case 6:
            text = " 智力 ";
            break;
        case 7:
            text = " 伤害 ";
            break;
        }
        return text;
    }

    public void openStatus(boolean allowEditing) {
        try {
            this.statusRow = 0;
            // Shows the first living party member.
            this.statusSlot = cycleTarget(-1, true);
            this.statusPage = 0;
            this.skillSlot = -1;
            this.statusText = hpStatus(this.statusSlot);
            this.canChange = allowEditing;
            this.gameState = GAME_STATUS;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // type 0/1 point down/right along the width, 2/3 point left/right along the height
    public void drawTriangle(Graphics g, int color, int type, int x, int y, int width, int height) {
        g.setColor(color);
        switch (type) {
        case 0:
            for (int i = 0; i <= width / 2; i++) {
                g.drawLine(x + width / 2 - i, y + i, x + width / 2 + i, y + i);
            }
            break;
        case 1:
            for (int i = 0; i <= width / 2; i++) {
                g.drawLine(x + i, y + i, x + width - i, y + i);
            }
            break;
        case 2:
            for (int i = 0; i <= height / 2; i++) {
                g.drawLine(x + i, y + height / 2 - i, x + i, y + height / 2 + i);
            }
            break;
        case 3:
            for (int i = 0; i <= height / 2; i++) {
                g.drawLine(x + i, y + i, x + i, y + height - i);
            }
            break;
        }
    }

    public void drawStatus(Graphics g) {
        g.setColor(0x7a8040);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xcabd65);
        // Bands for the four rows; the highlighted one is redrawn in a lighter colour below.
        g.fillRect(0, 2, screenWidth, 53);
        g.fillRect(0, 57, screenWidth, 16);
        g.fillRect(0, 75, screenWidth, 16);
        g.fillRect(0, 93, screenWidth, 16);

        g.setColor(0xf6feb1);
        if (this.statusRow == 0) {
            g.fillRect(0, 2, screenWidth, 53);
        } else if (this.statusRow == 1) {
            g.fillRect(0, 57, screenWidth, 16);
        } else if (this.statusRow == 2) {
            g.fillRect(0, 75, screenWidth, 16);
        } else if (this.statusRow == 3) {
            g.fillRect(0, 93, screenWidth, 16);
        }
        // The bottom band holds statusText.
        g.fillRect(0, 111, screenWidth, 16);

        Hero hero = party[statusSlot];
        if (hero == null) {
            return;
        }
        drawTriangle(g, 0xff0000, 2, 7, 16, 4, 7);
        drawTriangle(g, 0xff0000, 3, 29, 16, 4, 7);
        if (hero.headImage != null) {
            g.drawImage(hero.headImage, 12, 11, 20);
        }
        drawText(hero.name, 5, 40, 20, g, 0x646464, 0);

        // Values are placed two CJK widths plus 4 px after their labels.
        int labelWidth = cjkWidth * 2;
        drawText("等级", 41, 5, 20, g, 0x646464, 0);
        drawText("" + hero.level, 41 + labelWidth + 4, 5, 20, g, 0x646464, 0);
        drawText("经验", 85, 5, 20, g, 0x646464, 0);
        drawText("" + hero.experience, 85 + labelWidth + 4, 5, 20, g, 0x646464, 0);

        drawText("体力", 41, 23, 20, g, 0x646464, 0);
        drawText("" + hero.hp, 41 + labelWidth + 4, 23, 20, g, 0x646464, 0);
        drawText("力量", 85, 23, 20, g, 0x646464, 0);
        drawText("" + hero.strength, 85 + labelWidth + 4, 23, 20, g, 0x646464, 0);

        drawText("敏捷", 41, 41, 20, g, 0x646464, 0);
        drawText("" + hero.agility, 41 + labelWidth + 4, 41, 20, g, 0x646464, 0);
        drawText("智力", 85, 41, 20, g, 0x646464, 0);
        drawText("" + hero.intelligence, 85 + labelWidth + 4, 41, 20, g, 0x646464, 0);

        drawTriangle(g, 0xff0000, 2, 7, 62, 4, 7);
        drawTriangle(g, 0xff0000, 3, 46, 62, 4, 7);

        // Row 1 shows one equipment piece per page: weapon, armour, accessory.
        if (statusPage == 0) {
            drawText("武器", 18, 60, 20, g, 0x646464, 0);
            drawText(equipmentNames[hero.weapon], 65, 60, 20, g, 0x646464, 0);
        } else if (statusPage == 1) {
            drawText("防具", 18, 60, 20, g, 0x646464, 0);
            drawText(equipmentNames[hero.armour], 65, 60, 20, g, 0x646464, 0);
        } else if (statusPage == 2) {
            drawText("饰品", 18, 60, 20, g, 0x646464, 0);
            drawText(equipmentNames[hero.accessory], 65, 60, 20, g, 0x646464, 0);
        }

        drawText("一", 4, 77, 20, g, 0x646464, 0);
        drawText("技能", 22, 77, 20, g, 0x646464, 0);

        drawText("三", 4, 95, 20, g, 0x646464, 0);
        drawText("道具", 22, 95, 20, g, 0x646464, 0);

        byte skillId;
        // skillSlot -1 shows the equipped special; otherwise the previewed learned skill.
        if (skillSlot == -1) {
            skillId = hero.specialSkill;
        } else {
            skillId = hero.skillIds[skillSlot];
        }
        drawTriangle(g, 0xff0000, 2, 56, 80, 4, 7);
        drawTriangle(g, 0xff0000, 3, 118, 80, 4, 7);
        drawText(skillNames[skillId], 65, 77, 20, g, 0x646464, 0);

        // The herb row shows herbTable[herbSlot]; row 0 is the none placeholder.
        byte herbId = this.herbTable[this.herbSlot][0];
        drawTriangle(g, 0xff0000, 2, 56, 97, 4, 7);
        drawTriangle(g, 0xff0000, 3, 118, 97, 4, 7);
        drawText(herbNames[herbId], 65, 95, 20, g, 0x646464, 0);

        drawText(this.statusText, 3, 113, 20, g, 0x646464, 0xff0000);
    }

    public void updateStatus() {
        switch (this.keyAction) {
        case 2:
            // Up and down clamp to rows 0 to 3 and reset the page and preview, then rebuild
            // statusText for the row.
            this.statusRow = ((this.statusRow - 1) < 0 ? 0 : (this.statusRow - 1));
            this.statusPage = 0;
            this.skillSlot = -1;
            switch (this.statusRow) {
            case 0:
                this.statusText = hpStatus(this.statusSlot);
                break;
            case 1:
                buildItemDescription(0,
                        party[this.statusSlot].weapon, 0);
                break;
            case 2:
                buildItemDescription(1,
                        party[this.statusSlot].specialSkill, 0);
                break;
            case 3:
                // The herb row describes the hero's held item with its count.
                byte amount = herbAmount(party[this.statusSlot].heldItem);
                buildItemDescription(2,
                        party[this.statusSlot].heldItem, amount);
                break;
            }
            break;
        case 4:
            this.statusRow = ((this.statusRow + 1) > 3 ? 3 : (this.statusRow + 1));
            this.statusPage = 0;
            this.skillSlot = -1;
            switch (this.statusRow) {
            case 0:
                this.statusText = hpStatus(this.statusSlot);
                break;
            case 1:
                buildItemDescription(0,
                        party[this.statusSlot].weapon, 0);
                break;
            case 2:
                buildItemDescription(1,
                        party[this.statusSlot].specialSkill, 0);
                break;
            case 3:
                byte amount = herbAmount(party[this.statusSlot].heldItem);
                buildItemDescription(2,
                        party[this.statusSlot].heldItem, amount);
                break;
            }
            break;
        case 5:
            // Select equips a previewed skill on row 2, or uses the shown herb on row 3.
            if (this.statusRow == 2) {
                if (skillSlot != -1) {
                    // Equips the previewed skill; skillSlot -1 means the equipped one is shown.
                    party[this.statusSlot].specialSkill = party[this.statusSlot].skillIds[this.skillSlot];
                    skillSlot = -1;
                }
            } else if (this.statusRow == 3 && this.herbSlot > 0) {
                // a used-up herb switches the view to the neighbouring entry
                if (this.useHerb(this.statusSlot, this.herbTable[this.herbSlot][0]) == 0) {
                    // Leaves keyAction at 6 and skips clearing it, so the next frame moves the
                    // view to the previous herb.
                    this.keyAction = 6;
                    return;
                }
                buildItemDescription(2,
                        this.herbTable[this.herbSlot][0],
                        this.herbTable[this.herbSlot][1]);
            }
            break;
        case 6:
            // Left: row 0 changes hero, row 1 goes back a page, row 2 previews the previous skill,
            // row 3 the previous herb.
            if (this.statusRow == 0) {
                this.statusSlot = cycleTarget(this.statusSlot, false);
                this.statusText = hpStatus(this.statusSlot);
            } else if (this.statusRow == 1) {
                // Adding 2 modulo 3 is one page back: page 0 goes to 2.
                this.statusPage = (this.statusPage + 2) % 3;
                if (this.statusPage == 0) {
                    buildItemDescription(0,
                            party[this.statusSlot].weapon, 0);
                } else if (this.statusPage == 1) {
                    buildItemDescription(0,
                            party[this.statusSlot].armour, 0);
                } else if (this.statusPage == 2) {
                    buildItemDescription(0,
                            party[this.statusSlot].accessory, 0);
                }
            } else if (this.statusRow == 2 && this.canChange) {
                // Skills can only be changed from the pause menu.
                this.skillSlot = party[this.statusSlot].cycleSkill(this.skillSlot, false);
                buildItemDescription(1,
                        party[this.statusSlot].skillIds[this.skillSlot], 0);
            } else if (this.statusRow == 3) {
                this.herbSlot = nextHerb(this.herbSlot, false);
                buildItemDescription(2,
                        this.herbTable[this.herbSlot][0],
                        this.herbTable[this.herbSlot][1]);
            }
            break;
        // Right does the same moving forward.
        case 8:
            if (this.statusRow == 0) {
                this.statusSlot = cycleTarget(this.statusSlot, true);
                this.statusText = hpStatus(this.statusSlot);
            } else if (this.statusRow == 1) {
                this.statusPage = (this.statusPage + 1) % 3;
                if (this.statusPage == 0) {
                    buildItemDescription(0,
                            party[this.statusSlot].weapon, 0);
                } else if (this.statusPage == 1) {
                    buildItemDescription(0,
                            party[this.statusSlot].armour, 0);
                } else if (this.statusPage == 2) {
                    buildItemDescription(0,
                            party[this.statusSlot].accessory, 0);
                }
            } else if (this.statusRow == 2 && this.canChange) {
                this.skillSlot = party[this.statusSlot].cycleSkill(this.skillSlot, true);
                buildItemDescription(1,
                        party[this.statusSlot].skillIds[this.skillSlot], 0);
            } else if (this.statusRow == 3) {
                this.herbSlot = nextHerb(this.herbSlot, true);
                buildItemDescription(2,
                        this.herbTable[this.herbSlot][0],
                        this.herbTable[this.herbSlot][1]);
            }
            break;
        case 10:
            // Back returns to whichever screen opened status.
            if (this.canChange) {
                gameState = GAME_PAUSE_MENU;
            } else {
                gameState = GAME_BATTLE;
            }
            break;
        }

        clearKeyInput();
    }

    public String hpStatus(int heroSlot) {
        if (party[heroSlot] == null) {
            return "";
        }
        String status = "";
        byte hp = this.party[heroSlot].hp;
        byte maxHp = this.party[heroSlot].maxHp;
        // With maxHp 50: below 5, below 10, below 20, below 30, below 40, below 50, then full get
        // the seven texts in turn.
        if (hp < 5) {
            status = "奄奄一息";
        } else if (hp < (maxHp / 5)) {
            status = "快不行了";
        } else if (hp < (maxHp * 2 / 5)) {
            status = "重伤!";
        } else if (hp < (maxHp * 3 / 5)) {
            status = "轻伤!";
        } else if (hp < (maxHp * 4 / 5)) {
            status = "亚健康";
        } else if (hp < maxHp) {
            status = "状态良好";
        } else {
            status = "嗷呜~";
        }
        return status;
    }

    public byte herbAmount(int herbId) {
        byte amount = 0;
        // Ids outside 1 to 9, or not in the table, give 0.
        if (herbId < 10 && herbId > 0) {
            for (int row = 0; row < herbCount; row++) {
                if (herbTable[row][0] == herbId) {
                    return herbTable[row][1];
                }
            }
            return amount;
        } else {
            return amount;
        }
    }

    public void drawText(String str, int x, int y, int anchor, Graphics g,
            int fontColor, int frontColor) {
        // Only frontColor is set as the colour.
        g.setColor(frontColor);
        g.drawString(str, x, y, anchor);
    }

    public void setMenu(final String title, final String[] items) {
        this.menuTitle = title;
        this.menuItems = items;
        // The cursor always restarts at the first entry.
        this.menuCursor = 0;
    }

    public void clearMenu() {
        this.menuItems = null;
        this.menuCursor = 0;
    }

    public void drawMenu(final Graphics g, int dx, int dy) {
        int itemY;
        if (this.menuTitle != null) {
            drawMenuBox(g, 0x423ef6, dx, dy);
            // Shift binds looser than minus, so the text is offset by (23 - fontHeight) / 2 to
            // centre it in the 23 px box.
            drawText(this.menuTitle, dx + 44, dy + (23 - fontHeight >> 1), 17, g, 0xff, 0);
            // A title takes one box and moves the items down by 23 px.
            dy += 23;
        }
        for (int item = 0; item < this.menuItems.length; item++) {
            itemY = dy + item * 23;
            // The selected entry is drawn as a black box with white text.
            if (item == this.menuCursor) {
                drawMenuBox(g, 0, dx, itemY);
                drawText(this.menuItems[item], dx + 44, itemY + (23 - fontHeight >> 1), 17, g, 0x646464, 0xffffff);
            } else {
                drawMenuBox(g, 0x646464, dx, itemY);
                drawText(this.menuItems[item], dx + 44, itemY + (23 - fontHeight >> 1), 17, g, 0x646464, 0);
            }
        }
    }

    public void drawMenuBox(Graphics g, int bodyColor, int x, int y) {
        g.setColor(bodyColor);
        // Every menu box is 88 by 23 px.
        g.fillRect(x, y, 88, 23);
        g.setColor(0xffffff);
        g.drawRect(x, y, 88, 23);
    }

    public void drawHelp(final Graphics g) {
        g.setColor(0x0c4d2b);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawArrow(g, 16, 2, 2);
        drawArrow(g, screenWidth - 16 - 5, 2, 3);
        g.setFont(font);
        g.setColor(0x00ff00);
        g.drawString(this.helpPages[this.helpIndex][0], screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        // Body lines start one font height below the title.
        for (int i = 0; i < pageLines.length; i++) {
            g.setColor(0xffffff);
            g.drawString(this.pageLines[i], 9, 5 + (i + 1) * fontHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawImageClip(final Graphics g, int imgX, int imgY, final Image clipPic, final int clipImgX, final int clipImgY, final int clipWidth, final int clipHeight) {
        // The clip leaves only the requested cell, and the whole image is drawn shifted so that
        // cell lands at the target.
        g.setClip(imgX, imgY, clipWidth, clipHeight);
        g.drawImage(clipPic, imgX - clipImgX, imgY - clipImgY,
                (Graphics.TOP | Graphics.LEFT));
        // The clip is reset to the whole screen for later drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void debugLog(String msg) {
        // Output only appears while debugEnabled is set.
        if (debugEnabled) {
            System.out.println("debug:::" + msg);
        }
    }

    public void resetHerbTable() {
        // A fresh array drops every row, the placeholder included.
        this.herbTable = new byte[10][2];
        this.herbCount = 0;
    }

    /**
     * Adds amount to herb herbId's count, capped at 99, or appends a new row. Id 0 never matches, so
     * each call with 0 appends a row. clearActors uses this to put the id-0 placeholder at row 0,
     * which the status screen treats as none: herbSlot 0 cannot be used.
     */
    public void addHerb(int herbId, int amount) {
        int row = 0;
        while (row < this.herbCount) {
            if (this.herbTable[row][0] != herbId || herbId == 0) {
                row++;
            } else {
                // The count is capped: 95 plus 10 stores 99.
                if ((this.herbTable[row][1] + amount) <= 99) {
                    this.herbTable[row][1] += amount;
                } else {
                    this.herbTable[row][1] = 99;
                }
                break;
            }
        }
        if (row == this.herbCount) {
            // A new herb goes at the end of the used rows.
            if (this.herbCount <= this.herbTable.length) {
                this.herbTable[this.herbCount][0] = (byte) herbId;
                this.herbTable[this.herbCount][1] = (byte) amount;
                this.herbCount++;
            }
        }
    }

    public byte nextHerb(int offset, boolean direction) {
        int result = -1;
        if (this.herbCount > 0) {
            if (direction) {
                // Wraps over the used rows: with 3 rows, going back from 0 gives 2. An empty table
                // gives -1.
                result = (offset + 1) % this.herbCount;
            } else {
                result = (offset + this.herbCount - 1) % this.herbCount;
            }
        }
        return (byte) result;
    }

    /**
     * Subtracts amount from herb herbId and returns what is left. At 0 the row is removed, later
     * rows shift up, and any party member holding that herb as heldItem loses it.
     */
    public int reduceHerb(int herbId, int amount) {
        byte result = 0;
        int i = 0;
        while (i < herbCount) {
            if (herbTable[i][0] == herbId) {
                herbTable[i][1] -= amount;
                result = herbTable[i][1];
                // A count reaching 0 clears the herb from any hero holding it and removes the row.
                if (herbTable[i][1] <= 0) {
                    herbTable[i][1] = 0;
                    for (int j = 0; j < 2; j++) {
                        if (party[j] != null && party[j].heldItem == herbTable[i][0]) {
                            party[j].heldItem = 0;
                        }
                    }
                    int row2 = i;
                    while (row2 < herbCount) {
                        herbTable[row2][0] = herbTable[row2 + 1][0];
                        herbTable[row2][1] = herbTable[row2 + 1][1];
                        row2++;
                    }
                    i--;
                    herbCount--;
                }
                break;
            }
            i++;
        }
        return result;
    }

    public void buildDropTable(byte[] ids, byte[] weights) {
        dropTable = new byte[10];
        int index = 0;
        // Each id fills as many entries as its weight: ids 1, 2 with weights 7, 3 give seven 1s
        // then three 2s. The weights must add up to 10 or less to fit.
        for (int i = 0; i < weights.length; i++) {
            for (int row = 0; row < weights[i]; row++) {
                dropTable[index] = ids[i];
                index++;
            }
        }
    }

    public Hero[] randomEnemies() {
        // Rolls below 10 give 2 enemies, 10 to 14 give 3, 15 to 19 give 4, any other roll 1.
        int chance = resources.randomInt(0, 20);
        int battleType;
        if (chance < 10) {
            battleType = 2;
        } else if (chance < 15) {
            battleType = 3;
        } else if (chance < 20) {
            battleType = 4;
        } else {
            battleType = 1;
        }
        Hero[] random = new Hero[battleType];
        int i = 0;
        while (i < random.length) {
            // Each enemy's id is drawn from dropTable, so the weights set how often each monster
            // appears.
            random[i] = new Hero(dropTable[resources.randomInt(0, 9)]);
            i++;
        }
        return random;
    }

    /**
     * A roll below 5 gives the monster's drop from statTable column 7, an index into herbNames;
     * 0 there means none. -1 means no drop.
     */
    public byte rollDrop(int monsterIndex) {
        byte result;
        byte n = (byte) resources.randomInt(0, 10);
        if (n < 5) {
            result = statTable[monsterIndex][7];
            if (result == 0)
            {
                result = -1;
            }
        } else {
            result = -1;
        }
        return result;
    }

    public void setScriptId(byte id) {
        // Only sets the file id; seekScript opens it and picks the entry.
        scriptId = id;
        this.scriptMode = 1;
    }

    public void seekScript(byte seekPos) {
        try {
            // Each jump closes the old stream and opens the file from the start.
            if (scriptStream != null) {
                scriptStream.close();
                scriptStream = null;
                System.gc();
            }
            scriptStream = resources.openResource("/" + scriptId + ".gs");
            // the script starts with a table of 2-byte entry offsets
            scriptStream.skip(seekPos * 2);
            // The entry's offset counts from just after the value read: entry 3 skips 6 bytes,
            // reads 2, then skips the offset.
            int pos = resources.readInt(scriptStream, 2);
            scriptStream.skip(pos);
            // Jumping also resumes command execution.
            scriptMode = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateScriptCommands() {
        // Commands run only in mode 1, one per frame.
        if (scriptMode != 1) {
            return;
        }
        byte command = resources.readByte(scriptStream);
        debugLog("run command = " + command);
        lastCommand = command;
        switch (command) {
        // The map id is read before the skip check to keep the stream aligned. Mode 4 holds the
        // script during the load, and loadMap turns 4 back into 1 when it is done.
        case 1: {
            byte newMapID = resources.readByte(scriptStream);
            if (!skipCommand) {
                gameState = GAME_LOADING;
                scriptMode = 4;
                loadMap(newMapID);
            }
            break;
        }
        // Commands 4 and 29 only consume one operand byte.
        case 4:
            resources.readByte(scriptStream);
            break;
        // Command 5 ends the script and frees its stream.
        case 5:
            if (!skipCommand) {
                try {
                    this.scriptMode = 3;
                    scriptStream.close();
                    scriptStream = null;
                } catch (Exception e) {
                }
                System.gc();
            }
            break;
        // Command 6 jumps to another entry in the same file.
        case 6: {
            byte index = resources.readByte(scriptStream);
            if (!skipCommand) {
                seekScript(index);
            }
            break;
        }
        // Command 7 sets or adds to a variable: name, 4-byte value, add flag, global flag.
        case 7: {
            String varName = resources.readUTF(scriptStream);
            int value = resources.readInt(scriptStream, 4);
            boolean add = resources.readBoolean(scriptStream);
            boolean global = resources.readBoolean(scriptStream);
            if (!skipCommand) {
                setVar(varName, value, add, global);
            }
            break;
        }
        // Command 8 compares two variables and may start skipping.
        case 8: {
            String vName1 = resources.readUTF(scriptStream);
            String vName2 = resources.readUTF(scriptStream);
            boolean greater = resources.readBoolean(scriptStream);
            if (!skipCommand) {
                compareVars(vName1, vName2, greater);
            }
            break;
        }
        // Command 9 ends a skipped block, whether or not skipping was on.
        case 9:
            skipCommand = false;
            break;
        // Command 10 gives control to the player: the script pauses in mode 4 until an event seeks
        // an entry.
        case 10:
            if (!skipCommand) {
                if (mapActors[playerIndex] != null) {
                    mapActors[playerIndex].mode = 1;
                }
                cameraTarget = 0;
                playerIndex = 0;
                scriptMode = 4;
                gameState = GAME_FIELD;
            }
            break;
        // Command 11 adds, renames or removes a party member.
        case 11: {
            byte slot = resources.readByte(scriptStream);
            String name = resources.readUTF(scriptStream);
            // Indexes 2 to 89 are ignored here, but the operands have been consumed.
            if (!skipCommand && (slot < 2 || slot >= 90)) {
                setPartyMember(slot, name);
            }
            break;
        }
        // Command 12 changes one stat of a party member; actor ids above 2 stop the command here.
        case 12: {
            byte actor = resources.readByte(scriptStream);
            byte var = resources.readByte(scriptStream);
            byte value = resources.readByte(scriptStream);
            boolean relative = resources.readBoolean(scriptStream);
            if (!skipCommand) {
                if (actor > 2) {
                    return;
                }
                modifyStat(actor, var, value, relative);
            }
            break;
        }
        // Command 13 places or removes a field actor.
        case 13: {
            byte actorId = resources.readByte(scriptStream);
            byte eventId = resources.readByte(scriptStream);
            byte skinId = resources.readByte(scriptStream);
            byte bodySlot = resources.readByte(scriptStream);
            byte x = resources.readByte(scriptStream);
            byte y = resources.readByte(scriptStream);
            byte dir = resources.readByte(scriptStream);
            if (!skipCommand) {
                placeActor(actorId, eventId, skinId, bodySlot, x, y, dir);
            }
            break;
        }
        // Command 14 overwrites one map tile on one layer.
        case 14: {
            byte tileID = resources.readByte(scriptStream);
            byte x = resources.readByte(scriptStream);
            byte y = resources.readByte(scriptStream);
            byte layer = resources.readByte(scriptStream);
            if (!skipCommand) {
                setMapTile(tileID, x, y, layer);
            }
            break;
        }
        // Command 15 walks an actor a number of tiles; the script waits in mode 6.
        case 15: {
            byte actorID = resources.readByte(scriptStream);
            byte direction = resources.readByte(scriptStream);
            byte tiles = resources.readByte(scriptStream);
            if (!skipCommand) {
                moveActor(actorID, direction, tiles);
            }
            break;
        }
        // Command 16 shows talk from a speaker; the script waits in mode 5.
        case 16: {
            byte speaker = resources.readByte(scriptStream);
            String text = resources.readUTF(scriptStream);
            if (!skipCommand) {
                startTalk(text, speaker);
            }
            break;
        }
        // Command 19 shows a choice menu; each option's target entry follows.
        case 19: {
            byte count = resources.readByte(scriptStream);
            String title = resources.readUTF(scriptStream);
            String options = resources.readUTF(scriptStream);
            byte[] data = new byte[count];
            // the choice targets are always stored in five slots
            for (int loop = 0; loop < 5; loop++) {
                if (loop < count) {
                    data[loop] = resources.readByte(scriptStream);
                } else {
                    resources.readByte(scriptStream);
                }
            }
            if (!skipCommand) {
                startChoice(count, title, options, data);
            }
            break;
        }
        // Command 22 starts a scripted battle with four enemy ids and the win and loss entries.
        case 22: {
            byte enemy1 = resources.readByte(scriptStream);
            byte enemy2 = resources.readByte(scriptStream);
            byte enemy3 = resources.readByte(scriptStream);
            byte enemy4 = resources.readByte(scriptStream);
            byte afterWin = resources.readByte(scriptStream);
            byte afterLoss = resources.readByte(scriptStream);
            if (!skipCommand) {
                spawnBattle(enemy1, enemy2, enemy3, enemy4, afterWin, afterLoss);
            }
            break;
        }
        // Command 23 ends the game.
        case 23:
            if (!skipCommand) {
                endGame();
            }
            break;
        // Command 24 shrinks black squares from full cover to nothing, uncovering the field.
        case 24:
            if (!skipCommand) {
                startFade(false);
            }
            break;
        // Command 25 grows black squares until the screen is covered.
        case 25:
            if (!skipCommand) {
                startFade(true);
            }
            break;
        // Command 28 sets up to four monster ids and weights for random battles.
        case 28: {
            byte dropId1 = resources.readByte(scriptStream);
            byte dropWeight1 = resources.readByte(scriptStream);
            byte dropId2 = resources.readByte(scriptStream);
            byte dropWeight2 = resources.readByte(scriptStream);
            byte dropId3 = resources.readByte(scriptStream);
            byte dropWeight3 = resources.readByte(scriptStream);
            byte dropId4 = resources.readByte(scriptStream);
            byte dropWeight4 = resources.readByte(scriptStream);
            if (!skipCommand) {
                setDropTable(dropId1, dropWeight1, dropId2, dropWeight2, dropId3,
                        dropWeight3, dropId4, dropWeight4);
            }
            break;
        }
        case 29:
            resources.readByte(scriptStream);
            break;
        // Command 31 shows a text banner; the script waits in mode 11.
        case 31: {
            String text = resources.readUTF(scriptStream);
            if (!skipCommand) {
                showScriptText(text);
            }
            break;
        }
        // Command 32 disables walk-on encounters that lead to the given entry.
        case 32: {
            byte encounter = resources.readByte(scriptStream);
            if (!skipCommand) {
                clearEncounter(encounter);
            }
            break;
        }
        // Command 33 adds herbs to the inventory.
        case 33: {
            byte herbId = resources.readByte(scriptStream);
            byte amount = resources.readByte(scriptStream);
            if (!skipCommand) {
                addHerb(herbId, amount);
            }
            break;
        }
        // Command 34 teaches a party member a skill.
        case 34: {
            byte heroSlot = resources.readByte(scriptStream);
            byte skill = resources.readByte(scriptStream);
            if (!skipCommand) {
                party[heroSlot].addSkill(skill);
            }
            break;
        }
        // Unknown commands read no operands.
        default:
            break;
        }
    }

    public void drawOverlay(Graphics g) {
        // Overlay chosen by the script mode, drawn after the state's own picture.
        switch (this.scriptMode) {
        case 5:
            drawTalk(g);
            break;
        case 7:
            drawFade(g);
            break;
        case 8:
            drawChoice(g);
            break;
        case 11:
            drawBanner(g);
            break;
        }
    }

    public void updateScript() {
        switch (this.scriptMode) {
        // While a command runs, a fade plays or in mode 9, input is dropped.
        case 1:
        case 7:
        case 9:
            clearKeyInput();
            break;
        case 5:
            // Talk keeps the script waiting until its last line is dismissed.
            if (!advanceTalk()) {
                this.scriptMode = 1;
            }
            clearKeyInput();
            break;
        case 6:
            clearKeyInput();
            // A scripted walk advances one frame at a time until it arrives.
            updateMoveActor();
            break;
        case 8:
            // Select jumps to the chosen option's entry; up and down wrap over the options.
            if (this.keyAction == 5) {
                seekScript(this.scriptArgs[this.menuCursor]);
            } else if (this.keyAction == 2) {
                this.menuCursor = ((this.menuCursor + this.choiceCount - 1) % this.choiceCount);
            } else if (this.keyAction == 4) {
                this.menuCursor = ((this.menuCursor + 1) % this.choiceCount);
            }
            clearKeyInput();
            break;
        case 11:
            // Text banners appear fully open and close after about 3 timer steps or on select.
            bannerOffset = bannerMax;
            if (frameCounter % 5 == 0) {
                stateTimer++;
            }
            if (stateTimer == 3) {
                keyAction = 5;
            }
            if (keyAction == 5) {
                clearBanner();
                this.scriptMode = 1;
            }
            clearKeyInput();
            break;
        }
    }

    public void clearEncounter(int index) {
        try {
            int row = 0;
            while (row < this.encounterCount) {
                // Matches by the entry each encounter leads to, so every tile with that entry is
                // disabled.
                if (encounters[row][2] == index) {
                    encounters[row][2] = -1;
                }
                row++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startFade(final boolean direction) {
        this.fadeIn = direction;
        // Covering starts from empty squares; uncovering starts from full ones.
        if (this.fadeIn) {
            this.fadeX = 0;
            this.fadeY = 0;
        } else {
            // Uncovering after a load first places the player at the saved tile and facing.
            if (pendingX >= 0) {
                try {
                    mapActors[0]=new Actor("npc_0");
                    mapActors[0].setX(pendingX * 16);
                    mapActors[0].setY(pendingY * 16);
                    mapActors[0].setDirection(pendingDir);
                    this.pendingX = -1;
                    this.pendingY = -1;
                    this.pendingDir = -1;
                } catch (Exception e) {
                    debugLog("SC_COM_FADEIN create role error");
                }
            }
            this.fadeX = 16;
            this.fadeY = 16;
            // The field is shown while the squares shrink.
            this.gameState = GAME_FIELD;
        }
        // The script waits in mode 7 until drawFade finishes.
        this.scriptMode = 7;
    }

    public void endGame() {
        showGameOver();
    }

    public void showGameOver() {
        // Battle data and script variables are cleared before the game over banner.
        clearBattleData();
        showBanner("游戏结束");
        gameState = GAME_OVER;
    }

    public void drawGameOver(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBanner(g);
    }

    public void updateGameOver() {
        updateBanner();
        // Select returns to the title.
        if (this.keyAction == 5) {
            showTitle();
        }
        clearKeyInput();
    }

    /**
     * Enemy ids of 99 or more leave the slot empty. afterWin is the entry run from endBattle;
     * afterLoss is run after a defeat. The script waits in mode 4 until one of them is sought.
     */
    public void spawnBattle(int enemy1, int enemy2, int enemy3, int enemy4, int afterWin, int afterLoss) {
        int i;
        for (i = 2; i < 6; i++) {
            battleSlots[i] = null;
        }
        if (enemy1 < 99) {
            battleSlots[2] = new Hero(enemy1);
        }
        if (enemy2 < 99) {
            battleSlots[3] = new Hero(enemy2);
        }
        if (enemy3 < 99) {
            battleSlots[4] = new Hero(enemy3);
        }
        if (enemy4 < 99) {
            battleSlots[5] = new Hero(enemy4);
        }
        this.scriptArgs = new byte[2];
        this.scriptArgs[0] = (byte) afterWin;
        this.scriptArgs[1] = (byte) afterLoss;
        this.scriptedBattle = true;
        // startBattle counts the enemies spawned here because scriptedBattle is set.
        startBattle();
        // The script waits until a win or loss entry is sought.
        this.scriptMode = 4;
    }

    /**
     * Script-set stat on party member actor. relative adds with byte wraparound: 120 + 10 becomes
     * -126. Codes 14 to 16 change equipment and swap the old item's bonus for the new one's.
     */
    public void modifyStat(byte actor, byte var, byte value, boolean relative) {
        if ((actor >= 2) || (party[actor] == null)) {
            return;
        }
        switch (var) {
        case 0:
            // Skin changes go through reloadSprite so the sprite follows the id.
            party[actor].reloadSprite(relative ?
                    (byte) (party[actor].skinId + value) : value);
            break;
        case 1:
            party[actor].hp = (relative ?
                    (byte) (party[actor].hp + value) : value);
            break;
        case 2:
            party[actor].rank = (relative ?
                    (byte) (party[actor].rank + value) : value);
            break;
        case 3:
            party[actor].level =
                    (relative ? (byte) (party[actor].level + value) : value);
            break;
        case 4:
            party[actor].strength =
                    (relative ? (byte) (party[actor].strength + value)
                            : value);
            break;
        case 5:
            party[actor].agility =
                    (relative ? (byte) (party[actor].agility + value)
                            : value);
            break;
        case 6:
            party[actor].intelligence =
                    (relative ? (byte) (party[actor].intelligence + value) : value);
            break;
        case 7:
            party[actor].maxDamage =
                    (relative ? (byte) (party[actor].maxDamage + value) : value);
            break;
        case 8:
            party[actor].slot =
                    (relative ? (byte) (party[actor].slot + value) : value);
            break;
        case 9:
            party[actor].extraA =
                    (relative ? (byte) (party[actor].extraA + value) : value);
            break;
        case 10:
            party[actor].extraB =
                    (relative ? (byte) (party[actor].extraB + value) : value);
            break;
        case 11:
            party[actor].maxHp =
                    (relative ? (byte) (party[actor].maxHp + value) : value);
            break;
        case 12:
            party[actor].specialSkill =
                    (relative ? (byte) (party[actor].specialSkill + value) : value);
            break;
        case 13:
            party[actor].heldItem =
                    (relative ? (byte) (party[actor].heldItem + value) : value);
            break;
        case 14: {
            byte oldItem = party[actor].weapon;
            party[actor].weapon =
                    (relative ? (byte) (party[actor].weapon + value) : value);
            applyItemBonus(actor, oldItem, party[actor].weapon);
            break;
        }
        case 15: {
            byte oldItem = party[actor].armour;
            party[actor].armour =
                    (relative ? (byte) (party[actor].armour + value) : value);
            applyItemBonus(actor, oldItem, party[actor].armour);
            break;
        }
        case 16: {
            byte oldItem = party[actor].accessory;
            party[actor].accessory =
                    (relative ? (byte) (party[actor].accessory + value) : value);
            applyItemBonus(actor, oldItem, party[actor].accessory);
            break;
        }
        case 17:
            party[actor].experience =
                    (relative ? (byte) (party[actor].experience + value) : value);
            break;
        }

        // recompute runs after any change, including unknown codes.
        party[actor].recompute();
    }

    /**
     * Swaps the bonus row of oldItem for that of newItem on the hero and clamps.
     */
    public void applyItemBonus(int actor, int oldItem, int newItem) {
        Hero target = party[actor];
        // Going from weapon 1 to weapon 2 changes maxDamage by 4 - 5 = -1 and agility by +1.
        target.maxDamage += itemBonus[newItem][0] - itemBonus[oldItem][0];
        target.strength += itemBonus[newItem][1] - itemBonus[oldItem][1];
        target.intelligence += itemBonus[newItem][2] - itemBonus[oldItem][2];
        target.agility += itemBonus[newItem][3] - itemBonus[oldItem][3];
        target.maxHp += itemBonus[newItem][4] - itemBonus[oldItem][4];
        target.clampStats();
    }

    public void setDropTable(byte dropId1, byte dropWeight1, byte dropId2,
            byte dropWeight2, byte dropId3, byte dropWeight3, byte dropId4,
            byte dropWeight4) {
        // Packs the four pairs for buildDropTable.
        byte[] ids = new byte[4];
        byte[] weights = new byte[4];
        ids[0] = dropId1;
        ids[1] = dropId2;
        ids[2] = dropId3;
        ids[3] = dropId4;

        weights[0] = dropWeight1;
        weights[1] = dropWeight2;
        weights[2] = dropWeight3;
        weights[3] = dropWeight4;

        buildDropTable(ids, weights);
    }

    /**
     * dir 99 or more removes actor id and frees its tile. Otherwise the sprite comes from skinId,
     * else bodySlot, else none, with 99 meaning unset in each. eventId is the script
     * entry run when the player faces the actor and presses select, 99 for none. x and y are
     * tiles.
     */
    public void placeActor(int id, int eventId, int skinId, int bodySlot, int x,
            int y, int dir) {
        try {
            if (dir >= 99) {
                if (mapActors[id] != null) {
                    final int tileX = mapActors[id].getX() / 16;
                    final int tileY = mapActors[id].getY() / 16;
                    // Frees the collision tile so the space can be walked again.
                    if (tileX < this.mapWidth && tileY < this.mapHeight) {
                        mapData[1][tileX][tileY] = 0;
                    }
                }
                mapActors[id] = null;
            } else {
                Actor actor = null;
                if (skinId < 99) {
                    actor = new Actor(resources.loadImage("npc_" + skinId));
                } else if (bodySlot < 99) {
                    actor = new Actor("npc_" + bodySlot);
                } else {
                    actor = new Actor();
                }
                // Tile coordinates become pixels.
                actor.setX(x * 16);
                actor.setY(y * 16);
                actor.setDirection(dir);
                actor.eventId = (byte) eventId;
                mapActors[id] = actor;
            }
        } catch (Exception e) {
            debugLog("addNpc erro!");
            e.printStackTrace();
        }
    }

    public void setPartyMember(int slot, String name) {
        try {
            // Slots of 90 and more remove party member slot - 90.
            if (slot >= 90) {
                party[slot - 90] = null;
            } else {
                // An existing member keeps its stats and only gets the new name and rank.
                if (this.party[slot] == null) {
                    this.party[slot] = new Hero(name, slot);
                } else {
                    this.party[slot].name = name;
                    this.party[slot].rank = (byte) slot;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void moveActor(int actorID, int direction, int tiles) {
        npcIndex = (byte) actorID;
        final int tile_x = mapActors[npcIndex].getX() / 16;
        final int tile_y = mapActors[npcIndex].getY() / 16;
        // The actor's starting tile is freed for the walk.
        if (tile_x < mapWidth && tile_y < mapHeight) {
            mapData[1][tile_x][tile_y] = 0;
        }
        mapActors[npcIndex].setDirection(direction);
        // Directions 1 down, 0 up, 3 right, any other left: an actor at y 64 walking down 2 tiles
        // stops at 96.
        if (direction == 1) {
            this.moveTarget = mapActors[npcIndex].getY() + tiles * 16;
        } else if (direction == 0) {
            this.moveTarget = mapActors[npcIndex].getY() - tiles * 16;
        } else if (direction == 3) {
            this.moveTarget = mapActors[npcIndex].getX() + tiles * 16;
        } else {
            this.moveTarget = mapActors[npcIndex].getX() - tiles * 16;
        }
        this.scriptMode = 6;
    }

    private void drawFade(Graphics g) {
        if (this.fadeIn) {
            // Squares grow 4 px per paint, so a fade takes four frames; once covered the screen
            // goes black and the script resumes.
            this.fadeX += 4;
            this.fadeY += 4;
            if (this.fadeX > 16) {
                this.fadeX = 16;
            }
            if (this.fadeY > 16) {
                this.fadeY = 16;
            }
            if (this.fadeX == 16 && this.fadeY == 16) {
                this.gameState = GAME_INIT;
                this.scriptMode = 1;
            }
        } else {
            // Squares shrink 4 px per paint; at 0 the script resumes.
            this.fadeX -= 4;
            this.fadeY -= 4;
            if (this.fadeX < 0) {
                this.fadeX = 0;
            }
            if (this.fadeY < 0) {
                this.fadeY = 0;
            }
            if (this.fadeX == 0 && this.fadeY == 0) {
                this.scriptMode = 1;
            }
        }
        int cellX = 0;
        int cellY = 0;
        int cellsX = screenWidth >> 4;
        int cellsY = screenHeight >> 4;
        g.setColor(0);
        // One black square is drawn at the top-left of each 16 px cell.
        for (byte x = 0; x < cellsX; x++) {
            for (byte y = 0; y < cellsY; y++) {
                g.fillRect(cellX, cellY, fadeX, fadeY);
                cellY += 16;
            }
            cellX += 16;
            cellY = 0;
        }
    }

    public void updateMoveActor() {
        // Clears moving before the scripted walk.
        moving = false;
        Actor actor = mapActors[npcIndex];
        boolean arrived = false;
        actor.mode = 2;
        // The actor is moved in its facing each frame.
        actor.move(actor.direction, true);
        switch (actor.direction)
        {
        case 0:
            // Arrival is checked against moveTarget and snaps to it, so overshoot never shows.
            if (actor.getY() <= this.moveTarget) {
                actor.setY(this.moveTarget);
                arrived = true;
            }
            break;
        case 1:
            if (actor.getY() >= this.moveTarget) {
                actor.setY(this.moveTarget);
                arrived = true;
            }
            break;
        case 2:
            if (actor.getX() <= this.moveTarget) {
                actor.setX(this.moveTarget);
                arrived = true;
            }
            break;
        case 3:
            if (actor.getX() >= this.moveTarget) {
                actor.setX(this.moveTarget);
                arrived = true;
            }
            break;
        }
        // The script continues once the actor stands still.
        if (arrived) {
            actor.mode = 1;
            this.needRedraw = true;
            this.scriptMode = 1;
        }
    }

    public void startChoice(int count, String title, String item,
            byte[] targets) {
        this.choiceCount = count;
        // Options arrive as one string separated by '|'.
        String[] items = resources.split(item, '|');
        this.scriptArgs = targets;
        // The height counts one 23 px box per option plus one for a title, so drawChoice can
        // centre the menu.
        if (title == null) {
            this.choiceHeight = 23 * count;
        } else {
            this.choiceHeight = 23 * (count + 1);
        }
        this.setMenu(title, items);
        this.scriptMode = 8;
    }

    public void drawChoice(final Graphics g) {
        this.drawMenu(g, (screenWidth - 88) / 2, (screenHeight - choiceHeight) / 2);
    }

    public void showScriptText(String text) {
        this.showBanner(text);
        scriptMode = 11;
    }

    public void compareVars(String varA, String varB, boolean condition) {
        // Missing variables read as -1.
        final int valueA = getVar(varA);
        final int valueB = getVar(varB);
        skipCommand = false;
        // With greater set, commands are skipped unless A is greater than B: 3 against 3 skips.
        // Otherwise they are skipped unless A equals B.
        if (condition) {
            this.skipCommand = (valueA <= valueB);
        } else {
            this.skipCommand = (valueA != valueB);
        }
    }

    public void setMapTile(int tileID, int x, int y, int layer) {
        // On layer 1, writing 1 makes the tile block.
        this.mapData[layer][x][y] = (byte) tileID;
        this.needRedraw = true;
    }

    private void setVar(String varName, int value, boolean add,
            boolean global) {
        // Every call first drops a global named temp.
        globalVars.remove("temp");
        if (global) {
            // With add set, the value is added to the stored one; a missing variable starts from
            // the given value.
            if (globalVars.containsKey(varName)) {
                if (add) {
                    value += ((Integer) globalVars.get(varName)).intValue();
                }
                globalVars.remove(varName);
            }
            globalVars.put(varName, new Integer(value));
        } else {
            if (localVars.containsKey(varName)) {
                if (add) {
                    value += ((Integer) localVars.get(varName)).intValue();
                }
                localVars.remove(varName);
            }
            localVars.put(varName, new Integer(value));
        }
    }

    public int getVar(String varName) {
        int value = -1;
        // Globals take precedence over locals of the same name.
        if (globalVars.containsKey(varName)) {
            value = ((Integer) globalVars.get(varName)).intValue();
        } else if (localVars.containsKey(varName)) {
            value = ((Integer) localVars.get(varName)).intValue();
        }
        return value;
    }

    public boolean hasSavedGame() {
        boolean hasGame = false;
        try {
            recordStore = RecordStore.openRecordStore("xuanyuanDB", true);
            // A save exists when the store holds exactly one record; opening creates the store if
            // it is missing.
            if (this.recordStore.getNumRecords() == 1) {
                hasGame = true;
            } else {
                hasGame = false;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            debugLog("hasOldGame() error......");
        }
        return hasGame;
    }

    public void loadGame() {
        try {
            // The save lives in record 1.
            recordStore = RecordStore.openRecordStore("xuanyuanDB", true);
            byte[] stream = recordStore.getRecord(1);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(stream));
            // Map id, then the player's tile position and facing, kept in pending fields until a
            // fade places the player.
            currentMap = dataInput.readByte();
            pendingX = dataInput.readByte();
            pendingY = dataInput.readByte();
            pendingDir = dataInput.readByte();

            // Then each hero: name, rank as its party index, and its stats in the order saveGame
            // writes them.
            byte heroCount = dataInput.readByte();
            for (int id = 0; id < heroCount; id++) {
                String name = dataInput.readUTF();
                byte rank = dataInput.readByte();
                party[rank] = new Hero(name, rank);

                // The skin byte goes through reloadSprite.
                party[rank].reloadSprite(dataInput.readByte());
                party[rank].hp = dataInput.readByte();
                party[rank].level = dataInput.readByte();
                party[rank].strength = dataInput.readByte();
                party[rank].agility = dataInput.readByte();
                party[rank].intelligence = dataInput.readByte();
                party[rank].maxDamage = dataInput.readByte();
                party[rank].slot = dataInput.readByte();
                party[rank].extraA = dataInput.readByte();
                party[rank].extraB = dataInput.readByte();

                party[rank].maxHp = dataInput.readByte();
                party[rank].specialSkill = dataInput.readByte();
                party[rank].heldItem = dataInput.readByte();

                party[rank].weapon = dataInput.readByte();
                party[rank].armour = dataInput.readByte();
                party[rank].accessory = dataInput.readByte();
                party[rank].experience = dataInput.readByte();
                // Learned skills are cleared and rebuilt from the saved list.
                party[rank].clearSkills();

                byte skillCount = dataInput.readByte();
                for (int idx = 0; idx < skillCount; idx++) {
                    party[rank].addSkill(dataInput.readByte());
                }
            }

            // The saved herb table starts with the id-0 placeholder row, and addHerb always
            // appends id 0, so the placeholder comes back as row 0.
            resetHerbTable();
            byte herbTotal = dataInput.readByte();
            for (int idx = 0; idx < herbTotal; idx++) {
                addHerb(dataInput.readByte(), dataInput.readByte());
            }

            this.globalVars = new Hashtable();
            // Global variables come last, each a name and one byte.
            byte num = dataInput.readByte();
            String key = null;
            int value = 0;
            for (int i = 0; i < num; i++) {
                key = dataInput.readUTF();
                // Values were saved as single bytes, so only the low 8 bits come back, signed: 200
                // reads back as -56.
                value = dataInput.readByte();
                globalVars.put(key, new Integer(value));
            }
            dataInput.close();
            dataInput = null;
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveGame() {
        DataOutputStream dataOut = null;
        try {
            recordStore = RecordStore.openRecordStore("xuanyuanDB", true);
            // An existing store is deleted and recreated so the new record is again record 1.
            if (recordStore.getNumRecords() == 1) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("xuanyuanDB");
                recordStore = RecordStore
                        .openRecordStore("xuanyuanDB", true);
            }
            this.hasSave = true;
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeByte(currentMap);
            // Actor 0's tile and facing are saved as the player position.
            byte playerX = (byte) (mapActors[0].getX() / 16);
            byte playerY = (byte) (mapActors[0].getY() / 16);
            byte direction = mapActors[0].direction;
            dataOut.writeByte(playerX);
            dataOut.writeByte(playerY);
            dataOut.writeByte(direction);
            int party_count = 0;
            int index;
            for (index = 0; index < 2; index++) {
                if (party[index] != null) {
                    party_count++;
                }
            }
            // Only present party members are written, so the count comes first.
            dataOut.writeByte(party_count);
            for (index = 0; index < 2; index++) {
                if (party[index] != null) {
                    dataOut.writeUTF(party[index].name);
                    dataOut.writeByte(party[index].rank);
                    dataOut.writeByte(party[index].skinId);
                    dataOut.writeByte(party[index].hp);
                    dataOut.writeByte(party[index].level);
                    dataOut.writeByte(party[index].strength);
                    dataOut.writeByte(party[index].agility);
                    dataOut.writeByte(party[index].intelligence);
                    dataOut.writeByte(party[index].maxDamage);
                    dataOut.writeByte(party[index].slot);
                    dataOut.writeByte(party[index].extraA);
                    dataOut.writeByte(party[index].extraB);

                    dataOut.writeByte(party[index].maxHp);
                    dataOut.writeByte(party[index].specialSkill);
                    dataOut.writeByte(party[index].heldItem);

                    dataOut.writeByte(party[index].weapon);
                    dataOut.writeByte(party[index].armour);
                    dataOut.writeByte(party[index].accessory);
                    dataOut.writeByte(party[index].experience);

                    // skillCount and skillIds hold the learned skills that loadGame adds back.
                    byte count = party[index].skillCount;
                    dataOut.writeByte(count);
                    for (int idx = 0; idx < count; idx++) {
                        dataOut.writeByte(party[index].skillIds[idx]);
                    }
                }
            }

            // The herb table is written in row order, placeholder row first.
            dataOut.writeByte(herbCount);
            for (index = 0; index < herbCount; index++) {
                dataOut.writeByte(herbTable[index][0]);
                dataOut.writeByte(herbTable[index][1]);
            }

            // Each global is written as a name and one byte, the same layout loadGame reads.
            dataOut.writeByte(globalVars.size());
            Enumeration varKeys = globalVars.keys();
            String key = null;
            int value = 0;
            while (varKeys.hasMoreElements()) {
                key = (String) varKeys.nextElement();
                value = ((Integer) globalVars.get(key)).intValue();
                dataOut.writeUTF(key);
                dataOut.writeByte(value);
            }
            byte[] stream = byteOut.toByteArray();
            // The whole game is one record.
            recordStore.addRecord(stream, 0, stream.length);
            stream = null;
            byteOut.close();
            dataOut.close();
            byteOut = null;
            dataOut = null;
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
