import com.kimjunco.j2me.ConvKeyCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ConvKeyCanvas implements Runnable {
	public static int stage = 0;
	public static int counter;

	public static Monster[] monsters;
	private static byte screenState;
	private static int animFrame;
	// state that was active before the last changeState call
	private static byte pendingDelay;
	private Image[] icons;
	private String[] logoFileNames = { "logo_SP.png", "logo_CP.png" };
	private static int menuCursor2 = 0;

	private int heldKeys;
	private int itemIndex;

	private int keyReleased;
	private boolean confirmReady = false;

	private static boolean levelCleared2;
	private static boolean levelAborted;
	private int loadState;
	private boolean aboutShown;
	private static boolean buildPanelOpen;
	private static boolean editMode;

	private int difficultyLevel = 1;
	private int gradeFrame;
	private int choiceIndex;
	private boolean active;

	static byte[] unlockFlags = new byte[35];
	private boolean limitFrameRate;
	private boolean flagOne;
	private Image imageOne;
	private Image fadeImage;
	private Image background;
	private Image[] characterImages;
	private int screenWidth;
	private Image enemyImage;
	private Image bulletImage;
	private int screenHeight;
	private int[] laneYs;
	private int baseY;

	/**
	 * Never returns; each pass repaints one frame.
	 */
	public final void run() {
		long startTime;
		Thread.yield();

		do {
			Thread.yield();
			startTime = System.currentTimeMillis();
			this.serviceRepaints();
			this.repai_m();
			if (this.limitFrameRate) {
				long elapsed;
				// wait out the rest of the frame time
				do {
					// The wait ends after LevelData.timeLimit ms, or at once if elapsed is zero or
					// negative, so a clock stepping back cannot stall this thread.
					Thread.yield();
				} while ((elapsed = System.currentTimeMillis() - startTime) < LevelData.timeLimit
						&& elapsed > 0L);
			}
		} while (true);
	}

	/**
	 * Resets all per-screen cursors, flags and key state, then does the setup for the new state.
	 * Any exception is printed and not rethrown.
	 */
	private void changeState(byte state) {
		try {
			this.choiceIndex = 0;
			this.gradeFrame = 0;
			GameCanvas.menuCursor2 = 0;
			GameCanvas.buildPanelOpen = false;
			GameCanvas.editMode = false;
			this.difficultyLevel = 1;
			this.confirmReady = false;
			this.active = false;
			GameCanvas.animFrame = 0;
			// Must run before screenState is overwritten, or the previous state is lost.
			GameCanvas.pendingDelay = GameCanvas.screenState;
			GameCanvas.screenState = state;
			this.itemIndex = 0;
			this.heldKeys = this.keyReleased = 0;
			switch (GameCanvas.screenState) {
			case 0: {
				// The array is allocated once, but the logos are reloaded on every entry to state
				// 0.
				if (this.icons == null) {
					this.icons = new Image[this.logoFileNames.length];
				}
				for (int i = 0; i < this.logoFileNames.length; ++i) {
					this.icons[i] = ResourceCache.loadImage("/" + this.logoFileNames[i]);
				}

				return;
			}
			case 1: {
				return;
			}
			case 2: {
				return;
			}
			case 3: {
				GameCanvas.levelCleared2 = false;
				GameCanvas.levelAborted = false;
				// Music starts only once aboutShown is set.
				if (this.aboutShown) {
					this.playMusic("menu", true, 1);

					return;
				}

				break;
			}
			case 5: {
				return;
			}
			case 6: {
				return;
			}
			case 7: {
				return;
			}
			case 9: {
				return;
			}
			case 12: {
				this.initLevel();

				return;
			}
			case 13: {
				this.clearWaveState();

				return;
			}
			case 14: {
				// Only a zero loadState clears all unlock flags and restarts from stage 0; any
				// other value leaves the switch without calling initLevel.
				if (this.loadState != 0) {
					break;
				}

				for (int i = 0; i < GameCanvas.unlockFlags.length; ++i) {
					GameCanvas.unlockFlags[i] = 0;
				}

				GameCanvas.stage = 0;
				this.initLevel();

				return;
			}
			case 15: {
				return;
			}
			case 16: {
				return;
			}
			case 21: {
				this.screenWidth = 320;
				this.screenHeight = 240;
				if (this.screenWidth == 128) {
					this.flagOne = true;

					try {
						this.characterImages = new Image[6];
						this.imageOne = Image.createImage("/logo/gameLogo.png");
						this.characterImages[2] = Image.createImage("/logo/logo2.png");
						this.characterImages[4] = Image.createImage("/logo/logo4.png");
					} catch (Exception e) {
						break;
					}
				} else {
					try {
						this.imageOne = Image.createImage("/logo/gameLogo.png");
						if (this.screenWidth == 240) {
							this.background = Image.createImage("/logo/d_bg.png");
							this.fadeImage = Image.createImage("/logo/d_soundAsk.png");
						} else if (this.screenWidth == 320) {
							this.background = Image.createImage("/logo/d_bg.png");
							this.fadeImage = Image.createImage("/logo/d_soundAsk.png");
						} else {
							this.background = Image.createImage("/logo/z_bg.png");
							this.fadeImage = Image.createImage("/logo/z_soundAsk.png");
						}

						this.characterImages = new Image[6];
						for (int i = 0; i < 6; ++i) {
							this.characterImages[i] = Image.createImage("/logo/logo" + i + ".png");
						}

						this.enemyImage = Image.createImage("/logo/logo51.png");
						this.bulletImage = Image.createImage("/logo/logo52.png");
					} catch (Exception e) {
						System.out.println("there is a error when init");
					}

					// With width 320 and height 240: spacing 70, lanes at 88, 160 and 230, baseY
					// 40. laneYs needs at least three entries here.
					int spacing = this.screenWidth == 320 ? 70 : 53;
					this.laneYs[0] = this.screenWidth / 2 - (spacing + 2);
					this.laneYs[1] = this.screenWidth / 2;
					this.laneYs[2] = this.screenWidth / 2 + spacing;
					this.baseY = this.screenHeight / 2 - 80;
				}

				return;
			}
			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
