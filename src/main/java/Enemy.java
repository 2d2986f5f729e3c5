/*
 * Holds one unit with its stats, hit box and frame images, and draws it either in battle (draw) or
 * on the field (drawMoving). The constructor reads consecutive 16-bit values from
 * GameCanvas.spriteData, loads the frame images and calls reset. In draw, the visible flag picks
 * the layout. When set, the unit is drawn at the SCREEN position with a shadow, cycling frames, a
 * timed effect image from loadEffect and three gauge bars. When clear, it is drawn at the HUD
 * position with its own hp bar. move and step change the position, setState and setDirection set
 * facing and moveCodes, and contains tests a point against the hit box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {
    public int mode = 0;
    public int level;
    /**
     * Two straight direction codes, set as a pair by setState and setDirection for the diagonal
     * facings 5 to 8. Facings 1 to 4 leave them unchanged.
     */
    public byte[] moveCodes = new byte[2];
    String name;
    int hp;
    int maxHp;
    int expReward;
    int gaugeRate;
    int gaugeLimit;
    int attackStat;
    int defenseStat;
    /**
     * Frame indexes for animFrame steps 0 to 7, used by drawMoving when animSet is 1. drawMoving
     * rewrites out-of-range entries in place, so the change lasts for this unit.
     */
    public int[] leftFrames = {0, 0, 1, 1, 0, 0, 2, 2};
    /**
     * Used by drawMoving when animSet is 2, and on every draw in draw's visible branch.
     */
    public int[] rightFrames = {3, 3, 4, 4, 3, 3, 5, 5};
    /**
     * Starts at -1 so that the first increment in draw or drawMoving gives step 0.
     */
    int animFrame = -1;
    int animSet = 1;
    boolean animating = false;
    int id;
    byte kind;
    int dataPos;
    boolean moving;
    boolean hittable;
    int frameWidth;
    int frameHeight;
    int animState;
    int animType;
    int moveSpeed;
    public boolean selected;
    String spritePath;
    String label;
    String note;
    /**
     * travelX and travelY receive the same moves as x and y, but move tests its bounds against
     * them instead. reset zeroes both pairs.
     */
    int travelX;
    int travelY;
    int x;
    int y;
    /**
     * Facing code 1 to 8. drawMoving changes the frame set and flip only for 5 to 8 and keeps the
     * previous animSet for any other value.
     */
    byte facing;
    Image[] frames;
    int hitX;
    int hitY;
    int hitWidth;
    int hitHeight;
    int tick;
    int frameTick;
    int lastX;
    int lastY;
    int shake;
    boolean hasEffect;
    int effectTime;
    Image effectImage;
    /**
     * HUD_X and HUD_Y place the unit in draw's non-visible branch, and SCREEN_X and SCREEN_Y in
     * its visible branch. Being static, they are shared by every Enemy.
     */
    public static int HUD_X = 25;
    public static int SCREEN_X = 80;
    public static int SCREEN_Y = 75;
    public static int HUD_Y = 20;
    public boolean visible = false;
    public boolean hasMarker = false;
    public int markerTick;
    public boolean dead;
    /**
     * Subtracted from the shadow's y in draw, which moves the shadow up.
     */
    public int sinkOffset = 0;
    public byte iconTimer;
    /**
     * While set, drawMoving ignores facing, keeps the current animSet and draws with flip 0.
     */
    public boolean frozen;
    boolean inParty;
    boolean forced;
    boolean triggersOnContact;

    /**
     * kind picks the record, name and sprite, and unitId is kept as id. The table starts 2
     * bytes in, so kind 3 with a unitRecordSize of 40 starts reading at offset 2 + 3 * 40 = 122.
     */
    public Enemy(int kind, int unitId) {
        this.id = unitId;
        this.kind = (byte) kind;
        this.name = GameCanvas.spNames[this.kind];
        this.dataPos = 2 + this.kind * GameCanvas.unitRecordSize;
        // The first two shorts of each record are skipped, as is the seventh. The reads must stay
        // in this order because each one advances dataPos by 2.
        this.readShort();
        this.readShort();
        this.hp = this.readShort();
        this.expReward = this.readShort();
        this.gaugeRate = this.readShort();
        this.gaugeLimit = this.readShort();
        this.readShort();
        this.attackStat = this.readShort();
        this.defenseStat = this.readShort();
        this.frameWidth = this.readShort();
        this.frameHeight = this.readShort();
        this.animState = this.readShort();
        this.animType = this.readShort();
        this.moveSpeed = this.readShort();
        this.hitX = this.readShort();
        this.hitY = this.readShort();
        this.hitWidth = this.readShort();
        this.hitHeight = this.readShort();
        this.spritePath = "/" + GameCanvas.spritePaths[this.kind];
        // Uses resourceLoader when its index finds the path (findEntry not negative), otherwise
        // imageLoader.
        ResourceLoader resource = GameCanvas.resourceLoader.findEntry(this.spritePath) >= 0 ? GameCanvas.resourceLoader : GameCanvas.imageLoader;
        this.frames = GameCanvas.loadImageCached(resource, this.spritePath, this.frameWidth, this.frameHeight);
        this.reset();
    }

    /**
     * Puts the unit back at the origin and makes it hittable and moving. Facing 7 makes drawMoving
     * use animSet 1 with no flip.
     */
    public final void reset() {
        this.travelX = this.travelY = 0;
        this.x = this.y = 0;
        this.facing = 7;
        this.hittable = true;
        this.moving = true;
    }

    /**
     * Called once per frame: tick grows by frameDelay and frameTick by one, and black is used for
     * the shadows and the empty parts of the bars.
     */
    public final void draw(Graphics g, int xOff, int yOff) {
        // tick is tested before it is added to, so it can pass 10000 by up to one frameDelay
        // before it wraps.
        if (this.tick > 10000) this.tick = 0;
        this.tick += GameCanvas.frameDelay;
        if (this.frameTick > 1000) this.frameTick = 0;
        frameTick++;
        g.setColor(GameCanvas.colorBlack);

        // Odd values are drawn to the left and even ones to the right, and the end of draw makes
        // the value positive and lowers it by one. So startShake(3) gives offsets -3, 2, -1 and
        // then 0.
        if (shake % 2 == 1) shake = -shake;

        if (visible) {
            // Shadow ellipse from the hit box. It follows shake but not the sprite frame.
            g.fillArc(SCREEN_X + xOff + shake + hitX, SCREEN_Y + yOff + hitY + 2 - sinkOffset, hitWidth, hitHeight, 0, 360);

            animFrame++;
            if (animFrame == 8) animFrame = 0;

            GameCanvas.drawSpriteImage(g, frames[rightFrames[animFrame]], SCREEN_X + xOff + shake, SCREEN_Y + yOff);

            // loadEffect resets tick to 0, so the effect lasts while tick, which grows by
            // frameDelay per draw, stays below effectTime.
            if (tick < effectTime && hasEffect) {
                // Each of the three named units places its effect image differently. Any other
                // name draws no effect.
                if (name.equals("\u5f6d\u5f6d")) {
                    GameCanvas.drawSpriteImage(g, effectImage, SCREEN_X + xOff + shake - effectImage.getWidth() + 20, SCREEN_Y + yOff - 30);
                } else if (name.equals("\u53e4\u5947")) {
                    GameCanvas.drawSpriteImage(g, effectImage, SCREEN_X + xOff + shake - effectImage.getWidth() / 2, SCREEN_Y + yOff - effectImage.getHeight() / 2);
                } else if (name.equals("\u677e\u96ea")) {
                    // Switches between the two layouts each time tick advances by frameDelay.
                    if (tick / GameCanvas.frameDelay % 2 == 1) {
                        GameCanvas.drawImageAlpha(g, effectImage, SCREEN_X + xOff + shake - effectImage.getWidth(), SCREEN_Y + yOff, GameCanvas.rotate180);
                        GameCanvas.drawImageAlpha(g, effectImage, SCREEN_X + xOff + shake, SCREEN_Y + yOff - effectImage.getHeight() / 2, GameCanvas.flipVertical);
                    } else {
                        GameCanvas.drawSpriteImage(g, effectImage, SCREEN_X + xOff + shake - (effectImage.getWidth() - frameWidth) / 2, SCREEN_Y + yOff);
                        GameCanvas.drawImageAlpha(g, effectImage, SCREEN_X + xOff + shake - (effectImage.getWidth() - frameWidth) / 2, SCREEN_Y + yOff + frameHeight / 2, GameCanvas.flipHorizontal);
                    }
                }
            }

            // Centres the gauge over the sprite: with frameWidth 32 and a 20-pixel gauge image, it
            // starts 6 pixels right of the sprite. Anchor 20 is TOP|LEFT.
            g.drawImage(GameCanvas.gaugeImage, SCREEN_X + xOff + (frameWidth - GameCanvas.gaugeImage.getWidth()) / 2, SCREEN_Y + yOff - GameCanvas.gaugeImage.getHeight(), 20);
            // Each bar is 18 pixels when full, and the black rect covers the empty right part: hp
            // 30 of 60 gives barHp 9, so 9 black pixels start at offset 10. The max values for
            // this kind must be nonzero, since they are divisors.
            int barHp = GameCanvas.roleHp[this.kind] * 18 / GameCanvas.roleMaxHp[this.kind];
            int barMp = GameCanvas.roleMp[this.kind] * 18 / GameCanvas.roleMaxMp[this.kind];
            int barGauge = GameCanvas.gauges[this.kind] * 18 / GameCanvas.gaugeMax[this.kind];
            // The hp, mp and gauge rows sit 1, 4 and 7 pixels below the top of the gauge image.
            g.fillRect(SCREEN_X + xOff + (frameWidth - GameCanvas.gaugeImage.getWidth()) / 2 + 1 + barHp, SCREEN_Y + yOff - GameCanvas.gaugeImage.getHeight() + 1, 18 - barHp, 2);
            g.fillRect(SCREEN_X + xOff + (frameWidth - GameCanvas.gaugeImage.getWidth()) / 2 + 1 + barMp, SCREEN_Y + yOff - GameCanvas.gaugeImage.getHeight() + 4, 18 - barMp, 2);
            g.fillRect(SCREEN_X + xOff + (frameWidth - GameCanvas.gaugeImage.getWidth()) / 2 + 1 + barGauge, SCREEN_Y + yOff - GameCanvas.gaugeImage.getHeight() + 7, 18 - barGauge, 2);

            if (this.hasMarker) {
                this.markerTick++;
                if (this.markerTick > 1000) this.markerTick = 0;
                // The marker is hidden while a foe attacks and while its hit lands, but markerTick
                // still advances.
                if (!GameCanvas.foeAttacking && !GameCanvas.heroesHit) {
                    int markerY = SCREEN_Y + yOff - GameCanvas.adImage.getHeight() - GameCanvas.gaugeImage.getHeight() - 2;
                    // markerTick % 2 makes the marker hop 2 pixels on alternate draws.
                    g.drawImage(GameCanvas.adImage, SCREEN_X + xOff + (frameWidth - GameCanvas.adImage.getWidth()) / 2, markerY + 2 * (this.markerTick % 2), 20);
                }
            }
        } else {
            GameCanvas.drawSpriteImage(g, GameCanvas.frameImage, xOff + HUD_X + 4, HUD_Y + yOff - 8);
            // Uses this unit's own hp and maxHp, so maxHp must be nonzero: hp 45 of 90 gives hpBar
            // 9.
            int hpBar = hp * 18 / maxHp;
            g.fillRect(xOff + HUD_X + 5 + hpBar, HUD_Y + yOff - 7, 18 - hpBar, 2);
            g.fillArc(HUD_X + xOff + shake + hitX, HUD_Y + yOff + hitY + 2 - sinkOffset, hitWidth, hitHeight - 2, 0, 360);
            // bob flips between 0 and 1 every 4 frameTicks. When it is 1, the sprite rises by a
            // random 1 to 5 pixels, chosen again on each draw.
            int bob = frameTick / 4 % 2;
            int bobOffset = Math.abs((GameCanvas.random.nextInt() % 5)) + 1;

            // mode is used directly as the frame index.
            g.drawImage(frames[mode], xOff + HUD_X + shake,
                    HUD_Y + yOff - bob * bobOffset, 20);

            if (this.hasMarker) {
                this.markerTick++;
                if (this.markerTick > 1000) this.markerTick = 0;
                g.drawImage(GameCanvas.adImage, xOff + HUD_X + (frameWidth - GameCanvas.adImage.getWidth()) / 2,
                        HUD_Y + yOff - GameCanvas.adImage.getHeight() - 2 + 2 * (this.markerTick % 2), 20);
            }
        }

        if (Math.abs(shake) > 0) {
            shake = Math.abs(shake);
            shake--;
        }
    }

    /**
     * Ignored while a shake is still running (shake above 0), so a new hit does not restart it.
     */
    public final void startShake(int shakeAmount) {
        if (shake <= 0) shake = shakeAmount;
    }

    /**
     * Draws at x, y on the field. tick advances only on calls where the position changed since the
     * last call, which is why lastX and lastY are saved at the end.
     */
    public final void drawMoving(Graphics g, int offsetX, int offsetY) {
        if (this.tick > 9999) this.tick = 0;
        if (this.lastX != x || this.lastY != y) tick += GameCanvas.frameDelay;

        int drawX = this.x + offsetX + this.hitX;
        int drawY = this.y + offsetY + this.hitY;

        g.setColor(GameCanvas.colorBlack);
        g.fillArc(drawX, drawY + 2, this.hitWidth, this.hitHeight - 2, 0, 360);

        int bob = 0;
        // The one-pixel bob applies only to a moving unit with animState 4 and animType 1 while
        // screenState is 11.
        if (moving && animState == 4 && animType == 1 && GameCanvas.screenState == 11) bob = tick % 2;

        // flip stays 0 unless facing 6 or 8 sets flipHorizontal.
        int color = 0, offset = 0, flip = 0;
        if (!this.frozen) {
            switch (this.facing) {
                case 5: animSet = 2; break;
                case 6: animSet = 2; flip = GameCanvas.flipHorizontal; break;
                case 7: animSet = 1; break;
                case 8: animSet = 1; flip = GameCanvas.flipHorizontal; break;
                default: break;
            }
        }

        // For the three named units, animating follows whether any direction key is held while
        // visible. Every other name always animates.
        if (GameCanvas.dirUp || GameCanvas.dirDown || GameCanvas.dirLeft || GameCanvas.dirRight) {
            if (visible) animating = true;
        }
        if (!GameCanvas.dirUp && !GameCanvas.dirDown && !GameCanvas.dirLeft && !GameCanvas.dirRight) {
            if (visible) animating = false;
        }
        if (!name.equals("\u5f6d\u5f6d") && !name.equals("\u53e4\u5947") && !name.equals("\u677e\u96ea")) animating = true;

        animFrame++;
        if (animFrame == 8) animFrame = 0;
        // A unit that is not animating holds frame 0 and stands still.
        if (!animating) animFrame = 0;

        if (animSet == 1) {
            // Clamps to the last frame inside the shared array: with only 2 frames, the 2s in
            // leftFrames become 1 from then on.
            if (leftFrames[animFrame] >= frames.length) leftFrames[animFrame] = frames.length - 1;
            GameCanvas.drawImageAlpha(g, frames[leftFrames[animFrame]], this.x + offsetX, this.y + offsetY - bob, flip);
        }
        if (animSet == 2) {
            if (rightFrames[animFrame] >= frames.length) rightFrames[animFrame] = frames.length - 1;
            GameCanvas.drawImageAlpha(g, frames[rightFrames[animFrame]], this.x + offsetX, this.y + offsetY - bob, flip);
        }

        // An iconTimer of -1 shows the icon without counting down. Positive values count down
        // once per call until 0.
        if (this.iconTimer > 0 || this.iconTimer == -1) {
            int iconW = GameCanvas.unitIcon.getWidth();
            int iconH = GameCanvas.unitIcon.getHeight();
            int iconX = this.x + offsetX + frameWidth / 2 - iconW / 2;
            int iconY = this.y + offsetY - bob - 2 - iconH;
            g.drawImage(GameCanvas.unitIcon, iconX, iconY, 20);
            if (this.iconTimer > 0) {
                this.iconTimer--;
                if (this.iconTimer < 0) this.iconTimer = 0;
            }
        }

        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Steps in direction 1 (y down), 2 (x up), 3 (y up) or 4 (x down) only while the matching
     * travel value is inside the bounds. The test comes before the step, so maxX 10 with moveSpeed
     * 4 from travelX 8 ends at 12. Vertical steps use moveSpeed / 2, so moveSpeed 1 gives no
     * vertical motion.
     */
    public final void move(int direction, int minX, int minY, int maxX, int maxY) {
        int speed = this.moveSpeed;
        switch (direction) {
            case 1:
                if (this.travelY > minY) {
                    this.travelY -= speed / 2;
                    step(direction);
                }
                break;
            case 2:
                if (this.travelX < maxX) {
                    this.travelX += this.moveSpeed;
                    step(direction);
                }
                break;
            case 3:
                if (this.travelY < maxY) {
                    this.travelY += speed / 2;
                    step(direction);
                }
                break;
            case 4:
                if (this.travelX > minX) {
                    this.travelX -= this.moveSpeed;
                    step(direction);
                }
                break;
        }
    }

    /**
     * Applies the same change to x or y as move applies to travel and adds 1 to tick, even for an
     * unknown direction.
     */
    public final void step(int direction) {
        this.tick++;
        int speed = this.moveSpeed;
        switch (direction) {
            case 1:
                this.y -= speed / 2;
                break;
            case 2:
                this.x += this.moveSpeed;
                break;
            case 3:
                this.y += speed / 2;
                break;
            case 4:
                this.x -= this.moveSpeed;
                break;
        }
    }

    /**
     * Inclusive test against the hit box offset by x and y: a 10-wide box at hitX 2 with x 100
     * accepts pointX 102 to 112. Always false while hittable is cleared.
     */
    public final boolean contains(int pointX, int pointY) {
        if (!this.hittable) return false;
        if (pointX >= this.x + this.hitX && pointY >= this.y + this.hitY &&
                pointX <= this.x + this.hitX + this.hitWidth &&
                pointY <= this.y + this.hitY + this.hitHeight) {
            return true;
        }
        return false;
    }

    /**
     * Sets facing to state for 1 to 8. The diagonals also set moveCodes: 5 gives 1 and 4, 6 gives
     * 1 and 2, 7 gives 3 and 4, 8 gives 3 and 2. Other values change nothing.
     */
    public final void setState(int state) {
        switch (state) {
            case 1:
                this.facing = 1;
                break;
            case 2:
                this.facing = 2;
                break;
            case 3:
                this.facing = 3;
                break;
            case 4:
                this.facing = 4;
                break;
            case 5:
                this.facing = 5;
                this.moveCodes[0] = 1;
                this.moveCodes[1] = 4;
                break;
            case 6:
                this.facing = 6;
                this.moveCodes[0] = 1;
                this.moveCodes[1] = 2;
                break;
            case 7:
                this.facing = 7;
                this.moveCodes[0] = 3;
                this.moveCodes[1] = 4;
                break;
            case 8:
                this.facing = 8;
                this.moveCodes[0] = 3;
                this.moveCodes[1] = 2;
                break;
        }
    }

    /**
     * Faces the counterpart code (1 and 3, 2 and 4, 5 and 8, 6 and 7). For 5 to 8 it then
     * overwrites moveCodes with the pair of the given direction, not of the new facing:
     * setDirection(5) leaves facing 8 with moveCodes 1 and 4.
     */
    public final void setDirection(int direction) {
        switch (direction) {
            case 1:
                this.setState(3);
                break;
            case 2:
                this.setState(4);
                break;
            case 3:
                this.setState(1);
                break;
            case 4:
                this.setState(2);
                break;
            case 5:
                this.setState(8);
                this.moveCodes[0] = 1;
                this.moveCodes[1] = 4;
                break;
            case 6:
                this.setState(7);
                this.moveCodes[0] = 1;
                this.moveCodes[1] = 2;
                break;
            case 7:
                this.setState(6);
                this.moveCodes[0] = 3;
                this.moveCodes[1] = 4;
                break;
            case 8:
                this.setState(5);
                this.moveCodes[0] = 3;
                this.moveCodes[1] = 2;
                break;
        }
    }

    /**
     * Only type 0 loads an image, sets effectTime and restarts tick, which opens the window tested
     * in draw. Any type sets hasEffect. The path uses kind + 1, so kind 2 reads /a3.i.
     */
    public final void loadEffect(int type, int duration) {
        switch (type) {
            case 0:
                this.effectImage = GameCanvas.resourceLoader.loadImage("/a" + (this.kind + 1) + ".i");
                this.effectTime = duration;
                this.tick = 0;
                break;
        }
        this.hasEffect = true;
    }

    // Reads a big-endian unsigned 16-bit value from the unit data table.
    public final int readShort() {
        byte high = GameCanvas.spriteData[this.dataPos];
        this.dataPos++;
        byte low = GameCanvas.spriteData[this.dataPos];
        this.dataPos++;
        // Masking with 0xFF stops sign extension: bytes 0x01 and 0xF4 give 500.
        return (high & 0xFF) << 8 | (low & 0xFF);
    }
}
