import javax.microedition.lcdui.Graphics;

/**
 * A loading step between screens. GameCanvas steps and paints it while it is set: kinds 3, 4 and
 * 5 continue the saved campaign, skirmish or two-player game; then the next state is entered.
 */
public class ScreenTransition {
	/** Loading progress in percent. */
	static int progress = 0;
	private final int kind;
	private final int nextState;

	ScreenTransition(GameCanvas canvas, int kind, int nextState) {
		this.kind = kind;
		this.nextState = nextState;
		// progress is static and shared, so each new step starts the bar empty.
		progress = 0;
	}

	/**
	 * Runs the job for the kind, then hands over to the next state; a save that does not load
	 * leads back to the main menu.
	 */
	void update() {
		boolean loaded = true;
		if (kind >= 3 && kind <= 5) {
			// Kind 3 loads record 2 + campaignId, while kinds 4 and 5 load records 5 and 6.
			loaded = UiHelper.loadGame(kind == 3 ? 2 + GameCanvas.campaignId : kind + 1);
		}
		progress = 100;
		if (!loaded) {
			GameCanvas.setState(1);
		} else if (nextState >= 0) {
			GameCanvas.setState(nextState);
		}
		// Clearing the field ends the step, so update runs its job once.
		GameCanvas.transition = null;
	}

	void paint(Graphics g) {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0xffffff);
		g.drawRect(w / 4, h / 2 - 4, w / 2, 8);
		// w / 2 is taken before the multiply. For example, w = 240 at 50 % fills 60 of the 120
		// pixels.
		g.fillRect(w / 4, h / 2 - 4, w / 2 * progress / 100, 8);
	}
}
