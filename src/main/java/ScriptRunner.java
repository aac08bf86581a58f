/**
 * Interprets per-entity bytecode scripts held in one shared static buffer. clearBuffers must run
 * before loadScript, which appends length-prefixed pages and records where each page starts. Each
 * instance keeps only a cursor: a page number relative to offset, a resume position and call/loop
 * state. execute copies that cursor into static registers shared by every instance and runs
 * opcodes against a GameEntity until one yields, then writes the cursor back. Because the
 * registers are static, they hold meaningful values only during a single execute call.
 */
public final class ScriptRunner {
	public static byte STATE_STOPPED = 0;
	public static byte STATE_RUNNING = 2;
	private static byte[] scriptData;
	private static short[] scriptOffsets;
	private static short entryCount;
	private static short dataPos;
	private static boolean looping;
	private static short pageIndex;
	private static short pc;
	private static short blockStart;
	private static short opcode;
	private static short tempValue;
	public byte offset;
	public byte pageNumber;
	public byte resumePos;
	public byte loopCounter;
	public byte returnPage;
	public byte returnPos;
	public byte savedCounter;
	public boolean active = false;
	public boolean finished = false;
	private static short byteHigh;
	private static short byteLow;


	/**
	 * Frees the old arrays and allocates a 4096-byte data buffer and 255 page offsets; zeroing
	 * dataPos and entryCount makes the next loadScript start at page 0.
	 */
	public static void clearBuffers() {
		scriptData = null;
		scriptOffsets = null;
		System.gc();
		scriptData = new byte[4096];
		scriptOffsets = new short[255];
		dataPos = 0;
		entryCount = 0;
	}

	public static void reset() {
		clearBuffers();
	}

	/**
	 * source[0] is the page count, and each page is one length byte followed by that many bytes;
	 * pages are appended after any already loaded. The result is the index of the first page this
	 * call added: after a 3-page load, loading {2, 3, a, b, c, 1, d} adds pages 3 and 4 and
	 * returns 5 - 2 = 3.
	 */
	public static byte loadScript(byte[] source) {
		int len = 0;
		short pos = 1;
		byte count;
		for (int i = 0; i < (count = source[0]); i++) {
			// Masking makes lengths 128 to 255 positive instead of negative.
			len = source[pos++] & 255;
			scriptOffsets[entryCount] = dataPos;
			for (int k = 0; k < len; k++) {
				scriptData[dataPos++] = source[pos++];
			}
			entryCount++;
		}
		System.gc();
		return (byte) (entryCount - count);
	}

	public ScriptRunner(int slot) {
	}

	/**
	 * Zeroing offset and resumePos makes execution begin at byte 0 of the given page.
	 */
	public final void start(byte id) {
		this.pageNumber = id;
		this.offset = 0;
		this.active = true;
		this.finished = false;
		this.resumePos = 0;
	}

	/**
	 * Each case reads its operands at blockStart + pc and advances pc past them. Wait opcodes step
	 * pc back onto themselves and stop the loop, so the same test is retried on the next call.
	 */
	public final void execute(GameEntity caller) {
		if (this.active && !this.finished) {
			looping = true;
			// The mask turns a negative byte page number into an unsigned index, so -1 becomes
			// 255.
			pageIndex = (short) ((this.pageNumber + this.offset) & 255);
			pc = (short) (this.resumePos & 255);
			blockStart = scriptOffsets[pageIndex];
			do {
				opcode = (short) (scriptData[blockStart + pc++] & 255);
				boolean continueLoop = true;
				switch (opcode) {
					case 0:
						int action = scriptData[blockStart + pc] & 255;
						pc++;
						if (action == 255) {
							caller.useScreenBounds = false;
							break;
						} else {
							// An action index is tripled when the sprite has directional actions. Operand 255
							// only turns off screen bounds.
							caller.setAction(action * (caller.hasDirectionalActions() ? 3 : 1), true);
							break;
						}
					case 1:
						System.out.println("SCRIPT_WAIT_ACTION_OVER_THEN_GOON");
						// Until the animation ends, pc is stepped back onto this opcode, so each
						// call rechecks it.
						if (!caller.animFinished) {
							pc--;
							continueLoop = false;
							break;
						}
						break;
					case 2:
						caller.spriteIndex = scriptData[blockStart + pc];
						pc++;
						// An index of -1 is stored but leaves the current sprite in place.
						if (caller.spriteIndex != -1) {
							caller.sprite = GameView.animations[caller.spriteIndex];
							break;
						}
						break;
					case 3:
						caller.aiState = scriptData[blockStart + pc];
						pc++;
						break;
					case 4:
						caller.turnBy((byte) -1);
						break;
					case 5:
						caller.turnBy((byte) 1);
						break;
					case 6:
						caller.moveTowardsEntity(GameView.player);
						break;
					case 7:
						caller.setDirection(scriptData[blockStart + pc]);
						pc++;
						break;
					case 8:
						// Relative jump: the signed operand is added to pc while pc still points
						// at the operand byte. With pc at 5 and an operand of -5, execution goes
						// to byte 0 of the page.
						pc = (short) (pc + scriptData[blockStart + pc]);
						break;
					case 9:
						loopCounter = scriptData[blockStart + pc++];
						break;
					case 10:
						loopCounter = (byte) (tempValue & 255);
						break;
					case 11:
						// With a zero counter the offset byte is skipped and execution falls
						// through; otherwise the counter drops and the jump is taken. A counter of
						// 3 jumps back three times and falls through on the fourth visit.
						if (loopCounter == 0) {
							pc++;
						} else {
							loopCounter--;
							pc = (short) (pc + scriptData[blockStart + pc]);
						}
						break;
					case 12:
						// Bit 32 is the condition flag: 12 clears it, 13 sets it, 14 and 15 wait
						// on it, 16 and 17 branch on it, and 30, 54 and 55 compute it.
						caller.stateFlags &= -33;
						break;
					case 13:
						caller.stateFlags |= 32;
						break;
					case 14:
						if ((caller.stateFlags & 32) != 0) {
							pc--;
							continueLoop = false;
							break;
						}
						break;
					case 15:
						if ((caller.stateFlags & 32) == 0) {
							pc--;
							continueLoop = false;
							break;
						}
						break;
					case 16:
						if ((caller.stateFlags & 32) == 0) {
							pc++;
							break;
						}
						pc = (short) (pc + scriptData[blockStart + pc]);
						break;
					case 17:
						if ((caller.stateFlags & 32) != 0) {
							pc++;
							break;
						}
						pc = (short) (pc + scriptData[blockStart + pc]);
						break;
					case 18:
						// Page operands are relative to offset, the same way start's page number
						// is.
						pageIndex = (short) ((scriptData[blockStart + pc] + this.offset) & 255);
						pc = 0;
						blockStart = scriptOffsets[pageIndex];
						break;
					case 19:
						pageIndex = (short) ((scriptData[blockStart + pc] + this.offset) & 255);
						pc = (short) (scriptData[blockStart + pc + 1] & 255);
						blockStart = scriptOffsets[pageIndex];
						break;
					case 20:
						// Only one return point is kept, so a second call before the matching
						// return overwrites the saved page, position and loop counter.
						this.returnPage = (byte) (pageIndex - this.offset);
						pageIndex = (short) ((scriptData[blockStart + pc++] + this.offset) & 255);
						// pc is already past the page operand, so the return resumes at the byte
						// after the call.
						this.returnPos = (byte) (pc & 255);
						pc = 0;
						this.savedCounter = this.loopCounter;
						blockStart = scriptOffsets[pageIndex];
						break;
					case 21:
						pageIndex = (short) ((this.returnPage + this.offset) & 255);
						pc = (short) (this.returnPos & 255);
						this.loopCounter = this.savedCounter;
						blockStart = scriptOffsets[pageIndex];
						break;
					case 22:
						// Yield: pc is already past this opcode, so the next execute continues
						// with the following one.
						continueLoop = false;
						break;
					case 23:
						tempValue = readShort();
						break;
					case 24:
						// Java evaluates arguments left to right, so the first short in the stream
						// becomes randomRange's first argument.
						tempValue = (short) (RandomUtil.randomRange(readShort(), readShort()) & 65535);
						break;
					case 25:
						short left = scriptData[blockStart + pc];
						pc++;
						short top = scriptData[blockStart + pc];
						pc++;
						short right = scriptData[blockStart + pc];
						pc++;
						short bottom = scriptData[blockStart + pc];
						pc++;
						caller.setBounds(left, top, right, bottom);
						// All-zero bounds clear FLAG_CONTACT; any non-zero value sets it.
						if (left == 0 && top == 0 && right == 0 && bottom == 0) {
							caller.stateFlags &= ~GameEntity.FLAG_CONTACT;
							break;
						} else {
							caller.stateFlags |= GameEntity.FLAG_CONTACT;
							break;
						}
					case 26:
						caller.resetBounds();
						caller.stateFlags |= GameEntity.FLAG_CONTACT;
						break;
					case 27:
						// Only an operand of exactly 1 enables screen bounds; any other value
						// disables them.
						caller.useScreenBounds = scriptData[blockStart + pc++] == 1;
						break;
					case 28:
						byte mapNo = scriptData[blockStart + pc++];
						byte subMapNo = scriptData[blockStart + pc++];
						byte tileX = scriptData[blockStart + pc++];
						byte tileY = scriptData[blockStart + pc++];
						byte direction = scriptData[blockStart + pc++];
						byte facing = scriptData[blockStart + pc++];
						System.out.println("change map");
						GameView.loadScene(mapNo, subMapNo, tileX, tileY, direction, facing, false);
						break;
					case 29:
						// Returns without saving the cursor, so pageNumber and resumePos keep the
						// values they had when this call began.
						caller.stateFlags |= 64;
						caller.stateFlags &= -3;
						GameView.releaseObject(caller);
						return;
					case 30:
						if (RandomUtil.randomRange(0, 255) <= (scriptData[blockStart + pc++] & 255)) {
							caller.stateFlags |= 32;
							break;
						} else {
							caller.stateFlags &= -33;
							break;
						}
					case 32:
						// Opcodes 32 to 36 all pass their first operand to onSpecial; 33 to 36
						// then skip 1 to 4 further bytes unread. If the handler deactivates this
						// runner, execution returns without saving the cursor.
						caller.onSpecial(scriptData[blockStart + pc++]);
						if (!this.active) {
							return;
						}
						break;
					case 33: {
						byte code = scriptData[blockStart + pc++];
						pc++;
						caller.onSpecial(code);
						if (!this.active) {
							return;
						}
						break;
					}
					case 34: {
						byte code = scriptData[blockStart + pc++];
						pc++;
						pc++;
						caller.onSpecial(code);
						if (!this.active) {
							return;
						}
						break;
					}
					case 35: {
						byte code = scriptData[blockStart + pc++];
						pc++;
						pc++;
						pc++;
						caller.onSpecial(code);
						if (!this.active) {
							return;
						}
						break;
					}
					case 36: {
						byte code = scriptData[blockStart + pc++];
						pc++;
						pc++;
						pc++;
						pc++;
						caller.onSpecial(code);
						if (!this.active) {
							return;
						}
						break;
					}
					case 37:
						caller.stateFlags &= ~GameEntity.FLAG_ATTACHED;
						break;
					case 38:
						caller.enemyType = scriptData[blockStart + pc];
						pc++;
						break;
					case 39:
						if ((caller.stateFlags & GameEntity.FLAG_ATTACHED) == 0) {
							continueLoop = false;
							pc--;
							break;
						}
						break;
					case 40:
						if ((caller.stateFlags & GameEntity.FLAG_ATTACHED) != 0) {
							continueLoop = false;
							pc--;
							break;
						}
						break;
					case 41:
						// Tile coordinates become pixels, centred in the tile when tiles are at
						// least 16 wide. tileSize 16 with operand 3 gives 48 + 8 = 56, while
						// tileSize 8 gives 24.
						caller.targetX = (TileGrid.tileSize * scriptData[blockStart + pc])
								+ (TileGrid.tileSize < 16 ? 0 : TileGrid.halfTile);
						pc++;
						caller.targetY = (TileGrid.tileSize * scriptData[blockStart + pc])
								+ (TileGrid.tileSize < 16 ? 0 : TileGrid.halfTile);
						pc++;
						caller.stateFlags &= ~GameEntity.FLAG_ARRIVED;
						caller.stateFlags |= GameEntity.FLAG_HOMING;
						break;
					case 42:
						if ((caller.stateFlags & GameEntity.FLAG_ARRIVED) == 0) {
							continueLoop = false;
							pc--;
							break;
						}
						break;
					case 43:
						caller.saveTarget();
						break;
					case 44:
						caller.restoreTarget();
						break;
					case 45:
						// 45 and 46 set and clear state bits from a 16-bit big-endian operand.
						caller.stateFlags |= readShort();
						break;
					case 46:
						caller.stateFlags &= ~readShort();
						break;
					case 47:
						GameView.startSceneScript(scriptData[blockStart + pc++], scriptData[blockStart + pc++] == 1);
						break;
					case 48:
						// Waits until the scene is idle, key mask 0x100000 is pressed and the
						// player collides with the caller. Only then does the caller move toward
						// the player.
						if (!GameView.isSceneIdle() || !BaseCanvas.isKeyPressed(0x100000) || !GameView.player.checkCollisionWith(caller,
								5, 6, 6, 6)) {
							continueLoop = false;
							pc--;
							break;
						} else {
							caller.moveTowardsEntity(GameView.player);
							break;
						}
					case 49:
						System.out.println("SCRIPT_PLAYER_CONTINUE_MOVE");
						GameView.player.onIdle();
						break;
					case 50:
						// Covers the bounding box in whole tiles, rounding width and height up.
						// With tileSize 8, a box 20 wide spans 2 tiles plus a remainder of 4, so 3
						// tiles are filled. Case 51 repeats this with the value -1.
						int tx = (caller.posX + caller.boundLeft) / TileGrid.tileSize;
						int ty = (caller.posY + caller.boundTop) / TileGrid.tileSize;
						int tw = (caller.boundRight - caller.boundLeft) / TileGrid.tileSize;
						int th = (caller.boundBottom - caller.boundTop) / TileGrid.tileSize;
						int wm = (caller.boundRight - caller.boundLeft) % TileGrid.tileSize;
						int hm = (caller.boundBottom - caller.boundTop) % TileGrid.tileSize;
						if (wm != 0) {
							tw++;
						}
						if (hm != 0) {
							th++;
						}
						GameView.fillCollision(caller.tileLayer, tx, ty, tw, th, (byte) 1);
						break;
					case 51:
						int tx2 = (caller.posX + caller.boundLeft) / TileGrid.tileSize;
						int ty2 = (caller.posY + caller.boundTop) / TileGrid.tileSize;
						int tw2 = (caller.boundRight - caller.boundLeft) / TileGrid.tileSize;
						int th2 = (caller.boundBottom - caller.boundTop) / TileGrid.tileSize;
						int wm2 = (caller.boundRight - caller.boundLeft) % TileGrid.tileSize;
						int hm2 = (caller.boundBottom - caller.boundTop) % TileGrid.tileSize;
						if (wm2 != 0) {
							tw2++;
						}
						if (hm2 != 0) {
							th2++;
						}
						GameView.fillCollision(caller.tileLayer, tx2, ty2, tw2, th2, (byte) -1);
						break;
					case 52:
						// four parameter bytes are skipped unread
						pc += 4;
						caller.wandering = true;
						caller.pickRandomTarget();
						break;
					case 53:
						caller.maxStep = scriptData[blockStart + pc];
						pc++;
						break;
					case 54:
						if (caller.isInForwardCone(GameView.player, GameEntity.SIGHT_RANGE)) {
							caller.stateFlags |= 32;
							break;
						} else {
							caller.stateFlags &= -33;
							break;
						}
					case 55:
						if (caller.isInSight(GameView.player)) {
							caller.stateFlags |= 32;
							break;
						} else {
							caller.stateFlags &= -33;
							break;
						}
					case 56:
						caller.stateFlags |= GameEntity.FLAG_HOMING;
						// The target is only moved to the player's position when the Manhattan
						// distance is at least two tiles; with tileSize 8, a distance below 16
						// keeps the previous target.
						if ((Math.abs(GameView.player.posX - caller.posX)
								+ Math.abs(GameView.player.posY - caller.posY)) < (TileGrid.tileSize << 1)) {
							break;
						} else {
							caller.targetX = GameView.player.posX;
							caller.targetY = GameView.player.posY;
							break;
						}
					case 57:
						if (GameView.sceneMode != 0) {
							continueLoop = false;
							pc--;
							break;
						}
						break;
					case 58:
						byte amplitude = scriptData[blockStart + pc];
						pc++;
						GameView.startShake(amplitude, true);
						break;
					case 59:
						caller.heightOffset = scriptData[blockStart + pc];
						pc++;
						System.out.println("setZoffset = " + caller.heightOffset);
						break;
					default:
						// An unknown opcode steps pc back onto itself and stops, so every later
						// call stops at the same byte.
						System.out.println("Script: it's all gone wrong! " + scriptData[blockStart + pc] + " " + opcode + " "
								+ pc + " " + (pageIndex - this.offset));
						pc--;
						continueLoop = false;
						break;
				}
				looping = continueLoop;
			} while (looping);
			// The page is stored relative to offset. pc is truncated to a byte, so only resume
			// positions below 256 survive: pc 300 would be stored as 44.
			this.pageNumber = (byte) (pageIndex - this.offset);
			this.resumePos = (byte) (pc & 255);
		}
	}

	/**
	 * Reads big-endian from the current position and advances pc by 2; the bytes 0x01 and 0x02
	 * give 258.
	 */
	private static short readShort() {
		byteHigh = scriptData[blockStart + pc++];
		byteLow = scriptData[blockStart + pc++];
		return (short) (((byteHigh & 255) << 8) | (byteLow & 255));
	}

	/**
	 * Only active is cleared here and finished is left unchanged, so a later start is needed to
	 * run again.
	 */
	public final void stop() {
		this.active = false;
		this.pageNumber = 0;
		this.resumePos = 0;
	}

}
