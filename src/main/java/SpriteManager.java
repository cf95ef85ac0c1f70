/*
 * Keeps all actors in one static table of 300 slots, whose order is both the paint order and the
 * order used to resort objects, and hands out 1-based handles that stay valid while objects move
 * between slots. addObject fills the first free slot, resortObject shifts an object into place by
 * adjacent swaps, and swap keeps the handle-to-slot links in step. updateObjects drives per-frame
 * updates, paint draws slots from first to last, and dispatchEvent passes a rectangle to every
 * object and follows up with the bounds of each object that finishes. All state is static, so
 * every instance shares one table.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
    private static int capacity;
    private static Actor[] objects;
    private static boolean[] occupied;
    /**
     * Highest slot filled since the last clearAll; addObject only raises it, and every loop scans
     * slots 0 to maxIndex inclusive.
     */
    private static int maxIndex;
    private static Actor[] activeList;
    /**
     * A value of -1 tells dispatchEvent to rebuild the active list from the table; updateObjects
     * sets it back to -1 each frame.
     */
    private static int activeCount = -1;
    private static Actor[] finishedList;
    private static int finishedCount;
    private static int iterIndex;
    // Maps a handle (1-based) to the object's current slot (1-based).
    private static short[] links;
    private static Actor swapTemp;

    /**
     * Removes an entry by copying the last active entry into its place and stepping index back, so
     * the moved entry is checked too; the active list's order is not kept. A nonzero result other
     * than 1 drops the object without finishing it.
     */
    private static void dispatchActive(int x, int y, int width, int height, int value5, int value6) {
        if (activeList == null) {
            return;
        }

        for (int index = 0; index < activeCount; index++) {
            if (index <= activeList.length - 1 && activeList[index] != null) {
                int result = activeList[index].meetsDirtyRect(x, y, width, height, value5, value6);
                if (result != 0) {
                    if (result == 1) {
                        finishedList[finishedCount] = activeList[index];
                        finishedCount++;
                        activeList[index].finish();
                    }
                    activeList[index] = activeList[activeCount - 1];
                    activeCount--;
                    index--;
                }
            }
        }
    }

    public SpriteManager() {
        // The arrays are static, so only the first instance allocates them and later instances
        // reuse the same table.
        if (objects == null) {
            capacity = 300;
            objects = new Actor[capacity];
            occupied = new boolean[capacity];
            links = new short[capacity];
        }
    }

    public static short addObject(Actor object) {
        // A linear scan for the first free slot returns -1 when all 300 are taken; for example,
        // with slots 0 and 1 occupied it picks slot 2 and returns handle 3, and links[2] becomes
        // 3.
        short targetIndex = -1;
        short searchIndex = -1;

        while (targetIndex == -1) {
            searchIndex++;
            if (searchIndex == capacity) {
                return -1;
            }
            if (!occupied[searchIndex]) {
                targetIndex = searchIndex;
            }
        }

        occupied[targetIndex] = true;
        objects[targetIndex] = object;
        if (targetIndex > maxIndex) {
            maxIndex = targetIndex;
        }

        // Handles start at 1 so that 0 can mean no object in getObject.
        short handle = (short) (targetIndex + 1);
        links[handle - 1] = handle;
        return handle;
    }

    // Moves the object so the list stays ordered by priority, then row position, then column position.
    public static void resortObject(Actor object) {
        // The object's boardSprite must hold its handle; a links entry of 0 gives -1, and the
        // method then leaves the table as it is.
        int targetIndex = links[object.boardSprite - 1] - 1;
        if (targetIndex == -1) {
            return;
        }

        int priority = objects[targetIndex].priority;
        for (; targetIndex > 0 && objects[targetIndex - 1].priority > priority; targetIndex--) {
            swap(targetIndex, targetIndex - 1);
        }
        for (; targetIndex < maxIndex && priority > objects[targetIndex + 1].priority; targetIndex++) {
            swap(targetIndex, targetIndex + 1);
        }

        // The row key adds the type offset, for example tileY 3, offsetY 4 and type 5 give 48 + 4
        // - 20 = 32; the object moves earlier while its key is larger than the previous one, so
        // larger keys come first in the table.
        int rowKey = (objects[targetIndex].tileY << 4) + objects[targetIndex].offsetY
            - 0
            + typeOffset(objects[targetIndex]);
        for (; targetIndex > 0 && objects[targetIndex - 1].priority == priority; targetIndex--) {
            int neighbourKey = (objects[targetIndex - 1].tileY << 4) + objects[targetIndex - 1].offsetY
                - 0
                + typeOffset(objects[targetIndex - 1]);
            if (rowKey <= neighbourKey) {
                break;
            }
            swap(targetIndex, targetIndex - 1);
        }
        for (; targetIndex < maxIndex && objects[targetIndex + 1].priority == priority; targetIndex++) {
            int neighbourKey = (objects[targetIndex + 1].tileY << 4) + objects[targetIndex + 1].offsetY
                - 0
                + typeOffset(objects[targetIndex + 1]);
            if (rowKey >= neighbourKey) {
                break;
            }
            swap(targetIndex, targetIndex + 1);
        }

        // Among objects of the same priority whose plain row position, without type offset, equals
        // rowKey, smaller column positions come first.
        int columnKey = (objects[targetIndex].tileX << 4) + objects[targetIndex].offsetX;
        while (targetIndex > 0
            && objects[targetIndex - 1].priority == priority
            && (objects[targetIndex - 1].tileY << 4) + objects[targetIndex - 1].offsetY == rowKey
            && columnKey < (objects[targetIndex - 1].tileX << 4) + objects[targetIndex - 1].offsetX) {
            swap(targetIndex, targetIndex - 1);
            targetIndex--;
        }
        while (targetIndex < maxIndex
            && objects[targetIndex + 1].priority == priority
            && (objects[targetIndex + 1].tileY << 4) + objects[targetIndex + 1].offsetY == rowKey
            && columnKey > (objects[targetIndex + 1].tileX << 4) + objects[targetIndex + 1].offsetX) {
            swap(targetIndex, targetIndex + 1);
            targetIndex++;
        }
    }

    /**
     * Both slots must hold objects; the links entries for both handles are rewritten before the
     * entries are exchanged, so getObject keeps finding each object after the move.
     */
    private static boolean swap(int index1, int index2) {
        if (index1 < 0 || index1 > maxIndex || index2 < 0 || index2 > maxIndex) {
            return false;
        }

        links[objects[index1].boardSprite - 1] = (short) (index2 + 1);
        links[objects[index2].boardSprite - 1] = (short) (index1 + 1);
        swapTemp = objects[index1];
        objects[index1] = objects[index2];
        objects[index2] = swapTemp;
        return true;
    }

    public static Actor getObject(int handle) {
        // Handle 0 means no object; links gives the slot the handle's object sits in now.
        if (handle == 0) {
            return null;
        }
        return objects[links[handle - 1] - 1];
    }

    public static void updateObjects(long delta) {
        for (int index = 0; index <= maxIndex; index++) {
            if (occupied[index]) {
                objects[index].updated = false;
            }
        }
        // Resetting to -1 makes the next dispatchEvent rebuild its lists from the objects present
        // this frame.
        if (activeCount != -1) {
            activeCount = -1;
            finishedCount = 0;
        }

        int updatedCount = 0;
        int guard = 0;
        // Sweeps are repeated until maxIndex + 1 update calls have been made. The guard counts
        // slot checks and is tested after each sweep, so with maxIndex 299 the method gives up
        // after 34 sweeps (10200 checks).
        while (updatedCount <= maxIndex) {
            for (int index = 0; index <= maxIndex; index++) {
                guard++;
                if (occupied[index] && !objects[index].updated) {
                    objects[index].update(delta);
                    updatedCount++;
                    if (updatedCount > maxIndex) {
                        break;
                    }
                }
            }
            if (guard > 10000) {
                return;
            }
        }
    }

    public static void clearAll(boolean doUpdate) {
        for (int index = 0; index <= maxIndex; index++) {
            if (occupied[index]) {
                occupied[index] = false;
                objects[index].reset(false);
                objects[index] = null;
            }
        }
        // The doUpdate argument is not read here.
        maxIndex = 0;
    }

    public static void refreshDisplays() {
        for (int index = 0; index <= maxIndex; index++) {
            if (occupied[index] && objects[index].display != null) {
                objects[index].refreshDisplay();
            }
        }
    }

    public static void paint(Graphics g) {
        for (int index = 0; index <= maxIndex; index++) {
            if (occupied[index]) {
                // Each tile is 16 pixels (shift by 4). Rows are flipped so a higher tileY is drawn
                // nearer the top, and offsetY is therefore subtracted; for example, mapHeight 10,
                // tileY 2, offsetY 5 and zero viewport and camera give 112 - 5 = 107.
                int screenX = GameView.viewportX
                    + GameView.cameraX
                    + (objects[index].tileX << 4);
                int screenY = GameView.viewportY
                    + GameView.cameraY
                    + ((GameView.mapHeight - 1 - objects[index].tileY) << 4);
                screenX += objects[index].offsetX;
                screenY -= objects[index].offsetY;
                objects[index].paint(g, screenX, screenY);
            }
        }
    }

    public static void dispatchEvent(int x, int y, int width, int height, int param4, int param5) {
        if (activeCount == -1) {
            if (activeList == null) {
                activeList = new Actor[capacity];
            }
            activeCount = 0;
            for (int index = 0; index <= maxIndex; index++) {
                activeList[index] = null;
            }
            for (int index = 0; index <= maxIndex; index++) {
                if (occupied[index]) {
                    activeList[activeCount] = objects[index];
                    activeCount++;
                }
            }
            if (finishedList == null) {
                finishedList = new Actor[capacity];
            }
            for (int index = 0; index <= maxIndex; index++) {
                finishedList[index] = null;
            }
            finishedCount = 0;
        }

        dispatchActive(x, y, width, height, -1, -1);
        // finishedCount is read again on each pass, so objects that finish during these follow-up
        // dispatches also get their bounds dispatched in turn.
        for (int index = 0; index < finishedCount; index++) {
            short[] bounds = finishedList[index].display.getBounds();
            dispatchActive(bounds[0], bounds[1], bounds[2], bounds[3], -1, -1);
        }
    }

    public static Actor firstObject() {
        iterIndex = -1;
        return nextObject();
    }

    public static Actor nextObject() {
        do {
            iterIndex++;
        } while (objects[iterIndex] == null && iterIndex < maxIndex);
        return objects[iterIndex];
    }

    public static int count() {
        int count = 0;
        for (int index = 0; index <= maxIndex; index++) {
            if (occupied[index]) {
                count++;
            }
        }
        return count;
    }

    private static int typeOffset(Actor object) {
        int offset = 0;
        // Types 5 and 0 shift the row key down by 20 and type 26 shifts it up by 16; any other
        // type adds nothing.
        if (object.getType() == 5 || object.getType() == 0) {
            offset = -20;
        }
        if (object.getType() == 26) {
            offset = 16;
        }
        return offset;
    }
}
