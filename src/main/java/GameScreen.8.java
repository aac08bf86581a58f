import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseCanvas implements CommandListener, PlayerListener
{
    public static byte screenMode = 0;
    public static boolean soundOn = true;
    public static Image backgroundImage = null;
    public static byte menuIndex = 0;
    public static final int[] keyMasks = {1, 1, 2, 2, 4, 8, 4, 8, 16384, 32768};
    public static int frameCounter = 0;
    public static int effectTimer = 0;
    public static short currentWeapon = 0;
    public static short currentArmor = 0;
    public static int money = 0;
    public static short statsEnergy = 0;
    public static short maxStatsEnergy = 0;
    public static short statPoints = 0;
    public static short dirCounter = 0;
    public static short weaknesses = 0;
    public static short strengths = 0;
    public static short currentValue = 1;
    public static byte[] attackEffects = new byte[4];
    public static byte expMultiplier = 1;
    public static ItemBag inventory = new ItemBag(10);
    public static Vector consumables = new Vector();
    public static int[] weaponTypes = new int[4];
    public static int[] weaponLevels = new int[4];
    public static int[] armorTypes = new int[2];
    public static int selectedIndex = 0;
    public static boolean needFullRefresh = false;
    public byte selectedSlot = -1;
    public static int targetIndex = -1;
    public static byte dialogStep = 0;
    public static int messageTimer = 0;
    public static byte cursor = 0;
    public static String[] lines = null;
    public static int volume = 50;
    String inputResult;
    TextBox inputBox;
    // States of the SMS purchase dialog
    public int currentScreen = -1;
    /**
     * The state values are plain ints compared against currentScreen. The initial -1 equals
     * stateIdle.
     */
    public int stateTimer = 0;
    public int stateIdle = -1;
    public int stateShowOffer = 0;
    public int stateSending = 1;
    public int stateSent = 2;
    public int stateShowResult = 3;
    public int stateSendFailed = 4;
    public int selectedOffer = -1;
    public static boolean gameWon = false;

    private static void loadOptions() {
        byte[] data;
        // The options record is three bytes: volume, experience multiplier, then a won flag where
        // only 1 means true.
        if((data = BaseCanvas.loadRecord("LEVEL9OPTION")) != null) {
            ByteArrayInputStream stream = null;
            DataInputStream in = null;
            try {
                stream = new ByteArrayInputStream(data);
                in = new DataInputStream(stream);
                volume = in.readByte();
                expMultiplier = in.readByte();
                gameWon = in.readByte() == 1;
                in.close();
                stream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            } finally {
                try {
                    in.close();
                    stream.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private static void saveGame() {
        byte[] data = null;
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;

        try {
            stream = new ByteArrayOutputStream();
            out = new DataOutputStream(stream);
            out.writeShort(currentValue);
            out.writeShort(statPoints);
            out.writeShort(dirCounter);
            out.writeShort(weaknesses);
            out.writeShort(strengths);
            out.writeInt(money);
            out.writeShort(GameWorld.player.health);
            out.writeShort(statsEnergy);
            out.writeInt(effectTimer);
            out.writeShort(currentWeapon);
            out.writeShort(currentArmor);
            byte[] bagData = inventory.serialize();
            out.writeInt(bagData.length);
            out.write(bagData);
            out.writeByte(attackEffects[0]);
            out.writeByte(attackEffects[1]);
            out.writeByte(attackEffects[2]);
            out.writeByte(attackEffects[3]);
            out.writeShort(consumables.size());

            // Always 20 slots, empty ones written as -1
            for(int slot = 0; slot < 20; ++slot) {
                byte value;
                if(slot < consumables.size()) {
                    value = ((Byte)consumables.elementAt(slot)).byteValue();
                    out.writeByte(value);
                } else {
                    value = -1;
                    out.writeByte(value);
                }
            }

            for(int idx = 0; idx < GameText.tempBytes.length; ++idx) {
                out.writeByte(GameText.tempBytes[idx]);
            }

            out.writeInt(BaseCanvas.playTime);
            out.writeByte(GameWorld.mapId);
            out.writeByte(GameWorld.subMapId);
            out.writeByte(GameWorld.startFacing);
            // Position is saved in whole tiles and truncated. With a tileSize of 16, posX 70 is
            // stored as tile 4.
            out.writeByte(GameWorld.player.posX / Config.tileSize);
            out.writeByte(GameWorld.player.posY / Config.tileSize);
            out.writeByte(GameWorld.player.getDirection());
            out.writeUTF(BaseCanvas.playerName);

            // Each weapon is a one-byte type followed by a two-byte level. loadGame reads them
            // back in the same interleaved order.
            for(int idx = 0; idx < weaponTypes.length; ++idx) {
                out.writeByte(weaponTypes[idx]);
                out.writeShort(weaponLevels[idx]);
            }

            for(int idx = 0; idx < armorTypes.length; ++idx) {
                out.writeByte(armorTypes[idx]);
            }

            data = stream.toByteArray();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                out.close();
                stream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        BaseCanvas.saveRecord(data, "LEVEL9");
    }

    private static boolean loadGame() {
        byte[] data;
        // Returns false when no record exists or any read fails. Fields assigned before a failing
        // read keep their new values. The order of reads must mirror saveGame field for field.
        if((data = BaseCanvas.loadRecord("LEVEL9")) != null) {
            ByteArrayInputStream stream = null;
            DataInputStream in = null;

            try {
                stream = new ByteArrayInputStream(data);
                in = new DataInputStream(stream);
                currentValue = in.readShort();
                statPoints = in.readShort();
                dirCounter = in.readShort();
                weaknesses = in.readShort();
                strengths = in.readShort();
                money = in.readInt();
                GameWorld.player.health = in.readShort();
                statsEnergy = in.readShort();
                effectTimer = in.readInt();
                // Maximum HP and SP are recomputed rather than stored. The loaded health and
                // energy are clamped down to those maxima.
                GameWorld.player.maxHealth = (short) calcMaxHp();
                if(GameWorld.player.health > GameWorld.player.maxHealth) {
                    GameWorld.player.health = GameWorld.player.maxHealth;
                }
                maxStatsEnergy = (short) calcMaxSp();
                if(statsEnergy > maxStatsEnergy) {
                    statsEnergy = maxStatsEnergy;
                }
                currentWeapon = in.readShort();
                currentArmor = in.readShort();
                // The bag block is length-prefixed, so its size can change without shifting the
                // fields after it.
                byte[] bagData = new byte[in.readInt()];
                in.read(bagData);
                inventory.deserialize(bagData);
                attackEffects[0] = in.readByte();
                attackEffects[1] = in.readByte();
                attackEffects[2] = in.readByte();
                attackEffects[3] = in.readByte();
                consumables.removeAllElements();
                short count = in.readShort();

                // Exactly 20 bytes always follow the count, and only the first count of them are
                // kept. A stored count above 20 still reads just 20 values.
                for(int slot = 0; slot < 20; ++slot) {
                    if(slot < count) {
                        byte value = in.readByte();
                        consumables.addElement(new Byte(value));
                    } else {
                        in.readByte();
                    }
                }

                for(int idx = 0; idx < GameText.tempBytes.length; ++idx) {
                    GameText.tempBytes[idx] = in.readByte();
                }

                BaseCanvas.playTime = in.readInt();
                GameWorld.mapId = in.readByte();
                GameWorld.subMapId = in.readByte();
                GameWorld.startFacing = in.readByte();
                // These are the tile coordinates saved from posX and posY divided by tileSize.
                // readByte sign-extends, so only tiles 0 to 127 come back unchanged.
                GameWorld.startTileX = in.readByte();
                GameWorld.startTileY = in.readByte();
                GameWorld.startDirection = in.readByte();
                BaseCanvas.playerName = in.readUTF();

                for(int idx = 0; idx < weaponTypes.length; ++idx) {
                    weaponTypes[idx] = in.readByte();
                    weaponLevels[idx] = in.readShort();
                }

                for(int idx = 0; idx < armorTypes.length; ++idx) {
                    armorTypes[idx] = in.readByte();
                }

                refreshEquipIndices();
            } catch (Exception e1) {
                e1.printStackTrace();
                return false;
            } finally {
                try {
                    in.close();
                    stream.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private void showInput(String title, String text, int maxSize, int constraints) {
        // A null inputResult means the box is still open. An empty string means cancelled, empty
        // or rejected input.
        this.inputResult = null;
        this.inputBox = new TextBox(title, text, maxSize, constraints);
        // Command types 4 and 2 are OK and BACK. commandAction tells them apart only by label
        // text, so the two labels must differ.
        this.inputBox.addCommand(new Command(GameText.buttonLabels[0], 4, 1));
        this.inputBox.addCommand(new Command(GameText.buttonLabels[1], 2, 1));
        this.inputBox.setCommandListener(this);
        Display.getDisplay(BaseCanvas.midlet).setCurrent(this.inputBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(BaseCanvas.midlet);
        // Commands are handled only while this canvas is not the current screen, i.e. while the
        // text box is showing.
        if (GameWorld.getCurrentDisplayable() != this) {
            if (command.getLabel().compareTo(GameText.buttonLabels[0]) == 0) {
                if (this.inputBox.getString() != null && this.inputBox.getString().length() != 0) {
                    // Any constraint value with either of the two low bits set goes through the
                    // numeric check. All other values accept text as typed.
                    if ((this.inputBox.getConstraints() & 2) == 0 && (this.inputBox.getConstraints() & 3) == 0) {
                        this.inputResult = this.inputBox.getString();
                    } else {
                        // Numeric input: accept only if it parses as a number
                        try {
                            String text = this.inputBox.getString();
                            // Longer input is parsed as two pieces so that digit strings too big
                            // for one int can still pass. For example, "12345678901" is checked as
                            // "678901" and "12345".
                            if (text.length() > 6) {
                                Integer.valueOf(text.substring(5));
                                Integer.valueOf(text.substring(0, 5));
                            } else {
                                Integer.valueOf(text);
                            }

                            this.inputResult = this.inputBox.getString();
                        } catch (Exception e1) {
                            this.inputResult = "";
                        }
                    }
                } else {
                    this.inputResult = "";
                }

                Display.getDisplay(BaseCanvas.midlet).setCurrent(this);
            }

            if (command.getLabel().compareTo(GameText.buttonLabels[1]) == 0) {
                this.inputResult = "";
                Display.getDisplay(BaseCanvas.midlet).setCurrent(this);
            }
        }
    }

    private void selectOption(int offer) {
        // Opening an offer always restarts the dialog at the offer page with a fresh timer.
        this.selectedOffer = offer;
        this.setWrappedText(GameText.shopDialogs[offer], Config.screenWidth - 10);
        this.stateTimer = 0;
        this.currentScreen = this.stateShowOffer;
    }

    private void performAction()
    {
        // The timer counts calls since the last state change. Every transition below resets it to
        // 0.
        ++this.stateTimer;
        if(this.currentScreen == this.stateShowOffer)
        {
            if(BaseCanvas.isConfirmPressed())
            {
                this.currentScreen = this.stateSending;
                this.stateTimer = 0;
            }
            else if(BaseCanvas.isBackPressed())
            {
                this.currentScreen = this.stateIdle;
                this.stateTimer = 0;
                this.selectedOffer = -1;
            }

            updateScroll();
            return;
        }

        if(this.currentScreen == this.stateSending)
        {
            // Waiting until the second tick gives the sending text in paintMenu2 a frame to appear
            // before the send call runs.
            if(this.stateTimer > 1)
            {
                GameWorld.now();
                boolean sent = GameUtil.sendSms("SMS_CODE_PLACEHOLDER", "10600000");
                GameWorld.now();
                if(!sent)
                {
                    // The failed state keeps selectedOffer, so confirming there resends for the
                    // same offer.
                    this.currentScreen = this.stateSendFailed;
                    this.stateTimer = 0;
                    this.setWrappedText("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u65b0\u53d1\u9001?", Config.screenWidth - 10);
                    return;
                }

                this.currentScreen = this.stateSent;
                this.stateTimer = 0;
            }
        }
        else if(this.currentScreen == this.stateSent)
        {
            // The rewards and the extra text for offer 2 both depend on this single roll, so they
            // always describe the same outcome.
            int roll = GameUtil.randomInt(0, 4);
            // Rewards are applied exactly once, because this state moves straight to the result
            // page. applyRewards reads selectedOffer, so it must run before selectedOffer is
            // cleared below.
            this.applyRewards(roll);
            String message = GameText.rewardDialogs[this.selectedOffer];
            if(this.selectedOffer == 2)
            {
                if(roll == 0)
                {
                    // The item index and gold amount in each of these messages must match the
                    // matching roll branch in applyRewards.
                    message = new StringBuffer().append(message).append(GameText.equipmentNames[11]).append("\u548c6000\u91d1\u5e01\u3002\u540c\u65f6\u8fdb\u884c\u4e86\u5373\u65f6\u5b58\u50a8\u8fdb\u5ea6\uff0c\u7ee7\u7eed\u6e38\u620f\u5c06\u4f1a\u4ece\u8fd9\u91cc\u5f00\u59cb\uff0c\u83b7\u5f97\u7684\u88c5\u5907\u4e0d\u4f1a\u6d88\u5931\u3002").toString();
                }
                else if(roll == 1)
                {
                    message = new StringBuffer().append(message).append(GameText.equipmentNames[23]).append("\u548c4000\u91d1\u5e01\u3002\u540c\u65f6\u8fdb\u884c\u4e86\u5373\u65f6\u5b58\u50a8\u8fdb\u5ea6\uff0c\u7ee7\u7eed\u6e38\u620f\u5c06\u4f1a\u4ece\u8fd9\u91cc\u5f00\u59cb\uff0c\u83b7\u5f97\u7684\u88c5\u5907\u4e0d\u4f1a\u6d88\u5931\u3002").toString();
                }
                else if(roll == 2)
                {
                    message = new StringBuffer().append(message).append(GameText.equipmentNames[33]).append("\u548c8000\u91d1\u5e01\u3002\u540c\u65f6\u8fdb\u884c\u4e86\u5373\u65f6\u5b58\u50a8\u8fdb\u5ea6\uff0c\u7ee7\u7eed\u6e38\u620f\u5c06\u4f1a\u4ece\u8fd9\u91cc\u5f00\u59cb\uff0c\u83b7\u5f97\u7684\u88c5\u5907\u4e0d\u4f1a\u6d88\u5931\u3002").toString();
                }
                else if(roll == 3)
                {
                    message = new StringBuffer().append(message).append(GameText.equipmentNames[42]).append("\u548c9000\u91d1\u5e01\u3002\u540c\u65f6\u8fdb\u884c\u4e86\u5373\u65f6\u5b58\u50a8\u8fdb\u5ea6\uff0c\u7ee7\u7eed\u6e38\u620f\u5c06\u4f1a\u4ece\u8fd9\u91cc\u5f00\u59cb\uff0c\u83b7\u5f97\u7684\u88c5\u5907\u4e0d\u4f1a\u6d88\u5931\u3002").toString();
                }
            }

            this.setWrappedText(message, Config.screenWidth - 10);
            this.currentScreen = this.stateShowResult;
            this.stateTimer = 0;
            this.selectedOffer = -1;
        }
        else if(this.currentScreen == this.stateShowResult)
        {
            if(BaseCanvas.isConfirmPressed() || BaseCanvas.isBackPressed())
            {
                this.currentScreen = this.stateIdle;
                this.stateTimer = 0;
                this.selectedOffer = -1;
            }
        }
        else if(this.currentScreen == this.stateSendFailed)
        {
            if(BaseCanvas.isConfirmPressed())
            {
                this.currentScreen = this.stateSending;
                this.stateTimer = 0;
                return;
            }

            if(BaseCanvas.isBackPressed())
            {
                this.currentScreen = this.stateIdle;
                this.stateTimer = 0;
                this.selectedOffer = -1;
            }
        }
    }

    private void paintMenu2(Graphics graphics) {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.setColor(168, 136, 64);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        GameUtil.drawFrame(graphics, 4, 4, Config.screenWidth - 8, Config.screenHeight - 8);
        int leftKey;
        int rightKey;
        // In idle and other states only the background and frame are drawn. Sending and sent show
        // a fixed centred line with no soft keys.
        if(this.currentScreen != this.stateShowOffer && this.currentScreen != this.stateShowResult && this.currentScreen != this.stateSendFailed) {
            if(this.currentScreen != this.stateSending && this.currentScreen != this.stateSent) {
                return;
            }

            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setColor(0, 58, 189);
            // Anchor 17 is HCENTER plus TOP. The shift applies to the whole difference, because
            // minus binds tighter than >>.
            graphics.drawString("\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u5019...", Config.screenWidth >> 1, Config.screenHeight - GameUtil.fontHeight >> 1, 17);
            leftKey = -1;
            rightKey = -1;
        } else {
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            int lineHeight = GameUtil.fontHeight + GameUtil.lineGap;
            // With screenHeight 208, fontHeight 16 and lineGap 2, a line is 18 pixels, so (208 -
            // 16 - 6) / 18 = 10 lines fit.
            int visibleLines = (Config.screenHeight - GameUtil.fontHeight - 6) / lineHeight;
            if(lines.length < visibleLines) {
                visibleLines = lines.length;
            }

            // The text block is centred above the soft-key row. Continuing the example above with
            // 4 lines, y = (208 - 16 - 72) >> 1 = 60.
            drawScrollText(graphics, 5, Config.screenHeight - GameUtil.fontHeight - visibleLines * lineHeight >> 1, Config.screenWidth - 10, visibleLines * lineHeight);
            leftKey = 0;
            rightKey = 1;
        }

        drawSoftKeys(graphics, leftKey, rightKey, false);
    }

    private void applyRewards(int roll)
    {
        if(this.selectedOffer == 0)
        {
            currentWeapon += 5;
        }
        else if(this.selectedOffer == 1)
        {
            expMultiplier = 3;
        }
        else if(this.selectedOffer == 2)
        {
            // Item ids and gold here must stay in step with the message text built for offer 2 in
            // performAction.
            if(roll == 0)
            {
                this.addItem((byte)11, true);
                money += 6000;
            }
            else if(roll == 1)
            {
                this.addItem((byte)23, true);
                money += 4000;
            }
            else if(roll == 2)
            {
                this.addItem((byte)33, true);
                money += 8000;
            }
            else if(roll == 3)
            {
                this.addItem((byte)42, true);
                money += 9000;
            }
        }
        else if(this.selectedOffer == 3)
        {
            money += 30000;
        }
        else if(this.selectedOffer == 4)
        {
            this.addItem((byte)13, true);
        }
        else if(this.selectedOffer == 5)
        {
            this.addItem((byte)25, true);
        }
        else if(this.selectedOffer == 6)
        {
            this.addItem((byte)35, true);
        }
        else if(this.selectedOffer == 7)
        {
            this.addItem((byte)44, true);
        }
        else if(this.selectedOffer == 8)
        {
            GameWorld.loadScene((byte)0, (byte)0, (byte)32, (byte)32, (byte)4, (byte)0, true);
        }
        else if(this.selectedOffer == 9)
        {
            // Full restore of health and energy
            GameWorld.player.maxHealth = (short)calcMaxHp();
            maxStatsEnergy = (short)calcMaxSp();
            // Maximum values are recomputed first so the refill goes up to the current maxima.
            GameWorld.player.health = GameWorld.player.maxHealth;
            statsEnergy = maxStatsEnergy;
            GameWorld.player.pushAction(9, true);
            GameWorld.sendSpell(-1, -1, 24, 0, 0, -32752, 0, GameWorld.player.posX, GameWorld.player.posY);
            needFullRefresh = true;

            // Only actors within range 20 of the player get the attack animation. Index 0 is not
            // visited.
            for(int idx = 1; idx < 48; ++idx)
            {
                if(GameWorld.actors[idx].used && ((BossActor)GameWorld.actors[idx]).isMatch() && GameWorld.player.isWithinRange(GameWorld.actors[idx], 20))
                {
                    this.performAttackAnimation((BossActor)GameWorld.actors[idx], 48);
                }
            }

            GameUtil.playSound(GameUtil.restoreSound);
        }
        else if(this.selectedOffer == 10)
        {
            gameWon = true;
        }

        // Every reward is persisted straight away. The progress record holds items, money and
        // position, and the options record holds expMultiplier and gameWon, which loadOptions
        // reads back.
        saveGame();
        saveOptions();
    }
}
