/*
 * Drives the game through Host, which restarts or launches the MIDlet, presses keys and steps
 * frames, and then checks the static state the game keeps in GameWorld, GameCanvas, RPGGame and
 * SoundPlayer. Small helpers turn a key code into a one-frame press, open the in-game menu at an
 * entry, record the cursor after each press, and count the records in a store. The first group of
 * tests walks whole jobs: menus, save and load, options, title pages, cheats, sound and phone
 * events. The second group pins the rules beneath them, such as which menu entries are skipped,
 * the save record's byte layout and which cheat input is accepted. Each test starts with
 * Host.restart, directly or through newGame, because that static state outlives a test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;

/** Menus, saving, options, title entries, cheats, sound and phone events. */
public class MenuTest {
    /**
     * Arrow, fire and soft-key codes as the canvas receives them here; STAR and POUND are the MIDP
     * key codes for * and #, which on the map open the weapon and phase pages.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, STAR = 42, POUND = 35;
    /**
     * Key codes typed on the title to toggle GameCanvas.cheatEnabled: the whole sequence must
     * arrive in order, a second entry turns the cheat off again, and the sequence with an extra
     * key inside it does nothing.
     */
    static final int[] CHEAT = { 52, 54, 54, 54, 55, 56, 50 };

    @After
    public void tearDown() {
        Host.stop();
        // moreOpensItsAddressAndExitEndsTheProgram sets this to true and
        // helpAndAboutShowTheirPagesAndClose sets the version property, so both go back to their
        // defaults here for the tests that follow.
        Host.platformRequestResult = false;
        Host.setAppProperty("MIDlet-Version", null);
    }

    /** New game, intro page closed: the village (map 1) at (18,4), no battle, no save. */
    private static void newGame() {
        // With false, neither save store holds records afterwards, so Continue is hidden on the
        // title.
        Host.restart(false);
        // FIRE picks New game, where the title cursor starts, and RSK closes the intro page.
        key(FIRE);
        key(RSK);
        assertEquals(0, GameWorld.screenMode);
        assertEquals(1, GameWorld.mapType);
    }

    private static void key(int code) {
        // Holds code for exactly one frame and then releases it, so a menu sees one press per
        // call.
        Host.press(code, 1);
    }

    /** Presses and releases keys with no frame in between, as fast typing does. */
    private static void type(int... codes) {
        // Cheat keys and level digits are taken from these presses: cheatCodeOnTheTitle finds
        // levelOverride set before any frame runs.
        for (int c : codes) Host.press(c);
    }

    /** Opens the in-game menu, moves down to entry and selects it. */
    private static void menu(int entry) {
        key(LSK);
        assertEquals(2, GameWorld.screenMode);
        // Seven tries cover every index from 0 to 6. If the entry is hidden, the loop gives up and
        // the assert that follows fails instead of looping forever.
        for (int i = 0; i < 7 && GameWorld.menuCursor != entry; i++) key(DOWN);
        assertEquals(entry, GameWorld.menuCursor);
        key(FIRE);
    }

    /** Cursor positions after each of n presses of code. */
    private static String walk(int code, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            key(code);
            // Positions are joined with single spaces, for example "1 3 4 6 0" for five DOWN
            // presses in the village menu.
            s.append(i == 0 ? "" : " ").append(GameWorld.menuCursor);
        }
        return s.toString();
    }

    /** Index of the clip SoundPlayer last started, -1 for none. */
    private static int clip() throws Exception {
        // currentClip is private, so reflection reads it; indexOf then compares it with each
        // element of clips using equals, giving -1 when it matches none.
        Field f = SoundPlayer.class.getDeclaredField("currentClip");
        f.setAccessible(true);
        return Arrays.asList(GameWorld.soundPlayer.clips).indexOf(f.get(GameWorld.soundPlayer));
    }

    private static int records(String store) throws Exception {
        try {
            // With createIfNecessary false the store is not created, so a store never written
            // throws RecordStoreNotFoundException and counts as zero records.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n;
        } catch (RecordStoreNotFoundException e) {
            return 0;
        }
    }

    /** Runs the real game loop, holds code until the loop ends, and checks the MIDlet was destroyed. */
    private static void exitThroughGameLoop(int code) throws Exception {
        Host.launch();
        Thread loop = RPGGame.gameThread;
        // The key is held rather than pressed so the running loop sees it whenever it next reads
        // input; it is released only after the loop has ended.
        Host.keyDown(code);
        // join waits at most ten seconds, so a loop that never ends fails the assert below instead
        // of hanging the test run.
        loop.join(10000);
        Host.keyUp(code);
        assertFalse("game loop still running", loop.isAlive());
        assertTrue(Host.destroyed);
    }

    /**
     * Compares the map, tile position, stage and experience, the values a save and a load carry.
     */
    private static void assertPlace(int map, int x, int y, int stage, int experience) {
        assertEquals(map, GameWorld.mapType);
        assertEquals(x, GameCanvas.tileX);
        assertEquals(y, GameCanvas.tileY);
        assertEquals(stage, GameCanvas.stage);
        assertEquals(experience, GameCanvas.experience);
    }

    // ---- jobs ----

    @Test
    public void inGameMenuOpensWeaponPhaseAndStatsPagesAndBackClosesThem() {
        newGame();
        // Entry 0 opens the weapon page (mode 3); STAR opens the same page straight from the map.
        menu(0);
        assertEquals(3, GameWorld.screenMode);
        key(RSK);
        assertEquals(0, GameWorld.screenMode);
        key(STAR);
        assertEquals(3, GameWorld.screenMode);
        key(RSK);
        // Entry 1 and POUND both open the phase page, mode 4.
        menu(1);
        assertEquals(4, GameWorld.screenMode);
        key(RSK);
        assertEquals(0, GameWorld.screenMode);
        key(POUND);
        assertEquals(4, GameWorld.screenMode);
        key(RSK);
        // Entry 3 opens the stats page, mode 9, which scrolls one line for each DOWN or UP.
        menu(3);
        assertEquals(9, GameWorld.screenMode);
        key(DOWN);
        assertEquals(1, GameWorld.scrollOffset);
        key(UP);
        assertEquals(0, GameWorld.scrollOffset);
        key(RSK);
        assertEquals(0, GameWorld.screenMode);
    }

    @Test
    public void mapViewOnTheWorldMapMovesACursorOverThePlaces() {
        newGame();
        Host.press(DOWN, 24); // to (18,7); a step towards the village gate leads onto the world map
        Host.press(RIGHT, 1);
        // mapType 0 is the world map.
        assertEquals(0, GameWorld.mapType);
        // On the world map the menu shows entry 1, so two DOWNs from 0 reach entry 2, the map
        // view.
        key(LSK);
        key(DOWN);
        key(DOWN);
        assertEquals(2, GameWorld.menuCursor);
        key(FIRE);
        assertTrue(GameWorld.cursorMode);
        // The view's cursor starts on the player's world cell, one cell per RIGHT.
        assertEquals(GameWorld.worldX, GameWorld.cursorX);
        assertEquals(GameWorld.worldY, GameWorld.cursorY);
        key(RIGHT);
        assertEquals(GameWorld.worldX + 1, GameWorld.cursorX);
        key(FIRE);
        assertFalse(GameWorld.cursorMode);
    }

    @Test
    public void saveAndLoadRestoreTheGameAndContinueWorksAfterARestart() throws Exception {
        newGame();
        // Eight frames make one step down, from (18,4) to (18,5).
        Host.press(DOWN, 8);
        GameCanvas.experience = 300;
        // Entry 4 saves: the main store K2N gets two records.
        menu(4);
        assertEquals(2, records("K2N"));
        // Position, experience and stage change after the save, so the load below must bring each
        // of them back.
        GameCanvas.setTilePosition(3, 3);
        GameCanvas.experience = 7;
        GameCanvas.stage = 11;
        // Entry 5 loads, restoring map 1, tile (18,5), stage 2 and 300 experience.
        menu(5);
        assertPlace(1, 18, 5, 2, 300);

        // With true the stores survive, so the title offers Continue at index 1 and the first DOWN
        // lands on it.
        Host.restart(true);
        key(DOWN);
        assertEquals(1, GameWorld.menuCursor);
        key(FIRE);
        assertTrue(RPGGame.gameStarted);
        assertPlace(1, 18, 5, 2, 300);
    }

    @Test
    public void saveAndQuitReturnsToTheTitleWhereContinueLoadsThatSave() throws Exception {
        newGame();
        Host.press(DOWN, 8);
        GameCanvas.experience = 250;
        // Entry 6 saves to the alternate store K2Nas and returns to the title, mode 8, ending the
        // game.
        menu(6);
        assertEquals(8, GameWorld.screenMode);
        assertFalse(RPGGame.gameStarted);
        assertEquals(2, records("K2Nas"));
        assertEquals(0, records("K2N")); // no main save
        key(DOWN);
        assertEquals(1, GameWorld.menuCursor);
        assertNotNull("the title's images are loaded again", GameWorld.backImage);
        assertNotNull(GameWorld.titleImage);
        key(FIRE);
        assertPlace(1, 18, 5, 2, 250);
        // The load that Continue ran leaves useAlternateSave false, so a later load reads K2N.
        assertFalse(RPGGame.useAlternateSave);

        // E7 grants 7 experience, so closing the menu below raises the experience page, which
        // needs a second RSK.
        GameWorld.runScript("E7");
        key(LSK);
        key(RSK); // the experience page
        key(RSK);
        menu(6);
        // Continue (1) is offered again because a save exists; the walk ends on Help at 3.
        assertEquals("1 2 3", walk(DOWN, 3));
        key(FIRE);
        key(RSK); // Help closed
        assertEquals("no experience page on the title", 8, GameWorld.screenMode);
        key(FIRE); // New game, then the menu's Save
        key(RSK);
        menu(4);
        // After a save-and-quit, the in-game Save still writes two records to K2N.
        assertEquals(2, records("K2N"));
    }

    @Test
    public void optionsToggleAndAreSavedOnExitAndReadOnStart() throws Exception {
        Host.restart(false);
        // Without a save Continue is skipped, so one DOWN reaches Options at 2, which opens mode
        // 14.
        key(DOWN);
        key(FIRE);
        assertEquals(14, GameWorld.screenMode);
        // Entry 0 toggles music, turning savedMusicFlag to 1 and switching sound on.
        key(FIRE);
        assertEquals(1, RPGGame.savedMusicFlag);
        assertTrue(SoundPlayer.soundEnabled);
        key(DOWN);
        // Entry 1 toggles easyMode: from its start-up value it becomes 0 here, and each later FIRE
        // flips it.
        key(FIRE);
        assertEquals(0, RPGGame.easyMode);
        assertEquals("0 1", walk(UP, 2)); // two entries, wrapping
        key(FIRE);
        assertEquals(1, RPGGame.easyMode);
        key(FIRE);
        assertEquals(0, RPGGame.easyMode);
        // Leaving Options returns to the title with the cursor reset to 0.
        key(RSK);
        assertEquals(8, GameWorld.screenMode);
        assertEquals(0, GameWorld.menuCursor);

        // Exiting writes the options, so the restart below must read back the values chosen last:
        // music 1, sound on and easyMode 0.
        exitThroughGameLoop(RSK);
        Host.restart(true); // resets the options to their defaults before start-up reads "K2Nopt"
        assertEquals(1, RPGGame.savedMusicFlag);
        assertTrue(SoundPlayer.soundEnabled);
        assertEquals(0, RPGGame.easyMode);
    }

    @Test
    public void helpAndAboutShowTheirPagesAndClose() {
        Host.restart(false);
        // Two DOWNs skip Continue, landing on 2 and then on Help at 3, which opens page mode 5
        // with its title as the first line.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(5, GameWorld.screenMode);
        assertEquals("Help", GameWorld.pageLines[0]);
        key(DOWN);
        assertEquals(1, GameWorld.scrollOffset);
        key(RSK);
        assertEquals(8, GameWorld.screenMode);

        // About shows the MIDlet-Version property on its last line; the second pass clears the
        // property, and the page falls back to 1.0.0.
        Host.setAppProperty("MIDlet-Version", "2.3.4");
        for (String version : new String[] { "2.3.4", "1.0.0" }) {
            // Each pass starts with the cursor back at 0, so three DOWNs pass over Continue and
            // end on About at 4.
            assertEquals("2 3 4", walk(DOWN, 3));
            key(FIRE);
            assertEquals(15, GameWorld.screenMode);
            assertEquals("Program", GameWorld.pageLines[0]);
            assertEquals("Version " + version, GameWorld.pageLines[GameWorld.pageLines.length - 1]);
            key(DOWN);
            assertEquals(0, GameWorld.scrollOffset); // three lines: nothing to scroll
            key(RSK);
            assertEquals(8, GameWorld.screenMode);
            Host.setAppProperty("MIDlet-Version", null);
        }
    }

    @Test
    public void moreOpensItsAddressAndExitEndsTheProgram() throws Exception {
        Host.restart(false);
        Host.platformRequests.clear();
        // UP from New game wraps to Exit (6), and the second UP reaches More at 5.
        key(UP);
        key(UP);
        assertEquals(5, GameWorld.menuCursor);
        key(FIRE); // the phone can serve the request while the game runs
        assertEquals(Arrays.asList("http://127.0.0.1:8080/more"), Host.platformRequests);
        // Host records the one request, and with platformRequestResult false the game carries on
        // at the title.
        assertFalse(RPGGame.exitRequested);
        assertEquals(8, GameWorld.screenMode);
        Host.platformRequestResult = true; // the MIDlet must close first
        // FIRE on More now makes a second request whose result asks the MIDlet to close, so the
        // loop ends and the MIDlet is destroyed.
        exitThroughGameLoop(FIRE);
        assertEquals(2, Host.platformRequests.size());

        Host.restart(false);
        // One UP from New game wraps to Exit, and selecting it ends the loop as well.
        key(UP);
        assertEquals(6, GameWorld.menuCursor);
        exitThroughGameLoop(FIRE);
    }

    @Test
    public void cheatCodeOnTheTitleEnablesLevelJumpsAndTheLevelUpPage() throws Exception {
        Host.restart(false);
        // The accepted cheat plays clip 4, the clip an experience gain plays.
        type(CHEAT);
        assertTrue(GameCanvas.cheatEnabled);
        assertEquals(4, clip()); // heard although sound is off, which it stays
        assertFalse(SoundPlayer.soundEnabled);
        key(FIRE);
        key(RSK);
        // A level jump is four fixed keys and then two digits giving a level counted from 1; here
        // 0 and 5 give levelOverride 4.
        type(54, 54, 56, 51, 48, 53);
        assertEquals(4, GameCanvas.levelOverride);
        // The jump waits for the next frame, which applies the override and resets it to -1.
        Host.frame();
        assertEquals(-1, GameCanvas.levelOverride);
        assertPlace(4, 8, 13, 17, 0);
        assertEquals(9, GameWorld.worldX);
        assertEquals(8, GameWorld.worldY);
        // With the cheat on, key 7 opens the level-up page, mode 10.
        key(55);
        assertEquals(10, GameWorld.screenMode);
    }

    @Test
    public void soundEventsPlayTheirClipOnlyWhenSoundIsOn() throws Exception {
        newGame();
        // Runs once with sound off and once with it on; the loop leaves sound on for the battle
        // below.
        for (boolean on : new boolean[] { false, true }) {
            SoundPlayer.soundEnabled = on;
            GameWorld.runCommand("E100"); // a scene grants experience
            key(LSK);
            key(RSK); // closing the menu reports the gain
            assertEquals(5, GameWorld.screenMode);
            assertEquals("(+100 XP)", GameWorld.pageLines[GameWorld.pageLines.length - 1]);
            // On the pass with sound off no clip starts, so clip() gives -1.
            assertEquals(on ? 4 : -1, clip());
            key(RSK);
        }
        key(RSK); // a battle; the staff strikes at nobody
        // After the attack and two frames, the last clip started is clip 0.
        key(FIRE);
        Host.frame();
        Host.frame();
        assertEquals(0, clip());
        // adjustHealth(1000, 0) brings the next frame to the game-over page and clip 5.
        GameCanvas.adjustHealth(1000, 0);
        Host.frame();
        assertEquals(5, GameWorld.screenMode); // game over
        assertEquals(5, clip());
    }

    @Test
    public void phoneEventsPauseResumeHideShowAndSoftKeyCommands() throws Exception {
        newGame();
        Display display = Display.getDisplay(RPGGame.instance);
        Host.keyDown(DOWN); // held when a call comes in; its release never arrives
        RPGGame.instance.pauseApp();
        display.setCurrent(new Form("call")); // hides the canvas: hideNotify
        // Polls for up to one second, 200 waits of 5 ms, until the display has switched away from
        // the canvas.
        for (int i = 0; i < 200 && display.getCurrent() == RPGGame.canvas; i++) Thread.sleep(5);
        // hideNotify dropped the held key, so nine frames, more than one eight-frame step, leave
        // the player at y 4.
        assertEquals(-1, GameCanvas.pendingAction);
        for (int i = 0; i < 9; i++) Host.frame();
        assertEquals(4, GameCanvas.tileY);
        RPGGame.instance.startApp();
        for (int i = 0; i < 200 && display.getCurrent() != RPGGame.canvas; i++) Thread.sleep(5);
        assertSame(RPGGame.canvas, display.getCurrent());
        // needsRedraw is cleared first so that the assert below proves showNotify set it.
        GameWorld.needsRedraw = false;
        RPGGame.canvas.showNotify();
        assertTrue(GameWorld.needsRedraw);

        // The soft-key commands act like the keys: OK opens the in-game menu and the secondary
        // command closes it, each after a frame.
        RPGGame.canvas.commandAction(GameCanvas.okCommand, RPGGame.canvas);
        Host.frame();
        assertEquals(2, GameWorld.screenMode);
        RPGGame.canvas.commandAction(GameCanvas.secondaryCommand, RPGGame.canvas);
        Host.frame();
        assertEquals(0, GameWorld.screenMode);
    }

    // ---- rules ----

    @Test
    public void menuCursorPassesOverHiddenEntriesAndWrapsBothWays() {
        Host.restart(false);
        assertEquals("2 3 4 5 6 0", walk(DOWN, 6)); // Continue needs a save
        // From 0, UP wraps to 6, and the walk is back at 0 after passing every entry shown.
        assertEquals("6 5 4 3 2 0", walk(UP, 6));
        key(FIRE);
        key(RSK);
        key(LSK); // village, no save, no battle: map view (2) and load (5) hidden
        assertEquals("1 3 4 6 0", walk(DOWN, 5));
        assertEquals("6 4 3 1 0", walk(UP, 5));
        key(RSK);
        key(RSK); // a battle: save (4) hidden too
        // levelActive marks the battle that RSK started on the map.
        assertTrue(GameWorld.levelActive);
        key(LSK);
        assertEquals("1 3 6 0", walk(DOWN, 4));
        assertEquals("6 3 1 0", walk(UP, 4));
        GameWorld.saveExists = true; // what a save sets
        assertEquals("1 3 5 6 0", walk(DOWN, 5));
        assertEquals("6 5 3 1 0", walk(UP, 5));
    }

    @Test
    public void weaponAndPhasePagesCycleBothWaysAndSelectClosesASingleEntry() {
        newGame();
        key(STAR);
        key(FIRE); // one weapon
        assertEquals(0, GameWorld.screenMode);
        // There are three weapons now: 23, already in slot 0, plus 26 and 27.
        GameCanvas.inventory[1] = 26;
        GameCanvas.inventory[2] = 27;
        GameCanvas.inventoryCount = 3;
        key(STAR);
        // UP from the first weapon wraps to the last, 27. FIRE steps forward and wraps to 23, and
        // DOWN steps on to 26, with the page kept open because there are several.
        key(UP);
        assertEquals(27, GameCanvas.selectedWeapon);
        key(FIRE);
        assertEquals(23, GameCanvas.selectedWeapon);
        key(DOWN);
        assertEquals(26, GameCanvas.selectedWeapon);
        assertEquals(3, GameWorld.screenMode);
        key(RSK);

        key(POUND);
        key(FIRE); // one phase
        assertEquals(0, GameWorld.screenMode);
        // Slot 1 gets phase 2. UP wraps to it, and FIRE steps forward and wraps back to phase 0 in
        // slot 0.
        GameCanvas.powerSlots[1] = 2;
        GameCanvas.powerCount = 2;
        key(POUND);
        key(UP);
        assertEquals(2, GameCanvas.power);
        key(FIRE);
        assertEquals(0, GameCanvas.power);
        assertEquals(4, GameWorld.screenMode);
        key(RSK);
        assertEquals(0, GameWorld.screenMode);
    }

    @Test
    public void saveGameWritesItsByteLayoutAndLoadGameReadsEveryFieldBack() throws Exception {
        newGame();
        GameCanvas.setTilePosition(5, 6);
        GameCanvas.baseSpeed = 11;
        GameCanvas.baseMoves = 12;
        GameCanvas.defense = 13;
        GameCanvas.level = 3;
        GameCanvas.turnTimer = 4;
        GameCanvas.inventoryCount = 2;
        GameCanvas.inventoryIndex = 1;
        GameCanvas.powerCount = 2;
        GameCanvas.powerIndex = 1;
        GameCanvas.stage = 20;
        GameCanvas.allyKilled = 0;
        GameWorld.worldX = 2;
        GameWorld.worldY = 9;
        // Three power levels, three slots, three unit sizes and six inventory ids, each small
        // enough for one byte; the -1 in the slots is stored as byte -1.
        int[] costs = { 2, 3, 4 }, order = { 0, 2, -1 }, sizes = { 3, 4, 5 }, ids = { 23, 26, 0, 0, 0, 0 };
        System.arraycopy(costs, 0, GameCanvas.powerLevels, 0, 3);
        System.arraycopy(order, 0, GameCanvas.powerSlots, 0, 3);
        System.arraycopy(sizes, 0, GameCanvas.unitSizes, 0, 3);
        System.arraycopy(ids, 0, GameCanvas.inventory, 0, 6);
        GameCanvas.experience = 70000;
        RPGGame.saveGame();

        RecordStore rs = RecordStore.openRecordStore("K2N", false);
        assertEquals(2, rs.getNumRecords());
        // Record 1 holds one byte per value in this order: tile x and y, speed, moves, defense,
        // level, turn timer, inventory count and index, power count and index, stage, allyKilled
        // and map type 1. Then come world x and y, the power levels, slots, unit sizes and
        // inventory ids, followed by zeros.
        byte[] expected = { 5, 6, 11, 12, 13, 3, 4, 2, 1, 2, 1, 20, 0, 1, 2, 9, 2, 3, 4, 0, 2, -1, 3, 4, 5,
            23, 26, 0, 0, 0, 0, 0, 0, 0 };
        assertArrayEquals(expected, rs.getRecord(1));
        // 70000 does not fit a byte, so record 2 holds experience as a four-byte int that readInt
        // reads back.
        assertEquals(70000, new DataInputStream(new ByteArrayInputStream(rs.getRecord(2))).readInt());
        rs.closeRecordStore();

        // initPlayer and a different position replace the state, so the values checked below must
        // come from the load.
        GameCanvas.initPlayer(); // a fresh character elsewhere
        GameCanvas.setTilePosition(1, 1);
        GameWorld.worldX = GameWorld.worldY = 0;
        RPGGame.loadGame();
        assertPlace(1, 5, 6, 20, 70000);
        assertArrayEquals(new int[] { 11, 12, 13, 3, 4, 2, 1, 2, 1, 0, 2, 9 }, new int[] { GameCanvas.baseSpeed,
            GameCanvas.baseMoves, GameCanvas.defense, GameCanvas.level, GameCanvas.turnTimer, GameCanvas.inventoryCount,
            GameCanvas.inventoryIndex, GameCanvas.powerCount, GameCanvas.powerIndex, GameCanvas.allyKilled,
            GameWorld.worldX, GameWorld.worldY });
        assertArrayEquals(costs, GameCanvas.powerLevels);
        assertArrayEquals(order, GameCanvas.powerSlots);
        assertArrayEquals(sizes, GameCanvas.unitSizes);
        assertArrayEquals(ids, GameCanvas.inventory);
        // The load derives the weapon and phase in use from the indexes: inventory[1] is 26 and
        // powerSlots[1] is 2.
        assertEquals(26, GameCanvas.selectedWeapon); // the weapon and phase in use
        assertEquals(2, GameCanvas.power);
    }

    @Test
    public void loadWithoutASaveLeavesTheGameUntouched() {
        newGame();
        Host.press(DOWN, 8);
        // Both experience fields are set so the checks below can see that a failed load resets
        // neither.
        GameCanvas.experience = GameCanvas.previousExperience = 42;
        RPGGame.useAlternateSave = true; // "K2Nas" has never been written
        RPGGame.loadGame();
        assertFalse(RPGGame.useAlternateSave); // one load consumes it
        RPGGame.loadGame(); // "K2N" is empty as well
        // With no record in either store nothing moves: map 1, (18,5), stage 2, and the map screen
        // stays open.
        assertPlace(1, 18, 5, 2, 42);
        assertEquals(42, GameCanvas.previousExperience);
        assertEquals(0, GameWorld.screenMode);
    }

    @Test
    public void cheatCodesNeedTheWholeSequenceAndLevelNumbersInRange() {
        newGame();
        key(55);
        assertEquals(0, GameWorld.screenMode); // 7 does nothing without the cheat
        type(54, 54, 56, 51, 48, 53);
        assertEquals(-1, GameCanvas.levelOverride);
        menu(6); // back to the title
        type(CHEAT);
        type(CHEAT);
        assertFalse(GameCanvas.cheatEnabled); // a second entry switches it off
        // The cheat sequence with one extra key inside it is not accepted.
        type(52, 54, 54, 49, 54, 55, 56, 50);
        assertFalse(GameCanvas.cheatEnabled);
        type(CHEAT);
        assertTrue(GameCanvas.cheatEnabled);
        key(FIRE);
        key(RSK);
        type(54, 54, 56, 51);
        Host.keyDown(48); // a level digit is not also a key action
        assertEquals(-1, GameCanvas.pendingAction);
        Host.keyUp(48);
        type(48);
        assertEquals(-1, GameCanvas.levelOverride); // 00
        // Levels 01 to 24 become overrides 0 to 23, so 25 is refused and 24 gives 23.
        type(54, 54, 56, 51, 50, 53);
        assertEquals(-1, GameCanvas.levelOverride); // 25: the table has 24 entries
        type(54, 54, 56, 51, 50, 52);
        assertEquals(23, GameCanvas.levelOverride);
    }

    @Test
    public void helpPageScrollsUntilItsLastLineIsShown() {
        Host.restart(false);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        // Twenty DOWNs go past the end of the page, and the offset stops where the last line is on
        // screen.
        for (int i = 0; i < 20; i++) key(DOWN);
        // Like About, Help is drawn without the footer (menuHideFooter): visibleRows - 2 rows.
        assertEquals(GameWorld.listLength, GameWorld.scrollOffset + GameWorld.visibleRows - 2);
    }
}
