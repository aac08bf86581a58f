import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameEntity's tile collision on a small map of GameView's: the diagonal slide down-right. */
public class EntityMoveTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    /** A 4x4 map, one collision layer, with the given cells solid. */
    private static void map(int... solidCells) throws Exception {
        GameView.mapWidth = 4;
        GameView.mapHeight = 4;
        byte[][] layer = new byte[1][9];
        for (int cell : solidCells) {
            layer[0][cell >> 1] |= 1 << (4 - ((cell & 1) << 2));
        }
        Field f = GameView.class.getDeclaredField("collisionLayer");
        f.setAccessible(true);
        f.set(null, layer);
    }

    private static int distance(GameEntity e, int dir, int requested) throws Exception {
        Method m = GameEntity.class.getDeclaredMethod("computeMoveDistance", byte.class, int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(e, (byte) dir, requested);
    }

    @Test
    public void downRightStopsAtTheWallOnItsRight() throws Exception {
        // Box right edge 15 (column 1), bottom 15 (row 1); cells (2,1) and (2,2) are solid.
        map(1 * 4 + 2, 2 * 4 + 2);
        GameEntity e = new GameEntity();
        e.posX = 8;
        e.posY = 12;
        assertEquals(0, distance(e, 3, 2));
        map(2 * 4 + 2);
        assertEquals("only the corner cell is solid", 2, distance(e, 3, 2));
    }
}
