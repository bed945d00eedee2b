/**
 * Models one placed tower. The constructor converts a grid cell to pixels, numbers the tower from
 * GameCanvas.placedTowers, loads a sprite set chosen by type, grade and variant, and calls
 * refreshStats. refreshStats derives maxDamage, attack frequency and range from LevelData tables
 * indexed by type, grade and variant. attack applies one computeDamage result to every filled slot
 * in targets and adjusts it per monster type; for type 4 towers it also sets monster flags at
 * random. totalDamage grows with each attack, and tryUpgrade compares it to a per-type threshold
 * while checking GameCanvas.gold against the upgrade cost.
 */
public final class Tower {

    /**
     * 动画精灵
     */
    public SpriteData sprites;

    /**
     * 动画状态（帧ID + 序列 + 索引 + tick + 循环计数）
     */
    public Animator animation;

    public SpriteData effectSprites;

    public Animator effectAnimation;

    /**
     * 像素坐标
     */
    public int pixelX, pixelY;

    /**
     * 攻击范围（像素）
     */
    public int range;
    /**
     * Set per type in the constructor: 16 for type 1 and 20 for types 2 to 4.
     */
    public int size;
    public int[] intervals;
    public int maxDamage;
    public int level;
    /**
     * Ten slots of indices into GameCanvas.monsters, where -1 marks an empty slot.
     */
    public int[] targets;

    /**
     * 塔类型：1=机枪塔, 2=火焰塔, 3=导弹塔, 4=电塔
     */
    public int type;

    /**
     * 实例序号
     */
    public int serialNumber;

    /**
     * 基础冷却
     */
    public int cooldownBase;

    /**
     * 当前攻击频率
     */
    public int attackFrequency;

    /**
     * 攻击频率
     */
    public int attackFrequencyMax;

    /**
     * 累计对怪物造成的总伤害（升级判定用）
     */
    public int totalDamage;

    public byte[] statusEffects = new byte[7];

    /**
     * A/B路线标记，true=variantA
     */
    public boolean isVariantA = true;

    /**
     * 当前等级
     */
    public int grade = 0;

    public boolean isFiring = false;

    public boolean isPaused = false;
    int delay;

    public int screenX;
    public int screenY;
    public int[] slotCounts;

    public SpriteData hitSprites;

    public Animator hitAnimation;

    public boolean isSelected;
    int tickCount;
    int lastTick;

    int attackRadius = 10;

    int sightRange = 10;

    int reloadTime = 10;

    public int buildCost;
    public int multiplier = 1;
    /**
     * Cached by tryUpgrade and left unchanged there once the grade reaches 6.
     */
    int threshold = 0;
    int upgradeCost = 0;
    boolean canAffordUpgrade;

    /**
     * 升级阶段（开始升级时置1）
     */
    public int upgradeStage;

    /**
     * 升级中标记
     */
    public boolean isUpgrading;

    /**
     * 升级动画精灵
     */
    SpriteData upgradeSprites;

    /**
     * 升级动画状态
     */
    Animator upgradeAnimation;

    /**
     * Set to 60 by tryUpgrade once totalDamage exceeds the threshold.
     */
    int timeRemaining = 0;

    public boolean isDead;

    public String label;

    /**
     * 最近一次施加伤害的目标槽位
     */
    public int targetIndex;
    int anchorX;
    int anchorY;

    /**
     * 新建一个塔实例
     *
     * @param type 塔类型 1=机枪 2=火焰 3=导弹 4=电塔
     * @param col  地图列坐标
     * @param row  地图行坐标
     * @param startGrade 初始等级
     * @param variantA   路线标记
     */
    public Tower(int type, int col, int row, int startGrade, boolean variantA) {
        // Any exception thrown during construction, such as a failed resource load, is printed and
        // swallowed, so the tower can exist with later fields unset.
        try {
            // Each cell is 16 pixels, so column 3 maps to pixelX 48.
            pixelX = col << 4;
            pixelY = row << 4;
            isVariantA = variantA;
            grade = startGrade;
            this.type = type;
            // The counter is incremented before it is read, so the first tower built from a zero
            // counter gets serial number 1.
            GameCanvas.placedTowers++;
            serialNumber = GameCanvas.placedTowers;
            upgradeSprites = ResourceCache.loadAnimation("/a/shengji.dat");
            upgradeAnimation = new Animator();
            // A new Animator already holds sequence 0, so setSequence returns early here and the
            // frame ID in state[0] stays 0.
            upgradeAnimation.setSequence(0, upgradeSprites);
            switch (type) {
                case 1:
                    size = 16;
                    maxDamage = 1;
                    cooldownBase = 10;
                    attackFrequency = 10;
                    attackFrequencyMax = 10;
                    // Talent flag 0 lifts a grade-0 type 1 tower to grade 1 before its sprites are
                    // chosen.
                    if (GameCanvas.talentFlags[0] == 1 && grade == 0) {
                        grade = 1;
                    }
                    // Grades below 3 share one sprite set; from grade 3 on, the variant chooses
                    // between two sets.
                    if (grade < 3) {
                        sprites = ResourceCache.loadAnimation("/a/jiqiang.dat");
                    } else if (variantA) {
                        sprites = ResourceCache.loadAnimation("/a/zhongjiqiang.dat");
                    } else {
                        sprites = ResourceCache.loadAnimation("/a/jujita.dat");
                    }
                    animation = new Animator();
                    break;

                case 2:
                    size = 20;
                    maxDamage = 3;
                    cooldownBase = 11;
                    attackFrequency = 30;
                    attackFrequencyMax = 30;
                    if (grade < 3) {
                        sprites = ResourceCache.loadAnimation("/a/huoyan.dat");
                    } else if (variantA) {
                        sprites = ResourceCache.loadAnimation("/a/huoyanta2.dat");
                    } else {
                        sprites = ResourceCache.loadAnimation("/a/huoyanta3.dat");
                    }
                    animation = new Animator();
                    break;

                case 3:
                    size = 20;
                    cooldownBase = 11;
                    attackFrequency = 100;
                    attackFrequencyMax = 100;
                    if (grade < 3) {
                        sprites = ResourceCache.loadAnimation("/a/daodan.dat");
                    } else if (variantA) {
                        sprites = ResourceCache.loadAnimation("/a/daodanta2.dat");
                    } else {
                        sprites = ResourceCache.loadAnimation("/a/daodanta3.dat");
                    }
                    animation = new Animator();
                    break;

                case 4:
                    size = 20;
                    maxDamage = 1;
                    cooldownBase = 11;
                    attackFrequency = 20;
                    attackFrequencyMax = 20;
                    if (grade < 3) {
                        sprites = ResourceCache.loadAnimation("/a/dianta.dat");
                    } else if (variantA) {
                        sprites = ResourceCache.loadAnimation("/a/dianta2.dat");
                    } else {
                        sprites = ResourceCache.loadAnimation("/a/dianta3.dat");
                    }
                    animation = new Animator();
                    break;

                // An unknown type leaves sprites and animation null.
                default:
            }
            slotCounts = new int[8];
            targets = new int[10];
            for (int i = 0; i < targets.length; i++) {
                targets[i] = -1;
            }
            // refreshStats overwrites the maxDamage and frequency values set in the switch, so the
            // table values are the ones used.
            refreshStats();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据等级/路线计算伤害/频率/范围参数
     */
    public final void refreshStats() {
        // For type 3 below grade 2 there is no break, so control falls into case 4 and sets 1. At
        // grades 2 to 5 variant A gets 1 and B gets 3; from grade 6 A gets 1 and B gets 5.
        switch (type) {
            case 1:
                maxDamage = 1;
                break;
            case 2:
                maxDamage = 4;
                break;
            case 3:
                if (grade >= 2) {
                    maxDamage = grade < 6 ? (isVariantA ? 1 : 3) : (isVariantA ? 1 : 5);
                    break;
                }
            case 4:
                maxDamage = 1;
                break;
            default:
                maxDamage = 0;
                break;
        }
        // Each type owns five table entries: base, A at grade 2, A at grades 3 to 6, B at grade 2,
        // and B at grades 3 to 6. Type 2 at grade 4 on variant B reads index 9; grades above 6
        // give 0.
        int n = type - 1;

        attackFrequencyMax = grade < 2 ? LevelData.attackDelayTable[(n * 5)]
                : grade == 2 ? LevelData.attackDelayTable[n * 5 + (isVariantA ? 1 : 3)]
                        : grade <= 6 ? LevelData.attackDelayTable[n * 5 + (isVariantA ? 2 : 4)]
                                : 0;
        attackFrequency = attackFrequencyMax;

        // The table holds cells, and the shift converts them to pixels, so 3 becomes 48.
        range = (grade < 2 ? LevelData.towerRangeTable[(n * 5)]
                : grade == 2 ? LevelData.towerRangeTable[n * 5 + (isVariantA ? 1 : 3)]
                        : grade <= 6 ? LevelData.towerRangeTable[n * 5 + (isVariantA ? 2 : 4)]
                                : 0) << 4;

        // This debug line calls computeDamage, which consumes random draws.
        System.out.println(
                new StringBuffer().append("Cấp bậc ： ").append(grade)
                        .append(", tổn thương lớn nhất ").append(maxDamage)
                        .append(", tần suất công kích ： ").append(attackFrequencyMax)
                        .append(", phạm vi công kích ： ").append(range / 16)
                        .append(", lực công kích ： ").append(computeDamage())
                        .toString());
    }

    /**
     * 对每个已锁定目标施加伤害。
     */
    public final void attack() {
        // Damage is computed once per attack, so every target shares the same random doubling.
        int towerDamage = computeDamage();
        int damage;
        // setSequence resets the animation only when the tower switches into sequence 1; repeated
        // attacks continue from the current position, and advance moves it one tick.
        animation.setSequence(1, sprites);
        animation.advance(sprites, 1, false);

        for (int i = 0; i < targets.length; i++) {
            // Empty slots and slots whose monster is gone are skipped.
            if (targets[i] == -1 || GameCanvas.monsters[targets[i]] == null) continue;
            // Each target's type changes the damage for that target alone.
            damage = towerDamage;

            // A type-2 monster becomes visible only while facing is 0 or below; incrementing
            // facing stops this from repeating, and its damage is unchanged.
            if (GameCanvas.monsters[targets[i]].type == 2) {
                // 类型2：首次被击中时显形
                if (GameCanvas.monsters[targets[i]].facing <= 0) {
                    if (GameCanvas.tutorialMode) {
                        GameCanvas.tutorialSteps[28] = 1;
                    }
                    GameCanvas.monsters[targets[i]].visible = true;
                    GameCanvas.monsters[targets[i]].facing++;
                }
            } else if (GameCanvas.monsters[targets[i]].type == 3) {
                damage <<= 1;
            } else if (GameCanvas.monsters[targets[i]].type == 4) {
                // A randomRange(0, 10) result of 2 or less cancels the hit; type 6 uses 3 or less.
                if (GraphicsUtil.randomRange(0, 10) <= 2) {
                    damage = 0;
                }
            } else if (GameCanvas.monsters[targets[i]].type == 5) {
                if (GraphicsUtil.randomRange(0, 10) <= 2) {
                    damage = 0;
                }
            } else if (GameCanvas.monsters[targets[i]].type == 6) {
                if (GraphicsUtil.randomRange(0, 10) <= 3) {
                    damage = 0;
                }
            } else if (GameCanvas.monsters[targets[i]].type == 7) {
                if (type == 2) {
                    damage <<= 1;
                } else {
                    // Type 7 monsters take 20% less with integer rounding: 25 becomes 20 and 7
                    // becomes 6. Type 2 towers instead double the damage.
                    damage -= (damage * 20 / 100);
                }
            }

            // 电塔：按概率给目标附加状态
            if (type == 4) {
                // Chances rise through grades below 3, grades 3 to 5, and grade 6 and up. Variant
                // B and low grades set invulnerable, while variant A at grade 3 and above sets
                // dying.
                if (grade < 3) {
                    if (GraphicsUtil.randomRange(0, 10) < 2) {
                        GameCanvas.monsters[targets[i]].invulnerable = true;
                    }
                } else if (grade < 6) {
                    if (!isVariantA) {
                        if (GraphicsUtil.randomRange(0, 10) < 3) {
                            GameCanvas.monsters[targets[i]].invulnerable = true;
                        }
                    } else if (GraphicsUtil.randomRange(0, 100) < 15) {
                        GameCanvas.monsters[targets[i]].dying = true;
                    }
                } else if (!isVariantA) {
                    if (GraphicsUtil.randomRange(0, 10) < 5) {
                        GameCanvas.monsters[targets[i]].invulnerable = true;
                    }
                } else {
                    if (GraphicsUtil.randomRange(0, 100) < 30) {
                        GameCanvas.monsters[targets[i]].dying = true;
                    }
                }
            }

            // After the loop this holds the last slot that took damage.
            targetIndex = i;
            if (GameCanvas.tutorialMode) {
                if (GameCanvas.tutorialSteps[17] == 1) {
                    // While tutorial step 17 is set, every hit deals exactly 40.
                    damage = 40;
                }
            }
            // Damage is subtracted from maxHp, and damage keeps only this latest hit.
            GameCanvas.monsters[targets[i]].maxHp -= damage;
            GameCanvas.monsters[targets[i]].damage = damage;
        }

        // 累计总伤害用于升级判定
        if (grade < 6) {
            // The unmodified towerDamage is added once per attack, whatever the number of targets
            // and even when none are hit. Accumulation stops at grade 6.
            totalDamage += towerDamage;
        }
    }

    /**
     * 按等级查表计算伤害，并加上天赋与概率加倍。
     */
    private int computeDamage() {
        int typeIndex = type - 1;
        // Each type has 11 entries: grades 0 to 2 at their grade, grades 3 to 5 at grade for A or
        // grade+3 for B, and grade 6 or more at 9 for A or 10 for B. Type 3 at grade 4 on variant
        // B reads 4+3+22=29.
        int d = grade < 3 ? grade + 11 * typeIndex
                : grade < 6 ? (isVariantA ? grade + 11 * typeIndex : grade + 3 + 11 * typeIndex)
                        : isVariantA ? (9 + 11 * typeIndex) : (10 + 11 * typeIndex);
        int damage = LevelData.towerDamageTable[d];

        // Type 1 variant B doubles on a draw below 25 with talent flag 1, otherwise on a draw
        // below 15.
        if (type == 1 && !isVariantA) {
            if (GameCanvas.talentFlags[1] == 1) {
                if (GraphicsUtil.randomRange(0, 100) < 25) {
                    damage <<= 1;
                }
            } else if (GraphicsUtil.randomRange(0, 100) < 15) {
                damage <<= 1;
            }
        }

        // Only type 3 variant A changes here: grades 1 and 2 double on a draw below 10, and grades
        // 3 to 5 double on a draw below 15. With talent flag 3 they also add a flat 60 after any
        // doubling.
        if (type == 3) {
            if (GameCanvas.talentFlags[3] == 1) {
                if (isVariantA) {
                    if (grade > 0 && grade < 3 && GraphicsUtil.randomRange(0, 100) < 10) {
                        damage <<= 1;
                    }
                    if (grade > 2 && grade < 6) {
                        if (GraphicsUtil.randomRange(0, 100) < 15) {
                            damage <<= 1;
                        }
                        damage += 60;
                    }
                }
            } else if (isVariantA) {
                if (grade > 0 && grade < 3 && GraphicsUtil.randomRange(0, 100) < 10) {
                    damage <<= 1;
                }
                if (grade > 2 && grade < 6 && GraphicsUtil.randomRange(0, 100) < 15) {
                    damage <<= 1;
                }
            }
        }
        return damage;
    }

    /**
     * 检查累计总伤害是否满足升级阈值。
     *
     * @return true=满足升级条件
     */
    public final boolean tryUpgrade() {
        // Eighteen entries per type (col<<1 times 9): thresholds at 0-8, upgrade costs at 9-17.
        // Type 2 at grade 1 reads threshold 19 and upgrade cost 28.
        int col = type - 1;

        if (grade < 3) {
            threshold = LevelData.upgradeRequirements[grade + 9 * (col << 1)];
            upgradeCost = LevelData.upgradeRequirements[9 + grade + 9 * (col << 1)];
        } else if (grade < 6) {
            // Variant B reads three slots further on, so type 1 at grade 4 on B uses threshold
            // index 7 and cost index 16.
            threshold = isVariantA ? LevelData.upgradeRequirements[grade + 9 * (col << 1)]
                    : LevelData.upgradeRequirements[grade + 3 + 9 * (col << 1)];
            upgradeCost = isVariantA ? LevelData.upgradeRequirements[9 + grade + 9 * (col << 1)]
                    : LevelData.upgradeRequirements[9 + grade + 3 + 9 * (col << 1)];
        }

        // Gold must be strictly above upgradeCost.
        if (GameCanvas.gold > upgradeCost) {
            canAffordUpgrade = true;
        } else {
            canAffordUpgrade = false;
        }

        // The check is strict, so damage equal to the threshold is not enough.
        if (totalDamage > threshold) {
            timeRemaining = 60 * threshold / threshold;

            if (canAffordUpgrade) {
                // A tower that is already upgrading keeps its stage and animation but still
                // returns true.
                if (!isUpgrading) {
                    upgradeStage = 1;
                    upgradeAnimation.setSequence(1, upgradeSprites);
                }
                return true;
            }
        }
        return false;
    }
}
