import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseCanvas implements CommandListener, PlayerListener {

  public static boolean invincible = false;
  public static byte currentMenu = -1;
  public static byte difficulty = 0;
  public static int arrowAnimTimer = 0;
  public static Image cachedImage = null;
  public static byte menuIndex = 0;
  public static byte menuCount = 0;
  public static boolean confirmed = false;
  public static final int[] bitValues = {0x01, 0x01, 0x02, 0x02, 0x04, 0x08, 0x04, 0x08, 0x4000, 0x8000};
  private static final byte ACTION_IDLE = 0;
  private static final byte ACTION_RUN = 3;
  private static final byte ACTION_WALK = 6;
  private static final byte ACTION_JUMP = 9;
  private static final byte ACTION_CLIMB = 12;
  private static final byte ACTION_ATTACK_A_START = 15;
  private static final byte ACTION_ATTACK_A_LOOP = 18;
  private static final byte ACTION_ATTACK_B_START = 21;
  private static final byte ACTION_HURT = 24;
  private static final byte ACTION_SHOOT = 27;
  private static final byte ACTION_DEATH = 33;
  private static final byte ACTION_ATTACK_B_LOOP = 36;
  private static final byte ACTION_JUMP_ATTACK = 30;
  private static final byte ACTION_JUMP_FALL = 39;
  public static short energy = 0;
  public static short bonus = 0;
  public static int gold = 0;
  public static int[] skillIds = new int[4];
  public static int[] slotCounts = new int[4];
  public static int selectedSkill = -1;
  public static int[] sx = new int[2];
  public static int[] sy = new int[2];
  public static byte charge = 1;
  public static boolean dirty = false;
  public byte lastState = -1;
  public static int lastClicked = -1;
  public static byte fadeState = 0;
  public static int messageValue = 0;

  private static void resetPlayer() {
    GameMap.player.active = true;
    GameMap.player.spriteIndex = 0;
    // sprite is looked up by spriteIndex, so the index must be set first.
    GameMap.player.sprite = GameMap.animations[GameMap.player.spriteIndex];
    GameMap.player.useScreenBounds = true;
    GameMap.player.moveForward(0);
    GameMap.player.setAction(ACTION_IDLE, true);
    GameMap.player.stateFlags = 14;
  }

  // Maps the held direction key to a facing index, or -1 when none is held.
  private static byte keyToDirection() {
    // Keys are checked in a fixed order, so when several are held the first one wins. Only even
    // facings out of 8 are returned.
    if (isKeyHeld(1)) {
      return 0;
    } else if (isKeyHeld(2)) {
      return 4;
    } else if (isKeyHeld(4)) {
      return 6;
    } else if (isKeyHeld(8)) {
      return 2;
    }
    return -1;
  }

  private void updateTurn() {
    byte resultState;

    if (!GameMap.isSceneIdle()) {
      return;
    }

    resultState = keyToDirection();
    // IDLE and RUN stand still and start WALK. JUMP stands still and starts CLIMB, and it is the
    // only state that accepts the attack, slot and equip keys.
    if ((GameMap.player.actionId == ACTION_IDLE) || (GameMap.player.actionId == ACTION_RUN)) {
      if (resultState != -1) {
        GameMap.player.setDirection(resultState);
        GameMap.player.setAction(ACTION_WALK, false);
        GameMap.player.moveForward(Actor.MAX_WORLD_WIDTH);
        return;
      }
      // In IDLE or RUN these keys are consumed without effect.
      if (isKeyPressed(0x100000)) {
        return;
      }
      if (isKeyPressed(0x20)) {
        return;
      }
    } else if (GameMap.player.actionId == ACTION_WALK) {
      if (resultState == -1) {
        GameMap.player.moveForward(0);
        GameMap.player.setAction(ACTION_RUN, false);
      } else if (lastState != resultState) {
        GameMap.player.setDirection(resultState);
        GameMap.player.moveForward(Actor.MAX_WORLD_WIDTH);
        lastState = resultState;
      }
    } else if (GameMap.player.actionId == ACTION_JUMP) {
      if (resultState != -1) {
        GameMap.player.setDirection(resultState);
        GameMap.player.setAction(ACTION_CLIMB, false);
        GameMap.player.moveForward(Actor.MAX_WORLD_HEIGHT);
        return;
      }

      if (isKeyPressed(0x100000)) {
        GameMap.player.setAction(ACTION_ATTACK_A_START, false);
        return;
      }
      if (isKeyPressed(0x20)) {
        updateSlot(0);
        return;
      }
      if (isKeyPressed(0x80)) {
        updateSlot(1);
        return;
      }
      if (isKeyPressed(0x800)) {
        updateSlot(2);
        return;
      }

      if (isKeyPressed(0x2000)) {
        updateSlot(3);
        return;
      }
      if (isKeyPressed(0x4000)) {
        useEquip(0);
        return;
      }
      if (isKeyPressed(0x8000)) {
        useEquip(1);
      }
    } else if (GameMap.player.actionId == ACTION_CLIMB) {
      if (resultState == -1) {
        GameMap.player.moveForward(0);
        GameMap.player.setAction(ACTION_JUMP, false);
      } else if (lastState != resultState) {
        GameMap.player.setDirection(resultState);
        GameMap.player.moveForward(Actor.MAX_WORLD_HEIGHT);
        lastState = resultState;
      }
    } else if (GameMap.player.actionId == ACTION_ATTACK_A_START) {
      // Holding the attack key when a swing ends chains A_START to A_LOOP to B_START. Releasing it
      // returns to ACTION_JUMP.
      if (GameMap.player.animFinished) {
        if (isKeyHeld(0x100000)) {
          GameMap.player.setAction(ACTION_ATTACK_A_LOOP, false);
        } else {
          GameMap.player.setAction(ACTION_JUMP, false);
        }
      } else if (GameMap.player.frameStep == 1) {
        // frameTimer is 0 only on the first tick of a frame step, so the lunge and the hit check
        // happen once per swing.
        if (GameMap.player.frameTimer == 0) {
          GameMap.player.moveForward(512);
          attackNearby(GameMap.player.actionId);
        } else {
          GameMap.player.moveForward(0);
        }
      } else if (GameMap.player.frameStep == 2) {
        GameMap.player.moveForward(256);
      } else if (GameMap.player.frameStep == 3) {
        GameMap.player.moveForward(0);
      }
    } else if (GameMap.player.actionId == ACTION_ATTACK_A_LOOP) {
      if (GameMap.player.animFinished) {
        if (isKeyHeld(0x100000)) {
          GameMap.player.setAction(ACTION_ATTACK_B_START, false);
        } else {
          GameMap.player.setAction(ACTION_JUMP, false);
        }
      } else if (GameMap.player.frameStep == 1) {
        if (GameMap.player.frameTimer == 0) {
          GameMap.player.moveForward(512);
          attackNearby(GameMap.player.actionId);
        } else {
          GameMap.player.moveForward(0);
        }
      } else if (GameMap.player.frameStep == 2) {
        GameMap.player.moveForward(256);
      } else if (GameMap.player.frameStep == 3) {
        GameMap.player.moveForward(0);
      }
    } else if (GameMap.player.actionId == ACTION_ATTACK_B_START) {
      if (GameMap.player.animFinished) {
        GameMap.player.setAction(ACTION_JUMP, false);
      } else if (GameMap.player.frameStep == 1) {
        if (GameMap.player.frameTimer == 0) {
          GameMap.player.moveForward(768);
          attackNearby(GameMap.player.actionId);
        } else {
          GameMap.player.moveForward(0);
        }
      } else {
        GameMap.player.moveForward(0);
      }
    } else if (GameMap.player.actionId == ACTION_HURT) {
      if (GameMap.player.animFinished) {
        GameMap.player.setAction(ACTION_JUMP, false);
      } else if ((GameMap.player.frameStep == 3) && (GameMap.player.frameTimer == 0)) {
        GameMap.startShake(8, true);
        GameMap.spawnEntity(-1, -1, -5, -1, GameMap.player.getDirection(), 0, 0, GameMap.player.posX, GameMap.player.posY);
      }
    } else if (GameMap.player.actionId == ACTION_SHOOT) {
      if (GameMap.player.animFinished) {
        GameMap.player.moveForward(0);
        GameMap.player.setAction(ACTION_JUMP, false);
      } else if (GameMap.player.frameStep == 1) {
        GameMap.player.moveForward(1024);
      } else if (GameMap.player.frameStep == 2) {
        GameMap.player.moveForward(256);
        if (GameMap.player.frameTimer == 0) {
          attackNearby(GameMap.player.actionId);
        }
      }
    } else if (GameMap.player.actionId == ACTION_ATTACK_B_LOOP) {
      // A skill cast deals its damage once, when the animation ends, not once per projectile.
      if (GameMap.player.animFinished) {

        GameMap.player.moveForward(0);
        GameMap.player.setAction(ACTION_JUMP, false);
        GameMap.setPaused(false);

        // Skill 20 hits every interactable object on screen, the others only those in range.
        for (int i = 1; i < 48; i++) {
          if (GameMap.objects[i].active) {
            BossActor a = (BossActor) GameMap.objects[i];
            if (a.isInteractable()) {
              boolean hit = false;

              if (selectedSkill == 20) {
                hit = ((GameMap.objects[i].getScreenX() > 0) && (GameMap.objects[i].getScreenX() < ScreenInfo.scrollBaseX)
                        && (GameMap.objects[i].getScreenY() > 0) && (GameMap.objects[i].getScreenY() < ScreenInfo.scrollBaseY));
              } else {
                hit = GameMap.player.isWithinRange(GameMap.objects[i], 7);
              }
              if (hit) {
                performAttack((BossActor) GameMap.objects[i], ACTION_ATTACK_B_LOOP);
              }
            }
          }
        }
      } else if (GameMap.player.frameStep == 0) {
        System.out.println("L9Map.player_obj.m_durNow = " + GameMap.player.frameTimer);
        // Tick 1 spawns the cast effect and pauses the map. From tick 9 on, every odd tick
        // unpauses and drops one projectile of the chosen skill.
        if (GameMap.player.frameTimer == 1) {

          // The effect is shifted 15 pixels right when the player is mirrored.
          GameMap.spawnEntity(-1, -1, 14, 0, 0, -32752, 0, GameMap.player.posX + (GameMap.player.mirrored ? 15 : 0), GameMap.player.posY);
          GameMap.setPaused(true);
        } else if (GameMap.player.frameTimer >= 9) {
          if ((GameMap.player.frameTimer & 1) == 1) {

            GameMap.setPaused(false);

            if (selectedSkill == 16) {
              // Skills 16 to 19 land at random within 40 pixels of the player on each axis.
              GameMap.spawnEntity(-1, -1, 18, 0, 0, 16, 0, GameUtil.randomRange(GameMap.player.posX - 40, GameMap.player.posX + 40), GameUtil.randomRange(GameMap.player.posY - 40, GameMap.player.posY + 40));
            } else if (selectedSkill == 17) {
              GameMap.spawnEntity(-1, -1, 17, 1, 0, 16, 0, GameUtil.randomRange(GameMap.player.posX - 40, GameMap.player.posX + 40), GameUtil.randomRange(GameMap.player.posY - 40, GameMap.player.posY + 40));
            } else if (selectedSkill == 18) {
              GameMap.spawnEntity(-1, -1, 19, 0, 0, 16, 0, GameUtil.randomRange(GameMap.player.posX - 40, GameMap.player.posX + 40), GameUtil.randomRange(GameMap.player.posY - 40, GameMap.player.posY + 40));
            } else if (selectedSkill == 19) {
              GameMap.spawnEntity(-1, -1, 20, 0, 0, 16, 0, GameUtil.randomRange(GameMap.player.posX - 40, GameMap.player.posX + 40), GameUtil.randomRange(GameMap.player.posY - 40, GameMap.player.posY + 40));
            } else if (selectedSkill == 20) {
              // Skill 20 lands anywhere in the view, kept 10 to 20 pixels from the sides and 30
              // from the top and bottom.
              GameMap.spawnEntity(-1, -1, 24, 0, 0, 16, 0, GameUtil.randomRange(GameMap.getCameraX() + 10, GameMap.getCameraX() + (ScreenInfo.scrollX - 20)), GameUtil.randomRange(GameMap.getCameraY() + 30, GameMap.getCameraY() + (ScreenInfo.scrollY - 30)));
            }
          }
        }
      }
    } else if (GameMap.player.actionId == ACTION_JUMP_ATTACK) {
      if (GameMap.player.animFinished) {
        GameMap.player.moveForward(0);
        GameMap.player.setAction(ACTION_JUMP, false);
      } else if (GameMap.player.frameStep == 0) {
        System.out.println("L9Map.player_obj.m_durNow = " + GameMap.player.frameTimer);
        // Knockback slows over ticks 1 to 3 (768, 512, 256) and stops after that.
        if (GameMap.player.frameTimer == 1) {
          GameMap.player.moveBackward(768);
        } else if (GameMap.player.frameTimer == 2) {
          GameMap.player.moveBackward(512);
        } else if (GameMap.player.frameTimer == 3) {
          GameMap.player.moveBackward(256);
        } else {
          GameMap.player.moveForward(0);
        }
      }
    } else if (GameMap.player.actionId == ACTION_DEATH) {
      if (!GameMap.player.animFinished) {
        if (GameMap.player.frameStep == 0) {
          System.out.println("L9Map.player_obj.m_durNow = " + GameMap.player.frameTimer);
          if (GameMap.player.frameTimer == 1) {
            GameMap.player.moveBackward(768);
          } else if (GameMap.player.frameTimer == 2) {
            GameMap.player.moveBackward(512);
          } else if (GameMap.player.frameTimer == 3) {
            GameMap.player.moveBackward(256);
          } else {
            GameMap.player.moveForward(0);
          }
        } else {
          // selectOption(9) fires once, on tick 9 of frame step 2.
          if ((GameMap.player.frameStep == 2) && (GameMap.player.frameTimer == 9)) {
            selectOption(9);
          }
          GameMap.player.moveForward(0);
        }
      } else {
        GameMap.player.moveForward(0);
        GameMap.player.setLastFrame();

        // The last frame is held while GameUtil's state advances from READY to NEXT. The screen
        // switches to state 9 only once it reports DONE.
        if (GameUtil.currentState() == GameUtil.STATE_READY) {
          GameUtil.setState(GameUtil.STATE_NEXT);
        }

        if (GameUtil.currentState() == GameUtil.STATE_DONE) {
          setNextState((byte) 9);
          return;
        }
      }
    } else if (GameMap.player.actionId == ACTION_JUMP_FALL) {
      if (GameMap.player.animFinished) {
        GameMap.player.setAction(ACTION_JUMP, false);
      } else if (GameMap.player.frameTimer == 1) {
        // spawnEntity may return null. The effect is spawned 41 pixels up, and heightOffset
        // records that lift.
        Actor efx = (BossActor) GameMap.spawnEntity(-1, -1, 26, 0, 0, -32752, 0, GameMap.player.posX, GameMap.player.posY - 41);
        if (efx != null) {
          efx.heightOffset = 41;
        }
        ((BossActor) GameMap.player).effectTimer = 0;
      }
    }
  }

  private static void attackNearby(int actionId) {
    int i;
    BossActor a;

    for (i = 1; i < 48; i++) {
      if (GameMap.objects[i].active) {
        a = (BossActor) GameMap.objects[i];
        if (a.isInteractable()) {
          if (GameMap.player.checkCollisionWith(GameMap.objects[i], 27, 10, 27, 15)) {
            System.out.println("can attack");

            // Turns the target opposite the player's facing over 8 directions: facing 2 gives 6,
            // and facing 6 gives (10 & 7) = 2.
            GameMap.objects[i].setDirection((byte) (((GameMap.player.getDirection() + 4) & 7)));
            performAttack((BossActor) GameMap.objects[i], actionId);
          }
        }
      }
    }
  }

  public static void performAttack(BossActor a, int actionId) {
    int dodgeChance = 1;
    int atk, damage;
    boolean hit = false;

    byte enemyType = 0;
    if (actionId == ACTION_ATTACK_A_START) {
      dodgeChance = 1;
    } else if (actionId == ACTION_ATTACK_A_LOOP) {
      dodgeChance = 2;
    } else if ((actionId == ACTION_ATTACK_B_START) || (actionId == ACTION_SHOOT)) {
      dodgeChance = 3;
    }

    // dodgeChance here only picks the variant 1 to 3 passed to the hit effect. Actions other than
    // the three listed keep 1.
    GameMap.spawnEntity(-1, -1, 9, dodgeChance, 0, -32752, 0, a.posX, a.posY);
    a.stateFlags &= ~(0x80);
    a.moveForward(0);
    // Targets with sprite index 31 keep their current action. Others get a reaction action and a
    // spawnTimerA of 5, 6 or 7, depending on the attack.
    if (a.spriteIndex != 31) {
      if (actionId == ACTION_ATTACK_A_START) {
        a.spawnTimerA = 5;
        a.setAction(9, false);
      } else if (actionId == ACTION_ATTACK_A_LOOP) {
        a.spawnTimerA = 6;
        a.setAction(12, false);
      } else {
        a.spawnTimerA = 7;
        a.setAction(15, false);
      }
    }

    atk = damage = 0;

    // Damage, shake and sound apply only when steerToTarget returns true. Otherwise atk stays 0,
    // yet the zero health change, the label and the death check still run.
    if (a.steerToTarget()) {
      enemyType = a.spawnTimerB;
      if (actionId == ACTION_ATTACK_B_LOOP) {
        if (selectedSkill == 20) {
          // Skill 20 ignores elements and deals level times 20.
          atk = GameData.tempBytes[selectedSkill] * 20;
        } else {
          // Skill level times 10, plus 60 at level 9: level 9 gives 150 and level 5 gives 50.
          damage = 10 * GameData.tempBytes[selectedSkill];
          if (GameData.tempBytes[selectedSkill] == 9) {
            damage += 60;
          }

          // Element match-up: halves, boosts or nullifies the skill damage.
          int m = GameData.enemyStats[enemyType * 8 + 3];
          // Each of skills 16 to 19 is cut to 1 by one element, halved by the next and raised by
          // half by the one after, cycling through 1 to 4. Element 0 leaves the damage unchanged.
          if (m != 0) {
            if (selectedSkill == 16) {
              if (m == 4) {
                damage = 1;
              } else if (m == 1) {
                // damage >> 1 rounds down, so subtracting it keeps the larger half: 150 becomes
                // 75, and 35 becomes 18.
                damage -= (damage >> 1);
              } else if (m == 2) {
                damage += (damage >> 1);
              }
            } else if (selectedSkill == 17) {
              if (m == 1) {
                damage = 1;
              } else if (m == 2) {
                damage -= (damage >> 1);
              } else if (m == 3) {
                damage += (damage >> 1);
              }
            } else if (selectedSkill == 18) {
              if (m == 2) {
                damage = 1;
              } else if (m == 3) {
                damage -= (damage >> 1);
              } else if (m == 4) {
                damage += (damage >> 1);
              }
            } else if (selectedSkill == 19) {
              if (m == 3) {
                damage = 1;
              } else if (m == 4) {
                damage -= (damage >> 1);
              } else if (m == 1) {
                damage += (damage >> 1);
              }
            }
          }
          atk = damage;
        }
      } else if (actionId == 48) {
        // Action 48 always deals 999.
        atk = 999;
      } else {
        // hit also controls the screen shake and whether the damage label is visible. Skill damage
        // and action 48 leave it false, so their labels stay hidden.
        hit = GameUtil.randomRange(0, 100) <= getEffectiveStat(3);
        if (actionId == ACTION_SHOOT) {
          hit = true;
        }
        atk = calcDamage(enemyType, hit);
      }

      if (actionId == ACTION_HURT) {
        // HURT and SHOOT add 5 per point of tempBytes 5 and 4, respectively, on top of the
        // computed damage.
        atk += (GameData.tempBytes[5] * 5);
      } else if (actionId == ACTION_SHOOT) {
        atk += (GameData.tempBytes[4] * 5);
      }
      if (hit) {
        GameMap.startShake(8, false);
      }
      playSound(1, false);
    }

    a.changeHealth(-atk);
    a.flashTimer = 0;
    // The label spawns even for zero damage.
    BossActor label = (BossActor) GameMap.spawnEntity(-1, -1, -2, atk, 0, -32752, 0, a.posX, a.posY);
    if (label != null) {
      label.visible = hit;
    }

    // Loot drops only from the two basic swings, while experience comes from every kill.
    if (a.health == 0) {
      if ((actionId == ACTION_ATTACK_A_START)
              || (actionId == ACTION_ATTACK_A_LOOP)) {
        collectLoot(a);
      }

      // enemyStats holds 8 entries per enemy type. Index 3 is the element, 4 the experience, 5 the
      // gold ceiling, and 6 and 7 are drop ids.
      short v = GameData.enemyStats[enemyType * 8 + 4];
      gainExp(v);
    }
  }

  public static void collectLoot(BossActor a) {
    int dropId;

    byte enemyType = a.spawnTimerB;
    int rand = GameUtil.randomRange(0, 100);

    // One roll drives all drops. A roll of 0 gives the slot 7 drop, 1 to 5 the slot 6 drop, up to
    // 60 gives gold, and anything higher gives nothing. A drop id of -1 means no drop.
    if (rand == 0) {
      dropId = GameData.enemyStats[enemyType * 8 + 7];
      if (dropId != -1) {
        GameMap.spawnEntity(-1, -1, -7, dropId, 0, 0, 0, a.posX, a.posY);
      }
    } else if (rand <= 5) {
      dropId = GameData.enemyStats[enemyType * 8 + 6];
      if (dropId != -1) {
        GameMap.spawnEntity(-1, -1, -6, dropId, 0, 0, 0, a.posX, a.posY);
      }
    } else if (rand <= 60) {
      short m = GameData.enemyStats[enemyType * 8 + 5];
      // Gold falls between half the ceiling and the ceiling, for example 10 to 20 for a ceiling of
      // 20.
      rand = GameUtil.randomRange((m >> 1), m);
      setMessage((byte) 0, rand);
      gold += rand;
    }

    // The effect, flag changes and release happen whatever the roll.
    GameMap.spawnEntity(-1, -1, 16, 0, 0, 0, 0, a.posX, a.posY);
    a.stateFlags |= 0x40;
    a.stateFlags &= ~2;
    GameMap.releaseObject(a);
  }

  public static void moveEnemy(BossActor player) {
    // A dying player is neither hit nor able to dodge.
    if (GameMap.player.actionId != ACTION_DEATH) {
      int dodgeRoll = getEffectiveStat(2);

      // The dodge succeeds when a roll from 0 to 150 is at most stat 2, so a larger stat dodges
      // more often.
      if (GameUtil.randomRange(0, 150) <= dodgeRoll) {
        GameMap.spawnEntity(-1, -1, -8, 0, 0, -32752, 0, GameMap.player.posX, GameMap.player.posY);
      } else {
        // The parameter is the attacker. The player is turned to face it by the same
        // opposite-direction rule.
        GameMap.player.setDirection((byte) (player.getDirection() + 4 & 7));
        GameMap.player.setAction(ACTION_JUMP_ATTACK, false);
        GameMap.spawnEntity(-1, -1, 9, 0, 0, -32752, 0, GameMap.player.posX, GameMap.player.posY);
        takeDamage(player.spawnTimerB);
      }
    }
  }

  private static void takeDamage(int enemyType) {
    // While invincible, there is no damage, no label and no death.
    if (invincible) {
      return;
    }

    int damage = calcSkillDamage(enemyType);

    GameMap.player.changeHealth(-damage);
    ((BossActor) GameMap.player).flashTimer = 0;
    GameMap.spawnEntity(-1, -1, -3, damage, 0, -32752, 0, GameMap.player.posX, GameMap.player.posY);
    if (GameMap.player.health == 0) {
      GameMap.player.setAction(ACTION_DEATH, true);
    }
    // A hit lifts the pause that a skill cast sets, so the map is not left frozen.
    if (GameMap.isPaused()) {
      GameMap.setPaused(false);
    }
  }

  public static void setMessage(byte type, int value) {
    fadeState = type;
    messageValue = value;
    lastClicked = 0;
  }

  // Draws the pop-up message for about 50 frames after setMessage.
  private static void drawMessage(Graphics g) {

    // lastClicked counts frames since setMessage, and -1 means no message. The frame that passes
    // 50 is still drawn.
    if (lastClicked != -1) {
      lastClicked++;

      if (lastClicked > 50) {
        lastClicked = -1;
      }
      String s = GameData.uiTexts[74];
      if (fadeState == 0) {

        s += messageValue + GameData.uiTexts[75];
      } else if (fadeState == 1) {

        // Item names sit at even indices of itemInfos: item 3 reads index 6.
        s += GameData.itemInfos[messageValue << 1];
      } else if (fadeState == 2) {

        s += GameData.equipmentNames[messageValue];
      } else if (fadeState == 3) {

        // Types 3 to 6 replace the prefix. An unknown type shows the prefix alone.
        s = GameData.uiTexts[48];
      } else if (fadeState == 4) {

        s = GameData.uiTexts[76];
      } else if (fadeState == 5) {

        s = GameData.uiTexts[81];
      } else if (fadeState == 6) {

        s = GameData.uiTexts[82];
      }

      int w = GameUtil.font.stringWidth(s) + 6;
      int h = GameUtil.padding + GameUtil.textHeight;

      // The box is the text width plus 6, centred horizontally.
      int x = ((ScreenInfo.scrollBaseX - w) >> 1);
      int y = 24;
      int offset = 0;
      GameUtil.fillBox(g, x, y, w, h);
      g.setClip(0, 0, ScreenInfo.scrollBaseX, ScreenInfo.scrollBaseY);
      // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
      GameUtil.drawText(g, s, (ScreenInfo.scrollBaseX >> 1), y + (GameUtil.textHeight >> 1), (17), 0x00B89868,
              0x00583808, 0);
    }
  }
}
