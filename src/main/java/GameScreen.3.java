import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseCanvas implements CommandListener, PlayerListener {
    public static byte pendingMenu = -1;
    public static byte screenMode = 0;
    public static Image cachedImage = null;
    /**
     * Ten key bits. Values 1, 2, 4 and 8 each appear twice, so two entries share each of those
     * bits.
     */
    public static final int[] keyMasks = {1, 1, 2, 2, 4, 8, 4, 8, 16384, 32768};
    public static short energy = 0;
    public static short statPoints = 0;
    public static int gold = 0;
    public static short currentMp = 0;
    public static short maxMp = 0;
    public static short bonus = 0;
    public static short money = 0;
    public static short charms = 0;
    public static short extraStat = 0;
    /**
     * Four equipment slots indexed by rewardTable value 5. -1 marks an empty slot.
     */
    public static byte[] dataBuffer = new byte[4];
    public static ItemList inventory = new ItemList(10);
    /**
     * Holds Byte equipment ids. The shop stops buying at 20 entries.
     */
    public static Vector bag = new Vector<>();
    public static int[] slotValues = new int[4];
    public static int[] savedPosition = new int[2];
    /**
     * 0 runs the world update. Any other value selects the menu screen whose input runStateMachine
     * handles.
     */
    public static byte battleMode = 0;
    public static int cellScale = 0;
    public static byte hintState = 0;
    /**
     * counterB is the cursor row and counterC the scroll offset. In the skill grid they are the
     * row (0 to 3) and the column (0 to 8).
     */
    public static byte counterB = 0;
    public static byte counterC = 0;
    public static byte subState = 0;
    /**
     * Visible row counts used by the scrolling lists. Some screens use them as given and others
     * subtract 1.
     */
    public static byte charge = 1;
    public static byte chargeMax = 1;
    public static int scrollOffset = 0;
    public static int scrollLimit = 0;
    public static byte dirtyFlag = 0;
    public static byte blinkState = 0;
    public static byte bannerState = 0;
    public static byte aniState = 0;
    public static byte holdState = 0;
    /**
     * -1 means no option was picked when a menu closed.
     */
    public static byte choiceResult = -1;
    public static boolean gameFinished = false;

    // Handles input for the open menu screen; with no menu open, advances the game world instead.
    private void runStateMachine() {
        if (battleMode != 0) {
            // cellScale counts frames while any menu is open. Sub-states reset it to 0 to restart
            // the count. State 1 and the save step in state 7 wait on it.
            cellScale++;
            switch (battleMode) {
                case 1:
                    // State 1 moves to the main menu only once cellScale exceeds 3, so it lasts
                    // several frames before the menu takes input.
                    if (cellScale <= 3) {
                        return;
                    }
                    setNextState((byte) 2);
                    return;
                case 2:
                    // hintState is the main-menu cursor, kept in 0 to 5. Entries 0 to 5 open
                    // states 3, 4, 5, 6, 7 and 14.
                    if (BaseCanvas.isHeld(2)) {
                        hintState = (byte) (hintState + 1);
                        if (hintState >= 6) {
                            hintState = (byte) 5;
                            return;
                        }
                        return;
                    } else if (BaseCanvas.isHeld(1)) {
                        hintState = (byte) (hintState - 1);
                        if (hintState < 0) {
                            hintState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (BaseCanvas.isFirePressed()) {
                        if (hintState == 0) {
                            setNextState((byte) 3);
                            return;
                        } else if (hintState == 1) {
                            setNextState((byte) 4);
                            return;
                        } else if (hintState == 2) {
                            setNextState((byte) 5);
                            // With an empty inventory the list cannot be browsed, so a notice is
                            // shown. subState 6 returns to the main menu once it closes. The icon
                            // preview is drawn only when item 0 exists.
                            if (inventory.size() == 0) {
                                setSingleMessage(GameData.uiTexts[59]);
                                subState = (byte) 6;
                                return;
                            } else
                                RandomUtil.drawIcon(GameData.itemInfos[(inventory.get(0) << 1) + 1], null, (ScreenMetrics.width - 8) - (RandomUtil.pad << 1));
                            return;
                        } else if (hintState == 3) {
                            setNextState((byte) 6);
                            return;
                        } else if (hintState == 4) {
                            setNextState((byte) 7);
                            return;
                        } else if (hintState == 5) {
                            setNextState((byte) 14);
                            return;
                        } else {
                            return;
                        }
                    } else if (BaseCanvas.isBackPressed()) {
                        // Back from the main menu sets state 0, which hands frames to the world
                        // update below.
                        setNextState((byte) 0);
                        return;
                    } else {
                        return;
                    }
                case 3:
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB = (byte) (counterB + 1);
                            if (counterB > 2) {
                                counterB = (byte) 2;
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB = (byte) (counterB - 1);
                            if (counterB < 0) {
                                counterB = (byte) 0;
                            }
                        }
                        if (BaseCanvas.isFirePressed()) {
                            // Without stat points only a notice appears and no prompt is opened.
                            if (statPoints > 0) {
                                String label = null;
                                if (counterB == 0) {
                                    label = GameData.uiTexts[7];
                                } else if (counterB == 1) {
                                    label = GameData.uiTexts[8];
                                } else if (counterB == 2) {
                                    label = GameData.uiTexts[9];
                                }
                                setMessageLines(label, GameData.uiTexts[39]);
                                subState = (byte) 1;
                                return;
                            }
                            setSingleMessage(GameData.uiTexts[64]);
                            subState = (byte) 2;
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            setNextState((byte) 2);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (holdState == 0) {
                            // statPoints is checked again on confirm, so a point is never spent
                            // when none remain. counterB 0, 1 and 2 raise bonus, money and charms.
                            if (choiceResult == 0 && statPoints > 0) {
                                statPoints = (short) (statPoints - 1);
                                if (counterB == 0) {
                                    bonus = (short) (bonus + 1);
                                } else if (counterB == 1) {
                                    money++;
                                } else if (counterB == 2) {
                                    charms = (short) (charms + 1);
                                }
                            }
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (holdState == 0) {
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 4:
                    // The equipment list shows the occupied dataBuffer slots first, then the bag.
                    // A row below usedSlots is an equipped slot, and a row at or above it is bag
                    // entry row - usedSlots. With 2 slots in use, row 3 is bag element 1.
                    int usedSlots = 0;
                    for (int i = 0; i < 4; i++) {
                        if (dataBuffer[i] != -1) {
                            usedSlots++;
                        }
                    }
                    byte totalItems = (byte) (usedSlots + bag.size());
                    byte maxVisible = chargeMax;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB = (byte) (counterB + 1);
                            // Scrolling list: counterB is the cursor row inside the visible window
                            // and counterC is the index of the first visible entry. When all
                            // entries fit, the cursor stops on the last one. Otherwise the cursor
                            // stays on the last visible row and the window scrolls, stopping when
                            // the selected entry is the last. With 10 entries and 4 visible rows,
                            // counterB stays 3 and counterC tops out at 6.
                            if (totalItems <= maxVisible) {
                                if (counterB >= totalItems) {
                                    counterB = (byte) (totalItems - 1);
                                }
                            } else if (counterB >= maxVisible) {
                                counterB = (byte) (maxVisible - 1);
                                counterC = (byte) (counterC + 1);
                                if (counterC + counterB >= totalItems - 1) {
                                    counterC = (byte) ((totalItems - 1) - counterB);
                                }
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB = (byte) (counterB - 1);
                            if (totalItems <= maxVisible) {
                                if (counterB < 0) {
                                    counterB = (byte) 0;
                                }
                            } else if (counterB < 0) {
                                counterB = (byte) 0;
                                counterC = (byte) (counterC - 1);
                                if (counterC < 0) {
                                    counterC = (byte) 0;
                                }
                            }
                        }
                        if (BaseCanvas.isFirePressed()) {
                            // Rows for equipped slots can only show a notice. Rows for bag entries
                            // get the two-option menu.
                            if (counterC + counterB >= usedSlots) {
                                setMenuItems(new String[]{GameData.uiTexts[32], GameData.uiTexts[34]});
                                subState = (byte) 1;
                                cellScale = 0;
                                return;
                            }
                            setSingleMessage(GameData.uiTexts[33]);
                            subState = (byte) 2;
                            cellScale = 0;
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            setNextState((byte) 2);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        // Choices that open a follow-up prompt are handled while holdState is 3.
                        // Closing choices are handled once it is 0, where -1 means no option was
                        // picked.
                        if (holdState == 3) {
                            if (choiceResult == 1) {
                                // Option 1, while holdState is 3, opens a yes/no prompt for
                                // throwing away the bag entry. subState 3 removes it only on
                                // choice 0.
                                Byte entry = (Byte) bag.elementAt((counterC + counterB) - usedSlots);
                                setMessageLines(GameData.equipmentNames[entry.byteValue()], GameData.uiTexts[35]);
                                subState = (byte) 3;
                                cellScale = 0;
                                return;
                            }
                            return;
                        } else if (holdState == 0) {
                            if (choiceResult != -1) {
                                Byte entry = (Byte) bag.elementAt((counterC + counterB) - usedSlots);
                                byte itemId = entry.byteValue();
                                if (choiceResult == 0) {
                                    // rewardTable holds seven values per equipment id: value 5 is
                                    // the dataBuffer slot (0 to 3) the piece fills, value 6 its
                                    // shop price. For id 4 the slot is at 33 and the price at 34.
                                    int slotId = GameData.rewardTable[(itemId * 7) + 5];
                                    // The chosen entry is taken out of the bag before any
                                    // displaced item goes back in through addItem, so the index
                                    // (counterC + counterB) - usedSlots still points at the chosen
                                    // entry when it is removed.
                                    bag.removeElementAt((counterC + counterB) - usedSlots);
                                    if (dataBuffer[slotId] != -1) {
                                        addItem(dataBuffer[slotId], true);
                                    }
                                    dataBuffer[slotId] = (byte) itemId;
                                    clearSlots();
                                    subState = (byte) 0;
                                    cellScale = 0;
                                    return;
                                }
                                return;
                            }
                            subState = (byte) 0;
                            cellScale = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 2) {
                        updateMenuState();
                        if (holdState == 0) {
                            subState = (byte) 0;
                            cellScale = 0;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult == 0) {
                                // After a removal, a scrolled list moves its window up one row.
                                // Otherwise a cursor now past the end steps back, never below 0.
                                bag.removeElementAt((counterC + counterB) - usedSlots);
                                byte totalItems2 = (byte) (usedSlots + bag.size());
                                if (counterC > 0) {
                                    counterC = (byte) (counterC - 1);
                                } else if (counterB >= totalItems2) {
                                    counterB = (byte) (counterB - 1);
                                    if (counterB < 0) {
                                        counterB = (byte) 0;
                                    }
                                }
                            }
                            subState = (byte) 0;
                            cellScale = 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 5:
                    byte totalInventory = (byte) inventory.size();
                    byte maxVisible2 = charge;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB = (byte) (counterB + 1);
                            if (totalInventory <= maxVisible2) {
                                if (counterB >= totalInventory) {
                                    counterB = (byte) (totalInventory - 1);
                                }
                            } else if (counterB >= maxVisible2) {
                                counterB = (byte) (maxVisible2 - 1);
                                counterC = (byte) (counterC + 1);
                                if (counterC + counterB >= totalInventory - 1) {
                                    counterC = (byte) ((totalInventory - 1) - counterB);
                                }
                            }
                            // The preview is redrawn after every move so it tracks the selected
                            // entry.
                            RandomUtil.drawIcon(GameData.itemInfos[(inventory.get(counterC + counterB) << 1) + 1], null, (ScreenMetrics.width - 8) - (RandomUtil.pad << 1));
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB = (byte) (counterB - 1);
                            if (totalInventory <= maxVisible2) {
                                if (counterB < 0) {
                                    counterB = (byte) 0;
                                }
                            } else if (counterB < 0) {
                                counterB = (byte) 0;
                                counterC = (byte) (counterC - 1);
                                if (counterC < 0) {
                                    counterC = (byte) 0;
                                }
                            }
                            RandomUtil.drawIcon(GameData.itemInfos[(inventory.get(counterC + counterB) << 1) + 1], null, (ScreenMetrics.width - 8) - (RandomUtil.pad << 1));
                        }
                        if (BaseCanvas.isFirePressed()) {
                            int selectedIndex = inventory.get(counterC + counterB);
                            // priceTable holds three values per item id. Value 2 is the buy price.
                            // When values 0 and 1 are both zero, only the single-option menu
                            // (subState 5) is offered. For id 5 the values sit at 15, 16 and 17.
                            if (GameData.priceTable[(selectedIndex * 3) + 0] == 0 && GameData.priceTable[(selectedIndex * 3) + 1] == 0) {
                                setMenuItems(new String[]{GameData.uiTexts[34]});
                                subState = (byte) 5;
                            } else {
                                // The full menu's options 0, 1 and 2 lead to subStates 2 (use
                                // prompt), 3 (choose one of two equipment positions) and 4
                                // (throw-away prompt).
                                setMenuItems(new String[]{GameData.uiTexts[31], GameData.uiTexts[24], GameData.uiTexts[34]});
                                subState = (byte) 1;
                            }
                            cellScale = 0;
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            setNextState((byte) 2);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (holdState == 3) {
                            if (choiceResult == 0) {
                                subState = (byte) 2;
                                cellScale = 0;
                                setConfirmPrompt((byte) (counterC + counterB));
                                return;
                            } else if (choiceResult == 1) {
                                subState = (byte) 3;
                                cellScale = 0;
                                setMenuItems(new String[]{GameData.uiTexts[29], GameData.uiTexts[30]});
                                return;
                            } else if (choiceResult == 2) {
                                subState = (byte) 4;
                                cellScale = 0;
                                setMessageLines(GameData.itemInfos[inventory.get(counterC + counterB) << 1], GameData.uiTexts[35]);
                                return;
                            } else {
                                return;
                            }
                        } else if (holdState == 0) {
                            subState = (byte) 0;
                            cellScale = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 2) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult != -1) {
                                if (choiceResult == 0) {
                                    useItem(counterC + counterB);
                                } else if (choiceResult == 1) {
                                    System.out.println("no");
                                }
                            }
                            subState = (byte) 0;
                            cellScale = 0;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult != -1) {
                                int selectedIndex2 = inventory.get(counterC + counterB);
                                if (choiceResult == 0) {
                                    assignEquip(0, selectedIndex2);
                                } else if (choiceResult == 1) {
                                    assignEquip(1, selectedIndex2);
                                }
                            }
                            subState = (byte) 0;
                            cellScale = 0;
                            return;
                        }
                        return;
                    } else if (subState == 4) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult != -1) {
                                if (choiceResult == 0) {
                                    System.out.println("yes");
                                    inventory.removeAt(counterC + counterB);
                                    // The cursor is adjusted only when the inventory actually
                                    // shrank. An emptied inventory returns to the main menu.
                                    if (inventory.size() != totalInventory) {
                                        if (counterC > 0) {
                                            counterC = (byte) (counterC - 1);
                                        } else if (counterB >= inventory.size()) {
                                            counterB = (byte) (counterB - 1);
                                            if (counterB < 0) {
                                                counterB = (byte) 0;
                                            }
                                        }
                                    }
                                    if (inventory.size() == 0) {
                                        setNextState((byte) 2);
                                    }
                                    // This runs after the removal so it sees the inventory without
                                    // the discarded row.
                                    refreshEquipIndices();
                                } else if (choiceResult == 1) {
                                    System.out.println("no");
                                }
                            }
                            subState = (byte) 0;
                            cellScale = 0;
                            return;
                        }
                        return;
                    } else if (subState == 5) {
                        updateMenuState();
                        if (holdState == 3) {
                            // The single option of the short menu leads to the same throw-away
                            // prompt as option 2 of the full menu.
                            if (choiceResult == 0) {
                                subState = (byte) 4;
                                cellScale = 0;
                                setMessageLines(GameData.itemInfos[inventory.get(counterC + counterB) << 1], GameData.uiTexts[35]);
                                return;
                            }
                            return;
                        } else if (holdState == 0) {
                            subState = (byte) 0;
                            cellScale = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 6) {
                        updateMenuState();
                        if (holdState == 0) {
                            setNextState((byte) 2);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 6:
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(1)) {
                            counterB = (byte) (counterB - 1);
                            if (counterB < 0) {
                                counterB = (byte) 0;
                            }
                        } else if (BaseCanvas.isHeld(2)) {
                            counterB = (byte) (counterB + 1);
                            if (counterB >= 4) {
                                counterB = (byte) 3;
                            }
                            // Snap to an occupied column when the row below has a gap here
                            if (GameData.indexMap[(counterB * 9) + counterC] == -1) {
                                if (counterB == 2) {
                                    // Worked snap for row 2: columns 0 and 1 go to 1, columns 2 to
                                    // 4 go to 3, and columns 5 and up go to 6. Row 3 always lands
                                    // on column 3.
                                    counterC = (byte) (counterC <= 1 ? 1 : counterC <= 4 ? (byte) 3 : (byte) 6);
                                } else if (counterB == 3) {
                                    counterC = (byte) 3;
                                }
                            }
                        } else if (BaseCanvas.isHeld(4)) {
                            // step counts how far the nearest occupied cell to the left lies. From
                            // column 5, with columns 4 and 3 empty and column 2 filled, step
                            // reaches 3 and the cursor moves to column 2. With no filled cell to
                            // the left, the cursor stays put.
                            int step = 1;
                            for (int col = counterC - 1; col >= 0; col--) {
                                if (GameData.indexMap[(counterB * 9) + col] != -1) {
                                    counterC -= step;
                                    break;
                                } else {
                                    step++;
                                }
                            }
                            if (counterC < 0) {
                                counterC = (byte) 0;
                            }
                        } else if (BaseCanvas.isHeld(8)) {
                            // This mirrors the left move. The cursor jumps to the nearest occupied
                            // column to the right, or stays if none exists before column 9.
                            int step = 1;
                            for (int col = counterC + 1; col < 9; col++) {
                                if (GameData.indexMap[(counterB * 9) + col] != -1) {
                                    counterC += step;
                                    break;
                                } else {
                                    step++;
                                }
                            }
                            if (counterC >= 9) {
                                counterC = (byte) 8;
                            }
                        }
                        if (BaseCanvas.isFirePressed()) {
                            subState = (byte) 1;
                            dirtyFlag = 0;
                            // skillDescriptions holds two strings per skill. The one at id * 2
                            // heads the level-up prompt, and the one at id * 2 + 1 is the long
                            // text shown here.
                            byte skillId = GameData.indexMap[(counterB * 9) + counterC];
                            setWrappedText(GameData.skillDescriptions[(skillId << 1) + 1], ScreenMetrics.width - 8);
                        }
                        if (BaseCanvas.isBackPressed()) {
                            setNextState((byte) 2);
                            return;
                        }
                        return;
                    } else if (subState == 1) {
                        updateScroll();
                        // In the detail view, right selects slot assignment (dirtyFlag 1) and left
                        // selects levelling up (dirtyFlag 0). Fire acts on whichever is selected.
                        if (BaseCanvas.isHeld(8)) {
                            dirtyFlag = (byte) 1;
                        } else if (BaseCanvas.isHeld(4)) {
                            dirtyFlag = (byte) 0;
                        }
                        if (BaseCanvas.isFirePressed()) {
                            byte skillId = GameData.indexMap[(counterB * 9) + counterC];
                            boolean prereqMet = true;
                            // skillLinks holds, for each grid cell, the cell indices (row * 9 +
                            // col) of its prerequisites. Each one is mapped through indexMap to a
                            // skill id and counts as met once that skill's level in tempBytes is
                            // nonzero. A cell with an empty link list always counts as met.
                            for (int i = 0; i < GameData.skillLinks[(counterB * 9) + counterC].length; i++) {
                                if (GameData.tempBytes[GameData.indexMap[GameData.skillLinks[(counterB * 9) + counterC][i]]] == 0) {
                                    prereqMet = false;
                                    break;
                                }
                            }
                            // The checks run in a fixed order: prerequisites first, then energy,
                            // then the level cap of 9. Only the first failing check's message is
                            // shown.
                            if (dirtyFlag == 0) {
                                if (!prereqMet) {
                                    subState = (byte) 4;
                                    setSingleMessage(GameData.uiTexts[38]);
                                } else if (energy == 0) {
                                    subState = (byte) 4;
                                    setSingleMessage(GameData.uiTexts[36]);
                                } else if (GameData.tempBytes[skillId] >= 9) {
                                    subState = (byte) 4;
                                    setSingleMessage(GameData.uiTexts[37]);
                                } else {
                                    subState = (byte) 3;
                                    setMessageLines(GameData.skillDescriptions[skillId << 1], GameData.uiTexts[39]);
                                }
                            } else if (dirtyFlag == 1 && GameData.skillParams[(skillId * 3) + 0] == 1) {
                                if (GameData.tempBytes[skillId] < 1) {
                                    subState = (byte) 4;
                                    setSingleMessage(GameData.uiTexts[40]);
                                } else if (!prereqMet) {
                                    subState = (byte) 4;
                                    setSingleMessage(GameData.uiTexts[38]);
                                } else {
                                    setMenuItems(new String[]{GameData.uiTexts[25], GameData.uiTexts[26], GameData.uiTexts[27], GameData.uiTexts[28]});
                                    subState = (byte) 2;
                                }
                            }
                        }
                        if (BaseCanvas.isBackPressed()) {
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult != -1) {
                                // choiceResult here is one of the four slot options (0 to 3),
                                // passed along with the skill id of the selected cell.
                                assignSlot(choiceResult, GameData.indexMap[(counterB * 9) + counterC]);
                            }
                            subState = (byte) 1;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult == 0) {
                                byte skillId = GameData.indexMap[(counterB * 9) + counterC];
                                // Energy and level are checked again when the prompt closes, so
                                // confirming never spends energy below zero or raises a level past
                                // 9.
                                if (energy > 0 && GameData.tempBytes[skillId] < 9) {
                                    GameData.tempBytes[skillId] = (byte) (GameData.tempBytes[skillId] + 1);
                                    energy = (short) (energy - 1);
                                    // Skills 6 and 7 feed the maximum HP and SP, so those maximums
                                    // are recomputed right after the level changes.
                                    if (skillId == 6) {
                                        GameView.player.maxHealth = (short) calcMaxHp();
                                    } else if (skillId == 7) {
                                        maxMp = (short) calcMaxSp();
                                    }
                                }
                            }
                            subState = (byte) 1;
                            return;
                        }
                        return;
                    } else if (subState == 4) {
                        updateMenuState();
                        if (holdState == 0) {
                            subState = (byte) 1;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 7:
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB = (byte) (counterB + 1);
                            if (counterB > 3) {
                                counterB = (byte) 3;
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB = (byte) (counterB - 1);
                            if (counterB < 0) {
                                counterB = (byte) 0;
                            }
                        }
                        if (BaseCanvas.isFirePressed()) {
                            // Option 0 depends on gameFinished. On map 127 it shows only a notice.
                            // On other maps it starts the timed save. Before the game is finished
                            // it calls selectOption(10) instead.
                            if (counterB == 0) {
                                if (gameFinished) {
                                    if (GameView.mapId == 127) {
                                        setSingleMessage(GameData.uiTexts[84]);
                                        subState = (byte) 5;
                                    } else {
                                        cellScale = 0;
                                        subState = (byte) 4;
                                        setSingleMessage(GameData.uiTexts[86]);
                                    }
                                } else {
                                    selectOption(10);
                                    return;
                                }
                            } else if (counterB == 1) {
                                subState = (byte) 1;
                            } else if (counterB == 2) {
                                subState = (byte) 2;
                                setWrappedText(GameData.uiTexts[41], ScreenMetrics.width - 8);
                            } else if (counterB == 3) {
                                subState = (byte) 3;
                                setMessageLines((String) null, GameData.uiTexts[22]);
                            }
                        }
                        if (BaseCanvas.isBackPressed()) {
                            setNextState((byte) 2);
                            return;
                        }
                        return;
                    } else if (subState == 1) {
                        adjustVolume();
                        if (BaseCanvas.isBackPressed()) {
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateScroll();
                        if (BaseCanvas.isBackPressed()) {
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult != -1 && choiceResult == 0) {
                                changeGameState((byte) 2);
                            }
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 4) {
                        updateMenuState();
                        // Saving starts only after cellScale reaches 5. The save notice, with
                        // cellScale reset to 0 when it was set, is shown for a few frames before
                        // saveGame runs.
                        if (cellScale >= 5) {
                            saveGame();
                            subState = (byte) 5;
                            setSingleMessage(GameData.uiTexts[42]);
                            return;
                        }
                        return;
                    } else if (subState == 5) {
                        updateMenuState();
                        if (holdState == 0) {
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 8:
                    if (subState == 0) {
                        // The five-option shop menu is built once on entry. subState 1 then waits
                        // for a choice, and any choice of -1 leaves to state 0.
                        setMenuItems(new String[]{GameData.uiTexts[43], GameData.uiTexts[44], GameData.uiTexts[45], GameData.uiTexts[46], GameData.uiTexts[47]});
                        subState = (byte) 1;
                        return;
                    } else if (subState == 1) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult != -1) {
                                if (choiceResult == 0) {
                                    setNextState((byte) 9);
                                    RandomUtil.drawIcon(GameData.itemInfos[(GameData.slotIndexes[counterC + counterB] << 1) + 1], null, (ScreenMetrics.width - 8) - (RandomUtil.pad << 1));
                                    return;
                                } else if (choiceResult == 1) {
                                    setNextState((byte) 10);
                                    // Selling with an empty inventory or bag shows a notice.
                                    // subState 3 then returns to the shop menu.
                                    if (inventory.size() == 0) {
                                        setSingleMessage(GameData.uiTexts[59]);
                                        subState = (byte) 3;
                                        return;
                                    } else
                                        RandomUtil.drawIcon(GameData.itemInfos[(inventory.get(counterC + counterB) << 1) + 1], null, (ScreenMetrics.width - 8) - (RandomUtil.pad << 1));
                                    return;
                                } else if (choiceResult == 2) {
                                    setNextState((byte) 11);
                                    return;
                                } else if (choiceResult == 3) {
                                    setNextState((byte) 12);
                                    if (bag.size() == 0) {
                                        setSingleMessage(GameData.uiTexts[62]);
                                        subState = (byte) 3;
                                        return;
                                    }
                                    return;
                                } else if (choiceResult == 4) {
                                    setNextState((byte) 0);
                                    return;
                                } else {
                                    return;
                                }
                            }
                            setNextState((byte) 0);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 9:
                    byte totalSlots = (byte) GameData.slotIndexes.length;
                    int visibleRows = this.charge - 1;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB = (byte) (counterB + 1);
                            if (totalSlots <= visibleRows) {
                                if (counterB >= totalSlots) {
                                    counterB = (byte) (totalSlots - 1);
                                }
                            } else if (counterB >= visibleRows) {
                                counterB = (byte) (visibleRows - 1);
                                counterC = (byte) (counterC + 1);
                                if (counterC + counterB >= totalSlots - 1) {
                                    counterC = (byte) ((totalSlots - 1) - counterB);
                                }
                            }
                            RandomUtil.drawIcon(GameData.itemInfos[(GameData.slotIndexes[counterC + counterB] << 1) + 1], null, (ScreenMetrics.width - 8) - (RandomUtil.pad << 1));
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB = (byte) (counterB - 1);
                            if (totalSlots <= visibleRows) {
                                if (counterB < 0) {
                                    counterB = (byte) 0;
                                }
                            } else if (counterB < 0) {
                                counterB = (byte) 0;
                                counterC = (byte) (counterC - 1);
                                if (counterC < 0) {
                                    counterC = (byte) 0;
                                }
                            }
                            RandomUtil.drawIcon(GameData.itemInfos[(GameData.slotIndexes[counterC + counterB] << 1) + 1], null, (ScreenMetrics.width - 8) - (RandomUtil.pad << 1));
                        }
                        if (BaseCanvas.isFirePressed()) {
                            byte itemId = GameData.slotIndexes[counterC + counterB];
                            // The price comes from priceTable value 2. The buy fails when gold is
                            // short, and also when the inventory already holds 99 or more of the
                            // item. The count is looked up only when the item is present, and
                            // stays 0 otherwise.
                            short cost = GameData.priceTable[(itemId * 3) + 2];
                            int itemIdx = inventory.indexOf(itemId);
                            int currentCount = 0;
                            if (itemIdx >= 0) {
                                currentCount = inventory.countOf(itemIdx);
                            }
                            if (gold < cost) {
                                setSingleMessage(GameData.uiTexts[54]);
                                subState = (byte) 2;
                                return;
                            } else if (currentCount >= 99) {
                                setSingleMessage(GameData.uiTexts[48]);
                                subState = (byte) 2;
                                return;
                            } else {
                                setSubMenu(itemId, 0);
                                subState = (byte) 1;
                                return;
                            }
                        } else if (BaseCanvas.isBackPressed()) {
                            setNextState((byte) 8);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult != -1) {
                                byte itemId = GameData.slotIndexes[counterC + counterB];
                                short price = GameData.priceTable[(itemId * 3) + 2];
                                // choiceResult is the quantity chosen in the buy menu. The cost is
                                // price times quantity, and gold is clamped at 0: price 30 times 3
                                // takes 90.
                                gold -= price * choiceResult;
                                if (gold < 0) {
                                    gold = 0;
                                }
                                for (int n = 0; n < choiceResult; n++) {
                                    inventory.remove(itemId);
                                }
                            }
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (holdState == 0) {
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 10:
                    byte totalInv = (byte) inventory.size();
                    int visibleRows2 = this.charge - 1;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB = (byte) (counterB + 1);
                            if (totalInv <= visibleRows2) {
                                if (counterB >= totalInv) {
                                    counterB = (byte) (totalInv - 1);
                                }
                            } else if (counterB >= visibleRows2) {
                                counterB = (byte) (visibleRows2 - 1);
                                counterC = (byte) (counterC + 1);
                                if (counterC + counterB >= totalInv - 1) {
                                    counterC = (byte) ((totalInv - 1) - counterB);
                                }
                            }
                            RandomUtil.drawIcon(GameData.itemInfos[(inventory.get(counterC + counterB) << 1) + 1], null, (ScreenMetrics.width - 8) - (RandomUtil.pad << 1));
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB = (byte) (counterB - 1);
                            if (totalInv <= visibleRows2) {
                                if (counterB < 0) {
                                    counterB = (byte) 0;
                                }
                            } else if (counterB < 0) {
                                counterB = (byte) 0;
                                counterC = (byte) (counterC - 1);
                                if (counterC < 0) {
                                    counterC = (byte) 0;
                                }
                            }
                            RandomUtil.drawIcon(GameData.itemInfos[(inventory.get(counterC + counterB) << 1) + 1], null, (ScreenMetrics.width - 8) - (RandomUtil.pad << 1));
                        }
                        if (BaseCanvas.isFirePressed()) {
                            setSubMenu(inventory.get(counterC + counterB), 1);
                            subState = (byte) 1;
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            setNextState((byte) 8);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult != -1) {
                                int idx = inventory.get(counterC + counterB);
                                // Items sell back for half their price
                                short price2 = (short) (GameData.priceTable[(idx * 3) + 2] >> 1);
                                // choiceResult is the quantity sold. With a price of 25 each unit
                                // brings 12, so selling 3 adds 36.
                                gold += price2 * choiceResult;
                                for (int n = 0; n < choiceResult; n++) {
                                    inventory.removeAt(counterC + counterB);
                                }
                                // As with discarding, the cursor moves only if entries were
                                // removed. An emptied inventory shows a notice, and subState 3
                                // then returns to the shop menu.
                                if (inventory.size() != totalInv) {
                                    if (counterC > 0) {
                                        counterC = (byte) (counterC - 1);
                                    } else if (counterB >= inventory.size()) {
                                        counterB = (byte) (counterB - 1);
                                        if (counterB < 0) {
                                            counterB = (byte) 0;
                                        }
                                    }
                                }
                                if (inventory.size() == 0) {
                                    setSingleMessage(GameData.uiTexts[59]);
                                    subState = (byte) 3;
                                    return;
                                }
                            }
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (holdState == 0) {
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (holdState == 0) {
                            setNextState((byte) 8);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 11:
                    byte totalRewards = (byte) GameData.skillIds.length;
                    int visibleRows3 = this.chargeMax - 1;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB = (byte) (counterB + 1);
                            if (totalRewards <= visibleRows3) {
                                if (counterB >= totalRewards) {
                                    counterB = (byte) (totalRewards - 1);
                                }
                            } else if (counterB >= visibleRows3) {
                                counterB = (byte) (visibleRows3 - 1);
                                counterC = (byte) (counterC + 1);
                                if (counterC + counterB >= totalRewards - 1) {
                                    counterC = (byte) ((totalRewards - 1) - counterB);
                                }
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB = (byte) (counterB - 1);
                            if (totalRewards <= visibleRows3) {
                                if (counterB < 0) {
                                    counterB = (byte) 0;
                                }
                            } else if (counterB < 0) {
                                counterB = (byte) 0;
                                counterC = (byte) (counterC - 1);
                                if (counterC < 0) {
                                    counterC = (byte) 0;
                                }
                            }
                        }
                        if (BaseCanvas.isFirePressed()) {
                            byte equipId = GameData.skillIds[counterC + counterB];
                            // The equipment price is rewardTable value 6. A purchase is refused
                            // when gold is short or when the bag already holds 20 or more entries.
                            int cost = GameData.rewardTable[(equipId * 7) + 6];
                            if (gold < cost) {
                                setSingleMessage(GameData.uiTexts[54]);
                                subState = (byte) 2;
                                return;
                            } else if (bag.size() >= 20) {
                                setSingleMessage(GameData.uiTexts[76]);
                                subState = (byte) 2;
                                return;
                            } else {
                                setMessageLines(GameData.equipmentNames[equipId], GameData.uiTexts[60]);
                                subState = (byte) 1;
                                return;
                            }
                        } else if (BaseCanvas.isBackPressed()) {
                            setNextState((byte) 8);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult == 0) {
                                byte equipId = GameData.skillIds[counterC + counterB];
                                int cost2 = GameData.rewardTable[(equipId * 7) + 6];
                                System.out.println("yes price = " + cost2);
                                gold -= cost2;
                                if (gold < 0) {
                                    gold = 0;
                                }
                                System.out.println("yes");
                                addItem(equipId, true);
                            }
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (holdState == 0) {
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 12:
                    byte totalEquip = (byte) bag.size();
                    int visibleRows4 = this.chargeMax - 1;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB = (byte) (counterB + 1);
                            if (totalEquip <= visibleRows4) {
                                if (counterB >= totalEquip) {
                                    counterB = (byte) (totalEquip - 1);
                                }
                            } else if (counterB >= visibleRows4) {
                                counterB = (byte) (visibleRows4 - 1);
                                counterC = (byte) (counterC + 1);
                                if (counterC + counterB >= totalEquip - 1) {
                                    counterC = (byte) ((totalEquip - 1) - counterB);
                                }
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB = (byte) (counterB - 1);
                            if (totalEquip <= visibleRows4) {
                                if (counterB < 0) {
                                    counterB = (byte) 0;
                                }
                            } else if (counterB < 0) {
                                counterB = (byte) 0;
                                counterC = (byte) (counterC - 1);
                                if (counterC < 0) {
                                    counterC = (byte) 0;
                                }
                            }
                        }
                        if (BaseCanvas.isFirePressed()) {
                            Byte entry = (Byte) bag.elementAt(counterC + counterB);
                            byte equipId = entry.byteValue();
                            setMessageLines(GameData.equipmentNames[equipId], GameData.uiTexts[61]);
                            subState = (byte) 1;
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            setNextState((byte) 8);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (holdState == 0) {
                            if (choiceResult == 0) {
                                byte equipId = (Byte) bag.elementAt(counterC + counterB);
                                int sell = GameData.rewardTable[(equipId * 7) + 6];
                                // Equipment sells for half its price, rounded down, except that
                                // prices above 40000 sell for a flat 10. A price of 301 gives 150,
                                // and 50000 gives 10.
                                int sell2 = sell > 40000 ? 10 : sell >> 1;
                                gold += sell2;
                                System.out.println("yes");
                                bag.removeElementAt(counterC + counterB);
                                // Same cursor adjustment as for items. An emptied bag shows a
                                // notice before going back to the shop menu.
                                if (bag.size() != totalEquip) {
                                    if (counterC > 0) {
                                        counterC = (byte) (counterC - 1);
                                    } else if (counterB >= bag.size()) {
                                        counterB = (byte) (counterB - 1);
                                        if (counterB < 0) {
                                            counterB = (byte) 0;
                                        }
                                    }
                                }
                                if (bag.size() == 0) {
                                    setSingleMessage(GameData.uiTexts[62]);
                                    subState = (byte) 3;
                                    return;
                                }
                            }
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (holdState == 0) {
                            subState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (holdState == 0) {
                            setNextState((byte) 8);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 13:
                    // Any key leaves this state for the world.
                    if (BaseCanvas.isAnyPressed()) {
                        setNextState((byte) 0);
                        return;
                    }
                    return;
                case 14:
                    // State 14 offers options 0 to 7, or 0 to 8 once mapId is 7 or more. The
                    // cursor row is passed straight to selectOption.
                    int maxOption = 7;
                    if (GameView.mapId >= 7) {
                        maxOption = 8;
                    }
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB = (byte) (counterB + 1);
                            if (counterB > maxOption) {
                                counterB = (byte) maxOption;
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB = (byte) (counterB - 1);
                            if (counterB < 0) {
                                counterB = (byte) 0;
                            }
                        }
                        if (BaseCanvas.isFirePressed()) {
                            selectOption(counterB);
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            setNextState((byte) 2);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                default:
                    return;
            }
        } else {
            // A failure in the world update is printed and skipped, so that frame still reaches
            // the key handling below.
            try {
                GameView.refreshObjects();
                updateTurn();
                GameView.updateScene();
                // The banner leaves state 1 for state 3, with its animation restarted, only when
                // RandomUtil.current() equals TARGET.
                if (RandomUtil.current() == RandomUtil.TARGET && bannerState == 1) {
                    aniState = (byte) 0;
                    bannerState = (byte) 3;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Key bit 16 is checked every world frame, whether or not the scene is idle.
            if (BaseCanvas.isHeld(16)) {
                selectOption(0);
            }
            // Regeneration and the two menu keys work only while the scene is idle.
            if (GameView.isSceneIdle()) {
                // Regenerate health and MP every 100 frames
                if (BaseCanvas.frameCount % 100 == 0) {
                    // Regeneration scales with skill levels: health gains tempBytes[1] * 4 and MP
                    // gains tempBytes[2] * 2, at least 1 each. At level 3 that is 12 health and 6
                    // MP. MP never exceeds maxMp.
                    if (GameData.tempBytes[1] > 0) {
                        GameView.player.changeHealth(GameData.tempBytes[1] << 2);
                    } else {
                        GameView.player.changeHealth(1);
                    }
                    if (GameData.tempBytes[2] > 0) {
                        currentMp = (short) (currentMp + (GameData.tempBytes[2] << 1));
                    } else {
                        currentMp = (short) (currentMp + 1);
                    }
                    if (currentMp > maxMp) {
                        currentMp = maxMp;
                    }
                }
                // Key bit 65536 opens the main menu through the timed state 1, with its cursor
                // reset to the first entry. Key bit 131072 opens state 14 directly.
                if (BaseCanvas.isHeld(65536)) {
                    setNextState((byte) 1);
                    hintState = 0;
                    return;
                } else if (BaseCanvas.isHeld(131072)) {
                    setNextState((byte) 14);
                    return;
                } else {
                    return;
                }
            }
            return;
        }
    }
}
