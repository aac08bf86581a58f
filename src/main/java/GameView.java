/*
 * Runs a tile-map scene on a MIDP Canvas and, per instance, a timed start-up image taken from an
 * encrypted bundled resource. The static part reads a map file into tile, flip, frame-bit and
 * collision arrays, keeps a smoothed and clamped camera, streams map objects into 48 GameEntity
 * slots as they come into view, runs byte-coded scene scripts, and paints tiles, a depth-sorted
 * draw queue, letterbox bars, dialog and loading text. setRenderer and initScene must come before
 * loadScene or loadMap, and each frame calls updateScene before paintScene. The instance part
 * decrypts and checks the image data, shows it for a fixed number of frames, then raises
 * startedFlag and starts the game.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All scene state is static, so every GameView instance shares one map, camera, object set and
 * draw queue; only the start-up timing, image and cipher fields belong to an instance.
 */
public final class GameView extends Canvas implements Runnable {
    /**
     * Receives the message, frame, text and icon drawing calls. It must be set through setRenderer
     * before loadMap runs or a dialog is shown, because both call it without a null check.
     */
    private static BaseCanvas renderer = null;
    // 地图索引标识
    public static byte mapId;
    /**
     * Selects which object block of the map file readMapFile uses; loadScene may replace it with
     * any value other than -1 returned by BaseCanvas.getSubMapOverride.
     */
    public static byte subMapId;
    /**
     * Start cell, direction and facing that placePlayer applies after each map load; loadScene
     * overwrites all four.
     */
    public static byte startTileX = 19;
    public static byte startTileY = 9;
    public static byte startDirection = 0;
    /**
     * Copied into player.tileLayer, which queueTilesInFront uses to pick the collisionData set for
     * occlusion.
     */
    public static byte startFacing = 0;
    /**
     * Always objects[0] once setObjectArray has run; slot 0 is never reset by initObjects and
     * never chosen by insertObject or spawnObject.
     */
    public static GameEntity player = null;
    /**
     * loading stays true from a deferred loadScene until waitForLoad has read the map; loadStep
     * counts the updates spent in RandomUtil's loading state.
     */
    private static boolean loading = false;
    private static int loadStep = 0;
    // 地图数据
    private static byte[][] tileLayers;
    /**
     * One bit per cell, eight cells per byte; a set bit adds 255 to the cell's tile byte, so a
     * cell can address global tiles 255 to 509.
     */
    private static byte[][] tileFlags;
    /**
     * Two bits per cell selecting a TileGrid.flipOrder entry; see getTileFlip.
     */
    private static byte[][] tileFlips;
    /**
     * One array per collision set, four bits per cell with the even cell in the high nibble; see
     * getCollisionNibble.
     */
    private static byte[][] collisionLayer;
    /**
     * Map size in cells, read as signed bytes; pixelWidth and pixelHeight hold the same sizes in
     * pixels and bound the camera.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int pixelHeight;
    public static int pixelWidth;
    /**
     * Number of tile layers. Empty cells on layer 0 are filled with the current colour, while
     * empty cells on higher layers draw nothing.
     */
    private static int layerCount;
    /**
     * Lowest layer that queueTilesInFront inspects, so layer 0 never covers objects while this is
     * 1.
     */
    private static int firstLayer = 1;
    // 地图贴片
    private static int tileSetCount;
    /**
     * Names from the last map file, compared against the next file's names to decide whether the
     * tile images can be kept.
     */
    private static String[] tileSetNames;
    private static Image[] tileImages;
    /**
     * tileCols is the column count of each tile image, tileOffsets the first global tile index of
     * each image, and tileSetIndex maps a global tile index back to its image.
     */
    private static int[] tileCols;
    private static int[] tileOffsets;
    private static int totalTiles;
    private static byte[] tileSetIndex;
    // 游戏镜头
    private static int cameraX;
    /**
     * cameraX and cameraY are the top-left map pixel of the view; targetX and targetY are where
     * clampCamera is moving them.
     */
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    /**
     * Cell under the camera at the last paint; drawTiles starts there and the back-buffer scroll
     * compares it with cachedTileX and cachedTileY.
     */
    private static int tileCellX;
    private static int tileCellY;
    /**
     * When set, the next clampCamera jumps straight to its target and forces a full back-buffer
     * redraw, then clears the flag.
     */
    private static boolean snapCamera = false;
    /**
     * Object the camera follows each update; when null, defaultX and defaultY give a fixed map
     * point instead.
     */
    private static GameEntity cameraTarget = null;
    private static int defaultX;
    private static int defaultY;
    /**
     * Per-frame view offset: updateScene sets it to TileGrid.viewX and viewY, then updateShake
     * adds the shake; getCameraX and getCameraY include it.
     */
    public static int shakeX;
    public static int shakeY;
    // 场景缓存
    private static Image backBuffer;
    /**
     * Only allocated when TileGrid.useBackBuffer is set; readMapFile clears the buffer through
     * this Graphics, so in that mode initScene must run before any map is read.
     */
    private static Graphics backGraphics;
    /**
     * cachedTileX and cachedTileY are the cell held at the buffer's logical origin; cachedOffsetX
     * and cachedOffsetY are where that origin lies inside the buffer, which wraps like a ring.
     */
    private static int cachedTileX;
    private static int cachedTileY;
    private static int cachedOffsetX;
    private static int cachedOffsetY;
    /**
     * Makes the next paintLayers redraw the whole buffer instead of scrolling it.
     */
    private static boolean needsRedraw;
    // 动态对象
    private static int objectCount;
    /**
     * Two bytes per map column record: the column's tile X and its entry count. Records are
     * expected in ascending X, because loadVisibleObjects and loadEdgeObjects stop at the first X
     * past their range.
     */
    private static byte[] objectInfo;
    /**
     * Three bytes per entry: tile Y, spawn type and spawn state. State 0 may spawn, 1 is in play,
     * -1 never respawns, and values above 1 count down in decayObjectTimers before returning to 0.
     */
    private static byte[][] objectData;
    /**
     * collisionData[set][globalTile] gives the row offset queueTilesInFront uses; each set is
     * sized by totalTiles of the current tile images.
     */
    private static byte[][] collisionData;
    /**
     * keepTileImages and keepMapData only take effect together with TileGrid.keepFiles, and are
     * passed to ImageLoader as its keep flag.
     */
    public static boolean keepTileImages = false;
    public static boolean keepMapData = false;
    /**
     * Chooses the .png or .pnp extension for tile images.
     */
    public static boolean useAlpha = true;
    // 场景抖动
    private static byte shakeOffset;
    /**
     * Updates left in the current decaying shake; set by startShake and counted down by
     * updateShake.
     */
    private static byte shakeTime;
    /**
     * When true updateShake moves shakeY, when false shakeX.
     */
    private static boolean shakeHorizontal;
    /**
     * Continuous jitter used while no decaying shake runs; shakeDirX and shakeDirY hold the last
     * jitter so the same one is not picked twice in a row.
     */
    private static boolean shakeActive = false;
    private static byte shakeDirX = 0;
    private static byte shakeDirY = 0;
    /**
     * While set, paintLayers blacks out the tiles after drawing them and queueOccludingTiles adds
     * no tiles, so only queued objects and overlays show.
     */
    private static boolean paused = false;
    // 绘制层次
    public static int maxDrawQueue = 64;
    /**
     * Parallel arrays indexed by storage slot: depth, object index or tile position, tile layer,
     * kind flags (1 object, 2 tile, 16 left out of occlusion) and next link. Storage order is
     * insertion order, while drawQueueHead and drawQueueNext give depth order. Slots are bytes, so
     * maxDrawQueue must stay at or below 127.
     */
    private static short[] drawQueueDepth;
    private static int[] drawQueueObject;
    private static byte[] drawQueueLayer;
    private static byte[] drawQueueFlags;
    private static byte[] drawQueueNext;
    private static byte drawQueueSize;
    private static byte drawQueueHead;
    /**
     * Exactly 48 slots are used everywhere: slot 0 is the player and slots 1 to 47 hold map and
     * script objects.
     */
    public static GameEntity[] objects;
    public static AnimationData[] animations;
    /**
     * Optional pairs of animation index and replacement index, read by insertObject and
     * spawnObject; null means no remapping.
     */
    private static byte[] objectIdMap = null;
    // 场景脚本
    public static byte sceneMode = 0;
    /**
     * Letterbox step from 0 to 5, moved by one on each paint.
     */
    private static byte letterboxStep = 0;
    /**
     * Scripts of the current sub-map; scriptIndex picks one and scriptOffset is the next opcode to
     * run.
     */
    private static byte[][] sceneScripts;
    private static boolean scriptRunning = false;
    private static int scriptIndex = -1;
    private static int scriptOffset = 0;
    /**
     * Counter for loop opcodes 8 and 9.
     */
    private static int loopCount = 0;
    /**
     * Object that opcodes 11 to 18 and 23 act on; chosen by opcode 10 and cleared whenever a
     * script starts.
     */
    private static GameEntity controlObject = null;
    /**
     * False while a map is pending and while a scene script runs; read through isSceneIdle.
     */
    private static boolean sceneIdle = true;
    /**
     * Topic texts of the current sub-map; opcode 0 picks one by index.
     */
    private static String[] dialogLines;
    /**
     * dialogSpeaker -1 hides the name plate; dialogSide 0 anchors the box animation and the name
     * on the left, any other value on the right.
     */
    private static byte dialogSpeaker = 0;
    private static byte dialogSide = 0;
    /**
     * Wrapped lines of the current topic; dialogLine is the first of the two lines on show and
     * advances by two.
     */
    private static String[] dialogWrapped;
    private static byte dialogLine = 0;
    /**
     * Set when the closing animation ends and cleared by startDialog; opcode 1 waits on it.
     */
    private static boolean dialogDone = false;
    private static byte dialogState = 0;
    private static int dialogTimer = 0;
    /**
     * Pixels of text revealed per update while dialogState is 2.
     */
    private static short dialogSpeed = (short) (RandomUtil.textMargin + 2);
    /**
     * Eight bytes per spawn type, read from the map file; insertObject documents the layout.
     */
    private static byte[] spawnTable = new byte[0];
    /**
     * Eight bytes per template for opcode 15, with bytes 0 to 5 and 7 passed to spawnObject as run
     * mode, move mode, animation, action, direction, state flags and enemy type;
     * setObjectTemplates replaces the table.
     */
    private static byte[] objectTemplates = new byte[]{-1, -1, 1, 0, 0, 0, 0, 0, -1, -1, 1, 1, 0, 0, 0, 0, -1, -1, 1, 2, 0, 0, 0, 0, -1, -1, 1, 3, 0, 0, 0, 0, -1, -1, 1, 4, 0, 0, 0, 0, -1, -1, 1, 5, 0, 0, 0, 0, -1, -1, 1, 6, 0, 0, 0, 0, -1, -1, 1, 7, 0, 0, 0, 0};
    /**
     * Indexed by dialogSpeaker; entry 0 is shown as BaseCanvas.playerName instead. setSpeakerNames
     * replaces the array.
     */
    private static String[] speakerNames = new String[]{"\u4e3b\u89d2"};


    /**
     * Paints so far during start-up; each of the first 20 decodes one infoStrings entry.
     */
    private int splashFrames = 0;
    /**
     * Start-up timing: each shown frame lasts at least frameDelay milliseconds and adds frameDelay
     * to elapsedTime until it reaches runDuration.
     */
    private int frameDelay;
    private long runDuration;
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Value the first byte of the encrypted resource must hold for decryptData to accept it.
     */
    private byte keyByte = 2;
    /**
     * Twenty entries built from the first 80 decrypted bytes as decimal numbers, then decoded in
     * place by paint; the checkKey methods hash three of them.
     */
    private static final String[] infoStrings = new String[0x14];

    // 加密的启动画面资源
    private static byte[] data = new byte[21744];

    static {
        // Reads the bundled resource once at class load into the fixed-size array. An exception is
        // ignored here; decryptData then rejects the data and loadSplash ends the MIDlet.
        try {
            InputStream inputstream1 = "".getClass().getResourceAsStream("/_bb");
            inputstream1.read(data);
            inputstream1.close();
        }
        catch (Exception e) {
        }
    }

    public GameView() {
    }

    public static void setRenderer(BaseCanvas renderer) {
        GameView.renderer = renderer;
    }

    /**
     * setObjectArray must run first so player exists. Animations are loaded before their images
     * are resolved. The back buffer exists only when TileGrid.useBackBuffer, sized to the visible grid.
     */
    public static void initScene(String[] animFileIds, GameEntity[] objs) {
        setObjectArray(objs);
        ScriptRunner.reset();
        loadAnimations(animFileIds);
        // Each loaded animation resolves its images right after loading; entries left null by a
        // missing file are skipped.
        updateAnimations();
        initDrawQueue();
        if (TileGrid.useBackBuffer) {
            backBuffer = Image.createImage(TileGrid.columns * TileGrid.tileSize, TileGrid.rows * TileGrid.tileSize);
            backGraphics = backBuffer.getGraphics();
            // Cell -1 matches no real cell, and needsRedraw makes the first paintLayers render the
            // whole buffer.
            cachedTileX = -1;
            cachedTileY = -1;
            cachedOffsetX = 0;
            cachedOffsetY = 0;
            needsRedraw = true;
        }
    }

    public static void loadScene(byte mapNo, byte subMapNo, byte tileX, byte tileY, byte direction, byte facing, boolean loadData) {
        mapId = mapNo;
        subMapId = subMapNo;
        startTileX = tileX;
        startTileY = tileY;
        startDirection = direction;
        startFacing = facing;
        byte overrideSubMap;
        // -1 from BaseCanvas.getSubMapOverride keeps the requested sub-map.
        if ((overrideSubMap = BaseCanvas.getSubMapOverride(mapId)) != -1) {
            subMapId = overrideSubMap;
        }

        // With loadStep at -1, waitForLoad reads the map on the third update that finds RandomUtil
        // in its loading state, so two frames in that state are painted with the loading label
        // first.
        loadStep = -1;
        loading = true;
        RandomUtil.setState(RandomUtil.stateFadeOut);
        setSceneIdle(false);
        // With loadData the map is read at once, the stateFadeOut just set is replaced by
        // stateFadeIn, and the scene is idle again before this returns.
        if (loadData) {
            loadMap(mapId, subMapId);
            RandomUtil.setState(RandomUtil.stateFadeIn);
            loading = false;
            setSceneIdle(true);
        }
    }

    private static void waitForLoad() {
        // Counts only updates in RandomUtil's loading state, so the state set by loadScene has to
        // move on to it first.
        if (RandomUtil.getState() == RandomUtil.stateLoading) {
            ++loadStep;
            if (loadStep == 2) {
                loadMap(mapId, subMapId);
                RandomUtil.setState(RandomUtil.stateFadeIn);
                loading = false;
                setSceneIdle(true);
            }

        }
    }

    private static void drawLoading(Graphics gfx) {
        BaseCanvas.resetClip(gfx);
        gfx.setColor(16777215);
        // The label is shown only in the loading state, centered one line above the screen middle.
        if (RandomUtil.getState() == RandomUtil.stateLoading) {
            gfx.drawString("\u8f7d\u5165\u4e2d...", TileGrid.screenWidth >> 1,
                           (TileGrid.screenHeight >> 1) - (RandomUtil.fontHeight + RandomUtil
                    .lineGap), Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void placePlayer() {
        player.setAction(0, true);
        player.setDirection(startDirection);
        // Positions are fixed point with 8 fraction bits. The shift applies after the subtraction,
        // so with startTileY 9, tileSize 16 and boundTop -20 pixelY is (144 + 20) << 8 and posY is
        // 164, which puts the top bound on the start cell's top edge.
        player.pixelX = startTileX * TileGrid.tileSize << 8;
        player.pixelY = startTileY * TileGrid.tileSize - objects[0].boundTop << 8;
        // posX and posY are read back from objects[0], which is player after setObjectArray.
        player.posX = objects[0].pixelX >> 8;
        player.posY = objects[0].pixelY >> 8;
        player.tileLayer = startFacing;
        player.useScreenBounds = true;
        player.onSpawn();
    }

    public static void loadMap(byte lev, byte subMapNo) {
        renderer.hideMessage();
        mapId = lev;
        subMapId = subMapNo;
        System.out.println("load map " + mapId + " " + subMapId);
        ScriptRunner.clearBuffers();
        readMapFile("map" + lev + ".map", subMapNo);
        // Order matters: slots 1 to 47 are reset before placePlayer, the camera snaps to the
        // player before objects are streamed, and the draw queue is emptied so no entry points at
        // a reset slot.
        initObjects();
        placePlayer();
        snapCamera = true;
        centerOnObject(objects[0]);
        drawQueueSize = 0;
        drawQueueHead = 0;
        // loadEdgeObjects settles every map entry's spawn state first, then
        // loadVisibleObjects(true) spawns whatever lies in and around the view.
        loadEdgeObjects();
        loadVisibleObjects(true);
        renderer.resetActorAnimation();
    }

    public static void updateScene() {
        // shakeX and shakeY restart from the view origin on every update, so shake offsets never
        // build up across frames.
        shakeX = TileGrid.viewX;
        shakeY = TileGrid.viewY;
        followCameraTarget();
        updateShake();
        // The queue is emptied before objects update and refill it; occluding tiles are queued
        // only after every object has its entry.
        decayObjectTimers();
        clearDrawQueue();
        loadVisibleObjects(false);
        updateObjects();
        queueOccludingTiles();

        // Dialog, RandomUtil state and pending load advance after the objects, so a dialog started
        // by the script moves on in the same update.
        if (dialogState != 0) {
            updateDialog();
        }

        if (RandomUtil.getState() != RandomUtil.stateIdle) {
            RandomUtil.update();
        }

        if (loading) {
            waitForLoad();
        }
    }


    public static void releaseMap() {
        // Drops every map array. tileImages must still exist, so this is only valid after a map
        // has been read; tileSetCount 0 makes the next readMapFile load all tile images again.
        collisionLayer = null;
        tileLayers = null;
        tileFlags = null;
        tileFlips = null;

        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }
        tileSetCount = 0;
        tileImages = null;
        tileCols = null;
        tileOffsets = null;
        tileSetIndex = null;

        objectInfo = null;
        objectData = null;
        collisionData = null;
        System.gc();
    }


    private static void readMapFile(String path, int subMapNo) {
        try {
            // 加载地图文件
            byte[] mapData = ImageLoader.loadBytes(path, TileGrid.keepFiles && keepMapData);
            // The file is read in a fixed order: tile image names, map size and layers, frame
            // bits, flip bits, collision sets, per-tile collision data, then sub-map blocks with
            // dialog, scripts, ScriptRunner blocks, spawn table and object columns.
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(mapData));
            boolean sameAsOldMap = true;

            byte tileSetCountRead = dataInputStream.readByte();
            // Tile images are reused only when the count is unchanged and non-zero and every name
            // matches in order; after a mismatch the rest of the names are still read so the
            // stream stays aligned.
            if (tileSetCount != 0 && tileSetCount == tileSetCountRead) {
                tileSetCount = tileSetCountRead;
                for (int i = 0; i < tileSetCount; i++) {
                    String name = dataInputStream.readUTF();
                    if (!tileSetNames[i].equals(name) && sameAsOldMap) {
                        sameAsOldMap = false;
                    }
                    tileSetNames[i] = name;
                    // A byte follows each name and is skipped.
                    dataInputStream.readByte();
                }
            } else {
                sameAsOldMap = false;
                tileSetCount = tileSetCountRead;
                tileSetNames = new String[tileSetCount];
                for (int i = 0; i < tileSetCount; i++) {
                    tileSetNames[i] = dataInputStream.readUTF();
                    dataInputStream.readByte();
                }
            }
            System.out.println("sameAsOldMap = " + sameAsOldMap);

            // 读取贴图数据
            if (!sameAsOldMap) {
                // totalTiles sums rows times columns of each image. With tileSize 16, a 128 by 32
                // image gives 8 columns and 16 tiles at offset 0, and a following image starts at
                // offset 16.
                tileImages = new Image[tileSetCount];
                tileCols = new int[tileSetCount];
                tileOffsets = new int[tileSetCount];
                totalTiles = 0;
                for (int i = 0; i < tileSetCount; i++) {
                    tileImages[i] = ImageLoader.loadImage(tileSetNames[i] + (
                            useAlpha ? ".png" : ".pnp"), TileGrid.keepFiles && keepTileImages, 0, 0);
                    tileCols[i] = tileImages[i].getWidth() / TileGrid.tileSize;
                    tileOffsets[i] = totalTiles;
                    totalTiles += tileImages[i].getHeight() / TileGrid.tileSize * tileCols[i];
                }
                tileSetIndex = new byte[totalTiles];
                // Walks the global indices and steps to the next image when j reaches that image's
                // offset; with offsets 0 and 16, indices 0 to 15 map to image 0 and 16 onward to
                // image 1.
                for (int i = 0, j = 0; j < totalTiles; j++) {
                    if (i < tileSetCount - 1 && j == tileOffsets[i + 1]) {
                        i++;
                    }
                    tileSetIndex[j] = (byte)i;
                }
            }
            // 初始化地图
            System.out.println("read map data");
            // Width and height are signed bytes, so a map can be at most 127 cells wide or high.
            mapWidth = dataInputStream.readByte();
            mapHeight = dataInputStream.readByte();
            pixelWidth = mapWidth * TileGrid.tileSize;
            pixelHeight = mapHeight * TileGrid.tileSize;
            layerCount = dataInputStream.readByte();
            tileLayers = new byte[layerCount][];
            // Each layer holds one byte per cell in row-major order, at index y * mapWidth + x.
            for (int i = 0; i < tileLayers.length; i++) {
                tileLayers[i] = new byte[mapWidth * mapHeight];
                for (int j = 0; j < tileLayers[i].length; j++) {
                    tileLayers[i][j] = dataInputStream.readByte();
                }
            }
            // A flag byte of 1 means frame bits follow; otherwise every frame bit is zero. A 20 by
            // 15 map has 300 cells, so each layer takes 300 / 8 + 1 = 38 bytes.
            int flagsPresent = dataInputStream.readByte();
            if (flagsPresent == 1) {
                tileFlags = new byte[layerCount][];
                for (int m = 0; m < tileFlags.length; m++) {
                    tileFlags[m] = new byte[mapWidth * mapHeight / 8 + 1];
                    for (int j = 0; j < tileFlags[m].length; j++) {
                        tileFlags[m][j] = dataInputStream.readByte();
                    }
                }
            } else {
                tileFlags = new byte[layerCount][];
                for (int m = 0; m < tileFlags.length; m++) {
                    tileFlags[m] = new byte[mapWidth * mapHeight / 8 + 1];
                    for (int j = 0; j < tileFlags[m].length; j++) {
                        tileFlags[m][j] = 0;
                    }
                }
            }
            // 贴图变换数据
            tileFlips = new byte[layerCount][mapWidth * mapHeight / 4 + 1];
            // Flip bits are always present: two bits per cell, so 300 cells take 300 / 4 + 1 = 76
            // bytes per layer.
            for (int m = 0; m < tileFlips.length; m++) {
                for (int j = 0; j < tileFlips[m].length; j++) {
                    tileFlips[m][j] = dataInputStream.readByte();
                }
            }
            System.out.println("read c");
            // Zero collision sets is accepted: getCollisionNibble then reports -1 and
            // queueTilesInFront does nothing.
            int collisionLayerCount = dataInputStream.readByte();
            if (collisionLayerCount == 0) {
                System.out.println("no Collision Layer");
            }
            // 碰撞数据
            collisionLayer = new byte[collisionLayerCount][mapWidth * mapHeight / 2 + 1];
            // Four bits per cell, so a 300-cell map takes 151 bytes per set.
            for (int n = 0; n < collisionLayer.length; n++) {
                for (int j = 0; j < collisionLayer[n].length; j++) {
                    collisionLayer[n][j] = dataInputStream.readByte();
                }
            }
            // One byte per global tile per collision set. queueTilesInFront uses a non-zero
            // value as a row offset for occlusion.
            collisionData = new byte[collisionLayerCount][totalTiles];
            for (int n = 0; n < collisionData.length; n++) {
                for (int j = 0; j < collisionData[n].length; j++) {
                    collisionData[n][j] = dataInputStream.readByte();
                }
            }
            System.out.println("read o");
            // With no sub-maps the object arrays are emptied, while dialogLines, sceneScripts and
            // spawnTable keep what the previous map left.
            int subMapCount = dataInputStream.readByte();
            if (subMapCount == 0) {
                System.out.println("no object layer");
                objectInfo = new byte[0];
                objectData = new byte[0][];
            } else {
                // A sub-map number at or beyond the count returns here, before the object arrays
                // are replaced and before the back buffer is cleared.
                if (subMapNo >= subMapCount) {
                    return;
                }
                // 对象数据
                int blockSize = dataInputStream.readShort(); // size of a sub-map block to skip
                for (int i = 0; subMapNo > i; i++) {
                    dataInputStream.skipBytes(blockSize);
                    blockSize = dataInputStream.readShort();
                }

                dialogLines = null;
                int lineCount = dataInputStream.readByte();
                dialogLines = new String[lineCount];
                for (int j = 0; j < lineCount; j++) {
                    dialogLines[j] = dataInputStream.readUTF();
                }

                sceneScripts = null;
                int scriptCount = dataInputStream.readByte();
                sceneScripts = new byte[scriptCount][];

                for (int i = 0; i < scriptCount; ++i) {
                    // Script lengths are unsigned, from 0 to 255 bytes; the script and dialog
                    // counts are signed bytes.
                    int scriptLength = dataInputStream.readByte() & 255;
                    sceneScripts[i] = new byte[scriptLength];
                    dataInputStream.read(sceneScripts[i]);
                }

                // packedSize counts one byte for the block count plus a length byte and the
                // contents of each block: blocks of 3 and 5 bytes give 1 + 4 + 6 = 11.
                int packedSize = 1;
                int blockCount = dataInputStream.readByte();
                byte[][] blocks = new byte[blockCount][];

                for (int i = 0; i < blockCount; ++i) {
                    int blockLength = dataInputStream.readByte() & 255;
                    ++packedSize;
                    packedSize += blockLength;
                    blocks[i] = new byte[blockLength];
                    dataInputStream.read(blocks[i]);
                }

                // 打包为: 数量, 然后每块的长度和内容
                byte[] packed = new byte[packedSize];
                int k = 0;
                packed[k] = (byte)blockCount;
                ++k;

                for (int i = 0; i < blockCount; ++i) {
                    // Lengths go back out as single bytes, matching the unsigned lengths read
                    // above.
                    packed[k] = (byte)blocks[i].length;
                    ++k;
                    System.arraycopy(blocks[i], 0, packed, k, blocks[i].length);
                    k += blocks[i].length;
                }

                ScriptRunner.loadScript(packed);
                // Spawn types are 8 bytes each and are indexed by the type byte of object entries.
                int spawnCount = dataInputStream.readByte();
                spawnTable = new byte[spawnCount * 8];
                dataInputStream.read(spawnTable);
                // The X and count pairs of all columns come first, then each column's entries
                // follow in the same order.
                objectCount = dataInputStream.readByte();
                objectInfo = new byte[objectCount << 1];
                objectData = new byte[objectCount][];
                k = 0;

                while (k < objectCount << 1) {
                    objectInfo[k++] = dataInputStream.readByte();
                    objectInfo[k++] = dataInputStream.readByte();
                }

                for (int i = 0; i < objectCount; ++i) {
                    objectData[i] = new byte[objectInfo[(i << 1) + 1] * 3];

                    k = 0;
                    // Each entry keeps tile Y and type from the file and a spawn state of 0, so
                    // every entry starts out free to spawn.
                    while (k < objectInfo[(i << 1) + 1] * 3) {
                        objectData[i][k++] = dataInputStream.readByte();
                        objectData[i][k++] = dataInputStream.readByte();
                        objectData[i][k++] = 0;
                    }
                }
            }

            // Clearing to black and resetting the cache makes the next paint redraw the whole
            // buffer from the new map.
            if (TileGrid.useBackBuffer) {
                cachedTileX = -1;
                cachedTileY = -1;
                cachedOffsetX = 0;
                cachedOffsetY = 0;
                needsRedraw = true;
                backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            }
            System.out.println("bgCreate finish");
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void followCameraTarget() {
        if (cameraTarget != null) {
            centerOnObject(cameraTarget);
        } else {
            clampCamera(defaultX, defaultY);
        }
    }

    public static void setCameraTarget(GameEntity entity, int x, int y) {
        // A non-null entity is followed; a null one sets a fixed point and stops following.
        if (entity != null) {
            cameraTarget = entity;
        } else {
            cameraTarget = null;
            defaultX = x;
            defaultY = y;
        }
    }

    private static void centerOnObject(GameEntity entity) {
        // Aims 16 pixels above the object's position.
        clampCamera(entity.posX, entity.posY - 16);
    }

    private static void clampCamera(int x, int y) {
        // Targets the given point at the view's center, then clamps to the map. The low clamp runs
        // first, so on a map narrower than the view the negative maximum wins: pixelWidth 160 and
        // viewWidth 240 give maxX -81 / 2 = -40, shifting the map right on screen.
        targetX = x - (TileGrid.viewWidth >> 1);
        targetY = y - (TileGrid.viewHeight >> 1);

        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY < 0) {
            targetY = 0;
        }

        int maxX = pixelWidth - TileGrid.viewWidth - 1;
        if (maxX < 0) {
            maxX /= 2;
        }

        if (targetX > maxX) {
            targetX = maxX;
        }

        int maxY = pixelHeight - TileGrid.viewHeight - 1;
        if (maxY < 0) {
            maxY /= 2;
        }

        if (targetY > maxY) {
            targetY = maxY;
        }

        if (snapCamera) {
            cameraX = targetX;
            cameraY = targetY;
            snapCamera = false;
            needsRedraw = true;
        } else {
            // Moves half the remaining distance per update, capped at TileGrid.tileInset, and
            // snaps once the half step rounds to zero: from 90 toward 100 it goes 95, 97, 98, 99,
            // 100. A remaining distance of -1 still steps by -1 because the shift rounds down.
            int stepX = (targetX - cameraX) >> 1;
            if (stepX > TileGrid.tileInset) {
                stepX = TileGrid.tileInset;
            } else if (stepX < -TileGrid.tileInset) {
                stepX = -TileGrid.tileInset;
            }

            cameraX += stepX;

            if (stepX == 0) {
                cameraX = targetX;
            }

            int stepY = (targetY - cameraY) >> 1;
            if (stepY > TileGrid.tileInset) {
                stepY = TileGrid.tileInset;
            } else if (stepY < -TileGrid.tileInset) {
                stepY = -TileGrid.tileInset;
            }

            cameraY += stepY;

            if (stepY == 0) {
                cameraY = targetY;
            }
        }
    }

    public static int getCameraX() {
        // Includes the shake offset; culling, queue drawing and object loading use these instead
        // of cameraX and cameraY.
        return cameraX + shakeX;
    }

    public static int getCameraY() {
        return cameraY + shakeY;
    }

    private static boolean isCameraMoving() {
        if (cameraX == targetX && cameraY == targetY) {
            return false;
        }
        else {
            return true;
        }
    }

    public static void startShake(int time, boolean shakeHorizontal) {
        // time is stored as a byte, so values above 127 wrap negative and start no shake.
        shakeTime = (byte)time;
        GameView.shakeHorizontal = shakeHorizontal;
    }

    public static void setShakeActive(boolean active) {
        shakeActive = active;
    }

    public static void setPaused(boolean paused) {
        GameView.paused = paused;
    }

    public static boolean isPaused() {
        return paused;
    }

    private static void updateShake() {
        // The offset alternates sign and shrinks: starting from 10 it runs 4, -4, 3, -3, 2, -2, 1,
        // -1, 0, 0, and each value is subtracted from the chosen axis.
        if (shakeTime > 0) {
            shakeTime--;
            shakeOffset = (byte)(((shakeTime & 1) == 1 ? shakeTime - 1 : -(shakeTime - 1)) >> 1);
            if (!shakeHorizontal) {
                shakeX -= shakeOffset;
            }
            else {
                shakeY -= shakeOffset;
            }
        }
        else if (shakeActive) {
            // Picks 3 or -3 per axis from the parity of a random number; if both match the
            // previous frame, y flips, so consecutive frames always differ.
            int x = (RandomUtil.nextInt(0, 100) & 1) == 0 ? 3 : -3;
            int y = (RandomUtil.nextInt(0, 100) & 1) == 0 ? 3 : -3;
            if ( (shakeDirX == x) && shakeDirY == y) {
                y = -y;
            }
            shakeDirX = (byte)x;
            shakeDirY = (byte)y;
            shakeX += x;
            shakeY += y;
        }
    }

    public static void paintScene(Graphics gfx) {
        paintLayers(gfx, cameraX, cameraY);
    }

    private static void paintLayers(Graphics gfx, int cameraX, int cameraY) {
        int x;
        int y;
        int tx;
        int ty;
        // The screen is cleared only while no shake runs.
        if (shakeTime <= 0 && !shakeActive) {
            gfx.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            gfx.setColor(0);
            gfx.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
        }

        tx = -1;
        ty = -1;

        // Splits the camera into a cell and a negative in-cell offset: cameraX 37 with tileSize 16
        // gives cell 2 and xoff -5, after which the shake is subtracted.
        tileCellX = cameraX / TileGrid.tileSize;
        tileCellY = cameraY / TileGrid.tileSize;

        int xoff = -(cameraX % TileGrid.tileSize);
        int yoff = -(cameraY % TileGrid.tileSize);

        xoff -= shakeX;
        yoff -= shakeY;

        if (TileGrid.useBackBuffer) {
            // Full redraw into the buffer at its origin, then the whole buffer is drawn; the
            // quadrant blits below repeat it with zero offsets.
            if (needsRedraw) {
                needsRedraw = false;
                cachedTileX = tileCellX;
                cachedTileY = tileCellY;
                cachedOffsetY = 0;
                cachedOffsetX = 0;
                drawTiles(backGraphics, 0, 0);
                gfx.drawImage(backBuffer, xoff, yoff, 20);
            }
            else if (tileCellX != cachedTileX || tileCellY != cachedTileY) {
                // Each axis moves the ring origin by one cell and notes whether the new row or
                // column enters at the far edge (1) or the near edge (0). Only one row and one
                // column are redrawn, so the cell may change by at most one per axis between
                // paints unless needsRedraw is set.
                if (cachedTileX < tileCellX) {
                    cachedOffsetX += TileGrid.tileSize;
                    if (cachedOffsetX >= TileGrid.widthPx) {
                        cachedOffsetX -= TileGrid.widthPx;
                    }
                    tx = 1;
                }
                else if (cachedTileX > tileCellX) {
                    cachedOffsetX -= TileGrid.tileSize;
                    if (cachedOffsetX < 0) {
                        cachedOffsetX += TileGrid.widthPx;
                    }
                    tx = 0;
                }

                if (cachedTileY < tileCellY) {
                    cachedOffsetY += TileGrid.tileSize;
                    if (cachedOffsetY >= TileGrid.heightPx) {
                        cachedOffsetY -= TileGrid.heightPx;
                    }
                    ty = 1;
                }
                else if (cachedTileY > tileCellY) {
                    cachedOffsetY -= TileGrid.tileSize;
                    if (cachedOffsetY < 0) {
                        cachedOffsetY += TileGrid.heightPx;
                    }
                    ty = 0;
                }

                cachedTileX = tileCellX;
                cachedTileY = tileCellY;

                // 缓存是环形的: 只重绘新露出的一行或一列
                if (ty > -1) {
                    // Moving down with tileSize 16 and heightPx 160 puts the origin at 16, and the
                    // new bottom row is drawn at 16 + 144 = 160, which drawCachedRow wraps to 0,
                    // the slot of the row that scrolled off.
                    drawCachedRow(tileCellX, tileCellY + (TileGrid.rows - 1) * ty,
                                        cachedOffsetX,
                                        cachedOffsetY + (TileGrid.heightPx - TileGrid.tileSize) * ty);
                }

                if (tx > -1) {
                    drawCachedColumn(tileCellX + (TileGrid.columns - 1) * tx, tileCellY,
                                     cachedOffsetX + (TileGrid.widthPx - TileGrid.tileSize) * tx,
                                     cachedOffsetY);
                }
            }

            // Blits the ring in four clipped pieces. With widthPx 160 and cachedOffsetX 48, buffer
            // columns 48 to 159 appear at the left of the view and columns 0 to 47 follow 112
            // pixels later; rows are split the same way.
            x = TileGrid.widthPx - cachedOffsetX;
            y = TileGrid.heightPx - cachedOffsetY;

            gfx.setClip(xoff, yoff, x, y);
            gfx.drawImage(backBuffer, xoff - cachedOffsetX, yoff - cachedOffsetY, 20);
            gfx.setClip(x + xoff, yoff, cachedOffsetX, y);
            gfx.drawImage(backBuffer, xoff + x, yoff - cachedOffsetY, 20);
            gfx.setClip(xoff, y + yoff, x, cachedOffsetY);
            gfx.drawImage(backBuffer, xoff - cachedOffsetX, yoff + y, 20);
            gfx.setClip(x + xoff, y + yoff, cachedOffsetX, cachedOffsetY);
            gfx.drawImage(backBuffer, xoff + x, yoff + y, 20);
        }
        else {
            // Without a back buffer the visible cells are drawn straight to the screen each frame.
            drawTiles(gfx, xoff, yoff);
        }

        if (paused) {
            gfx.setClip( 0, 0, TileGrid.screenWidth, TileGrid.screenHeight );
            gfx.setColor( 0 );
            gfx.fillRect( 0 , 0 , TileGrid.screenWidth, TileGrid.screenHeight );
        }

        drawQueue(gfx);

        // 绘制场景
        int slot = 0;
        // drawSpecial runs for each active slot after the queue, in slot order, so it lands on top
        // of queued objects and tiles.
        while (slot < 48) {
            if (objects[slot].active) {
                objects[slot].drawSpecial(gfx);
            }
            ++slot;
        }

        // Outlines the contact bounds and a small mark at the position of each on-screen object
        // with FLAG_CONTACT.
        if (TileGrid.showBounds) {
            gfx.setColor(0xff0000);
            gfx.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);

            for (int i = 0; i < 48; ++i) {
                if (objects[i].active && objects[i].onScreen && (objects[i].stateFlags & GameEntity.FLAG_CONTACT) != 0) {
                    tx = objects[i].posX - getCameraX();
                    ty = objects[i].posY - getCameraY();
                    gfx.drawRect(tx + objects[i].boundLeft, ty + objects[i].boundTop, -objects[i].boundLeft + objects[i].boundRight,
                                 -objects[i].boundTop + objects[i].boundBottom);
                    gfx.drawRect(tx - 1, ty - 1, 3, 3);
                }
            }
        }

        // Bars grow one step per paint while sceneMode is 1 and shrink back afterwards; each step
        // is viewHeight / 40 pixels, so a 320-pixel view ends with 40-pixel bars.
        if (sceneMode == 1) {
            ++letterboxStep;
            if (letterboxStep > 5) {
                letterboxStep = 5;
            }

            BaseCanvas.resetClip(gfx);
            gfx.setColor(-16777216);
            x = TileGrid.viewHeight / 40 * letterboxStep;
            gfx.fillRect(TileGrid.viewX, TileGrid.viewY, TileGrid.viewWidth, x);
            gfx.fillRect(TileGrid.viewX, TileGrid.viewHeight - x, TileGrid.viewWidth, x);
        }
        else if (letterboxStep != 0) {
            --letterboxStep;
            if (letterboxStep < 0) {
                letterboxStep = 0;
            }

            BaseCanvas.resetClip(gfx);
            gfx.setColor(-16777216);
            x = TileGrid.viewHeight / 40 * letterboxStep;
            gfx.fillRect(TileGrid.viewX, TileGrid.viewY, TileGrid.viewWidth, x);
            gfx.fillRect(TileGrid.viewX, TileGrid.viewHeight - x, TileGrid.viewWidth, x);
        }

        // RandomUtil's overlay, the dialog and the loading label are drawn last so they sit above
        // the scene.
        if (RandomUtil.getState() != RandomUtil.stateIdle) {
            RandomUtil.draw(gfx);
        }

        if (dialogState != 0) {
            drawDialog(gfx);
        }

        if (loading) {
            drawLoading(gfx);
        }

    }

    private static void drawCachedCell(int tileIndex, int drawX, int drawY) {
        int i;
        // An index outside the layer is ignored; the clip keeps every layer inside this cell.
        if (tileIndex < 0 || tileIndex >= tileLayers[0].length) {
            return;
        }
        backGraphics.setClip(drawX, drawY, TileGrid.tileSize, TileGrid.tileSize);

        for (i = 0; i < tileLayers.length; i++) {
            int t = tileLayers[i][tileIndex] & 0xff;
            // An empty ground cell is filled with backGraphics' current colour; empty upper cells
            // draw nothing.
            if (t == 255) {
                if (i == 0) {
                    backGraphics.fillRect(drawX, drawY, TileGrid.tileSize, TileGrid.tileSize);
                }
            }
            else {
                // Maps the cell to a source rectangle: with tileOffsets 16 and 8 columns, global
                // tile 29 is local tile 13, row 1 and column 5, so at tileSize 16 imgX is 80 and
                // imgY 16.
                t += getTileFrame(i, tileIndex);
                int imgIndex = tileSetIndex[t];
                t -= tileOffsets[imgIndex];
                int imgY = t / tileCols[imgIndex] * TileGrid.tileSize;
                int imgX = t % tileCols[imgIndex] * TileGrid.tileSize;
                t = getTileFlip(i, tileIndex);

                BaseCanvas.drawRegion(backGraphics, tileImages[imgIndex], imgX, imgY, TileGrid.tileSize, TileGrid.tileSize, TileGrid.flipOrder[t],
                                      drawX, drawY, 20);
            }
        }
    }

    /**
     * Redraws one map column of TileGrid.rows cells into the ring buffer, wrapping y at heightPx.
     * Cells outside the layer array are skipped by drawCachedCell.
     */
    private static void drawCachedColumn(int startTileX, int startTileY, int startDrawX, int startDrawY) {
        if (startDrawX >= TileGrid.widthPx) {
            startDrawX -= TileGrid.widthPx;
        }

        int a = startTileX + startTileY * mapWidth;
        for (int i = 0; i < TileGrid.rows; i++) {
            drawCachedCell(a, startDrawX, startDrawY);
            startDrawY += TileGrid.tileSize;
            if (startDrawY >= TileGrid.heightPx) {
                startDrawY -= TileGrid.heightPx;
            }
            a += mapWidth;
        }
    }

    private static void drawCachedRow(int startTileX, int startTileY, int startDrawX, int startDrawY) {
        // Row counterpart of drawCachedColumn: the start y is wrapped once, and x wraps at
        // TileGrid.widthPx across TileGrid.columns cells.
        if (startDrawY >= TileGrid.heightPx) {
            startDrawY -= TileGrid.heightPx;
        }

        int a = startTileX + startTileY * mapWidth;
        for (int i = 0; i < TileGrid.columns; i++) {
            drawCachedCell(a, startDrawX, startDrawY);

            startDrawX += TileGrid.tileSize;
            if (startDrawX >= TileGrid.widthPx) {
                startDrawX -= TileGrid.widthPx;
            }
            a++;
        }
    }

    private static void drawTiles(Graphics gfx, int xoff, int yoff) {
        int currentXPos = xoff;
        gfx.setColor(-16777216);
        // Starts at the camera cell; a row index past the layer's end stops drawing.
        int a = tileCellX + tileCellY * mapWidth;
        int maxCols;
        int maxRows;
        int maxX;
        int maxY;
        // The back buffer gets one extra row and column and is limited by its own size; the screen
        // uses the view grid and size.
        if (gfx == backGraphics) {
            maxCols = TileGrid.columns + 1;
            maxRows = TileGrid.rows + 1;
            maxX = backBuffer.getWidth();
            maxY = backBuffer.getHeight();
        }
        else {
            maxCols = TileGrid.columns;
            maxRows = TileGrid.rows;
            maxX = TileGrid.viewWidth;
            maxY = TileGrid.viewHeight;
        }

        for (int i = 0; i < maxRows; i++) {
            int currentTileID = a;
            if (a >= tileLayers[0].length) {
                return;
            }

            for (int j = 0; j < maxCols; j++) {
                // Per-cell clip: the first row clips from the target's top down to the cell's
                // bottom, the last two rows are cut at maxY and rows starting past it are skipped,
                // and cells starting past maxX are skipped or trimmed.
                if (i == 0) {
                    gfx.setClip(xoff, 0, TileGrid.tileSize, yoff + TileGrid.tileSize);
                }
                else if (i >= maxRows - 2) {
                    if (yoff >= maxY) {
                        break;
                    }
                    gfx.setClip(xoff, yoff, TileGrid.tileSize, maxY - yoff);
                }
                else {
                    gfx.setClip(xoff, yoff, TileGrid.tileSize, TileGrid.tileSize);
                }

                boolean visible = true;
                if (xoff > maxX - TileGrid.tileSize) {
                    if (xoff >= maxX) {
                        visible = false;
                    }
                    else {
                        gfx.clipRect(xoff, yoff, maxX - xoff, TileGrid.tileSize);
                    }
                }

                if (visible) {
                    for (int l = 0; l < tileLayers.length; l++) {
                        if (currentTileID < 0 || currentTileID >= tileLayers[l].length) {
                            continue;
                        }
                        int currentTile = tileLayers[l][currentTileID] & 0xff;
                        if (currentTile == 255) {
                            if (l == 0) {
                                gfx.fillRect(xoff, yoff, TileGrid.tileSize, TileGrid.tileSize);
                                continue;
                            }
                            continue;
                        }
                        int currentTileIndex = currentTile + getTileFrame(l, currentTileID);
                        int currentImage = tileSetIndex[currentTileIndex];
                        currentTileIndex -= tileOffsets[currentImage];
                        int currentTileY = currentTileIndex / tileCols[currentImage] * TileGrid.tileSize;
                        int currentTileX = currentTileIndex % tileCols[currentImage] * TileGrid.tileSize;
                        int flags = getTileFlip(l, currentTileID);

                        BaseCanvas.drawRegion(gfx, tileImages[currentImage], currentTileX, currentTileY, TileGrid.tileSize, TileGrid.tileSize,
                                              TileGrid.flipOrder[flags],
                                              xoff,
                                              yoff, 20);
                    }
                }
                currentTileID++;
                xoff += TileGrid.tileSize;
            }
            xoff = currentXPos;
            a += mapWidth;
            yoff += TileGrid.tileSize;
        }
    }

    private static int getTileFrame(int layer, int tilePosition) {
        // The bit for cell i is bit 7 - i % 8 of byte i / 8, so cell 10 reads bit 5 of byte 1. The
        // result is 0 or 255 and is added to the tile byte.
        return ((tileFlags[layer][tilePosition >> 3] >> 7 - (tilePosition & 7)) & 1) * 255;
    }

    /**
     * Two bits per cell, four cells per byte, most significant pair first: cell 5 is bits 5 to 4
     * of byte 1. The result indexes TileGrid.flipOrder.
     */
    private static int getTileFlip(int layer, int tilePosition) {
        return tileFlips[layer][tilePosition >> 2] >> 6 - ((tilePosition & 3) << 1) & 3;
    }

    public static int getCollision(int layer, int tileX, int tileY) {
        // Cells outside the map report 1.
        if (tileX < 0 || tileX >= mapWidth) {
            return 1;
        }
        if (tileY < 0 || tileY >= mapHeight) {
            return 1;
        }

        return getCollisionNibble(layer, tileY * mapWidth + tileX);
    }

    private static int getCollisionNibble(int layer, int tileIndex) {
        // With no collision sets every cell inside the map reports -1.
        if (collisionLayer.length == 0) {
            return -1;
        }
        else {
            // Even cells use the high nibble and odd cells the low: cell 4 is the high nibble and
            // cell 5 the low nibble of byte 2.
            return (collisionLayer[layer][tileIndex >> 1] >> 4 - ((tileIndex & 1) << 2)) & 15;
        }
    }

    public static void fillCollision(int layer, int startTileX, int startTileY, int width, int height, byte value) {
        // Writes width columns by height rows from the given cell; cells are not range-checked, so
        // the whole rectangle must lie inside the map.
        int y = startTileY;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                setCollisionCell(layer, startTileX, startTileY, value);
                startTileY++;
            }
            startTileY = y;
            startTileX++;
        }
    }

    private static void setCollisionCell(int layer, int tileX, int tileY, byte value) {
        setCollisionNibble(layer, tileY * mapWidth + tileX, value);
    }

    private static void setCollisionNibble(int layer, int tileIndex, byte value) {
        // Only the low four bits of value are stored, and the neighbouring nibble is kept.
        byte b = collisionLayer[layer][tileIndex >> 1];
        if ((tileIndex & 1) == 1) {
            collisionLayer[layer][tileIndex >> 1] = (byte)((b & 240) | (value & 15));
        }
        else {
            collisionLayer[layer][tileIndex >> 1] = (byte)(((value << 4) & 240) | (b & 15));
        }
    }

    private static void initDrawQueue() {
        // maxDrawQueue is read only here, so a change takes effect at the next initScene.
        drawQueueSize = 0;
        drawQueueHead = 0;
        drawQueueDepth = new short[maxDrawQueue];
        drawQueueFlags = new byte[maxDrawQueue];
        drawQueueNext = new byte[maxDrawQueue];
        drawQueueObject = new int[maxDrawQueue];
        drawQueueLayer = new byte[maxDrawQueue];
    }

    private static void clearDrawQueue() {
        drawQueueSize = 0;
        drawQueueHead = 0;
    }

    // 按深度插入链表; position 为 -1 时按 depth 排序
    public static int addToDrawQueue(int index, byte layer, short depth, int position, byte flags) {
        // A full queue drops the item and returns -1.
        if (drawQueueSize >= maxDrawQueue) {
            System.out.println("m_nDrawQueueLength == MAX_DRAW_QUEUE_ITEMS = " + drawQueueSize);
            return -1;
        }
        // Object entries are culled against the view using the current frame's bounds, mirrored
        // about x when the sprite is flipped; an object wholly outside returns -1.
        if ((flags & 1) != 0) {
            GameEntity entity = objects[index];
            short[] bounds = entity.getFrameBounds();
            int left = bounds[0];
            short top = bounds[1];
            int right = bounds[2];
            short bottom = bounds[3];
            if (entity.mirrored) {
                left = -bounds[2];
                right = -bounds[0];
            }

            int screenX = entity.posX - getCameraX();
            int screenY = entity.posY - getCameraY();
            if (screenX + right < shakeX || screenX + left > TileGrid.viewWidth || screenY + bottom < shakeY || screenY + top > TileGrid.viewHeight) {
                return -1;
            }
        } else if ((flags & 2) != 0) {
            // A tile already queued for the same position and layer is not added again.
            byte item = drawQueueHead;

            for (int i = 0; i < drawQueueSize; ++i) {
                if ((drawQueueFlags[item] & 2) != 0) {
                    int queuedIndex = drawQueueObject[item];
                    byte queuedLayer = drawQueueLayer[item];
                    if (queuedIndex == index && queuedLayer == layer) {
                        return -1;
                    }
                }

                item = drawQueueNext[item];
            }
        }

        // The new item takes the next storage slot; only the links decide draw order.
        drawQueueObject[drawQueueSize] = index;
        drawQueueLayer[drawQueueSize] = layer;
        drawQueueDepth[drawQueueSize] = depth;
        drawQueueFlags[drawQueueSize] = flags;
        byte current = drawQueueHead;
        byte previous = -1;
        int count = 0;
        // Sorted insertion goes after every item of equal or lower depth, so equal depths draw in
        // insertion order. With depths 10, 20, 20, 30 a new 20 is linked before 30 and the method
        // returns 3.
        if (position == -1) {
            for (; count < drawQueueSize && depth >= drawQueueDepth[current]; current = drawQueueNext[current], count++) {
                previous = current;
            }

            drawQueueNext[drawQueueSize] = current;
            if (previous != -1) {
                drawQueueNext[previous] = drawQueueSize;
            } else {
                drawQueueHead = drawQueueSize;
            }

            ++drawQueueSize;
            return count;
        }

        // An explicit position counts links from the head and must lie between 0 and
        // drawQueueSize.
        for (; count < position; ++count) {
            previous = current;
            current = drawQueueNext[current];
        }

        if (previous == -1) {
            drawQueueNext[drawQueueSize] = drawQueueHead;
            drawQueueHead = drawQueueSize;
        } else {
            drawQueueNext[drawQueueSize] = current;
            drawQueueNext[previous] = drawQueueSize;
        }

        ++drawQueueSize;
        return count;
    }

    private static void drawQueue(Graphics gfx) {
        // Walks drawQueueSize links from the head: objects draw themselves, and tiles are drawn at
        // their map position minus the shaken camera.
        byte item = drawQueueHead;

        for (int i = 0; i < drawQueueSize; i++) {
            if ((drawQueueFlags[item] & 1) != 0) {
                int objectIndex = drawQueueObject[item];
                objects[objectIndex].draw(gfx);
            } else if ((drawQueueFlags[item] & 2) != 0) {
                int tilePos = drawQueueObject[item];
                byte layer = drawQueueLayer[item];
                int tile = tileLayers[layer][tilePos] & 255;
                int drawX = tilePos % mapWidth * TileGrid.tileSize - getCameraX();
                int drawY = tilePos / mapWidth * TileGrid.tileSize - getCameraY();
                if (tile != 255) {
                    tile += getTileFrame(layer, tilePos);
                    int imgIndex = tileSetIndex[tile];
                    tile -= tileOffsets[imgIndex];
                    int imgY = tile / tileCols[imgIndex] * TileGrid.tileSize;
                    int imgX = tile % tileCols[imgIndex] * TileGrid.tileSize;
                    int flip = getTileFlip(layer, tilePos);
                    BaseCanvas.drawRegion(gfx, tileImages[imgIndex], imgX, imgY, TileGrid.tileSize, TileGrid.tileSize, TileGrid.flipOrder[flip], drawX, drawY, 20);
                }
            }

            item = drawQueueNext[item];
        }
    }

    private static void queueOccludingTiles() {
        if (isPaused()) {
            return;
        }
        // Scans storage slots rather than list order; tile entries added during the scan carry
        // only flag 2 and are skipped.
        for (int i = 0; i < drawQueueSize; i++) {
            if ((drawQueueFlags[i] & 1) != 0 && (drawQueueFlags[i] & 16) == 0) {
                queueTilesInFront(i);
            }
        }
    }

    // 把挡在对象前面的贴图放入绘制队列
    private static void queueTilesInFront(int drawQueueIndex) {

        if (collisionData.length == 0) {
            return;
        }
        int objectIndex = drawQueueObject[drawQueueIndex];

        GameEntity currentObject = objects[objectIndex];
        // Covers every cell under the object's frame bounds, clamped at the map's top and left
        // edges.
        short[] bounds = currentObject.getFrameBounds();
        int minX = bounds[0];
        short minY = bounds[1];
        int maxX = bounds[2];
        short maxY = bounds[3];
        if (currentObject.mirrored) {
            minX = -bounds[2];
            maxX = -bounds[0];
        }

        int startX = (currentObject.posX + minX) / TileGrid.tileSize;
        int startY = (currentObject.posY + minY) / TileGrid.tileSize;
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }

        int w = (currentObject.posX + maxX) / TileGrid.tileSize - startX + 1;
        int h = (currentObject.posY + maxY) / TileGrid.tileSize - startY + 1;
        int tilePos = startX + startY * mapWidth;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (startX < mapWidth && startY < mapHeight) {
                    for (int layer = firstLayer; layer < tileLayers.length; layer++) {
                        int tile = tileLayers[layer][tilePos] & 255;
                        if (tile == 255) {
                            continue;
                        }
                        tile += getTileFrame(layer, tilePos);
                        // A non-zero entry for the object's collision set marks a tall tile whose
                        // base line lies rowOffset rows below its cell.
                        if (collisionData[currentObject.tileLayer][tile] == 0) {
                            continue;
                        }
                        byte rowOffset = collisionData[currentObject.tileLayer][tile];

                        // The tile is queued when its base line, in the camera-relative y that
                        // queueTileItem uses, lies below the object's depth, so it sorts after the
                        // object and covers it. With tileSize 16, camera y 0, row 5 and offset 2
                        // the base line is 112, past an object depth of 100.
                        if (((startY + rowOffset) * TileGrid.tileSize - getCameraY()) > drawQueueDepth[drawQueueIndex]) {
                            queueTileItem(tilePos, layer, startY, rowOffset);
                        }
                    }
                }

                tilePos++;
                startX++;
            }

            tilePos += mapWidth - w;
            startX -= w;
            startY++;
        }


    }

    private static void queueTileItem(int tilePosition, int layer, int startY, int rowOffset) {
        // Depth is the tile's base line relative to the camera, cast to short, using sorted
        // insertion.
        addToDrawQueue(tilePosition, (byte)layer,
          (short)(startY * TileGrid.tileSize - getCameraY() + rowOffset * TileGrid.tileSize), -1, (byte)2);
    }

    private static void initObjects() {
        // Slot 0, the player, is left alone.
        for (int i = 1; i < 48; i++) {
            objects[i].reset();
        }
    }

    private static void setObjectArray(GameEntity[] obs) {
        // A caller's array must hold at least 48 non-null entries, since slots 0 to 47 are used
        // without checks.
        if (obs == null) {
            objects = new GameEntity[48];
            for (int i = 0; i < 48; i++) {
                objects[i] = new GameEntity();
            }
        }
        else {
            objects = obs;
        }
        player = objects[0];
        initObjects();
    }

    /**
     * The player updates first, then slots 1 to 47. The scene script runs after all updates and
     * before any onAfterUpdate; each object then takes its place in the draw queue.
     */
    private static void updateObjects() {
        if (objects[0].active) {
            objects[0].update();
        }
        int i = 1;
        while (i < 48) {
            if (objects[i].active) {
                objects[i].update();
            }

            i++;
        }

        // Scripts run in both the letterboxed (1) and plain (2) scene modes.
        if (sceneMode == 2 || sceneMode == 1) {
            runSceneScript();
        }

        for (i = 0; i < 48; ++i) {
            if (objects[i].active) {
                objects[i].updateVisibility();
                objects[i].onAfterUpdate();
            }
        }

    }

    public static void refreshObjects() {
        for (int i = 0; i < 48; i++) {
            if (objects[i].active && objects[i].sprite != null) {
                objects[i].advanceAnimation();
            }
        }
    }

    private static void spawnInRange(int column, int startY, int endY, int tileX) {
        int j;

        // Entries are expected in ascending Y: this skips those above startY, then spawns free
        // entries with startY <= Y < endY and marks each spawned one 1. When no slot is free the
        // entry stays 0 and is tried again later.
        for (j = 0; j < objectData[column].length && objectData[column][j] < startY; j += 3) {
        }

        while (j < objectData[column].length && objectData[column][j] < endY) {
            if (objectData[column][j + 2] == 0) {
                if (insertObject(objectData[column][j + 1], tileX, objectData[column][j], column, j, true) != null ) {
                    objectData[column][j + 2] = 1;
                }
            }
            j += 3;
        }
    }

    private static void spawnOnColumn(int column, int startY, int endY, int tileX) {
        // Interior columns spawn only entries lying exactly on the window's top or bottom row, the
        // rows that can newly enter while the camera moves vertically.
        for (int i = 0; i < objectData[column].length && objectData[column][i] <= endY; i += 3) {
            if ( (objectData[column][i] == startY || objectData[column][i] == endY) && objectData[column][i + 2] == 0) {
                if (insertObject(objectData[column][i + 1], tileX, objectData[column][i], column, i, true) != null ) {
                    objectData[column][i + 2] = 1;
                }
            }
        }
    }

    private static void loadVisibleObjects(boolean force) {
        // The window reaches one cell past the view on each side. Camera (37, 50) with tileSize
        // 16, 15 columns and 20 rows gives minX 1, maxX 18, minY 2 and maxY 24 before maxY is
        // clamped to the map.
        int minX = getCameraX() / TileGrid.tileSize;
        int minY = getCameraY() / TileGrid.tileSize;
        int maxX = minX + TileGrid.columns + 1;
        int maxY = minY + (TileGrid.rows + 1);
        if (minX != 0) {
            minX--;
        }
        if (minY != 0) {
            minY--;
        }
        if (maxY >= mapHeight) {
            maxY = mapHeight - 1;
        }
        // Per-frame mode: edge columns may bring in a whole newly entered column, interior ones
        // only newly entered rows; the loop stops at the first column past maxX.
        if (!force) {
            for (int i = 0; i < objectInfo.length; i += 2) {
                int column = i >> 1;
                if (objectInfo[i] == minX || objectInfo[i] == maxX) {
                    spawnInRange(column, minY, maxY, objectInfo[i]);
                }
                if (objectInfo[i] > minX && objectInfo[i] < maxX) {
                    spawnOnColumn(column, minY, maxY, objectInfo[i]);
                }
                if (objectInfo[i] > maxX) {
                    return;
                }
            }
        }
        else {
            // Forced mode spawns every free entry in the window.
            for (int j = 0; j < objectInfo.length; j += 2) {
                int column = j >> 1;
                if (objectInfo[j] >= minX && objectInfo[j] <= maxX) {
                    spawnInRange(column, minY, maxY, objectInfo[j]);
                }
                else if (objectInfo[j] > maxX) {
                    return;
                }
            }
        }
    }

    private static void loadEdgeObjects() {
        // Spawns each free entry inside the map, which runs its onSpawn, then releases slots 1 to
        // 47 so releaseObject writes each spawn state back from the object's flags; objects with
        // flag 2 stay active, and entries that found no free slot stay at 0.
        int maxX = mapWidth - 1;

        int maxY = mapHeight - 1;
        for (int i = 0; i < objectInfo.length; i += 2) {
            int column = i >> 1;
            if (objectInfo[i] >= 0 && objectInfo[i] <= maxX) {
                spawnInRange(column, 0, maxY, objectInfo[i]);
            }
            else if (objectInfo[i] > maxX) {
                return;
            }
        }
        for (int i = 1; i < 48; i++) {
            if (objects[i].active) {
                releaseObject(objects[i]);
            }
        }
    }

    /**
     * Places a map or script object in the first free slot from 1, and returns null when all 47
     * are taken. Bytes per spawnTable entry: 0 moveTracker mode, 1 savedState mode, 2 animation, 3
     * action, 4 direction, 5 state flags, 6 sub-cell offset (x in the high nibble, y in the low
     * nibble, in halfTile units), 7 enemyType. 0xff in bytes 0, 1 or 2 means none.
     */
    private static GameEntity insertObject(int id, int tileX, int tileY, int column, int entryOffset, boolean fromMap) {
        // type selects an 8-byte spawnTable row and must be below the spawn count read from the
        // map.
        int type = id & 255;
        for (int slot = 1; slot < 48; slot++) {
            if (!objects[slot].active) {
                int base = type * 8;
                objects[slot].slotIndex = (short)slot;
                objects[slot].active = true;
                int aniIndex = spawnTable[base + 2] & 255;
                // Animation 255 means none and is not remapped; other indices are replaced through
                // objectIdMap pairs when present.
                if (objectIdMap != null && aniIndex != 0xff) {
                    for (int i = 0; i < objectIdMap.length; i += 2) {
                        if (objectIdMap[i] == aniIndex) {
                            aniIndex = objectIdMap[i + 1];
                            break;
                        }
                    }
                }
                objects[slot].spriteIndex = aniIndex;

                if (objects[slot].spriteIndex != 0xff) {
                    objects[slot].sprite = animations[objects[slot].spriteIndex];
                    objects[slot].useScreenBounds = true;
                }
                else if (objects[slot].spriteIndex < -1) {
                    objects[slot].useScreenBounds = true;
                }

                objects[slot].actionId = spawnTable[base + 3] & 255;
                // Directional objects have three actions per action id, so the id is multiplied by
                // 3.
                objects[slot].setAction(objects[slot]
                                            .actionId * (objects[slot].hasDirectionalActions() ? 3 : 1),
                                        true);
                objects[slot].stateFlags = spawnTable[base + 5];

                objects[slot].setDirection(spawnTable[base + 4]);
                objects[slot].aiState = 0;
                objects[slot].enemyType = spawnTable[base + 7];
                if (fromMap) {
                    // Map objects sit at their cell plus half-tile steps from byte 6. With cell
                    // (3, 4), byte 0x21, tileSize 16 and halfTile 8, pixel x is (48 + 16) << 8 and
                    // pixel y (64 + 8) << 8.
                    objects[slot].pixelX = tileX * TileGrid.tileSize + (spawnTable[base + 6] >> 4) * TileGrid.halfTile << 8;
                    objects[slot].pixelY = tileY * TileGrid.tileSize + (spawnTable[base + 6] & 15) * TileGrid.halfTile << 8;
                    // spawnColumn and spawnEntry keep the column and entry offset so releaseObject
                    // can write the spawn state back. -1 marks an object that did not come from
                    // the map.
                    objects[slot].spawnColumn = (byte)column;
                    objects[slot].spawnEntry = (byte)entryOffset;
                    objects[slot].spawnType = (byte)type;
                } else {
                    // Objects not from the map take tileX and tileY as pixel coordinates; opcode
                    // 25 passes cell times tileSize.
                    objects[slot].pixelX = tileX << 8;
                    objects[slot].pixelY = tileY << 8;
                    objects[slot].spawnColumn = -1;
                    objects[slot].spawnEntry = -1;
                    objects[slot].spawnType = -1;
                }

                objects[slot].posX = objects[slot].pixelX >> 8;
                objects[slot].posY = objects[slot].pixelY >> 8;
                // A mode byte of 0xff leaves moveTracker or savedState unstarted.
                int mode = spawnTable[base + 0] & 255;
                if (mode != 0xff) {
                    objects[slot].moveTracker.start((byte)mode);
                }

                mode = spawnTable[base + 1] & 255;
                if (mode != 0xff) {
                    objects[slot].savedState.start((byte)mode);
                }

                // onSpawn runs last, after position, action and trackers are set.
                objects[slot].onSpawn();
                return objects[slot];
            }
        }
        System.out.println("can't insert a object into the list:" + type);
        return null;
    }

    public static GameEntity spawnObject( int runMode, int moveMode, int spriteIndex, int actionId, int direction, int stateFlags, int enemyType, int x, int y )
    {
        // Same slot search and setup as insertObject, from explicit arguments: -1 means no
        // animation, run mode or move mode, x and y are pixels, and no spawn entry is tied to the
        // object. Returns null without a message when slots 1 to 47 are full.
        for ( int i = 1;  i < 48; i++ )
        {
            if ( objects[ i ].active == false )
            {
                objects[i].slotIndex = (short)i;
                objects[i].active = true;
                int aniIndex = spriteIndex;
                if ( objectIdMap != null &&
                        aniIndex != -1 )
                {
                    for ( int k = 0; k < objectIdMap.length; k+=2 )
                    {
                        if ( objectIdMap[k] == aniIndex )
                        {
                            aniIndex = objectIdMap[ k + 1 ];
                            break;
                        }
                    }
                }
                objects[i].spriteIndex = aniIndex;

                if ( objects[ i ].spriteIndex >= 0 )
                {
                    objects[ i ].sprite = animations[ objects[ i ].spriteIndex ];
                    objects[ i ].useScreenBounds = true;
                }
                else
                {
                    if ( objects[ i ].spriteIndex < -1 )
                    {
                        objects[ i ].useScreenBounds = true;
                    }
                }

                objects[ i ].actionId = actionId;
                objects[ i ].setAction( objects[ i ].actionId * ( objects[ i ].hasDirectionalActions() ? 3 : 1 ) ,true );
                objects[ i ].stateFlags = ( short )stateFlags;
                objects[ i ].setDirection( (byte)direction );
                objects[ i ].aiState = 0;
                objects[ i ].enemyType = (byte)enemyType;
                objects[i].pixelX = x << 8;
                objects[i].pixelY = y << 8;
                objects[i].spawnColumn = -1;
                objects[i].spawnEntry = -1;
                objects[i].spawnType = -1;

                objects[ i ].posX = objects[ i ].pixelX >> 8;
                objects[ i ].posY = objects[ i ].pixelY >> 8;
                if( runMode != -1 )
                {
                    objects[i].moveTracker.start( (byte)runMode);
                }

                if( moveMode != -1 )
                {
                    objects[i].savedState.start( (byte)moveMode);
                }

                objects[i].onSpawn();
                return objects[i];
            }


        }

        return  null;
    }

    /**
     * Objects with state flag 2 are never released here. A map object's spawn state is set back to
     * -1 (flag 0x40 without 0x01), 60 (flag 0x40 with 0x01) or 0. In the last two cases the type
     * byte is overwritten with object.spawnType, so the object respawns as that type.
     */
    public static void releaseObject( GameEntity object )
    {

        if ( ( object.stateFlags & 2 ) != 0 )
        {
            return;
        }

        if ( object.spawnColumn != -1 )
        {
            if ( ( ( object.stateFlags & 0x40 ) != 0 )  && ( ( object.stateFlags & 0x01 ) == 0 ) )
            {
                // spawnColumn and spawnEntry are bytes read back unsigned, so column indices and
                // entry offsets up to 255 still address the right entry.
                objectData[object.spawnColumn & 0xff][(object.spawnEntry & 0xff) + 2] = -1;
                object.reset();
                return;
            }

            if ( (object.stateFlags & 0x40 ) != 0 )
            {
                objectData[object.spawnColumn & 0xff][(object.spawnEntry & 0xff) + 2] = 60;
            }
            else
            {
                objectData[object.spawnColumn & 0xff][(object.spawnEntry & 0xff) + 2] = 0;
            }

            objectData[object.spawnColumn & 0xff][(object.spawnEntry & 0xff) + 1] = object.spawnType;
        }

        object.reset();
    }

    private static void decayObjectTimers() {
        // Runs only while BaseCanvas.gameState is 1. A state of 60 reaches 1 after 59 updates and
        // is set to 0 on that update, so the entry can spawn again; states 1, 0 and -1 are left as
        // they are.
        if (BaseCanvas.gameState != 1) {
            return;
        }
        for (int i = 0; i < objectData.length; i++) {
            for (int j = 0; j < objectData[i].length; j += 3) {
                if (objectData[i][j + 2] > 1) {
                    objectData[i][j + 2]--;
                    if (objectData[i][j + 2] == 1) {
                        objectData[i][j + 2] = 0;
                    }
                }
            }
        }
    }

    private static void loadAnimations(String[] aniFiles) {
        try {
            // One entry per file id; a missing file leaves null, and an exception stops loading
            // with the remaining entries null.
            animations = new AnimationData[aniFiles.length];
            for (int i = 0; i < aniFiles.length; i++) {
                byte[] bytes;
                if ((bytes = ImageLoader.loadBytes(aniFiles[i], TileGrid.keepFiles)) != null) {
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
                    AnimationData anim = new AnimationData();
                    anim.load(dataInputStream);
                    animations[i] = anim;
                }
                else {
                    System.out.println("miss ani file " + aniFiles[i]);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateAnimations() {
        for (int i = 0; i < animations.length; i++) {
            if (animations[i] != null) {
                animations[i].resolveImages();
            }
        }
    }

    public static void startSceneScript(int scriptId, boolean letterbox) {
        // Resets the script cursor and loop counter, drops the controlled object, restarts the
        // letterbox from 0 and puts the player in action 0.
        scriptIndex = scriptId;
        scriptRunning = true;
        scriptOffset = 0;
        loopCount = 0;
        controlObject = null;
        sceneMode = (byte)(letterbox ? 1 : 2);
        letterboxStep = 0;
        player.setAction(0, true);
        setSceneIdle(false);
    }

    private static void runSceneScript() {
        // Runs opcodes until one clears scriptRunning. A waiting opcode steps scriptOffset back
        // onto itself, so the same opcode is tried again on the next update.
        scriptRunning = true;
        do {
            // Returns without running anything once the offset has moved past the script's last
            // byte.
            if (scriptOffset > sceneScripts[scriptIndex].length) {
                System.out.println("runSceneScript m_nCurrentScriptOffset is bigger than support ArrayIndexOutOfBoundsException");
                return;
            }
            switch (sceneScripts[scriptIndex][scriptOffset++]) {
                // 20 ends the script: mode 0, camera back on the player, scene idle.
                case 20:
                    scriptRunning = false;
                    scriptIndex = -1;
                    sceneMode = 0;
                    setCameraTarget(player, 0, 0);
                    setSceneIdle(true);
                    break;
                // 1 waits for the dialog to finish; once dialogDone is set, execution carries on
                // within the same update.
                case 1:
                    if (!dialogDone) {
                        scriptOffset--;
                    }
                    else {
                        break;
                    }
                    scriptRunning = false;
                    break;
                // 0 takes speaker, topic and side bytes and opens a dialog.
                case 0: {
                    System.out.println("SCRIPT_TOPIC_START");
                    byte speakerID = sceneScripts[scriptIndex][scriptOffset++];
                    byte topicID = sceneScripts[scriptIndex][scriptOffset++];
                    byte side = sceneScripts[scriptIndex][scriptOffset++];
                    startDialog(speakerID, topicID, side);
                    break;
                }
                // 5 snaps the camera to the center of cell (x, y).
                case 5: {
                    int x = sceneScripts[scriptIndex][scriptOffset++] * TileGrid.tileSize + TileGrid.halfTile;
                    int y = sceneScripts[scriptIndex][scriptOffset++] * TileGrid.tileSize + TileGrid.halfTile;
                    snapCamera = true;
                    setCameraTarget(null, x, y);
                    break;
                }
                // 6 snaps the camera onto the active object whose spriteIndex matches the operand;
                // nothing changes if none does.
                case 6: {
                    GameEntity object = findObjectById(sceneScripts[scriptIndex][scriptOffset++]);
                    if (object != null) {
                        snapCamera = true;
                        setCameraTarget(object, 0, 0);
                    }
                    break;
                }
                // 2 pans smoothly to a cell center and yields; opcode 4 can then wait for the pan
                // to end.
                case 2:
                    setCameraTarget(null, sceneScripts[scriptIndex][scriptOffset++] * TileGrid.tileSize + TileGrid.halfTile,
                                    sceneScripts[scriptIndex][scriptOffset++] * TileGrid.tileSize + TileGrid.halfTile);
                    scriptRunning = false;
                    break;
                // 3 starts following a matching object and yields.
                case 3: {
                    GameEntity object = findObjectById(sceneScripts[scriptIndex][scriptOffset++]);
                    if (object != null) {
                        setCameraTarget(object, 0, 0);
                    }
                    scriptRunning = false;
                    break;
                }
                // 8 sets the loop counter.
                case 8:
                    loopCount = sceneScripts[scriptIndex][scriptOffset++];
                    break;
                // 9 decrements the counter and, while it stays positive, adds the signed operand
                // to the offset of the operand byte itself, so an operand of -6 at offset 10
                // resumes at 4; otherwise it steps past the operand.
                case 9: {
                    System.out.println("SCRIPT_LOOP");
                    loopCount--;
                    byte jump = sceneScripts[scriptIndex][scriptOffset];
                    if (loopCount > 0) {
                        scriptOffset += jump;
                    }
                    else {
                        scriptOffset++;
                    }

                    break;
                }
                // 14 waits for the controlled object's animation to finish.
                case 14:
                    if (controlObject != null && !controlObject.animFinished) {
                        scriptOffset--;
                        scriptRunning = false;
                    }
                    break;
                // 23 sets the controlled object's maxStep.
                case 23: {
                    byte endPosition = sceneScripts[scriptIndex][scriptOffset++];
                    if (controlObject != null) {
                        controlObject.maxStep = endPosition;
                    }
                    break;
                }
                // 16 waits for the controlled object's parent animation, then releases the parent;
                // it yields either way while a parent exists.
                case 16:
                    if (controlObject != null && controlObject.parent != null) {
                        if (!controlObject.parent.animFinished) {
                            scriptOffset--;
                            scriptRunning = false;
                        }
                        else {
                            releaseObject(controlObject.parent);
                            controlObject.parent = null;
                            scriptRunning = false;
                        }
                    }
                    break;
                // 17 sets the controlled object's direction.
                case 17: {
                    byte direction = sceneScripts[scriptIndex][scriptOffset++];
                    if (controlObject != null) {
                        controlObject.setDirection(direction);
                    }
                    break;
                }
                // 18 turns screen bounds on for value 1 and off for any other value.
                case 18: {
                    byte value = sceneScripts[scriptIndex][scriptOffset++];
                    if (controlObject != null) {
                        controlObject.useScreenBounds = (value == 1);
                    }
                    break;
                }
                // 19 yields for one update.
                case 19:
                    scriptRunning = false;
                    break;
                // 15 reads a template id and, with a controlled object, spawns that template at
                // its position, marks the new object FLAG_NO_OCCLUSION and makes it the parent;
                // the operand is consumed even without a controlled object.
                case 15: {
                    System.out.println("SCRIPT_CONTRL_OBJ_START_EXPRESSION ContrlObject is null? " + (controlObject == null));
                    byte templateId = sceneScripts[scriptIndex][scriptOffset++];
                    int currentEffectId = templateId * 8;
                    int effectRunType = objectTemplates[currentEffectId + 0];
                    int effectMoveTracker = objectTemplates[currentEffectId + 1];
                    int aniIndex = objectTemplates[currentEffectId + 2];
                    int currentActionIndex = objectTemplates[currentEffectId + 3];
                    int directionIndex = objectTemplates[currentEffectId + 4];
                    int currentStateFlags = objectTemplates[currentEffectId + 5];
                    int spawnTimer = objectTemplates[currentEffectId + 7];
                    if (controlObject == null) {
                        break;
                    }
                    GameEntity object = spawnObject(effectRunType, effectMoveTracker, aniIndex, currentActionIndex, directionIndex,
                                                    currentStateFlags,
                                                    spawnTimer, controlObject.posX, controlObject.posY);
                    if (object != null) {
                        object.stateFlags |= GameEntity.FLAG_NO_OCCLUSION;
                        controlObject.parent = object;
                    }
                    break;
                }
                // Waits until the controlled object sets FLAG_ARRIVED, then clears FLAG_HOMING. Opcode
                // 11 clears FLAG_ARRIVED and sets FLAG_HOMING.
                case 12:
                    if (controlObject != null) {
                        if ((controlObject.stateFlags & GameEntity.FLAG_ARRIVED) == 0) {
                            scriptOffset--;
                            scriptRunning = false;
                        }
                        else {
                            controlObject.stateFlags &= ~GameEntity.FLAG_HOMING;
                        }
                    }
                    break;
                // 4 waits until the camera has reached its target.
                case 4:
                    if (isCameraMoving()) {
                        scriptOffset--;
                        scriptRunning = false;
                    }
                    break;
                // 22 reads a script id and a letterbox flag and restarts at offset 0 of that
                // script within this same loop.
                case 22: {
                    byte nextScript = sceneScripts[scriptIndex][scriptOffset++];
                    boolean letterbox = sceneScripts[scriptIndex][scriptOffset++] == 1;
                    startSceneScript(nextScript, letterbox);
                    break;
                }
                // 24 advances BaseCanvas.currentScene.
                case 24:
                    BaseCanvas.currentScene++;
                    System.out.println("CurrentScene = " + BaseCanvas.currentScene);
                    break;
                // 25 inserts a spawn type at cell (x, y) as a non-map object, so releasing it
                // writes nothing back.
                case 25: {
                    byte objectType = sceneScripts[scriptIndex][scriptOffset++];
                    byte tileX = sceneScripts[scriptIndex][scriptOffset++];
                    byte tileY = sceneScripts[scriptIndex][scriptOffset++];
                    insertObject(objectType, tileX * TileGrid.tileSize, tileY * TileGrid.tileSize, -1, -1, false);
                    break;
                }
                // 10 selects the controlled object by spriteIndex; no match keeps the previous
                // one.
                case 10: {
                    GameEntity found = findObjectById(sceneScripts[scriptIndex][scriptOffset++]);
                    if (found != null) {
                        controlObject = found;
                    }
                    break;
                }
                // 11 sets the target to the cell's left edge and vertical middle and starts
                // homing.
                case 11: {
                    byte tileX = sceneScripts[scriptIndex][scriptOffset++];
                    byte tileY = sceneScripts[scriptIndex][scriptOffset++];
                    if (controlObject != null) {
                        controlObject.targetX = tileX * TileGrid.tileSize;
                        controlObject.targetY = tileY * TileGrid.tileSize + (TileGrid.tileSize >> 1);
                        controlObject.stateFlags &= ~GameEntity.FLAG_ARRIVED;
                        controlObject.stateFlags |= GameEntity.FLAG_HOMING;
                    }
                    break;
                }
                // 13 sets an action, tripled for directional objects.
                case 13: {
                    byte actionId = sceneScripts[scriptIndex][scriptOffset++];
                    if (controlObject != null) {
                        controlObject.setAction((actionId & 255) * (controlObject.hasDirectionalActions() ? 3 : 1), true);
                    }
                    break;
                }
                // 21 passes its operand to RandomUtil.setState.
                case 21:
                    RandomUtil.setState(sceneScripts[scriptIndex][scriptOffset++]);
                    break;
                // 7 shakes for 10 updates; with the flag true, updateShake moves shakeY.
                case 7:
                    startShake(10, true);
                    break;
                // An unknown opcode is retried every update without advancing.
                default:
                    System.out.println("Scene Script: it's gone wrong! ");
                    scriptOffset--;
                    scriptRunning = false;
            }
        }
        while (scriptRunning);
    }

    public static GameEntity findObjectById(byte id) {
        // Returns the lowest active slot whose spriteIndex equals id, the player included.
        for (int i = 0; i < 48; i++) {
            if ( !objects[i].active || objects[i].spriteIndex != id) {
                continue;
            }
            return objects[i];
        }
        return null;
    }

    /**
     * True while a map is loading.
     */
    public static boolean isBusy() {
        return loading;
    }

    public static boolean isSceneIdle() {
        return sceneIdle;
    }

    private static void setSceneIdle(boolean idle) {
        sceneIdle = idle;
    }

    private static void startDialog(byte speakerID, byte topicID, byte side) {
        // Wraps the topic to the screen width less one margin on each side and starts the opening
        // state.
        dialogSpeaker = speakerID;
        dialogSide = side;
        dialogWrapped = RandomUtil.wrapText(dialogLines[topicID], null, TileGrid.screenWidth - (RandomUtil.textMargin << 1));
        dialogLine = 0;
        dialogTimer = 0;
        dialogState = 1;
        dialogDone = false;
    }

    // 对话状态: 1 打开, 2 逐字显示, 3 等待按键, 4 关闭
    private static void updateDialog() {
        // State 1 lasts four updates. In state 2 the reveal length is one screen width, or two
        // when a second line exists, and confirm jumps to the end: with screenWidth 240 and
        // dialogSpeed 6 two lines take 80 updates. In state 3 confirm moves on two lines or
        // closes, and state 4 lasts four updates before dialogDone is set.
        dialogTimer++;
        if (dialogState == 1) {
            if (dialogTimer > 3) {
                dialogState = 2;
                dialogTimer = 0;
            }
        }
        else if (dialogState == 2) {
            int width = TileGrid.screenWidth;
            if (dialogLine + 1 < dialogWrapped.length) {
                width *= 2;
            }
            if (BaseCanvas.isConfirmPressed()) {
                dialogTimer = width;
            }
            if (dialogTimer * dialogSpeed >= width) {
                dialogState = 3;
                dialogTimer = 0;
            }
        }
        else if (dialogState == 3) {
            if (BaseCanvas.isConfirmPressed()) {
                dialogLine += 2;
                dialogState = (dialogLine < dialogWrapped.length) ? (byte)2 : (byte)4;
                dialogTimer = 0;
            }
        }
        else if (dialogState == 4 && dialogTimer > 3) {
            dialogDone = true;
            dialogState = 0;
        }
    }

    private static void drawDialog(Graphics gfx) {
        gfx.setColor(0);
        gfx.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
        // The box fits two lines plus 10 pixels at the screen bottom; the name plate sits just
        // above its top edge.
        int boxHeight = (RandomUtil.fontHeight + RandomUtil.lineGap) * 2 + 10;
        int boxY = TileGrid.screenHeight - boxHeight;
        int textX = RandomUtil.textMargin;
        int textY = TileGrid.screenHeight - boxHeight + 7;
        int nameY = boxY - RandomUtil.lineGap + 6;
        if (dialogState == 1) {
            // Opening grows the box in thirds: update runs before paint, so paints see timer 1, 2
            // and 3 and draw one, two and three thirds. Closing draws two thirds, one third, then
            // nothing. Side 0 anchors at the left, other sides at the right edge.
            int width = TileGrid.screenWidth / 3 * dialogTimer;
            int height = boxHeight / 3 * dialogTimer;
            if (dialogSide == 0) {
                renderer.drawFrame(gfx, 0, boxY, width, height);
            }
            else {
                renderer.drawFrame(gfx, TileGrid.screenWidth - width, boxY, width, height);
            }
            return;
        }
        if (dialogState == 4) {
            int width = TileGrid.screenWidth / 3 * (3 - dialogTimer);
            int height = boxHeight / 3 * (3 - dialogTimer);
            if (dialogSide == 0) {
                renderer.drawFrame(gfx, 0, boxY, width, height);
            }
            else {
                renderer.drawFrame(gfx, TileGrid.screenWidth - width, boxY, width, height);
            }
            return;
        }
        if (dialogState == 2 || dialogState == 3) {
            renderer.drawFrame(gfx, 0, boxY, TileGrid.screenWidth, boxHeight);
            // The name plate is skipped for speaker -1; speaker 0 shows the player's name.
            if (dialogSpeaker != -1) {
                int nameX;
                String name;
                if (dialogSide == 0) {
                    name = speakerNames[dialogSpeaker];
                    if (dialogSpeaker == 0) {
                        name = BaseCanvas.playerName;
                    }
                    nameX = 5;
                }
                else {
                    name = speakerNames[dialogSpeaker];
                    if (dialogSpeaker == 0) {
                        name = BaseCanvas.playerName;
                    }
                    nameX = TileGrid.screenWidth - 5 - RandomUtil.font.stringWidth(name);
                }
                RandomUtil.drawOutlinedText(gfx, name, nameX, nameY, 20, 5263440, 16777215, 1);
            }
            gfx.setColor(0);
            if (dialogState == 2) {
                // Text is revealed by clipping: the first line's clip widens by dialogSpeed each
                // update, and once it passes screenWidth the second line's clip widens by the
                // excess.
                gfx.setClip(0, textY, dialogTimer * dialogSpeed, RandomUtil.fontHeight + RandomUtil.lineGap);
                renderer.drawTextAt(gfx, dialogWrapped[dialogLine], textX, textY, 20);
                if (dialogTimer * dialogSpeed > TileGrid.screenWidth && dialogLine + 1 < dialogWrapped.length) {
                    gfx.setClip(0, textY + (RandomUtil.fontHeight + RandomUtil.lineGap), dialogTimer * dialogSpeed - TileGrid.screenWidth,
                                RandomUtil.fontHeight + RandomUtil.lineGap);
                    renderer.drawTextAt(gfx, dialogWrapped[dialogLine + 1], textX, textY + (RandomUtil.fontHeight + RandomUtil.lineGap), 20);
                }
            }
            else {
                // While waiting for confirm, both lines are drawn in full together with the
                // renderer's icon.
                gfx.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                renderer.drawTextAt(gfx, dialogWrapped[dialogLine], textX, textY, 20);
                if (dialogLine + 1 < dialogWrapped.length) {
                    renderer.drawTextAt(gfx, dialogWrapped[dialogLine + 1], textX, textY + (RandomUtil.fontHeight + RandomUtil.lineGap), 20);
                }
                renderer.drawLoadingIcon(gfx);
            }
        }
    }

    public static void setObjectTemplates(byte[] templates) {
        objectTemplates = templates;
    }

    public static void setSpeakerNames(String[] names) {
        speakerNames = names;
    }

    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;

    /**
     * RC4 key schedule. The state bytes are signed, but masking the sum with 0xFF yields the same
     * index as unsigned arithmetic.
     */
    private void initRc4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte)i;
        }

        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = ((j + rc4State[i] + key[i % key.length]) & 0xFF);
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }

        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Walks the bytes from last to first, multiplying by 147 and XORing each signed byte. For the
     * one-byte string A (65): 147 * 147 = 21609, and 21609 XOR 65 = 21544. Bytes come from the
     * platform default encoding.
     */
    private static final int hashString(String str) {
        int constant = 147;
        byte strBytes[] = str.getBytes();
        try {
            int i = strBytes.length;
            while (i > 0) {
                i--;
                constant *= 147;
                constant ^= strBytes[i];
            }
        }
        catch (Exception e) {

        }

        return constant;
    }

    public static long currentTimeMillis() {
        // Returns 0 until run has finished the start-up frames and raised startedFlag.
        return startedFlag >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static InputStream openResource(Class clr, String path) {
        // Null until startedFlag is raised. Without a class the path is resolved through
        // String.class, with a leading slash added when missing.
        if (startedFlag >= 1) {
            return clr != null ? clr.getResourceAsStream(path) :
                    ("".getClass())
                    .getResourceAsStream(path.startsWith("/") ? path :
                                         new StringBuffer().append("/")
                                                       .append(path).toString());
        }
        else {
            return null;
        }
    }

    // 解密
    private String decodeString(String str) {
        // Each char becomes (c - 1) XOR its index: b at index 0 gives a, and c at index 1 gives 98
        // XOR 1 = 99, which is c again.
        char[] cArray = new char[str.length()];
        str.getChars(0, str.length(), cArray, 0);
        int cAdd = 0;
        for (int i = 0; i < cArray.length; i++) {
            cArray[i] = (char)((cArray[i] - 1) ^ cAdd++);
        }
        return new String(cArray);
    }

    // RC4 加密算法
    private void rc4Crypt(byte[] src, int off, byte[] out, int off2, int len) {
        // Continues the keystream from the saved i and j, so consecutive calls act as one stream.
        int i = rc4I;
        int j = rc4J;

        for (int n = 0; n < len; n++) {
            i = (i + 1) & 255;
            j = (j + rc4State[i]) & 255;

            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;

            int offset = (rc4State[i] + rc4State[j]) & 255;

            out[off2 + n] = (byte) (src[off + n] ^ rc4State[offset]);
        }

        rc4I = i;
        rc4J = j;
    }

    /**
     * SHA-1 state: five chaining words, the processed bit count, bytes waiting in sha1Buffer and
     * the 80-word schedule.
     */
    private int sha1A;
    private int sha1B;
    private int sha1C;
    private int sha1D;
    private int sha1E;
    private long sha1Count;
    private int sha1Fill;
    private byte[] sha1Buffer;
    private int[] sha1Words;

    private final void initSha1() {
        // SHA-1 initial values; the buffers are allocated again on each init because sha1Finish
        // drops them.
        sha1A = 0x67452301;
        sha1B = 0xEFCDAB89;
        sha1C = 0x98BADCFE;
        sha1D = 0x10325476;
        sha1E = 0;
        sha1Count = 0;
        sha1Fill = 0;

        sha1E = 0xC3D2E1F0;

        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    private static void writeInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    private void sha1Block(byte[] in, int off) {
        // Expands 16 big-endian words to 80 by XOR and a one-bit left rotate, runs four rounds of
        // 20 steps with the SHA-1 functions and constants, and adds the result into the chaining
        // words.
        int[] W = sha1Words;

        int have = 0;

        while (have < 16) {
            W[have] = (in[off] << 24) | ((in[off + 1] & 0xFF) << 16) | ((in[off + 2] & 0xFF) << 8) | (in[off + 3] & 0xFF);
            off += 4;
            have++;
        }

        while (have < 80) {
            int temp = W[have - 3] ^ W[have - 8] ^ W[have - 14] ^ W[have - 16];
            W[have] = (temp << 1) | (temp >>> 31);
            have++;
        }

        int A = sha1A;
        int B = sha1B;
        int C = sha1C;
        int D = sha1D;
        int E = sha1E;

        int step = 0;
        while (step < 20) {
            int temp = ((A << 5) | (A >>> 27)) + ((B & C) | ((~B) & D)) + E + W[step] + 0x5A827999;
            E = D;
            D = C;
            C = ((B << 30) | (B >>> 2));
            B = A;
            A = temp;
            step++;
        }

        while (step < 40) {
            int temp = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + W[step] + 0x6ED9EBA1;
            E = D;
            D = C;
            C = ((B << 30) | (B >>> 2));
            B = A;
            A = temp;
            step++;
        }

        while (step < 60) {
            int temp = ((A << 5) | (A >>> 27)) + ((B & C) | (B & D) | (C & D)) + E + W[step] + 0x8F1BBCDC;
            E = D;
            D = C;
            C = ((B << 30) | (B >>> 2));
            B = A;
            A = temp;
            step++;
        }

        while (step < 80) {
            int temp = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + W[step] + 0xCA62C1D6;
            E = D;
            D = C;
            C = ((B << 30) | (B >>> 2));
            B = A;
            A = temp;
            step++;
        }

        sha1A += A;
        sha1B += B;
        sha1C += C;
        sha1D += D;
        sha1E += E;

        // Counts bits: each block adds 512.
        sha1Count += 512;
    }

    private final void sha1Finish(byte[] out, int off) {
        // Pads with 0x80, zeros and the 64-bit big-endian bit length; when fewer than 8 bytes
        // remain after the 0x80, an extra block is hashed first. The buffers are then dropped, so
        // a second call only writes the same digest again.
        byte[] buf = sha1Buffer;
        if (buf != null) {
            int valueShifted = sha1Fill;
            // The total is taken before any padding block is hashed, so it counts only message
            // bits.
            long sha1Count = this.sha1Count + (valueShifted << 3);
            buf[valueShifted++] = (byte) 0x80;
            if (valueShifted > 56) {
                while (valueShifted < 64) {
                    buf[valueShifted++] = 0;
                }
                sha1Block(buf, 0);
                valueShifted = 0;
            }
            while (valueShifted < 56) {
                buf[valueShifted++] = 0;
            }
            writeInt(buf, 56, (int) (sha1Count >> 32));
            writeInt(buf, 60, (int) sha1Count);
            sha1Block(buf, 0);
            sha1Buffer = null;
            sha1Words = null;
        }
        writeInt(out, off, sha1A);
        writeInt(out, off + 4, sha1B);
        writeInt(out, off + 8, sha1C);
        writeInt(out, off + 12, sha1D);
        writeInt(out, off + 16, sha1E);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] data, int off, int len) {
        // Tops up a partly filled buffer first: with 10 bytes waiting and 100 new, 54 complete a
        // block and the remaining 46 are buffered. Whole blocks are hashed straight from the
        // input.
        if (sha1Fill > 0) {
            int need = 64 - sha1Fill;
            if (len >= need) {
                System.arraycopy(data, off, sha1Buffer, sha1Fill, need);
                sha1Block(sha1Buffer, 0);
                sha1Fill = 0;
                off += need;
                len -= need;
            }
        }

        while (len >= 64) {
            sha1Block(data, off);
            off += 64;
            len -= 64;
        }

        System.arraycopy(data, off, sha1Buffer, sha1Fill, len);
        sha1Fill += len;
    }

    public static Displayable getCurrentDisplayable() {
        // Null until startedFlag is raised, and null when nothing is current.
        return Display.getDisplay(midlet).getCurrent() == null ? null :
                startedFlag < 1 ? null :
                Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Raised once by run after the start-up frames; it gates time, resources and the current
     * displayable.
     */
    private static int startedFlag = 0;

    private void incrementStarted() {
        startedFlag++;
    }

    private static int readInt(byte[] src, int off) {
        return ((src[off] & 0xFF) << 24) | ((src[off + 1] & 0xFF) << 16) | ((src[off + 2] & 0xFF) << 8) | (src[off + 3] & 0xFF);
    }

    private byte[] decryptData(byte[] key, byte[] data) {
        // Byte 0 must equal keyByte; bytes 1 to 7 plus the key are hashed with SHA-1 to key RC4.
        // The rest decrypts to a 4-byte length, a 4-byte marker that must be -1, the payload, and
        // a 20-byte SHA-1 of the 8 header bytes and everything decrypted before it. With 100 input
        // bytes the payload is decrypted bytes 8 to 71 and the digest 72 to 91.
        int dataLen = data.length;
        if (dataLen < 36 || data[0] != keyByte) {
            throw new IllegalArgumentException();
        }

        initSha1();
        sha1Update(data, 1, 7);
        sha1Update(key, 0, key.length);
        initRc4(sha1Digest());

        byte[] decrypted = new byte[dataLen - 8];
        rc4Crypt(data, 8, decrypted, 0, dataLen - 8);

        // Any digest byte that differs rejects the data.
        initSha1();
        sha1Update(data, 0, 8);
        sha1Update(decrypted, 0, dataLen - 28);

        byte[] digest = sha1Digest();

        for (int i = 0; i < 20; i++) {
            if (digest[i] != decrypted[(dataLen - 28) + i]) {
                throw new IllegalArgumentException();
            }
        }

        int length = readInt(decrypted, 0);
        int marker = readInt(decrypted, 4);

        // The output has the declared length and receives dataLen - 36 payload bytes, so the
        // declared length must be at least that.
        byte[] out = new byte[length];

        if (marker == -1) {
            System.arraycopy(decrypted, 8, out, 0, dataLen - 36);
        }
        else {
            throw new IllegalArgumentException();
        }

        return out;
    }

    private byte[] loadKeyedData() {
        try {
            // Builds a 16-byte key from the first 8 bytes of two decoded strings; any failure
            // returns null.
            byte[] encodedKey = new byte[16];
            System.arraycopy(decodeString("28224ge5").getBytes(), 0, encodedKey, 0, 8);
            System.arraycopy(decodeString("e5<a=2h1").getBytes(), 0, encodedKey, 8, 8);
            return decryptData(encodedKey, data);
        }
        catch (Exception e) {
        }

        return null;
    }

    private void loadSplash() {
        try {
            // The payload's first 80 bytes become the 20 infoStrings entries as big-endian ints
            // written in decimal, and the remainder is the image. A null payload or an image that
            // fails to load ends the MIDlet.
            data = loadKeyedData();
            int n = 0;
            for (int i = 0; i < infoStrings.length; i++) {
                infoStrings[i] = new StringBuffer().append("").append((data[n] & 0xFF) << 24 | (data[n + 1] & 0xFF) << 16 | (data[n + 2] & 0xFF) << 8 | data[n + 3] & 0xFF).toString();
                n += 4;
            }
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void drawOutlinedText(Graphics gfx, String str, int x, int y) {
        // Black copies one pixel up, left, right and down, then white on top, give a one-pixel
        // outline.
        gfx.setColor(0x000000);
        gfx.drawString(str, x, y - 1, 20);
        gfx.drawString(str, x - 1, y, 20);
        gfx.drawString(str, x + 1, y, 20);
        gfx.drawString(str, x, y + 1, 20);
        gfx.setColor(0xFFFFFF);
        gfx.drawString(str, x, y, 20);
    }

    /**
     * Requires the MIDlet to be a GameMidlet; it is restarted and then resumed.
     */
    public void startGame() throws Exception {
        ((GameMidlet)GameView.midlet).restartGame();
        ((GameMidlet)GameView.midlet).resumeGame();
    }

    private void tick() {
    }

    public GameView(MIDlet dlet) {
        // 64 ms frames for 2048 ms give 32 shown frames.
        frameDelay = 64;
        runDuration = 2048L;
        elapsedTime = 0L;
        midlet = dlet;

        loadSplash();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        do {
            // Only frames where the canvas is shown count. Each counted frame sleeps to fill
            // frameDelay and adds frameDelay whatever it took, so a 20 ms paint sleeps 44 ms.
            if (elapsedTime >= runDuration) {
                break;
            }
            else {
                if (this.isShown()) {
                    long startTimeInCycle = System.currentTimeMillis();
                    tick();
                    this.repaint();
                    this.serviceRepaints();
                    int cycleBoundary = (int)(System.currentTimeMillis() - startTimeInCycle);
                    if (cycleBoundary < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - cycleBoundary);
                        }
                        catch (Exception e) {
                        }
                        elapsedTime += (long)frameDelay;
                    }
                    else {
                        elapsedTime += (long)frameDelay;
                    }
                }
            }
        }
        while (true);

        // startedFlag is raised before startGame, so the gated helpers already work when the game
        // starts; exceptions from startGame are ignored.
        this.incrementStarted();
        try {
            startGame();
        } catch (Exception e) {
        }
    }

    public void start2() {
        // run executes on its own thread.
        new Thread(this).start();
    }

    public void paint(Graphics gfx) {
        if (startedFlag < 1) {
            if (this.splashFrames < 20) {
                // Decodes one infoStrings entry per paint over the first 20 paints, then draws the
                // image centered using anchor 3, HCENTER | VCENTER.
                infoStrings[this.splashFrames] = decodeString(infoStrings[this.splashFrames]);
                this.splashFrames++;
            }
            gfx.setColor(0);
            gfx.fillRect(0, 0, getWidth(), getHeight());
            gfx.setColor(0xFFFFFF);
            if (splashImage != null) {
                gfx.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    public static boolean checkKey0() {
        // True when the stored value differs from the hash of the decoded entry minus elapsedTime;
        // the result depends on paint having decoded that entry and on elapsedTime at the time of
        // the call.
        return ( guardValue15  != hashString(infoStrings[15]) - elapsedTime);
    }

    public static boolean checkKey1() {
        return ( guardValue6  != hashString(infoStrings[6]) - elapsedTime);
    }

    public static boolean checkKey2() {
        return ( guardValue3  != hashString(infoStrings[3]) - elapsedTime);
    }

    private static int guardValue0;
    private static long guardValue1;
    private static int guardValue2;
    private static long guardValue3;
    private static int guardValue4;
    private static long guardValue5;
    private static int guardValue6;
    private static long guardValue7;
    private static int guardValue8;
    private static long guardValue9;
    private static int guardValue10;
    private static long guardValue11;
    private static int guardValue12;
    private static long guardValue13;
    private static int guardValue14;
    private static long guardValue15;
    private static int guardValue16;
    private static long guardValue17;
    private static int guardValue18;
    private static long guardValue19;
    static {
        // Fixed values that checkKey0, checkKey1 and checkKey2 compare against entries 15, 6 and
        // 3.
        guardValue0 = 1987897692;
        guardValue1 = -2042527945L;
        guardValue2 = 553247056;
        guardValue3 = -1769963216L;
        guardValue4 = 1648383872;
        guardValue5 = 1168541732L;
        guardValue6 = 1969769640;
        guardValue7 = -1769963216L;
        guardValue8 = 264148479;
        guardValue9 = 266166424L;
        guardValue10 = 1650386548;
        guardValue11 = -1549139571L;
        guardValue12 = -1311120201;
        guardValue13 = -862818161L;
        guardValue14 = -278977838;
        guardValue15 = 264148479L;
        guardValue16 = -302282112;
        guardValue17 = -732758408L;
        guardValue18 = 1835419482;
        guardValue19 = 168780756L;
    }
}
