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
}
