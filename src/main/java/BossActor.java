/*
 * Runs one kind of game object whose behaviour is chosen by spriteIndex: negative indices are
 * short-lived effects such as floating numbers, labels, trails and pickups, while 15 and 27 to 31
 * are enemies and the other positive indices are attack effects. Each tick, update advances the
 * object's timer or waits for its animation, and either returns early or falls through to reset().
 * Enemy movement runs only through onSpecial function 2, which calls updateAI as a state machine
 * driven by aiState, timer, attackDelay and stateFlags. onSpawn sets health and pickup bounds.
 * draw renders pickups, and drawSpecial renders floating text, the health bar and the buff icon.
 * The shared timer field serves as a lifetime counter for effects and as a countdown for the
 * teleporting AI.
 */
import javax.microedition.lcdui.Graphics;

public final class BossActor extends GameEntity {

    /**
     * Every branch either returns to keep the object for another tick or falls through to the
     * reset() at the end. The timer is incremented before it is compared, so a -2 number starting
     * at 0 reads 1 on its first tick and resets on its sixth, when timer reaches 6.
     */
    public final void update() {
        super.update();
        if (spriteIndex == -2 || spriteIndex == -3 || spriteIndex == -8) {
            timer++;
            if (timer <= 5) {
                return;
            }
        } else if (spriteIndex == -4) {
            // Label -4 stays twice as long as a number and resets once timer reaches 11.
            timer++;
            if (timer <= 10) {
                return;
            }
        } else if (spriteIndex == -5) {
            // Moves at 0xa00 and spawns a sprite-17 object on even ticks. Ticks 2, 4, 6, 8 and 10
            // give five spawns before movement stops and the object resets at timer 10.
            timer++;
            moveForward(0xa00);
            if (timer % 2 == 0) {
                GameView.spawnObject(-1, -1, 17, 0, 0, 16, 0, posX, posY);
            }
            if (timer <= 9) {
                return;
            }
            moveForward(0);
        } else {
            // These effects simply last until their animation ends.
            if (spriteIndex == 9 || spriteIndex == 14 || spriteIndex == 16 || spriteIndex == 24 ||
                    spriteIndex == 25 || spriteIndex == 26) {
                if (!animFinished) {
                    return;
                }
            } else if (spriteIndex == 17) {
                // Turning the shake off here pairs with the setShakeActive(true) calls at specific
                // frames below.
                if (animFinished) {
                    reset();
                    GameView.setShakeActive(false);
                    return;
                }
                if (actionId == 0) {
                    // Slot 0 is skipped, and each active slot from 1 to 47 is cast to BossActor.
                    // Adding 4 and masking with 7 gives the opposite of eight directions, so a
                    // player facing 6 turns hit actors to 2.
                    if (frameStep == 0) {
                        // Turn nearby actors to face away from the player's direction
                        for (int i = 1; i < 48; i++) {
                            if (GameView.objects[i].active) {
                                BossActor actor = (BossActor) GameView.objects[i];
                                if (actor.isAttackable() && isWithinRange(actor, 3)) {
                                    actor.setDirection((byte) ((GameView.player.getDirection() + 4) & 7));
                                    GameScreen.performAttack(actor, 24);
                                }
                            }
                        }
                    }
                    return;
                } else if (actionId == 1) {
                    // Shake turns on at frame 4 and stays on until the finished-animation branch
                    // above turns it off.
                    if (frameStep == 4) {
                        GameView.setShakeActive(true);
                    }
                    return;
                } else if (actionId == 2) {
                    // Action 2 hits the player only on frame 0 within range 2 and then resets.
                    // Otherwise it resets only when FLAG_STUCK is set.
                    if (frameStep == 0 && isWithinRange(GameView.player, 2)) {
                        System.out.println("BOSS fire state2 = " + enemyType);
                        GameScreen.attackPlayer(this);
                        reset();
                    }
                    if ((stateFlags & FLAG_STUCK) == 0) {
                        return;
                    }
                } else {
                    // Any other action just plays until its animation ends.
                    return;
                }
            } else if (spriteIndex == 18 || spriteIndex == 19 || spriteIndex == 20) {
                // On a finished animation, sprite 19 with a nonzero actionId returns without reset
                // and so is kept. Otherwise, each sprite turns shake on at one frame: 18 and 20 at
                // frame 1, and 19 with action 0 at frame 5.
                if (animFinished) {
                    if (spriteIndex == 19) {
                        if (actionId != 0) {
                            return;
                        }
                    }
                    reset();
                    GameView.setShakeActive(false);
                    return;
                }
                if (spriteIndex == 18) {
                    if (frameStep == 1) {
                        GameView.setShakeActive(true);
                    }
                } else if (spriteIndex == 19) {
                    if (actionId == 0) {
                        if (frameStep == 5) {
                            GameView.setShakeActive(true);
                        }
                    }
                } else if (spriteIndex == 20) {
                    if (frameStep == 1) {
                        GameView.setShakeActive(true);
                    }
                }
                return;
            } else if (spriteIndex == -6 || spriteIndex == -7) {
                // reset() does not return, so after the timer passes 100 the pickup check below
                // still runs in that same tick with timer back at 0.
                timer++;
                if (timer > 100) {
                    reset();
                }
                if (isWithinRange(GameView.player, 1)) {
                    boolean added = false;
                    // A pickup is removed only when adding it succeeds. On failure it stays and is
                    // offered again each tick until the timer passes 100. Sprite -6 goes to the
                    // inventory and reports 1 or 3; sprite -7 goes through addItem and reports 2
                    // or 4.
                    byte messageType = spriteIndex == -6 ? ((added = GameScreen.inventory.add((byte) actionId)) ? (byte) 1 : (byte) 3) : ((added = GameScreen.addItem((byte) actionId, false)) ? (byte) 2 : (byte) 4);
                    GameScreen.setMessage(messageType, actionId);
                    if (added) {
                        reset();
                    }
                    return;
                } else {
                    return;
                }
            } else if (spriteIndex == 32) {
                // The projectile moves at 0x700 each tick and resets after hitting the player at
                // range 1 or when FLAG_STUCK is set.
                moveForward(0x700);
                if (isWithinRange(GameView.player, 1)) {
                    GameScreen.attackPlayer(this);
                } else if ((stateFlags & FLAG_STUCK) == 0) {
                    return;
                }
            } else if (spriteIndex == 33) {
                if (!animFinished) {
                    return;
                }
            } else if (spriteIndex == -9) {
                // Same pattern as sprite -5, but the trail objects get argument 2 and carry this
                // object's enemyType.
                timer++;
                moveForward(0xa00);
                if (timer % 2 == 0) {
                    GameView.spawnObject(-1, -1, 17, 2, 0, 16, enemyType, posX, posY);
                }
                if (timer <= 9) {
                    return;
                }
                moveForward(0);
            } else {
                // Enemies, sprite 0 and other sprites do nothing here and are never reset by
                // update.
                return;
            }
        }
        reset();
    }

    /**
     * Always false while the game is paused. When the player's action is 36, enemies report true
     * and sprite 32 is reset and reports true, while every other object reports false.
     */
    public final boolean isRemoved() {
        if (GameView.isPaused()) {
            return false;
        }

        if (GameView.player.actionId == 36) {
            if (isEnemy()) {
                return true;
            }
            if (spriteIndex == 32) {
                reset();
                return true;
            }
        }

        return false;
    }

    /**
     * Sprites 15 and 27 to 30 count as enemies in every scene, and sprite 31 counts only in scene
     * 10.
     */
    public final boolean isEnemy() {
        if (spriteIndex == 15 || spriteIndex == 27 || spriteIndex == 28 || spriteIndex == 29 || spriteIndex == 30) {
            return true;
        }
        if (BaseCanvas.currentScene != 10 || spriteIndex != 31) {
            return false;
        }
        return true;
    }

    /**
     * An enemy in action 15 cannot be attacked.
     */
    public final boolean isAttackable() {
        if (isEnemy()) {
            if (actionId == 15) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Numbered script callbacks. Cases 0, 1 and 4 only set stateFlags bit 0x20, each under its own
     * condition.
     */
    public final void onSpecial(byte function) {
        switch (function) {
            case 0:
                if (enemyType == 0) {
                    stateFlags |= 0x20;
                }
                break;
            case 1:
                // The bit is set only when the player's box test passes while the player is on
                // frame 2 of action 15.
                if (GameView.player.checkCollisionWith(this, 27, 20, 27, 15) && GameView.player.actionId == 15 && GameView.player.frameStep == 2) {
                    stateFlags |= 0x20;
                }
                break;
            case 2:
                // When the scene is idle, the saved target is restored before updateAI runs.
                // Otherwise, the current target is saved, so the AI resumes toward it later.
                if (GameView.isSceneIdle()) {
                    restoreTarget();
                    updateAI();
                } else {
                    saveTarget();
                }
                break;
            case 3:
                GameScreen.resetCounters((byte) 8);
                break;
            case 4:
                // Bit 0x20 is set once findObjectById returns null for 29 on stage 7 or for 31 on stage
                // 10. On other stages nothing happens.
                if (BaseCanvas.currentScene == 7) {
                    GameEntity found = GameView.findObjectById((byte) 29);
                    if (found == null) {
                        stateFlags |= 0x20;
                    }
                } else if (BaseCanvas.currentScene == 10) {
                    GameEntity found = GameView.findObjectById((byte) 31);
                    if (found == null) {
                        stateFlags |= 0x20;
                    }
                }
                break;
            case 5:
                GameScreen.setNextState((byte) 10);
                break;
            default:
                System.out.println("callFunction: function is not define! ");
                break;
        }
    }

    /**
     * Only sprite 0 reacts. Actions up to 6 become walk action 6 at WALK_SPEED, and higher ones
     * become action 12 at BATTLE_WALK_SPEED.
     */
    public final void onIdle() {
        if (spriteIndex == 0) {
            if (actionId <= 6) {
                moveForward(GameEntity.WALK_SPEED);
                setAction(6, false);
            } else {
                setAction(12, false);
                moveForward(GameEntity.BATTLE_WALK_SPEED);
            }
        }
    }

    public final void onSpawn() {
        super.onSpawn();
        timer = 0;
        critical = false;
        // Sprite 6 keeps only the base spawn setup and the cleared timer and critical flag.
        if (spriteIndex == 6) return;

        if (isEnemy()) {
            // enemyStats holds 8 entries per type, and entry 0 is the starting health; for
            // example, enemyType 3 reads index 24. maxHealth keeps this value for the bar ratio.
            health = GameData.enemyStats[enemyType * 8 + 0];
            maxHealth = health;
            // This boss skips the first relocation wait and starts in aiState 3 with timer 20, so
            // its first wave comes about 20 AI ticks after spawning.
            if (BaseCanvas.currentScene == 10 && spriteIndex == 31) {
                System.out.println("init boss");
                timer = 20;
                aiState = 3;
            }
        } else if (spriteIndex == -6 || spriteIndex == -7) {
            // Pickup box spans -7 to 7 horizontally and -6 to 7 vertically around the position.
            defaultBounds[0] = -7;
            defaultBounds[1] = -6;
            defaultBounds[2] = 7;
            defaultBounds[3] = 7;
        }
    }

    /**
     * healthBarTimer set to -1 hides the bar until something sets it to 0 again.
     */
    public final void reset() {
        super.reset();
        timer = 0;
        critical = false;
        healthBarTimer = -1;
    }

    /**
     * Only pickups draw here. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void draw(Graphics g) {
        super.draw(g);
        int screenX;
        int screenY;

        if (spriteIndex == -6) {
            // From timer 81 on, even ticks are skipped, so the pickup blinks until it is removed
            // after 100.
            if (timer > 80 && (timer & 1) == 0) {
                return;
            }
            screenX = posX - GameView.getCameraX();
            screenY = posY - GameView.getCameraY();
            g.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            g.drawImage(GameScreen.menuImages[15], screenX - 7, screenY + 1, 20);
            GameView.animations[12].draw(g, actionId, screenX, screenY, false, false);

        } else if (spriteIndex == -7) {
            if (timer > 80 && (timer & 1) == 0) {
                return;
            }
            screenX = posX - GameView.getCameraX();
            screenY = posY - GameView.getCameraY();
            g.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            g.drawImage(GameScreen.menuImages[15], screenX - 7, screenY + 1, 20);
            g.setClip(screenX - 6, screenY - 6, 12, 12);
            // The 12x12 clip shows one icon column of menuImages[12]. Shifting the sheet left by
            // equipmentStats[actionId * 7] * 12 selects it, so a stored 3 moves the sheet 36
            // pixels.
            g.drawImage(GameScreen.menuImages[12], (screenX - 6) - GameData.equipmentStats[(actionId * 7) + 0] * 12, screenY - 6, 20);
        } else {
            return;
        }

        // The full-screen clip is restored only after a pickup was drawn. Other sprites returned
        // earlier.
        g.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
    }

    public final void drawSpecial(Graphics g) {
        super.drawSpecial(g);
        if (spriteIndex != 0 && !isEnemy()) { // Not Boss Phase
            // Floating text rises by a table of offsets: 18 at timer 0, 29 at timer 5, then 1
            // pixel per tick, so timer 8 gives 32.
            if (spriteIndex == -2 || spriteIndex == -3 || spriteIndex == -4 || spriteIndex == -8) {
                int distFromBottom = 18;
                if (timer == 1) {
                    distFromBottom += 3; // 21
                } else if (timer == 2) {
                    distFromBottom += 6; // 24
                } else if (timer == 3) {
                    distFromBottom += 8; // 26
                } else if (timer == 4) {
                    distFromBottom += 10; // 28
                } else if (timer == 5) {
                    distFromBottom += 11; // 29
                } else if (timer > 5) {
                    distFromBottom = 18 + 11 + 1 * (timer - 5);
                }

                int screenX = posX - GameView.getCameraX();
                int screenY = (posY - GameView.getCameraY()) - distFromBottom;
                if (spriteIndex == -4) {
                    // Labels are 63x12 strips from menuImages[11], centred by the -31 offset. Row
                    // 12 is used for -4, row 24 for -8, and row 0, drawn 14 pixels higher, for
                    // critical numbers.
                    GameScreen.drawClipped(g, GameScreen.menuImages[11], screenX - 31, (screenY - 12), 0, 12, 63, 12);
                } else if (spriteIndex == -8) {
                    GameScreen.drawClipped(g, GameScreen.menuImages[11], screenX - 31, (screenY - 12), 0, 24, 63, 12);
                } else {
                    // The last argument picks digit style 0 for sprite -2 and 1 for -3.
                    GameScreen.drawBigDigits(g, screenX, screenY, actionId, spriteIndex == -2 ? 0 : 1);
                    if (!critical) return;

                    GameScreen.drawClipped(g, GameScreen.menuImages[11], screenX - 31, ((screenY - 12) - 14), 0, 0, 63, 12);
                }
            }

        } else {
            if (healthBarTimer != -1) {
                healthBarTimer++;
                // The bar shows only while healthBarTimer counts from 0 up to healthBarDuration. Reset
                // sets it to -1, which hides the bar.
                if (healthBarTimer > healthBarDuration) {
                    healthBarTimer = -1;
                }
                drawHealthBar(g);
            }
            if (spriteIndex == 0) {
                drawTimerIcon(g);
            }
        }
    }

    // AI step: boss types chase and attack the player, the others periodically relocate and release a wave
    private void updateAI() {
        int xDist = posX - GameView.player.posX;
        if (xDist < 0) {
            xDist = -xDist;
        }
        int yDist = posY - GameView.player.posY;
        if (yDist < 0) {
            yDist = -yDist;
        }
        int absTotal = Math.abs(xDist)
                + Math.abs(yDist);

        if (!isEnemy() || spriteIndex == 31) {
            if (aiState == 0) {
                timer--;
                if (timer <= 0) {
                    // After the countdown ends, the object moves to a random tile, spawns a
                    // sprite-33 object at its position, and waits a random 50 to 100 ticks in
                    // state 3.
                    int targetX = RandomUtil.randomRange(11, 48);
                    int targetY = RandomUtil.randomRange(11, 50);
                    setTileX(targetX * TileGrid.tileSize);
                    setTileY(targetY * TileGrid.tileSize);

                    GameView.spawnObject(-1, -1, 33, 0, 0, 0, 0, posX, posY);

                    useScreenBounds = true;
                    timer = RandomUtil.randomRange(50, 100);
                    setAction(0, false);
                    setDirection((byte) 4);
                    aiState = 3;
                    System.out.println("view");
                }
            } else if (aiState == 1) {
                // waiting; nothing to do
            } else if (aiState == 3) {
                timer--;
                if (timer < 10) {
                    // Cycle the facing direction while counting down
                    if (timer == 9 || timer == 5 || timer == 1) {
                        setDirection((byte) 6);
                    } else if (timer == 8 || timer == 4 || timer == 0) {
                        setDirection((byte) 0);
                    } else if (timer == 7 || timer == 3) {
                        setDirection((byte) 2);
                    } else if (timer == 6 || timer == 2) {
                        setDirection((byte) 4);
                    }

                    if (timer <= 0) {
                        // At timer 0, the object spawns a sprite-29 enemy and four -9 waves in
                        // directions 0, 2, 4 and 6. It then parks at tile 61,61 with screen bounds
                        // off for 100 to 200 ticks before relocating again.
                        GameView.spawnObject(1, 2, 29, 0, 4, 14, 25, posX, posY);

                        GameView.spawnObject(-1, -1, -9, 0, 0, 8, 27, posX, posY);
                        GameView.spawnObject(-1, -1, -9, 0, 2, 8, 27, posX, posY);
                        GameView.spawnObject(-1, -1, -9, 0, 4, 8, 27, posX, posY);
                        GameView.spawnObject(-1, -1, -9, 0, 6, 8, 27, posX, posY);

                        GameView.spawnObject(-1, -1, 33, 0, 0, 0, 0, posX, posY);

                        useScreenBounds = false;
                        setTileX(61 * TileGrid.tileSize);
                        setTileY(61 * TileGrid.tileSize);
                        timer = RandomUtil.randomRange(100, 200);
                        aiState = 0;
                    }
                }
            }

            return;
        }

        // Enemy states are 0 watch, 1 walk to the saved target, 2 return, 3 chase, 4 attack, 5 and
        // 6 push back, and 7 hit or death.
        if (aiState == 0) {
            int engageRange = SIGHT_RANGE;
            // The engage distance starts at SIGHT_RANGE, and sprite 29 looks 2 further.
            if (spriteIndex == 29) engageRange += 2;

            if (isInForwardCone(GameView.player, engageRange)) {
                saveTarget();
                aiState = 3;
            } else {
                // With the player out of view, the actor stays idle until checkPickup returns true
                // and then walks to the saved target. FLAG_ARRIVED is cleared here, and its setting
                // in state 1 ends the walk.
                if (!checkPickup()) return;
                saveTarget();
                stateFlags &= ~FLAG_ARRIVED;
                aiState = 1;
            }

        } else if (aiState == 1) {
            // While walking, a player within SIGHT_RANGE switches the enemy straight to chasing.
            if (isWithinRange(GameView.player, SIGHT_RANGE)) {
                setTarget(GameView.player.posX, GameView.player.posY);
                aiState = 3;
                setAction(3, false);
            } else {
                setTarget(targetPosX, targetPosY);
                setAction(3, false);
                if ((stateFlags & FLAG_ARRIVED) != 0) {
                    aiState = 2;
                    setAction(0, false);
                }
            }

        } else if (aiState == 2) {
            restoreTarget();
            setAction(3, false);
            aiState = 0;

        } else if (aiState == 3) {
            // Melee enemies engage below a Manhattan distance of 25 and sprite 29 below 60. dx 20
            // and dy 10 give 30, which is out of range for melee but in range for sprite 29.
            int combatRange = 25;
            if (spriteIndex == 29) combatRange += 35;

            if (absTotal < combatRange) {
                if (spriteIndex == 29) {
                    // Attack only once lined up with the player on one axis
                    boolean lineUpReady = false;
                    // Sprite 29 lines up on the nearer axis. With dx 4 and dy 30 it is ready, and
                    // with dx 10 and dy 30 it first moves to the player's x while keeping its own
                    // y.
                    if (xDist < yDist) {
                        if (xDist < 6) lineUpReady = true;
                        else setTarget(GameView.player.posX, posY);
                    } else {
                        if (yDist < 6) lineUpReady = true;
                        else setTarget(posX, GameView.player.posY);
                    }
                    if (lineUpReady) {
                        stateFlags &= ~FLAG_HOMING;
                        moveForward(0);
                        moveTowardsEntity(GameView.player);
                        // This is a post-decrement. With attackDelay at 0 the actor attacks on this
                        // tick and leaves -1; with attackDelay at n it waits n more in-range ticks
                        // first.
                        if (attackDelay-- <= 0) {
                            aiState = 4;
                            setAction(6, false);
                        }
                    }
                } else {
                    stateFlags &= ~FLAG_HOMING;
                    moveForward(0);
                    moveTowardsEntity(GameView.player);
                    if (attackDelay-- <= 0) {
                        aiState = 4;
                        setAction(6, false);
                    }
                }
            } else {
                setTarget(GameView.player.posX, GameView.player.posY);
                setAction(3, false);
            }

        } else if (aiState == 4) {
            // The strike happens once, on the first tick of frame 1. Sprite 29 fires a sprite-32
            // projectile in its facing direction instead of hitting directly. After the animation,
            // the enemy chases again with a random 0 to 20 tick attack delay.
            if (animFinished) {
                aiState = 3;
                setAction(0, false);
                attackDelay = RandomUtil.randomRange(0, 20);
            } else if (frameStep == 1 && frameTimer == 0) {
                if (spriteIndex == 29) {
                    GameView.spawnObject(-1, -1, 32, 0, getDirection(), 8, enemyType, posX, posY);
                } else {
                    GameScreen.attackPlayer(this);
                }
            }

        } else if (aiState == 5 || aiState == 6) {
            // The enemy is pushed back at 0x300 only on the first tick of frame 0, then holds
            // still until the animation ends.
            if (animFinished) {
                aiState = 3;
                setAction(0, false);
                moveForward(0);
            } else if (frameStep == 0) {
                if (frameTimer == 0) {
                    moveBackward(0x300);
                } else {
                    moveForward(0);
                }
            }

        } else if (aiState == 7) {
            // At zero health the finished hit animation hands off to collectLoot. Otherwise, the
            // enemy returns to chasing. Push-back slows from 0x600 on frames 0 to 4 to 0x200 on
            // frames 5 and 6, and stops from frame 7.
            if (animFinished) {
                if (health != 0) {
                    aiState = 3;
                    setAction(0, false);
                } else {
                    GameScreen.collectLoot(this);
                }
            } else if (frameStep == 0 || frameStep == 1 || frameStep == 2) {
                moveBackward(0x600);
            } else if (frameStep == 3 || frameStep == 4) {
                moveBackward(0x600);
            } else if (frameStep == 5 || frameStep == 6) {
                moveBackward(0x200);
            } else if (frameStep >= 7) {
                moveBackward(0);
            }
        }
    }

    private void drawHealthBar(Graphics g) {
        g.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
        int screenX = posX - GameView.getCameraX();
        int screenY = (posY - GameView.getCameraY()) - 34;

        g.setColor(0xFF0000);
        g.fillRect(screenX - 8, screenY, 16, 2);

        // Integer division floors the green width, so health 30 of 120 draws 4 of the 16 pixels.
        int healthWidth = (health * 16) / maxHealth;
        g.setColor(0x00FF00);
        g.fillRect(screenX - 8, screenY, healthWidth, 2);

        g.setColor(0xFFFFFF);
        g.drawRect(screenX - 8, screenY, 16, 2);
    }

    private void drawTimerIcon(Graphics g) {
        int screenX;
        int screenY;

        // buffTimer counts from 0 to 600, then turns off at -1. The icon blinks on even ticks
        // during the first 5 ticks and after tick 550.
        if (buffTimer != -1) {
            buffTimer++;
            if (buffTimer > 600) {
                buffTimer = -1;
            }

            screenX = posX - GameView.getCameraX();
            screenY = (posY - GameView.getCameraY()) - 41;

            if ((buffTimer < 5 || buffTimer > 550) && (buffTimer & 1) == 0) {
                return;
            }

            // Icons are 14-pixel columns in menuImages[13], so buffSkillId 2 reads from x 28.
            GameScreen.drawClipped(g, GameScreen.menuImages[13], screenX - 7, screenY - 7, buffSkillId * 14, 0, 14, 14);
        }
    }

    /**
     * Serves as a tick counter for effect lifetime and pickup blinking, and as a countdown for the
     * teleport cycle and the boss start.
     */
    public int timer = 0;
    /**
     * Adds the critical label above a -2 or -3 number. reset and onSpawn clear it.
     */
    public boolean critical = false;
    public short healthBarDuration = 100;
    /**
     * -1 hides the bar, and 0 up to healthBarDuration keeps it shown.
     */
    public int healthBarTimer = -1;
    /**
     * Number of extra in-range ticks before an attack starts. It goes negative after use.
     */
    public int attackDelay = 0;
    public int buffSkillId = 0;
    /**
     * -1 means no buff icon. Otherwise, it is the icon's elapsed ticks.
     */
    public int buffTimer = -1;

}
