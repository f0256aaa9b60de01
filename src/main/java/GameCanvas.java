/*
 * Runs the player's unit on a full-screen MIDP canvas. Key events only record a pendingAction, and
 * each updateFrame call consumes it: it first applies pending experience, then starts a strike
 * (FIRE), a power (0) or the end of the turn (soft right), and finally walks through
 * processPendingMove and stepMoveAnimation. All state is static and shared with GameWorld, which
 * supplies the map, the units and the costs. screenState encodes the pose: 0 to 3 are mid-step, 4
 * to 11 face a direction, 12 and 13 hold an action pose, 90 is the initial value and 100 means
 * dead. Strikes and powers save controlState and the pose first and restore them when the action
 * ends. initPlayer must run before updating or drawing, because it creates the sprite, inventory
 * and power arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {
    /**
     * Value that movePoints is refilled to at each turn end and whenever stats are refreshed; it
     * is always set from baseMoves.
     */
    public static int moveAllowance;
    /**
     * Id of the active power, read from powerSlots. Power 1 strikes and the others go through
     * pickTargetTile. resetTurn forces it to 0 or 1.
     */
    public static int power;
    public static int selectedWeapon;
    public static int selectedUnitSize;
    /**
     * Index into both frontSprites and backSprites, which are always drawn together as one pose.
     */
    public static int actorIndex;
    public static int turnTimer;
    public static int totalPower;
    /**
     * 3 runs a strike and 4 runs a power. Input can start an action only while the value is below
     * 3, and resetTurn sets it to 1.
     */
    public static int controlState;
    public static Sprite[] frontSprites;
    /**
     * Budget for the current turn. Each finished step costs 1 in a level, and actions cost through
     * trySpendPoints.
     */
    public static int movePoints;
    public static int health;
    /**
     * Floating text for the last health change; null means nothing is drawn.
     */
    public static String popupText;
    public static int attackPower;
    public static int baseMoves;
    public static int experience;
    public static int defense;
    public static int levelOverride;
    /**
     * 24 rows of six values. levelOverride holds a row index into this table.
     */
    public static final int[][] levelTable;
    /**
     * -1 when idle. keyPressed sets it, and keyReleased, hideNotify and the consuming code clear
     * it, so only one key is tracked at a time.
     */
    public static int pendingAction;
    /**
     * Key codes compared first in keyPressed. The Alt variants start at 0.
     */
    public static int leftSoftKey;
    public static int leftSoftKeyAlt;
    public static Sprite[] backSprites;
    public static int level;
    public static int maxHealth;
    public static int spareValue;
    /** Team of the player's side; units whose teamId differs are in play */
    public static int playerTeam;
    public static int stage;
    public static int rightSoftKey;
    public static int rightSoftKeyAlt;
    public static int healAmount;
    /**
     * Indexed by power id, not by slot, so powerLevels[power] is the level of the active power.
     */
    public static int[] powerLevels;
    public static Command okCommand;
    public static Command secondaryCommand;
    /**
     * Walking states move pixelY down (0) or up (1), or pixelX left (2) or right (3). The facing
     * pairs are 4/7 left, 5/6 right, 8/11 up and 9/10 down.
     */
    public static int screenState = 90;
    public static int baseSpeed;
    public static int unitClass;
    public static int[] unitSizes;
    /**
     * Six weapon slots, of which only the first inventoryCount are used.
     */
    public static int[] inventory;
    public static int pendingExperience;
    /**
     * Set when power 0 fires. While it is true, pickTargetTile refuses power 0.
     */
    public static boolean actionPending;
    public static boolean cheatEnabled;
    /**
     * Key sequence checked only in screenMode 8; completing it toggles cheatEnabled.
     */
    private static final int[] cheatCode;
    private static int cheatIndex;
    /**
     * The first four entries must match incoming keys, and the last two are overwritten with the
     * typed digits.
     */
    private static final int[] cheatBuffer;
    private static int cheatBufferIndex;
    public static int allyKilled;
    /**
     * Group bits (16 to 21) of the last target tile. When it is 0, drawActors uses the current
     * tile instead of the target.
     */
    public static int tileFlag;
    public static int tileX;
    /**
     * Destination tile of the current step. It equals tileX/tileY at rest.
     */
    public static int targetX;
    public static int powerIndex;
    public static int inventoryIndex;
    /**
     * Turns left for the power 0 effect. drawActors shows uiSprites[8] while it is above 0.
     */
    public static int actionTimer;
    public static int tileY;
    public static int targetY;
    /**
     * Doubling factors. A level-up is due at 500 times the entry for the current level, so level 1
     * needs 500 and level 4 needs 4000.
     */
    public static int[] expThresholds;
    /**
     * End tile of the current strike, or -1 when no line is set.
     */
    public static int pathX;
    public static int pathY;
    public static int powerCount;
    public static int inventoryCount;
    /**
     * Pose saved when a strike starts. A value of -1 in savedActor and savedScreen means no strike
     * is waiting to resolve.
     */
    public static int savedActor;
    public static int savedControlState;
    public static int previousExperience;
    /**
     * Last direction that started a step, or -1. A value other than -1 lets walking continue
     * without first turning.
     */
    public static int lastKey;
    public static int savedScreen;
    public static int healTick;
    /**
     * Once true, every later power 2 call returns at once.
     */
    public static boolean freezeUsed;
    /**
     * Power ids per slot. -1 marks an empty slot.
     */
    public static int[] powerSlots;
    public static String[] powerNames;
    public static String platformUrl;
    /**
     * Pixel position, equal to the tile times 16 when at rest.
     */
    public static int pixelX;
    public static int pixelY;
    /**
     * Y of the popup text. It moves up one pixel per drawPopupText call.
     */
    public static int textY;

    static {
        actorIndex = 3;
        tileFlag = 0;
        spareValue = 0;
        lastKey = -1;
        savedScreen = -1;
        savedActor = -1;
        pathX = -1;
        pathY = -1;
        // Ten entries, one per level, matching the cap of level 10 in gainExperience.
        expThresholds = new int[] { 1,2,4,8,16,32,64,128,256,512 };
        pendingAction = -1;
        leftSoftKey = -6; leftSoftKeyAlt = 0;
        rightSoftKey = -7; rightSoftKeyAlt = 0;
        platformUrl = null;
        // Both commands have blank labels. commandAction turns them back into soft key presses.
        okCommand = new Command(" ", Command.OK, 1);
        secondaryCommand = new Command(" ", Command.SCREEN, 2);
        cheatEnabled = false;
        cheatIndex = 0;
        cheatCode = new int[] { 52,54,54,54,55,56,50 };
        cheatBufferIndex = 0;
        cheatBuffer = new int[] { 54,54,56,51,0,0 };
        levelOverride = -1;
        levelTable = new int[][] {
            { 2, 15,4,1,1,7 },
            { 8, 2,6,2,5,7 },
            { 11,5,6,2,5,7 },
            { 14,6,13,3,6,11 },
            { 17,8,13,4,9,8 },
            { 23,7,13,4,9,8 },
            { 26,5,8,5,9,9 },
            { 29,4,8,5,9,9 },
            { 29,6,13,3,6,11 },
            { 32,12,11,6,2,0 },
            { 35,2,9,6,2,0 },
            { 35,6,13,3,6,11 },
            { 38,11,14,7,6,4 },
            { 41,15,8,9,1,11 },
            { 44,8,6,9,1,11 },
            { 44,11,14,7,6,4 },
            { 53,12,5,7,6,4 },
            { 53,15,8,9,1,11 },
            { 59,6,7,9,1,11 },
            { 59,11,13,7,6,4 },
            { 62,8,6,10,15,5 },
            { 62,11,17,11,14,3 },
            { 65,10,15,11,14,3 },
            { 65,2,8,8,12,2 }
        };
    }

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Handles powers other than 1. It finds how far the actor can reach in the facing direction,
     * then either starts the power 0 effect or freezes the first unit in range for power 2. Every
     * exit restores controlState, except when the power is neither 0 nor 2.
     */
    private static void pickTargetTile() {
        if (freezeUsed && power == 2) {
            controlState = savedControlState;
            return;
        }
        // Facing is read from the screenState pairs used by getDirection. A non-facing state
        // leaves direction at -1 and distance at 0, so the loop does not run.
        int direction = -1;
        int distance = 0;
        int tileResult = 0;
        if (screenState == 9 || screenState == 10) {
            direction = 1;
            // Down and right use the full map extent as the limit; the clamp after the loop trims
            // it to the edge.
            distance = GameWorld.mapHeight - 1;
        } else if (screenState == 8 || screenState == 11) {
            direction = 0;
            distance = tileY;
        } else if (screenState == 7 || screenState == 4) {
            direction = 2;
            distance = tileX;
        } else if (screenState == 6 || screenState == 5) {
            direction = 3;
            distance = GameWorld.mapWidth - 1;
        }
        int step;
        int blocked = 0;
        // Probes ever farther tiles with findFreeTile and stops at the first call that does not
        // return -1. For a step of k, the probe reaches k+1 tiles away, clamped to the map edge.
        for (step = 1; step <= distance; ++step) {
            if (direction == 0) {
                if (tileY - step - 1 < 0) {
                    tileResult = GameWorld.findFreeTile(tileY, 0, tileX, false, false);
                } else {
                    tileResult = GameWorld.findFreeTile(tileY, tileY - step - 1, tileX, false, false);
                }
            } else if (direction == 1) {
                if (tileY + step + 1 >= GameWorld.mapHeight) {
                    tileResult = GameWorld.findFreeTile(tileY, GameWorld.mapHeight - 1, tileX, false, false);
                } else {
                    tileResult = GameWorld.findFreeTile(tileY, tileY + step + 1, tileX, false, false);
                }
            } else if (direction == 2) {
                if (tileX - step - 1 < 0) {
                    tileResult = GameWorld.findFreeTile(tileX, 0, tileY, true, false);
                } else {
                    tileResult = GameWorld.findFreeTile(tileX, tileX - step - 1, tileY, true, false);
                }
            } else if (direction == 3) {
                if (tileX + step + 1 >= GameWorld.mapWidth) {
                    tileResult = GameWorld.findFreeTile(tileX, GameWorld.mapWidth - 1, tileY, true, false);
                } else {
                    tileResult = GameWorld.findFreeTile(tileX, tileX + step + 1, tileY, true, false);
                }
            }
            if (tileResult != -1) {
                break;
            }
            // Reached only after a -1 result, so blocked records that at least one probe failed.
            blocked = 1;
        }
        // If the very first probe succeeded, nothing was blocked, and outside power 0 the action
        // is cancelled.
        if (blocked == 0 && power != 0) {
            controlState = savedControlState;
            return;
        }
        // After a break at step k, k-1 probes failed, and that count becomes the reach. For
        // example, two failures and then a success give step 3, so the reach is 2. If every probe
        // fails, the reach is distance.
        step -= 1;
        if (direction == 0) {
            // A reach past the edge is trimmed to the tiles that remain. An actor already on the
            // edge has no reach and cancels.
            if (tileY - step < 0) {
                if (tileY == 0) {
                    controlState = savedControlState;
                    return;
                }
                step = tileY;
            }
        } else if (direction == 1) {
            if (tileY + step >= GameWorld.mapHeight) {
                if (tileY == GameWorld.mapHeight - 1) {
                    controlState = savedControlState;
                    return;
                }
                step = GameWorld.mapHeight - tileY - 1;
            }
        } else if (direction == 2) {
            if (tileX - step < 0) {
                if (tileX == 0) {
                    controlState = savedControlState;
                    return;
                }
                step = tileX;
            }
        } else if (direction == 3) {
            if (tileX + step >= GameWorld.mapWidth) {
                if (tileX == GameWorld.mapWidth - 1) {
                    controlState = savedControlState;
                    return;
                }
                step = GameWorld.mapWidth - tileX - 1;
            }
        }
        int targetFound = 0;
        if (power == 0) {
            // Power 0 cannot stack with a pending effect, and it needs movePoints for the full
            // cost.
            if (actionPending || !trySpendPoints()) {
                controlState = savedControlState;
                return;
            }
            GameWorld.transition.start();
            actionPending = true;
            // For example, level 1 gives 2. resetTurn then counts it down, so the overlay lasts
            // through two turn ends.
            actionTimer = powerLevels[power] + 1;
        } else {
            if (power != 2) {
                return;
            }
            // The points are spent even when no unit turns out to be within reach.
            if (trySpendPoints()) {
                actionTimer = 0;
                // The first unit within reach becomes the only monster with movesLeft 0. Others
                // that were at 0 are reset to -1 first.
                for (int dist = 1; dist <= step; ++dist) {
                    if (direction == 0) {
                        targetFound = GameWorld.unitAt(tileX, tileY - dist);
                    } else if (direction == 1) {
                        targetFound = GameWorld.unitAt(tileX, tileY + dist);
                    } else if (direction == 2) {
                        targetFound = GameWorld.unitAt(tileX - dist, tileY);
                    } else if (direction == 3) {
                        targetFound = GameWorld.unitAt(tileX + dist, tileY);
                    }
                    if (targetFound != -1) {
                        for (int m = 0; m < GameWorld.monsters.length; ++m) {
                            if (GameWorld.monsters[m].movesLeft == 0) {
                                GameWorld.monsters[m].movesLeft = -1;
                                GameWorld.monsters[m].freezeTurns = -1;
                            }
                        }
                        GameWorld.monsters[targetFound].movesLeft = 0;
                        // A power level of 1 gives freezeTurns 1, a level of 5 gives 3, and any
                        // other level gives 2.
                        if (powerLevels[power] == 1) {
                            GameWorld.monsters[targetFound].freezeTurns = 1;
                        } else if (powerLevels[power] == 5) {
                            GameWorld.monsters[targetFound].freezeTurns = 3;
                        } else {
                            GameWorld.monsters[targetFound].freezeTurns = 2;
                        }
                        controlState = savedControlState;
                        // While freezeUsed stays true, later power 2 calls only restore
                        // controlState at the top of the method.
                        freezeUsed = true;
                        return;
                    }
                }
            }
        }
        controlState = savedControlState;
    }

    /**
     * Deducts all or nothing. If the total would leave movePoints negative, the old value is
     * restored and false is returned; ending at exactly 0 is allowed. Mode 4 pays getActionCost,
     * plus weaponCost in power 1. Mode 3 pays only weaponCost.
     */
    private static boolean trySpendPoints() {
        int prev = movePoints;
        if (controlState == 4) {
            movePoints -= getActionCost();
            if (power == 1) {
                movePoints -= GameWorld.weaponCost(selectedWeapon, baseMoves, selectedUnitSize);
            }
        } else if (controlState == 3) {
            movePoints -= GameWorld.weaponCost(selectedWeapon, baseMoves, selectedUnitSize);
        }
        if (movePoints < 0) { movePoints = prev; return false; }
        return true;
    }

    /**
     * Two-phase action. The first call pays, saves the pose, switches to an action pose and sets
     * the path end. Later calls wait in state 12 or 13 until both sprite layers finish, then
     * restore the pose, resolve the hit and return controlState.
     */
    private static void strike() {
        // With no points left before the action starts, control goes back at once, and the next
        // check returns without doing anything because no pose is saved.
        if (movePoints == 0 && screenState != 12 && screenState != 13) {
            controlState = savedControlState;
        }
        if (movePoints <= 0 || screenState == 12 || screenState == 13) {
            // Both layers must finish and a pose must be saved. This keeps a refused strike from
            // restoring a stale pose.
            if (frontSprites[actorIndex].finished && backSprites[actorIndex].finished && savedScreen >= 0 && savedActor >= 0) {
                screenState = savedScreen;
                actorIndex = savedActor;
                savedScreen = -1;
                savedActor = -1;
                // A selectedWeapon of 28 finishes the animation but never calls resolveStrike.
                if (selectedWeapon != 28) {
                    resolveStrike();
                }
                controlState = savedControlState;
                // Clearing the path here keeps an old line from being reused by a later strike.
                pathX = -1;
                pathY = -1;
            }
            return;
        }
        // After paying, movePoints may be 0. The next call still enters the waiting branch because
        // screenState is then 12 or 13.
        if (!trySpendPoints()) { controlState = savedControlState; return; }
        actionTimer = 0;
        // resetTurn and selectActorAtCursor clear looping again.
        frontSprites[actorIndex].looping = true;
        backSprites[actorIndex].looping = true;
        savedScreen = screenState;
        savedActor = actorIndex;
        screenState = 12;
        int uclass = GameWorld.weaponClass(selectedWeapon);
        if (savedScreen == 9 || savedScreen == 10) {
            // Class 2 reaches two tiles and classes 0 and 1 reach one. Class 3 uses the world
            // pointer and leaves pathX/pathY at -1, so resolveStrike matches no line.
            if (uclass == 0) { actorIndex = 6; pathX = tileX; pathY = tileY + 1; }
            else if (uclass == 1) { actorIndex = 10; pathX = tileX; pathY = tileY + 1; }
            else if (uclass == 2) { actorIndex = 18; pathX = tileX; pathY = tileY + 2; }
            else if (uclass == 3) { GameWorld.setPointer(3, tileX, tileY, GameWorld.mapHeight - 1, 3, true); GameWorld.pointerActive = true; actorIndex = 6; }
        } else if (savedScreen == 8 || savedScreen == 11) {
            // Facing up mirrors the down case: reach is one tile for classes 0 and 1 and two tiles
            // for class 2.
            if (uclass == 0) { actorIndex = 7; pathX = tileX; pathY = tileY - 1; }
            else if (uclass == 1) { actorIndex = 11; pathX = tileX; pathY = tileY - 1; }
            else if (uclass == 2) { actorIndex = 19; pathX = tileX; pathY = tileY - 2; }
            else if (uclass == 3) { GameWorld.setPointer(1, tileX, tileY, 0, 3, true); GameWorld.pointerActive = true; actorIndex = 7; }
        } else if (savedScreen == 7 || savedScreen == 4) {
            if (uclass == 0) { actorIndex = 8; pathX = tileX - 1; pathY = tileY; }
            else if (uclass == 1) { actorIndex = 12; pathX = tileX - 1; pathY = tileY; }
            else if (uclass == 2) { actorIndex = 17; pathX = tileX - 2; pathY = tileY; }
            else if (uclass == 3) { GameWorld.setPointer(0, tileX, tileY, 0, 3, true); GameWorld.pointerActive = true; actorIndex = 8; }
        } else if (savedScreen == 6 || savedScreen == 5) {
            // Only a right-facing strike uses state 13. Both 12 and 13 block input and movement
            // alike.
            screenState = 13;
            if (uclass == 0) { actorIndex = 9; pathX = tileX + 1; pathY = tileY; }
            else if (uclass == 1) { actorIndex = 13; pathX = tileX + 1; pathY = tileY; }
            else if (uclass == 2) { actorIndex = 16; pathX = tileX + 2; pathY = tileY; }
            else if (uclass == 3) { GameWorld.setPointer(2, tileX, tileY, GameWorld.mapWidth - 1, 3, true); GameWorld.pointerActive = true; actorIndex = 9; }
        }
    }

    /**
     * Draws, at the player's pixel position minus the camera offset, uiSprites[2] first, then the
     * back and front sprite layers, and uiSprites[8] while actionTimer runs.
     */
    public static void drawActors() {
        if (screenState == 100) return;
        GameWorld.uiSprites[2].drawAt(pixelX - GameWorld.cameraX, pixelY - GameWorld.cameraY);
        backSprites[actorIndex].draw(pixelX - GameWorld.cameraX, pixelY - GameWorld.cameraY);
        frontSprites[actorIndex].draw(pixelX - GameWorld.cameraX, pixelY - GameWorld.cameraY);
        if (actionTimer > 0) {
            GameWorld.uiSprites[8].drawAt(pixelX - GameWorld.cameraX, pixelY - GameWorld.cameraY);
        }
        // On map type 3, the first overlay of the tile under the actor (or the target tile while
        // stepping) is drawn again on top, so it covers the player sprites.
        if (GameWorld.mapType == 3) {
            int dx, dy;
            if (tileFlag == 0) { dx = tileX; dy = tileY; }
            else { dx = targetX; dy = targetY; }
            // Bits 16 to 21 of mapData hold the group, and the low 16 bits index tiles.
            if ((GameWorld.mapData[dx][dy] >> 16 & 0x3f) != 0) {
                Sprite tile = GameWorld.tiles[GameWorld.mapData[dx][dy] & 0xffff];
                if (tile.overlays != null) {
                    tile = GameWorld.tiles[tile.overlays[0] & 0xffff];
                    // Tiles are 16 pixels, so tile coordinates are multiplied by 16 before the
                    // camera offset is taken away.
                    tile.drawAt(dx * 16 - GameWorld.cameraX, dy * 16 - GameWorld.cameraY);
                }
            }
        }
    }

    /**
     * Draws the popup text with anchor 20 (TOP | LEFT), 3 px right and 5 px above textY. Each call
     * lifts it one pixel.
     */
    public static void drawPopupText() {
        if (popupText == null) return;
        GameWorld.font.drawText(RPGGame.screenGraphics, popupText,
            pixelX - GameWorld.cameraX + 3, textY - GameWorld.cameraY - 5 + 0, 20);
        textY--;
        // adjustHealth starts textY at pixelY, so the text is cleared on the 12th call, when the
        // gap reaches 12.
        if (Math.abs(pixelY - textY) > 11) {
            textY = 0;
            popupText = null;
        }
    }

    /**
     * Ends the turn. actionTimer drops by one, health regenerates, power 2 goes to 0 and any other
     * power goes to 1, movePoints is refilled and the units take their turn.
     */
    private static void resetTurn() {
        if (actionTimer > 0) {
            actionTimer--;
        } else {
            actionTimer = 0;
        }
        recoverHealth();
        // When the power is neither 2 nor 1, it also becomes 1.
        if (power == 2) {
            power = 0;
        } else {
            power = 1;
        }
        movePoints = moveAllowance;
        // The units' turn: isAwaitingInput is false until updatePathing hands control back.
        controlState = 1;
        // Clears the 0x800000 flag of the tile the player stands on; processPendingMove tests this
        // bit on a step target.
        GameWorld.mapData[tileX][tileY] &= ~0x800000;
        GameWorld.needsRedraw = true;
        frontSprites[actorIndex].looping = false;
        backSprites[actorIndex].looping = false;
        GameWorld.advanceTurn();
    }

    /**
     * Called every frame in a level and after each weapon change. It picks a pose from facing,
     * unitClass and weapon, and keeps the current pose when actionAnimation returns -1.
     */
    public static void selectActorAtCursor() {
        int target;
        // actionAnimation returns an actor index or -1. On a match, both sprite layers restart from frame
        // 0 without looping.
        if ((target = GameWorld.actionAnimation(getDirection(), unitClass, selectedWeapon)) != -1) {
            actorIndex = target;
            frontSprites[actorIndex].frameIndex = 0;
            backSprites[actorIndex].frameIndex = 0;
            frontSprites[actorIndex].looping = false;
            backSprites[actorIndex].looping = false;
        }
    }

    /**
     * Loads both sprite layers and sets the starting stats, weapon and power. Values derived from
     * the base stats use the same formulas as refreshUnitStats.
     */
    public static void initPlayer() {
        GameWorld.repaintWith(1);
        backSprites = RPGGame.readSprites(301, false, GameWorld.skinImages[0], null);
        GameWorld.repaintWith(1);
        frontSprites = RPGGame.readSprites(302, false, GameWorld.skinImages[0], null);
        GameWorld.repaintWith(1);
        unitClass = 3;
        unitSizes = new int[3];
        unitSizes[0] = 2;
        unitSizes[1] = 1;
        unitSizes[2] = 1;
        baseSpeed = 7;
        baseMoves = 9;
        defense = 8;
        GameWorld.repaintWith(1);
        // With these stats: ((9>>1) + (7>>1) + (8>>2)) * 2 = (4 + 3 + 2) * 2 = 18.
        totalPower = ((baseMoves >> 1) + (baseSpeed >> 1) + (defense >> 2)) * unitSizes[0];
        // The multiply runs before the shift: 9 * 2 = 18, then >> 1 gives 9.
        attackPower = baseMoves * unitSizes[0] >> 1;
        maxHealth = baseSpeed * 10;
        health = maxHealth;
        experience = 0;
        level = 1;
        moveAllowance = baseMoves;
        movePoints = moveAllowance;
        // 7 + (8 >> 1) = 11 health restored per recovery.
        healAmount = baseSpeed + (defense >> 1);
        turnTimer = 0;
        GameWorld.repaintWith(1);
        GameWorld.hintLines = GameWorld.loadDialogLines(51, null);
        GameWorld.repaintWith(1);
        inventory = new int[6];
        inventoryCount = 1;
        inventory[0] = 23;
        selectedWeapon = inventory[0];
        selectedUnitSize = unitSizes[0];
        inventoryIndex = 0;
        powerSlots = new int[3];
        powerSlots[0] = 0;
        // Only the first powerCount entries of powerSlots are used; -1 marks an empty slot.
        powerSlots[1] = -1;
        powerSlots[2] = -1;
        powerCount = 1;
        GameWorld.repaintWith(1);
        // The starting power is id 0.
        power = powerSlots[0];
        powerLevels = new int[3];
        powerLevels[0] = 1;
        powerLevels[1] = 1;
        powerLevels[2] = 1;
        powerIndex = 0;
        stage = 1;
        GameWorld.repaintWith(1);
    }

    /**
     * Refills health and movePoints from the stats, and re-reads power from powerSlots.
     */
    public static void refreshUnitStats() {
        // Recomputes everything derived from the current weapon. itemKind selects one of the three
        // unitSizes entries that scale totalPower and attackPower.
        selectedWeapon = inventory[inventoryIndex];
        selectedUnitSize = unitSizes[GameWorld.itemKind(selectedWeapon)];
        totalPower = ((baseMoves >> 1) + (baseSpeed >> 1) + (defense >> 2)) * unitSizes[GameWorld.itemKind(selectedWeapon)];
        attackPower = baseMoves * unitSizes[GameWorld.itemKind(selectedWeapon)] >> 1;
        maxHealth = baseSpeed * 10;
        health = maxHealth;
        moveAllowance = baseMoves;
        movePoints = moveAllowance;
        healAmount = baseSpeed + (defense >> 1);
        power = powerSlots[powerIndex];
        // Runs "R3" only when unitClass is not 3 and stage is not 23, runs "R1" on stage 23, and
        // runs nothing otherwise.
        if (unitClass != 3 && stage != 23) {
            GameWorld.runCommand("R3");
        } else if (stage == 23) {
            GameWorld.runCommand("R1");
        }
    }

    /**
     * Moves 2 px per call, so a step takes 8 calls. When the coordinate lands on a multiple of 16,
     * the step commits the tile and settles into a facing state.
     */
    private static void stepMoveAnimation() {
        if (screenState == 2 || screenState == 3) {
            if (screenState == 3) { pixelX += 2; } else { pixelX -= 2; }
            if (pixelX % 16 == 0) {
                // A left step ends facing left (4). A right step ends facing right (5), with pose
                // 15, or 14 for unitClass 1.
                actorIndex = 5;
                if (screenState == 2) {
                    screenState = 4;
                } else {
                    actorIndex = 15;
                    if (unitClass == 1) actorIndex = 14;
                    screenState = 5;
                }
                tileX = targetX;
                // Steps outside a level are free.
                if (GameWorld.levelActive) movePoints--;
            }
        }
        if (screenState == 0 || screenState == 1) {
            if (screenState == 1) { pixelY -= 2; } else { pixelY += 2; }
            if (pixelY % 16 == 0) {
                // A down step ends in 10 and an up step in 11, the second code of each facing
                // pair.
                if (screenState == 0) {
                    screenState = 10;
                    actorIndex = 3;
                } else {
                    screenState = 11;
                    actorIndex = 4;
                }
                tileY = targetY;
                if (GameWorld.levelActive) movePoints--;
            }
        }
    }

    /**
     * A fresh press in a new direction only turns the actor. Walking starts when the actor already
     * faces that way, the key is held (lastKey is not -1), the state is 90, or no level is active,
     * and never during an action's pose (12, 13). Outside a level, walking ignores movePoints.
     */
    private static void processPendingMove() {
        // Saved so a step onto a tile without bit 0x800000 can be undone at the end.
        int savedState = screenState;
        int savedTargetX = targetX;
        int savedTargetY = targetY;
        int savedActorIndex = actorIndex;
        // New steps start only from a facing or initial state. Mid-step states skip this part and
        // go straight to the animation.
        if (screenState >= 4 && screenState != 12 && screenState != 13) {
            if (pendingAction == GameConstants.MOVE_RIGHT) {
                if (tileX + 1 < GameWorld.mapWidth) {
                    // Passes when the actor already faces right (5 or 6), a key is held, the state
                    // is 90, or no level is active. Any other facing only turns the actor.
                    if ((screenState != 4 && (screenState < 7 || screenState > 11)) || lastKey != -1 || screenState == 90 || !GameWorld.levelActive) {
                        if (movePoints > 0 && GameWorld.levelActive || !GameWorld.levelActive) {
                            int occupied;
                            // A unit on the target tile blocks the step, and that unit's
                            // deathMessage script runs instead.
                            if ((occupied = GameWorld.unitAt(tileX + 1, tileY)) != -1) {
                                GameWorld.runScript(GameWorld.monsters[occupied].deathMessage);
                            } else {
                                screenState = 3;
                                targetX = tileX + 1;
                                targetY = tileY;
                                actorIndex = 14;
                                if (unitClass == 1) actorIndex = 15;
                                lastKey = pendingAction;
                                // Bits 25 to 28 select a tileTags script, counted from 1, with 0
                                // meaning none. A value of 3 runs tileTags[2].
                                if ((GameWorld.mapData[tileX + 1][tileY] >> 25 & 0xf) != 0) {
                                    GameWorld.runScript(GameWorld.tileTags[(GameWorld.mapData[tileX + 1][tileY] >> 25 & 0xf) - 1]);
                                }
                            }
                        }
                    } else {
                        pendingAction = -1;
                        screenState = 6;
                        actorIndex = 15;
                    }
                }
            } else if (pendingAction == GameConstants.MOVE_LEFT) {
                if (tileX - 1 >= 0) {
                    if ((screenState != 5 && screenState != 6 && (screenState < 8 || screenState > 11)) || lastKey != -1 || screenState == 90 || !GameWorld.levelActive) {
                        if (movePoints > 0 && GameWorld.levelActive || !GameWorld.levelActive) {
                            int occupied;
                            if ((occupied = GameWorld.unitAt(tileX - 1, tileY)) != -1) {
                                GameWorld.runScript(GameWorld.monsters[occupied].deathMessage);
                            } else {
                                screenState = 2;
                                actorIndex = 2;
                                targetX = tileX - 1;
                                targetY = tileY;
                                lastKey = pendingAction;
                                if ((GameWorld.mapData[tileX - 1][tileY] >> 25 & 0xf) != 0) {
                                    GameWorld.runScript(GameWorld.tileTags[(GameWorld.mapData[tileX - 1][tileY] >> 25 & 0xf) - 1]);
                                }
                            }
                        }
                    } else {
                        pendingAction = -1;
                        screenState = 7;
                        actorIndex = 5;
                    }
                }
            } else if (pendingAction == GameConstants.MOVE_UP) {
                if (tileY - 1 >= 0) {
                    if (((screenState < 4 || screenState > 7) && screenState != 9 && screenState != 10) || lastKey != -1 || screenState == 90 || !GameWorld.levelActive) {
                        if (movePoints > 0 && GameWorld.levelActive || !GameWorld.levelActive) {
                            int occupied;
                            if ((occupied = GameWorld.unitAt(tileX, tileY - 1)) != -1) {
                                GameWorld.runScript(GameWorld.monsters[occupied].deathMessage);
                            } else {
                                actorIndex = 1;
                                screenState = 1;
                                targetX = tileX;
                                targetY = tileY - 1;
                                lastKey = pendingAction;
                                if ((GameWorld.mapData[tileX][tileY - 1] >> 25 & 0xf) != 0) {
                                    GameWorld.runScript(GameWorld.tileTags[(GameWorld.mapData[tileX][tileY - 1] >> 25 & 0xf) - 1]);
                                }
                            }
                        }
                    } else {
                        pendingAction = -1;
                        screenState = 8;
                        actorIndex = 4;
                    }
                }
            } else if (pendingAction == GameConstants.MOVE_DOWN) {
                // The same as tileY + 1 < mapHeight: the tile below must exist.
                if (tileY + 2 <= GameWorld.mapHeight) {
                    if (((screenState < 4 || screenState > 8) && screenState != 11) || lastKey != -1 || screenState == 90 || !GameWorld.levelActive) {
                        if (movePoints > 0 && GameWorld.levelActive || !GameWorld.levelActive) {
                            int occupied;
                            if ((occupied = GameWorld.unitAt(tileX, tileY + 1)) != -1) {
                                GameWorld.runScript(GameWorld.monsters[occupied].deathMessage);
                            } else {
                                actorIndex = 0;
                                screenState = 0;
                                targetX = tileX;
                                targetY = tileY + 1;
                                lastKey = pendingAction;
                                if ((GameWorld.mapData[tileX][tileY + 1] >> 25 & 0xf) != 0) {
                                    GameWorld.runScript(GameWorld.tileTags[(GameWorld.mapData[tileX][tileY + 1] >> 25 & 0xf) - 1]);
                                }
                            }
                        }
                    } else {
                        pendingAction = -1;
                        screenState = 9;
                        actorIndex = 3;
                    }
                }
            } else {
                // On release pendingAction is -1, so lastKey goes back to -1 and the next fresh
                // press in a new direction only turns the actor.
                lastKey = pendingAction;
            }
        }
        // Wraps out-of-range targets to 0 so the mapData lookup stays inside the array.
        if (targetX >= GameWorld.mapWidth) { targetX = 0; }
        if (targetY >= GameWorld.mapHeight) { targetY = 0; }
        // At rest targetX/targetY equal the current tile, so this reads the player's own tile.
        int tileValue = GameWorld.mapData[targetX][targetY];
        // A freshly chosen walking state (0 to 3) stands only if the target tile has bit 0x800000.
        // Otherwise state, target and pose revert, although lastKey and any tile script have
        // already been applied.
        if ((tileValue & 0x800000) != 0 || screenState > 3) {
            GameWorld.lastTileGroup = tileFlag;
            // lastTileGroup keeps the previous group value before tileFlag is updated.
            tileFlag = tileValue >> 16 & 0x3f;
            stepMoveAnimation();
        } else {
            screenState = savedState;
            targetX = savedTargetX;
            targetY = savedTargetY;
            actorIndex = savedActorIndex;
        }
    }

    public static void nextWeapon() {
        // Wraps cyclically. inventoryCount must be at least 1.
        if (++inventoryIndex >= inventoryCount) inventoryIndex = 0;
        selectedWeapon = inventory[inventoryIndex];
        selectedUnitSize = unitSizes[GameWorld.itemKind(selectedWeapon)];
        selectActorAtCursor();
    }

    public static void nextPower() {
        // Wraps to slot 0. Because power comes from powerSlots, powerCount must not include slots
        // holding -1.
        if (++powerIndex >= powerCount) powerIndex = 0;
        power = powerSlots[powerIndex];
    }

    public static void previousPower() {
        // Wraps to the last used slot.
        if (--powerIndex < 0) powerIndex = powerCount - 1;
        power = powerSlots[powerIndex];
    }

    /**
     * Mirrors nextWeapon, wrapping to the last used inventory slot.
     */
    public static void previousWeapon() {
        if (--inventoryIndex < 0) inventoryIndex = inventoryCount - 1;
        selectedWeapon = inventory[inventoryIndex];
        selectedUnitSize = unitSizes[GameWorld.itemKind(selectedWeapon)];
        selectActorAtCursor();
    }

    /**
     * Experience is applied before input. Soft right ends the turn. FIRE and 0 remember the
     * current controlState so the action can restore it when it ends. None of the three is taken
     * while an action (state 3 or 4) runs, and FIRE and 0 not during a step.
     */
    public static void updateFrame() {
        if (screenState == 100) return;
        gainExperience();
        if (GameWorld.levelActive) {
            // Refreshes the pose before input so an action pose matches the current facing and
            // weapon.
            selectActorAtCursor();
            if (pendingAction == GameConstants.SOFT_RIGHT && controlState < 3 && screenState >= 4) {
                pendingAction = -1;
                resetTurn();
            } else if (pendingAction == GameConstants.FIRE && !GameWorld.pointerActive && controlState < 3 && screenState >= 4) {
                pendingAction = -1;
                savedControlState = controlState;
                controlState = 3;
            } else if (pendingAction == GameConstants.NUM0 && !GameWorld.pointerActive && controlState < 3 && screenState >= 4) {
                pendingAction = -1;
                savedControlState = controlState;
                controlState = 4;
            }
            // An action keeps running on each call until it restores controlState. Power 1 shares
            // the strike path, while the other powers aim with pickTargetTile.
            if (controlState == 3) {
                strike();
            } else if (controlState == 4) {
                if (power == 1) {
                    strike();
                } else {
                    pickTargetTile();
                }
            }
        } else if (!GameWorld.levelActive && health != maxHealth && ++healTick >= 10) {
            healTick = 0;
            recoverHealth();
        }
        // Runs on every call, even in a level, but new steps are not started in action poses 12
        // and 13.
        processPendingMove();
    }

    private static void recoverHealth() {
        if (health != maxHealth) {
            adjustHealth(healAmount, 1);
        }
    }

    /**
     * Mode 0 deals damage and any other mode heals. Healing at full health does nothing.
     */
    public static void adjustHealth(int amount, int mode) {
        if (health == maxHealth && mode == 1) return;
        int old = health;
        if (mode == 0) {
            popupText = "-";
            health -= amount;
        } else {
            popupText = "+";
            health += amount;
        }
        // Death (state 100) stops both updateFrame and drawActors.
        if (health <= 0) {
            screenState = 100;
        } else if (health > maxHealth) {
            health = maxHealth;
        }
        // The popup shows the amount actually healed. For example, health 65, max 70 and a heal of
        // 11 leave 70 and show "+5". Damage always shows the full amount.
        if (mode == 1 && old + amount > maxHealth) {
            popupText += GameWorld.intToString(maxHealth - old);
        } else {
            popupText += GameWorld.intToString(amount);
        }
        textY = pixelY;
    }

    /**
     * Places the actor directly on a tile: pixels are the tile times 16, and the target equals the
     * tile, so no step is pending.
     */
    public static void setTilePosition(int newX, int newY) {
        tileX = newX;
        tileY = newY;
        pixelX = tileX << 4;
        pixelY = tileY << 4;
        targetX = tileX;
        targetY = tileY;
    }

    /**
     * Turns each walking state into the facing state of the same direction. Pixel and tile
     * positions are left as they are, and other states are unchanged.
     */
    public static void stopWalk() {
        if (screenState == 1) { screenState = 8; return; }
        if (screenState == 0) { screenState = 9; return; }
        if (screenState == 3) { screenState = 6; return; }
        if (screenState == 2) { screenState = 7; }
    }

    /**
     * Pending experience is applied only outside a level on screen modes 0 and 1, or in a level
     * while the world is waiting for input.
     */
    private static void gainExperience() {
        if (((GameWorld.screenMode == 0 || GameWorld.screenMode == 1) && !GameWorld.levelActive)
                || (GameWorld.levelActive && GameWorld.isAwaitingInput())) {
            previousExperience = experience;
            experience += pendingExperience;
            pendingExperience = 0;
            // Checks against the current level. At level 2 the threshold is 500 * 2 = 1000. The
            // level itself is not raised here; the code only switches to screen mode 10 and plays
            // a sound. Level 10 never triggers it.
            if (experience >= 500 * expThresholds[level - 1] && level < 10) {
                GameWorld.screenMode = 10;
                GameWorld.transition.start();
                GameWorld.playSound(4, 1);
            }
        }
    }

    /**
     * Routes the two commands through keyPressed as soft key presses, so both input paths end up
     * as the same pendingAction.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            keyPressed(leftSoftKey);
        } else if (command == secondaryCommand) {
            keyPressed(rightSoftKey);
        }
    }

    /**
     * Hits every unit on the straight line from the actor to the path end, inclusive. Units in
     * phase 100 are not attacked but still count as a hit, which suppresses playHitSound.
     */
    private static void resolveStrike() {
        int hit = 0;
        // Only straight lines along a row or column match. A path equal to the tile, or left at
        // -1, falls through with hit still 0.
        if (pathX > tileX && pathY == tileY) {
            for (int i = tileX + 1; i <= pathX; ++i) {
                int target;
                if ((target = GameWorld.unitAt(i, pathY)) != -1) {
                    hit = 1;
                    if (GameWorld.monsters[target].phase != 100) {
                        GameWorld.resolveAttack(target, true);
                    }
                }
            }
        } else if (pathX < tileX && pathY == tileY) {
            for (int i = tileX - 1; i >= pathX; --i) {
                int target;
                if ((target = GameWorld.unitAt(i, pathY)) != -1) {
                    hit = 1;
                    if (GameWorld.monsters[target].phase != 100) {
                        GameWorld.resolveAttack(target, true);
                    }
                }
            }
        } else if (pathY < tileY && pathX == tileX) {
            for (int i = tileY - 1; i >= pathY; --i) {
                int target;
                if ((target = GameWorld.unitAt(pathX, i)) != -1) {
                    hit = 1;
                    if (GameWorld.monsters[target].phase != 100) {
                        GameWorld.resolveAttack(target, true);
                    }
                }
            }
        } else if (pathY > tileY && pathX == tileX) {
            for (int i = tileY + 1; i <= pathY; ++i) {
                int target;
                if ((target = GameWorld.unitAt(pathX, i)) != -1) {
                    hit = 1;
                    if (GameWorld.monsters[target].phase != 100) {
                        GameWorld.resolveAttack(target, true);
                    }
                }
            }
        }
        // The sound plays only when no unit was found along the line.
        if (hit == 0) {
            GameWorld.playHitSound(selectedWeapon);
        }
    }

    /**
     * Facing codes for actionAnimation: 0 down, 1 right, 2 up, 3 left.
     */
    private static int getDirection() {
        if (screenState == 9 || screenState == 10) return 0;
        if (screenState == 6 || screenState == 5) return 1;
        if (screenState == 8 || screenState == 11) return 2;
        if (screenState == 7 || screenState == 4) return 3;
        return -1;
    }

    /**
     * Takes the base cost minus (defense + level) / (10 - level), clamped to at least 1. With
     * defense 8 at level 1: 9 / 9 = 1, so the cost is the base minus 1. At level 5: 13 / 5 = 2.
     */
    public static int getActionCost() {
        int cost = GameWorld.basePowerCost(power);
        int remaining = cost - (defense + powerLevels[power]) / (9 - powerLevels[power] + 1);
        if (remaining <= 0) remaining = 1;
        return remaining;
    }

    /**
     * Returns true when no URL is set. Otherwise it returns the result of MIDlet.platformRequest,
     * which is true when the MIDlet must exit before the request can be handled. Any exception
     * yields false.
     */
    public static final boolean openUrl() {
        if (platformUrl == null) return true;
        try {
            return RPGGame.instance.platformRequest(platformUrl);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the held key so no action continues while the canvas is hidden.
     */
    public final void hideNotify() {
        pendingAction = -1;
    }

    public final void keyPressed(int keyCode) {
        // cheat tracking
        if (GameWorld.screenMode == 8) {
            // A wrong key resets the match, and that key is not retried as the first key of the
            // sequence.
            if (cheatCode[cheatIndex] == keyCode) {
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    cheatIndex = 0;
                    cheatEnabled = !cheatEnabled;
                    // Sound is forced on for the confirmation and the player's setting is then
                    // restored.
                    boolean soundWas = SoundPlayer.soundEnabled;
                    SoundPlayer.soundEnabled = true;
                    GameWorld.playSound(4, 1);
                    SoundPlayer.soundEnabled = soundWas;
                }
            } else {
                cheatIndex = 0;
            }
        } else if (GameWorld.screenMode == 0 && cheatEnabled) {
            // Indices 0 to 3 are compared against the stored keys, and indices 4 and 5 take
            // digits. Matching keys fall through and also act as normal input.
            if (cheatBufferIndex < cheatBuffer.length - 2 || cheatBufferIndex >= cheatBuffer.length) {
                if (cheatBuffer[cheatBufferIndex] == keyCode) {
                    cheatBufferIndex++;
                } else {
                    cheatBufferIndex = 0;
                }
            } else {
                // keyCode - KEY_NUM0 maps KEY_NUM0..KEY_NUM9 to 0..9. For example, digits 0 then 5 give
                // level 5, so levelOverride becomes 4.
                cheatBuffer[cheatBufferIndex] = keyCode - KEY_NUM0;
                cheatBufferIndex++;
                // The digits are consumed here and never reach the key mapping below.
                if (cheatBufferIndex == cheatBuffer.length) {
                    cheatBufferIndex = 0;
                    int lvl = cheatBuffer[cheatBuffer.length - 2] * 10 + cheatBuffer[cheatBuffer.length - 1];
                    // Only levels 1 to 24 (the row count of levelTable) are accepted; anything
                    // else leaves levelOverride unchanged.
                    if (lvl > 0 && lvl <= levelTable.length) {
                        levelOverride = lvl - 1;
                    }
                }
                return;
            }
        }
        // Soft keys are matched on their raw codes before any game action mapping.
        if (keyCode == rightSoftKey || keyCode == rightSoftKeyAlt) {
            pendingAction = GameConstants.SOFT_RIGHT;
            return;
        }
        if (keyCode == leftSoftKey || keyCode == leftSoftKeyAlt) {
            pendingAction = GameConstants.SOFT_LEFT;
            return;
        }
        int gameAction = this.getGameAction(keyCode);
        // Number keys are tested first, so a key that is also mapped as a game action follows its
        // number key meaning.
        if (keyCode == KEY_NUM4) {
            pendingAction = GameConstants.MOVE_LEFT;
        } else if (keyCode == KEY_NUM6) {
            pendingAction = GameConstants.MOVE_RIGHT;
        } else if (keyCode == KEY_NUM2) {
            pendingAction = GameConstants.MOVE_UP;
        } else if (keyCode == KEY_NUM8) {
            pendingAction = GameConstants.MOVE_DOWN;
        } else if (keyCode == KEY_NUM1) {
            pendingAction = GameConstants.NUM1;
        } else if (keyCode == KEY_NUM5) {
            pendingAction = GameConstants.FIRE;
        } else if (keyCode == KEY_NUM0) {
            pendingAction = GameConstants.NUM0;
        } else if (keyCode == KEY_NUM3) {
            pendingAction = GameConstants.NUM3;
        } else if (keyCode == KEY_NUM7) {
            pendingAction = 11;
        } else if (gameAction == LEFT) {
            pendingAction = GameConstants.MOVE_LEFT;
        } else if (gameAction == RIGHT) {
            pendingAction = GameConstants.MOVE_RIGHT;
        } else if (gameAction == UP) {
            pendingAction = GameConstants.MOVE_UP;
        } else if (gameAction == DOWN) {
            pendingAction = GameConstants.MOVE_DOWN;
        } else if (gameAction == FIRE) {
            pendingAction = GameConstants.FIRE;
        } else if (keyCode == KEY_POUND) {
            pendingAction = 13;
        } else if (keyCode == KEY_STAR) {
            pendingAction = 12;
        }
        // In screen modes 8, 14 and 2, FIRE acts as the left soft key.
        if (GameWorld.screenMode == 8 || GameWorld.screenMode == 14 || GameWorld.screenMode == 2) {
            if (pendingAction == GameConstants.FIRE) {
                pendingAction = GameConstants.SOFT_LEFT;
            }
        }
    }

    /**
     * Any key release clears the single pendingAction, even when another key is still down.
     */
    public final void keyReleased(int keyCode) {
        pendingAction = -1;
    }

    /**
     * Stores the Graphics in RPGGame.screenGraphics for the other drawing code. A hudImage, when
     * present, is centred and replaces the world view; for example, width 176 and image width 100
     * give x = 88 - 50 = 38.
     */
    public final void paint(Graphics g) {
        RPGGame.screenGraphics = g;
        if (GameWorld.hudImage != null) {
            RPGGame.screenGraphics.drawImage(GameWorld.hudImage,
                (GameWorld.screenWidth >> 1) - (GameWorld.hudImage.getWidth() >> 1),
                (GameWorld.screenHeight >> 1) - (GameWorld.hudImage.getHeight() >> 1),
                Graphics.TOP | Graphics.LEFT);
        } else if (RPGGame.initDone) {
            GameWorld.paint();
        }
    }

    public final void initCommands() {
        // The listener must be set for commandAction to receive the two commands.
        this.setCommandListener(this);
        this.addCommand(okCommand);
        this.addCommand(secondaryCommand);
        // Left and right soft key codes
        leftSoftKey = -6;
        rightSoftKey = -7;
    }

    /**
     * Forces a full redraw when the canvas becomes visible again.
     */
    public final void showNotify() {
        GameWorld.needsRedraw = true;
    }
}
