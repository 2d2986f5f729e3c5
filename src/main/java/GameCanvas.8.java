/*
 * Holds the game's shared state: the map, the sprites, items, character stats, settings and the
 * lines of the current script. It also moves sprites and the camera, builds battles and loads
 * scripts. Most of this state is static and is read and written by many methods. `phase` is set to
 * 4 while work is under way and to 3 when it is done. `runGameLoop` keeps calling
 * `processPendingLoads` until `phase` becomes 5. `runGameLoop` must run first, because it creates
 * the `scriptLines` vector that the loading, screen-change and battle code clear and fill.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public boolean active = true;
    boolean busy = false;
    public String[] textLines;
    public int cursor;
    boolean dirty;
    int scrollX;
    int scrollY;

    public static int cameraX, cameraY; //マップ座標

    static int[] spriteX = new int[slotCount];
    static int[] spriteY = new int[slotCount];

    int currentLevel;
    int cursorY;
    int boundLeft;
    int boundTop;

    //変数
    public static int[] flagValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static Vector scriptLines; //スクリプトの行 Vector
    private static int pendingIndex; //現在のイベントのインデックス
    public int scriptBodyStart;

    //スプライト関連
    int activeSlot;
    int nextSpriteId;
    public static Random random = new Random();
    /**
     * Works as a progress marker: 4 while a sprite or script is being set up, 3 once it is ready,
     * and 5 ends the wait loop in runGameLoop.
     */
    public static int phase;
    public static String currentScript;

    //アイテム名
    public static String[] itemNames;
    static int[] itemCounts; //所持量

    public static byte[] soundFlags = new byte[2]; //SE VIB

    int[] expValues = new int[3];
    static int[] attackBonus = new int[3];
    static int[] defenseBonus = new int[3];
    static int[] chargeRate = new int[3];
    static int[] baseStats = new int[3];
    int[] attackBase2 = new int[3];
    int[] defenseBase = new int[3];

    byte pendingAction;
    static Image hpImage, hpeImage;

    public Vector effects = new Vector();

    int focusIndex;

    public static int camShakeX = 0;
    public static int camShakeY = 0;
    public boolean fullScreen;
    public boolean exitRequested;

    Image[][] vcAni = new Image[3][1];
    Image[] actorImages;
    public int[] aniPalette;
    public static int[] animSheet;

    //戦闘関連
    static ResourceLoader imageLoader;
    static Enemy player;
    public boolean hasArcs;
    static Vector charList = new Vector(); //マップ上のスプライトリスト
    static Vector party = new Vector(); //仲間のリスト

    /**
     * Filled by initBattle with the opposing units of the current fight, whose ids count down from
     * -1.
     */
    static Enemy[] allies;
    public int[] activeAllyOrder, activeEnemyOrder;
    /**
     * The first element holds the count, and the elements after it are unit indices; two players
     * give {2, 0, 1}.
     */
    public int[] alivePlayers, aliveEnemies;

    static Enemy[] activeUnits;

    public int extraEnemyCount;

    boolean hasPendingMenu;

    static final String[] optionLabels = {
        "音效：", "振动"
    };
    static final String[] confirmLabels = {
        "好的我掏钱", "还是算了吧"
    };
    static final String[] battleItems = {
        "攻击", "技能", "防御", "物品", "逃跑"
    };
    static final String[] onOffLabels = {
        "开", "关"
    };

    static boolean busy2;

    public static int alphaLevel = 133;

    Image bgImage2;
    public boolean[] dirtyFlags;
    int frameIndex;
    int coins = 30;
    //金
    static int[] costTable = {2, 22, 49, 36, 68};
    public int[] animRects;

    public static byte cellSize = 36;
    byte bytesPerCell2 = 2;
    //一つのパーツにいるbyte数
    static byte cellsW = 18;
    static byte[] tileBytes;
    static byte[] objectBytes;
    static byte[] eventBytes;

    public MusicPlayer bgMusic;

    /**
     * Numeric screen code that the other methods switch between; showMessage saves it in
     * returnState before replacing it.
     */
    static byte screen;
    public static int screenWidth = 128;
    public static int screenHeight = 128;

    boolean fromSave;
    Menu settingsMenu;
    Menu itemMenu;
    Menu battleMenu;
    Menu battleMenu2;
    Menu choiceMenu;
    //マップ関連
    int tileWidth;
    int tileHeight;
    int cameraX2;
    int cameraY2;
    byte returnState;
    int mapRows;
    int mapCols;
    byte[] mapData;
    //イベント
    int dialogTimer; //メッセージのタイマー
    int chargeTarget;
    String[] dialogLines;
    static String[] messageLines;
    String enemyName;

    String dialogText = new String(" ");

    /**
     * Builds each settings entry from its label plus on or off. A flag of 0 shows off and any
     * other value shows on. settingsMenu must already exist, and the second label is rewritten
     * here so that it gains its colon.
     */
    public final void refreshSettingLabels() {
        String s = onOffLabels[0];
        if (soundFlags[0] == 0) {
            s = onOffLabels[1];
        }
        optionLabels[0] = "音效：";
        settingsMenu.items[0] = optionLabels[0] + s;
        String s1 = onOffLabels[0];
        if (soundFlags[1] == 0) {
            s1 = onOffLabels[1];
        }
        optionLabels[1] = "振动：";
        settingsMenu.items[1] = optionLabels[1] + s1;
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
     * the first byte is zero or if any of the bytesPerCell2 bytes is negative. An index past the
     * end raises an exception that is caught, and the result is then true.
     */
    public final boolean hasItemSlots(int i) {

        try {
            if (mapData[i * 2 + 4] == 0x00) {
                return false;
            }
            for (int j = 0; j < bytesPerCell2; j++) {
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
     * use the full step and vertical moves use half of it, and currentLevel or cursorY shift by
     * the same amount. Example: a 128-pixel screen and 10 columns of 36 give a limit of -232. With
     * step 4, -228 becomes -232, and the next test fails because -236 is not greater than -236. An
     * unknown direction returns true without moving anything.
     */
    public final boolean scrollCamera(int direction, int stepX) {
        switch (direction) {
            case 4:
                if (cameraX < 0) {
                    cameraX += stepX;
                    currentLevel += stepX;
                    return true;
                }
                return false;
            case 3:
                if (cameraY - stepX / 2 > screenHeight - mapRows * tileHeight - stepX / 2) {
                    cameraY -= stepX / 2;
                    cursorY -= stepX / 2;
                    return true;
                }
                return false;
            case 2:
                if (cameraX - stepX > screenWidth - mapCols * tileWidth - stepX) {
                    cameraX -= stepX;
                    currentLevel -= stepX;
                    return true;
                }
                return false;
            case 1:
                if (cameraY < 0) {
                    cameraY += stepX / 2;
                    cursorY += stepX / 2;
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
        returnState = screen;
        dialogTimer = duration;
        messageLines = wrapText(text, screenWidth - 40);
        battleMenu = new Menu(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2, messageLines.length, 1, screenWidth - 26);
        battleMenu.active = false;
        screen = 14;
        phase = 4;
    }

    /**
     * cameraX2 keeps the direction, and cameraY2 restarts the step count. The frame target is the
     * number of tiles times the frames needed per tile, minus one: two 36-pixel tiles at speed 4
     * give 2 * 9 - 1 = 17. The sprite for activeSlot must exist, and a speed of zero throws
     * ArithmeticException. Slot 0 keeps its facing.
     */
    public final void startMoveAnimation(int mapId, int tileIndex) {
        cameraX2 = mapId;
        cameraY2 = 0;
        int moveSpeed = findSpriteById(activeSlot).moveSpeed; //speed
        if (activeSlot != 0) {
            findSpriteById(activeSlot).facing = (byte) mapId;
        }
        chargeTarget = tileIndex * (tileWidth / moveSpeed) - 1;
        hasPendingMenu = true;
        phase = 4;
    }

    public final void showChoiceMenu() {
        // Copied so that the menu gets its own array rather than the shared static labels.
        String[] labels = new String[confirmLabels.length];
        for (int i = 0; i < confirmLabels.length; i++) {
            labels[i] = confirmLabels[i];
        }
        choiceMenu = new Menu(null, labels, 0, 40, 2, 1, 75);
        screen = 122;
    }

    /**
     * Codes 0 and 1 drop the map, dialog and image resources and empty the script list before
     * collecting garbage. Code 0 then stops the music and loads the menu assets, while 1 only sets
     * exitRequested. Any other code ends the battle and, if the focus sprite is moving, turns it
     * to the player's facing before setting screen 11.
     */
    public final void changeScreen(int mapId) {
        if (mapId == 0 || mapId == 1) {
            dialogText = " ";
            actorImages = null;
            dialogLines = null;
            itemMenu = null;
            enemyName = null;
            choiceMenu = null;

            clearImageCache();

            mapData = null;

            scriptLines.removeAllElements();
            pendingIndex = -1;

            System.gc();
            if (mapId == 0) {
                if (bgMusic != null) {
                    bgMusic.stop();
                }
                exitRequested = false;
                loadMenuAssets();
                return;
            }
            exitRequested = true;
        } else {
            this.endBattle();
            if (findSpriteById(focusIndex).moving) {
                findSpriteById(focusIndex).setState(player.facing);
            }
            phase = 5;
            screen = 11;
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
        nextSpriteId++;
        phase = 4;
        Enemy sp = new Enemy(id, nextSpriteId);
        sp.setState(dir);
        sp.hittable = true;
        sp.visible = active;
        sp.moving = visible;
        sp.label = keyword;
        sp.note = image;
        sp.x = mapX * tileWidth;
        sp.y = mapY * tileHeight;

        // When loading from a save, the four corners of the player's hit box, offset by boundLeft
        // and boundTop, are tested against the new sprite. If any corner overlaps, the sprite is
        // pushed one tile down. If that spot is not placeable, it ends one tile above its first
        // position.
        if (fromSave && (sp.contains(boundLeft + player.hitX, boundTop + player.hitY) || sp.contains(boundLeft + player.hitX, boundTop + player.hitY + player.hitHeight) || sp.contains(boundLeft + player.hitX + player.hitWidth, boundTop + player.hitY + player.hitHeight) || sp.contains(boundLeft + player.hitX + player.hitWidth, boundTop + player.hitY))) {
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
                if (getVarValue("R1") == 0) {
                    setFlag("R1", 1);
                }
            } else if (id == 2) {
                if (getVarValue("R2") == 0) {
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
        screen = 19;
        phase = 5;

        scriptLines.removeAllElements();
        effects.removeAllElements();
        try {
            // If loading fails, the exception is swallowed and the previous images stay in place.
            hpImage = imageLoader.loadImage("/hp.i");
            hpeImage = imageLoader.loadImage("/hpe.i");
        } catch (Exception e) {
        }
        pendingAction = -1;
        int minNum, capNum = 0;
        Enemy bos = findSpriteById(focusIndex);

        // When the focus sprite exists and busy is set, there are extraEnemyCount + 3 foes. The
        // first foe uses the focus sprite's kind and the rest use aniPalette[0]. With
        // extraEnemyCount 0, the ids are -1, -2 and -3.
        if (bos != null && busy) {
            minNum = -1 * (extraEnemyCount + 3);
            allies = new Enemy[-1 * minNum];
            for (int num = -1; num >= minNum; num--) {
                if (num == -1) {
                    allies[capNum] = new Enemy(bos.kind, num);
                    allies[capNum].maxHp = allies[capNum].hp;
                    capNum++;
                } else {
                    allies[capNum] = new Enemy(aniPalette[0], num);
                    allies[capNum].maxHp = allies[capNum].hp;
                    capNum++;
                }
            }
        } else {
            // abs(nextInt % 3) + 1 gives 1 to 3, and a result of 1 is raised to 3, so a random
            // fight has 2 or 3 foes. Each foe takes a random palette entry.
            minNum = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (minNum == -1) {
                minNum = -1 - 2;
            }
            allies = new Enemy[-1 * minNum];
            for (int num = -1; num >= minNum; num--) {
                int pick = Math.abs(random.nextInt() % aniPalette.length);

                allies[capNum] = new Enemy(aniPalette[pick], num);
                allies[capNum].maxHp = allies[capNum].hp;
                capNum++;
            }
        }

        int max = party.size();

        activeAllyOrder = new int[max];
        activeUnits = new Enemy[max];
        activeEnemyOrder = new int[allies.length];
        animSheet = new int[3];
        dirtyFlags = new boolean[3];

        int minNum3;
        for (minNum3 = 0; minNum3 < 3; minNum3++) {
            // Each slot starts at two thirds of its base stat with integer division, so 30 gives
            // 20.
            animSheet[minNum3] = GameCanvas.baseStats[minNum3] * 2 / 3;
            dirtyFlags[minNum3] = true;
        }
        //味方の選出
        for (minNum3 = 0; minNum3 < max; minNum3++) {
            // Slot i takes the party member whose kind equals i and falls back to index i when
            // there is none. Party kinds {2, 0} put index 1 in slot 0 and also in slot 1.
            int target = minNum3;
            for (int j = 0; j < max; j++) {
                if (minNum3 == ((Enemy) party.elementAt(j)).kind) {
                    target = j;
                    break;
                }
            }
            activeUnits[minNum3] = (Enemy) party.elementAt(target);
            activeAllyOrder[minNum3] = -1;
            activeUnits[minNum3].hasMarker = false;
        }
        //敵の選出
        animRects = new int[allies.length];
        for (minNum3 = 0; minNum3 < allies.length; minNum3++) {
            activeEnemyOrder[minNum3] = -1;
            animRects[minNum3] = 0;
            allies[minNum3].hasMarker = false;
        }
        alivePlayers = new int[max + 1];
        for (minNum3 = 0; minNum3 < alivePlayers.length; minNum3++) {
            if (minNum3 == 0) {
                alivePlayers[minNum3] = max;
            } else {
                alivePlayers[minNum3] = minNum3 - 1;
            }
        }

        aliveEnemies = new int[allies.length + 1];
        for (minNum3 = 0; minNum3 < aliveEnemies.length; minNum3++) {
            if (minNum3 == 0) {
                aliveEnemies[minNum3] = allies.length;
            } else {
                aliveEnemies[minNum3] = minNum3 - 1;
            }
        }

        enterState(-1);
    }

    public final void initFightMenu() {

        // fight.i is cut into 16 by 16 icons and laid out as one row of five, 34 pixels above the
        // bottom. The sizes must be set before layout is called.
        battleMenu2 = new Menu(splitImage(imageLoader.loadImage("/fight.i"), 16, 16, 0xFFFFFFFF), 20, screenHeight - 34, 1, 5);
        battleMenu2.labels = battleItems;
        battleMenu2.itemWidth = 20;
        battleMenu2.itemHeight = 20;
        battleMenu2.centered = true;
        battleMenu2.layout();
        battleMenu2.active = true;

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
        // The character's value in expValues must reach the item's column-4 table entry, or
        // nothing changes.
        if (expValues[charSlot] < readTableX(itemType, 4)) {
            return;
        }
        // targetCharSlot multiplies the table value, so a negative value reverses the effect. With
        // a column-5 entry of 3 and a multiplier of 2, case 1 adds 6. Effects 0 and 3 share the
        // defense column, and any other index changes nothing.
        switch (effectIndex) {
            case 0:
            case 3:
                defenseBase[charSlot] += targetCharSlot * readTableX(itemType, 8);
                return;
            case 1:
                attackBonus[charSlot] += targetCharSlot * readTableX(itemType, 5);
                return;
            case 2:
                attackBase2[charSlot] += targetCharSlot * readTableX(itemType, 7);
                defenseBonus[charSlot] += targetCharSlot * readTableX(itemType, 6);
                return;
            case 4:
                chargeRate[charSlot] += targetCharSlot * readTableX(itemType, 9);
                break;
        }
    }

    public final void loadBackground(String targetbg) {
        screen = 9;
        busy2 = false;
        if (player != null) {
            player.level = 7;
        }
        enemyName = targetbg;
        frameIndex = 0;

        // Picks one of three images, r0 to r2, and cuts it into six frames of equal width; a
        // 192-pixel sheet gives 32-pixel frames.
        int rand = Math.abs(random.nextInt() % 3);
        Image img = imageLoader.loadImage("/r" + rand + ".i");

        vcAni[0] = splitImage(img, img.getWidth() / 6, img.getHeight(), 0xFFFFFFFF);

        hasArcs = false;
        fullScreen = false;
        active = true;
    }

    /**
     * Creates the script list and zeroes every flag before loading var.s. It then spins, calling
     * processPendingLoads, until phase reaches 5.
     */
    public final void runGameLoop() {
        scriptLines = new Vector();
        for (int i = 0; i < flagValues.length; i++) {
            flagValues[i] = 0;
        }

        loadScript(imageLoader, "/var.s");
        phase =  3;
        while (phase !=  5) {
            processPendingLoads();
        }
    }

    // Splits the script into non-empty lines; remembers where the first line starting with '4' or 'I' is.
    private boolean loadScript(ResourceLoader loader, String scriptName) {
        scriptBodyStart = 0;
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
        String text = loader.readText(scriptName) + '\r';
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
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && scriptBodyStart == 0) {
                        scriptBodyStart = scriptLines.size();
                    }
                    scriptLines.addElement(line);
                }
            }
        }
        // With no marker line, the body index points past the last line.
        if (scriptBodyStart == 0) {
            scriptBodyStart = scriptLines.size();
        }
        phase = 3;
        return true;
    }

    /**
     * Writes the value at the index that varIndexOf returns for the name.
     */
    private void setFlag(String name, int value) {
        flagValues[varIndexOf(name)] = value;
    }
}
