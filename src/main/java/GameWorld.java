/*
 * Holds the shared state of the tile map, its units and the menus in static fields, and drives
 * them through two entry points: update reads GameCanvas.pendingAction and advances the battle,
 * the projectile and the menus, and paint draws the loading view, a menu box or the world. Maps
 * come from packed resource files through loadLevel, which fills tiles, mapData and monsters.
 * Scripts of space-separated commands stored with maps, world edges and unit records run through
 * runScript and runCommand. Command B1 calls advanceTurn until levelActive is set; updatePathing
 * then alternates between player input and the units' moves, and endLevel closes the battle once
 * advanceTurn finds every living unit on playerTeam. Each mapData cell packs a tile index, a
 * region code and flag bits that drawing, path search and hit tests all read, and dialogs.d
 * supplies settings, labels and the wrapped page text.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameWorld {
  /**
   * Indexed by the low 16 bits of a mapData cell and of each overlays entry. loadLevel builds it
   * by appending every tile section of the map in file order, and drawTile skips null entries.
   */
  public static Sprite[] tiles;
  public static String[] hintLines;
  /**
   * True from the moment advanceTurn finds no unit left in phase 1 until endLevel runs. While it
   * is true, update calls updatePathing instead of the idle per-unit updateTurn loop, and the
   * script commands K, A, T, C and J change what they do.
   */
  public static boolean levelActive;
  public static String[] statNames;
  /**
   * screenWidth divided by the pixel width of "W", set in loadAssets; wrapText copies it into
   * wrapChars and uses it as the chunk length when an overflowing line has no space to break at.
   */
  public static int maxCharsPerLine;
  public static int wrapChars;
  /**
   * Position of the world-map cursor in world cells, used only while cursorMode is set; it starts
   * at worldX/worldY and update moves it one cell per key press inside the map.
   */
  public static int cursorX;
  public static int cursorY;
  /**
   * Selects what paint and update do: 0 is the plain world, 1 the world with a recenter on the
   * next paintWorld, 2 the menu opened by SOFT_LEFT, 3 and 4 the weapon and power boxes over the
   * world, 5, 6 and 15 scrolling pages, 8 the title menu, 9 the stat list, 10 to 13 the level-up
   * steps and 14 the settings box.
   */
  public static int screenMode;
  public static Image backImage;
  public static String[] menuItems;
  public static boolean gameOver;
  /**
   * Region code whose cells canSkipTile last let through for drawing. It is nonzero only while the
   * player stands in a region (tileFlag > 0), and on partial redraws drawTile then draws base
   * tiles of that region only.
   */
  public static int highlightGroup;
  public static int mapHeight;
  public static int worldX;
  public static int worldY;
  public static Sprite[] uiSprites;
  /**
   * Id of the loaded map, -1 before the first load. Map 0 is the world map whose edges checkWarp
   * handles and on which spawnEncounter rolls encounters.
   */
  public static int mapType;
  public static String[] pointsLabels;
  public static String[] dialogLines;
  /**
   * While true, paint shows only paintMode(transitionPhase) and drawTile draws nothing, so level
   * data that is still being built is never drawn.
   */
  public static boolean loading;
  /**
   * The argument repaintWith hands to paintMode: 0 during map loads draws the status bar, any
   * other value draws the hero icon.
   */
  public static int transitionPhase;
  public static String[] optionLabels;
  /**
   * Indexed [x][y]. Bits 0-15 index tiles, bits 16-21 hold a region code, bit 22 (0x400000) lets
   * drawTile draw the base tile, bit 23 (0x800000) is the open bit that findPath treats as
   * walkable, and bits 25-28 hold a 1-based index into tileTags.
   */
  public static int[][] mapData;
  public static Image frameImage;
  /**
   * Index into monsters of the unit whose turn updatePathing runs; it returns to 0 when a battle
   * starts or ends and when the last unit of a round finishes.
   */
  public static int currentUnitIndex;
  /**
   * Carries a full-redraw request past the end of paintWorld, which clears needsRedraw and then
   * sets it again from this flag.
   */
  public static boolean redrawPending;
  public static String[] buttonLabels;
  /**
   * First visible row of the page, list or menu on screen; wrapText and resetMenu reset it to 0.
   */
  public static int scrollOffset;
  /**
   * Points left to spend in the current level-up step (modes 11 to 13); handleKeys spends and
   * refunds them.
   */
  public static int pendingCount;
  /**
   * Scratch grid for findPath, indexed [x][y]; it exists only during a call and is null
   * afterwards.
   */
  public static int[][] pathDistance;
  /**
   * When true, drawTile draws every visible cell instead of only those canSkipTile lets through.
   * Camera moves, mode changes and unit state changes set it, and paintWorld clears it at the end
   * of each non-cursor frame.
   */
  public static boolean needsRedraw = true;
  /**
   * Set by canSkipTile when a cell must be drawn (animated, or next to the player); drawTile reads
   * it as a reason to draw the base tile and clears it.
   */
  public static boolean hoveredBlocked;
  public static int screenHeight;
  public static int screenWidth;
  /**
   * Edge scripts that checkWarp runs when the player leaves map 0 on that side. They are read from
   * scr.s only while all four are null, and unloadLevel keeps them when the next map is 0.
   */
  public static String scriptSouth;
  public static String scriptWest;
  public static String scriptEast;
  public static String scriptNorth;
  /**
   * World-map cursor mode: update moves cursorX/cursorY instead of playing, and paintWorld draws
   * tiles, tag texts and the cursor instead of units and the status bar.
   */
  public static boolean cursorMode;
  public static Image panelImage;
  /**
   * Font height, set by wrapText; every layout in paintMenu is measured in it.
   */
  public static int lineHeight;
  /**
   * Rows of text a page can show; wrapText sets it to the screen height in lines minus 2, and the
   * stat list (mode 9) replaces it.
   */
  public static int visibleRows;
  /**
   * Number of valid entries in pageLines, or of statNames while mode 9 is shown.
   */
  public static int listLength;
  /**
   * Lines from the last wrapText call; the page modes 5, 6 and 15 draw them.
   */
  public static String[] pageLines;
  /**
   * Tiles that fit on screen, rounded up in loadAssets; cursor mode adds one row while it is
   * active.
   */
  public static int viewTilesY;
  public static int viewTilesX;
  public static int mapWidth;
  public static String[] weaponNames;
  /**
   * Index in tiles of the last sprite of the section of type 16; drawStatusBar crops the weapon
   * icon out of that sprite's sheet.
   */
  public static int entranceIndex;
  public static String[] classNames;
  /**
   * Pixel offset of the view, derived by paintWorld from viewMinTileX/Y and the pads.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Zero when the screen size is a multiple of 16, otherwise negative: screen size minus the
   * rounded-up tile span. paintWorld subtracts it when the window touches the right or bottom map
   * edge, which moves the camera right or down.
   */
  public static int cameraPadX;
  public static int cameraPadY;
  /**
   * Unit that attackBlocked finds on the attacking unit's target cell, -1 for none; resolveAttack
   * reads it right after that call.
   */
  public static int targetIndex;
  /**
   * Counts 5 down to 1 in drawHero to bob the marker drawn above the hero icon while movePoints is
   * 0.
   */
  public static int blinkTimer;
  /**
   * State of drawPanel's pulsing fill: flashRed moves by 15 per call between 0 and 255, and
   * flashUp gives the direction.
   */
  public static boolean flashUp;
  public static int charWidth;
  public static int flashRed;
  /**
   * Map-0 edges crossed since the last loadLevel; checkWarp tests it for the stage-23 rule.
   */
  public static int edgeCrossings;
  /**
   * Selected entry in the current menu or level-up step; resetMenu sets it to 0.
   */
  public static int menuCursor;
  /**
   * Taken from respawnCounts for the current map when a battle starts.
   */
  public static int respawnsLeft;
  /**
   * Which projectile sprite drawPointer uses (0, 1 or 3), -1 when none.
   */
  public static int cursorKind;
  /**
   * Set by setting 99 in dialogs.d; with it, wrapText cuts an overlong word mid-word.
   */
  public static boolean fastText;
  private static boolean backLoaded;
  public static BitmapFont font;
  public static boolean pointerHitsUnits;
  public static boolean swapSoftKeys;
  public static int lastTileGroup;
  /**
   * Script stored with the current map, read by loadScript. loadLevel runs it and then clears it;
   * endLevel runs whatever it holds, and runScript ignores null.
   */
  public static String pendingScript;
  /**
   * Ten wrapped texts from dialogs.d, picked by the number after the first character of a tileTags
   * entry; paintWorld draws them over tagged cells on the world map.
   */
  public static String[][] tileTexts;
  public static Image extraImage;
  /**
   * Tile coordinate on the travel axis at which updatePointer ends the flight.
   */
  public static int pointerStop;
  public static int pointerDirection;
  /**
   * Units of the current map, null when it has none; loadLevel sorts them by moveAllowance,
   * highest first. Units in phase 100 stay in the array and are skipped by unitAt and the win
   * check.
   */
  public static BattleUnit[] monsters;
  /**
   * Tile the camera follows during the units' turn, -1 when the player's tile is followed instead.
   */
  public static int pathTargetX;
  public static int pathTargetY;
  /**
   * Values of the three entries of the current level-up step as they were when the step opened;
   * taking points back stops at them.
   */
  public static int savedStat0;
  public static int savedStat1;
  public static int savedStat2;
  /**
   * Mode restored when the SOFT_LEFT menu or a page closes without a gain message.
   */
  public static int savedScreenMode;
  /**
   * highlightGroup as of the last paintWorld, -1 when none; canSkipTile compares the two so a
   * region is drawn once after the player enters it and skipped afterwards.
   */
  public static int lastFlagTile = -1;
  /**
   * Camera position at the previous paintWorld; any change forces a full redraw.
   */
  public static int lastCameraX;
  public static int lastCameraY;
  public static String[] resultLines;
  public static SoundPlayer soundPlayer;
  /**
   * Guards openScene so at most one scene opens per runScript call; runScript clears it when it
   * finishes.
   */
  public static boolean sceneShown;
  public static Random random;
  public static int[] respawnCounts;
  public static boolean saveExists;
  /**
   * Strings read with the map. A cell's bits 25-28 minus 1 index this array, and the text after an
   * entry's first character must parse as a tileTexts index.
   */
  public static String[] tileTags;
  /**
   * Visible tile window, min inclusive and max exclusive, recomputed by paintWorld and
   * centerCamera.
   */
  public static int viewMinTileX;
  public static int viewMaxTileX;
  public static int viewMinTileY;
  public static int viewMaxTileY;
  public static Image selectorImage;
  /**
   * Slot 0 is loaded in loadAssets and kept across maps; unloadLevel drops slots 1 to 3, and the R
   * command loads slot 1 or 0 when needed.
   */
  public static Image[] skinImages;
  /**
   * Tile the projectile is in; while pointerActive, paintWorld and centerCamera follow it with the
   * camera.
   */
  public static int pointerTileX;
  public static int pointerTileY;
  /**
   * Last unit the projectile hit, so one flight hits each unit only once.
   */
  public static int lastPointerUnit;
  /**
   * Pixels the projectile moves per update.
   */
  public static int pointerSpeed;
  public static int pointerPixelX;
  public static int pointerPixelY;
  /**
   * Set when the title menu opens scene 58; mode 5 then uses the same layout and scroll limit as
   * modes 6 and 15.
   */
  public static boolean menuHideFooter;
  public static String dialogHeader;
  public static boolean pointerActive;
  /**
   * Horizontal pixel shift of the projectile sprite, chosen by setPointer from kind and direction.
   */
  public static int pointerOffset;
  public static String[] uiStrings;
  public static Image titleImage;
  private static boolean titleLoaded;
  /**
   * Set while the units move in updatePathing; on the next player frame it triggers one recenter
   * on the player and is cleared.
   */
  public static boolean waitingCommit;
  public static String[] damageRanges;
  /**
   * The splash image that GameCanvas.paint draws centered in place of the world.
   */
  public static Image hudImage;
  public static Transition transition = new Transition();
  public static int frameCounter;

  static {
    // -1 here marks "none": no map loaded, no camera target, no projectile and no last hit.
    mapType = -1;
    pathTargetX = -1;
    pathTargetY = -1;
    sceneShown = false;
    pointerDirection = -1;
    pointerStop = -1;
    cursorKind = -1;
    pointerSpeed = 3;
    lastPointerUnit = -1;
    // Indexed by selectedWeapon - 23 in paintMenu, covering ids 23..28.
    damageRanges = new String[] { "1-4", "1-7", "4-8", "7-11", "11-18", "3-5" };
    respawnCounts = new int[] { 0, 0, 0, 0, 0, 0, 4, 0, 0, 4, 0, 0 };
    swapSoftKeys = false;
    fastText = false;
    backLoaded = false;
    titleLoaded = false;
  }

  /**
   * Runs after every map load and map-0 edge crossing. On map 0 with unitClass 3 and
   * RPGGame.loadingSave false, randRange(10) <= 5 gives an even chance of placing one unit in
   * monsters[0], then B1 starts a battle if any unit is alive. j1 is a roll of 1..level capped at
   * 4, and up to level 3 the kind is always 1. Example: level 6, j1 = 4 and kind 3 give k = 27, i2
   * = 3 and i3 = 3, so the call is BattleUnit(3, x, y, 3, 13, 4, 13, 27, 3, 1, 0).
   */
  private static void spawnEncounter() {
    if (mapType == 0 && !RPGGame.loadingSave && GameCanvas.unitClass == 3) {
      if (randRange(10) <= 5) {
        System.gc();
        // An array already filled by loadLevel is reused, so the encounter replaces the unit in
        // monsters[0].
        if (monsters == null) {
          monsters = new BattleUnit[1];
          System.gc();
        }
        int j1 = randRange(GameCanvas.level);
        if (j1 > 4) {
          j1 = 4;
        }
        int kind;
        if (GameCanvas.level <= 3) {
          kind = 1;
        } else {
          // randRange(4) - 1 gives kind 0..3.
          kind = randRange(4) - 1;
        }
        System.gc();
        // tileXs and tileYs are paired by index, and m is 0..3.
        int[] tileXs = { 9, 5, 7, 11 };
        int[] tileYs = { 5, 7, 8, 8 };
        System.gc();
        // Each kind derives k and i2 from j1; kind 2 caps k at 15, so j1 = 3 gives 13 + 3 = 16 and
        // then 15.
        int k = 1;
        int i2 = 1;
        if (kind == 0) {
          k = 5 + j1 - 1;
          i2 = j1;
        } else if (kind == 1) {
          k = j1 - 1;
          i2 = j1 - 1;
        } else if (kind == 2) {
          k = 13 + j1;
          if (k == 16) {
            k = 15;
          }
          i2 = 1;
        } else if (kind == 3) {
          k = 23 + j1;
          i2 = j1 - 1;
        }
        // i3 is j1 with 4 lowered to 3, and at most 2 for kind 1.
        int i3 = j1;
        if (j1 > 3) {
          i3--;
        }
        if (kind == 1 && i3 > 2) {
          i3 = 2;
        }
        int m = randRange(4) - 1;
        System.gc();
        monsters[0] = new BattleUnit(kind, tileXs[m], tileYs[m], i2, 10 + i3, j1, 10 + i3, k, i3, 1, 0);
        System.gc();
        // Units from map files read their wanderTargets from the record; the spawned one gets an
        // empty array.
        monsters[0].wanderTargets = new int[0];
      }
      System.gc();
      needsRedraw = true;
      // screenMode 1 makes the next paintWorld recenter. B1 runs even when no unit was placed; it
      // does nothing when monsters is null or every unit is in phase 100.
      screenMode = 1;
      handleBattleCommand("B1");
    }
  }

  /**
   * Puts every unit on team playerTeam + 1, then starts the sequence. advanceTurn counts a unit as
   * still in play while its teamId differs from playerTeam.
   */
  public static void endTurn() {
    if (monsters != null) {
      for (int i = 0; i < monsters.length; i++) {
        monsters[i].teamId = GameCanvas.playerTeam + 1;
      }
      // runCommand routes B1 to handleBattleCommand, which does nothing if every unit is already
      // in phase 100.
      runCommand("B1");
    }
  }

  /**
   * Called by update each frame while levelActive. On the player's turn it reopens the player's
   * cell and lets GameCanvas.updateFrame run; on the units' turn it steps the unit at
   * currentUnitIndex, moves on when that unit is done, and after the last unit picks the next
   * controlState. pathTargetX/Y follow the active unit so paintWorld keeps it in view.
   */
  private static void updatePathing() {
    if (isAwaitingInput()) {
      // The first player frame after the units moved recenters on the player through screenMode 1.
      if ((pathTargetX != -1 && pathTargetY != -1) || waitingCommit) {
        pathTargetX = -1;
        pathTargetY = -1;
        screenMode = 1;
      }
      // The player's cell is open on the player's turn and closed while the units move (below).
      mapData[GameCanvas.tileX][GameCanvas.tileY] |= 0x800000;
      GameCanvas.updateFrame();
      waitingCommit = false;
      return;
    }
    if (monsters != null) {
      waitingCommit = true;
      // The player's sprites stop animating while the units act.
      GameCanvas.backSprites[GameCanvas.actorIndex].looping = false;
      GameCanvas.frontSprites[GameCanvas.actorIndex].looping = false;
      if (monsters[currentUnitIndex].phase != 100) {
        mapData[GameCanvas.tileX][GameCanvas.tileY] &= ~0x800000;
      }
      // A unit without moves left is reset, and the index moves on unless it is already on the
      // last unit.
      if (monsters[currentUnitIndex].movesLeft == 0) {
        monsters[currentUnitIndex].resetIdle();
        if (currentUnitIndex + 1 != monsters.length) {
          currentUnitIndex++;
        }
      }
      if (monsters[currentUnitIndex].movesLeft != 0) {
        monsters[currentUnitIndex].update();
      }
      // Once the unit reports turnDone == 1 the next one takes over; passing the last unit ends
      // the round.
      if (monsters[currentUnitIndex].turnDone == 1) {
        currentUnitIndex++;
        if (currentUnitIndex >= monsters.length) {
          mapData[GameCanvas.tileX][GameCanvas.tileY] |= 0x800000;
          currentUnitIndex = 0;
          // Control goes to state 0 when it was not 0 and either several units exist or baseMoves
          // reaches the first unit's moveAllowance, otherwise to state 2. isAwaitingInput is true
          // in state 2, and in state 0 only while baseMoves is at least the current unit's
          // moveAllowance, so with a lower baseMoves the units act another round.
          if (GameCanvas.controlState != 0 && (monsters.length != 1 || GameCanvas.baseMoves >= monsters[currentUnitIndex].moveAllowance)) {
            GameCanvas.controlState = 0;
          } else {
            GameCanvas.controlState = 2;
          }
        }
      }
      if (monsters[currentUnitIndex].phase != 100) {
        pathTargetX = monsters[currentUnitIndex].tileX;
        pathTargetY = monsters[currentUnitIndex].tileY;
        return;
      }
      pathTargetY = -1;
      pathTargetX = -1;
    }
  }

  /**
   * Before the level is active, this prepares the units and activates the level once no unit is in
   * phase 1; handleBattleCommand calls it in a loop until then. While active, it ends the level
   * once every living unit has teamId equal to playerTeam.
   */
  public static void advanceTurn() {
    if (!levelActive) {
      int i = 0;
      GameCanvas.selectActorAtCursor();
      currentUnitIndex = 0;
      GameCanvas.popupText = null;
      for (int i1 = 0; i1 < monsters.length; i1++) {
        // A unit without a tileCode takes the region bits of its starting cell; drawUnits compares
        // it with the region of the cell it stands in.
        if (monsters[i1].tileCode == 0) {
          monsters[i1].tileCode = mapData[monsters[i1].tileX][monsters[i1].tileY] >> 16 & 0x3F;
        }
        monsters[i1].prevX = monsters[i1].absX;
        monsters[i1].prevY = monsters[i1].absY;
        // Units in phase 1 are advanced once per call, and the level cannot start while any
        // remains in phase 1, so the loop in handleBattleCommand ends only when none is left.
        if (monsters[i1].phase == 1) {
          i = 1;
          monsters[i1].goalCode = monsters[i1].nextStep;
          monsters[i1].advanceAnim();
        }
      }
      // No unit is left in phase 1: all units are restored, the cells of living ones are closed,
      // and the battle goes active.
      if (i == 0) {
        for (int i1 = 0; i1 < monsters.length; i1++) {
          monsters[i1].restoreState();
          if (monsters[i1].phase != 100) {
            mapData[monsters[i1].tileX][monsters[i1].tileY] &= ~0x800000;
          }
        }
        // respawnCounts has 12 entries, so mapType must be 0..11 here.
        respawnsLeft = respawnCounts[mapType];
        levelActive = true;
        GameCanvas.freezeUsed = false;
        GameCanvas.controlState = 0;
        GameCanvas.selectActorAtCursor();
        // When the units move first, the player's sprites stop looping at once.
        if (!isAwaitingInput()) {
          GameCanvas.backSprites[GameCanvas.actorIndex].looping = false;
          GameCanvas.frontSprites[GameCanvas.actorIndex].looping = false;
        }
        GameCanvas.pendingAction = -1;
      }
      return;
    }
    int i = 0;
    // Win check: the battle ends once no living unit has a teamId other than playerTeam.
    for (int i1 = 0; i1 < monsters.length; i1++) {
      if (monsters[i1].teamId != GameCanvas.playerTeam && monsters[i1].phase != 100) {
        i = 1;
        break;
      }
    }
    if (i == 0) {
      GameCanvas.pendingAction = -1;
      endLevel();
    }
  }

  /**
   * Centers the visible window on the focus tile that paintWorld also picks: the cursor in cursor
   * mode; otherwise the player before the level is active, and during a battle the flying
   * projectile, then the followed unit, then the player. The steps reduce to viewMinTileX = focusX
   * - viewTilesX / 2 and viewMinTileY = focusY - viewTilesY / 2, so with 11 columns and focus 20
   * the window spans 15 to 26. Nothing is clamped here; paintWorld clamps the result to the map.
   */
  private static void centerCamera() {
    int i;
    int j;
    if (!cursorMode) {
      i = pathTargetX != -1 ? pathTargetX : GameCanvas.tileX;
      j = pathTargetY != -1 ? pathTargetY : GameCanvas.tileY;
      if (pointerActive) {
        i = pointerTileX;
        j = pointerTileY;
      }
      if (!levelActive) {
        i = GameCanvas.tileX;
        j = GameCanvas.tileY;
      }
    } else {
      i = cursorX;
      j = cursorY;
    }
    viewMinTileX = viewMaxTileX - 2;
    viewMaxTileX = viewMinTileX + viewTilesX;
    int k = (viewMaxTileX - viewMinTileX) / 2 + viewMinTileX;
    viewMinTileX += i - k;
    viewMaxTileX = viewMinTileX + viewTilesX;
    viewMinTileY = viewMinTileY - viewTilesY + 2;
    if (viewMinTileY < 0) {
      viewMinTileY = 0;
    }
    viewMaxTileY = viewMinTileY + viewTilesY;
    int l = (viewMaxTileY - viewMinTileY) / 2 + viewMinTileY;
    viewMinTileY += j - l;
    viewMaxTileY = viewMinTileY + viewTilesY;
    needsRedraw = true;
  }

  /**
   * Tears down the level while loading is set, so paint draws only paintMode, then leaves
   * screenMode 8 with menuCursor 0 after GameCanvas.initPlayer.
   */
  private static void returnToTitle() {
    loading = true;
    levelActive = false;
    unloadLevel(0);
    menuCursor = 0;
    RPGGame.gameStarted = false;
    GameCanvas.screenState = 90;
    GameCanvas.actorIndex = 3;
    screenMode = 8;
    GameCanvas.initPlayer();
    GameCanvas.previousExperience = 0;
    viewTilesY++;
    loading = false;
  }

  /**
   * Closes whatever box or page is open: clears the page and scroll state and, once a game has
   * started, returns to the plain world view (mode 0). Callers that want another mode set it after
   * this call.
   */
  private static void resetMenu() {
    needsRedraw = true;
    GameCanvas.pendingAction = -1;
    pageLines = null;
    scrollOffset = 0;
    listLength = 0;
    wrapChars = 0;
    visibleRows = 0;
    menuCursor = 0;
    menuHideFooter = false;
    if (RPGGame.gameStarted) {
      screenMode = 0;
    }
  }

  /**
   * Routes each frame: the loading view while loading, paintMenu for mode 2 and modes 5 to 15,
   * otherwise paintWorld, which covers modes 0, 1, 3 and 4 and reaches paintMenu through drawPanel
   * for 3 and 4.
   */
  public static void paint() {
    if (loading) {
      paintMode(transitionPhase);
    } else if ((screenMode == 2) || ((screenMode > 4) && (screenMode < 16))) {
      paintMenu();
    } else {
      paintWorld();
    }
  }

  /**
   * Draws a box at (x1, y1) of size w by h: the tiled frameImage fill, an outline, a second inset
   * outline for styles 2 and 3, and a rule one font height plus 4 px above the bottom edge that
   * sets off the soft-key labels. The clip reaches 2 px past each side and stays set after the
   * call.
   */
  private static void drawFrame(int x1, int y1, int w, int h, int style) {
    // Mode 6 pages get the title background behind the box.
    if (screenMode == 6) {
      drawBackground();
    }
    RPGGame.screenGraphics.setClip(x1 - 2, y1 - 2, w + 4, h + 4);
    if (frameImage != null) {
      for (int x = x1; x < x1 + w; x += frameImage.getWidth()) {
        for (int y = y1; y < y1 + h; y += frameImage.getHeight()) {
          // Anchor 20 is Graphics.TOP | Graphics.LEFT; 17 elsewhere in this class is TOP | HCENTER
          // and 24 is TOP | RIGHT.
          RPGGame.screenGraphics.drawImage(frameImage, x, y, 20);
        }
      }
    }
    RPGGame.screenGraphics.setColor(6260057);
    RPGGame.screenGraphics.drawRect(x1, y1, w, h);
    if ((style == 2) || (style == 3)) {
      RPGGame.screenGraphics.setColor(4150843);
      RPGGame.screenGraphics.drawRect(x1 + 2, y1 + 2, w - 4, h - 4);
    }
    int line = y1 + h - font.getHeight() - 4;
    RPGGame.screenGraphics.drawLine(x1 + 2, line, x1 + w - 2, line);
  }

  /**
   * Draws map cell (i, j) at its camera-relative position, then the overlays of its tile that
   * match the cell's region. Cell (3, 2) with cameraX 16 and cameraY 0 lands at (32, 32). With
   * flag false the cell may be skipped on a partial redraw when canSkipTile allows it; with flag
   * true that test is bypassed, which callers use to repaint cells under sprites.
   */
  public static void drawTile(int i, int i1, boolean flag) {
    if ((i < 0) || (i1 < 0) || (i >= mapWidth) || (i1 >= mapHeight) || loading) {
      return;
    }
    Sprite tile = tiles[mapData[i][i1] & 0xFFFF];
    if (tile == null) {
      return;
    }
    if ((!needsRedraw) && (!flag) && (canSkipTile(i, i1))) {
      return;
    }
    // With no highlighted region, a full redraw, a forced cell or a hoveredBlocked request, the
    // base tile is drawn when bit 0x400000 is set; otherwise only cells of highlightGroup are
    // drawn.
    if ((highlightGroup == 0) || (needsRedraw) || (hoveredBlocked) || (flag)) {
      hoveredBlocked = false;
      if ((mapData[i][i1] & 0x400000) != 0) {
        tile.draw(i * 16 - cameraX, i1 * 16 - cameraY);
      }
    } else if (((mapData[i][i1] & 0x400000) != 0) && (((mapData[i][i1] >> 16) & 0x3F) == highlightGroup || flag)) {
      tile.draw(i * 16 - cameraX, i1 * 16 - cameraY);
    }
    // Each overlays entry names an overlay tile. The low 16 bits index tiles, and the top byte
    // is the region code the overlay belongs to.
    if (tile.overlays != null) {
      for (int i2 = 0; i2 < tile.overlays.length; i2++) {
        Sprite nextTile = tiles[tile.overlays[i2] & 0xFFFF];
        // Normally an overlay is drawn when its region byte equals the cell's region. In cursor
        // mode, or outside map 0 while the player stands in this cell's region (tileFlag > 0),
        // only overlays tagged tileFlag + 1 are drawn: tileFlag 3 on map 2 shows overlays with top
        // byte 4 in region-3 cells.
        if ((!cursorMode) && ((mapType == 0) || (GameCanvas.tileFlag <= 0) || (GameCanvas.tileFlag != (mapData[i][i1] >> 16 & 0x3F)))) {
          if ((mapData[i][i1] >> 16 & 0x3F) == (tile.overlays[i2] >> 24 & 0xFF)) {
            nextTile.draw(i * 16 - cameraX, i1 * 16 - cameraY);
          }
        } else if ((tile.overlays[i2] >> 24 & 0xFF) == GameCanvas.tileFlag + 1) {
          nextTile.draw(i * 16 - cameraX, i1 * 16 - cameraY);
        }
      }
    }
    if ((lastTileGroup != 0) && (lastTileGroup != GameCanvas.tileFlag)) {
      redrawPending = true;
      lastTileGroup = GameCanvas.tileFlag;
    }
  }

  /**
   * Fills the area behind the weapon or power box with a pulsing colour, then draws the box
   * through paintMenu. Each call moves flashRed 15 toward 0 or 255 and turns at the ends, so the
   * green and blue channels sweep up and back down over 36 calls.
   */
  private static void drawPanel(int x, int y, int w, int h) {
    RPGGame.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    RPGGame.screenGraphics.setColor(255, flashRed, flashRed);
    RPGGame.screenGraphics.fillRect(x + 2, y + 3, w - 3, h - 3);
    if (!flashUp) {
      flashRed += 15;
    } else {
      flashRed -= 15;
    }
    if (flashRed > 255) {
      flashRed = 255;
      flashUp = true;
    } else if (flashRed < 0) {
      flashRed = 0;
      flashUp = false;
    }
    paintMenu();
  }

  /**
   * Draws the uiSprites[6] icon in the bottom-right corner while a level is active, and during
   * loads, where paintMode calls it and the icon sits at half its corner x and at mid-height minus
   * 8 px.
   */
  private static void drawHero() {
    if ((!levelActive) && (!loading)) {
      return;
    }
    int x1 = screenWidth - uiSprites[6].spriteSheet.frameWidths[uiSprites[6].frames[0]];
    int y1 = screenHeight - uiSprites[6].spriteSheet.frameHeights[uiSprites[6].frames[0]];
    if (loading) {
      x1 >>= 1;
      y1 = (screenHeight >> 1) - 8;
    }
    uiSprites[6].drawAt(x1 - 4, y1);
    // The icon animates except while the player's input is awaited.
    if ((isAwaitingInput()) && (!loading)) {
      uiSprites[6].looping = false;
      uiSprites[6].frameIndex = 0;
    } else {
      uiSprites[6].looping = true;
    }

    // With movePoints 0 a second sprite bobs above the icon. The cell under it, ((x1 + cameraX) >>
    // 4, (y1 - 2 - blinkTimer + cameraY) >> 4), is repainted with its units first.
    if ((GameCanvas.movePoints == 0) && (!loading)) {
      int i1 = x1 + cameraX >> 4;
      int j1 = y1 - 2 - blinkTimer + cameraY >> 4;
      drawTile(i1, j1, true);
      drawUnits(i1, j1, i1, j1);
      drawUnitStatus(i1, j1, i1, j1);

      uiSprites[3].drawAt(x1 + 6, y1 - 6);
      blinkTimer -= 1;
      if (blinkTimer <= 0) {
        blinkTimer = 5;
      }
    }
  }

  /**
   * Each image is attempted once after each unloadLevel; the flag is set before loading, so a
   * missing resource isn't retried. Without back2.png the screen is filled instead.
   */
  private static void drawBackground() {
    if ((backImage == null) && (!backLoaded)) {
      backLoaded = true;
      try {
        backImage = Image.createImage("/res/back2.png");
      } catch (Exception localException) {}
    }
    if ((titleImage == null) && (!titleLoaded)) {
      titleLoaded = true;
      try {
        titleImage = Image.createImage("/res/title.png");
      } catch (Exception localException) {}
    }
    // back2.png is anchored to the bottom edge and title.png to the top centre (anchor 17).
    if (backImage != null) {
      RPGGame.screenGraphics.drawImage(backImage, 0, screenHeight - backImage.getHeight(), 20);
    } else {
      RPGGame.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      RPGGame.screenGraphics.setColor(11780826);
      RPGGame.screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }
    if (titleImage != null) {
      RPGGame.screenGraphics.drawImage(titleImage, screenWidth >> 1, 0, 17);
    }
  }

  /**
   * Cursor-mode view at 16 px per cell: a cross on the world cell the player is in (worldX,
   * worldY) and a small square on the cursor cell. A cursor below or right of the screen requests
   * a recenter through screenMode 1.
   */
  private static void drawMapCursor() {
    RPGGame.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    int i = worldX << 4;
    int j = worldY << 4;
    int k = cursorX << 4;
    int l = cursorY << 4;
    if (l - cameraY >= screenHeight) {
      l = screenHeight - 16;
      needsRedraw = true;
      screenMode = 1;
    }
    if (k - cameraX >= screenWidth) {
      k = screenWidth;
      needsRedraw = true;
      screenMode = 1;
    }
    RPGGame.screenGraphics.setColor(255, 0, 0);
    RPGGame.screenGraphics.drawLine(i - cameraX + 8, j - cameraY, i - cameraX + 8, j - cameraY + 16);
    RPGGame.screenGraphics.drawLine(i - cameraX, j - cameraY + 8, i - cameraX + 16, j - cameraY + 8);
    RPGGame.screenGraphics.setColor(0, 0, 0);
    RPGGame.screenGraphics.drawRect(k - cameraX + 4, l - cameraY + 4, 8, 8);
  }

  /**
   * Shows movePoints as four icons worth 4 points each: full icons (frame 0), one partial icon
   * with frame 4 minus the remainder and sprite 23 over it, then empty icons (frame 4). Example:
   * movePoints 6 gives one full icon, a partial one with frame 2 and two empty ones; 16 or more
   * gives four full icons. The row starts at half the screen width minus two icon widths, so it is
   * centred.
   */
  private static void drawBottomBar() {
    uiSprites[24].looping = false;
    uiSprites[23].looping = false;
    int i = uiSprites[24].spriteSheet.frameWidths[uiSprites[24].frames[0]];
    int j = uiSprites[24].spriteSheet.frameHeights[uiSprites[24].frames[0]];
    int k = GameCanvas.movePoints >> 2;
    if (k > 4) {
      k = 4;
    }
    int l = screenHeight - j - 1;
    int i1 = (screenWidth >> 1) - (i << 1);
    uiSprites[24].frameIndex = 0;
    for (int j1 = 0; j1 < k; j1++) {
      uiSprites[24].drawAt(i1, l);
      i1 += i;
    }
    if (k == 4) {
      return;
    }
    int k1 = GameCanvas.movePoints - (k << 2);
    if (k1 > 3) {
      uiSprites[24].drawAt(i1, l);
      return;
    }
    int l1 = 0;
    if (k1 > 0) {
      uiSprites[24].frameIndex = (4 - k1);
      uiSprites[23].frameIndex = (4 - k1);
      uiSprites[24].drawAt(i1, l);
      uiSprites[23].drawAt(i1, l);
      i1 += i;
      l1 = 1;
    }
    uiSprites[24].frameIndex = 4;
    for (int j2 = 0; j2 < 4 - k - l1; j2++) {
      uiSprites[24].drawAt(i1, l);
      i1 += i;
    }
  }

  /**
   * Draws the bottom bar: its background, the weapon slot on the left and the power slot on the
   * right, the hero icon, the move-point row and, in modes 3 and 4, the pulsing panel and info box
   * over the matching slot.
   */
  private static void drawStatusBar() {
    RPGGame.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    int i = uiSprites[6].spriteSheet.frameHeights[uiSprites[6].frames[0]];
    RPGGame.screenGraphics.setColor(32, 63, 208);
    RPGGame.screenGraphics.drawRect(0, screenHeight - i, screenWidth, i);
    RPGGame.screenGraphics.fillRect(0, screenHeight - i, screenWidth, i);
    int j = uiSprites[9].spriteSheet.frameWidths[uiSprites[9].frames[0]];
    int k = uiSprites[7].spriteSheet.frameHeights[uiSprites[7].frames[0]];
    int l = uiSprites[9].spriteSheet.frameHeights[uiSprites[9].frames[0]];
    int i1 = uiSprites[6].spriteSheet.frameWidths[uiSprites[6].frames[0]];
    int j1 = uiSprites[7].spriteSheet.frameWidths[uiSprites[7].frames[0]];
    int k1 = j + 2;
    int l1 = screenHeight - k - 1;
    uiSprites[7].drawAt(k1, l1);
    drawHero();

    int i2 = screenWidth - i1 - j1 - 1;
    uiSprites[7].drawAt(i2, l1);
    RPGGame.screenGraphics.setColor(4860201);
    RPGGame.screenGraphics.drawLine(0, screenHeight - i, j + 2, screenHeight - i);
    RPGGame.screenGraphics.drawLine(j + j1, screenHeight - i, i2, screenHeight - i);
    RPGGame.screenGraphics.drawLine(i2 + j1 - 2, screenHeight - i, screenWidth, screenHeight - i);
    uiSprites[9].drawAt(0, screenHeight - l);
    drawBottomBar();
    if (screenMode == 3) {
      drawPanel(j + 3, l1, j1 - 5, k - 2);
    } else if (screenMode == 4) {
      drawPanel(screenWidth - i1 - j1, l1, j1 - 5, k - 2);
    }
    k1 = j + 2;
    int i3 = j1 - 2 - 16 >> 1;
    int j3 = k - 2 - 16 >> 1;
    l1 = screenHeight - k - 1;
    // The weapon icon is a 16 x 16 window into the entrance tile's sheet, shifted left by k3:
    // weapons 23 and 24 use the third 16-px slot (32), 25 the fourth, 27 the second, 28 the fifth
    // and all others the first.
    int k3 = 0;
    if ((GameCanvas.selectedWeapon == 23) || (GameCanvas.selectedWeapon == 24))
      k3 = 32;
    else if (GameCanvas.selectedWeapon == 25)
      k3 = 48;
    else if (GameCanvas.selectedWeapon == 27)
      k3 = 16;
    else if (GameCanvas.selectedWeapon == 28) {
      k3 = 64;
    }
    if (tiles != null) {
      RPGGame.screenGraphics.setClip(k1 + i3, l1 + j3, 16, 16);
      RPGGame.screenGraphics.drawImage(tiles[entranceIndex].spriteSheet.image, k1 - k3 + i3, l1 + j3, 20);
    }
    int l3 = screenWidth - i1 - j1 - 4;
    int i4 = screenHeight - k - 2;
    // Powers 0, 1 and 2 each have their own sprite; other values draw none.
    if (GameCanvas.power == 0) {
      uiSprites[5].drawAt(l3 + i3, i4 + j3);
    } else if (GameCanvas.power == 1) {
      uiSprites[4].drawAt(l3 + i3, i4 + j3);
    } else if (GameCanvas.power == 2) {
      uiSprites[18].drawAt(l3 + i3, i4 + j3);
    }
  }

  /**
   * Draws an 11 x 3 outline above the unit or player at world pixel (i, j) and fills up to 10 px
   * in proportion to value / max, with at least 1 px while value is nonzero. Example: 3 of 40
   * gives 30 / 40 = 0, raised to 1; 25 of 40 gives 6. max must be nonzero.
   */
  private static void drawBar(int i, int j, int value, int max, int color) {
    RPGGame.screenGraphics.setClip(i + 2 - cameraX, j - cameraY - 15, i + 20, j + 20);
    RPGGame.screenGraphics.setColor(255, 255, 255);
    RPGGame.screenGraphics.drawRect(i + 2 - cameraX, j - cameraY - 5, 11, 3);
    RPGGame.screenGraphics.setColor(color);
    int i1 = 10 * value / max;
    if ((i1 == 0) && (value != 0)) {
      i1 = 1;
    }
    RPGGame.screenGraphics.fillRect(i + 3 - cameraX, j - cameraY - 4, i1, 2);
  }

  /**
   * Draws one frame synchronously: Canvas.serviceRepaints blocks until the pending paint has run,
   * so the loaders can show progress between steps. With loading set, paint then draws
   * paintMode(mode).
   */
  public static void repaintWith(int mode) {
    transitionPhase = mode;
    RPGGame.canvas.repaint();
    RPGGame.canvas.serviceRepaints();
  }

  /**
   * Loading view: the background, then the status bar for map loads (mode 0) or the hero icon
   * otherwise; the clip is reset for the next paint.
   */
  private static void paintMode(int mode) {
    drawBackground();
    if (mode == 0) {
      drawStatusBar();
    } else {
      drawHero();
    }
    RPGGame.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws the box for the current screenMode. Layouts are counted in lineHeight rows and centred,
   * and the two soft-key labels sit in the bottom corners with anchors 20 (left) and 24 (right).
   */
  private static void paintMenu() {
    if (screenMode == 2) {
      // Mode 2 shows at most the screen height in lines minus 2 rows. It draws every menuItems
      // entry, including those the cursor skips in handleKeys.
      int k = screenHeight / lineHeight - 2;
      if (k > menuItems.length) {
        k = menuItems.length;
      }
      // Box height is the rows plus two footer rows plus 4 px: 6 rows at lineHeight 12 give 100
      // px.
      int j1 = (k + 2) * lineHeight + 4;
      int k1 = screenHeight - j1 >> 1;
      int l1 = maxTextWidth(menuItems) + 6;
      int l = screenWidth - l1 >> 1;
      drawFrame(l, k1, l1, j1, 2);
      for (int i = scrollOffset; i - scrollOffset < k; i++) {
        if (i >= menuItems.length) {
          break;
        }
        int j = (i - scrollOffset) * lineHeight + 5;
        if (i == menuCursor) {
          drawRepeatedRow(l + 3, k1 + j, l1 - 6);
        }
        font.drawText(RPGGame.screenGraphics, menuItems[i], l + (l1 >> 1), k1 + j, 17);
      }
      font.drawText(RPGGame.screenGraphics, buttonLabels[0], l + 3, k1 + j1 - font.getHeight() - 3, 20);
      font.drawText(RPGGame.screenGraphics, buttonLabels[1], l + l1 - 3, k1 + j1 - font.getHeight() - 3, 24);
      return;
    }
    if (screenMode == 3) {
      // Mode 3 builds five "label: value" lines and sizes the box to the widest plus 10 px.
      String[] infoLines = new String[5];
      int k = 0;
      int i1;
      // Assumes selectedWeapon is in 23..28, the range that damageRanges and itemKind cover.
      infoLines[0] = (uiStrings[0] + ": " + weaponNames[(GameCanvas.selectedWeapon - 23)]);
      if ((i1 = font.getTextWidth(infoLines[0])) > k) {
        k = i1;
      }
      infoLines[1] = (uiStrings[2] + ": " + classNames[itemKind(GameCanvas.selectedWeapon)]);
      if ((i1 = font.getTextWidth(infoLines[1])) > k) {
        k = i1;
      }
      infoLines[2] = (uiStrings[3] + ": " + damageRanges[(GameCanvas.selectedWeapon - 23)]);
      if ((i1 = font.getTextWidth(infoLines[2])) > k) {
        k = i1;
      }
      infoLines[3] = (uiStrings[7] + ": " + GameCanvas.unitSizes[itemKind(GameCanvas.selectedWeapon)]);
      if ((i1 = font.getTextWidth(infoLines[3])) > k) {
        k = i1;
      }
      infoLines[4] = (uiStrings[4] + ": " + weaponCost(GameCanvas.selectedWeapon, GameCanvas.baseMoves, GameCanvas.selectedUnitSize));
      if ((i1 = font.getTextWidth(infoLines[4])) > k) {
        k = i1;
      }
      k += 10;
      int j1 = 7 * lineHeight + 4;
      // The box is seven rows high and centred in the screen height less 35 px.
      int k1 = screenHeight - j1 - 35 >> 1;
      int l1 = screenWidth - k >> 1;
      drawFrame(l1, k1, k, j1, 2);
      k1 += 6;
      l1 += 3;
      for (int i = 0; i < 5; i++) {
        font.drawText(RPGGame.screenGraphics, infoLines[i], l1, k1, 20);
        k1 += lineHeight;
      }
      font.drawText(RPGGame.screenGraphics, buttonLabels[0], l1 + 3, k1 + 3, 20);
      font.drawText(RPGGame.screenGraphics, buttonLabels[1], l1 + k - 3, k1 + 3, 24);
      needsRedraw = true;
      return;
    }
    if (screenMode == 4) {
      int k;
      // Mode 4 sizes the box to the power-name line plus 6 px, capped at the screen width.
      if ((k = font.getTextWidth(uiStrings[0] + ": " + GameCanvas.powerNames[GameCanvas.power]) + 6) > screenWidth) {
        k = screenWidth;
      }
      int l1 = screenWidth - k >> 1;
      int j1 = 5 * lineHeight + 4;
      int k1 = screenHeight - j1 - 35 >> 1;
      drawFrame(l1, k1, k, j1, 2);
      k1 += 3;
      font.drawText(RPGGame.screenGraphics, uiStrings[0] + ": " + GameCanvas.powerNames[GameCanvas.power], l1 + 3, k1, 20);
      font.drawText(RPGGame.screenGraphics, uiStrings[4] + ": " + GameCanvas.getActionCost(), l1 + 3, k1 + lineHeight, 20);
      font.drawText(RPGGame.screenGraphics, uiStrings[7] + ": " + GameCanvas.powerLevels[GameCanvas.power], l1 + 3, k1 + (lineHeight << 1), 20);
      font.drawText(RPGGame.screenGraphics, buttonLabels[0], l1 + 3, k1 + j1 - font.getHeight() - 5, 20);
      font.drawText(RPGGame.screenGraphics, buttonLabels[1], l1 + k - 3, k1 + j1 - font.getHeight() - 5, 24);
      needsRedraw = true;
      return;
    }
    // Modes 5, 6 and 15 skip this block and reach the page drawing at the end.
    if ((screenMode != 5) && (screenMode != 6) && (screenMode != 15)) {
      if (screenMode == 8) {
        drawBackground();
        // Mode 8 pushes the box below the title image when centring would overlap it.
        int k1 = (optionLabels.length + 2) * lineHeight + 4;
        int l1 = screenHeight - k1 >> 1;
        int i1 = maxTextWidth(optionLabels) + 30;
        int j1 = screenWidth - i1 >> 1;
        if (j1 < 0) {
          j1 = 3;
          i1 = screenWidth - 6;
        }
        if ((titleImage != null) && (l1 < titleImage.getHeight())) {
          l1 = titleImage.getHeight() + 5;
        }
        drawFrame(j1, l1, i1, k1, 2);

        for (int k = 0; k < optionLabels.length; k++) {
          int l = k * lineHeight + 5;
          if (k == menuCursor) {
            drawRepeatedRow(j1 + 3, l1 + l, i1 - 6);
          }
          font.drawText(RPGGame.screenGraphics, optionLabels[k], j1 + (i1 >> 1), l1 + l, 17);
        }
        RPGGame.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        font.drawText(RPGGame.screenGraphics, buttonLabels[0], j1 + 3, l1 + k1 - font.getHeight() - 3, 20);
        font.drawText(RPGGame.screenGraphics, buttonLabels[1], j1 + i1 - 3, l1 + k1 - font.getHeight() - 3, 24);
        return;
      }
      if (screenMode == 9) {
        // Mode 9 shows the whole list when it and the hint lines fit, otherwise the screen height
        // in lines minus 4 rows.
        if ((listLength + hintLines.length + 2) * lineHeight < screenHeight) {
          visibleRows = listLength;
        } else {
          visibleRows = (screenHeight / lineHeight - 4);
        }
        int k1 = (visibleRows + 3) * lineHeight;
        int l1 = screenHeight - k1 >> 1;
        int i1 = maxTextWidth(statNames) + 4 * charWidth;
        int j1 = screenWidth - i1 >> 1;
        if (j1 < 0) {
          i1 = screenWidth - 6;
          j1 = 3;
        }
        drawFrame(j1, l1, i1, k1, 2);
        for (int i2 = scrollOffset; i2 - scrollOffset < visibleRows; i2++) {
          if (i2 >= listLength) {
            return;
          }
          String str2 = " ";
          if (statNames[i2] != null) {
            if (i2 == 0) {
              str2 += GameCanvas.baseSpeed;
            } else if (i2 == 1) {
              str2 += GameCanvas.baseMoves;
            } else if (i2 == 2) {
              str2 += GameCanvas.defense;
            } else if (i2 == 3) {
              str2 += GameCanvas.totalPower;
            } else if (i2 == 4) {
              str2 += GameCanvas.attackPower;
            } else if (i2 == 5) {
              str2 += intToString(GameCanvas.maxHealth);
            } else if (i2 == 6) {
              str2 += intToString(GameCanvas.health);
            } else if (i2 == 7) {
              str2 += GameCanvas.experience;
            } else if (i2 == 8) {
              // Row 8 shows 500 times the threshold for the current level, in thousands with K
              // from 10000 up: a threshold of 25 gives 12500 and so 12K.
              int needed = 500 * GameCanvas.expThresholds[(GameCanvas.level - 1)];
              if (needed >= 10000) {
                int thousands = needed / 1000;
                str2 += intToString(thousands) + "K";
              } else {
                str2 += intToString(needed);
              }
            } else if (i2 == 9) {
              str2 += GameCanvas.level;
            } else if (i2 == 10) {
              str2 += GameCanvas.moveAllowance;
            } else if (i2 == 11) {
              str2 += intToString(GameCanvas.healAmount);
            } else if (i2 == 12) {
              str2 += uiStrings[6];
            } else if (i2 == 13) {
              str2 += hintLines[0];
            }
            font.drawText(RPGGame.screenGraphics, statNames[i2] + str2, j1 + 5, l1 + 3 + (i2 - scrollOffset) * lineHeight, 20);
            // After the last stat row, the hint lines from index 1 are drawn indented past the
            // label until the box ends.
            if (i2 == listLength - 1) {
              int i4 = j1 + font.getTextWidth(statNames[i2]) + 7;
              int j4 = l1 + 3 + (i2 - scrollOffset + 1) * lineHeight;
              for (int i3 = 1; (i3 < hintLines.length) && (j4 < l1 + k1 - lineHeight); i3++, j4 += lineHeight) {
                font.drawText(RPGGame.screenGraphics, hintLines[i3], i4, j4, 20);
              }
            }
          }
          // The footer labels are drawn again for each visible row.
          font.drawText(RPGGame.screenGraphics, buttonLabels[2], j1 + 3, l1 + k1 - font.getHeight() - 3, 20);
          font.drawText(RPGGame.screenGraphics, buttonLabels[1], j1 + i1 - 3, l1 + k1 - font.getHeight() - 3, 24);
        }
      } else if ((screenMode >= 10) && (screenMode <= 13)) {
        int i1;
        if (screenMode == 10) {
          i1 = 4 * lineHeight + 4;
        } else {
          i1 = 6 * lineHeight + 4;
        }
        // Modes 10 to 13: mode 10 is 4 rows high and the others 6; the width follows the first
        // dialogLines entry in characters, with 5 more when there are several lines.
        int j1 = (screenHeight - 35 - i1 >> 1) + 3;
        int l1;
        if (dialogLines.length > 1) {
          l1 = (dialogLines[0].length() + 5) * charWidth;
        } else {
          l1 = dialogLines[0].length() * charWidth;
        }
        int k1 = screenWidth - l1 >> 1;
        if (k1 < 0) {
          k1 = 2;
          l1 = screenWidth - 6;
        }
        drawFrame(k1, j1, l1, i1, 1);
        if ((screenMode >= 11) && (screenMode <= 13)) {
          // Modes 11 to 13 show the points left on their second row.
          font.drawText(RPGGame.screenGraphics, pointsLabels[0] + ' ' + pendingCount, k1 + l1 >> 1, j1 + lineHeight, 17);
        }
        if (screenMode == 10) {
          for (int i3 = 0; i3 < dialogLines.length; i3++) {
            font.drawText(RPGGame.screenGraphics, dialogLines[i3], k1 + l1 + 4 >> 1, j1 + lineHeight + i3 * lineHeight - 5, 17);
          }
        } else if (screenMode == 11) {
          font.drawText(RPGGame.screenGraphics, uiStrings[8], k1 + l1 >> 1, j1 + 1, 17);
          int[] values = { GameCanvas.baseSpeed, GameCanvas.baseMoves, GameCanvas.defense };
          for (int i6 = 0; i6 < 3; i6++) {
            int i5 = lineHeight + (i6 + 1) * lineHeight;
            if (i6 == menuCursor) {
              drawRepeatedRow(k1, j1 + i5, l1 - 1);
            }
            font.drawText(RPGGame.screenGraphics, statNames[i6] + ' ' + values[i6], k1 + 5, j1 + i5, 20);
          }
        } else if (screenMode == 12) {
          font.drawText(RPGGame.screenGraphics, uiStrings[9], k1 + l1 >> 1, j1 + 1, 17);
          int[] values = { GameCanvas.unitSizes[0], GameCanvas.unitSizes[1], GameCanvas.unitSizes[2] };
          for (int i7 = 0; i7 < 3; i7++) {
            int i5 = lineHeight + (i7 + 1) * lineHeight;
            if (i7 == menuCursor) {
              drawRepeatedRow(k1, j1 + i5, l1 - 1);
            }
            font.drawText(RPGGame.screenGraphics, classNames[i7] + ": " + values[i7], k1 + 5, j1 + i5, 20);
          }
        } else if (screenMode == 13) {
          font.drawText(RPGGame.screenGraphics, uiStrings[10], k1 + l1 >> 1, j1 + 1, 17);
          int[] values = { GameCanvas.powerLevels[0], GameCanvas.powerLevels[1], GameCanvas.powerLevels[2] };
          // values has three entries, so powerCount must be at most 3.
          for (int i8 = 0; i8 < GameCanvas.powerCount; i8++) {
            int i5 = lineHeight + (i8 + 1) * lineHeight;
            if (i8 == menuCursor) {
              drawRepeatedRow(k1, j1 + i5, l1 - 1);
            }
            font.drawText(RPGGame.screenGraphics, GameCanvas.powerNames[i8] + ": " + values[i8], k1 + 5, j1 + i5, 20);
          }
        }
        // buttonLabels[3] appears only once pendingCount is 0, the state in which SOFT_RIGHT moves
        // to the next step.
        if (pendingCount == 0) {
          font.drawText(RPGGame.screenGraphics, buttonLabels[3], k1 + l1, j1 + i1 - font.getHeight() - 2, 24);
        }
      } else if (screenMode == 14) {
        drawBackground();
        int l1 = 6 * lineHeight;
        // Mode 14 is as wide as resultLines[5] plus resultLines[1] in characters, and the value
        // column starts one resultLines[1] width in.
        int i1 = (resultLines[5].length() + resultLines[1].length()) * charWidth;
        int j1 = screenWidth - i1 >> 1;
        int k1 = screenHeight - l1 >> 1;
        if (j1 < 0) {
          j1 = 2;
          i1 = screenWidth - 6;
        }
        drawFrame(j1, k1, i1, l1, 2);
        font.drawText(RPGGame.screenGraphics, optionLabels[2], j1 + (i1 >> 1), k1 + 5, 17);
        int j2 = j1 + resultLines[1].length() * charWidth;
        for (int i9 = 0; i9 < 2; i9++) {
          int i5 = (i9 + 2) * lineHeight;
          if (i9 == menuCursor) {
            drawRepeatedRow(j1, k1 + i5, i1);
          }
          font.drawText(RPGGame.screenGraphics, resultLines[i9], j1 + 1, k1 + i5, 20);
          if (i9 == 0) {
            // Row 0 shows resultLines[3] or [2] by savedMusicFlag and row 1 resultLines[4] or [5]
            // by easyMode; handleKeys toggles both.
            if (RPGGame.savedMusicFlag == 0) {
              font.drawText(RPGGame.screenGraphics, resultLines[3], j2, k1 + i5, 20);
            } else {
              font.drawText(RPGGame.screenGraphics, resultLines[2], j2, k1 + i5, 20);
            }
          } else if (i9 == 1) {
            if (RPGGame.easyMode == 0) {
              font.drawText(RPGGame.screenGraphics, resultLines[4], j2 + 2, k1 + i5, 20);
            } else {
              font.drawText(RPGGame.screenGraphics, resultLines[5], j2 + 2, k1 + i5, 20);
            }
          }
        }
        font.drawText(RPGGame.screenGraphics, buttonLabels[0], j1 + 3, k1 + l1 - font.getHeight() - 3, 20);
        font.drawText(RPGGame.screenGraphics, buttonLabels[1], j1 + i1 - 3, k1 + l1 - font.getHeight() - 3, 24);
      }
      return;
    }
    // Page modes 5, 6 and 15. Mode 5 with menuHideFooter false uses a box at x 2 holding
    // visibleRows lines; otherwise the background is drawn and the box starts at x 0 with two rows
    // fewer.
    int l = screenWidth - 3;
    int k;
    int j1;
    int k1;
    if ((screenMode != 6) && (screenMode != 15) && (!menuHideFooter)) {
      if ((k = visibleRows) > pageLines.length) {
        k = pageLines.length;
      }
      j1 = (k + 2) * lineHeight + 4;
      k1 = screenHeight - j1 >> 1;
      drawFrame(2, k1, l, j1, 2);
    } else {
      k = visibleRows - 2;
      if (pageLines.length < k) {
        k = pageLines.length;
      }
      j1 = (k + 2) * lineHeight + 4;
      k1 = screenHeight - j1 >> 1;
      drawBackground();
      drawFrame(0, k1, l, j1, 2);
    }
    for (int i = scrollOffset; (i - scrollOffset < k) && (i < listLength); i++) {
      if (pageLines[i] != null) {
        font.drawText(RPGGame.screenGraphics, pageLines[i], screenWidth >> 1, k1 + 7 + (i - scrollOffset) * lineHeight, 17);
      }
    }
    // The scroll label shows only when the page has more lines than fit.
    if ((pageLines != null) && (pageLines.length > k)) {
      font.drawText(RPGGame.screenGraphics, buttonLabels[2], 3, k1 + j1 - font.getHeight() - 3, 20);
    }
    font.drawText(RPGGame.screenGraphics, buttonLabels[1], l - 3, k1 + j1 - font.getHeight() - 3, 24);
  }

  /**
   * Draws the units whose tiles lie in the inclusive range i..k, j..l. First it force-draws the
   * cells around each such unit: above and above-left always, and while the player has move points
   * or the unit has a path also its own cell and seven neighbours (all but below-left). drawTile
   * skips unchanged cells on partial frames, so these calls repaint them before the sprites go on
   * top.
   */
  private static void drawUnits(int i, int j, int k, int l) {
    if (monsters == null) {
      return;
    }
    for (int i1 = 0; i1 < monsters.length; i1++) {
      if ((monsters[i1].tileX >= i) && (monsters[i1].tileX <= k) && (monsters[i1].tileY >= j) && (monsters[i1].tileY <= l)) {
        if (monsters[i1].tileY > 0) {
          drawTile(monsters[i1].tileX, monsters[i1].tileY - 1, true);
        }
        if ((monsters[i1].tileX > 0) && (monsters[i1].tileY > 0)) {
          drawTile(monsters[i1].tileX - 1, monsters[i1].tileY - 1, true);
        }
        if ((GameCanvas.movePoints != 0) || (monsters[i1].path != null)) {
          drawTile(monsters[i1].tileX, monsters[i1].tileY, true);
          if (monsters[i1].tileY > 0) {
            drawTile(monsters[i1].tileX, monsters[i1].tileY - 1, true);
          }
          if (monsters[i1].tileX > 0) {
            drawTile(monsters[i1].tileX - 1, monsters[i1].tileY, true);
          }
          if ((monsters[i1].tileX > 0) && (monsters[i1].tileY > 0)) {
            drawTile(monsters[i1].tileX - 1, monsters[i1].tileY - 1, true);
          }
          if ((monsters[i1].tileX + 1 < mapWidth) && (monsters[i1].tileY > 0)) {
            drawTile(monsters[i1].tileX + 1, monsters[i1].tileY - 1, true);
          }
          if (monsters[i1].tileX + 1 < mapWidth) {
            drawTile(monsters[i1].tileX + 1, monsters[i1].tileY, true);
          }
          if (monsters[i1].tileY + 1 < mapHeight) {
            drawTile(monsters[i1].tileX, monsters[i1].tileY + 1, true);
          }
          if ((monsters[i1].tileX + 1 < mapWidth) && (monsters[i1].tileY + 1 < mapHeight)) {
            drawTile(monsters[i1].tileX + 1, monsters[i1].tileY + 1, true);
          }
        }
      }
    }
    // A unit is not drawn when its tileCode matches the region of the cell it stands in, unless
    // the player is in that region too; units with tileCode 0 or less are always drawn.
    for (int i1 = 0; i1 < monsters.length; i1++) {
      if ((monsters[i1].tileX >= i) && (monsters[i1].tileX <= k) && (monsters[i1].tileY >= j) && (monsters[i1].tileY <= l)
          && ((monsters[i1].tileCode <= 0)
              || (monsters[i1].tileCode != (mapData[monsters[i1].tileX][monsters[i1].tileY] >> 16 & 0x3F))
              || (GameCanvas.tileFlag == (mapData[monsters[i1].tileX][monsters[i1].tileY] >> 16 & 0x3F)))) {
        // Before the battle starts, units with markerState 1 (set by the X command) get a marker
        // sprite under them.
        if ((!levelActive) && (monsters[i1].markerState == 1) && (monsters[i1].phase != 100)) {
          uiSprites[1].drawAt(monsters[i1].absX - cameraX, monsters[i1].absY - cameraY + 1);
        }
        monsters[i1].draw();
      }
    }
  }

  /**
   * Requires monsters to be non-null. updateTurn, drawLevelText and drawDamageText run for every
   * unit on each call, whatever the range.
   */
  private static void drawUnitStatus(int i, int j, int k, int l) {
    for (int i1 = 0; i1 < monsters.length; i1++) {
      if ((monsters[i1].tileX >= i) && (monsters[i1].tileX <= k) && (monsters[i1].tileY >= j) && (monsters[i1].tileY <= l)) {
        // uiSprites[13] marks living units with no moves left.
        if ((monsters[i1].movesLeft == 0) && (monsters[i1].phase != 100)) {
          uiSprites[13].drawAt(monsters[i1].absX - cameraX, monsters[i1].absY - cameraY);
        }
        if ((monsters[i1].phase != 100) && (GameCanvas.screenState != 100)) {
          // Units on a team other than playerTeam (teamId 0 excluded) get the first colour. The
          // rest share the player's bar colour.
          if ((monsters[i1].teamId != GameCanvas.playerTeam) && (monsters[i1].teamId != 0)) {
            drawBar(monsters[i1].absX, monsters[i1].absY, monsters[i1].hp, monsters[i1].maxHp, 16711680);
          } else {
            drawBar(monsters[i1].absX, monsters[i1].absY, monsters[i1].hp, monsters[i1].maxHp, 65280);
          }
        }
      }
      monsters[i1].updateTurn();
      monsters[i1].drawLevelText();
      monsters[i1].drawDamageText();
    }
  }

  /**
   * Highlights a menu row by tiling selectorImage from x = i across k px at y = j; nothing is
   * drawn before the image exists, and the full-screen clip is restored after.
   */
  private static void drawRepeatedRow(int i, int j, int k) {
    if (selectorImage == null) {
      return;
    }
    RPGGame.screenGraphics.setClip(i, j, k + 1, j + selectorImage.getHeight());
    for (int l = 0; l < k; l += selectorImage.getWidth()) {
      RPGGame.screenGraphics.drawImage(selectorImage, i + l, j, 20);
    }
    RPGGame.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws the projectile at its pixel position plus pointerOffset. Kinds 1 and 3 use one sprite
   * each; kind 0 uses one per direction as updatePointer moves it: 19 left (0), 21 up (1), 20
   * right (2), 22 down (3).
   */
  private static void drawPointer() {
    if (!pointerActive) {
      return;
    }
    RPGGame.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    if (cursorKind == 1) {
      uiSprites[16].drawAt(pointerPixelX - cameraX + pointerOffset, pointerPixelY - cameraY);
    } else if (cursorKind == 0) {
      if (pointerDirection == 3) {
        uiSprites[22].draw(pointerPixelX - cameraX + pointerOffset, pointerPixelY - cameraY);
      } else if (pointerDirection == 1) {
        uiSprites[21].draw(pointerPixelX - cameraX + pointerOffset, pointerPixelY - cameraY);
      } else if (pointerDirection == 0) {
        uiSprites[19].draw(pointerPixelX - cameraX + pointerOffset, pointerPixelY - cameraY);
      } else if (pointerDirection == 2) {
        uiSprites[20].draw(pointerPixelX - cameraX + pointerOffset, pointerPixelY - cameraY);
      }
    }
    if (cursorKind == 3) {
      uiSprites[0].drawAt(pointerPixelX - cameraX + pointerOffset, pointerPixelY - cameraY);
    }
  }

  /**
   * Draws the world. It rebuilds the tile window from the camera, recenters when the focus tile
   * nears an edge, clamps the window to the map, derives the camera with its pads, then draws
   * tiles, tag texts, units, actors, health bars, the projectile and the status bar. In cursor
   * mode only the tiles, tag texts and the map cursor are drawn.
   */
  private static void paintWorld() {
    viewMinTileX = cameraX >> 4;
    viewMinTileY = cameraY >> 4;
    viewMaxTileX = (viewMinTileX + viewTilesX);
    viewMaxTileY = (viewMinTileY + viewTilesY);
    if (screenMode == 1) {
      screenMode = 0;
      centerCamera();
    }
    int i1;
    int j1;
    if (!cursorMode) {
      i1 = pathTargetX != -1 ? pathTargetX : GameCanvas.tileX;
      j1 = pathTargetY != -1 ? pathTargetY : GameCanvas.tileY;
      if (pointerActive) {
        i1 = pointerTileX;
        j1 = pointerTileY;
      }
      if (!levelActive) {
        i1 = GameCanvas.tileX;
        j1 = GameCanvas.tileY;
      }
    } else {
      i1 = cursorX;
      j1 = cursorY;
    }
    // The view recenters when the focus reaches the last visible column or row, or the first,
    // unless the map itself ends there. Example: window 15..26 and focus 25 gives 26 >= 26, so the
    // view recenters on 25.
    if ((i1 + 1 >= viewMaxTileX) && (i1 + 1 < mapWidth)) {
      centerCamera();
    } else if ((i1 <= viewMinTileX) && (i1 > 0)) {
      centerCamera();
    } else if ((j1 + 1 >= viewMaxTileY) && (j1 + 1 < mapHeight)) {
      centerCamera();
    } else if ((j1 <= viewMinTileY) && (j1 > 0)) {
      centerCamera();
    }
    // Right and bottom are clamped before left and top, so on maps smaller than the window the
    // minimum ends at 0.
    if (viewMaxTileX > mapWidth) {
      viewMaxTileX = mapWidth;
      viewMinTileX = (viewMaxTileX - viewTilesX);
      needsRedraw = true;
    }
    if (viewMaxTileY > mapHeight) {
      viewMaxTileY = mapHeight;
      viewMinTileY = (viewMaxTileY - viewTilesY);
      needsRedraw = true;
    }
    if (viewMinTileX < 0) {
      viewMinTileX = 0;
      viewMaxTileX = (viewMinTileX + viewTilesX);
      needsRedraw = true;
    }
    if (viewMinTileY < 0) {
      viewMinTileY = 0;
      viewMaxTileY = (viewMinTileY + viewTilesY);
      needsRedraw = true;
    }
    cameraY = (viewMinTileY << 4);
    cameraX = (viewMinTileX << 4);
    // When the window touches the last map column or row, the negative pad moves the camera so the
    // edge tiles are fully visible: a 130 px screen spans 9 columns of 144 px, cameraPadX is -14,
    // and cameraX grows by 14.
    if (((viewMaxTileY >= mapHeight - 1) && (viewMinTileY > 0)) || ((viewMaxTileY >= mapHeight - 1) && (viewMinTileY <= 0) && (j1 > viewMaxTileY >> 1))) {
      cameraY -= cameraPadY;
    }
    if (((viewMaxTileX >= mapWidth - 1) && (viewMinTileX > 0)) || ((viewMaxTileX >= mapWidth - 1) && (viewMinTileX <= 0) && (i1 > viewMaxTileX >> 1))) {
      cameraX -= cameraPadX;
    }
    if ((lastCameraY != cameraY) || (lastCameraX != cameraX)) {
      needsRedraw = true;
    }
    lastCameraY = cameraY;
    lastCameraX = cameraX;
    // Tiles and overlays go first so units, actors and the projectile cover them.
    for (int k1 = viewMinTileY; k1 < viewMaxTileY; k1++) {
      for (int l1 = viewMinTileX; l1 < viewMaxTileX; l1++) {
        drawTile(l1, k1, false);
      }
    }
    for (int k1 = viewMinTileY; k1 < viewMaxTileY; k1++) {
      for (int l1 = viewMinTileX; l1 < viewMaxTileX; l1++) {
        // On the world map in cursor mode, a full redraw also writes the tileTexts a tagged cell
        // names: bits 25-28 minus 1 pick a tileTags entry, the number after its first character
        // picks the text, and each line is centred on the cell one row apart.
        if ((cursorMode) && (mapType == 0) && (needsRedraw) && (l1 < mapWidth) && (k1 < mapHeight) && ((mapData[l1][k1] >> 25 & 0xF) != 0)) {
          RPGGame.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
          int i2 = Integer.parseInt(tileTags[(mapData[l1][k1] >> 25 & 0xF) - 1].substring(1));
          for (int j2 = 0; j2 < tileTexts[i2].length; j2++) {
            int k2 = tileTexts[i2][j2].length() * charWidth;
            font.drawText(RPGGame.screenGraphics, tileTexts[i2][j2], l1 * 16 - cameraX - (k2 >> 1) + 8, k1 * 16 - cameraY + j2 * lineHeight, 20);
          }
        }
      }
    }
    // Recording the highlighted region lets canSkipTile skip that region on later frames.
    if (highlightGroup != 0) {
      lastFlagTile = highlightGroup;
    }
    if (!cursorMode) {
      // The two cells diagonally above the player are force-drawn before the sprites.
      if ((GameCanvas.tileY > 0) && (GameCanvas.tileX > 0)) {
        drawTile(GameCanvas.tileX - 1, GameCanvas.tileY - 1, true);
      }
      if ((GameCanvas.tileY > 0) && (GameCanvas.tileX + 1 < mapWidth)) {
        drawTile(GameCanvas.tileX + 1, GameCanvas.tileY - 1, true);
      }
      drawOverlay();
      drawUnits(viewMinTileX, viewMinTileY, viewMaxTileX, viewMaxTileY);
      GameCanvas.drawActors();
      if (levelActive) {
        GameCanvas.drawPopupText();
        drawUnitStatus(viewMinTileX, viewMinTileY, viewMaxTileX, viewMaxTileY);
        if (GameCanvas.screenState != 100) {
          drawBar(GameCanvas.pixelX, GameCanvas.pixelY, GameCanvas.health, GameCanvas.maxHealth, 65280);
        }
      }
      drawPointer();
      // Partial redraws resume next frame unless drawTile asked for another full one through
      // redrawPending.
      needsRedraw = false;
      if (redrawPending) {
        needsRedraw = true;
        redrawPending = false;
      }
      drawStatusBar();
      return;
    }
    drawMapCursor();
  }

  /**
   * Ends a battle. Every unit is restored, living ones get full hp, and their cells and the
   * player's are reopened; pendingScript then runs while levelActive is still true, so its K and A
   * commands still act. Afterwards the level is inactive, the projectile stops and the player's
   * move points refill. Nothing happens when no battle is active or monsters is null.
   */
  private static void endLevel() {
    if (!levelActive) {
      return;
    }
    if (monsters == null) {
      return;
    }
    // The bounds check guards a player position outside the map.
    if ((GameCanvas.tileX < mapWidth) && (GameCanvas.tileY < mapHeight)) {
      mapData[GameCanvas.tileX][GameCanvas.tileY] |= 0x800000;
    }
    for (int i = 0; i < monsters.length; i++) {
      monsters[i].restoreState();
      monsters[i].isDying = false;
      monsters[i].targetX = -1;
      if (monsters[i].phase != 100) {
        monsters[i].hp = monsters[i].maxHp;
      }
      mapData[monsters[i].tileX][monsters[i].tileY] |= 0x800000;
    }
    runScript(pendingScript);
    levelActive = false;
    pointerActive = false;
    currentUnitIndex = 0;
    GameCanvas.movePoints = GameCanvas.moveAllowance;
    GameCanvas.selectActorAtCursor();
    GameCanvas.actionPending = false;
    GameCanvas.actionTimer = 0;
  }

  /**
   * Last level-up step: raises the level, lets GameCanvas.refreshUnitStats update the stats and
   * closes the dialog.
   */
  private static void finishLevelUp() {
    GameCanvas.level += 1;
    screenMode = 0;
    GameCanvas.refreshUnitStats();
    resetMenu();
  }

  /**
   * Stops the projectile and clears what setPointer chose; pointerHitsUnits and the position keep
   * their values.
   */
  public static void resetPointer() {
    pointerDirection = -1;
    pointerStop = -1;
    cursorKind = -1;
    pointerActive = false;
    lastPointerUnit = -1;
    pointerOffset = 0;
  }

  /**
   * Scans the cells strictly between coordinates i and j, in either order, along row k when flag
   * is true or column k when false. It returns the first coordinate whose open bit is clear and
   * that holds no living unit, or holds one when flag1 is true, and -1 when none matches. Example:
   * i 7, j 3, flag true checks (4, k), (5, k) and (6, k).
   */
  public static int findFreeTile(int i, int j, int k, boolean flag, boolean flag1) {
    int l = i;
    int i1 = j;
    if (i > j) {
      l = j;
      i1 = i;
    }
    for (int j1 = l + 1; j1 < i1; j1++) {
      if (flag) {
        if ((mapData[j1][k] & 0x800000) == 0) {
          if (unitAt(j1, k) == -1) {
            return j1;
          }
          if (flag1) {
            return j1;
          }
        }
      } else if ((mapData[k][j1] & 0x800000) == 0) {
        if (unitAt(k, j1) == -1) {
          return j1;
        }
        if (flag1) {
          return j1;
        }
      }
    }
    return -1;
  }

  /**
   * Index of the first unit on tile (i, j) that is not in phase 100, or -1; a null monsters also
   * gives -1.
   */
  public static int unitAt(int i, int j) {
    if (monsters == null) {
      return -1;
    }
    for (int k = 0; k < monsters.length; k++) {
      if ((monsters[k].tileX == i) && (monsters[k].tileY == j) && (monsters[k].phase != 100)) {
        return k;
      }
    }
    return -1;
  }

  /**
   * Breadth-first search over the open bits of mapData from the origin packed in coord (x in the
   * low byte, y in the next) to the goal (start, end). It returns the steps traced back from the
   * goal to the origin, or null when the goal is not reached within 50 rounds. A step is x | 0x100
   * for a horizontal move or y alone for a vertical one, so the 0x100 bit tells the axes apart.
   */
  public static int[] findPath(int start, int end, int coord) {
    int i = coord & 0xFF;
    int j = coord >> 8 & 0xFF;
    // 255 = closed, 254 = open, 253 = goal, 0 = start
    pathDistance = new int[mapWidth][mapHeight];
    for (int i1 = 0; i1 < mapHeight; i1++) {
      for (int j1 = 0; j1 < mapWidth; j1++) {
        // The origin and the goal get their marks whatever their open bits say.
        if ((mapData[j1][i1] & 0x800000) == 0) {
          pathDistance[j1][i1] = 255;
        } else {
          pathDistance[j1][i1] = 254;
        }
        if ((j1 == i) && (i1 == j)) {
          pathDistance[j1][i1] = 0;
        } else if ((j1 == start) && (i1 == end)) {
          pathDistance[j1][i1] = 253;
        }
      }
    }
    int k = 0;
    boolean flag = false;
    // Round k numbers each unvisited open neighbour of the cells at distance k with k + 1,
    // scanning row by row, and stops at once when a cell at distance k touches the goal.
    while (!flag) {
      search:
      for (int k1 = 0; k1 < mapHeight; k1++) {
        for (int l1 = 0; l1 < mapWidth; l1++) {
          if (pathDistance[l1][k1] != k) {
            continue;
          }
          if (l1 + 1 < mapWidth) {
            if (pathDistance[(l1 + 1)][k1] == 254) {
              pathDistance[(l1 + 1)][k1] = (k + 1);
            } else if (pathDistance[(l1 + 1)][k1] == 253) {
              flag = true;
              break search;
            }
          }
          if (l1 > 0) {
            if (pathDistance[(l1 - 1)][k1] == 254) {
              pathDistance[(l1 - 1)][k1] = (k + 1);
            } else if (pathDistance[(l1 - 1)][k1] == 253) {
              flag = true;
              break search;
            }
          }
          if (k1 + 1 < mapHeight) {
            if (pathDistance[l1][(k1 + 1)] == 254) {
              pathDistance[l1][(k1 + 1)] = (k + 1);
            } else if (pathDistance[l1][(k1 + 1)] == 253) {
              flag = true;
              break search;
            }
          }
          if (k1 > 0) {
            if (pathDistance[l1][(k1 - 1)] == 254) {
              pathDistance[l1][(k1 - 1)] = (k + 1);
            } else if (pathDistance[l1][(k1 - 1)] == 253) {
              flag = true;
              break search;
            }
          }
        }
      }
      // k counts rounds, so a goal met in round k yields k + 1 steps. Example: origin (2, 3), goal
      // (2, 5), open (2, 4): round 0 numbers (2, 4) as 1, round 1 meets the goal, k becomes 2, and
      // the trace gives steps {4, 3}.
      k++;
      if (k >= 50) {
        return null;
      }
    }
    int l = start;
    int j2 = end;
    int[] steps = new int[k];
    // k2 is the last distance taken; each step goes to the first neighbour, in the order right,
    // left, down, up, whose distance is below it, and the walk stops on the origin's 0.
    int k2 = 200;
    for (int l2 = 0; (l2 < k) && (pathDistance[l][j2] != 0); l2++) {
      if ((l + 1 < mapWidth) && (k2 > pathDistance[(l + 1)][j2])) {
        k2 = pathDistance[(l + 1)][j2];
        steps[l2] = ((l + 1) | 0x100);
        l++;
      } else if ((l - 1 >= 0) && (k2 > pathDistance[(l - 1)][j2])) {
        k2 = pathDistance[(l - 1)][j2];
        steps[l2] = ((l - 1) | 0x100);
        l--;
      } else if ((j2 + 1 < mapHeight) && (k2 > pathDistance[l][(j2 + 1)])) {
        k2 = pathDistance[l][(j2 + 1)];
        steps[l2] = (j2 + 1);
        j2++;
      } else if ((j2 - 1 >= 0) && (k2 > pathDistance[l][(j2 - 1)])) {
        k2 = pathDistance[l][(j2 - 1)];
        steps[l2] = (j2 - 1);
        j2--;
      }
    }
    pathDistance = null;
    System.gc();
    return steps;
  }

  /**
   * Returns 1..i for i > 0: nextInt() % i lies in -(i - 1)..(i - 1), so its absolute value is 0..i
   * - 1. i = 1 always gives 1, and i = 0 throws ArithmeticException. random is created in
   * loadAssets.
   */
  public static int randRange(int i) {
    return Math.abs(random.nextInt() % i) + 1;
  }

  /**
   * World-map edge handling, run on each non-cursor update. Standing on column 0 or row 0, or on
   * column 15 or row 13, with a world cell beyond it, moves the player to the opposite side of the
   * map and runs that edge's script; unless the script loaded another map, it then moves
   * worldX/worldY, ends any battle, drops the units and rolls a new encounter.
   */
  private static void checkWarp() {
    if (mapType != 0) {
      return;
    }
    // On stage 23, once two edges have been crossed, the next update runs a fixed script instead:
    // H2053 is 8 * 256 + 5, placing the player at x 5, y 8, and L5 loads map 5.
    if ((GameCanvas.stage == 23) && (edgeCrossings == 2)) {
      runScript("H2053 L5");
      return;
    }
    if ((GameCanvas.tileX == 0) && (worldX > 0)) {
      // The new position is set before the script runs, so an H command in the script overrides
      // it.
      GameCanvas.setTilePosition(mapWidth - 2, GameCanvas.tileY);
      runScript(scriptWest);
      // A script that loaded another map has changed mapType, and the world move is skipped.
      if (mapType != 0) {
        return;
      }
      edgeCrossings += 1;
      worldX -= 1;
      endLevel();
      monsters = null;
      spawnEncounter();
    } else if ((GameCanvas.tileY == 0) && (worldY > 0)) {
      GameCanvas.setTilePosition(GameCanvas.tileX, mapHeight - 2);
      runScript(scriptNorth);
      if (mapType != 0) {
        return;
      }
      edgeCrossings += 1;
      worldY -= 1;
      endLevel();
      monsters = null;
      spawnEncounter();
    } else if ((GameCanvas.tileX == 15) && (worldX < 15)) {
      GameCanvas.setTilePosition(1, GameCanvas.tileY);
      runScript(scriptEast);
      if (mapType != 0) {
        return;
      }
      edgeCrossings += 1;
      // Only the east crossing also sets screenState 6 and actorIndex 5.
      GameCanvas.screenState = 6;
      GameCanvas.actorIndex = 5;
      worldX += 1;
      endLevel();
      monsters = null;
      spawnEncounter();
    } else if ((GameCanvas.tileY == 13) && (worldY < 13)) {
      GameCanvas.setTilePosition(GameCanvas.tileX, 1);
      runScript(scriptSouth);
      if (mapType != 0) {
        return;
      }
      edgeCrossings += 1;
      worldY += 1;
      endLevel();
      monsters = null;
      spawnEncounter();
    }
  }

  /**
   * True when the player should act: in controlState 2 or higher, or in state 0 while baseMoves is
   * at least the current unit's moveAllowance. Always false when no battle is active.
   */
  public static boolean isAwaitingInput() {
    if (!levelActive) {
      return false;
    }
    if (monsters == null) {
      endLevel();
      return false;
    }
    if (((GameCanvas.controlState == 0) && (GameCanvas.baseMoves >= monsters[currentUnitIndex].moveAllowance)) || (GameCanvas.controlState >= 2)) {
      return true;
    }
    return false;
  }

  /**
   * i is the travel direction kept in pointerDirection (0 left, 1 up, 2 right, 3 down, as updatePointer
   * moves it). (j, k) is the start tile, and l is the tile coordinate where flight stops. Needs a
   * unit at currentUnitIndex.
   */
  public static void setPointer(int i, int j, int k, int l, int i1, boolean flag) {
    pointerDirection = i;
    cursorKind = i1;
    pointerHitsUnits = flag;
    pointerStop = l;
    pointerPixelX = (j << 4);
    pointerPixelY = (k << 4);
    pointerTileX = j;
    pointerTileY = k;
    pointerOffset = 0;
    // Sprite offsets in pixels by kind and direction. Example: direction 2 with kind 0 adds 8 and
    // then subtracts 8, leaving 0; direction 3 with kind 3 gives 2, or 10 when the current unit's
    // unitKind is 1 and flag is false.
    if (((pointerDirection == 3) && (cursorKind == 0)) || ((cursorKind == 3) && (pointerDirection == 1)) || ((pointerDirection == 1) && (cursorKind == 1)) || ((cursorKind == 0) && (pointerDirection == 1))) {
      pointerOffset += 8;
    }
    if ((pointerDirection == 2) && (cursorKind == 0)) {
      pointerOffset += 8;
    }
    if ((pointerDirection == 3) && (cursorKind == 3)) {
      pointerOffset += 2;
    }
    if ((monsters[currentUnitIndex].unitKind == 1) && ((pointerDirection == 3) || (pointerDirection == 2)) && (!flag)) {
      pointerOffset += 8;
    }
    if (cursorKind == 0) {
      pointerOffset -= 8;
    }
  }

  /**
   * One-time setup once the screen size and font exist: UI sprites, the base skin, the frame
   * image, the tile window size and pads, character metrics, the random source and every text from
   * dialogs.d. Example: a 130 x 160 screen gives 9 x 10 tiles with cameraPadX -14 and cameraPadY
   * 0.
   */
  public static void loadAssets() {
    uiSprites = RPGGame.readSprites(601, false, RPGGame.loadImage(600), null);
    repaintWith(1);
    skinImages = new Image[4];
    skinImages[0] = RPGGame.loadImage(300);
    frameImage = RPGGame.loadImage(500);
    viewTilesX = (screenWidth >> 4);
    viewTilesY = (screenHeight >> 4);
    if (screenWidth % 16 != 0) {
      viewTilesX += 1;
      cameraPadX = (screenWidth - viewTilesX * 16);
    }
    if (screenHeight % 16 != 0) {
      viewTilesY += 1;
      cameraPadY = (screenHeight - viewTilesY * 16);
    }
    // charWidth, the width of "W", sizes the dialog boxes that are measured in characters.
    charWidth = font.getTextWidth("W");
    maxCharsPerLine = screenWidth / charWidth;
    random = new Random();
    loadTexts();
  }

  public static String intToString(int i) {
    return Integer.toString(i);
  }

  /**
   * Loads map mapId with loading held, so paint shows the progress view instead of a half-built
   * map; flag asks loadLevel to run the map's own script.
   */
  public static void loadMap(int mapId, boolean flag) {
    RPGGame.gameStarted = true;
    loading = true;
    repaintWith(0);
    loadLevel(mapId, flag);
    loading = false;
  }

  /**
   * Reads only the script stored with map scriptId into pendingScript. The file opens with a count
   * byte and entries of an id byte and an int; the matching entry's int is skipped over as a byte
   * count from that point, and other entries advance by 4. It then skips the tile sections (type
   * byte, short length, body), the bytes before the map size and the two size bytes, and reads a
   * short length and the script text. A failed read leaves pendingScript unchanged.
   */
  public static void loadScript(int scriptId) {
    try {
      DataInputStream stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/" + mapFileName(scriptId)));
      byte b1 = stream.readByte();
      for (int b2 = 0; b2 < b1; b2++) {
        if (stream.readByte() == scriptId) {
          stream.skip(stream.readInt());
          break;
        }
        stream.skip(4L);
      }
      byte sectionCount = stream.readByte();
      for (int b2 = 0; b2 < sectionCount; b2++) {
        stream.skip(1L);
        stream.skip(stream.readShort());
      }
      stream.skip(3L);
      stream.skip(stream.readByte());
      stream.skip(2L);
      short word = stream.readShort();
      if (word != 0) {
        byte[] bytes = new byte[word];
        stream.read(bytes);
        pendingScript = new String(bytes);
      }
      stream.close();
    } catch (Exception localException) {}
  }

  /**
   * Replaces the current map. It ends an active battle, clears the old level and reads the map's
   * block from its packed file: tile sections, size, the script block, tags, units and cells. Then
   * it sorts the units, optionally runs the map script, reads the player's region, rolls an
   * encounter and sets screenState by map id. An exception while reading stops the parse silently
   * and keeps what was read so far.
   */
  private static void loadLevel(int mapId, boolean flag) {
    if (levelActive) {
      runCommand("B0");
    }
    // savedScreen keeps the old screenState for maps that have no fixed one below.
    GameCanvas.savedScreen = GameCanvas.screenState;
    unloadLevel(mapId);
    mapType = mapId;
    entranceIndex = 0;
    cameraX = 0;
    cameraY = 0;
    edgeCrossings = 0;
    try {
      repaintWith(0);
      DataInputStream stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/" + mapFileName(mapId)));
      // Same index lookup as in loadScript: the matching id's int is a relative skip to the map's
      // block.
      byte b1 = stream.readByte();
      for (int b2 = 0; b2 < b1; b2++) {
        repaintWith(0);
        if (stream.readByte() == mapId) {
          stream.skip(stream.readInt());
          break;
        }
        stream.skip(4L);
      }
      int offset = 0;
      byte count = stream.readByte();
      Sprite[] tileSet = new Sprite[0];
      // Each section is a type byte, two skipped bytes and the sprites readSprites reads from the
      // stream. Sections are appended: 10 tiles then 5 give indexes 0..14, and if the second
      // section has type 16, entranceIndex becomes 14.
      for (int sectionIndex = 0; sectionIndex < count; sectionIndex++) {
        repaintWith(0);
        byte sectionType = stream.readByte();
        stream.skip(2L);
        Sprite[] currentTiles = RPGGame.readSprites(sectionType, true, null, stream);
        repaintWith(0);
        Sprite[] newTileSet = new Sprite[currentTiles.length + tileSet.length];
        System.arraycopy(tileSet, 0, newTileSet, 0, tileSet.length);
        tileSet = newTileSet;
        System.arraycopy(currentTiles, 0, tileSet, offset, currentTiles.length);
        offset = tileSet.length;
        if (sectionType == 16) {
          entranceIndex = offset - 1;
        }
        repaintWith(0);
      }
      tiles = tileSet;
      System.gc();
      // 4 + count bytes come before the map size, which is two signed bytes, so a side is at most
      // 127 cells.
      stream.skip(4 + count);
      mapWidth = stream.readByte();
      mapHeight = stream.readByte();
      repaintWith(0);
      mapData = new int[mapWidth][mapHeight];
      // The script block is skipped here; loadScript reads it when the map's script is wanted.
      short word = stream.readShort();
      if (word != 0) {
        stream.skip(word);
      }
      repaintWith(0);
      // Each tag is two ignored bytes, a short length and the text; with tagCount 0, tileTags
      // stays null.
      byte tagCount = stream.readByte();
      if (tagCount != 0) {
        tileTags = new String[tagCount];
      }
      for (int k = 0; k < tagCount; k++) {
        repaintWith(0);
        stream.readByte();
        stream.readByte();
        short length = stream.readShort();
        if (length != 0) {
          byte[] bytes = new byte[length];
          stream.read(bytes);
          tileTags[k] = new String(bytes);
        }
      }
      System.gc();

      byte unitCount = stream.readByte();
      if (unitCount != 0) {
        monsters = new BattleUnit[unitCount];
        for (int j4 = 0; j4 < unitCount; j4++) {
          repaintWith(0);
          // A unit record is type, x, y, two more constructor bytes, one ignored byte and six more
          // constructor bytes, then a short-length death message and a byte count of wanderTargets
          // shorts.
          byte unitType = stream.readByte();
          byte tileX = stream.readByte();
          byte s = stream.readByte();
          byte q = stream.readByte();
          byte k = stream.readByte();
          stream.readByte();
          monsters[j4] = new BattleUnit(unitType, tileX, s, q, k,
              stream.readByte(),
              stream.readByte(),
              stream.readByte(),
              stream.readByte(),
              stream.readByte(),
              stream.readByte());
          short length = stream.readShort();
          if (length != 0) {
            byte[] bytes = new byte[length];
            stream.read(bytes);
            monsters[j4].deathMessage = new String(bytes);
            repaintWith(0);
          }
          byte targetCount = stream.readByte();
          monsters[j4].wanderTargets = new int[targetCount];
          for (int t = 0; t < targetCount; t++) {
            repaintWith(0);
            monsters[j4].wanderTargets[t] = stream.readShort();
          }
        }
      }
      // Cells follow row by row as 32-bit ints and are stored [col][row].
      for (int row = 0; row < mapHeight; row++) {
        repaintWith(0);
        for (int col = 0; col < mapWidth; col++) {
          mapData[col][row] = stream.readInt();
        }
      }
      // A map loaded mid-turn puts its units straight onto the next team, once its cells are read.
      if (GameCanvas.allyKilled == 1) {
        endTurn();
      }
      System.gc();
      stream.close();
      // Map 0's edge scripts come from scr.s as four short-length strings in the order east,
      // south, west, north, read only while all four are null.
      if ((mapId == 0) && (scriptEast == null) && (scriptSouth == null) && (scriptWest == null) && (scriptNorth == null)) {
        try {
          DataInputStream scriptStream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/scr.s"));
          byte[] bytes = new byte[scriptStream.readShort()];
          scriptStream.read(bytes);
          scriptEast = new String(bytes);
          bytes = new byte[scriptStream.readShort()];
          scriptStream.read(bytes);
          scriptSouth = new String(bytes);
          bytes = new byte[scriptStream.readShort()];
          scriptStream.read(bytes);
          scriptWest = new String(bytes);
          bytes = new byte[scriptStream.readShort()];
          scriptStream.read(bytes);
          scriptNorth = new String(bytes);
          scriptStream.close();
          System.gc();
        } catch (Exception localException2) {}
      }
      System.gc();
    } catch (Exception localException1) {}
    // After sorting, index 0 holds the unit with the highest moveAllowance, which starts each
    // round.
    sortUnitsByMoves();
    needsRedraw = true;
    if (flag) {
      loadScript(mapId);
      runScript(pendingScript);
      pendingScript = null;
    }
    // tileFlag takes the region bits of the player's cell; drawTile, drawUnits and canSkipTile
    // compare regions with it.
    GameCanvas.tileFlag = mapData[GameCanvas.tileX][GameCanvas.tileY] >> 16 & 0x3F;
    GameCanvas.actorIndex = 4;
    spawnEncounter();
    // Maps 3 and 9 and the other maps 0 to 4, 11 and 12 set a fixed screenState and actorIndex;
    // other maps get back the screenState saved above unless it is -1.
    if (mapType == 3) {
      GameCanvas.screenState = 8;
      GameCanvas.actorIndex = 4;
    } else if (mapType == 9) {
      GameCanvas.screenState = 7;
      GameCanvas.actorIndex = 5;
    } else if (((mapType >= 0) && (mapType <= 4)) || (mapType == 11) || (mapType == 12)) {
      GameCanvas.screenState = 9;
      GameCanvas.actorIndex = 3;
    } else if (GameCanvas.savedScreen != -1) {
      GameCanvas.screenState = GameCanvas.savedScreen;
      GameCanvas.selectActorAtCursor();
    }
    System.gc();
  }

  /**
   * Reads settings from dialogs.d. Each readUTF line with a colon gives a key from the text
   * between its second character and the colon and a value starting two characters after the
   * colon. Keys 90 to 99 set soft key codes (zero keeps the current code), the dialog header (94,
   * kept as text), whether commands are rebuilt, the system font, the soft-key swap and fastText.
   * The loop ends when readUTF throws at the end of the file.
   */
  public static void loadSettings() {
    int i = 0;
    try {
      DataInputStream stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/dialogs.d"));
      String str = "";
      try {
        int i1 = 0;
        String str1;
        while ((str1 = stream.readUTF()) != null) {
          int j;
          if ((j = str1.indexOf(":")) > -1) {
            try {
              i1 = Integer.parseInt(str1.substring(1, j));
              if (j == 0) {
                break;
              }
            } catch (Exception localException2) {
              // A key that does not parse becomes 96, which no case handles.
              i1 = 96;
            }
            str = str1.substring(j + 2);
          }
          if (i1 >= 90) {
            int k = 0;
            if (i1 != 94) {
              try {
                // A value that does not parse skips the line, except for key 94.
                k = Integer.parseInt(str);
              } catch (Exception localException3) {
                continue;
              }
            }
            switch (i1) {
            case 90:
              if (k != 0) {
                GameCanvas.leftSoftKey = k;
              }
              break;
            case 91:
              if (k != 0) {
                GameCanvas.leftSoftKeyAlt = k;
              }
              break;
            case 92:
              if (k != 0) {
                GameCanvas.rightSoftKey = k;
              }
              break;
            case 93:
              if (k != 0) {
                GameCanvas.rightSoftKeyAlt = k;
              }
              break;
            case 94:
              dialogHeader = str;
              break;
            case 95:
              i = k == 1 ? 1 : 0;
              break;
            case 97:
              BitmapFont.useSystemFont = k == 1;
              break;
            case 98:
              swapSoftKeys = k == 1;
              break;
            case 99:
              fastText = k == 1;
              break;
            default:
              break;
            }
          }
        }
      } catch (Exception localException1) {}
      stream.close();
      // initCommands runs after the whole file, so the soft key codes read above are in place.
      if (i != 0) {
        RPGGame.canvas.initCommands();
      }
      // The swap comes after reading, so it applies to codes from the file and to the codes
      // already set alike.
      if (swapSoftKeys) {
        int temp = GameCanvas.leftSoftKey;
        GameCanvas.leftSoftKey = GameCanvas.rightSoftKey;
        GameCanvas.rightSoftKey = temp;
        temp = GameCanvas.leftSoftKeyAlt;
        GameCanvas.leftSoftKeyAlt = GameCanvas.rightSoftKeyAlt;
        GameCanvas.rightSoftKeyAlt = temp;
      }
    } catch (Exception localException4) {}
  }

  /**
   * Finds the first dialogs.d line with key id, appends params in order and a newline, and wraps
   * the result into pageLines. When no line matches, the empty text leaves pageLines empty and
   * listLength 0.
   */
  private static void loadDialogText(int id, String[] params) {
    String text = "";
    try {
      DataInputStream stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/dialogs.d"));
      try {
        int key = 0;
        String line;
        while ((line = stream.readUTF()) != null) {
          int indexOf;
          if ((indexOf = line.indexOf(":")) > -1) {
            try {
              key = Integer.parseInt(line.substring(1, indexOf));
            } catch (Exception e1) {
              continue;
            }
          }
          if (key == id) {
            text = line.substring(indexOf + 2);
            if (params != null) {
              for (int i = 0; i < params.length; i++) {
                text = text + params[i];
              }
            }
            // The closing newline makes wrapText emit the last line.
            text = text + '\n';
            break;
          }
        }
      } catch (Exception e1) {}
      stream.close();
    } catch (Exception e1) {}
    wrapText(text, font);
  }

  /**
   * Decides whether a cell can keep last frame's pixels on a partial redraw. It returns false for
   * animated tiles and animated overlays, for the player's cell and the cells below, below-right,
   * above, right and left of it, and for a region's first pass after the player enters it;
   * otherwise true. It also updates highlightGroup and requests a full redraw when the player
   * leaves a region.
   */
  private static boolean canSkipTile(int i, int j) {
    Sprite tile = tiles[mapData[i][j] & 0xFFFF];
    if (tile.frames.length > 1) {
      hoveredBlocked = true;
      return false;
    }
    if (tile.overlays != null) {
      for (int k = 0; k < tile.overlays.length; k++) {
        if (tiles[tile.overlays[k] & 0xFFFF].frames != null && tiles[tile.overlays[k] & 0xFFFF].frames.length > 1) {
          return false;
        }
      }
    }
    if ((i == GameCanvas.tileX && j == GameCanvas.tileY) || (i == GameCanvas.tileX && j == GameCanvas.tileY + 1)
        || (i == GameCanvas.tileX + 1 && j == GameCanvas.tileY + 1) || (i == GameCanvas.tileX && j == GameCanvas.tileY - 1)
        || (i == GameCanvas.tileX + 1 && j == GameCanvas.tileY) || (i == GameCanvas.tileX - 1 && j == GameCanvas.tileY)) {
      hoveredBlocked = true;
      return false;
    }
    // In the player's region, cells are drawn until paintWorld copies highlightGroup into
    // lastFlagTile, then skipped.
    if (GameCanvas.tileFlag > 0 && GameCanvas.tileFlag == (mapData[i][j] >> 16 & 0x3F)) {
      if (highlightGroup == lastFlagTile) {
        return true;
      }
      highlightGroup = GameCanvas.tileFlag;
      return false;
    }
    // Leaving all regions (tileFlag 0) clears the highlight and redraws everything once.
    if (GameCanvas.tileFlag == 0 && highlightGroup > 0) {
      needsRedraw = true;
      highlightGroup = 0;
      lastFlagTile = -1;
      return false;
    }
    return true;
  }

  /**
   * Runs one script command. The first character picks the action and the rest is usually a
   * number; conditional forms carry a second command after '|', which runs through this method
   * again, so conditions chain. A leading '!' negates the T, J and W tests, and those tests look
   * at the second character to catch it. Any command not starting with S or T must be at least two
   * characters long, because the T test reads the second character.
   */
  public static void runCommand(String command) {
    if (command.charAt(0) == 'S') {
      openScene(command);
      return;
    }
    // T tests the stage, and runs only outside a battle or on map 0; runStageCondition has the
    // arithmetic.
    if (command.charAt(0) == 'T' || command.charAt(1) == 'T') {
      if (!levelActive || (levelActive && mapType == 0)) {
        runStageCondition(command, false, false);
      }
      return;
    }
    // C is ignored while a battle is active.
    if (command.charAt(0) == 'C' && !levelActive) {
      runStageCondition(command, true, false);
      return;
    }
    // K<index>|<command> runs the command when that unit is in phase 100.
    if (command.charAt(0) == 'K') {
      if (levelActive) {
        int indexOf = command.indexOf('|');
        int index = Integer.parseInt(command.substring(1, indexOf));
        if (index < 0 || index >= monsters.length) {
          return;
        }
        if (monsters[index].phase == 100) {
          runCommand(command.substring(indexOf + 1, command.length()));
        }
      }
      return;
    }
    // A...|<command> runs the command once no living unit has teamId above 0; the text before '|'
    // is not read.
    if (command.charAt(0) == 'A') {
      if (levelActive) {
        String next = command.substring(command.indexOf('|') + 1, command.length());
        if (monsters != null) {
          boolean anyActed = false;
          for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].teamId > 0 && monsters[i].phase != 100) {
              anyActed = true;
            }
          }
          if (!anyActed) {
            runCommand(next);
          }
        }
      }
      return;
    }
    if (command.charAt(0) == 'L') {
      loadMap(Integer.parseInt(command.substring(1)), true);
      return;
    }
    // H packs the tile position: the low byte is x and the next byte is y. H1029 (4 * 256 + 5)
    // moves to x 5, y 4, and a walk in progress ends there.
    if (command.charAt(0) == 'H') {
      int value = Integer.parseInt(command.substring(1));
      GameCanvas.setTilePosition(value & 0xFF, value >> 8 & 0xFF);
      GameCanvas.stopWalk();
      return;
    }
    // E adds experience and keeps the old total in previousExperience, which handleKeys turns into
    // a gain message when a page closes.
    if (command.charAt(0) == 'E') {
      int value = Integer.parseInt(command.substring(1));
      GameCanvas.previousExperience = GameCanvas.experience;
      GameCanvas.experience += value;
      return;
    }
    if (command.charAt(0) == 'Q') {
      gameOver = true;
      soundPlayer.stop();
      playSound(6, 1);
      return;
    }
    // O sets the stage to value * 3 - 1: O4 gives 11, which T4 and J4 accept.
    if (command.charAt(0) == 'O') {
      int value = Integer.parseInt(command.substring(1));
      GameCanvas.stage = value * 3 - 1;
      return;
    }
    if ((command.charAt(0) == 'J' || command.charAt(1) == 'J') && !levelActive) {
      runStageCondition(command, false, true);
      return;
    }
    if (command.charAt(0) == 'I') {
      int value = Integer.parseInt(command.substring(1));
      if (value == 0) {
        worldX--;
      } else if (value == 1) {
        worldX++;
      }
      return;
    }
    if (command.charAt(0) == 'D') {
      int value = Integer.parseInt(command.substring(1));
      if (value == 0) {
        worldY--;
      } else if (value == 1) {
        worldY++;
      }
      return;
    }
    // Z<packed>|<command> runs the command when the low byte equals worldX and the next byte
    // worldY: Z1027|L3 runs L3 at world cell x 3, y 4.
    if (command.charAt(0) == 'Z') {
      int indexOf = command.indexOf('|');
      if (indexOf != -1) {
        int value = Integer.parseInt(command.substring(1, indexOf));
        String next = command.substring(indexOf + 1, command.length());
        if ((value & 0xFF) == worldX && (value >> 8 & 0xFF) == worldY) {
          runCommand(next);
        }
      }
      return;
    }
    if (command.charAt(0) == 'B') {
      handleBattleCommand(command);
      return;
    }
    // G puts a unit back in phase 0 and F in phase 100, which unitAt skips and B1 counts as dead;
    // an index past the end is ignored.
    if (command.charAt(0) == 'G' || command.charAt(0) == 'F') {
      int index = Integer.parseInt(command.substring(1));
      if (monsters == null) {
        return;
      }
      if (index >= monsters.length) {
        return;
      }
      if (command.charAt(0) == 'G') {
        monsters[index].phase = 0;
        monsters[index].popupTimer = 0;
      } else if (command.charAt(0) == 'F') {
        monsters[index].phase = 100;
        monsters[index].popupTimer = 10;
      }
      needsRedraw = true;
      return;
    }
    if (command.charAt(0) == 'X') {
      setUnitMarker(command, 1);
      return;
    }
    if (command.charAt(0) == 'U' && command.charAt(1) != 'U') {
      setUnitMarker(command, 0);
      return;
    }
    // Y clears (0) or sets (any other value) the open bit of the cell at
    // GameCanvas.targetX/targetY.
    if (command.charAt(0) == 'Y') {
      int value = Integer.parseInt(command.substring(1));
      if (value == 0) {
        mapData[GameCanvas.targetX][GameCanvas.targetY] &= ~0x800000;
        return;
      }
      mapData[GameCanvas.targetX][GameCanvas.targetY] |= 0x800000;
      return;
    }
    // P hides and N shows an overlay: x in bits 16-23, y in 8-15 and the overlay position in 0-7,
    // so P197890 is x 3, y 5, overlay 2. The flag lands on the shared tiles entry, so every cell
    // using that overlay sprite changes.
    if (command.charAt(0) == 'P' || command.charAt(0) == 'N') {
      int value = Integer.parseInt(command.substring(1));
      int layer = value & 0xFF;
      int y = value >> 8 & 0xFF;
      int x = value >> 16 & 0xFF;
      if (tiles[mapData[x][y] & 0xFFFF] != null && layer < tiles[mapData[x][y] & 0xFFFF].overlays.length) {
        int overlay = tiles[mapData[x][y] & 0xFFFF].overlays[layer];
        if (command.charAt(0) == 'P') {
          tiles[overlay & 0xFFFF].visible = 0;
        } else if (command.charAt(0) == 'N') {
          tiles[overlay & 0xFFFF].visible = 1;
        }
      }
      return;
    }
    // W<item>|<command> runs the command when the item is in the inventory and !W<item>|<command>
    // when it is not; both only after a game has started.
    if ((command.charAt(0) == 'W' || command.charAt(1) == 'W') && RPGGame.gameStarted) {
      boolean negate = false;
      boolean found = false;
      int numberStart = 1;
      if (command.charAt(0) == '!') {
        negate = true;
        numberStart = 2;
      }
      int indexOf = command.indexOf('|');
      if (indexOf == -1) {
        return;
      }
      String next = command.substring(indexOf + 1, command.length());
      int itemId = Integer.parseInt(command.substring(numberStart, indexOf));
      for (int i = 0; i < GameCanvas.inventoryCount; i++) {
        if (itemId == GameCanvas.inventory[i]) {
          found = true;
          break;
        }
      }
      if (negate) {
        if (!found) {
          runCommand(next);
        }
        return;
      }
      if (found) {
        runCommand(next);
      }
      return;
    }
    // UU<item> appends an item to the inventory.
    if (command.charAt(0) == 'U' && command.charAt(1) == 'U' && RPGGame.gameStarted) {
      int itemId = Integer.parseInt(command.substring(2));
      GameCanvas.inventory[GameCanvas.inventoryCount] = itemId;
      GameCanvas.inventoryCount++;
      return;
    }
    // R swaps the player's sprite sets: skin 1 uses image 200 with sets 201 and 202, skin 3 image
    // 300 with sets 301 and 302. unitClass takes the value in any case, and spawnEncounter rolls
    // only with unitClass 3.
    if (command.charAt(0) == 'R') {
      int skin = Integer.parseInt(command.substring(1));
      if (skin == 1) {
        if (skinImages[1] == null) {
          skinImages[1] = RPGGame.loadImage(200);
        }
        GameCanvas.frontSprites = null;
        GameCanvas.backSprites = null;
        System.gc();
        GameCanvas.backSprites = RPGGame.readSprites(201, false, skinImages[1], null);
        GameCanvas.frontSprites = RPGGame.readSprites(202, false, skinImages[1], null);
      } else if (skin == 3) {
        if (skinImages[0] == null) {
          skinImages[0] = RPGGame.loadImage(300);
        }
        GameCanvas.frontSprites = null;
        GameCanvas.backSprites = null;
        System.gc();
        GameCanvas.backSprites = RPGGame.readSprites(301, false, skinImages[0], null);
        GameCanvas.frontSprites = RPGGame.readSprites(302, false, skinImages[0], null);
      }
      GameCanvas.unitClass = skin;
    }
  }

  /**
   * B0 ends the battle. B1 starts one when monsters holds at least one unit outside phase 100,
   * calling advanceTurn until it sets levelActive; other values do nothing.
   */
  private static void handleBattleCommand(String command) {
    int value = Integer.parseInt(command.substring(1));
    if (value == 0) {
      endLevel();
      return;
    }
    if (value == 1) {
      int dead = 0;
      int total;
      if (monsters == null) {
        total = 0;
      } else {
        total = monsters.length;
      }
      for (int i = 0; i < total; i++) {
        if (monsters[i].phase == 100) {
          dead++;
        }
      }
      if (dead != total) {
        while (!levelActive) {
          advanceTurn();
        }
      }
    }
  }

  /**
   * S<id> loads dialog id into a page and shows it in mode 5; the sceneShown guard lets at most
   * one scene open per runScript call.
   */
  private static void openScene(String command) {
    if (!sceneShown) {
      sceneShown = true;
      loadDialogText(Integer.parseInt(command.substring(1)), null);
      screenMode = 5;
    }
  }

  /**
   * Runs the commands of script in order, split at single spaces; null does nothing. Later
   * commands still run after one that loads a map or starts a battle, so "H2053 L5" first moves
   * the player and then loads map 5.
   */
  public static void runScript(String script) {
    if (script == null) {
      return;
    }
    int last = -1;
    boolean done = false;
    while (!done) {
      int indexOf;
      String command;
      if ((indexOf = script.indexOf(' ', last + 1)) != -1) {
        command = script.substring(last + 1, indexOf);
      } else {
        command = script.substring(last + 1, script.length());
        done = true;
      }
      runCommand(command);
      last = indexOf;
    }
    // Clearing sceneShown at the end lets the next script open a scene again.
    sceneShown = false;
    System.gc();
  }

  /**
   * Compares GameCanvas.stage with value * 3, where value is the number before '|'. With atLeast
   * (C) the command runs when stage >= value * 3. With exact false (T) it runs when stage >= value
   * * 3 - 1, or with '!' when stage <= value * 3 - 2. With exact true (J) it runs when stage ==
   * value * 3 - 1, or with '!' when it differs. Example with stage 11: T4 and J4 run, C4 does not,
   * !T5 does.
   */
  private static void runStageCondition(String command, boolean atLeast, boolean exact) {
    int indexOf = command.indexOf('|');
    if (indexOf != -1) {
      int numberStart;
      boolean positive;
      if (command.charAt(0) == '!') {
        numberStart = 2;
        positive = false;
      } else {
        numberStart = 1;
        positive = true;
      }
      int value = Integer.parseInt(command.substring(numberStart, indexOf));
      String next = command.substring(indexOf + 1, command.length());
      if (atLeast) {
        if (value * 3 <= GameCanvas.stage) {
          runCommand(next);
        }
      } else if (!exact) {
        if (value * 3 - 1 <= GameCanvas.stage) {
          if (positive) {
            runCommand(next);
          }
        } else if (value * 3 - 2 >= GameCanvas.stage && !positive) {
          runCommand(next);
        }
      } else if (value * 3 - 1 == GameCanvas.stage) {
        if (positive) {
          runCommand(next);
        }
      } else if (!positive) {
        runCommand(next);
      }
    }
  }

  /**
   * Breaks text into lines no wider than screenWidth - 8 px in textFont, storing them in a new
   * pageLines with listLength, and resets lineHeight, visibleRows, scrollOffset and wrapChars.
   * Lines break at the last space before the overflow; '\n' and '%' end a line, and with the
   * system font or fastText an overlong word is cut. Text after the last '\n' or '%' that has not
   * overflowed is dropped, and at most 110 lines fit. Each call allocates a fresh pageLines, so
   * arrays returned earlier stay as they were.
   */
  private static String[] wrapText(String text, BitmapFont textFont) {
    wrapChars = maxCharsPerLine;
    lineHeight = textFont.getHeight();
    visibleRows = screenHeight / lineHeight - 2;
    scrollOffset = 0;
    String[] lines = new String[110];
    int lineStart = 0;
    int segmentStart = 0;
    int segmentEnd = 0;
    int lastSpace = 0;
    int lineCount = 0;
    int maxWidth = screenWidth - 8;
    int prevSpace = 0;
    for (int i = 0; i < text.length(); i++) {
      int width = textFont.getTextWidth(text.substring(lineStart, i));
      char ch = text.charAt(i);
      // Three cases: an ordinary character, a terminator on a line that still fits, or a
      // terminator after the line has overflowed (the last branch), which breaks at the last space
      // or after wrapChars characters and rescans from the new line start.
      if ((ch != '\n' && ch != '%') || width <= maxWidth) {
        if (ch != '\n' && ch != '%') {
          if (ch == ' ' && width > maxWidth) {
            segmentEnd = lastSpace - 1;
            segmentStart = lineStart;
            lineStart = lastSpace + 1;
            if (segmentEnd < segmentStart) {
              segmentEnd = prevSpace;
              lineStart = prevSpace + 1;
            }
            lastSpace = i;
          } else if (ch == ' ') {
            lastSpace = i;
          } else if ((BitmapFont.useSystemFont || fastText) && width > maxWidth) {
            segmentStart = lineStart;
            lineStart = i - 1;
            segmentEnd = i - 2;
          }
        } else {
          if (lineStart != i - 1) {
            segmentEnd = i - 1;
            segmentStart = lineStart;
          } else {
            lineCount++;
          }
          lineStart = i + 1;
        }
      } else {
        if (lineStart < lastSpace - 1) {
          segmentEnd = lastSpace - 1;
          segmentStart = lineStart;
          lineStart = lastSpace + 1;
        } else {
          segmentEnd = lineStart + wrapChars - 1;
          segmentStart = lineStart;
          lineStart += wrapChars;
        }
        i = lineStart;
      }
      if (segmentEnd != 0) {
        lines[lineCount] = text.substring(segmentStart, segmentEnd + 1);
        lineCount++;
        segmentEnd = 0;
      }
      if (text.charAt(i) == ' ') {
        prevSpace = i;
      }
    }
    listLength = lineCount;
    pageLines = new String[listLength];
    System.arraycopy(lines, 0, pageLines, 0, listLength);
    System.gc();
    return pageLines;
  }

  /**
   * X<i> sets markerState 1 and U<i> sets 0; an index past the end is ignored, and monsters must
   * be non-null.
   */
  private static void setUnitMarker(String command, int state) {
    int index = Integer.parseInt(command.substring(1));
    if (index >= monsters.length) {
      return;
    }
    monsters[index].markerState = state;
    needsRedraw = true;
  }

  public static void playSound(int id, int count) {
    soundPlayer.playSound(id, count);
  }

  /**
   * Stops the current sound and plays one by weapon or unit kind: 23 to 25 give sound 0, 0 to 4
   * sound 1, 11 and 12 sound 3, all others sound 2.
   */
  public static void playHitSound(int kind) {
    soundPlayer.stop();
    if (kind >= 23 && kind <= 25) {
      playSound(0, 1);
      return;
    }
    if (kind >= 0 && kind <= 4) {
      playSound(1, 1);
      return;
    }
    if (kind != 11 && kind != 12) {
      playSound(2, 1);
      return;
    }
    playSound(3, 1);
  }

  /**
   * Reads every keyed line of dialogs.d at startup and wraps those this class uses into their
   * arrays: menus, labels and names by key, and keys 1, 7, 11, 22, 28, 37, 41, 48, 49 and 50 into
   * tileTexts slots 0 to 9. Keys below 80 get a closing '\n' so wrapText keeps their last line,
   * and key 80 is stored unwrapped. The loop ends with EOFException at the end of the file, and a
   * key that does not parse skips the line.
   */
  private static void loadTexts() {
    try {
      DataInputStream stream = new DataInputStream(RPGGame.instance.getClass().getResourceAsStream("/res/dialogs.d"));
      try {
        tileTexts = new String[10][];
        String line;
        while ((line = stream.readUTF()) != null) {
          // One progress frame per line, drawn with paintMode(1).
          repaintWith(1);
          int indexOf;
          if ((indexOf = line.indexOf(":")) > -1) {
            int key;
            try {
              key = Integer.parseInt(line.substring(1, indexOf));
            } catch (Exception e1) {
              continue;
            }
            String text = line.substring(indexOf + 2);
            if (key < 80) {
              text = text + '\n';
            }
            if (key == 39) {
              weaponNames = wrapText(text, font);
            } else if (key == 40) {
              classNames = wrapText(text, font);
            } else if (key == 42) {
              buttonLabels = wrapText(text, font);
            } else if (key == 43) {
              uiStrings = wrapText(text, font);
              System.arraycopy(uiStrings, 0, pageLines, 0, listLength);
            } else if (key == 44) {
              GameCanvas.powerNames = wrapText(text, font);
            } else if (key == 45) {
              optionLabels = wrapText(text, font);
            } else if (key == 46) {
              menuItems = wrapText(text, font);
            } else if (key == 47) {
              statNames = wrapText(text, font);
            } else if (key == 51) {
              hintLines = wrapText(text, font);
            } else if (key == 52) {
              dialogLines = wrapText(text, font);
            } else if (key == 54) {
              pointsLabels = wrapText(text, font);
            } else if (key == 59) {
              wrapText(text, font);
            } else if (key == 61) {
              resultLines = wrapText(text, font);
            } else if (key == 80) {
              GameCanvas.platformUrl = text;
            } else if (key == 1) {
              tileTexts[0] = wrapText(text, font);
            } else if (key == 7) {
              tileTexts[1] = wrapText(text, font);
            } else if (key == 11) {
              tileTexts[2] = wrapText(text, font);
            } else if (key == 22) {
              tileTexts[3] = wrapText(text, font);
            } else if (key == 28) {
              tileTexts[4] = wrapText(text, font);
            } else if (key == 37) {
              tileTexts[5] = wrapText(text, font);
            } else if (key == 41) {
              tileTexts[6] = wrapText(text, font);
            } else if (key == 48) {
              tileTexts[7] = wrapText(text, font);
            } else if (key == 49) {
              tileTexts[8] = wrapText(text, font);
            } else if (key == 50) {
              tileTexts[9] = wrapText(text, font);
            }
          }
        }
      } catch (EOFException e1) {}
      stream.close();
    } catch (Exception e1) {}
  }

  /**
   * Per-frame logic. A pending level jump loads its map first. In play it handles edge warps,
   * sends keys to the menu handlers when a box is open, then handles game over, the soft keys and
   * number keys, advances the battle or the idle units, and moves the projectile. In cursor mode
   * it only moves the cursor and leaves on FIRE, SOFT_RIGHT or NUM1.
   */
  public static void update() {
    if (GameCanvas.levelOverride != -1) {
      cursorMode = false;
      // As used here, levelTable columns 0 to 5 are the stage, tile x, tile y, map id, world x and
      // world y. The world position is set after loadMap, so the map's script and encounter still
      // see the old one.
      GameCanvas.setTilePosition(GameCanvas.levelTable[GameCanvas.levelOverride][1], GameCanvas.levelTable[GameCanvas.levelOverride][2]);
      GameCanvas.stage = GameCanvas.levelTable[GameCanvas.levelOverride][0];
      loadMap(GameCanvas.levelTable[GameCanvas.levelOverride][3], true);
      worldX = GameCanvas.levelTable[GameCanvas.levelOverride][4];
      worldY = GameCanvas.levelTable[GameCanvas.levelOverride][5];
      GameCanvas.levelOverride = -1;
    }
    if (!cursorMode) {
      checkWarp();
      if ((screenMode == 3) || (screenMode == 4)) {
        handleMenuKeys();
        return;
      }
      if ((screenMode == 2) || ((screenMode >= 5) && (screenMode <= 15))) {
        handleKeys();
        return;
      }

      // screenState 100 ends the game: the projectile stops, scene 55 opens, and gameOver makes
      // the next SOFT_RIGHT return to the title.
      if (GameCanvas.screenState == 100) {
        pointerActive = false;
        openScene("S55");
        gameOver = true;
        soundPlayer.stop();
        playSound(5, 1);
        return;
      }
      // SOFT_LEFT opens the menu (mode 2) and remembers the mode to return to.
      if (GameCanvas.pendingAction == GameConstants.SOFT_LEFT) {
        GameCanvas.pendingAction = -1;
        savedScreenMode = screenMode;
        screenMode = 2;
      }
      if ((GameCanvas.pendingAction == GameConstants.SOFT_RIGHT) && (monsters != null)) {
        // SOFT_RIGHT starts the turn sequence, except on two map/stage pairs. It also requires
        // screenState 4 or more and unitClass 3.
        if (((mapType != 9) || (GameCanvas.stage != 56)) && ((mapType != 11) || (GameCanvas.stage != 62))
            && (GameCanvas.screenState >= 4) && (GameCanvas.unitClass == 3)) {
          handleBattleCommand("B1");
        }
      } else if ((GameCanvas.cheatEnabled) && (GameCanvas.pendingAction == 11)) {
        // Action 11 opens the level-up sequence only when cheatEnabled is set; actions 12 and 13
        // open the weapon and power boxes.
        screenMode = 10;
      } else if (GameCanvas.pendingAction == 12) {
        screenMode = 3;
      } else if (GameCanvas.pendingAction == 13) {
        screenMode = 4;
      } else if ((GameCanvas.pendingAction == GameConstants.NUM1) && (mapType == 0)) {
        // NUM1 on map 0 enters cursor mode on the current world cell with one extra tile row;
        // paintWorld draws no status bar in cursor mode.
        cursorMode = true;
        viewTilesY++;
        screenMode = savedScreenMode;
        cursorX = worldX;
        cursorY = worldY;
        cameraY = cursorY << 4;
        cameraX = cursorX << 4;
        resetMenu();
      } else if (GameCanvas.pendingAction == GameConstants.NUM3) {
        GameCanvas.pendingAction = -1;
        screenMode = 1;
      }
      if (levelActive) {
        updatePathing();
      } else {
        GameCanvas.updateFrame();
        // The per-unit updates stop early once levelActive becomes true during the loop.
        if (monsters != null) {
          for (int i = 0; i < monsters.length; i++) {
            monsters[i].updateTurn();
            if (levelActive) {
              break;
            }
          }
        }
      }
      updatePointer();
      return;
    }
    if ((GameCanvas.pendingAction == GameConstants.MOVE_DOWN) && (cursorY < mapHeight - 1)) {
      screenMode = 1;
      GameCanvas.pendingAction = -1;
      cursorY += 1;
      return;
    }
    if ((GameCanvas.pendingAction == GameConstants.MOVE_UP) && (cursorY > 0)) {
      screenMode = 1;
      GameCanvas.pendingAction = -1;
      cursorY -= 1;
      return;
    }
    if ((GameCanvas.pendingAction == GameConstants.MOVE_LEFT) && (cursorX > 0)) {
      screenMode = 1;
      GameCanvas.pendingAction = -1;
      cursorX -= 1;
      return;
    }
    if ((GameCanvas.pendingAction == GameConstants.MOVE_RIGHT) && (cursorX < mapWidth - 1)) {
      screenMode = 1;
      GameCanvas.pendingAction = -1;
      cursorX += 1;
      return;
    }
    // Leaving cursor mode takes back the extra tile row and recenters.
    if ((GameCanvas.pendingAction == GameConstants.FIRE) || (GameCanvas.pendingAction == GameConstants.SOFT_RIGHT) || (GameCanvas.pendingAction == GameConstants.NUM1)) {
      screenMode = 1;
      GameCanvas.pendingAction = -1;
      cursorMode = false;
      viewTilesY -= 1;
    }
  }

  /**
   * Modes 3 and 4. UP/LEFT and DOWN/RIGHT cycle the entries. FIRE closes when there is only one
   * entry and cycles otherwise. SOFT_RIGHT closes.
   */
  private static void handleMenuKeys() {
    if ((GameCanvas.pendingAction != GameConstants.MOVE_DOWN) && (GameCanvas.pendingAction != GameConstants.MOVE_RIGHT)) {
      if ((GameCanvas.pendingAction == GameConstants.MOVE_UP) || (GameCanvas.pendingAction == GameConstants.MOVE_LEFT)) {
        GameCanvas.pendingAction = -1;
        if (screenMode == 3) {
          GameCanvas.previousWeapon();
        } else if (screenMode == 4) {
          GameCanvas.previousPower();
        }
      } else if (GameCanvas.pendingAction == GameConstants.FIRE) {
        GameCanvas.pendingAction = -1;
        if (screenMode == 3) {
          if (GameCanvas.inventoryCount == 1) {
            resetMenu();
          } else {
            GameCanvas.nextWeapon();
          }
        } else if (screenMode == 4) {
          if (GameCanvas.powerCount == 1) {
            resetMenu();
          } else {
            GameCanvas.nextPower();
          }
        }
      } else if (GameCanvas.pendingAction == GameConstants.SOFT_RIGHT) {
        resetMenu();
      }
    } else {
      GameCanvas.pendingAction = -1;
      if (screenMode == 3) {
        GameCanvas.nextWeapon();
      } else if (screenMode == 4) {
        GameCanvas.nextPower();
      }
    }
  }

  /**
   * Keys for modes 2 and 5-15. Modes 10-13 form the level-up sequence. SOFT_RIGHT moves 10 to 11
   * (one stat point), 11 to 12 (two size points), 12 to 13 (one power point), and 13 to finishLevelUp. A
   * step whose three values are already 5 is skipped.
   */
  private static void handleKeys() {
    boolean addStat = false;
    boolean addSize = false;
    boolean addCost = false;
    boolean removeStat = false;
    boolean removeSize = false;
    boolean removeCost = false;
    if (GameCanvas.pendingAction == GameConstants.MOVE_DOWN) {
      GameCanvas.pendingAction = -1;
      if ((screenMode == 5) && (!menuHideFooter)) {
        // Mode 5 scrolls until the last row is in view; modes 6 and 15, and mode 5 with
        // menuHideFooter, use a limit one row larger.
        if (scrollOffset + visibleRows - 1 < listLength) {
          scrollOffset += 1;
        }
      } else if ((screenMode == 5) || (screenMode == 6) || (screenMode == 15)) {
        if (scrollOffset + visibleRows - 2 < listLength) {
          scrollOffset += 1;
        }
      } else if (screenMode == 9) {
        // Mode 9 scrolls over the stat rows plus the hint lines drawn after them.
        if (scrollOffset + visibleRows + 1 < listLength + hintLines.length - 1) {
          scrollOffset += 1;
        }
      } else {
        menuCursor += 1;
        if (screenMode == 2) {
          // Entry 2 appears only on map 0, entry 4 not while the level is active, and entry 5 only
          // once saveExists is set. The checks run in the direction of travel, so neighbouring
          // hidden entries are passed in one press.
          if ((mapType != 0) && (menuCursor == 2)) {
            menuCursor += 1;
          }
          if ((levelActive) && (menuCursor == 4)) {
            menuCursor += 1;
          }
          if ((menuCursor == 5) && (!saveExists)) {
            menuCursor += 1;
          }
          if (menuCursor >= menuItems.length) {
            menuCursor = 0;
          }
        } else if (screenMode == 8) {
          // On the title menu entry 1 is skipped unless a save exists or useAlternateSave is set.
          if ((menuCursor == 1) && (!saveExists) && (!RPGGame.useAlternateSave)) {
            menuCursor += 1;
          }
          if (menuCursor >= optionLabels.length) {
            menuCursor = 0;
          }
        } else if ((screenMode == 11) || (screenMode == 12)) {
          if (menuCursor >= 3) {
            menuCursor = 0;
          }
        } else if (screenMode == 14) {
          if (menuCursor >= 2) {
            menuCursor = 0;
          }
        } else if ((screenMode == 13) && (menuCursor > GameCanvas.powerCount - 1)) {
          menuCursor = 0;
        }
      }
    } else if (GameCanvas.pendingAction == GameConstants.MOVE_UP) {
      GameCanvas.pendingAction = -1;
      if ((screenMode == 5) || (screenMode == 6) || (screenMode == 9) || (screenMode == 15)) {
        if (scrollOffset > 0) {
          scrollOffset -= 1;
        }
      } else {
        menuCursor -= 1;
        // Moving up, the checks run in reverse order, and the entry-4 check comes after the wrap
        // to the last entry.
        if (screenMode == 2) {
          if ((menuCursor == 5) && (!saveExists)) {
            menuCursor -= 1;
          }
          if ((mapType != 0) && (menuCursor == 2)) {
            menuCursor -= 1;
          }
          if (menuCursor < 0) {
            menuCursor = (menuItems.length - 1);
          }
          if ((levelActive) && (menuCursor == 4)) {
            menuCursor -= 1;
          }
        } else if (screenMode == 8) {
          if ((menuCursor == 1) && (!saveExists) && (!RPGGame.useAlternateSave)) {
            menuCursor -= 1;
          }
          if (menuCursor < 0) {
            menuCursor = (optionLabels.length - 1);
          }
        } else if ((screenMode >= 11) && (screenMode <= 13)) {
          if (menuCursor < 0) {
            if (screenMode == 13) {
              menuCursor = (GameCanvas.powerCount - 1);
            } else {
              menuCursor = 2;
            }
          }
        } else if ((screenMode == 14) && (menuCursor < 0)) {
          menuCursor = 1;
        }
      }
    } else if (GameCanvas.pendingAction == GameConstants.SOFT_RIGHT) {
      GameCanvas.pendingAction = -1;
      if (screenMode == 8) {
        RPGGame.exitRequested = true;
        return;
      }
      // gameOver comes first: the title returns and resultLines is reloaded from dialog 61 for the
      // settings box.
      if (gameOver) {
        gameOver = false;
        returnToTitle();
        resultLines = loadDialogLines(61, null);
        return;
      }
      if ((screenMode == 2) || (screenMode == 5) || (screenMode == 6) || (screenMode == 9) || (screenMode == 15)) {
        if (GameCanvas.screenState == 100) {
          returnToTitle();
          return;
        }
        // On the units' turn a unit may be mid-step into a cell it has closed, so none is reset.
        if (levelActive && isAwaitingInput()) {
          for (int i2 = 0; i2 < monsters.length; i2++) {
            monsters[i2].restoreState();
          }
        }
        resetMenu();
        // Closing the mode 6 page loads map 1 and runs its script.
        if (screenMode == 6) {
          loadMap(1, true);
        }
        // A change in experience since the last page turns into a page of dialog 53 whose last
        // line is replaced by the gain: 120 to 150 shows "(+30 " followed by uiStrings[5]. Dialog
        // 53 must yield at least one line.
        if (GameCanvas.previousExperience != GameCanvas.experience) {
          loadDialogText(53, null);
          pageLines[(pageLines.length - 1)] = "(+" + intToString(GameCanvas.experience - GameCanvas.previousExperience) + " " + uiStrings[5] + ")";
          screenMode = 5;
          GameCanvas.previousExperience = GameCanvas.experience;
          playSound(4, 1);
        } else {
          screenMode = savedScreenMode;
        }
        System.gc();
      } else if (screenMode == 10) {
        menuCursor = 0;
        savedStat0 = GameCanvas.baseSpeed;
        savedStat1 = GameCanvas.baseMoves;
        savedStat2 = GameCanvas.defense;
        screenMode = 11;
        pendingCount = 1;
      } else if (screenMode == 11) {
        // With its point spent, mode 11 moves to 12 with two points, or past it when all three
        // sizes are already 5.
        if (pendingCount == 0) {
          if ((GameCanvas.unitSizes[0] == 5) && (GameCanvas.unitSizes[1] == 5) && (GameCanvas.unitSizes[2] == 5)) {
            enterStatUpgrade();
          } else {
            menuCursor = 0;
            screenMode = 12;
            pendingCount = 2;
            savedStat0 = GameCanvas.unitSizes[0];
            savedStat1 = GameCanvas.unitSizes[1];
            savedStat2 = GameCanvas.unitSizes[2];
          }
        } else {
          addStat = true;
        }
      } else if (screenMode == 12) {
        // Mode 12 moves on to the power step, or finishes when every power level is 5.
        if (pendingCount == 0) {
          if ((GameCanvas.powerLevels[0] == 5) && (GameCanvas.powerLevels[1] == 5) && (GameCanvas.powerLevels[2] == 5)) {
            finishLevelUp();
          } else {
            enterStatUpgrade();
          }
        } else {
          addSize = true;
        }
      } else if (screenMode == 13) {
        if (pendingCount == 0) {
          finishLevelUp();
        } else {
          addCost = true;
        }
      } else if (screenMode == 14) {
        screenMode = 8;
        menuCursor = 0;
      }
    } else if ((GameCanvas.pendingAction != GameConstants.FIRE)
        && ((screenMode != 2 && screenMode != 3 && screenMode != 8 && screenMode != 14) || (GameCanvas.pendingAction != GameConstants.SOFT_LEFT))) {
      // Reached for anything but FIRE, and for SOFT_LEFT outside modes 2, 3, 8 and 14. LEFT and
      // RIGHT take or give points on the level-up screens.
      if (GameCanvas.pendingAction == GameConstants.MOVE_LEFT) {
        GameCanvas.pendingAction = -1;
        if (screenMode == 11) {
          removeStat = true;
        } else if (screenMode == 12) {
          removeSize = true;
        } else if (screenMode == 13) {
          removeCost = true;
        }
      } else if (GameCanvas.pendingAction == GameConstants.MOVE_RIGHT) {
        GameCanvas.pendingAction = -1;
        if (screenMode == 11) {
          addStat = true;
        } else if (screenMode == 12) {
          addSize = true;
        } else if (screenMode == 13) {
          addCost = true;
        }
      }
    } else {
      // FIRE, or SOFT_LEFT in modes 2, 3, 8 and 14, selects the current entry.
      GameCanvas.pendingAction = -1;
      // FIRE on pages scrolls like MOVE_DOWN.
      if ((screenMode == 5) && (!menuHideFooter)) {
        if (scrollOffset + visibleRows - 1 < listLength) {
          scrollOffset += 1;
        }
      } else if ((screenMode == 5) || (screenMode == 6) || (screenMode == 15)) {
        if (scrollOffset + visibleRows - 2 < listLength) {
          scrollOffset += 1;
        }
      } else if (screenMode == 9) {
        if (scrollOffset + visibleRows + 1 < listLength + hintLines.length - 1) {
          scrollOffset += 1;
        }
      } else if (screenMode == 2) {
        // Menu entries: 0 weapon box, 1 power box, 2 world cursor, 3 stat list, 4 save, 5 load,
        // and 6 saves with useAlternateSave set and returns to the title.
        if (menuCursor == 0) {
          screenMode = 3;
          needsRedraw = true;
        } else if (menuCursor == 1) {
          screenMode = 4;
          needsRedraw = true;
        } else if (menuCursor == 2) {
          cursorMode = true;
          viewTilesY++;
          screenMode = savedScreenMode;
          cursorX = worldX;
          cursorY = worldY;
          cameraY = cursorY << 4;
          cameraX = cursorX << 4;
          resetMenu();
        } else if (menuCursor == 4) {
          RPGGame.saveGame();
          screenMode = 0;
          resetMenu();
        } else if (menuCursor == 5) {
          RPGGame.loadGame();
          screenMode = 0;
          resetMenu();
        } else {
          if (menuCursor == 6) {
            RPGGame.useAlternateSave = true;
            RPGGame.saveGame();
            gameOver = false;
            returnToTitle();
            resultLines = loadDialogLines(61, null);
            return;
          }
          if (menuCursor == 3) {
            visibleRows = 5;
            listLength = statNames.length;
            screenMode = 9;
          }
        }
      } else if (screenMode == 11) {
        removeStat = true;
      } else if (screenMode == 12) {
        removeSize = true;
      }
      // This check stands apart from the chain above, so FIRE in mode 13 also takes a point back.
      if (screenMode == 13) {
        removeCost = true;
      } else if (screenMode == 8) {
        // Title entries: 0 resets progress and calls RPGGame.resetGame, 1 loads, 2 opens settings,
        // 3 scene 58, 4 an info page from dialog 62, 5 openUrl and 6 exit.
        if (menuCursor == 0) {
          savedScreenMode = 0;
          resultLines = null;
          GameCanvas.previousExperience = 0;
          GameCanvas.experience = 0;
          GameCanvas.pendingExperience = 0;
          GameCanvas.stage = 1;
          gameOver = false;
          mapType = -1;
          RPGGame.useAlternateSave = false;
          RPGGame.resetGame();
        } else if (menuCursor == 1) {
          savedScreenMode = 0;
          resultLines = null;
          resetMenu();
          RPGGame.loadGame();
          viewTilesY -= 1;
        } else if (menuCursor == 2) {
          menuCursor = 0;
          screenMode = 14;
        } else if (menuCursor == 3) {
          savedScreenMode = screenMode;
          openScene("S58");
          // sceneShown is cleared at once because no runScript call follows to clear it.
          sceneShown = false;
          menuHideFooter = true;
        } else if (menuCursor == 4) {
          savedScreenMode = screenMode;
          screenMode = 15;
          loadDialogText(62, null);
          // Lines ending in "{v}" get the MIDlet-Version application property in its place.
          for (int j4 = 0; j4 < pageLines.length; j4++) {
            if ((pageLines[j4] != null) && (pageLines[j4].endsWith("{v}"))) {
              String version = RPGGame.instance.getAppProperty("MIDlet-Version");
              if (version == null) {
                version = "1.0.0";
              }
              pageLines[j4] = pageLines[j4].substring(0, pageLines[j4].length() - 3);
              pageLines[j4] = pageLines[j4] + version;
            }
          }
          needsRedraw = true;
        } else if ((menuCursor == 5) && (GameCanvas.openUrl())) {
          menuCursor += 1;
        }

        if (menuCursor == 6) {
          RPGGame.exitRequested = true;
          return;
        }
      } else if (screenMode == 14) {
        if (menuCursor == 0) {
          if (RPGGame.savedMusicFlag == 0) {
            RPGGame.savedMusicFlag = 1;
            SoundPlayer.soundEnabled = true;
            soundPlayer.stop();
          } else {
            RPGGame.savedMusicFlag = 0;
            SoundPlayer.soundEnabled = false;
            soundPlayer.stop();
          }
        } else if (RPGGame.easyMode == 0) {
          RPGGame.easyMode = 1;
        } else {
          RPGGame.easyMode = 0;
        }
      }
    }

    // Applies the chosen change to the entry under the cursor. Adding has no cap in step 11 and
    // stops at 5 in steps 12 and 13; taking back stops at the values saved when the step opened
    // and refunds up to the step's allowance. Example: step 12 with sizes saved as 3, 4, 5 and two
    // points: RIGHT twice on entry 0 gives 5, 4, 5 and 0 points, then LEFT once gives 4, 4, 5 and
    // 1 point.
    boolean changed = false;
    if (addStat) {
      if ((menuCursor == 0) && (pendingCount != 0)) {
        GameCanvas.baseSpeed += 1;
      } else if ((menuCursor == 1) && (pendingCount != 0)) {
        GameCanvas.baseMoves += 1;
      } else if ((menuCursor == 2) && (pendingCount != 0)) {
        GameCanvas.defense += 1;
      }
      if (pendingCount > 0) {
        pendingCount -= 1;
      }
    } else if (addSize) {
      if ((menuCursor == 0) && (pendingCount != 0) && (GameCanvas.unitSizes[0] < 5)) {
        GameCanvas.unitSizes[0] += 1;
        pendingCount -= 1;
      } else if ((menuCursor == 1) && (pendingCount != 0) && (GameCanvas.unitSizes[1] < 5)) {
        GameCanvas.unitSizes[1] += 1;
        pendingCount -= 1;
      } else if ((menuCursor == 2) && (pendingCount != 0) && (GameCanvas.unitSizes[2] < 5)) {
        GameCanvas.unitSizes[2] += 1;
        pendingCount -= 1;
      }
      // Once all three are 5, no points remain to spend.
      if ((GameCanvas.unitSizes[0] == 5) && (GameCanvas.unitSizes[1] == 5) && (GameCanvas.unitSizes[2] == 5)) {
        pendingCount = 0;
      }
    } else if (addCost) {
      if ((menuCursor == 0) && (pendingCount != 0) && (GameCanvas.powerLevels[0] < 5)) {
        GameCanvas.powerLevels[0] += 1;
        pendingCount -= 1;
      } else if ((menuCursor == 1) && (pendingCount != 0) && (GameCanvas.powerLevels[1] < 5)) {
        GameCanvas.powerLevels[1] += 1;
        pendingCount -= 1;
      } else if ((menuCursor == 2) && (pendingCount != 0) && (GameCanvas.powerLevels[2] < 5)) {
        GameCanvas.powerLevels[2] += 1;
        pendingCount -= 1;
      }
      if ((GameCanvas.powerLevels[0] == 5) && (GameCanvas.powerLevels[1] == 5) && (GameCanvas.powerLevels[2] == 5)) {
        pendingCount = 0;
      }
    } else if (removeStat) {
      if ((menuCursor == 0) && (GameCanvas.baseSpeed != savedStat0)) {
        GameCanvas.baseSpeed -= 1;
        changed = true;
      } else if ((menuCursor == 1) && (GameCanvas.baseMoves != savedStat1)) {
        GameCanvas.baseMoves -= 1;
        changed = true;
      } else if ((menuCursor == 2) && (GameCanvas.defense != savedStat2)) {
        GameCanvas.defense -= 1;
        changed = true;
      }
      if ((pendingCount < 1) && changed) {
        pendingCount += 1;
      }
    } else if (removeSize) {
      if ((menuCursor == 0) && (GameCanvas.unitSizes[0] != savedStat0)) {
        GameCanvas.unitSizes[0] -= 1;
        changed = true;
      } else if ((menuCursor == 1) && (GameCanvas.unitSizes[1] != savedStat1)) {
        GameCanvas.unitSizes[1] -= 1;
        changed = true;
      } else if ((menuCursor == 2) && (GameCanvas.unitSizes[2] != savedStat2)) {
        GameCanvas.unitSizes[2] -= 1;
        changed = true;
      }
      if ((pendingCount < 2) && changed) {
        pendingCount += 1;
      }
    } else if (removeCost) {
      if ((menuCursor == 0) && (GameCanvas.powerLevels[0] != savedStat0)) {
        GameCanvas.powerLevels[0] -= 1;
        changed = true;
      } else if ((menuCursor == 1) && (GameCanvas.powerLevels[1] != savedStat1)) {
        GameCanvas.powerLevels[1] -= 1;
        changed = true;
      } else if ((menuCursor == 2) && (GameCanvas.powerLevels[2] != savedStat2)) {
        GameCanvas.powerLevels[2] -= 1;
        changed = true;
      }
      if ((pendingCount < 1) && changed) {
        pendingCount += 1;
      }
    }
  }

  /**
   * Moves the projectile pointerSpeed pixels a frame and stops it when its tile coordinate along
   * the travel axis equals pointerStop. With pointerHitsUnits, entering a cell whose open bit is clear
   * stops it, and a unit there is hit once (tracked by lastPointerUnit). When selectedWeapon is 12
   * it keeps flying after the hit.
   */
  private static void updatePointer() {
    if (!pointerActive) {
      return;
    }
    if (pointerDirection == 3) {
      pointerPixelY += pointerSpeed;
      pointerTileY = (pointerPixelY >> 4);
      if (pointerTileY == pointerStop) {
        resetPointer();
      }
    } else if (pointerDirection == 0) {
      pointerPixelX -= pointerSpeed;
      pointerTileX = (pointerPixelX >> 4);
      if (pointerTileX == pointerStop) {
        resetPointer();
      }
    } else if (pointerDirection == 2) {
      pointerPixelX += pointerSpeed;
      pointerTileX = (pointerPixelX >> 4);
      if (pointerTileX == pointerStop) {
        resetPointer();
      }
    } else if (pointerDirection == 1) {
      pointerPixelY -= pointerSpeed;
      pointerTileY = (pointerPixelY >> 4);
      if (pointerTileY == pointerStop) {
        resetPointer();
      }
    }
    // The hit test uses the cell under the projectile's top-left pixel after the move.
    int i = pointerPixelX >> 4;
    int j = pointerPixelY >> 4;
    if ((pointerHitsUnits) && ((mapData[i][j] & 0x800000) == 0)) {
      int k;
      if ((k = unitAt(i, j)) != -1) {
        if (k != lastPointerUnit) {
          resolveAttack(k, true);
          lastPointerUnit = k;
        }
        if (GameCanvas.selectedWeapon == 12) {
          return;
        }
      }
      resetPointer();
    }
  }

  /**
   * In modes 0 and 1, force-draws the projectile's cell and its neighbours before the sprites: one
   * above and two below for direction 1, otherwise one left, two right and one above.
   */
  private static void drawOverlay() {
    if ((screenMode == 0) || (screenMode == 1)) {
      if (pointerDirection == 1) {
        drawTile(pointerTileX, pointerTileY - 1, true);
        drawTile(pointerTileX, pointerTileY + 1, true);
        drawTile(pointerTileX, pointerTileY + 2, true);
      } else {
        drawTile(pointerTileX - 1, pointerTileY, true);
        drawTile(pointerTileX + 1, pointerTileY, true);
        drawTile(pointerTileX + 2, pointerTileY, true);
        drawTile(pointerTileX, pointerTileY - 1, true);
      }
      drawTile(pointerTileX, pointerTileY, true);
    }
  }

  /**
   * Opens the power step (mode 13) with one point and saves the three power levels as refund
   * floors, or finishes at once when all are 5. finishLevelUp raises the level only later, so at
   * levels 1 and 2 this fills one more powerSlots entry and raises powerCount, which mode 13 and
   * the power menu loop over.
   */
  private static void enterStatUpgrade() {
    if ((GameCanvas.powerLevels[0] == 5) && (GameCanvas.powerLevels[1] == 5) && (GameCanvas.powerLevels[2] == 5)) {
      finishLevelUp();
      return;
    }
    menuCursor = 0;
    screenMode = 13;
    pendingCount = 1;
    savedStat0 = GameCanvas.powerLevels[0];
    savedStat1 = GameCanvas.powerLevels[1];
    savedStat2 = GameCanvas.powerLevels[2];
    if (GameCanvas.level <= 2) {
      if (GameCanvas.level == 1) {
        GameCanvas.powerSlots[1] = 1;
      } else if (GameCanvas.level == 2) {
        GameCanvas.powerSlots[2] = 2;
      }
      GameCanvas.powerCount++;
    }
  }

  /**
   * Compares every pair (i, j) and swaps when unit i has the higher moveAllowance; run over all i
   * this leaves the array in descending order. Example: 1, 3, 2 ends as 3, 2, 1.
   */
  private static void sortUnitsByMoves() {
    if (monsters == null) {
      return;
    }
    for (int i = 0; i < monsters.length; i++) {
      for (int j = 0; j < monsters.length; j++) {
        if (monsters[i].moveAllowance > monsters[j].moveAllowance) {
          BattleUnit swap = monsters[i];
          monsters[i] = monsters[j];
          monsters[j] = swap;
        }
      }
    }
  }

  /**
   * Drops the current level's data. Edge scripts survive only when the next map is 0, skin slot 0
   * is kept, and the background and title images are released with their load flags reset so
   * drawBackground loads them again. skinImages must exist, so loadAssets has to run first.
   */
  private static void unloadLevel(int mapId) {
    if (mapId != 0) {
      scriptEast = null;
      scriptSouth = null;
      scriptWest = null;
      scriptNorth = null;
    }
    for (int i = 1; i < 4; i++) {
      skinImages[i] = null;
    }
    tiles = null;
    mapData = null;
    tileTags = null;
    monsters = null;
    pendingScript = null;
    backImage = null;
    titleImage = null;
    backLoaded = false;
    titleLoaded = false;
    System.gc();
  }

  /**
   * With flag true, the player hits unit i. With flag false, unit i hits its target: the player
   * when targetX/targetY is the player's tile, else the unit that attackBlocked stored in
   * targetIndex. attackBlocked must run first because it sets targetIndex.
   */
  public static void resolveAttack(int i, boolean flag) {
    if (!attackBlocked(i, flag)) {
      if (flag) {
        playHitSound(GameCanvas.selectedWeapon);
        // Player damage is baseSpeed plus the weapon's roll; in controlState 4 with power 1 it
        // grows by (40 + 12 * power level) percent. Example: 10 at power level 2 gains 10 * 64 /
        // 100 = 6, giving 16.
        int j = GameCanvas.baseSpeed + rollDamage(GameCanvas.selectedWeapon);
        if (GameCanvas.controlState == 4) {
          int k = GameCanvas.powerLevels[GameCanvas.power];
          if (GameCanvas.power == 1) {
            j += j * (40 + k * 12) / 100;
          }
        }
        // Armour then removes a percentage: armorLevel 2 against a weapon of armorReduction's
        // first group takes 30 %, so 16 becomes 16 - 4 = 12. A reduction above 100 % is clamped to
        // 0 damage.
        int damage = j - j * armorReduction(GameCanvas.selectedWeapon, i, flag) / 100;
        if (damage < 0) {
          damage = 0;
        }
        monsters[i].takeDamage(damage);
        monsters[i].dieOrRespawn(true);
        return;
      }
      playHitSound(monsters[i].kind);
      // Unit damage is its vitality plus the roll for its kind; armour does not apply.
      int j = monsters[i].vitality + rollDamage(monsters[i].kind);
      if ((RPGGame.easyMode == 1) && (GameCanvas.playerTeam != monsters[i].teamId)) {
        // Damage from a unit not on the player's team drops by a third when RPGGame.easyMode is
        // 1, so 10 becomes 7.
        j -= j / 3;
      }
      if ((monsters[i].targetX == GameCanvas.tileX) && (monsters[i].targetY == GameCanvas.tileY)) {
        GameCanvas.adjustHealth(j, 0);
        return;
      }
      // When no unit stood on the target cell, targetIndex is -1 and nothing is dealt.
      if (targetIndex != -1) {
        monsters[targetIndex].takeDamage(j);
        monsters[targetIndex].dieOrRespawn(false);
      }
    } else if (!flag) {
      playHitSound(monsters[i].kind);
    }
  }

  /**
   * Percentage of damage weapon i loses against unit j. Weapons 0-3, 5, 6, 11, 14, 15, 20, 23-25
   * and 28 lose 10 % per armour level plus one (level 2 gives 30 %); 7, 8, 12, 17, 18, 26 and 27
   * lose nothing up to level 1, then 10, 15, 20, 25 or 30 % for levels 2 to 6. Unit attacks (flag
   * false) and other cases lose 0.
   */
  private static int armorReduction(int i, int j, boolean flag) {
    if (((i >= 0) && (i <= 3)) || (i == 5) || (i == 6) || (i == 11) || (i == 14) || (i == 15) || (i == 20) || ((i >= 23) && (i <= 25)) || (i == 28)) {
      if (flag) {
        return (monsters[j].armorLevel + 1) * 10;
      }
      return 0;
    }
    if (((i == 7) || (i == 8) || (i == 12) || (i == 17) || (i == 18) || (i == 26) || (i == 27)) && (flag)) {
      if ((monsters[j].armorLevel == 0) || (monsters[j].armorLevel == 1)) {
        return 0;
      }
      if (monsters[j].armorLevel == 2) {
        return 10;
      }
      if (monsters[j].armorLevel == 3) {
        return 15;
      }
      if (monsters[j].armorLevel == 4) {
        return 20;
      }
      if (monsters[j].armorLevel == 5) {
        return 25;
      }
      if (monsters[j].armorLevel == 6) {
        return 30;
      }
    }
    return 0;
  }

  /**
   * Returns an animation id for i, j and weapon k, or -1 when i is -1 or the combination has no
   * entry. j 0 and 4 cover weapon classes 0 and 2, j 1 ignores the weapon, j 3 covers classes 0
   * and 3 and weapons 26 and 27, and j 2 covers classes 0, 1, 3 and 4. Example: i 2, j 3, k 27
   * returns 19.
   */
  public static int actionAnimation(int i, int j, int k) {
    if (i != -1) {
      if ((j == 0) || (j == 4)) {
        if (i == 0) {
          if (weaponClass(k) == 0) {
            return 6;
          }
          if (weaponClass(k) == 2) {
            return 10;
          }
        } else if (i == 1) {
          if (weaponClass(k) == 0) {
            return 9;
          }
          if (weaponClass(k) == 2) {
            return 13;
          }
        } else if (i == 3) {
          if (weaponClass(k) == 0) {
            return 8;
          }
          if (weaponClass(k) == 2) {
            return 12;
          }
        } else if (i == 2) {
          if (weaponClass(k) == 0) {
            return 7;
          }
          if (weaponClass(k) == 2) {
            return 11;
          }
        }
      } else if (j == 1) {
        if (i == 1) {
          return 9;
        }
        if (i == 3) {
          return 8;
        }
        if (i == 2) {
          return 7;
        }
        if (i == 0) {
          return 6;
        }
      } else if (j == 3) {
        if (i == 0) {
          if ((weaponClass(k) == 0) || (weaponClass(k) == 3)) {
            return 6;
          }
          if (k == 26) {
            return 10;
          }
          if (k == 27) {
            return 18;
          }
        } else if (i == 1) {
          if ((weaponClass(k) == 0) || (weaponClass(k) == 3)) {
            return 9;
          }
          if (k == 26) {
            return 13;
          }
          if (k == 27) {
            return 16;
          }
        } else if (i == 3) {
          if ((weaponClass(k) == 0) || (weaponClass(k) == 3)) {
            return 8;
          }
          if (k == 26) {
            return 12;
          }
          if (k == 27) {
            return 17;
          }
        } else if (i == 2) {
          if ((weaponClass(k) == 0) || (weaponClass(k) == 3)) {
            return 7;
          }
          if (k == 26) {
            return 11;
          }
          if (k == 27) {
            return 19;
          }
        }
      } else if (j == 2) {
        if (i == 0) {
          if ((weaponClass(k) == 0) || (weaponClass(k) == 4)) {
            return 6;
          }
          if (weaponClass(k) == 1) {
            return 19;
          }
          if (weaponClass(k) == 3) {
            return 10;
          }
        } else if (i == 1) {
          if ((weaponClass(k) == 0) || (weaponClass(k) == 4)) {
            return 9;
          }
          if (weaponClass(k) == 1) {
            return 22;
          }
          if (weaponClass(k) == 3) {
            return 13;
          }
        } else if (i == 3) {
          if ((weaponClass(k) == 0) || (weaponClass(k) == 4)) {
            return 8;
          }
          if (weaponClass(k) == 1) {
            return 21;
          }
          if (weaponClass(k) == 3) {
            return 12;
          }
        } else if (i == 2) {
          if ((weaponClass(k) == 0) || (weaponClass(k) == 4)) {
            return 7;
          }
          if (weaponClass(k) == 1) {
            return 20;
          }
          if (weaponClass(k) == 3) {
            return 11;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Cost of weapon i: a base of 4, 5, 7 or 8 by weapon group (0 for unlisted ids) minus (j + k) /
   * (8 - k), at least 1, plus 1 for weapons 10, 12, 16, 19 and 21. Example: weapon 24 with j 6 and
   * k 2 gives 5 - 8 / 6 = 4. k must not be 8.
   */
  public static int weaponCost(int i, int j, int k) {
    int l = 0;
    if (((i >= 0) && (i <= 4)) || (i == 28)) {
      l = 4;
    } else if ((i == 5) || (i == 6) || (i == 11) || (i == 14) || ((i >= 23) && (i <= 25))) {
      l = 5;
    } else if (i == 18) {
      l = 8;
    } else if ((i == 15) || (i == 17) || (i == 7) || (i == 8) || (i == 12) || (i == 20) || (i == 27) || (i == 26)) {
      l = 7;
    }
    int i1 = l - (j + k) / (8 - k);
    if (i1 <= 0) {
      i1 = 1;
    }
    if ((i == 10) || (i == 12) || (i == 16) || (i == 19) || (i == 21)) {
      i1++;
    }
    return i1;
  }

  /**
   * Maps 4 to 8 are in maps2.m, 9 and above in maps3.m, and the rest, negatives included, in
   * maps1.m.
   */
  private static String mapFileName(int mapId) {
    String str = "maps1.m";
    if ((mapId >= 4) && (mapId <= 8)) {
      str = "maps2.m";
    } else if (mapId >= 9) {
      str = "maps3.m";
    }
    return str;
  }

  /**
   * Widest entry in pixels with the current font, 0 for an empty array.
   */
  private static int maxTextWidth(String[] lines) {
    int i = 0;
    for (int j = 0; j < lines.length; j++) {
      int k;
      if ((k = font.getTextWidth(lines[j])) > i) {
        i = k;
      }
    }
    return i;
  }

  /**
   * Experience for a defeated unit: a per-kind multiple of rank plus a tenth of that multiple per
   * size, halved. Example: kind 0, rank 2, size 3 gives (260 + 39) / 2 = 149; unknown kinds give
   * 0.
   */
  public static int getExpGain(int enemyKind, int enemyRank, int enemySize) {
    int raw = 0;
    if (enemyKind == 1) {
      raw = 100 * enemyRank + 10 * enemySize;
    } else if (enemyKind == 0) {
      raw = 130 * enemyRank + 13 * enemySize;
    } else if (enemyKind == 3) {
      raw = 120 * enemyRank + 12 * enemySize;
    } else if (enemyKind == 2) {
      raw = 110 * enemyRank + 11 * enemySize;
    }
    return raw / 2;
  }

  /**
   * Types 0 and 1 cost 6, type 2 costs 7, any other value 1.
   */
  public static int basePowerCost(int weaponType) {
    if (weaponType == 0) {
      return 6;
    }
    if (weaponType == 1) {
      return 6;
    }
    if (weaponType == 2) {
      return 7;
    }
    return 1;
  }

  /**
   * Returns dialog id as a fresh array of exactly listLength wrapped lines, unaffected by later
   * changes to pageLines.
   */
  public static String[] loadDialogLines(int id, String[] params) {
    loadDialogText(id, params);
    String[] result = new String[listLength];
    System.arraycopy(pageLines, 0, result, 0, listLength);
    System.gc();
    return result;
  }

  /**
   * Groups weapon ids: 5-8, 14 and 23-25 are class 0, 9, 10, 15 and 26 class 1, 11, 12 and 27
   * class 2, 17-19 and 28 class 3, 20 and 21 class 4, and all others, 0-4 included, -1.
   */
  public static int weaponClass(int i) {
    if (((i < 5) || (i > 8)) && (i != 14) && ((i < 23) || (i > 25))) {
      if ((i == 9) || (i == 10) || (i == 15) || (i == 26)) {
        return 1;
      }
      if ((i == 11) || (i == 12) || (i == 27)) {
        return 2;
      }
      if (((i >= 17) && (i <= 19)) || (i == 28)) {
        return 3;
      }
      if ((i == 20) || (i == 21)) {
        return 4;
      }
      return -1;
    }
    return 0;
  }

  /**
   * Random bonus damage by kind, with randRange(n) giving 1..n: kind 3 yields 3 or 4, kind 18
   * gives 12..18, unlisted kinds 0. For 23 to 28 the ranges equal the damageRanges strings, for
   * example randRange(8) + 10 for 27 gives 11..18.
   */
  private static int rollDamage(int kind) {
    if (kind == 0) {
      return randRange(1) + 1;
    }
    if (kind == 1) {
      return randRange(3) + 1;
    }
    if (kind == 2) {
      return randRange(2) + 1;
    }
    if (kind == 3) {
      return randRange(2) + 2;
    }
    if (kind == 4) {
      return randRange(1) + 1;
    }
    if (kind == 5) {
      return randRange(4);
    }
    if (kind == 6) {
      return randRange(7);
    }
    if (kind == 7) {
      return randRange(6) + 2;
    }
    if (kind == 8) {
      return randRange(5) + 4;
    }
    if (kind == 11) {
      return randRange(3) + 2;
    }
    if (kind == 12) {
      return randRange(8) + 2;
    }
    if (kind == 13) {
      return randRange(3) + 1;
    }
    if (kind == 14) {
      return randRange(5);
    }
    if (kind == 15) {
      return randRange(6) + 1;
    }
    if (kind == 17) {
      return randRange(5) + 4;
    }
    if (kind == 18) {
      return randRange(7) + 11;
    }
    if (kind == 20) {
      return randRange(3) + 2;
    }
    if (kind == 23) {
      return randRange(4);
    }
    if (kind == 24) {
      return randRange(7);
    }
    if (kind == 25) {
      return randRange(5) + 3;
    }
    if (kind == 26) {
      return randRange(5) + 6;
    }
    if (kind == 27) {
      return randRange(8) + 10;
    }
    if (kind == 28) {
      return randRange(3) + 2;
    }
    return 0;
  }

  /**
   * Index for weapons 23 to 28 into classNames and unitSizes: 23-25 give 0, 26 and 27 give 1, 28
   * gives 2, others -1.
   */
  public static int itemKind(int kind) {
    if ((kind >= 23) && (kind <= 25)) {
      return 0;
    }
    if ((kind == 26) || (kind == 27)) {
      return 1;
    }
    if (kind == 28) {
      return 2;
    }
    return -1;
  }

  /**
   * Rolls whether an attack fails; it lands when the attacker's roll is at least the defender's.
   * The player rolls 1..totalPower against the unit's 1..halfSize, a unit attacking the player
   * rolls 1..size against 1..attackPower, and a unit attacking another cell rolls against the
   * halfSize of the unit it finds there; an empty cell counts as not blocked.
   */
  private static boolean attackBlocked(int i, boolean flag) {
    boolean flag1 = false;
    if (flag) {
      if (randRange(GameCanvas.totalPower) >= randRange(monsters[i].halfSize)) {
        flag1 = false;
      } else {
        flag1 = true;
      }
    } else if ((monsters[i].targetX == GameCanvas.tileX) && (monsters[i].targetY == GameCanvas.tileY)) {
      if (randRange(monsters[i].size) >= randRange(GameCanvas.attackPower)) {
        flag1 = false;
      } else {
        flag1 = true;
      }
    } else {
      targetIndex = unitAt(monsters[i].targetX, monsters[i].targetY);
      if (targetIndex != -1) {
        if (randRange(monsters[i].size) >= randRange(monsters[targetIndex].halfSize)) {
          flag1 = false;
        } else {
          flag1 = true;
        }
      }
    }
    return flag1;
  }
}
