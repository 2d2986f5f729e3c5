/*
 * Resolves battle turns and draws the scrolling tile map for a canvas game. runState is driven by
 * numbered states: it applies a hero's heal or damage, applies an enemy hit, tallies rewards, and
 * finally leaves battle and runs the follow-up script or event. Battle bookkeeping is held in
 * shared arrays: turn queues (heroQueue/enemyQueue, last valid index in the matching *QueueEnd)
 * and alive lists whose element 0 is the live count. For the map, mapBuffer holds a tile-aligned
 * picture of the visible cells. redrawMap fills it once, updateMapBuffer shifts it one tile and
 * repaints only the newly exposed edge, and drawMap blits it at the sub-tile camera offset.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Checked in state 57: the event actor's script runs only while this is true, and it is
     * cleared there.
     */
    boolean scriptPending = false;
    public String[] messages;
    boolean stateFlag;
    int cursorX;
    int cursorY;
    int tick = 0;
    static Image[] slotImages = new Image[GameCanvas.slotCount];
    static int[] slotValues = new int[GameCanvas.slotCount];
    int stepCount;
    public static int scoreValue = 0;
    public static int frameCount = 0;
    public static int timer = 0;
    public int selection = 0;
    static int[] bonusIds = {76, 57, 38, 78, 62};
    public static byte lineSpacing = 36;
    static byte[] levelData;
    static byte gameState;
    static int bufferSize = 16384;
    static Image backgroundImage;
    static Image mapBuffer;
    static Image scrollBuffer;
    Image mapImage;
    public boolean firstRender = true;
    static ResourceLoader eventLoader;
    static ResourceLoader endingLoader;
    static int bgColor = 0;
    static int animStage;
    boolean heroAttacking;
    boolean heroActionActive;
    static boolean enemyAnimating;
    static boolean enemyAttacking;
    boolean battleStarted;
    boolean skillFinished;
    int enemyDamage;
    int actionAmount;
    int targetScope;
    Image[] tileImages;
    /**
     * Holds Enemy objects (reviveParty casts each element), one per party member, whether or not
     * they are in the current fight.
     */
    static Vector partyMembers = new Vector<>();
    static Enemy[] heroes;
    static Enemy[] enemies;
    public static int cameraX;
    public static int cameraY;
    int mapColumns;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int bufferRows;
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyLeft;
    static boolean keyRight;
    static boolean busy;
    int stateTimer;
    boolean inBattle;
    int eventIndex;
    static Image[] skillImages = new Image[3];
    static Image battleBackground;
    public static Random random = new Random();
    int lastColumn;
    int lastRow;
    public static String[] itemNames;
    static int[] itemCounts;
    int[] heroExp = new int[3];
    int[] heroLevels = new int[3];
    /**
     * Indexed by a member's slot byte, not by position in heroes, so HP survives the battle arrays
     * being nulled by clearBattle.
     */
    static int[] heroHp = new int[3];
    static int[] heroMaxHp = new int[3];
    Menu nodeB;
    Menu nodeA;
    Menu nodeC;
    Menu nodeD;
    Menu nodeE;
    /**
     * Indices into heroes in acting order; entries 0..heroQueueEnd are valid, later ones are -1,
     * and heroQueue[0] is always the one resolved in state 53.
     */
    public int[] heroQueue;
    public int[] enemyQueue;
    /**
     * Element 0 is the live count and entries 1..count hold indices into heroes; enemyAlive uses
     * the same layout for enemies.
     */
    public int[] heroAlive;
    public int[] enemyAlive;
    /**
     * -1 means the queue is empty; the removal code shifts entries left and decrements this value.
     */
    public int heroQueueEnd = -1;
    public int enemyQueueEnd = -1;
    public int targetIndex = -1;
    public int attackTargetHero = -1;
    /**
     * Indexed by slot; a hero's timer is set back to 0 once its queued action has been resolved.
     */
    public static int[] heroTurnTimers;
    public int[] enemyTurnTimers;
    /**
     * Per-position screen offsets added to enemyBaseX/enemyBaseY, e.g. enemy 0 sits 24 pixels
     * right and 12 up from the base point.
     */
    public final int[] enemyOffsetX = {24, 0, -24};
    public final int[] enemyOffsetY = {-12, 0, 12};
    public int enemyBaseX = Enemy.baseX;
    public int enemyBaseY = Enemy.baseY;
    public Vector pendingEffects = new Vector<>();
    public boolean resultShown = false;
    public int resultDelay = 0;
    public boolean victory = true;
    public String[] rewardLines;
    public String[] levelUpLines;
    boolean battleEnded;
    public int resultPage;
    public boolean healAction;
    /**
     * Indexed by slot; every living member is set back to true after each hero or enemy action is
     * resolved.
     */
    public boolean[] heroReady;
    public int menuIndex;
    public boolean hitsAll;
    byte battlePhase;

    /**
     * Executes the step for a numbered battle state, sometimes chaining into another state via
     * changeState or by calling itself with 60. The final System.gc() runs on every path except
     * the early returns taken when one side is wiped out.
     */
    public final void runState(int state) {
        animStage = -1;
        // stateTimer restarts with each state change unless battleStarted is still set.
        if (!battleStarted) {
            stateTimer = 0;
        }
        switch (state) {
            case 51:
                busy = false;
                break;
            case 52:
                // Clears the acting hero's animation; the action itself is applied only when the
                // state moves on to 53.
                heroAttacking = false;
                heroes[heroQueue[0]].animation = null;
                heroes[heroQueue[0]].animating = false;
                if (!battleStarted) {
                    changeState(53);
                }
                break;
            case 53:
                {
                    // apply the hero's action: heal the party or damage the enemies
                    heroActionActive = false;
                    skillFinished = false;
                    // The skill path (state 58) reaches 53 with this already false, so it is reset
                    // here for the plain attack path too.
                    if (battleStarted) {
                        battleStarted = false;
                    }
                    int enemyKilled = 0;
                    Enemy[] targets = enemies;
                    // Saved before the loop because a multi-target attack overwrites
                    // this.targetIndex with each enemy it hits; the check after the loop reads
                    // this saved value.
                    int target = this.targetIndex;
                    if (healAction) {
                        targets = heroes;
                        // With a nonzero targetScope every living hero is healed; with targetScope
                        // 0 the first living hero found redirects the loop to targetIndex, heals
                        // only that one and breaks.
                        for (int index = 0; index < heroes.length; index++) {
                            if (!heroes[index].dead) {
                                if (targetScope == 0) {
                                    index = this.targetIndex;
                                }
                                byte slot = heroes[index].slot;
                                heroHp[slot] += actionAmount;
                                // HP is capped at the slot's maximum, e.g. 80 of 100 healed by 30
                                // gives 110, stored as 100.
                                if (heroHp[slot] > heroMaxHp[slot]) {
                                    heroHp[slot] = heroMaxHp[slot];
                                }
                                if (targetScope == 0) {
                                    break;
                                }
                            }
                        }
                    } else {
                        // Without hitsAll the damage goes to this.targetIndex and the loop breaks
                        // at the first living enemy it reaches; with hitsAll each living enemy in
                        // turn becomes the target.
                        for (int index = 0; index < enemies.length; index++) {
                            if (!enemies[index].dead) {
                                if (hitsAll) {
                                    this.targetIndex = index;
                                }
                                enemies[this.targetIndex].hp -= actionAmount;
                                if (enemies[this.targetIndex].hp <= 0) {
                                    enemies[this.targetIndex].dead = true;
                                    // enemyAlive[0] is the live count, so it drops before the list
                                    // entry is removed below.
                                    enemyAlive[0]--;
                                    // On the last kill the effect is spawned and the result state
                                    // 60 runs at once; returning here skips the queue and
                                    // alive-list cleanup as well as the hero-queue advance below.
                                    if (enemyAlive[0] <= 0) {
                                        spawnEffect(enemyBaseX + enemyOffsetX[this.targetIndex] + enemies[this.targetIndex].width / 2,
                                                enemyBaseY + enemyOffsetY[this.targetIndex] + enemies[this.targetIndex].height / 2,
                                                40, 20, true);
                                        runState(60);
                                        return;
                                    }
                                    // Removes the dead enemy from the turn queue by shifting later
                                    // entries left, e.g. [2,0,1] with end 2 and target 0 becomes
                                    // [2,1,-1] with end 1.
                                    int queuePos = -1;
                                    for (int pos = 0; pos <= enemyQueueEnd; pos++) {
                                        if (enemyQueue[pos] == this.targetIndex) {
                                            queuePos = pos;
                                            break;
                                        }
                                    }
                                    if (queuePos >= 0) {
                                        for (int pos = queuePos; pos < enemyQueueEnd; pos++) {
                                            enemyQueue[pos] = enemyQueue[pos + 1];
                                        }
                                        enemyQueue[enemyQueueEnd] = -1;
                                        enemyQueueEnd--;
                                    }
                                    spawnEffect(enemyBaseX + enemyOffsetX[this.targetIndex] + enemies[this.targetIndex].width / 2,
                                            enemyBaseY + enemyOffsetY[this.targetIndex] + enemies[this.targetIndex].height / 2, 40,
                                            20, true);
                                    int alivePos = -1;
                                    // The count was already decremented, so count + 1 still covers
                                    // every old entry. For example [3,0,1,2] with target 1 becomes
                                    // count 2, the entry found at position 2 is overwritten by its
                                    // neighbour, and the old tail is set to -1, giving [2,0,2,-1].
                                    for (int pos = 1; pos <= enemyAlive[0] + 1; pos++) {
                                        if (enemyAlive[pos] == this.targetIndex) {
                                            alivePos = pos;
                                            break;
                                        }
                                    }
                                    if (alivePos >= 0) {
                                        for (int pos = alivePos; pos < enemyAlive[0] + 1; pos++) {
                                            enemyAlive[pos] = enemyAlive[pos + 1];
                                        }
                                    }
                                    enemyAlive[enemyAlive[0] + 1] = -1;
                                    // Marks that a kill happened, so the hero still leaves the
                                    // queue even though the saved target's HP is now zero or less.
                                    enemyKilled = 1;
                                }
                                if (!hitsAll) {
                                    break;
                                }
                            }
                        }
                    }
                    if (targets[target].hp > 0 || enemyKilled != 0) {
                        // Dequeues the acting hero: clears its acting flag, resets its slot's turn
                        // timer and shifts the queue left.
                        heroes[heroQueue[0]].acting = false;
                        heroTurnTimers[heroes[heroQueue[0]].slot] = 0;
                        for (int pos = 0; pos < heroQueueEnd; pos++) {
                            heroQueue[pos] = heroQueue[pos + 1];
                        }
                        heroQueue[heroQueueEnd] = -1;
                    }
                    heroQueueEnd--;
                    this.targetIndex = -1;
                    // Only living heroes are marked ready again; the dead keep whatever value they
                    // had.
                    for (int index = 0; index < heroes.length; index++) {
                        if (!heroes[index].dead) {
                            heroReady[heroes[index].slot] = true;
                        }
                    }
                    healAction = false;
                    busy = false;
                    break;
                }
            case 54:
                // Entered when an enemy's attack animation ends; memory is collected before moving
                // on to apply the hit in state 55.
                System.gc();
                enemyAnimating = false;
                changeState(55);
                break;
            case 55:
                {
                    // apply the enemy's attack to the targeted hero
                    if (enemies[enemyQueue[0]].shakeOffset < 0) {
                        // A negative shake offset left by the animation is pulled back to zero.
                        enemies[enemyQueue[0]].shakeOffset = 0;
                    }
                    enemyAttacking = false;
                    byte slot = heroes[attackTargetHero].slot;
                    // Damage is taken from the slot's HP; death is triggered only when this drives
                    // HP below zero, after which the value is clamped to zero.
                    heroHp[slot] -= enemyDamage;
                    int heroKilled = 0;
                    if (heroHp[slot] < 0) {
                        heroHp[slot] = 0;
                        heroes[attackTargetHero].dead = true;
                        heroAlive[0]--;
                        // busy is raised around releaseMenus so nothing else proceeds while the
                        // menu references are dropped.
                        busy = true;
                        releaseMenus();
                        busy = false;
                        // When no heroes remain the count is clamped to zero and the result state
                        // runs at once, skipping the queue removal below.
                        if (heroAlive[0] <= 0) {
                            heroAlive[0] = 0;
                            runState(60);
                            return;
                        }
                        // The dead hero is removed from heroQueue and heroAlive the same way a
                        // dead enemy is removed in state 53: the queue is shifted left, and the
                        // alive list is searched over count + 1 entries because the count was
                        // already lowered.
                        int queuePos = -1;
                        for (int pos = 0; pos <= heroQueueEnd; pos++) {
                            if (heroQueue[pos] == attackTargetHero) {
                                queuePos = pos;
                                break;
                            }
                        }
                        if (queuePos >= 0) {
                            for (int pos = queuePos; pos < heroQueueEnd; pos++) {
                                heroQueue[pos] = heroQueue[pos + 1];
                            }
                            heroQueue[heroQueueEnd] = -1;
                            heroQueueEnd--;
                        }
                        int alivePos = -1;
                        for (int pos = 1; pos <= heroAlive[0] + 1; pos++) {
                            if (heroAlive[pos] == attackTargetHero) {
                                alivePos = pos;
                                break;
                            }
                        }
                        if (alivePos >= 0) {
                            for (int pos = alivePos; pos < heroAlive[0] + 1; pos++) {
                                heroAlive[pos] = heroAlive[pos + 1];
                            }
                        }
                        heroAlive[heroAlive[0] + 1] = -1;
                        heroKilled = 1;
                    }
                    if (heroHp[slot] >= 0 || heroKilled != 0) {
                        // Dequeues the enemy at the head of enemyQueue after its attack and resets
                        // its turn timer.
                        enemies[enemyQueue[0]].acting = false;
                        enemyTurnTimers[enemyQueue[0]] = 0;
                        for (int pos = 0; pos < enemyQueueEnd; pos++) {
                            enemyQueue[pos] = enemyQueue[pos + 1];
                        }
                        enemyQueue[enemyQueueEnd] = -1;
                        enemyQueueEnd--;
                    }
                    for (int index = 0; index < heroes.length; index++) {
                        if (!heroes[index].dead) {
                            heroReady[heroes[index].slot] = true;
                        }
                    }
                    attackTargetHero = -1;
                    busy = false;
                    break;
                }
            case 57:
                // victory is forced to true here after state 60 has already shown a defeat result;
                // the party-alive check below decides which path runs.
                victory = true;
                battleEnded = true;
                pendingEffects.removeAllElements();
                if (heroAlive[0] > 0) {
                    // A negative eventIndex or an actor without a script falls through to
                    // runEvent; an actor with a script runs it only if scriptPending was set.
                    if (eventIndex >= 0 && getEventActor(eventIndex).script != null) {
                        if (this.scriptPending) {
                            runScript(eventLoader, getEventActor(eventIndex).script);
                        }
                    } else {
                        runEvent(eventIndex);
                    }
                    this.scriptPending = false;
                    gameState = 11;
                } else {
                    // With no living heroes the ending script is loaded through endingLoader
                    // instead of any event.
                    runScript(endingLoader, "/end.s");
                }
                // clearBattle nulls heroes and enemies, so nothing in this state may touch them
                // after this call; reviveParty then restores the party through partyMembers
                // instead.
                clearBattle();
                reviveParty();
                resultPage = 0;
                gameState = 11;
                busy = false;
                break;
            case 58:
                battleStarted = false;
                // The skill path drops its three images before applying the action, so state 53
                // sees skillFinished set and battleStarted already cleared.
                skillFinished = true;
                for (int index = 0; index < skillImages.length; index++) {
                    skillImages[index] = null;
                }
                System.gc();
                changeState(53);
                break;
            case 60:
                // battle over: hand out rewards and experience
                busy = true;
                inBattle = false;
                resultShown = true;
                if (heroAlive[0] > 0) {
                    int totalExp = 0;
                    for (int index = 0; index < enemies.length; index++) {
                        totalExp += enemies[index].exp;
                    }
                    // Experience is the enemies' total scaled by a random 95 to 100 percent and
                    // divided by 3, and each hero gets that amount whatever the party size. For
                    // example a total of 90 with factor 97 gives 90*97/100 = 87, then 87/3 = 29
                    // each.
                    int gainedExp = totalExp * (95 + Math.abs(random.nextInt()) % 6) / 100 / 3;
                    rewardLines = new String[partyMembers.size() + 1];
                    // About one battle in three pays a fixed 10 gold through addGold with a fixed
                    // reward line; otherwise an item is given.
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        int goldBase = 0;
                        for (int index = 0; index < heroes.length; index++) {
                            goldBase = heroes[index].exp / 2;
                        }
                        if (goldBase / 6 <= 0) {
                            goldBase = 6;
                        }
                        Math.abs(random.nextInt() % (goldBase / 6));
                        addGold(10, false);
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
                        byte slot = heroes[index].slot;
                        heroExp[slot] = heroExp[slot] + gainedExp;
                        int oldLevel = heroLevels[slot];
                        // levelUp is called at most once per battle even if the gained experience
                        // passes several thresholds; a level-up is detected by comparing the saved
                        // oldLevel with the new level.
                        if (heroExp[slot] >= expForLevelUp(slot)) {
                            levelUp(slot);
                        }
                        String s = "";
                        if (oldLevel < heroLevels[slot]) {
                            if (heroes.length > 1) {
                                s = new StringBuffer().append(heroes[index].name).append(" ").toString();
                            }
                            vector.addElement(new StringBuffer().append(s).append("\u5347\u7ea7\u81f3\uff1a")
                                    .append(heroLevels[slot]).toString());
                        }
                    }
                    // The results wait 10 before they are dismissed, or 20 when level-up lines
                    // also have to be shown.
                    resultDelay = 10;
                    if (vector.size() > 0) {
                        levelUpLines = new String[vector.size()];
                        for (int index = 0; index < vector.size(); index++) {
                            levelUpLines[index] = (String) vector.elementAt(index);
                        }
                        resultDelay = 20;
                    }
                } else {
                    // On defeat no rewards are built, so rewardLines and levelUpLines keep
                    // whatever they held before.
                    victory = false;
                    resultDelay = 10;
                }
                busy = false;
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
        int unused = 0;
        for (int index = 0; index < partyMembers.size(); index++) {
            ((Enemy) partyMembers.elementAt(index)).dead = false;
            byte slot = ((Enemy) partyMembers.elementAt(index)).slot;
            if (heroHp[slot] <= 0) {
                heroHp[slot] = 1;
            }
        }
    }

    /**
     * Drops nodeA to nodeD so their menus can be collected; nodeE is left alone here and is
     * cleared only by clearBattle.
     */
    public final void releaseMenus() {
        nodeD = null;
        nodeC = null;
        nodeB = null;
        nodeA = null;
        System.gc();
    }

    /**
     * Releases each enemy's resources and nulls all per-battle arrays and references. Every
     * runState case except 51 reads these, so battle states must not run again until they are
     * assigned anew.
     */
    public final void clearBattle() {
        resultPage = 0;
        for (int index = 0; index < enemies.length; index++) {
            releaseResource(enemies[index].resources);
        }
        resultShown = false;
        battlePhase = 0;
        nodeE = null;
        nodeA = null;
        nodeD = null;
        battleBackground = null;
        heroQueue = null;
        enemyQueue = null;
        heroAlive = null;
        enemyAlive = null;
        heroReady = null;
        levelUpLines = null;
        // Counters go back to their idle values (-1), matching the field defaults used by the
        // queue code.
        menuIndex = -1;
        heroQueueEnd = -1;
        enemyQueueEnd = -1;
        targetIndex = -1;
        attackTargetHero = -1;
        enemies = null;
        heroes = null;
        System.gc();
    }

    // diagonal movement when two direction keys are held
    public final void handleDiagonalKeys() {
        if (keyUp && keyLeft) {
            move(5);
            return;
        }
        if (keyUp && keyRight) {
            move(6);
            return;
        }
        if (keyDown && keyLeft) {
            move(7);
            return;
        }
        if (keyDown && keyRight) {
            move(8);
        }
    }

    /**
     * mapBuffer starts at a tile boundary, so only the sub-tile remainder of the camera is
     * applied. For cameraX -50 with 16-pixel tiles, -50/16 truncates to -3, times 16 gives -48,
     * its absolute value is 48, and the buffer is drawn at x -2.
     */
    public final void drawMap(Graphics graphics) {
        int x = cameraX + Math.abs(cameraX / tileWidth * tileWidth);
        int y = cameraY + Math.abs(cameraY / tileHeight * tileHeight);
        drawSpriteImage(graphics, mapBuffer, x, y);
    }

    /**
     * Repaints every visible cell from scratch; the whole buffer is cleared first because off-map
     * cells are skipped by drawTile. It records the origin that updateMapBuffer compares against.
     */
    public final void redrawMap() {
        Graphics graphics;
        (graphics = mapBuffer.getGraphics()).setColor(bgColor);
        graphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int startCol = getColumnOffset();
        int startRow = getRowOffset();
        int cols = getColumnCount();
        int rows = getRowCount();
        for (int row = startRow; row < startRow + rows; row++) {
            for (int col = startCol; col < startCol + cols; col++) {
                drawTile(graphics, col, row, startCol, startRow);
            }
        }
        lastColumn = startCol;
        lastRow = startRow;
    }

    // scrolls the map buffer and redraws only the tiles that came into view
    public final void updateMapBuffer() {
        // The first call must paint everything, because the incremental path assumes the buffer
        // already holds the previous view.
        if (firstRender) {
            redrawMap();
            firstRender = false;
            return;
        }
        int startCol = getColumnOffset();
        int startRow = getRowOffset();
        int cols = getColumnCount();
        int rows = getRowCount();
        if (lastColumn != startCol || lastRow != startRow) {
            int lastRowIndex = startRow + rows - 1;
            int lastColIndex = startCol + cols - 1;
            Graphics graphics = mapBuffer.getGraphics();
            Graphics scrollGraphics;
            (scrollGraphics = scrollBuffer.getGraphics()).setColor(bgColor);
            // When both the column and row offsets changed, the buffer is moved one tile in each
            // direction and the exposed column and row are repainted. The corner cell is drawn by
            // the column loop, so each row loop skips it.
            if (lastColumn != startCol && lastRow != startRow) {
                if (lastColumn > startCol && lastRow > startRow) {
                    // Moving right or down copies horizontal strips through scrollBuffer from the
                    // bottom strip upward, so each strip lands on a region whose own pixels have
                    // already been moved.
                    for (int row = this.bufferRows - 1; row >= 0; row--) {
                        scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                        drawSpriteImage(scrollGraphics, mapBuffer, 0, -row * tileHeight);
                        drawSpriteImage(graphics, scrollBuffer, tileWidth, (row + 1) * tileHeight);
                    }
                    for (int row = startRow; row < startRow + rows; row++) {
                        drawTile(graphics, startCol, row, startCol, startRow);
                    }
                    for (int col = startCol + 1; col < startCol + cols; col++) {
                        drawTile(graphics, col, startRow, startCol, startRow);
                    }
                } else if (lastColumn < startCol && lastRow > startRow) {
                    for (int row = this.bufferRows - 1; row >= 0; row--) {
                        scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                        drawSpriteImage(scrollGraphics, mapBuffer, -tileWidth, -row * tileHeight);
                        drawSpriteImage(graphics, scrollBuffer, 0, (row + 1) * tileHeight);
                    }
                    for (int row = startRow + 1; row < startRow + rows; row++) {
                        drawTile(graphics, lastColIndex, row, startCol, startRow);
                    }
                    for (int col = startCol; col < startCol + cols; col++) {
                        drawTile(graphics, col, startRow, startCol, startRow);
                    }
                } else if (lastColumn > startCol && lastRow < startRow) {
                    // Moving up and left, the buffer is drawn onto itself directly, then the left
                    // column and the bottom row (except the corner) are repainted.
                    drawSpriteImage(graphics, mapBuffer, tileWidth, -tileHeight);
                    for (int row = startRow; row < startRow + rows; row++) {
                        drawTile(graphics, startCol, row, startCol, startRow);
                    }
                    for (int col = startCol + 1; col < startCol + cols; col++) {
                        drawTile(graphics, col, lastRowIndex, startCol, startRow);
                    }
                } else if (lastColumn < startCol && lastRow < startRow) {
                    drawSpriteImage(graphics, mapBuffer, -tileWidth, -tileHeight);
                    for (int row = startRow; row < startRow + rows; row++) {
                        drawTile(graphics, lastColIndex, row, startCol, startRow);
                    }
                    for (int col = startCol; col < startCol + cols - 1; col++) {
                        drawTile(graphics, col, lastRowIndex, startCol, startRow);
                    }
                }
                lastColumn = startCol;
                lastRow = startRow;
                return;
            }
            // From here only one offset changed, and only that offset's remembered value is
            // updated.
            int bottomRow = startRow + rows - 1;
            int rightCol = startCol + cols - 1;
            if (lastColumn < startCol) {
                // The column offset grew, so the contents move one tile left and the rightmost
                // visible column is repainted.
                drawSpriteImage(graphics, mapBuffer, -tileWidth, 0);
                for (int row = startRow; row < startRow + rows; row++) {
                    drawTile(graphics, rightCol, row, startCol, startRow);
                }
                lastColumn = startCol;
                return;
            }
            if (lastColumn > startCol) {
                // The column offset shrank: strips are moved one tile right through scrollBuffer,
                // bottom strip first, and then the new left column is painted.
                for (int row = this.bufferRows; row >= 0; row--) {
                    scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                    drawSpriteImage(scrollGraphics, mapBuffer, 0, -row * tileHeight);
                    drawSpriteImage(graphics, scrollBuffer, tileWidth, row * tileHeight);
                }
                for (int row = startRow; row < startRow + rows; row++) {
                    drawTile(graphics, startCol, row, startCol, startRow);
                }
                lastColumn = startCol;
                return;
            }
            if (lastRow < startRow) {
                // The row offset grew, so the contents move one tile up and the bottom visible row
                // is repainted.
                drawSpriteImage(graphics, mapBuffer, 0, -tileHeight);
                for (int col = startCol; col < startCol + cols; col++) {
                    drawTile(graphics, col, bottomRow, startCol, startRow);
                }
                lastRow = startRow;
                return;
            }
            if (lastRow > startRow) {
                // The row offset shrank: each strip is copied one tile lower, bottom strip first
                // so no strip is overwritten before it moves, and then the new top row is painted.
                for (int row = this.bufferRows; row >= 0; row--) {
                    scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                    drawSpriteImage(scrollGraphics, mapBuffer, 0, -row * tileHeight);
                    drawSpriteImage(graphics, scrollBuffer, 0, (row + 1) * tileHeight);
                }
                for (int col = startCol; col < startCol + cols; col++) {
                    drawTile(graphics, col, startRow, startCol, startRow);
                }
                lastRow = startRow;
            }
        }
    }

    // draws the ground and object layers of one map cell
    public final void drawTile(Graphics graphics, int col, int row, int startCol, int startRow) {
        // Cells outside the map are skipped entirely, leaving whatever pixels the buffer already
        // had there.
        if (col < mapColumns && row < mapRows && col >= 0 && row >= 0) {
            // The cell is cleared to the background first so transparent parts of the tiles don't
            // show pixels left from earlier frames.
            graphics.setColor(bgColor);
            graphics.fillRect((col - startCol) * tileWidth, (row - startRow) * tileHeight, tileWidth, tileHeight);
            // Layer values are 1-based indices into tileImages: 0 on layer 0 means no ground tile,
            // and layer 1 draws only positive values.
            if (getMapCell(col, row, 0) != 0) {
                drawSpriteImage(graphics, tileImages[getMapCell(col, row, 0) - 1], (col - startCol) * tileWidth, (row - startRow) * tileHeight);
            }
            if (getMapCell(col, row, 1) > 0) {
                drawSpriteImage(graphics, tileImages[getMapCell(col, row, 1) - 1], (col - startCol) * tileWidth, (row - startRow) * tileHeight);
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
}
