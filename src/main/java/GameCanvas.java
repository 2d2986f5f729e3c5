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
    boolean busy = false;
    public String[] labels;
    public int cursor;
    boolean dirty;
    /**
     * Sizes the sprites, spriteX and spriteY arrays once at class initialisation, so changing
     * slotCount later does not resize them.
     */
    static byte slotCount = 20;
    int scrollX;
    int scrollY;
    int spriteCount = 0;
    static Image[] sprites = new Image[slotCount];
    static int[] spriteX = new int[slotCount];
    static int[] spriteY = new int[slotCount];
    int currentLevel;
    int cursorY;
    /**
     * The four components are packed into argbColor only once, at class initialisation, so later
     * writes to them leave argbColor unchanged. For example, 133 * 16777216 exceeds the int range
     * and wraps to 0x85000000, which is exactly the bit pattern setARGBColor reads.
     */
    public static int alphaLevel = 133;
    public static int frameCounter = 0;
    public static int greenLevel = 0;
    public static int battleTurn = 0;
    // packed ARGB colour built from the four components above
    public static int argbColor = alphaLevel * 16777216 + frameCounter * 65536 + greenLevel * 256 + battleTurn;
    public int score = 0;
    /**
     * These are the values before adjustment: every GameCanvas construction adds 24 to each entry
     * of this array and costTable, so 76 reads as 100 and 2 as 26 once one canvas exists.
     */
    static int[] bonusPoints = { 76, 57, 38, 78, 62 };
    static int[] costTable = { 2, 22, 49, 36, 68 };
    public static byte cellSize = 36;
    static byte[] saveData;
    static byte[] armData;
    static byte[] scratchBuffer;
    static byte cellsW = 18;
    static byte bytesPerCell = 2;
    static byte cellsX = 10;
    static byte cellsY = 6;
    static final String[] helpTexts = { "\n- \u6e38\u620f\u63cf\u8ff0 -\n\u4e8c\u5341\u4e00\u4e16\u7eaa\u521d\u671f\uff0c\u5730\u7403\u4e0a\u7684\u5bb6\u56ed\u5f88\u5feb\u88ab\u51b0\u96ea\u8986\u76d6\uff0c\u7ecf\u8fc7\u79d1\u5b66\u5bb6\u7684\u7814\u7a76\uff0c\u53d1\u73b0\u5728\u592a\u9633\u7cfb\u5916\u6709\u4e00\u4e2a\u5de8\u5927\u7684\u9ed1\u6d1e\u5728\u5438\u5f15\u7740\u5730\u7403\uff0c\u6e38\u620f\u91c7\u7528\u56de\u5408\u5236\u6218\u6597\u3001\u591a\u4e3b\u89d2\u300145\u5ea6\u659c\u89c6\u89d2\u3002\n\n- \u6e38\u620f\u4f7f\u7528\u89c4\u5219 -\n\u9075\u5faaRPG\u6e38\u620f\u7684\u4e00\u822c\u89c4\u5219\uff0c\u7ec3\u529f-\u6218\u6597-\u5347\u7ea7\uff0c\n\u6e38\u620f\u4e2d\u9047\u654c\u91c7\u7528\u7684\u662f\u968f\u673a\u9047\u654c\u6a21\u5f0f\uff0c\u6218\u6597\u4e2d\u5982\u679c\u88ab\u654c\u4eba\u6253\u6b7b\uff0c\u6e38\u620f\u4f1a\u51fa\u73b0\u7ed3\u675f\u754c\u9762\u5e76\u8fd4\u56de\u5230\u6e38\u620f\u4e3b\u754c\u9762\uff0c\u6e38\u620f\u4e2d\u6709\u4fdd\u5b58\u8fdb\u5ea6\u7684\u529f\u80fd\uff0c\u4e0b\u6b21\u6e38\u620f\u53ef\u4ee5\u4ece\u8fdb\u5ea6\u4fdd\u5b58\u5904\u5f00\u59cb\u3002  \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 1,3,7,9\n\n\u6e38\u620f\u83dc\u5355\u53ca\u53d6\u6d88\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u7cfb\u7edf\u83dc\u5355\u53ca\u786e\u5b9a\u53ca\u4eba\u7269\u5207\u6362\uff1a\n    \u5de6\u529f\u80fd\u952e\n\u6218\u6597\u4e2d\u5207\u6362\u654c\u4eba:\n\u5bfc\u822a\u952e\u4e0a/\u4e0b\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n\n", "\n\u793a\u4f8b\u53d1\u884c\u5546\u72ec\u5bb6\u53d1\u884c\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.publisher.example\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nservice@publisher.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n" };
    static final String[] mainMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
    static final String[] gameMenu = { "\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u5377\u8f74", "\u7cfb\u7edf" };
    static final String[] pauseMenuItems = { "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
    static final String[] optionItems = { "\u97f3\u6548\uff1a", "\u632f\u52a8" };
    static final String[] confirmLabels = { "\u597d\u7684\u6211\u638f\u94b1", "\u8fd8\u662f\u7b97\u4e86\u5427" };
    static final String[] battleItems = { "\u653b\u51fb", "\u6280\u80fd", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1" };
    static final String[] onOffLabels = { "\u5f00", "\u5173" };
    static byte screenState;
    private Thread gameThread;
    public static int frameDelay;
    static final String[] skillNames = { "\u7cbe\u795e\u6cbb\u7597", "\u7cbe\u795e\u4e4b\u96e8", "\u51b0\u51cc\u98ce\u66b4", "\u6781\u5149\u7bad\u7206", "\u539f\u5b50\u7206\u7834", "\u65e5\u5149\u5200", "\u80fd\u91cf\u9501\u94fe", "\u5149\u5b50\u7206\u70b8", "\u5149\u83f1\u6ce2", "\u80fd\u91cf\u53cd\u566c", "\u661f\u8fb0\u7834\u788e", "\u5143\u795e\u7bad", "\u91cd\u529b\u53f0\u98ce" };
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    /**
     * The MIDP constants used are 0 = FACE_SYSTEM, 1 = STYLE_BOLD and 8 = SIZE_SMALL.
     */
    static final Font smallFont = Font.getFont(0, 1, 8);
    static int barWidth = 180;
    /**
     * Passed as the DirectGraphics manipulation in loadPackImage. 8192 is
     * DirectGraphics.FLIP_HORIZONTAL, so the copies loadPackImage makes are mirrored left to
     * right.
     */
    static int blendFlag = 8192;
    static int bufferLimit = 16384;
    static Image[] menuIcons;
    static Image numberImage;
    static Image adImage;
    static Image bgImage;
    static Image cursorImage;
    static Image iconImage;
    Image backgroundImage;
    Image bgImage2;
    Image loadingSprite;
    public boolean active = true;
    int menuChoice;
    Image[] avatarImages = new Image[4];
    Image[][] buttonImages = new Image[3][1];
    int animCounter;
    static ResourceLoader resourceLoader;
    static ResourceLoader imageLoader;
    static byte imageCacheCount;
    static byte imageCacheSize = 12;
    static String[] imageCacheKeys = new String[imageCacheSize];
    static Image[][] imageCache = new Image[imageCacheSize][1];
    /**
     * These are plain 0xRRGGBB values with no alpha byte, unlike argbColor, which carries its
     * alpha in the top byte.
     */
    static int colorRed = 16711680;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorYellow = 16776960;
    static int colorGreen = 65280;
    byte returnState;
    static int animFrame;
    boolean hasTarget;
    boolean fighting;
    static boolean enemyAttacking;
    static boolean battleStarted;
    boolean inBattle;
    boolean battleEnded;
    int attackPower;
    int hitDamage;
    int defensePower;
    int blockValue;
    int damageToApply;
    int allyDamage;
    int effectId;
    Image[] actorImages;
    static Enemy player;
    static Vector charList = new Vector();
    static Vector party = new Vector();
    static Enemy[] activeUnits;
    static Enemy[] allies;
    String loadedMapName = null;
    byte bytesPerCell2 = 2;
    public static int cameraX;
    public static int cameraY;
    String currentMap;
    String[] dialogLines;
    int[] dialogIds;
    byte[] mapData;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int speed;
    int luck;
    static boolean dirUp;
    static boolean dirDown;
    static boolean colAChosen;
    static boolean colBChosen;
    static boolean busy2;
    int animStage;
    boolean menuOpen;
    int focusIndex;
    boolean blocked;
    static Image[] effectImages = new Image[3];
    static Image gaugeImage;
    static Image frameImage;
    int gaugeX;
    int frameIndex;
    String inputText = null;
    int inputLimit;
    String currentName;
    String dialogText = new String(" ");
    int inputFocus;
    boolean canUseOption;
    boolean fromSave;
    int pageStart;
    int pageCount;
    int boundLeft;
    int boundTop;
    int boundRight;
    int boundBottom;
    byte menuKind;
    public static Random random = new Random();
    int cursorTop;
    int cursorLeft;
    public static String[] itemNames;
    public static String[] arValues;
    public static String[] spNames;
    public static String[] spValues;
    public static String[] skNames;
    public static String[] actionMessages;
    boolean hasPendingMenu;
    int coins = 30;
    public int lastAction = 0;
    static int resourceCount = 31;
    static byte[][] skillLevels = new byte[3][5];
    int[][] skillBonus = new int[16][3];
    static byte[] effectBytes;
    static int[] itemCounts;
    byte attributeIndex = 1;
    byte fadeSpeed = 2;
    int[] attackValues = new int[3];
    int[] mpValues = new int[3];
    int[] expValues = new int[3];
    static int[] attackBase = new int[3];
    static int[] attackBonus = new int[3];
    static int[] currentMp = new int[3];
    static int[] defenseBonus = new int[3];
    static int[] chargeRate = new int[3];
    static int[] baseStats = new int[3];
    int[] attackBase2 = new int[3];
    int[] defenseBase = new int[3];
    Menu infoMenu;
    Menu mainMenu;
    Menu cacheA;
    Menu bagMenu;
    Menu itemMenu;
    Menu choiceMenu;
    Menu battleMenu;
    Menu confirmMenu;
    Menu battleMenu2;
    Menu commandMenu;
    Menu cacheC;
    Menu skillMenu;
    Menu helpMenu;
    Menu slotMenu;
    Menu cacheE;
    static String[] introLines;
    String selectedName;
    int animFrame2;
    int dialogTimer;
    int dialogElapsed;
    int firstVisible = 0;
    boolean clearBackground;
    int cameraX2;
    int cameraY2;
    int chargeTarget;
    int activeSlot;
    static String[] messageLines;
    int cameraOffsetX;
    int cameraOffsetY;
    int cameraSpeed;
    String enemyName;
    private static int pendingIndex;
    private static Vector scriptLines;
    /**
     * Must equal the length of commandNames and flagValues, which are parallel by index. The count
     * is 25 entries each, from "s" through "gq3".
     */
    public static int commandCount = 25;
    public static String[] commandNames = { "s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr", "sound", "smax", "emg1", "sok", "sp", "ping", "blow", "send", "give", "R1", "R2", "sx1", "sx2", "gq1", "gq2", "gq3" };
    public static int[] flagValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int phase;
    public static String currentScript;
    public int[] activeAllyOrder;
    public int[] activeEnemyOrder;
    public int[] alivePlayers;
    public int[] aliveEnemies;
    public int activeCount = -1;
    public int aniOffset = -1;
    public int[] aniPalette;
    public int activeUnit = -1;
    public int aniTarget = -1;
    public static int[] animSheet;
    public int[] animRects;
    /**
     * Parallel with allyOffsetY, so index i gives the offset pairs (24,-12), (0,0) and (-24,12).
     */
    public final int[] allyOffsetX = { 24, 0, -24 };
    public final int[] allyOffsetY = { -12, 0, 12 };
    /**
     * Copied from Enemy statics when this canvas is built, so later changes to those statics do
     * not reach these fields.
     */
    public int allyX = Enemy.allyBaseX;
    public int allyY = Enemy.allyBaseY;
    public int centerY = Enemy.centerBaseY;
    public int dirDown2 = Enemy.lowerBaseY;
    public int moveFromX;
    public int moveFromY;
    public int moveDeltaX;
    public int moveDeltaY;
    public int accelX;
    public int accelY;
    public int jumpPower;
    public int jumpCount = 2;
    public Vector effects = new Vector();
    int[] trailX = new int[12];
    int[] trailY = new int[12];
    public boolean facingLeft = false;
    public int dialogTimer2 = 0;
    public boolean continueFlag = true;
    public String[] dialogLines2;
    public String[] detailLines;
    public byte[][] inventory = new byte[3][5];
    public byte[] inventoryCount = new byte[3];
    public boolean autoSaveEnabled = false;
    public String dialog = "";
    public static Image mapBackground;
    public int energy;
    public int energyMax;
    public int[] arcX;
    public int[] arcY;
    public int[] arcWidth;
    public int[] arcHeight;
    public int[] arcColor;
    public int hoverIndex = -1;
    public boolean hasArcs;
    public boolean hasHazard;
    int attackRange;
    int attackDelay;
    public int comboCount;
    public String bgmName;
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
    public boolean hasTarget2;
    boolean escapeAllowed;
    public boolean fullScreen;
    public int aimOffsetX;
    public int aimOffsetY;
    public int aimTargetX;
    public int aimTargetY;
    public Image aimImage;
    public int bossX;
    public int bossY;
    // [0] sound on/off, [1] vibration on/off; persisted in record store "ST"
    public static byte[] soundFlags = new byte[2];
    public int fadeFrom;
    public int fadeTo;
    public int eventCounter;
    public Image backgroundImage2;
    public Image[] flagImages;
    public int frameIndex2;
    public boolean idle;
    public boolean dirtyFlag;
    public String[] choiceTexts;
    public String[] infoLines;
    public boolean loaded;
    public int delay;
    public boolean menuLocked;
    public boolean[] dirtyFlags;
    public int menuCount;
    public boolean actionDone;
    public boolean defaultEnding;
    public MusicPlayer bgMusic;
    public MusicPlayer bgAmbient;
    public boolean exitRequested;
    boolean isForeground;
    byte pendingAction;
    byte lastState;
    public byte nextState;
    
    public GameCanvas() {
        this.attackRange = 48;
        this.attackDelay = 64;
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
        this.delay = 0;
        this.menuCount = -1;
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
            this.confirmMenu.init();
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
     * applying blendFlag. The source image is left untouched, and System.gc runs so the source can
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
        drawImageAlpha((result = DirectUtils.createImage(source.getWidth(), source.getHeight(), 0)).getGraphics(), source, 0, 0, GameCanvas.blendFlag);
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
     * parallel String arrays, which loadMenuText fills from the matching text file.
     */
    public final void loadSpriteTables() {
        GameCanvas.resourceLoader = new ResourceLoader("/ma.pak");
        this.loadingSprite = GameCanvas.resourceLoader.loadImage("/mo.i");
        GameCanvas.armData = GameCanvas.resourceLoader.loadBytes("/g.arm");
        GameCanvas.resourceCount = (GameCanvas.armData[0] << 8 | (GameCanvas.armData[1] & 0xFF));
        GameCanvas.itemNames = new String[GameCanvas.resourceCount];
        GameCanvas.arValues = new String[GameCanvas.resourceCount];
        loadMenuText("/g.ars", GameCanvas.resourceCount, GameCanvas.itemNames, GameCanvas.arValues);
        // resourceCount is reset to 31, so itemCounts and effectBytes are always 31 long whatever
        // count the /g.arm header gave.
        GameCanvas.resourceCount = 31;
        GameCanvas.itemCounts = new int[GameCanvas.resourceCount];
        GameCanvas.effectBytes = new byte[GameCanvas.resourceCount];
        // saveData and scratchBuffer keep the raw /g.spr and /g.ski bytes after their counts are
        // read.
        GameCanvas.saveData = GameCanvas.resourceLoader.loadBytes("/g.spr");
        GameCanvas.spNames = new String[GameCanvas.saveData[0] << 8 | (GameCanvas.saveData[1] & 0xFF)];
        GameCanvas.spValues = new String[GameCanvas.saveData[0] << 8 | (GameCanvas.saveData[1] & 0xFF)];
        loadMenuText("/g.sps", GameCanvas.spNames.length, GameCanvas.spNames, GameCanvas.spValues);
        GameCanvas.scratchBuffer = GameCanvas.resourceLoader.loadBytes("/g.ski");
        GameCanvas.skNames = new String[GameCanvas.scratchBuffer[0] << 8 | (GameCanvas.scratchBuffer[1] & 0xFF)];
        GameCanvas.actionMessages = new String[GameCanvas.scratchBuffer[0] << 8 | (GameCanvas.scratchBuffer[1] & 0xFF)];
        loadMenuText("/g.sks", GameCanvas.skNames.length, GameCanvas.skNames, GameCanvas.actionMessages);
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
        this.slotMenu = new Menu(null, GameCanvas.mainMenuItems, 0, 0, 5, 1, 76);
        this.menuChoice = 0;
        // The result of hasSaveRecord is also stored in canUseOption. With no record in "S1", the
        // second entry of mainMenuItems (index 1) is marked disabled.
        if (!(this.canUseOption = this.hasSaveRecord())) {
            this.slotMenu.disabledIndex = 1;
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
     * Marks screenState as -1, then clears the menu images and slotMenu so System.gc can reclaim
     * them. The flag is passed unchanged to loadGame.
     */
    public final void resetGame(final boolean b) {
        GameCanvas.screenState = -1;
        this.backgroundImage = null;
        GameCanvas.adImage = null;
        this.slotMenu = null;
        System.gc();
        this.loadGame(b);
    }
}
