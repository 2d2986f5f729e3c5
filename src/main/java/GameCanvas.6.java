/*
 * Draws every screen of the game in one paint method by reading the static screenState and running
 * four switch statements in a fixed order. The first switch draws the tile-based play view: board,
 * sprites, arcs, route, cards, the flag trigger, characters sorted by depth, effects, and then
 * overlays. The later switches add menus and dialogues on top, or draw full-screen states that may
 * return early. Because the switches run in sequence, a state such as 14 gets the map from the
 * first switch and its menu from the third. Painting also changes shared state: the flag trigger
 * can switch screenState to 14, message timers advance, and expired menus are cleared.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields such as screenState, the camera offsets, the sprite arrays and the character
 * vectors are shared by every instance, so whatever sets them changes what every paint call draws.
 */
public final class GameCanvas extends Canvas implements Runnable {
  boolean started = false;
  public String[] textLines;
  public int cursor;
  boolean dirty;
  int mode;
  int spriteCount = 0;
  /**
   * Parallel with spriteX and spriteY; paint draws only the first spriteCount entries, each
   * shifted by currentLevel and cursorY.
   */
  static Image[] sprites = new Image[GameCanvas.maxSprites];
  static int[] spriteX = new int[GameCanvas.maxSprites];
  static int[] spriteY = new int[GameCanvas.maxSprites];
  int currentLevel;
  int cursorY;
  // Packs the alpha, red, green and blue components into one ARGB value
  public static int argbColor = GameCanvas.alphaValue * 16777216 + GameCanvas.redValue * 65536
      + GameCanvas.greenValue * 256 + GameCanvas.blueValue;
  public int counter = 0;
  static int[] presetValues = {76, 57, 38, 78, 62};
  /**
   * Chooses which branches of every switch in paint run; paint itself sets it to 14 when the flag
   * trigger opens a message.
   */
  static byte screenState;
  /**
   * Added to dialogElapsed on each paint in the command screens, so message lifetime is counted in
   * these units against dialogTimer.
   */
  public static int frameDelay;
  /**
   * Used for full-screen fills, for resetting the clip, and for centring; state 20 still assumes a
   * fixed 128 by 128 box.
   */
  public static int screenWidth = 128;
  public static int screenHeight = 128;
  static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * Passed as the last argument to drawImageAlpha wherever a second copy of an image is drawn on
   * the far side of a menu or title.
   */
  static int alpha = 0x2000;
  static Image numberImage;
  static Image adImage;
  static Image bgImage;
  Image backgroundImage;
  Image bgImage2;
  Image loadingSprite;
  Image[] avatarImages = new Image[4];
  /**
   * Row 1 holds one icon per party member, indexed together with lastAction; state 9 reads row 0
   * at frameIndex % 3, so that row needs at least three images before the loading screen shows.
   */
  Image[][] buttonImages = new Image[3][1];
  int animCounter;
  static ResourceLoader resourceLoader;
  static int colorRed = 16711680;
  static int colorWhite = 16777215;
  static int colorBlack = 0;
  static int colorYellow = 16776960;
  byte returnState;
  static Enemy player;
  /**
   * Re-sorted by bottom edge on every map paint; it must hold at least one element, because
   * elementAt(0) otherwise throws and the catch drops the rest of the map layers for that frame.
   */
  static Vector charList = new Vector<>();
  static Vector party = new Vector<>();
  /**
   * Added to every world coordinate drawn on the map so that the view scrolls.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Zero in either tile size disables the map layers; both are also divisors when converting the
   * player's pixel position to a tile.
   */
  int tileWidth;
  int tileHeight;
  int frameIndex;
  int coins = 30;
  /**
   * Index of the selected party member, used both for party names and to frame the matching icon
   * in buttonImages[1].
   */
  public int lastAction = 0;
  int[] attackBonus = new int[3];
  int[] attackBase = new int[3];
  /**
   * These stat arrays have length 3 and are indexed by a party member's kind in state 20, so kind
   * must stay in 0..2.
   */
  static int[] currentMp = new int[3];
  static int[] attackBase2 = new int[3];
  static int[] chargeRate = new int[3];
  static int[] defenseBase = new int[3];
  static int[] defenseBonus = new int[3];
  int[] attackValues = new int[3];
  int[] expValues = new int[3];
  Menu infoMenu;
  Menu mainMenu;
  Menu introMenu;
  Menu cacheA;
  Menu itemMenu;
  Menu helpMenu;
  Menu magicMenu;
  Menu confirmMenu;
  Menu commandMenu;
  Menu statsMenu;
  Menu cacheC;
  Menu skillMenu;
  Menu cacheE;
  Menu slotMenu;
  Menu allyMenu;
  static String[] introLines;
  String selectedName;
  int animFrame2;
  /**
   * Set to 12000 when the flag trigger opens a message; the command screens discard magicMenu once
   * dialogElapsed reaches it.
   */
  int dialogTimer;
  int dialogElapsed;
  int firstVisible = 0;
  boolean clearBackground;
  static String[] messageLines;
  String enemyName;
  private static int pendingIndex;
  private static Vector scriptLines;
  public static int phase;
  public Vector effects = new Vector<>();
  public boolean facingLeft = false;
  public int energy;
  public int energyMax;
  /**
   * The arc arrays run in parallel, one entry per half-ellipse; the hover outline indexes up to 6,
   * so they need at least seven entries when hoverIndex is used.
   */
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
  /**
   * frameIndexes and jumpHeights give the tile column and row of each card slot, while hitHeights
   * and landingFrames give the column and row of each route point.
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
  public boolean fullScreen;
  public boolean busy;
  public int aimOffsetX;
  public int aimOffsetY;
  public int aimTargetX;
  public int aimTargetY;
  public Image aimImage;
  public int bossX;
  public int bossY;
  public Image backgroundImage2;
  public Image[] flagImages;
  public int frameIndex2;
  public boolean dirtyFlag;
  public String[] choiceTexts;
  public String[] infoLines;
  public boolean loaded;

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
            updateBoard();
            drawMapView(gr);
            for (int i = 0; i < this.spriteCount; i++) {
              drawImageAt(gr, GameCanvas.sprites[i], GameCanvas.spriteX[i] + this.currentLevel,
                  GameCanvas.spriteY[i] + this.cursorY);
            }

            if (this.hasArcs) {
              // Arcs are filled from the last index down to 0, so lower indexes end up on top; the
              // angles 0 to 180 draw only the upper half of each ellipse.
              for (int i = this.arcX.length - 1; i >= 0; i--) {
                gr.setColor(this.arcColor[i]);
                gr.fillArc(this.arcX[i] + GameCanvas.cameraX, this.arcY[i] + GameCanvas.cameraY, this.arcWidth[i],
                    this.arcHeight[i], 0, 180);
              }
              // The hazard arc takes its position from energy and energyMax and its size from
              // attackRange and attackDelay, and is filled black over the other arcs.
              if (this.hasHazard) {
                gr.setColor(0);
                gr.fillArc(this.energy + GameCanvas.cameraX, this.energyMax + GameCanvas.cameraY, this.attackRange,
                    this.attackDelay, 0, 180);
              }
            }
            // Flashing marker under the route point the player stands on
            if (this.fullScreen) {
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
            if (this.fullScreen) {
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
            // entering and leaving each raise frameIndex2 by one and set loaded, so every step is
            // handled once.
            if (this.flagImages != null) {
              if (!this.dirtyFlag && (GameCanvas.player.x + GameCanvas.player.frameWidth / 2) / this.tileWidth == 16
                  && (GameCanvas.player.y + GameCanvas.player.frameHeight + 10) / this.tileHeight == 17) {
                this.dirtyFlag = true;
                this.frameIndex2++;
                this.loaded = true;
              }
              if (this.dirtyFlag && ((GameCanvas.player.x + GameCanvas.player.frameWidth / 2) / this.tileWidth != 16
                  || (GameCanvas.player.y + GameCanvas.player.frameHeight + 10) / this.tileHeight != 17)) {
                this.dirtyFlag = false;
                this.frameIndex2++;
                this.loaded = true;
              }
              // Counts 1 and 3 modulo 6 open a message. For example, the first entry takes
              // frameIndex2 from 0 to 1 and shows infoLines, while count 3 shows choiceTexts with
              // the card images as icons at width 80.
              if ((this.frameIndex2 % 6 == 1 || this.frameIndex2 % 6 == 3) && this.loaded) {
                this.loaded = false;
                this.returnState = GameCanvas.screenState;
                this.dialogTimer = 12000;
                String[] strings = this.infoLines;
                int len2 = GameCanvas.screenWidth - 18;
                if (this.frameIndex2 % 6 == 3) {
                  strings = this.choiceTexts;
                  len2 = 80;
                }
                // The menu is centred vertically at 20 pixels per line; three lines on a 128-pixel
                // screen give y = (128 - 60) / 2 = 34.
                this.magicMenu = new Menu(null, strings, 2, (GameCanvas.screenHeight - strings.length * 20) / 2,
                    strings.length, 1, len2);
                if (this.frameIndex2 % 6 == 3) {
                  this.magicMenu.icons = this.cardImages;
                }
                this.magicMenu.layout();
                this.magicMenu.focusIndex = -1;
                this.magicMenu.scrollable = false;
                // The third switch draws magicMenu for state 14, and returnState keeps the state
                // to go back to.
                GameCanvas.screenState = 14;
              }
              // Count 5 is neither 1 nor 3 modulo 6, so this never fires on the same step as the
              // message; it loads the route image and queues one script line with phase 3.
              if (this.frameIndex2 == 5 && this.loaded) {
                this.loaded = false;
                this.backgroundImage2 = GameCanvas.resourceLoader.loadImage("/ball.i");
                GameCanvas.scriptLines.removeAllElements();
                GameCanvas.scriptLines.addElement("m");
                GameCanvas.pendingIndex = 0;
                GameCanvas.phase = 3;
              }
              // The flag image alternates with the parity of frameIndex2, so each entry or exit
              // flips it.
              gr.drawImage(this.flagImages[(this.frameIndex2 + 1) % 2],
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
              // and kind 0 advances only when bossX is 2.
              if (isSpriteVisible(player)) {
                player.drawMoving(gr, GameCanvas.cameraX, GameCanvas.cameraY);
                if ((player.kind == 0 && this.bossX == 2)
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
                gr.drawArc(this.energy + GameCanvas.cameraX, this.energyMax + GameCanvas.cameraY, this.attackRange,
                    this.attackDelay, 0, 180);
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
            ((Drawable) this.effects.elementAt(k)).draw(gr);
          }
        } catch (Exception e) {
        }
        // 主菜单
        if (this.cacheA != null && GameCanvas.screenState == 16) {
          fillColorRect(gr, GameCanvas.argbColor, 0, this.cacheA.y - 5,
              GameCanvas.screenWidth, 40);
          gr.setColor(GameCanvas.colorRed);
          gr.drawLine(0, this.cacheA.y - 5, GameCanvas.screenWidth,
              this.cacheA.y - 5);
          gr.drawLine(0, this.cacheA.y + 34, GameCanvas.screenWidth,
              this.cacheA.y + 34);
          this.cacheA.draw(gr);
          gr.drawImage(GameCanvas.bgImage, this.cacheA.x - 5, this.cacheA.y + 7, 20);
          drawImageAlpha(gr, GameCanvas.bgImage, this.cacheA.x + this.cacheA.getWidth() - 1,
              this.cacheA.y + 7, GameCanvas.alpha);
        }
        // A minimap disc sits in the top-right corner; on a 128-pixel screen the target is (103,
        // 25) and the disc's origin is (88, 10).
        if (this.busy) {
          int i = 0;
          this.aimTargetX = GameCanvas.screenWidth - 10 - 15;
          this.aimTargetY = 25;
          int orX = GameCanvas.screenWidth - 10 - 30;
          int orY = 10;
          gr.setColor(65280);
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
        if (this.cacheC != null) {
          drawInventory(gr);
        }
        break;
      case 122:
        if (this.helpMenu != null) {
          this.helpMenu.draw(gr);
        }
        break;
      default:
        break;
    }
    // The intro menu for state 22 is drawn after the map layers, so it appears on top of them.
    switch (GameCanvas.screenState) {
      case 22:
        this.introMenu.draw(gr);
        break;
      default:
        break;
    }
    switch (GameCanvas.screenState) {
      // The loading screen blanks the display and returns before any division when bossY is not
      // positive; that return also skips the last switch.
      case 9: {
        gr.setColor(0);
        gr.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.bossY <= 0) {
          return;
        }
        gr.setColor(16768000);
        int len = 0;
        // The bar fill is pendingIndex * 75 / bossY, capped at 75; pendingIndex 20 with bossY 40
        // gives 37.
        if ((len = GameCanvas.pendingIndex * 75 / this.bossY) > 75) {
          len = 75;
        }
        if (GameCanvas.scriptLines != null) {
          gr.fillRect(24, 24 + GameCanvas.screenHeight / 2, len, 10);
        }
        drawFramedBox(gr, 22, 24 + GameCanvas.screenHeight / 2, 80, 11, false);
        int i = this.frameIndex % 3;
        // The runner icon uses the same ratio on an 80-pixel scale, and frameIndex % 3 animates
        // it.
        if ((len = GameCanvas.pendingIndex * 80 / this.bossY) > 80) {
          len = 80;
        }
        if (GameCanvas.scriptLines != null) {
          drawImageAlpha(gr, this.buttonImages[0][i], 18 + len,
              24 + GameCanvas.screenHeight / 2 - 30, GameCanvas.alpha);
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
        drawFramedBox(gr, 2, GameCanvas.screenHeight - 42,
            GameCanvas.screenWidth - 4, 41, true);
        drawFramedBox(gr, 2, GameCanvas.screenHeight - 66,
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
              GameCanvas.screenHeight - 36 + (line - this.firstVisible) * 16, 0, GameCanvas.colorWhite);
          if (++shown >= 2)
            break;
        }
        // The indicator bobs vertically by animFrame2.
        gr.drawImage(GameCanvas.adImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 12
            + this.animFrame2, 20);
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
          String n = ((Enemy) GameCanvas.party.elementAt(this.lastAction)).name;
          drawFramedBox(gr, x, y - 25, GameCanvas.smallFont.stringWidth(n) + 4, 24, true);
          drawOutlinedString(gr, n, x + 2, y - 22, GameCanvas.colorRed, GameCanvas.colorWhite);
          for (int i = 0; i < this.buttonImages[1].length; i++) {
            if (i == this.lastAction) {
              drawFramedBox(gr, this.skillMenu.x + i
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
        if (this.magicMenu != null) {
          if (this.clearBackground) {
            gr.setColor(0);
            gr.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          }
          // && binds tighter than ||, so the message shows whenever frameIndex2 is positive, or
          // when it is 0 and messageLines is non-empty; messageLines must not be null in that
          // case.
          if (this.frameIndex2 == 0
              && GameCanvas.messageLines.length > 0 || this.frameIndex2 > 0) {
            if (this.frameIndex2 % 6 == 3) {
              // scroll the message upwards as time passes
              this.magicMenu.y = 128 - this.dialogElapsed * 2
                  / 100;
            }
            this.magicMenu.draw(gr);
            // The indicator appears only once dialogTimer has run down to zero or below.
            if (this.dialogTimer <= 0)
              gr.drawImage(GameCanvas.adImage, this.magicMenu.x + this.magicMenu.getWidth()
                      - 10,
                  this.magicMenu.y + this.magicMenu.getHeight() - 18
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
        drawMapView(gr);
        gr.setColor(GameCanvas.colorRed);
        drawScene(gr);
        if (this.facingLeft && this.allyMenu != null) {
          this.allyMenu.draw(gr);
        }
        if (this.commandMenu != null)
          this.commandMenu.draw(gr);
        if (GameCanvas.screenState == 32) {
          this.skillMenu.draw(gr);
        }
        if (this.cacheC != null) {
          drawInventory(gr);
        }
        // Each paint adds frameDelay to dialogElapsed; once it reaches dialogTimer, the message is
        // dropped and the menu of the state it came from is restored.
        if (this.magicMenu != null) {
          this.magicMenu.draw(gr);
          this.dialogElapsed += GameCanvas.frameDelay;
          if (this.dialogElapsed >= this.dialogTimer) {
            this.dialogElapsed = 0;
            this.magicMenu = null;
            System.gc();
            if (this.returnState == 19 && this.commandMenu != null) {
              this.commandMenu.restore();
            }
            if (this.returnState == 32 && this.skillMenu != null) {
              this.skillMenu.restore();
            }
          }
        }
        if (this.confirmMenu != null) {
          this.confirmMenu.draw(gr);
        }
        break;
      case 20: {
        // Character information screen
        drawFramedBox(gr, 0, 0, 128, 128, true);
        int x = 7, y = 5;
        for (int i = 0; i < this.buttonImages[1].length; i++) {
          if (i == this.lastAction) {
            drawFramedBox(gr, x + i * 18 - 2, y, this.buttonImages[1][i].getWidth() + 4,
                this.buttonImages[1][i].getHeight() + 4, false);
          }
          gr.drawImage(this.buttonImages[1][i], x + i * 18, y + 2, 20);
        }
        gr.drawImage(this.avatarImages[2], x, 40, 20);
        drawOutlinedString(gr, ((Enemy) GameCanvas.party.elementAt(this.lastAction)).name,
            70, 5, GameCanvas.colorRed, GameCanvas.colorWhite);
        gr.drawImage(this.avatarImages[3], 60, 23, 20);
        this.statsMenu.draw(gr);
        gr.drawImage(this.avatarImages[1], x, 28, 20);
        drawDigits(gr, GameCanvas.numberImage, this.coins + "", 26, 28, 6, 0);
        // i is reused for the member's kind, which selects the column in every stat array.
        int i = ((Enemy) GameCanvas.party.elementAt(this.lastAction)).kind;
        int[] tmp = new int[] {
            this.attackBase[i],
            this.attackBonus[i],
            this.attackValues[i],
            this.expValues[i],
            GameCanvas.defenseBonus[i],
            GameCanvas.currentMp[i],
            GameCanvas.chargeRate[i],
            GameCanvas.attackBase2[i],
            GameCanvas.defenseBase[i]
        };
        // Only the first seven values are drawn: indexes 0 to 4 alone, and 5 and 6 as "a/b" with
        // the value two places later, giving currentMp/attackBase2 and chargeRate/defenseBase.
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
        // When cursor reaches 25 the info menu is released and dirty is cleared.
        if (this.cursor == 25) {
          if (this.infoMenu != null) {
            this.infoMenu = null;
            System.gc();
          }
          this.dirty = false;
        }
        break;
      }
      case 75:
        this.mainMenu.draw(gr);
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
          gr.setColor(0);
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
        String slotTitle = this.slotMenu.items[this.slotMenu.getSelected()];
        int len3 = measureWidth(slotTitle, GameCanvas.smallFont);
        int m = (GameCanvas.screenWidth - len3) / 2;
        gr.drawImage(this.bgImage2, m - 12
                + this.animCounter % 3, 100, 20);
        drawImageAlpha(gr, this.bgImage2, m + 5
                - this.animCounter % 3 + len3, 100, GameCanvas.alpha);
        // The empty slot shows a fixed yellow message in place of its title.
        if (this.slotMenu.getSelected() == this.slotMenu.emptySlot) {
          drawOutlinedString(gr, "\u6ca1\u6709\u5b58\u6863", m, 98, 0,
              GameCanvas.colorYellow);
          return;
        }
        drawOutlinedString(gr, slotTitle, m, 98, 0,
            GameCanvas.colorWhite);
        return;
      }
      // State 102 clears the screen to black and draws cacheE over it.
      case 102:
        gr.setColor(GameCanvas.colorBlack);
        gr.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.cacheE.draw(gr);
        break;
      default:
        break;
    }
  }
}
