/*
 * Runs the whole game on one full-screen canvas. updateLogic and render dispatch on currentState,
 * and a new nextState is applied on the next logic tick: exitState runs on the old value, then
 * enterState on the new one. During play (state 8), menuScreen picks either the world update with
 * its HUD or an in-game menu screen driven by subState, counterB and counterC. Those screens share
 * one dialog machine: the set* builders fill the text, updateMenuState advances dialogPhase and
 * sets choiceResult, and drawDialog paints it. Progress lives in static fields that saveGame and
 * loadGame persist. A non-idle currentScreen hands input and drawing to the purchase flow.
 */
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Also serves as the CommandListener for the name TextBox that showInput opens. It is also the
 * PlayerListener of every sound player that loadSound creates, which lets playerUpdate restart
 * looping music at end of media.
 */
public final class GameScreen extends BaseCanvas implements CommandListener, PlayerListener {
	// 游戏总状态
	public static boolean cheatUnlocked = false;
	/**
	 * Starts at -1 while nextState starts at 0, so the first updateLogic sees a difference and
	 * runs enterState for the splash. exitState on -1 falls through to its default and does
	 * nothing.
	 */
	public static byte currentState = -1;
	/**
	 * Written only through setNextState. The switch takes effect at the top of the next
	 * updateLogic, not at the call, so code after setNextState in the same tick still runs in the
	 * old state.
	 */
	public static byte nextState = 0;

	/**
	 * Zeroed by enterState and raised once per logic tick after any pending switch, so the first
	 * dispatched tick of a new state sees 1.
	 */
	public static int frameCounter = 0;
	/**
	 * Starts true, so render draws nothing until the first state switch in updateLogic has
	 * finished and cleared it.
	 */
	public static boolean changingState = true;

	/**
	 * Slots are fixed by the load calls: 0 is the splash image, 1 the hand cursor, 14 the soft-key
	 * icons, and 2 to 13 and 15 the in-game strips loaded at stage 30 of advanceStage. The drawing
	 * helpers address them only by index, so a slot must not be reused for another image.
	 */
	public static Image[] menuImages = new Image[16];
	/**
	 * Only slot 0, the title background, is ever filled. Entering state 1 and leaving the title
	 * menu null every slot.
	 */
	public static Image[] sceneImages = new Image[10];

	/**
	 * Set on entering state 9 and cleared on leaving it. drawGameOverScreen skips the image while
	 * it is null.
	 */
	public static Image gameOverImage = null;

	/**
	 * Shared by three users. enterSplash sets it as a countdown. clearSceneImages and resetStage
	 * set it to 8 for the upward-counting stage machines of states 1 and 7, where its value also
	 * sizes the progress bar out of 50.
	 */
	public static int loadTimer = 0;

	/**
	 * Cleared when the first splash image fails to load. The splash then starts from the alternate
	 * image, with a countdown one fifth as long.
	 */
	public static boolean useCmccLogo = true;

	/**
	 * Set in the constructor before init runs. loadSound registers it as the listener of every
	 * player it creates, so sounds must be loaded after construction.
	 */
	public static GameScreen instance = null;

	/**
	 * Splash phase: 0 shows the timed images, and 1 shows the sound prompt and waits for a key.
	 */
	public static byte loadStep = 0;

	// 菜单绘制相关数据
	public static byte titlePage = 0;
	/**
	 * Index 0 to 5 into the title entries, whose labels are uiTexts[67] to uiTexts[72].
	 */
	public static byte titleSelection = 0;
	/**
	 * 0 while no name TextBox is pending, and 1 after showInput was opened from the new-game
	 * question until commandAction answers.
	 */
	public static byte nameInputStep = 0;
	/**
	 * Read at stage 10 of advanceStage to choose between resuming a loaded save and setting up a
	 * fresh game.
	 */
	public static boolean continueFromSave = false;

	// 作弊检测相关数据
	public static final int[] KEY_SEQUENCE = { 1, 1, 2, 2, 4, 8, 4, 8, 16384, 32768 };

	/**
	 * Counts the KEY_SEQUENCE entries matched so far on title page 0. A press of any other key
	 * resets it, and so does a full match, so it stays below the array length whenever it is used
	 * as an index.
	 */
	public static int cheatProgress = 0;
	/**
	 * Player action ids passed to setAction, all multiples of 3 from 0 to 39. updateTurn branches
	 * on actionId against these values, and performAttack uses them to choose hit effects and
	 * damage.
	 */
	private static final byte ACTION_IDLE = 0;
	private static final byte ACTION_STAND = 3;
	private static final byte ACTION_WALK = 6;
	private static final byte ACTION_BATTLE_STAND = 9;
	private static final byte ACTION_BATTLE_WALK = 12;
	private static final byte ACTION_COMBO_1 = 15;
	private static final byte ACTION_COMBO_2 = 18;
	private static final byte ACTION_COMBO_3 = 21;
	private static final byte ACTION_FIRE_SLASH = 24;
	private static final byte ACTION_DASH = 27;
	private static final byte ACTION_DEATH = 33;
	private static final byte ACTION_CAST_MAGIC = 36;
	/**
	 * Set by attackPlayer when a hit lands. updateTurn pushes the player back during its first
	 * ticks and returns to BATTLE_STAND when the animation finishes.
	 */
	private static final byte ACTION_KNOCKBACK = 30;
	private static final byte ACTION_CAST_BUFF = 39;

	// current experience points
	public static int experience = 0;
	// unspent skill points
	public static short skillPoints = 0;
	// unspent stat points
	public static short statPoints = 0;
	/**
	 * Raised by loot, sales and rewards, and lowered by purchases, which clamp it at 0.
	 */
	public static int gold = 0;

	/**
	 * currentMp is clamped to maxMp wherever it is raised. maxMp is always recomputed from
	 * calcMaxSp and is not stored in the save.
	 */
	public static short currentMp = 0;
	public static short maxMp = 0;
	/**
	 * The base* stats are the values before equipment. getStatTotal adds the equipped items, and
	 * getEffectiveStat adds skill and buff bonuses on top. baseCritical has no entry in the
	 * stat-point menu, which raises only the other three.
	 */
	public static short baseAttack = 0;
	public static short baseDefense = 0;
	public static short baseAgility = 0;
	public static short baseCritical = 0;
	// 等级
	public static short level = 1;

	/**
	 * Four equipment slots indexed by equipmentStats value 5. -1 marks an empty slot.
	 */
	// equipped item per slot, -1 when the slot is empty
	public static byte[] equipped = new byte[4];

	/**
	 * Multiplies every experience gain in gainExp. It is stored with the options rather than the
	 * save, and purchase offer 1 sets it to 3.
	 */
	public static byte expMultiplier = 1;

	/**
	 * Usable items with counts, addressed by position. get returns 127 for a position that useItem
	 * treats as empty, indexOf gives an item id's position or -1, and getCount gives the count at
	 * a position.
	 */
	public static ByteStore inventory = new ByteStore(10);
	/**
	 * Holds Byte equipment ids. The shop stops buying at 20 entries.
	 */
	// unequipped equipment ids (Byte)
	public static Vector bag = new Vector();

	/**
	 * Skill id assigned to each of the four HUD slots, or -1 for an empty slot. assignSkillHotkey
	 * keeps any skill id in at most one slot.
	 */
	public static int[] skillHotkeys = new int[4];
	/**
	 * Per-slot cooldown. -1 means ready, and 0 or more counts frames since the skill was cast or
	 * assigned. drawSlotButton returns it to -1 once the count passes the skill's cooldown length
	 * in skillParams.
	 */
	public static int[] skillCooldowns = new int[4];

	/**
	 * Skill id of the spell being cast, 16 to 20. It is set by useSkillSlot and read later by the
	 * CAST_MAGIC branch of updateTurn and by performAttack to pick the damage formula.
	 */
	public static int selectedSkill = -1;

	/**
	 * Item id bound to each of the two item hotkeys, or -1 when empty. itemHotkeyIndex holds the
	 * matching inventory position and is only valid right after refreshItemHotkeys.
	 */
	public static int[] itemHotkeys = new int[2];
	public static int[] itemHotkeyIndex = new int[2];

	// 战斗系统
	/**
	 * 0 runs the world update. Any other value selects the menu screen whose input runStateMachine
	 * handles.
	 */
	// open menu screen, 0 when the scene is shown
	public static byte menuScreen = 0;

	/**
	 * Tick counter of the open menu screen, raised at the top of every menu tick. Screen 1 grows
	 * its box from it, and options sub-step 4 waits on it before saving.
	 */
	public static int cellScale = 0;
	/**
	 * Cursor of the main menu (menuScreen 2), kept in 0 to 5. resetCounters leaves it alone, so
	 * going back to the main menu keeps the last row.
	 */
	public static byte mainMenuRow = 0;
	/**
	 * counterB is the cursor row and counterC the scroll offset. In the skill grid they are the
	 * row (0 to 3) and the column (0 to 8).
	 */
	// selected row
	public static byte counterB = 0;
	// scroll offset of a list
	public static byte counterC = 0;
	/**
	 * Sub-step of the open menu screen. 0 is usually the list with a free cursor; other values
	 * wait on a dialog or a sub-view.
	 */
	public static byte subState = 0;
	/**
	 * Visible rows of the item and equipment lists. computeLayout sets them from the screen and
	 * font sizes when play starts.
	 */
	public static byte itemListRows = 1;
	public static byte equipListRows = 1;
	/**
	 * Pixel offsets of the skill grid. Each drawn frame moves them halfway toward the position
	 * that centres the selected cell.
	 */
	public static int skillTreeScrollX = 0;
	public static int skillTreeScrollY = 0;
	/**
	 * 0 or 1: which of the two buttons in the skill detail view the cursor is on.
	 */
	public static byte skillDetailButton = 0;

	/**
	 * Set by a level up or the full-restore reward. drawScreen paints one white frame and clears
	 * it.
	 */
	public static boolean levelUpFlash = false;

	/**
	 * Last facing given to the moving player. updateTurn calls setDirection while walking only
	 * when the held direction differs, and resetActorAnimation clears it below map 7 so the next
	 * walk always turns.
	 */
	public byte lastDirection = -1;

	/**
	 * Frames since setMessage, or -1 while no pop-up message is shown. drawMessage advances it, so
	 * it counts drawn frames.
	 */
	public static int messageTimer = -1;

	/**
	 * 0 to 6, picks the text that drawMessage builds: 0 a gold amount, 1 an item name, 2 an
	 * equipment name, and 3 to 6 fixed texts.
	 */
	public static byte messageType = 0;
	public static int messageValue = 0;
	/**
	 * HUD slide state: 0 hidden, 1 shown, 2 sliding in, 3 sliding out. drawHudBanner turns 2 into
	 * 1 and 3 into 0 after eight drawn frames.
	 */
	public static byte bannerState = 0;

	/**
	 * bannerStep counts frames of a slide and is -1 when none runs. dialogType picks the layout: 0
	 * message, 1 message with yes and no, 2 item-use confirmation, 3 choice list, 4 to 6 quantity
	 * pickers. dialogPhase is 0 closed, 1 opening, 2 waiting for input, 3 blinking the chosen
	 * entry, and 4 closing.
	 */
	public static byte bannerStep = 0, dialogType = 0, dialogPhase = 0;

	/**
	 * Ticks spent in the current dialogPhase. updateMenuState advances phases by it, and
	 * drawDialog sizes the opening and closing bar from it.
	 */
	public static int dialogTick = 0;

	/**
	 * Wrapped message lines and question lines of the dialog. For a choice list, dialogLines holds
	 * the entries themselves. Both are nulled when the dialog finishes closing.
	 */
	public static String[] dialogLines = null, questionLines = null;

	/**
	 * dialogChoice is the highlighted entry or quantity. choiceResult copies it on confirm, and is
	 * -1 after back or while nothing has been confirmed.
	 */
	public static byte dialogChoice = 0, choiceResult = -1;

	/**
	 * Extra value carried through a dialog: an inventory position for the use confirmation, or an
	 * item id for the quantity pickers.
	 */
	public static int dialogItem = 0;

	/**
	 * Lines shown by drawScrollText, filled by setScrollText.
	 */
	public static String[] scrollLines = null;

	/**
	 * Index of the first visible scroll line. handleScrollKeys moves it and setScrollText resets
	 * it to 0.
	 */
	public static short scrollTop = 0;

	/**
	 * Recomputed by every drawScrollText call and read by handleScrollKeys, so scrolling depends
	 * on the last frame drawn.
	 */
	public static boolean canScrollDown = false;
	public static boolean canScrollUp = false;
	/**
	 * Whether the last started sound should restart at end of media. playerUpdate and showNotify
	 * read it.
	 */
	public static boolean soundLoop = false;

	/**
	 * Volume control of the player last switched to. playSound fetches it only when it starts a
	 * sound other than currentSound.
	 */
	public static VolumeControl volumeControl = null;

	/**
	 * 0 to 100, changed in steps of 10 by the key handler. 0 means muted, which makes playSound
	 * and stopSound return at once.
	 */
	public static int volume = 50;

	public static String[] soundFiles;

	/**
	 * Index of the last started sound, -1 before any. playerUpdate restarts it when looping.
	 */
	public static int currentSound = -1;

	/**
	 * One player per entry of soundFiles, created by loadSounds and closed and nulled by
	 * releaseSounds.
	 */
	public static Player[] players;

	/**
	 * Text returned by the name TextBox: null while it is open, then the accepted text or an empty
	 * string set by commandAction.
	 */
	String inputResult;

	TextBox inputBox;

	// States of the SMS purchase dialog
	public int currentScreen = -1;
	/**
	 * Ticks spent in the current purchase screen. performAction raises it every tick and resets it
	 * on every screen change.
	 */
	public int stateTimer = 0;
	/**
	 * These and the codes below are fixed values compared with currentScreen. Only currentScreen,
	 * stateTimer and selectedOffer change during the flow.
	 */
	public int stateIdle = -1;
	public int stateShowOffer = 0;
	public int stateSending = 1;
	public int stateSent = 2;
	public int stateShowResult = 3;
	public int stateSendFailed = 4;
	/**
	 * Index of the offer being shown or bought, -1 when none. It picks shopDialogs,
	 * purchaseMessages and the branch of applyRewards.
	 */
	public int selectedOffer = -1;

	/**
	 * Set only by purchase offer 10 and stored with the options. It changes what the first entry
	 * of the in-game options menu does.
	 */
	public static boolean gameWon = false;

	/**
	 * Registers the new screen as instance before init, enters full-screen mode, then applies the
	 * fixed layout and rendering setup.
	 */
	public GameScreen(GameMidlet midlet) {
		super(midlet);
		instance = this;
		setFullScreenMode(true); // 强制全屏
		init();
	}

	/**
	 * Configures the shared TileGrid and GameView settings once, before any state runs.
	 */
	private void init() {
		// Every layout position in this class is measured from screenWidth/screenHeight, so these
		// two values act as the screen width and height.
		TileGrid.screenWidth = 240;
		TileGrid.screenHeight = 320;
		TileGrid.clipLeft = -6;
		TileGrid.clipTop = -7;
		leftHanded = true; // 设定为左手模式

		// Hands this canvas to GameView as its renderer and sets an 8-pixel tile; saveGame later
		// divides player positions by that tile size.
		GameView.setRenderer(this);
		TileGrid.setTileSize(8);
		TileGrid.viewY = 0;
		// With viewY 0 the view covers the whole screen, 240 by 320.
		TileGrid.setViewSize(TileGrid.screenWidth, TileGrid.screenHeight - TileGrid.viewY);
		TileGrid.useBackBuffer = true;
		setFrameRate(12);
		TileGrid.imageExtension = ".png";

		// keepFiles is passed to every ImageLoader call in this class, including loadBytes for the
		// sounds.
		TileGrid.keepFiles = true;

		GameView.keepMapData = false;
		GameView.keepTileImages = true;

		TileGrid.showBounds = false;

		// 角色名
		GameView.setSpeakerNames(new String[] { "主角", "村妇", "村长", "村民", "陌生人", "村长夫人", "修罗", "怪鸟", "看守", "旁白", "LEVEL-9" });

		GameView.setObjectTemplates(new byte[] { -1, -1, 1, 0, 0, 0, 0, 0, -1, -1, 1, 1, 0, 0, 0, 0, -1, -1, 1, 2, 0, 0, 0, 0, -1, -1, 1, 3,
				0, 0, 0, 0, -1, -1, 1, 4, 0, 0, 0, 0, -1, -1, 1, 5, 0, 0, 0, 0, -1, -1, 1, 6, 0, 0, 0, 0, -1, -1, 1, 7,
				0, 0, 0, 0 });
		// Probes for the Nokia DirectGraphics class. If the class is missing, Class.forName
		// throws, the exception is swallowed and hasDirectGraphics keeps its previous value.
		try {
			// 是否存在直接绘制包
			Class.forName("com.nokia.mid.ui.DirectGraphics");
			TileGrid.hasDirectGraphics = true;
		} catch (Exception e) {
		}

		// 游戏内部变量设定完毕
	}

	/**
	 * Runs when the canvas is hidden. All sounds stop, and during play with the scene showing, the
	 * notice screen (menuScreen 13) replaces it until a key is pressed.
	 */
	public final void hideNotify() {
		super.hideNotify();
		stopAllSounds();
		// Leaving the screen during state 8 with menuScreen 0 resets the counters with 13 and clears
		// mainMenuRow, so gameplay does not resume mid-action.
		if (currentState == 8 && menuScreen == 0) {
			resetCounters((byte) 13);
			mainMenuRow = 0;
		}

	}

	public final void showNotify() {
		super.showNotify();
		// Only the menu state restarts its music on return, and only when soundLoop is set.
		if (currentState == 2 && soundLoop)
			playSound(0, true);
	}

	/**
	 * Stops and closes every sound player each time the base canvas calls update. After that the
	 * players array holds only nulls until loadSounds fills it again.
	 */
	public final void update() {
		releaseSounds();
	}

	/*
	 * 游戏逻辑
	 */
	public final void updateLogic() {

		// 游戏暂停
		if (halted)
			return;

		// 不相同，去刷新状态
		if (currentScreen != stateIdle) {
			// While the purchase flow is open it replaces the whole tick. No pending state switch
			// is applied and no state logic runs until it returns to stateIdle.
			performAction();
			return;
		}

		// 切换到新的状态
		if (currentState != nextState) {
			// changingState stays true while the old state is torn down and the new one is built,
			// and render() returns at once while it is true, so no frame is painted from
			// half-swapped resources.
			changingState = true;
			// exitState switches on the old currentState and enterState on the new one, so
			// currentState must change exactly between the two calls.
			exitState();
			// Garbage collection runs right after the old state dropped its images and before the
			// new state loads its own.
			System.gc();
			currentState = nextState;
			enterState();
			// Called after enterState, so the new state begins with the key state cleared by
			// clearKeys.
			clearKeys();

			changingState = false;

		}

		frameCounter++;

		// 开始分发状态
		switch (currentState) {
		// States 3 to 6 have no branch here or in render, so a nextState in that range leaves the
		// screen idle.
		case 0:
			updateSplash();
			break;
		case 1:
			updateLoading();
			break;
		case 2:
			updateMenu();
			break;
		case 7:
			advanceStage();
			break;
		case 8:
			runStateMachine();
			break;
		case 9:
			handleGameOverKeys();
			break;
		case 10:
			handleNoticeKeys();
			break;
		default:
			break;
		}
	}

	/*
	 * 主渲染逻辑
	 */
	public final void render(Graphics g) {

		if (changingState) {
			return;
		}

		// The purchase screens paint over everything, matching the early return in updateLogic.
		if (currentScreen != stateIdle) {
			paintMenu2(g);
			return;
		}

		// 分发渲染
		switch (currentState) {
		case 0:
			paintSplash(g);
			break;
		case 1:
			paintLoading(g);
			break;
		case 2:
			paintMenu(g);
			break;
		case 7:
			drawGameLoading(g);
			break;
		case 8:
			drawScreen(g);
			break;
		case 9:
			drawGameOverScreen(g);
			break;
		case 10:
			drawTextLines(g);
			break;
		default:
			break;
		}

	}

	/**
	 * Hides the pop-up message before a map loads.
	 */
	public final void hideMessage() {
		messageTimer = -1;
	}

	/**
	 * Chooses the player's standing pose and the HUD slide after a map change. From map 7 on the
	 * player takes the battle stance, except in submaps 1 to 3 of map 9, all of map 10, and
	 * submaps 3 and 4 of map 20, which use the idle pose. Below map 7 the pose is always idle.
	 */
	public final void resetActorAnimation() {
		if (GameView.mapId >= 7) {
			GameView.player.setAction(ACTION_BATTLE_STAND, false);
			if (GameView.mapId == 9) {
				if (GameView.subMapId == 1 || GameView.subMapId == 2 || GameView.subMapId == 3) {
					GameView.player.setAction(ACTION_IDLE, false);
				}
			} else if (GameView.mapId != 10) {
				if (GameView.mapId == 20 && (GameView.subMapId == 3 || GameView.subMapId == 4)) {
					GameView.player.setAction(ACTION_IDLE, false);
				}
			} else {
				GameView.player.setAction(ACTION_IDLE, false);
			}
		} else {
			GameView.player.setAction(ACTION_IDLE, false);
		}
		// From map 7 on the HUD slides in unless it is already fully shown; below map 7 it slides
		// out unless already hidden. Either way the slide restarts from step 0.
		if (GameView.mapId >= 7) {
			if (bannerState != 1) {
				bannerStep = 0;
				bannerState = 2;
			}
		} else {
			if (bannerState != 0) {
				bannerStep = 0;
				bannerState = 3;
			}
			lastDirection = -1;
		}
	}

	/**
	 * Skips the frame entirely while GameView reports it is busy.
	 */
	public final void drawFrame(Graphics g, int x, int y, int width, int height) {
		if (GameView.isBusy()) {
			return;
		}
		super.drawFrame(g, x, y, width, height);
	}

	public final void drawTextAt(Graphics g, String text, int x, int y, int anchor) {
		super.drawTextAt(g, text, x, y, anchor);
	}

	/**
	 * menuImages[8] holds three 15-pixel frames side by side; frameTick % 3 picks one, drawn in
	 * the bottom-right corner.
	 */
	public final void drawLoadingIcon(Graphics g) {
		drawClipped(g, menuImages[8], TileGrid.screenWidth - 15, TileGrid.screenHeight - 16, frameTick % 3 * 15, 0, 15, 16);
	}

	// 在裁剪区域内绘制图片的一部分
	public static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		// The clip is the destination rectangle and the image is shifted back by the source
		// offset, so only the width-by-height part starting at (srcX, srcY) shows. The clip stays
		// set afterward, so callers reset it before drawing full-screen content.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the two soft-key hints, either as icons cut from menuImages[14] or as text from
	 * GameData.buttonLabels. In icon mode, a key value with no matching branch, such as -1, draws
	 * nothing for that side.
	 */
	private static void drawSoftKeys(Graphics g, int leftKey, int rightKey, boolean asText) {
		if (!asText) {
			if (leftKey == 2) {
				drawClipped(g, menuImages[14], 0, TileGrid.screenHeight - 11, 0, 17, 10, 11);
			}
			// Right key 3 draws a bobbing icon and returns, so icons 0 and 1 are never drawn
			// together with it.
			if (rightKey == 3) {
				int bob = 0;
				// frameTick & 7 is 0 or 2 on two of every eight frames, which lifts the icon by
				// one pixel on those frames only.
				if ((frameTick & 7) == 0 || (frameTick & 7) == 2) {
					bob = 1;
				}
				drawClipped(g, menuImages[14], TileGrid.screenWidth - 6, TileGrid.screenHeight - 10 - bob, 0, 28, 6, 10);
				return;
			}
			// leftHanded swaps the sides. Icon 0 sits bottom-left and icon 1 bottom-right when it
			// is true, and the reverse when it is false.
			if (leftHanded) {
				if (leftKey == 0) {
					drawClipped(g, menuImages[14], 0, TileGrid.screenHeight - 10, 0, 0, 10, 8);
				}
				if (rightKey == 1) {
					drawClipped(g, menuImages[14], TileGrid.screenWidth - 9, TileGrid.screenHeight - 10, 0, 8, 9, 9);
				}
			} else {
				if (leftKey == 0) {
					drawClipped(g, menuImages[14], TileGrid.screenWidth - 10, TileGrid.screenHeight - 10, 0, 0, 10, 8);
				}
				if (rightKey == 1) {
					drawClipped(g, menuImages[14], 0, TileGrid.screenHeight - 10, 0, 8, 9, 9);
				}
			}
		} else {
			// Text mode places the right label by subtracting its measured width from the screen
			// width. The two labels swap sides with leftHanded, as in icon mode.
			g.setColor(0xFFFFFF);
			if (leftHanded) {
				g.drawString(GameData.buttonLabels[leftKey], 2, TileGrid.screenHeight - RandomUtil.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
				g.drawString(GameData.buttonLabels[rightKey], TileGrid.screenWidth - g.getFont().stringWidth(GameData.buttonLabels[rightKey]) - 2,
						TileGrid.screenHeight - RandomUtil.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(GameData.buttonLabels[rightKey], 2, TileGrid.screenHeight - RandomUtil.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
				g.drawString(GameData.buttonLabels[leftKey], TileGrid.screenWidth - g.getFont().stringWidth(GameData.buttonLabels[leftKey]) - 2,
						TileGrid.screenHeight - RandomUtil.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static final void setNextState(byte state) {
		nextState = state;
	}

	/**
	 * Prepares the state just stored in currentState. frameCounter restarts for every state.
	 */
	private void enterState() {
		frameCounter = 0;
		switch (currentState) {
		case 0:
			enterSplash();
			break;
		case 1:
			clearSceneImages();
			break;
		case 2:
			enterMenu();
			break;
		case 7:
			resetStage();
			break;
		case 8:
			computeLayout();
			break;
		case 9:
			loadGameOverImage();
			break;
		case 10:
			showTitleNotice();
			break;
		default:
			break;
		}
	}

	/**
	 * Releases what the old state loaded. States 1, 7 and 10 have nothing to release.
	 */
	private void exitState() {
		switch (currentState) {
		case 0:
			exitSplash();
			break;
		case 2:
			exitMenu();
			break;
		case 8:
			refreshSprites();
			break;
		case 9:
			clearGameOverImage();
			break;
		default:
			break;
		}
	}

	/**
	 * Start of the game. It sets the default player name, loads the saved options and the sub-map
	 * table through initLoading, picks the splash image, and creates the sound players.
	 */
	private static void enterSplash() {

		loadStep = 0;
		playerName = "亚拉刚";

		initLoading();
		loadTimer = (loadUnits - 1) * 2;
		try {
			menuImages[0] = Image.createImage("/cmcc.png");
		} catch (Exception e) {
			useCmccLogo = false;
		}

		if (!useCmccLogo) {
			try {
				menuImages[0] = Image.createImage("/cp.png");
			} catch (Exception e) {
				// When neither image loads, loadStep 1 skips the timed images and shows the sound
				// prompt at once.
				loadStep = 1;
			}
		}
		// With u = loadUnits - 1, the countdown is 5u ticks when the first image loaded and u
		// ticks when the alternate one is used.
		loadTimer = (loadUnits - 1) * (useCmccLogo ? 5 : 1);

		// The players are created here, so the title menu can start sound 0 as soon as it is
		// entered.
		loadSounds(GameData.musicFiles);

	}

	private static void exitSplash() {
		menuImages[0] = null;
	}

	/**
	 * Counts loadTimer down once per tick. Reaching 3u shows the second splash image and reaching
	 * u the third, where u is loadUnits - 1. At 0 the prompt appears.
	 */
	private static void updateSplash() {
		if (loadStep == 0) {
			if (loadTimer <= 0) {
				loadStep = 1;
				return;
			}
			loadTimer--;

			// The swaps happen only on exact values. The alternate-image countdown starts at u and
			// is decremented before the check, so neither swap fires in that case.
			if (loadTimer == (loadUnits - 1) * 3) {
				try {
					menuImages[0] = null;
					menuImages[0] = Image.createImage("/sp.png");
				} catch (Exception e) {
				}
				return;
			}
			if (loadTimer == (loadUnits - 1) * 1) {
				try {
					menuImages[0] = null;
					menuImages[0] = Image.createImage("/cp.png");
				} catch (Exception e) {
				}
				return;
			}
		}
		else if (loadStep == 1) {
			// Confirm keeps the stored volume, or uses 50 if it was 0; back mutes. Either key
			// starts loading (state 1) next.
			if (isConfirmPressed()) {
				if (volume == 0) {
					volume = 50;
				}
				setNextState((byte) 1);
			} else if (isBackPressed()) {
				volume = 0;
				setNextState((byte) 1);
			}
		}
	}

	/**
	 * Step 0 centres the current splash image on white. Step 1 shows the prompt text uiTexts[78]
	 * on black with text soft keys 4 and 5.
	 */
	private static void paintSplash(Graphics g) {
		g.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
		if (loadStep == 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
			if (menuImages[0] != null)
				g.drawImage(menuImages[0], (TileGrid.screenWidth - menuImages[0].getWidth()) >> 1, (TileGrid.screenHeight - menuImages[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
		} else if (loadStep == 1) {
			// 提示声音选项与按键
			g.setColor(0x000000);
			g.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
			g.setColor(0xFFFFFF);
			g.drawString(GameData.uiTexts[78], TileGrid.screenWidth >> 1, (TileGrid.screenHeight - RandomUtil.fontHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
			drawSoftKeys(g, 4, 5, true);
		}
	}

	/* === 第二个界面intro 相关函数／数据 === */

	private static void clearSceneImages() {
		// updateLoading pre-increments the timer, so the first stage, 10, fires on the second tick.
		loadTimer = 8;
		for (int i = 0; i < sceneImages.length; i++) {
			sceneImages[i] = null;
		}
	}

	/**
	 * Startup loading machine on loadTimer. Each stage adds 9 and the next tick adds 1, so stages
	 * 10, 20, 30, 40 and 50 each run on their own tick, one every tenth of the bar.
	 */
	private static void updateLoading() {
		loadTimer++;
		switch (loadTimer) {
		case 10:
			// Stage 10 loads the shared images through ImageLoader before the scene is built at
			// stage 20.
			ImageLoader.loadImages(); // 加载 图片！
			loadTimer += 9;
			break;
		case 20: {
			// Hands 48 fresh BossActor objects to initScene. The combat code casts
			// GameView.objects entries to BossActor, so every entry has to be of that type.
			BossActor[] actors = new BossActor[48];
			for (int i = 0; i < 48; i++)
				actors[i] = new BossActor();
			GameView.initScene(GameData.animFiles, actors);
			// The player sprite, the hotkeys and the camera target are set up once here. resetGame
			// or loadGame fills the stats later.
			resetPlayer();
			clearSkillHotkeys();
			clearItemHotkeys();
			GameView.setCameraTarget(GameView.player, -1, -1);
			loadTimer += 9;
			break;
		}
		case 30:
			loadTimer += 9;
			break;
		case 40:
			// Leaves the scene showing (GameData.WORLD_SCREEN), with all menu counters cleared.
			resetCounters(GameData.WORLD_SCREEN);
			loadTimer += 9;
			break;
		case 50:
			// Stage 50 hands over to the title menu.
			setNextState((byte) 2);
			break;
		default:
			break;
		}
	}

	private static void paintLoading(Graphics g) {

		// 固定的背景颜色
		g.setColor(0x000000);
		g.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString(GameData.uiTexts[79], TileGrid.screenWidth >> 1, (TileGrid.screenHeight >> 1) - (RandomUtil.padding + RandomUtil.fontHeight), Graphics.HCENTER | Graphics.TOP);
		int barLen = TileGrid.screenWidth - 20;
		// The bar is split into 50 steps to match the final timer value of 50. With screenWidth
		// 240: barLen 220, grid 4, bar width 200, and x = 10 + 10 = 20, which centres it. The fill
		// reaches the full 200 at timer 50.
		int grid = barLen / 50;
		int filled = loadTimer * grid;
		int x = ((TileGrid.screenWidth - barLen) >> 1) + ((barLen % 50) >> 1);
		RandomUtil.drawBar(g, x, TileGrid.screenHeight >> 1, grid * 50, 10, 0x808080);
		RandomUtil.drawBar(g, x, TileGrid.screenHeight >> 1, filled, 10, 0x000080);
		drawSoftKeys(g, -1, -1, GameData.softKeysAsText);

	}

	/* ===================================================== */

	/* === 第三个界面menu 相关函数/数据 === */

	private static void enterMenu() {
		// Every visit to the title starts on the main page, with the first entry selected and no
		// pending name input.
		titlePage = 0;
		titleSelection = 0;
		nameInputStep = 0;
		continueFromSave = false;
		try {
			// The image loads share one try, so a failure skips the ones after it and is only
			// printed.
			sceneImages[0] = ImageLoader.loadImage("menu_bg" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);

			menuImages[1] = ImageLoader.loadImage("hand" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
			menuImages[14] = ImageLoader.loadImage("softkey" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RandomUtil.setDelay(60);
		// Title music is sound 0 and loops; exitMenu stops it.
		playSound(0, true);
	}

	/**
	 * Stops the title music and drops the title background. The cursor and soft-key images in
	 * menuImages are kept for the game.
	 */
	private static void exitMenu() {
		stopSound(0);
		for (int i = 0; i < sceneImages.length; i++) {
			sceneImages[i] = null;
		}
		System.gc();
	}

	private void updateMenu() {
		// Title pages: 0 main, 1 help, 2 volume, 3 contact, 4 new-game question and name input, 5
		// load failure.
		if (titlePage == 0) {
			// The main menu has 6 entries, 0 to 5, and wraps around at both ends. uiTexts[67 +
			// titleSelection] holds their labels.
			if (isKeyPressed(4)) {
				titleSelection--;
				if (titleSelection < 0) {
					titleSelection = 5;
				}
			} else if (isKeyPressed(8)) {
				titleSelection++;
				if (titleSelection > 5) {
					titleSelection = 0;
				}
			}

			// Confirm acts on titleSelection: 0 asks the new-game question, 1 loads the save, 2
			// opens volume, 3 the help text, 4 the contact text, and 5 quits.
			if (isConfirmPressed()) {
				if (titleSelection == 0) {
					setMessageLines(playerName, GameData.uiTexts[66]);
					titlePage = 4;
				} else if (titleSelection == 1) {
					// A failed load shows uiTexts[77] on page 5 and stays on the title.
					boolean ok = loadGame();
					if (ok) {
						// continueFromSave is true when entering state 7 from a loaded save, and false
						// for a new game.
						continueFromSave = true;
						setNextState((byte) 7);
					} else {
						setSingleMessage(GameData.uiTexts[77]);
						titlePage = 5;
					}
				} else if (titleSelection == 2) {
					titlePage = 2;
				} else if (titleSelection == 3) {
					setScrollText(GameData.uiTexts[41], TileGrid.screenWidth - 8);
					titlePage = 1;
				} else if (titleSelection == 4) {
					setScrollText(GameData.supportContact, TileGrid.screenWidth - 8);
					titlePage = 3;
				} else if (titleSelection == 5) {
					exitGame();
				}
			}

			// The cheat check runs after the menu keys, on the same presses: masks 4 and 8 in
			// KEY_SEQUENCE also move titleSelection. Completing it sets cheatUnlocked, which makes
			// takeDamage ignore every hit, and replaces playerName with a fixed name.
			if (isKeyPressed(KEY_SEQUENCE[cheatProgress])) {
				cheatProgress++;
				if (cheatProgress == KEY_SEQUENCE.length) {
					System.out.println("cheat");
					cheatUnlocked = true;

					if (cheatUnlocked == true) {
						playerName = "小禾";
					}
					cheatProgress = 0;
				}
			} else if (isAnyKeyPressed()) {
				// Any other key press sends the sequence back to its start, even a press that
				// belongs later in it.
				cheatProgress = 0;
			}

		} else if (titlePage == 1) {

			// Help and contact pages only scroll; back returns to the main page.
			handleScrollKeys();
			if (isBackPressed()) {
				titlePage = 0;
			}

		} else if (titlePage == 2) {
			handleVolumeKeys();
			if (isBackPressed()) {
				titlePage = 0;
			}
		} else if (titlePage == 3) {
			handleScrollKeys();
			if (isBackPressed()) {
				titlePage = 0;
			}
		} else if (titlePage == 4) {
			// 等待名字输入
			if (nameInputStep != 0) {
				// inputResult stays null while the TextBox is open. Once commandAction fills it, a
				// blank result keeps the old name, and the question is shown again.
				if (nameInputStep == 1 && inputResult != null) {
					if (inputResult.trim().length() > 0) {
						playerName = inputResult;
					}
					setMessageLines(playerName, GameData.uiTexts[66]);
					nameInputStep = 0;
				}
				return;
			}
			// Drives the new-game question that setMessageLines built. choiceResult 0 starts a new
			// game, 1 opens the name box, and back or any other result returns to the main page.
			updateMenuState();
			// A non-zero dialogPhase means the choice box is still animating, so choiceResult is not
			// acted on yet.
			if (dialogPhase != 0) {
				return;
			}
			if (choiceResult == 0) {
				continueFromSave = false;
				setNextState((byte) 7);
				return;
			} else if (choiceResult == 1) {
				// The name box allows 3 characters with constraints 0, so commandAction accepts
				// any text without the numeric check.
				showInput(GameData.uiTexts[65], playerName, 3, 0);
				nameInputStep = 1;
				return;
			} else {
				titlePage = 0;
			}
		} else if (titlePage == 5) {
			// Page 5 only shows the load-failure message, and returns to the main page once its
			// dialog has closed.
			updateMenuState();
			if (dialogPhase != 0) {
				return;
			}
			titlePage = 0;
		}

	}

	/**
	 * Pages 0 and 5 share the title background, with the selected label between two arrows that
	 * wobble by frameTick & 3 pixels. Page 5 adds the message dialog on top.
	 */
	private void paintMenu(Graphics g) {
		if (titlePage == 0 || titlePage == 5) {
			g.setColor(0x000000);
			g.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);// 绘制背景
			if (sceneImages[0] != null)
				g.drawImage(sceneImages[0], (TileGrid.screenWidth - (sceneImages[0].getWidth())) >> 1, (TileGrid.screenHeight - (sceneImages[0].getHeight())) >> 1, Graphics.TOP | Graphics.LEFT);// 绘制菜单背景
			RandomUtil.drawCorners(g);

			g.setColor(0xFFFFFF);
			int centerX = TileGrid.screenWidth >> 1;
			int textY = TileGrid.screenHeight - RandomUtil.fontHeight - 5;
			RandomUtil.drawOutlinedText(g, GameData.uiTexts[67 + titleSelection], centerX, textY, Graphics.HCENTER | Graphics.TOP, 0, 0xFFFFFF, 1);
			drawArrow(g, centerX - 45 - (frameTick & 0x03), textY + (RandomUtil.fontHeight >> 1) - 1, 6, 0, 0xFFFFFF);// 绘制箭头
			drawArrow(g, centerX + 45 + (frameTick & 0x03), textY + (RandomUtil.fontHeight >> 1) - 1, 2, 0, 0xFFFFFF);

			drawSoftKeys(g, 0, -1, GameData.softKeysAsText);

			if (titlePage == 5)
				drawDialog(g);
		} else if (titlePage == 1) {
			// Pages 1 to 3 draw a framed panel with a title. Pages 1 and 3 scroll text below it,
			// and page 2 shows the volume bars.
			g.setColor(168, 136, 64);
			g.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);

			int w = TileGrid.screenWidth - 8, h = TileGrid.screenHeight - 8;
			RandomUtil.drawPanel(g, 4, 4, w, h);
			drawLabeledButton(g, GameData.uiTexts[20], TileGrid.screenWidth >> 1, 4 + RandomUtil.padding, Graphics.HCENTER | Graphics.TOP, false);
			// The text area starts one title row, font height plus two paddings, below the panel
			// top and is shorter by the same amount.
			drawScrollText(g, 4, 4 + (RandomUtil.fontHeight + (RandomUtil.padding << 1)), w, h - (RandomUtil.fontHeight + (RandomUtil.padding << 1))); // 绘制滚动文本

			drawSoftKeys(g, -1, 1, GameData.softKeysAsText);
		} else if (titlePage == 2) {
			g.setColor(168, 136, 64);
			g.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);

			RandomUtil.drawPanel(g, 4, 4, TileGrid.screenWidth - 8, TileGrid.screenHeight - 8);
			drawLabeledButton(g, GameData.uiTexts[19], TileGrid.screenWidth >> 1, 4 + RandomUtil.padding, Graphics.HCENTER | Graphics.TOP, false); // 绘制标题
			drawVolume(g, TileGrid.screenWidth >> 1, TileGrid.screenHeight >> 1);
			drawSoftKeys(g, -1, 1, GameData.softKeysAsText);
		} else if (titlePage == 3) {
			g.setColor(168, 136, 64);
			g.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);

			int w = TileGrid.screenWidth - 8, h = TileGrid.screenHeight - 8;
			RandomUtil.drawPanel(g, 4, 4, w, h);
			drawLabeledButton(g, GameData.uiTexts[71], TileGrid.screenWidth >> 1, 4 + RandomUtil.padding, Graphics.HCENTER | Graphics.TOP, false);
			drawScrollText(g, 4, 4 + (RandomUtil.fontHeight + (RandomUtil.padding << 1)), w, h - (RandomUtil.fontHeight + (RandomUtil.padding << 1)));

			drawSoftKeys(g, -1, 1, GameData.softKeysAsText);
		} else if (titlePage == 4) {
			g.setColor(0x000000);
			g.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
			// Page 4 shows only the dialog, the new-game question, on black.
			drawDialog(g);
			drawSoftKeys(g, 0, 1, GameData.softKeysAsText);
		}
	}


    private static void resetStage()
    {
        GameScreen.loadTimer = 8;
    }

    /**
     * Loading runs as a stage machine on loadTimer. resetStage sets it to 8, so the first call
     * reaches 9 and does nothing, and the second reaches 10. Each stage adds 9 and the next call
     * adds 1, so stages 10, 20, 30, 40 and 50 each run once, one per call, and the counter doubles
     * as progress out of 50 for drawGameLoading.
     */
    private static void advanceStage()
    {
        int i;

        // advance stage
        GameScreen.loadTimer += 1;

        // execute stage
        switch (GameScreen.loadTimer)
        {
            // A loaded save only needs its scene opened. A new game first resets every stat and
            // then loads the start map.
            case 10:
                if (GameScreen.continueFromSave)
                    GameScreen.startGameplay();
                else
                    GameScreen.resetGame();
                GameScreen.loadTimer += 9;
                break;
            case 20:
                // Reloads the animation images that refreshSprites releases whenever play is left,
                // then the sword image for the equipped weapon.
                for (i = 0; i < GameData.animFiles.length; i++)
                {
                    if (GameView.animations[i] != null)
                        GameView.animations[i].loadImages();
                }
                GameScreen.loadSwordImage();
                GameScreen.loadTimer += 9;
                break;
            case 30:
                // HUD and menu strips go into fixed menuImages slots that the drawing helpers
                // address by number. A failure skips the rest of this list and is only printed,
                // and the stages continue.
                try
                {
                    GameScreen.menuImages[1] = ImageLoader.loadImage("hand" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[2] = ImageLoader.loadImage("num" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[3] = ImageLoader.loadImage("english" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[4] = ImageLoader.loadImage("ingamemenu_0" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[5] = ImageLoader.loadImage("skillmenu" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[6] = ImageLoader.loadImage("skillnum" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[7] = ImageLoader.loadImage("statusbar" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[8] = ImageLoader.loadImage("press" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[9] = ImageLoader.loadImage("status_num" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[10] = ImageLoader.loadImage("hitnum" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[11] = ImageLoader.loadImage("hitnumeffect" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[12] = ImageLoader.loadImage("equip" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[13] = ImageLoader.loadImage("skill" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                    GameScreen.menuImages[15] = ImageLoader.loadImage("dropshadow" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                GameScreen.loadTimer += 9;
                break;
            // Stage 40 only advances the counter.
            case 40:
                GameScreen.loadTimer += 9;
                break;
            case 50:
                // finished
                GameScreen.setNextState((byte) 8);
                break;
        }
    }

    private static void drawGameLoading(Graphics g)
    {
        // clear the screen black
        g.setColor(0x000000);
        g.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);

        g.setColor(0xFFFFFF);
        g.drawString(GameData.uiTexts[79], TileGrid.screenWidth >> 1, (TileGrid.screenHeight >> 1) - (RandomUtil.fontHeight + RandomUtil.lineGap), Graphics.TOP | Graphics.HCENTER);

        // draw the loading bar
        int totalBarWidth = TileGrid.screenWidth - 20;
        int pixelsPerProgress = totalBarWidth / 50;
        int progressBarWidth = GameScreen.loadTimer * pixelsPerProgress;
        // The bar is drawn in whole multiples of 50 pixels per unit, and half the remainder
        // recentres it. For example, with screenWidth 176, the total is 156, each unit is 3
        // pixels, the full bar is 150 pixels and barX is 10 + 3 = 13.
        int barX = (TileGrid.screenWidth - totalBarWidth >> 1) + (totalBarWidth % 50 >> 1);
        RandomUtil.drawBar(g, barX,  TileGrid.screenHeight >> 1, pixelsPerProgress * 50, 10, 0x808080);
        RandomUtil.drawBar(g, barX,  TileGrid.screenHeight >> 1, progressBarWidth, 10, 0x000080);

        // draw soft keys
        GameScreen.drawSoftKeys(g, -1, -1, GameData.softKeysAsText);
    }

    private static void initLoading()
    {
        // loadOptions fills volume, expMultiplier and gameWon before the sound prompt and the
        // title menu read them.
        loadOptions();
        // Installs a fixed table in BaseCanvas.subMapOverrides.
        BaseCanvas.subMapOverrides = new byte[][] {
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

    /**
     * Fresh-game setup, run at stage 10 of advanceStage. It sets base stats, gold, points, items,
     * equipment, skills, hotkeys and the start position, then loads the first map and starts its
     * opening scene script.
     */
    private static void resetGame()
    {
        // init player stats and equipment
        GameScreen.level = 1;
        // A new character has attack 5, defence 4, agility 2 and critical 9 before equipment.
        GameScreen.baseAttack = 5;
        GameScreen.baseDefense = 4;
        GameScreen.baseAgility = 2;
        GameScreen.baseCritical = 9;
        GameScreen.gold = 0;
        GameScreen.experience = 0;
        GameScreen.skillPoints = 0;
        GameScreen.statPoints = 0;

        // clear inventory
        GameScreen.inventory.clear();

        // starting items
        GameScreen.inventory.add(0);
        GameScreen.inventory.add(0);
        GameScreen.inventory.add(1);
        GameScreen.inventory.add(3);

        // give character starting appearance
        GameScreen.equipped[0] = 0;
        // Starting equipment ids per slot. For ids added later, the slot value in equipmentStats
        // decides which slot the equip menu puts them in.
        GameScreen.equipped[1] = 14;
        GameScreen.equipped[2] = 26;
        GameScreen.equipped[3] = 36;

        // clear item list
        GameScreen.bag.removeAllElements();

        for (int i = 0; i < GameData.skillLevels.length; i++)
        {
            // level 0
            GameData.skillLevels[i] = 0;
        }
        // Skills 4 and 5 get level 1, matching the starting spells below, because useSkillSlot uses
        // skillLevels[spellId] as spell power.
        GameData.skillLevels[4] = 1;
        GameData.skillLevels[5] = 1;
        // Maxima must be computed after the skill levels above, since calcMaxHp and calcMaxSp read
        // levels 6 and 7. At level 1 with both at 0 this gives 60 HP and 30 MP.
        GameView.player.maxHealth = (short) GameScreen.calcMaxHp();
        GameView.player.health = GameView.player.maxHealth;
        GameScreen.maxMp = (short) GameScreen.calcMaxSp();
        GameScreen.currentMp = GameScreen.maxMp;

        // give character starting spells
        GameScreen.clearSkillHotkeys();
        // Starting skills go into HUD slots 0 and 1. clearSkillHotkeys left their cooldowns at -1,
        // so both can be cast at once.
        GameScreen.skillHotkeys[0] = 4;
        GameScreen.skillHotkeys[1] = 5;

        // assign starting equipment
        GameScreen.assignItemHotkey(0, 0);
        // Item hotkeys are bound only after the inventory was filled, because assignItemHotkey
        // refreshes itemHotkeyIndex and an id not found in the inventory would empty its slot.
        GameScreen.assignItemHotkey(1, 3);
        GameScreen.refreshItemHotkeys();

        // starting location
        BaseCanvas.currentScene = 0;
        // New games start on map 1, submap 1, at tile (7, 17) with direction and facing 0; loadMap
        // receives the same ids.
        GameView.mapId = 1;
        GameView.subMapId = 1;
        GameView.startTileX = 7;
        GameView.startTileY = 17;
        GameView.startDirection = 0;
        GameView.startFacing = 0;
        // load map
        GameView.loadMap(GameView.mapId, GameView.subMapId);
        // init scene
        GameView.startSceneScript(0, true);

        RandomUtil.setSeed(RandomUtil.seed);
    }

    /**
     * Resumes a loaded save by loading the scene at the map, tile, direction and facing that
     * loadGame read.
     */
    private static void startGameplay()
    {
        GameView.loadScene(GameView.mapId, GameView.subMapId, GameView.startTileX, GameView.startTileY, GameView.startDirection, GameView.startFacing, true);
    }

    /**
     * Loads the sword image variant picked by the weapon in slot 0 and registers it as sword_0.
     * Nothing changes when slot 0 is empty or the load returns null.
     */
    private static void loadSwordImage()
    {
        Image image;

        if (GameScreen.equipped[0] >= 0)
        {
            image = ImageLoader.loadImage("sword_0.pnp", false, GameScreen.equipped[0], 0);
            if (image != null)
            {
                AnimationData.setImage("sword_0", image);
            }
        }
    }

    /**
     * Adds equipment bonuses to a base stat. Stat 0 to 3 (attack, defence, agility, critical)
     * selects the base and column 1 to 4 of the seven-value equipmentStats record. With attack 5
     * and two pieces giving +3 and +2, the result is 10. Skill and buff bonuses are not included
     * here.
     */
    private static int getStatTotal(int stat)
    {
        int total;
        int i;
        int bonusColumn;
        int base;

        bonusColumn = 0;
        base = 0;
        if (stat == 0)
        {
            bonusColumn = 1;
            base = GameScreen.baseAttack;
        }
        else if (stat == 1)
        {
            bonusColumn = 2;
            base = GameScreen.baseDefense;
        }
        else if (stat == 2)
        {
            bonusColumn = 3;
            base = GameScreen.baseAgility;
        }
        else if (stat == 3)
        {
            bonusColumn = 4;
            base = GameScreen.baseCritical;
        }
        total = 0;
        // Empty slots (-1) are skipped, so only equipped ids index equipmentStats.
        for (i = 0; i < GameScreen.equipped.length; i += 1)
        {
            if (GameScreen.equipped[i] != -1)
            {
                // add up stat bonuses
                total += GameData.equipmentStats[(GameScreen.equipped[i] * 7) + bonusColumn];
            }
        }
        // The base value is added after the equipment sum.
        total += base;
        return total;
    }

    /**
     * Total stat plus bonuses. Attack gains 2 per level of skill 3, and an active buff (buffTimer
     * not -1) adds to the one stat its skill matches.
     */
    private static int getEffectiveStat(int stat)
    {
        int j;
        int i;
        BossActor b;
        int damage;

        j = getStatTotal(stat);
        b = (BossActor) GameView.player;
        if (stat == 0)
        {
            // Attack gains 2 per level of skillLevels[3].
            j += GameData.skillLevels[3] << 1;
        }
        // A buff skill at level 0 or less adds nothing. Buffs 12 to 14 add 5 percent per level to
        // attack, defence or agility. Attack 40 with buff 12 at level 3 gains 40 * 15 / 100 = 6,
        // giving 46.
        if (b.buffTimer != -1)
        {
            // multiplier
            if ((i = GameData.skillLevels[b.buffSkillId]) <= 0)
            {
                return j;
            }
            if ((stat == 0) && ((b.buffSkillId == 12)))
            {
                // The minimum of 1 matters for small stats: attack 5 at level 1 gives 25 / 100 =
                // 0, which is raised to 1.
                damage = j * 5 * i / 100;
                damage = (damage == 0) ? (1) : (damage);
                j += damage;
            }
            else if (stat == 1 && ((b.buffSkillId == 13) ))
            {
                damage = j * 5 * i / 100;
                damage = (damage == 0) ? (1) : (damage);
                j += damage;
            }
            else if (stat == 2 && ((b.buffSkillId == 14)))
            {
                damage = j * 5 * i / 100;
                damage = (damage == 0) ? (1) : (damage);
                j += damage;
            }
            else if (stat == 3 && ((b.buffSkillId == 15)))
            {
                // Critical gets a flat 5 per buff level, so level 4 adds 20.
                damage = 5 * i;
                j += damage;
            }
        }
        return j;
    }

    /**
     * Each level adds 20 HP and each level of skill 6 another 20. Level 3 with skill 6 at 2 gives
     * 40 + 60 + 40 = 140.
     */
    private static int calcMaxHp()
    {
        return 40 + (20 * GameScreen.level) + (GameData.skillLevels[6] * 20);
    }

    /**
     * Same shape for MP, with 10 per level and 10 per level of skill 7. Level 3 with skill 7 at 1
     * gives 20 + 30 + 10 = 60.
     */
    private static int calcMaxSp()
    {
        return 20 + (10 * GameScreen.level) + (GameData.skillLevels[7] * 10);
    }

    /**
     * Experience needed at the current level: 200 at level 1, 300 at level 2, 500 at level 3.
     * gainExp sets experience back to 0 on each level up, so this is a per-level amount, not a
     * running total.
     */
    private static int expForNextLevel()
    {
        return 200 + (50 * GameScreen.level * (GameScreen.level - 1));
    }

    /**
     * Damage the player deals to enemy type enemyId. enemyStats has eight values per enemy, and
     * value 2 is its defence.
     */
    private static int calcDamage(int enemyId, boolean critical)
    {
        int def, atk, damage, range, jitter, sign;

        // get defense statistic
        def = GameData.enemyStats[(enemyId << 3) + 2];
        // player attack power
        atk = getEffectiveStat(0);
        // When critical is true, the enemy defense is ignored entirely.
        if (critical)
            def = 0;
        // Example: attack 40 against defence 10 gives 30. The range is then 30 >> 3 = 3, and the
        // result is 30 plus or minus a jitter from nextInt(0, 3).
        damage = atk - def;
        // get random signage
        sign = (RandomUtil.nextInt(0, 2)) == 0 ? 1 : 0;
        // determine amount by which to modify damage
        range = damage >> 3;
        // Small damage keeps a jitter range of 2: damage from 8 to 15 gives 1 after the shift,
        // which is raised to 2.
        if (range <= 1)
            range = 2;
        // calculate jitter
        jitter = RandomUtil.nextInt(0, range);
        // Damage of zero or less is replaced by a small random value from nextInt(0, 2), so a weak
        // hit never heals the target.
        damage = (damage <= 0) ? (RandomUtil.nextInt(0, 2)) : (sign != 0 ? damage + jitter : damage - jitter);
        return damage;
    }

    /**
     * Damage an enemy of type enemyId deals to the player: the enemy's attack (value 1) minus
     * effective defence, jittered like calcDamage, then cut by the resistance level that matches
     * the enemy's element.
     */
    private static int calcDamageTaken(int enemyId)
    {
        // element is the enemy's resistance kind (1 to 4), which picks skillLevels[8] to [11].
        int enemyAttack, element, damage, range, jitter, sign;

        // get defense statistic
        enemyAttack = GameData.enemyStats[(enemyId << 3) + 1];
        element = GameData.enemyStats[(enemyId << 3) + 3];
        // Effective defence includes an active buff 13.
        damage = enemyAttack - getEffectiveStat(1);
        // get random signage
        sign = (RandomUtil.nextInt(0, 2)) == 0 ? 1 : 0;
        // determine amount by which to modify damage
        range = damage >> 3;
        if (range <= 1)
            range = 2;
        // calculate jitter
        jitter = RandomUtil.nextInt(0, range);
        damage = (damage <= 0) ? (RandomUtil.nextInt(0, 2)) : (sign != 0 ? damage + jitter : damage - jitter);

        // reduce damage by the matching resistance level
        if (element != 0)
        {
            // Each resistance point removes 2%. For example, damage 50 with skillLevels[9] = 10
            // loses 50 * 20 / 100 = 10, giving 40.
            if (element == 1)
                range = damage * (GameData.skillLevels[8] << 1) / 100;
            else if (element == 2)
                range = damage * (GameData.skillLevels[9] << 1) / 100;
            else if (element == 3)
                range = damage * (GameData.skillLevels[10] << 1) / 100;
            else if (element == 4)
                range = damage * (GameData.skillLevels[11] << 1) / 100;
            if (range == 0)
                range = 0;
            damage -= range;
        }
        return damage;
    }

    /**
     * Adds experience scaled by expMultiplier and levels up at most once per call. Experience
     * restarts at 0 on a level up, so any amount above the threshold is dropped.
     */
    private static void gainExp(int exp)
    {
        int maxExp;

        // With expMultiplier 3, a 40-point kill adds 120.
        GameScreen.experience += exp * GameScreen.expMultiplier;

        // check for level up
        maxExp = GameScreen.expForNextLevel();
        if (GameScreen.experience >= maxExp)
        {
            GameScreen.level += 1;
            GameScreen.experience = 0;

            GameView.spawnObject(-1, -1, -4, 0, 0, -32752, 0, GameView.player.posX, GameView.player.posY);

            // Each level grants one skill point and one stat point, raises both maxima, and
            // restores HP and MP fully.
            GameScreen.skillPoints += 1;
            GameScreen.statPoints += 1;
            GameView.player.maxHealth = (short) GameScreen.calcMaxHp();
            GameScreen.maxMp = (short) GameScreen.calcMaxSp();

            // full restore HP and MP
            GameView.player.health = GameView.player.maxHealth;
            GameScreen.currentMp = GameScreen.maxMp;

            GameView.spawnObject(-1, -1, 24, 0, 0, -32752, 0, GameView.player.posX, GameView.player.posY);

            GameScreen.levelUpFlash = true;
        }
    }

    /**
     * slot is an inventory position, not an item id.
     */
    private static void useItem(int slot)
    {
        int item;
        boolean b;

        // 127 marks an empty slot
        if ((item = GameScreen.inventory.get(slot)) != 127)
        {
            // Only an item whose effect applied is removed. An item with neither an HP nor an MP
            // value stays in the inventory.
            if ((b = applyItemEffect(item)) == true)
            {
                // clear slot
                GameScreen.inventory.remove(slot);
            }
        }
        // Positions may shift after a removal, so the hotkey positions are looked up again.
        refreshItemHotkeys();
    }

    /**
     * itemStats holds three values per item: HP, MP and price. HP wins, so an item with both
     * values only heals. MP is clamped to maxMp. Returns false when both are 0.
     */
    private static boolean applyItemEffect(int itemId)
    {
        short health, mana;

        health = GameData.itemStats[(itemId * 3) + 0];
        mana = GameData.itemStats[(itemId * 3) + 1];
        if (health != 0)
        {
            GameView.player.changeHealth(health);
        }
        else
        {
            if (mana != 0)
            {
                GameScreen.currentMp += mana;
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

    /**
     * Inserts an equipment id into bag in ascending order, with equal ids placed before existing
     * ones. Adding 7 to [3, 7, 9] inserts at position 1, giving [3, 7, 7, 9]. force skips the
     * 20-entry limit, and false is returned only when the bag is full and force is false.
     */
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

    /**
     * Empties all four skill slots and marks their cooldowns as ready (-1).
     */
    private static void clearSkillHotkeys()
    {
        for (int j = 0; j < GameScreen.skillHotkeys.length; j++)
        {
            GameScreen.skillHotkeys[j] = -1;
            GameScreen.skillCooldowns[j] = -1;
        }
    }

    /**
     * Binds spellId to slot after removing it from any other slot. The new slot's cooldown starts
     * at 0, so the skill must wait one full cooldown before useSkillSlot accepts it.
     */
    private static void assignSkillHotkey(int slot, int spellId)
    {
        for (int j = 0; j < GameScreen.skillHotkeys.length; j++)
        {
            if (GameScreen.skillHotkeys[j] == spellId)
            {
                GameScreen.skillHotkeys[j] = -1;
                GameScreen.skillCooldowns[j] = -1;
            }
        }
        GameScreen.skillHotkeys[slot] = spellId;
        GameScreen.skillCooldowns[slot] = 0;
    }

    /**
     * Casts the skill in a HUD slot. skillParams holds three values per skill: 0 whether it may be
     * slotted, 1 its cooldown in frames, and 2 its MP cost. A cast needs the cooldown at -1 and
     * enough MP, and its effect depends on the skill id.
     */
    private static void useSkillSlot(int slot)
    {
        byte mp;
        int spellId;
        int j;

        // empty
        if ((spellId = GameScreen.skillHotkeys[slot]) == -1)
            return;

        // mana required for this spell
        mp = GameData.skillParams[(spellId * 3) + 2];

        // The warnings are separate from the cast test below. A cooldown of exactly 0 shows no
        // warning and also casts nothing.
        if (GameScreen.skillCooldowns[slot] > 0)
            GameScreen.setMessage((byte) 5, 0);
        // not enough MP
        else if (GameScreen.currentMp < mp)
            GameScreen.setMessage((byte) 6, 0);

        if (GameScreen.skillCooldowns[slot] == -1)
        {
            // enough MP
            if (GameScreen.currentMp >= mp)
            {
                // spell power
                j = GameData.skillLevels[spellId];

                // Skill power is the skill's level. Skill 0 heals 10 per level, 4 and 5 start
                // attack actions, 12 to 15 record the buff, 16 to 20 start a spell whose effect
                // updateTurn applies, and 21 restores 5 MP per level.
                switch (spellId)
                {
                    case 0:
                        GameView.player.changeHealth(j * 10);
                        GameView.spawnObject(-1, -1, 24, 0, 0, -32752, 0, GameView.player.posX, GameView.player.posY);
                        break;

                    // Dash starts only from battle stance or battle walk.
                    case 4:
                        if (GameView.player.actionId == ACTION_BATTLE_STAND || GameView.player.actionId == ACTION_BATTLE_WALK)
                            GameView.player.setAction(ACTION_DASH, false);
                        break;

                    // Fire slash starts from any action.
                    case 5:
                        GameView.player.setAction(ACTION_FIRE_SLASH, false);
                        break;

                    // The buff id is recorded at once. buffTimer is set to 0 only when the
                    // CAST_BUFF animation reaches frameTimer 1 in updateTurn, and getEffectiveStat
                    // checks buffTimer.
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        if (GameView.player.actionId == ACTION_BATTLE_STAND)
                            GameView.player.setAction(ACTION_CAST_BUFF, false);
                        ((BossActor) GameView.player).buffSkillId = spellId;
                        break;

                    // The spell id is kept in selectedSkill, which updateTurn and performAttack
                    // read while the cast plays out.
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        GameScreen.selectedSkill = spellId;
                        GameView.player.setAction(ACTION_CAST_MAGIC, false);
                        break;

                    // The MP gain is applied before the cost is subtracted below. At level 4 with
                    // a cost of 5 the net gain is 20 - 5 = 15, unless the clamp at maxMp cut the
                    // gain.
                    case 21:
                        GameScreen.currentMp += j * 5;

                        if (GameScreen.currentMp > GameScreen.maxMp)
                            GameScreen.currentMp = GameScreen.maxMp;
                        GameView.spawnObject(-1, -1, 25, 0, 0, -32752, 0, GameView.player.posX, GameView.player.posY);
                        break;
                }

                // Every cast, including a skill id with no case above, restarts the cooldown and
                // spends the MP.
                GameScreen.skillCooldowns[slot] = 0;
                GameScreen.currentMp -= mp;
            }
        }
    }

    private static void clearItemHotkeys()
    {
        for (int j = 0; j < GameScreen.itemHotkeys.length; j++)
        {
            GameScreen.itemHotkeys[j] = -1;
        }
    }

    private static void assignItemHotkey(int slot, int itemId)
    {
        // An item id can occupy only one of the two slots.
        for (int j = 0; j < GameScreen.itemHotkeys.length; j++)
        {
            if (GameScreen.itemHotkeys[j] == itemId)
                GameScreen.itemHotkeys[j] = -1;
        }
        GameScreen.itemHotkeys[slot] = itemId;
        refreshItemHotkeys();
    }

    /**
     * itemHotkeyIndex caches the inventory position of each hotkey item, as given by indexOf. It
     * must be recomputed after every inventory change, and an id no longer found empties its slot.
     */
    private static void refreshItemHotkeys()
    {
        // look up the inventory positions of the assigned items
        GameScreen.itemHotkeyIndex[0] = GameScreen.inventory.indexOf(GameScreen.itemHotkeys[0]);
        GameScreen.itemHotkeyIndex[1] = GameScreen.inventory.indexOf(GameScreen.itemHotkeys[1]);
        if (GameScreen.itemHotkeyIndex[0] == -1)
            GameScreen.itemHotkeys[0] = -1;
        if (GameScreen.itemHotkeyIndex[1] == -1)
            GameScreen.itemHotkeys[1] = -1;
    }

    /**
     * Uses the item bound to an item hotkey at its cached position. It then spawns the HP or MP
     * effect chosen from the item id's own values, HP first.
     */
    private static void useItemHotkey(int slot)
    {
        int id;

        if ((id = GameScreen.itemHotkeys[slot]) != -1)
        {
            // itemHotkeyIndex must be current here; refreshItemHotkeys at the end keeps it current
            // for the next use.
            GameScreen.useItem(GameScreen.itemHotkeyIndex[slot]);
            // health effect
            if (GameData.itemStats[(id * 3) + 0] != 0)
            {
                GameView.spawnObject(-1, -1, 24, 0, 0, -32752, 0, GameView.player.posX, GameView.player.posY);
            }
            else if (GameData.itemStats[(id * 3) + 1] != 0)
            {
                GameView.spawnObject(-1, -1, 25, 0, 0, -32752, 0, GameView.player.posX, GameView.player.posY);
            }
        }
        refreshItemHotkeys();
    }

    /*
     * Sets the given mode and resets its itemHotkeys.
     */
    public static void resetCounters(byte i)
    {
        // Switches to menu screen i and zeroes the tick counter, cursor, scroll, sub-step and
        // skill-grid state. mainMenuRow and the dialog fields are left as they are.
        GameScreen.menuScreen = i;
        GameScreen.cellScale = 0;
        GameScreen.counterB = 0;
        GameScreen.counterC = 0;
        GameScreen.subState = 0;
        GameScreen.skillTreeScrollX = 0;
        GameScreen.skillTreeScrollY = 0;
        GameScreen.skillDetailButton = 0;
    }

    /*
     * Computes how many text lines fit into the two window layouts.
     */
    private static void computeLayout()
    {
        // Play always begins with the scene showing.
        GameScreen.menuScreen = 0;
        RandomUtil.setSeed(RandomUtil.seed);

        // This counts the text lines left after reserving space for three rows (equipListRows) or two
        // rows (itemListRows) plus one line. For example, with screenHeight 208 and a 14-pixel line, this
        // gives 9 and 10.
        equipListRows = (byte) (((TileGrid.screenHeight - 8) - ((RandomUtil.fontHeight + RandomUtil.lineGap) * 3 + 4) - (RandomUtil.fontHeight + RandomUtil.lineGap + 2)) / (RandomUtil.lineGap + RandomUtil.fontHeight));
        itemListRows = (byte) (((TileGrid.screenHeight - 8) - ((RandomUtil.fontHeight + RandomUtil.lineGap) * 2 + 4) - (RandomUtil.fontHeight + RandomUtil.lineGap + 2)) / (RandomUtil.lineGap + RandomUtil.fontHeight));
    }

    /*
     * Releases the animation images and the map.
     */
    private static void refreshSprites()
    {
        // Runs when leaving play. Every animation's images and the map are released, and stage 20
        // of advanceStage reloads the images.
        for (int i = 0; i < GameView.animations.length; i++)
        {
            if (GameView.animations[i] != null)
            {
                GameView.animations[i].releaseImages();
            }
        }

        GameView.releaseMap();
    }

    /**
     * After an item was used or thrown away. The cursor is adjusted only when the inventory
     * actually shrank. An emptied inventory returns to the main menu.
     */
    private static void fitItemCursor(byte totalInventory) {
        if (inventory.size() != totalInventory) {
            // Scrolling back a row is preferred. The cursor itself moves up only when the list is
            // not scrolled and now points past the end.
            if (counterC > 0) {
                counterC--;
            } else if (counterB >= inventory.size()) {
                counterB--;
                if (counterB < 0) {
                    counterB = 0;
                }
            }
        }
        if (inventory.size() == 0) {
            resetCounters((byte) 2);
        }
    }

    // Handles input for the open menu screen; with no menu open, advances the game world instead.
    private void runStateMachine() {
        // One tick of play: an open menu screen takes the input, otherwise the world runs.
        if (menuScreen != 0) {
            // Raised on every menu tick for every screen, before that screen's own logic.
            cellScale++;
            switch (menuScreen) {
                // Screen 1 is the box-opening animation: three ticks, then the main menu.
                case 1:
                    if (cellScale <= 3) {
                        return;
                    }
                    resetCounters((byte) 2);
                    return;
                case 2:
                    // mainMenuRow is the main-menu cursor, kept in 0 to 5. Entries 0 to 5 open
                    // states 3, 4, 5, 6, 7 and 14.
                    if (BaseCanvas.isHeld(2)) {
                        // The main menu steps its row with isHeld on masks 2 and 1, clamping at 0
                        // and 5 without wrapping.
                        mainMenuRow++;
                        if (mainMenuRow >= 6) {
                            mainMenuRow = 5;
                            return;
                        }
                        return;
                    } else if (BaseCanvas.isHeld(1)) {
                        mainMenuRow--;
                        if (mainMenuRow < 0) {
                            mainMenuRow = 0;
                            return;
                        }
                        return;
                    } else if (BaseCanvas.isConfirmPressed()) {
                        if (mainMenuRow == 0) {
                            resetCounters((byte) 3);
                            return;
                        } else if (mainMenuRow == 1) {
                            resetCounters((byte) 4);
                            return;
                        } else if (mainMenuRow == 2) {
                            // Entering the item screen wraps the first item's description, which
                            // its hint panel draws. An empty inventory shows a message instead,
                            // and closing it returns to this menu (subState 6).
                            resetCounters((byte) 5);
                            if (inventory.size() == 0) {
                                setSingleMessage(GameData.uiTexts[59]);
                                subState = 6;
                                return;
                            } else
                                RandomUtil.wrapText(GameData.itemInfos[(inventory.get(0) << 1) + 1], null, (TileGrid.screenWidth - 8) - (RandomUtil.padding << 1));
                            return;
                        } else if (mainMenuRow == 3) {
                            resetCounters((byte) 6);
                            return;
                        } else if (mainMenuRow == 4) {
                            resetCounters((byte) 7);
                            return;
                        } else if (mainMenuRow == 5) {
                            resetCounters((byte) 14);
                            return;
                        } else {
                            return;
                        }
                    } else if (BaseCanvas.isBackPressed()) {
                        resetCounters((byte) 0);
                        return;
                    } else {
                        return;
                    }
                case 3:
                    // Stat allocation: rows 0 to 2 are attack, defence and agility. Confirm asks
                    // before spending a point, or says that none are left.
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB++;
                            if (counterB > 2) {
                                counterB = 2;
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB--;
                            if (counterB < 0) {
                                counterB = 0;
                            }
                        }
                        if (BaseCanvas.isConfirmPressed()) {
                            if (statPoints > 0) {
                                String label = null;
                                if (counterB == 0) {
                                    label = GameData.uiTexts[7];
                                } else if (counterB == 1) {
                                    label = GameData.uiTexts[8];
                                } else if (counterB == 2) {
                                    label = GameData.uiTexts[9];
                                }
                                // The question names the chosen stat with uiTexts[7] to [9];
                                // subState 1 waits for its answer.
                                setMessageLines(label, GameData.uiTexts[39]);
                                subState = 1;
                                return;
                            }
                            setSingleMessage(GameData.uiTexts[64]);
                            subState = 2;
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            resetCounters((byte) 2);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            // statPoints is checked again on confirm, so a point is never spent
                            // when none remain. counterB 0, 1 and 2 raise attack, defence and agility.
                            if (choiceResult == 0 && statPoints > 0) {
                                statPoints--;
                                if (counterB == 0) {
                                    baseAttack++;
                                } else if (counterB == 1) {
                                    baseDefense++;
                                } else if (counterB == 2) {
                                    baseAgility++;
                                }
                            }
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            subState = 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 4:
                    // The equipment list shows the occupied equipped slots first, then the bag.
                    // A row below usedSlots is an equipped slot, and a row at or above it is bag
                    // entry row - usedSlots. With 2 slots in use, row 3 is bag element 1.
                    int usedSlots = 0;
                    for (int i = 0; i < 4; i++) {
                        if (equipped[i] != -1) {
                            usedSlots++;
                        }
                    }
                    // Row count of the equipment list: occupied equipped slots plus bag entries.
                    byte totalItems = (byte) (usedSlots + bag.size());
                    byte maxVisible = equipListRows;
                    if (subState == 0) {
                        // Down moves the cursor within the visible rows, then scrolls. With 12
                        // entries and 9 rows, the cursor stops at row 8 and counterC rises until
                        // counterC + counterB reaches 11, so the offset tops out at 3.
                        if (BaseCanvas.isHeld(2)) {
                            counterB++;
                            if (totalItems <= maxVisible) {
                                if (counterB >= totalItems) {
                                    counterB = (byte) (totalItems - 1);
                                }
                            } else if (counterB >= maxVisible) {
                                counterB = (byte) (maxVisible - 1);
                                counterC++;
                                if (counterC + counterB >= totalItems - 1) {
                                    counterC = (byte) ((totalItems - 1) - counterB);
                                }
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB--;
                            if (totalItems <= maxVisible) {
                                if (counterB < 0) {
                                    counterB = 0;
                                }
                            } else if (counterB < 0) {
                                counterB = 0;
                                counterC--;
                                if (counterC < 0) {
                                    counterC = 0;
                                }
                            }
                        }
                        if (BaseCanvas.isConfirmPressed()) {
                            // Only bag rows offer the equip and throw-away choices. An equipped
                            // row shows message uiTexts[33] instead.
                            if (counterC + counterB >= usedSlots) {
                                setMenuItems(new String[]{GameData.uiTexts[32], GameData.uiTexts[34]});
                                subState = 1;
                                cellScale = 0;
                                return;
                            }
                            // Equipped rows cannot be equipped again or thrown away from this
                            // screen.
                            setSingleMessage(GameData.uiTexts[33]);
                            subState = 2;
                            cellScale = 0;
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            resetCounters((byte) 2);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        // Choices that open a follow-up prompt are handled while dialogPhase is 3.
                        // Closing choices are handled once it is 0, where -1 means no option was
                        // picked.
                        if (dialogPhase == 3) {
                            if (choiceResult == 1) {
                                // Option 1, while dialogPhase is 3, opens a yes/no prompt for
                                // throwing away the bag entry. subState 3 removes it only on
                                // choice 0.
                                Byte entry = (Byte) bag.elementAt((counterC + counterB) - usedSlots);
                                setMessageLines(GameData.equipmentNames[entry.byteValue()], GameData.uiTexts[35]);
                                subState = 3;
                                cellScale = 0;
                                return;
                            }
                            return;
                        } else if (dialogPhase == 0) {
                            // Only choice 0 arrives here with a result, since choice 1 replaced
                            // the dialog during phase 3. -1 means back.
                            if (choiceResult != -1) {
                                Byte entry = (Byte) bag.elementAt((counterC + counterB) - usedSlots);
                                byte itemId = entry.byteValue();
                                if (choiceResult == 0) {
                                    // equipmentStats holds seven values per equipment id: value 5 is
                                    // the equipped slot (0 to 3) the piece fills, value 6 its
                                    // shop price. For id 4 the slot is at 33 and the price at 34.
                                    int slotId = GameData.equipmentStats[(itemId * 7) + 5];
                                    bag.removeElementAt((counterC + counterB) - usedSlots);
                                    // A piece already in the target slot goes back into the bag
                                    // with force, so equipping works even with 20 bag entries.
                                    if (equipped[slotId] != -1) {
                                        addItem(equipped[slotId], true);
                                    }
                                    equipped[slotId] = (byte) itemId;
                                    // Any equipment change empties all four skill slots.
                                    clearSkillHotkeys();
                                    subState = 0;
                                    cellScale = 0;
                                    return;
                                }
                                return;
                            }
                            subState = 0;
                            cellScale = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 2) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            subState = 0;
                            cellScale = 0;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult == 0) {
                                // Throwing away removes the bag entry. The cursor is then fitted
                                // to the shorter list the same way fitItemCursor does it.
                                bag.removeElementAt((counterC + counterB) - usedSlots);
                                byte totalItems2 = (byte) (usedSlots + bag.size());
                                if (counterC > 0) {
                                    counterC--;
                                } else if (counterB >= totalItems2) {
                                    counterB--;
                                    if (counterB < 0) {
                                        counterB = 0;
                                    }
                                }
                            }
                            subState = 0;
                            cellScale = 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 5:
                    // Read before any change in this tick, so fitItemCursor can tell whether using
                    // or throwing away shrank the inventory.
                    byte totalInventory = (byte) inventory.size();
                    byte maxVisible2 = itemListRows;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB++;
                            if (totalInventory <= maxVisible2) {
                                if (counterB >= totalInventory) {
                                    counterB = (byte) (totalInventory - 1);
                                }
                            } else if (counterB >= maxVisible2) {
                                counterB = (byte) (maxVisible2 - 1);
                                counterC++;
                                if (counterC + counterB >= totalInventory - 1) {
                                    counterC = (byte) ((totalInventory - 1) - counterB);
                                }
                            }
                            // The description is rewrapped after each move, so the hint panel
                            // follows the cursor.
                            RandomUtil.wrapText(GameData.itemInfos[(inventory.get(counterC + counterB) << 1) + 1], null, (TileGrid.screenWidth - 8) - (RandomUtil.padding << 1));
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB--;
                            if (totalInventory <= maxVisible2) {
                                if (counterB < 0) {
                                    counterB = 0;
                                }
                            } else if (counterB < 0) {
                                counterB = 0;
                                counterC--;
                                if (counterC < 0) {
                                    counterC = 0;
                                }
                            }
                            RandomUtil.wrapText(GameData.itemInfos[(inventory.get(counterC + counterB) << 1) + 1], null, (TileGrid.screenWidth - 8) - (RandomUtil.padding << 1));
                        }
                        if (BaseCanvas.isConfirmPressed()) {
                            int selectedIndex = inventory.get(counterC + counterB);
                            // itemStats holds three values per item id. Value 2 is the buy price.
                            // When values 0 and 1 are both zero, only the single-option menu
                            // (subState 5) is offered. For id 5 the values sit at 15, 16 and 17.
                            if (GameData.itemStats[(selectedIndex * 3) + 0] == 0 && GameData.itemStats[(selectedIndex * 3) + 1] == 0) {
                                setMenuItems(new String[]{GameData.uiTexts[34]});
                                subState = 5;
                            } else {
                                setMenuItems(new String[]{GameData.uiTexts[31], GameData.uiTexts[24], GameData.uiTexts[34]});
                                subState = 1;
                            }
                            cellScale = 0;
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            resetCounters((byte) 2);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        // Choices that open a follow-up act in phase 3, before the list has
                        // closed. Closing without one returns to the list at phase 0.
                        if (dialogPhase == 3) {
                            if (choiceResult == 0) {
                                subState = 2;
                                cellScale = 0;
                                // The confirmation carries the inventory position through
                                // dialogItem, and drawDialog shows that item's effect from it.
                                setConfirmPrompt((byte) (counterC + counterB));
                                return;
                            } else if (choiceResult == 1) {
                                subState = 3;
                                cellScale = 0;
                                setMenuItems(new String[]{GameData.uiTexts[29], GameData.uiTexts[30]});
                                return;
                            } else if (choiceResult == 2) {
                                subState = 4;
                                cellScale = 0;
                                setMessageLines(GameData.itemInfos[inventory.get(counterC + counterB) << 1], GameData.uiTexts[35]);
                                return;
                            } else {
                                return;
                            }
                        } else if (dialogPhase == 0) {
                            subState = 0;
                            cellScale = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 2) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult != -1) {
                                if (choiceResult == 0) {
                                    useItem(counterC + counterB);
                                    // Passing the count from before the use lets fitItemCursor
                                    // adjust only when an item ran out and its row vanished.
                                    fitItemCursor(totalInventory);
                                } else if (choiceResult == 1) {
                                    System.out.println("no");
                                }
                            }
                            subState = 0;
                            cellScale = 0;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult != -1) {
                                int selectedIndex2 = inventory.get(counterC + counterB);
                                if (choiceResult == 0) {
                                    // Choices 0 and 1 bind the item to hotkey 0 or 1.
                                    // assignItemHotkey clears the other hotkey if it held the same
                                    // item.
                                    assignItemHotkey(0, selectedIndex2);
                                } else if (choiceResult == 1) {
                                    assignItemHotkey(1, selectedIndex2);
                                }
                            }
                            subState = 0;
                            cellScale = 0;
                            return;
                        }
                        return;
                    } else if (subState == 4) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult != -1) {
                                if (choiceResult == 0) {
                                    System.out.println("yes");
                                    // Throwing away removes at the selected position, and the
                                    // hotkey positions are looked up again.
                                    inventory.remove(counterC + counterB);
                                    fitItemCursor(totalInventory);
                                    refreshItemHotkeys();
                                } else if (choiceResult == 1) {
                                    System.out.println("no");
                                }
                            }
                            subState = 0;
                            cellScale = 0;
                            return;
                        }
                        return;
                    } else if (subState == 5) {
                        updateMenuState();
                        if (dialogPhase == 3) {
                            if (choiceResult == 0) {
                                subState = 4;
                                cellScale = 0;
                                setMessageLines(GameData.itemInfos[inventory.get(counterC + counterB) << 1], GameData.uiTexts[35]);
                                return;
                            }
                            return;
                        } else if (dialogPhase == 0) {
                            subState = 0;
                            cellScale = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 6) {
                        // Shown when the item screen opens on an empty inventory; closing it
                        // returns to the main menu.
                        updateMenuState();
                        if (dialogPhase == 0) {
                            resetCounters((byte) 2);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                // Skill grid of 4 rows and 9 columns, with counterB as the row and counterC as the
                // column. indexMap gives each cell's skill id, or -1 for an empty cell.
                case 6:
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(1)) {
                            counterB--;
                            if (counterB < 0) {
                                counterB = 0;
                            }
                        } else if (BaseCanvas.isHeld(2)) {
                            counterB++;
                            if (counterB >= 4) {
                                counterB = 3;
                            }
                            // Snap to an occupied column when the row below has a gap here
                            if (GameData.indexMap[(counterB * 9) + counterC] == -1) {
                                // After a downward move onto an empty cell, row 2 snaps to column
                                // 1, 3 or 6 and row 3 snaps to column 3, depending on where the
                                // cursor came from.
                                if (counterB == 2) {
                                    counterC = (byte) (counterC <= 1 ? 1 : counterC <= 4 ? (byte) 3 : (byte) 6);
                                } else if (counterB == 3) {
                                    counterC = 3;
                                }
                            }
                        } else if (BaseCanvas.isHeld(4)) {
                            // Moving sideways skips empty cells. From column 4, with columns 5 and
                            // 6 empty and 7 used, step counts up to 3 and the cursor lands on 7.
                            // With no used cell in that direction, it stays put.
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
                                counterC = 0;
                            }
                        } else if (BaseCanvas.isHeld(8)) {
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
                                counterC = 8;
                            }
                        }
                        // Confirm opens the detail view of the selected skill, with its
                        // description as scroll text.
                        if (BaseCanvas.isConfirmPressed()) {
                            subState = 1;
                            skillDetailButton = 0;
                            byte skillId = GameData.indexMap[(counterB * 9) + counterC];
                            // skillDescriptions holds two strings per skill: index 2 * id is the
                            // name and 2 * id + 1 the text shown here.
                            setScrollText(GameData.skillDescriptions[(skillId << 1) + 1], TileGrid.screenWidth - 8);
                        }
                        if (BaseCanvas.isBackPressed()) {
                            resetCounters((byte) 2);
                            return;
                        }
                        return;
                    } else if (subState == 1) {
                        handleScrollKeys();
                        // In the detail view, right selects slot assignment (skillDetailButton 1) and left
                        // selects levelling up (skillDetailButton 0). Fire acts on whichever is selected.
                        if (BaseCanvas.isHeld(8)) {
                            skillDetailButton = 1;
                        } else if (BaseCanvas.isHeld(4)) {
                            skillDetailButton = 0;
                        }
                        if (BaseCanvas.isConfirmPressed()) {
                            byte skillId = GameData.indexMap[(counterB * 9) + counterC];
                            boolean prereqMet = true;
                            // skillLinks holds, for each grid cell, the cell indices (row * 9 +
                            // col) of its prerequisites. Each one is mapped through indexMap to a
                            // skill id and counts as met once that skill's level in skillLevels is
                            // nonzero. A cell with an empty link list always counts as met.
                            for (int i = 0; i < GameData.skillLinks[(counterB * 9) + counterC].length; i++) {
                                if (GameData.skillLevels[GameData.indexMap[GameData.skillLinks[(counterB * 9) + counterC][i]]] == 0) {
                                    prereqMet = false;
                                    break;
                                }
                            }
                            // The checks run in a fixed order: prerequisites first, then skillPoints,
                            // then the level cap of 9. Only the first failing check's message is
                            // shown.
                            if (skillDetailButton == 0) {
                                if (!prereqMet) {
                                    subState = 4;
                                    setSingleMessage(GameData.uiTexts[38]);
                                } else if (skillPoints == 0) {
                                    subState = 4;
                                    setSingleMessage(GameData.uiTexts[36]);
                                } else if (GameData.skillLevels[skillId] >= 9) {
                                    subState = 4;
                                    setSingleMessage(GameData.uiTexts[37]);
                                } else {
                                    subState = 3;
                                    setMessageLines(GameData.skillDescriptions[skillId << 1], GameData.uiTexts[39]);
                                }
                            } else if (skillDetailButton == 1 && GameData.skillParams[(skillId * 3) + 0] == 1) {
                                // Slotting is offered only for skills whose first skillParams
                                // value is 1. It also needs at least level 1 and met
                                // prerequisites, and the four-entry list picks the slot.
                                if (GameData.skillLevels[skillId] < 1) {
                                    subState = 4;
                                    setSingleMessage(GameData.uiTexts[40]);
                                } else if (!prereqMet) {
                                    subState = 4;
                                    setSingleMessage(GameData.uiTexts[38]);
                                } else {
                                    setMenuItems(new String[]{GameData.uiTexts[25], GameData.uiTexts[26], GameData.uiTexts[27], GameData.uiTexts[28]});
                                    subState = 2;
                                }
                            }
                        }
                        if (BaseCanvas.isBackPressed()) {
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult != -1) {
                                // choiceResult is the chosen slot, 0 to 3.
                                assignSkillHotkey(choiceResult, GameData.indexMap[(counterB * 9) + counterC]);
                            }
                            subState = 1;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult == 0) {
                                byte skillId = GameData.indexMap[(counterB * 9) + counterC];
                                // Energy and level are checked again when the prompt closes, so
                                // confirming never spends skillPoints below zero or raises a level past
                                // 9.
                                if (skillPoints > 0 && GameData.skillLevels[skillId] < 9) {
                                    GameData.skillLevels[skillId]++;
                                    skillPoints--;
                                    // Levels in skills 6 and 7 raise the maxima at once. Current
                                    // HP and MP are not raised.
                                    if (skillId == 6) {
                                        GameView.player.maxHealth = (short) calcMaxHp();
                                    } else if (skillId == 7) {
                                        maxMp = (short) calcMaxSp();
                                    }
                                }
                            }
                            subState = 1;
                            return;
                        }
                        return;
                    } else if (subState == 4) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            subState = 1;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 7:
                    // Options list, rows 0 to 3: save, volume, help and quit.
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB++;
                            if (counterB > 3) {
                                counterB = 3;
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB--;
                            if (counterB < 0) {
                                counterB = 0;
                            }
                        }
                        if (BaseCanvas.isConfirmPressed()) {
                            // Option 0 depends on gameWon. On map 127 it shows only a notice.
                            // On other maps it starts the timed save. Before the game is finished
                            // it calls selectOption(10) instead.
                            if (counterB == 0) {
                                if (gameWon) {
                                    if (GameView.mapId == 127) {
                                        setSingleMessage(GameData.uiTexts[84]);
                                        subState = 5;
                                    } else {
                                        cellScale = 0;
                                        subState = 4;
                                        setSingleMessage(GameData.uiTexts[86]);
                                    }
                                } else {
                                    // Before the game is won, the first entry opens purchase offer
                                    // 10 instead, whose reward sets gameWon.
                                    selectOption(10);
                                    return;
                                }
                            } else if (counterB == 1) {
                                subState = 1;
                            } else if (counterB == 2) {
                                subState = 2;
                                setScrollText(GameData.uiTexts[41], TileGrid.screenWidth - 8);
                            } else if (counterB == 3) {
                                // A dialog with only a question. Choosing 0 returns to the title
                                // menu (state 2) without saving.
                                subState = 3;
                                setMessageLines(null, GameData.uiTexts[22]);
                            }
                        }
                        if (BaseCanvas.isBackPressed()) {
                            resetCounters((byte) 2);
                            return;
                        }
                        return;
                    } else if (subState == 1) {
                        handleVolumeKeys();
                        if (BaseCanvas.isBackPressed()) {
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        handleScrollKeys();
                        if (BaseCanvas.isBackPressed()) {
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult == 0) {
                                setNextState((byte) 2);
                            }
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 4) {
                        updateMenuState();
                        // The save notice stays up for five menu ticks before saveGame runs,
                        // because cellScale was reset to 0 when this step began and rises once per
                        // tick.
                        if (cellScale >= 5) {
                            saveGame();
                            subState = 5;
                            setSingleMessage(GameData.uiTexts[42]);
                            return;
                        }
                        return;
                    } else if (subState == 5) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            subState = 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 8:
                    if (subState == 0) {
                        // The shop root builds its five-entry list on its first tick. Choices 0 to
                        // 3 open buying items, selling items, buying equipment and selling
                        // equipment; choice 4 or back returns to the scene.
                        setMenuItems(new String[]{GameData.uiTexts[43], GameData.uiTexts[44], GameData.uiTexts[45], GameData.uiTexts[46], GameData.uiTexts[47]});
                        subState = 1;
                        return;
                    } else if (subState == 1) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult != -1) {
                                // resetCounters leaves counterB and counterC at 0, so the first
                                // shop entry's description is wrapped for the hint panel.
                                if (choiceResult == 0) {
                                    resetCounters((byte) 9);
                                    RandomUtil.wrapText(GameData.itemInfos[(GameData.shopItemIds[counterC + counterB] << 1) + 1], null, (TileGrid.screenWidth - 8) - (RandomUtil.padding << 1));
                                    return;
                                } else if (choiceResult == 1) {
                                    resetCounters((byte) 10);
                                    if (inventory.size() == 0) {
                                        setSingleMessage(GameData.uiTexts[59]);
                                        subState = 3;
                                        return;
                                    } else
                                        RandomUtil.wrapText(GameData.itemInfos[(inventory.get(counterC + counterB) << 1) + 1], null, (TileGrid.screenWidth - 8) - (RandomUtil.padding << 1));
                                    return;
                                } else if (choiceResult == 2) {
                                    resetCounters((byte) 11);
                                    return;
                                } else if (choiceResult == 3) {
                                    // An empty bag shows message uiTexts[62] and then returns to
                                    // the shop root.
                                    resetCounters((byte) 12);
                                    if (bag.size() == 0) {
                                        setSingleMessage(GameData.uiTexts[62]);
                                        subState = 3;
                                        return;
                                    }
                                    return;
                                } else if (choiceResult == 4) {
                                    resetCounters((byte) 0);
                                    return;
                                } else {
                                    return;
                                }
                            }
                            resetCounters((byte) 0);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 9:
                    byte totalSlots = (byte) GameData.shopItemIds.length;
                    // One list row is given to the gold line, so one fewer row is shown than
                    // itemListRows.
                    int visibleRows = this.itemListRows - 1;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB++;
                            if (totalSlots <= visibleRows) {
                                if (counterB >= totalSlots) {
                                    counterB = (byte) (totalSlots - 1);
                                }
                            } else if (counterB >= visibleRows) {
                                counterB = (byte) (visibleRows - 1);
                                counterC++;
                                if (counterC + counterB >= totalSlots - 1) {
                                    counterC = (byte) ((totalSlots - 1) - counterB);
                                }
                            }
                            RandomUtil.wrapText(GameData.itemInfos[(GameData.shopItemIds[counterC + counterB] << 1) + 1], null, (TileGrid.screenWidth - 8) - (RandomUtil.padding << 1));
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB--;
                            if (totalSlots <= visibleRows) {
                                if (counterB < 0) {
                                    counterB = 0;
                                }
                            } else if (counterB < 0) {
                                counterB = 0;
                                counterC--;
                                if (counterC < 0) {
                                    counterC = 0;
                                }
                            }
                            RandomUtil.wrapText(GameData.itemInfos[(GameData.shopItemIds[counterC + counterB] << 1) + 1], null, (TileGrid.screenWidth - 8) - (RandomUtil.padding << 1));
                        }
                        if (BaseCanvas.isConfirmPressed()) {
                            byte itemId = GameData.shopItemIds[counterC + counterB];
                            // The price comes from itemStats value 2. The buy fails when gold is
                            // short, and also when the inventory already holds 99 or more of the
                            // item. The count is looked up only when the item is present, and
                            // stays 0 otherwise.
                            short cost = GameData.itemStats[(itemId * 3) + 2];
                            int itemIdx = inventory.indexOf(itemId);
                            int currentCount = 0;
                            if (itemIdx >= 0) {
                                currentCount = inventory.getCount(itemIdx);
                            }
                            if (gold < cost) {
                                setSingleMessage(GameData.uiTexts[54]);
                                subState = 2;
                                return;
                            } else if (currentCount >= 99) {
                                setSingleMessage(GameData.uiTexts[48]);
                                subState = 2;
                                return;
                            } else {
                                // Opens the buy quantity picker. updateMenuState limits the count
                                // by gold and by the 99 cap.
                                setSubMenu(itemId, 0);
                                subState = 1;
                                return;
                            }
                        } else if (BaseCanvas.isBackPressed()) {
                            resetCounters((byte) 8);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult != -1) {
                                byte itemId = GameData.shopItemIds[counterC + counterB];
                                short price = GameData.itemStats[(itemId * 3) + 2];
                                // choiceResult is the chosen quantity, at least 1. Buying 3 at
                                // price 40 spends 120 and adds the item three times.
                                gold -= price * choiceResult;
                                if (gold < 0) {
                                    gold = 0;
                                }
                                for (int n = 0; n < choiceResult; n++) {
                                    inventory.add(itemId);
                                }
                            }
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            subState = 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 10:
                    byte totalInv = (byte) inventory.size();
                    int visibleRows2 = this.itemListRows - 1;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB++;
                            if (totalInv <= visibleRows2) {
                                if (counterB >= totalInv) {
                                    counterB = (byte) (totalInv - 1);
                                }
                            } else if (counterB >= visibleRows2) {
                                counterB = (byte) (visibleRows2 - 1);
                                counterC++;
                                if (counterC + counterB >= totalInv - 1) {
                                    counterC = (byte) ((totalInv - 1) - counterB);
                                }
                            }
                            RandomUtil.wrapText(GameData.itemInfos[(inventory.get(counterC + counterB) << 1) + 1], null, (TileGrid.screenWidth - 8) - (RandomUtil.padding << 1));
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB--;
                            if (totalInv <= visibleRows2) {
                                if (counterB < 0) {
                                    counterB = 0;
                                }
                            } else if (counterB < 0) {
                                counterB = 0;
                                counterC--;
                                if (counterC < 0) {
                                    counterC = 0;
                                }
                            }
                            RandomUtil.wrapText(GameData.itemInfos[(inventory.get(counterC + counterB) << 1) + 1], null, (TileGrid.screenWidth - 8) - (RandomUtil.padding << 1));
                        }
                        if (BaseCanvas.isConfirmPressed()) {
                            setSubMenu(inventory.get(counterC + counterB), 1);
                            subState = 1;
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            resetCounters((byte) 8);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult != -1) {
                                int idx = inventory.get(counterC + counterB);
                                // Items sell back for half their price
                                short sellPrice = (short) (GameData.itemStats[(idx * 3) + 2] >> 1);
                                gold += sellPrice * choiceResult;
                                for (int n = 0; n < choiceResult; n++) {
                                    inventory.remove(counterC + counterB);
                                }
                                if (inventory.size() != totalInv) {
                                    if (counterC > 0) {
                                        counterC--;
                                    } else if (counterB >= inventory.size()) {
                                        counterB--;
                                        if (counterB < 0) {
                                            counterB = 0;
                                        }
                                    }
                                }
                                if (inventory.size() == 0) {
                                    setSingleMessage(GameData.uiTexts[59]);
                                    subState = 3;
                                    return;
                                }
                            }
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            resetCounters((byte) 8);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 11:
                    byte totalRewards = (byte) GameData.shopEquipIds.length;
                    int visibleRows3 = this.equipListRows - 1;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB++;
                            if (totalRewards <= visibleRows3) {
                                if (counterB >= totalRewards) {
                                    counterB = (byte) (totalRewards - 1);
                                }
                            } else if (counterB >= visibleRows3) {
                                counterB = (byte) (visibleRows3 - 1);
                                counterC++;
                                if (counterC + counterB >= totalRewards - 1) {
                                    counterC = (byte) ((totalRewards - 1) - counterB);
                                }
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB--;
                            if (totalRewards <= visibleRows3) {
                                if (counterB < 0) {
                                    counterB = 0;
                                }
                            } else if (counterB < 0) {
                                counterB = 0;
                                counterC--;
                                if (counterC < 0) {
                                    counterC = 0;
                                }
                            }
                        }
                        if (BaseCanvas.isConfirmPressed()) {
                            byte equipId = GameData.shopEquipIds[counterC + counterB];
                            // The equipment price is equipmentStats value 6. A purchase is refused
                            // when gold is short or when the bag already holds 20 or more entries.
                            int cost = GameData.equipmentStats[(equipId * 7) + 6];
                            if (gold < cost) {
                                setSingleMessage(GameData.uiTexts[54]);
                                subState = 2;
                                return;
                            } else if (bag.size() >= 20) {
                                setSingleMessage(GameData.uiTexts[76]);
                                subState = 2;
                                return;
                            } else {
                                setMessageLines(GameData.equipmentNames[equipId], GameData.uiTexts[60]);
                                subState = 1;
                                return;
                            }
                        } else if (BaseCanvas.isBackPressed()) {
                            resetCounters((byte) 8);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult == 0) {
                                byte equipId = GameData.shopEquipIds[counterC + counterB];
                                int cost = GameData.equipmentStats[(equipId * 7) + 6];
                                System.out.println("yes price = " + cost);
                                gold -= cost;
                                if (gold < 0) {
                                    gold = 0;
                                }
                                System.out.println("yes");
                                addItem(equipId, true);
                            }
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            subState = 0;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 12:
                    byte totalEquip = (byte) bag.size();
                    int visibleRows4 = this.equipListRows - 1;
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB++;
                            if (totalEquip <= visibleRows4) {
                                if (counterB >= totalEquip) {
                                    counterB = (byte) (totalEquip - 1);
                                }
                            } else if (counterB >= visibleRows4) {
                                counterB = (byte) (visibleRows4 - 1);
                                counterC++;
                                if (counterC + counterB >= totalEquip - 1) {
                                    counterC = (byte) ((totalEquip - 1) - counterB);
                                }
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB--;
                            if (totalEquip <= visibleRows4) {
                                if (counterB < 0) {
                                    counterB = 0;
                                }
                            } else if (counterB < 0) {
                                counterB = 0;
                                counterC--;
                                if (counterC < 0) {
                                    counterC = 0;
                                }
                            }
                        }
                        if (BaseCanvas.isConfirmPressed()) {
                            Byte entry = (Byte) bag.elementAt(counterC + counterB);
                            byte equipId = entry.byteValue();
                            setMessageLines(GameData.equipmentNames[equipId], GameData.uiTexts[61]);
                            subState = 1;
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            resetCounters((byte) 8);
                            return;
                        } else {
                            return;
                        }
                    } else if (subState == 1) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            if (choiceResult == 0) {
                                byte equipId = (Byte) bag.elementAt(counterC + counterB);
                                int price = GameData.equipmentStats[(equipId * 7) + 6];
                                int sellPrice = price > 40000 ? 10 : price >> 1;
                                gold += sellPrice;
                                System.out.println("yes");
                                bag.removeElementAt(counterC + counterB);
                                if (bag.size() != totalEquip) {
                                    if (counterC > 0) {
                                        counterC--;
                                    } else if (counterB >= bag.size()) {
                                        counterB--;
                                        if (counterB < 0) {
                                            counterB = 0;
                                        }
                                    }
                                }
                                if (bag.size() == 0) {
                                    setSingleMessage(GameData.uiTexts[62]);
                                    subState = 3;
                                    return;
                                }
                            }
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 2) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            subState = 0;
                            return;
                        }
                        return;
                    } else if (subState == 3) {
                        updateMenuState();
                        if (dialogPhase == 0) {
                            resetCounters((byte) 8);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 13:
                    if (BaseCanvas.isAnyKeyPressed()) {
                        resetCounters((byte) 0);
                        return;
                    }
                    return;
                case 14:
                    int maxOption = 7;
                    if (GameView.mapId >= 7) {
                        maxOption = 8;
                    }
                    if (subState == 0) {
                        if (BaseCanvas.isHeld(2)) {
                            counterB++;
                            if (counterB > maxOption) {
                                counterB = (byte) maxOption;
                            }
                        } else if (BaseCanvas.isHeld(1)) {
                            counterB--;
                            if (counterB < 0) {
                                counterB = 0;
                            }
                        }
                        if (BaseCanvas.isConfirmPressed()) {
                            selectOption(counterB);
                            return;
                        } else if (BaseCanvas.isBackPressed()) {
                            resetCounters((byte) 2);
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
            try {
                GameView.refreshObjects();
                updateTurn();
                GameView.updateScene();
                // The banner leaves state 1 for state 3, with its animation restarted, only when
                // RandomUtil.getState() equals stateFadeOut.
                if (RandomUtil.getState() == RandomUtil.stateFadeOut && bannerState == 1) {
                    bannerStep = 0;
                    bannerState = 3;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (BaseCanvas.isHeld(16)) {
                selectOption(0);
            }
            if (GameView.isSceneIdle()) {
                // Regenerate health and MP every 100 frames
                if (BaseCanvas.frameTick % 100 == 0) {
                    // Regeneration scales with skill levels: health gains skillLevels[1] * 4 and MP
                    // gains skillLevels[2] * 2, at least 1 each. At level 3 that is 12 health and 6
                    // MP. MP never exceeds maxMp.
                    if (GameData.skillLevels[1] > 0) {
                        GameView.player.changeHealth(GameData.skillLevels[1] << 2);
                    } else {
                        GameView.player.changeHealth(1);
                    }
                    if (GameData.skillLevels[2] > 0) {
                        currentMp = (short) (currentMp + (GameData.skillLevels[2] << 1));
                    } else {
                        currentMp++;
                    }
                    if (currentMp > maxMp) {
                        currentMp = maxMp;
                    }
                }
                if (BaseCanvas.isHeld(65536)) {
                    resetCounters((byte) 1);
                    mainMenuRow = 0;
                    return;
                } else if (BaseCanvas.isHeld(131072)) {
                    resetCounters((byte) 14);
                    return;
                } else {
                    return;
                }
            }
            return;
        }
    }

    // Draws the open menu screen, or the scene with its HUD when no menu is open.
    private void drawScreen(Graphics graphics)
    {
        if(menuScreen == 0)
        {
            GameView.paintScene(graphics);
            drawHudBanner(graphics);
            drawMessage(graphics);
            if(GameView.sceneMode == 0 && RandomUtil.getState() == RandomUtil.stateIdle)
            {
                drawSoftKeys(graphics, 2, 3, false);
            } else
            {
                drawSoftKeys(graphics, -1, -1, false);
            }
            if(levelUpFlash)
            {
                graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                levelUpFlash = false;
            }
            return;
        }
        graphics.setColor(168, 136, 64);
        int leftKey = 0;
        switch(menuScreen)
        {
        case 1:
        {
            // opening animation of the menu box
            int cellWidth = TileGrid.screenWidth / 3;
            int cellHeight = TileGrid.screenHeight / 3;
            int boxWidth = cellScale * cellWidth;
            int boxHeight = cellScale * cellHeight;
            int boxX = (TileGrid.screenWidth - boxWidth) >> 1;
            int boxY = (TileGrid.screenHeight - boxHeight) >> 1;
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            RandomUtil.drawPanel(graphics, boxX + 4, boxY + 4, boxWidth - 8, boxHeight - 8);
            return;
        }

        case 2:
        {
            // main menu with the character summary
            graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            int menuWidth = TileGrid.screenWidth / 3 - 4;
            int menuHeight = TileGrid.screenHeight - 8;
            RandomUtil.drawPanel(graphics, 4, 4, menuWidth, menuHeight);
            int rowHeight = menuHeight / 7;
            int rowY = rowHeight - (RandomUtil.fontHeight >> 1);
            for(int row = 0; row < 6; row++)
            {
                graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                // The sixth row uses uiTexts[88], because uiTexts[5] labels the HP block on the right.
                drawLabeledButton(graphics, row < 5 ? GameData.uiTexts[row] : GameData.uiTexts[88], 18, rowY, 20, false);
                if(mainMenuRow == row)
                {
                    drawArrowIcon(graphics, 5, rowY + (RandomUtil.fontHeight >> 1), true);
                }
                rowY += rowHeight;
            }

            int panelX = 4 + menuWidth + 4;
            RandomUtil.drawPanel(graphics, panelX, 4, 32, 32);
            GameView.player.sprite.draw(graphics, 6, panelX + 16, 32, false, false);
            int nameWidth = TileGrid.screenWidth / 3 * 2 - 12 - 32;
            panelX += 36;
            RandomUtil.drawPanel(graphics, panelX, 4, nameWidth, 32);
            drawUpperText(graphics, panelX + 4, 8, "LV");
            drawSymbolText(graphics, panelX + 30, 9, String.valueOf(level), 1, 0);
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, BaseCanvas.playerName, panelX + 4, 16, 20, false);
            int statsX = TileGrid.screenWidth / 3 + 4;
            int statsWidth = TileGrid.screenWidth / 3 * 2 - 8;
            int statsHeight = TileGrid.screenHeight - 40 - 4;
            RandomUtil.drawPanel(graphics, statsX, 40, statsWidth, statsHeight);
            int statGap = statsHeight / 4 - (RandomUtil.fontHeight + RandomUtil.lineGap);
            statsX += 4;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[5], statsX, 44, 20, false);
            drawUpperText(graphics, statsX + 50, 44 + (RandomUtil.fontHeight >> 1) - 4, "HP");
            int valueY = 44 + (RandomUtil.fontHeight + RandomUtil.lineGap);
            drawSymbolText(graphics, statsX + (statsWidth >> 1) + 10, valueY, GameView.player.health + "/" + GameView.player.maxHealth, 0, 0);
            drawHealthBar(graphics, statsX + (statsWidth >> 1) + 10 - 31, valueY + 9, 0xf81818, 56, GameView.player.health, GameView.player.maxHealth);
            int labelY = valueY + statGap;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[6], statsX, labelY, 20, false);
            drawUpperText(graphics, statsX + 50, labelY + (RandomUtil.fontHeight >> 1) - 4, "MP");
            valueY = labelY + (RandomUtil.fontHeight + RandomUtil.lineGap);
            drawSymbolText(graphics, statsX + (statsWidth >> 1) + 10, valueY, currentMp + "/" + maxMp, 0, 0);
            drawHealthBar(graphics, statsX + (statsWidth >> 1) + 10 - 31, valueY + 9, 0x1818f8, 56, currentMp, maxMp);
            labelY = valueY + statGap;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[80], statsX, labelY, 20, false);
            drawUpperText(graphics, statsX + 50, labelY + (RandomUtil.fontHeight >> 1) - 4, "EXP");
            valueY = labelY + (RandomUtil.fontHeight + RandomUtil.lineGap);
            int expNeeded = expForNextLevel();
            drawSymbolText(graphics, statsX + (statsWidth >> 1) + 10, valueY, experience + "/" + expNeeded, 0, 0);
            drawHealthBar(graphics, statsX + (statsWidth >> 1) + 10 - 31, valueY + 9, 0xffffff, 56, experience, expNeeded);
            labelY = valueY + statGap;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[53], statsX, labelY, 20, false);
            drawUpperText(graphics, statsX + 50, labelY + (RandomUtil.fontHeight >> 1) - 4, "MONEY");
            drawSymbolText(graphics, statsX + (statsWidth >> 1) + 10, labelY + (RandomUtil.fontHeight + RandomUtil.lineGap), String.valueOf(gold), -1, 0);
            break;
        }

        case 3:
        {
            // equipment slots and stat point allocation
            graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            int panelWidth = TileGrid.screenWidth - 8;
            int panelHeight = (TileGrid.screenHeight - 8) - (RandomUtil.lineGap + RandomUtil.fontHeight + 4);
            RandomUtil.drawPanel(graphics, 4, 4, panelWidth, panelHeight);
            GameView.player.sprite.draw(graphics, 31, 4 + (panelWidth >> 1), 61, false, false);
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            graphics.setColor(0x583808);
            int leftX = 4 + (panelWidth >> 2) - 10;
            int rightX = 4 + (panelWidth >> 2) * 3;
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
            drawIconWithBadge(graphics, 9, 14, equipped[0], false);
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            // An empty slot (-1) shows that slot's placeholder, uiTexts[11] to uiTexts[14], in place
            // of an item name.
            drawLabeledButton(graphics, equipped[0] == -1 ? GameData.uiTexts[11] : GameData.equipmentNames[equipped[0]], 25, 14 - ((RandomUtil.fontHeight - 14) >> 1), 20, false);
            drawIconWithBadge(graphics, 9 + (panelWidth >> 1), 14, equipped[1], false);
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, equipped[1] == -1 ? GameData.uiTexts[12] : GameData.equipmentNames[equipped[1]], 9 + (panelWidth >> 1) + 16, 14 - ((RandomUtil.fontHeight - 14) >> 1), 20, false);
            int slotY = 14 + (RandomUtil.lineGap + RandomUtil.fontHeight);
            slotY += 40;
            drawIconWithBadge(graphics, 9, slotY, equipped[2], false);
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, equipped[2] == -1 ? GameData.uiTexts[13] : GameData.equipmentNames[equipped[2]], 25, slotY - ((RandomUtil.fontHeight - 14) >> 1), 20, false);
            drawIconWithBadge(graphics, 9 + (panelWidth >> 1), slotY, equipped[3], false);
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, equipped[3] == -1 ? GameData.uiTexts[14] : GameData.equipmentNames[equipped[3]], 9 + (panelWidth >> 1) + 16, slotY - ((RandomUtil.fontHeight - 14) >> 1), 20, false);
            int statsTop = slotY + (RandomUtil.lineGap + RandomUtil.fontHeight);
            int statStep = (panelHeight - statsTop) / 4;
            int statY = statsTop + (statStep - (statStep >> 1));
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[7], 32, statY, 20, false);
            drawUpperText(graphics, 32 + (RandomUtil.charWidth << 1) + 2, statY + (RandomUtil.fontHeight >> 1) - 4, "ATK");
            drawSymbolText(graphics, 12 + (panelWidth >> 1) + 40, statY + (RandomUtil.fontHeight >> 1) - 3, String.valueOf(getEffectiveStat(0)), -1, 0);
            drawHorizontalRule(graphics, 12, statY + (RandomUtil.lineGap + RandomUtil.fontHeight), panelWidth - 23);
            if(counterB == 0)
            {
                drawArrowIcon(graphics, 12, statY + 7, subState == 0);
            }
            statY += statStep;
            statY += 5;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[8], 32, statY, 20, false);
            drawUpperText(graphics, 32 + (RandomUtil.charWidth << 1) + 2, statY + (RandomUtil.fontHeight >> 1) - 4, "DEF");
            drawSymbolText(graphics, 12 + (panelWidth >> 1) + 40, statY + (RandomUtil.fontHeight >> 1) - 3, String.valueOf(getEffectiveStat(1)), -1, 0);
            drawHorizontalRule(graphics, 12, statY + (RandomUtil.lineGap + RandomUtil.fontHeight), panelWidth - 23);
            if(counterB == 1)
            {
                drawArrowIcon(graphics, 12, statY + 7, subState == 0);
            }
            statY += statStep;
            statY += 5;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[9], 32, statY, 20, false);
            drawUpperText(graphics, 32 + (RandomUtil.charWidth << 1) + 2, statY + (RandomUtil.fontHeight >> 1) - 4, "AGL");
            drawSymbolText(graphics, 12 + (panelWidth >> 1) + 40, statY + (RandomUtil.fontHeight >> 1) - 3, String.valueOf(getEffectiveStat(2)), -1, 0);
            drawHorizontalRule(graphics, 12, statY + (RandomUtil.lineGap + RandomUtil.fontHeight), panelWidth - 23);
            if(counterB == 2)
            {
                drawArrowIcon(graphics, 12, statY + 7, subState == 0);
            }
            int bottomHeight = RandomUtil.lineGap + RandomUtil.fontHeight;
            int bottomY = TileGrid.screenHeight - bottomHeight - 4;
            RandomUtil.drawPanel(graphics, 4, bottomY, panelWidth, bottomHeight);
            bottomY++;
            drawLabeledButton(graphics, GameData.uiTexts[63] + statPoints, 4 + (panelWidth >> 1), bottomY, 17, false);
            if(subState != 0)
            {
                drawDialog(graphics);
            }
            break;
        }

        case 4:
        {
            // equipment list with the stat comparison
            graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            int listWidth = (TileGrid.screenWidth / 3) * 2 - 8;
            int listHeight = (TileGrid.screenHeight - 8) - ((RandomUtil.lineGap + RandomUtil.fontHeight) * 3 + 4);
            RandomUtil.drawPanel(graphics, 4, 4, listWidth, listHeight);
            int rowHeight = RandomUtil.lineGap + RandomUtil.fontHeight;
            drawLabeledButton(graphics, GameData.uiTexts[49], 4 + (listWidth >> 1), 6, 17, false);
            int listTop = 6 + rowHeight;
            int rowY = listTop;
            int equippedCount = 0;
            for(int slot = 0; slot < 4; slot++)
            {
                if(equipped[slot] != -1)
                {
                    equippedCount++;
                }
            }

            byte totalCount = (byte)(bag.size() + equippedCount);
            for(int row = 0; row < equipListRows; row++)
            {
                if(counterC + row < equippedCount)
                {
                    int seen = 0;
                    for(int slot = 0; slot < 4; slot++)
                    {
                        if(equipped[slot] != -1)
                        {
                            if(seen == counterC + row)
                            {
                                drawIconWithBadge(graphics, 19, rowY + ((RandomUtil.fontHeight - 14) >> 1), equipped[slot], true);
                                graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                                drawLabeledButton(graphics, GameData.equipmentNames[equipped[slot]], 35, rowY, 20, false);
                                break;
                            }
                            seen++;
                        }
                    }

                } else
                if(counterC + row < totalCount)
                {
                    byte equipId = ((Byte)bag.elementAt((counterC + row) - equippedCount)).byteValue();
                    drawIconWithBadge(graphics, 19, rowY + ((RandomUtil.fontHeight - 14) >> 1), equipId, false);
                    graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                    drawLabeledButton(graphics, GameData.equipmentNames[equipId], 35, rowY, 20, false);
                } else
                {
                    drawIconWithBadge(graphics, 19, rowY, -1, false);
                }
                rowY += rowHeight;
            }

            drawScrollBar(graphics, 19 + (listWidth - 15) - 10, listTop, 4, (RandomUtil.lineGap + RandomUtil.fontHeight) * equipListRows - RandomUtil.lineGap, equipListRows, totalCount, counterC);
            if(subState == 0)
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, true);
            } else
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, false);
            }
            int detailX = 4 + listWidth + 4;
            int detailWidth = TileGrid.screenWidth / 3 - 4;
            RandomUtil.drawPanel(graphics, detailX, 4, detailWidth, listHeight);
            byte selectedId = 0;
            if(counterC + counterB < equippedCount)
            {
                int seen = 0;
                for(int slot = 0; slot < 4; slot++)
                {
                    if(equipped[slot] != -1)
                    {
                        if(seen == counterC + counterB)
                        {
                            selectedId = equipped[slot];
                            break;
                        }
                        seen++;
                    }
                }
            } else
            {
                selectedId = ((Byte)bag.elementAt((counterC + counterB) - equippedCount)).byteValue();
            }
            int detailStep = listHeight / 8;
            detailX += 2;
            drawLabeledButton(graphics, GameData.uiTexts[51], (detailX - 2) + (detailWidth >> 1), 6, 17, false);
            int detailY = 12 + detailStep;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[7], detailX, detailY, 20, false);
            drawUpperText(graphics, detailX + (RandomUtil.charWidth << 1) + 2, detailY + (RandomUtil.fontHeight >> 1) - 4, "ATK");
            detailY += detailStep;
            int itemAtk = GameData.equipmentStats[selectedId * 7 + 1];
            int atkStyle = 0;
            if(itemAtk < 0)
            {
                atkStyle = 2;
            }
            drawSymbolText(graphics, detailX + 40, detailY + 1, String.valueOf(itemAtk), -1, atkStyle);
            drawHorizontalRule(graphics, detailX, detailY + 10, detailWidth - 5);
            detailY += detailStep;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[8], detailX, detailY, 20, false);
            drawUpperText(graphics, detailX + (RandomUtil.charWidth << 1) + 2, detailY + (RandomUtil.fontHeight >> 1) - 4, "DEF");
            detailY += detailStep;
            int itemDef = GameData.equipmentStats[selectedId * 7 + 2];
            int defStyle = 0;
            if(itemDef < 0)
            {
                defStyle = 2;
            }
            drawSymbolText(graphics, detailX + 40, detailY + 1, String.valueOf(itemDef), -1, defStyle);
            drawHorizontalRule(graphics, detailX, detailY + 10, detailWidth - 5);
            detailY += detailStep;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[9], detailX, detailY, 20, false);
            drawUpperText(graphics, detailX + (RandomUtil.charWidth << 1) + 2, detailY + (RandomUtil.fontHeight >> 1) - 4, "AGL");
            detailY += detailStep;
            int itemAgl = GameData.equipmentStats[selectedId * 7 + 3];
            int aglStyle = 0;
            if(itemAgl < 0)
            {
                aglStyle = 2;
            }
            drawSymbolText(graphics, detailX + 40, detailY + 1, String.valueOf(itemAgl), -1, aglStyle);
            drawHorizontalRule(graphics, detailX, detailY + 10, detailWidth - 5);
            // current stats and the stats with the selected item equipped
            int compareY = 4 + listHeight + 4;
            int compareWidth = TileGrid.screenWidth - 8;
            RandomUtil.drawPanel(graphics, 4, compareY, compareWidth, (RandomUtil.lineGap + RandomUtil.fontHeight) * 3);
            int columnWidth = compareWidth / 4;
            int lineHeight = RandomUtil.lineGap + RandomUtil.fontHeight;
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
            // The slot value indexes equipped directly, so it must lie in 0 to 3.
            int equipSlot = GameData.equipmentStats[selectedId * 7 + 5];
            int newX = arrowX + (columnWidth + 10);
            drawUpperText(graphics, newX - 26, compareY, "ATK");
            int oldAtk = 0;
            if(equipped[equipSlot] != -1)
            {
                oldAtk = GameData.equipmentStats[equipped[equipSlot] * 7 + 1];
            }
            int newAtk = (currentAtk - oldAtk) + itemAtk;
            int newAtkStyle = 0;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            if(newAtk > currentAtk)
            {
                newAtkStyle = 1;
                BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY, 20);
            } else
            if(newAtk < currentAtk)
            {
                newAtkStyle = 2;
                BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY, 20);
            }
            drawSymbolText(graphics, newX + 24, compareY + 1, String.valueOf(newAtk), -1, newAtkStyle);
            drawUpperText(graphics, newX - 26, compareY + lineHeight, "DEF");
            int oldDef = 0;
            if(equipped[equipSlot] != -1)
            {
                oldDef = GameData.equipmentStats[equipped[equipSlot] * 7 + 2];
            }
            int newDef = (currentDef - oldDef) + itemDef;
            int newDefStyle = 0;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            if(newDef > currentDef)
            {
                newDefStyle = 1;
                BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY + lineHeight, 20);
            } else
            if(newDef < currentDef)
            {
                newDefStyle = 2;
                BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY + lineHeight, 20);
            }
            drawSymbolText(graphics, newX + 24, compareY + 1 + lineHeight, String.valueOf(newDef), -1, newDefStyle);
            drawUpperText(graphics, newX - 26, compareY + lineHeight + lineHeight, "AGL");
            int oldAgl = 0;
            if(equipped[equipSlot] != -1)
            {
                oldAgl = GameData.equipmentStats[equipped[equipSlot] * 7 + 3];
            }
            int newAgl = (currentAgl - oldAgl) + itemAgl;
            int newAglStyle = 0;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            if(newAgl > currentAgl)
            {
                newAglStyle = 1;
                BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY + lineHeight + lineHeight, 20);
            } else
            if(newAgl < currentAgl)
            {
                newAglStyle = 2;
                BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY + lineHeight + lineHeight, 20);
            }
            drawSymbolText(graphics, newX + 24, compareY + 1 + lineHeight + lineHeight, String.valueOf(newAgl), -1, newAglStyle);
            if(subState != 0)
            {
                drawDialog(graphics);
            }
            break;
        }

        case 5:
        {
            // usable items
            graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            int panelWidth = TileGrid.screenWidth - 8;
            RandomUtil.drawPanel(graphics, 4, 4, panelWidth, (TileGrid.screenHeight - 8) - (((RandomUtil.lineGap + RandomUtil.fontHeight) << 1) + 4));
            int rowHeight = RandomUtil.lineGap + RandomUtil.fontHeight;
            drawLabeledButton(graphics, GameData.uiTexts[49], 40, 6, 20, false);
            drawLabeledButton(graphics, GameData.uiTexts[50], (4 + panelWidth) - 70, 6, 20, false);
            int listTop = 6 + rowHeight;
            int rowY = listTop;
            int itemCount = inventory.size();
            byte visibleRows = itemListRows;
            for(int row = 0; row < visibleRows; row++)
            {
                if(counterC + row < itemCount)
                {
                    int itemId = inventory.get(counterC + row);
                    int amount = inventory.getCount(counterC + row);
                    if(itemId != -1)
                    {
                        short primaryEffect = GameData.itemStats[itemId * 3 + 0];
                        short secondaryEffect = GameData.itemStats[itemId * 3 + 1];
                        drawSmallIcon(graphics, 24, rowY + ((RandomUtil.fontHeight - 14) >> 1), itemId);
                        graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                        if(primaryEffect == 0 && secondaryEffect == 0)
                        {
                            drawLabeledButton(graphics, GameData.itemInfos[itemId << 1], 40, rowY, 20, true);
                        } else
                        {
                            drawLabeledButton(graphics, GameData.itemInfos[itemId << 1], 40, rowY, 20, false);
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

            drawScrollBar(graphics, (4 + panelWidth) - 5, listTop, 4, (RandomUtil.lineGap + RandomUtil.fontHeight) * visibleRows - RandomUtil.lineGap, visibleRows, itemCount, counterC);
            if(subState == 0)
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, true);
            } else
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, false);
            }
            int hintHeight = (RandomUtil.lineGap + RandomUtil.fontHeight) << 1;
            int hintY = TileGrid.screenHeight - (hintHeight + 4);
            RandomUtil.drawPanel(graphics, 4, hintY, TileGrid.screenWidth - 8, hintHeight);
            if(itemCount > 0)
            {
                for(int line = 0; line < RandomUtil.wrappedLines.length; line++)
                {
                    drawLabeledButton(graphics, RandomUtil.wrappedLines[line], 4 + RandomUtil.charWidth, hintY + 2, 20, false);
                    hintY += RandomUtil.lineGap + RandomUtil.fontHeight;
                }

            }
            if(subState != 0)
            {
                drawDialog(graphics);
            }
            break;
        }

        case 6:
        {
            // skill tree
            graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            if(subState == 0)
            {
                int screenWidth = TileGrid.screenWidth;
                int screenHeight = TileGrid.screenHeight;
                // scroll halfway toward the selected cell each frame
                int targetY = ((screenHeight - 24) >> 1) - counterB * 64;
                skillTreeScrollY = (skillTreeScrollY + targetY) >> 1;
                int targetX = ((screenWidth - 24) >> 1) - counterC * 40;
                skillTreeScrollX = (skillTreeScrollX + targetX) >> 1;
                int nodeX = skillTreeScrollX;
                int nodeY = skillTreeScrollY;
                for(int row = 0; row < 4; row++)
                {
                    for(int column = 0; column < 9; column++)
                    {
                        int cell = row * 9 + column;
                        byte skillId = GameData.indexMap[cell];
                        if(skillId != -1)
                        {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            if(skillId != GameData.skillDescriptions.length / 2 - 1)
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
                            boolean unlocked = true;
                            for(int req = 0; req < GameData.skillLinks[cell].length; req++)
                            {
                                byte reqCell = GameData.skillLinks[cell][req];
                                byte reqSkill = GameData.indexMap[reqCell];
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
                            if(GameData.skillLinks[cell].length > 0)
                            {
                                int minX = Integer.MAX_VALUE;
                                int maxX = -Integer.MAX_VALUE;
                                int lineY = 0;
                                for(int req = 0; req < GameData.skillLinks[cell].length; req++)
                                {
                                    byte reqCell = GameData.skillLinks[cell][req];
                                    lineY = (reqCell / 9) * 64 + skillTreeScrollY;
                                    int reqX = (reqCell % 9) * 40 + skillTreeScrollX;
                                    if(reqX > maxX)
                                    {
                                        maxX = reqX;
                                    }
                                    if(reqX < minX)
                                    {
                                        minX = reqX;
                                    }
                                }

                                drawThickLine(graphics, minX + 12, lineY + 24 + 20, maxX + 12 + 1, lineY + 24 + 20);
                                drawThickLine(graphics, nodeX + 12, nodeY - 1, nodeX + 12, nodeY - 20);
                            }
                            drawPortraitSlot(graphics, skillId, nodeX, nodeY, unlocked);
                        }
                        nodeX += 40;
                    }

                    nodeY += 64;
                    nodeX = skillTreeScrollX;
                }

                drawArrowIcon(graphics, skillTreeScrollX + counterC * 40 - 12, skillTreeScrollY + counterB * 64 + 12, true);
                int headerHeight = RandomUtil.lineGap + RandomUtil.fontHeight + RandomUtil.lineGap;
                RandomUtil.drawPanel(graphics, 4, 4, TileGrid.screenWidth - 8, headerHeight);
                byte selectedSkill = GameData.indexMap[counterB * 9 + counterC];
                int headerTextY = 4 + RandomUtil.lineGap;
                if(selectedSkill != -1)
                {
                    drawLabeledButton(graphics, GameData.skillDescriptions[selectedSkill << 1], TileGrid.screenWidth >> 1, headerTextY, 17, false);
                }
                int footerHeight = RandomUtil.lineGap + RandomUtil.fontHeight + RandomUtil.lineGap;
                int footerY = TileGrid.screenHeight - footerHeight - 4;
                RandomUtil.drawPanel(graphics, 4, footerY, TileGrid.screenWidth - 8, footerHeight);
                int footerTextY = footerY + RandomUtil.lineGap;
                drawLabeledButton(graphics, GameData.uiTexts[10] + skillPoints, TileGrid.screenWidth >> 1, footerTextY, 17, false);
            } else
            {
                int panelWidth = TileGrid.screenWidth - 8;
                int headerHeight = RandomUtil.lineGap + RandomUtil.fontHeight + RandomUtil.lineGap;
                RandomUtil.drawPanel(graphics, 4, 4, panelWidth, headerHeight);
                int selectedCell = counterB * 9 + counterC;
                byte skillId = GameData.indexMap[selectedCell];
                boolean unlocked = true;
                for(int req = 0; req < GameData.skillLinks[selectedCell].length; req++)
                {
                    byte reqCell = GameData.skillLinks[selectedCell][req];
                    byte reqSkill = GameData.indexMap[reqCell];
                    if(GameData.skillLevels[reqSkill] == 0)
                    {
                        unlocked = false;
                        break;
                    }
                }

                drawPortraitSlot(graphics, skillId, 4, 4 + ((headerHeight - 24) >> 1), unlocked);
                drawUpperText(graphics, 30, 4 + ((headerHeight - 8) >> 1) + 2, "lv");
                drawSymbolText(graphics, 48, 4 + ((headerHeight - 7) >> 1) + 2, String.valueOf(GameData.skillLevels[skillId]), 20, 0);
                graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                drawLabeledButton(graphics, GameData.skillDescriptions[skillId << 1], 58, 4 + RandomUtil.lineGap, 20, false);
                int pointsY = headerHeight + 8;
                int pointsWidth = TileGrid.screenWidth - 8;
                int pointsHeight = RandomUtil.lineGap + RandomUtil.fontHeight + RandomUtil.lineGap;
                RandomUtil.drawPanel(graphics, 4, pointsY, pointsWidth, pointsHeight);
                drawLabeledButton(graphics, GameData.uiTexts[10] + skillPoints, TileGrid.screenWidth >> 1, pointsY + RandomUtil.lineGap, 17, false);
                int buttonY = pointsY + pointsHeight + 4;
                int buttonWidth = (TileGrid.screenWidth >> 1) - 4 - 2;
                int buttonHeight = RandomUtil.lineGap + RandomUtil.fontHeight + RandomUtil.lineGap;
                RandomUtil.drawPanel(graphics, 4, buttonY, buttonWidth, buttonHeight);
                RandomUtil.drawPanel(graphics, 4 + buttonWidth + 4, buttonY, buttonWidth, buttonHeight);
                drawLabeledButton(graphics, GameData.uiTexts[23], TileGrid.screenWidth >> 2, buttonY + RandomUtil.lineGap, 17, false);
                boolean disabled = GameData.skillParams[skillId * 3 + 0] != 1;
                drawLabeledButton(graphics, GameData.uiTexts[24], (TileGrid.screenWidth >> 2) * 3, buttonY + RandomUtil.lineGap, 17, disabled);
                // skillDetailButton picks which of the two buttons the cursor is on; 0 means the left one.
                if(skillDetailButton == 0)
                {
                    drawArrowIcon(graphics, (TileGrid.screenWidth >> 2) - 30, buttonY + RandomUtil.lineGap + 8, subState == 1);
                } else
                {
                    drawArrowIcon(graphics, (TileGrid.screenWidth >> 2) * 3 - 30, buttonY + RandomUtil.lineGap + 8, subState == 1);
                }
                int descY = buttonY + buttonHeight + 4;
                int descWidth = TileGrid.screenWidth - 8;
                int descHeight = TileGrid.screenHeight - descY - 4;
                RandomUtil.drawPanel(graphics, 4, descY, descWidth, descHeight);
                drawScrollText(graphics, 4, descY, descWidth, descHeight);
                if(subState != 1)
                {
                    drawDialog(graphics);
                }
            }
            break;
        }

        case 7:
        {
            // options
            graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            int panelWidth = TileGrid.screenWidth - 8;
            int panelHeight = TileGrid.screenHeight - 8;
            RandomUtil.drawPanel(graphics, 4, 4, panelWidth, panelHeight);
            if(subState != 0 && subState != 3 && subState != 4 && subState != 5)
            {
                if(subState == 1)
                {
                    drawLabeledButton(graphics, GameData.uiTexts[19], TileGrid.screenWidth >> 1, 4 + RandomUtil.lineGap, 17, false);
                    drawVolume(graphics, TileGrid.screenWidth >> 1, TileGrid.screenHeight >> 1);
                    leftKey = -1;
                    break;
                }
                if(subState == 2)
                {
                    drawLabeledButton(graphics, GameData.uiTexts[20], TileGrid.screenWidth >> 1, 4 + RandomUtil.lineGap, 17, false);
                    drawScrollText(graphics, 4, 4 + (RandomUtil.fontHeight + (RandomUtil.lineGap << 1)), panelWidth, panelHeight - (RandomUtil.fontHeight + (RandomUtil.lineGap << 1)));
                    leftKey = -1;
                    break;
                }
                return;
            }
            int rowHeight = panelHeight / 5;
            int centerX = TileGrid.screenWidth >> 1;
            int rowY = rowHeight - (RandomUtil.fontHeight >> 1);
            for(int row = 0; row < 4; row++)
            {
                graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                drawLabeledButton(graphics, GameData.uiTexts[18 + row], centerX, rowY, 17, false);
                if(counterB == row)
                {
                    drawArrowIcon(graphics, centerX - RandomUtil.charWidth * 3, rowY + (RandomUtil.fontHeight >> 1), subState == 0);
                }
                rowY += rowHeight;
            }

            if(subState == 3 || subState == 4 || subState == 5)
            {
                drawDialog(graphics);
            }
            break;
        }

        case 8:
            GameView.paintScene(graphics);
            if(subState == 1)
            {
                drawDialog(graphics);
            }
            break;

        case 9:
        case 10:
        {
            // item shop, buying (9) or selling (10)
            graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            int panelWidth = TileGrid.screenWidth - 8;
            RandomUtil.drawPanel(graphics, 4, 4, panelWidth, (TileGrid.screenHeight - 8) - (((RandomUtil.lineGap + RandomUtil.fontHeight) << 1) + 4));
            int rowHeight = RandomUtil.lineGap + RandomUtil.fontHeight;
            drawLabeledButton(graphics, GameData.uiTexts[49], 40, 6, 20, false);
            drawLabeledButton(graphics, GameData.uiTexts[52], (4 + panelWidth) - 70, 6, 20, false);
            int listTop = 6 + rowHeight;
            int rowY = listTop;
            int itemCount = menuScreen == 9 ? GameData.shopItemIds.length : inventory.size();
            int visibleRows = itemListRows - 1;
            for(int row = 0; row < visibleRows; row++)
            {
                if(counterC + row < itemCount)
                {
                    int itemId = menuScreen == 9 ? GameData.shopItemIds[counterC + row] : inventory.get(counterC + row);
                    short price = GameData.itemStats[itemId * 3 + 2];
                    if(menuScreen == 10)
                    {
                        price >>= 1;
                    }
                    if(itemId != -1)
                    {
                        int ownedIndex = inventory.indexOf(itemId);
                        int owned = 0;
                        if(ownedIndex >= 0)
                        {
                            owned = inventory.getCount(ownedIndex);
                        }
                        short primaryEffect = GameData.itemStats[itemId * 3 + 0];
                        short secondaryEffect = GameData.itemStats[itemId * 3 + 1];
                        drawSmallIcon(graphics, 24, rowY + ((RandomUtil.fontHeight - 14) >> 1), itemId);
                        graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                        if(primaryEffect == 0 && secondaryEffect == 0)
                        {
                            drawLabeledButton(graphics, GameData.itemInfos[itemId << 1], 40, rowY, 20, true);
                        } else
                        {
                            drawLabeledButton(graphics, GameData.itemInfos[itemId << 1], 40, rowY, 20, false);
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

            drawScrollBar(graphics, (4 + panelWidth) - 15, listTop, 4, (RandomUtil.lineGap + RandomUtil.fontHeight) * visibleRows - RandomUtil.lineGap, visibleRows, itemCount, counterC);
            if(subState == 0)
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, true);
            } else
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, false);
            }
            rowY += 2;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[53], 24, rowY, 20, false);
            drawSymbolText(graphics, 24 + RandomUtil.charWidth * GameData.uiTexts[53].length(), rowY + (RandomUtil.fontHeight >> 1) - 3, String.valueOf(gold), 1, 0);
            int hintHeight = (RandomUtil.lineGap + RandomUtil.fontHeight) << 1;
            int hintY = TileGrid.screenHeight - (hintHeight + 4);
            RandomUtil.drawPanel(graphics, 4, hintY, TileGrid.screenWidth - 8, hintHeight);
            if(itemCount > 0)
            {
                for(int line = 0; line < RandomUtil.wrappedLines.length; line++)
                {
                    drawLabeledButton(graphics, RandomUtil.wrappedLines[line], 4 + RandomUtil.charWidth, hintY + 2, 20, false);
                    hintY += RandomUtil.lineGap + RandomUtil.fontHeight;
                }

            }
            if(subState != 0)
            {
                drawDialog(graphics);
            }
            break;
        }

        case 11:
        case 12:
        {
            // equipment shop, buying (11) or selling (12)
            graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            int panelWidth = TileGrid.screenWidth - 8;
            int listHeight = (TileGrid.screenHeight - 8) - ((RandomUtil.lineGap + RandomUtil.fontHeight) * 3 + 4);
            RandomUtil.drawPanel(graphics, 4, 4, panelWidth, listHeight);
            int rowHeight = RandomUtil.lineGap + RandomUtil.fontHeight;
            drawLabeledButton(graphics, GameData.uiTexts[49], 35, 6, 20, false);
            drawLabeledButton(graphics, GameData.uiTexts[52], -1 + panelWidth - 70, 6, 20, false);
            int listTop = 6 + rowHeight;
            int rowY = listTop;
            // equipped items are not listed in the shop
            int equippedCount = 0;
            int itemCount = menuScreen == 11 ? GameData.shopEquipIds.length : bag.size() + equippedCount;
            int visibleRows = equipListRows - 1;
            for(int row = 0; row < visibleRows; row++)
            {
                if(counterC + row < equippedCount)
                {
                    int seen = 0;
                    for(int slot = 0; slot < 4; slot++)
                    {
                        if(equipped[slot] != -1)
                        {
                            if(seen == counterC + row)
                            {
                                drawIconWithBadge(graphics, 19, rowY + ((RandomUtil.fontHeight - 14) >> 1), equipped[slot], true);
                                graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                                drawLabeledButton(graphics, GameData.equipmentNames[equipped[slot]], 35, rowY, 20, false);
                                break;
                            }
                            seen++;
                        }
                    }

                } else
                if(counterC + row < itemCount)
                {
                    byte equipId = menuScreen == 11 ? GameData.shopEquipIds[(counterC + row) - equippedCount] : ((Byte)bag.elementAt((counterC + row) - equippedCount)).byteValue();
                    int price = GameData.equipmentStats[equipId * 7 + 6];
                    if(menuScreen == 12)
                    {
                        price = price > 40000 ? 10 : price >> 1;
                    }
                    drawIconWithBadge(graphics, 19, rowY + ((RandomUtil.fontHeight - 14) >> 1), equipId, false);
                    graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                    drawLabeledButton(graphics, GameData.equipmentNames[equipId], 35, rowY, 20, false);
                    drawSymbolText(graphics, -1 + panelWidth - 30, rowY + 6, String.valueOf(price), -1, 0);
                } else
                {
                    drawIconWithBadge(graphics, 19, rowY, -1, false);
                }
                rowY += rowHeight;
            }

            drawScrollBar(graphics, -1 + panelWidth - 15, listTop, 4, (RandomUtil.lineGap + RandomUtil.fontHeight) * visibleRows - RandomUtil.lineGap, visibleRows, itemCount, counterC);
            if(subState == 0)
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, true);
            } else
            {
                drawArrowIcon(graphics, 5, listTop + 7 + rowHeight * counterB, false);
            }
            rowY += 2;
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            drawLabeledButton(graphics, GameData.uiTexts[53], 19, rowY, 20, false);
            drawSymbolText(graphics, 19 + RandomUtil.charWidth * GameData.uiTexts[53].length(), rowY + (RandomUtil.fontHeight >> 1) - 3, String.valueOf(gold), 1, 0);
            if(itemCount > 0)
            {
                byte selectedId = menuScreen == 11 ? GameData.shopEquipIds[(counterC + counterB) - equippedCount] : ((Byte)bag.elementAt((counterC + counterB) - equippedCount)).byteValue();
                int itemAtk = GameData.equipmentStats[selectedId * 7 + 1];
                int itemDef = GameData.equipmentStats[selectedId * 7 + 2];
                int itemAgl = GameData.equipmentStats[selectedId * 7 + 3];
                // current stats and the stats with the selected item equipped
                int compareY = 4 + listHeight + 4;
                int compareWidth = TileGrid.screenWidth - 8;
                RandomUtil.drawPanel(graphics, 4, compareY, compareWidth, (RandomUtil.lineGap + RandomUtil.fontHeight) * 3);
                int columnWidth = compareWidth / 4;
                int lineHeight = RandomUtil.lineGap + RandomUtil.fontHeight;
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
                int equipSlot = GameData.equipmentStats[selectedId * 7 + 5];
                int newX = arrowX + (columnWidth + 10);
                drawUpperText(graphics, newX - 26, compareY, "ATK");
                int oldAtk = 0;
                if(equipped[equipSlot] != -1)
                {
                    oldAtk = GameData.equipmentStats[equipped[equipSlot] * 7 + 1];
                }
                int newAtk = (currentAtk - oldAtk) + itemAtk;
                int newAtkStyle = 0;
                graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                if(newAtk > currentAtk)
                {
                    newAtkStyle = 1;
                    BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY, 20);
                } else
                if(newAtk < currentAtk)
                {
                    newAtkStyle = 2;
                    BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY, 20);
                }
                drawSymbolText(graphics, newX + 24, compareY + 1, String.valueOf(newAtk), -1, newAtkStyle);
                drawUpperText(graphics, newX - 26, compareY + lineHeight, "DEF");
                int oldDef = 0;
                if(equipped[equipSlot] != -1)
                {
                    oldDef = GameData.equipmentStats[equipped[equipSlot] * 7 + 2];
                }
                int newDef = (currentDef - oldDef) + itemDef;
                int newDefStyle = 0;
                graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                if(newDef > currentDef)
                {
                    newDefStyle = 1;
                    BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY + lineHeight, 20);
                } else
                if(newDef < currentDef)
                {
                    newDefStyle = 2;
                    BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY + lineHeight, 20);
                }
                drawSymbolText(graphics, newX + 24, compareY + 1 + lineHeight, String.valueOf(newDef), -1, newDefStyle);
                drawUpperText(graphics, newX - 26, compareY + lineHeight + lineHeight, "AGL");
                int oldAgl = 0;
                if(equipped[equipSlot] != -1)
                {
                    oldAgl = GameData.equipmentStats[equipped[equipSlot] * 7 + 3];
                }
                int newAgl = (currentAgl - oldAgl) + itemAgl;
                int newAglStyle = 0;
                graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                if(newAgl > currentAgl)
                {
                    newAglStyle = 1;
                    BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 0, newX + 24, compareY + lineHeight + lineHeight, 20);
                } else
                if(newAgl < currentAgl)
                {
                    newAglStyle = 2;
                    BaseCanvas.drawRegion(graphics, menuImages[4], 14, 0, 7, 8, 1, newX + 24, compareY + lineHeight + lineHeight, 20);
                }
                drawSymbolText(graphics, newX + 24, compareY + 1 + lineHeight + lineHeight, String.valueOf(newAgl), -1, newAglStyle);
            }
            if(subState != 0)
            {
                drawDialog(graphics);
            }
            break;
        }

        case 13:
        {
            graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            RandomUtil.drawPanel(graphics, 4, 4, TileGrid.screenWidth - 8, TileGrid.screenHeight - 8);
            drawLabeledButton(graphics, GameData.uiTexts[83], TileGrid.screenWidth >> 1, (TileGrid.screenHeight - RandomUtil.fontHeight) >> 1, 17, false);
            break;
        }

        case 14:
        {
            graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            int panelWidth = TileGrid.screenWidth - 8;
            int panelHeight = TileGrid.screenHeight - 8;
            RandomUtil.drawPanel(graphics, 4, 4, panelWidth, panelHeight);
            // one more entry from map 7 on
            int optionCount = 8;
            if(GameView.mapId >= 7)
            {
                optionCount = 9;
            }
            if(subState != 0)
            {
                return;
            }
            int rowHeight = panelHeight / (optionCount + 1);
            int centerX = TileGrid.screenWidth >> 1;
            int rowY = rowHeight - (RandomUtil.fontHeight >> 1);
            for(int row = 0; row < optionCount; row++)
            {
                graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                drawLabeledButton(graphics, GameData.uiTexts[89 + row], centerX, rowY, 17, false);
                if(counterB == row)
                {
                    drawArrowIcon(graphics, centerX - RandomUtil.charWidth * 3 - 6, rowY + (RandomUtil.fontHeight >> 1), subState == 0);
                }
                rowY += rowHeight;
            }

            break;
        }

        default:
            return;
        }
        drawSoftKeys(graphics, leftKey, 1, GameData.softKeysAsText);
    }

  private static void resetPlayer() {
    GameView.player.active = true;
    GameView.player.spriteIndex = 0;
    GameView.player.sprite = GameView.animations[GameView.player.spriteIndex];
    GameView.player.useScreenBounds = true;
    GameView.player.moveForward(0);
    GameView.player.setAction(ACTION_IDLE, true);
    GameView.player.stateFlags = 14;
  }

  // Maps the held direction key to a facing index, or -1 when none is held.
  private static byte keyToDirection() {
    if (isHeld(1)) {
      return 0;
    } else if (isHeld(2)) {
      return 4;
    } else if (isHeld(4)) {
      return 6;
    } else if (isHeld(8)) {
      return 2;
    }
    return -1;
  }

  private void updateTurn() {
    byte direction;

    if (!GameView.isSceneIdle()) {
      return;
    }

    direction = keyToDirection();
    // IDLE and STAND stand still and start WALK. BATTLE_STAND stands still and starts BATTLE_WALK,
    // and it is the only state that accepts the attack, slot and equip keys.
    if ((GameView.player.actionId == ACTION_IDLE) || (GameView.player.actionId == ACTION_STAND)) {
      if (direction != -1) {
        GameView.player.setDirection(direction);
        GameView.player.setAction(ACTION_WALK, false);
        GameView.player.moveForward(GameEntity.WALK_SPEED);
        return;
      }
      // In IDLE or STAND these keys are consumed without effect.
      if (isKeyPressed(0x100000)) {
        return;
      }
      if (isKeyPressed(0x20)) {
        return;
      }
    } else if (GameView.player.actionId == ACTION_WALK) {
      if (direction == -1) {
        GameView.player.moveForward(0);
        GameView.player.setAction(ACTION_STAND, false);
      } else if (lastDirection != direction) {
        GameView.player.setDirection(direction);
        GameView.player.moveForward(GameEntity.WALK_SPEED);
        lastDirection = direction;
      }
    } else if (GameView.player.actionId == ACTION_BATTLE_STAND) {
      if (direction != -1) {
        GameView.player.setDirection(direction);
        GameView.player.setAction(ACTION_BATTLE_WALK, false);
        GameView.player.moveForward(GameEntity.BATTLE_WALK_SPEED);
        return;
      }

      if (isKeyPressed(0x100000)) {
        GameView.player.setAction(ACTION_COMBO_1, false);
        return;
      }
      if (isKeyPressed(0x20)) {
        useSkillSlot(0);
        return;
      }
      if (isKeyPressed(0x80)) {
        useSkillSlot(1);
        return;
      }
      if (isKeyPressed(0x800)) {
        useSkillSlot(2);
        return;
      }

      if (isKeyPressed(0x2000)) {
        useSkillSlot(3);
        return;
      }
      if (isKeyPressed(0x4000)) {
        useItemHotkey(0);
        return;
      }
      if (isKeyPressed(0x8000)) {
        useItemHotkey(1);
      }
    } else if (GameView.player.actionId == ACTION_BATTLE_WALK) {
      if (direction == -1) {
        GameView.player.moveForward(0);
        GameView.player.setAction(ACTION_BATTLE_STAND, false);
      } else if (lastDirection != direction) {
        GameView.player.setDirection(direction);
        GameView.player.moveForward(GameEntity.BATTLE_WALK_SPEED);
        lastDirection = direction;
      }
    } else if (GameView.player.actionId == ACTION_COMBO_1) {
      // Holding the attack key when a swing ends chains COMBO_1 to COMBO_2 to COMBO_3. Releasing it
      // returns to ACTION_BATTLE_STAND.
      if (GameView.player.animFinished) {
        if (isHeld(0x100000)) {
          GameView.player.setAction(ACTION_COMBO_2, false);
        } else {
          GameView.player.setAction(ACTION_BATTLE_STAND, false);
        }
      } else if (GameView.player.frameStep == 1) {
        if (GameView.player.frameTimer == 0) {
          GameView.player.moveForward(512);
          attackNearby(GameView.player.actionId);
        } else {
          GameView.player.moveForward(0);
        }
      } else if (GameView.player.frameStep == 2) {
        GameView.player.moveForward(256);
      } else if (GameView.player.frameStep == 3) {
        GameView.player.moveForward(0);
      }
    } else if (GameView.player.actionId == ACTION_COMBO_2) {
      if (GameView.player.animFinished) {
        if (isHeld(0x100000)) {
          GameView.player.setAction(ACTION_COMBO_3, false);
        } else {
          GameView.player.setAction(ACTION_BATTLE_STAND, false);
        }
      } else if (GameView.player.frameStep == 1) {
        if (GameView.player.frameTimer == 0) {
          GameView.player.moveForward(512);
          attackNearby(GameView.player.actionId);
        } else {
          GameView.player.moveForward(0);
        }
      } else if (GameView.player.frameStep == 2) {
        GameView.player.moveForward(256);
      } else if (GameView.player.frameStep == 3) {
        GameView.player.moveForward(0);
      }
    } else if (GameView.player.actionId == ACTION_COMBO_3) {
      if (GameView.player.animFinished) {
        GameView.player.setAction(ACTION_BATTLE_STAND, false);
      } else if (GameView.player.frameStep == 1) {
        if (GameView.player.frameTimer == 0) {
          GameView.player.moveForward(768);
          attackNearby(GameView.player.actionId);
        } else {
          GameView.player.moveForward(0);
        }
      } else {
        GameView.player.moveForward(0);
      }
    } else if (GameView.player.actionId == ACTION_FIRE_SLASH) {
      if (GameView.player.animFinished) {
        GameView.player.setAction(ACTION_BATTLE_STAND, false);
      } else if ((GameView.player.frameStep == 3) && (GameView.player.frameTimer == 0)) {
        GameView.startShake(8, true);
        GameView.spawnObject(-1, -1, -5, -1, GameView.player.getDirection(), 0, 0, GameView.player.posX, GameView.player.posY);
      }
    } else if (GameView.player.actionId == ACTION_DASH) {
      if (GameView.player.animFinished) {
        GameView.player.moveForward(0);
        GameView.player.setAction(ACTION_BATTLE_STAND, false);
      } else if (GameView.player.frameStep == 1) {
        GameView.player.moveForward(1024);
      } else if (GameView.player.frameStep == 2) {
        GameView.player.moveForward(256);
        if (GameView.player.frameTimer == 0) {
          attackNearby(GameView.player.actionId);
        }
      }
    } else if (GameView.player.actionId == ACTION_CAST_MAGIC) {
      if (GameView.player.animFinished) {

        GameView.player.moveForward(0);
        GameView.player.setAction(ACTION_BATTLE_STAND, false);
        GameView.setPaused(false);

        // Skill 20 hits every interactable object on screen, the others only those in range.
        for (int i = 1; i < 48; i++) {
          if (GameView.objects[i].active) {
            BossActor a = (BossActor) GameView.objects[i];
            if (a.isAttackable()) {
              boolean hit = false;

              if (selectedSkill == 20) {
                hit = ((a.getScreenX() > 0) && (a.getScreenX() < TileGrid.screenWidth)
                        && (a.getScreenY() > 0) && (a.getScreenY() < TileGrid.screenHeight));
              } else {
                hit = GameView.player.isWithinRange(a, 7);
              }
              if (hit) {
                performAttack(a, ACTION_CAST_MAGIC);
              }
            }
          }
        }
      } else if (GameView.player.frameStep == 0) {
        System.out.println("L9Map.player_obj.m_durNow = " + GameView.player.frameTimer);
        if (GameView.player.frameTimer == 1) {

          GameView.spawnObject(-1, -1, 14, 0, 0, -32752, 0, GameView.player.posX + (GameView.player.mirrored ? 15 : 0), GameView.player.posY);
          GameView.setPaused(true);
        } else if (GameView.player.frameTimer >= 9) {
          if ((GameView.player.frameTimer & 1) == 1) {

            GameView.setPaused(false);

            if (selectedSkill == 16) {
              GameView.spawnObject(-1, -1, 18, 0, 0, 16, 0, RandomUtil.randomRange(GameView.player.posX - 40, GameView.player.posX + 40), RandomUtil.randomRange(GameView.player.posY - 40, GameView.player.posY + 40));
            } else if (selectedSkill == 17) {
              GameView.spawnObject(-1, -1, 17, 1, 0, 16, 0, RandomUtil.randomRange(GameView.player.posX - 40, GameView.player.posX + 40), RandomUtil.randomRange(GameView.player.posY - 40, GameView.player.posY + 40));
            } else if (selectedSkill == 18) {
              GameView.spawnObject(-1, -1, 19, 0, 0, 16, 0, RandomUtil.randomRange(GameView.player.posX - 40, GameView.player.posX + 40), RandomUtil.randomRange(GameView.player.posY - 40, GameView.player.posY + 40));
            } else if (selectedSkill == 19) {
              GameView.spawnObject(-1, -1, 20, 0, 0, 16, 0, RandomUtil.randomRange(GameView.player.posX - 40, GameView.player.posX + 40), RandomUtil.randomRange(GameView.player.posY - 40, GameView.player.posY + 40));
            } else if (selectedSkill == 20) {
              GameView.spawnObject(-1, -1, 24, 0, 0, 16, 0, RandomUtil.randomRange(GameView.getCameraX() + 10, GameView.getCameraX() + (TileGrid.viewWidth - 20)), RandomUtil.randomRange(GameView.getCameraY() + 30, GameView.getCameraY() + (TileGrid.viewHeight - 30)));
            }
          }
        }
      }
    } else if (GameView.player.actionId == ACTION_KNOCKBACK) {
      if (GameView.player.animFinished) {
        GameView.player.moveForward(0);
        GameView.player.setAction(ACTION_BATTLE_STAND, false);
      } else if (GameView.player.frameStep == 0) {
        System.out.println("L9Map.player_obj.m_durNow = " + GameView.player.frameTimer);
        if (GameView.player.frameTimer == 1) {
          GameView.player.moveBackward(768);
        } else if (GameView.player.frameTimer == 2) {
          GameView.player.moveBackward(512);
        } else if (GameView.player.frameTimer == 3) {
          GameView.player.moveBackward(256);
        } else {
          GameView.player.moveForward(0);
        }
      }
    } else if (GameView.player.actionId == ACTION_DEATH) {
      if (!GameView.player.animFinished) {
        if (GameView.player.frameStep == 0) {
          System.out.println("L9Map.player_obj.m_durNow = " + GameView.player.frameTimer);
          if (GameView.player.frameTimer == 1) {
            GameView.player.moveBackward(768);
          } else if (GameView.player.frameTimer == 2) {
            GameView.player.moveBackward(512);
          } else if (GameView.player.frameTimer == 3) {
            GameView.player.moveBackward(256);
          } else {
            GameView.player.moveForward(0);
          }
        } else {
          if ((GameView.player.frameStep == 2) && (GameView.player.frameTimer == 9)) {
            selectOption(9);
          }
          GameView.player.moveForward(0);
        }
      } else {
        GameView.player.moveForward(0);
        GameView.player.setLastFrame();

        // The last frame is held while RandomUtil's state advances from stateIdle to stateFadeOut.
        // The screen switches to state 9 only once it reports stateLoading.
        if (RandomUtil.getState() == RandomUtil.stateIdle) {
          RandomUtil.setState(RandomUtil.stateFadeOut);
        }

        if (RandomUtil.getState() == RandomUtil.stateLoading) {
          setNextState((byte) 9);
          return;
        }
      }
    } else if (GameView.player.actionId == ACTION_CAST_BUFF) {
      if (GameView.player.animFinished) {
        GameView.player.setAction(ACTION_BATTLE_STAND, false);
      } else if (GameView.player.frameTimer == 1) {
        // spawnObject may return null. The effect is spawned 41 pixels up, and heightOffset
        // records that lift.
        GameEntity efx = (BossActor) GameView.spawnObject(-1, -1, 26, 0, 0, -32752, 0, GameView.player.posX, GameView.player.posY - 41);
        if (efx != null) {
          efx.heightOffset = 41;
        }
        ((BossActor) GameView.player).buffTimer = 0;
      }
    }
  }

  private static void attackNearby(int actionId) {
    int i;
    BossActor a;

    for (i = 1; i < 48; i++) {
      if (GameView.objects[i].active) {
        a = (BossActor) GameView.objects[i];
        if (a.isAttackable()) {
          if (GameView.player.checkCollisionWith(a, 27, 10, 27, 15)) {
            System.out.println("can attack");

            a.setDirection((byte) ((GameView.player.getDirection() + 4) & 7));
            performAttack(a, actionId);
          }
        }
      }
    }
  }

  public static void performAttack(BossActor a, int actionId) {
    int hitVariant = 1;
    int atk, damage;
    boolean critical = false;

    byte enemyType = 0;
    if (actionId == ACTION_COMBO_1) {
      hitVariant = 1;
    } else if (actionId == ACTION_COMBO_2) {
      hitVariant = 2;
    } else if ((actionId == ACTION_COMBO_3) || (actionId == ACTION_DASH)) {
      hitVariant = 3;
    }

    // hitVariant here only picks the variant 1 to 3 passed to the hit effect. Actions other than
    // the three listed keep 1.
    GameView.spawnObject(-1, -1, 9, hitVariant, 0, -32752, 0, a.posX, a.posY);
    a.stateFlags &= ~(0x80);
    a.moveForward(0);
    // Targets with sprite index 31 keep their current action. Others get a reaction action and a
    // aiState of 5, 6 or 7, depending on the attack.
    if (a.spriteIndex != 31) {
      if (actionId == ACTION_COMBO_1) {
        a.aiState = 5;
        a.setAction(9, false);
      } else if (actionId == ACTION_COMBO_2) {
        a.aiState = 6;
        a.setAction(12, false);
      } else {
        a.aiState = 7;
        a.setAction(15, false);
      }
    }

    atk = damage = 0;

    // Damage, shake and sound apply only while the target still has health. Otherwise atk stays
    // 0, yet the zero health change, the label and the death check still run.
    if (a.health > 0) {
      enemyType = a.enemyType;
      if (actionId == ACTION_CAST_MAGIC) {
        if (selectedSkill == 20) {
          atk = GameData.skillLevels[selectedSkill] * 20;
        } else {
          damage = 10 * GameData.skillLevels[selectedSkill];
          if (GameData.skillLevels[selectedSkill] == 9) {
            damage += 60;
          }

          // Element match-up: halves, boosts or nullifies the skill damage.
          int element = GameData.enemyStats[enemyType * 8 + 3];
          if (element != 0) {
            if (selectedSkill == 16) {
              if (element == 4) {
                damage = 1;
              } else if (element == 1) {
                damage -= (damage >> 1);
              } else if (element == 2) {
                damage += (damage >> 1);
              }
            } else if (selectedSkill == 17) {
              if (element == 1) {
                damage = 1;
              } else if (element == 2) {
                damage -= (damage >> 1);
              } else if (element == 3) {
                damage += (damage >> 1);
              }
            } else if (selectedSkill == 18) {
              if (element == 2) {
                damage = 1;
              } else if (element == 3) {
                damage -= (damage >> 1);
              } else if (element == 4) {
                damage += (damage >> 1);
              }
            } else if (selectedSkill == 19) {
              if (element == 3) {
                damage = 1;
              } else if (element == 4) {
                damage -= (damage >> 1);
              } else if (element == 1) {
                damage += (damage >> 1);
              }
            }
          }
          atk = damage;
        }
      } else if (actionId == 48) {
        atk = 999;
      } else {
        // critical also controls the screen shake and whether the damage label is visible. Skill damage
        // and action 48 leave it false, so their labels stay hidden.
        critical = RandomUtil.randomRange(0, 100) <= getEffectiveStat(3);
        if (actionId == ACTION_DASH) {
          critical = true;
        }
        atk = calcDamage(enemyType, critical);
      }

      if (actionId == ACTION_FIRE_SLASH) {
        // FIRE_SLASH and DASH add 5 per point of skillLevels 5 and 4, respectively, on top of the
        // computed damage.
        atk += (GameData.skillLevels[5] * 5);
      } else if (actionId == ACTION_DASH) {
        atk += (GameData.skillLevels[4] * 5);
      }
      if (critical) {
        GameView.startShake(8, false);
      }
      playSound(1, false);
    }

    a.changeHealth(-atk);
    a.healthBarTimer = 0;
    BossActor label = (BossActor) GameView.spawnObject(-1, -1, -2, atk, 0, -32752, 0, a.posX, a.posY);
    if (label != null) {
      label.critical = critical;
    }

    if (a.health == 0) {
      if ((actionId == ACTION_COMBO_1)
              || (actionId == ACTION_COMBO_2)) {
        collectLoot(a);
      }

      short v = GameData.enemyStats[enemyType * 8 + 4];
      gainExp(v);
    }
  }

  public static void collectLoot(BossActor a) {
    int dropId;

    byte enemyType = a.enemyType;
    int rand = RandomUtil.randomRange(0, 100);

    if (rand == 0) {
      dropId = GameData.enemyStats[enemyType * 8 + 7];
      if (dropId != -1) {
        GameView.spawnObject(-1, -1, -7, dropId, 0, 0, 0, a.posX, a.posY);
      }
    } else if (rand <= 5) {
      dropId = GameData.enemyStats[enemyType * 8 + 6];
      if (dropId != -1) {
        GameView.spawnObject(-1, -1, -6, dropId, 0, 0, 0, a.posX, a.posY);
      }
    } else if (rand <= 60) {
      short maxGold = GameData.enemyStats[enemyType * 8 + 5];
      rand = RandomUtil.randomRange((maxGold >> 1), maxGold);
      setMessage((byte) 0, rand);
      gold += rand;
    }

    GameView.spawnObject(-1, -1, 16, 0, 0, 0, 0, a.posX, a.posY);
    a.stateFlags |= 0x40;
    a.stateFlags &= ~2;
    GameView.releaseObject(a);
  }

  public static void attackPlayer(BossActor attacker) {
    if (GameView.player.actionId != ACTION_DEATH) {
      int dodgeStat = getEffectiveStat(2);

      if (RandomUtil.randomRange(0, 150) <= dodgeStat) {
        GameView.spawnObject(-1, -1, -8, 0, 0, -32752, 0, GameView.player.posX, GameView.player.posY);
      } else {
        GameView.player.setDirection((byte) (attacker.getDirection() + 4 & 7));
        GameView.player.setAction(ACTION_KNOCKBACK, false);
        GameView.spawnObject(-1, -1, 9, 0, 0, -32752, 0, GameView.player.posX, GameView.player.posY);
        takeDamage(attacker.enemyType);
      }
    }
  }

  private static void takeDamage(int enemyType) {
    if (cheatUnlocked) {
      return;
    }

    int damage = calcDamageTaken(enemyType);

    GameView.player.changeHealth(-damage);
    ((BossActor) GameView.player).healthBarTimer = 0;
    GameView.spawnObject(-1, -1, -3, damage, 0, -32752, 0, GameView.player.posX, GameView.player.posY);
    if (GameView.player.health == 0) {
      GameView.player.setAction(ACTION_DEATH, true);
    }
    if (GameView.isPaused()) {
      GameView.setPaused(false);
    }
  }

  public static void setMessage(byte type, int value) {
    messageType = type;
    messageValue = value;
    messageTimer = 0;
  }

  // Draws the pop-up message for about 50 frames after setMessage.
  private static void drawMessage(Graphics g) {

    // messageTimer counts frames since setMessage, and -1 means no message. The frame that passes
    // 50 is still drawn.
    if (messageTimer != -1) {
      messageTimer++;

      if (messageTimer > 50) {
        messageTimer = -1;
      }
      String s = GameData.uiTexts[74];
      if (messageType == 0) {

        s += messageValue + GameData.uiTexts[75];
      } else if (messageType == 1) {

        s += GameData.itemInfos[messageValue << 1];
      } else if (messageType == 2) {

        s += GameData.equipmentNames[messageValue];
      } else if (messageType == 3) {

        s = GameData.uiTexts[48];
      } else if (messageType == 4) {

        s = GameData.uiTexts[76];
      } else if (messageType == 5) {

        s = GameData.uiTexts[81];
      } else if (messageType == 6) {

        s = GameData.uiTexts[82];
      }

      int w = RandomUtil.font.stringWidth(s) + 6;
      int h = RandomUtil.padding + RandomUtil.fontHeight;

      int x = ((TileGrid.screenWidth - w) >> 1);
      int y = 24;
      RandomUtil.drawPanel(g, x, y, w, h);
      g.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
      RandomUtil.drawOutlinedText(g, s, (TileGrid.screenWidth >> 1), y + (RandomUtil.fontHeight >> 1), 17, 0x00B89868,
              0x00583808, 0);
    }
  }

    private static void drawHudBanner( Graphics g )
    {
        if ( GameView.sceneMode != 0 )
            return;

        // ---- animated slide offset ----
        if ( bannerState == 0 )
            return;   // fully hidden — nothing to draw

        int barY = 2;

        if ( bannerState == 2 )   // sliding in
        {
            // Sliding in moves 2 px per frame from -20, reaching -6 at bannerStep 7; state 1 then
            // snaps to 2. Hiding goes from 2 down to -12.
            barY = -(17 + 3);   // starts above the top edge
        }

        if ( bannerState == 2 || bannerState == 3 )   // showing or hiding
        {
            if ( bannerState == 3 )
                barY -= 2 * bannerStep;
            else      // bannerState == 2
                barY += 2 * bannerStep;
        }
        else if ( bannerState == 1 )   // fully shown
        {
            barY = 2;
        }

        // ---- background panel ----
        g.setClip( 0, 0, TileGrid.screenWidth, TileGrid.screenHeight );
        g.drawImage( menuImages[7], 2, barY, 20 );

        // ---- HP bar ----
        int barLeft = 2 + 24;
        int hpW     = (51 * GameView.player.health) / GameView.player.maxHealth;
        g.setColor( 0xF81818 );
        g.fillRect( barLeft, barY + 2, hpW, 3 );

        // ---- MP bar ----
        int mpW = (51 * currentMp) / maxMp;
        g.setColor( 0x1818F8 );
        g.fillRect( barLeft + 5, barY + 2 + 7, mpW, 3 );

        // ---- EXP bar ----
        int expNext = expForNextLevel();
        int expW    = (51 * experience) / expNext;
        g.setColor( 0xFFFFFF );
        g.fillRect( barLeft + 10, barY + 2 + 14, expW, 3 );

        // ---- Level digits ----
        drawDigits( g, 13, barY + 2 + 17, level, 0 );

        // ---- Skill / item slot buttons ----
        int slotY = (TileGrid.screenHeight - 24) - 1;
        // Slot buttons move 3 px per frame. Hiding pushes them down from screenHeight - 25; sliding
        // in starts 24 px lower and rises.
        if ( bannerState == 2 || bannerState == 3 )   // slide together with the banner
        {
            if ( bannerState == 3 )
                slotY += 3 * bannerStep;
            else
            {
                slotY += 24;
                slotY -= 3 * bannerStep;
            }
        }

        drawSlotButton( g, 10,           slotY, 0 );
        drawSlotButton( g, 10 + 25,      slotY, 1 );
        drawSlotButton( g, 10 + 25 + 25, slotY, 2 );
        drawSlotButton( g, 10 + 25 + 50, slotY, 3 );

        int itemX = TileGrid.screenWidth - 4 - 25 - 25;
        drawItemSlot( g, itemX,      slotY, 0 );
        drawItemSlot( g, itemX + 25, slotY, 1 );

        // ---- advance slide animation ----
        if ( bannerStep != -1 )
        {
            bannerStep++;
            if ( bannerStep >= 8 )
            {
                bannerStep = -1;
                bannerState = (bannerState == 2) ? (byte) 1 : (byte) 0;
            }
        }
    }

    private static void drawSlotButton( Graphics g, int x, int y, int slot )
    {
        int skill = skillHotkeys[slot];
        g.setClip( x, y, 24, 24 );
        if ( skill == -1 || currentMp >= GameData.skillParams[skill * 3 + 2] )
            g.setColor( 96, 96, 96 );   // enabled background
        else
            g.setColor( 144, 64, 60 );   // not enough MP (red tint)
        g.fillRect( x, y, 24, 24 );

        // skill icon
        if ( skill != -1 )
        {
            int spriteW = 14;
            drawClipped( g, menuImages[13], x + 12 - spriteW / 2, y + 12 - spriteW / 2, skill * 14, 0, 14, 14 );
        }

        // cooldown overlay (dark arc shrinks as the cooldown elapses)
        g.setClip( x, y, 24, 24 );
        if ( skill != -1 && skillCooldowns[slot] != -1 )
        {
            // skillCooldowns -1 means no cooldown. The count advances once per drawn frame, so
            // cooldown length is measured in frames.
            skillCooldowns[slot]++;
            if ( skillCooldowns[slot] > GameData.skillParams[skill * 3 + 1] )
            {
                skillCooldowns[slot] = -1;
            }
            else
            {
                int angle = 360 - (360 * skillCooldowns[slot]) / GameData.skillParams[skill * 3 + 1];
                g.setColor( 0 );
                g.fillArc( x - 2, y - 2, 28, 28, 90, angle );
            }
        }

        // slot frame + key number label (1, 3, 7, 9)
        g.drawImage( menuImages[5], x, y, 20 );
        int keyDigit = 1;
        if ( slot == 0 )      keyDigit = 1;
        else if ( slot == 1 ) keyDigit = 3;
        else if ( slot == 2 ) keyDigit = 7;
        else if ( slot == 3 ) keyDigit = 9;
        g.setClip( x, y, 6, 7 );
        g.drawImage( menuImages[9], x - 6 * keyDigit, y, 20 );
    }

    private static void drawItemSlot( Graphics g, int x, int y, int slot )
    {
        // itemHotkeys holds the item id (-1 means empty) and itemHotkeyIndex holds the inventory
        // index whose count is shown.
        int item  = itemHotkeys[slot];
        int invIndex = itemHotkeyIndex[slot];
        g.setClip( x, y, 24, 24 );
        g.setColor( 96, 96, 96 );
        g.fillRect( x, y, 24, 24 );

        g.setClip( x, y, 24, 24 );
        g.drawImage( menuImages[5], x, y, 20 );

        if ( item != -1 )
        {
            GameView.animations[12].draw( g, item, x + 12, y + 12, false, false );
            int count = inventory.getCount( invIndex );
            int w = 5;
            g.setClip( x + 22 - w,      y + 22 - 7, w, 7 );
            g.drawImage( menuImages[6], x + 22 - w      - (count % 10) * w, y + 22 - 7, 20 );
            g.setClip( x + 22 - w * 2,  y + 22 - 7, w, 7 );
            g.drawImage( menuImages[6], x + 22 - w * 2  - (count / 10) * w, y + 22 - 7, 20 );
        }

        if ( slot == 0 )
        {
            g.setClip( x, y, 7, 7 );
            g.drawImage( menuImages[9], x - 60, y, 20 );
        }
        else
        {
            if ( slot != 1 ) return;
            g.setClip( x, y, 7, 7 );
            g.drawImage( menuImages[9], x - 67, y, 20 );
        }
    }

    private static void drawDigits( Graphics g, int cx, int baseY, int value, int variant )
    {
        int digitW = 6;
        int digitH = 7;
        int originY = baseY - digitH;
        int digitCount = String.valueOf( value ).length();
        // Center: cx*2 - digitW + digitW*(len-1) then shift right by 1 (/2)
        int x = ((cx << 1) - digitW + digitW * (digitCount - 1)) >> 1;
        for ( int i = digitCount - 1; i >= 0; i-- )
        {
            int digit = value % 10;
            if ( digit >= 0 )
            {
                g.setClip( x, originY, digitW, digitH );
                g.drawImage( menuImages[9], x - digit * digitW, originY - variant * digitH, 20 );
            }
            x -= digitW;
            value /= 10;
        }
    }

    private static void drawScrollBar( Graphics g, int x, int y, int w, int h, int value, int maxValue, int scrollBase )
    {
        g.setClip( 0, 0, TileGrid.screenWidth, TileGrid.screenHeight );
        g.setColor( 96, 64, 24 );
        g.fillRect( x, y, w, h );

        g.setColor( 176, 144, 80 );
        int innerH = h - 2;
        if ( maxValue <= 0 ) maxValue = 1;

        int barH = (value * innerH) / maxValue;
        if ( barH > innerH ) barH = innerH;

        int scroll  = 0;
        int offset  = 0;

        if ( value < maxValue )
        {
            offset = (innerH - barH << 10) / (maxValue - value);
            scroll = innerH - barH - ((maxValue - value) * offset >> 10);
        }
        if ( scrollBase + value < maxValue )
            scroll = 0;

        g.fillRect( x + 1, y + 1 + scroll + ((offset * scrollBase) >> 10), w - 2, barH );
    }

    private static void drawLabeledButton( Graphics g, String text, int x, int y, int anchor, boolean active )
    {
        g.setClip( 0, 0, TileGrid.screenWidth, TileGrid.screenHeight );
        int edgeColor = active ? 0xC0A878 : 0xB89868;
        int textColor = active ? 0xA08048 : 0x583808;
        RandomUtil.drawOutlinedText( g, text, x, y, anchor, edgeColor, textColor, 0 );
    }

    private static void drawSmallIcon( Graphics g, int x, int y, int iconId )
    {
        g.setClip( x, y, 14, 14 );
        g.drawImage( menuImages[4], x, y, 20 );
        if ( iconId >= 0 )
            GameView.animations[12].draw( g, iconId, x + 7, y + 7, false, false );
    }

    private static void drawIconWithBadge( Graphics g, int x, int y, int iconId, boolean selected )
    {
        int boxSize = 14;
        g.setClip( x, y, boxSize, boxSize );
        g.drawImage( menuImages[4], x, y, 20 );

        if ( iconId >= 0 )
        {
            // equipmentStats has 7 entries per id, and column 0 picks the 12 px icon cell.
            int variant = GameData.equipmentStats[iconId * 7 + 0];
            g.setClip( x + 7 - 6, y + 7 - 6, 12, 12 );
            g.drawImage( menuImages[12], x + 7 - 6 - variant * 12, y + 7 - 6, 20 );
            if ( selected )
            {
                g.setClip( x, y, boxSize - 8, boxSize - 7 );
                g.drawImage( menuImages[4], x - (boxSize + 6), y - 8, 20 );
            }
        }
    }

    private static void drawHealthBar( Graphics g, int x, int y, int color, int maxW, int value, int maxValue )
    {
        g.setClip( 0, 0, TileGrid.screenWidth, TileGrid.screenHeight );
        g.setColor( 104, 72, 40 );
        g.drawRect( x - 1, y, maxW + 1, 5 );

        BaseCanvas.drawRegion( g, menuImages[4], 14, 8, 3, 6, 0, x - 3, y, 20 );
        BaseCanvas.drawRegion( g, menuImages[4], 17, 8, 3, 6, 0, x + maxW, y, 20 );

        g.setClip( 0, 0, TileGrid.screenWidth, TileGrid.screenHeight );
        g.setColor( color );
        g.fillRect( x, y + 1, (value * maxW) / maxValue, 4 );
    }

    private static void drawArrowIcon( Graphics g, int x, int y, boolean blink )
    {
        y -= 4;
        if ( blink ) x -= (BaseCanvas.frameTick & 3);
        g.setClip( x, y, 16, 11 );
        g.drawImage( menuImages[1], x, y, 20 );
    }

    public static void drawBigDigits( Graphics g, int cx, int baseY, int value, int variant )
    {
        int digitW = 13;
        int digitH = 13;
        int originY = baseY - digitH;
        int digitCount = String.valueOf( value ).length();
        int x = ((cx << 1) - (digitW + 1) + (digitW + 1) * (digitCount - 1)) >> 1;
        for ( int i = digitCount - 1; i >= 0; i-- )
        {
            int digit = value % 10;
            if ( digit >= 0 )
            {
                g.setClip( x, originY, digitW, digitH );
                g.drawImage( menuImages[10], x - digit * digitW, originY - variant * digitH, 20 );
            }
            x -= digitW + 1;
            value /= 10;
        }
    }

    private static void drawSymbolText( Graphics g, int anchorX, int y, String text, int align, int variant )
    {
        int cellW = 8;
        int pixH  = 7;
        int len   = text.length();
        int x;
        if ( align == -1 ) x = anchorX - cellW;
        else if ( align == 0 ) x = ((anchorX << 1) - cellW + cellW * (len - 1)) >> 1;
        else x = anchorX + cellW * (len - 1);

        for ( int i = len - 1; i >= 0; i-- )
        {
            char ch = text.charAt( i );
            int idx;
            if      ( ch == '/' ) idx = 10;
            else if ( ch == '*' ) idx = 11;
            else if ( ch == '+' ) idx = 12;
            else if ( ch == '-' ) idx = 13;
            else if ( ch == ' ' ) idx = -1;
            else idx = ch - '0';

            if ( idx >= 0 )
            {
                g.setClip( x, y, pixH, pixH );
                g.drawImage( menuImages[2], x - idx * pixH, y - variant * pixH, 20 );
            }
            x -= cellW;
        }
    }

    private static void drawUpperText( Graphics g, int x, int y, String text )
    {
        int len  = text.length();
        String u = text.toUpperCase();
        int charW = 8;
        for ( int i = 0; i < len; i++ )
        {
            char ch  = u.charAt( i );
            int idx  = ch - 'A';
            g.setClip( x, y, charW, charW );
            g.drawImage( menuImages[3], x - idx * charW, y, 20 );
            x += charW;
        }
    }

    private static void drawHorizontalRule( Graphics g, int x, int y, int w )
    {
        g.setClip( 0, 0, TileGrid.screenWidth, TileGrid.screenHeight );
        g.setColor( 144, 112, 72 );
        g.drawLine( x, y, x + w, y );
        g.setColor( 184, 152, 104 );
        g.drawLine( x, y + 1, x + w, y + 1 );
    }

    private static void drawThickLine( Graphics g, int x1, int y1, int x2, int y2 )
    {
        g.drawLine( x1, y1, x2, y2 );
        if ( x1 == x2 )
            g.drawLine( x1 + 1, y1, x2 + 1, y2 );
        else if ( y1 == y2 )
            g.drawLine( x1, y1 + 1, x2, y2 + 1 );
        else
            g.drawLine( x1 + 1, y1 - 1, x2 + 1, y2 - 1 );
    }

    private static void drawPortraitSlot( Graphics g, int idx, int x, int y, boolean selected )
    {
        g.setClip( 0, 0, TileGrid.screenWidth, TileGrid.screenHeight );
        if ( selected ) g.setColor( 96, 96, 96 );
        else            g.setColor( 144, 64, 60 );
        g.fillRect( x, y, 24, 24 );
        g.drawImage( menuImages[5], x, y, 20 );

        int spriteW = 14;
        drawClipped( g, menuImages[13], x + 12 - spriteW / 2, y + 12 - spriteW / 2, idx * 14, 0, 14, 14 );

        // A negative skillLevels entry hides the count, which is drawn as a single digit.
        if ( GameData.skillLevels[idx] >= 0 )
        {
            int w = 5;
            g.setClip( x + 21 - w, y + 21 - 7, w, 7 );
            g.drawImage( menuImages[6], x + 21 - w - GameData.skillLevels[idx] * w, y + 21 - 7, 20 );
        }
    }

    private static void loadGameOverImage()
    {
        try
        {
            // If loading fails, the exception is only printed and gameOverImage stays as it was; the
            // game-over draw skips a null image, and the sound still plays.
            gameOverImage = ImageLoader.loadImage( "gameover" + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0 );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        playSound( 2, false );
    }

    private static void clearGameOverImage()
    {
        gameOverImage = null;
        stopSound( 2 );
    }


    private static void handleGameOverKeys()
    {
        if ( BaseCanvas.isAnyKeyPressed() )
            setNextState( (byte) 2 );
    }

    private static void drawGameOverScreen( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, TileGrid.screenWidth, TileGrid.screenHeight );

        if ( gameOverImage != null )
        {
            int drawY = (TileGrid.screenHeight - gameOverImage.getHeight()) >> 1;
            g.drawImage( gameOverImage, (TileGrid.screenWidth - gameOverImage.getWidth()) >> 1, drawY, 20 );
        }

        RandomUtil.drawOutlinedText( g, GameData.uiTexts[87],
                    TileGrid.screenWidth >> 1, (TileGrid.screenHeight - RandomUtil.fontHeight) >> 1,
                    17, 0xFF0000, 0xFFFFFF, 0 );
        drawSoftKeys( g, -1, 1, false );
    }


    private static void showTitleNotice()
    {
        RandomUtil.wrapText( GameData.uiTexts[85], null, TileGrid.screenWidth - 10 );
    }


    private static void handleNoticeKeys()
    {
        if ( BaseCanvas.isAnyKeyPressed() )
            setNextState( (byte) 2 );
    }

    private static void drawTextLines( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, TileGrid.screenWidth, TileGrid.screenHeight );
        g.setColor( 0xFFFFFF );
        int totalH = RandomUtil.wrappedLines.length * (RandomUtil.fontHeight + RandomUtil.lineGap);
        int startY = (TileGrid.screenHeight - totalH) >> 1;
        for ( int i = 0; i < RandomUtil.wrappedLines.length; i++ )
        {
            g.drawString( RandomUtil.wrappedLines[i], TileGrid.screenWidth >> 1, startY, 17 );
            startY += RandomUtil.fontHeight + RandomUtil.lineGap;
        }
        drawSoftKeys( g, -1, 1, false );
    }

    private void setMessageLines( String message, String question )
    {
        dialogType = 0;           // plain message
        // dialogType 1 means a message followed by a question; both are wrapped to 190 px minus
        // the margin.
        if ( question != null ) dialogType = 1;
        dialogLines = null;
        questionLines = null;
        if ( message != null ) dialogLines = RandomUtil.wrapText( message, null, 190 - RandomUtil.textMargin );
        if ( question != null ) questionLines = RandomUtil.wrapText( question, null, 190 - RandomUtil.textMargin );
        resetMenuState();
    }

    private void setSingleMessage( String message )
    {
        dialogType = 0;           // plain message
        dialogLines = null;
        questionLines = null;
        if ( message != null ) dialogLines = RandomUtil.wrapText( message, null, 190 - RandomUtil.textMargin );
        resetMenuState();
    }

    private void setMenuItems( String[] items )
    {
        dialogType = 3;      // choice list
        dialogLines = items;
        questionLines = null;
        resetMenuState();
    }

    private void setConfirmPrompt( byte value )
    {
        dialogType = 2;                       // confirmation
        // dialogItem carries the caller's value through the confirmation so it can be used after
        // choiceResult is set.
        dialogItem  = value;
        dialogLines   = null;
        questionLines = RandomUtil.wrapText( GameData.uiTexts[15], null, 190 - RandomUtil.textMargin );
        resetMenuState();
    }
    
    private void setSubMenu( int listId, int mode )
    {
        questionLines = null;
        dialogLines   = null;
        // Any mode other than 0 to 2 leaves dialogType unchanged and items null.
        if ( mode == 0 )
        {
            dialogType  = 4;
            dialogLines = RandomUtil.wrapText( GameData.uiTexts[55], null, 190 - RandomUtil.textMargin );
        }
        else if ( mode == 1 )
        {
            dialogType  = 5;
            dialogLines = RandomUtil.wrapText( GameData.uiTexts[56], null, 190 - RandomUtil.textMargin );
        }
        else if ( mode == 2 )
        {
            dialogType  = 6;
            dialogLines = RandomUtil.wrapText( GameData.uiTexts[57], null, 190 - RandomUtil.textMargin );
        }
        dialogItem  = listId;
        resetMenuState();
        // This must follow resetMenuState, which zeroes dialogChoice; the quantity menus start at 1.
        dialogChoice  = 1;
    }

    private static void resetMenuState()
    {
        dialogChoice  = 0;
        dialogPhase  = 1;
        dialogTick = 0;
        choiceResult  = -1;
    }

    private static void clearMenuText()
    {
        dialogLines = null;
        questionLines = null;
    }

    private void updateMenuState()
    {
        dialogTick++;
        if ( dialogPhase == 1 )
        {
            if ( dialogTick > 2 ) { dialogPhase = 2; dialogTick = 0; }
            return;
        }
        if ( dialogPhase == 2 )
        {
            if ( dialogType == 0 || dialogType == 1 || dialogType == 2 )
            {
                // two-way toggle
                if      ( BaseCanvas.isKeyPressed( 2 ) ) dialogChoice = 1;
                else if ( BaseCanvas.isKeyPressed( 1 ) )  dialogChoice = 0;
            }
            else if ( dialogType == 3 )   // choice list: scroll list
            {
                if      ( BaseCanvas.isKeyPressed( 2 ) ) { dialogChoice++; if ( dialogChoice >= dialogLines.length ) dialogChoice = (byte)(dialogLines.length - 1); }
                else if ( BaseCanvas.isKeyPressed( 1 ) )  { dialogChoice--; if ( dialogChoice < 0 )  dialogChoice = 0; }
            }
            else if ( dialogType == 4 || dialogType == 5 || dialogType == 6 )
            {
                if      ( BaseCanvas.isKeyPressed( 2 ) ) { dialogChoice--; if ( dialogChoice < 1 ) dialogChoice = 1; }
                else if ( BaseCanvas.isKeyPressed( 1 ) )
                {
                    int limit = 1;
                    if ( dialogType == 4 )
                    {
                        limit = gold / GameData.itemStats[dialogItem * 3 + 2];
                        int idx = inventory.indexOf( dialogItem );
                        int held = (idx >= 0) ? inventory.getCount( idx ) : 0;
                        if ( limit > 99 - held ) limit = 99 - held;
                    }
                    else if ( dialogType == 5 )
                    {
                        int idx = inventory.indexOf( dialogItem );
                        limit = inventory.getCount( idx );
                    }
                    dialogChoice++;
                    if ( dialogChoice >= limit ) dialogChoice = (byte) limit;
                }
            }
            if ( BaseCanvas.isConfirmPressed() )
            {
                if ( dialogType == 0 )
                {
                    dialogPhase = 4; dialogTick = 0;
                }
                else
                {
                    dialogPhase = 3; dialogTick = 0; choiceResult = dialogChoice;
                }
            }
            else if ( BaseCanvas.isBackPressed() )
            {
                dialogPhase = 4; dialogTick = 0; choiceResult = -1;
            }
            return;
        }
        if ( dialogPhase == 3 )
        {
            if ( dialogTick > 4 ) { dialogPhase = 4; dialogTick = 0; }
            return;
        }
        if ( dialogPhase == 4 )
        {
            if ( dialogTick > 2 )
            {
                dialogPhase = 0; dialogTick = 0;
                clearMenuText();
            }
        }
    }

   // Phases 1 and 4 grow and shrink the panel; phase 2 shows the dialog, phase 3 blinks the chosen entry.
   private static void drawDialog(Graphics graphics) {
      if(dialogPhase == 1 || dialogPhase == 4) {
         int width = dialogTick * 100;
         if(dialogPhase == 4) {
            width = (2 - dialogTick) * 100;
         }

         RandomUtil.drawPanel(graphics, TileGrid.screenWidth - width >> 1, TileGrid.screenHeight - 20 >> 1, width, 20);
      } else if(dialogPhase == 2 || dialogPhase == 3) {
         int height = 10;
         if(dialogType == 0 || dialogType == 1) {
            if(dialogLines != null) {
               height = 10 + (RandomUtil.lineGap + dialogLines.length * (RandomUtil.lineGap + RandomUtil.fontHeight));
            }

            if(questionLines != null) {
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
            height = 10 + 4 * (RandomUtil.lineGap + RandomUtil.fontHeight) + 3 * RandomUtil.lineGap;
         }

         int panelX = TileGrid.screenWidth - 200 >> 1;
         int y = TileGrid.screenHeight - height >> 1;
         RandomUtil.drawPanel(graphics, panelX, y, 200, height);
         if(dialogTick > 0 || dialogPhase == 3) {
            if(dialogType == 2) {
               int lineY = y + (5 + RandomUtil.lineGap);
               int itemId = inventory.get(dialogItem);
               int count = inventory.getCount(dialogItem);
               drawSmallIcon(graphics, panelX + 5 + RandomUtil.lineGap, lineY + (RandomUtil.fontHeight - 14 >> 1), itemId);
               drawLabeledButton(graphics, GameData.itemInfos[itemId << 1], panelX + 5 + RandomUtil.lineGap + 14 + 2, lineY, 20, false);
               drawSymbolText(graphics, panelX + 200 - 5 - 5, lineY + 6, "* " + count, -1, 0);
               lineY += RandomUtil.lineGap + RandomUtil.fontHeight;
               drawHorizontalRule(graphics, panelX + 10, lineY - 1, 180);
               y = lineY + RandomUtil.lineGap;
               // itemStats holds three shorts per item: HP bonus, MP bonus, then price. Item 4
               // uses indexes 12, 13 and 14.
               short hpBonus = GameData.itemStats[itemId * 3 + 0];
               short mpBonus = GameData.itemStats[itemId * 3 + 1];
               if(hpBonus != 0) {
                  drawUpperText(graphics, panelX + 5 + RandomUtil.lineGap + 10, y + 2, "HP");
                  drawSymbolText(graphics, panelX + 100 + 10, y + 1, GameView.player.health + "/" + GameView.player.maxHealth, 0, 0);
                  drawSymbolText(graphics, panelX + 100 + 10 - 4, y + 9, "+" + hpBonus, -1, 1);
                  drawHealthBar(graphics, panelX + 100 + 10 - 31, y + 17, 16259096, 56, GameView.player.health, GameView.player.maxHealth);
               } else if(mpBonus != 0) {
                  drawUpperText(graphics, panelX + 5 + RandomUtil.lineGap + 10, y + 2, "MP");
                  drawSymbolText(graphics, panelX + 100 + 10, y + 1, currentMp + "/" + maxMp, 0, 0);
                  drawSymbolText(graphics, panelX + 100 + 10 - 4, y + 9, "+" + mpBonus, -1, 1);
                  drawHealthBar(graphics, panelX + 100 + 10 - 31, y + 17, 1579256, 56, currentMp, maxMp);
               }

               y += 30;
               drawHorizontalRule(graphics, panelX + 10, y - 1, 180);
            } else if(dialogType == 3) {
               y += 5 + RandomUtil.lineGap;
               if(dialogLines != null) {
                  for(int line = 0; line < dialogLines.length; ++line) {
                     graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
                     if(dialogPhase == 3 && dialogChoice == line) {
                        if((dialogTick & 1) == 1) {
                           drawLabeledButton(graphics, dialogLines[line], panelX + 100, y, 17, false);
                        }
                     } else {
                        drawLabeledButton(graphics, dialogLines[line], panelX + 100, y, 17, false);
                        if(dialogChoice == line) {
                           drawArrowIcon(graphics, panelX + 100 - 50, y + 10, true);
                        }
                     }

                     y += RandomUtil.lineGap + RandomUtil.fontHeight;
                  }
               }
            } else if(dialogType == 4 || dialogType == 5 || dialogType == 6) {
               int lineY = y + (5 + RandomUtil.lineGap);
               int item = dialogItem;
               int unitPrice = GameData.itemStats[item * 3 + 2];
               if(dialogType == 5) {
                  unitPrice >>= 1;
               }

               drawSmallIcon(graphics, panelX + 5 + RandomUtil.lineGap, lineY + (RandomUtil.fontHeight - 14 >> 1), item);
               drawLabeledButton(graphics, GameData.itemInfos[item << 1], panelX + 5 + RandomUtil.lineGap + 14 + 2, lineY, 20, false);
               lineY += RandomUtil.lineGap + RandomUtil.fontHeight;
               drawHorizontalRule(graphics, panelX + 10, lineY - 1, 180);
               lineY += RandomUtil.lineGap;
               graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
               drawLabeledButton(graphics, GameData.uiTexts[53], panelX + 5 + RandomUtil.lineGap, lineY, 20, false);
               drawSymbolText(graphics, panelX + 5 + RandomUtil.lineGap + RandomUtil.charWidth * GameData.uiTexts[53].length(), lineY + (RandomUtil.fontHeight >> 1) - 3, String.valueOf(gold), 1, 0);
               lineY += RandomUtil.lineGap + RandomUtil.fontHeight;
               drawHorizontalRule(graphics, panelX + 10, lineY - 1, 180);
               lineY += RandomUtil.lineGap;
               graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
               drawLabeledButton(graphics, dialogLines[0], panelX + 5 + RandomUtil.lineGap + 14 + 2, lineY, 20, false);
               int maxCount = 1;
               if(dialogType == 4) {
                  maxCount = gold / GameData.itemStats[dialogItem * 3 + 2];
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

               drawSymbolText(graphics, panelX + 200 - 10, lineY + (RandomUtil.fontHeight >> 1) - 3, dialogChoice + "/" + maxCount, -1, 0);
               graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
               int arrowX = panelX + 200 - 10 - 7 * String.valueOf(maxCount).length() - 21;
               if(dialogPhase != 3) {
                  if(dialogChoice < maxCount) {
                     BaseCanvas.drawRegion(graphics, menuImages[4], 21, 0, 10, 6, 0, arrowX, lineY + (RandomUtil.fontHeight >> 1) - 3 - 7, 20);
                  }

                  if(dialogChoice > 1) {
                     BaseCanvas.drawRegion(graphics, menuImages[4], 21, 0, 10, 6, 1, arrowX, lineY + (RandomUtil.fontHeight >> 1) - 3 + 8, 20);
                  }
               }

               if(dialogPhase != 3) {
                  drawArrowIcon(graphics, arrowX - 22, lineY + (RandomUtil.fontHeight >> 1) - 1, true);
               } else if((dialogTick & 1) == 1) {
                  drawArrowIcon(graphics, arrowX - 22, lineY + (RandomUtil.fontHeight >> 1) - 1, false);
               }

               lineY += RandomUtil.lineGap + RandomUtil.fontHeight;
               drawHorizontalRule(graphics, panelX + 10, lineY - 1, 180);
               y = lineY + RandomUtil.lineGap;
               graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
               drawLabeledButton(graphics, GameData.uiTexts[58], panelX + 5 + RandomUtil.lineGap + 14 + 2, y, 20, false);
               drawSymbolText(graphics, panelX + 200 - 5 - 5, y + (RandomUtil.fontHeight >> 1) - 3, String.valueOf(dialogChoice * unitPrice), -1, 0);
            } else if(dialogType == 0 || dialogType == 1) {
               y += 5 + RandomUtil.lineGap;
               if(dialogLines != null) {
                  for(int line = 0; line < dialogLines.length; ++line) {
                     drawLabeledButton(graphics, dialogLines[line], panelX + 100, y, 17, false);
                     y += RandomUtil.lineGap + RandomUtil.fontHeight;
                  }
               }

               if(dialogLines != null && questionLines != null) {
                  drawHorizontalRule(graphics, panelX + 10, y - 1, 180);
                  y += RandomUtil.lineGap;
               }
            }

            // Question text followed by the two answers; the chosen one blinks in phase 3.
            if(questionLines != null) {
               for(int line = 0; line < questionLines.length; ++line) {
                  drawLabeledButton(graphics, questionLines[line], panelX + 100, y, 17, false);
                  y += RandomUtil.lineGap + RandomUtil.fontHeight;
               }

               if(dialogPhase != 3 || dialogChoice != 0 || (dialogTick & 1) == 1) {
                  drawLabeledButton(graphics, GameData.uiTexts[16], panelX + 100, y, 17, false);
               }

               int secondY = y + (RandomUtil.lineGap + RandomUtil.fontHeight);
               if(dialogPhase != 3 || dialogChoice != 1 || (dialogTick & 1) == 1) {
                  drawLabeledButton(graphics, GameData.uiTexts[17], panelX + 100, secondY, 17, false);
               }

               int pointerY = secondY + (RandomUtil.fontHeight >> 1);
               if(dialogChoice == 0) {
                  pointerY -= RandomUtil.lineGap + RandomUtil.fontHeight;
               }

               if(dialogPhase != 3) {
                  drawArrowIcon(graphics, panelX + 100 - RandomUtil.charWidth - 16, pointerY, true);
               }
            }
         }
      }
   }

   private static void setScrollText(String text, int width) {
      scrollLines = RandomUtil.wrapText(text, null, width - 6 - RandomUtil.charWidth);
      scrollTop = 0;
      canScrollDown = false;
      canScrollUp = false;
   }

   private static void handleScrollKeys() {
      short top;
      if(BaseCanvas.isKeyPressed(2)) {
         if(!canScrollDown) {
            return;
         }

         top = (short)(scrollTop + 1);
      } else {
         if(!BaseCanvas.isKeyPressed(1) || !canScrollUp) {
            return;
         }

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
      short visibleLines = (short)(height / (RandomUtil.fontHeight + RandomUtil.lineGap));
      short padding = (short)(height % (RandomUtil.fontHeight + RandomUtil.lineGap) >> 1);
      int textX = x + (RandomUtil.charWidth >> 1);
      int textY = y + padding;
      canScrollDown = false;

      for(int line = scrollTop; line < scrollLines.length; ++line) {
         if(line - scrollTop >= visibleLines) {
            canScrollDown = true;
            break;
         }

         drawLabeledButton(graphics, scrollLines[line], textX, textY, 20, false);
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

      drawArrow(graphics, x - 35 - 20, y - 5, 6, 5781512, 11571280);
      drawArrow(graphics, x + 35 + 20, y - 5, 2, 5781512, 11571280);
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      try {
         if(event.equals("endOfMedia") && soundLoop) {
            playSound(currentSound, soundLoop);
         }
      } catch (Exception e) {
      }

   }

   private static void loadSounds(String[] files) {
      soundFiles = files;
      players = new Player[soundFiles.length];

      for(int index = 0; index < players.length; ++index) {
         loadSound(index, soundFiles[index]);
      }

   }

   private static void releaseSounds() {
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
         String type = file.substring(file.indexOf(".") + 1);
         System.out.println("sound type = " + type);
         players[index] = Manager.createPlayer(new ByteArrayInputStream(ImageLoader.loadBytes(file, TileGrid.keepFiles)), type.equals("mid") ? "audio/midi" : "audio/x-wav");
         // deallocate drops the player back to REALIZED so the loaded data does not hold the device.
         if(players[index].getState() == Player.PREFETCHED) {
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
         case Player.UNREALIZED:
            players[index].realize();
         case Player.REALIZED:
            players[index].prefetch();
            break;
         case Player.PREFETCHED:
            break;
         default:
            return;
         }

         if(currentSound != index && volume > 0) {
            volumeControl = (VolumeControl)players[index].getControl("VolumeControl");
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
         // Three bytes in this order: volume, experience multiplier, won flag as 1 or 0. Whatever reads
         // "LEVEL9OPTION" must read them in the same order.
         out.writeByte(volume);
         out.writeByte(expMultiplier);
         out.writeByte(gameWon ? 1 : 0);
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

    private static void loadOptions() {
        byte[] data;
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
            out.writeShort(level);
            out.writeShort(baseAttack);
            out.writeShort(baseDefense);
            out.writeShort(baseAgility);
            out.writeShort(baseCritical);
            out.writeInt(gold);
            out.writeShort(GameView.player.health);
            out.writeShort(currentMp);
            out.writeInt(experience);
            out.writeShort(skillPoints);
            out.writeShort(statPoints);
            byte[] bagData = inventory.serialize();
            out.writeInt(bagData.length);
            out.write(bagData);
            out.writeByte(equipped[0]);
            out.writeByte(equipped[1]);
            out.writeByte(equipped[2]);
            out.writeByte(equipped[3]);
            out.writeShort(bag.size());

            // Always 20 slots, empty ones written as -1
            for(int slot = 0; slot < 20; ++slot) {
                byte value;
                if(slot < bag.size()) {
                    value = ((Byte)bag.elementAt(slot)).byteValue();
                    out.writeByte(value);
                } else {
                    value = -1;
                    out.writeByte(value);
                }
            }

            for(int idx = 0; idx < GameData.skillLevels.length; ++idx) {
                out.writeByte(GameData.skillLevels[idx]);
            }

            out.writeInt(BaseCanvas.currentScene);
            out.writeByte(GameView.mapId);
            out.writeByte(GameView.subMapId);
            out.writeByte(GameView.startFacing);
            out.writeByte(GameView.player.posX / TileGrid.tileSize);
            out.writeByte(GameView.player.posY / TileGrid.tileSize);
            out.writeByte(GameView.player.getDirection());
            out.writeUTF(BaseCanvas.playerName);

            // Each skill hotkey is a one-byte skill id followed by a two-byte cooldown. loadGame reads them
            // back in the same interleaved order.
            for(int idx = 0; idx < skillHotkeys.length; ++idx) {
                out.writeByte(skillHotkeys[idx]);
                out.writeShort(skillCooldowns[idx]);
            }

            for(int idx = 0; idx < itemHotkeys.length; ++idx) {
                out.writeByte(itemHotkeys[idx]);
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
        if((data = BaseCanvas.loadRecord("LEVEL9")) != null) {
            ByteArrayInputStream stream = null;
            DataInputStream in = null;

            try {
                stream = new ByteArrayInputStream(data);
                in = new DataInputStream(stream);
                level = in.readShort();
                baseAttack = in.readShort();
                baseDefense = in.readShort();
                baseAgility = in.readShort();
                baseCritical = in.readShort();
                gold = in.readInt();
                GameView.player.health = in.readShort();
                currentMp = in.readShort();
                experience = in.readInt();
                skillPoints = in.readShort();
                statPoints = in.readShort();
                byte[] bagData = new byte[in.readInt()];
                in.read(bagData);
                inventory.deserialize(bagData);
                equipped[0] = in.readByte();
                equipped[1] = in.readByte();
                equipped[2] = in.readByte();
                equipped[3] = in.readByte();
                bag.removeAllElements();
                short count = in.readShort();

                for(int slot = 0; slot < 20; ++slot) {
                    if(slot < count) {
                        byte value = in.readByte();
                        bag.addElement(new Byte(value));
                    } else {
                        in.readByte();
                    }
                }

                for(int idx = 0; idx < GameData.skillLevels.length; ++idx) {
                    GameData.skillLevels[idx] = in.readByte();
                }
                // Maximum HP and SP are recomputed from the skill levels just read rather than
                // stored. The loaded health and MP are clamped down to those maxima.
                GameView.player.maxHealth = (short) calcMaxHp();
                if(GameView.player.health > GameView.player.maxHealth) {
                    GameView.player.health = GameView.player.maxHealth;
                }
                maxMp = (short) calcMaxSp();
                if(currentMp > maxMp) {
                    currentMp = maxMp;
                }

                BaseCanvas.currentScene = in.readInt();
                GameView.mapId = in.readByte();
                GameView.subMapId = in.readByte();
                GameView.startFacing = in.readByte();
                GameView.startTileX = in.readByte();
                GameView.startTileY = in.readByte();
                GameView.startDirection = in.readByte();
                BaseCanvas.playerName = in.readUTF();

                for(int idx = 0; idx < skillHotkeys.length; ++idx) {
                    skillHotkeys[idx] = in.readByte();
                    skillCooldowns[idx] = in.readShort();
                }

                for(int idx = 0; idx < itemHotkeys.length; ++idx) {
                    itemHotkeys[idx] = in.readByte();
                }

                refreshItemHotkeys();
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
        this.inputResult = null;
        this.inputBox = new TextBox(title, text, maxSize, constraints);
        // commandAction tells OK and BACK apart only by label text, so the two labels must differ.
        this.inputBox.addCommand(new Command(GameData.buttonLabels[0], Command.OK, 1));
        this.inputBox.addCommand(new Command(GameData.buttonLabels[1], Command.BACK, 1));
        this.inputBox.setCommandListener(this);
        Display.getDisplay(BaseCanvas.midlet).setCurrent(this.inputBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(BaseCanvas.midlet);
        if (GameView.getCurrentDisplayable() != this) {
            if (command.getLabel().compareTo(GameData.buttonLabels[0]) == 0) {
                if (this.inputBox.getString() != null && this.inputBox.getString().length() != 0) {
                    if ((this.inputBox.getConstraints() & 2) == 0 && (this.inputBox.getConstraints() & 3) == 0) {
                        this.inputResult = this.inputBox.getString();
                    } else {
                        // Numeric input: accept only if it parses as a number
                        try {
                            String text = this.inputBox.getString();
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

            if (command.getLabel().compareTo(GameData.buttonLabels[1]) == 0) {
                this.inputResult = "";
                Display.getDisplay(BaseCanvas.midlet).setCurrent(this);
            }
        }
    }

    private void selectOption(int offer) {
        this.selectedOffer = offer;
        this.setScrollText(GameData.shopDialogs[offer], TileGrid.screenWidth - 10);
        this.stateTimer = 0;
        this.currentScreen = this.stateShowOffer;
    }

    private void performAction()
    {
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

            handleScrollKeys();
            return;
        }

        if(this.currentScreen == this.stateSending)
        {
            if(this.stateTimer > 1)
            {
                GameView.currentTimeMillis();
                boolean sent = RandomUtil.sendSms("SMS_CODE_PLACEHOLDER", "10600000");
                GameView.currentTimeMillis();
                if(!sent)
                {
                    this.currentScreen = this.stateSendFailed;
                    this.stateTimer = 0;
                    this.setScrollText("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u65b0\u53d1\u9001?", TileGrid.screenWidth - 10);
                    return;
                }

                this.currentScreen = this.stateSent;
                this.stateTimer = 0;
            }
        }
        else if(this.currentScreen == this.stateSent)
        {
            int roll = RandomUtil.nextInt(0, 4);
            this.applyRewards(roll);
            String message = GameData.purchaseMessages[this.selectedOffer];
            if(this.selectedOffer == 2)
            {
                if(roll == 0)
                {
                    message = new StringBuffer().append(message).append(GameData.equipmentNames[11]).append("\u548c6000\u91d1\u5e01\u3002\u540c\u65f6\u8fdb\u884c\u4e86\u5373\u65f6\u5b58\u50a8\u8fdb\u5ea6\uff0c\u7ee7\u7eed\u6e38\u620f\u5c06\u4f1a\u4ece\u8fd9\u91cc\u5f00\u59cb\uff0c\u83b7\u5f97\u7684\u88c5\u5907\u4e0d\u4f1a\u6d88\u5931\u3002").toString();
                }
                else if(roll == 1)
                {
                    message = new StringBuffer().append(message).append(GameData.equipmentNames[23]).append("\u548c4000\u91d1\u5e01\u3002\u540c\u65f6\u8fdb\u884c\u4e86\u5373\u65f6\u5b58\u50a8\u8fdb\u5ea6\uff0c\u7ee7\u7eed\u6e38\u620f\u5c06\u4f1a\u4ece\u8fd9\u91cc\u5f00\u59cb\uff0c\u83b7\u5f97\u7684\u88c5\u5907\u4e0d\u4f1a\u6d88\u5931\u3002").toString();
                }
                else if(roll == 2)
                {
                    message = new StringBuffer().append(message).append(GameData.equipmentNames[33]).append("\u548c8000\u91d1\u5e01\u3002\u540c\u65f6\u8fdb\u884c\u4e86\u5373\u65f6\u5b58\u50a8\u8fdb\u5ea6\uff0c\u7ee7\u7eed\u6e38\u620f\u5c06\u4f1a\u4ece\u8fd9\u91cc\u5f00\u59cb\uff0c\u83b7\u5f97\u7684\u88c5\u5907\u4e0d\u4f1a\u6d88\u5931\u3002").toString();
                }
                else if(roll == 3)
                {
                    message = new StringBuffer().append(message).append(GameData.equipmentNames[42]).append("\u548c9000\u91d1\u5e01\u3002\u540c\u65f6\u8fdb\u884c\u4e86\u5373\u65f6\u5b58\u50a8\u8fdb\u5ea6\uff0c\u7ee7\u7eed\u6e38\u620f\u5c06\u4f1a\u4ece\u8fd9\u91cc\u5f00\u59cb\uff0c\u83b7\u5f97\u7684\u88c5\u5907\u4e0d\u4f1a\u6d88\u5931\u3002").toString();
                }
            }

            this.setScrollText(message, TileGrid.screenWidth - 10);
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
        graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
        graphics.setColor(168, 136, 64);
        graphics.fillRect(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
        RandomUtil.drawPanel(graphics, 4, 4, TileGrid.screenWidth - 8, TileGrid.screenHeight - 8);
        int leftKey;
        int rightKey;
        if(this.currentScreen != this.stateShowOffer && this.currentScreen != this.stateShowResult && this.currentScreen != this.stateSendFailed) {
            if(this.currentScreen != this.stateSending && this.currentScreen != this.stateSent) {
                return;
            }

            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            graphics.setColor(0, 58, 189);
            graphics.drawString("\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u5019...", TileGrid.screenWidth >> 1, TileGrid.screenHeight - RandomUtil.fontHeight >> 1, 17);
            leftKey = -1;
            rightKey = -1;
        } else {
            graphics.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
            int lineHeight = RandomUtil.fontHeight + RandomUtil.lineGap;
            int visibleLines = (TileGrid.screenHeight - RandomUtil.fontHeight - 6) / lineHeight;
            if(scrollLines.length < visibleLines) {
                visibleLines = scrollLines.length;
            }

            drawScrollText(graphics, 5, TileGrid.screenHeight - RandomUtil.fontHeight - visibleLines * lineHeight >> 1, TileGrid.screenWidth - 10, visibleLines * lineHeight);
            leftKey = 0;
            rightKey = 1;
        }

        drawSoftKeys(graphics, leftKey, rightKey, false);
    }

    private void applyRewards(int roll)
    {
        if(this.selectedOffer == 0)
        {
            skillPoints += 5;
        }
        else if(this.selectedOffer == 1)
        {
            expMultiplier = 3;
        }
        else if(this.selectedOffer == 2)
        {
            if(roll == 0)
            {
                this.addItem((byte)11, true);
                gold += 6000;
            }
            else if(roll == 1)
            {
                this.addItem((byte)23, true);
                gold += 4000;
            }
            else if(roll == 2)
            {
                this.addItem((byte)33, true);
                gold += 8000;
            }
            else if(roll == 3)
            {
                this.addItem((byte)42, true);
                gold += 9000;
            }
        }
        else if(this.selectedOffer == 3)
        {
            gold += 30000;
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
            GameView.loadScene((byte)0, (byte)0, (byte)32, (byte)32, (byte)4, (byte)0, true);
        }
        else if(this.selectedOffer == 9)
        {
            // Full restore of health and MP
            GameView.player.maxHealth = (short)calcMaxHp();
            maxMp = (short)calcMaxSp();
            GameView.player.health = GameView.player.maxHealth;
            currentMp = maxMp;
            GameView.player.setAction(ACTION_BATTLE_STAND, true);
            GameView.spawnObject(-1, -1, 24, 0, 0, -32752, 0, GameView.player.posX, GameView.player.posY);
            levelUpFlash = true;

            for(int idx = 1; idx < 48; ++idx)
            {
                if(GameView.objects[idx].active && ((BossActor)GameView.objects[idx]).isAttackable() && GameView.player.isWithinRange(GameView.objects[idx], 20))
                {
                    this.performAttack((BossActor)GameView.objects[idx], 48);
                }
            }

            playSound(1, false);
        }
        else if(this.selectedOffer == 10)
        {
            gameWon = true;
        }

        saveGame();
        saveOptions();
    }
}
