import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends BaseCanvas implements CommandListener, PlayerListener {
	// 游戏总状态
	public static boolean cheatUnlocked = false;
	public static byte currentMenu = -1;
	public static byte difficulty = 0;

	public static int frameCounter = 0;
	public static boolean soundEnabled = true;

	public static Image[] menuImages = new Image[16];
	public static Image[] sceneImages = new Image[10];

	public static Image iconImage = null;

	public static int animTimer2 = 0;

	public static boolean useCmccLogo = true;

	public static GameScreen instance = null;

	public static byte loadStep = 0;

	// 菜单绘制相关数据
	public static byte menuIndex = 0;
	public static byte menuCount = 0;
	public static byte focusIndex = 0;
	public static boolean confirmed = false;

	// 作弊检测相关数据
	public static final int[] KEY_SEQUENCE = { 1, 1, 2, 2, 4, 8, 4, 8, 16384, 32768 };

	public static int cheatProgress = 0;

	public static int atmosphere = 0;
	public static short currentHp = 0;
	public static short maxHp = 0;
	public static int experience = 0;

	public static short currentMp = 0;
	public static short maxMp = 0;
	public static short hp = 0;
	public static short agility = 0;
	public static short charms = 0;
	public static short dirY = 0;
	// 等级
	public static short level = 1;

	public static byte[] dataBuffer = new byte[4];

	public static byte expMultiplier = 1;

	public static ByteStore inventory = new ByteStore(10);
	public static Vector bag = new Vector();

	public static int[] skillIds = new int[4];
	public static int[] skillValues = new int[4];

	public static int attackType = -1;

	public static int[] timers = new int[2];
	public static int[] velocities = new int[2];

	// 战斗系统
	public static byte bSystem = 0;

	public static int offenseVal = 0;
	public static byte stateC = 0;
	public static byte stateB = 0;
	public static byte stateFlag = 0;
	public static byte stateExtra = 0;
	public static byte energy = 1;
	public static byte maxEnergy = 1;
	public static int tick = 0;
	public static int subTick = 0;
	public static byte subState = 0;

	public static boolean dirty = false;

	public byte lastState = -1;

	public static int selectedTarget = -1;

	public static byte eventFlag = 0;
	public static int eventValue = 0;
	public static byte sceneMode = 0;

	public static byte menuType = 0, holdState = 0, blinkTick = 0;

	public static int textTimer = 0;

	public static String[] items = null, menuButtons = null;

	public static byte mapIndex = 0, choiceResult = -1;

	public static int selectedSlot = 0;

	public static String[] messageLines = null;

	public static short scrollOffset = 0;

	public static boolean soundPaused = false;
	public static boolean soundReady = false;
	public static boolean loopMusic = false;

	public static VolumeControl vc = null;

	public static int volume = 50;

	public static String[] musicFiles;

	public static int currentTrack = -1;

	public static Player[] players;

	String inputResult;

	TextBox inputBox;

	public int currentScreen = -1;
	public int screenStep = 0;
	public int requestedScreen = -1;
	public int requestedStep = 0;
	public int screenMain = 1;
	public int screenSub = 2;
	public int screenExtra = 3;
	public int screenLast = 4;
	public int pendingScreen = -1;

	public static boolean screenBusy = false;

	public GameScreen(GameMidlet midlet) {
		super(midlet);
		instance = this;
		// Full-screen mode is set before init() so the canvas size is final before layout values
		// are fixed.
		setFullScreenMode(true); // 强制全屏
		init();
	}

	private void init() {
		// Every layout position in this class is measured from scrollBaseX/scrollBaseY, so these
		// two values act as the screen width and height.
		TileGrid.scrollBaseX = 240;
		TileGrid.scrollBaseY = 320;
		TileGrid.clipLeft = -6;
		TileGrid.clipTop = -7;
		leftHanded = true; // 设定为左手模式

		GameView.setRenderer(this);
		TileGrid.setTileSize(8);
		TileGrid.mouseY = 0;
		TileGrid.setScroll(TileGrid.scrollBaseX, TileGrid.scrollBaseY - TileGrid.mouseY);
		TileGrid.dirty = true;
		setFrameRate(12);
		TileGrid.imageExtension = ".png";

		TileGrid.enabled = true;

		GameView.debugDraw = false;
		GameView.drawBorder = true;

		TileGrid.zoom = false;

		// 角色名
		GameView.setSpeakerNames(new String[] { "主角", "村妇", "村长", "村民", "陌生人", "村长夫人", "修罗", "怪鸟", "看守", "旁白", "LEVEL-9" });

		GameView.setObjectTemplates(new byte[] { -1, -1, 1, 0, 0, 0, 0, 0, -1, -1, 1, 1, 0, 0, 0, 0, -1, -1, 1, 2, 0, 0, 0, 0, -1, -1, 1, 3,
				0, 0, 0, 0, -1, -1, 1, 4, 0, 0, 0, 0, -1, -1, 1, 5, 0, 0, 0, 0, -1, -1, 1, 6, 0, 0, 0, 0, -1, -1, 1, 7,
				0, 0, 0, 0 });
		// Probes for the Nokia DirectGraphics class. If the class is missing, Class.forName
		// throws, the exception is swallowed and flagV keeps its previous value.
		try {
			// 是否存在直接绘制包
			String check = "com.nokia.mid.ui.DirectGraphics";
			Class drawing;
			if (!check.equals("XMessage") && !check.equals("XConnection")) {
				drawing = Class.forName(check);
			} else {
				drawing = null;
			}
			if (drawing != null) {
				TileGrid.flagV = true;
			}
		} catch (Exception e) {
		}

		// 游戏内部变量设定完毕
	}

	public final void hideNotify() {
		super.hideNotify();
		stopAllPlayers();
		// Leaving the screen during state 8 with bSystem 0 resets the counters with 13 and clears
		// stateC, so gameplay does not resume mid-action.
		if (currentMenu == 8 && bSystem == 0) {
			resetCounters((byte) 13);
			stateC = 0;
		}

	}

	public final void showNotify() {
		super.showNotify();
		// Only the menu state restarts its music on return, and only when loopMusic is set.
		if (currentMenu == 2 && loopMusic)
			playSound(0, true);
	}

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
		if (currentScreen != requestedScreen) {
			updateState();
			return;
		}

		// 切换到新的状态
		if (currentMenu != difficulty) {
			// soundEnabled stays true while the old state is torn down and the new one is built,
			// and render() returns at once while it is true, so no frame is painted from
			// half-swapped resources.
			soundEnabled = true;
			exitState();
			System.gc();
			currentMenu = difficulty;
			enterState();
			clearKeys();

			soundEnabled = false;

		}

		frameCounter++;

		// 开始分发状态
		switch (currentMenu) {
		case 0:
			updateLoading();
			break;
		case 1:
			updateIntro();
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
			handleFireKey();
			break;
		case 10:
			handleSelectKey();
			break;
		default:
			break;
		}
	}

	/*
	 * 主渲染逻辑
	 */
	public final void render(Graphics g) {

		// Skips painting during a state transition; see updateLogic.
		if (soundEnabled) {
			return;
		}

		if (currentScreen != requestedScreen) {
			paintHud(g);
			return;
		}

		// 分发渲染
		switch (currentMenu) {
		case 0:
			paintLoading(g);
			break;
		case 1:
			paintIntro(g);
			break;
		case 2:
			paintMenu(g);
			break;
		case 7:
			drawExpBar(g);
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
	 * Assumes GameView.player is a BossActor.
	 */
	public final void clearTarget() {
		((BossActor) GameView.player).targetIndex = -1;
		selectedTarget = -1;
	}

	public final void resetActorAnimation() {
		if (GameView.sceneId >= 7) {
			GameView.player.setAnimation(9, false);
			if (GameView.sceneId == 9) {
				if (GameView.sceneStep == 1 || GameView.sceneStep == 2 || GameView.sceneStep == 3) {
					GameView.player.setAnimation(0, false);
				}
			} else if (GameView.sceneId != 10) {
				if (GameView.sceneId == 20 && (GameView.sceneStep == 3 || GameView.sceneStep == 4)) {
					GameView.player.setAnimation(0, false);
				}
			} else {
				GameView.player.setAnimation(0, false);
			}
		} else {
			GameView.player.setAnimation(0, false);
		}
		if (GameView.sceneId >= 7) {
			if (sceneMode != 1) {
				menuType = 0;
				sceneMode = 2;
			}
		} else {
			if (sceneMode != 0) {
				menuType = 0;
				sceneMode = 3;
			}
			((BossActor) GameView.player).pendingAction = -1;
		}
	}

	public final void drawFrame(Graphics g, int x, int y, int width, int height) {
		if (GameView.isBusy()) {
			return;
		}
		super.drawFrame(g, x, y, width, height);
	}

	public final void drawTextAt(Graphics g, String text, int x, int y, int anchor) {
		super.drawTextAt(g, text, x, y, anchor);
	}

	public final void drawLoadingIcon(Graphics g) {
		// frameTick % 3 * 15 selects frame 0, 1 or 2 of a 15-pixel-wide strip, at source x 0, 15
		// or 30.
		drawClipped(g, menuImages[8], TileGrid.scrollBaseX - 15, TileGrid.scrollBaseY - 16, frameTick % 3 * 15, 0, 15, 16);
	}

	// 在裁剪区域内绘制图片的一部分
	public static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * In image mode, a key id with no matching glyph draws nothing, so -1 hides a side. In text
	 * mode the ids index softKeyLabels directly.
	 */
	private static void drawSoftKeys(Graphics g, int leftKey, int rightKey, boolean asText) {
		if (!asText) {
			if (leftKey == 2) {
				drawClipped(g, menuImages[14], 0, TileGrid.scrollBaseY - 11, 0, 17, 10, 11);
			}
			// Right key 3 returns early, so no other glyph is drawn with it except a left key of
			// 2.
			if (rightKey == 3) {
				int bob = 0;
				// The arrow rises 1 pixel when (frameTick & 7) is 0 or 2, giving a small bob in
				// each 8-frame cycle.
				if ((frameTick & 7) == 0 || (frameTick & 7) == 2) {
					bob = 1;
				}
				drawClipped(g, menuImages[14], TileGrid.scrollBaseX - 6, TileGrid.scrollBaseY - 10 - bob, 0, 28, 6, 10);
				return;
			}
			// Left-handed mode puts the left key glyph on the left edge; otherwise the two sides
			// are swapped.
			if (leftHanded) {
				if (leftKey == 0) {
					drawClipped(g, menuImages[14], 0, TileGrid.scrollBaseY - 10, 0, 0, 10, 8);
				}
				if (rightKey == 1) {
					drawClipped(g, menuImages[14], TileGrid.scrollBaseX - 9, TileGrid.scrollBaseY - 10, 0, 8, 9, 9);
				}
			} else {
				if (leftKey == 0) {
					drawClipped(g, menuImages[14], TileGrid.scrollBaseX - 10, TileGrid.scrollBaseY - 10, 0, 0, 10, 8);
				}
				if (rightKey == 1) {
					drawClipped(g, menuImages[14], 0, TileGrid.scrollBaseY - 10, 0, 8, 9, 9);
				}
			}
		} else {
			g.setColor(0xFFFFFF);
			if (leftHanded) {
				g.drawString(GameData.softKeyLabels[leftKey], 2, TileGrid.scrollBaseY - RandomUtil.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
				g.drawString(GameData.softKeyLabels[rightKey], TileGrid.scrollBaseX - g.getFont().stringWidth(GameData.softKeyLabels[rightKey]) - 2,
						TileGrid.scrollBaseY - RandomUtil.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(GameData.softKeyLabels[rightKey], 2, TileGrid.scrollBaseY - RandomUtil.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
				g.drawString(GameData.softKeyLabels[leftKey], TileGrid.scrollBaseX - g.getFont().stringWidth(GameData.softKeyLabels[leftKey]) - 2,
						TileGrid.scrollBaseY - RandomUtil.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static final void setNextState(byte state) {
		difficulty = state;
	}

	private void enterState() {
		frameCounter = 0;
		switch (currentMenu) {
		case 0:
			enterLoading();
			break;
		case 1:
			clearSceneImages();
			break;
		case 2:
			enterMenu();
			break;
		case 7:
			enterStage();
			break;
		case 8:
			enterPlay();
			break;
		case 9:
			enterGameOver();
			break;
		case 10:
			enterTextLines();
			break;
		default:
			break;
		}
	}

	private void exitState() {
		switch (currentMenu) {
		case 0:
			exitLoading();
			break;
		case 2:
			exitMenu();
			break;
		case 8:
			exitPlay();
			break;
		case 9:
			exitGameOver();
			break;
		default:
			break;
		}
	}

	private static void enterLoading() {

		loadStep = 0;
		playerName = "亚拉刚";

		initLoading();
		animTimer2 = (loadUnits - 1) * 2;
		try {
			menuImages[0] = Image.createImage("/cmcc.png");
		} catch (Exception e) {
			useCmccLogo = false;
		}

		if (!useCmccLogo) {
			try {
				menuImages[0] = Image.createImage("/cp.png");
			} catch (Exception e) {
				// If neither logo loads, the splash is skipped and the sound prompt shows at once.
				loadStep = 1;
			}
		}
		// The splash countdown is 5 units per load unit when the cmcc logo loads, else 1. For
		// example, with loadUnits 11 it counts from 50, switches to sp.png at 30 and to cp.png at
		// 10. Without the cmcc logo it starts at 10 and never hits either swap point, because the
		// timer is decremented before the checks.
		animTimer2 = (loadUnits - 1) * (useCmccLogo ? 5 : 1);

		loadSounds();

	}

	private static void exitLoading() {
		menuImages[0] = null;
	}

	private static void updateLoading() {
		if (loadStep == 0) {
			// A loadUnits of 1 gives a zero countdown, and the splash ends on the first tick.
			if (animTimer2 <= 0) {
				loadStep = 1;
				return;
			}
			animTimer2--;

			if (animTimer2 == (loadUnits - 1) * 3) {
				try {
					menuImages[0] = null;
					menuImages[0] = Image.createImage("/sp.png");
				} catch (Exception e) {
				}
				return;
			}
			if (animTimer2 == (loadUnits - 1) * 1) {
				try {
					menuImages[0] = null;
					menuImages[0] = Image.createImage("/cp.png");
				} catch (Exception e) {
				}
				return;
			}
		}
		else if (loadStep == 1) {
			byte nextState = 1;
			// Confirming keeps the current volume, or restores 50 if it was 0. Backing out sets
			// the volume to 0. Both go on to state 1.
			if (isSelectPressed()) {
				if (volume == 0) {
					volume = 50;
				}
				setNextState(nextState);
			} else if (isBackPressed()) {
				volume = 0;
				setNextState(nextState);
			}
		}
	}

	private static void paintLoading(Graphics g) {
		g.setClip(0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY);
		if (loadStep == 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY);
			if (menuImages[0] != null)
				g.drawImage(menuImages[0], (TileGrid.scrollBaseX - menuImages[0].getWidth()) >> 1, (TileGrid.scrollBaseY - menuImages[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
		} else if (loadStep == 1) {
			// 提示声音选项与按键
			g.setColor(0x000000);
			g.fillRect(0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY);
			g.setColor(0xFFFFFF);
			g.drawString(GameData.uiTexts[78], TileGrid.scrollBaseX >> 1, (TileGrid.scrollBaseY - RandomUtil.fontHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
			drawSoftKeys(g, 4, 5, true);
		}
	}

	/* === 第二个界面intro 相关函数／数据 === */

	private static void clearSceneImages() {
		// updateIntro pre-increments the timer, so the first stage, 10, fires on the second tick.
		animTimer2 = 8;
		for (int i = 0; i < sceneImages.length; i++) {
			sceneImages[i] = null;
		}
	}

	private static void updateIntro() {
		animTimer2++;
		switch (animTimer2) {
		case 10:
			ImageLoader.loadImages(); // 加载 图片！
			// Each stage adds 9 so that the next tick lands on the next multiple of 10. This
			// spreads the heavy loading over separate frames: 10, 20, 30, 40, then 50 switches to
			// the menu.
			animTimer2 += 9;
			break;
		case 20: {
			// Every actor handed to initScene is a BossActor, which the BossActor casts of
			// GameView.player in this class depend on.
			BossActor[] actors = new BossActor[48];
			for (int i = 0; i < 48; i++)
				actors[i] = new BossActor();
			GameView.initScene(GameData.animFiles, actors);
			resetPlayer();
			clearSlots();
			clearEquips();
			GameView.setCameraTarget(GameView.player, -1, -1);
			animTimer2 += 9;
			break;
		}
		case 30:
			animTimer2 += 9;
			break;
		case 40:
			resetCounters(GameData.initialData);
			animTimer2 += 9;
			break;
		case 50:
			setNextState((byte) 2);
			break;
		default:
			break;
		}
	}

	private static void paintIntro(Graphics g) {

		// 固定的背景颜色
		g.setColor(0x000000);
		g.fillRect(0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY);
		g.setColor(0xFFFFFF);
		g.drawString(GameData.uiTexts[79], TileGrid.scrollBaseX >> 1, (TileGrid.scrollBaseY >> 1) - (RandomUtil.padding + RandomUtil.fontHeight), Graphics.HCENTER | Graphics.TOP);
		int barLen = TileGrid.scrollBaseX - 20;
		// The bar is split into 50 steps to match the final timer value of 50. With scrollBaseX
		// 240: barLen 220, grid 4, bar width 200, and x = 10 + 10 = 20, which centres it. The fill
		// reaches the full 200 at timer 50.
		int grid = barLen / 50;
		int filled = animTimer2 * grid;
		int x = ((TileGrid.scrollBaseX - barLen) >> 1) + ((barLen % 50) >> 1);
		RandomUtil.drawBar(g, x, TileGrid.scrollBaseY >> 1, grid * 50, 10, 0x808080);
		RandomUtil.drawBar(g, x, TileGrid.scrollBaseY >> 1, filled, 10, 0x000080);
		drawSoftKeys(g, -1, -1, GameData.soundOn);

	}

	/* ===================================================== */

	/* === 第三个界面menu 相关函数/数据 === */

	private static void enterMenu() {
		menuIndex = 0;
		menuCount = 0;
		focusIndex = 0;
		confirmed = false;
		// A failed load skips the images after it. paintMenu checks sceneImages[0] for null before
		// drawing it.
		try {
			sceneImages[0] = ImageLoader.loadImage("menu_bg" + TileGrid.imageExtension, TileGrid.enabled, 0, 0);

			menuImages[1] = ImageLoader.loadImage("hand" + TileGrid.imageExtension, TileGrid.enabled, 0, 0);
			menuImages[14] = ImageLoader.loadImage("softkey" + TileGrid.imageExtension, TileGrid.enabled, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RandomUtil.setDelay(60);
		playSound(0, true);
	}

	private static void exitMenu() {
		stopPlayer(0);
		for (int i = 0; i < sceneImages.length; i++) {
			sceneImages[i] = null;
		}
		System.gc();
	}

	private void updateMenu() {
		if (menuIndex == 0) {
			// The main menu has 6 entries, 0 to 5, and wraps around at both ends. uiTexts[67 +
			// menuCount] holds their labels.
			if (isKeyDown(4)) {
				menuCount--;
				if (menuCount < 0) {
					menuCount = 5;
				}
			} else if (isKeyDown(8)) {
				menuCount++;
				if (menuCount > 5) {
					menuCount = 0;
				}
			}

			if (isSelectPressed()) {
				if (menuCount == 0) {
					setMessageLines(playerName, GameData.uiTexts[66]);
					menuIndex = 4;
				} else if (menuCount == 1) {
					boolean ok = loadGame();
					if (ok) {
						// confirmed is true when entering state 7 from a loaded save, and false
						// for a new game.
						confirmed = true;
						setNextState((byte) 7);
					} else {
						setSingleMessage(GameData.uiTexts[77]);
						menuIndex = 5;
					}
				} else if (menuCount == 2) {
					menuIndex = 2;
				} else if (menuCount == 3) {
					setWrappedText(GameData.uiTexts[41], TileGrid.scrollBaseX - 8);
					menuIndex = 1;
				} else if (menuCount == 4) {
					setWrappedText(GameData.supportContact, TileGrid.scrollBaseX - 8);
					menuIndex = 3;
				} else if (menuCount == 5) {
					exitGame();
				}
			}

			// cheatProgress indexes KEY_SEQUENCE. A matching key advances it, and any other key
			// press restarts it. It resets to 0 on completion, so it stays below the array length.
			if (isKeyDown(KEY_SEQUENCE[cheatProgress])) {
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
				cheatProgress = 0;
			}

		} else if (menuIndex == 1) {

			updateScroll();
			if (isBackPressed()) {
				menuIndex = 0;
			}

		} else if (menuIndex == 2) {
			adjustVolume();
			if (isBackPressed()) {
				menuIndex = 0;
			}
		} else if (menuIndex == 3) {
			updateScroll();
			if (isBackPressed()) {
				menuIndex = 0;
			}
		} else if (menuIndex == 4) {
			// 等待名字输入
			if (focusIndex != 0) {
				if (focusIndex == 1 && inputResult != null) {
					if (inputResult.trim().length() > 0) {
						playerName = inputResult;
					}
					setMessageLines(playerName, GameData.uiTexts[66]);
					focusIndex = 0;
				}
				return;
			}
			updateMenuState();
			// A non-zero blinkTick means the choice box is still animating, so choiceResult is not
			// acted on yet.
			if (blinkTick != 0) {
				return;
			}
			if (choiceResult == 0) {
				confirmed = false;
				setNextState((byte) 7);
				return;
			} else if (choiceResult == 1) {
				showInput(GameData.uiTexts[65], playerName, 3, 0);
				focusIndex = 1;
				return;
			} else {
				menuIndex = 0;
			}
		} else if (menuIndex == 5) {
			updateMenuState();
			if (blinkTick != 0) {
				return;
			}
			menuIndex = 0;
		}

	}

	private void paintMenu(Graphics g) {
		if (menuIndex == 0 || menuIndex == 5) {
			g.setColor(0x000000);
			g.fillRect(0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY);// 绘制背景
			if (sceneImages[0] != null)
				g.drawImage(sceneImages[0], (TileGrid.scrollBaseX - (sceneImages[0].getWidth())) >> 1, (TileGrid.scrollBaseY - (sceneImages[0].getHeight())) >> 1, Graphics.TOP | Graphics.LEFT);// 绘制菜单背景
			RandomUtil.drawCorners(g);

			g.setColor(0xFFFFFF);
			int centerX = TileGrid.scrollBaseX >> 1;
			int textY = TileGrid.scrollBaseY - RandomUtil.fontHeight - 5;
			RandomUtil.drawText(g, GameData.uiTexts[67 + menuCount], centerX, textY, Graphics.HCENTER | Graphics.TOP, 0, 0xFFFFFF, 1);
			// frameTick & 3 pushes the arrows 0 to 3 pixels outward, so they pulse away from the
			// label.
			RandomUtil.drawArrow(g, centerX - 45 - (frameTick & 0x03), textY + (RandomUtil.fontHeight >> 1) - 1, 6, 0, 0xFFFFFF);// 绘制箭头
			RandomUtil.drawArrow(g, centerX + 45 + (frameTick & 0x03), textY + (RandomUtil.fontHeight >> 1) - 1, 2, 0, 0xFFFFFF);

			drawSoftKeys(g, 0, -1, GameData.soundOn);

			if (menuIndex == 5)
				drawMenu(g);
		} else if (menuIndex == 1) {
			g.setColor(168, 136, 64);
			g.fillRect(0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY);

			int w = TileGrid.scrollBaseX - 8, h = TileGrid.scrollBaseY - 8;
			RandomUtil.drawPanel(g, 4, 4, w, h);
			drawLabeledButton(g, GameData.uiTexts[20], TileGrid.scrollBaseX >> 1, 4 + RandomUtil.padding, Graphics.HCENTER | Graphics.TOP, false);
			drawScrollText(g, 4, 4 + (RandomUtil.fontHeight + (RandomUtil.padding << 1)), w, h - (RandomUtil.fontHeight + (RandomUtil.padding << 1))); // 绘制滚动文本

			drawSoftKeys(g, -1, 1, GameData.soundOn);
		} else if (menuIndex == 2) {
			g.setColor(168, 136, 64);
			g.fillRect(0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY);

			RandomUtil.drawPanel(g, 4, 4, TileGrid.scrollBaseX - 8, TileGrid.scrollBaseY - 8);
			drawLabeledButton(g, GameData.uiTexts[19], TileGrid.scrollBaseX >> 1, 4 + RandomUtil.padding, Graphics.HCENTER | Graphics.TOP, false); // 绘制标题
			drawVolumeBar(g, TileGrid.scrollBaseX >> 1, TileGrid.scrollBaseY >> 1);
			drawSoftKeys(g, -1, 1, GameData.soundOn);
		} else if (menuIndex == 3) {
			g.setColor(168, 136, 64);
			g.fillRect(0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY);

			int w = TileGrid.scrollBaseX - 8, h = TileGrid.scrollBaseY - 8;
			RandomUtil.drawPanel(g, 4, 4, w, h);
			drawLabeledButton(g, GameData.uiTexts[71], TileGrid.scrollBaseX >> 1, 4 + RandomUtil.padding, Graphics.HCENTER | Graphics.TOP, false);
			drawScrollText(g, 4, 4 + (RandomUtil.fontHeight + (RandomUtil.padding << 1)), w, h - (RandomUtil.fontHeight + (RandomUtil.padding << 1)));

			drawSoftKeys(g, -1, 1, GameData.soundOn);
		} else if (menuIndex == 4) {
			g.setColor(0x000000);
			g.fillRect(0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY);
			drawMenu(g);
			drawSoftKeys(g, 0, 1, GameData.soundOn);
		}
	}

}
