import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The map part of the game driven by keys on level 0:
 * own castle Westhold (2,5), town Greenfield (4,2); enemy castle Easthold (9,5), town
 * Stonebridge (8,8); own units infantry (3,4), archers (4,6), knights (3,7), healers (2,3);
 * enemy infantry (8,4), archers (7,6), knights (9,3), infantry (8,7).
 */
public class MapTest {
	private static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN,
			LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT;

	// ---- helpers ----

	private static int unit(int side, int index) {
		// The side is in the low 16 bits and the index above them; unit(1, 2) is 0x20001.
		return side | index << 16;
	}

	private static int field(int unit, int f) {
		// Each unit takes 22 ints of its side's array. Field 11 of unit(1, 2) is units[1][2 * 22 +
		// 11], index 55.
		return GameCanvas.units[unit & 0xffff][(unit >> 16) * 22 + f];
	}

	private static void setField(int unit, int f, int value) {
		GameCanvas.units[unit & 0xffff][(unit >> 16) * 22 + f] = value;
	}

	private static int count(int side) {
		return GameCanvas.units[side].length / 22;
	}

	/** Setup: stands a unit on x, y and recounts who sees what. */
	private static void place(int unit, int x, int y) {
		setField(unit, 0, x);
		setField(unit, 1, y);
		// Positions set directly bypass a move, so the overlay is rebuilt as a move would do.
		UiHelper.buildTileOverlay(false, 2);
	}

	/** Selects the entry of the current screen that runs command (or opens screen) action. */
	private static void choose(int action) {
		for (int i = 0; i < 20; i++) {
			// Entries take four ints each, with the command or screen at offset 1.
			if (HG.screenData[HG.currentScreen][(HG.selectedItem << 2) + 1] == action) {
				Emulator.key(FIRE);
				return;
			}
			Emulator.key(DOWN);
		}
		throw new AssertionError("no entry " + action + " on screen " + HG.currentScreen);
	}

	/** Selects the map entry k of the skirmish or two-player screen. */
	private static void chooseMap(int k) {
		// Stops only on an entry whose int at offset 2 is at least 101 and whose map at offset 3
		// is k.
		for (int i = 0; i < 20 && HG.screenData[HG.currentScreen][(HG.selectedItem << 2) + 3] != k
				|| HG.screenData[HG.currentScreen][(HG.selectedItem << 2) + 2] < 101; i++) {
			Emulator.key(DOWN);
		}
		Emulator.key(FIRE);
	}

	private static void cursorTo(int x, int y) {
		// Bounded at 30 keys, moving along x first, then y.
		for (int i = 0; i < 30 && (GameCanvas.cursorX[GameCanvas.currentPlayer] != x
				|| GameCanvas.cursorY[GameCanvas.currentPlayer] != y); i++) {
			int cx = GameCanvas.cursorX[GameCanvas.currentPlayer];
			Emulator.key(cx < x ? RIGHT : cx > x ? LEFT
					: GameCanvas.cursorY[GameCanvas.currentPlayer] < y ? DOWN : UP);
		}
		Emulator.frames(2);
	}

	private static void waitForPlay() {
		// Play state 8, no animation busy and no menu open.
		Emulator.waitFor(() -> GameCanvas.gameState == 8 && !GameCanvas.busy && !HG.menuOpen
				&& !HG.menuActive);
	}

	private static void newCampaign() {
		Emulator.toMainMenu();
		choose(31);
		Emulator.waitFor(() -> HG.currentMenu == 16);
		Emulator.key(Emulator.SOFT_RIGHT); // the campaign at once, without the tutorial
		waitForPlay();
	}

	/** Keys: select the unit, put the cursor on x, y and pick the ring entry that opens there. */
	private static void order(int unit, int x, int y) {
		cursorTo(field(unit, 0), field(unit, 1));
		// FIRE on an own unit selects it; FIRE on the target opens its ring.
		Emulator.key(FIRE);
		assertEquals(unit, GameCanvas.selectedUnit);
		cursorTo(x, y);
		Emulator.key(FIRE);
	}

	/** Keys: the unit moves from 9,7 onto Easthold (9,5) and takes it; the capture message opens. */
	private static void takeEasthold(int unit) {
		place(unit, 9, 7);
		order(unit, 9, 6);
		// RIGHT moves from the siege entry to the move entry beside it.
		Emulator.key(RIGHT);
		Emulator.key(FIRE);
		Emulator.waitFor(() -> HG.currentMenu == 9);
	}

	/** Fixes the 80-120 % combat roll at 100 %. */
	private static void fixRoll() throws Exception {
		Field f = GameCanvas.class.getDeclaredField("rnd");
		f.setAccessible(true);
		f.set(null, new Random() {
			public int nextInt(int n) {
				// n / 2 is the middle of any range, which the combat takes as the 100 % roll.
				return n / 2;
			}
		});
	}

	// ---- starting games ----

	@Test
	public void newCampaignStartsLevelZeroWithStatisticsReset() {
		// Over a saved campaign: Campaign -> screen 3 -> New -> overwrite prompt -> menu 16.
		newCampaign();
		// A save now makes the next New ask before overwriting.
		UiHelper.saveGame();
		Emulator.toMainMenu();
		choose(31);
		assertEquals(3, HG.currentScreen);
		choose(1);
		Emulator.waitFor(() -> HG.currentMenu == 12);
		Emulator.key(FIRE);
		Emulator.waitFor(() -> HG.currentMenu == 16);
		// Accepting the prompt deletes the campaign record.
		assertFalse(UiHelper.hasRecord(2));
		// Stale values, so the reset shows.
		GameCanvas.campaignStats[2] = 7;
		GameCanvas.scenarioIndex = 5;
		Emulator.key(Emulator.SOFT_RIGHT);
		waitForPlay();
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(0, GameCanvas.scenarioIndex);
		assertArrayEquals(new int[6], GameCanvas.campaignStats);
		assertEquals(4, count(0));
		assertEquals(4, count(1));
		UiHelper.loadStats();
		assertArrayEquals(new int[6], GameCanvas.scenarioStats);
	}

	@Test
	public void skirmishStartsOnlyUnlockedMaps() {
		Emulator.toMainMenu();
		// Only map 2 is unlocked, so choosing map 1 stays on screen 4.
		GameCanvas.scenarioMask = 1 << 2;
		choose(33);
		assertEquals(4, HG.currentScreen);
		chooseMap(1);
		Emulator.frames(5);
		assertEquals(4, HG.currentScreen);
		assertEquals(1, GameCanvas.gameState);
		chooseMap(2);
		waitForPlay();
		assertEquals(2, GameCanvas.gameMode);
		assertEquals(2, GameCanvas.scenarioIndex);
		// Over a saved skirmish the map starts after the overwrite prompt.
		UiHelper.saveGame();
		Emulator.toMainMenu();
		choose(33);
		chooseMap(2);
		Emulator.waitFor(() -> HG.currentMenu == 12);
		Emulator.key(FIRE);
		waitForPlay();
		assertEquals(2, GameCanvas.scenarioIndex);
	}

	@Test
	public void twoPlayersTakeTurnsOnOnePhone() {
		Emulator.toMainMenu();
		choose(34);
		assertEquals(5, HG.currentScreen);
		chooseMap(3);
		waitForPlay();
		assertEquals(3, GameCanvas.gameMode);
		assertEquals(3, GameCanvas.scenarioIndex);
		// Key 35 is '#', which ends the turn.
		Emulator.key(35);
		Emulator.waitFor(() -> HG.currentMenu == 12);
		Emulator.key(FIRE);
		// Menu 14 hands the phone to the second player.
		Emulator.waitFor(() -> HG.currentMenu == 14);
		Emulator.key(FIRE);
		waitForPlay();
		assertEquals(1, GameCanvas.currentPlayer);
		int knights = unit(1, 2);
		// Side 1's knights go from 9,3 onto Easthold, their own castle, without capturing
		// anything.
		order(knights, 9, 5);
		Emulator.key(FIRE);
		Emulator.waitFor(() -> !GameCanvas.unitMoving);
		assertEquals(9, field(knights, 0));
		assertEquals(5, field(knights, 1));
		assertEquals(1, GameCanvas.currentPlayer);
		assertEquals(8, GameCanvas.gameState);
	}

	@Test
	public void twoPlayerSideWithoutUnitsLosesTheGame() {
		Emulator.toMainMenu();
		GameCanvas.scenarioMask |= 1;
		choose(34);
		chooseMap(0);
		waitForPlay();
		// Side 0 has no units left when the turn ends.
		GameCanvas.units[0] = new int[0];
		Emulator.key(35);
		Emulator.waitFor(() -> HG.currentMenu == 13);
		Emulator.key(FIRE);
		Emulator.waitFor(() -> HG.currentScreen == 30);
		assertEquals("Player 1 has lost", HG.getText(HG.screenData[30][4]));
		choose(23);
		Emulator.waitFor(() -> HG.currentScreen == 1);
	}

	@Test
	public void tutorialShowsScriptMessagesAndContinueResumesTheScript() {
		Emulator.toMainMenu();
		choose(32);
		waitForPlay();
		assertEquals(4, GameCanvas.gameMode);
		assertEquals(13, GameCanvas.scenarioIndex);
		// Key 57 is the 9 key.
		Emulator.key(57);
		Emulator.waitFor(() -> HG.currentScreen == 26);
		assertTrue(HG.getText(HG.screenData[26][4]).startsWith("Select one of your units"));
		Emulator.key(Emulator.SOFT_RIGHT);
		waitForPlay();
		// No script slot is left busy after Continue.
		assertEquals(0, UiHelper.slots[0][0] | UiHelper.slots[1][0] | UiHelper.slots[2][0]
				| UiHelper.slots[3][0]);
		// The unit-arrived trigger: the infantry reaches the hills at 7,3.
		int infantry = unit(0, 0);
		place(infantry, 6, 3);
		order(infantry, 7, 3);
		Emulator.key(FIRE);
		Emulator.waitFor(() -> HG.currentScreen == 26);
		assertTrue(HG.getText(HG.screenData[26][4]).startsWith("Hills"));
	}

	@Test
	public void tutorialAsTheCampaignsLeadInWonOrQuitGoesOnToTheCampaign() {
		// Won: menu 10 at its end starts the campaign's first battle.
		tutorialFirst();
		takeEasthold(unit(0, 0));
		Emulator.key(FIRE);
		Emulator.waitFor(() -> HG.currentMenu == 10);
		Emulator.key(FIRE);
		waitForPlay();
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(0, GameCanvas.scenarioIndex);
		// Quit from the game menu: the text-66 prompt starts the campaign.
		tutorialFirst();
		Emulator.openGameMenu();
		choose(36);
		assertEquals(12, HG.currentMenu);
		assertEquals(66, HG.menuData[12][4]);
		Emulator.key(FIRE);
		waitForPlay();
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(0, GameCanvas.scenarioIndex);
	}

	/** Campaign, without a save: the new campaign's dialog, select: the tutorial first. */
	private static void tutorialFirst() {
		Emulator.toMainMenu();
		if (HG.recordStoreExists(2)) {
			HG.deleteRecordStore(2);
		}
		choose(31);
		Emulator.waitFor(() -> HG.currentMenu == 16);
		Emulator.key(FIRE);
		waitForPlay();
		assertEquals(4, GameCanvas.gameMode);
		assertEquals(13, GameCanvas.scenarioIndex);
	}

	// ---- on the map ----

	@Test
	public void cursorStaysOnTheMapAndTheCameraFollowsIt() {
		newCampaign();
		for (int i = 0; i < 14; i++) {
			Emulator.key(RIGHT);
			Emulator.key(DOWN);
		}
		Emulator.frames(5);
		// The cursor stops one cell inside the edge. The view shows 240 / 25 + 1 = 10 columns and
		// 320 / 32 + 1 = 11 rows, so it ends that far from the edge.
		assertEquals(GameCanvas.mapWidth - 2, GameCanvas.cursorX[0]);
		assertEquals(GameCanvas.mapHeight - 2, GameCanvas.cursorY[0]);
		assertEquals(GameCanvas.mapWidth - (GameCanvas.screenWidth / 25 + 1), GameCanvas.viewX);
		assertEquals(GameCanvas.mapHeight - (GameCanvas.screenHeight / 32 + 1), GameCanvas.viewY);
		for (int i = 0; i < 14; i++) {
			Emulator.key(LEFT);
			Emulator.key(UP);
		}
		Emulator.frames(5);
		assertEquals(1, GameCanvas.cursorX[0]);
		assertEquals(1, GameCanvas.cursorY[0]);
		assertEquals(0, GameCanvas.viewX);
		assertEquals(0, GameCanvas.viewY);
	}

	@Test
	public void selectedUnitMovesAlongItsPathAndIsMarkedMoved() {
		newCampaign();
		int infantry = unit(0, 0);
		order(infantry, 5, 4);
		// x, y pairs: 4,4 then 5,4, with the unused pair left at 0.
		assertArrayEquals(new int[] { 4, 4, 5, 4, 0, 0 }, GameCanvas.path);
		assertEquals(2, HG.currentMenu);
		Emulator.key(FIRE);
		assertTrue(GameCanvas.unitMoving);
		waitForPlay();
		assertEquals(5, field(infantry, 0));
		assertEquals(4, field(infantry, 1));
		// Field 17 at 1 and bit 0x80 of field 21 mark the unit as moved.
		assertEquals(1, field(infantry, 17));
		assertEquals(0x80, field(infantry, 21) & 0x80);
		// Moved: no move ring for another free cell.
		cursorTo(5, 2);
		Emulator.key(FIRE);
		assertNotEquals(2, HG.currentMenu);
	}

	@Test
	public void pathPreviewDrawsEveryCellOfThePath() {
		newCampaign();
		order(unit(0, 0), 5, 4);
		assertArrayEquals(new int[] { 4, 4, 5, 4, 0, 0 }, GameCanvas.path);
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		UiHelper.paintScene(image.getGraphics(), 8);
		// The middle of the marker on 4,4, a cell entered from the left and left to the right.
		int[] rgb = new int[1];
		// With the view at 0,0 this is pixel 109,128.
		image.getRGB(rgb, 0, 1, (4 - GameCanvas.viewX) * 25 - 7 + 16,
				(4 - GameCanvas.viewY) * 32 - 16 + 16, 1, 1);
		assertEquals(0xFFFFA0, rgb[0] & 0xffffff);
	}

	@Test
	public void attackRunsTheCombatAndAppliesItsDamage() throws Exception {
		newCampaign();
		fixRoll();
		int infantry = unit(0, 0);
		int enemy = unit(1, 0);
		place(infantry, 7, 4);
		order(infantry, 8, 4);
		assertEquals(4, HG.currentMenu);
		Emulator.key(FIRE);
		assertEquals(9, GameCanvas.gameState);
		waitForPlay();
		// Infantry against infantry on grass: 25 each way at a 100 % roll.
		assertEquals(75, field(enemy, 11));
		assertEquals(75, field(infantry, 11));
		// Bit 4 of field 21 is set on the attacker.
		assertEquals(4, field(infantry, 21) & 4);
		// Siege: the knights hit Easthold from 8,5, next to its cell 9,5.
		int knights = unit(0, 2);
		place(knights, 8, 5);
		order(knights, 9, 5);
		assertEquals(4, HG.currentMenu);
		Emulator.key(FIRE);
		waitForPlay();
		// Easthold is the third building, so the siege leaves its sixth int 8 lower.
		assertEquals(100 - 8, GameCanvas.buildings[2 * 9 + 5]);
	}

	@Test
	public void movingOntoABuildingCapturesIt() {
		newCampaign();
		int infantry = unit(0, 0);
		place(infantry, 6, 8);
		order(infantry, 7, 8);
		// Next to Stonebridge the cell's ring offers the siege and, next to it, the move.
		assertEquals(4, HG.currentMenu);
		Emulator.key(RIGHT);
		Emulator.key(FIRE);
		Emulator.waitFor(() -> HG.currentMenu == 9);
		// Stonebridge's third int turns 0, and the message carries its fourth.
		assertEquals(0, GameCanvas.buildings[3 * 9 + 2]);
		assertEquals(GameCanvas.buildings[3 * 9 + 3], HG.menuData[9][0]);
		assertEquals("You have taken this town.", HG.getText(HG.menuData[9][4]));
		Emulator.key(FIRE);
		waitForPlay();
		assertEquals(0, GameCanvas.buildings[3 * 9 + 2]);
		assertEquals(0, GameCanvas.scenarioIndex);
	}

	// ---- the rules under them ----

	@Test
	public void aRankUpInAFightPlaysThePromotionUnlessBattleAnimationsAreOff() throws Exception {
		newCampaign();
		fixRoll();
		int infantry = unit(0, 0);
		int enemy = unit(1, 0);
		// Field 6 is 7 and 15 here; each fight adds one, giving 8 and 16.
		setField(infantry, 6, 7); // each one fight short of a rank
		setField(enemy, 6, 15);
		place(infantry, 7, 4);
		order(infantry, 8, 4);
		Emulator.key(FIRE);
		// Field 18's low 16 bits read 4 while the promotion plays.
		Emulator.waitFor(() -> (short) field(infantry, 18) == 4);
		Emulator.waitFor(() -> (short) field(enemy, 18) == 4);
		assertEquals(9, GameCanvas.gameState);
		waitForPlay();
		assertEquals(8, field(infantry, 6));
		assertEquals(16, field(enemy, 6));
		// Battle animations off: the rank rises, no promotion is played.
		HG.setSettingByte(3, 0);
		try {
			int knights = unit(0, 2);
			setField(knights, 6, 15);
			place(knights, 9, 4);
			order(knights, 8, 4);
			Emulator.key(FIRE);
			// With no animation the state is back at 8 right after the key.
			assertEquals(8, GameCanvas.gameState);
			assertEquals(16, field(knights, 6));
			assertNotEquals(4, (short) field(knights, 18));
		} finally {
			// Restored so later tests see animations on.
			HG.setSettingByte(3, 1);
		}
	}

	@Test
	public void combatDamageDependsOnTheTerrainAndAUnitAtZeroIsRemoved() throws Exception {
		newCampaign();
		fixRoll();
		int knights = unit(0, 2);
		int enemy = unit(1, 2);
		// Enemy knights on the hills at 7,3 against own knights from 7,4: 280 / ((14 + 3) * 0.8).
		place(enemy, 7, 3);
		place(knights, 7, 4);
		order(knights, 7, 3);
		Emulator.key(FIRE);
		waitForPlay();
		// 14 + 3 = 17, and 17 × 0.8 is taken as 13, so 280 / 13 = 21 gives 79. From 7,4 the
		// divisor is 11, giving 25 and 75.
		assertEquals(100 - 280 / 13, field(enemy, 11));
		assertEquals(100 - 280 / 11, field(knights, 11));
		// The archers finish it off from two cells away.
		setField(enemy, 11, 5);
		int archers = unit(0, 1);
		place(archers, 7, 5);
		order(archers, 7, 3);
		Emulator.key(FIRE);
		waitForPlay();
		assertEquals(3, count(1));
		// -1 means no unit stands on 7,3.
		assertEquals(-1, UiHelper.findUnitAt(7, 3, 3));
		// Archers two cells away take no damage back.
		assertEquals(100, field(archers, 11));
	}

	@Test
	public void onlyCellsWithinTheMovesOnPassableGroundCanBeMovedTo() {
		newCampaign();
		int infantry = unit(0, 0);
		// Deep water at 5,9 next to it; 5,6 costs 3 (forest 2, grass 1), 5,5 one more.
		place(infantry, 5, 8);
		order(infantry, 5, 9);
		// Menu 3 opens on a cell the unit cannot reach; menu 2 is the move ring.
		assertEquals(3, HG.currentMenu);
		Emulator.key(Emulator.SOFT_RIGHT);
		cursorTo(5, 5);
		Emulator.key(FIRE);
		assertEquals(3, HG.currentMenu);
		Emulator.key(Emulator.SOFT_RIGHT);
		cursorTo(5, 6);
		Emulator.key(FIRE);
		assertEquals(2, HG.currentMenu);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.key(Emulator.SOFT_RIGHT);
		// Attack marks: the enemy infantry at 8,7 is in reach of archers at 6,7, not of infantry.
		place(infantry, 6, 6);
		int archers = unit(0, 1);
		place(archers, 6, 7);
		int enemy = unit(1, 3);
		cursorTo(6, 6);
		Emulator.key(FIRE);
		assertEquals(infantry, GameCanvas.selectedUnit);
		// Bit 8 of field 21 marks an enemy in reach of the selected unit.
		assertEquals(0, field(enemy, 21) & 8);
		cursorTo(6, 7);
		Emulator.key(FIRE);
		assertEquals(archers, GameCanvas.selectedUnit);
		assertEquals(8, field(enemy, 21) & 8);
	}

	// ---- scripts and the end of a level ----

	@Test
	public void takingEastholdWinsAndLosingWestholdOffersARetry() {
		newCampaign();
		int infantry = unit(0, 0);
		takeEasthold(infantry);
		// The trigger's win (op 82) waits for the capture message.
		assertEquals(0, GameCanvas.scenarioIndex);
		Emulator.key(FIRE);
		waitForPlay();
		assertEquals(1, GameCanvas.scenarioIndex);
		// Level 1: an enemy stands in Westhold when an own unit ends its move (op 83).
		place(unit(1, 0), 1, 5);
		place(infantry, 2, 8);
		order(infantry, 2, 9);
		Emulator.key(FIRE);
		Emulator.waitFor(() -> HG.currentMenu == 9);
		// Westhold's third int is now 1, held by the enemy.
		assertEquals(1, GameCanvas.buildings[2]);
		assertEquals("The enemy has taken this castle.", HG.getText(HG.menuData[9][4]));
		Emulator.key(FIRE);
		// Menu 15 offers the retry, which reloads level 1 as it began.
		Emulator.waitFor(() -> HG.currentMenu == 15);
		Emulator.key(FIRE);
		waitForPlay();
		assertEquals(1, GameCanvas.scenarioIndex);
		assertEquals(0, GameCanvas.buildings[2]);
		assertEquals(8, field(unit(1, 0), 0));
		assertEquals(3, field(infantry, 0));
		assertEquals(4, field(infantry, 1));
		assertEquals(0, field(infantry, 21));
	}

	@Test
	public void killingTheLastEnemyLeadsToTheNextCampaignLevel() throws Exception {
		newCampaign();
		fixRoll();
		while (count(1) > 1) {
			// Each removal moves the next unit into index 1, so this leaves only index 0.
			UiHelper.removeUnit(unit(1, 1), false);
		}
		int enemy = unit(1, 0);
		// 5 health, so one hit of 25 kills.
		setField(enemy, 11, 5);
		int infantry = unit(0, 0);
		place(infantry, 7, 4);
		order(infantry, 8, 4);
		Emulator.key(FIRE);
		Emulator.waitFor(() -> GameCanvas.scenarioIndex == 1);
		waitForPlay();
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(1, GameCanvas.campaignStats[2]);
		// Finishing level 0 sets bit 0 of the mask.
		assertEquals(1, GameCanvas.scenarioMask & 1);
		assertEquals(4, count(0));
		assertEquals(4, count(1));
	}
}
