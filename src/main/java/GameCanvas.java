import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas, its frame loop and the game state. HG creates it once, starts it as a thread and
 * reaches everything else statically. Keys are queued by the event thread and handled at the
 * start of each frame, so HG and UiHelper only ever run on the game thread.
 */
public class GameCanvas extends Canvas implements Runnable {
	/** Milliseconds per frame. */
	private static final int FRAME_TIME = 50;

	/** The splash stays at least this long. */
	private static final int SPLASH_TIME = 1500;

	/** The screen with the sound question (commands 6 and 7), shown after loading. */
	private static final int FIRST_SCREEN = 2;

	/**
	 * Ring menus opened on the map, by what lies under the cursor: the selected own unit, a cell
	 * it can move to, a unit or building it can attack, a friend it can heal, an own building,
	 * another unit, another building, and the map itself (also the right soft key's game menu).
	 */
	private static final int RING_UNIT = 1;
	private static final int RING_MOVE = 2;
	private static final int RING_MAP = 3;
	private static final int RING_ATTACK = 4;
	private static final int RING_HEAL = 21;
	private static final int RING_BUILDING = 22;
	private static final int RING_OTHER_UNIT = 24;
	private static final int RING_OTHER_BUILDING = 25;

	/** The dialog for a script message when UiHelper has not named one (op 81 sets dialogId). */
	private static final int MESSAGE_SCREEN = 26;

	/** Planning steps after which the computer's turn is ended. */
	private static final int AI_STEP_LIMIT = 400;

	// ---- display ----
	static int screenWidth;
	static int screenHeight;
	static int[] colors;
	static Font[] fonts;
	static int[] fontMetrics;
	static Image[] sprites = new Image[65];
	static Image splashImage;
	static long startTime;
	static int frameCounter;
	static final int GROUND_SHEET = 0;
	static final int OVERLAY_SHEET = 1;
	static int overrideSlot = -1;
	static int overrideValue;
	static boolean showPanel = true;
	static boolean minimapMode;

	// ---- thread, states, flags ----
	static Thread gameThread;
	static int gameState;
	static int returnState = -1;
	static ScreenTransition transition;
	static GameCanvas script;
	static boolean exitToMenu;
	static boolean busy = true;
	static boolean gameStarted;
	static boolean showTutorial = true;

	// ---- game, mode, progress ----
	static int gameMode;
	static int campaignId;
	static int scenarioIndex;
	static int scenarioMask;
	static int levelCount;
	static int[] campaignStats = new int[6];
	static int[] scenarioStats;
	static boolean[] eventFlags = new boolean[12];
	static int[] money = new int[2];
	static int startingMoney;
	static int turnNumber;
	static int turnLimit;
	static int score;
	static int objectiveText;
	static int secondaryText;
	static int income;
	static int[] unitSnapshot;
	static boolean unitsUpdated;
	static int[] counters = new int[0];

	// ---- saved game extras ----
	static boolean fogOfWar;
	static boolean levelFlag;
	static boolean gameLoaded;
	static byte[] scriptVars = new byte[16];

	// ---- script messages ----
	static boolean eventActive;
	static boolean eventReady;
	static int pendingEvent = -1;
	static int dialogId = -1;
	static int selectedIndex = -1;

	// ---- map ----
	static int mapWidth;
	static int mapHeight;
	static int[][][] mapLayers = new int[3][][];
	static short[][][] tileStates;
	static int tileSize;
	static int startColumn;
	static int startRow;
	static int levelTurnLimit;
	static int levelObjectiveText;
	static int levelSecondaryText;
	static boolean levelFinished;

	// ---- camera and cursor ----
	static int viewX;
	static int viewY;
	static int[] cursorX = new int[2];
	static int[] cursorY = new int[2];
	static int unitCursor = -1;
	static int structureCursor = -1;

	// ---- units and tables ----
	static int[][] units = new int[2][];
	static int[] unitTypes;
	static int[] equipment;
	static int[] buildings;
	static int[] buildingTypes;

	// ---- selection, turn, interaction ----
	static int currentPlayer;
	static int selectedUnit = -1;
	static int targetUnit = -1;
	static int hoveredUnit = -1;
	static int activeUnit = -1;
	static int attackerUnit = -1;
	static int defenderUnit = -1;
	static int combatUnit = -1;
	static boolean combatRunning;
	static int selectedBuilding = -1;
	static int selectedEquipment = -1;
	static int selectedX = -1;
	static int selectedY = -1;
	static int actionMode;
	static boolean unitMoving;
	static int moveX;
	static int moveY;
	static int prevX;
	static int prevY;
	static int[] path = new int[2];
	static int pathStatus = 2;
	static int pathCost;
	static Object pathCache;
	static int[] objectCells = new int[4];
	static int[][] deathMarkers = new int[32][3];
	static int deathMarkerCount;

	/**
	 * Neighbour steps (dx, dy) by column parity, in the direction order of UiHelper.getFacing:
	 * 0 down, 1 lower left, 2 upper left, 3 up, 4 upper right, 5 lower right. Odd columns sit half
	 * a cell lower than even ones.
	 */
	static int[][] neighbourOffsets = { { 0, 1, -1, 0, -1, -1, 0, -1, 1, -1, 1, 0 },
			{ 0, 1, -1, 1, -1, 0, 0, -1, 1, 0, 1, 1 } };

	/**
	 * Frame of path sheet 34 for a cell entered in direction [in] and left in direction [out]:
	 * 6 + out * 6 + in. Frames 0 to 5 are the arrow heads of the last cell.
	 */
	static int[][] pathFrames = new int[6][6];

	static {
		for (int out = 0; out < 6; out++) {
			for (int in = 0; in < 6; in++) {
				// Worked: out 2 and in 3 give frame 21.
				pathFrames[out][in] = 6 + out * 6 + in;
			}
		}
	}

	// ---- private loop state ----
	private static Random rnd = new Random();
	private static int[] keyQueue = new int[16];
	private static int keyCount = 0;
	private static boolean stateEntered = true;
	private static int lastState = 0;
	private static int bootStep = 0;
	private static int bootSprite = 0;
	private static int scriptReturnState = 8;
	private static int turnSide = -1;
	private static int aiGroup = 0;
	private static int aiSteps = 0;
	private static int pathUnit = -1;
	private static int pathX = -1;
	private static int pathY = -1;
	private static boolean queuesIdle = true;

	public GameCanvas(HG midlet) {
		// Full screen is set first so getWidth and getHeight report the full screen.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	// =============================================================================================
	// Static helpers used by HG and UiHelper
	// =============================================================================================

	/** Enters state i; the state's entry work runs at the start of the next frame. */
	static void setState(int i) {
		// This only flags the entry; enterState runs on the game thread at the next step.
		gameState = i;
		stateEntered = false;
	}

	/**
	 * Draws frame of sheet set at x, y (top left). The geometry comes from HG.layoutData[set]:
	 * [1] frames per row, [3] width, [4] height. The clip is set to the frame and left there.
	 */
	static void drawSprite(Graphics g, int set, int frame, int x, int y, boolean flip) {
		Image image = sheet(set);
		if (g == null || image == null || frame < 0) {
			return;
		}
		short[] layout = HG.layoutData[set];
		int w = layout[3];
		int h = layout[4];
		// A frames-per-row value of 0 or less means the frames fill the sheet's width.
		int perRow = layout[1] > 0 ? layout[1] : image.getWidth() / w;
		if (perRow <= 0) {
			perRow = 1;
		}
		// Worked: with 4 frames per row and 16 x 16 frames, frame 6 gives sx 32 and sy 16.
		int sx = frame % perRow * w;
		int sy = frame / perRow * h;
		g.setClip(x, y, w, h);
		if (!flip) {
			// The whole sheet is drawn shifted so the frame lands at x, y. The clip hides the
			// rest.
			g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		} else if (sx + w <= image.getWidth() && sy + h <= image.getHeight()) {
			g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Like drawSprite without mirroring, cut to the rectangle clipX, clipY, clipW, clipH. */
	static void drawSpriteClipped(Graphics g, int set, int frame, int x, int y, int clipX,
			int clipY, int clipW, int clipH) {
		Image image = sheet(set);
		if (g == null || image == null || frame < 0) {
			return;
		}
		short[] layout = HG.layoutData[set];
		int w = layout[3];
		int h = layout[4];
		int perRow = layout[1] > 0 ? layout[1] : image.getWidth() / w;
		if (perRow <= 0) {
			perRow = 1;
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// The frame is cut to the intersection of the given rectangle and its own cell.
		g.clipRect(x, y, w, h);
		g.drawImage(image, x - frame % perRow * w, y - frame / perRow * h,
				Graphics.TOP | Graphics.LEFT);
	}

	/** The sheet of set, or null when it is missing or has no usable geometry. */
	private static Image sheet(int set) {
		if (set < 0 || sprites == null || set >= sprites.length || HG.layoutData == null
				|| set >= HG.layoutData.length || HG.layoutData[set] == null
				|| HG.layoutData[set].length < 5 || HG.layoutData[set][3] <= 0
				|| HG.layoutData[set][4] <= 0) {
			return null;
		}
		return sprites[set];
	}

	/** A number in [0, n). */
	static int random(int n) {
		// Random.nextInt throws for n <= 0; 0 is returned instead.
		if (n <= 0) {
			return 0;
		}
		return rnd.nextInt(n);
	}

	/** A number in [lo, hi]. */
	static int randomRange(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		// Worked: lo 2 and hi 5 give 2 + nextInt(4), so 2 to 5. The value hi - lo + 1 must stay a
		// positive int.
		return lo + rnd.nextInt(hi - lo + 1);
	}

	/** Throws away the running level: selections, moves, scripts, markers and transitions. */
	static void resetGame() {
		selectedUnit = -1;
		targetUnit = -1;
		hoveredUnit = -1;
		activeUnit = -1;
		attackerUnit = -1;
		defenderUnit = -1;
		combatUnit = -1;
		combatRunning = false;
		selectedBuilding = -1;
		selectedEquipment = -1;
		unitMoving = false;
		actionMode = 0;
		path = new int[2];
		pathStatus = 2;
		transition = null;
		script = null;
		eventActive = false;
		eventReady = false;
		pendingEvent = -1;
		dialogId = -1;
		returnState = -1;
		minimapMode = false;
		// Only field 0 of each slot is cleared.
		for (int i = 0; i < UiHelper.slots.length; i++) {
			UiHelper.slots[i][0] = 0;
		}
		clearDeathMarkers();
	}

	/** Called by HG at the end of side 1's turn, before the turn passes to side 0: a new round. */
	static void prepareTurn() {
		// In two-player mode UiHelper.beginTurn counts the turns when player 0 begins.
		if (gameMode != 3) {
			turnNumber++;
		}
	}

	/** The application is interrupted: sounds stop until showNotify or a key. */
	static void pause() {
		HG.pauseSounds();
	}

	/**
	 * Resumes the level script that waits on its message (UiHelper op 81): HG command 37 calls it
	 * through GameCanvas.script, which holds the canvas while such a message is shown.
	 */
	public void resume() {
		eventActive = false;
		eventReady = false;
		script = null;
	}

	// =============================================================================================
	// Canvas callbacks
	// =============================================================================================

	protected void keyPressed(int keyCode) {
		synchronized (keyQueue) {
			if (keyCount < keyQueue.length) {
				// Keys beyond 16 between two frames are dropped.
				keyQueue[keyCount++] = keyCode;
			}
		}
	}

	protected void hideNotify() {
		pause();
	}

	protected void showNotify() {
		if (HG.screenPaused) {
			HG.resumeSounds();
		}
	}

	protected void paint(Graphics g) {
		int w = screenWidth;
		int h = screenHeight;
		g.setClip(0, 0, w, h);
		int state = gameState;
		if (state == 0) {
			paintSplash(g, w, h);
			return;
		}
		try {
			ScreenTransition t = transition;
			if (t != null) {
				t.paint(g);
				return;
			}
			// The map is drawn only in a map state, with no screen over it and a level ready.
			boolean map = isMapState(state) && !HG.menuOpen && mapReady();
			if (map) {
				UiHelper.paintScene(g, state);
			} else {
				// colors[0] is the background, and black when no colors are loaded.
				g.setColor(colors != null && colors.length > 0 ? colors[0] : 0);
				g.fillRect(0, 0, w, h);
			}
			g.setClip(0, 0, w, h);
			if (HG.menuOpen) {
				HG.drawScreen(g);
			}
			if (HG.menuActive) {
				HG.drawMenu(g);
			}
			if (minimapMode) {
				HG.drawDialog(g);
			}
			if (map) {
				HG.drawDefaultCommands(g);
			}
		} catch (Exception e) {
			// A frame that fails to draw is skipped; the next one is drawn afresh.
		}
	}

	/** The splash image and the loading bar. */
	private static void paintSplash(Graphics g, int w, int h) {
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (splashImage != null) {
			g.drawImage(splashImage, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		int barWidth = w >> 1;
		int barY = h - 20;
		g.setColor(0xffffff);
		g.drawRect(w >> 2, barY, barWidth, 6);
		g.fillRect(w >> 2, barY, barWidth * ScreenTransition.progress / 100, 6);
	}

	// =============================================================================================
	// Frame loop
	// =============================================================================================

	public void run() {
		while (true) {
			long frameStart = System.currentTimeMillis();
			try {
				processKeys();
				if (transition == null) {
					if (gameState == 0) {
						boot();
					} else {
						step();
					}
				}
				// This is handled after the state step, so a request made by any handler this
				// frame takes effect before painting.
				if (exitToMenu) {
					exitToMenu = false;
					HG.stopAllSounds();
					HG.playSoundGroup(0);
					HG.screenStack.removeAllElements();
					HG.menuStack.removeAllElements();
					HG.closeMenu(true);
					setState(1);
				}
				HG.flushPendingSound();
				// && binds tighter than ||. The game is busy outside states 7 and 8, and inside
				// them while a unit moves or a transition runs.
				busy = gameState != 7 && gameState != 8 || unitMoving || transition != null;
				// The overview exists only in states 7 and 8.
				if (minimapMode && gameState != 7 && gameState != 8) {
					minimapMode = false;
				}
				frameCounter++;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			ScreenTransition t = transition;
			if (t != null) {
				// Painted once before its work runs, so its progress shows.
				try {
					t.update();
				} catch (Exception e) {
					e.printStackTrace();
					// A transition whose update fails is dropped so the loop goes on.
					transition = null;
				}
			}
			long wait = FRAME_TIME - (System.currentTimeMillis() - frameStart);
			try {
				// At least 1 ms is slept even when the frame overran, so the event thread gets a
				// turn.
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Handles the keys queued since the last frame. */
	private static void processKeys() {
		int[] keys;
		int count;
		// Keys are copied out under the lock and handled after it is released, so key handling
		// never blocks the event thread.
		synchronized (keyQueue) {
			count = keyCount;
			keys = new int[count];
			System.arraycopy(keyQueue, 0, keys, 0, count);
			keyCount = 0;
		}
		for (int i = 0; i < count; i++) {
			// Each key goes to both handlers. An exception on one key still lets the remaining
			// keys be handled.
			try {
				handleKeyCode(keys[i]);
				UiHelper.handleKey(keys[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** One frame of the current state. */
	private static void step() {
		if (!stateEntered) {
			stateEntered = true;
			lastState = gameState;
			enterState(gameState);
		} else if (gameState != lastState && (gameState == 9 || gameState == 18)) {
			// UiHelper writes 9 (resolveCombat) and 18 (beginHeal) directly.
			lastState = gameState;
			// lastState already equals gameState here, so the next frame does not start the combat
			// again.
			startCombat();
		}
		lastState = gameState;
		// Menu flags left set with nothing current are cleared.
		if (HG.menuActive && HG.currentMenu == -1) {
			HG.menuActive = false;
		}
		if (HG.menuOpen && HG.currentScreen == -1) {
			HG.menuOpen = false;
		}
		int state = gameState;
		if (state == 1) {
			// A closed menu over the front end falls back to the main menu.
			if (!HG.menuOpen && !HG.menuActive) {
				HG.showScreen(1);
				HG.menuOpen = true;
			}
			return;
		}
		if (!isMapState(state)) {
			return;
		}
		if (HG.menuOpen && HG.currentScreen == 1) {
			// HG went back to the main menu by itself (commands 4, 17, 23 and 24).
			resetGame();
			gameState = 1;
			lastState = 1;
			return;
		}
		if (!mapReady()) {
			return;
		}
		UiHelper.updateScripts();
		showScriptMessage();
		// Scripts or the message may open a screen or change the state; the rest waits for the
		// next frame.
		if (HG.menuOpen || HG.menuActive || gameState != state) {
			return;
		}
		// Kept for stepTurnChange, which also waits on it.
		queuesIdle = UiHelper.updateQueues();
		switch (state) {
		case 7:
			UiHelper.followCursor();
			updateHover(false);
			break;
		case 8:
			stepPlayer();
			break;
		case 9:
		case 18:
			if (queuesIdle) {
				endCombat(state);
			}
			break;
		case 10:
			stepTurnChange();
			break;
		case 19:
			// scriptReturnState is the state in which the message was shown.
			gameState = scriptReturnState;
			lastState = gameState;
			break;
		default:
			break;
		}
	}

	/** The work done once when a state is entered through setState. */
	private static void enterState(int state) {
		switch (state) {
		case 1:
			resetGame();
			HG.showScreen(1);
			HG.menuOpen = true;
			break;
		case 3:
			// A new campaign clears both sides' money, the score and unitSnapshot. State 4 keeps
			// side 0's money and the score.
			money[0] = 0;
			money[1] = 0;
			score = 0;
			unitSnapshot = new int[0];
			startLevel();
			break;
		case 4:
			money[1] = 0;
			startLevel();
			break;
		case 8:
			if (units[0] == null || units[1] == null || buildings == null || mapLayers[2] == null) {
				// Nothing to play (a saved game that did not load): back to the main menu.
				exitToMenu = true;
				break;
			}
			if (tileStates == null) {
				// A saved game was just loaded: its visibility grids are rebuilt here.
				UiHelper.buildTileOverlay(true, 2);
			}
			// After loading, the side to move counts as already begun, so beginSideTurn does not
			// begin its turn again.
			if (gameLoaded) {
				gameLoaded = false;
				turnSide = currentPlayer;
				selectedX = 0;
			}
			beginSideTurn();
			break;
		case 10:
			beginSideTurn();
			selectedUnit = -1;
			// The planner is reset only for side 1, and never in mode 3.
			if (currentPlayer == 1 && gameMode != 3) {
				aiGroup = 0;
				aiSteps = 0;
				if (UiHelper.aiGroups != null) {
					// Each group chooses its strategy afresh every turn.
					UiHelper.clearGroupStrategies();
				}
			}
			break;
		case 17:
			HG.handleCommand(17);
			break;
		case 30:
			HG.screenStack.removeAllElements();
			HG.menuStack.removeAllElements();
			HG.closeMenu(true);
			HG.showScreen(30);
			HG.menuOpen = true;
			break;
		default:
			break;
		}
	}

	/** Loads level scenarioIndex and starts player 0's first turn (states 3 and 4). */
	private static void startLevel() {
		HG.stopAllSounds();
		resetGame();
		gameStarted = true;
		gameLoaded = false;
		unitCursor = -1;
		structureCursor = -1;
		// removeUnit walks the group records in every mode but 3, even on maps without them.
		UiHelper.aiGroups = new int[0][10];
		if (!UiHelper.loadLevel(scenarioIndex, false)) {
			HG.screenStack.removeAllElements();
			HG.playSoundGroup(0);
			setState(1);
			return;
		}
		UiHelper.restoreUnits(true);
		UiHelper.buildTileOverlay(true, 2);
		// Mode 3 starts at 0 because its turns are counted as player 0 begins each one (see
		// prepareTurn).
		turnNumber = gameMode == 3 ? 0 : 1;
		// A level without a turn limit (0 or less) gets 127.
		turnLimit = levelTurnLimit > 0 ? levelTurnLimit : 127;
		objectiveText = levelObjectiveText;
		secondaryText = levelSecondaryText;
		// This is taken after the level is loaded, so it holds the money the level opens with.
		startingMoney = money[0];
		// A start cell with 0 in either coordinate leaves the cursor where it was.
		if (gameMode != 3 && startColumn > 0 && startRow > 0) {
			cursorX[0] = startColumn;
			cursorY[0] = startRow;
		}
		currentPlayer = 0;
		UiHelper.beginTurn();
		turnSide = 0;
		selectedX = 0;
		// This starts the view half a screen of columns left of the cursor. Width 240 gives (9 +
		// 1) / 2 = 5. clampCamera then keeps the view on the map.
		viewX = cursorX[currentPlayer] - (screenWidth / 25 + 1) / 2;
		// Rows work the same way with screenHeight / 32: height 320 gives (10 + 1) / 2 = 5.
		viewY = cursorY[currentPlayer] - (screenHeight / 32 + 1) / 2;
		UiHelper.clampCamera();
		setState(8);
	}

	/**
	 * Starts the turn of the side now playing, once per side change. HG's end of turn may already
	 * have done it (UiHelper.beginTurn sets selectedX to -1); otherwise it is done here.
	 */
	private static void beginSideTurn() {
		if (currentPlayer == turnSide) {
			return;
		}
		if (selectedX != -1) {
			UiHelper.beginTurn();
		}
		selectedX = 0;
		turnSide = currentPlayer;
	}

	// =============================================================================================
	// Map states
	// =============================================================================================

	/** State 8: the player's turn. */
	private static void stepPlayer() {
		if (unitMoving) {
			int unit = selectedUnit;
			if (unit < 0) {
				unitMoving = false;
				return;
			}
			int result = UiHelper.updateUnitMove(unit);
			// A nonzero result ends the move, and a negative one also drops the selection. Setting
			// pathUnit to -1 forces a new path on the next frame.
			if (result != 0) {
				// The update may clear unitMoving itself, in which case the turn is not finished
				// again here.
				if (unitMoving) {
					UiHelper.finishUnitTurn(unit);
				}
				if (result < 0) {
					selectedUnit = -1;
				}
				pathUnit = -1;
			}
			return;
		}
		UiHelper.followCursor();
		updateHover(true);
		updatePath();
	}

	/** State 10: the start of a turn; for the computer's side, its whole turn. */
	private static void stepTurnChange() {
		if (currentPlayer == 0 || gameMode == 3) {
			gameState = 8;
			lastState = 8;
			return;
		}
		if (unitMoving) {
			int unit = selectedUnit;
			if (unit < 0) {
				unitMoving = false;
				return;
			}
			if (UiHelper.updateUnitMove(unit) != 0 && unitMoving) {
				UiHelper.finishUnitTurn(unit);
			}
			return;
		}
		// The next group plans only once every queue is idle and every death marker is gone.
		if (!queuesIdle || deathMarkerCount > 0) {
			return;
		}
		// aiSteps counts planning frames over the whole turn, not per group, so no computer turn
		// runs past 400 of them.
		if (UiHelper.aiGroups == null || aiGroup >= UiHelper.aiGroups.length
				|| ++aiSteps > AI_STEP_LIMIT) {
			// HG's own end of turn: prepareTurn, returnState = 8, then state 10 for side 0.
			HG.runMenuAction(9);
			return;
		}
		try {
			// True means the group is done, and the next group plans from the next frame.
			if (UiHelper.planUnitAction(aiGroup)) {
				aiGroup++;
			}
		} catch (Exception e) {
			// A group whose planning fails gives up its turn rather than stalling the game.
			e.printStackTrace();
			aiGroup++;
		}
	}

	/** States 9 and 18 begin: who fights whom, for the damage numbers. */
	private static void startCombat() {
		combatRunning = true;
		defenderUnit = targetUnit;
		combatUnit = targetUnit;
		attackerUnit = -1;
		if (gameState == 9 && targetUnit >= 0) {
			// resolveCombat marks the attacker with field 9; HG has cleared selectedUnit by now.
			int side = (short) targetUnit ^ 1;
			int unit = selectedUnit;
			// The selected unit is kept only when it is on that side and still carries 1 in field
			// 9. Otherwise the first marked unit of the side is taken.
			if (unit < 0 || (short) unit != side || units[side][(short) (unit >> 16) * 22 + 9] != 1) {
				unit = -1;
				int count = units[side].length / 22;
				for (int i = 0; i < count && unit < 0; i++) {
					if (units[side][i * 22 + 9] == 1) {
						// A unit handle keeps the side in the low 16 bits and the index in the
						// high 16: side 1, index 3 gives 0x00030001.
						unit = side & 0xffff | (short) i << 16 & ~0xffff;
					}
				}
			}
			if (unit >= 0) {
				// The mark is cleared so a later combat does not pick this unit again.
				units[side][(short) (unit >> 16) * 22 + 9] = 0;
				attackerUnit = unit;
			}
		}
	}

	/** The animations of state 9 or 18 are over: apply the damage and return to the state before. */
	private static void endCombat(int state) {
		int defender = defenderUnit;
		int attacker = attackerUnit;
		boolean promoting = false;
		if (defender >= 0) {
			// Field 16 is applied to the defender and field 15 to the attacker.
			int toDefender = units[(short) defender][(short) (defender >> 16) * 22 + 16];
			int toAttacker = units[(short) defender][(short) (defender >> 16) * 22 + 15];
			if (state == 18) {
				// beginHeal stores the healing negated.
				UiHelper.damageUnit(defender, toDefender);
				if ((short) defender == currentPlayer) {
					UiHelper.markHealTargets(currentPlayer, -1);
				}
			} else {
				UiHelper.damageUnit(defender, toDefender);
				// The attacker takes damage only when the amount back is positive.
				if (attacker >= 0 && toAttacker > 0) {
					UiHelper.damageUnit(attacker, toAttacker);
				}
				// A rank-up plays the promotion (animation 4) before play goes on.
				int[] promoted = new int[2];
				int count = 0;
				if (attackerUnit >= 0 && UiHelper.advanceRank(attackerUnit, 0)) {
					promoted[count++] = attackerUnit;
				}
				// The defender can rank up only when it struck back.
				if (defenderUnit >= 0 && toAttacker > 0 && UiHelper.advanceRank(defenderUnit, 1)) {
					promoted[count++] = defenderUnit;
				}
				// Without setting flag 3, no promotion plays and the state ends now.
				if (count > 0 && HG.getSettingFlag(3)) {
					int slot = UiHelper.createQueue(count);
					for (int i = 0; i < count; i++) {
						UiHelper.addToQueue(slot, 4, promoted[i]);
					}
					UiHelper.startQueue(slot);
					promoting = true;
				}
			}
		}
		combatRunning = false;
		combatUnit = -1;
		attackerUnit = -1;
		defenderUnit = -1;
		targetUnit = -1;
		// A promotion keeps the state until its queue is idle; endCombat then finds no defender.
		if (gameState == state && !promoting) {
			// Only 7 and 10 are returned to; any other return state becomes 8.
			gameState = returnState == 7 || returnState == 10 ? returnState : 8;
			lastState = gameState;
		}
	}

	/**
	 * Shows a message raised by UiHelper op 81 (text in HG.screenData[dialogId][4]); the script
	 * waits until it is closed. HG's command 37 resumes it; a screen closed otherwise resumes it
	 * here.
	 */
	private static void showScriptMessage() {
		if (!eventActive || HG.menuOpen || HG.menuActive) {
			return;
		}
		if (eventReady) {
			if (script != null) {
				script.resume();
			}
			return;
		}
		// A message raised in another state waits until one of these states is current.
		if (gameState != 7 && gameState != 8 && gameState != 10) {
			return;
		}
		// State 19 returns to this state after the message (see step).
		scriptReturnState = gameState;
		eventReady = true;
		script = HG.canvas;
		HG.showScreen(dialogId >= 0 ? dialogId : MESSAGE_SCREEN);
		HG.menuOpen = true;
	}

	/** The unit (if visible) and building under the cursor. */
	private static void updateHover(boolean building) {
		int x = cursorX[currentPlayer];
		int y = cursorY[currentPlayer];
		int unit = -1;
		// A unit not visible to the active side is not hovered.
		if (UiHelper.isCellVisible(x, y, UiHelper.getActiveIndex())) {
			unit = UiHelper.findUnitAt(x, y, 3);
		}
		hoveredUnit = unit;
		if (building) {
			selectedBuilding = UiHelper.findObjectAt(x, y);
		}
	}

	/** Recomputes the selected unit's path to the cursor when either has changed. */
	private static void updatePath() {
		int unit = selectedUnit;
		int x = cursorX[currentPlayer];
		int y = cursorY[currentPlayer];
		// The path is cached on unit and cursor cell. Setting pathUnit to -1 forces a new one.
		if (unit == pathUnit && x == pathX && y == pathY) {
			return;
		}
		pathUnit = unit;
		pathX = x;
		pathY = y;
		// A path is computed only for an own unit with flags 0x84 clear and the cursor off its own
		// cell. Otherwise the path is empty with status 2.
		if (unit >= 0 && (short) unit == currentPlayer
				&& (units[(short) unit][(short) (unit >> 16) * 22 + 21] & 0x84) == 0
				&& (units[(short) unit][(short) (unit >> 16) * 22] != x
						|| units[(short) unit][(short) (unit >> 16) * 22 + 1] != y)) {
			UiHelper.computePath(unit, x, y, false);
		} else {
			path = new int[2];
			pathStatus = 2;
		}
	}

	// =============================================================================================
	// Keys
	// =============================================================================================

	private static void handleKeyCode(int key) {
		// While paused, a key only resumes the sounds and is otherwise lost.
		if (HG.screenPaused) {
			HG.resumeSounds();
			return;
		}
		if (gameState == 0 || transition != null) {
			return;
		}
		// An active menu takes keys before a screen, and both take them before the map.
		if (HG.menuActive && HG.currentMenu != -1) {
			menuKey(key);
		} else if (HG.menuOpen && HG.currentScreen != -1) {
			screenKey(key);
		} else if (gameState == 8 && !unitMoving) {
			playerKey(key);
		} else if (gameState == 7) {
			placementKey(key);
		}
	}

	/** Keys on HG menus and ring menus. */
	private static void menuKey(int key) {
		int menu = HG.currentMenu;
		int screen = HG.currentScreen;
		switch (key) {
		// 48 to 57 are keypad 0 to 9 (Canvas.KEY_NUM0 to KEY_NUM9); elsewhere 42 is * and 35 is #.
		case -1:
		case -3:
		case 50:
		case 52:
			HG.menuPrevious();
			break;
		case -2:
		case -4:
		case 56:
		case 54:
			HG.menuNext();
			break;
		case -5:
		case -6:
		case 53:
			menuSelect();
			break;
		case -7:
			menuBack();
			break;
		case 49:
			// Keypad 1, 3, 9, 7 pick the ring slots at the cursor's corners (HG.menuPosition).
			HG.selectMenuItem(0);
			break;
		case 51:
			HG.selectMenuItem(2);
			break;
		case 57:
			HG.selectMenuItem(3);
			break;
		case 55:
			HG.selectMenuItem(5);
			break;
		default:
			break;
		}
		if (HG.menuActive && HG.currentMenu == menu && screen != 22 && HG.currentScreen == 22) {
			// HG's action 4 opens the unit screen under the ring it came from: the screen takes
			// the keys, and its Back (command 18) reopens the ring, as for a type 84 entry.
			int[] entries = HG.menuData[menu];
			int slot = 0;
			// Entries are 4 ints each: [1] is the action and [2] the type. The search assumes the
			// menu holds an entry with action 4 and type 81.
			while (entries[slot * 4 + 1] != 4 || entries[slot * 4 + 2] != 81) {
				slot++;
			}
			// The ring is hidden and pushed with its slot, so Back returns to it.
			HG.menuActive = false;
			HG.menuStack.push(new Integer(menu));
			HG.menuStack.push(new Integer(slot));
		}
	}

	/**
	 * Select on a menu activates the focused entry. A dialog (no focusable entry, types above
	 * 79) confirms with its first entry's action (type 10), whichever entry HG left selected.
	 */
	private static void menuSelect() {
		int[] entries = HG.menuData[HG.currentMenu];
		// Types sit at index 2 of each 4-int entry.
		for (int i = 2; i < entries.length; i += 4) {
			if (entries[i] > 79) {
				HG.activateMenuItem();
				return;
			}
		}
		// Index 1 is the first entry's action and index 2 its type.
		if (entries.length > 3 && entries[2] == 10) {
			HG.runMenuAction(entries[1]);
		}
	}

	/**
	 * The right soft key on a menu runs the action of the menu's right soft-key entry (type 12);
	 * a ring menu without one goes back to its parent or closes; a dialog without one stays.
	 */
	private static void menuBack() {
		int[] entries = HG.menuData[HG.currentMenu];
		boolean ring = false;
		for (int i = 0; i + 3 < entries.length; i += 4) {
			// A type 12 entry with a negative action is passed over.
			if (entries[i + 2] == 12 && entries[i + 1] >= 0) {
				HG.runMenuAction(entries[i + 1]);
				return;
			}
			if (entries[i + 2] == 16) {
				ring = true;
			}
		}
		if (ring) {
			HG.closeMenu(false);
		}
	}

	/** Keys on HG screens. */
	private static void screenKey(int key) {
		switch (key) {
		case -1:
		case 50:
			HG.selectPrevious();
			break;
		case -2:
		case 56:
			HG.selectNext();
			break;
		case -5:
		case 53:
			HG.activateSelection();
			break;
		case -6:
			if (HG.leftCommandIndex != -1) {
				HG.handleCommand(HG.leftCommandIndex);
			}
			break;
		case -7:
			if (HG.rightCommandIndex != -1) {
				HG.handleCommand(HG.rightCommandIndex);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Keys on the map in state 8: select and the left soft key act on the cell, the right soft
	 * key goes back (drops the selection) or opens the game ring, * and 1/3 go to the next unit
	 * and building, # ends the turn, 7 and 9 show the cell's information and the objectives, 0
	 * shows or hides the map overview.
	 */
	private static void playerKey(int key) {
		if (minimapMode) {
			// In the overview only 0 and the right soft key act, and both close it.
			if (key == 48 || key == -7) {
				minimapMode = false;
			}
			return;
		}
		if (moveCursor(key)) {
			return;
		}
		switch (key) {
		case -5:
		case -6:
		case 53:
			selectCell();
			break;
		case -7:
			if (selectedUnit != -1) {
				deselect();
			} else {
				openRing(RING_MAP);
			}
			break;
		case 42:
			deselect();
			UiHelper.selectNextUnit();
			if (selectedUnit >= 0) {
				UiHelper.markAttackTargets(currentPlayer ^ 1, selectedUnit);
				UiHelper.markHealTargets(currentPlayer, selectedUnit);
			}
			break;
		case 49:
		case 51:
			deselect();
			UiHelper.selectNextBuilding();
			break;
		case 35:
			HG.runMenuAction(1);
			break;
		case 55:
			if (hoveredUnit >= 0) {
				targetUnit = hoveredUnit;
				HG.runMenuAction(4);
			} else if (selectedBuilding >= 0) {
				HG.runMenuAction(27);
			} else {
				HG.runMenuAction(26);
			}
			break;
		case 57:
			HG.runMenuAction(25);
			break;
		case 48:
			minimapMode = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Keys on the map in state 7, placing a recruit or choosing the unit for a piece of
	 * equipment. Valid cells carry 3 in the high byte of tileStates.
	 */
	private static void placementKey(int key) {
		if (moveCursor(key)) {
			return;
		}
		int cp = currentPlayer;
		int x = cursorX[cp];
		int y = cursorY[cp];
		switch (key) {
		case -5:
		case -6:
		case 53: {
			// Only cells whose high byte is 3 accept the placement.
			if ((tileStates[cp][y][x] >> 8 & 0xff) != 3) {
				return;
			}
			int unit = UiHelper.findUnitAt(x, y, 3);
			if (selectedEquipment < 0) {
				// The recruit stands where it was bought; it moves to the chosen free cell.
				if (unit >= 0 && unit != selectedUnit) {
					return;
				}
				// Fields 0 and 1 of a unit are its cell.
				units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22] = x;
				units[(short) selectedUnit][(short) (selectedUnit >> 16) * 22 + 1] = y;
				targetUnit = selectedUnit;
			} else {
				// Equipment goes only to an own unit standing on a valid cell.
				if (unit < 0 || (short) unit != cp) {
					return;
				}
				targetUnit = unit;
			}
			HG.runMenuAction(5);
			break;
		}
		case -7:
			if (selectedEquipment < 0) {
				// A bought unit cannot be given back: it stays where it stands.
				targetUnit = selectedUnit;
				HG.runMenuAction(5);
				break;
			}
			int count = units[cp].length / 22;
			for (int i = 0; i < count; i++) {
				int ux = units[cp][i * 22];
				int uy = units[cp][i * 22 + 1];
				// Cancelling puts 2 in the high byte of every own unit's cell and keeps the low
				// byte.
				tileStates[cp][uy][ux] &= ~0xff00;
				tileStates[cp][uy][ux] |= 0x200;
			}
			selectedEquipment = -1;
			setState(8);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the cursor one cell for the arrows and keypad 2, 4, 6, 8, inside the map's border.
	 * Returns false for other keys.
	 */
	private static boolean moveCursor(int key) {
		int cp = currentPlayer;
		int x = cursorX[cp];
		int y = cursorY[cp];
		switch (key) {
		case -1:
		case 50:
			y--;
			break;
		case -2:
		case 56:
			y++;
			break;
		case -3:
		case 52:
			x--;
			break;
		case -4:
		case 54:
			x++;
			break;
		default:
			return false;
		}
		// The cursor stays between 1 and size - 2 on each axis. A blocked step still consumes the
		// key.
		if (x >= 1 && x <= mapWidth - 2 && y >= 1 && y <= mapHeight - 2) {
			cursorX[cp] = x;
			cursorY[cp] = y;
		}
		return true;
	}

	/**
	 * Select on the map. An own unit that is not selected becomes the selected unit (showing what
	 * it can attack or heal, and the path to the cursor); a unit that has already acted shows its
	 * ring at once. Otherwise the ring menu for the cell opens.
	 */
	private static void selectCell() {
		int cp = currentPlayer;
		int unit = hoveredUnit;
		int selected = selectedUnit;
		boolean ownSelected = selected >= 0 && (short) selected == cp;
		int flags = unit >= 0 ? units[(short) unit][(short) (unit >> 16) * 22 + 21] : 0;
		// An own unit with flag 0x10 is not selected here. With an own unit already selected, it
		// opens RING_HEAL below.
		if (unit >= 0 && (short) unit == cp && unit != selected && (flags & 0x10) == 0) {
			clearMarks();
			selectedUnit = unit;
			actionMode = 0;
			pathUnit = -1;
			// With flag 4 clear, the unit only shows its targets. With flag 4 set, its ring opens
			// at once.
			if ((flags & 4) == 0) {
				UiHelper.markAttackTargets(cp ^ 1, unit);
				UiHelper.markHealTargets(cp, unit);
				return;
			}
			openRing(RING_UNIT);
			return;
		}
		int building = selectedBuilding;
		int menu;
		if (unit >= 0 && unit == selected) {
			menu = RING_UNIT;
		} else if (ownSelected && unit >= 0 && (flags & 8) != 0) {
			menu = RING_ATTACK;
		} else if (ownSelected && unit >= 0 && (flags & 0x10) != 0) {
			menu = RING_HEAL;
		} else if (ownSelected && unit < 0 && building >= 0 && (buildings[building * 9 + 8] & 4) != 0) {
			menu = RING_ATTACK;
		} else if (ownSelected && unit < 0 && pathStatus == 1) {
			menu = RING_MOVE;
		} else if (unit >= 0) {
			menu = RING_OTHER_UNIT;
		} else if (building >= 0) {
			menu = buildings[building * 9 + 2] == cp ? RING_BUILDING : RING_OTHER_BUILDING;
		} else {
			menu = RING_MAP;
		}
		openRing(menu);
	}

	/** Drops the selection and its marks. */
	private static void deselect() {
		clearMarks();
		selectedUnit = -1;
		targetUnit = -1;
		activeUnit = -1;
		actionMode = 0;
		path = new int[2];
		pathStatus = 2;
		pathUnit = -1;
	}

	private static void clearMarks() {
		UiHelper.markAttackTargets(currentPlayer ^ 1, -1);
		UiHelper.markHealTargets(currentPlayer, -1);
	}

	/**
	 * Opens ring menu at the cursor. The unit under the cursor becomes the target, and the
	 * action entries (type 81) of every ring menu are enabled, or shown disabled (type 17), by
	 * whether HG's action can be carried out now.
	 */
	private static void openRing(int menu) {
		int unit = hoveredUnit;
		// The selected unit is never its own target.
		targetUnit = unit >= 0 && unit != selectedUnit ? unit : -1;
		selectedBuilding = UiHelper.findObjectAt(cursorX[currentPlayer], cursorY[currentPlayer]);
		int[][] menus = HG.menuData;
		// Every ring menu in HG.menuData is rewritten in place, not only the one being opened.
		// Each therefore reflects the selection as it was at the last openRing.
		for (int m = 0; menus != null && m < menus.length; m++) {
			int[] entries = menus[m];
			boolean ring = false;
			for (int i = 2; entries != null && i < entries.length; i += 4) {
				if (entries[i] == 16) {
					ring = true;
				}
			}
			if (!ring) {
				continue;
			}
			for (int i = 0; i + 3 < entries.length; i += 4) {
				if (entries[i + 2] == 81 || entries[i + 2] == 17) {
					// Only entries already of type 81 or 17 are switched. Other types are left as
					// they are.
					entries[i + 2] = actionEnabled(entries[i + 1]) ? 81 : 17;
				}
			}
		}
		HG.menuStack.removeAllElements();
		HG.openMenu(menu);
		HG.menuActive = true;
	}

	/** Whether HG.runMenuAction(action) has what it needs in the current selection. */
	private static boolean actionEnabled(int action) {
		int cp = currentPlayer;
		int unit = selectedUnit;
		boolean own = unit >= 0 && (short) unit == cp;
		int flags = own ? units[(short) unit][(short) (unit >> 16) * 22 + 21] : 0;
		int target = targetUnit;
		int targetFlags = target >= 0 ? units[(short) target][(short) (target >> 16) * 22 + 21] : 0;
		int building = selectedBuilding;
		switch (action) {
		case 2:
			return own && (flags & 4) == 0 && ((targetFlags & 8) != 0
					|| building >= 0 && (buildings[building * 9 + 8] & 4) != 0);
		case 4:
			return target >= 0;
		case 15:
			return own && (flags & 0x84) == 0 && pathStatus == 1 && path.length > 2 && path[0] != 0;
		case 16:
			// Buildings are 9 ints: [2] owner, [4] type and [8] flags. buildingTypes rows are 9
			// ints each, indexed by type.
			return building >= 0 && buildings[building * 9 + 2] == cp
					&& (buildings[building * 9 + 8] & 1) == 0
					&& buildingTypes[buildings[building * 9 + 4] * 9 + 6] != buildings[building * 9 + 4];
		case 17:
			return unit >= 0;
		case 18:
		case 19:
		case 20:
		case 21:
			return own && (flags & 4) == 0;
		case 22:
			return own && (flags & 4) == 0 && (targetFlags & 0x10) != 0;
		case 23:
		case 29:
			return own;
		case 24:
		case 30:
			return own && units[(short) unit][(short) (unit >> 16) * 22 + 7] >= 0;
		case 27:
			return building >= 0;
		default:
			return true;
		}
	}

	// =============================================================================================
	// Boot (state 0)
	// =============================================================================================

	/** One loading step per frame, then the first screen. */
	private void boot() {
		if (startTime == 0L) {
			startTime = System.currentTimeMillis();
		}
		switch (bootStep) {
		case 0: {
			HG.loadLanguageHeader();
			String locale = System.getProperty("microedition.locale");
			HG.selectLanguage(locale != null ? locale : "");
			ScreenTransition.progress = 10;
			break;
		}
		case 1: {
			InputStream in = open("/l");
			HG.layoutData = HG.readShort2DArray(in);
			close(in);
			ScreenTransition.progress = 20;
			break;
		}
		case 2: {
			InputStream in = open("/s");
			HG.screenData = HG.readJaggedIntArray(in);
			close(in);
			in = open("/m");
			HG.menuData = HG.readJaggedIntArray(in);
			close(in);
			ScreenTransition.progress = 30;
			break;
		}
		case 3: {
			InputStream in = open("/t");
			UiHelper.terrainClasses = HG.readInt2DArray(in);
			UiHelper.groundClasses = HG.readIntArray(in);
			UiHelper.overlayClasses = HG.readIntArray(in);
			close(in);
			in = open("/d");
			try {
				// The level count follows a first short.
				in.read();
				in.read();
				levelCount = (in.read() & 0xff) << 8 | in.read() & 0xff;
			} catch (Exception e) {
			}
			close(in);
			// The type tables (a negative level index loads only these): the unit encyclopedia
			// reads them before any level is loaded.
			UiHelper.loadLevel(-1, false);
			int rows = HG.layoutData != null ? HG.layoutData.length : 0;
			// There are at least 65 slots, so indexes 59 and 60 below exist whatever the layout
			// count.
			sprites = new Image[rows > 65 ? rows : 65];
			ScreenTransition.progress = 40;
			break;
		}
		case 4: {
			int rows = HG.layoutData != null ? HG.layoutData.length : 0;
			// Eight images per frame keep the splash and its bar drawing while loading.
			for (int i = 0; i < 8 && bootSprite < rows; i++, bootSprite++) {
				try {
					sprites[bootSprite] = Image.createImage("/" + bootSprite + ".png");
				} catch (Exception e) {
					// A missing image leaves a null slot, which sheet() and drawSprite skip.
					sprites[bootSprite] = null;
				}
			}
			// Worked: 64 rows with 32 loaded gives 40 + 25 = 65.
			ScreenTransition.progress = 40 + (rows > 0 ? 50 * bootSprite / rows : 50);
			if (bootSprite < rows) {
				return;
			}
			// The info panel needs its frame images.
			showPanel = sprites[59] != null && sprites[60] != null;
			break;
		}
		case 5:
			try {
				HG.loadSoundTable();
			} catch (Exception e) {
			}
			ScreenTransition.progress = 100;
			break;
		default:
			// The splash holds until SPLASH_TIME has passed since the first boot frame, however
			// fast loading was.
			if (System.currentTimeMillis() - startTime < SPLASH_TIME) {
				return;
			}
			// Set directly with stateEntered true, so enterState(1) does not replace the first
			// screen with the main menu.
			gameState = 1;
			lastState = 1;
			stateEntered = true;
			HG.screenStack.removeAllElements();
			int[][] screens = HG.screenData;
			// Without a usable screen 2, the main menu is shown.
			if (screens != null && screens.length > FIRST_SCREEN && screens[FIRST_SCREEN] != null
					&& screens[FIRST_SCREEN].length > 0) {
				HG.showScreen(FIRST_SCREEN);
			} else {
				HG.showScreen(1);
			}
			HG.menuOpen = true;
			return;
		}
		bootStep++;
	}

	private InputStream open(String name) {
		return getClass().getResourceAsStream(name);
	}

	private static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
		}
	}

	// =============================================================================================
	// Small helpers
	// =============================================================================================

	/** States in which a level is on the map. */
	private static boolean isMapState(int state) {
		return state == 7 || state == 8 || state == 9 || state == 10 || state == 17
				|| state == 18 || state == 19 || state == 30;
	}

	/** A level is loaded far enough to be drawn and played. */
	private static boolean mapReady() {
		return units != null && units[0] != null && units[1] != null && buildings != null
				&& tileStates != null && mapLayers[2] != null;
	}

	private static void clearDeathMarkers() {
		for (int i = 0; i < deathMarkers.length; i++) {
			deathMarkers[i][0] = 0;
			deathMarkers[i][1] = 0;
			deathMarkers[i][2] = 0;
		}
		deathMarkerCount = 0;
	}
}
