import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** RandomUtil's text wrapping, screen fade between scenes and random ranges. */
public class RandomUtilTest {
    @BeforeClass
    public static void play() throws Exception {
        Play.newGame();
    }

    @Test
    public void wrapBreaksAtBarsAndWhereALineWouldPassTheWidth() {
        int w = 3 * RandomUtil.charWidth;
        assertArrayEquals(new String[] {"中中中", "中中中", "中"}, RandomUtil.wrapText("中中中中中中中", null, w));
        assertArrayEquals(new String[] {"中中", "中中中", "中"}, RandomUtil.wrapText("中中|中中中中", null, w));
        assertArrayEquals(new String[] {"ab", "", "cd"}, RandomUtil.wrapText("ab||cd", null, 1000));
    }

    private static boolean state(int s) {
        return Play.until(() -> RandomUtil.getState() == s, 40);
    }

    @Test
    public void aSceneChangeFadesOutLoadsThenFadesIn() {
        assertEquals(30, GameView.mapWidth);
        GameView.loadScene((byte) 0, (byte) 0, (byte) 32, (byte) 32, (byte) 4, (byte) 0, false);
        assertEquals(RandomUtil.stateFadeOut, RandomUtil.getState());
        assertTrue(state(RandomUtil.stateLoading));
        assertEquals("not loaded before black", 30, GameView.mapWidth);
        assertTrue(state(RandomUtil.stateFadeIn));
        assertEquals(40, GameView.mapWidth);
        assertEquals(32 * 8, GameView.player.posX);
        assertTrue(state(RandomUtil.stateIdle));
        assertTrue(GameView.isSceneIdle());
    }

    @Test
    public void aFadeOutWithoutALoadStaysBlackAndSetDelayEndsIt() {
        RandomUtil.setState(RandomUtil.stateFadeOut);
        assertTrue(state(RandomUtil.stateLoading));
        Play.frames(5);
        assertEquals(RandomUtil.stateLoading, RandomUtil.getState());
        RandomUtil.setDelay(60);
        assertEquals(RandomUtil.stateIdle, RandomUtil.getState());
    }

    @Test
    public void nextIntExcludesTheTopAndRandomRangeIncludesIt() {
        RandomUtil.setSeed(7);
        boolean[] a = new boolean[8], b = new boolean[8];
        for (int i = 0; i < 500; i++) {
            a[RandomUtil.nextInt(3, 6)] = true;
            b[RandomUtil.randomRange(3, 6)] = true;
        }
        assertArrayEquals(new boolean[] {false, false, false, true, true, true, false, false}, a);
        assertArrayEquals(new boolean[] {false, false, false, true, true, true, true, false}, b);
    }
}
