import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object: a unit's figure, a prop, an effect or one of the board's helper marks. It stands
 * on a map cell (tileX, tileY; rows count from the bottom) with a pixel offset inside it (offsetX
 * to the right, offsetY upward), advances its sprite's animation with time,
 * draws at its screen position and can be hit-tested. SpriteManager keeps the map's actors in
 * draw order (priority, then row, then column) under the handle boardSprite.
 *
 * <p>The screen point of an actor is its foot: the left end of its cell's top edge moved by its
 * offsets, as SpriteManager.paint and GameUtils.getPixelX/Y compute it. The sprite's frames are
 * placed around that point (a unit's 28 x 34 figure from 14 left of it to 34 above it).
 */
public final class Actor {
    /** Cell column and row (rows count from the bottom of the map). */
    public byte tileX;
    public byte tileY;
    /** Pixel offset inside the cell: x to the right, y upward. */
    public int offsetX;
    public int offsetY;
    /** How high the foot stands above the cell's top edge: the same as offsetY (MatchGame). */
    public int heightOffset;
    /** The height of the frame shown: a panel under the actor is raised by half of it. */
    public int frameHeight;
    /** The screen box of the frame last placed: top left corner and size. */
    public short screenX;
    public short screenY;
    public int boxW;
    public int boxH;
    /** Shadow of the closing sequence: the y of its top line, the ellipse height, the radius. */
    public short shadowTop;
    public short shadowHeight;
    public short shadowRadius;
    /** The SpriteManager handle (1-based), 0 while the actor is not on the map's list. */
    public short boardSprite;
    /** Draw layer: the first key of SpriteManager's order. */
    public int priority;
    /** Set by update, cleared by SpriteManager at the start of each frame. */
    public boolean updated;
    /** Mode of the actor: one in state 0 may not enter a cell of type 2 (GameCanvas.canMove). */
    public int state;
    /** The figure. */
    public Sprite sprite;
    /** The sprite the dirty-rectangle chain asks for bounds: it follows sprite. */
    public Sprite display;
    /** An optional second sprite drawn over the figure. */
    public Sprite overlay;
    /** The sheet of the figure, for its item images and offsets (the same object as sprite). */
    public Sprite sheet;
    /** The actor's motion, which scripts stop and wait for (the actor itself). */
    public Actor mover;
    /** Per-object table from the map: [0] the action code, [1 + variant] the footer message. */
    public short[] actionTable;
    /** Velocity in pixels per second (x to the right, y upward) the mini-games set (advance). */
    public int dirX;
    public int dirY;
    /** Velocity of the walk under way, in pixels per second; both 0 once the actor has arrived. */
    public int moveX;
    public int moveY;

    /** The sheet of actors without a sprite: its images come from the ids asked for. */
    private static Sprite plainSheet;

    private int kind;
    private boolean visible = true;
    private boolean frozen;
    private boolean enabled = true;
    private boolean finished;
    private boolean stopping;
    // Sub-pixel remainders of the motion, in pixel-milliseconds.
    private long restX;
    private long restY;
    private int updateTicks;
    private int advanceTicks;
    private int lastEvent = -1;
    private int lastEventArg = -1;
    private Object pairA;
    private Object pairB;
    // The screen box last marked dirty.
    private int lastBoxX;
    private int lastBoxY;
    private int lastBoxW;
    private int lastBoxH;
    private int lastAnim = -1;
    private int lastFrame = -1;

    /**
     * A new actor of the given kind with the sprite of sheet spriteId (0 = none yet), on cell
     * (0, 0). It is not on SpriteManager's list: create puts it there.
     */
    public Actor(int spriteId, int kind) {
        // kind is kept as given; getType returns it unchanged.
        this.kind = kind;
        mover = this;
        if (spriteId > 0) {
            sprite = Sprite.load(spriteId);
        }
        // One plain sheet is loaded for all actors and shared; follow() below replaces it with the
        // sprite when there is one.
        if (plainSheet == null) {
            plainSheet = Sprite.load(0);
        }
        sheet = plainSheet;
        follow();
        // The box is computed here so a fresh actor has a size, but nothing is marked dirty until
        // the actor has a handle.
        placeBox();
    }

    /**
     * A new actor (see the constructor) put on SpriteManager's list.
     */
    public static Actor create(int spriteId, int kind) {
        Actor actor = new Actor(spriteId, kind);
        actor.register();
        return actor;
    }

    /**
     * Puts the actor on SpriteManager's list (once) and sorts it in.
     */
    public void register() {
        // An actor already on the list is left alone, so it never takes a second handle.
        if (boardSprite > 0) {
            return;
        }
        new SpriteManager();
        short handle = SpriteManager.addObject(this);
        // A handle of 0 or less leaves boardSprite at 0, so a later register() tries again.
        if (handle > 0) {
            boardSprite = handle;
            SpriteManager.resortObject(this);
        }
    }

    /**
     * The kind of object: -1 and -5 units, -9 arrows, -10 the touch hint, positive kinds props.
     */
    public int getType() {
        return kind;
    }

    public void setState(int state) {
        this.state = state;
    }

    // display and sheet follow the sprite, which callers may assign directly.
    private void follow() {
        if (sprite != null) {
            display = sprite;
            sheet = sprite;
        }
        // Any value written to heightOffset directly is overwritten here by offsetY.
        heightOffset = offsetY;
    }

    /**
     * Puts the actor on a cell, keeping its offset. Off-map cells park it.
     */
    public void setTile(int col, int row) {
        // Columns and rows are kept as bytes; the off-map park at -10 stays negative.
        tileX = (byte) col;
        tileY = (byte) row;
        // The walk ends, so an actor put on a cell shows no motion.
        moveX = 0;
        moveY = 0;
        moved();
    }

    /**
     * Sets the pixel offset inside the cell (x to the right, y upward).
     */
    public void setOffset(int ox, int oy) {
        offsetX = ox;
        offsetY = oy;
        moved();
    }

    // After a change of place: sort again, and repaint the old and the new box.
    private void moved() {
        heightOffset = offsetY;
        // Only an actor with a handle is sorted again; one off the list still gets its box, and
        // markDirty ignores it.
        if (boardSprite > 0) {
            SpriteManager.resortObject(this);
        }
        // placeBox must run before markDirty, which repaints the old box and then records the new
        // one.
        placeBox();
        markDirty();
    }

    /**
     * Stops the walk. The motion counts as stopped once the animation shown has played to its
     * end (isStopped is true until then).
     */
    public void stop() {
        moveX = 0;
        moveY = 0;
        // This is read before looping is switched off. stopping is only set when an animation is
        // playing, and it then lasts until that pass ends.
        stopping = sprite != null && sprite.isPlaying();
        if (sprite != null) {
            sprite.setLooping(false);
        }
    }

    /**
     * True while a stop asked for is still under way (the animation is playing out).
     */
    public boolean isStopped() {
        // The flag clears lazily, on the first call after the animation stopped playing; with no
        // sprite it clears at once.
        if (stopping && (sprite == null || !sprite.isPlaying())) {
            stopping = false;
        }
        return stopping;
    }

    /**
     * Frozen actors neither move nor animate.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (sprite != null) {
            if (enabled) {
                sprite.startAnim();
            } else {
                sprite.setStill();
            }
        }
    }

    /**
     * Keeps the event a unit raised on this actor (code and argument), for the object to react to.
     */
    public void triggerEvent(int code, int arg) {
        lastEvent = code;
        lastEventArg = arg;
    }

    /**
     * Whether the actor is shown; the sprite keeps the same flag.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (sprite != null) {
            sprite.setVisible(visible);
        }
    }

    /**
     * Two things drawn with the figure (an Image or a Sprite each, or null).
     */
    public void setPair(Object first, Object second) {
        pairA = first;
        pairB = second;
    }

    /**
     * Shows animation animId ((sheet << 8) | number) on the sprite, loading the sheet for an
     * actor that has no sprite yet, and animation overlayId on the overlay (-1 none).
     */
    public void setItem(int animId, int overlayId) {
        // An animId below 256 has sheet 0, so no sheet is loaded for it. Example: animId 773 is
        // sheet 3, animation 5.
        if (sprite == null && animId >= 256) {
            sprite = Sprite.load(animId >> 8);
            follow();
        }
        if (sprite != null) {
            sprite.setFrame(animId);
        }
        // overlayId -1 keeps the overlay's current frame.
        if (overlay != null && overlayId != -1) {
            overlay.setFrame(overlayId);
        }
    }

    /**
     * Sorts the actor in again after its position or layer was changed from outside, and repaints
     * it.
     */
    public void resort() {
        moved();
    }

    /**
     * Stops all motion and plays the figure's animation again from the start.
     */
    public void reset() {
        stopping = false;
        frozen = false;
        moveX = 0;
        moveY = 0;
        dirX = 0;
        dirY = 0;
        restX = 0L;
        restY = 0L;
        follow();
        if (sprite != null) {
            // The sprite is given its own current animation, so the animation shown stays the same
            // one.
            sprite.setFrame(sprite.getAnim());
        }
        placeBox();
        markDirty();
    }

    /**
     * Called by SpriteManager.clearAll with false when it drops the actor from its list.
     */
    public void reset(boolean keep) {
        moveX = 0;
        moveY = 0;
        // With keep true the handle stays, and the actor still counts as on the list.
        if (!keep) {
            boardSprite = 0;
        }
    }

    /**
     * One frame of the map: animate and repaint where the figure changed.
     */
    public void update(long dt) {
        // SpriteManager clears updated each frame; advance() uses updateTicks to tell whether
        // update ran.
        updated = true;
        updateTicks++;
        follow();
        // A frozen actor's box is still placed, so it is repainted when the camera moves.
        if (!frozen) {
            if (sprite != null) {
                sprite.update(dt);
            }
            if (overlay != null) {
                overlay.update(dt);
            }
        }
        placeBox();
        int anim = sprite != null ? sprite.getAnim() : -1;
        int frame = sprite != null ? sprite.getFrameIndex() : -1;
        // The box is compared with the box last marked dirty (markDirty stores it); the animation
        // and frame are stored here. A figure that neither animates nor moves on screen adds no
        // dirty rectangle.
        if (anim != lastAnim || frame != lastFrame || screenX != lastBoxX || screenY != lastBoxY
                || boxW != lastBoxW || boxH != lastBoxH) {
            markDirty();
            lastAnim = anim;
            lastFrame = frame;
        }
    }

    /**
     * The mini-games' motion: moves by dirX/dirY pixels per second and animates the figure when
     * the map does not update it.
     */
    public void advance(long dt) {
        // moveX/moveY mirror dirX/dirY, so the mini-game motion reads like a walk to callers.
        follow();
        moveX = dirX;
        moveY = dirY;
        if (!frozen && (dirX != 0 || dirY != 0)) {
            // restX and restY hold pixel-milliseconds: velocity in px/s times dt in ms. Example:
            // dirX 30 and dt 50 give 1500, a step of 1 pixel and a rest of 500 carried to the next
            // frame.
            restX += dirX * dt;
            restY += dirY * dt;
            // Division truncates toward zero, so a negative velocity leaves a negative rest: -1500
            // gives a step of -1 and a rest of -500.
            int stepX = (int) (restX / 1000L);
            int stepY = (int) (restY / 1000L);
            restX -= stepX * 1000L;
            restY -= stepY * 1000L;
            if (stepX != 0 || stepY != 0) {
                moveBy(stepX, stepY);
            }
        }
        // updateTicks equal to advanceTicks means update() has not run since the last advance. The
        // sprite is then animated here, and not twice in one frame. On the first call both
        // counters are 0.
        if (!frozen && updateTicks == advanceTicks && sprite != null) {
            sprite.update(dt);
        }
        advanceTicks = updateTicks;
        placeBox();
    }

    // Moves by (dx, dy) map pixels (y upward), carrying the offset over into the cell.
    private void moveBy(int dx, int dy) {
        // Cells are 16 pixels wide. The arithmetic shift floors negative positions, so the offset
        // always ends in 0..15. Example: cell 3, offset 2 and dx -5 give 45, which is cell 2,
        // offset 13.
        int x = (tileX << 4) + offsetX + dx;
        int y = (tileY << 4) + offsetY + dy;
        int col = x >> 4;
        int row = y >> 4;
        tileX = (byte) col;
        tileY = (byte) row;
        offsetX = x - (col << 4);
        offsetY = y - (row << 4);
        moved();
    }

    // The screen point of the cell corner plus the offsets, as SpriteManager.paint draws it.
    private int pointX() {
        return GameView.viewportX + GameView.cameraX + (tileX << 4) + offsetX;
    }

    private int pointY() {
        // Rows count from the bottom while the screen grows downward, so the row is flipped and
        // offsetY is subtracted. Example: with mapHeight 20, row 0 lies 304 pixels below the map's
        // top.
        return GameView.viewportY + GameView.cameraY + ((GameView.mapHeight - 1 - tileY) << 4)
                - offsetY;
    }

    // Places the screen box at the actor's map position.
    private void placeBox() {
        placeBox(pointX(), pointY());
    }

    private void placeBox(int x, int y) {
        if (sprite != null) {
            // size[0] and size[1] place the frame's corner relative to the foot; size[2] and
            // size[3] are its width and height.
            short[] size = sprite.getSize();
            screenX = (short) (x + size[0]);
            screenY = (short) (y + size[1]);
            boxW = size[2];
            boxH = size[3];
        } else {
            // Without a sprite the box is a 16 x 16 square with its top left corner on the foot.
            screenX = (short) x;
            screenY = (short) y;
            boxW = 16;
            boxH = 16;
        }
        frameHeight = boxH;
    }

    // Repaints the box last marked and the box now taken.
    private void markDirty() {
        if (boardSprite <= 0) {
            return;
        }
        // The first call has no old box (its width is 0), so only the new box is added.
        if (lastBoxW > 0 && lastBoxH > 0) {
            GameView.addDirtyRect(lastBoxX, lastBoxY, lastBoxW, lastBoxH);
        }
        GameView.addDirtyRect(screenX, screenY, boxW, boxH);
        lastBoxX = screenX;
        lastBoxY = screenY;
        lastBoxW = boxW;
        lastBoxH = boxH;
    }

    /**
     * 1 when the actor's screen box meets the rectangle, otherwise 0.
     */
    public int overlaps(int x, int y, int w, int h) {
        // This is a half-open test: boxes that only touch at an edge do not overlap.
        if (screenX < x + w && x < screenX + boxW && screenY < y + h && y < screenY + boxH) {
            return 1;
        }
        return 0;
    }

    /**
     * A dirty rectangle (relative to the viewport) from SpriteManager: 1 when it meets the
     * figure, which must then be drawn again, otherwise 0.
     */
    public int meetsDirtyRect(int x, int y, int w, int h, int e, int f) {
        // Without a display sprite the actor never asks to be drawn again.
        if (display == null) {
            return 0;
        }
        // The box is kept in screen coordinates while the rectangle is viewport-relative, so the
        // box is shifted first.
        int left = screenX - GameView.viewportX;
        int top = screenY - GameView.viewportY;
        if (left < x + w && x < left + boxW && top < y + h && y < top + boxH) {
            return 1;
        }
        return 0;
    }

    /**
     * Marks the actor as drawn again in this frame's dirty rectangles.
     */
    public void finish() {
        finished = true;
    }

    /**
     * Called when the screen is marked dirty: the display follows the sprite and the box its
     * position.
     */
    public void refreshDisplay() {
        follow();
        placeBox();
    }

    /**
     * Draws the figure, its overlay and its pair at screen point (x, y), and keeps the box and
     * shadow of that place.
     */
    public void paint(Graphics g, int x, int y) {
        follow();
        // paint clears finished; finish() sets it again once the dirty-rectangle chain has drawn
        // the actor.
        finished = false;
        if (sprite != null) {
            sprite.draw(g, x, y);
            short[] shadow = sprite.getShadow();
            shadowTop = shadow[1];
            shadowHeight = shadow[2];
            shadowRadius = shadow[3];
        } else {
            // Without a sprite the shadow is a fixed ellipse just above the point.
            shadowTop = (short) (y - 6);
            shadowHeight = 5;
            shadowRadius = 8;
        }
        if (overlay != null) {
            overlay.draw(g, x, y);
        }
        paintPart(g, pairA, x, y);
        paintPart(g, pairB, x, y);
        // The box follows the point actually drawn, which may differ from the map position
        // placeBox() uses.
        placeBox(x, y);
    }

    private static void paintPart(Graphics g, Object part, int x, int y) {
        if (part instanceof Image) {
            // An Image is centred on the point with its bottom edge on it. Anything that is not a
            // Image or a Sprite, null included, draws nothing.
            g.drawImage((Image) part, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (part instanceof Sprite) {
            ((Sprite) part).draw(g, x, y);
        }
    }
}
