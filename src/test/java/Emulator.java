import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/**
 * Starts HG once in MicroEmulator (headless, 240x320, record stores in memory, the game's classes
 * on the test's own class loader so the tests see its state) and drives it with keys.
 */
final class Emulator {
	/**
	 * Negative key codes passed straight to the canvas's keyPressed.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	interface Condition {
		boolean holds();
	}

	/** Boots the game to the main menu, once for all tests. */
	static synchronized void start() {
		// A non-null canvas means the game is already booted; synchronized so that two callers
		// boot it once.
		if (HG.canvas == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
					"--resizableDevice", "240", "320", "HG" });
			// Loading ends at the sound question, and FIRE answers it on the focused Yes.
			waitFor(() -> HG.currentScreen == 2);
			key(FIRE);
		}
	}

	/** Quits whatever runs, without saving, to the main menu. */
	static void toMainMenu() {
		start();
		// The game loop clears the flag once it has quit, so the wait covers the whole return.
		GameCanvas.exitToMenu = true;
		waitFor(() -> !GameCanvas.exitToMenu && GameCanvas.gameState == 1 && HG.currentScreen == 1);
	}

	/** Map ring 3 (right soft key), its fifth entry: the game menu, screen 25. */
	static void openGameMenu() {
		key(SOFT_RIGHT);
		for (int i = 0; i < 4; i++) {
			key(DOWN);
		}
		key(FIRE);
		assertEquals(25, HG.currentScreen);
	}

	/** Lets the game loop run n more frames. */
	static void frames(int n) {
		// This is bounded at 1000 × 20 ms. It returns quietly if the frames stop coming.
		int end = GameCanvas.frameCounter + n;
		for (int i = 0; i < 1000 && GameCanvas.frameCounter < end; i++) {
			sleep();
		}
	}

	static void key(int keyCode) {
		HG.canvas.keyPressed(keyCode);
		// Three frames let the key take effect before the caller checks state.
		frames(3);
	}

	/** Waits up to 20 seconds for the condition; fails when it never holds. */
	static void waitFor(Condition condition) {
		// 1000 tries of 20 ms make the 20 seconds.
		for (int i = 0; i < 1000; i++) {
			if (condition.holds()) {
				return;
			}
			sleep();
		}
		throw new AssertionError("the game never reached the expected state");
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
