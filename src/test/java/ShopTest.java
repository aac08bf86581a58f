/*
 * Starts one new game for all tests. Each test opens the shop menu with resetCounters(8), picks an
 * entry through MenuTest.choose, and drives the quantity or confirm dialog with key presses. It
 * then checks gold, the inventory and the equipment bag. This state is static and shared, so every
 * test sets gold and clears the inventory or bag first. @After returns to menu 0 with dialog phase
 * 0, so the next shop opens fresh.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop's lists and quantity dialogs. The shop is opened as the shopkeeper's talk
 * script does it (BossActor.onSpecial(3) = resetCounters(8)); ShopTalkTest walks to him.
 */
public class ShopTest {
    @BeforeClass
    public static void play() throws Exception {
        Play.newGame();
    }

    @After
    public void backToTheWorld() {
        GameScreen.resetCounters((byte) 0);
        GameScreen.dialogPhase = 0;
    }

    /** Opens the shop and picks an entry of its menu (0 buy items .. 4 leave). */
    static void shop(int entry) {
        // One frame lets the shop menu build its five lines before they are compared.
        GameScreen.resetCounters((byte) 8);
        Play.frames(1);
        assertArrayEquals(new String[] {"购买道具", "卖出道具", "购买武器", "卖出武器", "离开"}, GameScreen.dialogLines);
        MenuTest.choose(entry);
    }

    static String shown() {
        return MenuTest.shown();
    }

    @Test
    public void buyingItemsTakesGoldForTheQuantityAndAddsThem() {
        // 350 gold at 100 each buys at most 3, so five UP presses stop at 3 and leave 50.
        GameScreen.gold = 350;
        GameScreen.inventory.clear();
        shop(0);
        assertEquals(9, GameScreen.menuScreen);
        Play.paint();
        Play.press(Play.FIRE); // 小回复, 100 each
        assertEquals("购买数量:", shown());
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        Play.press(Play.UP, 5); // gold allows 3
        Play.paint();
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 0, 12));
        assertEquals(50, GameScreen.gold);
        // Inventory slot 0 holds item 0 with a count of 3.
        assertEquals(0, GameScreen.inventory.get(0));
        assertEquals(3, GameScreen.inventory.getCount(0));
        // SOFT_RIGHT leaves the item list for the shop menu, screen 8.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(8, GameScreen.menuScreen);
    }

    @Test
    public void buyingIsRefusedWithoutGoldOrWhenTheStackIsFull() {
        GameScreen.inventory.clear();
        // 99 is one short of the 100 price, so buying is refused without opening the quantity
        // dialog.
        GameScreen.gold = 99;
        shop(0);
        Play.press(Play.FIRE);
        assertEquals("金钱不够", shown());
        MenuTest.dismiss();
        GameScreen.gold = 10000;
        // With 97 held and 99 as the cap, the quantity stops at 2 and costs 200. The next purchase
        // hits a full stack and is refused, with gold left at 9800.
        for (int i = 0; i < 97; i++) {
            GameScreen.inventory.add(0);
        }
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        Play.press(Play.UP, 5); // 97 held: at most 2 more
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 0, 12));
        assertEquals(99, GameScreen.inventory.getCount(0));
        assertEquals(10000 - 200, GameScreen.gold);
        Play.press(Play.FIRE);
        assertEquals("此道具已满", shown());
        MenuTest.dismiss();
        assertEquals(9800, GameScreen.gold);
    }

    @Test
    public void sellingItemsPaysHalfPriceAndAnEmptyListSaysSo() {
        // Two items sell at half of 100 each: UP three times stops at the 2 held, paying 100. The
        // emptied list then shows its empty message, and dismissing it returns to the shop menu.
        GameScreen.gold = 0;
        GameScreen.inventory.clear();
        GameScreen.inventory.add(0);
        GameScreen.inventory.add(0);
        shop(1);
        assertEquals(10, GameScreen.menuScreen);
        Play.paint();
        Play.press(Play.FIRE);
        assertEquals("卖出数量:", shown());
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        Play.press(Play.UP, 3);
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 0 || GameScreen.dialogPhase == 1, 12));
        assertEquals(100, GameScreen.gold);
        assertEquals(0, GameScreen.inventory.size());
        assertEquals("当前无道具", shown());
        MenuTest.dismiss();
        Play.frames(1);
        assertEquals(8, GameScreen.menuScreen);
    }

    @Test
    public void buyingEquipmentNeedsGoldAndRoomInTheBag() {
        GameScreen.bag.removeAllElements();
        // One below the 300 sword price.
        GameScreen.gold = 299;
        shop(2);
        assertEquals(11, GameScreen.menuScreen);
        Play.paint();
        Play.press(Play.FIRE); // 铁剑, 300
        assertEquals("金钱不够", shown());
        MenuTest.dismiss();
        GameScreen.gold = 1000;
        // Twenty entries fill the bag, so a purchase is refused even with enough gold. Once the
        // bag is emptied, the confirm dialog opens, and choice 0 buys: 1000 - 300 = 700, with item
        // 1 in the bag.
        for (int i = 0; i < 20; i++) {
            GameScreen.bag.addElement(new Byte((byte) 14));
        }
        Play.press(Play.FIRE);
        assertEquals("装备包裹已满", shown());
        MenuTest.dismiss();
        GameScreen.bag.removeAllElements();
        Play.press(Play.FIRE);
        assertEquals("铁剑确定购买吗?", shown());
        MenuTest.choose(0);
        assertEquals(700, GameScreen.gold);
        assertEquals(1, GameScreen.bag.size());
        assertEquals(1, ((Byte) GameScreen.bag.elementAt(0)).byteValue());
    }

    @Test
    public void sellingEquipmentPaysHalfAndAnEmptyBagSaysSo() {
        GameScreen.gold = 0;
        GameScreen.bag.removeAllElements();
        // Item 1 sells for half of 300, which is 150. The bag is then empty, so the list shows its
        // empty message.
        GameScreen.bag.addElement(new Byte((byte) 1));
        shop(3);
        assertEquals(12, GameScreen.menuScreen);
        Play.paint();
        Play.press(Play.FIRE);
        assertEquals("铁剑确定卖出吗?", shown());
        MenuTest.choose(0);
        assertEquals(150, GameScreen.gold);
        assertEquals(0, GameScreen.bag.size());
        assertEquals("没有剩余装备", shown());
        MenuTest.dismiss();
        Play.frames(1);
        assertEquals(8, GameScreen.menuScreen);
    }

    @Test
    public void leavingOrBackingOutReturnsToTheWorld() {
        // Entry 4 goes straight back to menu 0. Reopening the shop and pressing SOFT_RIGHT while
        // its dialog shows also ends in menu 0.
        shop(4);
        assertEquals(0, GameScreen.menuScreen);
        GameScreen.resetCounters((byte) 8);
        Play.frames(1);
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        Play.paint();
        Play.press(Play.SOFT_RIGHT);
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 0, 10));
        assertEquals(0, GameScreen.menuScreen);
    }
}
