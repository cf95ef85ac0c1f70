/**
 * Per-unit sprite and action data. After a unit's action changes (setType), refresh(i)
 * recomputes the unit's action data from its type before the unit starts it (refresh()).
 * bounds holds the map areas the scripts place new units in: four values per area, left, top,
 * right and bottom, in cells; the areas tile the map in blocks of 8 x 6 cells, row by row.
 */
public final class SpriteData {

    private static final int AREA_W = 8;
    private static final int AREA_H = 6;
    private static final int MAP_W = 46;
    private static final int MAP_H = 42;

    /**
     * Columns round up and rows divide exactly: (46 + 7) / 8 = 6 by 42 / 6 = 7, so 42 areas and
     * 168 values.
     */
    public static short[] bounds = new short[((MAP_W + AREA_W - 1) / AREA_W) * (MAP_H / AREA_H) * 4];

    static {
        int n = 0;
        for (int top = 0; top < MAP_H; top += AREA_H) {
            for (int left = 0; left < MAP_W; left += AREA_W) {
                bounds[n++] = (short) left;
                bounds[n++] = (short) top;
                // Right ends at column 45 at most: the last column of areas starts at 40 and gets
                // min(48, 45) = 45.
                bounds[n++] = (short) Math.min(left + AREA_W, MAP_W - 1);
                // Bottom ends at row 40 at most: the last row of areas starts at 36 and gets
                // min(42, 40) = 40.
                bounds[n++] = (short) Math.min(top + AREA_H, MAP_H - 2);
            }
        }
    }

    private SpriteData() {
    }

    /**
     * Recomputes unit i's action data (length, time, pose) from the action it was given.
     */
    public static void refresh(int i) {
        Enemy unit = World.units[i];
        if (unit != null) {
            unit.setActionIndex(unit.currentAction);
        }
    }

    /**
     * The action code a unit performs for an object's action code: the same code.
     */
    public static int lookupId(int code) {
        return code;
    }

    /**
     * Shows the pose on unit i once and holds it (the pose after a mini-game).
     */
    public static void showPose(int i, int pose) {
        if (World.units[i] != null) {
            World.units[i].setAnim(pose, false);
        }
    }

    /**
     * Places unit i's figure at offset (x, y) inside its cell, drawn with priority z.
     */
    public static void setSpritePos(int i, short x, short y, short z) {
        Actor actor = World.units[i].actor;
        actor.setOffset(x, y);
        actor.priority = z;
    }
}
