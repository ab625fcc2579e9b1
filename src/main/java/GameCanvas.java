/*
 * Runs a whole full-screen MIDP puzzle game from one Canvas. run() repaints on a fixed frame
 * delay, and each paint() polls one queued key snapshot, then dispatches on the integer state to
 * advance and draw the current screen. nextState, prevState and the shared frame counter sequence
 * every screen change and its square-grid transition. Play keeps balls in a 100-slot array
 * threaded by a doubly linked list and places them on six linked boards that the arrow keys turn,
 * ending through checkLevelEnd into the level-end and results screens. Loaders spread asset
 * loading over frames, and progress, bests and rewards persist in record store "BA".
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, StringIds {
    /**
     * Screen being run by paint. Numbers in use: -1 logo, 1 sound prompt, 2 title, 3 main menu, 6
     * and 7 loaders, 8 mode menu, 10 statistics, 11 sound menu, 12 and 17 scrolling text, 14 and
     * 15 level maps, 16 rewards, 18 exit prompt, 111 play, 112 pause, 113 level intro, 114
     * results, 117 in-game text, 118 level end, 120 tutorial, 121 reward earned, 129 level loader.
     */
    public static int state;
    /**
     * Either 14 or 15, the map the player chose. 15 is the mode where bests are compared and
     * recorded, and returning from a level sets state back to this value.
     */
    public static int gameMode;
    /**
     * Frames since the current screen started. paint adds one at its end on every screen but the
     * pause menu (112), and screen changes reset it. Panels time their animations by it, and both
     * loaders treat it as a percentage.
     */
    public static int frame;
    /**
     * Zeroed each update just before currentCell.process(). drawGame shows the blinking warning
     * while it is above 4.
     */
    public static int dangerLevel;
    /**
     * Ring that drawRings highlights, as ringBounds[ringLevel - 1]; 0 highlights none.
     */
    public static int ringLevel;
    public static int auxCounter;
    public static int rowCount;
    /**
     * Frames between new balls during play; updateGame spawns one whenever frame % spawnInterval
     * is 0. For example 24 frames at the 80 ms frameDelay gives about one ball every 1.9 seconds.
     */
    public static int spawnInterval;
    // Pixels a falling ball moves per frame, and the equal neighbours after the first that clear a run.
    public static int step = 2;
    public static int matchLength = 2;
    public static int prevRingLevel;
    public static int lastTick;
    public static int combo;
    public static int remaining;
    public static AnimSprite ballBombSprite;
    public static AnimSprite resultSprite;
    public static AnimSprite talkerSprite;
    public static DataSprite tutorialSprite;
    /**
     * Ball storage of 100 slots. A slot's position is also its Piece.index, and prevLink, nextLink
     * and slotUsed describe the same slots.
     */
    public static Piece[] balls;
    public static int score;
    /**
     * Raised by one for each ball removeBall takes out. addRoundScore turns the current value into
     * points on every update.
     */
    public static int chainCount;
    /**
     * Effects that reached collectBox. For type 2 levels checkLevelEnd clears the level once this
     * reaches targetCount.
     */
    public static int collectedCount;
    public static int targetCount;
    /**
     * Balls removed this level, shown on the results panel.
     */
    public static int clearedBalls;
    public static int roundSetting;
    public static int comboDisplay;
    public static int comboShownAt;
    /**
     * Written by drawClock on every drawn game frame: time remaining on timed levels, elapsed time
     * on type 3 levels. checkLevelEnd reads it, so the timer only moves while the HUD is drawn.
     */
    public static int timeLeftMs;
    /**
     * One rectangle per ring as left, top, right, bottom, in the coordinates drawRings translates
     * by 42, 65. startRound widens each ring by 9 px per side horizontally and 6 px vertically, so
     * ring 0 is 47, 31, 80, 58 and ring 5 is 2, 1, 125, 88.
     */
    public static int[][] ringBounds;
    /**
     * Bombs in stock, shown as one digit and held at maxBombs when updateGame adds one.
     */
    public static int bombCount;
    public static int colorCount;
    public static int maxBombs;
    /**
     * Frames of charge toward the next bomb. updateGame adds one per frame and, on reaching
     * bombChargeMax, turns it into a bomb and restarts from 0. A value of -1 holds the charge
     * still.
     */
    public static int bombCharge;
    public static int bombChargeMax;
    /**
     * Set to 8 whenever a bomb is earned; drawHudLayer raises it on each drawn frame.
     */
    public static int bombFlash = -1;
    public static int attemptsLeft;
    /**
     * Five reward entries. Bits 8 and up hold the reward's string id, 12 plus its position. The
     * low byte is 1 once earned and is the only part saved and loaded.
     */
    public static int[] achievements;
    /**
     * Each menu array lists string ids. handleMenuInput decides actions by comparing the selected
     * id, so an id here also serves as the item's command.
     */
    public static final int[] mainMenuItems = {1, 2, 3, 4, 6, 7};
    /**
     * Used instead of mainMenuItems when moreGamesUrl is not "0". It adds item 5, which opens that
     * link.
     */
    public static final int[] fullMenuItems = {1, 2, 3, 4, 5, 6, 7};
    public static final int[] modeMenuItems = {8, 9, 10, 11};
    /**
     * Starts as five copies of the locked label 17. Entering the rewards screen overwrites entries
     * with the ids of earned rewards, and the change stays in this shared array.
     */
    public static final int[] rewardItems = {17, 17, 17, 17, 17};
    /**
     * Index 1 is rewritten in place to 19 or 23 to match the sound setting when the pause menu
     * opens or sound is toggled.
     */
    public static final int[] pauseMenuItems = {18, 23, 20, 21};
    public static final int[] soundOnItems = {19, 11};
    public static final int[] soundOffItems = {23, 11};
    public static final int[] exitMenuItems = {11, 22};
    /**
     * Slots are reused between screens. For example uiImages[5] is the map's row highlight on the
     * map and the time bar fill during play, so each loader reloads the slots it needs.
     */
    public static Image[] digitImages = new Image[20];
    public static Image[] uiImages = new Image[25];
    public static Image[] arrowImages = new Image[4];
    /**
     * Ring buffer of 50 movers. removeBall writes at effectIndex and wraps from 49 back to 0,
     * overwriting the oldest, and updateGame clears entries that reach collectBox.
     */
    public static Mover[] effects;
    public static int effectIndex;
    /**
     * The box every effect steers to. An effect inside it counts as collected.
     */
    public static final int[] collectBox = {0, 168, 10, 208};
    /**
     * Set when a round starts or resets. updateGame then recomputes ringColors from ringBalls, and
     * drawGame clears the flag after its next draw.
     */
    public static boolean ringColorsDirty;
    public static int[] ringColors;
    /**
     * Ball held by each ring, innermost first. removeBall shifts later entries down one place when
     * a held ball goes.
     */
    public static Piece[] ringBalls;
    public static int ringCount;
    public static int roundCounter;
    /**
     * While this is not -1 and ballBombSprite is not hidden, drawGame draws the bomb sprite at the
     * centre.
     */
    public static int activeBomb;
    /**
     * Vertical shift of the scrolling text panel. 5 shows the top, and more negative values scroll
     * toward the end, within limits set by drawScrollText.
     */
    public static int scrollOffset;
    public static boolean levelFailed;
    public static boolean levelCleared;
    /**
     * The menu currently shown and navigated. It points at one of the shared arrays, so edits
     * through it change that array.
     */
    public static int[] currentMenu;
    // Tutorial step, also the blink counter of the danger warning.
    public static int animStep;
    public static DataSprite cupSprite;
    private static ResourceStringReader textLoader = new ResourceStringReader();
    public static BitmapFont fontSmall;
    public static BitmapFont fontMenu;
    public static BitmapFont fontChrono;
    public static BitmapFont fontSmallP;
    /**
     * All interface text from txt.lang, indexed by the ids used throughout the menus, messages and
     * panels.
     */
    public static String[] strings;
    public static main midlet = null;
    /**
     * Prefix put in front of every resource name this class loads.
     */
    public static String resourcePath = "";
    // '#', '#', '*', '*' during play clears the level.
    public final int[] cheatKeys = {32768, 32768, 16384, 16384};
    /**
     * The per-round tables below are indexed by round 0 to 14, the value stored in a level's entry
     * [5]. startRound copies them into the live settings.
     */
    public static final int[] rowsPerRound = {5, 3, 3, 5, 3, 5, 5, 4, 3, 5, 4, 4, 5, 3, 3};
    public static final int[] spawnIntervals = {24, 36, 30, 18, 18, 15, 18, 18, 15, 12, 15, 12, 12, 15, 12};
    public static final int[] colorsPerRound = {5, 5, 5, 6, 6, 6, 6, 6, 5, 6, 6, 6, 5, 6, 5};
    public static final int[] bombChargePerRound = {100, 200, 150, 150, 150, 100, 200, 150, 150, 150, 200, 150, 200,
            100, 100};
    public static final int[] startBombs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] attemptsPerRound = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    public static final int[] roundTimesSec = {180, 240, 180, 240, 180, 240, 180, 180, 180, 240, 180, 180, 240, 180,
            180};
    public static final int[] targetsPerRound = {90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90};
    public static Graphics gfx;
    public static DirectGraphics directGfx;
    /**
     * How many keys of cheatKeys have matched in a row; any other key resets it.
     */
    public static int cheatProgress = 0;
    // Index of the reward just earned; while paused it holds the frame counter.
    public static int rewardIndex;
    public static boolean newRecord;
    public static boolean recordShown;
    /**
     * Screen that was left. Several screens check it to choose an entry animation or to decide
     * where the loader returns.
     */
    public static int prevState;
    /**
     * Pending screen, or -1 for none; screens act on it only when their animation finishes. The
     * values -3 and -4 are panel phases inside one screen: -3 grows the panel in and -4 shrinks it
     * out.
     */
    public static int nextState = -1;
    /**
     * Grids of 26 by 26 cells, 8 px each, covering the 208 by 208 screen. The spread transitions
     * keep each cell's square size here, and which cells were already updated in the current pass.
     */
    public static int[][] transitionSizes = null;
    public static boolean[][] transitionDone = null;
    /**
     * Lowest free ball slot, or -1 when all 100 are used.
     */
    public static int freeSlot;
    /**
     * listHead and listTail are the ends of the live-ball list. An empty list has head 0 and tail
     * -1.
     */
    public static int listHead;
    public static int listTail;
    /**
     * Neighbours of each slot in the live list, -1 at either end.
     */
    public static int[] prevLink;
    public static int[] nextLink;
    /**
     * 1 for a taken slot and -1 for a free one; spawnBall scans it for the next free slot.
     */
    public static int[] slotUsed;
    /**
     * A second singly linked order over the same slots, rebuilt by sortSlotsByOrder each drawn
     * frame.
     */
    private static int[] drawOrderNext;
    /**
     * First slot in draw order, or -1 when no ball has a non-negative order.
     */
    private static int drawOrderHead;
    public static Image backgroundImage;
    public static Image ballImage;
    public static Image scoreBarImage;
    public static Image midBallImage;
    public static Image menuBackground;
    public static Image logoImage;
    public static Image menuBackground2;
    public static Image sideImage;
    public static Image lightImage;
    public static Image bombEffectImage;
    public static Image offscreenImage;
    public static Image ballBombImage;
    /**
     * When set, the menu loader loads none of its assets and advances 10 percent a frame.
     */
    public static boolean skipLoading = false;
    /**
     * Five-entry queue of upcoming ball colours and sides. spawnBall uses the entry at
     * nextBallIndex, refills it at random and moves on, cycling from 0 to 4.
     */
    public static int[] nextColors = {0, 1, 2, 3, 4};
    public static int[] nextSides = {0, 0, 4, 3, 2};
    public static int nextBallIndex;
    /**
     * Link read from an application property at startup. "0" means none, which hides the
     * more-games item and places menu items 10 px lower.
     */
    public static String moreGamesUrl;
    public static String appVersion;
    /**
     * Index of the last started music player, -1 before any.
     */
    public static int currentTrack = -1;
    public static Player[] musicPlayers;
    public static int musicCounter;
    /**
     * shakeAmount is the current offset in pixels and shakeAxis picks horizontal (0) or vertical
     * (1). The offset's sign alternates with frame parity, and paint and drawGame each undo their
     * translation and count the amount down to 0.
     */
    public static boolean shaking;
    public static int shakeAmount;
    public static int shakeAxis;
    /**
     * One 100-byte save record: 6 bytes per level for 15 levels, 5 reward bytes and a 4-byte
     * record count, 99 bytes used.
     */
    public static byte[] saveBuffer = new byte[100];
    public static int recordCount;
    /**
     * Clip rectangles as x, y, width, height for the light over cell slots 0 to 4, one table per
     * turnDirection. drawCellLight adds 16 to x.
     */
    public static final int[][] lightClipsTurnRight = {{72, 112, 19, 26}, {95, 76, 12, 30}, {59, 76, 28, 36},
            {93, 106, 31, 13}, {87, 76, 8, 30}};
    public static final int[][] lightClipsStill = {{60, 108, 30, 15}, {96, 98, 27, 14}, {74, 76, 13, 32},
            {90, 112, 20, 27}, {87, 76, 9, 28}};
    public static final int[][] lightClipsTurnLeft = {{61, 106, 28, 16}, {93, 98, 31, 15}, {83, 76, 10, 30},
            {89, 113, 12, 29}, {93, 95, 18, 3}};
    public static Random random = new Random();
    /**
     * Per menu item: animation timer (negative while still waiting), current x and y, highlight
     * level 0 to 6 and resting y.
     */
    public static int[] itemTimers;
    public static int[] itemY;
    public static int[] itemX;
    public static int[] itemHighlight;
    public static int[] itemBaseY;
    public static boolean soundOn;
    public static boolean soundOnBeforeHide;
    /**
     * Animation kind chosen by startMenuAnim, which animateMenuItems follows until it sets
     * menuReady.
     */
    public static int menuAnimType;
    /**
     * Marquee offset for labels too wide to fit; drawMenuItems advances it one pixel a frame.
     */
    public static int[] itemScroll = new int[8];
    /**
     * False while a menu animation runs. Menu screens wait for true before acting on nextState,
     * and startMenuAnim does nothing while it is false.
     */
    public static boolean menuReady = true;
    public static int selectedItem;
    public static int previousItem;
    /**
     * Set when the pause menu was opened from the tutorial, so resuming returns to state 120
     * instead of play.
     */
    public static boolean returnToTutorial = false;
    /**
     * Horizontal scroll of the bottom bar text. It drops 2 px per frame and resets once the text
     * has passed.
     */
    public static int tickerOffset;
    public static int resultSpriteY = 208;
    public static int barY = 165;
    public static int barHeight = 16;
    public static int talkerX = 188;
    public static int talkerY = 208;
    public static int messageId;
    /**
     * talkerMode selects the talker's pair of animations. typedChars grows by 2 a frame up to the
     * message length, and reaching the end plays animation 0.
     */
    public static int talkerMode;
    public static int typedChars;
    /**
     * Copy of the message used on the map screens, where drawBottomBar replaces placeholders.
     */
    public static String messageText;
    /**
     * Scroll of the stripe pattern in the progress bar, from 0 to 118.
     */
    public static int stripeOffset = 0;
    /**
     * Frame of the collect pulse: 3 is idle, and 0 to 2 play it as drawProgressBar advances one
     * per frame.
     */
    public static int pulseFrame = 3;
    /**
     * Current and target map scroll; drawLevelMap moves the current values 20 px a frame toward
     * the targets.
     */
    public static int mapOffsetX = 0;
    public static int mapOffsetY = 41;
    public static int mapTargetX;
    public static int mapTargetY = 41;
    // Per level: [0] x, [1] y, [2] type, [3] 0 open / 1 locked / 2 done, [4] text, [5] round, [6] best, [7] wins.
    public static int[][][] levels = new int[8][][];
    // Levels unlocked by each level, encoded as row << 8 | column.
    public static int[][][] levelLinks;
    /**
     * Count of all levels, summed over rows by initLevelGrid: 15.
     */
    public static int levelTotal;
    // Selected level as row << 8 | column.
    public static int selectedLevel;
    /**
     * Play time in ms. drawClock advances it only in state 111, by the wall-clock time since
     * lastTimeMs.
     */
    public static long elapsedMs;
    public static long lastTimeMs;
    /**
     * Round length in ms, from roundTimesSec.
     */
    public static int timeLimitMs;
    public static int flickerFrame;
    public static Board[] cells;
    public static Board currentCell;
    /**
     * 1 or -1 after a turn key this frame, else 0. It selects the light clip table and the light
     * image offset, and drawCellLights resets it.
     */
    public static int turnDirection;
    /**
     * keysHeld is the mask now down and keysPressed the bits that went down this frame.
     * keysDoubleTap is a key pressed again within 4 frames, with lastPressed and pressAge tracking
     * that window. keyState is the live mask kept by key events.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysDoubleTap;
    public static int lastPressed;
    public static int pressAge;
    public static int keyState;
    /**
     * Ring buffer carrying key masks from the event thread to paint. One slot always stays empty,
     * so it holds 5.
     */
    private static int[] keyQueue = new int[6];
    private static int queueWrite;
    private static int queueRead;
    /**
     * Target milliseconds per frame for run: 80 ms, or 12.5 frames a second.
     */
    public static int frameDelay = 80;
    /**
     * run leaves its loop and quits once this is true. Both the exit prompt and the more-games
     * item toggle it.
     */
    public static boolean quitRequested;
    public static long frameStart;

    /**
     * Keeps the MIDlet for properties, platform requests and quitting, and takes the whole screen.
     */
    public GameCanvas(main owner) {
        midlet = owner;
        setFullScreenMode(true);
    }

    /**
     * Loads what the first screens need and sets gameplay defaults, then starts at the logo screen
     * (-1). The more-games and version properties are read before the level grid and music. An
     * IOException in the image loads skips the rest of that block, including the reward setup.
     * Fonts and text load afterwards, outside that try.
     */
    public static void initialize() {
        try {
            logoImage = Image.createImage(new StringBuffer().append(resourcePath).append("/logo.png").toString());
            uiImages[6] = Image.createImage(new StringBuffer().append(resourcePath).append("/load1.png").toString());
            uiImages[7] = Image.createImage(new StringBuffer().append(resourcePath).append("/load2.png").toString());
            readMoreGamesUrl();
            getAppVersion();
            initLevelGrid();
            loadMusic();
            achievements = new int[5];
            for (int i = 0; i < 5; i++) {
                // + binds before <<, so entry i holds (12 + i) << 8: the string id in the high
                // bits with the earned byte 0, for example 3072 for the first.
                achievements[i] = 12 + i << 8;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        itemHighlight = new int[10];
        itemTimers = new int[10];
        itemY = new int[10];
        itemX = new int[10];
        // The four results are discarded; the calls only advance the shared Random.
        randomRange(0, 168);
        randomRange(0, 168);
        randomRange(0, 168);
        randomRange(0, 168);
        bombCount = 0;
        rowCount = 3;
        spawnInterval = 30;
        colorCount = 7;
        bombChargeMax = 40;
        maxBombs = 9;
        attemptsLeft = 3;
        ringCount = 6;
        balls = new Piece[100];
        effects = new Mover[50];
        strings = textLoader.readStringArray(new StringBuffer().append(resourcePath).append("/txt.lang").toString());
        fontSmall = new BitmapFont(new DataInputStream("".getClass()
                .getResourceAsStream(new StringBuffer().append(resourcePath).append("/fontSmall.ssf").toString())), 548);
        fontMenu = new BitmapFont(new DataInputStream("".getClass()
                .getResourceAsStream(new StringBuffer().append(resourcePath).append("/fontMenu.ssf").toString())), 1033);
        fontChrono = new BitmapFont(new DataInputStream("".getClass()
                .getResourceAsStream(new StringBuffer().append(resourcePath).append("/fontCrono.ssf").toString())), 332);
        fontSmallP = new BitmapFont(new DataInputStream("".getClass()
                .getResourceAsStream(new StringBuffer().append(resourcePath).append("/fontSmall_p.ssf").toString())),
                1066);
        // The logo screen ends with a closing spread, so its grid is prepared here.
        initClosingSpread();
        state = -1;
    }

    /**
     * Turns a row << 8 | column code into the level's position in row-major order over levels,
     * used to index the per-level text tables. For example row 2, column 1 gives 1 + 2 + 1 = 4. A
     * code matching no level gives 14, the last position.
     */
    private static int indexOfNode(int node) {
        int row = node >> 8;
        int column = node & 0xf;
        int index = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < levels[i].length; j++) {
                if (i == row && j == column) {
                    return index;
                }
                index++;
            }
        }
        return 14;
    }

    /**
     * Builds a fresh set of boards and an empty ball list, then loads the round's settings from
     * the per-round tables. attemptsLeft is one less than the table value, and a 180-second round
     * sets timeLimitMs and timeLeftMs to 180000. Rings and their colours reset to the two
     * alternating shades, and every effect is cleared.
     */
    private static void startRound(int round) {
        initRotateCells();
        resetSlots();
        newRecord = false;
        ringColorsDirty = true;
        bombCount = startBombs[round];
        rowCount = rowsPerRound[round];
        spawnInterval = spawnIntervals[round];
        colorCount = colorsPerRound[round];
        bombChargeMax = bombChargePerRound[round];
        maxBombs = 9;
        attemptsLeft = attemptsPerRound[round] - 1;
        timeLimitMs = timeLeftMs = roundTimesSec[round] * 1000;
        ringBounds = new int[ringCount][4];
        bombCharge = 0;
        targetCount = targetsPerRound[round];
        score = 0;
        roundSetting = 5;
        effectIndex = 0;
        ringLevel = 0;
        roundCounter = 0;
        frame = -1;
        comboDisplay = 0;
        frame = -1;
        for (int i = 0; i < ringCount; i++) {
            ringBounds[i][0] = 56 - (i + 1) * 9;
            ringBounds[i][1] = 37 - (i + 1) * 6;
            ringBounds[i][2] = 68 + (i + 1) * 9 + 3;
            ringBounds[i][3] = 49 + (i + 1) * 6 + 3;
        }
        ringColors = new int[ringCount];
        ringBalls = new Piece[ringCount];
        for (int i = 0; i < ringCount; i++) {
            ringColors[i] = i % 2 == 0 ? 6845322 : 9936820;
        }
        // Leaves frame at 0; paint's own increment follows, so the next frame sees 1.
        frame = 0;
        for (int i = 0; i < 50; i++) {
            effects[i] = null;
        }
    }

    /**
     * Clears the per-attempt counters and flags and empties the ball list, before a retry or a
     * return to the menus. frame is left at -1 so the increment at the end of paint brings it to
     * 0.
     */
    private static void resetLevel() {
        for (int i = 0; i < 6; i++) {
            cells = null;
        }
        resetSlots();
        score = 0;
        ringCount = 6;
        selectedItem = 0;
        frame = 0;
        collectedCount = 0;
        clearedBalls = 0;
        bombCharge = 0;
        ringColors = new int[ringCount];
        ringBalls = new Piece[ringCount];
        for (int i = 0; i < ringCount; i++) {
            ringColors[i] = i % 2 == 0 ? 6845322 : 9936820;
        }
        ringColorsDirty = true;
        elapsedMs = 0L;
        dangerLevel = 0;
        frame = -1;
        levelFailed = false;
        levelCleared = false;
        recordShown = false;
        animStep = 0;
    }

    /**
     * Runs one frame. It wraps the Graphics for flipped drawing, takes one key snapshot, applies
     * the shake offset, runs the current screen's logic and drawing, removes the shake offset and
     * advances frame. Every screen reads keys through wasPressed, so input is only valid after
     * pollKeys here.
     */
    public final void paint(Graphics graphics) {
        gfx = graphics;
        directGfx = DirectUtils.getDirectGraphics(graphics);
        pollKeys();
        // Shifts everything drawn this frame by shakeAmount along shakeAxis, positive on even
        // frames and negative on odd; the matching block after the switch reverses it.
        if (shaking) {
            if (frame % 2 == 0) {
                if (shakeAxis == 0) {
                    gfx.translate(shakeAmount, 0);
                } else {
                    gfx.translate(0, shakeAmount);
                }
            } else if (shakeAxis == 0) {
                gfx.translate(-shakeAmount, 0);
            } else {
                gfx.translate(0, -shakeAmount);
            }
        }
        switch (state) {
            // Logo. After 50 frames or any key a closing spread starts with frame reset, and 28
            // frames later the sound prompt (1) takes over.
            case -1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 208, 208);
                graphics.drawImage(logoImage, 104, 104, 3);
                if (nextState != 1 && (frame > 50 || anyKeyPressed())) {
                    nextState = 1;
                    frame = 0;
                }
                if (nextState == 1) {
                    drawClosingSpread(graphics);
                    if (frame > 28) {
                        state = nextState;
                        nextState = -1;
                    }
                }
                break;
            // Sound prompt. 81920 is the left soft key or star and turns sound on; 163840 is the
            // right soft key or pound and turns it off. Either goes to the startup loader (7).
            case 1:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 208, 208);
                    graphics.setColor(16777215);
                    fontMenu.drawInBox(gfx, strings[67], 5, 0, 198, 208, 3);
                    drawStatusBar(60, 61);
                    if (wasPressed(81920)) {
                        soundOn = true;
                        changeScreen(7);
                        break;
                    }
                    if (wasPressed(163840)) {
                        soundOn = false;
                        changeScreen(7);
                    }
                    break;
                }
            // Title. The prompt text shows while frame % 17 > 4, that is 12 of every 17 frames.
            // After 28 frames any key starts a closing spread toward the menu loader (6), which
            // takes over once frame passes 30 and drops the title background.
            case 2:
                graphics.drawImage(menuBackground2, 0, 0, 0);
                if (frame % 17 > 4) {
                    fontSmall.drawInBox(gfx, strings[68], 0, 175, 204, 208, 17);
                }
                if (prevState == 7) {
                    drawOpeningSpread(graphics);
                } else if (nextState == 6) {
                    drawClosingSpread(graphics);
                    if (frame > 30) {
                        state = nextState;
                        nextState = -1;
                        frame = 0;
                        menuBackground2 = null;
                    }
                }
                if (anyKeyPressed() && nextState != 6 && frame > 28) {
                    changeScreen(6);
                }
                break;
            // Main menu. While items animate nothing else happens. Once menuReady, a pending
            // nextState is applied with the setup its target needs, and only when none is pending
            // are the items drawn and input read.
            case 3:
                drawMenuBackground();
                if (!menuReady) {
                    animateMenuItems(menuAnimType, currentMenu);
                } else if (menuReady) {
                    if (nextState == 8) {
                        state = nextState;
                        nextState = -1;
                        currentMenu = modeMenuItems;
                        startMenuAnim(0);
                        showTextMessage(31);
                        break;
                    }
                    if (nextState == 10 || nextState == 17 || nextState == 12) {
                        state = nextState;
                        nextState = -1;
                        break;
                    }
                    if (nextState == 11) {
                        state = nextState;
                        nextState = -1;
                        if (soundOn) {
                            currentMenu = soundOnItems;
                        } else {
                            currentMenu = soundOffItems;
                        }
                        startMenuAnim(4);
                        break;
                    }
                    if (nextState == 18) {
                        currentMenu = exitMenuItems;
                        state = nextState;
                        nextState = -1;
                        selectedItem = 0;
                        startMenuAnim(6);
                        break;
                    }
                    if (nextState != -1) {
                        state = nextState;
                        nextState = -1;
                        break;
                    }
                    drawMenuItems(currentMenu);
                    drawBottomBar();
                    drawStatusBar(62, -1);
                    handleMenuInput();
                    drawStatusBar(62, -1);
                }
                // Coming from the loader, the opening spread uncovers the menu during its first 28
                // frames.
                if (prevState == 6 && frame < 28) {
                    drawOpeningSpread(graphics);
                }
                tickMenuItems();
                break;
            case 6:
                // loadNextAsset returns true only once loading is done. Coming back from results
                // (114), a reward (121) or a failed level left with the right soft key (118)
                // returns to the map for the current gameMode, and anything else goes to the main
                // menu.
                if (loadNextAsset()) {
                    if (prevState != 114 && prevState != 121 && prevState != 118) {
                        changeScreen(3);
                        break;
                    }
                    mapOffsetX = 0;
                    mapOffsetY = 208;
                    prevState = state;
                    nextState = -1;
                    state = gameMode;
                    chooseLevelMessage();
                }
                break;
            // Startup loader. Menu images load on frames 1 to 3 and the bar counts up one per
            // frame; from frame 10 it adds 5 more per frame. Once past 100 the title (2) starts
            // with looping music track 0.
            case 7:
                try {
                    if (frame == 1) {
                        logoImage = null;
                        uiImages[11] = null;
                        menuBackground = Image.createImage(new StringBuffer().append(resourcePath).append("/menubg.png")
                                .toString());
                    } else if (frame == 2) {
                        Image.createImage(new StringBuffer().append(resourcePath).append("/title.png").toString());
                    } else if (frame == 3) {
                        menuBackground2 = Image.createImage(new StringBuffer().append(resourcePath)
                                .append("/menubg2.png").toString());
                    } else if (frame < 100 && frame > 9) {
                        frame += 5;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                drawLoadingBar(frame);
                if (frame > 100) {
                    changeScreen(2);
                    playMusic(0, -1);
                }
                break;
            // Mode menu, drawn 15 px lower. Leaving to 3 picks the main menu variant, leaving to
            // 16 fills rewardItems with earned reward names, and leaving to 14 or 15 opens that
            // map scrolled in from below (mapOffsetY 208) with its message.
            case 8:
                drawMenuBackground();
                if (menuReady) {
                    if (nextState == 3) {
                        if (!moreGamesUrl.equals("0")) {
                            currentMenu = fullMenuItems;
                        } else {
                            currentMenu = mainMenuItems;
                        }
                        startMenuAnim(2);
                        frame = 0;
                        prevState = state;
                        state = nextState;
                        nextState = -1;
                        selectedItem = 0;
                        showTextMessage(selectedItem + 24);
                    } else if (nextState == 16) {
                        currentMenu = rewardItems;
                        // Earned entries (low byte non-zero) replace the locked label with the
                        // string id kept in bits 8 to 15.
                        for (int i = 0; i < currentMenu.length; i++) {
                            if ((achievements[i] & 0xff) != 0) {
                                currentMenu[i] = achievements[i] >> 8 & 0xff;
                            }
                        }
                        startMenuAnim(2);
                        showTextMessage(36);
                        prevState = state;
                        state = nextState;
                        nextState = -1;
                    } else if (nextState != 14 && nextState != 15) {
                        graphics.translate(0, 15);
                        drawMenuItems(currentMenu);
                        graphics.translate(0, -15);
                        drawBottomBar();
                        drawStatusBar(62, -1);
                        handleMenuInput();
                    } else {
                        mapOffsetX = 0;
                        mapOffsetY = 208;
                        prevState = state;
                        state = nextState;
                        nextState = -1;
                        chooseLevelMessage();
                    }
                } else {
                    graphics.translate(0, 15);
                    animateMenuItems(menuAnimType, currentMenu);
                    graphics.translate(0, -15);
                }
                tickMenuItems();
                break;
            // Statistics. The panel grows over 15 frames, and on leaving it shrinks for 8 frames
            // before the main menu returns. Text is drawn once frame passes 15.
            case 10:
                drawMenuBackground();
                if (nextState == -1 && frame <= 15) {
                    drawInsetPanel(26, 5, 156, 165, frame);
                    break;
                }
                if (nextState == 3) {
                    drawSlidingPanel(26, 5, 156, 165, frame);
                    if (frame > 8) {
                        changeScreen(3);
                        nextState = -1;
                    }
                    break;
                }
                if (frame > 15) {
                    drawPanel(26, 5, 156, 165);
                    fontSmallP.drawInBox(gfx, strings[69], 31, 12, 156, fontMenu.height, 20);
                    fontSmall.drawInBox(gfx, strings[70], 31, 29, 156, fontMenu.height, 20);
                    fontSmallP.drawInBox(gfx, strings[71], 31, 46, 156, fontMenu.height, 20);
                    fontSmall.drawInBox(gfx, strings[72], 31, 63, 156, fontMenu.height, 20);
                    fontSmallP.drawInBox(gfx, strings[73], 31, 80, 156, fontMenu.height, 20);
                    fontSmallP.drawInBox(gfx, strings[74], 31, 97, 156, fontMenu.height, 20);
                    // Counts levels with status 2, completed.
                    int completed = 0;
                    for (int i = 0; i < levels.length; i++) {
                        for (int j = 0; j < levels[i].length; j++) {
                            if (levels[i][j][3] != 1 && levels[i][j][3] == 2) {
                                completed++;
                            }
                        }
                    }
                    // Out of levelTotal (15) levels, for example 7 done -> 46%.
                    int percent = completed * 100 / levelTotal;
                    fontSmall.drawInBox(gfx, new StringBuffer().append(percent).append("%").toString(), 155, 29, 156,
                            fontMenu.height, 20);
                    fontSmall.drawInBox(gfx, new StringBuffer().append(completed).append("/").append(levelTotal)
                            .toString(), 151, 48, 156, fontMenu.height, 20);
                    fontSmall.drawInBox(gfx, new StringBuffer().append(recordCount).append("").toString(), 166, 82,
                            156, fontMenu.height, 20);
                    // Lists the name of each earned reward, 10 px apart.
                    for (int i = 0; i < achievements.length; i++) {
                        if ((achievements[i] & 0xf) != 0) {
                            fontSmall.drawInBox(graphics, new StringBuffer().append(" ").append(strings[12 + i])
                                    .toString(), 36, 110 + i * 10, 156, 145, 20);
                        }
                    }
                    drawBottomBar();
                    handleMenuInput();
                    drawStatusBar(-1, 63);
                }
                break;
            // Sound menu, drawn 20 px lower. Leaving returns to the main menu with the sound item
            // (index 2) selected.
            case 11:
                drawMenuBackground();
                if (menuReady) {
                    if (nextState == 3) {
                        if (!moreGamesUrl.equals("0")) {
                            currentMenu = fullMenuItems;
                        } else {
                            currentMenu = mainMenuItems;
                        }
                        startMenuAnim(2);
                        prevState = state;
                        state = nextState;
                        selectedItem = 2;
                        showTextMessage(selectedItem + 24);
                        nextState = -1;
                        break;
                    }
                    graphics.translate(0, 20);
                    drawMenuItems(currentMenu);
                    graphics.translate(0, -20);
                    drawBottomBar();
                    tickMenuItems();
                    handleMenuInput();
                    drawStatusBar(62, -1);
                    break;
                }
                graphics.translate(0, 20);
                animateMenuItems(menuAnimType, currentMenu);
                graphics.translate(0, -20);
                break;
            // Credits. The panel grows while nothing is pending, and on a pending 3 it shrinks and
            // the main menu returns. The scrolling text and input start after frame 15.
            case 12:
                drawMenuBackground();
                if (nextState == -1) {
                    drawInsetPanel(26, 20, 156, 145, frame);
                } else if (nextState == 3) {
                    drawSlidingPanel(26, 20, 156, 145, frame);
                    if (frame > 8) {
                        changeScreen(3);
                        showTextMessage(29);
                        nextState = -1;
                    }
                }
                if (frame > 15) {
                    drawScrollText();
                    drawBottomBar();
                    handleMenuInput();
                    drawStatusBar(-1, 63);
                }
                break;
            // Level maps for both modes. Once the loader (129) is pending, the map stops drawing
            // after 28 frames, when the closing spread covers it, and the loader takes over after
            // 31. Leaving for the mode menu waits 20 frames for the side panel to slide away.
            case 14:
            case 15:
                if (nextState != 129 || frame < 28) {
                    drawLevelMap(graphics);
                    if (frame > 21) {
                        drawBottomBar();
                    }
                    drawStatusBar(62, 63);
                }
                if (frame > 20 && nextState == 8) {
                    currentMenu = modeMenuItems;
                    startMenuAnim(0);
                    prevState = state;
                    state = nextState;
                    nextState = -1;
                    // Reselects the mode that was open: 14 gives item 0 and 15 gives item 1.
                    selectedItem = gameMode - 14;
                    showTextMessage(selectedItem + 31);
                    break;
                }
                if (nextState == 129 && frame > 31) {
                    frame = 0;
                    prevState = state;
                    state = nextState;
                    break;
                }
                if (nextState == 129 && frame <= 31) {
                    drawClosingSpread(graphics);
                    break;
                }
                if (nextState != 8) {
                    handleMapInput();
                }
                break;
            // Rewards list, drawn unshifted; the right soft key animates back to the mode menu.
            case 16:
                drawMenuBackground();
                if (menuReady) {
                    if (nextState == 8) {
                        currentMenu = modeMenuItems;
                        startMenuAnim(2);
                        prevState = state;
                        state = nextState;
                        selectedItem = 2;
                        showTextMessage(selectedItem + 31);
                        nextState = -1;
                        break;
                    }
                    graphics.translate(0, 0);
                    drawMenuItems(currentMenu);
                    graphics.translate(0, 0);
                    drawBottomBar();
                    tickMenuItems();
                    handleMenuInput();
                    drawStatusBar(-1, 63);
                    break;
                }
                graphics.translate(0, 0);
                animateMenuItems(menuAnimType, currentMenu);
                graphics.translate(0, 0);
                break;
            // Scrolling text from strings[75], handled like the credits but returning with message
            // 27.
            case 17:
                drawMenuBackground();
                if (nextState == -1) {
                    drawInsetPanel(26, 20, 156, 145, frame);
                } else if (nextState == 3) {
                    drawSlidingPanel(26, 20, 156, 145, frame);
                    if (frame > 8) {
                        changeScreen(3);
                        showTextMessage(27);
                        nextState = -1;
                    }
                }
                if (frame > 15) {
                    drawScrollText();
                    drawBottomBar();
                    handleMenuInput();
                    drawStatusBar(-1, 63);
                }
                break;
            // Exit prompt, drawn 20 px lower. Returning to the main menu selects its last item.
            case 18:
                drawMenuBackground();
                if (menuReady) {
                    if (nextState == 3) {
                        if (!moreGamesUrl.equals("0")) {
                            currentMenu = fullMenuItems;
                        } else {
                            currentMenu = mainMenuItems;
                        }
                        startMenuAnim(2);
                        prevState = state;
                        state = nextState;
                        nextState = -1;
                        selectedItem = currentMenu.length - 1;
                        showTextMessage(30);
                        break;
                    }
                    graphics.translate(0, 20);
                    drawMenuItems(currentMenu);
                    graphics.translate(0, -20);
                    tickMenuItems();
                    drawStatusBar(62, -1);
                    handleMenuInput();
                    break;
                }
                graphics.translate(0, 20);
                animateMenuItems(menuAnimType, currentMenu);
                graphics.translate(0, -20);
                break;
            // Play. The test cheatProgress++ >= 3 sees the count before it rises, so the fourth
            // matching key sets levelCleared. The right soft key pauses and keeps frame in
            // rewardIndex so that resuming restores it.
            case 111:
                if (wasPressed(cheatKeys[cheatProgress])) {
                    if (cheatProgress++ >= 3) {
                        levelCleared = true;
                        cheatProgress = 0;
                    }
                } else if (anyKeyPressed()) {
                    cheatProgress = 0;
                }
                if (wasPressed(131072)) {
                    rewardIndex = frame;
                    changeScreen(112);
                }
                // Logic runs before drawing, so checkLevelEnd sees the time that drawClock wrote
                // on the previous frame.
                updateGame();
                drawGame();
                graphics.setClip(0, 0, 208, 208);
                graphics.drawImage(uiImages[22], 192, 206, 40);
                break;
            // Pause menu over the frozen game. frame does not advance here except through the
            // explicit increment during the closing spread. Resuming goes back to play with the
            // saved frame, or to the tutorial when it was paused from there, and 117 opens the
            // scrolling text.
            case 112:
                drawGame();
                if (menuReady) {
                    if (nextState == 111) {
                        if (returnToTutorial) {
                            state = 120;
                            prevState = 112;
                            nextState = -1;
                            returnToTutorial = false;
                        } else {
                            prevState = state;
                            state = nextState;
                            nextState = -1;
                            frame = rewardIndex;
                        }
                    } else {
                        graphics.translate(0, 20);
                        drawMenuItems(currentMenu);
                        graphics.translate(0, -20);
                        if (nextState == 6) {
                            drawClosingSpread(graphics);
                            if (frame > 30) {
                                selectedItem = 0;
                                state = nextState;
                                nextState = -1;
                                frame = 0;
                                break;
                            }
                            frame++;
                        } else if (nextState == 117) {
                            state = nextState;
                            nextState = -1;
                            frame = 0;
                        }
                    }
                } else {
                    graphics.translate(0, 20);
                    animateMenuItems(menuAnimType, currentMenu);
                    graphics.translate(0, -20);
                }
                tickMenuItems();
                if (menuReady && nextState != 6) {
                    handleMenuInput();
                }
                drawStatusBar(62, -1);
                break;
            // Level intro. An opening spread plays for 28 frames, then the panel grows for 15
            // frames (-3) and waits showing the level text. Fire or either soft key (1245184)
            // shrinks it for 15 frames (-4) before play. Resetting lastTimeMs at that point keeps
            // the intro out of elapsedMs.
            case 113:
                drawGame();
                if (nextState == 113 && frame < 28) {
                    drawOpeningSpread(graphics);
                    break;
                }
                if (nextState == 113 && frame >= 28) {
                    nextState = -3;
                    frame = 0;
                    break;
                }
                if (nextState == -3 && frame < 15) {
                    drawInsetPanel(26, 65, 156, 80, frame);
                    break;
                }
                if (nextState == -3 && frame >= 15) {
                    nextState = -1;
                    drawPanel(26, 65, 156, 80);
                    talkerSprite.play(0);
                    break;
                }
                if (nextState == -4 && frame < 15) {
                    drawSlidingPanel(26, 65, 156, 80, frame);
                    break;
                }
                if (nextState == -4 && frame >= 15) {
                    nextState = -1;
                    state = 111;
                    frame = -1;
                    lastTimeMs = System.currentTimeMillis();
                    break;
                }
                drawPanel(26, 65, 156, 80);
                if (gameMode == 15) {
                    fontSmall.drawInBox(gfx, strings[StringIds.RECORD_TEXTS[indexOfNode(selectedLevel)]], 31, 65, 146,
                            80, 3);
                } else {
                    fontSmall.drawInBox(gfx, strings[StringIds.LEVEL_TEXTS[indexOfNode(selectedLevel)]], 31, 65, 146,
                            80, 3);
                }
                drawStatusBar(62, -1);
                if (wasPressed(1245184)) {
                    nextState = -4;
                    frame = 0;
                }
                break;
            // Results. After the grow phase a result animation is picked by score: 10000 or more,
            // 5000 or more, otherwise the talker's. The first fire press marks the record shown
            // with a shake. The next shows a newly earned reward (121) or closes to the menu
            // loader, which returns to the map.
            case 114:
                drawGame();
                if (nextState == 6) {
                    drawResultsPanel();
                    drawClosingSpread(gfx);
                    if (frame < 30) {
                        break;
                    }
                    prevState = state;
                    state = nextState;
                    nextState = -1;
                    frame = 0;
                    break;
                }
                if (nextState == -3 && frame <= 15) {
                    drawInsetPanel(26, 20, 156, 145, frame);
                    break;
                }
                if (nextState == -3 && frame > 15) {
                    drawInsetPanel(26, 20, 156, 145, frame);
                    nextState = -1;
                    frame = 0;
                    if (score >= 10000) {
                        resultSprite.play(3);
                        break;
                    }
                    if (score >= 5000) {
                        resultSprite.play(1);
                        break;
                    }
                    talkerSprite.play(2);
                    break;
                }
                if (nextState == -4 && frame < 15) {
                    drawSlidingPanel(26, 20, 156, 145, frame);
                    break;
                }
                if (nextState == -4 && frame >= 15) {
                    prevState = state;
                    state = 121;
                    nextState = -1;
                    frame = 0;
                    break;
                }
                drawResultsPanel();
                if (wasPressed(1048576)) {
                    // Reads as (a new record in mode 15 not shown yet) or (mode 14 and not shown
                    // yet), so in mode 14 the first press always shakes.
                    if (newRecord && !recordShown && gameMode == 15 || gameMode == 14 && !recordShown) {
                        shaking = true;
                        shakeAmount = 3;
                        recordShown = true;
                        break;
                    }
                    if (checkRewards()) {
                        prevState = state;
                        state = 121;
                        frame = 0;
                        break;
                    }
                    prevState = state;
                    nextState = 6;
                    initClosingSpread();
                    frame = 0;
                }
                break;
            // Scrolling text over the paused game. The right soft key shrinks it for 8 frames and
            // reopens the pause menu with item 2 selected.
            case 117:
                drawGame();
                if (nextState == -1) {
                    drawInsetPanel(26, 20, 156, 145, frame);
                } else if (nextState == 112) {
                    drawSlidingPanel(26, 20, 156, 145, frame);
                    if (frame > 8) {
                        state = 112;
                        selectedItem = 2;
                        startMenuAnim(2);
                        nextState = -1;
                    }
                }
                if (frame > 15) {
                    drawPanel(26, 20, 156, 145);
                    drawScrollText();
                    handleMenuInput();
                    drawStatusBar(-1, 63);
                }
                break;
            // Level end. The panel grows, then music 6 plays on failure or 4 on success. When the
            // panel has shrunk (-4), a failure restarts the same round at the intro, and a success
            // records the result through updateNodeStats and moves to results.
            case 118:
                drawGame();
                if (nextState == 6) {
                    drawClosingSpread(gfx);
                    if (frame < 30) {
                        break;
                    }
                    prevState = state;
                    state = nextState;
                    nextState = -1;
                    frame = 0;
                    selectedItem = 0;
                    break;
                }
                if (nextState == -3 && frame <= 15) {
                    drawInsetPanel(26, 65, 156, 80, frame);
                    break;
                }
                if (nextState == -3 && frame > 15) {
                    nextState = -1;
                    drawPanel(26, 65, 156, 80);
                    resultSprite.play(0);
                    if (levelFailed) {
                        playMusic(6, 1);
                        break;
                    }
                    playMusic(4, 1);
                    break;
                }
                if (nextState == -4 && frame < 15) {
                    drawSlidingPanel(26, 65, 156, 80, frame);
                    break;
                }
                if (nextState == -4 && frame >= 15) {
                    if (levelFailed) {
                        resetLevel();
                        // The retry reloads the round stored in the level's entry [5].
                        startRound(levels[selectedLevel >> 8][selectedLevel & 0xf][5]);
                        state = 113;
                        nextState = -3;
                        frame = 0;
                        break;
                    }
                    playMusic(2, 1);
                    updateNodeStats();
                    prevState = state;
                    state = 114;
                    nextState = -3;
                    frame = 0;
                    break;
                }
                drawPanel(26, 65, 156, 80);
                if (levelFailed) {
                    fontSmall.drawInBox(gfx, strings[118], 28, 73, 148, 80, 17);
                    fontSmall.drawInBox(gfx, strings[119], 28, 103, 148, 80, 17);
                    drawStatusBar(60, 61);
                } else {
                    fontSmall.drawInBox(gfx, strings[107], 28, 73, 148, 50, 17);
                    fontSmall.drawInBox(gfx, strings[108], 28, 103, 148, 50, 17);
                    resultSprite.draw(gfx, 25, resultSpriteY);
                }
                // A cleared level moves on with any key. A failed one moves on only with fire or
                // the left soft key (1114112), while its right soft key gives up and closes to the
                // menu loader.
                if (!wasPressed(1114112) && (!anyKeyPressed() || levelFailed)) {
                    if (wasPressed(131072) && levelFailed) {
                        prevState = state;
                        nextState = 6;
                        initClosingSpread();
                        frame = 0;
                    }
                    break;
                }
                nextState = -4;
                frame = 0;
                break;
            // Tutorial over the game board. It pauses like play, and drawTutorial advances the
            // steps or leaves for the intro.
            case 120:
                drawGame();
                if (nextState == 113 && frame < 28) {
                    drawOpeningSpread(graphics);
                    break;
                }
                drawTutorial();
                drawStatusBar(66, -1);
                graphics.setClip(0, 0, 208, 208);
                graphics.drawImage(uiImages[22], 192, 206, 40);
                if (wasPressed(131072)) {
                    returnToTutorial = true;
                    changeScreen(112);
                }
                break;
            // Reward earned. It shows the cup and, when rewardIndex is set, the reward's name;
            // fire or the left soft key closes to the menu loader.
            case 121:
                {
                    drawGame();
                    drawResultsPanel();
                    gfx.setClip(0, 0, 208, 208);
                    gfx.drawImage(uiImages[11], 5, 40, 0);
                    cupSprite.draw(gfx, 130, 110);
                    fontSmall.drawInBox(gfx, strings[117], 18, 60, 208, 150, 20);
                    if (rewardIndex != -1) {
                        fontSmall.drawInBox(gfx, strings[12 + rewardIndex], 20, 80, 208, 150, 20);
                    }
                    drawStatusBar(65, -1);
                    if (nextState == 6) {
                        drawClosingSpread(gfx);
                        if (frame < 30) {
                            break;
                        }
                        prevState = state;
                        state = nextState;
                        nextState = -1;
                        frame = 0;
                        break;
                    }
                    if (wasPressed(1114112)) {
                        prevState = state;
                        nextState = 6;
                        initClosingSpread();
                        frame = 0;
                    }
                    break;
                }
            // Level loader. loadGameImages loads by frame number, and at frame 100 the round
            // starts. The first level opens the tutorial; every other level opens the intro. In
            // both cases the opening spread is pending.
            case 129:
                loadGameImages();
                if (frame == 100) {
                    startRound(levels[selectedLevel >> 8][selectedLevel & 0xf][5]);
                    initOpeningSpread();
                    if (selectedLevel == 0) {
                        state = 120;
                        nextState = 120;
                        showTextMessage(StringIds.TUTORIAL_TEXTS[indexOfNode(selectedLevel)]);
                        break;
                    }
                    state = 113;
                    nextState = 113;
                    showTextMessage(StringIds.LEVEL_TEXTS[indexOfNode(selectedLevel)]);
                    break;
                }
                drawLoadingBar(frame);
                break;
            default:
                break;
        }
        if (shaking) {
            if (frame % 2 == 0) {
                if (shakeAxis == 0) {
                    gfx.translate(-shakeAmount, 0);
                } else {
                    gfx.translate(0, -shakeAmount);
                }
            } else if (shakeAxis == 0) {
                gfx.translate(shakeAmount, 0);
            } else {
                gfx.translate(0, shakeAmount);
            }
            if (shakeAmount > 0) {
                shakeAmount--;
            } else {
                shaking = false;
            }
        }
        // Pause keeps frame fixed, so play resumes at the same count.
        if (state != 112) {
            frame++;
        }
    }

    /**
     * Awards at most one reward per call, checked in this order: 0 for completing the single
     * last-row level, 4 for completing every level, then 3, 1 or 2 for 3 or more wins on a level
     * of type 1, 2 or 3. rewardIndex stays -1 when nothing new is earned. Progress is saved on
     * every call, whatever the outcome.
     */
    private static boolean checkRewards() {
        rewardIndex = -1;
        if ((achievements[0] & 0xff) == 0 && levels[7][0][3] == 2) {
            achievements[0] |= 1;
            rewardIndex = 0;
            saveRecords();
            return true;
        }
        if ((achievements[4] & 0xff) == 0) {
            boolean allDone = true;
            for (int i = 0; i < levels.length; i++) {
                for (int j = 0; j < levels[i].length; j++) {
                    if (levels[i][j][3] != 2) {
                        allDone = false;
                        // Setting i past the end also ends the outer loop after the break.
                        i = 100;
                        break;
                    }
                }
            }
            if (allDone) {
                achievements[4] |= 1;
                rewardIndex = 4;
                saveRecords();
                return true;
            }
        }
        // The type-based rewards look only at the level just played.
        int[] level = levels[selectedLevel >> 8][selectedLevel & 0xf];
        if ((achievements[3] & 0xff) == 0 && level[2] == 1 && level[7] >= 3) {
            achievements[3] |= 1;
            rewardIndex = 3;
            saveRecords();
            return true;
        }
        if ((achievements[1] & 0xff) == 0 && level[2] == 2 && level[7] >= 3) {
            achievements[1] |= 1;
            rewardIndex = 1;
            saveRecords();
            return true;
        }
        if ((achievements[2] & 0xff) == 0 && level[2] == 3 && level[7] >= 3) {
            achievements[2] |= 1;
            rewardIndex = 2;
            saveRecords();
            return true;
        }
        saveRecords();
        return false;
    }

    /**
     * Applies a finished level: it unlocks every level this one links to, marks this one
     * completed, and in mode 15 compares the result with its best.
     */
    private static void updateNodeStats() {
        int[][] links = levelLinks[selectedLevel >> 8];
        for (int i = 0; i < 5; i++) {
            int link = links[selectedLevel & 0xf][i];
            // Only locked levels (status 1) change. Unused link slots hold 0, which addresses the
            // first level, and a level already open or completed keeps its status.
            if (levels[link >> 8][link & 0xff][3] == 1) {
                levels[link >> 8][link & 0xff][3] = 0;
            }
        }
        int[] level = levels[selectedLevel >> 8][selectedLevel & 0xf];
        if (level[3] == 0) {
            level[3] = 2;
        }
        int best = level[6];
        // Type 3 keeps the longest time, type 2 the shortest time and type 1 the highest score.
        // Each better result in mode 15 raises the win count in [7] and sets newRecord. Times are
        // compared in whole seconds, so 95400 ms counts as 95.
        if (level[2] == 3 && best < elapsedMs / 1000L && gameMode == 15) {
            level[7]++;
            level[6] = (int) (elapsedMs / 1000L);
            newRecord = true;
        }
        if (level[2] == 2) {
            if (best > elapsedMs / 1000L && gameMode == 15) {
                level[7]++;
                level[6] = (int) (elapsedMs / 1000L);
                newRecord = true;
            }
        } else if (level[2] == 1 && best < score && gameMode == 15) {
            level[7]++;
            level[6] = score;
            newRecord = true;
        }
        if (newRecord && gameMode == 15) {
            recordCount++;
        }
    }

    /**
     * Sets up item positions and staggered timers for an animation and clears menuReady;
     * animateMenuItems then plays it. Each item starts one frame after the previous one, except
     * type 0, which spaces them two frames apart, and type 3, which runs in reverse order. A call
     * while another animation runs is ignored.
     */
    private static void startMenuAnim(int type) {
        if (!menuReady) {
            return;
        }
        frame = 0;
        menuAnimType = type;
        menuReady = false;
        switch (type) {
            case 0:
                for (int i = 0; i < currentMenu.length; i++) {
                    itemX[i] = 33;
                    itemTimers[i] = i * -2;
                    // Items start 208 px below their resting y and rise into place.
                    itemY[i] = itemBaseY[i] + 208;
                }
                return;
            case 1:
            case 5:
            case 7:
                // The exit types keep current positions and only stagger the timers.
                for (int i = 0; i < currentMenu.length; i++) {
                    itemTimers[i] = -i * 1;
                }
                break;
            case 2:
            case 4:
            case 6:
                // Types 2, 4 and 6 slide items in from off screen: from alternating sides for 2,
                // all from the left for 6, and all from the right for 4.
                for (int i = 0; i < currentMenu.length; i++) {
                    if (type == 2) {
                        itemX[i] = i % 2 == 0 ? -175 : 241;
                    } else if (type == 6) {
                        itemX[i] = -175;
                    } else if (type == 4) {
                        itemX[i] = 241;
                    }
                    itemTimers[i] = -1 * i;
                    itemY[i] = itemBaseY[i];
                }
                return;
            case 3:
                for (int i = 0; i < currentMenu.length; i++) {
                    itemTimers[i] = -(currentMenu.length - i - 1) * 1;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Central screen switch. It resets frame and records prevState. For targets 1, 6, 8, 10, 11
     * and 129 it only sets nextState and lets the current screen finish its transition. For other
     * targets it sets up the target and switches state at once: spread grids, the main menu
     * variant and its animation, the pause menu, or the results grow phase.
     */
    private static void changeScreen(int target) {
        frame = 0;
        prevState = state;
        if (target == 1) {
            initClosingSpread();
            nextState = target;
            return;
        }
        if (target == 2) {
            initOpeningSpread();
        } else {
            if (target == 6) {
                initClosingSpread();
                nextState = target;
                return;
            }
            if (target == 3) {
                if (!moreGamesUrl.equals("0")) {
                    currentMenu = fullMenuItems;
                } else {
                    currentMenu = mainMenuItems;
                }
                // The main menu enters from the side matching how the statistics or text screen
                // left; otherwise it rises from below.
                if (prevState == 10) {
                    startMenuAnim(4);
                } else if (prevState == 17) {
                    startMenuAnim(6);
                } else {
                    startMenuAnim(0);
                }
                initOpeningSpread();
                showTextMessage(selectedItem + 24);
            } else {
                if (target == 10) {
                    startMenuAnim(5);
                    nextState = target;
                    return;
                }
                if (target == 11) {
                    startMenuAnim(7);
                    nextState = target;
                    return;
                }
                if (target == 8) {
                    nextState = target;
                    startMenuAnim(1);
                    return;
                }
                // The pause menu's sound item shows the current setting.
                if (target == 112) {
                    currentMenu = pauseMenuItems;
                    if (soundOn) {
                        currentMenu[1] = 19;
                    } else {
                        currentMenu[1] = 23;
                    }
                    selectedItem = 0;
                    startMenuAnim(2);
                    nextState = -1;
                } else {
                    if (target == 129) {
                        initClosingSpread();
                        nextState = target;
                        return;
                    }
                    if (target == 114) {
                        nextState = -3;
                    }
                }
            }
        }
        state = target;
    }

    /**
     * Grows a panel from its centre over steps 0 to 15. With width 156, stepX is 5, so at step 0
     * the panel is 156 - 150 = 6 px wide and at step 15 it is full size. Steps past 15 are
     * clamped.
     */
    private static void drawInsetPanel(int x, int y, int width, int height, int step) {
        if (step > 15) {
            step = 15;
        }
        int stepX = width / 30;
        int stepY = height / 30;
        drawPanel(x + (15 - step) * stepX, y + (15 - step) * stepY, width - (15 - step) * (stepX * 2),
                height - (15 - step) * (stepY * 2));
    }

    /**
     * Shrinks a panel by height / 15 per step while moving its top up by y / 15 per step. For the
     * 145-high panel at y 20 that is 9 px and 1 px per step, leaving a height of 10 at step 15.
     */
    private static void drawSlidingPanel(int x, int y, int width, int height, int step) {
        int stepY = height / 15;
        drawPanel(x, y - step * (y / 15), width, height - step * stepY);
    }

    /**
     * Draws a bevelled box and leaves the clip set to it, so text the caller draws next stays
     * inside the panel.
     */
    private static void drawPanel(int x, int y, int width, int height) {
        gfx.setClip(x, y, width, height);
        gfx.setColor(23, 19, 10);
        gfx.fillRect(x, y, 2, height - 2);
        gfx.fillRect(x, y, width - 3, 2);
        gfx.fillRect(x, y + height - 4, width - 3, 2);
        gfx.fillRect(x + width - 3, y, 2, height - 2);
        gfx.setColor(233, 246, 203);
        gfx.fillRect(x + 2, y + 2, width - 5, 2);
        gfx.setColor(181, 91, 0);
        gfx.drawLine(x + width - 1, y + 6, x + width - 1, y + height - 3);
        gfx.fillRect(x + 5, y + height - 2, width - 5, 2);
        gfx.setColor(246, 163, 57);
        gfx.fillRect(x + 2, y + height - 6, width - 5, 2);
        gfx.setColor(16173175);
        gfx.fillRect(x + 2, y + 4, width - 5, height - 10);
    }

    /**
     * Clears the screen, draws the loader image, moves a marker 5 px across as progress rises and
     * fills a bar up to 145 px wide; 50 percent gives 72 px. Values over 100 are clamped.
     */
    private static void drawLoadingBar(int percent) {
        if (percent > 100) {
            percent = 100;
        }
        gfx.setClip(0, 0, 208, 208);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 208, 208);
        gfx.drawImage(uiImages[6], 104, 104, 3);
        gfx.drawImage(uiImages[7], 91 + percent / 20, 86, 3);
        int width = 145 * percent / 100;
        gfx.setColor(15167284);
        gfx.fillRect(32, 142, width, 14);
    }

    /**
     * Must run before drawClosingSpread. Only the four centre cells start non-zero.
     */
    private static void initClosingSpread() {
        transitionDone = new boolean[26][26];
        for (int i = 0; i < 26; i++) {
            for (int j = 0; j < 26; j++) {
                transitionDone[i][j] = false;
            }
        }
        transitionSizes = new int[26][26];
        for (int i = 0; i < 26; i++) {
            for (int j = 0; j < 26; j++) {
                transitionSizes[i][j] = 0;
            }
        }
        transitionSizes[12][12] = 1;
        transitionSizes[12][13] = 1;
        transitionSizes[13][12] = 1;
        transitionSizes[13][13] = 1;
    }

    /**
     * One step of uncovering the screen from its centre. Each cell draws a black square of its
     * size centred in its 8 px cell. Cells below full size pass their value outward in their own
     * quarter, with down and right neighbours getting one more, and then shrink by 1, so smaller
     * squares spread from the four centre cells to the edges. Sizes of 0 or less draw nothing, and
     * transitionDone keeps a cell pushed into this pass from being processed again by the
     * row-major scan.
     */
    private static void drawOpeningSpread(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        for (int i = 0; i < 26; i++) {
            for (int j = 0; j < 26; j++) {
                transitionDone[i][j] = false;
            }
        }
        int[][] sizes = transitionSizes;
        for (int row = 0; row < 26; row++) {
            for (int col = 0; col < 26; col++) {
                if (sizes[row][col] != 8 && !transitionDone[row][col]) {
                    if (row + 1 < 26 && sizes[row + 1][col] > 0 && 13 <= row) {
                        if (sizes[row + 1][col] == 8) {
                            transitionDone[row + 1][col] = true;
                        }
                        sizes[row + 1][col] = sizes[row][col] + 1;
                    }
                    if (row - 1 >= 0 && sizes[row - 1][col] > 0 && 13 > row) {
                        if (sizes[row - 1][col] == 8) {
                            transitionDone[row - 1][col] = true;
                        }
                        sizes[row - 1][col] = sizes[row][col];
                    }
                    if (col + 1 < 26 && sizes[row][col + 1] > 0 && 13 <= col) {
                        if (sizes[row][col + 1] == 8) {
                            transitionDone[row][col + 1] = true;
                        }
                        sizes[row][col + 1] = sizes[row][col] + 1;
                    }
                    if (col - 1 >= 0 && sizes[row][col - 1] > 0 && 13 >= col) {
                        if (sizes[row][col - 1] == 0) {
                            transitionDone[row][col - 1] = true;
                        }
                        sizes[row][col - 1] = sizes[row][col];
                    }
                    if (sizes[row][col] < 8) {
                        sizes[row][col]--;
                    }
                }
                graphics.fillRect(col * 8 + 4 - sizes[row][col] / 2, row * 8 + 4 - sizes[row][col] / 2,
                        sizes[row][col], sizes[row][col]);
            }
        }
    }

    /**
     * Must run before drawOpeningSpread. Cells start at full size 8, with the four centre cells
     * one step smaller.
     */
    private static void initOpeningSpread() {
        transitionDone = new boolean[26][26];
        for (int i = 0; i < 26; i++) {
            for (int j = 0; j < 26; j++) {
                transitionDone[i][j] = false;
            }
        }
        transitionSizes = new int[26][26];
        for (int i = 0; i < 26; i++) {
            for (int j = 0; j < 26; j++) {
                transitionSizes[i][j] = 8;
            }
        }
        transitionSizes[12][12]--;
        transitionSizes[12][13]--;
        transitionSizes[13][12]--;
        transitionSizes[13][13]--;
    }

    /**
     * Reverse of the opening spread. Non-empty cells push their size outward, with down and right
     * neighbours getting one less, and grow toward 8, so black squares spread from the centre over
     * the screen. Only non-empty cells are drawn. Callers switch screens after about 30 frames.
     */
    private static void drawClosingSpread(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        for (int i = 0; i < 26; i++) {
            for (int j = 0; j < 26; j++) {
                transitionDone[i][j] = false;
            }
        }
        int[][] sizes = transitionSizes;
        for (int row = 0; row < 26; row++) {
            for (int col = 0; col < 26; col++) {
                if (sizes[row][col] != 0 && !transitionDone[row][col]) {
                    if (row + 1 < 26 && sizes[row + 1][col] < 8 && 13 <= row) {
                        if (sizes[row + 1][col] == 0) {
                            transitionDone[row + 1][col] = true;
                        }
                        sizes[row + 1][col] = sizes[row][col] - 1;
                    }
                    if (row - 1 >= 0 && sizes[row - 1][col] < 8 && 13 > row) {
                        if (sizes[row - 1][col] == 0) {
                            transitionDone[row - 1][col] = true;
                        }
                        sizes[row - 1][col] = sizes[row][col];
                    }
                    if (col + 1 < 26 && sizes[row][col + 1] < 8 && 13 <= col) {
                        if (sizes[row][col + 1] == 0) {
                            transitionDone[row][col + 1] = true;
                        }
                        sizes[row][col + 1] = sizes[row][col] - 1;
                    }
                    if (col - 1 >= 0 && sizes[row][col - 1] < 8 && 13 >= col) {
                        if (sizes[row][col - 1] == 0) {
                            transitionDone[row][col - 1] = true;
                        }
                        sizes[row][col - 1] = sizes[row][col];
                    }
                    if (sizes[row][col] < 8) {
                        sizes[row][col]++;
                    }
                    graphics.fillRect(col * 8 + 4 - sizes[row][col] / 2, row * 8 + 4 - sizes[row][col] / 2,
                            sizes[row][col], sizes[row][col]);
                }
            }
        }
    }

    /**
     * Empties the ball list: every slot free and unlinked, freeSlot 0, head 0 and tail -1. The
     * draw-order array is replaced too.
     */
    private static void resetSlots() {
        prevLink = new int[100];
        nextLink = new int[100];
        slotUsed = new int[100];
        drawOrderNext = new int[100];
        for (int i = 0; i < 100; i++) {
            prevLink[i] = -1;
            balls[i] = null;
            nextLink[i] = -1;
            slotUsed[i] = -1;
            freeSlot = 0;
            listHead = 0;
            listTail = -1;
        }
    }

    /**
     * Drops game and menu images before the menu loader reloads them. It keeps uiImages 6 and 7
     * for the loader and 10 for the menu bars.
     */
    private static void releaseImages() {
        ballImage = null;
        ballImage = null;
        backgroundImage = null;
        midBallImage = null;
        bombEffectImage = null;
        lightImage = null;
        ballBombImage = null;
        sideImage = null;
        ballBombSprite = null;
        offscreenImage = null;
        for (int i = 0; i < uiImages.length; i++) {
            if (i != 10 && i != 6 && i != 7) {
                uiImages[i] = null;
            }
        }
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = null;
        }
        tutorialSprite = null;
    }

    /**
     * Menu loader. Each call loads the asset belonging to the current frame number, so loading is
     * spread over frames while drawLoadingBar shows progress. After frame 53 it adds 5 per call on
     * top of paint's increment. Once past 100 it resets level state, loads saved progress, starts
     * menu music and returns true. An IOException makes it return false for that frame.
     */
    private static boolean loadNextAsset() {
        try {
            if (skipLoading) {
                frame += 10;
            } else {
                switch (frame) {
                    case 1:
                        // Frees the previous screen's images and requests a collection before
                        // loading more.
                        releaseImages();
                        System.gc();
                        if (resultSprite == null) {
                            resultSprite = new AnimSprite(new StringBuffer().append(resourcePath).append("/r1.act")
                                    .toString(), new StringBuffer().append(resourcePath).append("/r1.png").toString());
                            resultSprite.play(0);
                        }
                        break;
                    case 2:
                        if (talkerSprite == null) {
                            talkerSprite = new AnimSprite(new StringBuffer().append(resourcePath).append("/r2.act")
                                    .toString(), new StringBuffer().append(resourcePath).append("/r2.png").toString());
                            talkerSprite.play(3);
                        }
                        break;
                    case 3:
                        if (menuBackground == null) {
                            menuBackground = Image.createImage(new StringBuffer().append(resourcePath)
                                    .append("/menubg.png").toString());
                        }
                        uiImages[12] = Image.createImage(new StringBuffer().append(resourcePath).append("/gamemode.png")
                                .toString());
                        break;
                    case 5:
                        uiImages[4] = Image.createImage(new StringBuffer().append(resourcePath)
                                .append("/chooselevel.png").toString());
                        break;
                    case 6:
                        uiImages[5] = Image.createImage(new StringBuffer().append(resourcePath)
                                .append("/chooselevel1.png").toString());
                        break;
                    case 8:
                        uiImages[9] = Image.createImage(new StringBuffer().append(resourcePath).append("/icon_lock.png")
                                .toString());
                        break;
                    case 10:
                        arrowImages[2] = Image.createImage(new StringBuffer().append(resourcePath).append("/darrow.png")
                                .toString());
                        break;
                    case 11:
                        arrowImages[3] = Image.createImage(new StringBuffer().append(resourcePath).append("/uarrow.png")
                                .toString());
                        break;
                    case 12:
                        arrowImages[0] = Image.createImage(new StringBuffer().append(resourcePath).append("/larrow.png")
                                .toString());
                        break;
                    case 13:
                        arrowImages[1] = Image.createImage(new StringBuffer().append(resourcePath).append("/rarrow.png")
                                .toString());
                        break;
                    case 14:
                        uiImages[10] = Image.createImage(new StringBuffer().append(resourcePath).append("/menubar.png")
                                .toString());
                        break;
                    case 17:
                        {
                            // 208 × 26 = 11648 pixels of one ARGB value, with alpha processing on,
                            // for the strip drawn across the top of the map.
                            int[] pixels = new int[11648];
                            for (int i = 0; i < pixels.length; i++) {
                                pixels[i] = -1442840576;
                            }
                            scoreBarImage = Image.createRGBImage(pixels, 208, 26, true);
                            digitImages[4] = Image.createImage(new StringBuffer().append(resourcePath)
                                    .append("/cardnum.png").toString());
                            break;
                        }
                    case 49:
                        uiImages[8] = Image.createImage(new StringBuffer().append(resourcePath).append("/title.png")
                                .toString());
                        break;
                    case 51:
                        // Menu rows rest 18 px apart from y 38, or 10 px lower without the
                        // more-games item, so item 2 rests at 74 or 84.
                        itemBaseY = new int[10];
                        for (int i = 0; i < 10; i++) {
                            itemY[i] = 208;
                            itemX[i] = 33;
                            if (moreGamesUrl.equals("0")) {
                                itemBaseY[i] = 38 + i * 18 + 10;
                            } else {
                                itemBaseY[i] = 38 + i * 18;
                            }
                        }
                        break;
                    case 52:
                        uiImages[3] = Image.createImage(new StringBuffer().append(resourcePath).append("/stagepic.png")
                                .toString());
                        uiImages[16] = Image.createImage(new StringBuffer().append(resourcePath)
                                .append("/stagepic1.png").toString());
                        uiImages[17] = Image.createImage(new StringBuffer().append(resourcePath)
                                .append("/stagepic2.png").toString());
                        break;
                    default:
                        break;
                }
                if (frame > 53) {
                    frame += 5;
                }
            }
            drawLoadingBar(frame);
            if (frame <= 100) {
                return false;
            }
            System.gc();
            resetLevel();
            loadRecords();
            playMusic(0, -1);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Level loader. state 129 calls it each frame and frame picks the step: first it stops music
     * and frees menu images, then it loads game images and sprites one or two per frame. Frames
     * with no case load nothing, so the bar still counts up to 100, where paint starts the round.
     */
    private static void loadGameImages() {
        try {
            switch (frame) {
                case 1:
                    stopMusic();
                    for (int i = 0; i < uiImages.length; i++) {
                        if (i != 10 && i != 6 && i != 7) {
                            uiImages[i] = null;
                        }
                    }
                    menuBackground = null;
                    scoreBarImage = null;
                    digitImages[0] = null;
                    arrowImages[0] = null;
                    arrowImages[1] = null;
                    arrowImages[2] = null;
                    arrowImages[3] = null;
                    System.gc();
                    break;
                case 2:
                    uiImages[0] = Image.createImage(new StringBuffer().append(resourcePath).append("/bg_time.png")
                            .toString());
                    uiImages[1] = Image.createImage(new StringBuffer().append(resourcePath).append("/time_effect.png")
                            .toString());
                    break;
                case 3:
                    ballImage = Image.createImage(new StringBuffer().append(resourcePath).append("/ball.png")
                            .toString());
                    break;
                case 4:
                    digitImages[11] = Image.createImage(new StringBuffer().append(resourcePath).append("/number1.png")
                            .toString());
                    digitImages[7] = Image.createImage(new StringBuffer().append(resourcePath).append("/timefont1.png")
                            .toString());
                    digitImages[6] = Image.createImage(new StringBuffer().append(resourcePath).append("/scoreNum1.png")
                            .toString());
                    digitImages[8] = Image.createImage(new StringBuffer().append(resourcePath).append("/scoreNum.png")
                            .toString());
                    break;
                case 5:
                    // The background is gbg followed by the level type, and type 3 levels get
                    // their own time bar and stripe images.
                    backgroundImage = Image.createImage(new StringBuffer().append(resourcePath).append("/gbg")
                            .append(levels[selectedLevel >> 8][selectedLevel & 0xf][2]).append(".png").toString());
                    if (levels[selectedLevel >> 8][selectedLevel & 0xf][2] == 3) {
                        uiImages[5] = Image.createImage(new StringBuffer().append(resourcePath).append("/line3.png")
                                .toString());
                        uiImages[9] = Image.createImage(new StringBuffer().append(resourcePath)
                                .append("/scoreline1.png").toString());
                        break;
                    }
                    uiImages[5] = Image.createImage(new StringBuffer().append(resourcePath).append("/line1.png")
                            .toString());
                    uiImages[9] = Image.createImage(new StringBuffer().append(resourcePath).append("/scoreline2.png")
                            .toString());
                    break;
                case 6:
                    tutorialSprite = new DataSprite("/t.dat", "/t.png");
                    break;
                case 7:
                    cupSprite = new DataSprite("/cup.dat", new StringBuffer().append(resourcePath).append("/cup.png")
                            .toString());
                    midBallImage = Image.createImage(new StringBuffer().append(resourcePath).append("/midball.png")
                            .toString());
                    break;
                case 8:
                    bombEffectImage = Image.createImage(new StringBuffer().append(resourcePath)
                            .append("/bombeffect.png").toString());
                    break;
                case 9:
                    lightImage = Image.createImage(new StringBuffer().append(resourcePath).append("/light.png")
                            .toString());
                    break;
                case 10:
                    ballBombImage = Image.createImage(new StringBuffer().append(resourcePath).append("/ballbomb.png")
                            .toString());
                    break;
                case 11:
                    sideImage = Image.createImage(new StringBuffer().append(resourcePath).append("/side.png")
                            .toString());
                    break;
                case 12:
                    {
                        // A 124 × 87 mutable image; its Graphics is fetched but not kept.
                        offscreenImage = Image.createImage(124, 87);
                        offscreenImage.getGraphics();
                        break;
                    }
                case 14:
                    digitImages[4] = Image.createImage(new StringBuffer().append(resourcePath).append("/timefont.png")
                            .toString());
                    digitImages[5] = Image.createImage(new StringBuffer().append(resourcePath).append("/mtimefont.png")
                            .toString());
                    break;
                case 16:
                    digitImages[12] = Image.createImage(new StringBuffer().append(resourcePath).append("/dnumb.png")
                            .toString());
                    digitImages[9] = Image.createImage(new StringBuffer().append(resourcePath).append("/dnums.png")
                            .toString());
                    break;
                case 17:
                    uiImages[20] = Image.createImage(new StringBuffer().append(resourcePath).append("/alertside.png")
                            .toString());
                    break;
                case 18:
                    uiImages[21] = Image.createImage(new StringBuffer().append(resourcePath).append("/score.png")
                            .toString());
                    uiImages[22] = Image.createImage(new StringBuffer().append(resourcePath).append("/KEY1.png")
                            .toString());
                    break;
                case 19:
                    uiImages[13] = Image.createImage(new StringBuffer().append(resourcePath).append("/jilu.png")
                            .toString());
                    break;
                case 20:
                case 26:
                case 28:
                case 30:
                case 35:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                    break;
                case 21:
                    ballBombSprite = new AnimSprite(new StringBuffer().append(resourcePath).append("/ballbomb.act")
                            .toString(), ballBombImage);
                    ballBombSprite.hidden = true;
                    break;
                case 31:
                    uiImages[2] = Image.createImage(new StringBuffer().append(resourcePath).append("/ingamemode.png")
                            .toString());
                    uiImages[3] = Image.createImage(new StringBuffer().append(resourcePath).append("/gbg_b.png")
                            .toString());
                    break;
                case 32:
                    digitImages[3] = Image.createImage(new StringBuffer().append(resourcePath).append("/levelnum.png")
                            .toString());
                    uiImages[4] = Image.createImage(new StringBuffer().append(resourcePath).append("/level.png")
                            .toString());
                    break;
                case 33:
                    uiImages[8] = Image.createImage(new StringBuffer().append(resourcePath).append("/bomb.png")
                            .toString());
                    break;
                case 34:
                    uiImages[11] = Image.createImage(new StringBuffer().append(resourcePath).append("/gettitle.png")
                            .toString());
                    break;
                case 36:
                    uiImages[16] = Image.createImage(new StringBuffer().append(resourcePath).append("/ylight.png")
                            .toString());
                    uiImages[17] = Image.createImage(new StringBuffer().append(resourcePath).append("/ylightf.png")
                            .toString());
                    break;
                case 43:
                    System.gc();
                    return;
                default:
                    return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            e.toString();
        }
    }

    // Builds the draw order of the live balls, sorted by ascending order value.
    private static void sortSlotsByOrder() {
        int head = -1;
        // Walks the live list and inserts each ball with order >= 0. Because of the < comparison,
        // balls with equal order keep their list order. The walk ends at the first empty slot, so
        // an empty list yields head -1.
        for (int slot = listHead; slot >= 0 && balls[slot] != null; slot = nextLink[slot]) {
            int order;
            if ((order = balls[slot].order) >= 0) {
                int next = head;
                int previous = -1;
                // Skips entries with a smaller order, so orders 10, 30 and 5 inserted in that
                // sequence end up as 5, 10, 30.
                for (; next >= 0 && balls[next].order < order; next = drawOrderNext[next]) {
                    previous = next;
                }
                if (previous < 0) {
                    head = slot;
                } else {
                    drawOrderNext[previous] = slot;
                }
                drawOrderNext[slot] = next;
            }
        }
        drawOrderHead = head;
    }

    /**
     * Creates a ball from the queue entry at nextBallIndex, refills that entry with a random
     * colour below colorCount and a side from 0 to 3, and advances the index. The queue advances
     * even when every slot is taken, in which case null is returned. A new ball is appended at the
     * list tail, and then all 100 slots are scanned for the lowest free one.
     */
    private static Piece spawnBall() {
        int color = nextColors[nextBallIndex];
        int side = nextSides[nextBallIndex];
        if (nextBallIndex < 5) {
            nextColors[nextBallIndex] = randomRange(0, colorCount - 1);
            nextSides[nextBallIndex] = randomRange(0, 3);
        }
        if (nextBallIndex < 4) {
            nextBallIndex++;
        } else {
            nextBallIndex = 0;
        }
        if (freeSlot == -1) {
            return null;
        }
        Piece ball = new Piece(color, side);
        ball.index = freeSlot;
        balls[freeSlot] = ball;
        slotUsed[freeSlot] = 1;
        prevLink[freeSlot] = listTail;
        if (listTail != -1) {
            nextLink[listTail] = freeSlot;
        }
        nextLink[freeSlot] = -1;
        listTail = freeSlot;
        for (int i = 0; i < 100; i++) {
            if (slotUsed[i] == -1) {
                freeSlot = i;
                return ball;
            }
        }
        freeSlot = -1;
        return ball;
    }

    /**
     * Reads MIDlet-Version into appVersion and returns it. On an exception it returns "0.0.0"
     * without storing it.
     */
    private static String getAppVersion() {
        try {
            appVersion = midlet.getAppProperty("MIDlet-Version");
            return appVersion;
        } catch (Exception e) {
            e.printStackTrace();
            return "0.0.0";
        }
    }

    /**
     * A missing, empty or "-1" property, or a failure reading it, all become "0".
     */
    private static void readMoreGamesUrl() {
        try {
            moreGamesUrl = midlet.getAppProperty("URL_ECAP_GMG");
            if (moreGamesUrl == null || moreGamesUrl.equals("-1") || moreGamesUrl.equals("")) {
                moreGamesUrl = "0";
            }
        } catch (Exception e) {
            moreGamesUrl = "0";
            e.printStackTrace();
        }
    }

    /**
     * Creates, realizes and prefetches seven MIDI players, 0.mid to 6.mid, so later starts do not
     * wait for loading. The first failure ends the loop and leaves the later players null.
     */
    private static void loadMusic() {
        try {
            musicPlayers = new Player[7];
            for (int i = 0; i < 7; i++) {
                musicPlayers[i] = Manager.createPlayer("".getClass()
                        .getResourceAsStream(new StringBuffer().append(resourcePath).append("/").append(i)
                        .append(".mid").toString()), "audio/midi");
                musicPlayers[i].realize();
                musicPlayers[i].prefetch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a track from its beginning with the given loop count, where -1 repeats without end,
     * but only when sound is on and that track is not already playing. Switching tracks stops the
     * current one first. musicCounter is reset on every call that gets past the track 3 check.
     */
    public static void playMusic(int track, int loops) {
        // While track 3 plays, no other request interrupts it.
        if (currentTrack == 3 && musicPlayers[currentTrack].getState() == Player.STARTED) {
            return;
        }
        musicCounter = 0;
        if (soundOn && (track < 0 || currentTrack < 0 || track != currentTrack
                || musicPlayers[track].getState() != Player.STARTED)) {
            if (track >= 0 && currentTrack >= 0 && track != currentTrack && musicPlayers[track] != null) {
                try {
                    musicPlayers[currentTrack].stop();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
            if (musicPlayers != null && musicPlayers[track] != null) {
                try {
                    currentTrack = track;
                    musicPlayers[track].setMediaTime(0L);
                    musicPlayers[track].setLoopCount(loops);
                    musicPlayers[track].start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the last started track; errors are ignored.
     */
    private static void stopMusic() {
        if (currentTrack < 0) {
            return;
        }
        try {
            musicPlayers[currentTrack].stop();
        } catch (MediaException e) {
        }
    }

    /**
     * Takes the ball in a slot out of play. It spawns three effects of kinds 0, 1 and 2 at the
     * ball, counts it for scoring and results, plays track 5, drops it from ringBalls, zeroes the
     * Piece in place, frees and unlinks the slot and starts a 3 px shake on a random axis. The
     * Piece object stays in balls[index] with type and index set to -1.
     */
    public static void removeBall(int index) {
        Piece ball = balls[index];
        effects[effectIndex] = new Mover(ball.x + 6 + 2, ball.y + 6 + 2, ball.type, 0);
        effectIndex = effectIndex >= 49 ? 0 : effectIndex + 1;
        effects[effectIndex] = new Mover(ball.x + 6 + 2, ball.y + 6 + 2, ball.type, 1);
        effectIndex = effectIndex >= 49 ? 0 : effectIndex + 1;
        chainCount++;
        effects[effectIndex] = new Mover(ball.x + 6 + 2, ball.y + 6 + 2, ball.type, 2);
        effectIndex = effectIndex >= 49 ? 0 : effectIndex + 1;
        clearedBalls++;
        playMusic(5, 1);
        // When ring i holds this ball, every later ring entry moves down one place and the last
        // becomes null.
        for (int i = 0; i < ringCount; i++) {
            if (ringBalls[i] == balls[index] && i != ringCount - 1) {
                for (int j = i + 1; j < ringCount; j++) {
                    ringBalls[j - 1] = ringBalls[j];
                    ringBalls[j] = null;
                }
            }
        }
        ball.x = 0;
        ball.y = 0;
        ball.oldX = 0;
        ball.oldY = 0;
        ball.colour = 0;
        ball.order = 0;
        ball.savedX = 0;
        ball.savedY = 0;
        ball.type = -1;
        ball.turned = false;
        ball.index = -1;
        ball.side = -1;
        slotUsed[index] = -1;
        // The following node takes over this slot's previous link, or the tail moves back when
        // this slot was last.
        if (nextLink[index] != -1) {
            prevLink[nextLink[index]] = prevLink[index];
        } else {
            listTail = prevLink[index];
        }
        if (prevLink[index] != -1) {
            nextLink[prevLink[index]] = nextLink[index];
        } else if (nextLink[index] == -1) {
            listHead = 0;
            listTail = -1;
        } else {
            listHead = nextLink[index];
        }
        prevLink[index] = -1;
        nextLink[index] = -1;
        shaking = true;
        shakeAmount = 3;
        shakeAxis = randomRange(0, 1);
    }

    /**
     * Places every ball held by the six boards on screen by where its board sits relative to
     * currentCell. Lanes 0 and 1 extend left and right, lane 2 upward and lane 3 downward,
     * currentCell's balls stack above the centre, and the remaining board's balls stack below it.
     * Positions are 8.8 fixed point, order sets the draw depth, and side records the position
     * group from 0 to 5.
     */
    private static void updateCellLayout() {
        Board[] around = currentCell.lanes;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                if (cells[j] == around[0]) {
                    if (around[0].pieces[i] != null) {
                        around[0].pieces[i].visible = true;
                        // << binds after the arithmetic, so the whole sum is shifted: piece 0 of
                        // lane 0 goes to x 96 and y 111, stored as 24576 and 28416.
                        around[0].pieces[i].x = 104 - (i + 1) * 16 / 2 << 8;
                        around[0].pieces[i].y = 108 + (i - 1) * 3 + 6 << 8;
                        around[0].pieces[i].order = 30 + i;
                        around[0].pieces[i].side = 0;
                    }
                } else if (cells[j] == around[1]) {
                    if (around[1].pieces[i] != null) {
                        around[1].pieces[i].visible = true;
                        around[1].pieces[i].x = 104 + (i + 1) * 16 / 2 + 4 << 8;
                        around[1].pieces[i].y = 104 - (i - 1) * 3 - 6 + 2 << 8;
                        around[1].pieces[i].order = 19 - i;
                        around[1].pieces[i].side = 1;
                    }
                } else if (cells[j] == around[2]) {
                    if (around[2].pieces[i] != null) {
                        around[2].pieces[i].visible = true;
                        around[2].pieces[i].y = 83 - (i + 1) * 10 / 2 + 20 << 8;
                        around[2].pieces[i].x = 101 - (i - 1) * 3 - 6 << 8;
                        // A lane marked active by the last turn gets lower orders for that frame,
                        // so its balls are mostly drawn before, and under, the rings.
                        if (around[2].active) {
                            around[2].pieces[i].order = 10 - i;
                        } else {
                            around[2].pieces[i].order = 19 - i;
                        }
                        around[2].pieces[i].side = 2;
                    }
                } else if (cells[j] == around[3]) {
                    if (around[3].pieces[i] != null) {
                        around[3].pieces[i].visible = true;
                        around[3].pieces[i].y = 97 + (i + 1) * 10 / 2 + 20 - 5 << 8;
                        around[3].pieces[i].x = 104 + (i - 1) * 3 + 6 + 5 << 8;
                        if (around[3].active) {
                            around[3].pieces[i].order = 0 + i;
                        } else {
                            around[3].pieces[i].order = 30 + i;
                        }
                        around[3].pieces[i].side = 3;
                    }
                } else if (cells[j] == currentCell) {
                    if (currentCell.pieces[i] != null) {
                        currentCell.pieces[i].visible = true;
                        currentCell.pieces[i].y = 88 - (i + 1) * 18 / 2 + 20 << 8;
                        // 26624 is 104 << 8, the centre column.
                        currentCell.pieces[i].x = 26624;
                        currentCell.pieces[i].order = 30 + i;
                        currentCell.pieces[i].side = 4;
                    }
                } else if (cells[j].pieces[i] != null) {
                    cells[j].pieces[i].visible = true;
                    cells[j].pieces[i].y = 88 + (i + 1) * 18 / 2 + 20 << 8;
                    cells[j].pieces[i].x = 26624;
                    cells[j].pieces[i].order = 9 - i;
                    cells[j].pieces[i].side = 5;
                }
            }
        }
        // The active flags last one layout pass.
        around[3].active = false;
        around[2].active = false;
    }

    /**
     * Order matters. Balls move before input turns the cells, dangerLevel is zeroed before
     * currentCell.process(), and layout runs before smooth(). Scoring and the end check come
     * last.
     */
    private static void updateGame() {
        for (int slot = listHead; slot != -1; slot = nextLink[slot]) {
            if (balls[slot] != null) {
                balls[slot].move();
                // Hidden again on every frame; updateCellLayout shows again the balls still held
                // by a board.
                balls[slot].visible = false;
            }
        }
        rotateCells();
        dangerLevel = 0;
        currentCell.process();
        updateCellLayout();
        for (int slot = listHead; slot != -1; slot = nextLink[slot]) {
            if (balls[slot] != null) {
                balls[slot].smooth();
            }
        }
        if (ringColorsDirty) {
            for (int i = 0; i < ringCount; i++) {
                if (ringBalls[i] != null && ringBalls[i].index != -1) {
                    ringColors[i] = ringBalls[i].colour;
                } else {
                    ringColors[i] = i % 2 == 0 ? 6845322 : 9936820;
                }
            }
        }
        // An effect finishing inside collectBox counts toward the collection target and restarts
        // the pulse.
        for (int i = 0; i < 50; i++) {
            if (effects[i] != null) {
                if (effects[i].inside(collectBox)) {
                    if (pulseFrame == 3) {
                        pulseFrame = 0;
                    }
                    collectedCount++;
                    effects[i] = null;
                } else {
                    effects[i].update();
                }
            }
        }
        // Only play (111), not the tutorial, spawns balls on the timer, and new balls get order
        // 10.
        if (frame % spawnInterval == 0 && state == 111) {
            spawnBall().order = 10;
        }
        // With bombChargeMax 100 and 80 ms frames a bomb arrives about every 8 seconds until
        // maxBombs is reached.
        if (bombCount < maxBombs) {
            if (bombCharge != -1) {
                bombCharge++;
            }
            if (bombCharge >= bombChargeMax) {
                bombCount++;
                bombCharge = 0;
                bombFlash = 8;
                if (bombCount >= maxBombs) {
                    bombCount = maxBombs;
                }
            }
        }
        // Scoring reads chainCount every frame, then checkLevelEnd may switch to the level-end
        // screen.
        addRoundScore();
        checkLevelEnd();
    }

    /**
     * Draws the outermost ring's ellipse as the base, the side image over it and the highlighted
     * ring in the second shade. Everything is translated by 42, 65 and clipped above the bottom 12
     * px.
     */
    private static void drawRings() {
        gfx.setClip(0, 0, 208, 196);
        gfx.translate(42, 65);
        gfx.setColor(6845322);
        gfx.fillArc(ringBounds[5][0], ringBounds[5][1], ringBounds[5][2] - ringBounds[5][0],
                ringBounds[5][3] - ringBounds[5][1], 0, 360);
        gfx.drawImage(sideImage, 64, 44, 3);
        gfx.setColor(9936820);
        if (ringLevel > 0) {
            gfx.fillArc(ringBounds[ringLevel - 1][0], ringBounds[ringLevel - 1][1],
                    ringBounds[ringLevel - 1][2] - ringBounds[ringLevel - 1][0],
                    ringBounds[ringLevel - 1][3] - ringBounds[ringLevel - 1][1], 0, 360);
        }
        gfx.translate(-42, -65);
    }

    /**
     * Draws one game frame in depth order. Balls are sorted by order and drawn in turn. The rings
     * and danger warning go in before the first ball with order 10 or more, and the cell lights
     * and centre ball before the first with order exactly 30. If no ball triggers them, they are
     * drawn after all balls. The bomb sprite, effects and HUD follow, and the shake offset is
     * applied and undone like paint's.
     */
    private static void drawGame() {
        sortSlotsByOrder();
        if (shaking) {
            if (frame % 2 == 0) {
                if (shakeAxis == 0) {
                    gfx.translate(shakeAmount, 0);
                } else {
                    gfx.translate(0, shakeAmount);
                }
            } else if (shakeAxis == 0) {
                gfx.translate(-shakeAmount, 0);
            } else {
                gfx.translate(0, -shakeAmount);
            }
        }
        drawBackdrop();
        if (ringColorsDirty) {
            ringColorsDirty = false;
        }
        int slot = drawOrderHead;
        boolean lightsDrawn = false;
        boolean ringsDrawn = false;
        for (; slot != -1; slot = drawOrderNext[slot]) {
            // Balls with order below 10 are drawn before this point, so the rings cover them.
            if (balls[slot].order >= 10 && !ringsDrawn) {
                drawRings();
                // Above danger level 4 the warning side blinks, faster above 5. FLIP_HORIZONTAL
                // mirrors the same image for the right half.
                if (dangerLevel > 4) {
                    if (dangerLevel > 5 && animStep % 4 < 2
                            || dangerLevel <= 5 && (animStep < 2 || animStep >= 6 && animStep < 8)) {
                        gfx.setClip(44, 66, 62, 87);
                        gfx.drawImage(uiImages[20], 44, 66, 0);
                        gfx.setClip(106, 66, 62, 87);
                        directGfx.drawImage(uiImages[20], 44, 66, 0, DirectGraphics.FLIP_HORIZONTAL);
                    } else if (dangerLevel > 5 && animStep % 4 > 2 || dangerLevel <= 5 && animStep < 4) {
                        gfx.setClip(44, 66, 62, 87);
                        gfx.drawImage(uiImages[20], -18, 66, 0);
                        gfx.setClip(106, 66, 62, 87);
                        directGfx.drawImage(uiImages[20], 106, 66, 0, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    // animStep cycles 0 to 6. At danger 5 or less the first image shows on steps
                    // 0, 1 and 6, the second on 2 and 3, and nothing on 4 and 5.
                    animStep++;
                    if (animStep >= 7) {
                        animStep = 0;
                    }
                }
                ringsDrawn = true;
            }
            if (balls[slot].order == 30 && !lightsDrawn) {
                drawCellLights();
                drawMidBall();
                lightsDrawn = true;
            }
            balls[slot].render();
        }
        if (!ringsDrawn) {
            drawRings();
            if (dangerLevel > 4) {
                if (dangerLevel > 5 && animStep % 4 < 2
                        || dangerLevel <= 5 && (animStep < 2 || animStep >= 6 && animStep < 8)) {
                    gfx.setClip(44, 66, 62, 87);
                    gfx.drawImage(uiImages[20], 44, 66, 0);
                    gfx.setClip(106, 66, 62, 87);
                    directGfx.drawImage(uiImages[20], 44, 66, 0, DirectGraphics.FLIP_HORIZONTAL);
                } else if (dangerLevel > 5 && animStep % 4 >= 2 || dangerLevel <= 5 && animStep < 4) {
                    gfx.setClip(44, 66, 62, 87);
                    gfx.drawImage(uiImages[20], -18, 66, 0);
                    gfx.setClip(106, 66, 62, 87);
                    directGfx.drawImage(uiImages[20], 106, 66, 0, DirectGraphics.FLIP_HORIZONTAL);
                }
                animStep++;
                if (animStep >= 7) {
                    animStep = 0;
                }
            }
        }
        if (!lightsDrawn) {
            drawCellLights();
            drawMidBall();
        }
        if (!ballBombSprite.hidden && activeBomb != -1) {
            ballBombSprite.draw(gfx, 104, 108);
        }
        // Effects are drawn over every ball.
        for (int i = 0; i < 50; i++) {
            if (effects[i] != null) {
                effects[i].draw();
            }
        }
        drawHudLayer();
        if (shaking) {
            if (frame % 2 == 0) {
                if (shakeAxis == 0) {
                    gfx.translate(-shakeAmount, 0);
                } else {
                    gfx.translate(0, -shakeAmount);
                }
            } else if (shakeAxis == 0) {
                gfx.translate(shakeAmount, 0);
            } else {
                gfx.translate(0, shakeAmount);
            }
            if (shakeAmount > 0) {
                shakeAmount--;
                return;
            }
            shaking = false;
        }
    }

    /**
     * Converts chainCount to points on each frame: 0 to 2 give 10 each, 3 gives 40, 4 gives 80, 5
     * gives 120, and 6 or more give 160.
     */
    private static void addRoundScore() {
        if (chainCount < 3) {
            score += chainCount * 10;
            return;
        }
        if (chainCount == 3) {
            score += 40;
            return;
        }
        if (chainCount == 4) {
            score += 80;
            return;
        }
        if (chainCount == 5) {
            score += 120;
            return;
        }
        if (chainCount >= 6) {
            score += 160;
        }
    }

    /**
     * Ends the level by type. Type 2 fails when time runs out and clears at the collection target;
     * both flags can be set in one frame, and the level-end screen then treats it as failed. Type
     * 1 clears when time runs out. Type 3 ends only through the flags themselves, such as the
     * cheat sequence. Either flag moves to the level-end screen in its grow phase.
     */
    private static void checkLevelEnd() {
        int type = levels[selectedLevel >> 8][selectedLevel & 0xf][2];
        if (type != 3) {
            if (type == 2) {
                if (timeLeftMs <= 0) {
                    levelFailed = true;
                }
                if (collectedCount >= targetCount) {
                    collectedCount = targetCount;
                    levelCleared = true;
                }
            } else if (type == 1 && timeLeftMs <= 0) {
                levelCleared = true;
            }
        }
        if (levelFailed || levelCleared) {
            prevState = state;
            state = 118;
            frame = 0;
            nextState = -3;
        }
    }

    /**
     * Gives levels with no best a starting value to beat: 240 s for type 2, 720 points for type 1
     * and 60 s for type 3.
     */
    private static void setDefaultBests() {
        for (int i = 0; i < levels.length; i++) {
            for (int j = 0; j < levels[i].length; j++) {
                if (levels[i][j][6] == 0) {
                    if (levels[i][j][2] == 2) {
                        levels[i][j][6] = 240;
                    } else if (levels[i][j][2] == 1) {
                        levels[i][j][6] = 720;
                    } else if (levels[i][j][2] == 3) {
                        levels[i][j][6] = 60;
                    }
                }
            }
        }
    }

    /**
     * Reads four bytes little-endian from saveBuffer, mapping each signed byte to 0 to 255; bytes
     * -16, 0, 0, 0 give 240.
     */
    private static int readInt(int offset) {
        return (saveBuffer[offset] >= 0 ? saveBuffer[offset] : saveBuffer[offset] + 256)
                | (saveBuffer[offset + 1] >= 0 ? saveBuffer[offset + 1] : saveBuffer[offset + 1] + 256) << 8
                | (saveBuffer[offset + 2] >= 0 ? saveBuffer[offset + 2] : saveBuffer[offset + 2] + 256) << 16
                | (saveBuffer[offset + 3] >= 0 ? saveBuffer[offset + 3] : saveBuffer[offset + 3] + 256) << 24;
    }

    /**
     * Restores progress from record 1 of store "BA"; with no record yet it only fills in default
     * bests. Levels are read in row-major order as a status byte, the best as 4 bytes and a win
     * byte. Then come one byte per reward, ORed in so the string ids in the high bits survive, and
     * the record count. Any exception is dropped, leaving whatever was set before.
     */
    private static void loadRecords() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("BA", true)).getNumRecords() == 0) {
                setDefaultBests();
                store.closeRecordStore();
                return;
            }
            store.getRecord(1, saveBuffer, 0);
            int offset = 0;
            for (int i = 0; i < levels.length; i++) {
                for (int j = 0; j < levels[i].length; j++) {
                    levels[i][j][3] = saveBuffer[offset];
                    offset++;
                    levels[i][j][6] = readInt(offset);
                    offset += 4;
                    levels[i][j][7] = saveBuffer[offset];
                    offset++;
                }
            }
            for (int i = 0; i < achievements.length; i++) {
                achievements[i] |= saveBuffer[offset++] & 0xff;
            }
            recordCount = readInt(offset);
            store.closeRecordStore();
            setDefaultBests();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the layout that loadRecords reads and stores all 100 bytes, adding record 1 the first
     * time and overwriting it afterwards. Status and wins take one byte each. Failures are
     * dropped.
     */
    private static void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("BA", true);
            int offset = 0;
            for (int i = 0; i < levels.length; i++) {
                for (int j = 0; j < levels[i].length; j++) {
                    saveBuffer[offset] = (byte) levels[i][j][3];
                    offset++;
                    saveBuffer[offset] = (byte) (levels[i][j][6] & 0xff);
                    offset++;
                    saveBuffer[offset] = (byte) (levels[i][j][6] >> 8 & 0xff);
                    offset++;
                    saveBuffer[offset] = (byte) (levels[i][j][6] >> 16 & 0xff);
                    offset++;
                    saveBuffer[offset] = (byte) (levels[i][j][6] >> 24 & 0xff);
                    offset++;
                    saveBuffer[offset] = (byte) levels[i][j][7];
                    offset++;
                }
            }
            for (int i = 0; i < achievements.length; i++) {
                saveBuffer[offset++] = (byte) (achievements[i] & 0xff);
            }
            saveBuffer[offset] = (byte) (recordCount & 0xff);
            offset++;
            saveBuffer[offset] = (byte) (recordCount >> 8 & 0xff);
            offset++;
            saveBuffer[offset] = (byte) (recordCount >> 16 & 0xff);
            offset++;
            saveBuffer[offset] = (byte) (recordCount >> 24 & 0xff);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveBuffer, 0, 100);
            } else {
                store.setRecord(1, saveBuffer, 0, 100);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Clips to one cell slot's light area for the current turn direction and draws the light image
     * offset 65 px per direction: x 74 when turning 1, 9 when still, -56 when turning -1.
     */
    private static void drawCellLight(int index) {
        if (turnDirection == 0) {
            gfx.setClip(lightClipsStill[index][0] + 16, lightClipsStill[index][1] + 0, lightClipsStill[index][2],
                    lightClipsStill[index][3]);
        } else if (turnDirection == 1) {
            gfx.setClip(lightClipsTurnRight[index][0] + 16, lightClipsTurnRight[index][1] + 0,
                    lightClipsTurnRight[index][2], lightClipsTurnRight[index][3]);
        } else if (turnDirection == -1) {
            gfx.setClip(lightClipsTurnLeft[index][0] + 16, lightClipsTurnLeft[index][1] + 0,
                    lightClipsTurnLeft[index][2], lightClipsTurnLeft[index][3]);
        }
        gfx.drawImage(lightImage, 74 + turnDirection * 65 - 65, 75, 20);
    }

    // Lights up every visible cell that holds no ball.
    private static void drawCellLights() {
        if (currentCell.lanes[0].pieces[0] == null) {
            drawCellLight(0);
        }
        if (currentCell.lanes[1].pieces[0] == null) {
            drawCellLight(1);
        }
        if (currentCell.lanes[2].pieces[0] == null) {
            drawCellLight(2);
        }
        if (currentCell.lanes[3].pieces[0] == null) {
            drawCellLight(3);
        }
        if (currentCell.pieces[0] == null) {
            drawCellLight(4);
        }
        // Clearing the direction here means a turn's lights show for a single frame.
        turnDirection = 0;
    }

    /**
     * Returns a value from min to max inclusive; randomRange(0, 3) gives 0, 1, 2 or 3.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Moves each item's highlight one step per frame, up toward 6 for the selected item and down
     * toward 0 for the others, so selection changes fade.
     */
    private static void tickMenuItems() {
        for (int i = 0; i < currentMenu.length; i++) {
            if (i == selectedItem) {
                if (itemHighlight[i] < 6) {
                    itemHighlight[i]++;
                }
            } else if (itemHighlight[i] > 0) {
                itemHighlight[i]--;
            }
        }
    }

    /**
     * Draws the menu background and, except on the maps or while heading to one, the title image.
     */
    private static void drawMenuBackground() {
        gfx.drawImage(menuBackground, 0, 0, 0);
        if (state == 14) {
            return;
        }
        if (state == 15) {
            return;
        }
        if (nextState != 14 && nextState != 15) {
            gfx.drawImage(uiImages[8], 104, 0, 17);
        }
    }

    /**
     * Draws the scrolling text panel: the credits in state 12, or strings[75] in states 17 and
     * 117. It masks the top and bottom edges, draws a scrollbar and applies the held up and down
     * keys at 12 px per frame. The thumb height is 18769 / (contentHeight - 4), which is 37 px for
     * the 500 px credits. Scrolling stops at 5 at the top and at -(contentHeight - 135) at the
     * end, which is -365 for the credits.
     */
    private static void drawScrollText() {
        fontSmall.clipRegion(true, 31, 23, 146, 138);
        gfx.setClip(31, 23, 146, 137);
        if (state != 17 && state != 117) {
            if (state == 12) {
                fontSmall.drawInBox(gfx,
                        new StringBuffer().append("Gravity 360\nV").append(getAppVersion())
                        .append("\n\nDeveloper & publisher:\nExample Studio--Fun Games\nContact\nEmail: support@studio.example\n\nProducer\nALEX\n\nProduced by\nALEX\nSAM\nCHRIS\nRobin\n\nArt\nALEX\nJORDAN BELL\nTAYLOR GRAY\nMORGAN HALE\nCASEY\n\nChief Programmer\nPAT STONE\n\nProgrammers\nPAT STONE\nDANA PARK\nJAMIE WOOD\n\nMusic\nDREW\n\nQA\nROWAN FIELD\nAVERY LANE\nQUINN MOSS\nSKYLER REED\nREESE HOLT\n\nCopyright\nEXAMPLE STUDIO 2007\nAll rights reserved. ")
                        .toString(), 31, 25 + scrollOffset, 141, 2900, 20);
            }
        } else {
            fontSmall.drawInBox(gfx, strings[75], 31, 25 + scrollOffset, 141, 2920, 20);
        }
        gfx.setClip(26, 20, 156, 145);
        gfx.setColor(16173175);
        gfx.fillRect(31, 23, 146, 5);
        gfx.fillRect(31, 156, 146, 5);
        gfx.setColor(16163641);
        gfx.drawRect(170, 25, 6, 135);
        int contentHeight = 0;
        if (state != 17 && state != 117) {
            if (state == 12) {
                contentHeight = 500;
            }
        } else {
            contentHeight = 420;
        }
        int scrollRange = contentHeight - 4;
        int thumbHeight = 18769 / scrollRange;
        // The thumb moves down as scrollOffset goes negative; an offset of -200 in the credits
        // places it 200 × 133 / 496 = 53 px down.
        int thumbY = -(scrollOffset * 133 / scrollRange);
        gfx.setClip(170, 25, 6, 135);
        gfx.fillRect(172, thumbY + 20 + 6, 3, thumbHeight);
        if (isHeld(1)) {
            scrollOffset += 12;
            if (scrollOffset > 5) {
                scrollOffset = 5;
            }
        } else if (isHeld(2)) {
            scrollOffset -= 12;
            if (scrollOffset < -(contentHeight - 135)) {
                scrollOffset = -(contentHeight - 135);
            }
        }
        fontSmall.clipRegion(false, 31, 23, 146, 137);
    }

    /**
     * Draws each item as the row of the menu bar image chosen by its highlight, 16 px per level,
     * with its label. Labels wider than 117 px run as a marquee, drawn twice width + 5 apart and
     * restarting after one full cycle. On the rewards screen labels are centred and locked items
     * show the lock icon.
     */
    private static void drawMenuItems(int[] items) {
        for (int i = 0; i < items.length; i++) {
            gfx.setClip(0, itemY[i], 208, 16);
            gfx.drawImage(uiImages[10], itemX[i], itemY[i] - itemHighlight[i] * 16, 20);
            gfx.setClip(0, itemY[i] + 4, 208, 13);
            fontMenu.clipRegion(true, itemX[i] + 5, 0, 132, 208);
            int width = fontMenu.measure(strings[items[i]].toCharArray());
            if (state == 16) {
                if (width > 117) {
                    try {
                        fontMenu.drawAt(gfx, strings[items[i]], itemX[i] - itemScroll[i], itemY[i] + 4, 20);
                        fontMenu.drawAt(gfx, strings[items[i]], itemX[i] + width + 5 - itemScroll[i], itemY[i] + 4, 20);
                        itemScroll[i]++;
                        if (itemScroll[i] > width + 5) {
                            itemScroll[i] = 0;
                        }
                    } catch (Exception e) {}
                } else {
                    fontMenu.drawInBox(gfx, strings[items[i]], itemX[i], itemY[i] + 4, 142, 16, 17);
                }
                if (items[i] == 17) {
                    gfx.setClip(0, 0, 208, 208);
                    gfx.drawImage(uiImages[9], itemX[i] + 12, itemY[i] + 4 - 2, 0);
                }
            } else if (width > 117) {
                fontMenu.drawAt(gfx, strings[items[i]], itemX[i] - itemScroll[i], itemY[i] + 4, 20);
                fontMenu.drawAt(gfx, strings[items[i]], itemX[i] + width + 5 - itemScroll[i], itemY[i] + 4, 20);
                itemScroll[i]++;
                if (itemScroll[i] > width + 5) {
                    itemScroll[i] = 0;
                }
            } else {
                fontMenu.drawInBox(gfx, strings[items[i]], itemX[i] + 12, itemY[i] + 4, 142, 16, 20);
            }
            fontMenu.clipRegion(false, itemX[i] + 5, 0, 132, 208);
        }
    }

    /**
     * Advances one frame of the animation set up by startMenuAnim and draws the items where they
     * now are. Items whose timer is still negative wait, and each moves by its own timer. A
     * finished item is parked at -99 until the final one completes, which resets all positions and
     * timers and sets menuReady.
     */
    private static void animateMenuItems(int type, int[] items) {
        for (int i = 0; i < items.length; i++) {
            // Type 0 rises 230 px over 8 frames, then settles back 20 px over 4. That is 210 in
            // all from 208 below, before it snaps to the resting y.
            if (type == 0) {
                if (itemTimers[i] >= 0) {
                    if (itemTimers[i] < 3) {
                        itemY[i] -= 40;
                    } else if (itemTimers[i] < 5) {
                        itemY[i] -= 30;
                    } else if (itemTimers[i] < 7) {
                        itemY[i] -= 20;
                    } else if (itemTimers[i] < 8) {
                        itemY[i] -= 10;
                    } else if (itemTimers[i] < 12) {
                        itemY[i] += 5;
                    } else {
                        itemY[i] = itemBaseY[i];
                        if (i == items.length - 1) {
                            for (int j = 0; j < items.length; j++) {
                                itemY[j] = itemBaseY[j];
                                itemTimers[j] = 0;
                            }
                            menuReady = true;
                        } else {
                            itemTimers[i] = -99;
                        }
                    }
                }
            } else if (type != 1 && type != 5 && type != 7) {
                if (type != 2 && type != 4 && type != 6) {
                    // Type 3 drops items 240 px over 4 frames. It starts with the last item, so
                    // the first item finishes last and ends it.
                    if (type == 3 && itemTimers[i] >= 0) {
                        if (itemTimers[i] < 1) {
                            itemY[i] += 40;
                        } else if (itemTimers[i] < 3) {
                            itemY[i] += 60;
                        } else if (itemTimers[i] < 4) {
                            itemY[i] += 80;
                        } else {
                            if (i == 0) {
                                for (int j = 0; j < items.length; j++) {
                                    itemY[j] = itemBaseY[j];
                                    itemTimers[j] = 0;
                                }
                                menuReady = true;
                                return;
                            }
                            itemTimers[i] = -99;
                        }
                    }
                } else {
                    // Slide-in types move 196 px over 12 frames, including a 20 px bounce back,
                    // from -175 or 241, and then snap to x 33.
                    int direction = i % 2 == 0 ? 1 : -1;
                    if (type == 6) {
                        direction = 1;
                    } else if (type == 4) {
                        direction = -1;
                    }
                    if (itemTimers[i] >= 0) {
                        if (itemTimers[i] < 2) {
                            itemX[i] += direction * 40;
                        } else if (itemTimers[i] < 4) {
                            itemX[i] += direction * 30;
                        } else if (itemTimers[i] < 6) {
                            itemX[i] += direction * 20;
                        } else if (itemTimers[i] < 8) {
                            itemX[i] += direction * 10;
                        } else if (itemTimers[i] < 10) {
                            itemX[i] += direction * 8;
                        } else if (itemTimers[i] < 12) {
                            itemX[i] += direction * -10;
                        } else {
                            itemX[i] = 33;
                            if (i == items.length - 1) {
                                for (int j = 0; j < items.length; j++) {
                                    itemX[j] = 33;
                                    itemTimers[j] = 0;
                                }
                                menuReady = true;
                            } else {
                                itemTimers[i] = -99;
                            }
                        }
                    }
                }
            } else {
                // Exit types move 240 px over 4 frames, then park every item at -208 or 208, off
                // screen.
                int direction = i % 2 == 0 ? 1 : -1;
                if (type == 5) {
                    direction = 1;
                } else if (type == 7) {
                    direction = -1;
                }
                if (itemTimers[i] >= 0) {
                    if (itemTimers[i] < 1) {
                        itemX[i] += direction * 40;
                    } else if (itemTimers[i] < 3) {
                        itemX[i] += direction * 60;
                    } else if (itemTimers[i] < 4) {
                        itemX[i] += direction * 80;
                    } else if (i == items.length - 1) {
                        for (int j = 0; j < items.length; j++) {
                            itemX[j] = j % 2 == 0 ? -208 : 208;
                            itemTimers[j] = 0;
                        }
                        menuReady = true;
                    } else {
                        itemTimers[i] = -99;
                    }
                }
            }
            itemTimers[i]++;
            gfx.setClip(0, itemY[i], 208, 16);
            gfx.drawImage(uiImages[10], itemX[i], itemY[i] - itemHighlight[i] * 16, 20);
            gfx.setClip(0, itemY[i] + 4, 208, 13);
            fontMenu.clipRegion(true, itemX[i] + 5, 0, 132, 208);
            if (state == 16) {
                fontMenu.drawInBox(gfx, strings[items[i]], itemX[i], itemY[i] + 4, 142, 16, 17);
                if (items[i] == 17) {
                    gfx.setClip(0, 0, 208, 208);
                    gfx.drawImage(uiImages[9], itemX[i] + 12, itemY[i] + 4 - 2, 0);
                }
            } else {
                fontMenu.drawInBox(gfx, strings[items[i]], itemX[i] + 12, itemY[i] + 4, 142, 16, 20);
            }
            fontMenu.clipRegion(false, itemX[i] + 5, 0, 132, 208);
        }
    }

    /**
     * Reads menu keys for whichever menu screen is current. Fire or the left soft key (1114112)
     * acts on the selected item's string id, usually by starting an exit animation and setting
     * nextState so the screen switches when the animation ends. The right soft key backs out, up
     * and down move the selection with wrap-around, and an up or down press refreshes the help
     * message.
     */
    private static void handleMenuInput() {
        if (wasPressed(1114112)) {
            if (state == 3) {
                if (currentMenu[selectedItem] == 1) {
                    changeScreen(8);
                } else if (currentMenu[selectedItem] == 2) {
                    startMenuAnim(7);
                    prevState = state;
                    nextState = 10;
                } else if (currentMenu[selectedItem] == 3) {
                    startMenuAnim(5);
                    selectedItem = 0;
                    prevState = state;
                    nextState = 11;
                } else if (currentMenu[selectedItem] == 4) {
                    startMenuAnim(1);
                    prevState = state;
                    nextState = 17;
                    scrollOffset = 5;
                } else if (currentMenu[selectedItem] == 6) {
                    startMenuAnim(3);
                    prevState = state;
                    nextState = 12;
                    // Text screens open scrolled to the top.
                    scrollOffset = 5;
                } else if (currentMenu[selectedItem] == 5) {
                    try {
                        midlet.platformRequest(moreGamesUrl);
                        // Opening the link also toggles quitRequested, so run then ends the game.
                        quitRequested = !quitRequested;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (currentMenu[selectedItem] == 7) {
                    startMenuAnim(7);
                    prevState = state;
                    nextState = 18;
                }
            } else if (state == 8) {
                if (currentMenu[selectedItem] == 11) {
                    startMenuAnim(3);
                    prevState = state;
                    nextState = 3;
                } else if (currentMenu[selectedItem] == 9) {
                    // Choosing a mode aims the map at the first level and selects it.
                    startMenuAnim(3);
                    mapTargetY = 41;
                    mapTargetX = 0;
                    selectedLevel = 0;
                    prevState = state;
                    gameMode = 15;
                    nextState = 15;
                    showTextMessage(levels[0][0][4]);
                } else if (currentMenu[selectedItem] == 8) {
                    startMenuAnim(3);
                    mapTargetX = 0;
                    mapTargetY = 41;
                    selectedLevel = 0;
                    prevState = state;
                    gameMode = 14;
                    nextState = 14;
                    showTextMessage(levels[0][0][4]);
                } else if (currentMenu[selectedItem] == 10) {
                    startMenuAnim(1);
                    prevState = state;
                    nextState = 16;
                    selectedItem = 0;
                    showTextMessage(36);
                } else if (state == 16 && wasPressed(65536)) {
                    startMenuAnim(1);
                    prevState = state;
                    nextState = 16;
                    selectedItem = 0;
                    showTextMessage(33);
                }
            } else if (state == 11) {
                if (currentMenu[selectedItem] == 11) {
                    startMenuAnim(3);
                    nextState = 3;
                    frame = 0;
                } else {
                    soundOn = !soundOn;
                    if (soundOn) {
                        currentMenu = soundOnItems;
                        playMusic(0, -1);
                    } else {
                        currentMenu = soundOffItems;
                        stopMusic();
                    }
                }
            } else if (state == 112) {
                if (currentMenu[selectedItem] == 18) {
                    startMenuAnim(1);
                    nextState = 111;
                    frame = 0;
                } else if (selectedItem == 1) {
                    soundOn = !soundOn;
                    if (soundOn) {
                        currentMenu[1] = 19;
                    } else {
                        currentMenu[1] = 23;
                    }
                } else if (currentMenu[selectedItem] == 21) {
                    prevState = state;
                    nextState = 6;
                    frame = 0;
                    initClosingSpread();
                } else if (currentMenu[selectedItem] == 20) {
                    prevState = state;
                    nextState = 117;
                    frame = 0;
                    scrollOffset = 5;
                    startMenuAnim(1);
                }
            } else if (state == 18) {
                if (currentMenu[selectedItem] == 11) {
                    startMenuAnim(1);
                    nextState = 3;
                    frame = 0;
                    showTextMessage(24);
                } else {
                    quitRequested = !quitRequested;
                }
            }
        }
        if (wasPressed(131072)) {
            if (state != 10 && state != 17 && state != 12) {
                if (state == 16) {
                    startMenuAnim(5);
                    nextState = 8;
                    frame = 0;
                } else if (state == 117) {
                    nextState = 112;
                    frame = 0;
                }
            } else {
                nextState = 3;
                frame = 0;
            }
        }
        if (wasPressed(1)) {
            if (12 != state && state != 17 && state != 10) {
                previousItem = selectedItem;
                itemHighlight[previousItem] = 3;
                // Highlight 3 on the item being left starts its fade from the middle.
                if (selectedItem == 0) {
                    selectedItem = currentMenu.length - 1;
                } else {
                    selectedItem--;
                }
            }
        } else if (wasPressed(2) && 12 != state && state != 17 && state != 10) {
            previousItem = selectedItem;
            itemHighlight[previousItem] = 3;
            if (selectedItem == currentMenu.length - 1) {
                selectedItem = 0;
            } else {
                selectedItem++;
            }
        }
        // Mask 3 is up or down.
        if (wasPressed(3)) {
            if (state == 3 && messageId != selectedItem) {
                showTextMessage(currentMenu[selectedItem] - 1 + 24);
            }
            if (state == 8) {
                if (messageId <= 34) {
                    showTextMessage(selectedItem + 31);
                    return;
                }
            } else {
                if (state == 11) {
                    if (selectedItem == 0) {
                        showTextMessage(26);
                        return;
                    }
                    showTextMessage(34);
                    return;
                }
                if (state == 16 && messageId <= 47) {
                    showTextMessage(selectedItem + 36);
                }
            }
        }
    }

    /**
     * Draws the message bar, lower and taller in the tutorial, and keeps the talker animating. It
     * counts up the message reveal and scrolls the message as a ticker drawn twice so the wrap has
     * no gap. On the maps it uses messageText with the level placeholders replaced; elsewhere it
     * uses strings[messageId].
     */
    private static void drawBottomBar() {
        if (state == 120) {
            barHeight = 18;
            barY = 183;
        } else {
            barY = 168;
            barHeight = 16;
        }
        gfx.setClip(0, 0, 208, 258);
        gfx.setColor(59, 60, 62);
        gfx.fillRect(0, barY, 208, 2);
        gfx.fillRect(0, barY + 4 + barHeight, 208, 2);
        gfx.setColor(171, 180, 191);
        gfx.fillRect(0, barY + 2, 208, 2);
        gfx.setColor(154, 165, 185);
        gfx.fillRect(0, barY + 4, 208, barHeight);
        gfx.setColor(113, 119, 131);
        gfx.fillRect(0, barY + 4 + barHeight, 208, 2);
        // Each talker mode alternates between two animations, starting the other one when the
        // sprite reports hidden.
        if (talkerMode == 0) {
            if (talkerSprite.hidden && talkerSprite.currentAnim == 1) {
                talkerSprite.play(2);
                talkerSprite.hidden = false;
            } else if (talkerSprite.hidden && talkerSprite.currentAnim == 2) {
                talkerSprite.play(1);
                talkerSprite.hidden = false;
            } else if (talkerSprite.currentAnim != 2 && talkerSprite.currentAnim != 1) {
                talkerSprite.play(1);
            }
        } else if (talkerMode == 1) {
            if (talkerSprite.hidden && talkerSprite.currentAnim == 3) {
                talkerSprite.play(4);
                talkerSprite.hidden = false;
            } else if (talkerSprite.hidden && talkerSprite.currentAnim == 4) {
                talkerSprite.play(3);
                talkerSprite.hidden = false;
            } else if (talkerSprite.currentAnim != 3 && talkerSprite.currentAnim != 4) {
                talkerSprite.play(3);
            }
        }
        if (state == 14 || state == 15) {
            // '#' and '*' stand for the row and column of the selected level, '$' for its best result.
            messageText = messageText.replace('#', Integer.toString((selectedLevel >> 8) + 1).charAt(0));
            messageText = messageText.replace('*', Integer.toString((selectedLevel & 0xf) + 1).charAt(0));
            if (state == 15 && levels[selectedLevel >> 8][selectedLevel & 0xf][3] == 2) {
                int index = messageText.indexOf(36);
                switch (levels[selectedLevel >> 8][selectedLevel & 0xf][2]) {
                    case 1:
                        {
                            int best = levels[selectedLevel >> 8][selectedLevel & 0xf][6];
                            if (index != -1) {
                                messageText = new StringBuffer().append(messageText.substring(0, index)).append(best)
                                        .append(messageText.substring(index + 1, messageText.length())).toString();
                            }
                            break;
                        }
                    case 2:
                    case 3:
                        {
                            int seconds;
                            int minutes;
                            // The best in seconds splits into minutes and seconds with a leading
                            // zero, so 125 becomes 2:05.
                            if ((minutes = (seconds = levels[selectedLevel >> 8][selectedLevel & 0xf][6]) / 60) > 0) {
                                seconds -= minutes * 60;
                            }
                            if (index != -1) {
                                if (seconds > 9) {
                                    messageText = new StringBuffer().append(messageText.substring(0, index))
                                            .append(minutes).append(":").append(seconds)
                                            .append(messageText.substring(index + 1, messageText.length())).toString();
                                    break;
                                }
                                messageText = new StringBuffer().append(messageText.substring(0, index))
                                        .append(minutes).append(":").append("0").append(seconds)
                                        .append(messageText.substring(index + 1, messageText.length())).toString();
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        if (state != 14 && state != 15) {
            if (typedChars < strings[messageId].length()) {
                typedChars += 2;
            }
            if (typedChars > strings[messageId].length()) {
                typedChars = strings[messageId].length();
                talkerSprite.play(0);
            }
        } else {
            if (typedChars < messageText.length()) {
                typedChars += 2;
            }
            if (typedChars > messageText.length()) {
                typedChars = messageText.length();
                talkerSprite.play(0);
            }
        }
        if (state != 14 && state != 15) {
            int width = fontSmall.measure(strings[messageId].toCharArray());
            if (-tickerOffset > width + 20) {
                tickerOffset = 0;
            }
            fontSmall.drawAt(gfx, strings[messageId], 10 + tickerOffset, barY + 5 + 0, 20);
            fontSmall.drawAt(gfx, strings[messageId], 30 + width + tickerOffset, barY + 5 + 0, 20);
        } else {
            // The wrap width is measured on strings[messageId], the text before substitution.
            int width = fontSmall.measure(strings[messageId].toCharArray());
            if (-tickerOffset > width + 40) {
                tickerOffset = 0;
            }
            fontSmall.drawAt(gfx, messageText, 10 + tickerOffset, barY + 5 + 0, 20);
            fontSmall.drawAt(gfx, messageText, 50 + width + tickerOffset, barY + 5 + 0, 20);
        }
        tickerOffset -= 2;
        if (state != 120) {
            talkerSprite.draw(gfx, talkerX, talkerY + 20);
        }
    }

    /**
     * Draws frame index of a horizontal strip of equal frames by clipping to one frame and
     * shifting the image left: index 3 of 12-px frames draws the image at x - 36.
     */
    private static void drawSpriteClip(Image image, int index, int width, int height, int x, int y) {
        gfx.setClip(x, y, width, height);
        gfx.drawImage(image, x - index * width, y, 20);
    }

    /**
     * Switches the bottom bar to message id, restarting the ticker, the reveal count and the
     * talker's speaking animation. On the maps it copies the text into messageText so substitution
     * works on its own copy.
     */
    private static void showTextMessage(int id) {
        tickerOffset = 0;
        typedChars = 0;
        talkerMode = 1;
        talkerSprite.play(3);
        messageId = id;
        if (state == 14 || state == 15) {
            messageText = new String(strings[messageId]);
        }
    }

    /**
     * Picks the map message for the selected level. Locked levels get 47. In mode 15 a level with
     * wins, or a completed one, gets the best text for its type (44, 46 or 45), and an uncompleted
     * one gets 47. In mode 14 completed levels get 43, the last row gets 42 and the others get 41.
     */
    private static void chooseLevelMessage() {
        int[] level = levels[selectedLevel >> 8][selectedLevel & 0xf];
        if (level[3] != 1) {
            if (level[7] > 0) {
                if (gameMode != 15) {
                    showTextMessage(43);
                    return;
                }
                if (level[2] == 2) {
                    showTextMessage(46);
                    return;
                }
                if (level[2] == 1) {
                    showTextMessage(44);
                    return;
                }
                if (level[2] == 3) {
                    showTextMessage(45);
                    return;
                }
            } else {
                if (gameMode == 14) {
                    if (level[3] == 2) {
                        showTextMessage(43);
                        return;
                    }
                    if (selectedLevel >> 8 == 7) {
                        showTextMessage(42);
                        return;
                    }
                    showTextMessage(41);
                    return;
                }
                if (level[3] != 2) {
                    showTextMessage(47);
                    return;
                }
                if (level[2] == 2) {
                    showTextMessage(46);
                    return;
                }
                if (level[2] == 1) {
                    showTextMessage(44);
                    return;
                }
                if (level[2] == 3) {
                    showTextMessage(45);
                    return;
                }
            }
        } else {
            showTextMessage(47);
        }
    }

    public final void showNotify() {
        // Resumes only the menu track, only if hiding muted it, and only on screens numbered below
        // 19, which are the menus.
        if (soundOnBeforeHide && currentTrack == 0 && state < 19) {
            soundOn = true;
            playMusic(0, -1);
        }
    }

    /**
     * When the canvas is hidden, play pauses as if the right soft key were pressed. The sound
     * setting is remembered and muted, and key state is cleared so no key stays held.
     */
    public final void hideNotify() {
        if (state == 111) {
            rewardIndex = frame;
            changeScreen(112);
        }
        soundOnBeforeHide = soundOn;
        if (soundOn) {
            soundOn = false;
            stopMusic();
        }
        clearKeyState();
    }

    /**
     * Draws elapsed time rounded to the nearest second, the balls cleared, and the level's best as
     * a time or a score by type. In mode 14 a type 1 level shows the higher of score and best. A
     * record badge appears once recordShown is set, with the new-record text only for a mode 15
     * record.
     */
    private static void drawResultsPanel() {
        int[] level = levels[selectedLevel >> 8][selectedLevel & 0xf];
        drawPanel(26, 20, 156, 145);
        fontMenu.drawAt(gfx, strings[109], 104, 32, 17);
        fontSmall.drawAt(gfx, strings[110], 102, 62, 24);
        fontSmall.drawAt(gfx, strings[111], 102, 78, 24);
        if (gameMode == 14) {
            fontSmall.drawAt(gfx, strings[115], 31, 132, 20);
        }
        drawTimeText(gfx, (int) ((elapsedMs + 500L) / 1000L), fontChrono, 106, 59, 20);
        fontChrono.drawAt(gfx, new StringBuffer().append("").append(clearedBalls).toString(), 106, 75, 20);
        if (level[2] == 2) {
            fontSmall.drawAt(gfx, strings[112], 102, 94, 24);
            drawTimeText(gfx, level[6], fontChrono, 106, 91, 20);
        } else if (level[2] == 1) {
            fontSmall.drawAt(gfx, strings[113], 102, 94, 24);
            if (gameMode == 14) {
                if (score > level[6]) {
                    fontChrono.drawAt(gfx, new StringBuffer().append("").append(score).toString(), 106, 91, 20);
                } else {
                    fontChrono.drawAt(gfx, new StringBuffer().append("").append(level[6]).toString(), 106, 91, 20);
                }
            } else {
                fontChrono.drawAt(gfx, new StringBuffer().append("").append(level[6]).toString(), 106, 91, 20);
            }
        } else if (level[2] == 3) {
            fontSmall.drawAt(gfx, strings[114], 102, 94, 24);
            drawTimeText(gfx, level[6], fontChrono, 106, 91, 20);
        }
        gfx.setClip(0, 0, 208, 208);
        gfx.setColor(0);
        gfx.drawLine(36, 119, 162, 119);
        if (newRecord && recordShown && gameMode == 15) {
            fontSmall.drawAt(gfx, strings[116], 104, 129, 24);
            gfx.setClip(0, 0, 208, 208);
            gfx.drawImage(uiImages[13], 134, 109, 20);
            return;
        }
        if (gameMode == 14 && recordShown) {
            gfx.setClip(0, 0, 208, 208);
            gfx.drawImage(uiImages[13], 134, 109, 20);
        }
    }

    /**
     * Formats seconds as mm:ss with leading zeros, so 125 gives "02:05"; 100 minutes or more print
     * every digit.
     */
    private static void drawTimeText(Graphics graphics, int totalSeconds, BitmapFont font, int x, int y, int anchor) {
        String text = "";
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        if (minutes < 10) {
            text = new StringBuffer().append(text).append("0").toString();
        }
        text = new StringBuffer().append(text).append(minutes).toString();
        text = new StringBuffer().append(text).append(":").toString();
        if (seconds < 10) {
            text = new StringBuffer().append(text).append("0").toString();
        }
        font.drawAt(graphics, new StringBuffer().append(text).append(seconds).toString(), x, y, anchor);
    }

    /**
     * Draws the bottom progress area by level type. Type 2 gets a stripe value * 118 / max px wide
     * (45 of 90 gives 59) plus the collect pulse, and type 3 a full-width stripe. Otherwise it
     * draws the score, the best score in mode 15, and the score pulse. The stripe pattern scrolls
     * 1 px a frame and wraps after 118.
     */
    private static void drawProgressBar(int value, int max) {
        gfx.setClip(0, 0, 208, 208);
        int width = 0;
        if (value != 0) {
            width = value * 118 / max;
        }
        if (levels[selectedLevel >> 8][selectedLevel & 0xf][2] == 2) {
            gfx.setClip(45, 178, width, 14);
            gfx.drawImage(uiImages[9], 45 + stripeOffset, 178, 0);
            gfx.drawImage(uiImages[9], -73 + stripeOffset, 178, 0);
            gfx.setClip(0, 0, 208, 208);
            gfx.drawImage(uiImages[16], 0, 194, 36);
            if (pulseFrame < 3) {
                gfx.setClip(4, 155, 42, 42);
                gfx.drawImage(uiImages[17], 2 - pulseFrame * 42, 153, 20);
                pulseFrame++;
            }
        } else if (levels[selectedLevel >> 8][selectedLevel & 0xf][2] == 3) {
            gfx.setClip(45, 178, 118, 14);
            gfx.drawImage(uiImages[9], 45 + stripeOffset, 178, 0);
            gfx.drawImage(uiImages[9], -73 + stripeOffset, 178, 0);
        } else {
            gfx.setClip(0, 0, 208, 208);
            drawDigits(score, 143, 176, digitImages[8], 13, 15, 0);
            if (gameMode == 15) {
                drawDigits(levels[selectedLevel >> 8][selectedLevel & 0xf][6], 143, 158, digitImages[6], 13, 15, 0);
            }
            if (pulseFrame < 3) {
                gfx.setClip(1, 175, 43, 19);
                gfx.drawImage(uiImages[21], 0 - pulseFrame * 43 + 1, 194, 36);
                pulseFrame++;
            }
        }
        stripeOffset++;
        if (stripeOffset > 118) {
            stripeOffset = 0;
        }
    }

    /**
     * Builds the level map: eight rows holding 1, 2, 3, 2, 2, 2, 2 and 1 levels, 15 in all. Each
     * level gets a map position 81 px per row and spread across x. Only the first row starts open,
     * round numbers 0 to 14 follow row order, and each level has a type from 1 to 3. levelLinks
     * then lists, per level, the levels that completing it unlocks.
     */
    private static void initLevelGrid() {
        levels[0] = new int[1][8];
        levels[1] = new int[2][8];
        levels[2] = new int[3][8];
        levels[3] = new int[2][8];
        levels[4] = new int[2][8];
        levels[5] = new int[2][8];
        levels[6] = new int[2][8];
        levels[7] = new int[1][8];
        for (int i = 0; i < levels.length; i++) {
            levelTotal += levels[i].length;
            if (levels[i].length == 1) {
                levels[i][0][1] = 81 * i;
                levels[i][0][0] = 104;
            } else if (levels[i].length == 2) {
                levels[i][0][1] = 81 * i;
                levels[i][0][0] = 50;
                levels[i][1][1] = 81 * i;
                levels[i][1][0] = 158;
            } else if (levels[i].length == 3) {
                levels[i][1][1] = 81 * i;
                levels[i][1][0] = 104;
                levels[i][0][1] = 81 * i;
                levels[i][0][0] = -4;
                levels[i][2][1] = 81 * i;
                levels[i][2][0] = 212;
            }
        }
        for (int i = 0; i < levels.length; i++) {
            for (int j = 0; j < levels[i].length; j++) {
                if (i == 0) {
                    levels[i][j][3] = 0;
                } else {
                    levels[i][j][3] = 1;
                }
            }
        }
        levels[0][0][5] = 0;
        levels[1][0][5] = 1;
        levels[1][1][5] = 2;
        levels[2][0][5] = 3;
        levels[2][1][5] = 4;
        levels[2][2][5] = 5;
        levels[3][0][5] = 6;
        levels[3][1][5] = 7;
        levels[4][0][5] = 8;
        levels[4][1][5] = 9;
        levels[5][0][5] = 10;
        levels[5][1][5] = 11;
        levels[6][0][5] = 12;
        levels[6][1][5] = 13;
        levels[7][0][5] = 14;
        levels[0][0][2] = 1;
        levels[1][0][2] = 2;
        levels[1][1][2] = 1;
        levels[2][0][2] = 2;
        levels[2][1][2] = 3;
        levels[2][2][2] = 2;
        levels[3][0][2] = 1;
        levels[3][1][2] = 1;
        levels[4][0][2] = 3;
        levels[4][1][2] = 2;
        levels[5][0][2] = 1;
        levels[5][1][2] = 1;
        levels[6][0][2] = 2;
        levels[6][1][2] = 1;
        levels[7][0][2] = 3;
        // Link slots match path directions in drawLevelMap: 0 straight down, 1 down-left, 2
        // down-right, 3 left and 4 right. Values are row << 8 | column, so 256 is row 1 column 0
        // and 513 is row 2 column 1; 0 means no link.
        levelLinks = new int[8][][];
        levelLinks[0] = new int[1][5];
        levelLinks[1] = new int[2][5];
        levelLinks[2] = new int[3][5];
        levelLinks[3] = new int[2][5];
        levelLinks[4] = new int[2][5];
        levelLinks[5] = new int[2][5];
        levelLinks[6] = new int[2][5];
        levelLinks[7] = new int[1][5];
        levelLinks[0][0][1] = 256;
        levelLinks[0][0][2] = 257;
        levelLinks[1][0][1] = 512;
        levelLinks[1][0][2] = 513;
        levelLinks[1][0][4] = 257;
        levelLinks[1][1][1] = 513;
        levelLinks[1][1][2] = 514;
        levelLinks[1][1][4] = 257;
        levelLinks[2][0][2] = 768;
        levelLinks[2][0][4] = 513;
        levelLinks[2][1][3] = 512;
        levelLinks[2][1][1] = 768;
        levelLinks[2][2][1] = 769;
        levelLinks[3][0][0] = 1024;
        levelLinks[3][1][0] = 1025;
        levelLinks[4][0][0] = 1280;
        levelLinks[4][1][0] = 1281;
        levelLinks[4][1][1] = 1280;
        levelLinks[5][0][0] = 1536;
        levelLinks[5][1][0] = 1537;
        levelLinks[6][0][2] = 1792;
        levelLinks[6][1][1] = 1792;
    }

    /**
     * Draws the map for either mode. It eases the scroll toward its target and draws each level's
     * path segments and tile. Then it draws the side row indicator and the header, plus the
     * navigation arrows once scrolling has settled.
     */
    private static void drawLevelMap(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(16711680);
        drawMenuBackground();
        if (mapTargetX != mapOffsetX) {
            if (mapOffsetX < mapTargetX) {
                mapOffsetX += 20;
                if (mapOffsetX > mapTargetX) {
                    mapOffsetX = mapTargetX;
                }
            } else {
                mapOffsetX -= 20;
                if (mapOffsetX < mapTargetX) {
                    mapOffsetX = mapTargetX;
                }
            }
        }
        if (mapTargetY != mapOffsetY) {
            if (mapOffsetY < mapTargetY) {
                mapOffsetY += 20;
                if (mapOffsetY > mapTargetY) {
                    mapOffsetY = mapTargetY;
                }
            } else {
                mapOffsetY -= 20;
                if (mapOffsetY < mapTargetY) {
                    mapOffsetY = mapTargetY;
                }
            }
        }
        for (int row = 0; row < levels.length; row++) {
            for (int col = 0; col < levels[row].length; col++) {
                int[] level = levels[row][col];
                int[] links = levelLinks[row][col];
                int nodeX = level[0];
                int nodeY = level[1];
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 208, 208);
                if (links[0] != 0) {
                    graphics.fillRect(nodeX + mapOffsetX - 5, nodeY + mapOffsetY + 63, 10, 81);
                }
                if (links[1] != 0) {
                    if (links[0] == 0) {
                        graphics.fillRect(nodeX + mapOffsetX - 5 - 54, nodeY + mapOffsetY + 31, 54, 10);
                        graphics.fillRect(nodeX + mapOffsetX - 5 - 54, nodeY + mapOffsetY + 31, 10, 81);
                    } else {
                        graphics.fillRect(nodeX + mapOffsetX - 5 - 54, nodeY + mapOffsetY + 31, 54, 10);
                        graphics.fillRect(nodeX + mapOffsetX - 5 - 54, nodeY + mapOffsetY + 31, 10, 81);
                        graphics.fillRect(nodeX + mapOffsetX + 5 - 108, nodeY + mapOffsetY + 31 + 81 - 5, 54, 10);
                    }
                }
                if (links[2] != 0) {
                    if (links[0] != 0) {
                        graphics.fillRect(nodeX + 5 + mapOffsetX, nodeY + mapOffsetY + 31, 54, 10);
                        graphics.fillRect(nodeX + mapOffsetX - 5 + 54, nodeY + mapOffsetY + 31, 10, 81);
                        graphics.fillRect(nodeX + mapOffsetX - 5 - 108, nodeY + mapOffsetY + 31 + 81 - 5, 54, 10);
                    } else {
                        graphics.fillRect(nodeX + mapOffsetX + 5, nodeY + mapOffsetY + 31, 54, 10);
                        graphics.fillRect(nodeX + mapOffsetX - 5 + 54, nodeY + mapOffsetY + 31, 10, 81);
                    }
                }
                if (links[3] != 0) {
                    graphics.fillRect(nodeX + mapOffsetX - 54, nodeY + mapOffsetY + 31, 54, 10);
                }
                if (links[4] != 0) {
                    graphics.fillRect(nodeX + mapOffsetX, nodeY + mapOffsetY + 31, 54, 10);
                }
                // Tiles are 54 × 63, centred on the node by moving 27 px left.
                nodeX -= 27;
                graphics.setClip(nodeX + mapOffsetX, nodeY + mapOffsetY, 54, 63);
                // Revealed tiles shift the strip image left by type × 54 so the clip shows that
                // type's frame; mode 15 reveals only completed levels.
                if (level[3] != 1 && (gameMode != 15 || level[3] == 2)) {
                    nodeX -= level[2] * 54;
                }
                int drawX = nodeX + mapOffsetX;
                int drawY = nodeY + mapOffsetY;
                if (gameMode == 15) {
                    graphics.drawImage(uiImages[16], drawX, drawY, 20);
                } else {
                    graphics.drawImage(uiImages[3], drawX, drawY, 20);
                }
                if (level[3] != 1 && (gameMode != 15 || level[3] == 2)) {
                    if (gameMode == 15 && level[3] == 2) {
                        // Completed levels in mode 15 show their row and column digits and their
                        // best: a score placed by its digit count, or a time as minutes and
                        // seconds.
                        drawSpriteClip(digitImages[4], col + 1, 6, 6, drawX + 34 + level[2] * 54, drawY + 46);
                        drawSpriteClip(digitImages[4], row + 1, 6, 6, drawX + 16 + level[2] * 54, drawY + 46);
                    }
                    if (gameMode == 15) {
                        if (level[3] == 2) {
                            if (level[2] == 1) {
                                int best;
                                if ((best = level[6]) < 100) {
                                    drawDigits(level[6], drawX + 27 + level[2] * 54, drawY + 54, digitImages[4], 6, 6,
                                            0);
                                } else if (best < 1000) {
                                    drawDigits(level[6], drawX + 31 + level[2] * 54, drawY + 54, digitImages[4], 6, 6,
                                            0);
                                } else if (best < 10000) {
                                    drawDigits(level[6], drawX + 37 + level[2] * 54, drawY + 54, digitImages[4], 6, 6,
                                            0);
                                } else {
                                    drawDigits(level[6], drawX + 43 + level[2] * 54, drawY + 54, digitImages[4], 6, 6,
                                            0);
                                }
                            } else {
                                int total;
                                int seconds;
                                int minutes;
                                if ((total = level[6]) == 0) {
                                    seconds = 0;
                                    minutes = 0;
                                } else {
                                    seconds = total % 60;
                                    minutes = total / 60;
                                }
                                drawSpriteClip(digitImages[4], minutes / 10, 6, 6, drawX + 12 + level[2] * 54,
                                        drawY + 54);
                                drawSpriteClip(digitImages[4], minutes % 10, 6, 6, drawX + 19 + level[2] * 54,
                                        drawY + 54);
                                drawSpriteClip(digitImages[4], seconds / 10, 6, 6, drawX + 29 + level[2] * 54,
                                        drawY + 54);
                                drawSpriteClip(digitImages[4], seconds % 10, 6, 6, drawX + 35 + level[2] * 54,
                                        drawY + 54);
                            }
                        }
                    } else {
                        graphics.setClip(drawX + level[2] * 54, drawY, 54, 63);
                        if (level[3] == 2) {
                            graphics.drawImage(uiImages[17], drawX + level[2] * 54, drawY, 20);
                        } else {
                            graphics.drawImage(uiImages[17], drawX + (level[2] - 1) * 54, drawY, 20);
                        }
                    }
                }
            }
        }
        // The side panel slides in 2 px a frame from -20 when arriving from the mode menu, and
        // slides out the same way when leaving.
        int panelX;
        if (prevState == 8) {
            panelX = -20;
        } else {
            panelX = 2;
        }
        if (nextState == 8) {
            panelX -= frame * 2;
        } else if (prevState == 8 && (panelX += frame * 2) > 2) {
            panelX = 2;
        }
        // The panel image moves up 25 px per row while the highlight clip follows the selected
        // row, so the highlight stays at screen y 75.
        int shift = (selectedLevel >> 8) * 25;
        graphics.translate(0, -shift);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(uiImages[4], panelX, 75, 0);
        graphics.setClip(panelX, 75 + (selectedLevel >> 8) * 25, 30, 25);
        graphics.drawImage(uiImages[5], panelX, 75, 0);
        graphics.translate(0, shift);
        graphics.setClip(0, 0, 208, 21);
        graphics.drawImage(scoreBarImage, 0, 0, 0);
        if (state == 14) {
            gfx.setClip(0, 0, 208, panelX + 20);
            gfx.drawImage(uiImages[12], 104, -20 + panelX, 17);
        } else if (state == 15) {
            gfx.setClip(0, 0, 208, panelX + 20);
            gfx.drawImage(uiImages[12], 104, panelX, 17);
        }
        if (nextState != 8 && mapTargetX == mapOffsetX && mapTargetY == mapOffsetY) {
            graphics.setClip(0, 0, 208, 208);
            if ((selectedLevel & 0xff) != levels[selectedLevel >> 8].length - 1) {
                graphics.drawImage(arrowImages[1], 135, 73, 6);
            }
            if ((selectedLevel & 0xff) != 0) {
                graphics.drawImage(arrowImages[0], 53, 73, 6);
            }
            if (selectedLevel >> 8 != 0) {
                graphics.drawImage(arrowImages[3], 97, 21, 0);
            }
            if (selectedLevel >> 8 != levels.length - 1) {
                graphics.drawImage(arrowImages[2], 97, 108, 0);
            }
        }
    }

    /**
     * Moves the selection on the map, re-aims the scroll, updates the message, and starts or
     * leaves a level.
     */
    private static void handleMapInput() {
        if (wasPressed(2)) {
            // Down moves one row. Row 7 has one level, so its column becomes 0, and column 2
            // becomes 1 on two-level rows; for example row 2 column 2 goes to row 3 column 1.
            selectedLevel += 256;
            if (selectedLevel >> 8 == 7) {
                selectedLevel &= 0xff00;
            } else if ((selectedLevel & 0xff) == 2) {
                selectedLevel--;
            }
            if (selectedLevel >> 8 >= levels.length) {
                selectedLevel = levels.length - 1 << 8;
            }
            if (selectedLevel >> 8 >= levels.length) {
                selectedLevel = levels.length - 1 << 8;
            }
        } else if (wasPressed(1)) {
            // Up moves one row and stops at 0. Row 0 has one level, so the column is dropped
            // there, and column 2 becomes 1.
            int previous = selectedLevel;
            selectedLevel = (selectedLevel >> 8) - 1;
            if (selectedLevel < 0) {
                selectedLevel = 0;
            }
            selectedLevel <<= 8;
            if (selectedLevel >> 8 != 0) {
                if ((previous & 0xff) == 2) {
                    previous = 1;
                }
                selectedLevel |= previous & 0xff;
            }
        } else if (wasPressed(8)) {
            if ((selectedLevel & 0xff) < levels[selectedLevel >> 8].length - 1) {
                selectedLevel++;
            }
        } else if (wasPressed(4) && (selectedLevel & 0xff) != 0) {
            selectedLevel--;
        }
        // Any key snaps the current scroll to the old target and aims a new one that puts the
        // selected node at x 104, y 41.
        if (anyKeyPressed()) {
            try {
                mapOffsetX = mapTargetX;
                mapOffsetY = mapTargetY;
                int nodeX = levels[selectedLevel >> 8][selectedLevel & 0xf][0];
                int nodeY = levels[selectedLevel >> 8][selectedLevel & 0xf][1];
                mapTargetX = 104 - nodeX;
                mapTargetY = 41 - nodeY;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Mask 15 is any arrow.
        if (wasPressed(15)) {
            if (levels[selectedLevel >> 8][selectedLevel & 0xf][3] != 1) {
                chooseLevelMessage();
                return;
            }
            showTextMessage(47);
            return;
        }
        // Mode 14 can play any unlocked level; mode 15 only completed ones.
        if (wasPressed(1114112)) {
            if (gameMode == 14 && levels[selectedLevel >> 8][selectedLevel & 0xf][3] == 1) {
                return;
            }
            if (levels[selectedLevel >> 8][selectedLevel & 0xf][3] != 1 && gameMode == 14
                    || levels[selectedLevel >> 8][selectedLevel & 0xf][3] == 2 && gameMode == 15) {
                changeScreen(129);
            }
        } else if (wasPressed(131072)) {
            mapTargetY = 208;
            prevState = state;
            nextState = 8;
            selectedItem = 0;
            showTextMessage(31 + selectedItem);
            frame = 0;
        }
    }

    /**
     * Reveals the charge image upward in proportion to charge, in 8-bit fixed point: 50 of 100
     * gives (50 × 39 << 8) / 100 >> 8 = 19 px.
     */
    private static void drawBombCharge(int charge) {
        int height = (charge * 39 << 8) / bombChargeMax >> 8;
        if (uiImages[8] != null) {
            gfx.setClip(170, 155 - height, 38, 39);
            gfx.drawImage(uiImages[8], 246, 194, 40);
        }
    }

    /**
     * Draws the bar raised 58 px, plus the tutorial sprite. Fire advances animStep: the sprite
     * follows steps below 10, each step below 12 shows its text, and step 12 leaves for the intro
     * panel. The left soft key goes straight there.
     */
    private static void drawTutorial() {
        gfx.translate(0, -58);
        drawBottomBar();
        gfx.translate(0, 58);
        talkerSprite.draw(gfx, talkerX, talkerY - 58);
        if (animStep == 4) {
            tutorialSprite.draw(gfx, 39, 26);
        } else {
            tutorialSprite.draw(gfx, 88, 110);
        }
        if (wasPressed(1048576)) {
            animStep++;
            if (animStep >= 12) {
                nextState = -3;
                state = 113;
                frame = 0;
            }
            if (animStep < 10) {
                tutorialSprite.select(animStep);
            }
            if (animStep < 12) {
                showTextMessage(StringIds.TUTORIAL_TEXTS[animStep]);
                return;
            }
        } else if (wasPressed(65536)) {
            nextState = -3;
            state = 113;
            frame = 0;
        }
    }

    private static void drawBackdrop() {
        gfx.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Advances elapsedMs during play, writes the shown time to timeLeftMs and draws it as mm:ss
     * plus tenths from digit strips, with frames 10 and 11 as separators. For example 125400 ms
     * shows 02:05 and tenth 4. Type 3 shows elapsed time and the others show what remains of
     * timeLimitMs. That remainder goes negative once time runs out, so tenths are clamped to 0.
     */
    private static void drawClock(int x, int y) {
        if (state == 111) {
            elapsedMs += System.currentTimeMillis() - lastTimeMs;
        }
        long shownMs;
        if (levels[selectedLevel >> 8][selectedLevel & 0xf][2] == 3) {
            shownMs = elapsedMs;
        } else {
            shownMs = timeLimitMs - elapsedMs;
        }
        timeLeftMs = (int) shownMs;
        int minutes = (int) (shownMs / 60000L);
        int seconds = (int) (shownMs / 1000L) % 60;
        int tenths;
        if ((tenths = (int) (shownMs % 1000L) / 100) < 0) {
            tenths = 0;
        }
        drawSpriteClip(digitImages[4], minutes / 10, 12, 12, x - 12 - 1, y);
        drawSpriteClip(digitImages[4], minutes % 10, 12, 12, x, y);
        drawSpriteClip(digitImages[4], 10, 12, 12, x + 12 + 1, y);
        drawSpriteClip(digitImages[4], seconds / 10, 12, 12, x + 24, y);
        drawSpriteClip(digitImages[4], seconds % 10, 12, 12, x + 36, y);
        drawSpriteClip(digitImages[4], 11, 12, 12, x + 48, y);
        drawSpriteClip(digitImages[5], tenths, 8, 10, x + 60, y + 2);
        // Taking the time after drawing means the next call measures from this one.
        lastTimeMs = System.currentTimeMillis();
        // Mode 15 also shows the best time for the timed types 2 and 3, at a fixed place below the
        // bar.
        if (gameMode == 15 && levels[selectedLevel >> 8][selectedLevel & 0xf][2] != 1) {
            long best;
            int bestMinutes = (int) ((best = levels[selectedLevel >> 8][selectedLevel & 0xf][6]) / 60L);
            int bestSeconds = (int) best % 60;
            drawSpriteClip(digitImages[7], bestMinutes / 10, 12, 12, 112, 47);
            drawSpriteClip(digitImages[7], bestMinutes % 10, 12, 12, 125, 47);
            drawSpriteClip(digitImages[7], 10, 12, 12, 138, 47);
            drawSpriteClip(digitImages[7], bestSeconds / 10, 12, 12, 149, 47);
            drawSpriteClip(digitImages[7], bestSeconds % 10, 12, 12, 161, 47);
        }
    }

    /**
     * Cycles four 57-px frames of the time effect image, one per call.
     */
    private static void drawFlicker(int x, int y) {
        int offset = -flickerFrame * 57;
        gfx.setClip(x, y, 57, 55);
        gfx.drawImage(uiImages[1], x + offset, y, 20);
        if (flickerFrame >= 3) {
            flickerFrame = 0;
            return;
        }
        flickerFrame++;
    }

    /**
     * Fills the time bar value * width / max px, so half of a 180000 ms round gives 70 of 140 px,
     * with the flicker effect at the end of the fill. Type 3 levels show the bar full.
     */
    private static void drawTimeBar(int x, int y, int width, int height, int color, int max, int value) {
        gfx.setColor(color);
        int filled = 0;
        if (value != 0) {
            filled = value * width / max;
        }
        gfx.setClip(0, 2, 208, 46);
        gfx.drawImage(uiImages[0], 104, 2, 17);
        if (levels[selectedLevel >> 8][selectedLevel & 0xf][2] != 3) {
            gfx.setClip(x, y + 2, filled, height);
            gfx.drawImage(uiImages[5], x, y + 1 + 2, 0);
            drawFlicker(x + filled - 28 + 3, y - 27 + 3 + 2);
            return;
        }
        gfx.setClip(x, y, width, height);
        gfx.drawImage(uiImages[5], x, y + 1 + 2, 0);
    }

    /**
     * Draws the HUD: the mode banner row for the level's type (14 px per row), the level's row and
     * column digits, the combo number, bomb stock and charge, progress, time bar and clock. The
     * combo number switches to its larger digits after its first frames and clears after 36. The
     * drawClock call here is also what advances the play timer.
     */
    private static void drawHudLayer() {
        gfx.setClip(0, 2, 208, 14);
        gfx.drawImage(uiImages[2], 104, -(levels[selectedLevel >> 8][selectedLevel & 0xf][2] - 1) * 14, 17);
        gfx.setClip(0, 0, 208, 208);
        gfx.drawImage(uiImages[3], 0, 208, 36);
        gfx.drawImage(uiImages[4], 5, 48, 20);
        drawSpriteClip(digitImages[3], (selectedLevel >> 8) + 1, 12, 14, 43, 48);
        drawSpriteClip(digitImages[3], (selectedLevel & 0xff) + 1, 12, 14, 60, 48);
        if (comboDisplay > 0) {
            if (frame - comboShownAt > 1) {
                drawDigits(comboDisplay, 89, 138, digitImages[12], 30, 35, 1);
            } else {
                drawDigits(comboDisplay, 87, 136, digitImages[9], 26, 30, 1);
            }
            if (frame - comboShownAt > 36) {
                comboShownAt = frame;
                comboDisplay = 0;
            }
        }
        gfx.setClip(171, 156, 39, 38);
        gfx.drawImage(uiImages[8], 208, 194, 40);
        if (bombCount < 0) {
            bombCount = 0;
        }
        int flash = bombFlash + 1;
        if (bombCount < maxBombs) {
            if (bombCharge > bombChargeMax) {
                flash++;
            }
            drawBombCharge(bombCharge);
        }
        bombFlash = flash;
        drawSpriteClip(digitImages[11], bombCount, 5, 8, 198, 160);
        drawProgressBar(collectedCount, targetCount);
        drawTimeBar(45, 13, 140, 12, 16777215, timeLimitMs, timeLeftMs);
        drawClock(60, 32);
    }

    // alignment 1 draws left to right from x, alignment 0 right to left ending at x.
    private static void drawDigits(int value, int x, int y, Image image, int width, int height, int alignment) {
        // Negative values draw nothing. Right alignment draws 125 as 5 at x, 2 at x - width - 1
        // and 1 at x - 2 × (width + 1).
        if (value < 0) {
            return;
        }
        String digits = new StringBuffer().append("").append(value).toString();
        for (int i = 0; i < digits.length(); i++) {
            if (alignment == 1) {
                if (i != 0) {
                    x += width + 1;
                }
                drawSpriteClip(image, Integer.parseInt(digits.substring(i, i + 1)), width, height, x, y);
            } else if (alignment == 0) {
                if (i != 0) {
                    x -= width + 1;
                }
                drawSpriteClip(image, Integer.parseInt(digits.substring(digits.length() - 1 - i,
                        digits.length() - 1 - i + 1)), width, height, x, y);
            }
        }
    }

    /**
     * Creates six boards and links each to four neighbours. Boards 0 to 3 form a ring and each
     * also touches 4 and 5, while 4 and 5 each touch 0 to 3, the adjacency of a cube's faces. Play
     * starts on board 0.
     */
    private static void initRotateCells() {
        cells = new Board[6];
        for (int i = 0; i < 6; i++) {
            cells[i] = new Board();
        }
        cells[0].setLanes(cells[3], cells[1], cells[4], cells[5]);
        cells[1].setLanes(cells[0], cells[2], cells[4], cells[5]);
        cells[2].setLanes(cells[1], cells[3], cells[4], cells[5]);
        cells[3].setLanes(cells[2], cells[0], cells[4], cells[5]);
        cells[4].setLanes(cells[1], cells[3], cells[0], cells[2]);
        cells[5].setLanes(cells[1], cells[3], cells[2], cells[0]);
        currentCell = cells[0];
    }

    /**
     * Right and left rotate currentCell's neighbour slots in place. Up moves to lanes[3] and down
     * to lanes[2], and the new cell's slots are rotated so the old cell lands where the layout
     * expects it. The active flags set afterwards lower the draw order for one frame in
     * updateCellLayout.
     */
    private static void rotateCells() {
        Board next = null;
        if (wasPressed(8)) {
            Board first = currentCell.lanes[0];
            currentCell.lanes[0] = currentCell.lanes[2];
            currentCell.lanes[2] = currentCell.lanes[1];
            currentCell.lanes[1] = currentCell.lanes[3];
            currentCell.lanes[3] = first;
            next = currentCell;
            turnDirection = 1;
        } else if (wasPressed(4)) {
            Board first = currentCell.lanes[0];
            currentCell.lanes[0] = currentCell.lanes[3];
            currentCell.lanes[3] = currentCell.lanes[1];
            currentCell.lanes[1] = currentCell.lanes[2];
            currentCell.lanes[2] = first;
            next = currentCell;
            turnDirection = 1;
        } else if (wasPressed(1)) {
            next = currentCell.lanes[3];
            if (currentCell.lanes[3].lanes[2] != currentCell) {
                if (currentCell.lanes[3].lanes[0] == currentCell) {
                    next.temp = next.lanes[0];
                    next.lanes[0] = next.lanes[3];
                    next.lanes[3] = next.lanes[1];
                    next.lanes[1] = next.lanes[2];
                    next.lanes[2] = next.temp;
                } else if (currentCell.lanes[3].lanes[1] == currentCell) {
                    next.temp = next.lanes[1];
                    next.lanes[1] = next.lanes[3];
                    next.lanes[3] = next.lanes[0];
                    next.lanes[0] = next.lanes[2];
                    next.lanes[2] = next.temp;
                } else if (currentCell.lanes[3].lanes[3] == currentCell) {
                    next.temp = next.lanes[1];
                    next.lanes[1] = next.lanes[0];
                    next.lanes[0] = next.lanes[3];
                    next.lanes[3] = next.lanes[2];
                    next.lanes[2] = next.lanes[0];
                    next.lanes[0] = next.temp;
                }
            }
            turnDirection = -1;
        } else if (wasPressed(2)) {
            next = currentCell.lanes[2];
            if (currentCell.lanes[2].lanes[3] != currentCell) {
                if (currentCell.lanes[2].lanes[1] == currentCell) {
                    next.temp = next.lanes[0];
                    next.lanes[0] = next.lanes[3];
                    next.lanes[3] = next.lanes[1];
                    next.lanes[1] = next.lanes[2];
                    next.lanes[2] = next.temp;
                } else if (currentCell.lanes[2].lanes[0] == currentCell) {
                    next.temp = next.lanes[1];
                    next.lanes[1] = next.lanes[3];
                    next.lanes[3] = next.lanes[0];
                    next.lanes[0] = next.lanes[2];
                    next.lanes[2] = next.temp;
                } else if (currentCell.lanes[2].lanes[2] == currentCell) {
                    next.temp = next.lanes[1];
                    next.lanes[1] = next.lanes[0];
                    next.lanes[0] = next.lanes[3];
                    next.lanes[3] = next.lanes[2];
                    next.lanes[2] = next.lanes[0];
                    next.lanes[0] = next.temp;
                }
            }
            turnDirection = -1;
        }
        if (next != null) {
            currentCell = next;
            currentCell.lanes[2].lanes[2].active = true;
            currentCell.lanes[1].active = false;
            currentCell.lanes[0].active = false;
            currentCell.lanes[3].active = false;
            currentCell.lanes[2].active = false;
            currentCell.active = false;
            if (wasPressed(1)) {
                next.lanes[3].active = true;
                return;
            }
            if (wasPressed(2)) {
                next.lanes[2].active = true;
            }
        }
    }

    private static void drawMidBall() {
        gfx.setClip(0, 0, 208, 208);
        gfx.drawImage(midBallImage, 105, 108, 3);
    }

    /**
     * Forgets all keys and empties the queue, so no key stays down after the canvas was hidden.
     */
    private static void clearKeyState() {
        keysHeld = 0;
        keysPressed = 0;
        keysDoubleTap = 0;
        lastPressed = 0;
        pressAge = 0;
        keyState = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueRead = 0;
        queueWrite = 0;
    }

    /**
     * Adds a snapshot unless the ring is full, in which case the snapshot is dropped and false
     * returned.
     */
    private static boolean enqueueKey(int keys) {
        if ((queueWrite + 1) % 6 == queueRead) {
            return false;
        }
        keyQueue[queueWrite] = keys;
        queueWrite = (queueWrite + 1) % 6;
        return true;
    }

    /**
     * Returns the oldest queued snapshot, or the live keyState when none is queued, so held keys
     * stay held every frame.
     */
    private static int dequeueKey() {
        if (queueWrite == queueRead) {
            return keyState;
        }
        int keys = keyQueue[queueRead];
        queueRead = (queueRead + 1) % 6;
        return keys;
    }

    /**
     * Takes one snapshot per frame, so a quick press and release still gives one frame with the
     * key down. keysPressed holds the bits that went from up to down, and the same press mask
     * again within 4 frames counts as a double tap.
     */
    private static void pollKeys() {
        int current = dequeueKey();
        keysPressed = ~keysHeld & current;
        keysHeld = current;
        pressAge++;
        if (keysPressed != 0) {
            if (lastPressed != 0 && pressAge < 4 && lastPressed == keysPressed) {
                keysDoubleTap = keysPressed;
                lastPressed = 0;
                return;
            }
            pressAge = 0;
            keysDoubleTap = 0;
            lastPressed = keysPressed;
            return;
        }
        if (keysDoubleTap != 0) {
            keysDoubleTap = 0;
        }
    }

    private static boolean isHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    public static boolean wasPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the event thread; it updates the live mask and queues a copy for paint.
     */
    public final void keyPressed(int keyCode) {
        keyState |= keyCodeToMask(keyCode);
        enqueueKey(keyState);
    }

    public final void keyReleased(int keyCode) {
        keyState &= ~keyCodeToMask(keyCode);
        enqueueKey(keyState);
    }

    /**
     * Negative codes are the device's arrow, select and soft keys. The Canvas number keys 2/4/6/8
     * double as arrows and 5 as fire. Masks: 1 up, 2 down, 4 left, 8 right, 1048576 fire, 65536
     * left soft key, 131072 right soft key.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
            case KEY_NUM5:
                return 1048576;
            case -4:
            case KEY_NUM6:
                return 8;
            case -3:
            case KEY_NUM4:
                return 4;
            case -2:
            case KEY_NUM8:
                return 2;
            case -1:
            case KEY_NUM2:
                return 1;
            case KEY_POUND:
                return 32768;
            case KEY_STAR:
                return 16384;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 128;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM9:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Draws soft key labels, given as string ids, at the bottom left and right; -1 leaves that
     * side empty.
     */
    private static void drawStatusBar(int left, int right) {
        gfx.setClip(0, 168, 208, 40);
        if (left != -1) {
            fontMenu.drawInBox(gfx, strings[left], 2, 208 - fontMenu.height - 3, 208, fontMenu.height, 20);
        }
        if (right != -1) {
            fontMenu.drawInBox(gfx, strings[right], 0, 208 - fontMenu.height - 3, 206, fontMenu.height, 24);
        }
    }

    private static void quitApp() {
        midlet.QuitApp();
    }

    /**
     * Game loop. repaint and serviceRepaints run one paint before returning, then the thread
     * yields until frameDelay ms have passed since the frame began. The second condition ends the
     * wait if the clock goes backwards. Once quitRequested is set, the MIDlet is asked to quit.
     */
    public final void run() {
        while (!quitRequested) {
            frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < frameStart + frameDelay && System.currentTimeMillis() >= frameStart);
        }
        quitApp();
    }

    /**
     * Reads exactly length bytes; readFully throws EOFException if the stream ends first.
     */
    public static final byte[] readBytes(DataInputStream stream, int length) throws Exception {
        byte[] bytes = new byte[length];
        stream.readFully(bytes, 0, length);
        return bytes;
    }
}
