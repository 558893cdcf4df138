import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the promotion service behind the main menu's icon entries (command 46): the
 * entries {text, 46, 101, 0xFF00 | icon} that HG.insertMenuEntry would add beside the campaign
 * entry (HG.findFirstCampaignSlot) come from that service, which is not part of this game. This
 * stand-in offers no entries, draws a blank icon for any index, and applies nothing.
 */
public class ImageCache {
	private static Image[] icons = new Image[256];

	/** The icon of entry index, a blank square of one flat colour; never null. */
	static Image getIcon(int index) {
		// Icons are made on first use and then kept, one per index; index must lie in 0..255 or
		// the array access throws.
		if (icons[index] == null) {
			Image image = Image.createImage(16, 16);
			Graphics g = image.getGraphics();
			g.setColor(0x808080);
			g.fillRect(0, 0, 16, 16);
			icons[index] = image;
		}
		return icons[index];
	}

	/** The entry that a menu item's argument names, or -1 when it names none. */
	static int find(int arg) {
		// Only an argument whose second byte is 0xFF names an entry: 0xFF05 gives 5, while 0x0105
		// gives -1.
		return (arg >> 8 & 0xff) == 255 ? arg & 0xff : -1;
	}

	/** Carries out an entry; the stand-in has none to carry out. */
	static void apply(int entry) {
	}
}
