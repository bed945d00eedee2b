import com.kimjunco.j2me.ConvKeyCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose paint pass handles one frame of input, then updates, then draws. screenState
 * selects the handler for each step.
 */
public final class GameCanvas extends ConvKeyCanvas implements Runnable {
	public static final byte STATE_SOUND_PROMPT = 1;
	public static final byte STATE_STARTUP = 2;
	public static final byte STATE_MAIN_MENU = 3;
	public static final byte STATE_HELP = 6;
	public static final byte STATE_INFO = 7;
	public static final byte STATE_EXIT_PROMPT = 8;
	public static final byte STATE_PLAYING = 9;

	public static final byte STATE_LEVEL_END = 12;
	public static final byte STATE_SAVE_SLOTS = 13;
	public static final byte STATE_AUTO_PLAY = 14;
	public static final byte STATE_NEW_GAME = 15;
	public static final byte STATE_LEVEL_SELECT = 16;
	public static final byte STATE_ACHIEVEMENTS = 17;
	public static final byte STATE_CONTINUE = 18;
	public static final byte STATE_LOADING = 19;
	private static final byte STATE_PAUSED = 20;
	private static final byte STATE_INTRO_ANIM = 21;
	public static final byte STATE_CONFIRM_EXIT = 50;
	public static final byte STATE_CONFIRM_EXIT_OVERLAY = 51;

	public static Enemy[] enemies;
	private int[] workValues;
	public static boolean autoMode = true;
	public static int stage = 0;
	public static int counter;
	private static Vector towers;
	private Tower battleMap;
	private byte subState;
	public static int pendingEvents;
	private static boolean canAdvance;
	private static byte screenState;
	private static int animFrame;
	private static byte stateBeforeLoading;
	private boolean inPauseMenu;
	private byte cost = 5;
	private int menuCursor;
	private static int menuCursor2 = 0;
	private static int[] achievementUnlocked = new int[13];
	static Font font;
	private int heldKeys;
	private int itemIndex;
	private int keyReleased;
	private boolean menuReady = false;
	public static int selectedSlot = 0;
	private static boolean levelCleared2;
	public static int roundCount = 0;
	public static Graphics screenGraphics;
	public static int offsetY;
	private static int cursorTileX;
	private static int cursorTileY;
	private int scrollX;
	private int scrollY;
	public static int attackInterval = 0;
	public static int attackIntervalBase = 0;
	public static Image[] iconImages = new Image[3];
	private int loadState;
	private boolean achievementPending;
	private int helpLineCount = 8;
	private boolean dirty = true;
	private boolean aboutShown;
	private int aboutScroll;
	private int menuLevel = 1;
	private int lastKey = 0;
	private int achievementScroll;
	private int repeatDelay = 5;
	private boolean infoShown;
	private static boolean bonusUnlocked = false;
	public static int deadCount;
	private int currentLevel;
	private int choiceIndex;
	private int columnCount;
	private int choiceCount;
	private boolean active;
	private int[] dialogLines;
	private int[][] arenaY;
	static byte[] unlockFlags = new byte[35];
	private int pageIndex;
	private int cursorRow;
	private int cursorCount;
	private boolean cursorActive;
	private int mapRow;
	private int mapColumn;
	private boolean skipReveal;
	private byte pendingNavigationState;
	private boolean audioEnabledBeforeLoading;
	private boolean flagTwo;
	private boolean flagThree;
	private boolean fadeOutRunning;
	private static Image cachedImageA;
	private static Image backgroundImage;

	/**
	 * Called once per frame: it reads the input snapshot, runs the handler for the current
	 * screenState, advances the animation, updates the game and paints.
	 */
	protected final void pai_m(Graphics screen) {
		screenGraphics = screen;
		screen.setFont(font);
		// Snapshot input before clearing it. Presses are consumed here, so each press is handled
		// in exactly one frame. Released bits are XORed out of heldKeys only after the copy, so a
		// key released this frame still counts as held for this frame.
		int pressed = this.itemIndex;
		this.itemIndex = 0;
		int held = this.heldKeys;
		this.heldKeys ^= this.keyReleased;
		this.keyReleased = 0;
		int keys = pressed;
		// Any exception in a frame is printed and dropped. The next frame runs normally, but this
		// frame's paintScreen is skipped if the throw comes before it.
		try {
			int heldCopy = held;
			int k = keys;
			switch (screenState) {
				case STATE_SOUND_PROMPT:
					if ((countBits(k) & 0x20) != 0 || (countBits(k) & 0x10) != 0) {
						this.aboutShown = true;
						this.a("menu", true, 1);
						this.changeState(STATE_STARTUP);
					} else if ((countBits(k) & 0x40) != 0) {
						this.aboutShown = false;
						this.changeState(STATE_STARTUP);
					}
					break;
				case STATE_STARTUP:
					this.updateStartup();
					break;
				case STATE_MAIN_MENU:
					// At menu level 0, the menu waits for menuReady and ignores all input on that
					// frame, including the frame where it switches to level 1.
					if (this.menuLevel == 0) {
						if (this.menuReady) {
							this.menuLevel = 1;
						}
						break;
					}
					if ((countBits(k) & 1) != 0) {
						// Up from the first entry wraps to the last, and down from the last wraps
						// to the first.
						if (menuCursor2 <= 0) {
							menuCursor2 = menuLabels.length - 1;
						} else {
							menuCursor2--;
						}
					} else if ((countBits(k) & 2) != 0) {
						if (menuCursor2 >= menuLabels.length - 1) {
							menuCursor2 = 0;
						} else {
							menuCursor2++;
						}
					} else if ((countBits(k) & 0x20) != 0 || (countBits(k) & 0x10) != 0) {
						switch (menuCursor2) {
							case 0:
								// Entries 0 and 2 differ only in aboutScroll (0 or 1). In the
								// new-game screen this value chooses between the grid and the
								// three-choice list, and it also chooses the stage formula.
								unloadMenuImages();
								this.aboutScroll = 0;
								if (autoMode) {
									this.changeState(STATE_AUTO_PLAY);
									break;
								}
								this.changeState(STATE_NEW_GAME);
								break;
							case 1:
								this.changeState(STATE_CONTINUE);
								break;
							case 2:
								unloadMenuImages();
								this.aboutScroll = 1;
								if (autoMode) {
									this.changeState(STATE_AUTO_PLAY);
									break;
								}
								this.changeState(STATE_NEW_GAME);
								break;
							case 3:
								this.changeState(STATE_CONFIRM_EXIT);
								stopMusic();
								break;
							case 4:
								// Entry 4 toggles aboutShown together with the music, so the flag
								// and the playback stay in step.
								if (this.aboutShown) {
									this.aboutShown = false;
									stopMusic();
									break;
								}
								this.aboutShown = true;
								this.a("menu", true, 1);
								break;
							case 5:
								this.changeState(STATE_ACHIEVEMENTS);
								break;
							case 6:
								unloadMenuImages();
								this.changeState(STATE_INFO);
								break;
							case 7:
								unloadMenuImages();
								this.changeState(STATE_HELP);
								break;
							case 8:
								this.changeState(STATE_EXIT_PROMPT);
								stopMusic();
								break;
						}
					}
					break;
				case STATE_HELP:
					// The page is reset to 0 when it lies past the text. For example, with
					// cursorRow 20 and helpLineCount 8, pages 0 to 2 are kept, and page 3 (24 >=
					// 20) goes back to 0. The same test runs before input too, in case cursorRow
					// has changed.
					if (this.pageIndex * this.helpLineCount >= this.cursorRow) {
						this.cursorActive = false;
						this.pageIndex = 0;
					}
					if ((countBits(k) & 1) != 0) {
						if (this.pageIndex - 1 < 0) {
							this.pageIndex = 0;
						} else {
							this.pageIndex--;
						}
					} else if ((countBits(k) & 2) != 0) {
						this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
						if (this.pageIndex * this.helpLineCount >= this.cursorRow) {
							this.cursorActive = false;
							this.pageIndex = 0;
						}
					}
					if ((countBits(k) & 0x40) != 0) {
						this.pageIndex = 0;
						this.cursorActive = false;
						this.changeState(STATE_MAIN_MENU);
					}
					break;
				case STATE_INFO:
					if (this.pageIndex * this.helpLineCount >= this.cursorRow) {
						this.cursorActive = false;
						this.pageIndex = 0;
					}
					if ((countBits(k) & 1) != 0) {
						if (this.pageIndex - 1 < 0) {
							this.pageIndex = 0;
						} else {
							this.pageIndex--;
						}
					} else if ((countBits(k) & 2) != 0) {
						this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
						if (this.pageIndex * this.helpLineCount >= this.cursorRow) {
							this.cursorActive = false;
							this.pageIndex = 0;
						}
					}
					if ((countBits(k) & 0x40) != 0) {
						this.pageIndex = 0;
						this.cursorActive = false;
						// If dirty is set, back goes to the main menu. Otherwise it resumes play,
						// with active true and cost 2.
						if (this.dirty) {
							this.changeState(STATE_MAIN_MENU);
							break;
						}
						this.changeState(STATE_PLAYING);
						this.active = true;
						this.cost = 2;
						break;
					}
					break;
				case STATE_EXIT_PROMPT:
					if ((countBits(k) & 0x20) != 0 || (countBits(k) & 0x10) != 0) {
						this.changeState(STATE_CONFIRM_EXIT_OVERLAY);
					} else if ((countBits(k) & 0x40) != 0) {
						// Both image references are dropped before going back to the state saved
						// in stateBeforeLoading. Menu music restarts only if aboutShown is set.
						cachedImageA = null;
						backgroundImage = null;
						this.changeState(stateBeforeLoading);
						if (stateBeforeLoading == STATE_PLAYING) {
							this.cost = 2;
						}
						if (this.aboutShown) {
							this.a("menu", true, 1);
						}
					}
					break;
				case STATE_PLAYING:
					if (this.active) {
						this.handleKeys(k, heldCopy);
					}
					break;
				case STATE_AUTO_PLAY:
					// Tutorial: each step waits for its own input or event, then sets its flag
					if (this.active) {
						if ((countBits(k) & 0x40) != 0) {
							autoMode = false;
							this.clearLevelState();
							this.changeState(STATE_NEW_GAME);
						}
						if (unlockFlags[0] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								// A dialogue step ends when paging moves past the text (pageIndex
								// * cursorCount >= cursorRow) or when there is only one row.
								// Resetting pageIndex to 0 leaves the next step starting at its
								// first page.
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[0] = 1;
								}
								break;
							} else {
								break;
							}
						}
						if (unlockFlags[1] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[1] = 1;
								}
								break;
							} else {
								break;
							}
						}
						if (unlockFlags[2] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[2] = 1;
								}
								break;
							} else {
								break;
							}
						}
						if (unlockFlags[3] == 0) {
							// These are written on every frame while this step waits, so any
							// change elsewhere to the interval values is overwritten until the
							// step is done.
							attackIntervalBase = 192;
							attackInterval = 320;
							if ((countBits(k) & 1) != 0 || (countBits(k) & 2) != 0 || (countBits(k) & 4) != 0 || (countBits(k) & 8) != 0) {
								this.handleKeys(k, heldCopy);
							}
							// Confirm only finishes this step when canAdvance is set. Otherwise
							// the direction keys move freely and confirm is ignored.
							if ((countBits(k) & 0x10) != 0 && canAdvance) {
								this.handleKeys(k, heldCopy);
								unlockFlags[3] = 1;
								// The cursor position is kept for step 14, which divides it by 16
								// to get a tile. For example, 48 gives tile 3.
								this.mapRow = cursorTileX;
								this.mapColumn = cursorTileY;
							}
							break;
						} else if (unlockFlags[4] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[4] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[5] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.handleKeys(k, heldCopy);
								this.cursorActive = false;
								this.pageIndex = 0;
								unlockFlags[5] = 1;
							}
							break;
						} else if (unlockFlags[6] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								for (int i = 0; i < towers.size(); i++) {
									// Each tower's pixel position divided by 16 gives its tile,
									// which is set back to 6 before the tower list is emptied.
									TileMap.setTile(((Tower) towers.elementAt(i)).pixelX / 16, ((Tower) towers.elementAt(i)).pixelY / 16, (byte) 6, false);
								}
								towers.removeAllElements();
								pendingEvents = 0;
								this.active = false;
								this.a(this.dialogLines, this.arenaY[0]);
								this.cursorActive = false;
								this.pageIndex = 0;
								unlockFlags[6] = 1;
							}
							break;
						} else if (unlockFlags[7] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									bonusUnlocked = true;
									unlockFlags[7] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[8] == 0) {
							// This test is for equality, so the step completes only on a frame
							// where deadCount is exactly 5. Steps 10, 12 and 14 work the same way
							// with 10, 15 and 20.
							if (deadCount == 5) {
								towers.removeAllElements();
								pendingEvents = 0;
								this.active = false;
								this.a(this.dialogLines, this.arenaY[1]);
								unlockFlags[8] = 1;
							}
							break;
						} else if (unlockFlags[9] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[9] = 1;
									bonusUnlocked = true;
									this.advanceStage();
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[10] == 0) {
							if (deadCount == 10) {
								towers.removeAllElements();
								pendingEvents = 0;
								this.active = false;
								this.a(this.dialogLines, this.arenaY[2]);
								unlockFlags[10] = 1;
							}
							break;
						} else if (unlockFlags[11] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[11] = 1;
									bonusUnlocked = true;
									this.advanceStage();
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[12] == 0) {
							if (deadCount == 15) {
								towers.removeAllElements();
								pendingEvents = 0;
								this.active = false;
								this.a(this.dialogLines, this.arenaY[3]);
								unlockFlags[12] = 1;
							}
							break;
						} else if (unlockFlags[13] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.cursorActive = false;
								this.pageIndex = 0;
								unlockFlags[13] = 1;
								bonusUnlocked = true;
								this.advanceStage();
							}
							break;
						} else if (unlockFlags[14] == 0) {
							if (deadCount == 20) {
								for (int i = 0; i < towers.size(); i++) {
									TileMap.setTile(((Tower) towers.elementAt(i)).pixelX / 16, ((Tower) towers.elementAt(i)).pixelY / 16, (byte) 6, false);
								}
								towers.removeAllElements();
								pendingEvents = 0;
								this.active = false;
								int tx = this.mapRow / 16;
								int ty = this.mapColumn / 16;
								// Rebuilds a single tower at the tile recorded in step 3 and marks
								// that tile as 10. This leaves exactly one tower, which steps 18
								// and 19 read as element 0.
								this.battleMap = new Tower(1, tx, ty, 0, false);
								TileMap.setTile(tx, ty, (byte) 10, true);
								towers.addElement(this.battleMap);
								unlockFlags[14] = 1;
							}
							break;
						} else if (unlockFlags[15] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[15] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[16] == 0) {
							// Unlike the other steps, raw key bits (2, 8, 128, 512) are forwarded
							// here as well as the masked ones. The step ends when pendingEvents
							// reaches exactly 3.
							if ((countBits(k) & 0x10) != 0 || (countBits(k) & 1) != 0 || (countBits(k) & 2) != 0 || (countBits(k) & 4) != 0 || (countBits(k) & 8) != 0 || (k & 2) != 0 || (k & 8) != 0 || (k & 128) != 0 || (k & 512) != 0) {
								this.handleKeys(k, heldCopy);
							}
							if (pendingEvents == 3) {
								unlockFlags[16] = 1;
							}
							break;
						} else if (unlockFlags[17] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[17] = 1;
									bonusUnlocked = true;
									this.advanceStage();
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[18] == 0) {
							if (deadCount == 23) {
								((Tower) towers.elementAt(0)).totalDamage = 1900;
								((Tower) towers.elementAt(0)).isPaused = true;
								unlockFlags[18] = 1;
							}
							break;
						} else if (unlockFlags[19] == 0) {
							// Runs every frame while this step waits, so the view and cursor keep
							// following the first tower's lockTimer and cost values.
							this.scrollX = cursorTileX = ((Tower) towers.elementAt(0)).lockTimer;
							this.scrollY = cursorTileY = ((Tower) towers.elementAt(0)).cost;
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[19] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[20] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[20] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[21] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[21] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[22] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.handleKeys(k, heldCopy);
								unlockFlags[22] = 1;
							}
							break;
						} else if (unlockFlags[23] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.handleKeys(k, heldCopy);
								unlockFlags[23] = 1;
							}
							break;
						} else if (unlockFlags[24] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[24] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[25] == 0) {
							if ((k & 1024) != 0) {
								// The flag is set before handleKeys sees the key, so the call runs
								// with sleepFlag already equal to 1.
								LevelData.sleepFlag = 1;
								this.handleKeys(k, heldCopy);
								unlockFlags[25] = 1;
							}
							break;
						} else if (unlockFlags[26] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[26] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[27] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[27] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[28] == 0) {
							if ((k & 1) != 0) {
								this.handleKeys(k, heldCopy);
								unlockFlags[28] = 1;
							}
							break;
						} else if (unlockFlags[29] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[29] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[30] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[30] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[31] == 0) {
							if ((k & 2048) != 0) {
								this.handleKeys(k, heldCopy);
								unlockFlags[31] = 1;
							}
							break;
						} else if (unlockFlags[32] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[32] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[33] == 0) {
							if ((countBits(k) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
								if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									unlockFlags[33] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (unlockFlags[34] == 0 && (countBits(k) & 0x10) != 0) {
							this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.cursorRow - 1);
							if (this.pageIndex * this.cursorCount >= this.cursorRow || this.cursorRow == 1) {
								this.cursorActive = false;
								this.pageIndex = 0;
								autoMode = false;
								// The last tutorial step marks achievement 0, clears towers and
								// their tiles, and starts a normal new game with autoMode off.
								achievementUnlocked[0] = 1;
								this.achievementPending = true;
								for (int i = 0; i < towers.size(); i++) {
									TileMap.setTile(((Tower) towers.elementAt(i)).pixelX / 16, ((Tower) towers.elementAt(i)).pixelY / 16, (byte) 6, false);
								}
								towers.removeAllElements();
								pendingEvents = 0;
								this.clearLevelState();
								this.changeState(STATE_NEW_GAME);
							}
						}
					}
					break;
				case STATE_NEW_GAME:
					if (this.active) {
						if (this.aboutScroll == 0) {
							// In grid mode, vertical moves step by columnCount and stop at the
							// edges. Horizontal moves step by one and wrap around the whole list.
							if ((countBits(k) & 4) != 0) {
								if (this.choiceIndex - this.columnCount >= 0) {
									this.choiceIndex -= this.columnCount;
								}
							} else if ((countBits(k) & 8) != 0) {
								if (this.choiceIndex + this.columnCount < this.choiceCount) {
									this.choiceIndex += this.columnCount;
								}
							} else if ((countBits(k) & 2) != 0) {
								if (this.choiceIndex + 1 < this.choiceCount) {
									this.choiceIndex++;
								} else {
									this.choiceIndex = 0;
								}
							} else if ((countBits(k) & 1) != 0) {
								if (this.choiceIndex - 1 >= 0) {
									this.choiceIndex--;
								} else {
									this.choiceIndex = this.choiceCount - 1;
								}
							}
						} else if ((countBits(k) & 2) != 0) {
							if (this.choiceIndex + 1 < 3) {
								this.choiceIndex++;
							} else {
								this.choiceIndex = 0;
							}
						} else if ((countBits(k) & 1) != 0) {
							if (this.choiceIndex - 1 >= 0) {
								this.choiceIndex--;
							} else {
								this.choiceIndex = 2;
							}
						}
						// Mode 1 allows only choices 0 to 2. The >= 3 guard drops a leftover index
						// from grid mode. For example, with choiceCount 15, choices 0 to 2 give
						// stages 16 to 18. In mode 0 the stage is choiceIndex + 1, which runs from
						// 1 to choiceCount.
						if ((countBits(k) & 0x20) != 0 || (countBits(k) & 0x10) != 0) {
							if (this.aboutScroll == 1) {
								if (this.choiceIndex >= 3) {
									break;
								}
								stage = (this.choiceCount + 1) + this.choiceIndex;
							} else {
								stage = this.choiceIndex + 1;
							}
							releaseImages3();
							this.changeState(STATE_LEVEL_SELECT);
						} else if ((countBits(k) & 0x40) != 0) {
							releaseImages3();
							this.changeState(STATE_MAIN_MENU);
						}
					}
					break;
				case STATE_LEVEL_SELECT:
					if (this.active) {
						if ((countBits(k) & 2) != 0) {
							// There are seven entries (0 to 6), wrapping at both ends. Confirm
							// stores the entry in selectedSlot. Both confirm and back call
							// loadImages before changing state.
							if (this.currentLevel + 1 < 7) {
								this.currentLevel++;
							} else {
								this.currentLevel = 0;
							}
						} else if ((countBits(k) & 1) != 0) {
							if (this.currentLevel - 1 >= 0) {
								this.currentLevel--;
							} else {
								this.currentLevel = 6;
							}
						} else if ((countBits(k) & 0x20) != 0 || (countBits(k) & 0x10) != 0) {
							selectedSlot = this.currentLevel;
							loadImages();
							this.changeState(STATE_LEVEL_END);
						} else if ((countBits(k) & 0x40) != 0) {
							loadImages();
							this.changeState(STATE_NEW_GAME);
						}
					}
					break;
				case STATE_ACHIEVEMENTS:
					// lastKey is the row inside a window of repeatDelay rows. Moving past either
					// edge scrolls instead, within 0 to achievementUnlocked.length - repeatDelay.
					// With 13 entries and 5 rows, that range is 0 to 8.
					if ((countBits(k) & 4) != 0) {
						if (this.lastKey > 0) {
							this.lastKey--;
						} else {
							if (this.achievementScroll > 0) {
								this.achievementScroll--;
							}
							this.lastKey = 0;
						}
					} else if ((countBits(k) & 8) != 0) {
						if (this.lastKey < this.repeatDelay - 1) {
							this.lastKey++;
						} else {
							if (this.achievementScroll < achievementUnlocked.length - this.repeatDelay) {
								this.achievementScroll++;
							}
							this.lastKey = this.repeatDelay - 1;
						}
					} else if ((countBits(k) & 0x10) != 0 || (countBits(k) & 0x20) != 0) {
						if (this.infoShown) {
							this.infoShown = false;
						} else {
							this.infoShown = true;
						}
					} else if ((countBits(k) & 0x40) != 0) {
						this.infoShown = false;
						// These five images are dropped from ResourceCache when leaving the
						// screen, so they are not held during the menu.
						ResourceCache.removeImage("/pause.png");
						ResourceCache.removeImage("/chengjiu_1.png");
						ResourceCache.removeImage("/chengjiu_2.png");
						ResourceCache.removeImage("/chengjiu_3.png");
						ResourceCache.removeImage("/chengjiu_4.png");
						this.changeState(STATE_MAIN_MENU);
					}
					break;
				case STATE_CONTINUE:
					this.handleLoadSaveKey(k);
					break;
				case STATE_LOADING:
					if ((countBits(k) & 0x40) != 0) {
						// Back from loading returns to pendingNavigationState and restores
						// aboutShown. For the intro animation, flagTwo is cleared and the menu
						// music is not restarted.
						this.changeState(this.pendingNavigationState);
						this.loadState = 0;
						this.aboutShown = this.audioEnabledBeforeLoading;
						this.skipReveal = false;
						if (this.pendingNavigationState != STATE_INTRO_ANIM) {
							if (this.pendingNavigationState == STATE_PLAYING) {
								this.cost = 2;
							}
							if (this.audioEnabledBeforeLoading) {
								this.a("menu", true, 1);
							}
						} else {
							this.flagTwo = false;
						}
						this.active = true;
					}
					break;
				case STATE_PAUSED:
					// Confirm leaves the game for the main menu and clears the level. Back resumes
					// play.
					if ((countBits(k) & 0x20) != 0 || (countBits(k) & 0x10) != 0) {
						this.inPauseMenu = false;
						this.cost = 1;
						this.menuCursor = 0;
						this.clearLevelState();
						this.changeState(STATE_MAIN_MENU);
					} else if ((countBits(k) & 0x40) != 0) {
						this.changeState(STATE_PLAYING);
						this.active = true;
						if (stateBeforeLoading == STATE_PLAYING) {
							this.cost = 2;
						}
					}
					break;
				case STATE_INTRO_ANIM:
					// Input is read only while fadeOutRunning is set. Both answers set flagThree
					// and stop the fade, but only confirm turns sound on and plays "sound1".
					if (this.fadeOutRunning) {
						if ((countBits(k) & 0x20) != 0 || (countBits(k) & 0x10) != 0) {
							this.aboutShown = true;
							this.flagTwo = true;
							this.flagThree = true;
							this.fadeOutRunning = false;
							this.a("sound1", false, 1);
						} else if ((countBits(k) & 0x40) != 0) {
							this.aboutShown = false;
							this.flagTwo = false;
							this.flagThree = true;
							this.fadeOutRunning = false;
						}
					}
					break;
				case STATE_CONFIRM_EXIT:
					if ((countBits(k) & 0x20) != 0 || (countBits(k) & 0x10) != 0) {
						// trialMode is cleared before quitting on confirm. In the overlay, back
						// also quits but leaves trialMode as it is.
						CMidlet.instance.trialMode = false;
						CMidlet.instance.quit();
					} else if ((countBits(k) & 0x40) != 0) {
						this.changeState(STATE_MAIN_MENU);
						cachedImageA = null;
						backgroundImage = null;
					}
					break;
				case STATE_CONFIRM_EXIT_OVERLAY:
					if ((countBits(k) & 0x20) != 0 || (countBits(k) & 0x10) != 0) {
						CMidlet.instance.trialMode = false;
						CMidlet.instance.quit();
					} else if ((countBits(k) & 0x40) != 0) {
						CMidlet.instance.quit();
					}
					break;
			}
			// animFrame stands still while the pause menu is open. This also delays the frame-30
			// switch on the level-end screen.
			if (!this.inPauseMenu) {
				animFrame = animFrame + 1;
			}
			// This second switch runs after input is handled, so game updates and timed switches
			// see any state change made this frame.
			switch (screenState) {
				case STATE_PLAYING:
					if (this.active) {
						this.updateGame();
					}
					break;
				case STATE_AUTO_PLAY:
					// In tutorial mode, the game advances only while loadState is 0.
					if (this.active && this.loadState == 0) {
						this.updateGame();
					}
					break;
				case STATE_LEVEL_END:
					// This is exact equality: the switch to play happens only on the frame where
					// animFrame reaches 30.
					if (animFrame == 30) {
						this.changeState(STATE_PLAYING);
					}
					break;
				case STATE_SAVE_SLOTS:
					if (levelCleared2) {
						// Stages 16 and 19 return to the main menu instead of going to the
						// level-end screen.
						if (stage != 16 && stage != 19) {
							this.changeState(STATE_LEVEL_END);
						} else {
							this.changeState(STATE_MAIN_MENU);
						}
					}
					break;
			}
			this.paintScreen(screen);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
