import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that paints the scene and every in-game menu screen. Character stats, money, equipment
 * and the cursors of each screen are kept in public static fields.
 */
public final class GameScreen extends BaseCanvas
    implements CommandListener, PlayerListener
{

    public static byte currentMenu = -1;
    public static byte difficulty = 0;
    public static boolean soundEnabled = true;
    public static Image[] menuImages = new Image[16];
    public static Image iconImage = null;
    public static byte menuIndex = 0;
    public static byte menuCount = 0;
    public static byte focusIndex = 0;
    public static boolean confirmed = false;
    public static final int[] bitValues = {
        1, 1, 2, 2, 4, 8, 4, 8, 16384, 32768
    };
    public static int cheatProgress = 0;
    // current experience points
    public static int currentValue = 0;
    // unspent skill points
    public static short energy = 0;
    // unspent stat points
    public static short bonus = 0;
    public static int money = 0;
    public static short currentMp = 0;
    public static short maxMp = 0;
    public static short hp = 0;
    public static short agility = 0;
    public static short level = 1;
    // equipped item per slot, -1 when the slot is empty
    public static byte[] dataBuffer = new byte[4];
    public static ByteStore inventory = new ByteStore(10);
    // unequipped equipment ids (Byte)
    public static Vector bag = new Vector();
    // open menu screen, 0 when the scene is shown
    public static byte battleMode = 0;
    /**
     * Size of the opening menu box in thirds of the screen; 3 fills the screen.
     */
    public static int cellScale = 0;
    /**
     * Selected row of the main menu.
     */
    public static byte hintState = 0;
    // selected row
    public static byte counterB = 0;
    // scroll offset of a list
    public static byte counterC = 0;
    /**
     * Step within the open menu screen. On most screens 0 means plain list navigation with no menu
     * over it.
     */
    public static byte subState = 0;
    /**
     * Visible rows in the item list; the item shop shows one fewer.
     */
    public static byte charge = 1;
    /**
     * Visible rows in the equipment list; the equipment shop shows one fewer.
     */
    public static byte chargeMax = 1;
    /**
     * Eased horizontal scroll offset of the skill tree.
     */
    public static int animFrame = 0;
    /**
     * Eased vertical scroll offset of the skill tree.
     */
    public static int animTimer = 0;
    /**
     * Which skill-detail button the cursor is on; 0 is the left one.
     */
    public static byte dirtyFlag = 0;
    /**
     * When set, the next scene frame is painted white once.
     */
    public static boolean dirty = false;

    // Draws the open menu screen, or the scene with its HUD when no menu is open.
    private void drawScreen(Graphics graphics)
    {
        if(battleMode == 0)
        {
            Scene.paintScene(graphics);
            drawHudBanner(graphics);
            drawMessage(graphics);
            // Soft keys 2 and 3 appear only while the scene is in mode 0 and the text panel is in
            // its expected state; otherwise both keys are passed as -1.
            if(Scene.sceneMode == 0 && TextPanel.getState() == TextPanel.expectedState)
            {
                drawSoftKeys(graphics, 2, 3, false);
            } else
            {
                drawSoftKeys(graphics, -1, -1, false);
            }
            // Paints the whole screen white for one frame and then clears the flag, so the flash
            // happens once. The clip is reset first so the fill covers everything.
            if(dirty)
            {
                graphics.setClip(0, 0, Screen.width, Screen.height);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, Screen.width, Screen.height);
                dirty = false;
            }
            // Returns early, so the shared soft-key call at the end runs only for menu screens.
            return;
        }
        // This colour is the backdrop every menu case fills the screen with, and the frame of the
        // growing box in case 1.
        graphics.setColor(168, 136, 64);
        // Left soft key for the shared call at the end. Option subscreens 1 and 2 change it to -1.
        int leftKey = 0;
        switch(battleMode)
        {
        case 1:
        {
            // opening animation of the menu box
            int cellWidth = Screen.width / 3;
            int cellHeight = Screen.height / 3;
            int boxWidth = cellScale * cellWidth;
            int boxHeight = cellScale * cellHeight;
            int boxX = (Screen.width - boxWidth) >> 1;
            int boxY = (Screen.height - boxHeight) >> 1;
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            TextPanel.drawPanel(graphics, boxX + 4, boxY + 4, boxWidth - 8, boxHeight - 8);
            return;
        }

        case 2:
        {
            // main menu with the character summary
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            int menuWidth = Screen.width / 3 - 4;
            int menuHeight = Screen.height - 8;
            TextPanel.drawPanel(graphics, 4, 4, menuWidth, menuHeight);
            // Six rows are spread over seven slots, with the text centred on each slot boundary. A
            // 200-pixel menu gives 28-pixel rows, the first centred at y 28.
            int rowHeight = menuHeight / 7;
            int rowY = rowHeight - (TextPanel.fontHeight >> 1);
            for(int row = 0; row < 6; row++)
            {
                graphics.setClip(0, 0, Screen.width, Screen.height);
                // The sixth row uses texts[88], because texts[5] labels the HP block on the right.
                drawLabeledButton(graphics, row < 5 ? GameData.texts[row] : GameData.texts[88], 18, rowY, 20, false);
                if(hintState == row)
                {
                    drawArrowIcon(graphics, 5, rowY + (TextPanel.fontHeight >> 1), true);
                }
                rowY += rowHeight;
            }

            int panelX = 4 + menuWidth + 4;
            TextPanel.drawPanel(graphics, panelX, 4, 32, 32);
            Scene.player.sprite.draw(graphics, 6, panelX + 16, 32, false, false);
            // Two thirds of the width, minus the margins and the 32-pixel portrait panel, so the
            // level panel fits beside the portrait.
            int nameWidth = Screen.width / 3 * 2 - 12 - 32;
            panelX += 36;
            TextPanel.drawPanel(graphics, panelX, 4, nameWidth, 32);
            drawUpperText(graphics, panelX + 4, 8, "LV");
            drawSymbolText(graphics, panelX + 30, 9, String.valueOf(level), 1, 0);
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, BaseCanvas.dialogSpeed, panelX + 4, 16, 20, false);
            int statsX = Screen.width / 3 + 4;
            int statsWidth = Screen.width / 3 * 2 - 8;
            int statsHeight = Screen.height - 40 - 4;
            TextPanel.drawPanel(graphics, statsX, 40, statsWidth, statsHeight);
            // Each stat block is a label line, a value line and statGap, so each block takes a
            // quarter of statsHeight. For example, statsHeight 160 with a 16-pixel line gives
            // statGap 24.
            int statGap = statsHeight / 4 - (TextPanel.fontHeight + TextPanel.lineGap);
            statsX += 4;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[5], statsX, 44, 20, false);
            drawUpperText(graphics, statsX + 50, 44 + (TextPanel.fontHeight >> 1) - 4, "HP");
            int valueY = 44 + (TextPanel.fontHeight + TextPanel.lineGap);
            drawSymbolText(graphics, statsX + (statsWidth >> 1) + 10, valueY, (new StringBuffer()).append(Scene.player.health).append("/").append(Scene.player.maxHealth).toString(), 0, 0);
            drawHealthBar(graphics, statsX + (statsWidth >> 1) + 10 - 31, valueY + 9, 0xf81818, 56, Scene.player.health, Scene.player.maxHealth);
            int labelY = valueY + statGap;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[6], statsX, labelY, 20, false);
            drawUpperText(graphics, statsX + 50, labelY + (TextPanel.fontHeight >> 1) - 4, "MP");
            valueY = labelY + (TextPanel.fontHeight + TextPanel.lineGap);
            drawSymbolText(graphics, statsX + (statsWidth >> 1) + 10, valueY, (new StringBuffer()).append(currentMp).append("/").append(maxMp).toString(), 0, 0);
            drawHealthBar(graphics, statsX + (statsWidth >> 1) + 10 - 31, valueY + 9, 0x1818f8, 56, currentMp, maxMp);
            labelY = valueY + statGap;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[80], statsX, labelY, 20, false);
            drawUpperText(graphics, statsX + 50, labelY + (TextPanel.fontHeight >> 1) - 4, "EXP");
            valueY = labelY + (TextPanel.fontHeight + TextPanel.lineGap);
            int expNeeded = expForNextLevel();
            drawSymbolText(graphics, statsX + (statsWidth >> 1) + 10, valueY, (new StringBuffer()).append(currentValue).append("/").append(expNeeded).toString(), 0, 0);
            drawHealthBar(graphics, statsX + (statsWidth >> 1) + 10 - 31, valueY + 9, 0xffffff, 56, currentValue, expNeeded);
            labelY = valueY + statGap;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[53], statsX, labelY, 20, false);
            drawUpperText(graphics, statsX + 50, labelY + (TextPanel.fontHeight >> 1) - 4, "MONEY");
            drawSymbolText(graphics, statsX + (statsWidth >> 1) + 10, labelY + (TextPanel.fontHeight + TextPanel.lineGap), String.valueOf(money), -1, 0);
            break;
        }

        case 3:
        {
            // equipment slots and stat point allocation
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            int panelWidth = Screen.width - 8;
            int panelHeight = (Screen.height - 8) - (TextPanel.lineGap + TextPanel.fontHeight + 4);
            TextPanel.drawPanel(graphics, 4, 4, panelWidth, panelHeight);
            Scene.player.sprite.draw(graphics, 31, 4 + (panelWidth >> 1), 61, false, false);
            graphics.setClip(0, 0, Screen.width, Screen.height);
            graphics.setColor(0x583808);
            int leftX = 4 + (panelWidth >> 2) - 10;
            int rightX = 4 + (panelWidth >> 2) * 3;
            // Each connector is drawn twice, one pixel apart, to make two-pixel lines. The y
            // values are fixed and do not follow the screen height.
            graphics.drawLine(leftX, 31, leftX, 55);
            graphics.drawLine(leftX + 1, 31, leftX + 1, 55);
            graphics.drawLine(leftX, 55, leftX + 30, 55);
            graphics.drawLine(leftX + 1, 54, leftX + 30, 54);
            graphics.drawLine(leftX, 71, leftX, 66);
            graphics.drawLine(leftX + 1, 71, leftX + 1, 66);
            graphics.drawLine(leftX, 66, leftX + 45, 66);
            graphics.drawLine(leftX + 1, 67, leftX + 45, 67);
            graphics.drawLine(rightX, 31, rightX, 48);
            graphics.drawLine(rightX + 1, 31, rightX + 1, 48);
            graphics.drawLine(rightX, 48, rightX - 30, 48);
            graphics.drawLine(rightX + 1, 47, rightX - 30, 47);
            graphics.drawLine(rightX, 71, rightX, 54);
            graphics.drawLine(rightX + 1, 71, rightX + 1, 54);
            graphics.drawLine(rightX, 54, rightX - 30, 54);
            graphics.drawLine(rightX + 1, 53, rightX - 30, 53);
            drawIconWithBadge(graphics, 9, 14, dataBuffer[0], false);
            graphics.setClip(0, 0, Screen.width, Screen.height);
            // An empty slot (-1) shows that slot's placeholder, texts[11] to texts[14], in place
            // of an item name.
            drawLabeledButton(graphics, dataBuffer[0] == -1 ? GameData.texts[11] : GameData.equipNames[dataBuffer[0]], 25, 14 - ((TextPanel.fontHeight - 14) >> 1), 20, false);
            drawIconWithBadge(graphics, 9 + (panelWidth >> 1), 14, dataBuffer[1], false);
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, dataBuffer[1] == -1 ? GameData.texts[12] : GameData.equipNames[dataBuffer[1]], 9 + (panelWidth >> 1) + 16, 14 - ((TextPanel.fontHeight - 14) >> 1), 20, false);
            int slotY = 14 + (TextPanel.lineGap + TextPanel.fontHeight);
            slotY += 40;
            drawIconWithBadge(graphics, 9, slotY, dataBuffer[2], false);
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, dataBuffer[2] == -1 ? GameData.texts[13] : GameData.equipNames[dataBuffer[2]], 25, slotY - ((TextPanel.fontHeight - 14) >> 1), 20, false);
            drawIconWithBadge(graphics, 9 + (panelWidth >> 1), slotY, dataBuffer[3], false);
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, dataBuffer[3] == -1 ? GameData.texts[14] : GameData.equipNames[dataBuffer[3]], 9 + (panelWidth >> 1) + 16, slotY - ((TextPanel.fontHeight - 14) >> 1), 20, false);
            int statsTop = slotY + (TextPanel.lineGap + TextPanel.fontHeight);
            int statStep = (panelHeight - statsTop) / 4;
            // The first stat row starts half a step down, rounded up: with statStep 25 it sits 13
            // pixels below statsTop. Later rows advance by statStep + 5.
            int statY = statsTop + (statStep - (statStep >> 1));
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[7], 32, statY, 20, false);
            drawUpperText(graphics, 32 + (TextPanel.charWidth << 1) + 2, statY + (TextPanel.fontHeight >> 1) - 4, "ATK");
            drawSymbolText(graphics, 12 + (panelWidth >> 1) + 40, statY + (TextPanel.fontHeight >> 1) - 3, String.valueOf(getEffectiveStat(0)), -1, 0);
            drawHorizontalRule(graphics, 12, statY + (TextPanel.lineGap + TextPanel.fontHeight), panelWidth - 23);
            if(counterB == 0)
            {
                drawArrowIcon(graphics, 12, statY + 7, subState == 0);
            }
            statY += statStep;
            statY += 5;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[8], 32, statY, 20, false);
            drawUpperText(graphics, 32 + (TextPanel.charWidth << 1) + 2, statY + (TextPanel.fontHeight >> 1) - 4, "DEF");
            drawSymbolText(graphics, 12 + (panelWidth >> 1) + 40, statY + (TextPanel.fontHeight >> 1) - 3, String.valueOf(getEffectiveStat(1)), -1, 0);
            drawHorizontalRule(graphics, 12, statY + (TextPanel.lineGap + TextPanel.fontHeight), panelWidth - 23);
            if(counterB == 1)
            {
                drawArrowIcon(graphics, 12, statY + 7, subState == 0);
            }
            statY += statStep;
            statY += 5;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[9], 32, statY, 20, false);
            drawUpperText(graphics, 32 + (TextPanel.charWidth << 1) + 2, statY + (TextPanel.fontHeight >> 1) - 4, "AGL");
            drawSymbolText(graphics, 12 + (panelWidth >> 1) + 40, statY + (TextPanel.fontHeight >> 1) - 3, String.valueOf(getEffectiveStat(2)), -1, 0);
            drawHorizontalRule(graphics, 12, statY + (TextPanel.lineGap + TextPanel.fontHeight), panelWidth - 23);
            if(counterB == 2)
            {
                drawArrowIcon(graphics, 12, statY + 7, subState == 0);
            }
            int bottomHeight = TextPanel.lineGap + TextPanel.fontHeight;
            int bottomY = Screen.height - bottomHeight - 4;
            TextPanel.drawPanel(graphics, 4, bottomY, panelWidth, bottomHeight);
            bottomY++;
            drawLabeledButton(graphics, (new StringBuffer()).append(GameData.texts[63]).append(bonus).toString(), 4 + (panelWidth >> 1), bottomY, 17, false);
            if(subState != 0)
            {
                drawMenu(graphics);
            }
            break;
        }

        case 4:
        {
            // equipment list with the stat comparison
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            int listWidth = (Screen.width / 3) * 2 - 8;
            int listHeight = (Screen.height - 8) - ((TextPanel.lineGap + TextPanel.fontHeight) * 3 + 4);
            TextPanel.drawPanel(graphics, 4, 4, listWidth, listHeight);
            int rowHeight = TextPanel.lineGap + TextPanel.fontHeight;
            drawLabeledButton(graphics, GameData.texts[49], 4 + (listWidth >> 1), 6, 17, false);
            int listTop = 6 + rowHeight;
            int rowY = listTop;
            int equippedCount = 0;
            // The list shows equipped items first, in slot order, then the bag. A row index r
            // below equippedCount means the r-th filled slot; any later index means bag element r
            // - equippedCount.
            for(int slot = 0; slot < 4; slot++)
            {
                if(dataBuffer[slot] != -1)
                {
                    equippedCount++;
                }
            }

            // The byte cast wraps once the total passes 127. The count then turns negative and
            // every bag row below is skipped.
            byte totalCount = (byte)(bag.size() + equippedCount);
            for(int row = 0; row < chargeMax; row++)
            {
                if(counterC + row < equippedCount)
                {
                    // Skips empty slots until it reaches the (counterC + row)-th filled one.
                    int seen = 0;
                    for(int slot = 0; slot < 4; slot++)
                    {
                        if(dataBuffer[slot] != -1)
                        {
                            if(seen == counterC + row)
                            {
                                drawIconWithBadge(graphics, 19, rowY + ((TextPanel.fontHeight - 14) >> 1), dataBuffer[slot], true);
                                graphics.setClip(0, 0, Screen.width, Screen.height);
                                drawLabeledButton(graphics, GameData.equipNames[dataBuffer[slot]], 35, rowY, 20, false);
                                break;
                            }
                            seen++;
                        }
                    }

                } else
                if(counterC + row < totalCount)
                {
                    byte equipId = ((Byte)bag.elementAt((counterC + row) - equippedCount)).byteValue();
                    drawIconWithBadge(graphics, 19, rowY + ((TextPanel.fontHeight - 14) >> 1), equipId, false);
                    graphics.setClip(0, 0, Screen.width, Screen.height);
                    drawLabeledButton(graphics, GameData.equipNames[equipId], 35, rowY, 20, false);
                } else
                {
                    drawIconWithBadge(graphics, 19, rowY, -1, false);
                }
                rowY += rowHeight;
            }

            // The scroll bar gets the visible row count, the total count and the first shown row.
            drawScrollBar(graphics, 19 + (listWidth - 15) - 10, listTop, 4, (TextPanel.lineGap + TextPanel.fontHeight) * chargeMax - TextPanel.lineGap, chargeMax, totalCount, counterC);
            if(subState == 0)
            {
                // The arrow's last flag is true only while the list itself has focus, that is,
                // while no menu is open over it.
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, true);
            } else
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, false);
            }
            int detailX = 4 + listWidth + 4;
            int detailWidth = Screen.width / 3 - 4;
            TextPanel.drawPanel(graphics, detailX, 4, detailWidth, listHeight);
            byte selectedId = 0;
            if(counterC + counterB < equippedCount)
            {
                int seen = 0;
                for(int slot = 0; slot < 4; slot++)
                {
                    if(dataBuffer[slot] != -1)
                    {
                        if(seen == counterC + counterB)
                        {
                            selectedId = dataBuffer[slot];
                            break;
                        }
                        seen++;
                    }
                }
            } else
            {
                // The cursor must rest on an existing entry. Past the end of the bag, elementAt
                // throws ArrayIndexOutOfBoundsException, and with nothing equipped and an empty
                // bag that already happens at row 0.
                selectedId = ((Byte)bag.elementAt((counterC + counterB) - equippedCount)).byteValue();
            }
            int detailStep = listHeight / 8;
            detailX += 2;
            drawLabeledButton(graphics, GameData.texts[51], (detailX - 2) + (detailWidth >> 1), 6, 17, false);
            int detailY = 12 + detailStep;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[7], detailX, detailY, 20, false);
            drawUpperText(graphics, detailX + (TextPanel.charWidth << 1) + 2, detailY + (TextPanel.fontHeight >> 1) - 4, "ATK");
            detailY += detailStep;
            // equipStats holds seven values per equipment: ATK at offset 1, DEF at 2, AGL at 3,
            // the slot at 5 and the price at 6. Equipment id 3 therefore has its ATK at index 22.
            int itemAtk = GameData.equipStats[selectedId * 7 + 1];
            int atkStyle = 0;
            if(itemAtk < 0)
            {
                atkStyle = 2;
            }
            drawSymbolText(graphics, detailX + 40, detailY + 1, String.valueOf(itemAtk), -1, atkStyle);
            drawHorizontalRule(graphics, detailX, detailY + 10, detailWidth - 5);
            detailY += detailStep;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[8], detailX, detailY, 20, false);
            drawUpperText(graphics, detailX + (TextPanel.charWidth << 1) + 2, detailY + (TextPanel.fontHeight >> 1) - 4, "DEF");
            detailY += detailStep;
            int itemDef = GameData.equipStats[selectedId * 7 + 2];
            int defStyle = 0;
            if(itemDef < 0)
            {
                defStyle = 2;
            }
            drawSymbolText(graphics, detailX + 40, detailY + 1, String.valueOf(itemDef), -1, defStyle);
            drawHorizontalRule(graphics, detailX, detailY + 10, detailWidth - 5);
            detailY += detailStep;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[9], detailX, detailY, 20, false);
            drawUpperText(graphics, detailX + (TextPanel.charWidth << 1) + 2, detailY + (TextPanel.fontHeight >> 1) - 4, "AGL");
            detailY += detailStep;
            int itemAgl = GameData.equipStats[selectedId * 7 + 3];
            int aglStyle = 0;
            if(itemAgl < 0)
            {
                aglStyle = 2;
            }
            drawSymbolText(graphics, detailX + 40, detailY + 1, String.valueOf(itemAgl), -1, aglStyle);
            drawHorizontalRule(graphics, detailX, detailY + 10, detailWidth - 5);
            // current stats and the stats with the selected item equipped
            int compareY = 4 + listHeight + 4;
            int compareWidth = Screen.width - 8;
            TextPanel.drawPanel(graphics, 4, compareY, compareWidth, (TextPanel.lineGap + TextPanel.fontHeight) * 3);
            int columnWidth = compareWidth / 4;
            int lineHeight = TextPanel.lineGap + TextPanel.fontHeight;
            int currentX = columnWidth;
            compareY += 5;
            drawUpperText(graphics, currentX - 26, compareY, "ATK");
            int currentAtk = getStatTotal(0);
            drawSymbolText(graphics, currentX + 24, compareY + 1, String.valueOf(currentAtk), -1, 0);
            drawUpperText(graphics, currentX - 26, compareY + lineHeight, "DEF");
            int currentDef = getStatTotal(1);
            drawSymbolText(graphics, currentX + 24, compareY + 1 + lineHeight, String.valueOf(currentDef), -1, 0);
            drawUpperText(graphics, currentX - 26, compareY + lineHeight + lineHeight, "AGL");
            int currentAgl = getStatTotal(2);
            drawSymbolText(graphics, currentX + 24, compareY + 1 + lineHeight + lineHeight, String.valueOf(currentAgl), -1, 0);
            int arrowX = currentX + columnWidth;
            // The clip is narrowed to a 14x16 window and the image is shifted left by 31 pixels,
            // so only that part of menuImages[4] shows. The anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            graphics.setClip(arrowX, compareY + 15, 14, 16);
            graphics.drawImage(menuImages[4], arrowX - 31, compareY + 15, 20);
            // The slot value indexes dataBuffer directly, so it must lie in 0 to 3.
            int equipSlot = GameData.equipStats[selectedId * 7 + 5];
            int newX = arrowX + (columnWidth + 10);
            drawUpperText(graphics, newX - 26, compareY, "ATK");
            int oldAtk = 0;
            if(dataBuffer[equipSlot] != -1)
            {
                oldAtk = GameData.equipStats[dataBuffer[equipSlot] * 7 + 1];
            }
            // The preview swaps out whatever is equipped in the selected item's slot: current
            // total, minus that item's value, plus the selected item's value. With ATK 30, an
            // equipped item giving 8 and a candidate giving 12, the preview shows 34. Choosing the
            // item already in that slot shows no change.
            int newAtk = (currentAtk - oldAtk) + itemAtk;
            int newAtkStyle = 0;
            // The full clip is restored after the narrow arrow window; otherwise the marks and
            // numbers drawn below would be cut away.
            graphics.setClip(0, 0, Screen.width, Screen.height);
            if(newAtk > currentAtk)
            {
                newAtkStyle = 1;
                // The same 7x8 region marks a rise with transform 0 and a drop with transform 1.
                // Text styles 1 and 2 follow the same rise and drop.
                BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY, 20);
            } else
            if(newAtk < currentAtk)
            {
                newAtkStyle = 2;
                BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY, 20);
            }
            drawSymbolText(graphics, newX + 24, compareY + 1, String.valueOf(newAtk), -1, newAtkStyle);
            drawUpperText(graphics, newX - 26, compareY + lineHeight, "DEF");
            int oldDef = 0;
            if(dataBuffer[equipSlot] != -1)
            {
                oldDef = GameData.equipStats[dataBuffer[equipSlot] * 7 + 2];
            }
            int newDef = (currentDef - oldDef) + itemDef;
            int newDefStyle = 0;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            if(newDef > currentDef)
            {
                newDefStyle = 1;
                BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY + lineHeight, 20);
            } else
            if(newDef < currentDef)
            {
                newDefStyle = 2;
                BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY + lineHeight, 20);
            }
            drawSymbolText(graphics, newX + 24, compareY + 1 + lineHeight, String.valueOf(newDef), -1, newDefStyle);
            drawUpperText(graphics, newX - 26, compareY + lineHeight + lineHeight, "AGL");
            int oldAgl = 0;
            if(dataBuffer[equipSlot] != -1)
            {
                oldAgl = GameData.equipStats[dataBuffer[equipSlot] * 7 + 3];
            }
            int newAgl = (currentAgl - oldAgl) + itemAgl;
            int newAglStyle = 0;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            if(newAgl > currentAgl)
            {
                newAglStyle = 1;
                BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY + lineHeight + lineHeight, 20);
            } else
            if(newAgl < currentAgl)
            {
                newAglStyle = 2;
                BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY + lineHeight + lineHeight, 20);
            }
            drawSymbolText(graphics, newX + 24, compareY + 1 + lineHeight + lineHeight, String.valueOf(newAgl), -1, newAglStyle);
            if(subState != 0)
            {
                drawMenu(graphics);
            }
            break;
        }

        case 5:
        {
            // usable items
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            int panelWidth = Screen.width - 8;
            TextPanel.drawPanel(graphics, 4, 4, panelWidth, (Screen.height - 8) - (((TextPanel.lineGap + TextPanel.fontHeight) << 1) + 4));
            int rowHeight = TextPanel.lineGap + TextPanel.fontHeight;
            drawLabeledButton(graphics, GameData.texts[49], 40, 6, 20, false);
            drawLabeledButton(graphics, GameData.texts[50], (4 + panelWidth) - 70, 6, 20, false);
            int listTop = 6 + rowHeight;
            int rowY = listTop;
            int itemCount = inventory.size();
            byte visibleRows = charge;
            for(int row = 0; row < visibleRows; row++)
            {
                if(counterC + row < itemCount)
                {
                    int itemId = inventory.getId(counterC + row);
                    int amount = inventory.getCount(counterC + row);
                    if(itemId != -1)
                    {
                        short primaryEffect = GameData.itemStats[itemId * 3 + 0];
                        short secondaryEffect = GameData.itemStats[itemId * 3 + 1];
                        drawSmallIcon(graphics, 24, rowY + ((TextPanel.fontHeight - 14) >> 1), itemId);
                        graphics.setClip(0, 0, Screen.width, Screen.height);
                        if(primaryEffect == 0 && secondaryEffect == 0)
                        {
                            // Items whose two effect values are both zero are drawn disabled.
                            // itemStats holds three shorts per item: two effects and the price at
                            // offset 2. Item 4, for example, starts at index 12.
                            drawLabeledButton(graphics, GameData.itemTexts[itemId << 1], 40, rowY, 20, true);
                        } else
                        {
                            drawLabeledButton(graphics, GameData.itemTexts[itemId << 1], 40, rowY, 20, false);
                        }
                        drawSymbolText(graphics, (4 + panelWidth) - 70, rowY + 5, "*", 1, 0);
                        drawSymbolText(graphics, (4 + panelWidth) - 40, rowY + 5, String.valueOf(amount), -1, 0);
                    }
                } else
                {
                    drawSmallIcon(graphics, 24, rowY, -1);
                }
                rowY += rowHeight;
            }

            drawScrollBar(graphics, (4 + panelWidth) - 5, listTop, 4, (TextPanel.lineGap + TextPanel.fontHeight) * visibleRows - TextPanel.lineGap, visibleRows, itemCount, counterC);
            if(subState == 0)
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, true);
            } else
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, false);
            }
            int hintHeight = (TextPanel.lineGap + TextPanel.fontHeight) << 1;
            int hintY = Screen.height - (hintHeight + 4);
            TextPanel.drawPanel(graphics, 4, hintY, Screen.width - 8, hintHeight);
            // The hint lines appear only while the list has at least one entry.
            if(itemCount > 0)
            {
                for(int line = 0; line < TextPanel.hints.length; line++)
                {
                    drawLabeledButton(graphics, TextPanel.hints[line], 4 + TextPanel.charWidth, hintY + 2, 20, false);
                    hintY += TextPanel.lineGap + TextPanel.fontHeight;
                }

            }
            if(subState != 0)
            {
                drawMenu(graphics);
            }
            break;
        }

        case 6:
        {
            // skill tree
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            if(subState == 0)
            {
                int screenWidth = Screen.width;
                int screenHeight = Screen.height;
                // scroll halfway toward the selected cell each frame
                int targetY = ((screenHeight - 24) >> 1) - counterB * 64;
                // Each frame moves the scroll halfway toward its target. The arithmetic shift
                // rounds toward negative infinity, so going from 0 toward -128 the offset runs
                // -64, -96, -112 and so on until it arrives. Approaching from below, though, -129
                // toward -128 gives (-257) >> 1 = -129, and the offset stays one pixel short.
                animTimer = (animTimer + targetY) >> 1;
                int targetX = ((screenWidth - 24) >> 1) - counterC * 40;
                animFrame = (animFrame + targetX) >> 1;
                int nodeX = animFrame;
                int nodeY = animTimer;
                for(int row = 0; row < 4; row++)
                {
                    for(int column = 0; column < 9; column++)
                    {
                        int cell = row * 9 + column;
                        byte skillId = GameData.skillGrid[cell];
                        // -1 marks an empty cell. The grid is 4 rows of 9 cells, placed 40 pixels
                        // apart across and 64 pixels apart down.
                        if(skillId != -1)
                        {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            // skillTexts holds two entries per skill, so length / 2 - 1 is the
                            // highest skill id. Every other skill gets a 20-pixel connector below
                            // its 24-pixel icon, drawn lit once that skill has a level.
                            if(skillId != GameData.skillTexts.length / 2 - 1)
                            {
                                if(GameData.skillLevels[skillId] == 0)
                                {
                                    graphics.setColor(0x585c5c);
                                } else
                                {
                                    graphics.setColor(0xe2e91d);
                                }
                                drawThickLine(graphics, nodeX + 12, nodeY + 24, nodeX + 12, nodeY + 24 + 20);
                            }
                            // A cell is unlocked when every prerequisite cell's skill has a level
                            // above zero. A cell with no prerequisites stays unlocked.
                            boolean unlocked = true;
                            for(int req = 0; req < GameData.skillPrereqs[cell].length; req++)
                            {
                                byte reqCell = GameData.skillPrereqs[cell][req];
                                byte reqSkill = GameData.skillGrid[reqCell];
                                if(GameData.skillLevels[reqSkill] == 0)
                                {
                                    unlocked = false;
                                    break;
                                }
                            }

                            if(!unlocked)
                            {
                                graphics.setColor(0x585c5c);
                            } else
                            {
                                graphics.setColor(0xe2e91d);
                            }
                            if(GameData.skillPrereqs[cell].length > 0)
                            {
                                int minX = Integer.MAX_VALUE;
                                int maxX = -2147483647;
                                int lineY = 0;
                                for(int req = 0; req < GameData.skillPrereqs[cell].length; req++)
                                {
                                    byte reqCell = GameData.skillPrereqs[cell][req];
                                    // lineY keeps only the last prerequisite's row, so the
                                    // horizontal bar lines up only when every prerequisite of a
                                    // cell sits on the same row. Like nodeX and nodeY, it is built
                                    // from the eased scroll offsets.
                                    lineY = (reqCell / 9) * 64 + animTimer;
                                    int reqX = (reqCell % 9) * 40 + animFrame;
                                    if(reqX > maxX)
                                    {
                                        maxX = reqX;
                                    }
                                    if(reqX < minX)
                                    {
                                        minX = reqX;
                                    }
                                }

                                // This bar spans from the leftmost to the rightmost prerequisite,
                                // 20 pixels below the bottom of their icons.
                                drawThickLine(graphics, minX + 12, lineY + 24 + 20, maxX + 12 + 1, lineY + 24 + 20);
                                // With the prerequisites one row up, the bar lies at nodeY - 64 +
                                // 44 = nodeY - 20. That is exactly where this vertical line from
                                // the top of the node ends, so the two meet.
                                drawThickLine(graphics, nodeX + 12, nodeY - 1, nodeX + 12, nodeY - 20);
                            }
                            drawSkillIcon(graphics, skillId, nodeX, nodeY, unlocked);
                        }
                        nodeX += 40;
                    }

                    nodeY += 64;
                    nodeX = animFrame;
                }

                // The cursor follows the eased offsets rather than the targets, so it moves
                // together with the tree.
                drawArrowIcon(graphics, animFrame + counterC * 40 - 12, animTimer + counterB * 64 + 12, true);
                int headerHeight = TextPanel.lineGap + TextPanel.fontHeight + TextPanel.lineGap;
                TextPanel.drawPanel(graphics, 4, 4, Screen.width - 8, headerHeight);
                byte selectedSkill = GameData.skillGrid[counterB * 9 + counterC];
                int headerTextY = 4 + TextPanel.lineGap;
                if(selectedSkill != -1)
                {
                    drawLabeledButton(graphics, GameData.skillTexts[selectedSkill << 1], Screen.width >> 1, headerTextY, 17, false);
                }
                int footerHeight = TextPanel.lineGap + TextPanel.fontHeight + TextPanel.lineGap;
                int footerY = Screen.height - footerHeight - 4;
                TextPanel.drawPanel(graphics, 4, footerY, Screen.width - 8, footerHeight);
                int footerTextY = footerY + TextPanel.lineGap;
                drawLabeledButton(graphics, (new StringBuffer()).append(GameData.texts[10]).append(energy).toString(), Screen.width >> 1, footerTextY, 17, false);
            } else
            {
                int panelWidth = Screen.width - 8;
                int headerHeight = TextPanel.lineGap + TextPanel.fontHeight + TextPanel.lineGap;
                TextPanel.drawPanel(graphics, 4, 4, panelWidth, headerHeight);
                int selectedCell = counterB * 9 + counterC;
                // The detail view uses the cell without checking for -1, so the cursor must be on
                // a filled cell whenever subState is not 0.
                byte skillId = GameData.skillGrid[selectedCell];
                boolean unlocked = true;
                for(int req = 0; req < GameData.skillPrereqs[selectedCell].length; req++)
                {
                    byte reqCell = GameData.skillPrereqs[selectedCell][req];
                    byte reqSkill = GameData.skillGrid[reqCell];
                    if(GameData.skillLevels[reqSkill] == 0)
                    {
                        unlocked = false;
                        break;
                    }
                }

                drawSkillIcon(graphics, skillId, 4, 4 + ((headerHeight - 24) >> 1), unlocked);
                drawUpperText(graphics, 30, 4 + ((headerHeight - 8) >> 1) + 2, "lv");
                drawSymbolText(graphics, 48, 4 + ((headerHeight - 7) >> 1) + 2, String.valueOf(GameData.skillLevels[skillId]), 20, 0);
                graphics.setClip(0, 0, Screen.width, Screen.height);
                drawLabeledButton(graphics, GameData.skillTexts[skillId << 1], 58, 4 + TextPanel.lineGap, 20, false);
                int pointsY = headerHeight + 8;
                int pointsWidth = Screen.width - 8;
                int pointsHeight = TextPanel.lineGap + TextPanel.fontHeight + TextPanel.lineGap;
                TextPanel.drawPanel(graphics, 4, pointsY, pointsWidth, pointsHeight);
                drawLabeledButton(graphics, (new StringBuffer()).append(GameData.texts[10]).append(energy).toString(), Screen.width >> 1, pointsY + TextPanel.lineGap, 17, false);
                int buttonY = pointsY + pointsHeight + 4;
                int buttonWidth = (Screen.width >> 1) - 4 - 2;
                int buttonHeight = TextPanel.lineGap + TextPanel.fontHeight + TextPanel.lineGap;
                TextPanel.drawPanel(graphics, 4, buttonY, buttonWidth, buttonHeight);
                TextPanel.drawPanel(graphics, 4 + buttonWidth + 4, buttonY, buttonWidth, buttonHeight);
                drawLabeledButton(graphics, GameData.texts[23], Screen.width >> 2, buttonY + TextPanel.lineGap, 17, false);
                // The second button is disabled unless this skill's first skillStats value is 1.
                // The last argument of drawLabeledButton is this disabled flag.
                boolean disabled = GameData.skillStats[skillId * 3 + 0] != 1;
                drawLabeledButton(graphics, GameData.texts[24], (Screen.width >> 2) * 3, buttonY + TextPanel.lineGap, 17, disabled);
                // dirtyFlag picks which of the two buttons the cursor is on; 0 means the left one.
                if(dirtyFlag == 0)
                {
                    drawArrowIcon(graphics, (Screen.width >> 2) - 30, buttonY + TextPanel.lineGap + 8, subState == 1);
                } else
                {
                    drawArrowIcon(graphics, (Screen.width >> 2) * 3 - 30, buttonY + TextPanel.lineGap + 8, subState == 1);
                }
                int descY = buttonY + buttonHeight + 4;
                int descWidth = Screen.width - 8;
                int descHeight = Screen.height - descY - 4;
                TextPanel.drawPanel(graphics, 4, descY, descWidth, descHeight);
                drawScrollText(graphics, 4, descY, descWidth, descHeight);
                // Any subState other than 1 draws the menu over the detail view.
                if(subState != 1)
                {
                    drawMenu(graphics);
                }
            }
            break;
        }

        case 7:
        {
            // options
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            int panelWidth = Screen.width - 8;
            int panelHeight = Screen.height - 8;
            TextPanel.drawPanel(graphics, 4, 4, panelWidth, panelHeight);
            // subState 0 shows the option list and 3 to 5 show the list with a menu over it. 1
            // shows the volume bar and 2 a scrolling text. Any other value returns with only the
            // blank panel and no soft keys.
            if(subState != 0 && subState != 3 && subState != 4 && subState != 5)
            {
                if(subState == 1)
                {
                    drawLabeledButton(graphics, GameData.texts[19], Screen.width >> 1, 4 + TextPanel.lineGap, 17, false);
                    drawVolumeBar(graphics, Screen.width >> 1, Screen.height >> 1);
                    leftKey = -1;
                    break;
                }
                if(subState == 2)
                {
                    drawLabeledButton(graphics, GameData.texts[20], Screen.width >> 1, 4 + TextPanel.lineGap, 17, false);
                    drawScrollText(graphics, 4, 4 + (TextPanel.fontHeight + (TextPanel.lineGap << 1)), panelWidth, panelHeight - (TextPanel.fontHeight + (TextPanel.lineGap << 1)));
                    leftKey = -1;
                    break;
                }
                return;
            }
            // Four rows are spread over five slots of the panel height.
            int rowHeight = panelHeight / 5;
            int centerX = Screen.width >> 1;
            int rowY = rowHeight - (TextPanel.fontHeight >> 1);
            for(int row = 0; row < 4; row++)
            {
                graphics.setClip(0, 0, Screen.width, Screen.height);
                drawLabeledButton(graphics, GameData.texts[18 + row], centerX, rowY, 17, false);
                if(counterB == row)
                {
                    drawArrowIcon(graphics, centerX - TextPanel.charWidth * 3, rowY + (TextPanel.fontHeight >> 1), subState == 0);
                }
                rowY += rowHeight;
            }

            if(subState == 3 || subState == 4 || subState == 5)
            {
                drawMenu(graphics);
            }
            break;
        }

        case 8:
            Scene.paintScene(graphics);
            // The scene stays visible, and the menu is overlaid only in subState 1.
            if(subState == 1)
            {
                drawMenu(graphics);
            }
            break;

        case 9:
        case 10:
        {
            // item shop, buying (9) or selling (10)
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            int panelWidth = Screen.width - 8;
            TextPanel.drawPanel(graphics, 4, 4, panelWidth, (Screen.height - 8) - (((TextPanel.lineGap + TextPanel.fontHeight) << 1) + 4));
            int rowHeight = TextPanel.lineGap + TextPanel.fontHeight;
            drawLabeledButton(graphics, GameData.texts[49], 40, 6, 20, false);
            drawLabeledButton(graphics, GameData.texts[52], (4 + panelWidth) - 70, 6, 20, false);
            int listTop = 6 + rowHeight;
            int rowY = listTop;
            int itemCount = battleMode == 9 ? GameData.shopItems.length : inventory.size();
            // One row fewer than on the item screen, leaving space for the money line drawn after
            // the list.
            int visibleRows = charge - 1;
            for(int row = 0; row < visibleRows; row++)
            {
                if(counterC + row < itemCount)
                {
                    int itemId = battleMode == 9 ? (int)GameData.shopItems[counterC + row] : inventory.getId(counterC + row);
                    short price = GameData.itemStats[itemId * 3 + 2];
                    if(battleMode == 10)
                    {
                        // Selling pays half the price, rounded down, so 25 sells for 12. This
                        // happens before the -1 check below.
                        price >>= 1;
                    }
                    if(itemId != -1)
                    {
                        // The owned count is looked up by id and shown only beside the highlighted
                        // row. An item not in the inventory shows 0.
                        int ownedIndex = inventory.indexOf(itemId);
                        int owned = 0;
                        if(ownedIndex >= 0)
                        {
                            owned = inventory.getCount(ownedIndex);
                        }
                        short primaryEffect = GameData.itemStats[itemId * 3 + 0];
                        short secondaryEffect = GameData.itemStats[itemId * 3 + 1];
                        drawSmallIcon(graphics, 24, rowY + ((TextPanel.fontHeight - 14) >> 1), itemId);
                        graphics.setClip(0, 0, Screen.width, Screen.height);
                        if(primaryEffect == 0 && secondaryEffect == 0)
                        {
                            drawLabeledButton(graphics, GameData.itemTexts[itemId << 1], 40, rowY, 20, true);
                        } else
                        {
                            drawLabeledButton(graphics, GameData.itemTexts[itemId << 1], 40, rowY, 20, false);
                        }
                        drawSymbolText(graphics, (4 + panelWidth) - 40, rowY + 4, String.valueOf(price), -1, 0);
                        if(counterB == row)
                        {
                            drawSymbolText(graphics, (4 + panelWidth) - 70, rowY + 12, "*", 1, 1);
                            drawSymbolText(graphics, (4 + panelWidth) - 40, rowY + 12, String.valueOf(owned), -1, 1);
                        }
                    }
                } else
                {
                    drawSmallIcon(graphics, 24, rowY, -1);
                }
                rowY += rowHeight;
            }

            drawScrollBar(graphics, (4 + panelWidth) - 15, listTop, 4, (TextPanel.lineGap + TextPanel.fontHeight) * visibleRows - TextPanel.lineGap, visibleRows, itemCount, counterC);
            if(subState == 0)
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, true);
            } else
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, false);
            }
            rowY += 2;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[53], 24, rowY, 20, false);
            // Charwidth times the label length puts the amount right after the label. This lines
            // up only when every character has that fixed width.
            drawSymbolText(graphics, 24 + TextPanel.charWidth * GameData.texts[53].length(), rowY + (TextPanel.fontHeight >> 1) - 3, String.valueOf(money), 1, 0);
            int hintHeight = (TextPanel.lineGap + TextPanel.fontHeight) << 1;
            int hintY = Screen.height - (hintHeight + 4);
            TextPanel.drawPanel(graphics, 4, hintY, Screen.width - 8, hintHeight);
            if(itemCount > 0)
            {
                for(int line = 0; line < TextPanel.hints.length; line++)
                {
                    drawLabeledButton(graphics, TextPanel.hints[line], 4 + TextPanel.charWidth, hintY + 2, 20, false);
                    hintY += TextPanel.lineGap + TextPanel.fontHeight;
                }

            }
            if(subState != 0)
            {
                drawMenu(graphics);
            }
            break;
        }

        case 11:
        case 12:
        {
            // equipment shop, buying (11) or selling (12)
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            int panelWidth = Screen.width - 8;
            int listHeight = (Screen.height - 8) - ((TextPanel.lineGap + TextPanel.fontHeight) * 3 + 4);
            TextPanel.drawPanel(graphics, 4, 4, panelWidth, listHeight);
            int rowHeight = TextPanel.lineGap + TextPanel.fontHeight;
            drawLabeledButton(graphics, GameData.texts[49], 35, 6, 20, false);
            drawLabeledButton(graphics, GameData.texts[52], -1 + panelWidth - 70, 6, 20, false);
            int listTop = 6 + rowHeight;
            int rowY = listTop;
            // equipped items are not listed in the shop
            int equippedCount = 0;
            // equippedCount stays 0 on this screen, so the equipped-slot branch below never runs.
            // Row n maps straight to shopEquips[n] or to bag element n.
            int itemCount = battleMode == 11 ? GameData.shopEquips.length : bag.size() + equippedCount;
            // One row fewer than on the equipment screen, leaving space for the money line drawn
            // after the list.
            int visibleRows = chargeMax - 1;
            for(int row = 0; row < visibleRows; row++)
            {
                if(counterC + row < equippedCount)
                {
                    int seen = 0;
                    for(int slot = 0; slot < 4; slot++)
                    {
                        if(dataBuffer[slot] != -1)
                        {
                            if(seen == counterC + row)
                            {
                                drawIconWithBadge(graphics, 19, rowY + ((TextPanel.fontHeight - 14) >> 1), dataBuffer[slot], true);
                                graphics.setClip(0, 0, Screen.width, Screen.height);
                                drawLabeledButton(graphics, GameData.equipNames[dataBuffer[slot]], 35, rowY, 20, false);
                                break;
                            }
                            seen++;
                        }
                    }

                } else
                if(counterC + row < itemCount)
                {
                    byte equipId = battleMode == 11 ? GameData.shopEquips[(counterC + row) - equippedCount] : ((Byte)bag.elementAt((counterC + row) - equippedCount)).byteValue();
                    int price = GameData.equipStats[equipId * 7 + 6];
                    if(battleMode == 12)
                    {
                        // Selling pays half the list price, except that prices above 40000 pay a
                        // flat 10. For example, 300 sells for 150 and 50000 sells for 10.
                        price = price > 40000 ? 10 : price >> 1;
                    }
                    drawIconWithBadge(graphics, 19, rowY + ((TextPanel.fontHeight - 14) >> 1), equipId, false);
                    graphics.setClip(0, 0, Screen.width, Screen.height);
                    drawLabeledButton(graphics, GameData.equipNames[equipId], 35, rowY, 20, false);
                    drawSymbolText(graphics, -1 + panelWidth - 30, rowY + 6, String.valueOf(price), -1, 0);
                } else
                {
                    drawIconWithBadge(graphics, 19, rowY, -1, false);
                }
                rowY += rowHeight;
            }

            drawScrollBar(graphics, -1 + panelWidth - 15, listTop, 4, (TextPanel.lineGap + TextPanel.fontHeight) * visibleRows - TextPanel.lineGap, visibleRows, itemCount, counterC);
            if(subState == 0)
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, true);
            } else
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, false);
            }
            rowY += 2;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            drawLabeledButton(graphics, GameData.texts[53], 19, rowY, 20, false);
            drawSymbolText(graphics, 19 + TextPanel.charWidth * GameData.texts[53].length(), rowY + (TextPanel.fontHeight >> 1) - 3, String.valueOf(money), 1, 0);
            if(itemCount > 0)
            {
                // This needs counterC + counterB inside the list. Past its end, the shopEquips
                // index or elementAt throws.
                byte selectedId = battleMode == 11 ? GameData.shopEquips[(counterC + counterB) - equippedCount] : ((Byte)bag.elementAt((counterC + counterB) - equippedCount)).byteValue();
                int itemAtk = GameData.equipStats[selectedId * 7 + 1];
                int itemDef = GameData.equipStats[selectedId * 7 + 2];
                int itemAgl = GameData.equipStats[selectedId * 7 + 3];
                // current stats and the stats with the selected item equipped
                int compareY = 4 + listHeight + 4;
                int compareWidth = Screen.width - 8;
                TextPanel.drawPanel(graphics, 4, compareY, compareWidth, (TextPanel.lineGap + TextPanel.fontHeight) * 3);
                int columnWidth = compareWidth / 4;
                int lineHeight = TextPanel.lineGap + TextPanel.fontHeight;
                int currentX = columnWidth;
                compareY += 5;
                drawUpperText(graphics, currentX - 26, compareY, "ATK");
                int currentAtk = getStatTotal(0);
                drawSymbolText(graphics, currentX + 24, compareY + 1, String.valueOf(currentAtk), -1, 0);
                drawUpperText(graphics, currentX - 26, compareY + lineHeight, "DEF");
                int currentDef = getStatTotal(1);
                drawSymbolText(graphics, currentX + 24, compareY + 1 + lineHeight, String.valueOf(currentDef), -1, 0);
                drawUpperText(graphics, currentX - 26, compareY + lineHeight + lineHeight, "AGL");
                int currentAgl = getStatTotal(2);
                drawSymbolText(graphics, currentX + 24, compareY + 1 + lineHeight + lineHeight, String.valueOf(currentAgl), -1, 0);
                int arrowX = currentX + columnWidth;
                graphics.setClip(arrowX, compareY + 15, 14, 16);
                graphics.drawImage(menuImages[4], arrowX - 31, compareY + 15, 20);
                int equipSlot = GameData.equipStats[selectedId * 7 + 5];
                int newX = arrowX + (columnWidth + 10);
                drawUpperText(graphics, newX - 26, compareY, "ATK");
                int oldAtk = 0;
                if(dataBuffer[equipSlot] != -1)
                {
                    oldAtk = GameData.equipStats[dataBuffer[equipSlot] * 7 + 1];
                }
                int newAtk = (currentAtk - oldAtk) + itemAtk;
                int newAtkStyle = 0;
                graphics.setClip(0, 0, Screen.width, Screen.height);
                if(newAtk > currentAtk)
                {
                    newAtkStyle = 1;
                    BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY, 20);
                } else
                if(newAtk < currentAtk)
                {
                    newAtkStyle = 2;
                    BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY, 20);
                }
                drawSymbolText(graphics, newX + 24, compareY + 1, String.valueOf(newAtk), -1, newAtkStyle);
                drawUpperText(graphics, newX - 26, compareY + lineHeight, "DEF");
                int oldDef = 0;
                if(dataBuffer[equipSlot] != -1)
                {
                    oldDef = GameData.equipStats[dataBuffer[equipSlot] * 7 + 2];
                }
                int newDef = (currentDef - oldDef) + itemDef;
                int newDefStyle = 0;
                graphics.setClip(0, 0, Screen.width, Screen.height);
                if(newDef > currentDef)
                {
                    newDefStyle = 1;
                    BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY + lineHeight, 20);
                } else
                if(newDef < currentDef)
                {
                    newDefStyle = 2;
                    BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY + lineHeight, 20);
                }
                drawSymbolText(graphics, newX + 24, compareY + 1 + lineHeight, String.valueOf(newDef), -1, newDefStyle);
                drawUpperText(graphics, newX - 26, compareY + lineHeight + lineHeight, "AGL");
                int oldAgl = 0;
                if(dataBuffer[equipSlot] != -1)
                {
                    oldAgl = GameData.equipStats[dataBuffer[equipSlot] * 7 + 3];
                }
                int newAgl = (currentAgl - oldAgl) + itemAgl;
                int newAglStyle = 0;
                graphics.setClip(0, 0, Screen.width, Screen.height);
                if(newAgl > currentAgl)
                {
                    newAglStyle = 1;
                    BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY + lineHeight + lineHeight, 20);
                } else
                if(newAgl < currentAgl)
                {
                    newAglStyle = 2;
                    BaseCanvas.drawImageRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY + lineHeight + lineHeight, 20);
                }
                drawSymbolText(graphics, newX + 24, compareY + 1 + lineHeight + lineHeight, String.valueOf(newAgl), -1, newAglStyle);
            }
            if(subState != 0)
            {
                drawMenu(graphics);
            }
            break;
        }

        case 13:
        {
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            TextPanel.drawPanel(graphics, 4, 4, Screen.width - 8, Screen.height - 8);
            drawLabeledButton(graphics, GameData.texts[83], Screen.width >> 1, (Screen.height - TextPanel.fontHeight) >> 1, 17, false);
            break;
        }

        case 14:
        {
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            int panelWidth = Screen.width - 8;
            int panelHeight = Screen.height - 8;
            TextPanel.drawPanel(graphics, 4, 4, panelWidth, panelHeight);
            // one more entry from map 7 on
            int optionCount = 8;
            if(Scene.mapId >= 7)
            {
                optionCount = 9;
            }
            // While subState is not 0, only the empty panel is drawn and the soft keys are
            // skipped.
            if(subState != 0)
            {
                return;
            }
            // Rows are spread over optionCount + 1 slots. A 200-pixel panel gives 22-pixel rows
            // with 8 options and 20-pixel rows with 9.
            int rowHeight = panelHeight / (optionCount + 1);
            int centerX = Screen.width >> 1;
            int rowY = rowHeight - (TextPanel.fontHeight >> 1);
            for(int row = 0; row < optionCount; row++)
            {
                graphics.setClip(0, 0, Screen.width, Screen.height);
                drawLabeledButton(graphics, GameData.texts[89 + row], centerX, rowY, 17, false);
                if(counterB == row)
                {
                    drawArrowIcon(graphics, centerX - TextPanel.charWidth * 3 - 6, rowY + (TextPanel.fontHeight >> 1), subState == 0);
                }
                rowY += rowHeight;
            }

            break;
        }

        default:
            return;
        }
        // The right key is always 1. The left key is 0, or -1 in option subscreens 1 and 2.
        drawSoftKeys(graphics, leftKey, 1, GameData.softKeyFlag);
    }
}
