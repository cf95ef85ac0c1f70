import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: one sheet of animations, the animation and frame now shown, and the point
 * it was last drawn at. Frames are flat rectangles (filled or outlined) of one colour each.
 *
 * <p>Animation ids have the form (sheet << 8) | number, for example 4867 = sheet 19, animation 3;
 * the methods that select or test this sprite's animation (setFrame, hasAnim ...) use only the
 * low byte, so a plain number works there; loadImage and getOffset take the sheet from the high
 * byte.
 *
 * <p>Sheet N is the resource "spr" + N (for example "/spr19"), read big-endian:
 * <pre>
 * u8  A                      animation count; animations are numbered 0 .. A-1
 * per animation:
 *     u8  F                  frame count (0 = this number has no animation)
 *     u8  flags              bit 0 set: loops; clear: plays once and holds its last frame
 *     u16 frameMs            how long each frame is shown
 *     per frame:
 *         s8 left, s8 top    the frame box relative to the draw point
 *         u8 width, u8 height
 *         u8 style           0 filled rectangle, 1 outline
 *         u8 r, u8 g, u8 b   the colour
 * </pre>
 * A missing sheet or animation draws one looping 16 x 16 grey box standing on the draw point
 * (left -8, top -16). The draw point of a map actor is its foot (Actor), so a unit's 28 x 34
 * figure has left -14, top -34; the units' hit box is 28 wide and 26 high above the foot.
 *
 * <p>Sheets the code uses: 1 the board cursor (animations 0..4; 3 is the drop and must not loop),
 * 2 the units (the poses Enemy names: 0..10, 19, 27, 28), 13 the arrows (1..4), 16 the gauge and
 * the mini-game panel (1, 2, 4, 5), 19 the title figure (3), 32 the popup effect and the closing
 * display (0, 11), 36 the touch hint (0), 38 and 39 the title marker and cursor (38: 1, 3, 4;
 * 39: 3, 5, 16..21), and 39 also the items of the mini-games (23..29, read as images by
 * loadImage). An animation the mini-game cursor icon plays should loop (isDone stays false).
 */
public final class Sprite {
    /**
     * Parsed sheets by id: per animation {flags, frameMs, frameCount, then per frame left, top,
     * width, height, style, colour}.
     */
    private static int[][][] sheets = new int[256][][];
    /**
     * This is kept apart from sheets so a sheet that failed to read, and is null, is not read
     * again.
     */
    private static boolean[] sheetRead = new boolean[256];
    /** The one-frame box drawn for a missing sheet or animation. */
    private static final int[] BLANK = new int[]{1, 250, 1, -8, -16, 16, 16, 0, 0x808080};
    /** Images made by loadImage, by animation id. */
    private static Hashtable images = new Hashtable();
    // The area every sprite is drawn inside (setBounds).
    private static int areaX = 0;
    private static int areaY = 0;
    /**
     * 32767 leaves drawing unclipped by area until setBounds is called.
     */
    private static int areaW = 32767;
    private static int areaH = 32767;

    private int sheet;
    private int[][] anims;
    private int anim;
    private int frame;
    private long frameTime;
    private boolean playing;
    private boolean looping;
    private boolean finished;
    private boolean visible = true;
    private boolean buffered;
    private boolean released;
    private int anchor;
    private long styleKey = -1L;
    private int drawX;
    private int drawY;
    /**
     * getBounds, getSize and getShadow return these same arrays, and each call overwrites them.
     * draw also refills size.
     */
    private short[] bounds = new short[4];
    private short[] size = new short[4];
    private short[] shadow = new short[4];

    private Sprite(int sheet, int[][] anims) {
        this.sheet = sheet;
        this.anims = anims;
        setFrame(0);
    }

    /**
     * Loads sheet id with all its animations; animation 0 is selected and playing.
     */
    public static Sprite load(int id) {
        // Only the low byte of id names the sheet.
        return new Sprite(id & 255, readSheet(id & 255));
    }

    public static Sprite create(int id) {
        return load(id);
    }

    /**
     * Loads sheet id with only the animation numbers listed in frames (others draw the blank
     * box). styleKey is the palette choice packed as GameView.packStyleKey does; frames are flat
     * colours, so it is only kept.
     */
    public static Sprite createFromBytes(int id, byte[] frames, long styleKey) {
        int[][] all = readSheet(id & 255);
        int[][] chosen = null;
        if (all != null) {
            // Numbers not listed stay null and draw the blank box. Listed numbers past the sheet's
            // count are ignored.
            chosen = new int[all.length][];
            for (int n = 0; n < frames.length; n++) {
                int number = frames[n] & 255;
                if (number < all.length) {
                    chosen[number] = all[number];
                }
            }
        }
        Sprite sprite = new Sprite(id & 255, chosen);
        sprite.styleKey = styleKey;
        return sprite;
    }

    /**
     * Sets the area all sprites are drawn inside, in screen pixels (the board, or the whole
     * screen).
     */
    public static void setBounds(int x, int y, int w, int h) {
        areaX = x;
        areaY = y;
        areaW = w;
        areaH = h;
    }

    private static int[][] readSheet(int id) {
        if (sheetRead[id]) {
            return sheets[id];
        }
        // The sheet is marked before parsing, so a read that throws is not retried.
        sheetRead[id] = true;
        try {
            DataInputStream in = GameCanvas.openResource("spr" + id);
            int count = in.readUnsignedByte();
            int[][] result = new int[count][];
            for (int a = 0; a < count; a++) {
                int frames = in.readUnsignedByte();
                int flags = in.readUnsignedByte();
                int frameMs = in.readUnsignedShort();
                // A frame count of 0 leaves this slot null, so the number draws the blank box.
                if (frames == 0) {
                    continue;
                }
                int[] data = new int[3 + frames * 6];
                data[0] = flags;
                // A frameMs of 0 becomes 1 so that the loop in update always ends.
                data[1] = frameMs < 1 ? 1 : frameMs;
                data[2] = frames;
                for (int f = 0; f < frames; f++) {
                    int at = 3 + f * 6;
                    data[at] = in.readByte();
                    data[at + 1] = in.readByte();
                    data[at + 2] = in.readUnsignedByte();
                    data[at + 3] = in.readUnsignedByte();
                    data[at + 4] = in.readUnsignedByte();
                    // The r byte is shifted over the big-endian g,b short. For example, bytes 80
                    // 40 20 (hex) give 0x804020.
                    data[at + 5] = in.readUnsignedByte() << 16 | in.readUnsignedShort();
                }
                result[a] = data;
            }
            in.close();
            sheets[id] = result;
        } catch (Throwable thrown) {
            // Any failure, truncated data included, leaves the whole sheet null, so every
            // animation of it draws the blank box.
            sheets[id] = null;
        }
        return sheets[id];
    }

    /**
     * The data of an animation of a sheet, or the blank box.
     */
    private static int[] animData(int[][] anims, int number) {
        if (anims == null || number < 0 || number >= anims.length || anims[number] == null) {
            return BLANK;
        }
        return anims[number];
    }

    /**
     * An image of the first frame of animation id ((sheet << 8) | number), in the frame's colour
     * on a transparent ground. The sheet images of the mini-games are read this way.
     */
    public Image loadImage(int id) {
        // Images are cached by the full id, so each sheet and animation pair is built once for all
        // sprites.
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            int[] data = animData(readSheet(id >> 8 & 255), id & 255);
            // A zero width or height becomes 1, because createRGBImage needs positive sizes.
            int w = data[5] < 1 ? 1 : data[5];
            int h = data[6] < 1 ? 1 : data[6];
            int[] rgb = new int[w * h];
            // Opaque colour. Pixels left at 0 stay transparent, because the image is built with
            // alpha.
            int colour = 0xff000000 | data[8];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Style 0 fills the image. Any other style colours only the border pixels.
                    if (data[7] == 0 || x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                        rgb[y * w + x] = colour;
                    }
                }
            }
            image = Image.createRGBImage(rgb, w, h, true);
            images.put(key, image);
        }
        return image;
    }

    /**
     * How far the bottom of animation b's first frame lies below the bottom of animation a's, in
     * pixels: images drawn with a BOTTOM anchor are shifted by this to sit as the sheet places
     * them.
     */
    public int getOffset(int a, int b) {
        int[] first = animData(readSheet(a >> 8 & 255), a & 255);
        int[] second = animData(readSheet(b >> 8 & 255), b & 255);
        // These are top plus height of each first frame. For example, a bottom at 0 and b bottom
        // at 4 give 4.
        return second[4] + second[6] - (first[4] + first[6]);
    }

    private int[] current() {
        return animData(anims, anim);
    }

    /**
     * Selects animation id (its low byte) from its first frame and starts it.
     */
    public void setFrame(int id) {
        anim = id & 255;
        frame = 0;
        frameTime = 0L;
        // Looping comes from flag bit 0 each time an animation is selected. This replaces
        // setLooping and rewind until the next selection.
        looping = (current()[0] & 1) != 0;
        playing = true;
        finished = false;
    }

    public void setAnim(int id) {
        setFrame(id);
    }

    public void setMode(int id) {
        setFrame(id);
    }

    /**
     * The number of the animation shown (0..255).
     */
    public int getAnim() {
        return anim;
    }

    /**
     * The animation that plays on: callers keep it to return to it later.
     */
    public int nextFrame() {
        // This does not advance anything; it only returns the animation number.
        return anim;
    }

    /**
     * The index of the frame shown within its animation.
     */
    public int getFrameIndex() {
        return frame;
    }

    /**
     * Whether animation id (its low byte) is the one shown.
     */
    public boolean hasAnim(int id) {
        return anim == (id & 255);
    }

    /**
     * Advances the animation by dt milliseconds. A looping animation wraps; one that plays once
     * stops on its last frame and is then done.
     */
    public void update(long dt) {
        // A released sprite, a stopped one, or a dt of zero or less does not advance.
        if (released || !playing || dt <= 0L) {
            return;
        }
        int[] data = current();
        frameTime += dt;
        // A large dt can skip several frames. For example, frameMs 100 and dt 250 move two frames
        // and carry 50 ms.
        while (frameTime >= data[1]) {
            frameTime -= data[1];
            frame++;
            if (frame >= data[2]) {
                if (looping) {
                    frame = 0;
                } else {
                    // The animation holds its last frame, and the leftover time is dropped.
                    frame = data[2] - 1;
                    frameTime = 0L;
                    playing = false;
                    finished = true;
                    return;
                }
            }
        }
    }

    /**
     * Makes the sprite visible and plays its animation from the start.
     */
    public void show() {
        // The animation and its looping flag are kept; only its playback restarts.
        visible = true;
        frame = 0;
        frameTime = 0L;
        playing = true;
        finished = false;
    }

    /**
     * Hides the sprite and puts its animation back on its first frame, stopped.
     */
    public void reset() {
        visible = false;
        frame = 0;
        frameTime = 0L;
        playing = false;
        finished = false;
    }

    public void start() {
        startAnim();
    }

    /**
     * Lets the animation run on (from the start if it had finished).
     */
    public void startAnim() {
        if (finished) {
            frame = 0;
            frameTime = 0L;
            finished = false;
        }
        playing = true;
    }

    /**
     * Stops the animation on its first frame.
     */
    public void stopAnim() {
        playing = false;
        finished = false;
        frame = 0;
        frameTime = 0L;
    }

    /**
     * Holds the frame shown.
     */
    public void setStill() {
        playing = false;
    }

    public void setLooping(boolean loop) {
        looping = loop;
    }

    /**
     * Plays the animation once from its first frame; isPlaying is false again when it ends.
     */
    public void rewind() {
        frame = 0;
        frameTime = 0L;
        // This overrides the sheet's loop flag until the next setFrame.
        looping = false;
        finished = false;
        playing = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * True once an animation that plays once has reached its end.
     */
    public boolean isDone() {
        return finished;
    }

    /**
     * true lets the animation run (again from the start if it had finished); false stops it where
     * it is.
     */
    public void setActive(boolean active) {
        if (active) {
            startAnim();
        } else {
            // The frame and the finished state are kept, so a later true continues from here.
            playing = false;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * A Graphics anchor (LEFT, RIGHT, HCENTER with TOP, BOTTOM, VCENTER) that places every frame
     * box around the draw point; 0 uses the boxes of the sheet.
     */
    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    /**
     * Frees the sheet data; the sprite draws nothing after this.
     */
    public void dispose() {
        released = true;
        playing = false;
        anims = null;
    }

    public void release() {
        dispose();
    }

    // Left, top, width and height of the frame shown, relative to the draw point.
    private void frameBox(short[] box) {
        int[] data = current();
        // After dispose, the data is the one-frame blank box, so an index past its count falls
        // back to frame 0.
        int at = 3 + (frame < data[2] ? frame : 0) * 6;
        int left = data[at];
        int top = data[at + 1];
        int w = data[at + 2];
        int h = data[at + 3];
        // An anchor replaces only the sheet's left and top; the width and height stay as the sheet
        // gives them.
        if (anchor != 0) {
            if ((anchor & Graphics.RIGHT) != 0) {
                left = -w;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                // For example, width 28 gives left -14.
                left = -w / 2;
            } else {
                left = 0;
            }
            if ((anchor & Graphics.TOP) != 0) {
                top = 0;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                top = -h;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                top = -h / 2;
            } else {
                // Without TOP, BOTTOM or VCENTER, the top sits on the draw point, as with TOP.
                top = 0;
            }
        }
        box[0] = (short) left;
        box[1] = (short) top;
        box[2] = (short) w;
        box[3] = (short) h;
    }

    /**
     * The frame shown as {left, top, width, height} relative to the draw point.
     */
    public short[] getSize() {
        frameBox(size);
        return size;
    }

    /**
     * The frame shown as {x, y, width, height} on screen, at the point last drawn.
     */
    public short[] getBounds() {
        frameBox(bounds);
        bounds[0] = (short) (bounds[0] + drawX);
        bounds[1] = (short) (bounds[1] + drawY);
        return bounds;
    }

    /**
     * A round shadow under the frame at the point last drawn: [0] x, [1] the y of the shadow's
     * top line, [2] the ellipse height, [3] the radius (the ellipse centre lies 3/4 radius below
     * [1], at the foot of the frame).
     */
    public short[] getShadow() {
        frameBox(shadow);
        // The radius is half the frame width, at least 8. For a 28 x 34 unit at top -34, this
        // gives radius 14, top line at foot - 10 and height 9.
        int radius = Math.max(shadow[2] / 2, 8);
        int foot = drawY + shadow[1] + shadow[3];
        shadow[0] = (short) drawX;
        shadow[1] = (short) (foot - radius * 3 / 4);
        shadow[2] = (short) (radius * 2 / 3);
        shadow[3] = (short) radius;
        return shadow;
    }

    /**
     * Draws the frame shown with its box placed around (x, y), inside the sprite area. The
     * Graphics colour is kept.
     */
    public void draw(Graphics g, int x, int y) {
        // The point is stored even when nothing is drawn, so getBounds and getShadow follow the
        // last call.
        drawX = x;
        drawY = y;
        if (released) {
            return;
        }
        int[] data = current();
        int at = 3 + (frame < data[2] ? frame : 0) * 6;
        frameBox(size);
        int left = x + size[0];
        int top = y + size[1];
        int right = left + size[2];
        int bottom = top + size[3];
        int clipLeft = Math.max(left, areaX);
        int clipTop = Math.max(top, areaY);
        int clipRight = Math.min(right, areaX + areaW);
        int clipBottom = Math.min(bottom, areaY + areaH);
        // A frame wholly outside the area draws nothing.
        if (clipRight <= clipLeft || clipBottom <= clipTop) {
            return;
        }
        int colour = g.getColor();
        g.setColor(data[at + 5]);
        if (data[at + 4] == 0) {
            g.fillRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        } else {
            // drawRect covers width + 1 pixels, hence the - 1. A cut box gets a line along each
            // clipped edge instead.
            if (left >= areaX && top >= areaY && right <= areaX + areaW
                    && bottom <= areaY + areaH) {
                g.drawRect(left, top, size[2] - 1, size[3] - 1);
            } else {
                g.fillRect(clipLeft, clipTop, clipRight - clipLeft, 1);
                g.fillRect(clipLeft, clipBottom - 1, clipRight - clipLeft, 1);
                g.fillRect(clipLeft, clipTop, 1, clipBottom - clipTop);
                g.fillRect(clipRight - 1, clipTop, 1, clipBottom - clipTop);
            }
        }
        // Restores the caller's colour, which was changed for this frame.
        g.setColor(colour);
    }
}
