/*
 * Draws the battle scene in layers, looks up units in the two unit lists, and moves the player on
 * the map with collision and script triggers. drawScene paints the allies, then the opponents,
 * then the overlay for the chosen effect, then every queued Drawable, so each later layer covers
 * the earlier ones. Each of those animations is keyed by animStage, which drawScene reads and, in
 * the two jump branches, briefly changes. moveSelection tries each of the player's move codes
 * through canPlaceUnit. canPlaceUnit tests the moved hit box against map tiles through
 * isTileFreeFor and against other units, and on contact can load a script and switch phase from 5
 * to 3.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle and map state lives in fields that the methods below share, so a flag set in one place
 * changes what drawScene or canPlaceUnit does later.
 */
public final class GameCanvas extends Canvas implements Runnable {
    boolean started = false;
    public String[] textLines;
    public int textIndex;
    int state;
    int offset = 0;
    /**
     * Both arrays are sized from slotCount when the class is initialised.
     */
    static Image[] sprites = new Image[slotCount];
    static int[] spriteX = new int[slotCount];
    int counter;
    public int selectedItem = 0;
    static byte[] saveData;
    /**
     * Five menu labels written as Unicode escapes; the array order is the order of the menu items.
     */
    static final String[] PAUSE_MENU_ITEMS = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21",
            "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    static final String[] SETTINGS_LABELS = {"\u97f3\u6548\uff1a", "\u632f\u52a8"};
    /**
     * These bounds limit the random particle positions in effects 0 and 4, so a larger screen
     * spreads those effects wider.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    /**
     * Passed as the transform argument to drawImageAlpha on odd stages of effect 5, and 0 on even
     * stages.
     */
    static int blendFlag = 8192;
    int frameCounter;
    static ResourceLoader resourceLoader;
    static ResourceLoader imageLoader;
    /**
     * Colours are single ints in the form Graphics.setColor(int) takes; colorWhite also fills the
     * full-screen flash of effect 5.
     */
    static int colorRed = 16711680;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    /**
     * These flags pick the drawScene branches: showingHit and enemyAttacking choose how the allies
     * are drawn, hasTarget and battleStarted choose how the opponents are drawn, and fighting adds
     * the effect overlay.
     */
    boolean hasTarget;
    boolean showingHit;
    static boolean enemyAttacking;
    static boolean battleStarted;
    boolean fighting;
    boolean skillActive;
    /**
     * Shown as "-" plus this value over opponent aniTarget in the battleStarted branch.
     */
    int allyDamage;
    /**
     * Shown with "-", or with "+" when healing is set, in the showingHit branch.
     */
    int damageToApply;
    /**
     * Indexes EFFECT_NAMES and picks an overlay case 0 to 9; while skillActive is set, values 1,
     * 3, 6, 7 and 10 put numbers over every living target instead of one.
     */
    int effectId;
    static Enemy player;
    /**
     * canPlaceUnit treats index 0 of charList specially when checking contact, and indexOfUnit
     * searches party only when its list argument is 0.
     */
    static Vector charList = new Vector<>();
    static Vector party = new Vector<>();
    /**
     * Entries are drawn at allyOffsetX/allyOffsetY[i], and those arrays have three slots, so
     * neither side can hold more than three units.
     */
    static Enemy[] activeUnits;
    static Enemy[] allies;
    /**
     * Entry names found through findTileIndex; moveSelection prefixes one with "/" and passes it
     * to loadScript.
     */
    String[] dialogLines;
    /**
     * The map spans mapCols*tileWidth by mapRows*tileHeight pixels, and canPlaceUnit keeps unit
     * frames strictly inside that area.
     */
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int animStage;
    /**
     * Set to the id of the unit met in canPlaceUnit; moveSelection resets it to -1 unless a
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
    /**
     * The last tile index under the player's hit-box centre, so a tile's script starts once on
     * entry and not again while the player stays on that tile.
     */
    int inputLimit;
    public static Random random = new Random();
    /**
     * Contact scripts in canPlaceUnit start only while this is null.
     */
    Script activeScript;
    /**
     * Scripts start only while phase is 5, and starting one sets it to 3, so a second trigger in
     * the same move cannot start another.
     */
    public static int phase;
    /**
     * Only element 0 of each order array is read here: it names the unit that jumps.
     */
    public int[] activeAllyOrder;
    public int[] activeEnemyOrder;
    /**
     * Starts at -1 but indexes the three-slot offset arrays, so it must be 0 to 2 before any hit
     * or effect that reads it is drawn.
     */
    public int activeUnit = -1;
    public int aniTarget = -1;
    /**
     * Formation offsets used by both sides: slot 0 is (24,-12), slot 1 is (0,0) and slot 2 is
     * (-24,12).
     */
    public final int[] allyOffsetX = {24, 0, -24};
    public final int[] allyOffsetY = {-12, 0, 12};
    /**
     * Hit numbers over allies use allyX/allyY as a base; centerY and dirDown2 hold
     * Enemy.OPPONENT_X and Enemy.OPPONENT_Y and serve as the base for the opponents.
     */
    public int allyX = Enemy.HUD_X;
    public int allyY = Enemy.HUD_Y;
    public int centerY = Enemy.OPPONENT_X;
    public int dirDown2 = Enemy.OPPONENT_Y;
    /**
     * Start point and extra travel for jump and projectile paths; each path scales moveDelta by
     * the stage before dividing, so small deltas still count.
     */
    public int moveFromX;
    public int moveFromY;
    public int moveDeltaX;
    public int moveDeltaY;
    /**
     * Number of times a jump holds at its peak stage by stepping animStage back one; reset to 2
     * when the jump finishes.
     */
    public int jumpCount = 2;
    /**
     * drawScene only appends Drawables here and draws every entry at the end of each call.
     */
    public Vector effects = new Vector<>();
    /**
     * Twelve trail points for effect 6, shifted one place per frame.
     */
    int[] trailX = new int[12];
    int[] trailY = new int[12];
    /**
     * With eventCounter above fadeFrom and fadeTo positive, this makes moveSelection call
     * initBattle after a move.
     */
    public boolean autoSaveEnabled = false;
    /**
     * Counts how many of the player's move codes succeeded in the last moveSelection call.
     */
    public int bossX;
    public int fadeFrom;
    public int fadeTo;
    public int eventCounter;
    /**
     * Switches hit numbers to "+" over the opponents and stops targets from shaking.
     */
    public boolean healing;

    /**
     * The ally section and the opponent section each pick one of three branches from the flags,
     * the effect overlay follows, and the Drawable list is drawn last; jump branches may lower
     * animStage or reset jumpCount as a side effect.
     */
    public final void drawScene(Graphics g) {
        if (showingHit) {
            // Damage (or healing) numbers over the units that were hit
            String text = new StringBuffer().append("-").append(damageToApply).toString();
            // The default targets are the allies at allyX/allyY; healing switches to the opponents
            // and raises the base by the gauge height plus 10 so the number sits above the gauge.
            Enemy[] targets = allies;
            int baseX = this.allyX;
            int baseY = this.allyY;
            if (healing) {
                text = new StringBuffer().append("+").append(damageToApply).toString();
                targets = activeUnits;
                baseX = this.centerY;
                baseY = this.dirDown2 - gaugeImage.getHeight() - 10;
            } else {
                // The acting ally is drawn before the numbers and skipped by the loop below, so
                // the number over it is painted on top.
                allies[this.activeUnit].draw(g, allyOffsetX[this.activeUnit], allyOffsetY[this.activeUnit]);
            }
            if (skillActive) {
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
                                if (this.animStage == 1 && !healing) {
                                    targets[i].startShake(3);
                                }
                                getString(g, text, baseX + allyOffsetX[i] + 5, baseY + allyOffsetY[i] - 5 - this.animStage * 2, 0, colorWhite);
                            }
                        }
                        break;
                    default:
                        // Single-target skills use activeUnit to index the targets array as well,
                        // so it must be a valid slot on the side being hit.
                        if (this.animStage == 1 && !healing) {
                            targets[this.activeUnit].startShake(3);
                        }
                        getString(g, text, baseX + allyOffsetX[this.activeUnit] + 5, baseY + allyOffsetY[this.activeUnit] - 5 - this.animStage * 2, 0, colorWhite);
                        break;
                }
            } else {
                // Plain hits always land on the acting ally and use allyX/allyY directly, whatever
                // the healing flag is.
                if (this.animStage == 1) {
                    allies[this.activeUnit].startShake(3);
                }
                getString(g, new StringBuffer().append("-").append(damageToApply).toString(), this.allyX + allyOffsetX[this.activeUnit] + 5,
                        this.allyY + allyOffsetY[this.activeUnit] - 5 - this.animStage * 2, 0, colorWhite);
            }
            for (int i = 0; i < allies.length; i++) {
                // When healing, every living ally is drawn; otherwise the acting ally is skipped
                // because it was drawn above.
                if ((healing || i != this.activeUnit) && allies[i].hp > 0) {
                    allies[i].draw(g, allyOffsetX[i], allyOffsetY[i]);
                }
            }
        } else if (enemyAttacking && this.animStage >= 6) {
            for (int i = 0; i < allies.length; i++) {
                if (i != activeEnemyOrder[0] && allies[i].hp > 0) {
                    allies[i].draw(g, allyOffsetX[i], allyOffsetY[i]);
                } else {
                    // mode is 1 from stage 8 and goes back to 0 at stage 9, when the jump count is
                    // also reset.
                    if (this.animStage == 8) {
                        allies[activeEnemyOrder[0]].mode = 1;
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
                    allies[activeEnemyOrder[0]].sinkOffset = sink;
                    // The path starts at moveFrom at stage 5; at stage 7 x is moveFromX + 36 +
                    // 2*moveDeltaX/3.
                    allies[activeEnemyOrder[0]]
                            .draw(g, moveFromX + (this.animStage - 5) * 18 + (this.animStage - 5) * moveDeltaX / 3,
                            moveFromY + (this.animStage - 5) * 18 + (this.animStage - 5) * moveDeltaY / 3 + sink);
                    this.animStage = savedStage;
                    if (this.animStage == 9) {
                        allies[activeEnemyOrder[0]].mode = 0;
                        jumpCount = 2;
                    }
                }
            }
        } else {
            for (int i = 0; i < allies.length; i++) {
                if (allies[i].hp > 0) {
                    allies[i].draw(g, allyOffsetX[i], allyOffsetY[i]);
                }
            }
        }
        // The opponent at activeAllyOrder[0] jumps while the other living opponents stand in their
        // slots.
        if (hasTarget) {
            for (int i = 0; i < activeUnits.length; i++) {
                if (i != activeAllyOrder[0]) {
                    if (!activeUnits[i].dead) {
                        activeUnits[i].draw(g, allyOffsetX[i], allyOffsetY[i]);
                    }
                } else {
                    // Same hold as the ally jump, but at stage 4, so the arc pauses at its far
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
                    activeUnits[activeAllyOrder[0]].sinkOffset = sink;
                    // The jump moves up and left: at stage 5 the unit is at moveFromX - 45 -
                    // moveDeltaX, since 5*moveDeltaX/5 is moveDeltaX.
                    activeUnits[activeAllyOrder[0]].draw(g, moveFromX - this.animStage * 9 - this.animStage * moveDeltaX / 5, moveFromY - this.animStage * 9 - this.animStage * moveDeltaY / 5 + sink);
                    this.animStage = savedStage;
                    if (this.animStage == 8) {
                        jumpCount = 2;
                    }
                }
            }
        } else if (battleStarted) {
            if (this.animStage == 1) {
                activeUnits[aniTarget].startShake(3);
            }
            getString(g, new StringBuffer().append("-").append(allyDamage).toString(), this.centerY + allyOffsetX[aniTarget],
                    this.dirDown2 + allyOffsetY[aniTarget] - gaugeImage.getHeight() - 10 - this.animStage * 2, 0, colorWhite);
            for (int i = 0; i < activeUnits.length; i++) {
                if (!activeUnits[i].dead) {
                    activeUnits[i].draw(g, allyOffsetX[i], allyOffsetY[i]);
                }
            }
        } else {
            for (int i = 0; i < activeUnits.length; i++) {
                if (!activeUnits[i].dead) {
                    activeUnits[i].draw(g, allyOffsetX[i], allyOffsetY[i]);
                }
            }
        }
        // The effect name is drawn at (5,5); each case then calls runState(58) once animStage
        // passes its last stage, which is 16, 20, 9, 13, 8, 9, 20, 12, 16 or 4 for effects 0 to 9.
        if (fighting) {
            getString(g, EFFECT_NAMES[effectId], 5, 5, colorBlack, colorRed);
            switch (effectId) {
                case 0:
                    if (this.animStage == 1) {
                        int count = 0;
                        // Spawned once at stage 1: 30 particles at random on-screen points, whose
                        // fourth and fifth arguments are a tenth of the distance to the target
                        // slot.
                        Drawable particles = new Drawable(effectImages, 30);
                        for (int k = 0; k < 30; k++) {
                            int startX = Math.abs(random.nextInt() % screenWidth);
                            int startY = Math.abs(random.nextInt() % screenHeight);
                            particles.setParticle(k, startX, startY, (this.centerY + allyOffsetX[this.activeUnit] - startX) / 10, (this.dirDown2 + allyOffsetY[this.activeUnit] - startY) / 10,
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
                            for (int n = 0; n < activeUnits.length; n++) {
                                if (!activeUnits[n].dead) {
                                    // frameWidth must exceed the image width; if the two are
                                    // equal, the modulus is zero and Java throws
                                    // ArithmeticException.
                                    int shiftX = Math.abs(random.nextInt() % (activeUnits[n].frameWidth - effectImages[image].getWidth()));
                                    g.drawImage(effectImages[image], this.centerY + allyOffsetX[n] + shiftX,
                                            this.dirDown2 + allyOffsetY[n] + activeUnits[n].frameHeight - effectImages[image].getHeight() - rise * 8, 20);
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
                        Drawable particles = new Drawable(effectImages[0], 4);
                        for (int k = 0; k < 4; k++) {
                            particles.setParticle(k, baseX + allyOffsetX[unit] + random.nextInt() % 30, 0, 0, random.nextInt() % 20, 10);
                        }
                        effects.addElement(particles);
                        if (this.animStage > 9) {
                            runState(58);
                        }
                        break;
                    }
                case 3:
                    {
                        int baseX = this.centerY;
                        int baseY = this.dirDown2;
                        int unit = activeAllyOrder[0];
                        int unusedOffset = 0;
                        int lift = 0;
                        // Before stage 4 a single image hangs 30 pixels above the acting opponent
                        // slot, lifted by a further 55 from stage 2.
                        if (this.animStage < 4) {
                            if (this.animStage >= 2) {
                                lift = -55;
                            }
                            g.drawImage(effectImages[0], baseX + allyOffsetX[unit], baseY + lift + allyOffsetY[unit] - 30, 20);
                        } else if (this.animStage == 4) {
                            // Stage 4 adds one burst of 15 particles from 85 pixels above the
                            // slot, with x speed -10 to -19 and y speed 5 to 14.
                            Drawable particles = new Drawable(effectImages[1], 15);
                            for (int k = 0; k < 15; k++) {
                                particles.setParticle(k, baseX + allyOffsetX[unit], baseY + allyOffsetY[unit] - 85, -1 * (Math.abs(random.nextInt() % 10) + 10),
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
                        int baseX = this.allyX;
                        int baseY = this.allyY;
                        int unit = this.activeUnit;
                        for (int k = 0; k < 20; k++) {
                            // Twenty copies of image 0 are scattered anywhere on screen each call,
                            // kept fully on screen by subtracting the image size.
                            int randomX = Math.abs(random.nextInt() % (screenWidth - effectImages[0].getWidth()));
                            int randomY = Math.abs(random.nextInt() % (screenHeight - effectImages[0].getHeight()));
                            g.drawImage(effectImages[0], randomX, randomY, 20);
                        }
                        // Stages 7 and 8 draw a 2x2 block, 16 pixels wide and 8 pixels high, over
                        // the acting ally, using image 1 and then image 2.
                        if (this.animStage == 7 || this.animStage == 8) {
                            int[] offsetsX = {0, 16, 0, 16};
                            int[] offsetsY = {0, 0, -8, -8};
                            int image = 1;
                            if (this.animStage == 8) {
                                image = 2;
                            }
                            for (int n = 0; n < offsetsX.length; n++) {
                                g.drawImage(effectImages[image], baseX + allyOffsetX[unit] + offsetsX[n], baseY + allyOffsetY[unit] + offsetsY[n], 20);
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
                        if (frameCounter % 3 == 1) {
                            g.setColor(colorWhite);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        int baseX = this.centerY;
                        int baseY = this.dirDown2;
                        int unit = activeAllyOrder[0];
                        int unusedOffset = 0;
                        int transform;
                        // Even stages draw with transform 0 and odd stages with blendFlag, so the
                        // image alternates every frame.
                        if (this.animStage % 2 == 0) {
                            transform = 0;
                        } else {
                            transform = blendFlag;
                        }
                        // At stage 4 or earlier the image stays over the acting opponent; later it
                        // travels, for example at stage 6 x is moveFromX - 22 - 2*moveDeltaX/5.
                        if (this.animStage <= 4) {
                            drawImageAlpha(g, effectImages[0], baseX + allyOffsetX[unit], baseY + allyOffsetY[unit] - 10, transform);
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
                    if (fighting) {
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
                            int unusedShiftY = 0;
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
                    // Four images on a diagonal over each ally slot, drawn from the last slot back
                    // to the first; image 0 shows on stages 1, 4, 7 and 10.
                    for (int k = allies.length - 1; k >= 0; k--) {
                        int image = 1;
                        int[] offsetsX = {-16, 0, 16, 32};
                        int[] offsetsY = {-8, 0, 8, 16};
                        if ((this.animStage - 1) % 3 == 0) {
                            image = 0;
                        }
                        for (int n = 0; n < offsetsX.length; n++) {
                            g.drawImage(effectImages[image], this.allyX + allyOffsetX[k] + offsetsX[n], this.allyY + allyOffsetY[k] + offsetsY[n], 20);
                        }
                    }
                    if (this.animStage > 12) {
                        runState(58);
                    }
                    break;
                case 8:
                    {
                        int baseX = this.allyX;
                        int baseY = this.allyY;
                        int unusedX = 0;
                        int unusedY = 0;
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
                            // Stages 6 and 7 draw a two-image pair over every ally slot.
                            for (int k = allies.length - 1; k >= 0; k--) {
                                int image = 1;
                                int[] offsetsX = {0, 16};
                                int[] offsetsY = {0, 8};
                                if (this.animStage % 2 == 0) {
                                    image = 0;
                                }
                                for (int n = 0; n < offsetsX.length; n++) {
                                    g.drawImage(effectImages[image], baseX + allyOffsetX[k] + offsetsX[n], baseY + allyOffsetY[k] + offsetsY[n], 20);
                                }
                            }
                        } else {
                            // From stage 8 four images spread out from allyX/allyY.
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
                        int baseX = this.allyX;
                        int baseY = this.allyY;
                        int unit = this.activeUnit;
                        // The image falls 5 pixels per stage from the top edge in the acting
                        // ally's column.
                        g.drawImage(effectImages[0], baseX + allyOffsetX[unit], this.animStage * 5 + allyOffsetY[unit], 20);
                        if (this.animStage == 4) {
                            // At stage 4 both spark images are loaded again and 40 particles burst
                            // from the slot with speeds from -9 to 9; runState follows on the next
                            // stage.
                            Image[] sparks;
                            (sparks = new Image[2])[0] = imageLoader.loadImage("/mg01.i");
                            sparks[1] = imageLoader.loadImage("/mg02.i");
                            int count = 0;
                            Drawable particles = new Drawable(sparks, 40);
                            for (int k = 0; k < 40; k++) {
                                particles.setParticle(k, baseX + allyOffsetX[unit], baseY + allyOffsetY[unit], random.nextInt() % 10, random.nextInt() % 10, 20);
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
            ((Drawable) effects.elementAt(i)).draw(g);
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
        int count = 0;
        for (int i = 0; i < charList.size(); i++) {
            if (name.compareTo(((Enemy) charList.elementAt(i)).name) == 0) {
                return ((Enemy) charList.elementAt(i)).id;
            }
        }
        return -1;
    }

    /**
     * The tile check uses the position before this move, so a script fires for the tile the player
     * already stands on when it differs from inputLimit.
     */
    public final void moveSelection(int direction) {
        player.setDirection(direction);
        int tile = cellIndexAt(player.x + player.hitX + player.hitWidth / 2, player.y + player.hitY + player.hitHeight / 2);
        int lineIndex;
        // Entering a tile with an attached script starts it
        if ((lineIndex = findTileIndex(tile)) != -1 && inputLimit != tile && phase == 5) {
            loadScript(resourceLoader, new StringBuffer().append("/").append(dialogLines[lineIndex]).toString());
            phase = 3;
        }
        inputLimit = tile;
        // The requested direction is kept in level, because the loop below changes the facing for
        // each move code; setState restores it afterwards.
        player.level = direction;
        int blockedBy = -1;
        bossX = 0;
        // Each code is tried in turn; with codes {1,4}, if 1 is free and 4 is blocked by unit 3,
        // bossX ends at 1 and focusIndex at 3.
        for (int i = 0; i < player.moveCodes.length; i++) {
            player.setDirection(player.moveCodes[i]);
            if (canPlaceUnit(player)) {
                movePlayerDirection(player.moveCodes[i]);
                bossX++;
            } else if (focusIndex != 0) {
                blockedBy = focusIndex;
            }
        }
        focusIndex = blockedBy;
        player.setState(player.level);
        pushStatHistory();
        restoreStats();
        eventCounter++;
        // A battle starts only after more than fadeFrom moves, and only while autoSaveEnabled is
        // set and fadeTo is positive.
        if (autoSaveEnabled && eventCounter > fadeFrom && fadeTo > 0) {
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
                        if (!unit.equals(player) && i == 0 && unit.triggersOnContact && unit.hp > 0 && phase == 5 && activeScript == null) {
                            focusIndex = unit.id;
                            if (player.hp > 0) {
                                loadScript(resourceLoader, unit.scriptName);
                            }
                            phase = 3;
                        }
                        // The player running into a talkable unit turns it and starts its script
                        if (unit.equals(player)) {
                            focusIndex = other.id;
                            Enemy target;
                            if ((target = findUnitById(focusIndex)) != null && phase == 5 && activeScript == null && target.talkable) {
                                target.setDirection(player.facing);
                                if (player.hp > 0) {
                                    loadScript(resourceLoader, target.scriptName);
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
     * to hasItemSlots.
     */
    public final boolean isTileFreeFor(Enemy unit, int px, int py) {
        if (!hasItemSlots(cellIndexAt(px, py))) {
            blocked = true;
            return false;
        }
        return true;
    }
}
