/*
 * Checks GameView's image loaders against the shipped containers and against one hand-built entry.
 * A class-wide setup starts the MIDlet once. Each test then calls the loaders directly, reaching
 * the private ones through reflection, and reads the pixels back with getRGB. assertFlat compares
 * an image's size and a single colour over every pixel. The hand-built case writes its bytes
 * straight into GameView's rawBuffer before building.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How GameView turns the palette-indexed entries of the image containers into images: the
 * palette of pal.bin gives the colours, index 0 is always see-through, and each entry of a
 * container is one image of its own size.
 */
public class ImageAssemblyTest {

    /** Colours 2 and 3 of the palettes in pal.bin (as tools/GenResources writes them). */
    static final int GREEN = 0x3C963C, BROWN = 0x8C5A28;

    /**
     * Every test reuses this one MIDlet. Waiting for gameState 8 means loading and the splash are
     * over before any loader is called.
     */
    @BeforeClass
    public static void started() {
        Phone.start();
        Phone.waitFor("the sound prompt", () -> GameCanvas.gameState == 8);
    }

    static int[] pixels(Image image) {
        // With the image width as scan length, getRGB fills the array row by row, so pixel (x, y)
        // sits at y*width + x.
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    static void assertFlat(Image image, int w, int h, int rgb) {
        assertEquals(w, image.getWidth());
        assertEquals(h, image.getHeight());
        for (int p : pixels(image)) {
            // The failure message shows the pixel in hex; the expected value carries full alpha
            // because the pixel must be opaque.
            assertEquals(Integer.toHexString(p), 0xFF000000 | rgb, p);
        }
    }

    @Test
    public void anEntryOfAContainerBecomesAnImageOfItsSizeInThePaletteColour() {
        // The high byte differs between these ids and gives another size: 72<<8 gives 48×32, while
        // 69<<8 gives 64×24.
        assertFlat(GameView.loadSpriteImage((short) (72 << 8)), 48, 32, 0x1E5A1E);
        // the low byte of the id picks the entry
        assertFlat(GameView.loadSpriteImage((short) (69 << 8)), 64, 24, 0xE6821E);
        assertFlat(GameView.loadSpriteImage((short) (69 << 8 | 1)), 64, 24, 0xE6C828);
    }

    @Test
    public void indexZeroIsSeeThroughAndTheOthersTakeThePaletteColours() throws Exception {
        int w = 3;
        int h = 2;
        byte[] indices = {0, 2, 3, 3, 2, 0};
        // Each row is stored with one leading zero byte, as PNG scanlines carry a filter byte. So
        // 3×2 pixels take (3+1)*2 = 8 bytes: 0,0,2,3 then 0,3,2,0.
        byte[] rows = new byte[(w + 1) * h];
        for (int r = 0; r < h; r++) {
            System.arraycopy(indices, r * w, rows, r * (w + 1) + 1, w);
        }
        // The Adler-32 covers those rows. The CRC-32 covers the chunk name IDAT, the bytes written
        // ahead of the rows, the rows themselves and then the Adler sum.
        Adler32 adler = new Adler32();
        adler.update(rows);
        CRC32 crc = new CRC32();
        crc.update(new byte[] {'I', 'D', 'A', 'T', 0x78, (byte) 0xDA, 1, (byte) rows.length, 0, (byte) ~rows.length, (byte) 0xFF});
        crc.update(rows);
        crc.update(int4((int) adler.getValue()));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The entry is width, height, two zero bytes, the bare indices, then both sums in
        // big-endian order.
        raw.write(new byte[] {(byte) w, (byte) h, 0, 0});
        raw.write(indices);
        raw.write(int4((int) adler.getValue()));
        raw.write(int4((int) crc.getValue()));

        // The palettes are loaded first so that the indices have colours to map to.
        Method load = GameView.class.getDeclaredMethod("loadPaletteAndStyles", int.class);
        load.setAccessible(true);
        load.invoke(null, 1000);
        // The entry goes over the start of GameView's rawBuffer, where this test expects
        // buildImage to find it.
        System.arraycopy(raw.toByteArray(), 0, (byte[]) Phone.field(GameView.class, "rawBuffer"), 0, raw.size());
        Method build = GameView.class.getDeclaredMethod("buildImage", long.class);
        build.setAccessible(true);
        Image image = (Image) build.invoke(null, -1L);
        int o = 0xFF000000;
        int[] got = pixels(image);
        // The indices run 0,2,3 then 3,2,0. So pixels 0 and 5 have zero alpha, pixels 1 and 4 take
        // colour 2 (green), and pixels 2 and 3 take colour 3 (brown).
        assertEquals(0, got[0] >>> 24);
        assertEquals(0, got[5] >>> 24);
        assertArrayEquals(new int[] {o | GREEN, o | BROWN, o | BROWN, o | GREEN},
                new int[] {got[1], got[2], got[3], got[4]});
    }

    @Test
    public void entriesAreReadInOrderAndOneSourceGivesOneImage() {
        // Entries 0 and 1 both name source 0 in info, so they share one image. Entry 2 names
        // source 1 and gets an image of its own.
        short[][] info = {{0}, {0}, {1}, {17}};
        Image[] icons = GameView.loadImagesByIndex((byte) 98, null, new short[] {0, 1, 2, 3}, info, -1L, false);
        assertSame(icons[0], icons[1]);
        assertNotSame(icons[1], icons[2]);
        assertFlat(icons[0], 10, 10, 0xE6C828);
        assertFlat(icons[2], 6, 8, 0xC83232);
        assertFlat(icons[3], 6, 12, 0xE6C828);
        // a list that is already complete is returned as it is
        assertSame(icons, GameView.loadImagesByIndex((byte) 98, icons, new short[] {0, 1, 2, 3}, info, -1L, false));
    }

    /**
     * Splits the value big-endian: 0x01020304 gives {1, 2, 3, 4}.
     */
    static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
