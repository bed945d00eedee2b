import com.kimjunco.j2me.ConvKeyCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends ConvKeyCanvas implements Runnable {
    public static Monster[] monsters;
    public static boolean autoMode = true;
    public static int stage = 0;
    public static int counter;
    private static Vector towers;
    private byte currentMenuChoice;
    public static int gold = 3500;
    private static boolean canAdvance;
    private byte cost = 5;
    private SpriteData[] bulletSprites = new SpriteData[3];
    private Animator[] gateAnims = new Animator[3];
    private int[] gateX = new int[3];
    private int[] gateY = new int[3];
    private int cursorSpeed = 20;
    private SpriteData effectSprite;
    private Animator cursorSprite;
    private boolean effectsLoaded;
    static Font font;
    public static int[] levelCounts = new int[7];
    private static boolean levelCleared2;
    private static int currentIndex = 1;
    private int idleTicks = 0;
    private int[] batchParts = new int[6];
    private int batchTotal = 0;
    public static int batchStart = 0;
    public static Graphics canvasGraphics;
    public static int offsetX;
    public static int offsetY;
    private static int cursorTileX;
    private static int cursorTileY;
    private int scrollX;
    private int scrollY;
    private int kills;
    private static boolean buildPanelOpen;
    private static boolean editMode;
    private int selectedIndex;
    private static boolean altLayout = true;
    private int difficultyLevel = 1;
    private static boolean bonusUnlocked = false;
    private int frameTimer;
    private int barX = 40;
    private int barY = 40;
    private int[] stockCounts = new int[6];
    private String[] stockNames = new String[6];
    private int[] stockPrices = new int[4];
    private static boolean placementLocked = false;
    private int frameTick = 0;
    private int frameIndex;
    private String dataPath;
    private int partCounter = 0;
    private boolean batchDone;
    public static int deadCount;

    private void drawBuildPanel(Graphics g) {
        int towerKind = ((Tower)towers.elementAt(this.selectedIndex)).type - 1;
        g.drawImage(ResourceCache.loadImage("/build_beijing2.png"), 160, 96, 3);
        g.drawImage(ResourceCache.loadImage("/build_jieshao.png"), 160, 106, 3);
        // build_ta.png is a 3-column by 4-row sheet, with rows chosen by tower kind.
        int cellWidth = ResourceCache.loadImage("/build_ta.png").getWidth() / 3;
        int cellHeight = ResourceCache.loadImage("/build_ta.png").getHeight() / 4;
        // Grade 6 draws no upgrade box. Grade 2 draws two branch choices at x 130 and 190. Every
        // other grade draws one box at 160.
        if(((Tower)towers.elementAt(this.selectedIndex)).grade != 6) {
            if(((Tower)towers.elementAt(this.selectedIndex)).grade != 2) {
                a(g, ResourceCache.loadImage("/build_kuang.png"), 0, 0, ResourceCache.loadImage("/build_kuang.png").getWidth(), ResourceCache.loadImage("/build_kuang.png").getHeight(), 0, 160, 41, 3);
                a(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).isFiring?"ui_level.png":"ui_h_level.png")), 0, 0, cellWidth, cellHeight, 0, 160, 34, 3);
                a(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).isUnlocked?"ui_num_jinbi.png":"ui_num_3.png")), "0123456789", ((Tower)towers.elementAt(this.selectedIndex)).unlockLevel + "", 160, 63, 0, 2);
            } else {
                a(g, ResourceCache.loadImage("/build_kuang.png"), 0, 0, ResourceCache.loadImage("/build_kuang.png").getWidth(), ResourceCache.loadImage("/build_kuang.png").getHeight(), 0, 130, 41, 3);
                // Columns 1 and 2 of the sheet are the two branch towers for this kind.
                a(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).isFiring?"build_ta.png":"build_h_ta.png")), cellWidth, towerKind * cellHeight, cellWidth, cellHeight, 0, 130, 34, 3);
                ((Tower)towers.elementAt(this.selectedIndex)).unlockLevel = LevelData.enemyHealth[9 + (towerKind * 9 << 1) + ((Tower)towers.elementAt(this.selectedIndex)).grade];
                a(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).isUnlocked?"ui_num_jinbi.png":"ui_num_3.png")), "0123456789", ((Tower)towers.elementAt(this.selectedIndex)).unlockLevel + "", 130, 63, 0, 2);
                a(g, ResourceCache.loadImage("/build_kuang.png"), 0, 0, ResourceCache.loadImage("/build_kuang.png").getWidth(), ResourceCache.loadImage("/build_kuang.png").getHeight(), 0, 190, 41, 3);
                a(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).isFiring?"build_ta.png":"build_h_ta.png")), cellWidth << 1, towerKind * cellHeight, cellWidth, cellHeight, 0, 190, 34, 3);
                ((Tower)towers.elementAt(this.selectedIndex)).unlockLevel = LevelData.enemyHealth[9 + (towerKind * 9 << 1) + ((Tower)towers.elementAt(this.selectedIndex)).grade + 3];
                a(g, ResourceCache.loadImage("/" + (((Tower)towers.elementAt(this.selectedIndex)).isUnlocked?"ui_num_jinbi.png":"ui_num_3.png")), "0123456789", ((Tower)towers.elementAt(this.selectedIndex)).unlockLevel + "", 190, 63, 0, 2);
            }
        }

        int textX = 100 + this.barX;
        int textY = 138 - this.barY;
        switch(this.difficultyLevel) {
        case 1:
            if(((Tower)towers.elementAt(this.selectedIndex)).grade < 2) {
                // waveCounts uses a stride of 11 per tower kind, and waveRewards/waveDelays a
                // stride of 5. altLayout picks which branch offsets are read.
                this.stockCounts[0] = LevelData.waveCounts[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11];
                this.stockCounts[1] = LevelData.waveCounts[((Tower)towers.elementAt(this.selectedIndex)).grade + 1 + towerKind * 11];
                this.stockCounts[2] = this.stockCounts[3] = LevelData.waveRewards[towerKind * 5];
                // Delays are shown as 100 minus the table value.
                this.stockCounts[4] = this.stockCounts[5] = 100 - LevelData.waveDelays[towerKind * 5];
            } else if(((Tower)towers.elementAt(this.selectedIndex)).grade == 2) {
                this.stockCounts[0] = LevelData.waveCounts[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11];
                this.stockCounts[1] = LevelData.waveCounts[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11 + (altLayout?1:4)];
                this.stockCounts[2] = LevelData.waveRewards[towerKind * 5];
                this.stockCounts[3] = LevelData.waveRewards[towerKind * 5 + (altLayout?1:3)];
                this.stockCounts[4] = 100 - LevelData.waveDelays[towerKind * 5];
                this.stockCounts[5] = 100 - LevelData.waveDelays[towerKind * 5 + (altLayout?1:3)];
            } else if(((Tower)towers.elementAt(this.selectedIndex)).grade < 5) {
                this.stockCounts[0] = LevelData.waveCounts[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11 + (altLayout?0:3)];
                this.stockCounts[1] = LevelData.waveCounts[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11 + (altLayout?1:4)];
                this.stockCounts[2] = this.stockCounts[3] = LevelData.waveRewards[towerKind * 5];
                this.stockCounts[4] = this.stockCounts[5] = 100 - LevelData.waveDelays[towerKind * 5];
            } else if(((Tower)towers.elementAt(this.selectedIndex)).grade == 5) {
                this.stockCounts[0] = LevelData.waveCounts[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11 + (altLayout?0:3)];
                this.stockCounts[1] = LevelData.waveCounts[((Tower)towers.elementAt(this.selectedIndex)).grade + towerKind * 11 + (altLayout?4:5)];
                this.stockCounts[2] = LevelData.waveRewards[towerKind * 5 + (altLayout?1:3)];
                this.stockCounts[3] = LevelData.waveRewards[towerKind * 5 + (altLayout?2:4)];
                this.stockCounts[4] = 100 - LevelData.waveDelays[towerKind * 5 + (altLayout?1:3)];
                this.stockCounts[5] = 100 - LevelData.waveDelays[towerKind * 5 + (altLayout?2:4)];
            } else if(((Tower)towers.elementAt(this.selectedIndex)).grade == 6) {
                // At grade 6 only the current value of each pair is set. The zero second value
                // suppresses the change arrows below.
                this.stockCounts[0] = LevelData.waveCounts[altLayout?towerKind * 11 + 9:towerKind * 11 + 10];
                this.stockCounts[1] = 0;
                this.stockCounts[2] = LevelData.waveRewards[towerKind * 5 + (altLayout?2:4)];
                this.stockCounts[3] = 0;
                this.stockCounts[4] = 100 - LevelData.waveDelays[towerKind * 5 + (altLayout?2:4)];
                this.stockCounts[5] = 0;
            }

            for(int row = 0; row < 3; ++row) {
                this.stockNames[row << 1] = this.stockCounts[row << 1] + "";
                // Even slots hold the current value and odd slots hold the absolute change. The
                // sign is checked again below to pick the arrow frames.
                this.stockNames[(row << 1) + 1] = Math.abs(this.stockCounts[(row << 1) + 1] - this.stockCounts[row << 1]) + "";
                a(g, ResourceCache.loadImage("/ui_num_1.png"), "0123456789", this.stockNames[row << 1], textX, textY + row * 13, 0, 0);
                // Arrows appear only when the next value is nonzero and differs from the current
                // one.
                if(this.stockCounts[(row << 1) + 1] != 0 && this.stockCounts[(row << 1) + 1] - this.stockCounts[row << 1] != 0) {
                    if(this.stockCounts[(row << 1) + 1] - this.stockCounts[row << 1] >= 0) {
                        // Digit images are placed assuming each glyph is as wide as the font's
                        // '9'. The arrow frames are 7x7, at x 0 and 7 for a rise and 14 and 21 for
                        // a fall.
                        a(g, ResourceCache.loadImage("/ui_jiantou.png"), 0, 0, 7, 7, 0, textX + this.stockNames[row << 1].length() * font.charWidth('9'), textY + row * 13, 0);
                        a(g, ResourceCache.loadImage("/ui_jiantou.png"), 7, 0, 7, 7, 0, textX + (this.stockNames[row << 1].length() + this.stockNames[(row << 1) + 1].length() + 2) * font.charWidth('9'), textY + row * 13, 0);
                        a(g, ResourceCache.loadImage("/ui_num_2.png"), "0123456789", this.stockNames[(row << 1) + 1], textX + this.stockNames[row << 1].length() * font.charWidth('9') + 10, textY + row * 13, 0, 0);
                    } else {
                        a(g, ResourceCache.loadImage("/ui_jiantou.png"), 14, 0, 7, 7, 0, textX + this.stockNames[row << 1].length() * font.charWidth('9'), textY + row * 13, 0);
                        a(g, ResourceCache.loadImage("/ui_jiantou.png"), 21, 0, 7, 7, 0, textX + (this.stockNames[(row << 1) + 1].length() + this.stockNames[row << 1].length() + 2) * font.charWidth('9'), textY + row * 13, 0);
                        a(g, ResourceCache.loadImage("/ui_num_3.png"), "0123456789", this.stockNames[(row << 1) + 1], textX + this.stockNames[row << 1].length() * font.charWidth('9') + 10, textY + row * 13, 0, 0);
                    }
                }
            }
            break;
        case 2:
            g.setColor(0);
            g.fillRect(textX - 8 - 24, textY - 4, 90, 43);
            int infoIndex;
            if(((Tower)towers.elementAt(this.selectedIndex)).grade < 2) {
                // Info rows step by stageCount per tower kind. Offsets 1/2 follow isVariantA and
                // 3/4 the other branch.
                infoIndex = towerKind * LevelData.stageCount;
            } else if(((Tower)towers.elementAt(this.selectedIndex)).grade == 2) {
                infoIndex = towerKind * LevelData.stageCount + (((Tower)towers.elementAt(this.selectedIndex)).isVariantA?1:3);
            } else {
                infoIndex = towerKind * LevelData.stageCount + (((Tower)towers.elementAt(this.selectedIndex)).isVariantA?2:4);
            }

            for(int line = 0; line < LevelData.pathTable[infoIndex].length; ++line) {
                // Each pathTable entry picks one 99x11 strip of info.png.
                a(g, ResourceCache.loadImage("/info.png"), 0, LevelData.pathTable[infoIndex][line] * 11, 99, 11, 0, textX - 8 - 24, textY + line * 13, 0);
            }
            break;
        default:
            break;
        }

        int threshold = ((Tower)towers.elementAt(this.selectedIndex)).threshold;
        // The fill is scaled to the 56-pixel bar. For example, 30 of 120 gives 14. It is updated
        // only while totalDamage has not passed threshold. A threshold of 0 with totalDamage at or
        // below 0 throws ArithmeticException.
        if(((Tower)towers.elementAt(this.selectedIndex)).totalDamage <= threshold) {
            ((Tower)towers.elementAt(this.selectedIndex)).timeRemaining = ((Tower)towers.elementAt(this.selectedIndex)).totalDamage * 56 / threshold;
        }

        // Grade is 0-based, so it is shown as grade + 1.
        String levelText = ((Tower)towers.elementAt(this.selectedIndex)).grade + 1 + "";
        a(g, ResourceCache.loadImage("/ui_num_3.png"), "0123456789", levelText, textX - 8, 122 - this.barY, 0, 0);
        g.setColor(130556);
        g.fillRect(textX, 120 - this.barY, 56, 7);
        g.setColor(30583);
        g.fillRect(textX, 120 - this.barY, ((Tower)towers.elementAt(this.selectedIndex)).timeRemaining, 7);
    }

    private void releaseBuildPanel() {
        buildPanelOpen = false;
        editMode = false;
        // Resets to the stats page so the panel reopens there. Removing the images makes them
        // reload on the next open.
        this.difficultyLevel = 1;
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

    private void drawCursorArea(Graphics g) {
        int scrollX = this.scrollX;
        int scrollY = this.scrollY;
        g.setClip(0, 0, 320, 240);
        int tileX = cursorTileX / 16;
        int tileY = cursorTileY / 16;

        // The cursor covers 2x2 tiles: i / 2 is the column offset and i % 2 the row offset.
        for (int i = 0; i < 4; i++) {
            // Placement needs all four tiles of type 2 and no placement lock.
            if (TileMap.getTileType(tileX + i / 2, tileY + i % 2) == 2 && !placementLocked) {
                g.setColor(6813198);
                this.stockPrices[i] = 1;
            } else {
                g.setColor(16711680);
                this.stockPrices[i] = 0;
            }

            // The footprint is clamped to column 18 and row 10, so its 32-pixel square stays
            // within 320 by 192.
            if (scrollX < 288) {
                g.fillRect(scrollX / 16 + i / 2 << 4, scrollY / 16 + i % 2 << 4, 16, 16);
            } else {
                g.fillRect(18 + i / 2 << 4, scrollY / 16 + i % 2 << 4, 16, 16);
            }

            if (scrollY < 160) {
                g.fillRect(scrollX / 16 + i / 2 << 4, scrollY / 16 + i % 2 << 4, 16, 16);
            } else {
                g.fillRect(scrollX / 16 + i / 2 << 4, 10 + i % 2 << 4, 16, 16);
            }
        }

        // Type 4 on the top-left tile shows have.png and leaves canAdvance unchanged.
        if (TileMap.getTileType(tileX, tileY) == 4) {
            g.drawImage(ResourceCache.loadImage("/have.png"), scrollX / 16 + 1 << 4, scrollY / 16 + 1 << 4, 3);
        } else if (this.stockPrices[0] == 1 && this.stockPrices[1] == 1 && this.stockPrices[2] == 1 && this.stockPrices[3] == 1) {
            canAdvance = true;
            g.drawImage(ResourceCache.loadImage("/yes.png"), scrollX / 16 + 1 << 4, scrollY / 16 + 1 << 4, 3);
        } else {
            canAdvance = false;
            g.drawImage(ResourceCache.loadImage("/no.png"), scrollX / 16 + 1 << 4, scrollY / 16 + 1 << 4, 3);
        }

        if (this.currentMenuChoice != 0 && canAdvance) {
            // Placing needs enough gold for the chosen entry and state[4] of cursorSprite equal to
            // 1. Too little gold clears the choice instead.
            if (gold >= LevelData.bossHealth[this.currentMenuChoice - 1]) {
                if (this.cursorSprite.state[4] == 1) {
                    this.placeTower(tileX, tileY, true, false, 0, true);
                    canAdvance = false;
                }
            } else {
                this.currentMenuChoice = 0;
                canAdvance = false;
            }
        }

        ++this.frameTick;
        // The frame advances every 6 ticks and cycles 5 frames of a sheet 6 frames wide.
        if (this.frameTick % 6 == 0) {
            ++this.frameIndex;
        }

        a(g, ResourceCache.loadImage("/cursor.png"), this.frameIndex % 5 * (ResourceCache.loadImage("/cursor.png").getWidth() / 6), 0, 30, 30, 0, this.scrollX + 1, this.scrollY + 1, 0);
    }

    private void initGates() {
        for(int i = 0; i < 3; ++i) {
            // Each stage uses 8 entries of stageTileIds. Entries 2..7 are three gate x,y tile
            // pairs, shifted by 4 to get pixels.
            this.gateX[i] = LevelData.stageTileIds[(stage << 3) + 2 + (i << 1)] << 4;
            this.gateY[i] = LevelData.stageTileIds[(stage << 3) + 3 + (i << 1)] << 4;
            // An x of 0 means no gate, so a gate can never sit in tile column 0.
            if(this.gateX[i] != 0) {
                this.bulletSprites[i] = ResourceCache.loadAnimation("/a/chukou.dat");
                this.gateAnims[i] = new Animator();
            }
        }

    }

    private void checkGateHit(Monster monster) {
        for(int i = 0; i < 3; ++i) {
            // The hit window is plus or minus cursorSpeed (20 px) around the gate's centre, 8 px
            // into the tile.
            if(this.gateX[i] != 0 && monster.worldX > this.gateX[i] + 8 - this.cursorSpeed && monster.worldX < this.gateX[i] + 8 + this.cursorSpeed && monster.worldY < this.gateY[i] + 8 + this.cursorSpeed && monster.worldY > this.gateY[i] + 8 - this.cursorSpeed) {
                monster.hitCooldown = 0;
                monster.hitState = 1;
            }
        }

    }

    private void drawGates(Graphics g) {
        for(int i = 0; i < 3; ++i) {
            if(this.gateX[i] != 0 && this.bulletSprites[i] != null) {
                int screenX = this.gateX[i] + 8 + offsetX;
                int screenY = this.gateY[i] + 8 + offsetY;
                // Only gates inside the 320 by 192 play area are painted, but animation still
                // advances when off screen.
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
        // Any other index keeps the previous dataPath.
        default:
            break;
        }

        this.effectSprite = ResourceCache.loadAnimation(this.dataPath);
        this.cursorSprite = new Animator();
    }

    private void spawnNext() {
        // kills doubles as the next free index into monsters. The array must hold at least
        // batchTotal entries.
        if(this.kills < this.batchTotal) {
            while(!this.batchDone) {
                // Part index 1..4 is also the monster kind created for that part.
                int part = 1;

                while(part < this.batchParts.length) {
                    // The last part holds the special kind: 1 gives kind 5 plus escorts, 2 gives
                    // kind 6, 3 gives kind 7. Reaching it ends the batch either way.
                    if(part == this.batchParts.length - 1) {
                        if(this.batchParts[this.batchParts.length - 1] != 0) {
                            switch(this.batchParts[this.batchParts.length - 1]) {
                            case 1:
                                monsters[this.kills] = new Monster(5, this.batchParts[0]);
                                ++this.kills;
                                // the special monster comes with three inactive escorts
                                for(int escort = 0; escort < 3; ++escort) {
                                    monsters[this.kills] = new Monster(1, this.batchParts[0]);
                                    monsters[this.kills].active = false;
                                    ++this.kills;
                                }
                                break;
                            case 2:
                                monsters[this.kills] = new Monster(6, this.batchParts[0]);
                                ++this.kills;
                                break;
                            case 3:
                                monsters[this.kills] = new Monster(7, this.batchParts[0]);
                                ++this.kills;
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

                    // partCounter counts the monsters made for the current part. The part is done
                    // once it equals that part's count.
                    if(this.partCounter == this.batchParts[part]) {
                        ++part;
                        this.partCounter = 0;
                    } else if(this.batchParts[0] != 0) {
                        monsters[this.kills] = new Monster(part, this.batchParts[0]);
                        ++this.kills;
                        ++this.partCounter;
                    }
                }
            }
        } else {
            // Once every slot is filled, batchDone is re-armed so the next wave, after parseWave
            // raises batchTotal, can be generated.
            this.batchDone = false;
        }

    }

    private void loadBatch(int[] positions, int[] codes, int[] flags) {
        int spawnIndex = batchStart;

        for(int i = 0; i < this.batchTotal - batchStart; ++i) {
            // Codes pack kind, level and variant as decimal digits. For example, 523 gives kind 5,
            // level 2, variant 3.
            int kind = codes[i] / 100;
            int level = codes[i] / 10 % 10;
            int variant = codes[i] % 10 % 10;
            // A flag of 0 skips the slot but still advances spawnIndex.
            if(flags[i] > 0) {
                // Kind 5 occupies four consecutive slots, matching the four slots that parseWave
                // counts for special kind 1.
                if(kind == 5) {
                    // positions holds x,y pairs, so entry i sits at indices 2i and 2i+1.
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
                    monsters[batchStart + i] = new Monster(kind, level, variant, positions[i << 1], positions[(i << 1) + 1]);
                }
            } else {
                ++spawnIndex;
            }

            if(spawnIndex == this.batchTotal) {
                break;
            }
        }

        this.prepareBatch();
        // Setting batchDone stops spawnNext from generating this wave procedurally.
        this.batchDone = true;
    }

    private void parseWave(int stageIndex) {
        // batchTotal is a running total across waves, so batchStart marks the first monsters slot
        // of this wave. New monsters go after those of earlier waves.
        batchStart = this.batchTotal;
        // wave code digits: [0] monster parameter, [1..4] counts per monster kind, [5] special monster kind
        int waveCode = this.unitStats[stageIndex][currentIndex + 1];
        // The six digits of the wave code split as parameter, four per-kind counts and special
        // kind. For example, 312340 gives parts {3,1,2,3,4,0}. Digits above the sixth all end up
        // in batchParts[0].
        this.batchParts[0] = waveCode / 100000;
        this.batchParts[1] = waveCode % 100000 / 10000;
        this.batchParts[2] = waveCode % 10000 / 1000;
        this.batchParts[3] = waveCode % 1000 / 100;
        this.batchParts[4] = waveCode % 100 / 10;
        this.batchParts[5] = waveCode % 10;

        // Only parts 1..4 are counts; part 5 is a kind code, not a count.
        for(int i = 1; i < this.batchParts.length - 1; ++i) {
            this.batchTotal += this.batchParts[i];
        }

        // Special kind 1 takes four slots (itself plus three inactive escorts); any other special
        // kind takes one. idleTicks is only set when a wave has a special monster.
        if(this.batchParts[5] != 0) {
            this.idleTicks = currentIndex + 1;
            if(this.batchParts[5] == 1) {
                this.batchTotal += 4;
            } else {
                ++this.batchTotal;
            }
        }

        System.out.println("b_oneBatchNum" + this.batchTotal);
    }

    private void advanceStage() {
        this.frameTimer = 0;
        if(autoMode) {
            if(bonusUnlocked) {
                // deadCount is compared with the cumulative batchTotal, so it must count deaths
                // across all waves, not per wave.
                if(deadCount != this.batchTotal) {
                    bonusUnlocked = false;
                    return;
                }

                ++currentIndex;
                // The last column is never read as a wave, because the code is read at
                // currentIndex + 1.
                if(currentIndex < this.unitStats[stage].length - 1) {
                    this.parseWave(stage);
                    return;
                }
            }
        } else {
            if(deadCount == this.batchTotal && bonusUnlocked) {
                // The reward uses the index before the increment. For example, finishing wave
                // index 3 pays 800 + 300 = 1100.
                gold += 800 + currentIndex * 100;
                ++currentIndex;
                this.cost = 0;
                if(currentIndex < this.unitStats[stage].length - 1) {
                    this.parseWave(stage);
                }
            }

            // Reaching the last column resets the wave index to 1 and moves on to the next stage.
            if(currentIndex == this.unitStats[stage].length - 1) {
                currentIndex = 1;
                ++stage;
                levelCleared2 = true;
                bonusUnlocked = false;
            }
        }
    }
}
