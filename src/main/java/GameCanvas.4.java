/*
 * Runs menu handling and timed battle logic for a canvas game, with most stats kept in static
 * arrays indexed by a member's roleId rather than by party position. onMenuSelect works out which
 * Menu raised a selection, then changes gameState and opens the next menu. Battle commands lead
 * into startPhase, which sets battlePhase, resets phaseTimer and works out damage and movement
 * offsets in advance. updateBattle is the per-tick step: it fills gauges, queues ready actors,
 * starts enemy turns when no action phase runs, calls finishPhase when the timer is due and spawns
 * skill particles. redraw ends every tick and waits until the repaint has been serviced.
 */
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	boolean started = false;
	public String[] partyNames;
	public int selection;
	boolean ready;
	int stateTimer;
	int stateValue;
	int scrollOffset = 0;
	static Image[] slotImages = new Image[slotCount];
	static int[] slotValue = new int[slotCount];
	int layoutX;
	int layoutY;
	public static int viewHeight = 133;
	public static int viewX = 0;
	public static int viewY = 0;
	public static int viewMode = 0;
	/**
	 * Passed to equipMenu.setPositions as the x (infoColumns) and y (infoRows) of its five
	 * entries.
	 */
	static int[] infoColumns = {76, 57, 38, 78, 62};
	static int[] infoRows = {2, 22, 49, 36, 68};
	static byte[] rawData;
	static byte marginTop = 2;
	static byte lineSpacing = 10;
	static byte padding = 6;
	static final String[] menuItems = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u5377\u8f74", "\u7cfb\u7edf"};
	static final String[] sysMenuItems = {"\u97f3\u6548\uff1a", "\u632f\u52a8"};
	static final String[] msgBuyItems = {"\u597d\u7684\u6211\u638f\u94b1", "\u8fd8\u662f\u7b97\u4e86\u5427"};
	static final String[] msgStateItems = {"\u5f00", "\u5173"};
	static byte gameState;
	public static int screenWidth = 128;
	/**
	 * Passed to drawTransformed when skill 10 builds mirrored copies of its effect images.
	 */
	static int flipTransform = 8192;
	static Image numberImage;
	Image bufferImage;
	public boolean visible = true;
	Image[] sheetImages = new Image[4];
	Image[][] frameImages = new Image[3][1];
	static ResourceLoader loader;
	byte returnState;
	static int battlePhase;
	boolean attacking;
	boolean guarding;
	static boolean enemyActing;
	static boolean specialActing;
	boolean castingSkill;
	int heroAttack;
	int heroDefense;
	int enemyAttack;
	int enemyDefense;
	int heroDamage;
	int enemyDamage;
	int skillId;
	/**
	 * Holds Actor objects in party order; code maps a position to stat arrays through that Actor's
	 * roleId.
	 */
	static Vector party = new Vector();
	static Actor[] heroes;
	static Actor[] enemies;
	int phaseTimer;
	boolean timeFlowing;
	static Image[] effectImages = new Image[3];
	boolean saveMode;
	public static Random random = new Random();
	int gold = 30;
	public int selectedMember = 0;
	/**
	 * Indexed [role][kind] by cycleEquip, where -1 and itemCounts.length serve as sentinels just
	 * outside the item id range.
	 */
	static byte[][] equipment = new byte[3][5];
	static byte[] itemSlots;
	static int[] itemCounts;
	/**
	 * Column numbers passed to itemAttr to read an item's role and its slot.
	 */
	byte kindColumn = 1;
	byte slotColumn = 2;
	/**
	 * Per-role stats, three entries, indexed by roleId; for example a member whose roleId is 2
	 * always reads hp[2].
	 */
	static int[] hp = new int[3];
	static int[] maxHp = new int[3];
	static int[] mp = new int[3];
	static int[] maxMp = new int[3];
	static int[] speed = new int[3];
	static int[] gaugeMax = new int[3];
	int[] attack = new int[3];
	int[] defense = new int[3];
	Menu settingsMenu;
	Menu targetMenu;
	Menu mainMenu;
	Menu systemMenu;
	Menu innMenu;
	Menu noticeMenu;
	Menu battleMenu;
	Menu equipMenu;
	Menu itemMenu;
	Menu commandMenu;
	Menu dialogMenu;
	public static int battleCursor;
	/**
	 * FIFO queues of hero and enemy indices, with the head at index 0 and the last filled index in
	 * the matching Tail field, which is -1 when empty.
	 */
	public int[] heroQueue;
	public int[] enemyQueue;
	public int[] targetList;
	public int heroQueueTail = -1;
	public int enemyQueueTail = -1;
	public int targetEnemy = -1;
	public int targetHero = -1;
	/**
	 * Indexed by roleId, while enemyGauge is indexed by enemy position.
	 */
	public static int[] heroGauge;
	public int[] enemyGauge;
	/**
	 * Screen offsets for positions 0 to 2, shared by heroes and enemies; hero 0 moving to enemy 2
	 * gives moveDeltaX 24-(-24)=48 and moveDeltaY -12-12=-24.
	 */
	public final int[] slotOffsetX = {24, 0, -24};
	public final int[] slotOffsetY = {-12, 0, 12};
	public int enemyOriginX = Actor.enemyX;
	public int heroOriginX = Actor.heroX;
	public int heroOriginY = Actor.heroY;
	public int moveX;
	public int moveY;
	public int moveDeltaX;
	public int moveDeltaY;
	public Vector effects = new Vector();
	/**
	 * Filled only by skill 6, which sets orbitX to 0, 6, ..., 66 and pairs it with twelve orbitY
	 * points.
	 */
	int[] orbitX = new int[12];
	int[] orbitY = new int[12];
	public boolean inDialog = false;
	public String scrollText = "";
	boolean canEscape;
	/**
	 * Entry 0 is read by the sound toggle and entry 1 by the vibration toggle; 1 means on.
	 */
	public static byte[] settings = new byte[2];
	public boolean resetTarget;
	/**
	 * Indexed by roleId; updateBattle clears a flag as soon as it uses it.
	 */
	public boolean[] autoCommand;
	/**
	 * Set to the guarding hero's index; calcDamage gives that hero a defense bonus on the next
	 * enemy hit, then resets it to -1.
	 */
	public int guardingIndex;
	public boolean hitShown;
	/**
	 * Restored into gameState when the notice menu is dismissed.
	 */
	byte previousState;

	// Checks whether item id fits the role and slot and is still available, then equips it
	public final boolean canEquip(int role, int slot, int id) {
		// An item slot value of 9 matches any slot.
		if (itemCounts[id] > 0 && itemAttr(id, kindColumn) == role && (itemAttr(id, slotColumn) == slot || itemAttr(id, slotColumn) == 9)) {
			int used = 0;
			// Counts rows that already hold id in column role; with a stock of 2 and two rows
			// holding it, used is 2 and the method returns false.
			for (int i = 0; i < 3; i++) {
				if (equipment[i][role] == id) {
					used++;
				}
			}
			if (used < itemCounts[id]) {
				equipment[slot][role] = (byte) id;
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the current item's effect, searches for the next candidate in the given direction,
	 * then applies whatever ends up in the slot.
	 */
	private void cycleEquip(int direction) {
		int kind = equipMenu.getSelected();
		byte role = memberAt(selectedMember).roleId;
		byte previous = equipment[role][kind];
		applyEquipment(role, previous, kind, -1);
		if (direction > 0) {
			// Moving forward from the past-the-end sentinel wraps to -1, so the search starts
			// again at id 0.
			if (equipment[role][kind] == itemCounts.length) {
				equipment[role][kind] = -1;
			}
			selectNextEquipment(kind, role, equipment[role][kind] + 1, itemCounts.length, 1);
		} else {
			// Moving backward from -1 wraps to itemCounts.length, so the search starts at the last
			// id.
			if (equipment[role][kind] == -1) {
				equipment[role][kind] = (byte) itemCounts.length;
			}
			selectNextEquipment(kind, role, equipment[role][kind] - 1, -1, 1);
		}
		// If the search leaves the same id as before, the slot is parked on the sentinel at the
		// end of the direction travelled.
		if (previous == equipment[role][kind]) {
			if (direction > 0) {
				equipment[role][kind] = -1;
			} else {
				equipment[role][kind] = (byte) itemCounts.length;
			}
		}
		// Applies the new item even when it is a sentinel, which balances the removal done at the
		// start.
		applyEquipment(role, equipment[role][kind], kind, 1);
	}

	public final Menu createItemMenu() {
		Image[] images = getItemIcons();
		Menu menu = new Menu(images, 0, 0, 2, 4);
		menu.itemWidth = 25;
		menu.itemHeight = 25;
		// Shares the itemCounts array itself, so later count changes show up without rebuilding
		// the menu.
		menu.counts = itemCounts;
		menu.framed = false;
		return menu;
	}

	/**
	 * Decides what to do by comparing source with each Menu field by identity, so a menu set to
	 * null can no longer match.
	 */
	public final void onMenuSelect(Object source, int row, int index) {
		if (source == innMenu) {
			switch (index) {
				case 0:
					{
						innMenu = null;
						gameState = 11;
						// A stay costs 30 gold; with 20 gold, 20-30 is below zero and only the
						// message is shown.
						if (gold - 30 < 0) {
							showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 2000);
							break;
						}
						gold -= 30;
						int healed = 0;
						for (int i = 0; i < party.size(); i++) {
							byte role = ((Actor) party.elementAt(i)).roleId;
							// Heals by roleId, so party order does not matter.
							hp[role] = maxHp[role];
							showMessage("\u5168\u5458\u751f\u547d\u503c\u52a0\u6ee1\uff01", 2000);
						}
						break;
					}
				case 1:
					innMenu = null;
					gameState = 11;
					break;
				default:
					break;
			}
			return;
		}
		if (source == noticeMenu) {
			// Reopens the menu that belongs to the restored state; command menus come back only
			// while no enemy target is chosen.
			if (index == 0) {
				gameState = previousState;
				timeFlowing = true;
				noticeMenu = null;
				System.gc();
				if (inDialog) {
					if (dialogMenu != null) {
						dialogMenu.activate();
						return;
					}
				} else {
					if (gameState == 32 && targetEnemy < 0) {
						commandMenu.activate();
						return;
					}
					if (gameState == 22) {
						targetMenu.activate();
						return;
					}
					if (gameState == 23) {
						itemMenu.activate();
						return;
					}
					if (gameState == 19 && battleMenu != null && targetEnemy < 0) {
						battleMenu.activate();
						return;
					}
				}
			}
		} else {
			if (source == mainMenu) {
				switch (index) {
					case 0:
						{
							// Loads every sheet before the equip page is built; frameImages[1]
							// maps party position to role frame, so member 0 with roleId 2 gets
							// frameImages[0][2].
							sheetImages[0] = loader.loadImage("/role.i");
							frameImages[0] = splitFrames(sheetImages[0], 16, 15, -1);
							frameImages[1] = new Image[party.size()];
							frameImages[2] = splitFrames(loader.loadImage("/arm.i"), 16, 16, -1);
							for (int i = 0; i < frameImages[1].length; i++) {
								frameImages[1][i] = frameImages[0][memberAt(i).roleId];
							}
							sheetImages[1] = loader.loadImage("/mo.i");
							sheetImages[2] = loader.loadImage("/st.i");
							sheetImages[3] = loader.loadImage("/p.i");
							numberImage = loader.loadImage("/num.i");
							Image[] images = new Image[5];
							equipMenu = new Menu(images, 0, 0, 5, 1);
							equipMenu.setPositions(infoColumns, infoRows);
							equipMenu.framed = false;
							equipMenu.wrap = true;
							showEquipPage(0);
							gameState = 20;
							break;
						}
					case 1:
						{
							if (!hasItems()) {
								showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
								break;
							}
							// Releases the per-member frames before the item list loads its own
							// images.
							if (frameImages[1] != null) {
								frameImages[1] = null;
								System.gc();
							}
							openItemList();
							break;
						}
					case 2:
						frameImages[0] = splitFrames(loader.loadImage("/role.i"), 16, 15, -1);
						frameImages[1] = new Image[party.size()];
						for (int i = 0; i < frameImages[1].length; i++) {
							frameImages[1][i] = frameImages[0][memberAt(i).roleId];
						}
						openSkillList(0, 0);
						break;
					case 3:
						showMessage(scrollText, 0);
						break;
					case 4:
						// Set before opening the system menu so that its entry 0 returns to this
						// state.
						returnState = 16;
						openSystemMenu();
						break;
					default:
						break;
				}
				return;
			}
			if (source == systemMenu) {
				switch (index) {
					case 0:
						systemMenu = null;
						System.gc();
						if (mainMenu != null) {
							mainMenu.activate();
						}
						gameState = returnState;
						break;
					case 1:
						exitGame();
						systemMenu = null;
						if (mainMenu != null) {
							mainMenu = null;
						}
						break;
					case 2:
						// gameState is set to -1 before the screen opens and the save runs.
						gameState = -1;
						openScreen(1);
						saveGame(saveMode);
						break;
					case 3:
						settingsMenu = new Menu(null, sysMenuItems, 0, 0, 2, 1, 70);
						refreshSettings();
						settingsMenu.layout();
						gameState = 75;
						break;
					case 4:
						mainMenu = null;
						System.gc();
						openScreen(0);
						break;
					default:
						break;
				}
				return;
			}
			if (source == settingsMenu) {
				// Toggles sound (entry 0) and vibration (entry 1)
				switch (index) {
					case 0:
						if (settings[0] == 1) {
							setSound(false);
						} else {
							setSound(true);
						}
						refreshSettings();
						break;
					case 1:
						if (settings[1] == 1) {
							setVibration(false);
						} else {
							setVibration(true);
						}
						refreshSettings();
						break;
					default:
						break;
				}
				return;
			}
			if (source == battleMenu) {
				switch (index) {
					case 0:
						// Clears timeFlowing before the target or skill list opens.
						timeFlowing = false;
						openAttackTarget();
						break;
					case 1:
						timeFlowing = false;
						openSkillList(heroQueue[0], 1);
						break;
					case 2:
						// Records which hero guards before ending the turn, so the bonus applies
						// to the next hit on that hero.
						guardingIndex = heroQueue[0];
						endHeroTurn();
						resumeBattle();
						break;
					case 3:
						{
							if (!hasItems()) {
								showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
								battleCursor = 3;
								gameState = 19;
								break;
							}
							timeFlowing = false;
							frameImages[1] = null;
							System.gc();
							openItemList();
							break;
						}
					case 4:
						// Escape succeeds about half of the time when allowed
						if (random.nextInt() % 2 == 0 && canEscape) {
							timeFlowing = false;
							leaveBattle();
							restoreMap();
							effects.removeAllElements();
							System.gc();
							gameState = 11;
							break;
						}
						showMessage("\u64a4\u9000\u5931\u8d25\uff01", 1000);
						// A failed escape still ends the hero's turn and returns to battle state
						// 19.
						battleCursor = 3;
						endHeroTurn();
						resumeBattle();
						gameState = 19;
						break;
					default:
						break;
				}
				return;
			}
			if (source == itemMenu) {
				// Maps the selected icon to an item id through itemSlots, where -1 marks a slot
				// that has been used up.
				if (itemSlots[itemMenu.getSelected()] >= 0 && itemCounts[itemSlots[itemMenu.getSelected()]] > 0) {
					// Items whose column 1 value is 8 do nothing from this menu.
					if (itemAttr(itemSlots[itemMenu.getSelected()], 1) == 8) {
						return;
					}
					partyNames = new String[party.size()];
					for (int i = 0; i < party.size(); i++) {
						Actor member = (Actor) party.elementAt(i);
						partyNames[i] = member.name;
					}
					targetMenu = new Menu(null, partyNames, 54, 54, party.size(), 1, 63);
					targetMenu.itemHeight = 20;
					targetMenu.layout();
					gameState = 22;
					return;
				}
			} else if (source == targetMenu) {
				// Column 1 values 5, 6 and 7 restore hp, mp or both on the chosen member.
				byte item = itemSlots[itemMenu.getSelected()];
				int target = targetMenu.getSelected();
				if (item >= 0 && itemAttr(item, 1) >= 5 && itemAttr(item, 1) <= 7) {
					if (itemAttr(item, 1) == 5) {
						useItem(target, item, 0);
					} else if (itemAttr(item, 1) == 6) {
						useItem(target, item, 1);
					} else if (itemAttr(item, 1) == 7) {
						useItem(target, item, 0);
						useItem(target, item, 1);
					}
					// When the last copy is used, the slot is set to -1 and its icon removed, so
					// the check above skips it later.
					if (--itemCounts[item] <= 0) {
						itemCounts[item] = 0;
						itemSlots[itemMenu.getSelected()] = -1;
						itemMenu.icons[itemMenu.getSelected()] = null;
						itemMenu.counts = itemCounts;
					}
				}
				if (targetMenu != null) {
					targetMenu = null;
					System.gc();
				}
				// Goes back to the item list after each use so several items can be used in a row.
				itemMenu.activate();
				gameState = 23;
			}
		}
	}

	// Restores hp (kind 0) or mp (kind 1) of a party member, capped at the maximum
	public final void useItem(int memberIndex, int item, int kind) {
		// Amounts come from item columns 5 (hp) and 6 (mp); hp 80 of 100 plus 30 gives 110, which
		// is capped to 100.
		byte role = ((Actor) party.elementAt(memberIndex)).roleId;
		if (kind == 0) {
			hp[role] += itemAttr(item, 5);
			if (hp[role] > maxHp[role]) {
				hp[role] = maxHp[role];
				return;
			}
		} else {
			mp[role] += itemAttr(item, 6);
			if (mp[role] > maxMp[role]) {
				mp[role] = maxMp[role];
			}
		}
	}

	// Mode 1: damage dealt by an enemy to a hero; otherwise damage dealt by a hero
	public final void calcDamage(int mode) {
		if (mode == 1) {
			// Defense is scaled by a random 95 to 100 percent; defense 40 with a roll of 97 gives
			// 38, and guarding adds 38/4=9 for 47.
			heroDefense = defense[heroes[targetHero].roleId] * (95 + Math.abs(random.nextInt()) % 6) / 100;
			if (targetHero == guardingIndex) {
				heroDefense += heroDefense / 4;
			}
			// Against attack 60 with a roll of 100, 60-47 gives 13 damage.
			enemyAttack = enemies[enemyQueue[0]].attack * (100 + Math.abs(random.nextInt()) % 2) / 100;
			heroDamage = enemyAttack - heroDefense;
			if (heroDamage <= 0) {
				// Hits that would do zero or less still deal 10 to 19.
				heroDamage = Math.abs(random.nextInt() % 10) + 10;
			}
			// The guard bonus is used up by one enemy attack, whether or not it hit the guarding
			// hero.
			guardingIndex = -1;
			return;
		}
		if (castingSkill) {
			// A skill takes its damage from skillDamage and ignores attack and defense.
			enemyDamage = skillDamage(skillId, 3);
			return;
		}
		// Hero attack is scaled by 100 to 105 percent and enemy defense by 95 to 100 percent
		// before subtracting.
		heroAttack = attack[heroes[heroQueue[0]].roleId] * (100 + Math.abs(random.nextInt()) % 6) / 100;
		enemyDefense = enemies[targetEnemy].defense * (95 + Math.abs(random.nextInt()) % 6) / 100;
		enemyDamage = heroAttack - enemyDefense;
		if (enemyDamage <= 0) {
			enemyDamage = Math.abs(random.nextInt() % 10) + 10;
		}
	}

	/**
	 * Works out damage first, then replaces effectImages with a new array sized for this skill's
	 * animation.
	 */
	public final void loadSkillEffect(int skill, boolean isSkill) {
		if (isSkill) {
			enemyDamage = skillDamage(skill, 3);
		} else {
			calcDamage(0);
		}
		switch (skill) {
			case 0:
				effectImages = new Image[2];
				effectImages[0] = loader.loadImage("/mg01.i");
				effectImages[1] = loader.loadImage("/mg02.i");
				return;
			case 1:
				effectImages = new Image[3];
				effectImages[0] = loader.loadImage("/mg00.i");
				effectImages[1] = loader.loadImage("/mg01.i");
				effectImages[2] = loader.loadImage("/mg02.i");
				return;
			case 2:
				effectImages = new Image[1];
				effectImages[0] = loader.loadImage("/mg3.i");
				return;
			case 3:
				effectImages = new Image[2];
				effectImages[0] = loader.loadImage("/mg41.i");
				// When no skill is being cast, the image is drawn through drawTransformed into a
				// new blank image of the same size.
				if (castingSkill) {
					effectImages[1] = loader.loadImage("/mg42.i");
				} else {
					Image image = loader.loadImage("/mg42.i");
					effectImages[1] = DirectUtils.createImage(image.getWidth(), image.getHeight(), 0);
					Graphics graphics = effectImages[1].getGraphics();
					drawTransformed(graphics, image, 0, 0, 2);
					System.gc();
				}
				return;
			case 4:
				effectImages = new Image[3];
				effectImages[0] = loader.loadImage("/mg01.i");
				effectImages[1] = loadMaskedImage(loader, "/mgh2.i", null);
				effectImages[2] = loader.loadImage("/mgh2.i");
				return;
			case 5:
				effectImages = new Image[1];
				effectImages[0] = loader.loadImage("/mg6.i");
				return;
			case 6:
				effectImages = new Image[2];
				effectImages[0] = loader.loadImage("/mg7.i");
				effectImages[1] = loader.loadImage("/mg71.i");
				// Sets twelve x steps of 6 pixels to go with the twelve y points below.
				for (int i = 0; i < orbitX.length; i++) {
					orbitX[i] = 6 * i;
				}
				orbitY = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
				return;
			case 7:
				effectImages = new Image[2];
				effectImages[0] = loadMaskedImage(loader, "/mgh2.i", null);
				effectImages[1] = loader.loadImage("/mgh2.i");
				return;
			case 8:
				effectImages = new Image[2];
				effectImages[0] = loadMaskedImage(loader, "/mgh2.i", null);
				effectImages[1] = loader.loadImage("/mgh2.i");
				return;
			case 9:
				effectImages = new Image[1];
				effectImages[0] = loader.loadImage("/mg9.i");
				return;
			case 10:
				effectImages = new Image[2];
				if (castingSkill) {
					effectImages[0] = loader.loadImage("/mg81.i");
					effectImages[1] = loader.loadImage("/mg82.i");
				} else {
					// When no skill is being cast, both images are drawn into new blank images
					// through flipTransform.
					Image image = loader.loadImage("/mg81.i");
					effectImages[0] = DirectUtils.createImage(image.getWidth(), image.getHeight(), 0);
					drawTransformed(effectImages[0].getGraphics(), loader.loadImage("/mg81.i"), 0, 0, flipTransform);
					Image image1 = loader.loadImage("/mg82.i");
					effectImages[1] = DirectUtils.createImage(image1.getWidth(), image1.getHeight(), 0);
					drawTransformed(effectImages[1].getGraphics(), loader.loadImage("/mg82.i"), 0, 0, flipTransform);
				}
				return;
			case 11:
				effectImages = new Image[1];
				effectImages[0] = loader.loadImage("/mg11.i");
				return;
			case 12:
				effectImages = new Image[1];
				effectImages[0] = loader.loadImage("/mg12.i");
				break;
			default:
				break;
		}
	}

	public final void startPhase(int phase) {
		// Repaints before the phase changes, so the last frame of the old phase stays on screen.
		redraw();
		battlePhase = phase;
		phaseTimer = 0;
		timeFlowing = true;
		switch (phase) {
			case 52:
				hitShown = false;
				attacking = true;
				calcDamage(0);
				// The hero starts at its slot offset; the delta is the offset difference to the
				// target enemy's slot.
				moveX = slotOffsetX[heroQueue[0]];
				moveY = slotOffsetY[heroQueue[0]];
				moveDeltaX = slotOffsetX[heroQueue[0]] - slotOffsetX[targetEnemy];
				moveDeltaY = slotOffsetY[heroQueue[0]] - slotOffsetY[targetEnemy];
				return;
			case 53:
				guarding = true;
				beginAction();
				return;
			case 54:
				guarding = false;
				attacking = false;
				resumeBattle();
				// Clears hero action flags so the enemy turn starts from idle heroes.
				for (int i = 0; i < heroes.length; i++) {
					heroes[i].acting = false;
				}
				gameState = 19;
				enemyActing = true;
				// Enemy picks a random living hero from the target list
				targetHero = targetList[Math.abs(random.nextInt() % targetList[0]) + 1];
				calcDamage(1);
				moveX = slotOffsetX[enemyQueue[0]];
				moveY = slotOffsetY[enemyQueue[0]];
				// Here the delta runs from the acting enemy's slot to the target hero's slot.
				moveDeltaX = slotOffsetX[targetHero] - slotOffsetX[enemyQueue[0]];
				moveDeltaY = slotOffsetY[targetHero] - slotOffsetY[enemyQueue[0]];
				return;
			case 55:
				specialActing = true;
				beginAction();
				break;
			case 58:
				castingSkill = true;
				// The cast starts 5 pixels above the hero's slot position.
				moveX = heroOriginX + slotOffsetX[heroQueue[0]];
				moveY = heroOriginY - 5 + slotOffsetY[heroQueue[0]];
				moveDeltaX = slotOffsetX[heroQueue[0]] - slotOffsetX[targetEnemy];
				moveDeltaY = slotOffsetY[heroQueue[0]] - slotOffsetY[targetEnemy];
				return;
			default:
				break;
		}
	}

	public final void redraw() {
		repaint();
		serviceRepaints();
	}

	public final boolean isIdle() {
		// Any phase other than 52 to 55 or 58 counts as idle, including 51 and 57.
		if (battlePhase != 53 && battlePhase != 52 && battlePhase != 58 && battlePhase != 54 && battlePhase != 55) {
			return true;
		}
		return false;
	}

	public final void updateBattle() {
		// Fill the action gauges and queue heroes whose gauge is full
		for (int i = 0; i < heroes.length; i++) {
			Actor hero = heroes[i];
			byte role = hero.roleId;
			if (!hero.dead && heroGauge[role] < gaugeMax[role]) {
				heroGauge[role] += speed[role];
				if (heroGauge[role] >= gaugeMax[role]) {
					heroGauge[role] = gaugeMax[role];
					// Pre-increment means the first hero to become ready goes into slot 0, since
					// the tail starts at -1.
					heroQueue[++heroQueueTail] = i;
				}
			}
		}
		// An automatic command runs only while no action phase is active, and its flag is cleared
		// so it fires once.
		if (heroQueue[0] >= 0 && autoCommand[heroes[heroQueue[0]].roleId] && isIdle()) {
			autoCommand[heroes[heroQueue[0]].roleId] = false;
			heroes[heroQueue[0]].acting = true;
			autoAction();
		}
		for (int i = 0; i < enemies.length; i++) {
			Actor enemy = enemies[i];
			if (!enemy.dead && enemyGauge[i] < enemy.gaugeMax) {
				enemyGauge[i] += enemy.speed;
				if (enemyGauge[i] >= enemy.gaugeMax) {
					enemyGauge[i] = enemy.gaugeMax;
					enemyQueue[++enemyQueueTail] = i;
				}
			}
		}
		// An enemy turn starts only when one is queued and no phase is running, and any pending
		// hero target is cleared first.
		if (enemyQueueTail >= 0 && isIdle()) {
			if (this.targetEnemy != -1) {
				clearTarget(resetTarget);
			}
			startPhase(54);
		}
		// Phases end on fixed tick counts: phase 52 calls setAction at tick 5 and finishes at tick
		// 9, while phase 54 finishes at tick 12.
		phaseTimer++;
		switch (battlePhase) {
			case 51:
				finishPhase(51);
				break;
			case 52:
				if (phaseTimer == 5) {
					heroes[heroQueue[0]].setAction(0, 600);
				}
				if (phaseTimer > 8) {
					finishPhase(52);
				}
				break;
			case 53:
				if (phaseTimer == 3) {
					finishPhase(53);
				}
				break;
			case 54:
				if (phaseTimer > 11) {
					finishPhase(54);
				}
				break;
			case 55:
				if (phaseTimer == 3) {
					finishPhase(55);
				}
				break;
			case 57:
				finishPhase(57);
				break;
			default:
				break;
		}
		if (castingSkill) {
			switch (skillId) {
				case 10:
					{
						// Skill 10 adds ten particles every tick at random x from 0 to 127 and y
						// -20, then finishes after tick 15.
						if (phaseTimer > 15) {
							finishPhase(58);
							break;
						}
						int spawnX = 0;
						int spawnY = 0;
						ParticleEffect particles = new ParticleEffect(effectImages, 10);
						for (int i = 0; i < 10; i++) {
							particles.setParticle(i, Math.abs(random.nextInt() % screenWidth), -20, -15, 15, 15);
						}
						effects.addElement(particles);
						break;
					}
				case 11:
					{
						if (phaseTimer > 15) {
							finishPhase(58);
							break;
						}
						int spawnX = 0;
						int originX = this.enemyOriginX;
						int spawnY = 0;
						int target = this.targetEnemy;
						// Skill 11 adds five particles each tick around the target enemy's slot
						// until tick 16.
						ParticleEffect particles = new ParticleEffect(effectImages[0], 5);
						for (int i = 0; i < 5; i++) {
							particles.setParticle(i, originX + slotOffsetX[target] + Math.abs(random.nextInt() % 25),
									originX + slotOffsetY[target] + Math.abs(random.nextInt() % 20), 0, -10, 10);
						}
						effects.addElement(particles);
						break;
					}
				case 12:
					// Skill 12 spawns one burst of twenty particles from the caster's slot on the
					// first tick, then finishes after tick 10.
					if (phaseTimer == 1) {
						int spawnX = 0;
						ParticleEffect particles = new ParticleEffect(effectImages[0], 20);
						int originX = this.heroOriginX;
						int originY = this.heroOriginY;
						int caster = heroQueue[0];
						int spawnY = 0;
						for (int i = 0; i < 20; i++) {
							particles.setParticle(i, originX + slotOffsetX[caster], originY + slotOffsetY[caster], -1 * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);
						}
						effects.addElement(particles);
					}
					if (phaseTimer > 10) {
						finishPhase(58);
					}
					break;
				default:
					break;
			}
		}
		// Repaints every tick so gauge and particle changes show up right away.
		redraw();
	}
}
