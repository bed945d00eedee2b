/*
 * Runs the whole game on one canvas. A thread started in the constructor loops forever, and each
 * paint pass through pai_m does four things in order: it takes the key bits latched since the last
 * frame, runs the input branch for screenState, advances the frame counter and per-state logic,
 * and then draws through paintScreen. changeState is the one way to switch screens: it resets
 * cursors, panels and key latches, records previousState and loads what the new screen needs. Play
 * is divided further by levelPhase, which handleKeys, updateGame and drawScreen all switch on,
 * while towers, monsters, gold, lives and wave counters sit in fields those methods share with
 * other classes. Saving from the pause menu and loading from the continue screen use one
 * RecordStore record, whose fields must be written and read in the same order.
 */
import com.kimjunco.j2me.ConvKeyCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Overrides pai_m, keyPress_m and keyReleas_m from ConvKeyCanvas and calls its repai_m from the
 * frame loop. As a Runnable, it supplies the run method the constructor's thread executes.
 */
public final class GameCanvas
  extends ConvKeyCanvas
  implements Runnable
{

	/**
	 * Monster slots for the current stage, allocated with stageWaves[stage][1] entries. Each wave
	 * appends its monsters at spawnCount, so the slots from batchStart up to enemiesAlive are the
	 * ones drawn, targeted and saved. A slot becomes null once refreshUnits has fully handled that
	 * monster's death.
	 */
	public static Monster[] monsters;
	// sort keys (screen depth) and monster indices, kept in step
	private int[] drawOrderKeys;
	private int[] drawOrderMonsters;
	/**
	 * Starts true, so the first new game goes through the tutorial. It is cleared when the
	 * tutorial ends or is skipped with the back key, and a loaded save restores it. While it is
	 * set, stage 0 and map 1 are used, and the per-second play clock waits on tutorial flags.
	 */
	public static boolean tutorialMode = true;
	public static int counter = 0;
	public static int stage;
	/**
	 * Towers in build order. Tutorial steps, selling and grade-2 rebuilds remove entries by index,
	 * so an index into this list holds only for the frame in which it was read. Its initial
	 * capacity comes from stageWaves[stage][0].
	 */
	private static Vector towers;
	/**
	 * Last tower made by placeTower or addTowers, kept so the caller can adjust it after adding it
	 * to the list.
	 */
	private Tower newTower;
	/**
	 * Tower type waiting to be built, 1 to 4, or 0 for none. placeTower and drawCursorArea read
	 * LevelData.buildCosts[menuChoice - 1], so it must be at least 1 whenever they look up a
	 * price.
	 */
	private byte menuChoice;
	/**
	 * Entry highlighted in the build panel, 1 to 4. Keys 1, 3, 7 and 9 set it, and it goes back to
	 * 1 whenever the panel closes through confirm.
	 */
	private byte buildType = 1;
	/**
	 * Tower count the tutorial waits on. The tutorial sets it back to 0 whenever it empties the
	 * tower list, and step 16 ends when it equals 3.
	 */
	public static int placedTowers;
	/**
	 * Player money. initLevel resets it to 3500 plus the achievement bonuses. A cleared wave adds
	 * 800 + 100 × waveIndex, kills add a random bounty, and building, selling and upgrading take
	 * or return gold.
	 */
	public static int gold = 3500;
	private static int pointerX;
	private static int pointerY;
	/**
	 * Whether the 2x2 footprint under the cursor can take a tower. drawCursorArea recomputes it on
	 * every frame it draws. The build panel, the hero-2 skill and the tutorial's placement step
	 * all read it.
	 */
	private static boolean canPlace;
	/**
	 * Digit strip that drawUnits uses for floating damage numbers. loadResources, initLevel and
	 * the save loader all load /n1.png into it.
	 */
	public static Image backgroundImage;
	/**
	 * Current screen: one of the STATE_ constants, or 0 for the logo screen. Only changeState
	 * assigns it, so the previous value can be recorded first.
	 */
	private static byte screenState;
	/**
	 * Frames since the last changeState. pai_m adds one per frame except while the pause menu is
	 * open. Blinking, the loading delay, banner holds and sprite cycling are all derived from it.
	 */
	private static int animFrame;
	// state that was active before the last changeState call
	private static byte previousState;
	/**
	 * The two logo images for screen 0. changeState loads them, and paintScreen drops them once
	 * the second logo has shown.
	 */
	private Image[] logoImages;
	private String[] logoFileNames = {"logo_SP.png", "logo_CP.png"};
	/**
	 * Number of equal rows in menu_6.png. The main menu draws row mainMenuCursor, or the last row
	 * as the music-off label for entry 4.
	 */
	private int frameDelay = 10;
	/**
	 * Nine main menu labels. The array length bounds mainMenuCursor, and each index matches one
	 * case of the confirm switch in pai_m, so adding or reordering entries means changing that
	 * switch too.
	 */
	private static String[] menuItems = {"Chi\u1ebfn d\u1ecbch m\u00f4 th\u1ee9c", "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i ",
			"Sinh t\u1ed3n m\u00f4 th\u1ee9c ", "gengduoyouxi ", "Thi\u1ebft l\u1eadp tr\u00f2 ch\u01a1i",
			"Th\u00e0nh t\u1ef1u", "Tr\u1ee3 gi\u00fap", "Th\u00f4ng tin", "Tho\u00e1t ra"};
	/**
	 * Set when the pause menu opens from play. While it is set, animFrame stops and drawScreen
	 * moves levelPhase to 2 on each frame.
	 */
	private boolean inPauseMenu;
	/**
	 * Sub-phase of a level: 0 wave banner, 1 running, 2 pause menu, 3 stage cleared, 4 lost, 5
	 * briefing dialogue. handleKeys, updateGame and drawScreen each switch on it. initLevel picks
	 * the opening value from tutorialMode and stageSet.
	 */
	private byte levelPhase = 5;
	/**
	 * Row highlighted in the pause menu, from 0 to iconGap - 1, or one fewer when stageSet is 1.
	 */
	private int menuCursor;
	/**
	 * Highlighted main menu entry. changeState resets it to 0 on every switch, so the menu opens
	 * on its first entry.
	 */
	private static int mainMenuCursor = 0;
	/**
	 * Exit-marker animation for each of the three gate slots, loaded from /a/chukou.dat by
	 * initGates only for gates whose x is not 0. drawGates skips null entries.
	 */
	private SpriteData[] bulletSprites = new SpriteData[3];
	/**
	 * Animator for each loaded gate animation, at the same index as bulletSprites.
	 */
	private Animator[] gateAnims = new Animator[3];
	/**
	 * Explosion used by hero 3's skill. drawScreen plays it at the cursor and drops both
	 * references when the sequence ends.
	 */
	private SpriteData bombSprite;
	private Animator bombAnimator;
	/**
	 * Hit animation for hero 1's sniper shot. It is loaded when the skill fires and released once
	 * it ends or the target has gone.
	 */
	private SpriteData blastAnim;
	private Animator blastAnimator;
	/**
	 * True from the moment the sniper skill picks a target until drawScreen finishes or abandons
	 * the shot. A second use of the skill does not restart it while it is set.
	 */
	private static boolean sniperShotPending;
	/**
	 * Pixel x of up to three gates, taken from LevelData.stageTileIds and multiplied by 16. An x
	 * of 0 marks an unused slot in every gate loop.
	 */
	private int[] gateX = new int[3];
	/**
	 * Pixel y of the same gates.
	 */
	private int[] gateY = new int[3];
	/**
	 * Half-size in pixels of the capture box checkGateHit places around each gate centre. With 20,
	 * a monster within 20 px of the centre on both axes counts as having reached the gate.
	 */
	private int cursorSpeed = 20;
	/**
	 * Build or sell effect that drawScreen plays at the cursor. loadEffects chooses the file and
	 * stores the path in dataPath.
	 */
	private SpriteData effectSprite;
	private Animator effectAnimator;
	/**
	 * Set by loadEffects and cleared when the effect finishes. handleKeys ignores every key while
	 * it is set, so no second build or sell can start during the effect.
	 */
	private boolean effectsLoaded;
	/**
	 * One entry per achievement, 1 when unlocked. Each unlocked entry adds its
	 * LevelData.achievementGold value to the starting gold, and the whole array goes into the save
	 * record.
	 */
	private static int[] achievementUnlocked = new int[13];
	/**
	 * Monsters killed over all stages. refreshUnits raises it when a death starts, and after a
	 * death finishes it checks for 100, 1000, 5000 and 10000 to unlock achievements 1 to 4.
	 */
	public static int killedTotal;
	/**
	 * Count of finished monsters whose type is 2 or higher. Achievement 5 unlocks when it equals
	 * 500.
	 */
	private int attackPower;
	/**
	 * Count of finished monsters whose type is 5 or higher. Achievement 6 unlocks when it equals
	 * 50.
	 */
	private int defensePower;
	/**
	 * Number of stage clears finished with more than 18 lives. checkAchievements tests it against
	 * 1, 5, 10 and 15.
	 */
	private int moveRange;
	/**
	 * Twenty-one entries, the same count as stageRatings.
	 */
	private int[] levelCleared = new int[21];
	/**
	 * Seven entries, the same count as talentFlags.
	 */
	private int[] sellCounts = new int[7];
	/**
	 * Font shared by all text. The static initialiser of cjkCharWidth assigns it with
	 * Font.getFont(64, 0, 8), which requests a proportional, plain, small face.
	 */
	static Font font;
	// width of a full-width CJK glyph in the small font
	private static int cjkCharWidth = (font = Font.getFont(64, 0, 8)).charWidth('\u56fd');
	/**
	 * Line height used to space wrapped text lines in help, about and dialogue boxes.
	 */
	private static int fontHeight = font.getHeight();
	/**
	 * One bit per key that is currently down, in the layout produced by mapKeyToBit. keyPress_m
	 * sets bits, and pai_m removes the bits collected in releasedKeys.
	 */
	private int heldKeys;
	/**
	 * Bits of keys pressed since the previous frame. pai_m passes them to the input code once and
	 * then clears them, so every press is handled in exactly one frame.
	 */
	private int pressedKeys;
	/**
	 * Bits released since the previous frame, waiting for pai_m to remove them from heldKeys.
	 */
	private int releasedKeys;
	/**
	 * True while a key or the pointer is down: presses set it and releases clear it. handleKeys
	 * uses it to start key repeat, and the startup screen leaves as soon as it is set.
	 */
	private boolean confirmReady = false;
	/**
	 * Hero chosen on the hero screen, 0 to 6. It picks the skill in handleKeys and updateGame, the
	 * portrait and skill icons, and the cooldown in LevelData.skillCooldowns.
	 */
	public static int selectedHero = 0;
	/**
	 * One flag per hero, set to 1 when that hero starts or loads a level and never cleared here.
	 * Flags 4 and 5 raise starting lives. Flag 5 also lets non-variant type-3 towers hold 5
	 * targets. Flag 6 gives the 200 build discount and its matching sell refund. While flag 1 is
	 * 0, one type-1 upgrade costs nothing.
	 */
	public static int[] talentFlags = new int[7];
	/**
	 * Base health. A monster reaching a gate costs one. The HUD bar is lives × 4 pixels wide, the
	 * end grade is taken from it, and a value below 0 loses the level.
	 */
	private static int lives = 15;
	/**
	 * Set when the last wave of a stage is done. drawScreen then moves to levelPhase 3, and pai_m
	 * leaves the next-stage screen.
	 */
	private static boolean stageCleared;
	private static boolean levelAborted;
	/**
	 * Current wave, starting at 1. The wave code is read from stageWaves[stage][waveIndex + 1],
	 * and the index goes back to 1 when the stage ends.
	 */
	private static int waveIndex = 1;
	/**
	 * Set by parseWave when the wave includes a special monster. levelPhase 0 then runs its banner
	 * a second time with beginPhase 1 and clears it.
	 */
	private int idleTicks = 0;
	/**
	 * Which half of begin_1.png the wave banner shows: 0 is the top half with the wave number, and
	 * 1 is the bottom half, used for the second pass of a special-monster wave.
	 */
	private byte beginPhase = 0;
	/**
	 * One row per stage. Entry 0 sizes the tower list, entry 1 the monster arrays, and entries
	 * from 2 on are wave codes that parseWave splits into six decimal digits. For example, 550000
	 * gives parameter 5 and five monsters of kind 1. 155020 gives parameter 1 with five monsters
	 * of kind 1, five of kind 2 and two of kind 4. Row 0 is the tutorial stage.
	 */
	private int[][] stageWaves = {{12, 30, 550000, 450000, 550000, 550000, 130000, 102000, 102000},
			{12, 1000, 150000, 180000, 103000, 150000, 100300, 190000, 100030, 155020, 155000, 155500, 100001},
			{12, 300, 166000, 180000, 153000, 163000, 155300, 190050, 108030, 105520, 155000, 155600, 109050, 165300,
			109250, 100900, 150090, 155450, 189252},
			{12, 500, 161000, 182000, 153000, 173000, 155500, 290250, 258030, 155640, 255001, 255600, 209080, 265500,
			209250, 200900, 250090, 255550, 289250, 209250, 200990, 250090, 255450, 289253},
			{12, 1000, 250020, 280030, 252050, 283050, 255530, 266250, 258050, 255660, 255051, 255050, 209080, 255500,
			209250, 202660, 250090, 255552, 289250, 209250, 200990, 250090, 255450, 285450, 255250, 255050, 255050,
			255090, 355091},
			{12, 1000, 270000, 280000, 205000, 255000, 255000, 200500, 255000, 255000, 250500, 265200, 268000, 299000,
			285500, 285500, 285500, 258800, 200050, 255550, 255550, 255550, 255550, 285050, 281550, 255550, 255550,
			255770, 266660, 266660, 266660, 255880, 266661},
			{12, 1000, 252000, 283000, 255000, 255000, 255500, 290500, 290500, 255000, 250500, 265200, 268000, 299000,
			285500, 285500, 285500, 258800, 205550, 200580, 250080, 255550, 200051, 285050, 282550, 280580, 285180,
			285180, 285180, 255550, 266660, 255880, 266662},
			{12, 1000, 290000, 295000, 295000, 255500, 255050, 285500, 180550, 155000, 250500, 265200, 268000, 299000,
			285500, 285500, 285500, 258800, 355050, 355550, 355550, 355550, 355550, 385050, 381550, 355550, 355550,
			355770, 366050, 350901, 300990, 355780, 355553},
			{12, 1000, 250000, 255000, 290050, 255500, 255050, 285500, 155550, 255080, 200900, 265200, 265080, 295500,
			285550, 385500, 385501, 358800, 368050, 354550, 356550, 353250, 355250, 385050, 380850, 355550, 355550,
			355770, 366050, 305050, 302990, 305880, 309802},
			{12, 1000, 250000, 255000, 250050, 255500, 255050, 285500, 155550, 255080, 200900, 265200, 265080, 295500,
			285550, 385500, 385501, 358800, 305450, 355250, 355450, 355350, 355350, 385050, 380850, 355550, 355550,
			385770, 366050, 305050, 302990, 305880, 309802},
			{12, 1000, 204000, 255000, 290050, 255500, 255050, 285030, 156050, 255080, 200900, 265200, 365080, 395500,
			385500, 385500, 385502, 358800, 300880, 375250, 355250, 355350, 355250, 385050, 380850, 355550, 455550,
			452770, 466050, 404050, 402880, 405550, 409551},
			{12, 1000, 380000, 352010, 382020, 355200, 355050, 385030, 356050, 355050, 350800, 365200, 365080, 395500,
			385500, 385500, 385503, 356650, 300880, 355250, 455250, 455250, 455250, 485050, 480850, 455250, 455250,
			455370, 466050, 405040, 402880, 407750, 409053},
			{12, 1000, 352000, 344040, 394000, 350430, 350250, 385030, 356050, 355050, 350800, 365200, 465080, 495500,
			455500, 485500, 485502, 455550, 400870, 455250, 465550, 455250, 455250, 485050, 480850, 455250, 455250,
			454570, 466050, 405250, 402880, 405260, 409352},
			{12, 1000, 480000, 440040, 454000, 450230, 450050, 485030, 457050, 455050, 450800, 465250, 462080, 495500,
			458500, 485500, 485501, 456550, 400870, 485750, 455550, 475250, 455250, 485050, 480850, 555250, 555250,
			555570, 566050, 503050, 502880, 507250, 580521},
			{12, 1000, 453000, 426020, 444040, 450230, 450050, 482030, 456050, 455050, 450800, 465250, 462080, 495500,
			557500, 585300, 585203, 556450, 500870, 555750, 555550, 555250, 555250, 585050, 580850, 555250, 555250,
			553570, 566050, 505050, 502450, 505350, 580522},
			{12, 1000, 551020, 521040, 524040, 550230, 541050, 562030, 546050, 555050, 550800, 555050, 562060, 555500,
			557500, 585300, 585202, 556450, 500870, 554750, 555550, 555250, 555250, 585050, 580850, 555250, 555250,
			553570, 566050, 505050, 602451, 605353, 699992},
			{12, 1000, 551020, 521040, 524040, 550230, 541050, 562030, 546050, 555050, 550800, 555050, 562060, 555500,
			557500, 585300, 585202, 556450, 500870, 554750, 555550, 555250, 555250, 585050, 580850, 555250, 555250,
			553570, 566050, 505050, 602451, 605353, 699992},
			{12, 1000, 551020, 521040, 524040, 550230, 541050, 562030, 546050, 555050, 550800, 555050, 562060, 555500,
			557500, 585300, 585202, 556450, 500870, 554750, 555550, 555250, 555250, 585050, 580850, 555250, 555250,
			553570, 566050, 505050, 602451, 605353, 699992},
			{12, 1000, 551020, 521040, 524040, 550230, 541050, 562030, 546050, 555050, 550800, 555050, 562060, 555500,
			557500, 585300, 585202, 556450, 500870, 554750, 555550, 555250, 555250, 585050, 580850, 555250, 555250,
			553570, 566050, 505050, 602451, 605353, 699992}};
	/**
	 * Digits of the current wave code. [0] is passed to every Monster constructor for the wave,
	 * [1] to [4] count monsters of kinds 1 to 4, and [5] picks a special monster or 0 for none.
	 */
	private int[] batchParts = new int[6];
	/**
	 * Running total of monsters queued in the stage so far. It grows with each parsed wave and is
	 * reset only between stages or levels. A wave counts as cleared when deadCount equals it.
	 */
	private int batchTotal = 0;
	/**
	 * Index of the first monster of the current wave. parseWave sets it to the old batchTotal
	 * before adding the new wave.
	 */
	public static int batchStart = 0;
	/**
	 * Graphics of the paint in progress, stored by pai_m so the static helpers and
	 * drawScrollingText can draw without a parameter.
	 */
	public static Graphics screenGraphics;
	private static TileMap gameMap;
	/**
	 * Horizontal map scroll in pixels, 0 or negative. The screen x of a map pixel is its map
	 * coordinate plus this offset.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Cursor position in map pixels, a multiple of 16. Dividing by 16 gives the tile under the
	 * top-left of the 2x2 cursor.
	 */
	private static int cursorMapX;
	private static int cursorMapY;
	/**
	 * Cursor position on screen, kept between 0 and 288 across and 0 and 160 down, in 16-pixel
	 * steps.
	 */
	private int cursorScreenX;
	private int cursorScreenY;
	/**
	 * Map size in pixels: the tile count from TileMap times 16, set after each map load. Scrolling
	 * limits and monster bounds use it.
	 */
	public static int mapPixelWidth = 0;
	public static int mapPixelHeight = 0;
	public static Image[] iconImages = new Image[3];
	/**
	 * Frames run in levelPhase 1. drawUnits releases a queued monster on every multiple of 20.
	 */
	private int frames;
	/**
	 * Monsters created so far in this stage. It is also the next free slot in monsters.
	 */
	private int spawnCount;
	/**
	 * 1 while the tutorial is interrupted, otherwise 0. It stops the tutorial from updating and
	 * drawing, and it keeps changeState from restarting the tutorial when play resumes.
	 */
	private int loadState;
	/**
	 * Raised when any achievement unlocks. paintScreen then plays the banner over whatever screen
	 * is shown and lowers the flag at the end.
	 */
	private boolean achievementPending;
	/**
	 * Frames spent in the current banner phase.
	 */
	private int achievementTimer;
	/**
	 * Banner phase, 0 to 3, advanced at the end of paintScreen.
	 */
	private int achievementPhase;
	private String helpText = "Thao t\u00e1c \uff1a\n2/4/6/8\uff1a kh\u1ed1ng ch\u1ebf di \u0111\u1ed9ng ;\n5\uff1a x\u00e1c nh\u1eadn ;\n1/3/7/9\uff1a l\u1ef1a ch\u1ecdn ph\u00e1o th\u00e1p ;\n0\uff1a qua nhanh ;\n#\uff1a t\u0103ng t\u1ed1c ;\n Ph\u00edm tr\u00e1i \uff1a menu ;\n Ph\u00e1o \u0111\u00e0i \uff1a\n S\u00fang m\u00e1y \uff1a\n c\u0103n b\u1ea3n h\u1ecfa l\u1ef1c \u0111\u01a1n v\u1ecb . \n H\u1ecfa c\u00f4ng \uff1a\n c\u00f3 th\u1ec3 c\u00f4ng k\u00edch m\u1ed9t di\u1ec7n t\u00edch \u0111\u01a1n v\u1ecb . \n H\u1ecfa ti\u1ec5n \uff1a\n  t\u1ea1o th\u00e0nh c\u1ef1c l\u1edbn t\u1ed5n th\u01b0\u01a1ng . \n Trung t\u00e2m \uff1a\n c\u00f3 th\u1ec3  ti\u1ebfn h\u00e0nh l\u00e0m ch\u1eadm . \n L\u01b0u tr\u1eef :\n m\u1ed7i l\u1ea7n l\u01b0u tr\u1eef s\u1ebd ghi \u0111\u00e8 l\u00ean l\u01b0u tr\u1eef c\u0169 . ";
	/**
	 * Lines per page on the help and about screens.
	 */
	private int helpLineCount = 8;
	/**
	 * Where help returns to. The main menu sets it true and the pause menu sets it false.
	 */
	private boolean helpFromMenu = true;
	private String aboutText = "Tr\u00f2 ch\u01a1i: Chi\u1ebfn \u0111\u1ecba r\u1ef1c l\u1eeda  \n Vi\u1ec7t h\u00f3a : translator \n Upload by: gamesite.example";
	/**
	 * The player's music choice. playMusic does nothing while it is false.
	 */
	private boolean musicEnabled;
	/**
	 * 0 for the campaign and 1 for the survival mode, chosen from the main menu. It picks the
	 * stage grid or the three-entry list, the stage number formula, whether initLevel opens with
	 * the briefing, and the pause menu layout.
	 */
	private int stageSet;
	/**
	 * Horizontal offset of the animated strip in the main menu's first level.
	 */
	private int boardX = 40;
	private int boardHeight = 72;
	private int menuLevel = 1;
	/**
	 * Y of the main menu's item row: 272 - 72 = 200.
	 */
	private int boardBottom = 272 - boardHeight;
	/**
	 * Continue screen mode: 0 asks whether to load, and 1 reports that there is no save.
	 */
	private byte confirmMode;
	/**
	 * Row of the highlighted achievement within the visible window.
	 */
	private int achievementCursor = 0;
	/**
	 * First achievement shown in the window.
	 */
	private int achievementScroll;
	/**
	 * Number of achievement rows visible at once.
	 */
	private int achievementRows = 5;
	/**
	 * Whether the detail panel of the selected achievement is open. Confirm toggles it.
	 */
	private boolean achievementDetailShown;
	/**
	 * Open while the player picks a tower type for an empty footprint. The cursor cannot move
	 * while it is open.
	 */
	private static boolean buildPanelOpen;
	/**
	 * Open while the player views, upgrades or sells the tower under the cursor.
	 */
	private static boolean towerPanelOpen;
	/**
	 * Index in towers of the tower under the cursor, set by drawTowers each frame and read by
	 * drawTowerPanel.
	 */
	private int selectedIndex;
	/**
	 * Sell request from the tower panel. drawTowers refunds and removes the tower once the coin
	 * effect finishes.
	 */
	private static boolean cancelFlag;
	/**
	 * Upgrade branch highlighted in the tower panel. Key 1 sets it and key 3 clears it.
	 */
	private static boolean branchAChosen = true;
	/**
	 * Tower panel page: 1 shows stats and 2 shows the description.
	 */
	private int towerPanelPage = 1;
	/**
	 * While it is true, drawUnits releases queued monsters, and advanceStage can pay the wave
	 * bonus and move on. The 30-second countdown or key 0 sets it. A stage end and clearLevelState
	 * clear it.
	 */
	private static boolean bonusUnlocked = false;
	/**
	 * Length of the countdown between waves, in seconds.
	 */
	private int frameTimer = 30;
	/**
	 * Seconds counted since the wave was cleared, or since the stage began. The progress marker
	 * moves with it.
	 */
	private int frameCount;
	/**
	 * Distance in pixels the progress marker travels over the full countdown.
	 */
	private int progressWidth = 136;
	/**
	 * Play time as hours, minutes and seconds, counted in updateGame and shown on the result
	 * screen.
	 */
	private int[] playTime = new int[3];
	/**
	 * X position of the sliding banner in levelPhases 0 and 4.
	 */
	private int introX;
	/**
	 * Pixels the banner moves per frame.
	 */
	private int slideStep = 9;
	/**
	 * animFrame when the banner reached the centre, used to time its stop there.
	 */
	private int slideStartTick;
	/**
	 * Frames of running play. Every per-second check in updateGame divides it.
	 */
	private int playTicks;
	private int saveMessageFrames;
	/**
	 * Set after a successful save so the pause screen shows the message. Moving the cursor or
	 * leaving the menu hides it.
	 */
	private boolean saveDone;
	/**
	 * Horizontal shake distance. Its sign flips each frame while the shake lasts.
	 */
	private int shakeOffset = 3;
	/**
	 * Steps of the current screen shake, counted in updateGame.
	 */
	private int flashCounter;
	/**
	 * Screen shake started by the skill of hero 3 or 4 and ended by updateGame.
	 */
	private boolean flashing;
	private int panelX = 40;
	private int maxHearts = 15;
	/**
	 * Result grade from 1 (best) to 5, taken from lives in levelPhase 3.
	 */
	private int grade;
	/**
	 * Frames on the result screen. It animates the grade image and limits the top-grade
	 * bookkeeping to the first frame.
	 */
	private int gradeFrame;
	/**
	 * Left edge of the result panel: 89 + 40 = 129.
	 */
	private int panelRight = 89 + panelX;
	/**
	 * Top of the result panel: 62 - 15 = 47.
	 */
	private int panelBottom = 62 - maxHearts;
	/**
	 * Last grade earned on each stage, 0 until the stage is cleared. It is drawn on the stage grid
	 * and stored in the save.
	 */
	private int[] stageRatings = new int[21];
	private int iconX = 45;
	/**
	 * Vertical spacing of the pause menu rows.
	 */
	private int iconY = 33;
	/**
	 * Number of pause menu rows, which also bounds menuCursor.
	 */
	private int iconGap = 5;
	/**
	 * Top of the pause menu rows: 75 - 45 = 30.
	 */
	private int iconY2 = 75 - iconX;
	/**
	 * True while hero 3's explosion plays. The cursor cannot move, and refreshUnits damages
	 * monsters near the cursor.
	 */
	private boolean bombActive;
	/**
	 * Shift applied to the whole HUD strip. The fields below add it; for example, hudBarX is 61 +
	 * 40 = 101.
	 */
	private int hudOffsetX = 40;
	private int hudBarX = 61 + hudOffsetX;
	private int hudBarYOffset = 35;
	private int goldTextX = 12 + hudOffsetX;
	private int goldTextYOffset = 24;
	private int columnY = 12 + hudOffsetX;
	private int columnGap = 12;
	private int cooldownX = 154 + hudOffsetX;
	private int cooldownYOffset = 13;
	private int bottomX = 191 + hudOffsetX;
	private int bottomGap = 17;
	private int cellHeight = 24;
	private int portraitSize = 32;
	/**
	 * Size of one skill icon cell, in pixels.
	 */
	private int cooldownSize = 30;
	/**
	 * Size of one small talent icon cell, in pixels.
	 */
	private int innerHeight = 19;
	private int barX = 40;
	private int barY = 40;
	/**
	 * Progress banner state in drawHud: 0 sliding in, 1 shown, 2 sliding out.
	 */
	private byte currentPhase = 0;
	/**
	 * Banner y, moving between -10 and 10.
	 */
	private int phaseTimer;
	/**
	 * Three stat pairs for the tower panel, each the current value followed by the next: damage,
	 * range and speed.
	 */
	private int[] stockCounts = new int[6];
	/**
	 * Text for those pairs: the current number and the size of the change.
	 */
	private String[] stockNames = new String[6];
	/**
	 * Frames since the skill was used, counted toward the next second of cooldown.
	 */
	private int cooldownTicks;
	/**
	 * Whole seconds of skill cooldown that have passed.
	 */
	private int cooldownCount;
	/**
	 * Whether the hero skill is ready. Using the skill clears it, and drawHud sets it again when
	 * the cooldown is over.
	 */
	private boolean canUseItem = true;
	/**
	 * Seconds that an active timed skill has lasted.
	 */
	private int skillSeconds;
	/**
	 * Placeability of each tile of the 2x2 cursor footprint, 1 or 0, in the order top-left,
	 * bottom-left, top-right, bottom-right.
	 */
	private int[] stockPrices = new int[4];
	/**
	 * True when confirm was pressed on a tile of type 4, which is a tower tile. It hides the green
	 * footprint and turns confirm into opening the tower panel.
	 */
	private static boolean blockedFlag = false;
	/**
	 * Frames counted by the cursor animation. frameIndex advances once every six of them.
	 */
	private int frameTick = 0;
	private int frameIndex;
	/**
	 * Path of the effect currently loaded, so that drawScreen can release it when the effect ends.
	 */
	private String dataPath;
	/**
	 * Monsters created so far for the current kind while spawnNext walks through a wave.
	 */
	private int partCounter = 0;
	/**
	 * Whether spawnNext has already created the current wave.
	 */
	private boolean batchDone;
	/**
	 * Number of monster slots released into play, used as an exclusive upper index. drawUnits
	 * raises it by one every 20 frames, up to batchTotal.
	 */
	public static int enemiesAlive;
	/**
	 * Monsters whose death has started in this stage. deadCount == batchTotal means every queued
	 * monster is dead.
	 */
	public static int deadCount;
	/**
	 * Upgrade request from the tower panel's confirm. drawTowers acts on it for the tower under
	 * the cursor and then clears it.
	 */
	private static boolean musicMuted = false;
	/**
	 * Offset in pixels applied to escorts released by a dying type-5 monster.
	 */
	private int attackRange;
	private int defenseBonus;
	/**
	 * Temporary copy of a grade-2 tower's x while it is rebuilt on a branch. healAmount and
	 * expGain hold its y and damage.
	 */
	private int pendingX;
	private int healAmount;
	private int expGain;
	/**
	 * Monster index hit by the sniper skill.
	 */
	private int sniperTarget;
	/**
	 * Frames a key has been held. From the sixth frame on, cursor movement follows the held keys.
	 */
	private int holdTicks;
	/**
	 * Hero highlighted on the hero screen, 0 to 6.
	 */
	private int heroCursor = 0;
	/**
	 * Highlighted stage. changeState resets it to 0.
	 */
	private int choiceIndex;
	/**
	 * Number of stages per row in the campaign grid.
	 */
	private int columnCount = 7;
	/**
	 * Number of stages in the campaign grid.
	 */
	private int choiceCount = 14;
	/**
	 * The single player used for all music and jingles. stopMusic closes it and sets it to null.
	 */
	private static Player musicPlayer;
	/**
	 * Content types for Manager.createPlayer. playMusic always passes index 1 to loadMusic.
	 */
	private static String[] audioMimeTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
	/**
	 * Name that playMusic compares with the requested track; stopMusic resets it.
	 */
	private static String audioSource = "";
	/**
	 * Leading edge of the screen wipe in updateWipe. It starts at 320 and moves 8 px left per
	 * frame.
	 */
	private int dialogX = 320;
	/**
	 * False from every changeState until the wipe ends. Input on the play, tutorial, stage and
	 * hero screens waits for it, and so do the play updates.
	 */
	private boolean active;
	/**
	 * Tile coordinates of the twelve towers the tutorial places, stored as x, y pairs and read by
	 * addTowers.
	 */
	private int[] dialogPages = {2, 3, 2, 5, 2, 7, 2, 9, 2, 11, 2, 13,9, 3, 9, 5, 9, 7, 9, 9, 9, 11, 9, 13 };
	/**
	 * Tower codes for the four tutorial layouts, one row per layout. Each code is type × 100 +
	 * fourth constructor argument × 10 + a last digit, where 0 means canUpgrade. For example, 151
	 * builds type 1 with 5 as the fourth argument and canUpgrade false.
	 */
	private int[][] dialogLines = {{100, 100, 150, 151, 160, 161, 100, 100, 150, 151, 160, 161},
	{200, 200, 250, 251, 260, 261, 200, 200, 250, 251, 260, 261},
	{300, 300, 350, 351, 360, 361, 300, 300, 350, 351, 360, 361},
	{400, 400, 450, 451, 460, 461, 400, 400, 450, 451, 460, 461}};
	/**
	 * Thirty-five flags with package access, so other classes in the package can read or set them
	 * directly.
	 * One flag per dialogue step. paintDialogue shows the first step whose flag is still 0.
	 */
	static byte[] tutorialSteps = new byte[35];
	/**
	 * Tutorial texts. paintDialogue picks them by step. From step 9 on, the text index is lower
	 * than the step index, because some steps show no text.
	 */
	private String[] dialogKeys = {"Hoan ngh\u00eanh tham gia chi\u1ebfn d\u1ecbch cu\u1ed1i c\u00f9ng\uff01 ",
	"Ph\u00edm 2/4/6/8 kh\u1ed1ng ch\u1ebf di \u0111\u1ed9ng , ph\u00edm 5 x\u00e1c nh\u1eadn . ",
	"V\u00f9ng m\u00e0u xanh \u0111\u01b0\u1ee3c ch\u1ecdn l\u00e0 \u0111\u1ecba h\u00ecnh c\u00f3 th\u1ec3 \u0111\u1eb7t ph\u00e1o th\u00e1p , m\u00e0u \u0111\u1ecf th\u00ec kh\u00f4ng th\u1ec3 \u0111\u1eb7t . ",
	"Xin m\u1eddi di \u0111\u1ed9ng t\u1edbi \u0111\u1ea5t tr\u1ed1ng , nh\u1ea5n 5 , b\u1eaft \u0111\u1ea7u t\u1ea1o ph\u00e1o th\u00e1p . ",
	"k\u1ebf ti\u1ebfp , xin m\u1eddi l\u1ef1a ch\u1ecdn ki\u1ebfn t\u1ea1o ph\u00e1o th\u00e1p . Ph\u00edm 1,3,7,9 l\u1ef1a ch\u1ecdn t\u01b0\u01a1ng \u1ee9ng ph\u00e1o th\u00e1p , ph\u00edm 5 \u0111\u1ec3 x\u00e2y d\u1ef1ng . ",
	"B\u00e2y gi\u1edd , xin m\u1eddi nh\u1ea5n 1 l\u1ef1a ch\u1ecdn S\u00fang m\u00e1y, nh\u1ea5n 5 \u0111\u1ec3 x\u00e2y d\u1ef1ng . ",
	"Ph\u00eda d\u01b0\u1edbi bi\u1ec3u di\u1ec5n c\u00e1c lo\u1ea1i ph\u00e1o th\u00e1p ph\u01b0\u01a1ng ph\u00e1p s\u1eed d\u1ee5ng . ",
	"S\u00fang m\u00e1y \uff081\uff09 l\u00e0 v\u0169 kh\u00ed t\u1ea5n c\u00f4ng t\u1ea7m trung, l\u1ef1c s\u00e1t th\u01b0\u01a1ng trung b\u00ecnh , t\u00ednh n\u0103ng \u1ed5n \u0111\u1ecbnh , kh\u00f4ng th\u1ec3 thi\u1ebfu . ",
	"H\u1ecfa c\u00f4ng (3) v\u0169 kh\u00ed t\u1ea7m g\u1ea7n , k\u00e9o d\u00e0i t\u1ed5n th\u01b0\u01a1ng hi\u1ec7u qu\u1ea3 , c\u00f3 th\u1ec3 c\u00f4ng k\u00edch di\u1ec7n t\u00edch r\u1ed9ng . ",
	"H\u1ecfa ti\u1ec5n\uff087\uff09v\u0169 kh\u00ed t\u1ea7m xa , l\u1ef1c s\u00e1t th\u01b0\u01a1ng kh\u00e1 cao . ",
	"Trung t\u00e2m\uff089\uff09v\u0169 kh\u00ed h\u1ed9 tr\u1ee3 t\u1ea7m trung , c\u00f4ng k\u00edch c\u00f3 hi\u1ec7u \u1ee9ng l\u00e0m ch\u1eadm . ",
	"\u0110\u00e3 bi\u1ebft t\u1ea5t c\u1ea3 ph\u00e1o th\u00e1p t\u00ednh n\u0103ng , b\u00e2y gi\u1edd xin m\u1eddi th\u1eed ki\u1ebfn t\u1ea1o 2 ph\u00e1o th\u00e1p . ",
	"Xin m\u1eddi t\u00f9y \u00fd x\u00e2y 2 ph\u00e1o \u0111\u00e0i . ",
	"Qu\u00e2n \u0111\u1ecbch ti\u1ebfn c\u00f4ng , ch\u00fang ta \u0111\u00e3 chu\u1ea9n b\u1ecb \u0111\u1ea7y \u0111\u1ee7 n\u00ean kh\u00f4ng c\u1ea7n lo l\u1eafng . ",
	"Ch\u00fac m\u1eebng , s\u00fang m\u00e1y th\u00e1p th\u0103ng c\u1ea5p . ",
	"Ph\u00edm 5 l\u1ef1a ch\u1ecdn th\u0103ng c\u1ea5p th\u00e1p ph\u00e1o , c\u00f3 th\u1ec3 ti\u1ebfn h\u00e0nh c\u01b0\u1eddng h\u00f3a , c\u1ea7n hao ph\u00ed l\u01b0\u1ee3ng ti\u1ec1n nh\u1ea5t \u0111\u1ecbnh .",
	"M\u00e0u lam v\u00f2ng s\u00e1ng b\u00e0y t\u1ecf ph\u00e1o th\u00e1p th\u0103ng c\u1ea5p . ",
	"Xin m\u1eddi nh\u1ea5n 5 l\u1ef1a ch\u1ecdn ph\u00e1o th\u00e1p ti\u1ebfn h\u00e0nh th\u0103ng c\u1ea5p . ",
	"Xin m\u1eddi nh\u1ea5n 5 x\u00e1c nh\u1eadn th\u0103ng c\u1ea5p .",
	"Th\u00f4ng qua th\u0103ng c\u1ea5p , c\u00f3 th\u1ec3 t\u0103ng ph\u00e1o th\u00e1p h\u1ecfa l\u1ef1c , ph\u1ea1m vi c\u00f4ng k\u00edch v\u00e0 t\u1ea7n su\u1ea5t c\u00f4ng k\u00edch . Th\u0103ng c\u1ea5p ph\u00e1o th\u00e1p c\u0169ng c\u1ea7n ti\u1ec1n . T\u1ea1o th\u00e1p hay th\u0103ng c\u1ea5p ? C\u00e1i n\u00e0y c\u1ea7n c\u00e2n nh\u1eafc . Ph\u00eda d\u01b0\u1edbi gi\u1edbi thi\u1ec7u m\u1ed9t k\u1ef9 n\u0103ng . M\u1ed7i anh h\u00f9ng c\u00f3 k\u1ef9 n\u0103ng dut nh\u1ea5t . V\u0169 kh\u00ed \u0111\u1ea1i s\u01b0 k\u1ef9 n\u0103ng l\u00e0 \u0111\u1ec3 cho t\u1ea5t c\u1ea3 ph\u00e1o \u0111\u00e0i b\u1eafn t\u1ed1c \u0111\u1ec1 cao 50% . ",
	"Ph\u00edm * d\u1ee5ng k\u1ef9 n\u0103ng .",
	"K\u1ef9 n\u0103ng m\u1eb7c d\u00f9 uy l\u1ef1c , nh\u01b0ng c\u1ea7n c\u00f3 th\u1eddi gian h\u1ed3i ph\u1ee5c , cho n\u00ean ph\u1ea3i h\u1ee3p l\u00fd s\u1eed d\u1ee5ng . T\u1ed1t l\u1eafm , ch\u00fang ta \u0111\u00e3 l\u00e0m r\u1ea5t t\u1ed1t ! ",
	"Th\u00f4ng qua b\u1ea3n \u0111\u1ed3 , ch\u00fang ta c\u00f3 th\u1ec3 bi\u1ebft \u0111\u01b0\u1ee3c th\u1eddi qu\u00e1i v\u1eadt \u0111\u1ebfn . N\u1ebfu nh\u01b0 \u0111\u00e3 chu\u1ea9n b\u1ecb xong , c\u00f3 th\u1ec3 nh\u1ea5n 0 \u0111\u1ec3 qua nhanh .",
	"Nh\u1ea5n ph\u00edm 0 , b\u1ecf qua giai \u0111o\u1ea1n ch\u1edd \u0111\u1ee3i , ti\u1ebfn v\u00e0o v\u00f2ng k\u1ebf ti\u1ebfp . ",
	"Ch\u00fa \u00fd \uff01 C\u00f3 qu\u00e2n \u0111\u1ecbch \u0111i chung \u0111\u1ec3 che ch\u1eafn , b\u1ecdn ch\u00fang c\u0169ng ch\u1ec9 c\u00f3 th\u1ec3 che v\u00e0i t\u00ean , cho n\u00ean \u0111\u1ed1i v\u1edbi ph\u00f3 bi\u1ec7n ph\u00e1p t\u1ed1t nh\u1ea5t l\u00e0 ph\u00e2n t\u00e1n ph\u00e1o th\u00e1p . ",
	"Qu\u00e1i v\u1eadt kh\u00e1c nhau kh\u00f4ng c\u00f3 c\u00f9ng \u0111\u1eb7c t\u00ednh , n\u1ebfu nh\u01b0 mu\u1ed1n tra x\u00e9t \u0111\u1eb7c \u0111i\u1ec3m m\u1ed7i lo\u1ea1i qu\u00e1i v\u1eadt , m\u1eddi v\u00e0o \u201c Tr\u1ee3 gi\u00fap \u201d . ",
	"Ph\u00edm # t\u0103ng t\u1ed1c \u0111\u1ed9 tr\u00f2 ch\u01a1i .",
	"\u1ede m\u00e0n \u1ea3nh ph\u00eda d\u01b0\u1edbi c\u00f3 th\u1ec3 tra x\u00e9t t\u00ecnh h\u00ecnh c\u0103n c\u1ee9 v\u00e0 ti\u1ec1n , gi\u1eef v\u1eefng c\u0103n c\u1ee9 th\u00ec khi qua c\u1eeda s\u1ebd \u0111\u1ea1t \u0111\u01b0\u1ee3c \u0111\u00e1nh gi\u00e1 cao . ",
	"\u1ede \u201c Tr\u1ee3 gi\u00fap \u201d c\u00f3 th\u1ec3 tra x\u00e9t \u0111\u1eb7c \u0111i\u1ec3m th\u00e1p ph\u00e1o v\u00e0 qu\u00e1i v\u1eadt . ",
	"Ta cho l\u00e0 kh\u00f4ng c\u00f2n c\u00f3 g\u00ec \u0111\u1ec3 d\u1ea1y b\u1ea1n n\u1eefa, n\u1ebfu nh\u01b0 c\u00f2n kh\u00f4ng hi\u1ec3u , m\u1eddi tham kh\u1ea3o \u201c Tr\u1ee3 gi\u00fap \u201d . "};
	/**
	 * Wrapped lines of the text on show, or null when no box text is due.
	 */
	private String[] currentLines = null;
	/**
	 * Page of the wrapped text currently shown.
	 */
	private int pageIndex = 0;
	/**
	 * Line count of the last wrapped text, used by the paging checks in pai_m and handleKeys.
	 */
	private int wrappedLineCount = 0;
	/**
	 * Lines per page in dialogue boxes.
	 */
	private int linesPerPage = 2;
	/**
	 * Whether paintDialogue draws the framed dialogue box.
	 */
	private boolean cursorActive;
	/**
	 * Scroll distance of drawScrollingText in pixels, growing by 3 each frame. Box dialogues reset
	 * it to 0.
	 */
	private int hpValue;
	/**
	 * Margin taken off boxWidth for text wrapping, which leaves 320 - 50 = 270 px.
	 */
	private int mpValue = 50;
	private int cursorX2 = 0;
	/**
	 * Height of the dialogue box. boxY below puts the box at y 192 - 70 = 122, just above the HUD.
	 */
	private int panelHeight = 70;
	private int boxY = 192 - this.panelHeight;
	private int boxWidth = 320;
	/**
	 * 1 to draw the portrait beside tutorial text, 0 to leave it out.
	 */
	private byte portraitFlag;
	/**
	 * Cursor position where the player built the first tutorial tower, reused when the tutorial
	 * rebuilds that tower at step 14.
	 */
	private int savedCursorX;
	private int savedCursorY;
	/**
	 * Name of the RecordStore that holds the single save record.
	 */
	private String recordStoreName = "TD";
	/**
	 * Save data read by the continue screen: tile x, y pairs per tower, with the tower codes and
	 * damage in the next two arrays.
	 */
	private int[] savedTowerPositions;
	private int[] savedTowerTypes;
	private int[] savedTowerDamage;
	/**
	 * Monster save data, one entry per slot from batchStart: tile positions, codes of the form
	 * type × 100 + level × 10 + variant, and health.
	 */
	private int[] savedMonsterPositions;
	private int[] savedMonsterCodes;
	private int[] savedMonsterFlags;
	private RecordStore recordStore;
	/**
	 * When true, the run loop skips its frame wait. hideNotify sets it; showNotify and the
	 * interruption screen's back key clear it.
	 */
	private boolean limitFrameRate;
	/**
	 * Screen that was active when hideNotify ran, restored by the back key on the interruption
	 * screen.
	 */
	private byte pendingState;
	/**
	 * Copy of musicEnabled taken by hideNotify and restored on resume.
	 */
	private boolean musicWasAllowed;

	/**
	 * Screen ids for screenState. 0 (the logo) and 5 are used by number only, and changeState
	 * treats 5 like the screens that need no setup.
	 */
	public static final byte STATE_SOUND_PROMPT = 1;
	public static final byte STATE_STARTUP = 2;
	public static final byte STATE_MAIN_MENU = 3;
	public static final byte STATE_ABOUT = 6;
	public static final byte STATE_HELP = 7;
	public static final byte STATE_EXIT_PROMPT = 8;
	public static final byte STATE_PLAYING = 9;
	public static final byte STATE_LOADING = 12;
	public static final byte STATE_NEXT_STAGE = 13;
	public static final byte STATE_TUTORIAL = 14;
	public static final byte STATE_STAGE_SELECT = 15;
	public static final byte STATE_HERO_SELECT = 16;
	public static final byte STATE_ACHIEVEMENTS = 17;
	public static final byte STATE_CONTINUE = 18;
	public static final byte STATE_INTERRUPTED = 19;
	private static final byte STATE_CONFIRM_MAIN_MENU = 20;
	private static final byte STATE_INTRO_ANIM = 21;
	public static final byte STATE_MORE_GAMES = 50;
	public static final byte STATE_EXIT_MORE_GAMES = 51;

	// Briefing lines; entry 0 is empty
	private static String[] tips = {
	/*   0 */ "", 
	/*   1 */  "Đây là lần đầu tiên thực chiến , khẩn trương ! ",
	/*   2 */  "Địa hình nơi này cũng phức tạp , là một giản U hình đầu đường . ",
	/*   3 */  "Hợp lý sử dụng tiền , trọng điểm bảo vệ lối vào và căn cứ phụ cận",
	/*   4 */  "Chúc may mắn . ",
	/*   5 */  "Mới chỉ là nóng người mà thôi , đây mới là trận đấu thật sự . ",
	/*   6 */  "Căn cứ địa hình đến xem , quân địch nhân sẽ từ phía trên xâm nhập , ở chính giữa phòng ngự số đông sẽ rất hiệu quả . ",
	/*   7 */  "Chú ý kịp thời bổ sung cường hóa pháo tháp , thắng lợi sẽ không thành vấn đề . ",
	/*   8 */  "Nơi này quân địch nhất định phái binh đi tới Sơn cốc hẹp . ",
	/*   9 */  "Nơi này là vùng đất cao , phòng ngự phân bộ sẽ không quá nhiều hạn chế . ",
	/*  10 */  "Cao địa phải ưu tiên kiến tạo khu vực . ",
	/*  11 */  "Cần song tuyến tác chiến . ",
	/*  12 */  "Chiến trường rộng lớn , cao địa phân bộ cũng giống nhau rộng lớn . ",
	/*  13 */  "Quân địch nhân tập trung , tuyệt đối không sơ sót . ",
	/*  14 */  "Không sai , như ngươi thấy , nơi này là điển hình . ",
	/*  15 */  "Muốn bảo vệ nơi này , nhất định phải chú ý bố phòng . ",
	/*  16 */  "Tiền là có hạn, phải cẩn thận sử dụng . ",
	/*  17 */  "Hạp cốc hẹp , đây là một địa điểm phục kích tốt . ",
	/*  18 */  "Căn cứ phụ cận có thể phân tán một phần hỏa lực . ",
	/*  19 */  "Phải nghiêm mật bố phòng , quân địch nhân cơ hội cũng không lớn . ",
	/*  20 */  "Lần này khiêu chiến , hai tòa căn cứ đồng thời bị quái vật uy hiếp . ",
	/*  21 */  "Khốc liệt , phe ta cũng sẽ tổn thất nghiêm trọng .",
	/*  22 */  "Nghĩ ra một biện pháp đi . ",
	/*  23 */  "Trận chiến này sợ rằng sẽ gian khổ . ",
	/*  24 */  "Đồng thời bảo vệ hai tòa căn cứ . ",
	/*  25 */  "Lối vào không thể nghi ngờ chính là điểm mấu chốt , phải hết sức chú ý . ",
	/*  26 */  "Sơn cốc , mặt ngoài nhìn qua có vẻ rất yên bình . ",
	/*  27 */  "Không được khinh thường , chúng sẽ tấn công rất điên cuồng . ",
	/*  28 */  "Bố trí tháp pháo không nhiều , sử dụng hợp lý . ",
	/*  29 */  "Căn cứ cuối cùng của chúng ta . ",
	/*  30 */  "Địa hình không khó nắm bắt , phân đoạn bố trí hỏa lực . ",
	/*  31 */  "Chiến trường ác liệt , cửa ngã ba rất nhiều . ",
	/*  32 */  "Tổng cộng có hai tòa căn cứ cần thủ vệ , bất luận bằng mọi giá . ",
	/*  33 */  "Chiếm đoạt lối vào cao địa , tập trung hỏa lực đả kích quân địch . ",
	/*  34 */  "Trận chiến này  khảo nghiệm năng lực của bạn . ",
	/*  35 */  "Con đường và ngã ba kết hợp , tạo thành một khu vực tập chung hỏa lực . ",
	/*  36 */  "Không thể sơ sót bất kỳ một khu vực nào , suy tính phải chu toàn . ",
	/*  37 */  "Một mảnh đất băng giá , quân địch chia ra tiến công phía trên và phía dưới hai căn cứ . ",
	/*  38 */  "Quân địch càng ngày càng lớn mạnh , cần thăng cấp pháo tháp  , phải chú ý hợp lý phối hợp . ",
	/*  39 */  "Quyết định lúc . ",
	/*  40 */  "Trọng điểm bố phòng tòa căn cứ đây ? Tuyệt đối bí mật . ",
	/*  41 */  "Đây là trận chiến cuối cùng , tập trung hết những gì ta có . ",
	/*  42 */  "Ở chỗ này đánh bại bọn họ , hoặc là bị bọn họ hủy diệt . ",
	/*  43 */  "Số mạng nắm giữ trong tay bạn ."
	};

	/**
	 * Index into tips where each stage's briefing starts, looked up by stage number. levelPhase 5
	 * shows tips one by one from there. Reaching one of the entries listed in handleKeys jumps to
	 * entry 4, and entry 4 ends the briefing. So stage 1 shows tips 1, 2 and 3 and then 4, and
	 * stage 2 shows 5, 6 and 7 and then 4.
	 */
	private int[] levelOrder = {
			0, 1, 5, 8, 11, 14, 17, 20, 23, 26, 29, 31, 34,37, 39, 41
	};
	/**
	 * Tip index currently shown in the briefing.
	 */
	private int selectedLevel = 1;
	/**
	 * Chooses the short three-image intro. It is set only when screenWidth is 128.
	 */
	private boolean smallScreen;
	/**
	 * Whether the intro jingle was started, so that the intro waits for it to finish.
	 */
	private boolean introSoundOn;
	/**
	 * The large-screen intro runs its stages in the order fadeIn, fadeOut (the sound question),
	 * transition rows, then a closing wait. Each flag turns false when its stage is done.
	 */
	private boolean transitionRunning = true;
	private boolean fadeInRunning = true;
	private boolean fadeOutRunning = true;
	/**
	 * Tick counter for the current intro stage.
	 */
	private int stateCounter;
	private Image gameLogoImage;
	private Image fadeImage;
	private Image background = null;
	/**
	 * Intro images logo0 to logo5. paintTransition indexes it with the piece numbers from
	 * drawCommands.
	 */
	private Image[] characterImages;
	private int screenWidth;
	/**
	 * Row of drawCommands the intro is showing.
	 */
	private static int currentRow = 0;
	private Image enemyImage = null;
	private Image bulletImage = null;
	private int screenHeight;
	/**
	 * X positions of the three intro columns, recomputed from screenWidth in changeState.
	 */
	private int[] laneYs = {48, 120, 190};
	/**
	 * Vertical offsets that drawCommands rows add to a piece's y.
	 */
	private int[] unitSpeeds = {16, 14, 5, 1, -3, -2, 2};
	/**
	 * Values that pick the start image, the middle piece or the end image for piece 5. Other rows
	 * use them as plain offsets.
	 */
	private int[] hitPoints = {18, 15, -2, 0};
	/**
	 * Top reference for the intro pieces, set to screenHeight / 2 - 80.
	 */
	private int baseY = 72;

	private static int defaultDelay = 40;

	/**
	 * Intro animation rows, advanced once every five ticks. Each row holds three (piece, offset)
	 * pairs for the left, middle and right columns, followed by a trailing number. Piece -1 leaves
	 * a column empty, 3 and 4 draw at the left or right column's x, and 5 draws the special images
	 * in paintTransition.
	 */
	private int[][] drawCommands = {
			{2, unitSpeeds[6], 0, unitSpeeds[6], 1, unitSpeeds[6], 500},
			{2, unitSpeeds[2], 0, unitSpeeds[2], 1, unitSpeeds[2], defaultDelay},
			{2, unitSpeeds[1], 0, unitSpeeds[1], 1, unitSpeeds[1], defaultDelay},
			{2, unitSpeeds[0], 0, unitSpeeds[0], 1, unitSpeeds[0], defaultDelay, 2},
			{-1, hitPoints[0], -1, hitPoints[0], -1, hitPoints[0], defaultDelay},
			{-1, hitPoints[0], 5, hitPoints[0], -1, hitPoints[0], defaultDelay},
			{-1, hitPoints[0], 5, hitPoints[1], -1, hitPoints[0], defaultDelay},
			{-1, hitPoints[0], 5, hitPoints[2], -1, hitPoints[0], defaultDelay},
			{-1, hitPoints[0], 5, hitPoints[3], -1, hitPoints[0], defaultDelay},
			{-1, hitPoints[0], 5, hitPoints[0], -1, hitPoints[0], defaultDelay},
			{-1, hitPoints[0], 5, hitPoints[1], 5, hitPoints[0], defaultDelay, 1},
			{-1, hitPoints[0], 5, hitPoints[2], 5, hitPoints[1], defaultDelay},
			{5, hitPoints[0], 5, hitPoints[3], 5, hitPoints[2], defaultDelay},
			{5, hitPoints[1], 5, hitPoints[0], 5, hitPoints[3], defaultDelay},
			{5, hitPoints[2], 5, hitPoints[1], 5, hitPoints[0], defaultDelay},
			{5, hitPoints[3], 5, hitPoints[2], 5, hitPoints[1], defaultDelay},
			{5, hitPoints[0], 5, hitPoints[3], 5, hitPoints[2], defaultDelay},
			{5, hitPoints[1], 5, hitPoints[0], 5, hitPoints[3], defaultDelay},
			{5, hitPoints[2], 2, unitSpeeds[0], 5, hitPoints[0], defaultDelay},
			{5, hitPoints[3], 2, unitSpeeds[1], 5, hitPoints[1], defaultDelay},
			{5, hitPoints[0], 2, unitSpeeds[2], 5, hitPoints[2], defaultDelay},
			{5, hitPoints[1], 2, unitSpeeds[3], 5, hitPoints[3], defaultDelay},
			{5, hitPoints[2], 2, unitSpeeds[4], 5, hitPoints[0], defaultDelay},
			{5, hitPoints[3], 2, unitSpeeds[5], 5, hitPoints[1], defaultDelay},
			{3, unitSpeeds[0], 2, unitSpeeds[6], 5, hitPoints[2], defaultDelay},
			{3, unitSpeeds[1], 2, unitSpeeds[6], 5, hitPoints[3], defaultDelay},
			{3, unitSpeeds[2], 2, unitSpeeds[6], 5, hitPoints[0], defaultDelay},
			{3, unitSpeeds[3], 2, unitSpeeds[6], 5, hitPoints[1], defaultDelay},
			{3, unitSpeeds[4], 2, unitSpeeds[6], 5, hitPoints[2], defaultDelay},
			{3, unitSpeeds[5], 2, unitSpeeds[6], 5, hitPoints[3], defaultDelay},
			{4, unitSpeeds[0], 2, unitSpeeds[6], 3, unitSpeeds[6], defaultDelay},
			{4, unitSpeeds[1], 2, unitSpeeds[6], 3, unitSpeeds[6], defaultDelay},
			{4, unitSpeeds[2], 2, unitSpeeds[6], 3, unitSpeeds[6], defaultDelay},
			{4, unitSpeeds[6], 2, unitSpeeds[6], 3, unitSpeeds[6], 1000}
	};
	/**
	 * Ticks since the intro last advanced a row.
	 */
	private int animTimer;
	/**
	 * Images for the exit and more-games screens. They are loaded on first draw and set to null
	 * when those screens are left.
	 */
	private static Image exitBackground;
	private static Image moreGamesImage;

	/**
	 * Screen size used by the exit and more-games screens.
	 */
	private static int screenW = 320;
	private static int screenH = 240;

	/**
	 * Window frame pieces that GraphicsUtil.drawWindowFrame draws: corner, top edge, side edge.
	 */
	static Image[] frameImages;

    /**
     * Starts the frame loop first, then loads the window frame pieces, creates the tile map,
     * switches to full screen, loads the three icons and enters the intro animation. The midlet
     * argument is not stored.
     */
    public GameCanvas(CMidlet midlet) {
        new Thread(this).start();
        loadResources();
        gameMap = new TileMap();
        setFullScreenMode(true);
        iconImages[0] = ResourceCache.loadImage("/p0.png");
        iconImages[1] = ResourceCache.loadImage("/p1.png");
        iconImages[2] = ResourceCache.loadImage("/p2.png");
        changeState(STATE_INTRO_ANIM);
    }

	/**
	 * Runs one frame: input for the current screen, the frame counter, per-state updates, then
	 * drawing. Because they run in that order, a state change made by input is drawn in the same
	 * frame. Any exception is printed and ends the frame.
	 */
	protected final void pai_m(Graphics screen) {
		screenGraphics = screen;
		screen.setFont(font);
		// Takes this frame's presses and clears the latch, so a press is handled by exactly one
		// frame.
		int pressed = this.pressedKeys;
		this.pressedKeys = 0;
		// held still includes keys released since the last frame. The XOR then removes those bits
		// from heldKeys, since they were set when the keys went down, so the change shows only
		// from the next frame on.
		int held = this.heldKeys;
		this.heldKeys ^= this.releasedKeys;
		this.releasedKeys = 0;
		try {
			switch (screenState) {
				case STATE_SOUND_PROMPT:
					// On every screen, confirm is the key with code -6 or fire/5 (keyActions bits
					// 0x20 and 0x10), and 0x40 is the key with code -7.
					if ((keyActions(pressed) & 0x20) != 0 || (keyActions(pressed) & 0x10) != 0) {
						this.musicEnabled = true;
						this.playMusic("menu", true, 1);
						this.changeState(STATE_STARTUP);
					} else if ((keyActions(pressed) & 0x40) != 0) {
						this.musicEnabled = false;
						this.changeState(STATE_STARTUP);
					}
					break;
				// Leaves for the main menu as soon as any key or the pointer is down.
				case STATE_STARTUP:
					this.exitIfPending();
					break;
				case STATE_MAIN_MENU:
					// At menu level 0, the menu waits for confirmReady and ignores all input on that
					// frame, including the frame where it switches to level 1.
					if (this.menuLevel == 0) {
						if (this.confirmReady) {
							this.menuLevel = 1;
						}
						break;
					}
					// Left and right (keyActions 1 and 2, which include keys 4 and 6) step through
					// the entries, wrapping at both ends.
					if ((keyActions(pressed) & 1) != 0) {
						if (mainMenuCursor <= 0) {
							mainMenuCursor = menuItems.length - 1;
						} else {
							mainMenuCursor--;
						}
					} else if ((keyActions(pressed) & 2) != 0) {
						if (mainMenuCursor >= menuItems.length - 1) {
							mainMenuCursor = 0;
						} else {
							mainMenuCursor++;
						}
					} else if ((keyActions(pressed) & 0x20) != 0 || (keyActions(pressed) & 0x10) != 0) {
						switch (mainMenuCursor) {
							case 0:
								// Entries 0 and 2 differ only in stageSet (0 or 1). In the
								// new-game screen this value chooses between the grid and the
								// three-choice list, and it also chooses the stage formula.
								unloadMenuImages();
								this.stageSet = 0;
								if (tutorialMode) {
									this.changeState(STATE_TUTORIAL);
									break;
								}
								this.changeState(STATE_STAGE_SELECT);
								break;
							case 1:
								this.changeState(STATE_CONTINUE);
								break;
							case 2:
								unloadMenuImages();
								this.stageSet = 1;
								if (tutorialMode) {
									this.changeState(STATE_TUTORIAL);
									break;
								}
								this.changeState(STATE_STAGE_SELECT);
								break;
							case 3:
								this.changeState(STATE_MORE_GAMES);
								stopMusic();
								break;
							case 4:
								// Entry 4 toggles musicEnabled together with the music, so the flag
								// and the playback stay in step.
								if (this.musicEnabled) {
									this.musicEnabled = false;
									stopMusic();
									break;
								}
								this.musicEnabled = true;
								this.playMusic("menu", true, 1);
								break;
							case 5:
								this.changeState(STATE_ACHIEVEMENTS);
								break;
							case 6:
								unloadMenuImages();
								this.changeState(STATE_HELP);
								break;
							case 7:
								unloadMenuImages();
								this.changeState(STATE_ABOUT);
								break;
							case 8:
								this.changeState(STATE_EXIT_PROMPT);
								stopMusic();
								break;
						}
					}
					break;
				case STATE_ABOUT:
					// The page is reset to 0 when it lies past the text. For example, with
					// wrappedLineCount 20 and helpLineCount 8, pages 0 to 2 are kept, and page 3 (24 >=
					// 20) goes back to 0. The same test runs before input too, in case wrappedLineCount
					// has changed.
					if (this.pageIndex * this.helpLineCount >= this.wrappedLineCount) {
						this.cursorActive = false;
						this.pageIndex = 0;
					}
					// Left and right turn pages on this screen. The page step uses
					// GraphicsUtil.wrapIncrement bounded by wrappedLineCount - 1, and the check
					// after it returns to page 0 once the page would start past the text.
					if ((keyActions(pressed) & 1) != 0) {
						if (this.pageIndex - 1 < 0) {
							this.pageIndex = 0;
						} else {
							this.pageIndex--;
						}
					} else if ((keyActions(pressed) & 2) != 0) {
						this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
						if (this.pageIndex * this.helpLineCount >= this.wrappedLineCount) {
							this.cursorActive = false;
							this.pageIndex = 0;
						}
					}
					// Back resets the page, so the next visit starts at page 0.
					if ((keyActions(pressed) & 0x40) != 0) {
						this.pageIndex = 0;
						this.cursorActive = false;
						this.changeState(STATE_MAIN_MENU);
					}
					break;
				case STATE_HELP:
					if (this.pageIndex * this.helpLineCount >= this.wrappedLineCount) {
						this.cursorActive = false;
						this.pageIndex = 0;
					}
					if ((keyActions(pressed) & 1) != 0) {
						if (this.pageIndex - 1 < 0) {
							this.pageIndex = 0;
						} else {
							this.pageIndex--;
						}
					} else if ((keyActions(pressed) & 2) != 0) {
						this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
						if (this.pageIndex * this.helpLineCount >= this.wrappedLineCount) {
							this.cursorActive = false;
							this.pageIndex = 0;
						}
					}
					if ((keyActions(pressed) & 0x40) != 0) {
						this.pageIndex = 0;
						this.cursorActive = false;
						// If helpFromMenu is set, back goes to the main menu. Otherwise it resumes play,
						// with active true and levelPhase 2.
						if (this.helpFromMenu) {
							this.changeState(STATE_MAIN_MENU);
							break;
						}
						this.changeState(STATE_PLAYING);
						this.active = true;
						this.levelPhase = 2;
						break;
					}
					break;
				// Confirm moves on to the final exit screen. Back returns to the screen the prompt
				// was opened from.
				case STATE_EXIT_PROMPT:
					if ((keyActions(pressed) & 0x20) != 0 || (keyActions(pressed) & 0x10) != 0) {
						this.changeState(STATE_EXIT_MORE_GAMES);
					} else if ((keyActions(pressed) & 0x40) != 0) {
						// Both image references are dropped before going back to the state saved
						// in previousState. Menu music restarts only if musicEnabled is set.
						exitBackground = null;
						moreGamesImage = null;
						this.changeState(previousState);
						if (previousState == STATE_PLAYING) {
							this.levelPhase = 2;
						}
						if (this.musicEnabled) {
							this.playMusic("menu", true, 1);
						}
					}
					break;
				// Play input is ignored until the wipe started by changeState has finished and set
				// active.
				case STATE_PLAYING:
					if (this.active) {
						this.handleKeys(pressed, held);
					}
					break;
				case STATE_TUTORIAL:
					// Tutorial: each step waits for its own input or event, then sets its flag
					if (this.active) {
						// Back skips the tutorial: tutorialMode goes off for good, the level state
						// is cleared and stage select opens.
						if ((keyActions(pressed) & 0x40) != 0) {
							tutorialMode = false;
							this.clearLevelState();
							this.changeState(STATE_STAGE_SELECT);
						}
						// Steps 0 to 2 are text pages. Confirm (fire or 5) pages through the text,
						// and the step is done after its last page.
						if (tutorialSteps[0] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								// A dialogue step ends when paging moves past the text (pageIndex
								// * linesPerPage >= wrappedLineCount) or when there is only one row.
								// Resetting pageIndex to 0 leaves the next step starting at its
								// first page.
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[0] = 1;
								}
								break;
							} else {
								break;
							}
						}
						if (tutorialSteps[1] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[1] = 1;
								}
								break;
							} else {
								break;
							}
						}
						if (tutorialSteps[2] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[2] = 1;
								}
								break;
							} else {
								break;
							}
						}
						if (tutorialSteps[3] == 0) {
							// These are written on every frame while this step waits, so any
							// change elsewhere to the map size is overwritten until the
							// step is done.
							mapPixelHeight = 192;
							mapPixelWidth = 320;
							// Only direction bits are passed on, so in this step the player can
							// only move the cursor until confirm lands on a free footprint.
							if ((keyActions(pressed) & 1) != 0 || (keyActions(pressed) & 2) != 0 || (keyActions(pressed) & 4) != 0 || (keyActions(pressed) & 8) != 0) {
								this.handleKeys(pressed, held);
							}
							// Confirm only finishes this step when canPlace is set. Otherwise
							// the direction keys move freely and confirm is ignored.
							if ((keyActions(pressed) & 0x10) != 0 && canPlace) {
								this.handleKeys(pressed, held);
								tutorialSteps[3] = 1;
								// This spot is remembered for the tower that the tutorial rebuilds
								// at step 14.
								this.savedCursorX = cursorMapX;
								this.savedCursorY = cursorMapY;
							}
							break;
						} else if (tutorialSteps[4] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[4] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[5] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.handleKeys(pressed, held);
								this.cursorActive = false;
								this.pageIndex = 0;
								tutorialSteps[5] = 1;
							}
							break;
						} else if (tutorialSteps[6] == 0) {
							// After the explanation pages, the player's tower is removed and its
							// tile reset to type 6. The first preset layout from dialogPages and
							// dialogLines[0] is then built, and active is cleared so the wipe
							// plays before play continues.
							if ((keyActions(pressed) & 0x10) != 0) {
								for (int i = 0; i < towers.size(); i++) {
									TileMap.setTile(((Tower) towers.elementAt(i)).pixelX / 16, ((Tower) towers.elementAt(i)).pixelY / 16, (byte) 6, false);
								}
								towers.removeAllElements();
								placedTowers = 0;
								this.active = false;
								this.addTowers(this.dialogPages, this.dialogLines[0]);
								this.cursorActive = false;
								this.pageIndex = 0;
								tutorialSteps[6] = 1;
							}
							break;
						} else if (tutorialSteps[7] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									bonusUnlocked = true;
									tutorialSteps[7] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[8] == 0) {
							if (deadCount == 5) {
								towers.removeAllElements();
								placedTowers = 0;
								this.active = false;
								this.addTowers(this.dialogPages, this.dialogLines[1]);
								tutorialSteps[8] = 1;
							}
							break;
						} else if (tutorialSteps[9] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[9] = 1;
									// Setting bonusUnlocked before advanceStage lets the next wave
									// start. In tutorialMode, advanceStage moves on only when
									// every queued monster is dead.
									bonusUnlocked = true;
									this.advanceStage();
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[10] == 0) {
							if (deadCount == 10) {
								towers.removeAllElements();
								placedTowers = 0;
								this.active = false;
								this.addTowers(this.dialogPages, this.dialogLines[2]);
								tutorialSteps[10] = 1;
							}
							break;
						} else if (tutorialSteps[11] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[11] = 1;
									bonusUnlocked = true;
									this.advanceStage();
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[12] == 0) {
							if (deadCount == 15) {
								towers.removeAllElements();
								placedTowers = 0;
								this.active = false;
								this.addTowers(this.dialogPages, this.dialogLines[3]);
								tutorialSteps[12] = 1;
							}
							break;
						} else if (tutorialSteps[13] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.cursorActive = false;
								this.pageIndex = 0;
								tutorialSteps[13] = 1;
								bonusUnlocked = true;
								this.advanceStage();
							}
							break;
						} else if (tutorialSteps[14] == 0) {
							if (deadCount == 20) {
								for (int i = 0; i < towers.size(); i++) {
									TileMap.setTile(((Tower) towers.elementAt(i)).pixelX / 16, ((Tower) towers.elementAt(i)).pixelY / 16, (byte) 6, false);
								}
								towers.removeAllElements();
								placedTowers = 0;
								this.active = false;
								int tx = this.savedCursorX / 16;
								int ty = this.savedCursorY / 16;
								this.newTower = new Tower(1, tx, ty, 0, false);
								TileMap.setTile(tx, ty, (byte) 10, true);
								towers.addElement(this.newTower);
								tutorialSteps[14] = 1;
							}
							break;
						} else if (tutorialSteps[15] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[15] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[16] == 0) {
							// Unlike the other steps, raw key bits (2, 8, 128, 512) are forwarded
							// here as well as the masked ones. The step ends when placedTowers
							// reaches exactly 3.
							if ((keyActions(pressed) & 0x10) != 0 || (keyActions(pressed) & 1) != 0 || (keyActions(pressed) & 2) != 0 || (keyActions(pressed) & 4) != 0 || (keyActions(pressed) & 8) != 0 || (pressed & 2) != 0 || (pressed & 8) != 0 || (pressed & 128) != 0 || (pressed & 512) != 0) {
								this.handleKeys(pressed, held);
							}
							if (placedTowers == 3) {
								tutorialSteps[16] = 1;
							}
							break;
						} else if (tutorialSteps[17] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[17] = 1;
									bonusUnlocked = true;
									this.advanceStage();
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[18] == 0) {
							if (deadCount == 23) {
								((Tower) towers.elementAt(0)).totalDamage = 1900;
								((Tower) towers.elementAt(0)).isPaused = true;
								tutorialSteps[18] = 1;
							}
							break;
						} else if (tutorialSteps[19] == 0) {
							// Runs every frame while this step waits, so the view and cursor keep
							// following the first tower's screenX and screenY values.
							this.cursorScreenX = cursorMapX = ((Tower) towers.elementAt(0)).screenX;
							this.cursorScreenY = cursorMapY = ((Tower) towers.elementAt(0)).screenY;
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[19] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[20] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[20] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[21] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[21] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[22] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.handleKeys(pressed, held);
								tutorialSteps[22] = 1;
							}
							break;
						} else if (tutorialSteps[23] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.handleKeys(pressed, held);
								tutorialSteps[23] = 1;
							}
							break;
						} else if (tutorialSteps[24] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[24] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[25] == 0) {
							// Key * (raw bit 1024) triggers the hero skill.
							if ((pressed & 1024) != 0) {
								// The flag is set before handleKeys sees the key, so the call runs
								// with skillActive already equal to 1.
								LevelData.skillActive = 1;
								this.handleKeys(pressed, held);
								tutorialSteps[25] = 1;
							}
							break;
						} else if (tutorialSteps[26] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[26] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[27] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[27] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[28] == 0) {
							// Raw bit 1 is key 0, which handleKeys uses to call the next wave
							// early.
							if ((pressed & 1) != 0) {
								this.handleKeys(pressed, held);
								tutorialSteps[28] = 1;
							}
							break;
						} else if (tutorialSteps[29] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[29] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[30] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[30] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[31] == 0) {
							// Raw bit 2048 is key #, which toggles fast speed in handleKeys.
							if ((pressed & 2048) != 0) {
								this.handleKeys(pressed, held);
								tutorialSteps[31] = 1;
							}
							break;
						} else if (tutorialSteps[32] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[32] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[33] == 0) {
							if ((keyActions(pressed) & 0x10) != 0) {
								this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
								if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
									this.cursorActive = false;
									this.pageIndex = 0;
									tutorialSteps[33] = 1;
								}
								break;
							} else {
								break;
							}
						} else if (tutorialSteps[34] == 0 && (keyActions(pressed) & 0x10) != 0) {
							this.pageIndex = GraphicsUtil.wrapIncrement(this.pageIndex, this.wrappedLineCount - 1);
							if (this.pageIndex * this.linesPerPage >= this.wrappedLineCount || this.wrappedLineCount == 1) {
								this.cursorActive = false;
								this.pageIndex = 0;
								tutorialMode = false;
								// The last tutorial step marks achievement 0, clears towers and
								// their tiles, and starts a normal new game with tutorialMode off.
								achievementUnlocked[0] = 1;
								this.achievementPending = true;
								for (int i = 0; i < towers.size(); i++) {
									TileMap.setTile(((Tower) towers.elementAt(i)).pixelX / 16, ((Tower) towers.elementAt(i)).pixelY / 16, (byte) 6, false);
								}
								towers.removeAllElements();
								placedTowers = 0;
								this.clearLevelState();
								this.changeState(STATE_STAGE_SELECT);
							}
						}
					}
					break;
				// In the grid (stageSet 0), up and down move a whole row of columnCount entries
				// and stop at the edges, while left and right move one entry and wrap. The
				// survival list has three entries and uses left and right only.
				case STATE_STAGE_SELECT:
					if (this.active) {
						if (this.stageSet == 0) {
							if ((keyActions(pressed) & 4) != 0) {
								if (this.choiceIndex - this.columnCount >= 0) {
									this.choiceIndex -= this.columnCount;
								}
							} else if ((keyActions(pressed) & 8) != 0) {
								if (this.choiceIndex + this.columnCount < this.choiceCount) {
									this.choiceIndex += this.columnCount;
								}
							} else if ((keyActions(pressed) & 2) != 0) {
								if (this.choiceIndex + 1 < this.choiceCount) {
									this.choiceIndex++;
								} else {
									this.choiceIndex = 0;
								}
							} else if ((keyActions(pressed) & 1) != 0) {
								if (this.choiceIndex - 1 >= 0) {
									this.choiceIndex--;
								} else {
									this.choiceIndex = this.choiceCount - 1;
								}
							}
						} else if ((keyActions(pressed) & 2) != 0) {
							if (this.choiceIndex + 1 < 3) {
								this.choiceIndex++;
							} else {
								this.choiceIndex = 0;
							}
						} else if ((keyActions(pressed) & 1) != 0) {
							if (this.choiceIndex - 1 >= 0) {
								this.choiceIndex--;
							} else {
								this.choiceIndex = 2;
							}
						}
						// Confirm turns the choice into a stage number. Grid entries 0 to 13
						// become stages 1 to 14, and list entries 0 to 2 become stages 15 to 17
						// (choiceCount + 1 + choiceIndex).
						if ((keyActions(pressed) & 0x20) != 0 || (keyActions(pressed) & 0x10) != 0) {
							if (this.stageSet == 1) {
								if (this.choiceIndex >= 3) {
									break;
								}
								stage = (this.choiceCount + 1) + this.choiceIndex;
							} else {
								stage = this.choiceIndex + 1;
							}
							releaseStageSelectImages();
							this.changeState(STATE_HERO_SELECT);
						} else if ((keyActions(pressed) & 0x40) != 0) {
							releaseStageSelectImages();
							this.changeState(STATE_MAIN_MENU);
						}
					}
					break;
				case STATE_HERO_SELECT:
					if (this.active) {
						if ((keyActions(pressed) & 2) != 0) {
							// There are seven entries (0 to 6), wrapping at both ends. Confirm
							// stores the entry in selectedHero. Both confirm and back call
							// releaseHeroSelectImages before changing state.
							if (this.heroCursor + 1 < 7) {
								this.heroCursor++;
							} else {
								this.heroCursor = 0;
							}
						} else if ((keyActions(pressed) & 1) != 0) {
							if (this.heroCursor - 1 >= 0) {
								this.heroCursor--;
							} else {
								this.heroCursor = 6;
							}
						} else if ((keyActions(pressed) & 0x20) != 0 || (keyActions(pressed) & 0x10) != 0) {
							selectedHero = this.heroCursor;
							releaseHeroSelectImages();
							this.changeState(STATE_LOADING);
						} else if ((keyActions(pressed) & 0x40) != 0) {
							releaseHeroSelectImages();
							this.changeState(STATE_STAGE_SELECT);
						}
					}
					break;
				case STATE_ACHIEVEMENTS:
					// achievementCursor is the row inside a window of achievementRows rows. Moving past either
					// edge scrolls instead, within 0 to achievementUnlocked.length - achievementRows.
					// With 13 entries and 5 rows, that range is 0 to 8.
					if ((keyActions(pressed) & 4) != 0) {
						if (this.achievementCursor > 0) {
							this.achievementCursor--;
						} else {
							if (this.achievementScroll > 0) {
								this.achievementScroll--;
							}
							this.achievementCursor = 0;
						}
					} else if ((keyActions(pressed) & 8) != 0) {
						if (this.achievementCursor < this.achievementRows - 1) {
							this.achievementCursor++;
						} else {
							if (this.achievementScroll < achievementUnlocked.length - this.achievementRows) {
								this.achievementScroll++;
							}
							this.achievementCursor = this.achievementRows - 1;
						}
					} else if ((keyActions(pressed) & 0x10) != 0 || (keyActions(pressed) & 0x20) != 0) {
						if (this.achievementDetailShown) {
							this.achievementDetailShown = false;
						} else {
							this.achievementDetailShown = true;
						}
					} else if ((keyActions(pressed) & 0x40) != 0) {
						this.achievementDetailShown = false;
						ResourceCache.removeImage("/pause.png");
						ResourceCache.removeImage("/chengjiu_1.png");
						ResourceCache.removeImage("/chengjiu_2.png");
						ResourceCache.removeImage("/chengjiu_3.png");
						ResourceCache.removeImage("/chengjiu_4.png");
						this.changeState(STATE_MAIN_MENU);
					}
					break;
				// The continue screen's keys are handled in handleLoadSaveKey, which also rebuilds
				// the level when a save exists.
				case STATE_CONTINUE:
					this.handleLoadSaveKey(pressed);
					break;
				case STATE_INTERRUPTED:
					if ((keyActions(pressed) & 0x40) != 0) {
						// Back from the interruption screen returns to pendingState and restores
						// musicEnabled. For the intro animation, introSoundOn is cleared and the menu
						// music is not restarted.
						this.changeState(this.pendingState);
						this.loadState = 0;
						this.musicEnabled = this.musicWasAllowed;
						this.limitFrameRate = false;
						if (this.pendingState != STATE_INTRO_ANIM) {
							if (this.pendingState == STATE_PLAYING) {
								this.levelPhase = 2;
							}
							if (this.musicWasAllowed) {
								this.playMusic("menu", true, 1);
							}
						} else {
							this.introSoundOn = false;
						}
						this.active = true;
					}
					break;
				// Confirm abandons the level and returns to the main menu. Back returns to play
				// with levelPhase still 2, so the pause menu shows again.
				case STATE_CONFIRM_MAIN_MENU:
					if ((keyActions(pressed) & 0x20) != 0 || (keyActions(pressed) & 0x10) != 0) {
						this.inPauseMenu = false;
						this.levelPhase = 1;
						this.menuCursor = 0;
						this.clearLevelState();
						this.changeState(STATE_MAIN_MENU);
					} else if ((keyActions(pressed) & 0x40) != 0) {
						this.changeState(STATE_PLAYING);
						this.active = true;
						if (previousState == STATE_PLAYING) {
							this.levelPhase = 2;
						}
					}
					break;
				case STATE_INTRO_ANIM:
					// Input is read only while fadeOutRunning is set. Both answers set transitionRunning
					// and stop the fade, but only confirm turns sound on and plays "sound1".
					if (this.fadeOutRunning) {
						if ((keyActions(pressed) & 0x20) != 0 || (keyActions(pressed) & 0x10) != 0) {
							this.musicEnabled = true;
							this.introSoundOn = true;
							this.transitionRunning = true;
							this.fadeOutRunning = false;
							this.playMusic("sound1", false, 1);
						} else if ((keyActions(pressed) & 0x40) != 0) {
							this.musicEnabled = false;
							this.introSoundOn = false;
							this.transitionRunning = true;
							this.fadeOutRunning = false;
						}
					}
					break;
				// Confirm clears the midlet's trialMode and quits. Back returns to the main menu
				// and drops the screen images.
				case STATE_MORE_GAMES:
					if ((keyActions(pressed) & 0x20) != 0 || (keyActions(pressed) & 0x10) != 0) {
						CMidlet.instance.trialMode = false;
						CMidlet.instance.quit();
					} else if ((keyActions(pressed) & 0x40) != 0) {
						this.changeState(STATE_MAIN_MENU);
						exitBackground = null;
						moreGamesImage = null;
					}
					break;
				// Both keys quit; only confirm clears trialMode first.
				case STATE_EXIT_MORE_GAMES:
					if ((keyActions(pressed) & 0x20) != 0 || (keyActions(pressed) & 0x10) != 0) {
						CMidlet.instance.trialMode = false;
						CMidlet.instance.quit();
					} else if ((keyActions(pressed) & 0x40) != 0) {
						CMidlet.instance.quit();
					}
					break;
			}
			// animFrame stands still while the pause menu is open. This also delays the frame-30
			// switch on the loading screen.
			if (!this.inPauseMenu) {
				animFrame = animFrame + 1;
			}
			// Per-state updates run after input, so a changeState made by input, which resets
			// active and animFrame, is already in force here.
			switch (screenState) {
				case STATE_PLAYING:
					if (this.active) {
						this.updateGame();
					}
					break;
				case STATE_TUTORIAL:
					if (this.active && this.loadState == 0) {
						this.updateGame();
					}
					break;
				case STATE_LOADING:
					// changeState zeroed animFrame, and initLevel already ran when this screen was
					// entered, so the loading screen shows for 30 frames before play starts.
					if (animFrame == 30) {
						this.changeState(STATE_PLAYING);
					}
					break;
				case STATE_NEXT_STAGE:
					if (stageCleared) {
						// Stages 16 and 19 return to the main menu instead of going to the
						// loading screen.
						if (stage != 16 && stage != 19) {
							this.changeState(STATE_LOADING);
						} else {
							this.changeState(STATE_MAIN_MENU);
						}
					}
					break;
			}
			// Drawing comes last. It also runs the screen wipe that sets active.
			this.paintScreen(screen);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Frame loop that never exits. Each pass finishes any pending paint, calls repai_m for the
	 * next frame, and then waits out the rest of LevelData.frameMillis.
	 */
	public final void run() {
		long startTime;
		Thread.yield();

		do {
			Thread.yield();
			startTime = System.currentTimeMillis();
			this.serviceRepaints();
			this.repai_m();
			// Play runs at one frame per LevelData.frameMillis ms, the rate the per-second timers
			// count with (1000 / frameMillis frames); hideNotify sets limitFrameRate while the game
			// is interrupted.
			if (!this.limitFrameRate) {
				long elapsed;
				// wait out the rest of the frame time
				do {
					// The wait ends after LevelData.frameMillis ms, or at once if elapsed is
					// negative, so a clock stepping back cannot stall this thread.
					Thread.yield();
				} while ((elapsed = System.currentTimeMillis() - startTime) < LevelData.frameMillis
						&& elapsed >= 0L);
			}
		} while (true);
	}

	/**
	 * Switches screens. All transient UI state first goes back to its default: cursors, open
	 * panels, key latches and animFrame. active is cleared, so the next screen starts with the
	 * wipe. Only some screens need setup, done in the switch. Exceptions are printed and leave the
	 * new state in place.
	 */
	private void changeState(byte state) {
		try {
			this.choiceIndex = 0;
			this.gradeFrame = 0;
			GameCanvas.mainMenuCursor = 0;
			GameCanvas.buildPanelOpen = false;
			GameCanvas.towerPanelOpen = false;
			this.towerPanelPage = 1;
			this.confirmReady = false;
			this.active = false;
			GameCanvas.animFrame = 0;
			// The old screen is remembered, so the exit prompt can return to it.
			GameCanvas.previousState = GameCanvas.screenState;
			GameCanvas.screenState = state;
			// Dropping latched keys keeps the key that caused the change from acting again on the
			// new screen.
			this.pressedKeys = 0;
			this.heldKeys = this.releasedKeys = 0;
			switch (GameCanvas.screenState) {
			case 0: {
				if (this.logoImages == null) {
					this.logoImages = new Image[this.logoFileNames.length];
				}
				for (int i = 0; i < this.logoFileNames.length; ++i) {
					this.logoImages[i] = ResourceCache.loadImage("/" + this.logoFileNames[i]);
				}

				return;
			}
			case STATE_SOUND_PROMPT: {
				return;
			}
			case STATE_STARTUP: {
				return;
			}
			case STATE_MAIN_MENU: {
				GameCanvas.stageCleared = false;
				GameCanvas.levelAborted = false;
				// Music starts only once musicEnabled is set.
				if (this.musicEnabled) {
					this.playMusic("menu", true, 1);

					return;
				}

				break;
			}
			case 5: {
				return;
			}
			case STATE_ABOUT: {
				return;
			}
			case STATE_HELP: {
				return;
			}
			case STATE_PLAYING: {
				return;
			}
			// Entering the loading screen builds the level for the current stage.
			case STATE_LOADING: {
				this.initLevel();

				return;
			}
			// The next-stage screen empties the wave counters and the tower and monster
			// containers. The loading screen then rebuilds them for the new stage.
			case STATE_NEXT_STAGE: {
				this.clearWaveState();

				return;
			}
			// A resume after an interruption (loadState 1) keeps the tutorial as it was, because
			// loadState is cleared only after this call. Otherwise all flags are cleared and stage
			// 0 is built.
			case STATE_TUTORIAL: {
				if (this.loadState != 0) {
					break;
				}

				for (int i = 0; i < GameCanvas.tutorialSteps.length; ++i) {
					GameCanvas.tutorialSteps[i] = 0;
				}

				GameCanvas.stage = 0;
				this.initLevel();

				return;
			}
			case STATE_STAGE_SELECT: {
				return;
			}
			case STATE_HERO_SELECT: {
				return;
			}
			// screenWidth is fixed to 320 here, so the 320 branch loads its images and the spacing
			// is 70. The columns land at x 88, 160 and 230, and baseY becomes 240 / 2 - 80 = 40.
			case STATE_INTRO_ANIM: {
				this.screenWidth = 320;
				this.screenHeight = 240;
				if (this.screenWidth == 128) {
					this.smallScreen = true;

					try {
						this.characterImages = new Image[6];
						this.gameLogoImage = Image.createImage("/logo/gameLogo.png");
						this.characterImages[2] = Image.createImage("/logo/logo2.png");
						this.characterImages[4] = Image.createImage("/logo/logo4.png");
					} catch (Exception e) {
						break;
					}
				} else {
					try {
						this.gameLogoImage = Image.createImage("/logo/gameLogo.png");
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

  /**
   * Draws the current screen after clearing to black, then overlays the achievement banner when
   * one is pending. Several cases also advance timers or change state from here, so drawing and
   * logic are not fully separate.
   */
  private void paintScreen(Graphics graphics) {
    try {
      fillScreen(0);
      switch (screenState) {
      case 0:
        // The logo screen paints white over the black clear.
        fillScreen(0xffffffff);
        if (animFrame <= 30) {
          // logoImages must be loaded before state 0 runs. The first logo shows for animFrame up to 30,
          // the second for 31..60.
          graphics.drawImage(logoImages[0], 160, 120, 3);
        } else if (animFrame <= 60) {
          graphics.drawImage(logoImages[1], 160, 120, 3);
        } else {
          ResourceCache.removeImage('/' + logoFileNames[0]);
          ResourceCache.removeImage('/' + logoFileNames[1]);
          logoImages = null;
          changeState(STATE_SOUND_PROMPT);
        }
        break;

      case STATE_SOUND_PROMPT:
        graphics.setColor(0xffffffff);
        graphics.drawString("Bạn muốn mở nhạc ? ", 160, 120, 17);
        drawSoftKeys(graphics, "ok", "ko", -1);
        break;

      case STATE_STARTUP:
        graphics.setColor(0xffffffff);
        graphics.drawString("Phím bất kì tiếp tục", 160, 120, 17);
        break;

      case STATE_MAIN_MENU:
        helpFromMenu = true;
        graphics.setColor(0xff0000);
        graphics.drawString(menuItems[mainMenuCursor], 160, 240 - (font.getHeight() << 2), 17);
        drawClipped(graphics, ResourceCache.loadImage("/menu_1.png"), 0, 0,
            ResourceCache.loadImage("/menu_1.png").getWidth(),
            ResourceCache.loadImage("/menu_1.png").getHeight(),
            0, 0, 0, 0);
        switch (menuLevel) {

        case 0:
          // blinking cursor
          if (animFrame % 10 != 0) {
            graphics.drawImage(ResourceCache.loadImage("/menu_4.png"), 160,
                230 - boardHeight, 3);
          }
          // menu_2.png holds three stacked frames. animFrame / 5 % 3 picks one, so each frame
          // shows for five frames.
          drawClipped(graphics, ResourceCache.loadImage("/menu_2.png"), 0,
              animFrame / 5 % 3 * ResourceCache.loadImage("/menu_2.png").getHeight() / 3,
              ResourceCache.loadImage("/menu_2.png").getWidth(),
              ResourceCache.loadImage("/menu_2.png").getHeight() / 3,
              0, 36 + boardX, 250 - boardHeight, 0);
          break;

        case 1:
          if (mainMenuCursor == 4 && !musicEnabled) {
            // menu_6.png is cut into frameDelay (10) equal rows indexed by mainMenuCursor. With the
            // cursor on 4 and musicEnabled false, the last row (frameDelay - 1) shows instead. A
            // 200-pixel sheet gives 20-pixel rows, the last at y 180.
            drawClipped(graphics, ResourceCache.loadImage("/menu_6.png"), 0,
                (frameDelay - 1) * ResourceCache.loadImage("/menu_6.png").getHeight() / frameDelay,
                ResourceCache.loadImage("/menu_6.png").getWidth(),
                ResourceCache.loadImage("/menu_6.png").getHeight() / frameDelay,
                0, 160, boardBottom, 3);
          } else {
            drawClipped(graphics, ResourceCache.loadImage("/menu_6.png"), 0,
                mainMenuCursor * ResourceCache.loadImage("/menu_6.png").getHeight() / frameDelay,
                ResourceCache.loadImage("/menu_6.png").getWidth(),
                ResourceCache.loadImage("/menu_6.png").getHeight() / frameDelay,
                0, 160, boardBottom, 3);
          }
          // left and right arrows wobble every few frames
          drawClipped(graphics, ResourceCache.loadImage("/menu_5.png"), 0, 0,
              ResourceCache.loadImage("/menu_5.png").getWidth() / 2,
              ResourceCache.loadImage("/menu_5.png").getHeight(),
              0, 95 + (animFrame / 3 % 2 == 0 ? -2 : 2), boardBottom, 3);
          drawClipped(graphics, ResourceCache.loadImage("/menu_5.png"),
              ResourceCache.loadImage("/menu_5.png").getWidth() / 2, 0,
              ResourceCache.loadImage("/menu_5.png").getWidth() / 2,
              ResourceCache.loadImage("/menu_5.png").getHeight(),
              0, 225 + (animFrame / 3 % 2 == 0 ? 2 : -2), boardBottom, 3);
          break;

        default:
          break;
        }
        break;
        case STATE_ABOUT:
          paintInfo(graphics);
          break;

        case STATE_HELP:
          paintHelp(graphics);
          break;
          
        // The exit prompt, more-games and final exit screens share one layout: black, last.png,
        // then parts of more.png cut out with clip rectangles. The image is shifted so only the
        // wanted part falls inside each clip. For example, the 12×12 lower-left clip here shows
        // the part of more.png that starts at x 72, y 90.
        case STATE_EXIT_PROMPT: {
          try {
            if (exitBackground == null) {
              exitBackground = Image.createImage("/last.png");
            }
            if (moreGamesImage == null) {
              moreGamesImage = Image.createImage("/more.png");
            }
          } catch (Exception e) {}
          graphics.setClip(0, 0, screenW, screenH);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenW, screenH);
          graphics.drawImage(exitBackground, 0, 0, 0);
          graphics.setClip(screenW / 2 - 40, screenH / 2, 80, 12);
          graphics.drawImage(moreGamesImage, screenW / 2 - 40 - 54, screenH / 2 - 18, 0);
          graphics.setClip(0, screenH - 14, 12, 12);
          graphics.drawImage(moreGamesImage, -72, screenH - 14 - 90, 0);
          graphics.setClip(screenW - 12, screenH - 14, 12, 12);
          graphics.drawImage(moreGamesImage, screenW - 12 - 84, screenH - 14 - 90, 0);
        } break;
          
        case STATE_MORE_GAMES: {
          try {
            if (exitBackground == null) {
              exitBackground = Image.createImage("/last.png");
            }
            if (moreGamesImage == null) {
              moreGamesImage = Image.createImage("/more.png");
            }
          } catch (Exception e) {}
          graphics.setClip(0, 0, screenW, screenH);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenW, screenH);
          graphics.drawImage(exitBackground, 0, 0, 0);
          graphics.setClip(screenW / 2 - 60, screenH / 2, 120, 12);
          graphics.drawImage(moreGamesImage, screenW / 2 - 60, screenH / 2, 0);
          graphics.setClip(screenW / 2 - 40, screenH / 2 + 20, 120, 12);
          graphics.drawImage(moreGamesImage, screenW / 2 - 40 - 120, screenH / 2 + 20, 0);
          graphics.setClip(0, screenH - 14, 24, 12);
          graphics.drawImage(moreGamesImage, 0, screenH - 14 - 90, 0);
          graphics.setClip(screenW - 24, screenH - 14, 24, 12);
          graphics.drawImage(moreGamesImage, screenW - 24 - 24, screenH - 14 - 90, 0);
        } break;
          
        case STATE_EXIT_MORE_GAMES: {
          try {
            if (exitBackground == null) {
              exitBackground = Image.createImage("/last.png");
            }
            if (moreGamesImage == null) {
              moreGamesImage = Image.createImage("/more.png");
            }
          } catch (Exception e) {}
          graphics.setClip(0, 0, screenW, screenH);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenW, screenH);
          graphics.drawImage(exitBackground, 0, 0, 0);
          graphics.setClip(screenW / 2 - 40, screenH / 2, 80, 48);
          graphics.drawImage(moreGamesImage, screenW / 2 - 40 - 54, screenH / 2 - 36, 0);
          graphics.setClip(0, screenH - 14, 24, 12);
          graphics.drawImage(moreGamesImage, 0, screenH - 14 - 90, 0);
          graphics.setClip(screenW - 24, screenH - 14, 24, 12);
          graphics.drawImage(moreGamesImage, screenW - 24 - 48, screenH - 14 - 90, 0);
        } break;

        case STATE_PLAYING:
          // screen shake: the horizontal offset flips sign every frame
          if (flashing) {
            screenGraphics.translate(shakeOffset, 0);
            shakeOffset = -shakeOffset;
          }
          drawScreen(graphics);
          updateWipe();
          if (flashing) {
            screenGraphics.translate(shakeOffset, 0);
          }
          break;

        // The clip width grows by 8 every two frames, through 107, 115, 123 and 131, revealing the
        // loading picture a step at a time.
        case STATE_LOADING:
          drawClipped(graphics, ResourceCache.loadImage("/loading.png"), 0, 0, 107
              + (animFrame / 2 % 4 << 3),
              ResourceCache.loadImage("/loading.png").getHeight(), 0, 85, 120, 0);
          break;

        case STATE_NEXT_STAGE:
          graphics.setColor(0xffffffff);
          graphics.drawString("Chúc mừng thăng cấp ....... ", 160, 120, 17);
          break;

        case STATE_TUTORIAL:
          // While the tutorial is interrupted (loadState 1), it shows only the black clear.
          if (loadState == 0) {
            drawScreen(graphics);
            paintDialogue(graphics);
            updateWipe();
          }
          break;

        case STATE_STAGE_SELECT:
          paintStageSelect(graphics);
          updateWipe();
          break;

        case STATE_HERO_SELECT:
          // Hero screen. The portrait, skill and talent cells are picked by heroCursor from strips
          // of equal-sized cells; for example, ui_tou.png is read from x heroCursor × 32.
          graphics.drawImage(ResourceCache.loadImage("/pause.png"), 0, 0, 0);
          drawClipped(graphics, ResourceCache.loadImage("/guanqia_2.png"),
              0, 17, ResourceCache.loadImage("/guanqia_2.png").getWidth(), 17,
              0, 160, 30, 3);
          drawClipped(graphics, ResourceCache.loadImage("/hero_1.png"), 0, 0,
              ResourceCache.loadImage("/hero_1.png").getWidth() >> 1,
              ResourceCache.loadImage("/hero_1.png").getHeight(),
              0, 30, 46, 0);
          drawClipped(graphics,
              ResourceCache.loadImage("/ui_tou.png"),
              heroCursor * portraitSize, 0, portraitSize, portraitSize, 0,
              35, 51, 0);
          drawClipped(graphics, ResourceCache.loadImage("/hero_1.png"),
              ResourceCache.loadImage("/hero_1.png").getWidth() >> 1, 0,
              ResourceCache.loadImage("/hero_1.png").getWidth() >> 1,
              ResourceCache.loadImage("/hero_1.png").getHeight(),
              0, 135, 46, 0);
          graphics.setColor(0xC18505);
          graphics.drawRect(75, 45, 200, 145);
          graphics.setColor(0x3E2706);
          graphics.drawLine(20, 191, 220, 191);
          drawClipped(graphics, ResourceCache.loadImage("/guoguanpingjia.png"),
              0, 26,
              ResourceCache.loadImage("/guoguanpingjia.png").getWidth(), 13, 0,
              67, 50, 0);
          drawClipped(graphics, ResourceCache.loadImage("/kuang_1.png"),
              0, 0, ResourceCache.loadImage("/kuang_1.png").getWidth(),
              ResourceCache.loadImage("/kuang_1.png").getHeight(), 0, 80, 65,
              0);

          drawClipped(graphics, ResourceCache.loadImage("/guoguanpingjia.png"),
              0, 13,
              ResourceCache.loadImage("/guoguanpingjia.png").getWidth(), 13, 0,
              67, 110, 0);

          drawClipped(graphics, ResourceCache.loadImage("/kuang_2.png"),
              0, 0, ResourceCache.loadImage("/kuang_2.png").getWidth(),
              ResourceCache.loadImage("/kuang_2.png").getHeight(), 0, 80,
              127, 0);
          drawClipped(graphics, ResourceCache.loadImage("/kuang_2.png"),
              0, 0, ResourceCache.loadImage("/kuang_2.png").getWidth(),
              ResourceCache.loadImage("/kuang_2.png").getHeight(), 0, 80,
              162, 0);
          // Row 0 of ui_ji1.png holds the ready version of each skill icon.
          drawClipped(graphics, ResourceCache.loadImage("/ui_ji1.png"),
              heroCursor * cooldownSize, 0, cooldownSize, cooldownSize, 0, 84, 68, 20);

          drawClipped(graphics, ResourceCache.loadImage("/tianfu_1.png"),
              0, 13 * heroCursor,
              ResourceCache.loadImage("/tianfu_1.png").getWidth(), 13, 0, 127,
              50, 0);

          drawClipped(graphics, ResourceCache.loadImage("/tianfu_2.png"),
              0, 27 * heroCursor,
              ResourceCache.loadImage("/tianfu_2.png").getWidth(), 27, 0, 121,
              70, 0);

          // Two 19-pixel cells per level: (heroCursor * 19) << 1 is level * 38, so level 1 uses
          // x 38 here and x 57 below.
          drawClipped(graphics, ResourceCache.loadImage("/ui_ji2.png"),
              heroCursor * innerHeight << 1, 0, innerHeight, innerHeight, 0,
              84,
              130, 20);

          drawClipped(graphics, ResourceCache.loadImage("/ui_ji2.png"),
              innerHeight + (heroCursor * innerHeight << 1), 0, innerHeight,
              innerHeight, 0, 84, 165, 20);

          // ji_1.png holds two 13-pixel text lines per hero, which is why it starts at 26 ×
          // heroCursor.
          drawClipped(graphics, ResourceCache.loadImage("/ji_1.png"),
              0, 26 * heroCursor,
              ResourceCache.loadImage("/ji_1.png").getWidth(), 13, 0, 127,
              110, 0);
          drawClipped(graphics, ResourceCache.loadImage("/ji_1.png"),
              0, 26 * heroCursor + 13,
              ResourceCache.loadImage("/ji_1.png").getWidth(), 13, 0, 187,
              110, 0);

          drawClipped(graphics, ResourceCache.loadImage("/ji_2.png"),
              0, 54 * heroCursor,
              ResourceCache.loadImage("/ji_2.png").getWidth(), 27, 0, 121,
              127, 0);

          drawClipped(graphics, ResourceCache.loadImage("/ji_2.png"),
              0, 54 * heroCursor + 27,
              ResourceCache.loadImage("/ji_2.png").getWidth(), 27, 0, 121,
              162, 0);

          updateWipe();
          break;

        case STATE_ACHIEVEMENTS:
          paintAchievements(graphics);
          break;

        case STATE_CONTINUE:

          graphics.setColor(0x000000);
          graphics.fillRect(0, 0, 320, 240);
          graphics.setColor(0xffffff);
          graphics.setClip(0, 0, 320, 240);
          // Mode 0 asks whether to load, and mode 1 says there is no save. handleLoadSaveKey
          // switches between them.
          switch (confirmMode) {

          case 0:
            graphics.drawString("Xác nhận đọc lưu trữ ！ ", 160, 120, 17);
            graphics.drawString("ok", 2, 238, 36);
            graphics.drawString("ko", 318, 238, 40);
            break;

          case 1:
            graphics.drawString("Trò chơi không lưu trữ ！", 160, 120, 17);
            graphics.drawString("Trở về", 318, 238, 40);
            break;

          default:
            break;
          }
          break;

        case STATE_INTERRUPTED:
          graphics.setColor(0xffffffff);
          graphics.drawString("Trở về trò chơi", 160, 120, 17);
          drawSoftKeys(graphics, "", "Trở về", -1);
          break;

        case STATE_CONFIRM_MAIN_MENU:
          graphics.setColor(0xffffffff);
          graphics.drawString("Xác nhận trở về menu chính ? ", 160, 120,
              17);
          drawSoftKeys(graphics, "ok", "ko", -1);
          break;

        case STATE_INTRO_ANIM:
          if (smallScreen) {
            // timed sequence of splash images before returning to the menu
            stateCounter++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The counter is bumped before these checks, so the ranges run: 1..20 gameLogoImage on
            // black, 21..40 characterImages[2] on white, 41..70 characterImages[4] on white. On
            // tick 71 the images are dropped and state 3 takes over. The checks must stay highest
            // threshold first.
            if (stateCounter > 70) {
              gameLogoImage = null;
              characterImages[4] = null;
              characterImages[2] = null;
              changeState(STATE_MAIN_MENU);
              currentRow = 0;
            } else if (stateCounter > 40) {
              graphics.setColor(0xffffff);
              graphics.fillRect(0, 0, screenWidth, screenHeight);
              graphics.drawImage(characterImages[4],
                  screenWidth / 2, screenHeight / 2 - 10, 3);
            } else if (stateCounter > 20) {
              graphics.setColor(0xffffff);
              graphics.fillRect(0, 0, screenWidth, screenHeight);
              graphics.drawImage(characterImages[2],
                  screenWidth / 2, screenHeight / 2 - 10, 3);
            } else if (stateCounter > 0) {
              graphics.setColor(0);
              graphics.fillRect(0, 0, screenWidth, screenHeight);
              graphics.drawImage(gameLogoImage, screenWidth / 2, 0, 17);
            }
          } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Large-screen intro: the logo for about 20 ticks, then the sound question until pai_m
            // gets an answer, then the transition rows, then a closing wait.
            if (fadeInRunning) {
              graphics.setColor(0);
              graphics.fillRect(0, 0, screenWidth, screenHeight);
              graphics.drawImage(gameLogoImage, screenWidth / 2, 0, 17);
              if (fadeInRunning) {
                stateCounter++;
                if (stateCounter > 20) {
                  fadeInRunning = false;
                  stateCounter = 0;
                }
              }
            } else if (fadeOutRunning) {
              // stateCounter keeps counting here, but nothing reads it before the later stages
              // reset it.
              graphics.setColor(0);
              graphics.fillRect(0, 0, screenWidth, screenHeight);
              graphics.drawImage(gameLogoImage, screenWidth / 2, 0, 17);
              stateCounter++;
              graphics.setColor(0xff0000);
              graphics.drawImage(fadeImage, 0, screenHeight, 36);
            } else if (transitionRunning) {
              // advance one row every five ticks
              animTimer++;
              // animTimer / 5 % 2 becomes 1 when the timer reaches 5, so each row lasts five ticks
              // before animTimer restarts.
              switch (animTimer / 5 % 2) {
              default:
                break;
              case 1:
                currentRow++;
                animTimer = 0;
                break;
              }
              // Once currentRow reaches the last row, the transition ends and that row stays on
              // screen for the closing wait.
              if (currentRow >= drawCommands.length - 1) {
                transitionRunning = false;
                stateCounter = 0;
                animTimer = 0;
              }
              paintTransition(graphics);
            } else {
              // After the rows, the last frame stays for more than 30 ticks and, if the jingle was
              // started, until the player reports it has stopped.
              graphics.setColor(0);
              graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
              paintTransition(graphics);
              stateCounter++;
              // The jingle has ended when the player is back in PREFETCHED (300); MicroEmulator
              // closes a MIDI player at the end of its media instead (CLOSED, 0).
              if (stateCounter > 30
                  && (!introSoundOn || musicPlayer.getState() == Player.PREFETCHED || musicPlayer.getState() == Player.CLOSED)) {
                changeState(STATE_MAIN_MENU);
                gameLogoImage = null;
                fadeImage = null;
                background = null;
                characterImages = null;
                enemyImage = null;
                bulletImage = null;
                currentRow = 0;
              }
            }
          }

          break;

        default:
          break;
        }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    if (achievementPending) {
      // achievement banner: three frames shown in turn at the bottom of the screen
      graphics.setClip(0, 192, 320, 48);
      achievementTimer++;
      switch (achievementPhase) {
      case 0:
        // Banner phases: phase 0 shows row 0 of chengjiu.png for 2 frames, phase 1 shows row 1 for
        // 40 frames, and phases 2 and 3 show row 2 for 2 frames each, after which the flag drops.
        if (achievementTimer == 2) {
          achievementPhase++;
          achievementTimer = 0;
        }
        drawClipped(graphics,
            ResourceCache.loadImage("/chengjiu.png"), 0, 0,
            ResourceCache.loadImage("/chengjiu.png").getWidth(),
            ResourceCache.loadImage("/chengjiu.png").getHeight() / 3, 0,
            160 - ResourceCache.loadImage("/chengjiu.png").getWidth() / 2,
            192, 0);
        return;

      case 1:

        if (achievementTimer == 40) {
          achievementPhase++;
          achievementTimer = 0;
        }
        drawClipped(graphics,
            ResourceCache.loadImage("/chengjiu.png"), 0,
            1 * (ResourceCache.loadImage("/chengjiu.png").getHeight() / 3),
            ResourceCache.loadImage("/chengjiu.png").getWidth(),
            ResourceCache.loadImage("/chengjiu.png").getHeight() / 3, 0,
            160 - ResourceCache.loadImage("/chengjiu.png").getWidth() / 2,
            192, 0);
        return;

      case 2:
        if (achievementTimer == 2) {
          achievementPhase++;
          achievementTimer = 0;
        }
        drawClipped(graphics,
            ResourceCache.loadImage("/chengjiu.png"), 0,
            2 * (ResourceCache.loadImage("/chengjiu.png").getHeight() / 3),
            ResourceCache.loadImage("/chengjiu.png").getWidth(),
            ResourceCache.loadImage("/chengjiu.png").getHeight() / 3, 0,
            160 - ResourceCache.loadImage("/chengjiu.png").getWidth() / 2,
            192, 0);
        return;

      case 3:
        if (achievementTimer == 2) {
          achievementPhase = 0;
          achievementTimer = 0;
          achievementPending = false;
        }
        drawClipped(graphics,
            ResourceCache.loadImage("/chengjiu.png"), 0,
            2 * (ResourceCache.loadImage("/chengjiu.png").getHeight() / 3),
            ResourceCache.loadImage("/chengjiu.png").getWidth(),
            ResourceCache.loadImage("/chengjiu.png").getHeight() / 3, 0,
            160 - ResourceCache.loadImage("/chengjiu.png").getWidth() / 2,
            192, 0);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Help screen. It wraps helpText to 270 px (boxWidth minus mpValue) on every frame and draws
   * helpLineCount lines of the current page, 2 px apart. wrappedLineCount is refreshed here, and
   * pai_m's paging uses it on the next frame.
   */
  private void paintHelp(Graphics g) {
    g.setClip(0, 0, 320, 240);
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);
    currentLines = GraphicsUtil.wrapText(helpText, boxWidth - mpValue, 0);
    if (currentLines != null) {
      wrappedLineCount = currentLines.length;
      int i = pageIndex * helpLineCount;
      int j = 0;
      for (; i < currentLines.length && j < helpLineCount; i++, j++)
        GraphicsUtil.drawOutlinedString(g, currentLines[i], 20,
            53 + j * (fontHeight + 2), 0, -1, 20);

      g.setColor(0xffffff);
      g.drawString("Trợ giúp trò chơi", 160, 5, 17);
      // wrappedLineCount keeps the wrapped line count. For 20 lines, 20 / 8 = 2 is shown as a total of 3.
      g.drawString("<<  " + (pageIndex + 1) + " / "
          + (wrappedLineCount / helpLineCount < helpLineCount
              ? wrappedLineCount / helpLineCount + 1
              : wrappedLineCount / helpLineCount)
          + "  >>", 160, 220, 17);
      g.drawString("Trở về", 318, 238, 40);
    }
  }

  /**
   * Same layout and paging as paintHelp, applied to aboutText.
   */
  private void paintInfo(Graphics graphics) {
    graphics.setClip(0, 0, 320, 240);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, 240);

    currentLines = GraphicsUtil.wrapText(aboutText, boxWidth - mpValue, 0);
    if (currentLines != null) {
      wrappedLineCount = currentLines.length;
      int i = pageIndex * helpLineCount;
      int j = 0;
      for (; i < currentLines.length && j < helpLineCount; i++, j++)
        GraphicsUtil.drawOutlinedString(graphics, currentLines[i], 20,
            53 + j * (fontHeight + 2), 0, -1, 20);

      graphics.setColor(0xffffff);
      graphics.drawString("Thông tin trò chơi", 160, 5, 17);
      graphics.drawString("<<  " + (pageIndex + 1) + " / "
          + (wrappedLineCount / helpLineCount < helpLineCount
              ? wrappedLineCount / helpLineCount + 1
              : wrappedLineCount / helpLineCount)
          + "  >>", 160, 220,
          17);
      graphics.drawString("Trở về", 318, 238, 40);
    }
  }

  /**
   * Moves from the startup screen to the main menu once confirmReady shows that a key or the
   * pointer is down.
   */
  private void exitIfPending() {
    if (confirmReady) {
      try {
        changeState(STATE_MAIN_MENU);
        return;
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Drops the main menu images from the cache before leaving for a screen that does not draw them.
   */
  private static void unloadMenuImages() {
    ResourceCache.removeImage("/menu_1.png");
    ResourceCache.removeImage("/menu_2.png");
    ResourceCache.removeImage("/menu_6.png");
    ResourceCache.removeImage("/menu_4.png");
    ResourceCache.removeImage("/menu_5.png");
  }

    /**
     * Continue screen input. Confirm reads the save record, rebuilds the level around it and
     * enters play. With no record it shows the no-save message instead, and back leaves from
     * either mode. The reads must match the pause-menu writer field by field.
     */
    private void handleLoadSaveKey(int keyState) {
        switch (confirmMode) {
            case 0:
                if ((keyActions(keyState) & 32) != 0 || (keyActions(keyState) & 16) != 0) {
                    try {
                        // The store is opened to count its records, then closed and opened again
                        // for the read.
                        openRecordStore();
                        if (recordStore.getNumRecords() > 0) {
                            recordStore.closeRecordStore();
                            try {
                                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                                if (recordStore.getNumRecords() > 0) {
                                    // Record 1 is read; the saver keeps the whole game in that one
                                    // record.
                                    byte[] recordData = recordStore.getRecord(1);
                                    System.out.println("Ghi ch\u00e9p");
                                    recordStore.closeRecordStore();
                                    // read back in the same order the pause menu writes it
                                    ByteArrayInputStream recordInputStream = new ByteArrayInputStream(recordData);
                                    DataInputStream dataInputStream = new DataInputStream(recordInputStream);
                                    stageSet = dataInputStream.readInt();
                                    int towerCount = dataInputStream.readInt();
                                    stage = dataInputStream.readInt();
                                    gold = dataInputStream.readInt();
                                    selectedHero = dataInputStream.readInt();
                                    lives = dataInputStream.readInt();
                                    // The saved phase is read to keep the stream aligned but
                                    // replaced with 1, so a loaded game resumes running instead of
                                    // paused.
                                    levelPhase = dataInputStream.readByte();
                                    levelPhase = 1;
                                    tutorialMode = dataInputStream.readBoolean();
                                    frameCount = dataInputStream.readInt();
                                    enemiesAlive = dataInputStream.readInt();
                                    batchStart = dataInputStream.readInt();
                                    batchTotal = dataInputStream.readInt();
                                    waveIndex = dataInputStream.readInt();
                                    deadCount = dataInputStream.readInt();
                                    bonusUnlocked = dataInputStream.readBoolean();
                                    frames = dataInputStream.readInt();
                                    spawnCount = dataInputStream.readInt();
                                    canUseItem = dataInputStream.readBoolean();
                                    cooldownTicks = dataInputStream.readInt();
                                    cooldownCount = dataInputStream.readInt();
                                    cursorScreenX = dataInputStream.readInt();
                                    cursorScreenY = dataInputStream.readInt();
                                    cursorMapX = dataInputStream.readInt();
                                    cursorMapY = dataInputStream.readInt();
                                    offsetX = dataInputStream.readInt();
                                    offsetY = dataInputStream.readInt();
                                    // Towers were written as tile x, tile y, code and damage, four
                                    // ints each.
                                    savedTowerPositions = new int[towerCount << 1];
                                    savedTowerTypes = new int[towerCount];
                                    savedTowerDamage = new int[towerCount];
                                    for (int i = 0; i < towerCount; i++) {
                                        savedTowerPositions[i << 1] = dataInputStream.readInt();
                                        savedTowerPositions[(i << 1) + 1] = dataInputStream.readInt();
                                        savedTowerTypes[i] = dataInputStream.readInt();
                                        savedTowerDamage[i] = dataInputStream.readInt();
                                    }
                                    // There is one entry per slot from batchStart to batchTotal;
                                    // empty slots were saved as zeros.
                                    savedMonsterPositions = new int[batchTotal - batchStart << 1];
                                    savedMonsterCodes = new int[batchTotal - batchStart];
                                    savedMonsterFlags = new int[batchTotal - batchStart];
                                    for (int i = 0; i < batchTotal - batchStart; i++) {
                                        savedMonsterPositions[i << 1] = dataInputStream.readInt();
                                        savedMonsterPositions[(i << 1) + 1] = dataInputStream.readInt();
                                        savedMonsterCodes[i] = dataInputStream.readInt();
                                        savedMonsterFlags[i] = dataInputStream.readInt();
                                    }
                                    for (int i = 0; i < achievementUnlocked.length; i++) {
                                        achievementUnlocked[i] = dataInputStream.readInt();
                                    }
                                    for (int i = 0; i < stageRatings.length; i++) {
                                        stageRatings[i] = dataInputStream.readInt();
                                    }
                                    recordInputStream.close();
                                    dataInputStream.close();
                                    recordStore.closeRecordStore();
                                } else {
                                    System.out.println("Kh\u00f4ng c\u00f3 ghi ch\u00e9p");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Containers are sized from the stage's row in stageWaves, not from the
                            // saved counts.
                            towers = new Vector(stageWaves[stage][0]);
                            monsters = new Monster[stageWaves[stage][1]];
                            drawOrderKeys = new int[stageWaves[stage][1]];
                            drawOrderMonsters = new int[stageWaves[stage][1]];
                            gameMap.dirty = true;
                            // Loading marks the saved hero's talent flag, as starting a level
                            // does.
                            talentFlags[selectedHero] = 1;
                            backgroundImage = ResourceCache.loadImage("/n1.png");
                            if (tutorialMode) {
                                // In tutorialMode the first map is always loaded, whatever stage was
                                // saved.
                                gameMap.loadMap("/map1.bin");
                            } else {
                                gameMap.loadMap(new StringBuffer().append("/map").append(stage).append(".bin").toString());
                            }
                            // Tiles are 16 px, so << 4 turns the map size into pixels.
                            mapPixelWidth = TileMap.mapWidthTiles[0] << 4;
                            mapPixelHeight = TileMap.mapHeightTiles[0] << 4;
                            initGates();
                            // The saved towers and monsters are put back before play starts.
                            // changeState does no level setup for PLAYING, so the restored gold,
                            // lives and wave counters are kept.
                            addTowersWithValues(savedTowerPositions, savedTowerTypes, savedTowerDamage);
                            loadBatch(savedMonsterPositions, savedMonsterCodes, savedMonsterFlags);
                            changeState(STATE_PLAYING);
                        } else {
                            // No record yet, so the screen switches to the no-save message.
                            confirmMode = 1;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ((keyActions(keyState) & 64) != 0) {
                    changeState(STATE_MAIN_MENU);
                }
                break;
            case 1:
                if ((keyActions(keyState) & 64) != 0) {
                    confirmMode = 0;
                }
                break;
        }
    }

    /**
     * Shows achievementRows rows starting at achievementScroll, so achievementScroll + achievementRows
     * must not exceed 13. Each sheet row holds one achievement and is 1/13 of the sheet height.
     */
    private void paintAchievements(Graphics screen) {
        // pause.png is the full-screen background.
        drawClipped(screen, ResourceCache.loadImage("/pause.png"), 0, 0, ResourceCache.loadImage("/pause.png").getWidth(), ResourceCache.loadImage("/pause.png").getHeight(), 0, 0, 0, 0);
        // chengjiu_1.png stacks 13 equal rows, one per achievement.
        int iconSize = ResourceCache.loadImage("/chengjiu_1.png").getHeight() / 13;
        screen.setClip(0, 40, 320, 237);
        for (int i = 0; i < achievementRows; i++) {
            drawClipped(screen, ResourceCache.loadImage("/chengjiu_1.png"), 0,
                    (i + achievementScroll) * iconSize,
                    ResourceCache.loadImage("/chengjiu_1.png").getWidth(),
                    iconSize, 0, 55, 63 + i * 25, 3);
            // The top half of chengjiu_2.png marks an unlocked achievement, and the bottom half a
            // locked one.
            drawClipped(screen, ResourceCache.loadImage("/chengjiu_2.png"), 0,
                    achievementUnlocked[i + achievementScroll] == 1 ? 0 : ResourceCache.loadImage("/chengjiu_2.png").getHeight() / 2,
                    ResourceCache.loadImage("/chengjiu_2.png").getWidth(),
                    ResourceCache.loadImage("/chengjiu_2.png").getHeight() / 2, 0, 265, 63 + i * 25, 3);
        }
        drawClipped(screen, ResourceCache.loadImage("/chengjiu_5.png"), 0, 0,
                ResourceCache.loadImage("/chengjiu_5.png").getWidth(),
                ResourceCache.loadImage("/chengjiu_5.png").getHeight(),
                0, 55, 63 + achievementCursor * 25, 3);
        int idx = achievementScroll + achievementCursor;
        if (achievementDetailShown) {
            drawClipped(screen, ResourceCache.loadImage("/chengjiu_4.png"), 0, 0,
                    ResourceCache.loadImage("/chengjiu_4.png").getWidth(),
                    ResourceCache.loadImage("/chengjiu_4.png").getHeight(), 0, 160, 96, 3);
            drawClipped(screen, ResourceCache.loadImage("/chengjiu_1.png"), 0,
                    idx * iconSize,
                    ResourceCache.loadImage("/chengjiu_1.png").getWidth(),
                    iconSize, 0, 160, 58, 3);
            // chengjiu_3.png has two rows per achievement. An unlocked achievement shows both
            // rows, a locked one only the first.
            drawClipped(screen, ResourceCache.loadImage("/chengjiu_3.png"), 0,
                    idx * iconSize << 1,
                    ResourceCache.loadImage("/chengjiu_3.png").getWidth(),
                    achievementUnlocked[idx] == 1 ? iconSize << 1 : iconSize, 0, 160, 96, 3);
        }
    }

    /**
     * Per-frame play logic by levelPhase: the play clock, the wave banner, the countdown between
     * waves, timed hero skills and the end-of-level banner. Spawning, monster movement and tower
     * fire run in drawScreen instead.
     */
    private void updateGame() {
        // play time clock, ticked once per second of game time
        if (playTicks % (1000 / LevelData.frameMillis) == 1) {
            playTime[2]++;
            if (playTime[2] / 60 == 1) {
                playTime[1]++;
                playTime[2] = 0;
            }
            if (playTime[1] / 60 == 1) {
                playTime[1] = 0;
                playTime[0]++;
            }
        }
        switch (levelPhase) {
            // Wave banner: it slides in 9 px per frame and reaches x 160 after 18 frames, holds
            // there for 20 frames, then slides out past 380. After that it either repeats once for
            // a special-monster wave or ends the phase.
            case 0:
                if (introX < 160) {
                    introX += slideStep;
                    if (introX > 160) {
                        introX = 160;
                        slideStartTick = animFrame;
                    }
                } else if (animFrame - slideStartTick < 20) {
                    introX = 160;
                } else if (introX <= 380) {
                    introX += slideStep;
                } else if (idleTicks != 0) {
                    idleTicks = 0;
                    beginPhase = 1;
                    introX = 0;
                } else {
                    // With the banner done, its images are released and play starts.
                    ResourceCache.removeImage("/begin.png");
                    ResourceCache.removeImage("/begin_1.png");
                    ResourceCache.removeImage("/ui_num_2.png");
                    beginPhase = 0;
                    introX = 0;
                    frameCount = 0;
                    levelPhase = 1;
                }
                break;
            case 1:
                // playTicks drives every per-second check, so in tutorialMode game time stands still
                // unless flag 27 is set.
                if (!tutorialMode || tutorialSteps[27] == 1) {
                    playTicks++;
                }
                // Once the wave is cleared, frameCount counts seconds up to frameTimer (30), then
                // the next stage starts with the bonus. In tutorialMode, flag 28 holds the count at 0.
                if (deadCount == batchTotal || enemiesAlive == 0) {
                    if (playTicks % (1000 / LevelData.frameMillis) == 1) {
                        if (frameCount == frameTimer) {
                            bonusUnlocked = true;
                            advanceStage();
                        } else if (tutorialMode) {
                            if (tutorialSteps[28] == 1) {
                                frameCount = 0;
                            } else {
                                frameCount++;
                            }
                        } else {
                            frameCount++;
                        }
                    }
                }
                if (LevelData.skillActive == 1) {
                    // How long an active item lasts depends on the slot. Slot 0 lasts 8 seconds
                    // and slot 4 lasts 2. Slot 3 acts once and clears the flag at once. Slot 2
                    // clears it only when canPlace is set, and otherwise retries on every
                    // update.
                    switch (selectedHero) {
                        case 0:
                            if (playTicks % (1000 / LevelData.frameMillis) == 1) {
                                skillSeconds++;
                            }
                            if (skillSeconds == 8) {
                                skillSeconds = 0;
                                LevelData.skillActive = 0;
                            }
                            break;
                        case 2:
                            if (canPlace) {
                                menuChoice = 2;
                                placeTower(cursorMapX / 16, cursorMapY / 16, false, true, 0, true);
                                LevelData.skillActive = 0;
                            } else {
                                menuChoice = 0;
                            }
                            break;
                        // Hero 3's explosion: drawScreen plays it at the cursor, and refreshUnits
                        // damages monsters near the cursor while bombActive is set.
                        case 3:
                            bombActive = true;
                            bombSprite = ResourceCache.loadAnimation("/a/dabaozha.dat");
                            bombAnimator = new Animator();
                            bombAnimator.setSequence(2, bombSprite);
                            LevelData.skillActive = 0;
                            break;
                        case 4:
                            if (playTicks % (1000 / LevelData.frameMillis) == 1) {
                                skillSeconds++;
                            }
                            if (skillSeconds == 2) {
                                skillSeconds = 0;
                                LevelData.skillActive = 0;
                            }
                            break;
                    }
                }
                // flashCounter steps on every third animFrame, and the flash ends once it passes 5,
                // after about 18 ticks.
                if (flashing) {
                    if (animFrame % 3 == 0) {
                        flashCounter++;
                    }
                    if (flashCounter > 5) {
                        flashCounter = 0;
                        flashing = false;
                    }
                }
                break;
            // Stage-cleared screen: nothing moves here, and handleKeys waits for a key.
            case 3:
                break;
            // Lost: the two banner halves meet at x 160 and stay for 60 frames. The level is then
            // cleared and the main menu opens.
            case 4:
                if (introX < 160) {
                    introX += slideStep;
                    if (introX > 160) {
                        introX = 160;
                        slideStartTick = animFrame;
                    }
                } else if (animFrame - slideStartTick > 60) {
                    ResourceCache.removeImage("/begin.png");
                    ResourceCache.removeImage("/begin_2.png");
                    introX = 0;
                    clearLevelState();
                    levelPhase = 0;
                    changeState(STATE_MAIN_MENU);
                }

                break;
        }
    }

    /**
     * Routes input by levelPhase. No key is handled while effectsLoaded is set.
     */
    private void handleKeys(int keyPressed, int keyHeld) {
        if (!effectsLoaded) {
            switch (levelPhase) {
                case 0:
                    break;
                case 1: {
                    int keys;
                    // holdTicks counts frames with a key down and resets when none is down.
                    // Holding right moves the cursor once on the press and then on every frame
                    // from the sixth on, because a held key keeps its bit in keyHeld.
                    if (confirmReady) {
                        holdTicks++;
                    } else {
                        holdTicks = 0;
                    }
                    // switch to the held keys once a key has been kept down a while
                    if (holdTicks < 6) {
                        keys = keyPressed;
                    } else {
                        keys = keyHeld;
                    }
                    // The cursor cannot move while the build panel, edit mode or a dialog is open,
                    // and only one direction applies per call. The on-screen cursor (cursorScreenX,
                    // cursorScreenY) moves in 16-pixel steps inside 0..288 and 0..160. At an edge the
                    // map offset moves instead, clamped between 0 and the view size minus the map
                    // size, where the view is 320 wide and 192 high.
                    if (!buildPanelOpen && !towerPanelOpen && !bombActive) {
                        if ((keyActions(keys) & 0x0004) != 0) {
                            if (cursorScreenY > 0) {
                                cursorScreenY -= 16;
                            } else {
                                cursorScreenY = 0;
                                if (offsetY < 0) {
                                    offsetY += 16;
                                } else {
                                    offsetY = 0;
                                }
                            }
                            // cursorMapX and cursorMapY are map pixels, and dividing by 16 gives
                            // the tile.
                            if (cursorMapY > 0) {
                                cursorMapY -= 16;
                            }
                        } else if ((keyActions(keys) & 0x0008) != 0) {
                            if (cursorScreenY < 160) {
                                cursorScreenY += 16;
                            } else {
                                cursorScreenY = 160;
                                if (offsetY > 192 - mapPixelHeight) {
                                    offsetY -= 16;
                                } else {
                                    offsetY = 192 - mapPixelHeight;
                                }
                            }
                            // The cursor covers 2x2 tiles, so its map position stops one tile
                            // short of the right and bottom edges (map size minus 32).
                            if (cursorMapY < mapPixelHeight - 32) {
                                cursorMapY += 16;
                            }
                        } else if ((keyActions(keys) & 0x0001) != 0) {
                            if (cursorScreenX > 0) {
                                cursorScreenX -= 16;
                            } else {
                                cursorScreenX = 0;
                                if (offsetX < 0) {
                                    offsetX += 16;
                                } else {
                                    offsetX = 0;
                                }
                            }
                            if (cursorMapX > 0) {
                                cursorMapX -= 16;
                            }
                        } else if ((keyActions(keys) & 0x0002) != 0) {
                            if (cursorScreenX < 288) {
                                cursorScreenX += 16;
                            } else {
                                cursorScreenX = 288;
                                if (offsetX > 320 - mapPixelWidth) {
                                    offsetX -= 16;
                                } else {
                                    offsetX = 320 - mapPixelWidth;
                                }
                            }
                            if (cursorMapX < mapPixelWidth - 32) {
                                cursorMapX += 16;
                            }
                        }
                    }
                    // The build type is picked from raw key bits, while confirm and back go
                    // through keyActions.
                    if (buildPanelOpen) {
                        if ((keyPressed & 0x0002) != 0) {
                            buildType = 1;
                        } else if ((keyPressed & 0x0008) != 0) {
                            buildType = 2;
                        } else if ((keyPressed & 0x0080) != 0) {
                            buildType = 3;
                        } else if ((keyPressed & 0x0200) != 0) {
                            buildType = 4;
                        } else if ((keyActions(keyPressed) & 0x0010) != 0) {
                            menuChoice = buildType;
                            // menuChoice 1..4 maps to buildCosts 0..3. The panel closes and resets
                            // to type 1 even when gold is short, and nothing is charged then.
                            if (gold >= LevelData.buildCosts[menuChoice - 1]) {
                                loadEffects(0);
                            }
                            buildType = 1;
                            buildPanelOpen = false;
                            releaseBuildPanelImages();
                        } else if ((keyActions(keyPressed) & 0x0040) != 0) {
                            buildPanelOpen = false;
                            releaseBuildPanelImages();
                        }
                    } else if (towerPanelOpen) {
                        // Key # (bit 2048) sells the tower: the panel closes and the coin effect
                        // starts, and drawTowers refunds and removes the tower when the effect
                        // finishes.
                        if ((keyPressed & 2048) != 0) {
                            cancelFlag = true;
                            towerPanelOpen = false;
                            loadEffects(1);
                        }
                        // Keys 1 and 3 choose the upgrade branch; keys 2 and 8 choose the panel
                        // page.
                        if ((keyPressed & 0x0002) != 0) {
                            branchAChosen = true;
                        } else if ((keyPressed & 0x0008) != 0) {
                            branchAChosen = false;
                        } else if ((keyPressed & 0x0004) != 0) {
                            towerPanelPage = 1;
                        } else if ((keyPressed & 0x0100) != 0) {
                            towerPanelPage = 2;
                        }
                        // Confirm sends the upgrade request that drawTowers acts on. Both confirm
                        // and back close the panel through releaseTowerPanel.
                        if ((keyActions(keyPressed) & 0x0010) != 0) {
                            towerPanelOpen = !towerPanelOpen;
                            blockedFlag = false;
                            musicMuted = true;
                            releaseTowerPanel();
                        } else if ((keyActions(keyPressed) & 0x0040) != 0) {
                            towerPanelOpen = !towerPanelOpen;
                            releaseTowerPanel();
                        }
                    } else {
                        // With no panel open, confirm on a tower tile (type 4) opens the tower
                        // panel, and confirm on a free 2x2 footprint opens the build panel.
                        if ((keyActions(keyPressed) & 0x0010) != 0) {
                            menuChoice = 0;
                            if (TileMap.getTileType(cursorMapX / 16, cursorMapY / 16) == 4) {
                                blockedFlag = true;
                            } else {
                                blockedFlag = false;
                            }
                            if (blockedFlag) {
                                towerPanelOpen = !towerPanelOpen;
                            } else if (canPlace) {
                                buildPanelOpen = true;
                            } else {
                                buildPanelOpen = false;
                            }
                        }
                    }
                    // Key 0 (raw bit 1) sets bonusUnlocked, so queued monsters start coming.
                    // advanceStage pays and moves to the next wave only if the current wave is
                    // fully dead.
                    if ((keyPressed & 0x0001) != 0) {
                        bonusUnlocked = true;
                        advanceStage();
                    }
                    // Key * uses the hero skill when its cooldown is over. For hero 6 nothing
                    // happens, and the cooldown does not start.
                    if ((keyPressed & 1024) != 0) {
                        if (canUseItem) {
                            if (selectedHero != 6) {
                                if (canUseItem) {
                                    LevelData.skillActive = 1;
                                }
                                if (selectedHero == 1) {
                                    if (!sniperShotPending) {
                                        sniperShotPending = true;
                                        blastAnim = ResourceCache.loadAnimation("/a/juji.dat");
                                        blastAnimator = new Animator();
                                        // Picks a random monster index between batchStart and
                                        // enemiesAlive. An empty slot or a target with negative
                                        // maxHp cancels the shot.
                                        sniperTarget = GraphicsUtil.randomRange(batchStart, enemiesAlive);
                                        if (monsters[sniperTarget] == null || monsters[sniperTarget].maxHp < 0) {
                                            sniperShotPending = false;
                                        }
                                    }
                                } else if (selectedHero == 3 || selectedHero == 4) {
                                    // Heroes 3 and 4 shake the screen.
                                    flashing = true;
                                }
                                canUseItem = false;
                            }
                        }
                    }
                    // Toggles fast speed by swapping frameMillis, which also changes how many frames
                    // make a game second in updateGame.
                    if ((keyPressed & 2048) != 0) {
                        if (LevelData.fastSpeed) {
                            LevelData.fastSpeed = false;
                            LevelData.frameMillis = LevelData.normalFrameMillis;
                        } else {
                            LevelData.fastSpeed = true;
                            LevelData.frameMillis = LevelData.fastFrameMillis;
                        }
                    }
                    // Opens the pause menu, which is levelPhase 2.
                    if ((keyActions(keyPressed) & 0x0020) != 0) {
                        inPauseMenu = true;
                        levelPhase = 2;
                    }
                    break;
                }
                case 2: {
                    int menuCount;
                    // When stageSet is 1 the menu has one entry fewer and has no save entry.
                    // Index 2 then leads to state 20 and index 3 to state 7, which are the targets
                    // of indexes 3 and 4 otherwise.
                    if (stageSet == 1) {
                        menuCount = iconGap - 1;
                    } else {
                        menuCount = iconGap;
                    }
                    // Up and down move the cursor, wrapping at both ends, and hide the save
                    // message.
                    if ((keyActions(keyPressed) & 0x0004) != 0) {
                        if (menuCursor <= 0) {
                            menuCursor = menuCount - 1;
                        } else {
                            menuCursor--;
                        }
                        saveDone = false;
                        return;
                    } else if ((keyActions(keyPressed) & 0x0008) != 0) {
                        if (menuCursor >= menuCount - 1) {
                            menuCursor = 0;
                        } else {
                            menuCursor++;
                        }
                        saveDone = false;
                        return;
                    }
                    if ((keyActions(keyPressed) & 0x0010) != 0 || (keyActions(keyPressed) & 0x0020) != 0) {
                        switch (menuCursor) {
                            // Entry 0 resumes play and releases the pause images.
                            case 0:
                                inPauseMenu = false;
                                levelPhase = 1;
                                ResourceCache.removeImage("/pause_01.png");
                                ResourceCache.removeImage("/pause_02.png");
                                ResourceCache.removeImage("/pause_03.png");
                                ResourceCache.removeImage("/pause_0.png");
                                return;
                            // Entry 1 toggles music and starts or stops the menu track to match.
                            case 1:
                                if (musicEnabled) {
                                    musicEnabled = false;
                                } else {
                                    musicEnabled = true;
                                }
                                if (musicEnabled) {
                                    playMusic("menu", true, 1);
                                } else {
                                    stopMusic();
                                }
                                return;
                            case 2:
                                if (stageSet == 1) {
                                    changeState(STATE_CONFIRM_MAIN_MENU);
                                    return;
                                } else {
                                    try {
                                        // 获取数据
                                        int towerCount = towers.size();
                                        ByteArrayOutputStream recordOutputStream = new ByteArrayOutputStream();
                                        DataOutputStream dataOutputStream = new DataOutputStream(recordOutputStream);
                                        dataOutputStream.writeInt(stageSet);
                                        dataOutputStream.writeInt(towerCount);
                                        dataOutputStream.writeInt(stage);
                                        dataOutputStream.writeInt(gold);
                                        dataOutputStream.writeInt(selectedHero);
                                        dataOutputStream.writeInt(lives);
                                        dataOutputStream.writeByte(levelPhase);
                                        dataOutputStream.writeBoolean(tutorialMode);
                                        dataOutputStream.writeInt(frameCount);
                                        dataOutputStream.writeInt(enemiesAlive);
                                        dataOutputStream.writeInt(batchStart);
                                        dataOutputStream.writeInt(batchTotal);
                                        dataOutputStream.writeInt(waveIndex);
                                        dataOutputStream.writeInt(deadCount);
                                        dataOutputStream.writeBoolean(bonusUnlocked);
                                        dataOutputStream.writeInt(frames);
                                        dataOutputStream.writeInt(spawnCount);
                                        dataOutputStream.writeBoolean(canUseItem);
                                        dataOutputStream.writeInt(cooldownTicks);
                                        dataOutputStream.writeInt(cooldownCount);
                                        dataOutputStream.writeInt(cursorScreenX);
                                        dataOutputStream.writeInt(cursorScreenY);
                                        dataOutputStream.writeInt(cursorMapX);
                                        dataOutputStream.writeInt(cursorMapY);
                                        dataOutputStream.writeInt(offsetX);
                                        dataOutputStream.writeInt(offsetY);
                                        for (int i = 0; i < towerCount; i++) {
                                            dataOutputStream.writeInt(((Tower) towers.elementAt(i)).pixelX / 16);
                                            dataOutputStream.writeInt(((Tower) towers.elementAt(i)).pixelY / 16);
                                            // The tower code is type × 100 + grade × 10 + a branch
                                            // digit (0 for variant A). For example, type 2 at
                                            // grade 3 on the other branch gives 231.
                                            dataOutputStream.writeInt(((Tower) towers.elementAt(i)).type * 100 + ((Tower) towers.elementAt(i)).grade * 10 + (((Tower) towers.elementAt(i)).isVariantA ? 0 : 1));
                                            dataOutputStream.writeInt(((Tower) towers.elementAt(i)).totalDamage);
                                        }
                                        for (int i = batchStart; i < batchTotal; i++) {
                                            // Empty slots are written as four zeros, so the loader
                                            // finds health 0 and skips them.
                                            if (monsters[i] == null) {
                                                dataOutputStream.writeInt(0);
                                                dataOutputStream.writeInt(0);
                                                dataOutputStream.writeInt(0);
                                                dataOutputStream.writeInt(0);
                                            } else {
                                                dataOutputStream.writeInt(monsters[i].worldX / 16);
                                                dataOutputStream.writeInt(monsters[i].worldY / 16);
                                                dataOutputStream.writeInt(monsters[i].type * 100 + monsters[i].level * 10 + monsters[i].variant);
                                                dataOutputStream.writeInt(monsters[i].maxHp);
                                            }
                                        }
                                        for (int i = 0; i < achievementUnlocked.length; i++) {
                                            dataOutputStream.writeInt(achievementUnlocked[i]);
                                        }
                                        for (int i = 0; i < stageRatings.length; i++) {
                                            dataOutputStream.writeInt(stageRatings[i]);
                                        }
                                        byte[] recordData = recordOutputStream.toByteArray();
                                        recordOutputStream.close();
                                        dataOutputStream.close();
                                        //保存数据
                                        recordStore = RecordStore.openRecordStore(recordStoreName, true);
                                        if (recordStore.getNumRecords() > 0) {
                                            recordStore.setRecord(1, recordData, 0, recordData.length);
                                        } else {
                                            recordStore.addRecord(recordData, 0, recordData.length);
                                        }
                                        recordStore.closeRecordStore();
                                        recordStore = null;
                                        saveDone = true;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        if (recordStore != null) {
                                            try {
                                                recordStore.closeRecordStore();
                                            } catch (Exception closeEx) {
                                            }
                                            recordStore = null;
                                        }
                                    }
                                    saveMessageFrames = 0;
                                    return;
                                }
                            case 3:
                                if (stageSet == 1) {
                                    changeState(STATE_HELP);
                                    return;
                                }
                                changeState(STATE_CONFIRM_MAIN_MENU);
                                return;
                            case 4:
                                changeState(STATE_HELP);
                                return;
                        }
                    } else if ((keyActions(keyPressed) & 0x0040) != 0) {
                        inPauseMenu = false;
                        levelPhase = 1;
                        saveDone = false;
                        return;
                    }
                    break;
                }
                // Stage-cleared result: confirm goes on to the next stage, and back abandons to
                // the main menu.
                case 3:
                    if ((keyActions(keyPressed) & 32) != 0 || (keyActions(keyPressed) & 16) != 0) {
                        changeState(STATE_NEXT_STAGE);
                        levelPhase = 0;
                        break;
                    } else if ((keyActions(keyPressed) & 64) != 0) {
                        clearLevelState();
                        changeState(STATE_MAIN_MENU);
                        levelPhase = 0;
                        return;
                    }
                    break;
                // Lost: as in phase 3, confirm enters the next-stage screen and back goes to the
                // main menu.
                case 4:
                    if ((keyActions(keyPressed) & 32) != 0 || (keyActions(keyPressed) & 16) != 0) {
                        changeState(STATE_NEXT_STAGE);
                        levelPhase = 0;
                        return;
                    } else if ((keyActions(keyPressed) & 64) != 0) {
                        clearLevelState();
                        changeState(STATE_MAIN_MENU);
                        levelPhase = 0;
                        return;
                    }
                    break;
                // Briefing: the tip at selectedLevel is wrapped on every frame, and confirm pages
                // through it. When a tip is finished, the walk described at levelOrder moves to
                // the next tip. A page that wraps back to 0 also ends the tip.
                case 5: {
                    currentLines = GraphicsUtil.wrapText(tips[selectedLevel], boxWidth - mpValue, 0);
                    if ((keyActions(keyPressed) & 0x0010) != 0) {
                        pageIndex = GraphicsUtil.wrapIncrement(pageIndex, wrappedLineCount - 1);
                        if (pageIndex * linesPerPage >= wrappedLineCount || pageIndex == 0) {
                            cursorActive = false;
                            pageIndex = 0;
                            switch (selectedLevel) {
                                case 4:
                                    currentLines = null;
                                    ResourceCache.removeImage("/meinv.png");
                                    levelPhase = 0;
                                    break;
                                case 3:
                                case 7:
                                case 10:
                                case 13:
                                case 16:
                                case 19:
                                case 22:
                                case 25:
                                case 28:
                                case 30:
                                case 33:
                                case 36:
                                case 38:
                                case 40:
                                case 43:
                                    selectedLevel = 3;
                                    break;
                            }
                            selectedLevel++;
                        }
                    }
                    break;
                }
            }

        }
    }

    /**
     * Draws the level for the current levelPhase. It also runs frame logic that must happen once
     * per drawn frame: spawning, monster movement and tower fire in phase 1, and result
     * bookkeeping in phase 3.
     */
    private void drawScreen(Graphics graphics) {
        this.fillScreen((byte) 0);
        switch (this.levelPhase) {
            case 1: {
                // Order matters here. Monsters are spawned and moved before the HUD, and the phase
                // checks at the end see this frame's lives, pause flag and clear flag; if several
                // hold, the stage-cleared check, being last, wins.
                ++this.frames;
                this.spawnNext();
                GameCanvas.applyCamera();
                graphics.setClip(0, 0, 320, 240);
                this.drawCursorArea(graphics);
                this.drawTowers(graphics);
                this.drawUnits(graphics);
                this.drawGates(graphics);
                if (this.bombActive) {
                    // The explosion plays at the cursor's screen position. An animator's state[4]
                    // equal to 1 is the test used throughout for a finished sequence.
                    this.bombSprite.paint(graphics, this.cursorScreenX, this.cursorScreenY, false, false, this.bombAnimator.state[0]);
                    this.bombAnimator.advance(this.bombSprite, 1, false);
                    if (this.bombAnimator.state[4] == 1) {
                        this.bombSprite = null;
                        this.bombAnimator = null;
                        this.bombActive = false;
                    }
                }
                this.drawHud(graphics);
                if (lives < 0) {
                    this.levelPhase = 4;
                }
                if (this.inPauseMenu) {
                    this.levelPhase = 2;
                }
                if (stageCleared) {
                    this.levelPhase = 3;
                }
                if (this.effectsLoaded) {
                    // Finishing only releases the cached animation and clears the flag;
                    // effectSprite and effectAnimator keep their references, and the flag alone
                    // prevents reuse.
                    this.effectSprite.paint(graphics, this.cursorScreenX + 16, this.cursorScreenY + 16, false, false, this.effectAnimator.state[0]);
                    this.effectAnimator.advance(this.effectSprite, -1, false);
                    if (this.effectAnimator.state[4] == 1) {
                        ResourceCache.removeAnimation(this.dataPath);
                        this.effectsLoaded = false;
                    }
                }
                if (towerPanelOpen) {
                    this.drawTowerPanel(graphics);
                }
                if (!sniperShotPending) break;
                if (sniperShotPending && monsters[this.sniperTarget] != null) {
                    // sniperTarget holds a monster index here; a target that is gone meanwhile ends
                    // the shot. It is reset to 0 once the blast is released.
                    this.blastAnim.paint(graphics, monsters[this.sniperTarget].gridX, monsters[this.sniperTarget].gridY, false, false, this.blastAnimator.state[0]);
                    this.blastAnimator.advance(this.blastAnim, 1, false);
                    if (this.blastAnimator.state[4] == 1) {
                        // The sniper hit removes 500 health once the blast animation ends.
                        GameCanvas.monsters[this.sniperTarget].maxHp -= 500;
                    } else {
                        return;
                    }
                }
                ResourceCache.removeAnimation("/a/juji.dat");
                this.blastAnim = null;
                this.blastAnimator = null;
                sniperShotPending = false;
                this.sniperTarget = 0;
                return;
            }
            // Wave banner: the map, towers, gates and HUD are drawn under the begin images, with
            // the wave number as two digits, so wave 7 shows as 07.
            case 0: {
                GameCanvas.applyCamera();
                graphics.setClip(0, 0, 320, 240);
                this.drawTowers(graphics);
                this.drawGates(graphics);
                this.drawHud(graphics);
                this.drawClipped(graphics, ResourceCache.loadImage("/begin.png"), 0, 0, ResourceCache.loadImage("/begin.png").getWidth(), ResourceCache.loadImage("/begin.png").getHeight(), 0, this.introX, 96, 3);
                this.drawClipped(graphics, ResourceCache.loadImage("/begin_1.png"), 0, this.beginPhase == 0 ? 0 : ResourceCache.loadImage("/begin_1.png").getHeight() / 2, ResourceCache.loadImage("/begin_1.png").getWidth(), ResourceCache.loadImage("/begin_1.png").getHeight() / 2, 0, this.introX + 1, 96, 3);
                if (this.beginPhase != 0) break;
                this.drawNumberText(graphics, ResourceCache.loadImage("/ui_num_2.png"), "0123456789", waveIndex < 10 ? new StringBuffer().append("0").append(waveIndex).toString() : new StringBuffer().append(waveIndex).toString(), this.introX - 20, 96, 0, 0);
                return;
            }
            // Pause: the map, cursor, HUD and menu, then the save message window while saveDone is
            // set.
            case 2: {
                GameCanvas.applyCamera();
                this.drawCursorArea(graphics);
                this.drawHud(graphics);
                this.drawPauseMenu(graphics);
                if (!this.saveDone) break;
                GraphicsUtil.drawWindowFrame(graphics, 90, 86, 140, 50);
                graphics.setClip(0, 0, 320, 192);
                graphics.setColor(16777215);
                graphics.drawString("L\u01b0u tr\u1eef th\u00e0nh c\u00f4ng", 160, 96, 17);
                // saveMessageFrames counts the frames the save message has been shown; the message is
                // hidden once the count passes 20.
                ++this.saveMessageFrames;
                if (this.saveMessageFrames <= 20) break;
                this.saveDone = false;
                break;
            }
            // Result screen. stage has already been raised by advanceStage or refreshUnits when
            // this runs, so stage - 2 is the zero-based index of the stage just cleared. Clearing
            // stage 1 leaves stage 2 and writes stageRatings[0], the rating the stage grid shows
            // on its first icon.
            case 3: {
                GameCanvas.applyCamera();
                this.drawHud(graphics);
                this.levelCleared[GameCanvas.stage - 1] = 1;
                this.sellCounts[selectedHero] = 1;
                ++this.gradeFrame;
                // More than 18 lives gives grade 1, and because this runs every frame it counts
                // toward the flawless achievements only on the first frame. Otherwise 17 or 18
                // lives give grade 1, 15 or 16 give 2, 13 or 14 give 3, 9 to 12 give 4, and 8 or
                // fewer give 5.
                if (lives > 18) {
                    if (this.gradeFrame == 1) {
                        this.grade = 1;
                        ++this.moveRange;
                        this.checkAchievements();
                    }
                } else if (lives > 16) {
                    this.grade = 1;
                } else if (lives > 14) {
                    this.grade = 2;
                } else if (lives > 12) {
                    this.grade = 3;
                } else if (lives > 8) {
                    this.grade = 4;
                } else {
                    this.grade = 5;
                }
                // The two arrays bound the stage here: levelCleared needs stage 1..21 and
                // stageRatings needs stage 2..22. Together this state needs stage 2..21.
                this.stageRatings[GameCanvas.stage - 2] = this.grade;
                graphics.drawImage(ResourceCache.loadImage("/pause_0.png"), 160, 96, 3);
                // pingjia_N.png holds four 64-px frames of grade N's image, cycled by gradeFrame.
                this.drawClipped(graphics, ResourceCache.loadImage(new StringBuffer().append("/pingjia_").append(this.grade).append(".png").toString()), this.gradeFrame % 4 * 64, 0, 64, 62, 0, this.panelRight, this.panelBottom, 0);
                this.drawClipped(graphics, ResourceCache.loadImage("/guoguanpingjia.png"), 0, 39, 60, 13, 0, this.panelRight + 8, this.panelBottom + 7, 24);
                this.drawClipped(graphics, ResourceCache.loadImage("/guoguanpingjia.png"), 0, 52, 60, 13, 0, this.panelRight + 8, this.panelBottom + 67, 24);
                // Play time is shown as hours, minutes and seconds, each padded to two digits.
                this.drawNumberText(graphics, ResourceCache.loadImage("/ui_num_fen.png"), "0123456789", this.playTime[0] < 10 ? new StringBuffer().append("0").append(this.playTime[0]).toString() : new StringBuffer().append(this.playTime[0]).toString(), this.panelRight - 5, this.panelBottom + 87, 0, 0);
                this.drawClipped(graphics, ResourceCache.loadImage("/maohao.png"), 0, 0, ResourceCache.loadImage("/maohao.png").getWidth(), ResourceCache.loadImage("/maohao.png").getHeight(), 0, this.panelRight + 12, this.panelBottom + 89, 24);
                this.drawNumberText(graphics, ResourceCache.loadImage("/ui_num_fen.png"), "0123456789", this.playTime[1] < 10 ? new StringBuffer().append("0").append(this.playTime[1]).toString() : new StringBuffer().append(this.playTime[1]).toString(), this.panelRight + 15, this.panelBottom + 87, 0, 0);
                this.drawClipped(graphics, ResourceCache.loadImage("/maohao.png"), 0, 0, ResourceCache.loadImage("/maohao.png").getWidth(), ResourceCache.loadImage("/maohao.png").getHeight(), 0, this.panelRight + 32, this.panelBottom + 89, 24);
                this.drawNumberText(graphics, ResourceCache.loadImage("/ui_num_fen.png"), "0123456789", this.playTime[2] < 10 ? new StringBuffer().append("0").append(this.playTime[2]).toString() : new StringBuffer().append(this.playTime[2]).toString(), this.panelRight + 35, this.panelBottom + 87, 0, 0);
                break;
            }
            // Lost: the two halves of begin.png slide in from both sides. Once they meet at 160,
            // the four frames of begin_2.png cycle every three frames.
            case 4: {
                GameCanvas.applyCamera();
                this.drawHud(graphics);
                this.drawClipped(graphics, ResourceCache.loadImage("/begin.png"), 0, 0, ResourceCache.loadImage("/begin.png").getWidth() / 2, ResourceCache.loadImage("/begin.png").getHeight(), 0, this.introX, 96, 10);
                this.drawClipped(graphics, ResourceCache.loadImage("/begin.png"), ResourceCache.loadImage("/begin.png").getWidth() / 2, 0, ResourceCache.loadImage("/begin.png").getWidth() / 2, ResourceCache.loadImage("/begin.png").getHeight(), 0, 320 - this.introX, 96, 6);
                if (this.introX != 160) break;
                this.drawClipped(graphics, ResourceCache.loadImage("/begin_2.png"), 0, animFrame / 3 % 4 * ResourceCache.loadImage("/begin_2.png").getHeight() / 4, ResourceCache.loadImage("/begin_2.png").getWidth(), ResourceCache.loadImage("/begin_2.png").getHeight() / 4, 0, 160, 96, 3);
                break;
            }
            // Briefing box with the portrait. The text lines were set by handleKeys.
            case 5: {
                this.fillScreen((byte) 0);
                GameCanvas.applyCamera();
                this.drawHud(graphics);
                GraphicsUtil.drawWindowFrame(graphics, 0, this.boxY, this.boxWidth, this.panelHeight);
                if (this.currentLines == null) break;
                graphics.drawImage(ResourceCache.loadImage("/meinv.png"), 0, this.boxY, 36);
                // wrappedLineCount is set to the total line count, not to the number of lines on this
                // page.
                this.wrappedLineCount = this.currentLines.length;
                // Each page shows linesPerPage lines. With linesPerPage 3, page 2 starts at line 6
                // and covers lines 6-8, and a last page may be shorter.
                int index = this.pageIndex * this.linesPerPage;
                int line = 0;
                while (index < this.currentLines.length && line < this.linesPerPage) {
                    GraphicsUtil.drawOutlinedString(graphics, this.currentLines[index], 20, this.boxY + 13 + line * fontHeight + 2, 0, -1, 20);
                    ++index;
                    ++line;
                }
                // hpValue is the scroll offset of drawScrollingText; resetting it makes a later
                // scroller start from the right edge.
                this.hpValue = 0;
            }
        }
    }

    /**
     * Draws the pause window. Each row uses three strips: pause_01 for the frame (top half when
     * selected), pause_02 for the label (row 0 when selected, row 3 otherwise) and pause_03 for
     * the icon (left half when selected). Opening this menu also marks help as opened from play.
     */
    private void drawPauseMenu(Graphics graphics) {
        this.helpFromMenu = false;
        GraphicsUtil.drawWindowFrame(graphics, 60, 0, 196, 190);
        int frameWidth = ResourceCache.loadImage("/pause_01.png").getWidth();
        int frameHeight = ResourceCache.loadImage("/pause_01.png").getHeight() / 2;
        int labelWidth = ResourceCache.loadImage("/pause_02.png").getWidth();
        int labelHeight = ResourceCache.loadImage("/pause_02.png").getHeight() / 6;
        int iconCellWidth = ResourceCache.loadImage("/pause_03.png").getWidth() / 2;
        int iconCellHeight = ResourceCache.loadImage("/pause_03.png").getHeight() / 7;
        int item = 0;
        // Item 1 is skipped here and drawn after the loop together with its two side choices. With
        // stageSet set to 1, items 2 and up take the icon row one lower, and the last item is
        // not drawn at all.
        while (item < this.iconGap) {
            int selected = 0;
            if (this.menuCursor == item) {
                selected = 1;
            }
            if (item != 1) {
                if (this.stageSet == 1) {
                    if (item > 1) {
                        if (item < this.iconGap - 1) {
                            this.drawClipped(graphics, ResourceCache.loadImage("/pause_01.png"), 0, selected == 1 ? 0 : frameHeight, frameWidth, frameHeight, 0, 160, this.iconY2 + this.iconY * item, 3);
                            this.drawClipped(graphics, ResourceCache.loadImage("/pause_02.png"), 0, selected == 1 ? 0 : labelHeight * 3, labelWidth, labelHeight, 0, 160, this.iconY2 + 1 + this.iconY * item, 3);
                            this.drawClipped(graphics, ResourceCache.loadImage("/pause_03.png"), selected == 1 ? 0 : iconCellWidth, (item + 1) * iconCellHeight, iconCellWidth, iconCellHeight, 0, 160, this.iconY2 + 1 + this.iconY * item, 3);
                        }
                    } else {
                        this.drawClipped(graphics, ResourceCache.loadImage("/pause_01.png"), 0, selected == 1 ? 0 : frameHeight, frameWidth, frameHeight, 0, 160, this.iconY2 + this.iconY * item, 3);
                        this.drawClipped(graphics, ResourceCache.loadImage("/pause_02.png"), 0, selected == 1 ? 0 : labelHeight * 3, labelWidth, labelHeight, 0, 160, this.iconY2 + 1 + this.iconY * item, 3);
                        this.drawClipped(graphics, ResourceCache.loadImage("/pause_03.png"), selected == 1 ? 0 : iconCellWidth, item * iconCellHeight, iconCellWidth, iconCellHeight, 0, 160, this.iconY2 + 1 + this.iconY * item, 3);
                    }
                } else {
                    this.drawClipped(graphics, ResourceCache.loadImage("/pause_01.png"), 0, selected == 1 ? 0 : frameHeight, frameWidth, frameHeight, 0, 160, this.iconY2 + this.iconY * item, 3);
                    this.drawClipped(graphics, ResourceCache.loadImage("/pause_02.png"), 0, selected == 1 ? 0 : labelHeight * 3, labelWidth, labelHeight, 0, 160, this.iconY2 + 1 + this.iconY * item, 3);
                    this.drawClipped(graphics, ResourceCache.loadImage("/pause_03.png"), selected == 1 ? 0 : iconCellWidth, item * iconCellHeight, iconCellWidth, iconCellHeight, 0, 160, this.iconY2 + 1 + this.iconY * item, 3);
                }
            }
            ++item;
        }
        this.drawClipped(graphics, ResourceCache.loadImage("/pause_01.png"), 0, this.menuCursor == 1 ? 0 : frameHeight, frameWidth, frameHeight, 0, 160, this.iconY2 + this.iconY, 3);
        this.drawClipped(graphics, ResourceCache.loadImage("/pause_02.png"), 0, this.menuCursor == 1 ? labelHeight : labelHeight << 2, labelWidth, labelHeight, 0, 160, this.iconY2 + 1 + this.iconY, 3);
        this.drawClipped(graphics, ResourceCache.loadImage("/pause_03.png"), this.menuCursor == 1 ? 0 : iconCellWidth, iconCellHeight, iconCellWidth, iconCellHeight, 0, 133, this.iconY2 + 1 + this.iconY, 3);
        // musicEnabled decides which of the two side choices gets the highlighted label row 2. The
        // other one, and both choices when item 1 is not selected, use row 5.
        this.drawClipped(graphics, ResourceCache.loadImage("/pause_02.png"), 0, this.menuCursor == 1 ? (this.musicEnabled ? labelHeight << 1 : labelHeight * 5) : labelHeight * 5, labelWidth, labelHeight, 0, 214, this.iconY2 + 1 + this.iconY, 3);
        this.drawClipped(graphics, ResourceCache.loadImage("/pause_02.png"), 0, this.menuCursor == 1 ? (!this.musicEnabled ? labelHeight << 1 : labelHeight * 5) : labelHeight * 5, labelWidth, labelHeight, 0, 240, this.iconY2 + 1 + this.iconY, 3);
        this.drawClipped(graphics, ResourceCache.loadImage("/pause_03.png"), this.menuCursor == 1 ? (this.musicEnabled ? 0 : iconCellWidth) : iconCellWidth, iconCellHeight * 5, iconCellWidth, iconCellHeight, 0, 173, this.iconY2 + 1 + this.iconY, 3);
        this.drawClipped(graphics, ResourceCache.loadImage("/pause_03.png"), this.menuCursor == 1 ? (!this.musicEnabled ? 0 : iconCellWidth) : iconCellWidth, iconCellHeight * 6, iconCellWidth, iconCellHeight, 0, 199, this.iconY2 + 1 + this.iconY, 3);
    }

    /**
     * Builds the level for stage: new containers sized from stageWaves, reset counters and skill
     * cooldown, the opening phase, lives and gold from talents and achievements, the first wave,
     * the map and the gates. Called when the loading or tutorial screen is entered.
     */
    private void initLevel() {
        // Row stage of stageWaves gives the tower capacity and the monster slot count; row 0
        // belongs to the tutorial.
        towers = new Vector(stageWaves[GameCanvas.stage][0]);
        monsters = new Monster[stageWaves[GameCanvas.stage][1]];
        drawOrderKeys = new int[stageWaves[GameCanvas.stage][1]];
        drawOrderMonsters = new int[stageWaves[GameCanvas.stage][1]];
        gameMap.dirty = true;
        this.cooldownCount = 0;
        this.cooldownTicks = 0;
        this.canUseItem = true;
        stageCleared = false;
        levelAborted = false;
        this.frameCount = 0;
        // The tutorial starts play directly on slot 0. Otherwise, stageSet 0 opens the dialog for
        // the level taken from levelOrder, and any other value shows the intro.
        if (GameCanvas.tutorialMode) {
            selectedHero = 0;
            this.levelPhase = 1;
        } else if (this.stageSet == 0) {
            this.levelPhase = 5;
            int level = this.levelOrder[GameCanvas.stage];
            this.selectedLevel = level;
        } else {
            this.levelPhase = 0;
        }
        // The slot is marked before the lives check, and talentFlags is never cleared here. Once
        // slot 4 (20 lives) or slot 5 (18 lives) has been marked, every later level starts with
        // that many lives. Slot 4 wins when both are marked.
        GameCanvas.talentFlags[GameCanvas.selectedHero] = 1;
        if (GameCanvas.talentFlags[4] == 1) {
            lives = 20;
        } else if (GameCanvas.talentFlags[5] == 1) {
            lives = 18;
        } else {
            lives = 15;
        }
        // Each unlocked achievement adds its achievementGold entry to the starting 3500 gold.
        gold = 3500;
        for (int i = 0; i < achievementUnlocked.length; ++i) {
            if (achievementUnlocked[i] != 1) continue;
            gold += LevelData.achievementGold[i];
        }
        offsetY = 0;
        offsetX = 0;
        this.cursorScreenY = 0;
        this.cursorScreenX = 0;
        cursorMapY = 0;
        cursorMapX = 0;
        // waveIndex is 1 here after clearLevelState or a finished stage, so this call reads the
        // first wave code.
        this.parseWave(GameCanvas.stage);
        backgroundImage = ResourceCache.loadImage("/n1.png");
        if (GameCanvas.tutorialMode) {
            // The tutorial always loads map 1, whatever the stage is.
            GameCanvas.gameMap.loadMap("/map1.bin");
        } else {
            GameCanvas.gameMap.loadMap(new StringBuffer().append("/map").append(GameCanvas.stage).append(".bin").toString());
        }
        GameCanvas.mapPixelWidth = TileMap.mapWidthTiles[0] << 4;
        GameCanvas.mapPixelHeight = TileMap.mapHeightTiles[0] << 4;
        this.initGates();
    }

    /**
     * Ends a level: resets speed, wave and clock counters, drops towers and monsters, and empties
     * both resource caches. Callers then change screen, and the next initLevel builds everything
     * again.
     */
    private void clearLevelState() {
        LevelData.fastSpeed = false;
        waveIndex = 1;
        this.currentLines = null;
        bonusUnlocked = false;
        this.inPauseMenu = false;
        for (int i = 0; i < this.playTime.length; ++i) {
            this.playTime[i] = 0;
        }
        this.frameCount = 0;
        deadCount = 0;
        this.batchTotal = 0;
        this.spawnCount = 0;
        enemiesAlive = 0;
        towers = null;
        monsters = null;
        this.drawOrderKeys = null;
        this.drawOrderMonsters = null;
        ResourceCache.clearImages();
        ResourceCache.clearAnimations();
    }

    /**
     * Used between stages. It empties the counters and containers but keeps stage, gold and the
     * caches; waveIndex was already set back to 1 when the stage ended.
     */
    private void clearWaveState() {
        deadCount = 0;
        this.batchTotal = 0;
        this.spawnCount = 0;
        enemiesAlive = 0;
        towers = null;
        monsters = null;
        for (int i = 0; i < this.playTime.length; ++i) {
            this.playTime[i] = 0;
        }
    }

    /**
     * Draws the map for the current scroll. The offsets are 0 or negative, so the values passed
     * are 0 or positive.
     */
    private static void applyCamera() {
        GameCanvas.gameMap.drawView(-GameCanvas.offsetX, -GameCanvas.offsetY);
    }

    /**
     * Draws the HUD strip below y 192 and the overlays above it: the between-waves progress
     * banner, the speed icon, lives bar, hero portrait with skill cooldown, talent icons, gold and
     * the build panel. It also advances the skill cooldown once per frame.
     */
    private void drawHud(Graphics graphics) {
        // The progress banner only appears once the whole batch is dead or no enemy is alive, and
        // only while active is set; it slides out again when new enemies appear.
        if (this.active) {
            int width = ResourceCache.loadImage("/jindu.png").getWidth();
            switch (this.currentPhase) {
                case 0: {
                    if (deadCount != this.batchTotal && enemiesAlive != 0 || !this.active) break;
                    // The banner slides down 2 px per frame until y reaches 10.
                    this.phaseTimer += 2;
                    graphics.drawImage(ResourceCache.loadImage("/jindu.png"), 160 - width / 2, this.phaseTimer, 0);
                    if (this.phaseTimer < 10) break;
                    this.currentPhase = 1;
                    break;
                }
                case 2: {
                    --this.phaseTimer;
                    graphics.drawImage(ResourceCache.loadImage("/jindu.png"), 160 - width / 2, this.phaseTimer, 0);
                    if (this.phaseTimer > -10) break;
                    this.phaseTimer = -10;
                    if (deadCount != this.batchTotal && enemiesAlive != 0) break;
                    this.phaseTimer = 0;
                    this.currentPhase = 0;
                    break;
                }
                case 1: {
                    if (deadCount != this.batchTotal && enemiesAlive != 0) {
                        this.currentPhase = 2;
                        break;
                    }
                    graphics.drawImage(ResourceCache.loadImage("/jindu.png"), 160 - width / 2, this.phaseTimer, 0);
                    // The monster marker travels progressWidth px over the countdown, so
                    // frameCount 15 of 30 puts it 68 px in.
                    graphics.drawImage(ResourceCache.loadImage("/guai.png"), 160 - width / 2 + 2 + this.frameCount * this.progressWidth / this.frameTimer, this.phaseTimer + 4, 0);
                    this.drawClipped(graphics, ResourceCache.loadImage("/jindu_2.png"), this.playTicks / 2 % 3 * 20, 0, 20, 18, 0, 160 + width / 2 + 5, this.phaseTimer, 0);
                }
            }
        }
        int halfHeight = ResourceCache.loadImage("/jiasu.png").getHeight() / 2;
        // The icon is a square cell half the sheet's height tall: the top half is used while
        // at fast speed, the bottom half otherwise.
        this.drawClipped(graphics, ResourceCache.loadImage("/jiasu.png"), 0, LevelData.fastSpeed ? 0 : halfHeight, halfHeight, halfHeight, 0, 0, 0, 0);
        graphics.setClip(0, 240 - ResourceCache.loadImage("/ui_kuang.png").getHeight(), 320, ResourceCache.loadImage("/ui_kuang.png").getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 240 - ResourceCache.loadImage("/ui_kuang.png").getHeight(), 320, ResourceCache.loadImage("/ui_kuang.png").getHeight());
        graphics.drawImage(ResourceCache.loadImage("/ui_kuang.png"), 0 + this.hudOffsetX, 240, 36);
        // The lives bar is clipped to lives × 4 px, so 15 lives show 60 px.
        graphics.setClip(this.hudBarX + 4, 240 - this.hudBarYOffset - ResourceCache.loadImage("/ui_xue.png").getHeight(), lives << 2, ResourceCache.loadImage("/ui_xue.png").getHeight());
        graphics.drawImage(ResourceCache.loadImage("/ui_xue.png"), this.hudBarX + 4, 240 - this.hudBarYOffset, 36);
        graphics.setClip(0, 192, 320, 48);
        // Portrait row 0 is used once the hero's talent flag is set, and row 1 before that.
        this.drawClipped(graphics, ResourceCache.loadImage("/ui_tou.png"), selectedHero * this.portraitSize, GameCanvas.talentFlags[selectedHero] == 1 ? 0 : this.portraitSize, this.portraitSize, this.portraitSize, 0, this.columnY, 240 - this.columnGap, 36);
        if (!this.canUseItem) {
            // While the skill cools down, row 1 of the icon strip is drawn whole first. The icon
            // chosen by the talent flag is then drawn through a clip that grows from the top as
            // the cooldown passes.
            this.drawClipped(graphics, ResourceCache.loadImage("/ui_ji1.png"), selectedHero * this.cooldownSize, this.cooldownSize, this.cooldownSize, this.cooldownSize, 0, this.cooldownX, 240 - this.cooldownYOffset, 36);
            int clipX = this.cooldownX;
            int clipY = 240 - this.cooldownYOffset - this.cooldownSize;
            int clipWidth = this.cooldownSize;
            int clipHeight = this.cooldownSize;
            int cooldownTotal = LevelData.skillCooldowns[selectedHero];
            if (!this.canUseItem) {
                ++this.cooldownTicks;
                // cooldownCount advances once every 1000 / frameMillis ticks; with frameMillis 50
                // that is every 20 ticks. frameMillis has to be between 1 and 1000, or this divides by
                // zero.
                if (this.cooldownTicks % (1000 / LevelData.frameMillis) == 0) {
                    ++this.cooldownCount;
                }
            }
            if (this.cooldownCount == cooldownTotal) {
                this.canUseItem = true;
                this.cooldownTicks = 0;
                this.cooldownCount = 0;
            }
            // The clip height grows with the fraction of the cooldown done. For example, 4 of 10
            // shows 12 of the 30 pixel rows, starting from the top. The portrait drawn next shows
            // through this clip, and skillCooldowns[selectedHero] must be non-zero.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight * this.cooldownCount / LevelData.skillCooldowns[selectedHero]);
        }
        this.drawClipped(graphics, ResourceCache.loadImage("/ui_ji1.png"), selectedHero * this.cooldownSize, GameCanvas.talentFlags[selectedHero] == 1 ? 0 : this.cooldownSize, this.cooldownSize, this.cooldownSize, 0, this.cooldownX, 240 - this.cooldownYOffset, 36);
        graphics.setClip(0, 192, 320, 48);
        this.drawClipped(graphics, ResourceCache.loadImage("/ui_ji2.png"), selectedHero * this.innerHeight << 1, 0, this.innerHeight, this.innerHeight, 0, this.bottomX, 240 - this.bottomGap, 36);
        this.drawClipped(graphics, ResourceCache.loadImage("/ui_ji2.png"), this.innerHeight + (selectedHero * this.innerHeight << 1), 0, this.innerHeight, this.innerHeight, 0, this.bottomX + this.cellHeight, 240 - this.bottomGap, 36);
        // Negative gold is not drawn.
        if (gold >= 0) {
            String string = new StringBuffer().append(gold).toString();
            this.drawNumberText(graphics, ResourceCache.loadImage("/ui_num_jinbi.png"), "0123456789", string, this.hudBarX + this.goldTextX - 15, 240 - this.goldTextYOffset, 0, 0);
        }
        graphics.setClip(0, 0, 320, 192);
        // Build panel: four entries in a 2x2 grid, 62 px apart across and 65 px down, each greyed
        // out when gold is short. build_5.png frames the entry at buildType, and build_N.png shows
        // that entry's details.
        if (buildPanelOpen && !blockedFlag) {
            int panelX = 26 + this.barX;
            int panelY = 60 - this.barY;
            int towerWidth = ResourceCache.loadImage("/build_ta.png").getWidth() / 3;
            int towerHeight = ResourceCache.loadImage("/build_ta.png").getHeight() / 4;
            graphics.drawImage(ResourceCache.loadImage("/build_beijing.png"), 160, 96, 3);
            for (int i = 0; i < 4; ++i) {
                // 0 when the tower is affordable, 1 when it is greyed out
                int unaffordable = gold >= LevelData.buildCosts[i] ? 0 : 1;
                this.drawClipped(graphics, ResourceCache.loadImage("/build_kuang.png"), 0, 0, ResourceCache.loadImage("/build_kuang.png").getWidth(), ResourceCache.loadImage("/build_kuang.png").getHeight(), 0, panelX + i % 2 * 62, panelY + i / 2 * 65, 20);
                this.drawClipped(graphics, ResourceCache.loadImage(new StringBuffer().append("/").append(unaffordable == 0 ? "build_ta.png" : "build_h_ta.png").toString()), 0, i * towerHeight, towerWidth, towerHeight, 0, panelX + 3 + i % 2 * 62, panelY + 4 + i / 2 * 65, 20);
                this.drawNumberText(graphics, ResourceCache.loadImage(new StringBuffer().append("/").append(unaffordable == 0 ? "ui_num_jinbi.png" : "ui_num_3.png").toString()), "0123456789", new StringBuffer().append(LevelData.buildCosts[i]).toString(), panelX + 9 + i % 2 * 61, panelY + 50 + i / 2 * 65, 2, 0);
                this.drawClipped(graphics, ResourceCache.loadImage("/kuaijie.png"), (i + 1) * 15, 0, 15, 15, 0, panelX + i % 2 * 62, panelY + i / 2 * 65, 0);
            }
            this.drawClipped(graphics, ResourceCache.loadImage("/build_5.png"), 0, 0, ResourceCache.loadImage("/build_5.png").getWidth(), ResourceCache.loadImage("/build_5.png").getHeight(), 0, panelX + (buildType - 1) % 2 * 62 - 3, panelY + (buildType - 1) / 2 * 65 - 3, 20);
            this.drawClipped(graphics, ResourceCache.loadImage(new StringBuffer().append("/build_").append(buildType).append(".png").toString()), 0, 0, ResourceCache.loadImage(new StringBuffer().append("/build_").append(buildType).append(".png").toString()).getWidth(), ResourceCache.loadImage(new StringBuffer().append("/build_").append(buildType).append(".png").toString()).getHeight(), 0, 150 + this.barX, 70 - this.barY, 0);
        }
        if (towerPanelOpen) {
            this.drawTowerPanel(graphics);
        }
    }

    /**
     * Drops the build panel images, including the detail image of the current buildType.
     */
    private void releaseBuildPanelImages() {
        ResourceCache.removeImage("/build_ta.png");
        ResourceCache.removeImage("/build_beijing.png");
        ResourceCache.removeImage("/build_kuang.png");
        ResourceCache.removeImage("/build_h_ta.png");
        ResourceCache.removeImage("/ui_num_jinbi.png");
        ResourceCache.removeImage("/ui_num_3.png");
        ResourceCache.removeImage("/kuaijie.png");
        ResourceCache.removeImage("/build_5.png");
        ResourceCache.removeImage(new StringBuffer().append("/build_").append(this.buildType).append(".png").toString());
    }

    /**
     * Tower panel for the tower at selectedIndex: upgrade options, a stats or description page,
     * the tower's level and its damage-progress bar. towerKind is the tower type minus 1 and
     * indexes the LevelData tables.
     */
    private void drawTowerPanel(Graphics g) {
        int towerKind = ((Tower)towers.elementAt(this.selectedIndex)).type - 1;
        g.drawImage(ResourceCache.loadImage("/build_beijing2.png"), 160, 96, 3);
        g.drawImage(ResourceCache.loadImage("/build_jieshao.png"), 160, 106, 3);
        int cellWidth = ResourceCache.loadImage("/build_ta.png").getWidth() / 3;
        int cellHeight = ResourceCache.loadImage("/build_ta.png").getHeight() / 4;
        // Grade 6 offers no upgrade. Grade 2 offers two branches side by side at x 130 and 190,
        // and other grades offer one upgrade at x 160.
        if(((Tower)towers.elementAt(this.selectedIndex)).grade != 6) {
            if(((Tower)towers.elementAt(this.selectedIndex)).grade != 2) {
                drawClipped(g, ResourceCache.loadImage("/build_kuang.png"), 0, 0, ResourceCache.loadImage("/build_kuang.png").getWidth(), ResourceCache.loadImage("/build_kuang.png").getHeight(), 0, 160, 41, 3);
                drawClipped(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).isFiring?"ui_level.png":"ui_h_level.png")), 0, 0, cellWidth, cellHeight, 0, 160, 34, 3);
                drawNumberText(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).canAffordUpgrade?"ui_num_jinbi.png":"ui_num_3.png")), "0123456789", ((Tower)towers.elementAt(this.selectedIndex)).upgradeCost + "", 160, 63, 0, 2);
            } else {
                // Branch costs come from upgradeRequirements at 9 + towerKind × 18 + grade, and 3
                // entries further on for the second branch; for towerKind 1 at grade 2 these are
                // entries 29 and 32. The last value written stays in upgradeCost.
                drawClipped(g, ResourceCache.loadImage("/build_kuang.png"), 0, 0, ResourceCache.loadImage("/build_kuang.png").getWidth(), ResourceCache.loadImage("/build_kuang.png").getHeight(), 0, 130, 41, 3);
                drawClipped(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).isFiring?"build_ta.png":"build_h_ta.png")), cellWidth, towerKind * cellHeight, cellWidth, cellHeight, 0, 130, 34, 3);
                ((Tower)towers.elementAt(this.selectedIndex)).upgradeCost = LevelData.upgradeRequirements[9 + (towerKind * 9 << 1) + ((Tower)towers.elementAt(this.selectedIndex)).grade];
                drawNumberText(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).canAffordUpgrade?"ui_num_jinbi.png":"ui_num_3.png")), "0123456789", ((Tower)towers.elementAt(this.selectedIndex)).upgradeCost + "", 130, 63, 0, 2);
                drawClipped(g, ResourceCache.loadImage("/build_kuang.png"), 0, 0, ResourceCache.loadImage("/build_kuang.png").getWidth(), ResourceCache.loadImage("/build_kuang.png").getHeight(), 0, 190, 41, 3);
                drawClipped(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).isFiring?"build_ta.png":"build_h_ta.png")), cellWidth << 1, towerKind * cellHeight, cellWidth, cellHeight, 0, 190, 34, 3);
                ((Tower)towers.elementAt(this.selectedIndex)).upgradeCost = LevelData.upgradeRequirements[9 + (towerKind * 9 << 1) + ((Tower)towers.elementAt(this.selectedIndex)).grade + 3];
                drawNumberText(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).canAffordUpgrade?"ui_num_jinbi.png":"ui_num_3.png")), "0123456789", ((Tower)towers.elementAt(this.selectedIndex)).upgradeCost + "", 190, 63, 0, 2);
            }
        }

        int textX = 100 + this.barX;
        int textY = 138 - this.barY;
        switch(this.towerPanelPage) {
        case 1:
            if(((Tower)towers.elementAt(this.selectedIndex)).grade < 2) {
                // towerDamageTable uses a stride of 11 per tower kind, and towerRangeTable and
                // attackDelayTable a stride of 5. branchAChosen picks which branch offsets are read.
                this.stockCounts[0] = LevelData.towerDamageTable[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11];
                this.stockCounts[1] = LevelData.towerDamageTable[((Tower)towers.elementAt(this.selectedIndex)).grade + 1 + towerKind * 11];
                this.stockCounts[2] = this.stockCounts[3] = LevelData.towerRangeTable[towerKind * 5];
                this.stockCounts[4] = this.stockCounts[5] = 100 - LevelData.attackDelayTable[towerKind * 5];
            } else if(((Tower)towers.elementAt(this.selectedIndex)).grade == 2) {
                this.stockCounts[0] = LevelData.towerDamageTable[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11];
                this.stockCounts[1] = LevelData.towerDamageTable[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11 + (branchAChosen?1:4)];
                this.stockCounts[2] = LevelData.towerRangeTable[towerKind * 5];
                this.stockCounts[3] = LevelData.towerRangeTable[towerKind * 5 + (branchAChosen?1:3)];
                this.stockCounts[4] = 100 - LevelData.attackDelayTable[towerKind * 5];
                this.stockCounts[5] = 100 - LevelData.attackDelayTable[towerKind * 5 + (branchAChosen?1:3)];
            } else if(((Tower)towers.elementAt(this.selectedIndex)).grade < 5) {
                this.stockCounts[0] = LevelData.towerDamageTable[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11 + (branchAChosen?0:3)];
                this.stockCounts[1] = LevelData.towerDamageTable[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11 + (branchAChosen?1:4)];
                this.stockCounts[2] = this.stockCounts[3] = LevelData.towerRangeTable[towerKind * 5];
                this.stockCounts[4] = this.stockCounts[5] = 100 - LevelData.attackDelayTable[towerKind * 5];
            } else if(((Tower)towers.elementAt(this.selectedIndex)).grade == 5) {
                this.stockCounts[0] = LevelData.towerDamageTable[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11 + (branchAChosen?0:3)];
                this.stockCounts[1] = LevelData.towerDamageTable[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11 + (branchAChosen?4:5)];
                this.stockCounts[2] = LevelData.towerRangeTable[towerKind * 5 + (branchAChosen?1:3)];
                this.stockCounts[3] = LevelData.towerRangeTable[towerKind * 5 + (branchAChosen?2:4)];
                this.stockCounts[4] = 100 - LevelData.attackDelayTable[towerKind * 5 + (branchAChosen?1:3)];
                this.stockCounts[5] = 100 - LevelData.attackDelayTable[towerKind * 5 + (branchAChosen?2:4)];
            } else if(((Tower)towers.elementAt(this.selectedIndex)).grade == 6) {
                this.stockCounts[0] = LevelData.towerDamageTable[branchAChosen?towerKind * 11 + 9:towerKind * 11 + 10];
                this.stockCounts[1] = 0;
                this.stockCounts[2] = LevelData.towerRangeTable[towerKind * 5 + (branchAChosen?2:4)];
                this.stockCounts[3] = 0;
                this.stockCounts[4] = 100 - LevelData.attackDelayTable[towerKind * 5 + (branchAChosen?2:4)];
                this.stockCounts[5] = 0;
            }

            // Each row shows the current value. When the next value is not 0 and differs, it then
            // shows an arrow pair and the size of the change: up arrows (strip x 0 and 7) with
            // ui_num_2 digits for a rise, and down arrows (x 14 and 21) with ui_num_3 digits for a
            // drop.
            for(int row = 0; row < 3; ++row) {
                this.stockNames[row << 1] = this.stockCounts[row << 1] + "";
                this.stockNames[(row << 1) + 1] = Math.abs(this.stockCounts[(row << 1) + 1] - this.stockCounts[row << 1]) + "";
                drawNumberText(g, ResourceCache.loadImage("/ui_num_1.png"), "0123456789", this.stockNames[row << 1], textX, textY + row * 13, 0, 0);
                if(this.stockCounts[(row << 1) + 1] != 0 && this.stockCounts[(row << 1) + 1] - this.stockCounts[row << 1] != 0) {
                    if(this.stockCounts[(row << 1) + 1] - this.stockCounts[row << 1] >= 0) {
                        drawClipped(g, ResourceCache.loadImage("/ui_jiantou.png"), 0, 0, 7, 7, 0, textX + this.stockNames[row << 1].length() * font.charWidth('9'), textY + row * 13, 0);
                        drawClipped(g, ResourceCache.loadImage("/ui_jiantou.png"), 7, 0, 7, 7, 0, textX + (this.stockNames[row << 1].length() + this.stockNames[(row << 1) + 1].length() + 2) * font.charWidth('9'), textY + row * 13, 0);
                        drawNumberText(g, ResourceCache.loadImage("/ui_num_2.png"), "0123456789", this.stockNames[(row << 1) + 1], textX + this.stockNames[row << 1].length() * font.charWidth('9') + 10, textY + row * 13, 0, 0);
                    } else {
                        drawClipped(g, ResourceCache.loadImage("/ui_jiantou.png"), 14, 0, 7, 7, 0, textX + this.stockNames[row << 1].length() * font.charWidth('9'), textY + row * 13, 0);
                        drawClipped(g, ResourceCache.loadImage("/ui_jiantou.png"), 21, 0, 7, 7, 0, textX + (this.stockNames[(row << 1) + 1].length() + this.stockNames[row << 1].length() + 2) * font.charWidth('9'), textY + row * 13, 0);
                        drawNumberText(g, ResourceCache.loadImage("/ui_num_3.png"), "0123456789", this.stockNames[(row << 1) + 1], textX + this.stockNames[row << 1].length() * font.charWidth('9') + 10, textY + row * 13, 0, 0);
                    }
                }
            }
            break;
        case 2:
            g.setColor(0);
            g.fillRect(textX - 8 - 24, textY - 4, 90, 43);
            int infoIndex;
            if(((Tower)towers.elementAt(this.selectedIndex)).grade < 2) {
                // Info rows step by infoEntriesPerType per tower kind. Offsets 1/2 follow isVariantA and
                // 3/4 the other branch.
                infoIndex = towerKind * LevelData.infoEntriesPerType;
            } else if(((Tower)towers.elementAt(this.selectedIndex)).grade == 2) {
                infoIndex = towerKind * LevelData.infoEntriesPerType + (((Tower)towers.elementAt(this.selectedIndex)).isVariantA?1:3);
            } else {
                infoIndex = towerKind * LevelData.infoEntriesPerType + (((Tower)towers.elementAt(this.selectedIndex)).isVariantA?2:4);
            }

            for(int line = 0; line < LevelData.towerInfoRows[infoIndex].length; ++line) {
                // Each towerInfoRows entry picks one 99x11 strip of info.png.
                drawClipped(g, ResourceCache.loadImage("/info.png"), 0, LevelData.towerInfoRows[infoIndex][line] * 11, 99, 11, 0, textX - 8 - 24, textY + line * 13, 0);
            }
            break;
        default:
            break;
        }

        // The bar under the level number shows totalDamage as a share of threshold over 56 px, so
        // 750 of 1500 gives 28 px. Above the threshold, timeRemaining keeps its last value.
        int threshold = ((Tower)towers.elementAt(this.selectedIndex)).threshold;
        if(((Tower)towers.elementAt(this.selectedIndex)).totalDamage <= threshold) {
            ((Tower)towers.elementAt(this.selectedIndex)).timeRemaining = ((Tower)towers.elementAt(this.selectedIndex)).totalDamage * 56 / threshold;
        }

        // Levels are shown counting from 1, so grade 0 reads as 1.
        String levelText = ((Tower)towers.elementAt(this.selectedIndex)).grade + 1 + "";
        drawNumberText(g, ResourceCache.loadImage("/ui_num_3.png"), "0123456789", levelText, textX - 8, 122 - this.barY, 0, 0);
        g.setColor(130556);
        g.fillRect(textX, 120 - this.barY, 56, 7);
        g.setColor(30583);
        g.fillRect(textX, 120 - this.barY, ((Tower)towers.elementAt(this.selectedIndex)).timeRemaining, 7);
    }

    /**
     * Closes both panels, resets the panel page and drops the tower panel images.
     */
    private void releaseTowerPanel() {
        buildPanelOpen = false;
        towerPanelOpen = false;
        this.towerPanelPage = 1;
        ResourceCache.removeImage("/build_beijing2.png");
        ResourceCache.removeImage("/build_jieshao.png");
        ResourceCache.removeImage("/build_ta.png");
        ResourceCache.removeImage("/build_h_ta.png");
        ResourceCache.removeImage("/build_kuang.png");
        ResourceCache.removeImage("/ui_num_jinbi.png");
        ResourceCache.removeImage("/ui_num_3.png");
        ResourceCache.removeImage("/ui_level.png");
        ResourceCache.removeImage("/ui_h_level.png");
        ResourceCache.removeImage("/ui_jiantou.png");
        ResourceCache.removeImage("/info.png");
    }

    /**
     * Draws the 2x2 cursor footprint green or red tile by tile, decides canPlace, and shows the
     * have, yes or no marker. It also builds a chosen tower once the build effect is over, and
     * draws the animated cursor frame.
     */
    private void drawCursorArea(Graphics g) {
        int cursorScreenX = this.cursorScreenX;
        int cursorScreenY = this.cursorScreenY;
        g.setClip(0, 0, 320, 240);
        int tileX = cursorMapX / 16;
        int tileY = cursorMapY / 16;

        for (int i = 0; i < 4; i++) {
            // Tile type 2 is the only type shown green, and blockedFlag turns the whole footprint
            // red.
            if (TileMap.getTileType(tileX + i / 2, tileY + i % 2) == 2 && !blockedFlag) {
                g.setColor(6813198);
                this.stockPrices[i] = 1;
            } else {
                g.setColor(16711680);
                this.stockPrices[i] = 0;
            }

            if (cursorScreenX < 288) {
                g.fillRect(cursorScreenX / 16 + i / 2 << 4, cursorScreenY / 16 + i % 2 << 4, 16, 16);
            } else {
                g.fillRect(18 + i / 2 << 4, cursorScreenY / 16 + i % 2 << 4, 16, 16);
            }

            if (cursorScreenY < 160) {
                g.fillRect(cursorScreenX / 16 + i / 2 << 4, cursorScreenY / 16 + i % 2 << 4, 16, 16);
            } else {
                g.fillRect(cursorScreenX / 16 + i / 2 << 4, 10 + i % 2 << 4, 16, 16);
            }
        }

        // Type 4 on the top-left tile shows have.png and leaves canPlace unchanged.
        if (TileMap.getTileType(tileX, tileY) == 4) {
            g.drawImage(ResourceCache.loadImage("/have.png"), cursorScreenX / 16 + 1 << 4, cursorScreenY / 16 + 1 << 4, 3);
        } else if (this.stockPrices[0] == 1 && this.stockPrices[1] == 1 && this.stockPrices[2] == 1 && this.stockPrices[3] == 1) {
            canPlace = true;
            g.drawImage(ResourceCache.loadImage("/yes.png"), cursorScreenX / 16 + 1 << 4, cursorScreenY / 16 + 1 << 4, 3);
        } else {
            canPlace = false;
            g.drawImage(ResourceCache.loadImage("/no.png"), cursorScreenX / 16 + 1 << 4, cursorScreenY / 16 + 1 << 4, 3);
        }

        if (this.menuChoice != 0 && canPlace) {
            // Placing needs enough gold for the chosen entry and state[4] of effectAnimator equal to
            // 1. Too little gold clears the choice instead.
            if (gold >= LevelData.buildCosts[this.menuChoice - 1]) {
                if (this.effectAnimator.state[4] == 1) {
                    this.placeTower(tileX, tileY, true, false, 0, true);
                    canPlace = false;
                }
            } else {
                this.menuChoice = 0;
                canPlace = false;
            }
        }

        // The cursor sprite uses five frames of cursor.png, each 1/6 of the sheet's width,
        // stepping once every six frames.
        ++this.frameTick;
        if (this.frameTick % 6 == 0) {
            ++this.frameIndex;
        }

        drawClipped(g, ResourceCache.loadImage("/cursor.png"), this.frameIndex % 5 * (ResourceCache.loadImage("/cursor.png").getWidth() / 6), 0, 30, 30, 0, this.cursorScreenX + 1, this.cursorScreenY + 1, 0);
    }

    private void initGates() {
        for(int i = 0; i < 3; ++i) {
            this.gateX[i] = LevelData.stageTileIds[(stage << 3) + 2 + (i << 1)] << 4;
            this.gateY[i] = LevelData.stageTileIds[(stage << 3) + 3 + (i << 1)] << 4;
            if(this.gateX[i] != 0) {
                this.bulletSprites[i] = ResourceCache.loadAnimation("/a/chukou.dat");
                this.gateAnims[i] = new Animator();
            }
        }

    }

    private void checkGateHit(Monster monster) {
        for(int i = 0; i < 3; ++i) {
            if(this.gateX[i] != 0 && monster.worldX > this.gateX[i] + 8 - this.cursorSpeed && monster.worldX < this.gateX[i] + 8 + this.cursorSpeed && monster.worldY < this.gateY[i] + 8 + this.cursorSpeed && monster.worldY > this.gateY[i] + 8 - this.cursorSpeed) {
                monster.maxHp = 0;
                monster.reachedGoal = 1;
            }
        }

    }

    private void drawGates(Graphics g) {
        for(int i = 0; i < 3; ++i) {
            if(this.gateX[i] != 0 && this.bulletSprites[i] != null) {
                int screenX = this.gateX[i] + 8 + offsetX;
                int screenY = this.gateY[i] + 8 + offsetY;
                if(screenX > 0 && screenX < 320 && screenY > 0 && screenY < 192) {
                    this.bulletSprites[i].paint(g, screenX, screenY, false, false, this.gateAnims[i].state[0]);
                }
                this.gateAnims[i].advance(this.bulletSprites[i], -1, false);
            }
        }

    }

    private void loadEffects(int i) {
        this.effectsLoaded = true;
        switch(i) {
        case 0:
            this.dataPath = "/a/jianzaotexiao.dat";
            break;
        case 1:
            this.dataPath = "/a/jinbi.dat";
            break;
        default:
            break;
        }

        this.effectSprite = ResourceCache.loadAnimation(this.dataPath);
        this.effectAnimator = new Animator();
    }

    private void spawnNext() {
        // spawnCount doubles as the next free index into monsters. The array must hold at least
        // batchTotal entries.
        if(this.spawnCount < this.batchTotal) {
            while(!this.batchDone) {
                int part = 1;

                while(part < this.batchParts.length) {
                    if(part == this.batchParts.length - 1) {
                        if(this.batchParts[this.batchParts.length - 1] != 0) {
                            switch(this.batchParts[this.batchParts.length - 1]) {
                            case 1:
                                monsters[this.spawnCount] = new Monster(5, this.batchParts[0]);
                                ++this.spawnCount;
                                // the special monster comes with three inactive escorts
                                for(int escort = 0; escort < 3; ++escort) {
                                    monsters[this.spawnCount] = new Monster(1, this.batchParts[0]);
                                    monsters[this.spawnCount].active = false;
                                    ++this.spawnCount;
                                }
                                break;
                            case 2:
                                monsters[this.spawnCount] = new Monster(6, this.batchParts[0]);
                                ++this.spawnCount;
                                break;
                            case 3:
                                monsters[this.spawnCount] = new Monster(7, this.batchParts[0]);
                                ++this.spawnCount;
                                break;
                            default:
                                break;
                            }

                            ++part;
                            this.partCounter = 0;
                            this.batchDone = true;
                        } else {
                            ++part;
                            this.partCounter = 0;
                            this.batchDone = true;
                        }
                        continue;
                    }

                    if(this.partCounter == this.batchParts[part]) {
                        ++part;
                        this.partCounter = 0;
                    } else if(this.batchParts[0] != 0) {
                        monsters[this.spawnCount] = new Monster(part, this.batchParts[0]);
                        ++this.spawnCount;
                        ++this.partCounter;
                    }
                }
            }
        } else {
            this.batchDone = false;
        }

    }

    private void loadBatch(int[] positions, int[] codes, int[] flags) {
        int spawnIndex = batchStart;

        for(int i = 0; i < this.batchTotal - batchStart; ++i) {
            int kind = codes[i] / 100;
            int level = codes[i] / 10 % 10;
            int variant = codes[i] % 10 % 10;
            if(flags[i] > 0) {
                if(kind == 5) {
                    monsters[spawnIndex] = new Monster(kind, level, variant, positions[i << 1], positions[(i << 1) + 1]);
                    ++spawnIndex;
                    monsters[spawnIndex] = new Monster(1, this.batchParts[0]);
                    monsters[spawnIndex].active = false;
                    ++spawnIndex;
                    monsters[spawnIndex] = new Monster(1, this.batchParts[0]);
                    monsters[spawnIndex].active = false;
                    ++spawnIndex;
                    monsters[spawnIndex] = new Monster(1, this.batchParts[0]);
                    monsters[spawnIndex].active = false;
                } else {
                    monsters[spawnIndex] = new Monster(kind, level, variant, positions[i << 1], positions[(i << 1) + 1]);
                }
                ++spawnIndex;
            } else {
                ++spawnIndex;
            }

            if(spawnIndex == this.batchTotal) {
                break;
            }
        }

        this.spawnNext();
        this.batchDone = true;
    }

    private void parseWave(int stageIndex) {
        batchStart = this.batchTotal;
        // wave code digits: [0] monster parameter, [1..4] counts per monster kind, [5] special monster kind
        int waveCode = this.stageWaves[stageIndex][waveIndex + 1];
        this.batchParts[0] = waveCode / 100000;
        this.batchParts[1] = waveCode % 100000 / 10000;
        this.batchParts[2] = waveCode % 10000 / 1000;
        this.batchParts[3] = waveCode % 1000 / 100;
        this.batchParts[4] = waveCode % 100 / 10;
        this.batchParts[5] = waveCode % 10;

        for(int i = 1; i < this.batchParts.length - 1; ++i) {
            this.batchTotal += this.batchParts[i];
        }

        if(this.batchParts[5] != 0) {
            this.idleTicks = waveIndex + 1;
            if(this.batchParts[5] == 1) {
                this.batchTotal += 4;
            } else {
                ++this.batchTotal;
            }
        }

        System.out.println("b_oneBatchNum" + this.batchTotal);
    }

    private void advanceStage() {
        this.frameCount = 0;
        if(tutorialMode) {
            if(bonusUnlocked) {
                if(deadCount != this.batchTotal) {
                    bonusUnlocked = false;
                    return;
                }

                ++waveIndex;
                // The last column is never read as a wave, because the code is read at
                // waveIndex + 1.
                if(waveIndex < this.stageWaves[stage].length - 1) {
                    this.parseWave(stage);
                    return;
                }
            }
        } else {
            if(deadCount == this.batchTotal && bonusUnlocked) {
                gold += 800 + waveIndex * 100;
                ++waveIndex;
                this.levelPhase = 0;
                if(waveIndex < this.stageWaves[stage].length - 1) {
                    this.parseWave(stage);
                }
            }

            if(waveIndex == this.stageWaves[stage].length - 1) {
                waveIndex = 1;
                ++stage;
                stageCleared = true;
                bonusUnlocked = false;
            }
        }
    }

    private void drawUnits(Graphics graphics) {
        if (bonusUnlocked) {
            if (tutorialMode) {
                // Both branches do the same thing: one more monster is released every 20 frames
                // until batchTotal is reached, whatever tutorialMode is.
                if (frames % 20 == 0 && enemiesAlive < batchTotal) {
                    enemiesAlive++;
                }
            } else if (frames % 20 == 0 && enemiesAlive < batchTotal) {
                enemiesAlive++;
            }
        }
        refreshUnits();

        for (int i = batchStart; i < enemiesAlive; i++) {
            // A -1 key marks a slot whose monster is gone; drawOrderMonsters holds the monster index, not a
            // coordinate.
            if (drawOrderMonsters[i] != -1 && drawOrderKeys[i] != -1) {
                if (selectedHero == 5 && LevelData.skillActive == 1) {
                    if (monsters[drawOrderMonsters[i]].flashing) {
                        monsters[drawOrderMonsters[i]].flashing = false;
                        monsters[drawOrderMonsters[i]].animator.setSequence(monsters[drawOrderMonsters[i]].variant, monsters[drawOrderMonsters[i]].sprite);
                    }

                    // skillActive is cleared only when the last sorted entry holds a monster.
                    // Empty slots sort to the end, so while any slot is empty the flag survives to
                    // the next frame.
                    if (i == enemiesAlive - 1) {
                        LevelData.skillActive = 0;
                    }
                }

                if (monsters[drawOrderMonsters[i]].active) {
                    Monster monster = monsters[drawOrderMonsters[i]];

                    monster.gridX = offsetX + monster.worldX + 4;
                    monster.gridY = offsetY + monster.worldY;

                    graphics.setColor(16711680);
                    if (selectedHero == 4) {
                        if (LevelData.skillActive == 1) {
                            monster.paused = true;
                        } else {
                            monster.paused = false;
                        }
                    }

                    if (monster.variant != 4 && !monster.paused) {
                        int nextX = monster.worldX;
                        int nextY = monster.worldY;

                        // look one step ahead in the walking direction
                        switch (monster.variant) {
                            case 0:
                                nextY -= monster.hurtFrames + monster.halfWidth;
                                break;
                            case 1:
                                nextY += monster.hurtFrames + monster.halfWidth;
                                break;
                            case 2:
                                nextX -= monster.walkFrames + monster.halfWidth;
                                break;
                            case 3:
                                nextX += monster.walkFrames + monster.halfWidth;
                                break;
                            default:
                                break;
                        }

                        // decide whether the monster steps forward; otherwise it may turn
                        boolean canMove = false;
                        if (nextX - monster.halfWidth >= 0 && nextX + monster.halfWidth <= mapPixelWidth + (monster.halfWidth << 1)
                                && nextY - monster.halfWidth >= 0 && nextY + monster.halfWidth <= mapPixelHeight + (monster.halfWidth << 1)) {
                            if (Monster.canWalk(nextX / 16, nextY / 16)) {
                                monster.stuckFrames = 0;
                                canMove = true;
                            } else if (TileMap.getTileType(nextX / 16, nextY / 16) == 6) {
                                switch (monster.variant) {
                                    case 0:
                                    case 1:
                                        monster.variant = GraphicsUtil.randomRange(0, 100) % 2 == 1 ? 2 : 3;
                                        monster.animator.setSequence(monster.variant, monster.sprite);
                                        break;
                                    case 2:
                                    case 3:
                                        if (monster.stuckFrames == 1) {
                                            canMove = true;
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16 + (monster.variant == 3 ? 1 : -1), nextY / 16) == 1) {
                                            int choice = GraphicsUtil.randomRange(0, 100) % 3;
                                            System.out.println("/////////////////////////////////" + choice);
                                            switch (choice) {
                                                case 0:
                                                    monster.variant = 1;
                                                    monster.animator.setSequence(monster.variant, monster.sprite);
                                                    break;
                                                case 1:
                                                    monster.variant = 0;
                                                    monster.animator.setSequence(monster.variant, monster.sprite);
                                                    break;
                                                case 2:
                                                    monster.animator.setSequence(monster.variant, monster.sprite);
                                                    monster.stuckFrames = 1;
                                                    canMove = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            monster.variant = GraphicsUtil.randomRange(0, 100) % 2 == 1 ? 1 : 0;
                                            monster.animator.setSequence(monster.variant, monster.sprite);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (TileMap.getTileType(nextX / 16, nextY / 16) >= 7) {
                                int coin = GraphicsUtil.randomRange(0, 100) % 2;
                                switch (monster.variant) {
                                    case 0:
                                        if (monster.stuckFrames == 1) {
                                            canMove = true;
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16, nextY / 16 - 1) != 1) {
                                            if (TileMap.getTileType(nextX / 16, nextY / 16) == 9) {
                                                monster.variant = 2;
                                            } else {
                                                monster.variant = 3;
                                            }
                                            monster.animator.setSequence(monster.variant, monster.sprite);
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16, nextY / 16 - 2) == 1 && coin == 1) {
                                            if (monster.stuckFrames == 0) {
                                                monster.stuckFrames = 1;
                                            }
                                            canMove = true;
                                            break;
                                        }

                                        monster.stuckFrames = 0;
                                        System.out.println("左右选择 =" + TileMap.getTileType(nextX / 16, nextY / 16));
                                        if (TileMap.getTileType(nextX / 16, nextY / 16) == 9) {
                                            monster.variant = 2;
                                        } else {
                                            monster.variant = 3;
                                        }
                                        monster.animator.setSequence(monster.variant, monster.sprite);
                                        break;
                                    case 1:
                                        if (monster.stuckFrames == 1) {
                                            canMove = true;
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16, nextY / 16 + 1) != 1) {
                                            if (TileMap.getTileType(nextX / 16, nextY / 16) == 9) {
                                                monster.variant = 2;
                                            } else {
                                                monster.variant = 3;
                                            }
                                            monster.animator.setSequence(monster.variant, monster.sprite);
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16, nextY / 16 + 2) == 1 && coin == 1) {
                                            if (monster.stuckFrames == 0) {
                                                monster.stuckFrames = 1;
                                            }
                                            canMove = true;
                                            break;
                                        }

                                        monster.stuckFrames = 0;
                                        if (TileMap.getTileType(nextX / 16, nextY / 16) == 9) {
                                            monster.variant = 2;
                                        } else {
                                            monster.variant = 3;
                                        }
                                        monster.animator.setSequence(monster.variant, monster.sprite);
                                        break;
                                    case 2:
                                        if (monster.stuckFrames == 1) {
                                            canMove = true;
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16 - 1, nextY / 16) != 1) {
                                            if (TileMap.getTileType(nextX / 16, nextY / 16) == 7) {
                                                monster.variant = 0;
                                            } else {
                                                monster.variant = 1;
                                            }
                                            monster.animator.setSequence(monster.variant, monster.sprite);
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16 - 2, nextY / 16) == 1 && coin == 1) {
                                            if (monster.stuckFrames == 0) {
                                                monster.stuckFrames = 1;
                                            }
                                            canMove = true;
                                            break;
                                        }

                                        monster.stuckFrames = 0;
                                        if (TileMap.getTileType(nextX / 16, nextY / 16) == 7) {
                                            if (stage == 4) {
                                                monster.worldX = nextX / 16 << 4;
                                            }
                                            monster.variant = 0;
                                        } else {
                                            monster.variant = 1;
                                        }
                                        monster.animator.setSequence(monster.variant, monster.sprite);
                                        break;
                                    case 3:
                                        if (monster.stuckFrames == 1) {
                                            canMove = true;
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16 + 1, nextY / 16) != 1) {
                                            if (TileMap.getTileType(nextX / 16, nextY / 16) == 7) {
                                                monster.variant = 0;
                                            } else {
                                                monster.variant = 1;
                                            }
                                            monster.animator.setSequence(monster.variant, monster.sprite);
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16 + 2, nextY / 16) == 1 && coin == 1) {
                                            System.out.println("Có thể sang phải ");
                                            if (monster.stuckFrames == 0) {
                                                monster.stuckFrames = 1;
                                            }
                                            canMove = true;
                                            break;
                                        }

                                        monster.stuckFrames = 0;
                                        if (TileMap.getTileType(nextX / 16, nextY / 16) == 7) {
                                            if (stage == 4) {
                                                monster.worldX = nextX / 16 << 4;
                                            }
                                            monster.variant = 0;
                                        } else {
                                            monster.variant = 1;
                                        }
                                        monster.animator.setSequence(monster.variant, monster.sprite);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int currentDir = monster.variant;
                                int probeX = nextX;
                                int probeY = nextY;
                                if (currentDir != 3 && currentDir != 1) {
                                    probeX += 4;
                                    probeY += 4;
                                } else {
                                    probeX -= 4;
                                    probeY -= 4;
                                }

                                int newDir;
                                switch (currentDir) {
                                    case 0:
                                    case 1:
                                        newDir = Monster.canWalk(probeX / 16 + 1, probeY / 16) ? 3
                                                : Monster.canWalk(probeX / 16 - 1, probeY / 16) ? 2 : currentDir;
                                        break;
                                    case 2:
                                    case 3:
                                        if (Monster.canWalk(probeX / 16, probeY / 16 + 1)) {
                                            newDir = 1;
                                            break;
                                        }
                                        // result unused; falls through to turning up
                                        Monster.canWalk(probeX / 16, probeY / 16 - 1);
                                    default:
                                        newDir = 0;
                                        break;
                                }

                                monster.variant = newDir;
                                monster.animator.setSequence(monster.variant, monster.sprite);
                            }
                        }

                        if (canMove) {
                            switch (monster.variant) {
                                case 0:
                                    monster.worldY -= monster.hurtFrames;
                                    break;
                                case 1:
                                    monster.worldY += monster.hurtFrames;
                                    break;
                                case 2:
                                    monster.worldX -= monster.walkFrames;
                                    break;
                                case 3:
                                    monster.worldX += monster.walkFrames;
                                    break;
                                default:
                                    break;
                            }
                        }

                        monster.getBounds();
                        int[] bounds = new int[4];
                        bounds[0] = monster.gridX - monster.radius;
                        bounds[1] = monster.gridX + monster.radius;
                        bounds[2] = monster.gridY - monster.radius;
                        bounds[3] = monster.gridY + monster.radius;
                        graphics.drawImage(ResourceCache.loadImage("/yingzi_1.png"), monster.gridX, monster.gridY - 20, 17);
                    } else if (monster.deathAnimating) {
                        monster.secondarySprite.paint(graphics, monster.gridX, monster.gridY, false, false, monster.secondaryAi.state[0]);
                        monster.secondaryAi.advance(monster.secondarySprite, -1, false);

                        if (monster.secondaryAi.state[4] == 1) {
                            monster.secondaryAi.setSequence(monster.deathSequence + 3, monster.secondarySprite);
                            ++monster.deathTicks;
                        }

                        if (monster.deathTicks == 30) {
                            monster.deathAnimating = false;
                            monster.deathTicks = 0;
                            monster.deathFinished = true;
                        }
                    }

                    switch (monster.type) {
                        case 2:
                            if (monster.flashing) {
                                monster.stateTicks = 0;
                                monster.animator.setSequence(5, monster.sprite);
                                if (monster.checkTimer(1)) {
                                    monster.animator.setSequence(monster.variant, monster.sprite);
                                    monster.flashing = false;
                                }
                                break;
                            }
                            ++monster.stateTicks;
                            if (monster.stateTicks == 1) {
                                monster.animator.setSequence(monster.variant, monster.sprite);
                            }
                            break;
                        default:
                            break;
                    }

                    if (monster.gridX > 0 && monster.gridX < 320 && monster.gridY > 0 && monster.gridY < 192) {
                        monster.sprite.paint(graphics, monster.gridX, monster.gridY, false, false, monster.animator.state[0]);
                    }

                    monster.animator.advance(monster.sprite, -1, false);
                    if (monster.effectPlaying) {
                        if (monster.maxHp > 0 && monster.gridX > 0 && monster.gridX < 320 && monster.gridY > 0 && monster.gridY < 192) {
                            monster.overlaySprite.paint(graphics, monster.gridX, monster.gridY, false, false, monster.overlayAi.state[0]);
                        }

                        monster.overlayAi.advance(monster.overlaySprite, 1, false);
                        if (monster.overlayAi.state[4] == 1) {
                            monster.alive = true;
                            monster.effectPlaying = false;
                            ResourceCache.removeAnimation("/a/" + monster.label);
                            monster.overlaySprite = null;
                            monster.overlayAi = null;
                        }
                    }

                    if (monster.paused) {
                        monster.playAnimation(graphics, "yunxuan.dat", 0);
                        if (monster.checkTimer(2)) {
                            monster.paused = false;
                        }
                    }

                    if (monster.flashing) {
                        monster.walkFrames = monster.attackFrames;
                        monster.hurtFrames = monster.deathFrames;
                    }

                    if (monster.invulnerable) {
                        monster.walkFrames = 1;
                        monster.hurtFrames = 1;
                        monster.playAnimation(graphics, "jiansuxiaoguo.dat", GraphicsUtil.randomRange(0, 1));
                        if (monster.checkTimer(2)) {
                            monster.walkFrames = monster.attackFrames;
                            monster.hurtFrames = monster.deathFrames;
                            monster.invulnerable = false;
                        }
                    }

                    // health bar and rising damage number
                    if (!monster.deathAnimating && monster.maxHp > 0) {
                        if (monster.alive) {
                            monster.damageText = String.valueOf(monster.damage);
                            monster.alive = false;
                        }

                        monster.hpBarWidth = monster.maxHp * 30 / monster.hp;
                        graphics.setColor(-1);
                        graphics.drawRect(monster.gridX - 15, monster.gridY - monster.halfWidth - 5, 30, 3);
                        graphics.setColor(16711680);
                        graphics.fillRect(monster.gridX + 1 - 15, monster.gridY + 1 - monster.halfWidth - 5, monster.hpBarWidth - 1, 2);
                        if (monster.damageText != null) {
                            monster.textRise += 4;
                            if (monster.damage == 0) {
                                drawClipped(graphics, ResourceCache.loadImage("/miss.png"), 0, 0,
                                        ResourceCache.loadImage("/miss.png").getWidth(),
                                        ResourceCache.loadImage("/miss.png").getHeight(), 0,
                                        monster.gridX - 15, monster.gridY - 15 - monster.textRise, monster.damage);
                            } else {
                                drawNumberText(graphics, backgroundImage, "0123456789", monster.damageText,
                                        monster.gridX - 15, monster.gridY - 15 - monster.textRise, 0, 0);
                            }
                        }

                        if (monster.textRise > 26) {
                            monster.damageText = null;
                            monster.textRise = 0;
                        }
                    }
                }
                checkGateHit(monsters[drawOrderMonsters[i]]);
            }
        }

    }

    private void refreshUnits() {
        for (int j = batchStart; j < enemiesAlive; j++) {
            if (monsters[j] == null) {
                drawOrderKeys[j] = -1;
                drawOrderMonsters[j] = -1;
            } else {
                if (bombActive && ((monsters[j].gridX > cursorMapX - 16) && (monsters[j].gridX < cursorMapX + 48) && (monsters[j].gridY > cursorMapY - 32) && (monsters[j].gridY < cursorMapY + 64))) {
                    monsters[j].maxHp -= 300;
                    break;
                }
                if (monsters[j].maxHp <= 0) {
                    if (monsters[j].deathFinished) {
                        if (monsters[j].reachedGoal == 0) {
                            int monsterId;
                            int bounty;

                            if ((monsterId = monsters[j].type) == 55) {
                                bounty = 0;
                            } else {
                                // Bounty limits come in pairs per type. For example, type 3 reads
                                // bountyRanges[4] and bountyRanges[5] as min and max, and spawnDelay
                                // is then added. Type 55 pays nothing.
                                monsterId = (monsterId - 1) << 1;
                                bounty = GraphicsUtil.randomRange(LevelData.bountyRanges[monsterId], LevelData.bountyRanges[monsterId + 1]);
                                bounty += monsters[j].spawnDelay;
                            }

                            gold += bounty;
                        } else {
                            lives--;
                        }

                        // While tutorialMode is on and flag 11 is set but flag 12 is not, every
                        // finished monster adds 600 to the first tower's totalDamage. This needs
                        // at least one tower in the list.
                        if (tutorialMode && tutorialSteps[12] == 0 && tutorialSteps[11] == 1) {
                            ((Tower) towers.elementAt(0)).totalDamage += 600;
                        }

                        // a type 5 monster releases the next three monsters at its position
                        if ((monsters[j].type) == 5) {
                            if ((monsters[j].variant) < 2) {
                                attackRange = 0;
                                defenseBonus = 20;
                            } else {
                                attackRange = 20;
                                defenseBonus = 0;
                            }

                            for (int n = 1; n < 4; ++n) {
                                monsters[j + n].active = true;

                                if (n == 1) {
                                    attackRange = 0;
                                    defenseBonus = 0;
                                } else {
                                    attackRange *= n;
                                    defenseBonus *= n;
                                }
                                monsters[j + n].worldX = monsters[j].worldX + attackRange;
                                monsters[j + n].worldY = monsters[j].worldY + attackRange;
                            }
                        }

                        if (monsters[j].type >= 5) {
                            defensePower++;
                        }
                        if (monsters[j].type >= 2) {
                            attackPower++;
                        }

                        achievementPending = (killedTotal == 100) ? ((achievementUnlocked[1] = 1) == 1) : achievementPending;
                        achievementPending = (killedTotal == 1000) ? ((achievementUnlocked[2] = 1) == 1) : achievementPending;
                        achievementPending = (killedTotal == 5000) ? ((achievementUnlocked[3] = 1) == 1) : achievementPending;
                        achievementPending = (killedTotal == 10000) ? ((achievementUnlocked[4] = 1) == 1) : achievementPending;

                        achievementPending = (attackPower == 500) ? ((achievementUnlocked[5] = 1) == 1) : achievementPending;
                        achievementPending = (defensePower == 50) ? ((achievementUnlocked[6] = 1) == 1) : achievementPending;
                        monsters[j] = null;
                        if (waveIndex == (stageWaves[stage].length - 2) && deadCount == batchTotal) {
                            waveIndex = 1;
                            stage++;
                            stageCleared = true;
                            bonusUnlocked = false;
                        }
                    }
                    if (monsters[j] == null) {
                        drawOrderKeys[j] = -1;
                        drawOrderMonsters[j] = -1;
                        continue;
                    }
                    if (!(monsters[j]).deathAnimating) {
                        monsters[j].variant = 4;
                        monsters[j].animator.setSequence(monsters[j].variant, monsters[j].sprite);

                        (monsters[j]).deathAnimating = true;
                        (monsters[j]).secondarySprite = ResourceCache.loadAnimation("/a/siwang.dat");
                        (monsters[j]).secondaryAi = new Animator();
                        if ((monsters[j]).type <= 3) {
                            (monsters[j]).deathSequence = GraphicsUtil.randomRange(0, 1);
                        } else {
                            (monsters[j]).deathSequence = 2;
                        }
                        deadCount++;
                        killedTotal++;
                        (monsters[j]).secondaryAi.setSequence((monsters[j]).deathSequence, (monsters[j]).secondarySprite);
                        drawOrderKeys[j] = 0;
                        drawOrderMonsters[j] = j;
                    }
                }
                if (!(monsters[j]).deathAnimating) {
                    drawOrderKeys[j] = monsters[j].worldY;
                    drawOrderMonsters[j] = j;
                } else {
                    drawOrderKeys[j] = 999999;
                    drawOrderMonsters[j] = j;
                }
            }
        }
        int swap = 0;

        // sort by depth, farthest first
        for (int j = batchStart; j < enemiesAlive - 1; j++) {
            for (int k = j + 1; k < enemiesAlive; k++) {
                if (drawOrderKeys[j] < drawOrderKeys[k]) {
                    swap = drawOrderKeys[j];
                    drawOrderKeys[j] = drawOrderKeys[k];
                    drawOrderKeys[k] = swap;
                    swap = drawOrderMonsters[j];
                    drawOrderMonsters[j] = drawOrderMonsters[k];
                    drawOrderMonsters[k] = swap;
                }
            }
        }

    }


    private void checkAchievements() {
        achievementPending = (moveRange == 1) ? ((achievementUnlocked[7] = 1) == 1) : achievementPending;
        achievementPending = (moveRange == 5) ? ((achievementUnlocked[8] = 1) == 1) : achievementPending;
        achievementPending = (moveRange == 10) ? ((achievementUnlocked[9] = 1) == 1) : achievementPending;
        achievementPending = (moveRange == 15) ? ((achievementUnlocked[10] = 1) == 1) : achievementPending;

        int sum = 0;

        int index;
        for (index = 0; index < levelCleared.length; ++index) {
            sum += levelCleared[index];
        }

        achievementPending = (sum == 18) ? ((achievementUnlocked[11] = 1) == 1) : achievementPending;
        sum = 0;

        for (index = 0; index < sellCounts.length; ++index) {
            sum += sellCounts[index];
        }

        achievementPending = (sum == 15) ? ((achievementUnlocked[12] = 1) == 1) : achievementPending;
    }

    private void placeTower(int x, int y, boolean payCost, boolean isBoss, int type, boolean canUpgrade) {
        buildPanelOpen = false;
        // The check uses the full price even when talentFlags[6] grants the 200 discount below.
        // menuChoice must be at least 1 to index the cost table.
        if (gold < LevelData.buildCosts[menuChoice - 1]) {
            return;
        }

        if (isBoss) {
            newTower = new Tower(menuChoice, x, y, 3, canUpgrade);
        } else {
            newTower = new Tower(menuChoice, x, y, type, canUpgrade);
        }

        if (payCost) {
            if (talentFlags[6] == 1) {
                gold -= LevelData.buildCosts[menuChoice - 1] - 200;
            } else {
                gold -= LevelData.buildCosts[menuChoice - 1];
            }
        }

        TileMap.setTile(x, y, (byte) 10, true);
        towers.addElement(newTower);
        menuChoice = 0;
    }

    private void addTowers(int[] pair, int[] type) {
        int level = 0;
        int typeId = 0;
        int quality = 0;
        boolean canUpgrade = false;
        int x = 0;
        int y = 0;
        for (int i = 0; i < type.length; ++i) {
            x = (pair[i << 1]);
            y = (pair[1 + (i << 1)]);
            level = type[i] / 100;
            typeId = type[i] / 10 % 10;
            canUpgrade = type[i] % 100 % 10 == 0;
            newTower = new Tower(level, x, y, typeId, canUpgrade);
            TileMap.setTile(x, y, (byte) 10, true);
            towers.addElement(newTower);
        }


    }

    private void addTowersWithValues(int[] pair, int[] type, int[] val) {
        int level = 0;
        int typeId = 0;
        int quality = 0;
        boolean canUpgrade = false;
        int x = 0;
        int y = 0;
        for (int i = 0; i < type.length; ++i) {
            x = (pair[i << 1]);
            y = (pair[1 + (i << 1)]);
            level = type[i] / 100;
            typeId = type[i] / 10 % 10;
            canUpgrade = type[i] % 100 % 10 == 0;
            newTower = new Tower(level, x, y, typeId, canUpgrade);
            newTower.totalDamage = val[i];
            TileMap.setTile(x, y, (byte) 10, true);
            towers.addElement(newTower);
        }


    }

	/**
	 * Runs once per frame for every tower. In one pass it draws the tower, picks targets, moves
	 * its projectile, and applies any pending sell or upgrade request for the tower under the
	 * cursor. screenX and screenY are set here to the tower's screen position, which is
	 * offsetX/offsetY plus pixelX/pixelY.
	 */
	private void drawTowers(Graphics g) {
		int i;
		for (i = 0; i < towers.size(); i++) {
			if (towers.elementAt(i) != null) {

				((Tower) towers.elementAt(i)).screenX = offsetX
						+ ((Tower) towers.elementAt(i)).pixelX;
				((Tower) towers.elementAt(i)).screenY = offsetY
						+ ((Tower) towers.elementAt(i)).pixelY;

				int[] intervals = new int[4];
				intervals[0] = ((Tower) towers.elementAt(i)).screenX
						- ((Tower) towers.elementAt(i)).range;
				intervals[1] = ((Tower) towers.elementAt(i)).screenX
						+ ((Tower) towers.elementAt(i)).range;
				intervals[2] = ((Tower) towers.elementAt(i)).screenY
						- ((Tower) towers.elementAt(i)).range;
				intervals[3] = ((Tower) towers.elementAt(i)).screenY
						+ ((Tower) towers.elementAt(i)).range;

				((Tower) towers.elementAt(i)).intervals = intervals;

				if (((Tower) towers.elementAt(i)).screenX > -100
						&& ((Tower) towers.elementAt(i)).screenX < 320
						&& ((Tower) towers.elementAt(i)).screenY > -100
						&& ((Tower) towers.elementAt(i)).screenY < 192) {
					((Tower) towers.elementAt(i)).sprites.paint(g,
							(((Tower) towers.elementAt(i)).screenX + 16),
							(((Tower) towers.elementAt(i)).screenY + 16), false,
							false,
							((Tower) towers.elementAt(i)).animation.state[0]);
				}

				((Tower) towers.elementAt(i)).animation.advance(
						((Tower) towers.elementAt(i)).sprites, 1, false);

				if (((Tower) towers.elementAt(i)).animation.state[4] == 1) {
					((Tower) towers.elementAt(i)).animation.setSequence(0,
							((Tower) towers.elementAt(i)).sprites);
				}

				if (((Tower) towers.elementAt(i)).screenX > 0
						&& ((Tower) towers.elementAt(i)).screenX < 320
						&& ((Tower) towers.elementAt(i)).screenY > 0
						&& ((Tower) towers.elementAt(i)).screenY < 192) {
					((Tower) towers.elementAt(i)).upgradeSprites.paint(
							g,
							(((Tower) towers.elementAt(i)).screenX + 16),
							(((Tower) towers.elementAt(i)).screenY + 16), false,
							false,
							((Tower) towers.elementAt(i)).upgradeAnimation.state[0]);
				}

				if (!((Tower) towers.elementAt(i)).isDead) {
					((Tower) towers.elementAt(i)).delay++;
				}

				((Tower) towers.elementAt(i)).isFiring = ((Tower) towers
						.elementAt(i)).tryUpgrade();

				if (selectedHero == 0) {
					// While skillActive is 1 and selectedHero is 0, towers fire at half their
					// maximum interval. attackFrequency is used as a modulus below, so it must
					// never be 0.
					if (LevelData.skillActive == 1) {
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
						for (int target = batchStart; target < enemiesAlive; target++) {
							if (monsters[target] != null) {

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
										.elementAt(i)).screenX;
								((Tower) towers.elementAt(i)).slotCounts[1] = ((Tower) towers
										.elementAt(i)).screenY;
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
								monsterNow.effectPlaying = true;

								switch (monsterIndex) {
								case 1:
									if (grade <= 2) {
										monsterNow.label = "jiqiangguangxiao.dat";
									} else if (variantA) {
										monsterNow.label = "jiqiangguangxiao.dat";
									} else {
										monsterNow.label = "jujihongguang.dat";
									}
									break;

								case 2:
									monsterNow.label = "huoyanxiaoguo.dat";
									break;

								case 3:
									if (grade <= 2) {
										monsterNow.label = "dabaozha.dat";
									} else if (variantA) {
										monsterNow.label = "dabaozha.dat";

									} else {
										monsterNow.label = "yuanzidan.dat";
									}
									break;

								case 4:
									monsterNow.label = "diantaxiaoguo.dat";
									break;

								default:
									break;
								}

								monsterNow.overlaySprite =
										ResourceCache.loadAnimation((new StringBuffer("/a/"))
												.append(monsterNow.label)
												.toString());

								monsterNow.overlayAi = new Animator();

								Monster[] allMonsters = monsters;

								((Tower) towers.elementAt(i)).attack();
							}
						}
					}

					((Tower) towers.elementAt(i)).level = 0;
				}

				// upgradeStage 1 plays the upgrade sequence forward. When it ends, a paused tower
				// clears the global skillActive and returns to stage 0; otherwise it moves on to
				// stage 2. Any other stage plays the sequence backwards.
				if (((Tower) towers.elementAt(i)).upgradeStage != 0
						&& ((Tower) towers.elementAt(i)).upgradeStage == 1) {
					((Tower) towers.elementAt(i)).isUpgrading = true;

					((Tower) towers.elementAt(i)).upgradeAnimation.advance(
							((Tower) towers.elementAt(i)).upgradeSprites, 1, false);

					if (((Tower) towers.elementAt(i)).upgradeAnimation.state[4] == 1) {
						if (((Tower) towers.elementAt(i)).isPaused) {
							LevelData.skillActive = 0;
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

				if (((Tower) towers.elementAt(i)).grade > 0) {
					int srcXC = ((Tower) towers.elementAt(i)).grade - 1;
					GameCanvas.drawClipped(g, ResourceCache
							.loadImage("/level.png"),
							11 * srcXC, 0, 11, 13, 0,
							((Tower) towers.elementAt(i)).screenX,
							((Tower) towers.elementAt(i)).screenY + 18, 0);
				}

				if (((Tower) towers.elementAt(i)).isDead) {
					if (((Tower) towers.elementAt(i)).effectSprites != null) {
						if (((Tower) towers.elementAt(i)).screenX > 0
								&& ((Tower) towers.elementAt(i)).screenX < 320
								&& ((Tower) towers.elementAt(i)).screenY > 0
								&& ((Tower) towers.elementAt(i)).screenY < 192) {
							((Tower) towers.elementAt(i)).effectSprites
									.paint(g,
											((Tower) towers.elementAt(i)).screenX + 16,
											((Tower) towers.elementAt(i)).screenY + 16,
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

				if (((Tower) towers.elementAt(i)).isSelected) {
					if (((Tower) towers.elementAt(i)).type != 1
							&& ((Tower) towers.elementAt(i)).type != 3) {

						switch (((Tower) towers.elementAt(i)).buildCost) {
						case 0:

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
								// frameMillis)-th frame. With frameMillis 50, that is every 20 frames.
								// frameMillis must stay between 1 and 1000, or the divisor becomes
								// 0.
								if (((Tower) towers.elementAt(i)).anchorX
										% (1000 / LevelData.frameMillis) == 0) {
									((Tower) towers.elementAt(i)).anchorY++;
								}

								boolean gameFreeze = false;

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

						if (((Tower) towers.elementAt(i)).screenX > 0
								&& ((Tower) towers.elementAt(i)).screenX < 320
								&& ((Tower) towers.elementAt(i)).screenY > 0
								&& ((Tower) towers.elementAt(i)).screenY < 192) {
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

				if (((Tower) towers.elementAt(i)).isPaused) {
					((Tower) towers.elementAt(i)).upgradeStage = 1;
					((Tower) towers.elementAt(i)).upgradeAnimation.setSequence(1,
							((Tower) towers.elementAt(i)).upgradeSprites);
				}
			}

			// This runs for every element, so every tower is flagged paused while skillActive is 1
			// and selectedHero is 0.
			if (LevelData.skillActive == 1 && selectedHero == 0) {
				((Tower) towers.elementAt(i)).isPaused = true;
			}

			// cursorMapX/Y are compared with the tower's map pixel position, not its screen
			// position.
			if (cursorMapX == ((Tower) towers.elementAt(i)).pixelX
					&& cursorMapY == ((Tower) towers.elementAt(i)).pixelY) {

				selectedIndex = i;

				if (towerPanelOpen) {
					towers.elementAt(i);
				} else {
					towers.elementAt(i);
				}

				// A sell only happens after the cursor sequence finishes. The tile is set back to
				// 6 and part of the price is refunded: buildCosts minus 200 when talentFlags[6] is
				// 1, otherwise half.
				if (cancelFlag) {
					if (effectAnimator.state[4] == 1) {
						TileMap.setTile(((Tower) towers.elementAt(i)).pixelX / 16,
								((Tower) towers.elementAt(i)).pixelY / 16, (byte) 6,
								false);
						towers.elementAt(i);

						if (talentFlags[6] == 1) {
							gold += LevelData.buildCosts[((Tower) towers.elementAt(i)).type - 1] - 200;
						} else {
							gold += LevelData.buildCosts[((Tower) towers.elementAt(i)).type - 1] / 2;

						}

						towers.removeElementAt(i);
						cancelFlag = false;
						blockedFlag = false;
						return;
					}
				}

				if (musicMuted) {

					if (branchAChosen == false)
						((Tower) towers.elementAt(i)).isVariantA = false;
					if (((Tower) towers.elementAt(i)).tryUpgrade()) {

						if (((Tower) towers.elementAt(i)).grade == 2) {

							expGain = ((Tower) towers.elementAt(i)).totalDamage;
							pendingX = ((Tower) towers.elementAt(i)).pixelX;
							healAmount = ((Tower) towers.elementAt(i)).pixelY;
							int tempTowerType = ((Tower) towers.elementAt(i)).type;
							TileMap.setTile(
									((Tower) towers.elementAt(i)).pixelX / 16,
									((Tower) towers.elementAt(i)).pixelY / 16,
									(byte) 6, false);
							towers.removeElementAt(i);

							menuChoice = (byte) tempTowerType;

							placeTower(pendingX / 16, healAmount / 16, true,
									false, 3, branchAChosen);

							((Tower) towers.elementAt(towers.size() - 1)).totalDamage = expGain - 1500;

						} else {

							Tower upgradeTower = (Tower) towers.elementAt(i);
							upgradeTower.isFiring = upgradeTower.tryUpgrade();

							if (upgradeTower.isFiring) {
								upgradeTower.statusEffects[upgradeTower.grade] = 1;
								System.out.println(new StringBuffer(
										"Tiền ：").append(gold)
										.append("Thăng cấp cần tiền ： ")
										.append(upgradeTower.upgradeCost)
										.toString());

								// A non-variant type-1 tower reaching grade 2 costs no gold while
								// talentFlags[1] is 0. grade still holds the grade it leaves.
								if (talentFlags[1] == 0
										&& upgradeTower.type == 1
										&& upgradeTower.grade == 1
										&& !upgradeTower.isVariantA) {

								} else {
									gold -= upgradeTower.upgradeCost;
								}

								upgradeTower.totalDamage -= upgradeTower.threshold;

								if (upgradeTower.grade < 6)
									upgradeTower.grade++;

								upgradeTower.upgradeAnimation.setSequence(0,
										upgradeTower.upgradeSprites);
								upgradeTower.upgradeStage = 0;
								upgradeTower.isUpgrading = false;

								if (upgradeTower.type == 3) {
									if (!upgradeTower.isVariantA) {
										// Non-variant type-3 towers at grades 3 to 5 can hold 3
										// targets, or 5 when talentFlags[5] is 1. Grade 6 can
										// always hold 5.
										if (upgradeTower.grade > 2
												&& upgradeTower.grade < 6)
										{

											if (talentFlags[5] == 1) {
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
			ImageTransform.drawTransformed(g, number, charset.indexOf(text.charAt(i)) * cw,
					0, cw, ch, 0, x + i * cw + i * spacing, y, 0x14);
		}
	}

	private static void drawSoftKeys(Graphics g, String left, String right, int reserved) {
        g.setColor(0xFFFFFF);

        if (left != null) {
            g.drawString(left, 3, 237, 36);
        }

        if (right != null) {
            g.drawString(right, 320 - 3, 237, 40);
        }
    }

	public static void setColor(int color) {
		GameCanvas.screenGraphics.setColor(color);
	}

	// Loads the images the draw code reads before any screen sets them: the three 16x16 window
	// frame pieces (corner, top edge, side edge) side by side in /frame.png, and the damage digits.
	private static void loadResources() {
		Image frame = ResourceCache.loadImage("/frame.png");
		frameImages = new Image[3];
		for (int i = 0; i < frameImages.length; i++) {
			frameImages[i] = Image.createImage(frame, i << 4, 0, 16, 16, 0);
		}
		backgroundImage = ResourceCache.loadImage("/n1.png");
	}

	public static void fillScreen(int color) {
		GameCanvas.screenGraphics.setColor(color);
		GameCanvas.screenGraphics.fillRect(0, 0, 320, 240);
	}

	public static void drawClipped(Graphics g, Image img, int srcX, int srcY,
			int w, int h, int trans, int x, int y, int anchor) {
		if (x + w >= 0 && x <= 320 && y + h >= 0
				&& y <= 240) {
			g.drawRegion(img, srcX, srcY, w, h, trans, x, y,
					anchor);
		}
	}

	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;

        if (pointerX > 0 && pointerX < 60 && pointerY > 180 && pointerY < 240) {
        	 keyPress_m(-6);
        }
        else if (pointerX > 260 && pointerX < 320 && pointerY > 180 && pointerY < 240) {
            keyPress_m(-7);
        }

		confirmReady = true;
	}

	protected final void pointerReleased(int x, int y) {

		confirmReady = false;

	}

	protected final void pointerDragged(int x, int y) {

	}

	protected final void keyPress_m(int code) {

		confirmReady = true;
		int mask;
		if ((mask = mapKeyToBit(code)) == 0) {
			return;
		}

		// heldKeys tracks keys that are down, and releasedKeys has the bit cleared until release.
		// pressedKeys latches every press until it is cleared elsewhere.
		heldKeys |= mask;
		releasedKeys &= ~mask;
		pressedKeys |= mask;

	}

	protected final void keyReleas_m(int code) {

		confirmReady = false;

		int mask;
		if ((mask = mapKeyToBit(code)) == 0) {
			return;
		}
		releasedKeys |= mask;
	}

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

	private static int keyActions(final int v) {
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
	 * Releases the images of the hero choice from the cache.
	 */
	private static void releaseHeroSelectImages() {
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


    private void paintStageSelect(Graphics g){
		// Background
		g.drawImage(ResourceCache.loadImage("/pause.png"),0,0,0);
		// 標題
		int iconW=ResourceCache.loadImage("/guanqia_1.png").getWidth()/6,iconH=ResourceCache.loadImage("/guanqia_1.png").getHeight();
		drawClipped(g,ResourceCache.loadImage("/guanqia_2.png"),0,0,ResourceCache.loadImage("/guanqia_2.png").getWidth(),17,0,320/2,30,Graphics.HCENTER|Graphics.VCENTER);
		//邊框
		g.setColor(0xc18505);g.drawRect(21,140,280,55);
		//關卡名稱
		g.drawString(LevelData.stageNames[choiceIndex+(stageSet==0?0:3*5)],320/2,174,Graphics.HCENTER|Graphics.TOP);
		//顯示通關評價
		drawClipped(g,ResourceCache.loadImage("/guoguanpingjia.png"),0,0,ResourceCache.loadImage("/guoguanpingjia.png").getWidth(),13,0,62,151,0);
		for(int i=0;i<LevelData.stageDifficulty[choiceIndex+(stageSet==0?0:3*5)];i++){
			if(i<4)
				drawClipped(g,ResourceCache.loadImage("/guanqia_4.png"),0,0,13,13,0,66+i*15+40,151,0);
			if(i>=4&&i<7){
				drawClipped(g,ResourceCache.loadImage("/guanqia_4.png"),13,0,13,13,0,66+i*15+40,151,0);}
			if(i>6){
				drawClipped(g,ResourceCache.loadImage("/guanqia_4.png"),26,0,13,13,0,66+i*15+40,151,0);}
		}
		//圖示
		for(int i=0;i<choiceCount;i++) 
			if(stageSet==0){
				drawClipped(g,ResourceCache.loadImage("/guanqia_1.png"),iconW*5,0,iconW,iconH,0,22+i%columnCount*38,52+i/columnCount*47,0);			
				if(stageRatings[i]!=0)
					drawClipped(g,ResourceCache.loadImage("/guanqia_1.png"),iconW*(stageRatings[i]-1),0,iconW,iconH,0,22+i%columnCount*38,52+i/columnCount*47,0);}
			else if(i<3)
			{
				drawClipped(g,ResourceCache.loadImage("/guanqia_1.png"),iconW*5,0,iconW,iconH,0,22+i%columnCount*38,52+i/columnCount*47,0);			
				if(stageRatings[i+3*5]!=0)
					drawClipped(g,ResourceCache.loadImage("/guanqia_1.png"),iconW*(stageRatings[i+3*5]-1),0,iconW,iconH,0,22+i%columnCount*38,52+i/columnCount*47,0);			
	}
		//選中圖示的框
		drawClipped(g,ResourceCache.loadImage("/guanqia_3.png"),((animFrame)%4)*(38),0,ResourceCache.loadImage("/guanqia_3.png").getWidth()/4,37,0,21+choiceIndex%columnCount*38,52+choiceIndex/columnCount*47,0);
	}
	private static void releaseStageSelectImages(){
        ResourceCache.removeImage("/guanqia_1.png");
        ResourceCache.removeImage("/guanqia_2.png");
        ResourceCache.removeImage("/guanqia_3.png");
        ResourceCache.removeImage("/guoguanpingjia.png");
        ResourceCache.removeImage("/guanqia_4.png");
        ResourceCache.removeImage("/pause.png");
    }
	public final void playMusic(String name, boolean loop, int i) {
		// Does nothing while music is off or a player is already started
		if (!musicEnabled || (musicPlayer != null && musicPlayer.getState() == Player.STARTED))
			return;
		if (!audioSource.equals(name)) {
			stopMusic();
			loadMusic(name, loop, 1);
			try {
				if (musicPlayer != null) {
					musicPlayer.realize();
					musicPlayer.prefetch();
					musicPlayer.start();
				}
				return;
			} catch (Exception e) {
				System.out.println((new StringBuffer("\u51fa\u9519\u7684\u97f3\u4e50\u662f")).append(name).toString());
				e.printStackTrace();
			}
		}
	}

	private void loadMusic(String name, boolean loop, int typeIndex) {
		try {

			InputStream is;

			if ((is = getClass().getResourceAsStream((new StringBuffer("/")).append(name).append(".mid").toString())) != null) {

				musicPlayer = Manager.createPlayer(is, audioMimeTypes[typeIndex]);
				musicPlayer.realize();

				if (loop)
					musicPlayer.setLoopCount(-1);
			}

			System.gc();

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	private static void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
				audioSource = "";
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return;
	}
    	private void updateWipe() {
		if (!active) {
			dialogX -= 8;
			screenGraphics.setColor(0);
			screenGraphics.setClip(0, 0, 320, 240);
			// Three bars with gaps trail the moving edge, and everything left of dialogX-28 is solid
			// black. Once that width turns negative, the last fillRect draws nothing.
			screenGraphics.fillRect(dialogX, 0, 4, 240);
			screenGraphics.fillRect(dialogX - 13, 0, 8, 240);
			screenGraphics.fillRect(dialogX - 26, 0, 10, 240);
			screenGraphics.fillRect(0, 0, dialogX - 28, 240);
			// The test needs dialogX to stay a multiple of the 8-pixel step. 320 is, and reaches 0
			// after 40 calls.
			if (dialogX == 0) {
				active = true;
				dialogX = 320;
			}
		}
	}
	private void paintDialogue(Graphics g1) {
		Object tb = null;
		portraitFlag = 1;
		if(tutorialSteps[0]==0){
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[0],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[1]==0){
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[1],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[2]==0){
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[2],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[3]==0){
			cursorActive=false;
			currentLines=null;
			drawScrollingText(dialogKeys[3],40);
		}	else if(tutorialSteps[4]==0){
			portraitFlag=0;
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[4],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[5]==0){
			cursorActive=false;
			currentLines=null;
			drawScrollingText(dialogKeys[5],40);
		}	else if(tutorialSteps[6]==0){
			portraitFlag=0;
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[6],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[7]==0){
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[7],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[8]==0){
			cursorActive=false;
			currentLines=null;
		}	else if(tutorialSteps[9]==0){
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[8],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[10]==0){
			cursorActive=false;
			currentLines=null;
		}	else if(tutorialSteps[11]==0){
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[9],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[12]==0){
			cursorActive=false;
			currentLines=null;
		}else if(tutorialSteps[13]==0){
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[10],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[14]==0){
			cursorActive=false;
			currentLines=null;
		}else if(tutorialSteps[15]==0){
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[11],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[16]==0){
			cursorActive=false;
			currentLines=null;
			drawScrollingText(dialogKeys[12],  40);
		}else if(tutorialSteps[17]==0){
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[13],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[18]==0){
			cursorActive=false;
			currentLines=null;
		}
		else if(tutorialSteps[19]==0){
			cursorActive=true;
			portraitFlag=0;
			currentLines=GraphicsUtil.wrapText(dialogKeys[14],  boxWidth- mpValue, 0);
		}
		else if(tutorialSteps[20]==0){
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[15],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[21]==0){
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[16],  boxWidth- mpValue, 0);
		}
			else if(tutorialSteps[22]==0){
			cursorActive=false;
			currentLines=null;
			drawScrollingText(dialogKeys[17],  40);
		}else if(tutorialSteps[23]==0){
			cursorActive=false;
			currentLines=null;
			drawScrollingText(dialogKeys[18],  40);
		}else if(tutorialSteps[24]==0){
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[19],  boxWidth- mpValue, 0);
		}else if(tutorialSteps[25]==0){
			cursorActive=false;
			currentLines=null;
			drawScrollingText(dialogKeys[20],  40);
		}else if(tutorialSteps[26]==0){
			hpValue=0;
			cursorActive=true;
			portraitFlag=0;
			currentLines=GraphicsUtil.wrapText(dialogKeys[21],  boxWidth- mpValue, 0);
		}
		else if(tutorialSteps[27]==0){
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[22],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[28]==0){
			cursorActive=false;
			currentLines=null;
			drawScrollingText(dialogKeys[23],  40);
		}else if(tutorialSteps[29]==0){
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[24],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[30]==0){
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[25],  boxWidth- mpValue, 0);
		}	else if(tutorialSteps[31]==0){
			cursorActive=false;
			currentLines=null;
			drawScrollingText(dialogKeys[26],  40);
		}	else if(tutorialSteps[32]==0){
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[27],  boxWidth- mpValue, 0);
		}else if(tutorialSteps[33]==0){
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[28],  boxWidth- mpValue, 0);
		}else if(tutorialSteps[34]==0){
			hpValue=0;
			cursorActive=true;
			currentLines=GraphicsUtil.wrapText(dialogKeys[29],  boxWidth- mpValue, 0);
		}
		g1.setClip(0,0,240+80,240-48);
		if(cursorActive){
			GraphicsUtil.drawWindowFrame(g1, 0, boxY, boxWidth, panelHeight);
			drawProgressBar(g1, 240+80, boxY);
		}
		if (currentLines != null) {
			if(portraitFlag==1)
				g1.drawImage(ResourceCache.loadImage("/meinv.png"),0, boxY, 36);
			wrappedLineCount = currentLines.length;
			int k = pageIndex * linesPerPage;
			int i = 0;

			while (k < currentLines.length && i < linesPerPage) {
				GraphicsUtil.drawOutlinedString(g1, currentLines[k], 10 * 2, boxY + 13 + fontHeight * i + 1 * 2,0, -1, 20);
				i++;
				k++;
			}
			hpValue = 0;
		}
	}
	private static void drawProgressBar(Graphics g,int x,int y) {
		int h_2=ResourceCache.loadImage("/tiao.png").getHeight()/4;
		drawClipped(g,ResourceCache.loadImage("/tiao.png"),0,(animFrame/3)%4*h_2,ResourceCache.loadImage("/tiao.png").getWidth(),h_2,0, 240+80 ,y,Graphics.RIGHT|Graphics.TOP);	
	}

	private void drawScrollingText(String text, int scrollSpeed) {
		GraphicsUtil.drawWindowFrame(screenGraphics, 0,152,240+80,40);
		drawProgressBar(screenGraphics,240+80,152);
		hpValue += 3;
		screenGraphics.setClip(10, 152, 300, 40);
		GraphicsUtil.drawOutlinedString(screenGraphics, text, 240+80 - hpValue, 182, 0,-1, 36);
		if (hpValue >= 240+80 + text.length() * cjkCharWidth)
			hpValue = 0;
		screenGraphics.setClip(0,0,316,240-48);
	}
	private void openRecordStore() {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
	 		 } catch (Exception e) {
			e.printStackTrace();
		}
	}
	    protected final void hideNotify() {
        // State 19 is the interruption screen. Skipping a repeat call keeps pendingState from
        // being overwritten with 19.
        if (screenState!=STATE_INTERRUPTED){
           limitFrameRate = true;
            musicWasAllowed=musicEnabled;
  
           pendingState=screenState;

            if (screenState==STATE_TUTORIAL)
                loadState = 1;

        }

        stopMusic();

        changeState(STATE_INTERRUPTED);

    }
    /**
     * Does not leave state 19 itself. pendingState and musicWasAllowed hold what a resume needs.
     */
    protected final void showNotify() {
        limitFrameRate=false;
    }
   
	private void paintTransition(Graphics g) {
		g.setClip(0, 0,g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0,g.getClipWidth(), g.getClipHeight());
		g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < 3; i++)
			if (drawCommands[currentRow][i << 1] != -1) {
				int j = laneYs[i];
				if (drawCommands[currentRow][i << 1] == 3)
					j = laneYs[0];
				else if (drawCommands[currentRow][i << 1] == 4)
					j = laneYs[2];
				// For piece 5, y is compared with hitPoints to pick the start image, the middle
				// piece or the end image.
				if (drawCommands[currentRow][i << 1] == 5) {
					int shift[] = {0, -1, -1};
					if (drawCommands[currentRow][(i << 1) + 1] == hitPoints[0])
						g.drawImage(enemyImage, j + shift[i], baseY + 55, 17);
					else if (drawCommands[currentRow][(i << 1) + 1] == hitPoints[1])
						g.drawImage(characterImages[drawCommands[currentRow][i << 1]], j, baseY + 28+55, 3);
					else if(drawCommands[currentRow][(i << 1) + 1] == hitPoints[2])
						g.drawImage(bulletImage, j + shift[i], baseY + 55, 17);
				} else
					g.drawImage(characterImages[drawCommands[currentRow][i << 1]], j, drawCommands[currentRow][(i << 1) + 1] + baseY + 28+55, 3);
			}
	}
}
