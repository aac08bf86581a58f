import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that holds, in static fields, the state of the dialog panel, the scrolling text view,
 * sound playback and the saved options.
 */
public final class GameScreen extends BaseCanvas implements CommandListener, PlayerListener {
   public static byte nextMode = -1;
   public static byte mode = 0;
   public static boolean needsRepaint = true;
   public static Image[] uiImages = new Image[16];
   public static Image panelImage = null;
   public static GameScreen instance = null;
   public static byte subMode = 0;
   public static byte menuIndex = 0;
   public static boolean paused = false;
   public static int gold = 0;
   public static short mana = 0;
   public static short maxMana = 0;
   public static byte difficulty = 1;
   public static ByteStore inventory = new ByteStore(10);
   public static int offsetX = 0;
   public static int offsetY = 0;
   public static byte dialogResult = 0;
   public static boolean dialogOpen = false;
   public byte pendingAction = -1;
   public static byte dialogType = 0;
   public static byte dialogPhase = 0;
   public static int dialogTimer = 0;
   public static String[] dialogLines = null;
   public static String[] questionLines = null;
   public static byte dialogChoice = 0;
   public static int dialogItem = 0;
   public static String[] scrollLines = null;
   public static short scrollTop = 0;
   public static boolean canScrollDown = false;
   public static boolean canScrollUp = false;
   public static boolean soundLoop = false;
   public static VolumeControl volumeControl = null;
   /**
    * Kept within 0..100 by setVolume and handleVolumeKeys; 0 also stops all players and makes
    * playSound do nothing.
    */
   public static int volume = 50;
   public static String[] soundFiles;
   /**
    * Stays -1 until a sound has started, so the first playSound always fetches a volume control.
    */
   public static int currentSound = -1;
   public static Player[] players;
   public static boolean vibrationEnabled = false;

   // Phases 1 and 4 grow and shrink the panel; phase 2 shows the dialog, phase 3 blinks the chosen entry.
   private static void drawDialog(Graphics graphics) {
      if(dialogPhase == 1 || dialogPhase == 4) {
         int width = dialogTimer * 100;
         if(dialogPhase == 4) {
            // Phase 4 counts the same timer the other way: timer 0 gives 200 wide, timer 2 gives
            // 0, so the panel shrinks as phase 1 grew it.
            width = (2 - dialogTimer) * 100;
         }

         // The shift binds after the subtraction, so this centres the strip: screen 240 wide,
         // width 100 gives x 70.
         RandomUtil.drawPanel(graphics, TileGrid.screenWidth - width >> 1, TileGrid.screenHeight - 20 >> 1, width, 20);
      } else if(dialogPhase == 2 || dialogPhase == 3) {
         int height = 10;
         if(dialogType == 0 || dialogType == 1) {
            if(dialogLines != null) {
               height = 10 + (RandomUtil.lineGap + dialogLines.length * (RandomUtil.lineGap + RandomUtil.fontHeight));
            }

            if(questionLines != null) {
               // Two extra rows are reserved for the two answers drawn after the question lines.
               height += RandomUtil.lineGap + (2 + questionLines.length) * (RandomUtil.lineGap + RandomUtil.fontHeight);
            }

            if(dialogLines != null && questionLines != null) {
               height += RandomUtil.lineGap;
            }
         } else if(dialogType == 2) {
            height = 10 + (RandomUtil.lineGap + RandomUtil.fontHeight) + RandomUtil.lineGap + 30 + RandomUtil.lineGap;
            if(questionLines != null) {
               height += RandomUtil.lineGap + (2 + questionLines.length) * (RandomUtil.lineGap + RandomUtil.fontHeight);
            }
         } else if(dialogType == 3) {
            if(dialogLines != null) {
               height = 10 + (RandomUtil.lineGap + dialogLines.length * (RandomUtil.lineGap + RandomUtil.fontHeight));
            }
         } else if(dialogType == 4 || dialogType == 5 || dialogType == 6) {
            // Four rows: item name, gold held, chosen count and total price.
            height = 10 + 4 * (RandomUtil.lineGap + RandomUtil.fontHeight) + 3 * RandomUtil.lineGap;
         }

         int panelX = TileGrid.screenWidth - 200 >> 1;
         int y = TileGrid.screenHeight - height >> 1;
         RandomUtil.drawPanel(graphics, panelX, y, 200, height);
         // Content appears only once the timer is past 0, or always during the blink phase.
         if(dialogTimer > 0 || dialogPhase == 3) {
            if(dialogType == 2) {
               int lineY = y + (5 + RandomUtil.lineGap);
               int itemId = inventory.getId(dialogItem);
               int count = inventory.getCount(dialogItem);
               drawItemIcon(graphics, panelX + 5 + RandomUtil.lineGap, lineY + (RandomUtil.fontHeight - 14 >> 1), itemId);
               // itemInfos holds two entries per item; the even one is drawn as the header.
               drawText(graphics, GameData.itemInfos[itemId << 1], panelX + 5 + RandomUtil.lineGap + 14 + 2, lineY, 20, false);
               drawNumber(graphics, panelX + 200 - 5 - 5, lineY + 6, "* " + count, -1, 0);
               lineY += RandomUtil.lineGap + RandomUtil.fontHeight;
               drawSeparator(graphics, panelX + 10, lineY - 1, 180);
               y = lineY + RandomUtil.lineGap;
               // priceTable holds three shorts per item: HP bonus, MP bonus, then price. Item 4
               // uses indexes 12, 13 and 14.
               short hpBonus = GameData.priceTable[itemId * 3 + 0];
               short mpBonus = GameData.priceTable[itemId * 3 + 1];
               // If an item has both bonuses, only the HP row is shown.
               if(hpBonus != 0) {
                  drawLabel(graphics, panelX + 5 + RandomUtil.lineGap + 10, y + 2, "HP");
                  drawNumber(graphics, panelX + 100 + 10, y + 1, GameView.player.health + "/" + GameView.player.maxHealth, 0, 0);
                  drawNumber(graphics, panelX + 100 + 10 - 4, y + 9, "+" + hpBonus, -1, 1);
                  drawBar(graphics, panelX + 100 + 10 - 31, y + 17, 16259096, 56, GameView.player.health, GameView.player.maxHealth);
               } else if(mpBonus != 0) {
                  drawLabel(graphics, panelX + 5 + RandomUtil.lineGap + 10, y + 2, "MP");
                  drawNumber(graphics, panelX + 100 + 10, y + 1, mana + "/" + maxMana, 0, 0);
                  drawNumber(graphics, panelX + 100 + 10 - 4, y + 9, "+" + mpBonus, -1, 1);
                  drawBar(graphics, panelX + 100 + 10 - 31, y + 17, 1579256, 56, mana, maxMana);
               }

               y += 30;
               drawSeparator(graphics, panelX + 10, y - 1, 180);
            } else if(dialogType == 3) {
               y += 5 + RandomUtil.lineGap;
               if(dialogLines != null) {
                  for(int line = 0; line < dialogLines.length; ++line) {
                     graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                     if(dialogPhase == 3 && dialogChoice == line) {
                        // The chosen line is drawn only on odd timer values, which makes it blink.
                        if((dialogTimer & 1) == 1) {
                           drawText(graphics, dialogLines[line], panelX + 100, y, 17, false);
                        }
                     } else {
                        drawText(graphics, dialogLines[line], panelX + 100, y, 17, false);
                        if(dialogChoice == line) {
                           drawPointer(graphics, panelX + 100 - 50, y + 10, true);
                        }
                     }

                     y += RandomUtil.lineGap + RandomUtil.fontHeight;
                  }
               }
            } else if(dialogType == 4 || dialogType == 5 || dialogType == 6) {
               int lineY = y + (5 + RandomUtil.lineGap);
               int item = dialogItem;
               int unitPrice = GameData.priceTable[item * 3 + 2];
               if(dialogType == 5) {
                  // The sell price is half the table price, rounded down: 25 gives 12.
                  unitPrice >>= 1;
               }

               drawItemIcon(graphics, panelX + 5 + RandomUtil.lineGap, lineY + (RandomUtil.fontHeight - 14 >> 1), item);
               drawText(graphics, GameData.itemInfos[item << 1], panelX + 5 + RandomUtil.lineGap + 14 + 2, lineY, 20, false);
               lineY += RandomUtil.lineGap + RandomUtil.fontHeight;
               drawSeparator(graphics, panelX + 10, lineY - 1, 180);
               lineY += RandomUtil.lineGap;
               graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
               drawText(graphics, GameData.uiTexts[53], panelX + 5 + RandomUtil.lineGap, lineY, 20, false);
               drawNumber(graphics, panelX + 5 + RandomUtil.lineGap + RandomUtil.charWidth * GameData.uiTexts[53].length(), lineY + (RandomUtil.fontHeight >> 1) - 3, String.valueOf(gold), 1, 0);
               lineY += RandomUtil.lineGap + RandomUtil.fontHeight;
               drawSeparator(graphics, panelX + 10, lineY - 1, 180);
               lineY += RandomUtil.lineGap;
               graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
               drawText(graphics, dialogLines[0], panelX + 5 + RandomUtil.lineGap + 14 + 2, lineY, 20, false);
               int maxCount = 1;
               if(dialogType == 4) {
                  // Count is limited by gold and by a stack of at most 99. Gold 250, price 30, 95
                  // already owned: 8, then capped to 4.
                  maxCount = gold / GameData.priceTable[dialogItem * 3 + 2];
                  // A negative slot means the item is not owned yet, so owned stays 0.
                  int slot = inventory.indexOf(dialogItem);
                  int owned = 0;
                  if(slot >= 0) {
                     owned = inventory.getCount(slot);
                  }

                  if(maxCount > 99 - owned) {
                     maxCount = 99 - owned;
                  }
               } else if(dialogType == 5) {
                  int slot = inventory.indexOf(dialogItem);
                  maxCount = inventory.getCount(slot);
               }

               // In these dialog types dialogChoice is the chosen count, not a menu index.
               drawNumber(graphics, panelX + 200 - 10, lineY + (RandomUtil.fontHeight >> 1) - 3, dialogChoice + "/" + maxCount, -1, 0);
               graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
               // The arrows move 7 px left for each digit of maxCount so they do not overlap
               // "n/max".
               int arrowX = panelX + 200 - 10 - 7 * String.valueOf(maxCount).length() - 21;
               if(dialogPhase != 3) {
                  // The up arrow shows only while the count can grow and the down arrow only above
                  // 1, so the count runs from 1 to maxCount.
                  if(dialogChoice < maxCount) {
                     BaseCanvas.drawRegion(graphics, uiImages[4], 21, 0, 10, 6, 0, arrowX, lineY + (RandomUtil.fontHeight >> 1) - 3 - 7, 20);
                  }

                  if(dialogChoice > 1) {
                     BaseCanvas.drawRegion(graphics, uiImages[4], 21, 0, 10, 6, 1, arrowX, lineY + (RandomUtil.fontHeight >> 1) - 3 + 8, 20);
                  }
               }

               if(dialogPhase != 3) {
                  drawPointer(graphics, arrowX - 22, lineY + (RandomUtil.fontHeight >> 1) - 1, true);
               } else if((dialogTimer & 1) == 1) {
                  drawPointer(graphics, arrowX - 22, lineY + (RandomUtil.fontHeight >> 1) - 1, false);
               }

               lineY += RandomUtil.lineGap + RandomUtil.fontHeight;
               drawSeparator(graphics, panelX + 10, lineY - 1, 180);
               y = lineY + RandomUtil.lineGap;
               graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
               drawText(graphics, GameData.uiTexts[58], panelX + 5 + RandomUtil.lineGap + 14 + 2, y, 20, false);
               // The total uses unitPrice, so in type 5 it is already the halved sell price.
               drawNumber(graphics, panelX + 200 - 5 - 5, y + (RandomUtil.fontHeight >> 1) - 3, String.valueOf(dialogChoice * unitPrice), -1, 0);
            } else if(dialogType == 0 || dialogType == 1) {
               y += 5 + RandomUtil.lineGap;
               if(dialogLines != null) {
                  for(int line = 0; line < dialogLines.length; ++line) {
                     drawText(graphics, dialogLines[line], panelX + 100, y, 17, false);
                     y += RandomUtil.lineGap + RandomUtil.fontHeight;
                  }
               }

               if(dialogLines != null && questionLines != null) {
                  drawSeparator(graphics, panelX + 10, y - 1, 180);
                  y += RandomUtil.lineGap;
               }
            }

            // Question text followed by the two answers; the chosen one blinks in phase 3.
            if(questionLines != null) {
               for(int line = 0; line < questionLines.length; ++line) {
                  drawText(graphics, questionLines[line], panelX + 100, y, 17, false);
                  y += RandomUtil.lineGap + RandomUtil.fontHeight;
               }

               // Each answer is hidden on even timer values only when it is the chosen one during
               // phase 3.
               if(dialogPhase != 3 || dialogChoice != 0 || (dialogTimer & 1) == 1) {
                  drawText(graphics, GameData.uiTexts[16], panelX + 100, y, 17, false);
               }

               int secondY = y + (RandomUtil.lineGap + RandomUtil.fontHeight);
               if(dialogPhase != 3 || dialogChoice != 1 || (dialogTimer & 1) == 1) {
                  drawText(graphics, GameData.uiTexts[17], panelX + 100, secondY, 17, false);
               }

               int pointerY = secondY + (RandomUtil.fontHeight >> 1);
               // The pointer starts at the second answer's middle and moves up one row when the
               // first answer is chosen.
               if(dialogChoice == 0) {
                  pointerY -= RandomUtil.lineGap + RandomUtil.fontHeight;
               }

               if(dialogPhase != 3) {
                  drawPointer(graphics, panelX + 100 - RandomUtil.charWidth - 16, pointerY, true);
               }
            }
         }
      }
   }

   private static void setScrollText(String text, int width) {
      // The wrap width leaves 6 px for the scroll bar drawn at the right edge, plus one character
      // of margin.
      scrollLines = RandomUtil.wrapText(text, null, width - 6 - RandomUtil.charWidth);
      scrollTop = 0;
      canScrollDown = false;
      canScrollUp = false;
   }

   private static void handleScrollKeys() {
      short top;
      // canScrollDown and canScrollUp are set by the last drawScrollText call, so keys respond to
      // what was last drawn.
      if(BaseCanvas.isKeyPressed(2)) {
         if(!canScrollDown) {
            return;
         }

         top = (short)(scrollTop + 1);
      } else {
         if(!BaseCanvas.isKeyPressed(1) || !canScrollUp) {
            return;
         }

         // Decrementing first and restoring 0 keeps scrollTop from going negative.
         --scrollTop;
         if(scrollTop >= 0) {
            return;
         }

         top = 0;
      }

      scrollTop = top;
   }

   private static void drawScrollText(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
      // Lines that fit, and half the leftover pixels as top padding. Height 100 with a 14 px row
      // gives 7 lines and padding 1.
      short visibleLines = (short)(height / (RandomUtil.fontHeight + RandomUtil.lineGap));
      short padding = (short)(height % (RandomUtil.fontHeight + RandomUtil.lineGap) >> 1);
      int textX = x + (RandomUtil.charWidth >> 1);
      int textY = y + padding;
      canScrollDown = false;

      // The loop stops at the first line that does not fit, which is how canScrollDown is found.
      for(int line = scrollTop; line < scrollLines.length; ++line) {
         if(line - scrollTop >= visibleLines) {
            canScrollDown = true;
            break;
         }

         drawText(graphics, scrollLines[line], textX, textY, 20, false);
         textY += RandomUtil.fontHeight + RandomUtil.lineGap;
      }

      canScrollUp = scrollTop > 0;
      drawScrollBar(graphics, x + width - 6, y + padding, 4, height - (padding << 1), visibleLines, scrollLines.length, scrollTop);
   }

   // Direction 0 points up, 2 right, 4 down, 6 left; the inner colour is drawn only if it differs.
   private static void drawArrow(Graphics graphics, int x, int y, int direction, int outerColor, int innerColor) {
      graphics.setColor(outerColor);
      switch(direction) {
      case 0:
         // Each row is one pixel wider on both sides, giving a 6-row triangle; the inner 4 rows
         // are inset by one pixel.
         for(int i = 0; i < 6; ++i) {
            graphics.drawLine(x - i, y + i, x + i, y + i);
         }

         if(outerColor != innerColor) {
            graphics.setColor(innerColor);

            for(int i = 0; i < 4; ++i) {
               graphics.drawLine(x - i, y + 1 + i, x + i, y + 1 + i);
            }
         }
         break;
      case 2:
         for(int i = 0; i < 6; ++i) {
            graphics.drawLine(x - i, y - i, x - i, y + i);
         }

         if(outerColor != innerColor) {
            graphics.setColor(innerColor);

            for(int i = 0; i < 4; ++i) {
               graphics.drawLine(x - 1 - i, y - i, x - 1 - i, y + i);
            }
         }
         break;
      case 4:
         for(int i = 0; i < 6; ++i) {
            graphics.drawLine(x - i, y - i, x + i, y - i);
         }

         if(outerColor != innerColor) {
            graphics.setColor(innerColor);

            for(int i = 0; i < 4; ++i) {
               graphics.drawLine(x - i, y - 1 - i, x + i, y - 1 - i);
            }
         }
         break;
      case 6:
         for(int i = 0; i < 6; ++i) {
            graphics.drawLine(x + i, y - i, x + i, y + i);
         }

         if(outerColor != innerColor) {
            graphics.setColor(innerColor);

            for(int i = 0; i < 4; ++i) {
               graphics.drawLine(x + 1 + i, y - i, x + 1 + i, y + i);
            }
         }
         break;
      default:
         break;
      }

   }

   private static void handleVolumeKeys() {
      int level;
      // Key 4 lowers and key 8 raises the volume in steps of 10, clamped to 0..100.
      if(BaseCanvas.isKeyPressed(4)) {
         volume -= 10;
         if(volume < 0) {
            volume = 0;
         }

         level = volume;
      } else {
         if(!BaseCanvas.isKeyPressed(8)) {
            return;
         }

         volume += 10;
         if(volume > 100) {
            volume = 100;
         }

         level = volume;
      }

      setVolume(level);
   }

   private static void drawVolume(Graphics graphics, int x, int y) {
      graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
      graphics.setColor(88, 56, 8);
      int barX = x - 36;
      int barY = y;
      int barHeight = 3;
      int threshold = 0;

      // Bar n is filled when volume exceeds n*10, so volume 50 fills bars 0 to 4. Each bar is 2 px
      // higher and 2 px taller, so all bottoms line up at y+3.
      for(int bar = 0; bar < 10; ++bar) {
         if(threshold < volume) {
            graphics.setColor(61440);
            graphics.fillRect(barX, barY, 5, barHeight);
         }

         graphics.setColor(5781512);
         graphics.drawRect(barX, barY, 5, barHeight);
         barX += 7;
         barY -= 2;
         barHeight += 2;
         threshold += 10;
      }

      // Left and right arrows sit 55 px either side of x, outside the bars.
      drawArrow(graphics, x - 35 - 20, y - 5, 6, 5781512, 11571280);
      drawArrow(graphics, x + 35 + 20, y - 5, 2, 5781512, 11571280);
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      try {
         // Looping works by restarting the same sound when it reaches its end. Errors are ignored
         // so the callback never throws.
         if(event.equals("endOfMedia") && soundLoop) {
            playSound(currentSound, soundLoop);
         }
      } catch (Exception e) {
      }

   }

   private static void loadSounds(String[] files) {
      soundFiles = files;
      // Player slots match soundFiles by index.
      players = new Player[soundFiles.length];

      for(int index = 0; index < players.length; ++index) {
         loadSound(index, soundFiles[index]);
      }

   }

   private static void releaseSounds() {
      // Players are stopped before being closed; references are then dropped and gc is requested.
      stopAllSounds();

      for(int index = 0; index < players.length; ++index) {
         if(players[index] != null) {
            try {
               players[index].close();
            } catch (Exception e) {
            }
         }

         players[index] = null;
      }

      System.gc();
   }

   private static void loadSound(int index, String file) {
      try {
         // The type is the text after the first dot: "a.mid" gives "mid" and plays as MIDI. Any
         // other type is played as WAV.
         String type = file.substring(file.indexOf(".") + 1);
         System.out.println(new StringBuffer().append("sound type = ").append(type).toString());
         players[index] = Manager.createPlayer(new ByteArrayInputStream(ImageLoader.loadBytes(file, TileGrid.enabled)), type.equals("mid") ? "audio/midi" : "audio/x-wav");
         // In MMAPI 300 is PREFETCHED; deallocate drops the player back to REALIZED so the loaded
         // data does not hold the device.
         if(players[index].getState() == 300) {
            players[index].deallocate();
         }

         players[index].addPlayerListener(instance);
      } catch (Exception e) {
      }

   }

   private static void playSound(int index, boolean loop) {
      if(volume == 0) {
         return;
      }

      soundLoop = loop;

      try {
         // Bring the player up to the prefetched state before starting it.
         switch(players[index].getState()) {
         // Falls through on purpose: an unrealized player is realized and then prefetched. A
         // started or closed player returns without restarting.
         case 100:
            players[index].realize();
         case 200:
            players[index].prefetch();
            break;
         case 300:
            break;
         default:
            return;
         }

         // The volume control is fetched only when switching to a different sound; replaying the
         // same one keeps the current control.
         if(currentSound != index && volume > 0) {
            volumeControl = null;
            volumeControl = (VolumeControl)((Controllable)players[index]).getControl("VolumeControl");
            volumeControl.setLevel(volume);
         }

         players[index].start();
         currentSound = index;
      } catch (Exception e) {
      }

   }

   private static void setVolume(int level) {
      if(level < 0) {
         level = 0;
      }

      if(level > 100) {
         level = 100;
      }

      volume = level;
      if(volumeControl != null) {
         volumeControl.setLevel(volume);
      }

      // The players are stopped directly here, since stopSound does nothing once volume is 0.
      if(volume == 0) {
         for(int index = 0; index < players.length; ++index) {
            if(players[index] != null) {
               try {
                  players[index].stop();
               } catch (Exception e) {
               }
            }
         }
      }

   }

   private static void stopSound(int index) {
      // At volume 0 nothing is playing, so stopping is skipped.
      if(volume == 0) {
         return;
      }

      if(players[index] != null) {
         try {
            players[index].stop();
         } catch (Exception e) {
         }
      }

   }

   private static void stopAllSounds() {
      for(int index = 0; index < players.length; ++index) {
         stopSound(index);
      }

   }

   private static void saveOptions() {
      byte[] data = null;
      ByteArrayOutputStream stream = null;
      DataOutputStream out = null;

      try {
         stream = new ByteArrayOutputStream();
         out = new DataOutputStream(stream);
         // Three bytes in this order: volume, difficulty, vibration as 1 or 0. Whatever reads
         // "LEVEL9OPTION" must read them in the same order.
         out.writeByte(volume);
         out.writeByte(difficulty);
         out.writeByte(vibrationEnabled ? 1 : 0);
         data = stream.toByteArray();
         out.close();
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            out.close();
            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      BaseCanvas.saveRecord(data, "LEVEL9OPTION");
   }
}
