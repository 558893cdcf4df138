/*
 * Acts as the MIDlet entry point and a shared static hub for resources, saved settings, text,
 * sound and the list-and-menu user interface that the game canvas draws each frame. The
 * constructor must run first: it loads the colour table and fonts, measures the fonts from both,
 * loads settings and starts the game thread. Screens are flat int arrays in screenData, four ints
 * per entry; showScreen builds labels and measures every entry by calling drawScreenItem with a
 * null Graphics, then drawScreen draws them each frame. Navigation pushes screen, selection and
 * scroll onto screenStack and popScreen restores them, while menus keep (menu, selection) pairs on
 * menuStack. Sounds come from a built-in table filtered by which resources exist, and play either
 * through SoundThread or directly through Player objects with priority rules.
 */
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

	/**
	 * Characters after which wrapText may break a line; each separator stays at the end of the
	 * chunk before the break, so a space or newline travels with the word it follows.
	 */
	private static char[] WORD_SEPARATORS = { '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!' };

	/**
	 * Number of colours read by readColorTable from the first int of resource "c"; it stays -1
	 * until that read succeeds.
	 */
	private static int colorCount = -1;

	/**
	 * Result of the last readRecord or writeRecord call: 0 on success, -1 on a general failure, -2
	 * when the store lacks space.
	 */
	private static int recordStatus = 0;

	/**
	 * Seven persisted bytes kept as record 1 of store 1. Bytes 0, 1, 3 and 4 are flags read by
	 * getSettingFlag, with byte 0 switching sound on; bytes 5 and 6 hold scenarioMask
	 * little-endian.
	 */
	private static byte[] settingsData = null;

	// Six shorts per text region: x, y, width, height, flags, enabled
	private static short[] regionBounds = new short[102];

	// Five shorts per text region: horizontal step, vertical step, offset, delay, counter
	private static short[] regionScroll = new short[85];

	/**
	 * One entry per text region, holding the outcome of clamped scrolling in drawTextLines: 0 in
	 * range, 1 pinned at the lowest offset, 2 pinned at zero. It has 17 slots, matching the 102 /
	 * 6 bounds and 85 / 5 scroll arrays.
	 */
	private static short[] regionScrollMode = new short[17];

	/**
	 * A reused one-element array that lets drawTextItem pass unwrapped text to drawTextLines
	 * without allocating; its contents are overwritten on every call.
	 */
	private static String[] singleLineText = new String[1];

	/**
	 * File name parts for language files; the index is bits 16 to 23 of a text id in getText, and
	 * the path is "/" + code + "." + name + ".lng".
	 */
	private static String[] langNames = { "MAIN", "CAMPAIGN", "HELP", "INGAME", "TUTORIAL", "Z_HG_ADDITIONAL" };

	/**
	 * Load policy per language file: kind 1 is loaded by every loadLanguages call, kind 4 also
	 * loads lazily in getText, and kind 0 is never loaded by loadLanguages.
	 */
	private static byte[] langKinds = { 1, 1, 4, 1, 4, 1 };

	/**
	 * Requests for language files that are not kind 1; loadLanguages loads flagged files and drops
	 * loaded ones whose flag is cleared.
	 */
	static boolean[] langWanted = new boolean[HG.langNames.length];

	/**
	 * Decoded strings per language file, indexed as in langNames; null means the file is not
	 * loaded.
	 */
	private static String[][] langStrings = new String[HG.langNames.length][];

	/**
	 * Bytes of the language file being decoded; it is set only inside loadLanguageFile, read by
	 * readLanguageString, and cleared again on every exit path.
	 */
	private static byte[] langData;

	/**
	 * Language mode from the /ldf header: 0 makes selectLanguage fail and readLanguageString
	 * return a placeholder, 1 uses defaultLangCode, 2 uses the requested code, and 3 maps the
	 * request through langPairs.
	 */
	private static byte langMode = 0;

	/**
	 * Language code read from /ldf, used by mode 1 and whenever currentLangCode is null at load
	 * time.
	 */
	private static String defaultLangCode = "";

	/**
	 * Mode 3 mapping pairs of requested code to file code, read from /ldf.
	 */
	private static String[][] langPairs = null;

	/**
	 * Code inserted into language file paths by loadLanguageFile.
	 */
	private static String currentLangCode = "";

	/**
	 * Sound rows of eight ints: id, file number, extension index, priority, flag bits, group (-1
	 * for none), successor id and length in milliseconds. loadSoundTable keeps only rows whose
	 * resource exists, so slot numbers can differ from ids.
	 */
	private static int[][] soundTable = null;

	/**
	 * Player per slot, stored as Object; two slots can share one Player when soundStates points
	 * one at the other.
	 */
	private static Object[] soundPlayers;

	/**
	 * Per slot: bound sound id, file number, and the slot whose Player it uses. Every column is -1
	 * while the slot is unbound.
	 */
	public static int[][] soundStates;

	/**
	 * Per-slot playback state as set in this class: -1 idle or released, 0 started by playSound, 1
	 * stopped, 2 finished or chained, 3 paused for resume, 4 requested while not already playing.
	 */
	public static byte[] soundFlags;

	/**
	 * Sound id each slot held when pauseSounds halted it, replayed by resumeSounds for slots
	 * marked 3.
	 */
	private static int[] pausedSoundIds;

	/**
	 * Expected end time in milliseconds per slot, tracked only with soundAutoplay; resumeSounds
	 * moves it later by the pause length, and -1 means unset.
	 */
	public static long[] soundEndTimes;

	/**
	 * Indexed by table column 2, in step with soundMimeTypes, to build the sound resource name.
	 */
	private static String[] soundExtensions = { ".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf" };

	/**
	 * Content types for Manager.createPlayer, matched to soundExtensions by index; two formats
	 * have an empty type.
	 */
	private static String[] soundMimeTypes = { "audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "" };

	/**
	 * Number of slots, equal to soundTable.length once loadSoundTable has run.
	 */
	public static int soundCount = 0;

	private static SoundThread soundThread;

	private static boolean soundReady = false;

	private static boolean soundRetry = false;

	private static boolean soundLoaded = false;

	private static boolean soundChecked = false;

	private static boolean soundStopped = false;

	/**
	 * When set, queueSound keeps only the best pending request until flushPendingSound, and
	 * playSound stops every sound instead of one when preempting.
	 */
	static boolean deferSounds = true;

	/**
	 * When set, every play and stop goes through SoundThread and end times are tracked; when
	 * clear, players get this MIDlet as listener and playerUpdate chains sounds.
	 */
	static boolean soundAutoplay = true;

	/**
	 * Counts failed player preparations across all prepareSoundPlayer calls.
	 */
	private static int soundRetryCount = 0;

	/**
	 * Bounds the prepare-and-check loop in playSound to three passes; it is reset to 0 after each
	 * loop.
	 */
	private static int soundWaitCount = 0;

	private static boolean soundTableLoaded = false;

	/**
	 * Sound id held by queueSound while deferSounds is set; -1 means nothing is pending.
	 */
	private static int pendingSoundId = -1;

	/**
	 * Set by pauseSounds and cleared by resumeSounds; while set, queueSound ignores requests and
	 * playerUpdate ignores events.
	 */
	static boolean screenPaused = false;

	/**
	 * Time of the first pauseSounds call in a pause; repeated calls while paused keep the original
	 * time.
	 */
	private static long pauseStartTime = 0L;

	private static int slideTicks = 0;

	/**
	 * Next text region offset for type-50 rows; row k of a frame uses region 9 + k, and drawScreen
	 * resets it to 0 after each frame.
	 */
	private static int dialogRow = 0;

	public static int[][][] campaignFlags = null;

	public static int[] campaignCounters = null;

	public static int campaignIndex = 0;

	/**
	 * Vertical scroll of the current screen: 0 at the top, and down to -(totalHeight -
	 * visibleHeight) at the bottom.
	 */
	private static int scrollY = 0;

	/**
	 * Sum of item heights measured by showScreen, compared with visibleHeight to decide whether
	 * scrolling and the thumb apply.
	 */
	private static int totalHeight = 0;

	/**
	 * Argument of the entry chosen by command 35, used as the unit type when showScreen builds
	 * screen 18.
	 */
	private static int detailUnitType = 0;

	/**
	 * Text id of the entry chosen by command 35, used as the title of screen 18.
	 */
	private static int detailTitle = 0;

	/**
	 * Per screen, a flat int array of four-int entries: text id, action, type and argument. Types
	 * 50 to 199 are items and 100 to 199 are selectable.
	 */
	static int[][] screenData;

	/**
	 * True while a list screen is shown instead of the map.
	 */
	static boolean menuOpen = false;

	/**
	 * Index into screenData of the shown screen, or -1 when none is shown.
	 */
	static int currentScreen = -1;

	/**
	 * Entry index of the selected item; showScreen sets it to -1 when the screen has no selectable
	 * entry.
	 */
	static int selectedItem = 0;

	/**
	 * First and last selectable entry indexes, used by selectNext and selectPrevious to wrap
	 * round.
	 */
	private static int firstSelectable = 0;

	private static int lastSelectable = 0;

	/**
	 * One-element copy of the selected label once region 1 is set up for it; nulling it forces the
	 * region to be rebuilt for the next selection.
	 */
	private static String[] selectedLabelLines = null;

	/**
	 * True while the selection is changing or scrollToItem is still easing; the scrolling label
	 * waits until it clears, and drawScreen clears it after each frame.
	 */
	private static boolean screenMoving = false;

	/**
	 * Holds Integer triples pushed in the order screen, selection, scroll; popScreen pops them in
	 * reverse.
	 */
	static Stack screenStack = new Stack();

	/**
	 * Top and left of the content area; the measuring pass in showScreen moves them as header,
	 * panel and scrollbar items claim space.
	 */
	static int drawY = 0;

	static int drawX = 0;

	/**
	 * Right edge of the content area, narrowed by panels and the scrollbar during measuring.
	 */
	static int clipRight = 0;

	/**
	 * Bottom edge of the content area, reduced by panels and by the bottom bar height.
	 */
	private static int contentBottom = 0;

	/**
	 * Height of the scrollable area: contentBottom minus drawY after measuring.
	 */
	private static int visibleHeight = 0;

	/**
	 * Width of the content area, clipRight minus drawX, used for row highlights and label regions.
	 */
	private static int contentWidth = 0;

	/**
	 * Clip rectangle of the item being drawn, set by drawScreen before each drawScreenItem call.
	 */
	static int clipX = 0;

	static int clipY = 0;

	static int clipWidth = 0;

	static int clipHeight = 0;

	/**
	 * Soft key commands for handleCommand; -1 hides the key. Icons are frames of sheet 47, and the
	 * text is used when that sheet is not loaded.
	 */
	static int leftCommandIndex = -1;

	static int rightCommandIndex = -1;

	private static int leftCommandIcon = -1;

	private static int rightCommandIcon = -1;

	private static String leftCommandText = null;

	private static String rightCommandText = null;

	/**
	 * Label text per entry of the current screen, filled by showScreen for every type except text
	 * blocks and type 68.
	 */
	private static String[] itemLabels = null;

	/**
	 * Wrapped lines for text block entries (types 64, 65, 66, 110) in entry order; drawScreen
	 * hands out indexes in the same order.
	 */
	private static String[][] itemSubLabels = null;

	/**
	 * Number of entries showScreen and drawScreen walk, from countScreenItems.
	 */
	private static int itemCount = 0;

	/**
	 * One state per toggle entry (type 102) in entry order: 1 selected, 2 not selected.
	 */
	private static byte[] itemFlags;

	private static int menuX = 0;

	private static int menuY = 0;

	private static int menuTop = 0;

	private static int menuTextY = 0;

	/**
	 * Bottom and right edges of the dialog text area and its height, computed by openMenu for text
	 * dialogs.
	 */
	static int menuBottom = 0;

	private static int menuTextX = 0;

	static int menuRight = 0;

	static int menuHeight = 0;

	private static int menuTextWidth = 0;

	/**
	 * Total height of dialog text; when it exceeds menuHeight, menuNext and menuPrevious scroll
	 * the text.
	 */
	static int menuMaxScroll = 0;

	/**
	 * Per menu, a flat int array of four-int entries: text id, target, type, argument. Callers
	 * also store parameters in the first slots, such as [3] for the chosen argument and [4] for a
	 * message text.
	 */
	static int[][] menuData;

	static boolean menuActive = false;

	/**
	 * Index of the open menu, or -1 when none is open.
	 */
	static int currentMenu = -1;

	/**
	 * Entry index of the highlighted menu item; for radial menus it also picks the slot for
	 * menuPosition.
	 */
	private static int menuSelection = 0;

	/**
	 * Holds pairs pushed as menu then selection; closeMenu pops them in reverse.
	 */
	static Stack menuStack = new Stack();

	private static String[] menuLabels = null;

	private static String[][] menuSubLabels = null;

	private static int menuItemCount = 0;

	/**
	 * Vertical offset of dialog text, 0 at the top and negative when scrolled.
	 */
	static int menuScroll = 0;

	/**
	 * Per sprite sheet, a row of shorts read here as column 3 frame width and column 4 frame
	 * height.
	 */
	static short[][] layoutData;

	static GameCanvas canvas = null;

	static HG instance = null;

	/**
	 * Wraps a class resource in a DataInputStream. A missing resource throws NullPointerException,
	 * so callers' catch blocks handle absence like any read failure.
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
	 * Reads a big-endian two-byte row count, a two-byte column count, then rows times columns
	 * four-byte ints. A failed read keeps what has been filled, and returns null if the array was
	 * never created.
	 */
	public static int[][] readInt2DArray(InputStream stream) {
		int[][] matrix = null;
		try {
			byte[] countBuffer = new byte[2];
			stream.read(countBuffer, 0, 2);
			// The masks undo byte sign extension: bytes 0x00 0xFF give 255, not -1, so the count
			// stays 0 to 65535.
			int rows = countBuffer[0] << 8 & 0xff00 | countBuffer[1] & 0xff;
			stream.read(countBuffer, 0, 2);
			int columns = countBuffer[0] << 8 & 0xff00 | countBuffer[1] & 0xff;
			matrix = new int[rows][columns];
			byte[] cellBuffer = new byte[4];
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					stream.read(cellBuffer, 0, 4);
					// Assembles a big-endian int; bytes FF FF FF FE give -2, because the top byte
					// keeps its sign bits.
					matrix[row][column] = cellBuffer[0] << 24 & ~0xffffff
							| cellBuffer[1] << 16 & 0xff0000 | cellBuffer[2] << 8 & 0xff00
							| cellBuffer[3] & 0xff;
				}
			}
		} catch (Exception e1) {
		}
		return matrix;
	}

	/**
	 * Reads a big-endian two-byte count followed by that many four-byte ints; on failure it
	 * returns what was filled or null.
	 */
	public static int[] readIntArray(InputStream stream) {
		int[] values = null;
		try {
			byte[] countBuffer = new byte[2];
			stream.read(countBuffer, 0, 2);
			int count;
			values = new int[count = countBuffer[0] << 8 & 0xff00 | countBuffer[1] & 0xff];
			byte[] valueBuffer = new byte[4];
			for (int index = 0; index < count; index++) {
				stream.read(valueBuffer, 0, 4);
				values[index] = valueBuffer[0] << 24 & ~0xffffff | valueBuffer[1] << 16 & 0xff0000
						| valueBuffer[2] << 8 & 0xff00 | valueBuffer[3] & 0xff;
			}
		} catch (Exception e1) {
		}
		return values;
	}

	/**
	 * Same layout as readInt2DArray but with two-byte signed cells; bytes 80 00 give -32768.
	 */
	public static short[][] readShort2DArray(InputStream stream) {
		short[][] matrix = null;
		try {
			byte[] countBuffer = new byte[2];
			stream.read(countBuffer, 0, 2);
			int rows = countBuffer[0] << 8 & 0xff00 | countBuffer[1] & 0xff;
			stream.read(countBuffer, 0, 2);
			int columns = countBuffer[0] << 8 & 0xff00 | countBuffer[1] & 0xff;
			matrix = new short[rows][columns];
			byte[] cellBuffer = new byte[2];
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					stream.read(cellBuffer, 0, 2);
					matrix[row][column] = (short) (cellBuffer[0] << 8 & 0xff00 | cellBuffer[1] & 0xff);
				}
			}
		} catch (Exception e1) {
		}
		return matrix;
	}

	/**
	 * Format: two-byte row count, a two-byte value that is read and skipped, then for each row a
	 * two-byte length and that many four-byte ints.
	 */
	public static int[][] readJaggedIntArray(InputStream stream) {
		int[][] table = null;
		try {
			byte[] countBuffer = new byte[2];
			stream.read(countBuffer, 0, 2);
			int rowCount = countBuffer[0] << 8 & 0xff00 | countBuffer[1] & 0xff;
			stream.read(countBuffer, 0, 2);
			table = new int[rowCount][];
			byte[] valueBuffer = new byte[4];
			for (int row = 0; row < rowCount; row++) {
				stream.read(valueBuffer, 0, 2);
				int rowLength = valueBuffer[0] << 8 & 0xff00 | valueBuffer[1] & 0xff;
				table[row] = new int[rowLength];
				for (int column = 0; column < rowLength; column++) {
					stream.read(valueBuffer, 0, 4);
					table[row][column] = valueBuffer[0] << 24 & ~0xffffff
							| valueBuffer[1] << 16 & 0xff0000 | valueBuffer[2] << 8 & 0xff00
							| valueBuffer[3] & 0xff;
				}
			}
		} catch (Exception e1) {
		}
		return table;
	}

	/**
	 * Splits text into lines no wider than maxWidth pixels in font, breaking after any
	 * WORD_SEPARATORS character and honouring embedded newlines. Words wider than a line are cut
	 * character by character. The last argument is unused.
	 */
	public static String[] wrapText(String text, Font font, int maxWidth, int unused) {
		int lineWidth = 0;
		int lineCount = 0;
		String line = "";
		String wrapped = "";
		// Each pass takes one chunk: the text up to and including the earliest separator found.
		while (text.length() > 0) {
			int breakIndex = text.length();
			for (int separator = 0; separator < WORD_SEPARATORS.length; separator++) {
				int position;
				if ((position = text.indexOf(WORD_SEPARATORS[separator])) < breakIndex
						&& position != -1) {
					breakIndex = position;
				}
			}
			String chunk;
			// No separator remains, so the rest of the text is the last chunk.
			if (breakIndex == text.length()) {
				chunk = text.substring(0, breakIndex);
				text = "";
			} else {
				chunk = text.substring(0, breakIndex + 1);
				text = text.substring(breakIndex + 1, text.length());
			}
			int chunkWidth;
			// A single-character chunk such as a lone space is measured as is; longer chunks are
			// trimmed so trailing whitespace adds no width.
			if (chunk.length() <= 1) {
				chunkWidth = font.charsWidth(chunk.toCharArray(), 0, chunk.length());
			} else {
				chunkWidth = font.charsWidth(chunk.trim().toCharArray(), 0, chunk
						.trim().length());
			}
			// A chunk ending in whitespace adds one space width to the running line width after it
			// is placed, so the next chunk is measured as if a space follows.
			int spaceWidth = 0;
			if (chunk.trim().length() != chunk.length()) {
				spaceWidth = font.charWidth(' ');
			}
			// The chunk joins the current line only while the total stays strictly below maxWidth
			// and the line holds no newline yet; a line with a newline must be closed first.
			if (lineWidth + chunkWidth < maxWidth && line.indexOf('\n') == -1) {
				line = new StringBuffer().append(line).append(chunk).toString();
				lineWidth += chunkWidth + spaceWidth;
			} else {
				int fitCount = 0;
				// Cuts an over-wide chunk. Characters are counted while they fit, one fewer is
				// appended, the rest is re-measured, and the line closes. With maxWidth 50, an
				// empty line and eight 10-pixel characters, the lines come out as 3, 3 and 2
				// characters.
				if (chunkWidth > maxWidth) {
					while (true) {
						if (fitCount >= chunk.length()) {
							break;
						}
						if (lineWidth + font.charWidth(chunk.charAt(fitCount)) < maxWidth) {
							lineWidth += font.charWidth(chunk.charAt(fitCount));
							fitCount++;
							continue;
						}
						if (fitCount > 1) {
							line = new StringBuffer().append(line).append(
									chunk.substring(0, fitCount - 1)).toString();
							chunk = chunk.substring(fitCount - 1, chunk.length());
							chunkWidth = font.charsWidth(chunk.trim()
									.toCharArray(), 0, chunk.trim().length());
						}
						if (chunkWidth < maxWidth) {
							// A line starting with a newline splits into an extra empty line
							// later, so it is counted here.
							if (line.indexOf('\n') == 0) {
								lineCount++;
							}
							wrapped = new StringBuffer().append(wrapped).append(line)
									.toString();
							// The newline is added only when the line has none or only a leading
							// one; a line with an embedded newline already carries its break.
							if (line.indexOf('\n') == -1
									|| line.indexOf('\n') == 0) {
								wrapped = new StringBuffer().append(wrapped).append('\n')
										.toString();
							}
							line = chunk;
							lineWidth = chunkWidth + spaceWidth;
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
						fitCount = 0;
					}
				} else {
					// A normal chunk does not fit, so the current line is closed into wrapped and
					// the chunk starts the next line.
					if (line.length() > 0) {
						wrapped = new StringBuffer().append(wrapped).append(line)
								.toString();
						// No extra newline when the line already has one or the chunk begins with
						// one, so a break is never doubled.
						if (line.indexOf('\n') == -1 && chunk.indexOf('\n') != 0) {
							wrapped = new StringBuffer().append(wrapped).append('\n')
									.toString();
						}
						// lineCount grows for the closed line in these cases only, so that it
						// tracks the newlines the split below will find.
						if (chunk.indexOf('\n') != 0
								|| text.indexOf('\n') == 0
								&& chunk.indexOf('\n') == 0
								|| line.indexOf('\n') != -1) {
							lineCount++;
						}
					}
					line = chunk;
					lineWidth = chunkWidth + spaceWidth;
				}
			}
			// The final chunk is flushed because the loop ends once text is empty.
			if (text.length() == 0 && chunk.length() > 0) {
				wrapped = new StringBuffer().append(wrapped).append(line).toString();
			}
		}
		// lineCount grows only when a line is closed, so the array holds lineCount + 1 entries.
		String[] lines = new String[lineCount + 1];
		int newlineIndex = 0;
		int lineIndex;
		// Splits wrapped at newlines into trimmed lines, stopping at lineCount + 1 entries or when
		// no newline remains.
		for (lineIndex = 0; newlineIndex != -1 && lineCount + 1 != lineIndex; lineIndex++) {
			String chunk;
			if ((newlineIndex = wrapped.indexOf("\n")) == -1) {
				chunk = wrapped.substring(0, wrapped.length());
			} else {
				chunk = wrapped.substring(0, newlineIndex);
			}
			lines[lineIndex] = chunk.trim();
			if (newlineIndex >= wrapped.length() || newlineIndex == -1) {
				wrapped = "";
				break;
			}
			wrapped = wrapped.substring(newlineIndex + 1, wrapped.length());
		}
		// Anything left after lineCount + 1 splits goes into the slot after the last one filled.
		if (lineCount > 0 && wrapped.length() > 0) {
			lines[lineIndex] = wrapped;
		}
		return lines;
	}

	/**
	 * Resource "c" holds an int count followed by that many big-endian ints. A missing resource or
	 * short read leaves colors null or partly filled; closing a null stream throws, and that is
	 * caught.
	 */
	private static int[] readColorTable() {
		int[] colors = null;
		DataInputStream stream = null;
		try {
			colors = new int[colorCount = (stream = new DataInputStream(
					openResource("c"))).readInt()];
			for (int colorIndex = 0; colorIndex < colorCount; colorIndex++) {
				colors[colorIndex] = stream.readInt();
			}
		} catch (Exception e1) {
		}
		try {
			stream.close();
		} catch (Exception e1) {
		}
		return colors;
	}

	/**
	 * Starts with the default font in all four slots, then resource "f" gives a short count and
	 * one short bit word per font. Slots past the count keep the default, and a count above four
	 * stops at the fifth with the first four kept.
	 */
	private static Font[] loadFonts() {
		Font[] fonts = new Font[4];
		for (int slot = 0; slot < 4; slot++) {
			fonts[slot] = Font.getDefaultFont();
		}
		DataInputStream stream = null;
		try {
			short fontCount = (stream = new DataInputStream(
					openResource("f"))).readShort();
			for (int slot = 0; slot < fontCount; slot++) {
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
				// Unset bits leave 0, which is the system face, medium size and plain style.
				fonts[slot] = Font.getFont(face, style, size);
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
		// A 7-pixel margin on every side keeps the sample inside the image; the sample has a tall
		// accented capital, a descender and a bracket to reach the glyph extremes.
		int canvasHeight = GameCanvas.fonts[0].getHeight() + 14;
		int canvasWidth = GameCanvas.fonts[0].stringWidth("\u00c4g)") + 14;
		int[] pixels = new int[canvasHeight * canvasWidth];
		Image image;
		Graphics graphics = (image = Image.createImage(canvasWidth, canvasHeight)).getGraphics();
		for (int fontIndex = 0; fontIndex < 4; fontIndex++) {
			graphics.setColor(GameCanvas.colors[0]);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			graphics.setFont(GameCanvas.fonts[fontIndex]);
			graphics.setColor(GameCanvas.colors[3]);
			graphics.drawString("\u00c4g)", 7, 7, Graphics.TOP | Graphics.LEFT);
			int inkLeft = -1;
			int inkTop = -1;
			int inkBottom = -1;
			image.getRGB(pixels, 0, canvasWidth, 0, 0, canvasWidth, canvasHeight);
			// The first pixel is the background colour, so the scan for ink starts at the second
			// pixel.
			int background = pixels[0] & 0xffffff;
			for (int pixelIndex = 1; pixelIndex < pixels.length; pixelIndex++) {
				int pixelRow = pixelIndex / canvasWidth;
				int pixelColumn = pixelIndex % canvasWidth;
				if ((pixels[pixelIndex] & 0xffffff) != background) {
					if (pixelColumn < inkLeft || inkLeft == -1) {
						inkLeft = pixelColumn;
					}
					if (pixelRow < inkTop || inkTop == -1) {
						inkTop = pixelRow;
					}
					if (pixelRow > inkBottom || inkBottom == -1) {
						inkBottom = pixelRow;
					}
				}
			}
			// Line height is the inked extent, padded evenly up to the font height when shorter.
			// Ink rows 8 to 20 give 12; with font height 16 the padding is 2, the height 16 and
			// offsetY 7 - 8 + 2 = 1.
			int lineHeight = inkBottom - inkTop;
			int padding = 0;
			if (lineHeight < GameCanvas.fonts[fontIndex].getHeight()) {
				padding = (GameCanvas.fonts[fontIndex].getHeight() - lineHeight) / 2;
				lineHeight += padding * 2;
			}
			// Offsets say how far the ink sits from the draw point; ink starting in column 8 gives
			// offsetX -1.
			int offsetX = 7 - inkLeft;
			int offsetY = 7 - inkTop + padding;
			// Packs offsetX into bits 0 to 7, offsetY into 8 to 15 and line height into 16 to 23;
			// readers take the height as (byte)(metrics >> 16).
			GameCanvas.fontMetrics[fontIndex] &= ~0xff;
			GameCanvas.fontMetrics[fontIndex] |= (byte) offsetX & 0xff;
			GameCanvas.fontMetrics[fontIndex] &= ~0xff00;
			GameCanvas.fontMetrics[fontIndex] |= (byte) offsetY << 8 & 0xff00;
			GameCanvas.fontMetrics[fontIndex] &= ~0xff0000;
			GameCanvas.fontMetrics[fontIndex] |= (byte) lineHeight << 16 & 0xff0000;
		}
	}

	/**
	 * Checks whether store "RECSTR"+storeId exists by opening it without create and closing it again.
	 */
	public static final boolean recordStoreExists(int storeId) {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(new StringBuffer().append(
					"RECSTR").append(storeId).toString(), false);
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
	 * Empties and deletes store "RECSTR"+storeId; if the store is missing it returns at once, and
	 * any failure is swallowed.
	 */
	public static final void deleteRecordStore(int storeId) {
		if (!recordStoreExists(storeId)) {
			return;
		}
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(new StringBuffer().append(
					"RECSTR").append(storeId).toString(), false)).getNumRecords() == 1) {
				// The record is removed only when it is the single record before the store itself
				// is deleted.
				store.deleteRecord(1);
			}
			store.closeRecordStore();
			RecordStore.deleteRecordStore(new StringBuffer().append("RECSTR")
					.append(storeId).toString());
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Reads record 1 of store "RECSTR"+storeId. On success recordStatus is 0 and the bytes are returned;
	 * on failure it is -1 and null is returned.
	 */
	public static final byte[] readRecord(int storeId) {
		recordStatus = -1;
		RecordStore store = null;
		byte[] record;
		try {
			record = (store = RecordStore.openRecordStore(new StringBuffer()
					.append("RECSTR").append(storeId).toString(), false))
					.getRecord(1);
			// Success is recorded only after getRecord returns, so a missing store or record
			// leaves -1.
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
	 * Writes data as record 1 and returns 0 for success, -2 for insufficient space and -1 for other
	 * errors. A store created just for this write is deleted again if the write does not complete.
	 */
	public static final int writeRecord(int storeId, byte[] data) {
		recordStatus = 0;
		RecordStore store = null;
		int newStore = 0;
		try {
			// Opens with create. An empty store gets a one-byte placeholder as record 1, so
			// setRecord has a record to overwrite, and newStore marks it for removal if the write
			// then fails.
			if ((store = RecordStore.openRecordStore(new StringBuffer().append(
					"RECSTR").append(storeId).toString(), true)).getNumRecords() <= 0) {
				store.addRecord(data, 0, 1);
				newStore = 1;
			}
			// Needs free space of twice the data length; 7 bytes need 14 available, or the result
			// is -2 and nothing is written.
			if (store.getSizeAvailable() < data.length << 1) {
				recordStatus = -2;
			} else {
				store.setRecord(1, data, 0, data.length);
				newStore = 0;
			}
		} catch (RecordStoreFullException e1) {
			recordStatus = -2;
		} catch (Exception e1) {
			recordStatus = -1;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
				if (newStore != 0) {
					deleteRecordStore(storeId);
				}
			} catch (Exception e1) {
			}
		}
		return recordStatus;
	}

	/**
	 * Keeps the first store whose record 1 reads back at exactly 7 bytes, deleting bad stores and
	 * checking again. When no store remains, defaults are written back.
	 */
	private static void loadSettings() {
		while (recordStoreExists(1)) {
			// A store without a readable record is deleted like one of the wrong length.
			if ((settingsData = readRecord(1)) != null && settingsData.length == 7) {
				// Little-endian: bytes 0x05 and 0x01 give 0x105, with bits 0, 2 and 8 set.
				GameCanvas.scenarioMask = settingsData[5] & 0xff | (settingsData[6] & 0xff) << 8;
				return;
			}
			deleteRecordStore(1);
		}
		(settingsData = new byte[7])[0] = 1;
		// Defaults: bytes 0, 1 and 3 are on, byte 2 and byte 4 are off, and the scenario mask is
		// empty.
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

	public static void setSettingByte(int index, int value) {
		// Changes stay in memory until saveSettings; index 5 stores a 16-bit value over bytes 5
		// and 6 little-endian, the same way loadSettings decodes it.
		if (index >= -1 && index < settingsData.length) {
			if (index == 5) {
				settingsData[index] = (byte) value;
				settingsData[index + 1] = (byte) (value >> 8);
				return;
			}
			settingsData[index] = (byte) value;
			return;
		}
	}

	public static boolean getSettingFlag(int index) {
		if (index >= -1 && index < settingsData.length) {
			// Only the value 1 counts as true; any other byte, such as 2, reads as false.
			if (settingsData[index] == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	private static void drawRegionLine(String text, int x, int y, int region,
			Graphics graphics, int font, int style, int primaryColor, int secondaryColor) {
		short flags = regionBounds[region * 6 + 4];
		short regionX = regionBounds[region * 6];
		short regionY = regionBounds[region * 6 + 1];
		short regionWidth = regionBounds[region * 6 + 2];
		short regionHeight = regionBounds[region * 6 + 3];
		// With flag 0x100 the region is intersected with the current clip, so an outer clip such
		// as a list item's still applies; otherwise the clip is replaced by the region.
		if ((flags & 0x100) == 256) {
			graphics.clipRect(regionX, regionY, regionWidth, regionHeight);
		} else {
			graphics.setClip(regionX, regionY, regionWidth, regionHeight);
		}
		// Text is drawn one pixel right of the computed x.
		UiHelper.drawText(graphics, text, x + 1, y, font, 0, style, primaryColor, secondaryColor);
	}

	/**
	 * Region n uses shorts n*6 to n*6+5, so valid regions are 0 to 16; the sixth short is set to 1
	 * to enable drawing.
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
		// Callers here pass -1, so scrolling text moves one pixel left per frame.
		regionScroll[region * 5] = (short) stepX;
		regionScroll[region * 5 + 1] = 0;
		if (resetOffset) {
			regionScroll[region * 5 + 2] = 0;
		}
	}

	/**
	 * Draws text in the given region if it is enabled, wrapping to its width when flag 0x20 is set.
	 * Returns the line count, or 0 when disabled.
	 */
	public static int drawTextItem(String text, int region, int font, Graphics graphics,
			int style, int primaryColor, int secondaryColor) {
		if (regionBounds[region * 6 + 5] == 1) {
			short flags;
			int wrap;
			String[] lines;
			// Wrapping uses the region width in pixels as the line limit.
			if ((wrap = ((flags = regionBounds[region * 6 + 4]) & 0x20) == 32 ? 1 : 0) != 0) {
				lines = wrapText(text, GameCanvas.fonts[font], regionBounds[region * 6 + 2], 0);
			} else {
				(lines = singleLineText)[0] = text;
			}
			// Text has to pass through drawTextLines to get scrolling and alignment; lines.length
			// is returned so callers know how many lines were drawn.
			drawTextLines(lines, region, font, graphics, style, primaryColor, secondaryColor);
			return lines.length;
		}
		return 0;
	}

	/**
	 * Draws lines in the given region with alignment flags 1 left, 2 right, 4 centre and 0x80
	 * vertical centre. Flag 0x10 enables scrolling, 0x40 clamped scrolling. Each call advances
	 * the scroll offset, so it must run once per frame.
	 */
	public static int drawTextLines(String[] lines, int region, int font,
			Graphics graphics, int style, int primaryColor, int secondaryColor) {
		if (regionBounds[region * 6 + 5] == 1) {
			short flags = regionBounds[region * 6 + 4];
			short regionX = regionBounds[region * 6];
			short regionY = regionBounds[region * 6 + 1];
			short regionWidth = regionBounds[region * 6 + 2];
			short regionHeight = regionBounds[region * 6 + 3];
			// Text height assumes every line is one font height; only the first line's width
			// decides horizontal scrolling.
			int lineHeight = UiHelper.getFontHeight(font);
			int textHeight = lines.length * lineHeight;
			int firstLineWidth = GameCanvas.fonts[font].stringWidth(lines[0]);
			int alignLeft = (flags & 1) == 1 ? 1 : 0;
			int alignRight = (flags & 2) == 2 ? 1 : 0;
			int alignCentre = (flags & 4) == 4 ? 1 : 0;
			int centreVertically = (flags & 0x80) == 128 ? 1 : 0;
			int scrolling = (flags & 0x10) == 16 ? 1 : 0;
			int clamped = (flags & 0x40) == 64 ? 1 : 0;
			int lineX = 0;
			int unused = 0;
			// A non-zero horizontal step adds the offset to x; otherwise the offset is applied to
			// y.
			int horizontal = regionScroll[region * 5] != 0 ? 1 : 0;
			short stepX = regionScroll[region * 5];
			short stepY = regionScroll[region * 5 + 1];
			int needsScroll = 0;
			int repeatOffset = -1;
			// Marquee mode: the offset advances every frame and wraps round instead of being
			// clamped.
			if (clamped == 0) {
				if (scrolling != 0) {
					int wrapPoint = firstLineWidth * 2 - regionWidth + 40;
					int absOffset;
					if ((absOffset = regionScroll[region * 5 + 2]) < 0) {
						absOffset = -absOffset;
					}
					if (firstLineWidth > regionWidth) {
						needsScroll = 1;
						// The fourth short is a delay and the fifth a counter that counts down
						// while the delay is positive; they are not read when drawing.
						if (regionScroll[region * 5 + 3] > 0
								&& regionScroll[region * 5 + 4] >= 0) {
							regionScroll[region * 5 + 4]--;
						}
						repeatOffset = firstLineWidth + 20;
					} else if (stepY == 0) {
						regionScroll[region * 5 + 2] = 0;
					}
					if (stepY != 0 && textHeight > regionHeight) {
						needsScroll = 1;
						if (regionScroll[region * 5 + 3] > 0
								&& regionScroll[region * 5 + 4] >= 0) {
							regionScroll[region * 5 + 4]--;
						}
						// Vertical marquee: once the offset magnitude covers the whole text
						// height, it jumps to the region height so the text re-enters from below.
						if (textHeight <= absOffset) {
							regionScroll[region * 5 + 2] = regionHeight;
						}
					} else {
						if (stepX == 0) {
							regionScroll[region * 5 + 2] = 0;
						}
						// Text that fits loses any leftover offset; an offset past wrapPoint also
						// resets to zero.
						if (absOffset >= wrapPoint) {
							regionScroll[region * 5 + 2] = 0;
						}
					}
				}
			} else if (scrolling != 0) {
				if (firstLineWidth > regionWidth) {
					needsScroll = 1;
				} else if (stepY == 0) {
					regionScroll[region * 5 + 2] = 0;
				}
				if (textHeight > regionHeight) {
					needsScroll = 1;
				} else if (stepX == 0) {
					regionScroll[region * 5 + 2] = 0;
				}
			}
			// Clamped mode keeps the offset between regionHeight - textHeight and 0. A 40-pixel
			// region with three 16-pixel lines allows -8 to 0.
			if (clamped != 0 && needsScroll != 0) {
				short offset = regionScroll[region * 5 + 2];
				int minOffset = regionHeight - textHeight;
				regionScrollMode[region] = 0;
				if (offset < minOffset) {
					regionScroll[region * 5 + 2] = (short) minOffset;
					regionScrollMode[region] = 1;
				}
				if (offset > 0) {
					regionScroll[region * 5 + 2] = 0;
					regionScrollMode[region] = 2;
				}
			}
			for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
				int lineWidth = GameCanvas.fonts[font].stringWidth(lines[lineIndex]);
				// Left beats right, and right beats centre; centring is clamped so a line wider
				// than the region starts at its left edge.
				if (alignLeft != 0) {
					lineX = regionX;
				} else if (alignRight != 0) {
					lineX = regionX + (regionWidth - lineWidth);
				} else if (alignCentre != 0
						&& (lineX = regionX + (regionWidth - lineWidth >> 1)) < regionBounds[region * 6]) {
					lineX = regionBounds[region * 6];
				}
				int lineY = regionY;
				if (centreVertically != 0) {
					// Vertical centring uses the measured line height from fontMetrics, not
					// Font.getHeight.
					lineY = regionY + (regionHeight - (byte) (GameCanvas.fontMetrics[font] >> 16) >> 1);
				}
				if (horizontal != 0) {
					if ((stepX = regionScroll[region * 5]) != 0) {
						lineX += regionScroll[region * 5 + 2];
						// When the first copy has moved repeatOffset left, the offset resets to 0.
						// The second copy then stands exactly where the first was, so the loop is
						// seamless.
						if (lineWidth > regionWidth && lineX + repeatOffset <= regionBounds[region * 6]
								&& repeatOffset != -1) {
							regionScroll[region * 5 + 2] = 0;
						}
					}
				} else {
					lineY += regionScroll[region * 5 + 2];
				}
				drawRegionLine(lines[lineIndex], lineX, lineY + lineIndex * lineHeight, region, graphics, font, style,
						primaryColor, secondaryColor);
				// The trailing copy is drawn only when a wide line gave repeatOffset a value.
				if (repeatOffset > 0) {
					drawRegionLine(lines[lineIndex], lineX + repeatOffset, lineY + lineIndex * lineHeight, region,
							graphics, font, style, primaryColor, secondaryColor);
				}
			}
			// The offset advances once per call, after drawing; in clamped mode it is not changed
			// here.
			if (needsScroll != 0) {
				if (clamped == 0) {
					if (stepX != 0) {
						regionScroll[region * 5 + 2] += stepX;
					} else {
						regionScroll[region * 5 + 2] += stepY;
					}
				}
			}
		}
		return lines.length;
	}

	/**
	 * /ldf layout: one skipped byte, the mode byte, a length-prefixed default code, and for mode 3
	 * a count byte followed by pairs of length-prefixed codes. Returns 0 on success and -1 when
	 * the resource is missing or unreadable.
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
			// Length prefixes are single bytes read as signed values.
			byte[] defaultCodeBytes = new byte[(byte) resourceAsStream.read()];
			resourceAsStream.read(defaultCodeBytes);
			defaultLangCode = new String(defaultCodeBytes);
			if (langMode == 3) {
				byte pairCount;
				langPairs = new String[pairCount = (byte) resourceAsStream.read()][2];
				for (int pairIndex = 0; pairIndex < pairCount; pairIndex++) {
					byte[] requestCodeBytes = new byte[(byte) resourceAsStream.read()];
					resourceAsStream.read(requestCodeBytes);
					langPairs[pairIndex][0] = new String(requestCodeBytes);
					byte[] mappedCodeBytes = new byte[(byte) resourceAsStream.read()];
					resourceAsStream.read(mappedCodeBytes);
					langPairs[pairIndex][1] = new String(mappedCodeBytes);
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

	public static int selectLanguage(String languageCode) {
		int result = 0;
		// Modes 1 and 2 set the code directly; mode 3 keeps the previous code when no pair
		// matches, and other values keep it as well.
		switch (langMode) {
		case 0:
			result = -1;
			break;
		case 1:
			currentLangCode = defaultLangCode;
			break;
		case 2:
			currentLangCode = languageCode;
			break;
		case 3: {
			int searching = 1;
			for (int pairIndex = 0; pairIndex < langPairs.length && searching != 0; pairIndex++) {
				if (langPairs[pairIndex][0].compareTo(languageCode) == 0) {
					currentLangCode = langPairs[pairIndex][1];
					searching = 0;
				}
			}
			break;
		}
		default:
			break;
		}
		// Mode 0 returns -1 without loading anything.
		if (result != -1) {
			result = loadLanguages();
		}
		return result;
	}

	/**
	 * Kind 1 files are always loaded. Other nonzero kinds load only when flagged in langWanted,
	 * and are dropped again when the flag is cleared. Kind 4 files also load on demand in getText.
	 */
	public static int loadLanguages() {
		for (int fileIndex = 0; fileIndex < langNames.length; fileIndex++) {
			if (langStrings[fileIndex] == null) {
				// A failed load of a needed file returns -1 at once, leaving the later files as
				// they were.
				if ((langKinds[fileIndex] == 1 || langKinds[fileIndex] != 0 && langWanted[fileIndex])
						&& loadLanguageFile(fileIndex) == -1) {
					return -1;
				}
			} else if (langKinds[fileIndex] != 1 && !langWanted[fileIndex]) {
				langStrings[fileIndex] = null;
			}
		}
		return 0;
	}

	private static int loadLanguageFile(int fileIndex) {
		InputStream stream = null;
		// Labelled blocks implement early exits: each break jumps to the cleanup after its block,
		// which closes the stream, clears langData and returns -1. Normal completion and caught
		// exceptions return 0.
		noResource: {
			badHeader: {
				shortRead: {
					try {
						if (currentLangCode == null) {
							currentLangCode = defaultLangCode;
						}
						// With a code ab and file 2, the path is /ab.HELP.lng.
						String path = new StringBuffer().append("/").append(
								currentLangCode).append(".").append(
								langNames[fileIndex]).append(".").append("lng")
								.toString();
						if ((stream = instance.getClass()
								.getResourceAsStream(path)) == null) {
							break noResource;
						}
						byte[] sizeBytes = new byte[2];
						stream.read(sizeBytes, 0, 2);
						int dataLength;
						// The header is a two-byte little-endian size that counts itself: bytes
						// 0x10 0x02 give 0x210 = 528, leaving 526 data bytes.
						if ((dataLength = ((sizeBytes[1] & 0xff) << 8 | sizeBytes[0] & 0xff) - 2) < 0) {
							break badHeader;
						}
						byte[] data = new byte[dataLength];
						// A short read stores an empty array, so the file counts as loaded and
						// getText yields "" for its ids, but the call still returns -1.
						if (stream.read(data) != dataLength) {
							langStrings[fileIndex] = new String[0];
							break shortRead;
						}
						// Data byte 0 names the encoding, bytes 1 and 2 give the string count
						// little-endian, and the offset table follows.
						int stringCount = (data[2] & 0xff) << 8 | data[1] & 0xff;
						// langData must be set before readLanguageString runs, because that method
						// reads from it.
						langData = data;
						langStrings[fileIndex] = new String[stringCount];
						for (int stringIndex = 0; stringIndex < stringCount; stringIndex++) {
							langStrings[fileIndex][stringIndex] = readLanguageString(stringIndex);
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
	 * String stringIndex reads start and end offsets, little-endian, at table entry (stringIndex+1)*2+1 of langData.
	 * Encoding 0 is platform default, 1 is UTF-16LE, 2 is modified UTF-8. Carriage returns become
	 * newlines.
	 */
	private static String readLanguageString(int stringIndex) {
		String text = "";
		if (langMode == 0) {
			return "BAADFOOD";
		}
		// Adjacent table entries share a boundary: string 0 reads its start from bytes 3 and 4 and
		// its end from bytes 5 and 6, and that end is where string 1 starts.
		stringIndex++;
		int entryOffset;
		if ((entryOffset = stringIndex << 1) >= 0 && entryOffset < langData.length) {
			int end = (langData[entryOffset + 4] & 0xff) << 8 | langData[entryOffset + 3] & 0xff;
			int start;
			// A start offset past the data yields an empty string instead of a copy.
			if ((start = (langData[entryOffset + 2] & 0xff) << 8 | langData[entryOffset + 1] & 0xff) >= langData.length) {
				return "";
			}
			byte[] encoded = new byte[end - start];
			System.arraycopy(langData, start, encoded, 0, encoded.length);
			switch (langData[0]) {
			case 0:
				text = new String(encoded, 0, encoded.length).replace('\r', '\n');
				break;
			case 1: {
				StringBuffer buffer = new StringBuffer(encoded.length / 2);
				// An odd trailing byte is ignored in UTF-16LE decoding.
				for (int byteIndex = 0; byteIndex < encoded.length - 1; byteIndex += 2) {
					buffer.append((char) ((encoded[byteIndex + 1] & 0xff) << 8 | encoded[byteIndex]
							& 0xff));
				}
				text = buffer.toString().replace('\r', '\n');
				break;
			}
			case 2: {
				byte[] utfBytes;
				(utfBytes = new byte[encoded.length + 2])[0] = (byte) (encoded.length >>> 8);
				// Adds the two-byte big-endian length prefix that readUTF expects; if decoding
				// fails the string stays "".
				utfBytes[1] = (byte) encoded.length;
				System.arraycopy(encoded, 0, utfBytes, 2, encoded.length);
				try {
					text = new DataInputStream(new ByteArrayInputStream(utfBytes))
							.readUTF().replace('\r', '\n');
				} catch (Exception e1) {
				}
				break;
			}
			default:
				break;
			}
			return text;
		}
		return "";
	}

	public static String getText(int textId) {
		String text = "";
		// Text ids pack the string index in the low 16 bits and the file index in bits 16 to 23;
		// 0x20005 reads string 5 of file 2.
		int stringIndex = textId & 0xffff;
		int fileIndex = textId >> 16 & 0xff;
		if (langStrings != null && fileIndex >= 0 && fileIndex < langStrings.length) {
			if (langStrings[fileIndex] == null) {
				// Only kind 4 files load on demand, and the recursive call then reads the freshly
				// loaded strings. An out-of-range id or an unloaded file of another kind yields
				// "".
				if (langKinds[fileIndex] == 4) {
					loadLanguageFile(fileIndex);
					if (langStrings[fileIndex] != null) {
						text = getText(textId);
					}
				}
			} else if (stringIndex >= 0 && stringIndex < langStrings[fileIndex].length
					&& langStrings[fileIndex][stringIndex] != null) {
				text = langStrings[fileIndex][stringIndex];
			}
		}
		return text;
	}

	/**
	 * Prepares a player for the given slot, sharing one with another slot when both use the same file
	 * number. The retry counter is never reset here, so after three failures across all calls the
	 * loop stops after one attempt.
	 */
	private static void prepareSoundPlayer(int slot) {
		while (slot >= 0) {
			int soundId = soundTable[slot][0];
			int fileNumber = soundTable[slot][1];
			int extensionIndex = soundTable[slot][2];
			int needsLoad = 1;
			// A slot that is already bound needs no new player.
			if (soundStates[slot][1] != -1) {
				needsLoad = 0;
			}
			if (needsLoad != 0) {
				// Another slot holding the same file number shares its Player; this slot's column
				// 2 points at that slot, and lookups go through
				// soundPlayers[soundStates[slot][2]].
				for (int otherSlot = 0; otherSlot < soundCount; otherSlot++) {
					if (soundStates[otherSlot][1] == fileNumber) {
						needsLoad = 0;
						soundStates[slot][0] = soundId;
						soundStates[slot][1] = soundStates[otherSlot][1];
						soundStates[slot][2] = otherSlot;
						break;
					}
				}
			}
			if (needsLoad != 0) {
				String padding = "";
				// File numbers below 10 get a leading zero, so file 3 with extension index 0
				// becomes /03.mid.
				if (fileNumber < 10) {
					padding = "0";
				}
				String path = new StringBuffer().append("/").append(padding).append(fileNumber)
						.append(soundExtensions[extensionIndex]).toString();
				String mimeType = soundMimeTypes[extensionIndex];
				InputStream stream = null;
				try {
					stream = instance.getClass()
							.getResourceAsStream(path);
				} catch (Exception e1) {
				}
				try {
					// available() on a null stream throws, so a missing resource skips player
					// creation and the later calls fail inside their own catches.
					stream.available();
					soundPlayers[slot] = Manager.createPlayer(stream, mimeType);
				} catch (Exception e1) {
				}
				Player player = (Player) soundPlayers[slot];
				try {
					player.realize();
				} catch (Exception e1) {
				}
				try {
					player.prefetch();
				} catch (Exception e1) {
				}
				// The listener is attached only without autoplay, because then playerUpdate drives
				// stopping and chaining.
				if (!soundAutoplay) {
					try {
						player.addPlayerListener(instance);
					} catch (Exception e1) {
					}
				}
				soundPlayers[slot] = player;
				soundStates[slot][0] = soundId;
				soundStates[slot][2] = slot;
				soundStates[slot][1] = fileNumber;
				try {
					stream.close();
				} catch (Exception e1) {
				}
			}
			// Success is judged by the owning slot having a player.
			if (soundPlayers[soundStates[slot][2]] != null) {
				break;
			}
			// On failure every slot bound to this file number is unbound, so the next pass loads
			// the file again.
			for (int otherSlot = 0; otherSlot < soundCount; otherSlot++) {
				if (soundStates[otherSlot][1] == soundStates[slot][1]) {
					soundStates[otherSlot][2] = -1;
					soundStates[otherSlot][1] = -1;
					soundStates[otherSlot][0] = -1;
				}
			}
			if (++soundRetryCount > 2) {
				break;
			}
		}
	}

	/**
	 * Starts the sound soundId only when its priority (column 3) beats every sound now playing.
	 * Lower-priority sounds are stopped first, and flag bits 3 and 4 of column 4 limit which ones.
	 */
	private static void playSound(int soundId) {
		Player player = null;
		int slot = findSoundIndex(soundId);
		// Finds the highest priority among slots marked playing (flag 0).
		int highestPlayingPriority = Integer.MIN_VALUE;
		if (slot >= 0) {
			for (int playingSlot = 0; playingSlot < soundCount; playingSlot++) {
				if (soundFlags[playingSlot] == 0) {
					int priority = soundTable[playingSlot][3];
					if (highestPlayingPriority < priority) {
						highestPlayingPriority = priority;
					}
				}
			}
			int beatsPlaying = 0;
			if (slot >= 0) {
				// Strictly greater priority is needed: with priority 3 playing, a request at 3 is
				// dropped and one at 5 goes ahead.
				beatsPlaying = soundTable[slot][3] > highestPlayingPriority ? 1 : 0;
			}
			if (beatsPlaying != 0) {
				int requestedSlot;
				if ((requestedSlot = findSoundIndex(soundId)) >= 0) {
					int requestedPriority = soundTable[requestedSlot][3];
					int requestedContinuous = (soundTable[requestedSlot][4] >> 3 & 1) == 1 ? 1
							: 0;
					for (int candidateSlot = 0; candidateSlot < soundCount; candidateSlot++) {
						// A candidate may be stopped if it has lower priority and is playing or
						// requested (flag 0 or 4); a finished slot (flag 2) is always eligible.
						int mayStop = soundTable[candidateSlot][3] < requestedPriority ? 1 : 0;
						if (soundFlags[candidateSlot] != 0 && soundFlags[candidateSlot] != 4) {
							mayStop = 0;
						}
						if (soundFlags[candidateSlot] == 2) {
							mayStop = 1;
						}
						if (mayStop != 0) {
							int candidateId = soundStates[candidateSlot][0];
							int candidateFlags;
							int candidateContinuous = ((candidateFlags = soundTable[candidateSlot][4]) >> 3 & 1) == 1 ? 1
									: 0;
							int candidateSameKindOnly = (candidateFlags >> 4 & 1) == 1 ? 1 : 0;
							int stopCandidate = 0;
							// Bit 4 restricts stopping to sounds of the same kind: the candidate
							// and the request must agree on bit 3.
							if (candidateSameKindOnly != 0) {
								if (candidateContinuous != 0 && requestedContinuous != 0 || candidateContinuous == 0
										&& requestedContinuous == 0) {
									stopCandidate = 1;
								}
							} else {
								stopCandidate = 1;
							}
							if (stopCandidate != 0) {
								int otherSlot;
								if ((otherSlot = findSoundIndex(candidateId)) > 0) {
									// In deferred mode preemption stops every sound; otherwise
									// only the candidate is marked stopped and halted.
									if (deferSounds) {
										stopAllSounds();
									} else {
										soundFlags[otherSlot] = 1;
										haltSound(candidateId);
									}
								}
							}
						}
					}
				}
				int playerSlot = soundStates[slot][2];
				int prefetched = 0;
				// Up to three passes: bind a player if needed, and if it is not PREFETCHED stop
				// everything and look again.
				while (prefetched == 0 && soundWaitCount < 3) {
					if (playerSlot < 0) {
						prepareSoundPlayer(slot);
						playerSlot = soundStates[slot][2];
					}
					if (playerSlot >= 0 && soundPlayers[playerSlot] != null
							&& (prefetched = (player = (Player) soundPlayers[playerSlot])
									.getState() == Player.PREFETCHED ? 1 : 0) == 0) {
						stopAllSounds();
					}
					soundWaitCount++;
				}
				soundWaitCount = 0;
				if (prefetched != 0) {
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
						// One loop plays the sound once; flag 0 marks the slot playing for later
						// priority checks.
						player.setLoopCount(1);
						player.start();
						soundFlags[slot] = 0;
					} catch (Exception e1) {
					}
					// The end time uses table column 7 when positive (length 2272 gives now + 2272
					// ms), otherwise the player duration converted from microseconds.
					if (soundAutoplay) {
						int lengthMs;
						if ((lengthMs = soundTable[slot][7]) > 0) {
							soundEndTimes[slot] = System.currentTimeMillis()
									+ lengthMs;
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
	 * Stops the player for the sound soundId. Unless bit 1 of column 4 keeps it resident, the player is
	 * released and the slot reset to -1.
	 */
	public static void stopSound(int soundId) {
		if (soundId >= 0) {
			int slot = findSoundIndex(soundId);
			int playerSlot;
			// The slot is found by id, and the player by the owning slot in column 2.
			if ((playerSlot = soundStates[slot][2]) >= 0) {
				Player player = (Player) soundPlayers[playerSlot];
				try {
					if (player.getState() != Player.CLOSED) {
						player.stop();
					}
				} catch (Exception e1) {
				}
				soundFlags[slot] = 1;
				// Bit 1 keeps the player resident after stopping; without it the player is
				// released and the slot fully unbound.
				if ((soundTable[slot][4] >> 1 & 1) != 1) {
					try {
						// deallocate moves a PREFETCHED player back to REALIZED, so the check
						// after it can close it.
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
	public void playerUpdate(Player player, String event, Object eventData) {
		if (!soundAutoplay && !screenPaused) {
			int playerSlot = -1;
			// Finds the slot index of the reporting player, then the playing slot bound to that
			// player.
			for (int playerIndex = 0; playerIndex < soundCount; playerIndex++) {
				if (player == soundPlayers[playerIndex]) {
					playerSlot = playerIndex;
					break;
				}
			}
			int soundId = -1;
			int slot = -1;
			for (int candidateSlot = 0; candidateSlot < soundCount; candidateSlot++) {
				if (playerSlot == soundStates[candidateSlot][2] && soundFlags[candidateSlot] == 0) {
					slot = findSoundIndex(soundId = soundStates[candidateSlot][0]);
					break;
				}
			}
			if (slot >= 0) {
				// Comparison by reference works with the listener constants; STOPPED only halts
				// the sound.
				if (event == PlayerListener.STOPPED) {
					haltSound(soundId);
					return;
				}
				// End of media halts the sound, marks it finished (flag 2), and lets advanceSound
				// start a successor or another group member.
				if (event == PlayerListener.END_OF_MEDIA) {
					haltSound(soundId);
					soundFlags[slot] = 2;
					advanceSound(slot);
					return;
				}
			}
			return;
		}
	}

	/**
	 * Builds soundTable from a fixed list of rows, keeping only rows whose resource exists, then
	 * resets all slots, preloads flagged players and starts SoundThread if required.
	 */
	public static void loadSoundTable() {
		int presentCount = 0;
		int[][] rows;
		int[] rowPresent = new int[(rows = new int[][] { { 0, 0, 0, 0, 4, -1, 1, 32665 },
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
		for (int row = 0; row < rows.length; row++) {
			String padding = "";
			if (rows[row][1] < 10) {
				padding = "0";
			}
			String path = new StringBuffer().append("/").append(padding).append(
					rows[row][1]).append(soundExtensions[rows[row][2]]).toString();
			InputStream resourceAsStream;
			if ((resourceAsStream = instance.getClass()
					.getResourceAsStream(path)) == null) {
				rowPresent[row] = 0;
			} else {
				rowPresent[row] = 1;
				presentCount++;
				try {
					resourceAsStream.close();
				} catch (Exception e1) {
				}
			}
		}
		// Surviving rows are packed in order, so if the row with file 1 is missing, id 2 moves to
		// slot 1; findSoundIndex therefore looks sounds up by id.
		soundTable = new int[presentCount][8];
		int nextSlot = 0;
		for (int row = 0; row < rows.length; row++) {
			if (rowPresent[row] == 1) {
				System.arraycopy(rows[row], 0, soundTable[nextSlot], 0, rows[row].length);
				nextSlot++;
			}
		}
		soundCount = soundTable.length;
		// Per-slot arrays are allocated on the first call only.
		if (soundPlayers == null) {
			soundPlayers = new Object[soundCount];
			soundStates = new int[soundCount][4];
			soundFlags = new byte[soundCount];
			pausedSoundIds = new int[soundCount];
			soundEndTimes = new long[soundCount];
		}
		for (int slot = 0; slot < soundCount; slot++) {
			soundStates[slot][0] = -1;
			soundStates[slot][1] = -1;
			soundStates[slot][2] = -1;
			soundFlags[slot] = -1;
			pausedSoundIds[slot] = -1;
			soundEndTimes[slot] = -1L;
			soundPlayers[slot] = null;
		}
		// Requests garbage collection after the per-slot reset and before any players are created.
		System.gc();
		int needsThread = 0;
		for (int slot = 0; slot < soundCount; slot++) {
			int flags;
			// Flag bit 0 preloads the player now; bit 2, or autoplay, means the sound thread is
			// required.
			int usesThread = ((flags = soundTable[slot][4]) >> 2 & 1) == 1 ? 1 : 0;
			if ((flags & 1) == 1 && soundPlayers[slot] == null) {
				prepareSoundPlayer(slot);
			}
			if (usesThread != 0 || soundAutoplay) {
				needsThread = 1;
			}
			// Loading progress fills 90 to 100: with 16 slots, slot 7 reports 8 * 10 / 16 + 90 =
			// 95.
			ScreenTransition.progress = (slot + 1) * 10 / soundCount + 90;
			Thread.yield();
		}
		if (needsThread != 0) {
			if (soundThread == null) {
				soundThread = new SoundThread();
			}
			soundThread.start();
		}
		soundTableLoaded = true;
	}

	/**
	 * Plays the sound soundId if sound is switched on (setting 0). Members of the same group (column 5)
	 * are picked at random; playback goes through the thread or the queue.
	 */
	public static void playSoundGroup(int soundId) {
		int slot;
		if (soundId >= 0 && (slot = findSoundIndex(soundId)) >= 0) {
			int flags = soundTable[slot][4];
			if (!getSettingFlag(0)) {
				return;
			}
			// A sound goes through the thread when its bit 2 is set or autoplay is on; otherwise
			// it goes through queueSound.
			int useThread = (flags >> 2 & 1) != 1 && !soundAutoplay ? 0 : 1;
			int chosenId = soundId;
			// When the sound has a group, any member, itself included, may be picked at random in
			// its place.
			if (soundTable[slot][5] >= 0) {
				Vector vector = new Vector(1, 1);
				int group = soundTable[slot][5];
				for (int memberSlot = 0; memberSlot < soundCount; memberSlot++) {
					if (soundTable[slot][5] >= 0
							&& soundTable[memberSlot][5] == group) {
						vector.addElement(new Integer(soundTable[memberSlot][0]));
					}
				}
				int size;
				if ((size = vector.size()) > 1) {
					chosenId = ((Integer) vector.elementAt(GameCanvas.random(size)))
							.intValue();
				}
			}
			if (useThread != 0) {
				// A fresh SoundThread is started whenever none is running before the request is
				// handed over.
				if (!SoundThread.running) {
					(soundThread = new SoundThread()).start();
				}
				SoundThread.requestPlay(chosenId);
			} else {
				queueSound(chosenId);
			}
			// A slot that is not already playing is marked requested (4), which makes it eligible
			// for preemption and pausing.
			if (soundFlags[slot] != 0) {
				soundFlags[slot] = 4;
			}
		}
	}

	public static void haltSound(int soundId) {
		if (soundId >= 0) {
			int slot = findSoundIndex(soundId);
			// Uses the same routing as playSoundGroup, so a sound is stopped by whichever path
			// started it.
			if ((soundTable[slot][4] >> 2 & 1) == 1 || soundAutoplay) {
				SoundThread.requestStop(soundId);
				return;
			}
			stopSound(soundId);
		}
	}

	/**
	 * Chains the given slot to its next sound. A successor id in column 6 wins; otherwise, if bit 3 is set
	 * and the slot finished (flag 2), a different member of its group is chosen.
	 */
	public static boolean advanceSound(int slot) {
		boolean chained = false;
		int currentId = soundStates[slot][0];
		if (slot >= 0) {
			int continuous = (soundTable[slot][4] >> 3 & 1) == 1 ? 1 : 0;
			int finished = soundFlags[slot] == 2 ? 1 : 0;
			// A positive successor id in column 6 takes priority over group chaining and plays
			// next.
			if (soundTable[slot][6] > 0) {
				soundFlags[slot] = 2;
				playSoundGroup(soundTable[slot][6]);
				return true;
			}
			if (continuous != 0 && finished != 0) {
				int nextId = currentId;
				if (soundTable[slot][5] >= 0) {
					int group = soundTable[slot][5];
					Vector vector = new Vector(1, 1);
					for (int memberSlot = 0; memberSlot < soundCount; memberSlot++) {
						if (soundTable[slot][5] >= 0
								&& soundTable[memberSlot][5] == group
								&& currentId != soundTable[memberSlot][0]) {
							vector.addElement(new Integer(soundTable[memberSlot][0]));
						}
					}
					int size;
					if ((size = vector.size()) > 1) {
						// The list leaves out the current id, so the first random draw already
						// ends the loop; with only one other member the current id is replayed.
						for (; nextId == currentId; nextId = ((Integer) vector
								.elementAt(GameCanvas.random(size)))
								.intValue()) {
						}
					}
				}
				// An unbound slot has id -1, so the table id is used instead.
				if (nextId < 0) {
					nextId = soundTable[slot][0];
				}
				soundFlags[slot] = 2;
				playSoundGroup(nextId);
				chained = true;
			}
		}
		return chained;
	}

	public static void stopAllSounds() {
		for (int slot = 0; slot < soundCount; slot++) {
			// haltSound ignores negative ids, so unbound slots are skipped.
			haltSound(soundStates[slot][0]);
		}
	}

	/**
	 * While deferSounds is set, only the highest-priority request is kept for flushPendingSound. An
	 * equal or lower priority never replaces the pending one.
	 */
	public static void queueSound(int soundId) {
		if (!screenPaused) {
			if (deferSounds) {
				int replacePending = 1;
				if (pendingSoundId >= 0) {
					int pendingSlot = findSoundIndex(pendingSoundId);
					int newSlot = findSoundIndex(soundId);
					int pendingPriority = soundTable[pendingSlot][3];
					if (soundTable[newSlot][3] <= pendingPriority) {
						replacePending = 0;
					}
				}
				if (replacePending != 0) {
					pendingSoundId = soundId;
				}
				return;
			}
			playSound(soundId);
		}
	}

	public static void flushPendingSound() {
		// Plays the kept request, then clears it so each request plays at most once.
		if (pendingSoundId >= 0) {
			playSound(pendingSoundId);
			pendingSoundId = -1;
		}
	}

	public static void pauseSounds() {
		// Only the first call of a pause records the start time, so resumeSounds measures the
		// whole pause.
		if (!screenPaused) {
			pauseStartTime = System.currentTimeMillis();
		}
		screenPaused = true;
		for (int slot = 0; slot < soundCount; slot++) {
			if (soundFlags[slot] == 0 || soundFlags[slot] == 4) {
				int soundId = soundStates[slot][0];
				pausedSoundIds[slot] = soundId;
				haltSound(soundId);
				// Slots with bit 3, and slot 0, are marked 3 to be replayed on resume; other
				// sounds are only halted.
				if ((soundTable[slot][4] >> 3 & 1) == 1 || slot == 0) {
					soundFlags[slot] = 3;
				}
			}
		}
	}

	public static void resumeSounds() {
		screenPaused = false;
		for (int slot = 0; slot < soundCount; slot++) {
			if (soundFlags[slot] == 3) {
				int soundId = pausedSoundIds[slot];
				// In autoplay mode end times move later by the pause length: a 1500 ms pause
				// pushes each end 1500 ms out.
				if (soundAutoplay) {
					long elapsed = System.currentTimeMillis() - pauseStartTime;
					if (soundEndTimes[slot] > 0L) {
						soundEndTimes[slot] += elapsed;
					}
				}
				playSoundGroup(soundId);
			}
		}
	}

	/**
	 * Prefers a slot currently bound to the id, then a table row with that id; returns -1 when
	 * neither exists.
	 */
	public static int findSoundIndex(int soundId) {
		int boundSlot = -1;
		for (int slot = 0; slot < soundCount; slot++) {
			if (soundStates[slot][0] == soundId) {
				boundSlot = slot;
				break;
			}
		}
		if (boundSlot == -1) {
			for (int slot = 0; slot < soundCount; slot++) {
				if (soundTable[slot][0] == soundId) {
					return slot;
				}
			}
			return boundSlot;
		}
		return boundSlot;
	}

	/**
	 * Rebuilds the given screen as a list: eight header values, an optional continue entry when
	 * store savedGameStore exists, then twelve scenario entries. Each entry is four ints: text, action, type,
	 * argument.
	 */
	private static void buildScenarioList(int screen, int gameMode) {
		int[] entries = screenData[screen];
		// 56 ints: two header entries plus twelve scenario entries of four ints each; a continue
		// entry raises it to 60.
		int length = 56;
		int offset = 8;
		int hasContinue = 0;
		int savedGameStore;
		int titleText;
		int continueCommand;
		int scenarioCommand;
		int scenarioType;
		if (gameMode == 2) {
			savedGameStore = 5;
			titleText = 47;
			continueCommand = 20;
			scenarioCommand = 28;
			scenarioType = 103;
		} else {
			savedGameStore = 6;
			titleText = 37;
			continueCommand = 21;
			scenarioCommand = 29;
			scenarioType = 101;
		}
		if (recordStoreExists(savedGameStore)) {
			hasContinue = 1;
			length += 4;
		}
		// The existing array is reused when its size already matches.
		if (entries.length != length) {
			entries = new int[length];
		}
		fillLayoutDefaults(entries, titleText);
		if (hasContinue != 0) {
			entries[8] = 3;
			entries[9] = continueCommand;
			entries[10] = 101;
			entries[11] = -1;
			offset += 4;
		}
		for (int scenario = 0; scenario < 12; scenario++) {
			// Scenario n shows text n + 6 and passes n as its argument, which commands 28 and 29
			// read back as scenarioIndex.
			entries[offset] = scenario + 6;
			entries[offset + 1] = scenarioCommand;
			entries[offset + 2] = scenarioType;
			entries[offset + 3] = scenario;
			offset += 4;
		}
		screenData[screen] = entries;
	}

	/**
	 * Writes the two header entries: a type-55 logo and a type-51 title bar with the given text.
	 * The title's argument is overwritten with its y position during measuring.
	 */
	private static void fillLayoutDefaults(int[] entries, int titleText) {
		entries[0] = -1;
		entries[1] = -1;
		entries[2] = 55;
		entries[3] = -1;
		entries[4] = titleText;
		entries[5] = -1;
		entries[6] = 51;
		entries[7] = -1;
	}

	/**
	 * Runs the command numbered by the low byte of command; command 8 takes a transition argument in bits 8 to
	 * 15.
	 */
	static void handleCommand(int command) {
		switch (command & 0xff) {
		case 1:
			// When a save for the current campaign exists, a confirm prompt appears whose action
			// 33 deletes it; otherwise the action runs directly.
			if (recordStoreExists(2 + GameCanvas.campaignId)) {
				showPrompt(196679, 68, 33);
				setRegionScroll(4, -1, 0, true);
				return;
			}
			runMenuAction(33);
			return;
		case 2:
			stopAllSounds();
			// Stops all sound before destroyApp, which notifies the platform that the MIDlet is
			// done.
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
			// Clears the first column of the four UiHelper slots before returning to screen 1 with
			// its music.
			int slot = 4;
			while (--slot >= 0) {
				UiHelper.slots[slot][0] = 0;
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
			// Command 0x0308 starts transition 3; the upper byte carries the argument.
			GameCanvas.transition = new ScreenTransition(canvas, command >> 8 & 0xff, -1);
			return;
		case 11: {
			saveSettings();
			// Applying settings: sound off stops all sounds. When the screen beneath is screen 1
			// and slot 0 is neither playing nor requested, its music restarts. The stack holds
			// three Integers per level, so size() - 3 is that screen.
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
			// Cancel reloads the stored bytes, discarding in-memory toggle changes.
			loadSettings();
			popScreen();
			return;
		}
		case 13: {
			// The triple is pushed before the new screen so that popScreen can restore selection
			// and scroll.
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
			// Back with nothing to pop behaves like command 3.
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
			// In campaign mode (low nibble 1), scenarios below 12 go on playing; after that screen
			// 21 is shown.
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
				UiHelper.saveStats();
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
			UiHelper.saveStats();
			screenStack.removeAllElements();
			showScreen(1);
			return;
		case 25: {
			UiHelper.loadStats();
			// The campaign id comes from the selected entry's argument; a missing stats record
			// leads to screen 19, otherwise screen 20.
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
			// The scenario is the selected entry's argument.
			GameCanvas.scenarioIndex = screenData[currentScreen][(selectedItem << 2) + 3];
			// The test uses the whole of command, so a command that carries upper bits does not match
			// these branches.
			if (command == 28) {
				if ((GameCanvas.scenarioMask & 1 << GameCanvas.scenarioIndex) > 0
						&& recordStoreExists(5)) {
					showPrompt(196679, 68, 11);
					setRegionScroll(4, -1, 0, true);
					return;
				}
			} else if (command == 29 && recordStoreExists(6)) {
				showPrompt(196679, 68, 12);
				setRegionScroll(4, -1, 0, true);
				return;
			}
			// A locked scenario under command 28 does nothing.
			if (command == 28 && (GameCanvas.scenarioMask & 1 << GameCanvas.scenarioIndex) <= 0) {
				break;
			}
			if (command == 28) {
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
			// A save for campaign 0 opens screen 3, which offers continue; otherwise command 1
			// starts fresh.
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
			// Remembers the chosen unit type and its text for building screen 18.
			detailUnitType = screenData[currentScreen][(selectedItem << 2) + 3];
			detailTitle = screenData[currentScreen][selectedItem << 2];
			screenStack.push(new Integer(currentScreen));
			screenStack.push(new Integer(selectedItem));
			screenStack.push(new Integer(scrollY));
			showScreen(18);
			return;
		}
		case 36:
			// Prompts differ by mode and tutorial state, but every one confirms with menu action
			// 28.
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
			// Applies the cached image found by the selected screen-1 entry's argument.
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
		int itemHeight = 0;
		switch (type) {
		case 50:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		// Tiled list rows. Height is the sheet 53 frame height plus 7, and text is drawn only when
		// the row overlaps the content area.
		case 108: {
			int indent = 33;
			itemHeight = layoutData[53][4] + 7;
			int visible = graphics != null && y > HG.drawY - itemHeight
					&& y <= contentBottom ? 1 : 0;
			int enabled = 1;
			// The measuring pass also calls this with y 0, but showScreen resets scrollY
			// afterwards.
			if (selected) {
				scrollToItem(y, itemHeight);
			}
			if (visible != 0) {
				switch (type) {
				case 50:
					break;
				case 102:
					// Toggle rows indent further to leave room for the checkbox sprite.
					indent = 33 + (10 + layoutData[47][3]);
					break;
				case 103:
					// Type 103 falls through to the common indent; its row is highlighted only
					// when the scenario bit is set, so locked rows never look selected.
					enabled = (GameCanvas.scenarioMask & 1 << argument) > 0 ? 1 : 0;
				default:
					indent += 10;
					break;
				}
				// Unselected rows sit 10 pixels further right, matching the slide distance.
				if (!selected) {
					indent += 10;
				}
				int rowX = HG.drawX + indent;
				int highlighted = enabled;
				drawn: {
					if (graphics != null) {
						if (!selected) {
							highlighted = 0;
						}
						int style = highlighted != 0 ? 3 : 0;
						int secondaryColor = GameCanvas.colors[highlighted != 0 ? 9 : 7];
						int primaryColor;
						// A label equal to text 35 is drawn with its own colour set in style 3.
						if (label.equals(getText(35))) {
							primaryColor = GameCanvas.colors[highlighted != 0 ? 51 : 49];
							secondaryColor = GameCanvas.colors[50];
							style = 3;
						} else {
							primaryColor = GameCanvas.colors[highlighted != 0 ? 8 : 7];
						}
						int slideOffset = 10;
						if (type == 50) {
							primaryColor = GameCanvas.colors[8];
							secondaryColor = GameCanvas.colors[9];
							style = 3;
						}
						// slideTicks counts 10 down to 0 after a selection change, sliding the
						// selected row in by that many pixels.
						if (selected) {
							if (screenMoving) {
								slideTicks = 10;
							} else if (slideTicks > 0) {
								slideTicks--;
							}
							slideOffset = slideTicks;
							rowX += slideOffset;
						}
						byte fontHeight = (byte) (GameCanvas.fontMetrics[2] >> 16);
						short tileWidth = layoutData[53][3];
						int tileX = rowX;
						// The row is a left cap (frame 0), repeated middle tiles (frame 1) and a
						// right cap (frame 2) at clipRight; the slide offset moves the right cap
						// too.
						int endTileX = HG.clipRight - tileWidth + slideOffset;
						int labelX = rowX + (tileWidth >> 1);
						GameCanvas.drawSpriteClipped(graphics, 53, 0, tileX, y,
								HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
						while ((tileX += tileWidth) < endTileX) {
							GameCanvas.drawSpriteClipped(graphics, 53, 1, tileX, y,
									HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
						}
						GameCanvas.drawSpriteClipped(graphics, 53, 2, HG.clipRight
								- tileWidth + slideOffset, y, HG.clipX, HG.clipY,
								HG.clipWidth, HG.clipHeight);
						switch (type) {
						case 50: {
							short regionHeight = layoutData[53][4];
							int regionY = y;
							// When the font is taller than the tile, the region grows to the font
							// height and moves up by half the difference.
							if (fontHeight > regionHeight) {
								regionY = y + (regionHeight - fontHeight >> 1);
								regionHeight = fontHeight;
							}
							// Each type-50 row gets its own region from 9 upward so several can
							// scroll at once. Flags 401 mean intersect clip, vertical centre,
							// scroll and left align.
							setRegion(9 + HG.dialogRow, labelX + 5 + 15, regionY,
									HG.clipRight - labelX - 5 - 10 - 15, regionHeight, 401);
							graphics.setClip(HG.clipX, HG.clipY, HG.clipWidth,
									HG.clipHeight);
							drawTextItem(label, 9 + HG.dialogRow++, 2, graphics,
									style, primaryColor, secondaryColor);
							break drawn;
						}
						case 102:
							// Toggle state 2 draws frame 1 of sheet 47, and state 1 draws frame 0.
							if (itemFlags[subIndex] == 2) {
								GameCanvas.drawSpriteClipped(graphics, 47, 1,
										labelX + 5 + 15, y
												+ (layoutData[53][4] - layoutData[47][4] >> 1),
										HG.clipX, HG.clipY, HG.clipWidth,
										HG.clipHeight);
							} else {
								GameCanvas.drawSpriteClipped(graphics, 47, 0,
										labelX + 5 + 15, y
												+ (layoutData[53][4] - layoutData[47][4] >> 1),
										HG.clipX, HG.clipY, HG.clipWidth,
										HG.clipHeight);
							}
							labelX += layoutData[47][3] + 3;
							break;
						default:
							break;
						}
						int iconEntry;
						// An item entry with 0xFF in its second byte carries an icon index
						if ((iconEntry = screenData[currentScreen][(entry << 2) + 4 - 1]) > 0
								&& (iconEntry >> 8 & 0xff) == 255) {
							Image image = ImageCache.getIcon(iconEntry & 0xff);
							int iconY = y
									+ (layoutData[53][4] - image.getHeight() >> 1);
							graphics.setClip(HG.clipX, HG.clipY, HG.clipWidth,
									HG.clipHeight);
							graphics.drawImage(image, labelX + 5 + 15 - 1, iconY,
									Graphics.TOP | Graphics.LEFT);
							labelX += image.getWidth() + 5;
						}
						// Once the selection has settled, the label goes into region 1 with flags
						// 145 (vertical centre, scroll, left), so a long label scrolls. The region
						// is set once per selection.
						if (selected && !screenMoving && slideTicks == 0) {
							if (selectedLabelLines == null) {
								selectedLabelLines = new String[] { label };
								short regionHeight = layoutData[53][4];
								int regionY = y;
								if (fontHeight > regionHeight) {
									regionY = y + (regionHeight - fontHeight >> 1);
									regionHeight = fontHeight;
								}
								setRegion(1, labelX + 5 + 15 - 1, regionY,
										HG.clipRight - labelX - 5 - 10 - 15, regionHeight, 145);
								setRegionScroll(1, -1, 0, true);
							}
							graphics.setClip(HG.clipX, HG.clipY, HG.clipWidth,
									HG.clipHeight);
							drawTextLines(selectedLabelLines, 1, 2, graphics, style,
									primaryColor, secondaryColor);
						} else {
							// While the row slides in, the clip is narrowed by the remaining slide
							// so the label stays inside.
							if (selected) {
								graphics.setClip(HG.clipX, HG.clipY,
										HG.clipWidth - (10 - slideTicks),
										HG.clipHeight);
							} else {
								graphics.setClip(HG.clipX, HG.clipY,
										HG.clipWidth, HG.clipHeight);
							}
							UiHelper.drawText(graphics, label, labelX + 5 + 15, y
									+ (layoutData[53][4] - fontHeight >> 1), 2, 0, style,
									primaryColor, secondaryColor);
						}
					}
				}
			}
			break;
		}
		case 51: {
			if (graphics == null) {
				// Measuring stores the current drawY into the entry's argument; drawing then uses
				// that argument as a fixed y, so the title does not scroll.
				screenData[currentScreen][(entry << 2) + 3] = HG.drawY;
				HG.drawY += layoutData[53][4] + 7;
				// Marks the flags of text region 4 so its bounds are set on the next draw
				regionBounds[28] = -1;
				break;
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.fonts[2].stringWidth(label);
			byte fontHeight = (byte) (GameCanvas.fontMetrics[2] >> 16);
			short tileWidth = layoutData[53][3];
			int tileX = 33;
			int endTileX = HG.clipRight - tileWidth;
			GameCanvas.fonts[2].stringWidth(label);
			int labelX = 33 + (tileWidth >> 1);
			GameCanvas.drawSprite(graphics, 53, 0, 33, argument, false);
			while ((tileX += tileWidth) < endTileX) {
				GameCanvas.drawSprite(graphics, 53, 1, tileX, argument, false);
			}
			GameCanvas.drawSprite(graphics, 53, 2, HG.clipRight - tileWidth, argument, false);
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (regionBounds[28] == -1) {
				short regionHeight = layoutData[53][4];
				int regionY = argument;
				if (fontHeight > regionHeight) {
					regionY = argument + (regionHeight - fontHeight >> 1);
					regionHeight = fontHeight;
				}
				// Region 4 is rebuilt only after measuring marked it, so its scroll offset
				// survives from frame to frame.
				setRegion(4, labelX + 5 + 15, regionY, HG.clipRight
						- (labelX + 5 + 10 + 15), regionHeight, 145);
				setRegionScroll(4, -1, 0, true);
			}
			drawTextItem(label, 4, 2, graphics, 3, GameCanvas.colors[8], 9);
			break;
		}
		case 54:
			// Scrollbar: drawn only when sheet 54 is loaded; measuring shifts content right by the
			// bar width plus 10.
			if (GameCanvas.sprites[54] != null) {
				short tileHeight = layoutData[54][4];
				short tileWidth = layoutData[54][3];
				int endTileY = contentBottom - tileHeight;
				int trackTop = HG.drawY + 10;
				int trackBottom = contentBottom - 5;
				int barY = HG.drawY;
				if (graphics != null) {
					GameCanvas.drawSprite(graphics, 54, 2, 0, barY, false);
					while ((barY += tileHeight) < endTileY) {
						GameCanvas.drawSprite(graphics, 54, 1, 0, barY, false);
					}
					GameCanvas.drawSprite(graphics, 54, 0, 0, contentBottom - tileHeight, false);
					// Thumb position is proportional to scroll: scrollY -50 with total 400,
					// visible 200, a 100-pixel track and a 20-pixel thumb puts it 50 * 80 / 200 =
					// 20 pixels down.
					if (totalHeight > visibleHeight) {
						short thumbHeight = layoutData[56][4];
						GameCanvas.drawSprite(graphics, 56, 0, 3, -scrollY
								* (trackBottom - trackTop - thumbHeight) / (totalHeight - visibleHeight)
								+ trackTop, false);
					}
					break;
				}
				HG.drawX += tileWidth + 10;
			}
			break;
		case 55: {
			short logoWidth = layoutData[49][3];
			short logoHeight = layoutData[49][4];
			if (graphics != null) {
				GameCanvas.drawSprite(graphics, 49, 0,
						GameCanvas.screenWidth - logoWidth >> 1, 4, false);
				break;
			}
			// Measuring reserves the logo height plus 12 pixels.
			HG.drawY += logoHeight + 4 + 8;
			break;
		}
		case 56: {
			// Frame without title: measuring moves content down half a tile and right one tile.
			int halfTileHeight = layoutData[46][4] / 2;
			if (graphics == null) {
				short tileWidth = layoutData[46][3];
				HG.drawY += halfTileHeight;
				HG.drawX += tileWidth;
				break;
			}
			drawPanel(graphics, null, HG.drawX, HG.drawY + halfTileHeight, HG.clipRight,
					contentBottom, 9, -1, false);
			break;
		}
		case 57: {
			// Picture panel: action names the sheet drawn above the frame. Measuring moves content
			// to mid-screen, or to the picture height if that is larger, and narrows the right and
			// bottom edges by a tile, plus the scrollbar width when present.
			short pictureHeight = layoutData[action][4];
			if (graphics == null) {
				short tileWidth = layoutData[46][3];
				short tileHeight = layoutData[46][4];
				HG.drawY = GameCanvas.screenHeight / 2;
				HG.drawX += tileWidth;
				if (GameCanvas.sprites[54] != null) {
					HG.clipRight -= tileWidth + layoutData[54][3];
				} else {
					HG.clipRight -= tileWidth;
				}
				contentBottom -= tileHeight;
				if (HG.drawY < pictureHeight) {
					HG.drawY = pictureHeight;
				}
				break;
			}
			drawPanel(graphics, null, HG.drawX, HG.drawY, HG.clipRight,
					contentBottom, 15, 0, true);
			GameCanvas.drawSprite(graphics, action, 0, HG.drawX, HG.drawY - pictureHeight
					- layoutData[46][4], false);
			break;
		}
		case 58:
			if (graphics == null) {
				short tileWidth = layoutData[46][3];
				short tileHeight = layoutData[46][4];
				int extraHeight = 0;
				HG.drawY += tileHeight << 1;
				// The title grows in 3-pixel steps until the tile plus growth exceeds font height
				// + 4: font 14 and tile 12 give growth 9.
				for (; (byte) (GameCanvas.fontMetrics[2] >> 16) + 4 >= tileHeight + extraHeight; extraHeight += 3) {
				}
				HG.drawY += extraHeight;
				HG.drawX += tileWidth;
				if (GameCanvas.sprites[54] != null) {
					HG.clipRight -= tileWidth + layoutData[54][3];
				} else {
					HG.clipRight -= tileWidth;
				}
				contentBottom -= tileHeight;
				break;
			}
			drawPanel(graphics, label, HG.drawX, HG.drawY, HG.clipRight,
					contentBottom, 15, 1, true);
			break;
		case 61: {
			int unit = -1;
			// The unit panel shows the target or selected unit only when opened with an empty
			// screen stack, that is, from the map.
			if (screenStack.empty()) {
				if (GameCanvas.targetUnit >= 0) {
					unit = GameCanvas.targetUnit;
				} else if (GameCanvas.selectedUnit >= 0) {
					unit = GameCanvas.selectedUnit;
				}
			}
			itemHeight = UiHelper.drawUnitPanel(graphics, unit, argument, y);
			break;
		}
		case 63:
			// Falls through to type 62: both use argument as height, and 63 also draws a rule at
			// its middle.
			if (graphics != null) {
				graphics.drawLine(HG.drawX, y + (argument >> 1), HG.clipRight, y
						+ (argument >> 1));
			}
		case 62:
			itemHeight = argument;
			break;
		case 64:
		case 65:
		case 110: {
			byte fontHeight = (byte) (GameCanvas.fontMetrics[2] >> 16);
			String[] lines;
			// Text blocks use sublabel lines; null lines, such as an unknown dialog kind, take no
			// height.
			if ((lines = itemSubLabels[subIndex]) == null) {
				itemHeight = 0;
				break;
			}
			itemHeight = fontHeight * lines.length + 5;
			if (graphics != null) {
				if (type == 110) {
					// Type 110 forces centred alignment through bits 8 to 15 of argument.
					argument = argument & ~0xff00 | 0x100;
				}
				int lineY = y;
				int length = lines.length;
				for (int line = 0; line < length; line++) {
					// Lines outside the visible band are skipped but still advance y.
					if (lineY < contentBottom && lineY > 0) {
						int align = argument >> 8 & 0xff;
						int style = argument & 0xff;
						int lineX = HG.drawX;
						// Bits 8 to 15 of argument set alignment, where 1 centres in the content
						// width; the low byte is the text style.
						if (align == 1) {
							lineX += HG.clipRight - HG.drawX >> 1;
						}
						UiHelper.drawText(graphics, lines[line], lineX, lineY, 2,
								align, style, GameCanvas.colors[3],
								GameCanvas.colors[3]);
					}
					lineY += fontHeight;
				}
			}
			break;
		}
		case 66: {
			String[] lines = itemSubLabels[subIndex];
			int cardY = y;
			short groundFrame = (short) argument;
			// argument packs two sprite frames: the low 16 bits for the ground sheet and the
			// high 16 bits for the overlay sheet. A negative value skips a frame.
			short overlayFrame = (short) (argument >> 16);
			int lineHeight = UiHelper.getFontHeight(2);
			// The card holds a 32-pixel picture, the text lines, one extra line for the title and
			// 15 pixels of spacing; 14 more are added to the returned height.
			int cardHeight = 32 + lineHeight * lines.length + lineHeight + 14 + 1;
			if (graphics != null && y < GameCanvas.screenHeight) {
				if (label != null && label.length() > 0) {
					UiHelper.drawText(graphics, label, (GameCanvas.screenWidth
							- (HG.drawX + (GameCanvas.screenWidth - HG.clipRight)) >> 1)
							+ HG.drawX, y, 2, 1, 0, GameCanvas.colors[3],
							GameCanvas.colors[3]);
					cardY = y + lineHeight;
				}
				int left = HG.drawX;
				int top = HG.drawY;
				int areaWidth = GameCanvas.screenWidth
						- (GameCanvas.screenWidth - HG.clipRight);
				int areaHeight = GameCanvas.screenHeight
						- (GameCanvas.screenHeight - contentBottom);
				// Insets centre the 32-pixel terrain picture within the sheet 50 frame.
				int insetX = layoutData[50][3] - 32 >> 1;
				int insetY = layoutData[50][4] - 32 >> 1;
				if (groundFrame >= 0) {
					GameCanvas.drawSpriteClipped(graphics, GameCanvas.GROUND_SHEET, groundFrame,
							HG.drawX + insetX, cardY + insetY, left, top, areaWidth, areaHeight);
				}
				if (overlayFrame >= 0) {
					GameCanvas.drawSpriteClipped(graphics, GameCanvas.OVERLAY_SHEET, overlayFrame,
							HG.drawX + insetX, cardY + insetY, left, top, areaWidth, areaHeight);
				}
				GameCanvas.drawSpriteClipped(graphics, 50, 0, HG.drawX, cardY, left,
						top, areaWidth, areaHeight);
				int statsLeft = HG.drawX + insetX * 2 + 32 + 5;
				int statsTop = cardY;
				int right = HG.clipRight;
				int savedClipX = HG.clipX;
				int savedClipY = HG.clipY;
				int savedClipWidth = HG.clipWidth;
				int savedClipHeight = HG.clipHeight;
				int statsBottom = statsTop + 32;
				int defence = UiHelper.terrainClasses[action][1];
				int moveCost = UiHelper.terrainClasses[action][0];
				short iconWidth = layoutData[44][3];
				short iconHeight;
				int digitOffsetY = (iconHeight = layoutData[44][4]) - layoutData[42][4] >> 1;
				int defenceWidth = iconWidth + 2 + String.valueOf(defence).getBytes().length
						* layoutData[42][3];
				int moveCostWidth = iconWidth + 2 + String.valueOf(moveCost).getBytes().length
						* layoutData[42][3];
				int statsWidth;
				int statsRows;
				// The two stats go on one row when their combined width fits the space right of
				// the picture, and on two rows otherwise.
				if ((statsRows = (statsWidth = defenceWidth + moveCostWidth + 5) / (right - statsLeft) + 1) > 1) {
					statsWidth = defenceWidth;
					int rowWidth;
					if ((rowWidth = defenceWidth + 5 + moveCostWidth) < right - statsLeft) {
						statsWidth = rowWidth;
					}
				}
				int statsHeight = statsRows * iconHeight;
				int alignedX = alignX(statsLeft, right, statsWidth, 18);
				int statsY = statsTop + (statsBottom - statsTop >> 1) - (statsHeight >> 1);
				GameCanvas.drawSpriteClipped(graphics, 44, 3, alignedX, statsY, savedClipX,
						savedClipY, savedClipWidth, savedClipHeight);
				int defenceX = alignedX + (iconWidth + 2);
				int moveCostIconX;
				// A negative stat shows a single placeholder digit frame instead of a number.
				if (defence >= 0 && moveCost >= 0) {
					moveCostIconX = defenceX + UiHelper.drawNumberLabel(graphics, defence, defenceX, statsY + digitOffsetY,
							2, savedClipX, savedClipY, savedClipWidth, savedClipHeight, 0, 42);
				} else {
					GameCanvas.drawSpriteClipped(graphics, 42, 10 + 2
							* layoutData[42][1], defenceX, statsY + digitOffsetY, savedClipX, savedClipY,
							savedClipWidth, savedClipHeight);
					moveCostIconX = defenceX + layoutData[42][3];
				}
				// The move cost moves to a second row when it would pass the right edge.
				if (moveCostIconX + moveCostWidth > right) {
					statsY += iconHeight + 2;
					moveCostIconX = alignX(statsLeft, right, moveCostWidth, 18);
				} else {
					moveCostIconX += 5;
				}
				GameCanvas.drawSpriteClipped(graphics, 44, 1, moveCostIconX, statsY, savedClipX, savedClipY,
						savedClipWidth, savedClipHeight);
				int moveCostX = moveCostIconX + (iconWidth + 2);
				if (moveCost >= 0) {
					UiHelper.drawNumberLabel(graphics, moveCost, moveCostX, statsY + digitOffsetY, 2, savedClipX,
							savedClipY, savedClipWidth, savedClipHeight, 0, 42);
				} else {
					GameCanvas.drawSpriteClipped(graphics, 42, 10 + 2
							* layoutData[42][1], moveCostX, statsY + digitOffsetY, savedClipX, savedClipY,
							savedClipWidth, savedClipHeight);
				}
				int lineY = cardY + (46 + insetY * 2);
				graphics.setClip(left, top, areaWidth, areaHeight);
				for (int line = 0; line < lines.length; line++) {
					UiHelper.drawText(graphics, lines[line], HG.drawX, lineY, 2, 0,
							0, GameCanvas.colors[3], GameCanvas.colors[3]);
					lineY += lineHeight;
				}
			}
			itemHeight = cardHeight + 14;
			break;
		}
		case 67: {
			if (graphics != null) {
				GameCanvas.drawSpriteClipped(graphics, action, argument, HG.drawX + 5, y,
						HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
			}
			itemHeight = layoutData[action][4];
			break;
		}
		case 106: {
			int typeOffset = argument * 18;
			GameCanvas.fonts[2].stringWidth(label);
			byte fontHeight = (byte) (GameCanvas.fontMetrics[2] >> 16);
			int unitSheet = GameCanvas.unitTypes[typeOffset];
			short iconHeight = layoutData[44][4];
			short sheetHeight = layoutData[unitSheet][4];
			int statsY = y + fontHeight + 4 + 2;
			int detailHeight;
			int rowHeight;
			// When graphics is non-null this call already draws the stats while computing the
			// height; the row is as tall as the larger of text plus stats and the unit sprite.
			if ((detailHeight = fontHeight
					+ (4 + drawUnitStats(graphics, -1, argument, HG.drawX
							+ layoutData[unitSheet][3], HG.clipRight, statsY, statsY + iconHeight,
							HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight,
							true, 12))) > sheetHeight) {
				rowHeight = detailHeight + 2 + 2;
			} else {
				rowHeight = sheetHeight + 2 + 2;
			}
			if (graphics != null) {
				graphics.setClip(HG.clipX, HG.clipY, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				int primaryColor;
				int secondaryColor;
				int style;
				if (selected) {
					scrollToItem(y, rowHeight);
					graphics.setColor(GameCanvas.colors[6]);
					graphics.fillRect(HG.drawX, y, contentWidth, rowHeight + 3);
					graphics.setColor(GameCanvas.colors[28]);
					graphics.drawRect(HG.drawX, y, contentWidth, rowHeight + 3);
					primaryColor = GameCanvas.colors[8];
					secondaryColor = GameCanvas.colors[9];
					style = 1;
					// On screen 23 the highlight fill has painted over the stats drawn during the
					// height computation, so they are drawn again.
					if (currentScreen == 23) {
						drawUnitStats(graphics, -1, argument, HG.drawX
								+ layoutData[unitSheet][3], HG.clipRight, statsY,
								statsY + iconHeight, HG.clipX, HG.clipY, HG.clipWidth,
								HG.clipHeight, true, 12);
					}
				} else {
					primaryColor = GameCanvas.colors[7];
					secondaryColor = GameCanvas.colors[7];
					style = 0;
				}
				graphics.setColor(GameCanvas.colors[27]);
				graphics.drawLine(HG.drawX, y + rowHeight + 3, HG.clipRight, y
						+ rowHeight + 3);
				GameCanvas.drawSpriteClipped(graphics, unitSheet, 5, HG.drawX, y,
						HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight);
				graphics.setClip(HG.clipX, HG.clipY, HG.clipWidth,
						HG.clipHeight);
				// The selected label scrolls in region 1 with flags 17 (scroll, left) inside a
				// two-line-high area.
				if (selected && !screenMoving) {
					if (selectedLabelLines == null) {
						selectedLabelLines = new String[] { label };
						setRegion(1, HG.drawX + layoutData[unitSheet][3] + 5 - 1,
								y + 2, contentWidth
										- (layoutData[unitSheet][3] + 5 - 1),
								fontHeight << 1, 17);
						setRegionScroll(1, -1, 0, true);
					}
					drawTextLines(selectedLabelLines, 1, 2, graphics, style, primaryColor, secondaryColor);
				} else {
					UiHelper.drawText(graphics, label, HG.drawX
							+ layoutData[unitSheet][3] + 5, y + 2, 2, 0, style, primaryColor,
							secondaryColor);
				}
			}
			// Seven pixels of spacing separate rows, matching the list row padding.
			rowHeight += 7;
			itemHeight = rowHeight;
			break;
		}
		case 107: {
			Font font;
			(font = GameCanvas.fonts[2]).stringWidth(label);
			byte fontHeight;
			// Height is the label line plus the stats height estimated by a measuring call with
			// null graphics.
			int rowHeight = (fontHeight = (byte) (GameCanvas.fontMetrics[2] >> 16)) + 4 + 2
					+ drawEquipmentStats(null, argument, HG.drawX + 5, HG.clipRight,
							fontHeight + 4, HG.clipX, HG.clipY, HG.clipWidth,
							HG.clipHeight, true);
			if (graphics != null) {
				int primaryColor = GameCanvas.colors[7];
				int secondaryColor = GameCanvas.colors[7];
				int style = 0;
				if (selected) {
					scrollToItem(y, rowHeight);
					graphics.setColor(GameCanvas.colors[6]);
					graphics.fillRect(HG.drawX, y, contentWidth, rowHeight);
					graphics.setColor(GameCanvas.colors[28]);
					graphics.drawRect(HG.drawX, y, contentWidth, rowHeight);
					primaryColor = GameCanvas.colors[8];
					secondaryColor = GameCanvas.colors[9];
					style = 1;
				}
				graphics.setColor(GameCanvas.colors[27]);
				graphics.drawLine(HG.drawX, y + rowHeight + 3, HG.clipRight, y + rowHeight
						+ 3);
				drawEquipmentStats(graphics, argument, HG.drawX + 5, HG.clipRight, y + fontHeight
						+ 4, HG.clipX, HG.clipY, HG.clipWidth, HG.clipHeight,
						true);
				if (selected && !screenMoving) {
					if (selectedLabelLines == null) {
						selectedLabelLines = new String[] { label };
						setRegion(1, HG.drawX + 5 - 1, y + 2, contentWidth - 5
								- 1, fontHeight << 1, 17);
					}
					drawTextLines(selectedLabelLines, 1, 2, graphics, style, primaryColor, secondaryColor);
				} else {
					graphics.setClip(HG.clipX, HG.clipY, HG.clipWidth,
							HG.clipHeight);
					UiHelper.drawText(graphics, label, HG.drawX + 5, y + 2, 2,
							0, style, primaryColor, secondaryColor);
				}
			}
			rowHeight += 7;
			itemHeight = rowHeight;
			break;
		}
		case 109:
			// Type 109 takes no space and draws nothing.
			itemHeight = 0;
			break;
		default:
			break;
		}
		return itemHeight;
	}

	/**
	 * Draws a frame from sheet 46 tiles between (left, top) and (right, bottom). titleStyle >= 0
	 * adds a title bar, style 1 being taller to fit the text; withScrollBar adds the scrollbar at
	 * the right screen edge.
	 */
	private static void drawPanel(Graphics graphics, String title, int left, int top,
			int right, int bottom, int edges, int titleStyle, boolean withScrollBar) {
		short tileWidth = layoutData[46][3];
		short tileHeight = layoutData[46][4];
		int extraHeight = 0;
		// The frame starts one tile above and left of the content corner, so borders surround the
		// content.
		int frameTop = top - tileHeight;
		int frameLeft = left - tileWidth;
		if (titleStyle >= 0) {
			// A title bar also spans the scrollbar column.
			if (GameCanvas.sprites[54] != null) {
				right += layoutData[54][3];
			}
			int titleTop = frameTop - tileHeight;
			// Style 1 makes the title bar taller with the same 3-pixel growth rule and fills its
			// background; titleStyle picks frames titleStyle*3 to titleStyle*3+2.
			if (titleStyle == 1) {
				for (; (byte) (GameCanvas.fontMetrics[2] >> 16) + 4 >= tileHeight + extraHeight; extraHeight += 3) {
				}
				titleTop -= extraHeight;
				extraHeight = 0;
				graphics.setColor(GameCanvas.colors[26]);
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				graphics.fillRect(frameLeft, titleTop, right - frameLeft + tileWidth, tileHeight);
				for (; (byte) (GameCanvas.fontMetrics[2] >> 16) + 4 >= tileHeight + extraHeight; extraHeight += 3) {
					GameCanvas.drawSprite(graphics, 46, 7, frameLeft, titleTop + tileHeight + extraHeight, false);
					GameCanvas.drawSprite(graphics, 46, 7, right, titleTop + tileHeight + extraHeight, false);
				}
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				graphics.fillRect(frameLeft + tileWidth, titleTop, right - frameLeft - tileWidth, tileHeight + extraHeight);
			}
			// The last middle tile is pulled back so it ends flush with the right cap.
			for (int tileX = frameLeft + tileWidth; tileX <= right; tileX += tileWidth) {
				if (tileX + tileWidth > right) {
					tileX = right - tileWidth + 1;
				}
				GameCanvas.drawSprite(graphics, 46, titleStyle * 3 + 1, tileX, titleTop, false);
			}
			GameCanvas.drawSprite(graphics, 46, titleStyle * 3, frameLeft, titleTop, false);
			GameCanvas.drawSprite(graphics, 46, titleStyle * 3 + 2, right, titleTop, false);
			// The title text goes into region 4 with flags 148 (vertical centre, scroll, centred)
			// and keeps its scroll offset.
			if (title != null) {
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				byte fontHeight = (byte) (GameCanvas.fontMetrics[2] >> 16);
				graphics.fillRect(frameLeft + layoutData[46][3], titleTop
						+ (tileHeight + extraHeight - fontHeight >> 1), right - layoutData[46][3], fontHeight * 2);
				setRegion(4, frameLeft + layoutData[46][3], titleTop,
						right - layoutData[46][3], tileHeight + extraHeight, 148);
				setRegionScroll(4, -1, 0, false);
				drawTextItem(title, 4, 2, graphics, 0, GameCanvas.colors[8], 0);
			}
			// Frame edges start below the title bar.
			frameTop = titleTop + (tileHeight + extraHeight);
		}
		// Bits of edges select the top, right, bottom and left edges of the frame
		if ((edges & 9) != 0) {
			GameCanvas.drawSprite(graphics, 46, 6, frameLeft, frameTop, false);
		}
		if ((edges & 1) != 0) {
			for (int tileX = frameLeft + tileWidth; tileX < right; tileX += tileWidth) {
				GameCanvas.drawSprite(graphics, 46, 7, tileX, frameTop, false);
			}
		}
		// A corner is drawn when either neighbouring edge bit is set: edges 9 give the top-left
		// corner, 3 the top-right, 12 the bottom-left and 6 the bottom-right.
		if ((edges & 3) != 0) {
			GameCanvas.drawSprite(graphics, 46, 8, right, frameTop, false);
		}
		for (int tileY = frameTop + tileHeight; tileY < bottom; tileY += tileHeight) {
			if ((edges & 8) != 0) {
				GameCanvas.drawSprite(graphics, 46, 9, frameLeft, tileY, false);
			}
			for (int tileX = frameLeft + tileWidth; tileX < right; tileX += tileWidth) {
				GameCanvas.drawSprite(graphics, 46, 10, tileX, tileY, false);
			}
			if ((edges & 2) != 0) {
				GameCanvas.drawSprite(graphics, 46, 11, right, tileY, false);
			}
		}
		if ((edges & 0xc) != 0) {
			GameCanvas.drawSprite(graphics, 46, 12, frameLeft, bottom, false);
		}
		if ((edges & 4) != 0) {
			for (int tileX = frameLeft + tileWidth; tileX < right; tileX += tileWidth) {
				GameCanvas.drawSprite(graphics, 46, 13, tileX, bottom, false);
			}
		}
		if ((edges & 6) != 0) {
			GameCanvas.drawSprite(graphics, 46, 14, right, bottom, false);
		}
		// The scrollbar is dropped when its sheets or layout rows are not loaded.
		if (layoutData[54] == null || layoutData[56] == null
				|| GameCanvas.sprites[56] == null || GameCanvas.sprites[54] == null) {
			withScrollBar = false;
		}
		if (withScrollBar) {
			short barTileHeight = layoutData[54][4];
			short barTileWidth = layoutData[54][3];
			// The bar spans from one tile above drawY to one tile below contentBottom at the right
			// screen edge.
			int barTop = drawY - tileHeight;
			int barBottom;
			int trackEnd = (barBottom = contentBottom + tileHeight) - barTileHeight;
			int barX = GameCanvas.screenWidth - barTileWidth;
			for (int barY = barTop; barY < trackEnd; barY += barTileHeight) {
				GameCanvas.drawSprite(graphics, 54, 1, barX, barY, false);
			}
			GameCanvas.drawSprite(graphics, 54, 0, barX, barBottom - barTileHeight, false);
			if (totalHeight > visibleHeight) {
				short thumbHeight = layoutData[56][4];
				GameCanvas.drawSprite(graphics, 56, 0, barX + 3, -scrollY
						* (barBottom - barTop - thumbHeight) / (totalHeight - visibleHeight) + barTop,
						false);
			}
		}
	}

	/**
	 * Returns the bar height so showScreen can subtract it from contentBottom; a null graphics
	 * only measures.
	 */
	private static int drawBottomBar(Graphics graphics) {
		int barHeight;
		if (GameCanvas.sprites[47] != null) {
			barHeight = layoutData[53][4] - 5;
			if (graphics != null) {
				short buttonWidth = layoutData[48][3];
				short buttonHeight = layoutData[48][4];
				int iconOffsetX = buttonWidth - layoutData[47][3] >> 1;
				int iconOffsetY = buttonHeight - layoutData[47][4] >> 1;
				short tileWidth = layoutData[53][3];
				short tileHeight = layoutData[53][4];
				int buttonY = GameCanvas.screenHeight - buttonHeight;
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				for (int tileX = 0; tileX < GameCanvas.screenWidth; tileX += tileWidth) {
					GameCanvas.drawSprite(graphics, 53, 1, tileX,
							GameCanvas.screenHeight - tileHeight + 5, false);
				}
				// Screen 35 keeps the bar but hides the soft key buttons.
				if (currentScreen != 35) {
					if (leftCommandIndex != -1 && leftCommandIcon != -1) {
						GameCanvas.drawSprite(graphics, 48, 0, 0, buttonY, false);
						GameCanvas.drawSprite(graphics, 47, leftCommandIcon, iconOffsetX,
								buttonY + iconOffsetY, false);
					}
					if (rightCommandIndex != -1 && rightCommandIcon != -1) {
						GameCanvas.drawSprite(graphics, 48, 0,
								GameCanvas.screenWidth - buttonWidth, buttonY, false);
						GameCanvas.drawSprite(graphics, 47, rightCommandIcon,
								GameCanvas.screenWidth - buttonWidth + iconOffsetX, buttonY + iconOffsetY, false);
					}
				}
			}
		} else {
			// Without sheet 47 the bar is a filled strip one font line tall with the key texts at
			// both ends.
			barHeight = (byte) (GameCanvas.fontMetrics[2] >> 16);
			int barY = GameCanvas.screenHeight - barHeight;
			if (graphics != null) {
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				graphics.setColor(GameCanvas.colors[6]);
				graphics.fillRect(0, barY, GameCanvas.screenWidth, barHeight);
				if (leftCommandIndex != -1 && leftCommandText != null) {
					UiHelper.drawText(graphics, leftCommandText, 0, barY, 2, 0,
							3, 0, 6);
				}
				if (rightCommandIndex != -1 && rightCommandText != null) {
					UiHelper.drawText(graphics, rightCommandText,
							GameCanvas.screenWidth, barY, 2, 2, 3, 0, 6);
				}
			}
		}
		return barHeight;
	}

	/**
	 * Draws a unit's strength, moves, sight and value with icons, and returns the rows used.
	 * unit >= 0 reads a live unit packed as player in the low 16 bits and index in the high;
	 * otherwise it reads type unitType. Bits of alignFlags: 1/2/4 align left/centre/right, 8/16/32 align
	 * top/centre/bottom.
	 */
	static int drawUnitStats(Graphics graphics, int unit, int unitType, int left, int right,
			int top, int bottom, int clipLeft, int clipTop, int clipW, int clipH, boolean withCost, int alignFlags) {
		int value;
		int sight;
		int moves;
		int strength;
		if (unit >= 0) {
			value = UiHelper.computeUnitValue(unit);
			sight = UiHelper.getSightRange(unit);
			moves = UiHelper.getMovePoints(unit);
			// A live unit is packed as player in the low 16 bits and index in the high 16; its row
			// is 22 ints, and the equipment in column 7 adds its column 4 to strength.
			strength = GameCanvas.unitTypes[GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 2]
					* 18 + 4];
			if (GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 7] >= 0) {
				strength += GameCanvas.equipment[GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 7]
						* 10 + 4];
			}
		} else {
			// Type rows are 18 ints: value is column 10, moves 11, sight 12 and strength 4.
			int typeRow = unitType * 18;
			value = GameCanvas.unitTypes[typeRow + 10];
			sight = GameCanvas.unitTypes[typeRow + 12];
			moves = GameCanvas.unitTypes[typeRow + 11];
			strength = GameCanvas.unitTypes[typeRow + 4];
		}
		short iconWidth = layoutData[44][3];
		short iconHeight;
		int labelOffsetY = (iconHeight = layoutData[44][4]) - layoutData[42][4] >> 1;
		int strengthWidth = iconWidth + 2 + String.valueOf(strength).getBytes().length
				* layoutData[42][3];
		int movesWidth = iconWidth + 2 + String.valueOf(moves).getBytes().length
				* layoutData[42][3];
		int sightWidth = iconWidth + 2 + String.valueOf(sight).getBytes().length
				* layoutData[42][3];
		int valueWidth = iconWidth + 2 + String.valueOf(value).getBytes().length
				* layoutData[42][3];
		// Four stats with 5-pixel gaps; the value icon is included only when withCost is set.
		int blockWidth = strengthWidth + movesWidth + sightWidth + 10;
		if (withCost) {
			blockWidth += valueWidth + 5;
		}
		int rowCount;
		// Row estimate by total width: 150 pixels in a span of 100 gives 2 rows. The first row's
		// width is then built greedily for alignment.
		if ((rowCount = blockWidth / (right - left) + 1) > 1) {
			blockWidth = strengthWidth;
			int widthWithMoves;
			if ((widthWithMoves = strengthWidth + 5 + movesWidth) < right - left) {
				blockWidth = widthWithMoves;
			}
			int widthWithSight;
			if ((widthWithSight = blockWidth + 5 + sightWidth) < right - left) {
				blockWidth = widthWithSight;
			}
			int widthWithValue;
			if (withCost && (widthWithValue = blockWidth + 5 + valueWidth) < right - left) {
				blockWidth = widthWithValue;
			}
		}
		int blockHeight = rowCount * iconHeight;
		if (graphics != null) {
			int alignedX = alignX(left, right, blockWidth, alignFlags);
			int rowY = 0;
			// Bit 8 aligns to top, 0x20 to bottom and 0x10 centres vertically; with none set the
			// block starts at y 0.
			if ((alignFlags & 8) > 0) {
				rowY = top;
			} else if ((alignFlags & 0x20) > 0) {
				rowY = bottom - blockHeight;
			} else if ((alignFlags & 0x10) > 0) {
				rowY = top + (bottom - top >> 1) - (blockHeight >> 1);
			}
			GameCanvas.drawSpriteClipped(graphics, 44, 0, alignedX, rowY, clipLeft, clipTop, clipW, clipH);
			int strengthTextX;
			int movesX;
			// Each next stat moves to a new row, re-aligned with what still fits, when it would
			// pass the right edge.
			if ((movesX = (strengthTextX = alignedX + (iconWidth + 2))
					+ UiHelper.drawNumberLabel(graphics, strength, strengthTextX, rowY + labelOffsetY, 2, clipLeft,
							clipTop, clipW, clipH, 0, 42)) + movesWidth > right) {
				rowY += iconHeight + 2;
				int rowWidth = movesWidth;
				int widthWithSight;
				if ((widthWithSight = movesWidth + 5 + sightWidth) < right - left) {
					rowWidth = widthWithSight;
				}
				int widthWithValue;
				if (withCost && (widthWithValue = rowWidth + 5 + valueWidth) < right - left) {
					rowWidth = widthWithValue;
				}
				movesX = alignX(left, right, rowWidth, alignFlags);
			} else {
				movesX += 5;
			}
			GameCanvas.drawSpriteClipped(graphics, 44, 1, movesX, rowY, clipLeft, clipTop, clipW, clipH);
			int movesTextX;
			int sightX;
			if ((sightX = (movesTextX = movesX + (iconWidth + 2))
					+ UiHelper.drawNumberLabel(graphics, moves, movesTextX, rowY + labelOffsetY, 2, clipLeft,
							clipTop, clipW, clipH, 0, 42)) + sightWidth > right) {
				rowY += iconHeight + 2;
				int rowWidth = sightWidth;
				int widthWithValue;
				if (withCost && (widthWithValue = rowWidth + 5 + valueWidth) < right - left) {
					rowWidth = widthWithValue;
				}
				sightX = alignX(left, right, rowWidth, alignFlags);
			} else {
				sightX += 5;
			}
			GameCanvas.drawSpriteClipped(graphics, 44, 2, sightX, rowY, clipLeft, clipTop, clipW, clipH);
			int sightTextX;
			int valueX = (sightTextX = sightX + (iconWidth + 2))
					+ UiHelper.drawNumberLabel(graphics, sight, sightTextX, rowY + labelOffsetY, 2, clipLeft,
							clipTop, clipW, clipH, 0, 42);
			if (withCost) {
				if (valueX + valueWidth > right) {
					rowY += iconHeight + 2;
					valueX = alignX(left, right, valueWidth, alignFlags);
				} else {
					valueX += 5;
				}
				GameCanvas.drawSpriteClipped(graphics, 44, 4, valueX, rowY, clipLeft, clipTop, clipW, clipH);
				// The value is drawn in digit frame 1 when the current player cannot afford it,
				// otherwise frame 2.
				UiHelper.drawNumberLabel(graphics, value, valueX + (iconWidth + 2), rowY + labelOffsetY,
						GameCanvas.money[GameCanvas.currentPlayer] < value ? 1 : 2,
						clipLeft, clipTop, clipW, clipH, 0, 42);
			}
		}
		return blockHeight;
	}

	/**
	 * Left wins over right, and right over centre; with no bit set the result is left.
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
	 * Draws equipment stats right to left from x = right, wrapping down a row when the next one would
	 * pass x = left. With graphics null, it returns only the estimated height.
	 */
	static int drawEquipmentStats(Graphics graphics, int item, int left, int right, int y,
			int clipLeft, int clipTop, int clipW, int clipH, boolean withPrice) {
		short iconWidth = layoutData[44][3];
		short iconHeight;
		int labelOffsetY = (iconHeight = layoutData[44][4]) - layoutData[42][4] >> 1;
		// Stats are placed from the right edge leftward, and each drawNumberLabel call returns the
		// width it used.
		int x = right;
		int startY = y;
		int priceWidth = iconWidth + 2
				+ String.valueOf(GameCanvas.equipment[item * 10 + 3]).getBytes().length
				* layoutData[42][3];
		int sightWidth = iconWidth + 2
				+ String.valueOf(GameCanvas.equipment[item * 10 + 6]).getBytes().length
				* layoutData[42][3];
		int movesWidth = iconWidth + 2
				+ String.valueOf(GameCanvas.equipment[item * 10 + 5]).getBytes().length
				* layoutData[42][3];
		int strengthWidth = iconWidth + 2
				+ String.valueOf(GameCanvas.equipment[item * 10 + 4]).getBytes().length
				* layoutData[42][3];
		// Measuring estimates rows from the summed widths of the stats present: 130 pixels in a
		// span of 100 gives 2 rows of icon height + 2.
		if (graphics == null) {
			int totalWidth = 0;
			if (withPrice) {
				totalWidth = priceWidth + 5;
			}
			if (GameCanvas.equipment[item * 10 + 6] > 0) {
				totalWidth += sightWidth + 5;
			}
			if (GameCanvas.equipment[item * 10 + 5] > 0) {
				totalWidth += movesWidth + 5;
			}
			if (GameCanvas.equipment[item * 10 + 4] > 0) {
				totalWidth += strengthWidth + 5;
			}
			return (totalWidth / (right - left) + 1) * (iconHeight + 2);
		}
		// The price comes first when requested, in digit frame 1 if it is unaffordable; stats of
		// zero or less are skipped.
		if (withPrice) {
			int digitFrame = GameCanvas.money[GameCanvas.currentPlayer] < GameCanvas.equipment[item * 10 + 3] ? 1
					: 2;
			x = right
					- (UiHelper.drawNumberLabel(graphics, GameCanvas.equipment[item * 10 + 3],
							right, y + labelOffsetY, digitFrame, clipLeft, clipTop, clipW, clipH, 2, 42) + 2 + iconWidth);
			GameCanvas.drawSpriteClipped(graphics, 44, 4, x, y, clipLeft, clipTop, clipW, clipH);
			x -= 5;
		}
		if (GameCanvas.equipment[item * 10 + 6] > 0) {
			if (x - sightWidth < left) {
				y += iconHeight + 2;
				x = right;
			}
			x -= UiHelper.drawNumberLabel(graphics, GameCanvas.equipment[item * 10 + 6],
					x, y + labelOffsetY, 2, clipLeft, clipTop, clipW, clipH, 2, 42) + 2 + iconWidth;
			GameCanvas.drawSpriteClipped(graphics, 44, 2, x, y, clipLeft, clipTop, clipW, clipH);
			x -= 5;
		}
		if (GameCanvas.equipment[item * 10 + 5] > 0) {
			if (x - movesWidth < left) {
				y += iconHeight + 2;
				x = right;
			}
			x -= UiHelper.drawNumberLabel(graphics, GameCanvas.equipment[item * 10 + 5],
					x, y + labelOffsetY, 2, clipLeft, clipTop, clipW, clipH, 2, 42) + 2 + iconWidth;
			GameCanvas.drawSpriteClipped(graphics, 44, 1, x, y, clipLeft, clipTop, clipW, clipH);
			x -= 5;
		}
		if (GameCanvas.equipment[item * 10 + 4] > 0) {
			if (x - strengthWidth < left) {
				y += iconHeight + 2;
				x = right;
			}
			GameCanvas.drawSpriteClipped(graphics, 44, 0, x
					- (UiHelper.drawNumberLabel(graphics, GameCanvas.equipment[item * 10 + 4],
							x, y + labelOffsetY, 2, clipLeft, clipTop, clipW, clipH, 2, 42) + 2 + iconWidth),
					y, clipLeft, clipTop, clipW, clipH);
		}
		// Drawing returns the real height from how far y moved, plus one row.
		return y + (iconHeight + 2) - startY;
	}

	/**
	 * Draws a centred three-line message panel, only while a screen is open or the canvas returns
	 * to state 19.
	 */
	static void drawDialog(Graphics graphics) {
		if (menuOpen || GameCanvas.returnState == 19) {
			int centreX = GameCanvas.screenWidth >> 1;
			int centreY = GameCanvas.screenHeight >> 1;
			int lineHeight = UiHelper.getFontHeight(2);
			drawPanel(graphics, null, 16, centreY - 3 * lineHeight,
					GameCanvas.screenWidth - 16, centreY + lineHeight * 3, 15, -1, false);
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			UiHelper.drawText(graphics, getText(64), centreX, centreY - lineHeight * 2, 2, 5, 0, 0, 0);
			UiHelper.drawText(graphics, getText(65), centreX, centreY, 2, 5, 0, 0, 0);
			UiHelper.drawText(graphics, getText(131121), centreX, centreY + lineHeight * 2, 2, 5, 0, 0, 0);
		}
	}

	private static String[] buildDialogText(int kind, Font font, int maxWidth) {
		String[] lines = null;
		switch (kind) {
		case 0: {
			char[] date = new String("22-07-2011").toCharArray();
			lines = wrapText(new StringBuffer().append("(c) 20").append(
					date[8]).append(date[9]).append(",\n").append(getText(4))
					.append("\n").append(getText(0)).append("\n").append("v.")
					.append(instance.getAppProperty("MIDlet-Version"))
					.toString(), font, maxWidth, 0);
			break;
		}
		case 1: {
			// Credits: pairs of role and name texts joined by fixed punctuation and blank lines.
			lines = wrapText(new StringBuffer().append(getText(131118))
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
					.append(getText(2)).toString(), font, maxWidth, 0);
			break;
		}
		case 4: {
			// Resale value: half the price of the equipment worn by the unit stored in menu 8's
			// argument.
			int unit = menuData[8][3];
			lines = wrapText(new StringBuffer().append(getText(196709))
					.append(": ")
					.append(GameCanvas.equipment[GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 7] * 10 + 3] / 2)
					.toString(), font, maxWidth, 0);
			break;
		}
		case 5: {
			// Turn number, turns left (not in mode 3), score and money; modes other than 3 and 4
			// also list the two objective texts.
			String turnInfo = new StringBuffer().append(getText(196703)).append(" ")
					.append(GameCanvas.turnNumber).append("\n").toString();
			if (GameCanvas.gameMode != 3) {
				turnInfo = new StringBuffer().append(turnInfo).append(getText(196704))
						.append(" ").append(GameCanvas.turnLimit - GameCanvas.turnNumber)
						.append("\n\n").toString();
			}
			String summary = new StringBuffer().append(turnInfo).append(getText(196702))
					.append(" ").append(GameCanvas.score).append("\n")
					.append(getText(196700)).append(" ")
					.append(GameCanvas.money[GameCanvas.currentPlayer]).toString();
			if (GameCanvas.gameMode != 4 && GameCanvas.gameMode != 3) {
				summary = new StringBuffer().append(summary).append("\n\n")
						.append(getText(196701)).append("\n")
						.append(getText(GameCanvas.objectiveText)).append("\n")
						.append(getText(196699)).append("\n")
						.append(getText(GameCanvas.secondaryText)).toString();
			}
			lines = wrapText(summary, font, maxWidth, 0);
			break;
		}
		case 6: {
			lines = wrapText(new StringBuffer().append(getText(71)).append(" ")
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
					.append(GameCanvas.scenarioStats[5]).toString(), font, maxWidth, 0);
			break;
		}
		case 7: {
			// Condition as a percent of the type's maximum: 30 of 60 gives 50, level 3 - 150 / 100
			// = 2 picks the third condition text, and income is base * 50 / 100.
			int conditionPercent = GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 5] * 100
					/ GameCanvas.buildingTypes[GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 4] * 9 + 3];
			int conditionLevel = 3 - conditionPercent * 3 / 100;
			int income = GameCanvas.buildingTypes[GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 4] * 9 + 2]
					* conditionPercent / 100;
			lines = wrapText(new StringBuffer().append(getText(196694))
					.append(" ").append(getText(conditionLevel + 196695)).append("\n")
					.append(getText(196693)).append(" ").append(income).append("\n")
					.append(getText(196690)).append(" ")
					.append(UiHelper.getBuildingDefense(GameCanvas.selectedBuilding))
					.append("\n\n")
					.append(getText(GameCanvas.buildingTypes[GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 4] * 9 + 1]))
					.toString(), font, maxWidth, 0);
			break;
		}
		case 8: {
			int sellValue = 0;
			// Selling: half the equipment price when equipped, otherwise the unit's value; 0 when
			// no unit is selected.
			if (GameCanvas.selectedUnit >= 0) {
				int item;
				if ((item = GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 7]) >= 0) {
					sellValue = GameCanvas.equipment[item * 10 + 3] / 2;
				} else {
					sellValue = UiHelper.computeUnitValue(GameCanvas.selectedUnit);
				}
			}
			lines = wrapText(new StringBuffer().append(getText(1)).append("\n")
					.append(getText(196709)).append(": ").append(sellValue)
					.toString(), font, maxWidth, 0);
			break;
		}
		default:
			break;
		}
		// Unknown kinds return null, which text block items treat as zero height.
		return lines;
	}

	/**
	 * Counts entries of the given screen with type 50 to 199; these make up itemCount.
	 */
	private static int countScreenItems(int screen) {
		int count = 0;
		int[] entries;
		int entryCount = (entries = screenData[screen]).length / 4;
		int offset = 0;
		for (int entry = 0; entry < entryCount; entry++) {
			int type = entries[offset + 2];
			offset += 4;
			// Callers walk the first count entries, so screen data keeps its item entries ahead of
			// any other entries.
			if (type > 49 && type < 200) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts selectable entries (types 100 to 199); when there are none, selectNext and
	 * selectPrevious scroll instead of moving the selection.
	 */
	private static int countInteractive(int screen) {
		int count = 0;
		int[] entries;
		int entryCount = (entries = screenData[screen]).length / 4;
		int offset = 0;
		for (int entry = 0; entry < entryCount; entry++) {
			int type = entries[offset + 2];
			offset += 4;
			if (type > 99 && type < 200) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A negative text id gives an empty label.
	 */
	private static String getItemText(int screen, int entry) {
		String text = "";
		int[] entries;
		int textId;
		if ((textId = (entries = screenData[screen])[entry << 2]) >= 0) {
			text = getText(textId);
		}
		return text;
	}

	/**
	 * Returns the index of the screen-1 entry with text id 196671, or -1; both arguments are
	 * ignored.
	 */
	static int findFirstCampaignSlot(int unused, int unused2) {
		if (1 >= screenData.length) {
			return -1;
		}
		int[] entries = screenData[1];
		for (int offset = 0; offset < entries.length; offset += 4) {
			if (entries[offset] == 196671) {
				return offset / 4;
			}
		}
		return -1;
	}

	/**
	 * Inserts a type-101 entry at the given position on screen 1. Positions 0 to the current count are
	 * accepted, the count itself appending.
	 */
	static void insertMenuEntry(int unused, int position, int textId, int action, int unused2, int arg) {
		if (1 >= screenData.length) {
			return;
		}
		int[] entries = screenData[1];
		int offset;
		// The array grows by one four-int entry and the tail shifts right to make room.
		if ((offset = position << 2) >= 0 && offset <= entries.length) {
			int[] grown = new int[entries.length + 4];
			if (offset == 0) {
				System.arraycopy(entries, 0, grown, 4, entries.length);
			} else if (offset == entries.length) {
				System.arraycopy(entries, 0, grown, 0, entries.length);
			} else {
				System.arraycopy(entries, 0, grown, 0, offset);
				System.arraycopy(entries, offset, grown, offset + 4, entries.length - offset);
			}
			grown[offset] = textId;
			grown[offset + 1] = action;
			grown[offset + 2] = 101;
			grown[offset + 3] = arg;
			screenData[1] = grown;
			return;
		}
	}

	static void selectNext() {
		if (countInteractive(currentScreen) > 0) {
			int[] entries = screenData[currentScreen];
			if (++selectedItem > lastSelectable) {
				selectedItem = firstSelectable;
			}
			selectedLabelLines = null;
			screenMoving = true;
			int type;
			// Recursion skips entries that are not selectable; it terminates because the
			// countInteractive check guarantees a selectable entry.
			if ((type = entries[(selectedItem << 2) + 2]) <= 99 || type >= 200) {
				selectNext();
			}
			return;
		}
		// Without selectable entries, the view scrolls 40 pixels, clamped: total 500 and visible
		// 300 stop at -200.
		if (totalHeight > visibleHeight) {
			scrollY -= 40;
			int minScrollY = -(totalHeight - visibleHeight);
			if (scrollY < minScrollY) {
				scrollY = minScrollY;
			}
		}
	}

	static void selectPrevious() {
		if (countInteractive(currentScreen) > 0) {
			int[] entries = screenData[currentScreen];
			if (--selectedItem < firstSelectable) {
				selectedItem = lastSelectable;
			}
			selectedLabelLines = null;
			screenMoving = true;
			int type;
			if ((type = entries[(selectedItem << 2) + 2]) <= 99 || type >= 200) {
				selectPrevious();
			}
			return;
		}
		// Scrolling up stops at the top, offset 0.
		if ((scrollY += 40) > 0) {
			scrollY = 0;
		}
	}

	static void activateSelection() {
		if (selectedItem >= 0) {
			int[] entries = screenData[currentScreen];
			int entryOffset = selectedItem << 2;
			int action = entries[entryOffset + 1];
			int argument = entries[entryOffset + 3];
			switch (entries[entryOffset + 2]) {
			// These types open the menu named by action, with the entry's argument stored in that
			// menu's slot [3].
			case 59:
			case 61:
			case 106:
			case 107:
				menuData[action][3] = argument;
				openMenu(action);
				menuActive = true;
				return;
			// Type 100 opens the screen named by action, saving the way back.
			case 100: {
				screenStack.push(new Integer(currentScreen));
				screenStack.push(new Integer(selectedItem));
				screenStack.push(new Integer(scrollY));
				showScreen(action);
				return;
			}
			case 101:
			case 103:
			case 108:
				handleCommand(action);
				return;
			// Toggles act as radio buttons: selectedToggle is the selected row's ordinal among
			// type-102 entries. A non-negative argument names a group, whose members are all set
			// to 2 before the chosen one is set to 1.
			case 102: {
				int selectedToggle = -1;
				for (int entry = 0; entry <= selectedItem; entry++) {
					if (entries[(entry << 2) + 2] == 102) {
						selectedToggle++;
					}
				}
				int count = countScreenItems(currentScreen);
				if (argument >= 0) {
					int toggle = 0;
					for (int entry = 0; entry < count; entry++) {
						if (entries[(entry << 2) + 2] == 102) {
							if (entries[(entry << 2) + 3] == argument) {
								itemFlags[toggle] = 2;
							}
							toggle++;
						}
					}
				}
				itemFlags[selectedToggle] = 1;
				// Each option pair writes one setting byte in memory; saveSettings under command
				// 11 makes it permanent.
				switch (action) {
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
			// Type 104 closes the screen before opening the menu; type 105 opens it over the
			// screen.
			case 104:
				menuOpen = false;
				currentScreen = -1;
				break;
			case 105:
				break;
			default:
				return;
			}
			openMenu(action);
			menuActive = true;
			return;
		}
	}

	static void drawScreen(Graphics graphics) {
		if (currentScreen == -1) {
			return;
		}
		int[] entries = screenData[currentScreen];
		int entryCount = itemCount;
		int y = scrollY + drawY;
		// Sublabel and toggle indexes are counted in entry order, exactly as showScreen assigned
		// them.
		int nextSubLabel = 0;
		int nextToggle = 0;
		for (int entry = 0; entry < entryCount; entry++) {
			int type = entries[(entry << 2) + 2];
			boolean selected = entry == selectedItem;
			int subIndex = 0;
			String label = null;
			if (itemLabels != null && itemLabels[entry] != null) {
				label = itemLabels[entry];
			}
			switch (type) {
			case 64:
			case 65:
			case 110:
				subIndex = nextSubLabel++;
				break;
			case 66:
				label = getItemText(currentScreen, entry);
				subIndex = nextSubLabel++;
				break;
			case 102:
				subIndex = nextToggle++;
				break;
			default:
				break;
			}
			// Each item is clipped to the content area from its own top, or from drawY when it is
			// partly scrolled above, with one pixel of margin.
			clipX = drawX - 1;
			clipY = (y < drawY ? drawY : y) - 1;
			clipWidth = contentWidth + 2;
			clipHeight = contentBottom - clipY + 2;
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			y += drawScreenItem(graphics, entry, type, label, subIndex, y, selected,
					entries[(entry << 2) + 1], entries[(entry << 2) + 3]);
		}
		// Resetting the row counter lets type-50 rows reuse the same regions on the next frame.
		HG.dialogRow = 0;
		// The bottom bar is left out on screens 34 to 37.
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
		int maxScroll = totalHeight - visibleHeight;
		int target;
		// target is the scroll that puts the item's bottom at the bottom of the view, clamped to
		// the scroll range.
		if ((target = drawY + visibleHeight + scrollY - itemHeight - itemY) < -maxScroll) {
			target = -maxScroll;
		}
		if (target > 0) {
			target = 0;
		}
		// Moves halfway each call: target -60 from 0 goes to -30, -45, and so on; any remaining
		// step keeps screenMoving set.
		int step = scrollY - target >> 1;
		scrollY -= step;
		screenMoving = screenMoving || step != 0;
	}

	static boolean popScreen() {
		if (!screenStack.empty()) {
			// Pops in reverse of the push order; showScreen resets selection and scroll, so both
			// are restored after it.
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
	 * Rebuilds screen state from scratch: resets layout and keys, applies per-screen setup, builds
	 * labels and toggle states, measures every item, and picks the first selectable entry.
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
		// Screen 1 clears map and game state so a new game starts clean.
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
			int[] entries = screenData[screen];
			int size = 12;
			int offset = 8;
			boolean hasSave;
			// A campaign save adds a continue entry before the new game entry.
			if (hasSave = UiHelper.hasRecord(2)) {
				size += 4;
			}
			if (entries.length != size) {
				entries = new int[size];
			}
			fillLayoutDefaults(entries, 19);
			if (hasSave) {
				entries[8] = 22;
				entries[9] = 19;
				entries[10] = 101;
				entries[11] = 0;
				offset += 4;
			}
			entries[offset] = 58;
			entries[offset + 1] = 1;
			entries[offset + 2] = 101;
			entries[offset + 3] = 0;
			screenData[screen] = entries;
			GameCanvas.pathCache = null;
			break;
		}
		case 4:
			buildScenarioList(screen, 2);
			break;
		case 5:
			buildScenarioList(screen, 3);
			break;
		// Screen 7 resets the scroll of regions 9 to 13 used by its type-50 rows.
		case 7:
			for (int region = 9; region <= 13; region++) {
				setRegionScroll(region, -1, 0, true);
			}
			HG.dialogRow = 0;
			break;
		// Unit detail: header, scrollbar (54), frame (56) and unit panel (61), whose text id is
		// the unit type's name and whose argument is the type.
		case 18: {
			int[] entries;
			if ((entries = screenData[screen]).length != 24) {
				entries = new int[24];
			}
			fillLayoutDefaults(entries, detailTitle);
			entries[8] = -1;
			entries[9] = -1;
			entries[10] = 54;
			entries[11] = -1;
			entries[12] = -1;
			entries[13] = -1;
			entries[14] = 56;
			entries[15] = -1;
			int typeBase = detailUnitType * 18;
			entries[16] = GameCanvas.unitTypes[typeBase + 2];
			entries[17] = -1;
			entries[18] = 61;
			entries[19] = detailUnitType;
			screenData[screen] = entries;
			break;
		}
		case 19: {
			int titleText = 0;
			switch (GameCanvas.campaignId) {
			case 0:
				titleText = 19;
				break;
			case 1:
				titleText = 19;
				break;
			case 2:
				titleText = 19;
				break;
			default:
				break;
			}
			screenData[screen][4] = titleText;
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
			// Index 14 is entry 3's type: 60 in mode 3, otherwise the command type 101.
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
			// currentScreen already equals screen here, so these write into the screen being
			// shown.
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
		int[] entries = screenData[HG.currentScreen];
		itemCount = countScreenItems(screen);
		if (itemLabels == null || itemLabels.length != itemCount) {
			itemLabels = new String[itemCount];
		}
		int subLabelCount = 0;
		int toggleCount = 0;
		for (int entry = 0; entry < itemCount; entry++) {
			int type;
			switch (type = entries[(entry << 2) + 2]) {
			case 64:
			case 65:
			case 66:
			case 110:
				subLabelCount++;
				break;
			case 68:
				break;
			// Toggles fall through to get labels as well; type 68 gets no label and text blocks
			// get wrapped lines instead.
			case 102:
				toggleCount++;
			default:
				itemLabels[entry] = getItemText(screen, entry);
				break;
			}
			if (type > 99 && type < 200) {
				if (firstSelectable == -1) {
					firstSelectable = entry;
				}
				lastSelectable = entry;
			}
		}
		if (toggleCount > 0) {
			if (HG.itemFlags == null || HG.itemFlags.length != toggleCount) {
				HG.itemFlags = new byte[toggleCount];
			}
			int toggle = 0;
			for (int entry = 0; entry < itemCount; entry++) {
				if (entries[(entry << 2) + 2] == 102) {
					int option = entries[(entry << 2) + 1];
					// Options come in pairs reading one setting flag: 0 and 1 sound, 2 and 3 byte
					// 1, 6 and 7 byte 3, 8 and 9 byte 4. Unknown options start off.
					int state = 2;
					switch (option) {
					case 0:
						if (!getSettingFlag(0)) {
							state = 1;
						}
						break;
					case 1:
						if (getSettingFlag(0)) {
							state = 1;
						}
						break;
					case 2:
						if (getSettingFlag(1)) {
							state = 1;
						}
						break;
					case 3:
						if (!getSettingFlag(1)) {
							state = 1;
						}
						break;
					case 6:
						if (getSettingFlag(3)) {
							state = 1;
						}
						break;
					case 7:
						if (!getSettingFlag(3)) {
							state = 1;
						}
						break;
					case 8:
						if (getSettingFlag(4)) {
							state = 1;
						}
						break;
					case 9:
						if (!getSettingFlag(4)) {
							state = 1;
						}
						break;
					default:
						break;
					}
					HG.itemFlags[toggle] = (byte) state;
					toggle++;
				}
			}
		}
		totalHeight = 0;
		if (subLabelCount > 0) {
			itemSubLabels = new String[subLabelCount][];
		}
		int nextSubLabel = 0;
		int nextToggle = 0;
		for (int entry = 0; entry < itemCount; entry++) {
			int type = entries[(entry << 2) + 2];
			boolean selected = entry == selectedItem;
			int subIndex = 0;
			String label = null;
			if (itemLabels != null && itemLabels[entry] != null) {
				label = itemLabels[entry];
			}
			switch (type) {
			// Types 52 and 53 define the right and left soft keys: text, command and icon.
			case 52:
				rightCommandText = getText(entries[entry << 2]);
				rightCommandIndex = entries[(entry << 2) + 1];
				rightCommandIcon = entries[(entry << 2) + 3];
				break;
			case 53:
				leftCommandText = getText(entries[entry << 2]);
				leftCommandIndex = entries[(entry << 2) + 1];
				leftCommandIcon = entries[(entry << 2) + 3];
				break;
			case 64:
			case 110:
				itemSubLabels[nextSubLabel] = wrapText(getItemText(screen, entry),
						GameCanvas.fonts[2], clipRight - drawX, 0);
				subIndex = nextSubLabel++;
				break;
			case 65: {
				int generator = entries[(entry << 2) + 1];
				itemSubLabels[nextSubLabel] = buildDialogText(generator, GameCanvas.fonts[2],
						clipRight - drawX);
				subIndex = nextSubLabel++;
				break;
			}
			case 66: {
				int terrainClass = entries[(entry << 2) + 1];
				itemSubLabels[nextSubLabel] = wrapText(getText(UiHelper.terrainClasses[terrainClass][3]),
						GameCanvas.fonts[2], clipRight - drawX, 0);
				subIndex = nextSubLabel++;
				break;
			}
			case 102:
				subIndex = nextToggle++;
				break;
			default:
				break;
			}
			// Measuring pass: null graphics with y 0 returns heights and lets layout items move
			// the content edges.
			int itemHeight = drawScreenItem(null, entry, type, label, subIndex, 0, selected,
					entries[(entry << 2) + 1], entries[(entry << 2) + 3]);
			totalHeight += itemHeight;
		}
		// The bottom bar's height comes off contentBottom before the visible height is computed.
		visibleHeight = (contentBottom -= drawBottomBar(null)) - drawY;
		contentWidth = clipRight - drawX;
		scrollY = 0;
		int firstFocusable = -1;
		int found = 0;
		int entry = 0;
		// Finds the first selectable entry, leaving -1 when there is none.
		while (found == 0) {
			int typeIndex;
			if ((typeIndex = (entry << 2) + 2) <= entries.length) {
				int type;
				if ((type = entries[typeIndex]) > 99 && type < 200) {
					firstFocusable = entry;
					found = 1;
				}
			} else {
				found = 1;
			}
			entry++;
		}
		selectedItem = firstFocusable;
		// Default keys: select (command 14) when something is selectable, and back (command 5)
		// when a screen lies beneath.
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
		int[] position = { x, y };
		switch (slot) {
		case 0:
			position[0] = x - 50;
			break;
		case 1:
			position[0] = x - 25;
			position[1] = y - 16;
			break;
		case 3:
			position[1] = y + 32;
			break;
		case 4:
			position[0] = x - 25;
			position[1] = y + 32 + 16;
			break;
		case 5:
			position[0] = x - 50;
			position[1] = y + 32;
			break;
		default:
			break;
		}
		return position;
	}

	/**
	 * Returns the block height for measuring; lines are drawn at x = 5 plus a frame tile, with
	 * anchor 20 (TOP | LEFT).
	 */
	private static int drawMessageLines(Graphics graphics, String[] lines, int y) {
		if (lines == null) {
			return 0;
		}
		Font font = GameCanvas.fonts[2];
		byte lineHeight = (byte) (GameCanvas.fontMetrics[2] >> 16);
		int length = lines.length;
		int height = lineHeight * length;
		if (graphics != null) {
			int lineY = y;
			graphics.setColor(GameCanvas.colors[34]);
			graphics.setFont(font);
			for (int line = 0; line < length; line++) {
				if (y < GameCanvas.screenHeight && lineY > 0) {
					graphics.drawString(lines[line], 5 + layoutData[46][3], lineY, 20);
				}
				lineY += lineHeight;
			}
		}
		return height;
	}

	/**
	 * Runs the menu action given by action. Cases that break out of endTurn end the current turn below; a plain
	 * break does nothing further.
	 */
	public static void runMenuAction(int action) {
		endTurn: {
			switch (action) {
			case 0:
				// Menu 3 closes the whole menu stack.
				if (currentMenu == 3) {
					menuStack.removeAllElements();
					closeMenu(true);
					return;
				}
				// A dialog over a screen closes alone; the ring that opened the screen stays stacked.
				closeMenu(menuOpen);
				return;
			case 1: {
				int unactedFound = 0;
				int unitCount = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
				for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
					// Packs player in the low 16 bits and index in the high 16 bits, so player 1
					// unit 2 becomes 0x20001.
					int unit = (short) GameCanvas.currentPlayer & 0xffff | (short) unitIndex << 16 & ~0xffff;
					// A unit with none of bits 0x04, 0x40, 0x80 set in column 21 triggers a prompt
					// whose confirm action 9 ends the turn.
					if ((GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] & 0xc4) == 0) {
						unactedFound = 1;
						break;
					}
				}
				if (unactedFound != 0) {
					showPrompt(196679, 196628, 9);
					return;
				}
				break endTurn;
			}
			case 2: {
				menuStack.removeAllElements();
				closeMenu(true);
				boolean showAnim = true;
				// Combat with a target suppresses the separate damage animation on a building.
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
				int unitType = menuData[5][3];
				int purchaseAction;
				// The purchase result is the selected row's action on screen 23: 5 spawns the unit
				// and starts placing it, while 17 to 19 show messages.
				if ((purchaseAction = screenData[23][(selectedItem << 2) + 1]) == 5) {
					UiHelper.spawnUnit(unitType);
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
				switch (purchaseAction) {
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
					// Equipping pays the price, marks the equipment in column 9, adds its column 7
					// and column 5 bonuses, and sets byte 1 of each own unit's tile state to 2.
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
					int unitCount = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
					for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
						int unit = (short) GameCanvas.currentPlayer & 0xffff | (short) unitIndex << 16 & ~0xffff;
						GameCanvas.tileStates[GameCanvas.currentPlayer][GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 1]][GameCanvas.units[(short) unit][(short) (unit >> 16) * 22]] &= ~0xff00;
						GameCanvas.tileStates[GameCanvas.currentPlayer][GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 1]][GameCanvas.units[(short) unit][(short) (unit >> 16) * 22]] |= 0x200;
					}
				}
				UiHelper.addSight(GameCanvas.targetUnit);
				if (GameCanvas.selectedEquipment < 0) {
					UiHelper.finishUnitAction(GameCanvas.targetUnit);
					GameCanvas.selectedUnit = -1;
				}
				GameCanvas.setState(8);
				int buildingCount = GameCanvas.buildings.length / 9;
				for (int building = 0; building < buildingCount; building++) {
					if (GameCanvas.buildings[building * 9 + 2] == GameCanvas.currentPlayer) {
						UiHelper.refreshTileFlags(GameCanvas.buildings[building * 9],
								GameCanvas.buildings[building * 9 + 1], 2, GameCanvas.currentPlayer);
					}
				}
				break;
			}
			case 6: {
				int item = menuData[7][3];
				int outcome = -1;
				// Buying needs enough money and a unit with no equipment whose column 21 bit 0 is
				// set; those tiles get marker 3 and the game enters state 7.
				if (GameCanvas.equipment[item * 10 + 3] > GameCanvas.money[GameCanvas.currentPlayer]) {
					outcome = 1;
				}
				if (outcome == -1) {
					int unitCount = GameCanvas.units[GameCanvas.currentPlayer].length / 22;
					for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
						int unit = (short) GameCanvas.currentPlayer & 0xffff | (short) unitIndex << 16 & ~0xffff;
						if (GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 7] == -1
								&& (GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 21] & 1) > 0) {
							outcome = 0;
							GameCanvas.tileStates[GameCanvas.currentPlayer][GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 1]][GameCanvas.units[(short) unit][(short) (unit >> 16) * 22]] &= ~0xff00;
							GameCanvas.tileStates[GameCanvas.currentPlayer][GameCanvas.units[(short) unit][(short) (unit >> 16) * 22 + 1]][GameCanvas.units[(short) unit][(short) (unit >> 16) * 22]] |= 0x300;
						}
					}
					if (outcome == -1) {
						menuStack.removeAllElements();
						closeMenu(true);
						showMessage(196633);
						break;
					}
					GameCanvas.selectedEquipment = item;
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
					GameCanvas.currentPlayer ^= 1;
					UiHelper.buildTileOverlay(false, GameCanvas.currentPlayer);
					UiHelper.beginTurn();
					// Centres the view on the new player's cursor in 25-by-32 tiles: 240 pixels
					// wide gives 240 / 25 + 1 = 10 columns, shifted by 5.
					GameCanvas.viewX = GameCanvas.cursorX[GameCanvas.currentPlayer]
							- (GameCanvas.screenWidth / 25 + 1) / 2;
					GameCanvas.viewY = GameCanvas.cursorY[GameCanvas.currentPlayer]
							- (GameCanvas.screenHeight / 32 + 1) / 2;
					UiHelper.clampCamera();
				}
				GameCanvas.selectedUnit = -1;
				GameCanvas.setState(8);
				return;
			// Restart outside mode 3: campaign money returns to the starting amount, other modes
			// to 0.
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
			// New campaign: resets stats, saves them, and clears every event flag before loading.
			case 10: {
				GameCanvas.scenarioIndex = 0;
				GameCanvas.campaignId = 0;
				GameCanvas.gameMode = 1;
				GameCanvas.campaignStats = new int[6];
				GameCanvas.scenarioStats = new int[6];
				UiHelper.saveStats();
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
				// A locked scenario under action 11 does nothing.
				if (action == 11 && (GameCanvas.scenarioMask & 1 << GameCanvas.scenarioIndex) <= 0) {
					break;
				}
				GameCanvas.gameMode = action == 11 ? 2 : 3;
				GameCanvas.setState(3);
				menuOpen = false;
				currentScreen = -1;
				menuActive = false;
				return;
			case 13: {
				int slot = 4;
				while (--slot >= 0) {
					UiHelper.slots[slot][0] = 0;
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
				// Plays the unit type's sound from column 16 and starts moving along the computed
				// path.
				playSoundGroup(GameCanvas.unitTypes[GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 2] * 18 + 16]);
				UiHelper.computePath(GameCanvas.selectedUnit, GameCanvas.cursorX[GameCanvas.currentPlayer],
						GameCanvas.cursorY[GameCanvas.currentPlayer], false);
				GameCanvas.unitMoving = true;
				GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 14] = 0;
				GameCanvas.moveX = GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22];
				GameCanvas.moveY = GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 1];
				return;
			case 16: {
				int buildingType = GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 4];
				int upgradeCost = GameCanvas.buildingTypes[buildingType * 9 + 7];
				if (GameCanvas.money[GameCanvas.currentPlayer] >= upgradeCost) {
					GameCanvas.money[GameCanvas.currentPlayer] -= upgradeCost;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 8] |= 1;
					short smokeFrames = layoutData[35][1];
					// Each byte of column 7 gets its own random value derived from the sheet 35
					// frame count.
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] &= ~0xff;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] |= (byte) GameCanvas
							.random(smokeFrames + GameCanvas.randomRange(3, 10)) & 0xff;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] &= ~0xff00;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] |= (byte) GameCanvas
							.random(smokeFrames + GameCanvas.randomRange(3, 10)) << 8 & 0xff00;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] &= ~0xff0000;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] |= (byte) GameCanvas
							.random(smokeFrames + GameCanvas.randomRange(3, 10)) << 16 & 0xff0000;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] &= 0xffffff;
					GameCanvas.buildings[GameCanvas.selectedBuilding * 9 + 7] |= (byte) GameCanvas
							.random(smokeFrames + GameCanvas.randomRange(3, 10)) << 24 & ~0xffffff;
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
					int item;
					if ((item = GameCanvas.units[(short) GameCanvas.selectedUnit][(short) (GameCanvas.selectedUnit >> 16) * 22 + 7]) >= 0) {
						GameCanvas.money[GameCanvas.currentPlayer] += GameCanvas.equipment[item * 10 + 3] / 2;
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
				int cellX = GameCanvas.cursorX[GameCanvas.currentPlayer];
				int cellY = GameCanvas.cursorY[GameCanvas.currentPlayer];
				// Screen 32 shows the terrain under the cursor. Entry 0 gets its text, and entry 1
				// gets the class as action and the ground and overlay frames packed low and high,
				// as type 66 unpacks them.
				screenData[32][0] = UiHelper.terrainClasses[GameCanvas.mapLayers[2][cellY][cellX]][2];
				screenData[32][5] = GameCanvas.mapLayers[2][cellY][cellX];
				screenData[32][7] = (short) GameCanvas.mapLayers[0][cellY][cellX] & 0xffff
						| (short) GameCanvas.mapLayers[1][cellY][cellX] << 16 & ~0xffff;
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
				// Action 28 during the tutorial with the tutorial hidden starts a new campaign
				// instead.
				if (GameCanvas.gameMode == 4 && !GameCanvas.showTutorial) {
					runMenuAction(10);
					return;
				}
				menuStack.removeAllElements();
				closeMenu(true);
				handleCommand(4);
				return;
			case 29:
				// Menu 6 is reused as a confirm dialog; actions 29 and 30 set its title and
				// target.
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
		// End of turn: closes menus, then checks for no units in mode 3, game over, AI preparation
		// and hand-over.
		menuStack.removeAllElements();
		closeMenu(true);
		if (GameCanvas.gameMode == 3 && GameCanvas.units[GameCanvas.currentPlayer].length == 0) {
			openMenu(13);
			menuActive = true;
			return;
		}
		// In mode 3, or on player 0's turn, game over ends the level.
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
		// Hot-seat mode shows a hand-over menu titled for the next player instead of switching at
		// once.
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
	 * With selectableOnly, counts entries of type above 79, the selectable ones; otherwise it counts all
	 * entries of type 9 or higher, which makes the item count.
	 */
	private static int countMenuItems(int menu, boolean selectableOnly) {
		int count = 0;
		int[] entries;
		int entryCount = (entries = menuData[menu]).length / 4;
		int offset = 0;
		for (int entry = 0; entry < entryCount; entry++) {
			int type = entries[offset + 2];
			offset += 4;
			if (selectableOnly) {
				if (type > 79) {
					count++;
				}
			} else if (type >= 9) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Label text for a menu entry, from its text id.
	 */
	private static String menuItemText(int menu, int item) {
		return getText(menuData[menu][item << 2]);
	}

	/**
	 * Menu 11 shows the message stored in slot [4], the text of entry 1.
	 */
	private static void showMessage(int textId) {
		menuData[11][4] = textId;
		openMenu(11);
		menuActive = true;
	}

	/**
	 * Menu 12 takes its title from [0], its confirm action from [1] and its message from [4].
	 */
	private static void showPrompt(int titleText, int messageText, int confirmAction) {
		menuData[12][1] = confirmAction;
		menuData[12][0] = titleText;
		menuData[12][4] = messageText;
		openMenu(12);
		menuActive = true;
	}

	static void selectMenuItem(int item) {
		// Only selectable items before the last entry can be picked directly.
		if (menuItemCount - 1 > item
				&& menuData[currentMenu][(item << 2) + 2] > 79) {
			menuSelection = item;
			activateMenuItem();
		}
	}

	static void menuNext() {
		if (countMenuItems(currentMenu, true) > 0) {
			int[] entries = menuData[currentMenu];
			if (++menuSelection >= menuItemCount) {
				menuSelection = 0;
			}
			int type;
			// Types 1 to 79 are skipped; the recursion ends because a selectable item is known to
			// exist.
			if ((type = entries[(menuSelection << 2) + 2]) > 0 && type < 80) {
				menuNext();
			}
		}
		// Dialog text also scrolls 40 pixels down, clamped to its total height.
		if (menuMaxScroll > menuHeight
				&& (menuScroll -= 40) < -(menuMaxScroll - menuHeight)) {
			menuScroll = -(menuMaxScroll - menuHeight);
		}
	}

	static void menuPrevious() {
		if (countMenuItems(currentMenu, true) > 0) {
			int[] entries = menuData[currentMenu];
			if (--menuSelection < 0) {
				menuSelection = (menuSelection = menuItemCount) - 1;
			}
			int type;
			if ((type = entries[(menuSelection << 2) + 2]) > 0 && type < 80) {
				menuPrevious();
			}
		}
		// Scrolling up stops at the top, offset 0.
		if ((menuScroll += 40) > 0) {
			menuScroll = 0;
		}
	}

	static void activateMenuItem() {
		if (menuSelection >= 0) {
			int[] entries = menuData[currentMenu];
			int offset = menuSelection << 2;
			int target = entries[offset + 1];
			// Type 80 opens a submenu and stacks the way back, types 10 and 81 run actions, and
			// type 84 shows a screen over the map.
			switch (entries[offset + 2]) {
			case 10:
				runMenuAction(target);
				break;
			case 80: {
				menuStack.push(new Integer(currentMenu));
				menuStack.push(new Integer(menuSelection));
				openMenu(target);
				return;
			}
			case 81:
				runMenuAction(target);
				return;
			case 84: {
				menuActive = false;
				menuStack.push(new Integer(currentMenu));
				menuStack.push(new Integer(menuSelection));
				showScreen(target);
				menuOpen = true;
				return;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Clears labels and count; the argument is ignored.
	 */
	private static void resetMenuState(int menu) {
		menuLabels = null;
		menuSubLabels = null;
		menuItemCount = 0;
	}

	static void drawMenu(Graphics graphics) {
		if (currentMenu == -1) {
			return;
		}
		int[] entries = menuData[currentMenu];
		int y = menuY;
		int subLabel = 0;
		for (int item = 0; item < menuItemCount; item++) {
			String label = null;
			if (menuLabels != null && menuLabels[item] != null) {
				label = menuLabels[item];
			}
			int type;
			switch (type = entries[(item << 2) + 2]) {
			// Type 10 draws the dialog frame with its title in region 7 (flags 148) and both soft
			// key backgrounds.
			case 10: {
				boolean withScrollBar = true;
				if (layoutData[54] == null || layoutData[56] == null
						|| GameCanvas.sprites[56] == null
						|| GameCanvas.sprites[54] == null) {
					withScrollBar = false;
				}
				y += UiHelper.drawPanel(graphics, menuX, menuY, withScrollBar);
				int titleX = menuX + layoutData[46][3];
				byte fontHeight = (byte) (GameCanvas.fontMetrics[1] >> 16);
				if (graphics != null) {
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					setRegion(7, titleX + 1, menuY + 1, GameCanvas.screenWidth - 2
							* (titleX + 2), fontHeight + 2, 148);
					drawTextItem(label, 7, 1, graphics, 3, GameCanvas.colors[43],
							GameCanvas.colors[44]);
					setRegionScroll(7, -1, 0, false);
				}
				int softKeyY = GameCanvas.screenHeight - menuY - layoutData[48][4]
						+ (layoutData[46][4] >> 1);
				GameCanvas.drawSprite(graphics, 48, 0, menuX, softKeyY, false);
				GameCanvas.drawSprite(graphics, 48, 0, GameCanvas.screenWidth - menuX
						- layoutData[48][3], softKeyY, false);
				break;
			}
			// Types 12 and 13 place soft key icons right and left at the dialog bottom.
			case 12: {
				int iconOffsetY = layoutData[48][4] - layoutData[47][4] >> 1;
				int iconX = GameCanvas.screenWidth - menuX - layoutData[48][3]
						+ (layoutData[48][3] - layoutData[47][3] >> 1);
				int iconY = GameCanvas.screenHeight - menuY - layoutData[48][4]
						+ (layoutData[46][4] >> 1) + iconOffsetY;
				GameCanvas.drawSprite(graphics, 47, entries[(item << 2) + 3], iconX, iconY, false);
				break;
			}
			case 13: {
				int iconOffsetY = layoutData[48][4] - layoutData[47][4] >> 1;
				int iconX = menuX + (layoutData[48][3] - layoutData[47][3] >> 1);
				int iconY = GameCanvas.screenHeight - menuY - layoutData[48][4]
						+ (layoutData[46][4] >> 1) + iconOffsetY;
				GameCanvas.drawSprite(graphics, 47, entries[(item << 2) + 3], iconX, iconY, false);
				break;
			}
			// Dialog text is clipped to the text area and offset by the menu scroll.
			case 14:
			case 15: {
				String[] lines = menuSubLabels[subLabel];
				subLabel++;
				graphics.setClip(menuTextX, menuTextY, menuTextWidth, menuHeight);
				y += drawMessageLines(graphics, lines, y + HG.menuScroll);
				break;
			}
			case 16: {
				if (menuLabels[menuSelection] != null) {
					// The reference comparison resets region 3 only when the selected label
					// changes.
					if (menuLabels[menuSelection] != UiHelper.messages[0]) {
						UiHelper.messages[0] = menuLabels[menuSelection];
						int barHeight = UiHelper.getFontHeight(2) + 4;
						GameCanvas.fonts[2].stringWidth(UiHelper.messages[0]);
						setRegion(3, 0, GameCanvas.screenHeight - 10 - barHeight,
								GameCanvas.screenWidth, barHeight, 20);
						setRegionScroll(3, -1, 0, true);
					}
					drawTextLines(UiHelper.messages, 3, 2, graphics, 3,
							GameCanvas.colors[45], GameCanvas.colors[46]);
				}
				int[] position = menuPosition(menuX, menuY, menuSelection);
				UiHelper.drawCursor(graphics, 0, position[0], position[1], 0, 0);
				break;
			}
			// Radial icons sit at slot positions around the cursor; type 17 gets an overlay frame
			// from sheet 36.
			case 17:
			case 80:
			case 81:
			case 84: {
				int icon = entries[(item << 2) + 3];
				int[] position = menuPosition(menuX, menuY, item);
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				GameCanvas.drawSprite(graphics, 40, icon, position[0], position[1], false);
				if (type == 17) {
					GameCanvas.drawSprite(graphics, 36, 1, position[0], position[1], false);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Without closeAll, returns to the parent menu if one is stacked; with closeAll, or at the top, closes menus
	 * entirely.
	 */
	static void closeMenu(boolean closeAll) {
		if (!menuStack.empty() && !closeAll) {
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
		// Cursor cell to pixels: columns are 25 wide and rows 32 high, with even cursor columns
		// shifted half a row; cursorX 3 with viewX 0 gives menuX 93.
		menuX = (GameCanvas.cursorX[GameCanvas.currentPlayer] - GameCanvas.viewX + 1) * 25 - 7;
		menuY = (GameCanvas.cursorY[GameCanvas.currentPlayer]
				- (GameCanvas.cursorX[GameCanvas.currentPlayer] + 1 & 1) - GameCanvas.viewY << 5)
				+ ((GameCanvas.cursorX[GameCanvas.currentPlayer] + 1 & 1) == 1 ? 16 : 0) - 16;
		HG.menuScroll = 0;
		menuTop = 0;
		switch (menu) {
		// Menus 5 and 7 take their title from the chosen unit type or equipment item.
		case 5: {
			int unitType;
			if ((unitType = menuData[5][3]) >= 0) {
				menuData[5][0] = GameCanvas.unitTypes[unitType * 18 + 2];
			}
			break;
		}
		case 7: {
			int item;
			if ((item = menuData[7][3]) >= 0) {
				menuData[7][0] = GameCanvas.equipment[item * 10];
			}
			break;
		}
		default:
			break;
		}
		int[] entries = menuData[HG.currentMenu];
		menuItemCount = countMenuItems(menu, false);
		if (menuLabels == null || menuLabels.length != menuItemCount) {
			menuLabels = new String[menuItemCount];
		}
		int subLabelCount = 0;
		// Text dialog entries (types 14 and 15) get wrapped lines instead of labels.
		for (int item = 0; item < menuItemCount; item++) {
			switch (entries[(item << 2) + 2]) {
			case 14:
			case 15:
				subLabelCount++;
				break;
			case 82:
			case 83: {
				menuLabels[item] = getText(entries[item << 2]);
				break;
			}
			default:
				menuLabels[item] = menuItemText(menu, item);
				break;
			}
		}
		if (subLabelCount > 0) {
			menuSubLabels = new String[subLabelCount][];
			int subLabel = 0;
			for (int item = 0; item < menuItemCount; item++) {
				int type;
				if ((type = entries[(item << 2) + 2]) == 14) {
					menuSubLabels[subLabel] = wrapText(menuItemText(menu, item),
							GameCanvas.fonts[2], GameCanvas.screenWidth - 10
									- layoutData[46][3] - layoutData[54][3], 0);
					subLabel++;
				} else if (type == 15) {
					int dialogTextId = entries[(item << 2) + 1];
					menuSubLabels[subLabel] = buildDialogText(dialogTextId, GameCanvas.fonts[2],
							GameCanvas.screenWidth - 10 - layoutData[46][3]
									- layoutData[54][3]);
					subLabel++;
				}
			}
		}
		// Radial menus start at item 1 and menu 3 at item 0; dialog menus compute their geometry
		// and start at 0.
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
			int lineCount = 0;
			for (int subLabel = 0; subLabel < menuSubLabels.length; subLabel++) {
				lineCount += menuSubLabels[subLabel].length;
			}
			int titleGrowth = 0;
			short tileHeight = layoutData[46][4];
			for (; (byte) (GameCanvas.fontMetrics[2] >> 16) + 4 >= tileHeight + titleGrowth; titleGrowth += 3) {
			}
			// Dialog height is two tiles, a soft key icon, the text plus 11 and the title growth;
			// the dialog is centred and clamped to the top.
			int dialogHeight = tileHeight * 2 + layoutData[47][4]
					+ (lineCount * (byte) (GameCanvas.fontMetrics[2] >> 16) + 11) + titleGrowth;
			if ((menuY = (GameCanvas.screenHeight - dialogHeight) / 2) < 0) {
				menuY = 0;
			}
			menuTextY = menuY + (layoutData[46][4] * 3 >> 1) + titleGrowth;
			menuBottom = GameCanvas.screenHeight - menuY - layoutData[46][4]
					+ (layoutData[46][4] >> 1);
			menuTextX = menuX + layoutData[46][3];
			menuRight = GameCanvas.screenWidth - menuX - layoutData[46][3];
			menuHeight = menuBottom - menuTextY;
			menuTextWidth = menuRight - menuTextX;
			menuMaxScroll = 0;
			// Total text height becomes the scroll range used by menuNext.
			for (int subLabel = 0; subLabel < subLabelCount; subLabel++) {
				String[] lines = menuSubLabels[subLabel];
				menuMaxScroll += drawMessageLines(null, lines, 0);
			}
			menuSelection = 0;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Only the first instance initialises. Colours and fonts must load before buildFontMetrics,
	 * settings load before the game thread starts, and the initial state is set last.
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
				// A settings failure is ignored and leaves settingsData as it was.
				loadSettings();
			} catch (Exception e1) {
			}
			(GameCanvas.gameThread = new Thread(canvas)).start();
			GameCanvas.setState(0);
		}
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Delegates pausing to the canvas once it exists.
	 */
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
	 * Default select and back keys on the map, shown only when the canvas is not busy and no
	 * screen or menu is open; text 41 and 18 are the fallback, as in showScreen.
	 */
	public static void drawDefaultCommands(Graphics graphics) {
		if (!GameCanvas.busy && !menuOpen && !menuActive) {
			if (GameCanvas.sprites[47] != null) {
				if (graphics != null) {
					short keyWidth = layoutData[48][3];
					short keyHeight = layoutData[48][4];
					int iconOffsetX = keyWidth - layoutData[47][3] >> 1;
					int iconOffsetY = keyHeight - layoutData[47][4] >> 1;
					int keyY = GameCanvas.screenHeight - keyHeight;
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					GameCanvas.drawSprite(graphics, 48, 0, 0, keyY, false);
					GameCanvas.drawSprite(graphics, 47, 0, iconOffsetX, keyY + iconOffsetY, false);
					GameCanvas.drawSprite(graphics, 48, 0, GameCanvas.screenWidth - keyWidth, keyY, false);
					GameCanvas.drawSprite(graphics, 47, 2, GameCanvas.screenWidth - keyWidth + iconOffsetX,
							keyY + iconOffsetY, false);
					return;
				}
			} else {
				byte fontHeight = (byte) (GameCanvas.fontMetrics[2] >> 16);
				int barY = GameCanvas.screenHeight - fontHeight;
				if (graphics != null) {
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					graphics.setColor(GameCanvas.colors[6]);
					graphics.fillRect(0, barY, GameCanvas.screenWidth, fontHeight);
					UiHelper.drawText(graphics, getText(41), 0, barY, 2, 0, 3, 0, 6);
					UiHelper.drawText(graphics, getText(18), GameCanvas.screenWidth,
							barY, 2, 2, 3, 0, 6);
				}
			}
			return;
		}
	}
}
