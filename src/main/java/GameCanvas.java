/*
 * Runs the whole game screen and main loop as one canvas whose state is all static. keyPressed
 * turns key codes into bits and queues the key masks that contain them. The run() thread fires
 * queued masks into firedKeys at most once per 65 ms frame, and the current gameState handler
 * reads them before they are cleared at the end of that frame. Menus are lists inside scriptCodes:
 * enterState, popState and the cursor helpers walk them, setupState lays them out and drawPage
 * draws them from paint. Long loads run between startWorker and stopWorker while a worker thread
 * animates the loading screen, and pausing goes through stateFlags, which hideNotify, resume and
 * the loop share.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Groups of key bits. A press queues every mask that shares its bit, so one key can queue
	 * several masks, and in the paired set a digit and another key code queue the same value.
	 * While null, presses only reach GameView and nothing is queued.
	 */
	private static int[] keyMasks = null;
	/**
	 * Digits typed while numericInput is on, kept below keyModulus so only the last eight digits
	 * remain; typing 1 then 2 leaves 12.
	 */
	private static int keyAccum;
	private static int keyModulus;
	/**
	 * When false, digit presses are not added to keyAccum.
	 */
	private static boolean numericInput = true;
	/**
	 * Parallel to queuedKeys: the time at or after which each entry fires; 0 means fire on the
	 * next frame.
	 */
	private static long keyTimes[];
	/**
	 * Masks waiting to fire, at most six; keyCount is how many slots are in use.
	 */
	private static int queuedKeys[];
	private static int keyCount = 0;

	/**
	 * Queue mode. In mode 0 run() empties the queue after each frame, so a press fires once and
	 * keyReleased has nothing to remove. In the other modes an entry stays queued and fires on
	 * every frame until its key is released.
	 */
	private static byte keyMode;

	private static int inputIndex;
	/**
	 * A key code's index in this table is its bit number, so '0' to '9' give bits 0 to 9 and '5'
	 * gives the mask 32. A code that is not listed falls to index 26, the last entry.
	 */
	private static final short keyMap[] =
	{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '#', '*', -6, 0, -7, 0, -5,
	 0, -3, 0, -4, 0, -1, 0, -2, 0, -32767};
	/**
	 * Masks fired in the current frame, read by the gameState handlers and emptied at the end of
	 * each frame in run().
	 */
	public static int firedKeys[];
	public static int firedCount = 0;
	/**
	 * Bits set by the eight-digit keypad codes in keyPressed; most checks compare the whole value
	 * with 0 or 1.
	 */
	private static int cheatFlags;
	/**
	 * Time of the last accepted press of key code -6; a repeat within 500 ms is dropped.
	 */
	private static long lastSoftKeyTime;
	public static GameCanvas instance;
	/**
	 * Earliest time the next frame may start; run() sets it 65 ms after each frame begins.
	 */
	private static long nextFrameTime = 0L;
	private static long now;
	/**
	 * Start of the previous frame, so dt in run() is the time since then. tickTimer moves it to
	 * now to keep time out of the next dt.
	 */
	private static long lastFrameTime = 0L;
	/**
	 * Run and pause bits. Bit 1 keeps run() looping, 4 is set once the constructor finishes, 8
	 * marks a pause under way, and bits 1 and 2 together (exactly 3 after pauseIfNeeded) mean
	 * paused. stopGame sets 0, which ends the loop.
	 */
	private static int stateFlags = 1;
	public static Random random;
	public static int width = 128;
	public static int height = 160;
	/**
	 * 1 between startWorker and stopWorker; paint then draws only the loading screen.
	 */
	private static byte running = 0;
	/**
	 * Background thread of the loading screen. Its ready and stopping flags are the handshake that
	 * startWorker and stopWorker wait on.
	 */
	private static Ticker worker;
	/**
	 * How long the current splash image has been shown; updateSplash moves on every 2000 ms.
	 */
	private static long splashTimer = 0L;
	private static Image splashImage = null;
	/**
	 * Number of the splash file being shown, -1 before the first.
	 */
	private static short splashIndex = -1;
	/**
	 * Background colour read from the splash file's palette, 0 if it could not be read.
	 */
	private static int splashColor;
	private static int crcTable[];
	public static MV midlet;
	/**
	 * Offsets subtracted from the sun's position in drawBackground; tickLoadingScreen moves them.
	 */
	private static int sunShiftX;
	private static int sunShiftY;
	private static int sunDriftDir = 1;
	private static boolean sunTurned = false;
	private static byte pulseStep;
	/**
	 * Column of every palette row that drawBackground uses, so all sky colours change together.
	 */
	private static int pulseFrame;
	private static long pulseTimer;
	/**
	 * Loading percentage from 1 to 99, or 100 once it has passed 99; paint shows 100 as "...".
	 */
	private static int progress;
	private static long lastPaint = System.currentTimeMillis();
	private static long startTime;
	/**
	 * Milliseconds gathered since the last progress step, compared with progressDelay.
	 */
	private static long progressTimer;
	/**
	 * Milliseconds per progress step, 5000 / rate; rate 5 gives 1000.
	 */
	private static int progressDelay;
	/**
	 * Main-loop state that run() and paint switch on: 0 boot, 1 splash, 2 menu setup, 3 play, 4
	 * intro, 5 exit sequence, 7 quit, 8 menu page with scene, 9 in-game menu page, 10 loading, 11
	 * and 12 the prompt before loading, 14 and 15 EventScript screens. Values with no case, such
	 * as -1 and -2000, leave run() idle while another call sets things up.
	 */
	public static int gameState;
	private static boolean soundOn = true;
	/**
	 * Chosen language index into GameView.stringTable, -1 before one is chosen.
	 */
	public static int selectedIndex = -1;
	/**
	 * How the next load in gameState 10 starts: 1 continue (action 215), 2 through the prompt
	 * screen, 4 loaded at once. Case 10 reads it for the tutorial, sound and wipe decisions.
	 */
	private static byte menuMode = 0;
	/**
	 * Set by action 215; gameState 10 then restores the World instead of selecting slot 1.
	 */
	public static boolean pendingSwitch = false;
	/**
	 * Makes restartGame drop the saved game instead of saving it; restartGame also clears it.
	 */
	public static boolean pauseRequested = false;
	/**
	 * When set, starting a new game can first ask a question in state 22.
	 */
	public static boolean hasSave = false;
	private static Image titleLeft;
	private static Image titleRight;
	/**
	 * Nine colour rows with one column per pulseFrame value. drawBackground uses row 1 for the
	 * sky, rows 7, 6 and 8 for the sun's rings, row 0 for the hills and rows 2 to 5 for the ground
	 * bands.
	 */
	private static int palette[][] =
	{
		{8963581, 8238842, 7579381, 6920434, 6195437, 5536491, 4811494, 4152547, 3043044},
		{6928383, 6004985, 5147122, 4289260, 3431397, 2573535, 1715672, 857810, 204},
		{15654041, 14996379, 14404253, 13812383, 13220513, 12628386, 12036516, 11378854, 10786984},
		{15983525, 15391654, 14799784, 14207656, 13615787, 13089452, 12497581, 11905455, 11313584},
		{16444334, 15852206, 15260335, 14668464, 14076338, 13550003, 12958132, 12366261, 11774134},
		{16511432, 15985095, 15524552, 14998472, 14537929, 14011849, 13485513, 13485513, 12564425},
		{6737049, 6473114, 6340764, 6076829, 5944480, 5680545, 5680545, 5284260, 5086117},
		{9429759, 6339068, 5810679, 5282548, 4754415, 4226284, 3697895, 3169764, 2641631},
		{16776960, 16776960, 16776960, 16776960, 16776960, 16776960, 16776960, 16776960, 16776960}
	};
	/**
	 * Single-bit masks, so each key fires on its own; selectKeyMasks(0) uses them for play with
	 * key mode 2.
	 */
	private static int defaultKeyMask[] =
	{1 << 22, 1 << 24, 1 << 18, 1 << 20, 1 << 16, 1 << 12, 1 << 14, 1 << 11, 1 << 1,
	 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9, 1, 1 << 10};
	/**
	 * The same single-bit masks as defaultKeyMask, used by selectKeyMasks(2) with key mode 0.
	 */
	private static int menuKeyMask[] =
	{1 << 22, 1 << 24, 1 << 18, 1 << 20, 1 << 16, 1 << 12, 1 << 14, 1 << 11, 1 << 1,
	 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9, 1, 1 << 10};
	/**
	 * Menu masks that join another key code with a digit, so either key fires the same value.
	 * Pressing '2' (bit 4) queues (1 << 22) | (1 << 2) = 4194308, which the menus treat as moving
	 * back; '8' gives 16777472 and '5' gives 65568.
	 */
	private static int pairedKeyMask[] =
	{(1 << 22) | (1 << 2), (1 << 24) | (1 << 8), (1 << 18) | (1 << 4), (1 << 20) | (1 << 6), (1 << 16) | (1 << 5), (1 << 12),
	 (1 << 14), (1 << 11)};
	public static byte soundMode;
	/**
	 * Picture drawn at the bottom right of the sky; loaded in gameState 2 or by loadImages(2).
	 */
	public static Image backdrop;
	public static Sprite hudSprite;
	private static Sprite gaugeSprite;
	private static Sprite cursorSprite;
	private static Sprite markerSprite;
	private static Image tileTop;
	private static Image tileBottom;
	/**
	 * Set when the play sound was not started because a pause arrived at the end of loading.
	 */
	public static boolean startSoundSkipped = false;
	public static short actionCodes[] =
	{0, 0, 14, 30, 43, 64, 79, 95, 116, 140, 153, 160, 167, 188, 209, 230, 251, 273, 294,
	 316, 337, 359, 380, 401, 424, 443, 460, 497, 503, 514, 521, 526, 533, 540, 547, 554,
	 559, 568, 575, 585, 590, 593, 594, 597, 606, 616, 620, 625, 637, 641, 647, 652, 656,
	 665, 668, 676, 689, 705, 721, 737, 753, 754, 759, 761, 767, 771, 774, 788, 804, 812,
	 818, 821, 826, 831, 845, 859, 873, 887, 901, 915, 926, 934};
	/**
	 * 936 values read from the resource "bhv" by loadScores; set to null when the intro ends.
	 */
	public static long[] scoreTable = null;
	public static short[][] itemStats =
	{
		{0, 0, 0, 0}, {3, 5, 7, 6}, {1, 7, 10, 9}, {2, 8, 15, 7}, {3, 12, 17, 8},
		{5, 10, 20, 12}, {1, 2, 3, 1}, {1, 3, 5, 5}, {50, 150, 200, 30}, {15, 25, 35, 7}, {15, 25, 35, 7},
		{15, 25, 35, 7}, {15, 25, 35, 7}, {10, 15, 20, 7}, {2, 3, 5, 10}, {5, 10, 20, 10}, {10, 20, 30, 5},
		{1, 1, 1, 1}, {1, 2, 5, 3}, {1, 2, 3, 5}, {1, 2, 3, 1}, {1, 1, 1, 10}, new short[0], {1, 2, 3, 1},
		{1, 2, 3, 1}, {1, 1, 1, 10}, {1, 1, 1, 20}, {1, 1, 1, 20}, {1, 1, 1, 20}, {1, 1, 1, 20}, {1, 1, 1, 20},
		{1, 1, 1, 5}, {1, 1, 1, 5}, {10, 25, 50, 1}, {10, 25, 50, 1}
	};
	public static short[][] scriptData =
	{
		{1024, 259, 2, 4}, {2048, 2850, -6, 2}, {768, -8}, {0, -1, 11526, 1, 1},
		{0, -1, 11531, 2, 1}, {2048, 11531, -11, 1}, {0, 11531, 11529, 2, 1}, {1024, 260, 2, 4},
		{256, 11529, 90, 50, 0}, {512, 40, 50, 4, 12, 1}, {2560, 0, 0, 0, 0, 0}, {1280, 27, 3, 0, 0},
		{1024, 263, 2, 4}, {0, 11275, 6424, 1, 1}, {1280, 8, 1, -1, 1}, {2560, -1, 2, 0, 1, 1},
		{0, 6424, 1041, 2, 1}, {1536, 2831, 0}, {2560, 0, 0, 0, 0, 0}, {2816, 1038, 0, 0, 0},
		{2048, 1040, -11, 1}, {1024, 264, 2, 4}, {256, 1041, 75, 75, 0}, {768}, {1024, 265, 2, 4}, {768},
		{2560, -1, 0, 0, 0, 0}, {1280, 27, 3, -1, 1}, {1024, 266, 2, 4}, {3072, 0, 0}, {2304, 2}, {3328, 2},
		{1024, 273, 2, 4}, {0, -1, 6421, 1, 1}, {1280, 0, -1, 3, 0}, {2816, 6672, 3, 0, 1}, {1024, 274, 2, 4},
		{256, 6672, 90, 50, -1}, {1280, 18, 2, 3, 0}, {1024, 275, 2, 4}, {1280, 18, 4, 3, 0}, {3584, 1, 167},
		{0, -1, 4631, 2, 1}, {1024, 276, 2, 4}, {256, 4631, 90, 50, -1}, {768, -1, 2}, {1024, 277, 2, 4},
		{3840, 3}, {1024, 278, 2, 4}, {768}, {3073, 1, 1}, {1792, 62, 0, -1}, {769}, {0, -1, 5127, 3, 2},
		{1, 5127, -1, 5, 1}, {768, -1, 5}, {1536, 6440}, {1792, 61, -1, -1}, {768, -1, 2}, {2304}, {769, -1, 2},
		{1024, 268, 2, 4}, {0, -1, -1, 2, 1}, {1281, 11, -1, 0, 1}, {0, -1, -1, 1, 1}, {1024, 270, 2, 0},
		{1, -2, -2, 1, 0}, {3072, 2, 0}, {0, -1, 2845, 0, 1}, {2816, 3098, -2, 0, 0}, {1024, 283, 2, 4},
		{256, 2845, 75, 75, -1}, {2048, -1, -13, 1}, {769}, {1025, 279, 2, 4}
	};
	/**
	 * Menu lists, each ended by -1. The list number of a position equals the count of -1 entries
	 * up to and including it (see countSeparators), and that number is the state id. The 164 run
	 * is the slot area that setScript fills and fillScript restores; setupState case 3 rewrites
	 * list 11 (301 to 335) at run time.
	 */
	public static short scriptCodes[] =
	{
		217, -1, 104, 105, -1, 215, 214, 219, 220, 221, 102, 103, 100, -1, 106, 217, 110, -1, 104,
		105, -1, 217, -1, 118, 122, 125, 216, -1, 218, -1, 107, -1, 223, -1, 210, 132, 102, 103, 208, 209, 100,
		101, 116, -1, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318,
		319, 320, 321, 322, 323, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, -1, 212, -1, 111,
		112, -1, 105, -1, 226, -1, 108, -1, 213, -1, 117, -1, 119, 120, 121, -1, 123, 124, -1, 126, 127, 128,
		129, -1, 104, 105, -1, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165, 165,
		165, 165, 165, 165, 165, -1, 165, -1, 164, 164, 164, 164, 164, -1
	};
	/**
	 * Layout kind for each state id, the value that setupState, drawPage and updateState switch
	 * on: 0 plain menu, 1 title menu over the sky backdrop, 2 scrolling text, 3 paged collection.
	 * Kinds 4 and 5 have no case, so those states get no layout and no drawing here.
	 */
	private static short stateTypes[] =
	{0, 0, 1, 0, 0, 0, 0, 2, 2, 2, 0, 3, 2, 0, 0, 4, 2, 2, 2, 2, 2, 2, 0, 0, 5, 0};
	/**
	 * Title text id per state; -1 draws no title.
	 */
	private static short stateTitles[] =
	{
		-1, 106, -1, 102, 106, 217, 103,
		216, -1, -1, 211, 109, -1, 110, 222, -1, -1, -1, -1, 118, 122, 125, 227, 207,
		-1, -1
	};
	/**
	 * scriptCodes index of the first entry of each collection page.
	 */
	private static int[] pageStarts;
	/**
	 * List number of scriptPos within scriptCodes, which is also the state id.
	 */
	public static int currentState;
	/**
	 * Index where the entries of the current list begin.
	 */
	public static int scriptStart;
	/**
	 * Index of the highlighted entry in scriptCodes; in states 0 and 5 it is the language row
	 * instead.
	 */
	private static int scriptPos;
	/**
	 * Top of stateStack, -1 when there is no history to go back to.
	 */
	private static int stackTop;
	/**
	 * Saved scriptPos of each earlier page. popState recovers the state from the position alone.
	 */
	private static int[] stateStack;
	/**
	 * False while a state is being set up; drawPage draws nothing until setupState finishes.
	 */
	private static boolean stateReady = true;
	/**
	 * Bounds of the framed panel on the title menu (kind 1), set in setupState.
	 */
	private static int panelX;
	private static int panelY;
	private static int panelW;
	private static int panelH;
	/**
	 * Horizontal shift of the side tile columns when the panel is wider than its default.
	 */
	private static int sideTileShift;
	private static int panelInnerW;
	private static int panelInnerH;
	/**
	 * Whether the text page draws World.pausePreview below its text.
	 */
	private static boolean showPreview;
	/**
	 * Padding used by setList and drawList. All four values are taken off the list height, and
	 * padTop plus padBottom is the top offset.
	 */
	private static int padTop;
	private static int padRight;
	private static int padBottom;
	private static int padLeft;
	/**
	 * Horizontal insets of list text from the list's left and right edges.
	 */
	private static int marginLeft;
	private static int marginRight;
	private static boolean drawListArrows = true;
	private static boolean centerSingleEntry = true;
	/**
	 * First text line shown by drawList, moved a page at a time by scrollBy.
	 */
	private static int scrollPos;
	/**
	 * totalLines minus pageSize; zero or less when everything fits.
	 */
	private static int scrollMax;
	public static int listHeight;
	public static int listWidth;
	/**
	 * Text ids shown by drawList, one per entry.
	 */
	private static int[] listValues;
	/**
	 * Lines of all entries plus the gap lines between them.
	 */
	private static int totalLines;
	/**
	 * Whole text lines that fit in the list height.
	 */
	private static int pageSize;
	/**
	 * Blank lines between list entries.
	 */
	private static int gap = 1;
	/**
	 * Half the spare height below the last whole line, used to centre a list that scrolls.
	 */
	private static int startOffset = 0;
	/**
	 * While set, the down arrow blinks and select cannot leave the prompt screen; updateList
	 * clears it at the bottom.
	 */
	public static boolean autoScroll = false;
	/**
	 * Counts from 0 to 600 ms and restarts while autoScroll is on; the down arrow is hidden in the
	 * first 300 ms.
	 */
	private static long scrollTimer;
	/**
	 * Width kept at the right of each collection row for its box: 1.5 times icon 17's height.
	 */
	private static int iconSize;
	private static int pageIndex;
	private static int rowsPerPage;
	/**
	 * Entries on the last collection page.
	 */
	private static int lastPageRows;
	/**
	 * Text id scrolled along the bottom of the collection page; collectionScroll is its offset in
	 * pixels.
	 */
	private static int collectionTextId;
	private static int collectionScroll;
	/**
	 * True when the list has more entries than fit, so rows are laid out around the cursor and
	 * arrows are shown.
	 */
	private static boolean scrollingRows;
	/**
	 * Height of the last row laid out or drawn; several methods reuse it as scratch.
	 */
	private static int rowHeight;
	/**
	 * Row of the cursor among the visible rows.
	 */
	private static int cursorRow;
	/**
	 * Rows that fit in the current layout; rowsHeight is their total height.
	 */
	private static int rowCount;
	private static int rowsHeight;
	/**
	 * Height of the page title block: lines times lineHeight plus 4.
	 */
	private static int titleHeight;
	/**
	 * Language row chosen with select, kept for handleAction.
	 */
	private static int savedSel;
	/**
	 * Whether World has record 0; isActionAllowed hides entry 215 without it.
	 */
	public static boolean hasContinue = false;
	/**
	 * True while the menus were opened from play by pauseGame; several entries and the effect of
	 * back depend on it.
	 */
	private static boolean isInGame = false;
	/**
	 * Set while the collection page opened by toggleMenu is shown; the next toggleMenu returns to
	 * play.
	 */
	private static boolean paused = false;
	/**
	 * selectCode and pauseCode are the text ids drawn for entry 102 out of play and in play;
	 * defaultCode and altCode are the states that select on entry 102 enters in those two cases.
	 */
	private static short selectCode;
	private static int defaultCode;
	private static short pauseCode;
	private static int altCode;
	/**
	 * Interface images from sets 99 and 98, loaded by loadIcons and dropped by leaveGame.
	 */
	public static Image[] iconsSmall;
	public static Image[] iconsLarge;
	/**
	 * Distance of the soft-key icons from the screen edges; 8 after loadIcons.
	 */
	public static int edgeMargin;
	/**
	 * iconsLarge index drawn at the left and right soft keys, -1 for none.
	 */
	private static int leftButton;
	private static int rightButton;
	/**
	 * Frame pieces built once by loadFrame.
	 */
	static Image frameCorner;
	private static Image frameTop;
	private static Image frameBottom;
	private static Image frameLeft;
	private static Image frameRight;
	/**
	 * blinkStep runs between -1 and 4 on the collection page; blinkOn and blinkTimer flip the
	 * blinking row every 500 ms.
	 */
	private static byte blinkStep;
	private static byte blinkDir;
	private static boolean blinkOn;
	private static long blinkTimer;

	/**
	 * Linear search for keyCode in keyMap. Key code 0 matches the first 0 entry (index 13), and
	 * any code that is not in the table gives 26.
	 */
	private static int indexOfKey(int keyCode)
	{
		for (int i = 0; i < keyMap.length; i++)
		{
			if (keyMap[i] == keyCode)
			{
				return i;
			}
		}

		return 26;
	}

	public final void keyPressed(int keyCode)
	{
		// Key code -6 is debounced: a press within 500 ms of the last accepted one is ignored
		// entirely.
		if (keyCode == -6)
		{
			if ((System.currentTimeMillis() - lastSoftKeyTime) < 500L)
			{
				return;
			}

			lastSoftKeyTime = System.currentTimeMillis();
		}

		// While paused, only key code 53 (the '5' digit) does anything. It empties the key queue
		// and the fired list, so nothing pressed before the pause fires afterwards, and then
		// resumes.
		if ((stateFlags & 3) == 3)
		{
			if (keyCode == 53)
			{
				keyCount = 0;
				firedCount = 0;
				resume();
			}

			return;
		}

		if (numericInput && keyCode >= 48 && keyCode <= 57)
		{
			// Digit codes 48 to 57 become 0 to 9 and shift into keyAccum. The 10^8 modulus drops
			// older digits, so any eight typed in a row can match a code.
			keyAccum *= 10;
			keyAccum += keyCode - 48;
			keyAccum %= keyModulus;

			// Eight-digit codes typed on the keypad set cheat flags
			switch (keyAccum)
			{
				case 61363848:
					cheatFlags |= 2;
					// Clearing keyAccum keeps the digits of one code from starting the next.
					keyAccum = 0;
					break;

				case 84838484:
					cheatFlags |= 1;
					keyAccum = 0;
					break;
			}
		}

		// Every press, queued or not, reaches GameView as a single bit taken from keyMap's index.
		int keyBit = 1 << indexOfKey(keyCode);
		GameView.handleKeyInput(keyBit);

		// Without a mask set no key is queued, so run() fires nothing.
		if (keyMasks == null)
		{
			return;
		}

		// Queues each mask that contains the key's bit, in mask order, until six slots are used. A
		// time of 0 makes run() fire the entry on the next frame.
		if (keyCount < 6)
		{
			for (int offset = 0; offset < keyMasks.length && keyCount < 6; offset++)
			{
				if ((keyMasks[offset] & keyBit) > 0)
				{
					queuedKeys[keyCount] = keyMasks[offset];
					keyTimes[keyCount] = 0L;
					keyCount++;
				}
			}
		}
	}

	public final void keyRepeated(int keyCode)
	{
	}

	public final void keyReleased(int keyCode)
	{
		// Mode 0 empties the queue on every frame, so there is nothing to remove.
		if (keyMode == 0 || keyMasks == null)
		{
			return;
		}

		int keyBit = 1 << indexOfKey(keyCode);

		// Removes every queued entry that holds the released key's bit. Later entries shift down
		// one slot and i is decremented so the shifted entry is checked as well; slot 5 is the
		// last, so nothing follows it to shift.
		for (int i = 0; i < keyCount; i++)
		{
			if ((queuedKeys[i] & keyBit) > 0)
			{
				if (i < 5)
				{
					System.arraycopy(queuedKeys, i + 1, queuedKeys, i, (keyCount - i) - 1);
					System.arraycopy(keyTimes, i + 1, keyTimes, i, (keyCount - i) - 1);
				}

				keyCount--;
				i--;
			}
		}
	}

	/**
	 * Sets keyModulus to 10^8 and creates the six-slot key arrays; the constructor calls it before
	 * any key can arrive.
	 */
	private static void initBuffers()
	{
		keyModulus = 1;
		cheatFlags = 0;
		keyAccum = 0;

		for (int i = 0; i < 8; i++)
		{
			keyModulus *= 10;
		}

		keyTimes = new long[6];
		queuedKeys = new int[6];
		firedKeys = new int[6];
	}

	/**
	 * Replaces the mask set and drops this frame's fired masks; entries already queued keep their
	 * old mask values.
	 */
	public static void setKeyMasks(int masks[])
	{
		keyMasks = masks;
		inputIndex = 0;
		firedCount = 0;
	}

	public static int[] getKeyMasks()
	{
		return keyMasks;
	}

	private static void setKeyMode(int mode)
	{
		// Mode 0 also empties the queue at once.
		keyMode = (byte) mode;

		if (keyMode == 0)
		{
			keyCount = 0;
		}
	}

	public static void setNumericInput(boolean flag)
	{
		numericInput = flag;
		// Clearing keyAccum keeps digits typed before the switch from joining a later code.
		keyAccum = 0;
	}

	protected GameCanvas()
	{
	}

	public GameCanvas(MV midlet)
	{
		// midlet is static, so this sets it for the whole class.
		this.midlet = midlet;
		instance = this;
		random = new Random();
		// Full-screen mode is set before the size is read, so width and height are the full-screen
		// size.
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		initBuffers();
		worker = new Ticker(instance);
		sunShiftX = 0;
		sunShiftY = 0;
		sunDriftDir = 1;
		sunTurned = false;
		pulseStep = 0;
		pulseFrame = 0;
		pulseTimer = 0L;
		System.gc();
		tickTimer();
		// Bit 4 is set last, so pauseIfNeeded does nothing until construction has finished.
		stateFlags |= 4;
	}

	/**
	 * Returns the time since lastFrameTime and moves it to now. Callers use it after long work so
	 * the next frame's dt leaves that time out.
	 */
	private static long tickTimer()
	{
		now = System.currentTimeMillis();
		long deltaTime = now - lastFrameTime;
		lastFrameTime = now;
		return deltaTime;
	}

	/**
	 * Clears the run flag, then ends the MIDlet; exceptions from either are ignored.
	 */
	private static void quitGame()
	{
		try
		{
			stopGame();
			midlet.notifyDestroyed();
		}
		catch (Exception _ex)
		{
		}
	}

	/**
	 * Looks the name up as a resource of class MV, with a leading slash. A missing resource, or
	 * any other error, is rethrown unchecked through rethrowUnchecked, so callers see it without a
	 * throws clause.
	 */
	public static DataInputStream openResource(String name)
	{
		try
		{
			String path = (new StringBuffer()).append("/").append(name).toString();

			InputStream in;

			if ((in = Class.forName("MV").getResourceAsStream(path)) == null)
			{
				throw new IOException((new StringBuffer()).append("File not found: ").
									  append(path).toString());
			}

			return new DataInputStream(in);
		}
		catch (Throwable thrown)
		{
			throw rethrowUnchecked(thrown);
		}
	}

	public final void run()
	{
		// One pass per frame until stateFlags loses bit 1.
		while ((stateFlags & 1) == 1)
		{
			try
			{
				if (GameView.isExitRequested())
				{
					quitGame();
					return;
				}

				// While paused, the loop only repaints every 100 ms so paint can show the pause
				// screen; no time passes and no keys are handled.
				if ((stateFlags & 3) == 3)
				{
					Thread.sleep(100L);
					repaint();
					continue;
				}
			}
			catch (Exception _ex)
			{
			}

			now = System.currentTimeMillis();

			// On the first pass both timers start at the current time.
			if (lastFrameTime == 0L)
			{
				lastFrameTime = now;
			}

			if (nextFrameTime == 0L)
			{
				nextFrameTime = now;
			}

			// Sleeps out the rest of the frame, so frames start at least 65 ms apart. After a late
			// frame the wait is zero or negative and the next frame starts at once.
			long waitTime = nextFrameTime - now;

			if (waitTime > 0L)
			{
				try
				{
					Thread.sleep(waitTime);
				}
				catch (Exception _ex)
				{
				}

				now = System.currentTimeMillis();
			}

			// Example: a frame starting at 1000 after one at 935 gives dt 65, and the next frame
			// may start at 1065.
			long dt = now - lastFrameTime;
			nextFrameTime = now + 65L;

			// Fires every queued entry whose time has come, up to six per frame. An entry fired
			// for the first time (time 0), or any entry in mode 1, gets now + 1, which the next
			// frame has already passed, so a held key fires on every frame until it is released.
			if (keyMasks != null)
			{
				for (int i = 0; i < keyCount && firedCount < 6; i++)
				{
					if (keyTimes[i] <= now)
					{
						firedKeys[firedCount++] = queuedKeys[i];

						if (keyMode == 1 || keyTimes[i] == 0L)
						{
							keyTimes[i] += now - keyTimes[i] + 1L;
						}
					}
				}

				// Mode 0 forgets the queue after firing, so each press fires once.
				if (keyMode == 0)
				{
					keyCount = 0;
				}
			}

			// A non-zero GameView.saveState takes over the frame until it is cleared.
			if (GameView.saveState != 0)
			{
				GameView.updateSaveState();
			}
			else if ((stateFlags & 3) != 3)
			{
				switch (gameState)
				{
				// Boot: loads the font, caches, resource index and pack 1, then moves to the
				// splash screen on the next frame.
				case 0:
					GameView.startSoundThread();
					GameView.resetCharTable();
					GameView.loadDefaultFont();
					GameView.setDefaultFont(0);
					GameView.initDelimiters();
					System.gc();
					GameView.initCaches();
					GameView.loadResourceIndex();

					// With a single string table entry the caption variant is fixed at 0.
					if (GameView.stringTable.length <= 1)
					{
						GameView.setCaptionVariant(0);
					}

					GameView.loadPack(1);
					gameState = 1;
					break;

				case 1:
					if (updateSplash(dt))
					{
						gameState = 2;
					}

					break;

				case 2:
				{
					// Builds the title menu once the splash ends. choices is 1, or 2 when there is
					// more than one language; with one language, select on entry 102 shows text
					// 106 and enters state 4 instead of 3.
					int choices = 0;
					pauseCode = 102;
					selectCode = 102;
					altCode = 3;
					defaultCode = 3;
					choices++;

					if (GameView.stringTable.length > 1)
					{
						choices++;
					}

					if (choices == 1)
					{
						selectCode = 106;
						defaultCode = 4;
					}

					if (iconsLarge == null)
					{
						loadIcons();
					}

					loadFrame();
					GameView.loadPack(5);
					GameView.loadPack(8);
					GameView.loadPack(4);
					// hasContinue must be set before enterState, because isActionAllowed hides
					// entry 215 without it.
					hasContinue = World.hasRecord(0);
					backdrop = GameView.loadSpriteImage((short) 18432);
					resetScript();
					selectKeyMasks(1);

					// With no settings record yet, the first run asks for a language (state 0)
					// when there are several and none is chosen, and otherwise goes to the sound
					// question (state 1). With a record, the settings load first.
					if (!World.hasRecord(1))
					{
						World.select(1);

						if (GameView.stringTable.length > 1 && selectedIndex == -1)
						{
							enterState(0);
						}
						else
						{
							enterState(1);
						}
					}
					else
					{
						World.loadSettings(1);
						enterState(1);
					}

					// Normally setup ends here by switching to the menu page; the check keeps any
					// other value set during the calls above.
					if (gameState == 2)
					{
						gameState = 8;
					}

					refreshSound();
					break;
				}

				case 3:
					World.update(dt);
					break;

				case 4:
					if (GameView.tickIntroSequence(dt))
					{
						// When the intro ends, the title menu (state 2) opens with no history, the
						// music starts and scoreTable is released.
						enterState(2);
						stackTop = -1;
						gameState = 8;
						if (soundOn)
						{
							playSound(0);
						}

						GameCanvas.scoreTable = null;
					}

					break;

				case 5:
					if (GameView.tickExitSequence(dt))
					{
						// After the exit sequence, the next frame quits.
						gameState = 7;
					}

					break;

				case 7:
					quitGame();
					break;

				case 8:
					// Menu input is handled only once GameView's text scroll has finished, and
					// digit codes are accepted only on state 2 at that point.
					if (GameView.updateTextScroll(dt))
					{
						if (!numericInput)
						{
							setNumericInput(true);
						}

						updateState(dt);
					}
					else
					{
						setNumericInput(false);
					}

					if (currentState != 2)
					{
						setNumericInput(false);
					}

					break;

				case 9:
					updateState(dt);
					break;

				// Loading sequence, run while the worker thread animates progress. The
				// adjustProgressRate calls re-tune the progress speed at the 5/60/80 percent
				// milestones. The final one-second sleep lets the bar visibly reach 99 before play
				// starts.
				case 10:
					startWorker();
					stateStack = null;
					GameView.loadPack(0);
					GameView.loadPack(6);
					GameView.loadPack(2);
					GameView.loadPack(3);
					GameView.loadPack(7);
					GameView.loadPack(9);
					adjustProgressRate(5);
					GameView.unloadPack(5);

					// && binds before ||, so the tutorial is off when continuing (menuMode 1), or
					// when cheatFlags is exactly 1 and menuMode is not 3.
					if (menuMode == 1 || cheatFlags == 1 && menuMode != 3)
					{
						World.setTutorial(false);
					}
					else
					{
						World.setTutorial(true);
					}

					// A new game through the prompt with no flags pauses playback when sound is
					// on.
					if (menuMode == 2 && cheatFlags == 0 && soundOn)
					{
						GameView.pausePlayback();
					}

					if (menuMode == 3)
					{
						cheatFlags = 0;
					}
					else if (menuMode == 4 && cheatFlags == 0)
					{
						// Loading at once (menuMode 4) with no flags wipes the saved game first.
						World.wipeSavedGame();
					}

					if (cheatFlags == 1)
					{
						// cheatFlags equal to 1 turns on World's cheat after the tutorial choice
						// is made.
						World.enableCheat();
						refreshSoundA();
					}

					if (pendingSwitch)
					{
						// Continuing restores the saved World; otherwise slot 1 is selected.
						World.restore();
						refreshSoundA();
					}
					else
					{
						adjustProgressRate(60);
						World.select(1);
					}

					pendingSwitch = false;
					adjustProgressRate(80);
					if (progress < 99)
					{
						setProgressRate(99);
						try
						{
							Thread.sleep(1000L);
						}
						catch (Exception _ex)
						{
						}
					}

					// Play uses the single-bit masks with held keys repeating (mode 2).
					selectKeyMasks(0);
					gameState = 3;
					stopWorker();

					// If a pause arrived during loading, the start sound is not played;
					// startSoundSkipped records that.
					if (menuMode != 2 || cheatFlags == 1)
					{
						// This runs for every start except a new game through the prompt (menuMode
						// 2), unless cheatFlags is 1.
						if ((stateFlags & 3) == 3)
						{
							startSoundSkipped = true;
						}
						else
						{
							playSound(1);
						}
					}

					break;

				case 11:
				{
					// Prepares the prompt inside the worker bracket: the single text 114 as a list
					// of width - 2 by height - 16, with the select icon on the left.
					startWorker();
					setButtons(21, -1);
					int promptText[] = new int[1];
					promptText[0] = 114;
					setList(promptText, width - 2, height - 1 - 15, width - 2, height - 1 - 15, 1);
					gameState = 12;
					stopWorker();
					break;
				}

				case 12:
					// On the prompt, either select mask starts loading unless the text is still
					// auto-scrolling; the paired up and down masks page the text.
					for (int i = 0; i < firedCount; i++)
					{
						switch (firedKeys[i])
						{
							default:
								break;

							case 4096:
							case 65568:
								if (!autoScroll)
								{
									gameState = 10;
									firedCount = 0;
								}
								break;

							case 4194308:
								updateList(dt, -1);
								break;

							case 16777472:
								updateList(dt, 1);
								break;
						}
					}

					// A call with direction 0 only advances the auto-scroll timer.
					updateList(dt, 0);

					if (!autoScroll)
					{
						setButtons(21, -1);
					}

					break;

				case 14:
					EventScript.updateFinale(dt);
					break;

				case 15:
					EventScript.updateTransition(dt);
					break;

				default:
					break;
				}
			}

			// lastFrameTime becomes this frame's start, and fired masks last for this frame only.
			lastFrameTime = now;
			firedCount = 0;

			// Pause handshake: once pauseIfNeeded has set bit 8, the loop waits until the flags
			// show paused, so no frame runs while playback is being suspended. It then collects
			// garbage and clears bit 8.
			if ((stateFlags & 8) == 8 || (stateFlags & 3) == 3)
			{
				while ((stateFlags & 3) != 3)
				{
					try
					{
						Thread.sleep(1L);
					}
					catch (Exception _ex)
					{
					}
				}

				GameView.collectGarbage();
				stateFlags &= ~8;
			}

			if ((stateFlags & 1) == 1)
			{
				repaint();
				// serviceRepaints makes the paint finish before the next frame begins.
				serviceRepaints();
			}
		}
	}

	public final void paint(Graphics g)
	{
		// Any exception ends this frame's drawing without reporting it.
		try
		{
			if (GameView.isExitRequested())
			{
				return;
			}

			// Loading screen while the worker runs: the animated sky, 15-pixel bars at top and
			// bottom, the caption text 115 (left out during menu setup and on the language pages)
			// and, in gameState 10, the percentage. Example: progress 42 shows "42%", and 100
			// shows "...".
			if (running == 1)
			{
				drawBackground(g);
				g.setClip(0, 0, width, height);
				g.setColor(20334);
				g.fillRect(0, 0, width, 15);
				if (gameState != 2 && (gameState != 8 || currentState != 5 && currentState != 0))
				{
					GameView.drawTextWrapped(g, 115, 0, 0, width, height, 0, 3);
				}

				g.setClip(0, 0, width, height);
				g.fillRect(0, height - 15, width, 15);

				if (gameState == 10)
				{
					if (progress <= 99)
					{
						GameView.drawText(g, (new StringBuffer()).append("").append(progress).append("%").toString(), width / 2, height - 15, 17);
					}
					else
					{
						GameView.drawText(g, "...", width / 2, height - 15, 17);
					}

					g.setClip(0, 0, width, height);
				}

				return;
			}

			if (GameView.saveState != 0)
			{
				// A non-zero save state replaces every other screen.
				GameView.drawSaveFailedScreen(g);
				return;
			}

			switch (gameState)
			{
			case 1:
				// The splash fills the screen with the colour read from the file's palette and
				// centres the image.
				if (splashIndex >= 0 && splashImage != null)
				{
					g.setClip(0, 0, width, height);
					g.setColor(splashColor);
					g.fillRect(0, 0, width, height);
					g.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
				}

				break;

			case 3:
				World.paint(g);
				// In play the soft-key bar is drawn only when no board transition, event redraw or
				// countdown is under way. In Sfx mode 4 the edge bars are left out and the icons
				// sit edgeMargin from the bottom instead of 7.
				if (!BoardScreen.isTransitioning() && !EventScript.dirty && BoardScreen.countdownLeft == -1L)
				{
					g.setClip(0, 0, width, height);
					int bottomY = height - 7;
					boolean inSfx = Sfx.active && Sfx.getActiveMode() == 4;

					if ((leftButton != -1 || rightButton != -1) && !inSfx)
					{
						drawEdgeBars(g, height - 15, false);
					}

					if (inSfx)
					{
						bottomY = height - edgeMargin;
					}

					drawButtons(g, bottomY);
					break;
				}

				if (BoardScreen.countdownLeft != -1L && (!BoardScreen.hintVisible || BoardScreen.hintLocked))
				{
					g.setClip(0, 0, width, height);
					g.drawImage(iconsLarge[13], edgeMargin, height - 7, Graphics.HCENTER | Graphics.VCENTER);
				}

				break;

			case 4:
				GameView.drawCurrentScene(g);
				break;

			case 5:
				GameView.drawCurrentScene(g);
				break;

			case 8:
				// The menu page is drawn first and GameView's scene goes over it.
				drawPage(g);
				GameView.drawCurrentScene(g);
				break;

			case 9:
				drawPage(g);
				break;

			case 12:
				drawSplash(g, null);
				drawButtons(g, height - edgeMargin);
				break;

			case 14:
				EventScript.paint(g);
				break;

			case 15:
				EventScript.paintTransition(g);
				break;

			default:
				break;
			}

			if ((stateFlags & 3) == 3)
			{
				// The pause screen is drawn last, over whatever the state drew.
				GameView.drawPauseScreen(g);
			}
		}
		catch (Exception _ex)
		{
		}
	}

	public final void hideNotify()
	{
		// Pauses when the canvas leaves the display.
		pauseIfNeeded();
	}

	/**
	 * Pauses only after construction (flag 4) and only once GameView has loaded a text pack
	 * (packLoaded). Flag 8 is set before GameView.suspendPlayback(), so run() can see the pause in
	 * progress; the flags then become exactly 3, which is paused.
	 */
	public static void pauseIfNeeded()
	{
		if ((stateFlags & 4) != 4 || !GameView.packLoaded)
		{
			return;
		}

		if ((stateFlags & 1) == 1 && (stateFlags & 3) != 3 && (stateFlags & 8) != 8)
		{
			stateFlags |= 8;
			GameView.suspendPlayback();
			stateFlags = 3;
		}
	}

	public static void resume()
	{
		// Only a paused game resumes. Playback restarts and pending actions run before the flags
		// return to running with bit 4 (5), and tickTimer keeps the paused time out of the next
		// frame's dt.
		if ((stateFlags & 3) == 3)
		{
			System.gc();
			GameView.resumePlayback();
			System.gc();
			GameView.checkPendingActions();
			stateFlags = 1;

			stateFlags = 5;
			tickTimer();
		}
	}

	public static void stopGame()
	{
		// Clearing every flag ends run() at its next check; a game that is already stopped is left
		// as it is.
		if ((stateFlags & 1) == 1)
		{
			stateFlags = 0;
		}
	}

	public static void startWorker()
	{
		// Only one worker runs; a second call returns at once.
		if (running != 0)
		{
			return;
		}
		// Playback pauses and the animation restarts before the thread starts. The caller then
		// waits for the worker's ready flag, so loading begins only after that.
		GameView.pausePlayback();
		running = 1;
		resetState();
		(new Thread(worker)).start();

		while (!worker.ready)
		{
			try
			{
				Thread.sleep(1L);
			}
			catch (InterruptedException _ex)
			{
			}
		}
	}

	public static void stopWorker()
	{
		if (running == 0)
		{
			return;
		}

		// Asks the worker to stop and polls every 250 ms until it clears stopping.
		if (worker.ready)
		{
			worker.stopping = true;
			worker.ready = false;
			while (worker.stopping)
			{
				try
				{
					Thread.sleep(250L);
				}
				catch (InterruptedException _ex)
				{
				}
			}
		}
		// Keys pressed during loading are dropped, and tickTimer keeps the loading time out of the
		// next frame's dt. running returns to 0 last, so paint keeps the loading screen until
		// then.
		resetState();
		keyCount = 0;
		firedCount = 0;
		tickTimer();
		running = 0;
	}

	/**
	 * One worker tick, 250 ms of animation. The sun moves left by 20 px per tick and reverses its
	 * vertical drift once past mid-screen. pulseFrame bounces between 0 and palette.length - 1
	 * (8), which keeps it a valid column of every palette row.
	 */
	public static void tickLoadingScreen()
	{
		if (sunShiftX < width)
		{
			// Example at width 128: the fourth tick brings sunShiftX to 80, past 64, and the drift
			// reverses once. After 140 the next tick resets the position and the drift direction.
			sunShiftX += 20;
		}
		else
		{
			sunShiftX = 0;
			sunDriftDir = 1;
			sunTurned = false;
		}

		if (sunShiftX > width / 2 && !sunTurned)
		{
			sunDriftDir = -sunDriftDir;
			sunTurned = true;
		}

		sunShiftY += 2 * sunDriftDir;

		// pulseFrame moves one step when pulseTimer passes 1000, which is on the fifth 250 ms
		// tick.
		pulseTimer += 250L;

		if (pulseTimer > 1000L)
		{
			pulseTimer = 0L;
			if (pulseStep == 0)
			{
				pulseFrame++;

				if (pulseFrame == palette.length - 1)
				{
					pulseStep = 1;
				}
			}
			else
			{
				pulseFrame--;

				if (pulseFrame == 0)
				{
					pulseStep = 0;
				}
			}
		}

		// Progress is driven by time, not by the loading code: each tick adds 250 plus the time
		// since the previous tick ended. Example: with 300 per tick and progressDelay 1000, the
		// fourth tick passes 1000 and adds one percent; with a delay of 100, each tick adds 300 /
		// 100 = 3.
		long timeSinceLastPaint = 250L + (System.currentTimeMillis() - lastPaint);
		progressTimer += timeSinceLastPaint;

		if (progressTimer > progressDelay)
		{
			progressTimer = 0L;
			int stepCount = progressDelay <= 0 ? 1 : (int) (timeSinceLastPaint / progressDelay);

			if (stepCount <= 1)
			{
				stepCount = 1;
			}

			setProgress(progress + stepCount);
		}

		lastPaint = System.currentTimeMillis();
		System.gc();
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Moves to the next splash image every 2000 ms and returns true once the next spl<N>.png
	 * cannot be loaded, which ends the splash. Example: the first call loads spl0.png and two
	 * seconds later spl1.png; if spl2.png is missing, the next change returns true.
	 */
	private static boolean updateSplash(long deltaTime)
	{
		splashTimer += deltaTime;

		for (int i = 0; i < firedCount; i++)
		{
			// A fired mask that contains bit 26, the fallback bit of indexOfKey, quits the game.
			if ((firedKeys[i] & 0x4000000) > 0)
			{
				quitGame();
			}
		}

		if (splashTimer >= 2000L || splashIndex == -1)
		{
			splashTimer = 0L;
			splashIndex++;
			splashImage = null;
			int color = 0;

			try
			{
				int skipLength = 0;
				String fileName = (new StringBuffer()).append("spl").append(splashIndex).append(".png").toString();
				DataInputStream dis = null;
				dis = openResource(fileName);
				// Skips the 8-byte PNG signature.
				dis.skip(8L);

				// Walk the PNG chunks up to the "PLTE" chunk; its first entry is the background colour
				for (int type = 0; type != 0x504C5445; type = dis.readInt())
				{
					// Each pass skips the previous chunk's data plus its 4-byte CRC, then reads
					// the next length and type, so the loop stops with the stream at the start of
					// the palette data. A file without that chunk runs out of data and throws,
					// which leaves the colour at 0.
					dis.skip(skipLength);
					skipLength = dis.readInt() + 4;
				}

				// The three bytes of the first palette entry form a 0xRRGGBB colour.
				for (int i1 = 0; i1 < 3; i1++)
				{
					color = (color << 8) + dis.readUnsignedByte();
				}

				dis.close();
			}
			catch (Exception _ex)
			{
			}

			splashColor = color;
			try
			{
				splashImage = Image.createImage((new StringBuffer()).append("/spl").append(splashIndex).append(".png").toString());
			}
			catch (Exception _ex)
			{
			}

			// The time spent loading is kept out of the next dt, so the new image gets its full
			// two seconds.
			tickTimer();
			// A missing image means there are no more splash files.
			if (splashImage == null)
			{
				return true;
			}
		}

		return false;
	}

	public static int isqrt(int i)
	{
		// Truncates a double square root toward zero; isqrt(10) is 3.
		return (int) Math.sqrt(i);
	}

	/**
	 * Fills the standard 256-entry CRC-32 table for the reflected polynomial 0xEDB88320 once; a
	 * second call keeps the existing table. crc32 needs the table built first.
	 */
	public static void buildCrcTable()
	{
		if (crcTable != null)
		{
			return;
		}
		crcTable = new int[256];

		for (int n = 0; n < 256; n++)
		{
			int c = n;
			int k = 8;

			do
			{
				// The pre-decrement gives exactly eight shift steps for each byte value.
				if (--k < 0)
				{
					break;
				}

				if ((c & 1) != 0)
				{
					c = 0xedb88320 ^ (c >>> 1);
				}
				else
				{
					c >>>= 1;
				}
			}
			while (true);

			crcTable[n] = c;
		}

	}

	/**
	 * Table-driven CRC-32 of len bytes starting at off. The register starts at all ones and is
	 * inverted at the end, so zero bytes give 0, and the result is masked into a non-negative
	 * long.
	 */
	public static long crc32(byte buf[], int off, int len)
	{
		int c = -1;

		for (int n = len; --n >= 0;)
		{
			c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
		}

		return ~c & 0xffffffffL;
	}

	public static void releaseCrcTable()
	{
		crcTable = null;
	}

	/**
	 * Restarts the loading animation and progress: progress 1, rate 5 (1000 ms per step), start
	 * time now.
	 */
	private static void resetState()
	{
		sunShiftX = 0;
		sunShiftY = 0;
		sunDriftDir = 1;
		sunTurned = false;
		setProgress(0);
		progressTimer = 0L;
		setProgressRate(5);
		startTime = System.currentTimeMillis();
		lastPaint = System.currentTimeMillis();
		System.gc();
	}

	/**
	 * Keeps progress between 1 and 99, and anything above 99 becomes 100, which paint shows as
	 * "...". Example: 0 becomes 1 and 130 becomes 100.
	 */
	public static void setProgress(int i)
	{
		if (i < 1)
		{
			i = 1;
		}
		if (i > 99)
		{
			i = 100;
		}
		progress = i;
	}

	/**
	 * Retunes the step rate so progress tracks targetPercent. Example: with progressDelay 1000
	 * (rate 5), 4 s after start and targetPercent = 60, adj is 15; if progress is below 60 the
	 * rate becomes 20, giving a 250 ms delay. It does nothing during the first second, which also
	 * avoids dividing by zero seconds.
	 */
	public static void adjustProgressRate(int targetPercent)
	{
		// currentRate is recovered from the delay with integer division: rate 3 gives a delay of
		// 1666 ms, and 5000 / 1666 gives 3 back.
		int currentRate = 5000 / progressDelay;
		long timeSinceStart;
		if ((timeSinceStart = System.currentTimeMillis() - startTime) < 1000L)
		{
			return;
		}

		int adj = targetPercent / (int) (timeSinceStart / 1000L);

		if (progress > targetPercent)
		{
			setProgressRate(currentRate - adj);
		}
		else
		{
			setProgressRate(currentRate + adj);
		}
	}

	public static int getProgress()
	{
		return progress;
	}

	/**
	 * A rate below 1 becomes 1, so the delay is at most 5000 ms; rate 20 gives 250 ms.
	 */
	public static void setProgressRate(int rate)
	{
		if (rate < 1)
		{
			rate = 1;
		}
		progressDelay = 5000 / rate;
	}

	/**
	 * Refuses a move only when the actor's state is 0, World has a kind-2 tile one row below the
	 * target, and World is not busy.
	 */
	public static boolean canMove(Actor actor, int targetX, int targetY)
	{
		if (actor.state == 0 && World.hasTile(targetX, targetY + 1, 2) && !World.isBusy())
		{
			return false;
		}

		return true;
	}

	/**
	 * True only after enterPlay started a game through the prompt screen.
	 */
	public static boolean isMenuMode()
	{
		if (menuMode == 2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reads 936 longs from "bhv". If the read fails part-way, the remaining values stay 0 and the
	 * error is ignored.
	 */
	public static void loadScores()
	{
		scoreTable = new long[936];
		try
		{
			DataInputStream dis;
			dis = openResource("bhv");

			for (int i = 0; i < 936; i++)
			{
				scoreTable[i] = dis.readLong();
			}

			dis.close();
		}
		catch (Exception _ex)
		{
		}
	}

	/**
	 * False for the states where the select key is ignored.
	 */
	private static boolean acceptsSelect()
	{
		if (currentState == 7)
		{
			return false;
		}
		if (currentState == 11)
		{
			return false;
		}
		if (currentState == 15)
		{
			return false;
		}
		if (currentState == 19)
		{
			return false;
		}
		if (currentState == 20)
		{
			return false;
		}
		if (currentState == 21)
		{
			return false;
		}
		if (currentState == 23)
		{
			return false;
		}
		if (currentState == 24)
		{
			return false;
		}
		if (currentState == 25)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Runs the entry under the cursor for the current state. return and break end the same way
	 * here, and an entry that is not listed does nothing.
	 */
	private static void handleAction()
	{
		switch (currentState)
		{
		case 0:
			switch (scriptCodes[scriptPos])
			{
			// The language list (state 0) has only entry 217; updateCursor set scriptPos to it and
			// savedSel to the chosen row. Choosing goes on to the sound question with the history
			// cleared.
			case 217:
				selectAndEnter(savedSel, true);
				break;

			default:
				break;
			}
			return;

		case 1:
			switch (scriptCodes[scriptPos])
			{
			// First-run sound question: either answer also starts the intro.
			case 104:
				chooseSound(true, true);
				return;

			case 105:
				chooseSound(false, true);
				break;

			default:
				break;
			}
			return;

		case 2:
			switch (scriptCodes[scriptPos])
			{
			case 100:
				enterState(8);
				break;

			case 102:
				enterState(3);
				return;

			case 103:
				enterState(6);
				return;

			case 214:
				enterPlay(false, false);
				return;

			// Continue loads straight away, with the saved World restored instead of a fresh slot.
			case 215:
				stopSound(0);
				resetSelection();
				menuMode = 1;
				gameState = 10;
				pendingSwitch = true;
				cheatFlags = 0;
				return;

			// Entries 219 to 221 pass their number, 0 to 2, to GameView.
			case 219:
				GameView.selectMenuItem(0);
				return;

			case 220:
				GameView.selectMenuItem(1);
				return;

			case 221:
				GameView.selectMenuItem(2);
				return;

			default:
				break;
			}
			return;

		case 3:
			switch (scriptCodes[scriptPos])
			{
			case 106:
				enterState(4);
				return;

			case 110:
				enterState(13);
				break;

			case 217:
				enterState(5);
				return;

			default:
				break;
			}
			return;

		case 4:
			switch (scriptCodes[scriptPos])
			{
			case 104:
				chooseSound(true, false);
				enterState(3);
				return;

			case 105:
				chooseSound(false, false);
				enterState(3);
				break;

			default:
				break;
			}
			return;

		case 5:
			switch (scriptCodes[scriptPos])
			{
			case 217:
				selectAndEnter(savedSel, false);
				enterState(3);
				break;

			default:
				break;
			}
			return;

		case 6:
			switch (scriptCodes[scriptPos])
			{
			case 118:
				enterState(19);
				return;

			case 122:
				enterState(20);
				return;

			case 125:
				enterState(21);
				return;

			case 216:
				enterState(7);
				break;

			default:
				break;
			}
			return;

		case 8:
			switch (scriptCodes[scriptPos])
			{
			case 107:
				leaveGame();
				break;

			default:
				break;
			}
			return;

		case 9:
			switch (scriptCodes[scriptPos])
			{
			case 223:
				enterPlay(false, false);
				break;

			default:
				break;
			}
			return;

		case 10:
			switch (scriptCodes[scriptPos])
			{
			case 100:
				enterState(8);
				return;

			case 101:
				enterState(16);
				return;

			case 102:
				enterState(3);
				return;

			case 103:
				enterState(6);
				return;

			case 116:
				enterState(18);
				break;

			case 132:
				enterState(11);
				return;

			case 208:
				enterState(12);
				return;

			case 209:
				enterState(17);
				return;

			// Entry 210 leaves the in-game menu and returns to play.
			case 210:
				resumeTitle();
				return;

			default:
				break;
			}
			return;

		case 12:
			switch (scriptCodes[scriptPos])
			{
			case 212:
				restartGame();
				break;

			default:
				break;
			}
			return;

		case 13:
			switch (scriptCodes[scriptPos])
			{
			case 111:
				World.select(1);
				World.saveSettings();
				enterState(3);
				return;

			case 112:
				World.select(2);
				World.saveSettings();
				enterState(3);
				break;

			default:
				break;
			}
			return;

		case 14:
			return;

		case 16:
			switch (scriptCodes[scriptPos])
			{
			case 108:
				leaveGame();
				break;

			default:
				break;
			}
			return;

		case 17:
			switch (scriptCodes[scriptPos])
			{
			case 213:
				restartGame();
				break;

			default:
				break;
			}
			return;

		case 18:
			switch (scriptCodes[scriptPos])
			{
			case 117:
				leaveGame();
				break;

			default:
				break;
			}
			return;

		// State 22 asks before a new game: 104 goes through the prompt, and 105 loads at once
		// (menuMode 4), which wipes the saved game when cheatFlags is 0.
		case 22:
			switch (scriptCodes[scriptPos])
			{
			case 104:
				enterPlay(false, false);
				return;

			case 105:
				enterPlay(false, true);
				return;

			default:
				return;
			}

		default:
			break;
		}
	}

	/**
	 * Decides which entries a list shows in its state; any entry not named here, including the -1
	 * terminator, is allowed. In state 10, event flag 10 picks one of each pair: 208, 100 and 116
	 * need it set, while 209 and 101 need it clear.
	 */
	private static boolean isActionAllowed(int action)
	{
		if (currentState == 2 && action == 215 && !hasContinue)
		{
			return false;
		}
		if (currentState == 2 && action == 219 && (GameView.choiceEnabled == null || !GameView.choiceEnabled[0]))
		{
			return false;
		}
		if (currentState == 2 && action == 220 && (GameView.choiceEnabled == null || !GameView.choiceEnabled[1]))
		{
			return false;
		}
		if (currentState == 2 && action == 221 && (GameView.choiceEnabled == null || !GameView.choiceEnabled[2]))
		{
			return false;
		}

		if (currentState == 3 && action == 217 && (isInGame || GameView.stringTable.length < 2))
		{
			return false;
		}

		if (currentState == 3 && action == 110 && !isInGame)
		{
			return false;
		}

		if (currentState == 6 && action == 216 && isInGame)
		{
			return false;
		}

		if (currentState == 10 && action == 208 && !EventScript.isFlagSet(10))
		{
			return false;
		}
		if (currentState == 10 && action == 209 && EventScript.isFlagSet(10))
		{
			return false;
		}
		if (currentState == 10 && action == 100 && !EventScript.isFlagSet(10))
		{
			return false;
		}
		if (currentState == 10 && action == 101 && EventScript.isFlagSet(10))
		{
			return false;
		}
		if (currentState == 10 && action == 116 && !EventScript.isFlagSet(10))
		{
			return false;
		}

		return true;
	}

	/**
	 * Counts the allowed entries from scriptStart to the list's -1, treating scriptStart itself as
	 * allowed. Example: out of play with two or more languages, list 3 (106, 217, 110) counts 2
	 * because 110 is hidden.
	 */
	private static int countActions()
	{
		int pos = scriptStart;
		int count = 0;

		// Count allowed actions up to the -1 terminator
		while (scriptCodes[pos] != -1)
		{
			pos = nextIndex(pos);
			count++;
		}

		return count;
	}

	/**
	 * Steps to the next allowed entry. Because -1 is always allowed, it stops at the end of the
	 * list; from the last array slot it returns the array length.
	 */
	private static int nextIndex(int scriptPointer)
	{
		if (scriptPointer == scriptCodes.length - 1)
		{
			scriptPointer++;
		}
		else
		{
			scriptPointer++;
			while (!isActionAllowed(scriptCodes[scriptPointer]))
			{
				scriptPointer++;
			}
		}

		return scriptPointer;
	}

	// Next allowed action, wrapping to the start of the current list
	private static int nextWrapped(int scriptPointer)
	{
		do
		{
			scriptPointer++;
			// Reaching the -1 or the end of the array restarts at scriptStart, so the list needs
			// at least one allowed entry or this loop never ends.
			if (scriptPointer == scriptCodes.length || scriptCodes[scriptPointer] == -1)
			{
				scriptPointer = scriptStart;
			}
		}
		while (!isActionAllowed(scriptCodes[scriptPointer]));
		return scriptPointer;
	}

	/**
	 * Steps back to the previous allowed entry, stopping at a -1 because that is allowed; from
	 * index 0 it returns -1.
	 */
	private static int previousIndex(int pointer)
	{
		if (pointer == 0)
		{
			pointer--;
		}
		else
		{
			pointer--;
			for (; pointer >= 0 && !isActionAllowed(scriptCodes[pointer]); pointer--)
			{
			}
		}
		return pointer;
	}

	// Previous allowed action, wrapping to the end of the current list
	private static int prevWrapped(int pointer)
	{
		do
		{
			pointer--;
			if (pointer < 0 || scriptCodes[pointer] == -1)
			{
				// From a -1 (or from before the array) this walks forward to the last entry before
				// the next -1. Example: from index 2 in list 1 (104 at 2, 105 at 3, -1 at 1 and 4)
				// the result is 3.
				for (; scriptCodes[pointer + 1] != -1; pointer++)
				{
				}
			}
		}
		while (!isActionAllowed(scriptCodes[pointer]));
		return pointer;
	}

	/**
	 * Drops all history and the current position, so the next enterState starts from nothing and
	 * pushes nothing.
	 */
	private static void resetScript()
	{
		stateReady = false;
		stateStack = new int[scriptCodes.length];
		stackTop = -1;
		currentState = -1;
		scriptPos = -1;
	}

	private static int countSeparators(int pointer)
	{
		int count = 0;
		for (int i = 0; i <= pointer; i++)
		{
			if (scriptCodes[i] == -1)
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * Opens the list for a state. Example: enterState(1) walks from index 0; at the -1 at index 1
	 * currentState becomes 1, so scriptStart and scriptPos are both 2, the entry 104.
	 */
	private static void enterState(int state)
	{
		stateReady = false;
		// A state already in the history is returned to at its saved cursor by cutting the stack
		// there, so no state appears twice in the history.
		if (stackTop >= 0)
		{
			for (int j = 0; j <= stackTop; j++)
			{
				if (countSeparators(stateStack[j]) == state)
				{
					stackTop = j;
					popState();
					stateReady = true;
					return;
				}
			}
		}

		// The current position is pushed so back can return to it; after resetScript nothing is
		// pushed.
		if (scriptPos != -1)
		{
			stateStack[++stackTop] = scriptPos;
		}

		currentState = 0;
		scriptPos = 0;
		scriptStart = 0;

		if (currentState == state)
		{
			// State 0 starts at index 0, so only disallowed leading entries need skipping.
			while (scriptCodes[scriptPos] != -1 && !isActionAllowed(scriptCodes[scriptPos]))
			{
				scriptPos = nextIndex(scriptPos);
			}
		}
		else
		{
			while (currentState != state)
			{
				if (scriptCodes[scriptPos] == -1)
				{
					currentState++;
					scriptStart = nextIndex(scriptPos);
				}
				scriptPos = nextIndex(scriptPos);
			}
		}

		// Layout runs last, once currentState, scriptStart and scriptPos all refer to the new
		// list.
		setupState(stateTypes[state]);
	}

	private static void popState()
	{
		// Restores the most recent saved position. The state is recounted from it, scriptStart is
		// found by walking back to the -1 before it (or to the array start), and the page is laid
		// out again.
		stateReady = false;
		stackTop--;
		int restored = stateStack[stackTop + 1];
		currentState = countSeparators(restored);
		scriptPos = restored;
		int start = restored;

		for (; start >= 0 && scriptCodes[start] != -1; start = previousIndex(start))
		{
		}

		if (start == 0)
		{
			scriptStart = start;
		}
		else
		{
			scriptStart = nextIndex(start);
		}

		setupState(stateTypes[currentState]);
	}

	/**
	 * Moves the cursor to the next allowed entry, wrapping to the first entry of the list. Example
	 * in list 1: from 105 at index 3 the next index is the -1 at 4, the walk back stops at the -1
	 * at 1, and the cursor lands on 104 at index 2.
	 */
	private static int moveNextAction(boolean flag)
	{
		int nextPos = nextIndex(scriptPos);
		if (scriptCodes[nextPos] == -1)
		{
			int start;
			for (start = previousIndex(nextPos); start > 0 && scriptCodes[start] != -1; start = previousIndex(start))
			{
			}
			if (start != 0)
			{
				start = nextIndex(start);
			}

			scriptPos = start;
		}
		else
		{
			scriptPos = nextPos;
		}

		return scriptPos;
	}

	/**
	 * Moves to the previous allowed entry. At the start of the list it walks forward to the -1 and
	 * steps back once, landing on the last allowed entry.
	 */
	private static int movePrevAction(boolean flag)
	{
		int pos;
		if ((pos = previousIndex(scriptPos)) < 0 || scriptCodes[pos] == -1)
		{
			do
			{
				pos = nextIndex(pos);
			}
			while (scriptCodes[pos] != -1);
			pos = previousIndex(pos);
		}
		scriptPos = pos;

		return pos;
	}

	private static boolean hasStack()
	{
		if (stackTop >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Opens the in-game menu (state 10) from play. gameState -1 has no case in run(), so nothing
	 * runs while history, keys and masks are reset; the paired menu masks then take over, and
	 * gameState 9 draws the page.
	 */
	public static void pauseGame()
	{
		gameState = -1;
		GameView.suspendPlayback();
		isInGame = true;
		resetScript();
		clearKeys();
		selectKeyMasks(1);
		enterState(10);
		gameState = 9;
		autoScroll = false;
	}

	/**
	 * The first call shows the collection page (state 11) with a fresh history; the second returns
	 * to play.
	 */
	public static void toggleMenu()
	{
		if (!paused)
		{
			paused = true;
			gameState = 9;
			resetScript();
			selectKeyMasks(1);
			enterState(11);
		}
		else
		{
			paused = false;
			resumeTitle();
		}
	}

	private static void drawStateTitle(Graphics g, int w, int h)
	{
		g.setClip(0, 0, width, height);
		// States with title -1 draw no title, though layoutScreen still sets aside one line for
		// it.
		if (stateTitles[currentState] != -1)
		{
			GameView.drawTextWrapped(g, stateTitles[currentState], 7, 4, w - 5 - 5, h - 2 - 2, 0, 3);
		}
	}

	/**
	 * Draws one menu row centred on x. Check marks are added for the active sound choice (state
	 * 4), the chosen game option (state 13, World.selected) and certain state-10 entries.
	 */
	private static void drawActionRow(Graphics g, int x, int y, int w, int h, int index, short action)
	{
		// The row is centred on x, and its text gets 5 pixels of inset on each side.
		int left = x - w / 2;
		drawHighlight(g, left, y, w, h, index);
		GameView.drawTextWrapped(g, action, left + 5, y + 1, w - 5 - 5, h - 1 - 1, 0, 3);
		// The width of a "0" is the gap between the end of the text and a check icon.
		int digitWidth = GameView.measureText(GameView.encodeText("0"));
		g.setClip(0, 0, width, height);
		if (currentState == 4 && (action == 104 && soundOn || action == 105 && !soundOn))
		{
			g.drawImage(iconsLarge[10], x + GameView.getTextWidth(action) / 2 + digitWidth, y + h / 2, Graphics.VCENTER | Graphics.LEFT);
		}

		// Check mark for the current World choice: entry 111 marks choice 1 and 112 marks choice
		// 2.
		if (currentState == 13 && World.selected == action - 111 + 1)
		{
			g.drawImage(iconsLarge[14], x + GameView.getTextWidth(action) / 2 + digitWidth, y + h / 2, Graphics.VCENTER | Graphics.LEFT);
		}

		if (currentState == 10)
		{
			int imgX = x + GameView.getTextWidth(action) / 2 + digitWidth;
			int imgY = y + h / 2 + 1;

			switch (action)
			{
			case 100:
			case 208:
				g.drawImage(iconsLarge[20], imgX, imgY, Graphics.VCENTER | Graphics.LEFT);
				break;

			case 116:
				g.drawImage(iconsLarge[24], imgX, imgY, Graphics.VCENTER | Graphics.LEFT);
				break;

			default:
				break;
			}
		}

		if (currentState == 2 && action == 100)
		{
			int imgX = x + GameView.getTextWidth(action) / 2 + digitWidth;
			int imgY = y + h / 2 + 1;
			g.drawImage(iconsLarge[20], imgX, imgY, Graphics.VCENTER | Graphics.LEFT);
		}
	}

	// Highlight box behind the row at the current script position
	private static void drawHighlight(Graphics g, int x, int y, int w, int h, int index)
	{
		g.setClip(0, 0, width, height);
		boolean selected = false;
		// Only the cursor row gets the box: a filled rectangle with one colour on its top and left
		// edges and another on its bottom and right, plus icon 17 (12 when cheatFlags is 1) at the
		// left edge and its mirror image at the right.
		if (index == scriptPos)
		{
			selected = true;
		}

		if (!selected)
		{
			return;
		}

		g.setColor(15699);
		g.fillRect(x, y, w, h);
		g.setColor(5402);
		g.drawLine(x, y, x, y + h);
		g.drawLine(x, y, x + w, y);
		g.setColor(95375);
		g.drawLine(x, y + h, x + w, y + h);
		g.drawLine(x + w, y, x + w, y + h);
		int imgIndex = 17;

		if (cheatFlags == 1)
		{
			imgIndex = 12;
		}

		g.drawRegion(iconsLarge[imgIndex], 0, 0, iconsLarge[imgIndex].getWidth(), iconsLarge[imgIndex].getHeight(), 2, x + w, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(iconsLarge[imgIndex], x, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	private static void drawScrollUpArrow(Graphics g, int x, int y)
	{
		g.setClip(0, 0, width, height);
		drawArrowUp(g, x + 4, y + 6);
	}

	private static void drawScrollDownArrow(Graphics g, int x, int y)
	{
		g.setClip(0, 0, width, height);
		drawArrowDown(g, x + 4, y);
	}

	private static void drawSoftKeys(Graphics g)
	{
		// Sets the soft keys for a menu page: select (icon 21) unless the state ignores select,
		// and back (icon 23) when there is history, except on states 22 and 10, and always on
		// state 11.
		g.setClip(0, 0, width, height);
		setButtons(-1, -1);
		if (acceptsSelect())
		{
			setButton(21, true);
		}

		if (hasStack() && currentState != 22 && currentState != 10 || currentState == 11)
		{
			setButton(23, false);
		}

		drawButtons(g, height - edgeMargin);
	}

	private static void layoutActions(int maxScriptWidth)
	{
		// Lays out the rows of a plain menu in the height left below the title and above the
		// soft-key margins.
		layoutRows(maxScriptWidth, height - (edgeMargin << 1) - titleHeight, 0);
	}

	/**
	 * Counts how many rows fit in maxPanelHeight, starting from scriptStart, or from cursorRow rows
	 * above the cursor when scrolling. The scrolling case reserves 12 px for the arrows. When a
	 * multi-line row does not fit, other rows are cut to one line. If it is the selected row,
	 * earlier rows are dropped instead, so the selection stays fully visible.
	 */
	private static void layoutRows(int maxScriptWidth, int maxPanelHeight, int d)
	{
		if (currentState != 2)
		{
			// Rows outside the title menu lose 20 pixels of width.
			maxScriptWidth -= 20;
		}

		int startPos;

		if (scrollingRows)
		{
			// Scrolling layouts begin cursorRow rows above the cursor, wrapping at the ends of the
			// list, and keep 12 pixels for the arrows.
			startPos = scriptPos;
			for (int i = 0; i < cursorRow; i++)
			{
				startPos = prevWrapped(startPos);
			}
			maxPanelHeight -= 12;
		}
		else
		{
			startPos = scriptStart;
		}

		int totalHeight = 0;
		rowCount = 0;
		rowHeight = 0;

		for (; scriptCodes[startPos] != -1;)
		{
			int lineCount = GameView.getLineCount(scriptCodes[startPos], maxScriptWidth - 5 - 5);
			// The three GameView choice rows are always one line tall.
			if (scriptCodes[startPos] == 219 || scriptCodes[startPos] == 220 || scriptCodes[startPos] == 221)
			{
				lineCount = 1;
			}

			if (scrollingRows && totalHeight + (lineCount * GameView.lineHeight + 1 + 1) >= maxPanelHeight && rowCount > 0 && lineCount > 1)
			{
				if (startPos != scriptPos)
				{
					if (totalHeight + (GameView.lineHeight + 1 + 1) <= maxPanelHeight)
					{
						lineCount = 1;
					}
				}
				else
				{
					for (int i = 0; i < lineCount - 1; i++)
					{
						rowCount--;
						totalHeight -= GameView.lineHeight + 1 + 1;
						cursorRow--;
					}
				}
			}

			rowHeight = lineCount * GameView.lineHeight + 1 + 1;
			// The first row is always taken even if it does not fit; after that, rows stop once
			// the next one would reach the limit. Example: a limit of 50 with 12-pixel rows gives
			// four rows, since a fifth would bring the total to 60.
			if (totalHeight + rowHeight >= maxPanelHeight && rowCount > 0)
			{
				break;
			}

			totalHeight += rowHeight;
			rowCount++;

			if (scrollingRows)
			{
				startPos = nextWrapped(startPos);
			}
			else
			{
				startPos = nextIndex(startPos);
			}
		}

		rowsHeight = totalHeight;
	}

	/**
	 * Finds the cursor's row in a list that fits: the smallest cursorRow for which the rowCount -
	 * cursorRow - 1 entries after the cursor all come before the -1. Example: with three rows, the
	 * cursor on the last entry gives 2 and on the first gives 0.
	 */
	private static void computeRows()
	{
		cursorRow = -1;
		boolean flag;
		do
		{
			cursorRow++;
			int pos = scriptPos;
			flag = false;
			for (int row = 0; row < rowCount - cursorRow - 1; row++)
			{
				pos = nextIndex(pos);
				if (scriptCodes[pos] == -1)
				{
					flag = true;
					break;
				}
			}
		}
		while (flag);
	}

	/**
	 * Loads the three images of set 99 into iconsSmall and the 25 images of set 98 into
	 * iconsLarge, collecting garbage after each set, then sets edgeMargin.
	 */
	public static void loadIcons()
	{
		iconsSmall = new Image[3];
		short indexes[] = new short[iconsSmall.length];

		for (short i = 0; i < indexes.length; i++)
		{
			indexes[i] = i;
		}

		short icons[][] =
		{
			 {
			  3, 0, -1, -1
			 }, {
			  4, 0, -1, -1
			 }, {
			  5, 0, -1, -1
			 }
		};

		iconsSmall = GameView.loadImagesByIndex((byte) 99, iconsSmall, indexes, icons, -1L, true);
		System.gc();

		icons = new short[25][4];
		indexes = new short[icons.length];

		for (short i = 0; i < indexes.length; i++)
		{
			indexes[i] = i;
		}

		icons[0] = new short[] {0, 0, -1, -1};
		icons[1] = new short[] {1, 0, -1, -1};
		icons[2] = new short[] {2, 0, -1, -1};
		icons[3] = new short[] {3, 0, -1, -1};
		icons[4] = new short[] {4, 0, -1, -1};
		icons[5] = new short[] {5, 0, -1, -1};
		icons[6] = new short[] {6, 0, -1, -1};
		icons[7] = new short[] {7, 0, -1, -1};
		icons[8] = new short[] {8, 0, -1, -1};
		icons[9] = new short[] {9, 0, -1, -1};
		icons[10] = new short[] {10, 0, -1, -1};
		icons[11] = new short[] {11, 0, -1, -1};
		icons[12] = new short[] {12, 0, -1, -1};
		icons[13] = new short[] {13, 0, -1, -1};
		icons[14] = new short[] {14, 0, -1, -1};
		icons[15] = new short[] {15, 0, -1, -1};
		icons[16] = new short[] {16, 0, -1, -1};
		icons[17] = new short[] {17, 0, -1, -1};
		icons[18] = new short[] {18, 0, -1, -1};
		icons[19] = new short[] {19, 0, -1, -1};
		icons[20] = new short[] {20, 0, -1, -1};
		icons[21] = new short[] {21, 0, -1, -1};
		icons[22] = new short[] {22, 0, -1, -1};
		icons[23] = new short[] {23, 0, -1, -1};
		icons[24] = new short[] {24, 0, -1, -1};

		iconsLarge = new Image[icons.length];
		iconsLarge = GameView.loadImagesByIndex((byte) 98, iconsLarge, indexes, icons, -1L, true);
		System.gc();
		edgeMargin = 8;
	}

	public static void drawArrowRight(Graphics g, int x, int y)
	{
		// All arrows are icon 18: as it is for right, mirrored for left, and turned a quarter for
		// up and down (Sprite transforms 7 and 5).
		g.drawImage(iconsLarge[18], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawArrowLeft(Graphics g, int x, int y)
	{
		g.drawRegion(iconsLarge[18], 0, 0, iconsLarge[18].getWidth(), iconsLarge[18].getHeight(), 2, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawArrowUp(Graphics g, int x, int y)
	{
		g.drawRegion(iconsLarge[18], 0, 0, iconsLarge[18].getWidth(), iconsLarge[18].getHeight(), 7, x, y - iconsLarge[18].getWidth(), Graphics.TOP | Graphics.HCENTER);
	}

	public static void drawArrowDown(Graphics g, int x, int y)
	{
		g.drawRegion(iconsLarge[18], 0, 0, iconsLarge[18].getWidth(), iconsLarge[18].getHeight(), 5, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static void setButtons(int left, int right)
	{
		// setButton applies its overrides to leftButton even for a right-side call, so both calls
		// can change the left icon.
		setButton(left, true);
		setButton(right, false);
	}

	/**
	 * After the requested icon is set, overrides apply in order: the map key (13) before world
	 * flag 0 is set, a busy world, board mode and Sfx. The later rules win.
	 */
	private static void setButton(int icon, boolean left)
	{
		if (left)
		{
			leftButton = icon;
		}
		else
		{
			rightButton = icon;
		}

		if (icon == 13 && left && !World.hasFlag(0))
		{
			leftButton = -1;
		}

		if (World.isBusy() && gameState != 9)
		{
			leftButton = -1;
		}

		if (gameState == 3 && BoardScreen.mode != 0)
		{
			leftButton = 21;
		}

		if (Sfx.active && gameState == 3)
		{
			if (Sfx.isFinished())
			{
				leftButton = 21;
				return;
			}

			leftButton = -1;
		}
	}

	public static void drawButtons(Graphics g, int y)
	{
		// Nothing is drawn while World is hidden.
		if (World.isHidden())
		{
			return;
		}
		if (leftButton != -1)
		{
			boolean visible = true;

			// The map key (13) is hidden while an unlocked hint shows or an event is active.
			if (leftButton == 13 && BoardScreen.hintVisible && !BoardScreen.hintLocked)
			{
				visible = false;
			}

			if (leftButton == 13 && EventScript.isActive())
			{
				visible = false;
			}

			if (visible)
			{
				g.drawImage(iconsLarge[leftButton], edgeMargin, y, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// The right icon is left out while an Sfx of kind 3 runs.
		if (rightButton != -1 && (!Sfx.active || Sfx.active && Sfx.getCurrentKind() != 3))
		{
			g.drawImage(iconsLarge[rightButton], width - edgeMargin, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Fills the box, tiles the edges and draws the four corners last so they cover where the tiles
	 * overlap. One tile more than fits whole is drawn along each edge, and the clip keeps the
	 * extra inside the box. Example: width 128 with 8-pixel corners and 32-pixel strips gives 112
	 * / 32 = 3, so four strips are drawn.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
		g.setColor(20334);
		g.fillRect(x, y, w, h);
		int right = x + w;
		int bottom = y + h;
		int numHorizontal = (w - (frameCorner.getWidth() << 1)) / frameTop.getWidth();
		int numVertical = (h - (frameCorner.getHeight() << 1)) / frameLeft.getHeight();

		for (int i = 0; i < numHorizontal + 1; i++)
		{
			g.drawImage(frameTop, x + frameCorner.getWidth() + i * frameTop.getWidth(), y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameBottom, x + frameCorner.getWidth() + i * frameBottom.getWidth(), (bottom - frameBottom.getHeight()), Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < numVertical + 1; i++)
		{
			g.drawImage(frameLeft, x, y + frameCorner.getHeight() + i * frameLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameRight, right - frameRight.getWidth(), y + frameCorner.getHeight() + i * frameRight.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		g.drawImage(frameCorner, x, y, Graphics.TOP | Graphics.LEFT);
		// The other corners are the same image mirrored (2), flipped (1) and turned half way (3).
		g.drawRegion(frameCorner, 0, 0, frameCorner.getWidth(), frameCorner.getHeight(), 2, (right - frameCorner.getWidth()), y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(frameCorner, 0, 0, frameCorner.getWidth(), frameCorner.getHeight(), 1, x, (bottom - frameCorner.getHeight()), Graphics.TOP | Graphics.LEFT);
		g.drawRegion(frameCorner, 0, 0, frameCorner.getWidth(), frameCorner.getHeight(), 3, (right - frameCorner.getWidth()), (bottom - frameCorner.getHeight()), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, width, height);
	}

	/**
	 * Builds the frame pieces once from three images of set 99: the corner on the frame colour,
	 * and side strips four pieces long that alternate the two edge images with flips. The top and
	 * bottom strips are the side pieces turned a quarter, so their width and height are swapped;
	 * the source images are released afterwards.
	 */
	public static void loadFrame()
	{
		if (frameCorner != null)
		{
			return;
		}
		short s[][] =
		{
			 {
			  0, 0, -1, -1
			 }, {
			  1, 0, -1, -1
			 }, {
			  2, 0, -1, -1
			 }
		};
		short indexes[] = new short[s.length];

		for (short i = 0; i < indexes.length; i++)
		{
			indexes[i] = i;
		}

		Image smallerImages[] = new Image[s.length];
		smallerImages = GameView.loadImagesByIndex((byte) 99, smallerImages, indexes, s, -1L, true);
		System.gc();
		frameCorner = Image.createImage(smallerImages[0].getWidth(), smallerImages[0].getHeight());
		Graphics g = frameCorner.getGraphics();
		g.setColor(20334);
		g.fillRect(0, 0, frameCorner.getWidth(), frameCorner.getHeight());
		g.drawImage(smallerImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		frameLeft = Image.createImage(smallerImages[0].getWidth(), smallerImages[0].getHeight() << 2);
		g = frameLeft.getGraphics();
		g.setColor(20334);
		g.fillRect(0, 0, frameLeft.getWidth(), frameLeft.getHeight());
		g.drawImage(smallerImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(smallerImages[2], 0, smallerImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[1], 0, 0, smallerImages[1].getWidth(), smallerImages[1].getHeight(), 1, 0, smallerImages[1].getHeight() << 1, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[2], 0, 0, smallerImages[2].getWidth(), smallerImages[2].getHeight(), 1, 0, smallerImages[1].getHeight() * 3, Graphics.TOP | Graphics.LEFT);
		frameRight = Image.createImage(smallerImages[0].getWidth(), smallerImages[0].getHeight() << 2);
		g = frameRight.getGraphics();
		g.setColor(20334);
		g.fillRect(0, 0, frameRight.getWidth(), frameRight.getHeight());
		g.drawRegion(smallerImages[1], 0, 0, smallerImages[1].getWidth(), smallerImages[1].getHeight(), 2, smallerImages[0].getWidth() - smallerImages[1].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[2], 0, 0, smallerImages[2].getWidth(), smallerImages[2].getHeight(), 2, smallerImages[0].getWidth() - smallerImages[2].getWidth(), smallerImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[1], 0, 0, smallerImages[1].getWidth(), smallerImages[1].getHeight(), 3, smallerImages[0].getWidth() - smallerImages[1].getWidth(), smallerImages[1].getHeight() << 1, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[2], 0, 0, smallerImages[2].getWidth(), smallerImages[2].getHeight(), 3, smallerImages[0].getWidth() - smallerImages[2].getWidth(), smallerImages[2].getHeight() * 3, Graphics.TOP | Graphics.LEFT);
		frameTop = Image.createImage(smallerImages[0].getHeight() << 2, smallerImages[0].getWidth());
		g = frameTop.getGraphics();
		g.setColor(20334);
		g.fillRect(0, 0, frameTop.getWidth(), frameTop.getHeight());
		g.drawRegion(smallerImages[2], 0, 0, smallerImages[2].getWidth(), smallerImages[2].getHeight(), 4, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[1], 0, 0, smallerImages[1].getWidth(), smallerImages[1].getHeight(), 4, smallerImages[2].getHeight(), 0, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[2], 0, 0, smallerImages[2].getWidth(), smallerImages[2].getHeight(), 5, smallerImages[2].getHeight() << 1, 0, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[1], 0, 0, smallerImages[1].getWidth(), smallerImages[1].getHeight(), 5, smallerImages[2].getHeight() * 3, 0, Graphics.TOP | Graphics.LEFT);
		frameBottom = Image.createImage(smallerImages[0].getHeight() << 2, smallerImages[0].getWidth());
		g = frameBottom.getGraphics();
		g.setColor(20334);
		g.fillRect(0, 0, frameBottom.getWidth(), frameBottom.getHeight());
		g.drawRegion(smallerImages[2], 0, 0, smallerImages[2].getWidth(), smallerImages[2].getHeight(), 6, 0, smallerImages[0].getWidth() - smallerImages[2].getWidth(), Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[1], 0, 0, smallerImages[1].getWidth(), smallerImages[1].getHeight(), 6, smallerImages[2].getHeight(), smallerImages[0].getWidth() - smallerImages[1].getWidth(), Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[2], 0, 0, smallerImages[2].getWidth(), smallerImages[2].getHeight(), 7, smallerImages[2].getHeight() << 1, smallerImages[0].getWidth() - smallerImages[2].getWidth(), Graphics.TOP | Graphics.LEFT);
		g.drawRegion(smallerImages[1], 0, 0, smallerImages[1].getWidth(), smallerImages[1].getHeight(), 7, smallerImages[2].getHeight() * 3, smallerImages[0].getWidth() - smallerImages[1].getWidth(), Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < smallerImages.length; i++)
		{
			smallerImages[i] = null;
		}
	}

	private static void drawBackground(Graphics g)
	{
		// Draws the sky, stars, sun, hills, ground bands, backdrop picture and sprites in that
		// order, in pulseFrame's colours, so later parts cover earlier ones.
		g.setClip(0, 0, width, height);
		g.setColor(palette[1][pulseFrame]);
		g.fillRect(0, 0, width, (height << 1) / 3);
		int starX = 0;
		int starY = 0;
		int cellW = width / 6;
		int cellH = height / 6;
		int sz = 0;
		g.setColor(0xffffff);
		// Seven stars change between 1 and 2 pixels each frame; the mask keeps the random value
		// non-negative before the %.
		sz = 1 + (random.nextInt() & 0x7fffffff) % 2;
		g.fillRect(starX + cellW, starY + (cellH + 15), sz, sz);
		sz = 1 + (random.nextInt() & 0x7fffffff) % 2;
		g.fillRect(starX + cellW * 3 / 2, starY + ((cellH * 3) / 4 + 15), sz, sz);
		sz = 1 + (random.nextInt() & 0x7fffffff) % 2;
		g.fillRect(starX + cellW * 9 / 4, starY + ((cellH * 3) / 4 + 15) + 2, sz, sz);
		sz = 1 + (random.nextInt() & 0x7fffffff) % 2;
		g.fillRect(starX + cellW * 11 / 4, starY + ((cellH * 3) / 4 + 15) + 1, sz, sz);
		sz = 1 + (random.nextInt() & 0x7fffffff) % 2;
		g.fillRect(starX + cellW * 3, starY + (cellH + 15), sz, sz);
		sz = 1 + (random.nextInt() & 0x7fffffff) % 2;
		g.fillRect(starX + (cellW * 7) / 2 + 2, starY + ((cellH * 3) / 4 + 15) + 1, sz, sz);
		sz = 1 + (random.nextInt() & 0x7fffffff) % 2;
		g.fillRect(starX + (cellW * 7) / 2, starY + ((cellH * 3) / 8 + 15), sz, sz);
		g.fillRect(starX + (width - cellW), starY + ((cellH * 3) / 8 + 15), 1, 1);
		g.fillRect(starX + (width - cellW / 2), starY + (cellH + 15), 1, 1);
		g.fillRect(starX + cellW * 3, starY + ((cellH << 1) + 15), 1, 1);
		g.fillRect(starX + (cellW << 1), starY + ((cellH * 3) / 2 + 15), 1, 1);
		g.fillRect(starX + (cellW << 2), starY + ((cellH * 3) / 2 + 15), 1, 1);
		g.fillRect(starX + (cellW << 1), starY + (cellH / 4 + 15), 1, 1);

		// The sun is left out on menu pages (gameState 8) except in state 5.
		if (gameState != 8 || currentState == 5)
		{
			// Example at 128 × 160: sz is 19, and the innermost disc starts at x 128, just off the
			// right edge, then moves left as sunShiftX grows.
			sz = (width + height) / 15;
			g.setColor(palette[7][pulseFrame]);
			g.fillArc((width - sunShiftX) + sz / 2 - (sz * 3) / 4, height / 4 - sunShiftY + sz / 2 - (sz * 3) / 4, (sz * 3) / 2,
					  (sz * 3) / 2, 0, 360);
			g.setColor(palette[6][pulseFrame]);
			g.fillArc((width - sunShiftX) + sz / 2 - (sz * 5) / 8, height / 4 - sunShiftY + sz / 2 - (sz * 5) / 8, (sz * 5) / 4,
					  (sz * 5) / 4, 0, 360);
			g.setColor(palette[8][pulseFrame]);
			g.fillArc(width - sunShiftX, height / 4 - sunShiftY, sz, sz, 0, 360);

			// From the middle column on (4 of 0 to 8), an extra disc in a ring colour covers part
			// of the sun.
			if (pulseFrame >= palette.length / 2)
			{
				g.setColor(palette[6][pulseFrame]);
				g.fillArc(width - sunShiftX + sz / 3, height / 4 - sunShiftY, (sz * 3) / 4, (sz * 3) / 4, 0, 360);
			}
		}

		g.setColor(palette[0][pulseFrame]);
		int hillUnit = width / 8;
		int leftX = width / 6 + hillUnit * 3 / 2;
		int baseY = (height << 1) / 3;
		int baseRadius = hillUnit * 3 / 4;
		g.fillArc(leftX - baseRadius, baseY - baseRadius, baseRadius << 1, baseRadius << 1, 0, 360);

		int centerX = leftX - hillUnit;
		int centerY = baseY - hillUnit / 2;
		g.fillArc(centerX - hillUnit, centerY - hillUnit, hillUnit << 1, hillUnit << 1, 0, 360);
		centerY -= hillUnit * 3 / 2;
		g.fillArc(centerX - hillUnit, centerY - (hillUnit << 1) / 3, hillUnit << 1, hillUnit * 7 / 4, 0, 360);
		g.fillArc(centerX - hillUnit * 5 / 4 - hillUnit, centerY - hillUnit / 2 - hillUnit, hillUnit << 1, hillUnit << 1, 0, 360);

		int rightX = width - hillUnit * 3;
		int rightBaseY = (height << 1) / 3 + baseRadius / 4;
		int hillX = rightX;
		int hillY = rightBaseY;
		g.fillArc(hillX - baseRadius, hillY - baseRadius, baseRadius << 1, baseRadius << 1, 0, 360);
		hillX += baseRadius;
		hillY -= hillUnit * 3 / 4;
		g.fillArc(hillX - hillUnit, hillY - hillUnit, hillUnit * 7 / 4, hillUnit * 7 / 4, 0, 360);
		hillX += hillUnit;
		hillY -= (hillUnit << 1) / 3;
		g.fillArc(hillX - hillUnit, hillY - hillUnit, hillUnit << 1, hillUnit << 1, 0, 360);
		hillX += hillUnit;
		hillY -= hillUnit * 3 / 4;
		g.fillArc(hillX - hillUnit, hillY - hillUnit, hillUnit << 1, hillUnit << 1, 0, 360);
		g.fillRect(0, hillY - hillUnit / 2, width / 6, height / 3);
		g.fillRect(0, hillY - hillUnit / 2 + height / 3, hillUnit << 1, height / 6);
		g.fillRect(width - hillUnit * 3 / 2, hillY, hillUnit * 3 / 2, height / 3);
		g.fillRect(rightX, rightBaseY - baseRadius, width - rightX, height / 6);
		g.setColor(palette[2][pulseFrame]);
		// The ground bands share a top edge at two thirds of the height and get smaller in turn,
		// each drawn over the last. Example at height 160: top 106 and heights 54, 17, 8 and 2.
		g.fillRect(0, (height << 1) / 3, width, height / 3 + 1);
		g.setColor(palette[3][pulseFrame]);
		g.fillRect(0, (height << 1) / 3, width, height / 9);
		g.setColor(palette[4][pulseFrame]);
		g.fillRect(0, (height << 1) / 3, width, height / 18);
		g.setColor(palette[5][pulseFrame]);
		g.fillRect(0, (height << 1) / 3, width, height / 54);

		if (backdrop != null)
		{
			g.drawImage(backdrop, width, height, Graphics.BOTTOM | Graphics.RIGHT);
		}

		drawSprites(g);
	}

	private static void drawSprites(Graphics g)
	{
		// The sprites are drawn just above and below the horizon line at two thirds of the height.
		if (hudSprite != null)
		{
			hudSprite.draw(g, width - hudSprite.getSize()[3] / 4, (height << 1) / 3 - 8);
		}

		if (gaugeSprite != null)
		{
			gaugeSprite.draw(g, gaugeSprite.getSize()[3] / 2, (height << 1) / 3 + 16);
		}
	}

	public static void drawSplash(Graphics g, Image image)
	{
		// Draws the prompt screen: black, a full frame, and the list at (0, 1).
		clearScreen(g);
		drawFrame(g, 0, 0, width, height);
		drawList(g, 0, 1);
	}

	public static void clearScreen(Graphics g)
	{
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
	}

	public static void drawTiles(Graphics g)
	{
		// Tiles quarter-turned copies of the two tile images across the top edge, alternating
		// bottom and top.
		int tileColHeight = tileTop.getHeight() + tileBottom.getHeight();
		for (int i = 0; i * tileColHeight < width; i++)
		{
			g.drawRegion(tileBottom, 0, 0, tileBottom.getWidth(), tileBottom.getHeight(), 5, tileColHeight * i, 0, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(tileTop, 0, 0, tileTop.getWidth(), tileTop.getHeight(), 5, tileColHeight * i + tileBottom.getHeight(), 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawScrollBar(Graphics g, int y, boolean flipped)
	{
		// Draws 24-pixel bar segments between the two 24-pixel edge pieces, flipped vertically
		// when flipped is set, and leaves the clip at the board width.
		if (!flipped)
		{
			int numSegments = (BoardScreen.screenW - 48) / 24;
			for (int i = 0; i < numSegments + 1; i++)
			{
				g.drawImage(iconsSmall[1], 24 + i * 24, y, Graphics.TOP | Graphics.LEFT);
			}

		}
		else
		{
			int numSegments = (BoardScreen.screenW - 48) / 24;
			for (int i = 0; i < numSegments + 1; i++)
			{
				g.drawRegion(iconsSmall[1], 0, 0, 24, 15, 1, iconsSmall[0].getWidth() + i * iconsSmall[1].getWidth(), y, Graphics.TOP | Graphics.LEFT);
			}

		}
		g.setClip(0, 0, BoardScreen.screenW, height);
	}

	public static void drawScrollBarEdge(Graphics g, int y, boolean flipped)
	{
		drawEdgeBars(g, y, flipped);
	}

	private static void drawEdgeBars(Graphics g, int y, boolean flipped)
	{
		// Fills two 24 × 15 boxes at the screen edges with the bar colour and draws the edge image
		// in them, mirrored on the right and also flipped when flipped is set.
		g.setColor(20334);
		g.fillRect(0, y, 24, 15);
		g.fillRect(width - 24, y, 24, 15);
		if (flipped)
		{
			g.drawRegion(iconsSmall[0], 0, 0, 24, 15, 1, 0, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(iconsSmall[0], 0, 0, 24, 15, 3, width - iconsSmall[0].getWidth(), y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(iconsSmall[0], 0, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(iconsSmall[0], 0, 0, 24, 15, 2, width - iconsSmall[0].getWidth(), y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void layoutCurrent()
	{
		// Plain menus use the full width less 2 + 2 for the frame and 5 + 5 of inset, and the
		// height between the title and the soft-key margins.
		layoutScreen(width - 2 - 2 - 5 - 5, height - (edgeMargin << 1) - titleHeight);
	}

	/**
	 * Sets the header height first, because the row area depends on it. If the rows do not all
	 * fit, it switches to scrolling and lays out again. States 4, 1 and 13 start the cursor on the
	 * current setting by offsetting scriptPos. States 5 and 0 list GameView.stringTable (the languages) instead of
	 * scriptCodes.
	 */
	private static void layoutScreen(int maxScriptWidth, int maxPanelHeight)
	{
		if (stateTitles[currentState] != -1)
		{
			// Example: a two-line title at lineHeight 10 gives 24.
			titleHeight = GameView.lineHeight * GameView.getLineCount(stateTitles[currentState], width - 2 - 2 - 5 - 5) + 2 + 2;
		}
		else
		{
			titleHeight = GameView.lineHeight + 2 + 2;
		}

		scrollingRows = false;

		if (currentState != 5 && currentState != 0)
		{
			layoutRows(maxScriptWidth, maxPanelHeight, 0);
			if (rowCount < countActions())
			{
				// A second layout pass in scrolling mode starts with the cursor on the top row.
				scrollingRows = true;
				cursorRow = 0;
				layoutRows(maxScriptWidth, maxPanelHeight, 0);
			}
			else
			{
				scrollingRows = false;
				computeRows();
			}

			// The sound lists start with the cursor on the current choice: row 0 (104) when sound
			// is on, row 1 (105) when it is off.
			if (currentState == 4 || currentState == 1)
			{
				cursorRow = soundOn ? 0 : 1;
				scriptPos += cursorRow;
			}

			if (currentState == 13)
			{
				// The World choice list starts on World.selected, with 1 or 2 on row 0 or 1.
				cursorRow = World.selected - 1;
				scriptPos += cursorRow;
			}
		}
		else
		{
			layoutLanguageRows();
			if (rowCount < GameView.stringTable.length)
			{
				scrollingRows = true;
				layoutLanguageRows();
			}
			else
			{
				scrollingRows = false;
				computeRows();
			}
			cursorRow = selectedIndex;

			// An out-of-range selection starts the cursor on the first language.
			if (cursorRow < 0 || cursorRow >= GameView.stringTable.length)
			{
				cursorRow = 0;
			}

			scriptPos = cursorRow;
		}

		if (iconsLarge == null)
		{
			loadIcons();
		}

		blinkOn = true;
		blinkTimer = 500L;
	}

	/**
	 * Fixed-height rows for the language list (GameView.stringTable), capped at the number of languages.
	 */
	private static void layoutLanguageRows()
	{
		rowHeight = GameView.lineHeight + 1 + 1;
		rowCount = (height - (edgeMargin << 1) - titleHeight) / rowHeight;

		if (rowCount > GameView.stringTable.length)
		{
			rowCount = GameView.stringTable.length;
		}

		rowsHeight = rowCount * rowHeight;
	}

	private static int drawScriptRow(Graphics g, int top, int w, int h)
	{
		// The block of rows is centred vertically in h, and the returned value adds the same
		// margin below.
		top += (h - rowsHeight) / 2;

		if (currentState != 5 && currentState != 0)
		{
			int pos = scriptStart;

			for (int i = 0; i < rowCount; i++)
			{
				if (scriptCodes[pos] != 219 && scriptCodes[pos] != 220 && scriptCodes[pos] != 221)
				{
					short action;
					// Entry 102 is drawn as pauseCode in play and as selectCode otherwise.
					if ((action = scriptCodes[pos]) == 102)
					{
						if (!isInGame)
						{
							action = selectCode;
						}
						else
						{
							action = pauseCode;
						}
					}

					if (action != -1)
					{
						rowHeight = GameView.getLineCount(action, w - 5 - 5) * GameView.lineHeight + 1 + 1;
						g.setClip(0, 0, width, height - (edgeMargin << 1));
						drawActionRow(g, width / 2, top, w, rowHeight, pos, action);
						top += rowHeight;
					}
				}
				else
				{
					// Choice 219 blinks with blinkOn unless it is under the cursor. Its text comes
					// from choiceTexts at captionVariants × (code - 219) + stringFlags[language];
					// with 3 variants and flag 1, entry 220 uses index 4.
					if (scriptCodes[pos] != 219 || blinkOn || pos == scriptPos)
					{
						rowHeight = GameView.lineHeight + 1 + 1;
						int language;

						if ((language = selectedIndex) < 0)
						{
							language = 0;
						}

						drawItemRow(g, width / 2, top, w, rowHeight, pos, GameView.choiceTexts[GameView.captionVariants * (scriptCodes[pos] - 219) + GameView.stringFlags[language]]);
					}

					top += rowHeight;
				}

				pos = nextIndex(pos);
			}

		}
		else
		{
			// Language pages draw one row per language, highlighted where scriptPos equals the
			// row.
			for (int i = 0; i < GameView.stringTable.length; i++)
			{
				rowHeight = GameView.lineHeight + 1 + 1;
				g.setClip(0, 0, width, height - (edgeMargin << 1));
				drawItemRow(g, width / 2, top, w, rowHeight, i, GameView.stringTable[i]);
				top += rowHeight;
			}

		}

		return top + (h - rowsHeight) / 2;
	}

	/**
	 * Scrolling variant. It starts cursorRow rows above the cursor, cuts non-selected multi-line
	 * rows to one line, and stops once h, reduced by 12 px for the arrows, is filled.
	 */
	private static int drawScriptRowWrapped(Graphics g, int top, int w, int h)
	{
		h -= 12;
		if (currentState != 5 && currentState != 0)
		{
			int pos = scriptPos;

			for (int i = 0; i < cursorRow; i++)
			{
				pos = prevWrapped(pos);
			}

			int totalHeight = 0;

			for (int i = 0; i < rowCount; i++)
			{
				if (scriptCodes[pos] != 219 && scriptCodes[pos] != 220 && scriptCodes[pos] != 221)
				{
					short action;
					if ((action = scriptCodes[pos]) == 102)
					{
						if (!isInGame)
						{
							action = selectCode;
						}
						else
						{
							action = pauseCode;
						}
					}

					if (action != -1)
					{
						int lineCount = GameView.getLineCount(action, w - 5 - 5);
						// A multi-line row other than the cursor's that would pass h is cut to one
						// line.
						if (pos != scriptPos && totalHeight + (lineCount * GameView.lineHeight + 1 + 1) > h && lineCount > 1)
						{
							lineCount = 1;
						}

						rowHeight = lineCount * GameView.lineHeight + 1 + 1;
						g.setClip(0, 0, width, height - (edgeMargin << 1));
						drawActionRow(g, width / 2, top, w, rowHeight, pos, action);
						top += rowHeight;
						totalHeight += rowHeight;
					}
				}
				else
				{
					rowHeight = GameView.lineHeight + 1 + 1;
					if (scriptCodes[pos] != 219 || blinkOn || pos == scriptPos)
					{
						int language;

						if ((language = selectedIndex) < 0)
						{
							language = 0;
						}

						drawItemRow(g, width / 2, top, w, rowHeight, pos, GameView.choiceTexts[GameView.captionVariants * (scriptCodes[pos] - 219) + GameView.stringFlags[language]]);
					}

					top += rowHeight;
					totalHeight += rowHeight;
				}

				// Drawing stops once the rows pass h, so the last row drawn can be partly hidden.
				if (totalHeight > h)
				{
					break;
				}

				pos = nextWrapped(pos);
			}

		}
		else
		{
			for (int i = 0; i < GameView.stringTable.length; i++)
			{
				rowHeight = GameView.lineHeight + 1 + 1;
				g.setClip(0, 0, width, height - (edgeMargin << 1));
				drawItemRow(g, width / 2, top, w, rowHeight, i, GameView.stringTable[i]);
				top += rowHeight;
			}

		}

		return top + (h - rowsHeight) / 2;
	}

	private static void updateCursor(long dt, int maxScriptWidth, int maxPanelHeight)
	{
		// The blink flips after every 500 ms of frame time.
		blinkTimer -= dt;
		if (blinkTimer < 0L)
		{
			blinkOn = !blinkOn;
			blinkTimer = 500L;
		}

		for (int i = 0; i < firedCount; i++)
		{
			switch (firedKeys[i])
			{
			case 4096:
			case 65568:
				if (acceptsSelect())
				{
					// On language pages the cursor row is the choice. It is saved, and scriptPos
					// goes to index 0, entry 217, which is what handleAction checks in states 0
					// and 5.
					if (currentState == 5 || currentState == 0)
					{
						savedSel = cursorRow;
						scriptPos = 0;
					}

					int targetState = !isInGame ? defaultCode : altCode;

					// Entry 102 opens targetState, the settings page for out of play or for in
					// play.
					if (scriptCodes[scriptPos] == 102)
					{
						if (targetState != -1)
						{
							enterState(targetState);
						}

						return;
					}

					// Selecting on the target page itself applies the choice under the cursor and
					// returns to the title menu (state 2) or, in play, to the in-game menu (state
					// 10). Page 3 is left to handleAction.
					if (currentState == targetState && targetState != 3)
					{
						if (currentState == 5)
						{
							selectAndEnter(savedSel, false);
						}
						else if (currentState == 4)
						{
							chooseSound(scriptCodes[scriptPos] == 104, false);
						}
						else if (currentState == 13)
						{
							World.select(scriptCodes[scriptPos] - 111);
							World.saveSettings();
						}

						if (!isInGame)
						{
							enterState(2);
							return;
						}

						enterState(10);
						return;
					}

					// A new game goes to state 9 when a saved game exists, to the question in
					// state 22 when hasSave is set and cheatFlags is not 1, and to the prompt
					// screen otherwise.
					if (scriptCodes[scriptPos] == 214)
					{
						hasContinue = World.hasRecord(0);

						if (hasContinue)
						{
							enterState(9);
							return;
						}

						if (hasSave && cheatFlags != 1)
						{
							enterState(22);
							return;
						}

						enterPlay(false, false);
						return;
					}

					handleAction();
				}
				break;

			case 16384:
				// Back does nothing on states 22 and 10, and otherwise returns to the previous
				// page if there is one.
				if (currentState == 22)
				{
					return;
				}

				if (currentState == 10)
				{
					return;
				}

				if (hasStack())
				{
					popState();
				}
				break;

			case 4194308:
				if (currentState != 5 && currentState != 0)
				{
					// At the top row, a list that fits wraps the cursor to the bottom row, while a
					// scrolling list lays out again around the new position with the cursor still
					// on row 0.
					movePrevAction(true);
					if (cursorRow - 1 < 0)
					{
						if (scrollingRows)
						{
							layoutRows(maxScriptWidth, maxPanelHeight, 0);
							break;
						}

						cursorRow = rowCount - 1;
						break;
					}

					cursorRow--;
					if (scrollingRows)
					{
						layoutRows(maxScriptWidth, maxPanelHeight, 0);
					}
					break;
				}

				// Language pages wrap over GameView.stringTable, and scriptPos follows the row.
				if (cursorRow <= 0)
				{
					cursorRow = GameView.stringTable.length - 1;
				}
				else
				{
					cursorRow--;
				}

				scriptPos = cursorRow;
				break;

			case 16777472:
				if (currentState != 5 && currentState != 0)
				{
					// Moving down past the bottom row wraps a list that fits to row 0, while a
					// scrolling list keeps the cursor at the bottom and lays out again.
					moveNextAction(true);
					if (cursorRow + 1 >= rowCount)
					{
						if (scrollingRows)
						{
							int textWidth = maxScriptWidth;
							if (currentState != 2)
							{
								textWidth -= 20;
							}

							int lineCount = GameView.getLineCount(scriptCodes[scriptPos], textWidth - 5 - 5);
							if (scriptCodes[scriptPos] == 219 || scriptCodes[scriptPos] == 220 || scriptCodes[scriptPos] == 221)
							{
								lineCount = 1;
							}

							// Moving down past the last visible row: cursorRow is reduced by the
							// extra lines of a multi-line entry so that it fits.
							cursorRow -= lineCount - 1;
							layoutRows(maxScriptWidth, maxPanelHeight, 0);
							break;
						}

						cursorRow = 0;
						break;
					}

					cursorRow++;
					if (scrollingRows)
					{
						layoutRows(maxScriptWidth, maxPanelHeight, 0);
					}
					break;
				}

				if (cursorRow >= GameView.stringTable.length - 1)
				{
					cursorRow = 0;
				}
				else
				{
					cursorRow++;
				}

				scriptPos = cursorRow;
				break;

			default:
				break;
			}
		}
	}

	private static void drawItemRow(Graphics g, int x, int y, int w, int h, int index, byte text[])
	{
		// The current language gets check icon 12 on the language page (state 5).
		drawHighlight(g, x - w / 2, y, w, h, index);
		GameView.drawText(g, text, x, y + 1 + h / 2, 3);
		int digitWidth = GameView.measureText(GameView.encodeText("0"));
		g.setClip(0, 0, width, height);
		if (currentState == 5 && index == selectedIndex)
		{
			g.drawImage(iconsLarge[12], x + GameView.measureText(GameView.stringTable[index]) / 2 + digitWidth, y + h / 2, Graphics.VCENTER | Graphics.LEFT);
		}
	}

	private static void resetSelection()
	{
		// Dropping the title images makes the next title-menu setup load its sprites and images
		// again; digit entry is also turned off.
		titleLeft = null;
		titleRight = null;
		setNumericInput(false);
	}

	private static int heightOf(int i)
	{
		// Number of lines list entry i takes at the list's text width.
		return GameView.getLineCount(listValues[i], listWidth - marginLeft - marginRight);
	}

	public static void setLayout(int layout)
	{
		// Padding presets for lists; layouts 2 and 3 are the same. Case 4 runs on into default,
		// which does nothing.
		switch (layout)
		{
		case 0:
			padTop = 0;
			padRight = 0;
			padBottom = 0;
			padLeft = 0;
			marginLeft = 0;
			marginRight = 0;
			drawListArrows = false;
			centerSingleEntry = false;
			break;

		case 1:
			padTop = 4;
			padRight = 2;
			padBottom = 6;
			padLeft = 6;
			marginLeft = 0;
			marginRight = 0;
			drawListArrows = true;
			centerSingleEntry = true;
			break;

		case 2:
			padTop = 2;
			padRight = 2;
			padBottom = 6;
			padLeft = 6;
			marginLeft = 5;
			marginRight = 5;
			drawListArrows = true;
			centerSingleEntry = true;
			break;

		case 3:
			padTop = 2;
			padRight = 2;
			padBottom = 6;
			padLeft = 6;
			marginLeft = 5;
			marginRight = 5;
			drawListArrows = true;
			centerSingleEntry = true;
			break;

		case 4:
			padTop = 2;
			padRight = 2;
			padBottom = 6;
			padLeft = 6;
			marginLeft = 2;
			marginRight = 2;
			drawListArrows = true;
			centerSingleEntry = true;

		default:
			break;
		}
	}

	/**
	 * Measures the entries and fits the list to them. If it scrolls but all lines would fit in
	 * less than maxH, it calls itself with that height; otherwise it takes maxW by maxH unless
	 * either already matches. Example: pads totalling 18, lineHeight 10, h 70, maxH 100 and six
	 * lines: pageSize 5 scrolls, the needed height of 78 is below 100, and the second call with 78
	 * fits all six lines.
	 */
	public static void setList(int values[], int w, int h, int maxW, int maxH, int lineGap)
	{
		scrollPos = 0;
		scrollTimer = 0L;
		listHeight = h;
		listWidth = w;
		listValues = values;
		scrollMax = 0;
		gap = lineGap;
		totalLines = 0;
		for (int i = 0; i < listValues.length; i++)
		{
			totalLines += heightOf(i);
			// Gap lines go between entries, not after the last. Example: entries of 3 and 2 lines
			// with gap 1 total 6 lines.
			if (listValues.length != 1 && i != listValues.length - 1)
			{
				totalLines += gap;
			}
		}

		pageSize = (listHeight - padTop - padRight - padBottom - padLeft) / GameView.lineHeight;
		scrollMax = totalLines - pageSize;

		startOffset = 0;
		// A scrolling list is centred by half the space under its last whole line.
		if (scrollMax > 0)
		{
			int usedHeight = padTop + padRight + padBottom + padLeft
							 + pageSize * GameView.lineHeight;
			startOffset = (listHeight - usedHeight) >> 1;

		}

		if (scrollMax > 0)
		{
			int neededHeight;
			if ((neededHeight = totalLines * GameView.lineHeight + padTop + padRight + padBottom + padLeft) < maxH)
			{
				setList(listValues, w, neededHeight, maxW, maxH, gap);
				return;
			}

			if (listHeight != maxH && listWidth != maxW)
			{
				setList(listValues, maxW, maxH, maxW, maxH, gap);
			}
		}
	}

	public static void updateList(long dt, int dir)
	{
		// The auto-scroll timer restarts every 600 ms, which blinks the down arrow.
		if (autoScroll)
		{
			scrollTimer += dt;
			if (scrollTimer > 600L)
			{
				scrollTimer = 0L;
			}
		}
		// Auto-scroll stops once the bottom is reached.
		if (autoScroll && scrollPos >= scrollMax)
		{
			autoScroll = false;
		}
		scrollBy(0, dir);
	}

	public static void scrollBy(int dx, int dy)
	{
		// Only vertical moves scroll, a whole page at a time. Up needs a full page above; down
		// goes on while scrollPos is below scrollMax. Example: with pageSize 5 and scrollMax 7,
		// down moves 0 to 5 to 10, and up moves back to 5 and then 0.
		if (dy == 0 || dx != 0)
		{
			return;
		}

		if (dy < 0 && scrollPos >= pageSize)
		{
			scrollPos -= pageSize;
		}
		if (dy > 0 && scrollPos < scrollMax)
		{
			scrollPos += pageSize;
		}
	}

	public static void drawList(Graphics g, int x, int y)
	{
		int left = x + marginLeft;
		int w = listWidth - marginRight - marginLeft;
		int top = y + padTop + padBottom;
		int h = listHeight - padLeft - padBottom - padTop - padRight;
		int rowY = top + startOffset;

		// A single entry that fits is centred in the list height.
		if (listValues.length == 1 && scrollMax <= 0 && centerSingleEntry)
		{
			int centeredY = rowY - padBottom + (listHeight - heightOf(0) * GameView.lineHeight >> 1);
			GameView.drawTextWrapped(g, listValues[0], left, centeredY, w, h, scrollPos, 3);
		}
		else
		{
			// acc is the line just past entry i, gap lines included. Entries that end at or above
			// scrollPos are skipped, and the first one that does not is drawn from skip lines in.
			// Example: entries of 3 and 2 lines, gap 1, scrollPos 2: entry 0 is drawn from its
			// third line and entry 1 in full.
			int skip = 0;
			int acc = 0;
			for (int i = 0; i < listValues.length; i++)
			{
				acc += heightOf(i);

				if (i > 0)
				{
					acc += gap;
				}

				if (scrollPos >= acc)
				{
					// When scrollPos sits exactly at the end of an entry, the gap after it still
					// takes space at the top.
					if (acc == scrollPos)
					{
						rowY += GameView.lineHeight * gap;
						h -= GameView.lineHeight * gap;
					}
				}
				else
				{
					skip = scrollPos - (acc - heightOf(i));
					if (skip < 0)
					{
						skip = 0;
					}

					// An entry is drawn only if the middle of its first line is inside the list.
					if (rowY + GameView.lineHeight / 2 <= y + listHeight - padLeft - padRight)
					{
						if (listValues[i] >= 0)
						{
							GameView.drawTextWrapped(g, listValues[i], left, rowY, w, h, skip, 6);
						}

						int nextY = rowY + GameView.lineHeight * (heightOf(i) - skip);
						int nextH = h - GameView.lineHeight * (heightOf(i) - skip);
						rowY = nextY + GameView.lineHeight * gap;
						h = nextH - GameView.lineHeight * gap;
					}
				}
			}

		}

		g.setClip(0, 0, width, height);
		if (drawListArrows)
		{
			// Arrows mark text above and below; during auto-scroll the down arrow shows only in
			// the second half of each 600 ms cycle.
			if (scrollPos > 0)
			{
				drawScrollUpArrow(g, x + (listWidth - 8) / 2, y);
			}

			if (scrollPos < scrollMax)
			{
				if (autoScroll && scrollTimer < 300L)
				{
					return;
				}

				drawScrollDownArrow(g, x + (listWidth - 8) / 2, y + listHeight - 6);
			}
		}
	}

	public static void setScript(short spt[])
	{
		// Shows a list given by the caller as state 25. The entries overwrite the 164 slots at the
		// end of the array and a -1 follows them, so at most five fit. The slot is found as the
		// first 164 left in the array, which fillScript puts back.
		currentState = 25;

		for (int i = 0; i < scriptCodes.length; i++)
		{
			if (scriptCodes[i] == 164)
			{
				scriptPos = i;
				break;
			}
		}

		scriptStart = scriptPos;

		for (int i = 0; i < spt.length; i++)
		{
			scriptCodes[scriptStart + i] = spt[i];
		}

		scriptCodes[scriptStart + spt.length] = -1;
		layoutCurrent();
	}

	/**
	 * Like the cursor moves in updateCursor, but also keeps Sfx.selectionIndex in step with the selection.
	 */
	public static void scrollSelection(int dx, int dy)
	{
		if (dy == 0)
		{
			return;
		}

		if (dx != 0)
		{
			return;
		}

		// Sfx.selectionIndex moves with the cursor, and is set to the row directly when the cursor
		// wraps in a list that fits.
		if (dy < 0)
		{
			movePrevAction(true);
			Sfx.selectionIndex--;
			if (cursorRow - 1 < 0)
			{
				if (scrollingRows)
				{
					layoutActions(width - 2 - 2 - 5 - 5);
				}
				else
				{
					cursorRow = rowCount - 1;
					Sfx.selectionIndex = cursorRow;
				}
			}
			else
			{
				cursorRow--;
			}
		}
		else
		{
			moveNextAction(true);
			Sfx.selectionIndex++;
			if (cursorRow + 1 >= rowCount)
			{
				if (scrollingRows)
				{
					layoutActions(width - 2 - 2 - 5 - 5);
					cursorRow = rowCount - 1;
				}
				else
				{
					cursorRow = 0;
					Sfx.selectionIndex = 0;
				}
			}
			else
			{
				cursorRow++;
			}
		}
	}

	public static void drawScriptPanel(Graphics g, int top, int w, int h)
	{
		// Draws with the scrolling or the plain row layout, whichever the last layout chose.
		if (scrollingRows)
		{
			drawScriptRowWrapped(g, top, w, h);
		}
		else
		{
			drawScriptRow(g, top, w, h);
		}
	}

	public static void fillScript()
	{
		// Refills the five slots before the final -1 with 164, undoing setScript.
		for (int i = scriptCodes.length - 6; i < scriptCodes.length - 1; i++)
		{
			scriptCodes[i] = 164;
		}

	}

	private static void clearPage()
	{
		// Forgets the collection pages and drops this frame's keys so they are not handled again.
		pageStarts = null;
		firedCount = 0;
	}

	private static void drawPage(Graphics g)
	{
		if (!stateReady)
		{
			return;
		}

		switch (stateTypes[currentState])
		{
		case 0:
		{
			// Plain menu: framed full screen, title, rows and soft keys; a scrolling list adds
			// arrows and centres its rows in the space left.
			drawFrame(g, 0, 0, width, height);
			drawStateTitle(g, width - 2 - 2, titleHeight);
			g.setClip(0, 0, width, height);
			int y = 0 + (titleHeight + 2 + 2);
			if (scrollingRows)
			{
				drawScrollUpArrow(g, (width - 8) / 2, y);
				y += 6;
				y += ((height - (edgeMargin << 1) - titleHeight) - (rowsHeight + 12)) / 2;
			}
			if (scrollingRows)
			{
				drawScriptRowWrapped(g, y, width - 2 - 2 - 5 - 5 - 10 - 10, height
									 - (edgeMargin << 1) - titleHeight);
			}
			else
			{
				drawScriptRow(g, y, width - 2 - 2 - 5 - 5 - 10 - 10, height - (edgeMargin << 1)
							  - titleHeight);
			}
			if (scrollingRows)
			{
				drawScrollDownArrow(g, (width - 8) / 2, height - (edgeMargin << 1));
			}
			drawSoftKeys(g);
			return;
		}

		case 1:
		{
			// Title menu: sky backdrop, the framed panel with its rows, tile columns at both sides
			// pushed out by sideTileShift, the title images above, and the random sprites below
			// the panel if they fit on screen.
			drawBackground(g);
			int y = panelY;
			drawSprites(g);
			drawFrame(g, panelX, panelY, panelW, panelH);
			y += 5;
			int top = 0;
			if (scrollingRows)
			{
				top = y;
				y += 6;
				y += (panelInnerH - (rowsHeight + 12)) / 2;
			}
			if (scrollingRows)
			{
				drawScriptRowWrapped(g, y, panelInnerW, panelInnerH);
			}
			else
			{
				drawScriptRow(g, y, panelInnerW, panelInnerH);
			}
			if (scrollingRows)
			{
				drawScrollUpArrow(g, (width - 8) / 2, top);
				drawScrollDownArrow(g, (width - 8) / 2, panelY + panelH - 5 - 6);
			}
			g.setClip(0, 0, width, height);
			if (tileTop != null && tileBottom != null && panelX >= 0)
			{
				int tileColHeight = tileTop.getHeight() + tileBottom.getHeight();
				for (int i = 0; i * tileColHeight < height; i++)
				{
					g.drawImage(tileTop, -sideTileShift, i * tileColHeight, Graphics.TOP | Graphics.LEFT);
					g.drawImage(tileBottom, -sideTileShift, tileTop.getHeight() + i * tileColHeight, Graphics.TOP | Graphics.LEFT);
					g.drawRegion(tileTop, 0, 0, tileTop.getWidth(), tileTop.getHeight(), 2, (width - tileTop.getWidth()) + sideTileShift, i * tileColHeight, Graphics.TOP | Graphics.LEFT);
					g.drawRegion(tileBottom, 0, 0, tileBottom.getWidth(), tileBottom.getHeight(), 2, (width - tileBottom.getWidth()) + sideTileShift, tileTop.getHeight() + i * tileColHeight, Graphics.TOP | Graphics.LEFT);
				}

			}
			g.drawImage(titleLeft, width / 2 - (titleLeft.getWidth() + titleRight.getWidth()) / 2, 2 + titleRight.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(titleRight, (width / 2 - (titleLeft.getWidth() + titleRight.getWidth()) / 2) + titleLeft.getWidth(), 2 + titleRight.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			if (markerSprite != null)
			{
				int x = edgeMargin;
				int spriteY = panelY + panelH + 21;
				if (spriteY < height + 5)
				{
					markerSprite.draw(g, x + 14, spriteY);
					cursorSprite.draw(g, x + 14, spriteY);
				}
			}
			drawSoftKeys(g);
			return;
		}

		case 2:
		{
			drawFrame(g, 0, 0, width, height);
			drawStateTitle(g, width - 2 - 2, titleHeight);
			int y = 0 + (titleHeight + 2 + 2);
			y++;
			drawList(g, 5, y);
			if (showPreview)
			{
				// The preview stands at the centre of the list and is drawn only if 28 pixels
				// remain above it.
				int listTop = y - padTop - padBottom;
				int previewY = listTop + (listHeight - heightOf(0) * GameView.lineHeight >> 1);
				if (previewY - 28 > 0)
				{
					World.pausePreview.sprite.draw(g, width / 2, previewY);
					if (GameScene.previewEffect.isVisible())
					{
						GameScene.previewEffect.draw(g, width / 2, previewY - 14);
					}
				}
			}

			drawSoftKeys(g);
			return;
		}

		case 3:
		{
			// Collection: a frame above a 45-pixel bottom box, up to one page of entries each with
			// a box at the right, and a scrolling text and a fixed text in the bottom box.
			g.setClip(0, 0, width, height);
			g.setColor(4437);
			g.fillRect(0, 0, width, height);
			drawFrame(g, 0, 0, width, height - 45);
			if (stateTitles[currentState] != -1)
			{
				GameView.drawTextWrapped(g, stateTitles[currentState], 7, 4, width - 2 - 2 - 5 - 5, titleHeight - 2 - 2, 0, 3);
			}
			g.setClip(0, 0, width, height);
			int y = 0 + titleHeight;
			if (pageIndex > 0)
			{
				drawScrollUpArrow(g, (width - 8) / 2, y);
			}
			int w = width - 2 - 2 - 5 - 5 - iconSize;
			y += titleHeight;
			// Each page holds entries from its start offset up to the next page's start. The last
			// page uses lastPageRows as its count.
			int pos = pageStarts[pageIndex];
			int itemCount = pageIndex < pageStarts.length - 1 ? pageStarts[pageIndex + 1] - pageStarts[pageIndex] : lastPageRows;
			for (int i = 0; i < itemCount; i++)
			{
				int index = pos - scriptStart;
				short actionCode = scriptCodes[pos];
				int rows = GameView.getLineCount(actionCode, w - 5 - 5);
				rowHeight = rows * GameView.lineHeight + 1 + 1;
				g.setClip(0, 0, width, height - (edgeMargin << 1));
				int boxX = width - iconSize;
				int boxY = y + 5;
				int boxW = iconSize / 2;
				int boxH = iconSize / 2;
				g.setColor(15699);
				g.fillRect(boxX, boxY, boxW, boxH);
				g.setColor(5402);
				g.drawLine(boxX, boxY, boxX, boxY + boxH);
				g.drawLine(boxX, boxY, boxX + boxW, boxY);
				g.setColor(95375);
				g.drawLine(boxX, boxY + boxH, boxX + boxW, boxY + boxH);
				g.drawLine(boxX + boxW, boxY, boxX + boxW, boxY + boxH);
				// An entry that is neither equipped nor owned shows its number followed by the
				// text of its code (371); other entries show their own text, and equipped ones add
				// icon 17 in the box.
				if (!World.isEquipped(index) && !World.isOwned(index))
				{
					String label = (new StringBuffer()).append(index + 1).append(GameView.getStringAt(actionCode)).toString();
					GameView.drawText(g, label, iconSize / 2, y + 1);
					y += rowHeight;
				}
				else
				{
					GameView.drawTextWrapped(g, actionCode, iconSize / 2, y + 1, w - 5 - 5, rowHeight - 1 - 1, 0, 6);
					y += rowHeight;
					g.setClip(0, 0, width, height - (edgeMargin << 1));
					if (World.isEquipped(index))
					{
						g.drawImage(iconsLarge[17], boxX + boxW / 2, boxY + boxH / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				pos = nextWrapped(pos);
			}

			if (pageIndex < pageStarts.length - 1)
			{
				drawScrollDownArrow(g, (width - 8) / 2, y);
			}
			g.setClip(0, 0, width, height);
			drawFrame(g, 0, height - 45, width, 45);
			GameView.drawTextAligned(g, collectionTextId, width - collectionScroll, height - 22 - 2, 6);
			GameView.drawTextAligned(g, 161, width / 2, height - 37, 3);

			drawSoftKeys(g);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Prepares the page for a layout kind; every path ends by marking the state ready.
	 */
	private static void setupState(int stateType)
	{
		stateReady = false;
		switch (stateType)
		{
		case 0:
			layoutCurrent();
			break;

		case 1:
		{
			// First entry only: it loads the title sprites and images while the loading worker runs. The
			// side and one of four variants are chosen at random and pick mirrored frames and
			// anchors.
			if (titleLeft == null)
			{
				// The first setup loads inside the worker bracket, so the loading screen shows
				// meanwhile.
				startWorker();

				hudSprite = Sprite.create(19);
				hudSprite.setFrame(4867);
				hudSprite.setAnchor(0);
				hudSprite.show();

				gaugeSprite = Sprite.create(16);
				gaugeSprite.setFrame(4097);
				gaugeSprite.setFrame(4098);
				gaugeSprite.setAnchor(0);
				gaugeSprite.show();

				Sprite.setBounds(0, 0, width, height);
				setLayout(3);
				int minFrameIdx = 0;
				byte side = (byte) (0 + (random.nextInt() & 0x7fffffff) % 2);
				byte spriteId = (byte) (0 + (random.nextInt() & 0x7fffffff) % 4);

				// Each side has four random variants that pick the frame numbers; side 0 uses
				// anchor 20 and side 1 uses anchor 26.
				switch (spriteId)
				{
				case 0:
					minFrameIdx = side == 0 ? 10005 : 10000;
					break;

				case 1:
					minFrameIdx = side == 0 ? 10004 : 9999;
					break;

				case 2:
					minFrameIdx = side == 0 ? 10003 : 9998;
					break;

				case 3:
					minFrameIdx = side == 0 ? 10002 : 9997;
					break;

				default:
					break;
				}
				cursorSprite = Sprite.createFromBytes(39, new byte[] {(byte) minFrameIdx, side == 0 ? (byte) 5 : (byte) 3}, -1L);
				cursorSprite.setFrame(side == 0 ? 9989 : 9987);
				cursorSprite.setFrame(minFrameIdx);

				int markerFrameIdx = side == 0 ? 9732 : 9731;
				markerSprite = Sprite.createFromBytes(38, new byte[] {(byte) markerFrameIdx, 1}, -1L);
				markerSprite.setFrame(9729);
				markerSprite.setFrame(markerFrameIdx);

				if (side == 0)
				{
					cursorSprite.setAnchor(20);
					markerSprite.setAnchor(20);
				}
				else
				{
					cursorSprite.setAnchor(26);
					markerSprite.setAnchor(26);
				}

				cursorSprite.show();
				cursorSprite.setVisible(false);
				markerSprite.show();
				markerSprite.setVisible(false);

				tileTop = GameView.loadSpriteImage((short) 17920);
				tileBottom = GameView.loadSpriteImage((short) 18176);
				titleLeft = GameView.loadSpriteImage((short) 17664);
				titleRight = GameView.loadSpriteImage((short) 17665);
				stopWorker();
			}

			// The panel starts at the width less one and a half tile widths, then widens to the
			// widest enabled choice text plus two icon widths and 4 pixels. Example: width 128,
			// tile 16 and a needed 110: the default is 104, the side shift is |3 - 4| = 1, and the
			// panel becomes 110 wide at x 9.
			panelX = tileTop.getWidth() * 3 / 4;
			panelW = width - tileTop.getWidth() * 3 / 2;
			sideTileShift = 0;
			int widthA = 0;
			int widthB = 0;
			int widthC = 0;

			if (GameView.choiceEnabled != null)
			{
				int i = selectedIndex;
				if (i < 0)
					i = 0;
				if (GameView.choiceEnabled[0])
					widthA = GameView.measureText(GameView.choiceTexts[0 * GameView.captionVariants + GameView.stringFlags[i]]);
				if (GameView.choiceEnabled[1])
					widthB = GameView.measureText(GameView.choiceTexts[1 * GameView.captionVariants + GameView.stringFlags[i]]);
				if (GameView.choiceEnabled[2])
					widthC = GameView.measureText(GameView.choiceTexts[2 * GameView.captionVariants + GameView.stringFlags[i]]);
			}

			int neededWidth = widthA > widthB ? widthA : widthB;
			neededWidth = widthC > neededWidth ? widthC : neededWidth;
			// A text as wide as the screen is capped there and gets no icon margin.
			neededWidth = neededWidth > width ? width : neededWidth;

			if (neededWidth != width)
				neededWidth += (iconsLarge[17].getWidth() << 1) + 2 + 2;

			if (panelW < neededWidth)
			{
				sideTileShift = (neededWidth - panelW) / 2 - tileTop.getWidth() / 4 > 0 ?
							   (neededWidth - panelW) / 2 - tileTop.getWidth() / 4 : -((neededWidth - panelW) / 2 - tileTop.getWidth() / 4);
			}

			panelW = neededWidth < panelW ? panelW : neededWidth;
			panelX = (width - panelW) / 2;
			// The panel sits 8 pixels below the title image. If it starts below height / 2 - 15 it
			// ends 15 pixels above the bottom; otherwise it is half the screen tall.
			panelY = titleRight.getHeight() + 8;
			panelH = (panelY > height / 2 - 15) ?
					 (height - panelY - 15) : height / 2;
			panelInnerW = panelW - 20;
			panelInnerH = panelH - 10;
			layoutScreen(panelInnerW, panelInnerH);
			setNumericInput(true);
			break;
		}

		case 2:
		{
			// Text pages show the list's entries as text ids: countActions of them, copied from
			// scriptStart on.
			int buffer[] = new int[countActions()];
			for (int i = 0; i < buffer.length; i++)
			{
				buffer[i] = scriptCodes[scriptStart + i];
			}

			// Out of play, state 8 without a saved game shows text 108 as its first entry.
			if (!isInGame && currentState == 8 && !hasContinue)
			{
				buffer[0] = 108;
			}

			int textW = width - 5 - 5;
			int textH = (height - (edgeMargin << 1) - (titleHeight + 2 + 2)) - 1 - 1;
			setList(buffer, textW, textH, textW, textH, 1);
			showPreview = false;

			// On in-game states 8 and 18, a random unit is previewed with a random pose,
			// out of four variants.
			if (isInGame && (currentState == 8 || currentState == 18))
			{
				// A random available unit, one of maxIdx + 1 choices, is copied into
				// World.pausePreview; -1 from nthAvailable means no preview.
				short maxIdx = World.maxAvailableIndex(false, false);
				int realIdx = World.nthAvailable(0 + (random.nextInt() & 0x7fffffff) % (maxIdx + 1));

				if (realIdx != -1)
				{
					showPreview = true;
					World.pausePreview.setIconId(World.units[realIdx].getIconId());
					World.pausePreview.xp = World.units[realIdx].xp;
					World.pausePreview.setLevel(World.units[realIdx].getLevel());
					World.pausePreview.setRank(World.units[realIdx].getRank());
					World.pausePreview.setPower(World.units[realIdx].getPower());
					World.pausePreview.setSpeed(World.units[realIdx].getSpeed());
					World.pausePreview.setCount(World.units[realIdx].getCount());
					World.pausePreview.setValue(World.units[realIdx].getValue());
					World.pausePreview.setCount(World.units[realIdx].getCount());
					World.pausePreview.setFlags(World.units[realIdx].getFlags());
					World.pausePreview.setActive(true);
					World.pausePreview.setState(9993, true);

					switch (0 + (random.nextInt() & 0x7fffffff) % 4)
					{
					case 1:
						World.pausePreview.setState(9994, true);
						World.pausePreview.setAnim(0, true);
						GameScene.previewEffect.reset();
						break;

					case 2:
						World.pausePreview.setState(9991, true);
						World.pausePreview.setAnim(8, true);
						GameScene.previewEffect.reset();
						break;

					case 3:
						World.pausePreview.setState(9990, true);
						World.pausePreview.setAnim(8, true);
						GameScene.previewEffect.setAnchor(0);
						GameScene.previewEffect.show();
						break;

					default:
						World.pausePreview.setAnim(10, true);
						GameScene.previewEffect.reset();
						break;
					}
				}
			}
			break;
		}

		case 3:
		{
			// Collection page: list 11 is filled with 33 entries and then split into pages.
			titleHeight = GameView.lineHeight * GameView.getLineCount(stateTitles[currentState], width - 2 - 2) + 2 + 2;

			if (iconsLarge == null)
			{
				loadIcons();
			}

			loadFrame();
			iconSize = iconsLarge[17].getHeight() * 3 / 2;

			// cursorRow is 0, so the walk back leaves pos on scriptStart.
			cursorRow = 0;
			scriptPos = scriptStart;
			int pos = scriptPos;

			for (int i = 0; i < cursorRow; i++)
			{
				pos = prevWrapped(pos);
			}

			// Entry j becomes text 301 + j when World has it equipped or owned, and 371 otherwise.
			for (int j = 0; j <= 32; j++)
			{
				if (!World.isEquipped(j) && !World.isOwned(j))
				{
					scriptCodes[pos] = 371;
				}
				else
				{
					scriptCodes[pos] = (short) (j + 301);
				}
				pos = nextWrapped(pos);
			}

			// First pass: count the pages needed for all entries
			int pageLines = 0;
			int pageCount = 1;
			rowHeight = 0;
			int j = scriptPos;
			// Rows per page come from the height left after one line, two title heights and the
			// 45-pixel bottom box. Example: height 160, lineHeight 10 and titleHeight 14 give (160
			// - 10 - 28 - 45) / 12 = 6.
			rowsPerPage = (height - GameView.lineHeight - (titleHeight << 1) - 45) / (GameView.lineHeight + 1 + 1);

			for (int i = 0; i <= 32; i++)
			{
				// A page is added whenever the running line count passes rowsPerPage, and the
				// count restarts with the entry that did not fit.
				pageLines += GameView.getLineCount(scriptCodes[j], width - 2 - 2 - 5 - 5 - iconSize - 5 - 5);
				if (pageLines > rowsPerPage)
				{
					pageCount++;
					pageLines = GameView.getLineCount(scriptCodes[j], width - 2 - 2 - 5 - 5 - iconSize - 5 - 5);
				}
				j = nextIndex(j);
			}

			// Second pass: record where each page starts
			pageIndex = 0;
			pageStarts = new int[pageCount];
			pageStarts[pageIndex++] = scriptPos;
			scrollingRows = false;
			int tpos = scriptPos;
			int headerHeight = 0;
			rowCount = 0;
			rowHeight = 0;
			int lineCount = 0;
			rowsPerPage = (height - GameView.lineHeight - (titleHeight << 1) - 45) / (GameView.lineHeight + 1 + 1);

			for (int i = 0; i <= 32; i++)
			{
				lineCount += GameView.getLineCount(scriptCodes[tpos], width - 2 - 2 - 5 - 5 - iconSize - 5 - 5);
				rowHeight = lineCount * GameView.lineHeight + 1 + 1;

				if (lineCount > rowsPerPage)
				{
					if (pageIndex == pageStarts.length - 1)
					{
						lastPageRows = 0;
					}
					// A new page starts at the entry that overflowed; scriptPos + rowCount is its
					// index because every entry of this list is allowed. lastPageRows is zeroed
					// when the last page starts, so it ends as that page's entry count.
					pageStarts[pageIndex++] = scriptPos + rowCount;
					headerHeight = 0;
					lineCount = GameView.getLineCount(scriptCodes[tpos], width - 2 - 2 - 5 - 5 - iconSize - 5 - 5);
				}

				headerHeight += rowHeight;
				rowCount++;
				lastPageRows++;
				tpos = nextIndex(tpos);
			}

			rowsHeight = headerHeight;
			pageIndex = 0;
			collectionTextId = World.getCollectionTextId();
			collectionScroll = 0;
			blinkStep = 0;
			blinkDir = 1;
			break;
		}

		default:
			break;
		}

		stateReady = true;
	}

	/**
	 * Handles per-frame input for the current page kind; fired masks are read here before run()
	 * clears them.
	 */
	private static void updateState(long dt)
	{
		switch (stateTypes[currentState])
		{
		case 0:
			updateCursor(dt, width - 2 - 2 - 5 - 5, height - (edgeMargin << 1) - titleHeight);
			return;

		case 1:
			updateCursor(dt, panelInnerW, panelInnerH);
			if (markerSprite != null)
			{
				cursorSprite.update(dt);
				markerSprite.update(dt);
			}
			return;

		case 2:
			if (showPreview)
			{
				World.pausePreview.sprite.update(dt);
				GameScene.previewEffect.update(dt);
			}

			for (int i = 0; i < firedCount; i++)
			{
				switch (firedKeys[i])
				{
				case 4096:
				case 65568:
					if (!acceptsSelect())
					{
						break;
					}
					// Select on text pages 18 and 8 sets World.dialogOpen to true and to false,
					// then saves the settings.
					if (currentState == 18)
					{
						World.dialogOpen = true;
						World.saveSettings();
					}
					if (currentState == 8)
					{
						World.dialogOpen = false;
						World.saveSettings();
					}

					// Page 9 drops the saved game, then asks in state 22 when hasSave is set and
					// cheatFlags is 0.
					if (currentState == 9)
					{
						if (hasContinue)
						{
							World.dropSavedGame();
						}
						if (hasSave && cheatFlags == 0)
						{
							enterState(22);
							return;
						}

					}
					handleAction();
					break;

				case 16384:
					if (hasStack())
					{
						popState();
					}
					break;

				case 4194308:
					updateList(dt, -1);
					break;

				case 16777472:
					updateList(dt, 1);
					break;

				default:
					break;
				}
			}

			return;

		case 3:
			// blinkStep climbs from 0 to 4, then falls to -1, turning at each end.
			if (blinkDir == 1)
			{
				blinkStep++;
				if (blinkStep > 3)
				{
					blinkDir = 0;
				}
			}
			else
			{
				blinkStep--;
				if (blinkStep < 0)
				{
					blinkDir = 1;
				}
			}

			// The bottom text scrolls left and restarts once it has travelled the screen width
			// plus its own width, less four spaces.
			if (collectionScroll > width + GameView.getTextWidth(collectionTextId) - 4 * GameView.spaceWidth)
			{
				collectionScroll = 0;

			}
			else if (dt > 0L)
			{
				// The step is 75 / dt pixels per frame: dt 65 gives 1, and any dt above 75 gives
				// 0.
				collectionScroll += 75L / dt;
			}

			for (int i = 0; i < firedCount; i++)
			{
				switch (firedKeys[i])
				{
				case 2048:
					// Mask 2048 closes the page only when toggleMenu opened it.
					if (paused)
					{
						toggleMenu();
						clearPage();
						return;
					}
					break;

				case 16384:
					// Back returns to the in-game menu when the page was opened from there, or
					// closes a page that toggleMenu opened.
					if (isInGame)
					{
						enterState(10);
					}
					else if (paused)
					{
						toggleMenu();
					}

					clearPage();
					return;

				case 262160:
					return;

				case 1048640:
					return;

				case 4194308:
					// Up and down turn pages and keep scriptPos on the page's first entry.
					if (pageIndex > 0)
					{
						pageIndex--;
						scriptPos = pageStarts[pageIndex];
					}

					break;

				case 16777472:
					if (pageIndex < pageStarts.length - 1)
					{
						pageIndex++;
						scriptPos = pageStarts[pageIndex];
					}

					break;

				default:
					break;
				}
			}
			break;

		default:
			break;
		}
	}

	private static void selectAndEnter(int index, boolean enter)
	{
		// Applies a language and saves the settings; with enter it opens the sound question (state
		// 1) with the history cleared.
		selectIndex(index);
		World.saveSettings();
		if (enter)
		{
			enterState(1);
			stackTop = -1;
		}
	}

	/**
	 * GameView.stringFlags[index] must exist, so index must be a valid language (an entry of GameView.stringTable).
	 */
	static void selectIndex(int index)
	{
		selectedIndex = index;
		GameView.setPackIndex(index);
		GameView.setCaptionVariant(index);
	}

	/**
	 * firstRun (the first-run sound prompt) starts the intro sequence. Otherwise, the music
	 * starts or stops only when the setting changes on a menu page.
	 */
	private static void chooseSound(boolean sound, boolean firstRun)
	{
		boolean prevSound;
		// prevSound lets a menu page start the music only when sound turns on.
		prevSound = soundOn;
		soundOn = sound;
		World.saveSettings();

		if (firstRun)
		{
			GameView.setSoftKeys();
			GameView.setBackSoftKey();
			GameView.loadScriptData();
			GameView.startIntroSequence();
			gameState = 4;
			stackTop = -1;
			return;
		}

		// Only on a menu page (gameState 8) does the change start or stop sound 0.
		if (gameState == 8)
		{
			if (soundOn && !prevSound)
				playSound(0);
			else if (!soundOn)
				stopSound(0);
		}
	}

	static void setSoundOnFlag(boolean flag)
	{
		soundOn = flag;
	}

	static boolean isSoundOnFlag()
	{
		return soundOn;
	}

	/**
	 * loadAtOnce selects mode 4 and loads at once (gameState 10). Otherwise it goes through
	 * the prompt screen (gameState 11).
	 */
	private static void enterPlay(boolean flag, boolean loadAtOnce)
	{
		// Stops the menu music before leaving the menus.
		stopSound(0);
		if (loadAtOnce)
		{
			menuMode = 4;
		}
		else
		{
			menuMode = 2;
		}
		pendingSwitch = false;
		if (!loadAtOnce)
		{
			gameState = 11;
		}
		else
		{
			gameState = 10;
		}
		resetSelection();
	}

	private static void leaveGame()
	{
		// Leaves from a menu. It saves the game from play unless cheatFlags is non-zero or script
		// 67 runs, clears World.dialogOpen out of play or ends the session in play, frees the
		// icons, and starts the exit sequence (gameState 5), after which run() quits.
		GameView.pausePlayback();
		if (isInGame && cheatFlags == 0 && EventScript.getScriptId() != 67)
		{
			World.saveGame();
		}
		if (!isInGame)
		{
			World.dialogOpen = false;
			World.saveSettings();
		}
		else
		{
			World.endSession();
		}

		if (iconsSmall != null)
		{
			for (int i = 0; i < iconsSmall.length; i++)
			{
				iconsSmall[i] = null;
			}

			iconsSmall = null;
		}

		if (iconsLarge != null)
		{
			for (int i = 0; i < iconsLarge.length; i++)
			{
				iconsLarge[i] = null;
			}

			iconsLarge = null;
		}

		GameView.setSoftKeys();
		GameView.setBackSoftKey();
		GameView.loadScriptData();
		GameView.startExitSequence();
		gameState = 5;
	}

	private static void resumeTitle()
	{
		// Returns to play: play masks, gameState 3, the menu flags cleared, World and Sfx resumed,
		// the board editor closed if open, and icons 13 and 22 on the soft keys.
		selectKeyMasks(0);
		gameState = 3;
		GameView.resetTileView();
		isInGame = false;
		paused = false;
		World.resumePlay();
		Sfx.reset();
		if (BoardScreen.mode == 2)
		{
			BoardScreen.closeEditor();
		}

		setButtons(13, 22);
	}

	/**
	 * Returns from play to the title menu while the loading worker runs. gameState is a value run() ignores
	 * while packs change. History is reset so back cannot return into the game.
	 */
	static void restartGame()
	{
		startWorker();
		gameState = -2000;
		refreshSound();
		GameView.unloadPack(0);
		GameView.unloadPack(6);
		GameView.unloadPack(2);
		GameView.unloadPack(7);
		GameView.loadPack(5);
		// Saving follows leaveGame's rule; a pending pause request instead sets the paired menu
		// masks and drops the saved game.
		if (!pauseRequested)
		{
			if (cheatFlags == 0 && EventScript.getScriptId() != 67)
			{
				World.saveGame();
			}
		}
		else
		{
			selectKeyMasks(1);
			World.dropSavedGame();
		}
		pauseRequested = false;

		World.endSession();
		isInGame = false;
		resetScript();
		enterState(2);
		// The music starts and the title menu is set up before the worker stops.
		playSound(0);
		gameState = 8;
		stopWorker();
	}

	/**
	 * 0 uses defaultKeyMask in mode 2; 1 uses pairedKeyMask and 2 uses menuKeyMask, both in mode 0.
	 * Any other id keeps the current masks but switches to mode 0.
	 */
	public static void selectKeyMasks(int id)
	{
		if (id == 0)
		{
			setKeyMasks(defaultKeyMask);
			setKeyMode(2);
			return;
		}
		if (id == 2)
		{
			setKeyMasks(menuKeyMask);
		}
		else if (id == 1)
		{
			setKeyMasks(pairedKeyMask);
		}
		setKeyMode(0);
	}

	public static void clearKeys()
	{
		// Passing through mode 0 empties the queue, and the previous mode then returns.
		byte savedMode = keyMode;
		setKeyMode(0);
		setKeyMode(savedMode);
		firedCount = 0;
	}

	/**
	 * Turns this frame's fired masks into one move and one key code for the board or an
	 * EventScript screen. Directions add to moveX and moveY, so two digits in one frame combine,
	 * and the last key code wins. Action masks zero the move and set firedCount to 0, which ends
	 * the loop. Example: masks 4 and 64 in one frame give move (1, -1) and key 15.
	 */
	public static void dispatchKeys()
	{
		int moveX = 0;
		int moveY = 0;
		int key = 0;

		for (int i = 0; i < firedCount; i++)
		{
			switch (firedKeys[i])
			{
			case 2:
				key = 10;
				moveX--;
				moveY--;
				break;

			case 4:
			case 4194304:
				key = 11;
				moveY--;
				break;

			case 8:
				key = 12;
				moveX++;
				moveY--;
				break;

			case 16:
			case 262144:
				key = 13;
				moveX--;
				break;

			case 64:
			case 1048576:
				key = 15;
				moveX++;
				break;

			case 128:
				key = 16;
				moveX--;
				moveY++;
				break;

			case 256:
			case 16777216:
				key = 17;
				moveY++;
				break;

			case 512:
				key = 18;
				moveX++;
				moveY++;
				break;

			case 1:
				key = 9;
				moveX = 0;
				moveY = 0;
				firedCount = 0;
				break;

			case 32:
			case 65536:
				key = 4;
				moveX = 0;
				moveY = 0;
				firedCount = 0;
				break;

			case 1024:
				key = 8;
				moveX = 0;
				moveY = 0;
				firedCount = 0;
				break;

			case 2048:
				key = 7;
				moveX = 0;
				moveY = 0;
				firedCount = 0;
				break;

			case 4096:
				key = 5;
				moveX = 0;
				moveY = 0;
				firedCount = 0;
				break;

			case 16384:
				key = 6;
				moveX = 0;
				moveY = 0;
				firedCount = 0;
				break;
			}
		}

		// Routing follows gameState: 14 and 15 go to EventScript, and any other state goes to
		// BoardScreen.
		if (moveX != 0 || moveY != 0 || key != 0)
		{
			if (gameState == 14)
			{
				EventScript.onKey(key);
			}
			else if (gameState == 15)
			{
				EventScript.onTransitionKey(moveX, moveY, key);
			}
			else
			{
				BoardScreen.handleKey(moveX, moveY, key);
			}
		}

		firedCount = 0;
	}

	/**
	 * Works like dispatchKeys for single-bit masks only and always sends to BoardScreen; here the
	 * action masks keep the move gathered so far.
	 */
	public static void dispatchKeysSimple()
	{
		int moveX = 0;
		int moveY = 0;
		int key = 0;

		for (int i = 0; i < firedCount; i++)
		{
			switch (firedKeys[i])
			{
			case 2:
				key = 10;
				moveX--;
				moveY--;
				break;

			case 4:
				key = 11;
				moveY--;
				break;

			case 8:
				key = 12;
				moveX++;
				moveY--;
				break;

			case 16:
				key = 13;
				moveX--;
				break;

			case 64:
				key = 15;
				moveX++;
				break;

			case 128:
				key = 16;
				moveX--;
				moveY++;
				break;

			case 256:
				key = 17;
				moveY++;
				break;

			case 512:
				key = 18;
				moveX++;
				moveY++;
				break;

			case 1:
				key = 9;
				firedCount = 0;
				break;

			case 32:
				key = 4;
				firedCount = 0;
				break;

			case 1024:
				key = 8;
				firedCount = 0;
				break;

			case 2048:
				key = 7;
				firedCount = 0;
				break;

			case 4096:
				key = 5;
				firedCount = 0;
				break;

			case 16384:
				key = 6;
				firedCount = 0;
				break;
			}
		}

		if (moveX != 0 || moveY != 0 || key != 0)
		{
			BoardScreen.handleKey(moveX, moveY, key);
		}

		firedCount = 0;
	}

	public static void playSound(int sfxId)
	{
		// Nothing plays while sound is off. Each id maps to a GameView playback id and a second
		// argument of 1 or -1; ids 2, 3, 5, 6 and 9 and any unlisted id do nothing.
		if (!soundOn)
		{
			return;
		}
		switch (sfxId)
		{
		default:
			break;

		case 0:
			GameView.queuePlayback(32768, 1);
			break;

		case 1:
			GameView.queuePlayback(32769, -1);
			break;

		case 7:
			GameView.queuePlayback(32774, -1);
			break;

		case 8:
			GameView.queuePlayback(32770, -1);
			break;

		case 10:
			GameView.queuePlayback(32773, 1);
			break;

		case 4:
			GameView.queuePlayback(32771, -1);
			break;

		case 11:
			GameView.queuePlayback(32772, 1);
			break;

		case 2:
		case 3:
		case 5:
		case 6:
		case 9:
			return;
		}
	}

	public static void stopSound(int sfxId)
	{
		// Stops whether or not sound is on, with the same id mapping as playSound.
		switch (sfxId)
		{
		default:
			break;

		case 0:
			GameView.queueStop(32768);
			break;

		case 1:
			GameView.queueStop(32769);
			break;

		case 7:
			GameView.queueStop(32774);
			break;

		case 8:
			GameView.queueStop(32770);
			break;

		case 10:
			GameView.queueStop(32773);
			break;

		case 4:
			GameView.queueStop(32771);
			break;

		case 11:
			GameView.queueStop(32772);
			break;

		case 2:
		case 3:
		case 5:
		case 6:
		case 9:
			return;
		}
	}

	/**
	 * Pauses playback when sound is on; refreshSoundA and refreshSoundB do the same.
	 */
	private static void refreshSound()
	{
		if (soundOn)
		{
			GameView.pausePlayback();
		}
	}

	public static void refreshSoundA()
	{
		if (soundOn)
		{
			GameView.pausePlayback();
		}
	}

	public static void refreshSoundB()
	{
		if (soundOn)
		{
			GameView.pausePlayback();
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The unchecked cast is erased, so the original throwable is thrown as it is; the return
		// type lets callers write throw rethrowUnchecked(...).
		throw (T) thrown;
	}

	// ---------------------------------------------------------------------------------------------
	// Backdrop copy, redraw requests and shared image loading used by the other classes.
	// ---------------------------------------------------------------------------------------------

	/**
	 * Off-screen copy of the sky backdrop (drawBackground) that the pause screen
	 * (GameView.drawPauseScreen) shows behind its text. backgroundLayer is the Graphics of that
	 * image, backgroundIndex the pulseFrame it was drawn with (-1 = not drawn), backgroundMode 2
	 * while the copy exists (GameView.checkPendingActions redraws it in full on resume), 0 without.
	 */
	public static Image backgroundImage;
	public static Graphics backgroundLayer;
	public static int backgroundIndex = -1;
	public static int backgroundMode = 0;
	/**
	 * Running total of the dirty rectangles GameView records; a statistic nothing reads.
	 */
	public static int dirtyRectCounter = 0;
	/**
	 * A full redraw asked for while the game was paused; GameView.checkPendingActions runs it
	 * with refresh(1) on resume and clears the flag.
	 */
	public static boolean pendingRefresh = false;

	/**
	 * Fills the rectangle with the backdrop: the off-screen copy when there is one, otherwise the
	 * sky drawn directly. Leaves the clip on the rectangle.
	 */
	public static void drawBackground(Graphics g, int x, int y, int w, int h)
	{
		if (backgroundImage != null)
		{
			g.setClip(x, y, w, h);
			// The copy is drawn whole at the origin, and the clip limits it to the rectangle.
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			drawBackground(g);
		}

		g.setClip(x, y, w, h);
	}

	/**
	 * Creates the off-screen backdrop at the current screen size (again if the size changed) and
	 * draws it.
	 */
	public static void resetBackground()
	{
		// A copy at the old size is replaced, and the drawn index is reset before the full redraw
		// below.
		if (backgroundImage == null || backgroundImage.getWidth() != width || backgroundImage.getHeight() != height)
		{
			backgroundImage = Image.createImage(width, height);
			backgroundLayer = backgroundImage.getGraphics();
		}

		backgroundIndex = -1;
		backgroundMode = 2;
		refreshBackground(true);
	}

	/**
	 * Redraws the off-screen backdrop: always when full is set, otherwise only when the sky colour
	 * (pulseFrame) changed since it was drawn.
	 */
	public static void refreshBackground(boolean full)
	{
		if (backgroundLayer == null)
		{
			return;
		}

		if (full || backgroundIndex != pulseFrame)
		{
			drawBackground(backgroundLayer);
			backgroundIndex = pulseFrame;
		}
	}

	/**
	 * The sky and hills of drawBackground without its backdrop image and sprites, which the
	 * caller (MatchGame mode 1) draws itself at its own positions.
	 */
	public static void paintBackdrop(Graphics g)
	{
		// The three fields are cleared only for this call; finally puts them back even if drawing
		// throws.
		Image savedBackdrop = backdrop;
		Sprite savedHud = hudSprite;
		Sprite savedGauge = gaugeSprite;
		backdrop = null;
		hudSprite = null;
		gaugeSprite = null;
		try
		{
			drawBackground(g);
		}
		finally
		{
			backdrop = savedBackdrop;
			hudSprite = savedHud;
			gaugeSprite = savedGauge;
		}
	}

	/**
	 * Loads one set of the shared interface images if it is missing: 0 the frame pieces, 1 the
	 * bars and icons, 2 the backdrop picture that MatchGame draws in mode 1 (BoardScreen.init asks
	 * for set 2 before it checks the icons itself).
	 */
	public static void loadImages(int set)
	{
		switch (set)
		{
		case 0:
			loadFrame();
			break;

		case 1:
			if (iconsLarge == null)
			{
				loadIcons();
			}
			break;

		case 2:
			if (backdrop == null)
			{
				backdrop = GameView.loadSpriteImage((short) 18432);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Whether BoardScreen creates the guide arrows of the tutorial. The game is played with the
	 * keys on every device, so they are always wanted.
	 */
	public static boolean hasArrows()
	{
		return true;
	}

	/**
	 * Redraw request. Mode 1 also marks the whole board view dirty, so the next frame repaints
	 * every tile (only in play, where the board exists).
	 */
	public static void refresh(int mode)
	{
		if (mode == 1 && gameState == 3)
		{
			GameView.markDirty();
		}

		// Before the constructor runs there is no canvas to repaint.
		if (instance != null)
		{
			instance.repaint();
		}
	}

	/**
	 * Full-frame redraw (BoardScreen while a mini-game runs). While paused it is kept for resume.
	 */
	public static void repaintFull()
	{
		if ((stateFlags & 3) == 3)
		{
			pendingRefresh = true;
			return;
		}

		refresh(1);
	}
}
