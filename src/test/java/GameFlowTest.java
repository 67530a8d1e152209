/*
 * Drives the running game through emulator key presses, reflective field reads and direct method
 * calls, with JUnit running the tests in name order so that each test starts from the screen, save
 * and settings the one before left. Static helpers build the moves. toMainMenu and mainMenuRow
 * reach menu rows by keys, while backToMenu and careerMenuRow set the state field and call the
 * game's menu setup directly. race builds a race object through its constructor, and drive steps
 * that race with key events and update calls until its finished flag is set. All access goes
 * through Phone, which holds the one running game.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The real MIDlet driven through its keys in the emulator, one job after the other, as a player
 * goes: the order of the tests is the order of play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {

    static void toMainMenu() {
        // Presses the left soft key at most six times and stops as soon as the state reads 1. If
        // six presses do not get there, waitState fails after its timeout instead of looping.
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

        // Steps down at most five times while menuSelection differs from row. The bound keeps a
        // row the menu lacks from looping forever; in that case nothing is checked, and SOFT_RIGHT
        // selects whatever row is current.
        for (int i = 0; i < 5 && ((Short) Phone.get("menuSelection")).intValue() != row; i++) {
            Phone.key(Phone.DOWN);
        }

        Phone.key(Phone.SOFT_RIGHT);
    }

    /**
     * Past a screen that only buys or ends the game: the menus rebuilt and shown, by calling the
     * code directly.
     */
    static void backToMenu() {
        // Setting state 1 before initMenu rebuilds the menus for the main menu without any key, so
        // the next test can start there even when the screen behind offers no key back.
        Phone.set("state", (short) 1);
        Phone.call(Phone.game(), "initMenu");
    }

    static Object race(int track, int car, int mode) throws Exception {
        // controlScheme is static on GameScreen, so it is set on the class. It is reset to 0
        // before every built race because t03 saves scheme 1.
        Phone.set(Phone.type("GameScreen"), "controlScheme", (byte) 0);
        // The constructor is picked by position, not by parameter types, so newInstance throws if
        // the first declared one does not take these five arguments.
        java.lang.reflect.Constructor<?> constructor = Phone.type("RaceScene").getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(Phone.game(), track, car, mode, 3);
    }

    /**
     * The test's driver, through the race's keys: keeps to the middle of the road, or behind the
     * fleeing car, until the race ends.
     */
    static Object drive(Object race, boolean gas) {
        // Runs at most 20000 steps. Each step releases key 52, presses 52 or 54 when the player's
        // lateral x[0] is more than 0.05 from the target, presses 50 if gas is set, then calls
        // update once. The bound turns a race that never finishes into the failed assertTrue below
        // rather than a hang.
        for (int i = 0; i < 20000 && !(Boolean) Phone.get(race, "finished"); i++) {
            double[] x = (double[]) Phone.get(race, "lateral");
            // In mode 27 the target is the lateral of car 1, so the driver follows it; in other
            // modes the target is 0. Example: with x[0]=0.1 and target 0, 0.1 > 0.05, so 52 is
            // pressed; with x[0]=0.03 no steering key is pressed.
            double target = (Integer) Phone.get(race, "raceMode") == 27 ? x[1] : 0;
            // Releasing 52 first means last step's press of 52 does not carry over unless x[0] is
            // still above the band.
            Phone.call(race, "onKeyReleased", 52);

            if (x[0] > target + 0.05) {
                Phone.call(race, "onKeyPressed", 52);
            } else if (x[0] < target - 0.05) {
                Phone.call(race, "onKeyPressed", 54);
            }

            if (gas) {
                Phone.call(race, "onKeyPressed", 50);
            }

            Phone.call(race, "update");
        }

        assertTrue((Boolean) Phone.get(race, "finished"));
        return race;
    }

    static boolean won(Object race) {
        return (Boolean) Phone.get(race, "won");
    }

    static int time(Object race) {
        return (Integer) Phone.get(race, "raceTime");
    }

    /**
     * Opens the options from main-menu row 3 and waits for state 22. It then moves down row times
     * from wherever the cursor starts and selects, counting presses instead of reading the
     * selection as mainMenuRow does.
     */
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
        // The first call starts the emulator and the game. One DOWN on the state-70 screen sets
        // language to 1.
        Phone.game();
        Phone.waitState(70);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.get("language"));
        Phone.key(Phone.SOFT_RIGHT);
        assertNotEquals(70, Phone.state());
    }

    @Test
    public void t02_startsToMainMenuInFrench() {
        // Continues from the screen t01 left. After the left soft key, soundOn reads 1. FIRE then
        // leads to the main menu, where text 95 reads in French because language 1 was chosen.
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
        // Options row 0 toggles sound from 1 to 0 and stays in the options. The next row opens
        // state 29, where DOWN and then the left soft key set controlScheme to 1. Overwriting both
        // fields and then calling loadSave shows that the values come back from the record store,
        // not from memory.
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
        // Row 2 opens the language list at state 76. UP from language 1 selects 0 and the texts
        // are reloaded, so the same id 95 now reads in English.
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
        // get returns the game's own array, so setting index 0 changes the game before save writes
        // it. The reset in options row 3 asks at state 30 and, on the right soft key, must leave
        // only car 1 unlocked, both in memory and after loadSave.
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
    public void t10_lockedCarCannotBeChosen() {
        // Quick race opens state 20, and the right soft key goes on to state 2. RIGHT moves to car
        // 2, which t05 left locked, so selecting it keeps state 2 while the list's selection stays
        // at 2.
        mainMenuRow(1);
        Phone.waitState(20);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.state());
        assertEquals(2, Phone.get(Phone.get("vehicles"), "selected"));
    }

    @Test
    public void t11_quickRaceReachesTheRaceIntro() {
        // Continues on the state-2 screen t10 left: LEFT goes back to car 1, then through state 4
        // to the intro at state 67. selectedTrack 0 gives the race's trackNumber 1, so the race
        // numbers tracks from 1.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(4);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(67);
        assertEquals(1, Phone.get("selectedCar"));
        assertEquals(0, Phone.get("selectedTrack"));
        assertEquals((short) 25, Phone.get("raceMode"));
        assertEquals(1, Phone.get(Phone.get("race"), "trackNumber"));
    }

    /**
     * Quick race with the first car and track, to the prompt before the race.
     */
    static void quickRace() {
        mainMenuRow(1);
        Phone.waitState(20);

        // Three right soft keys accept the defaults through states 2 and 4 to 67, as t10 and t11
        // walk them.
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.SOFT_RIGHT);
        }

        Phone.waitState(67);
    }

    static void pauseRow(int row) {
        // FIRE from the intro reaches state 75. Two left soft keys, with state 7 between them,
        // open the pause menu, which the race's paused flag confirms. The final FIRE is held for
        // 300 ms.
        Phone.key(Phone.FIRE);
        Phone.waitState(75);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(7);
        Phone.key(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.get(Phone.get("race"), "paused"));

        for (int i = 0; i < row; i++) {
            Phone.key(Phone.DOWN);
        }

        Phone.key(Phone.FIRE, 300);
    }

    @Test
    public void t12_pauseMenuRowsQuitTheRace() {
        // Row 1 returns to the intro. Row 4 returns to the main menu, where after 300 ms the state
        // is still 1 and the current MIDlet's class name is unchanged, so quitting a race does not
        // end the MIDlet. Row 5 reaches state 73, and backToMenu leaves it.
        pauseRow(1);
        Phone.waitState(67);
        pauseRow(4);
        Phone.waitState(1);
        Phone.sleep(300);
        assertEquals(1, Phone.state());
        assertEquals("Asphalt3D", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
        quickRace();
        pauseRow(5);
        Phone.waitState(73);
        backToMenu();
    }

    @Test
    public void t13_eachModeRunsToItsEnd() throws Exception {
        // In mode 25 the full-gas driver must finish first after lap 3, with raceTime between
        // 185000 and 215000. Mode 26 loses even with gas. Mode 27 wins under 60000 with gas and
        // loses without it, once car 1 has covered at least three lap lengths.
        Object race = drive(race(1, 1, 25), true);
        assertTrue(won(race));
        assertEquals(1, Phone.call(race, "position"));
        assertEquals(3, Phone.call(race, "lap"));
        assertTrue("clean race " + time(race), time(race) > 185000 && time(race) < 215000);

        assertFalse(won(drive(race(1, 1, 26), true)));

        race = drive(race(1, 1, 27), true);
        assertTrue(won(race));
        assertTrue(time(race) < 60000);
        race = drive(race(1, 1, 27), false);
        assertFalse(won(race));
        assertTrue(((double[]) Phone.get(race, "distance"))[1] >= 3 * (Integer) Phone.get(race, "lapLength"));
    }

    @Test
    public void t14_winAndLossReachTheBestTimesAndTheRecordStore() throws Exception {
        // best is the game's own array, read once. After the loss on track 1, entry 0 reads
        // 190000; after the win on track 3, entry 2 equals that race's time, so the array counts
        // tracks from 0. Replacing the array and calling loadSave reads entry 2 back from the
        // record store.
        int[] best = (int[]) Phone.get("bestTimeAttackTimes");
        drive(race(1, 1, 26), true);
        assertEquals(190000, best[0]);
        Object race = drive(race(3, 0, 26), true);
        assertTrue(won(race));
        assertEquals(time(race), best[2]);
        Phone.set("bestTimeAttackTimes", new int[] {1, 2, 3});
        Phone.call(Phone.game(), "loadSave");
        assertEquals(time(race), ((int[]) Phone.get("bestTimeAttackTimes"))[2]);

        // Storing the race in the game's race field lets its key handlers move the game's state.
        // The left soft key after the win gives state 20, and key 53 after the lost chase on track
        // 2 gives state 67 with selectedTrack 1.
        Phone.set("race", race);
        Phone.call(race, "onKeyPressed", Phone.SOFT_LEFT);
        Phone.waitState(20);
        race = drive(race(2, 1, 27), false);
        Phone.set("race", race);
        Phone.call(race, "onKeyPressed", 53);
        Phone.waitState(67);
        assertEquals(1, Phone.get("selectedTrack"));
    }

    @Test
    public void t15_raceRules() throws Exception {
        // off the road the top speed drops; on it the car holds its top speed
        Object race = race(1, 1, 26);
        // countdown 0 lets update move the car at once. speed and lateral are the race's own
        // arrays, so writing them changes the race directly.
        Phone.set(race, "countdown", 0);
        double[] speed = (double[]) Phone.get(race, "speed");
        double[] lateral = (double[]) Phone.get(race, "lateral");
        speed[0] = 58;
        Phone.call(race, "onKeyPressed", 50);

        for (int i = 0; i < 5; i++) {
            Phone.call(race, "update");
        }

        assertTrue(speed[0] > 57);
        // Lateral 1.5 puts the car off the road, and 120 updates take its speed from above 57 to
        // below 25.
        lateral[0] = 1.5;

        for (int i = 0; i < 120; i++) {
            Phone.call(race, "update");
        }

        assertTrue(speed[0] < 25);

        // a curve (+2 from 400 m) pushes the car outwards
        double[] distance = (double[]) Phone.get(race, "distance");
        // 450 m lies inside the curve, so with lateral reset to 0 a single update already moves it
        // below 0.
        distance[0] = 450;
        lateral[0] = 0;
        Phone.call(race, "update");
        assertTrue(lateral[0] < 0);

        // laps count at the line
        distance[0] = (Integer) Phone.get(race, "lapLength") - 0.5;
        assertEquals(1, Phone.call(race, "lap"));
        // Half a metre before lapLength, one update crosses the line and lap goes from 1 to 2.
        Phone.call(race, "update");
        assertEquals(2, Phone.call(race, "lap"));

        // position: one rival ahead of the player
        race = race(1, 1, 25);
        distance = (double[]) Phone.get(race, "distance");
        distance[0] = 100;
        distance[1] = 50;
        distance[2] = 150;
        distance[3] = 99;
        // The player is at 100 and the rivals at 50, 150 and 99. Only 150 is ahead, so the
        // position is 2; the rival at 99, just behind, does not count.
        assertEquals(2, Phone.call(race, "position"));

        // the chase: caught close behind and overlapping, not from farther back
        race = race(1, 1, 27);
        Phone.set(race, "countdown", 0);
        distance = (double[]) Phone.get(race, "distance");
        // A gap of 10 does not end the chase even on one update. A gap of 5 with equal lateral
        // values ends it as a win.
        distance[1] = distance[0] + 10;
        Phone.call(race, "update");
        assertFalse((Boolean) Phone.get(race, "finished"));
        distance[1] = distance[0] + 5;
        ((double[]) Phone.get(race, "lateral"))[0] = ((double[]) Phone.get(race, "lateral"))[1];
        Phone.call(race, "update");
        assertTrue(won(race));
    }

    static void careerMenuRow(int row) {
        // Setting careerIntroShown on the class, state 21, and setupMenu with the given row builds
        // the career menu already on that row, so the right soft key selects it without moving by
        // keys.
        Phone.set(Phone.type("GameScreen"), "careerIntroShown", true);
        Phone.set("state", (short) 21);
        Phone.call(Phone.game(), "setupMenu", 0, -1, row);
        Phone.key(Phone.SOFT_RIGHT);
    }

    static Object careerRace(int number) {
        // Waits for the intro state with a race of the asked number that is not yet finished, so a
        // race already driven is never driven again.
        Phone.waitFor("career race " + number, () -> Phone.state() == 67 && (Integer) Phone.get("currentRace") == number
                && Phone.get("race") != null && !(Boolean) Phone.get(Phone.get("race"), "finished"));
        return drive(Phone.get("race"), true);
    }

    @Test
    public void t20_careerEventEndGrantsItsRewards() {
        // Race 0 of event 0 starts directly. Winning it unlocks car 0 and track index 1, and sets
        // menuItems[36][1] to 1. The right soft key then shows state 68 with currentEvent 1, and
        // one more key reaches the main menu.
        Phone.call(Phone.game(), "setEvent", 0);
        Phone.call(Phone.game(), "startCareerRace");
        Object race = careerRace(0);
        assertTrue(won(race));
        assertTrue(((boolean[]) Phone.get("carUnlocked"))[0]);
        assertTrue(((boolean[]) Phone.get("trackUnlocked"))[1]);
        assertEquals((short) 1, ((short[][]) Phone.get("menuItems"))[36][1]);
        Phone.call(race, "onKeyPressed", Phone.SOFT_RIGHT);
        Phone.waitState(68);
        assertEquals(1, Phone.get("currentEvent"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(1);
    }

    @Test
    public void t21_careerRaceCountsAndTheMenuResumesAtTheNext() {
        // Row 1 resumes at race 1. The left soft key after it returns to the career menu at state
        // 21 with currentRace 2. After race 2, the right soft key reaches state 68 with
        // currentEvent 2.
        careerMenuRow(1);
        Phone.call(careerRace(1), "onKeyPressed", Phone.SOFT_LEFT);
        Phone.waitState(21);
        assertEquals(2, Phone.get("currentRace"));
        careerMenuRow(1);
        Phone.call(careerRace(2), "onKeyPressed", Phone.SOFT_RIGHT);
        Phone.waitState(68);
        assertEquals(2, Phone.get("currentEvent"));
    }

    @Test
    public void t22_careerWinGoesStraightToTheNextRace() {
        // Leaves state 68 for the main menu. Row 2 starts race 3, and the right soft key after
        // that win starts race 4 with no menu between, which careerRace(4) waits for.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(1);
        careerMenuRow(2);
        Phone.call(careerRace(3), "onKeyPressed", Phone.SOFT_RIGHT);
        careerRace(4);
    }

    @Test
    public void t23_switchingEventsAsksFirst() {
        // Row 1 now asks first at state 66. DOWN then select goes back to state 21 and keeps event
        // 2, while the right soft key alone switches to race 1 of event 1 at the intro.
        backToMenu();
        careerMenuRow(1);
        Phone.waitState(66);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(21);
        assertEquals(2, Phone.get("currentEvent"));
        careerMenuRow(1);
        Phone.waitState(66);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(67);
        assertEquals(1, Phone.get("currentEvent"));
        assertEquals(1, Phone.get("currentRace"));
    }

    @Test
    public void t24_lastEventEndsOnTheGameCompletedScreen() {
        // Event 4 with currentRace 12 starts the last race. Winning it reaches state 59 with
        // gameCompleted set.
        backToMenu();
        Phone.call(Phone.game(), "setEvent", 4);
        Phone.set("currentRace", 12);
        Phone.call(Phone.game(), "startCareerRace");
        Phone.call(careerRace(12), "onKeyPressed", Phone.SOFT_RIGHT);
        Phone.waitState(59);
        assertTrue((Boolean) Phone.get("gameCompleted"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(1);
    }

    @Test
    public void t98_demoLimitStopsTheRunningRace() {
        // With demoPlayTime at 59000 during the race, the next left soft key stops it at state 74,
        // which backToMenu then leaves.
        quickRace();
        Phone.key(Phone.FIRE);
        Phone.waitState(75);
        Phone.set("demoPlayTime", 59000L);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(74);
        backToMenu();
    }

    @Test
    public void t99_exitAsksThenEndsTheMidlet() {
        // The exit prompt at state 23 returns to the main menu both on the left soft key and on
        // DOWN then select. Only the right soft key alone ends the MIDlet, which shows once the
        // current displayable is no longer a GameScreen. The name t99 keeps this test last.
        mainMenuRow(4);
        Phone.waitState(23);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(1);
        mainMenuRow(4);
        Phone.waitState(23);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(1);
        mainMenuRow(4);
        Phone.waitState(23);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the MIDlet to end", () -> !Phone.display().getCurrent().getClass().getName().equals("GameScreen"));
        assertTrue(!org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Asphalt3D"));
    }
}
