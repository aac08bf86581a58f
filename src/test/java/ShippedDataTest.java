/*
 * Plays one real new game in @BeforeClass, through the title, the menus and the opening scene. It
 * records the map, the sub-map, the script and the player position as the scene starts. Each test
 * then loads maps straight through loadMap or loadScene and checks what the shipped resources
 * give: animation count, map sizes and walls, per-map objects, and how the hero moves. All of this
 * state is static and shared across tests. Tests that change BaseCanvas.currentScene set it back
 * to 0.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map and .ani readers on the shipped resources, and loadScene's sub-map override. */
public class ShippedDataTest {
    /** Map, sub-map, running scene script and player position as a new game starts. */
    private static int[] started;

    /** Play.newGame's steps, noting the start while the opening scene runs. */
    @BeforeClass
    public static void play() throws Exception {
        Play.start();
        Play.until(() -> GameScreen.loadStep == 1, 200);
        Play.press(Play.SOFT_LEFT);
        Play.until(() -> GameScreen.currentState == 2, 200);
        Play.press(Play.FIRE);
        Play.until(() -> GameScreen.dialogPhase == 2, 20);
        Play.press(Play.FIRE);
        // The snapshot is taken on the first frame where state 8 runs a scene, before the scene
        // script can move the player.
        Play.until(() -> GameScreen.currentState == 8 && !GameView.isSceneIdle(), 200);
        // scriptIndex is private, so it is read by reflection through view().
        started = new int[] {GameView.mapId, GameView.subMapId, (Integer) view("scriptIndex"),
            GameView.player.posX, GameView.player.posY};
        // Waits, passing FIRE, until the scene is idle, so that every test begins in the world.
        Play.until(() -> GameView.isSceneIdle(), 300, Play.FIRE);
    }

    private static Object view(String name) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void load(int map, int sub, int x, int y) {
        // The start tile and direction are set before loadMap, which places the player there. Two
        // frames then run so objects and the player settle.
        GameView.startTileX = (byte) x;
        GameView.startTileY = (byte) y;
        GameView.startDirection = 0;
        GameView.loadMap((byte) map, (byte) sub);
        Play.frames(2);
    }

    /** Active objects drawn with animation ani. */
    private static int objectsWith(int ani) {
        int n = 0;
        // Counts slots 1 to 47; slot 0 is never counted.
        for (int i = 1; i < 48; i++) {
            if (GameView.objects[i].active && GameView.objects[i].spriteIndex == ani) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void everyAnimationFileLoads() {
        assertEquals(34, GameView.animations.length);
        for (int i = 0; i < 34; i++) {
            // The message is the animation's file name, so a failure names the file that did not
            // load.
            assertNotNull(GameData.animFiles[i], GameView.animations[i]);
        }
    }

    /** Holds key for 4 frames; the player must move 12 px (3 a frame) by dx, dy. */
    private static void walk(int key, int dx, int dy, boolean mirrored) {
        GameEntity p = GameView.player;
        // Four frames at 3 px a frame give 12 px. mirrored tracks the last horizontal direction.
        int x = p.posX, y = p.posY;
        Play.hold(key, 4);
        assertEquals("x after key " + key, x + dx, p.posX);
        assertEquals("y after key " + key, y + dy, p.posY);
        assertEquals(mirrored, p.mirrored);
    }

    @Test
    public void heroWalksEveryWayAndWestMirrorsEast() {
        load(1, 1, 20, 20);
        // Tile (20, 20) maps to pixel (160, 164), 8 px per tile plus 4 on y; started uses the same
        // rule.
        assertEquals(160, GameView.player.posX);
        assertEquals(164, GameView.player.posY);
        walk(Play.RIGHT, 12, 0, false);
        walk(Play.UP, 0, -12, false);
        walk(Play.DOWN, 0, 12, false);
        walk(Play.LEFT, -12, 0, true);
        load(7, 0, 20, 20);
        // Map 7 uses different action ids for standing and walking, but the hero still walks 3 px
        // a frame.
        assertEquals("battle stance", 9, GameView.player.actionId);
        walk(Play.RIGHT, 12, 0, false);
        assertEquals("battle walk", 12, GameView.player.actionId);
        walk(Play.LEFT, -12, 0, true);
    }

    @Test
    public void menuFramesOfHeroAndItemsDraw() {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        // Passes if drawing these frames throws nothing: frames 6 and 31 of animation 0, and
        // frames 0 to 17 of animation 12.
        GameView.animations[0].draw(g, 6, 20, 20, false, false);
        GameView.animations[0].draw(g, 31, 20, 20, false, false);
        for (int i = 0; i < 18; i++) {
            GameView.animations[12].draw(g, i, 20, 20, false, false);
        }
    }

    @Test
    public void map1StartHasItsSceneScriptAndWalls() throws Exception {
        // Map 1, sub-map 1, scene script 0, player at tile (7, 17), which is pixel (56, 140).
        assertArrayEquals(new int[] {1, 1, 0, 7 * 8, 17 * 8 + 4}, started);
        load(1, 1, 7, 17);
        assertEquals(30, GameView.mapWidth);
        assertEquals(40, GameView.mapHeight);
        byte[][] scenes = (byte[][]) view("sceneScripts");
        assertTrue(scenes.length >= 1);
        assertEquals("scene script 0 ends", 20, scenes[0][scenes[0].length - 1]);
        assertEquals(0, GameView.getCollision(0, 7, 17));
        assertEquals(0, GameView.getCollision(0, 28, 38));
        // The map is 30 by 40, so x runs 0 to 29 and y 0 to 39. Besides walls inside the map,
        // cells at -1, 30 and 40 also report 1, so the area off the map counts as wall.
        int[][] solid = {{0, 0}, {29, 17}, {7, 39}, {0, 20}, {7, 0}, {-1, 17}, {30, 17}, {7, 40}, {7, -1}};
        for (int[] c : solid) {
            assertEquals(c[0] + "," + c[1], 1, GameView.getCollision(0, c[0], c[1]));
        }
    }

    @Test
    public void map0HasSubMaps0And1() throws Exception {
        for (int sub = 0; sub < 2; sub++) {
            // Both sub-maps of map 0 share the width and the open start tile, and each places the
            // shopkeeper (animation 13) once.
            load(0, sub, 32, 32);
            assertEquals(0, GameView.mapId);
            assertEquals(40, GameView.mapWidth);
            assertEquals(0, GameView.getCollision(0, 32, 32));
            assertEquals("shopkeeper", 1, objectsWith(13));
        }
    }

    @Test
    public void combatMapsLoadTheirObjects() throws Exception {
        load(7, 0, 3, 20);
        assertEquals(1, objectsWith(15));
        assertEquals(1, objectsWith(27));
        // Map 127's sub-map 1 is 64 wide and holds the boss drawn with animation 31.
        load(127, 1, 30, 40);
        assertEquals(64, GameView.mapWidth);
        assertEquals("the boss", 1, objectsWith(31));
    }

    @Test
    public void loadSceneTakesTheStorySubMap() {
        // loadScene can swap the requested sub-map by story scene: in scene 0, map 1 sub 1 loads
        // sub 0 and map 127 stays sub 0 with no boss. In scene 10, map 127 sub 0 loads sub 1 with
        // the boss.
        BaseCanvas.currentScene = 0;
        GameView.loadScene((byte) 1, (byte) 1, (byte) 7, (byte) 17, (byte) 0, (byte) 0, true);
        assertEquals("scene 0 sends map1 to sub-map 0", 0, GameView.subMapId);
        GameView.loadScene((byte) 127, (byte) 0, (byte) 30, (byte) 40, (byte) 0, (byte) 0, true);
        assertEquals("no pair for map127 in scene 0", 0, GameView.subMapId);
        assertEquals(0, objectsWith(31));
        BaseCanvas.currentScene = 10;
        GameView.loadScene((byte) 127, (byte) 0, (byte) 30, (byte) 40, (byte) 0, (byte) 0, true);
        assertEquals(1, GameView.subMapId);
        assertEquals(1, objectsWith(31));
        BaseCanvas.currentScene = 0;
        // Scene 0 is restored, and the test waits for RandomUtil to report stateIdle before the
        // next test starts.
        Play.until(() -> RandomUtil.getState() == RandomUtil.stateIdle, 20);
    }

    @Test
    public void theGuardMovesTheStoryOnceAndIsGoneFromTheLaterVillage() {
        BaseCanvas.currentScene = 0;
        try {
            load(0, 1, 32, 31); // facing the guard at (32,30)
            // Talks twice: the scene is 10 after the first talk and still 10 after the second, so
            // the guard advances the story only once.
            for (int talk = 0; talk < 2; talk++) {
                Play.until(() -> !GameView.isSceneIdle(), 20, Play.FIRE);
                assertTrue(Play.until(() -> GameView.isSceneIdle(), 200, Play.FIRE));
                assertEquals("story step after talk " + talk, 10, BaseCanvas.currentScene);
                Play.frames(5);
            }
            // Back in village sub 0 while in scene 10, no object drawn with animation 21 is
            // active.
            GameView.loadScene((byte) 0, (byte) 0, (byte) 32, (byte) 32, (byte) 4, (byte) 0, true);
            assertEquals(0, GameView.subMapId);
            assertEquals(0, objectsWith(21));
        } finally {
            // Restored even on failure, because later tests' loadScene results depend on scene 0.
            BaseCanvas.currentScene = 0;
        }
    }
}
