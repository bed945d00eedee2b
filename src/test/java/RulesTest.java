/*
 * Calls the game's loaders, wave parser, tower, text, image and path code directly against a
 * started game, checking the rules the player-level tests depend on. The tests share the game's
 * static state, such as GameCanvas.gold, GameCanvas.monsters, GameCanvas.stage and the loaded tile
 * map. Several tests swap such a value and restore it in a finally block or right after use.
 * Private GameCanvas members are read, written and called through the harness's reflection
 * helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: the loaders, the wave parser, tower upgrades, the path and gates. */
public class RulesTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        // This must run before any test, because get, set and call act on CMidlet.gameScreen,
        // which stays null until the MIDlet is up.
        start();
    }

    @Test
    public void mapLoaderReadsShippedMapsAndRejectsMissingOnes() throws Exception {
        // For map1 the test expects 8 + 29 * 19 * 4 = 2212 bytes read, and -1 when the resource
        // cannot be found.
        TileMap map = new TileMap();
        // header of 8 bytes, then two layers of two bytes a cell
        assertEquals(8 + 29 * 19 * 4, map.loadMap("/map1.bin"));
        assertEquals(29, TileMap.mapWidthTiles[0]);
        assertEquals(19, TileMap.mapHeightTiles[0]);
        assertEquals(1, TileMap.getTileType(6, 0));
        assertEquals(2, TileMap.getTileType(0, 0));
        assertEquals(-1, map.loadMap("/map99.bin"));
    }

    @Test
    public void spriteLoaderReadsSequencesAndFailsOnMissingFile() throws Exception {
        SpriteData death = new SpriteData();
        death.load("/a/siwang.dat");
        // three death sequences and the three they loop on
        assertTrue(death.frameCounts.length >= 6);
        assertEquals(0, death.getFrame(5, 0));
        assertEquals(-1, death.getFrame(5, 1));
        // A sequence index equal to frameCounts.length is past the end and also gives -1.
        assertEquals(-1, death.getFrame(death.frameCounts.length, 0));
        // A missing file may fail with either IOException or NullPointerException, and both count
        // as a pass. A normal return reaches the AssertionError, which neither catch takes.
        try {
            new SpriteData().load("/a/none.dat");
            throw new AssertionError("a missing animation loaded");
        } catch (IOException e) {
        } catch (NullPointerException e) {
        }
        // ResourceCache reports a missing animation as null rather than throwing.
        assertNull(ResourceCache.loadAnimation("/a/none.dat"));
    }

    /**
     * waveIndex is set to wave - 1 and batchTotal to zero before parseWave runs, so the count
     * returned is the one parseWave built for that wave.
     */
    private static int parse(int stage, int wave) throws Exception {
        set("batchTotal", Integer.valueOf(0));
        set("waveIndex", Integer.valueOf(wave - 1));
        call("parseWave", new Class[] {int.class}, new Object[] {Integer.valueOf(stage)});
        return getInt("batchTotal");
    }

    @Test
    public void waveParserCountsMonstersAndSpecialSlots() throws Exception {
        // 166000: parameter 1, six of kind 1, six of kind 2
        assertEquals(12, parse(2, 2));
        // Slot 0 holds the wave's parameter, slots 1 and 2 the counts of the two kinds, and slot 5
        // stays 0 for a wave with no special kind.
        int[] parts = (int[]) get("batchParts");
        assertEquals(1, parts[0]);
        assertEquals(6, parts[1]);
        assertEquals(6, parts[2]);
        assertEquals(0, parts[5]);
        // 255001: ten monsters and special kind 1, which takes four slots with its escorts
        assertEquals(14, parse(3, 10));
        assertEquals(10, getInt("idleTicks"));
        // 266662: twenty-four monsters and special kind 2 in one slot
        assertEquals(25, parse(6, 32));
        set("waveIndex", Integer.valueOf(1));
    }

    @Test
    public void towerUpgradeNeedsMoreDamageAndGoldThanItsGradeAsks() throws Exception {
        Tower tower = new Tower(2, 4, 4, 1, true);
        int gold = GameCanvas.gold;
        try {
            GameCanvas.gold = 100000;
            // The damage must exceed the threshold, not just meet it: 1250 fails and 1251 passes
            // while gold is ample.
            tower.totalDamage = 1250;
            assertFalse(tower.tryUpgrade());
            assertEquals(1250, tower.threshold);
            assertEquals(600, tower.upgradeCost);
            tower.totalDamage = 1251;
            assertTrue(tower.tryUpgrade());
            // After the first upgrade, 600 gold is not enough for the next one.
            GameCanvas.gold = 600;
            assertFalse(tower.tryUpgrade());

        } finally {
            // gold is static and shared with later tests, so it is put back even when an assertion
            // fails.
            GameCanvas.gold = gold;
        }
    }

    @Test
    public void towerDamageChangesForEachTargetAlone() throws Exception {
        Monster[] monsters = GameCanvas.monsters;
        try {
            // type 3 takes double damage, type 1 the tower's own
            GameCanvas.monsters = new Monster[] {new Monster(3, 1), new Monster(1, 1)};
            Tower tower = new Tower(1, 4, 4, 1, true);
            // targets hold indexes into GameCanvas.monsters, so one attack hits both monsters.
            tower.targets[0] = 0;
            tower.targets[1] = 1;
            tower.attack();
            int damage = GameCanvas.monsters[1].damage;
            assertEquals(2 * damage, GameCanvas.monsters[0].damage);
            assertEquals(LevelData.towerDamageTable[tower.grade], damage);
            // The tower counts its base damage, not the doubled amount dealt to type 3.
            assertEquals(damage, tower.totalDamage);
        } finally {
            GameCanvas.monsters = monsters;
        }
    }

    @Test
    public void textWrapsAtItsWidthAndKeepsAWiderCharacterAlone() throws Exception {
        // A width of "ab " leaves no room for "cd" on the first line.
        String[] lines = GraphicsUtil.wrapText("ab cd", GameCanvas.font.stringWidth("ab "), 0);
        assertEquals(2, lines.length);
        assertEquals("cd", lines[1]);
        // A width of 1 fits no character, yet each one still gets a line of its own.
        lines = GraphicsUtil.wrapText("ab", 1, 0);
        assertEquals(2, lines.length);
        assertEquals("a", lines[0]);
        assertEquals("b", lines[1]);
    }

    @Test
    public void imageRegionIsDrawnFromItsRowTransformedAtItsAnchor() throws Exception {
        // red green / blue yellow; the bottom row mirrored, its top right corner at x 3
        Image source = Image.createRGBImage(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00}, 2, 2, false);
        Image target = Image.createImage(4, 1);
        // The mirrored bottom row reads yellow then blue. Two pixels wide and ending at x 3, it
        // covers target pixels 1 and 2.
        ImageTransform.drawTransformed(target.getGraphics(), source, 0, 1, 2, 1, 2, 3, 0, Graphics.TOP | Graphics.RIGHT);
        int[] row = new int[4];
        target.getRGB(row, 0, 4, 0, 0, 4, 1);
        // Only the colour bytes are compared, with alpha masked off.
        assertEquals(0xFFFF00, row[1] & 0xFFFFFF);
        assertEquals(0x0000FF, row[2] & 0xFFFFFF);
    }

    @Test
    public void monstersWalkOnlyThePathAndDieAtTheGate() throws Exception {
        // canWalk reads the loaded tiles, so map1 is loaded first. Column 29 lies one past the
        // width of 29.
        new TileMap().loadMap("/map1.bin");
        assertTrue(Monster.canWalk(6, 5));
        assertTrue(Monster.canWalk(20, 15));
        assertFalse(Monster.canWalk(4, 5));
        assertFalse(Monster.canWalk(-1, 0));
        assertFalse(Monster.canWalk(29, 15));

        int stage = GameCanvas.stage;
        // initGates reads the stage, so stage is set to 1 for the call and restored right after
        // it.
        GameCanvas.stage = 1;
        call("initGates", new Class[0], new Object[0]);
        GameCanvas.stage = stage;
        Monster atGate = new Monster(1, 1, 1, 25, 7);
        Monster onTheWay = new Monster(1, 1, 1, 20, 15);
        int hp = onTheWay.maxHp;
        call("checkGateHit", new Class[] {Monster.class}, new Object[] {atGate});
        call("checkGateHit", new Class[] {Monster.class}, new Object[] {onTheWay});
        // The monster at the gate loses its maxHp and is marked as having reached the goal; the
        // one on the way is left as it was.
        assertEquals(0, atGate.maxHp);
        assertEquals(1, atGate.reachedGoal);
        assertEquals(hp, onTheWay.maxHp);
        assertEquals(0, onTheWay.reachedGoal);
    }
}
