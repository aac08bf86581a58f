/*
 * Drives real fights on map 7 through key presses and single frames, then reads the game's static
 * state and the rendered screen. The tests run in name order and share the static hero and foe;
 * toTheField walks to map 7 once, and a_ relies on that walk having just finished. Every later
 * test calls arena() to reset positions, HP, MP, agility and critical chance and to spawn a new
 * foe, so most earlier changes are undone. Some tests call GameScreen methods directly to skip
 * animations, and z_ leaves map 7, so it is named to run last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fighting on the combat map 7: battle stance and HUD, attacks, skills, item keys, enemy
 * attacks, loot and level-up, then the way back to town. After the first, each test sets up its
 * own fight with arena().
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends ScreenTest {
    /**
     * The same player object is used by all tests, because the game is started only once.
     */
    static GameEntity hero;
    /**
     * Each arena() call replaces this with the newly spawned enemy.
     */
    static BossActor foe;

    @BeforeClass
    public static void toTheField() throws Exception {
        Play.newGame();
        hero = GameView.player;
        // Holds right for one frame at a time, up to 40 frames, until the map changes to 7; a_
        // asserts that it got there.
        for (int i = 0; i < 40 && GameView.mapId != 7; i++) {
            Play.hold(Play.RIGHT, 1);
        }
    }

    /**
     * The hero in battle stance at (24, 164) facing east with full HP and MP, and a fresh enemy_0
     * (type 0, as the map spawns it) alone 16 px east of him, facing him and holding its attack.
     * Starts right after a regeneration tick.
     */
    static void arena() {
        // Within 101 frames frameTick must reach a value whose remainder mod 100 is 1; the result
        // is not checked.
        Play.until(() -> BaseCanvas.frameTick % 100 == 1, 101);
        // Slots 1 to 47 are examined; the &= only turns objects off, removing every enemy and
        // every object without a sprite, so the new foe is the only enemy.
        for (int i = 1; i < 48; i++) {
            BossActor o = (BossActor) GameView.objects[i];
            o.active &= !o.isEnemy() && o.spriteIndex >= 0;
        }
        place(hero, 24, 164, 2);
        // Action 9 is the battle stance that the later tests expect the hero to return to.
        hero.setAction(9, true);
        hero.health = hero.maxHealth;
        GameScreen.currentMp = GameScreen.maxMp;
        // These defaults undo the plus or minus 1000 overrides that tests use to force or prevent
        // dodges and critical hits.
        GameScreen.baseAgility = 2;
        GameScreen.baseCritical = 9;
        // Spawned at x 40, which is 16 px east of the hero at x 24, on the same row.
        foe = (BossActor) GameView.spawnObject(0, -1, 15, 0, 6, 13, 0, 40, 164);
        // A delay of 1000 keeps the foe from attacking during a test; h_ sets it to 0 to allow the
        // attack.
        foe.attackDelay = 1000;
    }

    @Test
    public void a_battleStanceAndHudBannerSlideIn() {
        assertEquals(7, GameView.mapId);
        assertTrue(Play.until(() -> !GameView.isBusy(), 30));
        assertEquals(9, hero.actionId);
        // The banner reports state 2 while sliding in, then settles at 1.
        assertEquals("sliding in", 2, GameScreen.bannerState);
        assertTrue(Play.until(() -> GameScreen.bannerState == 1, 10));
        Play.frames(1);
        BufferedImage screen = screen();
        // Reading single pixels of the HUD confirms that the HP and MP bars were drawn in their
        // colours.
        assertEquals("HP bar", 0xF81818, screen.getRGB(30, 5) & 0xFFFFFF);
        assertEquals("MP bar", 0x1818F8, screen.getRGB(35, 12) & 0xFFFFFF);
    }

    @Test
    public void b_heldFireChainsTheComboAndEachSwingHits() {
        arena();
        // A chance of -1000 rules out critical hits, so every hit is reduced by DEF.
        GameScreen.baseCritical = -1000; // no critical hits
        List<Integer> actions = new ArrayList<Integer>(), damage = new ArrayList<Integer>(), reactions = new ArrayList<Integer>();
        int hp = foe.health;
        // FIRE is held down for 30 frames rather than pressed, so the combo keeps chaining.
        Play.game.keyPressed(Play.FIRE);
        for (int i = 0; i < 30; i++) {
            Play.frames(1);
            // A new action is recorded only when it differs from the previous one, giving the
            // swing sequence 15, 18, 21 and then the stance 9.
            if (actions.isEmpty() || actions.get(actions.size() - 1) != hero.actionId) {
                actions.add(hero.actionId);
            }
            if (foe.health != hp) {
                damage.add(hp - foe.health);
                reactions.add(foe.actionId);
                hp = foe.health;
                assertEquals("pushed to face the hero", 6, foe.getDirection());
                // The actionId of find(-2) is the damage number (see c_); it must not be marked
                // critical here.
                assertFalse("no critical banner", find(-2).critical);
            }
        }
        Play.game.keyReleased(Play.FIRE);
        assertEquals(Arrays.asList(15, 18, 21, 9), actions);
        assertEquals(Arrays.asList(9, 12, 15), reactions);
        for (int d : damage) {
            // With ATK 9 and DEF 5, the base damage is 4, and a jitter of 1 either way gives 3 to
            // 5.
            assertTrue("ATK 9 - DEF 5 +-1: " + d, d >= 3 && d <= 5);
        }
    }

    @Test
    public void c_criticalHitIgnoresDefenceAndShowsItsNumber() {
        arena();
        GameScreen.baseCritical = 1000;
        int hp = foe.health;
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> foe.health < hp, 5));
        int d = hp - foe.health;
        // A critical hit ignores DEF, so the damage is ATK 9 plus or minus 1.
        assertTrue("ATK 9 +-1: " + d, d >= 8 && d <= 10);
        BossActor number = find(-2);
        assertEquals(d, number.actionId);
        assertTrue(number.critical);
        Play.frames(8);
        // press releases FIRE, so once the first swing ends the hero is back in stance instead of
        // chaining.
        assertEquals("fire released: no second swing", 9, hero.actionId);
    }

    @Test
    public void d_skillKeyRefusesWhileCoolingOrShortOfMp() {
        arena();
        // Keys 1, 3, 7 and 9 use skill slots 0 to 3, so key 3 is slot 1; arena() sets MP to 30 and
        // the cast spends 10 of it.
        Play.press(Canvas.KEY_NUM3); // 火阎斩: 10 MP, 20 frames
        assertEquals(24, hero.actionId);
        assertEquals(20, GameScreen.currentMp);
        assertTrue(Play.until(() -> hero.actionId == 9, 15));
        // A second press during the cooldown shows a refusal and changes neither the action nor
        // the MP.
        Play.press(Canvas.KEY_NUM3);
        assertTrue(shown().contains("技能恢复中"));
        assertArrayEquals(new int[] {9, 20}, new int[] {hero.actionId, GameScreen.currentMp});

        // A cooldown of -1 marks slot 1 as ready again, so the next refusal can only come from MP.
        assertTrue(Play.until(() -> GameScreen.skillCooldowns[1] == -1, 25));
        // Five MP is less than the cost of 10.
        GameScreen.currentMp = 5;
        Play.press(Canvas.KEY_NUM3);
        assertTrue(shown().contains("技能魔量MP不够"));
        assertArrayEquals(new int[] {9, 5}, new int[] {hero.actionId, GameScreen.currentMp});
    }

    @Test
    public void e_healRestoresHpAndDashStrikesFromBattleStance() {
        arena();
        // Skill 0 at level 2 is placed on key 7 and made ready.
        GameScreen.skillHotkeys[2] = 0;
        GameScreen.skillCooldowns[2] = -1;
        GameData.skillLevels[0] = 2;
        hero.health = 10;
        Play.press(Canvas.KEY_NUM7);
        assertEquals("2 levels x 10 HP", 30, hero.health);
        // The heal takes MP from 30 to 10, and the dash below takes it from 10 to 8.
        assertEquals(10, GameScreen.currentMp);

        int hp = foe.health;
        Play.press(Canvas.KEY_NUM1);
        assertEquals(27, hero.actionId);
        assertEquals(8, GameScreen.currentMp);
        assertTrue(Play.until(() -> hero.actionId == 9, 12));
        int d = hp - foe.health;
        // The dash always lands a critical hit: ATK 9 plus or minus 1, plus 5 for level 1, gives
        // 13 to 15.
        assertTrue("always critical (9 +-1) + 5 for dash level 1: " + d, d >= 13 && d <= 15);
    }

    @Test
    public void f_elementSpellsMatchUp() {
        arena();
        GameScreen.skillHotkeys[2] = 16;
        GameScreen.skillCooldowns[2] = -1;
        GameData.skillLevels[16] = 9;
        // As the comment notes, enemy type 4 has element 2, which skill 16 hits hardest.
        foe.enemyType = 4; // element 2
        foe.health = foe.maxHealth = 1000;
        Play.press(Canvas.KEY_NUM7);
        assertEquals(36, hero.actionId);
        assertTrue(Play.until(() -> hero.actionId == 9, 40));
        // At level 9, skill 16 deals 150; against element 2 that is multiplied by 1.5 to 225, so
        // 1000 drops to 775.
        assertEquals("150 at level 9, half as much again", 1000 - 225, foe.health);

        // Element n maps to enemy type typeOfElement[n]; entry 0 is never used by the cases.
        int[] typeOfElement = {0, 5, 4, 6, 7};
        // For each of skills 16 to 19, the four elements take 225 (one and a half times), 150
        // (base), 75 (half) or 1, and the strongest element moves on by one per skill.
        int[][] cases = { // skill, enemy element, damage
            {16, 4, 1}, {16, 1, 75}, {16, 2, 225}, {16, 3, 150}, {17, 1, 1}, {17, 2, 75}, {17, 3, 225}, {17, 4, 150},
            {18, 2, 1}, {18, 3, 75}, {18, 4, 225}, {18, 1, 150}, {19, 3, 1}, {19, 4, 75}, {19, 1, 225}, {19, 2, 150}};
        for (int[] c : cases) {
            GameScreen.selectedSkill = c[0];
            GameData.skillLevels[c[0]] = 9;
            foe.enemyType = (byte) typeOfElement[c[1]];
            foe.health = 1000;
            // Calling performAttack directly with the spell action 36 applies one hit and skips
            // the cast animation.
            GameScreen.performAttack(foe, 36);
            assertEquals(Arrays.toString(c), 1000 - c[2], foe.health);
        }
        GameScreen.selectedSkill = 20;
        GameData.skillLevels[20] = 3;
        foe.health = 1000;
        GameScreen.performAttack(foe, 36);
        // Skill 20 at level 3 deals 3 times 20, which is 60, regardless of element: 1000 - 60 =
        // 940.
        assertEquals("skill 20: 20 per level whatever the element", 940, foe.health);
    }

    @Test
    public void g_itemKeysHealRestoreMpAndEmptyWhenUsedUp() {
        arena();
        // After stacking, the bag holds id 0 (count 2) at index 0, id 1 at index 1 and id 3 at
        // index 2; the hotkey index fields give these positions.
        GameScreen.inventory.clear();
        for (int id : new int[] {0, 0, 1, 3}) {
            GameScreen.inventory.add(id);
        }
        GameScreen.itemHotkeys[0] = 0;
        GameScreen.itemHotkeys[1] = 3;
        GameScreen.itemHotkeyIndex[0] = 0;
        GameScreen.itemHotkeyIndex[1] = 2;
        hero.health = 10;
        Play.press(Canvas.KEY_STAR); // 小回复 +10 HP
        assertEquals(20, hero.health);
        assertEquals(1, GameScreen.inventory.getCount(0));
        Play.press(Canvas.KEY_STAR);
        assertEquals(30, hero.health);
        // Using the last unit drops the entry and resets the hotkey to -1, so the third press
        // below does nothing.
        assertEquals("the last one is used up", -1, GameScreen.inventory.indexOf(0));
        assertEquals("the key empties", -1, GameScreen.itemHotkeys[0]);
        Play.press(Canvas.KEY_STAR);
        assertEquals(30, hero.health);
        assertEquals(2, GameScreen.inventory.size());

        GameScreen.currentMp = 25;
        Play.press(Canvas.KEY_POUND); // 薄荷叶 +10 MP, up to the maximum
        // Adding 10 to 25 would give 35, but the result stops at the maximum of 30.
        assertEquals(30, GameScreen.currentMp);
        assertEquals(-1, GameScreen.inventory.indexOf(3));
        assertEquals(-1, GameScreen.itemHotkeys[1]);
        assertEquals("中回复 stays", 1, GameScreen.inventory.get(0));
    }

    @Test
    public void h_enemyInReachHitsOrTheHeroDodges() {
        arena();
        // An agility of -1000 prevents dodges, and a delay of 0 lets the foe attack at once.
        GameScreen.baseAgility = -1000; // never dodges
        foe.attackDelay = 0;
        assertTrue(Play.until(() -> hero.health < hero.maxHealth, 20));
        int d = hero.maxHealth - hero.health;
        // The foe's ATK 10 minus the hero's DEF 6 is 4, with a jitter of 1 either way.
        assertTrue("enemy ATK 10 - DEF 6 +-1: " + d, d >= 3 && d <= 5);
        // Action 30 is the hero's hit reaction, and find(-3) carries the number of damage taken.
        assertEquals(30, hero.actionId);
        assertEquals(d, find(-3).actionId);

        GameScreen.baseAgility = 1000; // always dodges
        // The next attack is released only after the foe is back in state 3 and the hero is in
        // stance again.
        assertTrue(Play.until(() -> foe.aiState == 3 && hero.actionId == 9, 30));
        foe.attackDelay = 0;
        // The find(-8) marker appears on a dodged attack, and the HP stays at its value after the
        // first hit.
        assertTrue(Play.until(() -> find(-8) != null, 20));
        assertEquals("MISS", hero.maxHealth - d, hero.health);
        assertEquals(9, hero.actionId);
    }

    @Test
    public void i_resistanceCutsOnlyItsOwnElement() {
        arena();
        GameScreen.baseAgility = -1000;
        foe.enemyType = 7; // element 4, ATK 24: 24 - DEF 6 = 18 +-1
        // Each row gives the levels for skills 8 and 11 and then the allowed damage range; only
        // skill 11 halves this element-4 attack, to 9 or 10.
        int[][] resist = {{0, 0, 17, 19}, {0, 25, 9, 10}, {25, 0, 17, 19}};
        for (int[] r : resist) {
            GameData.skillLevels[8] = (byte) r[0];
            GameData.skillLevels[11] = (byte) r[1];
            hero.health = 60;
            GameScreen.attackPlayer(foe);
            int d = 60 - hero.health;
            assertTrue(Arrays.toString(r) + ": " + d, d >= r[2] && d <= r[3]);
        }
        // Resetting both skill levels keeps the later tests' damage unaffected.
        GameData.skillLevels[11] = 0;
        GameData.skillLevels[8] = 0;
    }

    @Test
    public void j_killsGiveExpGoldAndLevelUp() {
        GameScreen.expMultiplier = 3;
        int gold = GameScreen.gold;
        // Kills are repeated, up to 30 times, until one of them changes the gold, because gold
        // does not drop on every kill.
        for (int i = 0; i < 30 && GameScreen.gold == gold; i++) {
            arena();
            foe.health = 1;
            GameScreen.experience = 0;
            Play.press(Play.FIRE);
            assertTrue(Play.until(() -> !foe.active, 5));
            // The 20 exp per kill is multiplied by 3; resetting the experience to 0 each round
            // stays under the level-1 threshold of 200.
            assertEquals("20 exp x 3", 60, GameScreen.experience);
        }
        int n = GameScreen.gold - gold;
        assertTrue("half to all of 10: " + n, n >= 5 && n <= 10);
        assertTrue(shown().contains("获得" + n + "金"));

        GameScreen.expMultiplier = 1;
        arena();
        foe.health = 1;
        // Here 190 plus 20 gives 210, which passes the threshold of 200, so one kill raises the
        // hero to level 2.
        GameScreen.experience = 190;
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.level == 2, 5));
        assertEquals("white flash", 0xFFFFFF, screen().getRGB(120, 160) & 0xFFFFFF);
        // Level 2 refills the HP to 40 plus 20 times 2, which is 80, as long as skill 6 is at 0.
        assertEquals(80, hero.health);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void k_pickupsFillTheBagsOrSayTheyAreFull() {
        arena();
        GameScreen.inventory.clear();
        GameScreen.bag.removeAllElements();
        // A type -6 pickup at the hero's position goes into the ByteStore inventory, and a type -7
        // pickup below goes into the equipment Vector.
        GameView.spawnObject(-1, -1, -6, 3, 0, 0, 0, hero.posX, hero.posY);
        Play.frames(1);
        assertTrue(shown().contains("获得薄荷叶"));
        assertEquals(1, GameScreen.inventory.getCount(0));
        GameView.spawnObject(-1, -1, -7, 1, 0, 0, 0, hero.posX, hero.posY);
        Play.frames(1);
        assertTrue(shown().contains("获得铁剑"));
        assertEquals(Arrays.asList((byte) 1), GameScreen.bag);

        // The loop adds until add refuses, which leaves id 3 at a stack of 99.
        while (GameScreen.inventory.add(3)) {
        }
        while (GameScreen.bag.size() < 20) {
            GameScreen.bag.addElement((byte) 2);
        }
        GameEntity item = GameView.spawnObject(-1, -1, -6, 3, 0, 0, 0, hero.posX, hero.posY);
        Play.frames(1);
        assertTrue(shown().contains("此道具已满"));
        // A pickup that does not fit stays active on the map, so reset() removes it before the
        // next check.
        assertTrue("left lying", item.active);
        item.reset();
        GameEntity sword = GameView.spawnObject(-1, -1, -7, 1, 0, 0, 0, hero.posX, hero.posY);
        Play.frames(1);
        assertTrue(shown().contains("装备包裹已满"));
        assertEquals(20, GameScreen.bag.size());
        sword.reset();
    }

    @Test
    public void z_leavingForTownEndsTheBattleStance() {
        arena();
        // The hero is placed at y 226 facing direction 4, then walks down off map 7 to town.
        place(hero, 24, 226, 4);
        for (int i = 0; i < 30 && GameView.mapId == 7; i++) {
            Play.hold(Play.DOWN, 1);
        }
        assertTrue(Play.until(() -> GameView.mapId == 1 && !GameView.isBusy(), 40));
        // Action 0 ends the battle stance after the change of map, and the banner then slides out
        // to state 0.
        assertEquals(0, hero.actionId);
        assertTrue(Play.until(() -> GameScreen.bannerState == 0, 10));
    }
}
