/*
 * Supplies the game's drawing and resource services as static state: a bitmap font that turns
 * strings into glyph-code bytes and measures, wraps and draws them; packs of texts; save records;
 * a music worker loop; two scripted slide sequences; indexed PNGs assembled from packed image
 * data; and a scrolling tile map drawn through a wrapping back buffer with dirty rectangles. Text
 * bytes use 254 for a line break and 255 plus an id for a value filled in by getDynamicText when
 * drawn. encodeText needs the font loaded first. Music requests reach playbackLoop through
 * single-slot pending fields that callers wait on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView {

    /**
     * Codes set by initDelimiters from the loaded font; both are 0 until it runs, and code 0 is
     * the digit '0' once allocateTables has built the character table.
     */
    private static byte openDelim;    // [
    private static byte closeDelim;   // ]
    /**
     * Scratch references used only inside drawTileLayer for the current cell's base entry and
     * overlay triples.
     */
    private static short[] currentTile;
    private static short[] currentOverlays;
    /**
     * Per-glyph metrics indexed by glyph code, which is the character's position in charTable: box
     * width and height, top as the height above the baseline, and offX/offY locating the glyph in
     * fontImage, read back masked with 255 so 0 to 255.
     */
    private static byte[] glyphWidth;
    private static byte[] glyphHeight;
    private static byte[] glyphTop;
    private static byte[] glyphOffX;
    private static byte[] glyphOffY;
    /**
     * -1 marks a plain glyph; any other value is the index of the first of two consecutive entries
     * in pairChars, pairX and pairY that make up a composite glyph.
     */
    private static short[] glyphSlot;
    /**
     * Two entries per composite glyph: each part's glyph code and its x and y offset from the
     * composite's origin.
     */
    private static byte[] pairChars;
    private static byte[] pairX;
    private static byte[] pairY;
    private static Image fontImage;
    /**
     * Distance from the top of a text line to its baseline; drawBytes adds it to y, so callers
     * pass the line's top.
     */
    private static int ascent;
    /**
     * Pixels added after every glyph when measuring and drawing; setDefaultFont sets it to 1, and
     * it is part of the key of each cached wrap layout.
     */
    private static int charSpacing;
    /**
     * Cache of dynamic values, one entry per id 0 to 28 of getDynamicText: the last string, its
     * encoded bytes and its pixel width.
     */
    private static byte[][] cachedBytes = new byte[29][];
    private static int[] cachedWidths = new int[29];
    private static String[] cachedKeys = new String[29];
    /**
     * Maps glyph code to character; a character's code is its index here, handed out in first-seen
     * order by indexOfChar while the font loads.
     */
    private static char[] charTable;
    /**
     * -1 until loadFontData finishes, then 0; getLineBreaks stores it in each layout header and
     * rewraps when it differs.
     */
    private static int loadState = -1;
    private static int charCount;
    /**
     * Glyph count from the font file plus 2; readGlyphTable reads records for 2 up to glyphTotal -
     * 1.
     */
    private static int glyphTotal;
    /**
     * Set when the font file starts with the marker checked in loadFontData; only then are
     * composite glyphs and their pair arrays present.
     */
    private static boolean extendedFont;
    private static int extraGlyphs;
    public static byte spaceWidth;
    public static int lineHeight;
    /**
     * Expanded bytes of texts holding dynamic values, indexed by the same slot as lineCache;
     * resolveText compares a new expansion against it to decide whether the wrap must be redone.
     */
    private static byte[][] segmentCache;
    /**
     * Ring of the last five text ids seen by checkDynamicCache, each with bit 15 set when that
     * text holds a dynamic escape; -1 marks an empty entry.
     */
    private static short[] recentTexts;
    private static int recentNext = 0;
    /**
     * Encoded texts by global id, 501 entries, filled by loadPack and cleared by unloadPack; an
     * entry is null while its pack is not loaded.
     */
    private static byte[][] textBlocks;
    /**
     * Number appended to PACK to name the resource loadPack reads; changed by setPackIndex.
     */
    private static byte packId;
    /**
     * Three tables of 17 entries: [pack] holds the packId the pack was loaded from or -1, [pack +
     * 17] its first text id and [pack + 34] its text count, which unloadPack needs to clear the
     * same range.
     */
    private static short[] packInfo = new short[51];
    /**
     * Ten wrap layouts keyed by the text id in entry 0, laid out as described at getLineBreaks; a
     * slot holding only [id, -1] is a placeholder that forces a rewrap. lineCacheNext is the slot
     * to evict next, round-robin.
     */
    private static short[][] lineCache = new short[10][];
    private static byte lineCacheNext = 0;
    public static byte[][] stringTable;
    public static int[] stringFlags;
    public static boolean packLoaded;
    /**
     * Once set by a failed write it stays set, and readRecord and writeRecord then return at once.
     */
    private static boolean saveFailed = false;
    /**
     * 0 idle, 1 after a failed write, 2 while updateSaveState waits for key 32 to be fired.
     */
    public static byte saveState = 0;
    private static int[] savedKeys = null;
    /**
     * Gates for play requests: the first for requests with bit 15 set, the second for those
     * without; both start true.
     */
    private static boolean allowHighPriority = true;
    private static boolean allowLowPriority = true;
    /**
     * True between suspendPlayback and resumePlayback; while set, new play requests are dropped
     * and the worker stays held.
     */
    private static boolean playbackStopped = false;
    /**
     * Track word of the current track or -1: bits 0 to 8 choose resource so plus that number, bits
     * 13 and 14 the entry of mimeTypes, bit 15 priority.
     */
    private static int currentTrack = -1;
    private static Player player;
    private static InputStream trackStream;
    private static int currentType;
    private static boolean loopPlayback = false;
    /**
     * Plays still due for the current track; playbackLoop restarts a stopped player while
     * decrementing this leaves a nonzero value.
     */
    private static int loopCount;
    private static String[] mimeTypes = {"audio/midi", "audio/midi"};
    private static SoundThread soundThread;
    /**
     * Handshake with playbackLoop: workerReady is true only while the worker sleeps between
     * passes, workerPaused keeps it sleeping, and clearing workerRunning ends the loop after the
     * current pass.
     */
    private static boolean workerReady = false;
    private static boolean workerPaused = false;
    private static boolean workerRunning;
    /**
     * Single-slot requests read by playbackLoop, -1 meaning empty; callers wait for the slot to
     * empty before writing, and the worker empties it after acting.
     */
    private static int pendingTrack = -1;
    private static int pendingLoops = 0;
    private static int pendingStop = -1;
    private static boolean platformRequested;
    /**
     * Text ids, set by setSoftKeys and setBackSoftKey, drawn in the link prompt and on the soft
     * key bars.
     */
    private static int linkPromptText;
    private static int softKeyLeft;
    private static int softKeyRight;
    /**
     * Caption timing in milliseconds: textTimer counts down the page's display time, textDuration
     * is the timer value the next scroll step is measured from, and waitTimer drives the scroll on
     * a menu page.
     */
    private static boolean textDone;
    private static long textTimer;
    private static long textDuration;
    private static long waitTimer;
    /**
     * First palette colour of the current slide image, used to fill the screen around it.
     */
    private static int backgroundColor;
    /**
     * Page shown in state 2 after a menu choice with an empty URL.
     */
    private static byte pendingPage;
    public static Image slideImage;
    /**
     * True when the next updateAnimation must load the current page's image; set by
     * resetAnimationTimer.
     */
    private static boolean needLoadBackground;
    /**
     * Set once a slide page has been drawn and cleared when a new one loads, so keys pressed
     * before the page appears do nothing.
     */
    private static boolean inputReady;
    private static boolean sequenceDone;
    /**
     * Written by drawSoftKeyBar during drawing and read by drawCaptionBar to place the caption
     * above the bar, so the bar must be drawn first in a frame.
     */
    private static boolean hasSoftKeyBar;
    private static int textX;
    private static int textWidth;
    private static int captionVariant;
    /**
     * 0 while the next page loads (updateAnimation then switches back to previousState), 1 and 3
     * the two step lists, 2 a menu page, 4 the link prompt.
     */
    private static byte sequenceState;
    private static byte previousState;
    /**
     * Index into the running list's page, jump and auto-advance arrays.
     */
    private static int sequenceStep;
    private static byte imageCount;
    /**
     * Number of caption texts per page; captions and choiceTexts hold them at page *
     * captionVariants + variant.
     */
    public static byte captionVariants;
    private static byte captionedPageCount;
    private static byte extraImageCount;
    private static byte introStepCount;
    private static byte exitStepCount;
    private static String[] imageNames;
    private static String[] pageUrls;
    private static String pendingUrl;
    private static byte[][] captions;
    public static boolean[] choiceEnabled;
    private static byte[] choicePages;
    public static byte[][] choiceTexts;
    private static String[] choiceUrls;
    private static byte[] introPages;
    private static byte[] introJumps;
    private static boolean[] introAutoAdvance;
    private static byte[] exitPages;
    private static byte[] exitJumps;
    private static boolean[] exitAutoAdvance;
    /**
     * Per palette: byte 0 is the length of the trailing alpha pairs, read unsigned, followed by
     * the colour bytes, four checksum bytes and the (colour index, alpha) pairs.
     */
    private static byte[][] paletteData;
    /**
     * Per palette and style, a run of 5-byte changes: colour index, three colour bytes and an
     * alpha value.
     */
    private static byte[][][] styleData;
    /**
     * pngBuffer receives the assembled PNG; rawBuffer holds one packed image with width, height
     * and palette in bytes 0 to 2, pixel rows from byte 4, then 8 checksum bytes.
     */
    private static byte[] pngBuffer;
    private static byte[] rawBuffer;
    private static int pngPos;
    private static int chunkStart;
    /**
     * 29 fixed bytes that start every assembled image; buildImage writes the width into offset 19,
     * the height into 23 and a checksum of bytes 12 to 28 right after them.
     */
    private static byte[] pngHeader = new byte[]{(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10, (byte) 0, (byte) 0, (byte) 0, (byte) 13, (byte) 73, (byte) 72, (byte) 68, (byte) 82, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 8, (byte) 3, (byte) 0, (byte) 0, (byte) 0};
    /**
     * Fixed 12 bytes appended after the image data to end every assembled image.
     */
    private static byte[] pngFooter = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68, (byte) 174, (byte) 66, (byte) 96, (byte) 130};
    /**
     * Fill colour for each redrawn map area, read from the map file.
     */
    private static int clearColor;
    public static boolean fullRedraw = false;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Up to 50 dirty areas as x, y, width, height relative to the viewport; the first dirtyCount
     * are in use.
     */
    private static short[][] dirtyRects = new short[50][4];
    private static byte dirtyCount = 0;
    /**
     * Back buffer size and its wrap point: the buffer pixel at (bufferOffsetX, bufferOffsetY) is
     * the one shown at the viewport's top-left corner.
     */
    private static short bufferWidth;
    private static short bufferHeight;
    private static short bufferOffsetX;
    private static short bufferOffsetY;
    /**
     * Set when the camera moved too far for strip redraws or a map was loaded; applyScroll then
     * rebuilds the whole buffer.
     */
    private static boolean needsFullRedraw;
    /**
     * Timed camera move: scrollDelay is -2 idle, -1 just finished, or the milliseconds left;
     * speeds are pixels per second, accumulators hold milliseconds not yet turned into pixels, and
     * deltas are the pixels applyScroll subtracts from the camera.
     */
    private static int scrollDeltaX;
    private static int scrollDeltaY;
    private static long scrollDelay;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int scrollAccumX;
    private static int scrollAccumY;
    private static int tileCount;
    /**
     * Per tile: source entry in image file 0, transform flag for mapFlagToTransform, and style
     * byte or -1.
     */
    private static short[][] tileInfo;
    private static Image[] tileImages;
    /**
     * Per cell definition: cellBases[c][0] is the base tile or -1, and cellOverlays[c] holds
     * triples of tile (or -1), x offset and y offset.
     */
    private static short[][] cellBases;
    private static short[][] cellOverlays;
    private static short cellCount;
    /**
     * Two shorts per map cell, row-major with mapWidth cells per row: the cell definition index,
     * read unsigned, and a flags word.
     */
    private static short[] mapCells;
    public static short mapHeight;
    public static short mapWidth;
    /**
     * Map-to-buffer offset: the cell at column c, row r is drawn at cameraX + 16c, cameraY + 16r
     * before any wrap shift.
     */
    public static int cameraX;
    public static int cameraY;
    public static int viewportX = 0;
    public static int viewportY = 0;
    private static int viewportWidth;
    private static int viewportHeight;
    /**
     * Where the back buffer is drawn on screen, and where its wrapped copies go, one viewport
     * width or height further.
     */
    private static int drawX = 0;
    private static int drawY = 0;
    private static int wrapX;
    private static int wrapY;
    /**
     * Style key handed to loadImagesByIndex; -1 leaves every palette unchanged.
     */
    private static long tileStyleKey = -1L;
    /**
     * Per tile, the sprite ids listed for it in resource t; getTileSprite returns the first.
     */
    private static short[][] tileSprites;

    /**
     * Needs the font loaded with both characters present, because encodeText returns null for an
     * unknown character and indexing that result would throw.
     */
    public static void initDelimiters() {
        openDelim  = GameView.encodeText("[")[0];
        closeDelim = GameView.encodeText("]")[0];
    }

    /**
     * -2 is the idle value tested by updateScrolling and isScrolling; zeroed speeds stop any move
     * still running.
     */
    public static void resetScroll() {
        scrollDelay = -2L;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
        setScrollTarget(scrollTargetX, scrollTargetY, 0L);
    }

    public static long getScrollDelay() {
        return scrollDelay;
    }

    public static Image getImage(int index) {
        return tileImages[index];
    }

    /**
     * A missing or unreadable image is ignored, leaving fontImage as it was; allocateTables has
     * already set it to null.
     */
    private static void loadFontImage(int index) {

        String name = "fn" + index + ".png";
        try {
            fontImage = Image.createImage("/" + name);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the glyph records after the header: a plain glyph is a char and five bytes, a
     * composite a char, three bytes and two parts of char, x and y. Codes come from indexOfChar,
     * not from file order. Any read error ends the table silently, leaving the remaining glyphs
     * zero-sized.
     */
    private static void readGlyphTable(DataInputStream in) {
        short slot = 0;

        try {
            glyphTotal = in.readShort();
            glyphTotal += 2;
            // A composite count follows only in fonts with the extended header.
            if (extendedFont) {
                extraGlyphs = in.readShort();
            } else {
                extraGlyphs = 0;
            }

            allocateTables(false);

            // Starts at 2 because glyphTotal was raised by 2, so this reads exactly the count
            // stored in the file.
            for (int n = 2; n < glyphTotal; ++n) {
                char ch = in.readChar();
                int idx = indexOfChar(ch);
                glyphWidth[idx] = in.readByte();

                glyphHeight[idx] = in.readByte();
                glyphOffX[idx] = in.readByte();
                glyphOffY[idx] = in.readByte();
                glyphTop[idx] = in.readByte();
                glyphSlot[idx] = -1;
            }

            // composite glyphs, each built from two other glyphs
            for (int n = 0; n < extraGlyphs; ++n) {
                char ch = in.readChar();
                int idx = indexOfChar(ch);

                glyphWidth[idx] = in.readByte();
                glyphHeight[idx] = in.readByte();
                glyphTop[idx] = in.readByte();
                // Composite glyphs have no sheet offsets; drawGlyph tells them apart by this slot
                // being other than -1.
                glyphSlot[idx] = slot;

                for (int part = 0; part < 2; ++part) {
                    // Each part character must already have a code, or encodeText returns null and
                    // the exception ends the table read.
                    pairChars[slot] = encodeText((new StringBuffer()).append("").append(in.readChar()).toString())[0];
                    pairX[slot] = in.readByte();
                    pairY[slot] = in.readByte();
                    slot = (short) (slot + 1);
                }
            }

            return;
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Composite glyphs recurse into their two parts; plain glyphs are clipped out of fontImage. y
     * is the baseline, and the clip is left set to the last glyph's box.
     */
    private static void drawGlyph(Graphics g, int glyph, int x, int y) {
        if (glyphSlot[glyph] != -1) {
            int slot = glyphSlot[glyph];
            int firstX;
            int secondX;
            // A negative second offset means the second part sits left of the first: the first is
            // moved right by that amount and the second drawn at the origin. With offsets 3 and -2
            // the first part lands at x + 2 and the second at x.
            if (pairX[slot + 1] < 0) {
                firstX = -pairX[slot + 1];
                secondX = 0;
            } else {
                firstX = pairX[slot];
                secondX = pairX[slot + 1];
            }

            drawGlyph(g, pairChars[slot] & 255, x + firstX, y + pairY[slot]);
            ++slot;
            drawGlyph(g, pairChars[slot] & 255, x + secondX, y + pairY[slot]);
        } else {
            // glyphTop is the glyph's height above the baseline, so top is the screen row of its
            // first pixel.
            int top = y - glyphTop[glyph];
            int width = glyphWidth[glyph];
            int height = glyphHeight[glyph];
            int srcX = glyphOffX[glyph] & 255;
            int srcY = glyphOffY[glyph] & 255;
            // Glyphs wholly off-screen or with zero size are skipped; otherwise the sheet is drawn
            // offset so its pixel (srcX, srcY) lands at (x, top) inside the clip.
            if (x <= GameCanvas.width && top <= GameCanvas.height && x + width >= 0 && top + height >= 0 && width != 0 && height != 0) {
                g.setClip(x, top, width, height);
                // The bracket glyphs still take up their width when text is measured; only their
                // pixels are left out.
                if (glyph != openDelim && glyph != closeDelim) {
                    g.drawImage(fontImage, x - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Both getters refresh the cache first, so the width and bytes always match the current value.
     */
    private static int getDynamicWidth(int index) {
        cacheDynamicText(index);
        return cachedWidths[index];
    }

    private static byte[] getDynamicBytes(int index) {
        cacheDynamicText(index);
        return cachedBytes[index];
    }

    /**
     * Returns whether the string is unchanged, and re-encodes when it changed or its cached width
     * is still 0, so an empty value is encoded again on every call. A count going from 9 to 10
     * gives a new key, new bytes and a wider width.
     */
    private static boolean cacheDynamicText(int index) {
        String key = getDynamicText(index);
        boolean unchanged = key.equals(cachedKeys[index]);

        if (!unchanged || cachedWidths[index] == 0) {
            byte[] bytes = encodeText(key);
            cachedKeys[index] = key;
            cachedWidths[index] = measureText(bytes);
            cachedBytes[index] = bytes;
        }
        return unchanged;
    }

    /**
     * Returns the character's code, appending it as the next code when absent; the table has
     * glyphTotal + extraGlyphs entries, sized by allocateTables.
     */
    private static int indexOfChar(char ch) {
        for (int i = 0; i < charCount; i++) {
            if (charTable[i] == ch) return i;
        }
        charTable[charCount] = ch;
        charCount++;
        return charCount - 1;
    }

    public static void resetCharTable() {
        allocateTables(true);
    }

    /**
     * Sizes every glyph array for glyphTotal + extraGlyphs codes and does nothing while glyphTotal
     * is 0; with resetChars true it also discards the character table.
     */
    private static void allocateTables(boolean resetChars) {
        int size;
        if (glyphTotal == 0)
            return;

        glyphWidth = new byte[(size = glyphTotal + extraGlyphs)];
        glyphHeight = new byte[size];
        glyphOffX = new byte[glyphTotal];
        glyphOffY = new byte[glyphTotal];
        glyphTop = new byte[size];
        fontImage = null;
        glyphSlot = new short[size];

        if (extendedFont) {
            size = extraGlyphs << 1;
            pairChars = new byte[size];
            pairX = new byte[size];
            pairY = new byte[size];
        }
        if (resetChars)
            charTable = null;

        if (charTable == null) {
            charTable = new char[glyphTotal + extraGlyphs];
            // digits and minus sign take the first fixed slots
            if (glyphTotal + extraGlyphs >= 10) {
                // Codes 0 to 9 are the digits and 10 is '-', which drawNumber relies on when it
                // writes digit values straight into text bytes.
                for (int i = 0; i < 10; i++) charTable[i] = (char) ('0' + i);
                charTable[10] = '-';
                charCount = 11;
            }
        }
        // -1 marks the font as not loaded; loadFontData sets 0 once it has read the data.
        loadState = -1;
        fontImage = null;
        glyphWidth = new byte[glyphTotal + extraGlyphs];
        glyphHeight = new byte[glyphTotal + extraGlyphs];
        glyphOffX = new byte[glyphTotal + extraGlyphs];
        glyphOffY = new byte[glyphTotal + extraGlyphs];
        glyphTop = new byte[glyphTotal + extraGlyphs];
        glyphSlot = new short[glyphTotal + extraGlyphs];
        if (extendedFont) {
            pairChars = new byte[extraGlyphs << 1];
            pairX = new byte[extraGlyphs << 1];
            pairY = new byte[extraGlyphs << 1];
        }
    }

    public static boolean loadDefaultFont() {
        return loadFontData(0, -1);
    }

    /**
     * Reads fn0.bin and fn0.png; when loadState is already 0 only the image is reloaded. Errors
     * are swallowed, so it always returns true and ends with loadState 0.
     */
    private static boolean loadFontData(int fontIndex, int colorIndex) {
        if (loadState == 0) {
            loadFontImage(0);
        } else {
            try {
                String name = "fn" + 0 + ".bin";

                DataInputStream in;
                // Header: line height, ascent and space width, one byte each, optionally preceded
                // by the three-byte marker checked below.
                byte first = (in = GameCanvas.openResource(name)).readByte();
                byte second = in.readByte();
                spaceWidth = in.readByte();
                // an optional "FAC" header marks a font with composite glyphs
                if (first == 70 && second == 65 && spaceWidth == 67) {
                    extendedFont = true;
                    first = in.readByte();
                    second = in.readByte();
                    spaceWidth = in.readByte();
                }

                ascent = second;
                lineHeight = first;
                readGlyphTable(in);
                // Whatever the table held, space and no-break space become plain glyphs exactly
                // spaceWidth wide.
                int idx = indexOfChar(' ');
                glyphWidth[idx] = spaceWidth;
                glyphSlot[idx] = -1;
                idx = indexOfChar('\u00a0');  // NBSP
                glyphWidth[idx] = spaceWidth;
                glyphSlot[idx] = -1;
                in.close();
                loadFontImage(0);
                System.gc();
            } catch (Exception e) {
            }
        }
        if (loadState == -1)
            loadState = 0;
        return true;
    }

    /**
     * Loads font 0 unless it is already loaded, then sets one pixel of spacing between glyphs;
     * always returns true.
     */
    public static boolean setDefaultFont(int fontIndex) {
        if (0 != loadState) {
            loadFontData(0, -1);
            loadState = 0;
        }
        charSpacing = 1;

        return true;
    }


    /**
     * Draws codes from..to inclusive with y as the line top. Code 254 only advances by spaceWidth;
     * code 255 takes the next byte as a dynamic id, draws that value's bytes at the pen and
     * advances by its cached width.
     */
    private static void drawBytes(Graphics g, byte[] text, int x, int y, int from, int to) {
        int baseY = y + ascent;

        while (from <= to) {

            int code;
            if ((code = text[from] & 255) != 255) {
                if (code != 254) {
                    drawGlyph(g, code, x, baseY);
                    x += (code & 255) == 254 ? spaceWidth : glyphWidth[code & 255] + charSpacing;
                } else {
                    x += spaceWidth;
                }
            } else {
                // 0xFF is followed by the id of a dynamic text
                ++from;
                // Signed byte id; the recursion draws with the same top y, so the value lines up
                // with the surrounding text.
                byte slot = text[from];
                drawText(g, getDynamicBytes(slot), x, y);
                x += getDynamicWidth(slot);
            }

            ++from;
        }
    }

    /**
     * Anchor bits are those of Graphics: 64 baseline, 32 bottom, 2 vertical centre on one line, 1
     * horizontal centre, 8 right, with widths measured over codes 0..to. A 40-pixel text centred
     * at x = 60 starts at 40.
     */
    private static void drawAlignedText(Graphics g, byte[] text, int x, int y, int from, int to, int anchor) {
        if ((anchor & 64) != 0) {
            y -= ascent;
        } else if ((anchor & 32) != 0) {
            y -= lineHeight;
        } else if ((anchor & 2) != 0) {
            y -= lineHeight >> 1;
        }

        if ((anchor & 1) != 0) {
            x -= measureRange(text, 0, to) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureRange(text, 0, to);
        }

        drawBytes(g, text, x, y, 0, to);
    }

    /**
     * Draws nothing when the string holds a character the font lacks, because encodeText then
     * returns null.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        byte[] bytes;
        if ((bytes = encodeText(text)) == null) {
            return;
        } else {
            drawText(g, bytes, x, y, anchor);
        }
    }

    /**
     * 20 is Graphics.TOP | Graphics.LEFT.
     */
    public static void drawText(Graphics g, String text, int x, int y) {
        drawText(g, text, x, y, 20);
    }

    public static void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        drawAlignedText(g, text, x, y, 0, text.length - 1, anchor);
    }

    private static void drawText(Graphics g, byte[] text, int x, int y) {
        drawBytes(g, text, x, y, 0, text.length - 1);
    }

    /**
     * Builds glyph codes directly instead of encoding a string, using codes 0 to 9 for digits and
     * 10 for '-'. For -305 the length is 3 plus 1 and the bytes are 10, 3, 0, 5. Anchor 3 centres
     * the number on (x, y).
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
        byte[] digits;
        if (value == 0) {
            (digits = new byte[1])[0] = 0;
        } else {
            int length = 0;

            // Counts the decimal digits; the loop stops at 0, which is why zero is handled
            // separately above.
            for (int rest = value; rest != 0; rest /= 10) {
                ++length;
            }

            int start = 0;
            if (value < 0) {
                ++length;
                (digits = new byte[length])[0] = 10;
                start = 1;
                value = -value;
            } else {
                digits = new byte[length];
            }

            int rest = value;

            for (int pos = length - 1; pos >= start; --pos) {
                digits[pos] = (byte) (rest % 10);
                rest /= 10;
            }
        }

        drawText(g, digits, x, y, 3);
    }

    public static int measureText(byte[] text) {
        if (text == null)
            return 0;
        else
            return measureRange(text, 0, text.length - 1);
    }

    /**
     * Sums widths over from..to inclusive. Each glyph counts its width plus charSpacing, so the
     * total includes one spacing after the last glyph; 254 counts spaceWidth, and 255 plus id
     * counts the dynamic value's width.
     */
    private static int measureRange(byte[] text, int from, int to) {

        if (text == null) {
            return 0;
        } else {
            int total;
            for (total = 0; from <= to; ++from) {
                int width;
                if ((text[from] & 255) == 255) {
                    ++from;
                    width = getDynamicWidth(text[from]);
                } else {
                    width = (text[from] & 255) == 254 ? spaceWidth : glyphWidth[text[from] & 255] + charSpacing;
                }

                total += width;
            }

            return total;
        }
    }

    /**
     * Returns one byte per input char: the char's glyph code, 254 for a newline, or for U+FFFF the
     * byte 255 followed by the next char's value as a dynamic id. Any other char missing from
     * charTable makes the whole result null. "A", U+FFFF, char 5 becomes [code of A, 255, 5].
     */
    public static byte[] encodeText(String text) {
        char[] chars = text.toCharArray();
        int length;
        byte[] bytes = new byte[length = chars.length];

        for (int pos = 0; pos < length; ++pos) {
            char ch;
            if ((ch = chars[pos]) == '\n') {
                bytes[pos] = -2;
            } else if (ch != '\uffff') {
                int idx;
                for (idx = 0; idx < charCount; ++idx) {
                    if (ch == charTable[idx]) {
                        bytes[pos] = (byte) idx;
                        break;
                    }
                }

                if (idx == charCount) {
                    return null;
                }
            } else {
                bytes[pos] = -1;
                ++pos;
                bytes[pos] = (byte) chars[pos];
            }
        }

        return bytes;
    }

    /**
     * Inverse of encodeText for display: 254 becomes a newline and a 255 escape becomes the
     * value's current text, not the escape itself. Null gives an empty string.
     */
    public static String bytesToString(byte[] text) {
        StringBuffer buffer = new StringBuffer();
        if (text == null)
            return "";
        int length = text.length;

        for (int pos = 0; pos < length; ++pos) {
            if ((text[pos] & 255) == 254) {
                buffer.append('\n');
            } else if ((text[pos] & 255) == 255) {
                ++pos;
                buffer.append(getDynamicText(text[pos]));
            } else {
                buffer.append(charTable[text[pos] & 255]);
            }
        }

        return buffer.toString();
    }

    /**
     * Returns the block as stored when it has no dynamic escape, else a copy with each escape
     * replaced by that value's current bytes. When the expansion differs from the one kept for
     * this slot it is stored, and the slot's layout reset to the [id, -1] placeholder so the next
     * getLineBreaks rewraps.
     */
    private static byte[] resolveText(int index) {
        byte[] text = textBlocks[index];
        if (checkDynamicCache(index)) {
            int slot = findSlot(index);
            byte[] source = text;
            int length = source.length;

            // Each two-byte escape becomes the value's length, assuming one byte per value
            // character as encodeText gives; a 10-byte block with one escape whose value is 120
            // expands to 11 bytes.
            for (int pos = 0; pos < source.length; ++pos) {
                if ((source[pos] & 255) == 255) {
                    length -= 2;
                    ++pos;
                    length += getDynamicText(source[pos]).length();
                }
            }

            int out = 0;
            byte[] expanded = new byte[length];

            for (int pos = 0; pos < source.length; ++pos) {
                if ((source[pos] & 255) == 255) {
                    ++pos;
                    byte[] part = getDynamicBytes(source[pos]);
                    for (int k = 0; k < part.length; ++k) {
                        expanded[out] = part[k];
                        out++;
                    }
                } else {
                    expanded[out] = source[pos];
                    out++;
                }
            }

            text = expanded;
            // A stored expansion with no layout for the slot is returned without updating the
            // cache.
            if (segmentCache[slot] != null) {
                if (lineCache[slot] == null) {
                    return text;
                }
                byte[] previous = segmentCache[slot];
                boolean same = false;
                // Compares from the end; pos = -1 ends the loop at the first difference.
                if (previous != null && text.length == previous.length) {
                    same = true;
                    for (int pos = text.length - 1; pos >= 0; --pos) {
                        if (text[pos] != previous[pos]) {
                            same = false;
                            pos = -1;
                        }
                    }
                }

                if (same) {
                    return text;
                }
            }
            segmentCache[slot] = text;
            lineCache[slot] = new short[2];
            lineCache[slot][0] = (short) index;
            lineCache[slot][1] = -1;
        }

        return text;
    }

    /**
     * Returns whether the text holds a 255 escape. A hit in the five-entry ring answers from its
     * bit 15; a miss scans the block and records the answer over the oldest ring entry. Text 42
     * with an escape is stored as 42 | 0x8000.
     */
    private static boolean checkDynamicCache(int index) {
        boolean dynamic = false;

        // Ids up to 500 fit in the low 15 bits, and -1 entries never match because masking them
        // gives 0x7fff.
        for (int pos = 0; pos < recentTexts.length; ++pos) {
            if ((recentTexts[pos] & 0x7fff) == index) {
                if ((recentTexts[pos] & 0x8000) == 32768) {
                    return true;
                }

                return false;
            }
        }

        byte[] text = textBlocks[index];

        for (int i = 0; i < text.length; i++) {
            if ((text[i] & 255) == 255) {
                dynamic = true;
                break;
            }
        }

        recentTexts[recentNext] = (short) index;
        if (dynamic) {
            recentTexts[recentNext] = (short) (recentTexts[recentNext] | 32768);
        }

        // Parses as (++recentNext) % 5, so the ring index advances 0,1,2,3,4,0.
        recentNext = ++recentNext % 5;
        return dynamic;
    }

    /**
     * Returns null instead of throwing when the string cannot be read, for example at the end of
     * the stream.
     */
    private static String readOptionalUTF(DataInputStream in) {
        String text = null;

        try {
            text = in.readUTF();
        } catch (Exception e) {
        }

        return text;
    }

    // layout: text id, width, font state, spacing, then (end index, line width) per line
    private static short[] getLineBreaks(int index, int maxWidth) {
        // The layout is rebuilt when there is none for this text, the width, load state or spacing
        // differ, or the text holds dynamic values, which are therefore rewrapped on every call.
        int slot = findSlot(index);
        if (lineCache[slot] == null || lineCache[slot][1] != maxWidth || lineCache[slot][2] != loadState || lineCache[slot][3] != charSpacing || checkDynamicCache(index)) {
            byte space = encodeText(" ")[0];
            // The placeholder goes in before resolveText runs so that its findSlot finds this slot
            // instead of evicting another.
            lineCache[slot] = new short[2];
            lineCache[slot][0] = (short) index;
            lineCache[slot][1] = -1;
            byte[] text;
            int[] breaks;
            (breaks = new int[((text = resolveText(index)).length << 1) + 4])[0] = index;
            breaks[1] = maxWidth;
            breaks[2] = loadState;
            breaks[3] = charSpacing;
            // Greedy wrap: each pair of entries is the inclusive index of a line's last byte and
            // that line's width. A line breaks at the last space seen, which ends the line without
            // counting in its width; a 254 byte ends a line at its own position.
            int count = 4;
            int lineStart = 0;
            int width = 0;
            int breakPos = 0;
            int breakWidth = 0;

            for (short pos = 0; pos < text.length; ++pos) {
                if ((text[pos] & 255) == 254) {
                    breaks[count] = pos;
                    count++;
                    breaks[count] = width;
                    count++;
                    lineStart = pos + 1;
                    width = 0;
                    breakPos = pos;
                    breakWidth = 0;
                } else {
                    if (text[pos] == space) {
                        breakPos = pos;
                        breakWidth = width;
                    }

                    // The limit is maxWidth + charSpacing because every counted width includes the
                    // spacing after the glyph, so the last glyph's spacing may pass maxWidth.
                    if ((width += (text[pos] & 255) == 254 ? spaceWidth : glyphWidth[text[pos] & 255] + charSpacing) > maxWidth + charSpacing) {
                        // No usable space on this line (none yet, or only the one that ended the
                        // previous line): break before the current byte. With 6-pixel glyphs,
                        // maxWidth 10 and no spaces, abcd wraps into four one-letter lines with
                        // entries (0, 6), (1, 6), (2, 6), (3, 6).
                        if (breakPos == 0 || count > 4 && breakPos == breaks[count - 2]) {
                            breakPos = pos - 1;
                            breakWidth = measureRange(text, lineStart, pos - 1);
                        }

                        breaks[count] = breakPos;
                        count++;
                        breaks[count] = breakWidth;
                        count++;
                        lineStart = breakPos + 1;
                        // The new line's width restarts from the byte after the break up to the
                        // current one.
                        width = measureRange(text, lineStart, pos);
                    }
                }
            }

            // A final line is added unless the text ended exactly at a break; empty text has no
            // lines.
            if (text.length > 0 && lineStart != text.length) {
                breaks[count] = text.length - 1;
                count++;
                breaks[count] = width;
                count++;
            }

            // Copied into shorts, so indexes and widths must stay within the short range.
            lineCache[slot] = new short[count];

            for (int n = 0; n < count; ++n) {
                lineCache[slot][n] = (short) breaks[n];
            }
        }

        return lineCache[slot];
    }

    /**
     * Returns the slot holding this text id, or clears and returns the next slot in round-robin
     * order; the cleared slot's segmentCache entry is left as it was.
     */
    private static final int findSlot(int index) {
        int slot;
        for (slot = 0; slot < 10; ++slot) {

            if (lineCache[slot] != null && lineCache[slot][0] == index) {
                return slot;
            }

        }
        lineCache[lineCacheNext] = null;
        slot = lineCacheNext;
        lineCacheNext = (byte) ((lineCacheNext + 1) % 10);
        return slot;
    }

    public static void initCaches() {
        // Must run before any pack is loaded: it sizes the text table and marks all 17 packs as
        // not loaded.
        textBlocks = new byte[501][];
        for (int i = 0; i < 17; ++i) {
            packInfo[i] = -1;
        }

        segmentCache = new byte[10][];
        recentTexts = new short[5];

        for (int j = 0; j < 5; ++j) {
            recentTexts[j] = -1;
        }

    }

    public static void loadResourceIndex() {
        try {
            DataInputStream in;
            byte count;
            count = (in = GameCanvas.openResource("I")).readByte();
            stringTable = new byte[count][];
            stringFlags = new int[count];

            for (int n = 0; n < count; ++n) {
                stringTable[n] = encodeText(readOptionalUTF(in));
                stringFlags[n] = in.readByte();
            }

            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads a pack's texts from resource PACK plus packId unless the pack was already loaded from
     * that same resource.
     */
    public static void loadPack(int pack) {
        if (packInfo[pack] == packId)
            return;
        try {
            DataInputStream in;
            (in = GameCanvas.openResource("PACK" + packId)).skip(pack << 1);
            // The file starts with one 2-byte offset per pack, counted from just after the offset
            // itself. For pack 3 the reader skips 6 bytes, reads bytes 6 and 7, then skips that
            // many bytes from byte 8.
            in.skip(in.readUnsignedShort());
            short count = 0;
            short first = 0;
            try {
                first = in.readShort();
                count = in.readShort();
            } catch (Exception e) {
            }
            // When the first id and count cannot be read both stay 0, and the pack is still marked
            // loaded, with no texts.
            packInfo[pack + 17] = first;
            packInfo[pack + 34] = count;

            for (int n = 0; n < count; ++n) {
                String text = readOptionalUTF(in);

                textBlocks[first] = encodeText(text);
                first = (short) (first + 1);
            }

            in.close();
            System.gc();
            // Recorded only after all texts were read, so a failure part way leaves the pack
            // marked not loaded and a later call reads it again.
            packInfo[pack] = packId;
            if (!packLoaded) {
                packLoaded = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Nulls exactly the range recorded by loadPack; unloading a pack that is not loaded does
     * nothing.
     */
    public static void unloadPack(int pack) {
        if (packInfo[pack] == -1)
            return;
        int pos = packInfo[pack + 17];
        short count = packInfo[pack + 34];

        for (int n = 0; n < count; ++n) {
            textBlocks[pos++] = null;
        }

        packInfo[pack] = -1;
    }

    /**
     * Switching the number reloads every loaded pack from the new resource, since their recorded
     * number no longer matches, then drops all wrap layouts, expansions and dynamic-text flags
     * that described the old texts.
     */
    public static void setPackIndex(int pack) {
        packId = (byte) pack;

        for (int n = 0; n < 17; ++n) {
            if (packInfo[n] != -1) {
                loadPack(n);
            }
        }

        for (int n = 0; n < 10; ++n) {
            lineCache[n] = null;
        }
        segmentCache = new byte[10][];
        recentTexts = new short[5];

        for (int n = 0; n < 5; ++n) {
            recentTexts[n] = -1;
        }
    }

    /**
     * Aligns horizontally itself on the stored block, then passes the anchor on with those bits
     * cleared and TOP added, so only the baseline, bottom or vertical-centre bits still move y.
     * Escapes are expanded by drawBytes at draw time.
     */
    public static void drawTextAligned(Graphics g, int index, int x, int y, int anchor) {
        int last = textBlocks[index].length - 1;
        byte[] text = textBlocks[index];
        int flags = anchor;
        if ((anchor & 1) != 0) {
            x -= measureRange(text, 0, last) >> 1;
            flags &= ~1;
        } else if ((anchor & 8) != 0) {
            x -= measureRange(text, 0, last);
            flags &= ~8;
        }

        drawAlignedText(g, text, x, y, 0, last, flags | 16);
    }

    /**
     * Returns true when every line from firstLine on was drawn, or none was left; false when it
     * stopped because the next line would start below y + height - lineHeight. With y 10, height
     * 30 and lineHeight 10, lines go at 10, 20 and 30, and a fourth line makes it return false.
     */
    public static boolean drawTextWrapped(Graphics g, int index, int x, int y, int width, int height, int firstLine, int anchor) {
        byte[] text = resolveText(index);
        short[] breaks = getLineBreaks(index, width);
        int lines = (breaks.length - 4) / 2;
        if (firstLine >= lines) {
            return true;
        } else {
            int step = lineHeight;
            int start = 0;
            int bottom = height + (y - step);
            boolean center = false;
            boolean right = false;
            // Only the horizontal anchor bits are used; each line is centred or right-aligned by
            // its own width from the layout.
            if ((anchor & 1) != 0) {
                x += width >> 1;
                center = true;
            } else if ((anchor & 8) != 0) {
                x += width;
                right = true;
            }

            // Starting mid-text: the first byte is the one after the previous line's last byte.
            if (firstLine != 0) {
                start = breaks[2 * (firstLine - 1) + 4] + 1;
            }

            for (int line = firstLine; line < lines; ++line) {
                int shift = 0;
                int pos = (line << 1) + 4;
                if (center) {
                    shift = breaks[pos + 1] / 2;
                }

                if (right) {
                    shift = breaks[pos + 1];
                }

                drawBytes(g, text, x - shift, y, start, breaks[pos]);
                if ((y += step) > bottom && line < lines - 1) {
                    return false;
                }

                start = breaks[pos] + 1;
            }

            return true;
        }
    }

    /**
     * Wraps, or reuses the cached wrap, to count lines: two entries per line after the four header
     * entries.
     */
    public static int getLineCount(int index, int maxWidth) {
        return (getLineBreaks(index, maxWidth).length - 4) / 2;
    }

    public static String getStringAt(int index) {
        return bytesToString(textBlocks[index]);
    }

    public static int getTextWidth(int index) {
        return measureText(textBlocks[index]);
    }

    /**
     * Opens the named store, creating it when it is not listed or opening fails. A new store gets
     * three empty records so ids 1 to 3 exist for setRecord. Returns null when every attempt
     * fails.
     */
    private static RecordStore openRecordStore(String name) {
        RecordStore store = null;
        String[] names = null;

        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {
        }

        if (names != null) {
            try {
                int n;
                for (n = 0; n < names.length; ++n) {
                    if (names[n].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }

                if (n == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {
            }
        }

        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {
            }
        }

        // getNextRecordID is 1 only for a store that has never had a record added.
        try {
            if (store.getNextRecordID() == 1) {
                try {
                    for (int n = 0; n < 3; ++n) {
                        store.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        return store;
    }

    /**
     * State 1 swaps the key masks for a single mask 32, keeping the old ones; state 2 restores
     * them and returns to 0 once 32 appears among GameCanvas.firedKeys.
     */
    public static void updateSaveState() {
        if (saveState == 1) {
            savedKeys = GameCanvas.getKeyMasks();
            GameCanvas.setKeyMasks(new int[]{32});
            saveState = 2;
        }

        if (saveState == 2) {
            for (int n = 0; n < GameCanvas.firedCount; ++n) {
                if (GameCanvas.firedKeys[n] == 32) {
                    GameCanvas.setKeyMasks(savedKeys);
                    saveState = 0;
                    savedKeys = null;
                }
            }
        }

    }

    /**
     * Slots 0 to 2 map to record ids 1 to 3. Returns null after any failed write, on any error, or
     * for an empty record, which RecordStore.getRecord reports as null; the store is closed after
     * reading.
     */
    public static ByteArrayInputStream readRecord(int slot) {
        slot = slot + 1;
        ByteArrayInputStream stream = null;
        if (saveFailed) {
            return null;
        } else {
            RecordStore store = openRecordStore("VIVIRMS");

            try {
                byte[] record;
                if ((record = store.getRecord(slot)) != null) {
                    stream = new ByteArrayInputStream(record);
                }

                store.closeRecordStore();
            } catch (Exception e) {
            }

            return stream;
        }
    }

    /**
     * Overwrites record slot + 1 with the stream's bytes. A failure sets saveFailed for good and
     * saveState to 1, which starts the key wait in updateSaveState; success leaves saveState at 0.
     */
    public static boolean writeRecord(int slot, ByteArrayOutputStream data) {
        if (saveFailed) {
            return false;
        } else {
            boolean written = false;
            ++slot;

            try {
                byte[] bytes = data.toByteArray();
                RecordStore store;
                (store = openRecordStore("VIVIRMS")).setRecord(slot, bytes, 0, bytes.length);
                store.closeRecordStore();
                written = true;
            } catch (Exception e) {
            }

            saveFailed |= !written;
            saveState = (byte) (written ? 0 : 1);
            return written;
        }
    }

    /**
     * Forgets the current track and its loops and releases the player; loopPlayback is cleared
     * last.
     */
    private static void stopPlayerState() {
        currentTrack = -1;
        currentType = -1;
        loopCount = 0;
        closePlayer();
        loopPlayback = false;
    }

    private static void closePlayer() {
        try {
            if (player != null) {
                player.close();
                player = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Volume is set to 100 before starting; any error is swallowed.
     */
    private static void startPlayer() {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
            player.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Opens resource so plus the low 9 bits of currentTrack and prefetches a player of the MIME
     * type picked by bits 13 and 14; track 0x2005 opens so5 with type 1. playbackLoop only accepts
     * types 0 and 1, matching the two mimeTypes entries.
     */
    private static void createPlayer() {
        try {
            trackStream = GameCanvas.openResource("so" + (currentTrack & 511));
            currentType = currentTrack >> 13 & 3;
            player = Manager.createPlayer(trackStream, mimeTypes[currentType]);
            player.prefetch();
        } catch (Throwable e) {
        }
    }

    /**
     * Zeroing loopCount keeps playbackLoop from restarting the track after this stop.
     */
    private static void stopPlayer() {
        try {
            player.stop();
        } catch (Throwable e) {
        }

        loopCount = 0;
    }

    /**
     * Asks the worker to stay in its sleep loop and spins until it is there, so the caller can use
     * the player without racing it. Needs startSoundThread to have run; callers clear workerPaused
     * when done, except suspendPlayback, which leaves that to resumePlayback.
     */
    private static void waitForPlayerIdle() {
        for (workerPaused = true; !workerReady; ) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }

    }

    /**
     * The worker must be started before any call that waits for workerReady, or that wait never
     * ends.
     */
    public static void startSoundThread() {
        soundThread = new SoundThread();
        (new Thread(soundThread)).start();
    }

    /**
     * Posts a play request once the worker has taken the previous one; bit 15 of track asks for
     * priority and loops is the number of plays. Ignored while playback is suspended.
     */
    public static void queuePlayback(int track, int loops) {
        if (!playbackStopped) {
            // Busy-waits in 1 ms sleeps; the worker empties the slot within one 20 ms pass unless
            // it is held.
            while (pendingTrack >= 0) {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                }
            }

            pendingTrack = track;
            pendingLoops = loops;
        }
    }

    /**
     * Restarts a track that suspendPlayback left with loops to play, using one of them, then
     * releases the worker.
     */
    public static void resumePlayback() {
        if (playbackStopped) {
            playbackStopped = false;
            if (loopCount != 0) {
                --loopCount;
                createPlayer();
                startPlayer();
            }

            workerPaused = false;
        }
    }

    /**
     * Holds the worker, stops and forgets any current track, then releases the worker; later
     * requests are still accepted.
     */
    public static void pausePlayback() {
        if (!playbackStopped) {
            waitForPlayerIdle();
            if (player != null) {
                stopPlayerState();
            }

            loopPlayback = false;
            workerPaused = false;
        }
    }

    /**
     * Holds the worker until resumePlayback, drops any pending play request and releases the
     * player. A priority track keeps its remaining loops, less one, so resumePlayback can restart
     * it; any other track is forgotten.
     */
    public static void suspendPlayback() {
        if (!playbackStopped) {
            playbackStopped = true;
            waitForPlayerIdle();
            pendingTrack = -1;
            if (loopPlayback) {
                if (loopCount != 0) {
                    --loopCount;
                }
            } else {
                loopCount = 0;
            }

            if (loopCount == 0) {
                currentTrack = -1;
            }

            closePlayer();
        }
    }

    /**
     * Posts a stop for the given track unless that same stop is already pending, waiting while
     * another stop is queued. Skipped while suspended unless a priority track was playing.
     */
    public static void queueStop(int track) {
        if (!playbackStopped || loopPlayback) {
            if (pendingStop != track) {
                for (; pendingStop >= 0; ) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }

                pendingStop = track;
            }
        }
    }

    /**
     * Stops the current track from the caller's thread with the worker held, instead of queueing
     * the stop.
     */
    public static void stopCurrentPlayback() {
        waitForPlayerIdle();
        if (currentTrack >= 0) {
            // A track that has already stopped only has its remaining loops cleared.
            if (player != null && player.getState() == Player.STARTED) {
                stopPlayer();
            } else {
                loopCount = 0;
            }
        }

        workerPaused = false;
    }

    /**
     * Worker body, one pass per 20 ms: a pending stop first, then a pending play request, then
     * restarting a finished track with loops left. workerReady is true only during the sleep,
     * which is when other threads may use the player.
     */
    public static void playbackLoop() {
        workerRunning = true;

        do {
            // A stop only affects the track it names; a playing player is stopped, a finished one
            // just loses its remaining loops.
            if (pendingStop >= 0) {
                int track = pendingStop;
                if (currentTrack == track) {
                    if (player != null && player.getState() == Player.STARTED) {
                        stopPlayer();
                    } else {
                        loopCount = 0;
                    }
                }

                pendingStop = -1;
            }

            if (pendingTrack >= 0) {
                int track = pendingTrack;
                int loops = pendingLoops;

                request:
                {
                    // Requests are dropped while suspended or when bits 13 and 14 give a type past
                    // the two MIME types.
                    if (!playbackStopped && (track >> 13 & 3) < 2) {
                        // A player that has finished is released first, so the checks below only
                        // see one that is still playing.
                        if (player != null && player.getState() != Player.STARTED) {
                            stopPlayerState();
                        }

                        boolean priority;
                        // A request without bit 15 never interrupts a playing track and is
                        // dropped; one with bit 15 replaces it, and since stopPlayerState clears
                        // currentTrack, even the same track starts over.
                        if ((!(priority = (track & 0x8000) != 0) || allowHighPriority) && (priority || allowLowPriority)) {
                            if (player != null) {
                                if (!priority) {
                                    break request;
                                }

                                stopPlayerState();
                            }

                            loopPlayback = priority;
                            // A new player is created only when the requested track differs from
                            // currentTrack.
                            if (currentTrack != track && !playbackStopped && currentTrack != track) {
                                if (currentTrack > 0) {
                                    stopPlayerState();
                                }

                                currentTrack = track;
                                createPlayer();
                            }

                            loopCount = loops;
                            startPlayer();
                        }
                    }
                }

                pendingTrack = -1;
            }

            if (player != null) {
                // Restarts a stopped player while loops remain after decrementing: loops 3 gives
                // three plays, loops 0 or 1 gives one.
                if (loopCount != 0 && player.getState() != Player.STARTED && --loopCount != 0) {
                    startPlayer();
                }

                if (loopPlayback) {
                    player.getState();
                }
            }

            // The worker reports itself idle only while sleeping; a held worker keeps sleeping
            // until workerPaused is cleared.
            workerReady = true;

            do {
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                }
            } while (workerPaused);

            workerReady = false;
        } while (workerRunning);

    }

    // reads the first palette colour of a PNG resource
    private static int readPaletteColor(String name) {
        // Skips the 8-byte PNG signature, walks chunks by their length until the type equals the
        // PLTE constant buildImage also writes, and returns the first three palette bytes as
        // 0xRRGGBB. Returns 0 on any failure.
        int color = 0;

        try {
            int skip = 0;
            DataInputStream in;
            (in = GameCanvas.openResource(name)).skip(8L);

            // Each pass skips the previous chunk's data and 4 checksum bytes, then reads the next
            // length; the loop update reads the type.
            for (int type = 0; type != 1347179589; type = in.readInt()) {
                in.skip(skip);
                skip = in.readInt() + 4;
            }

            for (int n = 0; n < 3; ++n) {
                color = (color << 8) + in.readUnsignedByte();
            }

            in.close();
        } catch (Exception e) {
        }

        return color;
    }

    /**
     * Fills the screen with the image's first palette colour and centres the image in the space
     * left by the bars drawn after it: caption and soft key bar, only one of them, or neither.
     * With screen height 160 and lineHeight 12 the bar is 18 and the caption 28, so a captioned
     * page with a bar centres at y = 57.
     */
    private static void drawSlideImage(Graphics g, byte page, byte hasNext) {
        int barHeight = Math.min(2 * lineHeight, 18);
        int textHeight = Math.min(3 * lineHeight, 28);
        if (slideImage != null) {
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(backgroundColor);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            int y;
            if (page < captionedPageCount) {
                if (hasNext == 0 && pageUrls[page].compareTo("") == 0) {
                    y = (GameCanvas.height - textHeight) / 2;
                } else {
                    y = (GameCanvas.height - (barHeight + textHeight)) / 2;
                }
            } else if (hasNext != 0) {
                y = (GameCanvas.height - barHeight) / 2;
            } else {
                y = GameCanvas.height / 2;
            }

            g.drawImage(slideImage, GameCanvas.width / 2, y, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Pages below captionedPageCount also have caption text, whose width decides whether
     * drawCaptionBar centres it or scrolls it.
     */
    private static void loadBackground(byte page) {
        // The old image is dropped and collected before the new one loads, so both are not held at
        // once.
        try {
            slideImage = null;
            System.gc();
            slideImage = Image.createImage("/" + imageNames[page]);
            backgroundColor = readPaletteColor(imageNames[page]);

            if (page < captionedPageCount) {
                // Uses the same caption index as drawCaptionBar, page * captionVariants +
                // captionVariant.
                textWidth = measureText(captions[page * captionVariants + captionVariant]);
            }
        } catch (Exception e) {
            slideImage = null;
        }

    }

    /**
     * One tick of the current page unless the link prompt is up: loads the page on its first tick,
     * scrolls a caption wider than the screen one pixel per 30 ms, and with autoAdvance moves to
     * the next step once the caption has finished and the display time has run out.
     */
    private static void updateAnimation(byte page, boolean autoAdvance, long elapsed) {
        if (sequenceState != 4) {
            if (needLoadBackground) {
                loadBackground(page);
                // Captioned pages show for 3000 ms and begin scrolling after 1500 ms, because
                // textDuration - textTimer stays negative until then; other pages show for 2000
                // ms.
                if (page < captionedPageCount) {
                    textTimer = 3000L;
                    textDuration = 1500L;
                } else {
                    textTimer = 2000L;
                }

                needLoadBackground = false;
                // Loading happens in state 0, so returning to previousState is what shows the
                // page.
                sequenceState = previousState;
                inputReady = false;
            }

            textTimer -= elapsed;
            if (page < captionedPageCount && textWidth >= GameCanvas.width) {
                // Time since the last step becomes whole pixels and the remainder carries by
                // moving textDuration: 1545 ms into the page, 45 ms past the start, one step is
                // taken and 15 ms carry.
                int steps = (int) (textDuration - textTimer) / 30;
                long rest = (textDuration - textTimer) % 30L;
                if (steps >= 1) {
                    textX -= steps;
                    if (textWidth + textX >= 0) {
                        textDuration = textTimer + rest;
                    } else {
                        // Once the caption has left the screen it resets to x 2, the timer is
                        // forced to 0 and the page counts as done; textDuration -1500 starts
                        // another 1.5 s pause before it scrolls again.
                        textX = 2;
                        textTimer = 0L;
                        textDuration = -1500L;
                        textDone = true;
                    }
                }
            } else {
                textDone = true;
            }

            // Advancing passes through state 0 so the next tick loads the new page; going past the
            // list's end marks the sequence done.
            if (autoAdvance && textDone && textTimer <= 0L) {
                previousState = sequenceState;
                sequenceState = 0;
                ++sequenceStep;
                switch (previousState) {
                    case 1:
                        if (sequenceStep >= introStepCount) {
                            sequenceState = 0;
                            sequenceDone = true;
                        }
                        break;
                    case 3:
                        if (sequenceStep >= exitStepCount) {
                            sequenceState = 0;
                            sequenceDone = true;
                        }
                        break;
                    default:
                        break;
                }
                resetAnimationTimer();
            }

        }
    }

    private static void resetAnimationTimer() {
        needLoadBackground = true;
        textDone = false;
        textX = 2;
    }

    /**
     * Draws the caption band at the bottom, above the soft key bar when drawSoftKeyBar set
     * hasSoftKeyBar earlier in the same frame; the text sits a third of the band down, less 2
     * pixels.
     */
    private static void drawCaptionBar(Graphics g, byte page) {
        int height = Math.min(3 * lineHeight, 28);
        if (page < captionedPageCount) {
            int y;
            if (hasSoftKeyBar) {
                y = GameCanvas.height - (height + Math.min(2 * lineHeight, 18));
            } else {
                y = GameCanvas.height - height;
            }

            g.setClip(0, y, GameCanvas.width, height);
            g.setColor(20334);
            g.fillRect(0, y, GameCanvas.width, height);
            g.setColor(856089);
            g.drawLine(0, y, GameCanvas.width, y);
            g.drawLine(0, y + height - 1, GameCanvas.width, y + height - 1);
            // Anchor 17 is HCENTER | TOP; a wider caption is drawn from the scrolling textX with
            // the default top-left anchor.
            if (textWidth < GameCanvas.width) {
                drawText(g, captions[page * captionVariants + captionVariant], GameCanvas.width / 2, y + Math.min(3 * lineHeight, 28) / 3 - 2, 17);
            } else {
                drawText(g, captions[page * captionVariants + captionVariant], textX, y + Math.min(3 * lineHeight, 28) / 3 - 2);
            }

        }
    }

    /**
     * Shows the bar only when the step can jump forward or the page has a link: ">>" placed two of
     * its own widths from the right edge, and the link soft key text at the left.
     */
    private static void drawSoftKeyBar(Graphics g, byte page, byte hasNext) {
        int height = Math.min(2 * lineHeight, 18);

        boolean hasLink = page < captionedPageCount && pageUrls[page].compareTo("") != 0;
        if (hasNext == 0 && !hasLink) {
            hasSoftKeyBar = false;
        } else {
            hasSoftKeyBar = true;
            int y = GameCanvas.height - height;
            g.setClip(0, y, GameCanvas.width, height);
            g.setColor(7804174);
            g.fillRect(0, y, GameCanvas.width, height);
            if (hasNext != 0) {
                byte[] arrows = encodeText(">>");
                drawText(g, arrows, GameCanvas.width - 2 * measureText(arrows), y + 2, 16);
            }

            if (hasLink) {
                drawTextAligned(g, softKeyLeft, 8, y + 4, 16);
            }

        }
    }

    /**
     * Opens the link prompt, state 4, and keeps the state to return to when it is dismissed.
     */
    private static void pushUrlRequest(String url) {
        previousState = sequenceState;
        sequenceState = 4;
        pendingUrl = url;
    }

    /**
     * Script resource "gmg2": leading fields that are skipped, then per-page image names, link
     * URLs and captionVariants captions. After that come extra images, up to three menu
     * choices and the two command lists of (page, step or flag, auto-advance).
     */
    public static void loadScriptData() {
        try {
            DataInputStream in;
            (in = new DataInputStream(Class.forName("MV").getResourceAsStream("gmg2"))).readByte();
            // Fields read and discarded to reach the caption count.
            in.readUTF();
            in.readByte();
            in.readBoolean();
            in.readShort();
            in.readShort();
            in.readInt();
            captionVariants = in.readByte();
            imageCount = in.readByte();
            captionedPageCount = in.readByte();
            // imageNames is sized by imageCount, and the captioned pages fill its first
            // captionedPageCount entries.
            imageNames = new String[imageCount];
            pageUrls = new String[captionedPageCount];
            captions = new byte[captionVariants * captionedPageCount][];

            int page;
            int pos;
            // Captioned pages come first: image name, link URL (empty for none) and
            // captionVariants captions each.
            for (page = 0; page < captionedPageCount; ++page) {
                imageNames[page] = in.readUTF();
                pageUrls[page] = in.readUTF();

                for (pos = page * captionVariants; pos < (page + 1) * captionVariants; ++pos) {
                    captions[pos] = encodeText(in.readUTF());
                }
            }

            extraImageCount = in.readByte();

            for (page = captionedPageCount; page < captionedPageCount + extraImageCount; ++page) {
                imageNames[page] = in.readUTF();
            }

            // Up to three choices; an enabled one has a URL, a page byte only when the URL is
            // empty, and captionVariants texts.
            choiceTexts = new byte[3 * captionVariants][];
            choiceEnabled = new boolean[3];
            choicePages = new byte[3];
            choiceUrls = new String[3];

            for (page = 0; page < 3; ++page) {
                choiceEnabled[page] = in.readBoolean();
                if (choiceEnabled[page]) {
                    choiceUrls[page] = in.readUTF();
                    if (choiceUrls[page].compareTo("") == 0) {
                        choicePages[page] = in.readByte();
                    }

                    for (pos = page * captionVariants; pos < (page + 1) * captionVariants; ++pos) {
                        choiceTexts[pos] = encodeText(in.readUTF());
                    }
                } else {
                    for (pos = page + 1; pos < 3; ++pos) {
                        choiceEnabled[pos] = false;
                    }
                    // The first disabled choice ends the list: later choices are marked disabled
                    // and nothing more is read for them.
                    page = 4;
                }
            }

            // Each step is a page, a jump count applied on key 16384 (0 disables the key), and an
            // auto-advance flag.
            introPages = new byte[introStepCount = in.readByte()];
            introJumps = new byte[introStepCount];
            introAutoAdvance = new boolean[introStepCount];

            for (pos = 0; pos < introStepCount; ++pos) {
                introPages[pos] = in.readByte();
                introJumps[pos] = in.readByte();
                introAutoAdvance[pos] = in.readBoolean();
            }

            exitPages = new byte[exitStepCount = in.readByte()];
            exitJumps = new byte[exitStepCount];
            exitAutoAdvance = new boolean[exitStepCount];

            for (pos = 0; pos < exitStepCount; ++pos) {
                exitPages[pos] = in.readByte();
                exitJumps[pos] = in.readByte();
                exitAutoAdvance[pos] = in.readBoolean();
            }

            in.close();
        } catch (Exception e) {
        }

    }

    /**
     * An empty list finishes at once; otherwise state 0 with previousState 1 makes the first tick
     * load step 0's page and then show it.
     */
    public static void startIntroSequence() {
        if (introStepCount == 0) {
            sequenceState = 0;
            sequenceDone = true;
        } else {
            sequenceStep = 0;
            sequenceDone = false;
            resetAnimationTimer();
            previousState = 1;
            sequenceState = 0;
        }
    }

    /**
     * Same as startIntroSequence for the exit list, which returns to state 3.
     */
    public static void startExitSequence() {
        if (exitStepCount == 0) {
            sequenceState = 0;
            sequenceDone = true;
        } else {
            sequenceStep = 0;
            sequenceDone = false;
            resetAnimationTimer();
            previousState = 3;
            sequenceState = 0;
        }
    }

    /**
     * The caption variant (captionVariant) is set by setCaptionVariant from the chosen language's
     * flag.
     */
    public static boolean tickIntroSequence(long elapsed) {
        // Returns true once the sequence has ended; the arrays are no longer read then, since
        // sequenceStep may be past their end.
        if (!sequenceDone) {
            updateAnimation(introPages[sequenceStep], introAutoAdvance[sequenceStep], elapsed);
        }

        return sequenceDone;
    }

    public static boolean tickExitSequence(long elapsed) {
        // Same as tickIntroSequence for the exit list.
        if (!sequenceDone) {
            updateAnimation(exitPages[sequenceStep], exitAutoAdvance[sequenceStep], elapsed);
        }

        return sequenceDone;
    }

    /**
     * Draws the screen for sequenceState; state 0 draws nothing while the next page loads.
     */
    public static void drawCurrentScene(Graphics g) {
        switch (sequenceState) {
            // Image, then soft key bar, then caption, since the caption needs hasSoftKeyBar from
            // the bar; inputReady is set only once the page has been drawn.
            case 1:
                drawSlideImage(g, introPages[sequenceStep], introJumps[sequenceStep]);
                drawSoftKeyBar(g, introPages[sequenceStep], introJumps[sequenceStep]);
                drawCaptionBar(g, introPages[sequenceStep]);
                inputReady = true;
                return;
            // Menu page: laid out as if a bar follows, and its bar shows only the back soft key on
            // the right.
            case 2: {
                drawSlideImage(g, pendingPage, (byte) 1);
                drawCaptionBar(g, pendingPage);
                int height = Math.min(2 * lineHeight, 18);
                int y = GameCanvas.height - height;
                hasSoftKeyBar = true;
                g.setClip(0, y, GameCanvas.width, height);
                g.setColor(7804174);
                g.fillRect(0, y, GameCanvas.width, height);
                drawTextAligned(g, softKeyRight, GameCanvas.width - 8, y + 4, 8);
                return;
            }
            case 3:
                drawSlideImage(g, exitPages[sequenceStep], exitJumps[sequenceStep]);
                drawSoftKeyBar(g, exitPages[sequenceStep], exitJumps[sequenceStep]);
                drawCaptionBar(g, exitPages[sequenceStep]);
                inputReady = true;
                return;
            // Link prompt: a framed box three quarters of the screen with the wrapped prompt text
            // centred, and both soft keys below it.
            case 4: {
                int height = Math.min(2 * lineHeight, 18);
                g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                g.setColor(6250854);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                g.setColor(20334);
                g.fillRect(GameCanvas.width / 8, (GameCanvas.height - height) / 8, 3 * GameCanvas.width / 4, 3 * GameCanvas.height / 4 - height / 2);
                g.setColor(856089);
                g.drawRect(GameCanvas.width / 8, (GameCanvas.height - height) / 8, 3 * GameCanvas.width / 4 - 1, 3 * GameCanvas.height / 4 - height / 2 - 1);
                drawTextWrapped(g, linkPromptText, GameCanvas.width / 8, (GameCanvas.height - height) / 8 + lineHeight, 3 * GameCanvas.width / 4 - 1, 3 * GameCanvas.height / 4 - height / 2, 0, 1);
                int y = GameCanvas.height - height;
                g.setClip(0, y, GameCanvas.width, height);
                g.setColor(7804174);
                g.fillRect(0, y, GameCanvas.width, height);
                drawTextAligned(g, softKeyRight, GameCanvas.width - 8, y + 4, 8);
                drawTextAligned(g, softKeyLeft, 8, y + 4, 16);
                break;
            }
            default:
                break;
        }
    }

    /**
     * In a step list, key 16384 moves on by the step's jump count (0 ignores it) and key 4096
     * opens the link prompt for a page with a URL. On a menu page 16384 goes back; in the prompt
     * 4096 asks the platform to open the URL and 16384 goes back.
     */
    public static void handleKeyInput(int key) {
        switch (sequenceState) {
            case 1:
                if (inputReady) {
                    if (key == 16384) {
                        if (introJumps[sequenceStep] != 0) {
                            previousState = sequenceState;
                            sequenceState = 0;
                            sequenceStep += introJumps[sequenceStep];
                            if (sequenceStep >= introStepCount) {
                                sequenceDone = true;
                            } else {
                                resetAnimationTimer();
                            }
                        }
                    } else if (key == 4096 && introPages[sequenceStep] < captionedPageCount && pageUrls[introPages[sequenceStep]].compareTo("") != 0) {
                        pushUrlRequest(pageUrls[introPages[sequenceStep]]);
                    }
                }
                break;
            case 2:
                if (key == 16384) {
                    sequenceState = previousState;
                }
                break;
            case 3:
                if (inputReady) {
                    if (key == 16384) {
                        if (exitJumps[sequenceStep] != 0) {
                            previousState = sequenceState;
                            sequenceState = 0;
                            sequenceStep += exitJumps[sequenceStep];
                            if (sequenceStep >= exitStepCount) {
                                sequenceDone = true;
                            } else {
                                resetAnimationTimer();
                            }
                        }
                    } else if (key == 4096 && exitPages[sequenceStep] < captionedPageCount && pageUrls[exitPages[sequenceStep]].compareTo("") != 0) {
                        pushUrlRequest(pageUrls[exitPages[sequenceStep]]);
                    }
                }
                break;
            // platformRequested is set even when the request throws; isExitRequested reports it.
            case 4:
                if (key == 4096) {
                    try {
                        GameCanvas.midlet.platformRequest(pendingUrl);
                    } catch (Exception e) {
                    }
                    platformRequested = true;
                } else if (key == 16384) {
                    sequenceState = previousState;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The flag must be below captionVariants, since it selects a caption within each page's group.
     */
    public static void setCaptionVariant(int index) {
        captionVariant = stringFlags[index];
    }

    /**
     * Text 99 is drawn right-aligned as the back key on the menu page and in the link prompt.
     */
    public static void setBackSoftKey() {
        softKeyRight = 99;
    }

    /**
     * Text 97 is the prompt body and 98 the left soft key for following a link.
     */
    public static void setSoftKeys() {
        linkPromptText = 97;
        softKeyLeft = 98;
    }

    public static boolean isExitRequested() {
        return platformRequested;
    }

    /**
     * An empty URL opens the in-app page chosen by that choice's page byte as state 2; anything
     * else goes to the link prompt.
     */
    public static void selectMenuItem(int index) {
        // Both paths keep the current state in previousState so the back key returns to it.
        if (choiceUrls[index].compareTo("") == 0) {
            previousState = sequenceState;
            pendingPage = choicePages[index];
            resetAnimationTimer();
            loadBackground(pendingPage);
            // -1500 makes the caption wait 1.5 s before updateTextScroll starts moving it.
            waitTimer = -1500L;
            sequenceState = 2;
        } else {
            previousState = sequenceState;
            pushUrlRequest(choiceUrls[index]);
            sequenceState = 4;
        }
    }

    /**
     * Scrolls the menu page caption one pixel per 30 ms, wrapping to x 2 with another 1.5 s wait
     * once it has left the screen. Returns whether sequenceState is 0.
     */
    public static boolean updateTextScroll(long elapsed) {
        if (sequenceState == 2 && pendingPage < captionedPageCount) {
            int steps = (int) (waitTimer += elapsed) / 30;
            long rest = waitTimer % 30L;
            if (steps >= 1) {
                textX -= steps;
                waitTimer = rest;
                if (textWidth + textX < 0) {
                    textX = 2;
                    waitTimer = -1500L;
                }
            }
        }

        if (sequenceState == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the low 32 bits big-endian at pngPos and advances it by 4.
     */
    private static void writeIntBytes(long value) {
        pngBuffer[pngPos++] = (byte) (value >>> 24 & 255L);
        pngBuffer[pngPos++] = (byte) (value >>> 16 & 255L);
        pngBuffer[pngPos++] = (byte) (value >>> 8 & 255L);
        pngBuffer[pngPos++] = (byte) (value & 255L);
    }

    // assembles an indexed PNG from rawBuffer and the selected palette style
    private static Image buildImage(long styleKey) {
        // Width and height are single bytes, so at most 255 each; palette byte -1 means palette 0.
        int width = rawBuffer[0] & 255;
        int height = rawBuffer[1] & 255;
        byte palette;
        if ((palette = rawBuffer[2]) == -1) {
            palette = 0;
        }
        // The header is patched with the size, and its checksum over the 17 bytes from offset 12
        // is written at 29.
        System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
        pngBuffer[19] = (byte) width;
        pngBuffer[23] = (byte) height;
        pngPos = 29;
        writeIntBytes(GameCanvas.crc32(pngBuffer, 12, 17));
        byte style;
        byte[] paletteChunk;
        // style = palette number in the high nibble and that palette's nibble of styleKey in the
        // low one. 15, the value packStyleKey leaves by default, means the palette is used
        // unchanged.
        if (((style = (byte) ((byte) (palette << 4) | (byte) (styleKey >> (palette << 2) & 15L))) & 15) == 15) {
            // Nibble 15 uses the palette as stored; any other builds a copy with the style's
            // changes. For palette 2 and a key whose bits 8 to 11 are 3, style is 0x23 and
            // styleData[2][3] applies.
            paletteChunk = paletteData[palette];
        } else {
            byte[] changes = styleData[palette][style & 15];
            int alphaLength;
            if ((alphaLength = paletteData[palette][0]) < 0) {
                alphaLength = 256 + paletteData[palette][0];
            }
            // baseLength covers byte 0, the colours and the four checksum bytes; the alpha pairs
            // follow it.
            int baseLength = paletteData[palette].length - alphaLength;
            int changeCount = changes.length / 5;
            byte[] alpha;
            // A palette without alpha pairs gets a dummy pair (0, 0) ahead of the style's pairs.
            if (alphaLength == 0) {
                alphaLength = 2;
                (alpha = new byte[2 + (changeCount << 1)])[0] = 0;
                alpha[1] = 0;
            } else {
                System.arraycopy(paletteData[palette], baseLength, alpha = new byte[alphaLength + (changeCount << 1)], 0, alphaLength);
            }

            for (int n = 0; n < changeCount; ++n) {
                alpha[alphaLength++] = changes[n * 5];
                alpha[alphaLength++] = changes[n * 5 + 4];
            }

            int total;
            byte[] merged = new byte[total = alphaLength + baseLength];
            System.arraycopy(paletteData[palette], 0, merged, 0, baseLength);
            System.arraycopy(alpha, 0, merged, total - alphaLength, alphaLength);
            merged[0] = (byte) alphaLength;

            // Each change overwrites three colour bytes at 1 + 3 * index, the index read unsigned,
            // so index 200 lands at 601.
            for (int pos = 0; pos < changes.length; pos += 5) {
                int target;
                if ((target = changes[pos] * 3 + 1) < 0) {
                    target = (256 + changes[pos]) * 3 + 1;
                }
                System.arraycopy(changes, pos + 1, merged, target, 3);
            }

            // A fresh checksum over the colour bytes fills the four bytes after them.
            long crc = GameCanvas.crc32(merged, 1, baseLength - 5);
            merged[baseLength - 4] = (byte) (crc >>> 24 & 255L);
            merged[baseLength - 3] = (byte) (crc >>> 16 & 255L);
            merged[baseLength - 2] = (byte) (crc >>> 8 & 255L);
            merged[baseLength - 1] = (byte) (crc & 255L);
            paletteChunk = merged;
        }

        // paletteLength is the colour byte count: the entry less byte 0, the four checksum bytes
        // and the alpha pairs.
        int end = paletteChunk.length - 5;
        int paletteLength;
        if (paletteChunk[0] >= 0) {
            paletteLength = end - paletteChunk[0];
        } else {
            paletteLength = end - (256 + paletteChunk[0]);
        }
        writeIntBytes(paletteLength);
        chunkStart = pngPos;
        writeIntBytes(1347179589L); // PLTE
        // The copy takes four extra bytes, which the chunk checksum written next overwrites.
        System.arraycopy(paletteChunk, 1, pngBuffer, pngPos, paletteLength + 4);
        pngPos += paletteLength;
        writeIntBytes(GameCanvas.crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        byte[] alpha = paletteChunk;
        int alphaStart = paletteLength + 5;
        int alphaLength;
        // Same dummy pair as above when the palette has no alpha pairs.
        if ((alphaLength = paletteChunk[0]) < 0) {
            alphaLength = 256 + paletteChunk[0];
        }
        if (alphaLength == 0) {
            (alpha = new byte[2])[0] = 0;
            alpha[1] = 0;
            alphaStart = 0;
            alphaLength = 2;
        }

        int colors;
        writeIntBytes(colors = paletteLength / 3);
        chunkStart = pngPos;
        writeIntBytes(1951551059L); // tRNS

        // One transparency byte per colour, starting at 255 (opaque); each pair sets its colour's
        // value, and colour 0 is made fully transparent last, whatever its pair said.
        for (int n = 0; n < colors; ++n) {
            pngBuffer[pngPos + n] = -1;
        }

        for (int pos = alphaStart; pos < alphaStart + alphaLength; pos += 2) {
            int color;
            if ((color = alpha[pos]) < 0) {
                color += 256;
            }
            pngBuffer[pngPos + color] = alpha[pos + 1];
        }

        pngBuffer[pngPos] = 0;
        pngPos += colors;
        writeIntBytes(GameCanvas.crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        int dataLength;
        // Image data is one filter byte 0 plus width bytes per row; the chunk adds 2 zlib header
        // bytes, 5 block header bytes and a 4-byte Adler-32. At 255 by 255 the data is 65280
        // bytes, within the 16-bit stored block length.
        writeIntBytes((dataLength = (width + 1) * height) + 11);
        chunkStart = pngPos;
        writeIntBytes(1229209940L); // IDAT, stored (uncompressed) deflate block
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        pngBuffer[pngPos++] = 1;
        // Stored block length, low byte first, followed by its one's complement as deflate
        // requires.
        pngBuffer[pngPos++] = (byte) dataLength;
        pngBuffer[pngPos++] = (byte) (dataLength >>> 8);
        pngBuffer[pngPos] = (byte) (~pngBuffer[pngPos - 2]);
        ++pngPos;
        pngBuffer[pngPos] = (byte) (~pngBuffer[pngPos - 2]);
        ++pngPos;

        // Pixel rows start after the four leading bytes of rawBuffer.
        int source = 4;
        for (int row = 0; row < height; ++row) {
            pngBuffer[pngPos++] = 0;
            System.arraycopy(rawBuffer, source, pngBuffer, pngPos, width);
            pngPos += width;
            source += width;
        }

        // checksums stored after the pixel rows
        System.arraycopy(rawBuffer, source, pngBuffer, pngPos, 8);
        // These are the Adler-32 that ends the zlib stream and the chunk checksum, both taken
        // ready-made from the raw data.
        pngPos += 8;
        System.arraycopy(pngFooter, 0, pngBuffer, pngPos, pngFooter.length);
        pngPos += pngFooter.length;
        return Image.createImage(pngBuffer, 0, pngPos);
    }

    /**
     * Palettes and styles are read once and kept until releaseImageData; each buffer is allocated
     * only when null, so callers null them first to size them for the next image. Also prepares
     * the checksum table.
     */
    private static void loadPaletteAndStyles(int size) {
        if (paletteData == null) {
            try {
                DataInputStream in;
                int count;
                paletteData = new byte[count = (in = GameCanvas.openResource("pal.bin")).read()][];

                for (int n = 0; n < count; ++n) {
                    short length = in.readShort();
                    paletteData[n] = new byte[length];
                    in.readFully(paletteData[n]);
                }

                in.close();
            } catch (Exception e) {
            }
        }

        if (styleData == null) {
            try {
                DataInputStream in;
                int count;
                styleData = new byte[count = (in = GameCanvas.openResource("styles.bin")).read()][][];

                for (int n = 0; n < count; ++n) {
                    int styles = in.read();
                    styleData[n] = new byte[styles][];

                    for (int k = 0; k < styles; ++k) {
                        int entries = in.read();
                        styleData[n][k] = new byte[entries * 5];
                        in.readFully(styleData[n][k]);
                    }
                }

                in.close();
            } catch (Exception e) {
            }
        }

        if (pngBuffer == null) {
            pngBuffer = new byte[size + 861];
        }

        if (rawBuffer == null) {
            rawBuffer = new byte[size];
        }

        GameCanvas.buildCrcTable();
    }

    public static void releaseImageData() {
        paletteData = null;
        styleData = null;
        pngBuffer = null;
        rawBuffer = null;
        GameCanvas.releaseCrcTable();
    }

    /**
     * Starts with every 4-bit field at 15 (no change) and writes each style's low nibble into the
     * field chosen by its high nibble: {0x23} sets bits 8 to 11 to 3. {-1} shifts by -4, which
     * Java masks to 60, and rewrites the top field with 15, so the key stays -1.
     */
    public static long packStyleKey(byte[] styles) {
        long key = -1L;

        for (int n = 0; n < styles.length; ++n) {
            int shift = styles[n] >> 4;
            key = key & ~(15L << (shift << 2)) | (styles[n] & 15L) << (shift << 2);
        }

        return key;
    }

    /**
     * id holds the file number in its high byte and the entry in its low byte; palettes are used
     * unchanged.
     */
    public static Image loadSpriteImage(short id) {
        return loadSpriteImageFromStream(id, (byte) -1, (byte) 0);
    }

    private static Image loadSpriteImageFromStream(short id, byte style, byte flags) {
        int file = id >>> 8 & 255;
        int entry = id & 255;

        try {
            String name;
            // Files 1 to 9 get a leading zero, so file 3 opens 03 and file 10 opens 10.
            if (file > 0 && file < 10) {
                name = "0" + file + "";
            } else {
                name = "" + file + "";
            }

            DataInputStream in;
            // The file starts with one byte and a 4-byte absolute offset per entry, and skip's
            // count gives the current position. For entry 5: skip 21 bytes, read the offset, stand
            // at 25, skip the offset less 25.
            int position = (int) (in = GameCanvas.openResource(name)).skip(1 + (entry << 2));
            int offset = in.readInt();
            position += 4;
            in.skip(offset - position);
            int length = in.readShort();
            pngBuffer = null;
            rawBuffer = null;
            loadPaletteAndStyles(length + 1000);
            if (length > rawBuffer.length) {
                pngBuffer = null;
                rawBuffer = null;
                loadPaletteAndStyles(length);
            }

            in.readFully(rawBuffer, 0, length);

            in.close();
        } catch (Exception e) {
        }

        // Built with key -1, so palettes are used unchanged; both buffers are dropped afterwards
        // and only palettes and styles stay loaded.
        Image image = buildImage(packStyleKey(new byte[]{-1}));
        pngBuffer = null;
        rawBuffer = null;
        return image;
    }

    public static Image[] loadImagesByIndex(byte file, Image[] images, short[] ids, short[][] info, long styleKey, boolean perTileStyle) {
        // Fills images[id] for each id other than -1 that has no image yet, creating the array
        // when null; when every requested image is already there the file is not opened.
        if (images != null) {
            boolean complete = true;

            for (int n = 0; n < images.length; ++n) {
                if (ids[n] != -1 && images[n] == null) {
                    complete = false;
                    break;
                }
            }

            if (complete) {
                return images;
            }
        }

        try {
            String name;
            if (file > 0 && file < 10) {
                name = "0" + file + "";
            } else {
                name = "" + file + "";
            }

            DataInputStream in;
            (in = GameCanvas.openResource(name)).skip(1L);
            // The int after the first byte is an absolute offset, 5 bytes already read. From there
            // entries are length-prefixed blocks read forward only, and entry tracks the next
            // block.
            in.skip(in.readInt() - 5);
            int entry = 0;
            short lastSource = -1;
            short lastStyle = -1;
            if (images == null) {
                images = new Image[info.length];
            }

            Image last = null;

            for (short id : ids) {
                if (id != -1 && images[id] == null) {
                    short source = info[id][0];
                    boolean reuse;
                    // Consecutive ids with the same source, and the same style when styles are per
                    // tile, share one Image object.
                    if (perTileStyle) {
                        reuse = source == lastSource && info[id][2] == lastStyle;
                    } else {
                        reuse = source == lastSource;
                    }

                    if (reuse) {
                        images[id] = last;
                    } else {
                        if (source != lastSource) {
                            lastSource = source;

                            // Blocks before the wanted source are skipped by their length prefix.
                            for (; entry != source; ++entry) {
                                in.skip(in.readUnsignedShort());
                            }

                            int length = in.readUnsignedShort();
                            pngBuffer = null;
                            rawBuffer = null;
                            loadPaletteAndStyles(length + 1000);
                            in.readFully(rawBuffer, 0, length);

                            ++entry;
                        }

                        // A per-tile style replaces styleKey with the tile's own style byte; -1
                        // packs to -1 and leaves palettes unchanged.
                        if (perTileStyle) {
                            byte[] styles;
                            (styles = new byte[1])[0] = (byte) info[id][2];
                            styleKey = packStyleKey(styles);
                            lastStyle = info[id][2];
                        }

                        images[id] = buildImage(styleKey);
                        last = images[id];
                    }
                }
            }

            in.close();
            pngBuffer = null;
            rawBuffer = null;
        } catch (Exception e) {
        }

        return images;
    }

    /**
     * Maps a map transform flag to a drawRegion transform value, in the Sprite constant range 0 to
     * 7; flag 7 and unknown flags give 0, no transform.
     */
    private static int mapFlagToTransform(int flag) {
        switch (flag) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 4:
                return 5;
            case 5:
                return 4;
            case 6:
                return 7;
            case 7:
            default:
                return 0;
            case 8:
                return 3;
            case 16:
                return 6;
        }
    }

    /**
     * Viewport back to full screen and scrolling idle; the back buffer is not recreated.
     */
    public static void resetViewport() {
        scrollDelay = -2L;
        viewportWidth = GameCanvas.width;
        viewportHeight = GameCanvas.height;
        wrapX = GameCanvas.width;
        wrapY = GameCanvas.height;
    }


    /**
     * Resets the viewport origin to 0, 0 and creates a back buffer of width by height, retrying
     * until allocation succeeds.
     */
    public static void setViewportSize(int x, int y, int width, int height) {
        viewportX = 0;
        viewportY = 0;
        viewportWidth = width;
        viewportHeight = height;
        int bufferW = viewportWidth;
        int bufferH = viewportHeight;

        for (bufferImage = null; bufferImage == null; ) {
            try {
                bufferImage = Image.createImage(bufferW, bufferH);
            } catch (Exception e) {
            }
        }

        bufferGraphics = bufferImage.getGraphics();
        bufferWidth = (short) bufferW;
        bufferHeight = (short) bufferH;
    }

    /**
     * Advances the timed camera move, then the sprites. A running move turns elapsed time into
     * whole pixels per axis; when its time is up the remaining distance goes into the deltas at
     * once and scrollDelay becomes -1.
     */
    public static void updateScrolling(long elapsed) {
        if (scrollDelay == -1L) {
            // A finished move goes idle once the camera has reached the target.
            if (scrollTargetX == cameraX && scrollTargetY == cameraY) {
                scrollDelay = -2L;
                scrollSpeedX = 0;
                scrollSpeedY = 0;
            } else {
                setScrollTarget(scrollTargetX, scrollTargetY, 0L);
            }
        }

        if (scrollDelay >= 0L) {
            if ((scrollDelay -= elapsed) <= 0L) {
                scrollDeltaX = cameraX - scrollTargetX;
                scrollDeltaY = cameraY - scrollTargetY;
                scrollAccumX = 0;
                scrollAccumY = 0;
                scrollDelay = -1L;
            } else {
                // At 50 px/s with 45 ms accumulated, 2 pixels are moved and 40 ms used, carrying 5
                // ms.
                scrollAccumX = (int) (scrollAccumX + elapsed);
                int stepX;
                if ((stepX = scrollSpeedX * scrollAccumX / 1000) != 0) {
                    scrollAccumX -= stepX * 1000 / scrollSpeedX;
                    scrollDeltaX += stepX;
                    if (scrollTargetX == cameraX) {
                        scrollDeltaX = 0;
                        scrollSpeedX = 0;
                    }

                    // When the step would carry the camera past the target, the delta is cut to
                    // land exactly on it and the axis stops.
                    if (scrollTargetX < cameraX - scrollDeltaX && scrollTargetX > cameraX) {
                        scrollDeltaX = cameraX - scrollTargetX;
                        scrollSpeedX = 0;
                    }

                    if (scrollTargetX > cameraX - scrollDeltaX && scrollTargetX < cameraX) {
                        scrollDeltaX = cameraX - scrollTargetX;
                        scrollSpeedX = 0;
                    }
                }

                scrollAccumY = (int) (scrollAccumY + elapsed);
                int stepY;
                if ((stepY = scrollSpeedY * scrollAccumY / 1000) != 0) {
                    scrollAccumY -= stepY * 1000 / scrollSpeedY;
                    scrollDeltaY += stepY;
                    if (scrollTargetY == cameraY) {
                        scrollDeltaY = 0;
                        scrollSpeedY = 0;
                    }

                    if (scrollTargetY < cameraY - scrollDeltaY && scrollTargetY > cameraY) {
                        scrollDeltaY = cameraY - scrollTargetY;
                        scrollSpeedY = 0;
                    }

                    if (scrollTargetY > cameraY - scrollDeltaY && scrollTargetY < cameraY) {
                        scrollDeltaY = cameraY - scrollTargetY;
                        scrollSpeedY = 0;
                    }
                }
            }

            // Any pending delta marks the viewport for redraw.
            if (scrollDeltaX != 0 || scrollDeltaY != 0) {
                markDirty();
            }
        }

        SpriteManager.updateObjects(elapsed);
    }

    /**
     * Rebuilds the back buffer, reduces the dirty list, copies the buffer to the screen through
     * each dirty area, then clears the list and draws sprites over the viewport.
     */
    public static void renderTiles(Graphics g) {
        // Redraws the whole buffer at offset 0 and marks the full viewport dirty before the list
        // is processed.
        resetTileView();

        // drop dirty rectangles that are covered by another one
        for (int outer = dirtyCount - 1; outer >= 0; --outer) {
            // A rectangle inside another is dropped by moving the last one into its place; when
            // the later one contains the earlier, it is copied over the earlier and then dropped.
            // Either way the inner loop ends.
            for (int inner = outer - 1; inner >= 0; --inner) {
                if (rectContains(dirtyRects[inner], dirtyRects[outer])) {
                    if (outer != dirtyCount - 1) {
                        System.arraycopy(dirtyRects[dirtyCount - 1], 0, dirtyRects[outer], 0, 4);
                    }

                    --dirtyCount;
                    inner = -1;
                } else if (rectContains(dirtyRects[outer], dirtyRects[inner])) {
                    System.arraycopy(dirtyRects[outer], 0, dirtyRects[inner], 0, 4);
                    if (outer != dirtyCount - 1) {
                        System.arraycopy(dirtyRects[dirtyCount - 1], 0, dirtyRects[outer], 0, 4);
                    }

                    --dirtyCount;
                    inner = -1;
                }
            }
        }

        for (int n = 0; n < dirtyCount; ++n) {
            short[] rect = dirtyRects[n];
            int left = rect[0] + bufferOffsetX;
            int top = rect[1] + bufferOffsetY;
            short width = rect[2];
            short height = rect[3];
            SpriteManager.dispatchEvent(rect[0], rect[1], width, height, -1, -1);
            // Clip in screen coordinates; the buffer is drawn whole at drawX, drawY and the clip
            // keeps only this area.
            g.setClip(viewportX + rect[0], viewportY + rect[1], width, height);
            int right = left + width;
            g.drawImage(bufferImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            // With a wrapped buffer the area can cross the wrap point, so copies one viewport
            // further right and down fill the rest.
            if (bufferOffsetX != 0 || bufferOffsetY != 0) {
                if (right > bufferWidth) {
                    g.drawImage(bufferImage, wrapX, drawY, Graphics.TOP | Graphics.LEFT);
                }

                if (top + height > bufferHeight) {
                    g.drawImage(bufferImage, drawX, wrapY, Graphics.TOP | Graphics.LEFT);
                    if (right > bufferWidth) {
                        g.drawImage(bufferImage, wrapX, wrapY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // Clearing fullRedraw lets addDirtyRect accept areas again for the next frame.
        dirtyCount = 0;
        fullRedraw = false;
        g.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
        SpriteManager.paint(g);
    }


    // the back buffer wraps around; only the newly exposed strips are redrawn
    private static void scrollTiles(int dx, int dy) {
        // dx and dy are the pixels subtracted from cameraX and cameraY; the matching strip of the
        // buffer is redrawn from the map.
        if (dx != 0) {
            // A move across the buffer edge is split: the part up to the edge goes first, the
            // offset wraps to the other side, and the rest follows. With width 128, offset 120 and
            // dx 20, 8 pixels go first and 12 after wrapping to 0.
            if (bufferOffsetX + dx > bufferWidth) {
                dx = bufferOffsetX + dx - bufferWidth;
                scrollTiles(bufferWidth - bufferOffsetX, 0);
                bufferOffsetX = 0;
            } else if (bufferOffsetX + dx < 0) {
                dx += bufferOffsetX;
                scrollTiles(-bufferOffsetX, 0);
                bufferOffsetX = bufferWidth;
            }

            short from = bufferOffsetX;
            bufferOffsetX = (short) (bufferOffsetX + dx);
            int size;
            int shift;
            // from and size give the buffer columns just exposed; shift converts buffer columns to
            // map positions.
            if (dx < 0) {
                from = bufferOffsetX;
                size = -dx;
                shift = bufferOffsetX;
            } else {
                size = dx;
                shift = -((bufferWidth - bufferOffsetX) % bufferWidth);
            }

            cameraX -= dx;
            drawTileLayer(bufferGraphics, from, bufferOffsetY, size, bufferHeight - bufferOffsetY, shift, bufferOffsetY);
            // The exposed columns are drawn in two pieces when the buffer is also wrapped
            // vertically, one on each side of the wrap point.
            if (bufferOffsetY != 0) {
                drawTileLayer(bufferGraphics, from, 0, size, bufferOffsetY, shift, bufferOffsetY - bufferHeight);
            }
        }

        // Same split and strip drawing for rows.
        if (dy != 0) {
            if (bufferOffsetY + dy > bufferHeight) {
                dy = bufferOffsetY + dy - bufferHeight;
                scrollTiles(0, bufferHeight - bufferOffsetY);
                bufferOffsetY = 0;
            } else if (bufferOffsetY + dy < 0) {
                dy += bufferOffsetY;
                scrollTiles(0, -bufferOffsetY);
                bufferOffsetY = bufferHeight;
            }

            short from = bufferOffsetY;
            bufferOffsetY = (short) (bufferOffsetY + dy);
            int size;
            int shift;
            if (dy < 0) {
                from = bufferOffsetY;
                size = -dy;
                shift = bufferOffsetY;
            } else {
                size = dy;
                shift = -((bufferHeight - bufferOffsetY) % bufferHeight);
            }

            cameraY -= dy;
            drawTileLayer(bufferGraphics, bufferOffsetX, from, bufferWidth - bufferOffsetX, size, bufferOffsetX, shift);
            if (bufferOffsetX != 0) {
                drawTileLayer(bufferGraphics, 0, from, bufferOffsetX, size, bufferOffsetX - bufferWidth, shift);
            }
        }

    }

    /**
     * True when inner lies within outer, edges included; rectangles are x, y, width, height.
     */
    private static boolean rectContains(short[] outer, short[] inner) {
        if (outer[0] > inner[0]) {
            return false;
        } else if (outer[1] > inner[1]) {
            return false;
        } else if (outer[0] + outer[2] < inner[0] + inner[2]) {
            return false;
        } else {
            return outer[1] + outer[3] >= inner[1] + inner[3];
        }
    }

    /**
     * Applies the pending deltas to the camera: moves smaller than the buffer redraw only the
     * exposed strips, while larger ones or a pending full redraw skip that and rebuild the buffer
     * afterwards.
     */
    public static void applyScroll() {
        if (scrollDeltaX != 0 || scrollDeltaY != 0) {
            if (!needsFullRedraw) {
                if (Math.abs(scrollDeltaX) < bufferWidth
                        && Math.abs(scrollDeltaY) < bufferHeight) {
                    scrollTiles(scrollDeltaX, scrollDeltaY);
                } else {
                    cameraX -= scrollDeltaX;
                    cameraY -= scrollDeltaY;
                    needsFullRedraw = true;
                }

                // The buffer is drawn shifted left and up by its offset so its wrapped origin
                // lands at the viewport corner; the copies one viewport further supply the wrapped
                // part.
                drawX = viewportX - bufferOffsetX;
                drawY = viewportY - bufferOffsetY;
                wrapX = drawX + viewportWidth;
                wrapY = drawY + viewportHeight;
            } else {
                cameraX -= scrollDeltaX;
                cameraY -= scrollDeltaY;
            }

            scrollDeltaX = 0;
            scrollDeltaY = 0;
        }

        if (needsFullRedraw) {
            needsFullRedraw = false;
            resetTileView();
        }

    }

    /**
     * Offsets go to 0, the whole buffer is redrawn from the map at the current camera, and the
     * viewport is marked dirty.
     */
    public static void resetTileView() {
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        drawX = viewportX;
        drawY = viewportY;
        wrapX = drawX + viewportWidth;
        wrapY = drawY + viewportHeight;
        drawTileLayer(bufferGraphics, 0, 0, bufferWidth, bufferHeight, 0, 0);
        markDirty();
    }

    /**
     * Adds an area given in screen coordinates, clipped to the viewport and stored relative to it.
     * Areas fully outside are dropped, and nothing is added while a full redraw is pending. With
     * the viewport at 0, x = -5 and width 20 become left 0, width 15.
     */
    public static void addDirtyRect(int x, int y, int width, int height) {
        int left = x - viewportX;
        int top = y - viewportY;
        if (!fullRedraw) {
            boolean visible = true;
            if (left < 0) {
                if (-left >= width) {
                    visible = false;
                }
                width += left;
                left = 0;
            }

            if (top < 0) {
                if (-top >= height) {
                    visible = false;
                }
                height += top;
                top = 0;
            }

            if (left + width > viewportWidth) {
                if (left >= viewportWidth) {
                    visible = false;
                }
                width = viewportWidth - left;
            }

            if (top + height > viewportHeight) {
                if (top >= viewportHeight) {
                    visible = false;
                }
                height = viewportHeight - top;
            }

            if (visible) {
                dirtyCount++;
                GameCanvas.dirtyRectCounter += dirtyCount;
                // too many rectangles: fall back to redrawing the whole viewport
                if (dirtyCount > dirtyRects.length) {
                    // A 51st area collapses into one full-viewport area.
                    width = viewportWidth;
                    height = viewportHeight;
                    left = 0;
                    top = 0;
                }

                // A full-viewport area replaces the whole list with itself and blocks further
                // additions until renderTiles.
                if (left == 0 && top == 0 && width == viewportWidth && height == viewportHeight) {
                    dirtyCount = 1;
                    fullRedraw = true;
                }

                dirtyRects[dirtyCount - 1][0] = (short) left;
                dirtyRects[dirtyCount - 1][1] = (short) top;
                dirtyRects[dirtyCount - 1][2] = (short) width;
                dirtyRects[dirtyCount - 1][3] = (short) height;
            }
        }
    }

    /**
     * Queues a full-viewport redraw and asks SpriteManager to refresh its displays; skipped when a
     * full redraw is already pending.
     */
    public static void markDirty() {
        if (!fullRedraw) {
            addDirtyRect(viewportX, viewportY, viewportWidth, viewportHeight);
            SpriteManager.refreshDisplays();
        }

    }

    /**
     * Tiles are 16 pixels and rows count from the bottom; the target puts the tile's corner at the
     * viewport centre. Column 10, row 0, mapHeight 20 and a 176 by 208 viewport give (-72, -200).
     * Delay 0 makes the next updateScrolling jump there.
     */
    public static void scrollToTile(int column, int row) {
        int pixelX = column << 4;
        int pixelY = 16 * (mapHeight - row - 1);
        setScrollTarget(-(pixelX - viewportWidth / 2), -(pixelY - viewportHeight / 2), 0L);
    }

    /**
     * Does nothing when the target is unchanged, so repeated calls do not restart a move. With a
     * delay, speeds are pixels per second: camera 0, target -100 and 500 ms give 200 px/s. With
     * delay 0 the speeds stay as they were and the move completes on the next update.
     */
    public static void setScrollTarget(int x, int y, long delay) {
        if (scrollTargetX != x || scrollTargetY != y) {
            scrollTargetX = x;
            scrollTargetY = y;
            scrollDelay = delay;
            scrollAccumX = 0;
            scrollAccumY = 0;
            if (delay != 0L) {
                int dx = cameraX - x;
                int dy = cameraY - y;
                scrollSpeedX = (int) (dx * 1000 / delay);
                scrollSpeedY = (int) (dy * 1000 / delay);
            }
        }

    }

    /**
     * Reads cell definitions: a width byte choosing 1- or 2-byte tile numbers, the cell count,
     * then per cell a base tile and a list of (tile, x, y) overlays. Tile 255 in the narrow form
     * and -1 in the wide form mean none. Images are then loaded for used tiles and released for
     * unused ones.
     */
    private static void readTileSet(DataInputStream in, byte[] extra) {
        tileStyleKey = -1L;

        try {
            int wide;
            int count;
            if ((wide = in.readUnsignedByte()) == 0) {
                count = in.readUnsignedByte();
            } else {
                count = in.readUnsignedShort();
            }

            cellCount = (short) count;
            cellBases = new short[count][];
            cellOverlays = new short[count][];
            // Needs loadTileSet first: tileCount sizes this, and tileInfo supplies each tile's
            // source and style.
            boolean[] used = new boolean[tileCount];

            try {
                for (int cell = 0; cell < cellCount; ++cell) {
                    short base;
                    if (wide == 0) {
                        if ((base = (short) in.readUnsignedByte()) != 255) {
                            used[base] = true;
                        } else {
                            base = -1;
                        }
                    } else if ((base = (short) in.readUnsignedShort()) != -1) {
                        used[base] = true;
                    }

                    cellBases[cell] = new short[3];
                    cellBases[cell][0] = base;
                    cellBases[cell][1] = 0;
                    cellBases[cell][2] = 0;
                    int layers = in.readUnsignedByte();
                    cellOverlays[cell] = new short[layers * 3];

                    for (int pos = 0; pos < layers * 3; pos += 3) {
                        if (wide == 0) {
                            cellOverlays[cell][pos] = (short) in.readUnsignedByte();
                            if (cellOverlays[cell][pos] != 255) {
                                used[cellOverlays[cell][pos]] = true;
                            } else {
                                cellOverlays[cell][pos] = -1;
                            }
                        } else {
                            cellOverlays[cell][pos] = (short) in.readUnsignedShort();
                            if (cellOverlays[cell][pos] != -1) {
                                used[cellOverlays[cell][pos]] = true;
                            }
                        }

                        // Offsets are unsigned bytes, 0 to 255 pixels from the cell's corner.
                        cellOverlays[cell][pos + 1] = (short) in.readUnsignedByte();
                        cellOverlays[cell][pos + 2] = (short) in.readUnsignedByte();
                    }
                }
            } catch (Exception e) {
            }

            if (tileImages == null) {
                tileImages = new Image[tileCount];
            }

            // Unused tiles release their images; the used ones are then listed in ascending order
            // for loading.
            int usedCount = 0;
            for (int n = 0; n < tileCount; ++n) {
                if (used[n]) {
                    ++usedCount;
                } else {
                    tileImages[n] = null;
                }
            }

            short[] ids = new short[usedCount];
            short next = 0;
            for (short n = 0; n < tileCount; ++n) {
                if (used[n]) {
                    ids[next] = n;
                    ++next;
                }
            }

            // tileStyleKey is always -1 here, and perTileStyle makes each tile's own style byte
            // decide instead.
            loadImagesByIndex((byte) 0, tileImages, ids, tileInfo, tileStyleKey, true);
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Sets flag 4 in the cell's flags word unless flag 2 is set; cells outside the map are
     * ignored.
     */
    public static void markTileVisited(int column, int row) {
        if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight
                && (mapCells[(mapWidth << 1) * row + (column << 1) + 1] & 2) == 0) {
            mapCells[(mapWidth << 1) * row + (column << 1) + 1] = (short) (mapCells[(mapWidth << 1) * row + (column << 1) + 1] | 4);
        }
    }

    /**
     * Reads resource t: a width byte, one skipped byte, the tile count, then per tile its source
     * entry, transform flag, a style length and style bytes, and a list of sprite ids.
     */
    private static void loadTileSet() {
        try {
            DataInputStream in = GameCanvas.openResource("t");
            byte wide = in.readByte();
            in.readByte();
            if (wide == 0) {
                tileCount = in.readUnsignedByte();
            } else {
                tileCount = in.readUnsignedShort();
            }

            tileInfo = new short[tileCount][3];
            short[][] sprites = new short[tileCount][];

            for (int n = 0; n < tileCount; ++n) {
                tileInfo[n][0] = (short) in.readUnsignedByte();
                tileInfo[n][1] = (short) in.readUnsignedByte();
                byte extra = in.readByte();
                tileInfo[n][2] = -1;

                // One byte is read for every two counted, and the last one read becomes the style;
                // a count of 0 leaves -1.
                for (int k = 0; k < extra; k += 2) {
                    tileInfo[n][2] = (short) in.readUnsignedByte();
                }

                sprites[n] = new short[in.readShort()];

                for (int k = 0; k < sprites[n].length; ++k) {
                    sprites[n][k] = in.readShort();
                }
            }

            in.close();
            System.gc();

            // Assigned only after the whole file was read, so a failed read keeps the previous
            // list.
            tileSprites = sprites;
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Clears the area with the map's colour and draws every cell overlapping it at offsetX +
     * cameraX + 16 * column, offsetY + cameraY + 16 * row. Each cell is clipped to its own 16 by
     * 16 square and to the area, so overlays cannot spill into neighbours.
     */
    private static void drawTileLayer(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY) {
        int minX = x - 16;
        int minY = y - 16;
        int maxX = x + width;
        int maxY = y + height;
        g.setClip(x, y, width, height);
        g.setColor(clearColor);
        g.fillRect(x, y, width, height);
        int cellX = offsetX + cameraX - 16;
        int startY = offsetY + cameraY - 16;

        for (int column = 0; column < mapWidth; ++column) {
            cellX += 16;
            int cellY = startY;

            for (int row = 0; row < mapHeight; ++row) {
                cellY += 16;
                // Past the right edge ends both loops, past the bottom only this column; cells 16
                // or more pixels left of or above the area are skipped.
                if (cellX > maxX) {
                    row = mapHeight;
                    column = mapWidth;
                } else if (cellY > maxY) {
                    row = mapHeight;
                } else if (cellX >= minX && cellY >= minY) {
                    // Cell indexes are read unsigned, so wide maps can use values above 32767.
                    int cell = mapCells[(mapWidth << 1) * row + (column << 1)] & 0xFFFF;
                    currentTile = cellBases[cell];
                    g.setClip(cellX, cellY, 16, 16);
                    g.clipRect(x, y, width, height);
                    if (currentTile[0] != -1) {
                        Image image = tileImages[currentTile[0]];
                        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                                mapFlagToTransform(tileInfo[currentTile[0]][1]), cellX, cellY, Graphics.TOP | Graphics.LEFT);
                    }

                    currentOverlays = cellOverlays[cell];

                    for (int pos = 0; pos < currentOverlays.length; pos += 3) {
                        if (currentOverlays[pos] != -1) {
                            Image image = tileImages[currentOverlays[pos]];
                            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                                    mapFlagToTransform(tileInfo[currentOverlays[pos]][1]), cellX + currentOverlays[pos + 1], cellY + currentOverlays[pos + 2],
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    public static void loadMap(int mapIndex, int entry) {
        String name = "m" + 0 + "";

        try {
            DataInputStream in = GameCanvas.openResource(name);
            byte wide = in.readByte();
            // Reads map m0: the grid, then entities passed to World.addEntity, then a short list;
            // after that the tile definitions from t and cells from ts0, and finally asks
            // applyScroll for a full redraw.
            readMapGrid(in, wide);
            readSprites(in, 0, true);
            short[] extra = new short[in.readUnsignedByte()];

            for (int n = 0; n < extra.length; ++n) {
                extra[n] = in.readShort();
            }

            in.close();
            System.gc();
            // loadTileSet must come before readTileSet, which needs tileCount and tileInfo.
            loadTileSet();
            DataInputStream tiles;
            readTileSet(tiles = GameCanvas.openResource("ts" + 0 + ""), null);
            tiles.close();
            System.gc();
            needsFullRedraw = true;
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Drops all map data and sprites; camera, buffer and viewport are kept.
     */
    public static void resetMapState() {
        mapHeight = 0;
        mapWidth = 0;
        clearColor = 0;
        tileImages = null;
        cellOverlays = null;
        cellBases = null;
        tileInfo = null;
        mapCells = null;
        SpriteManager.clearAll(true);
    }

    /**
     * Per entry: an id whose high and low bytes go to World.addEntity separately, a column, a row
     * and a count byte followed by that many shorts. A read error stops the list.
     */
    private static void readSprites(DataInputStream in, int unused, boolean flag) {
        try {
            int count = in.readUnsignedShort();

            for (int n = 0; n < count; ++n) {
                short id = in.readShort();
                short column = (short) in.readUnsignedByte();
                short row = (short) in.readUnsignedByte();
                short length;
                short[] data = new short[length = in.readByte()];

                for (int k = 0; k < length; ++k) {
                    data[k] = in.readShort();
                }

                World.addEntity(id >> 8 & 255, id & 255, column, row, data);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads width, height and a fill colour, then cell indexes column by column; file row r is
     * stored at map row mapHeight - r - 1, and each cell's flags word starts at 0.
     */
    private static void readMapGrid(DataInputStream in, int wide) {
        try {
            mapWidth = (short) in.readUnsignedByte();
            mapHeight = (short) in.readUnsignedByte();
            clearColor = 0;

            // Colour bytes come low first: 0x10, 0x20, 0x30 gives 0x302010.
            for (int n = 0; n < 3; ++n) {
                clearColor += (in.readByte() & 255) << (n << 3);
            }

            mapCells = new short[mapHeight * mapWidth << 1];

            // rows are stored bottom-up
            for (int column = 0; column < mapWidth; ++column) {
                for (int row = 0; row < mapHeight; ++row) {
                    if (wide == 0) {
                        mapCells[(mapWidth << 1) * (mapHeight - row - 1) + (column << 1)]
                                = (short) in.readUnsignedByte();
                    } else {
                        mapCells[(mapWidth << 1) * (mapHeight - row - 1) + (column << 1)]
                                = (short) in.readUnsignedShort();
                    }
                }
            }

            return;
        } catch (Exception e) {
        }

    }

    /**
     * In game state 5 draws a framed panel, otherwise the current background when all its parts
     * exist, and in both cases centres text 113 from just above mid-screen; without a background
     * it only resets it.
     */
    public static void drawPauseScreen(Graphics g) {
        if (GameCanvas.gameState == 5) {
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(20334);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(15120468);
            g.drawRect(0, 0, GameCanvas.width - 1, GameCanvas.height - 1);
            g.drawRect(1, 1, GameCanvas.width - 3, GameCanvas.height - 3);
            drawTextWrapped(g, 113, 2, GameCanvas.height / 2 - lineHeight, GameCanvas.width - 5, GameCanvas.height / 2 + lineHeight, 0, 3);
        } else if (GameCanvas.backgroundImage != null && GameCanvas.backgroundLayer != null && GameCanvas.backgroundIndex != -1) {
            GameCanvas.refreshBackground(false);
            GameCanvas.drawBackground(g, 0, 0, GameCanvas.width, GameCanvas.height);
            drawTextWrapped(g, 113, 2, GameCanvas.height / 2 - lineHeight, GameCanvas.width - 5, GameCanvas.height / 2 + lineHeight, 0, 3);
        } else {
            GameCanvas.resetBackground();
        }

    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Marks the map for redraw in game state 3 with BoardScreen mode 0, refreshes a background in
     * mode 2, collects garbage and runs a pending canvas refresh once.
     */
    public static void checkPendingActions() {
        if (GameCanvas.gameState == 3 && BoardScreen.mode == 0) {
            markDirty();
        }

        if (GameCanvas.backgroundMode == 2) {
            GameCanvas.refreshBackground(true);
        }

        System.gc();
        if (GameCanvas.pendingRefresh) {
            GameCanvas.refresh(1);
            GameCanvas.pendingRefresh = false;
        }

    }

    /**
     * Value of a dynamic id as a string: amounts, stats divided by 10, match counters, time left
     * and names. Unknown ids, and cases whose condition fails, give an empty string.
     */
    private static String getDynamicText(int key) {
        switch (key) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return "" + World.getAmount(key);
            // Id 5 picks a stat by the type of the actor BoardScreen finds, or by targetType when
            // there is none; other types fall back to the selected unit's current or secondary
            // action code.
            case 5: {
                Actor actor;
                switch ((actor = BoardScreen.findActorAt(null, false)) != null ? actor.getType() : BoardScreen.targetType) {
                    case 2:
                        return "" + (World.getStat(0) / 10);
                    case 18:
                        return "" + (World.getStat(5) / 10);
                    case 22:
                        return "" + (World.getStat(1) / 10);
                    case 23:
                        return "" + (World.getStat(2) / 10);
                    case 24:
                        return "" + (World.getStat(3) / 10);
                    case 25:
                        return "" + (World.getStat(4) / 10);
                    case 31:
                        return "" + (World.getStat(7) / 10);
                    default:
                        if (BoardScreen.selectedIndex != -1
                                && (World.units[BoardScreen.selectedIndex].currentAction != -1
                                || World.units[BoardScreen.selectedIndex].secondarySlot != -1)) {
                            int slot = World.units[BoardScreen.selectedIndex].currentAction == -1
                                    ? World.units[BoardScreen.selectedIndex].secondarySlot
                                    : World.units[BoardScreen.selectedIndex].currentAction;

                            switch (GameCanvas.actionCodes[slot]) {
                                case 167:
                                case 188:
                                    return "" + (World.getStat(0) / 10);
                                case 209:
                                case 230:
                                    return "" + (World.getStat(1) / 10);
                                case 251:
                                case 273:
                                    return "" + (World.getStat(2) / 10);
                                case 294:
                                case 316:
                                    return "" + (World.getStat(3) / 10);
                                case 337:
                                case 359:
                                    return "" + (World.getStat(4) / 10);
                                case 380:
                                case 401:
                                    return "" + (World.getStat(5) / 10);
                                case 460:
                                    return "" + (World.getStat(7) / 10);
                                default:
                                    break;
                            }
                        }

                        return "";
                }
            }
            case 6:
                return "" + (World.getStat(6) / 10);
            case 9:
                return "" + MatchGame.totalRounds;
            case 10:
                return "" + MatchGame.score;
            case 11:
                return "" + MatchGame.timeLeft / 1000L;
            case 12:
                // Minutes left for the selected unit's timer, never below 1.
                if (BoardScreen.selectedIndex != -1 && World.units[BoardScreen.selectedIndex].getTimerCount() > 0) {
                    int remaining = Enemy.TERM
                            - (World.units[BoardScreen.selectedIndex].capacity
                            - World.units[BoardScreen.selectedIndex].usage);
                    int minutes;
                    int value = (minutes = remaining * World.timeScale
                            - (int) (World.units[BoardScreen.selectedIndex].elapsedTime
                            / 60000L)) <= 0 ? 1 : minutes;
                    return "" + value;
                }
                break;
            case 13:
                if (Sfx.active) {
                    if (Sfx.getCurrentExtra() != -1) {
                        return World.units[Sfx.getCurrentExtra()].getName()
                                .trim().toUpperCase();
                    }
                    if (Roster.getSize() == 0) {
                        return World.units[0].getName()
                                .trim().toUpperCase();
                    }
                    return "NONE";
                }
                break;
            case 14:
            case 15:
            case 20:
            case 23:
                return "" + MatchGame.goalScore;
            case 16:
                return "" + MatchGame.bonusScore;
            case 17:
                return "" + MatchGame.round;
            case 18:
                return "" + World.getAmount(6);
            case 19:
                return "" + 0;
            case 21: {
                // Minutes left of 30 scaled by timeScale, never below 0.
                long minutes = 30 * World.timeScale - World.playTime / 60000L;
                return "" + (minutes >= 0L ? minutes : 0L);
            }
            case 22:
                return "" + (World.getStat(9) / 10);
            case 24:
                return "" + World.getTotal();
            case 25:
                return GameCanvas.midlet.getAppProperty("MIDlet-Version");
            case 27:
                return getStringAt(133);
            case 28:
                return getStringAt(134);
            default:
                break;
        }
        return "";
    }

    /**
     * Same text box and anchor as the pause screen, with text 135.
     */
    public static void drawSaveFailedScreen(Graphics g) {
        // draw same background as the pause screen
        GameCanvas.drawBackground(g, 0, 0, GameCanvas.width, GameCanvas.height);
        // draw the save failure notice (string 135)
        drawTextWrapped(g, 135, 2, GameCanvas.height / 2 - lineHeight, GameCanvas.width - 5, GameCanvas.height / 2 + lineHeight, 0, 3);
    }


    /**
     * First sprite id of the base tile of the cell at column, row, with row numbered as in the map
     * file; the cell must have a base tile with at least one sprite.
     */
    public static int getTileSprite(int column, int row) {
        return tileSprites[cellBases[mapCells
                [(mapWidth << 1) * (mapHeight - row - 1) + (column << 1)]][0]][0];
    }

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private GameView() {
    }

    /**
     * True while a timed camera scroll set by setScrollTarget is still running (scrollDelay >= 0).
     * Once the delay runs out the rest of the move is one jump on the next applyScroll, so the
     * camera counts as arrived; it is idle (-2) and just finished (-1) both give false.
     */
    public static boolean isScrolling() {
        return scrollDelay >= 0L;
    }
}
