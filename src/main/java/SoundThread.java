import java.util.Vector;

/**
 * Plays and stops sounds for HG away from the caller's thread, and notices when a sound has run
 * its length so HG can chain the next one (autoplay mode has no player listener).
 */
public class SoundThread extends Thread {
	static boolean running = false;
	// Requests in order: id + 1 to play, -(id + 1) to stop.
	private static Vector requests = new Vector();
	private boolean started = false;

	public SoundThread() {
		running = true;
	}

	public synchronized void start() {
		// A second start call is ignored instead of throwing IllegalThreadStateException.
		if (!started) {
			started = true;
			running = true;
			super.start();
		}
	}

	static void requestPlay(int soundId) {
		// The + 1 keeps sound 0 apart from 0, which run reads as "no request".
		requests.addElement(new Integer(soundId + 1));
	}

	static void requestStop(int soundId) {
		requests.addElement(new Integer(-(soundId + 1)));
	}

	public void run() {
		try {
			while (running) {
				int request = 0;
				synchronized (requests) {
					if (!requests.isEmpty()) {
						request = ((Integer) requests.elementAt(0)).intValue();
						requests.removeElementAt(0);
					}
				}
				// Only an empty queue checks ends and sleeps, so queued requests drain one after
				// another without delay.
				if (request < 0) {
					// A sound that pauseSounds marked 3 (resume) keeps the mark it set before
					// this stop came round.
					int slot = HG.findSoundIndex(-request - 1);
					boolean paused = slot >= 0 && HG.soundFlags[slot] == 3;
					HG.stopSound(-request - 1);
					if (paused) {
						HG.soundFlags[slot] = 3;
					}
				} else if (request > 0) {
					// GameCanvas's frame loop plays what is queued.
					HG.queueSound(request - 1);
				} else {
					checkEnds();
					Thread.sleep(40);
				}
			}
		} catch (Exception e1) {
		}
		// Any exception ends the loop, and running then reads false.
		running = false;
	}

	/** Does for each sound that has reached its end time what HG's player listener does. */
	static void checkEnds() {
		// While paused nothing ends, so a paused sound is not chained.
		if (HG.screenPaused || HG.soundFlags == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (int slot = 0; slot < HG.soundCount; slot++) {
			// Flag 0 with a positive end time is a playing sound. Setting the end time to -1 makes
			// each end fire once.
			if (HG.soundFlags[slot] == 0 && HG.soundEndTimes[slot] > 0
					&& now >= HG.soundEndTimes[slot]) {
				HG.stopSound(HG.soundStates[slot][0]);
				HG.soundFlags[slot] = 2;
				HG.soundEndTimes[slot] = -1L;
				HG.advanceSound(slot);
			}
		}
	}
}
