import com.kimjunco.j2me.ConvKeyCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends ConvKeyCanvas implements Runnable {
    public static Monster[] monsters;
    private int[] itemX;
    private int[] itemY;
    public static boolean autoMode = true;
    public static int stage = 0;
    public static int counter;
    private static Vector towers;
    private byte menuChoice;
    private byte buildType = 1;
    public static int hpBarProgress;
    public static int gold = 3500;
    private static boolean canAdvance;
    public static Image backgroundImage2;
    private static int animFrame;
    private boolean inPauseMenu;
    /**
     * This is the level screen's sub-state: 0 intro slide, 1 play, 2 pause menu, 3 and 4 wait for
     * confirm or back, 5 tip dialog. It starts at 5.
     */
    private byte effectsState = 5;
    private int menuCursor;
    private SpriteData spriteData;
    private Animator fireSprite;
    private SpriteData blastAnim;
    private Animator blastSprite;
    private static boolean collectPending;
    private boolean effectsLoaded;
    /**
     * One entry per achievement, where 1 means unlocked. The length 13 matches the rows in the
     * achievement sprite sheet and the save format.
     */
    private static int[] achievementUnlocked = new int[13];
    static Font font;
    private boolean confirmReady = false;
    public static int selectedSlot = 0;
    public static int[] levelCounts = new int[7];
    private static int lives = 15;
    private static int currentIndex = 1;
    private int idleTicks = 0;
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
    /**
     * Map width and height in pixels, set when a game is loaded and used as scroll limits.
     */
    public static int attackInterval = 0;
    public static int attackIntervalBase = 0;
    public static Image[] iconImages = new Image[3];
    private int frames;
    private int kills;
    private boolean aboutShown;
    private int aboutScroll;
    private byte loadPhase;
    private int lastKey = 0;
    private int achievementScroll;
    private int repeatDelay = 5;
    private boolean infoShown;
    private static boolean buildPanelOpen;
    private static boolean editMode;
    private static boolean cancelFlag;
    private static boolean altLayout = true;
    private int difficultyLevel = 1;
    private static boolean bonusUnlocked = false;
    private int frameTimer = 30;
    private int frameCount;
    /**
     * Hours, minutes and seconds of play.
     */
    private int[] playTime = new int[3];
    private int introX;
    private int debounceCounter = 9;
    private int slideStartTick;
    private int animFrame2;
    private int lastSlot;
    private boolean saveDone;
    private int flashTicks;
    private boolean flashing;
    private int goldReward = 15;
    /**
     * Written to the save as exactly 21 ints.
     */
    private int[] armyOrder = new int[21];
    private int iconGap = 5;
    private boolean dialogActive;
    private int cooldownTicks;
    private int cooldownCount;
    private boolean canUseItem = true;
    private int animFrame3;
    private static boolean blockedFlag = false;
    public static int enemiesAlive;
    public static int deadCount;
    private static boolean musicMuted = false;
    private int targetIndex;
    private int holdTicks;
    static byte[] unlockFlags = new byte[35];
    private String[] currentLines;
    private int pageIndex;
    private int cursorRow;
    private int cursorCount;
    private boolean cursorActive;
    private int mpValue;
    private int boxWidth;
    private String gameTitle;
    private int[] eventTriggers;
    private int[] eventTypes;
    private int[] eventCounts;
    private int[] npcPositions;
    private int[] npcTypes;
    private int[] npcCounts;
    private RecordStore recordStore;
    private int selectedLevel;

    private void handleLoadSaveKey(int keyState) {
        switch (loadPhase) {
            case 0:
                if ((countBits(keyState) & 32) != 0 || (countBits(keyState) & 16) != 0) {
                    try {
                        openRecordStore();
                        // The store is opened here only to test for records, then reopened below
                        // for reading.
                        if (recordStore.getNumRecords() > 0) {
                            recordStore.closeRecordStore();
                            try {
                                recordStore = RecordStore.openRecordStore(gameTitle, true);
                                if (recordStore.getNumRecords() > 0) {
                                    byte[] recordData = recordStore.getRecord(1);
                                    System.out.println("Ghi ch\u00e9p");
                                    recordStore.closeRecordStore();
                                    // read back in the same order the pause menu writes it
                                    ByteArrayInputStream recordInputStream = new ByteArrayInputStream(recordData);
                                    DataInputStream dataInputStream = new DataInputStream(recordInputStream);
                                    aboutScroll = dataInputStream.readInt();
                                    // towerCount sizes the tower block further down. The record
                                    // has no version field, so adding, removing or reordering a
                                    // field here or in the writer makes older saves decode into
                                    // the wrong fields.
                                    int towerCount = dataInputStream.readInt();
                                    stage = dataInputStream.readInt();
                                    gold = dataInputStream.readInt();
                                    selectedSlot = dataInputStream.readInt();
                                    lives = dataInputStream.readInt();
                                    effectsState = dataInputStream.readByte();
                                    // The saved value is always 2, because saving only happens
                                    // from the pause menu. Forcing it to 1 resumes straight into
                                    // play instead of reopening the menu.
                                    effectsState = 1;
                                    autoMode = dataInputStream.readBoolean();
                                    frameCount = dataInputStream.readInt();
                                    enemiesAlive = dataInputStream.readInt();
                                    batchStart = dataInputStream.readInt();
                                    batchTotal = dataInputStream.readInt();
                                    currentIndex = dataInputStream.readInt();
                                    deadCount = dataInputStream.readInt();
                                    bonusUnlocked = dataInputStream.readBoolean();
                                    frames = dataInputStream.readInt();
                                    kills = dataInputStream.readInt();
                                    canUseItem = dataInputStream.readBoolean();
                                    cooldownTicks = dataInputStream.readInt();
                                    cooldownCount = dataInputStream.readInt();
                                    scrollX = dataInputStream.readInt();
                                    scrollY = dataInputStream.readInt();
                                    cursorTileX = dataInputStream.readInt();
                                    cursorTileY = dataInputStream.readInt();
                                    offsetX = dataInputStream.readInt();
                                    offsetY = dataInputStream.readInt();
                                    // Positions are interleaved, with x at 2i and y at 2i+1. Three
                                    // towers give a six-int array.
                                    eventTriggers = new int[towerCount << 1];
                                    eventTypes = new int[towerCount];
                                    eventCounts = new int[towerCount];
                                    for (int i = 0; i < towerCount; i++) {
                                        eventTriggers[i << 1] = dataInputStream.readInt();
                                        eventTriggers[(i << 1) + 1] = dataInputStream.readInt();
                                        eventTypes[i] = dataInputStream.readInt();
                                        eventCounts[i] = dataInputStream.readInt();
                                    }
                                    // There is one record per monster slot from batchStart up to
                                    // batchTotal, matching the writer, which still emits four
                                    // zeros for an empty slot. For example, batchStart 5 and
                                    // batchTotal 12 give 7 records and a 14-int position array.
                                    // Both counters have to be read before this point.
                                    npcPositions = new int[batchTotal - batchStart << 1];
                                    npcTypes = new int[batchTotal - batchStart];
                                    npcCounts = new int[batchTotal - batchStart];
                                    for (int i = 0; i < batchTotal - batchStart; i++) {
                                        npcPositions[i << 1] = dataInputStream.readInt();
                                        npcPositions[(i << 1) + 1] = dataInputStream.readInt();
                                        npcTypes[i] = dataInputStream.readInt();
                                        npcCounts[i] = dataInputStream.readInt();
                                    }
                                    // Both tables have a fixed size and no length prefix. Changing
                                    // the 13 or the 21 makes existing saves misread.
                                    for (int i = 0; i < achievementUnlocked.length; i++) {
                                        achievementUnlocked[i] = dataInputStream.readInt();
                                    }
                                    for (int i = 0; i < armyOrder.length; i++) {
                                        armyOrder[i] = dataInputStream.readInt();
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
                            // Containers are sized from the stage's row in unitStats, not from the
                            // saved counts.
                            towers = new Vector(unitStats[stage][0]);
                            monsters = new Monster[unitStats[stage][1]];
                            itemX = new int[unitStats[stage][1]];
                            itemY = new int[unitStats[stage][1]];
                            gameMap.dirty = true;
                            levelCounts[selectedSlot] = 1;
                            backgroundImage2 = ResourceCache.loadImage("/n1.png");
                            if (autoMode) {
                                // In autoMode the first map is always loaded, whatever stage was
                                // saved.
                                gameMap.loadMap("/map1.bin");
                            } else {
                                gameMap.loadMap(new StringBuffer().append("/map").append(stage).append(".bin").toString());
                            }
                            // Converts the map size from tiles to pixels at 16 per tile. Key
                            // handling uses these two values as scroll limits. A 30-tile-wide map
                            // gives 480, which lets offsetX go down to 320 - 480 = -160.
                            attackInterval = TileMap.mapWidthTiles[0] << 4;
                            attackIntervalBase = TileMap.mapHeightTiles[0] << 4;
                            initGates();
                            addTowersWithValues(eventTriggers, eventTypes, eventCounts);
                            queueBatch(npcPositions, npcTypes, npcCounts);
                            changeState((byte) 9);
                        } else {
                            // With no saved game, phase 1 waits for the back key to return to
                            // phase 0.
                            loadPhase = 1;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ((countBits(keyState) & 64) != 0) {
                    changeState((byte) 3);
                }
                break;
            case 1:
                if ((countBits(keyState) & 64) != 0) {
                    loadPhase = 0;
                }
                break;
        }
    }

    /**
     * Shows repeatDelay rows starting at achievementScroll, so achievementScroll + repeatDelay
     * must not exceed 13. Each sheet row holds one achievement and is 1/13 of the sheet height.
     */
    private void paintAchievements(Graphics screen) {
        a(screen, ResourceCache.loadImage("/pause.png"), 0, 0, ResourceCache.loadImage("/pause.png").getWidth(), ResourceCache.loadImage("/pause.png").getHeight(), 0, 0, 0, 0);
        int iconSize = ResourceCache.loadImage("/chengjiu_1.png").getHeight() / 13;
        // Drawing is clipped to the 237-pixel band that starts at y 40, and rows are spaced 25
        // pixels apart from y 63.
        screen.setClip(0, 40, 320, 237);
        for (int i = 0; i < repeatDelay; i++) {
            a(screen, ResourceCache.loadImage("/chengjiu_1.png"), 0,
                    (i + achievementScroll) * iconSize,
                    ResourceCache.loadImage("/chengjiu_1.png").getWidth(),
                    iconSize, 0, 55, 63 + i * 25, 3);
            // Uses the upper half of the badge when unlocked and the lower half otherwise.
            a(screen, ResourceCache.loadImage("/chengjiu_2.png"), 0,
                    achievementUnlocked[i + achievementScroll] == 1 ? 0 : ResourceCache.loadImage("/chengjiu_2.png").getHeight() / 2,
                    ResourceCache.loadImage("/chengjiu_2.png").getWidth(),
                    ResourceCache.loadImage("/chengjiu_2.png").getHeight() / 2, 0, 265, 63 + i * 25, 3);
        }
        a(screen, ResourceCache.loadImage("/chengjiu_5.png"), 0, 0,
                ResourceCache.loadImage("/chengjiu_5.png").getWidth(),
                ResourceCache.loadImage("/chengjiu_5.png").getHeight(),
                0, 55, 63 + lastKey * 25, 3);
        int idx = achievementScroll + lastKey;
        if (infoShown) {
            a(screen, ResourceCache.loadImage("/chengjiu_4.png"), 0, 0,
                    ResourceCache.loadImage("/chengjiu_4.png").getWidth(),
                    ResourceCache.loadImage("/chengjiu_4.png").getHeight(), 0, 160, 96, 3);
            a(screen, ResourceCache.loadImage("/chengjiu_1.png"), 0,
                    idx * iconSize,
                    ResourceCache.loadImage("/chengjiu_1.png").getWidth(),
                    iconSize, 0, 160, 58, 3);
            // Detail rows are two icon heights tall, since * binds before <<. With iconSize 20 and
            // idx 4 the source starts at 160 and is 40 pixels tall when unlocked, 20 otherwise.
            a(screen, ResourceCache.loadImage("/chengjiu_3.png"), 0,
                    idx * iconSize << 1,
                    ResourceCache.loadImage("/chengjiu_3.png").getWidth(),
                    achievementUnlocked[idx] == 1 ? iconSize << 1 : iconSize, 0, 160, 96, 3);
        }
    }

    private void updateGame() {
        // play time clock, ticked once per second of game time
        if (animFrame2 % (1000 / GameSettings.timeLimit) == 1) {
            playTime[2]++;
            // Seconds roll into minutes at 60, then minutes roll into hours.
            if (playTime[2] / 60 == 1) {
                playTime[1]++;
                playTime[2] = 0;
            }
            if (playTime[1] / 60 == 1) {
                playTime[1] = 0;
                playTime[0]++;
            }
        }
        switch (effectsState) {
            case 0:
                // Sliding in by 9 from 0 reaches 162 on the 18th step, so the clamp to 160 fires
                // and records when the hold starts.
                if (introX < 160) {
                    introX += debounceCounter;
                    if (introX > 160) {
                        introX = 160;
                        slideStartTick = animFrame;
                    }
                } else if (animFrame - slideStartTick < 20) {
                    introX = 160;
                } else if (introX <= 380) {
                    introX += debounceCounter;
                } else if (idleTicks != 0) {
                    idleTicks = 0;
                    beginPhase = 1;
                    introX = 0;
                } else {
                    ResourceCache.removeImage("/begin.png");
                    ResourceCache.removeImage("/begin_1.png");
                    ResourceCache.removeImage("/ui_num_2.png");
                    beginPhase = 0;
                    introX = 0;
                    frameCount = 0;
                    effectsState = 1;
                }
                break;
            case 1:
                // animFrame2 drives every per-second check, so in autoMode game time stands still
                // unless flag 27 is set.
                if (!autoMode || unlockFlags[27] == 1) {
                    animFrame2++;
                }
                // Once the wave is cleared, frameCount counts seconds up to frameTimer (30), then
                // the next stage starts with the bonus. In autoMode, flag 28 holds the count at 0.
                if (deadCount == batchTotal || enemiesAlive == 0) {
                    if (animFrame2 % (1000 / GameSettings.timeLimit) == 1) {
                        if (frameCount == frameTimer) {
                            bonusUnlocked = true;
                            advanceStage();
                        } else if (autoMode) {
                            if (unlockFlags[28] == 1) {
                                frameCount = 0;
                            } else {
                                frameCount++;
                            }
                        } else {
                            frameCount++;
                        }
                    }
                }
                if (GameSettings.sleepFlag == 1) {
                    // How long an active item lasts depends on the slot. Slot 0 lasts 8 seconds
                    // and slot 4 lasts 2. Slot 3 acts once and clears the flag at once. Slot 2
                    // clears it only when canAdvance is set, and otherwise retries on every
                    // update.
                    switch (selectedSlot) {
                        case 0:
                            if (animFrame2 % (1000 / GameSettings.timeLimit) == 1) {
                                animFrame3++;
                            }
                            if (animFrame3 == 8) {
                                animFrame3 = 0;
                                GameSettings.sleepFlag = 0;
                            }
                            break;
                        case 2:
                            if (canAdvance) {
                                menuChoice = 2;
                                placeTower(cursorTileX / 16, cursorTileY / 16, false, true, 0, true);
                                GameSettings.sleepFlag = 0;
                            } else {
                                menuChoice = 0;
                            }
                            break;
                        case 3:
                            dialogActive = true;
                            spriteData = ResourceCache.loadAnimation("/a/dabaozha.dat");
                            fireSprite = new Animator();
                            fireSprite.setSequence(2, spriteData);
                            GameSettings.sleepFlag = 0;
                            break;
                        case 4:
                            if (animFrame2 % (1000 / GameSettings.timeLimit) == 1) {
                                animFrame3++;
                            }
                            if (animFrame3 == 2) {
                                animFrame3 = 0;
                                GameSettings.sleepFlag = 0;
                            }
                            break;
                    }
                }
                // flashTicks steps on every third animFrame, and the flash ends once it passes 5,
                // after about 18 ticks.
                if (flashing) {
                    if (animFrame % 3 == 0) {
                        flashTicks++;
                    }
                    if (flashTicks > 5) {
                        flashTicks = 0;
                        flashing = false;
                    }
                }
                break;
            case 3:
                break;
            case 4:
                if (introX < 160) {
                    introX += debounceCounter;
                    if (introX > 160) {
                        introX = 160;
                        slideStartTick = animFrame;
                    }
                } else if (animFrame - slideStartTick > 60) {
                    ResourceCache.removeImage("/begin.png");
                    ResourceCache.removeImage("/begin_2.png");
                    introX = 0;
                    clearLevelState();
                    effectsState = 0;
                    changeState((byte) 3);
                }

                break;
        }
    }

    /**
     * Routes input by effectsState. No key is handled while effectsLoaded is set.
     */
    private void handleKeys(int keyPressed, int keyHeld) {
        if (!effectsLoaded) {
            switch (effectsState) {
                case 0:
                    break;
                case 1: {
                    int keys;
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
                    // and only one direction applies per call. The on-screen cursor (scrollX,
                    // scrollY) moves in 16-pixel steps inside 0..288 and 0..160. At an edge the
                    // map offset moves instead, clamped between 0 and the view size minus the map
                    // size, where the view is 320 wide and 192 high.
                    if (!buildPanelOpen && !editMode && !dialogActive) {
                        if ((countBits(keys) & 0x0004) != 0) {
                            if (scrollY > 0) {
                                scrollY -= 16;
                            } else {
                                scrollY = 0;
                                if (offsetY < 0) {
                                    offsetY += 16;
                                } else {
                                    offsetY = 0;
                                }
                            }
                            // cursorTileX and cursorTileY are map pixels, and dividing by 16 gives
                            // the tile.
                            if (cursorTileY > 0) {
                                cursorTileY -= 16;
                            }
                        } else if ((countBits(keys) & 0x0008) != 0) {
                            if (scrollY < 160) {
                                scrollY += 16;
                            } else {
                                scrollY = 160;
                                if (offsetY > 192 - attackIntervalBase) {
                                    offsetY -= 16;
                                } else {
                                    offsetY = 192 - attackIntervalBase;
                                }
                            }
                            // The cursor stops at the second-to-last row. On a 20-tile-high map
                            // (320 pixels) it stops at 288, which is tile 18.
                            if (cursorTileY < attackIntervalBase - 32) {
                                cursorTileY += 16;
                            }
                        } else if ((countBits(keys) & 0x0001) != 0) {
                            if (scrollX > 0) {
                                scrollX -= 16;
                            } else {
                                scrollX = 0;
                                if (offsetX < 0) {
                                    offsetX += 16;
                                } else {
                                    offsetX = 0;
                                }
                            }
                            if (cursorTileX > 0) {
                                cursorTileX -= 16;
                            }
                        } else if ((countBits(keys) & 0x0002) != 0) {
                            if (scrollX < 288) {
                                scrollX += 16;
                            } else {
                                scrollX = 288;
                                if (offsetX > 320 - attackInterval) {
                                    offsetX -= 16;
                                } else {
                                    offsetX = 320 - attackInterval;
                                }
                            }
                            // It stops at the second-to-last column. On a 480-pixel-wide map it
                            // stops at 448, which is tile 28.
                            if (cursorTileX < attackInterval - 32) {
                                cursorTileX += 16;
                            }
                        }
                    }
                    // The build type is picked from raw key bits, while confirm and back go
                    // through countBits.
                    if (buildPanelOpen) {
                        if ((keyPressed & 0x0002) != 0) {
                            buildType = 1;
                        } else if ((keyPressed & 0x0008) != 0) {
                            buildType = 2;
                        } else if ((keyPressed & 0x0080) != 0) {
                            buildType = 3;
                        } else if ((keyPressed & 0x0200) != 0) {
                            buildType = 4;
                        } else if ((countBits(keyPressed) & 0x0010) != 0) {
                            menuChoice = buildType;
                            // menuChoice 1..4 maps to skillCosts 0..3. The panel closes and resets
                            // to type 1 even when gold is short, and nothing is charged then.
                            if (gold >= GameSettings.skillCosts[menuChoice - 1]) {
                                loadEffects(0);
                            }
                            buildType = 1;
                            buildPanelOpen = false;
                            releaseImages();
                        } else if ((countBits(keyPressed) & 0x0040) != 0) {
                            buildPanelOpen = false;
                            releaseImages();
                        }
                    } else if (editMode) {
                        if ((keyPressed & 2048) != 0) {
                            cancelFlag = true;
                            editMode = false;
                            loadEffects(1);
                        }
                        if ((keyPressed & 0x0002) != 0) {
                            altLayout = true;
                        } else if ((keyPressed & 0x0008) != 0) {
                            altLayout = false;
                        } else if ((keyPressed & 0x0004) != 0) {
                            difficultyLevel = 1;
                        } else if ((keyPressed & 0x0100) != 0) {
                            difficultyLevel = 2;
                        }
                        if ((countBits(keyPressed) & 0x0010) != 0) {
                            editMode = !editMode;
                            blockedFlag = false;
                            musicMuted = true;
                            releaseImages2();
                        } else if ((countBits(keyPressed) & 0x0040) != 0) {
                            editMode = !editMode;
                            releaseImages2();
                        }
                    } else {
                        if ((countBits(keyPressed) & 0x0010) != 0) {
                            menuChoice = 0;
                            // Tile type 4 opens edit mode instead of the build panel.
                            if (TileMap.getTileType(cursorTileX / 16, cursorTileY / 16) == 4) {
                                blockedFlag = true;
                            } else {
                                blockedFlag = false;
                            }
                            if (blockedFlag) {
                                editMode = !editMode;
                            } else if (canAdvance) {
                                buildPanelOpen = true;
                            } else {
                                buildPanelOpen = false;
                            }
                        }
                    }
                    // Moves to the next stage at once, with the bonus.
                    if ((keyPressed & 0x0001) != 0) {
                        bonusUnlocked = true;
                        advanceStage();
                    }
                    // Using the item clears canUseItem, so later presses do nothing while it stays
                    // false. Slot 6 leaves it set.
                    if ((keyPressed & 1024) != 0) {
                        if (canUseItem) {
                            if (selectedSlot != 6) {
                                if (canUseItem) {
                                    GameSettings.sleepFlag = 1;
                                }
                                if (selectedSlot == 1) {
                                    if (!collectPending) {
                                        collectPending = true;
                                        blastAnim = ResourceCache.loadAnimation("/a/juji.dat");
                                        blastSprite = new Animator();
                                        // Picks a random monster index between batchStart and
                                        // enemiesAlive. A target with negative maxHp cancels the
                                        // shot.
                                        targetIndex = GraphicsUtil.randomRange(batchStart, enemiesAlive);
                                        if (monsters[targetIndex].maxHp < 0) {
                                            collectPending = false;
                                        }
                                    }
                                } else if (selectedSlot == 3 || selectedSlot == 4) {
                                    flashing = true;
                                }
                                canUseItem = false;
                            }
                        }
                    }
                    // Toggles pause by swapping timeLimit, which also changes how many frames make
                    // a game second in updateGame.
                    if ((keyPressed & 2048) != 0) {
                        if (GameSettings.paused) {
                            GameSettings.paused = false;
                            GameSettings.timeLimit = GameSettings.spawnInterval;
                        } else {
                            GameSettings.paused = true;
                            GameSettings.timeLimit = GameSettings.startGold;
                        }
                    }
                    // Opens the pause menu, which is effectsState 2.
                    if ((countBits(keyPressed) & 0x0020) != 0) {
                        inPauseMenu = true;
                        effectsState = 2;
                    }
                    break;
                }
                case 2: {
                    int menuCount;
                    // When aboutScroll is 1 the menu has one entry fewer and has no save entry.
                    // Index 2 then leads to state 20 and index 3 to state 7, which are the targets
                    // of indexes 3 and 4 otherwise.
                    if (aboutScroll == 1) {
                        menuCount = iconGap - 1;
                    } else {
                        menuCount = iconGap;
                    }
                    // The cursor wraps at both ends, and any move clears the saved notice.
                    if ((countBits(keyPressed) & 0x0004) != 0) {
                        if (menuCursor <= 0) {
                            menuCursor = menuCount - 1;
                        } else {
                            menuCursor--;
                        }
                        saveDone = false;
                        return;
                    } else if ((countBits(keyPressed) & 0x0008) != 0) {
                        if (menuCursor >= menuCount - 1) {
                            menuCursor = 0;
                        } else {
                            menuCursor++;
                        }
                        saveDone = false;
                        return;
                    }
                    if ((countBits(keyPressed) & 0x0010) != 0 || (countBits(keyPressed) & 0x0020) != 0) {
                        switch (menuCursor) {
                            case 0:
                                inPauseMenu = false;
                                effectsState = 1;
                                // Resuming frees the pause menu images.
                                ResourceCache.removeImage("/pause_01.png");
                                ResourceCache.removeImage("/pause_02.png");
                                ResourceCache.removeImage("/pause_03.png");
                                ResourceCache.removeImage("/pause_0.png");
                                return;
                            case 1:
                                if (aboutShown) {
                                    aboutShown = false;
                                } else {
                                    aboutShown = true;
                                }
                                if (aboutShown) {
                                    a("menu", true, 1);
                                } else {
                                    stopMusic();
                                }
                                return;
                            case 2:
                                if (aboutScroll == 1) {
                                    changeState((byte) 20);
                                    return;
                                } else {
                                    try {
                                        // 获取数据
                                        int towerCount = towers.size();
                                        ByteArrayOutputStream recordOutputStream = new ByteArrayOutputStream();
                                        DataOutputStream dataOutputStream = new DataOutputStream(recordOutputStream);
                                        dataOutputStream.writeInt(aboutScroll);
                                        dataOutputStream.writeInt(towerCount);
                                        dataOutputStream.writeInt(stage);
                                        dataOutputStream.writeInt(gold);
                                        dataOutputStream.writeInt(selectedSlot);
                                        dataOutputStream.writeInt(lives);
                                        dataOutputStream.writeByte(effectsState);
                                        dataOutputStream.writeBoolean(autoMode);
                                        dataOutputStream.writeInt(frameCount);
                                        dataOutputStream.writeInt(enemiesAlive);
                                        dataOutputStream.writeInt(batchStart);
                                        dataOutputStream.writeInt(batchTotal);
                                        dataOutputStream.writeInt(currentIndex);
                                        dataOutputStream.writeInt(deadCount);
                                        dataOutputStream.writeBoolean(bonusUnlocked);
                                        dataOutputStream.writeInt(frames);
                                        dataOutputStream.writeInt(kills);
                                        dataOutputStream.writeBoolean(canUseItem);
                                        dataOutputStream.writeInt(cooldownTicks);
                                        dataOutputStream.writeInt(cooldownCount);
                                        dataOutputStream.writeInt(scrollX);
                                        dataOutputStream.writeInt(scrollY);
                                        dataOutputStream.writeInt(cursorTileX);
                                        dataOutputStream.writeInt(cursorTileY);
                                        dataOutputStream.writeInt(offsetX);
                                        dataOutputStream.writeInt(offsetY);
                                        for (int i = 0; i < towerCount; i++) {
                                            dataOutputStream.writeInt(((Tower) towers.elementAt(i)).pixelX / 16);
                                            dataOutputStream.writeInt(((Tower) towers.elementAt(i)).pixelY / 16);
                                            // Packs three fields into one int by decimal digits:
                                            // type 3, grade 2 and variant A give 320, and 321
                                            // otherwise. The fields stay apart only while grade is
                                            // below 10. Positions are stored as tile coordinates,
                                            // pixel / 16.
                                            dataOutputStream.writeInt(((Tower) towers.elementAt(i)).type * 100 + ((Tower) towers.elementAt(i)).grade * 10 + (((Tower) towers.elementAt(i)).isVariantA ? 0 : 1));
                                            dataOutputStream.writeInt(((Tower) towers.elementAt(i)).totalDamage);
                                        }
                                        for (int i = batchStart; i < batchTotal; i++) {
                                            // An empty slot still writes four ints, so the reader
                                            // can take the record count as batchTotal -
                                            // batchStart.
                                            if (monsters[i] == null) {
                                                dataOutputStream.writeInt(0);
                                                dataOutputStream.writeInt(0);
                                                dataOutputStream.writeInt(0);
                                                dataOutputStream.writeInt(0);
                                            } else {
                                                dataOutputStream.writeInt(monsters[i].worldX / 16);
                                                dataOutputStream.writeInt(monsters[i].worldY / 16);
                                                // This uses the same decimal packing as the towers:
                                                // type 2, reward 5 and variant 1 give 251. Reward
                                                // and variant must stay below 10 to keep the digits
                                                // apart.
                                                dataOutputStream.writeInt(monsters[i].type * 100 + monsters[i].reward * 10 + monsters[i].variant);
                                                dataOutputStream.writeInt(monsters[i].maxHp);
                                            }
                                        }
                                        for (int i = 0; i < achievementUnlocked.length; i++) {
                                            dataOutputStream.writeInt(achievementUnlocked[i]);
                                        }
                                        for (int i = 0; i < armyOrder.length; i++) {
                                            dataOutputStream.writeInt(armyOrder[i]);
                                        }
                                        // The bytes are taken before the streams are closed.
                                        byte[] recordData = recordOutputStream.toByteArray();
                                        recordOutputStream.close();
                                        dataOutputStream.close();
                                        //保存数据
                                        recordStore = RecordStore.openRecordStore(gameTitle, true);
                                        // The save always lives in record 1, which is the id the
                                        // loader reads. On an empty store addRecord returns 1,
                                        // since RMS record ids start at 1.
                                        if (recordStore.getNumRecords() > 0) {
                                            recordStore.setRecord(1, recordData, 0, recordData.length);
                                        } else {
                                            recordStore.addRecord(recordData, 0, recordData.length);
                                        }
                                        recordStore.closeRecordStore();
                                        recordStore = null;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    lastSlot = 0;
                                    saveDone = true;
                                    return;
                                }
                            case 3:
                                if (aboutScroll == 1) {
                                    changeState((byte) 7);
                                    return;
                                }
                                changeState((byte) 20);
                                return;
                            case 4:
                                changeState((byte) 7);
                                return;
                        }
                    } else if ((countBits(keyPressed) & 0x0040) != 0) {
                        inPauseMenu = false;
                        effectsState = 1;
                        saveDone = false;
                        return;
                    }
                    break;
                }
                case 3:
                    if ((countBits(keyPressed) & 32) != 0 || (countBits(keyPressed) & 16) != 0) {
                        changeState((byte) 13);
                        effectsState = 0;
                        break;
                    } else if ((countBits(keyPressed) & 64) != 0) {
                        clearLevelState();
                        changeState((byte) 3);
                        effectsState = 0;
                        return;
                    }
                    break;
                case 4:
                    if ((countBits(keyPressed) & 32) != 0 || (countBits(keyPressed) & 16) != 0) {
                        changeState((byte) 13);
                        effectsState = 0;
                        return;
                    } else if ((countBits(keyPressed) & 64) != 0) {
                        clearLevelState();
                        changeState((byte) 3);
                        effectsState = 0;
                        return;
                    }
                    break;
                case 5: {
                    int keys = keyPressed;
                    // The tip is rewrapped on every call, to the box width less mpValue.
                    currentLines = GraphicsUtil.wrapText(tips[selectedLevel], boxWidth - mpValue, 0);
                    if ((countBits(keys) & 0x0010) != 0) {
                        // A tip ends when the page index wraps back to 0 or runs past the last
                        // row.
                        pageIndex = GraphicsUtil.wrapIncrement(pageIndex, cursorRow - 1);
                        if (pageIndex * cursorCount >= cursorRow || pageIndex == 0) {
                            cursorActive = false;
                            pageIndex = 0;
                            // Tip 4 closes the dialog and returns to the intro state. The listed
                            // tips are set to 3 so the increment below lands on 4, making tip 4
                            // the next one shown. Any other tip simply moves on to the next.
                            switch (selectedLevel) {
                                case 4:
                                    currentLines = null;
                                    ResourceCache.removeImage("/meinv.png");
                                    effectsState = 0;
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

}
