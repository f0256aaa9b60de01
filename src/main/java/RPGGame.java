import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main MIDlet class for the RPG game
// Extends MIDlet for the Java ME platform and implements Runnable for the game loop
public class RPGGame extends MIDlet implements Runnable {
    /** Static references to the MIDlet instance and other objects */
    public static RPGGame instance;
    /** Canvas for the game display */
    public static GameCanvas canvas;
    /** Thread for the game loop */
    public static Thread gameThread;
    /** Record store for game data */
    public static RecordStore recordStore;
    /** Length of the current resource */
    public static int resourceLength;
    /** Offset of the current resource */
    public static int resourceOffset;
    /** Timestamp of the last frame */
    public static long lastFrameTime;
    /** Graphics object for the screen */
    public static Graphics screenGraphics;
    /** Flag indicating if initialization is complete */
    public static boolean initDone = false;
    public static boolean suspended = false;
    /** Difficulty setting, stored in the options record: 1 is easy, 0 is hard */
    public static int easyMode = 1;
    public static boolean exitRequested = false;
    public static boolean loadingSave = false;
    /** Sound on/off flag as stored in the options record */
    public static int savedMusicFlag;
    public static boolean useAlternateSave = false;
    /** Set once a map is loaded, cleared on return to the title */
    public static boolean gameStarted = false;

    // Initialize the game
    public RPGGame() {
        instance = this;
        canvas = new GameCanvas();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Seeks a resource in the data input stream and reads its length and offset.
     * @param id the resource identifier
     * @param in the data input stream
     */
    public static void seekResource(int id, DataInputStream in) {
        try {
            while (true) {
                // The index is a sequence of 8-byte entries: a short id, a short length and an int
                // offset. A non-matching entry skips its remaining 6 bytes.
                if (in.readShort() == id) {
                    resourceLength = in.readShort();
                    resourceOffset = in.readInt();
                    return;
                }
                in.skip(6L);
            }
        } catch (Exception e) {
            return; // Error reading resource, return silently
        }
    }

    /**
     * Loads sound resources from the specified resource file paths.
     */
    public static void loadSounds() {
        String[] soundPaths = {
            "/res/monk",
            "/res/peasant",
            "/res/ninja",
            "/res/samuray",
            "/res/levelup",
            "/res/death",
            "/res/final",
            "/res/cure"
        };
        GameWorld.soundPlayer = new SoundPlayer(soundPaths);
    }

    /**
     * Loads the game state from a record store.
     * Reads game variables and units from the record store, then resumes the game.
     */
    public static void loadGame() {
        // The store name is fixed before the flag is cleared, so one alternate load consumes the
        // flag and later loads fall back to "K2N".
        String storeName = "K2N" + (useAlternateSave ? "as" : "");
        useAlternateSave = false;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            int numRecords = recordStore.getNumRecords();
            // With no records there is no save, so the game state is left untouched. Record 1 is
            // read only after this check.
            if (numRecords == 0) {
                recordStore.closeRecordStore();
                return;
            }
            // Reset game state variables
            GameCanvas.previousExperience = 0;
            GameCanvas.experience = 0;
            GameCanvas.pendingExperience = 0;
            
            // Load game variables from record 1
            byte[] data = recordStore.getRecord(1);
            // Record 1 layout: bytes 0-15 are scalar fields, 16-24 hold three triples
            // (powerLevels, powerSlots, unitSizes) and 25-30 the six inventory ids. The order must match
            // saveGame exactly, and each value comes back as a signed byte.
            GameCanvas.setTilePosition(data[0], data[1]);
            GameCanvas.baseSpeed = data[2];
            GameCanvas.baseMoves = data[3];
            GameCanvas.defense = data[4];
            GameCanvas.level = data[5];
            GameCanvas.turnTimer = data[6];
            GameCanvas.inventoryCount = data[7];
            GameCanvas.inventoryIndex = data[8];
            GameCanvas.powerCount = data[9];
            GameCanvas.powerIndex = data[10];
            GameCanvas.stage = data[11];
            GameCanvas.allyKilled = data[12];
            GameWorld.mapType = data[13];
            GameWorld.worldX = data[14];
            GameWorld.worldY = data[15];
            
            // Load action-related arrays
            for (int i = 0; i < 3; i++) {
                GameCanvas.powerLevels[i] = data[16 + i];
                GameCanvas.powerSlots[i] = data[19 + i];
                GameCanvas.unitSizes[i] = data[22 + i];
            }
            
            // Load unit IDs
            for (int i = 0; i < 6; i++) {
                GameCanvas.inventory[i] = data[25 + i];
            }
            
            // Load experience data from record 2
            byte[] expData = recordStore.getRecord(2);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(expData);
            DataInputStream dataStream = new DataInputStream(byteStream);
            GameCanvas.experience = dataStream.readInt();
            
            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
            
            GameWorld.cursorMode = false;
            // loadingSave is set only around loadMap so that map loading can tell a restore from a
            // fresh entry. It is cleared right after.
            loadingSave = true;
            GameWorld.loadMap(GameWorld.mapType, true);
            loadingSave = false;
            GameWorld.screenMode = 1;
            GameWorld.needsRedraw = true;
            GameCanvas.screenState = 9;
            GameCanvas.actorIndex = 3;
            GameCanvas.refreshUnitStats();
            GameWorld.hintLines = GameWorld.loadDialogLines(51, null);
            GameWorld.frameCounter = 0;
            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads settings from a record store, including sound and difficulty.
     * Parses saved settings from record 1 of the "K2Nopt" record store, which saveSettings writes.
     */
    public static void loadSettings() {
        try {
            recordStore = RecordStore.openRecordStore("K2Nopt", true);
            int numRecords = recordStore.getNumRecords();
            if (numRecords == 0) {
                recordStore.closeRecordStore();
                return;
            }
            byte[] settingsData = recordStore.getRecord(1);
            savedMusicFlag = settingsData[0];
            if (savedMusicFlag == 0) {
                SoundPlayer.soundEnabled = false;
            } else {
                SoundPlayer.soundEnabled = true;
            }
            easyMode = settingsData[1];
            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads sprite data from a resource file and constructs sprite objects.
     * @param id the resource identifier
     * @param isTileSet true for fixed 16x16 frames with short coordinates
     * @param image the image to use for sprites (if null, loads from id)
     * @param in the data input stream (if null, opens from id)
     * @return array of sprites
     */
    public static Sprite[] readSprites(int id, boolean isTileSet, Image image, DataInputStream in) {
        Sprite[] sprites = null;
        try {
            DataInputStream dataStream;
            if (in != null) {
                dataStream = in;
            } else {
                dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/res/res2.r"));
                seekResource(id, dataStream);
                // The offset is taken as relative to the position just after the matching index
                // entry, because skip runs from the current stream position.
                dataStream.skip(resourceOffset);
            }
            SpriteSheet spriteC = new SpriteSheet();
            if (image == null) {
                spriteC.image = loadImage(id);
            } else {
                spriteC.image = image;
            }
            int frameCount = dataStream.readUnsignedByte();
            spriteC.frameWidths = new int[frameCount];
            spriteC.frameHeights = new int[frameCount];
            spriteC.anchorX = new int[frameCount];
            spriteC.anchorY = new int[frameCount];
            spriteC.rightOffsets = new int[frameCount];
            // Tile set frames use short coordinates and a fixed 16x16 size. Other sprites
            // store byte coordinates plus a byte width and height per frame.
            if (isTileSet) {
                spriteC.bottomOffsets = new int[frameCount];
                spriteC.tileRightOffsets = new int[frameCount];
            }
            for (int i = 0; i < frameCount; i++) {
                if (isTileSet) {
                    spriteC.anchorX[i] = dataStream.readShort();
                    spriteC.anchorY[i] = dataStream.readShort();
                } else {
                    spriteC.anchorX[i] = dataStream.readByte();
                    spriteC.anchorY[i] = dataStream.readByte();
                }
                if (isTileSet) {
                    spriteC.frameWidths[i] = spriteC.frameHeights[i] = 16;
                    // Distances from the frame to the image's bottom and right edges, for example
                    // a 64-pixel-wide image with frameX 32 gives 64-32-16 = 16.
                    spriteC.bottomOffsets[i] = spriteC.image.getHeight() - spriteC.anchorY[i] - 16;
                    spriteC.tileRightOffsets[i] = spriteC.image.getWidth() - spriteC.anchorX[i] - 16;
                } else {
                    spriteC.frameWidths[i] = dataStream.readByte();
                    spriteC.frameHeights[i] = dataStream.readByte();
                }
                spriteC.rightOffsets[i] = spriteC.image.getWidth() - spriteC.anchorX[i] - spriteC.frameWidths[i];
            }
            int spriteCount = dataStream.readByte();
            sprites = new Sprite[spriteCount];
            for (int s = 0; s < sprites.length; s++) {
                Sprite sprite = new Sprite();
                sprites[s] = sprite;
                sprite.spriteSheet = spriteC;
                sprite.frames = new int[dataStream.readByte()];
                if (!isTileSet) {
                    sprite.offsetX = new int[sprite.frames.length];
                    sprite.offsetY = new int[sprite.frames.length];
                }
                // A frame delay is stored only for animated tile set sprites. Single-frame
                // ones instead carry an extra int list after their frame.
                if (sprite.frames.length > 1 && isTileSet) {
                    sprite.ticksPerFrame = dataStream.readByte();
                }
                for (int f = 0; f < sprite.frames.length; f++) {
                    sprite.frames[f] = dataStream.readByte();
                    if (!isTileSet) {
                        sprite.offsetX[f] = dataStream.readByte();
                        sprite.offsetY[f] = dataStream.readByte();
                    }
                }
                if (sprite.frames.length == 1 && isTileSet) {
                    int extraCount = dataStream.readByte();
                    if (extraCount != 0) {
                        sprite.overlays = new int[extraCount];
                        for (int e = 0; e < extraCount; e++) {
                            sprite.overlays[e] = dataStream.readInt();
                        }
                    }
                }
            }
            if (in == null) {
                dataStream.close();
            }
        } catch (Exception e) {
        }
        return sprites;
    }

    /**
     * Saves the current game state to a record store.
     * Writes game variables, units, and experience to the "K2N" (or "K2Nas") record store.
     */
    public static void saveGame() {
        String storeName = "K2N" + (useAlternateSave ? "as" : "");
        try {
            // The store is opened once only to count records, then deleted and recreated, so the
            // new records always get ids 1 and 2 as loadGame expects.
            recordStore = RecordStore.openRecordStore(storeName, true);
            int numRecords = recordStore.getNumRecords();
            recordStore.closeRecordStore();
            if (numRecords != 0) {
                RecordStore.deleteRecordStore(storeName);
            }
            recordStore = RecordStore.openRecordStore(storeName, true);
            // Only bytes 0-30 are filled; bytes 31-33 stay zero. Values outside -128..127 are
            // truncated by the byte cast.
            byte[] data = new byte[34];
            data[0] = (byte) GameCanvas.tileX;
            data[1] = (byte) GameCanvas.tileY;
            data[2] = (byte) GameCanvas.baseSpeed;
            data[3] = (byte) GameCanvas.baseMoves;
            data[4] = (byte) GameCanvas.defense;
            data[5] = (byte) GameCanvas.level;
            data[6] = (byte) GameCanvas.turnTimer;
            data[7] = (byte) GameCanvas.inventoryCount;
            data[8] = (byte) GameCanvas.inventoryIndex;
            data[9] = (byte) GameCanvas.powerCount;
            data[10] = (byte) GameCanvas.powerIndex;
            data[11] = (byte) GameCanvas.stage;
            data[12] = (byte) GameCanvas.allyKilled;
            data[13] = (byte) GameWorld.mapType;
            data[14] = (byte) GameWorld.worldX;
            data[15] = (byte) GameWorld.worldY;
            for (int i = 0; i < 3; i++) {
                data[16 + i] = (byte) GameCanvas.powerLevels[i];
                data[19 + i] = (byte) GameCanvas.powerSlots[i];
                data[22 + i] = (byte) GameCanvas.unitSizes[i];
            }
            for (int i = 0; i < 6; i++) {
                data[25 + i] = (byte) GameCanvas.inventory[i];
            }
            recordStore.addRecord(data, 0, data.length);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(GameCanvas.experience);
            byte[] expData = byteStream.toByteArray();
            recordStore.addRecord(expData, 0, expData.length);
            recordStore.closeRecordStore();
            // The saveExists flag tracks only the main store, matching the startup check on "K2N".
            if (!useAlternateSave) {
                GameWorld.saveExists = true;
            }
            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Saves the current settings to a record store.
     * Writes sound and difficulty settings to the "K2Nopt" record store.
     */
    public static void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("K2Nopt", true);
            int numRecords = recordStore.getNumRecords();
            recordStore.closeRecordStore();
            if (numRecords != 0) {
                RecordStore.deleteRecordStore("K2Nopt");
            }
            recordStore = RecordStore.openRecordStore("K2Nopt", true);
            byte[] settingsData = new byte[2];
            settingsData[0] = (byte) savedMusicFlag;
            settingsData[1] = (byte) easyMode;
            recordStore.addRecord(settingsData, 0, settingsData.length);
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Resets the game state to its initial values.
     */
    public static void resetGame() {
        GameCanvas.setTilePosition(18, 4);
        GameWorld.worldX = 1;
        GameWorld.worldY = 7;
        GameCanvas.screenState = 9;
        GameCanvas.actorIndex = 3;
        GameCanvas.allyKilled = 0;
        GameWorld.levelActive = false;
        GameWorld.cursorMode = false;
        GameWorld.sceneShown = false;
        GameWorld.loadScript(1);
        GameWorld.runScript(GameWorld.pendingScript);
        if (GameWorld.screenMode == 5) {
            GameWorld.screenMode = 6;
        }
        GameWorld.pendingScript = null;
        if (GameWorld.screenMode == 0 || GameWorld.screenMode == 1) {
            // Bits 16-21 of a tile entry give the tile flag. The map is read only in states 0 and
            // 1.
            GameCanvas.tileFlag = GameWorld.mapData[GameCanvas.tileX][GameCanvas.tileY] >> 16 & 63;
        }
        GameWorld.viewTilesY--;
        GameWorld.frameCounter = 0;
        System.gc();
    }

    /**
     * Loads an image from a resource file by ID.
     * @param id the resource identifier
     * @return the loaded Image object
     */
    public static Image loadImage(int id) {
        try {
            DataInputStream dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/res/res2.r"));
            seekResource(id, dataStream);
            // The buffer size comes from seekResource. A single read call may return fewer bytes
            // than requested.
            byte[] imageData = new byte[resourceLength];
            dataStream.skip(resourceOffset);
            dataStream.read(imageData, 0, imageData.length);
            Image image = Image.createImage(imageData, 0, imageData.length);
            dataStream.close();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Destroys the MIDlet instance.
     * @param unconditional flag indicating if destruction is unconditional
     */
    @Override
    public void destroyApp(boolean unconditional) {
        saveSettings();
        gameThread = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Pauses the MIDlet instance.
     */
    @Override
    public void pauseApp() {
        notifyPaused();
    }

    /**
     * The main game loop, run in a separate thread.
     * Initializes the game, displays splash screens, loads resources, and runs the game loop.
     */
    @Override
    public void run() {
        // Wait for the graphics object to be initialized
        while (screenGraphics == null) {
            canvas.repaint();
            canvas.serviceRepaints();
            sleep(10L);
        }
        
        // Initialize the game if not already done
        if (!initDone) {
            // Clears a 500x500 area to white before the splash screens, which covers screens up to
            // that size.
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 500, 500);
            GameWorld.screenWidth = canvas.getWidth();
            GameWorld.screenHeight = canvas.getHeight();
            GameWorld.loading = true;
            initDone = true;
            GameWorld.loadSettings();
            
            // Show splash screens
            showSplash("/res/prov.png", 1500, 17);
            showSplash("/res/prov2.png", 1500, 17);
            showSplash("/res/logo2.png", 500, 16);
            
            // Initialize game resources
            GameWorld.screenMode = 0;
            GameWorld.font = BitmapFont.load(this, "/res/font", 0, 3);
            
            try {
                GameWorld.backImage = Image.createImage("/res/back.png");
                GameWorld.selectorImage = Image.createImage("/res/selector.png");
            } catch (Exception e) {
            }
            
            GameWorld.loadAssets();
            loadSounds();
            
            try {
                recordStore = RecordStore.openRecordStore("K2N", true);
                if (recordStore.getNumRecords() != 0) {
                    GameWorld.saveExists = true;
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            
            GameWorld.screenMode = 8;
            GameCanvas.initPlayer();
            GameWorld.loading = false;
            loadSettings();
            GameWorld.extraImage = null;
            System.gc();
        }
        
        // Main game loop
        while (!exitRequested) {
            GameWorld.update();
            canvas.repaint();
            canvas.serviceRepaints();
            
            // Control frame rate
            long frameTime = 70L - (System.currentTimeMillis() - lastFrameTime);
            if (frameTime > 0L) {
                try {
                    Thread.sleep(frameTime);
                } catch (Exception e) {
                }
            } else {
                Thread.yield();
            }
            lastFrameTime = System.currentTimeMillis();
        }
        
        // Clean up and exit
        saveSettings();
        notifyDestroyed();
    }

    /**
     * Displays a splash screen with the specified image, delay, and game state.
     * @param imagePath the path to the image resource
     * @param delay the time to display the splash screen in milliseconds
     * @param gameState the game state to set while displaying the splash screen
     */
    private static void showSplash(String imagePath, int delay, int gameState) {
        try {
            GameWorld.hudImage = Image.createImage(imagePath);
        } catch (Exception e) {
        }
        // A splash that fails to load is skipped without changing gameState or sleeping.
        if (GameWorld.hudImage == null) {
            return;
        }
        GameWorld.screenMode = gameState;
        canvas.repaint();
        canvas.serviceRepaints();
        sleep(delay);
        GameWorld.hudImage = null;
        System.gc();
    }

    /**
     * Sleeps the current thread for the specified number of milliseconds.
     * @param millis the time to sleep in milliseconds
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Starts the MIDlet instance.
     */
    @Override
    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }
}
