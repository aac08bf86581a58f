import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseCanvas
implements CommandListener, PlayerListener
{
    public static byte selectedOption = -1;
    public static byte menuCursor = 0;
    public static boolean firstLoad = true;
    public static Image[] menuImages = new Image[16];
    public static Image splashImage = null;
    public static int animTimer2 = 0;
    public static boolean confirmed = false;
    public static int currentValue = 0;
    public static short energy = 0;
    public static short bonus = 0;
    public static int money = 0;
    public static short currentMp = 0;
    public static short maxMp = 0;
    public static short hp = 0;
    public static short agility = 0;
    public static short charms = 0;
    public static short dirY = 0;
    public static short level = 1;
    public static byte[] dataBuffer = new byte[4];
    public static byte expMultiplier = 1;
    public static ByteStore inventory = new ByteStore(10);
    public static Vector bag = new Vector();
    public static int[] skillIds = new int[4];
    public static int[] slotCounts = new int[4];
    public static int attackType = -1;
    public static int[] counters = new int[2];
    public static int[] cursorVelocity = new int[2];
    public static byte battleMode = 0;
    public static int cellScale = 0;
    public static byte counterB = 0;
    public static byte counterC = 0;
    public static byte counterD = 0;
    public static byte charge = 1;
    public static byte chargeMax = 1;
    public static int animFrame = 0;
    public static int animTimer = 0;
    public static byte dirtyFlag = 0;
    public static boolean dirty = false;

    private static void resetStage()
    {
        GameScreen.animTimer2 = 8;
    }

    /**
     * Loading runs as a stage machine on animTimer2. resetStage sets it to 8, so the first call
     * reaches 9 and does nothing, and the second reaches 10. Each stage adds 9 and the next call
     * adds 1, so stages 10, 20, 30, 40 and 50 each run once, one per call, and the counter doubles
     * as progress out of 50 for drawExpBar.
     */
    private static void advanceStage()
    {
        int i;

        // advance stage
        GameScreen.animTimer2 += 1;

        // execute stage
        switch (GameScreen.animTimer2)
        {
            case 10:
                if (GameScreen.confirmed)
                    GameScreen.startGameplay();
                else
                    GameScreen.resetGame();
                // Adding 9 rather than 10 is deliberate, because the increment at the top of the
                // next call supplies the last step.
                GameScreen.animTimer2 += 9;
                break;
            case 20:
                // This loop is bounded by animFiles, so animations must be at least that long.
                for (i = 0; i < GameData.animFiles.length; i++)
                {
                    if (World.animations[i] != null)
                        World.animations[i].loadImages();
                }
                GameScreen.loadSwordImage();
                GameScreen.animTimer2 += 9;
                break;
            case 30:
                // One failed load skips the remaining images, but the stage still advances. Slots
                // 0 and 14 are not loaded here.
                try
                {
                    GameScreen.menuImages[1] = ImageLoader.loadImage(new StringBuffer().append("hand").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[2] = ImageLoader.loadImage(new StringBuffer().append("num").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[3] = ImageLoader.loadImage(new StringBuffer().append("english").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[4] = ImageLoader.loadImage(new StringBuffer().append("ingamemenu_0").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[5] = ImageLoader.loadImage(new StringBuffer().append("skillmenu").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[6] = ImageLoader.loadImage(new StringBuffer().append("skillnum").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[7] = ImageLoader.loadImage(new StringBuffer().append("statusbar").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[8] = ImageLoader.loadImage(new StringBuffer().append("press").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[9] = ImageLoader.loadImage(new StringBuffer().append("status_num").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[10] = ImageLoader.loadImage(new StringBuffer().append("hitnum").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[11] = ImageLoader.loadImage(new StringBuffer().append("hitnumeffect").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[12] = ImageLoader.loadImage(new StringBuffer().append("equip").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[13] = ImageLoader.loadImage(new StringBuffer().append("skill").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                    GameScreen.menuImages[15] = ImageLoader.loadImage(new StringBuffer().append("dropshadow").append(Settings.imageExtension).toString(), Settings.enabled, 0, 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                GameScreen.animTimer2 += 9;
                break;
            case 40:
                GameScreen.animTimer2 += 9;
                break;
            case 50:
                // finished
                GameScreen.setNextState((byte) 8);
                break;
        }
    }

    private static void drawExpBar(Graphics g)
    {
        // clear the screen black
        g.setColor(0x000000);
        g.fillRect(0, 0, Settings.scrollBaseX, Settings.scrollBaseY);

        g.setColor(0xFFFFFF);
        g.drawString(GameData.uiTexts[79], Settings.scrollBaseX >> 1, (Settings.scrollBaseY >> 1) - (Util.lineHeight + Util.lineSpacing), Graphics.TOP | Graphics.HCENTER);

        // draw the loading bar
        int totalBarWidth = Settings.scrollBaseX - 20;
        int pixelsPerProgress = totalBarWidth / 50;
        int progressBarWidth = GameScreen.animTimer2 * pixelsPerProgress;
        // The bar is drawn in whole multiples of 50 pixels per unit, and half the remainder
        // recentres it. For example, with scrollBaseX 176, the total is 156, each unit is 3
        // pixels, the full bar is 150 pixels and barX is 10 + 3 = 13.
        int barX = (Settings.scrollBaseX - totalBarWidth >> 1) + (totalBarWidth % 50 >> 1);
        Util.drawBar(g, barX,  Settings.scrollBaseY >> 1, pixelsPerProgress * 50, 10, 0x808080);
        Util.drawBar(g, barX,  Settings.scrollBaseY >> 1, progressBarWidth, 10, 0x000080);

        // draw soft keys
        GameScreen.drawSoftKeys(g, -1, -1, GameData.soundOn);
    }

    private static void initAnimTable()
    {
        BaseCanvas.upgradeTable = new byte[][] {
                { 0, 1, 1, 0, 2, 1, 3, 0, 4, 1, 5, 1, 6, 0, 7, 0 },
                { 0, 0, 1, 0, 2, 1, 3, 0, 4, 1, 5, 1, 6, 0, 7, 0, 8, 1 },
                { 0, 0, 1, 0, 2, 1, 3, 0, 4, 1, 5, 1, 6, 0, 7, 0, 8, 0, 9, 1 },
                { 0, 0, 1, 0, 2, 1, 3, 0, 4, 1, 5, 2, 6, 0, 7, 0, 8, 0, 9, 2 },
                { 0, 0, 1, 0, 2, 1, 3, 0, 4, 1, 5, 3, 6, 0, 7, 0, 8, 0, 9, 3 },
                { 0, 0, 1, 0, 2, 1, 3, 0, 4, 1, 5, 3, 6, 0, 7, 0, 8, 0, 9, 4, 10, 1 },
                { 0, 0, 1, 0, 2, 1, 3, 0, 4, 1, 5, 3, 6, 0, 7, 0, 8, 0, 9, 4, 10, 2, 26, 1, 20, 1 },
                { 0, 0, 1, 0, 2, 1, 3, 0, 4, 1, 5, 3, 6, 0, 7, 0, 8, 0, 9, 4, 10, 2, 26, 1, 20, 2 },
                { 0, 0, 1, 0, 2, 1, 3, 0, 4, 1, 5, 0, 6, 1, 7, 0, 8, 0, 9, 4, 10, 0, 26, 1, 20, 3 },
                { 0, 0, 1, 0, 2, 1, 3, 0, 4, 1, 5, 0, 6, 2, 7, 0, 8, 0, 9, 4, 10, 0, 26, 1, 20, 3, 126, 1 },
                { 0, 0, 1, 0, 2, 1, 3, 0, 4, 1, 5, 0, 6, 2, 7, 0, 8, 0, 9, 4, 10, 0, 26, 1, 20, 4, 126, 1, 127, 1 },
                { 0, 0, 1, 2, 2, 1, 3, 0, 4, 1, 5, 0, 6, 2, 7, 0, 8, 0, 9, 4, 10, 0, 26, 1, 20, 4, 126, 1, 127, 1 }
        };
    }

    private static void resetGame()
    {
        // init player stats and equipment
        GameScreen.level = 1;
        GameScreen.hp = 5;
        GameScreen.agility = 4;
        GameScreen.charms = 2;
        GameScreen.dirY = 9;
        GameScreen.money = 0;
        World.player.maxHealth = (short) GameScreen.calcMaxHp();
        World.player.health = World.player.maxHealth;
        GameScreen.maxMp = (short) GameScreen.calcMaxSp();
        GameScreen.currentMp = GameScreen.maxMp;
        GameScreen.currentValue = 0;
        GameScreen.energy = 0;
        GameScreen.bonus = 0;

        // clear inventory
        GameScreen.inventory.clear();

        // starting items
        GameScreen.inventory.add(0);
        GameScreen.inventory.add(0);
        GameScreen.inventory.add(1);
        GameScreen.inventory.add(3);

        // give character starting appearance
        GameScreen.dataBuffer[0] = 0;
        GameScreen.dataBuffer[1] = 14;
        GameScreen.dataBuffer[2] = 26;
        GameScreen.dataBuffer[3] = 36;

        // clear item list
        GameScreen.bag.removeAllElements();

        for (int i = 0; i < GameData.tempBytes.length; i++)
        {
            // level 0
            GameData.tempBytes[i] = 0;
        }
        // Skills 4 and 5 get level 1, matching the starting spells below, because updateSlot uses
        // tempBytes[spellId] as spell power.
        GameData.tempBytes[4] = 1;
        GameData.tempBytes[5] = 1;

        // give character starting spells
        GameScreen.skillIds[0] = 4;
        GameScreen.skillIds[1] = 5;

        // assign starting equipment
        GameScreen.assignEquip(0, 0);
        GameScreen.assignEquip(1, 3);
        GameScreen.refreshEquipIndices();

        // starting location
        BaseCanvas.sceneIndex = 0;
        World.mapId = 1;
        World.subMapId = 1;
        World.startTileX = 7;
        World.startTileY = 17;
        World.startDirection = 0;
        World.startFacing = 0;
        // load map
        World.loadMap(World.mapId, World.subMapId);
        // init scene
        World.startSceneScript(0, true);

        Util.setSeed(Util.seed);
    }

    private static void startGameplay()
    {
        World.loadScene(World.mapId, World.subMapId, World.startTileX, World.startTileY, World.startDirection, World.startFacing, true);
    }

    private static void loadSwordImage()
    {
        Image image;

        // A negative entry means no sword image is loaded, and a null load leaves the cache
        // unchanged.
        if (GameScreen.dataBuffer[0] >= 0)
        {
            image = ImageLoader.loadImage("sword_0.pnp", false, GameScreen.dataBuffer[0], 0);
            if (image != null)
            {
                ImageCache.setImage("sword_0", image);
            }
        }
    }

    private static int getStatTotal(int stat)
    {
        int j;
        int i;
        int index;
        int damage;

        index = 0;
        damage = 0;
        if (stat == 0)
        {
            index = 1;
            damage = GameScreen.hp;
        }
        else if (stat == 1)
        {
            index = 2;
            damage = GameScreen.agility;
        }
        else if (stat == 2)
        {
            index = 3;
            damage = GameScreen.charms;
        }
        else if (stat == 3)
        {
            index = 4;
            damage = GameScreen.dirY;
        }
        j = 0;
        for (i = 0; i < GameScreen.dataBuffer.length; i += 1)
        {
            if (GameScreen.dataBuffer[i] != -1)
            {
                // add up stat bonuses
                j += GameData.rewardTable[(GameScreen.dataBuffer[i] * 7) + index];
            }
        }
        j += damage;
        return j;
    }

    private static int getEffectiveStat(int stat)
    {
        int j;
        int i;
        BossActor b;
        int damage;

        j = getStatTotal(stat);
        // This assumes the player is a BossActor, otherwise the cast throws.
        b = (BossActor) World.player;
        if (stat == 0)
        {
            // Attack gains 2 per level of tempBytes[3].
            j += GameData.tempBytes[3] << 1;
        }
        // While an effect is active, frames 12 to 15 boost stats 0 to 3 by 5% per level, with a
        // minimum of 1. Stat 3 instead gets a flat +5 per level. For example, 40 at level 3 gives
        // 40 + 6 = 46, and 5 at level 1 gives 5 + 1. A level of 0 or less leaves the stat
        // unboosted.
        if (b.effectTimer != -1)
        {
            // multiplier
            if ((i = GameData.tempBytes[b.frame]) <= 0)
            {
                return j;
            }
            if ((stat == 0) && ((b.frame == 12)))
            {
                damage = j * 5 * i / 100;
                damage = (damage == 0) ? (1) : (damage);
                j += damage;
            }
            else if (stat == 1 && ((b.frame == 13) ))
            {
                damage = j * 5 * i / 100;
                damage = (damage == 0) ? (1) : (damage);
                j += damage;
            }
            else if (stat == 2 && ((b.frame == 14)))
            {
                damage = j * 5 * i / 100;
                damage = (damage == 0) ? (1) : (damage);
                j += damage;
            }
            else if (stat == 3 && ((b.frame == 15)))
            {
                damage = 5 * i;
                j += damage;
            }
        }
        return j;
    }

    private static int calcMaxHp()
    {
        return 40 + (20 * GameScreen.level) + (GameData.tempBytes[6] * 20);
    }

    private static int calcMaxSp()
    {
        return 20 + (10 * GameScreen.level) + (GameData.tempBytes[7] * 10);
    }

    private static int expForNextLevel()
    {
        return 200 + (50 * GameScreen.level * (GameScreen.level - 1));
    }

    private static int calcDamage(int enemyId, boolean maxResist)
    {
        int def, atk, damage, range, jitter, sign;

        // get defense statistic
        def = GameData.enemyStats[(enemyId << 3) + 2];
        // player attack power
        atk = getEffectiveStat(0);
        // When maxResist is true, the enemy defense is ignored entirely.
        if (maxResist)
            def = 0;
        damage = atk - def;
        // get random signage
        sign = (Util.nextInt(0, 2)) == 0 ? 1 : 0;
        // determine amount by which to modify damage
        range = damage >> 3;
        if (range <= 1)
            range = 2;
        // calculate jitter
        jitter = Util.nextInt(0, range);
        damage = (damage <= 0) ? (Util.nextInt(0, 2)) : (sign != 0 ? damage + jitter : damage - jitter);
        return damage;
    }

    private static int calcSkillDamage(int enemyId)
    {
        // The local level shadows GameScreen.level. Here it is the enemy's resistance kind (1 to
        // 4), which picks tempBytes[8] to [11].
        int def, level, damage, range, jitter, sign;

        // get defense statistic
        def = GameData.enemyStats[(enemyId << 3) + 1];
        level = GameData.enemyStats[(enemyId << 3) + 3];
        damage = def - getEffectiveStat(1);
        // get random signage
        sign = (Util.nextInt(0, 2)) == 0 ? 1 : 0;
        // determine amount by which to modify damage
        range = damage >> 3;
        if (range <= 1)
            range = 2;
        // calculate jitter
        jitter = Util.nextInt(0, range);
        damage = (damage <= 0) ? (Util.nextInt(0, 2)) : (sign != 0 ? damage + jitter : damage - jitter);

        // reduce damage by the matching resistance level
        if (level != 0)
        {
            // Each resistance point removes 2%. For example, damage 50 with tempBytes[9] = 10
            // loses 50 * 20 / 100 = 10, giving 40.
            if (level == 1)
                range = damage * (GameData.tempBytes[8] << 1) / 100;
            else if (level == 2)
                range = damage * (GameData.tempBytes[9] << 1) / 100;
            else if (level == 3)
                range = damage * (GameData.tempBytes[10] << 1) / 100;
            else if (level == 4)
                range = damage * (GameData.tempBytes[11] << 1) / 100;
            if (range == 0)
                range = 0;
            damage -= range;
        }
        return damage;
    }

    private static void gainExp(int exp)
    {
        int maxExp;

        GameScreen.currentValue += exp * GameScreen.expMultiplier;

        // check for level up
        maxExp = GameScreen.expForNextLevel();
        // Only one level can be gained per call, and any surplus experience is dropped when the
        // counter resets to 0. The thresholds are 200 for level 1, 300 for level 2 and 500 for
        // level 3.
        if (GameScreen.currentValue >= maxExp)
        {
            GameScreen.level += 1;
            GameScreen.currentValue = 0;

            World.addEffect(-1, -1, -4, 0, 0, -32785 + 33, 0, World.player.posX, World.player.posY);

            GameScreen.energy += 1;
            GameScreen.bonus += 1;
            // The maximums are recomputed with the new level before the full restore, so the
            // restore fills to the raised values.
            World.player.maxHealth = (short) GameScreen.calcMaxHp();
            GameScreen.maxMp = (short) GameScreen.calcMaxSp();

            // full restore HP and MP
            World.player.health = World.player.maxHealth;
            GameScreen.currentMp = GameScreen.maxMp;

            World.addEffect(-1, -1, 24, 0, 0, -32785 + 33, 0, World.player.posX, World.player.posY);

            GameScreen.dirty = true;
        }
    }

    private static void useItem(int slot)
    {
        int item;
        boolean b;

        // 127 marks an empty slot
        if ((item = GameScreen.inventory.get(slot)) != 127)
        {
            if ((b = applyItemEffect(item)) == true)
            {
                // clear slot
                GameScreen.inventory.remove(slot);
            }
        }
        refreshEquipIndices();
    }

    private static boolean applyItemEffect(int itemId)
    {
        short health, mana;

        health = GameData.priceTable[(itemId * 3) + 0];
        mana = GameData.priceTable[(itemId * 3) + 1];
        // Health takes precedence, so an item with both values only heals. An item with neither
        // returns false and is not consumed.
        if (health != 0)
        {
            World.player.changeHealth(health);
        }
        else
        {
            if (mana != 0)
            {
                GameScreen.currentMp += mana;
                // MP from items never exceeds maxMp.
                if (GameScreen.currentMp > GameScreen.maxMp)
                    GameScreen.currentMp = GameScreen.maxMp;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    public static boolean addItem(byte ind, boolean force)
    {
        byte b;
        boolean inserted;

        inserted = false;

        // item bag full
        if ((force == false) && (GameScreen.bag.size() >= 20))
            return false;

        // insert item, keeping the list sorted
        for (int j = 0; j < GameScreen.bag.size(); j++)
        {
            b = ((Byte) GameScreen.bag.elementAt(j)).byteValue();
            if (ind <= b)
            {
                inserted = true;
                GameScreen.bag.insertElementAt(new Byte(ind), j);
                break;
            }
        }
        if (inserted == false)
        {
            GameScreen.bag.addElement(new Byte(ind));
        }
        return true;
    }

    private static void clearSlots()
    {
        for (int j = 0; j < GameScreen.skillIds.length; j++)
        {
            GameScreen.skillIds[j] = -1;
            GameScreen.slotCounts[j] = -1;
        }
    }

    private static void assignSlot(int slot, int spellId)
    {
        // A spell can sit in only one slot, so any earlier slot holding it is emptied first.
        for (int j = 0; j < GameScreen.skillIds.length; j++)
        {
            if (GameScreen.skillIds[j] == spellId)
            {
                GameScreen.skillIds[j] = -1;
                GameScreen.slotCounts[j] = -1;
            }
        }
        GameScreen.skillIds[slot] = spellId;
        GameScreen.slotCounts[slot] = 0;
    }

    private static void updateSlot(int slot)
    {
        byte mp;
        int spellId;
        int j;

        // empty
        if ((spellId = GameScreen.skillIds[slot]) == -1)
            return;

        // mana required for this spell
        mp = GameData.skillParams[(spellId * 3) + 2];

        if (GameScreen.slotCounts[slot] > 0)
            GameScreen.setMessage((byte) 5, 0);
        // not enough MP
        else if (GameScreen.currentMp < mp)
            GameScreen.setMessage((byte) 6, 0);

        // A cast happens only while the slot count is -1. The count is set to 0 once the spell is
        // cast, and a count above 0 only triggers message 5.
        if (GameScreen.slotCounts[slot] == -1)
        {
            // enough MP
            if (GameScreen.currentMp >= mp)
            {
                // spell power
                j = GameData.tempBytes[spellId];

                switch (spellId)
                {
                    case 0:
                        World.player.changeHealth(j * 10);
                        World.addEffect(-1, -1, 24, 0, 0, -32785 + 33, 0, World.player.posX, World.player.posY);
                        break;

                    case 4:
                        if (World.player.actionId == 9 || World.player.actionId == 12)
                            World.player.setAction(27, false);
                        break;

                    case 5:
                        World.player.setAction(24, false);
                        break;

                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        if (World.player.actionId == 9)
                            World.player.setAction(36 + 3, false);
                        ((BossActor) World.player).frame = spellId;
                        break;

                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        GameScreen.attackType = spellId;
                        World.player.setAction(36, false);
                        break;

                    case 21:
                        GameScreen.currentMp += j * 5;

                        if (GameScreen.currentMp > GameScreen.maxMp)
                            GameScreen.currentMp = GameScreen.maxMp;
                        World.addEffect(-1, -1, 25, 0, 0, -32785 + 33, 0, World.player.posX, World.player.posY);
                        break;
                }

                // MP is spent after the effect, so spell 21 first refills up to maxMp and then
                // pays its cost. For example, with maxMp 50, currentMp 48 and power 2, it refills
                // to 50 (capped from 58) and then subtracts the cost. Spell ids with no case still
                // cost MP and mark the slot.
                GameScreen.slotCounts[slot] = 0;
                GameScreen.currentMp -= mp;
            }
        }
    }

    private static void clearEquips()
    {
        for (int j = 0; j < GameScreen.counters.length; j++)
        {
            GameScreen.counters[j] = -1;
        }
    }

    private static void assignEquip(int slot, int equip)
    {
        // An equip id can occupy only one of the two slots.
        for (int j = 0; j < GameScreen.counters.length; j++)
        {
            if (GameScreen.counters[j] == equip)
                GameScreen.counters[j] = -1;
        }
        GameScreen.counters[slot] = equip;
        refreshEquipIndices();
    }

    /**
     * cursorVelocity caches the inventory position of each equipped id, as given by indexOf. It
     * must be recomputed after every inventory change, and an id no longer found empties its slot.
     */
    private static void refreshEquipIndices()
    {
        // look up the inventory positions of the assigned items
        GameScreen.cursorVelocity[0] = GameScreen.inventory.indexOf(GameScreen.counters[0]);
        GameScreen.cursorVelocity[1] = GameScreen.inventory.indexOf(GameScreen.counters[1]);
        if (GameScreen.cursorVelocity[0] == -1)
            GameScreen.counters[0] = -1;
        if (GameScreen.cursorVelocity[1] == -1)
            GameScreen.counters[1] = -1;
    }

    private static void useEquip(int slot)
    {
        int id;

        // The id is read before useItem, because useItem refreshes the equip indices and clears
        // this slot when the last copy is used. The effect below is then chosen from the captured
        // id.
        if ((id = GameScreen.counters[slot]) != -1)
        {
            GameScreen.useItem(GameScreen.cursorVelocity[slot]);
            // health effect
            if (GameData.priceTable[(id * 3) + 0] != 0)
            {
                World.addEffect(-1, -1, 24, 0, 0, -32785 + 33, 0, World.player.posX, World.player.posY);
            }
            else if (GameData.priceTable[(id * 3) + 1] != 0)
            {
                World.addEffect(-1, -1, 25, 0, 0, -32785 + 33, 0, World.player.posX, World.player.posY);
            }
        }
        refreshEquipIndices();
    }

    /*
     * Sets the given mode and resets its counters.
     */
    public static void resetCounters(byte i)
    {
        GameScreen.battleMode = i;
        GameScreen.cellScale = 0;
        GameScreen.counterB = 0;
        GameScreen.counterC = 0;
        GameScreen.counterD = 0;
        GameScreen.animFrame = 0;
        GameScreen.animTimer = 0;
        GameScreen.dirtyFlag = 0;
    }

    /*
     * Computes how many text lines fit into the two window layouts.
     */
    private static void computeLayout()
    {
        GameScreen.battleMode = 0;
        Util.setSeed(Util.seed);

        // This counts the text lines left after reserving space for three rows (chargeMax) or two
        // rows (charge) plus one line. For example, with scrollBaseY 208 and a 14-pixel line, this
        // gives 9 and 10.
        chargeMax = (byte) (((Settings.scrollBaseY - 8) - ((Util.lineHeight + Util.lineSpacing) * 3 + 4) - (Util.lineHeight + Util.lineSpacing + 2)) / (Util.lineSpacing + Util.lineHeight));
        charge = (byte) (((Settings.scrollBaseY - 8) - ((Util.lineHeight + Util.lineSpacing) * 2 + 4) - (Util.lineHeight + Util.lineSpacing + 2)) / (Util.lineSpacing + Util.lineHeight));
    }

    /*
     * Releases the animation images and the map.
     */
    private static void refreshSprites()
    {
        for (int i = 0; i < World.animations.length; i++)
        {
            if (World.animations[i] != null)
            {
                // This releases the images that stage 20 of advanceStage loads.
                World.animations[i].releaseImages();
            }
        }

        World.releaseMap();
    }
}
