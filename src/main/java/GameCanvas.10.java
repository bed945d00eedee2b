import com.kimjunco.j2me.ConvKeyCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ConvKeyCanvas implements Runnable {
    public static Monster[] monsters;
    // sort keys (screen depth) and monster indices, kept in step
    private int[] itemX;
    private int[] itemY;
    public static boolean autoMode = true;
    public static int stage = 0;
    public static int gameState;
    private static Vector towers;
    private Tower battleMap;
    private byte menuChoice;
    public static int gold = 3500;
    public static Image digitsImage;
    private static int starY;
    private static byte pendingDelay;
    private Image[] images;
    private int frameDelay = 10;
    private static int[] achievementUnlocked = new int[13];
    public static int killedTotal;
    private int killedAtkCount;
    private int killedDefCount;
    private int moveRange;
    private int[] levelCleared = new int[21];
    private int[] sellCounts = new int[7];
    static Font font;
    public static int selectedSlot = 0;
    public static int[] levelCounts = new int[7];
    private static int lives = 15;
    private static boolean levelCleared2;
    private static int currentIndex = 1;
    private int batchTotal = 0;
    public static int batchStart = 0;
    public static Graphics g;
    public static int offsetX;
    public static int offsetY;
    private static int cursorTileX;
    private static int cursorTileY;
    public static int mapPixelWidth = 0;
    public static int mapPixelHeight = 0;
    public static Image[] sharedImages = new Image[3];
    private int frames;
    private boolean achievementPending;
    private static boolean buildPanelOpen;
    private static boolean bonusUnlocked = false;
    private boolean dialogActive;
    public static int enemiesAlive;
    public static int deadCount;
    private int attackRange;
    private int defenseBonus;
    static byte[] unlockFlags = new byte[35];

    private void drawUnits(Graphics graphics) {
        if (bonusUnlocked) {
            if (autoMode) {
                // Both branches do the same thing: one more monster is released every 20 frames
                // until batchTotal is reached, whatever autoMode is.
                if (frames % 20 == 0 && enemiesAlive < batchTotal) {
                    enemiesAlive++;
                }
            } else if (frames % 20 == 0 && enemiesAlive < batchTotal) {
                enemiesAlive++;
            }
        }
        // Keys are rebuilt and sorted before drawing so that dead slots are skipped and the draw
        // order follows depth.
        refreshUnits();

        for (int i = batchStart; i < enemiesAlive; i++) {
            // A -1 key marks a slot whose monster is gone; itemY holds the monster index, not a
            // coordinate.
            if (itemY[i] != -1 && itemX[i] != -1) {
                if (selectedSlot == 5 && LevelData.hasFlashing == 1) {
                    if (monsters[itemY[i]].flashing) {
                        monsters[itemY[i]].flashing = false;
                        monsters[itemY[i]].ai.setSequence(monsters[itemY[i]].dir, monsters[itemY[i]].sprite);
                    }

                    // hasFlashing is cleared only when the last sorted entry holds a monster.
                    // Empty slots sort to the end, so while any slot is empty the flag survives to
                    // the next frame.
                    if (i == enemiesAlive - 1) {
                        LevelData.hasFlashing = 0;
                    }
                }

                if (monsters[itemY[i]].active) {
                    Monster monster = monsters[itemY[i]];

                    monster.gridX = offsetX + monster.worldX + 4;
                    monster.gridY = offsetY + monster.worldY;

                    graphics.setColor(16711680);
                    if (selectedSlot == 4) {
                        if (LevelData.hasFlashing == 1) {
                            monster.stunned = true;
                        } else {
                            monster.stunned = false;
                        }
                    }

                    // Direction 4 is the dying direction set when health runs out, so dying and
                    // stunned monsters neither probe nor move.
                    if (monster.dir != 4 && !monster.stunned) {
                        int nextX = monster.worldX;
                        int nextY = monster.worldY;

                        // look one step ahead in the walking direction
                        switch (monster.dir) {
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
                        // The probe may run up to twice halfWidth past the map's far edges,
                        // letting monsters walk off the map; the near edges stay at 0. For
                        // example, with width 320 and halfWidth 8, nextX + 8 may reach 336.
                        if (nextX - monster.halfWidth >= 0 && nextX + monster.halfWidth <= mapPixelWidth + (monster.halfWidth << 1)
                                && nextY - monster.halfWidth >= 0 && nextY + monster.halfWidth <= mapPixelHeight + (monster.halfWidth << 1)) {
                            if (Monster.canWalk(nextX / 16, nextY / 16)) {
                                monster.stuckFrames = 0;
                                canMove = true;
                            } else if (TileMap.getTileType(nextX / 16, nextY / 16) == 6) {
                                switch (monster.dir) {
                                    case 0:
                                    case 1:
                                        monster.dir = GraphicsUtil.randomRange(0, 100) % 2 == 1 ? 2 : 3;
                                        monster.ai.setSequence(monster.dir, monster.sprite);
                                        break;
                                    case 2:
                                    case 3:
                                        // stuckFrames set to 1 commits a monster to pushing
                                        // straight through a blocking tile. It is cleared to 0
                                        // only once a walkable tile is reached or a turn is
                                        // chosen.
                                        if (monster.stuckFrames == 1) {
                                            canMove = true;
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16 + (monster.dir == 3 ? 1 : -1), nextY / 16) == 1) {
                                            // This picks down, up or push through with roughly
                                            // equal odds, but only when the tile beyond the
                                            // blocker is type 1.
                                            int choice = GraphicsUtil.randomRange(0, 100) % 3;
                                            System.out.println("/////////////////////////////////" + choice);
                                            switch (choice) {
                                                case 0:
                                                    monster.dir = 1;
                                                    monster.ai.setSequence(monster.dir, monster.sprite);
                                                    break;
                                                case 1:
                                                    monster.dir = 0;
                                                    monster.ai.setSequence(monster.dir, monster.sprite);
                                                    break;
                                                case 2:
                                                    monster.ai.setSequence(monster.dir, monster.sprite);
                                                    monster.stuckFrames = 1;
                                                    canMove = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            monster.dir = GraphicsUtil.randomRange(0, 100) % 2 == 1 ? 1 : 0;
                                            monster.ai.setSequence(monster.dir, monster.sprite);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (TileMap.getTileType(nextX / 16, nextY / 16) >= 7) {
                                int coin = GraphicsUtil.randomRange(0, 100) % 2;
                                switch (monster.dir) {
                                    case 0:
                                        if (monster.stuckFrames == 1) {
                                            canMove = true;
                                            break;
                                        }

                                        // If the tile past the junction is not type 1, the monster
                                        // turns at once; tile 9 sends it left, anything else
                                        // right.
                                        if (TileMap.getTileType(nextX / 16, nextY / 16 - 1) != 1) {
                                            if (TileMap.getTileType(nextX / 16, nextY / 16) == 9) {
                                                monster.dir = 2;
                                            } else {
                                                monster.dir = 3;
                                            }
                                            monster.ai.setSequence(monster.dir, monster.sprite);
                                            break;
                                        }

                                        // The monster goes straight through only when two tiles
                                        // ahead is type 1 and the coin comes up 1; otherwise it
                                        // turns.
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
                                            monster.dir = 2;
                                        } else {
                                            monster.dir = 3;
                                        }
                                        monster.ai.setSequence(monster.dir, monster.sprite);
                                        break;
                                    case 1:
                                        if (monster.stuckFrames == 1) {
                                            canMove = true;
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16, nextY / 16 + 1) != 1) {
                                            if (TileMap.getTileType(nextX / 16, nextY / 16) == 9) {
                                                monster.dir = 2;
                                            } else {
                                                monster.dir = 3;
                                            }
                                            monster.ai.setSequence(monster.dir, monster.sprite);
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
                                            monster.dir = 3;
                                        } else {
                                            monster.dir = 2;
                                        }
                                        monster.ai.setSequence(monster.dir, monster.sprite);
                                        break;
                                    case 2:
                                        if (monster.stuckFrames == 1) {
                                            canMove = true;
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16 - 1, nextY / 16) != 1) {
                                            if (TileMap.getTileType(nextX / 16, nextY / 16) == 7) {
                                                monster.dir = 0;
                                            } else {
                                                monster.dir = 1;
                                            }
                                            monster.ai.setSequence(monster.dir, monster.sprite);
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
                                            // On stage 4, the monster is snapped to the left edge
                                            // of its tile column before turning up, so it lines up
                                            // with the vertical path.
                                            if (stage == 4) {
                                                monster.worldX = nextX / 16 << 4;
                                            }
                                            monster.dir = 0;
                                        } else {
                                            monster.dir = 1;
                                        }
                                        monster.ai.setSequence(monster.dir, monster.sprite);
                                        break;
                                    case 3:
                                        if (monster.stuckFrames == 1) {
                                            canMove = true;
                                            break;
                                        }

                                        if (TileMap.getTileType(nextX / 16 + 1, nextY / 16) != 1) {
                                            if (TileMap.getTileType(nextX / 16, nextY / 16) == 7) {
                                                monster.dir = 0;
                                            } else {
                                                monster.dir = 1;
                                            }
                                            monster.ai.setSequence(monster.dir, monster.sprite);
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
                                            monster.dir = 0;
                                        } else {
                                            monster.dir = 1;
                                        }
                                        monster.ai.setSequence(monster.dir, monster.sprite);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int currentDir = monster.dir;
                                int probeX = nextX;
                                int probeY = nextY;
                                // The probe is moved 4 px back along the walking direction before
                                // testing the sides, so the side test uses the tile the monster is
                                // mostly in.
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
                                        // A vertical walker prefers turning right, then left, and
                                        // keeps its direction if neither side is walkable.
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

                                monster.dir = newDir;
                                monster.ai.setSequence(monster.dir, monster.sprite);
                            }
                        }

                        // The actual step uses only the speed; halfWidth was used only for
                        // probing.
                        if (canMove) {
                            switch (monster.dir) {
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
                        // Anchor 17 is HCENTER | TOP, so the shadow is centred on the monster 20
                        // px above gridY.
                        graphics.drawImage(ResourceCache.loadImage("/yingzi_1.png"), monster.gridX, monster.gridY - 20, 17);
                    } else if (monster.deathAnimating) {
                        monster.deathArt.paint(graphics, monster.gridX, monster.gridY, false, false, monster.deathAnimator.state[0]);
                        monster.deathAnimator.advance(monster.deathArt, -1, false);

                        // Each time the death sequence reports state[4] == 1, it loops on sequence
                        // deathSequence + 3. After 30 such passes, deathFinished lets refreshUnits
                        // pay out and free the slot.
                        if (monster.deathAnimator.state[4] == 1) {
                            monster.deathAnimator.setSequence(monster.deathSequence + 3, monster.deathArt);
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
                            // A flashing type 2 monster shows sequence 5 until timer 1 expires.
                            // stateTicks is reset so the walk sequence is restored exactly once on
                            // the first tick after the flash.
                            if (monster.flashing) {
                                monster.stateTicks = 0;
                                monster.ai.setSequence(5, monster.sprite);
                                if (monster.checkTimer(1)) {
                                    monster.ai.setSequence(monster.dir, monster.sprite);
                                    monster.flashing = false;
                                }
                                break;
                            }
                            ++monster.stateTicks;
                            if (monster.stateTicks == 1) {
                                monster.ai.setSequence(monster.dir, monster.sprite);
                            }
                            break;
                        default:
                            break;
                    }

                    // Drawing is culled to the 320 by 192 play area with exclusive edges, but
                    // animation still advances off screen.
                    if (monster.gridX > 0 && monster.gridX < 320 && monster.gridY > 0 && monster.gridY < 192) {
                        monster.sprite.paint(graphics, monster.gridX, monster.gridY, false, false, monster.ai.state[0]);
                    }

                    monster.ai.advance(monster.sprite, -1, false);
                    if (monster.effectPlaying) {
                        if (monster.maxHp > 0 && monster.gridX > 0 && monster.gridX < 320 && monster.gridY > 0 && monster.gridY < 192) {
                            monster.effectArt.paint(graphics, monster.gridX, monster.gridY, false, false, monster.effectAnimator.state[0]);
                        }

                        monster.effectAnimator.advance(monster.effectArt, 1, false);
                        // When the effect ends, alive is set true, which makes the health-bar
                        // block refresh damageText from the latest damage. The animation is also
                        // released from the cache by name.
                        if (monster.effectAnimator.state[4] == 1) {
                            monster.alive = true;
                            monster.effectPlaying = false;
                            ResourceCache.removeAnimation("/a/" + monster.effectName);
                            monster.effectArt = null;
                            monster.effectAnimator = null;
                        }
                    }

                    if (monster.stunned) {
                        monster.playAnimationIgnorePlayer(graphics, "yunxuan.dat", 0);
                        if (monster.checkTimer(2)) {
                            monster.stunned = false;
                        }
                    }

                    // Flashing restores base speeds first. The slow effect below then overrides
                    // them to 1 px per frame until its timer expires, so the slow wins when both
                    // apply.
                    if (monster.flashing) {
                        monster.walkFrames = monster.attackFrames;
                        monster.hurtFrames = monster.deathFrames;
                    }

                    if (monster.invulnerable) {
                        monster.walkFrames = 1;
                        monster.hurtFrames = 1;
                        monster.playAnimationIgnorePlayer(graphics, "jiansuxiaoguo.dat", GraphicsUtil.randomRange(0, 1));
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

                        // maxHp holds current health against hpLimit, so the bar is scaled to 30
                        // px. For example, 150 of 300 gives 15 px. hpLimit must not be 0.
                        monster.hpBarWidth = monster.maxHp * 30 / monster.hpLimit;
                        graphics.setColor(-1);
                        graphics.drawRect(monster.gridX - 15, monster.gridY - monster.halfWidth - 5, 30, 3);
                        graphics.setColor(16711680);
                        // The fill sits inside the 1 px border and is one pixel narrower than
                        // hpBarWidth; at width 0 the rectangle is negative and nothing is drawn.
                        graphics.fillRect(monster.gridX + 1 - 15, monster.gridY + 1 - monster.halfWidth - 5, monster.hpBarWidth - 1, 2);
                        if (monster.damageText != null) {
                            // The number rises 4 px per frame and is dropped once the rise passes
                            // 26, after 7 frames at 28 px. A damage of 0 shows the miss image
                            // instead.
                            monster.textRise += 4;
                            if (monster.damage == 0) {
                                drawImageRegion(graphics, ResourceCache.loadImage("/miss.png"), 0, 0,
                                        ResourceCache.loadImage("/miss.png").getWidth(),
                                        ResourceCache.loadImage("/miss.png").getHeight(), 0,
                                        monster.gridX - 15, monster.gridY - 15 - monster.textRise, monster.damage);
                            } else {
                                drawNumber(graphics, digitsImage, "0123456789", monster.damageText,
                                        monster.gridX - 15, monster.gridY - 15 - monster.textRise, 0, 0);
                            }
                        }

                        if (monster.textRise > 26) {
                            monster.damageText = null;
                            monster.textRise = 0;
                        }
                    }
                }
                // The gate check runs for every listed slot, including monsters whose active flag
                // is off.
                checkGateHit(monsters[itemY[i]]);
            }
        }

    }

    private void refreshUnits() {
        for (int j = batchStart; j < enemiesAlive; j++) {
            if (monsters[j] == null) {
                itemX[j] = -1;
                itemY[j] = -1;
            } else {
                // Area hit from the open dialog takes 300 from the first monster inside the box
                // around the cursor. The break then ends the whole refresh pass, so later slots
                // keep last frame's sort keys this frame.
                if (dialogActive && ((monsters[j].gridX > cursorTileX - 16) && (monsters[j].gridX < cursorTileX + 48) && (monsters[j].gridY > cursorTileY - 32) && (monsters[j].gridY < cursorTileY + 64))) {
                    monsters[j].maxHp -= 300;
                    break;
                }
                if (monsters[j].maxHp <= 0) {
                    // Gold and lives are settled only after the death animation has finished,
                    // which is one frame before the slot is nulled.
                    if (monsters[j].deathFinished) {
                        if (monsters[j].reachedGoal == 0) {
                            final int temp = gold;
                            int monsterId;
                            int bounty;

                            if ((monsterId = (monsters[j]).type) == 55) {
                                bounty = 0;
                            } else {
                                // Bounty limits come in pairs per type. For example, type 3 reads
                                // enemySpeeds[4] and enemySpeeds[5] as min and max, and spawnDelay
                                // is then added. Type 55 pays nothing.
                                monsterId = (monsterId - 1) << 1;
                                bounty = GraphicsUtil.randomRange(LevelData.enemySpeeds[monsterId], LevelData.enemySpeeds[monsterId + 1]);
                                bounty += (monsters[j]).spawnDelay;
                            }

                            gold = temp + bounty;
                        } else {
                            lives--;
                        }

                        // While autoMode is on and flag 11 is set but flag 12 is not, every
                        // finished monster adds 600 to the first tower's totalDamage. This needs
                        // at least one tower in the list.
                        if (autoMode && unlockFlags[12] == 0 && unlockFlags[11] == 1) {
                            ((Tower) towers.elementAt(0)).totalDamage += 600;
                        }

                        // a type 5 monster releases the next three monsters at its position
                        if ((monsters[j].type) == 5) {
                            if ((monsters[j].dir) < 2) {
                                attackRange = 0;
                                defenseBonus = 20;
                            } else {
                                attackRange = 20;
                                defenseBonus = 0;
                            }

                            // The three slots after a type 5 monster must exist in the array, or
                            // this throws. Those monsters are switched on here rather than by the
                            // release timer. Because n == 1 zeroes both offsets and later steps
                            // only multiply them, all three appear at the parent's own position.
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
                            killedDefCount++;
                        }
                        if (monsters[j].type >= 2) {
                            killedAtkCount++;
                        }

                        // Each of these fires only when a counter equals the threshold exactly at
                        // the moment a monster finishes. A counter that moves past a threshold
                        // between checks never unlocks it.
                        achievementPending = (killedTotal == 100) ? ((achievementUnlocked[1] = 1) == 1) : achievementPending;
                        achievementPending = (killedTotal == 1000) ? ((achievementUnlocked[2] = 1) == 1) : achievementPending;
                        achievementPending = (killedTotal == 5000) ? ((achievementUnlocked[3] = 1) == 1) : achievementPending;
                        achievementPending = (killedTotal == 10000) ? ((achievementUnlocked[4] = 1) == 1) : achievementPending;

                        achievementPending = (killedAtkCount == 500) ? ((achievementUnlocked[5] = 1) == 1) : achievementPending;
                        achievementPending = (killedDefCount == 50) ? ((achievementUnlocked[6] = 1) == 1) : achievementPending;
                        monsters[j] = null;
                        // Stage clear needs both the last wave index and every released monster to
                        // have started dying; then the wave index resets to 1 and the stage
                        // advances.
                        if (currentIndex == (unitStats[stage].length - 2) && deadCount == batchTotal) {
                            currentIndex = 1;
                            stage++;
                            levelCleared2 = true;
                            bonusUnlocked = false;
                        }
                    }
                    if (monsters[j] == null) {
                        itemX[j] = -1;
                        itemY[j] = -1;
                        continue;
                    }
                    // The guard on deathAnimating makes the death setup, and the deadCount and
                    // killedTotal increments, happen once per monster, not on every frame it stays
                    // at zero health.
                    if (!(monsters[j]).deathAnimating) {
                        monsters[j].dir = 4;
                        monsters[j].ai.setSequence(monsters[j].dir, monsters[j].sprite);

                        (monsters[j]).deathAnimating = true;
                        (monsters[j]).deathArt = ResourceCache.loadAnimation("/a/siwang.dat");
                        (monsters[j]).deathAnimator = new Animator();
                        if ((monsters[j]).type <= 3) {
                            (monsters[j]).deathSequence = GraphicsUtil.randomRange(0, 1);
                        } else {
                            (monsters[j]).deathSequence = 2;
                        }
                        deadCount++;
                        killedTotal++;
                        (monsters[j]).deathAnimator.setSequence((monsters[j]).deathSequence, (monsters[j]).deathArt);
                        itemX[j] = 0;
                        itemY[j] = j;
                    }
                }
                // Dying monsters get a key of 999999 so the descending sort puts them ahead of all
                // living ones and draws them first, underneath. Empty slots keep -1 and sink to
                // the end.
                if (!(monsters[j]).deathAnimating) {
                    itemX[j] = monsters[j].worldY;
                    itemY[j] = j;
                } else {
                    itemX[j] = 999999;
                    itemY[j] = j;
                }
            }
        }
        int swap = 0;

        // sort by depth, farthest first
        for (int j = batchStart; j < enemiesAlive - 1; j++) {
            for (int k = j + 1; k < enemiesAlive; k++) {
                if (itemX[j] < itemX[k]) {
                    swap = itemX[j];
                    itemX[j] = itemX[k];
                    itemX[k] = swap;
                    swap = itemY[j];
                    itemY[j] = itemY[k];
                    itemY[k] = swap;
                }
            }
        }

    }


    private void checkAchievements() {
        // Each unlock needs moveRange to equal the threshold exactly when this runs.
        achievementPending = (moveRange == 1) ? ((achievementUnlocked[7] = 1) == 1) : achievementPending;
        achievementPending = (moveRange == 5) ? ((achievementUnlocked[8] = 1) == 1) : achievementPending;
        achievementPending = (moveRange == 10) ? ((achievementUnlocked[9] = 1) == 1) : achievementPending;
        achievementPending = (moveRange == 15) ? ((achievementUnlocked[10] = 1) == 1) : achievementPending;

        int sum = 0;

        int index;
        for (index = 0; index < levelCleared.length; ++index) {
            sum += levelCleared[index];
        }

        // All cleared-level entries are summed, and the unlock needs exactly 18. The sell counts
        // below need exactly 15.
        achievementPending = (sum == 18) ? ((achievementUnlocked[11] = 1) == 1) : achievementPending;
        sum = 0;

        for (index = 0; index < sellCounts.length; ++index) {
            sum += sellCounts[index];
        }

        achievementPending = (sum == 15) ? ((achievementUnlocked[12] = 1) == 1) : achievementPending;
    }

    private void placeTower(int x, int y, boolean payCost, boolean isBoss, int type, boolean canUpgrade) {
        // The build panel closes even when the purchase fails for lack of gold.
        buildPanelOpen = false;
        // The check uses the full price even when levelCounts[6] grants the 200 discount below.
        // menuChoice must be at least 1 to index the cost table.
        if (gold < LevelData.bossHealth[menuChoice - 1]) {
            return;
        }

        // A boss placement always builds type 3 and ignores the type argument.
        if (isBoss) {
            battleMap = new Tower(menuChoice, x, y, 3, canUpgrade);
        } else {
            battleMap = new Tower(menuChoice, x, y, type, canUpgrade);
        }

        if (payCost) {
            if (levelCounts[6] == 1) {
                gold -= LevelData.bossHealth[menuChoice - 1] - 200;
            } else {
                gold -= LevelData.bossHealth[menuChoice - 1];
            }
        }

        // Tile value 10 marks the cell as occupied by a tower.
        TileMap.setTile(x, y, (byte) 10, true);
        towers.addElement(battleMap);
        menuChoice = 0;
    }

    private void addTowers(int[] pair, int[] type) {
        int level = 0;
        int typeId = 0;
        int quality = 0;
        boolean canUpgrade = false;
        int x = 0;
        int y = 0;
        // Each code packs three digits: hundreds give the level, tens the type and ones 0 means
        // upgradable. For example, 120 is level 1, type 2, upgradable, and 231 is level 2, type 3,
        // fixed. pair holds x,y interleaved and needs twice as many entries as type. No gold is
        // charged.
        for (int i = 0; i < type.length; ++i) {
            x = (pair[i << 1]);
            y = (pair[1 + (i << 1)]);
            level = type[i] / 100;
            typeId = type[i] / 10 % 10;
            canUpgrade = type[i] % 100 % 10 == 0;
            battleMap = new Tower(level, x, y, typeId, canUpgrade);
            TileMap.setTile(x, y, (byte) 10, true);
            towers.addElement(battleMap);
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
            battleMap = new Tower(level, x, y, typeId, canUpgrade);
            // This is the same decoding as addTowers, and val[i] also presets the tower's
            // totalDamage.
            battleMap.totalDamage = val[i];
            TileMap.setTile(x, y, (byte) 10, true);
            towers.addElement(battleMap);
        }


    }
}
