import javax.microedition.lcdui.Graphics;

/**
 * Static helpers shared by the board, the scripts, the units and the mini-games: the screen
 * size, random numbers, and conversions between screen pixels and map cells. Cells are 16 px;
 * rows count from the bottom of the map, columns from the left, and the board's camera is
 * GameView.cameraX/cameraY inside the viewport at GameView.viewportX/viewportY.
 */
public final class GameUtils {

    private GameUtils() {
    }

    public static int getScreenWidth() {
        return GameCanvas.width;
    }

    public static int getScreenHeight() {
        return GameCanvas.height;
    }

    public static int abs(int v) {
        return Math.abs(v);
    }

    public static int sqrt(int v) {
        return GameCanvas.isqrt(v);
    }

    public static void collectGarbage() {
        GameView.collectGarbage();
    }

    /**
     * A uniform integer from lo to hi, both included.
     */
    public static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // For example, randomRange(2, 5) is 2 + nextInt(4), giving 2 to 5. An empty or reversed
        // range gives lo.
        return lo + GameCanvas.random.nextInt(hi - lo + 1);
    }

    public static void fillArea(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Default action table of an object kind: [0] the action code, [1..3] the message per
     * variant. No kind has one unless the map's objects bring their own table, so null.
     */
    public static short[] getDefaultActionTable(int kind) {
        return null;
    }

    public static int tileToScreenX(int col) {
        return GameView.viewportX + GameView.cameraX + (col << 4);
    }

    public static int tileToScreenY(int row) {
        // Rows count from the bottom. With mapHeight 10, row 0 is drawn 9 * 16 = 144 px below the
        // map's top.
        return GameView.viewportY + GameView.cameraY + ((GameView.mapHeight - 1 - row) << 4);
    }

    public static int pixelToTileX(int x) {
        // The >> rounds toward minus infinity, so points 1 to 16 px left of the map give column
        // -1, not 0.
        return (x - GameView.viewportX - GameView.cameraX) >> 4;
    }

    public static int pixelToTileY(int y) {
        return GameView.mapHeight - 1 - ((y - GameView.viewportY - GameView.cameraY) >> 4);
    }

    public static int getPixelX(Actor a) {
        return tileToScreenX(a.tileX) + a.offsetX;
    }

    public static int getPixelY(Actor a) {
        return tileToScreenY(a.tileY) - a.offsetY;
    }

    public static void drawActor(Graphics g, Actor a) {
        a.paint(g, getPixelX(a), getPixelY(a));
    }

    /**
     * Puts the actor at a screen point: the cell under the point and the offset inside it, so
     * that drawActor draws it there.
     */
    public static void setActorTile(Actor a, int x, int y) {
        // The byte cast wraps cells past 127. The offsets below are taken from the stored cell, so
        // drawActor still lands on (x, y).
        a.tileX = (byte) pixelToTileX(x);
        a.tileY = (byte) pixelToTileY(y);
        a.offsetX = x - tileToScreenX(a.tileX);
        // offsetY grows upward, matching getPixelY, which subtracts it.
        a.offsetY = tileToScreenY(a.tileY) - y;
        GameView.markDirty();
    }

    /**
     * Puts the actor at a point of the map given in world pixels from the map's top left corner.
     */
    public static void setActorPosition(Actor a, int worldX, int worldY) {
        a.tileX = (byte) (worldX >> 4);
        a.tileY = (byte) (GameView.mapHeight - 1 - (worldY >> 4));
        // For example, worldX 37 gives cell 2 and offsetX 5.
        a.offsetX = worldX - (a.tileX << 4);
        // This is always 0 to -15. For example, worldY 37 gives offsetY -5, which getPixelY turns
        // into 5 px below the cell's top.
        a.offsetY = ((GameView.mapHeight - 1 - a.tileY) << 4) - worldY;
        GameView.markDirty();
    }
}
