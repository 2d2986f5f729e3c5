/*
 * Runs the game screen on Nokia-extended MIDP and moves it through a fixed start-up order. The
 * constructor restores two setting bytes from record store "ST", adjusts two static tables, starts
 * a thread on this object and loads the text tables, leaving screenState at 100. loadMenuAssets
 * then swaps the loading sprite for menu images and music and sets screenState to 101. resetGame
 * drops those menu objects before handing off to loadGame. hideNotify and showNotify stop and
 * restart audio around interruptions, with nextState recording which player to resume, while
 * static helpers draw ARGB fills, strip-based digits, sprite-sheet frames and manipulated blits.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start gameThread on this same instance. Most state is
 * static, so it is shared with every other instance. screenState holds the current screen: 100
 * after text tables load, 101 after menu assets, 11 or 38 around interruptions, and -1 during
 * reset.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Checked in state 57: the event actor's script runs only while this is true, and it is
     * cleared there.
     */
    boolean scriptedFight = false;
    public String[] labels;
    public int infoTicks;
    boolean infoShowing;
    /**
     * Sizes sprites, spriteX and spriteY; loadMap reallocates only sprites with this count, while
     * the coordinate arrays keep the size they had at class initialisation.
     */
    static byte slotCount = 20;
    int savedSpriteScrollX;
    int savedSpriteScrollY;
    int spriteCount = 0;
    /**
     * Parallel arrays: slot i of sprites, spriteX and spriteY together describe one sprite added
     * by addSprite, and spriteCount is the next free slot.
     */
    static Image[] sprites = new Image[slotCount];
    static int[] spriteX = new int[slotCount];
    static int[] spriteY = new int[slotCount];
    int spriteScrollX;
    int spriteScrollY;
    /**
     * The four components are packed into argbColor only once, at class initialisation, so later
     * writes to them leave argbColor unchanged. For example, 133 * 16777216 exceeds the int range
     * and wraps to 0x85000000, which is exactly the bit pattern setARGBColor reads.
     */
    public static int alphaLevel = 133;
    public static int redLevel = 0;
    public static int greenLevel = 0;
    public static int blueLevel = 0;
    // Packs the alpha, red, green and blue components into one ARGB value
    public static int argbColor = alphaLevel * 16777216 + redLevel * 65536 + greenLevel * 256 + blueLevel;
    public int equipSlot = 0;
    /**
     * These are the values before adjustment: every GameCanvas construction adds 24 to each entry
     * of this array and costTable, so 76 reads as 100 and 2 as 26 once one canvas exists.
     */
    static int[] bonusPoints = { 76, 57, 38, 78, 62 };
    //金
    static int[] costTable = { 2, 22, 49, 36, 68 };
    public static byte unitRecordSize = 36;
    static byte[] spriteData;
    static byte[] armData;
    static byte[] skillData;
    /**
     * Entries per row of spriteData; getRoleValue multiplies a row index by this and bytesPerCell to
     * find where the row starts.
     */
    static byte roleColumns = 18;
    // Bytes per table entry.
    static byte bytesPerCell = 2;
    /**
     * Entries per row of armData, so with bytesPerCell 2 each row spans 20 bytes.
     */
    static byte equipColumns = 10;
    static byte skillColumns = 6;
    static final String[] helpTexts = { "\n- \u6e38\u620f\u63cf\u8ff0 -\n\u4e8c\u5341\u4e00\u4e16\u7eaa\u521d\u671f\uff0c\u5730\u7403\u4e0a\u7684\u5bb6\u56ed\u5f88\u5feb\u88ab\u51b0\u96ea\u8986\u76d6\uff0c\u7ecf\u8fc7\u79d1\u5b66\u5bb6\u7684\u7814\u7a76\uff0c\u53d1\u73b0\u5728\u592a\u9633\u7cfb\u5916\u6709\u4e00\u4e2a\u5de8\u5927\u7684\u9ed1\u6d1e\u5728\u5438\u5f15\u7740\u5730\u7403\uff0c\u6e38\u620f\u91c7\u7528\u56de\u5408\u5236\u6218\u6597\u3001\u591a\u4e3b\u89d2\u300145\u5ea6\u659c\u89c6\u89d2\u3002\n\n- \u6e38\u620f\u4f7f\u7528\u89c4\u5219 -\n\u9075\u5faaRPG\u6e38\u620f\u7684\u4e00\u822c\u89c4\u5219\uff0c\u7ec3\u529f-\u6218\u6597-\u5347\u7ea7\uff0c\n\u6e38\u620f\u4e2d\u9047\u654c\u91c7\u7528\u7684\u662f\u968f\u673a\u9047\u654c\u6a21\u5f0f\uff0c\u6218\u6597\u4e2d\u5982\u679c\u88ab\u654c\u4eba\u6253\u6b7b\uff0c\u6e38\u620f\u4f1a\u51fa\u73b0\u7ed3\u675f\u754c\u9762\u5e76\u8fd4\u56de\u5230\u6e38\u620f\u4e3b\u754c\u9762\uff0c\u6e38\u620f\u4e2d\u6709\u4fdd\u5b58\u8fdb\u5ea6\u7684\u529f\u80fd\uff0c\u4e0b\u6b21\u6e38\u620f\u53ef\u4ee5\u4ece\u8fdb\u5ea6\u4fdd\u5b58\u5904\u5f00\u59cb\u3002  \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 1,3,7,9\n\n\u6e38\u620f\u83dc\u5355\u53ca\u53d6\u6d88\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u7cfb\u7edf\u83dc\u5355\u53ca\u786e\u5b9a\u53ca\u4eba\u7269\u5207\u6362\uff1a\n    \u5de6\u529f\u80fd\u952e\n\u6218\u6597\u4e2d\u5207\u6362\u654c\u4eba:\n\u5bfc\u822a\u952e\u4e0a/\u4e0b\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n\n", "\n\u793a\u4f8b\u53d1\u884c\u5546\u72ec\u5bb6\u53d1\u884c\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.publisher.example\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nservice@publisher.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n" };
    static final String[] mainMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
    static final String[] gameMenu = { "\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u5377\u8f74", "\u7cfb\u7edf" };
    /**
     * Five menu labels written as Unicode escapes; the array order is the order of the menu items.
     */
    static final String[] pauseMenuItems = { "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
    static final String[] optionItems = { "\u97f3\u6548\uff1a", "\u632f\u52a8" };
    static final String[] confirmLabels = { "\u597d\u7684\u6211\u638f\u94b1", "\u8fd8\u662f\u7b97\u4e86\u5427" };
    static final String[] battleItems = { "\u653b\u51fb", "\u6280\u80fd", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1" };
    static final String[] onOffLabels = { "\u5f00", "\u5173" };
    /**
     * Chooses which branch of keyPressed handles a key, for example 11 for the map, 16 for the
     * bag, 19 and 32 for battle selection, and 101 for the main menu.
     */
    static byte screenState; // Current game state
    private Thread gameThread;
    /**
     * Added to dialogElapsed on each paint in the command screens, so message lifetime is counted in
     * these units against dialogTimer.
     */
    public static int frameDelay; // Game tick interval (ms)
    static final String[] skillNames = { "\u7cbe\u795e\u6cbb\u7597", "\u7cbe\u795e\u4e4b\u96e8", "\u51b0\u51cc\u98ce\u66b4", "\u6781\u5149\u7bad\u7206", "\u539f\u5b50\u7206\u7834", "\u65e5\u5149\u5200", "\u80fd\u91cf\u9501\u94fe", "\u5149\u5b50\u7206\u70b8", "\u5149\u83f1\u6ce2", "\u80fd\u91cf\u53cd\u566c", "\u661f\u8fb0\u7834\u788e", "\u5143\u795e\u7bad", "\u91cd\u529b\u53f0\u98ce" };
    /**
     * Used for full-screen fills, for resetting the clip, and for centring; state 20 still assumes a
     * fixed 128 by 128 box.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static int rotate180 = 180;
    /**
     * Passed as the DirectGraphics manipulation in loadPackImage. 8192 is
     * DirectGraphics.FLIP_HORIZONTAL, so the copies loadPackImage makes are mirrored left to
     * right.
     */
    static int flipHorizontal = 8192;
    static int flipVertical = 16384;
    static Image[] menuIcons;
    static Image numberImage;
    static Image adImage;
    static Image bgImage;
    static Image mapBufferImage;
    static Image stripImage;
    Image backgroundImage;
    Image bgImage2;
    Image loadingSprite;
    public boolean active = true;
    int menuChoice;
    Image[] avatarImages = new Image[4];
    /**
     * Row 1 holds one icon per party member, indexed together with partyCursor; state 9 reads row 0
     * at frameIndex % 3, so that row needs at least three images before the loading screen shows.
     */
    Image[][] buttonImages = new Image[3][1];
    /**
     * Counts every pass of the in-game loop; the fade animation advances only when it is a multiple
     * of 4.
     */
    int animCounter;
    static ResourceLoader resourceLoader;
    //戦闘関連
    static ResourceLoader imageLoader;
    static byte imageCacheCount;
    static byte imageCacheSize = 12;
    /**
     * Image paths parallel to imageCache. Slots 0 to imageCacheCount-1 are in use, and a slot keeps
     * its path even after its frames are dropped.
     */
    static String[] imageCacheKeys = new String[imageCacheSize];
    /**
     * Frame arrays for each cached path at the same index as imageCacheKeys. A null entry means the
     * frames were released and will be reloaded on next use.
     */
    static Image[][] imageCache = new Image[imageCacheSize][1];
    /**
     * Colours are single ints in the form Graphics.setColor(int) takes; colorWhite also fills the
     * full-screen flash of effect 5.
     */
    static int colorRed = 16711680;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorYellow = 16776960;
    static int colorGreen = 65280;
    /**
     * State restored when a sub-screen closes; states 14, 18 and 23 copy it back into screenState.
     */
    byte returnState; // Game state to return to after a timed wait
    static int battlePhase;
    /**
     * These flags pick the drawScene branches: foesHit and foeAttacking choose how the foes
     * are drawn, heroAttacking and heroesHit choose how the heroes are drawn, and foesHit adds
     * the effect overlay.
     */
    boolean heroAttacking;
    boolean foesHit;
    static boolean foeAttacking;
    static boolean heroesHit;
    boolean casting;
    boolean skillHit;
    int heroAttack;
    int heroDefense;
    int foeAttack;
    int foeDefense;
    /**
     * Shown as "-" plus this value over the hero at targetHero in the heroesHit branch.
     */
    int heroDamage;
    /**
     * Shown with "-", or with "+" when healing is set, in the foesHit branch.
     */
    int allyDamage;
    /**
     * Indexes skillNames and picks an overlay case 0 to 9; while skillHit is set, values 1,
     * 3, 6, 7 and 10 put numbers over every living target instead of one.
     */
    int effectId;
    Image[] actorImages;
    static Enemy player;
    /**
     * Re-sorted by bottom edge on every map paint; it must hold at least one element, because
     * elementAt(0) otherwise throws and the catch drops the rest of the map layers for that frame.
     */
    static Vector charList = new Vector();
    /**
     * Holds Enemy objects (reviveParty casts each element), one per party member, whether or not
     * they are in the current fight.
     */
    static Vector party = new Vector();
    /**
     * Entries are drawn at slotOffsetX/slotOffsetY[i], and those arrays have three slots, so
     * neither side can hold more than three units.
     */
    static Enemy[] heroes;
    /**
     * Filled by initBattle with the opposing units of the current fight, whose ids count down from
     * -1.
     */
    static Enemy[] foes;
    String loadedMapName = null;
    byte mapCellBytes = 2;
    /**
     * Added to every world coordinate drawn on the map so that the view scrolls.
     */
    public static int cameraX;
    public static int cameraY;
    String currentMap;
    /**
     * Entry names found through findTileIndex; movePlayer prefixes one with "/" and passes it
     * to loadScript.
     */
    String[] tileScripts;
    int[] tileScriptCells;
    /**
     * Whole map resource: four header bytes, two bytes per cell, then the dialog table.
     */
    byte[] mapData;
    /**
     * The map spans mapCols*tileWidth by mapRows*tileHeight pixels, and canPlaceUnit keeps unit
     * frames strictly inside that area.
     */
    int mapCols;
    int mapRows;
    /**
     * Zero in either tile size disables the map layers; both are also divisors when converting the
     * player's pixel position to a tile.
     */
    int tileWidth;
    int tileHeight;
    /**
     * Whole tiles that fit across the screen (screenWidth / tileWidth), set in loadMap; viewRows below
     * is the same count for height.
     */
    int viewCols;
    int viewRows;
    /**
     * The four flags are set in pairs by the diagonal keys in state 11 (one of dirUp/dirDown plus
     * one of dirLeft/dirRight) and are cleared together in keyReleased.
     */
    static boolean dirUp;
    static boolean dirDown;
    static boolean dirLeft;
    static boolean dirRight;
    /**
     * While true, keyPressed returns at once, so no key is seen until the battle code clears it.
     */
    static boolean keysLocked;
    int animStage;
    boolean menuOpen;
    /**
     * Set to the id of the unit met in canPlaceUnit; movePlayer resets it to -1 unless a
     * blocked step reported a non-zero value.
     */
    int focusIndex;
    /**
     * Reset at the start of each canPlaceUnit call and set to true when isTileFreeFor rejects a
     * tile.
     */
    boolean blocked;
    /**
     * Effects use indices 0 to 2; each case reads only the images it needs.
     */
    static Image[] effectImages = new Image[3];
    static Image gaugeImage;
    static Image frameImage;
    /**
     * Read position in mapData, advanced only by readByte and by the explicit skips in loadMap.
     */
    int mapReadPos;
    int frameIndex;
    String inputText = null;
    /**
     * The last tile index under the player's hit-box centre, so a tile's script starts once on
     * entry and not again while the player stays on that tile.
     */
    int lastTileIndex;
    String currentName;
    String dialogText = new String(" ");
    int nextUnitId;
    boolean hasSave;
    boolean fromSave;
    int savedCameraX;
    int savedCameraY;
    int savedPlayerX;
    int savedPlayerY;
    int savedTravelX;
    int savedTravelY;
    byte savedFacing;
    public static Random random = new Random();
    int bufferCol;
    int bufferRow;
    //アイテム名
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] spNames;
    public static String[] spritePaths;
    public static String[] skNames;
    public static String[] actionMessages;
    boolean autoMoving;
    int coins = 30;
    /**
     * Index of the selected party member, used both for party names and to frame the matching icon
     * in buttonImages[1].
     */
    public int partyCursor = 0;
    static int itemTypeCount = 31;
    /**
     * Indexed [character][slot] and reset to -1 for a new game. upgradeAttribute passes slots 0 to
     * 3 to applyItemEffect, and the whole table is saved as bytes.
     */
    static byte[][] equipped = new byte[3][5];
    /**
     * Sixteen stored positions, each holding pixel x, pixel y and direction; the '0' command fills
     * every entry with the same values.
     */
    int[][] trail = new int[16][3];
    /**
     * Filled by loadEquipIcons with the rows that pass the equipment test, packed from slot 0 and
     * followed by -1; drawEquipMenu maps a menu slot to an item row through it.
     */
    static byte[] equipItemIds;
    static int[] itemCounts; //所持量
    /**
     * Column of armData whose value must be at least 5 for a row to count as equipment.
     */
    byte roleColumn = 1;
    byte slotColumn = 2;
    /**
     * Per-character values saved as ints; a new game starts character 0 at 700 and the others at 0.
     */
    int[] experience = new int[3];
    /**
     * Set by upgradeAttribute to getUpgradeCost's result before the level rises, so it holds the
     * value for the next level.
     */
    int[] levelCosts = new int[3];
    /**
     * Character level read by getUpgradeCost and upgradeAttribute. A new game starts at 1, or 2 for
     * character 0, and it is saved as a single byte.
     */
    int[] levels = new int[3];
    /**
     * Indexed by an actor's group byte, so a group must be 0 to 2. The 'V' command copies
     * roleMaxHp into roleHp for every group present in the party.
     */
    static int[] roleHp = new int[3];
    static int[] roleMaxHp = new int[3];
    static int[] roleMp = new int[3];
    static int[] roleMaxMp = new int[3];
    static int[] chargeRate = new int[3];
    static int[] gaugeMax = new int[3];
    int[] roleAttack = new int[3];
    int[] roleDefense = new int[3];
    Menu infoMenu;
    Menu optionsMenu;
    Menu memberMenu;
    Menu bagMenu;
    Menu itemMenu;
    Menu choiceMenu;
    Menu battleMenu;
    Menu confirmMenu;
    /**
     * Contact scripts in canPlaceUnit start only while this is null.
     */
    Menu fightMenu;
    Menu commandMenu;
    Menu equipMenu;
    Menu skillMenu;
    Menu helpMenu;
    Menu mainMenu;
    Menu resultMenu;
    static String[] introLines;
    String selectedName;
    int indicatorBob;
    /**
     * Timed-wait length in ms, checked in state 14. dialogElapsed grows by frameDelay per tick, and a
     * value of 0 or less never ends the wait there.
     */
    int dialogTimer;
    int dialogElapsed;
    int firstVisible = 0;
    boolean clearBackground;
    int moveDirection;
    int moveTicks;
    int moveTickLimit;
    //スプライト関連
    int activeSlot;
    static String[] messageLines;
    /**
     * Signed pixel distances left to scroll in state 15. Each tick moves them toward zero by
     * cameraSpeed, so they must be whole multiples of cameraSpeed for the scroll to finish.
     */
    int cameraOffsetX;
    int cameraOffsetY;
    int cameraSpeed;
    String enemyName;
    /**
     * Position of the current command in scriptLines; jump, end and load commands rewrite it.
     */
    private static int pendingIndex; //現在のイベントのインデックス
    /**
     * Loading a save clears this list and appends two entries, "M" plus the name and "6" plus the
     * map name, with pendingIndex reset to 0.
     */
    private static Vector scriptLines;
    /**
     * Must equal the length of flagNames and flagValues, which are parallel by index. The count
     * is 25 entries each, from "s" through "gq3".
     */
    public static int flagCount = 25;
    /**
     * flagNames and flagValues are parallel: name i holds value i. Only the first
     * flagCount entries are searched, and setFlag stores by name.
     */
    public static String[] flagNames = { "s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr", "sound", "smax", "emg1", "sok", "sp", "ping", "blow", "send", "give", "R1", "R2", "sx1", "sx2", "gq1", "gq2", "gq3" };
    /**
     * One int per entry; saveGame writes flagCount of them and loading writes the saved count
     * back into this array.
     */
    public static int[] flagValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Works as a progress marker: 4 while a sprite or script is being set up, 3 once it is ready,
     * and 5 ends the wait loop in initScripts.
     */
    public static int phase;
    public static String currentScript;
    /**
     * Indices into heroes waiting to act: slot 0 is the current actor, activeCount is the last
     * filled slot and is -1 when empty, and cursor is the highlighted target index or -1.
     */
    public int[] activeAllyOrder;
    public int[] activeEnemyOrder;
    /**
     * Element 0 is the live count and entries 1..count hold indices into heroes; aliveEnemies uses
     * the same layout for enemies.
     */
    public int[] alivePlayers;
    public int[] aliveEnemies;
    /**
     * -1 means the queue is empty; the removal code shifts entries left and decrements this value.
     */
    public int activeCount = -1;
    public int activeEnemyCount = -1;
    public int[] foeKinds;
    /**
     * Starts at -1 but indexes the three-slot offset arrays, so it must be 0 to 2 before any hit
     * or effect that reads it is drawn.
     */
    public int activeUnit = -1;
    public int targetHero = -1;
    /**
     * Indexed by slot; a hero's timer is set back to 0 once its queued action has been resolved.
     */
    public static int[] gauges;
    public int[] foeGauges;
    /**
     * Screen offsets for positions 0 to 2, shared by heroes and enemies; hero 0 moving to enemy 2
     * gives moveDeltaX 24-(-24)=48 and moveDeltaY -12-12=-24.
     */
    public final int[] slotOffsetX = { 24, 0, -24 };
    public final int[] slotOffsetY = { -12, 0, 12 };
    /**
     * Hit numbers over the foes use foeBaseX/foeBaseY (Enemy.HUD_X and Enemy.HUD_Y) as a base;
     * heroBaseX and heroBaseY hold Enemy.SCREEN_X and Enemy.SCREEN_Y and serve as the base for
     * the heroes.
     */
    public int foeBaseX = Enemy.HUD_X;
    public int foeBaseY = Enemy.HUD_Y;
    public int heroBaseX = Enemy.SCREEN_X;
    public int heroBaseY = Enemy.SCREEN_Y;
    /**
     * Start point and extra travel for jump and projectile paths; each path scales moveDelta by
     * the stage before dividing, so small deltas still count.
     */
    public int moveFromX;
    public int moveFromY;
    public int moveDeltaX;
    public int moveDeltaY;
    public int accelX;
    public int accelY;
    public int jumpPower;
    /**
     * Number of times a jump holds at its peak stage by stepping animStage back one; reset to 2
     * when the jump finishes.
     */
    public int jumpCount = 2;
    /**
     * drawScene only appends Drawables here and draws every entry at the end of each call.
     */
    public Vector effects = new Vector();
    /**
     * Filled only by skill 6, which sets trailX to 0, 6, ..., 66 and pairs it with twelve trailY
     * points.
     */
    int[] trailX = new int[12];
    int[] trailY = new int[12];
    /**
     * While true, each tick counts resultCountdown down and shows the result lines picked by
     * won, rewardLines and levelUpLines.
     */
    public boolean showingResults = false;
    public int resultCountdown = 0;
    public boolean won = true;
    public String[] rewardLines;
    public String[] levelUpLines;
    public byte[][] learnedSkills = new byte[3][5];
    public byte[] lastSkillIndex = new byte[3];
    /**
     * With stepCount above encounterSteps and encounterSetting positive, this makes movePlayer call
     * initBattle after a move.
     */
    public boolean encountersEnabled = false;
    public String dialog = "";
    public static Image unitIcon;
    public int hazardX;
    public int hazardY;
    /**
     * The arc arrays run in parallel, one entry per half-ellipse; the hover outline indexes up to 6,
     * so they need at least seven entries when hoverIndex is used.
     */
    public int[] arcX;
    public int[] arcY;
    public int[] arcWidth;
    public int[] arcHeight;
    public int[] arcColor;
    /**
     * Starts at -1. The 'k' command moves it down and wraps below 0 back to 6, so it cycles 6, 5,
     * ... 0 and then 6 again.
     */
    public int hoverIndex = -1;
    public boolean hasArcs;
    public boolean hasHazard;
    int hazardWidth;
    int hazardHeight;
    public int comboCount;
    public String bgmName;
    /**
     * Fade state: frameIndexes.length sets the steps per ramp, frameOrder orders the entries of
     * cardSlot, and drawCount is how many of those entries are currently advancing.
     */
    public int[] frameIndexes;
    public int[] jumpHeights;
    public int[] hitWidths;
    public int[] hitHeights;
    public int[] landingFrames;
    public int[] frameOrder;
    public int[] cardSlot;
    public boolean[] buttonStates;
    public int mapLevel;
    public int activeTriggers;
    public int drawCount;
    public Image[] cardImages;
    public boolean cardPuzzle;
    boolean escapeAllowed;
    public boolean fullScreen;
    public int aimOffsetX;
    public int aimOffsetY;
    public int aimTargetX;
    public int aimTargetY;
    public Image aimImage;
    /**
     * Counts how many of the player's move codes succeeded in the last movePlayer call.
     */
    public int movesMade;
    public int loadingTotal;
    /**
     * Entry 0 is read by the sound toggle and entry 1 by the vibration toggle; 1 means on.
     */
    public static byte[] soundFlags = new byte[2];
    public int encounterSteps;
    public int encounterSetting;
    public int stepCount;
    public Image backgroundImage2;
    public Image[] flagImages;
    public int triggerSteps;
    public boolean idle;
    public boolean onTriggerTile;
    public String[] choiceTexts;
    public String[] infoLines;
    public boolean triggerStepNew;
    public int extraFoes;
    /**
     * Switches hit numbers to "+" over the heroes and stops targets from shaking.
     */
    public boolean targetingParty;
    /**
     * Indexed by slot; every living member is set back to true after each hero or enemy action is
     * resolved.
     */
    public boolean[] awaitingMenu;
    /**
     * Set to the guarding hero's index; calcDamage gives that hero a defense bonus on the next
     * enemy hit, then resets it to -1.
     */
    public int guardingHero;
    public boolean actionDone;
    public boolean savedEncounters;
    public MusicPlayer bgMusic;
    public MusicPlayer bgAmbient;
    /**
     * Once true, later loads skip bgMusic.play(false), so the play call runs only on the first
     * load.
     */
    public boolean musicStarted;
    boolean isForeground;
    byte pendingAction;
    /**
     * Restored into screenState when the notice menu is dismissed.
     */
    byte lastState;
    public byte nextState;
    public int scriptBodyStart;
    
    public GameCanvas() {
        this.hazardWidth = 48;
        this.hazardHeight = 64;
        this.bgmName = null;
        // frameIndexes and jumpHeights each hold 26 entries. The next four arrays each hold 7, and
        // code that indexes them together must stay within the shorter length.
        this.frameIndexes = new int[] { 21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11, 11, 12 };
        this.jumpHeights = new int[] { 21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16, 17, 18 };
        this.hitWidths = new int[] { 19, 11, 6, 3, 22, 25, 15 };
        this.hitHeights = new int[] { 21, 19, 17, 15, 14, 12, 12 };
        this.landingFrames = new int[] { 19, 19, 18, 17, 15, 16, 18 };
        this.frameOrder = new int[] { 0, 1, 2, 3, 4, 5, 6 };
        this.mapLevel = -1;
        this.activeTriggers = 7;
        this.drawCount = 0;
        this.escapeAllowed = true;
        this.idle = true;
        this.extraFoes = 0;
        this.guardingHero = -1;
        this.isForeground = true;
        this.setFullScreenMode(true);
        try {
            RecordStore record_store;
            // Opening with create=true makes the store if it is missing. An existing store
            // replaces the whole soundFlags array with record 1, which is the first id a fresh
            // store assigns.
            if ((record_store = RecordStore.openRecordStore("ST", true)).getNumRecords() > 0) {
                GameCanvas.soundFlags = record_store.getRecord(1);
            }
            else {
                // On first run both flags default to 1. The added record gets id 1, which is the
                // id saveSettings later overwrites with setRecord.
                GameCanvas.soundFlags[1] = 1;
                GameCanvas.soundFlags[0] = 1;
                record_store.addRecord(GameCanvas.soundFlags, 0, GameCanvas.soundFlags.length);
            }
            record_store.closeRecordStore();
        }
        catch (Exception ex) {}
        // The loop bound comes from bonusPoints.length, so costTable must be at least as long.
        // Because the arrays are static, each new instance adds another 24.
        for (int i = 0; i < GameCanvas.bonusPoints.length; ++i) {
            GameCanvas.bonusPoints[i] += 24;
            GameCanvas.costTable[i] += 24;
        }
        // Set before the thread starts, so run sees the 100 value from its first pass.
        GameCanvas.frameDelay = 100;
        // The thread begins before loadSpriteTables runs. screenState only reaches 100 at the end
        // of that call, and until then it holds the static default 0.
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.loadSpriteTables();
    }
    
    /**
     * Called when the canvas loses the display. It records the interrupted screen and stops the
     * matching player, which lets showNotify restart the right one later.
     */
    protected final void hideNotify() {
        this.isForeground = false;
        if (GameCanvas.screenState == 11) {
            // nextState and returnState are both set to 11 here, and showNotify checks that value
            // to restart bgMusic.
            this.nextState = (this.returnState = GameCanvas.screenState);
            this.openPauseMenu();
            this.bgMusic.stop();
            return;
        }
        // pendingAction starts at 0, so this branch runs only after other code has set it
        // negative.
        if (this.pendingAction < 0) {
            this.lastState = GameCanvas.screenState;
            this.nextState = 19;
            // Builds a one-entry menu using the constructor values shown. screenState then becomes
            // 38, which falls inside the 11 to 99 range showNotify checks.
            this.confirmMenu = new Menu(null, new String[] { "\u7ee7\u7eed\u6e38\u620f" }, 20, 100, 1, 1, 70);
            this.confirmMenu.layout();
            this.menuOpen = false;
            GameCanvas.screenState = 38;
            this.bgAmbient.stop();
        }
    }
    
    /**
     * Resumes audio only for screen states 11 to 99. It chooses bgMusic when nextState is 11 and
     * bgAmbient when nextState is 19, then repaints. isForeground is set last, after any resume.
     */
    protected final void showNotify() {
        if (GameCanvas.screenState > 10 && GameCanvas.screenState < 100) {
            if (this.nextState == 11) {
                this.bgMusic.play(true);
            }
            else if (this.nextState == 19) {
                this.bgAmbient.play(true);
            }
            this.repaint();
        }
        this.isForeground = true;
    }
    
    /**
     * The ARGB colour is set on a DirectGraphics view of the same Graphics, so the following
     * fillRect uses its alpha. For example, 0x85000000 gives a partly transparent black.
     */
    public static final void fillColorRect(final Graphics graphics, final int color, final int x, final int y, final int width, final int height) {
        final DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).setARGBColor(color);
        graphics.fillRect(x, y, width, height);
    }
    
    /**
     * Draws each character by clipping to one glyph-wide window and shifting the whole digit strip
     * left, so only that glyph shows. For example, with digitWidth 6 and spacing 1, the second
     * character '2' sits at x+7 and the strip is drawn at x+7-12.
     */
    public static final void drawDigits(final Graphics graphics, final Image image, final String text, final int x, final int y, final int digitWidth, final int spacing) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        for (int index = 0; index < text.length(); ++index) {
            // For a one-character String, hashCode equals that character's code, so '0' gives 48
            // and digit 0.
            int code = text.substring(index, index + 1).hashCode();
            final int drawX = index * (digitWidth + spacing) + x;
            // '/' uses the glyph that follows '9' in the digit strip
            if (code == 47) {
                code = 58;
            }
            // A '/' arrives here as 58, which selects glyph index 10, the eleventh cell of the
            // strip.
            final int digit = code - 48;
            graphics.setClip(drawX, y, digitWidth, image.getHeight());
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
            graphics.drawImage(image, drawX - digit * digitWidth, y, 20);
        }
        // Restores the caller's clip, because the loop left it narrowed to the last glyph.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Cuts a sheet into frameWidth by frameHeight frames, left to right and then row by row. Each
     * frame starts as an ARGB-0 blank image, so uncovered pixels stay transparent. An onlyIndex
     * below 0 returns all frames. An onlyIndex inside the range returns a one-element array
     * holding just that frame. An onlyIndex past the end also returns all frames.
     */
    public static final Image[] splitImage(final Image image, final int frameWidth, final int frameHeight, final int onlyIndex) {
        final int columns = image.getWidth() / frameWidth;
        final int rows = image.getHeight() / frameHeight;
        // negative draw offset that walks the sheet left to right, then row by row
        int offset = 0;
        final Image[] frames = new Image[columns * rows];
        int index = 0;
        while (index < columns * rows) {
            frames[index] = DirectUtils.createImage(frameWidth, frameHeight, 0);
            // Java's remainder and division keep these values at zero or below. With a sheet 32
            // wide and frames 8 wide, indexes 0 to 3 draw at x 0, -8, -16 and -24, and index 4
            // wraps to x 0, y -frameHeight. This only lines up when the sheet width is a whole
            // multiple of frameWidth.
            final int drawX = offset % image.getWidth();
            final int drawY = offset / image.getWidth() * frameHeight;
            // Frames allocated for earlier indexes are discarded on this return, leaving only the
            // new single image.
            if (onlyIndex >= 0 && onlyIndex == index) {
                final Image[] single;
                (single = new Image[1])[0] = DirectUtils.createImage(frameWidth, frameHeight, 0);
                single[0].getGraphics().drawImage(image, drawX, drawY, 20);
                return single;
            }
            frames[index].getGraphics().drawImage(image, drawX, drawY, 20);
            ++index;
            offset -= frameWidth;
        }
        return frames;
    }
    
    /**
     * Passes the manipulation straight to DirectGraphics.drawImage with anchor TOP|LEFT. Callers
     * pass 0 for no change.
     */
    public static final void drawImageAlpha(final Graphics graphics, final Image image, final int x, final int y, final int manipulation) {
        final DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).drawImage(image, x, y, 20, manipulation);
    }
    
    /**
     * Loads the image through the loader when a path is given, or uses the supplied image when
     * path is null. It then redraws the result onto a new transparent image of the same size,
     * applying flipHorizontal. The source image is left untouched, and System.gc runs so the source can
     * be reclaimed once callers drop it.
     */
    public static final Image loadPackImage(final ResourceLoader resourceLoader, final String path, final Image image) {
        Image source;
        if (path != null) {
            source = resourceLoader.loadImage(path);
        }
        else {
            source = image;
        }
        final Image result;
        drawImageAlpha((result = DirectUtils.createImage(source.getWidth(), source.getHeight(), 0)).getGraphics(), source, 0, 0, GameCanvas.flipHorizontal);
        System.gc();
        return result;
    }
    
    /**
     * Writes soundFlags index 1, which is the byte vibrate() checks before vibrating, and then
     * persists both bytes.
     */
    public final void setSoundEnabled(final boolean enabled) {
        if (enabled) {
            GameCanvas.soundFlags[1] = 1;
        }
        else {
            GameCanvas.soundFlags[1] = 0;
        }
        this.saveSettings();
    }
    
    /**
     * Writes soundFlags index 0 and starts or stops bgMusic to match. bgMusic is only created in
     * loadMenuAssets, so this needs that call to have run first.
     */
    public final void setVibrationEnabled(final boolean enabled) {
        if (enabled) {
            GameCanvas.soundFlags[0] = 1;
            this.bgMusic.play(false);
        }
        else {
            GameCanvas.soundFlags[0] = 0;
            this.bgMusic.stop();
        }
        this.saveSettings();
    }
    
    /**
     * Overwrites record 1, which the constructor guarantees exists by adding it to an empty store.
     * Errors are ignored, and the in-memory flags stay as set.
     */
    private void saveSettings() {
        try {
            final RecordStore open;
            (open = RecordStore.openRecordStore("ST", true)).setRecord(1, GameCanvas.soundFlags, 0, GameCanvas.soundFlags.length);
            open.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns early when index 1 is 0. Otherwise it asks the Nokia DeviceControl for 100 ms of
     * vibration at frequency 100, ignoring devices that throw.
     */
    private void vibrate() {
        if (GameCanvas.soundFlags[1] == 0) {
            return;
        }
        try {
            DeviceControl.startVibra(100, 100L);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads three table files from /ma.pak. Each table's entry count is the file's first two bytes
     * as a big-endian number, for example bytes 0x00 and 0x1F give 31. That count sizes a pair of
     * parallel String arrays, which readPairs fills from the matching text file.
     */
    public final void loadSpriteTables() {
        GameCanvas.resourceLoader = new ResourceLoader("/ma.pak");
        this.loadingSprite = GameCanvas.resourceLoader.loadImage("/mo.i");
        GameCanvas.armData = GameCanvas.resourceLoader.loadBytes("/g.arm");
        GameCanvas.itemTypeCount = (GameCanvas.armData[0] << 8 | (GameCanvas.armData[1] & 0xFF));
        GameCanvas.itemNames = new String[GameCanvas.itemTypeCount];
        GameCanvas.itemDescriptions = new String[GameCanvas.itemTypeCount];
        readPairs("/g.ars", GameCanvas.itemTypeCount, GameCanvas.itemNames, GameCanvas.itemDescriptions);
        // itemTypeCount is reset to 31, so itemCounts and equipItemIds are always 31 long whatever
        // count the /g.arm header gave.
        GameCanvas.itemTypeCount = 31;
        GameCanvas.itemCounts = new int[GameCanvas.itemTypeCount];
        GameCanvas.equipItemIds = new byte[GameCanvas.itemTypeCount];
        // spriteData and skillData keep the raw /g.spr and /g.ski bytes after their counts are
        // read.
        GameCanvas.spriteData = GameCanvas.resourceLoader.loadBytes("/g.spr");
        GameCanvas.spNames = new String[GameCanvas.spriteData[0] << 8 | (GameCanvas.spriteData[1] & 0xFF)];
        GameCanvas.spritePaths = new String[GameCanvas.spriteData[0] << 8 | (GameCanvas.spriteData[1] & 0xFF)];
        readPairs("/g.sps", GameCanvas.spNames.length, GameCanvas.spNames, GameCanvas.spritePaths);
        GameCanvas.skillData = GameCanvas.resourceLoader.loadBytes("/g.ski");
        GameCanvas.skNames = new String[GameCanvas.skillData[0] << 8 | (GameCanvas.skillData[1] & 0xFF)];
        GameCanvas.actionMessages = new String[GameCanvas.skillData[0] << 8 | (GameCanvas.skillData[1] & 0xFF)];
        readPairs("/g.sks", GameCanvas.skNames.length, GameCanvas.skNames, GameCanvas.actionMessages);
        this.repaint();
        // Set only after every table is loaded, so a screenState of 100 means the text tables are
        // ready.
        GameCanvas.screenState = 100;
    }
    
    /**
     * Frees the loading sprite before loading menu images, to lower peak memory. bgMusic is
     * created only when missing, so repeated calls reuse the same player. /ma.pak gets a fresh
     * ResourceLoader each time.
     */
    public final void loadMenuAssets() {
        this.loadingSprite = null;
        System.gc();
        GameCanvas.imageLoader = new ResourceLoader("/co.pak");
        if (this.bgMusic == null) {
            this.bgMusic = new MusicPlayer("/bg.o");
        }
        GameCanvas.resourceLoader = new ResourceLoader("/ma.pak");
        this.backgroundImage = GameCanvas.resourceLoader.loadImage("/ma.i");
        GameCanvas.adImage = GameCanvas.resourceLoader.loadImage("/ad.i");
        this.bgImage2 = GameCanvas.imageLoader.loadImage("/al.i");
        // The strip is cut into 8 by 8 icons, and -1 keeps every frame.
        GameCanvas.menuIcons = splitImage(GameCanvas.imageLoader.loadImage("/r.i"), 8, 8, -1);
        this.mainMenu = new Menu(null, GameCanvas.mainMenuItems, 0, 0, 5, 1, 76);
        this.menuChoice = 0;
        // The result of hasSaveRecord is also stored in hasSave. With no record in "S1", the
        // second entry of mainMenuItems (index 1) is marked disabled.
        if (!(this.hasSave = this.hasSaveRecord())) {
            this.mainMenu.disabledIndex = 1;
        }
        GameCanvas.screenState = 101;
    }
    
    /**
     * Opening with create=true means this call creates an empty "S1" store when none exists. It
     * returns true only when at least one record is present, and returns false on any error.
     */
    public final boolean hasSaveRecord() {
        boolean b = false;
        try {
            final RecordStore open;
            if ((open = RecordStore.openRecordStore("S1", true)).getNumRecords() > 0) {
                b = true;
            }
            else {
                b = false;
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {}
        return b;
    }
    
    /**
     * Marks screenState as -1, then clears the menu images and mainMenu so System.gc can reclaim
     * them. The flag is passed unchanged to loadGame.
     */
    public final void resetGame(final boolean b) {
        GameCanvas.screenState = -1;
        this.backgroundImage = null;
        GameCanvas.adImage = null;
        this.mainMenu = null;
        System.gc();
        this.loadGame(b);
    }

    /*
     * Drives the game on its own thread: run() loops forever and paces each pass to frameDelay
     * milliseconds. States -1 to 99 advance the world (effects, fades, timed waits, map scrolls, the
     * battle result sequence), and higher states animate the splash and help screens. saveGame writes
     * one record to the "S1" record store in a fixed field order, and loadGame reads it
     * back in that same order, then queues the saved name and map into scriptLines. Character images
     * go through a static path-keyed cache shared by loadImageCached, releaseImage and
     * clearImageCache. getUpgradeCost and upgradeAttribute raise a character's level and scale its
     * stats, with item effects kept out of the scaling.
     */

    /**
     * Each pass stamps the time, runs the work for the current screenState, then spins until
     * frameDelay ms have passed since the stamp.
     */
    public final void run() {
        while (true) {
            // Snapshot the current tick start time (ms)
            long t = System.currentTimeMillis();

            // States -1 to 99 are the in-game world; 100 and above are handled by the splash/menu
            // branch below.
            if (screenState >= -1 && screenState < 100) {
                this.animCounter++;
                this.stepScript();
                this.frameIndex++;
                if (this.infoShowing) {
                    this.infoTicks++;
                }
                switch (screenState) {
                    case 11:
                        if (this.autoMoving) {
                            // The post-increment lets ticks with moveTicks 0 through moveTickLimit
                            // pass, so a run starting at 0 lasts moveTickLimit+1 ticks. After that,
                            // encountersEnabled is restored and activeSlot is set to -1.
                            if (this.moveTicks++ <= this.moveTickLimit) {
                                if (this.activeSlot == 0) {
                                    this.movePlayer(this.moveDirection);
                                } else {
                                    // Target 0 applies the value to every actor through movePlayer; any
                                    // other target is looked up with findSpriteById.
                                    Enemy actor;
                                    (actor = this.findSpriteById(this.activeSlot)).setDirection(this.moveDirection);
                                    // Each entry of the actor's states is applied in turn, and when canPlaceUnit
                                    // allows it the actor is pushed one step in its facing. forced is set
                                    // only around that move.
                                    for (int j = 0; j < actor.moveCodes.length; j++) {
                                        actor.setDirection(actor.moveCodes[j]);
                                        if (this.canPlaceUnit(actor)) {
                                            actor.forced = true;
                                            this.moveSprite(actor, actor.facing);
                                            actor.forced = false;
                                        }
                                    }
                                    // The effect value is applied again after the state sequence, so it is
                                    // the last state the actor keeps.
                                    actor.setState(this.moveDirection);
                                }
                            } else {
                                this.encountersEnabled = this.savedEncounters;
                                this.autoMoving = false;
                                phase = 3;
                                this.activeSlot = -1;
                            }
                        } else {
                            this.handleDiagonalKeys();
                        }
                        // Fade animation, advanced every fourth frame
                        if (this.cardPuzzle && this.animCounter % 4 == 0) {
                            // In the ramp-up, each advance adds one more index to the active set (up to
                            // activeTriggers) and raises all active levels by one. Once mapLevel passes the
                            // last step it stays there, and drawCount shrinks by one per advance.
                            this.mapLevel++;
                            if (this.mapLevel >= this.frameIndexes.length) {
                                this.mapLevel = this.frameIndexes.length - 1;
                                this.drawCount--;
                                // In the ramp-down, the first activeTriggers-drawCount indices are marked -1
                                // and the rest keep rising. For example, with activeTriggers 3, two steps, and
                                // a start at step -1 with count 0: advance 1 raises i0; advance 2 raises
                                // i0 and i1; advance 3 marks i0 and i1 as -1 and raises i2; advance 4
                                // marks all three as -1 and sets idle.
                                for (int j = 0; j < this.activeTriggers; j++) {
                                    if (j < this.activeTriggers - this.drawCount) {
                                        this.cardSlot[this.frameOrder[j]] = -1;
                                    } else {
                                        this.cardSlot[this.frameOrder[j]]++;
                                    }
                                }
                                // When the ramp-down empties, mapLevel goes back to -1, so a further
                                // advance would start a new ramp from step 0.
                                if (this.drawCount <= 0) {
                                    this.drawCount = 0;
                                    this.mapLevel = -1;
                                    this.idle = true;
                                }
                            } else {
                                this.drawCount++;
                                if (this.drawCount > this.activeTriggers) {
                                    this.drawCount = this.activeTriggers;
                                }
                                for (int j = 0; j < this.drawCount; j++) {
                                    this.cardSlot[this.frameOrder[j]]++;
                                }
                            }
                            // cardPuzzle is cleared and bgmName passed to runScript only when
                            // activeTriggers is zero or negative; idle by itself does not stop the fade.
                            if (this.activeTriggers <= 0) {
                                this.cardPuzzle = false;
                                this.cardImages = null;
                                this.runScript(this.bgmName);
                            }
                        }
                        break;
                    case 12:
                        // The post-increment cycles indicatorBob through 1, 2, 3, 4, 0, which is five
                        // ticks per cycle.
                        if (this.indicatorBob++ > 3) {
                            this.indicatorBob = 0;
                        }
                        break;
                    case 14:
                        // Timed wait
                        this.dialogElapsed += frameDelay;
                        // With frameDelay 80 and dialogTimer 800, the wait ends on the tenth tick. It
                        // returns to state 11, or to state 16 with bagMenu reset if the saved state
                        // was 16.
                        if (this.dialogTimer > 0 && this.dialogElapsed >= this.dialogTimer) {
                            this.clearBackground = false;
                            this.dialogElapsed = 0;
                            this.battleMenu = null;
                            System.gc();
                            phase = 3;
                            screenState = 11;
                            if (this.returnState == 16) {
                                screenState = this.returnState;
                                this.bagMenu.close();
                            }
                        }
                        break;
                    case 15:
                        // Map scrolling
                        if (this.cameraOffsetX > 0) {
                            this.cameraOffsetX -= this.cameraSpeed;
                            this.spriteScrollX -= this.cameraSpeed;
                            cameraX -= this.cameraSpeed;
                        }
                        if (this.cameraOffsetX < 0) {
                            this.cameraOffsetX += this.cameraSpeed;
                            this.spriteScrollX += this.cameraSpeed;
                            cameraX += this.cameraSpeed;
                        }
                        if (this.cameraOffsetY > 0) {
                            this.cameraOffsetY -= this.cameraSpeed;
                            this.spriteScrollY -= this.cameraSpeed;
                            cameraY -= this.cameraSpeed;
                        }
                        if (this.cameraOffsetY < 0) {
                            this.cameraOffsetY += this.cameraSpeed;
                            this.spriteScrollY += this.cameraSpeed;
                            cameraY += this.cameraSpeed;
                        }
                        // The scroll ends only when both remainders are exactly zero, which then
                        // releases keysLocked and returns to state 11.
                        if (this.cameraOffsetX == 0 && this.cameraOffsetY == 0) {
                            keysLocked = false;
                            phase = 3;
                            screenState = 11;
                        }
                        break;
                    default:
                        break;
                }

                // Finished effects are removed from the list; every other effect gets one onEnterFrame
                // call per tick.
                for (int j = 0; j < this.effects.size(); ++j) {
                    if (((ParticleEffect) this.effects.elementAt(j)).finished) {
                        this.effects.removeElementAt(j);
                    } else {
                        ((ParticleEffect) this.effects.elementAt(j)).onEnterFrame();
                    }
                }
                // Key states are polled only when menuOpen is set and the state is not 9; the in-game
                // branch calls redraw only when menuOpen is clear.
                if (this.menuOpen && screenState != 9) {
                    this.updateBattle();
                }

                if (!this.menuOpen) {
                    this.redraw();
                }

                // End-of-battle result sequence, counted down each frame
                if (this.showingResults) {
                    // releaseMenus is called on every tick for as long as showingResults stays set.
                    this.releaseMenus();
                    // After a win with extra lines, the reward lines appear at countdown 20 and the
                    // extra lines at 10. Without extra lines, the rewards appear at 10. A loss shows a
                    // single line at 10.
                    if (this.won) {
                        if (this.levelUpLines != null) {
                            if (this.resultCountdown == 20) {
                                this.resultMenu = this.createMenu(this.rewardLines);
                            } else if (this.resultCountdown == 10) {
                                this.resultMenu = this.createMenu(this.levelUpLines);
                            }
                        } else if (this.resultCountdown == 10) {
                            this.resultMenu = this.createMenu(this.rewardLines);
                        }
                    } else if (this.resultCountdown == 10) {
                        String[] k;
                        (k = new String[1])[0] = "战斗失败";
                        this.resultMenu = this.createMenu(k);
                    }
                    // The state changes to 57 at countdown 0, after which the countdown keeps
                    // decreasing below zero.
                    if (this.resultCountdown == 0) {
                        this.startPhase(57);
                    }
                    // resultCountdown is decremented after the checks above, so each value from its start
                    // down to 0 is seen once.
                    this.resultCountdown--;
                }
            } else {
                // Loading/splash animation
                switch (screenState) {
                    case 100:
                        this.frameIndex++;
                        // "/sp.i" is loaded into loadingSprite at frames 18 and 30, and loadMenuAssets runs at frame
                        // 42. Every pass of this state repaints.
                        if (this.frameIndex == 18) {
                            this.loadingSprite = resourceLoader.loadImage("/sp.i");
                        } else if (this.frameIndex == 30) {
                            this.loadingSprite = resourceLoader.loadImage("/sp.i");
                        } else if (this.frameIndex == 42) {
                            this.loadMenuAssets();
                        }

                        this.repaint();
                        break;
                    case 101:
                        this.animCounter++;
                        this.frameIndex++;
                        this.repaint();
                        break;
                    case 102:
                        this.helpMenu.update();
                        this.repaint();
                        break;
                    case 122:
                        this.repaint();
                        break;
                    default:
                        break;
                }
            }
            // Frame rate control: busy-wait until the next frame
            while (System.currentTimeMillis() - t < frameDelay) {
                Thread.yield();
            }
        }
    }

    // Measures the width of text in the given font
    public static final int measureWidth(String str, Font font) {
        // Adds up charWidth for each character in the given font, so an empty string measures 0.
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            width += font.charWidth(str.charAt(i));
        }
        return width;
    }

    // Draws text with a one-pixel outline
    public static final void drawOutlinedString(Graphics g, String str,
                                                              int x, int y, int outlineColor, int fillColor) {
        // Draws the outline colour at four one-pixel offsets and then the fill on top. Anchor 20 is
        // Graphics.TOP|LEFT, so x and y are the top-left corner.
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y, 20);
        g.drawString(str, x + 1, y, 20);
        g.drawString(str, x, y - 1, 20);
        g.drawString(str, x, y + 1, 20);
        g.setColor(fillColor);
        g.drawString(str, x, y, 20);
    }

    // Splits a string into lines no wider than maxW
    public static final String[] wrapText(String str, int maxW) {
        // Uses the static smallFont, not a font passed in. For example, with maxW 24 and every character
        // 8 wide, "abcdef" becomes "ab", "cde", "f".
        int start = 0;      // Current line start index
        int splitAt = 0;    // Last split character index
        int lineW = 0;      // Cumulative current line width
        Vector lines = new Vector();
        for (int i = 0; i < str.length(); i++) {
            // Accumulate current character width
            lineW += smallFont.charWidth(str.charAt(i));
            // When the running width reaches maxW at character i, the line ends before i and i opens
            // the next line. lineW restarts at 0 without counting i's width, and a newline is skipped
            // rather than kept.
            if (lineW >= maxW || str.charAt(i) == '\n') {
                splitAt = i;
                lines.addElement(new String(str.substring(start, splitAt)));
                start = i;
                if (str.charAt(i) == '\n') {
                    start++;
                }
                lineW = 0;
            }
        }
        // The text after the last split becomes the final line. An empty string yields an empty
        // array, text with no split yields one line, and text ending in '\n' gets an empty last
        // line.
        if (splitAt < str.length()) {
            if (str.charAt(splitAt) == '\n') {
                splitAt++;
            }
            lines.addElement(new String(str.substring(splitAt, str.length())));
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    // Starts a new game, or the saved one when loadFromSave is set
    public final void loadGame(boolean loadFromSave) {
        // The ambient player is created once and reused by later loads.
        if (this.bgAmbient == null) {
            this.bgAmbient = new MusicPlayer("/ft.o");
        }
        this.fromSave = loadFromSave;
        // bgMusic must already exist here on the first call; musicStarted is set right after, so
        // later calls do not play it again.
        if (!this.musicStarted) {
            this.bgMusic.play(false);
        }
        this.musicStarted = true;
        player = new Enemy(0, 0);
        player.visible = true;
        // Base stats come from readTableW, and each bonus starts equal to its base, which
        // upgradeAttribute scales later.
        for (int i = 0; i < 3; i++) {
            this.experience[i] = 0;
            this.levelCosts[i] = 0;
            this.levels[i] = 1;
            roleHp[i] = getRoleValue(i, 2);
            roleMaxHp[i] = roleHp[i];
            roleMp[i] = getRoleValue(i, 3);
            roleMaxMp[i] = roleMp[i];
            chargeRate[i] = getRoleValue(i, 4);
            gaugeMax[i] = getRoleValue(i, 5);
            this.roleAttack[i] = getRoleValue(i, 7);
            this.roleDefense[i] = getRoleValue(i, 8);
        }
        // Character 0 starts at level 2 with 700 and 1333 in its other two values, overriding the
        // loop's defaults.
        this.levels[0] = 2;
        this.experience[0] = 700;
        this.levelCosts[0] = 1333;

        // Every learned skill slot and last index is reset to -1 before a save can overwrite them.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                this.learnedSkills[i][j] = -1;
            }
            this.lastSkillIndex[i] = -1;
        }
        adImage = imageLoader.loadImage("/ad.i");
        cameraY = 0;
        cameraX = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                equipped[i][j] = -1;
            }
        }
        for (int i = 0; i < itemCounts.length; ++i) {
            itemCounts[i] = 0;
            equipItemIds[i] = -1;
        }

        // initScripts runs for both new and loaded games, before the start script or save data is
        // applied.
        this.initScripts();

        if (!this.fromSave) {
            this.loadScript(imageLoader, "/start.s");
        } else {
            try {
                RecordStore rs;
                // An empty store just sets phase to 3, so a load with no save continues from the
                // defaults set above.
                if ((rs = RecordStore.openRecordStore("S1", true)).getNumRecords() <= 0) {
                    phase = 3;
                    rs.closeRecordStore();
                } else {
                    phase = 5;
                    scriptLines.removeAllElements();
                    this.loadingTotal = 0;
                    System.gc();
                    this.dialogText = " ";
                    this.redraw();
                    // Record 1 is the single record saveGame writes into a freshly created store. Every
                    // read below follows the exact order and widths of saveGame's writes, so a change
                    // to one must be made to the other.
                    byte[] tmpB = rs.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(tmpB);
                    DataInputStream dis = new DataInputStream(bais);

                    // Stage
                    short commandCnt = dis.readShort();
                    // The count read from the record sets how many ints go into flagValues.
                    for (int i = 0; i < commandCnt; i++) {
                        flagValues[i] = dis.readInt();
                    }
                    cameraX = dis.readShort();
                    cameraY = dis.readShort();
                    player.x = dis.readShort();
                    player.y = dis.readShort();
                    player.travelX = dis.readShort();
                    player.travelY = dis.readShort();
                    player.facing = dis.readByte();
                    // The saved* fields take a copy of the loaded camera, player and view positions.
                    this.savedCameraX = cameraX;
                    this.savedCameraY = cameraY;
                    // Each string is stored as a one-byte length followed by its bytes, then rebuilt
                    // with new String.
                    byte[] bs = new byte[dis.readByte()];
                    dis.read(bs);
                    this.currentName = new String(bs);
                    byte[] bs2 = new byte[dis.readByte()];
                    dis.read(bs2);
                    String mapName = new String(bs2);

                    // Data
                    this.coins = dis.readInt();
                    for (int i = 0; i < itemCounts.length; ++i) {
                        itemCounts[i] = dis.readInt();
                    }
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 5; j++) {
                            equipped[i][j] = dis.readByte();
                        }
                        for (int j = 0; j < 5; j++) {
                            this.learnedSkills[i][j] = dis.readByte();
                        }
                        this.lastSkillIndex[i] = dis.readByte();
                        this.experience[i] = dis.readInt();
                        this.levelCosts[i] = dis.readInt();
                        this.levels[i] = dis.readByte();
                        roleHp[i] = dis.readInt();
                        roleMaxHp[i] = dis.readInt();
                        roleMp[i] = dis.readInt();
                        roleMaxMp[i] = dis.readInt();
                        chargeRate[i] = dis.readInt();
                        gaugeMax[i] = dis.readInt();
                        this.roleAttack[i] = dis.readInt();
                        this.roleDefense[i] = dis.readInt();

                        for (int j = 0; j < 16; j++) {
                            this.trail[j][i] = dis.readShort();
                        }
                    }
                    this.spriteScrollX = dis.readInt();
                    this.spriteScrollY = dis.readInt();
                    this.savedPlayerX = player.x;
                    this.savedPlayerY = player.y;
                    this.savedTravelX = player.travelX;
                    this.savedTravelY = player.travelY;
                    this.savedFacing = player.facing;
                    this.savedSpriteScrollX = this.spriteScrollX;
                    this.savedSpriteScrollY = this.spriteScrollY;
                    // The loaded name and map are queued as script entries, prefixed "M" and "6",
                    // starting from index 0.
                    pendingIndex = 0;

                    scriptLines.addElement("M" + this.currentName);
                    scriptLines.addElement("6" + mapName);

                    dis.close();
                    rs.closeRecordStore();
                    System.gc();
                    phase = 3;
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    // Saves the game to record store S1
    public final void saveGame() {
        try {
            // Deleting the store first leaves only the record written below, so it is record 1 when
            // loading reads it.
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);

            // Stage
            dos.writeShort(flagCount);
            // flagValues are written first, then the camera and player position as shorts, then the
            // facing as a byte.
            for (int i = 0; i < flagCount; i++) {
                dos.writeInt(flagValues[i]);
            }
            dos.writeShort(cameraX);
            dos.writeShort(cameraY);
            dos.writeShort(player.x);
            dos.writeShort(player.y);
            dos.writeShort(player.travelX);
            dos.writeShort(player.travelY);
            dos.writeByte(player.facing);
            // Each string is written as a byte holding length() followed by getBytes(); loading reads
            // that byte as the count of bytes to read.
            dos.writeByte(this.currentName.length());
            dos.write(this.currentName.getBytes());
            dos.writeByte(this.currentMap.length());
            dos.write(this.currentMap.getBytes());

            // Data
            dos.writeInt(this.coins);
            for (int i = 0; i < itemCounts.length; i++) {
                dos.writeInt(itemCounts[i]);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    dos.writeByte(equipped[i][j]);
                }
                for (int j = 0; j < 5; j++) {
                    dos.writeByte(this.learnedSkills[i][j]);
                }
                dos.writeByte(this.lastSkillIndex[i]);
                dos.writeInt(this.experience[i]);
                dos.writeInt(this.levelCosts[i]);
                dos.writeByte(this.levels[i]);
                dos.writeInt(roleHp[i]);
                dos.writeInt(roleMaxHp[i]);
                dos.writeInt(roleMp[i]);
                dos.writeInt(roleMaxMp[i]);
                dos.writeInt(chargeRate[i]);
                dos.writeInt(gaugeMax[i]);
                dos.writeInt(this.roleAttack[i]);
                dos.writeInt(this.roleDefense[i]);

                for (int j = 0; j < 16; j++) {
                    dos.writeShort(this.trail[j][i]);
                }
            }
            dos.writeInt(this.spriteScrollX);
            dos.writeInt(this.spriteScrollY);

            // The whole buffer is built in memory first, then stored with a single addRecord.
            RecordStore rs = RecordStore.openRecordStore("S1", true);
            byte[] tmpB = bas.toByteArray();
            rs.addRecord(tmpB, 0, tmpB.length);
            rs.closeRecordStore();
            bas.close();
            dos.close();
        } catch (Exception error) {
            error.printStackTrace();
        }
        // The confirmation message runs even when an exception was caught above.
        this.hasSave = true;
        this.showMessage("游戏已保存", 800);
    }

    // Clears the actor lists and the image cache
    public static final void clearImageCache() {
        // Empties both actor lists, then drops the cache so the old frames can be collected before
        // new arrays are allocated.
        charList.removeAllElements();
        party.removeAllElements();
        // Nulling the arrays before System.gc lets the old images be reclaimed; fresh arrays of
        // imageCacheSize slots follow, and imageCacheCount returns to 0.
        imageCacheKeys = null;
        imageCache = (Image[][]) null;
        System.gc();
        imageCacheKeys = new String[imageCacheSize];
        imageCache = new Image[imageCacheSize][1];
        imageCacheCount = 0;
    }

    // Returns the frames of an image, loading and caching them on first use
    public static final Image[] loadImageCached(ResourceLoader loader, String imgPath, int imgW, int imgH) {
        // Searches the used slots for an exact path match with compareTo.
        int existIdx = -1;
        for (int i = 0; i < imageCacheCount; i++) {
            if (imgPath.compareTo(imageCacheKeys[i]) == 0) {
                existIdx = i;
                break;
            }
        }
        // On a miss, the path is appended at imageCacheCount, split into frames of imgW×imgH, and
        // the count is raised so the new slot is returned.
        if (existIdx == -1) {
            imageCacheKeys[imageCacheCount] = imgPath;
            imageCache[imageCacheCount] =
                    splitImage(loader.loadImage(imgPath), imgW, imgH, -1);
            return imageCache[++imageCacheCount - 1];
        }

        // A slot whose frames were released is reloaded in place, so the path keeps the same index.
        if (imageCache[existIdx] == null) {
            imageCache[existIdx] =
                    splitImage(loader.loadImage(imgPath), imgW, imgH, -1);
        }
        return imageCache[existIdx];
    }

    // Drops the cached frames of an image
    public final void releaseImage(String imgPath) {
        int existIdx = -1;
        for (int i = 0; i < imageCacheCount; i++) {
            if (imgPath.compareTo(imageCacheKeys[i]) == 0) {
                existIdx = i;
                break;
            }
        }
        // Only the frames are dropped; the path stays in imageCacheKeys, so loadImageCached reloads it
        // into the same slot.
        if (existIdx != -1 && imageCache[existIdx] != null) {
            imageCache[existIdx] = null;
            System.gc();
        }
    }

    // Value needed for the next level of a character
    public final int getUpgradeCost(int charIdx) {
        // Levels 0, 1 and 2 return fixed values; from level 3 on, the result scales from levelCosts by
        // a level-dependent ratio.
        if (this.levels[charIdx] == 0) {
            return 100;
        }
        if (this.levels[charIdx] == 1) {
            return 400;
        }
        if (this.levels[charIdx] == 2) {
            return 1000;
        }
        // Levels 3 to 6 use (200-(level-3)*10)/105. For example, 1333 at level 3 gives 1333*200/105
        // = 2539, with integer division truncating.
        if (this.levels[charIdx] > 2 && this.levels[charIdx] < 7) {
            return this.levelCosts[charIdx] * (200 - (this.levels[charIdx] - 3) * 10) / 105;
        } else if (this.levels[charIdx] >= 7 && this.levels[charIdx] <= 10) {
            return this.levelCosts[charIdx] * (175 - (this.levels[charIdx] - 6) * 8) / 105;
        } else if (this.levels[charIdx] >= 11 && this.levels[charIdx] < 20) {
            return this.levelCosts[charIdx] * (155 - (this.levels[charIdx] - 10) * 5) / 102;
        } else if (this.levels[charIdx] >= 20 && this.levels[charIdx] < 30) {
            return this.levelCosts[charIdx] * (130 - (this.levels[charIdx] - 19) * 2) / 105;
        } else {
            // Level 30 and above, and any negative level, grows by 2 percent; for example, 1000 gives
            // 1020.
            return this.levelCosts[charIdx] * 102 / 100;
        }
    }

    // Level up a character and scale its stats
    public final void upgradeAttribute(int charIdx) {
        // The cost is taken at the old level before the increment, so levelCosts becomes the value
        // needed for the next level.
        this.levelCosts[charIdx] = this.getUpgradeCost(charIdx);
        this.levels[charIdx]++;
        int[] k = new int[4];
        // Per-character percentages for the four scaled stats, used when no level band below
        // overrides them.
        switch (charIdx) {
            case 0:
                k[0] = 105;
                k[1] = 102;
                k[2] = 105;
                k[3] = 104;
                break;
            case 1:
                k[0] = 104;
                k[1] = 102;
                k[2] = 104;
                k[3] = 103;
                break;
            case 2:
                k[0] = 103;
                k[1] = 104;
                k[2] = 103;
                k[3] = 102;
                break;
            default:
                break;
        }
        // Remove item effects before scaling, reapply afterwards
        for (int i = 0; i < 4; i++) {
            this.applyItemEffect(charIdx, equipped[charIdx][i], i, -1);
        }
        // A level of exactly 50 falls in the first band (101/100). Levels 60 to 69 match no band and
        // keep the per-character percentages.
        int divB = 100;
        if (this.levels[charIdx] > 40 && this.levels[charIdx] <= 50) {
            k[0] = k[1] = k[2] = k[3] = 101;
        } else if (this.levels[charIdx] >= 50 && this.levels[charIdx] < 60) {
            k[0] = k[1] = k[2] = k[3] = 108;
            divB = 105;
        } else if (this.levels[charIdx] >= 70 && this.levels[charIdx] < 90) {
            k[0] = k[1] = k[2] = k[3] = 108;
            divB = 106;
        } else if (this.levels[charIdx] >= 90 && this.levels[charIdx] < 120) {
            k[0] = k[1] = k[2] = k[3] = 121;
            divB = 120;
        } else if (this.levels[charIdx] >= 120) {
            k[0] = k[1] = k[2] = k[3] = 201;
            divB = 200;
        }
        // For example, character 0 at level 5 turns a roleMaxHp of 200 into 200*105/100 = 210; at
        // level 55 it becomes 200*108/105 = 205.
        roleMaxHp[charIdx] =
                roleMaxHp[charIdx] * k[0] / divB;
        roleMaxMp[charIdx] =
                roleMaxMp[charIdx] * k[1] / divB;
        this.roleAttack[charIdx] =
                this.roleAttack[charIdx] * k[2] / divB;
        this.roleDefense[charIdx] =
                this.roleDefense[charIdx] * k[3] / divB;
        for (int i = 0; i < 4; i++) {
            this.applyItemEffect(charIdx, equipped[charIdx][i], i, 1);
        }
        // The bases are copied from the bonuses after item effects are reapplied, so they include
        // those effects.
        roleHp[charIdx] = roleMaxHp[charIdx];
        roleMp[charIdx] = roleMaxMp[charIdx];
    }

    /*
     * Holds the game's shared state in fields and turns map resources and key presses into changes to
     * that state. loadMap resets the per-map state and reads one byte array in order: a four-byte
     * header, the cell data (skipped here and read later through getMapCell), then a table of dialog
     * ids and strings. It loads the tileset only when the requested name differs from loadedMapName.
     * keyPressed dispatches on screenState: most branches pass the key to the Menu of the current
     * screen, and on -7 drop that menu and go back to a fixed state or to returnState. keysLocked blocks
     * all input while a battle action is underway, and keyReleased clears the direction flags that
     * state 11 sets.
     */

    /**
     * Converts the camera's pixel offset into the first visible column, for example cameraX -50
     * with tileWidth 16 gives 3; the guard returns 0 before a map has set tileWidth.
     */
    public final int getColumnOffset() {
        if (tileWidth <= 0) {
            return 0;
        }
        return Math.abs(cameraX) / tileWidth;
    }

    public final int getRowOffset() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(cameraY) / tileHeight;
    }

    /**
     * Returns viewCols when the map's right edge sits exactly on the screen edge, otherwise viewCols + 1
     * to cover a partly visible column; with screenWidth 128 and tileWidth 16 that is 8 or 9,
     * which fits the (viewCols + 1)-tile-wide buffer built in loadMap.
     */
    public final int getColumnCount() {
        if (mapCols * tileWidth + cameraX == screenWidth) {
            return viewCols;
        }
        return viewCols + 1;
    }

    public final int getRowCount() {
        if (mapRows * tileHeight + cameraY == screenHeight) {
            return viewRows;
        }
        return viewRows + 1;
    }

    /**
     * Each cell is two bytes after the four-byte header and v selects which of them; for mapCols
     * 10, x 3, y 2, v 1 the index is (23 * 2) + 1 + 4 = 51. x and y must lie inside the map, since
     * there is no bounds check.
     */
    public final byte getMapCell(int x, int y, int v) {
        return (byte) Math.abs(mapData[(mapCols * y + x) * 2 + v + 4]);
    }

    // Reads the next byte of the map data and advances the read position.
    public final byte readByte() {
        byte value = mapData[mapReadPos];
        mapReadPos++;
        return value;
    }

    /**
     * Resets camera, input flags, effects and images, calls clearScene, then adds the player to
     * charList and party again before parsing. It returns true whenever it finishes, and load or
     * parse failures surface as exceptions.
     */
    public final boolean loadMap(String name, String tile) {
        phase = 4;
        cameraY = 0;
        cameraX = 0;
        spriteScrollY = 0;
        spriteCount = 0;
        spriteScrollX = 0;
        mapBufferImage = null;
        stripImage = null;
        // Each System.gc follows dropping image references, so memory is released before the new
        // map and the tile buffers are allocated.
        System.gc();
        escapeAllowed = true;
        effects.removeAllElements();
        dirRight = false;
        dirLeft = false;
        dirDown = false;
        dirUp = false;
        autoMoving = false;
        encountersEnabled = false;
        cameraY = 0;
        cameraX = 0;
        extraFoes = 0;
        stepCount = 0;
        unitIcon = null;
        aimImage = null;
        System.gc();
        currentMap = currentScript;
        tileScripts = null;
        clearImageCache();
        sprites = new Image[slotCount];
        System.gc();
        nextUnitId = 0;
        clearScene();
        charList.addElement(player);
        party.addElement(player);
        player.reset();
        // Must be zero before parsing so that the first readByte returns the column count.
        mapReadPos = 0;
        mapData = resourceLoader.loadBytes(name);
        // Header: columns, rows, tile width, tile height, then the cell data.
        mapCols = readByte();
        mapRows = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // Skips the cell block, mapCellBytes bytes per cell, which matches the * 2 stride in
        // getMapCell.
        mapReadPos += mapCols * mapRows * mapCellBytes;
        // Followed by the dialog table: 16-bit id, length and text of each entry.
        byte count = readByte();
        tileScripts = new String[count];
        tileScriptCells = new int[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            // Java evaluates the high byte first; masking the low byte with 255 stops sign
            // extension, so bytes 0x01 and 0xF0 give 496.
            int id = (readByte() << 8 | readByte() & 255);
            byte nameLen = readByte();
            tileScriptCells[index] = id;
            // Decodes nameLen bytes with the platform default encoding, then skips past them.
            String name2 = new String(mapData, mapReadPos, nameLen);
            mapReadPos += nameLen;
            tileScripts[index] = name2;
            index++;
        }
        // Reloading is skipped only when loadedMapName equals the requested tileset name.
        if (loadedMapName == null) {
            loadTileset(tile);
        } else if (loadedMapName.compareTo(tile) != 0) {
            loadTileset(tile);
        }
        // Needs the nonzero tile sizes read above. The off-screen images are one tile wider and
        // taller than the screen in tiles, and stripImage is one row of the same width.
        viewCols = screenWidth / tileWidth;
        viewRows = screenHeight / tileHeight;
        mapBufferImage = Image.createImage((viewCols + 1) * tileWidth,
            (viewRows + 1) * tileHeight);
        stripImage = Image.createImage((viewCols + 1) * tileWidth, tileHeight);
        bufferRow = 0;
        bufferCol = 0;
        phase = 3;
        // When variable R1 equals 2, createSprite is called with 1 and the player's tile column
        // and row; R2 does the same with 2.
        if (variableValue("R1") == 2) {
            createSprite(1, 7, player.x / tileWidth, player.y
                / tileHeight, true, true, null, null);
        }
        if (variableValue("R2") == 2) {
            createSprite(2, 7, player.x / tileWidth, player.y
                / tileHeight, true, true, null, null);
        }
        return true;
    }

    /**
     * Tries resourceLoader first and falls back to imageLoader, then cuts the image into tileWidth
     * by tileHeight pieces, so it must run after the header has been read.
     */
    public final void loadTileset(String s) {
        actorImages = null;
        System.gc();
        Image image;
        if ((image = resourceLoader.loadImage(s)) == null)
            image = imageLoader.loadImage(s);
        actorImages = splitImage(image, tileWidth, tileHeight, -1);
        System.gc();
    }

    /**
     * Linear search that returns the first index whose id matches and whose line is not null, or
     * -1 when there is none.
     */
    public final int findTileIndex(int tile) {
        for (int i = 0; i < tileScriptCells.length; i++)
            if (tile == tileScriptCells[i] && tileScripts[i] != null)
                return i;
        return -1;
    }

    /**
     * The three key codes treated as confirm throughout keyPressed.
     */
    public static final boolean isSelectKey(int keyCode) {
        return (keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5) ? true : false;
    }

    public final void keyPressed(int keyCode) {
        if (keysLocked) {
            return;
        }
        switch (screenState) {
            // Map screen; all keys are ignored while autoMoving is set.
            case 11: {
                if (autoMoving) {
                    return;
                }
                switch (keyCode) {
                    // Builds the bag menu from 16-pixel icons and 32-pixel large icons, then
                    // switches to state 16.
                    case -7: {
                        bgImage = imageLoader.loadImage("/la.i");
                        Image[] images = splitImage(imageLoader.loadImage("/i.i"), 16, 16, -1);
                        bagMenu = new Menu(images, 0, 45, 1, 5);
                        bagMenu.itemWidth = 24;
                        bagMenu.itemHeight = 24;
                        bagMenu.labels = gameMenu;
                        bagMenu.wrap = false;
                        bagMenu.iconImages = splitImage(imageLoader.loadImage("/ib.i"), 32, 32, -1);
                        bagMenu.icons = images;
                        bagMenu.close();
                        bagMenu.layout();
                        screenState = 16;
                        break;
                    }
                    case -6:
                        openPauseMenu();
                        returnState = 11;
                        break;
                    case -5:
                    case KEY_NUM5:
                        // Talking needs phase 5, the field blocked clear, a living sprite at
                        // focusIndex and no open battle menu. A moving target is turned to the
                        // player's facing, scriptedFight is set for the listed names, and the sprite's
                        // label script runs; phase then returns to 3.
                        if (phase == 5 && !blocked && findSpriteById(focusIndex) != null
                            && fightMenu == null && findSpriteById(focusIndex).hp > 0) {
                            if (findSpriteById(focusIndex).moving)
                                findSpriteById(focusIndex).setDirection(player.facing);
                            if (findSpriteById(focusIndex).label != null) {
                                if (findSpriteById(focusIndex).name.equals("炎博士"))
                                    scriptedFight = true;
                                if (findSpriteById(focusIndex).name.equals("莫加"))
                                    scriptedFight = true;
                                if (findSpriteById(focusIndex).name.equals("火星狗"))
                                    scriptedFight = true;
                                if (findSpriteById(focusIndex).name.equals("火星人"))
                                    scriptedFight = true;
                                if (findSpriteById(focusIndex).name.equals("士兵1"))
                                    scriptedFight = true;
                                if (findSpriteById(focusIndex).name.equals("士兵2"))
                                    scriptedFight = true;
                                if (findSpriteById(focusIndex).name.equals("士兵3"))
                                    scriptedFight = true;
                                loadScript(resourceLoader, findSpriteById(focusIndex).label);
                            }
                            phase = 3;
                        }
                        if (cardPuzzle && idle) {
                            idle = false;
                            // Player tile from the horizontal centre and the feet; x 40,
                            // frameWidth 16, tileWidth 16 gives 48 / 16 = 3.
                            int x =
                                (player.x + player.frameWidth / 2)
                                    / tileWidth;
                            int y =
                                (player.y + player.frameHeight)
                                    / tileHeight;
                            // On the last level only the final drawCount entries of frameOrder are
                            // checked. A match is removed by shifting later entries left and
                            // raising their cardSlot, and both counts drop. The break leaves the
                            // switch, so the general scan below does not run.
                            if (mapLevel == frameIndexes.length - 1 && drawCount < activeTriggers) {
                                for (int m =
                                    activeTriggers - drawCount; m < activeTriggers; m++) {
                                    if (cardSlot[frameOrder[m]] == hitWidths[frameOrder[m]]
                                        && x == frameIndexes[hitWidths[frameOrder[m]]]
                                        && y == jumpHeights[hitWidths[frameOrder[m]]]) {
                                        buttonStates[frameOrder[m]] = false;
                                        for (int n = m; n < activeTriggers - 1; n++) {
                                            frameOrder[n] = frameOrder[n + 1];
                                            cardSlot[frameOrder[n]]++;
                                        }
                                        activeTriggers--;
                                        drawCount--;
                                    }
                                }
                                break;
                            }
                            // Otherwise the first drawCount entries are checked and removed the
                            // same way.
                            for (int k = 0; k < drawCount; k++) {
                                if (cardSlot[frameOrder[k]] == hitWidths[frameOrder[k]]
                                    && x == frameIndexes[hitWidths[frameOrder[k]]]
                                    && y == jumpHeights[hitWidths[frameOrder[k]]]) {
                                    buttonStates[frameOrder[k]] = false;
                                    for (int m = k; m < activeTriggers - 1; m++) {
                                        frameOrder[m] = frameOrder[m + 1];
                                        cardSlot[frameOrder[m]]++;
                                    }
                                    activeTriggers--;
                                    drawCount--;
                                }
                            }
                        }
                        break;
                    case -4:
                    case KEY_NUM9:
                        dirDown = true;
                        dirRight = true;
                        break;
                    case -3:
                    case KEY_NUM1:
                        dirUp = true;
                        dirLeft = true;
                        break;
                    case -2:
                    case KEY_NUM7:
                        dirDown = true;
                        dirLeft = true;
                        break;
                    case -1:
                    case KEY_NUM3:
                        dirUp = true;
                        dirRight = true;
                        break;
                    default:
                        break;
                }
                return;
            }
            // Each confirm advances two intro lines, and after the last one play returns to the
            // map with phase 3.
            case 12: {
                if (isSelectKey(keyCode)) {
                    firstVisible += 2;
                    if (firstVisible >= introLines.length) {
                        returnState = 12;
                        phase = 3;
                        screenState = 11;
                        return;
                    }
                }
                break;
            }
            // Any key dismisses the message and restores returnState, falling back to the map when
            // neither itemMenu nor bagMenu exists.
            case 14: {
                if (skillMenu != null) {
                    skillMenu.close();
                }
                if (returnState == 16 && bagMenu != null) {
                    bagMenu.close();
                }
                battleMenu = null;
                dialogElapsed = 0;
                phase = 3;
                System.gc();
                screenState = returnState;
                if (itemMenu == null && bagMenu == null) {
                    screenState = 11;
                    return;
                }
                break;
            }
            case 16: {
                bagMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    bgImage = null;
                    bagMenu = null;
                    screenState = 11;
                    return;
                }
                break;
            }
            case 18: {
                itemMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    itemMenu = null;
                    System.gc();
                    if (bagMenu != null) {
                        bagMenu.close();
                    }
                    screenState = returnState;
                    return;
                }
                break;
            }
            case 19: {
                if (showingResults) {
                    resultCountdown = 0;
                    return;
                }
                // This local flag shadows the field of the same name and records only the confirm
                // path, on which keysLocked is left set for startPhase(52).
                boolean blocked = false;
                keysLocked = true;
                moveCursor(foes, keyCode);
                if (activeUnit != -1 && fightMenu != null) {
                    switch (keyCode) {
                        case -7:
                            clearSelection(targetingParty);
                            // Cancel clears the chosen target and shows the battle menu again.
                            fightMenu.visible = true;
                            menuOpen = true;
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            keysLocked = true;
                            blocked = true;
                            foes[activeUnit].hasMarker = false;
                            fightMenu = null;
                            System.gc();
                            menuOpen = true;
                            startPhase(52);
                            break;
                        default:
                            break;
                    }
                }
                if (blocked) {
                    return;
                }
                if (fightMenu != null && fightMenu.visible) {
                    fightMenu.handleKey(keyCode);
                }
                keysLocked = false;
                return;
            }
            case 20: {
                commandMenu.handleKey(keyCode);
                // Up and down take the highlighted slot from commandMenu, while left and right
                // call cycleEquip instead.
                if (keyCode == -1 || keyCode == KEY_NUM2
                    || keyCode == -2 || keyCode == KEY_NUM8
                    || keyCode == -3 || keyCode == KEY_NUM4
                    || keyCode == -4 || keyCode == KEY_NUM6) {
                    infoTicks = 0;
                    if (keyCode != -3 && keyCode != KEY_NUM4) {
                        if (keyCode != -4 && keyCode != KEY_NUM6) {
                            equipSlot = commandMenu.getSelected();
                        } else {
                            cycleEquip(1);
                        }
                    } else {
                        cycleEquip(-1);
                    }

                    byte infoIdx = getPartyMember(partyCursor).kind;
                    // The slot holds a skill id; ids outside itemCounts leave no info panel.
                    byte s = equipped[infoIdx][equipSlot];
                    if (s >= 0 && s < itemCounts.length) {
                        if (infoMenu != null) {
                            infoMenu = null;
                        }
                        int extraRequirement = getEquipValue(s, 4);
                        String message = itemNames[s] + "：" + itemDescriptions[s] + "\n"
                                + "等级要求：" + extraRequirement + "\n";

                        int result = 1;
                        String message2;
                        // resultCode is -1 when the member's experience meets the requirement read
                        // from column 4, otherwise 1; for example a requirement of 5 with
                        // experience 7 gives -1 and the success text.
                        if (levels[infoIdx] >= extraRequirement) {
                            result = -1;
                            message2 = message + "装备使用成功";
                        } else {
                            message2 = message + "装备使用失败";
                        }
                        String[] lines = wrapText(message2, 100);
                        infoMenu = new Menu(null, lines, 0, 0, lines.length, 1, 115);
                        infoMenu.visible = false;
                        infoMenu.resultCode = (byte) result;
                        commandMenu.close();
                        commandMenu.resetSelection();
                        infoShowing = true;
                    } else {
                        infoMenu = null;
                    }
                    refreshCommandImages(partyCursor);
                }
                // Cycles to the next party member, wrapping to 0 after the last one.
                if (keyCode == -6) {
                    infoMenu = null;
                    partyCursor++;
                    if (partyCursor >= party.size()) {
                        partyCursor = 0;
                    }
                    refreshCommandImages(partyCursor);
                    return;
                }
                // Frees the images of this screen and returns to the bag.
                if (keyCode == -7) {
                    for (int i = 0; i < buttonImages.length; i++) {
                        buttonImages[i] = null;
                    }
                    for (int i = 0; i < avatarImages.length; i++) {
                        avatarImages[i] = null;
                    }
                    numberImage = null;
                    infoMenu = null;
                    partyCursor = 0;
                    System.gc();
                    screenState = 16;
                    bagMenu.close();
                    return;
                }
                break;
            }
            // -7 closes equipMenu and moves on to state 23, and every key triggers a repaint.
            case 22: {
                memberMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    equipMenu.close();
                    if (memberMenu != null) {
                        memberMenu = null;
                    }
                    screenState = 23;
                }
                repaint();
                return;
            }
            case 23: {
                equipMenu.handleKey(keyCode);
                // Returns to returnState and reopens whichever menu that state owns.
                if (keyCode == -7) {
                    if (equipMenu != null) {
                        equipMenu = null;
                    }
                    buttonImages[1] = null;
                    numberImage = null;
                    System.gc();
                    screenState = returnState;
                    if (screenState == 19) {
                        fightMenu.close();
                        menuOpen = true;
                    }
                    if (screenState == 16) {
                        bagMenu.close();
                    }
                    return;
                }
                // The pound key rebuilds the list from loadEquipIcons.
                if (keyCode == KEY_POUND) {
                    equipMenu.icons = loadEquipIcons();
                    return;
                }
                break;
            }
            case 32: {
                skillMenu.handleKey(keyCode);
                Enemy[] list = foes;
                // With a target chosen, cancel clears it and shows the skill list again; otherwise
                // it goes back to the battle menu.
                if (keyCode == -7) {
                    if (activeUnit != -1) {
                        clearSelection(targetingParty);
                        skillMenu.visible = true;
                        actionDone = false;
                        targetingParty = false;
                        screenState = 32;
                    } else {
                        skillMenu = null;
                        fightMenu.close();
                        menuOpen = true;
                        screenState = 19;
                    }
                    System.gc();
                } else if (isSelectKey(keyCode)
                        && learnedSkills[heroes[activeAllyOrder[0]].kind][skillMenu.getSelected()] >= 0) {
                    effectId = learnedSkills[heroes[activeAllyOrder[0]].kind][skillMenu.getSelected()];
                    if (roleMp[heroes[activeAllyOrder[0]].kind] < getSkillValue(
                            effectId, 2)) {
                        showMessage("法力不足，无法使用此武术！", 1000);
                        phase = 3;
                        skillMenu.close();
                        screenState = 32;
                    } else {
                        keysLocked = true;
                        if (activeUnit == -1) {
                            // Pick the first living target and mark it (or the whole side for area skills).
                            boolean tmpBool = true;
                            int pos = 0;
                            // Wraps around the list until it finds a unit that is not dead, so the
                            // list needs at least one living unit. effectId 0 or 1 switches the
                            // list to heroes.
                            while (tmpBool) {
                                if (effectId <= 1) {
                                    list = heroes;
                                    targetingParty = true;
                                    heroes[activeAllyOrder[0]].hasMarker = false;
                                }
                                if (!list[pos].dead) {
                                    // These ids mark every unit in the list, and all others mark
                                    // only the found unit.
                                    switch (effectId) {
                                        case 1:
                                        case 3:
                                        case 6:
                                        case 7:
                                        case 10:
                                            actionDone = true;
                                            break;
                                        default:
                                            actionDone = false;
                                            break;
                                    }
                                    if (actionDone) {
                                        for (int i = 0; i < list.length; i++) {
                                            list[i].hasMarker = true;
                                        }
                                    } else {
                                        list[pos].hasMarker = true;
                                    }
                                    activeUnit = pos;
                                    tmpBool = false;
                                    continue;
                                }
                                pos++;
                                if (pos > list.length - 1) {
                                    pos = 0;
                                }
                            }
                            skillMenu.visible = false;
                            redraw();
                            keysLocked = false;
                            return;
                        }
                    }
                }
                // targetingParty keeps the cursor on heroes after a skill with id 0 or 1 has
                // chosen that side.
                if (targetingParty) {
                    list = heroes;
                }
                if (!actionDone) {
                    moveCursor(list, keyCode);
                }
                // The second confirm clears the markers, starts state 58, loads the effect images
                // and deducts the cost, so 30 MP with cost 8 leaves 22.
                if (activeUnit != -1 && isSelectKey(keyCode)) {
                    keysLocked = true;
                    for (int i = 0; i < list.length; i++) {
                        list[i].hasMarker = false;
                    }
                    menuOpen = true;
                    screenState = 19;
                    startPhase(58);
                    loadSkillEffect(effectId, targetingParty);
                    roleMp[heroes[activeAllyOrder[0]].kind] -= getSkillValue(
                            effectId, 2);
                    skillMenu = null;
                    fightMenu = null;
                    System.gc();
                    keysLocked = false;
                    return;
                }
                break;
            }
            // Skill view outside battle: -6 moves to the next member and rebuilds the list, -7
            // returns to the bag, and confirm shows the description of the selected skill, if any.
            case 37: {
                skillMenu.handleKey(keyCode);
                if (keyCode == -6) {
                    partyCursor++;
                    if (partyCursor >= party.size()) {
                        partyCursor = 0;
                    }
                    openSkillMenu(partyCursor, 0);
                    return;
                }
                if (keyCode == -7) {
                    skillMenu = null;
                    buttonImages[0] = null;
                    buttonImages[1] = null;
                    System.gc();
                    bagMenu.close();
                    screenState = 16;
                    return;
                }
                if (skillMenu.visible && (keyCode == -5 || keyCode == KEY_NUM5)
                        && learnedSkills[((Enemy) party.elementAt(partyCursor)).kind][skillMenu.getSelected()] >= 0) {
                    showMessage(actionMessages[learnedSkills[((Enemy) party
                            .elementAt(partyCursor)).kind][skillMenu
                            .getSelected()]], 0);
                    return;
                }
                break;
            }
            case 38: {
                confirmMenu.handleKey(keyCode);
                return;
            }
            case 75: {
                optionsMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    optionsMenu = null;
                    System.gc();
                    itemMenu.close();
                    screenState = 18;
                    return;
                }
                break;
            }
            case 101: {
                // Left and right are translated into the up and down codes before the menu sees
                // them.
                if (keyCode == -3)
                    keyCode = -1;
                if (keyCode == -4)
                    keyCode = -2;
                mainMenu.handleKey(keyCode);
                menuChoice = mainMenu.getSelected();
                switch (keyCode) {
                    case -7:
                        screenState = 101;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Choice 1 works only when hasSave is set, and choices 2 and 3 index
                        // helpTexts from 0 and open the help screen in state 102.
                        switch (menuChoice) {
                            case 0:
                                resetGame(false);
                                break;
                            case 1:
                                if (hasSave) {
                                    resetGame(true);
                                }
                                break;
                            case 2:
                            case 3: {
                                String[] lines = wrapText(helpTexts[menuChoice - 2], screenWidth - 10);
                                helpMenu = new Menu(null, lines, 12, 8, 7, 1, screenWidth);
                                helpMenu.visible = false;
                                helpMenu.wrap = false;
                                helpMenu.centered = true;
                                screenState = 102;
                                break;
                            }
                            case 4:
                                GameMidlet.exitApp();
                                break;
                            default:
                                break;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 102: {
                helpMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    helpMenu = null;
                    System.gc();
                    screenState = 101;
                }
                repaint();
                break;
            }
            case 122: {
                choiceMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    choiceMenu = null;
                    screenState = 11;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Any release clears all four flags, so releasing one key also stops a direction held by
     * another.
     */
    public final void keyReleased(int keyCode) {
        dirRight = false;
        dirLeft = false;
        dirDown = false;
        dirUp = false;
    }

    /**
     * The index must be below party.size().
     */
    public final Enemy getPartyMember(int index) {
        return (Enemy) party.elementAt(index);
    }

    /**
     * Fills the five command slots: a valid skill id shows buttonImages[2] at that id, and any
     * other value leaves the slot empty.
     */
    private void refreshCommandImages(int menuIdx) {
        byte kind = getPartyMember(menuIdx).kind;
        for (int i = 0; i < 5; i++) {
            if (equipped[kind][i] >= 0 && equipped[kind][i] < itemCounts.length) {
                commandMenu.icons[i] = buttonImages[2][equipped[kind][i]];
            } else {
                commandMenu.icons[i] = null;
            }
        }
    }

    /**
     * Clamps start to at least -1 and end to at most itemCounts.length, then steps toward end by
     * step and returns true on the first canEquip success. Start 0, end 10 and step 2 try 0,
     * 2, 4, 6 and 8, while start 8, end 2 and step 3 try 8 and 5. Equal bounds try nothing and
     * return false, and the step must be positive for the loop to end.
     */
    private boolean scanEquipment(int id, int extra, int start, int end,
            int step) {
        if (start < -1) {
            start = -1;
        }
        if (end > itemCounts.length) {
            end = itemCounts.length;
        }
        int direction = 1;
        if (start > end) {
            direction = -1;
        }

        if (direction > 0) {
            for (int i = start; i < end; i += step) {
                if (canEquip(id, extra, i)) {
                    return true;
                }
            }
        } else if (direction < 0) {
            for (int i = start; i > end; i -= step) {
                if (canEquip(id, extra, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * Runs menu handling and timed battle logic for a canvas game, with most stats kept in static
     * arrays indexed by a member's roleId rather than by party position. onMenuSelect works out which
     * Menu raised a selection, then changes screenState and opens the next menu. Battle commands lead
     * into startPhase, which sets battlePhase, resets animStage and works out damage and movement
     * offsets in advance. updateBattle is the per-tick step: it fills gauges, queues ready actors,
     * starts enemy turns when no action phase runs, calls runState when the timer is due and spawns
     * skill particles. redraw ends every tick and waits until the repaint has been serviced.
     */

    // Checks whether item id fits the role and slot and is still available, then equips it
    public final boolean canEquip(int role, int slot, int id) {
        // An item slot value of 9 matches any slot.
        if (itemCounts[id] > 0 && getEquipValue(id, roleColumn) == role && (getEquipValue(id, slotColumn) == slot || getEquipValue(id, slotColumn) == 9)) {
            int used = 0;
            // Counts rows that already hold id in column role; with a stock of 2 and two rows
            // holding it, used is 2 and the method returns false.
            for (int i = 0; i < 3; i++) {
                if (equipped[i][role] == id) {
                    used++;
                }
            }
            if (used < itemCounts[id]) {
                equipped[slot][role] = (byte) id;
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the current item's effect, searches for the next candidate in the given direction,
     * then applies whatever ends up in the slot.
     */
    private void cycleEquip(int direction) {
        int kind = commandMenu.getSelected();
        byte role = getPartyMember(partyCursor).kind;
        byte previous = equipped[role][kind];
        applyItemEffect(role, previous, kind, -1);
        if (direction > 0) {
            // Moving forward from the past-the-end sentinel wraps to -1, so the search starts
            // again at id 0.
            if (equipped[role][kind] == itemCounts.length) {
                equipped[role][kind] = -1;
            }
            scanEquipment(kind, role, equipped[role][kind] + 1, itemCounts.length, 1);
        } else {
            // Moving backward from -1 wraps to itemCounts.length, so the search starts at the last
            // id.
            if (equipped[role][kind] == -1) {
                equipped[role][kind] = (byte) itemCounts.length;
            }
            scanEquipment(kind, role, equipped[role][kind] - 1, -1, 1);
        }
        // If the search leaves the same id as before, the slot is parked on the sentinel at the
        // end of the direction travelled.
        if (previous == equipped[role][kind]) {
            if (direction > 0) {
                equipped[role][kind] = -1;
            } else {
                equipped[role][kind] = (byte) itemCounts.length;
            }
        }
        // Applies the new item even when it is a sentinel, which balances the removal done at the
        // start.
        applyItemEffect(role, equipped[role][kind], kind, 1);
    }

    public final Menu createItemMenu() {
        Image[] images = loadEquipIcons();
        Menu menu = new Menu(images, 0, 0, 2, 4);
        menu.itemWidth = 25;
        menu.itemHeight = 25;
        // Shares the itemCounts array itself, so later count changes show up without rebuilding
        // the menu.
        menu.counts = itemCounts;
        menu.framed = false;
        return menu;
    }

    /**
     * Decides what to do by comparing source with each Menu field by identity, so a menu set to
     * null can no longer match.
     */
    public final void onMenuSelect(Object source, int row, int index) {
        if (source == choiceMenu) {
            switch (index) {
                case 0:
                    {
                        choiceMenu = null;
                        screenState = 11;
                        // A stay costs 30 gold; with 20 gold, 20-30 is below zero and only the
                        // message is shown.
                        if (coins - 30 < 0) {
                            showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 2000);
                            break;
                        }
                        coins -= 30;
                        int healed = 0;
                        for (int i = 0; i < party.size(); i++) {
                            byte role = ((Enemy) party.elementAt(i)).kind;
                            // Heals by roleId, so party order does not matter.
                            roleHp[role] = roleMaxHp[role];
                            showMessage("\u5168\u5458\u751f\u547d\u503c\u52a0\u6ee1\uff01", 2000);
                        }
                        break;
                    }
                case 1:
                    choiceMenu = null;
                    screenState = 11;
                    break;
                default:
                    break;
            }
            return;
        }
        if (source == confirmMenu) {
            // Reopens the menu that belongs to the restored state; command menus come back only
            // while no enemy target is chosen.
            if (index == 0) {
                screenState = lastState;
                menuOpen = true;
                confirmMenu = null;
                System.gc();
                if (showingResults) {
                    if (resultMenu != null) {
                        resultMenu.close();
                        return;
                    }
                } else {
                    if (screenState == 32 && activeUnit < 0) {
                        skillMenu.close();
                        return;
                    }
                    if (screenState == 22) {
                        memberMenu.close();
                        return;
                    }
                    if (screenState == 23) {
                        equipMenu.close();
                        return;
                    }
                    if (screenState == 19 && fightMenu != null && activeUnit < 0) {
                        fightMenu.close();
                        return;
                    }
                }
            }
        } else {
            if (source == bagMenu) {
                switch (index) {
                    case 0:
                        {
                            // Loads every sheet before the equip page is built; buttonImages[1]
                            // maps party position to role frame, so member 0 with roleId 2 gets
                            // buttonImages[0][2].
                            avatarImages[0] = imageLoader.loadImage("/role.i");
                            buttonImages[0] = splitImage(avatarImages[0], 16, 15, -1);
                            buttonImages[1] = new Image[party.size()];
                            buttonImages[2] = splitImage(imageLoader.loadImage("/arm.i"), 16, 16, -1);
                            for (int i = 0; i < buttonImages[1].length; i++) {
                                buttonImages[1][i] = buttonImages[0][getPartyMember(i).kind];
                            }
                            avatarImages[1] = imageLoader.loadImage("/mo.i");
                            avatarImages[2] = imageLoader.loadImage("/st.i");
                            avatarImages[3] = imageLoader.loadImage("/p.i");
                            numberImage = imageLoader.loadImage("/num.i");
                            Image[] images = new Image[5];
                            commandMenu = new Menu(images, 0, 0, 5, 1);
                            commandMenu.setPositions(bonusPoints, costTable);
                            commandMenu.framed = false;
                            commandMenu.wrap = true;
                            refreshCommandImages(0);
                            screenState = 20;
                            break;
                        }
                    case 1:
                        {
                            if (!hasEquipment()) {
                                showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
                                break;
                            }
                            // Releases the per-member frames before the item list loads its own
                            // images.
                            if (buttonImages[1] != null) {
                                buttonImages[1] = null;
                                System.gc();
                            }
                            openEquipMenu();
                            break;
                        }
                    case 2:
                        buttonImages[0] = splitImage(imageLoader.loadImage("/role.i"), 16, 15, -1);
                        buttonImages[1] = new Image[party.size()];
                        for (int i = 0; i < buttonImages[1].length; i++) {
                            buttonImages[1][i] = buttonImages[0][getPartyMember(i).kind];
                        }
                        openSkillMenu(0, 0);
                        break;
                    case 3:
                        showMessage(dialog, 0);
                        break;
                    case 4:
                        // Set before opening the system menu so that its entry 0 returns to this
                        // state.
                        returnState = 16;
                        openPauseMenu();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (source == itemMenu) {
                switch (index) {
                    case 0:
                        itemMenu = null;
                        System.gc();
                        if (bagMenu != null) {
                            bagMenu.close();
                        }
                        screenState = returnState;
                        break;
                    case 1:
                        saveGame();
                        itemMenu = null;
                        if (bagMenu != null) {
                            bagMenu = null;
                        }
                        break;
                    case 2:
                        // screenState is set to -1 before the screen opens and the save runs.
                        screenState = -1;
                        changeScreen(1);
                        loadGame(hasSave);
                        break;
                    case 3:
                        optionsMenu = new Menu(null, optionItems, 0, 0, 2, 1, 70);
                        refreshSettingLabels();
                        optionsMenu.layout();
                        screenState = 75;
                        break;
                    case 4:
                        bagMenu = null;
                        System.gc();
                        changeScreen(0);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (source == optionsMenu) {
                // Toggles sound (entry 0) and vibration (entry 1)
                switch (index) {
                    case 0:
                        if (soundFlags[0] == 1) {
                            setVibrationEnabled(false);
                        } else {
                            setVibrationEnabled(true);
                        }
                        refreshSettingLabels();
                        break;
                    case 1:
                        if (soundFlags[1] == 1) {
                            setSoundEnabled(false);
                        } else {
                            setSoundEnabled(true);
                        }
                        refreshSettingLabels();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (source == fightMenu) {
                switch (index) {
                    case 0:
                        // Clears menuOpen before the target or skill list opens.
                        menuOpen = false;
                        selectFirstEnemy();
                        break;
                    case 1:
                        menuOpen = false;
                        openSkillMenu(activeAllyOrder[0], 1);
                        break;
                    case 2:
                        // Records which hero guards before ending the turn, so the bonus applies
                        // to the next hit on that hero.
                        guardingHero = activeAllyOrder[0];
                        dequeueAction();
                        releaseMenus();
                        break;
                    case 3:
                        {
                            if (!hasEquipment()) {
                                showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
                                phase = 3;
                                screenState = 19;
                                break;
                            }
                            menuOpen = false;
                            buttonImages[1] = null;
                            System.gc();
                            openEquipMenu();
                            break;
                        }
                    case 4:
                        // Escape succeeds about half of the time when allowed
                        if (random.nextInt() % 2 == 0 && escapeAllowed) {
                            menuOpen = false;
                            clearBattle();
                            reviveParty();
                            effects.removeAllElements();
                            System.gc();
                            screenState = 11;
                            break;
                        }
                        showMessage("\u64a4\u9000\u5931\u8d25\uff01", 1000);
                        // A failed escape still ends the hero's turn and returns to battle state
                        // 19.
                        phase = 3;
                        dequeueAction();
                        releaseMenus();
                        screenState = 19;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (source == equipMenu) {
                // Maps the selected icon to an item id through equipItemIds, where -1 marks a slot
                // that has been used up.
                if (equipItemIds[equipMenu.getSelected()] >= 0 && itemCounts[equipItemIds[equipMenu.getSelected()]] > 0) {
                    // Items whose column 1 value is 8 do nothing from this menu.
                    if (getEquipValue(equipItemIds[equipMenu.getSelected()], 1) == 8) {
                        return;
                    }
                    labels = new String[party.size()];
                    for (int i = 0; i < party.size(); i++) {
                        Enemy member = (Enemy) party.elementAt(i);
                        labels[i] = member.name;
                    }
                    memberMenu = new Menu(null, labels, 54, 54, party.size(), 1, 63);
                    memberMenu.itemHeight = 20;
                    memberMenu.layout();
                    screenState = 22;
                    return;
                }
            } else if (source == memberMenu) {
                // Column 1 values 5, 6 and 7 restore hp, mp or both on the chosen member.
                byte item = equipItemIds[equipMenu.getSelected()];
                int target = memberMenu.getSelected();
                if (item >= 0 && getEquipValue(item, 1) >= 5 && getEquipValue(item, 1) <= 7) {
                    if (getEquipValue(item, 1) == 5) {
                        useItem(target, item, 0);
                    } else if (getEquipValue(item, 1) == 6) {
                        useItem(target, item, 1);
                    } else if (getEquipValue(item, 1) == 7) {
                        useItem(target, item, 0);
                        useItem(target, item, 1);
                    }
                    // When the last copy is used, the slot is set to -1 and its icon removed, so
                    // the check above skips it later.
                    if (--itemCounts[item] <= 0) {
                        itemCounts[item] = 0;
                        equipItemIds[equipMenu.getSelected()] = -1;
                        equipMenu.icons[equipMenu.getSelected()] = null;
                        equipMenu.counts = itemCounts;
                    }
                }
                if (memberMenu != null) {
                    memberMenu = null;
                    System.gc();
                }
                // Goes back to the item list after each use so several items can be used in a row.
                equipMenu.close();
                screenState = 23;
            }
        }
    }

    // Restores hp (kind 0) or mp (kind 1) of a party member, capped at the maximum
    public final void useItem(int memberIndex, int item, int kind) {
        // Amounts come from item columns 5 (hp) and 6 (mp); hp 80 of 100 plus 30 gives 110, which
        // is capped to 100.
        byte role = ((Enemy) party.elementAt(memberIndex)).kind;
        if (kind == 0) {
            roleHp[role] += getEquipValue(item, 5);
            if (roleHp[role] > roleMaxHp[role]) {
                roleHp[role] = roleMaxHp[role];
                return;
            }
        } else {
            roleMp[role] += getEquipValue(item, 6);
            if (roleMp[role] > roleMaxMp[role]) {
                roleMp[role] = roleMaxMp[role];
            }
        }
    }

    // Mode 1: damage dealt by an enemy to a hero; otherwise damage dealt by a hero
    public final void calcDamage(int mode) {
        if (mode == 1) {
            // Defense is scaled by a random 95 to 100 percent; defense 40 with a roll of 97 gives
            // 38, and guarding adds 38/4=9 for 47.
            heroDefense = roleDefense[heroes[targetHero].kind] * (95 + Math.abs(random.nextInt()) % 6) / 100;
            if (targetHero == guardingHero) {
                heroDefense += heroDefense / 4;
            }
            // Against attack 60 with a roll of 100, 60-47 gives 13 damage.
            foeAttack = foes[activeEnemyOrder[0]].attackStat * (100 + Math.abs(random.nextInt()) % 2) / 100;
            heroDamage = foeAttack - heroDefense;
            if (heroDamage <= 0) {
                // Hits that would do zero or less still deal 10 to 19.
                heroDamage = Math.abs(random.nextInt() % 10) + 10;
            }
            // The guard bonus is used up by one enemy attack, whether or not it hit the guarding
            // hero.
            guardingHero = -1;
            return;
        }
        if (casting) {
            // A skill takes its damage from getSkillValue and ignores attack and defense.
            allyDamage = getSkillValue(effectId, 3);
            return;
        }
        // Hero attack is scaled by 100 to 105 percent and enemy defense by 95 to 100 percent
        // before subtracting.
        heroAttack = roleAttack[heroes[activeAllyOrder[0]].kind] * (100 + Math.abs(random.nextInt()) % 6) / 100;
        foeDefense = foes[activeUnit].defenseStat * (95 + Math.abs(random.nextInt()) % 6) / 100;
        allyDamage = heroAttack - foeDefense;
        if (allyDamage <= 0) {
            allyDamage = Math.abs(random.nextInt() % 10) + 10;
        }
    }

    /**
     * Works out damage first, then replaces effectImages with a new array sized for this skill's
     * animation.
     */
    public final void loadSkillEffect(int skill, boolean isSkill) {
        if (isSkill) {
            allyDamage = getSkillValue(skill, 3);
        } else {
            calcDamage(0);
        }
        switch (skill) {
            case 0:
                effectImages = new Image[2];
                effectImages[0] = imageLoader.loadImage("/mg01.i");
                effectImages[1] = imageLoader.loadImage("/mg02.i");
                return;
            case 1:
                effectImages = new Image[3];
                effectImages[0] = imageLoader.loadImage("/mg00.i");
                effectImages[1] = imageLoader.loadImage("/mg01.i");
                effectImages[2] = imageLoader.loadImage("/mg02.i");
                return;
            case 2:
                effectImages = new Image[1];
                effectImages[0] = imageLoader.loadImage("/mg3.i");
                return;
            case 3:
                effectImages = new Image[2];
                effectImages[0] = imageLoader.loadImage("/mg41.i");
                // When no skill is being cast, the image is drawn through drawImageAlpha into a
                // new blank image of the same size.
                if (casting) {
                    effectImages[1] = imageLoader.loadImage("/mg42.i");
                } else {
                    Image image = imageLoader.loadImage("/mg42.i");
                    effectImages[1] = DirectUtils.createImage(image.getWidth(), image.getHeight(), 0);
                    Graphics graphics = effectImages[1].getGraphics();
                    drawImageAlpha(graphics, image, 0, 0, 2);
                    System.gc();
                }
                return;
            case 4:
                effectImages = new Image[3];
                effectImages[0] = imageLoader.loadImage("/mg01.i");
                effectImages[1] = loadPackImage(imageLoader, "/mgh2.i", null);
                effectImages[2] = imageLoader.loadImage("/mgh2.i");
                return;
            case 5:
                effectImages = new Image[1];
                effectImages[0] = imageLoader.loadImage("/mg6.i");
                return;
            case 6:
                effectImages = new Image[2];
                effectImages[0] = imageLoader.loadImage("/mg7.i");
                effectImages[1] = imageLoader.loadImage("/mg71.i");
                // Sets twelve x steps of 6 pixels to go with the twelve y points below.
                for (int i = 0; i < trailX.length; i++) {
                    trailX[i] = 6 * i;
                }
                trailY = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
                return;
            case 7:
                effectImages = new Image[2];
                effectImages[0] = loadPackImage(imageLoader, "/mgh2.i", null);
                effectImages[1] = imageLoader.loadImage("/mgh2.i");
                return;
            case 8:
                effectImages = new Image[2];
                effectImages[0] = loadPackImage(imageLoader, "/mgh2.i", null);
                effectImages[1] = imageLoader.loadImage("/mgh2.i");
                return;
            case 9:
                effectImages = new Image[1];
                effectImages[0] = imageLoader.loadImage("/mg9.i");
                return;
            case 10:
                effectImages = new Image[2];
                if (casting) {
                    effectImages[0] = imageLoader.loadImage("/mg81.i");
                    effectImages[1] = imageLoader.loadImage("/mg82.i");
                } else {
                    // When no skill is being cast, both images are drawn into new blank images
                    // through flipHorizontal.
                    Image image = imageLoader.loadImage("/mg81.i");
                    effectImages[0] = DirectUtils.createImage(image.getWidth(), image.getHeight(), 0);
                    drawImageAlpha(effectImages[0].getGraphics(), imageLoader.loadImage("/mg81.i"), 0, 0, flipHorizontal);
                    Image image1 = imageLoader.loadImage("/mg82.i");
                    effectImages[1] = DirectUtils.createImage(image1.getWidth(), image1.getHeight(), 0);
                    drawImageAlpha(effectImages[1].getGraphics(), imageLoader.loadImage("/mg82.i"), 0, 0, flipHorizontal);
                }
                return;
            case 11:
                effectImages = new Image[1];
                effectImages[0] = imageLoader.loadImage("/mg11.i");
                return;
            case 12:
                effectImages = new Image[1];
                effectImages[0] = imageLoader.loadImage("/mg12.i");
                break;
            default:
                break;
        }
    }

    public final void startPhase(int phase) {
        // Repaints before the phase changes, so the last frame of the old phase stays on screen.
        redraw();
        battlePhase = phase;
        animStage = 0;
        menuOpen = true;
        switch (phase) {
            case 52:
                actionDone = false;
                heroAttacking = true;
                calcDamage(0);
                // The hero starts at its slot offset; the delta is the offset difference to the
                // target enemy's slot.
                moveFromX = slotOffsetX[activeAllyOrder[0]];
                moveFromY = slotOffsetY[activeAllyOrder[0]];
                moveDeltaX = slotOffsetX[activeAllyOrder[0]] - slotOffsetX[activeUnit];
                moveDeltaY = slotOffsetY[activeAllyOrder[0]] - slotOffsetY[activeUnit];
                return;
            case 53:
                foesHit = true;
                vibrate();
                return;
            case 54:
                foesHit = false;
                heroAttacking = false;
                releaseMenus();
                // Clears hero action flags so the enemy turn starts from idle heroes.
                for (int i = 0; i < heroes.length; i++) {
                    heroes[i].hasMarker = false;
                }
                screenState = 19;
                foeAttacking = true;
                // Enemy picks a random living hero from the target list
                targetHero = alivePlayers[Math.abs(random.nextInt() % alivePlayers[0]) + 1];
                calcDamage(1);
                moveFromX = slotOffsetX[activeEnemyOrder[0]];
                moveFromY = slotOffsetY[activeEnemyOrder[0]];
                // Here the delta runs from the acting enemy's slot to the target hero's slot.
                moveDeltaX = slotOffsetX[targetHero] - slotOffsetX[activeEnemyOrder[0]];
                moveDeltaY = slotOffsetY[targetHero] - slotOffsetY[activeEnemyOrder[0]];
                return;
            case 55:
                heroesHit = true;
                vibrate();
                break;
            case 58:
                casting = true;
                // The cast starts 5 pixels above the hero's slot position.
                moveFromX = heroBaseX + slotOffsetX[activeAllyOrder[0]];
                moveFromY = heroBaseY - 5 + slotOffsetY[activeAllyOrder[0]];
                moveDeltaX = slotOffsetX[activeAllyOrder[0]] - slotOffsetX[activeUnit];
                moveDeltaY = slotOffsetY[activeAllyOrder[0]] - slotOffsetY[activeUnit];
                return;
            default:
                break;
        }
    }

    public final void redraw() {
        repaint();
        serviceRepaints();
    }

    public final boolean isIdle() {
        // Any phase other than 52 to 55, 57 (leaving the battle) or 58 counts as idle, including 51.
        if (battlePhase != 53 && battlePhase != 52 && battlePhase != 58 && battlePhase != 54 && battlePhase != 55 && battlePhase != 57) {
            return true;
        }
        return false;
    }

    public final void updateBattle() {
        // Fill the action gauges and queue heroes whose gauge is full
        for (int i = 0; i < heroes.length; i++) {
            Enemy hero = heroes[i];
            byte role = hero.kind;
            if (!hero.dead && gauges[role] < gaugeMax[role]) {
                gauges[role] += chargeRate[role];
                if (gauges[role] >= gaugeMax[role]) {
                    gauges[role] = gaugeMax[role];
                    // Pre-increment means the first hero to become ready goes into slot 0, since
                    // the tail starts at -1.
                    activeAllyOrder[++activeCount] = i;
                }
            }
        }
        // An automatic command runs only while no action phase is active, and its flag is cleared
        // so it fires once.
        if (activeAllyOrder[0] >= 0 && awaitingMenu[heroes[activeAllyOrder[0]].kind] && isIdle()) {
            awaitingMenu[heroes[activeAllyOrder[0]].kind] = false;
            heroes[activeAllyOrder[0]].hasMarker = true;
            initFightMenu();
        }
        for (int i = 0; i < foes.length; i++) {
            Enemy enemy = foes[i];
            if (!enemy.dead && foeGauges[i] < enemy.gaugeLimit) {
                foeGauges[i] += enemy.gaugeRate;
                if (foeGauges[i] >= enemy.gaugeLimit) {
                    foeGauges[i] = enemy.gaugeLimit;
                    activeEnemyOrder[++activeEnemyCount] = i;
                }
            }
        }
        // An enemy turn starts only when one is queued and no phase is running, and any pending
        // hero target is cleared first.
        if (activeEnemyCount >= 0 && isIdle()) {
            if (this.activeUnit != -1) {
                clearSelection(targetingParty);
            }
            startPhase(54);
        }
        // Phases end on fixed tick counts: phase 52 calls setAction at tick 5 and finishes at tick
        // 9, while phase 54 finishes at tick 12.
        animStage++;
        switch (battlePhase) {
            case 51:
                runState(51);
                break;
            case 52:
                if (animStage == 5) {
                    heroes[activeAllyOrder[0]].loadEffect(0, 600);
                }
                if (animStage > 8) {
                    runState(52);
                }
                break;
            case 53:
                if (animStage == 3) {
                    runState(53);
                }
                break;
            case 54:
                if (animStage > 11) {
                    runState(54);
                }
                break;
            case 55:
                if (animStage == 3) {
                    runState(55);
                }
                break;
            case 57:
                runState(57);
                break;
            default:
                break;
        }
        if (casting) {
            switch (effectId) {
                case 10:
                    {
                        // Skill 10 adds ten particles every tick at random x from 0 to 127 and y
                        // -20, then finishes after tick 15.
                        if (animStage > 15) {
                            runState(58);
                            break;
                        }
                        int spawnX = 0;
                        int spawnY = 0;
                        ParticleEffect particles = new ParticleEffect(effectImages, 10);
                        for (int i = 0; i < 10; i++) {
                            particles.setParticle(i, Math.abs(random.nextInt() % screenWidth), -20, -15, 15, 15);
                        }
                        effects.addElement(particles);
                        break;
                    }
                case 11:
                    {
                        if (animStage > 15) {
                            runState(58);
                            break;
                        }
                        int spawnX = 0;
                        int originX = this.foeBaseX;
                        int spawnY = 0;
                        int target = this.activeUnit;
                        // Skill 11 adds five particles each tick around the target enemy's slot
                        // until tick 16.
                        ParticleEffect particles = new ParticleEffect(effectImages[0], 5);
                        for (int i = 0; i < 5; i++) {
                            particles.setParticle(i, originX + slotOffsetX[target] + Math.abs(random.nextInt() % 25),
                                    originX + slotOffsetY[target] + Math.abs(random.nextInt() % 20), 0, -10, 10);
                        }
                        effects.addElement(particles);
                        break;
                    }
                case 12:
                    // Skill 12 spawns one burst of twenty particles from the caster's slot on the
                    // first tick, then finishes after tick 10.
                    if (animStage == 1) {
                        int spawnX = 0;
                        ParticleEffect particles = new ParticleEffect(effectImages[0], 20);
                        int originX = this.heroBaseX;
                        int originY = this.heroBaseY;
                        int caster = activeAllyOrder[0];
                        int spawnY = 0;
                        for (int i = 0; i < 20; i++) {
                            particles.setParticle(i, originX + slotOffsetX[caster], originY + slotOffsetY[caster], -1 * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);
                        }
                        effects.addElement(particles);
                    }
                    if (animStage > 10) {
                        runState(58);
                    }
                    break;
                default:
                    break;
            }
        }
        // Repaints every tick so gauge and particle changes show up right away.
        redraw();
    }

    /*
     * Resolves battle turns and draws the scrolling tile map for a canvas game. runState is driven by
     * numbered states: it applies a hero's heal or damage, applies an enemy hit, tallies rewards, and
     * finally leaves battle and runs the follow-up script or event. Battle bookkeeping is held in
     * shared arrays: turn queues (activeAllyOrder/activeEnemyOrder, last valid index in the matching *QueueEnd)
     * and alive lists whose element 0 is the live count. For the map, mapBufferImage holds a tile-aligned
     * picture of the visible cells. redrawMap fills it once, updateMapBuffer shifts it one tile and
     * repaints only the newly exposed edge, and drawMap blits it at the sub-tile camera offset.
     */

    /**
     * Executes the step for a numbered battle state, sometimes chaining into another state via
     * startPhase or by calling itself with 60. The final System.gc() runs on every path except
     * the early returns taken when one side is wiped out.
     */
    public final void runState(int state) {
        battlePhase = -1;
        // animStage restarts with each state change unless casting is still set.
        if (!casting) {
            animStage = 0;
        }
        switch (state) {
            case 51:
                keysLocked = false;
                break;
            case 52:
                // Clears the acting hero's animation; the action itself is applied only when the
                // state moves on to 53.
                heroAttacking = false;
                heroes[activeAllyOrder[0]].effectImage = null;
                heroes[activeAllyOrder[0]].hasEffect = false;
                if (!casting) {
                    startPhase(53);
                }
                break;
            case 53:
                {
                    // apply the hero's action: heal the party or damage the enemies
                    foesHit = false;
                    skillHit = false;
                    // The skill path (state 58) reaches 53 with this already false, so it is reset
                    // here for the plain attack path too.
                    if (casting) {
                        casting = false;
                    }
                    int enemyKilled = 0;
                    Enemy[] targets = foes;
                    // Saved before the loop because a multi-target attack overwrites
                    // this.activeUnit with each enemy it hits; the check after the loop reads
                    // this saved value.
                    int target = this.activeUnit;
                    if (targetingParty) {
                        targets = heroes;
                        // With a nonzero effectId every living hero is healed; with effectId
                        // 0 the first living hero found redirects the loop to activeUnit, heals
                        // only that one and breaks.
                        for (int index = 0; index < heroes.length; index++) {
                            if (!heroes[index].dead) {
                                if (effectId == 0) {
                                    index = this.activeUnit;
                                }
                                byte slot = heroes[index].kind;
                                roleHp[slot] += allyDamage;
                                // HP is capped at the slot's maximum, e.g. 80 of 100 healed by 30
                                // gives 110, stored as 100.
                                if (roleHp[slot] > roleMaxHp[slot]) {
                                    roleHp[slot] = roleMaxHp[slot];
                                }
                                if (effectId == 0) {
                                    break;
                                }
                            }
                        }
                    } else {
                        // Without actionDone the damage goes to this.activeUnit and the loop breaks
                        // at the first living enemy it reaches; with actionDone each living enemy in
                        // turn becomes the target.
                        for (int index = 0; index < foes.length; index++) {
                            if (!foes[index].dead) {
                                if (actionDone) {
                                    this.activeUnit = index;
                                }
                                foes[this.activeUnit].hp -= allyDamage;
                                if (foes[this.activeUnit].hp <= 0) {
                                    foes[this.activeUnit].dead = true;
                                    // aliveEnemies[0] is the live count, so it drops before the list
                                    // entry is removed below.
                                    aliveEnemies[0]--;
                                    // On the last kill the effect is spawned and the result state
                                    // 60 runs at once; returning here skips the queue and
                                    // alive-list cleanup as well as the hero-queue advance below.
                                    if (aliveEnemies[0] <= 0) {
                                        spawnParticles(foeBaseX + slotOffsetX[this.activeUnit] + foes[this.activeUnit].frameWidth / 2,
                                                foeBaseY + slotOffsetY[this.activeUnit] + foes[this.activeUnit].frameHeight / 2,
                                                40, 20, true);
                                        runState(60);
                                        return;
                                    }
                                    // Removes the dead enemy from the turn queue by shifting later
                                    // entries left, e.g. [2,0,1] with end 2 and target 0 becomes
                                    // [2,1,-1] with end 1.
                                    int queuePos = -1;
                                    for (int pos = 0; pos <= activeEnemyCount; pos++) {
                                        if (activeEnemyOrder[pos] == this.activeUnit) {
                                            queuePos = pos;
                                            break;
                                        }
                                    }
                                    if (queuePos >= 0) {
                                        for (int pos = queuePos; pos < activeEnemyCount; pos++) {
                                            activeEnemyOrder[pos] = activeEnemyOrder[pos + 1];
                                        }
                                        activeEnemyOrder[activeEnemyCount] = -1;
                                        activeEnemyCount--;
                                    }
                                    spawnParticles(foeBaseX + slotOffsetX[this.activeUnit] + foes[this.activeUnit].frameWidth / 2,
                                            foeBaseY + slotOffsetY[this.activeUnit] + foes[this.activeUnit].frameHeight / 2, 40,
                                            20, true);
                                    int alivePos = -1;
                                    // The count was already decremented, so count + 1 still covers
                                    // every old entry. For example [3,0,1,2] with target 1 becomes
                                    // count 2, the entry found at position 2 is overwritten by its
                                    // neighbour, and the old tail is set to -1, giving [2,0,2,-1].
                                    for (int pos = 1; pos <= aliveEnemies[0] + 1; pos++) {
                                        if (aliveEnemies[pos] == this.activeUnit) {
                                            alivePos = pos;
                                            break;
                                        }
                                    }
                                    if (alivePos >= 0) {
                                        for (int pos = alivePos; pos < aliveEnemies[0] + 1; pos++) {
                                            aliveEnemies[pos] = aliveEnemies[pos + 1];
                                        }
                                    }
                                    aliveEnemies[aliveEnemies[0] + 1] = -1;
                                    // Marks that a kill happened, so the hero still leaves the
                                    // queue even though the saved target's HP is now zero or less.
                                    enemyKilled = 1;
                                }
                                if (!actionDone) {
                                    break;
                                }
                            }
                        }
                    }
                    if (targets[target].hp > 0 || enemyKilled != 0) {
                        // Dequeues the acting hero: clears its acting flag, resets its slot's turn
                        // timer and shifts the queue left.
                        heroes[activeAllyOrder[0]].hasMarker = false;
                        gauges[heroes[activeAllyOrder[0]].kind] = 0;
                        for (int pos = 0; pos < activeCount; pos++) {
                            activeAllyOrder[pos] = activeAllyOrder[pos + 1];
                        }
                        activeAllyOrder[activeCount] = -1;
                    }
                    activeCount--;
                    this.activeUnit = -1;
                    // Only living heroes are marked ready again; the dead keep whatever value they
                    // had.
                    for (int index = 0; index < heroes.length; index++) {
                        if (!heroes[index].dead) {
                            awaitingMenu[heroes[index].kind] = true;
                        }
                    }
                    targetingParty = false;
                    keysLocked = false;
                    break;
                }
            case 54:
                // Entered when an enemy's attack animation ends; memory is collected before moving
                // on to apply the hit in state 55.
                System.gc();
                foeAttacking = false;
                startPhase(55);
                break;
            case 55:
                {
                    // apply the enemy's attack to the targeted hero
                    if (foes[activeEnemyOrder[0]].shake < 0) {
                        // A negative shake offset left by the animation is pulled back to zero.
                        foes[activeEnemyOrder[0]].shake = 0;
                    }
                    heroesHit = false;
                    byte slot = heroes[targetHero].kind;
                    // Damage is taken from the slot's HP; death is triggered only when this drives
                    // HP below zero, after which the value is clamped to zero.
                    roleHp[slot] -= heroDamage;
                    int heroKilled = 0;
                    if (roleHp[slot] < 0) {
                        roleHp[slot] = 0;
                        heroes[targetHero].dead = true;
                        alivePlayers[0]--;
                        // keysLocked is raised around releaseMenus so nothing else proceeds while the
                        // menu references are dropped.
                        keysLocked = true;
                        releaseMenus();
                        keysLocked = false;
                        // When no heroes remain the count is clamped to zero and the result state
                        // runs at once, skipping the queue removal below.
                        if (alivePlayers[0] <= 0) {
                            alivePlayers[0] = 0;
                            runState(60);
                            return;
                        }
                        // The dead hero is removed from activeAllyOrder and alivePlayers the same way a
                        // dead enemy is removed in state 53: the queue is shifted left, and the
                        // alive list is searched over count + 1 entries because the count was
                        // already lowered.
                        int queuePos = -1;
                        for (int pos = 0; pos <= activeCount; pos++) {
                            if (activeAllyOrder[pos] == targetHero) {
                                queuePos = pos;
                                break;
                            }
                        }
                        if (queuePos >= 0) {
                            for (int pos = queuePos; pos < activeCount; pos++) {
                                activeAllyOrder[pos] = activeAllyOrder[pos + 1];
                            }
                            activeAllyOrder[activeCount] = -1;
                            activeCount--;
                        }
                        int alivePos = -1;
                        for (int pos = 1; pos <= alivePlayers[0] + 1; pos++) {
                            if (alivePlayers[pos] == targetHero) {
                                alivePos = pos;
                                break;
                            }
                        }
                        if (alivePos >= 0) {
                            for (int pos = alivePos; pos < alivePlayers[0] + 1; pos++) {
                                alivePlayers[pos] = alivePlayers[pos + 1];
                            }
                        }
                        alivePlayers[alivePlayers[0] + 1] = -1;
                        heroKilled = 1;
                    }
                    if (roleHp[slot] >= 0 || heroKilled != 0) {
                        // Dequeues the enemy at the head of activeEnemyOrder after its attack and resets
                        // its turn timer.
                        foes[activeEnemyOrder[0]].hasMarker = false;
                        foeGauges[activeEnemyOrder[0]] = 0;
                        for (int pos = 0; pos < activeEnemyCount; pos++) {
                            activeEnemyOrder[pos] = activeEnemyOrder[pos + 1];
                        }
                        activeEnemyOrder[activeEnemyCount] = -1;
                        activeEnemyCount--;
                    }
                    for (int index = 0; index < heroes.length; index++) {
                        if (!heroes[index].dead) {
                            awaitingMenu[heroes[index].kind] = true;
                        }
                    }
                    targetHero = -1;
                    keysLocked = false;
                    break;
                }
            case 57:
                // victory is forced to true here after state 60 has already shown a defeat result;
                // the party-alive check below decides which path runs.
                won = true;
                escapeAllowed = true;
                effects.removeAllElements();
                if (alivePlayers[0] > 0) {
                    // A negative focusIndex or an actor without a script falls through to
                    // removeSpriteById; an actor with a script runs it only if scriptedFight was set.
                    if (focusIndex >= 0 && findSpriteById(focusIndex).note != null) {
                        if (this.scriptedFight) {
                            loadScript(resourceLoader, findSpriteById(focusIndex).note);
                        }
                    } else {
                        removeSpriteById(focusIndex);
                    }
                    this.scriptedFight = false;
                    screenState = 11;
                } else {
                    // With no living heroes the ending script is loaded through imageLoader
                    // instead of any event.
                    loadScript(imageLoader, "/end.s");
                }
                // clearBattle nulls heroes and enemies, so nothing in this state may touch them
                // after this call; reviveParty then restores the party through party
                // instead.
                clearBattle();
                reviveParty();
                stepCount = 0;
                screenState = 11;
                keysLocked = false;
                // the battle clock stops with the battle, as on the escape path
                menuOpen = false;
                break;
            case 58:
                casting = false;
                // The skill path drops its three images before applying the action, so state 53
                // sees skillHit set and casting already cleared.
                skillHit = true;
                for (int index = 0; index < effectImages.length; index++) {
                    effectImages[index] = null;
                }
                System.gc();
                startPhase(53);
                break;
            case 60:
                // battle over: hand out rewards and experience
                keysLocked = true;
                menuOpen = false;
                showingResults = true;
                if (alivePlayers[0] > 0) {
                    int totalExp = 0;
                    for (int index = 0; index < foes.length; index++) {
                        totalExp += foes[index].expReward;
                    }
                    // Experience is the enemies' total scaled by a random 95 to 100 percent and
                    // divided by 3, and each hero gets that amount whatever the party size. For
                    // example a total of 90 with factor 97 gives 90*97/100 = 87, then 87/3 = 29
                    // each.
                    int gainedExp = totalExp * (95 + Math.abs(random.nextInt()) % 6) / 100 / 3;
                    rewardLines = new String[party.size() + 1];
                    // About one battle in three pays a fixed 10 gold through addCoins with a fixed
                    // reward line; otherwise an item is given.
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        int goldBase = 0;
                        for (int index = 0; index < heroes.length; index++) {
                            goldBase = heroes[index].expReward / 2;
                        }
                        if (goldBase / 6 <= 0) {
                            goldBase = 6;
                        }
                        Math.abs(random.nextInt() % (goldBase / 6));
                        addCoins(10, false);
                        rewardLines[0] = "\u5f97\u5230\u91d1\u5e01\uff1a10";
                    } else {
                        // The random index covers 0 to length-3, but in two cases out of three it
                        // is replaced by one of items 21 to 26, so itemCounts must have at least
                        // 27 entries.
                        int item = Math.abs(random.nextInt() % (itemCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1) {
                            item = 21 + Math.abs(random.nextInt() % 6);
                        }
                        itemCounts[item]++;
                        rewardLines[0] = new StringBuffer().append("\u5f97\u5230\uff1a").append(itemNames[item]).toString();
                    }
                    if (heroes.length == 1) {
                        rewardLines[1] = new StringBuffer().append("\u7ecf\u9a8c\uff1a+").append(gainedExp).toString();
                    } else {
                        for (int index = 0; index < heroes.length; index++) {
                            rewardLines[index + 1] = new StringBuffer().append(heroes[index].name).append(" ").append("\u7ecf\u9a8c\uff1a")
                                    .append("+").append(gainedExp).toString();
                        }
                    }
                    Vector vector = new Vector<>();
                    for (int index = 0; index < heroes.length; index++) {
                        byte slot = heroes[index].kind;
                        experience[slot] = experience[slot] + gainedExp;
                        int oldLevel = levels[slot];
                        // upgradeAttribute is called at most once per battle even if the gained experience
                        // passes several thresholds; a level-up is detected by comparing the saved
                        // oldLevel with the new level.
                        if (experience[slot] >= getUpgradeCost(slot)) {
                            upgradeAttribute(slot);
                        }
                        String s = "";
                        if (oldLevel < levels[slot]) {
                            if (heroes.length > 1) {
                                s = new StringBuffer().append(heroes[index].name).append(" ").toString();
                            }
                            vector.addElement(new StringBuffer().append(s).append("\u5347\u7ea7\u81f3\uff1a")
                                    .append(levels[slot]).toString());
                        }
                    }
                    // The results wait 10 before they are dismissed, or 20 when level-up lines
                    // also have to be shown.
                    resultCountdown = 10;
                    if (vector.size() > 0) {
                        levelUpLines = new String[vector.size()];
                        for (int index = 0; index < vector.size(); index++) {
                            levelUpLines[index] = (String) vector.elementAt(index);
                        }
                        resultCountdown = 20;
                    }
                } else {
                    // On defeat no rewards are built, so rewardLines and levelUpLines keep
                    // whatever they held before.
                    won = false;
                    resultCountdown = 10;
                }
                keysLocked = false;
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Runs after every battle: it clears the dead flag on each party member and lifts any HP at or
     * below zero to 1, so nobody leaves the fight with empty HP.
     */
    public final void reviveParty() {
        for (int index = 0; index < party.size(); index++) {
            ((Enemy) party.elementAt(index)).dead = false;
            byte slot = ((Enemy) party.elementAt(index)).kind;
            if (roleHp[slot] <= 0) {
                roleHp[slot] = 1;
            }
        }
    }

    /**
     * Drops fightMenu to skillMenu so their menus can be collected; resultMenu is left alone here and is
     * cleared only by clearBattle.
     */
    public final void releaseMenus() {
        skillMenu = null;
        equipMenu = null;
        memberMenu = null;
        fightMenu = null;
        System.gc();
    }

    /**
     * Releases each enemy's resources and nulls all per-battle arrays and references. Every
     * runState case except 51 reads these, so battle states must not run again until they are
     * assigned anew.
     */
    public final void clearBattle() {
        stepCount = 0;
        for (int index = 0; index < foes.length; index++) {
            releaseImage(foes[index].spritePath);
        }
        showingResults = false;
        pendingAction = 0;
        resultMenu = null;
        fightMenu = null;
        skillMenu = null;
        gaugeImage = null;
        activeAllyOrder = null;
        activeEnemyOrder = null;
        alivePlayers = null;
        aliveEnemies = null;
        awaitingMenu = null;
        levelUpLines = null;
        // Counters go back to their idle values (-1), matching the field defaults used by the
        // queue code.
        guardingHero = -1;
        activeCount = -1;
        activeEnemyCount = -1;
        activeUnit = -1;
        targetHero = -1;
        foes = null;
        heroes = null;
        System.gc();
    }

    // diagonal movement when two direction keys are held
    public final void handleDiagonalKeys() {
        if (dirUp && dirLeft) {
            movePlayer(5);
            return;
        }
        if (dirUp && dirRight) {
            movePlayer(6);
            return;
        }
        if (dirDown && dirLeft) {
            movePlayer(7);
            return;
        }
        if (dirDown && dirRight) {
            movePlayer(8);
        }
    }

    /**
     * mapBufferImage starts at a tile boundary, so only the sub-tile remainder of the camera is
     * applied. For cameraX -50 with 16-pixel tiles, -50/16 truncates to -3, times 16 gives -48,
     * its absolute value is 48, and the buffer is drawn at x -2.
     */
    public final void drawMap(Graphics graphics) {
        int x = cameraX + Math.abs(cameraX / tileWidth * tileWidth);
        int y = cameraY + Math.abs(cameraY / tileHeight * tileHeight);
        drawSpriteImage(graphics, mapBufferImage, x, y);
    }

    /**
     * Repaints every visible cell from scratch; the whole buffer is cleared first because off-map
     * cells are skipped by drawTile. It records the origin that updateMapBuffer compares against.
     */
    public final void redrawMap() {
        Graphics graphics;
        (graphics = mapBufferImage.getGraphics()).setColor(colorBlack);
        graphics.fillRect(0, 0, mapBufferImage.getWidth(), mapBufferImage.getHeight());
        int startCol = getColumnOffset();
        int startRow = getRowOffset();
        int cols = getColumnCount();
        int rows = getRowCount();
        for (int row = startRow; row < startRow + rows; row++) {
            for (int col = startCol; col < startCol + cols; col++) {
                drawTile(graphics, col, row, startCol, startRow);
            }
        }
        bufferCol = startCol;
        bufferRow = startRow;
    }

    // scrolls the map buffer and redraws only the tiles that came into view
    public final void updateMapBuffer() {
        // The first call must paint everything, because the incremental path assumes the buffer
        // already holds the previous view.
        if (active) {
            redrawMap();
            active = false;
            return;
        }
        int startCol = getColumnOffset();
        int startRow = getRowOffset();
        int cols = getColumnCount();
        int rows = getRowCount();
        if (bufferCol != startCol || bufferRow != startRow) {
            int lastRowIndex = startRow + rows - 1;
            int lastColIndex = startCol + cols - 1;
            Graphics graphics = mapBufferImage.getGraphics();
            Graphics scrollGraphics;
            (scrollGraphics = stripImage.getGraphics()).setColor(colorBlack);
            // When both the column and row offsets changed, the buffer is moved one tile in each
            // direction and the exposed column and row are repainted. The corner cell is drawn by
            // the column loop, so each row loop skips it.
            if (bufferCol != startCol && bufferRow != startRow) {
                if (bufferCol > startCol && bufferRow > startRow) {
                    // Moving right or down copies horizontal strips through stripImage from the
                    // bottom strip upward, so each strip lands on a region whose own pixels have
                    // already been moved.
                    for (int row = this.viewRows - 1; row >= 0; row--) {
                        scrollGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                        drawSpriteImage(scrollGraphics, mapBufferImage, 0, -row * tileHeight);
                        drawSpriteImage(graphics, stripImage, tileWidth, (row + 1) * tileHeight);
                    }
                    for (int row = startRow; row < startRow + rows; row++) {
                        drawTile(graphics, startCol, row, startCol, startRow);
                    }
                    for (int col = startCol + 1; col < startCol + cols; col++) {
                        drawTile(graphics, col, startRow, startCol, startRow);
                    }
                } else if (bufferCol < startCol && bufferRow > startRow) {
                    for (int row = this.viewRows - 1; row >= 0; row--) {
                        scrollGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                        drawSpriteImage(scrollGraphics, mapBufferImage, -tileWidth, -row * tileHeight);
                        drawSpriteImage(graphics, stripImage, 0, (row + 1) * tileHeight);
                    }
                    for (int row = startRow + 1; row < startRow + rows; row++) {
                        drawTile(graphics, lastColIndex, row, startCol, startRow);
                    }
                    for (int col = startCol; col < startCol + cols; col++) {
                        drawTile(graphics, col, startRow, startCol, startRow);
                    }
                } else if (bufferCol > startCol && bufferRow < startRow) {
                    // Moving up and left, the buffer is drawn onto itself directly, then the left
                    // column and the bottom row (except the corner) are repainted.
                    drawSpriteImage(graphics, mapBufferImage, tileWidth, -tileHeight);
                    for (int row = startRow; row < startRow + rows; row++) {
                        drawTile(graphics, startCol, row, startCol, startRow);
                    }
                    for (int col = startCol + 1; col < startCol + cols; col++) {
                        drawTile(graphics, col, lastRowIndex, startCol, startRow);
                    }
                } else if (bufferCol < startCol && bufferRow < startRow) {
                    drawSpriteImage(graphics, mapBufferImage, -tileWidth, -tileHeight);
                    for (int row = startRow; row < startRow + rows; row++) {
                        drawTile(graphics, lastColIndex, row, startCol, startRow);
                    }
                    for (int col = startCol; col < startCol + cols - 1; col++) {
                        drawTile(graphics, col, lastRowIndex, startCol, startRow);
                    }
                }
                bufferCol = startCol;
                bufferRow = startRow;
                return;
            }
            // From here only one offset changed, and only that offset's remembered value is
            // updated.
            int bottomRow = startRow + rows - 1;
            int rightCol = startCol + cols - 1;
            if (bufferCol < startCol) {
                // The column offset grew, so the contents move one tile left and the rightmost
                // visible column is repainted.
                drawSpriteImage(graphics, mapBufferImage, -tileWidth, 0);
                for (int row = startRow; row < startRow + rows; row++) {
                    drawTile(graphics, rightCol, row, startCol, startRow);
                }
                bufferCol = startCol;
                return;
            }
            if (bufferCol > startCol) {
                // The column offset shrank: strips are moved one tile right through stripImage,
                // bottom strip first, and then the new left column is painted.
                for (int row = this.viewRows; row >= 0; row--) {
                    scrollGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                    drawSpriteImage(scrollGraphics, mapBufferImage, 0, -row * tileHeight);
                    drawSpriteImage(graphics, stripImage, tileWidth, row * tileHeight);
                }
                for (int row = startRow; row < startRow + rows; row++) {
                    drawTile(graphics, startCol, row, startCol, startRow);
                }
                bufferCol = startCol;
                return;
            }
            if (bufferRow < startRow) {
                // The row offset grew, so the contents move one tile up and the bottom visible row
                // is repainted.
                drawSpriteImage(graphics, mapBufferImage, 0, -tileHeight);
                for (int col = startCol; col < startCol + cols; col++) {
                    drawTile(graphics, col, bottomRow, startCol, startRow);
                }
                bufferRow = startRow;
                return;
            }
            if (bufferRow > startRow) {
                // The row offset shrank: each strip is copied one tile lower, bottom strip first
                // so no strip is overwritten before it moves, and then the new top row is painted.
                for (int row = this.viewRows; row >= 0; row--) {
                    scrollGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                    drawSpriteImage(scrollGraphics, mapBufferImage, 0, -row * tileHeight);
                    drawSpriteImage(graphics, stripImage, 0, (row + 1) * tileHeight);
                }
                for (int col = startCol; col < startCol + cols; col++) {
                    drawTile(graphics, col, startRow, startCol, startRow);
                }
                bufferRow = startRow;
            }
        }
    }

    // draws the ground and object layers of one map cell
    public final void drawTile(Graphics graphics, int col, int row, int startCol, int startRow) {
        // Cells outside the map are skipped entirely, leaving whatever pixels the buffer already
        // had there.
        if (col < mapCols && row < mapRows && col >= 0 && row >= 0) {
            // The cell is cleared to the background first so transparent parts of the tiles don't
            // show pixels left from earlier frames.
            graphics.setColor(colorBlack);
            graphics.fillRect((col - startCol) * tileWidth, (row - startRow) * tileHeight, tileWidth, tileHeight);
            // Layer values are 1-based indices into actorImages: 0 on layer 0 means no ground tile,
            // and layer 1 draws only positive values.
            if (getMapCell(col, row, 0) != 0) {
                drawSpriteImage(graphics, actorImages[getMapCell(col, row, 0) - 1], (col - startCol) * tileWidth, (row - startRow) * tileHeight);
            }
            if (getMapCell(col, row, 1) > 0) {
                drawSpriteImage(graphics, actorImages[getMapCell(col, row, 1) - 1], (col - startCol) * tileWidth, (row - startRow) * tileHeight);
            }
        }
    }

    /**
     * Draws the image with anchor 20, which is Graphics.TOP | Graphics.LEFT, so x and y give its
     * top-left corner; a null image is silently skipped.
     */
    public static final void drawSpriteImage(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, 20);
        }
    }

    /*
     * Draws every screen of the game in one paint method by reading the static screenState and running
     * four switch statements in a fixed order. The first switch draws the tile-based play view: board,
     * sprites, arcs, route, cards, the flag trigger, characters sorted by depth, effects, and then
     * overlays. The later switches add menus and dialogues on top, or draw full-screen states that may
     * return early. Because the switches run in sequence, a state such as 14 gets the map from the
     * first switch and its menu from the third. Painting also changes shared state: the flag trigger
     * can switch screenState to 14, message timers advance, and expired menus are cleared.
     */

    public final void paint(Graphics gr) {
        gr.setFont(GameCanvas.smallFont);
        switch (GameCanvas.screenState) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 22:
            case 23:
            case 37:
            case 75:
                if ((GameCanvas.screenState == 23 || GameCanvas.screenState == 22)
                        && this.returnState != 16) {
                    break;
                }
                try {
                    // Map layers need both tile sizes, because they multiply and divide by them throughout.
                    if (this.tileWidth != 0 && this.tileHeight != 0 && GameCanvas.screenState != 9) {
                        updateMapBuffer();
                        drawMap(gr);
                        for (int i = 0; i < this.spriteCount; i++) {
                            drawSpriteImage(gr, GameCanvas.sprites[i], GameCanvas.spriteX[i] + this.spriteScrollX,
                                    GameCanvas.spriteY[i] + this.spriteScrollY);
                        }

                        if (this.hasArcs) {
                            // Arcs are filled from the last index down to 0, so lower indexes end up on top; the
                            // angles 0 to 180 draw only the upper half of each ellipse.
                            for (int i = this.arcX.length - 1; i >= 0; i--) {
                                gr.setColor(this.arcColor[i]);
                                gr.fillArc(this.arcX[i] + GameCanvas.cameraX, this.arcY[i] + GameCanvas.cameraY, this.arcWidth[i],
                                        this.arcHeight[i], 0, 180);
                            }
                            // The hazard arc takes its position from hazardX and hazardY and its size from
                            // hazardWidth and hazardHeight, and is filled black over the other arcs.
                            if (this.hasHazard) {
                                gr.setColor(colorBlack);
                                gr.fillArc(this.hazardX + GameCanvas.cameraX, this.hazardY + GameCanvas.cameraY, this.hazardWidth,
                                        this.hazardHeight, 0, 180);
                            }
                        }
                        // Flashing marker under the route point the player stands on
                        if (this.cardPuzzle) {
                            for (int i = 0; i < this.hitHeights.length; i++) {
                                // The player's tile is taken from the horizontal centre and the feet; for example
                                // x 40, frameWidth 16 and tileWidth 16 give column (40 + 8) / 16 = 3, and the loop
                                // stops at the first matching route point.
                                if ((GameCanvas.player.x + GameCanvas.player.frameWidth / 2) / this.tileWidth == this.hitHeights[i]
                                        && (GameCanvas.player.y + GameCanvas.player.frameHeight) / this.tileHeight == this.landingFrames[i]) {
                                    // animCounter % 4 cycles the marker through four colours, one per frame.
                                    int len = this.animCounter % 4;
                                    int color = 0;
                                    switch (len) {
                                        case 0:
                                            color = 15856652;
                                            break;
                                        case 1:
                                            color = 15060001;
                                            break;
                                        case 2:
                                            color = 15046945;
                                            break;
                                        case 3:
                                            color = 3540740;
                                            break;
                                    }
                                    gr.setColor(color);
                                    // The circle reaches 5 pixels beyond the tile on every side, so a 16-pixel tile
                                    // gets a 26-pixel disc centred on it.
                                    gr.fillArc(this.hitHeights[i] * this.tileWidth - 5 + GameCanvas.cameraX,
                                            this.landingFrames[i] * this.tileHeight - 5 + GameCanvas.cameraY, this.tileWidth + 10,
                                            this.tileHeight + 10, 0, 360);
                                    break;
                                }

                            }
                        }
                        // 路线与连线绘制 Drawing routes and links
                        if (this.backgroundImage2 != null) {
                            // Consecutive route points are joined centre to centre, and the image is drawn at
                            // each point's top-left corner; the loop stops one short, so the last point's image
                            // is drawn after it.
                            for (int i = 0; i < this.hitHeights.length - 1; i++) {
                                gr.setColor(GameCanvas.colorWhite);
                                gr.drawLine(this.hitHeights[i] * this.tileWidth + GameCanvas.cameraX + this.tileWidth / 2,
                                        this.landingFrames[i] * this.tileHeight + GameCanvas.cameraY + this.tileHeight / 2,
                                        this.hitHeights[i + 1] * this.tileWidth + GameCanvas.cameraX + this.tileWidth / 2,
                                        this.landingFrames[i + 1] * this.tileHeight + GameCanvas.cameraY + this.tileHeight / 2);
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the coordinates are the image's
                                // top-left corner, as in every other drawImage call here.
                                gr.drawImage(this.backgroundImage2, this.hitHeights[i] * this.tileWidth + GameCanvas.cameraX,
                                        this.landingFrames[i] * this.tileHeight + GameCanvas.cameraY, 20);
                            }
                            gr.drawImage(this.backgroundImage2, this.hitHeights[this.hitHeights.length - 1] * this.tileWidth + GameCanvas.cameraX,
                                    this.landingFrames[this.hitHeights.length - 1] * this.tileHeight + GameCanvas.cameraY, 20);
                        }
                        // 牌的绘制 Drawing card
                        if (this.cardPuzzle) {
                            // A card whose buttonStates entry is false is drawn at the slot hitWidths assigns to
                            // it; the two loops below draw the cards marked true at their cardSlot positions.
                            for (int i = 0; i < this.frameOrder.length; i++) {
                                if (!this.buttonStates[i])
                                    gr.drawImage(this.cardImages[i],
                                            this.frameIndexes[this.hitWidths[i]] * this.tileWidth + GameCanvas.cameraX,
                                            this.jumpHeights[this.hitWidths[i]] * this.tileHeight + GameCanvas.cameraY, 20);
                            }
                            // On the last slot only the final drawCount of the first activeTriggers entries in
                            // frameOrder are drawn; with activeTriggers 5 and drawCount 2 that is indexes 3 and
                            // 4. Otherwise the first drawCount entries are drawn.
                            if (this.mapLevel == this.frameIndexes.length - 1
                                    && this.drawCount < this.activeTriggers) {
                                for (int i = this.activeTriggers - this.drawCount; i < this.activeTriggers; i++) {
                                    if (this.buttonStates[this.frameOrder[i]])
                                        gr.drawImage(this.cardImages[this.frameOrder[i]],
                                                this.frameIndexes[this.cardSlot[this.frameOrder[i]]] * this.tileWidth + GameCanvas.cameraX,
                                                this.jumpHeights[this.cardSlot[this.frameOrder[i]]] * this.tileHeight + GameCanvas.cameraY, 20);
                                }
                            } else {
                                for (int i = 0; i < this.drawCount; i++) {
                                    if (this.buttonStates[this.frameOrder[i]])
                                        gr.drawImage(this.cardImages[this.frameOrder[i]],
                                                this.frameIndexes[this.cardSlot[this.frameOrder[i]]] * this.tileWidth + GameCanvas.cameraX,
                                                this.jumpHeights[this.cardSlot[this.frameOrder[i]]] * this.tileHeight + GameCanvas.cameraY, 20);
                                }
                            }
                        }
                        // The trigger tile is column 16, row 17, with the feet measured 10 pixels lower;
                        // entering and leaving each raise triggerSteps by one and set triggerStepNew, so
                        // every step is handled once.
                        if (this.flagImages != null) {
                            if (!this.onTriggerTile && (GameCanvas.player.x + GameCanvas.player.frameWidth / 2) / this.tileWidth == 16
                                    && (GameCanvas.player.y + GameCanvas.player.frameHeight + 10) / this.tileHeight == 17) {
                                this.onTriggerTile = true;
                                this.triggerSteps++;
                                this.triggerStepNew = true;
                            }
                            if (this.onTriggerTile && ((GameCanvas.player.x + GameCanvas.player.frameWidth / 2) / this.tileWidth != 16
                                    || (GameCanvas.player.y + GameCanvas.player.frameHeight + 10) / this.tileHeight != 17)) {
                                this.onTriggerTile = false;
                                this.triggerSteps++;
                                this.triggerStepNew = true;
                            }
                            // Counts 1 and 3 modulo 6 open a message. For example, the first entry takes
                            // triggerSteps from 0 to 1 and shows infoLines, while count 3 shows choiceTexts with
                            // the card images as icons at width 80.
                            if ((this.triggerSteps % 6 == 1 || this.triggerSteps % 6 == 3) && this.triggerStepNew) {
                                this.triggerStepNew = false;
                                this.returnState = GameCanvas.screenState;
                                this.dialogTimer = 12000;
                                String[] strings = this.infoLines;
                                int len2 = GameCanvas.screenWidth - 18;
                                if (this.triggerSteps % 6 == 3) {
                                    strings = this.choiceTexts;
                                    len2 = 80;
                                }
                                // The menu is centred vertically at 20 pixels per line; three lines on a 128-pixel
                                // screen give y = (128 - 60) / 2 = 34.
                                this.battleMenu = new Menu(null, strings, 2, (GameCanvas.screenHeight - strings.length * 20) / 2,
                                        strings.length, 1, len2);
                                if (this.triggerSteps % 6 == 3) {
                                    this.battleMenu.icons = this.cardImages;
                                }
                                this.battleMenu.layout();
                                this.battleMenu.selected = -1;
                                this.battleMenu.scrollable = false;
                                // The third switch draws battleMenu for state 14, and returnState keeps the state
                                // to go back to.
                                GameCanvas.screenState = 14;
                            }
                            // Count 5 is neither 1 nor 3 modulo 6, so this never fires on the same step as the
                            // message; it loads the route image and queues one script line with phase 3.
                            if (this.triggerSteps == 5 && this.triggerStepNew) {
                                this.triggerStepNew = false;
                                this.backgroundImage2 = GameCanvas.resourceLoader.loadImage("/ball.i");
                                GameCanvas.scriptLines.removeAllElements();
                                GameCanvas.scriptLines.addElement("m");
                                GameCanvas.pendingIndex = 0;
                                GameCanvas.phase = 3;
                            }
                            // The flag image alternates with the parity of triggerSteps, so each entry or exit
                            // flips it.
                            gr.drawImage(this.flagImages[(this.triggerSteps + 1) % 2],
                                    16 * this.tileWidth + GameCanvas.cameraX, 17 * this.tileHeight + GameCanvas.cameraY, 20);
                        }
                        // 绘制精灵: sorted by their bottom edge so that nearer sprites are drawn last

                        int verynow = GameCanvas.charList.size();
                        int ordered[] = new int[verynow];
                        int orderedSize[] = new int[verynow];
                        boolean canFlag = true;
                        Enemy temp = (Enemy) GameCanvas.charList.elementAt(0);
                        ordered[0] = temp.y + temp.frameHeight;
                        orderedSize[0] = 0;
                        for (int j = 0; j <= verynow - 1; j++) {
                            // The final position needs no search, because the last remaining element is already
                            // the largest.
                            if (j < verynow - 1) {

                                int min = ordered[j];
                                int posMin = orderedSize[j];
                                int location = j;
                                for (int i = j + 1; i < verynow; i++) {
                                    if (canFlag) {
                                        temp = (Enemy) GameCanvas.charList.elementAt(i);
                                        ordered[i] = temp.y + temp.frameHeight;
                                        orderedSize[i] = i;
                                    }
                                    if (ordered[i] < min) {
                                        min = ordered[i];
                                        posMin = orderedSize[i];
                                        location = i;
                                    }
                                }
                                canFlag = false;
                                ordered[location] = ordered[j];
                                ordered[j] = min;

                                orderedSize[location] = orderedSize[j];
                                orderedSize[j] = posMin;
                            }
                            Enemy player = (Enemy) GameCanvas.charList.elementAt(orderedSize[j]);
                            if (!player.hittable)
                                continue;
                            // Only visible characters are drawn; kinds 1 and 2 advance their tick every frame,
                            // and kind 0 advances only when movesMade is 2.
                            if (isSpriteVisible(player)) {
                                player.drawMoving(gr, GameCanvas.cameraX, GameCanvas.cameraY);
                                if ((player.kind == 0 && this.movesMade == 2)
                                        || player.kind == 1
                                        || player.kind == 2) {
                                    player.tick++;
                                }
                            }
                        }

                        // Blinking outline of the hovered arc and the one before it
                        if (this.hasArcs
                                && (this.hoverIndex >= 0 && this.hoverIndex < 7)
                                && this.animCounter % 2 == 0 && !this.hasHazard) {
                            gr.setColor(GameCanvas.colorWhite);
                            gr.drawArc(this.arcX[this.hoverIndex] + GameCanvas.cameraX,
                                    this.arcY[this.hoverIndex] + GameCanvas.cameraY, this.arcWidth[this.hoverIndex],
                                    this.arcHeight[this.hoverIndex], 0, 180);
                            if (this.hoverIndex == 0) {
                                gr.drawArc(this.hazardX + GameCanvas.cameraX, this.hazardY + GameCanvas.cameraY, this.hazardWidth,
                                        this.hazardHeight, 0, 180);
                            } else {
                                gr.drawArc(this.arcX[this.hoverIndex - 1] + GameCanvas.cameraX,
                                        this.arcY[this.hoverIndex - 1] + GameCanvas.cameraY, this.arcWidth[this.hoverIndex - 1],
                                        this.arcHeight[this.hoverIndex - 1], 0, 180);
                            }
                        }
                    }
                    // Effects are drawn even when the tile sizes are zero, after all map layers.
                    int k = 0;
                    for (k = 0; k < this.effects.size(); k++) {
                        ((ParticleEffect) this.effects.elementAt(k)).draw(gr);
                    }
                } catch (Exception e) {
                }
                // 主菜单
                if (this.bagMenu != null && GameCanvas.screenState == 16) {
                    fillColorRect(gr, GameCanvas.argbColor, 0, this.bagMenu.y - 5,
                            GameCanvas.screenWidth, 40);
                    gr.setColor(GameCanvas.colorRed);
                    gr.drawLine(0, this.bagMenu.y - 5, GameCanvas.screenWidth,
                            this.bagMenu.y - 5);
                    gr.drawLine(0, this.bagMenu.y + 34, GameCanvas.screenWidth,
                            this.bagMenu.y + 34);
                    this.bagMenu.draw(gr);
                    gr.drawImage(GameCanvas.bgImage, this.bagMenu.x - 5, this.bagMenu.y + 7, 20);
                    drawImageAlpha(gr, GameCanvas.bgImage, this.bagMenu.x + this.bagMenu.getWidth() - 1,
                            this.bagMenu.y + 7, GameCanvas.flipHorizontal);
                }
                // A minimap disc sits in the top-right corner; on a 128-pixel screen the target is (103,
                // 25) and the disc's origin is (88, 10).
                if (this.fullScreen) {
                    int i = 0;
                    this.aimTargetX = GameCanvas.screenWidth - 10 - 15;
                    this.aimTargetY = 25;
                    int orX = GameCanvas.screenWidth - 10 - 30;
                    int orY = 10;
                    gr.setColor(colorGreen);
                    gr.fillArc(orX - 2, orY - 2, 34, 34, 0, 360);
                    int ax = orX + this.aimOffsetX;
                    int ay = orY + this.aimOffsetY;
                    // Altogether the marker lands at aimTarget + aimOffset - the player's tile, and the clip
                    // keeps it inside the 26-pixel square until the clip is reset.
                    ax += this.aimTargetX - orX - GameCanvas.player.x / this.tileWidth;
                    ay += this.aimTargetY - orY - GameCanvas.player.y / this.tileHeight;
                    gr.setClip(orX + 2, orY + 2, 26, 26);
                    gr.setColor(GameCanvas.colorRed);
                    gr.drawLine(ax, ay, this.aimTargetX, this.aimTargetY);
                    gr.drawArc(ax, ay, 1, 1, 0, 360);
                    gr.drawArc(ax - 1, ay - 1, 2, 2, 0, 360);
                    gr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    gr.drawImage(this.aimImage,
                            this.aimTargetX - this.aimImage.getWidth() / 2,
                            this.aimTargetY - this.aimImage.getHeight() / 2, 20);
                }
                // The enemy name, when set, is drawn in yellow in the top-left corner over everything
                // drawn so far.
                if (this.enemyName != null) {
                    gr.setColor(GameCanvas.colorYellow);
                    gr.drawString(this.enemyName, 2, 2, 20);
                }
                if (this.equipMenu != null) {
                    drawEquipMenu(gr);
                }
                break;
            case 122:
                if (this.choiceMenu != null) {
                    this.choiceMenu.draw(gr);
                }
                break;
            default:
                break;
        }
        // The intro menu for state 22 is drawn after the map layers, so it appears on top of them.
        switch (GameCanvas.screenState) {
            case 22:
                this.memberMenu.draw(gr);
                break;
            default:
                break;
        }
        switch (GameCanvas.screenState) {
            // The loading screen blanks the display and returns before any division when loadingTotal is not
            // positive; that return also skips the last switch.
            case 9: {
                gr.setColor(colorBlack);
                gr.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.loadingTotal <= 0) {
                    return;
                }
                gr.setColor(16768000);
                int len = 0;
                // The bar fill is pendingIndex * 75 / loadingTotal, capped at 75; pendingIndex 20 with loadingTotal 40
                // gives 37.
                if ((len = GameCanvas.pendingIndex * 75 / this.loadingTotal) > 75) {
                    len = 75;
                }
                if (GameCanvas.scriptLines != null) {
                    gr.fillRect(24, 24 + GameCanvas.screenHeight / 2, len, 10);
                }
                drawFrame(gr, 22, 24 + GameCanvas.screenHeight / 2, 80, 11, false);
                int i = this.frameIndex % 3;
                // The runner icon uses the same ratio on an 80-pixel scale, and frameIndex % 3 animates
                // it.
                if ((len = GameCanvas.pendingIndex * 80 / this.loadingTotal) > 80) {
                    len = 80;
                }
                if (GameCanvas.scriptLines != null) {
                    drawImageAlpha(gr, this.buttonImages[0][i], 18 + len,
                            24 + GameCanvas.screenHeight / 2 - 30, GameCanvas.flipHorizontal);
                }
                break;
            }
            case 12: {
                // Dialogue box with the speaker's portrait, name and two lines of text
                Enemy p1 = null;
                int i = 0, len = 0;
                int id = unitIdByName(this.selectedName);
                if (id >= 0) {
                    p1 = findSpriteById(id);
                    len = p1.frameWidth;
                }
                drawFrame(gr, 2, GameCanvas.screenHeight - 42,
                        GameCanvas.screenWidth - 4, 41, true);
                drawFrame(gr, 2, GameCanvas.screenHeight - 66,
                        measureWidth(this.selectedName, GameCanvas.smallFont) + len + 14, 25, true);
                if (id >= 0) {
                    // This product is always 0, so the first frame is shown, clipped to 18 pixels of height.
                    i = 0 * p1.animType;
                    gr.setClip(6, GameCanvas.screenHeight - 62, p1.frameWidth, 18);
                    gr.drawImage(p1.frames[(i < p1.frames.length ? i
                                    : (p1.frames.length - 1))], 6, GameCanvas.screenHeight - 62, 20);
                    gr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                drawOutlinedString(gr, this.selectedName, 8 + len + 3,
                        GameCanvas.screenHeight - 61, GameCanvas.colorWhite, 0);
                int shown = 0;
                // At most two lines are shown, starting at firstVisible and spaced 16 pixels apart.
                for (int line = this.firstVisible; line < GameCanvas.introLines.length; line++) {
                    drawOutlinedString(gr, GameCanvas.introLines[line], 9,
                            GameCanvas.screenHeight - 36 + (line - this.firstVisible) * 16, colorBlack, GameCanvas.colorWhite);
                    if (++shown >= 2)
                        break;
                }
                // The indicator bobs vertically by indicatorBob.
                gr.drawImage(GameCanvas.adImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 12
                        + this.indicatorBob, 20);
                break;
            }
            case 14:
            case 37:
                //技能施法界面
                if (this.skillMenu != null) {
                    this.skillMenu.draw(gr);
                    int x = this.skillMenu.x;
                    int y = this.skillMenu.y;
                    //宿主名字
                    String n = ((Enemy) GameCanvas.party.elementAt(this.partyCursor)).name;
                    drawFrame(gr, x, y - 25, GameCanvas.smallFont.stringWidth(n) + 4, 24, true);
                    drawOutlinedString(gr, n, x + 2, y - 22, GameCanvas.colorRed, GameCanvas.colorWhite);
                    for (int i = 0; i < this.buttonImages[1].length; i++) {
                        if (i == this.partyCursor) {
                            drawFrame(gr, this.skillMenu.x + i
                                    * (this.buttonImages[1][i].getWidth() + 2) + 3, this.skillMenu.y + 3,
                                    this.buttonImages[1][i].getWidth() + 4, this.buttonImages[1][i]
                                    .getHeight()
                                    + 4, false);
                        }
                        gr.drawImage(this.buttonImages[1][i], this.skillMenu.x + i
                                        * (this.buttonImages[1][i].getWidth() + 2) + 5, this.skillMenu.y + 5,
                                20);
                    }
                }
                if (this.battleMenu != null) {
                    if (this.clearBackground) {
                        gr.setColor(colorBlack);
                        gr.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    // && binds tighter than ||, so the message shows whenever triggerSteps is positive, or
                    // when it is 0 and messageLines is non-empty; messageLines must not be null in that
                    // case.
                    if (this.triggerSteps == 0
                            && GameCanvas.messageLines.length > 0 || this.triggerSteps > 0) {
                        if (this.triggerSteps % 6 == 3) {
                            // scroll the message upwards as time passes
                            this.battleMenu.y = 128 - this.dialogElapsed * 2
                                    / 100;
                        }
                        this.battleMenu.draw(gr);
                        // The indicator appears only once dialogTimer has run down to zero or below.
                        if (this.dialogTimer <= 0)
                            gr.drawImage(GameCanvas.adImage, this.battleMenu.x + this.battleMenu.getWidth()
                                            - 10,
                                    this.battleMenu.y + this.battleMenu.getHeight() - 18
                                            + (this.frameIndex % 3), 20);
                    }
                }
                break;
            case 18:
                // 使用物品界面
                if (this.itemMenu != null)
                    this.itemMenu.draw(gr);
                break;
            case 19:
            case 23:
            case 32:
            case 38:
                // 卡牌，技能，属性
                if (GameCanvas.screenState != 19 && GameCanvas.screenState != 32
                        && GameCanvas.screenState != 38
                        && (this.returnState != 19 || (GameCanvas.screenState != 23 && GameCanvas.screenState != 22)))
                    break;
                drawMap(gr);
                gr.setColor(GameCanvas.colorRed);
                drawScene(gr);
                if (this.showingResults && this.resultMenu != null) {
                    this.resultMenu.draw(gr);
                }
                if (this.fightMenu != null)
                    this.fightMenu.draw(gr);
                if (GameCanvas.screenState == 32) {
                    this.skillMenu.draw(gr);
                }
                if (this.equipMenu != null) {
                    drawEquipMenu(gr);
                }
                // Each paint adds frameDelay to dialogElapsed; once it reaches dialogTimer, the message is
                // dropped and the menu of the state it came from is restored.
                if (this.battleMenu != null) {
                    this.battleMenu.draw(gr);
                    this.dialogElapsed += GameCanvas.frameDelay;
                    if (this.dialogElapsed >= this.dialogTimer) {
                        this.dialogElapsed = 0;
                        this.battleMenu = null;
                        System.gc();
                        if (this.returnState == 19 && this.fightMenu != null) {
                            this.fightMenu.close();
                        }
                        if (this.returnState == 32 && this.skillMenu != null) {
                            this.skillMenu.close();
                        }
                    }
                }
                if (this.confirmMenu != null) {
                    this.confirmMenu.draw(gr);
                }
                break;
            case 20: {
                // Character information screen
                drawFrame(gr, 0, 0, 128, 128, true);
                int x = 7, y = 5;
                for (int i = 0; i < this.buttonImages[1].length; i++) {
                    if (i == this.partyCursor) {
                        drawFrame(gr, x + i * 18 - 2, y, this.buttonImages[1][i].getWidth() + 4,
                                this.buttonImages[1][i].getHeight() + 4, false);
                    }
                    gr.drawImage(this.buttonImages[1][i], x + i * 18, y + 2, 20);
                }
                gr.drawImage(this.avatarImages[2], x, 40, 20);
                drawOutlinedString(gr, ((Enemy) GameCanvas.party.elementAt(this.partyCursor)).name,
                        70, 5, GameCanvas.colorRed, GameCanvas.colorWhite);
                gr.drawImage(this.avatarImages[3], 60, 23, 20);
                this.commandMenu.draw(gr);
                gr.drawImage(this.avatarImages[1], x, 28, 20);
                drawDigits(gr, GameCanvas.numberImage, this.coins + "", 26, 28, 6, 0);
                // i is reused for the member's kind, which selects the column in every stat array.
                int i = ((Enemy) GameCanvas.party.elementAt(this.partyCursor)).kind;
                int[] tmp = new int[] {
                        this.levels[i],
                        this.experience[i],
                        this.roleAttack[i],
                        this.roleDefense[i],
                        GameCanvas.chargeRate[i],
                        GameCanvas.roleHp[i],
                        GameCanvas.roleMp[i],
                        GameCanvas.roleMaxHp[i],
                        GameCanvas.roleMaxMp[i]
                };
                // Only the first seven values are drawn: indexes 0 to 4 alone, and 5 and 6 as "a/b" with
                // the value two places later, giving roleHp/roleMaxHp and roleMp/roleMaxMp.
                // Rows are 12 pixels apart starting at y = 42.
                for (i = 0; i < tmp.length - 2; i++) {
                    if (i < 5) {
                        drawDigits(gr, GameCanvas.numberImage, tmp[i] + "", x + 22,
                                y + 37 + 12 * i, 6, 0);
                    } else {
                        drawDigits(gr, GameCanvas.numberImage, tmp[i] + "/" + tmp[i + 2], x
                                        + 22, y + 37 + 12 * i, 6, 0);
                    }
                }
                if (this.infoMenu != null)
                    this.infoMenu.draw(gr);
                // When infoTicks reaches 25 the info menu is released and infoShowing is cleared.
                if (this.infoTicks == 25) {
                    if (this.infoMenu != null) {
                        this.infoMenu = null;
                        System.gc();
                    }
                    this.infoShowing = false;
                }
                break;
            }
            case 75:
                this.optionsMenu.draw(gr);
                break;
            default:
                break;
        }
        switch (GameCanvas.screenState) {
            // The background is white until frameIndex reaches 42, then black; a loaded sprite is
            // centred and the method returns.
            case 100:
                gr.setColor(GameCanvas.colorWhite);
                if (this.frameIndex >= 42)
                    gr.setColor(colorBlack);
                gr.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.loadingSprite != null) {
                    gr.drawImage(this.loadingSprite, GameCanvas.screenWidth / 2,
                            GameCanvas.screenHeight / 2, Graphics.HCENTER
                            | Graphics.VCENTER);
                    return;
                }
                break;
            // The selected slot's title is centred at y 98, with two copies of bgImage2 on either side
            // that move in opposite directions by animCounter % 3.
            case 101: {
                gr.drawImage(this.backgroundImage, 0, 0, 20);
                String slotTitle = this.mainMenu.items[this.mainMenu.getSelected()];
                int len3 = measureWidth(slotTitle, GameCanvas.smallFont);
                int m = (GameCanvas.screenWidth - len3) / 2;
                gr.drawImage(this.bgImage2, m - 12
                                + this.animCounter % 3, 100, 20);
                drawImageAlpha(gr, this.bgImage2, m + 5
                                - this.animCounter % 3 + len3, 100, GameCanvas.flipHorizontal);
                // The empty slot shows a fixed yellow message in place of its title.
                if (this.mainMenu.getSelected() == this.mainMenu.disabledIndex) {
                    drawOutlinedString(gr, "\u6ca1\u6709\u5b58\u6863", m, 98, colorBlack,
                            GameCanvas.colorYellow);
                    return;
                }
                drawOutlinedString(gr, slotTitle, m, 98, colorBlack,
                        GameCanvas.colorWhite);
                return;
            }
            // State 102 clears the screen to black and draws helpMenu over it.
            case 102:
                gr.setColor(GameCanvas.colorBlack);
                gr.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.helpMenu.draw(gr);
                break;
            default:
                break;
        }
    }

    /*
     * Draws the battle scene in layers, looks up units in the two unit lists, and moves the player on
     * the map with collision and script triggers. drawScene paints the foes, then the heroes,
     * then the overlay for the chosen effect, then every queued Drawable, so each later layer covers
     * the earlier ones. Each of those animations is keyed by animStage, which drawScene reads and, in
     * the two jump branches, briefly changes. movePlayer tries each of the player's move codes
     * through canPlaceUnit. canPlaceUnit tests the moved hit box against map tiles through
     * isTileFreeFor and against other units, and on contact can load a script and switch phase from 5
     * to 3.
     */

    /**
     * The foe section and the hero section each pick one of three branches from the flags,
     * the effect overlay follows, and the Drawable list is drawn last; jump branches may lower
     * animStage or reset jumpCount as a side effect.
     */
    public final void drawScene(Graphics g) {
        if (foesHit) {
            // Damage (or healing) numbers over the units that were hit
            String text = new StringBuffer().append("-").append(allyDamage).toString();
            // The default targets are the foes at foeBaseX/foeBaseY; healing switches to the heroes
            // and raises the base by the gauge height plus 10 so the number sits above the gauge.
            Enemy[] targets = foes;
            int baseX = this.foeBaseX;
            int baseY = this.foeBaseY;
            if (targetingParty) {
                text = new StringBuffer().append("+").append(allyDamage).toString();
                targets = heroes;
                baseX = this.heroBaseX;
                baseY = this.heroBaseY - gaugeImage.getHeight() - 10;
            } else {
                // The acting foe is drawn before the numbers and skipped by the loop below, so
                // the number over it is painted on top.
                foes[this.activeUnit].draw(g, slotOffsetX[this.activeUnit], slotOffsetY[this.activeUnit]);
            }
            if (skillHit) {
                switch (effectId) {
                    case 1:
                    case 3:
                    case 6:
                    case 7:
                    case 10:
                        // These effects hit every living target
                        for (int i = 0; i < targets.length; i++) {
                            if (!targets[i].dead) {
                                // Shaking starts only at stage 1, and the number climbs 2 pixels
                                // per stage; for slot 1 at stage 3, y is baseY - 5 - 6.
                                if (this.animStage == 1 && !targetingParty) {
                                    targets[i].startShake(3);
                                }
                                drawOutlinedString(g, text, baseX + slotOffsetX[i] + 5, baseY + slotOffsetY[i] - 5 - this.animStage * 2, colorBlack, colorWhite);
                            }
                        }
                        break;
                    default:
                        // Single-target skills use activeUnit to index the targets array as well,
                        // so it must be a valid slot on the side being hit.
                        if (this.animStage == 1 && !targetingParty) {
                            targets[this.activeUnit].startShake(3);
                        }
                        drawOutlinedString(g, text, baseX + slotOffsetX[this.activeUnit] + 5, baseY + slotOffsetY[this.activeUnit] - 5 - this.animStage * 2, colorBlack, colorWhite);
                        break;
                }
            } else {
                // Plain hits always land on the acting foe and use foeBaseX/foeBaseY directly, whatever
                // the healing flag is.
                if (this.animStage == 1) {
                    foes[this.activeUnit].startShake(3);
                }
                drawOutlinedString(g, new StringBuffer().append("-").append(allyDamage).toString(), this.foeBaseX + slotOffsetX[this.activeUnit] + 5,
                        this.foeBaseY + slotOffsetY[this.activeUnit] - 5 - this.animStage * 2, colorBlack, colorWhite);
            }
            for (int i = 0; i < foes.length; i++) {
                // When healing, every living foe is drawn; otherwise the acting foe is skipped
                // because it was drawn above.
                if ((targetingParty || i != this.activeUnit) && foes[i].hp > 0) {
                    foes[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                }
            }
        } else if (foeAttacking && this.animStage >= 6) {
            for (int i = 0; i < foes.length; i++) {
                if (i != activeEnemyOrder[0] && foes[i].hp > 0) {
                    foes[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                } else if (i == activeEnemyOrder[0]) {
                    // mode is 1 from stage 8 and goes back to 0 at stage 9, when the jump count is
                    // also reset.
                    if (this.animStage == 8) {
                        foes[activeEnemyOrder[0]].mode = 1;
                    }
                    // Stage 6 is turned back to 5 while jumpCount is positive; the lowered value
                    // is stored, so a caller that advances the stage by one reaches 6 again, twice
                    // with the initial count.
                    if (this.animStage == 6 && jumpCount > 0) {
                        this.animStage--;
                        jumpCount--;
                    }
                    // Stages above 7 are clamped to 7 only for the position and then restored, so
                    // the unit stays at its landing point until stage 9.
                    int savedStage = this.animStage;
                    if (this.animStage >= 7) {
                        this.animStage = 7;
                    }
                    // Vertical offset of the jump arc
                    int sink = (this.animStage - 4) * (this.animStage - 4) * (this.animStage - 4) - 27;
                    foes[activeEnemyOrder[0]].sinkOffset = sink;
                    // The path starts at moveFrom at stage 5; at stage 7 x is moveFromX + 36 +
                    // 2*moveDeltaX/3.
                    foes[activeEnemyOrder[0]]
                            .draw(g, moveFromX + (this.animStage - 5) * 18 + (this.animStage - 5) * moveDeltaX / 3,
                            moveFromY + (this.animStage - 5) * 18 + (this.animStage - 5) * moveDeltaY / 3 + sink);
                    this.animStage = savedStage;
                    if (this.animStage == 9) {
                        foes[activeEnemyOrder[0]].mode = 0;
                        jumpCount = 2;
                    }
                }
            }
        } else {
            for (int i = 0; i < foes.length; i++) {
                if (foes[i].hp > 0) {
                    foes[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                }
            }
        }
        // The hero at activeAllyOrder[0] jumps while the other living heroes stand in their
        // slots.
        if (heroAttacking) {
            for (int i = 0; i < heroes.length; i++) {
                if (i != activeAllyOrder[0]) {
                    if (!heroes[i].dead) {
                        heroes[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                    }
                } else {
                    // Same hold as the foe jump, but at stage 4, so the arc pauses at its far
                    // side.
                    if (this.animStage == 4 && jumpCount > 0) {
                        this.animStage--;
                        jumpCount--;
                    }
                    int savedStage = this.animStage;
                    // Stages above 5 keep the stage-5 position until stage 8 resets jumpCount.
                    if (this.animStage >= 5) {
                        this.animStage = 5;
                    }
                    // Vertical offset of the jump arc
                    int sink = Math.abs((this.animStage - 3) * (this.animStage - 3) * (this.animStage - 3) * (this.animStage - 3) * (this.animStage - 3))
                            - 32;
                    heroes[activeAllyOrder[0]].sinkOffset = sink;
                    // The jump moves up and left: at stage 5 the unit is at moveFromX - 45 -
                    // moveDeltaX, since 5*moveDeltaX/5 is moveDeltaX.
                    heroes[activeAllyOrder[0]].draw(g, moveFromX - this.animStage * 9 - this.animStage * moveDeltaX / 5, moveFromY - this.animStage * 9 - this.animStage * moveDeltaY / 5 + sink);
                    this.animStage = savedStage;
                    if (this.animStage == 8) {
                        jumpCount = 2;
                    }
                }
            }
        } else if (heroesHit) {
            if (this.animStage == 1) {
                heroes[targetHero].startShake(3);
            }
            drawOutlinedString(g, new StringBuffer().append("-").append(heroDamage).toString(), this.heroBaseX + slotOffsetX[targetHero],
                    this.heroBaseY + slotOffsetY[targetHero] - gaugeImage.getHeight() - 10 - this.animStage * 2, colorBlack, colorWhite);
            for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].dead) {
                    heroes[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                }
            }
        } else {
            for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].dead) {
                    heroes[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                }
            }
        }
        // The effect name is drawn at (5,5); each case then calls runState(58) once animStage
        // passes its last stage, which is 16, 20, 9, 13, 8, 9, 20, 12, 16 or 4 for effects 0 to 9.
        if (casting) {
            drawOutlinedString(g, skillNames[effectId], 5, 5, colorBlack, colorRed);
            switch (effectId) {
                case 0:
                    if (this.animStage == 1) {
                        int count = 0;
                        // Spawned once at stage 1: 30 particles at random on-screen points, whose
                        // fourth and fifth arguments are a tenth of the distance to the target
                        // slot.
                        ParticleEffect particles = new ParticleEffect(effectImages, 30);
                        for (int k = 0; k < 30; k++) {
                            int startX = Math.abs(random.nextInt() % screenWidth);
                            int startY = Math.abs(random.nextInt() % screenHeight);
                            particles.setParticle(k, startX, startY, (this.heroBaseX + slotOffsetX[this.activeUnit] - startX) / 10, (this.heroBaseY + slotOffsetY[this.activeUnit] - startY) / 10,
                                    15);
                        }
                        effects.addElement(particles);
                    }
                    if (this.animStage > 16) {
                        runState(58);
                    }
                    break;
                case 1:
                    {
                        // rise cycles 0, 1, 2, 3, so the images climb 0, 8, 16 and 24 pixels and
                        // then restart every four stages.
                        int rise = (this.animStage - 1) % 4;
                        for (int k = 0; k < 6; k++) {
                            int image = Math.abs(random.nextInt() % 3);
                            for (int n = 0; n < heroes.length; n++) {
                                if (!heroes[n].dead) {
                                    // frameWidth must exceed the image width; if the two are
                                    // equal, the modulus is zero and Java throws
                                    // ArithmeticException.
                                    int shiftX = Math.abs(random.nextInt() % (heroes[n].frameWidth - effectImages[image].getWidth()));
                                    g.drawImage(effectImages[image], this.heroBaseX + slotOffsetX[n] + shiftX,
                                            this.heroBaseY + slotOffsetY[n] + heroes[n].frameHeight - effectImages[image].getHeight() - rise * 8, 20);
                                }
                            }
                        }
                        if (this.animStage > 20) {
                            runState(58);
                        }
                        break;
                    }
                case 2:
                    {
                        int baseX = Enemy.HUD_X;
                        int unit = this.activeUnit;
                        // A new four-particle Drawable is added on every call while this effect
                        // runs; the x jitter and y speed skip Math.abs, so they range from -29 to
                        // 29 and -19 to 19.
                        ParticleEffect particles = new ParticleEffect(effectImages[0], 4);
                        for (int k = 0; k < 4; k++) {
                            particles.setParticle(k, baseX + slotOffsetX[unit] + random.nextInt() % 30, 0, 0, random.nextInt() % 20, 10);
                        }
                        effects.addElement(particles);
                        if (this.animStage > 9) {
                            runState(58);
                        }
                        break;
                    }
                case 3:
                    {
                        int baseX = this.heroBaseX;
                        int baseY = this.heroBaseY;
                        int unit = activeAllyOrder[0];
                        int lift = 0;
                        // Before stage 4 a single image hangs 30 pixels above the acting hero
                        // slot, lifted by a further 55 from stage 2.
                        if (this.animStage < 4) {
                            if (this.animStage >= 2) {
                                lift = -55;
                            }
                            g.drawImage(effectImages[0], baseX + slotOffsetX[unit], baseY + lift + slotOffsetY[unit] - 30, 20);
                        } else if (this.animStage == 4) {
                            // Stage 4 adds one burst of 15 particles from 85 pixels above the
                            // slot, with x speed -10 to -19 and y speed 5 to 14.
                            ParticleEffect particles = new ParticleEffect(effectImages[1], 15);
                            for (int k = 0; k < 15; k++) {
                                particles.setParticle(k, baseX + slotOffsetX[unit], baseY + slotOffsetY[unit] - 85, -1 * (Math.abs(random.nextInt() % 10) + 10),
                                        Math.abs(random.nextInt() % 10) + 5, 10);
                            }
                            effects.addElement(particles);
                        }
                        if (this.animStage > 13) {
                            runState(58);
                        }
                        break;
                    }
                case 4:
                    {
                        int baseX = this.foeBaseX;
                        int baseY = this.foeBaseY;
                        int unit = this.activeUnit;
                        for (int k = 0; k < 20; k++) {
                            // Twenty copies of image 0 are scattered anywhere on screen each call,
                            // kept fully on screen by subtracting the image size.
                            int randomX = Math.abs(random.nextInt() % (screenWidth - effectImages[0].getWidth()));
                            int randomY = Math.abs(random.nextInt() % (screenHeight - effectImages[0].getHeight()));
                            g.drawImage(effectImages[0], randomX, randomY, 20);
                        }
                        // Stages 7 and 8 draw a 2x2 block, 16 pixels wide and 8 pixels high, over
                        // the acting foe, using image 1 and then image 2.
                        if (this.animStage == 7 || this.animStage == 8) {
                            int[] offsetsX = {0, 16, 0, 16};
                            int[] offsetsY = {0, 0, -8, -8};
                            int image = 1;
                            if (this.animStage == 8) {
                                image = 2;
                            }
                            for (int n = 0; n < offsetsX.length; n++) {
                                g.drawImage(effectImages[image], baseX + slotOffsetX[unit] + offsetsX[n], baseY + slotOffsetY[unit] + offsetsY[n], 20);
                            }
                        }
                        if (this.animStage > 8) {
                            runState(58);
                        }
                        break;
                    }
                case 5:
                    {
                        // Screen flash every third frame
                        if (animCounter % 3 == 1) {
                            g.setColor(colorWhite);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        int baseX = this.heroBaseX;
                        int baseY = this.heroBaseY;
                        int unit = activeAllyOrder[0];
                        int transform;
                        // Even stages draw with transform 0 and odd stages with flipHorizontal, so the
                        // image alternates every frame.
                        if (this.animStage % 2 == 0) {
                            transform = 0;
                        } else {
                            transform = flipHorizontal;
                        }
                        // At stage 4 or earlier the image stays over the acting hero; later it
                        // travels, for example at stage 6 x is moveFromX - 22 - 2*moveDeltaX/5.
                        if (this.animStage <= 4) {
                            drawImageAlpha(g, effectImages[0], baseX + slotOffsetX[unit], baseY + slotOffsetY[unit] - 10, transform);
                        } else {
                            drawImageAlpha(g, effectImages[0], moveFromX - 1 * (this.animStage - 4) * 11 - (this.animStage - 4) * moveDeltaX / 5,
                                    moveFromY - 10 - 1 * (this.animStage - 4) * 11 - (this.animStage - 4) * moveDeltaY / 5, transform);
                        }
                        if (this.animStage > 9) {
                            runState(58);
                        }
                        break;
                    }
                case 6:
                    if (casting) {
                        // Shift the trail one step; the head moves left
                        int lastY = trailY[trailY.length - 1];
                        for (int k = trailX.length - 1; k > 0; k--) {
                            trailX[k] = trailX[k - 1];
                            trailY[k] = trailY[k - 1];
                        }
                        trailX[0] = trailX[0] - 6;
                        trailY[0] = lastY;
                        for (int k = 0; k < trailX.length; k++) {
                            int image = 1;
                            int shiftX = 0;
                            // The head uses image 0 and sits 25 pixels further left; all the other
                            // points use image 1.
                            if (k == 0) {
                                image = 0;
                                shiftX = -25;
                            }
                            g.drawImage(effectImages[image], moveFromX + trailX[k] + shiftX, moveFromY + trailY[k] + 0, 20);
                        }
                    }
                    if (this.animStage > 20) {
                        runState(58);
                    }
                    break;
                case 7:
                    // Four images on a diagonal over each foe slot, drawn from the last slot back
                    // to the first; image 0 shows on stages 1, 4, 7 and 10.
                    for (int k = foes.length - 1; k >= 0; k--) {
                        int image = 1;
                        int[] offsetsX = {-16, 0, 16, 32};
                        int[] offsetsY = {-8, 0, 8, 16};
                        if ((this.animStage - 1) % 3 == 0) {
                            image = 0;
                        }
                        for (int n = 0; n < offsetsX.length; n++) {
                            g.drawImage(effectImages[image], this.foeBaseX + slotOffsetX[k] + offsetsX[n], this.foeBaseY + slotOffsetY[k] + offsetsY[n], 20);
                        }
                    }
                    if (this.animStage > 12) {
                        runState(58);
                    }
                    break;
                case 8:
                    {
                        int baseX = this.foeBaseX;
                        int baseY = this.foeBaseY;
                        // Stages up to 5 send three images out from moveFrom, 16 pixels left and 4
                        // pixels up per stage plus a fifth of the delta, alternating images by
                        // stage parity.
                        if (this.animStage <= 5) {
                            int[] offsetsX = {0, 16, -16};
                            int[] offsetsY = {0, -8, 8};
                            int image = this.animStage % 2;
                            for (int n = 0; n < offsetsX.length; n++) {
                                g.drawImage(effectImages[image], moveFromX - 1 * this.animStage * 16 - 1 * (this.animStage * moveDeltaX) / 5 + offsetsX[n],
                                        moveFromY - 5 - 1 * this.animStage * 4 - 1 * (this.animStage * moveDeltaY) / 5 + offsetsY[n], 20);
                            }
                        } else if (this.animStage <= 7) {
                            // Stages 6 and 7 draw a two-image pair over every foe slot.
                            for (int k = foes.length - 1; k >= 0; k--) {
                                int image = 1;
                                int[] offsetsX = {0, 16};
                                int[] offsetsY = {0, 8};
                                if (this.animStage % 2 == 0) {
                                    image = 0;
                                }
                                for (int n = 0; n < offsetsX.length; n++) {
                                    g.drawImage(effectImages[image], baseX + slotOffsetX[k] + offsetsX[n], baseY + slotOffsetY[k] + offsetsY[n], 20);
                                }
                            }
                        } else {
                            // From stage 8 four images spread out from foeBaseX/foeBaseY.
                            int image = 1;
                            if (this.animStage % 2 == 0) {
                                image = 0;
                            }
                            int[] offsetsX = {32, 32, -32, -32};
                            int[] offsetsY = {16, -16, 16, -16};
                            for (int n = 0; n < offsetsX.length; n++) {
                                // n/2 == 0 holds for n 0 and 1; at stage 9 image 0 sits at (64,32)
                                // and image 3 at (-64,-32).
                                if (n / 2 == 0) {
                                    offsetsX[n] += (this.animStage - 7) * 16;
                                } else {
                                    offsetsX[n] -= (this.animStage - 7) * 16;
                                }
                                if (n % 2 == 0) {
                                    offsetsY[n] += (this.animStage - 7) * 8;
                                } else {
                                    offsetsY[n] -= (this.animStage - 7) * 8;
                                }
                                g.drawImage(effectImages[image], baseX + offsetsX[n], baseY + offsetsY[n], 20);
                            }
                        }
                        if (this.animStage > 16) {
                            runState(58);
                        }
                        break;
                    }
                case 9:
                    {
                        int baseX = this.foeBaseX;
                        int baseY = this.foeBaseY;
                        int unit = this.activeUnit;
                        // The image falls 5 pixels per stage from the top edge in the acting
                        // foe's column.
                        g.drawImage(effectImages[0], baseX + slotOffsetX[unit], this.animStage * 5 + slotOffsetY[unit], 20);
                        if (this.animStage == 4) {
                            // At stage 4 both spark images are loaded again and 40 particles burst
                            // from the slot with speeds from -9 to 9; runState follows on the next
                            // stage.
                            Image[] sparks;
                            (sparks = new Image[2])[0] = imageLoader.loadImage("/mg01.i");
                            sparks[1] = imageLoader.loadImage("/mg02.i");
                            int count = 0;
                            ParticleEffect particles = new ParticleEffect(sparks, 40);
                            for (int k = 0; k < 40; k++) {
                                particles.setParticle(k, baseX + slotOffsetX[unit], baseY + slotOffsetY[unit], random.nextInt() % 10, random.nextInt() % 10, 20);
                            }
                            effects.addElement(particles);
                        }
                        if (this.animStage > 4) {
                            runState(58);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // Queued effects are drawn in insertion order over everything else.
        for (int i = 0; i < effects.size(); i++) {
            ((ParticleEffect) effects.elementAt(i)).draw(g);
        }
    }

    /**
     * Returns the position, not the id, of the first unit whose kind matches; list 0 searches
     * party, any other value searches charList, and no match gives -1.
     */
    public final int indexOfUnit(int kind, int list) {
        int count = 0;
        Vector units = charList;
        if (list == 0) {
            units = party;
        }
        for (int i = 0; i < units.size(); i++) {
            if (kind == ((Enemy) units.elementAt(i)).kind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the id of the first charList unit whose name equals name, or -1; a null name throws
     * NullPointerException from compareTo.
     */
    public final int unitIdByName(String name) {
        for (int i = 0; i < charList.size(); i++) {
            if (name.compareTo(((Enemy) charList.elementAt(i)).name) == 0) {
                return ((Enemy) charList.elementAt(i)).id;
            }
        }
        return -1;
    }

    /**
     * The tile check uses the position before this move, so a script fires for the tile the player
     * already stands on when it differs from lastTileIndex.
     */
    public final void movePlayer(int direction) {
        player.setDirection(direction);
        int tile = cellIndexAt(player.x + player.hitX + player.hitWidth / 2, player.y + player.hitY + player.hitHeight / 2);
        int lineIndex;
        // Entering a tile with an attached script starts it
        if ((lineIndex = findTileIndex(tile)) != -1 && lastTileIndex != tile && phase == 5) {
            loadScript(resourceLoader, new StringBuffer().append("/").append(tileScripts[lineIndex]).toString());
            phase = 3;
        }
        lastTileIndex = tile;
        // The requested direction is kept in level, because the loop below changes the facing for
        // each move code; setState restores it afterwards.
        player.level = direction;
        int blockedBy = -1;
        movesMade = 0;
        // Each code is tried in turn; with codes {1,4}, if 1 is free and 4 is blocked by unit 3,
        // movesMade ends at 1 and focusIndex at 3.
        for (int i = 0; i < player.moveCodes.length; i++) {
            player.setDirection(player.moveCodes[i]);
            if (canPlaceUnit(player)) {
                movePlayerDirection(player.moveCodes[i]);
                movesMade++;
            } else if (focusIndex != 0) {
                blockedBy = focusIndex;
            }
        }
        focusIndex = blockedBy;
        player.setState(player.level);
        recordTrail();
        updateFollowers();
        stepCount++;
        // A battle starts only after more than encounterSteps moves, and only while encountersEnabled is
        // set and encounterSetting is positive.
        if (encountersEnabled && stepCount > encounterSteps && encounterSetting > 0) {
            initBattle();
        }
    }

    /**
     * Tests one moveSpeed step in the unit's facing: 1 moves down, 2 left, 3 up, 4 right, and any
     * other value tests the current spot.
     */
    public final boolean canPlaceUnit(Enemy unit) {
        blocked = false;
        int hitLeft = unit.x + unit.hitX;
        int hitTop = unit.y + unit.hitY;
        int left = unit.x;
        int top = unit.y;
        switch (unit.facing) {
            case 1:
                hitTop += unit.moveSpeed;
                top += unit.moveSpeed;
                break;
            case 2:
                hitLeft -= unit.moveSpeed;
                left -= unit.moveSpeed;
                break;
            case 3:
                hitTop -= unit.moveSpeed;
                top -= unit.moveSpeed;
                break;
            case 4:
                hitLeft += unit.moveSpeed;
                left += unit.moveSpeed;
                break;
            default:
                break;
        }
        // The frame must stay strictly inside the map, so a frame whose right edge lands exactly
        // on the map width is refused.
        if (left >= 0 && top >= 0 && left + unit.frameWidth < mapCols * tileWidth && top + unit.frameHeight < mapRows * tileHeight) {
            // Edge midpoints, corners and centre of the hit box must be on free tiles
            if (!isTileFreeFor(unit, hitLeft + unit.hitWidth / 2, hitTop)) {
                return false;
            }
            if (!isTileFreeFor(unit, hitLeft + unit.hitWidth / 2, hitTop + unit.hitHeight)) {
                return false;
            }
            if (!isTileFreeFor(unit, hitLeft, hitTop + unit.hitHeight / 2)) {
                return false;
            }
            if (!isTileFreeFor(unit, hitLeft + unit.hitWidth, hitTop + unit.hitHeight / 2)) {
                return false;
            }
            if (!isTileFreeFor(unit, hitLeft, hitTop)) {
                return false;
            }
            if (!isTileFreeFor(unit, hitLeft + unit.hitWidth, hitTop)) {
                return false;
            }
            if (!isTileFreeFor(unit, hitLeft + unit.hitWidth, hitTop + unit.hitHeight)) {
                return false;
            }
            if (!isTileFreeFor(unit, hitLeft, hitTop + unit.hitHeight)) {
                return false;
            }
            if (!isTileFreeFor(unit, hitLeft + unit.hitWidth / 2, hitTop + unit.hitHeight / 2)) {
                return false;
            }
            int free = 1;
            for (int i = 0; i < charList.size(); i++) {
                Enemy other;
                // A unit is tested if it is not the moving unit, isSpriteVisible accepts it, and
                // it is either index 0 or has visible false.
                if ((!(other = (Enemy) charList.elementAt(i)).visible || i <= 0) && !other.equals(unit) && isSpriteVisible((Enemy) charList.elementAt(i))) {
                    // Only the four corners and the centre are tested against the other unit, and
                    // any one of them counts as contact.
                    if (other.contains(hitLeft, hitTop)) {
                        free = 0;
                    } else if (other.contains(hitLeft + unit.hitWidth, hitTop)) {
                        free = 0;
                    } else if (other.contains(hitLeft, hitTop + unit.hitHeight)) {
                        free = 0;
                    } else if (other.contains(hitLeft + unit.hitWidth, hitTop + unit.hitHeight)) {
                        free = 0;
                    } else if (other.contains(hitLeft + unit.hitWidth / 2, hitTop + unit.hitHeight / 2)) {
                        free = 0;
                    }
                    if (free == 0) {
                        // A unit running into the player starts its script
                        if (!unit.equals(player) && i == 0 && unit.triggersOnContact && unit.hp > 0 && phase == 5 && fightMenu == null) {
                            focusIndex = unit.id;
                            if (player.hp > 0) {
                                loadScript(resourceLoader, unit.label);
                            }
                            phase = 3;
                        }
                        // The player running into a talkable unit turns it and starts its script
                        if (unit.equals(player)) {
                            focusIndex = other.id;
                            Enemy target;
                            if ((target = findSpriteById(focusIndex)) != null && phase == 5 && fightMenu == null && target.moving) {
                                target.setDirection(player.facing);
                                if (player.hp > 0) {
                                    loadScript(resourceLoader, target.label);
                                }
                                phase = 3;
                            }
                        }
                        // Any contact refuses the move, whether or not a script started.
                        return false;
                    }
                }
            }
            return true;
        }
        // When the player's step would leave the map, focusIndex is cleared.
        if (unit.id == 0) {
            focusIndex = -1;
        }
        return false;
    }

    /**
     * The unit argument does not affect the result: the pixel's tile index is looked up and passed
     * to isCellPassable.
     */
    public final boolean isTileFreeFor(Enemy unit, int px, int py) {
        if (!isCellPassable(cellIndexAt(px, py))) {
            blocked = true;
            return false;
        }
        return true;
    }

    /*
     * Holds the game's shared state: the map, the sprites, items, character stats, settings and the
     * lines of the current script. It also moves sprites and the camera, builds battles and loads
     * scripts. Most of this state is static and is read and written by many methods. `phase` is set to
     * 4 while work is under way and to 3 when it is done. `initScripts` keeps calling
     * `stepScript` until `phase` becomes 5. `initScripts` must run first, because it creates
     * the `scriptLines` vector that the loading, screen-change and battle code clear and fill.
     */

    /**
     * Builds each settings entry from its label plus on or off. A flag of 0 shows off and any
     * other value shows on. optionsMenu must already exist, and the second label is rewritten
     * here so that it gains its colon.
     */
    public final void refreshSettingLabels() {
        String s = onOffLabels[0];
        if (soundFlags[0] == 0) {
            s = onOffLabels[1];
        }
        optionItems[0] = "音效：";
        optionsMenu.items[0] = optionItems[0] + s;
        String s1 = onOffLabels[0];
        if (soundFlags[1] == 0) {
            s1 = onOffLabels[1];
        }
        optionItems[1] = "振动：";
        optionsMenu.items[1] = optionItems[1] + s1;
    }

    /**
     * Direction codes: 4 adds to x, 2 subtracts from x, 3 subtracts from y and 1 adds to y.
     * Vertical steps use half the speed with integer division, so speed 5 moves y by 2 and speed 1
     * does not move y at all. tick advances only when the sprite is both moving and hittable.
     */
    public final void moveSprite(Enemy sp, byte dir) {
        if (!sp.moving || !sp.hittable) {
            return;
        }
        switch (dir) {
            case 4:
                sp.x += sp.moveSpeed;
                break;
            case 3:
                sp.y -= sp.moveSpeed / 2;
                break;
            case 2:
                sp.x -= sp.moveSpeed;
                break;
            case 1:
                sp.y += sp.moveSpeed / 2;
                break;
        }
        sp.tick++;
    }

    /**
     * Reads the byte pair for index i, which starts 4 bytes into mapData. The result is false if
     * the first byte is zero or if any of the mapCellBytes bytes is negative. An index past the
     * end raises an exception that is caught, and the result is then true.
     */
    public final boolean isCellPassable(int i) {

        try {
            if (mapData[i * 2 + 4] == 0x00) {
                return false;
            }
            for (int j = 0; j < mapCellBytes; j++) {
                if (mapData[i * 2 + j + 4] < 0) {
                    return false;
                }
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Row-major cell number; with 36-pixel tiles and mapCols 10, the point (80, 40) gives 1 * 10 +
     * 2 = 12.
     */
    public final int cellIndexAt(int x, int y) {
        return y / tileHeight * mapCols + x / tileWidth;
    }

    /**
     * The camera offsets are zero or negative, so their absolute value is the view origin. The
     * check is a rectangle-overlap test, so a sprite that only touches an edge of the view counts
     * as hidden.
     */
    public final boolean isSpriteVisible(Enemy s) {
        if (s.x + s.frameWidth <= Math.abs(cameraX)
                || s.y + s.frameHeight <= Math.abs(cameraY)
                || s.x >= Math.abs(cameraX) + screenWidth
                || s.y >= Math.abs(cameraY) + screenHeight) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares the player's centre with the screen centre to decide whether a move in that
     * direction should scroll the map. For direction 2 the result is true when the player is at or
     * right of the centre, and for 4 when at or left of it. Any unknown direction gives true.
     */
    public final boolean isPlayerFacing(int dir) {
        int px = player.travelX + player.frameWidth / 2;
        int py = player.travelY + player.frameHeight / 2;
        int rx = screenWidth / 2;
        int ry = screenHeight / 2;
        if (dir == 2) {
            if (px < rx) {
                return false;
            } else {
                return true;
            }
        } else if (dir == 4) {
            if (px > rx) {
                return false;
            } else {
                return true;
            }
        } else if (dir == 3) {
            if (py < ry) {
                return false;
            } else {
                return true;
            }
        } else if (dir == 1) {
            if (py > ry) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public final Enemy findSpriteById(int id) {
        try {
            int i = indexOfSpriteId(id);
            if (i < 0) {
                return null;
            }
            return (Enemy) charList.elementAt(i);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Linear scan that returns the first sprite whose id matches, or -1.
     */
    public final int indexOfSpriteId(int id) {
        for (int i = 0; i < charList.size(); i++) {
            if (((Enemy) charList.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The camera runs from 0 down to screenWidth minus the map width in pixels. Horizontal moves
     * use the full step and vertical moves use half of it, and spriteScrollX or spriteScrollY shift by
     * the same amount. Example: a 128-pixel screen and 10 columns of 36 give a limit of -232. With
     * step 4, -228 becomes -232, and the next test fails because -236 is not greater than -236. An
     * unknown direction returns true without moving anything.
     */
    public final boolean scrollCamera(int direction, int stepX) {
        switch (direction) {
            case 4:
                if (cameraX < 0) {
                    cameraX += stepX;
                    spriteScrollX += stepX;
                    return true;
                }
                return false;
            case 3:
                if (cameraY - stepX / 2 > screenHeight - mapRows * tileHeight - stepX / 2) {
                    cameraY -= stepX / 2;
                    spriteScrollY -= stepX / 2;
                    return true;
                }
                return false;
            case 2:
                if (cameraX - stepX > screenWidth - mapCols * tileWidth - stepX) {
                    cameraX -= stepX;
                    spriteScrollX -= stepX;
                    return true;
                }
                return false;
            case 1:
                if (cameraY < 0) {
                    cameraY += stepX / 2;
                    spriteScrollY += stepX / 2;
                    return true;
                }
                return false;
        }
        return true;
    }

    /**
     * When the player is on the scrolling side of the screen, the map scrolls and player.step is
     * called. Otherwise, or when the camera is already at a map edge, player.move moves the player
     * within the screen rectangle.
     */
    private void movePlayerDirection(int dir) {
        if (isPlayerFacing(dir)) {
            if (scrollCamera(dir, player.moveSpeed)) {
                player.step(dir);
            } else {
                player.move(dir, 0, 0, screenWidth, screenHeight);
            }
        } else {
            player.move(dir, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * The current screen is kept in returnState so that it can be restored later. The text is
     * wrapped 40 pixels narrower than the screen, and the box is centred at 17 pixels per line:
     * three lines on a 128-pixel screen give y = (128 - 51) / 2 = 38.
     */
    public final void showMessage(String text, int duration) {
        returnState = screenState;
        dialogTimer = duration;
        messageLines = wrapText(text, screenWidth - 40);
        battleMenu = new Menu(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2, messageLines.length, 1, screenWidth - 26);
        battleMenu.visible = false;
        screenState = 14;
        phase = 4;
    }

    // Script command '2': a timed pause of ms with no message box, which run() ends in state 14
    public final void sleepTicks(int ms) {
        returnState = screenState;
        dialogTimer = ms;
        dialogElapsed = 0;
        battleMenu = null;
        screenState = 14;
        phase = 4;
    }

    /**
     * moveDirection keeps the direction, and moveTicks restarts the step count. The frame target is the
     * number of tiles times the frames needed per tile, minus one: two 36-pixel tiles at speed 4
     * give 2 * 9 - 1 = 17. The sprite for activeSlot must exist, and a speed of zero throws
     * ArithmeticException. Slot 0 keeps its facing.
     */
    public final void startMoveAnimation(int direction, int tiles) {
        moveDirection = direction;
        moveTicks = 0;
        int moveSpeed = findSpriteById(activeSlot).moveSpeed; //speed
        if (activeSlot != 0) {
            findSpriteById(activeSlot).facing = (byte) direction;
        }
        moveTickLimit = tiles * (tileWidth / moveSpeed) - 1;
        autoMoving = true;
        phase = 4;
    }

    public final void showChoiceMenu() {
        // Copied so that the menu gets its own array rather than the shared static labels.
        String[] labels = new String[confirmLabels.length];
        for (int i = 0; i < confirmLabels.length; i++) {
            labels[i] = confirmLabels[i];
        }
        choiceMenu = new Menu(null, labels, 0, 40, 2, 1, 75);
        screenState = 122;
    }

    /**
     * Codes 0 and 1 drop the map, dialog and image resources and empty the script list before
     * collecting garbage. Code 0 then stops the music and loads the menu assets, while 1 only sets
     * musicStarted. Any other code ends the battle and, if the focus sprite is moving, turns it
     * to the player's facing before setting screen 11.
     */
    public final void changeScreen(int code) {
        if (code == 0 || code == 1) {
            dialogText = " ";
            actorImages = null;
            tileScripts = null;
            itemMenu = null;
            enemyName = null;
            choiceMenu = null;

            clearImageCache();

            mapData = null;

            scriptLines.removeAllElements();
            pendingIndex = -1;

            System.gc();
            if (code == 0) {
                if (bgMusic != null) {
                    bgMusic.stop();
                }
                musicStarted = false;
                loadMenuAssets();
                return;
            }
            musicStarted = true;
        } else {
            this.clearBattle();
            if (focusIndex >= 0 && findSpriteById(focusIndex).moving) {
                findSpriteById(focusIndex).setState(player.facing);
            }
            phase = 5;
            screenState = 11;
        }
    }

    /**
     * The amount is added without checks, so a negative amount removes coins.
     */
    public final void addCoins(int amount, boolean showPopup) {
        coins += amount;
        if (showPopup) {
            showMessage("得到：" + String.valueOf(amount) + "金币", 800);
        }
    }

    /**
     * Placed with both flags false, so the sprite is not added to the party. The pixel offsets are
     * applied after the tile position, and the sprite is frozen.
     */
    public final void spawnSpriteAt(int type, int dir, int offX, int offY, int toX, int toY, String anim) {
        Enemy sp = createSprite(type, dir, offX, offY, false, false, anim, null);
        sp.x = sp.x + toX;
        sp.y += toY;
        sp.frozen = true;
    }

    /**
     * The argument named active becomes sp.visible and the one named visible becomes sp.moving.
     * Ids are pre-incremented, so the first sprite gets 1. Coordinates are given in tiles and
     * converted to pixels.
     */
    public final Enemy createSprite(int id, int dir, int mapX, int mapY, boolean active, boolean visible, String keyword, String image) {
        nextUnitId++;
        phase = 4;
        Enemy sp = new Enemy(id, nextUnitId);
        sp.setState(dir);
        sp.hittable = true;
        sp.visible = active;
        sp.moving = visible;
        sp.label = keyword;
        sp.note = image;
        sp.x = mapX * tileWidth;
        sp.y = mapY * tileHeight;

        // When loading from a save, the four corners of the player's hit box, offset by savedPlayerX
        // and savedPlayerY, are tested against the new sprite. If any corner overlaps, the sprite is
        // pushed one tile down. If that spot is not placeable, it ends one tile above its first
        // position.
        if (fromSave && (sp.contains(savedPlayerX + player.hitX, savedPlayerY + player.hitY) || sp.contains(savedPlayerX + player.hitX, savedPlayerY + player.hitY + player.hitHeight) || sp.contains(savedPlayerX + player.hitX + player.hitWidth, savedPlayerY + player.hitY + player.hitHeight) || sp.contains(savedPlayerX + player.hitX + player.hitWidth, savedPlayerY + player.hitY))) {
            sp.y += tileHeight;
            if (!canPlaceUnit(sp)) {
                sp.y -= tileHeight * 2;
            } else if (!canPlaceUnit(sp)) {
                sp.x += tileWidth;
            } else if (!canPlaceUnit(sp)) {
                sp.x -= tileWidth * 2;
            }
        }


        if (active) {
            // Flags R1 and R2 are raised to 1 only while they are still 0, so a value that was
            // already set is kept.
            if (id == 1) {
                if (variableValue("R1") == 0) {
                    setFlag("R1", 1);
                }
            } else if (id == 2) {
                if (variableValue("R2") == 0) {
                    setFlag("R2", 1);
                }
            }
        }

        sp.setState(dir);
        charList.addElement(sp);

        // Only sprites created with the first flag true join the party list.
        if (sp.visible) {
            party.addElement(sp);
        }

        phase = 3;
        return sp;
    }

    public final void initBattle() {
        screenState = 19;
        phase = 5;

        scriptLines.removeAllElements();
        effects.removeAllElements();
        try {
            // If loading fails, the exception is swallowed and the previous images stay in place.
            gaugeImage = imageLoader.loadImage("/hp.i");
            frameImage = imageLoader.loadImage("/hpe.i");
        } catch (Exception e) {
        }
        pendingAction = -1;
        int lastId, slot = 0;
        Enemy focus = findSpriteById(focusIndex);

        // When the focus sprite exists and scriptedFight is set, there are extraFoes + 3 foes. The
        // first foe uses the focus sprite's kind and the rest use foeKinds[0]. With
        // extraFoes 0, the ids are -1, -2 and -3.
        if (focus != null && scriptedFight) {
            lastId = -1 * (extraFoes + 3);
            foes = new Enemy[-1 * lastId];
            for (int num = -1; num >= lastId; num--) {
                if (num == -1) {
                    foes[slot] = new Enemy(focus.kind, num);
                    foes[slot].maxHp = foes[slot].hp;
                    slot++;
                } else {
                    foes[slot] = new Enemy(foeKinds[0], num);
                    foes[slot].maxHp = foes[slot].hp;
                    slot++;
                }
            }
        } else {
            // abs(nextInt % 3) + 1 gives 1 to 3, and a result of 1 is raised to 3, so a random
            // fight has 2 or 3 foes. Each foe takes a random palette entry.
            lastId = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (lastId == -1) {
                lastId = -1 - 2;
            }
            foes = new Enemy[-1 * lastId];
            for (int num = -1; num >= lastId; num--) {
                int pick = Math.abs(random.nextInt() % foeKinds.length);

                foes[slot] = new Enemy(foeKinds[pick], num);
                foes[slot].maxHp = foes[slot].hp;
                slot++;
            }
        }

        int max = party.size();

        activeAllyOrder = new int[max];
        heroes = new Enemy[max];
        activeEnemyOrder = new int[foes.length];
        gauges = new int[3];
        awaitingMenu = new boolean[3];

        int i;
        for (i = 0; i < 3; i++) {
            // Each slot starts at two thirds of its base stat with integer division, so 30 gives
            // 20.
            gauges[i] = GameCanvas.gaugeMax[i] * 2 / 3;
            awaitingMenu[i] = true;
        }
        //味方の選出
        for (i = 0; i < max; i++) {
            // Slot i takes the party member whose kind equals i and falls back to index i when
            // there is none. Party kinds {2, 0} put index 1 in slot 0 and also in slot 1.
            int target = i;
            for (int j = 0; j < max; j++) {
                if (i == ((Enemy) party.elementAt(j)).kind) {
                    target = j;
                    break;
                }
            }
            heroes[i] = (Enemy) party.elementAt(target);
            activeAllyOrder[i] = -1;
            heroes[i].hasMarker = false;
        }
        //敵の選出
        foeGauges = new int[foes.length];
        for (i = 0; i < foes.length; i++) {
            activeEnemyOrder[i] = -1;
            foeGauges[i] = 0;
            foes[i].hasMarker = false;
        }
        alivePlayers = new int[max + 1];
        for (i = 0; i < alivePlayers.length; i++) {
            if (i == 0) {
                alivePlayers[i] = max;
            } else {
                alivePlayers[i] = i - 1;
            }
        }

        aliveEnemies = new int[foes.length + 1];
        for (i = 0; i < aliveEnemies.length; i++) {
            if (i == 0) {
                aliveEnemies[i] = foes.length;
            } else {
                aliveEnemies[i] = i - 1;
            }
        }

        startPhase(-1);
    }

    public final void initFightMenu() {

        // fight.i is cut into 16 by 16 icons and laid out as one row of five, 34 pixels above the
        // bottom. The sizes must be set before layout is called.
        fightMenu = new Menu(splitImage(imageLoader.loadImage("/fight.i"), 16, 16, 0xFFFFFFFF), 20, screenHeight - 34, 1, 5);
        fightMenu.labels = battleItems;
        fightMenu.itemWidth = 20;
        fightMenu.itemHeight = 20;
        fightMenu.centered = true;
        fightMenu.layout();
        fightMenu.visible = true;

    }

    public final void removeSpriteById(int id) {
        // Cleared even when no sprite has this id.
        focusIndex = -1;
        int index = indexOfSpriteId(id);
        if (index < 0) {
            return;
        }
        charList.removeElementAt(index);
    }

    public final void addItem(int id, boolean showPopup) {
        // Ids outside the count table are ignored, and counts have no upper cap.
        if (id < 0 || id >= itemCounts.length) {
            return;
        }
        itemCounts[id]++;
        if (showPopup) {
            showMessage("得到：" + itemNames[id], 1000);
        }
    }

    public final void applyItemEffect(int charSlot, int itemType, int effectIndex, int targetCharSlot) {
        if (itemType < 0 || itemType >= itemCounts.length) {
            return;
        }
        // The character's value in levels must reach the item's column-4 table entry, or
        // nothing changes.
        if (levels[charSlot] < getEquipValue(itemType, 4)) {
            return;
        }
        // targetCharSlot multiplies the table value, so a negative value reverses the effect. With
        // a column-5 entry of 3 and a multiplier of 2, case 1 adds 6. Effects 0 and 3 share the
        // defense column, and any other index changes nothing.
        switch (effectIndex) {
            case 0:
            case 3:
                roleDefense[charSlot] += targetCharSlot * getEquipValue(itemType, 8);
                return;
            case 1:
                roleMaxHp[charSlot] += targetCharSlot * getEquipValue(itemType, 5);
                return;
            case 2:
                roleAttack[charSlot] += targetCharSlot * getEquipValue(itemType, 7);
                roleMaxMp[charSlot] += targetCharSlot * getEquipValue(itemType, 6);
                return;
            case 4:
                chargeRate[charSlot] += targetCharSlot * getEquipValue(itemType, 9);
                break;
        }
    }

    public final void loadBackground(String targetbg) {
        screenState = 9;
        keysLocked = false;
        if (player != null) {
            player.level = 7;
        }
        enemyName = targetbg;
        frameIndex = 0;

        // Picks one of three images, r0 to r2, and cuts it into six frames of equal width; a
        // 192-pixel sheet gives 32-pixel frames.
        int rand = Math.abs(random.nextInt() % 3);
        Image img = imageLoader.loadImage("/r" + rand + ".i");

        buttonImages[0] = splitImage(img, img.getWidth() / 6, img.getHeight(), 0xFFFFFFFF);

        hasArcs = false;
        fullScreen = false;
        active = true;
    }

    /**
     * Creates the script list and zeroes every flag before loading var.s. It then spins, calling
     * stepScript, until phase reaches 5.
     */
    public final void initScripts() {
        scriptLines = new Vector();
        for (int i = 0; i < flagValues.length; i++) {
            flagValues[i] = 0;
        }

        loadScript(imageLoader, "/var.s");
        phase = 3;
        while (phase != 5) {
            stepScript();
        }
    }

    // Splits the script into non-empty lines; remembers where the first line starting with '4' or 'I' is.
    private boolean loadScript(ResourceLoader loader, String scriptName) {
        scriptBodyStart = -1;
        // If the named entry is absent from the given loader, the read falls back to imageLoader.
        if (loader.findEntry(scriptName) < 0) {
            loader = imageLoader;
        }
        phase = 4;
        if (scriptName == null) {
            return false;
        }
        if (scriptName.trim().length() <= 0) {
            return false;
        }
        currentScript = scriptName;
        // The trailing '\r' makes sure the last line is flushed too.
        String text = loader.getText(scriptName) + '\r';
        int start = 0;
        pendingIndex = 0;
        scriptLines.removeAllElements();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(start, i).trim());
                // The next substring starts on the '\r' itself, and trim removes it along with any
                // '\n'. For example, "A\r\nB" yields "A" and then "B".
                start = i;
                if (line.trim().length() > 0) {
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && scriptBodyStart < 0) {
                        scriptBodyStart = scriptLines.size();
                    }
                    scriptLines.addElement(line);
                }
            }
        }
        // With no marker line, the body index points past the last line.
        if (scriptBodyStart < 0) {
            scriptBodyStart = scriptLines.size();
        }
        phase = 3;
        return true;
    }

    /**
     * Writes the value at the index that variableIndex returns for the name.
     */
    private void setFlag(String name, int value) {
        flagValues[variableIndex(name)] = value;
    }

    /*
     * Runs a line-based event script for a scene and holds the scene state that the script commands
     * change: actors, party, camera, map bytes, script variables, dialog, menus and sprites.
     * executeCommand is the hub: it dispatches on a line's first character, pulls comma-separated
     * arguments through extractToken, getIntField and extractBoolToken, and writes to the shared
     * static and instance fields. Branching commands call evaluateCondition, which splits on one && or
     * || and hands each side to compareCondition. That reads named slots through variableValue. Jumps
     * move the static pendingIndex inside the static scriptLines vector, so every command shares one
     * script position.
     */

    /**
     * Executes one script line. The first character selects the command,
     * the rest holds its comma separated arguments. Label lines end in ':' and are skipped.
     */
    public final void executeCommand(String line) {
        if (line.charAt(line.length() - 1) == ':') {
            return;
        }
        switch (line.charAt(0)) {
            case '0':
                {
                    // Argument 1 is the tile column and argument 2 the tile row; they are turned
                    // into pixels with the tile size.
                    int tileX = getIntField(line, 1);
                    int tileY = getIntField(line, 2);
                    accelX = tileX;
                    accelY = tileY;
                    jumpPower = player.facing;
                    int pixelX = accelX * tileWidth;
                    int pixelY = accelY * tileHeight;
                    // Every trail entry gets the new position and direction, so no entry still
                    // holds a position from before the jump.
                    for (int step = 0; step < 16; step++) {
                        trail[step][0] = pixelX;
                        trail[step][1] = pixelY;
                        trail[step][2] = jumpPower;
                    }
                    player.x = pixelX;
                    player.y = pixelY;
                    repaint();
                    // Camera offsets are zeroed after the player is placed, so the view starts
                    // from the map origin.
                    cameraY = 0;
                    cameraX = 0;
                    player.reset();
                    for (int pos = player.x; pos < tileX * tileWidth; pos += player.moveSpeed) {
                        movePlayerDirection(2);
                        updateMapBuffer();
                    }
                    for (int pos = player.y; pos < tileY * tileHeight; pos += player.moveSpeed / 2) {
                        movePlayerDirection(3);
                        updateMapBuffer();
                    }
                    return;
                }
            case '1':
                // Dialog starts again at its first line. The text in argument 2 is wrapped to 20
                // pixels less than screenWidth; with the default width of 128 that is 108.
                firstVisible = 0;
                selectedName = extractToken(line, 1);
                introLines = wrapText(extractToken(line, 2), screenWidth - 20);
                screenState = 12;
                phase = 4;
                return;
            case '2':
                sleepTicks(getIntField(line, 1));
                return;
            case '3':
                {
                    loadMap(extractToken(line, 1), extractToken(line, 2));
                    return;
                }
            case '4':
                {
                    int duration = getIntField(line, 2);
                    // The blocking flag is stored before showMessage runs, so showMessage sees the
                    // new value.
                    clearBackground = extractBoolToken(line, 3);
                    showMessage(extractToken(line, 1), duration);
                    return;
                }
            case '6':
                {
                    // The current resource name is kept before the new script loads. pendingIndex
                    // becomes -1, one before the first line of the new script.
                    currentName = inputText;
                    phase = 5;
                    loadScript(resourceLoader, extractToken(line, 1));
                    pendingIndex = -1;
                    return;
                }
            case '7':
                return;
            case '8':
                {
                    // assignment: name = value, or name = a op b
                    String[] operators = {"+", "-", "*", "/", "%"};
                    // The expression is everything after the command character. The target name is
                    // the text before '=', trimmed and matched without regard to case.
                    String expression = line.substring(1, line.length());
                    int target = variableIndex(getToken(expression, 1, "=").trim());
                    int assignAt = expression.indexOf('=');
                    int operatorAt = 0;
                    int operator = -1;
                    // Operators are tried in the order + - * / %, and the first one present
                    // anywhere wins. Only one binary operation is evaluated.
                    for (int n = 0; n < operators.length; n++) {
                        if ((operatorAt = expression.indexOf(operators[n])) >= 0) {
                            operator = n;
                            break;
                        }
                    }
                    if (operator >= 0) {
                        String left = expression.substring(assignAt + 1, operatorAt).trim();
                        String right = expression.substring(operatorAt + 1, expression.length()).trim();
                        int leftValue;
                        // Each operand is read as a variable first. A result of 0, from an unknown
                        // name or a variable holding 0, makes the text go to parseInt instead.
                        // Example: with s = 4, "gs = s + 3" gives 4 + 3, so gs becomes 7.
                        if ((leftValue = variableValue(left)) == 0) {
                            leftValue = parseInt(left);
                        }
                        int rightValue;
                        if ((rightValue = variableValue(right)) == 0) {
                            rightValue = parseInt(right);
                        }
                        int result = 0;
                        switch (operator) {
                            case 0:
                                result = leftValue + rightValue;
                                break;
                            case 1:
                                result = leftValue - rightValue;
                                break;
                            case 2:
                                result = leftValue * rightValue;
                                break;
                            case 3:
                                // Division by zero prints a message and leaves result at 0, so the
                                // target is set to 0.
                                if (rightValue != 0) {
                                    result = leftValue / rightValue;
                                    break;
                                }
                                System.out.println("cmd error!");
                                break;
                            case 4:
                                result = leftValue % rightValue;
                                break;
                            default:
                                break;
                        }
                        setFlag(flagNames[target], result);
                        return;
                    }
                    // With no operator the right side is copied: from a variable when the name
                    // exists, otherwise from parseInt.
                    String value = expression.substring(assignAt + 1, expression.length()).trim();
                    if (variableIndex(value) >= 0) {
                        setFlag(flagNames[target], variableValue(value));
                    } else {
                        setFlag(flagNames[target], parseInt(value));
                    }
                    return;
                }
            case '9':
                {
                    // A true condition jumps to the label in argument 2.
                    if (evaluateCondition(extractToken(line, 1))) {
                        jumpToLabel(extractToken(line, 2));
                        return;
                    }
                    // A false condition with a label given falls through to the next line.
                    if (extractToken(line, 2).length() > 0) {
                        return;
                    }
                    // A false condition with an empty label skips ahead. pendingIndex advances past
                    // each line until one reads exactly "a", or to the end of the script.
                    for (int n = pendingIndex; n < scriptLines.size() && ((String) scriptLines.elementAt(n)).compareTo("a") != 0; n++) {
                        pendingIndex++;
                    }
                    return;
                }
            case ':':
                jumpToLabel(extractToken(line, 1));
                return;
            case ';':
                // pendingIndex is set past the last line, so no further command of this script is
                // reached.
                phase = 5;
                pendingIndex = scriptLines.size();
                return;
            case '<':
                {
                    createSprite(getIntField(line, 1), parseDirection(extractToken(line, 2).toLowerCase()), getIntField(line, 3),
                            getIntField(line, 4), extractBoolToken(line, 5), extractBoolToken(line, 6), extractToken(line, 7),
                            extractToken(line, 8));
                    return;
                }
            case '=':
                // The fade runs from argument 1 to argument 2 in steps of argument 3. The screen
                // and script state switch so the fade can run.
                keysLocked = true;
                cameraOffsetX = getIntField(line, 1);
                cameraOffsetY = getIntField(line, 2);
                cameraSpeed = getIntField(line, 3);
                screenState = 15;
                phase = 4;
                return;
            case '>':
                player.setDirection(parseDirection(extractToken(line, 1).toLowerCase()));
                return;
            case '?':
                {
                    int layer = getIntField(line, 1);
                    // The cell index is row times mapCols plus column. Each cell takes two
                    // bytes after a four-byte start, and the layer picks the byte. Example: column
                    // 3, row 2, 10 columns, layer 1 gives cell 23 and byte 23*2+1+4 = 51.
                    // redrawMap then applies the change.
                    int cell = getIntField(line, 3) * mapCols + getIntField(line, 2);
                    mapData[cell * 2 + layer + 4] = (byte) getIntField(line, 4);
                    redrawMap();
                    return;
                }
            case '@':
                {
                    int index = getIntField(line, 1);
                    // a relative index counts from the last party member
                    if (!extractBoolToken(line, 2)) {
                        // Example: with 3 party members, index 0 becomes 2, the last member, and
                        // -1 becomes 1.
                        index = party.size() - 1 + index;
                    }
                    removeSpriteById(index);
                    return;
                }
            case 'A':
                {
                    int index = getIntField(line, 1);
                    if (!extractBoolToken(line, 3)) {
                        index = party.size() - 1 + index;
                    }
                    findSpriteById(index).facing = (byte) parseDirection(extractToken(line, 2).toLowerCase());
                    return;
                }
            case 'B':
                activeSlot = getIntField(line, 1);
                // Argument 4 false means argument 1 counts from the last party member, as in the
                // '@' command.
                if (!extractBoolToken(line, 4)) {
                    activeSlot = party.size() - 1 + activeSlot;
                }
                startMoveAnimation(parseDirection(extractToken(line, 2).toLowerCase()), getIntField(line, 3));
                return;
            case 'C':
                {
                    int index = getIntField(line, 1);
                    if (!extractBoolToken(line, 3)) {
                        index = party.size() - 1 + index;
                    }
                    findSpriteById(index).visible = extractBoolToken(line, 2);
                    return;
                }
            case 'D':
                escapeAllowed = false;
                initBattle();
                return;
            case 'E':
                removeSpriteById(focusIndex);
                return;
            case 'F':
                // The marker's visibility is remembered and the marker hidden while actor 0 moves.
                savedEncounters = encountersEnabled;
                if (savedEncounters) {
                    encountersEnabled = false;
                }
                activeSlot = 0;
                startMoveAnimation(parseDirection(extractToken(line, 1).toLowerCase()), getIntField(line, 2));
                return;
            case 'H':
                loadBackground(extractToken(line, 1));
                return;
            case 'I':
                // Saved camera, player and scroll values are put back only once; the flag is
                // cleared so a second restore does nothing.
                if (fromSave) {
                    fromSave = false;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    player.x = savedPlayerX;
                    player.y = savedPlayerY;
                    player.travelX = savedTravelX;
                    player.travelY = savedTravelY;
                    player.facing = savedFacing;
                    spriteScrollX = savedSpriteScrollX;
                    spriteScrollY = savedSpriteScrollY;
                }
                // R1 and R2 at 1 are raised to 2 before the scene is restored; other values stay.
                if (variableValue("R1") == 1) {
                    setFlag("R1", 2);
                }
                if (variableValue("R2") == 1) {
                    setFlag("R2", 2);
                }
                redrawMap();
                screenState = 11;
                return;
            case 'K':
                {
                    int index = getIntField(line, 1);
                    if (!extractBoolToken(line, 3)) {
                        index = party.size() - 1 + index;
                    }
                    findSpriteById(index).note = extractToken(line, 2);
                    return;
                }
            case 'L':
                {
                    int index = getIntField(line, 1);
                    if (!extractBoolToken(line, 3)) {
                        index = party.size() - 1 + index;
                    }
                    findSpriteById(index).label = extractToken(line, 2).trim();
                    return;
                }
            case 'M':
                {
                    String resource = extractToken(line, 1);
                    inputText = resource;
                    // The scene stays if the requested resource is already loaded. inputText
                    // is updated either way.
                    if (dialogText.compareTo(resource) == 0) {
                        return;
                    }
                    if (resourceLoader != null) {
                        // Images and the old loader are dropped and System.gc is asked to run
                        // before the new loader is built, so both are not held at the same time.
                        // phase 3 is set after the swap.
                        actorImages = null;
                        clearImageCache();
                        resourceLoader = null;
                        System.gc();
                        dialogText = resource;
                        resourceLoader = new ResourceLoader(resource);
                        phase = 3;
                        return;
                    }
                    break;
                }
            case 'N':
                {
                    int school = getIntField(line, 1);
                    byte skill = (byte) getIntField(line, 2);
                    // The new skill goes at index count + 1 of its school's row and is stored only
                    // while that index is below the row length of 5. The announcement in argument
                    // 3 is shown whether or not the skill was stored.
                    int slot = lastSkillIndex[school];
                    slot++;
                    if (slot < learnedSkills[school].length) {
                        learnedSkills[school][slot] = skill;
                        lastSkillIndex[school]++;
                    }
                    if (extractBoolToken(line, 3)) {
                        showMessage(new StringBuffer().append("\u638c\u63e1\uff1a").append(skillNames[skill]).toString(), 1000);
                        return;
                    }
                    break;
                }
            case 'O':
                addItem((byte) getIntField(line, 1), extractBoolToken(line, 2));
                return;
            case 'P':
                return;
            case 'S':
                {
                    int column = getIntField(line, 1);
                    int eventIndex;
                    // The event key is row times mapCols plus column. Clearing the entry turns
                    // off that cell's event; an unknown cell changes nothing.
                    if ((eventIndex = findTileIndex(getIntField(line, 2) * mapCols + column)) >= 0) {
                        tileScripts[eventIndex] = null;
                        return;
                    }
                    break;
                }
            case 'T':
                {
                    // Any playing music is closed and released before a new player for the named
                    // resource is created and started.
                    if (bgMusic != null) {
                        bgMusic.dispose();
                        bgMusic = null;
                        System.gc();
                    }
                    bgMusic = new MusicPlayer(resourceLoader, extractToken(line, 1), "audio/midi");
                    extractBoolToken(line, 2);
                    bgMusic.play(false);
                    return;
                }
            case 'V':
                {
                    // Only groups that have a party member are reset; others keep their current
                    // value.
                    for (int n = 0; n < party.size(); n++) {
                        byte group = ((Enemy) party.elementAt(n)).kind;
                        roleHp[group] = roleMaxHp[group];
                    }
                    return;
                }
            case 'W':
                return;
            case 'X':
                removeSpriteById(unitIdByName(extractToken(line, 1)));
                return;
            case 'Y':
                activeSlot = unitIdByName(extractToken(line, 1));
                startMoveAnimation(parseDirection(extractToken(line, 2).toLowerCase()), getIntField(line, 3));
                return;
            case '[':
                return;
            case '\\':
                return;
            case '^':
                {
                    int scrollStep = getIntField(line, 1);
                    String portraitName = extractToken(line, 2);
                    int scrollWidth = getIntField(line, 3);
                    int lineHeight = getIntField(line, 4);
                    int portraitX = getIntField(line, 5);
                    int portraitY = getIntField(line, 6);
                    int lineLength = getIntField(line, 7);
                    // This portrait name returns early, so showPortrait is not called for it.
                    if (portraitName.compareTo("/face.i") == 0) {
                        return;
                    }
                    showPortrait(scrollStep, portraitName, scrollWidth, lineHeight, portraitX, portraitY, lineLength);
                    return;
                }
            case '_':
                bgMusic.stop();
                return;
            case '`':
                return;
            case 'b':
                return;
            case 'c':
                {
                    int index = getIntField(line, 1);
                    if (!extractBoolToken(line, 3)) {
                        index = party.size() - 1 + index;
                    }
                    findSpriteById(index).moveSpeed = getIntField(line, 2);
                    return;
                }
            case 'd':
                {
                    int id = getIntField(line, 1);
                    if (extractBoolToken(line, 2)) {
                        int index;
                        // A negative index means the actor was not found, and the command does
                        // nothing.
                        if ((index = indexOfUnit(id, 1)) < 0) {
                            return;
                        }
                        Enemy actor = (Enemy) charList.elementAt(index);
                        actor.inParty = true;
                        int size;
                        // With two or more members, a last member of higher group than the
                        // newcomer stays last. Example: last group 2 and new group 1 puts the
                        // newcomer second to last. With zero or one member the actor is simply
                        // appended.
                        if ((size = party.size()) > 1) {
                            // keep the member with the higher group last
                            if (((Enemy) party.elementAt(size - 1)).kind > actor.kind) {
                                Enemy last = (Enemy) party.elementAt(size - 1);
                                party.removeElementAt(size - 1);
                                party.addElement(actor);
                                party.addElement(last);
                            } else {
                                party.addElement((Enemy) charList.elementAt(index));
                            }
                        } else {
                            party.addElement((Enemy) charList.elementAt(index));
                        }
                        // Ids 1 and 2 set R1 or R2 to 2 on joining. On leaving they are set to 0.
                        if (id == 1) {
                            setFlag("R1", 2);
                        } else if (id == 2) {
                            setFlag("R2", 2);
                        }
                        return;
                    }
                    int index;
                    if ((index = indexOfUnit(id, 0)) < 0) {
                        return;
                    }
                    party.removeElementAt(index);
                    index = indexOfUnit(id, 1);
                    ((Enemy) charList.elementAt(index)).inParty = false;
                    ((Enemy) charList.elementAt(index)).visible = false;
                    if (id == 1) {
                        setFlag("R1", 0);
                    } else if (id == 2) {
                        setFlag("R2", 0);
                    }
                    return;
                }
            case 'e':
                {
                    int count = getIntField(line, 1);
                    // Argument 1 is the count, and the values follow from argument 2 on.
                    // choiceTexts and infoLines use the same layout.
                    foeKinds = new int[count];
                    for (int n = 0; n < count; n++) {
                        foeKinds[n] = getIntField(line, n + 2);
                    }
                    return;
                }
            case 'f':
                // The marker position is stored even when the marker is turned off.
                encounterSteps = getIntField(line, 2);
                encounterSetting = getIntField(line, 3);
                if (extractBoolToken(line, 1)) {
                    encountersEnabled = true;
                    return;
                }
                encountersEnabled = false;
                return;
            case 'g':
                spawnSpriteAt(getIntField(line, 1), parseDirection(extractToken(line, 2).toLowerCase()), getIntField(line, 3),
                        getIntField(line, 4), getIntField(line, 5), getIntField(line, 6), extractToken(line, 7));
                return;
            case 'i':
                return;
            case 'j':
                spawnParticles(getIntField(line, 1), getIntField(line, 1), getIntField(line, 1), getIntField(line, 1), false);
                return;
            case 'k':
                hoverIndex--;
                if (hoverIndex < 0) {
                    hoverIndex = 6;
                }
                comboCount = getIntField(line, 1);
                findSpriteById(party.size() - 1 + comboCount).facing = 6;
                return;
            case 'l':
                return;
            case 'm':
                cardPuzzle = true;
                // Seven slots start empty, marked -1, with every flag set.
                cardSlot = new int[7];
                buttonStates = new boolean[7];
                for (int n = 0; n < 7; n++) {
                    cardSlot[n] = -1;
                    buttonStates[n] = true;
                }
                return;
            case 'n':
                return;
            case 'o':
                aimOffsetX = getIntField(line, 1);
                aimOffsetY = getIntField(line, 2);
                fullScreen = extractBoolToken(line, 3);
                aimImage = imageLoader.loadImage("/q.i");
                return;
            case 'p':
                return;
            case 'q':
                return;
            case 'r':
                dialog = extractToken(line, 1);
                return;
            case 's':
                return;
            case 'u':
                // Both images come from the scene loader and are passed to splitImage with sizes
                // 26 by 14 and 16 by 16.
                flagImages = splitImage(resourceLoader.loadImage("/key.i"), 26, 14, -1);
                cardImages = splitImage(resourceLoader.loadImage("/x.i"), 16, 16, -1);
                bgmName = extractToken(line, 1);
                return;
            case 'v':
                choiceTexts = new String[getIntField(line, 1)];
                for (int n = 0; n < choiceTexts.length; n++) {
                    choiceTexts[n] = extractToken(line, n + 2);
                }
                return;
            case 'w':
                infoLines = new String[getIntField(line, 1)];
                for (int n = 0; n < infoLines.length; n++) {
                    infoLines[n] = extractToken(line, n + 2);
                }
                return;
            case 'x':
                return;
            case 'y':
                return;
            case 'z':
                extraFoes = getIntField(line, 1);
                return;
            case '{':
                return;
            case '|':
                showChoiceMenu();
                return;
            case '}':
                addSprite(extractToken(line, 1), getIntField(line, 2), getIntField(line, 3));
                break;
            default:
                break;
        }
    }

    private void addSprite(String imageName, int x, int y) {
        // Each call fills the next slot of the three sprite arrays and then advances spriteCount.
        sprites[spriteCount] = resourceLoader.loadImage(imageName);
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteCount++;
    }

    /** Maps the diagonal direction names to direction codes; anything else gives 7. */
    public final int parseDirection(String name) {
        // Callers lowercase the name first, so "U_L" and "u_l" both give 5.
        int direction = 7;
        if (name.compareTo("u_l") == 0) {
            direction = 5;
        } else if (name.compareTo("u_r") == 0) {
            direction = 6;
        } else if (name.compareTo("d_l") == 0) {
            direction = 7;
        } else if (name.compareTo("d_r") == 0) {
            direction = 8;
        }
        return direction;
    }

    /** Compares a variable with a variable or number; ']' means >= and '[' means <=. */
    public final boolean compareCondition(String condition) {
        String[] operators = {"<", "=", ">", "!", "]", "["};
        int operator = 0;
        int operatorAt = 0;
        // Operators are tried in list order, and the first one present wins, not the leftmost.
        // Example: with s = 4, "s]3" uses >= and is true. With no operator, operatorAt ends at -1
        // and the result is false.
        for (int n = 0; n < operators.length; n++) {
            if ((operatorAt = condition.indexOf(operators[n])) >= 0) {
                operator = n;
                break;
            }
        }
        if (operatorAt < 0) {
            return false;
        }
        int left = variableValue(condition.substring(0, operatorAt));
        String rightText = condition.substring(operatorAt + 1, condition.length());
        // A right side that names no variable, or names one holding 0, is read as a number by
        // parseInt.
        int right = variableValue(rightText);
        if (variableValue(rightText) == 0) {
            right = parseInt(condition.substring(operatorAt + 1, condition.length()));
        }
        switch (operator) {
            case 0:
                if (left < right) {
                    return true;
                }
                return false;
            case 1:
                if (left == right) {
                    return true;
                }
                return false;
            case 2:
                if (left > right) {
                    return true;
                }
                return false;
            case 3:
                if (left != right) {
                    return true;
                }
                return false;
            case 4:
                if (left >= right) {
                    return true;
                }
                return false;
            case 5:
                if (left <= right) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    public final boolean evaluateCondition(String condition) {
        // Only one && or || is handled. When both are present, && is used and the text is split at
        // its position. The whole condition goes to compareCondition when neither appears after
        // the first character.
        int andAt = condition.indexOf("&&");
        int orAt = condition.indexOf("||");
        String left = "";
        String right = "";
        if (andAt > 0 || orAt > 0) {
            int splitAt = andAt > 0 ? andAt : orAt;
            left = condition.substring(0, splitAt - 1).trim();
            right = condition.substring(splitAt + 2, condition.length()).trim();
        }
        if (andAt > 0) {
            // Both sides are always evaluated; the result is true only if both comparisons hold.
            if (compareCondition(left) && compareCondition(right)) {
                return true;
            }
            return false;
        }
        if (orAt > 0) {
            // False only when both comparisons fail; one true side gives true.
            if (!compareCondition(left) && !compareCondition(right)) {
                return false;
            }
            return true;
        }
        return compareCondition(condition);
    }

    /** Moves the script position to the line holding the given label. */
    public final void jumpToLabel(String label) {
        // The match ignores case and needs the entry to be exactly the label plus ':'. pendingIndex
        // points at the label line itself. With no match pendingIndex does not change, so the
        // script goes on in order.
        for (int n = 0; n < scriptLines.size(); n++) {
            String entry = ((String) scriptLines.elementAt(n)).toLowerCase();
            label = label.toLowerCase();
            if (entry.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
                pendingIndex = n;
                return;
            }
        }
    }

    /**
     * Case-insensitive search over the first flagCount names; an unknown name gives -1.
     */
    public final int variableIndex(String name) {
        for (int n = 0; n < flagCount; n++) {
            if (flagNames[n].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return n;
            }
        }
        return -1;
    }

    /**
     * An unknown name gives 0, the same as a variable holding 0, so callers cannot tell the two
     * apart from this result alone.
     */
    public final int variableValue(String name) {
        for (int n = 0; n < flagCount; n++) {
            if (flagNames[n].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return flagValues[n];
            }
        }
        return 0;
    }

    /** Returns the argument at the given position of a command line, or null. */
    public final String extractToken(String line, int order) {
        try {
            String arguments;
            // The command character is dropped and the rest trimmed. A line with no arguments
            // gives null.
            if ((arguments = new String(line.substring(1, line.length()).trim())).length() <= 0) {
                return null;
            }
            // A trailing comma is added so the last argument ends with a separator like the
            // others. Any exception from the split gives null.
            return getToken(new StringBuffer().append(arguments).append(",").toString(), order, ",");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * True only when the token equals "true" in any case. A missing token makes toLowerCase throw
     * on null; the catch turns that into false, as it does for any other text.
     */
    public final boolean extractBoolToken(String line, int order) {
        try {
            if (extractToken(line, order).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /*
     * Holds the shared state of the game screen (party, enemies, menus, leader trail, scene and load
     * queue) and offers the helpers that other game code calls on it. Text data is cut into fields
     * with tokenStart, tokenEnd and getToken, and getIntField can resolve a field through script
     * variables. Role, equipment and skill data are read from big-endian two-byte tables, which the
     * equipment code filters to build equipItemIds and its icons. In battle, one cursor index is set
     * by selectFirstEnemy, moved by moveCursor and reset by clearSelection, while activeAllyOrder and
     * activeCount order which party member acts next.
     */

    /**
     * Trims field number order of line and, if it names a script variable, returns that variable's
     * value; otherwise the field is parsed as an integer. Any exception, including a missing
     * field, gives 0, as does text parseInt rejects.
     */
    public final int getIntField(String line, int order) {
        try {
            String token = extractToken(line, order).trim();
            if (variableIndex(token) >= 0) {
                return variableValue(token);
            }
            return parseInt(extractToken(line, order));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Loads one queued entry per call, so repeated calls spread loading out. With three entries,
     * calls one to three load them and the fourth sets phase 5, empties the queue, zeros
     * loadingTotal and requests garbage collection.
     */
    public final void stepScript() {
        if (phase == 3) {
            if (pendingIndex < scriptLines.size()) {
                executeCommand((String) scriptLines.elementAt(pendingIndex));

                pendingIndex += 1;
            } else {
                phase = 5;

                scriptLines.removeAllElements();

                this.loadingTotal = 0;

                System.gc();
            }
        }
    }

    /**
     * Returns token number order, counting from 1, of source split on separator. For
     * getToken("a,bb,c", 2, ","), tokenStart gives 2 and tokenEnd gives 4, so the result is "bb".
     */
    public static final String getToken(String source, int order, String separator) {
        int start = tokenStart(source, order, separator);
        int end = tokenEnd(source, order, separator);
        return new String(source.substring(start, end));
    }

    /**
     * Skips order - 1 separators and returns the index just past the last one skipped; token 1
     * always starts at 0, and -1 comes back when the text has too few separators.
     */
    public static final int tokenStart(String source, int order, String separator) {
        if (order == 1) {
            return 0;
        }
        int from = 0;
        int count = 1;
        do {
            int found = source.indexOf(separator, from);
            count++;
            if (found == -1) {
                return -1;
            }
            from = found + separator.length();
        } while (count != order);
        return from;
    }

    /**
     * Returns the index of separator number order, which ends that token; with fewer separators
     * the token runs to the end of the text, so the last token needs no trailing separator.
     */
    public static final int tokenEnd(String source, int order, String separator) {
        int count = 0;
        int from = 0;

        do {
            int found = source.indexOf(separator, from);
            count++;
            if (found == -1) {
                return source.length();
            }

            if (count == order) {
                return found;
            }

            from = found + separator.length();
        }
        while (true);
    }

    /**
     * Null or non-numeric text gives 0 instead of an exception, so 0 also stands for an unreadable
     * value.
     */
    public static final int parseInt(String text) {
        try {
            return Integer.valueOf(text).intValue();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Builds a window border from frame tiles: 1 and 7 for the top and bottom edges, 3 and 5 for
     * the sides, 0, 2, 6 and 8 for the corners. Anchor 20 is TOP|LEFT, so every position is a
     * tile's top-left corner.
     */
    public static final void drawFrame(Graphics g, int x, int y, int width,
                                       int height, boolean fillMiddle) {
        // The minimum sizes apply only when filling; the enlarged width and height then also drive
        // the edge drawing below.
        if (fillMiddle) {
            if (width < 8)
                width = 8;
            if (height < 16)
                height = 16;
            // The fill is inset 3 pixels on each side so the border tiles cover its edges.
            fillColorRect(g, argbColor, x + 3, y + 3, width - 6, height - 6);
        }

        // Edge tiles are repeated past the needed length and the clip trims the overflow; width /
        // tileWidth + 1 copies always reach the far side, so width 50 with 8-pixel tiles draws 7
        // copies.
        g.setClip(x - 3, y, width - 4, height);
        int i = 0;
        while (i < width / menuIcons[1].getWidth() + 1) {
            g.drawImage(menuIcons[1], x + menuIcons[1].getWidth() * i + 4, y, 20);
            g.drawImage(menuIcons[7], x + menuIcons[1].getWidth() * i + 4, y + height
                    - menuIcons[7].getHeight(), 20);
            i++;
        }

        // Side edges and corners are drawn only for frames wider and taller than 8 pixels.
        if (width > 8 && height > 8) {
            g.setClip(x, y + 3, width, height - 6);
            i = 0;
            while (i < height / menuIcons[3].getHeight() + 1) {
                g.drawImage(menuIcons[3], x, y + menuIcons[3].getHeight() * i, 20);
                g.drawImage(menuIcons[5], x + width - menuIcons[5].getWidth(), y
                        + menuIcons[5].getHeight() * i, 20);
                i++;
            }
        }

        if (width > 8 && height > 8) {
            // Only this branch restores the full-screen clip, so the corners are not cut off; for
            // small frames the edge clip remains set on return.
            g.setClip(0, 0, screenWidth, screenHeight);

            g.drawImage(menuIcons[0], x, y, 20);

            g.drawImage(menuIcons[2], x + width - menuIcons[2].getWidth(), y, 20);

            g.drawImage(menuIcons[6], x, y + height - menuIcons[6].getHeight(), 20);

            g.drawImage(menuIcons[8], x + width - menuIcons[8].getWidth(), y + height
                    - menuIcons[8].getHeight(), 20);
        }
    }

    // Splits a '|'-separated text into alternating name and value entries.
    private void readPairs(String key, int size, String[] keys, String[] values) {
        // resourceLoader's text takes priority; imageLoader is asked only when resourceLoader is absent or
        // has no text for the key.
        String text = null;
        if (resourceLoader != null) {
            text = resourceLoader.getText(key);
        }
        if (text == null) {
            text = imageLoader.getText(key);
        }
        int count = 0;
        int pieceStart = 0;
        // Even pieces go to keys and odd ones to values at index count / 2, so "a|1|b|2|" gives
        // {a, b} and {1, 2}. Text after the last '|' is dropped, and both arrays must be long
        // enough for every pair.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                if (count % 2 == 0) {
                    keys[(count / 2)] = new String(
                            text.substring(pieceStart, i));
                } else {
                    values[(count / 2)] = new String(
                            text.substring(pieceStart, i));
                }
                count++;
                pieceStart = i + 1;
            }
        }
    }

    /**
     * Reads a signed big-endian 16-bit entry, skipping the table's first two bytes. Row 1, column
     * 2 reads bytes 26 and 27 (1*10*2 + 2*2 + 2), and bytes 0x01, 0xF4 give 500; the high byte
     * keeps its sign while the low byte is masked to 0-255.
     */
    public static final int getEquipValue(int row, int column) {
        int offset = row * equipColumns * bytesPerCell + column * bytesPerCell + 1 * bytesPerCell;
        return armData[offset] << 8 | armData[offset + 1] & 0xff;
    }

    /**
     * Same layout as getEquipValue, with skillColumns entries per row.
     */
    public static final int getSkillValue(int row, int column) {
        int offset = row * skillColumns * bytesPerCell + column * bytesPerCell + bytesPerCell;
        return skillData[offset] << 8 | skillData[offset + 1] & 0xff;
    }

    /**
     * Same layout as getEquipValue, with roleColumns entries per row.
     */
    public static final int getRoleValue(int row, int column) {
        int offset = row * roleColumns * bytesPerCell + column * bytesPerCell + bytesPerCell;
        return spriteData[offset] << 8 | spriteData[offset + 1] & 0xff;
    }

    /**
     * On the party side, if the learnedSkills value for the acting member's role at the selected
     * skill index is 1, every member is unhighlighted; otherwise only heroes[cursor], so
     * cursor must then be a valid index. The enemy side uses actionDone the same way.
     */
    public final void clearSelection(boolean party) {
        if (party) {
            if (learnedSkills[heroes[activeAllyOrder[0]].kind][skillMenu.getSelected()] == 1) {
                for (int n = 0; n < heroes.length; n++) {
                    heroes[n].hasMarker = false;
                }
            } else {
                heroes[activeUnit].hasMarker = false;
            }
        } else if (actionDone) {
            for (int n = 0; n < foes.length; n++) {
                foes[n].hasMarker = false;
            }
        } else {
            foes[activeUnit].hasMarker = false;
        }
        activeUnit = -1;
    }

    /**
     * Highlights the lowest-indexed living enemy when nothing is selected, then deactivates
     * fightMenu. The scan wraps and stops only on a living enemy, so at least one must be alive;
     * keysLocked is cleared only when the selection is made here.
     */
    public final void selectFirstEnemy() {
        keysLocked = true;
        if (activeUnit == -1) {
            boolean searching = true;
            int n = 0;
            while (searching) {
                if (!foes[n].dead) {
                    foes[n].hasMarker = true;
                    activeUnit = n;
                    searching = false;
                    continue;
                }
                n++;
                if (n > foes.length - 1) {
                    n = 0;
                }
            }
            fightMenu.visible = false;
            keysLocked = false;
        }
    }

    /**
     * Key -2 steps forward and -1 back, wrapping at both ends and skipping dead targets; other
     * keys, or no cursor, change nothing. With three targets, cursor 2 and target 0 dead, -2 lands
     * on 1.
     */
    public final void moveCursor(Enemy[] targets, int key) {
        if (activeUnit >= 0) {
            switch (key) {
                case -2: {
                    targets[activeUnit].hasMarker = false;
                    boolean searching = true;
                    while (searching) {
                        if (++activeUnit > targets.length - 1) {
                            activeUnit = 0;
                        }
                        if (!targets[activeUnit].dead) {
                            targets[activeUnit].hasMarker = true;
                            searching = false;
                        }
                    }
                    break;
                }
                case -1: {
                    targets[activeUnit].hasMarker = false;
                    boolean searching = true;
                    while (searching) {
                        if (--activeUnit < 0) {
                            activeUnit = targets.length - 1;
                        }
                        if (!targets[activeUnit].dead) {
                            targets[activeUnit].hasMarker = true;
                            searching = false;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Burst mode cuts /h1.i into 4x4 frames with gravity 2 and vertical speed -19 to 19; otherwise
     * one 7x7 frame of /b1.i is used with gravity 4 and particles start only upward (0 to -19).
     * Horizontal speed is always -19 to 19, range must be nonzero, and the finished system is
     * appended to effects.
     */
    public final void spawnParticles(int x, int y, int count, int range, boolean burst) {
        ParticleEffect particles;
        if (burst) {
            Image[] frames = splitImage(imageLoader.loadImage("/h1.i"), 4, 4, -1);
            particles = new ParticleEffect(frames, count);
            particles.frameDelay = 2;
            particles.gravity = 2;
        } else {
            String path = "/b1.i";
            // The absolute remainder by 3 is 0, 1 or 2, the piece of /b1.i passed to splitImage.
            int variant = Math.abs(random.nextInt() % 3);
            Image image = splitImage(imageLoader.loadImage(path), 7, 7, variant)[0];
            particles = new ParticleEffect(image, count);
            particles.gravity = 4;
        }
        int spawned = 0;
        for (int p = 0; p < count; p++) {
            int speedY;
            if (!burst) {
                speedY = -1 * Math.abs(random.nextInt() % 20);
            } else {
                speedY = random.nextInt() % 20;
            }
            particles.setParticle(p, x, y, random.nextInt() % 20, speedY, Math.abs(random.nextInt() % range));
        }
        effects.addElement(particles);
    }

    /**
     * Finishes the current actor: clears its highlight, marks its role as having acted, zeroes its
     * role timer and shifts the queue forward. Queue [2, 0, -1] with activeCount 1 becomes [0, -1,
     * -1] with activeCount 0; the queue must not be empty.
     */
    public final void dequeueAction() {
        heroes[activeAllyOrder[0]].hasMarker = false;
        awaitingMenu[heroes[activeAllyOrder[0]].kind] = true;
        gauges[heroes[activeAllyOrder[0]].kind] = 0;
        for (int n = 0; n < activeCount; n++) {
            activeAllyOrder[n] = activeAllyOrder[n + 1];
        }
        activeAllyOrder[activeCount] = -1;
        activeCount--;
    }

    /**
     * A source of 0 takes the role from party, any other value from heroes.
     * lastSkillIndex holds the last valid index rather than a count, so 2 yields three names and a
     * negative value returns null.
     */
    public final String[] getSkillNames(int member, int source) {
        byte kind;

        if (source == 0) {
            kind = ((Enemy) party.elementAt(member)).kind;
        } else {
            kind = heroes[member].kind;
        }
        byte lastSkill = lastSkillIndex[kind];
        String[] skillList = null;
        if (lastSkill >= 0) {
            skillList = new String[lastSkill + 1];
            int i = 0;

            while (i < lastSkill + 1) {
                skillList[i] = skillNames[this.learnedSkills[kind][i]];
                i++;
            }
        }

        return skillList;
    }

    /**
     * Source 0 also sets itemOffset to 24, lays the menu out again, stores the member and enters
     * state 37 instead of 32.
     */
    public final void openSkillMenu(int selectedMember, int source) {
        String[] names = getSkillNames(selectedMember, source);
        skillMenu = new Menu(null, names, 20, screenHeight - 90, 4, 1, 74);
        skillMenu.visible = true;
        screenState = 32;
        if (source == 0) {
            skillMenu.itemOffset = 24;
            skillMenu.layout();
            this.partyCursor = selectedMember;
            screenState = 37;
        }
    }

    /**
     * The detail area starts as one blank line, and returnState captures the mode being left for
     * state 23.
     */
    public final void openEquipMenu() {
        numberImage = imageLoader.loadImage("/num.i");
        equipMenu = createItemMenu();
        equipMenu.selected = 0;
        equipMenu.detailLines = wrapText(" ", screenWidth - 40);
        equipMenu.showDetail = true;
        equipMenu.resetSelection();
        returnState = screenState;
        screenState = 23;
    }

    public final void drawEquipMenu(Graphics g) {
        drawFrame(g, 0, 0, 128, 128, true);
        equipMenu.draw(g);
        // Name and wrapped description appear only when the selected slot maps to an item row;
        // description lines start at y 80 and are 20 pixels apart.
        if (equipItemIds[equipMenu.getSelected()] >= 0) {
            g.drawString(itemNames[equipItemIds[equipMenu.getSelected()]], 5, 5, 20);
            String[] lines = wrapText(itemDescriptions[equipItemIds[equipMenu.getSelected()]], 100);
            for (int n = 0; n < lines.length; n++) {
                g.drawString(lines[n], 10, 80 + n * 20, 20);
            }
        }
    }

    /**
     * Works on a copy so the shared pauseMenuItems array is not the one handed to Menu; entry 1
     * is written into itemMenu.items after construction and before layout.
     */
    public final void openPauseMenu() {
        String[] items = new String[pauseMenuItems.length];
        for (int n = 0; n < pauseMenuItems.length; n++) {
            items[n] = pauseMenuItems[n];
        }
        String saveItem = items[1];
        itemMenu = new Menu(null, items, 0, 0, 4, 1, 70);
        itemMenu.items[1] = saveItem;
        itemMenu.layout();
        screenState = 18;
    }

    /**
     * Drops scene images and texts, restores the starting flags (idle true, the rest false)
     * and requests garbage collection for the released images.
     */
    public final void clearScene() {
        backgroundImage2 = null;
        flagImages = null;
        choiceTexts = null;
        infoLines = null;
        triggerSteps = 0;
        idle = true;
        onTriggerTile = false;
        triggerStepNew = false;
        System.gc();
    }

    public final Menu createMenu(String[] items) {
        // The row count equals items.length, so every item is laid out at once, and the menu
        // starts inactive.
        Menu menu = new Menu(null, items, 20, 20, items.length, 1, 110);
        menu.layout();
        menu.resetSelection();
        menu.visible = false;
        return menu;
    }

    /**
     * The first pass rebuilds equipItemIds; the second takes icons from /arm.i, cut into 16x16
     * tiles and cached in buttonImages[1], in the same row order, so icon k belongs to
     * equipItemIds[k]. Returns null when no row qualifies.
     */
    public final Image[] loadEquipIcons() {
        int found = 0;
        for (int n = 0; n < itemCounts.length; n++) {
            // A slot is reset before a match can be written at a lower or equal index, so the
            // slots after the last match stay -1.
            equipItemIds[n] = -1;
            if (getEquipValue(n, roleColumn) >= 5 && itemCounts[n] > 0) {
                equipItemIds[found] = (byte) n;
                found++;
            }
        }
        Image[] icons = null;
        if (found > 0) {
            icons = new Image[found];
            if (buttonImages[1] == null) {
                buttonImages[1] = splitImage(imageLoader.loadImage("/arm.i"), 16, 16, -1);
            }
            int slot = 0;
            for (int n = equipItemIds[0]; n < itemCounts.length; n++) {
                if (getEquipValue(n, roleColumn) >= 5 && itemCounts[n] > 0) {
                    icons[slot] = buttonImages[1][n];
                    slot++;
                }
            }
        }
        return icons;
    }

    /**
     * Shifts every entry one slot older, dropping the oldest, then stores the leader's position
     * and direction in slot 0.
     */
    public final void recordTrail() {
        for (int n = trail.length - 1; n > 0; n--) {
            trail[n][0] = trail[n - 1][0];
            trail[n][1] = trail[n - 1][1];
            trail[n][2] = trail[n - 1][2];
        }
        trail[0][0] = player.x;
        trail[0][1] = player.y;
        trail[0][2] = player.facing;
    }

    // Each follower walks four steps behind the one ahead of it.
    public final void updateFollowers() {
        // Follower n reads trail entry 4n, so followers 1 to 3 use entries 4, 8 and 12; the
        // 16-entry trail allows a party of at most four.
        for (int n = 1; n < party.size(); n++) {
            Enemy follower = getPartyMember(n);
            int step = n * 4;
            follower.x = trail[step][0];
            follower.y = trail[step][1];
            follower.facing = (byte) trail[step][2];
        }
    }

    /**
     * Uses the same test as loadEquipIcons, so it is true exactly when that method would return a
     * non-null array.
     */
    public final boolean hasEquipment() {
        boolean found = false;
        for (int n = 0; n < itemCounts.length; n++) {
            if (getEquipValue(n, roleColumn) >= 5 && itemCounts[n] > 0) {
                found = true;
            }
        }
        return found;
    }

    /**
     * A null script is skipped, but garbage collection is still requested.
     */
    public final void runScript(String script) {
        if (script != null) {
            loadScript(resourceLoader, script);
        }
        System.gc();
    }

    /**
     * imageLoader is tried first, then resourceLoader. frame is 1-based, hence frame - 1, and the first
     * piece becomes the shared portrait; the face id goes to the NPC found by id within mapId.
     */
    public final void showPortrait(int npcId, String path, int frameWidth, int frameHeight, int frame, int face, int mapId) {
        Image image;
        if ((image = imageLoader.loadImage(path)) == null) {
            image = resourceLoader.loadImage(path);
        }
        unitIcon = splitImage(image, frameWidth, frameHeight, frame - 1)[0];
        ((Enemy) charList.elementAt(indexOfUnit(npcId, mapId))).iconTimer = (byte) face;
    }
}
