/*
 * Drives battles through the windowless Host: each test starts a game, holds keys for a set number
 * of frames and reads the static fields of GameWorld and GameCanvas to check turns, point costs,
 * damage, defeat and level-up. The helpers build on one another: newGame reaches map 1, newGameAt
 * loads a level table entry, walkIntoMap4Ambush and map4Battle walk into a fixed encounter, and
 * untilPlayersTurn waits for input to return. All game state is static and shared with the tests,
 * so they rely on Host.restart putting back the statics it lists and on tearDown stopping the game
 * thread. Some tests call GameWorld methods directly with chosen armour, rolls and random seeds to
 * check each formula's numbers.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Battles: starting one, the player's and the units' turns, damage, defeat, death and level-up. */
public class BattleTest {
    /**
     * Key codes passed to the canvas as they stand; KEY0 is 48, the character code of '0', and the
     * '#' press below uses 35.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, KEY0 = 48;

    @After
    public void tearDown() {
        // Host.stop sets RPGGame.exitRequested and joins the game thread, so no test leaves a
        // running game for the next.
        Host.stop();
    }

    /** Title, New game, intro page closed: the player stands on map 1. */
    static void newGame() {
        // false drops the record stores, so the title menu offers no save to continue.
        Host.restart(false);
        // Each press holds the key for exactly one frame and then releases it.
        Host.press(FIRE, 1);
        Host.press(RSK, 1);
    }

    /** Then the cheat level select: entry idx of GameCanvas.levelTable is loaded by the next frame. */
    static void newGameAt(int idx) {
        newGame();
        // levelOverride is only acted on during an update, so the frame after setting it is what
        // loads the map; later tests that set it again also follow it with a frame.
        GameCanvas.levelOverride = idx;
        Host.frame();
    }

    /**
     * Runs n game-loop iterations; a key held with Host.keyDown stays held through them.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) Host.frame();
    }

    static BattleUnit unit(int i) {
        // Host.restart sets monsters to null, so this is only valid after a map with units has
        // loaded.
        return GameWorld.monsters[i];
    }

    /** Frames until control returns, and one more without a key, as a player would wait. */
    static void untilPlayersTurn() {
        // The 1000-frame cap makes a battle that never hands control back fail the assert instead
        // of hanging the test.
        for (int i = 0; i < 1000 && !GameWorld.isAwaitingInput(); i++) Host.frame();
        assertTrue("control did not return to the player", GameWorld.isAwaitingInput());
        Host.frame();
    }

    /** Map 4 from (8, 13): up 4 and right 1 to (9, 9), two tiles from the unit at (11, 7). */
    static void walkIntoMap4Ambush() {
        // Entry 4 starts at (8, 13); 32 frames of UP cover four tiles, so a step takes 8 frames,
        // the ratio every walk in these tests uses.
        newGameAt(4);
        Host.press(UP, 32);
        // Four tiles up no unit is within two tiles yet, so no battle has begun; the step right is
        // what triggers the ambush.
        assertFalse(GameWorld.levelActive);
        Host.press(RIGHT, 8);
    }

    /** The ambush with its scene closed and the units' first round played: the player at (9, 9)
     *  facing right, unit 0 at (9, 7) and unit 1 at (12, 9). */
    static void map4Battle() {
        walkIntoMap4Ambush();
        // RSK closes the warning page, after which the units play their first round; the positions
        // asserted below are what the map4Battle tests rely on for facing and reach.
        Host.press(RSK, 1);
        untilPlayersTurn();
        assertEquals(9, unit(0).tileX);
        assertEquals(7, unit(0).tileY);
        assertEquals(12, unit(1).tileX);
    }

    static void toughPlayer() {
        // The chained assignment sets health to 999 and copies it into maxHealth, so unit attacks
        // cannot kill the player during the test.
        GameCanvas.maxHealth = GameCanvas.health = 999;
    }

    /** Turns to dir and strikes u with a hit that always lands and kills. */
    static void strikeDown(BattleUnit u, int dir) {
        // hp 1 makes any damage fatal and halfSize 1 makes the player's hit roll win; phase 100 is
        // what these tests treat as a fallen unit.
        u.hp = 1;
        u.halfSize = 1;
        Host.press(dir, 1);
        Host.press(FIRE, 1);
        frames(2);
        assertEquals(100, u.phase);
    }

    static int shownDamage(BattleUnit u) {
        assertNotNull("no damage shown", u.damageText);
        // damageText holds the signed change shown over the unit, e.g. "-9", so negating its parse
        // gives 9; the next assert needs the unit at full health before this hit, so call it only
        // after a unit's first hit.
        int dmg = -Integer.parseInt(u.damageText);
        assertEquals(u.maxHp - dmg, u.hp);
        return dmg;
    }

    // ---- 1. Starting a battle ----

    @Test
    public void rightSoftKeyNextToUnitsStartsBattle() {
        newGameAt(1); // map 2 with two guards
        Host.press(RSK, 1);
        // Next to the guards on map 2 a single RSK frame starts the battle with no walking.
        assertTrue(GameWorld.levelActive);
        for (BattleUnit u : GameWorld.monsters) {
            assertEquals(0, GameWorld.mapData[u.tileX][u.tileY] & 0x800000); // paths go round units
        }
    }

    @Test
    public void guardsAndTaggedTileStartBattleWithTheirB1Script() {
        newGameAt(1); // map 2 at (2, 6), stage 8: guard (11, 5) runs "B1 ..." when walked into
        // UP 8 is one tile to (2, 5); RIGHT 64 is eight tiles to (10, 5), just short of the guard
        // at (11, 5).
        Host.press(UP, 8);
        Host.press(RIGHT, 64);
        assertFalse(GameWorld.levelActive);
        // The frame that pushes into the guard starts the battle without moving the player, which
        // is why tileX is still 10.
        Host.press(RIGHT, 1);
        assertTrue(GameWorld.levelActive);
        assertEquals(10, GameCanvas.tileX);
        GameCanvas.levelOverride = 1; // map 2 again; B0 ends the battle
        Host.frame();
        assertFalse(GameWorld.levelActive);
        // The reload put the player back at (2, 6); RIGHT 48 walks six tiles to (8, 6), and the
        // next frame steps toward the tagged tile (9, 6).
        GameCanvas.stage = 5; // tile (9, 6) runs J2|B1 at stage 5
        Host.press(RIGHT, 48);
        assertFalse(GameWorld.levelActive);
        Host.press(RIGHT, 1);
        assertTrue(GameWorld.levelActive);
    }

    @Test
    public void comingWithinTwoTilesOfMap4UnitsPutsThemOnTeam1() {
        walkIntoMap4Ambush();
        // screenMode 5 is used for several pages in these tests, so the first line of text is what
        // identifies this one.
        assertEquals(5, GameWorld.screenMode);
        assertEquals("They have seen you!", GameWorld.pageLines[0]);
        assertTrue(GameWorld.levelActive);
        // Every unit of the ambush turns to team 1; the friend test below expects the same team
        // after a friend is struck.
        for (BattleUnit u : GameWorld.monsters) assertEquals(1, u.teamId);
    }

    @Test
    public void worldMapPlacesARandomUnitOnALowRoll() {
        newGameAt(1); // map 2 at (2, 6); its exit (0, 6) loads map 0 at (5, 6)
        // Eight frames left reach (1, 6), next to the exit at (0, 6).
        Host.press(LEFT, 8);
        // The seed is set just before the step that loads map 0, so the first roll there comes
        // from it and does not spawn.
        GameWorld.random = new Random(seedForFirstRoll(false));
        Host.press(LEFT, 1);
        assertEquals(0, GameWorld.mapType);
        assertNull(GameWorld.monsters);
        assertFalse(GameWorld.levelActive);
        GameWorld.random = new Random(seedForFirstRoll(true));
        // Five tiles of 8 frames from (5, 6) reach the edge; the extra frame moves on into the
        // next area, whose first roll uses the new seed.
        Host.press(LEFT, 41); // onto the west edge: the next area of the world
        assertEquals(1, GameWorld.monsters.length);
        assertEquals(1, unit(0).unitKind); // always kind 1 up to level 3
        assertTrue(GameWorld.levelActive);
    }

    /** A seed whose first randRange(10) is at most 5 (spawn) or above 5. */
    static long seedForFirstRoll(boolean spawn) {
        // Maps a seed's first nextInt to 1..10 as abs(n % 10) + 1 and tries seeds upward from 0
        // until the value lands on the wanted side of 5; the test only holds if randRange draws
        // its first value the same way.
        long seed = 0;
        while ((Math.abs(new Random(seed).nextInt() % 10) + 1 <= 5) != spawn) seed++;
        return seed;
    }

    @Test
    public void rightSoftKeyStartsNoBattleWhileWalkingInAnotherSkinOrOnTheScriptedStage() {
        newGameAt(1);
        // One frame of RIGHT starts a step, and RSK pressed during that step starts no battle.
        Host.press(RIGHT, 1); // a step has begun (screenState 3)
        Host.press(RSK, 1);
        assertFalse(GameWorld.levelActive);
        // Eight frames let the step finish before the next check.
        frames(8);
        GameCanvas.unitClass = 1; // the cloak's skin (R1)
        Host.press(RSK, 1);
        assertFalse(GameWorld.levelActive);
        // Class 3 is set back before map 9 loads, so only the stage decides the last two presses.
        GameCanvas.unitClass = 3;
        GameCanvas.levelOverride = 14; // map 9
        Host.frame();
        GameCanvas.stage = 56;
        Host.press(RSK, 1);
        assertFalse(GameWorld.levelActive);
        GameCanvas.stage = 44;
        Host.press(RSK, 1);
        assertTrue(GameWorld.levelActive);
    }

    // ---- 2. The player's turn ----

    @Test
    public void playerStepsAttacksFacedUnitAndEndsTurn() {
        map4Battle();
        BattleUnit u = unit(0);
        u.halfSize = 1; // the player's hit roll always wins
        // After the ambush the player faces right, so this first UP frame only turns and points
        // stay at 9.
        Host.press(UP, 1); // a new direction only turns
        assertEquals(9, GameCanvas.movePoints);
        // A full 8-frame step moves to (9, 8), next to unit 0 at (9, 7), and costs one point.
        Host.press(UP, 8);
        assertEquals(8, GameCanvas.tileY);
        assertEquals(8, GameCanvas.movePoints);
        Host.press(FIRE, 1);
        // screenState 12 is the attack playing; two frames later it is 11 while the damage shows.
        assertEquals(12, GameCanvas.screenState);
        assertEquals(7, GameCanvas.actorIndex); // class 0 weapon, facing up
        assertEquals(4, GameCanvas.movePoints); // weaponCost(23, 9, 2)
        frames(2);
        assertEquals(11, GameCanvas.screenState);
        int dmg = shownDamage(u); // 7 + 1..4, less 10 % armour
        assertTrue(dmg >= 8 && dmg <= 10);
        int health = GameCanvas.health;
        // RSK ends the turn: points refill to 9 and health rises by up to 11, capped at the 70 a
        // new game starts with.
        Host.press(RSK, 1);
        assertEquals(9, GameCanvas.movePoints);
        assertEquals(Math.min(health + 11, 70), GameCanvas.health);
        assertFalse(GameWorld.isAwaitingInput());
    }

    @Test
    public void actionsCostAllTheirPointsOrNothing() {
        map4Battle();
        // With 3 points the 4-point attack is refused whole: nothing is paid and control stays
        // with the player (screenState 5, controlState 2).
        GameCanvas.movePoints = 3;
        Host.press(FIRE, 1); // costs 4
        assertEquals(3, GameCanvas.movePoints);
        assertEquals(5, GameCanvas.screenState);
        assertEquals(2, GameCanvas.controlState);
        // Exactly 4 points pay for the attack and leave 0.
        GameCanvas.movePoints = 4;
        Host.press(FIRE, 1);
        assertEquals(0, GameCanvas.movePoints);
        assertEquals(13, GameCanvas.screenState);
        frames(2);
        // At 0 points a further FIRE leaves points and screen unchanged.
        Host.press(FIRE, 1); // nothing left
        assertEquals(5, GameCanvas.screenState);
        assertEquals(0, GameCanvas.movePoints);
    }

    @Test
    public void key0GuardsInPhase0AndStrikesHardInPhase1() {
        map4Battle();
        toughPlayer();
        // In phase 0 KEY0 sets a pending guard with a timer of 2; it costs 5, so 9 - 5 leaves 4.
        Host.press(KEY0, 1);
        assertTrue(GameCanvas.actionPending);
        assertEquals(2, GameCanvas.actionTimer);
        assertEquals(4, GameCanvas.movePoints); // basePowerCost 6 - (8 + 1) / 9
        // Ending the turn counts the timer down to 1, and power reads 1 afterwards, so the next
        // KEY0 is the hard strike.
        Host.press(RSK, 1);
        assertEquals(1, GameCanvas.actionTimer);
        assertEquals(1, GameCanvas.power);
        int health = GameCanvas.health;
        untilPlayersTurn();
        assertEquals("units not next to a guard do not engage", health, GameCanvas.health);
        BattleUnit u = unit(0);
        u.halfSize = 1;
        Host.press(UP, 1);
        GameCanvas.selectedWeapon = 11; // class 2: reaches (9, 7) from (9, 9)
        Host.press(KEY0, 1);
        assertEquals(0, GameCanvas.movePoints); // 5 + weaponCost(11, 9, 2) = 9 of 9
        frames(2);
        assertTrue(shownDamage(u) >= 14); // 10..12 plus 52 %, less 10 %; 9..11 without the bonus
        Host.press(RSK, 1);
        untilPlayersTurn();
        Host.press(35, 1); // '#' opens the power page
        Host.press(DOWN, 1); // phase 0 again
        Host.press(RSK, 1);
        assertEquals(0, GameCanvas.power);
        Host.press(KEY0, 1); // a second guard in this battle: points are paid only if it is set
        // A guard already used in this battle may be refused, so the test accepts either 5 paid (4
        // left) or nothing paid (9 left), as long as pay matches whether the timer was set.
        assertEquals(GameCanvas.actionTimer > 0 ? 4 : 9, GameCanvas.movePoints);
    }

    @Test
    public void aFreezeWithNoUnitInReachIsPaidOnceAndHandsControlBack() {
        map4Battle();
        // Saved to check the freeze returns control to the same state once it has played.
        int state = GameCanvas.controlState;
        GameCanvas.movePoints = 20;
        // power 2 selects the freeze; its cost is 7 - 9 / 9 = 6, paid even though no unit is hit.
        GameCanvas.power = 2;
        Host.press(DOWN, 1); // faces down: no unit within reach
        Host.press(KEY0, 1);
        frames(2);
        assertEquals(state, GameCanvas.controlState);
        assertEquals(14, GameCanvas.movePoints); // 20 - (7 - 9 / 9)
    }

    @Test
    public void keysPressedDuringAnAttackOrAStepStartNothing() {
        map4Battle(); // facing right
        toughPlayer();
        int state = GameCanvas.controlState;
        GameCanvas.movePoints = 30;
        // Each pass starts a 4-point attack and presses another key while it runs; three passes
        // take 12 of 30, leaving the 18 checked below.
        for (int key : new int[] {KEY0, RSK, DOWN}) {
            Host.press(FIRE, 1); // costs 4
            Host.press(key, 1); // while the attack runs
            frames(4);
            assertEquals("after " + key, state, GameCanvas.controlState);
            assertEquals("after " + key, 5, GameCanvas.screenState);
        }
        // KEY0 pressed during an attack leaves no action pending.
        assertFalse(GameCanvas.actionPending);
        assertEquals(18, GameCanvas.movePoints);
        assertEquals(9, GameCanvas.tileY);
        GameCanvas.power = 1;
        Host.press(DOWN, 1); // turns
        // Holding DOWN for one frame starts the step to (9, 10); KEY0 is then pressed mid-step.
        Host.keyDown(DOWN);
        Host.frame();
        Host.press(KEY0, 1); // mid-step
        frames(8);
        Host.keyUp(DOWN);
        assertEquals(10, GameCanvas.tileY);
        assertEquals("only the step is paid", 17, GameCanvas.movePoints);
    }

    @Test
    public void classThreeWeaponSendsAProjectileAlongTheFacedLine() {
        map4Battle(); // facing right, unit 1 three tiles along the row
        BattleUnit u = unit(1);
        u.halfSize = 1;
        GameCanvas.selectedWeapon = 17;
        Host.press(FIRE, 1);
        // pointerActive stays true while the projectile flies; up to 40 frames are allowed for it
        // to cross the three tiles to unit 1.
        assertTrue(GameWorld.pointerActive);
        assertEquals(3, GameCanvas.movePoints); // weaponCost(17, 9, 2)
        for (int i = 0; i < 40 && GameWorld.pointerActive; i++) Host.frame();
        assertFalse(GameWorld.pointerActive);
        assertTrue(shownDamage(u) > 0);
    }

    // ---- 3. The units' turn ----

    @Test
    public void unitsWalkAndAttackWhileAFrozenUnitPasses() {
        map4Battle();
        toughPlayer();
        // The first DOWN frame turns and the next eight move the player to (9, 10).
        Host.press(DOWN, 1);
        Host.press(DOWN, 8); // (9, 10): unit 1 at (12, 9) is no longer in line
        Host.frame();
        // UP only turns, so the freeze aims at unit 0 at (9, 7), three tiles up.
        Host.press(UP, 1);
        GameCanvas.power = 2;
        Host.press(KEY0, 1);
        BattleUnit frozen = unit(0), walker = unit(1);
        assertEquals(0, frozen.movesLeft);
        // The step cost 1 of 9, leaving 8 before the freeze's 6.
        assertEquals(2, GameCanvas.movePoints); // 8 - (7 - 9 / 9)
        Host.press(RSK, 1);
        // controlState 1 is the units' turn; it returns to 2 when input is awaited again.
        assertEquals(1, GameCanvas.controlState);
        boolean attacked = false;
        for (int i = 0; i < 1000 && !GameWorld.isAwaitingInput(); i++) {
            Host.frame();
            // Phase 2 is taken as the walker attacking, while the frozen unit must stay in phase 0
            // on every frame.
            attacked |= walker.phase == 2;
            assertEquals(0, frozen.phase);
        }
        assertTrue(GameWorld.isAwaitingInput());
        assertEquals(2, GameCanvas.controlState);
        assertTrue(attacked);
        assertEquals(9, walker.tileX); // path (11, 9), (10, 9), (9, 9): next to the player
        assertEquals(9, walker.tileY);
        assertEquals(7, frozen.tileY);
        // The frozen unit's movesLeft goes from 0 to -1 once its turn is passed.
        assertEquals(-1, frozen.movesLeft);
    }

    @Test
    public void closingTheMenuWhileAUnitWalksLetsItFinishItsStep() {
        walkIntoMap4Ambush();
        Host.press(RSK, 1);
        // Four frames into the first round unit 0 is midway between (11, 7) and (10, 7).
        frames(4); // unit 0 is on its way from (11, 7) to (10, 7)
        // LSK opens the menu and RSK closes it; the step must still complete afterwards.
        Host.press(LSK, 1);
        Host.press(RSK, 1);
        untilPlayersTurn();
        assertEquals(9, unit(0).tileX);
        // The cell left behind gets its 0x800000 bit back, the bit the cells under units lack
        // elsewhere in these tests.
        assertTrue((GameWorld.mapData[10][7] & 0x800000) != 0);
    }

    // ---- 4. Damage, defeat, end of a battle ----

    @Test
    public void defeatingEveryUnitInPlayEndsTheBattle() {
        map4Battle();
        toughPlayer();
        BattleUnit a = unit(0), b = unit(1);
        a.hp = 1;
        a.halfSize = 1;
        Host.press(UP, 1);
        Host.press(UP, 8);
        Host.press(FIRE, 1);
        // The attack follows a step here, and three frames are allowed for it to resolve.
        frames(3);
        assertEquals(100, a.phase);
        // Experience is counted as soon as the unit falls, before its page is closed.
        assertTrue(GameCanvas.experience > 0);
        // Ending the turn does not end the battle while b is still in play.
        Host.press(RSK, 1);
        assertTrue(GameWorld.levelActive); // b is still in play
        untilPlayersTurn();
        // b walks to (9, 9), just below the player at (9, 8), so it is struck facing DOWN.
        assertEquals(9, b.tileX);
        assertEquals(9, b.tileY);
        strikeDown(b, DOWN);
        assertEquals(5, GameWorld.screenMode); // A|S17: no living unit on a team
        // The first RSK closes the page and the battle stays active; the second ends it.
        Host.press(RSK, 1);
        assertTrue(GameWorld.levelActive);
        Host.press(RSK, 1);
        assertFalse(GameWorld.levelActive);
        // kind, rank (the unit's level) and size: a is kind 0 and b kind 1, both level 2
        assertEquals(GameWorld.getExpGain(0, 2, 1) + GameWorld.getExpGain(1, 2, 1), GameCanvas.experience);
    }

    @Test
    public void killingAFriendTurnsTheUnitsOfEveryMapLoadedLater() {
        newGame();
        toughPlayer();
        // (7, 3) on map 1 is right of the elder, so the strike faces LEFT.
        GameCanvas.setTilePosition(7, 3); // right of the elder
        Host.press(RSK, 1);
        untilPlayersTurn();
        strikeDown(unit(0), LEFT); // the elder
        assertTrue(GameWorld.pageLines[0].startsWith("You struck a friend.")); // S38
        // Every unit on the map turns to team 1 at once.
        for (BattleUnit u : GameWorld.monsters) assertEquals(1, u.teamId);
        Host.press(RSK, 1);
        // runScript loads map 3 directly, as a script would, without walking there.
        GameWorld.runScript("H1799 L3"); // map 3 and its hermit
        assertTrue(GameWorld.levelActive);
        BattleUnit hermit = unit(0);
        assertEquals(1, hermit.teamId);
        assertEquals("the hermit's cell stays closed", 0, GameWorld.mapData[hermit.tileX][hermit.tileY] & 0x800000);
    }

    @Test
    public void battleAgainstTeam0EndsWithTheTurnAndRefillsLivingUnits() {
        newGameAt(1);
        toughPlayer();
        Host.press(RSK, 1);
        untilPlayersTurn();
        // Unit 1 is left at 1 hp; against team 0 the RSK that ends the turn also ends the battle.
        BattleUnit u = unit(1);
        u.hp = 1;
        Host.press(RSK, 1);
        assertFalse(GameWorld.levelActive);
        // Living units come back at full hp with the bit on their cell set again.
        assertEquals(u.maxHp, u.hp);
        assertTrue((GameWorld.mapData[u.tileX][u.tileY] & 0x800000) != 0);
        assertEquals(9, GameCanvas.movePoints);
    }

    @Test
    public void map6UnitRespawnsWhileRespawnsAreLeft() {
        newGameAt(9); // map 6
        Host.press(RSK, 1);
        // Map 6 starts the battle with 4 respawns.
        assertEquals(4, GameWorld.respawnsLeft);
        BattleUnit u = unit(0);
        u.halfSize = 1;
        for (int left = 3; left >= 0; left--) {
            u.hp = 1;
            // resolveAttack(0, true) resolves the player's attack on unit 0 directly, with no
            // keys; each kill at 1 hp spends one respawn and brings the unit back at full hp.
            GameWorld.resolveAttack(0, true);
            assertEquals(left, GameWorld.respawnsLeft);
            assertEquals(u.maxHp, u.hp);
            // Position packed as y << 8 | x; the unit reappears on one of (4, 3), (8, 3), (6, 6)
            // or (3, 5).
            int at = u.tileY << 8 | u.tileX;
            assertTrue(at == 0x304 || at == 0x308 || at == 0x606 || at == 0x503);
        }
        u.hp = 1;
        GameWorld.resolveAttack(0, true);
        assertEquals(100, u.phase);
        // The last kill pays pending experience for all five lives, five times one kill's gain.
        assertEquals(5 * GameWorld.getExpGain(1, 1, 1), GameCanvas.pendingExperience);
    }

    @Test
    public void playerDamageLosesTheTargetsArmourShareAndNeverGoesNegative() {
        newGameAt(4);
        BattleUnit u = unit(0);
        u.halfSize = 1;
        GameCanvas.baseSpeed = 18;
        GameCanvas.selectedWeapon = 0; // ids 0-3 add a fixed 2: 20 before armour, (armorLevel + 1) * 10 % off
        // baseSpeed 18 plus 2 gives 20; armour 0 takes 10 % (20 - 2 = 18), armour 3 takes 40 % (20
        // - 8 = 12) and armour 10 takes 110 %, which must stop at 0.
        int[][] cases = { { 0, 18 }, { 3, 12 }, { 10, 0 } };
        for (int[] c : cases) {
            u.hp = 100;
            u.armorLevel = c[0];
            GameWorld.resolveAttack(0, true);
            assertEquals(c[1], 100 - u.hp);
        }
        GameCanvas.selectedWeapon = 7; // 0 % for armour levels 0-1, then 10 to 30 %, 0 beyond
        int[] percent = { 0, 0, 10, 15, 20, 25, 30, 0 };
        int base = 0;
        for (int armor = 0; armor < percent.length; armor++) {
            u.hp = 100;
            u.armorLevel = armor;
            // Reseeding before each attack repeats the same rolls, so only the armour share
            // differs between cases.
            GameWorld.random = new Random(3); // the same rolls each time
            GameWorld.resolveAttack(0, true);
            if (armor == 0) base = 100 - u.hp;
            // Integer division as in the game: a base of 20 at 15 % gives 20 - 300 / 100 = 17.
            assertEquals(base - base * percent[armor] / 100, 100 - u.hp);
        }
        GameCanvas.totalPower = 1;
        u.halfSize = 1000000; // the player's roll loses
        u.hp = 100;
        GameWorld.resolveAttack(0, true);
        assertEquals(100, u.hp);
    }

    @Test
    public void unitDamageIsCutByAThirdOnEasyAgainstAnotherTeamAndCanMiss() {
        newGameAt(4);
        BattleUnit u = unit(0), v = unit(1); // u: vitality 3, kind 0 adds 2
        // Aiming unit 0 at the player's tile makes resolveAttack(0, false) a unit attack on the
        // player.
        u.targetX = GameCanvas.tileX;
        u.targetY = GameCanvas.tileY;
        GameCanvas.attackPower = 1; // the player's dodge roll loses
        u.teamId = 1;
        GameWorld.resolveAttack(0, false);
        // Host.restart leaves easyMode 1; vitality 3 plus kind 0's 2 is 5, and the third's cut
        // gives 5 - 5 / 3 = 4, so 70 - 4 = 66.
        assertEquals(66, GameCanvas.health);
        assertEquals("-4", GameCanvas.popupText);
        RPGGame.easyMode = 0;
        GameWorld.resolveAttack(0, false);
        // With easyMode 0 there is no cut: 66 - 5 = 61.
        assertEquals(61, GameCanvas.health);
        RPGGame.easyMode = 1;
        u.teamId = 0;
        GameWorld.resolveAttack(0, false);
        // On easy again, a unit on team 0 still deals the full 5: 61 - 5 = 56.
        assertEquals(56, GameCanvas.health);
        u.targetX = v.tileX;
        u.targetY = v.tileY;
        v.halfSize = 1;
        // Aimed at unit 1, also on team 0, the hit is the full 5 as well.
        GameWorld.resolveAttack(0, false);
        assertEquals(v.maxHp - 5, v.hp);
        u.targetX = GameCanvas.tileX;
        u.targetY = GameCanvas.tileY;
        u.size = 1;
        // size 1 against a huge attackPower makes the unit's roll lose, so health stays 56.
        GameCanvas.attackPower = 1000000; // the unit's roll loses
        GameWorld.resolveAttack(0, false);
        assertEquals(56, GameCanvas.health);
    }

    @Test
    public void adjustHealthShowsTheChangeCapsAtMaximumAndEndsAtZero() {
        Host.restart(false);
        GameCanvas.popupText = null;
        // The second argument picks the direction: 1 adds, 0 subtracts; at full health an addition
        // changes nothing and shows no popup.
        GameCanvas.adjustHealth(11, 1); // full: nothing
        assertNull(GameCanvas.popupText);
        GameCanvas.adjustHealth(5, 0);
        assertEquals(65, GameCanvas.health);
        assertEquals("-5", GameCanvas.popupText);
        // 11 added to 65 stops at 70, and the popup shows only the 5 applied.
        GameCanvas.adjustHealth(11, 1);
        assertEquals(70, GameCanvas.health);
        assertEquals("+5", GameCanvas.popupText);
        GameCanvas.adjustHealth(70, 0);
        // Reaching 0 sets screenState 100, the same state the death test checks.
        assertEquals(100, GameCanvas.screenState);
    }

    @Test
    public void weaponCostIsBaseLessMovesAndSizeShareWithFloorAndSurcharge() {
        assertEquals(4, GameWorld.weaponCost(23, 9, 2)); // 5 - 11 / 6
        assertEquals(3, GameWorld.weaponCost(0, 9, 1)); // 4 - 10 / 7
        assertEquals(6, GameWorld.weaponCost(7, 5, 2)); // 7 - 7 / 6
        // With no moves and size 0 nothing is taken off, leaving the full base of 8.
        assertEquals(8, GameWorld.weaponCost(18, 0, 0));
        assertEquals(1, GameWorld.weaponCost(5, 30, 2)); // 5 - 5, floored
        assertEquals(7, GameWorld.weaponCost(12, 9, 1)); // 7 - 1, plus 1
        assertEquals(2, GameWorld.weaponCost(10, 9, 1)); // no base: floored, plus 1
    }

    @Test
    public void actionAnimationPicksPoseByDirectionModeAndWeapon() {
        // Arguments are direction, mode and weapon; -1 means no pose.
        assertEquals(6, GameWorld.actionAnimation(0, 0, 23));
        assertEquals(13, GameWorld.actionAnimation(1, 4, 11));
        assertEquals(-1, GameWorld.actionAnimation(3, 0, 9));
        assertEquals(7, GameWorld.actionAnimation(2, 1, 99));
        assertEquals(8, GameWorld.actionAnimation(3, 3, 17));
        assertEquals(11, GameWorld.actionAnimation(2, 3, 26));
        assertEquals(16, GameWorld.actionAnimation(1, 3, 27));
        assertEquals(-1, GameWorld.actionAnimation(0, 3, 9));
        assertEquals(9, GameWorld.actionAnimation(1, 2, 20));
        assertEquals(21, GameWorld.actionAnimation(3, 2, 15));
        assertEquals(10, GameWorld.actionAnimation(0, 2, 28));
        // A negative direction and a mode of 5 each give -1.
        assertEquals(-1, GameWorld.actionAnimation(-1, 3, 23));
        assertEquals(-1, GameWorld.actionAnimation(0, 5, 23));
    }

    @Test
    public void findPathStepsFromGoalToStartAroundWallsOrGivesNull() {
        newGameAt(3); // map 3: a wall down x 8 with one gap at (8, 7)
        // The goal is packed as y << 8 | x, here (6, 3); walked from (10, 3) the path must take 12
        // single-tile steps through the gap.
        int[] path = GameWorld.findPath(10, 3, 3 << 8 | 6);
        assertEquals(12, path.length);
        int x = 10, y = 3;
        for (int step : path) {
            // Each entry moves one axis: with bit 0x100 set its low byte is the new x, otherwise
            // the value is the new y.
            if ((step & 0x100) != 0) {
                assertEquals(1, Math.abs((step & 0xff) - x));
                x = step & 0xff;
            } else {
                assertEquals(1, Math.abs(step - y));
                y = step;
            }
            assertTrue((GameWorld.mapData[x][y] & 0x800000) != 0);
        }
        assertEquals(6, x);
        assertEquals(3, y);
        // From (4, 2) to (2, 2) only x changes: 3, then 2.
        assertArrayEquals(new int[] { 0x103, 0x102 }, GameWorld.findPath(4, 2, 2 << 8 | 2));
        // From (2, 4) to (2, 2) only y changes: 3, then 2.
        assertArrayEquals(new int[] { 3, 2 }, GameWorld.findPath(2, 4, 2 << 8 | 2));
        // A start equal to its goal gives null, not an empty array.
        assertNull(GameWorld.findPath(6, 3, 3 << 8 | 6));
        // Clearing the bit on the gap at (8, 7) leaves no way round the wall.
        GameWorld.mapData[8][7] &= ~0x800000;
        assertNull(GameWorld.findPath(10, 3, 3 << 8 | 6));
    }

    @Test
    public void expGainByKindRankAndSizeIsHalved() {
        // Same argument order as the end-of-battle test: kind, rank, size.
        assertEquals(162, GameWorld.getExpGain(0, 2, 5));
        assertEquals(6, GameWorld.getExpGain(0, 0, 1));
        assertEquals(55, GameWorld.getExpGain(1, 1, 1));
        assertEquals(115, GameWorld.getExpGain(2, 2, 1));
        assertEquals(66, GameWorld.getExpGain(3, 1, 1));
        assertEquals(0, GameWorld.getExpGain(4, 3, 1));
    }

    // ---- 5. The player's death ----

    @Test
    public void fallingInBattleOpensGameOverPageThenTitle() {
        walkIntoMap4Ambush();
        // One health and a first unit attack that hits are enough to kill the player in the first
        // round.
        GameCanvas.health = 1;
        GameCanvas.attackPower = 1; // the first unit attack hits
        Host.press(RSK, 1);
        // Up to 300 frames are allowed for the page; screenState 100 then marks the fallen player.
        for (int i = 0; i < 300 && GameWorld.screenMode != 5; i++) Host.frame();
        assertEquals(100, GameCanvas.screenState);
        assertEquals("You have fallen.", GameWorld.pageLines[0]);
        // Closing the page leads to screenMode 8 with the battle over.
        Host.press(RSK, 1);
        assertEquals(8, GameWorld.screenMode);
        assertFalse(GameWorld.levelActive);
    }

    // ---- 6. Level-up ----

    @Test
    public void levelUpPagesSpendPointsThenRaiseTheLevel() {
        newGame();
        // Pending experience is taken in on the next frame, which opens level-up page 10.
        GameCanvas.pendingExperience = 500;
        Host.frame();
        assertEquals(10, GameWorld.screenMode);
        Host.press(RSK, 1);
        assertEquals(11, GameWorld.screenMode);
        Host.press(RIGHT, 1);
        assertEquals(8, GameCanvas.baseSpeed);
        // LEFT takes the point back, and a second LEFT cannot take speed below the 7 it started
        // at.
        Host.press(LEFT, 1);
        Host.press(LEFT, 1);
        assertEquals(7, GameCanvas.baseSpeed);
        Host.press(RIGHT, 1);
        Host.press(FIRE, 1);
        assertEquals(7, GameCanvas.baseSpeed);
        Host.press(DOWN, 1);
        // DOWN selects moves; two RIGHT presses raise it to 10.
        Host.press(RIGHT, 1);
        Host.press(RIGHT, 1);
        assertEquals(10, GameCanvas.baseMoves);
        Host.press(RSK, 1);
        assertEquals(12, GameWorld.screenMode);
        // Three RIGHT presses on page 12 raise size 0 to 4.
        Host.press(RIGHT, 1);
        Host.press(RIGHT, 1);
        Host.press(RIGHT, 1);
        assertEquals(4, GameCanvas.unitSizes[0]);
        Host.press(RSK, 1);
        assertEquals(13, GameWorld.screenMode);
        // Page 13 adds a power in slot 1, making powerCount 2.
        assertEquals(1, GameCanvas.powerSlots[1]);
        assertEquals(2, GameCanvas.powerCount);
        Host.press(RIGHT, 1);
        assertEquals(2, GameCanvas.powerLevels[0]);
        Host.press(RSK, 1);
        // Closing it raises the level to 2, returns to screenMode 0 and sets moveAllowance to the
        // new 10 moves.
        assertEquals(2, GameCanvas.level);
        assertEquals(0, GameWorld.screenMode);
        assertEquals(10, GameCanvas.moveAllowance);
    }

    @Test
    public void levelUpPointsStopAtFiveAndFullStepsAreSkipped() {
        newGame();
        // Sizes and powers near the cap of 5, plus level 3 with 2000 experience, make the next
        // frame open a level-up.
        GameCanvas.unitSizes = new int[] { 5, 5, 4 };
        GameCanvas.powerLevels = new int[] { 5, 5, 5 };
        GameCanvas.level = 3;
        GameCanvas.experience = 2000;
        Host.frame();
        assertEquals(10, GameWorld.screenMode);
        // RSK moves on to page 11, RIGHT spends a point there, and RSK moves on to page 12.
        Host.press(RSK, 1);
        Host.press(RIGHT, 1);
        Host.press(RSK, 1);
        assertEquals(12, GameWorld.screenMode);
        Host.press(RIGHT, 1); // size 0 is at 5
        assertEquals(5, GameCanvas.unitSizes[0]);
        Host.press(DOWN, 1);
        Host.press(DOWN, 1);
        Host.press(RIGHT, 1); // all at 5: the second point is dropped
        assertEquals(5, GameCanvas.unitSizes[2]);
        Host.press(RSK, 1); // every cost is 5: no cost page
        assertEquals(4, GameCanvas.level);
        assertEquals(0, GameWorld.screenMode);
        // No power is added this time, so powerCount stays 1.
        assertEquals(1, GameCanvas.powerCount);
        // At level 10 even a million experience opens no level-up page.
        GameCanvas.level = 10;
        GameCanvas.experience = 1000000;
        Host.frame();
        assertEquals(0, GameWorld.screenMode);
    }
}
