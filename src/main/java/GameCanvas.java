import com.kimjunco.j2me.ConvKeyCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The class runs as a Runnable, so run() executes on its own thread while key events arrive on the
 * UI thread. The many static fields are shared across every instance of the class.
 */
public final class GameCanvas
  extends ConvKeyCanvas
  implements Runnable
{

	public static Monster[] monsters;
	private int[] itemX;
	private int[] itemY;
	/**
	 * Starts enabled.
	 */
	public static boolean autoMode = true;
	public static int counter = 0;
	public static int stage;
	/**
	 * Vector's methods are synchronized, so single add or remove calls from the game thread and
	 * the key-event thread do not corrupt its internal state.
	 */
	private static Vector towers;
	private Tower battleMap;
	private byte menuChoice;
	private byte buildType = 1;
	public static int enemyCount;
	/**
	 * Static and starting at 3500. Nothing here resets it when a new canvas is created.
	 */
	public static int gold = 3500;
	private static int cursorX;
	private static int cursorY;
	private static boolean canAdvance;
	public static Image backgroundImage;
	private static byte screenState;
	private static int animFrame;
	private static byte pendingDelay;
	private Image[] icons;
	/**
	 * Two file names, so a logo index may only be 0 or 1.
	 */
	private String[] logoFileNames = {"logo_SP.png", "logo_CP.png"};
	private int frameDelay = 10;
	/**
	 * Nine entries, so menu cursor values must stay within 0 to 8. Some entries end in a space,
	 * which widens their measured text width.
	 */
	private static String[] menuItems = {"Chi\u1ebfn d\u1ecbch m\u00f4 th\u1ee9c", "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i ",
			"Sinh t\u1ed3n m\u00f4 th\u1ee9c ", "gengduoyouxi ", "Thi\u1ebft l\u1eadp tr\u00f2 ch\u01a1i",
			"Th\u00e0nh t\u1ef1u", "Tr\u1ee3 gi\u00fap", "Th\u00f4ng tin", "Tho\u00e1t ra"};
	private boolean inPauseMenu;
	private byte cost = 5;
	private int menuCursor;
	private static int menuCursor2 = 0;
	/**
	 * Holds three entries, like gateAnims, gateX, gateY and iconImages. Code that uses one index
	 * across these arrays needs them to keep the same length.
	 */
	private SpriteData[] bulletSprites = new SpriteData[3];
	private Animator[] gateAnims = new Animator[3];
	private SpriteData shotSprite;
	private Animator fireSprite;
	private SpriteData blastAnim;
	private Animator blastSprite;
	private static boolean collectPending;
	private int[] gateX = new int[3];
	private int[] gateY = new int[3];
	private int cursorSpeed = 20;
	private SpriteData effectSprite;
	private Animator cursorSprite;
	private boolean effectsLoaded;
	/**
	 * Thirteen achievement slots. Static, so the flags outlive any single canvas instance.
	 */
	private static int[] achievementUnlocked = new int[13];
	public static int killedTotal;
	private int attackPower;
	private int defensePower;
	private int moveRange;
	/**
	 * Twenty-one entries, the same count as armyOrder.
	 */
	private int[] levelCleared = new int[21];
	/**
	 * Seven entries, the same count as levelCounts.
	 */
	private int[] sellCounts = new int[7];
	/**
	 * Assigned as a side effect of the cjkCharWidth initializer below, using MIDP's
	 * FACE_PROPORTIONAL (64), STYLE_PLAIN (0) and SIZE_SMALL (8). Static initializers run in
	 * textual order, so this stays null until that line runs.
	 */
	static Font font;
	// width of a full-width CJK glyph in the small font
	private static int cjkCharWidth = (font = Font.getFont(64, 0, 8)).charWidth('\u56fd');
	/**
	 * Must stay after the cjkCharWidth line. Moved above it, font would still be null here and
	 * class initialization would fail.
	 */
	private static int fontHeight = font.getHeight();
	private int heldKeys;
	private int itemIndex;
	private int keyReleased;
	private boolean confirmReady = false;
	public static int selectedSlot = 0;
	public static int[] levelCounts = new int[7];
	private static int lives = 15;
	private static boolean levelCleared2;
	private static boolean levelAborted;
	private static int currentIndex = 1;
	private int idleTicks = 0;
	private byte beginPhase = 0;
	/**
	 * Each row is a different length: row 0 holds 9 values, row 1 holds 13, and later rows up to
	 * 33. Any index into a row must be checked against that row's own length. Every row begins
	 * with 12, and rows 15 to 18 are identical.
	 */
	private int[][] unitStats = {{12, 30, 550000, 450000, 550000, 550000, 130000, 102000, 102000},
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
	private int[] batchParts = new int[6];
	private int batchTotal = 0;
	public static int batchStart = 0;
	public static Graphics screenGraphics;
	private static TileMap gameMap;
	public static int offsetX;
	public static int offsetY;
	private static int cursorTileX;
	private static int cursorTileY;
	private int scrollX;
	private int scrollY;
	public static int attackInterval = 0;
	public static int attackIntervalBase = 0;
	public static Image[] iconImages = new Image[3];
	private int frames;
	private int kills;
	private int loadState;
	private boolean achievementPending;
	private int achievementTimer;
	private int achievementPhase;
	private String helpText = "Thao t\u00e1c \uff1a\n2/4/6/8\uff1a kh\u1ed1ng ch\u1ebf di \u0111\u1ed9ng ;\n5\uff1a x\u00e1c nh\u1eadn ;\n1/3/7/9\uff1a l\u1ef1a ch\u1ecdn ph\u00e1o th\u00e1p ;\n0\uff1a qua nhanh ;\n#\uff1a t\u0103ng t\u1ed1c ;\n Ph\u00edm tr\u00e1i \uff1a menu ;\n Ph\u00e1o \u0111\u00e0i \uff1a\n S\u00fang m\u00e1y \uff1a\n c\u0103n b\u1ea3n h\u1ecfa l\u1ef1c \u0111\u01a1n v\u1ecb . \n H\u1ecfa c\u00f4ng \uff1a\n c\u00f3 th\u1ec3 c\u00f4ng k\u00edch m\u1ed9t di\u1ec7n t\u00edch \u0111\u01a1n v\u1ecb . \n H\u1ecfa ti\u1ec5n \uff1a\n  t\u1ea1o th\u00e0nh c\u1ef1c l\u1edbn t\u1ed5n th\u01b0\u01a1ng . \n Trung t\u00e2m \uff1a\n c\u00f3 th\u1ec3  ti\u1ebfn h\u00e0nh l\u00e0m ch\u1eadm . \n L\u01b0u tr\u1eef :\n m\u1ed7i l\u1ea7n l\u01b0u tr\u1eef s\u1ebd ghi \u0111\u00e8 l\u00ean l\u01b0u tr\u1eef c\u0169 . ";
	private int helpLineCount = 8;
	private boolean dirty = true;
	private String aboutText = "Tr\u00f2 ch\u01a1i: Chi\u1ebfn \u0111\u1ecba r\u1ef1c l\u1eeda  \n Vi\u1ec7t h\u00f3a : translator \n Upload by: gamesite.example";
	private boolean aboutShown;
	private int aboutScroll;
	private int boardX = 40;
	private int boardHeight = 72;
	private int menuLevel = 1;
	/**
	 * Instance field initializers run in declaration order, so boardHeight must be declared above
	 * this line. Here 272 - 72 = 200. If boardHeight were declared below, it would read as 0 and
	 * give 272.
	 */
	private int boardBottom = 272 - boardHeight;
	private byte confirmMode;
	private int lastKey = 0;
	private int achievementScroll;
	private int repeatDelay = 5;
	private boolean infoShown;
	private static boolean buildPanelOpen;
	private static boolean editMode;
	private int selectedIndex;
	private static boolean cancelFlag;
	private static boolean drawingTile = true;
	private int difficultyLevel = 1;
	private static boolean bonusUnlocked = false;
	private int frameTimer = 30;
	private int frameCount;
	private int progressWidth = 136;
	private int[] playTime = new int[3];
	private int introX;
	private int maxSaves = 9;
	private int slideStartTick;
	private int animFrame2;
	private int lastSlot;
	private boolean saveDone;
	private int optionCount = 3;
	private int flashCounter;
	private boolean flashing;
	private int panelX = 40;
	private int maxHearts = 15;
	private int grade;
	private int gradeFrame;
	/**
	 * Depends on panelX being initialized earlier: 89 + 40 = 129. The next line likewise needs
	 * maxHearts first: 62 - 15 = 47.
	 */
	private int panelRight = 89 + panelX;
	private int panelBottom = 62 - maxHearts;
	private int[] armyOrder = new int[21];
	private int iconX = 45;
	private int iconY = 33;
	private int iconGap = 5;
	/**
	 * Reads iconX, so it must follow it: 75 - 45 = 30.
	 */
	private int iconY2 = 75 - iconX;
	private boolean dialogActive;
	private int hudOffsetX = 40;
	/**
	 * Every HUD position from here to bottomX is an offset from hudOffsetX, so changing that one
	 * value moves them all. With 40 they are: bar 101, gold text 52, column 52, cooldown 194,
	 * bottom 231.
	 */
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
	private int cooldownSize = 30;
	private int innerHeight = 19;
	private int barX = 40;
	private int barY = 40;
	private byte currentPhase = 0;
	private int phaseTimer;
	private int[] stockCounts = new int[6];
	private String[] stockNames = new String[6];
	private int cooldownTicks;
	private int cooldownCount;
	private boolean canUseItem = true;
	private int animFrame3;
	private int[] stockPrices = new int[4];
	private static boolean blockedFlag = false;
	private int frameTick = 0;
	private int frameIndex;
	private String dataPath;
	private int partCounter = 0;
	private boolean batchDone;
	public static int enemiesAlive;
	public static int deadCount;
	private static boolean musicMuted = false;
	private int attackRange;
	private int defenseBonus;
	private int pendingX;
	private int healAmount;
	private int expGain;
	private int goldReward;
	private int holdTicks;
	private int currentLevel;
	private int choiceIndex;
	private int columnCount;
	private int choiceCount;
	private static Player musicPlayer;
	/**
	 * Standard MIME types for a tone sequence, MIDI and WAV. They are kept in an array so a single
	 * index can select the format.
	 */
	private static String[] audioMimeTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
	private static String audioSource = "";
	private int dialogX;
	private boolean active;
	private int[] dialogPages;
	private int[][] dialogLines;
	/**
	 * Thirty-five flags with package access, so other classes in the package can read or set them
	 * directly.
	 */
	static byte[] unlockFlags = new byte[35];
	private String[] dialogKeys;
	private String[] currentLines;
	private int pageIndex;
	private int cursorRow;
	private int cursorCount;
	private boolean cursorActive;
	private int hpValue;
	private int mpValue;
	private int cursorX2;
	private int panelHeight;
	private int boxY;
	private int boxWidth;
	private byte portraitFlag;
	private int mapRow;
	private int mapColumn;
	private String gameTitle;
	private int[] eventTriggers;
	private int[] eventTypes;
	private int[] eventCounts;
	private int[] npcPositions;
	private int[] npcTypes;
	private int[] npcCounts;
	private RecordStore recordStore;
	private boolean limitFrameRate;
	private byte pendingState;
	private boolean musicWasAllowed;
}
