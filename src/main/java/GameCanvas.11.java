import com.kimjunco.j2me.ConvKeyCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ConvKeyCanvas implements Runnable {

	public static Monster[] monsters;

	private int[] routeX;
	private int[] routeY;

	public static boolean enabled = true;

	public static int counter = 0;

	public static int stage;

	private static Vector towers;

	private Tower battleMap;

	private byte menuChoice;

	private byte buildType = 1;

	public static int pendingEvents;

	public static int gold = 3500;

	private static int cursorX;
	private static int cursorY;

	private static boolean collectPending;

	private static byte screenState;

	private static int attackInterval;

	private static byte animFrame;

	private Image[] icons;
	private String[] logoFileNames = { "logo_SP.png", "logo_CP.png" };

	private int frameDelay = 10;

	private boolean inPauseMenu;

	private byte cost = 5;

	private int pathLevel;

	private static int menuCursor3 = 0;

	private SpriteData[] bulletSprites = new SpriteData[3];

	private Animator gateAnims[] = new Animator[3];

	private SpriteData blastAnim;

	private Animator blastSprite;

	private SpriteData fireSprite;

	private Animator fireAnim;

	private static boolean bossMode;

	private int gateX[] = new int[3];
	private int gateY[] = new int[3];

	private Animator cursorSprite;

	static Font font;

	private int heldKeys;

	private int itemIndex;

	private int keyReleased;

	private boolean canAdvance = false;

	public static int selectedSlot = 0;

	public static int levelCounts[] = new int[7];

	public static int batchStart = 0;

	public static Graphics screenGraphics;

	public static int offsetX;
	public static int offsetY;

	private static int cursorTileX;
	private static int cursorTileY;

	public static int score = 0;

	public static int bestScore = 0;

	public static Image[] iconImages = new Image[3];

	private static boolean editMode;

	private int selectedIndex;

	private static boolean cancelFlag;

	private static boolean altLayout = true;

	private static boolean blockedFlag = false;

	public static int enemiesAlive;

	public static int deadCount;

	private static boolean musicMuted = false;

	private int tempGridX;

	private int tempGridY;

	private int totalExp;

	static byte[] unlockFlags = new byte[35];

	/**
	 * Runs once per frame for every tower. In one pass it draws the tower, picks targets, moves
	 * its projectile, and applies any pending sell or upgrade request for the tower under the
	 * cursor. lockTimer and cost are overwritten here with the tower's screen position, which is
	 * offsetX/offsetY plus pixelX/pixelY.
	 */
	private void drawTowers(Graphics g) {
		int i;
		for (i = 0; i < towers.size(); i++) {
			if ((Tower) towers.elementAt(i) != null) {

				((Tower) towers.elementAt(i)).lockTimer = offsetX
						+ ((Tower) towers.elementAt(i)).pixelX;
				((Tower) towers.elementAt(i)).cost = offsetY
						+ ((Tower) towers.elementAt(i)).pixelY;

				int[] temp = new int[4];
				temp[0] = ((Tower) towers.elementAt(i)).lockTimer
						- ((Tower) towers.elementAt(i)).size;
				temp[1] = ((Tower) towers.elementAt(i)).lockTimer
						+ ((Tower) towers.elementAt(i)).size;
				temp[2] = ((Tower) towers.elementAt(i)).cost
						- ((Tower) towers.elementAt(i)).size;
				temp[3] = ((Tower) towers.elementAt(i)).cost
						+ ((Tower) towers.elementAt(i)).size;

				// This is the attack box in screen coordinates, the screen position plus or minus
				// range on each axis. The scan below tests monster gridX/gridY against it.
				int[] intervals = new int[4];
				intervals[0] = ((Tower) towers.elementAt(i)).lockTimer
						- ((Tower) towers.elementAt(i)).range;
				intervals[1] = ((Tower) towers.elementAt(i)).lockTimer
						+ ((Tower) towers.elementAt(i)).range;
				intervals[2] = ((Tower) towers.elementAt(i)).cost
						- ((Tower) towers.elementAt(i)).range;
				intervals[3] = ((Tower) towers.elementAt(i)).cost
						+ ((Tower) towers.elementAt(i)).range;

				((Tower) towers.elementAt(i)).intervals = intervals;

				// The base sprite is still drawn when up to 100 px off the left or top edge, so
				// large sprites don't pop out of view. The other layers below need a strictly
				// positive position.
				if (((Tower) towers.elementAt(i)).lockTimer > -100
						&& ((Tower) towers.elementAt(i)).lockTimer < 320
						&& ((Tower) towers.elementAt(i)).cost > -100
						&& ((Tower) towers.elementAt(i)).cost < 192) {
					((Tower) towers.elementAt(i)).sprites.paint(g,
							(((Tower) towers.elementAt(i)).lockTimer + 16),
							(((Tower) towers.elementAt(i)).cost + 16), false,
							false,
							((Tower) towers.elementAt(i)).animation.state[0]);
				}

				((Tower) towers.elementAt(i)).animation.advance(
						((Tower) towers.elementAt(i)).sprites, 1, false);

				if (((Tower) towers.elementAt(i)).animation.state[4] == 1) {
					((Tower) towers.elementAt(i)).animation.setSequence(0,
							((Tower) towers.elementAt(i)).sprites);
				}

				if (((Tower) towers.elementAt(i)).lockTimer > 0
						&& ((Tower) towers.elementAt(i)).lockTimer < 320
						&& ((Tower) towers.elementAt(i)).cost > 0
						&& ((Tower) towers.elementAt(i)).cost < 192) {
					((Tower) towers.elementAt(i)).upgradeSprites.paint(
							g,
							(((Tower) towers.elementAt(i)).lockTimer + 16),
							(((Tower) towers.elementAt(i)).cost + 16), false,
							false,
							((Tower) towers.elementAt(i)).upgradeAnimation.state[0]);
				}

				// The shot counter only advances while no attack effect is playing, which is what
				// paces attackFrequency.
				if (!((Tower) towers.elementAt(i)).isDead) {
					((Tower) towers.elementAt(i)).delay++;
				}

				((Tower) towers.elementAt(i)).isFiring = ((Tower) towers
						.elementAt(i)).tryUpgrade();

				if (selectedSlot == 0) {
					// While sleepFlag is 1 and selectedSlot is 0, towers fire at half their
					// maximum interval. attackFrequency is used as a modulus below, so it must
					// never be 0.
					if (LevelData.sleepFlag == 1) {
						((Tower) towers.elementAt(i)).attackFrequency = ((Tower) towers
								.elementAt(i)).attackFrequencyMax / 2;
					} else {
						((Tower) towers.elementAt(i)).attackFrequency = ((Tower) towers
								.elementAt(i)).attackFrequencyMax;
					}
				}

				// Leaving this block early (all target slots taken) keeps the target count.
				scan: {
					if (((Tower) towers.elementAt(i)).delay
							% ((Tower) towers.elementAt(i)).attackFrequency == 0) {
						// Only monsters from batchStart up to enemiesAlive are candidates.
						for (int target = batchStart; target < enemiesAlive; target++) {
							if (monsters[target] != null) {

								// Dead monsters, those outside the attack box, visible ones, and
								// any within 16 px of the world origin are skipped. If such a
								// monster was held as a target, its slot is released and level
								// drops by one, never below 0.
								if (monsters[target].maxHp <= 0
										|| monsters[target].gridX <= ((Tower) towers.elementAt(i)).intervals[0]
										|| monsters[target].gridX >= ((Tower) towers.elementAt(i)).intervals[1]
										|| monsters[target].gridY <= ((Tower) towers.elementAt(i)).intervals[2]
										|| monsters[target].gridY >= ((Tower) towers.elementAt(i)).intervals[3]
										|| monsters[target].visible
										|| monsters[target].worldX <= 16
										|| monsters[target].worldY <= 16) {

									for (int j = 0; j < ((Tower) towers.elementAt(i)).maxDamage; j++) {
										if (((Tower) towers.elementAt(i)).targets[j] == target) {
											int current = ((Tower) towers.elementAt(i)).level;
											((Tower) towers.elementAt(i)).level = current - 1 > 0 ? current - 1 : 0;
											((Tower) towers.elementAt(i)).targets[j] = -1;
										}
									}

									continue;
								}

								// From here on the monster is a valid target. The tower enters its
								// effect state, and its projectile is aimed at the monster's tile.
								Monster monsterNow = monsters[target];

								CMidlet.gameScreen.playMusic("battle", true, 1);
								((Tower) towers.elementAt(i)).isDead = true;

								switch (((Tower) towers.elementAt(i)).type) {
								case 1:
									((Tower) towers.elementAt(i)).label = null;
									break;

								case 2:
									((Tower) towers.elementAt(i)).label = null;

									break;
								case 3:
									((Tower) towers.elementAt(i)).label = "/a/yanwu.dat";
									break;
								case 4:
									((Tower) towers.elementAt(i)).label = null;
									break;

								default:
									break;
								}
								// Only types with a label get an area effect, which is loaded from
								// the resource cache.
								if (((Tower) towers.elementAt(i)).label != null) {
									((Tower) towers.elementAt(i)).effectSprites = ResourceCache.loadAnimation(((Tower) towers.elementAt(i)).label);
									((Tower) towers.elementAt(i)).effectAnimation = new Animator();
								}

								((Tower) towers.elementAt(i)).isSelected = true;

								((Tower) towers.elementAt(i)).hitAnimation = new Animator();

								switch (((Tower) towers.elementAt(i)).type) {
								case 2:

									((Tower) towers.elementAt(i)).hitSprites = ResourceCache
											.loadAnimation("/a/huoyanxiaoguo.dat");

									((Tower) towers.elementAt(i)).hitAnimation.setSequence(1,
											((Tower) towers.elementAt(i)).hitSprites);

									break;

								case 4:
									((Tower) towers.elementAt(i)).hitSprites = ResourceCache
											.loadAnimation("/a/dianqiu.dat");

									((Tower) towers.elementAt(i)).hitAnimation.setSequence(0,
											((Tower) towers.elementAt(i)).hitSprites);
									break;
								default:
									break;
								}

								((Tower) towers.elementAt(i)).tickCount = ((Tower) towers.elementAt(i)).pixelX;
								((Tower) towers.elementAt(i)).lastTick = ((Tower) towers.elementAt(i)).pixelY;
								((Tower) towers.elementAt(i)).slotCounts[0] = ((Tower) towers
										.elementAt(i)).lockTimer;
								((Tower) towers.elementAt(i)).slotCounts[1] = ((Tower) towers
										.elementAt(i)).cost;
								((Tower) towers.elementAt(i)).slotCounts[2] = monsterNow.id;
								((Tower) towers.elementAt(i)).slotCounts[6] = monsterNow.worldX / 16;
								((Tower) towers.elementAt(i)).slotCounts[7] = monsterNow.worldY / 16;
								((Tower) towers.elementAt(i)).slotCounts[3] = ((Tower) towers
										.elementAt(i)).serialNumber;
								((Tower) towers.elementAt(i)).slotCounts[4] = 0;
								((Tower) towers.elementAt(i)).slotCounts[5] = ((Tower) towers
										.elementAt(i)).cooldownBase;

								if (((Tower) towers.elementAt(i)).level >= ((Tower) towers
										.elementAt(i)).maxDamage) {
									break scan;
								}

								((Tower) towers.elementAt(i)).targets[(((Tower) towers
										.elementAt(i)).level)] = target;
								++((Tower) towers.elementAt(i)).level;

								final int monsterIndex = ((Tower) towers.elementAt(i)).type;
								int grade = ((Tower) towers.elementAt(i)).grade;
								boolean variantA = ((Tower) towers.elementAt(i)).isVariantA;
								monsterNow.effectActive = true;

								// Grades 1 and 2, and variant A at any grade, use the basic hit
								// effect. Higher non-variant grades of types 1 and 3 use their own
								// effect file.
								switch (monsterIndex) {
								case 1:
									if (grade <= 2) {
										monsterNow.effectFileName = "jiqiangguangxiao.dat";
									} else if (variantA) {
										monsterNow.effectFileName = "jiqiangguangxiao.dat";
									} else {
										monsterNow.effectFileName = "jujihongguang.dat";
									}
									break;

								case 2:
									monsterNow.effectFileName = "huoyanxiaoguo.dat";
									break;

								case 3:
									if (grade <= 2) {
										monsterNow.effectFileName = "dabaozha.dat";
									} else if (variantA) {
										monsterNow.effectFileName = "dabaozha.dat";

									} else {
										monsterNow.effectFileName = "yuanzidan.dat";
									}
									break;

								case 4:
									monsterNow.effectFileName = "diantaxiaoguo.dat";
									break;

								default:
									break;
								}

								monsterNow.effectAnimation =
										ResourceCache.loadAnimation((new StringBuffer("/a/"))
												.append(monsterNow.effectFileName)
												.toString());

								monsterNow.effectState = new Animator();

								Monster[] allMonsters = monsters;

								((Tower) towers.elementAt(i)).attack();
							}
						}
					}

					((Tower) towers.elementAt(i)).level = 0;
				}

				// upgradeStage 1 plays the upgrade sequence forward. When it ends, a paused tower
				// clears the global sleepFlag and returns to stage 0; otherwise it moves on to
				// stage 2. Any other stage plays the sequence backwards.
				if (((Tower) towers.elementAt(i)).upgradeStage != 0
						&& ((Tower) towers.elementAt(i)).upgradeStage == 1) {
					((Tower) towers.elementAt(i)).isUpgrading = true;

					((Tower) towers.elementAt(i)).upgradeAnimation.advance(
							((Tower) towers.elementAt(i)).upgradeSprites, 1, false);

					if (((Tower) towers.elementAt(i)).upgradeAnimation.state[4] == 1) {
						if (((Tower) towers.elementAt(i)).isPaused) {
							LevelData.sleepFlag = 0;
							((Tower) towers.elementAt(i)).isPaused = false;
							((Tower) towers.elementAt(i)).upgradeAnimation
									.setSequence(0,
											((Tower) towers.elementAt(i)).upgradeSprites);
							((Tower) towers.elementAt(i)).upgradeStage = 0;
						} else {
							((Tower) towers.elementAt(i)).upgradeAnimation
									.setSequence(
											2,
											((Tower) towers.elementAt(i)).upgradeSprites);
							((Tower) towers.elementAt(i)).upgradeStage = 2;
						}
					}
				} else {
					((Tower) towers.elementAt(i)).upgradeAnimation.advance(
							((Tower) towers.elementAt(i)).upgradeSprites, -1, false);
				}

				// The grade badge is one 11x13 cell of level.png. Grade 3, for example, reads from
				// srcX 22.
				if (((Tower) towers.elementAt(i)).grade > 0) {
					int srcXC = ((Tower) towers.elementAt(i)).grade - 1;
					GameCanvas.drawClipped(g, ResourceCache
							.loadImage("/level.png"),
							11 * srcXC, 0, 11, 13, 0,
							((Tower) towers.elementAt(i)).lockTimer,
							((Tower) towers.elementAt(i)).cost + 18, 0);
				}

				// isDead stays set until the area effect has played once. A tower with no effect
				// leaves the state at once, which lets delay run again.
				if (((Tower) towers.elementAt(i)).isDead) {
					if (((Tower) towers.elementAt(i)).effectSprites != null) {
						if (((Tower) towers.elementAt(i)).lockTimer > 0
								&& ((Tower) towers.elementAt(i)).lockTimer < 320
								&& ((Tower) towers.elementAt(i)).cost > 0
								&& ((Tower) towers.elementAt(i)).cost < 192) {
							((Tower) towers.elementAt(i)).effectSprites
									.paint(g,
											((Tower) towers.elementAt(i)).lockTimer + 16,
											((Tower) towers.elementAt(i)).cost + 16,
											false,
											false,
											((Tower) towers.elementAt(i)).effectAnimation.state[0]);
						}

						((Tower) towers.elementAt(i)).effectAnimation.advance(
								((Tower) towers.elementAt(i)).effectSprites, 1,
								false);

						if (((Tower) towers.elementAt(i)).effectAnimation.state[4] == 1) {
							((Tower) towers.elementAt(i)).isDead = false;
							System.out.println("动画光效结束了");

							if (monsters[((Tower) towers.elementAt(i)).targetIndex] != null) {
								StringBuffer sb5 = new StringBuffer(
										"伤害ID是：");
								sb5.append(((Tower) towers.elementAt(i)).targetIndex);
								sb5.append(", tổn thương trị giá ");
								sb5.append(monsters[((Tower) towers
										.elementAt(i)).targetIndex].damage);
								System.out.println(sb5.toString());
								ResourceCache
										.removeAnimation(((Tower) towers.elementAt(i)).label);
							}
						}
					} else {
						((Tower) towers.elementAt(i)).isDead = false;
					}
				}

				// Only types 2 and 4 fire a moving projectile. buildCost holds its phase: 0
				// flying, 1 impact, 2 burning (type 2 only).
				if (((Tower) towers.elementAt(i)).isSelected) {
					if (((Tower) towers.elementAt(i)).type != 1
							&& ((Tower) towers.elementAt(i)).type != 3) {

						switch (((Tower) towers.elementAt(i)).buildCost) {
						case 0:

							// A hit counts once the projectile is within reloadTime pixels of the
							// target tile's origin on both axes.
							if (((Tower) towers.elementAt(i)).tickCount > ((((Tower) towers
									.elementAt(i)).slotCounts[6]) << 4)
									- ((Tower) towers.elementAt(i)).reloadTime
									&& ((Tower) towers.elementAt(i)).tickCount < ((((Tower) towers
											.elementAt(i)).slotCounts[6]) << 4)
											+ ((Tower) towers.elementAt(i)).reloadTime
									&& ((Tower) towers.elementAt(i)).lastTick < ((((Tower) towers
											.elementAt(i)).slotCounts[7]) << 4)
											+ ((Tower) towers.elementAt(i)).reloadTime
									&& ((Tower) towers.elementAt(i)).lastTick > ((((Tower) towers
											.elementAt(i)).slotCounts[7]) << 4)
											- ((Tower) towers.elementAt(i)).reloadTime) {

								System.out.println("击中了！！！！！！！！！！！！！！！！！");
								if (((Tower) towers.elementAt(i)).type == 2) {
									((Tower) towers.elementAt(i)).buildCost++;
									StringBuffer sb6 = new StringBuffer("Loại đạn :");
									sb6.append(((Tower) towers.elementAt(i)).type);
									System.out.println(sb6.toString());
									((Tower) towers.elementAt(i)).hitAnimation
											.setSequence(
													2,
													((Tower) towers.elementAt(i)).hitSprites);
								} else {

									((Tower) towers.elementAt(i)).isSelected = false;

								}
							} else
							{
								System.out.println("移动中------------------");
								// The projectile steps attackRadius px per frame on x and
								// sightRange px per frame on y, toward the target tile's origin.
								if (((Tower) towers.elementAt(i)).tickCount < (((Tower) towers
										.elementAt(i)).slotCounts[6]) << 4) {
									((Tower) towers.elementAt(i)).tickCount += ((Tower) towers
											.elementAt(i)).attackRadius;

									if (((Tower) towers.elementAt(i)).lastTick < (((Tower) towers
											.elementAt(i)).slotCounts[7]) << 4) {
										((Tower) towers.elementAt(i)).lastTick += ((Tower) towers
												.elementAt(i)).sightRange;
									} else {
										((Tower) towers.elementAt(i)).lastTick -= ((Tower) towers
												.elementAt(i)).sightRange;

									}

								} else {
									((Tower) towers.elementAt(i)).tickCount -= ((Tower) towers
											.elementAt(i)).attackRadius;
									if (((Tower) towers.elementAt(i)).lastTick < (((Tower) towers
											.elementAt(i)).slotCounts[7]) << 4) {
										((Tower) towers.elementAt(i)).lastTick += ((Tower) towers
												.elementAt(i)).sightRange;
									} else {
										((Tower) towers.elementAt(i)).lastTick -= ((Tower) towers
												.elementAt(i)).sightRange;

									}
								}

							}

							break;
						// During impact, the projectile is pinned to the centre of the target tile
						// (origin + 8). Type 2 moves to the burn phase when its hit sequence ends.
						case 1:

							((Tower) towers.elementAt(i)).tickCount = (((Tower) towers
									.elementAt(i)).slotCounts[6] << 4) + 8;
							((Tower) towers.elementAt(i)).lastTick = (((Tower) towers
									.elementAt(i)).slotCounts[7] << 4) + 8;

							if (((Tower) towers.elementAt(i)).type == 2
									&& ((Tower) towers.elementAt(i)).hitAnimation.state[4] == 1) {

								((Tower) towers.elementAt(i)).buildCost++;
								((Tower) towers.elementAt(i)).hitAnimation.setSequence(3,
										((Tower) towers.elementAt(i)).hitSprites);
							}

							break;

						case 2:

							((Tower) towers.elementAt(i)).tickCount = (((Tower) towers
									.elementAt(i)).slotCounts[6] << 4) + 8;
							((Tower) towers.elementAt(i)).lastTick = (((Tower) towers
									.elementAt(i)).slotCounts[7] << 4) + 8;

							if (((Tower) towers.elementAt(i)).type == 2) {
								int possibility = ((Tower) towers.elementAt(i)).multiplier;

								((Tower) towers.elementAt(i)).anchorX++;

								// anchorX counts frames, and anchorY counts every (1000 /
								// timeLimit)-th frame. With timeLimit 50, that is every 20 frames.
								// timeLimit must stay between 1 and 1000, or the divisor becomes
								// 0.
								if (((Tower) towers.elementAt(i)).anchorX
										% (1000 / LevelData.timeLimit) == 0) {
									((Tower) towers.elementAt(i)).anchorY++;
								}

								boolean gameFreeze = false;

								// The burn ends after multiplier steps. The counters reset and the
								// projectile goes back to idle.
								if (((Tower) towers.elementAt(i)).anchorY == possibility) {
									((Tower) towers.elementAt(i)).anchorX = 0;
									((Tower) towers.elementAt(i)).anchorY = 0;
									gameFreeze = true;
								}

								if (gameFreeze) {
									((Tower) towers.elementAt(i)).buildCost = 0;
									((Tower) towers.elementAt(i)).isSelected = false;
								}
							}

							break;

						default:
							break;
						}

						if (((Tower) towers.elementAt(i)).lockTimer > 0
								&& ((Tower) towers.elementAt(i)).lockTimer < 320
								&& ((Tower) towers.elementAt(i)).cost > 0
								&& ((Tower) towers.elementAt(i)).cost < 192) {
							((Tower) towers.elementAt(i)).hitSprites.paint(g,
									offsetX + ((Tower) towers.elementAt(i)).tickCount,
									offsetY + ((Tower) towers.elementAt(i)).lastTick,
									false, false,
									((Tower) towers.elementAt(i)).hitAnimation.state[0]);
						}

						((Tower) towers.elementAt(i)).hitAnimation.advance(
								((Tower) towers.elementAt(i)).hitSprites, -1, false);
					}
				}

				// A paused tower is pushed into upgrade stage 1 on sequence 1 on every frame that
				// it stays paused.
				if (((Tower) towers.elementAt(i)).isPaused) {
					((Tower) towers.elementAt(i)).upgradeStage = 1;
					((Tower) towers.elementAt(i)).upgradeAnimation.setSequence(1,
							((Tower) towers.elementAt(i)).upgradeSprites);
				}
			}

			// This runs for every element, so every tower is flagged paused while sleepFlag is 1
			// and selectedSlot is 0.
			if (LevelData.sleepFlag == 1 && selectedSlot == 0) {
				((Tower) towers.elementAt(i)).isPaused = true;
			}

			// cursorTileX/Y are compared with the tower's map pixel position, not its screen
			// position.
			if (cursorTileX == ((Tower) towers.elementAt(i)).pixelX
					&& cursorTileY == ((Tower) towers.elementAt(i)).pixelY) {

				selectedIndex = i;

				if (editMode) {
					towers.elementAt(i);
				} else {
					towers.elementAt(i);
				}

				// A sell only happens after the cursor sequence finishes. The tile is set back to
				// 6 and part of the price is refunded: bossHealth minus 200 when levelCounts[6] is
				// 1, otherwise half.
				if (cancelFlag) {
					if (cursorSprite.state[4] == 1) {
						TileMap.setTile(((Tower) towers.elementAt(i)).pixelX / 16,
								((Tower) towers.elementAt(i)).pixelY / 16, (byte) 6,
								false);
						towers.elementAt(i);

						if (levelCounts[6] == 1) {
							gold += LevelData.bossHealth[((Tower) towers.elementAt(i)).type - 1] - 200;
						} else {
							gold += LevelData.bossHealth[((Tower) towers.elementAt(i)).type - 1] / 2;

						}

						towers.removeElementAt(i);
						cancelFlag = false;
						blockedFlag = false;
						// Removing the element shifts the later towers down an index, so the frame
						// stops here. Towers after this one are not drawn this frame.
						return;
					}
				}

				// musicMuted is used here as a one-shot upgrade request for the tower under the
				// cursor. It is cleared below whether or not the upgrade happens.
				if (musicMuted) {

					if (altLayout == false)
						((Tower) towers.elementAt(i)).isVariantA = false;
					if (((Tower) towers.elementAt(i)).tryUpgrade()) {

						// At grade 2 the tower is rebuilt as a new grade-3 tower of the same type
						// at the same tile. placeTower appends to the Vector, so the last element
						// is the new tower. It keeps the old totalDamage minus 1500.
						if (((Tower) towers.elementAt(i)).grade == 2) {

							totalExp = ((Tower) towers.elementAt(i)).totalDamage;
							tempGridX = ((Tower) towers.elementAt(i)).pixelX;
							tempGridY = ((Tower) towers.elementAt(i)).pixelY;
							int tempTowerType = ((Tower) towers.elementAt(i)).type;
							TileMap.setTile(
									((Tower) towers.elementAt(i)).pixelX / 16,
									((Tower) towers.elementAt(i)).pixelY / 16,
									(byte) 6, false);
							towers.removeElementAt(i);

							menuChoice = (byte) tempTowerType;

							placeTower(tempGridX / 16, tempGridY / 16, true,
									false, 3, altLayout);

							((Tower) towers.elementAt(towers.size() - 1)).totalDamage = totalExp - 1500;

						} else {

							Tower upgradeTower = (Tower) towers.elementAt(i);
							upgradeTower.isFiring = upgradeTower.tryUpgrade();

							if (upgradeTower.isFiring) {
								upgradeTower.statusEffects[upgradeTower.grade] = 1;
								System.out.println(new StringBuffer(
										"Tiền ：").append(gold)
										.append("Thăng cấp cần tiền ： ")
										.append(upgradeTower.unlockLevel)
										.toString());

								// A non-variant type-1 tower reaching grade 2 costs no gold while
								// levelCounts[1] is 0.
								if (levelCounts[1] == 0
										&& upgradeTower.type == 1
										&& upgradeTower.grade == 2
										&& !upgradeTower.isVariantA) {

								} else {
									gold -= upgradeTower.unlockLevel;
								}

								upgradeTower.totalDamage -= upgradeTower.threshold;

								// Grade is capped at 6.
								if (upgradeTower.grade < 6)
									upgradeTower.grade++;

								upgradeTower.upgradeAnimation.setSequence(0,
										upgradeTower.upgradeSprites);
								upgradeTower.upgradeStage = 0;
								upgradeTower.isUpgrading = false;

								if (upgradeTower.type == 3) {
									if (!upgradeTower.isVariantA) {
										// Non-variant type-3 towers at grades 3 to 5 can hold 3
										// targets, or 5 when levelCounts[5] is 1. Grade 6 can
										// always hold 5.
										if (upgradeTower.grade > 2
												&& upgradeTower.grade < 6)
										{

											if (levelCounts[5] == 1) {
												upgradeTower.maxDamage = 5;
											} else {

												upgradeTower.maxDamage = 3;
											}

										} else if (upgradeTower.grade == 6) {
											upgradeTower.maxDamage = 5;
										}
									}
								}

								upgradeTower.refreshStats();
								System.out.println(new StringBuffer().append(upgradeTower.type).append("Thăng cấp phạm vi công kích ： ").append(upgradeTower.range).toString());

								upgradeTower.timeRemaining = 0;
								upgradeTower.isFiring = false;
							}
						}

					}

					musicMuted = false;
				}
			}

		}

	}

	/**
	 * Draws text from a horizontal strip of equal-width glyphs, ordered as in charset. align 1
	 * puts the right edge at x, align 2 centres the text on x, and anything else uses the left
	 * edge. Example: a 100 px strip with 10 glyphs gives 10 px cells. "123" with spacing 2 is then
	 * 3*10 + 2*2 = 34 px wide.
	 */
	public static void drawNumberText(final Graphics g, final Image number,
			final String charset, String text, int x, int y, int spacing,
			final int align) {
		final int cw = number.getWidth() / charset.length();
		final int ch = number.getHeight();
		if (align == 1) {
			x -= text.length() * cw + (text.length() - 1) * spacing;
		} else {
			if (align == 2) {
				x -= (text.length() * cw + (text.length() - 1) * spacing) / 2;
			}
		}

		for (int i = 0; i < text.length(); ++i) {
			// Anchor 0x14 is Graphics.TOP | Graphics.LEFT.
			ImageTransform.drawTransformed(g, number, charset.indexOf(text.charAt(i)) * cw,
					0, cw, ch, 0, x + i * cw + i * spacing, y, 0x14);
		}
	}

	/**
	 * Labels sit in the bottom corners of a 320x240 screen. Anchors 36 and 40 are BOTTOM|LEFT and
	 * BOTTOM|RIGHT.
	 */
	private static void drawSoftKeys(Graphics g, String left, String right, int reserved) {
        g.setColor(0xFFFFFF);

        if (left != null) {
            g.drawString(left, 3, 237, 36);
        }

        if (right != null) {
            g.drawString(right, 320 - 3, 237, 40);
        }
    }

	public static void fillScreen(int color) {
		GameCanvas.screenGraphics.setColor(color);
		GameCanvas.screenGraphics.fillRect(0, 0, 320, 240);
	}

	public static void drawClipped(Graphics g, Image img, int srcX, int srcY,
			int w, int h, int trans, int x, int y, int anchor) {
		// Skips regions lying wholly outside the 320x240 screen.
		if (x + w >= 0 && x <= 320 && y + h >= 0
				&& y <= 240) {
			g.drawRegion(img, srcX, srcY, w, h, trans, x, y,
					anchor);
		}
	}

	protected final void pointerPressed(int x, int y) {
		int viewX = offsetX;
		int viewY = offsetY;
		cursorX = x;
		cursorY = y;

        // Taps in the 60x60 bottom corners act as the left (-6) and right (-7) soft keys.
        if (cursorX > 0 && cursorX < 60 && cursorY > 180 && cursorY < 240) {
        	 keyPress_m(-6);
        }
        else if (cursorX > 260 && cursorX < 320 && cursorY > 180 && cursorY < 240) {
            keyPress_m(-7);
        }

		canAdvance = true;
	}

	protected final void pointerReleased(int x, int y) {

		canAdvance = false;

	}

	protected final void pointerDragged(int x, int y) {

	}

	protected final void keyPress_m(int code) {

		canAdvance = true;
		int mask;
		if ((mask = mapKeyToBit(code)) == 0) {
			return;
		}

		// heldKeys tracks keys that are down, and keyReleased has the bit cleared until release.
		// itemIndex latches every press until it is cleared elsewhere.
		heldKeys |= mask;
		keyReleased &= ~mask;
		itemIndex |= mask;

	}

	protected final void keyReleas_m(int code) {

		canAdvance = false;

		int mask;
		if ((mask = mapKeyToBit(code)) == 0) {
			return;
		}
		keyReleased |= mask;
	}

	/**
	 * Bit layout: 0-9 are digits 0-9, 10 is '*', 11 is '#', 12-16 are the game actions LEFT,
	 * RIGHT, UP, DOWN and FIRE, and 17-20 are key codes -6, -7, -10 and -11. Explicit codes are
	 * checked first, so a digit keeps its digit bit even if the device also maps it to a game
	 * action. Unmapped keys return 0 and are ignored.
	 */
	private int mapKeyToBit(int code) {
		if (code == -6) {
			return 1 << 17;
		}
		if (code == -7) {
			return 1 << 18;
		}
		if (code == -10) {
			return 1 << 19;
		}
		if (code == -11) {
			return 1 << 20;
		}

		if (code == 48) {
			return 1;
		}
		if (code == 49) {
			return 1 << 1;
		}
		if (code == 50) {
			return 1 << 2;
		}
		if (code == 51) {
			return 1 << 3;
		}
		if (code == 52) {
			return 1 << 4;
		}
		if (code == 53) {
			return 1 << 5;
		}
		if (code == 54) {
			return 1 << 6;
		}
		if (code == 55) {
			return 1 << 7;
		}
		if (code == 56) {
			return 1 << 8;
		}
		if (code == 57) {
			return 1 << 9;
		}

		if (code == 35) {
			return 1 << 11;
		}

		if (code == 42) {
			return 1 << 10;
		}
		if (getGameAction(code) == 2) {
			return 1 << 12;
		}
		if (getGameAction(code) == 5) {
			return 1 << 13;
		}
		if (getGameAction(code) == 1) {
			return 1 << 14;
		}
		if (getGameAction(code) == 6) {
			return 1 << 15;
		}
		if (getGameAction(code) == 8) {
			return 1 << 16;
		}

		return 0;
	}

	/**
	 * Folds the key mask into a direction mask rather than counting bits. LEFT or 4 gives 1, RIGHT
	 * or 6 gives 2, UP or 2 gives 4, DOWN or 8 gives 8, FIRE or 5 gives 16, and soft keys -6 and
	 * -7 give 32 and 64. LEFT held with FIRE gives 17.
	 */
	private static int countBits(final int v) {
		int count = 0;
		if ((v & 1 << 12) != 0 || (v & 1 << 4) != 0) {
			++count;
		}
		if ((v & 1 << 13) != 0 || (v & 1 << 6) != 0) {
			count += 2;
		}
		if ((v & 1 << 14) != 0 || (v & 1 << 2) != 0) {
			count += 4;
		}
		if ((v & 1 << 15) != 0 || (v & 1 << 8) != 0) {
			count += 8;
		}
		if ((v & 1 << 16) != 0 || (v & 1 << 5) != 0) {
			count += 16;
		}
		if ((v & 1 << 17) != 0) {
			count += 32;
		}
		if ((v & 1 << 18) != 0) {
			count += 64;
		}
		return count;
	}

	/**
	 * Despite the name, this releases these images from the cache.
	 */
	private static void loadImages() {
		ResourceCache.removeImage("/ji_1.png");
		ResourceCache.removeImage("/ji_2.png");
		ResourceCache.removeImage("/ui_ji1.png");
		ResourceCache.removeImage("/ui_ji2.png");
		ResourceCache.removeImage("/tianfu_2.png");
		ResourceCache.removeImage("/tianfu_1.png");
		ResourceCache.removeImage("/tianfu_1.png");
		ResourceCache.removeImage("/kuang_1.png");
		ResourceCache.removeImage("/kuang_2.png");
		ResourceCache.removeImage("/guoguanpingjia.png");
		ResourceCache.removeImage("/hero_1.png");
		ResourceCache.removeImage("/ui_tou.png");
		ResourceCache.removeImage("/guanqia_2.png");
		ResourceCache.removeImage("/pause.png");
	}

}
