/*
 * Holds one enemy's position, health, animation and state. Both constructors pick frame counts,
 * spawn delay, health and sprite by kind 1 to 7, take the next value of the shared
 * GameCanvas.counter as id, and start the animator. The first places the monster at the current
 * stage's spawn tile and the second at a given tile. canWalk asks TileMap whether a tile is a
 * path, checkTimer turns per-frame calls into timed steps using LevelData.frameMillis, and
 * playAnimation must be called every frame until its effect ends.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster
{
	/**
	 * Main sprite and its animator; each constructor starts the animator on sequence variant.
	 */
	SpriteData sprite;
	Animator animator;
	SpriteData overlaySprite;
	Animator overlayAi;
	/**
	 * Frame counts per state, set by kind: 2 for kinds 1, 3 and 4, 3 for kind 2, and 4 for kinds 5
	 * to 7.
	 */
	int walkFrames = 0;
	int hurtFrames = 0;
	int attackFrames = 0;
	int deathFrames = 0;
	int variant = 0;
	/**
	 * Position in map pixels, sixteen per tile.
	 */
	int worldX = 0;
	int worldY = 0;
	/**
	 * Half extents of the box that getBounds builds around gridX and gridY.
	 */
	int halfWidth = 6;
	SpriteData secondarySprite;
	Animator secondaryAi;
	int halfHeight = 8;
	/**
	 * Effect sprite and animator owned by playAnimation; both are null whenever no effect is
	 * running.
	 */
	private SpriteData effectSprite;
	public boolean flipped=false;
	public boolean paused=false;
	int lastX;
	int lastY;
	int frameTimer;
	private Animator effectAi;
	boolean moving=false;
	String label=null;
	/**
	 * Counts playAnimation calls for the current effect; the value 1 triggers loading.
	 */
	private int effectTimer;
	/**
	 * Call count and elapsed steps for checkTimer; both go back to 0 when it fires.
	 */
	private int tickCounter;
	private int tickTarget;
	public int hp;
	public int maxHp;
	public boolean alive;
	public int damage;
	public int speed;
	public String name;
	public int id;
	/**
	 * 0 for kinds 1 to 4; the bosses use 400, 520 and 650.
	 */
	public int spawnDelay;
    public int type;
    public byte direction;
    public int gridX;
    public int gridY;
    public boolean visible;
    public byte facing;

	public boolean active;
    public boolean dying;
	public boolean invulnerable;
	public int frameIndex;
    public int level;
    public int cost;
    // 1 while the monster pushes straight on past a blocking tile or junction
    public int stuckFrames;
    public boolean flashing;
    public int stateTicks;
    public int radius;
    // set by the tower that hits it: the hit effect in label, overlaySprite and overlayAi
    public boolean effectPlaying;
    public String damageText;
    public int textRise;
    public int hpBarWidth;
    public boolean deathAnimating;
    public int deathSequence;
    public int deathTicks;
    public boolean deathFinished;
    // 1 once the monster has reached a gate: it then costs a life instead of paying its bounty
    public int reachedGoal;

	// Spawns at the current stage's start tile
	public Monster(int kind, int level)
	{
		this.frameIndex = 0;
		this.level = level;
		this.type = kind;
		this.variant = 1;
		// Each stage has eight entries. For stage 2 the entries at 16 and 17 are 5 and 0, giving
		// worldX 80 and worldY 0.
		this.worldX =
			LevelData.stageTileIds[GameCanvas.stage << 3] * 16;
		this.worldY =
			LevelData.stageTileIds[GameCanvas.stage * 8 + 1] * 16;
		this.active = true;
		// Incrementing before reading gives each new monster a value one above the previous one
		// created.
		GameCanvas.counter++;
		this.id = GameCanvas.counter;
		getBounds();
		// A kind outside 1 to 7 leaves animator null, so setSequence below throws a
		// NullPointerException.
		switch (kind)
		{
		case 1:
			this.walkFrames = 2;
			this.attackFrames = 2;
			this.hurtFrames = 2;
			this.deathFrames = 2;
			this.spawnDelay = 0;
			// level scales health: kind 1 at level 5 gets 100 + 5*20 = 200
			this.maxHp = 100 + level * 20;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/xiaoguai1.dat");
			this.animator = new Animator();
			break;
		case 2:
			this.walkFrames = 3;
			this.attackFrames = 3;
			this.hurtFrames = 3;
			this.deathFrames = 3;
			this.spawnDelay = 0;
			this.maxHp = 100 + level * 10;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/xiaoguai2.dat");
			this.animator = new Animator();
			break;
		case 3:
			this.walkFrames = 2;
			this.attackFrames = 2;
			this.hurtFrames = 2;
			this.deathFrames = 2;
			this.spawnDelay = 0;
			this.maxHp = 300 + level * 30;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/xiaoguai3.dat");
			this.animator = new Animator();
			break;
		case 4:
			this.walkFrames = 2;
			this.attackFrames = 2;
			this.hurtFrames = 2;
			this.deathFrames = 2;
			this.spawnDelay = 0;
			this.maxHp = 200 + level * 40;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/xiaoguai4.dat");
			this.animator = new Animator();
			break;
		case 5:
			this.walkFrames = 4;
			this.attackFrames = 4;
			this.hurtFrames = 4;
			this.deathFrames = 4;
			this.spawnDelay = 400;
			this.maxHp = 1000 + level * 100;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/boss1.dat");
			this.animator = new Animator();
			break;
		case 6:
			this.walkFrames = 4;
			this.attackFrames = 4;
			this.hurtFrames = 4;
			this.deathFrames = 4;
			this.spawnDelay = 520;
			this.maxHp = 1000 + level * 80;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/boss2.dat");
			this.animator = new Animator();
			break;
		case 7:
			this.walkFrames = 4;
			this.attackFrames = 4;
			this.hurtFrames = 4;
			this.deathFrames = 4;
			this.spawnDelay = 650;
			// Kind 7 at level 2 gets 3000 + 2*500 = 4000 health.
			this.maxHp = 3000 + level * 500;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/boss3.dat");
			this.animator = new Animator();
			break;
		}

		this.animator.setSequence(this.variant, this.sprite);
	}

	// Spawns at the given tile
	public Monster(int kind, int level, int spriteVariant, int tileX, int tileY)
	{
		this.frameIndex = 0;
		this.level = level;
		this.type = kind;
		this.variant = spriteVariant;
		// Shifting by 4 multiplies by 16, so tile 3 becomes pixel 48.
		this.worldX = tileX << 4;
		this.worldY = tileY << 4;
		this.active = true;
		GameCanvas.counter++;
		this.id = GameCanvas.counter;
		getBounds();
		switch (kind)
		{
		case 1:
			this.walkFrames = 2;
			this.attackFrames = 2;
			this.hurtFrames = 2;
			this.deathFrames = 2;
			this.spawnDelay = 0;
			// For kinds 1 to 4, health here differs from the stage-start constructor: kind 1 at
			// level 5 gets 200 + 5*10 = 250 instead of 200. Kinds 5 to 7 use the same formulas in
			// both.
			this.maxHp = 200 + level * 10;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/xiaoguai1.dat");
			this.animator = new Animator();
			break;
		case 2:
			this.walkFrames = 3;
			this.attackFrames = 3;
			this.hurtFrames = 3;
			this.deathFrames = 3;
			this.spawnDelay = 0;
			this.maxHp = 200 + level * 10;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/xiaoguai2.dat");
			this.animator = new Animator();
			break;
		case 3:
			this.walkFrames = 2;
			this.attackFrames = 2;
			this.hurtFrames = 2;
			this.deathFrames = 2;
			this.spawnDelay = 0;
			this.maxHp = 500 + level * 25;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/xiaoguai3.dat");
			this.animator = new Animator();
			break;
		case 4:
			this.walkFrames = 2;
			this.attackFrames = 2;
			this.hurtFrames = 2;
			this.deathFrames = 2;
			this.spawnDelay = 0;
			this.maxHp = 400 + level * 20;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/xiaoguai4.dat");
			this.animator = new Animator();
			break;
		case 5:
			this.walkFrames = 4;
			this.attackFrames = 4;
			this.hurtFrames = 4;
			this.deathFrames = 4;
			this.spawnDelay = 400;
			this.maxHp = 1000 + level * 100;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/boss1.dat");
			this.animator = new Animator();
			break;
		case 6:
			this.walkFrames = 4;
			this.attackFrames = 4;
			this.hurtFrames = 4;
			this.deathFrames = 4;
			this.spawnDelay = 520;
			this.maxHp = 1000 + level * 80;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/boss2.dat");
			this.animator = new Animator();
			break;
		case 7:
			this.walkFrames = 4;
			this.attackFrames = 4;
			this.hurtFrames = 4;
			this.deathFrames = 4;
			this.spawnDelay = 650;
			this.maxHp = 3000 + level * 500;
			this.hp = this.maxHp;
			this.sprite = ResourceCache.loadAnimation("/a/boss3.dat");
			this.animator = new Animator();
			break;
		}
		this.animator.setSequence(this.variant, this.sprite);
	}

	/**
	 * Off-map tiles are rejected before getTileType is asked, because getTileType reports 1 past
	 * the left, right or bottom edge. On the map, only type 1 counts as walkable.
	 */
	public static boolean canWalk(int tx, int ty)
	{
		if(tx < 0 || ty < 0 || tx >= TileMap.mapWidthTiles[0] || ty >= TileMap.mapHeightTiles[0])
			return false;
		byte type = TileMap.getTileType(tx, ty);
		if (type == 1)
			return true;
		return false;
	}

	/**
	 * Returns a new array of left, right, top and bottom: gridX 100 and gridY 50 give 94, 106, 42
	 * and 58.
	 */
	public final int[] getBounds()
	{
		int[] sides = new int[4];
		sides[0] = this.gridX - this.halfWidth;
		sides[1] = this.gridX + this.halfWidth;
		sides[2] = this.gridY - this.halfHeight;
		sides[3] = this.gridY + this.halfHeight;
		return sides;
	}

	// Returns true once the given number of timer steps has elapsed, then restarts
	public final boolean checkTimer(int timerVal)
	{
		this.tickCounter++;
		// tickTarget rises once every 1000 / frameMillis calls, so with timerVal 3 at 60 ms the
		// method returns true on the 48th call. A timerVal of 0 matches before any step, so it
		// returns true on every call.
		if (this.tickCounter % (1000 / LevelData.frameMillis) == 0)
			this.tickTarget++;
		if (this.tickTarget == timerVal)
		{
			this.tickCounter = 0;
			this.tickTarget = 0;
			return true;
		}
		return false;
	}

	// Plays a one-shot effect over the monster and releases it when finished
	public final void playAnimation(Graphics g, String name, int repeats)
	{
		// The first call of an effect loads "/a/" + name through ResourceCache and starts a new
		// Animator, passing repeats as its setSequence argument.
		this.effectTimer++;
		if (this.effectTimer == 1)
		{
			this.effectSprite = ResourceCache.loadAnimation("/a/" + name);
			this.effectAi = new Animator();
			this.effectAi.setSequence(repeats, this.effectSprite);
		}
		// Drawn only while hp is above 0 and the position is strictly inside 320 by 192, but
		// advanced on every call, so off-screen effects still finish.
		if (this.hp > 0 && this.gridX > 0 && this.gridX < 320 && this.gridY > 0 && this.gridY < 192)
			this.effectSprite.paint(g, this.gridX, this.gridY, false, false, this.effectAi.state[0]);
		this.effectAi.advance(this.effectSprite, -1, false);
		// state[4] reaching 1 ends the effect. The counter resets so the next call loads afresh,
		// dying is cleared, and the cached sprite is removed under the same path.
		if (this.effectAi.state[4] == 1)
		{
			this.effectTimer = 0;
			this.dying = false;
			ResourceCache.removeAnimation("/a/" + name);
			this.effectSprite = null;
			this.effectAi = null;
		}
	}
}
