/*
 * Calls GameScreen's private static damage, level and stat methods through reflection, on a game
 * started once with newGame and with the random generator seeded to 42 so the rolls can be
 * repeated. Damage is sampled over 400 rolls against one enemy type, whose DEF entry is replaced
 * during the rolls and restored afterwards. Changes to baseAttack and level stay in the shared
 * static state, while the multiplier and DEF are put back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen.calcDamage, expForNextLevel and gainExp on the running game's hero. */
public class LevelDamageTest {
    /**
     * Enemy stats take 8 shorts per type, and entry TYPE * 8 + 2 holds the DEF that rolls()
     * replaces.
     */
    private static final int TYPE = 3;

    @BeforeClass
    public static void play() throws Exception {
        Play.newGame();
        // Seeding after newGame keeps newGame's own random draws from changing the sequence.
        RandomUtil.setSeed(42);
    }

    private static int call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        Object r = m.invoke(null, args);
        // A void method such as gainExp returns null through invoke, which is reported as 0.
        return r == null ? 0 : ((Integer) r).intValue();
    }

    private static int atk() throws Exception {
        // Stat 0 is used as the hero's attack, and it includes baseAttack.
        return call("getEffectiveStat", new Class<?>[] {int.class}, 0);
    }

    /** The least and greatest of 400 damage rolls against enemy TYPE with the given DEF. */
    private static int[] rolls(int def, boolean critical) throws Exception {
        short old = GameData.enemyStats[TYPE * 8 + 2];
        GameData.enemyStats[TYPE * 8 + 2] = (short) def;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        try {
            for (int i = 0; i < 400; i++) {
                int d = call("calcDamage", new Class<?>[] {int.class, boolean.class}, TYPE, critical);
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
        } finally {
            // Restoring DEF in finally keeps the change from leaking into other tests even when a
            // call throws.
            GameData.enemyStats[TYPE * 8 + 2] = old;
        }
        return new int[] {min, max};
    }

    @Test
    public void damageIsAtkMinusDefWithJitterOfAnEighthAtLeastOne() throws Exception {
        GameScreen.baseAttack = 150;
        int atk = atk();
        // 80 over DEF: jitter below 80 >> 3 = 10 either way.
        int[] r = rolls(atk - 80, false);
        assertTrue(r[0] >= 71 && r[1] <= 89);
        assertTrue("jitter scales with damage", r[0] < 76 && r[1] > 84);
        // 4 over DEF: 4 >> 3 is 0, raised to 2, so jitter is 0 or 1 either way.
        r = rolls(atk - 4, false);
        assertEquals(3, r[0]);
        assertEquals(5, r[1]);
    }

    @Test
    public void noBetterThanDefGives0Or1AndACriticalIgnoresDef() throws Exception {
        GameScreen.baseAttack = 40;
        int atk = atk();
        // When DEF equals ATK, or exceeds it by 50, the roll is 0 or 1.
        assertArrayEquals(new int[] {0, 1}, rolls(atk, false));
        assertArrayEquals(new int[] {0, 1}, rolls(atk + 50, false));
        int[] r = rolls(atk + 50, true);
        // A critical hit starts from the full ATK, so the rolls lie within range - 1 either way,
        // where range is max(2, atk >> 3).
        int range = Math.max(2, atk >> 3);
        assertTrue(r[0] >= atk - range + 1 && r[1] <= atk + range - 1);
    }

    @Test
    public void levelThresholds() throws Exception {
        int[] need = {200, 300, 500, 800};
        for (int l = 1; l <= 4; l++) {
            GameScreen.level = (short) l;
            assertEquals(need[l - 1], call("expForNextLevel", new Class<?>[0]));
        }
    }

    private static void gain(int exp) throws Exception {
        call("gainExp", new Class<?>[] {int.class}, exp);
    }

    @Test
    public void gainExpLevelsOnceDropsTheSurplusAndRefillsToTheNewMaxima() throws Exception {
        GameScreen.level = 1;
        GameScreen.experience = 0;
        GameScreen.expMultiplier = 3;
        GameScreen.skillPoints = 0;
        GameScreen.statPoints = 0;
        GameView.player.health = 1;
        GameScreen.currentMp = 1;
        try {
            gain(60);
            assertEquals("multiplied", 180, GameScreen.experience);
            assertEquals(1, GameScreen.level);
            // 400 times 3 is 1200, and adding the 180 already held gives 1380, more than 200 + 300
            // + 500, yet the level rises only once and the surplus is lost.
            gain(400); // 1380: past level 2 and 3 too
            assertEquals(2, GameScreen.level);
            assertEquals("surplus dropped", 0, GameScreen.experience);
            assertEquals(1, GameScreen.skillPoints);
            assertEquals(1, GameScreen.statPoints);
            int maxHp = call("calcMaxHp", new Class<?>[0]);
            int maxSp = call("calcMaxSp", new Class<?>[0]);
            // Max HP is 40 plus 20 per level plus 20 per level of skill 6.
            assertEquals(40 + 20 * 2 + GameData.skillLevels[6] * 20, maxHp);
            assertEquals(maxHp, GameView.player.maxHealth);
            assertEquals(maxHp, GameView.player.health);
            assertEquals(maxSp, GameScreen.maxMp);
            assertEquals(maxSp, GameScreen.currentMp);
        } finally {
            // The multiplier is reset even when an assertion fails, so the other test classes are
            // not affected.
            GameScreen.expMultiplier = 1;
        }
    }
}
