/*
 * Drives the unit editor by simulated key presses and checks the unit, the preview
 * World.editorPreview and BoardScreen.mode afterwards. Tests run in name order and share one game:
 * openEditor starts it only while World.units is null, so later tests reuse its units and
 * selection. Each test resets units 0 to 4 through prepareUnits and presses # to open the editor.
 * Each test also closes with a # press, and the next openEditor asserts mode 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The unit editor (BoardScreen mode 2) in a game started with the title code, once tech 12 is
 * set through its event. Keys go in as the phone sends them; the unit, the preview unit
 * World.editorPreview and the board's state come out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {

    /**
     * These are the ASCII codes of the keys '2', '4', '5', '6', '8' and '#', the values the phone
     * sends.
     */
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, POUND = 35;

    /**
     * Gives units 0 to 4 this name and the top values of their look, then opens the editor from
     * the free board, on the selected unit or the first one.
     */
    static Enemy openEditor(String name) {
        // The game is started and event 12 run only by the first test to get here.
        if (World.units == null) {
            Phone.cheatGame();
            EventScript.startEvent(12);
        }
        // Pressing down and 5 repeats until Sfx.active clears, so the mode check below sees the
        // free board.
        while (Sfx.active) {
            Phone.press(Phone.DOWN);
            Phone.press(KEY_5);
        }
        assertEquals(0, BoardScreen.mode);
        prepareUnits(name);
        Phone.press(POUND);
        assertEquals("# opens the editor", 2, BoardScreen.mode);
        return World.units[BoardScreen.selectedIndex];
    }

    static void prepareUnits(String name) {
        // Only units 0 to 4 are reset: side 1 gets attack 8 and mana 3, any other side attack 3
        // and mana 1.
        for (int i = 0; i < 5; i++) {
            Enemy u = World.units[i];
            u.setName(name);
            u.setAttack(u.getSide() == 1 ? 8 : 3);
            u.setDefense(3);
            u.setMana(u.getSide() == 1 ? 3 : 1);
            u.setSpecial(false);
            u.setLuck(1);
        }
    }

    @Test
    public void a_aLetterChangedInTheEditorIsTheUnitsNameOnTheBoard() {
        Enemy unit = openEditor("NOGE");
        // The name is padded to five characters, so "NOGE" reads "NOGE ".
        assertEquals("NOGE ", World.editorPreview.getName());
        // Two downs reach the name row, 5 starts editing, 6 moves to the second letter, 2 steps O
        // to P and 5 stops editing.
        Phone.press(KEY_8);
        Phone.press(KEY_8);
        Phone.press(KEY_5);
        Phone.press(KEY_6);
        Phone.press(KEY_2);
        Phone.press(KEY_5);
        Phone.press(POUND);
        assertEquals("# returns to the board", 0, BoardScreen.mode);
        assertEquals(unit, World.units[BoardScreen.selectedIndex]);
        assertEquals("NPGE ", unit.getName());
        assertEquals("NPGE ", World.editorPreview.getName());
        // The label is the name without its trailing space.
        assertEquals("the HUD label", "NPGE", unit.getLabel());
    }

    @Test
    public void b_statRowsKeepTheirRangesAndCarryIntoTheNextValue() {
        Enemy unit = openEditor("A");
        Phone.press(KEY_8);
        Phone.press(KEY_5);
        boolean side1 = unit.getSide() == 1;
        // On the attack row, 6 at the top wraps attack to its bottom (8 to 4 on side 1, 3 to 0
        // otherwise), and the carry wraps defense from 3 to 0.
        Phone.press(KEY_6);
        assertLook(unit, side1 ? 4 : 0, 0, side1 ? 3 : 1, false, 1);
        // 4 undoes both, borrowing defense back to 3.
        Phone.press(KEY_4);
        assertLook(unit, side1 ? 8 : 3, 3, side1 ? 3 : 1, false, 1);
        Phone.press(KEY_8);
        // Raising mana from its top wraps it (3 to 2, or 1 to 0) and carries special from false to
        // true.
        Phone.press(KEY_6);
        assertLook(unit, side1 ? 8 : 3, 3, side1 ? 2 : 0, true, 1);
        Phone.press(KEY_8);
        // Luck wraps from 1 to 0 with nothing further changed, then back to 1.
        Phone.press(KEY_6);
        assertLook(unit, side1 ? 8 : 3, 3, side1 ? 2 : 0, true, 0);
        Phone.press(KEY_6);
        assertLook(unit, side1 ? 8 : 3, 3, side1 ? 2 : 0, true, 1);

        // Row 0 in edit mode switches the unit; the other side has the other attack range.
        Phone.press(KEY_5);
        // 2 returns to row 0, and 6 while editing there selects World.nextUnit of the old index.
        Phone.press(KEY_2);
        Phone.press(KEY_5);
        Phone.press(KEY_6);
        Enemy other = World.units[BoardScreen.selectedIndex];
        assertEquals(World.nextUnit(indexOf(unit)), BoardScreen.selectedIndex);
        Phone.press(KEY_5);
        Phone.press(KEY_8);
        Phone.press(KEY_5);
        Phone.press(KEY_6);
        boolean otherSide1 = other.getSide() == 1;
        assertLook(other, otherSide1 ? 4 : 0, 0, otherSide1 ? 3 : 1, false, 1);
        Phone.press(KEY_5);
        Phone.press(POUND);
    }

    @Test
    public void c_nameLettersStepThroughTheAlphabetAndTheSpace() {
        Enemy unit = openEditor("ZZ A");
        // "ZZ A" is padded to "ZZ A ".
        Phone.press(KEY_8);
        Phone.press(KEY_8);
        Phone.press(KEY_5);
        Phone.press(KEY_2);
        assertEquals("the first letter goes from Z to A", "AZ A ", unit.getName());
        Phone.press(KEY_6);
        Phone.press(KEY_2);
        assertEquals("another letter goes from Z to a space", "A  A ", unit.getName());
        Phone.press(KEY_2);
        assertEquals("and from a space to A", "AA A ", unit.getName());
        Phone.press(KEY_6);
        Phone.press(KEY_8);
        assertEquals("down from a space is Z", "AAZA ", unit.getName());
        Phone.press(KEY_6);
        Phone.press(KEY_8);
        assertEquals("down from A is a space", "AAZ  ", unit.getName());
        Phone.press(KEY_6);
        Phone.press(KEY_6);
        Phone.press(KEY_8);
        assertEquals("the cursor stops at the fifth letter", "AAZ Z", unit.getName());
        // Five left presses bring the cursor back to the first letter; it stops there as it did at
        // the fifth.
        for (int i = 0; i < 5; i++) {
            Phone.press(KEY_4);
        }
        Phone.press(KEY_8);
        assertEquals("down from A on the first letter is Z", "ZAZ Z", unit.getName());
        assertEquals(unit.getName(), World.editorPreview.getName());
        Phone.press(KEY_5);
        Phone.press(POUND);
    }

    @Test
    public void d_resumeFromTheMenuLeavesTheEditorForTheBoard() {
        openEditor("NOGE");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the in-game menu", () -> GameCanvas.currentState == 10);
        Phone.choose(210);
        Phone.waitFor("play", () -> GameCanvas.gameState == 3);
        Phone.sleep(300);
        assertEquals("Resume leaves the editor", 0, BoardScreen.mode);
        Phone.press(POUND);
        assertEquals("the board takes its keys again", 2, BoardScreen.mode);
        Phone.press(POUND);
    }

    static int indexOf(Enemy unit) {
        // Only the first 30 slots are searched; -1 means the unit was not found.
        for (int i = 0; i < 30; i++) {
            if (World.units[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    /** The look values of the unit, which the editor also writes to the preview World.editorPreview. */
    static void assertLook(Enemy unit, int attack, int defense, int mana, boolean special, int luck) {
        // Every look value is asserted on the unit and on the preview alike.
        for (Enemy e : new Enemy[] {unit, World.editorPreview}) {
            String what = e == unit ? "unit " : "preview ";
            assertEquals(what + "attack", attack, e.getAttack());
            assertEquals(what + "defense", defense, e.getDefense());
            assertEquals(what + "mana", mana, e.getMana());
            assertEquals(what + "special", special, e.isSpecial());
            assertEquals(what + "luck", luck, e.getLuck());
        }
    }
}
