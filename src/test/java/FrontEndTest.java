import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end: launch, screens and menus by keys, pause, options, help, about, unit
 * encyclopedia, statistics, the title music and a transition without a next state. The launch
 * test runs first (names in order); every other test starts from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
	// Main menu (screen 1) entries.
	private static final int CAMPAIGN = 2, OPTIONS = 6, HELP = 7, ABOUT = 8, STATISTICS = 9, EXIT = 10;

	/**
	 * "a1_l" sorts before "a1_s", so this test does the one boot the others rely on.
	 */
	@Test
	public void a1_launchShowsTheSoundQuestionThenTheMainMenuWithMusic() {
		// start() waits for the sound question (screen 2) after loading and answers Yes.
		Emulator.start();
		// The loading step ran to its end.
		assertEquals(100, ScreenTransition.progress);
		assertNotNull(GameCanvas.splashImage);
		assertNotNull(GameCanvas.sprites[49]);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(1, HG.currentScreen);
		assertTrue(HG.menuOpen);
		assertEquals(CAMPAIGN, HG.selectedItem);
		// Settings record byte 0 is the sound switch, and Yes saved 1.
		assertEquals(1, HG.readRecord(1)[0]);
		Emulator.waitFor(() -> playing(0));
		// The end time still lies ahead, so checkEnds has not ended the sound.
		assertTrue(HG.soundEndTimes[HG.findSoundIndex(0)] > System.currentTimeMillis());
	}

	@Test
	public void a1_soundQuestionNoSavesSoundOffAndTheMenuStaysSilent() {
		menu();
		// Silence first, so the check after No is not passed by music left over.
		HG.stopAllSounds();
		Emulator.waitFor(() -> !playing(0));
		HG.showScreen(2); // the sound question again: no key leads back to it
		// DOWN moves from Yes to No.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals(1, HG.currentScreen);
		assertFalse(HG.getSettingFlag(0));
		assertEquals(0, HG.readRecord(1)[0]);
		// Back to the menu from a game plays the title music only with the sound on.
		menu();
		// Enough frames for any play request to have gone through the sound thread.
		Emulator.frames(10);
		assertFalse(playing(0));
	}

	@Test
	public void a2_keysMoveThroughScreensAndMenusAndBackRestoresTheScreen() {
		menu();
		// From the first entry, UP wraps to the last.
		Emulator.key(Emulator.UP);
		assertEquals(EXIT, HG.selectedItem);
		Emulator.key(Emulator.DOWN);
		assertEquals(CAMPAIGN, HG.selectedItem);
		// The main menu has no right soft command.
		assertEquals(-1, HG.rightCommandIndex);
		select(HELP);
		// The left soft key selects like FIRE, opening the help screen.
		Emulator.key(Emulator.SOFT_LEFT);
		assertEquals(6, HG.currentScreen);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals(10, HG.currentScreen);
		// Back returns to screen 6 with the focus on the entry that was left.
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(6, HG.currentScreen);
		assertEquals(3, HG.selectedItem);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, HG.currentScreen);
		assertEquals(HELP, HG.selectedItem);
		// Back to the main menu leaves nothing stacked.
		assertTrue(HG.screenStack.isEmpty());
		// A dialog over a screen (the campaign screen's overwrite prompt): back closes it, the
		// screen stays.
		HG.writeRecord(2, new byte[] { 0 });
		select(CAMPAIGN);
		Emulator.key(Emulator.FIRE);
		assertEquals(3, HG.currentScreen);
		// DOWN to New; FIRE opens the overwrite prompt, menu 12.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue(HG.menuActive);
		assertEquals(12, HG.currentMenu);
		Emulator.key(Emulator.DOWN);
		assertEquals(3, HG.selectedItem);
		// Back closes only the dialog; the screen and its focus stay.
		Emulator.key(Emulator.SOFT_RIGHT);
		assertFalse(HG.menuActive);
		assertEquals(3, HG.currentScreen);
		assertEquals(3, HG.selectedItem);
		assertEquals(1, GameCanvas.gameState);
	}

	@Test
	public void a3_pauseStopsTheMusicAndShowNotifyOrAKeyResumesIt() {
		menuWithMusic();
		HG.instance.pauseApp();
		assertTrue(HG.screenPaused);
		// The stop has gone through the sound thread (the player is released).
		Emulator.waitFor(() -> HG.soundStates[0][2] == -1);
		HG.canvas.showNotify();
		assertFalse(HG.screenPaused);
		Emulator.waitFor(() -> playing(0));

		HG.instance.pauseApp();
		Emulator.waitFor(() -> HG.soundStates[0][2] == -1);
		Emulator.key(Emulator.DOWN);
		assertFalse(HG.screenPaused);
		assertEquals(CAMPAIGN, HG.selectedItem); // the key only resumed
		Emulator.waitFor(() -> playing(0));
	}

	@Test
	public void c1_optionsOkSavesTheTogglesAndCancelRestoresThem() throws Exception {
		menuWithMusic();
		select(OPTIONS);
		Emulator.key(Emulator.FIRE);
		assertEquals(7, HG.currentScreen);
		assertEquals(3, HG.selectedItem);
		// Sound off, vibration off, animations off, fast movement on.
		for (int downs : new int[] { 1, 2, 2, 1 }) {
			for (int i = 0; i < downs; i++) {
				Emulator.key(Emulator.DOWN);
			}
			Emulator.key(Emulator.FIRE);
		}
		byte[] shown = { 2, 1, 2, 1, 2, 1, 1, 2 };
		assertArrayEquals(shown, (byte[]) hg("itemFlags"));
		Emulator.key(Emulator.SOFT_LEFT);
		assertEquals(1, HG.currentScreen);
		assertEquals(OPTIONS, HG.selectedItem);
		// Seven setting bytes, with sound (byte 0) now saved as 0.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 0, 0 }, HG.readRecord(1));
		// Sound saved off from the main menu stops the music.
		Emulator.waitFor(() -> !playing(0));

		Emulator.key(Emulator.FIRE);
		// Reopened after OK, the screen shows the saved toggles.
		assertArrayEquals(shown, (byte[]) hg("itemFlags"));
		// The first entry toggles sound, and the flag changes at once, before OK.
		Emulator.key(Emulator.FIRE); // sound on
		assertTrue(HG.getSettingFlag(0));
		Emulator.key(Emulator.SOFT_RIGHT); // Cancel
		assertEquals(1, HG.currentScreen);
		// Cancel puts the flag back, and the record is unchanged.
		assertFalse(HG.getSettingFlag(0));
		assertEquals(0, HG.readRecord(1)[0]);

		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.SOFT_LEFT); // OK: sound on from the main menu starts the music
		assertEquals(1, HG.readRecord(1)[0]);
		Emulator.waitFor(() -> playing(0));

		// A settings store without its record, as a write to a full store leaves it: Cancel
		// reads the defaults and saves them.
		HG.deleteRecordStore(1);
		// An empty store of that name, holding no record.
		RecordStore.openRecordStore("RECSTR1", true).closeRecordStore();
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, HG.currentScreen);
		// Cancel saved the defaults into the empty store.
		assertArrayEquals(new byte[] { 1, 1, 0, 1, 0, 0, 0 }, HG.readRecord(1));
	}

	@Test
	public void d1_helpShowsTheControlsTextAndScrollsIt() {
		menu();
		select(HELP);
		Emulator.key(Emulator.FIRE);
		// The second entry of screen 6 opens the controls text, screen 10.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals(10, HG.currentScreen);
		String text = text();
		assertTrue(text, text.contains("Fire: Select, open the action ring"));
		assertTrue(text, text.contains("#: End turn"));
		Emulator.key(Emulator.DOWN);
		// One DOWN scrolls 40 pixels, and UP comes back to 0 without going past it.
		assertEquals(-40, hg("scrollY"));
		Emulator.key(Emulator.UP);
		assertEquals(0, hg("scrollY"));
	}

	@Test
	public void d2_aboutShowsTheCopyrightAndTheMakers() {
		menu();
		select(ABOUT);
		Emulator.key(Emulator.FIRE);
		assertEquals(9, HG.currentScreen);
		String text = text();
		assertTrue(text, text.startsWith("(c) 2011,\nMade by the HG team\nHG\nv."));
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, HG.currentScreen);
	}

	@Test
	public void d3_unitEncyclopediaOpensTheScreenOfTheChosenUnit() {
		menu();
		select(HELP);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertEquals(8, HG.currentScreen);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE); // Archers, unit type 1
		assertEquals(18, HG.currentScreen);
		int[] screen = HG.screenData[18];
		// Screen 18 is filled for the chosen unit, 24 ints long.
		assertEquals(24, screen.length);
		assertEquals("Archers", HG.getText(screen[4]));
		assertEquals(61, screen[18]);
		assertEquals(1, screen[19]);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(8, HG.currentScreen);
		assertEquals(3, HG.selectedItem);
	}

	@Test
	public void d4_statisticsShowScreen19WithoutStatsAnd20WithThem() {
		menu();
		select(STATISTICS);
		Emulator.key(Emulator.FIRE);
		assertEquals(19, HG.currentScreen);
		// No statistics are loaded, so screen 19 shows.
		assertNull(GameCanvas.scenarioStats);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(STATISTICS, HG.selectedItem);

		// Record 0 as a campaign leaves it.
		GameCanvas.scenarioStats = new int[] { 1200, 5, 3, 2, 17, 4 };
		// The six ints are score, played, won, bonus, enemies destroyed and own lost, as the text
		// below spells out.
		UiHelper.saveStats();
		// Cleared, so screen 20 has to read them back from the record.
		GameCanvas.scenarioStats = null;
		Emulator.key(Emulator.FIRE);
		assertEquals(20, HG.currentScreen);
		assertEquals("Total score: 1200\n\nBattles played: 5\nBattles won: 3\nBonus objectives: 2"
				+ "\n\nEnemy units destroyed: 17\nOwn units lost: 4", text());
	}

	@Test
	public void s_titleMusicChainsToItsNextSoundWhichThenRepeats() {
		menuWithMusic();
		HG.soundEndTimes[HG.findSoundIndex(0)] = System.currentTimeMillis() - 1; // its end came
		Emulator.waitFor(() -> playing(1));
		assertFalse(playing(0));
		// The repeat must play sound 1 again with an end time no earlier, not chain back to sound
		// 0.
		long end = HG.soundEndTimes[HG.findSoundIndex(1)];
		HG.soundEndTimes[HG.findSoundIndex(1)] = System.currentTimeMillis() - 1;
		Emulator.waitFor(() -> playing(1) && HG.soundEndTimes[HG.findSoundIndex(1)] >= end);
		assertFalse(playing(0));
	}

	@Test
	public void t_transitionWithoutNextStateEndsAndClearsItself() {
		menu();
		// Command 8 with 2 in its second byte starts a transition that has no next state.
		HG.handleCommand(8 | 2 << 8);
		assertNotNull(GameCanvas.transition);
		Emulator.waitFor(() -> GameCanvas.transition == null);
		// Two frames after it clears, the state must not have changed.
		Emulator.frames(2);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(1, HG.currentScreen);
		// The menu still answers keys.
		Emulator.key(Emulator.DOWN);
		assertEquals(CAMPAIGN + 1, HG.selectedItem);
	}

	// ---------------------------------------------------------------------------------------------

	/** The main menu, its entry work (GameCanvas.enterState) done. */
	private static void menu() {
		Emulator.toMainMenu();
		// Two frames let enterState's entry work run.
		Emulator.frames(2);
	}

	/** Sound on, the main menu and its music. */
	private static void menuWithMusic() {
		Emulator.start();
		// Sound on before entering the menu, so its entry starts the music.
		HG.setSettingByte(0, 1);
		menu();
		Emulator.frames(5); // the sound thread's stop and play requests have gone through
		Emulator.waitFor(() -> playing(0));
	}

	private static boolean playing(int sound) {
		int slot = HG.findSoundIndex(sound);
		// Flag 0 means playing, as checkEnds reads it.
		return slot >= 0 && HG.soundFlags[slot] == 0;
	}

	/** Moves the focus down to entry item of the current screen. */
	private static void select(int item) {
		// At most 12 DOWN presses; the assert fails if the entry is never reached.
		for (int i = 0; i < 12 && HG.selectedItem != item; i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertEquals(item, HG.selectedItem);
	}

	/** The wrapped text lines of the current screen. */
	private static String text() {
		StringBuilder b = new StringBuilder();
		for (String[] lines : (String[][]) hg("itemSubLabels")) {
			for (String line : lines) {
				// Lines are joined with newlines, with none before the first.
				b.append(b.length() > 0 ? "\n" : "").append(line);
			}
		}
		return b.toString();
	}

	/**
	 * Reads a private static field of HG.
	 */
	private static Object hg(String name) {
		try {
			Field field = HG.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
