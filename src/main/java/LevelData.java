/**
 * Static tables and speed settings for the game: prices, tower damage, range and delay, upgrade
 * and bounty values, and per-stage spawn data, names and difficulty. Monster reads stageTileIds at
 * index GameCanvas.stage * 8 to find its start tile, and reads frameMillis to pace checkTimer. The
 * array references are final, but their elements and every non-final scalar can be changed by any
 * class.
 */
public final class LevelData
{
	/**
	 * Thirteen gold bonuses, one per achievement, added to the starting gold
	 */
	public static final int[] achievementGold = {100, 200, 200, 400, 1000, 300, 500, 100, 200, 200, 300, 300, 100};
	/**
	 * Milliseconds per frame. Monster.checkTimer counts 1000 / frameMillis calls per timer step:
	 * 16 at 60 and 40 at 25. The value must stay between 1 and 1000, or that modulo divides by
	 * zero.
	 */
	public static int frameMillis = 60;
	public static int normalFrameMillis = 60;
	/**
	 * normalFrameMillis holds 60, the same as the starting frameMillis, and this holds the shorter
	 * 25.
	 */
	public static int fastFrameMillis = 25;
	public static boolean fastSpeed = false;
	/**
	 * Six cooldown values, one per skill slot.
	 */
	public static final int[] skillCooldowns = {50, 25, 100, 35, 40, 30};
	static byte skillActive = 0;
	/**
	 * Twelve build prices, from 800 up to 9000.
	 */
	public static final int[] buildCosts = {800, 1000, 1000, 900, 800, 800, 1000, 1000, 1000, 1000, 9000, 9000};
	/**
	 * Forty-four damage values.
	 */
	public static final int[] towerDamageTable = {
		10, 12, 15, 20, 25,
		30, 30, 40, 50, 35,
		60, 3, 5, 8, 8,
		11, 15, 10, 13, 17,
		15, 20, 50, 60, 70,
		80, 100, 120, 70, 75,
		80, 200, 80, 10, 15,
		20, 20, 24, 28, 22,
		25, 30, 30, 40
	};
	/**
	 * towerRangeTable, attackDelayTable and towerInfoRows each hold twenty entries and are
	 * expected to line up by the same index
	 */
	public static final int[] towerRangeTable = {6, 6, 10, 7, 12, 5, 5, 6, 5, 6, 8, 8, 10, 8, 10, 6, 8, 6, 8, 6};
	public static final int[] attackDelayTable = {10, 8, 30, 8, 35, 15, 13, 13, 12, 12, 45, 50, 40, 50, 40, 20, 20, 22, 18, 18};
	/**
	 * Ninety upgrade thresholds, listed in rows of five.
	 */
	public static final int[] upgradeRequirements = {
		1000, 1250, 1500, 1500, 2000,
		3000, 1500, 2000, 3000, 500,
		500, 800, 800, 800, 1000,
		800, 800, 1000, 1000, 1250,
		1500, 1500, 2000, 3000, 1500,
		2000, 3000, 600, 600, 900,
		900, 900, 1200, 900, 900,
		1200, 1000, 1250, 1500, 1500,
		2000, 3000, 1500, 2000, 3000,
		600, 600, 900, 900, 900,
		1200, 900, 900, 1200, 1000,
		1250, 1500, 1500, 2000, 3000,
		1500, 2000, 3000, 500, 500,
		800, 800, 800, 1000, 800,
		800, 1000, 1000, 1250, 1500,
		1500, 2000, 3000, 1500, 2000,
		3000, 500, 500, 800, 800,
		800, 1000, 800, 800, 1000
	};
	/**
	 * Fourteen bounty values.
	 */
	public static final int[] bountyRanges = {
		100, 120, 200, 220, 260,
		300, 220, 240, 600, 800, 800, 1000, 1000, 1200
	};
	// Eight values per stage; the first two are the spawn tile column and row
	public static final int[] stageTileIds = {
		6,0,25,7,0,25,0,25,
		6,0,25,6,0,25,0,25,
		5,0,5,25,0,10,0,25,
		1,12,35,12,0,10,0,25,
		22,0,22,11,0,10,0,25,
		1,12,42,12,0,10,0,25,
		3,0,36,3,0,10,0,25,
		57,8,16,20,5,19,0,25,
		25,1,44,18,13,11,0,25,
		3,0,32,11,0,11,0,25,
		3,0,50,5,0,11,0,25,
		26,0,46,2,2,2,0,25,
		1,11,33,3,0,2,0,25,
		1,11,6,20,6,2,0,25,
		1,10,2,3,47,3,0,25,
		1,13,55,20,0,3,0,25,
		1,10,1,24,0,11,0,3,
		3,0,1,24,0,11,0,3,
		28,0,22,16,28,11,54,3
	};
	/**
	 * Eighteen display names in stage order, written as Unicode escapes; several keep a trailing
	 * space.
	 */
	public static final String[] stageNames = {
	    "T\u00e2n binh tr\u00ecnh di\u1ec7n ","L\u1ea7n \u0111\u1ea7u giao phong ","Ph\u00e2n binh k\u1ef3 t\u1eadp ",
	    "Hai m\u1eb7t th\u1ee5 \u0111\u1ecbch ","Ba \u0111\u01b0\u1eddng c\u00f4ng k\u00edch","R\u1eebng r\u1eadm ",
	    "B\u1ecf g\u1ea7n c\u1ea7u xa ","Kh\u00f3 kh\u0103n","H\u00e0nh lang m\u00e1u","Kh\u00f4ng th\u1ec3 l\u00f9i b\u01b0\u1edbc",
	    "M\u1eadt v\u01b0\u1eddn","Th\u1ebf ngo\u1ea1i \u0111\u00e0o nguy\u00ean ","Tuy\u1ebft v\u1ef1c quy\u1ebft chi\u1ebfn ","B\u1ea3o xe ",
	    "Th\u00e1nh \u0111\u1ecba cu\u1ed1i c\u00f9ng","Sinh t\u1ed3n I ","Sinh t\u1ed3n II","Sinh t\u1ed3n III"
	};
	public static int infoEntriesPerType = 5;
	/**
	 * Ragged rows of two or three values, one row per tower type.
	 */
	public static int[][] towerInfoRows = {
		{0, 3},{0, 3},{0, 5},{0, 3, 13},{0, 6, 14},
		{0, 3},{0, 3},{0, 3},{0, 3},
		{0, 3},{0, 3},{0, 4},{1, 3},{0, 5},
		{1, 3, 11},{0, 7},{0, 10},{0, 8},{0, 11},{0, 9}
	};
	/**
	 * Eighteen difficulty ratings. They rise from 1 to 9, fall back to 3, and the last three climb
	 * again from 7.
	 */
	public static final int[] stageDifficulty = {1, 2, 3, 4, 5, 6, 7, 8, 9, 8, 7, 6, 5, 4, 3, 7, 8, 9};
}
