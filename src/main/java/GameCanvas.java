/*
 * Runs a tile-map role-playing game on a full-screen canvas: a background thread calls updateState
 * and then repaints, about every 60 ms, and both steps dispatch on gameState. A script engine,
 * whose mode is engineState, reads one opcode per frame from a .gs resource to load maps, place
 * and move actors, show dialogs and menus, test flags and start scripted battles. Ordinary input
 * is handled only while no script runs. The third tile layer is a passability mask shared by
 * walking, investigation and actors. Battles keep the party in battleUnits slots 0–1 and enemies
 * in 2–5, and progress is saved to one record-store record.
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

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏引擎主体类，包含了游戏所需的基本方法和属性。
 * <p>
 * 主菜单、地图、战斗、角色属性、帮助和对话框等画面都在该类中实现，
 * 游戏状态的更新和按键处理也从该类开始。
 */
public class GameCanvas extends FullCanvas implements Runnable {
  //! 按键信息
  public int keyAction;
  //! 松开按键时的方向
  public int touchDirection = 0;
  //! 作弊按键开关
  public boolean cheatEnabled = true;
  public String[] menuItems = null;
  //! 地图尺寸（图块数）
  private byte mapWidth;
  /**
   * Height in tiles. Like mapWidth it is read as a signed byte from the map file, and every pixel
   * size is this count times 16.
   */
  private byte mapHeight;
  /**
   * Off-screen image of the whole map (mapWidth*16 by mapHeight*16) holding layers 0 and 1.
   * drawMap rebuilds it only while repaintNeeded is set; otherwise it just copies the camera
   * window out of it.
   */
  private Image mapBuffer = null;
  private Graphics mapGraphics = null;
  /**
   * Set whenever tiles change, a map loads, or play returns to the map from battle or menus, so
   * the next drawMap redraws the buffer. drawMap clears it itself.
   */
  private boolean repaintNeeded = true;
  /**
   * Indexed [layer][x][y]. Layers 0 and 1 hold 1-based tile numbers into mapTiles, and 120 draws
   * nothing. Layer 2 is the passability mask: bit 0 blocks the top edge, bit 1 the left, bit 2 the
   * bottom and bit 3 the right, so 15 marks a fully blocked tile, which is also the only kind that
   * can be investigated.
   */
  private byte[][][] tileLayers;
  //! 地图底色
  public static final int[] levelColors = { 9431110, 3886379, 16490325, 0 };
  //! 地图图块
  public static Image mapTiles = null;
  /**
   * Number of 16-pixel tile columns in mapTiles, used to turn a tile number into a column and row
   * of the sheet.
   */
  public int tilesPerRow;
  //! 地图触发点信息
  public byte spawnCount = 0;
  /**
   * loadMap counts three kinds of point. spawnCount counts encounter points (spawnPoints).
   * enemyCount counts points on blocked tiles that the player investigates (chestPoints).
   * itemCount counts step triggers (triggerPoints).
   */
  public byte enemyCount = 0;
  /**
   * Fixed row count of triggerPoints, so addTriggerPoint can append script-made triggers after
   * loading. Loaded triggers plus added ones must fit in these 20 rows.
   */
  public byte maxAttack = 20;
  public byte itemCount = 0;
  /**
   * Encounter points stored as {row, column}. An entry is overwritten with -1 once its battle
   * starts, so each encounter happens only once per map load.
   */
  public byte[][] spawnPoints;
  /**
   * Investigation points stored as {row, column, script entry}. handleMapInput runs the entry when
   * the hero faces that tile and presses the centre key.
   */
  public byte[][] chestPoints;
  /**
   * Step triggers stored as {row, column, script entry}. An entry of 0 or -1 never fires, because
   * moveActor requires it to be above 0; disableTriggerPoint uses -1.
   */
  public byte[][] triggerPoints;
  /**
   * Tile {row, column} of the last step trigger that fired, so stepping onto that same tile again
   * does not refire it. -1 in both cells means none. Stepping onto a plain tile or an encounter
   * point clears it.
   */
  public byte[] lastAttackTile = new byte[2];
  public boolean pauseFlag = false;
  /**
   * Script entry of the step trigger that moveActor last matched. handleMapInput passes it to
   * loadScriptAt when moveActor returns 0.
   */
  public byte lastAttackedUnit = -1;
  //! 屏幕宽度
  private static int screenWidth;
  //! 屏幕高度
  private static int screenHeight;
  public String[] helpLines = null;
  public String[][] helpTexts = null;
  public int helpIndex = 0;
  /**
   * Top-level screen read by both updateState and paint: 0 black, 1 quit prompt, 2 exit, 3 map, 4
   * help, 5 loading, 6 main menu, 7 battle, 8 character menu, 9 saving, 10 splash, 11 logo, 12 map
   * menu, 13 game over.
   */
  public byte gameState;
  /**
   * gameState that updateHelpInput restores when the help screen closes. showHelp sets it.
   */
  public byte returnState;
  //! 摄像机位置
  public int cameraX = 0;
  /**
   * cameraX and cameraY are the map pixel shown at the screen's top-left corner. They go negative
   * on an axis where the map is smaller than the screen.
   */
  public int cameraY = 0;
  public int prevCameraX = 0;
  public int prevCameraY = 0;
  /**
   * Direction of the latest direction key: 0 up, 1 down, 2 left, 3 right. While the hero is
   * walking, it turns to this direction only at the next tile boundary.
   */
  public byte pendingDirection = 0;
  public byte moveDirection = 0;
  /**
   * Map actors by slot. Slot 0 is the hero whose tile is saved. Scripts fill the other slots
   * through spawnNpc, and drawNpcs paints whichever slots are non-null.
   */
  public static Actor[] npcs = new Actor[16];
  /**
   * Party members 0 and 1. startBattle copies these same objects into battleUnits slots 0 and 1.
   */
  public static Battler[] party = new Battler[2];
  //! 战斗单位
  public static Battler[] battleUnits = new Battler[6];
  /**
   * Actor that the camera follows. Its screen position also decides whether a dialog box goes at
   * the top or the bottom.
   */
  public int activeNpcIndex;
  /**
   * Actor slot that player input moves on the map. An actor in this slot does not mark its tile as
   * blocked in spawnNpc or moveNpc.
   */
  private int activeNpcSlot = 0;
  public boolean canMove = true;
  public byte skillCount = 0;
  /**
   * Shared inventory. Each row holds {item id, count}, and skillCount rows are in use. The item id
   * indexes herbNames and herbEffects, and counts stop at 99.
   */
  public byte[][] skillList = null;
  public Image numberImage = null;
  public Image companyLogo = null;
  public Image studioLogo = null;
  public Image talkSlideImage = null;
  public Image talkImage = null;
  public Image selectImage = null;
  public Image selectedImage = null;
  public Image titleImage = null;
  public Image ownerImage = null;
  public Image logoImage = null;
  public Image softstarImage = null;
  public Image handImage = null;
  public Image faceImage = null;
  public Image upArrowImage = null;
  public Image downArrowImage = null;
  public Image[] frameImages = new Image[4];
  public Image toolImage = null;
  public Image skillImage = null;
  public Image emptyImage = null;
  /**
   * Screen centre. drawBattleBanner places its band and text around it.
   */
  public int centerY;
  public int centerX;
  //! 信息条
  public int lineHeight; // 两行文字的高度
  public int screenClipWidth;
  /**
   * Current half-height of the banner. updateDialogTimer grows it by 2 each frame until it reaches
   * maxDialogLines.
   */
  public int dialogSlide;
  /**
   * Full banner half-height. initScreenLayout computes it as fontHeight - 2.
   */
  public int maxDialogLines;
  public String titleText;
  public String[] dialogLines;
  public int dialogLineCount;
  public int dialogLineIndex;
  public int dialogY = 0;
  /**
   * Action code that came with a script dialog. 99 blacks out the screen (gameState 0) while the
   * dialog shows, and clearDialogLines resets it to 99.
   */
  public byte dialogAction = 0;
  public String[] dialogOptions = null;
  public int menuIndex = 0;
  public String dialogTitle = null;
  //! 音乐开关
  public boolean musicEnabled = true;
  /**
   * Track most recently requested. It is kept even while music is off, so resumeMusic and
   * showNotify can restart it; -1 means none.
   */
  public byte musicTrack = -1;
  /**
   * Track that was playing before a battle. finishBattle restores it after a random battle.
   */
  public byte savedMusicTrack = -1;
  /**
   * Frame counter shared by the splash, save screen and banners. Each user resets it before
   * counting.
   */
  public byte animTimer = 0;
  private Thread gameThread = null;
  //! 字体
  public static Font font = Font.getFont(0, 0, 8);
  public static final int fontHeight = font.getHeight();
  /**
   * Width of one CJK glyph, used to place the loading text roughly centred.
   */
  public static final int chineseWidth = font.stringWidth("\u6211");
  public ResourceManager resources = new ResourceManager();
  //! 帧率
  public int fps = 0;
  /**
   * Frames since start, wrapping from 2400 back to 1. Many animations step when frameCounter is
   * divisible by 2, 4 or 5.
   */
  public static int frameCounter = 0;
  public boolean visible = true;
  /**
   * Number of the current map resource. loadMap opens a resource named by its decimal digits. It
   * is 100 after clearSession until a map is entered.
   */
  private byte resetFlag = 0;
  private byte previousDir = 0;
  /**
   * Tileset and background colour index. It selects levelColors and the tileset image; index 3
   * reuses the index-2 tileset image.
   */
  public byte mapIndex = 0;
  private boolean hasSave = false;
  public boolean exitFlag = false;
  private Sprite browSprite = null;
  /**
   * Progress of the battle key sequence handled in keyPressed. 48 means armed.
   */
  public byte cheatState = 0;
  public boolean isMoving;
  public boolean stopMove = false;
  /**
   * Frames since the current tile step began. A step takes 4 frames, and collision is checked on
   * frame 1.
   */
  public byte stepTimer = 0;
  /**
   * Key pressed in the middle of a step. It is replayed when the step reaches its tile boundary,
   * so quick taps are not lost.
   */
  public byte queuedKey = 0;
  public String loadingText = "";
  //! 战斗信息
  private byte battleUnitCount;
  /**
   * partyCount and battleUnitCount are the units placed on each side. getBattleOutcome compares
   * the number of dead units on each side against them.
   */
  private byte partyCount;
  /**
   * Gauge threshold a unit must reach to act: 25 times the summed speed of all units. For example,
   * speeds 4, 5, 3 and 3 give 375.
   */
  private int totalTurnSpeed;
  /**
   * Despite its name, this is 100 times the summed rageRate of all units. It caps party rage,
   * scales the rage bar and decides rageFull.
   */
  private int maxEnemyHp;
  /**
   * Battle sub-state read by updateBattle, drawBattleScreen and drawBattleHint: 1 pick attack
   * target, 2 enemy attacks, 5 attack animation, 6 resolve deaths and next turn, 7 quit prompt, 8
   * battle menu, 9 apply effects, 10 pick skill or item target, 11–12 effect animation, 13 result
   * banner, 14 message banner, 15 card bar.
   */
  public static byte battleState;
  /**
   * Slot of the unit taking its turn. nextTurn sets it to -1 so pickNextUnit starts its search at
   * slot 0.
   */
  private byte actingUnitIndex = 0;
  /**
   * Slot of the current target. On an enemy turn it holds the party member being attacked.
   */
  private byte activeUnitIndex = 0;
  public boolean rageFull = false;
  public int shakeOffset = 0;
  /**
   * Stage of the result banner in state 13: 0 victory, 3 defeat, then 1 while drop messages show
   * and 2 while experience messages show.
   */
  public byte battleResult = -1;
  /**
   * Slot whose reward message showBattleResult shows next. It walks slots 2–5 for drops and then
   * slots 0–1 for experience.
   */
  public int turnIndex = 3;
  public byte rewardItem = 0;
  /**
   * Slots hit by the current skill, in the same order as their sprites in effects[1..].
   */
  public byte[] targetIndices = null;
  public byte actionIndex = 0;
  /**
   * Kind of pending action set by setBattleParams: 0 single-enemy skill, 1 all-enemy skill, 2
   * single-ally skill, 3 all-ally skill or escape, 4 item. applyEffects sets it to -1.
   */
  public byte actionType = 0;
  /**
   * Effects of the pending action. For a skill each row is {stat index, amount}; for an item there
   * is one row {HP, strength, agility, intelligence}.
   */
  public byte[][] actionParams = null;
  /**
   * effects[0] is the casting sprite over the acting unit, and effects[1..] belong to the slots in
   * targetIndices.
   */
  public Sprite[] effects = null;
  public boolean showHelpPanel = true;
  public int damageValue = 0;
  public byte damageColor = 0;
  public boolean showAttackBubble = false;
  public byte defaultCardCount = 4;
  public Image fortBackImage = null;
  public Image cardImage = null;
  public Image troughImage = null;
  public Image troughCardImage = null;
  public Image markImage = null;
  public Image[] faceSkillImages = null;
  //! 战斗单位站位坐标
  public static final int[][] slotCoords = {{137, 121}, {147, 81}, {60, 72}, {60, 116}, {20, 87}, {20, 131}};
  /**
   * Chooses what updateBattleMessage does after its banner: 0 plays the effect animation, 1
   * applies an item, 2 returns to target selection.
   */
  public byte dialogKind = 0;
  public byte cardMode = 0;
  /**
   * Number of cards in the bar: 4 at the top level, or the item or skill count in a submenu.
   */
  public byte cardCount = 4;
  public String[] menuTitles = {"道具", "技能", "防守", "攻击"};
  /**
   * Card contents. At the top level index 0 is items, 1 skills, 2 defend and 3 attack, and a value
   * of 10 or more marks that card disabled. In a submenu each value is an item or skill id.
   */
  public byte[] cardTypes = null;
  /**
   * Step of updateAttackPhase: 0–2 for a normal attack and 3–5 for a lunging attack.
   */
  public byte battlePhase = 0;
  //! 人物属性菜单
  public int menuPage = 0;
  /**
   * menuPage chooses the row of the character menu: 0 and 1 are a member's skills, 2 the items,
   * and 3 and 4 choose member 0 or 1 to use an item on. menuSlot is the column within rows 0–2.
   */
  public int menuSlot = 0;
  public int menuHover = 0;
  public String equipDescription = "";
  public boolean canReturn = true;
  /**
   * Snapshot shown by the character menu. Rows [0] and [1] hold five skill ids per member, with 7
   * meaning empty. Row [2] holds eight item ids, with 10 meaning empty.
   */
  public byte[][] menuSlots = null;
  public Image attackIcon = null;
  public Image attackIconOff = null;
  public byte extraState = 0;
  public boolean pendingFlag = false;
  public RecordStore recordStore = null;
  /**
   * 25 entries, one for each equipStats row.
   */
  public String[] equipNames = {"\u65e0", "\u968f\u5fc3", "\u5feb\u610f", "\u7075\u86c7", "\u8349\u83bd", "\u88c2\u5730",
          "\u6458\u661f", "\u65b0\u6708", "\u5929\u5251", "\u65e0", "\u62a4\u7532", "\u98ce\u884c", "\u7d2b\u7535",
          "\u96f7\u795e", "\u706b\u4e91", "\u661f\u6708", "\u9f99\u7532", "\u65e0", "\u62a4\u8155", "\u84dd\u5149",
          "\u9752\u5149", "\u9f99\u956f", "\u51e4\u956f", "\u98ce\u73e0", "\u52ab\u73e0"};
  //! 装备属性：伤害、力量、智力、敏捷、体力
  public static final byte[][] equipStats = {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 1, 0}, {3, 0, 0, 2, 0},
          {1, 0, 0, 0, 0}, {2, 1, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 1, 0, 0}, {50, 5, 5, 5, 0}, {0, 0, 0, 0, 0},
          {0, 0, 0, 0, 5}, {0, 0, 0, 1, 10}, {0, 0, 0, 2, 15}, {0, 0, 0, 3, 15}, {0, 1, 0, 0, 7}, {0, 0, 1, 0, 7},
          {0, 5, 5, 5, 50}, {0, 0, 0, 0, 0}, {0, 1, 0, 0, 0}, {0, 0, 0, 1, 0}, {0, 2, 0, 0, 0}, {0, 0, 0, 2, 0},
          {0, 0, 2, 0, 0}, {0, 0, 4, 0, 0}, {0, 50, 50, 50, 0}};
  /**
   * Item names. An item id indexes both this array and herbEffects, and each has six entries.
   */
  public static final String[] herbNames = {"\u91ce\u679c\u679c", "\u7597\u4f24\u836f", "\u7075\u829d\u8349",
          "\u4e09\u53f6\u7ea2", "\u9f99\u820c\u706b", "\u67af\u5fc3\u8349"};
  //! 道具效果：体力、力量、敏捷、智力
  public static final byte[][] herbEffects = {{5, 0, 0, 0}, {15, 0, 0, 0}, {30, 0, 0, 0}, {0, 2, 0, 0}, {0, 0, 2, 0},
          {0, 0, 0, 2}};
  /**
   * Skill names by skill id 0–6, the same index used for skillData and skillSpriteNames.
   * setBattleParams treats ids 0–3 as acting on enemies and ids 4–6 as acting on the party.
   */
  public static final String[] skillNames = {"\u640f\u547d", "\u8f6e\u65a9", "\u9525\u5fc3", "\u6597\u6c14",
          "\u6cbb\u6108", "\u9041\u5730", "\u5723\u6cc9"};
  /**
   * Sprite resource for each skill's target effect. applyAction pairs it with the casting sprite
   * sk_3.
   */
  public static final String[] skillSpriteNames = {"sk_2", "sk_1", "sk_1", "sk_2", "sk_0", "sk_0", "sk_0"};
  //! 技能数据：范围、数值、属性、数值、属性
  public static final byte[][] skillData = {{0, -15, 1, 0, -1}, {1, -15, 1, 0, -1}, {0, -25, 1, 0, -1},
          {0, -10, 7, 0, -1}, {0, 10, 1, 0, -1}, {1, 9, 99, 0, -1}, {1, 15, 1, 0, -1}};
  /**
   * MIDI resources by track number for playSong. There are ten, so tracks run 0–9.
   */
  public String[] songFiles = {"/0.mid", "/1.mid", "/2.mid", "/3.mid", "/4.mid", "/5.mid", "/6.mid", "/7.mid",
          "/8.mid", "/9.mid"};
  /**
   * Offset from the target's position at which a lunging attacker stops, indexed by the attacker's
   * Battler.type. updateAttackPhase and drawBattleScreen both use it.
   */
  public static final int[][] attackOffsets = {{-18, 14}, {-18, 14}, {-18, 14}, {-5, -10}, {-18, 14}, {-18, 14},
          {-18, 14}};

  /**
   * Clears per-map state (points, camera, controlled actor, keys) and forces a map redraw. It also
   * re-checks whether a save record exists so the main menu knows whether continue is available.
   * loadMap calls it before reading a new map.
   */
  public void resetSession() {
      // 清空地图信息
      lastAttackTile[0] = -1;
      lastAttackTile[1] = -1;
      pendingDirection = 0;
      moveDirection = 0;
      spawnCount = 0;
      enemyCount = 0;
      itemCount = 0;
      spawnPoints = null;
      chestPoints = null;
      triggerPoints = null;
      lastAttackTile[0] = -1;
      lastAttackTile[0] = -1;
      cameraX = 0;
      cameraY = 0;
      prevCameraX = 0;
      prevCameraY = 0;
      activeNpcSlot = 0;
      activeNpcIndex = 0;
      repaintNeeded = true;
      // 按键信息清空
      keyAction = 0;
      // This opens the record store, so every map load touches persistent storage.
      hasSave = hasSaveRecord();
  }

  //! 构造方法
  public GameCanvas() {
       // Ten inventory rows of {item id, count}, allocated here because resetSession does not
       // touch the inventory.
       skillList = new byte[10][2];
       resetSession();
       // 初始化屏幕宽高值
       screenWidth = 176;
       screenHeight = 208;
       initScreenLayout(); // 初始化屏幕属性
       loadImages(); // 载入静态图像
       loadBrowSprite(); // 载入动画图像
       // Starts on the splash screen, which updateSplashTimer advances.
       gameState = 10;
       // 初始化并开始线程
       gameThread = new Thread(this);
       gameThread.start();
  }

  /**
   * 载入静态图像
   */
  public void loadImages() {
      // Loads every image needed outside battle up front. Battle images load lazily in
      // startBattle, and the attack icons in openMenu.
      companyLogo = ResourceManager.loadImage("/MoInternet.png");
      studioLogo = ResourceManager.loadImage("/MoSoftStar.png");
      numberImage = ResourceManager.loadImage("/number.png");
      talkImage = ResourceManager.loadImage("/talk.png");
      selectImage = ResourceManager.loadImage("/select.png");
      selectedImage = ResourceManager.loadImage("/selected.png");
      titleImage = ResourceManager.loadImage("/title.png");
      toolImage = ResourceManager.loadImage("/tool.png");
      skillImage = ResourceManager.loadImage("/skill.png");
      cardImage = ResourceManager.loadImage("/card.png");
      troughCardImage = ResourceManager.loadImage("/trough_card.png");
      emptyImage = ResourceManager.loadImage("/empty.png");
      handImage = ResourceManager.loadImage("/f_h.png");
      faceImage = ResourceManager.loadImage("/hand.png");
      upArrowImage = ResourceManager.loadImage("/f_up.png");
      downArrowImage = ResourceManager.loadImage("/f_down.png");
      for (int i = 0; i < frameImages.length; i++) {
          frameImages[i] = ResourceManager.loadImage("/frame" + i + ".png");
      }
  }

  /**
   * 播放背景音乐
   * @param track 音乐编号
   * @param loop 是否循环
   */
  public void playSong(int track, boolean loop) {
      // Negative tracks do nothing. The track number is stored even when music is off, so
      // resumeMusic can start it later.
      if (track < 0) return;
      musicTrack = (byte) track;
      if (musicEnabled) {
          resources.playMusic(songFiles[track], loop);
          return;
      }
  }

  /**
   * Mutes music but keeps musicTrack, so resumeMusic can restart the same track.
   */
  public void stopMusic() {
      resources.stopMusic();
      musicEnabled = false;
  }

  /**
   * Turns music back on and restarts the remembered track, looping. The star key and showNotify
   * use it.
   */
  public void resumeMusic() {
      musicEnabled = true;
      if (musicTrack >= 0) {
          playSong(musicTrack, true);
      }
  }

  /**
   * Forgets the track as well as stopping it, so a later resumeMusic plays nothing.
   */
  public void clearMusicTrack() {
      musicTrack = -1;
      resources.stopMusic();
  }

  // 初始化第一个场景
  public void initiateBattle() {
      // Starts a new game: it resets session state, then runs script file 99 from entry 0.
      clearSession();
      // Clears any block left by an earlier failed flag test so the first opcodes take effect.
      actionBlocked = false;
      startScript((byte) 99);
      loadScriptAt((byte) 0);
  }

  /**
   * Empties the party, map actors, battle slots and inventory. It sets map and script numbers to
   * 100 with no saved position, ready for a new game or a load.
   */
  public void clearSession() {
      for (int i = 0; i < party.length; i++) {
          party[i] = null;
      }
      for (int i = 0; i < npcs.length; i++) {
          npcs[i] = null;
      }
      for (int i = 0; i < battleUnits.length; i++) {
          battleUnits[i] = null;
      }
      resetSkillList();
      resetFlag = 100;
      currentMap = 100;
      mapIndex = 0;
      savedMapX = -1;
      savedMapY = -1;
      savedDirection = -1;
      activeNpcIndex = 0;
      activeNpcSlot = 0;
      canMove = true;
      gameState = 0;
      battleState = 0;
  }

  // 切换到下一场景
  public void enterMap(int map, int script, int level) {
      // Shows the loading screen (gameState 5) while the map is read synchronously, then starts
      // the script file numbered script at entry 0.
      gameState = 5;
      previousDir = resetFlag;
      resetFlag = (byte) map;
      currentMap = (byte) script;
      // Out-of-range levels fall back to 0, which keeps levelColors and the tileset name in
      // bounds. For example, level 5 becomes 0.
      if (level < levelColors.length) {
          mapIndex = (byte) level;
      } else {
          mapIndex = 0;
      }
      // loadMap reads the resource named by resetFlag, so resetFlag must be assigned first.
      loadMap(resetFlag);
      actionBlocked = false;
      startScript(currentMap);
      loadScriptAt((byte) 0);
  }

  public void loadGame() {
      // The order matters. clearSession wipes state, then loadRecordStore refills the map numbers,
      // party, inventory, flags and saved position, then enterMap loads that map. The hero
      // reappears at the saved tile when a script later calls startFade(false).
      clearSession();
      loadRecordStore();
      enterMap(resetFlag, currentMap, mapIndex);
  }

  //! 清除队伍
  public void clearParty() {
      // Used when quitting to the logo and on game over. It also starts a new flag table and drops
      // the trough image so the next battle reloads its images.
      for (int i = 0; i < 2; i++) {
          party[i] = null;
      }
      for (int i = 0; i < 16; i++) {
          npcs[i] = null;
      }
      for (int i = 0; i < 6; i++) {
          battleUnits[i] = null;
      }
      flags = null;
      flags = new Hashtable();
      clearTroughImage();
  }

  /**
   * Only the raw sizes change. centerX, centerY and screenClipWidth keep the values that
   * initScreenLayout computed.
   */
  public void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
  }

  /**
   * Pauses the game loop through visible and stops sound without clearing musicEnabled, so
   * showNotify can resume it.
   */
  public void hideNotify() {
      visible = false;
      resources.stopMusic();
  }

  public void showNotify() {
      visible = true;
      if (musicEnabled) {
          resumeMusic();
      }
  }

  /**
   * Each visible frame updates the state, requests a repaint and waits for it, then sleeps out the
   * rest of a 60 ms frame; for example, 25 ms of work leaves a 35 ms sleep. While hidden, the loop
   * only checks exitFlag, and it exits the application when that flag is set.
   */
  public void run() {
      long startTime = 0L;
      int remainCount = 0;
      while (true) {
          if (this.visible) {
              // frameCounter runs 1..2400. 2400 is divisible by 2, 3, 4 and 5, so animations based
              // on those remainders stay in phase across the wrap.
              if (frameCounter == 2400) {
                  frameCounter = 0;
              }
              frameCounter++;
              startTime = System.currentTimeMillis();
              updateState();  // 更新游戏状态
              this.repaint(); // 绘制画面
              this.serviceRepaints();
              remainCount = (int) (System.currentTimeMillis() - startTime);
              try {
                  if (remainCount < 60) Thread.sleep(60 - remainCount);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
              // Measured over the whole frame including the sleep, so a frame that does not
              // overrun gives about 1000 / 60 = 16.
              fps = (int) (1000L / (System.currentTimeMillis() - startTime));
          } else {
              if (exitFlag) {
                  if (exitFlag) {
                      Main.instance.exit();
                  }
                  return;
              }
          }
      }
  }

  /**
   * Converts raw key codes to keyAction values: 2 up, 4 down, 6 left, 8 right, 5 select, 9 left
   * soft key, 10 right soft key, 11 '#', 12 '*', and the character code for the remaining digit
   * keys. Negative navigation codes, taken by absolute value, and the keypad digits map to the
   * same directions. While a script runs (engineState 1) no new action is recorded.
   */
  public void keyPressed(int key) {
      // Any new press cancels a key queued during a step.
      queuedKey = 0;
      if (engineState != 1) {
          int code = Math.abs(key);
          switch (code) {
              case 1:
              case '2': keyAction = 2; break;
              case 2:
              case '8': keyAction = 4; break;
              case 3:
              case '4': keyAction = 6; break;
              case 4:
              case '6': keyAction = 8; break;
              case 5:
              case '5': keyAction = 5; break;
              case 6: keyAction = 9; break;  // 左软键
              case 7: keyAction = 10; break; // 右软键
              case '#': keyAction = 11; break;
              case '*': keyAction = 12; break;
              case '0':
              case '1':
              case '3':
              case '7':
              case '9': keyAction = code; break;
              default: break;
          }
      }
      if (keyAction < 0) return;
      // Battle key sequences, active only while cheatEnabled is set. On the card bar, '0' arms the
      // sequence. After that, '9' sets both members' hit points to their maximum in stats[11], and
      // '7' sets every enemy's hit points to -1. Any other key disarms it.
      if (cheatEnabled) {
          if (gameState == 7 && battleState == 15) {
              if (keyAction == 48) {
                  cheatState = 48;
              } else if (keyAction == 57) {
                  if (cheatState == 48) {
                      for (int i = 0; i < 2; i++) {
                          if (party[i] != null) {
                              party[i].stats[1] = party[i].stats[11];
                          }
                      }
                  } else {
                      cheatState = 0;
                  }
              } else if (keyAction == 55) {
                  if (cheatState == 48) {
                      for (int i = 2; i < 6; i++) {
                          if (battleUnits[i] != null) {
                              battleUnits[i].stats[1] = -1;
                          }
                      }
                  } else {
                      cheatState = 0;
                  }
              } else {
                  cheatState = 0;
              }
          }
          // Apart from the armed sequence, each '9' press during a battle fills party member 0's
          // rage to the cap.
          if (gameState == 7 && keyAction == '9') {
              party[0].rage = maxEnemyHp;
          }
      }
  }

  public void keyReleased(int key) {
      // Releases are tracked only on the map (gameState 3), and not while a script runs or an NPC
      // walks. handleMapInput uses a released direction to end walking at the next tile boundary.
      if (engineState != 1 && engineState != 6) {
          int dir = Math.abs(key);
          switch (dir) {
              case 1:
              case '2': dir = 2; break;
              case 2:
              case '8': dir = 4; break;
              case 3:
              case '4': dir = 6; break;
              case 4:
              case '6': dir = 8; break;
              default: break;
          }
          if (gameState == 3) {
              touchDirection = dir;
          }
      }
  }

  public void clearInput() {
      // Nearly every handler ends with this call, so a key press is acted on in one frame only.
      keyAction = 0;
      touchDirection = 0;
  }

  /**
   * 更新游戏状态，该方法由 <code>run()</code> 方法直接调用，
   * 并根据用户按键对游戏当前状态进行相应的更新操作。
   */
  public void updateState() {
      // The loading dots update before anything else. updateLoadingText also discards input, so no
      // key acts while loading.
      if (gameState == 5) updateLoadingText(); // 修改加载信息
      // 获取按键信息，并由全局处理
      handleGlobalKeys();
      // 更新脚本引擎状态
      updateEngine();
      // 脚本运行时不处理游戏状态
      if (engineState == 1) {
          // runScript executes one opcode per frame, so a script of n opcodes takes at least n
          // frames.
          runScript();
      } else {
          switch (gameState) {
              case 1: // 退出确认
                  // The left soft key confirms quitting to the logo screen, and the right soft key
                  // returns to the map.
                  if (keyAction == 9) {
                      clearParty();
                      showLogoScreen();
                  } else if (keyAction == 10) {
                      gameState = 3;
                  }
                  clearInput();
                  break;
              case 2: // 游戏退出
                  // With visible false, run stops updating; it then sees exitFlag and exits the
                  // application.
                  visible = false;
                  exitFlag = true;
                  break;
              case 3: // 地图
                  handleMapInput();
                  break;
              case 4: // 帮助
                  updateHelpInput();
                  break;
              case 6: // 主菜单
                  updateConfirm();
                  break;
              case 7: // 战斗
                  updateBattle();
                  break;
              case 8: // 人物属性
                  updateCardMenu();
                  break;
              case 9: // 保存
                  updateSkillMenu();
                  break;
              case 10: // 公司Logo
                  updateSplashTimer();
                  break;
              case 11: // 游戏Logo
                  updateLogo();
                  break;
              case 12: // 地图菜单
                  handleMenuInput();
                  break;
              case 13: // 游戏结束
                  updateGameOver();
                  break;
              default:
                  break;
          }
      }
  }

  // 保存游戏并显示提示
  public void updateSkillMenu() {
      // Save screen timeline: the first frame saves and jumps animTimer to 20. paint shows the
      // saving text up to 40 and the success text after it. Past 40 the centre key sets 60, and
      // the next frame returns to the map.
      if (animTimer > 40 && keyAction == 5) {
          animTimer = 60;
      }
      clearInput();
      if (animTimer == 60) {
          animTimer = 0;
          gameState = 3;
          return;
      }
      // The save runs once, because animTimer is 20 or more afterwards.
      if (animTimer < 20) {
          saveGame();
          animTimer = 20;
      }
      animTimer++;
  }

  /**
   * 全局按键处理函数（在所有状态下都可执行）。
   */
  public void handleGlobalKeys() {
      // '*' toggles music and consumes the key. '#' toggles the battle hint panel but leaves
      // keyAction set, so the current screen also sees it.
      if (keyAction == 12) {
          if (musicEnabled) {
              stopMusic();
          } else {
              resumeMusic();
          }
          clearInput();
          return;
      }
      if (keyAction == 11) {
          if (showHelpPanel) disableHelpPanel();
          else enableHelpPanel();
      }
  }

  // 地图菜单选项
  public void handleMenuInput() {
      switch (keyAction) {
          case 2:
              // Up and down wrap. With three options, up from 0 gives (0 + 3 - 1) % 3 = 2.
              menuIndex = (menuIndex + dialogOptions.length - 1) % dialogOptions.length;
              break;
          case 4:
              menuIndex = (menuIndex + 1) % dialogOptions.length;
              break;
          // The centre key and the left soft key both confirm.
          case 5:
          case 9:
              switch (menuIndex) {
                  case 0: // 人物属性
                      openMenu(true);
                      clearInput();
                      return;
                  case 1: // 帮助
                      showHelp(12);
                      clearInput();
                      return;
                  case 2: // 退出游戏
                      gameState = 1;
                      clearInput();
                      return;
                  default:
                      clearInput();
                      return;
              }
          case 10:
              // The right soft key closes the menu and forces a map redraw.
              gameState = 3;
              repaintNeeded = true;
              clearDialog();
              break;
          default:
              break;
      }
      clearInput();
  }

  public void drawDialogBox(Graphics g, String message, boolean keepDialog) {
      // Draws a one-line black band with white rules just above the vertical centre. With
      // keepDialog it also draws the yes and no labels in the bottom corners, over the left and
      // right soft keys that the prompts read.
      int y = screenHeight / 2 - fontHeight;
      g.setColor(0x000000);
      g.fillRect(0, y - 3, screenWidth, fontHeight + 6);
      g.setColor(0xFFFFFF);
      g.drawLine(0, y - 2, screenWidth, y - 2);
      g.drawLine(0, y + fontHeight + 1, screenWidth, y + fontHeight + 1);
      g.drawString(message, screenWidth >> 1, y + 2, 17);
      if (keepDialog) {
          g.setColor(0);
          g.fillRect(0, screenHeight - fontHeight - 2, screenWidth, fontHeight + 2);
          g.setColor(0xFFFFFF);
          g.drawString("是", 3, screenHeight - 3, 68);
          g.drawString("否", screenWidth - 3, screenHeight - 3, 72);
      }
  }

  public void showMainMenu() {
      // menuIndex starts at 0. updateConfirm skips option 1 when there is no save.
      setDialog(null, new String[]{"开始游戏", "继续游戏", "帮助说明", "退出游戏"});
      gameState = 6;
  }

  private synchronized void updateCamera() {
      try {
          // Recomputed from the followed actor on every paint of a map screen. On an axis where
          // the map is smaller than the screen the offset goes negative to centre the map: an
          // 8-tile-wide map is 128 px, giving cameraX = -(176 - 128) / 2 = -24. Otherwise the
          // actor's centre is placed mid-screen and the value is clamped to the map.
          prevCameraX = cameraX;
          prevCameraY = cameraY;
          if (cameraFollow) {
              if (mapWidth * 16 <= screenWidth) {
                  cameraX = -(screenWidth - (mapWidth * 16)) / 2;
              } else {
                  // Example: actor x 200 on a 20-tile map gives 200 + 8 - 88 = 120, within the
                  // upper limit 320 - 176 = 144.
                  if (npcs[activeNpcIndex].getX() >= (screenWidth >> 1) - 8)
                      cameraX = npcs[activeNpcIndex].getX() + 8 - (screenWidth >> 1);
                  else
                      cameraX = 0;
                  if (cameraX < 0) {
                      cameraX = 0;
                  } else if (cameraX > (mapWidth * 16) - screenWidth) {
                      // 接近地图边缘时摄像机停在边缘
                      cameraX = (mapWidth * 16) - screenWidth;
                  }
              }
              if (mapHeight * 16 <= screenHeight) {
                  cameraY = -(screenHeight - (mapHeight * 16)) / 2;
              } else {
                  if (npcs[activeNpcIndex].getY() >= (screenHeight >> 1) - 8)
                      cameraY = npcs[activeNpcIndex].getY() + 8 - (screenHeight >> 1);
                  else
                      cameraY = 0;
                  if (cameraY < 0) {
                      cameraY = 0;
                  } else if (cameraY > (mapHeight * 16) - screenHeight) {
                      cameraY = (mapHeight * 16) - screenHeight;
                  }
              }
          }
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  private synchronized void handleMapInput() {
      // Hold-to-walk movement. A direction key starts a step, or queues itself if a step is under
      // way. Releasing the key sets stopMove. At each 4-frame tile boundary the method replays a
      // queued key, stops, or turns to pendingDirection. hero.animate changes the position; this
      // method clamps it to the map and, on the first frame of each step, asks moveActor whether
      // the move is allowed, undoing it if not.
      if (engineState == 6) {
          clearInput();
          return; // NPC移动时不执行按键程序
      }
      Actor hero = npcs[activeNpcSlot];
      // startX and startY are read before this frame's animate call, so a refused step can be
      // rolled back to them.
      int startX = hero.getX(); // 原地址
      int startY = hero.getY(); // 原地址
      switch (keyAction) {
          case 2: // 上移
              stopMove = false;
              pendingDirection = 0;
              hero.state = 2;
              // In the middle of a step the key is only queued. A change of direction otherwise
              // waits for the tile boundary through pendingDirection.
              if (isMoving) {
                  queuedKey = 2;
              } else {
                  isMoving = true;
                  canMove = false;
                  hero.direction = 0;
                  stepTimer = 0;
              }
              pauseFlag = false;
              break;
          case 4: // 下移
              stopMove = false;
              pendingDirection = 1;
              hero.state = 2;
              if (isMoving) {
                  queuedKey = 4;
              } else {
                  isMoving = true;
                  canMove = false;
                  hero.direction = 1;
                  stepTimer = 0;
              }
              pauseFlag = false;
              break;
          case 5: { // 调查前方
              // Investigation waits until the current step has ended.
              if (isMoving) {
                  queuedKey = 5;
                  break;
              }
              // The target is the tile next to the hero's tile in its facing direction, clamped to
              // the map.
              int nextX = hero.getX() / 16;
              int nextY = hero.getY() / 16;
              switch (hero.direction) {
                  case 0:
                      nextY--;
                      break;
                  case 1:
                      nextY++;
                      break;
                  case 2:
                      nextX--;
                      break;
                  case 3:
                      nextX++;
                      break;
                  default:
                      break;
              }
              if (nextX < 0) {
                  nextX = 0;
              }
              if (nextX >= mapWidth) {
                  nextX = mapWidth - 1;
              }
              if (nextY < 0) {
                  nextY = 0;
              }
              if (nextY >= mapHeight) {
                  nextY = mapHeight - 1;
              }
              // Only fully blocked tiles (15) can be investigated. Investigation points are
              // checked first, then any NPC standing on the tile whose eventId is not 99.
              if (tileLayers[2][nextX][nextY] == 15) {
                  for (int i = 0; i < enemyCount; i++) {
                      // Points store {row, column}, so index 1 is compared with x and index 0 with
                      // y.
                      if (chestPoints[i][1] == nextX && chestPoints[i][0] == nextY) {
                          clearInput();
                          loadScriptAt(chestPoints[i][2]);
                          return;
                      }
                  }
                  for (int i = 0; i < 16; i++) {
                      Actor npc = npcs[i];
                      if (npc != null && nextX == npc.getX() / 16
                              && nextY == npc.getY() / 16 && npc.eventId != 99) {
                          loadScriptAt(npc.eventId);
                          return;
                      }
                  }
              }
              break;
          }
          case 6: // 左移
              stopMove = false;
              pendingDirection = 2;
              hero.state = 2;
              if (isMoving) {
                  queuedKey = 6;
              } else {
                  isMoving = true;
                  canMove = false;
                  hero.direction = 2;
                  stepTimer = 0;
              }
              pauseFlag = false;
              break;
          case 8: // 右移
              stopMove = false;
              pendingDirection = 3;
              hero.state = 2;
              if (isMoving) {
                  queuedKey = 8;
              } else {
                  isMoving = true;
                  canMove = false;
                  hero.direction = 3;
                  stepTimer = 0;
              }
              pauseFlag = false;
              break;
          case 9: // 菜单
              if (isMoving) {
                  queuedKey = 9;
                  break;
              }
              // The map menu opens only while the hero is idle (state 1).
              if (hero.state == 1) {
                  setDialog(null, new String[]{"人物属性", "帮助说明", "退出游戏"});
                  gameState = 12;
              }
              break;
          default:
              break;
      }
      // A released direction ends walking at the next boundary and drops any queued key.
      if (touchDirection > 0) {
          switch (touchDirection) {
              case 2:
              case 4:
              case 6:
              case 8:
                  stopMove = true; // 松开方向键时停止移动
                  queuedKey = 0;
                  break;
              default:
                  break;
          }
      }
      // 复位按键
      clearInput();
      hero.animate(hero.direction, true);
      if (isMoving) {
          stepTimer++;
          if (stepTimer % 4 == 0) { // 每4帧走完一格
              stepTimer = 0;
              // clearInput has already run and the key switch is past, so a queued key stored in
              // keyAction here is acted on at the start of the next frame.
              if (queuedKey != 0) {
                  stopMove = false;
                  keyAction = queuedKey;
                  queuedKey = 0;
              }
              if (stopMove) {
                  isMoving = false;
                  hero.state = 1;
              } else if (hero.direction != pendingDirection) {
                  hero.direction = pendingDirection;
              }
          }
      }
      // Keeps the hero inside the pixel range 0 .. size*16 - 16 on both axes.
      if (hero.getX() < 0) {
          hero.setX(0);
      } else if (hero.getX() > mapWidth * 16 - 16) {
          hero.setX(mapWidth * 16 - 16);
      }
      if (hero.getY() < 0) {
          hero.setY(0);
      } else if (hero.getY() > mapHeight * 16 - 16) {
          hero.setY(mapHeight * 16 - 16);
      }
      // 碰撞检测
      if (isMoving && stepTimer % 4 == 1) {
          // stepTimer is 1 only on the first frame after a step starts, so each step is checked
          // once. Result 0 runs the step trigger's script, 1 starts a random battle, and 2 undoes
          // the move. -1 lets the step continue.
          switch (moveActor(hero, startX, startY)) {
              case 0:
                  hero.setX(startX);
                  hero.setY(startY);
                  isMoving = false;
                  hero.state = 1;
                  loadScriptAt(lastAttackedUnit);
                  repaintNeeded = true;
                  break;
              case 1:
                  hero.setX(startX);
                  hero.setY(startY);
                  isMoving = false;
                  hero.state = 1;
                  // Encounter battles roll their own enemies. Scripted battles set this flag in
                  // setupBattle instead.
                  scriptedBattle = false;
                  startBattle();
                  break;
              case 2:
                  hero.setX(startX);
                  hero.setY(startY);
                  isMoving = false;
                  hero.state = 1;
                  stepTimer = 0;
                  break;
              default:
                  break;
          }
      }
  }

  /**
   * 检查角色前方的图块。
   * @return 0 触发事件，1 遇敌，2 被阻挡，-1 可通行
   */
  public byte moveActor(Actor hero, int x, int y) {
      // Decides whether the step from (x, y) is allowed. It probes the pixel just outside the
      // hero's current position in its facing direction: 1 px above or left, or 17 px below or
      // right, of its top-left corner. The move passes only if the target tile lacks the mask bit
      // for the edge being entered and the origin tile lacks the bit for the edge being left. A
      // passable target is then checked for encounter points first and step triggers second.
      int blockingTile = 0;
      int heroX = hero.getX();
      int heroY = hero.getY();
      int blockMask = 0;
      int facingMask = 0;
      // facingMask is the origin edge being crossed and blockMask is the opposite edge of the
      // target tile. For a move up they are bit 0 (top) and bit 2 (bottom).
      switch (hero.direction) {
          case 0:
              heroY--;
              facingMask = 1;
              blockMask = 1 << 2;
              break;
          case 1:
              heroY = heroY + 16 + 1; // 底部一个位置
              facingMask = 1 << 2;
              blockMask = 1;
              break;
          case 2:
              heroX--;
              facingMask = 1 << 1;
              blockMask = 1 << 3;
              break;
          case 3:
              heroX = heroX + 16 + 1; // 右侧一个位置
              facingMask = 1 << 3;
              blockMask = 1 << 1;
              break;
          default:
              break;
      }
      int tileX = heroX / 16;
      int tileY = heroY / 16;
      // Probing up or left from 0 gives -1, and -1 / 16 truncates to 0 in Java, so only the upper
      // bounds need clamping.
      if (tileX >= mapWidth) tileX = mapWidth - 1;
      if (tileY >= mapHeight) tileY = mapHeight - 1;
      // 取原坐标
      int fromTileX = x / 16;
      int fromTileY = y / 16;
      if (fromTileX >= mapWidth) fromTileX = mapWidth - 1;
      if (fromTileY >= mapHeight) fromTileY = mapHeight - 1;
      if ((tileLayers[2][tileX][tileY] & blockMask) == 0
              && (tileLayers[2][fromTileX][fromTileY] & facingMask) == 0) {
          // 可通行
          for (int i = 0; i < spawnCount; i++) {
              // An encounter point fires once: overwriting it with -1 means it can never match
              // again.
              if (spawnPoints[i][1] == tileX && spawnPoints[i][0] == tileY) {
                  if (lastAttackTile[1] == tileX && lastAttackTile[0] == tileY) {
                      return -1;
                  }
                  lastAttackTile[0] = -1;
                  lastAttackTile[1] = -1;
                  spawnPoints[i][0] = -1;
                  spawnPoints[i][1] = -1;
                  return 1;
              }
          }
          for (int i = 0; i < itemCount; i++) {
              if (triggerPoints[i][1] == tileX
                      && triggerPoints[i][0] == tileY
                      && triggerPoints[i][2] > 0) {
                  // Returning -1 while the trigger tile equals lastAttackTile stops a trigger from
                  // firing again until the hero has stepped onto a plain tile.
                  if (lastAttackTile[1] == tileX && lastAttackTile[0] == tileY) {
                      return -1;
                  }
                  lastAttackTile[0] = (byte) tileY;
                  lastAttackTile[1] = (byte) tileX;
                  lastAttackedUnit = triggerPoints[i][2];
                  return 0;
              }
          }
          // A plain passable tile clears the memory, so the last trigger can fire again next time.
          lastAttackTile[0] = -1;
          lastAttackTile[1] = -1;
          return -1;
      }
      if ((tileLayers[2][tileX][tileY] & blockMask) != 0) {
          blockingTile = 1;
      }
      if ((tileLayers[2][fromTileX][fromTileY] & facingMask) != 0) {
          blockingTile = 2;
      }
      // Every blocked move returns 2, whichever mask blocked it.
      return 2;
  }

  public void loadBrowSprite() {
      // Loads the shared emotion bubble sprite. If loading throws, browSprite stays null.
      try {
          browSprite = new Sprite("brow");
      } catch (IOException ex) {
      }
  }

  public void releaseMapImages() {
      // Drops map images and point tables before a new map loads, so the garbage collector can
      // reclaim them ahead of the new allocations.
      mapTiles = null;
      mapBuffer = null;
      mapGraphics = null;
      tileLayers = null;
      spawnPoints = null;
      chestPoints = null;
      triggerPoints = null;
  }

  // 读取地图文件
  private void loadMap(int mapNumber) {
      // Reads a map resource named by resetFlag's digits. The format is width and height bytes;
      // then, for each of 3 layers, a presence byte followed by height rows of width tile bytes;
      // then an unsigned point count with {row, column, value} bytes per point. Values above 99
      // become encounter points, points on a blocked tile become investigation points, and the
      // rest become step triggers. Enemy definitions from the previous script are cleared first.
      clearItemData();
      releaseMapImages();
      resetSession();
      try {
          // Every map actor is removed; the new map's script recreates them with spawnNpc.
          for (int i = 0; i < 16; i++) {
              npcs[i] = null;
          }
          // Index 3 has its own colour in levelColors but reuses tileset image 2.
          if (mapIndex == 3) {
              mapTiles = ResourceManager.loadImage("/m2.png");
          } else {
              mapTiles = ResourceManager.loadImage("/m" + mapIndex + ".png");
          }
          tilesPerRow = mapTiles.getWidth() / 16;
          DataInputStream dis = new DataInputStream(this.getClass()
                  .getResourceAsStream("" + resetFlag));
          try {
              mapWidth = dis.readByte();
              mapHeight = dis.readByte();
              tileLayers = new byte[3][mapWidth][mapHeight];
              for (int layer = 0; layer < 3; layer++) {
                  // A zero presence byte leaves the whole layer at 0.
                  if (dis.readByte() != 0) {
                      for (int y = 0; y < mapHeight; y++) {
                          for (int x = 0; x < mapWidth; x++) {
                              tileLayers[layer][x][y] = dis.readByte();
                              // A layer-0 tile numbered above 120 makes the tile fully blocked,
                              // overriding the mask byte just read. This relies on layer 0 being
                              // read before layer 2.
                              if (layer == 2 && tileLayers[0][x][y] > 120) {
                                  tileLayers[2][x][y] = 15;
                              }
                          }
                      }
                  }
              }
              // read() returns an unsigned byte, so a map can hold up to 255 points.
              int n = dis.read();
              byte[][] temp = new byte[n][4];
              for (int i = 0; i < n; i++) {
                  temp[i][0] = dis.readByte();
                  temp[i][1] = dis.readByte();
                  temp[i][2] = dis.readByte();
                  if (temp[i][2] > 99) {
                      temp[i][3] = 1; // 遇敌点
                      spawnCount++;
                  } else if (tileLayers[2][temp[i][1]][temp[i][0]] == 15) {
                      temp[i][3] = 2; // 调查点
                      enemyCount++;
                  } else {
                      temp[i][3] = 0; // 踩踏触发点
                      itemCount++;
                  }
              }
              dis.close();
              spawnPoints = new byte[spawnCount][2];
              chestPoints = new byte[enemyCount][3];
              // Triggers get maxAttack rows instead of itemCount so scripts can add more later. A
              // map file must therefore hold at most 20 step triggers.
              triggerPoints = new byte[maxAttack][3];
              int cs = 0;
              int chests = 0;
              int ts = 0;
              for (int i = 0; i < n; i++) {
                  if (temp[i][3] == 1) {
                      spawnPoints[cs][0] = temp[i][0];
                      spawnPoints[cs][1] = temp[i][1];
                      cs++;
                  } else if (temp[i][3] == 2) {
                      chestPoints[chests][0] = temp[i][0];
                      chestPoints[chests][1] = temp[i][1];
                      chestPoints[chests][2] = temp[i][2];
                      chests++;
                  } else if (temp[i][3] == 0) {
                      triggerPoints[ts][0] = temp[i][0];
                      triggerPoints[ts][1] = temp[i][1];
                      triggerPoints[ts][2] = temp[i][2];
                      ts++;
                  }
              }
          } catch (IOException ex) {
              ex.printStackTrace();
          }
          // 生成地图画面
          mapBuffer = Image.createImage(mapWidth * 16, mapHeight * 16);
          // The buffer covers the whole map in pixels. drawMap fills it on the next paint, because
          // resetSession set repaintNeeded.
          mapGraphics = mapBuffer.getGraphics();
          System.gc();
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  public void drawSoundPrompt(Graphics g) {
      // Asks whether to turn sound on. The left soft key answers yes and the right answers no, as
      // handled in updateSplashTimer.
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.drawString("是否打开声音?", screenWidth / 2, screenHeight / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
      g.drawString("是", 3, screenHeight - 3, Graphics.LEFT | Graphics.BASELINE);
      g.drawString("否", screenWidth - 3, screenHeight - 3, Graphics.RIGHT | Graphics.BASELINE);
  }

  /**
   * 主菜单更新。
   */
  public void updateConfirm() {
      // Main menu navigation over four options, skipping continue (index 1) when hasSave is false.
      // Without a save, down from 0 lands on 1 and moves on to 2, and up from 2 lands on 1 and
      // moves on to 0.
      if (keyAction == 4) {
          menuIndex = (menuIndex + 1) % 4;
          if (!hasSave && menuIndex == 1) {
              menuIndex = 2; // 跳过读档选项
          }
      } else if (keyAction == 2) {
          menuIndex = (menuIndex + 3) % 4;
          if (!hasSave && menuIndex == 1) {
              menuIndex = 0; // 跳过读档选项
          }
      } else if (keyAction == 5 || keyAction == 9) {
          switch (menuIndex) {
              case 0:
                  // New game: logo images, music and the menu are released before initiateBattle
                  // starts the opening script.
                  logoImage = null;
                  softstarImage = null;
                  clearMusicTrack();
                  clearDialog();
                  initiateBattle();
                  break;
              case 1:
                  logoImage = null;
                  softstarImage = null;
                  clearMusicTrack();
                  clearDialog();
                  loadGame();
                  break;
              case 2:
                  // Help returns to the main menu (state 6) when closed.
                  showHelp(6);
                  break;
              case 3:
                  clearMusicTrack();
                  visible = false;
                  exitFlag = true;
                  break;
              default:
                  break;
          }
      }
      clearInput();
  }

  public void updateHelpInput() {
      // Left and right page through the four help pages with wrap-around, rewrapping the page text
      // to the screen width minus 18 px. The right soft key returns to returnState.
      switch (keyAction) {
          case 6:
              helpIndex = (helpIndex + helpTexts.length - 1) % helpTexts.length;
              helpLines = resources.wrapText(helpTexts[helpIndex][1], font, screenWidth - 18, " ,.?!\n");
              break;
          case 8:
              helpIndex = (helpIndex + 1) % helpTexts.length;
              helpLines = resources.wrapText(helpTexts[helpIndex][1], font, screenWidth - 18, " ,.?!\n");
              break;
          case 10:
              gameState = returnState;
              clearHelp();
              break;
          default:
              break;
      }
      clearInput();
  }

  public void clearScreen(Graphics g) {
      // Restores the full clip before painting, then fills the screen white.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
  }

  public synchronized void paint(Graphics g) {
      // Draws the screen for gameState. The map-based states (1, 3, 9 and 12) recompute the
      // camera, draw the map and actors, then draw their overlay.
      clearScreen(g);
      g.setFont(font);
      switch (gameState) {
          case 0:
              g.setColor(0x000000);
              g.fillRect(0, 0, screenWidth, screenHeight);
              break;
          case 1: // 退出确认
              updateCamera();
              drawMap(g);
              drawNpcs(g);
              drawDialogBox(g, "是否退出游戏?", true);
              break;
          case 3: // 地图
              updateCamera();
              drawMap(g);
              drawNpcs(g);
              break;
          case 4: // 帮助信息
              drawHelpScreen(g);
              break;
          case 5: // 加载信息
              drawLoading(g);
              break;
          case 6: // 主菜单
              drawTitleScreen(g);
              break;
          case 7: // 战斗界面
              drawBattleScreen(g);
              break;
          case 8: // 人物属性
              drawEquipMenu(g);
              break;
          case 9: // 保存
              updateCamera();
              drawMap(g);
              drawNpcs(g);
              // The save state shows the saving text up to animTimer 40 and the success text after
              // it, in step with updateSkillMenu.
              if (animTimer <= 40) {
                  drawDialogBox(g, "保存中,请稍后", false);
                  break;
              }
              if (animTimer > 40) {
                  drawDialogBox(g, "保存成功!", false);
              }
              break;
          case 10:
              drawSplash(g);
              break;
          case 11:
              drawLogo(g);
              break;
          case 12: // 地图菜单
              updateCamera();
              drawMap(g);
              drawNpcs(g);
              // (176 - 88) >> 1 = 44 centres the 88 px-wide menu horizontally, and (208 - 92) >> 1
              // = 58 vertically.
              drawOptionMenu(g, (screenWidth - 88) >> 1, (screenHeight - 92) >> 1);
              break;
          case 13:
              drawBlackScreen(g);
              break;
          default:
              break;
      }
      // drawTransition runs after every state, so script visuals (dialog, fade, script menu,
      // banner) sit on top. It also counts down script waits, so waits are measured in painted
      // frames.
      drawTransition(g);
  }

  public void drawSplash(Graphics g) {
      // Shows the first logo for animTimer 0–29 and the second for 30–59. At 60, where
      // updateSplashTimer stops counting, it shows the sound prompt.
      if (animTimer < 30) {
          g.drawImage(companyLogo, screenWidth >> 1, screenHeight >> 1,
                  Graphics.VCENTER | Graphics.HCENTER);
      } else if (animTimer < 60) {
          g.drawImage(studioLogo, screenWidth >> 1, screenHeight >> 1,
                  Graphics.VCENTER | Graphics.HCENTER);
      } else if (animTimer == 60) {
          drawSoundPrompt(g);
      }
  }

  public void updateSplashTimer() {
      // Counts up to 60 and then waits for a soft key. Either key leads to the logo screen; they
      // differ only in musicEnabled.
      if (animTimer == 60) {
          if (keyAction == 9) {
              musicEnabled = true;
              showLogoScreen();
          } else if (keyAction == 10) {
              musicEnabled = false;
              showLogoScreen();
          }
      } else {
          animTimer++;
      }
      clearInput();
  }

  public void showLogoScreen() {
      // Loads the logo images, starts track 0 looping (silent if music is off) and frees the
      // splash images.
      logoImage = ResourceManager.loadImage("/logo.png");
      softstarImage = ResourceManager.loadImage("/softstar.png");
      playSong(0, true);
      gameState = 11;
      companyLogo = null;
      studioLogo = null;
  }

  public void drawLogo(Graphics g) {
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,
              Graphics.VCENTER | Graphics.HCENTER);
  }

  // 任意键进入主菜单
  public void updateLogo() {
      // Any recognised key opens the main menu.
      if (keyAction > 0) {
          showMainMenu();
      }
      clearInput();
  }

  public void drawTitleScreen(Graphics g) {
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,
              Graphics.VCENTER | Graphics.HCENTER);
      drawOptionMenu(g, (screenWidth - 88) >> 1, (screenHeight - 92) >> 1);
      g.drawImage(softstarImage, screenWidth >> 1, screenHeight,
              Graphics.BOTTOM | Graphics.HCENTER);
  }

  public void drawBrowCursor(Graphics g, int x, int y, int dir) {
      // Draws the 16×16 pointer cell dir from faceImage, nudged 2 px every fourth frame so it
      // bobs: dir 0 shifts right, 1 left, 2 down, 3 up.
      if (frameCounter % 4 == 0) {
          switch (dir) {
              case 0: x += 2; break;
              case 1: x -= 2; break;
              case 2: y += 2; break;
              case 3: y -= 2; break;
              default: break;
          }
      }
      drawClippedImage(g, x, y, faceImage, dir * 16, 0, 16, 16);
  }

  public final void drawNumber(Graphics g, int n, int x, int y, int color, int align) {
      // Draws a non-negative number with 7×12 digit cells from numberImage, in the row chosen by
      // color. align 0 draws left to right from x and prefixes glyph 10 for color 1 or glyph 11
      // for color 2. align 1 ends at x, right-aligned, and draws nothing for 0.
      if (align == 0) {
          String str = "" + n;
          int len = str.length();
          // div becomes 10 to the power (digits - 1). For 305 it is 100, so the loop emits 3, 0
          // and 5 at x, x + 7 and x + 14.
          int div = 1;
          for (int i = 1; i < len; i++) {
              div *= 10;
          }
          int index = 0;
          if (color == 1) {
              drawDigit(g, 10, x, y, color);
              x += 7;
          } else if (color == 2) {
              drawDigit(g, 11, x, y, color);
              x += 7;
          }
          do {
              int digit = n / div;
              n %= div;
              div /= 10;
              drawDigit(g, digit, x + index * 7, y, color);
              index++;
          } while (div > 0);
      } else if (align == 1) {
          int times = 0;
          // Example: 42 draws 2 at x - 7 and then 4 at x - 14.
          for (; n > 0; n /= 10) {
              drawDigit(g, n % 10, x - (times + 1) * 7, y, color);
              times++;
          }
      }
  }

  private void drawDigit(Graphics g, int n, int x, int y, int color) {
      // Digit n is column n, and color is the row of numberImage.
      drawClippedImage(g, x, y, numberImage, n * 7, color * 12, 7, 12);
  }

  public void drawItemIcon(Graphics g, int n, int x, int y) {
      drawClippedImage(g, x, y, toolImage, n * 16, 0, 16, 16);
  }

  public void drawSkillIcon(Graphics g, int n, int x, int y) {
      drawClippedImage(g, x, y, skillImage, n * 16, 0, 16, 16);
  }

  public void drawBattleBanner(Graphics g) {
      // Draws a black band of half-height dialogSlide around centerY with white edge lines. The
      // text appears only once the band is fully open.
      g.setColor(0x000000);
      g.fillRect(0, centerY - dialogSlide - 2, screenClipWidth, 2 * dialogSlide + 5);
      g.setColor(0xFFFFFF);
      g.drawLine(0, centerY - dialogSlide, screenClipWidth, centerY - dialogSlide);
      g.drawLine(0, centerY + dialogSlide, screenClipWidth, centerY + dialogSlide);
      if (dialogSlide == maxDialogLines && titleText != null) {
          g.setColor(0xFFFFFF);
          g.drawString(titleText, centerX, centerY - fontHeight / 2,
                  Graphics.HCENTER | Graphics.TOP);
      }
  }

  /**
   * 逐步展开信息条（每帧两个单位），展开完毕后经过一段时间自动确认。
   */
  public void updateDialogTimer() {
      // While the band is opening, keys are discarded and it grows 2 px per frame. Once open,
      // animTimer ticks when frameCounter is divisible by 5, and at 3 a centre press is simulated.
      // Banners therefore confirm themselves within 11 to 15 frames unless the player presses
      // centre first.
      if (dialogSlide >= maxDialogLines) {
          // Clamps the final 2 px step, which overshoots when maxDialogLines is odd.
          dialogSlide = maxDialogLines;
          if (frameCounter % 5 == 0) animTimer++;
          if (animTimer == 3) keyAction = 5;
      } else {
          clearInput();
          dialogSlide += 2;
      }
  }

  /**
   * 设置对话信息，将一句完整的信息进行分段。
   * @param str 将要显示的信息
   * @param action 对话结束后的动作
   */
  public void showDialog(String str, int action) {
      try {
          // Wraps the text to 140 px. The box goes at the top when the followed actor is in the
          // lower half of the screen and at the bottom otherwise. Dialog mode (engineState 5) then
          // lets updateEngine page through the text and resume the script at the end.
          dialogLines = resources.wrapText(str, font, 140, " ,.?!\n");
          dialogAction = (byte) action;
          if (npcs[activeNpcIndex].getY() - cameraY > screenHeight / 2) {
              dialogY = 0;
          } else {
              dialogY = screenHeight - talkImage.getHeight();
          }
          dialogLineCount = dialogLines.length;
          dialogLineIndex = 0;
          if (dialogAction == 99) gameState = 0;
          engineState = 5;
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  public void drawDialog(Graphics g) {
      // Shows two wrapped lines at a time starting at dialogLineIndex, one font height plus 1 px
      // apart.
      g.drawImage(talkImage, 1, dialogY, Graphics.LEFT | Graphics.TOP);
      g.setColor(0);
      for (int i = 0; i < 2; i++) {
          if (i + dialogLineIndex < dialogLineCount) {
              g.drawString(dialogLines[dialogLineIndex + i], 18,
                      dialogY + 6 + (fontHeight + 1) * i,
                      Graphics.LEFT | Graphics.TOP);
          }
      }
  }

  public void clearDialogLines() {
      dialogLineCount = 0;
      dialogLineIndex = 0;
      dialogLines = null;
      dialogAction = 99;
  }

  public boolean advanceDialog() {
      // Centre or down advances two lines. When the last pair is already showing, it clears the
      // dialog and returns false, which updateEngine turns into resuming the script. Example: 5
      // lines show pairs starting at 0, 2 and 4, and a press while 4 is showing ends the dialog.
      if (keyAction == 5 || keyAction == 4) {
          if (dialogLineIndex + 2 >= dialogLineCount) {
              clearDialogLines();
              clearInput();
              // 对话结束
              return false;
          }
          dialogLineIndex += 2;
      }
      clearInput();
      return true;
  }

  private void drawLoading(Graphics g) {
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setFont(font);
      g.setColor(255, 255, 255);
      // The text starts three CJK glyph widths left of centre, so its leading three-glyph word
      // sits about centred.
      g.drawString(loadingText, (screenWidth >> 1) - (chineseWidth * 3),
              screenHeight >> 1, Graphics.LEFT | Graphics.TOP);
  }

  public void updateLoadingText() {
      // Picks the dot count from frameCounter: divisible by 4 gives no dots, otherwise divisible
      // by 3 gives one, otherwise divisible by 2 gives two, and anything else three. Frames 12, 9,
      // 10 and 7 give 0, 1, 2 and 3 dots.
      if (frameCounter % 4 == 0) {
          loadingText = "加载中      ";
      } else if (frameCounter % 3 == 0) {
          loadingText = "加载中 .    ";
      } else if (frameCounter % 2 == 0) {
          loadingText = "加载中 . .  ";
      } else if (frameCounter % 1 == 0) {
          loadingText = "加载中 . . .";
      }
      clearInput();
  }

  public void drawNpcs(Graphics g) {
      // Paints actors in ascending y, so lower actors overlap those above them. Each is anchored
      // at the bottom centre of its 16 px tile. An actor with a nonzero emotion also gets the
      // shared bubble 6 px above its tile.
      try {
          g.setColor(0x000000);
          g.setClip(0, 0, screenWidth, screenHeight);
          int count = 0;
          for (int i = 0; i < 16; i++) {
              if (npcs[i] != null) {
                  count++;
              }
          }
          int[] yValues = new int[count];
          int[] slots = new int[count];
          // 记录存在的NPC
          int pCount = 0;
          for (int i = 0; i < 16; i++) {
              if (npcs[i] != null) {
                  yValues[pCount] = npcs[i].getY();
                  slots[pCount] = i;
                  pCount++;
              }
          }
          // 按Y坐标排序
          for (int i = 0; i < count; i++) {
              // Exchange sort of at most 16 entries, keeping slot numbers with their y values.
              for (int j = i + 1; j < count; j++) {
                  if (yValues[i] > yValues[j]) {
                      int match = yValues[i];
                      yValues[i] = yValues[j];
                      yValues[j] = match;
                      match = slots[i];
                      slots[i] = slots[j];
                      slots[j] = match;
                  }
              }
          }
          // 画NPC
          for (int i = 0; i < count; i++) {
              Actor npc = npcs[slots[i]];
              npc.paint(g, npc.getX() + 8 - cameraX, npc.getY() + 16 - cameraY,
                      Graphics.HCENTER | Graphics.BOTTOM);
              if (npc.emotion != 0) {
                  browSprite.paint(g, npc.getX() + 8 - cameraX, npc.getY() - cameraY - 6,
                          Graphics.HCENTER | Graphics.BOTTOM);
                  // browSprite is shared, so each bubble shown advances it, and only on even
                  // frames.
                  if (frameCounter % 2 == 0) {
                      browSprite.nextFrame();
                  }
              }
          }
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  /**
   * 绘制地图，地图改变时先将前两层图块绘制到缓冲图像中，
   * 再按摄像机位置把缓冲图像画到屏幕上。
   * @param g Graphics对象
   */
  private synchronized void drawMap(Graphics g) {
      try {
          g.setColor(0x000000);
          g.fillRect(0, 0, screenWidth, screenHeight);
          if (repaintNeeded) {
              repaintNeeded = false;
              mapGraphics.setColor(levelColors[mapIndex]);
              mapGraphics.fillRect(0, 0, mapWidth * 16, mapHeight * 16);
              // Tile numbers are 1-based. With tilesPerRow 8, tile 10 is column (10 - 1) % 8 = 1
              // and row (10 - 1) / 8 = 1, so it comes from source (16, 16).
              for (int layer = 0; layer < 2; layer++) {
                  for (int y = 0; y < mapHeight; y++) {
                      for (int x = 0; x < mapWidth; x++) {
                          // Tile 120 is left undrawn, so the background colour or the layer below
                          // shows through.
                          if (tileLayers[layer][x][y] == 120) continue;
                          drawClippedImage(mapGraphics,
                                  x * 16, y * 16, mapTiles,
                                  ((tileLayers[layer][x][y] - 1) % tilesPerRow) * 16,
                                  ((tileLayers[layer][x][y] - 1) / tilesPerRow) * 16,
                                  16, 16);
                      }
                  }
              }
          }
          // A negative camera offset, used for maps smaller than the screen, shifts the buffer
          // right or down inside the full-screen clip and leaves black borders.
          drawClippedImage(g, 0, 0, mapBuffer, cameraX, cameraY, screenWidth, screenHeight);
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  public void startBattle() {
      // Builds the battle. Party members go into slots 0–1 with empty gauges. Enemies in slots 2–5
      // are either kept from setupBattle (scriptedBattle) or rolled by createEnemies. Each unit is
      // placed from slotCoords by its stats[2] slot, and the turn threshold and rage cap are
      // derived. The state ends at 6, so the first update resolves deaths and picks the first
      // actor. Battle images load only while troughImage is null, and clearParty drops it.
      if (troughImage == null) {
          troughImage = ResourceManager.loadImage("/trough.png");
          faceSkillImages = new Image[4];
          faceSkillImages[3] = ResourceManager.loadImage("/f_a.png");
          faceSkillImages[2] = ResourceManager.loadImage("/f_d.png");
          faceSkillImages[1] = ResourceManager.loadImage("/f_s.png");
          faceSkillImages[0] = ResourceManager.loadImage("/f_t.png");
          markImage = ResourceManager.loadImage("/f_n.png");
      }
      if (musicTrack >= 0) {
          // The map track is remembered so finishBattle can restore it after a random battle.
          savedMusicTrack = musicTrack;
      } else {
          savedMusicTrack = -1;
      }
      try {
          battleState = 0;
          partyCount = 0;
          battleUnitCount = 0;
          for (int i = 0; i < 2; i++) {
              if (party[i] != null) {
                  partyCount++;
                  party[i].gauge = 0;
                  // order starts equal to the slot number, and swapParty later exchanges it.
                  party[i].order = (byte) i;
                  battleUnits[i] = party[i];
              }
          }
          if (scriptedBattle) {
              for (int i = 2; i < 6; i++) {
                  if (battleUnits[i] != null) {
                      battleUnitCount++;
                      battleUnits[i].stats[2] = (byte) i;
                  }
              }
          } else {
              for (int i = 2; i < 6; i++) {
                  battleUnits[i] = null;
              }
              Battler[] units = createEnemies();
              battleUnitCount = (byte) units.length;
              for (int i = 0; i < battleUnitCount; i++) {
                  battleUnits[2 + i] = units[i];
                  battleUnits[2 + i].stats[2] = (byte) (2 + i);
              }
          }
          totalTurnSpeed = 0;
          maxEnemyHp = 0;
          for (int i = 0; i < 6; i++) {
              Battler unit = battleUnits[i];
              if (unit != null) {
                  unit.setPosition(slotCoords[unit.stats[2]][0], slotCoords[unit.stats[2]][1]);
                  unit.order = unit.stats[2];
                  unit.resetAnimation();
                  totalTurnSpeed += unit.speed;
                  maxEnemyHp += unit.rageRate;
              }
          }
          // Example: speeds 4, 5, 3 and 3 sum to 15 and give a threshold of 375. rageRate values
          // 1, 1, 2 and 2 give a rage cap of 600.
          totalTurnSpeed *= 25;
          maxEnemyHp *= 100;
          gameState = 7;
          battleState = 6;
          playSong(1, true);
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  public void clearTroughImage() {
      troughImage = null;
  }

  /**
   * 返回战斗结果，0代表胜利，3代表失败，-1代表战斗继续
   */
  public byte getBattleOutcome() {
      // Returns 3 when every party member present is dead and 0 when every placed enemy is dead;
      // victory is checked second, so it wins if both hold. Otherwise it returns -1.
      byte result = -1;
      int counter = 0;
      for (int i = 0; i < 2; i++) {
          if (battleUnits[i] != null && battleUnits[i].dead) {
              counter++;
          }
      }
      if (counter == partyCount) {
          result = 3; // 失败
      }
      counter = 0;
      for (int i = 2; i < 6; i++) {
          if (battleUnits[i] != null && battleUnits[i].dead) {
              counter++;
          }
      }
      if (counter == battleUnitCount) {
          result = 0; // 胜利
      }
      return result;
  }

  /**
   * 开始新回合，按照角色的速度决定下一个行动的角色。
   */
  public void nextTurn() {
      // Picks the next actor through pickNextUnit. For a party member it aims at the first living
      // enemy, sets rageFull when rage has reached the cap, and opens the card bar. For an enemy
      // it targets a living member, the one with the lower order when both live, and moves to
      // battleState 2 so the attack runs on the next update.
      actingUnitIndex = -1;
      pickNextUnit();
      if (actingUnitIndex < 2) { // 我方人员
          for (int i = 2; i < 6; i++) {
              if (battleUnits[i] != null && !battleUnits[i].dead) {
                  activeUnitIndex = (byte) i;
                  break;
              }
          }
          if (battleUnits[actingUnitIndex].rage >= maxEnemyHp) {
              rageFull = true;
          } else {
              rageFull = false;
          }
          battleUnits[actingUnitIndex].beginTurn();
          openCardMenu(battleUnits[actingUnitIndex]);
          battleState = 15;
          return;
      }
      // n encodes who is alive (5 for member 0, 10 for member 1, 15 for both) and then becomes the
      // target slot.
      byte n = 0;
      if (battleUnits[0] != null && !battleUnits[0].dead) {
          n = 5;
      }
      if (battleUnits[1] != null && !battleUnits[1].dead) {
          n += 10;
      }
      if (n == 5) {
          n = 0;
      } else if (n == 10) {
          n = 1;
      } else if (n == 15) {
          if (battleUnits[0].order > battleUnits[1].order) {
              n = 1;
          } else {
              n = 0;
          }
      }
      activeUnitIndex = n;
      battleUnits[actingUnitIndex].beginTurn();
      battleState = 2;
  }

  /**
   * 累加各单位的行动值，直到有一个单位可以行动为止。
   */
  public void pickNextUnit() {
      // Round-robin over the slots starting after the previous actor. A living unit whose gauge
      // has reached totalTurnSpeed acts and pays that amount. Otherwise it gains its speed and, if
      // it is in the party, gains rageRate of rage up to the cap. Example: with threshold 375 and
      // speed 5, a unit needs 75 passes to fill its gauge.
      int next = (actingUnitIndex + 1) % 6;
      // The loop ends only by returning. slot = ++next % 6 wraps slot 5 back to 0.
      for (int slot = next; slot < 6; slot = ++next % 6) {
          if (battleUnits[slot] != null && !battleUnits[slot].dead) {
              Battler unit = battleUnits[slot];
              if (unit.gauge >= totalTurnSpeed) {
                  actingUnitIndex = (byte) slot;
                  unit.gauge -= totalTurnSpeed;
                  return;
              }
              unit.gauge += unit.speed;
              // 我方怒气自动上涨
              if (slot < 2 && unit.rage < maxEnemyHp) {
                  // Rage is clamped, so the bar never goes past its 30 px width.
                  unit.rage += unit.rageRate;
                  if (unit.rage > maxEnemyHp) unit.rage = maxEnemyHp;
              }
              repaint();
          }
      }
  }

  public void drawBattleScreen(Graphics g) {
      // Draws the background and the living units from slot 5 down to 0, so party units are
      // painted last. It then adds the overlays for the current attack phase and battleState.
      clearScreen(g);
      g.drawImage(upArrowImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(fortBackImage, 0, 16, Graphics.TOP | Graphics.LEFT);
      g.drawImage(downArrowImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
      for (int i = 5; i >= 0; i--) {
          if (battleUnits[i] != null && !battleUnits[i].dead) {
              battleUnits[i].paint(g);
          }
      }
      // During phases 4 and 1 the attacker is drawn again on top, at its lunge point or over the
      // target.
      if (battlePhase == 4) {
          battleUnits[actingUnitIndex].paint(g,
                  battleUnits[activeUnitIndex].x + attackOffsets[battleUnits[actingUnitIndex].type][0],
                  battleUnits[activeUnitIndex].y + attackOffsets[battleUnits[actingUnitIndex].type][1],
                  Graphics.TOP | Graphics.LEFT);
      }
      if (battlePhase == 1) {
          battleUnits[actingUnitIndex].paint(g,
                  battleUnits[activeUnitIndex].x,
                  battleUnits[activeUnitIndex].y,
                  Graphics.TOP | Graphics.LEFT);
      }
      drawStatusBars(g);
      if (showHelpPanel) {
          drawBattleHint(g);
      }
      switch (battleState) {
          case 1: // 选择攻击对象
              g.setColor(65535);
              drawBrowCursor(g, battleUnits[activeUnitIndex].x + 5, battleUnits[activeUnitIndex].y - 16, 2);
              // The target's current HP is drawn above it.
              drawNumber(g, battleUnits[activeUnitIndex].stats[1],
                      battleUnits[activeUnitIndex].x - 5,
                      battleUnits[activeUnitIndex].y - 18, 1, 0);
              break;
          case 5: // 普通攻击
              drawNumber(g, damageValue, battleUnits[activeUnitIndex].x,
                      battleUnits[activeUnitIndex].y - 12 - shakeOffset, damageColor, 0);
              break;
          case 7:
              drawDialogBox(g, "是否退出游戏?", true);
              break;
          case 8:
              drawOptionMenu(g, (screenWidth - 88) >> 1, (screenHeight - 92) >> 1);
              break;
          case 10: // 选择使用对象
              drawBrowCursor(g, battleUnits[activeUnitIndex].x + 5, battleUnits[activeUnitIndex].y - 16, 2);
              break;
          case 11:
              effects[0].paint(g, battleUnits[actingUnitIndex].x + 8,
                      battleUnits[actingUnitIndex].y + 15, Graphics.TOP | Graphics.LEFT);
              break;
          case 12:
              for (int i = 0; i < targetIndices.length; i++) {
                  Battler unit = battleUnits[targetIndices[i]];
                  if (unit != null && !unit.dead) {
                      if (showAttackBubble) {
                          drawNumber(g, damageValue, unit.x, unit.y - 12 - shakeOffset, damageColor, 0);
                      }
                      effects[i + 1].paint(g, unit.x + 8, unit.y + 15, Graphics.TOP | Graphics.LEFT);
                  }
              }
              break;
          case 13:
              drawBattleBanner(g);
              break;
          case 14:
              drawBattleBanner(g);
              break;
          case 15:
              drawCardBar(g);
              break;
          default:
              break;
      }
  }

  public void enableHelpPanel() {
      showHelpPanel = true;
  }

  public void disableHelpPanel() {
      showHelpPanel = false;
  }

  public void drawBattleHint(Graphics g) {
      // Builds the hint line for target selection and for the card bar, and draws it in a band at
      // y 33. Other states show no hint.
      String message = null;
      switch (battleState) {
          case 1:
              message = battleUnits[actingUnitIndex].name + "选择攻击对象";
              break;
          case 10:
              // Target hints name the skill for single-target skill types 0 and 2 and the item for
              // type 4. All-target types show no hint.
              if (actionType != 0 && actionType != 2) {
                  if (actionType == 4) {
                      message = "选择" + herbNames[actionIndex] + "的使用对象";
                  }
                  break;
              }
              message = "选择" + skillNames[actionIndex] + "的使用对象";
              break;
          case 15:
              if (cardMode == 0) {
                  message = menuTitles[menuIndex];
              } else if (cardMode == 1) {
                  message = skillNames[cardTypes[menuIndex]];
              } else if (cardMode == 2) {
                  message = herbNames[cardTypes[menuIndex]];
              }
              break;
          default:
              break;
      }
      if (message != null) {
          g.setColor(0x000000);
          g.fillRect(0, 33, screenClipWidth, fontHeight + 6);
          g.setColor(0xFFFFFF);
          g.drawLine(0, 34, screenClipWidth, 34);
          g.drawLine(0, 33 + fontHeight + 5, screenClipWidth, 33 + fontHeight + 5);
          g.setColor(0xFFFFFF);
          g.drawString(message, centerX, 36, 17);
      }
  }

  public void showMessage(int type, String message) {
      // Opens a message banner; type decides what updateBattleMessage does once it is confirmed.
      dialogKind = (byte) type;
      showTitleText(message);
      battleState = 14;
  }

  public void updateBattleMessage() {
      updateDialogTimer();
      if (keyAction == 5) {
          clearTitleText();
          switch (dialogKind) {
              case 0:
                  battleState = 11;
                  break;
              case 1:
                  applyEffects();
                  break;
              case 2:
                  battleState = 1;
                  break;
              default:
                  break;
          }
      }
  }

  public void drawStatusBars(Graphics g) {
      // Draws each living member's card at the bottom, with HP, turn gauge and rage bars up to 30
      // px wide. Example: 40 of 80 HP gives 40 * 30 / 80 = 15 px. The cards sit at x = (176 - 166)
      // / 3 = 3 and at 2 * 3 + 83 = 89.
      int x = (screenWidth - 166) / 3;
      int y = screenHeight - 20;
      if (party[0] != null && !party[0].dead) {
          // 状态框
          g.drawImage(troughCardImage, x, y, Graphics.TOP | Graphics.LEFT);
          g.drawImage(party[0].portrait, x + 2, y + 17, Graphics.BOTTOM | Graphics.LEFT);
          // 体力槽
          drawClippedImage(g, x + 49, y + 4, troughImage, 0, 0,
                  party[0].stats[1] * 30 / party[0].stats[11], 3);
          // 行动槽
          drawClippedImage(g, x + 49, y + 8, troughImage, 0, 4,
                  party[0].gauge * 30 / totalTurnSpeed, 4);
          // 怒气槽
          drawClippedImage(g, x + 49, y + 13, troughImage, 0, 9,
                  party[0].rage * 30 / maxEnemyHp, 3);
          drawNumber(g, party[0].stats[1], x + 68, y - 10, 0, 0);
          g.setColor(0xFF0000);
      }
      int x2 = 2 * x + 83;
      if (party[1] != null && !party[1].dead) {
          g.drawImage(troughCardImage, x2, y, Graphics.TOP | Graphics.LEFT);
          g.drawImage(party[1].portrait, x2 + 2, y + 17, Graphics.BOTTOM | Graphics.LEFT);
          drawClippedImage(g, x2 + 49, y + 4, troughImage, 0, 0,
                  party[1].stats[1] * 30 / party[1].stats[11], 3);
          drawClippedImage(g, x2 + 49, y + 8, troughImage, 0, 4,
                  party[1].gauge * 30 / totalTurnSpeed, 4);
          drawClippedImage(g, x2 + 49, y + 13, troughImage, 0, 9,
                  party[1].rage * 30 / maxEnemyHp, 3);
          drawNumber(g, party[1].stats[1], x2 + 68, y - 10, 0, 0);
      }
  }

  public void openCardMenu(Battler attacker) {
      // Sets up the top-level card bar for a party member. Each card holds its own index, or index
      // + 10 when unavailable. Items need a non-empty inventory, skills need learned skills and a
      // full rage bar, and defend needs two living members with this one's order above 0. Attack
      // is always available, and the cursor starts on it (3).
      cardTypes = new byte[4];
      cardTypes[3] = 3;
      int partySize = 0;
      for (int j = 0; j < 2; j++) {
          if (battleUnits[j] != null && !battleUnits[j].dead) {
              partySize++;
          }
      }
      if (partySize > 1 && attacker.order > 0) {
          cardTypes[2] = 2;
      } else {
          cardTypes[2] = 12;
      }
      if (attacker.skillCount > 0 && rageFull) {
          cardTypes[1] = 1;
      } else {
          cardTypes[1] = 11;
      }
      if (skillCount > 0) {
          cardTypes[0] = 0;
      } else {
          cardTypes[0] = 10;
      }
      menuIndex = 3;
      cardCount = 4;
      cardMode = 0;
      battleState = 15;
  }

  public void drawCardBar(Graphics g) {
      // Cards are laid right to left: card i's right edge is at screenWidth - 7 - 22i. Index 0 is
      // therefore rightmost, and the hand moves left as menuIndex grows.
      for (int i = 0; i < cardCount; i++) {
          g.drawImage(cardImage, screenWidth - 7 - i * 22, 2, Graphics.TOP | Graphics.RIGHT);
      }
      if (cardMode == 0) {
          for (int i = 0; i < 4; i++) {
              g.drawImage(faceSkillImages[i], screenWidth - 9 - i * 22, 4, Graphics.TOP | Graphics.RIGHT);
              if (cardTypes[i] >= 10) {
                  g.drawImage(markImage, screenWidth - 9 - i * 22, 4, Graphics.TOP | Graphics.RIGHT);
              }
          }
      } else if (cardMode == 1) {
          for (int i = 0; i < cardCount; i++) {
              drawSkillIcon(g, cardTypes[i], screenWidth - 25 - i * 22, 4);
          }
      } else if (cardMode == 2) {
          for (int i = 0; i < cardCount; i++) {
              drawItemIcon(g, cardTypes[i], screenWidth - 25 - i * 22, 4);
          }
      }
      g.drawImage(handImage, screenWidth - menuIndex * 22, 17, Graphics.TOP | Graphics.RIGHT);
  }

  public void updateCardInput() {
      // Left raises menuIndex and right lowers it, wrapping over cardCount, which matches the
      // right-to-left layout. Centre on an enabled top card opens the item or skill submenu, swaps
      // formation and resolves the turn, or starts target selection. Centre in a submenu passes
      // the chosen id to setBattleParams. The right soft key leaves a submenu, and the left soft
      // key at the top level opens the battle menu.
      if (keyAction == 6) {
          menuIndex = (menuIndex + 1) % cardCount;
      } else if (keyAction == 8) {
          menuIndex = (menuIndex + cardCount - 1) % cardCount;
      } else if (keyAction == 5) {
          if (cardMode == 0 && cardTypes[menuIndex] < 10) {
              switch (menuIndex) {
                  case 0: // 道具
                      // The item submenu lists every inventory row, and the cursor starts on the
                      // last, leftmost card.
                      cardCount = skillCount;
                      cardTypes = new byte[cardCount];
                      for (int i = 0; i < skillCount; i++) {
                          cardTypes[i] = skillList[i][0];
                      }
                      cardMode = 2;
                      menuIndex = cardCount - 1;
                      break;
                  case 1: // 技能
                      cardCount = party[actingUnitIndex].skillCount;
                      cardTypes = new byte[cardCount];
                      System.arraycopy(party[actingUnitIndex].skills, 0, cardTypes, 0, cardCount);
                      menuIndex = cardCount - 1;
                      cardMode = 1;
                      break;
                  case 2: // 防守（换位）
                      swapParty();
                      battleState = 6;
                      break;
                  case 3: // 攻击
                      battleState = 1;
                      break;
                  default:
                      break;
              }
          } else if (cardMode == 1) {
              setBattleParams(0, cardTypes[menuIndex]);
              cardMode = 0;
          } else if (cardMode == 2) {
              setBattleParams(1, cardTypes[menuIndex]);
              cardMode = 0;
          }
      } else if (keyAction == 10) {
          if (cardMode == 1 || cardMode == 2) {
              openCardMenu(party[actingUnitIndex]);
          }
      } else if (cardMode == 0 && keyAction == 9) {
          setDialog(null, new String[]{"人物属性", "帮助说明", "退出游戏"});
          battleState = 8;
      }
      clearInput();
  }

  public void updateBattle() {
      // Dispatches on battleState. Each branch acts on this frame's key, and input is cleared at
      // the end.
      switch (battleState) {
          case 1: // 选择攻击对象
              if (frameCounter % 2 == 0) {
                  battleUnits[actingUnitIndex].nextFrame();
              }
              switch (keyAction) {
                  case 2:
                      // Up and right step backwards through living enemies; down and left step
                      // forwards.
                      activeUnitIndex = prevEnemyIndex(activeUnitIndex);
                      break;
                  case 4:
                      activeUnitIndex = nextEnemyIndex(activeUnitIndex);
                      break;
                  case 5:
                      performAttack(true);
                      break;
                  case 6:
                      activeUnitIndex = nextEnemyIndex(activeUnitIndex);
                      break;
                  case 8:
                      activeUnitIndex = prevEnemyIndex(activeUnitIndex);
                      break;
                  case 10:
                      openCardMenu(party[actingUnitIndex]);
                      break;
                  default:
                      break;
              }
              break;
          case 2: // 敌方攻击
              performAttack(false);
              break;
          case 5:
              updateAttackPhase();
              break;
          case 6:
              checkBattleEnd();
              break;
          case 7: // 退出确认
              // Quit prompt: the left soft key returns to the logo, and the right soft key goes
              // back to the card bar.
              if (keyAction == 9) {
                  clearParty();
                  showLogoScreen();
                  break;
              }
              if (keyAction == 10) {
                  openCardMenu(party[actingUnitIndex]);
              }
              break;
          case 8: // 战斗菜单
              switch (keyAction) {
                  case 2:
                      if (menuIndex > 0) {
                          menuIndex--;
                      }
                      break;
                  case 4:
                      // This menu stops at its ends instead of wrapping.
                      if (menuIndex < dialogOptions.length - 1) {
                          menuIndex++;
                      }
                      break;
                  case 5:
                  case 9:
                      switch (menuIndex) {
                          case 0:
                              // false records that the character menu was opened from battle, so
                              // closing it returns to gameState 7.
                              openMenu(false);
                              break;
                          case 1:
                              showHelp(7);
                              break;
                          case 2:
                              battleState = 7;
                              break;
                          default:
                              break;
                      }
                      break;
                  case 10:
                      openCardMenu(party[actingUnitIndex]);
                      clearDialog();
                      break;
                  default:
                      break;
              }
              break;
          case 9:
              applyEffects();
              break;
          case 10: // 选择使用对象
              if (keyAction == 2 || keyAction == 6) {
                  // Ally-targeted skills and items switch between party members; enemy-targeted
                  // skills cycle through enemies.
                  if (actionType == 2 || actionType == 4) {
                      activeUnitIndex = nextPartyIndex(activeUnitIndex, false);
                  } else if (actionType == 0) {
                      activeUnitIndex = prevEnemyIndex(activeUnitIndex);
                  }
              } else if (keyAction == 4 || keyAction == 8) {
                  if (actionType == 2 || actionType == 4) {
                      activeUnitIndex = nextPartyIndex(activeUnitIndex, true);
                  } else if (actionType == 0) {
                      activeUnitIndex = nextEnemyIndex(activeUnitIndex);
                  } else {
                      applyAction();
                  }
              } else if (keyAction == 5) {
                  applyAction();
              } else if (keyAction == 10) {
                  openCardMenu(party[actingUnitIndex]);
                  // Cancelling resets the target to the first living enemy from slot 2.
                  activeUnitIndex = nextEnemyIndex(1);
              }
              break;
          case 11:
          case 12:
              updateAnimation();
              break;
          case 13: // 战斗结束信息
              updateDialogTimer();
              if (keyAction == 5) {
                  clearTitleText();
                  // Each confirm moves the result sequence on. Victory starts the drop messages at
                  // slot 2. A drop confirm adds the item and moves on, and an experience confirm
                  // applies levelUpPartyMember. Defeat revives fallen members at 5 HP, then jumps
                  // to the scripted battle's lose entry or shows game over.
                  switch (battleResult) {
                      case 0:
                          turnIndex = 2;
                          battleResult = 1;
                          showBattleResult();
                          break;
                      case 1:
                          addSkill(rewardItem, 1);
                          turnIndex++;
                          showBattleResult();
                          break;
                      case 2:
                          levelUpPartyMember(turnIndex);
                          turnIndex++;
                          showBattleResult();
                          break;
                      case 3:
                          repaintNeeded = true;
                          gameState = 3;
                          for (int i = 0; i < 2; i++) {
                              if (party[i] != null && party[i].dead) {
                                  party[i].dead = false;
                                  party[i].stats[1] = 5;
                              }
                          }
                          if (scriptedBattle) {
                              loadScriptAt(scriptOffsets[1]);
                              break;
                          }
                          showGameOver();
                          break;
                      default:
                          break;
                  }
              }
              break;
          case 14:
              updateBattleMessage();
              break;
          case 15:
              if (frameCounter % 2 == 0) {
                  battleUnits[actingUnitIndex].nextFrame();
              }
              updateCardInput();
              break;
          default:
              break;
      }
      clearInput();
  }

  public byte nextEnemyIndex(int current) {
      // Steps forward through slots 2–5 with wrap-around: from 5 it reaches 0, which is lifted to
      // 2. Dead and empty slots are skipped, so at least one living enemy must exist.
      do {
          current = (current + 1) % 6;
          if (current < 2) {
              current = 2;
          }
      } while (battleUnits[current] == null || battleUnits[current].dead);
      return (byte) current;
  }

  public byte prevEnemyIndex(int current) {
      // Steps backward: from 2 it reaches 1, which maps to 5.
      do {
          current = (current + 5) % 6;
          if (current == 1) {
              current = 5;
          }
      } while (battleUnits[current] == null || battleUnits[current].dead);
      return (byte) current;
  }

  public void updateAttackPhase() {
      // Runs an attack over several frames; animations and the lunge advance on every second
      // frame. Phases 0–2 play a normal attack: start the attack and hurt animations, wait until
      // the attacker arrives, the hurt animation ends and more than 8 frames pass, then subtract
      // damageValue. Phases 3–5 first move the attacker to the target plus attackOffsets, then
      // also add twice the damage to the target's gauge, capped at maxEnemyHp. Both routes end in
      // battleState 6.
      Battler attacker = battleUnits[actingUnitIndex];
      Battler defender = battleUnits[activeUnitIndex];
      if (frameCounter % 2 == 0) {
          if (!attacker.isAnimationDone()) {
              attacker.nextFrame();
          }
          if (!defender.isAnimationDone()) {
              defender.nextFrame();
          }
          if ((battlePhase == 4 || battlePhase == 1) && !attacker.hasArrived()) {
              attacker.moveStep();
          }
      }
      switch (battlePhase) {
          // 普通攻击：出招
          case 0:
              if (attacker.isAnimationDone()) {
                  attacker.resetAnimation();
                  attacker.playAttack();
                  defender.playHurt();
                  battlePhase = 1;
              }
              break;
          // 普通攻击：受击
          case 1:
              // shakeOffset counts frames here and also lifts the damage number drawn in state 5.
              shakeOffset++;
              if (attacker.hasArrived() && defender.isAnimationDone() && shakeOffset > 8) {
                  battlePhase = 2;
              }
              break;
          // 普通攻击：扣血
          case 2:
              attacker.resetAnimation();
              defender.resetAnimation();
              defender.stats[1] -= damageValue;
              battleState = 6;
              break;
          // 绝技：飞向目标
          case 3:
              if (attacker.isAnimationDone()) {
                  attacker.playAttack();
                  attacker.moveTo(battleUnits[activeUnitIndex].x
                                  + attackOffsets[battleUnits[actingUnitIndex].type][0],
                          battleUnits[activeUnitIndex].y
                                  + attackOffsets[battleUnits[actingUnitIndex].type][1]);
                  battlePhase = 4;
                  defender.playHurt();
              }
              break;
          // 绝技：受击
          case 4:
              shakeOffset++;
              if (defender.isAnimationDone() && shakeOffset > 8) {
                  battlePhase = 5;
              }
              break;
          // 绝技：扣血
          case 5:
              attacker.resetAnimation();
              defender.resetAnimation();
              defender.stats[1] -= damageValue;
              defender.gauge += damageValue * 2;
              if (defender.gauge > maxEnemyHp) {
                  defender.gauge = maxEnemyHp;
              }
              battleState = 6;
              break;
          default:
              break;
      }
  }

  public void updateAnimation() {
      // Plays a skill animation on even frames. State 11 plays the caster and effects[0] until
      // shakeOffset passes 8. State 12 then plays every target and effects[1..] for four more
      // ticks, and state 9 applies the effects.
      if (frameCounter % 2 == 0) {
          if (battleState == 11) {
              Battler attacker = battleUnits[actingUnitIndex];
              if (!attacker.isAnimationDone()) {
                  attacker.nextFrame();
              }
              if (!effects[0].isFinished()) {
                  effects[0].nextFrame();
              }
              if (attacker.isAnimationDone() && attacker.isAnimationDone() && shakeOffset > 8) {
                  shakeOffset = 0;
                  attacker.resetAnimation();
                  battleState = 12;
              }
              shakeOffset++;
          } else if (battleState == 12) {
              for (int i = 0; i < targetIndices.length; i++) {
                  Battler target = battleUnits[targetIndices[i]];
                  if (target != null && !target.dead) {
                      target.nextFrame();
                      if (target.isAnimationDone()) {
                          target.resetAnimation();
                      }
                  }
              }
              if (effects != null) {
                  for (int i = 1; i < effects.length; i++) {
                      if (!effects[i].isFinished()) {
                          effects[i].nextFrame();
                      }
                  }
              }
              if (shakeOffset > 3) {
                  shakeOffset = 0;
                  battleState = 9;
              }
              shakeOffset++;
          }
      }
  }

  /**
   * 标记阵亡单位并计算经验，然后判断战斗是否结束。
   */
  public void checkBattleEnd() {
      // Marks units at 0 HP or below as dead. Each enemy killed gives the acting unit 5 + 2 ×
      // (enemy level - actor level) experience, clamped to 1..99. For example, a level 6 enemy
      // against a level 4 actor gives 9, and a level 1 enemy against a level 10 actor gives -13,
      // clamped to 1. The method then either continues with nextTurn or ends the battle.
      for (int i = 0; i < 6; i++) {
          if (battleUnits[i] != null && !battleUnits[i].dead && battleUnits[i].stats[1] <= 0) {
              battleUnits[i].dead = true;
              if (i >= 2) {
                  int experience = 5 + (battleUnits[i].stats[3] - battleUnits[actingUnitIndex].stats[3]) * 2;
                  if (experience <= 0) experience = 1;
                  if (experience > 99) experience = 99;
                  battleUnits[actingUnitIndex].expGained += experience;
              }
          }
      }
      byte result = getBattleOutcome();
      if (result != 0 && result != 3) {
          nextTurn();
      } else {
          endBattle(result);
      }
  }

  /**
   * 根据战斗结果播放音乐并显示信息。
   * @param result 战斗结果
   */
  public void endBattle(byte result) {
      // Plays track 2 for victory and track 3 otherwise, shows the banner and waits in battleState
      // 13.
      battleResult = result;
      if (battleResult == 0) {
          playSong(2, false);
          showTitleText("战斗胜利");
      } else {
          playSong(3, false);
          showTitleText("战斗失败");
      }
      battleState = 13;
  }

  /**
   * 依次显示经验、升级和掉落道具的信息。
   */
  public void showBattleResult() {
      // Shows the next reward message, recursing past slots that have nothing to show. With
      // turnIndex 2–5 it rolls a drop for each enemy slot and shows any positive item. Reaching 6
      // switches to experience messages for members 0 and 1, adding a level-up note when
      // experience would reach 99. Returning to 2 while battleResult is 2 finishes the battle.
      try {
          boolean skipThis = false;
          if (turnIndex == 6) {
              battleResult = 2;
              turnIndex = 0;
          }
          if (turnIndex >= 2) {
              if (battleResult == 2) finishBattle();
              battleResult = 1;
              if (battleUnits[turnIndex] != null) {
                  rewardItem = rollDrop(battleUnits[turnIndex].type);
                  if (rewardItem > 0) {
                      showTitleText("获得" + herbNames[rewardItem]);
                      return;
                  }
                  skipThis = true;
              } else {
                  skipThis = true;
              }
          } else {
              battleResult = 2;
              if (battleUnits[turnIndex] != null) {
                  // Members above level 17 gain no experience.
                  if (battleUnits[turnIndex].stats[3] > 17) {
                      battleUnits[turnIndex].expGained = 0;
                  }
                  String message = battleUnits[turnIndex].name
                          + "获得" + battleUnits[turnIndex].expGained + "点经验";
                  if (battleUnits[turnIndex].stats[15] + battleUnits[turnIndex].expGained >= 99) {
                      message = message + "升级";
                  }
                  showTitleText(message);
              } else {
                  skipThis = true;
              }
          }
          if (skipThis) {
              turnIndex++;
              showBattleResult();
          }
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  /**
   * 战斗完成，回到地图。
   */
  public synchronized void finishBattle() {
      // Returns to the map. It clears experience gained, revives fallen members with 5 HP and
      // empties the enemy slots. It then jumps to the scripted battle's win entry or restores the
      // map music.
      clearMusicTrack();
      repaintNeeded = true;
      gameState = 3;
      for (int i = 0; i < 6; i++) {
          if (i < 2) {
              if (party[i] != null) {
                  party[i].expGained = 0; // 清除该场战斗所获经验
                  if (party[i].dead) {
                      party[i].dead = false;
                      party[i].stats[1] = 5; // 恢复体力
                  }
              }
          } else {
              battleUnits[i] = null;
          }
      }
      if (scriptedBattle) {
          loadScriptAt(scriptOffsets[0]);
      } else if (savedMusicTrack >= 0) {
          playSong(savedMusicTrack, true);
          savedMusicTrack = -1;
      }
  }

  public void levelUpPartyMember(int battler) {
      // Adds the experience gained to stats[15]. At 99 or more, a member below level 17 levels up:
      // level +1, the leftover experience is kept, max HP (stats[11]) +5 and refilled, and
      // strength, agility and intelligence +1. Example: 90 + 15 = 105 gives one level with 6 left
      // over. A member at the level cap instead stays at 99 and gains 5 HP.
      if (battler >= 2) return;
      Battler p = party[battler];
      if (p != null) {
          if (p.stats[15] + p.expGained >= 99) {
              if (p.stats[3] < 17) {
                  p.stats[3]++;
                  p.stats[15] = (byte) (p.stats[15] + p.expGained - 99);
                  p.stats[11] += 5;
                  p.stats[1] = p.stats[11];
                  p.stats[4]++;
                  p.stats[5]++;
                  p.stats[6]++;
              } else {
                  p.stats[15] = 99;
                  p.stats[1] += 5;
              }
          } else {
              p.stats[15] += p.expGained;
          }
          p.updateStats();
      }
  }

  public void performAttack(boolean message) {
      // Rolls a normal attack. hitRate = (attacker intelligence + agility/2 + roll) / (defender
      // strength + agility/2 + 1); 0 gives a 1-point hit, 1 normal damage, and 2 or more double
      // damage. Damage = random(1, attacker damage stat) × (defender strength + intelligence/2) /
      // (attacker strength + intelligence/2) + 1. Example: a roll of 5 with defender 3 + 4/2 = 5
      // and attacker 5 + 6/2 = 8 gives 25 / 8 = 3, plus 1 = 4, doubled to 8.
      Battler attacker = battleUnits[actingUnitIndex];
      Battler defender = battleUnits[activeUnitIndex];
      int hitRate = (attacker.stats[6] + attacker.stats[5] / 2 + ResourceManager.random(0, 5))
              / (defender.stats[4] + defender.stats[5] / 2 + 1);
      int damage;
      if (hitRate >= 1) {
          damage = ResourceManager.random(1, attacker.stats[7]) * (defender.stats[4] + defender.stats[6] / 2)
                  / (attacker.stats[4] + attacker.stats[6] / 2) + 1;
          if (hitRate >= 2) {
              damage = 2 * damage;
          }
      } else {
          damage = 1;
      }
      setAttackBubble(true, damage, 2);
      attacker.chooseAttack();
      // attackMode, set by chooseAttack, selects the normal animation (phase 0) or the lunging one
      // (phase 3).
      battlePhase = attacker.attackMode == 0 ? (byte) 0 : (byte) 3;
      battleState = 5;
  }

  public void setBattleParams(int actionType, int actionIndex) {
      // Turns a chosen item or skill into actionParams and a target mode. An item copies its
      // herbEffects row and targets the first living member. A skill copies its {stat, amount}
      // pair from skillData. Ids 0–3 act on enemies and 4–6 on the party; a range of 0 asks for a
      // target (battleState 10), and any other range applies at once.
      Battler attacker = battleUnits[actingUnitIndex];
      this.actionIndex = (byte) actionIndex;
      if (actionType == 1) {
          actionParams = new byte[1][4];
          actionParams[0][0] = herbEffects[this.actionIndex][0];
          actionParams[0][1] = herbEffects[this.actionIndex][1];
          actionParams[0][2] = herbEffects[this.actionIndex][2];
          actionParams[0][3] = herbEffects[this.actionIndex][3];
          activeUnitIndex = nextPartyIndex(-1, true);
          this.actionType = 4;
          battleState = 10;
      } else {
          // A second pair is used only when its stat index is positive. In the current table that
          // column is -1 for every skill, so one pair is copied.
          if (skillData[this.actionIndex][4] > 0) {
              actionParams = new byte[2][2];
              actionParams[0][0] = skillData[this.actionIndex][2];
              actionParams[0][1] = skillData[this.actionIndex][1];
              actionParams[1][0] = skillData[this.actionIndex][4];
              actionParams[1][1] = skillData[this.actionIndex][3];
          } else if (skillData[this.actionIndex][2] > 0) {
              actionParams = new byte[1][2];
              actionParams[0][0] = skillData[this.actionIndex][2];
              actionParams[0][1] = skillData[this.actionIndex][1];
          }
          if (this.actionIndex <= 3) {
              if (skillData[this.actionIndex][0] == 0) {
                  this.actionType = 0;
                  battleState = 10;
              } else {
                  this.actionType = 1;
                  applyAction();
              }
          } else if (skillData[this.actionIndex][0] == 0) {
              this.actionType = 2;
              activeUnitIndex = nextPartyIndex(-1, true);
              battleState = 10;
          } else {
              this.actionType = 3;
              applyAction();
          }
      }
  }

  public void applyAction() {
      // Builds targetIndices and the effect sprites for the action. Enemy skills go straight to
      // the animation (battleState 11). Ally skills first show the skill name banner, whose
      // confirm starts the animation. Items show a banner whose confirm applies them directly.
      switch (actionType) {
          // 单体攻击技能
          case 0:
              targetIndices = new byte[1];
              targetIndices[0] = battleUnits[activeUnitIndex].stats[2];
              battleUnits[activeUnitIndex].playHurt();
              try {
                  effects = new Sprite[2];
                  effects[0] = new Sprite("sk_3");
                  effects[1] = new Sprite(skillSpriteNames[actionIndex]);
                  effects[0].setAnimation(0);
                  effects[1].setAnimation(0);
              } catch (Exception ex) {
                  ex.printStackTrace();
              }
              battleState = 11;
              break;
          // 全体攻击技能
          case 1: {
              // Target slots are collected as chars in a String, which gives a variable-length
              // list without counting first.
              String targets = "";
              for (int i = 0; i < 4; i++) {
                  if (battleUnits[2 + i] != null && !battleUnits[2 + i].dead) {
                      targets = targets + (char) battleUnits[2 + i].stats[2];
                      battleUnits[2 + i].playHurt();
                  }
              }
              targetIndices = new byte[targets.length()];
              effects = new Sprite[targets.length() + 1];
              for (int i = 0; i < targetIndices.length; i++) {
                  targetIndices[i] = (byte) targets.charAt(i);
              }
              try {
                  for (int i = 0; i < effects.length; i++) {
                      if (i == 0) {
                          effects[i] = new Sprite("sk_3");
                          effects[i].setAnimation(0);
                      } else {
                          effects[i] = new Sprite(skillSpriteNames[actionIndex]);
                          effects[i].setAnimation(0);
                      }
                  }
              } catch (Exception ex) {
                  ex.printStackTrace();
              }
              battleState = 11;
              break;
          }
          // 单体辅助技能
          case 2:
              targetIndices = new byte[1];
              targetIndices[0] = battleUnits[activeUnitIndex].stats[2];
              try {
                  effects = new Sprite[2];
                  effects[0] = new Sprite("sk_3");
                  effects[1] = new Sprite(skillSpriteNames[actionIndex]);
                  effects[0].setAnimation(0);
                  effects[1].setAnimation(0);
              } catch (Exception ex) {
                  ex.printStackTrace();
              }
              showMessage(0, skillNames[actionIndex]);
              break;
          // 群体辅助技能或逃跑
          case 3: {
              // Escape (skill 5) is refused in scripted battles and otherwise succeeds through
              // rollChance(9). Either refusal returns to target selection after its banner.
              if (actionIndex == 5 && scriptedBattle) {
                  showMessage(2, "不能使用");
                  break;
              }
              if (actionIndex == 5 && !rollChance(skillData[5][1])) {
                  showMessage(2, "使用失败");
                  break;
              }
              String targets = "";
              for (int i = 0; i < 2; i++) {
                  if (battleUnits[i] != null && !battleUnits[i].dead) {
                      targets = targets + (char) battleUnits[i].stats[2];
                  }
              }
              targetIndices = new byte[targets.length()];
              effects = new Sprite[targets.length() + 1];
              for (int j = 0; j < targetIndices.length; j++) {
                  targetIndices[j] = (byte) targets.charAt(j);
              }
              try {
                  for (int j = 0; j < effects.length; j++) {
                      if (j == 0) {
                          effects[j] = new Sprite("sk_3");
                          effects[j].setAnimation(0);
                      } else {
                          effects[j] = new Sprite(skillSpriteNames[actionIndex]);
                          effects[j].setAnimation(0);
                      }
                  }
              } catch (Exception ex) {
                  ex.printStackTrace();
              }
              showMessage(0, skillNames[actionIndex]);
              break;
          }
          // 使用道具
          case 4:
              showMessage(1, "使用了" + herbNames[actionIndex]);
              return;
          default:
              break;
      }
      // Hides the damage number and starts the caster's casting animation.
      setAttackBubble(false, 0, 0);
      battleUnits[actingUnitIndex].startCast();
  }

  /**
   * 返回我方下一个可选择的单位序号，找不到时返回原序号。
   * @param index 当前序号
   * @param forward 是否向后查找
   */
  public byte nextPartyIndex(int index, boolean forward) {
      // Alternates between slots 0 and 1 looking for a living member; starting from -1 tries 0
      // first in either direction. If none is found within the loop's tries, the starting index is
      // returned.
      byte result = (byte) index;
      int loops = 0;
      while (index < 2) {
          if (forward) {
              index = (index + 1) % 2;
          } else {
              index = (index + 2 - 1) % 2;
          }
          if (party[index] != null && !party[index].dead) {
              result = (byte) index;
              break;
          }
          if (loops > 2) break;
          loops++;
      }
      return result;
  }

  public void adjustStat(Battler unit, int stat, int adjustment) {
      // Adds adjustment to stats[stat], then lets the unit recompute its derived values through
      // updateStats.
      unit.stats[stat] += adjustment;
      unit.updateStats();
  }

  public void applyEffects() {
      // Applies actionParams. Each skill pair adds its amount to the named stat of each target,
      // and using any skill empties the actor's rage; escape ends the battle instead. An item adds
      // its four values to HP, strength, agility and intelligence and uses up one from the
      // inventory. The state then returns to 6 to resolve deaths and the next turn.
      try {
          if (actionParams != null) {
              switch (actionType) {
                  case 0: // 单体攻击
                      adjustStat(battleUnits[activeUnitIndex], actionParams[0][0], actionParams[0][1]);
                      battleUnits[actingUnitIndex].rage = 0;
                      break;
                  case 1: // 全体攻击
                      for (int i = 2; i < 6; i++) {
                          if (battleUnits[i] != null && !battleUnits[i].dead) {
                              for (int j = 0; j < actionParams.length; j++) {
                                  adjustStat(battleUnits[i], actionParams[j][0], actionParams[j][1]);
                              }
                          }
                      }
                      battleUnits[actingUnitIndex].rage = 0;
                      break;
                  case 2: // 单体辅助
                      for (int i = 0; i < actionParams.length; i++) {
                          adjustStat(battleUnits[activeUnitIndex], actionParams[i][0], actionParams[i][1]);
                      }
                      battleUnits[actingUnitIndex].rage = 0;
                      break;
                  case 3: // 群体辅助或逃跑
                      if (actionIndex == 5) {
                          finishBattle();
                      } else {
                          for (int i = 0; i < 2; i++) {
                              if (battleUnits[i] != null && !battleUnits[i].dead) {
                                  for (int j = 0; j < actionParams.length; j++) {
                                      adjustStat(battleUnits[i], actionParams[j][0], actionParams[j][1]);
                                  }
                              }
                          }
                      }
                      battleUnits[actingUnitIndex].rage = 0;
                      break;
                  case 4: // 道具
                      adjustStat(battleUnits[activeUnitIndex], 1, actionParams[0][0]);
                      adjustStat(battleUnits[activeUnitIndex], 4, actionParams[0][1]);
                      adjustStat(battleUnits[activeUnitIndex], 5, actionParams[0][2]);
                      adjustStat(battleUnits[activeUnitIndex], 6, actionParams[0][3]);
                      consumeSkill(actionIndex, 1);
                      break;
                  default:
                      break;
              }
          }
          actionType = -1;
          actionParams = null;
          effects = null;
          rageFull = false;
          battleState = 6;
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  /**
   * 设置战斗中显示的数值。
   * @param showBubble 是否显示数值
   * @param attackAmount 数值
   * @param attackType 数字颜色
   */
  public void setAttackBubble(boolean showBubble, int attackAmount, int attackType) {
      // The number is shown as a magnitude, so negative amounts display as positive. Resetting
      // shakeOffset restarts the number's rise.
      showAttackBubble = showBubble;
      damageValue = Math.abs(attackAmount);
      damageColor = (byte) attackType;
      shakeOffset = 0;
  }

  public void showTitleText(String message) {
      // Resets the band and timer, so updateDialogTimer opens the banner from zero.
      titleText = message;
      dialogSlide = 0;
      animTimer = 0;
  }

  public void clearTitleText() {
      titleText = null;
      dialogSlide = 0;
      animTimer = 0;
  }

  public void initScreenLayout() {
      // maxDialogLines = lineHeight / 2 - 2, which equals fontHeight - 2. With a 14 px font the
      // banner opens to half-height 12 in 6 frames.
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      lineHeight = fontHeight * 2;
      maxDialogLines = lineHeight / 2 - 2;
      dialogSlide = 0;
      screenClipWidth = screenWidth;
  }

  public void showHelp(int state) {
      // Fills the four help pages and wraps page 0. state is the screen that updateHelpInput
      // returns to.
      returnState = (byte) state;
      helpTexts = new String[4][2];
      helpTexts[0][0] = "游戏简介";
      helpTexts[0][1] = "四大世家为争夺天剑神兵而引发连串惊险故事，主人公因夺嫡之争被陷害流转奔袭" +
              "各地，终于发现这个世界的真相。奇幻武侠题材情景游戏，宏大曲折的故事，创新的战" +
              "斗模式，以及新颖表现手法，都使得这部角色扮演将成为手机上的经典之作。";
      helpTexts[1][0] = "按键说明";
      helpTexts[1][1] = "方向键：角色行走/切换菜单\n左软键：菜单/确认\n右软键：返回" +
              "\n中心键：确认/触发事件\n星号键：音乐开关\n井号键：战斗提示开关";
      helpTexts[2][0] = "关于游戏";
      helpTexts[2][1] = "策划：甲、乙（剧本）\n程序：丙\n美术：丁\n音乐：戊\n" +
              "测试：己、庚";
      helpTexts[3][0] = "客服信息";
      helpTexts[3][1] = "发行商：示例发行\n开发商：示例工作室\n客服电话：\n000-00000000\nsupport@publisher.example";
      helpLines = resources.wrapText(helpTexts[0][1], font, screenWidth - 18, ",.?!\n");
      helpIndex = 0;
      gameState = 4;
  }

  public void clearHelp() {
      helpIndex = 0;
      helpLines = null;
  }

  public void buildEquipDescription(int cardType, int cardIndex, int cardCount) {
      // Builds the description line for the character menu. cardType 0 lists an equipment row's
      // nonzero bonuses. 1 describes a skill, where 7 means an empty slot. 2 describes an item,
      // where 10 means empty, and adds its count when positive. Example: item 1 with count 3 lists
      // its name, count 3 and 15 HP.
      equipDescription = "";
      switch (cardType) {
          case 0: // 装备
              if (cardIndex == 0) {
                  equipDescription = "";
                  break;
              }
              if (equipStats[cardIndex][0] != 0) {
                  equipDescription = equipDescription + " 伤害 " + equipStats[cardIndex][0];
              }
              if (equipStats[cardIndex][1] != 0) {
                  equipDescription = equipDescription + " 力量 " + equipStats[cardIndex][1];
              }
              if (equipStats[cardIndex][2] != 0) {
                  equipDescription = equipDescription + " 智力 " + equipStats[cardIndex][2];
              }
              if (equipStats[cardIndex][3] != 0) {
                  equipDescription = equipDescription + " 敏捷 " + equipStats[cardIndex][3];
              }
              if (equipStats[cardIndex][4] != 0) {
                  equipDescription = equipDescription + " 体力 " + equipStats[cardIndex][4];
              }
              break;
          case 1: // 技能
              if (cardIndex == 7) {
                  equipDescription = "未装备";
                  break;
              }
              equipDescription = skillNames[cardIndex];
              if (cardIndex > 3) {
                  equipDescription = equipDescription + " 对己 ";
              } else {
                  equipDescription = equipDescription + " 对敌 ";
              }
              if (skillData[cardIndex][0] == 0) {
                  equipDescription = equipDescription + " 单体 ";
              } else {
                  equipDescription = equipDescription + " 全体 ";
              }
              // Skill 5 is escape and is described without a stat.
              if (cardIndex == 5) {
                  equipDescription = equipDescription + "逃跑";
                  return;
              }
              if (skillData[cardIndex][2] >= 0) {
                  equipDescription = equipDescription + attributeLabel(skillData[cardIndex][2])
                          + skillData[cardIndex][1];
              }
              if (skillData[cardIndex][4] >= 0) {
                  equipDescription = equipDescription + attributeLabel(skillData[cardIndex][4])
                          + skillData[cardIndex][1];
              }
              break;
          case 2: // 道具
              if (cardIndex == 10) {
                  equipDescription = "未装备";
                  break;
              }
              equipDescription = herbNames[cardIndex];
              if (cardCount > 0) {
                  equipDescription = equipDescription + " 数量 " + cardCount;
              }
              if (herbEffects[cardIndex][0] != 0) {
                  equipDescription = equipDescription + " 体力 " + herbEffects[cardIndex][0];
              }
              if (herbEffects[cardIndex][1] != 0) {
                  equipDescription = equipDescription + " 力量 " + herbEffects[cardIndex][1];
              }
              if (herbEffects[cardIndex][2] != 0) {
                  equipDescription = equipDescription + " 敏捷 " + herbEffects[cardIndex][2];
              }
              if (herbEffects[cardIndex][3] != 0) {
                  equipDescription = equipDescription + " 智力 " + herbEffects[cardIndex][3];
              }
              break;
          default:
              break;
      }
  }

  public String attributeLabel(int index) {
      // Label for a stats index 0–7; any other index gives an empty string.
      String label = "";
      switch (index) {
          case 0: label = " 动作 "; break;
          case 1: label = " 体力 "; break;
          case 2: label = " 位置 "; break;
          case 3: label = " 等级 "; break;
          case 4: label = " 力量 "; break;
          case 5: label = " 敏捷 "; break;
          case 6: label = " 智力 "; break;
          case 7: label = " 伤害 "; break;
          default: break;
      }
      return label;
  }

  public void openMenu(boolean world) {
      // Snapshots the members' skill rows (padded with 7) and eight inventory ids (padded with 10)
      // into menuSlots. It starts on member 1 if member 0 is absent or dead, and shows the first
      // slot's description.
      try {
          if (attackIcon == null) {
              attackIcon = ResourceManager.loadImage("/att.png");
              attackIconOff = ResourceManager.loadImage("/attN.png");
          }
          menuPage = 0;
          menuSlot = 0;
          menuHover = 0;
          menuSlots = new byte[3][];
          if (party[0] != null && !party[0].dead) {
              menuPage = 0;
              menuSlots[0] = new byte[5];
              for (int i = 0; i < 5; i++) {
                  if (i < party[0].skillCount) {
                      menuSlots[0][i] = party[0].skills[i];
                  } else {
                      menuSlots[0][i] = 7; // 空
                  }
              }
          } else {
              menuPage = 1;
          }
          if (party[1] != null && !party[1].dead) {
              menuSlots[1] = new byte[5];
              for (int i = 0; i < 5; i++) {
                  if (i < party[1].skillCount) {
                      menuSlots[1][i] = party[1].skills[i];
                  } else {
                      menuSlots[1][i] = 7;
                  }
              }
          }
          // 建立道具菜单，空道具编号为10
          menuSlots[2] = new byte[8];
          for (int i = 0; i < 8; i++) {
              if (i < skillCount) {
                  menuSlots[2][i] = skillList[i][0];
              } else {
                  menuSlots[2][i] = 10;
              }
          }
          buildEquipDescription(1, menuSlots[menuPage][menuSlot], 0);
          // 记录从地图还是战斗进入该界面
          canReturn = world;
          gameState = 8;
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  public void clearMenuState() {
      // Drops the snapshot. attackIcon becoming null makes openMenu reload both icons next time.
      menuSlots = null;
      attackIcon = null;
  }

  public void drawEquipMenu(Graphics g) {
      try {
          // Draws each member's portrait, stats and five skill cards, then the description line,
          // the eight item cards, and a hand cursor placed by menuPage and menuSlot.
          g.setColor(0x000000);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(upArrowImage, 0, 0, Graphics.LEFT | Graphics.TOP);
          g.drawImage(downArrowImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

          // 人物属性
          int innerX = 1;
          int innerY = 38;
          if (party[0] != null) {
              drawClippedImage(g, innerX, innerY, troughCardImage, 0, 0, 46, 20);
              g.drawImage(party[0].portrait, innerX + 2, innerY + 17, Graphics.BOTTOM | Graphics.LEFT);
              g.drawImage(attackIcon, 49, 19, Graphics.TOP | Graphics.LEFT);
              drawClippedImage(g, 49, 19, attackIconOff, 0, 0, 27, 13);
              drawNumber(g, party[0].stats[3], 118, 19, 0, 0);
              drawNumber(g, party[0].stats[15], 161, 19, 0, 0);
              drawNumber(g, party[0].stats[4], 118, 33, 0, 0);
              drawNumber(g, party[0].stats[5], 161, 33, 0, 0);
              drawNumber(g, party[0].stats[1], 75, 46, 0, 0);
              drawNumber(g, party[0].stats[7], 118, 46, 0, 0);
              drawNumber(g, party[0].stats[6], 161, 46, 0, 0);
              // 技能
              for (int i = 0; i < 5; i++) {
                  g.drawImage(cardImage, innerX + i * 21, innerY + 21, Graphics.TOP | Graphics.LEFT);
                  if (menuSlots[0][i] == 7) {
                      g.drawImage(emptyImage, innerX + i * 21 + 2, innerY + 21 + 2, Graphics.TOP | Graphics.LEFT);
                  } else {
                      drawSkillIcon(g, menuSlots[0][i], innerX + i * 21 + 2, innerY + 21 + 2);
                  }
              }
          }
          innerX = 1;
          innerY = 102;
          if (party[1] != null) {
              drawClippedImage(g, innerX, innerY, troughCardImage, 0, 0, 48, 20);
              g.drawImage(party[1].portrait, innerX + 2, innerY + 17, Graphics.BOTTOM | Graphics.LEFT);
              g.drawImage(attackIcon, 49, 84, Graphics.TOP | Graphics.LEFT);
              drawClippedImage(g, 49, 84, attackIconOff, 27, 0, 28, 13);
              drawNumber(g, party[1].stats[3], 118, 84, 0, 0);
              drawNumber(g, party[1].stats[15], 161, 84, 0, 0);
              drawNumber(g, party[1].stats[4], 118, 98, 0, 0);
              drawNumber(g, party[1].stats[5], 161, 98, 0, 0);
              drawNumber(g, party[1].stats[1], 75, 111, 0, 0);
              drawNumber(g, party[1].stats[7], 118, 111, 0, 0);
              drawNumber(g, party[1].stats[6], 161, 111, 0, 0);
              for (int i = 0; i < 5; i++) {
                  g.drawImage(cardImage, innerX + i * 21, innerY + 21, Graphics.TOP | Graphics.LEFT);
                  if (menuSlots[1][i] == 7) {
                      g.drawImage(emptyImage, innerX + i * 21 + 2, innerY + 21 + 2, Graphics.TOP | Graphics.LEFT);
                  } else {
                      drawSkillIcon(g, menuSlots[1][i], innerX + i * 21 + 2, innerY + 21 + 2);
                  }
              }
          }
          // 说明框
          int lineY = 144;
          g.setColor(0xFFFFFF);
          g.drawLine(0, lineY, screenWidth, lineY);
          g.drawString(equipDescription, 4, lineY + 2, 20);
          lineY = lineY + 4 + fontHeight;
          g.drawLine(0, lineY, screenWidth, lineY);

          // 道具
          innerX = 3;
          innerY = lineY + 5;
          for (int i = 0; i < 8; i++) {
              g.drawImage(cardImage, innerX + i * 21, innerY, Graphics.TOP | Graphics.LEFT);
              if (menuSlots[2][i] == 10) {
                  g.drawImage(emptyImage, innerX + i * 21 + 2, innerY + 2, Graphics.TOP | Graphics.LEFT);
              } else {
                  drawItemIcon(g, menuSlots[2][i], innerX + i * 21 + 2, innerY + 2);
              }
          }

          // 光标位置
          if (menuPage == 2) {
              innerX = 10;
              innerY = innerY + 10;
          } else if (menuPage == 1) {
              innerX = 10;
              innerY = 129;
          } else if (menuPage == 0) {
              innerX = 10;
              innerY = 67;
          } else if (menuPage == 3) {
              innerX = 13;
              innerY = 40;
          } else if (menuPage == 4) {
              innerX = 13;
              innerY = 102;
          }
          // Pages 3 and 4 point at a member's portrait instead of a card.
          if (menuPage <= 2) {
              g.drawImage(handImage, innerX + menuSlot * 21, innerY, Graphics.TOP | Graphics.LEFT);
          } else {
              g.drawImage(handImage, innerX, innerY, Graphics.TOP | Graphics.LEFT);
          }
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  public void updateCardMenu() {
      // Up and down move between the two skill rows and the item row, skipping an absent member.
      // In pages 3 and 4 they switch to the other member if alive. Left and right move within a
      // row with wrap-around. Centre on an item, only when the menu was opened from the map, picks
      // a member; centre again uses the item. The right soft key backs out one step at a time.
      switch (keyAction) {
          case 2:
              if (menuPage <= 2) {
                  // Up from page 0 gives (0 + 2) % 3 = 2, the item row.
                  menuPage = (menuPage + 2) % 3;
                  if ((menuPage == 0 || menuPage == 1) && party[menuPage] == null) {
                      menuPage = (menuPage + 2) % 3;
                  }
                  menuSlot = 0;
                  if (menuPage != 2) {
                      buildEquipDescription(1, menuSlots[menuPage][menuSlot], 0);
                      break;
                  }
                  // 同时在界面上显示数量
                  byte count = consumeSkill(menuSlots[menuPage][menuSlot], 0);
                  buildEquipDescription(2, menuSlots[menuPage][menuSlot], count);
                  break;
              }
              if (menuPage == 3 && party[1] != null && !party[1].dead) {
                  menuPage = 4;
                  break;
              }
              if (menuPage == 4 && party[0] != null && !party[0].dead) {
                  menuPage = 3;
              }
              break;
          case 4:
              if (menuPage <= 2) {
                  menuPage = (menuPage + 1) % 3;
                  if ((menuPage == 0 || menuPage == 1) && party[menuPage] == null) {
                      menuPage = (menuPage + 1) % 3;
                  }
                  menuSlot = 0;
                  if (menuPage != 2) {
                      buildEquipDescription(1, menuSlots[menuPage][menuSlot], 0);
                      break;
                  }
                  byte count = consumeSkill(menuSlots[menuPage][menuSlot], 0);
                  buildEquipDescription(2, menuSlots[menuPage][menuSlot], count);
                  break;
              }
              if (menuPage == 3 && party[1] != null && !party[1].dead) {
                  menuPage = 4;
                  break;
              }
              if (menuPage == 4 && party[0] != null && !party[0].dead) {
                  menuPage = 3;
              }
              break;
          case 5: {
              if (menuPage == 2 && canReturn && menuSlots[2][menuSlot] < 10) {
                  if (party[0] != null && !party[0].dead) {
                      menuPage = 3;
                      break;
                  }
                  menuPage = 4;
                  break;
              }
              if (menuPage != 3 && menuPage != 4) {
                  break;
              }
              // Uses the item: its herbEffects are added to HP, strength, agility and intelligence
              // of member menuPage - 3, and one is consumed. When none remain, the slot shows
              // empty.
              byte id = menuSlots[2][menuSlot];
              actionParams = new byte[1][4];
              actionParams[0][0] = herbEffects[id][0];
              actionParams[0][1] = herbEffects[id][1];
              actionParams[0][2] = herbEffects[id][2];
              actionParams[0][3] = herbEffects[id][3];
              adjustStat(party[menuPage - 3], 1, actionParams[0][0]);
              adjustStat(party[menuPage - 3], 4, actionParams[0][1]);
              adjustStat(party[menuPage - 3], 5, actionParams[0][2]);
              adjustStat(party[menuPage - 3], 6, actionParams[0][3]);
              actionParams = null;
              // consumeSkill with 1 returns the remaining count, or 0 when the row was removed.
              if (consumeSkill(id, 1) == 0) {
                  menuSlots[2][menuSlot] = 10;
              }
              // A count of 0 only reads the current count, which the description shows.
              byte count = consumeSkill(menuSlots[2][menuSlot], 0);
              menuPage = 2;
              buildEquipDescription(2, menuSlots[menuPage][menuSlot], count);
              break;
          }
          case 6:
              if (menuPage == 0) {
                  menuSlot = (menuSlot + 5 - 1) % 5;
                  buildEquipDescription(1, menuSlots[menuPage][menuSlot], 0);
                  break;
              }
              if (menuPage == 1) {
                  menuSlot = (menuSlot + 5 - 1) % 5;
                  buildEquipDescription(1, menuSlots[menuPage][menuSlot], 0);
                  break;
              }
              if (menuPage == 2) {
                  menuSlot = (menuSlot + 8 - 1) % 8;
                  byte count = consumeSkill(menuSlots[menuPage][menuSlot], 0);
                  buildEquipDescription(2, menuSlots[menuPage][menuSlot], count);
              }
              break;
          case 8:
              if (menuPage == 0) {
                  menuSlot = (menuSlot + 1) % 5;
                  buildEquipDescription(1, menuSlots[menuPage][menuSlot], 0);
                  break;
              }
              if (menuPage == 1) {
                  menuSlot = (menuSlot + 1) % 5;
                  buildEquipDescription(1, menuSlots[menuPage][menuSlot], 0);
                  break;
              }
              if (menuPage == 2) {
                  menuSlot = (menuSlot + 1) % 8;
                  byte count = consumeSkill(menuSlots[menuPage][menuSlot], 0);
                  buildEquipDescription(2, menuSlots[menuPage][menuSlot], count);
              }
              break;
          case 10:
              if (menuPage == 3) {
                  menuPage = 2;
                  break;
              }
              if (menuPage == 4) {
                  menuPage = 2;
                  break;
              }
              // Leaving goes back to the map menu or to the battle, depending on canReturn.
              clearMenuState();
              if (canReturn) {
                  gameState = 12;
                  break;
              }
              gameState = 7;
              break;
          default:
              break;
      }
      clearInput();
  }

  public void drawOutlinedText(String text, int x, int y, int align,
                               Graphics g, int outlineColor, int textColor) {
      // Draws the text four times, offset one pixel in each direction in outlineColor, then once
      // in textColor on top.
      g.setColor(outlineColor);
      g.drawString(text, x + 1, y, align);
      g.drawString(text, x - 1, y, align);
      g.drawString(text, x, y + 1, align);
      g.drawString(text, x, y - 1, align);
      g.setColor(textColor);
      g.drawString(text, x, y, align);
  }

  /**
   * 设置菜单选项信息。
   * @param title 菜单标题
   * @param options 选项列表
   */
  public void setDialog(String title, String[] options) {
      dialogTitle = title;
      dialogOptions = options;
      menuIndex = 0;
  }

  /**
   * 清除菜单选项并将选择光标复位。
   */
  public void clearDialog() {
      dialogOptions = null;
      menuIndex = 0;
  }

  /**
   * 将菜单选项画在屏幕上。
   * @param g Graphics对象
   * @param x 菜单X坐标
   * @param y 菜单Y坐标
   */
  public void drawOptionMenu(Graphics g, int x, int y) {
      // Each option is a 23 px row with its text centred at x + 44. A title adds a row above. (23
      // - fontHeight >> 1) parses as (23 - fontHeight) >> 1, so a 13 px font is placed 5 px down.
      int offsetY = 0;
      if (dialogTitle != null) {
          g.setColor(0x000000);
          g.drawImage(titleImage, x, y, Graphics.LEFT | Graphics.TOP);
          drawOutlinedText(dialogTitle, x + 44, y + 1 + (23 - fontHeight >> 1),
                  Graphics.HCENTER | Graphics.TOP, g, 0x0000FF, 0);
          offsetY = 23;
      }
      for (int i = 0; i < dialogOptions.length; i++) {
          if (i == menuIndex) {
              g.setColor(0xFFFFFF);
              g.drawImage(selectedImage, x, y + i * 23 + offsetY, Graphics.LEFT | Graphics.TOP);
              drawOutlinedText(dialogOptions[i], x + 44,
                      y + 1 + i * 23 + offsetY + (23 - fontHeight >> 1),
                      Graphics.HCENTER | Graphics.TOP, g, 0x646464, 0xFFFFFF);
          } else {
              g.setColor(0);
              g.drawImage(selectImage, x, y + i * 23 + offsetY, Graphics.LEFT | Graphics.TOP);
              drawOutlinedText(dialogOptions[i], x + 44,
                      y + 1 + i * 23 + offsetY + (23 - fontHeight >> 1),
                      Graphics.HCENTER | Graphics.TOP, g, 0x646464, 0x000000);
          }
      }
  }

  /**
   * 将帮助信息在屏幕上显示出来，帮助信息通过 <code>showHelp()</code> 方法进行设置。
   * @param g Graphics对象
   */
  public void drawHelpScreen(Graphics g) {
      // Title at the top, two bobbing pointers at the left and right that mark paging, and the
      // wrapped lines from y 21 + fontHeight.
      g.setColor(806187);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(upArrowImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      g.drawImage(downArrowImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
      drawBrowCursor(g, 5, 16, 0);
      drawBrowCursor(g, screenWidth - 16 - 5, 16, 1);
      g.setFont(font);
      g.setColor(0x00FF00);
      g.drawString(helpTexts[helpIndex][0], screenWidth >> 1, 18, Graphics.HCENTER | Graphics.TOP);
      for (int i = 0; i < helpLines.length; i++) {
          g.setColor(0xFFFFFF);
          g.drawString(helpLines[i], 9, 21 + (i + 1) * fontHeight, Graphics.LEFT | Graphics.TOP);
      }
  }

  /**
   * 对指定的图片按指定的大小根据坐标位置进行剪切后绘制。
   * @param g Graphics
   * @param x 画图X坐标
   * @param y 画图Y坐标
   * @param img 图片对象
   * @param sx 剪切X坐标
   * @param sy 剪切Y坐标
   * @param w 剪切宽度
   * @param h 剪切高度
   */
  public void drawClippedImage(Graphics g, int x, int y, Image img, int sx, int sy, int w, int h) {
      // Copies a w×h region at (sx, sy) of img to (x, y): the clip limits drawing to the
      // destination, and the whole image is offset so the region lands there. Example: digit 3 in
      // row 1 uses sx 21 and sy 12, so the image is drawn at (x - 21, y - 12). The clip is reset
      // to the full screen afterwards, so callers cannot rely on an earlier clip.
      g.setClip(x, y, w, h);
      g.drawImage(img, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, screenWidth, screenHeight);
  }

  public void resetSkillList() {
      skillList = null;
      // An empty inventory with room for ten rows.
      skillList = skillList = new byte[10][2];
      skillCount = 0;
  }

  public void addSkill(int index, int count) {
      // Adds count of item index. An existing row is increased and capped at 99; otherwise a new
      // row is appended. Ids above 10 never match an existing row.
      int i = 0;
      while (i < skillCount) {
          if (skillList[i][0] != index || index > 10) {
              i++;
              continue;
          }
          if (skillList[i][1] + count <= 99) {
              skillList[i][1] += count;
          } else {
              skillList[i][1] = 99;
          }
          break;
      }
      if (i == skillCount && skillCount <= 10) {
          skillList[skillCount][0] = (byte) index;
          skillList[skillCount][1] = (byte) count;
          skillCount++;
      }
  }

  public byte consumeSkill(int index, int count) {
      // Subtracts count from item index and returns what remains, so a count of 0 just reads it. A
      // row that falls to 0 or below is removed by shifting the later rows up, and 0 is returned.
      // An unknown id also returns 0.
      byte result = 0;
      for (int i = 0; i < skillCount; i++) {
          if (skillList[i][0] == index) {
              skillList[i][1] -= count;
              result = skillList[i][1];
              if (skillList[i][1] <= 0) {
                  skillList[i][1] = 0;
                  for (int j = i; j < skillCount; j++) {
                      skillList[j][0] = skillList[j + 1][0];
                      skillList[j][1] = skillList[j + 1][1];
                  }
                  i--;
                  skillCount--;
                  result = 0;
              }
              break;
          }
      }
      return result;
  }

  public void swapParty() {
      // Works only when both members are alive. It exchanges their order values and screen
      // positions; enemies target the member with the lower order.
      if (battleUnits[0] != null && !battleUnits[0].dead && battleUnits[1] != null && !battleUnits[1].dead) {
          if (party[0].order == 0) {
              party[0].order = 1;
              party[1].order = 0;
          } else {
              party[0].order = 0;
              party[1].order = 1;
          }
          int eX = party[0].x;
          int eY = party[0].y;
          party[0].setPosition(party[1].x, party[1].y);
          party[1].setPosition(eX, eY);
      }
  }

  public Battler[] createEnemies() {
      // Rolls a group size from ResourceManager.random(0, 20): below 10 gives 2, 10–14 gives 3,
      // 15–19 gives 4, and anything else 1. Each enemy's type is another roll modulo 4, indexing
      // the definitions that script opcode 17 placed in itemNames and itemData.
      int count;
      int n = ResourceManager.random(0, 20);
      if (n < 10) {
          count = 2;
      } else if (n < 15) {
          count = 3;
      } else if (n < 20) {
          count = 4;
      } else {
          count = 1;
      }
      Battler[] result = new Battler[count];
      for (int i = 0; i < result.length; i++) {
          int index = ResourceManager.random(0, 20) % 4;
          result[i] = new Battler(itemNames[index], index, itemData[index]);
      }
      return result;
  }

  public byte rollDrop(int index) {
      byte result;
      // Rolls random(0, 10). Below 5 it returns the type's drop item from itemData[type][7], with
      // 0 turned into -1; otherwise it returns -1 for no drop.
      if ((byte) ResourceManager.random(0, 10) < 5) {
          result = itemData[index][7];
          if (result == 0) result = -1;
      } else {
          result = -1;
      }
      return result;
  }

  public void startScript(byte chapter) {
      // Selects script file chapter and marks the engine as running. loadScriptAt must follow to
      // open the file at an entry.
      currentMap = chapter;
      engineState = 1; // 引擎运行
  }

  // 打开脚本文件并跳到指定入口
  public void loadScriptAt(byte offset) {
      // Reopens /<currentMap>.gs from the start for every jump. The file begins with a table of
      // 2-byte entries: the method skips offset * 2 bytes, reads that entry through readNumber,
      // then skips that many further bytes to reach the code. Example: offset 3 skips 6 bytes,
      // reads entry 3, then skips its value.
      try {
          if (mapStream != null) {
              mapStream.close();
              mapStream = null;
          }
          mapStream = resources.openStream("/" + currentMap + ".gs");
          mapStream.skip(offset * 2);
          int count = resources.readNumber(mapStream, 2);
          mapStream.skip(count);
          engineState = 1;
      } catch (Exception ex) {
          ex.printStackTrace();
      }
      if (mapStream == null) {}
  }

  public void runScript() {
      // Executes one opcode per frame from mapStream. Every opcode's operands are read even when
      // actionBlocked is set, which keeps the stream aligned; only the effect is suppressed.
      // Opcode 7 sets the block when a flag test fails and opcode 8 lifts it, giving a
      // skip-until-marker form of branching.
      switch (engineState) {
          case 1: // 运行
              switch (ResourceManager.readByte(mapStream)) {
                  case 1: { // 切换地图
                      byte mapId = ResourceManager.readByte(mapStream);
                      byte scriptId = ResourceManager.readByte(mapStream);
                      byte level = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          // A map change first sets engineState to 4. enterMap then starts the new
                          // map's script, which sets it back to 1.
                          engineState = 4;
                          enterMap(mapId, scriptId, level);
                      }
                      break;
                  }
                  case 2: // 存档
                      if (!actionBlocked) {
                          saveGame();
                      }
                      break;
                  case 3:
                      ResourceManager.readByte(mapStream);
                      break;
                  case 4: // 退出脚本
                      if (!actionBlocked) {
                          // Opcode 4 stops the engine (state 3) without changing gameState.
                          engineState = 3;
                          closeStream();
                      }
                      break;
                  case 5: { // 跳转到脚本入口
                      byte offset = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          loadScriptAt(offset);
                      }
                      break;
                  }
                  case 6: { // 设置变量
                      String flagKey = resources.readString(mapStream);
                      byte flagValue = ResourceManager.readByte(mapStream);
                      boolean flagFlag = resources.readBoolean(mapStream);
                      if (!actionBlocked) {
                          setFlag(flagKey, flagValue, flagFlag);
                      }
                      break;
                  }
                  case 7: { // 判断变量
                      String flagKey = resources.readString(mapStream);
                      byte flagValue = ResourceManager.readByte(mapStream);
                      boolean flagFlag = resources.readBoolean(mapStream);
                      if (!actionBlocked) {
                          checkFlag(flagKey, flagValue, flagFlag);
                      }
                      break;
                  }
                  case 8: // 解除封锁
                      actionBlocked = false;
                      break;
                  case 9: // 脚本结束，回到地图
                      if (!actionBlocked) {
                          // Ending a script returns the controlled actor to idle, closes the file,
                          // resets the followed and controlled actor to slot 0, and hands control
                          // back to the map.
                          if (npcs[activeNpcSlot] != null) {
                              npcs[activeNpcSlot].state = 1;
                          }
                          closeStream();
                          activeNpcIndex = 0;
                          activeNpcSlot = 0;
                          engineState = 4;
                          gameState = 3;
                      }
                      break;
                  case 10: { // 设置队员
                      byte member = ResourceManager.readByte(mapStream);
                      String name = resources.readString(mapStream);
                      if (!actionBlocked) {
                          setPartyMember(member, name);
                      }
                      break;
                  }
                  case 11: { // 修改队员属性
                      byte member = ResourceManager.readByte(mapStream);
                      byte attribute = ResourceManager.readByte(mapStream);
                      byte value = ResourceManager.readByte(mapStream);
                      boolean add = resources.readBoolean(mapStream);
                      if (!actionBlocked) {
                          // A member above 2 ends this frame early; its operands have already been
                          // read.
                          if (member > 2) {
                              return;
                          }
                          setPartyAttribute(member, attribute, value, add);
                      }
                      break;
                  }
                  case 12: { // 创建NPC
                      byte slot = ResourceManager.readByte(mapStream);
                      byte eventId = ResourceManager.readByte(mapStream);
                      byte imageId = ResourceManager.readByte(mapStream);
                      byte spriteId = ResourceManager.readByte(mapStream);
                      byte tileX = ResourceManager.readByte(mapStream);
                      byte tileY = ResourceManager.readByte(mapStream);
                      byte direction = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          spawnNpc(slot, eventId, imageId, spriteId, tileX, tileY, direction);
                      }
                      break;
                  }
                  case 13: { // 修改图块
                      byte tile = ResourceManager.readByte(mapStream);
                      byte tx = ResourceManager.readByte(mapStream);
                      byte ty = ResourceManager.readByte(mapStream);
                      byte layer = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          applyTileEvent2(tile, tx, ty, layer);
                      }
                      break;
                  }
                  case 14: { // 移动NPC
                      byte npcId = ResourceManager.readByte(mapStream);
                      byte direction = ResourceManager.readByte(mapStream);
                      byte moveUnits = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          moveNpc(npcId, direction, moveUnits);
                      }
                      break;
                  }
                  case 15: { // 对话
                      byte action = ResourceManager.readByte(mapStream);
                      String message = resources.readString(mapStream);
                      if (!actionBlocked) {
                          showDialog(message, action);
                      }
                      break;
                  }
                  case 16: { // NPC表情
                      byte npcId = ResourceManager.readByte(mapStream);
                      byte emotion = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          if (emotion != 0) {
                              // emotion - 1 selects the bubble animation. 0 clears an actor's
                              // bubble without touching the sprite.
                              browSprite.setAnimation(emotion - 1);
                          }
                          if (npcId < 16 && npcs[npcId] != null) {
                              npcs[npcId].emotion = emotion;
                          }
                      }
                      break;
                  }
                  case 17: { // 敌人数据
                      String name = resources.readString(mapStream);
                      byte index = ResourceManager.readByte(mapStream);
                      byte v2 = ResourceManager.readByte(mapStream);
                      byte v3 = ResourceManager.readByte(mapStream);
                      byte v4 = ResourceManager.readByte(mapStream);
                      byte v5 = ResourceManager.readByte(mapStream);
                      byte v6 = ResourceManager.readByte(mapStream);
                      byte v7 = ResourceManager.readByte(mapStream);
                      byte v8 = ResourceManager.readByte(mapStream);
                      byte v9 = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          setItemData(name, index, v2, v3, v4, v5, v6, v7, v8, v9);
                      }
                      break;
                  }
                  case 18: { // 选项菜单
                      byte optionCount = ResourceManager.readByte(mapStream);
                      String title = resources.readString(mapStream);
                      String options = resources.readString(mapStream);
                      byte[] offsets = new byte[optionCount];
                      // Three offset bytes always follow, whatever optionCount is, and only the
                      // first optionCount are kept.
                      for (int i = 0; i < 3; i++) {
                          if (i < optionCount) {
                              offsets[i] = ResourceManager.readByte(mapStream);
                          } else {
                              ResourceManager.readByte(mapStream);
                          }
                      }
                      if (!actionBlocked) {
                          showScriptMenu(optionCount, title, options, offsets);
                      }
                      break;
                  }
                  case 19: { // 设置主控NPC
                      byte npcId = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          setActiveNpc((int) npcId);
                      }
                      break;
                  }
                  case 20: { // 战斗背景
                      byte index = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          loadBattleBackground(index);
                      }
                      break;
                  }
                  case 21: { // 剧情战斗
                      byte enemy1 = ResourceManager.readByte(mapStream);
                      byte enemy2 = ResourceManager.readByte(mapStream);
                      byte enemy3 = ResourceManager.readByte(mapStream);
                      byte enemy4 = ResourceManager.readByte(mapStream);
                      byte winOffset = ResourceManager.readByte(mapStream);
                      byte loseOffset = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          setupBattle(enemy1, enemy2, enemy3, enemy4, winOffset, loseOffset);
                      }
                      break;
                  }
                  case 22: // 结束游戏
                      if (!actionBlocked) {
                          endGame();
                      }
                      break;
                  case 23: { // 显示信息条
                      String msg = resources.readString(mapStream);
                      if (!actionBlocked) {
                          showTextScreen(msg);
                      }
                      break;
                  }
                  case 24: { // 获得道具
                      byte item = ResourceManager.readByte(mapStream);
                      byte count = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          addSkill(item, count);
                      }
                      break;
                  }
                  case 25: { // 队员获得技能
                      byte partyMember = ResourceManager.readByte(mapStream);
                      byte skill = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          // The member must already exist in party.
                          party[partyMember].addSkill(skill);
                      }
                      break;
                  }
                  case 26:
                      if (!actionBlocked) {
                          startFade(false);
                      }
                      break;
                  case 27:
                      if (!actionBlocked) {
                          startFade(true);
                      }
                      break;
                  case 28: { // 播放背景音乐
                      byte nTrack = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          playSong(nTrack, true);
                      }
                      break;
                  }
                  case 29: // 停止背景音乐
                      ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          clearMusicTrack();
                      }
                      break;
                  case 30: { // 等待
                      byte nWait = ResourceManager.readByte(mapStream);
                      if (!actionBlocked) {
                          startWait(nWait);
                      }
                      break;
                  }
                  default:
                      break;
              }
              break;
          default:
              break;
      }
  }

  /**
   * Open script file, positioned at the next opcode. Each loadScriptAt replaces it, and
   * closeStream closes it.
   */
  private InputStream mapStream = null;
  /**
   * While true, runScript reads but ignores every opcode except 8, which clears it.
   */
  private boolean actionBlocked = false;
  /**
   * Script file number. enterMap sets it from the map's script number, and it is saved with the
   * game.
   */
  private byte currentMap = 0;
  public boolean fadeIn = false;
  public int fadeOffset = 0;
  public boolean scriptedBattle = false;
  /**
   * Script engine mode: 1 run opcodes, 2 wait, 3 stopped, 4 idle after handing control to the
   * game, 5 dialog, 6 NPC walk, 7 fade, 8 script menu, 11 text banner. updateState runs the script
   * only in mode 1, and updateEngine and drawTransition handle the rest.
   */
  private int engineState;
  public byte waitFrames = 0;
  /**
   * Slot of the NPC that moveNpc is walking.
   */
  public byte activeNpcSlotIndex = 0;
  /**
   * Pixel x or y that the walking NPC must reach, depending on its direction.
   */
  public int targetCoord = 0;
  public boolean cameraFollow = true;
  /**
   * Enemy definitions: four types of eight bytes each, filled by script opcode 17 through
   * setItemData. createEnemies, setupBattle and rollDrop use them; byte 7 is the drop item.
   */
  public byte[][] itemData = null;
  public String[] itemNames = null;
  /**
   * Entry offsets shared by the script menu (one per option) and by scripted battles ({win,
   * lose}).
   */
  private byte[] scriptOffsets = null;
  private int scriptCount = 0;
  /**
   * Pixel height of the script menu, 23 per row plus one row for a title, used to centre it
   * vertically.
   */
  private int dialogHeightValue = 0;

  public void closeStream() {
      try {
          if (mapStream != null) {
              mapStream.close();
              mapStream = null;
          }
      } catch (Exception ex) {
      }
      System.gc();
  }

  public void drawTransition(Graphics g) {
      // Runs on every paint after the screen itself. In wait mode it counts waitFrames down and
      // resumes the script when it reaches 0, so a wait of n lasts n painted frames.
      switch (engineState) {
          case 2:
              waitFrames--;
              if (waitFrames == 0) {
                  engineState = 1;
              }
              break;
          case 5:
              drawDialog(g);
              break;
          case 7:
              drawFadeTransition(g);
              break;
          case 8:
              drawScriptMenu(g);
              break;
          case 11:
              drawBattleBanner(g);
              break;
          default:
              break;
      }
  }

  public void updateEngine() {
      // Handles input for the engine modes before the game state runs. Running, waiting and fading
      // swallow keys. Dialog pages through advanceDialog, and NPC walks step forward. The script
      // menu moves its cursor and jumps to the chosen option's entry on centre. The banner waits
      // for its automatic confirm or a centre press.
      switch (engineState) {
          case 1: // 执行脚本时清除按键
          case 2:
          case 7:
          case 9:
          case 10:
              clearInput();
              break;
          case 5:
              if (!advanceDialog()) {
                  engineState = 1;
              }
              clearInput();
              break;
          case 6:
              clearInput();
              updateMoveDir();
              break;
          case 8:
              if (keyAction == 5) {
                  loadScriptAt(scriptOffsets[menuIndex]);
              } else if (keyAction == 2) {
                  // The menu cursor wraps over scriptCount options.
                  menuIndex = (menuIndex + scriptCount - 1) % scriptCount;
              } else if (keyAction == 4) {
                  menuIndex = (menuIndex + 1) % scriptCount;
              }
              clearInput();
              break;
          case 11:
              updateDialogTimer();
              if (keyAction == 5) {
                  clearTitleText();
                  engineState = 1;
              }
              clearInput();
              break;
          default:
              break;
      }
  }

  // 添加触发点
  public void addTriggerPoint(byte x, byte y, byte scriptOffset) {
      // Appends a step trigger at (x, y) that runs script entry scriptOffset. The table holds
      // maxAttack rows.
      if (triggerPoints == null) {
          itemCount = 1;
          triggerPoints = new byte[maxAttack][3];
          triggerPoints[0][1] = x;
          triggerPoints[0][0] = y;
          triggerPoints[0][2] = scriptOffset;
      } else {
          triggerPoints[itemCount][1] = x;
          triggerPoints[itemCount][0] = y;
          triggerPoints[itemCount][2] = scriptOffset;
          itemCount++;
      }
  }

  // 使触发点失效
  public void disableTriggerPoint(byte x, byte y, byte scriptOffset) {
      // Sets the entry of every trigger at (x, y) to -1, which moveActor ignores. scriptOffset is
      // not compared.
      if (triggerPoints == null) return;
      try {
          for (int i = 0; i < itemCount; i++) {
              if (triggerPoints[i][1] == x && triggerPoints[i][0] == y) {
                  triggerPoints[i][2] = -1;
              }
          }
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  private void drawFadeTransition(Graphics g) {
      // Advances 4 px per paint. Fade-in closes black bars from the top and bottom edges and, past
      // half the screen, blanks the screen (gameState 0). The other direction opens the bars from
      // the centre outward. Example: on a 208 px screen the 27th paint reaches 108 > 104 and the
      // script resumes.
      fadeOffset += 4;
      g.setColor(0);
      if (fadeIn) {
          g.fillRect(0, 0, screenWidth, fadeOffset);
          g.fillRect(0, screenHeight - fadeOffset, screenWidth, fadeOffset);
          if (fadeOffset > screenHeight / 2) {
              gameState = 0;
              engineState = 1;
          }
      } else {
          g.fillRect(0, 0, screenWidth, screenHeight / 2 - fadeOffset);
          g.fillRect(0, screenHeight / 2 + fadeOffset, screenWidth, screenHeight / 2 - fadeOffset);
          if (fadeOffset > screenHeight / 2) {
              engineState = 1;
          }
      }
  }

  public void startFade(boolean fadeIn) {
      // false opens onto the map (gameState 3). After a load it first recreates the hero in slot 0
      // at the saved tile and direction, then clears the saved position so this happens only once.
      fadeOffset = 0;
      this.fadeIn = fadeIn;
      if (!this.fadeIn) {
          if (savedMapX >= 0) {
              try {
                  // 读档后恢复主角位置
                  npcs[0] = new Actor("npc_0");
                  npcs[0].setX(savedMapX * 16);
                  npcs[0].setY(savedMapY * 16);
                  npcs[0].setDirection(savedDirection);
                  savedMapX = -1;
                  savedMapY = -1;
                  savedDirection = -1;
              } catch (Exception ex) {
              }
          }
          gameState = 3;
      }
      engineState = 7;
  }

  public void endGame() {
      showGameOver();
  }

  public void showGameOver() {
      // Clears the party and flags and shows the game-over banner on black. updateGameOver returns
      // to the logo screen when the banner confirms.
      clearParty();
      showTitleText("游戏结束!");
      gameState = 13;
  }

  public void drawBlackScreen(Graphics g) {
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawBattleBanner(g);
  }

  public void updateGameOver() {
      updateDialogTimer();
      if (keyAction == 5) {
          showLogoScreen();
      }
      clearInput();
  }

  // 剧情战斗
  public void setupBattle(int u1, int u2, int u3, int u4, int winOffset, int loseOffset) {
      // Places script-chosen enemy types into slots 2–5, where 99 or above leaves a slot empty. It
      // records the win and lose entries in scriptOffsets and starts a scripted battle.
      // engineState 4 hands control to the battle until finishBattle or a defeat jumps back into
      // the script.
      for (int i = 0; i < 6; i++) {
          battleUnits[i] = null;
      }
      if (u1 < 99) {
          battleUnits[2] = new Battler(itemNames[u1], u1, itemData[u1]);
      }
      if (u2 < 99) {
          battleUnits[3] = new Battler(itemNames[u2], u2, itemData[u2]);
      }
      if (u3 < 99) {
          battleUnits[4] = new Battler(itemNames[u3], u3, itemData[u3]);
      }
      if (u4 < 99) {
          battleUnits[5] = new Battler(itemNames[u4], u4, itemData[u4]);
      }
      scriptOffsets = new byte[2];
      scriptOffsets[0] = (byte) winOffset;
      scriptOffsets[1] = (byte) loseOffset;
      scriptedBattle = true;
      startBattle();
      engineState = 4;
  }

  public void startWait(int frames) {
      // Pauses the script for frames paints, counted down by drawTransition.
      waitFrames = (byte) frames;
      engineState = 2;
  }

  public void setPartyAttribute(byte member, byte attribute, byte value, boolean add) {
      // Changes stats[attribute] of member for attributes below 17, adding value when add is true
      // and replacing the stat otherwise. Example: adding 3 to 10 gives 13. Attribute 0 also
      // updates the action, and the equipment slots go through applyEquipBonus.
      if (member < 2 && party[member] != null && attribute < 17) {
          switch (attribute) {
              case 0:
                  party[member].stats[0] = add ? (byte) (party[member].stats[attribute] + value) : value;
                  party[member].setAction(party[member].stats[0]);
                  break;
              // Attributes 12-14 are equipment slots, and the old item's bonus is swapped for the
              // new one's. Byte arithmetic wraps past 127.
              case 12: {
                  byte old = party[member].stats[12];
                  party[member].stats[12] = add ? (byte) (party[member].stats[12] + value) : value;
                  applyEquipBonus(member, old, party[member].stats[12]);
                  break;
              }
              case 13: {
                  byte old = party[member].stats[13];
                  party[member].stats[13] = add ? (byte) (party[member].stats[13] + value) : value;
                  applyEquipBonus(member, old, party[member].stats[13]);
                  break;
              }
              case 14: {
                  byte old = party[member].stats[14];
                  party[member].stats[14] = add ? (byte) (party[member].stats[14] + value) : value;
                  applyEquipBonus(member, old, party[member].stats[14]);
                  break;
              }
              default:
                  party[member].stats[attribute] = add ? (byte) (party[member].stats[attribute] + value) : value;
                  break;
          }
          party[member].refresh();
      }
  }

  // 去掉旧装备的属性，加上新装备的属性
  public void applyEquipBonus(int member, int oldEquip, int newEquip) {
      // Removes the old equipment's bonuses and adds the new one's. The columns damage, strength,
      // intelligence, agility and HP go to stats 7, 4, 6, 5 and 11. Example: going from row 0 to
      // row 2 adds 2 damage and 1 agility.
      Battler unit = party[member];
      unit.stats[7] += equipStats[newEquip][0] - equipStats[oldEquip][0];
      unit.stats[4] += equipStats[newEquip][1] - equipStats[oldEquip][1];
      unit.stats[6] += equipStats[newEquip][2] - equipStats[oldEquip][2];
      unit.stats[5] += equipStats[newEquip][3] - equipStats[oldEquip][3];
      unit.stats[11] += equipStats[newEquip][4] - equipStats[oldEquip][4];
      unit.updateStats();
  }

  public void spawnNpc(int slot, int eventId, int imageId, int spriteId, int tileX, int tileY, int direction) {
      // Creates, replaces or, when direction is 99 or above, removes the actor in slot. Any actor
      // already there first has its saved layer-2 value put back. A new actor uses a still image
      // when imageId is below 99, an animated sprite when spriteId is below 99, and a default
      // actor otherwise. Image and sprite actors remember the mask under them and mark the tile
      // blocked unless they are the controlled actor.
      try {
          if (direction >= 99) {
              // 移除NPC并恢复其下方的图块
              if (npcs[slot] != null) {
                  int x = npcs[slot].getX() / 16;
                  int y = npcs[slot].getY() / 16;
                  if (x < mapWidth && y < mapHeight) {
                      tileLayers[2][x][y] = npcs[slot].underlyingTile;
                  }
              }
              npcs[slot] = null;
          } else {
              if (npcs[slot] != null) {
                  int x = npcs[slot].getX() / 16;
                  int y = npcs[slot].getY() / 16;
                  if (x < mapWidth && y < mapHeight) {
                      tileLayers[2][x][y] = npcs[slot].underlyingTile;
                  }
              }
              Actor npc;
              if (imageId < 99) {
                  npc = new Actor(ResourceManager.loadImage("/npc_" + imageId + ".png"));
                  npc.underlyingTile = tileLayers[2][tileX][tileY];
                  if (slot != activeNpcSlot) {
                      tileLayers[2][tileX][tileY] = 15;
                  }
              } else if (spriteId < 99) {
                  npc = new Actor("npc_" + spriteId);
                  npc.underlyingTile = tileLayers[2][tileX][tileY];
                  if (slot != activeNpcSlot) {
                      tileLayers[2][tileX][tileY] = 15;
                  }
              } else {
                  npc = new Actor();
              }
              npc.setX(tileX * 16);
              npc.setY(tileY * 16);
              npc.setDirection(direction);
              npc.eventId = (byte) eventId;
              npcs[slot] = npc;
          }
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  public void setPartyMember(int member, String name) {
      // A member of 100 or above removes member - 100. Otherwise it creates the member, or renames
      // an existing one and resets its slot in stats[2].
      try {
          if (member > 99) {
              party[member - 100] = null;
          } else if (party[member] == null) {
              party[member] = new Battler(name, member);
          } else {
              party[member].name = name;
              party[member].stats[2] = (byte) member;
          }
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  public void moveNpc(int npcId, int direction, int moveUnits) {
      // Starts a scripted walk. It frees the NPC's current tile, works out the target pixel
      // coordinate and tile, saves the target tile's mask, and marks it blocked unless this is the
      // controlled actor, then switches the engine to mode 6. Direction 0 is up, 1 down, 3 right
      // and anything else left. Example: an NPC at y 32 walking down 3 tiles targets y 80, tile
      // row 5.
      activeNpcSlotIndex = (byte) npcId;
      int x = npcs[activeNpcSlotIndex].getX() / 16;
      int y = npcs[activeNpcSlotIndex].getY() / 16;
      if (x < mapWidth && y < mapHeight) {
          tileLayers[2][x][y] = npcs[activeNpcSlotIndex].underlyingTile;
      }
      npcs[activeNpcSlotIndex].setDirection(direction);
      if (direction == 1) {
          targetCoord = npcs[activeNpcSlotIndex].getY() + moveUnits * 16;
          y += moveUnits;
      } else if (direction == 0) {
          targetCoord = npcs[activeNpcSlotIndex].getY() - moveUnits * 16;
          y -= moveUnits;
      } else if (direction == 3) {
          targetCoord = npcs[activeNpcSlotIndex].getX() + moveUnits * 16;
          x += moveUnits;
      } else {
          targetCoord = npcs[activeNpcSlotIndex].getX() - moveUnits * 16;
          x -= moveUnits;
      }
      npcs[activeNpcSlotIndex].underlyingTile = tileLayers[2][x][y];
      if (activeNpcSlotIndex != activeNpcSlot) {
          tileLayers[2][x][y] = 15;
      }
      engineState = 6;
  }

  public void setActiveNpc(int index) {
      // Makes index both the followed and the controlled actor, frees its tile so it can walk, and
      // forces a redraw.
      cameraFollow = true;
      this.activeNpcIndex = index;
      activeNpcSlot = index;
      int x = npcs[index].getX() / 16;
      int y = npcs[index].getY() / 16;
      tileLayers[2][x][y] = npcs[index].underlyingTile;
      repaintNeeded = true;
  }

  public void loadBattleBackground(byte index) {
      fortBackImage = ResourceManager.loadImage("/f_back" + index + ".png");
  }

  // 脚本控制的NPC移动
  public void updateMoveDir() {
      // Runs each frame of a scripted walk. It animates the NPC in its direction, and once the NPC
      // reaches or passes targetCoord it snaps the NPC there, stops it and resumes the script.
      isMoving = false;
      Actor npc = npcs[activeNpcSlotIndex];
      boolean arrived = false;
      npc.state = 2;
      npc.animate(npc.direction, true);
      switch (npc.direction) {
          case 0:
              if (npc.getY() <= targetCoord) {
                  npc.setY(targetCoord);
                  arrived = true;
              }
              break;
          case 1:
              if (npc.getY() >= targetCoord) {
                  npc.setY(targetCoord);
                  arrived = true;
              }
              break;
          case 2:
              if (npc.getX() <= targetCoord) {
                  npc.setX(targetCoord);
                  arrived = true;
              }
              break;
          case 3:
              if (npc.getX() >= targetCoord) {
                  npc.setX(targetCoord);
                  arrived = true;
              }
              break;
          default:
              break;
      }
      if (arrived) {
          npc.stop();
          repaintNeeded = true;
          engineState = 1;
      }
  }

  public void setItemData(String name, byte index, byte v2, byte v3, byte v4, byte v5,
                          byte v6, byte v7, byte v8, byte v9) {
      // Stores an enemy definition in type slot index 0–3. v2, v4, v3, v8, v5, v6, v7 and v9
      // become bytes 0 to 7 in that order.
      if (itemData == null) {
          initItemData();
      }
      itemNames[index] = name;
      itemData[index][0] = v2;
      itemData[index][2] = v3;
      itemData[index][1] = v4;
      itemData[index][5] = v6;
      itemData[index][4] = v5;
      itemData[index][6] = v7;
      itemData[index][3] = v8;
      itemData[index][7] = v9;
  }

  public void initItemData() {
      itemData = new byte[4][8];
      itemNames = new String[4];
  }

  public void clearItemData() {
      itemData = null;
      itemNames = null;
  }

  // 脚本选项菜单
  public void showScriptMenu(int count, String title, String options, byte[] offsets) {
      // Splits options at '|', stores the per-option entries and shows the menu in engine mode 8
      // until centre jumps to the chosen entry.
      this.scriptCount = count;
      String menuTitle = title;
      String[] items = ResourceManager.split(options, '|');
      this.scriptOffsets = offsets;
      dialogHeightValue = menuTitle == null ? 23 * count : 23 * (count + 1);
      setDialog(menuTitle, items);
      engineState = 8;
  }

  public void drawScriptMenu(Graphics g) {
      drawOptionMenu(g, (screenWidth - 88) / 2, (screenHeight - dialogHeightValue) / 2);
  }

  public void showTextScreen(String message) {
      showTitleText(message);
      engineState = 11;
  }

  // 判断变量，不满足条件时封锁后续脚本
  public void checkFlag(String key, int value, boolean compare) {
      // With compare true the script continues only when the flag is greater than value; with
      // false, only when it equals value. A missing flag reads -1, so testing it for equality with
      // 0 blocks.
      int flagValue = getFlag(key);
      actionBlocked = false;
      if (compare) {
          actionBlocked = flagValue <= value;
      } else {
          actionBlocked = flagValue != value;
      }
  }

  public void applyTileEvent2(byte tile, byte x, byte y, byte cmd) {
      // cmd 0–2 writes tile into that layer and forces a redraw. 99 adds a step trigger at (x, y)
      // that runs entry tile. 100 disables the triggers at (x, y).
      if (cmd <= 2) {
          tileLayers[cmd][x][y] = tile;
          repaintNeeded = true;
      } else if (cmd == 99) {
          addTriggerPoint(x, y, tile);
      } else if (cmd == 100) {
          disableTriggerPoint(x, y, tile);
      }
  }

  /**
   * 设置变量。addValue为真时与原变量值叠加，否则直接覆盖，原变量不存在时创建。
   * @param key 变量名
   * @param value 变量值
   * @param addValue 是否将变量值与原变量叠加
   */
  private void setFlag(String key, int value, boolean addValue) {
      // Example: a flag holding 2 set with 3 and addValue gives 5; without addValue it becomes 3.
      if (flags.containsKey(key)) {
          if (addValue) {
              value += ((Integer) flags.get(key)).intValue();
          }
          flags.remove(key);
      }
      flags.put(key, new Integer(value));
  }

  /**
   * 读取该指定名称的变量值。
   * @param flagName 变量名
   * @return 该名称的变量值，如果不存在则返回 <code>-1</code>
   */
  public int getFlag(String flagName) {
      int returnVal = -1;
      if (flags.containsKey(flagName)) {
          returnVal = ((Integer) flags.get(flagName)).intValue();
      }
      return returnVal;
  }

  // 游戏变量
  public Hashtable flags = new Hashtable();
  /**
   * Hero tile and direction read from a save, with -1 meaning none. startFade(false) consumes
   * them.
   */
  public byte savedMapX = -1;
  public byte savedMapY = -1;
  public byte savedDirection = -1;

  // RMS数据交换
  public boolean hasSaveRecord() {
      // A save exists when the store holds exactly one record. Opening with create set makes an
      // empty store if none existed.
      boolean hasSave = false;
      try {
          recordStore = RecordStore.openRecordStore("xuanyuan2DB", true);
          if (recordStore.getNumRecords() == 1) {
              hasSave = true;
          } else {
              hasSave = false;
          }
          recordStore.closeRecordStore();
      } catch (Exception ex) {
      }
      return hasSave;
  }

  public void loadRecordStore() {
      // Reads record 1 in exactly the order saveGame writes it: map resource, script, level, the
      // hero's tile x, y and direction, the party members, the inventory, then the flags. Each
      // member is rebuilt at the slot stored with it.
      try {
          recordStore = RecordStore.openRecordStore("xuanyuan2DB", true);
          byte[] data = recordStore.getRecord(1);
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
          resetFlag = dis.readByte();
          currentMap = dis.readByte();
          mapIndex = dis.readByte();
          savedMapX = dis.readByte();
          savedMapY = dis.readByte();
          savedDirection = dis.readByte();
          byte numParty = dis.readByte();
          for (int i = 0; i < numParty; i++) {
              String name = dis.readUTF();
              byte ident = dis.readByte();
              party[ident] = new Battler(name, ident);
              party[ident].setAction(dis.readByte());
              party[ident].stats[1] = dis.readByte();
              party[ident].stats[3] = dis.readByte();
              party[ident].stats[4] = dis.readByte();
              party[ident].stats[5] = dis.readByte();
              party[ident].stats[6] = dis.readByte();
              party[ident].stats[7] = dis.readByte();
              party[ident].stats[8] = dis.readByte();
              party[ident].stats[9] = dis.readByte();
              party[ident].stats[10] = dis.readByte();
              party[ident].stats[11] = dis.readByte();
              party[ident].stats[12] = dis.readByte();
              party[ident].stats[13] = dis.readByte();
              party[ident].stats[14] = dis.readByte();
              party[ident].stats[15] = dis.readByte();
              party[ident].reload();
              byte numCards = dis.readByte();
              for (int j = 0; j < numCards; j++) {
                  party[ident].addSkill(dis.readByte());
              }
          }
          // The inventory is rebuilt through addSkill, so repeated ids merge into one row.
          resetSkillList();
          byte numSkills = dis.readByte();
          for (int i = 0; i < numSkills; i++) {
              this.addSkill(dis.readByte(), dis.readByte());
          }
          flags = new Hashtable();
          byte numEntries = dis.readByte();
          for (int i = 0; i < numEntries; i++) {
              String flagName = dis.readUTF();
              byte flagValue = dis.readByte();
              flags.put(flagName, new Integer(flagValue));
          }
          dis.close();
          recordStore.closeRecordStore();
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  public void saveGame() {
      // When a record already exists, the store is deleted and recreated, so the single new record
      // again gets id 1, which loadRecordStore reads. The hero's tile comes from npcs[0]'s pixel
      // position divided by 16.
      try {
          recordStore = RecordStore.openRecordStore("xuanyuan2DB", true);
          if (recordStore.getNumRecords() == 1) {
              recordStore.closeRecordStore();
              RecordStore.deleteRecordStore("xuanyuan2DB");
              recordStore = RecordStore.openRecordStore("xuanyuan2DB", true);
          }
          hasSave = true;
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);
          dos.writeByte(resetFlag);
          dos.writeByte(currentMap);
          dos.writeByte(mapIndex);
          byte mapX = (byte) (npcs[0].getX() / 16);
          byte mapY = (byte) (npcs[0].getY() / 16);
          byte dir = npcs[0].direction;
          dos.writeByte(mapX);
          dos.writeByte(mapY);
          dos.writeByte(dir);
          int numParty = 0;
          for (int i = 0; i < 2; i++) {
              if (party[i] != null) {
                  numParty++;
              }
          }
          dos.writeByte(numParty);
          for (int i = 0; i < 2; i++) {
              if (party[i] != null) {
                  dos.writeUTF(party[i].name);
                  dos.writeByte(party[i].stats[2]);
                  dos.writeByte(party[i].stats[0]);
                  dos.writeByte(party[i].stats[1]);
                  dos.writeByte(party[i].stats[3]);
                  dos.writeByte(party[i].stats[4]);
                  dos.writeByte(party[i].stats[5]);
                  dos.writeByte(party[i].stats[6]);
                  dos.writeByte(party[i].stats[7]);
                  dos.writeByte(party[i].stats[8]);
                  dos.writeByte(party[i].stats[9]);
                  dos.writeByte(party[i].stats[10]);
                  dos.writeByte(party[i].stats[11]);
                  dos.writeByte(party[i].stats[12]);
                  dos.writeByte(party[i].stats[13]);
                  dos.writeByte(party[i].stats[14]);
                  dos.writeByte(party[i].stats[15]);
                  byte numCards = party[i].skillCount;
                  dos.writeByte(numCards);
                  for (int j = 0; j < numCards; j++) {
                      dos.writeByte(party[i].skills[j]);
                  }
              }
          }
          dos.writeByte(skillCount);
          for (int i = 0; i < skillCount; i++) {
              dos.writeByte(skillList[i][0]);
              dos.writeByte(skillList[i][1]);
          }
          dos.writeByte((byte) flags.size());
          Enumeration keys = flags.keys();
          while (keys.hasMoreElements()) {
              String key = (String) keys.nextElement();
              int value = ((Integer) flags.get(key)).intValue();
              dos.writeUTF(key);
              // Flag values go out as single bytes: writeByte keeps the low 8 bits and readByte
              // sign-extends them, so 200 comes back as -56.
              dos.writeByte(value);
          }
          byte[] b = baos.toByteArray();
          recordStore.addRecord(b, 0, b.length);
          baos.close();
          dos.close();
          recordStore.closeRecordStore();
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }

  public boolean rollChance(int chance) {
      // chance is in tenths. For example, 9 gives 90, which succeeds when random(1, 100) is below
      // 90.
      int value = chance * 10;
      if (ResourceManager.random(1, 100) < value) {
          return true;
      }
      return false;
  }
}
