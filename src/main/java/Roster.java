/**
 * The units on the player's roster, by their index in World.units. A unit that leaves the game
 * while carried is taken out of it.
 */
public final class Roster {

    private static int[] members = new int[30];
    private static int size;

    private Roster() {
    }

    public static void clear() {
        size = 0;
    }

    public static void add(int unitIndex) {
        // Removing first keeps each unit listed once. Re-adding a unit can change its place in the
        // order.
        remove(unitIndex);
        // Holds at most 30 distinct units.
        members[size++] = unitIndex;
    }

    public static void remove(int unitIndex) {
        for (int i = 0; i < size; i++) {
            if (members[i] == unitIndex) {
                // The last member fills the gap, so the order is not kept.
                members[i] = members[--size];
                return;
            }
        }
    }

    public static int getSize() {
        return size;
    }
}
