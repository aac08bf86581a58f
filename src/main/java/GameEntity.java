import javax.microedition.lcdui.Graphics;

/**
 * Base class for moving, animated map objects.
 */
public class GameEntity {

    // ---- static tunables (shared by all entities) ----
    public static boolean alternatePath  = false;        // allows diagonal directions when steering
    public static short   WALK_SPEED  = 1024;
    public static short   BATTLE_WALK_SPEED = 1280;
    public static short   TILE_RADIUS      = 12;
    /**
     * Computed once at class initialisation, so later changes to TILE_RADIUS do not update it.
     * E.g. a tileSize of 16 gives (12 * 16)^2 = 36864.
     */
    public static int     PICKUP_RANGE_SQ  = (TILE_RADIUS * TileGrid.tileSize) * (TILE_RADIUS * TileGrid.tileSize);
    public static short   SIGHT_RANGE    = 7;

    // ---- entity state bitmask (stateFlags) ----
    public static final short FLAG_DRAW_SPECIAL  = (short) 0x8000; // drawn by drawSpecial instead of draw
    public static final short FLAG_NO_OCCLUSION  = 0x0010; // forwarded to the draw list: no tiles are queued in front
    public static final short FLAG_CONTACT       = 0x0004; // may link with the player on contact
    public static final short FLAG_PHYSICS       = 0x0008; // movement is clipped against the tile map
    public static final short FLAG_HOMING        = 0x0080; // steering toward targetX/Y each frame
    public static final short FLAG_ARRIVED       = 0x0100; // reached current homing target
    public static final short FLAG_STUCK         = 0x4000; // last move was blocked by terrain
    public static final short FLAG_COLLECTIBLE   = 0x0020; // within PICKUP_RANGE_SQ of targetPosX/Y
    public static final short FLAG_ATTACHED      = 0x0200; // overlapping linkedObject

    // deactivation / lifetime
    public boolean active;
    /**
     * Switches updateVisibility from the viewport test to draw-list registration.
     */
    public boolean useScreenBounds;
    public boolean onScreen;

    public short  stateFlags;
    private byte  blockedFlags;          // which sides are blocked: &1 right, &2 left, &4 down, &8 up

    // ---- position / physics ----
    public int  posX, posY;              // world position in pixels
    /**
     * Kept equal to posX << 8 between frames. Anything that writes posX directly must also update
     * pixelX, or the next integration undoes the write.
     */
    public int  pixelX, pixelY;          // sub-pixel (<<8) position used for integration
    public int  velX, velY;              // current velocity (sub-pixel)
    public int  targetVelX, targetVelY;  // velocity we're steering toward

    // ---- homing / navigation ----
    public boolean wandering = false;    // picks a new random target when blocked
    public int  targetX, targetY;        // homing destination
    private int savedX, savedY;          // homing destination stored by saveTarget
    public int  maxStep;                 // max pixels per frame when homing

    // ---- collision box (relative to posX/posY) ----
    public short boundLeft, boundRight, boundTop, boundBottom;

    // ---- misc ----
    public byte  aiState;
    public byte  enemyType;
    private byte direction;              // 0=N 1=NE 2=E 3=SE 4=S 5=SW 6=W 7=NW
    public byte  spawnColumn, spawnEntry;
    public byte  spawnType;
    public int   heightOffset;           // vertical offset added when queuing for drawing
    private GameEntity linkedObject;     // entity currently overlapping this one
    private int  linkDirX, linkDirY;     // velocity at the moment of linking
    public GameEntity parent;
    public ScriptRunner moveTracker;
    public ScriptRunner savedState;

    public short slotIndex     = 0;
    public byte  tileLayer     = 0;      // map layer used for tile lookups

    // ---- stats ----
    public short health, maxHealth;

    // ---- edge sliding (set by computeMoveDistance) ----
    private byte  slideDir     = -1;     // -1 none, else direction to slide in after touching an edge
    /**
     * Pixels until the box clears the blocking cell; Integer.MAX_VALUE when unbounded.
     */
    private int   slideDistance = 0;

    // ---- scratch vars for hasClearPath ----
    private static int  stepX, stepY, stepCount;
    private static int  rayX,  rayY;
    private static int  cellOffX, cellOffY;
    private static int  cellX,  cellY;
    // ---- scratch var for isWithinRadius / isInForwardArc ----
    private static int  distSq;
    // ---- scratch vars for hasClearPath ----
    private static byte signX, signY;
    private static int  deltaX, deltaY;
    /**
     * Static, so one point serves all entities. -1 means no point, and reset() on any entity sets
     * it back to -1.
     */
    public static int targetPosX = -1, targetPosY = -1;   // shared point used by checkPickup

    // ---- animation ----
    public AnimationData sprite;         // the animation file that drives this entity
    public int spriteIndex;
    public int actionId;                 // which animation state
    private int frameId, frameTicks;     // current frame and ticks to display it (decoded & cached)
    public int frameStep, frameTimer;    // current step in the action and ticks spent on it
    public boolean animFinished;
    public short[] frameBounds = new short[4];      // [left, top, right, bottom] for the current frame
    public short[] nextFrameBounds = new short[4];  // second box from the same frame data
    public boolean mirrored;
    /**
     * Returned by getFrameBounds when no sprite is set.
     */
    public short[] defaultBounds = new short[4];

    public GameEntity() {
        moveTracker = new ScriptRunner(ScriptRunner.STATE_STOPPED);
        savedState = new ScriptRunner(ScriptRunner.STATE_RUNNING);
        resetBounds();
    }

    /**
     * The default box spans 16 x 8 px around the origin: x -8..7, y -4..3.
     */
    public final void resetBounds() {
        boundLeft   = -8;
        boundRight  =  7;
        boundTop    = -4;
        boundBottom =  3;
    }

    public final void setBounds(short left, short top, short right, short bottom) {
        boundLeft   = left;
        boundRight  = right;
        boundTop    = top;
        boundBottom = bottom;
    }

    public final void changeHealth(int delta) {
        if (delta == 0) {
            return;
        }
        // Compound assignment narrows to short, so health + delta must fit in -32768..32767 before
        // the clamps apply.
        health += delta;
        // Keeps the result in 0..maxHealth.
        if (health > 0 && health > maxHealth) {
            health = maxHealth;
        }
        if (health < 0) {
            health = 0;
        }
    }

    private void setTargetVelocity(int vx, int vy) {
        targetVelY = vy;
        targetVelX = vx;
    }

    public final void moveForward(int speed) {
        // Sets only the target velocity; rampVelocity() ramps velX/velY toward it.
        stepDirection(direction, speed);
    }

    public final void moveBackward(int speed) {
        // Opposite facing, e.g. NE (1) → SW (5).
        stepDirection((byte) ((direction + 4) & 7), speed);
    }

    private void stepDirection(byte dir, int speed) {
        // Diagonal components are speed * 3 / 4 with the quarter taken first: speed 8 → 6, speed 7
        // → 3. A dir outside 0..7 leaves the velocity untouched.
        short diag = (short) ((speed >> 2) * 3);
        switch (dir) {
            case 0: // N
                setTargetVelocity(0, -speed);
                break;
            case 1: // NE
                setTargetVelocity(diag, -diag);
                break;
            case 2: // E
                setTargetVelocity(speed, 0);
                break;
            case 3: // SE
                setTargetVelocity(diag, diag);
                break;
            case 4: // S
                setTargetVelocity(0, speed);
                break;
            case 5: // SW
                setTargetVelocity(-diag, diag);
                break;
            case 6: // W
                setTargetVelocity(-speed, 0);
                break;
            case 7: // NW
                setTargetVelocity(-diag, -diag);
                break;
        }
    }

    /**
     * Only a real change restarts the current action. That resets the frame step and, when a
     * sprite is set, overwrites velX/velY with the action's animation velocity.
     */
    public final void setDirection(byte dir) {
        if (direction != dir) {
            direction = dir;
            setAction(actionId, true);
        }
    }

    public final byte getDirection() {
        return direction;
    }

    private byte getAnimDirectionIndex(byte dir) {
        // The four directionMap entries cover the north group, E, the south group and W. Bits 0-1
        // give the offset added to actionId, and the bit of value 4 mirrors. Every call rewrites
        // mirrored.
        byte result = 0;
        mirrored = false;
        switch (dir) {
            case 0: // N
            case 1: // NE
            case 7: // NW
                result = (byte) (sprite.directionMap[0] & 3);
                mirrored = (sprite.directionMap[0] & 4) != 0;
                break;
            case 2: // E
                result = (byte) (sprite.directionMap[1] & 3);
                mirrored = (sprite.directionMap[1] & 4) != 0;
                break;
            case 3: // SE
            case 4: // S
            case 5: // SW
                result = (byte) (sprite.directionMap[2] & 3);
                mirrored = (sprite.directionMap[2] & 4) != 0;
                break;
            case 6: // W
                result = (byte) (sprite.directionMap[3] & 3);
                mirrored = (sprite.directionMap[3] & 4) != 0;
                break;
        }
        return result;
    }

    public final boolean hasDirectionalActions() {
        if (sprite == null) {
            return false;
        }
        if (sprite.directionMap[0] == 0 && sprite.directionMap[1] == 0
                && sprite.directionMap[2] == 0 && sprite.directionMap[3] == 0) {
            return false;
        }
        return true;
    }

    public final void setTileX(int x) {
        if (GameView.checkKey0()) {
            return;
        }
        posX = x;
        pixelX = posX << 8;
    }

    public final void setTileY(int y) {
        posY = y;
        pixelY = posY << 8;
    }

    public final int getScreenX() {
        return posX - GameView.getCameraX();
    }

    public final int getScreenY() {
        return posY - GameView.getCameraY();
    }

    public final void moveTowardsEntity(GameEntity target) {
        if (GameView.checkKey0()) {
            return;
        }
        moveTowardsPoint(target.posX, target.posY);
    }

    /**
     * Turn to face the given point using 8-direction logic.
     */
    public final void moveTowardsPoint(int targetX, int targetY) {
        if (GameView.checkKey0()) {
            return;
        }
        // Beyond 2:1 in favour of one axis, the cardinal direction is taken, e.g. dx 10: dy -25 →
        // N, dy -4 → E, dy -8 → NE with alternatePath, otherwise E. Between the ratios, a tie
        // between the axes goes to the vertical direction.
        int dx = targetX - posX;
        int dy = targetY - posY;
        byte newDir;
        if (dx > 0) {
            if (dy < 0) {
                if (-dy > (dx << 1)) {
                    newDir = 0;
                } else if (-(dy << 1) < dx) {
                    newDir = 2;
                } else {
                    if (alternatePath) {
                        newDir = 1;
                    } else if (dx > -dy) {
                        newDir = 2;
                    } else {
                        newDir = 0;
                    }
                }
            } else if (dy <= (dx << 1)) {
                if (dy << 1 < dx) {
                    newDir = 2;
                } else {
                    if (alternatePath) {
                        newDir = 3;
                    } else if (dx > dy) {
                        newDir = 2;
                    } else {
                        newDir = 4;
                    }
                }
            } else {
                newDir = 4;
            }
        } else if (dy < 0) {
            if (-dy > -(dx << 1)) {
                newDir = 0;
            } else if (-(dy << 1) < -dx) {
                newDir = 6;
            } else {
                if (alternatePath) {
                    newDir = 7;
                } else if (-dx > -dy) {
                    newDir = 6;
                } else {
                    newDir = 0;
                }
            }
        } else if (dy <= -(dx << 1)) {
            if (dy << 1 < -dx) {
                newDir = 6;
            } else {
                if (alternatePath) {
                    newDir = 5;
                } else if (-dx > dy) {
                    newDir = 6;
                } else {
                    newDir = 4;
                }
            }
        } else {
            // dx 0 is handled with the negative-x branches. A zero offset gives S, or SW when
            // alternatePath is set.
            newDir = 4;
        }
        setDirection(newDir);
    }

    public final void turnBy(byte steps) {
        setDirection((byte) ((direction + (steps << 1)) & 7));
        // steps 1 turns the facing (two of its eight directions) and both velocities a quarter turn
        // from east toward south on screen (y grows downward), and -1 turns them the other way. 2
        // reverses them. Other step values change only the facing.
        if (steps == 1) {
            int tmp = targetVelX;
            targetVelX = -targetVelY;
            targetVelY = tmp;
            tmp = velX;
            velX = -velY;
            velY = tmp;
        } else if (steps == 2) {
            targetVelX = -targetVelX;
            targetVelY = -targetVelY;
            velX = -velX;
            velY = -velY;
        } else {
            if (steps == -1) {
                int tmp = targetVelX;
                targetVelX = targetVelY;
                targetVelY = -tmp;
                tmp = velX;
                velX = velY;
                velY = -tmp;
            }
        }
    }

    /**
     * Simple homing: set the target velocity toward (targetX, targetY),
     * at most maxStep pixels per frame. Without alternatePath only the
     * axis with the larger distance is used when both differ.
     */
    private void steerToTarget() {
        // newVelX/Y become velX/Y at the end. They are kept as they are while the target is far,
        // so rampVelocity ramps them. Once within maxStep, they are set to the exact remaining
        // gap so the entity lands on the target.
        int newVelX = velX;
        int newVelY = velY;
        // FLAG_STUCK comes from the previous frame's tile collision.
        if ((stateFlags & FLAG_STUCK) != 0 && wandering) {
            pickRandomTarget();
        }
        int dx = posX - targetX;
        if (dx < 0) {
            dx = -dx;
        }
        int dy = posY - targetY;
        if (dy < 0) {
            dy = -dy;
        }
        int desiredX;
        if (posX > targetX) {
            if (posX - targetX > maxStep) {
                // Velocities are in <<8 units: maxStep 2 → 512 per frame.
                desiredX = -maxStep * 256;
            } else {
                // Within reach, the velocity equals the remaining gap, e.g. 1 px left → -256. velX
                // is set directly to skip the ramp.
                desiredX = newVelX = (targetX - posX) * 256;
            }
        } else if (posX < targetX) {
            if (targetX - posX > maxStep) {
                desiredX = maxStep * 256;
            } else {
                desiredX = newVelX = (targetX - posX) * 256;
            }
        } else {
            desiredX = 0;
            newVelX = 0;
        }
        int desiredY;
        if (posY > targetY) {
            if (posY - targetY > maxStep) {
                desiredY = -maxStep * 256;
            } else {
                desiredY = newVelY = (targetY - posY) * 256;
            }
        } else if (posY < targetY) {
            if (targetY - posY > maxStep) {
                desiredY = maxStep * 256;
            } else {
                desiredY = newVelY = (targetY - posY) * 256;
            }
        } else {
            desiredY = 0;
            newVelY = 0;
        }
        if (desiredX != 0 && desiredY != 0) {
            // The diagonal scaling floors on the quarter: 512 → 384, -257 → -195.
            if (alternatePath) {
                // scale diagonal to 0.75
                desiredX = (desiredX >> 2) * 3;
                desiredY = (desiredY >> 2) * 3;
                newVelX = (newVelX >> 2) * 3;
                newVelY = (newVelY >> 2) * 3;
            } else if (dx < dy) {
                desiredY = 0;
                newVelY = 0;
                if (desiredX < 0) {
                    setDirection((byte) 6);
                } else if (desiredX > 0) {
                    setDirection((byte) 2);
                }
            } else {
                desiredX = 0;
                newVelX = 0;
                if (desiredY < 0) {
                    setDirection((byte) 0);
                } else if (desiredY > 0) {
                    setDirection((byte) 4);
                }
            }
        }
        targetVelX = desiredX;
        targetVelY = desiredY;
        velX = newVelX;
        velY = newVelY;
        // Arrival is tested on the position before this frame's move, so FLAG_ARRIVED is raised
        // the frame after the target is reached. HOMING is cleared with it.
        if (posX == targetX && posY == targetY) {
            stateFlags |= FLAG_ARRIVED;
            stateFlags = (short) (stateFlags & (~FLAG_HOMING));
            return;
        }
        if (alternatePath) {
            moveTowardsPoint(targetX, targetY);
            return;
        }
        // These setDirection calls come after velX/velY are assigned. A change of facing replaces
        // them with the new action's animation velocity.
        if (desiredX < 0) {
            setDirection((byte) 6);
        } else if (desiredX > 0) {
            setDirection((byte) 2);
        }
        if (desiredY < 0) {
            setDirection((byte) 0);
        } else if (desiredY > 0) {
            setDirection((byte) 4);
        }
    }

    /**
     * Snapshot the current homing destination into savedX/Y.
     */
    public final void saveTarget() {
        // savedState.finished marks that a snapshot is held. A second save keeps the first
        // snapshot, and a restore applies it once.
        if (!savedState.finished) {
            savedState.finished = true;
            savedX = targetX;
            savedY = targetY;
        }
    }

    public final void restoreTarget() {
        if (savedState.finished) {
            savedState.finished = false;
            targetX = savedX;
            targetY = savedY;
        }
    }

    /**
     * Start homing toward a new world position. Resets all velocities so the
     * entity doesn't carry over old momentum when retargeting.
     */
    public final void setTarget(int x, int y) {
        targetVelX = 0;
        targetVelY = 0;
        velX = 0;
        velY = 0;
        targetX = x;
        targetY = y;
        stateFlags |= FLAG_HOMING;
    }

    /**
     * Pick a random target up to 20 pixels away horizontally or vertically
     * from the current position. Used by wandering entities when blocked.
     */
    public final void pickRandomTarget() {
        // Moves along one axis only, so the target lies straight horizontal or vertical from the
        // entity. That axis is clamped to stay 20 px inside GameView.pixelWidth/pixelHeight.
        if (RandomUtil.nextInt(0, 100) < 50) {
            targetX = posX + RandomUtil.nextInt(-20, 20);
            if (targetX > GameView.pixelWidth - 20) {
                targetX = GameView.pixelWidth - 20;
            } else if (targetX < 20) {
                targetX = 20;
            }
            targetY = posY;
        } else {
            targetY = posY + RandomUtil.nextInt(-20, 20);
            if (targetY > GameView.pixelHeight - 20) {
                targetY = GameView.pixelHeight - 20;
            } else if (targetY < 20) {
                targetY = 20;
            }
            targetX = posX;
        }
        // Unlike setTarget, this keeps the current velocities.
        stateFlags |= FLAG_HOMING;
        stateFlags = (short) (stateFlags & (~FLAG_ARRIVED));
    }

    /**
     * Tile collision for movement. Returns how many pixels we can move in the
     * given direction before hitting a wall or slope edge. Also sets
     * slideDir/slideDistance so update() can slide along the edge.
     */
    private int computeMoveDistance(byte dir, int requestedDist) {
        // Returns a non-negative pixel count; callers negate it for up and left. Direction -1
        // means no move. Tile attribute 1 blocks a whole cell. Attribute 2 is tested moving up and
        // left, 3 moving right and down, 4 moving up and right, and 5 moving down and left. For
        // these, the blocking edge depends on the box corner's offset inside the cell.
        if (dir == -1) {
            return 0;
        }
        // Cleared on every call, including the slide calls from update(), so slideDir only
        // describes the most recent call.
        slideDir = -1;
        slideDistance = 0;
        switch (dir) {
            case 0: { // up
                int left = posX + boundLeft;
                int right = posX + boundRight;
                int top = posY + boundTop;
                int colL = left / TileGrid.tileSize;
                int colR = right / TileGrid.tileSize;
                int offL = left - colL * TileGrid.tileSize;
                int offR = right - colR * TileGrid.tileSize;
                int row = top / TileGrid.tileSize;
                int rowEdge = (row + 1) * TileGrid.tileSize;
                int dest = top - requestedDist;
                int destRow = dest / TileGrid.tileSize;
                // Integer division truncates toward zero, so a row of -1 would read as row 0. A
                // destination above the map is refused here as a whole rather than clipped.
                if (dest < 0) {
                    return 0;
                }
                int tileL = GameView.getCollision(tileLayer, colL, row);
                int tileR = GameView.getCollision(tileLayer, colR, row);
                if (tileL == 1) {
                    return 0;
                }
                if (tileL == 2) {
                    int edge = rowEdge - offL;
                    if (top <= edge) {
                        // Already on the edge, so there is no vertical progress; update() slides
                        // up-right instead.
                        slideDir = 1;
                        return 0;
                    }
                    if (dest <= edge) {
                        return top - edge;
                    }
                }
                if (tileR == 1) {
                    return 0;
                }
                if (tileR == 4) {
                    // Here the edge is rowEdge - tileSize + offR, e.g. tileSize 16, row 2, offR 5
                    // gives 48 - 11 = 37.
                    int edge = rowEdge - (TileGrid.tileSize - offR);
                    if (top <= edge) {
                        slideDir = 7;
                        return 0;
                    }
                    if (dest <= edge) {
                        return top - edge;
                    }
                }
                if (row == destRow) {
                    return requestedDist;
                }
                // Walks each row the box top enters on the way to destRow, testing the left and
                // right columns. The first blocking cell wins.
                while (--row >= destRow) {
                    int tlL = GameView.getCollision(tileLayer, colL, row);
                    int tlR = GameView.getCollision(tileLayer, colR, row);
                    rowEdge -= TileGrid.tileSize;
                    if (tlL == 1) {
                        int dist = top - rowEdge;
                        if (dist == 0 && tlR != 1) {
                            // Flush against a solid cell under the left column only: requests a
                            // slide right by slideDistance, enough to move the box's left edge into
                            // column colL + 1, e.g. tileSize 16, left 30 → 2. If that column is
                            // solid too, the distance is unbounded and update() caps the slide at
                            // slideStep.
                            slideDir = 2;
                            slideDistance = GameView.getCollision(tileLayer, colL + 1, row) != 1
                                    ? (colL + 1) * TileGrid.tileSize - left : Integer.MAX_VALUE;
                        }
                        return dist;
                    }
                    if (tlL == 2) {
                        int edge = offL;
                        // At offset 0 the edge coincides with the cell boundary,
                        // so the cell acts as solid at rowEdge.
                        if (edge == 0) {
                            int dist = top - rowEdge;
                            if (dist == 0) {
                                slideDir = 1;
                            }
                            return dist;
                        }
                        int edgeY = rowEdge - edge;
                        if (dest <= edgeY) {
                            return top - edgeY;
                        }
                    }
                    if (tlR == 1) {
                        int dist = top - rowEdge;
                        if (dist == 0 && tlL != 1) {
                            slideDir = 6;
                            slideDistance = GameView.getCollision(tileLayer, colR - 1, row) != 1
                                    ? right - colR * TileGrid.tileSize + 1 : Integer.MAX_VALUE;
                        }
                        return dist;
                    }
                    if (tlR == 4) {
                        int edge = TileGrid.tileSize - offR;
                        if (edge == 0) {
                            int dist = top - rowEdge;
                            if (dist == 0) {
                                slideDir = 7;
                            }
                            return dist;
                        }
                        int edgeY = rowEdge - edge;
                        if (dest <= edgeY) {
                            return top - edgeY;
                        }
                    }
                }
                return requestedDist;
            }
            case 1: { // up-right
                // Diagonal directions test only the destination cell and no map limits. If that
                // cell is solid, X is clipped when the destination column in the current row is
                // solid. If the current column in the destination row is also solid, the Y clip is
                // returned instead.
                int right = posX + boundRight;
                int top = posY + boundTop;
                int col = right / TileGrid.tileSize;
                int row = top / TileGrid.tileSize;
                int destX = right + requestedDist;
                int destY = top - requestedDist;
                int destCol = destX / TileGrid.tileSize;
                int destRow = destY / TileGrid.tileSize;
                int colEdge = destCol * TileGrid.tileSize;
                int rowEdge = (destRow + 1) * TileGrid.tileSize;
                int dist = requestedDist;
                if (GameView.getCollision(tileLayer, destCol, destRow) == 1) {
                    if (GameView.getCollision(tileLayer, destCol, row) == 1) {
                        dist = colEdge - right - 1;
                    }
                    if (GameView.getCollision(tileLayer, col, destRow) == 1) {
                        return top - rowEdge;
                    }
                }
                return dist;
            }
            case 2: { // right
                int top = posY + boundTop;
                int bottom = posY + boundBottom;
                int right = posX + boundRight;
                int rowT = top / TileGrid.tileSize;
                int rowB = bottom / TileGrid.tileSize;
                int offT = top - rowT * TileGrid.tileSize;
                int offB = bottom - rowB * TileGrid.tileSize;
                int col = right / TileGrid.tileSize;
                int colEdge = col * TileGrid.tileSize;
                int dest = right + requestedDist;
                int destCol = dest / TileGrid.tileSize;
                // A move past the right or bottom of the map is refused entirely, not clipped to
                // the border.
                if (destCol >= GameView.mapWidth) {
                    return 0;
                }
                int tileT = GameView.getCollision(tileLayer, col, rowT);
                int tileB = GameView.getCollision(tileLayer, col, rowB);
                if (tileT == 1) {
                    return 0;
                }
                if (tileT == 4) {
                    int edge = colEdge + offT;
                    if (right >= edge) {
                        slideDir = 3;
                        return 0;
                    }
                    if (dest >= edge) {
                        return edge - right;
                    }
                }
                if (tileB == 1) {
                    return 0;
                }
                if (tileB == 3) {
                    int edge = TileGrid.tileSize - offB;
                    // For attribute 3 the edge sits one pixel nearer than tileSize - offB, like
                    // the -1 used against solid cells when moving right or down.
                    edge--;
                    int edgeX = colEdge + edge;
                    if (right >= edgeX) {
                        slideDir = 1;
                        return 0;
                    }
                    if (dest >= edgeX) {
                        return edgeX - right;
                    }
                }
                if (col == destCol) {
                    return requestedDist;
                }
                while (++col <= destCol) {
                    int tlT = GameView.getCollision(tileLayer, col, rowT);
                    int tlB = GameView.getCollision(tileLayer, col, rowB);
                    colEdge += TileGrid.tileSize;
                    if (tlT == 1) {
                        // Stops one pixel short so the right edge stays in the previous column,
                        // e.g. right 31, colEdge 32 → 0.
                        int dist = colEdge - right - 1;
                        if (dist == 0 && tlB != 1) {
                            slideDir = 4;
                            slideDistance = GameView.getCollision(tileLayer, col, rowT + 1) != 1
                                    ? (rowT + 1) * TileGrid.tileSize - top : Integer.MAX_VALUE;
                        }
                        return dist;
                    }
                    if (tlT == 4) {
                        int edge = offT;
                        if (edge == 0) {
                            int dist = colEdge - right - 1;
                            if (dist == 0) {
                                slideDir = 3;
                            }
                            return dist;
                        }
                        int edgeX = colEdge + edge;
                        if (dest >= edgeX) {
                            return edgeX - right;
                        }
                    }
                    if (tlB == 1) {
                        int dist = colEdge - right - 1;
                        if (dist == 0 && tlT != 1) {
                            slideDir = 0;
                            slideDistance = GameView.getCollision(tileLayer, col, rowB - 1) != 1
                                    ? bottom - rowB * TileGrid.tileSize + 1 : Integer.MAX_VALUE;
                        }
                        return dist;
                    }
                    if (tlB == 3) {
                        int edge = TileGrid.tileSize - offB;
                        if (--edge == 0) {
                            int dist = colEdge - right - 1;
                            if (dist == 0) {
                                slideDir = 1;
                            }
                            return dist;
                        }
                        int edgeX = colEdge + edge;
                        if (dest >= edgeX) {
                            return edgeX - right;
                        }
                    }
                }
                return requestedDist;
            }
            case 3: { // down-right
                int right = posX + boundRight;
                int bottom = posY + boundBottom;
                int col = right / TileGrid.tileSize;
                int row = bottom / TileGrid.tileSize;
                int destX = right + requestedDist;
                int destY = bottom + requestedDist;
                int destCol = destX / TileGrid.tileSize;
                int destRow = destY / TileGrid.tileSize;
                int colEdge = destCol * TileGrid.tileSize;
                int rowEdge = destRow * TileGrid.tileSize;
                int dist = requestedDist;
                if (GameView.getCollision(tileLayer, destCol, destRow) == 1) {
                    if (GameView.getCollision(tileLayer, destCol, row) == 1) {
                        dist = colEdge - right - 1;
                    }
                    if (GameView.getCollision(tileLayer, col, destRow) == 1) {
                        return (rowEdge - bottom) - 1;
                    }
                }
                return dist;
            }
            case 4: { // down
                int left = posX + boundLeft;
                int right = posX + boundRight;
                int bottom = posY + boundBottom;
                int colL = left / TileGrid.tileSize;
                int colR = right / TileGrid.tileSize;
                int offL = left - colL * TileGrid.tileSize;
                int offR = right - colR * TileGrid.tileSize;
                int row = bottom / TileGrid.tileSize;
                int rowEdge = row * TileGrid.tileSize;
                int dest = bottom + requestedDist;
                int destRow = dest / TileGrid.tileSize;
                if (destRow >= GameView.mapHeight) {
                    return 0;
                }
                int tileL = GameView.getCollision(tileLayer, colL, row);
                int tileR = GameView.getCollision(tileLayer, colR, row);
                if (tileL == 1) {
                    return 0;
                }
                if (tileL == 5) {
                    int edge = rowEdge + offL;
                    if (bottom >= edge) {
                        slideDir = 3;
                        return 0;
                    }
                    if (dest >= edge) {
                        return edge - bottom;
                    }
                }
                if (tileR == 1) {
                    return 0;
                }
                if (tileR == 3) {
                    int edge = TileGrid.tileSize - offR;
                    edge--;
                    int edgeY = rowEdge + edge;
                    if (bottom >= edgeY) {
                        slideDir = 5;
                        return 0;
                    }
                    if (dest >= edgeY) {
                        return edgeY - bottom;
                    }
                }
                if (row == destRow) {
                    return requestedDist;
                }
                while (++row <= destRow) {
                    int tlL = GameView.getCollision(tileLayer, colL, row);
                    int tlR = GameView.getCollision(tileLayer, colR, row);
                    rowEdge += TileGrid.tileSize;
                    if (tlL == 1) {
                        int dist = rowEdge - bottom - 1;
                        if (dist == 0 && tlR != 1) {
                            slideDir = 2;
                            slideDistance = GameView.getCollision(tileLayer, colL + 1, row) != 1
                                    ? (colL + 1) * TileGrid.tileSize - left : Integer.MAX_VALUE;
                        }
                        return dist;
                    }
                    if (tlL == 5) {
                        int edge = offL;
                        if (edge == 0) {
                            int dist = rowEdge - bottom - 1;
                            if (dist == 0) {
                                slideDir = 3;
                            }
                            return dist;
                        }
                        int edgeY = rowEdge + edge;
                        if (dest >= edgeY) {
                            return edgeY - bottom;
                        }
                    }
                    if (tlR == 1) {
                        int dist = rowEdge - bottom - 1;
                        if (dist == 0 && tlL != 1) {
                            slideDir = 6;
                            slideDistance = GameView.getCollision(tileLayer, colR - 1, row) != 1
                                    ? right - colR * TileGrid.tileSize + 1 : Integer.MAX_VALUE;
                        }
                        return dist;
                    }
                    if (tlR == 3) {
                        int edge = TileGrid.tileSize - offR;
                        if (--edge == 0) {
                            int dist = rowEdge - bottom - 1;
                            if (dist == 0) {
                                slideDir = 5;
                            }
                            return dist;
                        }
                        int edgeY = rowEdge + edge;
                        if (dest >= edgeY) {
                            return edgeY - bottom;
                        }
                    }
                }
                return requestedDist;
            }
            case 5: { // down-left
                int left = posX + boundLeft;
                int bottom = posY + boundBottom;
                int col = left / TileGrid.tileSize;
                int row = bottom / TileGrid.tileSize;
                int destX = left - requestedDist;
                int destY = bottom + requestedDist;
                int destCol = destX / TileGrid.tileSize;
                int destRow = destY / TileGrid.tileSize;
                int colEdge = (destCol + 1) * TileGrid.tileSize;
                int rowEdge = destRow * TileGrid.tileSize;
                int dist = requestedDist;
                if (GameView.getCollision(tileLayer, destCol, destRow) == 1) {
                    if (GameView.getCollision(tileLayer, destCol, row) == 1) {
                        dist = left - colEdge;
                    }
                    if (GameView.getCollision(tileLayer, col, destRow) == 1) {
                        return (rowEdge - bottom) - 1;
                    }
                }
                return dist;
            }
            case 6: { // left
                int top = posY + boundTop;
                int bottom = posY + boundBottom;
                int left = posX + boundLeft;
                int rowT = top / TileGrid.tileSize;
                int rowB = bottom / TileGrid.tileSize;
                int offT = top - rowT * TileGrid.tileSize;
                int offB = bottom - rowB * TileGrid.tileSize;
                int col = left / TileGrid.tileSize;
                int colEdge = (col + 1) * TileGrid.tileSize;
                int dest = left - requestedDist;
                int destCol = dest / TileGrid.tileSize;
                if (dest < 0) {
                    return 0;
                }
                int tileT = GameView.getCollision(tileLayer, col, rowT);
                int tileB = GameView.getCollision(tileLayer, col, rowB);
                if (tileT == 1) {
                    return 0;
                }
                if (tileT == 2) {
                    int edge = colEdge - offT;
                    if (left <= edge) {
                        slideDir = 5;
                        return 0;
                    }
                    if (dest <= edge) {
                        return left - edge;
                    }
                }
                if (tileB == 1) {
                    return 0;
                }
                if (tileB == 5) {
                    int edge = colEdge - (TileGrid.tileSize - offB);
                    if (left <= edge) {
                        slideDir = 7;
                        return 0;
                    }
                    if (dest <= edge) {
                        return left - edge;
                    }
                }
                if (col == destCol) {
                    return requestedDist;
                }
                while (--col >= destCol) {
                    int tlT = GameView.getCollision(tileLayer, col, rowT);
                    int tlB = GameView.getCollision(tileLayer, col, rowB);
                    colEdge -= TileGrid.tileSize;
                    if (tlT == 1) {
                        int dist = left - colEdge;
                        if (dist == 0 && tlB != 1) {
                            slideDir = 4;
                            slideDistance = GameView.getCollision(tileLayer, col, rowT + 1) != 1
                                    ? (rowT + 1) * TileGrid.tileSize - top : Integer.MAX_VALUE;
                        }
                        return dist;
                    }
                    if (tlT == 2) {
                        int edge = offT;
                        if (edge == 0) {
                            int dist = left - colEdge;
                            if (dist == 0) {
                                slideDir = 5;
                            }
                            return dist;
                        }
                        int edgeX = colEdge - edge;
                        if (dest <= edgeX) {
                            return left - edgeX;
                        }
                    }
                    if (tlB == 1) {
                        int dist = left - colEdge;
                        if (dist == 0 && tlT != 1) {
                            slideDir = 0;
                            slideDistance = GameView.getCollision(tileLayer, col, rowB - 1) != 1
                                    ? bottom - rowB * TileGrid.tileSize + 1 : Integer.MAX_VALUE;
                        }
                        return dist;
                    }
                    if (tlB == 5) {
                        int edge = TileGrid.tileSize - offB;
                        if (edge == 0) {
                            int dist = left - colEdge;
                            if (dist == 0) {
                                slideDir = 7;
                            }
                            return dist;
                        }
                        int edgeX = colEdge - edge;
                        if (dest <= edgeX) {
                            return left - edgeX;
                        }
                    }
                }
                return requestedDist;
            }
            case 7: { // up-left
                int left = posX + boundLeft;
                int top = posY + boundTop;
                int col = left / TileGrid.tileSize;
                int row = top / TileGrid.tileSize;
                int destX = left - requestedDist;
                int destY = top - requestedDist;
                int destCol = destX / TileGrid.tileSize;
                int destRow = destY / TileGrid.tileSize;
                int colEdge = (destCol + 1) * TileGrid.tileSize;
                int rowEdge = (destRow + 1) * TileGrid.tileSize;
                int dist = requestedDist;
                if (GameView.getCollision(tileLayer, destCol, destRow) == 1) {
                    if (GameView.getCollision(tileLayer, destCol, row) == 1) {
                        dist = left - colEdge;
                    }
                    if (GameView.getCollision(tileLayer, col, destRow) == 1) {
                        return top - rowEdge;
                    }
                }
                return dist;
            }
        }
        // Directions outside -1..7 also move nothing.
        return 0;
    }

    /**
     * Move velX/velY toward targetVelX/targetVelY by at most 5120 per call.
     */
    private void rampVelocity() {
        if (GameView.checkKey1()) {
            return;
        }
        // 5120 is 20 px per frame in <<8 units. The step never overshoots the target velocity.
        if (velX > targetVelX) {
            if ((velX -= 5120) < targetVelX) {
                velX = targetVelX;
            }
        } else if (velX < targetVelX && (velX += 5120) > targetVelX) {
            velX = targetVelX;
        }
        if (velY > targetVelY) {
            if ((velY -= 5120) < targetVelY) {
                velY = targetVelY;
            }
        } else if (velY < targetVelY && (velY += 5120) > targetVelY) {
            velY = targetVelY;
        }
    }

    public void update() {
        if (isRemoved()) {
            return;
        }
        // The player never pushes itself. Entities that are inactive, off screen or without
        // FLAG_CONTACT neither link nor push.
        boolean pushesPlayer = (this != GameView.player)
                && active && onScreen
                && (stateFlags & FLAG_CONTACT) != 0;

        if (pushesPlayer) {
            // when touching the player, push the player out along its own movement direction
            linkTo(posX, posY, GameView.player);
            if ((stateFlags & FLAG_ATTACHED) != 0) {
                if (linkedObject.linkDirX < 0) {
                    // linkDirX < 0 means the player was moving left when linked, so its left edge
                    // is placed on this entity's right edge, e.g. posX 100, boundRight 7, player
                    // boundLeft -8 → player.posX 115.
                    linkedObject.posX = posX + boundRight - linkedObject.boundLeft;
                } else if (linkedObject.linkDirX > 0) {
                    linkedObject.posX = posX + boundLeft - linkedObject.boundRight;
                }
                if (linkedObject.linkDirY < 0) {
                    linkedObject.posY = posY + boundBottom - linkedObject.boundTop;
                } else if (linkedObject.linkDirY > 0) {
                    linkedObject.posY = posY + boundTop - linkedObject.boundBottom;
                }
                // Keeps the player's sub-pixel position in step with the snapped posX/Y, since its
                // integration starts from pixelX/Y.
                linkedObject.pixelX = linkedObject.posX << 8;
                linkedObject.pixelY = linkedObject.posY << 8;
            }
        }

        // Scripts run before the active check, so if active is false afterwards the entity is
        // reset this frame and does not move.
        moveTracker.execute(this);
        savedState.execute(this);
        if (!active) {
            reset();
            return;
        }
        if ((stateFlags & FLAG_HOMING) != 0) {
            steerToTarget();
        }
        rampVelocity();

        // Integrate velocity: pixelX/Y are <<8 so sub-pixel precision survives.
        int newPixX = pixelX + velX;
        int newPixY = pixelY + velY;
        // The shift floors and the fraction carries to the next frame, so velX 100 and -100 both
        // move 100/256 px a frame on average.
        int changePosX = (newPixX >> 8) - posX;
        int changePosY = (newPixY >> 8) - posY;

        int accDeltaX = changePosX;
        int accDeltaY = changePosY;
        int step = 0;

        // When pressing against the linked player on an axis, that axis delta gets zeroed.
        if (pushesPlayer && (stateFlags & FLAG_CONTACT) != 0 && (stateFlags & FLAG_ATTACHED) != 0) {
            if (linkedObject.linkDirX < 0) {
                if (changePosX > 0) {
                    changePosX = 0;
                    accDeltaX = 0;
                }
            } else if (linkedObject.linkDirX > 0) {
                if (changePosX < 0) {
                    changePosX = 0;
                    accDeltaX = 0;
                }
            }
            if (linkedObject.linkDirY < 0) {
                if (changePosY > 0) {
                    changePosY = 0;
                    accDeltaY = 0;
                }
            } else if (linkedObject.linkDirY > 0) {
                if (changePosY < 0) {
                    changePosY = 0;
                    accDeltaY = 0;
                }
            }
            if (linkedObject.linkDirX == 0 && linkedObject.linkDirY == 0 && (changePosX != 0 || changePosY != 0)) {
                accDeltaX = accDeltaY = changePosY = changePosX = 0;
            }
        }

        // ---- tile collision ----
        if ((stateFlags & FLAG_PHYSICS) != 0) {
            // recompute blocked sides and stuck flag from scratch each frame
            blockedFlags = (byte) (blockedFlags & (~0x0F));
            stateFlags = (short) (stateFlags & (~FLAG_STUCK));

            // Vertical is resolved before horizontal. Both are measured from the position before
            // this frame's move, so the combined diagonal destination is never checked as a whole.
            if (velY > 0) {
                step = changePosY;
                accDeltaY = computeMoveDistance((byte) 4, step);
                if (accDeltaY == 0) {
                    // Set whenever the allowed distance is zero, which includes a zero request.
                    stateFlags |= FLAG_STUCK;
                    blockedFlags = (byte) (blockedFlags | 0x04); // blocked below
                }
            } else if (velY < 0) {
                step = -changePosY;
                accDeltaY = -computeMoveDistance((byte) 0, step);
                if (accDeltaY == 0) {
                    stateFlags |= FLAG_STUCK;
                    blockedFlags = (byte) (blockedFlags | 0x08); // blocked above
                }
            }
            if (velX > 0) {
                step = changePosX;
                accDeltaX = computeMoveDistance((byte) 2, step);
                if (accDeltaX == 0) {
                    stateFlags |= FLAG_STUCK;
                    blockedFlags = (byte) (blockedFlags | 0x01); // blocked right
                }
            } else if (velX < 0) {
                step = -changePosX;
                accDeltaX = -computeMoveDistance((byte) 6, step);
                if (accDeltaX == 0) {
                    stateFlags |= FLAG_STUCK;
                    blockedFlags = (byte) (blockedFlags | 0x02); // blocked left
                }
            }

            // slideDir holds whatever the last computeMoveDistance call set. X is resolved after
            // Y, so when the entity moves horizontally, the X call's slide request (or its
            // absence) replaces any request from the Y call.
            if (slideDir != -1) {
                // Slide along the touched edge at three quarters of the last step.
                int slideStep = (step << 8) * 3 >> 10;
                if (slideDir == 0) {
                    // slide up
                    accDeltaY = -computeMoveDistance((byte) 0,
                            slideDistance > slideStep ? slideStep : slideDistance);
                } else if (slideDir == 4) {
                    // slide down
                    accDeltaY = slideDistance > slideStep
                            ? computeMoveDistance((byte) 4, slideStep)
                            : computeMoveDistance((byte) 4, slideDistance);
                } else if (slideDir == 6) {
                    // slide left
                    accDeltaX = -computeMoveDistance((byte) 6,
                            slideDistance > slideStep ? slideStep : slideDistance);
                } else if (slideDir == 2) {
                    // slide right
                    accDeltaX = slideDistance > slideStep
                            ? computeMoveDistance((byte) 2, slideStep)
                            : computeMoveDistance((byte) 2, slideDistance);
                } else if (slideDir == 1) {
                    // slide up-right
                    int dist = computeMoveDistance((byte) 1, slideStep);
                    accDeltaX = dist;
                    accDeltaY = -dist;
                } else if (slideDir == 7) {
                    // slide up-left
                    int dist = computeMoveDistance((byte) 7, slideStep);
                    accDeltaY = -dist;
                    accDeltaX = -dist;
                } else if (slideDir == 3) {
                    // slide down-right
                    accDeltaY = accDeltaX = computeMoveDistance((byte) 3, slideStep);
                } else if (slideDir == 5) {
                    // slide down-left
                    int dist = computeMoveDistance((byte) 5, slideStep);
                    accDeltaY = dist;
                    accDeltaX = -dist;
                }
            }
        }

        posX += accDeltaX;
        posY += accDeltaY;
        // pixelX/Y are rebuilt from the whole pixels moved, keeping the sub-pixel fraction.
        pixelX = (posX << 8) | (newPixX & 0xFF);
        pixelY = (posY << 8) | (newPixY & 0xFF);
        // Terrain 10 or 11 under the entity origin switches the collision layer to 0 or 1. The
        // lookup uses the layer in force before the switch.
        if (getTerrainAt(tileLayer, posX, posY) == 10) {
            tileLayer = 0;
        } else if (getTerrainAt(tileLayer, posX, posY) == 11) {
            tileLayer = 1;
        }
        // Released once the entity is more than 10 tiles beyond the span of TileGrid.columns by
        // TileGrid.rows tiles starting at the camera.
        if (posX < GameView.getCameraX() - TileGrid.tileSize * 10
                || posX > GameView.getCameraX() + TileGrid.tileSize * (TileGrid.columns + 10)
                || posY < GameView.getCameraY() - TileGrid.tileSize * 10
                || posY > GameView.getCameraY() + TileGrid.tileSize * (TileGrid.rows + 10)) {
            GameView.releaseObject(this);
        }
    }

    /** Subclasses return true to skip updating and animation. */
    public boolean isRemoved() {
        return false;
    }

    /**
     * AABB overlap test of this entity's hitbox and another's. If they
     * intersect, bond them together (bidirectional link) and return true.
     */
    private boolean linkTo(int x, int y, GameEntity other) {
        // Strict comparisons: boxes that only share an edge do not link.
        int myLeft = x + boundLeft;
        int myRight = x + boundRight;
        int myTop = y + boundTop;
        int myBottom = y + boundBottom;
        int otherBottom = other.posY + other.boundBottom;
        int otherTop = other.posY + other.boundTop;
        int otherRight = other.posX + other.boundRight;
        if (myLeft < otherRight
                && myRight > other.posX + other.boundLeft
                && myTop < otherBottom
                && myBottom > otherTop) {
            linkedObject = other;
            other.linkedObject = this;
            stateFlags |= FLAG_ATTACHED;
            other.stateFlags |= FLAG_ATTACHED;
            // Velocities at link time decide the push-out and the movement blocking in update().
            linkDirX = velX;
            linkDirY = velY;
            other.linkDirX = other.velX;
            other.linkDirY = other.velY;
            return true;
        }
        linkDirX = 0;
        linkDirY = 0;
        linkedObject = null;
        stateFlags &= (~FLAG_ATTACHED);
        return false;
    }

    private static int getTerrainAt(int layer, int px, int py) {
        return GameView.getCollision(layer, px / TileGrid.tileSize, py / TileGrid.tileSize);
    }

    /**
     * Cheap distance check: true if other.posX/Y is inside a squared radius
     * (in tile units) of this entity's current position.
     */
    public final boolean isWithinRange(GameEntity other, int tileRadius) {
        return isWithinRadius(other.posX, other.posY, tileRadius);
    }

    public final boolean isWithinRadius(int px, int py, int tileRadius) {
        // The radius is in tiles and compared squared, e.g. tileSize 16, radius 3 → 2304.
        int range = (TileGrid.tileSize * TileGrid.tileSize) * (tileRadius * tileRadius);
        int dx = px - posX;
        int dy = py - posY;
        // |dx| and |dy| must stay below 32768 for the sum of squares to fit in an int.
        distSq = dx * dx + dy * dy;
        // Strictly inside: a point exactly on the circle is out.
        return distSq < range;
    }

    /**
     * Walk the line from our position to the target position one pixel
     * along the major axis at a time; the tile attribute is checked only
     * when a new cell is entered, and a value of 1 blocks the line.
     */
    public final boolean isInSight(GameEntity other) {
        return hasClearPath(other.posX, other.posY);
    }

    public final boolean hasClearPath(int px, int py) {
        // Uses static scratch fields shared by all entities, so calls must not overlap.
        deltaX = px - posX;
        deltaY = py - posY;
        // Zero deltas become 1 so the divisions below never divide by zero. The line is then
        // traced as a 1-pixel offset.
        if (deltaX == 0) {
            deltaX = 1;
        }
        if (deltaY == 0) {
            deltaY = 1;
        }

        boolean moved = false;
        rayX = pixelX;
        rayY = pixelY;
        // cellOffX/Y track the position inside the current cell in <<8 units, compared against
        // TileGrid.tileStride.
        cellOffX = posX % TileGrid.tileSize << 8;
        cellOffY = posY % TileGrid.tileSize << 8;
        cellX = posX / TileGrid.tileSize;
        cellY = posY / TileGrid.tileSize;

        // The major axis advances 256 (one pixel) per step and the minor axis gets the truncated
        // slope, e.g. dx 32, dy 8 → stepY 64 over 32 steps.
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            signX = deltaX < 0 ? (byte) -1 : (byte) 1;
            stepX = signX << 8; // one pixel per step along the major axis
            stepY = (deltaY << 8) / Math.abs(deltaX);
            // A minor step truncated to 0 counts as positive.
            signY = stepY < 0 ? (byte) -1 : (byte) 1;
            stepCount = Math.abs(deltaX);
        } else {
            signY = deltaY < 0 ? (byte) -1 : (byte) 1;
            stepY = signY << 8;
            stepX = (deltaX << 8) / Math.abs(deltaY);
            signX = stepX < 0 ? (byte) -1 : (byte) 1;
            stepCount = Math.abs(deltaY);
        }

        // The starting cell is never tested. A blocking cell is found only when the ray crosses
        // into it.
        for (int i = 0; i < stepCount; i++) {
            rayX += stepX;
            rayY += stepY;
            cellOffX += stepX;
            cellOffY += stepY;
            if (cellOffX > TileGrid.tileStride || cellOffX < 0) {
                cellX += signX;
                moved = true;
                cellOffX = cellOffX < 0 ? cellOffX + TileGrid.tileStride : cellOffX - TileGrid.tileStride;
            }
            if (cellOffY > TileGrid.tileStride || cellOffY < 0) {
                cellY += signY;
                moved = true;
                cellOffY = cellOffY < 0 ? cellOffY + TileGrid.tileStride : cellOffY - TileGrid.tileStride;
            }
            // only query terrain when we actually crossed into a new cell
            if (moved) {
                if (GameView.getCollision(tileLayer, cellX, cellY) == 1) {
                    return false;
                }
                moved = false;
            }
        }
        return true;
    }

    /**
     * True if the point lies within tileRadius tiles and on the side (or in
     * the quadrant, for diagonals) that the entity is facing.
     */
    public final boolean isInForwardCone(GameEntity other, int tileRadius) {
        return isInForwardArc(other.posX, other.posY, tileRadius);
    }

    public final boolean isInForwardArc(int px, int py, int tileRadius) {
        int cone = (TileGrid.tileSize * TileGrid.tileSize) * (tileRadius * tileRadius);
        int dx = px - posX;
        int dy = py - posY;
        distSq = dx * dx + dy * dy;
        // Inclusive here, unlike isWithinRadius, so a point exactly on the radius passes.
        if (distSq > cone) {
            return false;
        }
        // Cardinal facings accept the whole half-plane, including the perpendicular line through
        // the entity. Diagonal facings accept one quadrant, including its axes.
        switch (direction) {
            case 0: // N
                if (dy <= 0) return true;
                break;
            case 1: // NE
                if (dx >= 0 && dy <= 0) return true;
                break;
            case 2: // E
                if (dx >= 0) return true;
                break;
            case 3: // SE
                if (dx >= 0 && dy >= 0) return true;
                break;
            case 4: // S
                if (dy >= 0) return true;
                break;
            case 5: // SW
                if (dx <= 0 && dy >= 0) return true;
                break;
            case 6: // W
                if (dx <= 0) return true;
                break;
            case 7: // NW
                if (dx <= 0 && dy <= 0) return true;
                break;
        }
        return false;
    }

    public void onIdle()         { }
    public void onAfterUpdate()  { }
    /** Called when the entity is placed in the world. */
    public void onSpawn()        { }

    /**
     * Full reset so the entity can be reused.
     */
    public void reset() {
        // posX/posY, the animation frame state, mirrored and the saved homing target are left
        // untouched.
        active = false;
        useScreenBounds = false;
        onScreen = false;
        moveTracker.stop();
        savedState.stop();
        stateFlags          = 0;
        spawnColumn = spawnEntry = -1;
        aiState  = 0;
        enemyType  = 0;
        // Faces S, with maxStep 2 px per frame.
        direction    = 4;
        linkedObject = null;
        parent       = null;
        maxStep      = 2;
        wandering    = false;
        targetVelX   = targetVelY = 0;
        velX         = velY       = 0;
        maxHealth    = health     = 0;
        blockedFlags = 0;
        heightOffset = 0;
        slotIndex    = 0;
        tileLayer    = 0;
        spriteIndex  = 0;
        sprite       = null;
        actionId     = 0;
        resetBounds();
        // Static, so this clears the pickup point for every entity.
        targetPosX = targetPosY = -1;
        // Zeroed in place, so arrays already returned by getFrameBounds() see the change.
        defaultBounds[0] = 0;
        defaultBounds[1] = 0;
        defaultBounds[2] = 0;
        defaultBounds[3] = 0;
    }

    /**
     * Re-evaluate onScreen by offsetting our position+bounds by the
     * camera and comparing against the viewport rectangle.
     */
    public final void updateVisibility() {
        int screenTop;
        if (useScreenBounds) {
            onScreen = false;
            // Merged entities always count as on screen.
            if ((stateFlags & FLAG_DRAW_SPECIAL) != 0) {
                onScreen = true;
                return;
            }
            int yTop = heightOffset + (posY - GameView.getCameraY());
            int yBottom = yTop + boundBottom;
            // 16 is FLAG_NO_OCCLUSION's bit value, forwarded to the draw list.
            int flagBit = (stateFlags & FLAG_NO_OCCLUSION) != 0 ? 16 : 0;
            int slot = GameView.addToDrawQueue(slotIndex, (byte) -1, (short) yBottom, -1, (byte) (1 | flagBit));
            // onScreen here means a draw slot was obtained; -1 means none.
            if (slot != -1) {
                onScreen = true;
            }
            return;
        }
        int screenLeft = posX - GameView.getCameraX();
        screenTop = posY - GameView.getCameraY();
        short[] bounds = getFrameBounds();
        int left = bounds[0];
        short top = bounds[1];
        int right = bounds[2];
        short bottom = bounds[3];

        // Mirroring negates and swaps left and right, e.g. -8..5 → -5..8.
        if (mirrored) {
            left = -bounds[2];
            right = -bounds[0];
        }
        // Edges touching the rectangle count as visible.
        onScreen = screenLeft + right >= GameView.shakeX
                && screenLeft + left <= TileGrid.viewWidth
                && screenTop + bottom >= GameView.shakeY
                && screenTop + top <= TileGrid.viewHeight;
    }

    /** Draw pass for normal entities — skipped when FLAG_DRAW_SPECIAL is set. */
    public void draw(Graphics g) {
        // Exactly one of draw and drawSpecial renders each entity, chosen by FLAG_DRAW_SPECIAL.
        if ((stateFlags & FLAG_DRAW_SPECIAL) != 0) {
            return;
        }
        drawAt(g, GameView.getCameraX(), GameView.getCameraY());
    }

    private void drawAt(Graphics g, int camX, int camY) {
        if (sprite != null) {
            sprite.draw(g, frameId, posX - camX, posY - camY, mirrored, false);
        }
    }

    /** Draw pass for entities with FLAG_DRAW_SPECIAL set. */
    public void drawSpecial(Graphics g) {
        if ((stateFlags & FLAG_DRAW_SPECIAL) == 0) {
            return;
        }
        drawAt(g, GameView.getCameraX(), GameView.getCameraY());
    }

    /**
     * Directional closeness check. When facing north or south toward the
     * other entity, the vertical gap must be below the combined bounds plus
     * ySlack and the horizontal gap below xRange; when facing west or east,
     * the horizontal gap must be below the combined bounds plus xSlack and
     * the vertical gap below yRange.
     */
    public final boolean checkCollisionWith(GameEntity other, int xSlack, int yRange, int ySlack, int xRange) {
        int dy = posY - other.posY;
        int dx = posX - other.posX;

        // dy > 0 means this entity is below the other, so it must face N (0); dy < 0 needs S (4).
        // When dy is 0, only the horizontal test can match. Diagonal facings never match.
        if (dy > 0 && getDirection() == 0 || dy < 0 && getDirection() == 4) {
            int limit = xRange;
            int reach;
            if (dy < 0) {
                dy = -dy;
                // reach is the gap at which the boxes touch, e.g. boundBottom 3 and other.boundTop
                // -4 → 7. With ySlack 2, dy must be under 9.
                reach = boundBottom - other.boundTop;
            } else {
                reach = -boundTop + other.boundBottom;
            }
            if (dy < reach + ySlack) {
                if (dx < 0) {
                    dx = -dx;
                }
                // The vertical test limits the sideways gap with xRange, and the horizontal test
                // uses yRange.
                if (dx < limit) {
                    return true;
                }
            }
        } else if (dx > 0 && getDirection() == 6 || dx < 0 && getDirection() == 2) {
            int limit = yRange;
            int reach;
            if (dx < 0) {
                dx = -dx;
                reach = boundRight - other.boundLeft;
            } else {
                reach = -boundLeft + other.boundRight;
            }
            if (dx < reach + xSlack) {
                if (dy < 0) {
                    dy = -dy;
                }
                if (dy < limit) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Subclasses that support a "special" action. */
    public void onSpecial(byte mode) { }

    /** Re-evaluate FLAG_COLLECTIBLE by comparing against the shared targetPosX/Y. */
    public final boolean checkPickup() {
        // Cleared first so the flag reflects only this call.
        stateFlags = (short) (stateFlags & (~FLAG_COLLECTIBLE));
        // targetPosY is not checked.
        if (targetPosX == -1) {
            return false;
        }
        int dx = targetPosX - posX;
        int dy = targetPosY - posY;
        // Strictly inside the range.
        if (dx * dx + dy * dy < PICKUP_RANGE_SQ) {
            stateFlags |= FLAG_COLLECTIBLE;
            return true;
        }
        return false;
    }

    // ---- animation ----

    /**
     * Switch to a new animation action. Re-loads the first frame's bounds and
     * velocity so anything driven by the animation (hit boxes, velocity deltas)
     * stays in sync. No-op if the action is already the current one and force
     * is false.
     */
    public final void setAction(int newAction, boolean force) {
        // Without a sprite the request is ignored and actionId stays unchanged.
        if (sprite == null || (newAction == actionId && !force)) {
            return;
        }
        animFinished = false;
        actionId     = newAction;
        frameStep    = 0;
        frameTimer   = 0;
        loadFrame();
        // Overwrites velX/velY with the action's velocity entry.
        updateFrameVelocity();
    }

    /**
     * Advance the frame timer; once it reaches the frame's tick count, move
     * to the next step. On wrap back to step 0 animFinished is set.
     * Returns the current frameId.
     */
    public final int advanceAnimation() {
        if (isRemoved()) {
            return frameId;
        }
        // A negative frameTimer is never advanced, which holds the current frame while frameTicks
        // is above it.
        if (frameTimer >= 0) {
            frameTimer++;
        }
        if (frameTimer < frameTicks) {
            return frameId;
        }
        frameStep++;
        // The step count per action and facing comes from sprite.actionStepCounts, so a sprite is required.
        if (frameStep >= sprite.actionStepCounts[actionId + getAnimDirectionIndex(direction)]) {
            // Only setAction clears animFinished, so it stays true through later loops.
            frameStep    = 0;
            animFinished = true; // wrapped back to frame 0
        }
        frameTimer = 0;
        loadFrame();
        return frameId;
    }

    /** Jump straight to the last frame of the current action/direction combo. */
    public final void setLastFrame() {
        // The action must have at least one step.
        frameStep  = sprite.actionStepCounts[actionId + getAnimDirectionIndex(direction)] - 1;
        frameTimer = 0;
        loadFrame();
    }

    /**
     * Decode {@code sprite.actionSteps[actionId+dir][frameStep<<1 ..]} into
     * (frameId, frameTicks) and then resolve the resulting frame's bounds.
     */
    private void loadFrame() {
        byte[] frameData = sprite.actionSteps[actionId + getAnimDirectionIndex(direction)];
        if (frameData.length == 0) {
            System.out.println("m_actionData[m_actionIDNow + getAnimDirectionAdjust(m_nDirection)] is 0 ,check the Animation File,one Action is null");
        }
        // Two bytes per step: the frame id, then the tick count. The id is widened to 0..255, e.g.
        // byte -56 → 200.
        frameId = frameData[frameStep << 1];
        if (frameId < 0) {
            frameId += 256;
        }
        frameTicks = frameData[(frameStep << 1) + 1];
        updateFrameBounds();
    }

    public final short[] getFrameBounds() {
        if (sprite == null) {
            return defaultBounds;
        }
        return sprite.getBounds(frameId);
    }

    /** Copy the sprite frame's two boxes into the local hit-box cache. */
    private void updateFrameBounds() {
        // After loadFrame frameId is never negative. A sprite without frameBoxes leaves the
        // cached boxes as they were.
        if (frameId < 0 || sprite.frameBoxes == null) {
            return;
        }
        // Entries 0-3 are the first box and 4-7 the second, each ordered left, top, right, bottom.
        int base = frameId << 3; // 8 entries per frame
        // Vertical bounds are not affected by mirroring:
        frameBounds[1]     = sprite.frameBoxes[base + 1];
        frameBounds[3]     = sprite.frameBoxes[base + 3];
        nextFrameBounds[1] = sprite.frameBoxes[base + 1 + 4];
        nextFrameBounds[3] = sprite.frameBoxes[base + 3 + 4];

        // Results pass through a byte cast, so they wrap into -128..127.
        if (mirrored) {
            // Mirrored: swap L/R and negate both.
            frameBounds[0]     = (byte) -sprite.frameBoxes[base + 2];
            frameBounds[2]     = (byte) -sprite.frameBoxes[base + 0];
            nextFrameBounds[0] = (byte) -sprite.frameBoxes[base + 2 + 4];
            nextFrameBounds[2] = (byte) -sprite.frameBoxes[base + 0 + 4];
        } else {
            frameBounds[0]     = sprite.frameBoxes[base + 0];
            frameBounds[2]     = sprite.frameBoxes[base + 2];
            nextFrameBounds[0] = sprite.frameBoxes[base + 0 + 4];
            nextFrameBounds[2] = sprite.frameBoxes[base + 2 + 4];
        }
    }

    /** Set velX/velY from the current action's velocity entry (velX negated when mirrored). */
    private void updateFrameVelocity() {
        // actionFlags picks a row of four shorts in actionShorts; the first two are velX and velY.
        byte row = sprite.actionFlags[actionId + getAnimDirectionIndex(direction)];
        velY = 0;
        velX = sprite.actionShorts[row << 2];
        // Only X flips with mirroring.
        if (mirrored) {
            velX = -velX;
        }
        velY = sprite.actionShorts[(row << 2) + 1];
    }
}
