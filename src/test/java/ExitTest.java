import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit (main menu, command 2) ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {
	@Test
	public void exitStopsTheMusicAndDestroysTheMidlet() {
		Emulator.start();
		Emulator.frames(5);
		// The title music must be playing before the exit.
		Emulator.waitFor(() -> HG.soundFlags[HG.findSoundIndex(0)] == 0);
		assertSame(HG.instance, MIDletBridge.getCurrentMIDlet());
		// The focus starts on the first entry, so UP wraps.
		Emulator.key(Emulator.UP); // wraps to the last entry, Exit
		// Entries take four ints each, with the command at offset 1.
		assertEquals(2, HG.screenData[1][(HG.selectedItem << 2) + 1]);
		// Not Emulator.key: the game loop does not come back from the MIDlet's end.
		HG.canvas.keyPressed(Emulator.FIRE);
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != HG.instance);
		// A non-zero flag on slot 0 means the exit stopped the music.
		Emulator.waitFor(() -> HG.soundFlags[0] != 0);
	}
}
