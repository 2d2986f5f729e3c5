/*
 * Holds the game's shared state in fields and turns map resources and key presses into changes to
 * that state. loadMap resets the per-map state and reads one byte array in order: a four-byte
 * header, the cell data (skipped here and read later through getMapCell), then a table of dialog
 * ids and strings. It loads the tileset only when the requested name differs from loadedMapName.
 * keyPressed dispatches on screenState: most branches pass the key to the Menu of the current
 * screen, and on -7 drop that menu and go back to a fixed state or to returnState. busy2 blocks
 * all input while a battle action is underway, and keyReleased clears the direction flags that
 * state 11 sets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Main game canvas: map loading, tile queries and key handling for the menus and battles.
public final class GameCanvas extends Canvas implements Runnable {
	boolean busy = false;
	public String[] labels;
	public int cursor;
	boolean dirty;
	/**
	 * Sizes sprites, spriteX and spriteY; loadMap reallocates only sprites with this count, while
	 * the coordinate arrays keep the size they had at class initialisation.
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
	public static int alphaLevel = 133;
	public static int greenLevel = 0;
	public static int blueLevel = 0;
	public int score = 0;
	static int[] menuOffsets = {76, 57, 38, 78, 62};
	public static byte cellSize = 36;
	static byte[] saveData;
	static byte[] scratchBuffer;
	static byte cellsX = 10;
	static byte cellsY = 6;
	static final String[] mainMenuItems = {"开始游戏", "读取存档", "游戏帮助", "关于游戏", "退出游戏"};
	static final String[] gameMenu = {"属性", "物品", "技能", "卷轴", "系统"};
	static final String[] pauseMenuItems = {"继续游戏", "保存游戏", "继续上次", "游戏设置", "返回主菜单"};
	static final String[] optionItems = {"音效：", "振动"};
	static final String[] confirmLabels = {"好的我掏钱", "还是算了吧"};
	/**
	 * Chooses which branch of keyPressed handles a key, for example 11 for the map, 16 for the
	 * bag, 19 and 32 for battle selection, and 101 for the main menu.
	 */
	static byte screenState;
	public static int screenWidth = 128;
	public static int screenHeight = 128;
	static Image numberImage;
	static Image bgImage;
	static Image cursorImage;
	static Image iconImage;
	Image bgImage2;
	public boolean active = true;
	int menuChoice;
	Image[] avatarImages = new Image[4];
	Image[][] buttonImages = new Image[3][1];
	static ResourceLoader resourceLoader;
	static ResourceLoader imageLoader;
	/**
	 * State restored when a sub-screen closes; states 14, 18 and 23 copy it back into screenState.
	 */
	byte returnState;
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
	/**
	 * Whole map resource: four header bytes, two bytes per cell, then the dialog table.
	 */
	byte[] mapData;
	int mapCols;
	int mapRows;
	int tileWidth;
	int tileHeight;
	/**
	 * Whole tiles that fit across the screen (screenWidth / tileWidth), set in loadMap; luck below
	 * is the same count for height.
	 */
	int speed;
	int luck;
	/**
	 * The four flags are set in pairs by the diagonal keys in state 11 (one of dirUp/dirDown plus
	 * one of colAChosen/colBChosen) and are cleared together in keyReleased.
	 */
	static boolean dirUp;
	static boolean dirDown;
	static boolean colAChosen;
	static boolean colBChosen;
	/**
	 * While true, keyPressed returns at once, so no key is seen until the battle code clears it.
	 */
	static boolean busy2;
	boolean menuOpen;
	int focusIndex;
	boolean blocked;
	/**
	 * Read position in mapData, advanced only by readByte and by the explicit skips in loadMap.
	 */
	int gaugeX;
	int inputFocus;
	boolean canUseOption;
	int cursorTop;
	int cursorLeft;
	public static String[] itemNames;
	public static String[] arValues;
	public static String[] actionMessages;
	boolean hasPendingMenu;
	public int lastAction = 0;
	static byte[][] skillLevels = new byte[3][5];
	static int[] itemCounts;
	int[] expValues = new int[3];
	static int[] currentMp = new int[3];
	Menu infoMenu;
	Menu itemDetailMenu;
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
	static String[] introLines;
	int dialogElapsed;
	int firstVisible = 0;
	public static int phase;
	public static String currentScript;
	public int[] activeAllyOrder;
	public int activeUnit = -1;
	public Vector effects = new Vector();
	public boolean facingLeft = false;
	public int dialogTimer2 = 0;
	public byte[][] inventory = new byte[3][5];
	public boolean autoSaveEnabled = false;
	public static Image mapBackground;
	public int[] frameIndexes;
	public int[] jumpHeights;
	public int[] hitWidths;
	public int[] frameOrder;
	public int[] cardSlot;
	public boolean[] buttonStates;
	public int mapLevel;
	public int activeTriggers;
	public int drawCount;
	public boolean hasTarget2;
	boolean escapeAllowed;
	public Image aimImage;
	public int eventCounter;
	public boolean idle;
	public int delay;
	public boolean menuLocked;
	public boolean actionDone;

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
	 * Returns speed when the map's right edge sits exactly on the screen edge, otherwise speed + 1
	 * to cover a partly visible column; with screenWidth 128 and tileWidth 16 that is 8 or 9,
	 * which fits the (speed + 1)-tile-wide buffer built in loadMap.
	 */
	public final int getColumnCount() {
		if (mapCols * tileWidth + cameraX == screenWidth) {
			return speed;
		}
		return speed + 1;
	}

	public final int getRowCount() {
		if (mapRows * tileHeight + cameraY == screenHeight) {
			return luck;
		}
		return luck + 1;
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
		byte value = mapData[gaugeX];
		gaugeX++;
		return value;
	}

	/**
	 * Resets camera, input flags, effects and images, calls resetState, then adds the player to
	 * charList and party again before parsing. It returns true whenever it finishes, and load or
	 * parse failures surface as exceptions.
	 */
	public final boolean loadMap(String name, String tile) {
		phase = 4;
		cameraY = 0;
		cameraX = 0;
		cursorY = 0;
		spriteCount = 0;
		currentLevel = 0;
		cursorImage = null;
		iconImage = null;
		// Each System.gc follows dropping image references, so memory is released before the new
		// map and the tile buffers are allocated.
		System.gc();
		escapeAllowed = true;
		effects.removeAllElements();
		colBChosen = false;
		colAChosen = false;
		dirDown = false;
		dirUp = false;
		hasPendingMenu = false;
		autoSaveEnabled = false;
		cameraY = 0;
		cameraX = 0;
		delay = 0;
		eventCounter = 0;
		mapBackground = null;
		aimImage = null;
		System.gc();
		currentMap = currentScript;
		dialogLines = null;
		clearImageCache();
		sprites = new Image[slotCount];
		System.gc();
		inputFocus = 0;
		resetState();
		charList.addElement(player);
		party.addElement(player);
		player.reset();
		// Must be zero before parsing so that the first readByte returns the column count.
		gaugeX = 0;
		mapData = resourceLoader.loadBytes(name);
		// Header: columns, rows, tile width, tile height, then the cell data.
		mapCols = readByte();
		mapRows = readByte();
		tileWidth = readByte();
		tileHeight = readByte();
		// Skips the cell block, bytesPerCell2 bytes per cell, which matches the * 2 stride in
		// getMapCell.
		gaugeX += mapCols * mapRows * bytesPerCell2;
		// Followed by the dialog table: 16-bit id, length and text of each entry.
		byte count = readByte();
		dialogLines = new String[count];
		dialogIds = new int[count];
		int index = 0;
		for (int i = 0; i < count; i++) {
			// Java evaluates the high byte first; masking the low byte with 255 stops sign
			// extension, so bytes 0x01 and 0xF0 give 496.
			int id = (readByte() << 8 | readByte() & 255);
			byte nameLen = readByte();
			dialogIds[index] = id;
			// Decodes nameLen bytes with the platform default encoding, then skips past them.
			String name2 = new String(mapData, gaugeX, nameLen);
			gaugeX += nameLen;
			dialogLines[index] = name2;
			index++;
		}
		// Reloading is skipped only when loadedMapName equals the requested tileset name.
		if (loadedMapName == null) {
			loadTileset(tile);
		} else if (loadedMapName.compareTo(tile) != 0) {
			loadTileset(tile);
		}
		// Needs the nonzero tile sizes read above. The off-screen images are one tile wider and
		// taller than the screen in tiles, and iconImage is one row of the same width.
		speed = screenWidth / tileWidth;
		luck = screenHeight / tileHeight;
		cursorImage = Image.createImage((speed + 1) * tileWidth,
			(luck + 1) * tileHeight);
		iconImage = Image.createImage((speed + 1) * tileWidth, tileHeight);
		cursorLeft = 0;
		cursorTop = 0;
		phase = 3;
		// When variable R1 equals 2, createSprite is called with 1 and the player's tile column
		// and row; R2 does the same with 2.
		if (getVarValue("R1") == 2) {
			createSprite(1, 7, player.x / tileWidth, player.y
				/ tileHeight, true, true, null, null);
		}
		if (getVarValue("R2") == 2) {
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
		for (int i = 0; i < dialogIds.length; i++)
			if (tile == dialogIds[i] && dialogLines[i] != null)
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
		if (busy2) {
			return;
		}
		switch (screenState) {
			// Map screen; all keys are ignored while hasPendingMenu is set.
			case 11: {
				if (hasPendingMenu) {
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
						bagMenu.items = images;
						bagMenu.close();
						bagMenu.init();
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
						// player's facing, busy is set for the listed names, and the sprite's
						// label script runs; phase then returns to 3.
						if (phase == 5 && !blocked && findSpriteById(focusIndex) != null
							&& battleMenu2 == null && findSpriteById(focusIndex).hp > 0) {
							if (findSpriteById(focusIndex).moving)
								findSpriteById(focusIndex).setDirection(player.facing);
							if (findSpriteById(focusIndex).label != null) {
								if (findSpriteById(focusIndex).name.equals("炎博士"))
									busy = true;
								if (findSpriteById(focusIndex).name.equals("莫加"))
									busy = true;
								if (findSpriteById(focusIndex).name.equals("火星狗"))
									busy = true;
								if (findSpriteById(focusIndex).name.equals("火星人"))
									busy = true;
								if (findSpriteById(focusIndex).name.equals("士兵1"))
									busy = true;
								if (findSpriteById(focusIndex).name.equals("士兵2"))
									busy = true;
								if (findSpriteById(focusIndex).name.equals("士兵3"))
									busy = true;
								runScript(resourceLoader, findSpriteById(focusIndex).label);
							}
							phase = 3;
						}
						if (hasTarget2 && idle) {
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
									for (int m = k; m < drawCount - 1; m++) {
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
						colBChosen = true;
						break;
					case -3:
					case KEY_NUM1:
						dirUp = true;
						colAChosen = true;
						break;
					case -2:
					case KEY_NUM7:
						dirDown = true;
						colAChosen = true;
						break;
					case -1:
					case KEY_NUM3:
						dirUp = true;
						colBChosen = true;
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
				if (facingLeft) {
					dialogTimer2 = 0;
					return;
				}
				// This local flag shadows the field of the same name and records only the confirm
				// path, on which busy2 is left set for enterState(52).
				boolean blocked = false;
				busy2 = true;
				moveCursor(allies, keyCode);
				if (activeUnit != -1 && battleMenu2 != null) {
					switch (keyCode) {
						case -7:
							clearSelection(menuLocked);
							// Cancel clears the chosen target and shows the battle menu again.
							battleMenu2.visible = true;
							menuOpen = true;
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							busy2 = true;
							blocked = true;
							allies[activeUnit].hasMarker = false;
							battleMenu2 = null;
							System.gc();
							menuOpen = true;
							enterState(52);
							break;
						default:
							break;
					}
				}
				if (blocked) {
					return;
				}
				if (battleMenu2 != null && battleMenu2.visible) {
					battleMenu2.handleKey(keyCode);
				}
				busy2 = false;
				return;
			}
			case 20: {
				commandMenu.handleKey(keyCode);
				// Up and down take the highlighted slot from commandMenu, while left and right
				// call rotateSlot instead.
				if (keyCode == -1 || keyCode == KEY_NUM2
					|| keyCode == -2 || keyCode == KEY_NUM8
					|| keyCode == -3 || keyCode == KEY_NUM4
					|| keyCode == -4 || keyCode == KEY_NUM6) {
					cursor = 0;
					if (keyCode != -3 && keyCode != KEY_NUM4) {
						if (keyCode != -4 && keyCode != KEY_NUM6) {
							score = commandMenu.getSelectedIndex();
						} else {
							rotateSlot(1);
						}
					} else {
						rotateSlot(-1);
					}

					byte infoIdx = getPartyMember(lastAction).kind;
					// The slot holds a skill id; ids outside itemCounts leave no info panel.
					byte s = skillLevels[infoIdx][score];
					if (s >= 0 && s < itemCounts.length) {
						if (infoMenu != null) {
							infoMenu = null;
						}
						int extraRequirement = readItemTable(s, 4);
						String message = itemNames[s] + "：" + arValues[s] + "\n"
								+ "等级要求：" + extraRequirement + "\n";

						int result = 1;
						String message2;
						// resultCode is -1 when the member's experience meets the requirement read
						// from column 4, otherwise 1; for example a requirement of 5 with
						// experience 7 gives -1 and the success text.
						if (expValues[infoIdx] >= extraRequirement) {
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
						commandMenu.refresh();
						dirty = true;
					} else {
						infoMenu = null;
					}
					refreshCommandImages(lastAction);
				}
				// Cycles to the next party member, wrapping to 0 after the last one.
				if (keyCode == -6) {
					infoMenu = null;
					lastAction++;
					if (lastAction >= party.size()) {
						lastAction = 0;
					}
					refreshCommandImages(lastAction);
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
					lastAction = 0;
					System.gc();
					screenState = 16;
					bagMenu.close();
					return;
				}
				break;
			}
			// -7 closes cacheC and moves on to state 23, and every key triggers a repaint.
			case 22: {
				cacheA.handleKey(keyCode);
				if (keyCode == -7) {
					cacheC.close();
					if (cacheA != null) {
						cacheA = null;
					}
					screenState = 23;
				}
				repaint();
				return;
			}
			case 23: {
				cacheC.handleKey(keyCode);
				// Returns to returnState and reopens whichever menu that state owns.
				if (keyCode == -7) {
					if (cacheC != null) {
						cacheC = null;
					}
					buttonImages[1] = null;
					numberImage = null;
					System.gc();
					screenState = returnState;
					if (screenState == 19) {
						battleMenu2.close();
						menuOpen = true;
					}
					if (screenState == 16) {
						bagMenu.close();
					}
					return;
				}
				// The pound key rebuilds the list from collectAvailableItems.
				if (keyCode == KEY_POUND) {
					cacheC.items = collectAvailableItems();
					return;
				}
				break;
			}
			case 32: {
				skillMenu.handleKey(keyCode);
				Enemy[] list = allies;
				// With a target chosen, cancel clears it and shows the skill list again; otherwise
				// it goes back to the battle menu.
				if (keyCode == -7) {
					if (activeUnit != -1) {
						clearSelection(menuLocked);
						skillMenu.visible = true;
						actionDone = false;
						menuLocked = false;
						screenState = 32;
					} else {
						skillMenu = null;
						battleMenu2.close();
						menuOpen = true;
						screenState = 19;
					}
					System.gc();
				} else if (isSelectKey(keyCode)
						&& inventory[activeUnits[activeAllyOrder[0]].kind][skillMenu.getSelectedIndex()] >= 0) {
					effectId = inventory[activeUnits[activeAllyOrder[0]].kind][skillMenu.getSelectedIndex()];
					if (currentMp[activeUnits[activeAllyOrder[0]].kind] < readTableY(
							effectId, 2)) {
						showMessage("法力不足，无法使用此武术！", 1000);
						phase = 3;
						skillMenu.close();
						screenState = 32;
					} else {
						busy2 = true;
						if (activeUnit == -1) {
							// Pick the first living target and mark it (or the whole side for area skills).
							boolean tmpBool = true;
							int pos = 0;
							// Wraps around the list until it finds a unit that is not dead, so the
							// list needs at least one living unit. effectId 0 or 1 switches the
							// list to activeUnits.
							while (tmpBool) {
								if (effectId <= 1) {
									list = activeUnits;
									menuLocked = true;
									activeUnits[activeAllyOrder[0]].hasMarker = false;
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
							repaintNow();
							busy2 = false;
							return;
						}
					}
				}
				// menuLocked keeps the cursor on activeUnits after a skill with id 0 or 1 has
				// chosen that side.
				if (menuLocked) {
					list = activeUnits;
				}
				if (!actionDone) {
					moveCursor(list, keyCode);
				}
				// The second confirm clears the markers, starts state 58, loads the effect images
				// and deducts the cost, so 30 MP with cost 8 leaves 22.
				if (activeUnit != -1 && isSelectKey(keyCode)) {
					busy2 = true;
					for (int i = 0; i < list.length; i++) {
						list[i].hasMarker = false;
					}
					menuOpen = true;
					screenState = 19;
					enterState(58);
					loadEffectImages(effectId, menuLocked);
					currentMp[activeUnits[activeAllyOrder[0]].kind] -= readTableY(
							effectId, 2);
					skillMenu = null;
					battleMenu2 = null;
					System.gc();
					busy2 = false;
					return;
				}
				break;
			}
			// Skill view outside battle: -6 moves to the next member and rebuilds the list, -7
			// returns to the bag, and confirm shows the description of the selected skill.
			case 37: {
				skillMenu.handleKey(keyCode);
				if (keyCode == -6) {
					lastAction++;
					if (lastAction >= party.size()) {
						lastAction = 0;
					}
					openSkillMenu(lastAction, 0);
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
				if (skillMenu.visible && (keyCode == -5 || keyCode == KEY_NUM5)) {
					showMessage(actionMessages[inventory[((Enemy) party
							.elementAt(lastAction)).kind][skillMenu
							.getSelectedIndex()]], 0);
					return;
				}
				break;
			}
			case 38: {
				confirmMenu.handleKey(keyCode);
				return;
			}
			case 75: {
				itemDetailMenu.handleKey(keyCode);
				if (keyCode == -7) {
					itemDetailMenu = null;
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
				slotMenu.handleKey(keyCode);
				menuChoice = slotMenu.getSelectedIndex();
				switch (keyCode) {
					case -7:
						screenState = 101;
						break;
					case -6:
					case -5:
					case KEY_NUM5:
						// Choice 1 works only when canUseOption is set, and choices 2 and 3 index
						// helpTexts from 0 and open the help screen in state 102.
						switch (menuChoice) {
							case 0:
								resetGame(false);
								break;
							case 1:
								if (canUseOption) {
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
		colBChosen = false;
		colAChosen = false;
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
			if (skillLevels[kind][i] >= 0 && skillLevels[kind][i] < itemCounts.length) {
				commandMenu.items[i] = buttonImages[2][skillLevels[kind][i]];
			} else {
				commandMenu.items[i] = null;
			}
		}
	}

	/**
	 * Clamps start to at least -1 and end to at most itemCounts.length, then steps toward end by
	 * incrAt3 and returns true on the first placeItem success. Start 0, end 10 and step 2 try 0,
	 * 2, 4, 6 and 8, while start 8, end 2 and step 3 try 8 and 5. Equal bounds try nothing and
	 * return false, and the step must be positive for the loop to end.
	 */
	private boolean scanSkills(int id, int extra, int startAt3, int endBefore2,
			int incrAt3) {
		if (startAt3 < -1) {
			startAt3 = -1;
		}
		if (endBefore2 > itemCounts.length) {
			endBefore2 = itemCounts.length;
		}
		int totalsplit2 = 1;
		if (startAt3 > endBefore2) {
			totalsplit2 = -1;
		}
		int totalsplit = totalsplit2;

		if (totalsplit > 0) {
			for (int i = startAt3; i < endBefore2; i += incrAt3) {
				if (placeItem(id, extra, i)) {
					return true;
				}
			}
		} else if (totalsplit < 0) {
			for (int i = startAt3; i > endBefore2; i -= incrAt3) {
				if (placeItem(id, extra, i)) {
					return true;
				}
			}
		}
		return false;
	}
}
