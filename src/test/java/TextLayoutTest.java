/*
 * Tests GameView's line breaking and GameCanvas's list paging against the game's real font and
 * text packs. The class setup must run first: it boots the game and waits for state 8, the sound
 * prompt, before any test reads textBlocks. The helpers reach private members by reflection
 * through call and Phone.field. lines() rebuilds each line from getLineBreaks' table, so joining
 * the lines must give back the whole text. put overwrites slot SPARE in the shared table, and that
 * change stays for later tests in this JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How GameView lays text out in lines with the game's own font (fn0 from the class path), and
 * how GameCanvas pages a list of texts: the rules the menu's text pages rest on.
 */
public class TextLayoutTest {

    /** A text id of a pack slot that nothing shows before play. */
    static final int SPARE = 499;

    @BeforeClass
    public static void fontAndTextsLoaded() {
        Phone.start();
        Phone.waitFor("the sound prompt", () -> GameCanvas.gameState == 8);
    }

    /**
     * Takes only static methods, since invoke gets a null receiver; a reflection failure such as a
     * renamed member becomes an AssertionError, so the test fails instead of erroring.
     */
    static Object call(Class<?> c, String name, Class<?>[] types, Object... args) {
        try {
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }


    static byte[] text(int id) {
        // textBlocks is indexed by text id and holds each text in GameView's encoded bytes, not as
        // a String.
        return ((byte[][]) Phone.field(GameView.class, "textBlocks"))[id];
    }

    static void put(int id, String s) {
        ((byte[][]) Phone.field(GameView.class, "textBlocks"))[id] = GameView.encodeText(s);
    }

    /** The lines of text id at this width, each with the byte that ended it (if any). */
    static String[] lines(int id, int width) {
        // The table's first four entries are skipped; each line then takes two entries, and the
        // first holds the line's inclusive end index. A table of length 10 gives (10 - 4) / 2 = 3
        // lines.
        short[] breaks = (short[]) call(GameView.class, "getLineBreaks", new Class<?>[] {int.class, int.class}, id, width);
        byte[] bytes = text(id);
        String[] out = new String[(breaks.length - 4) / 2];
        int start = 0;
        for (int i = 0; i < out.length; i++) {
            int end = breaks[4 + 2 * i];
            // The end is inclusive, so the line keeps the space or newline that ended it, and the
            // next line starts just past it.
            byte[] line = new byte[end - start + 1];
            System.arraycopy(bytes, start, line, 0, line.length);
            out[i] = GameView.bytesToString(line);
            start = end + 1;
        }
        return out;
    }

    static int widthOf(String s) {
        return GameView.measureText(GameView.encodeText(s));
    }

    @Test
    public void linesBreakAtTheLastSpaceThatFitsAndAtEveryNewLine() {
        String about = GameView.getStringAt(218);
        int spacing = (Integer) Phone.field(GameView.class, "charSpacing");
        // Three widths are checked: 60, 115 and 170.
        for (int width = 60; width <= 170; width += 55) {
            String[] lines = lines(218, width);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                joined.append(line);
                // The ending space or newline is not drawn, so it is dropped before measuring.
                String shown = line.endsWith(" ") || line.endsWith("\n") ? line.substring(0, line.length() - 1) : line;
                // A drawn line may exceed the width by at most one charSpacing.
                assertTrue(width + ": " + shown, widthOf(shown) <= width + spacing);
                assertFalse(shown.indexOf('\n') >= 0);
                if (line.endsWith(" ")) {
                    // the next word would not have fitted on this line
                    String next = lines[i + 1].split("[ \n]")[0];
                    assertTrue(width + ": " + shown + " | " + next, widthOf(line + next) > width + spacing);
                }
            }
            assertEquals(about, joined.toString());
        }
        // Text 218 has five paragraphs, so even at the widest pass each forced newline gives at
        // least one line.
        assertEquals(5, about.split("\n").length);
        assertTrue(lines(218, 170).length >= 5);
    }

    @Test
    public void aWordWiderThanTheLineIsCut() {
        // The long word alone is wider than 50, so it must be split over several lines after
        // "Short ".
        put(SPARE, "Short Averyveryverylongwordthatcannotfit end");
        String[] lines = lines(SPARE, 50);
        assertEquals("Short ", lines[0]);
        assertTrue(lines.length >= 3);
        StringBuffer joined = new StringBuffer();
        for (String line : lines) {
            assertTrue(line, widthOf(line.trim()) <= 50 + (Integer) Phone.field(GameView.class, "charSpacing"));
            joined.append(line);
        }
        assertEquals(GameView.getStringAt(SPARE), joined.toString());
    }

    @Test
    public void listsPageByWholePagesAndDrawingStopsAtThePageEnd() {
        int w = 100;
        int h = 80;
        int gap = 1;
        GameCanvas.setList(new int[] {218, 119}, w, h, w, h, gap);
        int page = (Integer) Phone.field(GameCanvas.class, "pageSize");
        int max = (Integer) Phone.field(GameCanvas.class, "scrollMax");
        int inner = w - (Integer) Phone.field(GameCanvas.class, "marginLeft") - (Integer) Phone.field(GameCanvas.class, "marginRight");
        // One gap line separates the two texts in the list's line count.
        int total = GameView.getLineCount(218, inner) + gap + GameView.getLineCount(119, inner);
        assertTrue(page > 0 && page * GameView.lineHeight <= h);
        assertEquals(total - page, max);
        int pages = 1;
        int pos = 0;
        for (int i = 0; i < 20; i++) {
            GameCanvas.scrollBy(0, 1);
            int now = (Integer) Phone.field(GameCanvas.class, "scrollPos");
            if (now == pos) {
                break;
            }
            // Each step down moves by a whole page. With 23 lines and a page of 7, scrolling
            // visits 0, 7, 14 and 21, which gives (23 + 6) / 7 = 4 pages.
            assertEquals(pos + page, now);
            pos = now;
            pages++;
        }
        assertEquals((total + page - 1) / page, pages);
        // Two extra presses beyond the first page check that scrolling up stops at 0.
        for (int i = 0; i < pages + 2; i++) {
            GameCanvas.scrollBy(0, -1);
        }
        assertEquals(0, Phone.field(GameCanvas.class, "scrollPos"));

        // drawn from a page's first line, a text reports whether it ran past the box
        Graphics g = Image.createImage(w, h).getGraphics();
        int lines = GameView.getLineCount(218, inner);
        assertTrue(lines > 3);
        assertFalse(GameView.drawTextWrapped(g, 218, 0, 0, inner, 3 * GameView.lineHeight, 0, 0));
        assertTrue(GameView.drawTextWrapped(g, 218, 0, 0, inner, 3 * GameView.lineHeight, lines - 3, 0));
    }
}
