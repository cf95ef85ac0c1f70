import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes every resource file the game reads into one directory (the layouts are those of the
 * readers in GameView and GameCanvas, and of Sprite for the sprite sheets). The art is
 * placeholder only: each image is one flat colour of the size the drawing code expects, each
 * sprite frame one flat box, each tune one note.
 *
 * Run: java tools/GenResources.java src/main/resources
 */
public class GenResources {

    /**
     * Set by main before any writer runs; every file is saved into it.
     */
    static File dir;

    // ---------------------------------------------------------------- texts (PACK0)

    /** Text blocks by id; the readers allow ids 0..500. */
    static final String[] TEXT = new String[501];

    /**
     * Pack slots of PACK0 as {slot, first id, last id}. Slot 1 is loaded at boot and slots 1, 4
     * and 8 are never unloaded, so they hold every text shown outside play (menus, help, the
     * title entries, the slides' labels). Slots 0, 2 and 3 are loaded when a game starts and
     * hold the texts of play only. Slots 5-9 are loaded too but stay empty.
     */
    static final int[][] PACKS = {
        {0, 0, 96},      // play: stat labels, footer hints
        {1, 97, 135},    // boot: slide labels, menus, help pages, loading, pause, save failure
        {2, 136, 213},   // play: collection footer, helper dialog, in-game menu
        {3, 230, 500},   // play: object messages, story dialogs, collection names, mini-game
        {4, 214, 229},   // title: new game, continue, about, language, links, start prompts
    };
    /**
     * The offset table has 17 entries. A slot without a PACKS entry is written as empty (first id
     * 0, count 0).
     */
    static final int PACK_SLOTS = 17;

    /** The dynamic-value escape: U+FFFF followed by the value's id (GameView.encodeText). */
    static String dyn(int id) {
        // The id is a single char, so it ranges from 0 to 65535. checkGlyphs skips the char after
        // U+FFFF.
        return "" + (char) 0xFFFF + (char) id;
    }

    static void texts() {
        // stat labels of the selected unit's stat rows (BoardScreen.paintStatRow)
        TEXT[0] = "Stat A";
        TEXT[1] = "Stat B";
        TEXT[2] = "Stat C";
        TEXT[3] = "Stat D";
        // footer hints of the selected unit (BoardScreen.updateSelectionMessage, UnitAi via Enemy.hint)
        TEXT[8] = "Waiting to act.";
        TEXT[9] = "Nearly full.";
        TEXT[11] = "Cannot go there now.";
        TEXT[12] = "Nothing to do here.";
        TEXT[14] = "Ready for the next step.";
        TEXT[15] = "Select a task.";
        TEXT[16] = "Blocked by another one.";
        TEXT[24] = "Busy.";
        TEXT[43] = "Follow the hint.";
        TEXT[64] = "Scared away.";
        TEXT[78] = "Not interested.";
        // refusal reasons of UnitAi (Enemy.hint) and the map objects' footer messages (m0)
        TEXT[7] = "Not settled in yet.";
        TEXT[22] = "Gone.";
        TEXT[75] = "Not possible yet.";
        TEXT[30] = "A food bowl.";
        TEXT[31] = "A play corner.";
        TEXT[32] = "Something to tidy up.";
        TEXT[33] = "A garden thing.";
        TEXT[34] = "A game to play.";
        TEXT[35] = "Something to remember.";
        TEXT[36] = "A special place.";
        TEXT[37] = "A special place. It needs 30 visitors.";
        TEXT[38] = "A special place. It is not open yet.";
        // slide shows (gmg2): link prompt and soft keys
        TEXT[97] = "Open the web page? The game will close.";
        TEXT[98] = "Go";
        TEXT[99] = "Back";
        // menu entries
        TEXT[100] = "Quit";
        TEXT[101] = "Quit";
        TEXT[102] = "Options";
        TEXT[103] = "Help";
        TEXT[104] = "Yes";
        TEXT[105] = "No";
        TEXT[106] = "Sound on?";
        TEXT[107] = "Quit the game? Your game is saved.";
        TEXT[108] = "Quit the game?";
        TEXT[109] = "Collection";
        TEXT[110] = "Game options";
        TEXT[111] = "Option 1";
        TEXT[112] = "Option 2";
        TEXT[113] = "Paused. Press 5 to go on.";
        TEXT[114] = "A new game begins. Press a key to start.";
        TEXT[115] = "Loading";
        TEXT[116] = "Save and quit";
        TEXT[117] = "Quit now? Your game is saved.";
        // help topics and their pages
        TEXT[118] = "Controls";
        TEXT[119] = "Move the cursor with 2, 4, 6 and 8 or the arrow keys.";
        TEXT[120] = "Press 5 to pick up or drop. Press the right soft key to cancel.";
        TEXT[121] = "Press * for the collection. The right soft key opens the menu.";
        TEXT[122] = "Goals";
        TEXT[123] = "Look after the visitors and help them settle in.";
        TEXT[124] = "Finish tasks to earn points and unlock new items.";
        TEXT[125] = "Tips";
        TEXT[126] = "Watch the hint at the bottom of the screen.";
        TEXT[127] = "Some tasks start a mini game.";
        TEXT[128] = "Your game is saved when you quit.";
        TEXT[129] = "Turn the sound off in the options.";
        TEXT[132] = "Collection";
        TEXT[133] = "Extra text 1";
        TEXT[134] = "Extra text 2";
        TEXT[135] = "Saving failed. Press 5 to go on.";
        // play: collection footer, dialogs, in-game menu
        TEXT[161] = "Collection";
        TEXT[163] = "Choose a helper.";
        TEXT[164] = "Choose:";
        TEXT[165] = "Choice";
        TEXT[167] = "A helper";
        TEXT[168] = "The helper plays a memory game with you.";
        TEXT[207] = "Choose";
        TEXT[208] = "Restart";
        TEXT[209] = "Back to title";
        TEXT[210] = "Resume";
        TEXT[211] = "Menu";
        TEXT[212] = "Go back to the title? Your game is saved.";
        TEXT[213] = "Go back to the title? Your game is saved.";
        // title
        TEXT[214] = "New game";
        TEXT[215] = "Continue";
        TEXT[216] = "About";
        TEXT[217] = "Language";
        TEXT[218] = "MV, a garden game for MIDP 2.0 phones.\n"
                + "A placeholder build of the game. The art and sounds are blank stand-ins: every"
                + " picture is one flat colour and every tune a single note.\n"
                + "You tend a garden of small creatures, carry them around the map, watch them act"
                + " on their own, play their mini games and follow a short story.\n"
                + "This page is longer than one screen, so that it pages: 8 or down shows the next"
                + " page, 2 or up the previous one.\n"
                + "The right soft key goes back to the Help list.";
        TEXT[219] = "Extra page";
        TEXT[220] = "Web site";
        TEXT[221] = "Extra link";
        TEXT[222] = "Sound";
        TEXT[223] = "Start a new game? Your saved game will be lost.";
        TEXT[226] = "Please wait.";
        TEXT[227] = "Show the intro?";
        // play: object messages
        TEXT[236] = "There is nothing left here.";
        TEXT[237] = "That way is blocked.";
        TEXT[242] = "Cannot put that here.";
        TEXT[243] = "A good result.";
        TEXT[244] = "An excellent result!";
        TEXT[245] = "Keep trying.";
        TEXT[256] = "Map";
        // play: scrolling end text, collection placeholder, popup titles
        TEXT[365] = "The end. Thank you for playing!";
        TEXT[371] = ". Unknown";
        TEXT[372] = "News";
        TEXT[373] = "Pick one";
        TEXT[374] = "Choice";
        // mini game: score and time labels, intros, results
        TEXT[375] = "Score " + dyn(10);
        TEXT[376] = dyn(11) + " s";
        // This fills 377 to 380. The lines below then replace 377, 378 and 380, so 379 keeps the
        // generic text.
        for (int mode = 0; mode <= 3; mode++) {
            TEXT[377 + mode] = "Mini game " + (mode + 1) + ". Get ready!";
        }
        // intros (MatchGame.showIntro: 377 + mode, 380 for mode 3 and its second round)
        TEXT[377] = "Fetch game. Keys 1 to 9 send " + dyn(13) + " to a spot: take the things to the"
                + " glowing spot on the right. Goal: " + dyn(14) + " points.";
        TEXT[378] = "Box game. Press 5 while a green box is lit to fill the bar. Brown and red boxes"
                + " empty it.";
        TEXT[380] = "Memory game, round " + dyn(17) + " of " + dyn(9) + ". Remember these things.";
        TEXT[381] = "Time is up! Now pick the new things.";
        // Even ids get "Well done", odd ids "Great! Bonus". 383, 384, 385 and 388 are replaced
        // below.
        for (int id = 382; id <= 388; id++) {
            TEXT[id] = (id % 2 == 0 ? "Well done! Score " : "Great! Bonus won! Score ") + dyn(10);
        }
        // results: 382 + 2 * mode, one more for the special result, 389 for a loss
        TEXT[383] = "Great! Score " + dyn(10) + ", twice the goal!";
        TEXT[384] = "Well done! The bar is full. Bonus " + dyn(16) + ".";
        TEXT[385] = "Great! Full bar without a miss. Bonus " + dyn(16) + ".";
        TEXT[388] = "Well done! All the new things found. Gold +" + dyn(16) + "%.";
        TEXT[389] = "Not this time.";
        TEXT[390] = "Your turn!";
        TEXT[391] = "Level";
        TEXT[417] = "Notice";
        // story dialogs (EventScript, scriptData command 4) and collection names
        for (int id = 258; id <= 300; id++) {
            TEXT[id] = "Story dialog " + id + ".";
        }
        TEXT[267] = "This is the last step. Are you ready?";
        // the tutorial's first message is longer than its box, so that it pages (8) before 5
        TEXT[259] = "Welcome to the garden! Visitors come to stay here, and you look after them.\n"
                + "Move the cursor with the arrow keys. Press 5 to pick a visitor up and 5 again to"
                + " put it down somewhere.\nWhere you put a visitor decides what it does next.\n"
                + "The arrows around the cursor show where to go, and the story goes on once you"
                + " have done what a message asks.\nA tip line at the bottom tells what the thing"
                + " under the cursor is.\nVisitors that are looked after well settle in, make"
                + " friends and play games with you. Some of them bring news, and news can be"
                + " read in the same way as this message.\nPress 8 or down to read on, and 5 when you have read"
                + " this to the end.";
        // event 13, once a unit that offers a mini game is selected
        TEXT[284] = "This one wants to play with you. Press 0 to start its game.";
        for (int id = 301; id <= 335; id++) {
            TEXT[id] = "Item " + (id - 300);
        }
        // news of an item given (World.setItem): item i is text 336 + i
        for (int id = 336; id <= 345; id++) {
            TEXT[id] = "You got item " + (id - 335) + ".";
        }
        // every other id in a loaded pack gets a line naming it
        for (int[] pack : PACKS) {
            for (int id = pack[1]; id <= pack[2]; id++) {
                if (TEXT[id] == null) {
                    TEXT[id] = (id <= 96 ? "Hint " : "Text ") + id;
                }
            }
        }
    }

    static void writePacks() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] start = new int[PACK_SLOTS];
        int tableSize = 2 * PACK_SLOTS;
        for (int slot = 0; slot < PACK_SLOTS; slot++) {
            // The offset is absolute within the file: the 17 two-byte table entries, 34 bytes,
            // come before the bodies.
            start[slot] = tableSize + body.size();
            DataOutputStream d = new DataOutputStream(body);
            int[] pack = findPack(slot);
            if (pack == null) {
                d.writeShort(0);
                d.writeShort(0);
            } else {
                d.writeShort(pack[1]);
                // The count is last - first + 1; slot 1 gives 135 - 97 + 1 = 39.
                d.writeShort(pack[2] - pack[1] + 1);
                for (int id = pack[1]; id <= pack[2]; id++) {
                    // writeUTF writes a u16 length and then modified UTF-8, so each text is
                    // limited to 65535 encoded bytes.
                    d.writeUTF(TEXT[id]);
                }
            }
            d.flush();
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        // loadPack skips 2*slot bytes, reads the u16, then skips it from there
        for (int slot = 0; slot < PACK_SLOTS; slot++) {
            // Stored relative to the byte after the slot's own entry. Slot 0, starting at byte 34,
            // stores 32; slot 2 stores start - 6.
            d.writeShort(start[slot] - (2 * slot + 2));
        }
        d.write(body.toByteArray());
        save("PACK0", file.toByteArray());
    }

    static int[] findPack(int slot) {
        for (int[] pack : PACKS) {
            if (pack[0] == slot) {
                return pack;
            }
        }
        return null;
    }

    /** "I": one language, caption variant 0. */
    static void writeLanguages() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Language count, then each name and its caption variant.
        d.writeByte(1);
        d.writeUTF("ENGLISH");
        d.writeByte(0);
        save("I", b.toByteArray());
    }

    // ---------------------------------------------------------------- font

    static final String FONT_NAME = "SansSerif";
    static final int FONT_SIZE = 10;

    /**
     * fn0.bin (plain header: line height, ascent, space width, glyph count, then per glyph char,
     * width, height, source x, source y, top) and fn0.png, the glyph atlas. All printable ASCII
     * except the space, which the reader adds itself; that includes the digits, '-', '[' and ']'
     * the reader needs and every character of the texts.
     */
    static void writeFont() throws IOException {
        Font font = new Font(FONT_NAME, Font.PLAIN, FONT_SIZE);
        // 94 glyphs, from '!' (33) to '~' (126).
        int chars = 126 - 33 + 1;
        int[][] box = new int[chars][];
        BufferedImage[] ink = new BufferedImage[chars];
        int above = 0;
        int below = 0;
        // Each glyph is drawn with its baseline at (20, 20) in a 40 by 40 image; ink outside that
        // image is lost.
        int pad = 20;
        for (int i = 0; i < chars; i++) {
            BufferedImage im = new BufferedImage(2 * pad, 2 * pad, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString("" + (char) (33 + i), pad, pad);
            g.dispose();
            int minX = 99, maxX = -1, minY = 99, maxY = -1;
            for (int y = 0; y < im.getHeight(); y++) {
                for (int x = 0; x < im.getWidth(); x++) {
                    // Alpha above 127 counts as ink, so antialiased edges become either fully on
                    // or off.
                    if ((im.getRGB(x, y) >>> 24) > 127) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            box[i] = new int[] {minX, maxX};
            ink[i] = im;
            // Above counts the rows over the baseline, while below includes the baseline row. Ink
            // rows 12 to 22 give above 8, below 3 and a height of 11.
            above = Math.max(above, pad - minY);
            below = Math.max(below, maxY - pad + 1);
        }
        int height = above + below;
        int atlasW = 256;
        int x = 0;
        int y = 0;
        int[][] place = new int[chars][];
        for (int i = 0; i < chars; i++) {
            int w = box[i][1] - box[i][0] + 1;
            // A glyph that would pass the 256 pixel width starts a new atlas row.
            if (x + w > atlasW) {
                x = 0;
                y += height;
            }
            place[i] = new int[] {x, y, w};
            x += w;
        }
        BufferedImage atlas = new BufferedImage(atlasW, y + height, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // One more than the glyph height, which leaves a pixel between lines.
        d.writeByte(height + 1);   // line height
        d.writeByte(above);        // ascent: baseline below the line top
        d.writeByte(3);            // space width
        d.writeShort(chars);
        for (int i = 0; i < chars; i++) {
            int px = place[i][0], py = place[i][1], w = place[i][2];
            for (int yy = 0; yy < height; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    // Every cell is copied from the same row, above pixels over the baseline, so
                    // all glyphs share one top and one baseline.
                    int argb = ink[i].getRGB(box[i][0] + xx, pad - above + yy);
                    if ((argb >>> 24) > 127) {
                        atlas.setRGB(px + xx, py + yy, 0xFFFFFFFF);
                    }
                }
            }
            // Source x and y are written as single bytes, so the atlas must stay within 256 by
            // 256.
            check(px < 256 && py < 256, "glyph source beyond 255");
            d.writeChar(33 + i);
            d.writeByte(w);
            d.writeByte(height);
            d.writeByte(px);
            d.writeByte(py);
            // Top equals the ascent for every glyph, since each cell starts at the line top.
            d.writeByte(above);
        }
        save("fn0.bin", b.toByteArray());
        File png = new File(dir, "fn0.png");
        ImageIO.write(atlas, "png", png);
        System.out.println("fn0.png " + png.length());
    }

    /** Every text must use only characters the font has (encodeText returns null otherwise). */
    static void checkGlyphs(String where, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The escape's id char can hold any value and needs no glyph.
            if (c == 0xFFFF) {
                i++;
                continue;
            }
            // Space and newline need no glyph; the reader handles them itself.
            check(c == ' ' || c == '\n' || (c >= 33 && c <= 126), where + ": no glyph for " + (int) c);
        }
    }

    // ---------------------------------------------------------------- palettes and images

    /** Palette colours (index 0 is always made transparent by the image builder). */
    static final int[] COLOURS = {
        0x000000, 0xE6E6E6, 0x3C963C, 0x8C5A28, 0x5A96DC, 0xE6C828, 0xC83232, 0x004F6E,
        0x808080, 0x8C50AA, 0xE6821E, 0x1E5A1E, 0xD2BE82,
    };
    /**
     * Indices into COLOURS: 13 colours, so 1 to 12. Index 0 is transparent.
     */
    static final int WHITE = 1, GREEN = 2, BROWN = 3, SKY = 4, YELLOW = 5, RED = 6, TEAL = 7,
            GREY = 8, PURPLE = 9, ORANGE = 10, DARKGREEN = 11, SAND = 12;
    static final int PALETTES = 2;
    static final int STYLES = 16;

    /**
     * pal.bin: per palette s16 length, then the transparency byte count (0), the RGB triples and
     * 4 CRC bytes that the builder recomputes. Two equal palettes, so that a style byte naming
     * palette 1 still finds one.
     */
    static void writePalettes() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(PALETTES);
        for (int p = 0; p < PALETTES; p++) {
            // The length covers the transparency count byte, 13 RGB triples and the 4 CRC bytes: 1
            // + 39 + 4 = 44.
            d.writeShort(1 + 3 * COLOURS.length + 4);
            d.writeByte(0);
            for (int rgb : COLOURS) {
                d.writeByte(rgb >> 16);
                d.writeByte(rgb >> 8);
                d.writeByte(rgb);
            }
            // Zero, as the builder recomputes the CRC.
            d.writeInt(0);
        }
        save("pal.bin", b.toByteArray());
        // styles.bin: every (palette, style) pair exists and changes nothing
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeByte(PALETTES);
        for (int p = 0; p < PALETTES; p++) {
            d.writeByte(STYLES);
            for (int s = 0; s < STYLES; s++) {
                d.writeByte(0);
            }
        }
        save("styles.bin", b.toByteArray());
    }

    /**
     * One raw image entry: width, height, palette 0, an unused byte, the palette indices, then
     * the Adler-32 of the filtered rows and the CRC-32 of the IDAT chunk the builder makes of
     * them (a stored deflate block behind the zlib header 78 DA).
     */
    static byte[] rawImage(int w, int h, int colour) {
        // Width and height are written as one byte each. (w + 1) * h is the stored block's length,
        // a 16 bit field; 64 by 24 gives 1560.
        check(w > 0 && h > 0 && w < 256 && h < 256 && (w + 1) * h <= 65535, "image size");
        // Each row is filter byte 0 followed by w palette indices.
        byte[] rows = new byte[(w + 1) * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                rows[r * (w + 1) + 1 + c] = (byte) colour;
            }
        }
        Adler32 adler = new Adler32();
        adler.update(rows);
        int len = rows.length;
        CRC32 crc = new CRC32();
        // The PNG CRC covers the chunk type and its data: the zlib header, then the stored block
        // header (final bit set, LEN little-endian, NLEN its complement). After these come the
        // rows and, last, the Adler-32 in big-endian order.
        crc.update(new byte[] {'I', 'D', 'A', 'T', 0x78, (byte) 0xDA, 1,
            (byte) len, (byte) (len >> 8), (byte) ~len, (byte) (~len >> 8)});
        crc.update(rows);
        crc.update(int4((int) adler.getValue()));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(w);
        b.write(h);
        b.write(0);
        b.write(0);
        // The entry holds only the indices; the filter bytes exist only in the checksums.
        for (int i = 0; i < w * h; i++) {
            b.write(colour);
        }
        b.writeBytes(int4((int) adler.getValue()));
        b.writeBytes(int4((int) crc.getValue()));
        return b.toByteArray();
    }

    static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /**
     * An image container: one unused byte, the absolute offset of each entry, then the entries,
     * each a u16 length and its raw image. entries[k] = {width, height, colour}. Names 1..9 are
     * written "01".."09" as the readers ask for them.
     */
    static void writeContainer(int file, int[][] entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(entries.length);
        // Offsets are absolute: 1 count byte plus 4 per offset, so two entries start the first at
        // 9. Each entry takes 2 bytes more than its image.
        int offset = 1 + 4 * entries.length;
        byte[][] raw = new byte[entries.length][];
        for (int k = 0; k < entries.length; k++) {
            raw[k] = rawImage(entries[k][0], entries[k][1], entries[k][2]);
            d.writeInt(offset);
            offset += 2 + raw[k].length;
        }
        for (byte[] r : raw) {
            // Below 32768, so the length stays positive even if read as a signed short.
            check(r.length < 32768, "entry too long");
            d.writeShort(r.length);
            d.write(r);
        }
        // Files 1 to 9 are named "01" to "09"; 0 and 10 and above keep their plain number.
        save(file > 0 && file < 10 ? "0" + file : "" + file, b.toByteArray());
    }

    /** The interface images: frame, bars, icons, title pictures. Sizes follow the drawing code. */
    static void writeInterfaceImages() throws IOException {
        writeContainer(99, new int[][] {
            {8, 8, TEAL}, {8, 8, TEAL}, {8, 8, TEAL},   // frame corner and two edge pieces (loadFrame)
            {24, 15, GREY}, {24, 15, GREY},             // bar end cap and segment, cut as 24x15
            {2, 13, WHITE},                             // HUD separator
        });
        writeContainer(98, new int[][] {
            {10, 10, YELLOW},  // 0 footer icon (left)
            {6, 8, RED},       // 1 gauge marker; its width is the gauge step
            {8, 8, GREY},      // 2
            {10, 10, YELLOW},  // 3 HUD icon
            {10, 10, ORANGE},  // 4 HUD icon
            {10, 10, GREEN},   // 5-8 stat-row icons
            {10, 10, SKY},
            {10, 10, RED},
            {10, 10, PURPLE},
            {10, 10, SAND},    // 9 footer icon (right), mini-game score
            {8, 8, GREEN},     // 10 tick on the sound choice
            {8, 8, GREY},      // 11 pip off, popup flag
            {8, 8, YELLOW},    // 12 pip on, popup flag, language tick
            {12, 8, WHITE},    // 13 menu soft key
            {16, 16, GREEN},   // 14 tick, popup flag, mini-game box
            {16, 16, RED},     // 15 popup flag, mini-game box
            {16, 16, BROWN},   // 16 mini-game box
            {6, 12, YELLOW},   // 17 selection end cap
            {8, 6, WHITE},     // 18 scroll arrow
            {10, 10, PURPLE},  // 19 level icon
            {10, 10, SKY},     // 20 marker, mini-game time
            {12, 8, GREEN},    // 21 OK soft key
            {12, 8, RED},      // 22 exit soft key
            {12, 8, ORANGE},   // 23 back soft key
            {8, 8, PURPLE},    // 24 marker
        });
        writeContainer(72, new int[][] {{48, 32, DARKGREEN}});           // title backdrop, bottom right
        writeContainer(70, new int[][] {{16, 32, SAND}});                // title pillar, upper piece
        writeContainer(71, new int[][] {{16, 32, BROWN}});               // title pillar, lower piece
        writeContainer(69, new int[][] {{64, 24, ORANGE}, {64, 24, YELLOW}}); // logo halves
    }

    // ---------------------------------------------------------------- slide shows

    static final String[] SLIDES = {"sl0.png", "sl1.png"};
    /** The one splash screen (GameCanvas.updateSplash shows spl0.png, spl1.png ... 2 s each). */
    static final String SPLASH = "spl0.png";

    /**
     * gmg2: one caption variant; page 0 has a caption, page 1 is a picture only. The intro shows
     * page 0, the exit shows page 1; each advances by itself or with the right soft key. Title
     * entry 219 opens page 1 inside the game, 220 asks to open a web page; 221 is off.
     */
    static void writeSlides() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0);          // skipped header
        d.writeUTF("");
        d.writeByte(0);
        d.writeBoolean(false);
        d.writeShort(0);
        d.writeShort(0);
        d.writeInt(0);
        d.writeByte(1);          // caption variants (language flags must be below this)
        d.writeByte(SLIDES.length);
        d.writeByte(1);          // captioned pages
        d.writeUTF(SLIDES[0]);
        d.writeUTF("");          // no link on the page
        d.writeUTF(slideText("Welcome!"));
        d.writeByte(1);          // pictures without caption
        d.writeUTF(SLIDES[1]);
        d.writeBoolean(true);    // choice 0: in-game page 1
        d.writeUTF("");
        d.writeByte(1);
        d.writeUTF(slideText("Extra page"));
        d.writeBoolean(true);    // choice 1: web link
        d.writeUTF("http://example.com/");
        d.writeUTF(slideText("Web site"));
        d.writeBoolean(false);   // choice 2 off; ends the choices
        d.writeByte(1);          // intro: page 0, right key skips, advances by itself
        d.writeByte(0);
        d.writeByte(1);
        d.writeBoolean(true);
        d.writeByte(1);          // exit: page 1
        d.writeByte(1);
        d.writeByte(1);
        d.writeBoolean(true);
        save("gmg2", b.toByteArray());
        writeSlideImage(SPLASH, 0x3C963C, 0xE6E6E6, 96, 48);
        writeSlideImage(SLIDES[0], 0x004F6E, 0xE6C828, 120, 60);
        writeSlideImage(SLIDES[1], 0x1E5A1E, 0xD2BE82, 120, 60);
    }

    static String slideText(String s) {
        checkGlyphs("gmg2", s);
        return s;
    }

    /** A paletted PNG: the first palette colour is the slide's background, the picture is flat. */
    static void writeSlideImage(String name, int background, int colour, int w, int h) throws IOException {
        // Two palette entries, 1 bit per pixel: entry 0 is the background and entry 1 the colour.
        // Filling with the colour sets every pixel to index 1.
        byte[] r = {(byte) (background >> 16), (byte) (colour >> 16)};
        byte[] g = {(byte) (background >> 8), (byte) (colour >> 8)};
        byte[] bl = {(byte) background, (byte) colour};
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, r, g, bl));
        Graphics2D gr = im.createGraphics();
        gr.setColor(new Color(colour));
        gr.fillRect(0, 0, w, h);
        gr.dispose();
        File f = new File(dir, name);
        ImageIO.write(im, "png", f);
        System.out.println(name + " " + f.length());
    }

    // ---------------------------------------------------------------- music

    /** so0..so6: a format-0 MIDI file with one note each (the track is "so" + (id & 511)). */
    static void writeMusic() throws IOException {
        for (int n = 0; n <= 6; n++) {
            // Notes 60, 62, ..., 72, one per tune.
            int note = 60 + 2 * n;
            byte[] track = {
                0x00, (byte) 0xC0, 0x00,                      // program 0 on channel 0
                0x00, (byte) 0x90, (byte) note, 0x50,         // note on
                0x60, (byte) 0x80, (byte) note, 0x40,         // note off a quarter later
                0x00, (byte) 0xFF, 0x2F, 0x00,                // end of track
            };
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeBytes("MThd");
            // Header length 6, then format 0, one track and 96 ticks per quarter note.
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            d.writeInt(track.length);
            d.write(track);
            save("so" + n, b.toByteArray());
        }
    }

    // ---------------------------------------------------------------- play data

    static final int MAP_W = 46;
    static final int MAP_H = 41;
    /**
     * Tile ids 0 to 124; 124, the highest id in GAME_TILES, must fit.
     */
    static final int TILES = 125;
    /** Tiles the mini game draws by id (MatchGame: getImage 40, 42, 43, 61, 124). */
    static final int[] GAME_TILES = {40, 42, 43, 61, 124};
    /**
     * Ground of "m0" that is not grass: {kind, first column, first row, last column, last row}
     * (rows from the bottom). The kind is the first sprite value of the cell's tile, which
     * World.hasTile reads: 1 water (walkable; a drop there splashes), 2 bushes (not walkable),
     * 3 and 4 special ground. Kept clear of the units' start cells, the objects and the cells
     * the scripts use, and out of the bottom rows, where BoardScreen.placeUnit searches down.
     */
    static final int[][] TERRAIN = {
        {1, 30, 14, 34, 17}, {1, 41, 10, 43, 12},
        {2, 5, 30, 7, 32}, {2, 36, 30, 38, 31}, {2, 15, 9, 16, 11}, {2, 33, 5, 35, 6},
        {3, 17, 27, 19, 28},
        {4, 8, 20, 9, 21},
    };

    /** Terrain kind of a cell of "m0" (0 = grass). */
    static int terrain(int col, int row) {
        for (int[] t : TERRAIN) {
            // The first rectangle that holds the cell decides its kind.
            if (col >= t[1] && col <= t[3] && row >= t[2] && row <= t[4]) {
                return t[0];
            }
        }
        return 0;
    }

    /**
     * Objects of "m0" that the units act on (World.addEntity): {kind, sprite sheet, column, row,
     * then the object's table: [0] its own action code (0 = the kind decides, UnitAi.chooseAction),
     * [1..3] the footer message per variant}. Kind 2 and 22 are the stat 0 and stat 1 places,
     * kind 0 the small things the units tidy up (action 620).
     */
    static final int[][] MAP_OBJECTS = {
        {2, 3, 25, 24, 0, 30, 30, 30},
        {22, 4, 21, 23, 0, 31, 31, 31},
        {0, 5, 22, 27, 620, 32, 32, 32},
        {0, 5, 29, 26, 620, 32, 32, 32},
        {0, 5, 26, 19, 620, 32, 32, 32},
        // the garden things the memory mini-game shows (MatchGame mode 3 takes kinds 3, 7, 32-35);
        // 7 starts a fetch game (30, which needs a kind 1 object), 33 a box game (188) and 32 a
        // memory game (503)
        {1, 46, 32, 27, 0, 33, 33, 33},
        {3, 40, 19, 25, 0, 33, 33, 33},
        {7, 41, 20, 20, 30, 34, 34, 34},
        {32, 42, 30, 21, 503, 35, 35, 35},
        {33, 43, 24, 28, 188, 34, 34, 34},
        {34, 44, 31, 24, 0, 33, 33, 33},
        {35, 45, 27, 28, 0, 33, 33, 33},
        // the tutorial's targets (script 0): unit 3 is carried to kind 26 (UnitAi fires event 11,
        // row 37), unit 1 to kind -14 by the camera's spot (event 9, row 44)
        {26, 41, 27, 14, 0, 33, 33, 33},
        {-14, 41, 18, 23, 0, 33, 33, 33},
        // the special place (UnitAi.chooseAction case 17); its message by BoardScreen.variantFor:
        // open, fewer than 30 units, no world flag 20
        {17, 41, 20, 32, 0, 36, 37, 38},
    };

    /**
     * Source entry in the tile bank "0" of each tile: non-decreasing, as the loader needs. Tiles
     * 1 to 4 are the ground of terrain kinds 1 to 4.
     */
    static int tileSource(int tile) {
        // Tiles 1 to 4 map to entries 1 to 4, 5 to 39 share entry 4, 40 to 60 use 5, 61 to 123 use
        // 6 and 124 uses 7. The entry never falls as the tile grows.
        return tile < 5 ? tile : tile < 40 ? 4 : tile < 61 ? 5 : tile < 124 ? 6 : 7;
    }

    static void writePlayData() throws IOException {
        // "0": the tile bank, 16x16 each: grass, water, bushes, ground 3, ground 4, board, cell, cell
        writeContainer(0, new int[][] {{16, 16, GREEN}, {16, 16, SKY}, {16, 16, DARKGREEN}, {16, 16, YELLOW},
            {16, 16, BROWN}, {16, 16, BROWN}, {16, 16, SAND}, {16, 16, SKY}});

        // "t": narrow ids; per tile source entry, no orientation, no style, one sprite value: the
        // terrain kind (tiles 1 to 4), else 0
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(TILES);
        for (int tile = 0; tile < TILES; tile++) {
            d.writeByte(tileSource(tile));
            d.writeByte(0);
            d.writeByte(0);
            d.writeShort(1);
            // The one sprite value is the terrain kind for tiles 1 to 4, else 0.
            d.writeShort(tile < 5 ? tile : 0);
        }
        save("t", b.toByteArray());

        // "ts0": cell 0 is grass (tile 0); one cell per mini-game tile, so that those tiles load;
        // then cells 6 to 9, the ground of terrain kinds 1 to 4 (tiles 1 to 4)
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeByte(0);
        // 1 + 5 + 4 = 10 cells. The two zeros after make cell 0 tile 0, so the game tiles take
        // cells 1 to 5 and kinds 1 to 4 take cells 6 to 9.
        d.writeByte(1 + GAME_TILES.length + 4);
        d.writeByte(0);
        d.writeByte(0);
        for (int tile : GAME_TILES) {
            d.writeByte(tile);
            d.writeByte(0);
        }
        for (int kind = 1; kind <= 4; kind++) {
            d.writeByte(kind);
            d.writeByte(0);
        }
        save("ts0", b.toByteArray());

        // "m0": narrow cells, size, clear colour (B, G, R), cells column by column from the bottom
        // row (grass, or the cell of the terrain kind), the objects
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeByte(0);
        d.writeByte(MAP_W);
        d.writeByte(MAP_H);
        // B, G, R of GREEN, 0x3C963C, which reads the same either way round.
        d.writeByte(0x3C);
        d.writeByte(0x96);
        d.writeByte(0x3C);
        for (int col = 0; col < MAP_W; col++) {
            for (int row = 0; row < MAP_H; row++) {
                int kind = terrain(col, row);
                // Kind k goes to cell 5 + k: kind 1 gives cell 6, kind 4 gives cell 9.
                d.writeByte(kind == 0 ? 0 : 1 + GAME_TILES.length + kind - 1);
            }
        }
        d.writeShort(MAP_OBJECTS.length);
        for (int[] o : MAP_OBJECTS) {
            // Kind in the high byte, sheet in the low byte. Kind -14 with sheet 41 gives 0xF229,
            // and 0xF2 read as a signed byte is -14.
            d.writeShort(o[0] << 8 | o[1]);
            d.writeByte(o[2]);
            d.writeByte(o[3]);
            // The table's length: 8 - 4 = 4 shorts.
            d.writeByte(o.length - 4);
            for (int i = 4; i < o.length; i++) {
                d.writeShort(o[i]);
            }
        }
        d.writeByte(0);
        save("m0", b.toByteArray());

        // "bhv": 936 longs, all zero
        save("bhv", new byte[936 * 8]);
    }

    // ---------------------------------------------------------------- sprite sheets

    /**
     * Sprite sheets as Sprite.java reads them ("spr" + sheet): {sheet, left, top, width, height,
     * style (0 filled, 1 outline), colour, animation numbers...}. Each listed animation is one
     * frame of the box; numbers not listed have no frames.
     */
    static final int[][] SHEETS = {
        {1, -7, -7, 14, 14, 1, 0xFFFFFF, 0, 1, 2, 3, 4},                        // board cursor
        {2, -14, -34, 28, 34, 0, 0xE6821E, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 19, 27, 28}, // units
        {3, 0, -16, 16, 16, 0, 0x5A96DC, 0},                                   // map object: stat 0 place
        {4, 0, -16, 16, 16, 0, 0x8C50AA, 0},                                   // map object: stat 1 place
        {5, 4, -8, 8, 8, 0, 0x8C5A28, 0},                                      // map object: small thing
        {13, -4, -4, 8, 8, 0, 0xE6C828, 0, 1, 2, 3, 4},                        // guide arrows
        {16, -12, -12, 24, 24, 0, 0x5A96DC, 0, 1, 2, 3, 4, 5},                 // title gauge, mini-game panel and delivery spot (3)
        {19, -16, -40, 32, 40, 0, 0x8C50AA, 0, 3},                             // title figure
        {32, -6, -6, 12, 12, 1, 0xE6C828, 0, 11},                              // popup effect, closing display
        {36, -5, -5, 10, 10, 1, 0xFFFFFF, 0},                                  // touch hint, mini-game cursor icon
        {38, -4, -4, 8, 8, 0, 0xC83232, 0, 1, 3, 4},                           // title marker
        {39, -4, -4, 8, 8, 0, 0x3C963C, 0, 3, 5, 13, 14, 15, 16, 17, 18, 19, 20, 21}, // title cursor
        {40, -4, -16, 8, 16, 0, 0xE6E6E6, 0},                                  // garden things (map kinds 3, 7, 32-35):
        {41, -8, -6, 16, 6, 0, 0x5A3C1E, 0},                                   // shapes and dark colours that the memory
        {42, -5, -16, 10, 16, 1, 0x000000, 0},                                 // game's pale discs do not hide
        {43, -8, -8, 16, 8, 1, 0xFFFFFF, 0},
        {44, -3, -14, 6, 14, 0, 0x780A0A, 0},
        {45, -7, -14, 14, 14, 1, 0x145A14, 0},
        {46, -8, -16, 16, 16, 1, 0x8C5A28, 0},                                 // map kind 1
        {47, -4, -42, 8, 6, 0, 0, 0},                                           // marks of a creature's look (MARK_COLOURS)
    };
    /** Sheet 39 also holds the mini-game items 23..29, read as images: one colour each. */
    static final int[] ITEM_COLOURS = {0x8C1E1E, 0x4B1478, 0x14287D, 0x1E641E, 0x8C5A28, 0xF0F0F0, 0x282828};
    /** Sheet 47: the marks of a mini-game creature's look (Enemy.enable), 13 colours. */
    static final int[] MARK_COLOURS = {0xFF0000, 0xFF8000, 0xFFFF00, 0x80FF00, 0x00FF00, 0x00FF80, 0x00FFFF,
        0x0080FF, 0x0000FF, 0x8000FF, 0xFF00FF, 0xFFFFFF, 0x000000};
    static final int FRAME_MS = 200;

    static void writeSprites() throws IOException {
        for (int[] sheet : SHEETS) {
            // Room for every animation number a byte can hold.
            int[][] anims = new int[256][];
            int count = 0;
            // Values from index 7 on are animation numbers. The count is the highest one plus 1,
            // and gaps are written as empty animations.
            for (int i = 7; i < sheet.length; i++) {
                anims[sheet[i]] = new int[] {sheet[1], sheet[2], sheet[3], sheet[4], sheet[5], sheet[6]};
                count = Math.max(count, sheet[i] + 1);
            }
            if (sheet[0] == 39) {
                for (int n = 23; n <= 29; n++) {
                    // Items 23 to 29 take ITEM_COLOURS[n - 23], which raises the count to 30.
                    anims[n] = new int[] {-6, -12, 12, 12, 0, ITEM_COLOURS[n - 23]};
                    count = Math.max(count, n + 1);
                }
            }
            if (sheet[0] == 47) {
                for (int n = 0; n < MARK_COLOURS.length; n++) {
                    // Animations 0 to 12, replacing the one listed animation 0 of colour 0.
                    anims[n] = new int[] {-4, -42, 8, 6, 0, MARK_COLOURS[n]};
                    count = Math.max(count, n + 1);
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(count);
            for (int n = 0; n < count; n++) {
                int[] f = anims[n];
                if (f == null) {
                    // An empty animation: no frames, no loop flag, no time.
                    d.writeByte(0);
                    d.writeByte(0);
                    d.writeShort(0);
                    continue;
                }
                d.writeByte(1);
                // the board cursor's drop (animation 3) plays once; everything else loops
                d.writeByte(sheet[0] == 1 && n == 3 ? 0 : 1);
                d.writeShort(FRAME_MS);
                d.writeByte(f[0]);
                d.writeByte(f[1]);
                d.writeByte(f[2]);
                d.writeByte(f[3]);
                d.writeByte(f[4]);
                // The colour as three bytes: R, G, B.
                d.writeByte(f[5] >> 16);
                d.writeByte(f[5] >> 8);
                d.writeByte(f[5]);
            }
            save("spr" + sheet[0], b.toByteArray());
        }
    }

    // ---------------------------------------------------------------- main

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(what);
        }
    }

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
        System.out.println(name + " " + data.length);
    }

    public static void main(String[] args) throws IOException {
        // Headless, so fonts and images render without a display.
        System.setProperty("java.awt.headless", "true");
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        // Texts must be complete before the glyph checks and writePacks read them.
        texts();
        for (int[] pack : PACKS) {
            for (int id = pack[1]; id <= pack[2]; id++) {
                // Every text in a pack must be non-null and drawable with the font, or the build
                // stops here before any file is written.
                checkGlyphs("text " + id, TEXT[id]);
            }
        }
        writeFont();
        writeLanguages();
        writePacks();
        writePalettes();
        writeInterfaceImages();
        writeSlides();
        writeMusic();
        writePlayData();
        writeSprites();
    }
}
