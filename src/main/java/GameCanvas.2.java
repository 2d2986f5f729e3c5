/*
 * Drives the game on its own thread: run() loops forever and paces each pass to frameDelay
 * milliseconds. States -1 to 99 advance the world (effects, fades, timed waits, map scrolls, the
 * battle result sequence), and higher states animate the splash and help screens. saveGame writes
 * one record to the "S1" record store in a fixed field order, and loadGame_loadItems2 reads it
 * back in that same order, then queues the saved name and map into scriptLines. Character images
 * go through a static path-keyed cache shared by loadImageCached, releaseImage and
 * clearImageCache. getUpgradeCost and upgradeAttribute raise a character's level and scale its
 * stats, with item effects kept out of the scaling.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   boolean started = false;
   public String[] textLines;
   public int tickCount;
   boolean ticking;
   int startViewX;
   int startViewY;
   int stepCount = 0;
   static Image[] images = new Image[GameCanvas.imageCount];
   int viewX;
   int viewY;
   public static int panelTop = 133;
   public static int panelLeft = 0;
   public int selection = 0;
   static byte[] tempBytes;
   static byte bgGroundId = 18;
   static final String[] MAIN_MENU_ARRAY = {"开始游戏", "读取存档", "游戏帮助", "关于游戏", "退出游戏"};
   static final String[] PAUSE_MENU_ARRAY = {"属性", "物品", "技能", "卷轴", "系统"};
   static final String[] PAUSE_MENU_STRS = {"继续游戏", "保存游戏", "继续上次", "游戏设置", "返回主菜单"};
   static final String[] SYSTEM_MENU_ARRAY = {"音效：", "振动"};
   static final String[] CONFIRM_MENU_STRS = {"好的我掏钱", "还是算了吧"};
   static byte gameState;             // Current game state
   public static int frameDelay;      // Game tick interval (ms)
   static final Font FONT = Font.getFont(0, 1, 8);
   static Image adImage;
   Image bgImage;
   Image imgLogo;
   /**
    * Counts every pass of the in-game loop; the fade animation advances only when it is a multiple
    * of 4.
    */
   int animFrame;
   static ResourceLoader loaderA;
   static ResourceLoader loaderB;
   static byte curGearImgCount;
   static byte maxGearImgCount = 12;
   /**
    * Image paths parallel to gearCache. Slots 0 to curGearImgCount-1 are in use, and a slot keeps
    * its path even after its frames are dropped.
    */
   static String[] gearCacheIds = new String[maxGearImgCount];
   /**
    * Frame arrays for each cached path at the same index as gearCacheIds. A null entry means the
    * frames were released and will be reloaded on next use.
    */
   static Image[][] gearCache = new Image[maxGearImgCount][1];
   byte savedGameState;               // Game state to return to after a timed wait
   static Actor player;
   static Vector charList = new Vector();
   static Vector party = new Vector();
   public static int cameraX;
   public static int cameraY;
   String currentMap;
   static boolean isScrolling;
   boolean isLoaded2;
   int frameCounter;
   String currentName;
   String dialogText = new String(" ");
   boolean canUseOption;
   boolean fromSave;
   int startCameraX;
   int startCameraY;
   int startPlayerX;
   int startPlayerY;
   int startTravelX;
   int startTravelY;
   byte startFacing;
   boolean effectActive;
   int coins = 30;
   /**
    * Indexed [character][slot] and reset to -1 for a new game. upgradeAttribute passes slots 0 to
    * 3 to applyItemEffect, and the whole table is saved as bytes.
    */
   static byte[][] skillLevels = new byte[3][5];
   /**
    * Indexed [entry][character]; each of the 16 entries per character is saved and loaded as a
    * short.
    */
   int[][] skillBonus = new int[16][3];
   static byte[] effectBytes;
   static int[] itemCounts;
   /**
    * Per-character values saved as ints; a new game starts character 0 at 700 and the others at 0.
    */
   int[] attackValues = new int[3];
   /**
    * Set by upgradeAttribute to getUpgradeCost's result before the level rises, so it holds the
    * value for the next level.
    */
   int[] mpValues = new int[3];
   /**
    * Character level read by getUpgradeCost and upgradeAttribute. A new game starts at 1, or 2 for
    * character 0, and it is saved as a single byte.
    */
   int[] expValues = new int[3];
   static int[] attackBase = new int[3];
   static int[] attackBonus = new int[3];
   static int[] currentMp = new int[3];
   static int[] defenseBonus = new int[3];
   static int[] chargeRate = new int[3];
   static int[] baseStats = new int[3];
   int[] attackBase2 = new int[3];
   int[] defenseBase = new int[3];
   Menu shopMenu3;
   Menu popupMenu;
   Menu helpMenu;
   Menu resultMenu;
   int blinkFrame;
   /**
    * Timed-wait length in ms, checked in state 14. waitElapsed grows by frameDelay per tick, and a
    * value of 0 or less never ends the wait there.
    */
   int waitDuration;
   int waitElapsed;
   boolean waiting;
   int effectValue;
   int effectTick;
   int effectDuration;
   int effectTarget;
   /**
    * Signed pixel distances left to scroll in state 15. Each tick moves them toward zero by
    * scrollStep, so they must be whole multiples of scrollStep for the scroll to finish.
    */
   int scrollRemainX;
   int scrollRemainY;
   int scrollStep;
   private static int pendingIndex;
   /**
    * Loading a save clears this list and appends two entries, "M" plus the name and "6" plus the
    * map name, with pendingIndex reset to 0.
    */
   private static Vector scriptLines;
   public static int commandCount = 25;
   /**
    * One int per entry; saveGame writes commandCount of them and loading writes the saved count
    * back into this array.
    */
   public static int[] flagValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Set to 5 while a save is being read and to 3 when a load, effect, wait or scroll finishes.
    */
   public static int loadPhase;
   public Vector effectList = new Vector();
   /**
    * While true, each tick counts endCountdown down and shows the result lines picked by
    * battleWon, rewardLines and extraLines.
    */
   public boolean battleEnding = false;
   public int endCountdown = 0;
   public boolean battleWon = true;
   public String[] rewardLines;
   public String[] extraLines;
   public byte[][] inventory = new byte[3][5];
   public byte[] inventoryCount = new byte[3];
   public boolean effectFlag = false;
   public String lastText;
   /**
    * Fade state: fadeSteps.length sets the steps per ramp, fadeIndices orders the entries of
    * fadeLevels, and fadeCount is how many of those entries are currently advancing.
    */
   public int[] fadeSteps;
   public int[] fadeIndices;
   public int[] fadeLevels;
   public int fadeStep;
   public int fadeTotal;
   public int fadeCount;
   public Image[] fadeImages;
   public boolean fadeActive;
   public int mapLevel;
   public boolean fadeDone;
   public boolean savedEffectFlag;
   public MusicPlayer bgMusic;
   public MusicPlayer bgAmbient;
   /**
    * Once true, later loads skip bgMusic.play(false), so the play call runs only on the first
    * load.
    */
   public boolean exitRequested;

   /**
    * Each pass stamps the time, runs the work for the current gameState, then spins until
    * frameDelay ms have passed since the stamp.
    */
   public final void run() {
      while (true) {
         // Snapshot the current tick start time (ms)
         long t = System.currentTimeMillis();

         // States -1 to 99 are the in-game world; 100 and above are handled by the splash/menu
         // branch below.
         if (gameState >= -1 && gameState < 100) {
            this.animFrame++;
            this.processPendingLoads();
            this.frameCounter++;
            if (this.ticking) {
               this.tickCount++;
            }
            switch (gameState) {
               case 11:
                  if (this.effectActive) {
                     // The post-increment lets ticks with effectTick 0 through effectDuration
                     // pass, so a run starting at 0 lasts effectDuration+1 ticks. After that,
                     // effectFlag is restored and effectTarget is set to -1.
                     if (this.effectTick++ <= this.effectDuration) {
                        if (this.effectTarget == 0) {
                           this.affectAll(this.effectValue);
                        } else {
                           // Target 0 applies the value to every actor through affectAll; any
                           // other target is looked up with findActor.
                           Actor actor;
                           (actor = this.findActor(this.effectTarget)).setState(this.effectValue);
                           // Each entry of the actor's states is applied in turn, and when canMove
                           // allows it the actor is pushed one step in its facing. forced is set
                           // only around that move.
                           for (int j = 0; j < actor.states.length; j++) {
                              actor.setState(actor.states[j]);
                              if (this.canMove(actor)) {
                                 actor.forced = true;
                                 this.moveActor(actor, actor.facing);
                                 actor.forced = false;
                              }
                           }
                           // The effect value is applied again after the state sequence, so it is
                           // the last state the actor keeps.
                           actor.applyState(this.effectValue);
                        }
                     } else {
                        this.effectFlag = this.savedEffectFlag;
                        this.effectActive = false;
                        loadPhase = 3;
                        this.effectTarget = -1;
                     }
                  } else {
                     this.updateWorld();
                  }
                  // Fade animation, advanced every fourth frame
                  if (this.fadeActive && this.animFrame % 4 == 0) {
                     // In the ramp-up, each advance adds one more index to the active set (up to
                     // fadeTotal) and raises all active levels by one. Once fadeStep passes the
                     // last step it stays there, and fadeCount shrinks by one per advance.
                     this.fadeStep++;
                     if (this.fadeStep >= this.fadeSteps.length) {
                        this.fadeStep = this.fadeSteps.length - 1;
                        this.fadeCount--;
                        // In the ramp-down, the first fadeTotal-fadeCount indices are marked -1
                        // and the rest keep rising. For example, with fadeTotal 3, two steps, and
                        // a start at step -1 with count 0: advance 1 raises i0; advance 2 raises
                        // i0 and i1; advance 3 marks i0 and i1 as -1 and raises i2; advance 4
                        // marks all three as -1 and sets fadeDone.
                        for (int j = 0; j < this.fadeTotal; j++) {
                           if (j < this.fadeTotal - this.fadeCount) {
                              this.fadeLevels[this.fadeIndices[j]] = -1;
                           } else {
                              this.fadeLevels[this.fadeIndices[j]]++;
                           }
                        }
                        // When the ramp-down empties, fadeStep goes back to -1, so a further
                        // advance would start a new ramp from step 0.
                        if (this.fadeCount <= 0) {
                           this.fadeCount = 0;
                           this.fadeStep = -1;
                           this.fadeDone = true;
                        }
                     } else {
                        this.fadeCount++;
                        if (this.fadeCount > this.fadeTotal) {
                           this.fadeCount = this.fadeTotal;
                        }
                        for (int j = 0; j < this.fadeCount; j++) {
                           this.fadeLevels[this.fadeIndices[j]]++;
                        }
                     }
                     // fadeActive is cleared and lastText passed to loadResources only when
                     // fadeTotal is zero or negative; fadeDone by itself does not stop the fade.
                     if (this.fadeTotal <= 0) {
                        this.fadeActive = false;
                        this.fadeImages = null;
                        this.loadResources(this.lastText);
                     }
                  }
                  break;
               case 12:
                  // The post-increment cycles blinkFrame through 1, 2, 3, 4, 0, which is five
                  // ticks per cycle.
                  if (this.blinkFrame++ > 3) {
                     this.blinkFrame = 0;
                  }
                  break;
               case 14:
                  // Timed wait
                  this.waitElapsed += frameDelay;
                  // With frameDelay 80 and waitDuration 800, the wait ends on the tenth tick. It
                  // returns to state 11, or to state 16 with shopMenu3 reset if the saved state
                  // was 16.
                  if (this.waitDuration > 0 && this.waitElapsed >= this.waitDuration) {
                     this.waiting = false;
                     this.waitElapsed = 0;
                     this.popupMenu = null;
                     System.gc();
                     loadPhase = 3;
                     gameState = 11;
                     if (this.savedGameState == 16) {
                        gameState = this.savedGameState;
                        this.shopMenu3.reset();
                     }
                  }
                  break;
               case 15:
                  // Map scrolling
                  if (this.scrollRemainX > 0) {
                     this.scrollRemainX -= this.scrollStep;
                     this.viewX -= this.scrollStep;
                     cameraX -= this.scrollStep;
                  }
                  if (this.scrollRemainX < 0) {
                     this.scrollRemainX += this.scrollStep;
                     this.viewX += this.scrollStep;
                     cameraX += this.scrollStep;
                  }
                  if (this.scrollRemainY > 0) {
                     this.scrollRemainY -= this.scrollStep;
                     this.viewY -= this.scrollStep;
                     cameraY -= this.scrollStep;
                  }
                  if (this.scrollRemainY < 0) {
                     this.scrollRemainY += this.scrollStep;
                     this.viewY += this.scrollStep;
                     cameraY += this.scrollStep;
                  }
                  // The scroll ends only when both remainders are exactly zero, which then
                  // releases isScrolling and returns to state 11.
                  if (this.scrollRemainX == 0 && this.scrollRemainY == 0) {
                     isScrolling = false;
                     loadPhase = 3;
                     gameState = 11;
                  }
                  break;
               default:
                  break;
            }

            // Finished effects are removed from the list; every other effect gets one onEnterFrame
            // call per tick.
            for (int j = 0; j < this.effectList.size(); ++j) {
               if (((Effect) this.effectList.elementAt(j)).finished) {
                  this.effectList.removeElementAt(j);
               } else {
                  ((Effect) this.effectList.elementAt(j)).onEnterFrame();
               }
            }
            // Key states are polled only when isLoaded2 is set and the state is not 9; the in-game
            // branch calls repaintNow only when isLoaded2 is clear.
            if (this.isLoaded2 && gameState != 9) {
               this.keyStatesUpdate();
            }

            if (!this.isLoaded2) {
               this.repaintNow();
            }

            // End-of-battle result sequence, counted down each frame
            if (this.battleEnding) {
               // unloadResources is called on every tick for as long as battleEnding stays set.
               this.unloadResources();
               // After a win with extra lines, the reward lines appear at countdown 20 and the
               // extra lines at 10. Without extra lines, the rewards appear at 10. A loss shows a
               // single line at 10.
               if (this.battleWon) {
                  if (this.extraLines != null) {
                     if (this.endCountdown == 20) {
                        this.resultMenu = this.createMenu(this.rewardLines);
                     } else if (this.endCountdown == 10) {
                        this.resultMenu = this.createMenu(this.extraLines);
                     }
                  } else if (this.endCountdown == 10) {
                     this.resultMenu = this.createMenu(this.rewardLines);
                  }
               } else if (this.endCountdown == 10) {
                  String[] k;
                  (k = new String[1])[0] = "战斗失败";
                  this.resultMenu = this.createMenu(k);
               }
               // The state changes to 57 at countdown 0, after which the countdown keeps
               // decreasing below zero.
               if (this.endCountdown == 0) {
                  this.changeState(57);
               }
               // endCountdown is decremented after the checks above, so each value from its start
               // down to 0 is seen once.
               this.endCountdown--;
            }
         } else {
            // Loading/splash animation
            switch (gameState) {
               case 100:
                  this.frameCounter++;
                  // "/sp.i" is loaded into imgLogo at frames 18 and 30, and loadGear runs at frame
                  // 42. Every pass of this state repaints.
                  if (this.frameCounter == 18) {
                     this.imgLogo = loaderA.loadImage("/sp.i");
                  } else if (this.frameCounter == 30) {
                     this.imgLogo = loaderA.loadImage("/sp.i");
                  } else if (this.frameCounter == 42) {
                     this.loadGear();
                  }

                  this.repaint();
                  break;
               case 101:
                  this.animFrame++;
                  this.frameCounter++;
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
         // Frame rate control — busy-wait until the next frame
         while (System.currentTimeMillis() - t < frameDelay) {
            Thread.yield();
         }
      }
   }

   // measureText — measure text width
   public static final int measureWidth(String str, Font font) {
      // Adds up charWidth for each character in the given font, so an empty string measures 0.
      int width = 0;
      for (int i = 0; i < str.length(); i++) {
         width += font.charWidth(str.charAt(i));
      }
      return width;
   }

   // drawText — draw text with a one-pixel outline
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

   // wrapText — split string into multiple lines by width
   public static final String[] wrapText(String str, int maxW) {
      // Uses the static FONT, not a font passed in. For example, with maxW 24 and every character
      // 8 wide, "abcdef" becomes "ab", "cde", "f".
      int start = 0;      // Current line start index
      int splitAt = 0;    // Last split character index
      int lineW = 0;      // Cumulative current line width
      int unused = 0;
      Vector lines = new Vector();
      for (int i = 0; i < str.length(); i++) {
         // Accumulate current character width
         lineW += FONT.charWidth(str.charAt(i));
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

   // newGame_loadAssets — load game assets (new game / load)
   public final void loadGame_loadItems2(boolean loadFromSave) {
      // The ambient player is created once and reused by later loads.
      if (this.bgAmbient == null) {
         this.bgAmbient = new MusicPlayer("/ft.o");
      }
      this.fromSave = loadFromSave;
      // bgMusic must already exist here on the first call; exitRequested is set right after, so
      // later calls do not play it again.
      if (!this.exitRequested) {
         this.bgMusic.play(false);
      }
      this.exitRequested = true;
      player = new Actor(0, 0);
      player.visible = true;
      // Base stats come from readTableW, and each bonus starts equal to its base, which
      // upgradeAttribute scales later.
      for (int i = 0; i < 3; i++) {
         this.attackValues[i] = 0;
         this.mpValues[i] = 0;
         this.expValues[i] = 1;
         attackBase[i] = readTableW(i, 2);
         attackBonus[i] = attackBase[i];
         currentMp[i] = readTableW(i, 3);
         defenseBonus[i] = currentMp[i];
         chargeRate[i] = readTableW(i, 4);
         baseStats[i] = readTableW(i, 5);
         this.attackBase2[i] = readTableW(i, 7);
         this.defenseBase[i] = readTableW(i, 8);
      }
      // Character 0 starts at level 2 with 700 and 1333 in its other two values, overriding the
      // loop's defaults.
      this.expValues[0] = 2;
      this.attackValues[0] = 700;
      this.mpValues[0] = 1333;

      // Every inventory slot and count is reset to -1 before a save can overwrite them.
      for (int i = 0; i < 3; i++) {
         for (int j = 0; j < 5; j++) {
            this.inventory[i][j] = -1;
         }
         this.inventoryCount[i] = -1;
      }
      adImage = loaderB.loadImage("/ad.i");
      cameraY = 0;
      cameraX = 0;
      for (int i = 0; i < 3; ++i) {
         for (int j = 0; j < 5; ++j) {
            skillLevels[i][j] = -1;
         }
      }
      for (int i = 0; i < itemCounts.length; ++i) {
         itemCounts[i] = 0;
         effectBytes[i] = -1;
      }

      // runGameLoop runs for both new and loaded games, before the start script or save data is
      // applied.
      this.runGameLoop();

      if (!this.fromSave) {
         this.loadScript(loaderB, "/start.s");
      } else {
         try {
            RecordStore rs;
            // An empty store just sets loadPhase to 3, so a load with no save continues from the
            // defaults set above.
            if ((rs = RecordStore.openRecordStore("S1", true)).getNumRecords() <= 0) {
               loadPhase = 3;
               rs.closeRecordStore();
            } else {
               loadPhase = 5;
               scriptLines.removeAllElements();
               this.mapLevel = 0;
               System.gc();
               this.dialogText = " ";
               this.repaintNow();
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
               // The start* fields take a copy of the loaded camera, player and view positions.
               this.startCameraX = cameraX;
               this.startCameraY = cameraY;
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
                     skillLevels[i][j] = dis.readByte();
                  }
                  for (int j = 0; j < 5; j++) {
                     this.inventory[i][j] = dis.readByte();
                  }
                  this.inventoryCount[i] = dis.readByte();
                  this.attackValues[i] = dis.readInt();
                  this.mpValues[i] = dis.readInt();
                  this.expValues[i] = dis.readByte();
                  attackBase[i] = dis.readInt();
                  attackBonus[i] = dis.readInt();
                  currentMp[i] = dis.readInt();
                  defenseBonus[i] = dis.readInt();
                  chargeRate[i] = dis.readInt();
                  baseStats[i] = dis.readInt();
                  this.attackBase2[i] = dis.readInt();
                  this.defenseBase[i] = dis.readInt();

                  for (int j = 0; j < 16; j++) {
                     this.skillBonus[j][i] = dis.readShort();
                  }
               }
               this.viewX = dis.readInt();
               this.viewY = dis.readInt();
               this.startPlayerX = player.x;
               this.startPlayerY = player.y;
               this.startTravelX = player.travelX;
               this.startTravelY = player.travelY;
               this.startFacing = player.facing;
               this.startViewX = this.viewX;
               this.startViewY = this.viewY;
               // The loaded name and map are queued as script entries, prefixed "M" and "6",
               // starting from index 0.
               pendingIndex = 0;

               scriptLines.addElement("M" + this.currentName);
               scriptLines.addElement("6" + mapName);

               dis.close();
               rs.closeRecordStore();
               System.gc();
               loadPhase = 3;
            }
         } catch (Exception error) {
            error.printStackTrace();
         }
      }
   }

   // saveGame — save game
   public final void saveGame() {
      try {
         // Deleting the store first leaves only the record written below, so it is record 1 when
         // loading reads it.
         RecordStore.deleteRecordStore("S1");
         ByteArrayOutputStream bas = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bas);

         // Stage
         dos.writeShort(commandCount);
         // flagValues are written first, then the camera and player position as shorts, then the
         // facing as a byte.
         for (int i = 0; i < commandCount; i++) {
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
               dos.writeByte(skillLevels[i][j]);
            }
            for (int j = 0; j < 5; j++) {
               dos.writeByte(this.inventory[i][j]);
            }
            dos.writeByte(this.inventoryCount[i]);
            dos.writeInt(this.attackValues[i]);
            dos.writeInt(this.mpValues[i]);
            dos.writeByte(this.expValues[i]);
            dos.writeInt(attackBase[i]);
            dos.writeInt(attackBonus[i]);
            dos.writeInt(currentMp[i]);
            dos.writeInt(defenseBonus[i]);
            dos.writeInt(chargeRate[i]);
            dos.writeInt(baseStats[i]);
            dos.writeInt(this.attackBase2[i]);
            dos.writeInt(this.defenseBase[i]);

            for (int j = 0; j < 16; j++) {
               dos.writeShort(this.skillBonus[j][i]);
            }
         }
         dos.writeInt(this.viewX);
         dos.writeInt(this.viewY);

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
      this.canUseOption = true;
      this.showMessage("游戏已保存", 800);
   }

   // Clears the actor lists and the image cache
   public static final void clearImageCache() {
      // Empties both actor lists, then drops the cache so the old frames can be collected before
      // new arrays are allocated.
      charList.removeAllElements();
      party.removeAllElements();
      // Nulling the arrays before System.gc lets the old images be reclaimed; fresh arrays of
      // maxGearImgCount slots follow, and curGearImgCount returns to 0.
      gearCacheIds = null;
      gearCache = (Image[][]) null;
      System.gc();
      gearCacheIds = new String[maxGearImgCount];
      gearCache = new Image[maxGearImgCount][1];
      curGearImgCount = 0;
   }

   // Returns the frames of an image, loading and caching them on first use
   public static final Image[] loadImageCached(ResourceLoader loader, String imgPath, int imgW, int imgH) {
      // Searches the used slots for an exact path match with compareTo.
      int existIdx = -1;
      for (int i = 0; i < curGearImgCount; i++) {
         if (imgPath.compareTo(gearCacheIds[i]) == 0) {
            existIdx = i;
            break;
         }
      }
      // On a miss, the path is appended at curGearImgCount, split into frames of imgW×imgH, and
      // the count is raised so the new slot is returned.
      if (existIdx == -1) {
         gearCacheIds[curGearImgCount] = imgPath;
         gearCache[curGearImgCount] =
               splitImage(loader.loadImage(imgPath), imgW, imgH, -1);
         return gearCache[++curGearImgCount - 1];
      }

      // A slot whose frames were released is reloaded in place, so the path keeps the same index.
      if (gearCache[existIdx] == null) {
         gearCache[existIdx] =
               splitImage(loader.loadImage(imgPath), imgW, imgH, -1);
      }
      return gearCache[existIdx];
   }

   // Drops the cached frames of an image
   public final void releaseImage(String imgPath) {
      int existIdx = -1;
      for (int i = 0; i < curGearImgCount; i++) {
         if (imgPath.compareTo(gearCacheIds[i]) == 0) {
            existIdx = i;
            break;
         }
      }
      // Only the frames are dropped; the path stays in gearCacheIds, so loadImageCached reloads it
      // into the same slot.
      if (existIdx != -1 && gearCache[existIdx] != null) {
         gearCache[existIdx] = null;
         System.gc();
      }
   }

   // Value needed for the next level of a character
   public final int getUpgradeCost(int charIdx) {
      // Levels 0, 1 and 2 return fixed values; from level 3 on, the result scales from mpValues by
      // a level-dependent ratio.
      if (this.expValues[charIdx] == 0) {
         return 100;
      }
      if (this.expValues[charIdx] == 1) {
         return 400;
      }
      if (this.expValues[charIdx] == 2) {
         return 1000;
      }
      // Levels 3 to 6 use (200-(level-3)*10)/105. For example, 1333 at level 3 gives 1333*200/105
      // = 2539, with integer division truncating.
      if (this.expValues[charIdx] > 2 && this.expValues[charIdx] < 7) {
         return this.mpValues[charIdx] * (200 - (this.expValues[charIdx] - 3) * 10) / 105;
      } else if (this.expValues[charIdx] >= 7 && this.expValues[charIdx] <= 10) {
         return this.mpValues[charIdx] * (175 - (this.expValues[charIdx] - 6) * 8) / 105;
      } else if (this.expValues[charIdx] >= 11 && this.expValues[charIdx] < 20) {
         return this.mpValues[charIdx] * (155 - (this.expValues[charIdx] - 10) * 5) / 102;
      } else if (this.expValues[charIdx] >= 20 && this.expValues[charIdx] < 30) {
         return this.mpValues[charIdx] * (130 - (this.expValues[charIdx] - 19) * 2) / 105;
      } else {
         // Level 30 and above, and any negative level, grows by 2 percent; for example, 1000 gives
         // 1020.
         return this.mpValues[charIdx] * 102 / 100;
      }
   }

   // Level up a character and scale its stats
   public final void upgradeAttribute(int charIdx) {
      // The cost is taken at the old level before the increment, so mpValues becomes the value
      // needed for the next level.
      this.mpValues[charIdx] = this.getUpgradeCost(charIdx);
      this.expValues[charIdx]++;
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
         this.applyItemEffect(charIdx, skillLevels[charIdx][i], i, -1);
      }
      // A level of exactly 50 falls in the first band (101/100). Levels 60 to 69 match no band and
      // keep the per-character percentages.
      int divB = 100;
      if (this.expValues[charIdx] > 40 && this.expValues[charIdx] <= 50) {
         k[0] = k[1] = k[2] = k[3] = 101;
      } else if (this.expValues[charIdx] >= 50 && this.expValues[charIdx] < 60) {
         k[0] = k[1] = k[2] = k[3] = 108;
         divB = 105;
      } else if (this.expValues[charIdx] >= 70 && this.expValues[charIdx] < 90) {
         k[0] = k[1] = k[2] = k[3] = 108;
         divB = 106;
      } else if (this.expValues[charIdx] >= 90 && this.expValues[charIdx] < 120) {
         k[0] = k[1] = k[2] = k[3] = 121;
         divB = 120;
      } else if (this.expValues[charIdx] >= 120) {
         k[0] = k[1] = k[2] = k[3] = 201;
         divB = 200;
      }
      // For example, character 0 at level 5 turns an attackBonus of 200 into 200*105/100 = 210; at
      // level 55 it becomes 200*108/105 = 205.
      attackBonus[charIdx] =
            attackBonus[charIdx] * k[0] / divB;
      defenseBonus[charIdx] =
            defenseBonus[charIdx] * k[1] / divB;
      this.attackBase2[charIdx] =
            this.attackBase2[charIdx] * k[2] / divB;
      this.defenseBase[charIdx] =
            this.defenseBase[charIdx] * k[3] / divB;
      for (int i = 0; i < 4; i++) {
         this.applyItemEffect(charIdx, skillLevels[charIdx][i], i, 1);
      }
      // The bases are copied from the bonuses after item effects are reapplied, so they include
      // those effects.
      attackBase[charIdx] = attackBonus[charIdx];
      currentMp[charIdx] = defenseBonus[charIdx];
   }

}
