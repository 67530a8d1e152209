/*
 * Drives every screen of the game from one full-screen canvas: a thread started in the constructor
 * calls update and then render each frame, and the short field state picks what each frame does,
 * from splash, language choice and loading through table-driven menus, car and track pickers and
 * race intros to the RaceScene race and the prompts that end the demo. Menus come from menuTable,
 * which maps a state to a slice of menuItems; choosing a row pushes the current state on
 * stateStack and jumps to the row's state id, and goBack pops it again. Career progress, best
 * times and settings live in arrays that save and loadSave write to and read from a record store.
 * Key callbacks set bit masks that processInput folds into keysHeld once per frame, and fonts and
 * sounds are read from packed resource files through openPack and readPackEntry.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runs on its own thread started by the constructor, while key callbacks come from the platform's
 * event thread; that is why the shared input state is static and keyPressed, keyReleased and
 * processInput are synchronized.
 */
final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Car texture loaded once in loadResources and disposed by shutdown when the loop ends.
     */
    static Texture carTexture = null;

    public static int keyPressCount = 0;    // keyPressed() notify

    public static int keyReleaseCount = 0;    // keyReleased() notify

    public static int keyRepeatCount = 0;    // keyRepeated() notify

    public static int debugCounter = 0;

    public static int debugValue = 0;

    /**
     * Handed to race.paint on each race frame and set back to null when a race is quit.
     */
    private Image raceImage = null;

    /**
     * Counts the frames the loop actually ran, not the ones skipped while hidden.
     */
    private int frameCount = 0;

    /**
     * Starts at -1 so that the first update loads the logo image and moves to the logo screen 71;
     * every later screen is chosen by assigning a new value here.
     */
    private short state = -1;

    /**
     * In state 0 it counts down from 20 before resources load; on screens 56, 67 and 68 it counts
     * up once per frame and its bit 4 makes text blink, four frames on and four off.
     */
    private short timer;

    /**
     * Non-null only from the frame in state 57 that builds the race until update releases it after
     * raceOver or quit.
     */
    public RaceScene race;

    /**
     * Car picker data, rebuilt by initMenu from carUnlocked and released by releaseMenu before a
     * race.
     */
    private VehicleData vehicles;

    /**
     * One logo per car index, used by the car picker and by the car page of the rewards screen.
     */
    private SpriteImage[] brandLogos;

    /**
     * Strip of flag frames 14 pixels wide; the car picker draws frame country * 14.
     */
    private SpriteImage flagSprite;

    private SpriteImage copChaseIcon;

    /**
     * Three menu images; index 1 is the title image and is always loaded from the file for the
     * current language.
     */
    private SpriteImage[] menuImages;

    /**
     * Logo, splash and a third image; entries 1 and 2 are dropped once the title screen 56 is
     * left.
     */
    private Image[] splashImages;

    /**
     * One icon per track, loaded from it01.png upward and indexed by zero-based track.
     */
    private SpriteImage[] trackIcons;

    private SpriteImage lockIcon;

    /**
     * Zero-based car index; the race gets it unchanged.
     */
    private int selectedCar;

    /**
     * Zero-based track index; RaceScene receives selectedTrack + 1 and prepareReturn subtracts the
     * 1 again.
     */
    private int selectedTrack;

    /**
     * Holds a mode menu state id, 25 to 27, not an index; modeName and modeDescription switch on
     * these ids.
     */
    private short raceMode;

    /**
     * True while races come from raceSchedule; goBack clears it when the career menu 21 is left.
     */
    public boolean careerMode;

    private SpriteImage selectIcon;

    private SpriteImage backIcon;

    /**
     * Static, so the explanatory panel over the career menu appears once per run; the first
     * confirm only dismisses it.
     */
    private static boolean careerIntroShown = false;

    /**
     * Cleared while the career intro panel covers the menu, so no row is highlighted beneath it.
     */
    private static boolean highlightVisible = true;

    /**
     * Highlight alpha, pulsed by renderMenu between 0 and 112 in steps of highlightStep.
     */
    private static int highlightAlpha;

    private static int highlightStep;

    /**
     * Frames counted in the race state; update restarts the count whenever more than a second has
     * passed since fpsLastTime.
     */
    private static int fpsFrames;

    private static long fpsLastTime;

    private static long fpsNow;

    /**
     * 0 or 1, picked on screen 29 and saved; it changes which GameCanvas keys pollKeys forwards to
     * the race.
     */
    public static byte controlScheme;

    /**
     * 0 or 1; playSound and soundState do nothing while it is 0, and it is saved with the other
     * settings.
     */
    public static byte soundOn;

    /**
     * Percent, 0 to 100, that the loading bar draws as loadingProgress * 128 / 100 pixels; 75
     * gives 96.
     */
    public static int loadingProgress;

    public static boolean startupFlag = true;

    /**
     * Path of the pack opened by openPack; readPackEntry reopens this resource when entries were
     * not preloaded.
     */
    static String packPath;

    /**
     * Entry count from the pack header; since entry i ends where i + 1 starts, only indices below
     * packEntryCount - 1 can be read.
     */
    static int packEntryCount;

    /**
     * Byte offset of each entry, counted from the end of the header.
     */
    static int[] packOffsets;

    /**
     * Entry bytes when the pack was opened with preload, otherwise null; one pack is open at a
     * time and closePack clears all four fields.
     */
    static byte[][] packData;

    /**
     * Font and palette indices that renderMenu uses for rows; initMenu sets titleFont with
     * palettes 0, 1 and 2.
     */
    private BitmapFont menuFont;

    private int normalPalette;

    private int selectedPalette;

    private int disabledPalette;

    /**
     * Filled from entries 1 to 4 of the font pack in loadResources, after entry 0 has been set as
     * data shared by all fonts.
     */
    public static BitmapFont infoFont;

    public static BitmapFont titleFont;

    public static BitmapFont textFont;

    public static BitmapFont extraFont;

    /**
     * Right edge of each main-menu row, which state 1 draws right-anchored; one value per row of
     * menu 1, rows 0 to 4.
     */
    private static final int[] mainMenuX = {117, 97, 87, 77, 80};

    // {start offset, current offset} of the slide-in animation of each menu line
    private static final int[][] itemSlide = {{128, 128},
            {138, 138},
            {148, 148},
            {158, 158},
            {168, 168},
            {178, 178}};

    /**
     * Parallel to menuItems: itemText finds the first menuItems row with a given state id and uses
     * the string id at the same index, so both arrays must keep the same length and order.
     */
    private int[] itemTextIds = {72, 59, 95, 96, 94, 97, 98, 99, 100, 128, 101, 102, 108, 109, 110, 103, 104, 105, 106, 107, 115, 115, 115, 115, 23, 24, 25, 111, 112, 113, 56, 115, 115, 115, 115, 116, 117, 118, 119, 120, 115};

    /**
     * One row per track: column 0 is the string id of the first track stat, and column 2 plus 153
     * gives the second; the track picker reads no other columns.
     */
    private static final int[][] trackInfo = {{144, 100, 0, 0},
            {145, 200, 1, 1},
            {146, 300, 2, 2}};

    /**
     * Sizes of the unlock arrays: refreshMenuLocks walks this many rows in each menu.
     */
    private static int eventCount = 5;

    private static int modeCount = 4;

    private static int trackCount = 3;

    /**
     * Marks that no career event has been chosen yet; setEvent stores it with currentRace -1.
     */
    private static int noEvent = 255;

    private static int firstEvent = 0;

    private static int secondEvent = 1;

    private static int thirdEvent = 2;

    private static int fourthEvent = 3;

    private static int lastEvent = 4;

    /**
     * Set by grantRewards: true when the event it unlocks was already unlocked, or when it unlocks
     * none; handleRaceResult shows the rewards screen only when this is false.
     */
    boolean alreadyUnlocked;

    // per event: {unused, track reward, car reward, mode reward, event unlocked}
    private int[][] eventRewards = {{0, 42, VehicleData.secondCar, -1, secondEvent}, {0, 43, VehicleData.thirdCar, -1, thirdEvent}, {0, -1, VehicleData.fourthCar, 27, fourthEvent}, {0, -1, VehicleData.fifthCar, -1, lastEvent}, {0, -1, -1, -1, -1}};

    /**
     * Column indices into eventRewards rows; the rewards screen pages through columns trackColumn
     * to modeColumn, so these three must stay consecutive.
     */
    private static int trackColumn = 1;

    private static int carColumn = 2;

    private static int modeColumn = 3;

    private static int eventColumn = 4;

    /**
     * Default car unlocks; resetProgress copies them so that later unlocks never change these
     * arrays.
     */
    private boolean[] defaultCars = {false, true, false, false, false};

    /**
     * Indexed by mode state id minus 24, so index 0 is the row for state 24 and indices 1 to 3 are
     * modes 25 to 27.
     */
    private boolean[] defaultModes = {false, true, false, false};

    /**
     * Indexed by zero-based track; only the first track starts unlocked, which randomTrack relies
     * on to find an unlocked track.
     */
    private boolean[] defaultTracks = {true, false, false};

    private boolean[] defaultEvents = {false, false, false, false, false};

    /**
     * Starting best times per track that a run must beat; updateBestTime keeps a new value only
     * when it is lower.
     */
    private int[] defaultTimeAttackTimes = {190000, 222000, 400000};

    private int[] defaultRaceTimes = {201000, 222000, 400000};

    private int[] defaultChaseTimes = {30000, 30000, 30000};

    /**
     * Replaced as whole arrays by resetProgress and loadSave, so nothing may keep a reference to
     * an old array.
     */
    private boolean[] trackUnlocked;

    private boolean[] eventUnlocked;

    private boolean[] modeUnlocked;

    private boolean[] carUnlocked;

    public int[] bestTimeAttackTimes;

    public int[] bestRaceTimes;

    public int[] bestChaseTimes;

    /**
     * Set when the last career race is won; saved in record 5.
     */
    private boolean gameCompleted;

    /**
     * Event index 0 to 4 or noEvent; saved and loaded together with currentRace.
     */
    private int currentEvent = firstEvent;

    /**
     * Global index into raceSchedule across all events, -1 when no event is chosen; eventRaceRange
     * gives each event's first and last value.
     */
    private int currentRace = 0;

    // per career race: {car, track, mode}
    private int[][] raceSchedule = {{VehicleData.starterCar, 0, 25},
            {VehicleData.secondCar, 1, 25},
            {VehicleData.secondCar, 0, 26},
            {VehicleData.thirdCar, 2, 25},
            {VehicleData.thirdCar, 1, 26},
            {VehicleData.thirdCar, 0, 25},
            {VehicleData.fourthCar, 1, 27},
            {VehicleData.fourthCar, 0, 25},
            {VehicleData.fourthCar, 2, 26},
            {VehicleData.fifthCar, 0, 27},
            {VehicleData.fifthCar, 1, 25},
            {VehicleData.fifthCar, 2, 25},
            {VehicleData.fifthCar, 1, 27}};

    // first and last race of each event
    private int[][] eventRaceRange = {{0, 0}, {1, 2}, {3, 5}, {6, 8}, {9, 12}};

    /**
     * Chosen by prepareReturn while the race runs and applied by handleRaceResult once
     * race.raceOver is seen.
     */
    int raceResultAction;

    // {state id, enabled}
    private short[][] menuItems = {{72, 1}, {20, 1}, {21, 0}, {22, 1}, {23, 1}, {24, 0}, {25, 1}, {26, 0}, {27, 0}, {28, 1}, {29, 1}, {76, 1}, {30, 1}, {54, 1}, {55, 1}, {81, 1}, {82, 1}, {83, 1}, {84, 1}, {85, 1}, {31, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {41, 1}, {42, 1}, {43, 1}, {2, 1}, {3, 1}, {4, 1}, {6, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {49, 0}, {50, 0}, {51, 0}, {52, 0}, {53, 0}, {66, 1}};

    // triples of {menu state, first item, last item} into menuItems
    private short[] menuTable = {1, 0, 4, 20, 5, 8, 22, 9, 14, 76, 15, 19, 8, 20, 23, 4, 24, 26, 21, 35, 39};

    /**
     * Row within the current menu slice, counted from its first menuItems row; menuFirst and
     * menuLast bound it, so for state 20 (rows 5 to 8) it runs from 0 to 3.
     */
    private short menuSelection;

    private short menuLast;

    private short menuFirst;

    /**
     * Ten entries: pushState drops pushes once index 9 is used, and -1 entries mark the bottom,
     * where goBack stops.
     */
    private short[] stateStack;

    private short stackTop;

    /**
     * 0 ends the loop and calls shutdown, 1 idles the loop while the canvas is hidden, 2 runs
     * frames.
     */
    private byte runState;

    /**
     * shutdown releases the race only when this is set.
     */
    public static SpriteFont spriteFont = null;

    /**
     * Image drawn at the top of the prompt screens 73, 74 and 75.
     */
    private static Image operatorLogo;

    /**
     * Milliseconds of unpaused race play; run adds each frame's length in state 7 and moves to
     * state 74 past 60000.
     */
    private long demoPlayTime = 0;

    /**
     * Only the first start from screen 67 may reset demoPlayTime, so later races share the same
     * minute.
     */
    private boolean firstDemoStart = true;

    /**
     * Set by hideNotify; the loading screen 57 then clears the whole screen rather than only the
     * bottom strip, and update clears it when a race is built.
     */
    boolean wasHidden = false;

    /**
     * Free memory in KB before the menu images loaded minus free memory after, that is roughly
     * what they took.
     */
    static int menuMemoryKb = 0;

    /**
     * Event picked on the career menu while another event is in progress; applied only when screen
     * 66 is confirmed.
     */
    int pendingEvent = 0;

    /**
     * Read from an application property in the constructor and opened by openBuyUrl.
     */
    static String buyUrl = null;

    private static String recordStoreName = "AUGT3D_DEMO";

    /**
     * Decremented by render once per frame drawn on screen 71; update leaves that screen when it
     * reaches 0, so at the 63 ms minimum frame the logo shows for at least about 1.3 seconds.
     */
    static int logoTimer = 20;

    /**
     * Index 0 to 4 into languagePrompts and languageNames, and the choice of language-specific
     * string and image files.
     */
    static int language = 0;

    /**
     * Per language: two heading lines and the soft-key label for the language screen 70.
     */
    static String[][] languagePrompts = {{"Select your language", "", "Select"}, {"S\u00e9lectionnez", "votre langue", "S\u00e9lectionner"}, {"W\u00e4hle deine Sprache", "", "W\u00e4hlen"}, {"Seleziona la lingua", "", "Seleziona"}, {"Selecciona tu idioma", "", "Seleccionar"}};

    static String[] languageNames = {"English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol"};

    /**
     * Bits of keyMap masks that count as held; a bit stays set until released or consumed by
     * isKeyPressed.
     */
    private static int keysHeld = 0;

    /**
     * Masks gathered by keyPressed and keyReleased between frames and folded into keysHeld by
     * processInput.
     */
    private static int keysPressed = 0;

    private static int keysReleased = 0;

    /**
     * OR-ed into keysHeld on every frame by processInput.
     */
    private static int keysForced = 0;

    /**
     * Frames left during which key callbacks are ignored; processInput counts it down.
     */
    private static int inputDelay = 0;

    /**
     * Masks of the keys in order, per keyMap: '2', '3', '1', '9'; checkCheat starts over after a
     * wrong key or a gap longer than two seconds.
     */
    int[] cheatSequence = {4, 8, 2, 512};

    int cheatIndex = 0;

    long cheatTime = 0;

    // {key code, mask, repeat count, idle count, pressed, released, blocked while racing}
    private static int[][] keyMap = {{-1, 4096, 0, 0, 0, 0, 1},
            {-2, 8192, 0, 0, 0, 0, 1},
            {-3, 16384, 0, 0, 0, 0, 1},
            {-4, 32768, 0, 0, 0, 0, 1},
            {-5, 262144, 0, 0, 0, 0, 1},
            {-6, 65536, 0, 0, 0, 0, 0},
            {-7, 131072, 0, 0, 0, 0, 0},
            {48, 1, 0, 0, 0, 0, 0},
            {49, 2, 0, 0, 0, 0, 0},
            {50, 4, 0, 0, 0, 0, 1},
            {51, 8, 0, 0, 0, 0, 0},
            {52, 16, 0, 0, 0, 0, 1},
            {53, 32, 0, 0, 0, 0, 1},
            {54, 64, 0, 0, 0, 0, 1},
            {55, 128, 0, 0, 0, 0, 1},
            {56, 256, 0, 0, 0, 0, 1},
            {57, 512, 0, 0, 0, 0, 1},
            {42, 1024, 0, 0, 0, 0, 0},
            {35, 2048, 0, 0, 0, 0, 0}};

    /**
     * getKeyStates result for this frame and the one before; forwardKey compares them to find
     * presses and releases.
     */
    public static int keyStates = 0;

    public static int previousKeyStates = 0;

    /**
     * Twelve sound slots; a player is created only when a sound is played and closed when it is
     * stopped.
     */
    private static Player[] players;

    /**
     * Whole sound files held in memory; stopSound rewinds them so the same stream can feed a new
     * player.
     */
    static ByteArrayInputStream[] soundStreams;

    static StringTable stringTable = null;

    /**
     * Pixels the about or credits text has scrolled up; it starts at 10 and grows by scrollSpeed
     * each frame.
     */
    int scrollOffset = 0;

    int scrollSpeed = 2;

    /**
     * Text height plus the 160-pixel screen, so scrolling ends only after the last line has left
     * the top.
     */
    private int creditsHeight;

    String creditsText = null;

    String aboutText = null;

    private int aboutHeight;

    /**
     * Column of eventRewards, 1 to 3, shown on the rewards screen 68.
     */
    int rewardPage = 1;

    /**
     * Palette values are indices for BitmapFont.setPalette, used for normal, highlighted and
     * disabled rows.
     */
    private void setMenuFont(BitmapFont font, int normal, int selected, int disabled) {
        menuFont = font;
        normalPalette = normal;
        selectedPalette = selected;
        disabledPalette = disabled;
    }

    /**
     * Counts the non -1 values in the track, car and mode columns; for event 0, {0, 42, car, -1,
     * 1} gives 2, and the rewards screen shows paging arrows only when the count exceeds 1.
     */
    private int countRewards(int event) {
        int count = 0;

        for (int i = trackColumn; i <= modeColumn; i++) {
            if (eventRewards[event][i] != -1) {
                count++;
            }
        }

        return count;
    }

    /**
     * True when the event names a following event and that event is already unlocked, that is when
     * this event was beaten before; the last event names -1 and gives false.
     */
    private boolean isNextEventUnlocked(int event) {
        if (event >= 0 && event <= eventCount) {
            int next;

            if ((next = eventRewards[event][eventColumn]) != -1 && eventUnlocked[next]) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Takes a mode state id, 25 to 27; any other value yields string 51.
     */
    private String modeName(int mode) {
        switch (mode) {
            case 25:
                return StringTable.get(0, 20);

            case 26:
                return StringTable.get(0, 21);

            case 27:
                return StringTable.get(0, 22);

            default:
                return StringTable.get(0, 51);
        }
    }

    /**
     * Takes a track state id, 41 to 43, as stored in the track column of eventRewards, not a
     * zero-based index.
     */
    private String trackName(int track) {
        switch (track) {
            case 41:
                return StringTable.get(0, 23);

            case 42:
                return StringTable.get(0, 24);

            case 43:
                return StringTable.get(0, 25);

            default:
                return StringTable.get(0, 50);
        }
    }

    /**
     * Same mode ids as modeName, with string 50 for anything else.
     */
    private String modeDescription(int mode) {
        switch (mode) {
            case 25:
                return StringTable.get(0, 26);

            case 26:
                return StringTable.get(0, 27);

            case 27:
                return StringTable.get(0, 28);

            default:
                return StringTable.get(0, 50);
        }
    }

    /**
     * noEvent clears the event and sets race -1; any other value is clamped to 0 to 4 and
     * currentRace jumps to that event's first race, so setEvent(7) gives event 4 and race 9.
     */
    final void setEvent(int event) {
        if (event == noEvent) {
            currentEvent = noEvent;
            currentRace = -1;
            return;
        }

        if (event < 0) {
            event = 0;
        }

        if (event >= eventCount) {
            event = eventCount - 1;
        }

        currentEvent = event;
        currentRace = eventRaceRange[currentEvent][0];
    }

    /**
     * True only on the last race of the last event, race 12 of event 4.
     */
    public final boolean isGameFinished() {
        if (currentRace == eventRaceRange[currentEvent][1] && currentEvent == lastEvent) {
            return true;
        }

        return false;
    }

    /**
     * True when currentRace is the last race of currentEvent; onRaceFinished uses it to grant the
     * event's rewards.
     */
    public final boolean isEventFinished() {
        if (currentRace == eventRaceRange[currentEvent][1]) {
            return true;
        }

        return false;
    }

    /**
     * Track rewards are stored as state ids 41 to 43, hence the minus 41, and mode rewards as 24
     * plus index; event 0 unlocks track 1, its car and event 1. refreshMenuLocks must follow so
     * the menus match.
     */
    final void grantRewards(int event) {
        int track;

        if ((track = eventRewards[event][trackColumn]) != -1) {
            trackUnlocked[track - 41] = true;
        }

        int car;

        if ((car = eventRewards[event][carColumn]) != -1) {
            carUnlocked[car] = true;
        }

        int mode;

        if ((mode = eventRewards[event][modeColumn]) != -1) {
            modeUnlocked[mode - 24] = true;
        }

        // alreadyUnlocked records whether the next event was open before this grant, so
        // handleRaceResult can show the rewards screen only on the first unlock.
        int next = eventRewards[event][eventColumn];
        alreadyUnlocked = true;

        if (next != -1) {
            alreadyUnlocked = eventUnlocked[next];
            eventUnlocked[next] = true;
        }
    }

    /**
     * Copies the unlock arrays into the enabled column of menuItems: menuTable[19] is row 35
     * (career events 49 to 53), menuTable[4] is row 5 (states 24 to 27) and menuTable[16] is row
     * 24 (tracks 41 to 43). nextItem skips disabled rows, so call this after any unlock change.
     */
    final void refreshMenuLocks() {
        for (int i = 0; i < eventCount; i++) {
            if (eventUnlocked[i]) {
                menuItems[menuTable[19] + i][1] = 1;
            } else {
                menuItems[menuTable[19] + i][1] = 0;
            }
        }

        for (int i = 0; i < modeCount; i++) {
            if (modeUnlocked[i]) {
                menuItems[menuTable[4] + i][1] = 1;
            } else {
                menuItems[menuTable[4] + i][1] = 0;
            }
        }

        for (int i = 0; i < trackCount; i++) {
            if (trackUnlocked[i]) {
                menuItems[menuTable[16] + i][1] = 1;
            } else {
                menuItems[menuTable[16] + i][1] = 0;
            }
        }
    }

    /**
     * Lower wins and an equal time does not count. Mode 25 uses bestRaceTimes, 26 uses
     * bestTimeAttackTimes, 27 uses bestChaseTimes, and other modes change nothing.
     */
    public final boolean updateBestTime(int track, int mode, int time) {
        // track is a zero-based index into the best-time arrays.
        boolean improved = false;

        switch (mode) {
            case 25:
                if (time < bestRaceTimes[track]) {
                    bestRaceTimes[track] = time;
                    improved = true;
                }
                break;

            case 26:
                if (time < bestTimeAttackTimes[track]) {
                    bestTimeAttackTimes[track] = time;
                    improved = true;
                }
                break;

            case 27:
                if (time < bestChaseTimes[track]) {
                    bestChaseTimes[track] = time;
                    improved = true;
                }
                break;

            default:
                break;
        }

        return improved;
    }

    /**
     * Called when a race ends; currentRace is not advanced here, handleRaceResult does that.
     */
    public final void onRaceFinished(int track, int mode, int time, boolean won) {
        int progressed = 0;

        if (won && careerMode) {
            // Winning the final career race sets gameCompleted and returns before the reward and
            // save steps below.
            if (isGameFinished()) {
                gameCompleted = true;
                return;
            }

            // Rewards come only with the last race of an event, when grantRewards also opens the
            // next event.
            if (isEventFinished()) {
                grantRewards(currentEvent);
                refreshMenuLocks();
            }

            progressed = 1;
        }

        // When progress was made, the || stops early, so updateBestTime is not called and a
        // winning career time is not compared. The save happens when either progress was made or a
        // best time improved.
        if (progressed != 0 || updateBestTime(track, mode, time)) {
            save();
        }
    }

    /**
     * Loads every still-null menu image, taking the title image from the current language's file,
     * and measures the memory they used; select and back icons are reloaded afterwards because
     * releaseMenu drops them.
     */
    private void loadMenuImages() {
        try {
            System.gc();
            menuMemoryKb = (int) Runtime.getRuntime().freeMemory() / 1024;

            for (int i = 0; i < menuImages.length; i++) {
                if (menuImages[i] == null) {
                    if (i != 1) {
                        menuImages[i] = SpriteImage.load("/Res/Menu" + i + ".png");
                    } else {
                        try {
                            switch (language) {
                                case 0:
                                    menuImages[1] = SpriteImage.load("/Res/Menu1_EN.png");
                                    break;

                                case 1:
                                    menuImages[1] = SpriteImage.load("/Res/Menu1_FR.png");
                                    break;

                                case 2:
                                    menuImages[1] = SpriteImage.load("/Res/Menu1_GE.png");
                                    break;

                                case 3:
                                    menuImages[1] = SpriteImage.load("/Res/Menu1_IT.png");
                                    break;

                                case 4:
                                    menuImages[1] = SpriteImage.load("/Res/Menu1_SP.png");
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception exception) {
                            // A failed title image load is only printed, so the other images still
                            // load.
                            System.out.println("" + exception.getMessage());
                        }
                    }
                }
            }

            System.gc();
            menuMemoryKb -= (int) Runtime.getRuntime().freeMemory() / 1024;
            selectIcon = SpriteImage.load("/Res/select.png");
            backIcon = SpriteImage.load("/Res/back.png");
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Receives the action handleRaceResult will apply after the race; input is blocked for two
     * frames so keys from the race do not leak into the next screen.
     */
    public final void prepareReturn(int action) {
        resetInput(2);

        // Action 0 runs the same race again, so the race's own track, car and mode are copied
        // back, its 1-based track number becoming an index.
        if (action == 0) {
            selectedTrack = race.trackNumber - 1;
            selectedCar = RaceScene.carIndex;
            raceMode = (short) race.raceMode;
        }

        this.raceResultAction = action;
    }

    /**
     * Runs once the race has ended and been released; each action leaves state set to the next
     * screen.
     */
    private void handleRaceResult(int action) {
        switch (action) {
            // Same race again: pushing -1 leaves nothing to go back to, and the career intro 58 or
            // the plain intro 6 leads to loading.
            case 0:
                loadMenuImages();
                pushState((short) -1);

                if (careerMode) {
                    state = 58;
                    return;
                }

                state = 6;
                return;

            // Next race of the same event: the career menu is rebuilt with its slide-in and
            // highlight reset.
            case 1:
                // Advanced and saved so the career menu, shown as in case 4, resumes at the next
                // race.
                currentRace++;
                save();
                initMenu();
                pushState((short) 1);
                state = 21;
                setupMenu(0, -1, 0);
                break;

            case 2:
                // With the final race won the end screen 59 follows; otherwise the event advances
                // and setEvent moves currentRace to its first race.
                if (isGameFinished()) {
                    loadMenuImages();
                    state = 59;
                } else {
                    setEvent(++currentEvent);
                    initMenu();

                    // A first unlock opens the rewards screen 68, with 21 pushed to return to;
                    // nextReward moves rewardPage to the first page that has a reward.
                    if (!alreadyUnlocked) {
                        pushState((short) 21);
                        state = 68;
                        nextReward();
                    } else {
                        pushState((short) 1);
                        state = 21;
                        setupMenu(0, -1, 0);
                    }
                }

                resetInput(3);
                return;

            // Straight to the next race: its settings come from raceSchedule and the career intro
            // 58 is shown without visiting the menu.
            case 3:
                currentRace++;
                selectedTrack = raceSchedule[currentRace][1];
                selectedCar = raceSchedule[currentRace][0];
                raceMode = (short) raceSchedule[currentRace][2];
                careerMode = true;
                loadMenuImages();
                state = 58;
                return;

            // Back to the menus: the career menu in career mode, otherwise the mode menu 20.
            case 4:
                initMenu();

                if (careerMode) {
                    pushState((short) 1);
                    state = 21;
                    setupMenu(0, -1, 0);
                    return;
                }

                pushState((short) 1);
                state = 20;
                return;

            default:
                break;
        }
    }

    /**
     * super(false) keeps the keyPressed and keyReleased callbacks coming, which the input code
     * needs; the splash and title images load here so the first screens can draw before
     * loadResources.
     */
    GameScreen() {
        super(false);
        buyUrl = ((MIDlet) Asphalt3D.instance).getAppProperty("MIDlet-Vodafone-Url");

        try {
            operatorLogo = Image.createImage("/voda/voda_dice.png");
        } catch (Exception exception) {
            System.out.println(exception.getMessage());
        }

        setFullScreenMode(true);
        // The loop idles until show or showNotify sets runState 2; timer gives the loading screen
        // 20 frames before resources load.
        runState = 1;
        timer = 20;
        splashImages = new Image[3];
        menuImages = new SpriteImage[3];
        trackIcons = new SpriteImage[trackCount];
        brandLogos = new SpriteImage[5];

        for (int i = 0; i < 3; i++) {
            menuImages[i] = null;
        }

        for (int i = 0; i < 5; i++) {
            brandLogos[i] = null;
        }

        flagSprite = null;

        try {
            loadSplash();
        } catch (Exception exception) {
        }

        // The display must show this canvas before the thread starts drawing to it.
        Display.getDisplay(Asphalt3D.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void show() {
        Display.getDisplay(Asphalt3D.instance).setCurrent(this);

        // Only a paused loop is resumed; a loop that was told to end (0) stays ending.
        if (runState == 1) {
            runState = 2;
        }
    }

    /**
     * Called when the canvas is hidden: the loop idles, input is cleared and all sound stops.
     */
    protected final void hideNotify() {
        runState = 1;
        resetInput(3);
        stopSound(32767);
        wasHidden = true;

        // A running race pauses with the first pause option selected.
        if (state == 7) {
            race.paused = true;
            race.pauseSelection = 0;
        }

        // Hidden on the press-key screen, the race goes straight to its pause menu so it does not
        // start unseen.
        if (state == 67) {
            race.paused = true;
            race.pauseSelection = 0;
            state = 7;
        }
    }

    /**
     * Input is cleared so keys pressed while hidden do nothing, and the music fitting the visible
     * screen restarts.
     */
    protected final void showNotify() {
        resetInput(3);

        if (runState == 1) {
            runState = 2;
        }

        // A loop count of -1 makes a Player repeat without end; the title screen 56 plays sound 9
        // once.
        if (state == 1 || state == 20 || state == 21) {
            playSound(9, -1);
        }

        if (state == 2) {
            playSound(7, -1);
        }

        if (state == 4) {
            playSound(10, -1);
        }

        if (state == 56) {
            playSound(9, 1);
        }
    }

    /**
     * Each frame updates, draws unless update hid the canvas, then yields until more than 62 ms
     * have passed, so frames last at least 63 ms and run at no more than about 16 per second.
     */
    public final void run() {
        try {
            while (runState != 0) {
                // While hidden the thread only yields, keeping the game state unchanged.
                if (runState == 1) {
                    Thread.yield();
                    continue;
                }

                frameCount++;
                long frameStart = System.currentTimeMillis();
                update();

                // update can trigger hideNotify or end the run, so the state is checked again
                // before drawing.
                if (runState != 1) {
                    render(getGraphics());
                    flushGraphics();
                }

                while (System.currentTimeMillis() - frameStart <= 62L) {
                    Thread.yield();
                }

                // the demo allows one minute of racing
                if (runState != 1 && state == 7 && !race.paused) {
                    demoPlayTime += System.currentTimeMillis() - frameStart;

                    if (demoPlayTime > 60000L) {
                        state = 74;
                    }
                }
            }

            // Reached only after runState is set to 0; an exception ends the thread without this
            // call.
            shutdown();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Releases the race and car data, disposes the car texture and asks the MIDlet to end.
     */
    private void shutdown() {
        if (spriteFont != null && race != null) {
            race.release();
        }

        if (vehicles != null) {
            vehicles.release();
        }

        carTexture.dispose();
        carTexture = null;
        Asphalt3D.instance.destroyApp(false);
    }

    /**
     * Runs once from state 0 on the loop thread; showProgress draws the bar between steps because
     * the loop cannot render until this returns.
     */
    public final void loadResources() {
        try {
            carTexture = new Texture("/Cars/cars.bmp", true);
        } catch (Exception exception) {
        }

        loadText();
        // The font pack is preloaded, so each readPackEntry(i, false) returns the pack's own
        // array; the fonts keep those arrays after closePack drops the pack's references.
        openPack("/Res/fonts", true);
        BitmapFont.commonData = readPackEntry(0, false);
        infoFont = new BitmapFont();
        titleFont = new BitmapFont();
        textFont = new BitmapFont();
        extraFont = new BitmapFont();
        infoFont.load(readPackEntry(1, false), 0);
        infoFont.reset();
        infoFont.setPalette(0);
        infoFont.setPaletteColor(0, 0, -1, -1);
        infoFont.setPaletteColor(1, 0, -1, -1);
        showProgress(10);
        titleFont.load(readPackEntry(2, false), 0);
        titleFont.reset();
        titleFont.setPalette(0);
        showProgress(20);
        textFont.load(readPackEntry(3, false), 0);
        textFont.reset();
        textFont.setPalette(0);
        showProgress(30);
        extraFont.load(readPackEntry(4, false), 0);
        extraFont.reset();
        extraFont.setPalette(0);
        showProgress(40);
        titleFont.setPaletteColor(0, 0, -1, -1);
        titleFont.setPaletteColor(1, 0, -1, -1);
        textFont.setPaletteColor(0, 0, -1, -1);
        extraFont.setPaletteColor(0, 0, -1, -1);
        // Must come after the last font entry is read, since closePack nulls packData.
        closePack();
        showProgress(60);
        showProgress(75);
        loadSounds();
        showProgress(90);
        controlScheme = 0;
        soundOn = 1;
        // Defaults are set first; when a store exists loadSave overwrites them, otherwise the
        // defaults are written to create it.
        resetProgress();

        if (hasSaveData()) {
            loadSave();
        } else {
            save();
        }

        // The stack must exist before initMenu, whose clearStateStack writes into it.
        stateStack = new short[10];
        stateStack[0] = -1;
        stackTop = 0;
        initMenu();
        showProgress(100);
    }

    /**
     * Linear search for the first menuItems row with this state id; returns the upper-cased string
     * at the same index in itemTextIds, or null when no row matches.
     */
    private final String itemText(int id) {
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i][0] == id) {
                return StringTable.get(0, itemTextIds[i]).toUpperCase();
            }
        }

        return null;
    }

    /**
     * Sets the bounds for menuSelection; a negative last takes the size from menuTable for the
     * current state, so state must already hold the new screen.
     */
    private void setupMenu(int first, int last, int selection) {
        menuFirst = (short) first;
        menuSelection = (short) selection;

        if (last < 0) {
            int menu;

            // For state 22, rows 9 to 14, menuLast becomes 5; a state missing from menuTable gets
            // menuLast = first - 1, an empty range.
            if ((menu = findMenu(state)) >= 0) {
                menuLast = (short) (menuTable[menu + 2] - menuTable[menu + 1]);
                return;
            }

            menuLast = (short) (menuFirst - 1);
            return;
        }

        menuLast = (short) last;
    }

    /**
     * A full stack drops the push without notice.
     */
    private void pushState(short id) {
        if (stackTop < 9) {
            stateStack[++stackTop] = id;
        }
    }

    /**
     * Returns -1 once the stack is empty; the index may then go to -1.
     */
    private short popState() {
        short top;

        if (stackTop >= 0) {
            top = stateStack[stackTop--];
        } else {
            top = -1;
        }

        return top;
    }

    /**
     * Leaves -1 at index 0 and at index 1 pushed above it, so goBack from a top-level screen pops
     * -1 and stays put.
     */
    private void clearStateStack() {
        stackTop = 0;

        for (int i = 0; i < 9; i++) {
            stateStack[i] = -1;
        }

        pushState((short) -1);
    }

    /**
     * Returns the offset of the state's triple in menuTable, a multiple of 3, or -1; callers read
     * the first and last rows at offset + 1 and offset + 2.
     */
    private int findMenu(short id) {
        int index = -1;

        for (int i = 0; i < menuTable.length; i += 3) {
            if (menuTable[i] == id) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Row count of a menu, 0 when the state has none; state 4 spans rows 24 to 26 and gives 3,
     * which randomTrack uses as the track count.
     */
    private int menuSize(short id) {
        int menu;
        int size;

        if ((menu = findMenu(id)) >= 0) {
            size = menuTable[menu + 2] - menuTable[menu + 1] + 1;
        } else {
            size = 0;
        }

        return size;
    }

    /**
     * Position of a row within a menu, so goBack can highlight the row the player came from;
     * returns 0 when menu or row is missing.
     */
    private int indexOfItem(short id, short item) {
        int menu;

        if ((menu = findMenu(id)) >= 0) {
            for (int i = menuTable[menu + 1]; i <= menuTable[menu + 2]; i++) {
                if (menuItems[i][0] == item) {
                    return i - menuTable[menu + 1];
                }
            }

            return 0;
        }

        return 0;
    }

    /**
     * Retries until an unlocked track comes up; Random.nextInt(n) returns 0 to n - 1, and the loop
     * ends only because at least one track is unlocked.
     */
    private int randomTrack() {
        Random random = new Random();
        int index;

        do {
            index = Math.abs(random.nextInt(menuSize((short) 4)));
        } while (!trackUnlocked[index]);

        return index;
    }

    /**
     * Same retry scheme over the car count, ending only while some car is unlocked.
     */
    private int randomCar() {
        Random random = new Random();
        int index;

        do {
            index = Math.abs(random.nextInt(vehicles.count()));
        } while (!carUnlocked[index]);

        return index;
    }

    /**
     * Picks 0 to 2, tests modeUnlocked[1] to [3] and returns the mode id 25 to 27; index 0 is
     * never drawn.
     */
    private int randomMode() {
        Random random = new Random();
        int index;

        do {
            index = Math.abs(random.nextInt(3));
        } while (!modeUnlocked[index + 1]);

        return index + 1 + 24;
    }

    /**
     * Takes car, track and mode from the schedule entry for currentRace and opens the career intro
     * 58, with 21 pushed so the career menu is below it.
     */
    final void startCareerRace() {
        selectedTrack = raceSchedule[currentRace][1];
        selectedCar = raceSchedule[currentRace][0];
        raceMode = (short) raceSchedule[currentRace][2];
        pushState((short) 21);
        state = 58;
        careerMode = true;
        stopSound(32767);
    }

    /**
     * Hands the URL to the platform and then ends the MIDlet; on failure the message is printed
     * and the game goes on.
     */
    private void openBuyUrl() {
        try {
            ((MIDlet) Asphalt3D.instance).platformRequest(buyUrl);
            Asphalt3D.instance.destroyApp(true);
            return;
        } catch (Exception exception) {
            System.out.println(exception.getMessage());
            return;
        }
    }

    /**
     * Confirm handler: on a menu screen the highlighted row's state id becomes the new state,
     * otherwise a per-screen action runs, and setupMenu then sets the bounds for whatever screen
     * results.
     */
    private void selectItem() {
        int menu = findMenu(state);
        int last = -1;
        int selection = 0;

        // Restarting the slide offsets makes the rows of the next screen slide in from the right.
        for (int i = 0; i < itemSlide.length; i++) {
            itemSlide[i][1] = itemSlide[i][0];
        }

        // Three frames of ignored input keep the confirm key from acting again on the new screen.
        resetInput(3);

        if (menu >= 0) {
            // Row id 72 is not a screen; it opens the buy URL.
            if (menuItems[menuTable[menu + 1] + menuSelection][0] == 72) {
                openBuyUrl();
                return;
            }

            pushState(state);
            state = menuItems[menuTable[menu + 1] + menuSelection][0];

            // The mode menu opens on row 1, since its row 0 (state 24) is disabled by default.
            if (state == 20) {
                selection = 1;
            }

            // The language menu opens with the current language highlighted.
            if (state == 76) {
                selection = language;
            }

            // State 24 starts a race with random unlocked track, car and mode and goes to the
            // intro 6 with -1 pushed.
            if (state == 24) {
                selectedTrack = randomTrack();
                selectedCar = randomCar();
                raceMode = (short) randomMode();
                pushState((short) -1);
                state = 6;
                careerMode = false;
                stopSound(32767);
            } else if (state >= 41 && state <= 43) {
                selectedTrack = state - 41;
                selectedCar = vehicles.selected;
                pushState((short) -1);
                state = 6;
                stopSound(32767);
            } else if (state >= 25 && state <= 27) {
                raceMode = state;
                state = 2;
                vehicles.resetView();
                careerMode = false;
                playSound(7, -1);
            } else if (state != 21) {
                // Career rows 49 to 53 give events 0 to 4; if no event was chosen yet, the picked
                // one is adopted at its first race.
                if (state >= 49 && state <= 53) {
                    if (currentEvent == noEvent) {
                        setEvent(state - 49);
                    }

                    // Picking another event than the one in progress asks for confirmation on
                    // screen 66, with two rows; event 1 at race 2 picking row 51 (event 2) lands
                    // here.
                    if (currentEvent != state - 49) {
                        pushState((short) 21);
                        pendingEvent = state - 49;
                        state = 66;
                        setupMenu(0, 1, selection);
                        return;
                    }

                    startCareerRace();
                } else if (state == 29) {
                    selection = controlScheme;
                    last = 1;
                    save();
                } else if (state != 23 && state != 30 && state != 66) {
                    if (state != 54 && state != 55) {
                        // The sound row flips the setting, saves it and returns at once, popping
                        // the state pushed above.
                        if (state == 28) {
                            soundOn = (byte) (1 - soundOn);

                            if (soundOn == 0) {
                                stopSound(32767);
                            } else {
                                playSound(9, 1);
                            }

                            save();
                            goBack();
                        } else if (state == 81 || state == 82 || state == 83 || state == 84 || state == 85) {
                            language = menuSelection;
                            loadText();

                            try {
                                switch (language) {
                                    case 0:
                                        menuImages[1] = SpriteImage.load("/Res/Menu1_EN.png");
                                        break;

                                    case 1:
                                        menuImages[1] = SpriteImage.load("/Res/Menu1_FR.png");
                                        break;

                                    case 2:
                                        menuImages[1] = SpriteImage.load("/Res/Menu1_GE.png");
                                        break;

                                    case 3:
                                        menuImages[1] = SpriteImage.load("/Res/Menu1_IT.png");
                                        break;

                                    case 4:
                                        menuImages[1] = SpriteImage.load("/Res/Menu1_SP.png");
                                        break;

                                    default:
                                        break;
                                }
                            } catch (Exception exception) {
                                System.out.println("" + exception.getMessage());
                            }

                            System.out.println("LoadText()");
                            goBack();
                        }
                    } else {
                        // About and credits start their scroll at 10 pixels.
                        scrollOffset = 10;
                    }
                } else {
                    last = 1;
                }
            }
        } else {
            switch (state) {
                case 2:
                    // A locked car cannot be confirmed.
                    if (!vehicles.isUnlocked(vehicles.selected)) {
                        break;
                    }

                    // In career mode the track is fixed, so the car picker leads straight to the
                    // race intro.
                    if (careerMode) {
                        selectedCar = vehicles.selected;
                        pushState((short) -1);
                        state = 6;
                        stopSound(32767);
                        break;
                    }

                    pushState(state);
                    state = 4;
                    playSound(10, -1);
                    break;

                case 3:
                    pushState(state);
                    state = 2;
                    vehicles.resetView();
                    break;

                // Row 0 of the quit dialog sets runState 0, which ends the loop and calls
                // shutdown.
                case 23:
                    if (menuSelection == 0) {
                        runState = 0;
                        break;
                    }

                    goBack();
                    break;

                case 30:
                    // Row 0 wipes progress, saves the defaults and updates the car picker's locks.
                    if (menuSelection == 0) {
                        resetProgress();
                        save();

                        if (vehicles != null) {
                            vehicles.setUnlocked(carUnlocked);
                        }
                    }

                    goBack();
                    break;

                // The end screen goes back to the main menu after the menus are rebuilt.
                case 59:
                    initMenu();
                    state = 1;
                    break;

                case 66:
                    // Confirming the event switch restarts at that event's first race.
                    if (menuSelection == 0) {
                        setEvent(pendingEvent);
                        startCareerRace();
                        return;
                    }

                    goBack();
                    break;

                case 68:
                    state = 1;
                    break;

                case 69:
                    // The startup sound prompt: row 0 turns sound on, row 1 off, then the title
                    // screen 56 follows.
                    if (menuSelection == 0) {
                        soundOn = 1;
                    } else {
                        soundOn = 0;
                    }

                    save();
                    playSound(9, 1);
                    state = 56;
                    break;

                // The language screen loads the title image for the chosen language, then state 0
                // loads the rest.
                case 70:
                    try {
                        switch (language) {
                            case 0:
                                menuImages[1] = SpriteImage.load("/Res/Menu1_EN.png");
                                break;

                            case 1:
                                menuImages[1] = SpriteImage.load("/Res/Menu1_FR.png");
                                break;

                            case 2:
                                menuImages[1] = SpriteImage.load("/Res/Menu1_GE.png");
                                break;

                            case 3:
                                menuImages[1] = SpriteImage.load("/Res/Menu1_IT.png");
                                break;

                            case 4:
                                menuImages[1] = SpriteImage.load("/Res/Menu1_SP.png");
                                break;

                            default:
                                break;
                        }
                    } catch (Exception exception) {
                        System.out.println("" + exception.getMessage());
                    }

                    state = 0;
                    break;

                default:
                    break;
            }
        }

        // last is -1 unless a case above set it, so most screens take their bounds from menuTable.
        setupMenu(0, last, selection);
    }

    /**
     * Leaves the current screen: screen-specific side effects first, then the popped state becomes
     * current with the row of the screen just left highlighted.
     */
    private void goBack() {
        for (int i = 0; i < itemSlide.length; i++) {
            itemSlide[i][1] = itemSlide[i][0];
        }

        if (state == 29) {
            // Leaving the control screen keeps and saves the highlighted choice.
            controlScheme = (byte) menuSelection;
            save();
        } else if (state == 21) {
            careerMode = false;
        }

        System.out.println("prevState:" + state);

        // Leaving the track picker brings back the car picker music, and leaving the car picker
        // plays the menu music.
        if (state == 4) {
            playSound(7, -1);
        } else if (state == 2) {
            playSound(9, 1);
        }

        short previous = popState();
        int selection;

        // Leaving the car picker highlights row 1 of the menu below; otherwise leaving 29 for 22
        // finds 29 at row 10, position 1 of rows 9 to 14.
        if (state == 2) {
            selection = 1;
        } else {
            selection = indexOfItem(previous, state);
        }

        // A popped -1 leaves state unchanged, so back does nothing on a bottom screen.
        if (previous >= 0) {
            state = previous;
            setupMenu(0, -1, selection);
        }
    }

    private void nextItem() {
        // Screen 29 is not in menuTable, so its two options simply toggle.
        if (29 == state) {
            if (menuSelection == 0) {
                menuSelection = 1;
                return;
            }

            menuSelection = 0;
            return;
        }

        // Disabled rows of the menus in menuTable are skipped, and the loop needs at least one
        // enabled row in range. The other screens' rows are all enabled.
        do {
            menuSelection++;

            if (menuSelection > menuLast) {
                menuSelection = menuFirst;
            }
        } while (findMenu(state) >= 0 && menuItems[menuTable[findMenu(state) + 1] + menuSelection][1] == 0);
    }

    /**
     * Mirror of nextItem, with the same need for at least one enabled row.
     */
    private void previousItem() {
        do {
            menuSelection--;

            if (menuSelection < menuFirst) {
                menuSelection = menuLast;
            }
        } while (findMenu(state) >= 0 && menuItems[menuTable[findMenu(state) + 1] + menuSelection][1] == 0);
    }

    /**
     * Returns null on any failure, including a missing record.
     */
    public final byte[] readRecord(RecordStore store, int id) {
        byte[] data = null;

        try {
            data = store.getRecord(id);
        } catch (Exception exception) {
        }

        return data;
    }

    /**
     * Record ids start at 1 and addRecord returns the next id, so empty records are added until id
     * exists; in an empty store, id 5 adds records 1 to 5 before setRecord. Returns false on any
     * failure.
     */
    public final boolean writeRecord(RecordStore store, int id, byte[] data) {
        try {
            if (store.getNumRecords() < id) {
                while (store.addRecord(null, 0, 0) < id) {
                }
            }

            store.setRecord(id, data, 0, data.length);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * One byte per flag, 1 for true.
     */
    public final boolean writeBooleans(RecordStore store, int id, boolean[] values) {
        byte[] data = new byte[values.length];

        for (int i = 0; i < values.length; i++) {
            data[i] = values[i] ? (byte) 1 : (byte) 0;
        }

        return writeRecord(store, id, data);
    }

    /**
     * Four bytes per value, low byte first, so 190000 (0x0002E630) is written as 30 E6 02 00.
     */
    public final boolean writeInts(RecordStore store, int id, int[] values) {
        byte[] data = new byte[values.length * 4];
        int pos = 0;

        // little-endian
        for (int i = 0; i < values.length; i++) {
            data[pos++] = (byte) (values[i] & 0xff);
            data[pos++] = (byte) (values[i] >> 8 & 0xff);
            data[pos++] = (byte) (values[i] >> 16 & 0xff);
            data[pos++] = (byte) (values[i] >> 24 & 0xff);
        }

        return writeRecord(store, id, data);
    }

    /**
     * Only a byte equal to 1 reads back as true.
     */
    public final boolean[] readBooleans(RecordStore store, int id) {
        byte[] data;

        if ((data = readRecord(store, id)) == null) {
            return null;
        }

        boolean[] values = new boolean[data.length];

        for (int i = 0; i < data.length; i++) {
            values[i] = data[i] == 1;
        }

        return values;
    }

    /**
     * Rebuilds each value from four low-first bytes; trailing bytes beyond a multiple of four are
     * ignored.
     */
    public final int[] readInts(RecordStore store, int id) {
        byte[] data;

        if ((data = readRecord(store, id)) == null) {
            return null;
        }

        int[] values = new int[data.length / 4];
        int pos = 0;

        for (int i = 0; i < data.length / 4; i++) {
            values[i] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 24;
        }

        return values;
    }

    /**
     * Opening without create throws when no store exists, which this reads as no save.
     */
    private boolean hasSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            store.closeRecordStore();
            return true;
        } catch (RecordStoreNotFoundException exception) {
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Records 1 to 4 hold the car, track, mode and event flags, record 5 packs completion,
     * controls, sound, event and race, and records 6 to 8 the best times; this must match save.
     */
    private void loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            carUnlocked = readBooleans(store, 1);
            trackUnlocked = readBooleans(store, 2);
            modeUnlocked = readBooleans(store, 3);
            eventUnlocked = readBooleans(store, 4);
            int[] values = readInts(store, 5);
            gameCompleted = values[0] == 1;
            controlScheme = (byte) values[1];
            soundOn = (byte) values[2];
            currentEvent = values[3];
            currentRace = values[4];
            bestTimeAttackTimes = readInts(store, 6);
            bestChaseTimes = readInts(store, 7);
            bestRaceTimes = readInts(store, 8);
            store.closeRecordStore();
        } catch (Exception exception) {
        }

        System.gc();
    }

    /**
     * Writes the same record layout that loadSave reads, creating the store if needed.
     */
    private void save() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            writeBooleans(store, 1, carUnlocked);
            writeBooleans(store, 2, trackUnlocked);
            writeBooleans(store, 3, modeUnlocked);
            writeBooleans(store, 4, eventUnlocked);
            int[] values = new int[5];
            values[0] = gameCompleted ? 1 : 0;
            values[1] = controlScheme;
            values[2] = soundOn;
            values[3] = currentEvent;
            values[4] = currentRace;
            writeInts(store, 5, values);
            writeInts(store, 6, bestTimeAttackTimes);
            writeInts(store, 7, bestChaseTimes);
            writeInts(store, 8, bestRaceTimes);
            store.closeRecordStore();
        } catch (Exception exception) {
        }

        System.gc();
    }

    /**
     * Copies the defaults into new arrays so later unlocks leave the defaults untouched, updates
     * the menu locks and clears the career event.
     */
    private void resetProgress() {
        carUnlocked = new boolean[defaultCars.length];
        trackUnlocked = new boolean[defaultTracks.length];
        modeUnlocked = new boolean[defaultModes.length];
        eventUnlocked = new boolean[defaultEvents.length];
        gameCompleted = false;
        System.arraycopy(defaultCars, 0, carUnlocked, 0, defaultCars.length);
        System.arraycopy(defaultTracks, 0, trackUnlocked, 0, defaultTracks.length);
        System.arraycopy(defaultModes, 0, modeUnlocked, 0, defaultModes.length);
        System.arraycopy(defaultEvents, 0, eventUnlocked, 0, defaultEvents.length);
        bestTimeAttackTimes = new int[trackCount];
        bestChaseTimes = new int[trackCount];
        bestRaceTimes = new int[trackCount];
        System.arraycopy(defaultTimeAttackTimes, 0, bestTimeAttackTimes, 0, defaultTimeAttackTimes.length);
        System.arraycopy(defaultChaseTimes, 0, bestChaseTimes, 0, defaultChaseTimes.length);
        System.arraycopy(defaultRaceTimes, 0, bestRaceTimes, 0, defaultRaceTimes.length);
        refreshMenuLocks();
        setEvent(noEvent);
    }

    /**
     * Loads the three splash images and the title image for the current language; any failure
     * leaves the rest unloaded.
     */
    private void loadSplash() {
        try {
            splashImages[0] = Image.createImage("/Res/Logo.png");
            splashImages[1] = Image.createImage("/Res/splash.png");
            splashImages[2] = Image.createImage("/Res/gameloft_2004.png");

            switch (language) {
                case 0:
                    menuImages[1] = SpriteImage.load("/Res/Menu1_EN.png");
                    break;

                case 1:
                    menuImages[1] = SpriteImage.load("/Res/Menu1_FR.png");
                    break;

                case 2:
                    menuImages[1] = SpriteImage.load("/Res/Menu1_GE.png");
                    break;

                case 3:
                    menuImages[1] = SpriteImage.load("/Res/Menu1_IT.png");
                    break;

                case 4:
                    menuImages[1] = SpriteImage.load("/Res/Menu1_SP.png");
                    break;

                default:
                    break;
            }

            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Rebuilds everything the menus draw, then resets the highlight pulse, the car data, the menu
     * bounds for the current state, the locks, the menu font and the stack.
     */
    private void initMenu() {
        try {
            System.gc();
            menuMemoryKb = (int) Runtime.getRuntime().freeMemory() / 1024;

            for (int i = 0; i < menuImages.length; i++) {
                if (menuImages[i] == null) {
                    if (i == 1) {
                        try {
                            switch (language) {
                                case 0:
                                    menuImages[1] = SpriteImage.load("/Res/Menu1_EN.png");
                                    break;

                                case 1:
                                    menuImages[1] = SpriteImage.load("/Res/Menu1_FR.png");
                                    break;

                                case 2:
                                    menuImages[1] = SpriteImage.load("/Res/Menu1_GE.png");
                                    break;

                                case 3:
                                    menuImages[1] = SpriteImage.load("/Res/Menu1_IT.png");
                                    break;

                                case 4:
                                    menuImages[1] = SpriteImage.load("/Res/Menu1_SP.png");
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception exception) {
                            System.out.println("" + exception.getMessage());
                        }
                    } else {
                        menuImages[i] = SpriteImage.load("/Res/Menu" + i + ".png");
                    }
                }
            }

            System.gc();
            menuMemoryKb -= (int) Runtime.getRuntime().freeMemory() / 1024;

            // Logo file names come from VehicleData.brandNames, five entries.
            for (int i = 0; i < 5; i++) {
                brandLogos[i] = SpriteImage.load("/Res/logo_" + VehicleData.brandNames[i] + ".png");
            }

            flagSprite = SpriteImage.load("/Res/flag_car.png");

            for (int i = 0; i < trackCount; i++) {
                trackIcons[i] = SpriteImage.load("/Res/it0" + (i + 1) + ".png");
            }

            lockIcon = SpriteImage.load("/Res/lock.png");
            copChaseIcon = SpriteImage.load("/Res/copchase.png");
            selectIcon = SpriteImage.load("/Res/select.png");
            backIcon = SpriteImage.load("/Res/back.png");
        } catch (Exception exception) {
        }

        // The pulse restarts at full alpha and fading.
        highlightAlpha = 112;
        highlightStep = -16;
        vehicles = new VehicleData(carUnlocked);
        fpsFrames = 0;
        fpsLastTime = 0L;
        setupMenu(0, -1, 0);
        refreshMenuLocks();
        setMenuFont(titleFont, 0, 1, 2);
        clearStateStack();
    }

    /**
     * Frees menu art and car data before a race is built; loadMenuImages and initMenu reload them
     * afterwards.
     */
    private void releaseMenu() {
        for (int i = 0; i < 5; i++) {
            brandLogos[i] = null;
        }

        for (int i = 0; i < trackCount; i++) {
            trackIcons[i] = null;
        }

        flagSprite = null;
        copChaseIcon = null;
        selectIcon = null;
        backIcon = null;

        if (vehicles != null) {
            vehicles.release();
        }

        vehicles = null;
        System.gc();
    }

    /**
     * Draws at once from the calling thread, for progress inside loadResources.
     */
    public final void showProgress(int progress) {
        loadingProgress = progress;
        render(getGraphics());
        flushGraphics();
    }

    /**
     * One frame of game logic: input first, then the result of a finished race, then the work of
     * the current state; most branches return so only one state is handled per frame.
     */
    public final void update() {
        try {
            processInput();

            // The race sets raceOver itself; it is released before handleRaceResult builds the
            // next screen.
            if (race != null && race.raceOver) {
                race.release();
                race = null;
                RaceCache.scene = null;
                RaceCache.track = null;
                handleRaceResult(raceResultAction);
                System.gc();
            }

            // In the race the update is delegated to RaceScene; fpsFrames restarts after each
            // second.
            if (state == 7) {
                fpsNow = System.currentTimeMillis();
                fpsFrames++;

                if (fpsNow - fpsLastTime > 1000L) {
                    fpsLastTime = fpsNow;
                    fpsFrames = 0;
                }

                race.update();

                // Quitting from the pause menu: the option chosen there decides where play goes
                // after the race is released.
                if (race.quit) {
                    int result = race.pauseSelection;
                    race.release();
                    race = null;
                    RaceCache.scene = null;
                    RaceCache.track = null;
                    raceImage = null;
                    System.gc();
                    resetInput(3);

                    // Option 4 returns to the main menu, reloading menus, splash and title images.
                    if (result == 4) {
                        System.out.println("InitMenu()");
                        initMenu();
                        System.out.println("InitMenu() END:" + state);
                        state = 1;
                        setupMenu(0, -1, 0);
                        refreshMenuLocks();
                        clearStateStack();
                        loadSplash();
                        loadMenuImages();
                        return;
                    }

                    // Option 5 shows the prompt screen 73.
                    if (result == 5) {
                        state = 73;
                        return;
                    }

                    // Any other option restarts the race from its intro, after reloading the menu
                    // images the intro draws.
                    for (int i = 0; i < menuImages.length; i++) {
                        if (menuImages[i] == null) {
                            menuImages[i] = SpriteImage.load("/Res/Menu" + i + ".png");
                        }
                    }

                    try {
                        switch (language) {
                            case 0:
                                menuImages[1] = SpriteImage.load("/Res/Menu1_EN.png");
                                break;

                            case 1:
                                menuImages[1] = SpriteImage.load("/Res/Menu1_FR.png");
                                break;

                            case 2:
                                menuImages[1] = SpriteImage.load("/Res/Menu1_GE.png");
                                break;

                            case 3:
                                menuImages[1] = SpriteImage.load("/Res/Menu1_IT.png");
                                break;

                            case 4:
                                menuImages[1] = SpriteImage.load("/Res/Menu1_SP.png");
                                break;

                            default:
                                break;
                        }
                    } catch (Exception exception) {
                        System.out.println("" + exception.getMessage());
                    }

                    if (careerMode) {
                        state = 58;
                        return;
                    }

                    state = 6;
                }

                return;
            }

            // Render shows the loading screen and then sets state 57, so the race is built here
            // while that screen stays visible.
            if (state == 57) {
                releaseMenu();
                wasHidden = false;

                if (race != null) {
                    race.release();
                }

                race = null;
                RaceCache.scene = null;
                RaceCache.track = null;
                System.gc();
                System.gc();
                race = new RaceScene(this, selectedTrack + 1, selectedCar, raceMode, 3);
                state = 67;
                return;
            }

            // The intro screens only need their images; render draws the intro and switches to 57.
            if (state == 6 || state == 58) {
                for (int i = 0; i < menuImages.length; i++) {
                    if (menuImages[i] == null) {
                        menuImages[i] = SpriteImage.load("/Res/Menu" + i + ".png");
                    }
                }

                return;
            }

            // First frame: the logo image loads and the logo screen 71 begins.
            if (state == -1) {
                splashImages[0] = Image.createImage("/Res/Logo.png");
                state = 71;
                return;
            }

            if (state == 71) {
                if (logoTimer == 0) {
                    state = 70;
                }

                return;
            }

            // After 20 frames all resources load in this one call, showing progress as it goes,
            // and the sound prompt 69 follows.
            if (state == 0) {
                if (--timer < 0) {
                    timer = 0;
                    loadResources();
                    System.gc();
                    state = 69;
                }

                return;
            }

            // Any held key leaves the title screen for the main menu, dropping splash images that
            // are no longer drawn.
            if (state == 56) {
                timer++;

                if (isKeyPressed(-1, true)) {
                    splashImages[1] = null;
                    splashImages[2] = null;
                    System.gc();
                    state = 1;
                    setupMenu(0, -1, 0);
                    refreshMenuLocks();
                    clearStateStack();
                    isKeyPressed(-1, true);
                    resetInput(3);
                }

                return;
            }

            // Keys -6, -5 or '5' pick row 0 and key -7 row 1 of the sound prompt.
            if (state == 69) {
                if (isKeyPressed(65536, true) || isKeyPressed(262144, true) || isKeyPressed(32, true)) {
                    menuSelection = 0;
                    selectItem();
                }

                if (isKeyPressed(131072, true)) {
                    menuSelection = 1;
                    selectItem();
                }

                return;
            }

            // Key -7 confirms; key -1 or '2' moves up, key -2 or '8' down, and the index wraps
            // between 0 and 4.
            if (state == 70) {
                if (isKeyPressed(131072, true)) {
                    selectItem();
                }

                if (isKeyPressed(4096, true) || isKeyPressed(4, true)) {
                    language--;
                }

                if (isKeyPressed(8192, true) || isKeyPressed(256, true)) {
                    language++;
                }

                if (language < 0) {
                    language = 4;
                }

                if (language > 4) {
                    language = 0;
                }

                return;
            }

            // Any key leaves the press-key screen for the prompt screen 75 shown before racing.
            if (state == 67) {
                timer++;

                if (isKeyPressed(-1, true)) {
                    resetInput(3);
                    state = 75;
                }

                if (isKeyPressed(32, true)) {
                    state = 75;
                    resetInput(3);

                    if (firstDemoStart) {
                        demoPlayTime = 0L;
                    }

                    firstDemoStart = false;
                }

                return;
            }

            // Key -6 starts the race, key -7 ends the MIDlet.
            if (state == 75) {
                if (isKeyPressed(65536, true)) {
                    state = 7;
                }

                if (isKeyPressed(131072, true)) {
                    Asphalt3D.instance.destroyApp(true);
                }

                return;
            }

            // On both prompt screens key -6 opens the buy URL and key -7 ends the MIDlet.
            if (state == 74) {
                if (isKeyPressed(65536, true)) {
                    openBuyUrl();
                }

                if (isKeyPressed(131072, true)) {
                    Asphalt3D.instance.destroyApp(true);
                }

                return;
            }

            if (state == 73) {
                if (isKeyPressed(65536, true)) {
                    openBuyUrl();
                }

                if (isKeyPressed(131072, true)) {
                    Asphalt3D.instance.destroyApp(true);
                }

                return;
            }

            // 16400 is key -3 or '4', 32832 key -4 or '6', and 393248 keys -5, -7 or '5', taken
            // from the keyMap masks.
            if (state == 68) {
                timer++;

                if (isKeyPressed(16400, true)) {
                    previousReward();
                } else if (isKeyPressed(32832, true)) {
                    nextReward();
                }

                if (isKeyPressed(393248, true)) {
                    selectItem();
                }

                return;
            }

            // The car picker scrolls with key -3 or '4' one way and key -4 or '6' the other.
            if (state == 2) {
                if (!isKeyPressed(16384, true) && !isKeyPressed(16, true)) {
                    if (isKeyPressed(32768, true) || isKeyPressed(64, true)) {
                        vehicles.scroll(true);
                    }
                } else {
                    vehicles.scroll(false);
                }
            } else if (state == 4) {
                if (isKeyPressed(16400, true)) {
                    previousItem();
                } else if (isKeyPressed(32832, true)) {
                    nextItem();
                }
            } else if (isKeyPressed(20484, true)) {
                previousItem();
            } else if (isKeyPressed(41216, true)) {
                nextItem();
            }

            if (isKeyPressed(393248, true)) {
                // The first confirm on the career menu only dismisses the intro panel.
                if (state == 21 && !careerIntroShown) {
                    careerIntroShown = true;
                    highlightVisible = true;
                    return;
                }

                // On the control screen confirm toggles the option; leaving with back saves it.
                if (state == 29) {
                    nextItem();
                    return;
                }

                selectItem();
                return;
            }

            // Key -6 goes back, except on the main menu and while the career intro panel is shown.
            if (!isKeyPressed(65536, true)) {
                return;
            }

            if (careerIntroShown || state != 21) {
                if (state != 1) {
                    goBack();
                }

                return;
            }

            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Draws the frame for the current state on a 128 by 160 screen; the race and the prompt
     * screens draw here, everything else in renderMenu, and state -1 draws nothing.
     */
    public final void render(Graphics g) {
        try {
            switch (state) {
                case 7:
                    if (runState != 1) {
                        race.paint(g, raceImage);
                    }
                    break;

                case 70:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

                    // Keeps the index valid if it was changed between update and render.
                    if (language > 4) {
                        language = 0;
                    }

                    for (int i = 0; i < languageNames.length; i++) {
                        if (language == i) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(16777215);
                        }

                        g.drawString(languageNames[i], 64, 45 + i * 15, Graphics.HCENTER | Graphics.TOP);
                    }

                    g.setColor(16777215);
                    g.drawString(languagePrompts[language][0], 64, 5, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(languagePrompts[language][1], 64, 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(languagePrompts[language][2], 125, 157, Graphics.RIGHT | Graphics.BOTTOM);
                    break;

                case 71:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    g.drawImage(splashImages[0], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                    // Counted per frame drawn, which update reads to leave the logo.
                    logoTimer--;
                    break;

                case 73:
                    g.setColor(16711680);
                    g.fillRect(0, 0, 128, 160);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawImage(operatorLogo, 64, 5, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(16777215);
                    g.drawString("ASPHALT URBAN GT 3D", 64, 55, Graphics.HCENTER | Graphics.TOP);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString(StringTable.get(0, 64), 64, 75, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(StringTable.get(0, 65), 64, 96, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(StringTable.get(0, 66), 64, 109, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(StringTable.get(0, 67), 64, 122, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(StringTable.get(0, 68), 3, 157, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(StringTable.get(0, 69), 125, 157, Graphics.RIGHT | Graphics.BOTTOM);
                    break;

                case 74:
                    g.setColor(16711680);
                    g.fillRect(0, 0, 128, 160);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawImage(operatorLogo, 64, 5, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(16777215);
                    g.drawString("ASPHALT URBAN GT 3D", 64, 55, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(StringTable.get(0, 63), 64, 68, Graphics.HCENTER | Graphics.TOP);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString(StringTable.get(0, 64), 64, 82, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(StringTable.get(0, 65), 64, 95, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(StringTable.get(0, 66), 64, 108, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(StringTable.get(0, 67), 64, 121, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(StringTable.get(0, 68), 3, 157, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(StringTable.get(0, 69), 125, 157, Graphics.RIGHT | Graphics.BOTTOM);
                    break;

                case 75:
                    g.setColor(16711680);
                    g.fillRect(0, 0, 128, 160);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawImage(operatorLogo, 64, 5, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(16777215);
                    g.drawString("ASPHALT URBAN GT 3D", 64, 75, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(StringTable.get(0, 62), 64, 90, Graphics.HCENTER | Graphics.TOP);

                    // Spanish inserts the seconds after the first word of string 71, the others
                    // put the number first; 45500 ms played leaves (60000 - 45500) / 1000 = 14
                    // seconds.
                    if (language == 4) {
                        String text;
                        int space = (text = StringTable.get(0, 71)).indexOf(" ");
                        g.drawString(text.substring(0, space) + " " + (60000L - demoPlayTime) / 1000L + " " + text.substring(space, text.length()), 64, 110, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawString((60000L - demoPlayTime) / 1000L + " " + StringTable.get(0, 71), 64, 110, Graphics.HCENTER | Graphics.TOP);
                    }

                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString(StringTable.get(0, 73), 3, 157, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(StringTable.get(0, 69), 125, 157, Graphics.RIGHT | Graphics.BOTTOM);
                    break;

                default:
                    if (state != -1 && runState != 1) {
                        renderMenu(g);
                    }
                    break;
            }

            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Menu drawing for every non-race screen; the loading screen 0 draws splash, title and
     * progress bar, and only adds the loading text once the countdown is over and progress has
     * started.
     */
    public final void renderMenu(Graphics g) {
        g.setClip(0, 0, 128, 160);

        if (state == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);

            if (splashImages != null) {
                g.drawImage(splashImages[1], 0, 0, Graphics.LEFT | Graphics.TOP);
                g.fillRect(0, 0, 128, 27);
                SpriteImage.draw(g, menuImages[1], 64, 1, Graphics.HCENTER | Graphics.TOP);
                g.setColor(12045259);
                g.drawLine(0, 147, 128, 147);
                g.setColor(16711680);
                g.drawLine(0, 147, loadingProgress * 128 / 100, 147);
            }

            if (timer == 0 && loadingProgress != 0) {
                g.setColor(12045259);
                g.drawLine(0, 147, 128, 147);
                g.setColor(16711680);
                g.drawLine(0, 147, loadingProgress * 128 / 100, 147);
                infoFont.setPalette(0);
                infoFont.drawLinesById(g, 56, 2, 152, Graphics.LEFT | Graphics.VCENTER);
            }

            return;
        }

        // The startup screens 56 and 69 share the splash background drawn at the end of this
        // method.
        if (state != 56 && state != 69) {
            // The loading screen for a race: a full clear if the canvas was hidden, else only the
            // bottom strip over the intro still on screen.
            if (state == 57) {
                if (wasHidden) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 144, 128, 16);
                }

                g.setColor(12045259);
                g.drawLine(0, 147, 128, 147);
                g.setColor(16711680);
                g.drawLine(0, 147, loadingProgress * 128 / 100, 147);
                infoFont.setPalette(0);
                infoFont.drawLinesById(g, 56, 2, 152, Graphics.LEFT | Graphics.VCENTER);
                return;
            }

            // The intro is drawn once and state becomes 57, so the next update builds the race
            // under this image.
            if (state == 6) {
                drawRaceIntro(g);
                state = 57;
                return;
            }

            if (state == 67) {
                drawPressKey(g);
                return;
            }

            SpriteImage.draw(g, menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);

            // These screens draw their own headings instead of the title image.
            if (state != 2 && state != 4 && state != 59 && state != 58 && state != 55 && state != 54) {
                SpriteImage.draw(g, menuImages[1], 64, 1, Graphics.HCENTER | Graphics.TOP);
            }

            if (state == 6 || state == 58 || state == 68) {
                SpriteImage.draw(g, menuImages[2], 128, 31, Graphics.RIGHT | Graphics.TOP);
            }

            // Career intro, drawn once like the plain intro before moving to 57.
            if (state == 58) {
                drawEventIntro(g);
                state = 57;
                return;
            }

            if (state == 59) {
                if (menuImages[0] != null) {
                    SpriteImage.draw(g, menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                }

                infoFont.drawWrappedById(g, 48, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0);
                g.fillRect(0, 147, 128, 13);
                g.setColor(12045259);
                g.drawLine(0, 147, 128, 147);

                if (selectIcon != null) {
                    SpriteImage.draw(g, selectIcon, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
                }

                return;
            }

            if (state == 68) {
                drawRewards(g);
                return;
            }

            // Each row's offset drops 18 pixels per frame down to 0; row 0 starts at 128 and
            // arrives after 8 frames (128, 110, ... 2, then 0).
            for (int i = 0; i < itemSlide.length; i++) {
                if (itemSlide[i][1] > 0) {
                    itemSlide[i][1] -= 18;
                }

                if (itemSlide[i][1] < 0) {
                    itemSlide[i][1] = 0;
                }
            }

            int top;

            // Y of the first row for each menu; rows are 20 pixels apart.
            switch (state) {
                case 1:
                    top = 44;
                    break;

                case 20:
                    top = 47;
                    break;

                case 21:
                    top = 38;
                    break;

                case 22:
                    top = 28;
                    break;

                case 76:
                    top = 34;
                    break;

                default:
                    top = 0;
                    break;
            }

            int menu = findMenu(state);

            if (menu >= 0 && state != 4) {
                for (int i = menuTable[menu + 1]; i <= menuTable[menu + 2]; i++) {
                    int slide = itemSlide[i - menuTable[menu + 1]][1];
                    String label = itemText(menuItems[i][0]);

                    // The row of the event in progress shows string 92 once the player is past its
                    // first race.
                    if (state == 21 && currentEvent == i - menuTable[menu + 1] && eventRaceRange[currentEvent][0] < currentRace) {
                        label = StringTable.get(0, 92).toUpperCase();
                    }

                    // The sound row appends the string for the current setting, 140 + soundOn.
                    if (menuItems[i][0] == 28) {
                        label = label + " " + StringTable.get(0, 140 + soundOn).toUpperCase();
                    }

                    int textX;
                    int anchor;

                    if (state == 1) {
                        textX = mainMenuX[i - menuTable[menu + 1]];
                        anchor = Graphics.RIGHT | Graphics.TOP;
                    } else {
                        textX = 64;
                        anchor = Graphics.HCENTER | Graphics.TOP;
                    }

                    // While the career intro panel is up no row is highlighted.
                    if (state == 21 && !careerIntroShown) {
                        highlightVisible = false;
                    }

                    // The alpha moves 16 per frame from 112 to 0 and back, a cycle of 14 frames.
                    if (i == menuTable[menu + 1] + menuSelection && highlightVisible) {
                        highlightAlpha += highlightStep;

                        if (highlightAlpha <= 0) {
                            highlightStep = 16;
                        } else if (highlightAlpha >= 112) {
                            highlightStep = -16;
                        }

                        // The alpha is shifted into the top byte of the colour value.
                        RaceScene.fillTranslucentRect(g, highlightAlpha << 24, slide, top + 2, 128, 16);
                        g.setColor(0);
                        g.drawLine(slide, top + 1, 128, top + 1);
                        g.setColor(13087385);
                        g.drawLine(slide, top + 16, 128, top + 16);
                        menuFont.setPalette(selectedPalette);
                        menuFont.drawString(g, label, slide + textX, top + 4, anchor);
                    } else {
                        if (menuItems[i][1] == 0) {
                            menuFont.setPalette(disabledPalette);
                        } else {
                            g.setColor(13087385);
                            g.drawLine(slide, top + 1, 128, top + 1);
                            g.setColor(0);
                            g.drawLine(slide, top + 16, 128, top + 16);
                            menuFont.setPalette(normalPalette);
                        }

                        RaceScene.fillTranslucentRect(g, 1879048192, slide, top + 2, 128, 16);
                        menuFont.drawString(g, label, slide + textX, top + 4, anchor);
                    }

                    top += 20;
                }

                // The main menu draws its title and third image over the rows, plus its own
                // footer, and skips the shared footer below.
                if (state == 1) {
                    SpriteImage.draw(g, menuImages[1], 64, 1, Graphics.HCENTER | Graphics.TOP);
                    SpriteImage.draw(g, menuImages[2], 138, 31, Graphics.RIGHT | Graphics.TOP);
                    g.setColor(0);
                    g.fillRect(0, 147, 128, 13);
                    g.setColor(12045259);
                    g.drawLine(0, 147, 128, 147);
                    SpriteImage.draw(g, selectIcon, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
                    return;
                }
            } else if (state == 2) {
                // Car picker: the car's stats, country flag and brand logo, with a lock over a car
                // not yet unlocked.
                g.setColor(16777215);
                vehicles.paint(g);

                if (!vehicles.isUnlocked(vehicles.selected)) {
                    RaceScene.fillTranslucentRect(g, -1610597830, 0, 47, 128, 56);
                    SpriteImage.draw(g, lockIcon, 64, 75, Graphics.HCENTER | Graphics.VCENTER);
                }

                RaceScene.fillTranslucentRect(g, -1610597830, 0, 0, 128, 47);
                RaceScene.fillTranslucentRect(g, -1610597830, 0, 103, 128, 43);
                RaceScene.fillTranslucentRect(g, -2130706433, 0, 24, 128, 1);
                RaceScene.fillTranslucentRect(g, -2130706433, 0, 47, 128, 1);
                RaceScene.fillTranslucentRect(g, -2130706433, 0, 102, 128, 1);
                g.fillTriangle(3, 18, 6, 15, 6, 21);
                g.fillTriangle(125, 18, 122, 15, 122, 21);
                infoFont.setSpacing(1);
                infoFont.drawLinesById(g, vehicles.nameId(), 64, 21, Graphics.HCENTER | Graphics.BOTTOM);
                infoFont.reset();
                textFont.drawLinesById(g, VehicleData.countryNameIds[VehicleData.countryOf[vehicles.selected]], 110, 32, Graphics.RIGHT | Graphics.TOP);
                textFont.drawLinesById(g, 29, 2, 103, Graphics.LEFT | Graphics.TOP);
                textFont.drawLinesById(g, 30, 2, 113, Graphics.LEFT | Graphics.TOP);
                textFont.drawLinesById(g, 31, 2, 123, Graphics.LEFT | Graphics.TOP);
                textFont.drawLinesById(g, 32, 2, 133, Graphics.LEFT | Graphics.TOP);
                textFont.drawString(g, ":", 64, 103, Graphics.LEFT | Graphics.TOP);
                textFont.drawString(g, ":", 64, 113, Graphics.LEFT | Graphics.TOP);
                textFont.drawString(g, ":", 64, 123, Graphics.LEFT | Graphics.TOP);
                textFont.drawString(g, ":", 64, 133, Graphics.LEFT | Graphics.TOP);
                textFont.drawString(g, "V" + VehicleData.stats[vehicles.selected][0] + "." + VehicleData.stats[vehicles.selected][1] + StringTable.get(0, 33), 126, 103, Graphics.RIGHT | Graphics.TOP);
                textFont.drawString(g, "" + VehicleData.stats[vehicles.selected][2] + StringTable.get(0, 35), 126, 113, Graphics.RIGHT | Graphics.TOP);
                // Stat 3 is split into whole units and a two-digit remainder: 512 gives 5"12.
                int seconds = VehicleData.stats[vehicles.selected][3] / 100;
                textFont.drawString(g, "" + seconds + "\"" + (VehicleData.stats[vehicles.selected][3] - seconds * 100), 126, 123, Graphics.RIGHT | Graphics.TOP);
                textFont.drawString(g, "" + VehicleData.stats[vehicles.selected][4] + StringTable.get(0, 34), 126, 133, Graphics.RIGHT | Graphics.TOP);
                SpriteImage.draw(g, brandLogos[vehicles.selected], 2, 29, Graphics.LEFT | Graphics.TOP);
                flagSprite.drawFrame(g, VehicleData.countryOf[vehicles.selected] * 14, 0, 14, 10, Sprite.TRANS_NONE, 126, 32, Graphics.RIGHT | Graphics.TOP);
            } else if (state == 29) {
                g.setColor(16777215);
                textFont.setSpacing(-1);
                // Text for the highlighted control option, string 138 or 139.
                textFont.drawLines(g, StringTable.get(0, 138 + menuSelection), 64, 35, Graphics.HCENTER | Graphics.TOP);
                textFont.reset();
            } else if (state == 23) {
                RaceScene.drawMessageBox(g, StringTable.get(0, 132));
            } else if (state == 30) {
                RaceScene.drawMessageBox(g, StringTable.get(0, 136));
            } else if (state == 66) {
                RaceScene.drawMessageBox(g, StringTable.get(0, 137));
            }

            // Track picker: menu is the triple for state 4 here, and the track is the row's id
            // minus the first row's id, so row id 42 gives track 1.
            if (state == 4) {
                RaceScene.fillTranslucentRect(g, -1610597830, 0, 0, 128, 16);
                RaceScene.fillTranslucentRect(g, -2130706433, 0, 17, 128, 1);
                RaceScene.fillTranslucentRect(g, -1610597830, 0, 103, 128, 43);
                RaceScene.fillTranslucentRect(g, -2130706433, 0, 102, 128, 1);
                g.setColor(16777215);
                g.fillTriangle(3, 8, 6, 5, 6, 11);
                g.fillTriangle(125, 8, 122, 5, 122, 11);
                short item = menuItems[menuTable[menu + 1] + menuSelection][0];
                titleFont.drawString(g, itemText(item), 64, 3, Graphics.HCENTER | Graphics.TOP);
                int track = item - menuItems[menuTable[menu + 1]][0];
                textFont.drawString(g, StringTable.get(0, 150), 2, 111, Graphics.LEFT | Graphics.TOP);
                textFont.drawString(g, StringTable.get(0, 152), 2, 125, Graphics.LEFT | Graphics.TOP);
                textFont.drawString(g, ":", 64, 111, Graphics.LEFT | Graphics.TOP);
                textFont.drawString(g, ":", 64, 125, Graphics.LEFT | Graphics.TOP);
                textFont.drawString(g, StringTable.get(0, trackInfo[track][0]), 126, 111, Graphics.RIGHT | Graphics.TOP);
                textFont.drawString(g, StringTable.get(0, trackInfo[track][2] + 153), 126, 125, Graphics.RIGHT | Graphics.TOP);
                int x = 0;

                // Icons sit 43 pixels apart; tracks other than the selected one are dimmed, more
                // darkly when locked.
                for (int i = 0; i < trackCount; i++) {
                    SpriteImage.draw(g, trackIcons[i], x + 1, 47, Graphics.LEFT | Graphics.TOP);

                    if (i != track) {
                        if (!trackUnlocked[i]) {
                            RaceScene.fillTranslucentRect(g, -1610597830, x + 1, 48, 40, 38);
                            g.setColor(14906);
                        } else {
                            RaceScene.fillTranslucentRect(g, Integer.MIN_VALUE, x + 1, 48, 40, 38);
                            g.setColor(12303291);
                        }
                    } else {
                        g.setColor(16777215);
                    }

                    g.drawRect(x, 47, 41, 39);
                    x += 43;
                }
            }

            if (state == 54) {
                drawAbout(g);
            }

            if (state == 55) {
                drawCredits(g);
            }

            g.setColor(0);
            g.fillRect(0, 147, 128, 13);
            g.setColor(12045259);
            g.drawLine(0, 147, 128, 147);

            // The select icon is hidden for a locked car and during about and credits.
            switch (state) {
                case 2:
                    if (vehicles.isUnlocked(vehicles.selected)) {
                        SpriteImage.draw(g, selectIcon, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    break;

                case 54:
                case 55:
                    break;

                default:
                    SpriteImage.draw(g, selectIcon, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
            }

            SpriteImage.draw(g, backIcon, 0, 160, Graphics.LEFT | Graphics.BOTTOM);

            // The career intro panel is drawn last so it covers the menu.
            if (state == 21 && !careerIntroShown) {
                if (menuImages[0] != null && menuImages[1] != null) {
                    SpriteImage.draw(g, menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                    SpriteImage.draw(g, menuImages[1], 64, 3, Graphics.HCENTER | Graphics.TOP);
                }

                RaceScene.drawTranslucentPanel(g, -1608507360, 2, 23, 124, 85);
                textFont.setPalette(0);
                textFont.setSpacing(0);
                textFont.drawWrappedById(g, 49, 64, 66, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0);
                g.fillRect(0, 147, 128, 13);
                g.setColor(12045259);
                g.drawLine(0, 147, 128, 147);
                SpriteImage.draw(g, selectIcon, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
            }

            // The footer shows the name of the current screen, from its own row in menuItems.
            if (state != 55) {
                titleFont.setPalette(0);
                titleFont.drawString(g, itemText(state), 64, 149, Graphics.HCENTER | Graphics.TOP);
            }

            return;
        }

        // Startup screens: the title screen 56 blinks its prompt, the sound prompt 69 shows a
        // message box.
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(splashImages[1], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.fillRect(0, 0, 128, 27);
        SpriteImage.draw(g, menuImages[1], 64, 1, Graphics.HCENTER | Graphics.TOP);

        if (state == 56) {
            g.drawImage(splashImages[2], 0, 160, Graphics.LEFT | Graphics.BOTTOM);
            g.setColor(8663345);
            g.drawLine(0, 27, 128, 27);
            g.drawLine(0, 28, 128, 28);
            g.drawLine(0, 135, 128, 135);
            g.drawLine(0, 136, 128, 136);
            g.setColor(16743217);
            g.drawLine(0, 142, 128, 142);
            g.drawLine(0, 144, 128, 144);
            g.drawLine(0, 146, 128, 146);

            if ((timer & 4) == 0) {
                infoFont.drawLinesById(g, 54, 64, 138, Graphics.HCENTER | Graphics.TOP);
                return;
            }
        } else {
            RaceScene.drawMessageBox(g, StringTable.get(0, 135));
        }
    }

    /**
     * Clears every key flag and sets the number of frames during which new key callbacks are
     * ignored.
     */
    public static final void resetInput(int delay) {
        inputDelay = delay;
        keysHeld = 0;
        keysPressed = 0;
        previousKeyStates = 0;
        keyStates = 0;

        for (int i = 0; i < keyMap.length; i++) {
            keyMap[i][2] = 0;
            keyMap[i][3] = 0;
            keyMap[i][4] = 0;
            keyMap[i][5] = 0;
        }
    }

    /**
     * Tracks progress through cheatSequence outside the race; a key whose mask matches the next
     * entry advances it, any other key restarts.
     */
    final void checkCheat(int keyCode) {
        if (state == 7) {
            return;
        }

        if (System.currentTimeMillis() - cheatTime > 2000L && cheatTime != 0L) {
            cheatIndex = 0;
            cheatTime = 0L;
        }

        if ((keyMask(keyCode) & cheatSequence[cheatIndex]) != 0) {
            cheatIndex++;
            cheatTime = System.currentTimeMillis();

            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                cheatTime = 0L;
                return;
            }
        } else {
            cheatIndex = 0;
        }
    }

    /**
     * Ignored during the input delay, on the intro and loading screens and while hidden; otherwise
     * the key's pressed flag and mask are recorded for the next frame.
     */
    protected final synchronized void keyPressed(int keyCode) {
        if (inputDelay > 0) {
            return;
        }

        if (state != 57 && state != 6 && state != 58 && runState != 1) {
            int index;

            if ((index = keyIndex(keyCode)) < 0) {
                return;
            }

            keyMap[index][2] = 0;
            keyMap[index][3] = 0;
            keyMap[index][4] = 1;
            keysPressed |= keyMap[index][1];
            checkCheat(keyCode);
            keyPressCount++;
            return;
        }
    }

    /**
     * Only counts repeats in keyMap column 2; held-state is not changed.
     */
    protected final void keyRepeated(int keyCode) {
        if (runState == 1) {
            return;
        }

        if (inputDelay > 0) {
            return;
        }

        keyRepeatCount++;
        int index;

        if ((index = keyIndex(keyCode)) < 0) {
            return;
        }

        keyMap[index][2]++;
        keyMap[index][3] = 0;
    }

    /**
     * Records the release flag and mask; unlike keyPressed it is not filtered by state.
     */
    protected final synchronized void keyReleased(int keyCode) {
        if (runState == 1) {
            return;
        }

        if (inputDelay > 0) {
            return;
        }

        int index;

        if ((index = keyIndex(keyCode)) < 0) {
            return;
        }

        keyMap[index][2] = 0;
        keyMap[index][3] = 0;
        keyMap[index][5] = 1;
        keysReleased |= keyMap[index][1];
        keyReleaseCount++;
    }

    /**
     * Runs once per frame from update. A key pressed and released within one frame stays held for
     * that frame: with '5' (mask 32) tapped, keysHeld ends with 32 and keysReleased keeps 32, so
     * the next frame clears it unless it was consumed.
     */
    public final synchronized void processInput() {
        if (runState == 1) {
            return;
        }

        if (inputDelay > 0) {
            inputDelay--;
        }

        int tapped = keysPressed & keysReleased;
        keysHeld |= keysPressed | keysForced;
        keysHeld &= ~keysReleased;
        keysHeld |= tapped;
        keysPressed = 0;
        keysReleased = tapped;
        pollKeys();
    }

    /**
     * Mask -1 reports whether any key is held and never consumes; otherwise any matching bit
     * counts, and consuming clears every bit of the mask so one press is handled once.
     */
    public static final boolean isKeyPressed(int mask, boolean consume) {
        boolean pressed;

        if (mask == -1) {
            pressed = keysHeld != 0;
        } else if ((pressed = (keysHeld & mask) != 0) && consume) {
            keysHeld &= ~mask;
        }

        return pressed;
    }

    /**
     * Row of keyMap for a key code, or -1 for keys not in the table.
     */
    private static int keyIndex(int keyCode) {
        for (int i = 0; i < keyMap.length; i++) {
            if (keyCode == keyMap[i][0]) {
                return i;
            }
        }

        return -1;
    }

    private static int keyMask(int keyCode) {
        int index;

        if ((index = keyIndex(keyCode)) >= 0) {
            return keyMap[index][1];
        }

        return 0;
    }

    /**
     * Sends a press or release to the race when the bit changed between the last two getKeyStates
     * snapshots, and reports whether it did.
     */
    private boolean forwardKey(int mask, int keyCode) {
        if ((keyStates & mask) != 0) {
            if ((previousKeyStates & mask) == 0) {
                race.onKeyPressed(keyCode);
                return true;
            }
        } else if ((previousKeyStates & mask) != 0) {
            race.onKeyReleased(keyCode);
            return true;
        }

        return false;
    }

    /**
     * Passes key events to the race: during an unpaused race the GameCanvas state edges are
     * forwarded as digit key codes, and the callback flags of keyMap rows marked in column 6 are
     * dropped.
     */
    private void pollKeys() {
        if (runState == 1) {
            return;
        }

        if (inputDelay > 0) {
            return;
        }

        previousKeyStates = keyStates;
        keyStates = getKeyStates();
        int racing = 0;

        if (race != null && state == 7 && !race.paused) {
            racing = 1;

            // The GameCanvas bits are passed to the race as the digit key codes. Only scheme 0
            // forwards UP.
            if (controlScheme == 0) {
                forwardKey(LEFT_PRESSED, KEY_NUM4);
                forwardKey(RIGHT_PRESSED, KEY_NUM6);
                forwardKey(FIRE_PRESSED, KEY_NUM5);
                forwardKey(UP_PRESSED, KEY_NUM2);
                forwardKey(DOWN_PRESSED, KEY_NUM8);
                forwardKey(GAME_A_PRESSED, KEY_NUM7);
                forwardKey(GAME_B_PRESSED, KEY_NUM9);
            } else {
                forwardKey(LEFT_PRESSED, KEY_NUM4);
                forwardKey(RIGHT_PRESSED, KEY_NUM6);
                forwardKey(FIRE_PRESSED, KEY_NUM5);
                forwardKey(GAME_A_PRESSED, KEY_NUM7);
                forwardKey(DOWN_PRESSED, KEY_NUM8);
                forwardKey(GAME_B_PRESSED, KEY_NUM9);
            }
        }

        // Other flags reach the race whenever state is 7, including its pause menu, and are
        // cleared each frame either way.
        for (int i = 0; i < keyMap.length; i++) {
            if (racing != 0 && keyMap[i][6] > 0) {
                keyMap[i][5] = 0;
                keyMap[i][4] = 0;
            } else {
                if (keyMap[i][4] > 0) {
                    if (race != null && state == 7) {
                        race.onKeyPressed(keyMap[i][0]);
                    }

                    keyMap[i][4] = 0;
                }

                if (keyMap[i][5] > 0) {
                    if (race != null && state == 7) {
                        race.onKeyReleased(keyMap[i][0]);
                    }

                    keyMap[i][5] = 0;
                    keyMap[i][4] = 0;
                }
            }
        }
    }

    /**
     * Reads 12 sound entries from a pack that is not preloaded, so each entry is read from the
     * resource, and wraps each in a stream; players are made later by playSound.
     */
    public static final void loadSounds() {
        openPack("/Res/sounds", false);
        players = new Player[12];
        soundStreams = new ByteArrayInputStream[12];

        for (int i = 0; i < 12; i++) {
            try {
                byte[] data = readPackEntry(i, true);
                soundStreams[i] = new ByteArrayInputStream(data);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        closePack();
    }

    /**
     * One id closes just its player; the id 32767 goes through all 12 slots, stopping and closing
     * each player and rewinding its stream, and a failure in one slot skips the rest of that
     * slot's steps.
     */
    public static final void stopSound(int id) {
        // 32767 stops every sound
        if (id != 32767) {
            if (!isInvalidSound(id) && players != null && players[id] != null) {
                try {
                    players[id].close();
                    players[id] = null;
                    return;
                } catch (Exception exception) {
                    return;
                }
            }

            return;
        }

        for (int i = 0; i < 12; i++) {
            try {
                players[i].stop();
                players[i].close();
                players[i] = null;
                soundStreams[i].reset();
            } catch (Exception exception) {
            }
        }
    }

    private static boolean isInvalidSound(int id) {
        if (id >= 0 && id < 12) {
            return false;
        }

        return true;
    }

    /**
     * Only one sound plays at a time: all sounds stop and rewind first, then a MIDI player is
     * built from the stream, prefetched and started with the given loop count.
     */
    public static final void playSound(int id, int loops) {
        if (soundOn == 0) {
            return;
        }

        if (!isInvalidSound(id) && players != null && soundStreams[id] != null) {
            try {
                stopSound(32767);
                players[id] = Manager.createPlayer(soundStreams[id], "audio/midi");
                players[id].prefetch();
                players[id].setLoopCount(loops);
                players[id].start();
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
        }
    }

    /**
     * Player state of a playing sound, or -1 when sound is off or the slot is empty or out of
     * range.
     */
    public static final int soundState(int id) {
        if (soundOn == 0) {
            return -1;
        }

        if (!isInvalidSound(id) && players != null && players[id] != null) {
            return players[id].getState();
        }

        return -1;
    }

    /**
     * Pack layout: a 2-byte count N, N 4-byte offsets, then the data; entry i runs from offset i
     * to offset i + 1, so indices 0 to N - 2 are valid and an empty entry gives null.
     */
    private static byte[] readPackEntry(int index, boolean copy) {
        if (index >= 0 && index < packEntryCount - 1) {
            int size;

            if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
                return null;
            }

            if (packData != null) {
                if (copy) {
                    byte[] data = new byte[size];
                    System.arraycopy(packData, index, data, 0, size);
                    return data;
                }

                // Without copy the preloaded array itself is returned and shared with the pack.
                return packData[index];
            }

            // Without preload the resource is reopened and the header skipped: with N = 6 that is
            // 2 + 24 = 26 bytes plus the entry's offset.
            byte[] data = null;

            try {
                InputStream in = "a".getClass().getResourceAsStream(packPath);
                in.skip(2 + 4 * packEntryCount + packOffsets[index]);
                data = new byte[size];
                in.read(data);
                in.close();
            } catch (Exception exception) {
            }

            System.gc();
            return data;
        }

        return null;
    }

    /**
     * Reads the header little-endian; with preload the entries are read in order, since the data
     * follows the header in sequence, and empty entries stay null. Returns false on any failure.
     */
    private static boolean openPack(String path, boolean preload) {
        closePack();
        packPath = path;

        try {
            System.gc();
            InputStream in = "a".getClass().getResourceAsStream(path);
            System.gc();
            packEntryCount = in.read() & 0xff;
            packEntryCount += (in.read() & 0xff) << 8;
            packOffsets = new int[packEntryCount];

            for (int i = 0; i < packEntryCount; i++) {
                packOffsets[i] = in.read() & 0xff;
                packOffsets[i] += (in.read() & 0xff) << 8;
                packOffsets[i] += (in.read() & 0xff) << 16;
                packOffsets[i] += (in.read() & 0xff) << 24;
            }

            if (preload) {
                packData = new byte[packEntryCount][];

                for (int i = 0; i < packEntryCount - 1; i++) {
                    int size;

                    if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
                        packData[i] = new byte[size];
                        in.read(packData[i]);
                    }
                }
            }

            in.close();
            System.gc();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Drops all pack state so readPackEntry returns null until the next openPack.
     */
    private static void closePack() {
        packPath = null;
        packOffsets = null;
        packData = null;
        packEntryCount = 0;
        System.gc();
    }

    /**
     * Replaces string table 0 with the files for the current language, read into fixed buffers of
     * 4400 text bytes and 318 offset bytes with one read per file; any failure leaves the method
     * without loading.
     */
    private static void loadText() {
        System.out.println("Loading text");

        try {
            if (stringTable != null) {
                StringTable.clear(0);
                System.gc();
            }

            stringTable = new StringTable();
            System.gc();
            byte[] text = new byte[4400];
            byte[] offsets = new byte[318];
            String textPath = "";
            String offsetPath = "";

            switch (language) {
                case 0:
                    textPath = "/Res/STR_EN.bin";
                    offsetPath = "/Res/STR_EN.off";
                    break;

                case 1:
                    textPath = "/Res/STR_FR.bin";
                    offsetPath = "/Res/STR_FR.off";
                    break;

                case 2:
                    textPath = "/Res/STR_GE.bin";
                    offsetPath = "/Res/STR_GE.off";
                    break;

                case 3:
                    textPath = "/Res/STR_IT.bin";
                    offsetPath = "/Res/STR_IT.off";
                    break;

                case 4:
                    textPath = "/Res/STR_SP.bin";
                    offsetPath = "/Res/STR_SP.off";
                    break;

                default:
                    break;
            }

            InputStream textStream = "a".getClass().getResourceAsStream(textPath);
            textStream.read(text);
            textStream.close();
            InputStream offsetStream = "a".getClass().getResourceAsStream(offsetPath);
            offsetStream.read(offsets);
            offsetStream.close();
            StringTable.load(0, text, offsets);
            System.gc();
            System.out.println("TEXT LOADED");
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * The credits text is measured once and kept; it scrolls up from the bottom at scrollSpeed and
     * goBack runs after scrollOffset passes the text height plus 160.
     */
    private void drawCredits(Graphics g) {
        if (creditsText == null) {
            creditsText = StringTable.get(0, 156);
            textFont.setSpacing(0);
            textFont.measure(creditsText);
            creditsHeight = BitmapFont.textHeight + 160;
        }

        textFont.setSpacing(0);
        textFont.drawLines(g, creditsText, 67, 160 - scrollOffset, Graphics.HCENTER | Graphics.TOP);
        textFont.reset();
        scrollOffset += scrollSpeed;

        if (scrollOffset > creditsHeight) {
            goBack();
        }
    }

    /**
     * Rebuilt every frame: %v in string 157 is replaced with the MIDlet-Version property, and the
     * text scrolls and ends like the credits.
     */
    private void drawAbout(Graphics g) {
        aboutText = StringTable.get(0, 157);
        int index = aboutText.indexOf("%v");
        aboutText = aboutText.substring(0, index) + Asphalt3D.instance.getAppProperty("MIDlet-Version") + aboutText.substring(index + 2);
        textFont.setSpacing(-2);
        textFont.measure(aboutText);
        aboutHeight = BitmapFont.textHeight + 160;
        textFont.setSpacing(-2);
        textFont.drawLines(g, aboutText, 64, 160 - scrollOffset, Graphics.HCENTER | Graphics.TOP);
        textFont.reset();
        scrollOffset += scrollSpeed;

        if (scrollOffset > aboutHeight) {
            goBack();
        }
    }

    /**
     * Shows the next career race: the track image, event name, race number within the event and
     * mode description, plus the car reward while the next event is still locked.
     */
    private void drawEventIntro(Graphics g) {
        if (menuImages[0] != null && menuImages[2] != null) {
            SpriteImage.draw(g, menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
            SpriteImage.draw(g, menuImages[2], 128, 31, Graphics.RIGHT | Graphics.TOP);
        }

        RaceScene.drawTranslucentPanel(g, -1608507360, 2, 45, 124, 88);
        int first = eventRaceRange[currentEvent][0];
        int last = eventRaceRange[currentEvent][1];
        // For currentRace 4 in event 2 (races 3 to 5) this gives race 2 of 3.
        int raceNumber = currentRace - first + 1;
        int raceTotal = last - first + 1;
        Image image = null;

        try {
            image = Image.createImage("/Res/it0" + (raceSchedule[currentRace][1] + 1) + ".png");
        } catch (Exception exception) {
        }

        if (image != null) {
            g.drawImage(image, 2, 2, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(16777215);
        g.drawRect(2, 2, image.getWidth(), image.getHeight());
        titleFont.setPalette(1);
        titleFont.drawLines(g, StringTable.get(0, 121 + currentEvent), 84, 2 + image.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        infoFont.setPalette(1);
        infoFont.drawString(g, StringTable.get(0, 57) + raceNumber + "/" + raceTotal, 64, 51, Graphics.HCENTER | Graphics.TOP);
        String description = modeDescription(raceSchedule[currentRace][2]);
        textFont.setPalette(0);
        textFont.setSpacing(-1);
        textFont.measure(description);
        int height = BitmapFont.textHeight;
        textFont.drawLines(g, description, 64, 87, Graphics.HCENTER | Graphics.VCENTER);
        int car;

        if ((car = eventRewards[currentEvent][carColumn]) != -1 && !isNextEventUnlocked(currentEvent)) {
            String reward = StringTable.get(0, 58) + ":\n" + StringTable.get(0, 5 + car);
            infoFont.setPalette(1);
            infoFont.drawLines(g, reward, 64, 87 + height / 2 + 3, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Shows the track image, mode name and description before a race outside the career.
     */
    private void drawRaceIntro(Graphics g) {
        if (menuImages[0] != null && menuImages[2] != null) {
            SpriteImage.draw(g, menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
            SpriteImage.draw(g, menuImages[2], 128, 31, Graphics.RIGHT | Graphics.TOP);
        }

        RaceScene.drawTranslucentPanel(g, -1608507360, 2, 45, 124, 70);
        Image image = null;

        try {
            image = Image.createImage("/Res/it0" + (selectedTrack + 1) + ".png");
        } catch (Exception exception) {
        }

        if (image != null) {
            g.drawImage(image, 2, 2, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(16777215);
        g.drawRect(2, 2, image.getWidth(), image.getHeight());
        titleFont.setPalette(1);
        infoFont.setPalette(1);
        infoFont.drawString(g, modeName(raceMode), 64, 51, Graphics.HCENTER | Graphics.TOP);
        String description = modeDescription(raceMode);
        textFont.setPalette(0);
        textFont.setSpacing(0);
        textFont.drawLines(g, description, 64, 87, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Blinks the prompt in the bottom strip, four frames on and four off.
     */
    private void drawPressKey(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 144, 128, 16);

        if ((timer & 4) == 0) {
            infoFont.setPalette(0);
            infoFont.drawLinesById(g, 55, 64, 152, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Steps to the next column from 1 to 3 that holds a reward, wrapping; it uses currentEvent - 1
     * because the event has already advanced, and needs at least one reward in that row. For event
     * 2, row {0, -1, car, 27, 3}, page 1 steps to 2.
     */
    final void nextReward() {
        do {
            rewardPage++;

            if (rewardPage > modeColumn) {
                rewardPage = trackColumn;
            }
        } while (eventRewards[currentEvent - 1][rewardPage] == -1);
    }

    /**
     * Mirror of nextReward, stepping backwards through the same columns.
     */
    final void previousReward() {
        do {
            rewardPage--;

            if (rewardPage < trackColumn) {
                rewardPage = modeColumn;
            }
        } while (eventRewards[currentEvent - 1][rewardPage] == -1);
    }

    /**
     * Text for the current page: the track name from its state id, the car string 10 + car index,
     * or the mode name.
     */
    final String rewardText() {
        switch (rewardPage) {
            case 1:
                return trackName(eventRewards[currentEvent - 1][rewardPage]);

            case 2:
                return StringTable.get(0, 10 + eventRewards[currentEvent - 1][rewardPage]);

            case 3:
                return modeName(eventRewards[currentEvent - 1][rewardPage]);

            default:
                return StringTable.get(0, 50);
        }
    }

    /**
     * The track icon at id minus 41, the car's brand logo, or the same icon for any mode reward.
     */
    final SpriteImage rewardImage() {
        switch (rewardPage) {
            case 1:
                return trackIcons[eventRewards[currentEvent - 1][rewardPage] - 41];

            case 2:
                return brandLogos[eventRewards[currentEvent - 1][rewardPage]];

            case 3:
                return copChaseIcon;

            default:
                return null;
        }
    }

    /**
     * Rewards screen laid out below the title image of height h: a header band at h + 8 that is 24
     * high, then a 72-high band at h + 48 with the reward image and text.
     */
    private void drawRewards(Graphics g) {
        RaceScene.fillTranslucentRect(g, -1610597830, 0, menuImages[1].getHeight() + 8, 128, 24);
        g.setColor(12045259);
        g.drawLine(0, menuImages[1].getHeight() + 8, 128, menuImages[1].getHeight() + 8);
        g.setColor(12045259);
        g.drawLine(0, menuImages[1].getHeight() + 8 + 24, 128, menuImages[1].getHeight() + 8 + 24);
        infoFont.setPalette(0);
        infoFont.drawLinesById(g, 116 + currentEvent - 1, 64, menuImages[1].getHeight() + 8 + 12, Graphics.HCENTER | Graphics.VCENTER);
        RaceScene.fillTranslucentRect(g, -1610597830, 0, menuImages[1].getHeight() + 8 + 24 + 16, 128, 72);
        g.setColor(12045259);
        g.drawLine(0, menuImages[1].getHeight() + 8 + 24 + 16, 128, menuImages[1].getHeight() + 8 + 24 + 16);
        g.setColor(12045259);
        g.drawLine(0, menuImages[1].getHeight() + 8 + 24 + 16 + 72, 128, menuImages[1].getHeight() + 8 + 24 + 16 + 72);
        infoFont.setPalette(0);
        infoFont.drawString(g, StringTable.get(0, 60) + ":", 64, menuImages[1].getHeight() + 8 + 24 + 16 + 3, Graphics.HCENTER | Graphics.TOP);
        int top = menuImages[1].getHeight() + 8 + 24 + 16 + 3;

        // Paging arrows blink only when the finished event gave more than one reward.
        if ((timer & 4) != 0 && countRewards(currentEvent - 1) > 1) {
            g.setColor(16777215);
            int arrowY = top + 30;
            g.fillTriangle(24, arrowY, 29, arrowY + 5, 29, arrowY - 5);
            g.fillTriangle(104, arrowY, 99, arrowY + 5, 99, arrowY - 5);
        }

        SpriteImage image;

        if ((image = rewardImage()) != null) {
            SpriteImage.draw(g, image, 64, top + 30, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Text goes 3 pixels below the image, or 50 pixels lower when the page has no image.
        if (image != null) {
            top += 30 + image.getHeight() / 2 + 3;
        } else {
            top += 50;
        }

        infoFont.setPalette(0);
        infoFont.drawLines(g, rewardText(), 64, top, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        g.fillRect(0, 147, 128, 13);
        g.setColor(12045259);
        g.drawLine(0, 147, 128, 147);
        SpriteImage.draw(g, selectIcon, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
        textFont.setPalette(0);
        textFont.drawLinesById(g, 61, 0, 149, Graphics.LEFT | Graphics.TOP);
    }

    public static final int scaleTime(int value) {
        return 1000 * value / 1000;
    }
}
