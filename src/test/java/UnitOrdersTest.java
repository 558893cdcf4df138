import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Orders on the map of campaign level 0, driven by keys: information screens, recruit, equipment,
 * selling and disbanding, healing, unit orders and building upgrades. Player 0 starts with 250
 * gold, the cursor on its castle Westhold (2,5), infantry at (3,4), archers (4,6), knights (3,7)
 * and a healer (2,3); its town Greenfield stands at (4,2).
 */
public class UnitOrdersTest {
	/**
	 * BACK is the right soft key, which also closes dialogs and rings.
	 */
	private static final int FIRE = Emulator.FIRE, DOWN = Emulator.DOWN, BACK = Emulator.SOFT_RIGHT;
	private static final int INFANTRY = 0, SHIELD = 3;

	@Test
	public void informationScreensOpenFromTheMapAndGoBackToIt() {
		newCampaign();
		Emulator.key(FIRE);
		pick(27);
		assertEquals(33, HG.currentScreen);
		// The building screen shows field 3 of building 0, the castle.
		assertEquals(GameCanvas.buildings[3], HG.screenData[33][0]);
		assertTrue(screenText().startsWith("Condition: Intact Income: 150"));
		backToMap();

		cursorTo(4, 5);
		Emulator.key(BACK);
		pick(26);
		assertEquals(32, HG.currentScreen);
		assertEquals(UiHelper.terrainClasses[1][2], HG.screenData[32][0]);
		assertEquals("Fast to travel on.", screenText());
		backToMap();

		Emulator.key(BACK);
		pick(25);
		assertEquals(29, HG.currentScreen);
		assertEquals(6, HG.screenData[29][0]);
		assertTrue(screenText().startsWith("Turn: 1 Turns left: 126 Score: 0 Money: 250"));
		backToMap();

		cursorTo(3, 4);
		Emulator.key(FIRE);
		Emulator.key(FIRE);
		pick(17);
		assertEquals(22, HG.currentScreen);
		assertEquals(GameCanvas.unitTypes[INFANTRY * 18 + 2], HG.screenData[22][0]);
		backToMap();
	}

	@Test
	public void unitInformationFromARingShowsAloneAndBackReopensTheRing() {
		newCampaign();
		// Moved next to the own infantry; the overlay is rebuilt so the move counts on the map.
		GameCanvas.units[1][0] = 5; // the enemy infantry at 5,4, in sight of the own infantry
		GameCanvas.units[1][1] = 4;
		UiHelper.buildTileOverlay(false, 2);
		cursorTo(5, 4);
		Emulator.key(FIRE);
		assertEquals(24, HG.currentMenu);
		pick(4);
		assertOnList(22);
		Emulator.key(BACK);
		assertEquals(24, HG.currentMenu);
		assertTrue(HG.menuActive);
		// Ring still active with no list open beneath it.
		assertFalse(HG.menuOpen);
		Emulator.key(BACK);
		assertFalse(HG.menuActive);
	}

	@Test
	public void recruitPaysForTheUnitAndPlacesItNextToTheBuilding() {
		newCampaign();
		Emulator.key(FIRE);
		pick(23);
		assertEquals(23, HG.currentScreen);
		pickRow(INFANTRY);
		assertEquals(5, HG.currentMenu);
		Emulator.key(FIRE);
		assertEquals(7, GameCanvas.gameState);
		// 250 minus the infantry's price of 100.
		assertEquals(150, GameCanvas.money[0]);
		cursorTo(3, 4);
		Emulator.key(FIRE);
		// (3,4) holds the own infantry, so placement stays in state 7.
		assertEquals("only the free cells around the building take the recruit", 7, GameCanvas.gameState);
		cursorTo(1, 4);
		Emulator.key(FIRE);
		assertEquals(8, GameCanvas.gameState);
		assertEquals(5, GameCanvas.units[0].length / 22);
		int recruit = UiHelper.findUnitAt(1, 4, 1);
		// The recruit takes slot 0 of side 0, in front of the level's units.
		assertEquals(0, recruit);
		assertEquals(INFANTRY, field(recruit, 2));
		assertEquals(100, field(recruit, 11));
		// Flag 4 marks the recruit as having acted in this turn.
		assertEquals(1 | 4, field(recruit, 21));
	}

	/** Refusals and cancels close only their dialog: the list stays, with no ring menu over it. */
	@Test
	public void refusedOrCancelledRecruitReturnsToTheListWithoutBuying() {
		newCampaign();
		// One below the infantry's price of 100, so dialog 17 refuses.
		GameCanvas.money[0] = 99;
		Emulator.key(FIRE);
		pick(23);
		pickRow(INFANTRY);
		assertEquals(17, HG.currentMenu);
		Emulator.key(FIRE);
		assertOnList(23);
		Emulator.key(BACK);
		assertEquals("the list goes back to its ring", 22, HG.currentMenu);
		GameCanvas.money[0] = 250;
		pick(23);
		pickRow(INFANTRY);
		assertEquals(5, HG.currentMenu);
		Emulator.key(BACK);
		assertOnList(23);
		assertEquals(250, GameCanvas.money[0]);
		assertEquals(4, GameCanvas.units[0].length / 22);
	}

	@Test
	public void equipmentIsBoughtForAnOwnUnitAndAddsItsBonus() {
		newCampaign();
		recruit();
		cursorTo(2, 5);
		Emulator.key(FIRE);
		pick(24);
		pickRow(SHIELD);
		assertEquals(7, HG.currentMenu);
		Emulator.key(FIRE);
		assertEquals(7, GameCanvas.gameState);
		Emulator.key(FIRE);
		assertEquals("only a unit that can take the item is chosen", 7, GameCanvas.gameState);
		// The recruit at (2,4) stands one cell above the castle.
		Emulator.key(Emulator.UP);
		Emulator.key(FIRE);
		assertEquals(8, GameCanvas.gameState);
		assertEquals(SHIELD, field(0, 7));
		// The shield adds 20 to the 100 hit points and costs 120, leaving 30 of 150.
		assertEquals(120, field(0, 11));
		assertEquals(150 - 120, GameCanvas.money[0]);
		// Equipment records are 10 ints; bit 0 of field 9 marks the item as owned.
		assertEquals(1, GameCanvas.equipment[SHIELD * 10 + 9] & 1);
	}

	@Test
	public void equipmentNobodyCanTakeIsRefusedAndPlacementCanBeCancelled() {
		newCampaign();
		Emulator.key(FIRE);
		pick(24);
		pickRow(SHIELD);
		assertEquals("the level's own units cannot take items", 20, HG.currentMenu);
		Emulator.key(FIRE);
		assertOnList(24);
		Emulator.key(BACK);
		Emulator.key(BACK);
		recruit();
		cursorTo(2, 5);
		Emulator.key(FIRE);
		pick(24);
		pickRow(SHIELD);
		Emulator.key(FIRE);
		assertEquals(7, GameCanvas.gameState);
		Emulator.key(BACK);
		assertEquals(8, GameCanvas.gameState);
		assertEquals(150, GameCanvas.money[0]);
		assertEquals(-1, field(0, 7));
		assertEquals(0, GameCanvas.equipment[SHIELD * 10 + 9] & 1);
	}

	@Test
	public void sellingEquipmentRefundsHalfItsPriceAndRemovesItsBonus() {
		newCampaign();
		recruit();
		equipShield();
		Emulator.key(FIRE);
		pick(23);
		pick(30);
		assertEquals(6, HG.currentMenu);
		Emulator.key(FIRE);
		// Half of the shield's 120 comes back: 30 + 60.
		assertEquals(30 + 60, GameCanvas.money[0]);
		assertEquals(-1, field(0, 7));
		assertEquals(100, field(0, 11));
		assertEquals(0, GameCanvas.equipment[SHIELD * 10 + 9] & 1);
	}

	/** Value: cost 100 x 70% x 100% health factor x 80% for a recruit's rank; its item is freed. */
	@Test
	public void disbandingRefundsTheUnitsValueAndFreesItsItem() {
		newCampaign();
		recruit();
		equipShield();
		Emulator.key(FIRE);
		pick(23);
		pick(29);
		assertEquals(6, HG.currentMenu);
		Emulator.key(FIRE);
		// 100 x 70% x 100% x 80% = 56, on top of the 30 left.
		assertEquals(30 + 56, GameCanvas.money[0]);
		assertEquals(4, GameCanvas.units[0].length / 22);
		assertEquals(-1, UiHelper.findUnitAt(2, 4, 3));
		assertEquals(0, GameCanvas.equipment[SHIELD * 10 + 9] & 1);
	}

	/** Amount: 60 for a unit under 40 HP, x 80% x 80% for two rank-0 units, x a roll of 80-120%. */
	@Test
	public void healerNextToAWoundedFriendHealsIt() {
		newCampaign();
		GameCanvas.units[0][11] = 39;
		healInfantryFromTheHealer();
		int hp = field(0, 11);
		// 60 x 0.8 x 0.8 = 38.4, and a roll of 80-120% gives about 30.7 to 46.1.
		assertTrue("healed to " + hp, hp >= 39 + 30 && hp <= 39 + 46);
		// The healer is slot 3 of side 0 and is flagged as having acted.
		assertEquals(4, field(3 << 16, 21) & 4);
	}

	@Test
	public void healingStopsAtFullHitPoints() {
		newCampaign();
		GameCanvas.units[0][11] = 95;
		healInfantryFromTheHealer();
		assertEquals(100, field(0, 11));
		// Only the 5 points up to 100 are applied; field 16 holds -5.
		assertEquals("the amount shown", -5, field(0, 16));
	}

	@Test
	public void ordersSetTheFlagsOfDoneGuardRestAndHold() {
		newCampaign();
		order(3, 4, 21);
		assertEquals("guard", 0x44, field(0, 21));
		int knights = 2 << 16;
		// knights standing in for infantry, as a unit in deep water does from a level's start
		GameCanvas.units[0][2 * 22 + 2] = INFANTRY;
		// Field 20 holds the type that rest restores, here the knights' type 2.
		GameCanvas.units[0][2 * 22 + 20] = 2;
		GameCanvas.units[0][2 * 22 + 21] = 2;
		order(3, 7, 19);
		// Hold sets 0x40 and keeps the bit 2 already in field 21.
		assertEquals("hold", 0x40 | 2, field(knights, 21));
		order(3, 7, 20);
		assertEquals("rest drops the hold", 4, field(knights, 21));
		assertEquals("rest gives back the unit's own type", 2, field(knights, 2));
		order(4, 6, 18);
		assertEquals("done", 4, field(1 << 16, 21));
		assertEquals(0, field(1 << 16, 17));
		assertEquals(8, GameCanvas.gameState);
		assertEquals(0, GameCanvas.currentPlayer);
	}

	/** Hold keeps a unit's turn: it can still move, and moving drops the hold. */
	@Test
	public void heldUnitCanStillMove() {
		newCampaign();
		order(3, 4, 19);
		Emulator.key(FIRE);
		cursorTo(4, 4);
		Emulator.key(FIRE);
		pick(15);
		Emulator.waitFor(() -> !GameCanvas.unitMoving);
		assertEquals(0, UiHelper.findUnitAt(4, 4, 1));
		assertEquals(0x80, field(0, 21) & 0xc4);
	}

	/** Units that are done, guarding or holding need no confirmation; their flags end with the turn. */
	@Test
	public void endOfTurnAsksNothingAfterOrdersAndClearsThem() {
		newCampaign();
		order(3, 4, 21);
		order(4, 6, 18);
		order(3, 7, 19);
		order(2, 3, 20);
		Emulator.key(35);
		assertFalse(HG.menuActive);
		waitForNextTurn();
		assertEquals(2, GameCanvas.turnNumber);
		for (int i = 0; i < GameCanvas.units[0].length / 22; i++) {
			assertEquals(0, GameCanvas.units[0][i * 22 + 21] & 0xc4);
		}
	}

	@Test
	public void upgradeIsPaidAtOnceAndTheBuildingChangesAtTheNextTurn() {
		newCampaign();
		Emulator.key(FIRE);
		assertEquals(22, HG.currentMenu);
		// With no upgrade left, the ring entry carries 17 at +2 of its 4 ints.
		assertEquals("a castle upgrades to nothing else", 17, HG.menuData[22][3 * 4 + 2]);
		Emulator.key(BACK);
		cursorTo(4, 2);
		Emulator.key(FIRE);
		pick(16);
		assertEquals("300 gold needed", 11, HG.currentMenu);
		Emulator.key(FIRE);
		assertEquals(250, GameCanvas.money[0]);
		// Bit 0 of field 8 marks a pending upgrade on building 1, Greenfield.
		assertEquals(0, GameCanvas.buildings[9 + 8] & 1);
		GameCanvas.money[0] = 400;
		Emulator.key(FIRE);
		pick(16);
		// 400 minus the 300 upgrade price, paid at once; the level in field 4 stays 0 until the
		// turn ends.
		assertEquals(100, GameCanvas.money[0]);
		assertEquals(1, GameCanvas.buildings[9 + 8] & 1);
		assertEquals(0, GameCanvas.buildings[9 + 4]);
		Emulator.key(FIRE);
		assertEquals("no second upgrade while one is pending", 17, HG.menuData[22][3 * 4 + 2]);
		Emulator.key(BACK);
		Emulator.key(35);
		assertEquals(12, HG.currentMenu);
		Emulator.key(FIRE);
		waitForNextTurn();
		assertEquals(1, GameCanvas.buildings[9 + 4]);
		assertEquals(0, GameCanvas.buildings[9 + 8] & 1);
		// Only the castle's 150 is added; the upgraded town pays nothing in that turn.
		assertEquals("no income from the town that turn", 100 + 150, GameCanvas.money[0]);
	}

	// ---- helpers ----

	/** Main menu, Campaign, the new campaign's dialog: level 0 in the player's turn. */
	private static void newCampaign() {
		Emulator.toMainMenu();
		Emulator.key(FIRE);
		assertEquals(16, HG.currentMenu);
		Emulator.key(BACK); // the right soft key: without the tutorial
		Emulator.waitFor(() -> GameCanvas.gameState == 8 && !HG.menuActive);
		assertEquals(250, GameCanvas.money[0]);
	}

	/** Recruits infantry at the castle and places it at (2,4); it becomes unit 0. */
	private static void recruit() {
		cursorTo(2, 5);
		Emulator.key(FIRE);
		pick(23);
		pickRow(INFANTRY);
		Emulator.key(FIRE);
		cursorTo(2, 4);
		Emulator.key(FIRE);
		assertEquals(0, UiHelper.findUnitAt(2, 4, 1));
	}

	/** Buys a shield at the castle for unit 0 at (2,4); the cursor ends on it. */
	private static void equipShield() {
		cursorTo(2, 5);
		Emulator.key(FIRE);
		pick(24);
		pickRow(SHIELD);
		Emulator.key(FIRE);
		cursorTo(2, 4);
		Emulator.key(FIRE);
		assertEquals(SHIELD, field(0, 7));
	}

	/** Moves the healer to (3,3), next to the infantry (unit 0), and heals it. */
	private static void healInfantryFromTheHealer() {
		cursorTo(2, 3);
		Emulator.key(FIRE);
		cursorTo(3, 3);
		Emulator.key(FIRE);
		pick(15);
		Emulator.waitFor(() -> !GameCanvas.unitMoving);
		cursorTo(3, 4);
		Emulator.key(FIRE);
		assertEquals(21, HG.currentMenu);
		pick(22);
		assertFalse(HG.menuActive);
		assertEquals(18, GameCanvas.gameState);
		Emulator.waitFor(() -> GameCanvas.gameState == 8);
	}

	/** Selects the own unit at x, y and gives it an order from its ring (Hold is under More). */
	private static void order(int x, int y, int action) {
		cursorTo(x, y);
		Emulator.key(FIRE);
		Emulator.key(FIRE);
		assertEquals(1, HG.currentMenu);
		if (action == 19) {
			pick(23);
		}
		pick(action);
		assertFalse(HG.menuActive);
	}

	private static void waitForNextTurn() {
		// Three waits are retried; the final one outside the loop lets its failure end the test.
		for (int i = 0; i < 3; i++) {
			try {
				Emulator.waitFor(() -> GameCanvas.gameState == 8 && GameCanvas.currentPlayer == 0);
				return;
			} catch (AssertionError e) {
				// the computer's turn may take longer than one wait
			}
		}
		Emulator.waitFor(() -> GameCanvas.gameState == 8 && GameCanvas.currentPlayer == 0);
	}

	private static void assertOnList(int screen) {
		assertEquals(screen, HG.currentScreen);
		assertTrue(HG.menuOpen);
		assertFalse(HG.menuActive);
	}

	private static void backToMap() {
		Emulator.key(BACK);
		assertEquals(8, GameCanvas.gameState);
		assertFalse(HG.menuOpen);
		assertFalse(HG.menuActive);
	}

	private static void cursorTo(int x, int y) {
		// At most 20 steps on each axis: first x, then y.
		for (int i = 0; i < 20 && GameCanvas.cursorX[0] != x; i++) {
			Emulator.key(GameCanvas.cursorX[0] < x ? Emulator.RIGHT : Emulator.LEFT);
		}
		for (int i = 0; i < 20 && GameCanvas.cursorY[0] != y; i++) {
			Emulator.key(GameCanvas.cursorY[0] < y ? DOWN : Emulator.UP);
		}
	}

	/** Moves the open menu's focus to the entry with this action and selects it. */
	private static void pick(int action) {
		// menuSelection is read by reflection; menu entries are 4 ints, with the action at +1.
		for (int i = 0; i < 8 && HG.menuData[HG.currentMenu][(int) get("menuSelection") * 4 + 1] != action; i++) {
			Emulator.key(DOWN);
		}
		assertEquals(action, HG.menuData[HG.currentMenu][(int) get("menuSelection") * 4 + 1]);
		Emulator.key(FIRE);
	}

	/** Moves the open screen's focus to the row whose argument is arg and selects it. */
	private static void pickRow(int arg) {
		// Screen rows are 4 ints, with the argument at +3; the key is pressed even if no row
		// matched.
		for (int i = 0; i < 8 && HG.screenData[HG.currentScreen][HG.selectedItem * 4 + 3] != arg; i++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE);
	}

	private static int field(int unit, int f) {
		// Side in the low 16 bits, slot in the high 16 bits.
		return GameCanvas.units[(short) unit][(unit >> 16) * 22 + f];
	}

	/** The wrapped text of the open screen, lines joined by spaces. */
	private static String screenText() {
		StringBuilder b = new StringBuilder();
		for (String[] lines : (String[][]) get("itemSubLabels")) {
			for (String line : lines) {
				b.append(b.length() > 0 ? " " : "").append(line.trim());
			}
		}
		// Joining trimmed lines can leave runs of spaces; these collapse to one.
		return b.toString().replaceAll(" +", " ");
	}

	private static Object get(String name) {
		try {
			Field f = HG.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
