/*
 * Checks the map and text data the game loads, the title and the start of a new game, and walking
 * the village, the world map and its places, along with the tile scripts that run on the way.
 * Tests move the player with Host.press, which holds a key for a number of frames at eight frames
 * to a tile, or by setting the tile and running a script such as H1038 L0 directly. Randomness is
 * fixed by replacing GameWorld.random with a seeded Random or with rolls, so wandering people and
 * placed battles repeat. A tile packed in one int is y << 8 | x, as in the H and Z script values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Issue 3: the data files, the title, a new game and walking the world. */
public class WorldTest {
    /**
     * Negative codes for the arrows, fire and soft keys as the canvas receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    /**
     * MIDP number-key codes; 4, 6 and 8 walk left, right and down, 2 moves the map cursor up, and
     * 1 toggles the map view.
     */
    static final int KEY1 = 49, KEY2 = 50, KEY4 = 52, KEY6 = 54, KEY8 = 56;
    /**
     * Bit of a mapData cell that is set where a unit may stand; walls and locked gates have it
     * clear.
     */
    static final int OPEN = 0x800000;

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Every nextInt() gives v, so GameWorld.randRange(n) gives v % n + 1. */
    static Random rolls(final int v) {
        // Only nextInt() is overridden; methods such as nextInt(int) still draw from the normal
        // generator.
        return new Random() {
            public int nextInt() {
                return v;
            }
        };
    }

    /** A new game from a fresh start (left soft key on the title), opening page closed: map 1 at (18, 4). */
    static void newGame() {
        Host.restart(false);
        // A seeded generator keeps whatever the new game rolls the same from run to run.
        GameWorld.random = new Random(1);
        Host.press(SOFT_L, 1);
        // SOFT_R closes the opening scene.
        Host.press(SOFT_R, 1);
    }

    /** Through map 1's door at (19, 7) onto the world map, where no battle is placed. */
    static void throughTheDoor() {
        // (18,7) is beside the door, so a one-frame RIGHT is enough to run its script.
        GameCanvas.setTilePosition(18, 7);
        // A high roll keeps the world map from placing a battle; rolls(0) places one.
        GameWorld.random = rolls(9);
        Host.press(RIGHT, 1);
    }

    static void assertTile(int x, int y) {
        assertEquals("tile x", x, GameCanvas.tileX);
        assertEquals("tile y", y, GameCanvas.tileY);
    }

    /** Pixels in the box that are neither a floor nor a place tile of the world map. */
    static int textPixels(int x0, int y0, int x1, int y1) {
        // Pixels come row by row, 176 to a row; the top byte is masked off before colours are
        // compared.
        int[] px = Host.screenshotPixels();
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = px[y * 176 + x] & 0xFFFFFF;
                if (c != 0x5AAA50 && c != 0x8C5A28) n++;
            }
        }
        return n;
    }

    // ---- the jobs ----

    @Test
    public void titleListsItsEntriesAndSkipsContinueUntilASaveExists() {
        Host.restart(false);
        assertEquals(8, GameWorld.screenMode);
        assertArrayEquals(new String[] {"New game", "Continue", "Options", "Help", "About", "More", "Exit"},
                GameWorld.optionLabels);
        Host.press(DOWN, 1);
        assertEquals("Continue is passed over", 2, GameWorld.menuCursor);
        Host.press(UP, 1);
        assertEquals(0, GameWorld.menuCursor);
        Host.press(UP, 1);
        assertEquals("wraps to Exit", 6, GameWorld.menuCursor);
        Host.press(DOWN, 1);
        assertEquals("wraps to New game", 0, GameWorld.menuCursor);

        // saveGame writes K2N, and restart(true) keeps the store, so start-up finds a save.
        RPGGame.saveGame();
        Host.restart(true);
        assertTrue(GameWorld.saveExists);
        Host.press(DOWN, 1);
        assertEquals("Continue is offered once a save exists", 1, GameWorld.menuCursor);
    }

    @Test
    public void newGameShowsTheOpeningSceneThenMap1WithTheStatusBar() {
        Host.restart(false);
        // FIRE on New game opens the opening scene, mode 6.
        Host.press(FIRE, 1);
        assertEquals(6, GameWorld.screenMode);
        assertEquals("You wake up in the village.", GameWorld.pageLines[0]);
        Host.press(SOFT_R, 1);
        assertEquals(1, GameWorld.mapType);
        assertEquals("map 1's script does not open the scene again", 0, GameWorld.screenMode);
        assertTile(18, 4);
        Host.frame();
        // Row 205, column 100 of the screenshot lies in the status bar.
        assertEquals(0x203FD0, Host.screenshotPixels()[205 * 176 + 100] & 0xFFFFFF);
    }

    @Test
    public void walkingTakesEightFramesATileStopsAtWallsAndRunsDoorScripts() {
        newGame();
        // Seven frames of DOWN finish no step; the eighth completes the move to (18,5).
        Host.press(DOWN, 7);
        assertTile(18, 4);
        Host.press(DOWN, 1);
        assertTile(18, 5);
        // KEY4 walks left like LEFT: seven tiles in 56 frames, to (11,5).
        Host.press(KEY4, 8 * 7);
        assertTile(11, 5);
        Host.press(KEY4, 16);
        assertTile(11, 5); // the wall at (10, 5)
        // KEY6 and KEY8 walk back seven tiles and down two, to (18,7) beside the door.
        Host.press(KEY6, 8 * 7);
        Host.press(KEY8, 8 * 2);
        assertTile(18, 7);
        Host.press(RIGHT, 1); // the door at (19, 7): "H1038 L0"
        assertEquals(0, GameWorld.mapType);
        // H1038 is 4 << 8 | 14, tile (14,4), and L0 loads the world map.
        assertTile(14, 4);
    }

    @Test
    public void travellingTheWorldCrossesEdgesAndEntersPlaces() {
        newGame();
        throughTheDoor();
        assertEquals(1, GameWorld.worldX);
        assertEquals(7, GameWorld.worldY);
        // Eight frames reach (15,4), the east edge, and one more frame on the edge moves one world
        // cell east and puts the player at x 1.
        Host.press(RIGHT, 8);
        Host.frame();
        assertTile(1, 4);
        assertEquals(2, GameWorld.worldX);
        assertEquals(7, GameWorld.worldY);
        Host.press(DOWN, 8 * 4);
        Host.press(RIGHT, 8); // the place tag "L8" at (2, 8): map 8, where the step goes on
        assertEquals(8, GameWorld.mapType);
        assertTile(2, 8);
        // H2064 is 8 << 8 | 16, so the player stands at (16,8) on map 9, next to its door at
        // (17,8).
        GameWorld.runScript("H2064 L9");
        Host.press(RIGHT, 1); // map 9's door "H1538 L10"
        for (int i = 0; i < 8; i++) Host.frame();
        assertEquals(10, GameWorld.mapType);
        // 1538 is 6 << 8 | 2, tile (2,6).
        assertTile(2, 6);
        assertEquals("drawn where it stands", 32, GameCanvas.pixelX);
    }

    @Test
    public void mapViewShowsPlacesAndMovesACursorOnTheWorldMapOnly() {
        newGame();
        Host.press(KEY1, 1);
        assertFalse("no map view off the world map", GameWorld.cursorMode);
        throughTheDoor();
        Host.frame();
        // While the map view is open the view is one tile row taller, and it goes back to rows
        // when the view closes.
        int rows = GameWorld.viewTilesY;
        // Before the view opens, this box shows only floor and place colours.
        assertEquals(0, textPixels(64, 96, 112, 110));
        Host.press(KEY1, 1);
        assertTrue(GameWorld.cursorMode);
        assertEquals(1, GameWorld.cursorX);
        assertEquals(7, GameWorld.cursorY);
        assertEquals(rows + 1, GameWorld.viewTilesY);
        Host.frame();
        assertTrue("the label of place 2 over (5, 6)", textPixels(64, 96, 112, 110) > 20);
        // RIGHT moves the cursor east and KEY2 moves it north, to (2,6), while the player stays
        // put.
        Host.press(RIGHT, 1);
        Host.press(KEY2, 1);
        assertEquals(2, GameWorld.cursorX);
        assertEquals(6, GameWorld.cursorY);
        // KEY1, FIRE and SOFT_R each close the view; the view is reopened before any key that
        // finds it closed.
        for (int key : new int[] {KEY1, FIRE, SOFT_R}) {
            if (!GameWorld.cursorMode) Host.press(KEY1, 1);
            Host.press(key, 1);
            assertFalse("closed by " + key, GameWorld.cursorMode);
            assertEquals(rows, GameWorld.viewTilesY);
        }
        assertTile(14, 4);
    }

    @Test
    public void walkingIntoPeopleRunsTheirScripts() {
        newGame();
        // Units 0 to 2 of map 1, in load order.
        BattleUnit elder = GameWorld.monsters[0], smith = GameWorld.monsters[1], villager = GameWorld.monsters[2];
        // (7,3) is east of the elder at (6,3), so a LEFT bumps him and runs his script instead of
        // moving.
        GameCanvas.setTilePosition(7, 3);
        Host.press(LEFT, 1); // "J1|S6 J1|X1 J1|O2 ..."
        assertTile(7, 3);
        assertEquals(5, GameWorld.screenMode);
        assertTrue(GameWorld.pageLines[0].startsWith("Elder: go to the ruins"));
        // O2 sets stage 3 * 2 - 1 = 5.
        assertEquals(5, GameCanvas.stage);
        assertEquals("X1 marks the smith", 1, smith.markerState);
        Host.press(SOFT_R, 1);
        assertEquals(0, GameWorld.screenMode);
        Host.press(LEFT, 1);
        // At stage 5 J1 no longer holds, so a second bump shows nothing.
        assertEquals("J1 no longer holds", 0, GameWorld.screenMode);

        GameCanvas.setTilePosition(4, 8);
        Host.press(DOWN, 1); // "W26|S5 !W26|S4 !W26|UU26 U1"
        assertEquals("The smith gives you a spear.", GameWorld.pageLines[0]);
        // Without weapon 26, S4 shows, UU26 puts the spear in inventory slot 1, and U1 clears the
        // smith's marker.
        assertEquals(2, GameCanvas.inventoryCount);
        assertEquals(26, GameCanvas.inventory[1]);
        assertEquals(0, smith.markerState);
        Host.press(SOFT_R, 1);
        // With 26 held, W26 holds and S5 shows, adding nothing.
        Host.press(DOWN, 1);
        assertEquals("The smith has nothing more.", GameWorld.pageLines[0]);
        assertEquals(2, GameCanvas.inventoryCount);
        Host.press(SOFT_R, 1);

        GameCanvas.setTilePosition(villager.tileX - 1, villager.tileY);
        Host.press(RIGHT, 1); // "S3": fourteen lines
        assertEquals(5, GameWorld.screenMode);
        assertEquals(14, GameWorld.listLength);
        // Twenty DOWNs stop at an offset that keeps the last of the fourteen lines on screen.
        for (int i = 0; i < 20; i++) Host.press(DOWN, 1);
        int top = GameWorld.scrollOffset;
        assertTrue(top > 0 && top < 14 && top + GameWorld.visibleRows >= 14);
        Host.press(SOFT_R, 1);
        assertEquals(0, GameWorld.screenMode);
        // The elder has no wander targets, so he is still at x 6.
        assertEquals(6, elder.tileX);
    }

    // ---- the rules they rest on ----

    @Test
    public void aNewDirectionOnlyTurnsThePlayerInABattle() {
        newGame();
        // Eight frames of LEFT walk one tile, from (18,4) to (17,4).
        Host.press(LEFT, 8);
        assertTile(17, 4); // outside a battle the first press walks
        Host.press(SOFT_R, 1); // next to people: a battle
        assertTrue(GameWorld.levelActive);
        // In the battle, a one-frame UP in a new direction only turns the player: no tile change
        // and no move point spent.
        Host.press(UP, 1);
        assertTile(17, 4);
        assertEquals(8, GameCanvas.screenState); // faces up
        assertEquals(9, GameCanvas.movePoints);
        // Eight frames of UP then step to (17,3), spending one of the nine points.
        Host.press(UP, 8);
        assertTile(17, 3);
        assertEquals(8, GameCanvas.movePoints);
    }

    @Test
    public void worldEdgesMoveOneWorldStepRunTheirScriptAndMayPlaceABattle() {
        newGame();
        throughTheDoor();
        int[][] rows = { // tile x, y, world x, y -> tile x, y, world x, y, map
            {15, 5, 4, 7, 1, 5, 4, 7, 3}, // east: Z1796|L3
            {5, 13, 1, 8, 5, 1, 1, 8, 5}, // south: Z2049|L5
            {0, 5, 2, 7, 14, 5, 2, 7, 6}, // west: Z1794|L6
            {5, 0, 1, 6, 5, 12, 1, 6, 4}, // north: Z1537|L4
            {15, 5, 5, 5, 1, 5, 6, 5, 0}, // no Z matches world (5, 5)
            {15, 5, 15, 7, 15, 5, 15, 7, 0}, // the world's ends
            {5, 13, 2, 13, 5, 13, 2, 13, 0},
            {0, 5, 0, 7, 0, 5, 0, 7, 0},
            {5, 0, 1, 0, 5, 0, 1, 0, 0}};
        for (int[] r : rows) {
            String row = Arrays.toString(r);
            // Each row starts from the world map: after a row that entered a place, H1285 L0
            // returns to it at (5,5).
            if (GameWorld.mapType != 0) {
                GameWorld.runScript("H1285 L0");
            }
            // The world cell and tile are set, and one frame then lets the edge rule act.
            GameWorld.worldX = r[2];
            GameWorld.worldY = r[3];
            GameCanvas.setTilePosition(r[0], r[1]);
            Host.frame();
            assertEquals(row, r[4], GameCanvas.tileX);
            assertEquals(row, r[5], GameCanvas.tileY);
            assertEquals(row, r[6], GameWorld.worldX);
            assertEquals(row, r[7], GameWorld.worldY);
            assertEquals(row, r[8], GameWorld.mapType);
            // monsters must be null on the rows that stay on the world map; other rows pass null
            // to assertNull.
            assertNull(row, r[8] == 0 ? GameWorld.monsters : null);
            assertFalse(row, GameWorld.levelActive);
        }
        GameWorld.random = rolls(0); // low rolls: a unit is placed
        GameWorld.worldX = 5;
        GameCanvas.setTilePosition(15, 5);
        Host.frame();
        assertTrue(GameWorld.levelActive);
        assertEquals(1, GameWorld.monsters.length);
        // The placed unit stands at (9,5), on the row where the player entered.
        assertEquals(9, GameWorld.monsters[0].tileX);
        assertEquals(5, GameWorld.monsters[0].tileY);
    }

    @Test
    public void scriptsRunTokenByTokenWithOneScenePerScript() {
        newGame();
        // Only the first scene of a script shows: S4's text stays and S5 is skipped. sceneShown is
        // cleared when the script ends, so a later S5 shows.
        GameWorld.runScript("S4 S5");
        assertEquals("The smith gives you a spear.", GameWorld.pageLines[0]);
        assertFalse(GameWorld.sceneShown);
        GameWorld.runScript("S5");
        assertEquals("The smith has nothing more.", GameWorld.pageLines[0]);
        int xp = GameCanvas.experience;
        // O3 sets stage 3 * 3 - 1 = 8, so J3 then holds and grants E7. H1029 is 4 << 8 | 5, tile
        // (5,4), and X9 and G9 leave the checked values alone.
        GameWorld.runScript("O3 J3|E7 H1029 X9 G9");
        assertEquals(8, GameCanvas.stage);
        assertEquals(xp + 7, GameCanvas.experience);
        assertTile(5, 4);
        // A null script does nothing.
        GameWorld.runScript(null);
        assertTile(5, 4);
    }

    @Test
    public void stageConditionsCompareWithThreeStepsPerStage() {
        newGame();
        // Each condition guards the token after its bar. The E values are powers of two, so the
        // sum shows which conditions held: at stage 4 only !T2 and !J2, at stage 5 T2 and J2, and
        // at stage 6 C2, T2 and !J2.
        String script = "C2|E1 T2|E2 !T2|E4 J2|E8 !J2|E16";
        int[][] rows = {{4, 4 + 16}, {5, 2 + 8}, {6, 1 + 2 + 16}}; // stage -> experience gained
        for (int[] r : rows) {
            GameCanvas.stage = r[0];
            int xp = GameCanvas.experience;
            GameWorld.runScript(script);
            assertEquals("stage " + r[0], r[1], GameCanvas.experience - xp);
        }
        // O4 sets stage 3 * 4 - 1 = 11, just as O3 gave 8.
        GameWorld.runScript("O4");
        assertEquals(11, GameCanvas.stage);
        GameCanvas.stage = 6;
        GameWorld.levelActive = true; // in a battle C and J wait, and T waits off the world map
        int xp = GameCanvas.experience;
        GameWorld.runScript(script);
        assertEquals(0, GameCanvas.experience - xp);
        GameWorld.mapType = 0;
        GameWorld.runScript(script);
        // On the world map during a battle only T2 holds, granting 2.
        assertEquals(2, GameCanvas.experience - xp);
        GameWorld.levelActive = false;
    }

    @Test
    public void gatesOpenWithTheirItemAndScriptsWakeOrHidePeople() {
        newGame();
        GameWorld.runScript("H1799 L3"); // west of map 3's gate at (8, 7)
        Host.press(RIGHT, 8); // "W27|Y1 !W27|Y0 !W27|S15"
        assertTile(7, 7);
        assertEquals(0, GameWorld.mapData[8][7] & OPEN);
        assertEquals("The gate is locked.", GameWorld.pageLines[0]);
        Host.press(SOFT_R, 1);
        // UU27 gives item 27, so the next bump opens the gate and sixteen frames walk through it
        // to (9,7).
        GameWorld.runScript("UU27");
        Host.press(RIGHT, 8 * 2);
        assertTile(9, 7);

        GameWorld.runScript("H1289 L5"); // below the trader at (9, 4); the ghost at (9, 10) starts hidden
        BattleUnit ghost = GameWorld.monsters[1];
        // Phase 100 keeps the ghost hidden; G1 sets it to 0 and F1 sets it back to 100.
        assertEquals(100, ghost.phase);
        Host.press(UP, 1); // "!W27|S18 !W27|UU27 G1": the axe is had already, G1 still runs
        assertEquals(0, GameWorld.screenMode);
        assertEquals(2, GameCanvas.inventoryCount);
        assertEquals(0, ghost.phase);
        GameCanvas.setTilePosition(9, 9);
        Host.press(DOWN, 1); // "S19 F1"
        assertEquals("A ghost fades.", GameWorld.pageLines[0]);
        assertEquals(100, ghost.phase);
        Host.press(SOFT_R, 1);
        Host.press(DOWN, 8);
        // Hidden again, the ghost does not block (9,10).
        assertTile(9, 10);
    }

    @Test
    public void peopleOutsideABattleWanderOnlyBetweenTheirTargets() {
        newGame();
        GameWorld.random = new Random(5);
        BattleUnit villager = GameWorld.monsters[2];
        // The villager's home cell, (14,10), packed as y << 8 | x.
        int home = 10 << 8 | 14;
        boolean moved = false;
        for (int i = 0; i < 600; i++) {
            Host.frame();
            int at = villager.tileY << 8 | villager.tileX;
            moved |= at != home;
            assertTrue((GameWorld.mapData[villager.tileX][villager.tileY] & OPEN) != 0);
            if (villager.phase == 0 && at != home) {
                // The targets (14,8), (12,10), (16,10) and (14,12), sorted for binarySearch;
                // whenever the villager rests away from home it is on one of them.
                assertTrue("rests at " + at, Arrays.binarySearch(new int[] {2062, 2572, 2576, 3086}, at) >= 0);
            }
        }
        assertTrue(moved);
        assertEquals(6, GameWorld.monsters[0].tileX); // no targets: the elder stays
        assertEquals(3, GameWorld.monsters[0].tileY);
    }

    @Test
    public void findFreeTileFindsTheFirstClosedCellStrictlyBetween() {
        newGame(); // map 1: wall at x 10, y 3..5; the elder at (6, 3)
        // The arguments are two ends, the fixed row or column, true for a row, and whether
        // unit-closed cells count. The result is the first closed cell strictly between the ends,
        // or -1.
        assertEquals(10, GameWorld.findFreeTile(8, 12, 4, true, false));
        assertEquals(10, GameWorld.findFreeTile(12, 8, 4, true, false));
        // 9 and 10 leave no cell strictly between them.
        assertEquals(-1, GameWorld.findFreeTile(9, 10, 4, true, false));
        assertEquals(-1, GameWorld.findFreeTile(2, 9, 6, true, false));
        // Column 10 from y 1 to 8 meets the wall first at y 3.
        assertEquals(3, GameWorld.findFreeTile(1, 8, 10, false, false));
        GameWorld.mapData[6][3] &= ~OPEN; // as a battle closes a unit's cell
        assertEquals(-1, GameWorld.findFreeTile(4, 8, 3, true, false));
        // The elder's closed cell at x 6 counts only when the last argument is true.
        assertEquals(6, GameWorld.findFreeTile(4, 8, 3, true, true));
        assertEquals(3, GameWorld.findFreeTile(0, 5, 6, false, true));
    }

    @Test
    public void mapFilesHoldEveryMapOfMakeData() {
        Host.restart(false);
        GameWorld.random = rolls(9);
        int[][] maps = { // width, height, tags, units (tools/make_data.py)
            {16, 14, 9, 0}, {20, 14, 1, 3}, {16, 14, 2, 2}, {16, 15, 2, 1}, {16, 15, 1, 2}, {16, 14, 1, 2},
            {16, 14, 1, 1}, {16, 16, 1, 2}, {16, 14, 1, 2}, {18, 14, 2, 2}, {16, 14, 2, 1}, {16, 19, 1, 2}};
        for (int id = 0; id < maps.length; id++) {
            GameCanvas.setTilePosition(1, 1);
            // Each map is loaded with the player at (1,1), a floor cell of value 0xC00000 on every
            // map.
            GameWorld.loadMap(id, false);
            int w = maps[id][0], h = maps[id][1];
            assertEquals(id, GameWorld.mapType);
            assertEquals("map " + id, w, GameWorld.mapWidth);
            assertEquals("map " + id, h, GameWorld.mapHeight);
            assertEquals("map " + id, maps[id][2], GameWorld.tileTags.length);
            assertEquals("map " + id, maps[id][3], GameWorld.monsters == null ? 0 : GameWorld.monsters.length);
            assertEquals("map " + id, 0xC00000, GameWorld.mapData[1][1]);
            // the last cell read: a wall on every map but the borderless world
            assertEquals("map " + id, id == 0 ? 0xC00000 : 0x400001, GameWorld.mapData[w - 1][h - 1]);
            GameWorld.pendingScript = null;
            // Only maps 1 and 2 have a start script; the others leave pendingScript null.
            GameWorld.loadScript(id);
            assertEquals("map " + id, id == 1 ? "!T1|S2 !T1|O1" : id == 2 ? "J1|S13 C3|S13" : null,
                    GameWorld.pendingScript);
        }
        GameWorld.loadMap(9, false);
        assertEquals("H1538 L10", GameWorld.tileTags[1]);
        // Bits 25 to 28 of a cell hold its tag number counted from 1: map 9's door cell (17,8)
        // holds 2, whose script is tileTags[1].
        assertEquals(2, GameWorld.mapData[17][8] >> 25 & 0xF);
        GameWorld.loadMap(1, false);
        // The wall at (10,4) has OPEN clear.
        assertEquals(0, GameWorld.mapData[10][4] & OPEN);
        BattleUnit villager = GameWorld.monsters[2];
        assertEquals("S3", villager.deathMessage);
        // The targets as loaded, in file order; the wander test sorts them for its search.
        assertArrayEquals(new int[] {2572, 2576, 3086, 2062}, villager.wanderTargets);
        assertEquals(14, villager.tileX);
        assertEquals(10, villager.tileY);
    }

    @Test
    public void dialogTextsBreakAtPercentSignsAndFitTheScreen() {
        Host.restart(false);
        // Dialog 3 is the villager's fourteen-line text.
        String[] lines = GameWorld.loadDialogLines(3, null);
        assertEquals(14, lines.length);
        assertEquals("Line two.", lines[1]);
        assertEquals("The end.", lines[13]);
        // The argument "5" is put into the text of dialog 53.
        assertArrayEquals(new String[] {"Well done.", "XP5"}, GameWorld.loadDialogLines(53, new String[] {"5"}));
        // Dialog 77 has no lines.
        assertEquals(0, GameWorld.loadDialogLines(77, null).length);
        StringBuilder all = new StringBuilder();
        String[] wrapped = GameWorld.loadDialogLines(6, null);
        for (String line : wrapped) {
            // Lines are broken to fit screenWidth - 8 pixels. Joined back without separators they
            // give the whole sentence, so no character is lost.
            assertTrue(line, GameWorld.font.getTextWidth(line) <= GameWorld.screenWidth - 8);
            all.append(line);
        }
        assertTrue(wrapped.length > 1);
        assertEquals("Elder: go to the ruins west of here.", all.toString());
    }
}
