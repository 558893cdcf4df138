/*
 * Boots the game once through Emulator to the main menu, then loads each of levels 0 to 13 in turn
 * and checks that both sides get units and that the building table holds at least two records of
 * nine values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootsToTheMainMenuAndEveryLevelLoads() {
		Emulator.start();
		assertEquals(1, HG.currentScreen);
		assertTrue(HG.menuOpen);
		assertNotNull(UiHelper.terrainClasses);
		for (int level = 0; level <= 13; level++) {
			// Level 13 loads in game mode 4, the mode the tutorial runs in; the other levels load
			// in campaign mode 1.
			GameCanvas.gameMode = level == 13 ? 4 : 1;
			assertTrue("level " + level, UiHelper.loadLevel(level, false));
			assertTrue(GameCanvas.units[0].length > 0 && GameCanvas.units[1].length > 0);
			assertTrue(GameCanvas.buildings.length >= 2 * 9);
		}
		assertTrue(HG.getText(GameCanvas.buildingTypes[1]).length() > 0);
	}
}
