/*
 * Holds the shared state of the game screen (party, enemies, menus, leader trail, scene and load
 * queue) and offers the helpers that other game code calls on it. Text data is cut into fields
 * with tokenStart, tokenEnd and getToken, and getIntField can resolve a field through script
 * variables. Role, equipment and skill data are read from big-endian two-byte tables, which the
 * equipment code filters to build equipIndices and its icons. In battle, one cursor index is set
 * by selectFirstEnemy, moved by moveCursor and reset by clearSelection, while actionQueue and
 * queueTail order which party member acts next.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    boolean running = false;
    public String[] textLines;
    public int menuIndex;
    int cameraX;
    int cameraY;
    int frameCount = 0;
    static Image[] layerImages = new Image[layerCount];
    static int[] layerX = new int[layerCount];
    static int[] layerY = new int[layerCount];
    int mapColumns;
    int mapRows;
    // Packed ARGB colour used to fill window frames.
    public static int panelColor = colorA * 16777216 + colorR * 65536 + colorG * 256 + colorB;
    public int score = 0;
    static byte[] roleTable;
    static byte[] equipTable;
    static byte[] skillTable;
    /**
     * Entries per row of roleTable; getRoleValue multiplies a row index by this and entrySize to
     * find where the row starts.
     */
    static byte roleColumns = 18;
    // Bytes per table entry.
    static byte entrySize = 2;
    /**
     * Entries per row of equipTable, so with entrySize 2 each row spans 20 bytes.
     */
    static byte equipColumns = 10;
    static byte skillColumns = 6;
    static final String[] MAIN_MENU_ITEMS = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String[] STATUS_MENU_ITEMS = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u5377\u8f74", "\u7cfb\u7edf"};
    static final String[] PAUSE_MENU_ITEMS = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21",
            "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    static final String[] SETTING_ITEMS = {"\u97f3\u6548\uff1a", "\u632f\u52a8"};
    static final String[] PAY_OPTIONS = {"\u597d\u7684\u6211\u638f\u94b1", "\u8fd8\u662f\u7b97\u4e86\u5427"};
    /**
     * Current screen mode; the open methods here set 18 for the pause menu, 23 for equipment, and
     * 32 or 37 for skills.
     */
    static byte gameState;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    static Image[] frameImages;
    static Image numberImage;
    Image[][] iconImages = new Image[3][1];
    static ResourceLoader extraLoader;
    static ResourceLoader resLoader;
    /**
     * Saved by openEquipMenu just before it switches gameState to 23.
     */
    byte previousState;
    static Enemy leader;
    static Vector npcList = new Vector();
    static Vector partyList = new Vector();
    static Enemy[] partyMembers;
    static Enemy[] enemies;
    static boolean busy;
    public static Random random = new Random();
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public int selectedMember = 0;
    // Recent leader positions (x, y, direction), newest first.
    int[][] trail = new int[16][3];
    /**
     * Filled by loadEquipIcons with the rows that pass the equipment test, packed from slot 0 and
     * followed by -1; drawEquipMenu maps a menu slot to an item row through it.
     */
    static byte[] equipIndices;
    static int[] equipCounts;
    /**
     * Column of equipTable whose value must be at least 5 for a row to count as equipment.
     */
    byte equipField = 1;
    Menu pauseMenu;
    Menu targetMenu;
    Menu equipMenu;
    Menu skillMenu;
    private static int loadIndex;
    private static Vector loadQueue;
    /**
     * processPendingLoads works only while this is 3 and sets it to 5 once the queue is drained.
     */
    public static int loadState;
    /**
     * Indices into partyMembers waiting to act: slot 0 is the current actor, queueTail is the last
     * filled slot and is -1 when empty, and cursor is the highlighted target index or -1.
     */
    public int[] actionQueue;
    public int queueTail = -1;
    public int cursor = -1;
    public static int[] roleTimers;
    public Vector effects = new Vector();
    public byte[][] roleSkills = new byte[3][5];
    public byte[] roleSkillCount = new byte[3];
    public static Image portrait;
    public int loadProgress;
    public Image sceneImage;
    public Image[] sceneFrames;
    public int sceneStep;
    public boolean sceneFirst;
    public boolean sceneDone;
    public String[] sceneTitles;
    public String[] sceneTexts;
    public boolean sceneWaiting;
    public boolean[] roleActed;
    public boolean targetAll;

    /**
     * Trims field paramInt of the text and, if it names a script variable, returns that variable's
     * value; otherwise the field is parsed as an integer. Any exception, including a missing
     * field, gives 0, as does text parseInt rejects.
     */
    public final int getIntField(String paramString, int paramInt) {
        try {
            String str = getField(paramString, paramInt).trim();
            if (findVariable(str) >= 0) {
                return getVariableValue(str);
            }
            return parseInt(getField(paramString, paramInt));
        } catch (Exception localException) {
            return 0;
        }
    }

    /**
     * Loads one queued entry per call, so repeated calls spread loading out. With three entries,
     * calls one to three load them and the fourth sets loadState 5, empties the queue, zeros
     * loadProgress and requests garbage collection.
     */
    public final void processPendingLoads() {
        if (loadState == 3) {
            if (loadIndex < loadQueue.size()) {
                loadEntry((String) loadQueue.elementAt(loadIndex));

                loadIndex += 1;
            } else {
                loadState = 5;

                loadQueue.removeAllElements();

                this.loadProgress = 0;

                System.gc();
            }
        }
    }

    /**
     * Returns token paramInt, counting from 1, of paramString1 split on paramString2. For
     * getToken("a,bb,c", 2, ","), tokenStart gives 2 and tokenEnd gives 4, so the result is "bb".
     */
    public static final String getToken(String paramString1, int paramInt, String paramString2) {
        int i1 = tokenStart(paramString1, paramInt, paramString2);
        int i2 = tokenEnd(paramString1, paramInt, paramString2);
        return new String(paramString1.substring(i1, i2));
    }

    /**
     * Skips paramInt - 1 separators and returns the index just past the last one skipped; token 1
     * always starts at 0, and -1 comes back when the text has too few separators.
     */
    public static final int tokenStart(String paramString1, int paramInt, String paramString2) {
        if (paramInt == 1) {
            return 0;
        }
        int i1 = 0;
        int count = 1;
        do {
            int i2 = paramString1.indexOf(paramString2, i1);
            count++;
            if (i2 == -1) {
                return -1;
            }
            i1 = i2 + paramString2.length();
        } while (count != paramInt);
        return i1;
    }

    /**
     * Returns the index of separator number paramInt, which ends that token; with fewer separators
     * the token runs to the end of the text, so the last token needs no trailing separator.
     */
    public static final int tokenEnd(String paramString1, int paramInt, String paramString2) {
        int count = 0;
        int i1 = 0;

        do {
            int i2 = paramString1.indexOf(paramString2, i1);
            count++;
            if (i2 == -1) {
                return paramString1.length();
            }

            if (count == paramInt) {
                return i2;
            }

            i1 = i2 + paramString2.length();
        }
        while (true);
    }

    /**
     * Null or non-numeric text gives 0 instead of an exception, so 0 also stands for an unreadable
     * value.
     */
    public static final int parseInt(String paramString) {
        try {
            return Integer.valueOf(paramString).intValue();
        } catch (Exception localException) {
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
            fillColorRect(g, panelColor, x + 3, y + 3, width - 6, height - 6);
        }

        // Edge tiles are repeated past the needed length and the clip trims the overflow; width /
        // tileWidth + 1 copies always reach the far side, so width 50 with 8-pixel tiles draws 7
        // copies.
        g.setClip(x - 3, y, width - 4, height);
        int k_0 = 0;
        while (k_0 < width / frameImages[1].getWidth() + 1) {
            g.drawImage(frameImages[1], x + frameImages[1].getWidth() * k_0 + 4, y, 20);
            g.drawImage(frameImages[7], x + frameImages[1].getWidth() * k_0 + 4, y + height
                    - frameImages[7].getHeight(), 20);
            k_0++;
        }

        // Side edges and corners are drawn only for frames wider and taller than 8 pixels.
        if (width > 8 && height > 8) {
            g.setClip(x, y + 3, width, height - 6);
            k_0 = 0;
            while (k_0 < height / frameImages[3].getHeight() + 1) {
                g.drawImage(frameImages[3], x, y + frameImages[3].getHeight() * k_0, 20);
                g.drawImage(frameImages[5], x + width - frameImages[5].getWidth(), y
                        + frameImages[5].getHeight() * k_0, 20);
                k_0++;
            }
        }

        if (width > 8 && height > 8) {
            // Only this branch restores the full-screen clip, so the corners are not cut off; for
            // small frames the edge clip remains set on return.
            g.setClip(0, 0, screenWidth, screenHeight);

            g.drawImage(frameImages[0], x, y, 20);

            g.drawImage(frameImages[2], x + width - frameImages[2].getWidth(), y, 20);

            g.drawImage(frameImages[6], x, y + height - frameImages[6].getHeight(), 20);

            g.drawImage(frameImages[8], x + width - frameImages[8].getWidth(), y + height
                    - frameImages[8].getHeight(), 20);
        }
    }

    // Splits a '|'-separated text into alternating name and value entries.
    private void readPairs(String paramString1, int paramInt, String[] paramArrayOfString1, String[] paramArrayOfString2) {
        // extraLoader's text takes priority; resLoader is asked only when extraLoader is absent or
        // has no text for the key.
        String localObject = null;
        if (extraLoader != null) {
            localObject = extraLoader.getText(paramString1);
        }
        if (localObject == null) {
            localObject = resLoader.getText(paramString1);
        }
        int count = 0;
        int i3 = 0;
        // Even pieces go to paramArrayOfString1 and odd ones to paramArrayOfString2 at index count
        // / 2, so "a|1|b|2|" gives {a, b} and {1, 2}. Text after the last '|' is dropped, and both
        // arrays must be long enough for every pair.
        for (int k_0 = 0; k_0 < localObject.length(); k_0++) {
            if (localObject.charAt(k_0) == '|') {
                if (count % 2 == 0) {
                    paramArrayOfString1[(count / 2)] = new String(
                            localObject.substring(i3, k_0));
                } else {
                    paramArrayOfString2[(count / 2)] = new String(
                            localObject.substring(i3, k_0));
                }
                count++;
                i3 = k_0 + 1;
            }
        }
    }

    /**
     * Reads a signed big-endian 16-bit entry, skipping the table's first two bytes. Row 1, column
     * 2 reads bytes 26 and 27 (1*10*2 + 2*2 + 2), and bytes 0x01, 0xF4 give 500; the high byte
     * keeps its sign while the low byte is masked to 0-255.
     */
    public static final int getEquipValue(int row, int column) {
        int offset = row * equipColumns * entrySize + column * entrySize + 1 * entrySize;
        return equipTable[offset] << 8 | equipTable[offset + 1] & 0xff;
    }

    /**
     * Same layout as getEquipValue, with skillColumns entries per row.
     */
    public static final int getSkillValue(int row, int column) {
        int offset = row * skillColumns * entrySize + column * entrySize + entrySize;
        return skillTable[offset] << 8 | skillTable[offset + 1] & 0xff;
    }

    /**
     * Same layout as getEquipValue, with roleColumns entries per row.
     */
    public static final int getRoleValue(int row, int column) {
        int offset = row * roleColumns * entrySize + column * entrySize + entrySize;
        return roleTable[offset] << 8 | roleTable[offset + 1] & 0xff;
    }

    /**
     * On the party side, if the roleSkills value for the acting member's role at the selected
     * skill index is 1, every member is unhighlighted; otherwise only partyMembers[cursor], so
     * cursor must then be a valid index. The enemy side uses targetAll the same way.
     */
    public final void clearSelection(boolean party) {
        if (party) {
            if (roleSkills[partyMembers[actionQueue[0]].roleId][skillMenu.getSelected()] == 1) {
                for (int n = 0; n < partyMembers.length; n++) {
                    partyMembers[n].highlighted = false;
                }
            } else {
                partyMembers[cursor].highlighted = false;
            }
        } else if (targetAll) {
            for (int n = 0; n < enemies.length; n++) {
                enemies[n].highlighted = false;
            }
        } else {
            enemies[cursor].highlighted = false;
        }
        cursor = -1;
    }

    /**
     * Highlights the lowest-indexed living enemy when nothing is selected, then deactivates
     * targetMenu. The scan wraps and stops only on a living enemy, so at least one must be alive;
     * busy is cleared only when the selection is made here.
     */
    public final void selectFirstEnemy() {
        busy = true;
        if (cursor == -1) {
            boolean searching = true;
            int n = 0;
            while (searching) {
                if (!enemies[n].dead) {
                    enemies[n].highlighted = true;
                    cursor = n;
                    searching = false;
                    continue;
                }
                n++;
                if (n > enemies.length - 1) {
                    n = 0;
                }
            }
            targetMenu.active = false;
            busy = false;
        }
    }

    /**
     * Key -2 steps forward and -1 back, wrapping at both ends and skipping dead targets; other
     * keys, or no cursor, change nothing. With three targets, cursor 2 and target 0 dead, -2 lands
     * on 1.
     */
    public final void moveCursor(Enemy[] targets, int key) {
        if (cursor >= 0) {
            switch (key) {
                case -2: {
                    targets[cursor].highlighted = false;
                    boolean searching = true;
                    while (searching) {
                        if (++cursor > targets.length - 1) {
                            cursor = 0;
                        }
                        if (!targets[cursor].dead) {
                            targets[cursor].highlighted = true;
                            searching = false;
                        }
                    }
                    break;
                }
                case -1: {
                    targets[cursor].highlighted = false;
                    boolean searching = true;
                    while (searching) {
                        if (--cursor < 0) {
                            cursor = targets.length - 1;
                        }
                        if (!targets[cursor].dead) {
                            targets[cursor].highlighted = true;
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
        Object unused = null;
        ParticleSystem particles;
        if (burst) {
            Image[] frames = splitImage(resLoader.getImage("/h1.i"), 4, 4, -1);
            particles = new ParticleSystem(frames, count);
            particles.frameDelay = 2;
            particles.gravity = 2;
        } else {
            String path = "/b1.i";
            // The absolute remainder by 3 is 0, 1 or 2, the piece of /b1.i passed to splitImage.
            int variant = Math.abs(random.nextInt() % 3);
            Image image = splitImage(resLoader.getImage(path), 7, 7, variant)[0];
            particles = new ParticleSystem(image, count);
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
     * role timer and shifts the queue forward. Queue [2, 0, -1] with queueTail 1 becomes [0, -1,
     * -1] with queueTail 0; the queue must not be empty.
     */
    public final void dequeueAction() {
        partyMembers[actionQueue[0]].highlighted = false;
        roleActed[partyMembers[actionQueue[0]].roleId] = true;
        roleTimers[partyMembers[actionQueue[0]].roleId] = 0;
        for (int n = 0; n < queueTail; n++) {
            actionQueue[n] = actionQueue[n + 1];
        }
        actionQueue[queueTail] = -1;
        queueTail--;
    }

    /**
     * paramInt2 of 0 takes the role from partyList, any other value from partyMembers.
     * roleSkillCount holds the last valid index rather than a count, so 2 yields three names and a
     * negative value returns null.
     */
    public final String[] getSkillNames(int paramInt1, int paramInt2) {
        int unusedCount = 0;
        byte b1;

        if (paramInt2 == 0) {
            b1 = ((Enemy) partyList.elementAt(paramInt1)).roleId;
        } else {
            b1 = partyMembers[paramInt1].roleId;
        }
        byte lastSkill = roleSkillCount[b1];
        String[] arrayOfString = null;
        if (lastSkill >= 0) {
            arrayOfString = new String[lastSkill + 1];
            int k_0 = 0;

            while (k_0 < lastSkill + 1) {
                arrayOfString[k_0] = SKILL_NAMES[this.roleSkills[b1][k_0]];
                k_0++;
            }
        }

        return arrayOfString;
    }

    /**
     * Source 0 also sets itemOffset to 24, lays the menu out again, stores the member and enters
     * state 37 instead of 32.
     */
    public final void openSkillMenu(int selectedMember, int source) {
        String[] names = getSkillNames(selectedMember, source);
        skillMenu = new Menu(null, names, 20, screenHeight - 90, 4, 1, 74);
        skillMenu.active = true;
        gameState = 32;
        if (source == 0) {
            skillMenu.itemOffset = 24;
            skillMenu.layout();
            this.selectedMember = selectedMember;
            gameState = 37;
        }
    }

    /**
     * The detail area starts as one blank line, and previousState captures the mode being left for
     * state 23.
     */
    public final void openEquipMenu() {
        numberImage = resLoader.getImage("/num.i");
        equipMenu = createEquipMenu();
        equipMenu.selected = 0;
        equipMenu.detailLines = wrapText(" ", screenWidth - 40);
        equipMenu.showDetail = true;
        equipMenu.resetSelection();
        previousState = gameState;
        gameState = 23;
    }

    public final void drawEquipMenu(Graphics paramGraphics) {
        drawFrame(paramGraphics, 0, 0, 128, 128, true);
        equipMenu.paint(paramGraphics);
        // Name and wrapped description appear only when the selected slot maps to an item row;
        // description lines start at y 80 and are 20 pixels apart.
        if (equipIndices[equipMenu.getSelected()] >= 0) {
            paramGraphics.drawString(itemNames[equipIndices[equipMenu.getSelected()]], 5, 5, 20);
            String[] lines = wrapText(itemDescriptions[equipIndices[equipMenu.getSelected()]], 100);
            for (int n = 0; n < lines.length; n++) {
                paramGraphics.drawString(lines[n], 10, 80 + n * 20, 20);
            }
        }
    }

    /**
     * Works on a copy so the shared PAUSE_MENU_ITEMS array is not the one handed to Menu; entry 1
     * is written into pauseMenu.items after construction and before layout.
     */
    public final void openPauseMenu() {
        String[] items = new String[PAUSE_MENU_ITEMS.length];
        for (int n = 0; n < PAUSE_MENU_ITEMS.length; n++) {
            items[n] = PAUSE_MENU_ITEMS[n];
        }
        String saveItem = items[1];
        pauseMenu = new Menu(null, items, 0, 0, 4, 1, 70);
        pauseMenu.items[1] = saveItem;
        pauseMenu.layout();
        gameState = 18;
    }

    /**
     * Drops scene images and texts, restores the starting flags (sceneFirst true, the rest false)
     * and requests garbage collection for the released images.
     */
    public final void clearScene() {
        sceneImage = null;
        sceneFrames = null;
        sceneTitles = null;
        sceneTexts = null;
        sceneStep = 0;
        sceneFirst = true;
        sceneDone = false;
        sceneWaiting = false;
        System.gc();
    }

    public final Menu createMenu(String[] items) {
        // The row count equals items.length, so every item is laid out at once, and the menu
        // starts inactive.
        Menu menu = new Menu(null, items, 20, 20, items.length, 1, 110);
        menu.layout();
        menu.resetSelection();
        menu.active = false;
        return menu;
    }

    /**
     * The first pass rebuilds equipIndices; the second takes icons from /arm.i, cut into 16x16
     * tiles and cached in iconImages[1], in the same row order, so icon k belongs to
     * equipIndices[k]. Returns null when no row qualifies.
     */
    public final Image[] loadEquipIcons() {
        int found = 0;
        for (int n = 0; n < equipCounts.length; n++) {
            // A slot is reset before a match can be written at a lower or equal index, so the
            // slots after the last match stay -1.
            equipIndices[n] = -1;
            if (getEquipValue(n, equipField) >= 5 && equipCounts[n] > 0) {
                equipIndices[found] = (byte) n;
                found++;
            }
        }
        Image[] icons = null;
        if (found > 0) {
            icons = new Image[found];
            if (iconImages[1] == null) {
                iconImages[1] = splitImage(resLoader.getImage("/arm.i"), 16, 16, -1);
            }
            int slot = 0;
            for (int n = equipIndices[0]; n < equipCounts.length; n++) {
                if (getEquipValue(n, equipField) >= 5 && equipCounts[n] > 0) {
                    icons[slot] = iconImages[1][n];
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
        trail[0][0] = leader.x;
        trail[0][1] = leader.y;
        trail[0][2] = leader.direction;
    }

    // Each follower walks four steps behind the one ahead of it.
    public final void updateFollowers() {
        // Follower n reads trail entry 4n, so followers 1 to 3 use entries 4, 8 and 12; the
        // 16-entry trail allows a partyList of at most four.
        for (int n = 1; n < partyList.size(); n++) {
            Enemy follower = getFollower(n);
            int step = n * 4;
            follower.x = trail[step][0];
            follower.y = trail[step][1];
            follower.direction = (byte) trail[step][2];
        }
    }

    /**
     * Uses the same test as loadEquipIcons, so it is true exactly when that method would return a
     * non-null array.
     */
    public final boolean hasEquipment() {
        boolean found = false;
        for (int n = 0; n < equipCounts.length; n++) {
            if (getEquipValue(n, equipField) >= 5 && equipCounts[n] > 0) {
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
            executeScript(extraLoader, script);
        }
        System.gc();
    }

    /**
     * resLoader is tried first, then extraLoader. frame is 1-based, hence frame - 1, and the first
     * piece becomes the shared portrait; the face id goes to the NPC found by id within mapId.
     */
    public final void showPortrait(int npcId, String path, int frameWidth, int frameHeight, int frame, int face, int mapId) {
        Image image;
        if ((image = resLoader.getImage(path)) == null) {
            image = extraLoader.getImage(path);
        }
        portrait = splitImage(image, frameWidth, frameHeight, frame - 1)[0];
        ((Enemy) npcList.elementAt(findNpcIndex(npcId, mapId))).faceId = (byte) face;
    }
}
