import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootsThroughTheSoundQuestionToTheMainMenu() {
		Emulator.start();
		assertEquals(1, HG.currentScreen);
		assertTrue(HG.menuOpen);
		assertTrue(HG.getSettingFlag(0));
	}
}
