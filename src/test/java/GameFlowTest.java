import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The real MIDlet driven through its keys in the emulator, one job after the other, as a player
 * goes: the order of the tests is the order of play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {

    static void toMainMenu() {
        for (int i = 0; i < 6 && Phone.state() != 1; i++) {
            Phone.key(Phone.SOFT_LEFT);
        }

        Phone.waitState(1);
    }

    /**
     * From the main menu, selects row (0 buy, 1 quick race, 3 options, 4 exit).
     */
    static void mainMenuRow(int row) {
        toMainMenu();

        while (((Short) Phone.get("menuSelection")).intValue() != row) {
            Phone.key(Phone.DOWN);
        }

        Phone.key(Phone.SOFT_RIGHT);
    }

    static void optionsRow(int row) {
        mainMenuRow(3);
        Phone.waitState(22);

        for (int i = 0; i < row; i++) {
            Phone.key(Phone.DOWN);
        }

        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void t01_languageScreenTakesKeys() {
        Phone.game();
        Phone.waitState(70);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.get("language"));
        Phone.key(Phone.SOFT_RIGHT);
        assertNotEquals(70, Phone.state());
    }

    @Test
    public void t02_startsToMainMenuInFrench() {
        Phone.waitState(69);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(56);
        assertEquals((byte) 1, Phone.get("soundOn"));
        Phone.key(Phone.FIRE);
        Phone.waitState(1);
        assertEquals("Carri\u00e8re", Phone.text(95));
    }

    @Test
    public void t03_soundAndControlsAreSaved() {
        optionsRow(0);
        Phone.waitState(22);
        assertEquals((byte) 0, Phone.get("soundOn"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(29);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(22);
        assertEquals((byte) 1, Phone.get("controlScheme"));
        Phone.set("soundOn", (byte) 1);
        Phone.set("controlScheme", (byte) 0);
        Phone.call(Phone.game(), "loadSave");
        assertEquals((byte) 0, Phone.get("soundOn"));
        assertEquals((byte) 1, Phone.get("controlScheme"));
    }

    @Test
    public void t04_languageFromOptionsReloadsTexts() {
        optionsRow(2);
        Phone.waitState(76);
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(76);
        assertEquals(0, Phone.get("language"));
        assertEquals("Career", Phone.text(95));
    }

    @Test
    public void t05_resetAsksAndRestoresTheDemoStart() {
        boolean[] cars = (boolean[]) Phone.get("carUnlocked");
        cars[0] = true;
        Phone.call(Phone.game(), "save");
        optionsRow(3);
        Phone.waitState(30);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(22);
        boolean[] start = {false, true, false, false, false};
        assertArrayEquals(start, (boolean[]) Phone.get("carUnlocked"));
        Phone.call(Phone.game(), "loadSave");
        assertArrayEquals(start, (boolean[]) Phone.get("carUnlocked"));
    }

    @Test
    public void t99_exitAsksThenEndsTheMidlet() {
        mainMenuRow(4);
        Phone.waitState(23);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(1);
        mainMenuRow(4);
        Phone.waitState(23);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the MIDlet to end", () -> !Phone.display().getCurrent().getClass().getName().equals("GameScreen"));
        assertTrue(!org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Asphalt3D"));
    }
}
