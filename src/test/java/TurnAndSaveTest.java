import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Ending a turn, the computer's turn and the hand-over between two players; quitting
 * a game to the main menu with its save, the campaign menu and continuing saved games, and the
 * statistics record. Everything is driven by keys from the main menu.
 */
public class TurnAndSaveTest {
	/** Screen commands: campaign, skirmish, two players, quit prompt, statistics, restart. */
	private static final int CAMPAIGN = 31, SKIRMISH = 33, TWO_PLAYERS = 34, QUIT = 36, STATISTICS = 25,
			RESTART = 22;

	@Test
	public void endTurnFromTheMapRingPlaysTheEnemyAndStartsTheNextTurn() {
		startCampaign();
		int[] own = GameCanvas.units[0];
		own[17] = 0; // unit 0 has moved all its way and acted
		// Flags 0x80 (moved) and 4 (acted); the turn's end must clear both, as checked below with
		// mask 0xc4.
		own[21] |= 0x84;
		GameCanvas.buildings[9 + 5] = 25; // Greenfield at half health pays half and is repaired
		int turn = GameCanvas.turnNumber;
		// Castle 150 plus half of Greenfield's 100, since it stands at half health; the enemy's
		// town pays its full 100.
		int money = GameCanvas.money[0] + 150 + 50;
		int enemyMoney = GameCanvas.money[1] + 150 + 100;
		Emulator.key(Emulator.SOFT_RIGHT); // ring 3 at the cursor: Cancel, End turn, ...
		assertEquals(3, HG.currentMenu);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		// The other three units are still unflagged, so prompt 12 asks before the turn ends.
		assertEquals("units left unmoved: the prompt asks first", 12, HG.currentMenu);
		Emulator.key(Emulator.FIRE);
		waitForPlayerTurn();
		assertEquals(turn + 1, GameCanvas.turnNumber);
		assertEquals(money, GameCanvas.money[0]);
		assertEquals(enemyMoney, GameCanvas.money[1]);
		// The half-health town is repaired by 5 at the turn's start.
		assertEquals(25 + 5, GameCanvas.buildings[9 + 5]);
		own = GameCanvas.units[0];
		assertEquals(0, own[21] & 0xc4);
		// Unit records are 22 ints and type records 18; movement is refilled from field 11 of the
		// unit's type.
		assertEquals(GameCanvas.unitTypes[own[2] * 18 + 11], own[17]);
	}

	@Test
	public void endTurnAsksNothingWhenEveryUnitHasActedMovedOrGuards() {
		startCampaign();
		int[] own = GameCanvas.units[0];
		// Four units, 22 ints apart: acted, guard (0x40), moved (0x80) and acted, so none counts
		// as left unmoved.
		own[21] |= 4;
		own[22 + 21] |= 0x40;
		own[44 + 21] |= 0x80;
		own[66 + 21] |= 4;
		// Key code 35, the # key, ends the turn.
		Emulator.key(35);
		assertEquals(-1, HG.currentMenu);
		waitForPlayerTurn();
		assertEquals(2, GameCanvas.turnNumber);
	}

	@Test
	public void enemyAttacksAUnitInItsRangeAndHandsTheTurnBack() {
		startCampaign();
		infantryNextToTheEnemyLeader();
		endTurn();
		// A killed unit is removed from the array: four units of 22 ints become 66.
		assertTrue("the player's unit was hit (or killed)", GameCanvas.units[0].length == 66
				|| GameCanvas.units[0][11] < 100);
		int[] enemy = GameCanvas.units[1];
		assertTrue("the leader attacked and took the counter-blow", enemy[11] < 100);
		assertEquals(4, enemy[21] & 4);
		assertEquals(8, GameCanvas.gameState);
		assertEquals(0, GameCanvas.currentPlayer);
	}

	@Test
	public void enemyUnitThatOutreachesItsTargetMovesIntoRangeAndShoots() {
		startCampaign();
		infantryNextToTheEnemyLeader();
		int[] enemy = GameCanvas.units[1];
		// From (10,4) to (7,4): dq = -3 and dr = 2, so the distance is (3 + 2 + 1) / 2 = 3.
		enemy[22] = 10; // the archers, 3 cells from the target: out of their range of 2
		enemy[23] = 4;
		endTurn();
		enemy = GameCanvas.units[1];
		assertTrue("the archers moved", enemy[22] != 10 || enemy[23] != 4);
		assertEquals(2, distance(enemy[22], enemy[23], 7, 4));
		assertEquals("the archers shot after moving", 4, enemy[43] & 4);
	}

	@Test
	public void seekingEnemyUnitsCloseInOnThePlayersUnits() {
		startCampaign();
		// A copy, taken before the turn, because the positions are compared after it.
		int[] enemy = GameCanvas.units[1].clone();
		endTurn();
		for (int i = 2; i < 4; i++) {
			assertEquals("a seeking group", 10, enemy[i * 22 + 8]);
			assertTrue("enemy unit " + i + " came nearer",
					nearestOwnUnit(GameCanvas.units[1], i) < nearestOwnUnit(enemy, i));
		}
	}

	@Test
	public void twoPlayersHandOverTheTurnAndTheSecondPlaysByKeys() {
		mainMenu();
		// Record 6 holds the two-player save; any content there makes a new game ask before
		// overwriting it.
		HG.writeRecord(6, new byte[] { 0 }); // a saved two-player game: a new one asks first
		pick(TWO_PLAYERS);
		pick(29); // map 0
		assertEquals(12, HG.currentMenu);
		confirmPrompt();
		waitForPlayerTurn();
		assertEquals(3, GameCanvas.gameMode);
		int[] enemy = GameCanvas.units[1].clone();
		// Zeroing side 1's sight shows that the hand-over recounts it.
		for (short[] row : GameCanvas.tileStates[1]) {
			Arrays.fill(row, (short) 0); // side 1's sight, out of date
		}
		Emulator.key(35);
		confirmPrompt();
		assertEquals("hand-over message", 14, HG.currentMenu);
		assertSameUnits("no computer plays side 1", enemy, GameCanvas.units[1]);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(() -> GameCanvas.gameState == 8 && !HG.menuActive);
		assertEquals(1, GameCanvas.currentPlayer);
		// Only the low byte of a tile state is compared, as a count of side 1's sight.
		assertTrue("side 1's sight is counted again", (byte) GameCanvas.tileStates[1][enemy[1]][enemy[0]] > 0);
		assertEquals(1, GameCanvas.turnNumber);
		assertEquals("no income in the first round", 0, GameCanvas.money[1]);
		// Side 1 selects its next unit and moves it one cell left.
		Emulator.key(42);
		int unit = GameCanvas.selectedUnit;
		// selectedUnit keeps the side in its low 16 bits and the slot in its high 16 bits.
		assertEquals(1, (short) unit);
		int index = (unit >> 16) * 22;
		int x = GameCanvas.units[1][index];
		assertEquals(x, GameCanvas.cursorX[1]);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.FIRE);
		assertEquals("Move here", 2, HG.currentMenu);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(() -> !GameCanvas.unitMoving);
		assertEquals(x - 1, GameCanvas.units[1][index]);
		assertNotEquals(0, GameCanvas.units[1][index + 21] & 0x80);
		int money = GameCanvas.money[0];
		Emulator.key(35);
		confirmPrompt();
		assertEquals(14, HG.currentMenu);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(() -> GameCanvas.gameState == 8 && !HG.menuActive);
		assertEquals(0, GameCanvas.currentPlayer);
		assertEquals(2, GameCanvas.turnNumber);
		// Side 0's income arrives only when its own turn starts again.
		assertEquals("castle and town pay", money + 150 + 100, GameCanvas.money[0]);
	}

	@Test
	public void quitFromTheGameMenuWritesTheCampaignSave() {
		startCampaign();
		// Deleted first, so the assertion below proves the quit wrote the save.
		HG.deleteRecordStore(2);
		quitToMainMenu();
		assertEquals(1, GameCanvas.gameState);
		assertEquals(1, HG.currentScreen);
		assertTrue(HG.recordStoreExists(2));
	}

	@Test
	public void campaignMenuOffersContinueOnlyWhenASaveExists() {
		mainMenu();
		if (HG.recordStoreExists(2)) {
			HG.deleteRecordStore(2);
		}
		pick(CAMPAIGN);
		assertEquals("no save: the new campaign dialog at once", 16, HG.currentMenu);
		Emulator.key(Emulator.SOFT_RIGHT);
		waitForPlayerTurn(); // a game in memory
		mainMenu();
		// A one-byte record: enough for Continue to be offered, too short to load.
		HG.writeRecord(2, new byte[] { 0 });
		pick(CAMPAIGN);
		assertEquals(3, HG.currentScreen);
		int[] entries = HG.screenData[3];
		// Entries are 4 ints, with the command at +1: entry 2 sits at 9 and entry 3 at 13.
		assertEquals("Continue", 19, entries[9]);
		assertEquals("New", 1, entries[13]);
		pick(19); // a save that does not load, over the game in memory: back to the main menu
		Emulator.waitFor(() -> GameCanvas.transition == null && GameCanvas.gameState == 1
				&& HG.currentScreen == 1);
		// A few more frames show that the failed load stays at the main menu.
		Emulator.frames(3);
		assertEquals(1, GameCanvas.gameState);
	}

	@Test
	public void continuedCampaignComesBackAsItWasSaved() {
		startCampaign();
		endTurn();
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.RIGHT);
		GameCanvas.units[0][11] = 55; // a wounded unit and a damaged town
		GameCanvas.buildings[9 + 5] = 20;
		GameCanvas.campaignStats[4] = 3;
		Saved saved = new Saved();
		quitToMainMenu();
		// As in a new session: nothing of the level is left in memory.
		GameCanvas.turnLimit = GameCanvas.startingMoney = GameCanvas.objectiveText = -1;
		GameCanvas.secondaryText = GameCanvas.campaignStats[4] = -1;
		pick(CAMPAIGN);
		pick(19);
		waitForPlayerTurn();
		saved.assertSame();
		assertEquals(3, GameCanvas.campaignStats[4]);
	}

	@Test
	public void continuedSkirmishAndTwoPlayerGamesComeBackAsTheyWereSaved() {
		// Per mode: its main-menu command, then the new-map entry and the continue entry.
		int[][] modes = { { SKIRMISH, 28, 20 }, { TWO_PLAYERS, 29, 21 } };
		for (int[] mode : modes) {
			mainMenu();
			GameCanvas.scenarioMask = 1;
			pick(mode[0]);
			pick(mode[1]);
			confirmPrompt();
			waitForPlayerTurn();
			Emulator.key(Emulator.DOWN);
			Emulator.key(Emulator.RIGHT);
			// Buildings are 9 ints, with the owner at +2.
			GameCanvas.buildings[9 * 3 + 2] = 0; // Stonebridge taken by side 0
			Saved saved = new Saved();
			quitToMainMenu();
			pick(mode[0]);
			pick(mode[2]);
			waitForPlayerTurn();
			saved.assertSame();
		}
	}

	@Test
	public void statisticsCountACampaignLevelLostOrRestarted() {
		startCampaign();
		GameCanvas.units[0] = new int[0]; // no units and no buildings left: ending the turn loses
		for (int b = 0; b < GameCanvas.buildings.length; b += 9) {
			// Every building goes to owner 1, so side 0 is left with nothing.
			GameCanvas.buildings[b + 2] = 1;
		}
		Emulator.key(35);
		assertEquals("defeat", 15, HG.currentMenu);
		Emulator.key(Emulator.SOFT_RIGHT); // quit
		assertLevelsPlayed(1);
		startCampaign(); // a new campaign starts its statistics afresh
		Emulator.openGameMenu();
		pick(RESTART);
		confirmPrompt();
		waitForPlayerTurn();
		quitToMainMenu();
		assertLevelsPlayed(1);
	}

	/** The statistics screen, from the main menu, shows what record 0 holds. */
	private static void assertLevelsPlayed(int played) {
		mainMenu();
		// Cleared so that the assertion shows the statistics screen read the record.
		GameCanvas.scenarioStats = null;
		pick(STATISTICS);
		assertEquals(20, HG.currentScreen);
		assertEquals("levels played", played, GameCanvas.scenarioStats[1]);
	}

	// ---------------------------------------------------------------------------------------------

	/** What a save holds of a running game. */
	private static final class Saved {
		/**
		 * Copies, because the game changes these arrays in place.
		 */
		final int[][] units = { GameCanvas.units[0].clone(), GameCanvas.units[1].clone() };
		final int[] buildings = GameCanvas.buildings.clone();
		final int[] money = GameCanvas.money.clone();
		final int[] cursor = { GameCanvas.cursorX[0], GameCanvas.cursorY[0], GameCanvas.cursorX[1],
				GameCanvas.cursorY[1] };
		final int turn = GameCanvas.turnNumber, level = GameCanvas.scenarioIndex,
				mode = GameCanvas.gameMode;
		final int[] rules = rules();

		/** The level's turn limit, starting money and objective texts. */
		static int[] rules() {
			return new int[] { GameCanvas.turnLimit, GameCanvas.startingMoney,
					GameCanvas.objectiveText, GameCanvas.secondaryText };
		}

		void assertSame() {
			assertEquals(mode, GameCanvas.gameMode);
			assertEquals(level, GameCanvas.scenarioIndex);
			assertEquals(turn, GameCanvas.turnNumber);
			assertArrayEquals("turn limit, starting money, objectives", rules, rules());
			assertArrayEquals("money", money, GameCanvas.money);
			assertArrayEquals("cursors", cursor, new int[] { GameCanvas.cursorX[0], GameCanvas.cursorY[0],
					GameCanvas.cursorX[1], GameCanvas.cursorY[1] });
			assertArrayEquals("buildings", buildings, GameCanvas.buildings);
			assertSameUnits("side 0", units[0], GameCanvas.units[0]);
			assertSameUnits("side 1", units[1], GameCanvas.units[1]);
		}
	}

	/** The main menu, once GameCanvas has entered state 1 (toMainMenu returns a frame before). */
	private static void mainMenu() {
		Emulator.toMainMenu();
		Emulator.frames(2);
	}

	/** A new campaign from the main menu, by keys, to the player's first turn. */
	private static void startCampaign() {
		mainMenu();
		pick(CAMPAIGN);
		// Screen 3 appears only when a campaign save exists; a new campaign then asks before
		// replacing it.
		if (HG.currentScreen == 3) {
			pick(1); // New
			confirmPrompt();
		}
		assertEquals(16, HG.currentMenu);
		Emulator.key(Emulator.SOFT_RIGHT); // without the tutorial
		waitForPlayerTurn();
		assertEquals(1, GameCanvas.gameMode);
	}

	/** Moves the focus of the screen to the entry with the command, then selects it. */
	private static void pick(int command) {
		int[] entries = HG.screenData[HG.currentScreen];
		// At most 20 steps; the assertion after the loop fails when no entry carries the command.
		for (int i = 0; i < 20 && entries[(HG.selectedItem << 2) + 1] != command; i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertEquals(command, entries[(HG.selectedItem << 2) + 1]);
		Emulator.key(Emulator.FIRE);
	}

	/** Says yes to the prompt (menu 12) when one is open. */
	private static void confirmPrompt() {
		if (HG.menuActive && HG.currentMenu == 12) {
			Emulator.key(Emulator.FIRE);
		}
	}

	/** # ends the turn; the enemy plays; waits for the player's next turn. */
	private static void endTurn() {
		Emulator.key(35);
		confirmPrompt();
		waitForPlayerTurn();
	}

	private static void waitForPlayerTurn() {
		Emulator.waitFor(() -> GameCanvas.gameState == 8 && GameCanvas.currentPlayer == 0
				&& GameCanvas.transition == null && !HG.menuOpen && !HG.menuActive);
	}

	/** Game menu, Quit, yes: the save is written and the main menu shows. */
	private static void quitToMainMenu() {
		Emulator.openGameMenu();
		pick(QUIT);
		confirmPrompt();
		// The quit runs through a transition, so the test waits until state 1 and screen 1 hold
		// together.
		Emulator.waitFor(() -> GameCanvas.gameState == 1 && HG.currentScreen == 1);
	}

	/**
	 * Unit records alike but for field 10 (the AI's route, not saved) and the idle animation of
	 * fields 18 and 19, which runs on while the game is shown.
	 */
	private static void assertSameUnits(String message, int[] expected, int[] actual) {
		assertEquals(message, expected.length, actual.length);
		int[] now = actual.clone();
		// Walks unit records 22 ints apart; the three uncompared fields are copied over from
		// expected.
		for (int i = 0; i < now.length; i += 22) {
			now[i + 10] = expected[i + 10];
			now[i + 18] = expected[i + 18];
			now[i + 19] = expected[i + 19];
		}
		assertArrayEquals(message, expected, now);
	}

	/**
	 * The player's infantry next to the enemy leader at 8,4 (home group 1: infantry and archers);
	 * the player's archers out of the 5 cells the group looks around it, so the group outweighs
	 * what it sees and attacks rather than calls for help.
	 */
	private static void infantryNextToTheEnemyLeader() {
		int[] own = GameCanvas.units[0];
		own[0] = 7;
		own[1] = 4;
		own[22] = 2;
		own[23] = 4;
	}

	/** Distance from the enemy unit in the slot to the nearest of the player's units. */
	private static int nearestOwnUnit(int[] enemy, int slot) {
		int[] own = GameCanvas.units[0];
		int nearest = Integer.MAX_VALUE;
		for (int i = 0; i < own.length; i += 22) {
			nearest = Math.min(nearest, distance(enemy[slot * 22], enemy[slot * 22 + 1], own[i], own[i + 1]));
		}
		return nearest;
	}

	/** Hex distance; odd columns sit half a cell lower. */
	private static int distance(int x0, int y0, int x1, int y1) {
		int dq = x1 - x0;
		// Turns offset columns into axial rows: each column's row is shifted by half its
		// even-rounded x.
		int dr = y1 - (x1 - (x1 & 1)) / 2 - (y0 - (x0 - (x0 & 1)) / 2);
		// Cube distance; for (10,4) to (7,4) this is (3 + 2 + 1) / 2 = 3.
		return (Math.abs(dq) + Math.abs(dr) + Math.abs(dq + dr)) / 2;
	}
}
