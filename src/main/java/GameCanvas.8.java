import com.kimjunco.j2me.ConvKeyCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends ConvKeyCanvas implements Runnable {
    public static Monster[] monsters;
    private int[] itemX;
    private int[] itemY;
    public static boolean autoMode = true;
    public static int stage = 0;
    public static int counter;
    private static Vector towers;
    private byte buildType = 1;
    public static int gold = 3500;
    public static Image backgroundImage2;
    private static int animFrame;
    private boolean inPauseMenu;
    private byte cost = 5;
    private int menuCursor;
    private Animation fireSpriteData;
    private AnimationState fireSprite;
    private Animation blastAnim;
    private AnimationState blastSprite;
    private static boolean collectPending;
    private Animation effectSprite;
    private AnimationState cursorSprite;
    private boolean effectsLoaded;
    private static int[] achievementUnlocked = new int[13];
    private int moveRange;
    private int[] levelCleared = new int[21];
    private int[] sellCounts = new int[7];
    private static int fontHeight = GameCanvas.font.getHeight();
    public static int selectedSlot = 0;
    public static int[] levelCounts = new int[7];
    private static int lives = 15;
    private static boolean levelCleared2;
    private static boolean levelAborted;
    private static int currentIndex = 1;
    private byte beginPhase = 0;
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
    private int frames;
    private int kills;
    private boolean dirty = true;
    private boolean aboutShown;
    private int aboutScroll;
    private static boolean buildPanelOpen;
    private static boolean editMode;
    private static boolean bonusUnlocked = false;
    private int frameTimer = 30;
    private int frameCount;
    private int progressWidth = 136;
    private int[] playTime = new int[3];
    private int introX;
    private int animFrame2;
    private int lastSlot;
    private boolean saveDone;
    private int grade;
    private int gradeFrame;
    private int panelRight = 89 + panelShiftX;
    private int panelBottom = 62 - panelShiftY;
    private int[] armyOrder = new int[21];
    private int iconY = 33;
    private int iconGap = 5;
    private int iconWidth = 75 - menuShiftY;
    private boolean dialogActive;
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
    private int cooldownSize = 30;
    private int innerHeight = 19;
    private int barX = 40;
    private int barY = 40;
    private byte currentPhase = 0;
    private int phaseTimer;
    private int cooldownTicks;
    private int cooldownCount;
    private boolean canUseItem = true;
    private static boolean blockedFlag = false;
    private String dataPath;
    public static int enemiesAlive;
    public static int deadCount;
    private int goldReward;
    private boolean active;
    private String[] currentLines;
    private int pageIndex;
    private int cursorRow;
    private int cursorCount;
    private int hpValue;
    private int panelHeight;
    private int boxY;
    private int boxWidth;
    private int[] levelOrder;
    private int selectedLevel;

    private void drawScreen(Graphics graphics) {
        this.fillScreen((byte) 0);
        switch (this.cost) {
            case 1: {
                ++this.frames;
                this.spawnNext();
                GameCanvas.applyCamera();
                // The clip is reset to the full screen each frame, because the previous frame's
                // drawHud left it limited to the top 192 rows.
                graphics.setClip(0, 0, 320, 240);
                this.drawCursorArea(graphics);
                this.drawTowers(graphics);
                this.drawUnits(graphics);
                this.drawGates(graphics);
                if (this.dialogActive) {
                    Graphics screen = graphics;
                    GameCanvas gameCanvas = this;
                    this.fireSpriteData.paint(screen, gameCanvas.scrollX, gameCanvas.scrollY, false, false, gameCanvas.fireSprite.state[0]);
                    gameCanvas.fireSprite.advance(gameCanvas.fireSpriteData, 1, false);
                    if (gameCanvas.fireSprite.state[4] == 1) {
                        // The one-shot animation is finished once state[4] is 1. Dropping both
                        // references and the flag stops it from being painted on later frames.
                        gameCanvas.fireSpriteData = null;
                        gameCanvas.fireSprite = null;
                        gameCanvas.dialogActive = false;
                    }
                }
                this.drawHud(graphics);
                // These checks run in this order, so a later one overrides an earlier one: a
                // cleared level (3) beats the pause menu (2), which beats the lost state (4).
                if (lives < 0) {
                    this.cost = 4;
                }
                if (this.inPauseMenu) {
                    this.cost = 2;
                }
                if (levelCleared2) {
                    this.cost = 3;
                }
                if (this.effectsLoaded) {
                    Graphics screen = graphics;
                    GameCanvas gameCanvas = this;
                    // Finishing only releases the cached animation and clears the flag;
                    // effectSprite and cursorSprite keep their references, and the flag alone
                    // prevents reuse.
                    this.effectSprite.paint(screen, gameCanvas.scrollX + 16, gameCanvas.scrollY + 16, false, false, gameCanvas.cursorSprite.state[0]);
                    gameCanvas.cursorSprite.advance(gameCanvas.effectSprite, -1, false);
                    if (gameCanvas.cursorSprite.state[4] == 1) {
                        ResourceCache.removeAnimation(gameCanvas.dataPath);
                        gameCanvas.effectsLoaded = false;
                    }
                }
                if (editMode) {
                    this.drawBuildPanel(graphics);
                }
                if (!collectPending) break;
                Graphics screen = graphics;
                GameCanvas gameCanvas = this;
                if (collectPending) {
                    // goldReward holds a monster index here, and monsters[goldReward] must be
                    // non-null for as long as collectPending is set. It is reset to 0 once the
                    // blast is released.
                    gameCanvas.blastAnim.paint(screen, monsters[gameCanvas.goldReward].gridX, monsters[gameCanvas.goldReward].gridY, false, false, gameCanvas.blastSprite.state[0]);
                    gameCanvas.blastSprite.advance(gameCanvas.blastAnim, 1, false);
                    if (gameCanvas.blastSprite.state[4] == 1) {
                        // The 500 is taken off only once the blast has played through. Every
                        // earlier frame returns at the else branch below, so the cleanup after
                        // this block runs exactly once.
                        GameCanvas.monsters[gameCanvas.goldReward].maxHp -= 500;
                    } else {
                        return;
                    }
                }
                ResourceCache.removeAnimation("/a/juji.dat");
                gameCanvas.blastAnim = null;
                gameCanvas.blastSprite = null;
                collectPending = false;
                gameCanvas.goldReward = 0;
                return;
            }
            case 0: {
                GameCanvas.applyCamera();
                graphics.setClip(0, 0, 320, 240);
                this.drawTowers(graphics);
                this.drawGates(graphics);
                this.drawHud(graphics);
                this.drawImageRegion(graphics, ResourceCache.loadImage("/begin.png"), 0, 0, ResourceCache.loadImage("/begin.png").getWidth(), ResourceCache.loadImage("/begin.png").getHeight(), 0, this.introX, 96, 3);
                // beginPhase 0 shows the top half of begin_1.png; any other value shows the bottom
                // half.
                this.drawImageRegion(graphics, ResourceCache.loadImage("/begin_1.png"), 0, this.beginPhase == 0 ? 0 : ResourceCache.loadImage("/begin_1.png").getHeight() / 2, ResourceCache.loadImage("/begin_1.png").getWidth(), ResourceCache.loadImage("/begin_1.png").getHeight() / 2, 0, this.introX + 1, 96, 3);
                if (this.beginPhase != 0) break;
                // The stage number is zero-padded to two digits: 7 shows as "07" and 12 as "12".
                // It is shown only while beginPhase is 0.
                this.drawDigits(graphics, ResourceCache.loadImage("/ui_num_2.png"), "0123456789", currentIndex < 10 ? new StringBuffer().append("0").append(currentIndex).toString() : new StringBuffer().append(currentIndex).toString(), this.introX - 20, 96, 0, 0);
                return;
            }
            case 2: {
                GameCanvas.applyCamera();
                this.drawCursorArea(graphics);
                this.drawHud(graphics);
                this.drawPauseMenu(graphics);
                if (!this.saveDone) break;
                Graphics screen = graphics;
                GameCanvas gameCanvas = this;
                GraphicsUtil.drawWindowFrame(screen, 90, 86, 140, 50);
                // This clips the message to the area above the HUD strip.
                screen.setClip(0, 0, 320, 192);
                screen.setColor(16777215);
                screen.drawString("L\u01b0u tr\u1eef th\u00e0nh c\u00f4ng", 160, 96, 17);
                // lastSlot counts the frames the save message has been shown; the message is
                // hidden once the count passes 20.
                ++gameCanvas.lastSlot;
                if (gameCanvas.lastSlot <= 20) break;
                gameCanvas.saveDone = false;
                break;
            }
            case 3: {
                GameCanvas.applyCamera();
                this.drawHud(graphics);
                Graphics screen = graphics;
                GameCanvas gameCanvas = this;
                this.levelCleared[GameCanvas.stage - 1] = 1;
                gameCanvas.sellCounts[selectedSlot] = 1;
                ++gameCanvas.gradeFrame;
                if (lives > 18) {
                    // With more than 18 lives the grade, the moveRange increment and the
                    // achievement check happen only on the first result frame. gradeFrame keeps
                    // growing, so they never repeat. Below that, the grade is recomputed each
                    // frame: 17-18 lives give 1, 15-16 give 2, 13-14 give 3, 9-12 give 4, and
                    // anything lower gives 5.
                    if (gameCanvas.gradeFrame == 1) {
                        gameCanvas.grade = 1;
                        ++gameCanvas.moveRange;
                        gameCanvas.checkAchievements();
                    }
                } else if (lives > 16) {
                    gameCanvas.grade = 1;
                } else if (lives > 14) {
                    gameCanvas.grade = 2;
                } else if (lives > 12) {
                    gameCanvas.grade = 3;
                } else if (lives > 8) {
                    gameCanvas.grade = 4;
                } else {
                    gameCanvas.grade = 5;
                }
                // The two arrays bound the stage here: levelCleared needs stage 1..21 and
                // armyOrder needs stage 2..22. Together this state needs stage 2..21.
                gameCanvas.armyOrder[GameCanvas.stage - 2] = gameCanvas.grade;
                screen.drawImage(ResourceCache.loadImage("/pause_0.png"), 160, 96, 3);
                this.drawImageRegion(screen, ResourceCache.loadImage(new StringBuffer().append("/pingjia_").append(gameCanvas.grade).append(".png").toString()), gameCanvas.gradeFrame % 4 * 64, 0, 64, 62, 0, gameCanvas.panelRight, gameCanvas.panelBottom, 0);
                this.drawImageRegion(screen, ResourceCache.loadImage("/guoguanpingjia.png"), 0, 39, 60, 13, 0, gameCanvas.panelRight + 8, gameCanvas.panelBottom + 7, 24);
                this.drawImageRegion(screen, ResourceCache.loadImage("/guoguanpingjia.png"), 0, 52, 60, 13, 0, gameCanvas.panelRight + 8, gameCanvas.panelBottom + 67, 24);
                this.drawDigits(screen, ResourceCache.loadImage("/ui_num_fen.png"), "0123456789", gameCanvas.playTime[0] < 10 ? new StringBuffer().append("0").append(gameCanvas.playTime[0]).toString() : new StringBuffer().append(gameCanvas.playTime[0]).toString(), gameCanvas.panelRight - 5, gameCanvas.panelBottom + 87, 0, 0);
                this.drawImageRegion(screen, ResourceCache.loadImage("/maohao.png"), 0, 0, ResourceCache.loadImage("/maohao.png").getWidth(), ResourceCache.loadImage("/maohao.png").getHeight(), 0, gameCanvas.panelRight + 12, gameCanvas.panelBottom + 89, 24);
                this.drawDigits(screen, ResourceCache.loadImage("/ui_num_fen.png"), "0123456789", gameCanvas.playTime[1] < 10 ? new StringBuffer().append("0").append(gameCanvas.playTime[1]).toString() : new StringBuffer().append(gameCanvas.playTime[1]).toString(), gameCanvas.panelRight + 15, gameCanvas.panelBottom + 87, 0, 0);
                this.drawImageRegion(screen, ResourceCache.loadImage("/maohao.png"), 0, 0, ResourceCache.loadImage("/maohao.png").getWidth(), ResourceCache.loadImage("/maohao.png").getHeight(), 0, gameCanvas.panelRight + 32, gameCanvas.panelBottom + 89, 24);
                this.drawDigits(screen, ResourceCache.loadImage("/ui_num_fen.png"), "0123456789", gameCanvas.playTime[2] < 10 ? new StringBuffer().append("0").append(gameCanvas.playTime[2]).toString() : new StringBuffer().append(gameCanvas.playTime[2]).toString(), gameCanvas.panelRight + 35, gameCanvas.panelBottom + 87, 0, 0);
                break;
            }
            case 4: {
                GameCanvas.applyCamera();
                this.drawHud(graphics);
                // The two halves of begin.png slide in from opposite edges. They meet when introX
                // reaches 160, and only then is the looping banner drawn.
                this.drawImageRegion(graphics, ResourceCache.loadImage("/begin.png"), 0, 0, ResourceCache.loadImage("/begin.png").getWidth() / 2, ResourceCache.loadImage("/begin.png").getHeight(), 0, this.introX, 96, 10);
                this.drawImageRegion(graphics, ResourceCache.loadImage("/begin.png"), ResourceCache.loadImage("/begin.png").getWidth() / 2, 0, ResourceCache.loadImage("/begin.png").getWidth() / 2, ResourceCache.loadImage("/begin.png").getHeight(), 0, 320 - this.introX, 96, 6);
                if (this.introX != 160) break;
                // begin_2.png holds 4 frames stacked vertically, and each frame lasts 3 values of
                // animFrame.
                this.drawImageRegion(graphics, ResourceCache.loadImage("/begin_2.png"), 0, animFrame / 3 % 4 * ResourceCache.loadImage("/begin_2.png").getHeight() / 4, ResourceCache.loadImage("/begin_2.png").getWidth(), ResourceCache.loadImage("/begin_2.png").getHeight() / 4, 0, 160, 96, 3);
                break;
            }
            case 5: {
                this.fillScreen((byte) 0);
                GameCanvas.applyCamera();
                this.drawHud(graphics);
                GraphicsUtil.drawWindowFrame(graphics, 0, this.boxY, this.boxWidth, this.panelHeight);
                if (this.currentLines == null) break;
                graphics.drawImage(ResourceCache.loadImage("/meinv.png"), 0, this.boxY, 36);
                // cursorRow is set to the total line count, not to the number of lines on this
                // page.
                this.cursorRow = this.currentLines.length;
                // Each page shows cursorCount lines. With cursorCount 3, page 2 starts at line 6
                // and covers lines 6-8, and a last page may be shorter.
                int index = this.pageIndex * this.cursorCount;
                int line = 0;
                while (index < this.currentLines.length && line < this.cursorCount) {
                    GraphicsUtil.drawOutlinedString(graphics, this.currentLines[index], 20, this.boxY + 13 + line * fontHeight + 2, 0, -1, 20);
                    ++index;
                    ++line;
                }
                this.hpValue = 0;
            }
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        this.dirty = false;
        GraphicsUtil.drawWindowFrame(graphics, 60, 0, 196, 190);
        int frameWidth = ResourceCache.loadImage("/pause_01.png").getWidth();
        int frameHeight = ResourceCache.loadImage("/pause_01.png").getHeight() / 2;
        int labelWidth = ResourceCache.loadImage("/pause_02.png").getWidth();
        int labelHeight = ResourceCache.loadImage("/pause_02.png").getHeight() / 6;
        int iconCellWidth = ResourceCache.loadImage("/pause_03.png").getWidth() / 2;
        int iconCellHeight = ResourceCache.loadImage("/pause_03.png").getHeight() / 7;
        int item = 0;
        // Item 1 is skipped here and drawn after the loop together with its two side choices. With
        // aboutScroll set to 1, items 2 and up take the icon row one lower, and the last item is
        // not drawn at all.
        while (item < this.iconGap) {
            int selected = 0;
            if (this.menuCursor == item) {
                selected = 1;
            }
            if (item != 1) {
                if (this.aboutScroll == 1) {
                    if (item > 1) {
                        if (item < this.iconGap - 1) {
                            // In the sheets, pause_01 holds a selected and a plain frame stacked,
                            // pause_02 holds 6 label rows, and pause_03 holds 2 columns by 7 rows.
                            // Column 0 and the upper rows are the selected look.
                            this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_01.png"), 0, selected == 1 ? 0 : frameHeight, frameWidth, frameHeight, 0, 160, this.iconWidth + this.iconY * item, 3);
                            this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_02.png"), 0, selected == 1 ? 0 : labelHeight * 3, labelWidth, labelHeight, 0, 160, this.iconWidth + 1 + this.iconY * item, 3);
                            this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_03.png"), selected == 1 ? 0 : iconCellWidth, (item + 1) * iconCellHeight, iconCellWidth, iconCellHeight, 0, 160, this.iconWidth + 1 + this.iconY * item, 3);
                        }
                    } else {
                        this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_01.png"), 0, selected == 1 ? 0 : frameHeight, frameWidth, frameHeight, 0, 160, this.iconWidth + this.iconY * item, 3);
                        this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_02.png"), 0, selected == 1 ? 0 : labelHeight * 3, labelWidth, labelHeight, 0, 160, this.iconWidth + 1 + this.iconY * item, 3);
                        this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_03.png"), selected == 1 ? 0 : iconCellWidth, item * iconCellHeight, iconCellWidth, iconCellHeight, 0, 160, this.iconWidth + 1 + this.iconY * item, 3);
                    }
                } else {
                    this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_01.png"), 0, selected == 1 ? 0 : frameHeight, frameWidth, frameHeight, 0, 160, this.iconWidth + this.iconY * item, 3);
                    this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_02.png"), 0, selected == 1 ? 0 : labelHeight * 3, labelWidth, labelHeight, 0, 160, this.iconWidth + 1 + this.iconY * item, 3);
                    this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_03.png"), selected == 1 ? 0 : iconCellWidth, item * iconCellHeight, iconCellWidth, iconCellHeight, 0, 160, this.iconWidth + 1 + this.iconY * item, 3);
                }
            }
            ++item;
        }
        this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_01.png"), 0, this.menuCursor == 1 ? 0 : frameHeight, frameWidth, frameHeight, 0, 160, this.iconWidth + this.iconY, 3);
        this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_02.png"), 0, this.menuCursor == 1 ? labelHeight : labelHeight << 2, labelWidth, labelHeight, 0, 160, this.iconWidth + 1 + this.iconY, 3);
        this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_03.png"), this.menuCursor == 1 ? 0 : iconCellWidth, iconCellHeight, iconCellWidth, iconCellHeight, 0, 133, this.iconWidth + 1 + this.iconY, 3);
        // aboutShown decides which of the two side choices gets the highlighted label row 2. The
        // other one, and both choices when item 1 is not selected, use row 5.
        this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_02.png"), 0, this.menuCursor == 1 ? (this.aboutShown ? labelHeight << 1 : labelHeight * 5) : labelHeight * 5, labelWidth, labelHeight, 0, 214, this.iconWidth + 1 + this.iconY, 3);
        this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_02.png"), 0, this.menuCursor == 1 ? (!this.aboutShown ? labelHeight << 1 : labelHeight * 5) : labelHeight * 5, labelWidth, labelHeight, 0, 240, this.iconWidth + 1 + this.iconY, 3);
        this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_03.png"), this.menuCursor == 1 ? (this.aboutShown ? 0 : iconCellWidth) : iconCellWidth, iconCellHeight * 5, iconCellWidth, iconCellHeight, 0, 173, this.iconWidth + 1 + this.iconY, 3);
        this.drawImageRegion(graphics, ResourceCache.loadImage("/pause_03.png"), this.menuCursor == 1 ? (!this.aboutShown ? 0 : iconCellWidth) : iconCellWidth, iconCellHeight * 6, iconCellWidth, iconCellHeight, 0, 199, this.iconWidth + 1 + this.iconY, 3);
    }

    private void initLevel() {
        // The tower vector's initial capacity comes from column 0 of the stage row. The monster
        // array and the two item arrays share their length from column 1.
        towers = new Vector(unitStats[GameCanvas.stage][0]);
        monsters = new Monster[unitStats[GameCanvas.stage][1]];
        itemX = new int[unitStats[GameCanvas.stage][1]];
        itemY = new int[unitStats[GameCanvas.stage][1]];
        gameMap.dirty = true;
        this.cooldownCount = 0;
        this.cooldownTicks = 0;
        this.canUseItem = true;
        levelCleared2 = false;
        levelAborted = false;
        this.frameCount = 0;
        // Auto mode starts play directly on slot 0. Otherwise, aboutScroll 0 opens the dialog for
        // the level taken from levelOrder, and any other value shows the intro.
        if (GameCanvas.autoMode) {
            selectedSlot = 0;
            this.cost = 1;
        } else if (this.aboutScroll == 0) {
            this.cost = 5;
            int level = this.levelOrder[GameCanvas.stage];
            GameCanvas gameCanvas = this;
            gameCanvas.selectedLevel = level;
        } else {
            this.cost = 0;
        }
        // The slot is marked before the lives check, and levelCounts is never cleared here. Once
        // slot 4 (20 lives) or slot 5 (18 lives) has been marked, every later level starts with
        // that many lives. Slot 4 wins when both are marked.
        GameCanvas.levelCounts[GameCanvas.selectedSlot] = 1;
        if (GameCanvas.levelCounts[4] == 1) {
            lives = 20;
        } else if (GameCanvas.levelCounts[5] == 1) {
            lives = 18;
        } else {
            lives = 15;
        }
        // Each unlocked achievement adds its towerCosts entry to the starting 3500 gold.
        gold = 3500;
        for (int i = 0; i < achievementUnlocked.length; ++i) {
            if (achievementUnlocked[i] != 1) continue;
            gold += LevelData.towerCosts[i];
        }
        offsetY = 0;
        offsetX = 0;
        this.scrollY = 0;
        this.scrollX = 0;
        cursorTileY = 0;
        cursorTileX = 0;
        this.prepareBatch(GameCanvas.stage);
        backgroundImage2 = ResourceCache.loadImage("/n1.png");
        if (GameCanvas.autoMode) {
            // Auto mode always loads map 1, whatever the stage is.
            GameCanvas.gameMap.loadMap("/map1.bin");
        } else {
            GameCanvas.gameMap.loadMap(new StringBuffer().append("/map").append(GameCanvas.stage).append(".bin").toString());
        }
        // This must follow loadMap because it reads the loaded map size. Each tile counts as 16
        // pixels, so a 20-tile-wide map gives 320.
        GameCanvas.attackInterval = TileMap.mapWidthTiles[0] << 4;
        GameCanvas.attackIntervalBase = TileMap.mapHeightTiles[0] << 4;
        this.initGates();
    }

    private void clearLevelState() {
        // Unlike clearWaveState, this also empties both resource caches, resets the stage counter
        // and drops the item arrays.
        LevelData.paused = false;
        currentIndex = 1;
        this.currentLines = null;
        bonusUnlocked = false;
        this.inPauseMenu = false;
        for (int i = 0; i < this.playTime.length; ++i) {
            this.playTime[i] = 0;
        }
        this.frameCount = 0;
        deadCount = 0;
        this.batchTotal = 0;
        this.kills = 0;
        enemiesAlive = 0;
        towers = null;
        monsters = null;
        this.itemX = null;
        this.itemY = null;
        ResourceCache.clearImages();
        ResourceCache.clearAnimations();
    }

    private void clearWaveState() {
        // Resource caches and item arrays are kept here, so the next wave reuses the loaded
        // images.
        deadCount = 0;
        this.batchTotal = 0;
        this.kills = 0;
        enemiesAlive = 0;
        towers = null;
        monsters = null;
        for (int i = 0; i < this.playTime.length; ++i) {
            this.playTime[i] = 0;
        }
    }

    private static void applyCamera() {
        // The map is drawn with the camera offsets negated.
        GameCanvas.gameMap.drawView(-GameCanvas.offsetX, -GameCanvas.offsetY);
    }

    private void drawHud(Graphics graphics) {
        // The progress banner only appears once the whole batch is dead or no enemy is alive, and
        // only while active is set.
        if ((deadCount == this.batchTotal || enemiesAlive == 0) && this.active) {
            Graphics screen = graphics;
            GameCanvas gameCanvas = this;
            int width = ResourceCache.loadImage("/jindu.png").getWidth();
            switch (gameCanvas.currentPhase) {
                case 0: {
                    if (deadCount != gameCanvas.batchTotal && enemiesAlive != 0 || !gameCanvas.active) break;
                    // The banner slides down 2 pixels a frame and stops moving once phaseTimer
                    // reaches 10.
                    gameCanvas.phaseTimer += 2;
                    screen.drawImage(ResourceCache.loadImage("/jindu.png"), 160 - width / 2, gameCanvas.phaseTimer, 0);
                    if (gameCanvas.phaseTimer < 10) break;
                    gameCanvas.currentPhase = 1;
                    break;
                }
                case 2: {
                    // Here the banner slides back up 1 pixel a frame and is clamped at -10.
                    --gameCanvas.phaseTimer;
                    screen.drawImage(ResourceCache.loadImage("/jindu.png"), 160 - width / 2, gameCanvas.phaseTimer, 0);
                    if (gameCanvas.phaseTimer > -10) break;
                    gameCanvas.phaseTimer = -10;
                    if (deadCount != gameCanvas.batchTotal && enemiesAlive != 0) break;
                    gameCanvas.phaseTimer = 0;
                    gameCanvas.currentPhase = 0;
                    break;
                }
                case 1: {
                    if (deadCount != gameCanvas.batchTotal && enemiesAlive != 0) {
                        gameCanvas.currentPhase = 2;
                        break;
                    }
                    screen.drawImage(ResourceCache.loadImage("/jindu.png"), 160 - width / 2, gameCanvas.phaseTimer, 0);
                    // The marker moves along the bar in proportion to frameCount / frameTimer.
                    // With frameTimer 30 and progressWidth 136, a frameCount of 15 places it 68
                    // pixels in.
                    screen.drawImage(ResourceCache.loadImage("/guai.png"), 160 - width / 2 + 2 + gameCanvas.frameCount * gameCanvas.progressWidth / gameCanvas.frameTimer, gameCanvas.phaseTimer + 4, 0);
                    this.drawImageRegion(screen, ResourceCache.loadImage("/jindu_2.png"), gameCanvas.animFrame2 / 2 % 3 * 20, 0, 20, 18, 0, 160 + width / 2 + 5, gameCanvas.phaseTimer, 0);
                }
            }
        }
        int halfHeight = ResourceCache.loadImage("/jiasu.png").getHeight() / 2;
        // The icon is a square cell half the sheet's height tall: the top half is used while
        // paused, the bottom half otherwise.
        this.drawImageRegion(graphics, ResourceCache.loadImage("/jiasu.png"), 0, LevelData.paused ? 0 : halfHeight, halfHeight, halfHeight, 0, 0, 0, 0);
        // The strip is filled black before the frame image is drawn, so nothing from the map shows
        // through behind it.
        graphics.setClip(0, 240 - ResourceCache.loadImage("/ui_kuang.png").getHeight(), 320, ResourceCache.loadImage("/ui_kuang.png").getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 240 - ResourceCache.loadImage("/ui_kuang.png").getHeight(), 320, ResourceCache.loadImage("/ui_kuang.png").getHeight());
        graphics.drawImage(ResourceCache.loadImage("/ui_kuang.png"), 0 + this.hudOffsetX, 240, 36);
        // The clip width is 4 pixels per life, so 15 lives show 60 pixels of the bar.
        graphics.setClip(this.hudBarX + 4, 240 - this.hudBarYOffset - ResourceCache.loadImage("/ui_xue.png").getHeight(), lives << 2, ResourceCache.loadImage("/ui_xue.png").getHeight());
        graphics.drawImage(ResourceCache.loadImage("/ui_xue.png"), this.hudBarX + 4, 240 - this.hudBarYOffset, 36);
        graphics.setClip(0, 192, 320, 48);
        this.drawImageRegion(graphics, ResourceCache.loadImage("/ui_tou.png"), selectedSlot * this.portraitSize, GameCanvas.levelCounts[selectedSlot] == 1 ? 0 : this.portraitSize, this.portraitSize, this.portraitSize, 0, this.columnY, 240 - this.columnGap, 36);
        if (!this.canUseItem) {
            this.drawImageRegion(graphics, ResourceCache.loadImage("/ui_ji1.png"), selectedSlot * this.cooldownSize, this.cooldownSize, this.cooldownSize, this.cooldownSize, 0, this.cooldownX, 240 - this.cooldownYOffset, 36);
            int clipX = this.cooldownX;
            int clipY = 240 - this.cooldownYOffset - this.cooldownSize;
            int clipWidth = this.cooldownSize;
            int clipHeight = this.cooldownSize;
            int cooldownTotal = LevelData.upgradeCosts[selectedSlot];
            GameCanvas gameCanvas = this;
            if (!gameCanvas.canUseItem) {
                ++gameCanvas.cooldownTicks;
                // cooldownCount advances once every 1000 / timeLimit ticks; with timeLimit 50 that
                // is every 20 ticks. timeLimit has to be between 1 and 1000, or this divides by
                // zero.
                if (gameCanvas.cooldownTicks % (1000 / LevelData.timeLimit) == 0) {
                    ++gameCanvas.cooldownCount;
                }
            }
            // This check runs before the clip is computed. On the frame the cooldown completes,
            // the count is already back at 0, so the refill clip has zero height for that frame.
            if (gameCanvas.cooldownCount == cooldownTotal) {
                gameCanvas.canUseItem = true;
                gameCanvas.cooldownTicks = 0;
                gameCanvas.cooldownCount = 0;
            }
            // The clip height grows with the fraction of the cooldown done. For example, 4 of 10
            // shows 12 of the 30 pixel rows, starting from the top. The portrait drawn next shows
            // through this clip, and upgradeCosts[selectedSlot] must be non-zero.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight * gameCanvas.cooldownCount / LevelData.upgradeCosts[selectedSlot]);
        }
        // When the item is ready, the clip here is still the full HUD strip from above, so the
        // whole portrait shows. The first row of the sheet is used for a marked slot, the second
        // otherwise.
        this.drawImageRegion(graphics, ResourceCache.loadImage("/ui_ji1.png"), selectedSlot * this.cooldownSize, GameCanvas.levelCounts[selectedSlot] == 1 ? 0 : this.cooldownSize, this.cooldownSize, this.cooldownSize, 0, this.cooldownX, 240 - this.cooldownYOffset, 36);
        graphics.setClip(0, 192, 320, 48);
        // Each slot owns two adjacent cells in this sheet. With an innerHeight of 19, slot 2 uses
        // x = 76 and x = 95.
        this.drawImageRegion(graphics, ResourceCache.loadImage("/ui_ji2.png"), selectedSlot * this.innerHeight << 1, 0, this.innerHeight, this.innerHeight, 0, this.bottomX, 240 - this.bottomGap, 36);
        this.drawImageRegion(graphics, ResourceCache.loadImage("/ui_ji2.png"), this.innerHeight + (selectedSlot * this.innerHeight << 1), 0, this.innerHeight, this.innerHeight, 0, this.bottomX + this.cellHeight, 240 - this.bottomGap, 36);
        // Gold is only drawn while it is not negative.
        if (gold >= 0) {
            String string = new StringBuffer().append(gold).toString();
            this.drawDigits(graphics, ResourceCache.loadImage("/ui_num_jinbi.png"), "0123456789", string, this.hudBarX + this.goldTextX - 15, 240 - this.goldTextYOffset, 0, 0);
        }
        // The HUD leaves the clip on the area above the strip. Anything drawn after drawHud, such
        // as effects and the build panel, cannot spill into the bottom 48 rows.
        graphics.setClip(0, 0, 320, 192);
        if (buildPanelOpen && !blockedFlag) {
            int panelX = 26 + this.barX;
            int panelY = 60 - this.barY;
            int towerWidth = ResourceCache.loadImage("/build_ta.png").getWidth() / 3;
            int towerHeight = ResourceCache.loadImage("/build_ta.png").getHeight() / 4;
            graphics.drawImage(ResourceCache.loadImage("/build_beijing.png"), 160, 96, 3);
            // The four towers form a 2 x 2 grid with columns 62 pixels apart and rows 65 apart; i
            // % 2 picks the column and i / 2 the row.
            for (int i = 0; i < 4; ++i) {
                // 0 when the tower is affordable, 1 when it is greyed out
                int unaffordable = gold >= LevelData.bossHealth[i] ? 0 : 1;
                this.drawImageRegion(graphics, ResourceCache.loadImage("/build_kuang.png"), 0, 0, ResourceCache.loadImage("/build_kuang.png").getWidth(), ResourceCache.loadImage("/build_kuang.png").getHeight(), 0, panelX + i % 2 * 62, panelY + i / 2 * 65, 20);
                this.drawImageRegion(graphics, ResourceCache.loadImage(new StringBuffer().append("/").append(unaffordable == 0 ? "build_ta.png" : "build_h_ta.png").toString()), 0, i * towerHeight, towerWidth, towerHeight, 0, panelX + 3 + i % 2 * 62, panelY + 4 + i / 2 * 65, 20);
                this.drawDigits(graphics, ResourceCache.loadImage(new StringBuffer().append("/").append(unaffordable == 0 ? "ui_num_jinbi.png" : "ui_num_3.png").toString()), "0123456789", new StringBuffer().append(LevelData.bossHealth[i]).toString(), panelX + 9 + i % 2 * 61, panelY + 50 + i / 2 * 65, 2, 0);
                this.drawImageRegion(graphics, ResourceCache.loadImage("/kuaijie.png"), (i + 1) * 15, 0, 15, 15, 0, panelX + i % 2 * 62, panelY + i / 2 * 65, 0);
            }
            // buildType must stay between 1 and 4. It picks both the highlighted grid cell, drawn
            // 3 pixels up and left of it, and the preview image.
            this.drawImageRegion(graphics, ResourceCache.loadImage("/build_5.png"), 0, 0, ResourceCache.loadImage("/build_5.png").getWidth(), ResourceCache.loadImage("/build_5.png").getHeight(), 0, panelX + ((int)buildType - 1) % 2 * 62 - 3, panelY + ((int)buildType - 1) / 2 * 65 - 3, 20);
            this.drawImageRegion(graphics, ResourceCache.loadImage(new StringBuffer().append("/build_").append((int)buildType).append(".png").toString()), 0, 0, ResourceCache.loadImage(new StringBuffer().append("/build_").append((int)buildType).append(".png").toString()).getWidth(), ResourceCache.loadImage(new StringBuffer().append("/build_").append((int)buildType).append(".png").toString()).getHeight(), 0, 150 + this.barX, 70 - this.barY, 0);
        }
        if (editMode) {
            this.drawBuildPanel(graphics);
        }
    }

    private void releaseImages() {
        ResourceCache.removeImage("/build_ta.png");
        ResourceCache.removeImage("/build_beijing.png");
        ResourceCache.removeImage("/build_kuang.png");
        ResourceCache.removeImage("/build_h_ta.png");
        ResourceCache.removeImage("/ui_num_jinbi.png");
        ResourceCache.removeImage("/ui_num_3.png");
        ResourceCache.removeImage("/kuaijie.png");
        ResourceCache.removeImage("/build_5.png");
        // Only the preview image for the current buildType is removed.
        ResourceCache.removeImage(new StringBuffer().append("/build_").append((int)this.buildType).append(".png").toString());
    }
}
