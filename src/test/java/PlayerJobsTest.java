import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job of the game, run in order on one started game, as a player drives it.
 * The quit test comes last, since it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerJobsTest extends GameHarness {

    // Logo, the sound question, the transition, then the main menu, with the music playing.
    @Test
    public void t01_startShowsLogoAsksForSoundAndReachesMenu() throws Exception {
        // This must run first under NAME_ASCENDING: only the first start() finds the sound
        // question in state 21.
        start();
        assertEquals(21, state());
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getBool("fadeOutRunning");
            }
        }, 20000);
        // FIRE here leaves musicEnabled true.
        press(FIRE);
        assertTrue(getBool("musicEnabled"));
        waitState(3, 30000);
        Player music = playing();
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
    }

    // Every main-menu entry opens its screen and comes back.
    @Test
    public void t02_mainMenuEntriesOpenAndReturn() throws Exception {
        toMainMenu();
        // Each pair is a menu entry and the state it opens. Entry 1, Continue, opens 18.
        int[][] entries = {{3, 50}, {5, 17}, {6, 7}, {7, 6}, {8, 8}, {1, 18}};
        for (int i = 0; i < entries.length; i++) {
            menuEntry(entries[i][0]);
            assertEquals("entry " + entries[i][0], entries[i][1], state());
            press(RIGHT_SOFT);
            if (state() == 18) {
                // Continue shows its message first when there is no save
                press(RIGHT_SOFT);
            }
            waitState(3, 3000);
        }
    }

    // The settings entry turns the sound off and on again.
    @Test
    public void t03_soundToggleStopsAndStartsMusic() throws Exception {
        toMainMenu();
        boolean on = getBool("musicEnabled");
        menuEntry(4);
        assertEquals(!on, getBool("musicEnabled"));
        menuEntry(4);
        assertEquals(on, getBool("musicEnabled"));
        // If the two toggles left the sound off, one more press turns it on, so playing() can find
        // a started player.
        if (!getBool("musicEnabled")) {
            menuEntry(4);
        }
        Player music = playing();
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
    }

    /**
     * The current step is the index of the first zero in tutorialSteps, or the array length once
     * every step is set.
     */
    private static int step() {
        for (int i = 0; i < GameCanvas.tutorialSteps.length; i++) {
            if (GameCanvas.tutorialSteps[i] == 0) {
                return i;
            }
        }
        return GameCanvas.tutorialSteps.length;
    }

    // The tutorial runs through all its steps, then opens the stage grid with tutorialMode off.
    @Test
    public void t04_tutorialRunsToItsEnd() throws Exception {
        toMainMenu();
        GameCanvas.tutorialMode = true;
        menuEntry(0);
        waitState(14, 5000);
        long end = System.currentTimeMillis() + 120000;
        // The loop stops when the tutorial leaves state 14 or after 120 s.
        while (state() == 14 && System.currentTimeMillis() < end) {
            int s = step();
            if (s == 3) {
                // move onto free ground beside the path and start a tower there
                cursorTo(4, 9);
                press(FIRE);
            } else if (s == 16) {
                // build two more towers beside the path
                build(7, GameCanvas.placedTowers == 1 ? 9 : 6, 49);
            } else if (s == 25) {
                // 42 is the * key, the hero skill.
                press(42);
            } else if (s == 28) {
                // 48 is the 0 key, which calls the waiting wave.
                press(48);
            } else if (s == 31) {
                // 35 is the # key, the speed toggle.
                press(35);
            } else if (s == 8 || s == 10 || s == 12 || s == 14 || s == 18) {
                // these steps wait for the towers to kill the wave
                frames(10);
            } else {
                press(FIRE);
            }
        }
        // the last step ends the tutorial without a flag of its own
        assertEquals(34, step());
        assertEquals(15, state());
        assertFalse(GameCanvas.tutorialMode);
        // The # step of the tutorial changes frameMillis, so it is set back to the fast test
        // value.
        LevelData.frameMillis = 4;
    }

    // Stage grid, hero choice, loading, briefing pages, intro slide, then play on map 1.
    @Test
    public void t05_newCampaignReachesPlay() throws Exception {
        toMainMenu();
        startStage(0);
        assertEquals(9, state());
        assertEquals(1, GameCanvas.stage);
        // Map 1 is 29 tiles wide, as RulesTest reads from /map1.bin.
        assertEquals(29, TileMap.mapWidthTiles[0]);
        assertEquals(1, levelPhase());
    }

    // Survival mode loads its stages and plays.
    @Test
    public void t06_survivalStageLoadsAndPlays() throws Exception {
        toMainMenu();
        // Entry 2 is survival, whose first stage is 15.
        startStage(2);
        assertEquals(15, GameCanvas.stage);
        press(48);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.enemiesAlive > 0;
            }
        }, 5000);
        // Only slot 0 is followed, and a growing worldY shows it moves.
        final Monster first = GameCanvas.monsters[0];
        final int y = first.worldY;
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return first.worldY > y;
            }
        }, 5000));
    }

    // Cursor, building with gold, a wave called early with 0, a monster that reaches the
    // gate costs a life and a killed one pays its bounty, # speed, * hero skill and its cooldown;
    // the second hero's shot finds no target once the wave is gone.
    @Test
    public void t07_play() throws Exception {
        toMainMenu();
        // Hero place 1 is the second hero. Its talent flag stays set, and t08 clears it.
        startStage(0, 1);
        int gold = GameCanvas.gold;
        int built = GameCanvas.placedTowers;
        build(4, 2, 49);
        assertEquals(built + 1, GameCanvas.placedTowers);
        assertEquals(gold - LevelData.buildCosts[0], GameCanvas.gold);
        // the tower stands on its tile
        assertEquals(4, TileMap.getTileType(4, 2));

        press(35);
        assertEquals(LevelData.fastFrameMillis, LevelData.frameMillis);
        press(35);
        assertEquals(LevelData.normalFrameMillis, LevelData.frameMillis);
        // The speed toggle ends on normalFrameMillis, which would slow every later wait.
        LevelData.frameMillis = 4;

        assertTrue(getBool("canUseItem"));
        press(42);
        assertFalse(getBool("canUseItem"));
        // the cooldown counts seconds up to the hero's time, then the skill is ready again
        set("cooldownCount", Integer.valueOf(LevelData.skillCooldowns[GameCanvas.selectedHero] - 1));
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getBool("canUseItem");
            }
        }, 10000));
        // 0 releases the waiting wave at once instead of after the countdown
        assertFalse(getBool("bonusUnlocked"));
        press(48);
        assertTrue(getBool("bonusUnlocked"));
        final int lives = getInt("lives");
        final int goldBefore = GameCanvas.gold;
        assertTrue("a monster reached the gate", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt("lives") < lives;
            }
        }, 60000));
        assertTrue("a killed monster paid its bounty", waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.gold > goldBefore;
            }
        }, 60000));

        assertTrue("the wave is gone", waitFor(new Condition() {
            public boolean holds() throws Exception {
                // The wave is gone only when every slot from batchStart through enemiesAlive,
                // inclusive, is null.
                for (int i = GameCanvas.batchStart; i <= GameCanvas.enemiesAlive; i++) {
                    if (GameCanvas.monsters[i] != null) {
                        return false;
                    }
                }
                return true;
            }
        }, 60000));
        assertTrue(getBool("canUseItem"));
        press(42);
        assertFalse(getBool("canUseItem"));
        assertFalse(getBool("sniperShotPending"));
    }

    /**
     * Towers keep their top-left pixel, and tile << 4 is tile × 16, so tile 4 is pixel 64. This
     * returns null when no tower stands there.
     */
    private static Tower towerAt(int tileX, int tileY) throws Exception {
        java.util.Vector towers = (java.util.Vector) get("towers");
        for (int i = 0; i < towers.size(); i++) {
            Tower t = (Tower) towers.elementAt(i);
            if (t.pixelX == tileX << 4 && t.pixelY == tileY << 4) {
                return t;
            }
        }
        return null;
    }

    /** Opens the tower panel on the tower at the tile, chooses a branch key if any, and confirms. */
    private static void upgrade(int tileX, int tileY, int branchKey) throws Exception {
        cursorTo(tileX, tileY);
        // the tower has dealt enough damage for its next grade
        towerAt(tileX, tileY).totalDamage = 100000;
        press(FIRE);
        assertTrue(getBool("towerPanelOpen"));
        // A branchKey of 0 means no branch key is pressed.
        if (branchKey != 0) {
            press(branchKey);
        }
        press(FIRE);
        frames(3);
    }

    // A tower is upgraded grade by grade for gold, on either branch, and sold for half
    // its price; a machine gun on branch B reaches grade 2 for free without hero 2's talent.
    @Test
    public void t08_towerUpgradeBothBranchesAndSell() throws Exception {
        toMainMenu();
        startStage(0);
        GameCanvas.gold = 50000;
        // t07 played hero 2, whose talent stays on
        GameCanvas.talentFlags[1] = 0;
        build(4, 6, 49);
        while (towerAt(4, 6).grade < 1) {
            upgrade(4, 6, 51);
        }
        // Gold is recorded here to show that the grade 2 step costs nothing.
        int free = GameCanvas.gold;
        upgrade(4, 6, 51);
        assertEquals(2, towerAt(4, 6).grade);
        assertFalse(towerAt(4, 6).isVariantA);
        assertEquals(free, GameCanvas.gold);

        build(4, 2, 51);
        build(8, 2, 51);
        Tower tower = towerAt(4, 2);
        int grade = tower.grade;
        int gold = GameCanvas.gold;
        upgrade(4, 2, 0);
        assertEquals(grade + 1, tower.grade);
        assertEquals(gold - tower.upgradeCost, GameCanvas.gold);
        while (towerAt(4, 2).grade < 2) {
            upgrade(4, 2, 0);
        }
        // from grade 2 the tower is rebuilt at grade 3 on the chosen branch
        upgrade(4, 2, 55 - 4);
        assertEquals(3, towerAt(4, 2).grade);
        assertFalse(towerAt(4, 2).isVariantA);
        while (towerAt(8, 2).grade < 2) {
            upgrade(8, 2, 0);
        }
        upgrade(8, 2, 49);
        assertEquals(3, towerAt(8, 2).grade);
        assertTrue(towerAt(8, 2).isVariantA);

        gold = GameCanvas.gold;
        int towers = ((java.util.Vector) get("towers")).size();
        cursorTo(4, 2);
        press(FIRE);
        // In the tower panel, 35 sells the tower.
        press(35);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return towerAt(4, 2) == null;
            }
        }, 5000);
        assertEquals(towers - 1, ((java.util.Vector) get("towers")).size());
        // The refund is half of buildCosts[1], the kind built with key 51, halved in integer
        // division.
        assertEquals(gold + LevelData.buildCosts[1] / 2, GameCanvas.gold);
        assertEquals(2, TileMap.getTileType(4, 2));
    }

    // The last wave cleared wins the stage with a grade and the play time and unlocks the
    // next stage; running out of lives loses it, and back returns to the menu.
    @Test
    public void t09_stageWinAndLose() throws Exception {
        toMainMenu();
        startStage(0);
        GameCanvas.gold = 50000;
        build(4, 2, 49);
        build(7, 2, 49);
        build(4, 6, 49);
        build(7, 6, 49);
        // play on from the last wave of the stage
        set("waveIndex", Integer.valueOf(((int[][]) get("stageWaves"))[1].length - 2));
        press(48);
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return levelPhase() == 3;
            }
        }, 60000));
        frames(3);
        int grade = getInt("grade");
        assertTrue(grade >= 1 && grade <= 5);
        // stage now names the next stage, which is unlocked; stage 1 keeps its grade
        assertEquals(2, GameCanvas.stage);
        // levelCleared is indexed by stage number, while stageRatings counts from 0.
        assertEquals(1, ((int[]) get("levelCleared"))[1]);
        assertEquals(grade, ((int[]) get("stageRatings"))[0]);
        int[] time = (int[]) get("playTime");
        assertTrue(time[0] + time[1] + time[2] > 0);
        // the grade follows the lives left: 13-14 give 3, 9-12 give 4, fewer give 5
        int lives = getInt("lives");
        int[][] grades = {{13, 3}, {9, 4}, {8, 5}};
        for (int i = 0; i < grades.length; i++) {
            set("lives", Integer.valueOf(grades[i][0]));
            frames(3);
            assertEquals(grades[i][1], getInt("grade"));
        }
        set("lives", Integer.valueOf(lives));
        press(FIRE);
        waitState(9, 10000);
        // The next stage's map is 20 tiles wide.
        assertEquals(20, TileMap.mapWidthTiles[0]);

        // the next stage is lost once the lives run out
        set("lives", Integer.valueOf(0));
        for (int i = 0; i < 40 && levelPhase() != 1; i++) {
            press(levelPhase() == 5 ? FIRE : 48);
        }
        // With no lives left, the wave this 0 starts leads to the loss, phase 4.
        press(48);
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return levelPhase() == 4;
            }
        }, 60000));
        press(RIGHT_SOFT);
        waitState(3, 3000);
    }

    /** The number of records in the game's record store. */
    private static int saved() throws Exception {
        // Opening with true creates "TD" if it is absent. Each open is matched by a close, since
        // the record store counts opens.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("TD", true);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }

    /** Opens the pause menu and chooses the given entry. */
    private static void pauseEntry(int entry) throws Exception {
        // Phase 2 is the pause menu. LEFT_SOFT is pressed only when the menu is not already shown,
        // as after help returns to play in it.
        if (levelPhase() != 2) {
            waitActive();
            press(LEFT_SOFT);
        }
        assertEquals(2, levelPhase());
        while (getInt("menuCursor") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    // The pause menu resumes, turns the sound off and on, saves, opens help and goes
    // back to the main menu.
    @Test
    public void t10_pauseMenu() throws Exception {
        toMainMenu();
        startStage(0);
        pauseEntry(0);
        assertEquals(1, levelPhase());
        assertFalse(getBool("inPauseMenu"));

        boolean sound = getBool("musicEnabled");
        pauseEntry(1);
        assertEquals(!sound, getBool("musicEnabled"));
        pauseEntry(1);
        assertEquals(sound, getBool("musicEnabled"));

        pauseEntry(2);
        assertTrue(saved() > 0);

        pauseEntry(4);
        assertEquals(7, state());
        press(RIGHT_SOFT);
        waitState(9, 3000);

        // Entry 3 leads to state 20, and FIRE there reaches the main menu.
        pauseEntry(3);
        assertEquals(20, state());
        press(FIRE);
        waitState(3, 3000);
    }

    // A game saved from the pause menu is read back by Continue, with the values the game
    // had, after the game state was cleared as at a restart; a boss saved while its three escorts
    // wait comes back with them still waiting.
    @Test
    public void t11_saveAndContinue() throws Exception {
        toMainMenu();
        startStage(0);
        GameCanvas.gold = 4321;
        build(4, 2, 49);
        // play on from the wave before the last, then call the last one: the boss
        set("waveIndex", Integer.valueOf(((int[][]) get("stageWaves"))[1].length - 3));
        press(48);
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                // The wave before the last is over once deadCount reaches batchTotal.
                return GameCanvas.deadCount == getInt("batchTotal");
            }
        }, 60000));
        press(48);
        for (int i = 0; i < 40 && levelPhase() != 1; i++) {
            frames(20);
        }
        // The boss of type 5 sits at batchStart, and its three escorts take the next three slots.
        assertEquals(5, GameCanvas.monsters[GameCanvas.batchStart].type);
        int gold = GameCanvas.gold;
        pauseEntry(2);
        // There is exactly one record even though t10 saved earlier, so a save replaces the one
        // before.
        assertEquals(1, saved());
        pauseEntry(3);
        press(FIRE);
        waitState(3, 3000);
        // Gold and stage are changed here, so Continue must restore them from the record.
        GameCanvas.gold = 3500;
        GameCanvas.stage = 0;

        menuEntry(1);
        assertEquals(18, state());
        press(FIRE);
        waitState(9, 5000);
        assertEquals(gold, GameCanvas.gold);
        assertEquals(1, GameCanvas.stage);
        assertNotNull(towerAt(4, 2));
        assertEquals(4, TileMap.getTileType(4, 2));
        assertEquals(5, GameCanvas.monsters[GameCanvas.batchStart].type);
        for (int i = 1; i < 4; i++) {
            assertFalse(GameCanvas.monsters[GameCanvas.batchStart + i].active);
        }
        pauseEntry(3);
        press(FIRE);
        waitState(3, 3000);
    }

    // The achievements screen scrolls its list, shows an entry and goes back.
    @Test
    public void t12_achievementsScreen() throws Exception {
        toMainMenu();
        menuEntry(5);
        assertEquals(17, state());
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        assertEquals(4, getInt("achievementCursor"));
        assertEquals(2, getInt("achievementScroll"));
        press(FIRE);
        assertTrue(getBool("achievementDetailShown"));
        press(RIGHT_SOFT);
        waitState(3, 3000);
    }

    // Help and about show their pages, scroll them and go back.
    @Test
    public void t13_helpAndAboutScroll() throws Exception {
        toMainMenu();
        menuEntry(6);
        assertEquals(7, state());
        frames(3);
        // the help text runs over several pages
        assertTrue(getInt("wrappedLineCount") > getInt("helpLineCount"));
        press(RIGHT);
        assertEquals(1, getInt("pageIndex"));
        press(LEFT);
        assertEquals(0, getInt("pageIndex"));
        press(RIGHT_SOFT);
        waitState(3, 3000);
        menuEntry(7);
        assertEquals(6, state());
        frames(3);
        assertTrue(getInt("wrappedLineCount") > 0);
        press(RIGHT);
        // The about text fits one page, so RIGHT leaves pageIndex at 0.
        assertEquals(0, getInt("pageIndex"));
        press(RIGHT_SOFT);
        waitState(3, 3000);
    }

    // An interruption pauses the game in state 19, and a key resumes where it was.
    @Test
    public void t14_interruptionAndResume() throws Exception {
        toMainMenu();
        startStage(0);
        // pauseApp is called directly, as the platform would on an interruption. pendingState
        // keeps 9 for the resume.
        CMidlet.instance.pauseApp();
        waitState(19, 3000);
        assertEquals(9, getInt("pendingState"));
        press(RIGHT_SOFT);
        waitState(9, 3000);
        // The resume lands in the pause menu, phase 2, and the next RIGHT_SOFT returns to play.
        assertEquals(2, levelPhase());
        press(RIGHT_SOFT);
        assertEquals(1, levelPhase());
    }

    // Quitting asks about more games; confirming clears trialMode, so the page is
    // requested, and the MIDlet ends.
    @Test
    public void t15_quitWithMoreGamesPrompt() throws Exception {
        toMainMenu();
        assertTrue(CMidlet.instance.trialMode);
        menuEntry(8);
        assertEquals(8, state());
        press(FIRE);
        assertEquals(51, state());
        // trialMode stays true through the prompt in state 51. Only confirming there clears it.
        assertTrue(CMidlet.instance.trialMode);
        press(FIRE);
        assertFalse(CMidlet.instance.trialMode);
    }
}
