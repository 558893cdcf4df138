import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class HG extends MIDlet implements CommandListener, PlayerListener {

	private static char[] WORD_SEPARATORS = { '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!' };

	private static int colorCount = -1;

	private static int recordStatus = 0;

	private static byte[] settingsData = null;

	// Six shorts per text region: x, y, width, height, flags, enabled
	private static short[] regionBounds = new short[102];

	// Five shorts per text region: horizontal step, vertical step, offset, delay, counter
	private static short[] regionScroll = new short[85];

	private static short[] regionScrollMode = new short[17];

	private static String[] singleLineText = new String[1];

	private static String[] langNames = { "MAIN", "CAMPAIGN", "HELP", "INGAME", "TUTORIAL", "Z_HG_ADDITIONAL" };

	private static byte[] langKinds = { 1, 1, 4, 1, 4, 1 };

	static boolean[] langWanted = new boolean[HG.langNames.length];

	private static String[][] langStrings = new String[HG.langNames.length][];

	private static byte[] langData;

	private static byte langMode = 0;

	private static String defaultLangCode = "";

	private static String[][] langPairs = null;

	private static String currentLangCode = "";

	private static int[][] soundTable = null;

	private static Object[] soundPlayers;

	public static int[][] soundStates;

	public static byte[] soundFlags;

	private static int[] pausedSoundIds;

	public static long[] soundEndTimes;

	private static String[] soundExtensions = { ".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf" };

	private static String[] soundMimeTypes = { "audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "" };

	public static int soundCount = 0;

	private static SoundThread soundThread;

	private static boolean soundReady = false;

	private static boolean soundRetry = false;

	private static boolean soundLoaded = false;

	private static boolean soundChecked = false;

	private static boolean soundStopped = false;

	static boolean deferSounds = true;

	static boolean soundAutoplay = true;

	private static int soundRetryCount = 0;

	private static int soundWaitCount = 0;

	private static boolean soundTableLoaded = false;

	private static int pendingSoundId = -1;

	static boolean screenPaused = false;

	private static long pauseStartTime = 0L;

	private static int slideTicks = 0;

	private static int dialogRow = 0;

	public static int[][][] campaignFlags = null;

	public static int[] campaignCounters = null;

	public static int campaignIndex = 0;

	private static int scrollY = 0;

	private static int totalHeight = 0;

	private static int detailUnitType = 0;

	private static int detailTitle = 0;

	static int[][] screenData;

	static boolean menuOpen = false;

	static int currentScreen = -1;

	static int selectedItem = 0;

	private static int firstSelectable = 0;

	private static int lastSelectable = 0;

	private static String[] selectedLabelLines = null;

	private static boolean screenMoving = false;

	static Stack screenStack = new Stack();

	static int drawY = 0;

	static int drawX = 0;

	static int clipRight = 0;

	private static int contentBottom = 0;

	private static int visibleHeight = 0;

	private static int contentWidth = 0;

	static int clipX = 0;

	static int clipY = 0;

	static int clipWidth = 0;

	static int clipHeight = 0;

	static int leftCommandIndex = -1;

	static int rightCommandIndex = -1;

	private static int leftCommandIcon = -1;

	private static int rightCommandIcon = -1;

	private static String leftCommandText = null;

	private static String rightCommandText = null;

	private static String[] itemLabels = null;

	private static String[][] itemSubLabels = null;

	private static int itemCount = 0;

	private static byte[] itemFlags;

	private static int menuX = 0;

	private static int menuY = 0;

	private static int menuTop = 0;

	private static int menuTextY = 0;

	static int menuBottom = 0;

	private static int menuTextX = 0;

	static int menuRight = 0;

	static int menuHeight = 0;

	private static int menuTextWidth = 0;

	static int menuMaxScroll = 0;

	static int[][] menuData;

	static boolean menuActive = false;

	static int currentMenu = -1;

	private static int menuSelection = 0;

	static Stack menuStack = new Stack();

	private static String[] menuLabels = null;

	private static String[][] menuSubLabels = null;

	private static int menuItemCount = 0;

	static int menuScroll = 0;

	static short[][] layoutData;

	static GameCanvas canvas = null;

	static HG instance = null;

	/**
	 * Opens a resource as a DataInputStream; throws NullPointerException if it is missing, so
	 * callers' catch-all handlers treat a missing file like any other read failure.
	 */
	private static InputStream openResource(String path) {
		DataInputStream stream = null;
		try {
			InputStream resourceAsStream;
			if ((resourceAsStream = instance.getClass()
					.getResourceAsStream(path)) != null) {
				stream = new DataInputStream(resourceAsStream);
			}
		} catch (Exception e1) {
		}
		if (stream == null) {
			throw new NullPointerException();
		}
		return stream;
	}

	/**
	 * Reads a rows-by-columns int matrix. Any read error returns whatever was built so far,
	 * possibly null or part-filled.
	 */
	public static int[][] readInt2DArray(InputStream stream) {
		int[][] is = null;
		try {
			byte[] bs = new byte[2];
			stream.read(bs, 0, 2);
			// Big-endian unsigned 16-bit row count; the next two bytes give the column count, so
			// each dimension is at most 65535.
			int i = bs[0] << 8 & 0xff00 | bs[1] & 0xff;
			stream.read(bs, 0, 2);
			int i1 = bs[0] << 8 & 0xff00 | bs[1] & 0xff;
			is = new int[i][i1];
			byte[] bs1 = new byte[4];
			for (int i2 = 0; i2 < i; i2++) {
				for (int i3 = 0; i3 < i1; i3++) {
					stream.read(bs1, 0, 4);
					// Big-endian 32-bit value; the top byte keeps its sign, so bytes 0xFF 0xFF
					// 0xFF 0xFE read as -2.
					is[i2][i3] = bs1[0] << 24 & ~0xffffff
							| bs1[1] << 16 & 0xff0000 | bs1[2] << 8 & 0xff00
							| bs1[3] & 0xff;
				}
			}
		} catch (Exception e1) {
		}
		return is;
	}

	/**
	 * Reads a 16-bit count followed by that many big-endian ints; returns null if the stream fails
	 * before allocation.
	 */
	public static int[] readIntArray(InputStream stream) {
		int[] is = null;
		try {
			byte[] bs = new byte[2];
			stream.read(bs, 0, 2);
			int i;
			is = new int[i = bs[0] << 8 & 0xff00 | bs[1] & 0xff];
			byte[] bs1 = new byte[4];
			for (int i1 = 0; i1 < i; i1++) {
				stream.read(bs1, 0, 4);
				is[i1] = bs1[0] << 24 & ~0xffffff | bs1[1] << 16 & 0xff0000
						| bs1[2] << 8 & 0xff00 | bs1[3] & 0xff;
			}
		} catch (Exception e1) {
		}
		return is;
	}

	/**
	 * Same layout as readInt2DArray but with 16-bit signed cells.
	 */
	public static short[][] readShort2DArray(InputStream stream) {
		short[][] ss = null;
		try {
			byte[] bs = new byte[2];
			stream.read(bs, 0, 2);
			int i = bs[0] << 8 & 0xff00 | bs[1] & 0xff;
			stream.read(bs, 0, 2);
			int i1 = bs[0] << 8 & 0xff00 | bs[1] & 0xff;
			ss = new short[i][i1];
			byte[] bs1 = new byte[2];
			for (int i2 = 0; i2 < i; i2++) {
				for (int i3 = 0; i3 < i1; i3++) {
					stream.read(bs1, 0, 2);
					ss[i2][i3] = (short) (bs1[0] << 8 & 0xff00 | bs1[1] & 0xff);
				}
			}
		} catch (Exception e1) {
		}
		return ss;
	}

	/**
	 * Reads a count, skips a 16-bit field, then each row as a 16-bit length followed by that many
	 * big-endian ints.
	 */
	public static int[][] readJaggedIntArray(InputStream stream) {
		int[][] is = null;
		try {
			byte[] bs = new byte[2];
			stream.read(bs, 0, 2);
			int i = bs[0] << 8 & 0xff00 | bs[1] & 0xff;
			// These two bytes are read and ignored; the row lengths come per row below.
			stream.read(bs, 0, 2);
			is = new int[i][];
			byte[] bs1 = new byte[4];
			for (int i2 = 0; i2 < i; i2++) {
				stream.read(bs1, 0, 2);
				int i3 = bs1[0] << 8 & 0xff00 | bs1[1] & 0xff;
				is[i2] = new int[i3];
				for (int i4 = 0; i4 < i3; i4++) {
					stream.read(bs1, 0, 4);
					is[i2][i4] = bs1[0] << 24 & ~0xffffff
							| bs1[1] << 16 & 0xff0000 | bs1[2] << 8 & 0xff00
							| bs1[3] & 0xff;
				}
			}
		} catch (Exception e1) {
		}
		return is;
	}

	/**
	 * Splits s into lines no wider than maxWidth pixels in font, breaking after any
	 * WORD_SEPARATORS character and honouring embedded newlines. Words wider than a line are cut
	 * character by character. The last argument is unused.
	 */
	public static String[] wrapText(String s, Font font, int maxWidth, int unused) {
		int lineWidth = 0;
		int lineCount = 0;
		String line = "";
		String wrapped = "";
		while (s.length() > 0) {
			int length1 = s.length();
			// Finds the earliest separator; the chunk keeps its separator, so "ab cd" yields "ab "
			// then "cd".
			for (int i8 = 0; i8 < WORD_SEPARATORS.length; i8++) {
				int indexOf;
				if ((indexOf = s.indexOf(WORD_SEPARATORS[i8])) < length1
						&& indexOf != -1) {
					length1 = indexOf;
				}
			}
			String chunk;
			if (length1 == s.length()) {
				chunk = s.substring(0, length1);
				s = "";
			} else {
				chunk = s.substring(0, length1 + 1);
				s = s.substring(length1 + 1, s.length());
			}
			int charsWidth;
			// Single-character chunks are measured as they are, because trimming a lone separator
			// would give zero width.
			if (chunk.length() <= 1) {
				charsWidth = font.charsWidth(chunk.toCharArray(), 0, chunk.length());
			} else {
				charsWidth = font.charsWidth(chunk.trim().toCharArray(), 0, chunk
						.trim().length());
			}
			int i8 = 0;
			// A chunk that ends in whitespace reserves one space width after its trimmed width.
			if (chunk.trim().length() != chunk.length()) {
				i8 = font.charWidth(' ');
			}
			// The chunk is appended only if it fits and the current line holds no newline; a
			// newline forces a break.
			if (lineWidth + charsWidth < maxWidth && line.indexOf('\n') == -1) {
				line = new StringBuffer().append(line).append(chunk).toString();
				lineWidth += charsWidth + i8;
			} else {
				int i9 = 0;
				// An over-wide chunk is split at the last character that still fits, then the
				// remainder is tried again on a fresh line.
				if (charsWidth > maxWidth) {
					while (true) {
						if (i9 >= chunk.length()) {
							break;
						}
						if (lineWidth + font.charWidth(chunk.charAt(i9)) < maxWidth) {
							lineWidth += font.charWidth(chunk.charAt(i9));
							i9++;
							continue;
						}
						// One character is stepped back so the split never lands on the
						// overflowing glyph.
						if (i9 > 1) {
							line = new StringBuffer().append(line).append(
									chunk.substring(0, i9 - 1)).toString();
							chunk = chunk.substring(i9 - 1, chunk.length());
							charsWidth = font.charsWidth(chunk.trim()
									.toCharArray(), 0, chunk.trim().length());
						}
						if (charsWidth < maxWidth) {
							if (line.indexOf('\n') == 0) {
								// A line that starts with a newline counts as an extra blank line.
								lineCount++;
							}
							wrapped = new StringBuffer().append(wrapped).append(line)
									.toString();
							if (line.indexOf('\n') == -1
									|| line.indexOf('\n') == 0) {
								wrapped = new StringBuffer().append(wrapped).append('\n')
										.toString();
							}
							line = chunk;
							lineWidth = charsWidth + i8;
							lineCount++;
							break;
						}
						if (line.indexOf('\n') == 0) {
							lineCount++;
						}
						wrapped = new StringBuffer().append(wrapped).append(line)
								.toString();
						if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
							wrapped = new StringBuffer().append(wrapped).append('\n')
									.toString();
						}
						line = "";
						lineCount++;
						lineWidth = 0;
						i9 = 0;
					}
				} else {
					if (line.length() > 0) {
						wrapped = new StringBuffer().append(wrapped).append(line)
								.toString();
						if (line.indexOf('\n') == -1 && chunk.indexOf('\n') != 0) {
							wrapped = new StringBuffer().append(wrapped).append('\n')
									.toString();
						}
						// Counts a new line unless the chunk itself starts a paragraph, so "\n\n"
						// pairs produce one blank row.
						if (chunk.indexOf('\n') != 0
								|| s.indexOf('\n') == 0
								&& chunk.indexOf('\n') == 0
								|| line.indexOf('\n') != -1) {
							lineCount++;
						}
					}
					line = chunk;
					lineWidth = charsWidth + i8;
				}
			}
			// The final chunk is flushed because the loop ends once s is empty.
			if (s.length() == 0 && chunk.length() > 0) {
				wrapped = new StringBuffer().append(wrapped).append(line).toString();
			}
		}
		// lineCount grows only when a line is closed, so the array holds lineCount + 1 entries.
		String[] ss = new String[lineCount + 1];
		int i8 = 0;
		int i9;
		for (i9 = 0; i8 != -1 && lineCount + 1 != i9; i9++) {
			String chunk;
			if ((i8 = wrapped.indexOf("\n")) == -1) {
				chunk = wrapped.substring(0, wrapped.length());
			} else {
				chunk = wrapped.substring(0, i8);
			}
			ss[i9] = chunk.trim();
			if (i8 >= wrapped.length() || i8 == -1) {
				wrapped = "";
				break;
			}
			wrapped = wrapped.substring(i8 + 1, wrapped.length());
		}
		// Anything left after lineCount + 1 splits goes into the slot after the last one filled.
		if (lineCount > 0 && wrapped.length() > 0) {
			ss[i9] = wrapped;
		}
		return ss;
	}

	/**
	 * Reads resource "c": an int count followed by that many ints, used as the colour table. It
	 * also sets colorCount.
	 */
	private static int[] readColorTable() {
		int[] is = null;
		DataInputStream stream = null;
		try {
			is = new int[colorCount = (stream = new DataInputStream(
					openResource("c"))).readInt()];
			for (int i = 0; i < colorCount; i++) {
				is[i] = stream.readInt();
			}
		} catch (Exception e1) {
		}
		try {
			stream.close();
		} catch (Exception e1) {
		}
		return is;
	}

	/**
	 * Builds four fonts from resource "f". Slots not described there, or all slots on any error,
	 * keep the default font.
	 */
	private static Font[] loadFonts() {
		Font[] fonts = new Font[4];
		for (int i = 0; i < 4; i++) {
			fonts[i] = Font.getDefaultFont();
		}
		DataInputStream stream = null;
		try {
			short fontCount = (stream = new DataInputStream(
					openResource("f"))).readShort();
			for (int i = 0; i < fontCount; i++) {
				short bits = stream.readShort();
				int face = 0;
				int size = 0;
				int style = 0;
				// Bit 0 selects the monospace face and bit 2 the proportional face; bit 4 small
				// size and bit 5 large size; bits 6 to 8 OR in bold, italic and underlined.
				if ((bits & 1) == 1) {
					face = Font.FACE_MONOSPACE;
				} else if ((bits >> 2 & 1) == 1) {
					face = Font.FACE_PROPORTIONAL;
				}
				if ((bits >> 4 & 1) == 1) {
					size = Font.SIZE_SMALL;
				} else if ((bits >> 5 & 1) == 1) {
					size = Font.SIZE_LARGE;
				}
				if ((bits >> 6 & 1) == 1) {
					style = Font.STYLE_BOLD;
				}
				if ((bits >> 7 & 1) == 1) {
					style |= Font.STYLE_ITALIC;
				}
				if ((bits >> 8 & 1) == 1) {
					style |= Font.STYLE_UNDERLINED;
				}
				fonts[i] = Font.getFont(face, style, size);
			}
		} catch (Exception e1) {
		}
		try {
			stream.close();
		} catch (Exception e1) {
		}
		return fonts;
	}

	// Measures each font by rendering a sample; packs x offset, y offset and line height per font
	private static void buildFontMetrics() {
		GameCanvas.fontMetrics = new int[4];
		// The canvas is the sample text's size plus a 7-pixel margin on each side, so ink that
		// overhangs the draw point is still captured.
		int i = GameCanvas.fonts[0].getHeight() + 14;
		int i1 = GameCanvas.fonts[0].stringWidth("\u00c4g)") + 14;
		int[] is = new int[i * i1];
		Image image;
		Graphics graphics = (image = Image.createImage(i1, i)).getGraphics();
		for (int i2 = 0; i2 < 4; i2++) {
			graphics.setColor(GameCanvas.colors[0]);
			graphics.fillRect(0, 0, i1, i);
			graphics.setFont(GameCanvas.fonts[i2]);
			graphics.setColor(GameCanvas.colors[3]);
			graphics.drawString("\u00c4g)", 7, 7, Graphics.TOP | Graphics.LEFT);
			int i3 = -1;
			int i4 = -1;
			int i5 = -1;
			image.getRGB(is, 0, i1, 0, 0, i1, i);
			// Pixel 0 lies in the margin and gives the background colour; any other colour there
			// counts as ink.
			int i6 = is[0] & 0xffffff;
			for (int i7 = 1; i7 < is.length; i7++) {
				int i8 = i7 / i1;
				int i9 = i7 % i1;
				if ((is[i7] & 0xffffff) != i6) {
					if (i9 < i3 || i3 == -1) {
						i3 = i9;
					}
					if (i8 < i4 || i4 == -1) {
						i4 = i8;
					}
					if (i8 > i5 || i5 == -1) {
						i5 = i8;
					}
				}
			}
			int i7 = i5 - i4;
			int i8 = 0;
			// If the ink is shorter than the font height, it is padded evenly above and below.
			// With ink 10 and height 14, the padding is 2 and the line height becomes 14.
			if (i7 < GameCanvas.fonts[i2].getHeight()) {
				i8 = (GameCanvas.fonts[i2].getHeight() - i7) / 2;
				i7 += i8 * 2;
			}
			// The offsets turn the drawing anchor into the ink's top-left corner. Each is stored
			// as a signed byte, so the values must stay within -128 to 127.
			int i9 = 7 - i3;
			int i10 = 7 - i4 + i8;
			GameCanvas.fontMetrics[i2] &= ~0xff;
			GameCanvas.fontMetrics[i2] |= (byte) i9 & 0xff;
			GameCanvas.fontMetrics[i2] &= ~0xff00;
			GameCanvas.fontMetrics[i2] |= (byte) i10 << 8 & 0xff00;
			GameCanvas.fontMetrics[i2] &= ~0xff0000;
			GameCanvas.fontMetrics[i2] |= (byte) i7 << 16 & 0xff0000;
		}
	}

	/**
	 * Checks whether store "RECSTR"+i exists by opening it without create and closing it again.
	 */
	public static final boolean recordStoreExists(int i) {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(new StringBuffer().append(
					"RECSTR").append(i).toString(), false);
		} catch (Exception e1) {
			return false;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e1) {
			}
		}
		return true;
	}

	/**
	 * Clears record 1 before deleting the store. All errors are swallowed.
	 */
	public static final void deleteRecordStore(int i) {
		if (!recordStoreExists(i)) {
			return;
		}
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(new StringBuffer().append(
					"RECSTR").append(i).toString(), false)).getNumRecords() == 1) {
				store.deleteRecord(1);
			}
			store.closeRecordStore();
			RecordStore.deleteRecordStore(new StringBuffer().append("RECSTR")
					.append(i).toString());
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Reads record 1 of store "RECSTR"+i. On success recordStatus is 0 and the bytes are returned;
	 * on failure it is -1 and null is returned.
	 */
	public static final byte[] readRecord(int i) {
		recordStatus = -1;
		RecordStore store = null;
		byte[] record;
		try {
			record = (store = RecordStore.openRecordStore(new StringBuffer()
					.append("RECSTR").append(i).toString(), false))
					.getRecord(1);
			recordStatus = 0;
		} catch (Exception e1) {
			record = null;
			recordStatus = -1;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e1) {
			}
		}
		return record;
	}

	/**
	 * Writes bs as record 1 and returns 0 for success, -2 for insufficient space and -1 for other
	 * errors. A store created just for this write is deleted again if the write does not complete.
	 */
	public static final int writeRecord(int i, byte[] bs) {
		recordStatus = 0;
		RecordStore store = null;
		int i1 = 0;
		try {
			if ((store = RecordStore.openRecordStore(new StringBuffer().append(
					"RECSTR").append(i).toString(), true)).getNumRecords() <= 0) {
				store.addRecord(bs, 0, 1);
				i1 = 1;
			}
			// The write requires free space of twice the data length.
			if (store.getSizeAvailable() < bs.length << 1) {
				recordStatus = -2;
			} else {
				store.setRecord(1, bs, 0, bs.length);
				i1 = 0;
			}
		} catch (RecordStoreFullException e1) {
			recordStatus = -2;
		} catch (Exception e1) {
			recordStatus = -1;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
				if (i1 != 0) {
					deleteRecordStore(i);
				}
			} catch (Exception e1) {
			}
		}
		return recordStatus;
	}

	/**
	 * Loads the 7-byte settings record and deletes any record of a different length. If no valid
	 * record exists, writes defaults and saves them. Bytes 5 and 6 hold scenarioMask, low byte
	 * first.
	 */
	private static void loadSettings() {
		while (recordStoreExists(1)) {
			// A store without a readable record is deleted like one of the wrong length.
			if ((settingsData = readRecord(1)) != null && settingsData.length == 7) {
				GameCanvas.scenarioMask = settingsData[5] & 0xff | (settingsData[6] & 0xff) << 8;
				return;
			}
			deleteRecordStore(1);
		}
		(settingsData = new byte[7])[0] = 1;
		settingsData[1] = 1;
		settingsData[2] = 0;
		settingsData[3] = 1;
		settingsData[4] = 0;
		settingsData[5] = 0;
		settingsData[6] = 0;
		saveSettings();
	}

	public static void saveSettings() {
		writeRecord(1, settingsData);
	}

	/**
	 * Index 5 is 16-bit, with the low byte at 5 and the high byte at 6. The lower bound accepts
	 * -1, which would fail on the array index.
	 */
	public static void setSettingByte(int i, int i1) {
		if (i >= -1 && i < settingsData.length) {
			if (i == 5) {
				settingsData[i] = (byte) i1;
				settingsData[i + 1] = (byte) (i1 >> 8);
				return;
			}
			settingsData[i] = (byte) i1;
			return;
		}
	}

	/**
	 * A setting counts as true only when its byte is exactly 1.
	 */
	public static boolean getSettingFlag(int i) {
		if (i >= -1 && i < settingsData.length) {
			if (settingsData[i] == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Flag bit 0x100 intersects the region with the current clip; without it the clip is replaced
	 * by the region bounds.
	 */
	private static void drawRegionLine(String s, int x, int y, int region,
			Graphics graphics, int font, int style, int primaryColor, int secondaryColor) {
		short s1 = regionBounds[region * 6 + 4];
		short s2 = regionBounds[region * 6];
		short s3 = regionBounds[region * 6 + 1];
		short s4 = regionBounds[region * 6 + 2];
		short s5 = regionBounds[region * 6 + 3];
		if ((s1 & 0x100) == 256) {
			graphics.clipRect(s2, s3, s4, s5);
		} else {
			graphics.setClip(s2, s3, s4, s5);
		}
		UiHelper.drawText(graphics, s, x + 1, y, font, 0, style, primaryColor, secondaryColor);
	}

	/**
	 * Sets a region's bounds and flags and enables it. The index must be 0 to 16, since
	 * regionBounds holds 17 records of six shorts.
	 */
	public static void setRegion(int region, int x, int y, int width, int height, int flags) {
		regionBounds[region * 6] = (short) x;
		regionBounds[region * 6 + 1] = (short) y;
		regionBounds[region * 6 + 2] = (short) width;
		regionBounds[region * 6 + 3] = (short) height;
		regionBounds[region * 6 + 4] = (short) flags;
		regionBounds[region * 6 + 5] = 1;
	}

	/**
	 * Sets the horizontal step and clears the vertical step; the offset is cleared only when
	 * resetOffset is set. The third argument is ignored.
	 */
	public static void setRegionScroll(int region, int stepX, int unused, boolean resetOffset) {
		regionScroll[region * 5] = (short) stepX;
		regionScroll[region * 5 + 1] = 0;
		if (resetOffset) {
			regionScroll[region * 5 + 2] = 0;
		}
	}

	/**
	 * Draws s in the given region if it is enabled, wrapping to its width when flag 0x20 is set.
	 * Returns the line count, or 0 when disabled.
	 */
	public static int drawTextItem(String s, int region, int font, Graphics graphics,
			int style, int primaryColor, int secondaryColor) {
		if (regionBounds[region * 6 + 5] == 1) {
			short s1;
			int i5;
			String[] ss;
			if ((i5 = ((s1 = regionBounds[region * 6 + 4]) & 0x20) == 32 ? 1 : 0) != 0) {
				ss = wrapText(s, GameCanvas.fonts[font], regionBounds[region * 6 + 2], 0);
			} else {
				(ss = singleLineText)[0] = s;
			}
			drawTextLines(ss, region, font, graphics, style, primaryColor, secondaryColor);
			return ss.length;
		}
		return 0;
	}

	/**
	 * Draws lines in the given region with alignment flags 1 left, 2 right, 4 centre and 0x80
	 * vertical centre. Flag 0x10 enables scrolling, 0x40 clamped scrolling. Each call advances
	 * the scroll offset, so it must run once per frame.
	 */
	public static int drawTextLines(String[] ss, int region, int font,
			Graphics graphics, int style, int primaryColor, int secondaryColor) {
		if (regionBounds[region * 6 + 5] == 1) {
			short s = regionBounds[region * 6 + 4];
			short s1 = regionBounds[region * 6];
			short s2 = regionBounds[region * 6 + 1];
			short s3 = regionBounds[region * 6 + 2];
			short s4 = regionBounds[region * 6 + 3];
			int lineHeight = UiHelper.getFontHeight(font);
			int i5 = ss.length * lineHeight;
			int stringWidth = GameCanvas.fonts[font].stringWidth(ss[0]);
			int i6 = (s & 1) == 1 ? 1 : 0;
			int i7 = (s & 2) == 2 ? 1 : 0;
			int i8 = (s & 4) == 4 ? 1 : 0;
			int i9 = (s & 0x80) == 128 ? 1 : 0;
			int i10 = (s & 0x10) == 16 ? 1 : 0;
			int i11 = (s & 0x40) == 64 ? 1 : 0;
			int i12 = 0;
			int i13 = 0;
			int i14 = regionScroll[region * 5] != 0 ? 1 : 0;
			short s5 = regionScroll[region * 5];
			short s6 = regionScroll[region * 5 + 1];
			int i15 = 0;
			int i16 = -1;
			if (i11 == 0) {
				if (i10 != 0) {
					// Wrap point for the marquee: a line of width 100 in a region 60 wide restarts
					// after the offset passes 180.
					int i17 = stringWidth * 2 - s3 + 40;
					int i18;
					if ((i18 = regionScroll[region * 5 + 2]) < 0) {
						i18 = -i18;
					}
					if (stringWidth > s3) {
						i15 = 1;
						if (regionScroll[region * 5 + 3] > 0
								&& regionScroll[region * 5 + 4] >= 0) {
							regionScroll[region * 5 + 4]--;
						}
						// A second copy is drawn 20 pixels after the line so the marquee wraps
						// without a gap.
						i16 = stringWidth + 20;
					} else if (s6 == 0) {
						regionScroll[region * 5 + 2] = 0;
					}
					if (s6 != 0 && i5 > s4) {
						i15 = 1;
						if (regionScroll[region * 5 + 3] > 0
								&& regionScroll[region * 5 + 4] >= 0) {
							regionScroll[region * 5 + 4]--;
						}
						if (i5 <= i18) {
							regionScroll[region * 5 + 2] = s4;
						}
					} else {
						if (s5 == 0) {
							regionScroll[region * 5 + 2] = 0;
						}
						if (i18 >= i17) {
							regionScroll[region * 5 + 2] = 0;
						}
					}
				}
			} else if (i10 != 0) {
				if (stringWidth > s3) {
					i15 = 1;
				} else if (s6 == 0) {
					regionScroll[region * 5 + 2] = 0;
				}
				if (i5 > s4) {
					i15 = 1;
				} else if (s5 == 0) {
					regionScroll[region * 5 + 2] = 0;
				}
			}
			// Clamped mode keeps the offset between region height minus text height and 0, and
			// records which end was hit in regionScrollMode.
			if (i11 != 0 && i15 != 0) {
				short s7 = regionScroll[region * 5 + 2];
				int i17 = s4 - i5;
				regionScrollMode[region] = 0;
				if (s7 < i17) {
					regionScroll[region * 5 + 2] = (short) i17;
					regionScrollMode[region] = 1;
				}
				if (s7 > 0) {
					regionScroll[region * 5 + 2] = 0;
					regionScrollMode[region] = 2;
				}
			}
			for (int i17 = 0; i17 < ss.length; i17++) {
				int stringWidth1 = GameCanvas.fonts[font].stringWidth(ss[i17]);
				if (i6 != 0) {
					i12 = s1;
				} else if (i7 != 0) {
					i12 = s1 + (s3 - stringWidth1);
				} else if (i8 != 0
						&& (i12 = s1 + (s3 - stringWidth1 >> 1)) < regionBounds[region * 6]) {
					i12 = regionBounds[region * 6];
				}
				int i18 = s2;
				if (i9 != 0) {
					i18 = s2 + (s4 - (byte) (GameCanvas.fontMetrics[font] >> 16) >> 1);
				}
				if (i14 != 0) {
					if ((s5 = regionScroll[region * 5]) != 0) {
						i12 += regionScroll[region * 5 + 2];
						if (stringWidth1 > s3 && i12 + i16 <= regionBounds[region * 6]
								&& i16 != -1) {
							regionScroll[region * 5 + 2] = 0;
						}
					}
				} else {
					i18 += regionScroll[region * 5 + 2];
				}
				drawRegionLine(ss[i17], i12, i18 + i17 * lineHeight, region, graphics, font, style,
						primaryColor, secondaryColor);
				if (i16 > 0) {
					drawRegionLine(ss[i17], i12 + i16, i18 + i17 * lineHeight, region,
							graphics, font, style, primaryColor, secondaryColor);
				}
			}
			if (i15 != 0) {
				if (i11 == 0) {
					if (s5 != 0) {
						regionScroll[region * 5 + 2] += s5;
					} else {
						regionScroll[region * 5 + 2] += s6;
					}
				}
			}
		}
		return ss.length;
	}

	/**
	 * Parses "/ldf": a skipped byte, the mode, then a length-prefixed default code. Mode 3 adds a
	 * list of code pairs. Returns 0 on success and -1 on failure.
	 */
	public static int loadLanguageHeader() {
		InputStream resourceAsStream;
		try {
			resourceAsStream = instance.getClass()
					.getResourceAsStream("/ldf");
		} catch (Exception e1) {
			return -1;
		}
		if (resourceAsStream == null) {
			return -1;
		}
		try {
			resourceAsStream.read();
			langMode = (byte) resourceAsStream.read();
			// Lengths are read as signed bytes, so values of 128 or more become negative and the
			// allocation fails into the -1 path.
			byte[] bs = new byte[(byte) resourceAsStream.read()];
			resourceAsStream.read(bs);
			defaultLangCode = new String(bs);
			if (langMode == 3) {
				byte b2;
				langPairs = new String[b2 = (byte) resourceAsStream.read()][2];
				for (int i2 = 0; i2 < b2; i2++) {
					byte[] bs1 = new byte[(byte) resourceAsStream.read()];
					resourceAsStream.read(bs1);
					langPairs[i2][0] = new String(bs1);
					byte[] bs2 = new byte[(byte) resourceAsStream.read()];
					resourceAsStream.read(bs2);
					langPairs[i2][1] = new String(bs2);
				}
			}
		} catch (Exception e1) {
			try {
				resourceAsStream.close();
				return -1;
			} catch (Exception e2) {
				return -1;
			}
		} catch (Throwable e1) {
			try {
				resourceAsStream.close();
			} catch (Exception e2) {
				return -1;
			}
			throw e1;
		}
		try {
			resourceAsStream.close();
			return 0;
		} catch (Exception e1) {
			return -1;
		}
	}

	/**
	 * Mode 0 means no language; 1 uses the default code; 2 uses the requested code; 3 maps the
	 * request through the pair list and keeps the current code if nothing matches.
	 */
	public static int selectLanguage(String languageCode) {
		int i = 0;
		switch (langMode) {
		case 0:
			i = -1;
			break;
		case 1:
			currentLangCode = defaultLangCode;
			break;
		case 2:
			currentLangCode = languageCode;
			break;
		case 3: {
			int i1 = 1;
			for (int i2 = 0; i2 < langPairs.length && i1 != 0; i2++) {
				if (langPairs[i2][0].compareTo(languageCode) == 0) {
					currentLangCode = langPairs[i2][1];
					i1 = 0;
				}
			}
			break;
		}
		default:
			break;
		}
		if (i != -1) {
			i = loadLanguages();
		}
		return i;
	}

	/**
	 * Kind 1 files are always loaded. Other nonzero kinds load only when flagged in langWanted,
	 * and are dropped again when the flag is cleared. Kind 4 files also load on demand in getText.
	 */
	public static int loadLanguages() {
		for (int i1 = 0; i1 < langNames.length; i1++) {
			if (langStrings[i1] == null) {
				if ((langKinds[i1] == 1 || langKinds[i1] != 0 && langWanted[i1])
						&& loadLanguageFile(i1) == -1) {
					return -1;
				}
			} else if (langKinds[i1] != 1 && !langWanted[i1]) {
				langStrings[i1] = null;
			}
		}
		return 0;
	}

	/**
	 * Loads "/<code>.<name>.lng". Returns -1 if the file is missing, its header is invalid or it
	 * is short. An exception after the table is built still returns 0.
	 */
	private static int loadLanguageFile(int i) {
		InputStream stream = null;
		noResource: {
			badHeader: {
				shortRead: {
					try {
						if (currentLangCode == null) {
							currentLangCode = defaultLangCode;
						}
						String s = new StringBuffer().append("/").append(
								currentLangCode).append(".").append(
								langNames[i]).append(".").append("lng")
								.toString();
						if ((stream = instance.getClass()
								.getResourceAsStream(s)) == null) {
							break noResource;
						}
						byte[] bs = new byte[2];
						stream.read(bs, 0, 2);
						int i1;
						// The first two bytes are the total file size, little-endian, and include
						// themselves.
						if ((i1 = ((bs[1] & 0xff) << 8 | bs[0] & 0xff) - 2) < 0) {
							break badHeader;
						}
						byte[] bs1 = new byte[i1];
						if (stream.read(bs1) != i1) {
							// On a short read the slot is set to an empty array, so getText
							// returns "" rather than retrying.
							langStrings[i] = new String[0];
							break shortRead;
						}
						// The string count is little-endian at bytes 1 and 2; byte 0 is the text
						// encoding.
						int i2 = (bs1[2] & 0xff) << 8 | bs1[1] & 0xff;
						langData = bs1;
						langStrings[i] = new String[i2];
						for (int i3 = 0; i3 < i2; i3++) {
							langStrings[i][i3] = readLanguageString(i3);
						}
					} catch (Exception e1) {
						try {
							stream.close();
						} catch (Exception e2) {
						}
						langData = null;
						return 0;
					} catch (Throwable e1) {
						try {
							stream.close();
						} catch (Exception e2) {
						}
						langData = null;
						throw e1;
					}
					try {
						stream.close();
					} catch (Exception e1) {
					}
					langData = null;
					return 0;
				}
				try {
					stream.close();
				} catch (Exception e1) {
				}
				langData = null;
				return -1;
			}
			try {
				stream.close();
			} catch (Exception e1) {
			}
			langData = null;
			return -1;
		}
		try {
			stream.close();
		} catch (Exception e1) {
		}
		langData = null;
		return -1;
	}

	/**
	 * String i reads start and end offsets, little-endian, at table entry (i+1)*2+1 of langData.
	 * Encoding 0 is platform default, 1 is UTF-16LE, 2 is modified UTF-8. Carriage returns become
	 * newlines.
	 */
	private static String readLanguageString(int i) {
		String s = "";
		if (langMode == 0) {
			return "BAADFOOD";
		}
		i++;
		int i1;
		// Only the first byte of each entry is range-checked, so a table that ends mid-entry can
		// throw.
		if ((i1 = i << 1) >= 0 && i1 < langData.length) {
			int i2 = (langData[i1 + 4] & 0xff) << 8 | langData[i1 + 3] & 0xff;
			int i3;
			if ((i3 = (langData[i1 + 2] & 0xff) << 8 | langData[i1 + 1] & 0xff) >= langData.length) {
				return "";
			}
			byte[] bs = new byte[i2 - i3];
			System.arraycopy(langData, i3, bs, 0, bs.length);
			switch (langData[0]) {
			case 0:
				s = new String(bs, 0, bs.length).replace('\r', '\n');
				break;
			case 1: {
				StringBuffer buffer = new StringBuffer(bs.length / 2);
				for (int i4 = 0; i4 < bs.length - 1; i4 += 2) {
					buffer.append((char) ((bs[i4 + 1] & 0xff) << 8 | bs[i4]
							& 0xff));
				}
				s = buffer.toString().replace('\r', '\n');
				break;
			}
			case 2: {
				byte[] bs1;
				(bs1 = new byte[bs.length + 2])[0] = (byte) (bs.length >>> 8);
				bs1[1] = (byte) bs.length;
				System.arraycopy(bs, 0, bs1, 2, bs.length);
				try {
					s = new DataInputStream(new ByteArrayInputStream(bs1))
							.readUTF().replace('\r', '\n');
				} catch (Exception e1) {
				}
				break;
			}
			default:
				break;
			}
			return s;
		}
		return "";
	}

	/**
	 * An id packs the file in bits 16 to 23 and the string index in the low 16 bits; for example,
	 * 196679 is file 3, string 71. Returns "" when the id is unknown.
	 */
	public static String getText(int i) {
		String s = "";
		int i1 = i & 0xffff;
		int i2 = i >> 16 & 0xff;
		if (langStrings != null && i2 >= 0 && i2 < langStrings.length) {
			if (langStrings[i2] == null) {
				// Only kind 4 files load lazily here, and the retry happens only if loading
				// produced a table.
				if (langKinds[i2] == 4) {
					loadLanguageFile(i2);
					if (langStrings[i2] != null) {
						s = getText(i);
					}
				}
			} else if (i1 >= 0 && i1 < langStrings[i2].length
					&& langStrings[i2][i1] != null) {
				s = langStrings[i2][i1];
			}
		}
		return s;
	}

	/**
	 * Prepares a player for slot i, sharing one with another slot when both use the same file
	 * number. The retry counter is never reset here, so after three failures across all calls the
	 * loop stops after one attempt.
	 */
	private static void prepareSoundPlayer(int i) {
		while (i >= 0) {
			int i1 = soundTable[i][0];
			int i2 = soundTable[i][1];
			int i3 = soundTable[i][2];
			int i4 = 1;
			if (soundStates[i][1] != -1) {
				i4 = 0;
			}
			if (i4 != 0) {
				for (int i5 = 0; i5 < soundCount; i5++) {
					if (soundStates[i5][1] == i2) {
						i4 = 0;
						soundStates[i][0] = i1;
						soundStates[i][1] = soundStates[i5][1];
						soundStates[i][2] = i5;
						break;
					}
				}
			}
			if (i4 != 0) {
				String s = "";
				// File names are zero-padded to two digits; number 3 with extension 0 gives
				// "/03.mid".
				if (i2 < 10) {
					s = "0";
				}
				String s1 = new StringBuffer().append("/").append(s).append(i2)
						.append(soundExtensions[i3]).toString();
				String s2 = soundMimeTypes[i3];
				InputStream stream = null;
				try {
					stream = instance.getClass()
							.getResourceAsStream(s1);
				} catch (Exception e1) {
				}
				try {
					// Throws on a missing stream, so a missing file leaves the player unset.
					stream.available();
					soundPlayers[i] = Manager.createPlayer(stream, s2);
				} catch (Exception e1) {
				}
				Player player = (Player) soundPlayers[i];
				try {
					player.realize();
				} catch (Exception e1) {
				}
				try {
					player.prefetch();
				} catch (Exception e1) {
				}
				if (!soundAutoplay) {
					try {
						player.addPlayerListener(instance);
					} catch (Exception e1) {
					}
				}
				soundPlayers[i] = player;
				soundStates[i][0] = i1;
				soundStates[i][2] = i;
				soundStates[i][1] = i2;
				try {
					stream.close();
				} catch (Exception e1) {
				}
			}
			// The loop stops once the shared or new player exists; otherwise every slot bound to
			// the failed file is cleared and the load retried.
			if (soundPlayers[soundStates[i][2]] != null) {
				break;
			}
			for (int i5 = 0; i5 < soundCount; i5++) {
				if (soundStates[i5][1] == soundStates[i][1]) {
					soundStates[i5][2] = -1;
					soundStates[i5][1] = -1;
					soundStates[i5][0] = -1;
				}
			}
			if (++soundRetryCount > 2) {
				break;
			}
		}
	}

	/**
	 * Starts sound id i only when its priority (column 3) beats every sound now playing.
	 * Lower-priority sounds are stopped first, and flag bits 3 and 4 of column 4 limit which ones.
	 */
	private static void playSound(int i) {
		Player player = null;
		int slot = findSoundIndex(i);
		int i1 = Integer.MIN_VALUE;
		if (slot >= 0) {
			for (int i2 = 0; i2 < soundCount; i2++) {
				if (soundFlags[i2] == 0) {
					int i3 = soundTable[i2][3];
					if (i1 < i3) {
						i1 = i3;
					}
				}
			}
			int i2 = 0;
			if (slot >= 0) {
				i2 = soundTable[slot][3] > i1 ? 1 : 0;
			}
			if (i2 != 0) {
				int requestedSlot;
				if ((requestedSlot = findSoundIndex(i)) >= 0) {
					int i4 = soundTable[requestedSlot][3];
					int i6 = (soundTable[requestedSlot][4] >> 3 & 1) == 1 ? 1
							: 0;
					for (int i7 = 0; i7 < soundCount; i7++) {
						int i8 = soundTable[i7][3] < i4 ? 1 : 0;
						// Only idle or queued sounds are candidates, plus any flagged 2
						// (finished), whatever its priority.
						if (soundFlags[i7] != 0 && soundFlags[i7] != 4) {
							i8 = 0;
						}
						if (soundFlags[i7] == 2) {
							i8 = 1;
						}
						if (i8 != 0) {
							int i9 = soundStates[i7][0];
							int i10;
							int i11 = ((i10 = soundTable[i7][4]) >> 3 & 1) == 1 ? 1
									: 0;
							int i12 = (i10 >> 4 & 1) == 1 ? 1 : 0;
							int i13 = 0;
							if (i12 != 0) {
								if (i11 != 0 && i6 != 0 || i11 == 0
										&& i6 == 0) {
									i13 = 1;
								}
							} else {
								i13 = 1;
							}
							if (i13 != 0) {
								int otherSlot;
								// findSoundIndex returns slot 0 for a match there, but this test
								// needs a value above 0, so the slot-0 sound is never stopped
								// here.
								if ((otherSlot = findSoundIndex(i9)) > 0) {
									if (deferSounds) {
										stopAllSounds();
									} else {
										soundFlags[otherSlot] = 1;
										haltSound(i9);
									}
								}
							}
						}
					}
				}
				int i4 = soundStates[slot][2];
				int i5 = 0;
				// Up to three tries to get the player to PREFETCHED (300), rebuilding it when
				// missing.
				while (i5 == 0 && soundWaitCount < 3) {
					if (i4 < 0) {
						prepareSoundPlayer(slot);
						i4 = soundStates[slot][2];
					}
					if (i4 >= 0 && soundPlayers[i4] != null
							&& (i5 = (player = (Player) soundPlayers[i4])
									.getState() == Player.PREFETCHED ? 1 : 0) == 0) {
						stopAllSounds();
					}
					soundWaitCount++;
				}
				soundWaitCount = 0;
				if (i5 != 0) {
					try {
						int state;
						if ((state = player.getState()) != Player.PREFETCHED
								&& state != Player.CLOSED) {
							player.prefetch();
						}
					} catch (Exception e1) {
						return;
					}
					try {
						player.setLoopCount(1);
						player.start();
						soundFlags[slot] = 0;
					} catch (Exception e1) {
					}
					// In autoplay mode the end time comes from column 7 in milliseconds, or from
					// the media duration. getDuration reports microseconds, hence the division by
					// 1000.
					if (soundAutoplay) {
						int i6;
						if ((i6 = soundTable[slot][7]) > 0) {
							soundEndTimes[slot] = System.currentTimeMillis()
									+ i6;
							return;
						}
						soundEndTimes[slot] = System.currentTimeMillis()
								+ player.getDuration() / 1000L;
					}
				}
			}
		}
	}

	/**
	 * Stops the player for sound id i. Unless bit 1 of column 4 keeps it resident, the player is
	 * released and the slot reset to -1.
	 */
	public static void stopSound(int i) {
		if (i >= 0) {
			int slot = findSoundIndex(i);
			int i1;
			if ((i1 = soundStates[slot][2]) >= 0) {
				Player player = (Player) soundPlayers[i1];
				try {
					if (player.getState() != Player.CLOSED) {
						player.stop();
					}
				} catch (Exception e1) {
				}
				soundFlags[slot] = 1;
				if ((soundTable[slot][4] >> 1 & 1) != 1) {
					try {
						if (player.getState() == Player.PREFETCHED) {
							player.deallocate();
						}
						if (player.getState() == Player.REALIZED
								|| player.getState() == Player.UNREALIZED) {
							player.close();
						}
					} catch (Exception e1) {
					}
					soundPlayers[slot] = null;
					soundStates[slot][0] = -1;
					soundStates[slot][1] = -1;
					soundStates[slot][2] = -1;
					soundFlags[slot] = -1;
				}
			}
		}
	}

	/**
	 * Used only when sounds run without autoplay. Event names are compared by reference with the
	 * PlayerListener constants, which works because those constants are interned strings.
	 */
	public void playerUpdate(Player player, String s, Object o) {
		if (!soundAutoplay && !screenPaused) {
			int i = -1;
			for (int i1 = 0; i1 < soundCount; i1++) {
				if (player == soundPlayers[i1]) {
					i = i1;
					break;
				}
			}
			int i1 = -1;
			int i2 = -1;
			for (int i3 = 0; i3 < soundCount; i3++) {
				if (i == soundStates[i3][2] && soundFlags[i3] == 0) {
					i2 = findSoundIndex(i1 = soundStates[i3][0]);
					break;
				}
			}
			if (i2 >= 0) {
				if (s == PlayerListener.STOPPED) {
					haltSound(i1);
					return;
				}
				if (s == PlayerListener.END_OF_MEDIA) {
					haltSound(i1);
					soundFlags[i2] = 2;
					advanceSound(i2);
					return;
				}
			}
			return;
		}
	}

	/**
	 * Keeps only the table rows whose resource exists, in order. Columns are id, file number,
	 * extension index, priority, flags, group, successor and length in milliseconds.
	 */
	public static void loadSoundTable() {
		int i = 0;
		int[][] is;
		int[] is1 = new int[(is = new int[][] { { 0, 0, 0, 0, 4, -1, 1, 32665 },
				{ 1, 1, 0, 0, 12, -1, -1, 27139 },
				{ 2, 2, 0, 0, 12, -1, -1, 43362 },
				{ 3, 3, 0, 3, 4, -1, -1, 2272 },
				{ 4, 11, 0, 5, 4, -1, -1, 4223 },
				{ 5, 20, 0, 3, 4, -1, -1, 3565 },
				{ 6, 21, 0, 3, 4, -1, -1, 3064 },
				{ 7, 22, 0, 3, 4, -1, -1, 4331 },
				{ 8, 23, 0, 2, 4, -1, -1, 702 },
				{ 9, 30, 0, 2, 4, -1, -1, 522 },
				{ 10, 31, 0, 2, 4, -1, -1, 710 },
				{ 11, 32, 0, 2, 4, -1, -1, 1399 },
				{ 12, 50, 0, 1, 4, -1, -1, 3109 },
				{ 13, 51, 0, 1, 4, -1, -1, 2433 },
				{ 14, 52, 0, 1, 4, -1, -1, 2082 },
				{ 15, 53, 0, 1, 4, -1, -1, 2948 } }).length];
		for (int i1 = 0; i1 < is.length; i1++) {
			String s = "";
			if (is[i1][1] < 10) {
				s = "0";
			}
			String s1 = new StringBuffer().append("/").append(s).append(
					is[i1][1]).append(soundExtensions[is[i1][2]]).toString();
			InputStream resourceAsStream;
			if ((resourceAsStream = instance.getClass()
					.getResourceAsStream(s1)) == null) {
				is1[i1] = 0;
			} else {
				is1[i1] = 1;
				i++;
				try {
					resourceAsStream.close();
				} catch (Exception e1) {
				}
			}
		}
		soundTable = new int[i][8];
		int i1 = 0;
		for (int i2 = 0; i2 < is.length; i2++) {
			if (is1[i2] == 1) {
				System.arraycopy(is[i2], 0, soundTable[i1], 0, is[i2].length);
				i1++;
			}
		}
		soundCount = soundTable.length;
		// The slot arrays are sized only on the first call; a later table with more rows would
		// overflow them.
		if (soundPlayers == null) {
			soundPlayers = new Object[soundCount];
			soundStates = new int[soundCount][4];
			soundFlags = new byte[soundCount];
			pausedSoundIds = new int[soundCount];
			soundEndTimes = new long[soundCount];
		}
		for (int i2 = 0; i2 < soundCount; i2++) {
			soundStates[i2][0] = -1;
			soundStates[i2][1] = -1;
			soundStates[i2][2] = -1;
			soundFlags[i2] = -1;
			pausedSoundIds[i2] = -1;
			soundEndTimes[i2] = -1L;
			soundPlayers[i2] = null;
		}
		System.gc();
		int i2 = 0;
		for (int i3 = 0; i3 < soundCount; i3++) {
			int i4;
			// Bit 0 of column 4 preloads the player; bit 2, or autoplay mode, requires the sound
			// thread.
			int i5 = ((i4 = soundTable[i3][4]) >> 2 & 1) == 1 ? 1 : 0;
			if ((i4 & 1) == 1 && soundPlayers[i3] == null) {
				prepareSoundPlayer(i3);
			}
			if (i5 != 0 || soundAutoplay) {
				i2 = 1;
			}
			ScreenTransition.progress = (i3 + 1) * 10 / soundCount + 90;
			Thread.yield();
		}
		if (i2 != 0) {
			if (soundThread == null) {
				soundThread = new SoundThread();
			}
			soundThread.start();
		}
		soundTableLoaded = true;
	}

	/**
	 * Plays sound id i if sound is switched on (setting 0). Members of the same group (column 5)
	 * are picked at random; playback goes through the thread or the queue.
	 */
	public static void playSoundGroup(int i) {
		int slot;
		if (i >= 0 && (slot = findSoundIndex(i)) >= 0) {
			int i1 = soundTable[slot][4];
			if (!getSettingFlag(0)) {
				return;
			}
			int i2 = (i1 >> 2 & 1) != 1 && !soundAutoplay ? 0 : 1;
			int i3 = i;
			if (soundTable[slot][5] >= 0) {
				Vector vector = new Vector(1, 1);
				int i4 = soundTable[slot][5];
				for (int i5 = 0; i5 < soundCount; i5++) {
					if (soundTable[slot][5] >= 0
							&& soundTable[i5][5] == i4) {
						vector.addElement(new Integer(soundTable[i5][0]));
					}
				}
				int size;
				if ((size = vector.size()) > 1) {
					i3 = ((Integer) vector.elementAt(GameCanvas.random(size)))
							.intValue();
				}
			}
			if (i2 != 0) {
				if (!SoundThread.running) {
					(soundThread = new SoundThread()).start();
				}
				SoundThread.requestPlay(i3);
			} else {
				queueSound(i3);
			}
			// A slot that is not playing is marked 4 (requested) so priority checks treat it as
			// busy.
			if (soundFlags[slot] != 0) {
				soundFlags[slot] = 4;
			}
		}
	}

	public static void haltSound(int i) {
		if (i >= 0) {
			int slot = findSoundIndex(i);
			if ((soundTable[slot][4] >> 2 & 1) == 1 || soundAutoplay) {
				SoundThread.requestStop(i);
				return;
			}
			stopSound(i);
		}
	}

	/**
	 * Chains slot i to its next sound. A successor id in column 6 wins; otherwise, if bit 3 is set
	 * and the slot finished (flag 2), a different member of its group is chosen.
	 */
	public static boolean advanceSound(int i) {
		boolean z = false;
		int i1 = soundStates[i][0];
		if (i >= 0) {
			int i3 = (soundTable[i][4] >> 3 & 1) == 1 ? 1 : 0;
			int i4 = soundFlags[i] == 2 ? 1 : 0;
			if (soundTable[i][6] > 0) {
				soundFlags[i] = 2;
				playSoundGroup(soundTable[i][6]);
				return true;
			}
			if (i3 != 0 && i4 != 0) {
				int i5 = i1;
				if (soundTable[i][5] >= 0) {
					int i6 = soundTable[i][5];
					Vector vector = new Vector(1, 1);
					for (int i7 = 0; i7 < soundCount; i7++) {
						if (soundTable[i][5] >= 0
								&& soundTable[i7][5] == i6
								&& i1 != soundTable[i7][0]) {
							vector.addElement(new Integer(soundTable[i7][0]));
						}
					}
					int size;
					if ((size = vector.size()) > 1) {
						// This retries until the pick differs from the current id. Since the list
						// excludes that id, the first pick already exits.
						for (; i5 == i1; i5 = ((Integer) vector
								.elementAt(GameCanvas.random(size)))
								.intValue()) {
						}
					}
				}
				if (i5 < 0) {
					i5 = soundTable[i][0];
				}
				soundFlags[i] = 2;
				playSoundGroup(i5);
				z = true;
			}
		}
		return z;
	}

	public static void stopAllSounds() {
		for (int i = 0; i < soundCount; i++) {
			haltSound(soundStates[i][0]);
		}
	}

	/**
	 * While deferSounds is set, only the highest-priority request is kept for flushPendingSound. An
	 * equal or lower priority never replaces the pending one.
	 */
	public static void queueSound(int soundId) {
		if (!screenPaused) {
			if (deferSounds) {
				int i = 1;
				if (pendingSoundId >= 0) {
					int pendingSlot = findSoundIndex(pendingSoundId);
					int newSlot = findSoundIndex(soundId);
					int i1 = soundTable[pendingSlot][3];
					if (soundTable[newSlot][3] <= i1) {
						i = 0;
					}
				}
				if (i != 0) {
					pendingSoundId = soundId;
				}
				return;
			}
			playSound(soundId);
		}
	}

	public static void flushPendingSound() {
		if (pendingSoundId >= 0) {
			playSound(pendingSoundId);
			pendingSoundId = -1;
		}
	}

	/**
	 * Halts sounds that are playing or requested, and remembers their ids. Slot 0, or any slot
	 * with bit 3 set, is marked 3 so it resumes. pauseStartTime records only the first of repeated
	 * pauses.
	 */
	public static void pauseSounds() {
		if (!screenPaused) {
			pauseStartTime = System.currentTimeMillis();
		}
		screenPaused = true;
		for (int i = 0; i < soundCount; i++) {
			if (soundFlags[i] == 0 || soundFlags[i] == 4) {
				int i1 = soundStates[i][0];
				pausedSoundIds[i] = i1;
				haltSound(i1);
				if ((soundTable[i][4] >> 3 & 1) == 1 || i == 0) {
					soundFlags[i] = 3;
				}
			}
		}
	}

	/**
	 * Restarts sounds marked 3 and shifts their autoplay end times by the paused duration.
	 */
	public static void resumeSounds() {
		screenPaused = false;
		for (int i = 0; i < soundCount; i++) {
			if (soundFlags[i] == 3) {
				int i1 = pausedSoundIds[i];
				if (soundAutoplay) {
					long elapsed = System.currentTimeMillis() - pauseStartTime;
					if (soundEndTimes[i] > 0L) {
						soundEndTimes[i] += elapsed;
					}
				}
				playSoundGroup(i1);
			}
		}
	}

	/**
	 * Maps a sound id to a slot, preferring the slot currently bound to that id, then the table
	 * row. Returns -1 if neither matches.
	 */
	public static int findSoundIndex(int i) {
		int i1 = -1;
		for (int i2 = 0; i2 < soundCount; i2++) {
			if (soundStates[i2][0] == i) {
				i1 = i2;
				break;
			}
		}
		if (i1 == -1) {
			for (int i2 = 0; i2 < soundCount; i2++) {
				if (soundTable[i2][0] == i) {
					return i2;
				}
			}
			return i1;
		}
		return i1;
	}

	/**
	 * Rebuilds the given screen as a list: eight header values, an optional continue entry when
	 * store i5 exists, then twelve scenario entries. Each entry is four ints: text, action, type,
	 * argument.
	 */
	private static void buildScenarioList(int screen, int gameMode) {
		int[] is = screenData[screen];
		int i2 = 56;
		int i3 = 8;
		int i4 = 0;
		int i5;
		int i6;
		int i7;
		int i8;
		int i9;
		if (gameMode == 2) {
			i5 = 5;
			i6 = 47;
			i7 = 20;
			i8 = 28;
			i9 = 103;
		} else {
			i5 = 6;
			i6 = 37;
			i7 = 21;
			i8 = 29;
			i9 = 101;
		}
		if (recordStoreExists(i5)) {
			i4 = 1;
			i2 += 4;
		}
		if (is.length != i2) {
			is = new int[i2];
		}
		fillLayoutDefaults(is, i6);
		if (i4 != 0) {
			is[8] = 3;
			is[9] = i7;
			is[10] = 101;
			is[11] = -1;
			i3 += 4;
		}
		for (int i10 = 0; i10 < 12; i10++) {
			is[i3] = i10 + 6;
			is[i3 + 1] = i8;
			is[i3 + 2] = i9;
			is[i3 + 3] = i10;
			i3 += 4;
		}
		screenData[screen] = is;
	}

	private static void fillLayoutDefaults(int[] is, int titleText) {
		is[0] = -1;
		is[1] = -1;
		is[2] = 55;
		is[3] = -1;
		is[4] = titleText;
		is[5] = -1;
		is[6] = 51;
		is[7] = -1;
	}

	/**
	 * Runs the command in the low byte of i; command 8 takes a transition argument in bits 8 to
	 * 15.
	 */
	static void handleCommand(int i) {
		switch (i & 0xff) {
		case 1:
			if (recordStoreExists(2 + GameCanvas.campaignId)) {
				showPrompt(196679, 68, 33);
				setRegionScroll(4, -1, 0, true);
				return;
			}
			runMenuAction(33);
			return;
		case 2:
			stopAllSounds();
			instance.destroyApp(false);
			return;
		case 3:
			GameCanvas.resetGame();
			screenStack.removeAllElements();
			menuOpen = false;
			currentScreen = -1;
			GameCanvas.exitToMenu = true;
			return;
		case 4: {
			if (currentScreen != 21) {
				UiHelper.saveGame();
			}
			int i1 = 4;
			while (--i1 >= 0) {
				UiHelper.slots[i1][0] = 0;
			}
			screenStack.removeAllElements();
			showScreen(1);
			stopAllSounds();
			playSoundGroup(0);
			return;
		}
		case 5: {
			popScreen();
			return;
		}
		case 6:
			if (!getSettingFlag(0)) {
				setSettingByte(0, 1);
				saveSettings();
			}
			showScreen(1);
			playSoundGroup(0);
			return;
		case 7:
			setSettingByte(0, 0);
			saveSettings();
			showScreen(1);
			return;
		case 8:
			GameCanvas.transition = new ScreenTransition(canvas, i >> 8 & 0xff, -1);
			return;
		case 11: {
			saveSettings();
			if (!getSettingFlag(0)) {
				stopAllSounds();
			} else if (((Integer) screenStack.elementAt(screenStack.size() - 3))
					.intValue() == 1 && soundFlags[0] != 0
					&& soundFlags[0] != 4) {
				playSoundGroup(0);
			}
			popScreen();
			return;
		}
		case 12: {
			loadSettings();
			popScreen();
			return;
		}
		case 13: {
			screenStack.push(new Integer(currentScreen));
			screenStack.push(new Integer(selectedItem));
			screenStack.push(new Integer(scrollY));
			showScreen(25);
			return;
		}
		case 14:
			activateSelection();
			return;
		case 15:
			if (!popScreen()) {
				handleCommand(3);
				return;
			}
			break;
		case 16:
			menuOpen = false;
			currentScreen = -1;
			GameCanvas.setState(4);
			return;
		case 17:
			if ((GameCanvas.gameMode & 0xf) == 1) {
				if (GameCanvas.scenarioIndex < 12) {
					menuOpen = false;
					currentScreen = -1;
					GameCanvas.setState(4);
					return;
				}
				screenStack.removeAllElements();
				menuOpen = true;
				showScreen(21);
				return;
			}
			screenStack.removeAllElements();
			menuOpen = true;
			showScreen(1);
			stopAllSounds();
			playSoundGroup(0);
			return;
		case 18:
			menuOpen = false;
			currentScreen = -1;
			closeMenu(false);
			menuActive = true;
			return;
		case 19:
			menuOpen = false;
			currentScreen = -1;
			screenStack.removeAllElements();
			GameCanvas.gameMode = 1;
			GameCanvas.gameStarted = true;
			GameCanvas.transition = new ScreenTransition(canvas, 3, 8);
			return;
		case 20:
			GameCanvas.gameStarted = true;
			menuOpen = false;
			currentScreen = -1;
			screenStack.removeAllElements();
			GameCanvas.gameMode = 2;
			GameCanvas.transition = new ScreenTransition(canvas, 4, 8);
			return;
		case 21:
			GameCanvas.gameStarted = true;
			menuOpen = false;
			currentScreen = -1;
			screenStack.removeAllElements();
			GameCanvas.gameMode = 3;
			GameCanvas.transition = new ScreenTransition(canvas, 5, 8);
			return;
		case 22:
			if (GameCanvas.gameMode == 1) {
				GameCanvas.campaignStats[1]++;
				GameCanvas.scenarioStats = GameCanvas.campaignStats;
				UiHelper.saveState();
			}
			showPrompt(67, 73, 8);
			setRegionScroll(4, -1, 0, true);
			return;
		case 23:
			if (currentScreen != 30 && currentScreen != 31) {
				UiHelper.saveGame();
			}
			screenStack.removeAllElements();
			showScreen(1);
			stopAllSounds();
			playSoundGroup(0);
			return;
		case 24:
			UiHelper.saveState();
			screenStack.removeAllElements();
			showScreen(1);
			return;
		case 25: {
			UiHelper.loadState();
			GameCanvas.campaignId = screenData[currentScreen][(selectedItem << 2) + 3];
			screenStack.push(new Integer(currentScreen));
			screenStack.push(new Integer(selectedItem));
			screenStack.push(new Integer(scrollY));
			if (GameCanvas.scenarioStats == null) {
				showScreen(19);
				return;
			}
			showScreen(20);
			return;
		}
		case 26:
			GameCanvas.resetGame();
			screenStack.removeAllElements();
			menuOpen = false;
			currentScreen = -1;
			GameCanvas.exitToMenu = true;
			return;
		case 27:
			handleCommand(15);
			return;
		case 28:
		case 29:
			GameCanvas.scenarioIndex = screenData[currentScreen][(selectedItem << 2) + 3];
			// The test uses the whole of i, so a command that carries upper bits does not match
			// these branches.
			if (i == 28) {
				if ((GameCanvas.scenarioMask & 1 << GameCanvas.scenarioIndex) > 0
						&& recordStoreExists(5)) {
					showPrompt(196679, 68, 11);
					setRegionScroll(4, -1, 0, true);
					return;
				}
			} else if (i == 29 && recordStoreExists(6)) {
				showPrompt(196679, 68, 12);
				setRegionScroll(4, -1, 0, true);
				return;
			}
			if (i == 28 && (GameCanvas.scenarioMask & 1 << GameCanvas.scenarioIndex) <= 0) {
				break;
			}
			if (i == 28) {
				GameCanvas.gameMode = 2;
			} else {
				GameCanvas.gameMode = 3;
			}
			GameCanvas.setState(3);
			menuOpen = false;
			currentScreen = -1;
			return;
		case 30:
			menuOpen = false;
			currentScreen = -1;
			menuStack.removeAllElements();
			openMenu(15);
			menuActive = true;
			return;
		case 31:
			GameCanvas.campaignId = 0;
			if (UiHelper.hasRecord(2 + GameCanvas.campaignId)) {
				screenStack.push(new Integer(currentScreen));
				screenStack.push(new Integer(selectedItem));
				screenStack.push(new Integer(scrollY));
				showScreen(3);
				return;
			}
			handleCommand(1);
			return;
		case 32:
			GameCanvas.gameStarted = true;
			GameCanvas.campaignId = 3;
			GameCanvas.scenarioIndex = 13;
			GameCanvas.gameMode = 4;
			GameCanvas.setState(3);
			menuOpen = false;
			currentScreen = -1;
			return;
		case 33: {
			GameCanvas.campaignId = screenData[currentScreen][(selectedItem << 2) + 3];
			screenStack.push(new Integer(currentScreen));
			screenStack.push(new Integer(selectedItem));
			screenStack.push(new Integer(scrollY));
			showScreen(4);
			return;
		}
		case 34: {
			GameCanvas.campaignId = screenData[currentScreen][(selectedItem << 2) + 3];
			screenStack.push(new Integer(currentScreen));
			screenStack.push(new Integer(selectedItem));
			screenStack.push(new Integer(scrollY));
			showScreen(5);
			return;
		}
		case 35: {
			detailUnitType = screenData[currentScreen][(selectedItem << 2) + 3];
			detailTitle = screenData[currentScreen][selectedItem << 2];
			screenStack.push(new Integer(currentScreen));
			screenStack.push(new Integer(selectedItem));
			screenStack.push(new Integer(scrollY));
			showScreen(18);
			return;
		}
		case 36:
			if (GameCanvas.gameMode == 4) {
				if (GameCanvas.showTutorial) {
					showPrompt(196650, 1, 28);
					return;
				}
				showPrompt(196650, 66, 28);
				return;
			}
			showPrompt(196650, 196678, 28);
			return;
		case 37:
			if (GameCanvas.script != null) {
				menuOpen = false;
				currentScreen = -1;
				GameCanvas.setState(19);
				GameCanvas.script.resume();
				return;
			}
			break;
		case 46:
			ImageCache.apply(ImageCache.find(screenData[1][(selectedItem << 2) + 3]));
			break;
		default:
			break;
		}
	}

	/**
	 * Draws an item of the given type, or measures it when graphics is null. Returns the item's
	 * height. The measuring pass also moves drawX, drawY and the clip edges for layout types.
	 */
	private static int drawScreenItem(Graphics graphics, int entry, int type,
			String label, int subIndex, int y, boolean selected, int action, int argument) {
		int i6 = 0;
		switch (type) {
		case 50:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 108: {
			int i7 = 33;
			i6 = layoutData[53][4] + 7;
			// Only items that overlap the visible band between drawY and contentBottom are drawn.
			int i8 = graphics != null && y > HG.drawY - i6
					&& y <= contentBottom ? 1 : 0;
			int i9 = 1;
			if (selected) {
				scrollToItem(y, i6);
			}
			if (i8 != 0) {
				switch (type) {
				case 50:
					break;
				case 102:
					i7 = 33 + (10 + layoutData[47][3]);
					break;
				case 103:
					i9 = (GameCanvas.scenarioMask & 1 << argument) > 0 ? 1 : 0;
				default:
					i7 += 10;
					break;
				}
				if (!selected) {
					i7 += 10;
				}
				int i13 = HG.drawX + i7;
				int i11 = i9;
				drawn: {
					if (graphics != null) {
						if (!selected) {
							i11 = 0;
						}
						int i17 = i11 != 0 ? 3 : 0;
						int i18 = GameCanvas.colors[i11 != 0 ? 9 : 7];
						int i19;
						if (label.equals(getText(35))) {
							i19 = GameCanvas.colors[i11 != 0 ? 51 : 49];
							i18 = GameCanvas.colors[50];
							i17 = 3;
						} else {
							i19 = GameCanvas.colors[i11 != 0 ? 8 : 7];
						}
						int i20 = 10;
						if (type == 50) {
							i19 = GameCanvas.colors[8];
							i18 = GameCanvas.colors[9];
							i17 = 3;
						}
						// slideTicks counts 10 down to 0 after a selection change, sliding the
						// selected row in by that many pixels.
						if (selected) {
							if (screenMoving) {
								slideTicks = 10;
							} else if (slideTicks > 0) {
								slideTicks--;
							}
							i20 = slideTicks;
							i13 += i20;
						}
						byte b1 = (byte) (GameCanvas.fontMetrics[2] >> 16);
						short s2 = layoutData[53][3];
						int i21 = i13;
						int i22 = HG.clipRight - s2 + i20;
						int i23 = i13 + (s2 >> 1);
						GameCanvas.drawSpriteClipped(graphics, 53, 0, i21, y,
								HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
						while ((i21 += s2) < i22) {
							GameCanvas.drawSpriteClipped(graphics, 53, 1, i21, y,
									HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
						}
						GameCanvas.drawSpriteClipped(graphics, 53, 2, HG.clipRight
								- s2 + i20, y, HG.clipX, HG.clipY,
								HG.clipWidth, HG.clipHeight);
						switch (type) {
						case 50: {
							short s3 = layoutData[53][4];
							int i24 = y;
							if (b1 > s3) {
								i24 = y + (s3 - b1 >> 1);
								s3 = b1;
							}
							setRegion(9 + HG.dialogRow, i23 + 5 + 15, i24,
									HG.clipRight - i23 - 5 - 10 - 15, s3, 401);
							graphics.setClip(HG.clipX, HG.clipY, HG.clipWidth,
									HG.clipHeight);
							drawTextItem(label, 9 + HG.dialogRow++, 2, graphics,
									i17, i19, i18);
							break drawn;
						}
						case 102:
							if (itemFlags[subIndex] == 2) {
								GameCanvas.drawSpriteClipped(graphics, 47, 1,
										i23 + 5 + 15, y
												+ (layoutData[53][4] - layoutData[47][4] >> 1),
										HG.clipX, HG.clipY, HG.clipWidth,
										HG.clipHeight);
							} else {
								GameCanvas.drawSpriteClipped(graphics, 47, 0,
										i23 + 5 + 15, y
												+ (layoutData[53][4] - layoutData[47][4] >> 1),
										HG.clipX, HG.clipY, HG.clipWidth,
										HG.clipHeight);
							}
							i23 += layoutData[47][3] + 3;
							break;
						default:
							break;
						}
						int i24;
						// An item entry with 0xFF in its second byte carries an icon index
						if ((i24 = screenData[currentScreen][(entry << 2) + 4 - 1]) > 0
								&& (i24 >> 8 & 0xff) == 255) {
							Image image = ImageCache.getIcon(i24 & 0xff);
							int i25 = y
									+ (layoutData[53][4] - image.getHeight() >> 1);
							graphics.setClip(HG.clipX, HG.clipY, HG.clipWidth,
									HG.clipHeight);
							graphics.drawImage(image, i23 + 5 + 15 - 1, i25,
									Graphics.TOP | Graphics.LEFT);
							i23 += image.getWidth() + 5;
						}
						// Once the slide-in ends, the selected label switches to the scrolling
						// region 1 so long text can marquee.
						if (selected && !screenMoving && slideTicks == 0) {
							if (selectedLabelLines == null) {
								selectedLabelLines = new String[] { label };
								short s3 = layoutData[53][4];
								int i25 = y;
								if (b1 > s3) {
									i25 = y + (s3 - b1 >> 1);
									s3 = b1;
								}
								setRegion(1, i23 + 5 + 15 - 1, i25,
										HG.clipRight - i23 - 5 - 10 - 15, s3, 145);
								setRegionScroll(1, -1, 0, true);
							}
							graphics.setClip(HG.clipX, HG.clipY, HG.clipWidth,
									HG.clipHeight);
							drawTextLines(selectedLabelLines, 1, 2, graphics, i17,
									i19, i18);
						} else {
							if (selected) {
								graphics.setClip(HG.clipX, HG.clipY,
										HG.clipWidth - (10 - slideTicks),
										HG.clipHeight);
							} else {
								graphics.setClip(HG.clipX, HG.clipY,
										HG.clipWidth, HG.clipHeight);
							}
							UiHelper.drawText(graphics, label, i23 + 5 + 15, y
									+ (layoutData[53][4] - b1 >> 1), 2, 0, i17,
									i19, i18);
						}
					}
				}
			}
			break;
		}
		case 51: {
			if (graphics == null) {
				screenData[currentScreen][(entry << 2) + 3] = HG.drawY;
				HG.drawY += layoutData[53][4] + 7;
				// Marks the flags of text region 4 so its bounds are set on the next draw
				regionBounds[28] = -1;
				break;
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.fonts[2].stringWidth(label);
			byte b1 = (byte) (GameCanvas.fontMetrics[2] >> 16);
			short s1 = layoutData[53][3];
			int i7 = 33;
			int i8 = HG.clipRight - s1;
			GameCanvas.fonts[2].stringWidth(label);
			int i9 = 33 + (s1 >> 1);
			GameCanvas.drawSprite(graphics, 53, 0, 33, argument, false);
			while ((i7 += s1) < i8) {
				GameCanvas.drawSprite(graphics, 53, 1, i7, argument, false);
			}
			GameCanvas.drawSprite(graphics, 53, 2, HG.clipRight - s1, argument, false);
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (regionBounds[28] == -1) {
				short s2 = layoutData[53][4];
				int i11 = argument;
				if (b1 > s2) {
					i11 = argument + (s2 - b1 >> 1);
					s2 = b1;
				}
				setRegion(4, i9 + 5 + 15, i11, HG.clipRight
						- (i9 + 5 + 10 + 15), s2, 145);
				setRegionScroll(4, -1, 0, true);
			}
			drawTextItem(label, 4, 2, graphics, 3, GameCanvas.colors[8], 9);
			break;
		}
		case 54:
			if (GameCanvas.sprites[54] != null) {
				short s1 = layoutData[54][4];
				short s2 = layoutData[54][3];
				int i7 = contentBottom - s1;
				int i8 = HG.drawY + 10;
				int i9 = contentBottom - 5;
				int barY = HG.drawY;
				if (graphics != null) {
					GameCanvas.drawSprite(graphics, 54, 2, 0, barY, false);
					while ((barY += s1) < i7) {
						GameCanvas.drawSprite(graphics, 54, 1, 0, barY, false);
					}
					GameCanvas.drawSprite(graphics, 54, 0, 0, contentBottom - s1, false);
					if (totalHeight > visibleHeight) {
						short s3 = layoutData[56][4];
						// Thumb position: scrollY 0 puts it at the top and
						// -(totalHeight-visibleHeight) at the bottom of the track.
						GameCanvas.drawSprite(graphics, 56, 0, 3, -scrollY
								* (i9 - i8 - s3) / (totalHeight - visibleHeight)
								+ i8, false);
					}
					break;
				}
				HG.drawX += s2 + 10;
			}
			break;
		case 55: {
			short s1 = layoutData[49][3];
			short s2 = layoutData[49][4];
			if (graphics != null) {
				GameCanvas.drawSprite(graphics, 49, 0,
						GameCanvas.screenWidth - s1 >> 1, 4, false);
				break;
			}
			HG.drawY += s2 + 4 + 8;
			break;
		}
		case 56: {
			int i7 = layoutData[46][4] / 2;
			if (graphics == null) {
				short s1 = layoutData[46][3];
				HG.drawY += i7;
				HG.drawX += s1;
				break;
			}
			drawPanel(graphics, null, HG.drawX, HG.drawY + i7, HG.clipRight,
					contentBottom, 9, -1, false);
			break;
		}
		case 57: {
			short s1 = layoutData[action][4];
			if (graphics == null) {
				short s2 = layoutData[46][3];
				short s3 = layoutData[46][4];
				HG.drawY = GameCanvas.screenHeight / 2;
				HG.drawX += s2;
				if (GameCanvas.sprites[54] != null) {
					HG.clipRight -= s2 + layoutData[54][3];
				} else {
					HG.clipRight -= s2;
				}
				contentBottom -= s3;
				if (HG.drawY < s1) {
					HG.drawY = s1;
				}
				break;
			}
			drawPanel(graphics, null, HG.drawX, HG.drawY, HG.clipRight,
					contentBottom, 15, 0, true);
			GameCanvas.drawSprite(graphics, action, 0, HG.drawX, HG.drawY - s1
					- layoutData[46][4], false);
			break;
		}
		case 58:
			if (graphics == null) {
				short s1 = layoutData[46][3];
				short s2 = layoutData[46][4];
				int i7 = 0;
				HG.drawY += s2 << 1;
				for (; (byte) (GameCanvas.fontMetrics[2] >> 16) + 4 >= s2 + i7; i7 += 3) {
				}
				HG.drawY += i7;
				HG.drawX += s1;
				if (GameCanvas.sprites[54] != null) {
					HG.clipRight -= s1 + layoutData[54][3];
				} else {
					HG.clipRight -= s1;
				}
				contentBottom -= s2;
				break;
			}
			drawPanel(graphics, label, HG.drawX, HG.drawY, HG.clipRight,
					contentBottom, 15, 1, true);
			break;
		case 61: {
			int i7 = -1;
			if (screenStack.empty()) {
				if (GameCanvas.targetUnit >= 0) {
					i7 = GameCanvas.targetUnit;
				} else if (GameCanvas.selectedUnit >= 0) {
					i7 = GameCanvas.selectedUnit;
				}
			}
			i6 = UiHelper.drawUnitPanel(graphics, i7, argument, y);
			break;
		}
		case 63:
			if (graphics != null) {
				graphics.drawLine(HG.drawX, y + (argument >> 1), HG.clipRight, y
						+ (argument >> 1));
			}
		case 62:
			i6 = argument;
			break;
		case 64:
		case 65:
		case 110: {
			byte b1 = (byte) (GameCanvas.fontMetrics[2] >> 16);
			String[] ss;
			// Returns height 0 when the entry has no wrapped text.
			if ((ss = itemSubLabels[subIndex]) == null) {
				i6 = 0;
				break;
			}
			i6 = b1 * ss.length + 5;
			if (graphics != null) {
				if (type == 110) {
					// Type 110 forces centred alignment through bits 8 to 15 of argument.
					argument = argument & ~0xff00 | 0x100;
				}
				int i9 = y;
				int length = ss.length;
				for (int i10 = 0; i10 < length; i10++) {
					if (i9 < contentBottom && i9 > 0) {
						int i11 = argument >> 8 & 0xff;
						int i12 = argument & 0xff;
						int lineX = HG.drawX;
						if (i11 == 1) {
							lineX += HG.clipRight - HG.drawX >> 1;
						}
						UiHelper.drawText(graphics, ss[i10], lineX, i9, 2,
								i11, i12, GameCanvas.colors[3],
								GameCanvas.colors[3]);
					}
					i9 += b1;
				}
			}
			break;
		}
		case 66: {
			String[] ss = itemSubLabels[subIndex];
			int i10 = y;
			short s2 = (short) argument;
			// argument packs two sprite frames: the low 16 bits for the ground sheet and the
			// high 16 bits for the overlay sheet. A negative value skips a frame.
			short s3 = (short) (argument >> 16);
			int lineHeight = UiHelper.getFontHeight(2);
			int i11 = 32 + lineHeight * ss.length + lineHeight + 14 + 1;
			if (graphics != null && y < GameCanvas.screenHeight) {
				if (label != null && label.length() > 0) {
					UiHelper.drawText(graphics, label, (GameCanvas.screenWidth
							- (HG.drawX + (GameCanvas.screenWidth - HG.clipRight)) >> 1)
							+ HG.drawX, y, 2, 1, 0, GameCanvas.colors[3],
							GameCanvas.colors[3]);
					i10 = y + lineHeight;
				}
				int left = HG.drawX;
				int top = HG.drawY;
				int i12 = GameCanvas.screenWidth
						- (GameCanvas.screenWidth - HG.clipRight);
				int i13 = GameCanvas.screenHeight
						- (GameCanvas.screenHeight - contentBottom);
				int i14 = layoutData[50][3] - 32 >> 1;
				int i15 = layoutData[50][4] - 32 >> 1;
				if (s2 >= 0) {
					GameCanvas.drawSpriteClipped(graphics, GameCanvas.GROUND_SHEET, s2,
							HG.drawX + i14, i10 + i15, left, top, i12, i13);
				}
				if (s3 >= 0) {
					GameCanvas.drawSpriteClipped(graphics, GameCanvas.OVERLAY_SHEET, s3,
							HG.drawX + i14, i10 + i15, left, top, i12, i13);
				}
				GameCanvas.drawSpriteClipped(graphics, 50, 0, HG.drawX, i10, left,
						top, i12, i13);
				int i16 = HG.drawX + i14 * 2 + 32 + 5;
				int i17 = i10;
				int right = HG.clipRight;
				int savedClipX = HG.clipX;
				int savedClipY = HG.clipY;
				int savedClipWidth = HG.clipWidth;
				int savedClipHeight = HG.clipHeight;
				int i23 = i17 + 32;
				int i28 = UiHelper.terrainClasses[action][1];
				int i29 = UiHelper.terrainClasses[action][0];
				short s4 = layoutData[44][3];
				short s5;
				int i30 = (s5 = layoutData[44][4]) - layoutData[42][4] >> 1;
				int i31 = s4 + 2 + String.valueOf(i28).getBytes().length
						* layoutData[42][3];
				int i32 = s4 + 2 + String.valueOf(i29).getBytes().length
						* layoutData[42][3];
				int i33;
				int i34;
				// If both stats do not fit on one row, they wrap onto two rows.
				if ((i34 = (i33 = i31 + i32 + 5) / (right - i16) + 1) > 1) {
					i33 = i31;
					int i35;
					if ((i35 = i31 + 5 + i32) < right - i16) {
						i33 = i35;
					}
				}
				int i35 = i34 * s5;
				int alignedX = alignX(i16, right, i33, 18);
				int i37 = i17 + (i23 - i17 >> 1) - (i35 >> 1);
				GameCanvas.drawSpriteClipped(graphics, 44, 3, alignedX, i37, savedClipX,
						savedClipY, savedClipWidth, savedClipHeight);
				int i38 = alignedX + (s4 + 2);
				int i39;
				if (i28 >= 0 && i29 >= 0) {
					i39 = i38 + UiHelper.drawNumberLabel(graphics, i28, i38, i37 + i30,
							2, savedClipX, savedClipY, savedClipWidth, savedClipHeight, 0, 42);
				} else {
					GameCanvas.drawSpriteClipped(graphics, 42, 10 + 2
							* layoutData[42][1], i38, i37 + i30, savedClipX, savedClipY,
							savedClipWidth, savedClipHeight);
					i39 = i38 + layoutData[42][3];
				}
				if (i39 + i32 > right) {
					i37 += s5 + 2;
					i39 = alignX(i16, right, i32, 18);
				} else {
					i39 += 5;
				}
				GameCanvas.drawSpriteClipped(graphics, 44, 1, i39, i37, savedClipX, savedClipY,
						savedClipWidth, savedClipHeight);
				int i40 = i39 + (s4 + 2);
				if (i29 >= 0) {
					UiHelper.drawNumberLabel(graphics, i29, i40, i37 + i30, 2, savedClipX,
							savedClipY, savedClipWidth, savedClipHeight, 0, 42);
				} else {
					GameCanvas.drawSpriteClipped(graphics, 42, 10 + 2
							* layoutData[42][1], i40, i37 + i30, savedClipX, savedClipY,
							savedClipWidth, savedClipHeight);
				}
				int i41 = i10 + (46 + i15 * 2);
				graphics.setClip(left, top, i12, i13);
				for (int i42 = 0; i42 < ss.length; i42++) {
					UiHelper.drawText(graphics, ss[i42], HG.drawX, i41, 2, 0,
							0, GameCanvas.colors[3], GameCanvas.colors[3]);
					i41 += lineHeight;
				}
			}
			i6 = i11 + 14;
			break;
		}
		case 67: {
			if (graphics != null) {
				GameCanvas.drawSpriteClipped(graphics, action, argument, HG.drawX + 5, y,
						HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
			}
			i6 = layoutData[action][4];
			break;
		}
		case 106: {
			int i9 = argument * 18;
			GameCanvas.fonts[2].stringWidth(label);
			byte b1 = (byte) (GameCanvas.fontMetrics[2] >> 16);
			int i10 = GameCanvas.unitTypes[i9];
			short s2 = layoutData[44][4];
			short s3 = layoutData[i10][4];
			int i11 = y + b1 + 4 + 2;
			int i12;
			int i13;
			if ((i12 = b1
					+ (4 + drawUnitStats(graphics, -1, argument, HG.drawX
							+ layoutData[i10][3], HG.clipRight, i11, i11 + s2,
							HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight,
							true, 12))) > s3) {
				i13 = i12 + 2 + 2;
			} else {
				i13 = s3 + 2 + 2;
			}
			if (graphics != null) {
				graphics.setClip(HG.clipX, HG.clipY, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				int i14;
				int i15;
				int i16;
				if (selected) {
					scrollToItem(y, i13);
					graphics.setColor(GameCanvas.colors[6]);
					graphics.fillRect(HG.drawX, y, contentWidth, i13 + 3);
					graphics.setColor(GameCanvas.colors[28]);
					graphics.drawRect(HG.drawX, y, contentWidth, i13 + 3);
					i14 = GameCanvas.colors[8];
					i15 = GameCanvas.colors[9];
					i16 = 1;
					if (currentScreen == 23) {
						drawUnitStats(graphics, -1, argument, HG.drawX
								+ layoutData[i10][3], HG.clipRight, i11,
								i11 + s2, HG.clipX, HG.clipY, HG.clipWidth,
								HG.clipHeight, true, 12);
					}
				} else {
					i14 = GameCanvas.colors[7];
					i15 = GameCanvas.colors[7];
					i16 = 0;
				}
				graphics.setColor(GameCanvas.colors[27]);
				graphics.drawLine(HG.drawX, y + i13 + 3, HG.clipRight, y
						+ i13 + 3);
				GameCanvas.drawSpriteClipped(graphics, i10, 5, HG.drawX, y,
						HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
				graphics.setClip(HG.clipX, HG.clipY, HG.clipWidth,
						HG.clipHeight);
				if (selected && !screenMoving) {
					if (selectedLabelLines == null) {
						selectedLabelLines = new String[] { label };
						setRegion(1, HG.drawX + layoutData[i10][3] + 5 - 1,
								y + 2, contentWidth
										- (layoutData[i10][3] + 5 - 1),
								b1 << 1, 17);
						setRegionScroll(1, -1, 0, true);
					}
					drawTextLines(selectedLabelLines, 1, 2, graphics, i16, i14, i15);
				} else {
					UiHelper.drawText(graphics, label, HG.drawX
							+ layoutData[i10][3] + 5, y + 2, 2, 0, i16, i14,
							i15);
				}
			}
			i13 += 7;
			i6 = i13;
			break;
		}
		case 107: {
			Font font;
			(font = GameCanvas.fonts[2]).stringWidth(label);
			byte b1;
			int i9 = (b1 = (byte) (GameCanvas.fontMetrics[2] >> 16)) + 4 + 2
					+ drawEquipmentStats(null, argument, HG.drawX + 5, HG.clipRight,
							b1 + 4, HG.clipX, HG.clipY, HG.clipWidth,
							HG.clipHeight, true);
			if (graphics != null) {
				int i10 = GameCanvas.colors[7];
				int i11 = GameCanvas.colors[7];
				int i12 = 0;
				if (selected) {
					scrollToItem(y, i9);
					graphics.setColor(GameCanvas.colors[6]);
					graphics.fillRect(HG.drawX, y, contentWidth, i9);
					graphics.setColor(GameCanvas.colors[28]);
					graphics.drawRect(HG.drawX, y, contentWidth, i9);
					i10 = GameCanvas.colors[8];
					i11 = GameCanvas.colors[9];
					i12 = 1;
				}
				graphics.setColor(GameCanvas.colors[27]);
				graphics.drawLine(HG.drawX, y + i9 + 3, HG.clipRight, y + i9
						+ 3);
				drawEquipmentStats(graphics, argument, HG.drawX + 5, HG.clipRight, y + b1
						+ 4, HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight,
						true);
				if (selected && !screenMoving) {
					if (selectedLabelLines == null) {
						selectedLabelLines = new String[] { label };
						setRegion(1, HG.drawX + 5 - 1, y + 2, contentWidth - 5
								- 1, b1 << 1, 17);
					}
					drawTextLines(selectedLabelLines, 1, 2, graphics, i12, i10, i11);
				} else {
					graphics.setClip(HG.clipX, HG.clipY, HG.clipWidth,
							HG.clipHeight);
					UiHelper.drawText(graphics, label, HG.drawX + 5, y + 2, 2,
							0, i12, i10, i11);
				}
			}
			i9 += 7;
			i6 = i9;
			break;
		}
		case 109:
			i6 = 0;
			break;
		default:
			break;
		}
		return i6;
	}

	/**
	 * Draws a frame from sheet 46 tiles between (left, top) and (right, bottom). titleStyle >= 0
	 * adds a title bar, style 1 being taller to fit the text; withScrollBar adds the scrollbar at
	 * the right screen edge.
	 */
	private static void drawPanel(Graphics graphics, String title, int left, int top,
			int right, int bottom, int edges, int titleStyle, boolean withScrollBar) {
		short s1 = layoutData[46][3];
		short s2 = layoutData[46][4];
		int i6 = 0;
		int i7 = top - s2;
		int i8 = left - s1;
		if (titleStyle >= 0) {
			if (GameCanvas.sprites[54] != null) {
				right += layoutData[54][3];
			}
			int i9 = i7 - s2;
			if (titleStyle == 1) {
				// Grows the bar in steps of 3 until the font's line height plus 4 fits.
				for (; (byte) (GameCanvas.fontMetrics[2] >> 16) + 4 >= s2 + i6; i6 += 3) {
				}
				i9 -= i6;
				i6 = 0;
				graphics.setColor(GameCanvas.colors[26]);
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				graphics.fillRect(i8, i9, right - i8 + s1, s2);
				for (; (byte) (GameCanvas.fontMetrics[2] >> 16) + 4 >= s2 + i6; i6 += 3) {
					GameCanvas.drawSprite(graphics, 46, 7, i8, i9 + s2 + i6, false);
					GameCanvas.drawSprite(graphics, 46, 7, right, i9 + s2 + i6, false);
				}
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				graphics.fillRect(i8 + s1, i9, right - i8 - s1, s2 + i6);
			}
			for (int i10 = i8 + s1; i10 <= right; i10 += s1) {
				if (i10 + s1 > right) {
					i10 = right - s1 + 1;
				}
				GameCanvas.drawSprite(graphics, 46, titleStyle * 3 + 1, i10, i9, false);
			}
			GameCanvas.drawSprite(graphics, 46, titleStyle * 3, i8, i9, false);
			GameCanvas.drawSprite(graphics, 46, titleStyle * 3 + 2, right, i9, false);
			if (title != null) {
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				byte b1 = (byte) (GameCanvas.fontMetrics[2] >> 16);
				graphics.fillRect(i8 + layoutData[46][3], i9
						+ (s2 + i6 - b1 >> 1), right - layoutData[46][3], b1 * 2);
				setRegion(4, i8 + layoutData[46][3], i9,
						right - layoutData[46][3], s2 + i6, 148);
				setRegionScroll(4, -1, 0, false);
				drawTextItem(title, 4, 2, graphics, 0, GameCanvas.colors[8], 0);
			}
			i7 = i9 + (s2 + i6);
		}
		// Bits of edges select the top, right, bottom and left edges of the frame
		if ((edges & 9) != 0) {
			GameCanvas.drawSprite(graphics, 46, 6, i8, i7, false);
		}
		if ((edges & 1) != 0) {
			for (int i9 = i8 + s1; i9 < right; i9 += s1) {
				GameCanvas.drawSprite(graphics, 46, 7, i9, i7, false);
			}
		}
		if ((edges & 3) != 0) {
			GameCanvas.drawSprite(graphics, 46, 8, right, i7, false);
		}
		for (int i9 = i7 + s2; i9 < bottom; i9 += s2) {
			if ((edges & 8) != 0) {
				GameCanvas.drawSprite(graphics, 46, 9, i8, i9, false);
			}
			for (int i10 = i8 + s1; i10 < right; i10 += s1) {
				GameCanvas.drawSprite(graphics, 46, 10, i10, i9, false);
			}
			if ((edges & 2) != 0) {
				GameCanvas.drawSprite(graphics, 46, 11, right, i9, false);
			}
		}
		if ((edges & 0xc) != 0) {
			GameCanvas.drawSprite(graphics, 46, 12, i8, bottom, false);
		}
		if ((edges & 4) != 0) {
			for (int i9 = i8 + s1; i9 < right; i9 += s1) {
				GameCanvas.drawSprite(graphics, 46, 13, i9, bottom, false);
			}
		}
		if ((edges & 6) != 0) {
			GameCanvas.drawSprite(graphics, 46, 14, right, bottom, false);
		}
		if (layoutData[54] == null || layoutData[56] == null
				|| GameCanvas.sprites[56] == null || GameCanvas.sprites[54] == null) {
			withScrollBar = false;
		}
		if (withScrollBar) {
			short s3 = layoutData[54][4];
			short s4 = layoutData[54][3];
			int i9 = drawY - s2;
			int i10;
			int i11 = (i10 = contentBottom + s2) - s3;
			int i12 = GameCanvas.screenWidth - s4;
			for (int i13 = i9; i13 < i11; i13 += s3) {
				GameCanvas.drawSprite(graphics, 54, 1, i12, i13, false);
			}
			GameCanvas.drawSprite(graphics, 54, 0, i12, i10 - s3, false);
			if (totalHeight > visibleHeight) {
				short s5 = layoutData[56][4];
				GameCanvas.drawSprite(graphics, 56, 0, i12 + 3, -scrollY
						* (i10 - i9 - s5) / (totalHeight - visibleHeight) + i9,
						false);
			}
		}
	}

	/**
	 * Draws the soft-key bar, or only measures it when graphics is null, and returns its height.
	 * Uses icons if sheet 47 is loaded, text otherwise.
	 */
	private static int drawBottomBar(Graphics graphics) {
		int i;
		if (GameCanvas.sprites[47] != null) {
			i = layoutData[53][4] - 5;
			if (graphics != null) {
				short s = layoutData[48][3];
				short s1 = layoutData[48][4];
				int i1 = s - layoutData[47][3] >> 1;
				int i2 = s1 - layoutData[47][4] >> 1;
				short s2 = layoutData[53][3];
				short s3 = layoutData[53][4];
				int i3 = GameCanvas.screenHeight - s1;
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				for (int i4 = 0; i4 < GameCanvas.screenWidth; i4 += s2) {
					GameCanvas.drawSprite(graphics, 53, 1, i4,
							GameCanvas.screenHeight - s3 + 5, false);
				}
				if (currentScreen != 35) {
					if (leftCommandIndex != -1 && leftCommandIcon != -1) {
						GameCanvas.drawSprite(graphics, 48, 0, 0, i3, false);
						GameCanvas.drawSprite(graphics, 47, leftCommandIcon, i1,
								i3 + i2, false);
					}
					if (rightCommandIndex != -1 && rightCommandIcon != -1) {
						GameCanvas.drawSprite(graphics, 48, 0,
								GameCanvas.screenWidth - s, i3, false);
						GameCanvas.drawSprite(graphics, 47, rightCommandIcon,
								GameCanvas.screenWidth - s + i1, i3 + i2, false);
					}
				}
			}
		} else {
			i = (byte) (GameCanvas.fontMetrics[2] >> 16);
			int i1 = GameCanvas.screenHeight - i;
			if (graphics != null) {
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				graphics.setColor(GameCanvas.colors[6]);
				graphics.fillRect(0, i1, GameCanvas.screenWidth, i);
				if (leftCommandIndex != -1 && leftCommandText != null) {
					UiHelper.drawText(graphics, leftCommandText, 0, i1, 2, 0,
							3, 0, 6);
				}
				if (rightCommandIndex != -1 && rightCommandText != null) {
					UiHelper.drawText(graphics, rightCommandText,
							GameCanvas.screenWidth, i1, 2, 2, 3, 0, 6);
				}
			}
		}
		return i;
	}

	/**
	 * Draws a unit's strength, moves, sight and value with icons, and returns the rows used.
	 * i >= 0 reads a live unit packed as player in the low 16 bits and index in the high;
	 * otherwise it reads type i1. Bits of i10: 1/2/4 align left/centre/right, 8/16/32 align
	 * top/centre/bottom.
	 */
	static int drawUnitStats(Graphics graphics, int i, int i1, int i2, int i3,
			int i4, int i5, int i6, int i7, int i8, int i9, boolean withCost, int i10) {
		int value;
		int sight;
		int moves;
		int strength;
		if (i >= 0) {
			value = UiHelper.computeUnitValue(i);
			sight = UiHelper.getSightRange(i);
			moves = UiHelper.getMovePoints(i);
			strength = GameCanvas.unitTypes[GameCanvas.units[(short) i][(short) (i >> 16) * 22 + 2]
					* 18 + 4];
			if (GameCanvas.units[(short) i][(short) (i >> 16) * 22 + 7] >= 0) {
				strength += GameCanvas.equipment[GameCanvas.units[(short) i][(short) (i >> 16) * 22 + 7]
						* 10 + 4];
			}
		} else {
			int i12 = i1 * 18;
			value = GameCanvas.unitTypes[i12 + 10];
			sight = GameCanvas.unitTypes[i12 + 12];
			moves = GameCanvas.unitTypes[i12 + 11];
			strength = GameCanvas.unitTypes[i12 + 4];
		}
		short s = layoutData[44][3];
		short s1;
		int i13 = (s1 = layoutData[44][4]) - layoutData[42][4] >> 1;
		int i15 = s + 2 + String.valueOf(strength).getBytes().length
				* layoutData[42][3];
		int i16 = s + 2 + String.valueOf(moves).getBytes().length
				* layoutData[42][3];
		int i17 = s + 2 + String.valueOf(sight).getBytes().length
				* layoutData[42][3];
		int i18 = s + 2 + String.valueOf(value).getBytes().length
				* layoutData[42][3];
		int i19 = i15 + i16 + i17 + 10;
		if (withCost) {
			i19 += i18 + 5;
		}
		int i20;
		// If the four stats exceed the width, the block wraps; the width used is the widest prefix
		// that still fits.
		if ((i20 = i19 / (i3 - i2) + 1) > 1) {
			i19 = i15;
			int i21;
			if ((i21 = i15 + 5 + i16) < i3 - i2) {
				i19 = i21;
			}
			int i22;
			if ((i22 = i19 + 5 + i17) < i3 - i2) {
				i19 = i22;
			}
			int i23;
			if (withCost && (i23 = i19 + 5 + i18) < i3 - i2) {
				i19 = i23;
			}
		}
		int i21 = i20 * s1;
		if (graphics != null) {
			int alignedX = alignX(i2, i3, i19, i10);
			int i22 = 0;
			if ((i10 & 8) > 0) {
				i22 = i4;
			} else if ((i10 & 0x20) > 0) {
				i22 = i5 - i21;
			} else if ((i10 & 0x10) > 0) {
				i22 = i4 + (i5 - i4 >> 1) - (i21 >> 1);
			}
			GameCanvas.drawSpriteClipped(graphics, 44, 0, alignedX, i22, i6, i7, i8, i9);
			int i23;
			int i24;
			if ((i24 = (i23 = alignedX + (s + 2))
					+ UiHelper.drawNumberLabel(graphics, strength, i23, i22 + i13, 2, i6,
							i7, i8, i9, 0, 42)) + i16 > i3) {
				i22 += s1 + 2;
				int i25 = i16;
				int i26;
				if ((i26 = i16 + 5 + i17) < i3 - i2) {
					i25 = i26;
				}
				int i27;
				if (withCost && (i27 = i25 + 5 + i18) < i3 - i2) {
					i25 = i27;
				}
				i24 = alignX(i2, i3, i25, i10);
			} else {
				i24 += 5;
			}
			GameCanvas.drawSpriteClipped(graphics, 44, 1, i24, i22, i6, i7, i8, i9);
			int i25;
			int i26;
			if ((i26 = (i25 = i24 + (s + 2))
					+ UiHelper.drawNumberLabel(graphics, moves, i25, i22 + i13, 2, i6,
							i7, i8, i9, 0, 42)) + i17 > i3) {
				i22 += s1 + 2;
				int i27 = i17;
				int i28;
				if (withCost && (i28 = i27 + 5 + i18) < i3 - i2) {
					i27 = i28;
				}
				i26 = alignX(i2, i3, i27, i10);
			} else {
				i26 += 5;
			}
			GameCanvas.drawSpriteClipped(graphics, 44, 2, i26, i22, i6, i7, i8, i9);
			int i27;
			int i28 = (i27 = i26 + (s + 2))
					+ UiHelper.drawNumberLabel(graphics, sight, i27, i22 + i13, 2, i6,
							i7, i8, i9, 0, 42);
			if (withCost) {
				if (i28 + i18 > i3) {
					i22 += s1 + 2;
					i28 = alignX(i2, i3, i18, i10);
				} else {
					i28 += 5;
				}
				GameCanvas.drawSpriteClipped(graphics, 44, 4, i28, i22, i6, i7, i8, i9);
				UiHelper.drawNumberLabel(graphics, value, i28 + (s + 2), i22 + i13,
						GameCanvas.money[GameCanvas.currentPlayer] < value ? 1 : 2,
						i6, i7, i8, i9, 0, 42);
			}
		}
		return i21;
	}

	/**
	 * Flag bit 1 aligns left, 4 aligns right and 2 centres. Left alignment is the default.
	 */
	private static int alignX(int left, int right, int width, int align) {
		if ((align & 1) > 0) {
			return left;
		}
		if ((align & 4) > 0) {
			return right - width;
		}
		if ((align & 2) > 0) {
			return left + (right - left >> 1) - (width >> 1);
		}
		return left;
	}

	/**
	 * Draws equipment stats right to left from i2, wrapping down a row when the next one would
	 * pass i1. With graphics null, it returns only the estimated height.
	 */
	static int drawEquipmentStats(Graphics graphics, int i, int i1, int i2, int i3,
			int i4, int i5, int i6, int i7, boolean withPrice) {
		short s = layoutData[44][3];
		short s1;
		int i9 = (s1 = layoutData[44][4]) - layoutData[42][4] >> 1;
		int i10 = i2;
		int i12 = i3;
		int i13 = s + 2
				+ String.valueOf(GameCanvas.equipment[i * 10 + 3]).getBytes().length
				* layoutData[42][3];
		int i14 = s + 2
				+ String.valueOf(GameCanvas.equipment[i * 10 + 6]).getBytes().length
				* layoutData[42][3];
		int i15 = s + 2
				+ String.valueOf(GameCanvas.equipment[i * 10 + 5]).getBytes().length
				* layoutData[42][3];
		int i16 = s + 2
				+ String.valueOf(GameCanvas.equipment[i * 10 + 4]).getBytes().length
				* layoutData[42][3];
		if (graphics == null) {
			int i17 = 0;
			if (withPrice) {
				i17 = i13 + 5;
			}
			if (GameCanvas.equipment[i * 10 + 6] > 0) {
				i17 += i14 + 5;
			}
			if (GameCanvas.equipment[i * 10 + 5] > 0) {
				i17 += i15 + 5;
			}
			if (GameCanvas.equipment[i * 10 + 4] > 0) {
				i17 += i16 + 5;
			}
			return (i17 / (i2 - i1) + 1) * (s1 + 2);
		}
		if (withPrice) {
			int i17 = GameCanvas.money[GameCanvas.currentPlayer] < GameCanvas.equipment[i * 10 + 3] ? 1
					: 2;
			i10 = i2
					- (UiHelper.drawNumberLabel(graphics, GameCanvas.equipment[i * 10 + 3],
							i2, i3 + i9, i17, i4, i5, i6, i7, 2, 42) + 2 + s);
			GameCanvas.drawSpriteClipped(graphics, 44, 4, i10, i3, i4, i5, i6, i7);
			i10 -= 5;
		}
		if (GameCanvas.equipment[i * 10 + 6] > 0) {
			if (i10 - i14 < i1) {
				i3 += s1 + 2;
				i10 = i2;
			}
			i10 -= UiHelper.drawNumberLabel(graphics, GameCanvas.equipment[i * 10 + 6],
					i10, i3 + i9, 2, i4, i5, i6, i7, 2, 42) + 2 + s;
			GameCanvas.drawSpriteClipped(graphics, 44, 2, i10, i3, i4, i5, i6, i7);
			i10 -= 5;
		}
		if (GameCanvas.equipment[i * 10 + 5] > 0) {
			if (i10 - i15 < i1) {
				i3 += s1 + 2;
				i10 = i2;
			}
			i10 -= UiHelper.drawNumberLabel(graphics, GameCanvas.equipment[i * 10 + 5],
					i10, i3 + i9, 2, i4, i5, i6, i7, 2, 42) + 2 + s;
			GameCanvas.drawSpriteClipped(graphics, 44, 1, i10, i3, i4, i5, i6, i7);
			i10 -= 5;
		}
		if (GameCanvas.equipment[i * 10 + 4] > 0) {
			if (i10 - i16 < i1) {
				i3 += s1 + 2;
				i10 = i2;
			}
			GameCanvas.drawSpriteClipped(graphics, 44, 0, i10
					- (UiHelper.drawNumberLabel(graphics, GameCanvas.equipment[i * 10 + 4],
							i10, i3 + i9, 2, i4, i5, i6, i7, 2, 42) + 2 + s),
					i3, i4, i5, i6, i7);
		}
		return i3 + (s1 + 2) - i12;
	}

	/**
	 * Draws the fixed three-line panel while a screen or overlay 19 is open.
	 */
	static void drawDialog(Graphics graphics) {
		if (menuOpen || GameCanvas.returnState == 19) {
			int i = GameCanvas.screenWidth >> 1;
			int i1 = GameCanvas.screenHeight >> 1;
			int lineHeight = UiHelper.getFontHeight(2);
			drawPanel(graphics, null, 16, i1 - 3 * lineHeight,
					GameCanvas.screenWidth - 16, i1 + lineHeight * 3, 15, -1, false);
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			UiHelper.drawText(graphics, getText(64), i, i1 - lineHeight * 2, 2, 5, 0, 0, 0);
			UiHelper.drawText(graphics, getText(65), i, i1, 2, 5, 0, 0, 0);
			UiHelper.drawText(graphics, getText(131121), i, i1 + lineHeight * 2, 2, 5, 0, 0, 0);
		}
	}

	private static String[] buildDialogText(int i, Font font, int i1) {
		String[] ss = null;
		switch (i) {
		case 0: {
			// The year is taken from characters 8 and 9 of this fixed date string.
			char[] cs = new String("22-07-2011").toCharArray();
			ss = wrapText(new StringBuffer().append("(c) 20").append(
					cs[8]).append(cs[9]).append(",\n").append(getText(4))
					.append("\n").append(getText(0)).append("\n").append("v.")
					.append(instance.getAppProperty("MIDlet-Version"))
					.toString(), font, i1, 0);
			break;
		}
		case 1: {
			ss = wrapText(new StringBuffer().append(getText(131118))
					.append(", ").append(getText(131125)).append(": ")
					.append(getText(131147)).append(", ").append(getText(131139))
					.append("\n\n").append(getText(131119)).append(", ")
					.append(getText(131127)).append(": ").append(getText(131148))
					.append(", ").append(getText(131140)).append("\n\n")
					.append(getText(131120)).append(", ").append(getText(131123))
					.append(": ").append(getText(131149)).append(", ")
					.append(getText(131141)).append("\n\n").append(getText(131117))
					.append(", ").append(getText(131129)).append(": ")
					.append(getText(131144)).append(", ").append(getText(131136))
					.append("\n\n").append(getText(131122)).append(": ")
					.append(getText(131150)).append(", ").append(getText(131142))
					.append("\n\n").append(getText(131124)).append(": ")
					.append(getText(131151)).append(", ").append(getText(131143))
					.append("\n\n").append(getText(131128)).append(": ")
					.append(getText(131146)).append(", ").append(getText(131137))
					.append("\n\n").append(getText(131130)).append(": ")
					.append(getText(131145)).append(", ").append(getText(131138))
					.append("\n\n").append(getText(131116)).append(", ")
					.append(getText(131126)).append(": ").append(getText(49))
					.append(", ").append(getText(131135)).append("\n\n")
					.append(getText(131132)).append(": ").append(getText(131114))
					.append("\n\n").append(getText(131131)).append(": ")
					.append(getText(131112)).append("\n\n").append(getText(131121))
					.append(": ").append(getText(131113)).append("\n\n")
					.append(getText(131133)).append(": ").append(getText(131115))
					.append("\n\n").append(getText(131134)).append(": ")
					.append(getText(2)).toString(), font, i1, 0);
			break;
		}
		case 4: {
			int i2 = menuData[8][3];
			ss = wrapText(new StringBuffer().append(getText(196709))
					.append(": ")
					.append(GameCanvas.equipment[GameCanvas.units[(short) i2][(short) (i2 >> 16) * 22 + 7] * 10 + 3] / 2)
					.toString(), font, i1, 0);
			break;
		}
		case 5: {
			String s = new StringBuffer().append(getText(196703)).append(" ")
					.append(GameCanvas.turnNumber).append("\n").toString();
			if (GameCanvas.gameMode != 3) {
				s = new StringBuffer().append(s).append(getText(196704))
						.append(" ").append(GameCanvas.turnLimit - GameCanvas.turnNumber)
						.append("\n\n").toString();
			}
			String s1 = new StringBuffer().append(s).append(getText(196702))
					.append(" ").append(GameCanvas.score).append("\n")
					.append(getText(196700)).append(" ")
					.append(GameCanvas.money[GameCanvas.currentPlayer]).toString();
			if (GameCanvas.gameMode != 4 && GameCanvas.gameMode != 3) {
				s1 = new StringBuffer().append(s1).append("\n\n")
						.append(getText(196701)).append("\n")
						.append(getText(GameCanvas.objectiveText)).append("\n")
						.append(getText(196699)).append("\n")
						.append(getText(GameCanvas.secondaryText)).toString();
			}
			ss = wrapText(s1, font, i1, 0);
			break;
		}
		case 6: {
			ss = wrapText(new StringBuffer().append(getText(71)).append(" ")
					.append(GameCanvas.scenarioStats[0]).append("\n\n")
					.append(getText(196687)).append(" ")
					.append(GameCanvas.scenarioStats[1]).append("\n")
					.append(getText(196688)).append(" ")
					.append(GameCanvas.scenarioStats[2]).append("\n")
					.append(getText(196684)).append(" ")
					.append(GameCanvas.scenarioStats[3]).append("\n\n")
					.append(getText(196685)).append(" ")
					.append(GameCanvas.scenarioStats[4]).append("\n")
					.append(getText(196686)).append(" ")
					.append(GameCanvas.scenarioStats[5]).toString(), font, i1, 0);
			break;
		}
		case 7: {
			// Condition as a percentage of the type's maximum; 100% maps to text offset 0, and
			// lower values give higher offsets up to 3.
			int i2 = GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 5] * 100
					/ GameCanvas.buildingTypes[GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 4] * 9 + 3];
			int i3 = 3 - i2 * 3 / 100;
			int i4 = GameCanvas.buildingTypes[GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 4] * 9 + 2]
					* i2 / 100;
			ss = wrapText(new StringBuffer().append(getText(196694))
					.append(" ").append(getText(i3 + 196695)).append("\n")
					.append(getText(196693)).append(" ").append(i4).append("\n")
					.append(getText(196690)).append(" ")
					.append(UiHelper.getBuildingDefense(GameCanvas.selectedBuilding))
					.append("\n\n")
					.append(getText(GameCanvas.buildingTypes[GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 4] * 9 + 1]))
					.toString(), font, i1, 0);
			break;
		}
		case 8: {
			int i2 = 0;
			if (GameCanvas.selectedUnit >= 0) {
				int i3;
				if ((i3 = GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 7]) >= 0) {
					i2 = GameCanvas.equipment[i3 * 10 + 3] / 2;
				} else {
					i2 = UiHelper.computeUnitValue(GameCanvas.selectedUnit);
				}
			}
			ss = wrapText(new StringBuffer().append(getText(1)).append("\n")
					.append(getText(196709)).append(": ").append(i2)
					.toString(), font, i1, 0);
			break;
		}
		default:
			break;
		}
		return ss;
	}

	/**
	 * Counts entries of screen i with type 50 to 199; these make up itemCount.
	 */
	private static int countScreenItems(int i) {
		int i1 = 0;
		int[] is;
		int i2 = (is = screenData[i]).length / 4;
		int i3 = 0;
		for (int i4 = 0; i4 < i2; i4++) {
			int i5 = is[i3 + 2];
			i3 += 4;
			if (i5 > 49 && i5 < 200) {
				i1++;
			}
		}
		return i1;
	}

	/**
	 * Types 100 to 199 are the focusable entries.
	 */
	private static int countInteractive(int i) {
		int i1 = 0;
		int[] is;
		int i2 = (is = screenData[i]).length / 4;
		int i3 = 0;
		for (int i4 = 0; i4 < i2; i4++) {
			int i5 = is[i3 + 2];
			i3 += 4;
			if (i5 > 99 && i5 < 200) {
				i1++;
			}
		}
		return i1;
	}

	private static String getItemText(int i, int i1) {
		String s = "";
		int[] is;
		int i2;
		if ((i2 = (is = screenData[i])[i1 << 2]) >= 0) {
			s = getText(i2);
		}
		return s;
	}

	/**
	 * Returns the position of the first entry on screen 1 whose text id is 196671, or -1. Both
	 * arguments are ignored.
	 */
	static int findFirstCampaignSlot(int i, int i1) {
		if (1 >= screenData.length) {
			return -1;
		}
		int[] is = screenData[1];
		for (int i2 = 0; i2 < is.length; i2 += 4) {
			if (is[i2] == 196671) {
				return i2 / 4;
			}
		}
		return -1;
	}

	/**
	 * Inserts a type-101 entry at position i1 on screen 1. Positions 0 to the current count are
	 * accepted, the count itself appending.
	 */
	static void insertMenuEntry(int i, int i1, int i2, int i3, int i4, int i5) {
		if (1 >= screenData.length) {
			return;
		}
		int[] is = screenData[1];
		int i6;
		if ((i6 = i1 << 2) >= 0 && i6 <= is.length) {
			int[] is1 = new int[is.length + 4];
			if (i6 == 0) {
				System.arraycopy(is, 0, is1, 4, is.length);
			} else if (i6 == is.length) {
				System.arraycopy(is, 0, is1, 0, is.length);
			} else {
				System.arraycopy(is, 0, is1, 0, i6);
				System.arraycopy(is, i6, is1, i6 + 4, is.length - i6);
			}
			is1[i6] = i2;
			is1[i6 + 1] = i3;
			is1[i6 + 2] = 101;
			is1[i6 + 3] = i5;
			screenData[1] = is1;
			return;
		}
	}

	/**
	 * Moves focus to the next focusable entry and wraps around. Without focusable entries it
	 * scrolls down 40 pixels instead, limited to the content end.
	 */
	static void selectNext() {
		if (countInteractive(currentScreen) > 0) {
			int[] is = screenData[currentScreen];
			if (++selectedItem > lastSelectable) {
				selectedItem = firstSelectable;
			}
			selectedLabelLines = null;
			screenMoving = true;
			int i1;
			// The recursion is bounded because countInteractive ensures at least one focusable
			// entry exists.
			if ((i1 = is[(selectedItem << 2) + 2]) <= 99 || i1 >= 200) {
				selectNext();
			}
			return;
		}
		if (totalHeight > visibleHeight) {
			scrollY -= 40;
			int i1 = -(totalHeight - visibleHeight);
			if (scrollY < i1) {
				scrollY = i1;
			}
		}
	}

	static void selectPrevious() {
		if (countInteractive(currentScreen) > 0) {
			int[] is = screenData[currentScreen];
			if (--selectedItem < firstSelectable) {
				selectedItem = lastSelectable;
			}
			selectedLabelLines = null;
			screenMoving = true;
			int i1;
			if ((i1 = is[(selectedItem << 2) + 2]) <= 99 || i1 >= 200) {
				selectPrevious();
			}
			return;
		}
		if ((scrollY += 40) > 0) {
			scrollY = 0;
		}
	}

	static void activateSelection() {
		if (selectedItem >= 0) {
			int[] is = screenData[currentScreen];
			int i = selectedItem << 2;
			int i1 = is[i + 1];
			int i2 = is[i + 3];
			switch (is[i + 2]) {
			case 59:
			case 61:
			case 106:
			case 107:
				menuData[i1][3] = i2;
				openMenu(i1);
				menuActive = true;
				return;
			case 100: {
				screenStack.push(new Integer(currentScreen));
				screenStack.push(new Integer(selectedItem));
				screenStack.push(new Integer(scrollY));
				showScreen(i1);
				return;
			}
			case 101:
			case 103:
			case 108:
				handleCommand(i1);
				return;
			case 102: {
				int i4 = -1;
				for (int i5 = 0; i5 <= selectedItem; i5++) {
					if (is[(i5 << 2) + 2] == 102) {
						i4++;
					}
				}
				int count = countScreenItems(currentScreen);
				if (i2 >= 0) {
					int i5 = 0;
					for (int i6 = 0; i6 < count; i6++) {
						if (is[(i6 << 2) + 2] == 102) {
							if (is[(i6 << 2) + 3] == i2) {
								itemFlags[i5] = 2;
							}
							i5++;
						}
					}
				}
				itemFlags[i4] = 1;
				switch (i1) {
				case 0:
					setSettingByte(0, 0);
					return;
				case 1:
					setSettingByte(0, 1);
					return;
				case 2:
					setSettingByte(1, 1);
					return;
				case 3:
					setSettingByte(1, 0);
					return;
				case 6:
					setSettingByte(3, 1);
					return;
				case 7:
					setSettingByte(3, 0);
					return;
				case 8:
					setSettingByte(4, 1);
					return;
				case 9:
					setSettingByte(4, 0);
					return;
				default:
					return;
				}
			}
			case 104:
				menuOpen = false;
				currentScreen = -1;
				break;
			case 105:
				break;
			default:
				return;
			}
			openMenu(i1);
			menuActive = true;
			return;
		}
	}

	/**
	 * Draws every item in order, with y starting at the scrolled drawY. The clip keeps items
	 * inside the content area with a 1-pixel margin.
	 */
	static void drawScreen(Graphics graphics) {
		if (currentScreen == -1) {
			return;
		}
		int[] is = screenData[currentScreen];
		int i = itemCount;
		int i1 = scrollY + drawY;
		int i2 = 0;
		int i3 = 0;
		for (int i4 = 0; i4 < i; i4++) {
			int i5 = is[(i4 << 2) + 2];
			boolean z = i4 == selectedItem;
			int i6 = 0;
			String s = null;
			if (itemLabels != null && itemLabels[i4] != null) {
				s = itemLabels[i4];
			}
			switch (i5) {
			case 64:
			case 65:
			case 110:
				i6 = i2++;
				break;
			case 66:
				s = getItemText(currentScreen, i4);
				i6 = i2++;
				break;
			case 102:
				i6 = i3++;
				break;
			default:
				break;
			}
			clipX = drawX - 1;
			clipY = (i1 < drawY ? drawY : i1) - 1;
			clipWidth = contentWidth + 2;
			clipHeight = contentBottom - clipY + 2;
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			i1 += drawScreenItem(graphics, i4, i5, s, i6, i1, z,
					is[(i4 << 2) + 1], is[(i4 << 2) + 3]);
		}
		HG.dialogRow = 0;
		if (currentScreen != 34 && currentScreen != 35 && currentScreen != 36
				&& currentScreen != 37) {
			drawBottomBar(graphics);
		}
		screenMoving = false;
	}

	/**
	 * Eases scrollY halfway toward the offset that keeps the item at itemY with height itemHeight
	 * visible, and requests a redraw while moving.
	 */
	private static void scrollToItem(int itemY, int itemHeight) {
		int i2 = totalHeight - visibleHeight;
		int i3;
		if ((i3 = drawY + visibleHeight + scrollY - itemHeight - itemY) < -i2) {
			i3 = -i2;
		}
		if (i3 > 0) {
			i3 = 0;
		}
		int i4 = scrollY - i3 >> 1;
		scrollY -= i4;
		screenMoving = screenMoving || i4 != 0;
	}

	/**
	 * Restores the previous screen from a triple that was pushed as screen, selection, scroll;
	 * they pop in reverse order.
	 */
	static boolean popScreen() {
		if (!screenStack.empty()) {
			int savedScroll = ((Integer) screenStack.pop()).intValue();
			int savedSelection = ((Integer) screenStack.pop()).intValue();
			showScreen(((Integer) screenStack.pop()).intValue());
			selectedItem = savedSelection;
			scrollY = savedScroll;
			return true;
		}
		return false;
	}

	/**
	 * Switches to screen and rebuilds its items, labels, toggle states and measured height. It
	 * also resets the soft keys and selects the first focusable entry.
	 */
	static void showScreen(int screen) {
		HG.itemFlags = null;
		itemLabels = null;
		itemSubLabels = null;
		itemCount = 0;
		currentScreen = screen;
		scrollY = 0;
		drawY = 0;
		drawX = 0;
		clipRight = GameCanvas.screenWidth;
		contentBottom = GameCanvas.screenHeight;
		rightCommandIndex = -1;
		leftCommandIndex = -1;
		rightCommandIcon = -1;
		leftCommandIcon = -1;
		rightCommandText = null;
		leftCommandText = null;
		lastSelectable = -1;
		firstSelectable = -1;
		selectedLabelLines = null;
		switch (screen) {
		case 1:
			GameCanvas.returnState = -1;
			GameCanvas.viewX = 0;
			GameCanvas.viewY = 0;
			GameCanvas.pathCache = null;
			GameCanvas.gameStarted = false;
			GameCanvas.showTutorial = true;
			GameCanvas.tileStates = null;
			break;
		case 3: {
			int[] is = screenData[screen];
			int i3 = 12;
			int i4 = 8;
			boolean hasSave;
			if (hasSave = UiHelper.hasRecord(2)) {
				i3 += 4;
			}
			if (is.length != i3) {
				is = new int[i3];
			}
			fillLayoutDefaults(is, 19);
			if (hasSave) {
				is[8] = 22;
				is[9] = 19;
				is[10] = 101;
				is[11] = 0;
				i4 += 4;
			}
			is[i4] = 58;
			is[i4 + 1] = 1;
			is[i4 + 2] = 101;
			is[i4 + 3] = 0;
			screenData[screen] = is;
			GameCanvas.pathCache = null;
			break;
		}
		case 4:
			buildScenarioList(screen, 2);
			break;
		case 5:
			buildScenarioList(screen, 3);
			break;
		case 7:
			for (int i2 = 9; i2 <= 13; i2++) {
				setRegionScroll(i2, -1, 0, true);
			}
			HG.dialogRow = 0;
			break;
		case 18: {
			int[] is;
			if ((is = screenData[screen]).length != 24) {
				is = new int[24];
			}
			fillLayoutDefaults(is, detailTitle);
			is[8] = -1;
			is[9] = -1;
			is[10] = 54;
			is[11] = -1;
			is[12] = -1;
			is[13] = -1;
			is[14] = 56;
			is[15] = -1;
			int i3 = detailUnitType * 18;
			is[16] = GameCanvas.unitTypes[i3 + 2];
			is[17] = -1;
			is[18] = 61;
			is[19] = detailUnitType;
			screenData[screen] = is;
			break;
		}
		case 19: {
			int i2 = 0;
			switch (GameCanvas.campaignId) {
			case 0:
				i2 = 19;
				break;
			case 1:
				i2 = 19;
				break;
			case 2:
				i2 = 19;
				break;
			default:
				break;
			}
			screenData[screen][4] = i2;
			break;
		}
		case 21:
			UiHelper.deleteRecord(2);
			break;
		case 22:
			if (GameCanvas.targetUnit != -1) {
				screenData[screen][0] = GameCanvas.unitTypes[GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 2] * 18 + 2];
				break;
			}
			if (GameCanvas.selectedUnit != -1) {
				screenData[screen][0] = GameCanvas.unitTypes[GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 2] * 18 + 2];
			}
			break;
		case 23:
			UiHelper.buildUnitList(screen);
			break;
		case 24:
			UiHelper.buildEquipmentList(screen);
			break;
		case 25:
			screenData[screen][14] = (GameCanvas.gameMode & 0xf) == 3 ? 60 : 101;
			break;
		case 29:
			if (GameCanvas.gameMode == 4) {
				screenData[screen][0] = 59;
				break;
			}
			screenData[screen][0] = 6 + GameCanvas.scenarioIndex;
			break;
		case 30:
		case 31:
			screenData[HG.currentScreen][4] = GameCanvas.currentPlayer == 0 ? 196647 : 196649;
			screenData[HG.currentScreen][3] = 0;
			UiHelper.deleteRecord(6);
			break;
		case 33:
			if (GameCanvas.selectedBuilding != -1) {
				screenData[screen][0] = GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 3];
			}
			break;
		default:
			break;
		}
		int[] is = screenData[HG.currentScreen];
		itemCount = countScreenItems(screen);
		if (itemLabels == null || itemLabels.length != itemCount) {
			// Labels are collected for plain entries; types 64, 65, 66 and 110 get wrapped text
			// below, and type 68 has none.
			itemLabels = new String[itemCount];
		}
		int i2 = 0;
		int i3 = 0;
		for (int i4 = 0; i4 < itemCount; i4++) {
			int i5;
			switch (i5 = is[(i4 << 2) + 2]) {
			case 64:
			case 65:
			case 66:
			case 110:
				i2++;
				break;
			case 68:
				break;
			case 102:
				i3++;
			default:
				itemLabels[i4] = getItemText(screen, i4);
				break;
			}
			if (i5 > 99 && i5 < 200) {
				if (firstSelectable == -1) {
					firstSelectable = i4;
				}
				lastSelectable = i4;
			}
		}
		if (i3 > 0) {
			if (HG.itemFlags == null || HG.itemFlags.length != i3) {
				HG.itemFlags = new byte[i3];
			}
			int i4 = 0;
			for (int i5 = 0; i5 < itemCount; i5++) {
				if (is[(i5 << 2) + 2] == 102) {
					int i7 = is[(i5 << 2) + 1];
					int i10 = 2;
					// Each toggle entry is 1 when it matches the saved setting and 2 otherwise.
					switch (i7) {
					case 0:
						if (!getSettingFlag(0)) {
							i10 = 1;
						}
						break;
					case 1:
						if (getSettingFlag(0)) {
							i10 = 1;
						}
						break;
					case 2:
						if (getSettingFlag(1)) {
							i10 = 1;
						}
						break;
					case 3:
						if (!getSettingFlag(1)) {
							i10 = 1;
						}
						break;
					case 6:
						if (getSettingFlag(3)) {
							i10 = 1;
						}
						break;
					case 7:
						if (!getSettingFlag(3)) {
							i10 = 1;
						}
						break;
					case 8:
						if (getSettingFlag(4)) {
							i10 = 1;
						}
						break;
					case 9:
						if (!getSettingFlag(4)) {
							i10 = 1;
						}
						break;
					default:
						break;
					}
					HG.itemFlags[i4] = (byte) i10;
					i4++;
				}
			}
		}
		totalHeight = 0;
		if (i2 > 0) {
			itemSubLabels = new String[i2][];
		}
		int i4 = 0;
		int i5 = 0;
		for (int i6 = 0; i6 < itemCount; i6++) {
			int i7 = is[(i6 << 2) + 2];
			boolean z = i6 == selectedItem;
			int i8 = 0;
			String s = null;
			if (itemLabels != null && itemLabels[i6] != null) {
				s = itemLabels[i6];
			}
			switch (i7) {
			case 52:
				rightCommandText = getText(is[i6 << 2]);
				rightCommandIndex = is[(i6 << 2) + 1];
				rightCommandIcon = is[(i6 << 2) + 3];
				break;
			case 53:
				leftCommandText = getText(is[i6 << 2]);
				leftCommandIndex = is[(i6 << 2) + 1];
				leftCommandIcon = is[(i6 << 2) + 3];
				break;
			case 64:
			case 110:
				itemSubLabels[i4] = wrapText(getItemText(screen, i6),
						GameCanvas.fonts[2], clipRight - drawX, 0);
				i8 = i4++;
				break;
			case 65: {
				int i9 = is[(i6 << 2) + 1];
				itemSubLabels[i4] = buildDialogText(i9, GameCanvas.fonts[2],
						clipRight - drawX);
				i8 = i4++;
				break;
			}
			case 66: {
				int i9 = is[(i6 << 2) + 1];
				itemSubLabels[i4] = wrapText(getText(UiHelper.terrainClasses[i9][3]),
						GameCanvas.fonts[2], clipRight - drawX, 0);
				i8 = i4++;
				break;
			}
			case 102:
				i8 = i5++;
				break;
			default:
				break;
			}
			// A measuring pass with null graphics sums the heights and applies any layout offsets.
			int itemHeight = drawScreenItem(null, i6, i7, s, i8, 0, z,
					is[(i6 << 2) + 1], is[(i6 << 2) + 3]);
			totalHeight += itemHeight;
		}
		visibleHeight = (contentBottom -= drawBottomBar(null)) - drawY;
		contentWidth = clipRight - drawX;
		scrollY = 0;
		int i7 = -1;
		int i8 = 0;
		int i9 = 0;
		while (i8 == 0) {
			int i10;
			// Uses <= where the entry's type index must be below length, so a screen with no
			// focusable entry reads one past the end.
			if ((i10 = (i9 << 2) + 2) <= is.length) {
				int i11;
				if ((i11 = is[i10]) > 99 && i11 < 200) {
					i7 = i9;
					i8 = 1;
				}
			} else {
				i8 = 1;
			}
			i9++;
		}
		selectedItem = i7;
		if (leftCommandIndex == -1 && countInteractive(HG.currentScreen) > 0) {
			leftCommandIndex = 14;
			leftCommandText = getText(41);
			leftCommandIcon = 0;
		}
		if (rightCommandIndex == -1 && screenStack.size() > 0) {
			rightCommandIndex = 5;
			rightCommandText = getText(18);
			rightCommandIcon = 2;
		}
	}

	/**
	 * Offsets a radial menu slot from the cursor at (x, y): 0 left, 1 upper left, 3 below, 4
	 * lower left, 5 lower right; other slots stay at the cursor.
	 */
	private static int[] menuPosition(int x, int y, int slot) {
		int[] is = { x, y };
		switch (slot) {
		case 0:
			is[0] = x - 50;
			break;
		case 1:
			is[0] = x - 25;
			is[1] = y - 16;
			break;
		case 3:
			is[1] = y + 32;
			break;
		case 4:
			is[0] = x - 25;
			is[1] = y + 32 + 16;
			break;
		case 5:
			is[0] = x - 50;
			is[1] = y + 32;
			break;
		default:
			break;
		}
		return is;
	}

	private static int drawMessageLines(Graphics graphics, String[] ss, int i) {
		if (ss == null) {
			return 0;
		}
		Font font = GameCanvas.fonts[2];
		byte b1 = (byte) (GameCanvas.fontMetrics[2] >> 16);
		int length = ss.length;
		int i1 = b1 * length;
		if (graphics != null) {
			int i2 = i;
			graphics.setColor(GameCanvas.colors[34]);
			graphics.setFont(font);
			for (int i3 = 0; i3 < length; i3++) {
				if (i < GameCanvas.screenHeight && i2 > 0) {
					graphics.drawString(ss[i3], 5 + layoutData[46][3], i2, 20);
				}
				i2 += b1;
			}
		}
		return i1;
	}

	/**
	 * Runs menu action i. Cases that break out of endTurn end the current turn below; a plain
	 * break does nothing further.
	 */
	public static void runMenuAction(int i) {
		endTurn: {
			switch (i) {
			case 0:
				if (currentMenu == 3) {
					menuStack.removeAllElements();
					closeMenu(true);
					return;
				}
				// A dialog over a screen closes alone; the ring that opened the screen stays stacked.
				closeMenu(menuOpen);
				return;
			case 1: {
				int i1 = 0;
				int i2 = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
				for (int i3 = 0; i3 < i2; i3++) {
					// A unit handle packs the player in the low 16 bits and the unit index in the
					// high 16.
					int i4 = (short) GameCanvas.currentPlayer & 0xffff | (short) i3 << 16 & ~0xffff;
					// A unit with none of flags 0x04, 0x40 and 0x80 has not acted, so the player
					// is asked to confirm.
					if ((GameCanvas.units[(short) i4][(short) (i4 >> 16) * 22 + 21] & 0xc4) == 0) {
						i1 = 1;
						break;
					}
				}
				if (i1 != 0) {
					showPrompt(196679, 196628, 9);
					return;
				}
				break endTurn;
			}
			case 2: {
				menuStack.removeAllElements();
				closeMenu(true);
				boolean showAnim = true;
				if (GameCanvas.selectedUnit >= 0 && GameCanvas.targetUnit >= 0) {
					UiHelper.resolveCombat(GameCanvas.selectedUnit, GameCanvas.targetUnit);
					showAnim = false;
				}
				if (GameCanvas.selectedUnit >= 0 && GameCanvas.selectedBuilding >= 0
						&& (GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 8] & 4) > 0) {
					UiHelper.applyDamage(GameCanvas.selectedUnit, GameCanvas.selectedBuilding, showAnim);
				}
				if (GameCanvas.selectedUnit >= 0) {
					UiHelper.finishUnitAction(GameCanvas.selectedUnit);
				}
				GameCanvas.selectedUnit = -1;
				return;
			}
			case 3: {
				int i1 = menuData[5][3];
				int i2;
				if ((i2 = screenData[23][(selectedItem << 2) + 1]) == 5) {
					UiHelper.spawnUnit(i1);
					GameCanvas.selectedUnit = GameCanvas.targetUnit = (short) GameCanvas.currentPlayer & 0xffff;
					GameCanvas.actionMode = 2;
					GameCanvas.selectedEquipment = -1;
					GameCanvas.setState(7);
					menuOpen = false;
					currentScreen = -1;
					menuStack.removeAllElements();
					closeMenu(true);
					return;
				}
				switch (i2) {
				case 17:
					showMessage(196645);
					return;
				case 18:
					showMessage(196680);
					return;
				case 19:
					showMessage(196681);
					break;
				default:
					break;
				}
				return;
			}
			case 4:
				if (GameCanvas.targetUnit >= 0) {
					screenStack.removeAllElements();
					showScreen(22);
					menuOpen = true;
					return;
				}
				break;
			case 5: {
				menuStack.removeAllElements();
				closeMenu(true);
				if (GameCanvas.selectedEquipment >= 0 && GameCanvas.targetUnit != -1) {
					UiHelper.unequipUnit(GameCanvas.targetUnit);
					GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 7] = GameCanvas.selectedEquipment;
					GameCanvas.money[GameCanvas.currentPlayer] -= GameCanvas.equipment[GameCanvas.selectedEquipment * 10 + 3];
					GameCanvas.equipment[GameCanvas.selectedEquipment * 10 + 9] |= 1;
					if (GameCanvas.equipment[GameCanvas.selectedEquipment * 10 + 7] > 0) {
						GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 11] += GameCanvas.equipment[GameCanvas.selectedEquipment * 10 + 7];
					}
					if ((GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 21] & 4) == 0
							&& GameCanvas.equipment[GameCanvas.selectedEquipment * 10 + 5] > 0) {
						GameCanvas.units[(short) GameCanvas.targetUnit][(short) (GameCanvas.targetUnit >> 16) * 22 + 17] += GameCanvas.equipment[GameCanvas.selectedEquipment * 10 + 5];
					}
					int i1 = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
					for (int i2 = 0; i2 < i1; i2++) {
						int i3 = (short) GameCanvas.currentPlayer & 0xffff | (short) i2 << 16 & ~0xffff;
						GameCanvas.tileStates[GameCanvas.currentPlayer][GameCanvas.units[(short) i3][(short) (i3 >> 16) * 22 + 1]][GameCanvas.units[(short) i3][(short) (i3 >> 16) * 22]] &= ~0xff00;
						GameCanvas.tileStates[GameCanvas.currentPlayer][GameCanvas.units[(short) i3][(short) (i3 >> 16) * 22 + 1]][GameCanvas.units[(short) i3][(short) (i3 >> 16) * 22]] |= 0x200;
					}
				}
				UiHelper.addSight(GameCanvas.targetUnit);
				if (GameCanvas.selectedEquipment < 0) {
					UiHelper.finishUnitAction(GameCanvas.targetUnit);
					GameCanvas.selectedUnit = -1;
				}
				GameCanvas.setState(8);
				int i1 = GameCanvas.buildings.length / 9;
				for (int i2 = 0; i2 < i1; i2++) {
					if (GameCanvas.buildings[i2 * 9 + 2] == GameCanvas.currentPlayer) {
						UiHelper.refreshTileFlags(GameCanvas.buildings[i2 * 9],
								GameCanvas.buildings[i2 * 9 + 1], 2, GameCanvas.currentPlayer);
					}
				}
				break;
			}
			case 6: {
				int i1 = menuData[7][3];
				int i2 = -1;
				if (GameCanvas.equipment[i1 * 10 + 3] > GameCanvas.money[GameCanvas.currentPlayer]) {
					i2 = 1;
				}
				if (i2 == -1) {
					int i3 = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
					for (int i4 = 0; i4 < i3; i4++) {
						int i5 = (short) GameCanvas.currentPlayer & 0xffff | (short) i4 << 16 & ~0xffff;
						if (GameCanvas.units[(short) i5][(short) (i5 >> 16) * 22 + 7] == -1
								&& (GameCanvas.units[(short) i5][(short) (i5 >> 16) * 22 + 21] & 1) > 0) {
							i2 = 0;
							GameCanvas.tileStates[GameCanvas.currentPlayer][GameCanvas.units[(short) i5][(short) (i5 >> 16) * 22 + 1]][GameCanvas.units[(short) i5][(short) (i5 >> 16) * 22]] &= ~0xff00;
							GameCanvas.tileStates[GameCanvas.currentPlayer][GameCanvas.units[(short) i5][(short) (i5 >> 16) * 22 + 1]][GameCanvas.units[(short) i5][(short) (i5 >> 16) * 22]] |= 0x300;
						}
					}
					if (i2 == -1) {
						menuStack.removeAllElements();
						closeMenu(true);
						showMessage(196633);
						break;
					}
					GameCanvas.selectedEquipment = i1;
					GameCanvas.setState(7);
					menuOpen = false;
					currentScreen = -1;
					menuStack.removeAllElements();
					closeMenu(true);
					return;
				}
				menuStack.removeAllElements();
				closeMenu(true);
				showMessage(196645);
				return;
			}
			case 7:
				menuStack.removeAllElements();
				closeMenu(true);
				if (GameCanvas.gameMode == 3) {
					// In two-player mode the turn passes to the other player and the view is
					// centred on that player's cursor.
					GameCanvas.currentPlayer ^= 1;
					UiHelper.buildTileOverlay(false, GameCanvas.currentPlayer);
					UiHelper.beginTurn();
					GameCanvas.viewX = GameCanvas.cursorX[GameCanvas.currentPlayer]
							- (GameCanvas.screenWidth / 25 + 1) / 2;
					GameCanvas.viewY = GameCanvas.cursorY[GameCanvas.currentPlayer]
							- (GameCanvas.screenHeight / 32 + 1) / 2;
					UiHelper.clampCamera();
				}
				GameCanvas.selectedUnit = -1;
				GameCanvas.setState(8);
				return;
			case 8:
				if (GameCanvas.gameMode != 3) {
					menuOpen = false;
					currentScreen = -1;
					menuActive = false;
					if (GameCanvas.gameMode == 1) {
						GameCanvas.money[0] = GameCanvas.startingMoney;
					} else {
						GameCanvas.money[0] = 0;
					}
					GameCanvas.setState(4);
					return;
				}
				break;
			case 9:
				break endTurn;
			case 10: {
				GameCanvas.scenarioIndex = 0;
				GameCanvas.campaignId = 0;
				GameCanvas.gameMode = 1;
				GameCanvas.campaignStats = new int[6];
				GameCanvas.scenarioStats = new int[6];
				UiHelper.saveState();
				int length = GameCanvas.eventFlags.length;
				while (--length >= 0) {
					GameCanvas.eventFlags[length] = false;
				}
				GameCanvas.setState(3);
				menuOpen = false;
				currentScreen = -1;
				menuStack.removeAllElements();
				closeMenu(true);
				return;
			}
			case 11:
			case 12:
				GameCanvas.scenarioIndex = screenData[currentScreen][(selectedItem << 2) + 3];
				if (i == 11 && (GameCanvas.scenarioMask & 1 << GameCanvas.scenarioIndex) <= 0) {
					break;
				}
				GameCanvas.gameMode = i == 11 ? 2 : 3;
				GameCanvas.setState(3);
				menuOpen = false;
				currentScreen = -1;
				menuActive = false;
				return;
			case 13: {
				int i1 = 4;
				while (--i1 >= 0) {
					UiHelper.slots[i1][0] = 0;
				}
				menuStack.removeAllElements();
				closeMenu(true);
				menuActive = false;
				screenStack.removeAllElements();
				GameCanvas.setState(1);
				menuOpen = true;
				stopAllSounds();
				playSoundGroup(0);
				return;
			}
			case 14:
				return;
			case 15:
				menuStack.removeAllElements();
				closeMenu(true);
				playSoundGroup(GameCanvas.unitTypes[GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 2] * 18 + 16]);
				UiHelper.computePath(GameCanvas.selectedUnit, GameCanvas.cursorX[GameCanvas.currentPlayer],
						GameCanvas.cursorY[GameCanvas.currentPlayer], false);
				GameCanvas.unitMoving = true;
				GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 14] = 0;
				GameCanvas.moveX = GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22];
				GameCanvas.moveY = GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 1];
				return;
			case 16: {
				int i1 = GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 4];
				int i2 = GameCanvas.buildingTypes[i1 * 9 + 7];
				if (GameCanvas.money[GameCanvas.currentPlayer] >= i2) {
					GameCanvas.money[GameCanvas.currentPlayer] -= i2;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 8] |= 1;
					short s = layoutData[35][1];
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] &= ~0xff;
					// Each of the four bytes of field 7 gets its own random value.
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] |= (byte) GameCanvas
							.random(s + GameCanvas.randomRange(3, 10)) & 0xff;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] &= ~0xff00;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] |= (byte) GameCanvas
							.random(s + GameCanvas.randomRange(3, 10)) << 8 & 0xff00;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] &= ~0xff0000;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] |= (byte) GameCanvas
							.random(s + GameCanvas.randomRange(3, 10)) << 16 & 0xff0000;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] &= 0xffffff;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] |= (byte) GameCanvas
							.random(s + GameCanvas.randomRange(3, 10)) << 24 & ~0xffffff;
					menuStack.removeAllElements();
					closeMenu(true);
					return;
				}
				showMessage(196679);
				return;
			}
			case 17:
				menuStack.removeAllElements();
				closeMenu(true);
				screenStack.removeAllElements();
				showScreen(22);
				menuOpen = true;
				return;
			case 18:
				UiHelper.finishUnitAction(GameCanvas.selectedUnit);
				GameCanvas.selectedUnit = -1;
				menuStack.removeAllElements();
				closeMenu(true);
				return;
			case 19:
				UiHelper.holdUnit(GameCanvas.selectedUnit);
				GameCanvas.selectedUnit = -1;
				menuStack.removeAllElements();
				closeMenu(true);
				return;
			case 20:
				if (GameCanvas.selectedUnit != -1) {
					if ((GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 21] & 0x40) > 0) {
						GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 21] -= 64;
					}
					UiHelper.restoreUnit(GameCanvas.selectedUnit);
					UiHelper.finishUnitAction(GameCanvas.selectedUnit);
					GameCanvas.selectedUnit = -1;
					menuStack.removeAllElements();
					closeMenu(true);
					return;
				}
				break;
			case 21:
				if (GameCanvas.selectedUnit != -1) {
					UiHelper.guardUnit(GameCanvas.selectedUnit);
					UiHelper.finishUnitAction(GameCanvas.selectedUnit);
					GameCanvas.selectedUnit = -1;
					menuStack.removeAllElements();
					closeMenu(true);
					return;
				}
				break;
			case 22:
				if (GameCanvas.selectedUnit >= 0 && GameCanvas.targetUnit >= 0) {
					menuStack.removeAllElements();
					closeMenu(true);
					UiHelper.beginHeal(GameCanvas.selectedUnit, GameCanvas.targetUnit);
					UiHelper.finishUnitAction(GameCanvas.selectedUnit);
					GameCanvas.selectedUnit = -1;
					return;
				}
				break;
			case 23:
				if (GameCanvas.selectedUnit >= 0) {
					GameCanvas.money[GameCanvas.currentPlayer] += UiHelper.computeUnitValue(GameCanvas.selectedUnit);
					UiHelper.removeUnit(GameCanvas.selectedUnit, true);
					menuStack.removeAllElements();
					closeMenu(true);
					return;
				}
				break;
			case 24:
				if (GameCanvas.selectedUnit >= 0) {
					int i1;
					if ((i1 = GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 7]) >= 0) {
						GameCanvas.money[GameCanvas.currentPlayer] += GameCanvas.equipment[i1 * 10 + 3] / 2;
						UiHelper.unequipUnit(GameCanvas.selectedUnit);
					}
					menuStack.removeAllElements();
					closeMenu(true);
					return;
				}
				break;
			case 25: {
				if (GameCanvas.gameMode != 4) {
					menuStack.removeAllElements();
					closeMenu(true);
					screenStack.removeAllElements();
					showScreen(29);
					menuOpen = true;
					return;
				}
				menuStack.removeAllElements();
				closeMenu(true);
				UiHelper.fireTrigger(21, 0, 0, 0, false);
				return;
			}
			case 26: {
				menuStack.removeAllElements();
				closeMenu(true);
				int i1 = GameCanvas.cursorX[GameCanvas.currentPlayer];
				int i2 = GameCanvas.cursorY[GameCanvas.currentPlayer];
				screenData[32][0] = UiHelper.terrainClasses[GameCanvas.mapLayers[2][i2][i1]][2];
				screenData[32][5] = GameCanvas.mapLayers[2][i2][i1];
				screenData[32][7] = (short) GameCanvas.mapLayers[0][i2][i1] & 0xffff
						| (short) GameCanvas.mapLayers[1][i2][i1] << 16 & ~0xffff;
				screenStack.removeAllElements();
				showScreen(32);
				menuOpen = true;
				return;
			}
			case 27:
				menuStack.removeAllElements();
				closeMenu(true);
				screenStack.removeAllElements();
				showScreen(33);
				menuOpen = true;
				return;
			case 28:
				if (GameCanvas.gameMode == 4 && !GameCanvas.showTutorial) {
					runMenuAction(10);
					return;
				}
				menuStack.removeAllElements();
				closeMenu(true);
				handleCommand(4);
				return;
			case 29:
				menuData[6][0] = 196669;
				menuData[6][1] = 23;
				openMenu(6);
				menuActive = true;
				return;
			case 30:
				menuData[6][0] = 196670;
				menuData[6][1] = 24;
				openMenu(6);
				menuActive = true;
				return;
			case 31:
				menuStack.removeAllElements();
				closeMenu(true);
				GameCanvas.showTutorial = false;
				handleCommand(32);
				return;
			case 32:
				menuStack.removeAllElements();
				closeMenu(true);
				GameCanvas.showTutorial = true;
				handleCommand(32);
				return;
			case 33:
				UiHelper.deleteRecord(2);
				openMenu(16);
				menuActive = true;
				return;
			default:
				break;
			}
			return;
		}
		menuStack.removeAllElements();
		closeMenu(true);
		// In mode 3, a player with no units gets menu 13 instead.
		if (GameCanvas.gameMode == 3 && GameCanvas.units[GameCanvas.currentPlayer].length == 0) {
			openMenu(13);
			menuActive = true;
			return;
		}
		if (UiHelper.isGameOver() && (GameCanvas.gameMode == 3 || GameCanvas.currentPlayer == 0)) {
			UiHelper.loseLevel();
			return;
		}
		if (GameCanvas.currentPlayer == 1) {
			GameCanvas.prepareTurn();
			GameCanvas.returnState = 8;
		}
		GameCanvas.selectedUnit = -1;
		GameCanvas.targetUnit = -1;
		UiHelper.markHealTargets(GameCanvas.currentPlayer, -1);
		UiHelper.markAttackTargets(GameCanvas.currentPlayer ^ 1, -1);
		if (GameCanvas.gameMode == 3) {
			menuData[14][4] = GameCanvas.currentPlayer == 0 ? 196648 : 196646;
			openMenu(14);
			menuActive = true;
			return;
		}
		GameCanvas.currentPlayer ^= 1;
		UiHelper.buildTileOverlay(false, GameCanvas.currentPlayer);
		UiHelper.beginTurn();
		GameCanvas.setState(10);
	}

	/**
	 * With z, counts entries of type above 79, the selectable ones; otherwise it counts all
	 * entries of type 9 or higher, which makes the item count.
	 */
	private static int countMenuItems(int i, boolean z) {
		int i1 = 0;
		int[] is;
		int i2 = (is = menuData[i]).length / 4;
		int i3 = 0;
		for (int i4 = 0; i4 < i2; i4++) {
			int i5 = is[i3 + 2];
			i3 += 4;
			if (z) {
				if (i5 > 79) {
					i1++;
				}
			} else if (i5 >= 9) {
				i1++;
			}
		}
		return i1;
	}

	private static String menuItemText(int i, int i1) {
		return getText(menuData[i][i1 << 2]);
	}

	private static void showMessage(int textId) {
		menuData[11][4] = textId;
		openMenu(11);
		menuActive = true;
	}

	private static void showPrompt(int titleText, int messageText, int confirmAction) {
		menuData[12][1] = confirmAction;
		menuData[12][0] = titleText;
		menuData[12][4] = messageText;
		openMenu(12);
		menuActive = true;
	}

	static void selectMenuItem(int i) {
		// Accepts an index only below menuItemCount - 1, so the last entry cannot be picked
		// directly.
		if (menuItemCount - 1 > i
				&& menuData[currentMenu][(i << 2) + 2] > 79) {
			menuSelection = i;
			activateMenuItem();
		}
	}

	static void menuNext() {
		if (countMenuItems(currentMenu, true) > 0) {
			int[] is = menuData[currentMenu];
			if (++menuSelection >= menuItemCount) {
				menuSelection = 0;
			}
			int i1;
			// Types 1 to 79 cannot be focused and are skipped. Type 0 can still take focus.
			if ((i1 = is[(menuSelection << 2) + 2]) > 0 && i1 < 80) {
				menuNext();
			}
		}
		if (menuMaxScroll > menuHeight
				&& (menuScroll -= 40) < -(menuMaxScroll - menuHeight)) {
			menuScroll = -(menuMaxScroll - menuHeight);
		}
	}

	static void menuPrevious() {
		if (countMenuItems(currentMenu, true) > 0) {
			int[] is = menuData[currentMenu];
			if (--menuSelection < 0) {
				menuSelection = (menuSelection = menuItemCount) - 1;
			}
			int i1;
			if ((i1 = is[(menuSelection << 2) + 2]) > 0 && i1 < 80) {
				menuPrevious();
			}
		}
		if ((menuScroll += 40) > 0) {
			menuScroll = 0;
		}
	}

	/**
	 * Type 10 and 81 run an action. Type 80 opens a submenu and type 84 a screen, both pushing the
	 * current menu and selection for closeMenu.
	 */
	static void activateMenuItem() {
		if (menuSelection >= 0) {
			int[] is = menuData[currentMenu];
			int i = menuSelection << 2;
			int i1 = is[i + 1];
			switch (is[i + 2]) {
			case 10:
				runMenuAction(i1);
				break;
			case 80: {
				menuStack.push(new Integer(currentMenu));
				menuStack.push(new Integer(menuSelection));
				openMenu(i1);
				return;
			}
			case 81:
				runMenuAction(i1);
				return;
			case 84: {
				menuActive = false;
				menuStack.push(new Integer(currentMenu));
				menuStack.push(new Integer(menuSelection));
				showScreen(i1);
				menuOpen = true;
				return;
			}
			default:
				break;
			}
		}
	}

	private static void resetMenuState(int i) {
		menuLabels = null;
		menuSubLabels = null;
		menuItemCount = 0;
	}

	static void drawMenu(Graphics graphics) {
		if (currentMenu == -1) {
			return;
		}
		int[] is = menuData[currentMenu];
		int i = menuY;
		int i1 = 0;
		for (int i2 = 0; i2 < menuItemCount; i2++) {
			String s = null;
			if (menuLabels != null && menuLabels[i2] != null) {
				s = menuLabels[i2];
			}
			int i3;
			switch (i3 = is[(i2 << 2) + 2]) {
			case 10: {
				boolean z = true;
				if (layoutData[54] == null || layoutData[56] == null
						|| GameCanvas.sprites[56] == null
						|| GameCanvas.sprites[54] == null) {
					z = false;
				}
				i += UiHelper.drawPanel(graphics, menuX, menuY, z);
				int i4 = menuX + layoutData[46][3];
				byte b1 = (byte) (GameCanvas.fontMetrics[1] >> 16);
				if (graphics != null) {
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					setRegion(7, i4 + 1, menuY + 1, GameCanvas.screenWidth - 2
							* (i4 + 2), b1 + 2, 148);
					drawTextItem(s, 7, 1, graphics, 3, GameCanvas.colors[43],
							GameCanvas.colors[44]);
					setRegionScroll(7, -1, 0, false);
				}
				int i9 = GameCanvas.screenHeight - menuY - layoutData[48][4]
						+ (layoutData[46][4] >> 1);
				GameCanvas.drawSprite(graphics, 48, 0, menuX, i9, false);
				GameCanvas.drawSprite(graphics, 48, 0, GameCanvas.screenWidth - menuX
						- layoutData[48][3], i9, false);
				break;
			}
			case 12: {
				int i4 = layoutData[48][4] - layoutData[47][4] >> 1;
				int i5 = GameCanvas.screenWidth - menuX - layoutData[48][3]
						+ (layoutData[48][3] - layoutData[47][3] >> 1);
				int i6 = GameCanvas.screenHeight - menuY - layoutData[48][4]
						+ (layoutData[46][4] >> 1) + i4;
				GameCanvas.drawSprite(graphics, 47, is[(i2 << 2) + 3], i5, i6, false);
				break;
			}
			case 13: {
				int i4 = layoutData[48][4] - layoutData[47][4] >> 1;
				int i5 = menuX + (layoutData[48][3] - layoutData[47][3] >> 1);
				int i6 = GameCanvas.screenHeight - menuY - layoutData[48][4]
						+ (layoutData[46][4] >> 1) + i4;
				GameCanvas.drawSprite(graphics, 47, is[(i2 << 2) + 3], i5, i6, false);
				break;
			}
			case 14:
			case 15: {
				String[] ss = menuSubLabels[i1];
				i1++;
				graphics.setClip(menuTextX, menuTextY, menuTextWidth, menuHeight);
				i += drawMessageLines(graphics, ss, i + HG.menuScroll);
				break;
			}
			case 16: {
				if (menuLabels[menuSelection] != null) {
					if (menuLabels[menuSelection] != UiHelper.messages[0]) {
						UiHelper.messages[0] = menuLabels[menuSelection];
						int i4 = UiHelper.getFontHeight(2) + 4;
						GameCanvas.fonts[2].stringWidth(UiHelper.messages[0]);
						setRegion(3, 0, GameCanvas.screenHeight - 10 - i4,
								GameCanvas.screenWidth, i4, 20);
						setRegionScroll(3, -1, 0, true);
					}
					drawTextLines(UiHelper.messages, 3, 2, graphics, 3,
							GameCanvas.colors[45], GameCanvas.colors[46]);
				}
				int[] is1 = menuPosition(menuX, menuY, menuSelection);
				UiHelper.drawCursor(graphics, 0, is1[0], is1[1], 0, 0);
				break;
			}
			case 17:
			case 80:
			case 81:
			case 84: {
				int i4 = is[(i2 << 2) + 3];
				int[] is1 = menuPosition(menuX, menuY, i2);
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				GameCanvas.drawSprite(graphics, 40, i4, is1[0], is1[1], false);
				if (i3 == 17) {
					GameCanvas.drawSprite(graphics, 36, 1, is1[0], is1[1], false);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Without z, returns to the parent menu if one is stacked; with z, or at the top, closes menus
	 * entirely.
	 */
	static void closeMenu(boolean z) {
		if (!menuStack.empty() && !z) {
			int savedSelection = ((Integer) menuStack.pop()).intValue();
			openMenu(((Integer) menuStack.pop()).intValue());
			menuSelection = savedSelection;
			return;
		}
		menuActive = false;
		resetMenuState(currentMenu);
		currentMenu = -1;
	}

	static void openMenu(int menu) {
		resetMenuState(HG.currentMenu);
		HG.currentMenu = menu;
		// The menu is anchored to the cursor tile, 25 pixels wide and 32 high. Odd columns are
		// shifted by half a tile.
		menuX = (GameCanvas.cursorX[GameCanvas.currentPlayer] - GameCanvas.viewX + 1) * 25 - 7;
		menuY = (GameCanvas.cursorY[GameCanvas.currentPlayer]
				- (GameCanvas.cursorX[GameCanvas.currentPlayer] + 1 & 1) - GameCanvas.viewY << 5)
				+ ((GameCanvas.cursorX[GameCanvas.currentPlayer] + 1 & 1) == 1 ? 16 : 0) - 16;
		HG.menuScroll = 0;
		menuTop = 0;
		switch (menu) {
		case 5: {
			int i1;
			if ((i1 = menuData[5][3]) >= 0) {
				menuData[5][0] = GameCanvas.unitTypes[i1 * 18 + 2];
			}
			break;
		}
		case 7: {
			int i1;
			if ((i1 = menuData[7][3]) >= 0) {
				menuData[7][0] = GameCanvas.equipment[i1 * 10];
			}
			break;
		}
		default:
			break;
		}
		int[] is = menuData[HG.currentMenu];
		menuItemCount = countMenuItems(menu, false);
		if (menuLabels == null || menuLabels.length != menuItemCount) {
			menuLabels = new String[menuItemCount];
		}
		int i1 = 0;
		for (int i2 = 0; i2 < menuItemCount; i2++) {
			switch (is[(i2 << 2) + 2]) {
			case 14:
			case 15:
				i1++;
				break;
			case 82:
			case 83: {
				menuLabels[i2] = getText(is[i2 << 2]);
				break;
			}
			default:
				menuLabels[i2] = menuItemText(menu, i2);
				break;
			}
		}
		if (i1 > 0) {
			menuSubLabels = new String[i1][];
			int i2 = 0;
			for (int i3 = 0; i3 < menuItemCount; i3++) {
				int i4;
				if ((i4 = is[(i3 << 2) + 2]) == 14) {
					menuSubLabels[i2] = wrapText(menuItemText(menu, i3),
							GameCanvas.fonts[2], GameCanvas.screenWidth - 10
									- layoutData[46][3] - layoutData[54][3], 0);
					i2++;
				} else if (i4 == 15) {
					int i5 = is[(i3 << 2) + 1];
					menuSubLabels[i2] = buildDialogText(i5, GameCanvas.fonts[2],
							GameCanvas.screenWidth - 10 - layoutData[46][3]
									- layoutData[54][3]);
					i2++;
				}
			}
		}
		menuSelection = 1;
		switch (menu) {
		case 3:
			menuSelection = 0;
			return;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20: {
			// Text dialogs are centred vertically on the screen
			menuX = 5;
			int i2 = 0;
			for (int i3 = 0; i3 < menuSubLabels.length; i3++) {
				i2 += menuSubLabels[i3].length;
			}
			int i3 = 0;
			short s = layoutData[46][4];
			for (; (byte) (GameCanvas.fontMetrics[2] >> 16) + 4 >= s + i3; i3 += 3) {
			}
			// Dialog height is two frame edges, the soft-key icon row, the text lines plus 11 and
			// the title bar growth.
			int i4 = s * 2 + layoutData[47][4]
					+ (i2 * (byte) (GameCanvas.fontMetrics[2] >> 16) + 11) + i3;
			if ((menuY = (GameCanvas.screenHeight - i4) / 2) < 0) {
				menuY = 0;
			}
			menuTextY = menuY + (layoutData[46][4] * 3 >> 1) + i3;
			menuBottom = GameCanvas.screenHeight - menuY - layoutData[46][4]
					+ (layoutData[46][4] >> 1);
			menuTextX = menuX + layoutData[46][3];
			menuRight = GameCanvas.screenWidth - menuX - layoutData[46][3];
			menuHeight = menuBottom - menuTextY;
			menuTextWidth = menuRight - menuTextX;
			menuMaxScroll = 0;
			for (int i5 = 0; i5 < i1; i5++) {
				String[] ss = menuSubLabels[i5];
				menuMaxScroll += drawMessageLines(null, ss, 0);
			}
			menuSelection = 0;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Initialises once per process: colours and fonts must load before buildFontMetrics, and
	 * settings before the game thread starts.
	 */
	public HG() {
		instance = this;
		if (canvas == null) {
			canvas = new GameCanvas(this);
			GameCanvas.colors = readColorTable();
			GameCanvas.fonts = loadFonts();
			buildFontMetrics();
			Display.getDisplay(this).setCurrent(canvas);
			try {
				GameCanvas.splashImage = Image.createImage("/65003.png");
			} catch (Exception e1) {
				GameCanvas.splashImage = null;
			}
			GameCanvas.startTime = 0L;
			try {
				loadSettings();
			} catch (Exception e1) {
			}
			(GameCanvas.gameThread = new Thread(canvas)).start();
			GameCanvas.setState(0);
		}
	}

	public void destroyApp(boolean z) {
		notifyDestroyed();
	}

	public void pauseApp() {
		if (canvas != null) {
			GameCanvas.pause();
		}
	}

	protected void startApp() {
	}

	public void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Draws the default select and back soft keys when no screen, menu or busy state hides them.
	 */
	public static void drawDefaultCommands(Graphics graphics) {
		if (!GameCanvas.busy && !menuOpen && !menuActive) {
			if (GameCanvas.sprites[47] != null) {
				if (graphics != null) {
					short s = layoutData[48][3];
					short s1 = layoutData[48][4];
					int i1 = s - layoutData[47][3] >> 1;
					int i2 = s1 - layoutData[47][4] >> 1;
					int i3 = GameCanvas.screenHeight - s1;
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					GameCanvas.drawSprite(graphics, 48, 0, 0, i3, false);
					GameCanvas.drawSprite(graphics, 47, 0, i1, i3 + i2, false);
					GameCanvas.drawSprite(graphics, 48, 0, GameCanvas.screenWidth - s, i3, false);
					GameCanvas.drawSprite(graphics, 47, 2, GameCanvas.screenWidth - s + i1,
							i3 + i2, false);
					return;
				}
			} else {
				byte b1 = (byte) (GameCanvas.fontMetrics[2] >> 16);
				int i1 = GameCanvas.screenHeight - b1;
				if (graphics != null) {
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					graphics.setColor(GameCanvas.colors[6]);
					graphics.fillRect(0, i1, GameCanvas.screenWidth, b1);
					UiHelper.drawText(graphics, getText(41), 0, i1, 2, 0, 3, 0, 6);
					UiHelper.drawText(graphics, getText(18), GameCanvas.screenWidth,
							i1, 2, 2, 3, 0, 6);
				}
			}
			return;
		}
	}
}
