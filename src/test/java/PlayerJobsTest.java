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

    // Job 1: logo, the sound question, the transition, then the main menu, with the music playing.
    @Test
    public void t01_startShowsLogoAsksForSoundAndReachesMenu() throws Exception {
        start();
        assertEquals(21, state());
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getBool("fadeOutRunning");
            }
        }, 20000);
        press(FIRE);
        assertTrue(getBool("aboutShown"));
        waitState(3, 30000);
        Player music = playing();
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
    }

    // Job 2: every main-menu entry opens its screen and comes back.
    @Test
    public void t02_mainMenuEntriesOpenAndReturn() throws Exception {
        toMainMenu();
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

    // Job 3: the settings entry turns the sound off and on again.
    @Test
    public void t03_soundToggleStopsAndStartsMusic() throws Exception {
        toMainMenu();
        boolean on = getBool("aboutShown");
        menuEntry(4);
        assertEquals(!on, getBool("aboutShown"));
        menuEntry(4);
        assertEquals(on, getBool("aboutShown"));
        if (!getBool("aboutShown")) {
            menuEntry(4);
        }
        Player music = playing();
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
    }

    private static int step() {
        for (int i = 0; i < GameCanvas.unlockFlags.length; i++) {
            if (GameCanvas.unlockFlags[i] == 0) {
                return i;
            }
        }
        return GameCanvas.unlockFlags.length;
    }

    // Job 4: the tutorial runs through all its steps, then opens the stage grid with autoMode off.
    @Test
    public void t04_tutorialRunsToItsEnd() throws Exception {
        toMainMenu();
        GameCanvas.autoMode = true;
        menuEntry(0);
        waitState(14, 5000);
        long end = System.currentTimeMillis() + 120000;
        while (state() == 14 && System.currentTimeMillis() < end) {
            int s = step();
            if (s == 3) {
                // move onto free ground beside the path and start a tower there
                cursorTo(4, 9);
                press(FIRE);
            } else if (s == 16) {
                // build two more towers beside the path
                build(7, GameCanvas.enemyCount == 1 ? 9 : 6, 49);
            } else if (s == 25) {
                press(42);
            } else if (s == 28) {
                press(48);
            } else if (s == 31) {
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
        assertFalse(GameCanvas.autoMode);
        LevelData.timeLimit = 4;
    }

    // Job 5: stage grid, hero choice, loading, briefing pages, intro slide, then play on map 1.
    @Test
    public void t05_newCampaignReachesPlay() throws Exception {
        toMainMenu();
        startStage(0);
        assertEquals(9, state());
        assertEquals(1, GameCanvas.stage);
        assertEquals(29, TileMap.mapWidthTiles[0]);
        assertEquals(1, cost());
    }

    // Job 6: survival mode loads its stages and plays.
    @Test
    public void t06_survivalStageLoadsAndPlays() throws Exception {
        toMainMenu();
        startStage(2);
        assertEquals(15, GameCanvas.stage);
        press(48);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.enemiesAlive > 0;
            }
        }, 5000);
        final Monster first = GameCanvas.monsters[0];
        final int y = first.worldY;
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return first.worldY > y;
            }
        }, 5000));
    }

    // Job 7: cursor, building with gold, a wave called early with 0, a monster that reaches the
    // gate costs a life and a killed one pays its bounty, # speed, * hero skill and its cooldown.
    @Test
    public void t07_play() throws Exception {
        toMainMenu();
        startStage(0);
        int gold = GameCanvas.gold;
        int built = GameCanvas.enemyCount;
        build(4, 2, 49);
        assertEquals(built + 1, GameCanvas.enemyCount);
        assertEquals(gold - LevelData.bossHealth[0], GameCanvas.gold);
        // the tower stands on its tile
        assertEquals(4, TileMap.getTileType(4, 2));

        press(35);
        assertEquals(LevelData.startGold, LevelData.timeLimit);
        press(35);
        assertEquals(LevelData.spawnInterval, LevelData.timeLimit);
        LevelData.timeLimit = 4;

        assertTrue(getBool("canUseItem"));
        press(42);
        assertFalse(getBool("canUseItem"));
        // the cooldown counts seconds up to the hero's time, then the skill is ready again
        set("cooldownCount", Integer.valueOf(LevelData.upgradeCosts[GameCanvas.selectedSlot] - 1));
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

    }
}
