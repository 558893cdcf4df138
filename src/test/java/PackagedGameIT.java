import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The packaged game, opened from its jar as the README's run command does: MicroEmulator loads HG
 * with a class loader of its own and answers getAppProperty from the jar's manifest.
 */
public class PackagedGameIT {
	@Test
	public void aboutShowsTheVersionOfTheJarsDescriptor() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
				System.getProperty("hg.jar") });
		MIDlet midlet = null;
		// Polls every 20 ms, at most 1000 times (about 20 seconds), until the jar's MIDlet exists
		// and has reached screen 2.
		for (int i = 0; i < 1000 && (midlet == null || screen(midlet) != 2); i++) {
			Thread.sleep(20);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		// The MIDlet class comes from MicroEmulator's own class loader, so its members can only be
		// reached by reflection, not named in the test.
		Method about = midlet.getClass().getDeclaredMethod("buildDialogText", int.class, Font.class,
				int.class);
		about.setAccessible(true);
		// Static method, so the receiver is null; the dialog's last wrapped line carries the
		// version.
		String[] lines = (String[]) about.invoke(null, 0, Font.getDefaultFont(), 240);
		assertEquals("v." + System.getProperty("hg.version"), lines[lines.length - 1].trim());
	}

	/** HG.currentScreen in the jar's HG: 2, the sound question, once it has booted. */
	private static int screen(MIDlet midlet) throws ReflectiveOperationException {
		Field f = midlet.getClass().getDeclaredField("currentScreen");
		f.setAccessible(true);
		// The field is static, so there is no instance to read it from.
		return f.getInt(null);
	}
}
