/*
 * Runs a line-based event script for a scene and holds the scene state that the script commands
 * change: actors, party, camera, map bytes, script variables, dialog, menus and sprites.
 * executeCommand is the hub: it dispatches on a line's first character, pulls comma-separated
 * arguments through extractToken, extractIntToken and extractBoolToken, and writes to the shared
 * static and instance fields. Branching commands call evaluateCondition, which splits on one && or
 * || and hands each side to compareCondition. That reads named slots through variableValue. Jumps
 * move the static scriptIndex inside the static scriptLines vector, so every command shares one
 * script position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose script interpreter, scene fields and party lists are read and written by the
 * command methods below. Many fields are static, so one script position and one set of variable
 * values hold for every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    boolean started = false;
    public String[] labels;
    public int cursor;
    boolean busy;
    int savedScrollX;
    int savedScrollY;
    int spriteCount = 0;
    /**
     * Parallel arrays: slot i of sprites, spriteX and spriteY together describe one sprite added
     * by addSprite, and spriteCount is the next free slot.
     */
    static Image[] sprites = new Image[GameCanvas.maxSprites];
    static int[] spriteX = new int[GameCanvas.maxSprites];
    static int[] spriteY = new int[GameCanvas.maxSprites];
    int scrollX;
    int scrollY;
    public static int mBackGroundAlpha = 133;
    public static int topOffset = 0;
    /**
     * Values kept as given; nothing in the command code below reads them.
     */
    static int[] mLens = {76, 57, 38, 78, 62};
    public static byte cellW = 36;
    static byte[] rawData;
    static byte cellHalfW = 18;
    static byte cellCount = 6;
    static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String[] gameMenu = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u5377\u8f74", "\u7cfb\u7edf"};
    static final String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21",
            "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    static final String[] optionMenuItems = {"\u97f3\u6548\uff1a", "\u632f\u52a8"};
    static final String[] confirmLabels = {"\u597d\u7684\u6211\u638f\u94b1", "\u8fd8\u662f\u7b97\u4e86\u5427"};
    /**
     * Written by dialog, fade and restore commands; executeCommand only assigns the numbers here.
     */
    static byte mCurrentScreen;
    public static int textAreaWidth = 128;
    Image frameImage;
    static ResourceLoader sceneLoader;
    static ResourceLoader commonLoader;
    Image[] actorImages;
    static Actor player;
    // every character of the scene
    static Vector charList = new Vector<>();
    // characters currently in the party
    static Vector party = new Vector<>();
    public static int cameraX;
    public static int cameraY;
    String[] eventScripts;
    byte[] mapData;
    int mapColumns;
    int tileWidth;
    int tileHeight;
    static boolean fadeActive;
    int defaultFocus;
    String currentResource = null;
    String previousResource;
    String loadedResource = new String(" ");
    boolean stateSaved;
    int savedCameraX;
    int savedCameraY;
    int savedPlayerX;
    int savedPlayerY;
    int savedPlayerTileX;
    int savedPlayerTileY;
    byte savedPlayerDirection;
    /**
     * Sixteen stored positions, each holding pixel x, pixel y and direction; the '0' command fills
     * every entry with the same values.
     */
    int[][] trail = new int[16][3];
    /**
     * Indexed by an actor's group byte, so a group must be 0 to 2. The 'V' command copies
     * groupBaseValues into groupValues for every group present in the party.
     */
    static int[] groupValues = new int[3];
    static int[] groupBaseValues = new int[3];
    static String[] dialogLines;
    String speakerName;
    int dialogLine = 0;
    boolean tipBlocking;
    int movingActor;
    int fadeFrom;
    int fadeTo;
    int fadeStep;
    /**
     * Position of the current command in scriptLines; jump, end and load commands rewrite it.
     */
    private static int scriptIndex;
    private static Vector scriptLines;
    public static int variableCount = 25;
    /**
     * variableNames and variableValues are parallel: name i holds value i. Only the first
     * variableCount entries are searched, and setVariable stores by name.
     */
    public static String[] variableNames = {"s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr", "sound", "smax", "emg1",
            "sok", "sp", "ping", "blow", "send", "give", "R1", "R2", "sx1", "sx2", "gq1", "gq2", "gq3"};
    public static int[] variableValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int scriptState;
    public int[] choiceValues;
    public int targetTileX;
    public int targetTileY;
    public int targetDirection;
    public byte[][] learnedSkills = new byte[3][5];
    public byte[] skillCounts = new byte[3];
    public boolean markerVisible = false;
    public String hintText = "";
    /**
     * Starts at -1. The 'k' command moves it down and wraps below 0 back to 6, so it cycles 6, 5,
     * ... 0 and then 6 again.
     */
    public int rotationIndex = -1;
    public int rotatingActor;
    public String inputPrompt;
    public int[] slotValues;
    public boolean[] slotFlags;
    public Image[] markImages;
    public boolean slotsEnabled;
    boolean menuOpen;
    public boolean iconVisible;
    public int iconX;
    public int iconY;
    public Image iconImage;
    public int markerX;
    public int markerY;
    public Image[] keyImages;
    public String[] choiceTexts;
    public String[] infoLines;
    public int choiceResult;
    public boolean markerWasVisible;
    public SoundPlayer music;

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
                    int tileX = extractIntToken(line, 1);
                    int tileY = extractIntToken(line, 2);
                    targetTileX = tileX;
                    targetTileY = tileY;
                    targetDirection = player.dirState;
                    int pixelX = targetTileX * tileWidth;
                    int pixelY = targetTileY * tileHeight;
                    // Every trail entry gets the new position and direction, so no entry still
                    // holds a position from before the jump.
                    for (int step = 0; step < 16; step++) {
                        trail[step][0] = pixelX;
                        trail[step][1] = pixelY;
                        trail[step][2] = targetDirection;
                    }
                    player.x = pixelX;
                    player.y = pixelY;
                    repaint();
                    // Camera offsets are zeroed after the player is placed, so the view starts
                    // from the map origin.
                    cameraY = 0;
                    cameraX = 0;
                    player.resetAnimation();
                    for (int pos = player.x; pos < tileX * tileWidth; pos += player.moveSpeed) {
                        moveCamera(2);
                        refreshScreen();
                    }
                    for (int pos = player.y; pos < tileY * tileHeight; pos += player.moveSpeed / 2) {
                        moveCamera(3);
                        refreshScreen();
                    }
                    return;
                }
            case '1':
                // Dialog starts again at its first line. The text in argument 2 is wrapped to 20
                // pixels less than textAreaWidth; with the default width of 128 that is 108.
                dialogLine = 0;
                speakerName = extractToken(line, 1);
                dialogLines = wrapText(extractToken(line, 2), textAreaWidth - 20);
                mCurrentScreen = 12;
                scriptState = 4;
                return;
            case '2':
                sleepTicks(extractIntToken(line, 1));
                return;
            case '3':
                {
                    showNotice(extractToken(line, 1), extractToken(line, 2));
                    return;
                }
            case '4':
                {
                    int duration = extractIntToken(line, 2);
                    // The blocking flag is stored before showMessage runs, so showMessage sees the
                    // new value.
                    tipBlocking = extractBoolToken(line, 3);
                    showMessage(extractToken(line, 1), duration);
                    return;
                }
            case '6':
                {
                    // The current resource name is kept before the new script loads. scriptIndex
                    // becomes -1, one before the first line of the new script.
                    previousResource = currentResource;
                    scriptState = 5;
                    loadScript(sceneLoader, extractToken(line, 1));
                    scriptIndex = -1;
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
                    int target = variableIndex(extractSegment(expression, 1, "=").trim());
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
                        // name or a variable holding 0, makes the text go to parseNumber instead.
                        // Example: with s = 4, "gs = s + 3" gives 4 + 3, so gs becomes 7.
                        if ((leftValue = variableValue(left)) == 0) {
                            leftValue = parseNumber(left);
                        }
                        int rightValue;
                        if ((rightValue = variableValue(right)) == 0) {
                            rightValue = parseNumber(right);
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
                        setVariable(variableNames[target], result);
                        return;
                    }
                    // With no operator the right side is copied: from a variable when the name
                    // exists, otherwise from parseNumber.
                    String value = expression.substring(assignAt + 1, expression.length()).trim();
                    if (variableIndex(value) >= 0) {
                        setVariable(variableNames[target], variableValue(value));
                    } else {
                        setVariable(variableNames[target], parseNumber(value));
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
                    // A false condition with an empty label skips ahead. scriptIndex advances past
                    // each line until one reads exactly "a", or to the end of the script.
                    for (int n = scriptIndex; n < scriptLines.size() && ((String) scriptLines.elementAt(n)).compareTo("a") != 0; n++) {
                        scriptIndex++;
                    }
                    return;
                }
            case ':':
                jumpToLabel(extractToken(line, 1));
                return;
            case ';':
                // scriptIndex is set past the last line, so no further command of this script is
                // reached.
                scriptState = 5;
                scriptIndex = scriptLines.size();
                return;
            case '<':
                {
                    createSprite(extractIntToken(line, 1), parseDirection(extractToken(line, 2).toLowerCase()), extractIntToken(line, 3),
                            extractIntToken(line, 4), extractBoolToken(line, 5), extractBoolToken(line, 6), extractToken(line, 7),
                            extractToken(line, 8));
                    return;
                }
            case '=':
                // The fade runs from argument 1 to argument 2 in steps of argument 3. The screen
                // and script state switch so the fade can run.
                fadeActive = true;
                fadeFrom = extractIntToken(line, 1);
                fadeTo = extractIntToken(line, 2);
                fadeStep = extractIntToken(line, 3);
                mCurrentScreen = 15;
                scriptState = 4;
                return;
            case '>':
                player.setDirection(parseDirection(extractToken(line, 1).toLowerCase()));
                return;
            case '?':
                {
                    int layer = extractIntToken(line, 1);
                    // The cell index is row times mapColumns plus column. Each cell takes two
                    // bytes after a four-byte start, and the layer picks the byte. Example: column
                    // 3, row 2, 10 columns, layer 1 gives cell 23 and byte 23*2+1+4 = 51.
                    // rebuildMap then applies the change.
                    int cell = extractIntToken(line, 3) * mapColumns + extractIntToken(line, 2);
                    mapData[cell * 2 + layer + 4] = (byte) extractIntToken(line, 4);
                    rebuildMap();
                    return;
                }
            case '@':
                {
                    int index = extractIntToken(line, 1);
                    // a relative index counts from the last party member
                    if (!extractBoolToken(line, 2)) {
                        // Example: with 3 party members, index 0 becomes 2, the last member, and
                        // -1 becomes 1.
                        index = party.size() - 1 + index;
                    }
                    focusOn(index);
                    return;
                }
            case 'A':
                {
                    int index = extractIntToken(line, 1);
                    if (!extractBoolToken(line, 3)) {
                        index = party.size() - 1 + index;
                    }
                    findActorById(index).dirState = (byte) parseDirection(extractToken(line, 2).toLowerCase());
                    return;
                }
            case 'B':
                movingActor = extractIntToken(line, 1);
                // Argument 4 false means argument 1 counts from the last party member, as in the
                // '@' command.
                if (!extractBoolToken(line, 4)) {
                    movingActor = party.size() - 1 + movingActor;
                }
                moveActor(parseDirection(extractToken(line, 2).toLowerCase()), extractIntToken(line, 3));
                return;
            case 'C':
                {
                    int index = extractIntToken(line, 1);
                    if (!extractBoolToken(line, 3)) {
                        index = party.size() - 1 + index;
                    }
                    findActorById(index).visible = extractBoolToken(line, 2);
                    return;
                }
            case 'D':
                menuOpen = false;
                closeMenu();
                return;
            case 'E':
                focusOn(defaultFocus);
                return;
            case 'F':
                // The marker's visibility is remembered and the marker hidden while actor 0 moves.
                markerWasVisible = markerVisible;
                if (markerWasVisible) {
                    markerVisible = false;
                }
                movingActor = 0;
                moveActor(parseDirection(extractToken(line, 1).toLowerCase()), extractIntToken(line, 2));
                return;
            case 'H':
                loadBackground(extractToken(line, 1));
                return;
            case 'I':
                // Saved camera, player and scroll values are put back only once; the flag is
                // cleared so a second restore does nothing.
                if (stateSaved) {
                    stateSaved = false;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    player.x = savedPlayerX;
                    player.y = savedPlayerY;
                    player.tileX = savedPlayerTileX;
                    player.tileY = savedPlayerTileY;
                    player.dirState = savedPlayerDirection;
                    scrollX = savedScrollX;
                    scrollY = savedScrollY;
                }
                // R1 and R2 at 1 are raised to 2 before the scene is restored; other values stay.
                if (variableValue("R1") == 1) {
                    setVariable("R1", 2);
                }
                if (variableValue("R2") == 1) {
                    setVariable("R2", 2);
                }
                restoreScene();
                mCurrentScreen = 11;
                return;
            case 'K':
                {
                    int index = extractIntToken(line, 1);
                    if (!extractBoolToken(line, 3)) {
                        index = party.size() - 1 + index;
                    }
                    findActorById(index).dialogScript = extractToken(line, 2);
                    return;
                }
            case 'L':
                {
                    int index = extractIntToken(line, 1);
                    if (!extractBoolToken(line, 3)) {
                        index = party.size() - 1 + index;
                    }
                    findActorById(index).label = extractToken(line, 2).trim();
                    return;
                }
            case 'M':
                {
                    String resource = extractToken(line, 1);
                    currentResource = resource;
                    // The scene stays if the requested resource is already loaded. currentResource
                    // is updated either way.
                    if (loadedResource.compareTo(resource) == 0) {
                        return;
                    }
                    if (sceneLoader != null) {
                        // Images and the old loader are dropped and System.gc is asked to run
                        // before the new loader is built, so both are not held at the same time.
                        // scriptState 3 is set after the swap.
                        actorImages = null;
                        releaseImages();
                        sceneLoader = null;
                        System.gc();
                        loadedResource = resource;
                        sceneLoader = new ResourceLoader(resource);
                        scriptState = 3;
                        return;
                    }
                    break;
                }
            case 'N':
                {
                    int school = extractIntToken(line, 1);
                    byte skill = (byte) extractIntToken(line, 2);
                    // The new skill goes at index count + 1 of its school's row and is stored only
                    // while that index is below the row length of 5. The announcement in argument
                    // 3 is shown whether or not the skill was stored.
                    int slot = skillCounts[school];
                    slot++;
                    if (slot < learnedSkills[school].length) {
                        learnedSkills[school][slot] = skill;
                        skillCounts[school]++;
                    }
                    if (extractBoolToken(line, 3)) {
                        showMessage(new StringBuffer().append("\u638c\u63e1\uff1a").append(skillNames[skill]).toString(), 1000);
                        return;
                    }
                    break;
                }
            case 'O':
                addItem((byte) extractIntToken(line, 1), extractBoolToken(line, 2));
                return;
            case 'P':
                return;
            case 'S':
                {
                    int column = extractIntToken(line, 1);
                    int eventIndex;
                    // The event key is row times mapColumns plus column. Clearing the entry turns
                    // off that cell's event; an unknown cell changes nothing.
                    if ((eventIndex = findEventIndex(extractIntToken(line, 2) * mapColumns + column)) >= 0) {
                        eventScripts[eventIndex] = null;
                        return;
                    }
                    break;
                }
            case 'T':
                {
                    // Any playing music is closed and released before a new player for the named
                    // resource is created and started.
                    if (music != null) {
                        music.close();
                        music = null;
                        System.gc();
                    }
                    music = new SoundPlayer(sceneLoader, extractToken(line, 1), "audio/midi");
                    extractBoolToken(line, 2);
                    music.play(false);
                    return;
                }
            case 'V':
                {
                    // Only groups that have a party member are reset; others keep their current
                    // value.
                    for (int n = 0; n < party.size(); n++) {
                        byte group = ((Actor) party.elementAt(n)).group;
                        groupValues[group] = groupBaseValues[group];
                    }
                    return;
                }
            case 'W':
                return;
            case 'X':
                focusOn(actorIndexByName(extractToken(line, 1)));
                return;
            case 'Y':
                movingActor = actorIndexByName(extractToken(line, 1));
                moveActor(parseDirection(extractToken(line, 2).toLowerCase()), extractIntToken(line, 3));
                return;
            case '[':
                return;
            case '\\':
                return;
            case '^':
                {
                    int scrollStep = extractIntToken(line, 1);
                    String portraitName = extractToken(line, 2);
                    int scrollWidth = extractIntToken(line, 3);
                    int lineHeight = extractIntToken(line, 4);
                    int portraitX = extractIntToken(line, 5);
                    int portraitY = extractIntToken(line, 6);
                    int lineLength = extractIntToken(line, 7);
                    // This portrait name returns early, so setPortrait is not called for it.
                    if (portraitName.compareTo("/face.i") == 0) {
                        return;
                    }
                    setPortrait(scrollStep, portraitName, scrollWidth, lineHeight, portraitX, portraitY, lineLength);
                    return;
                }
            case '_':
                music.stop();
                return;
            case '`':
                return;
            case 'b':
                return;
            case 'c':
                {
                    int index = extractIntToken(line, 1);
                    if (!extractBoolToken(line, 3)) {
                        index = party.size() - 1 + index;
                    }
                    findActorById(index).moveSpeed = extractIntToken(line, 2);
                    return;
                }
            case 'd':
                {
                    int id = extractIntToken(line, 1);
                    if (extractBoolToken(line, 2)) {
                        int index;
                        // A negative index means the actor was not found, and the command does
                        // nothing.
                        if ((index = indexOfActor(id, 1)) < 0) {
                            return;
                        }
                        Actor actor = (Actor) charList.elementAt(index);
                        actor.inParty = true;
                        int size;
                        // With two or more members, a last member of higher group than the
                        // newcomer stays last. Example: last group 2 and new group 1 puts the
                        // newcomer second to last. With zero or one member the actor is simply
                        // appended.
                        if ((size = party.size()) > 1) {
                            // keep the member with the higher group last
                            if (((Actor) party.elementAt(size - 1)).group > actor.group) {
                                Actor last = (Actor) party.elementAt(size - 1);
                                party.removeElementAt(size - 1);
                                party.addElement(actor);
                                party.addElement(last);
                            } else {
                                party.addElement((Actor) charList.elementAt(index));
                            }
                        } else {
                            party.addElement((Actor) charList.elementAt(index));
                        }
                        // Ids 1 and 2 set R1 or R2 to 2 on joining. On leaving they are set to 0.
                        if (id == 1) {
                            setVariable("R1", 2);
                        } else if (id == 2) {
                            setVariable("R2", 2);
                        }
                        return;
                    }
                    int index;
                    if ((index = indexOfActor(id, 0)) < 0) {
                        return;
                    }
                    party.removeElementAt(index);
                    indexOfActor(id, 1);
                    ((Actor) charList.elementAt(index)).inParty = false;
                    ((Actor) charList.elementAt(index)).visible = false;
                    if (id == 1) {
                        setVariable("R1", 0);
                    } else if (id == 2) {
                        setVariable("R2", 0);
                    }
                    return;
                }
            case 'e':
                {
                    int count = extractIntToken(line, 1);
                    // Argument 1 is the count, and the values follow from argument 2 on.
                    // choiceTexts and infoLines use the same layout.
                    choiceValues = new int[count];
                    for (int n = 0; n < count; n++) {
                        choiceValues[n] = extractIntToken(line, n + 2);
                    }
                    return;
                }
            case 'f':
                // The marker position is stored even when the marker is turned off.
                markerX = extractIntToken(line, 2);
                markerY = extractIntToken(line, 3);
                if (extractBoolToken(line, 1)) {
                    markerVisible = true;
                    return;
                }
                markerVisible = false;
                return;
            case 'g':
                spawnSpriteAt(extractIntToken(line, 1), parseDirection(extractToken(line, 2).toLowerCase()), extractIntToken(line, 3),
                        extractIntToken(line, 4), extractIntToken(line, 5), extractIntToken(line, 6), extractToken(line, 7));
                return;
            case 'i':
                return;
            case 'j':
                spawnParticles(extractIntToken(line, 1), extractIntToken(line, 1), extractIntToken(line, 1), extractIntToken(line, 1), false);
                return;
            case 'k':
                rotationIndex--;
                if (rotationIndex < 0) {
                    rotationIndex = 6;
                }
                rotatingActor = extractIntToken(line, 1);
                findActorById(party.size() - 1 + rotatingActor).dirState = 6;
                return;
            case 'l':
                return;
            case 'm':
                slotsEnabled = true;
                // Seven slots start empty, marked -1, with every flag set.
                slotValues = new int[7];
                slotFlags = new boolean[7];
                for (int n = 0; n < 7; n++) {
                    slotValues[n] = -1;
                    slotFlags[n] = true;
                }
                return;
            case 'n':
                return;
            case 'o':
                iconX = extractIntToken(line, 1);
                iconY = extractIntToken(line, 2);
                iconVisible = extractBoolToken(line, 3);
                iconImage = commonLoader.loadImage("/q.i");
                return;
            case 'p':
                return;
            case 'q':
                return;
            case 'r':
                hintText = extractToken(line, 1);
                return;
            case 's':
                return;
            case 'u':
                // Both images come from the scene loader and are passed to splitImage with sizes
                // 26 by 14 and 16 by 16.
                keyImages = splitImage(sceneLoader.loadImage("/key.i"), 26, 14, -1);
                markImages = splitImage(sceneLoader.loadImage("/x.i"), 16, 16, -1);
                inputPrompt = extractToken(line, 1);
                return;
            case 'v':
                choiceTexts = new String[extractIntToken(line, 1)];
                for (int n = 0; n < choiceTexts.length; n++) {
                    choiceTexts[n] = extractToken(line, n + 2);
                }
                return;
            case 'w':
                infoLines = new String[extractIntToken(line, 1)];
                for (int n = 0; n < infoLines.length; n++) {
                    infoLines[n] = extractToken(line, n + 2);
                }
                return;
            case 'x':
                return;
            case 'y':
                return;
            case 'z':
                choiceResult = extractIntToken(line, 1);
                return;
            case '{':
                return;
            case '|':
                openMenu();
                return;
            case '}':
                addSprite(extractToken(line, 1), extractIntToken(line, 2), extractIntToken(line, 3));
                break;
            default:
                break;
        }
    }

    private void addSprite(String imageName, int x, int y) {
        // Each call fills the next slot of the three sprite arrays and then advances spriteCount.
        sprites[spriteCount] = sceneLoader.loadImage(imageName);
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
        // parseNumber.
        int right = variableValue(rightText);
        if (variableValue(rightText) == 0) {
            right = parseNumber(condition.substring(operatorAt + 1, condition.length()));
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
        // The match ignores case and needs the entry to be exactly the label plus ':'. scriptIndex
        // points at the label line itself. With no match scriptIndex does not change, so the
        // script goes on in order.
        for (int n = 0; n < scriptLines.size(); n++) {
            String entry = ((String) scriptLines.elementAt(n)).toLowerCase();
            label = label.toLowerCase();
            if (entry.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
                scriptIndex = n;
                return;
            }
        }
    }

    /**
     * Case-insensitive search over the first variableCount names; an unknown name gives -1.
     */
    public final int variableIndex(String name) {
        for (int n = 0; n < variableCount; n++) {
            if (variableNames[n].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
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
        for (int n = 0; n < variableCount; n++) {
            if (variableNames[n].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variableValues[n];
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
            return extractSegment(new StringBuffer().append(arguments).append(",").toString(), order, ",");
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
}
