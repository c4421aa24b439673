/*
 * Shared base for the game's play screens: it keeps the stage and progress tables, simulates a
 * rope as a 16.16 fixed-point verlet chain, runs a pooled particle system, loads and scrolls a
 * tile map, and draws the dialog, popup, HUD and pause menu. Particles live in one array threaded
 * into an active list and a free list through slot 15, so spawnParticles, updateParticles and
 * freeParticle must keep both chains linked. Map data flows from loadMap into mapLayers, is
 * painted into a wrapping off-screen buffer by initViewport and the scroll methods, and is copied
 * to the screen by drawBuffer. loadOsd sets the bar margins and loadMap the map size that
 * initViewport reads, so both must run before it. Dialog runs from loadDialog through updateText
 * and paintDialog to unloadDialog, while popups move through the states kept by setTarget,
 * startPopup and updatePopup.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-screen state lives in instance fields, but the stage tables, levelProgress, score and
 * drawFlags are static and shared by every instance.
 */
abstract class GameScene extends BaseScreen {
    protected static String[] stageNames = {
        "bc1",
        "rb0",
        "bc2",
        "pb1",
        "pb2",
        "pb_boss1",
        "bc3",
        "pb_boss2",
        "pb_boss3",
        "bc4",
        "rb1",
        "rb3",
        "rb2",
        "rb4",
        "bc5",
        "cb1",
        "bc6",
        "cb2",
        "cb3",
        "cb_boss1",
        "cb_boss2",
        "cb_boss3",
        "bc7",
        "jb1",
        "jb2",
        "jb3",
        "jb_boss1",
        "jb_boss2",
        "jb_boss3",
        "bc9",
        "jb_boss4",
        "bc8",
        "jb_boss5"
    };
    /**
     * Stage numbers, one per levelProgress entry; indexOfStage returns the first match, so values
     * must stay distinct for a stage to map back to its own entry.
     */
    public static byte[] levelStages = {
        1, 3, 4, 5, 7, 8, 10, 11, 12, 13, 15, 17, 18, 19, 20, 21,
        23, 24, 25, 26, 27, 28, 30, 32
    };
    /**
     * One progress word per levelStages entry; findUnlockedLevel scans these for bit 0x8000.
     */
    public static int[] levelProgress = new int[levelStages.length];
    /**
     * Scratch text reused by drawPopup and drawMenu for each number and title; it is cleared with
     * setLength(0) before every use.
     */
    private StringBuffer textBuffer = new StringBuffer();
    protected StringBuffer[] menuLabels = new StringBuffer[4];
    protected StringBuffer[] popupLabels = new StringBuffer[6];
    protected int selectedItem;
    private boolean confirmOpen;
    private boolean helpOpen;
    /**
     * Set from the value the last help drawWrapped call returned; handleInput and drawMenu stop
     * scrolling at scrollMax − 9.
     */
    private int scrollMax;
    /**
     * Top line of the help text, moved by handleInput and reset to 0 when help opens.
     */
    private int scrollPos = 0;
    /**
     * Highlighted row of the two-row confirm list, clamped to 0 or 1.
     */
    private int confirmIndex = 0;
    protected ArchiveLoader osdArchive;
    protected short topMargin;
    private short bottomMargin;
    private short popupOffsetY;
    protected short iconX;
    protected short iconY;
    protected short slotX;
    protected short slotY;
    protected short menuIconX;
    protected short menuIconY;
    protected short helpIconX;
    protected short helpIconY;
    protected short statusIconX;
    protected short statusIconY;
    /**
     * Particle definitions, one row per type passed to spawnParticles. As the code reads them: 0/1
     * max and min x speed, 2/3 max and min y speed, 4/5 damping numerator and denominator (a zero
     * denominator turns damping off), 6 gravity taken from y speed each tick, 7/8 max and min
     * life, 9–14 either red, green and blue as base-plus-spread pairs or, with 9 at -1, 10 first
     * frame, 11 extra frames, 12 frame delay and 14 start-frame spread, 15/16 size or frame offset
     * range, 17 count, 18 draw layer, 19 flags.
     */
    private int[][] particleTypes = { 
        { 196608, -196608, 196608, -196608, 40, 41, 13107, 40, 15, -1, 46, 0, 0, 0, 0, 1, 1, 0, 0, 0 },
        { 196608, -196608, 196608, -196608, 40, 41, 0, 40, 15, -1, 51, 2, 6, 0, 0, 0, 0, 10, 1, 8 },
        { 0, 0, 0, 0, 0, 0, 0, 40, 40, -1, 11, 1, 6, 0, 0, 0, 0, 1, 1, 8 },
        { 0, 0, 0, 0, 0, 0, 0, 40, 40, -1, 0, 2, 4, 0, 0, 0, 0, 1, 1, 8 },
        { 0, 0, 0, 0, 0, 0, 0, 40, 40, -1, 0, 2, 4, 0, 0, 0, 0, 1, 1, 8 },
        { 0, 0, 0, 0, 0, 0, 0, 40, 40, -1, 3, 1, 6, 0, 0, 0, 0, 1, 1, 8 },
        { 65536, -65536, 65536, -65536, 0, 0, 0, 40, 40, -1, 59, 2, 6, 0, 0, 0, 0, 1, 1, 8 },
        { 0, 0, 0, 0, 0, 0, 0, 40, 40, -1, 62, 0, 6, 0, 0, 0, 0, 1, 1, 8 },
        { -65536, -65536, 0, 0, 0, 0, 0, 40, 40, -1, 59, 2, 6, 0, 0, 0, 0, 1, 1, 8 },
        { 65536, 65536, 0, 0, 0, 0, 0, 40, 40, -1, 59, 2, 6, 0, 0, 0, 0, 1, 1, 8 },
        { 65536, -65536, 65536, -65536, 0, 0, 0, 40, 40, -1, 59, 2, 6, 0, 0, 0, 0, 1, 0, 8 },
        { 131072, -131072, 131072, -131072, 0, 0, 13107, 40, 10, 255, 0, 255, 0, 255, 0, 1, 2, 10, 1, 0 },
        { 131072, -131072, 131072, -131072, 0, 0, 13107, 40, 10, 255, 0, 255, 0, 255, 0, 1, 2, 1, 1, 0 },
        { 65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 86, 0, 0, 1, 6, 0, 0, 1, 1, 5 },
        { 65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 92, 0, 0, 1, 0, 0, 0, 1, 1, 5 },
        { -32768, -65536, 65536, 196608, 0, 0, 26214, 40, 60, -1, 95, 0, 0, 0, 0, 0, 0, 1, 1, 5 },
        { 32768, 65536, 65536, 196608, 0, 0, 26214, 40, 60, -1, 96, 0, 0, 0, 0, 0, 0, 1, 1, 5 },
        { -32768, -65536, 65536, 196608, 0, 0, 26214, 40, 60, -1, 97, 0, 0, 0, 0, 0, 0, 1, 1, 5 },
        { 32768, 65536, 65536, 196608, 0, 0, 26214, 40, 60, -1, 98, 0, 0, 0, 0, 0, 0, 1, 1, 5 },
        { 196608, -196608, 196608, -196608, 40, 41, 0, 40, 15, -1, 51, 2, 6, 0, 0, 0, 0, 1, 1, 1 },
        { 32768, 65536, 65536, 196608, 0, 0, 26214, 30, 40, 255, 0, 0, 0, 0, 0, 1, 1, 1, 1, 6 },
        { 65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 109, 0, 0, 1, 0, 0, 0, 1, 1, 5 },
        { 65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 110, 0, 0, 1, 0, 0, 0, 1, 1, 5 },
        { 65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 111, 0, 0, 1, 0, 0, 0, 1, 1, 5 },
        { 65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 112, 0, 0, 1, 0, 0, 0, 1, 1, 5 },
        { 65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 113, 0, 0, 1, 0, 0, 0, 1, 1, 5 },
        { 65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 114, 0, 0, 1, 0, 0, 0, 1, 1, 5 },
        { 65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 115, 0, 0, 1, 0, 0, 0, 1, 1, 5 },
        { 0, 0, 0, 0, 0, 0, 26214, 20, 30, 255, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2 },
        { 65536, -65536, 196608, -196608, 0, 0, 26214, 20, 30, -1, 86, 0, 0, 1, 6, 0, 0, 1, 1, 0 }
    };
    /**
     * Needs rows of at least 16 ints before initParticles: 0 type, 1–2 position in 16.16, 3–4
     * velocity, 5–7 colour or frame and timer, 8 remaining life, 9 size or frame offset, 10 flags,
     * 11–13 trail history, 14 layer, 15 link to the next slot.
     */
    protected int[][] particles;
    /**
     * First live slot, or -1 when no particle is alive; live slots are chained through index 15.
     */
    protected int activeHead;
    /**
     * First free slot, or -1 once the pool is used up, in which case spawnParticles spawns
     * nothing.
     */
    private int freeHead;
    protected short[][] pendingOffsets = new short[8][2];
    protected short pendingCount;
    static final byte[] waveTable = { 
        3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 
        -1, -1, -1, -1, -2, -2, -2, -2, -2, -2, -3, -3, -3, -3, -3, -3, -2, -2, -2, -2, -2, -2, -1, -1, 
        -1, -1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3
    };
    protected int frameCounter;
    protected int tickCount = 0;
    protected short cameraX = 0;
    protected short cameraY = 0;
    protected int lastDirection = 0;
    protected int stepCount = 0;
    protected short zoomLevel = 0;
    protected int flipFlag = 0;
    protected static int levelScaleA = 393216;
    protected static int levelScaleB = 524288;
    protected byte screenState = 0;
    protected byte fadeState = 0;
    protected byte lastKeyState = 0;
    protected short sceneTop;
    protected short sceneLeft;
    protected short[] cameraPath;
    public static int score;
    protected short itemsLeft;
    protected short timeLeft;
    protected short hintValue;
    protected short levelNumber = 3;
    /**
     * barSteps is static, so it already holds 4 when this instance field is set; drawPopup covers
     * the share of the bar above barProgress / barSteps.
     */
    protected short barProgress = barSteps;
    protected static byte barSteps = 4;
    protected byte moveStep;
    protected byte jumpStep;
    protected byte spawnStep;
    protected short rowCount;
    protected short[] spawnPoints;
    protected byte itemsTaken;
    protected byte livesCount;
    protected byte maxHealth = 8;
    protected byte healthValue;
    protected static byte gravityValue = -13;
    protected boolean isAnimating;
    protected short offsetX;
    protected byte turnCount = 0;
    protected Sprite menuView;
    protected Sprite popupView;
    protected ArchiveLoader titleSprite;
    protected ArchiveLoader hintSprite;
    protected Sprite dialogView;
    protected short playerX;
    protected short playerY;
    protected short targetX;
    protected short gridSize = 9;
    protected short hudHeight = 47;
    protected short hudTop = 20;
    protected boolean isPaused;
    protected boolean isSoundOn;
    protected byte rowsTotal = 70;
    /**
     * Instance fields initialise in textual order, so rowsTotal is already 70 when this array is
     * sized.
     */
    protected short[][] tileCosts = new short[rowsTotal][14];
    protected short baseCost;
    /**
     * Unit steps for four directions, turning clockwise from (0, -1) in screen coordinates where y
     * grows downward.
     */
    protected static final byte[][] directionDeltas = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
    protected Sprite[] views;
    protected ArchiveLoader backSprite;
    protected ArchiveLoader selectSprite;
    protected ArchiveLoader upSprite;
    protected ArchiveLoader downSprite;
    protected ArchiveLoader leftSprite;
    protected ArchiveLoader rightSprite;
    protected ArchiveLoader cancelSprite;
    protected ArchiveLoader okSprite;
    protected ArchiveLoader startSprite;
    protected ArchiveLoader pauseSprite;
    protected ArchiveLoader infoSprite;
    protected ArchiveLoader fxArchive;
    protected ArchiveLoader iconSprite;
    protected Image cursorImage;
    protected StringBuffer titleText;
    protected short cellWidth;
    protected short cellHeight;
    protected short maxScrollX;
    protected short centerX;
    protected short centerY;
    protected short viewTop = 0;
    protected short screenWidth;
    protected short viewHeight;
    protected short screenWidthShort;
    protected short screenHeightShort;
    protected short maxCameraX;
    protected short maxCameraY;
    protected short scrollX;
    protected short scrollY;
    protected short drawOffsetX;
    protected short drawOffsetY;
    protected short visibleCols;
    protected short visibleRows;
    private short bufferOffsetX;
    private short bufferOffsetY;
    protected short anchorX;
    protected short anchorY;
    protected short anchorZ;
    private int bufferPxWidth;
    private int bufferPxHeight;
    protected Image bufferImage;
    protected Graphics bufferGraphics;
    protected byte progressCount = 0;
    protected boolean needsRedraw;
    protected int timerA;
    protected int timerB;
    protected boolean isLoaded;
    protected boolean isActive;
    protected byte loadPhase;
    protected byte loadSubPhase;
    protected static final int maxFixed = GameUtil.fixedMul(458752, 458752);
    /**
     * Scratch copy for relaxPath: 51 ints fit the 3-int header plus 12 points of 4 ints, so paths
     * relaxed here may have at most 12 points.
     */
    private int[] tmpPoints = new int[51];
    /**
     * Holds exactly the 12 points that initPath writes.
     */
    protected int[] ropePath = new int[51];
    protected short progressLine;
    protected byte paletteIndex;
    protected byte lastPalette;
    protected byte selectedOption;
    protected byte hoverIndex;
    /**
     * A 16.16 position along the rope, with the point index in the high half; relaxPath rounds it
     * to the point that splits the rope into its two damping zones.
     */
    protected int ropePosition;
    protected byte lastAnim;
    protected boolean isTextDone;
    protected boolean isSkipping;
    protected int textElapsed;
    private ArchiveLoader textArchive;
    private Sprite textView;
    private StringBuffer[] dialogLines;
    private StringBuffer currentLine;
    /**
     * Number of currentLine characters revealed so far, one more per updateText call.
     */
    private short charsShown;
    private short lineCursor;
    /**
     * 0 after the last line, otherwise 1 to 3 as chosen from the speaker name in loadNextLine.
     */
    private byte textStyle;
    private boolean textFinished;
    private TextBox blueFont;
    private TextBox greenFont;
    /**
     * Indexed [layer][row][column]. Layers 0 and 1 are painted into the buffer, layer 1 values
     * 2..33 also count as solid, layer 2 is drawn by drawOverlay, and layer 3 rows are read
     * run-length packed by getTileAt.
     */
    public byte[][][] mapLayers;
    public short mapWidth;
    public short mapHeight;
    public Image[] tileImages;
    /**
     * Tiles per row of each tileset image, used by drawTileCell to turn a tile index into a source
     * cell.
     */
    public byte[] tilesPerRow;
    public byte[] mapFlags = new byte[4];
    /**
     * Set only by raycastTile on a hit: the pixel where the ray enters the blocking cell, and that
     * cell.
     */
    public int hitX;
    public int hitY;
    public int hitTileX;
    public int hitTileY;
    private short popupWidth;
    private short popupHeight;
    /**
     * 0 idle, 1 sliding in, 2 only animating, 3 shown with a timer, 4 sliding out; updatePopup
     * moves between them.
     */
    private byte popupState;
    private short popupAnim;
    private short popupTimer;
    private byte popupKind;
    protected Sprite osdView;
    private StringBuffer popupText = new StringBuffer();
    /**
     * Rect of the popup's text area, filled by loadOsd and used to centre and wrap the popup text.
     */
    private short[] popupBox = { 0, 0, 0, 0 };
    private short hintX;
    private short hintY;
    private short idleTicks;
    /**
     * Bitmask of HUD parts that drawPopup paints on its next call; it is cleared after each paint
     * and bit 1 widens it to all parts.
     */
    protected static short drawFlags;

    /**
     * Returns the index of the last entry in the unbroken run of entries with bit 0x8000 set,
     * counting from entry 0. With the bit on entries 0 and 1 but not 2 the loop returns 1; if
     * entry 0 lacks it the result is 0, and if every entry has it the last index. extendedMode
     * skips the scan and returns the last index.
     */
    public static int findUnlockedLevel() {
        int lastUnlocked = 0;
        if (TitleScreen.extendedMode) {
            return levelProgress.length - 1;
        }
        for (int i = 0; i < levelStages.length; i++) {
            if ((levelProgress[i] & 0x8000) == 0) {
                return lastUnlocked;
            }
            lastUnlocked = i;
        }
        return lastUnlocked;
    }

    /**
     * Linear search over levelStages; -1 when the stage is not listed.
     */
    public static int indexOfStage(int stage) {
        for (int i = 0; i < levelStages.length; i++) {
            if (levelStages[i] == stage) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pushes the rope point nearest position, and each point before it except point 0, by a 16.16
     * force. The integer part of position picks a segment, a fraction of 32767 or more rounds to
     * the next point, and the result is clamped to the last point. For (3 << 16) + 40000 the push
     * lands on point 4, then points 3, 2 and 1 get smaller shares.
     */
    protected static void applyForce(int[] path, int forceX, int forceY, int position) {
        int index = position >> 16;
        int fraction = position & 0xFFFF;
        // A position in the first segment returns before rounding, so it moves nothing even when
        // its fraction would round up to point 1.
        if (index == 0) {
            return;
        }
        if (fraction >= 32767) {
            index++;
        }
        if (index >= path[1]) {
            index = path[1] - 1;
        }
        // Each point takes 4 ints after the 3-int header: x, y, previous x and previous y, all in
        // 16.16.
        int offset = 3 + (index << 2);
        // push the point and every earlier one, weakening the force each step
        while (index > 0) {
            path[offset] += forceX;
            path[offset + 1] += forceY;
            index--;
            offset -= 4;
            forceX = GameUtil.fixedMul(forceX, 45875);
            forceY = GameUtil.fixedMul(forceY, 45875);
        }
    }

    /**
     * Writes the pixel position at a 16.16 distance along the path by interpolating from point
     * (position >> 16) towards the next one by the fraction. out needs 2 ints; if it has exactly 4
     * it also gets the previous position moved by the same step. For (2 << 16) + 32768 the result
     * lies halfway between points 2 and 3.
     */
    protected static void samplePoint(int[] path, int position, int[] out) {
        int index = position >> 16;
        int fraction = position & 0xFFFF;
        if (index >= path[1]) {
            index = path[1] - 1;
        }
        int offset = 3 + (index << 2);
        int nextOffset = offset + 4;
        int deltaX = path[nextOffset] - path[offset];
        int deltaY = path[nextOffset + 1] - path[offset + 1];
        int stepX;
        int stepY;
        // A zero fraction returns the point itself without calling fixedMul.
        if (fraction != 0) {
            stepX = GameUtil.fixedMul(deltaX, fraction);
            stepY = GameUtil.fixedMul(deltaY, fraction);
        } else {
            stepX = 0;
            stepY = 0;
        }
        // Addition binds tighter than the shift, so the sum is turned into whole pixels only after
        // interpolation.
        out[0] = path[offset] + stepX >> 16;
        out[1] = path[offset + 1] + stepY >> 16;
        if (out.length == 4) {
            out[2] = path[offset + 2] + stepX >> 16;
            out[3] = path[offset + 3] + stepY >> 16;
        }
    }

    /**
     * Advances the rope one tick: a verlet step moves each point but the first by its velocity
     * plus gravity, then ten passes pull over-long segments back towards the rest length in
     * path[2]. ropePosition splits the rope: points up to its point get light gravity and keep
     * nearly all velocity, points past it get heavier gravity and lose a quarter. Point 0 never
     * moves, and with bit 2 of path[0] set the last point stays where it is too.
     */
    protected final void relaxPath(int[] path, int weight, boolean flag) {
        boolean isClosed = (path[0] & 2) == 0;
        int lastOffset;
        // lastOffset is the first int of the last point; for 12 points it is 3 + 11 × 4 = 47.
        int moveLimit = lastOffset = 3 + (path[1] - 1 << 2);
        if (!isClosed) {
            moveLimit -= 4;
        }
        int anchorIndex = ropePosition >> 16;
        int anchorFraction = ropePosition & 0xFFFF;
        // Rounds to the nearer point and clamps to the last one, the same way applyForce does.
        if (anchorFraction >= 32767) {
            anchorIndex++;
        }
        if (anchorIndex >= path[1]) {
            anchorIndex = path[1] - 1;
        }
        int locked = 3 + (anchorIndex << 2);
        // verlet step: gravity plus damped velocity from the previous position
        for (int point = 7; point <= moveLimit; point += 4) {
            if (point > locked) {
                path[point + 1] += 26212;
            } else {
                path[point + 1] += 6553;
            }
            int x = path[point];
            int y = path[point + 1];
            int velocityX = x - path[point + 2];
            int velocityY = y - path[point + 3];
            path[point] += velocityX;
            path[point + 1] += velocityY;
            // Storing previous as x plus a share of the velocity leaves only the remainder as next
            // tick's velocity: 16384 is a quarter, so 3/4 survives past the split, while 600
            // before it removes under 1%.
            if (point > locked) {
                path[point + 2] = x + GameUtil.fixedMul(velocityX, 16384);
                path[point + 3] = y + GameUtil.fixedMul(velocityY, 16384);
            } else {
                path[point + 2] = x + GameUtil.fixedMul(velocityX, 600);
                path[point + 3] = y + GameUtil.fixedMul(velocityY, 600);
            }
        }
        // pull neighbouring points back towards the segment length
        for (int iteration = 0; iteration < 10; iteration++) {
            // Corrections run on a copy written back after each pass; within a pass, later
            // segments already see the moves earlier segments made.
            for (int point = 3; point <= lastOffset; point += 4) {
                this.tmpPoints[point] = path[point];
                this.tmpPoints[point + 1] = path[point + 1];
            }
            for (int point = 3; point <= lastOffset - 4; point += 4) {
                int next = point + 4;
                int deltaX = this.tmpPoints[next] - this.tmpPoints[point];
                int deltaY = this.tmpPoints[next + 1] - this.tmpPoints[point + 1];
                int lengthSq;
                int stretch;
                // Compares squared lengths, so stretch is (d² − rest²) / d² and no square root is
                // needed; only segments longer than rest are corrected, so slack segments stay
                // slack. Each end moves by half the delta scaled by stretch.
                if ((lengthSq = GameUtil.fixedMul(deltaX, deltaX) + GameUtil.fixedMul(deltaY, deltaY)) != 0
                        && (stretch = GameUtil.fixedDiv(lengthSq - path[2], lengthSq)) > 0) {
                    int moveX = GameUtil.fixedMul(deltaX >> 1, stretch);
                    int moveY = GameUtil.fixedMul(deltaY >> 1, stretch);
                    // The near end of a segment moves only if it is not point 0 and lies before
                    // the split point; points from the split on are moved only as the far end of
                    // the segment before them.
                    if (point != 3 && point < locked) {
                        this.tmpPoints[point] += moveX;
                        this.tmpPoints[point + 1] += moveY;
                    }
                    // The far end is held only when it is the last point and bit 2 of path[0] pins
                    // it.
                    if (isClosed || next != lastOffset) {
                        this.tmpPoints[next] -= moveX;
                        this.tmpPoints[next + 1] -= moveY;
                    }
                }
            }
            for (int point = 3; point <= lastOffset; point += 4) {
                path[point] = this.tmpPoints[point];
                path[point + 1] = this.tmpPoints[point + 1];
            }
        }
    }

    /**
     * Draws one line per segment, turning 16.16 world positions into screen pixels by subtracting
     * the draw offset and adding viewTop.
     */
    protected final void drawPath(Graphics g, int[] path) {
        int j = 0;
        int k = 3;
        while (j < path[1] - 1) {
            int next = k + 4;
            g.drawLine((path[k] >> 16) - this.drawOffsetX, this.viewTop + ((path[k + 1] >> 16) - this.drawOffsetY), (path[next] >> 16) - this.drawOffsetX, this.viewTop + ((path[next + 1] >> 16) - this.drawOffsetY));
            j++;
            k += 4;
        }
    }

    /**
     * Builds a 12-point rope from (x1, y1), stepping a twelfth of the span each point, so the last
     * point lands 11/12 of the way to (x2, y2) rather than on it. Previous position equals
     * current, giving zero starting velocity. path[0] is 1, leaving bit 2 clear so relaxPath lets
     * the last point swing, and path needs at least 51 ints.
     */
    protected static void initPath(int[] path, int x1, int y1, int x2, int y2) {
        int startX = x1 << 16;
        int startY = y1 << 16;
        int endX = x2 << 16;
        int endY = y2 << 16;
        int spanX = endX - startX;
        int spanY = endY - startY;
        // 10 pixels in 16.16; path[2] stores its square so relaxPath can compare squared lengths.
        int segment = 655360;
        path[0] = 1;
        path[1] = 12;
        path[2] = GameUtil.fixedMul(segment, segment);
        int offset = 3;
        for (int n = 0; n < 12; n++) {
            // Multiplying before dividing keeps precision; n × spanX stays within int for spans up
            // to about 2978 pixels.
            path[offset + 2] = path[offset] = startX + n * spanX / 12;
            int y = startY + n * spanY / 12;
            path[offset + 1] = y;
            path[offset + 3] = y;
            offset += 4;
        }
    }

    /**
     * Called each tick while dialog shows: reveals one more character, then on a press of mask
     * 2097153 either completes the line at once or, if it is already complete, loads the next
     * speaker and line. When no line is left textFinished is set, and the following call sets
     * loadPhase to 6.
     */
    protected final void updateText() {
        if (this.charsShown < this.currentLine.length()) {
            this.charsShown = (short) (this.charsShown + 1);
        }
        if (this.textFinished) {
            this.loadPhase = 6;
        } else if (GameUtil.wasPressed(2097153)) {
            if (this.charsShown >= this.currentLine.length()) {
                if (!loadNextLine()) {
                    this.textFinished = true;
                }
            } else {
                this.charsShown = (short) this.currentLine.length();
            }
        }
        this.textView.update();
    }

    /**
     * dialogLines holds pairs, a speaker name followed by its text, so each call advances
     * lineCursor by two. The text is wrapped to the width of the archive's "text" rect, and the
     * speaker name both picks the style and is played as the textView animation. At the end of the
     * list it empties currentLine, sets style 0 and returns false.
     */
    private boolean loadNextLine() {
        if (this.lineCursor == this.dialogLines.length) {
            this.textStyle = 0;
            this.currentLine.setLength(0);
            return false;
        }
        String speaker = this.dialogLines[this.lineCursor++].toString();
        short[] textRect = {0, 0, 0, 0};
        this.textArchive.getNamedRect(0, 0, "text", textRect);
        GameUtil.font.wrapText(this.currentLine, this.dialogLines[this.lineCursor++], textRect[2]);
        this.charsShown = 0;
        // The first group of speaker names gets style 1 (GameUtil.font), the second style 2
        // (blueFont), any other name style 3.
        if (speaker.equals("bat2") || speaker.equals("pen4") || speaker.equals("rid4") || speaker.equals("jok4")) {
            this.textStyle = 1;
        } else if (speaker.equals("bat1") || speaker.equals("pen3") || speaker.equals("rid3") || speaker.equals("jok3")) {
            this.textStyle = 2;
        } else {
            this.textStyle = 3;
        }
        this.textView.play(speaker);

        return true;
    }

    /**
     * Clears the 240 × 304 screen, draws textView centred by the width of frame 0, then types
     * currentLine centred in the "text" rect up to charsShown characters. Style 1 draws with
     * GameUtil.font, style 2 with blueFont and any other style, 0 included, with greenFont.
     */
    protected final void paintDialog(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 304);
        // Shift binds looser than subtraction, so this is (240 − frame width) / 2.
        int x = 240 - this.textView.archive.getFrameBounds(0, 0, null)[2] >> 1;
        GameUtil.setDrawOffset(x, 0);
        this.textView.draw(g, 0, 0);
        short[] rect = this.textArchive.getNamedRect(0, 0, "text", null);
        int textX = rect[0] + (rect[2] >> 1);
        int textY = rect[1] + (rect[3] >> 1);
        if (this.textStyle == 1) {
            GameUtil.font.drawTyped(g, this.currentLine, textX, textY, this.charsShown, 3);
        } else if (this.textStyle == 2) {
            this.blueFont.drawTyped(g, this.currentLine, textX, textY, this.charsShown, 3);
        } else {
            this.greenFont.drawTyped(g, this.currentLine, textX, textY, this.charsShown, 3);
        }
        // Resets the shared font style and draw offset so later drawing is not shifted.
        GameUtil.font.setStyle(0);
        GameUtil.setDrawOffset(0, 0);
        if (!menuOpen) {
            drawMenuLabels(g, 14, 8);
        }
    }

    /**
     * Loads the dialog archive, the string group for levelIndex and two coloured fonts while
     * stepping a five-step loading bar, then takes the first line. Any exception skips the
     * remaining steps, but endLoading still runs. loadPhase is set to 5 here and updateText moves
     * it to 6 at the end.
     */
    protected final void loadDialog(int levelIndex) {
        try {
            beginLoading();
            this.loadPhase = 5;
            this.textFinished = false;
            this.lineCursor = 0;
            this.textStyle = 0;
            GameUtil.loadingTotal = 5;
            GameUtil.loadingStep = 0;
            stepLoading();
            this.textArchive = ArchiveLoader.load("bc.csa3");
            this.textView = new Sprite();
            this.textView.setArchive(this.textArchive);
            this.textView.setAnimation(0, 1, 1);
            stepLoading();
            stepLoading();
            this.dialogLines = GameUtil.readStrings("bc.cxt", levelIndex);
            this.currentLine = new StringBuffer();
            stepLoading();
            this.blueFont = TextBox.create("9", 7196662);
            this.greenFont = TextBox.create("9", 65280);
            // Fetches the first speaker and line so the first paint already has text.
            loadNextLine();
            stepLoading();
        } catch (Exception e) {}
        endLoading();
    }

    /**
     * Drops every dialog reference so the archive, strings and fonts can be collected; loadDialog
     * must run again before updateText or paintDialog.
     */
    protected final void unloadDialog() {
        this.dialogLines = null;
        this.currentLine = null;
        this.textArchive = null;
        this.textView = null;
        this.blueFont = null;
        this.greenFont = null;
        GameUtil.releaseResources();
    }

    /**
     * Draws two menuLabels entries as captions on the bottom line, rightSlot right-aligned at x
     * 240 and leftSlot at x 0; a negative slot leaves that side blank.
     */
    private void drawMenuLabels(Graphics g, int leftSlot, int rightSlot) {
        if (rightSlot >= 0) {
            GameUtil.font.drawString(g, this.menuLabels[rightSlot], 240, 304 - GameUtil.font.lineHeight() + 1, 4);
        }
        if (leftSlot >= 0) {
            GameUtil.font.drawString(g, this.menuLabels[leftSlot], 0, 304 - GameUtil.font.lineHeight() + 1, 0);
        }
    }

    /**
     * Chains every slot into the free list through index 15, ending in -1, and empties the active
     * list.
     */
    protected final void initParticles() {
        for (int i = 0; i < this.particles.length - 1; i++) {
            this.particles[i][0] = 0;
            this.particles[i][15] = i + 1;
        }
        this.particles[this.particles.length - 1][15] = -1;
        this.activeHead = -1;
        this.freeHead = 0;
    }

    /**
     * Unlinks slot from the active list and pushes it onto the free list. prevSlot must be the
     * slot just before it in the active list, or negative when slot is the head; a wrong
     * predecessor breaks both chains.
     */
    protected final void freeParticle(int slot, int prevSlot) {
        if (prevSlot >= 0) {
            this.particles[prevSlot][15] = this.particles[slot][15];
        } else {
            this.activeHead = this.particles[slot][15];
        }
        this.particles[slot][15] = this.freeHead;
        this.freeHead = slot;
    }

    /**
     * Spawns def[17] particles of the type at pixel (x, y), adding (vx, vy) in 16.16 to the
     * velocity drawn from the type's ranges. Each new slot goes to the head of the active list.
     * When the pool runs out the method returns early, so fewer particles may appear.
     */
    protected final void spawnParticles(int x, int y, int type, int vx, int vy) {
        // For type 1 the count is 10, the layer 1 and the flags 8: particle[6] starts at 51 and
        // steps every 6 ticks to 53, and on the next expiry the particle is removed because flag
        // 16 is clear, unless its life ran out first.
        byte count = (byte) this.particleTypes[type][17];
        for (int i = 0; i < count; i++) {
            int[] particle;
            // take a slot from the free list and link it at the head of the active list
            if (this.freeHead < 0) {
                particle = null;
            } else {
                int slot = this.freeHead;
                int[] entry = this.particles[this.freeHead];
                this.freeHead = entry[15];
                entry[15] = this.activeHead;
                this.activeHead = slot;
                particle = entry;
            }
            if (particle == null) {
                return;
            }
            int[] def = this.particleTypes[type];
            particle[0] = type;
            particle[1] = x << 16;
            particle[2] = y << 16;
            // Flags as read below: 1 stands frames on their point, 2 keeps a trail, 4 collides
            // with the map, 8 or 16 animate frames and 16 also loops them.
            particle[10] = def[19];
            particle[3] = def[1] + GameUtil.random(def[0] - def[1]);
            particle[4] = def[3] + GameUtil.random(def[2] - def[3]);
            particle[3] += vx;
            particle[4] += vy;
            particle[14] = def[18];
            // A red of -1 marks a frame particle; particle[5] stays -1 so updateParticles and
            // drawParticles can tell the two kinds apart.
            if (def[9] == -1) {
                particle[5] = -1;
                particle[6] = def[10];
                particle[7] = def[12];
                if (def[14] != 0) {
                    particle[6] += GameUtil.random(def[14]);
                }
            } else {
                particle[5] = def[9] + GameUtil.random(def[10]);
                particle[6] = def[11] + GameUtil.random(def[12]);
                particle[7] = def[13] + GameUtil.random(def[14]);
            }
            if ((particle[10] & 2) != 0) {
                // Trail slots start at the spawn point, packed with pixel y in the high 16 bits
                // and pixel x in the low 16.
                particle[11] = particle[1] >> 16 | particle[2] & ~0xFFFF;
                particle[12] = particle[11];
                particle[13] = particle[11];
            }
            particle[8] = def[8] + GameUtil.random(def[7] - def[8]);
            particle[9] = def[15] + GameUtil.random(def[16] - def[15]);
        }
    }

    /**
     * Walks the active list once per tick, ageing, moving, damping and animating each particle and
     * freeing those whose life or animation ends. next is read before any change and prevSlot only
     * moves past kept particles, so freeing during the walk leaves the chain intact.
     */
    protected final void updateParticles() {
        int prevSlot = -1;
        int cur = this.activeHead;
        while (cur >= 0) {
            boolean remove = false;
            int[] s = this.particles[cur];
            int[] def = this.particleTypes[s[0]];
            int next = s[15];
            s[8]--;
            if (s[8] <= 0) {
                remove = true;
            }
            // With flag 4 the move is split by axis: a step into a blocked pixel is undone and
            // that speed reversed at half strength, and a vertical bounce also halves x speed.
            if ((s[10] & 4) != 0) {
                s[1] = s[1] + s[3];
                if (isBlocked(s[1] >> 16, s[2] >> 16)) {
                    s[1] = s[1] - s[3];
                    s[3] = -s[3] >> 1;
                }
                // y is reduced by the y speed, so positive speed moves up the screen and the
                // gravity subtraction below pulls it down.
                s[2] = s[2] - s[4];
                if (isBlocked(s[1] >> 16, s[2] >> 16)) {
                    s[2] = s[2] + s[4];
                    s[4] = -s[4] >> 1;
                    s[3] = s[3] >> 1;
                }
            } else {
                s[1] = s[1] + s[3];
                s[2] = s[2] - s[4];
            }
            if ((s[10] & 2) != 0) {
                s[13] = s[12];
                s[12] = s[11];
                s[11] = s[2] & 0xFFFF0000 | (s[1] >> 16) & 0xFFFF;
            }
            // Integer damping by def[4] / def[5]; with 40/41 a speed of 196608 becomes 191812
            // after one tick.
            if (def[5] != 0) {
                s[3] = ((s[3] * def[4]) / def[5]);
                s[4] = ((s[4] * def[4]) / def[5]);
            }
            // Applied every tick, so for a gravity of 13107 the y speed drops by 13107 per tick
            // from whatever spawn gave it.
            s[4] = s[4] - def[6];
            // Frames advance only for frame particles whose type has extra frames and flag 8 or
            // 16. Each time the delay runs out the frame steps on until def[10] + def[11]; at that
            // frame flag 16 restarts from def[10], otherwise the particle is removed.
            if (!(s[5] != -1 || def[11] == 0 || (s[10] & 24) == 0)) {
                s[7] = s[7] - 1;
                if (s[7] <= 0 && s[6] < def[10] + def[11]) {
                    s[6] = s[6] + 1;
                    s[7] = def[12];
                } else if (s[7] <= 0 && s[6] >= def[10] + def[11]) {
                    if ((s[10] & 16) != 0) {
                        s[6] = def[10];
                        s[7] = def[12];
                    } else {
                        remove = true;
                    }
                }
            }
            if (remove) {
                freeParticle(cur, prevSlot);
            } else {
                prevSlot = cur;
            }
            cur = next;
        }
    }

    /**
     * Draws only live particles whose layer matches targetLayer, so callers can interleave
     * particle layers with other drawing. Frame particles draw archive frame particle[6] +
     * particle[9], centred on x and centred on y or, with flag 1, standing on it; colour particles
     * draw a disc of diameter particle[9] + 1 or, with flag 2, a three-segment trail.
     */
    protected final void drawParticles(Graphics g, int targetLayer) {
        int[] particle;
        for (int slot = this.activeHead; slot >= 0; slot = particle[15]) {
            particle = this.particles[slot];
            if (particle[14] == targetLayer) {
                if (particle[5] == -1) {
                    // animated particle: draw a frame from the archive instead of a colored dot
                    int frame = particle[6] + particle[9];
                    // Frame particles are placed from scrollX and scrollY without viewTop, while
                    // colour particles use the draw offset plus viewTop.
                    int screenX = (particle[1] >> 16) - this.scrollX;
                    int screenY = (particle[2] >> 16) - this.scrollY;
                    this.fxArchive.drawFrame(g, 0, frame, screenX - (this.fxArchive.getFrameWidth(frame) >> 1), screenY - (this.fxArchive.getFrameHeight(frame) >> ((particle[10] & 1) == 0 ? 1 : 0)));
                } else {
                    g.setColor(particle[5], particle[6], particle[7]);
                    if ((particle[10] & 2) == 0) {
                        g.fillArc((particle[1] >> 16) - this.drawOffsetX, this.viewTop + ((particle[2] >> 16) - this.drawOffsetY), particle[9] + 1, particle[9] + 1, 0, 360);
                    } else {
                        // trail through the three previous positions packed as (y << 16 | x)
                        int x0 = (particle[1] >> 16) - this.drawOffsetX;
                        int y0 = this.viewTop + ((particle[2] >> 16) - this.drawOffsetY);
                        // Casting to short keeps the low 16 bits, the packed x, and the shift
                        // recovers y.
                        int x1 = (short) particle[11] - this.drawOffsetX;
                        int y1 = this.viewTop + ((particle[11] >> 16) - this.drawOffsetY);
                        int x2 = (short) particle[12] - this.drawOffsetX;
                        int y2 = this.viewTop + ((particle[12] >> 16) - this.drawOffsetY);
                        int x3 = (short) particle[13] - this.drawOffsetX;
                        int y3 = this.viewTop + ((particle[13] >> 16) - this.drawOffsetY);
                        g.setColor(255, 255, 255);
                        g.drawLine(x0, y0, x1, y1);
                        g.setColor(255, 255, 0);
                        g.drawLine(x1, y1, x2, y2);
                        g.setColor(255, 0, 0);
                        g.drawLine(x2, y2, x3, y3);
                    }
                }
            }
        }
    }

    /**
     * Reads a binary map: version, width, height, layer count, image count, a skipped byte, tile
     * size and four flag bytes, then UTF image names and each layer's cells. From version 7 a
     * layer starts with a skipped byte and a packed flag; packed layers keep length-prefixed rows,
     * others a full width × height grid. Each image name still set afterwards is loaded with its
     * tiles per row. Any failure, including a missing resource, is rethrown unchecked through
     * sneakyThrow.
     */
    public final void loadMap(String name, boolean noLoad) {
        try {
            // Earlier layers and images are released before the new map is read.
            if (this.mapLayers != null) {
                this.mapLayers = null;
            }
            if (this.tileImages != null) {
                this.tileImages = null;
            }
            InputStream stream;
            if ((stream = GameUtil.openResource(name)) == null) {
                throw new Exception("Could not load map file " + name);
            }
            DataInputStream in;
            short version = (in = new DataInputStream(stream)).readShort();
            this.mapWidth = in.readShort();
            this.mapHeight = in.readShort();
            short nLayers = in.readShort();
            byte nImages = in.readByte();
            in.readByte();
            short tileSize = in.readShort();
            this.mapFlags[0] = in.readByte();
            this.mapFlags[1] = in.readByte();
            this.mapFlags[2] = in.readByte();
            this.mapFlags[3] = in.readByte();
            this.mapLayers = new byte[nLayers][][];
            String[] imageNames = new String[nImages];
            for (int i = 0; i < nImages; i++) {
                imageNames[i] = in.readUTF();
            }
            for (int layer = 0; layer < nLayers; layer++) {
                boolean packed;
                // Before version 7 a layer has a skipped short, is never packed, and clears the
                // image name at its own index, so no tileset is loaded for that index.
                if (version >= 7) {
                    in.readByte();
                    packed = in.readBoolean();
                } else {
                    in.readShort();
                    packed = false;
                    imageNames[layer] = null;
                }
                if (packed) {
                    // packed rows are kept as stored and decoded by getTileAt
                    imageNames[layer] = null;
                    // Rows may differ in length, since each holds only its own literal and run
                    // bytes.
                    this.mapLayers[layer] = new byte[this.mapHeight][];
                    for (int y = 0; y < this.mapHeight; y++) {
                        short rowLength = in.readShort();
                        this.mapLayers[layer][y] = new byte[rowLength];
                        for (int x = 0; x < rowLength; x++) {
                            this.mapLayers[layer][y][x] = in.readByte();
                        }
                    }
                } else {
                    this.mapLayers[layer] = new byte[this.mapHeight][this.mapWidth];
                    for (int y = 0; y < this.mapHeight; y++) {
                        for (int x = 0; x < this.mapWidth; x++) {
                            this.mapLayers[layer][y][x] = in.readByte();
                        }
                    }
                }
            }
            in.close();
            this.tileImages = new Image[imageNames.length];
            this.tilesPerRow = new byte[imageNames.length];

            for (int i = 0; i < imageNames.length; i++) {
                if (imageNames[i] != null) {
                    this.tileImages[i] = GameUtil.loadImage(imageNames[i]);
                    // Image width divided by tile size; a 256-pixel image with 16-pixel tiles
                    // gives 16.
                    this.tilesPerRow[i] = (byte) (this.tileImages[i].getWidth() / tileSize);
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Reads a cell from the run-length row of layer 3, where a byte below 128 is one literal cell.
     * For the row {0x83, 5, 0x82, 7} column 3 holds 5, column 6 holds 7, and columns 0–2 and 4–5
     * read 0. Columns outside the map, or past the end of the row's bytes, also read 0.
     */
    public final int getTileAt(byte layer, int tileX, int tileY) {
        if (tileX < 0 || tileX >= this.mapWidth || tileY < 0 || tileY >= this.mapHeight) {
            return 0;
        }
        byte[] line = this.mapLayers[3][tileY];
        int mapX = 0;
        // a byte with the high bit set skips (value & 0x7f) empty cells
        for (int i = 0; i < line.length; i++) {
            byte tile = line[i];
            if ((tile & 128) == 0) {
                if (tileX == mapX) {
                    return tile;
                }
                mapX++;
            } else {
                mapX += tile & 127;
                if (tileX < mapX) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Overwrites a literal cell of a packed layer 3 row in place, keeping the low 7 bits so the
     * value cannot turn into a run byte. A column inside a run has no byte of its own and is left
     * unchanged, since the row cannot grow. tileY must lie in 0..mapHeight − 1 or the row lookup
     * throws.
     */
    public final void setTileAt(byte layer, int tileX, int tileY, byte value) {
        byte[] line = this.mapLayers[3][tileY];
        int mapX = 0;
        for (int i = 0; i < line.length; i++) {
            byte tile = line[i];
            if ((tile & 128) == 0) {
                if (tileX == mapX) {
                    line[i] = (byte) (value & 127);
                    return;
                }
                mapX++;
            } else {
                mapX += tile & 127;
            }
        }
    }

    /**
     * Walks the 16-pixel cells of layer 1 from (startX, startY) to (endX, endY) in pixels,
     * stopping at the first cell valued 2..33; cells outside the map count as empty. On a hit it
     * stores the cell in hitTileX/hitTileY and the entry point in hitX/hitY and returns true,
     * otherwise false.
     */
    public final boolean raycastTile(int startX, int startY, int endX, int endY, int extraX, int extraY, int extraFlags) {
        byte[][] grid = this.mapLayers[1];
        int ci = startX >> 4;
        int cj = startY >> 4;
        int endi = endX >> 4;
        int endj = endY >> 4;
        int dirI = startX < endX ? 1 : (startX > endX ? -1 : 0);
        int dirJ = startY < endY ? 1 : (startY > endY ? -1 : 0);
        int currentX = startX >> 4 << 4;
        int nextX = currentX + 16;
        // Progress along the ray is measured with 1 << 20 as the whole ray: lambdaX is the share
        // up to the first vertical border, and each further border adds (16 << 20) / |dx|. From
        // (8, 8) to (40, 8) lambdaX starts at 262144 and steps by 524288.
        int lambdaX = startX == endX ? Integer.MAX_VALUE : ((startX < endX ? nextX - startX : startX - currentX) << 20) / Math.abs(endX - startX);
        int currentY = startY >> 4 << 4;
        int nextY = currentY + 16;
        int lambdaY = startY == endY ? Integer.MAX_VALUE : ((startY < endY ? nextY - startY : startY - currentY) << 20) / Math.abs(endY - startY);
        int stepLambdaX = startX == endX ? 0 : 16777216 / Math.abs(endX - startX);
        int stepLambdaY = startY == endY ? 0 : 16777216 / Math.abs(endY - startY);
        // Starts true, so a hit in the starting cell is measured against a horizontal border, and
        // a horizontal ray then reports its start point.
        boolean steppedY = true;
        while (true) {
            int val = 0;
            if (ci >= 0 && ci < this.mapWidth && cj >= 0 && cj < this.mapHeight) {
                val = grid[cj][ci] & 255;
            }
            if (val >= 2 && val <= 33) {
                this.hitTileX = ci;
                this.hitTileY = cj;
                int ratio;
                // Moving left or up the entered border is the far side of the cell, hence the
                // increment. In the example with cell (1, 0) solid, ratio = ((16 − 8) << 20) / 32
                // = 262144, giving hitX = 8 + (32 × 262144 >> 20) = 16 and hitY = 8.
                if (!steppedY) {
                    if (endX < startX) {
                        ci++;
                    }
                    ratio = ((ci << 4) - startX << 20) / (endX - startX);
                } else {
                    if (endY < startY) {
                        cj++;
                    }
                    ratio = startY == endY ? 0 : ((cj << 4) - startY << 20) / (endY - startY);
                }
                // Since ratio can reach 1 << 20, (endX − startX) × ratio stays within int only
                // while each axis spans under 2048 pixels.
                this.hitX = startX + ((endX - startX) * ratio >> 20);
                this.hitY = startY + ((endY - startY) * ratio >> 20);
                return true;
            }
            // Steps on whichever axis reaches its next border first; the walk returns false once
            // the axis due to step is already in its end cell.
            if (lambdaX <= lambdaY) {
                if (ci != endi) {
                    lambdaX += stepLambdaX;
                    ci += dirI;
                    steppedY = false;
                    continue;
                }
            } else if (cj != endj) {
                lambdaY += stepLambdaY;
                cj += dirJ;
                steppedY = true;
                continue;
            }
            return false;
        }
    }

    /**
     * Clears the layer 1 cell, making it passable for isBlocked and raycastTile, and when the cell
     * lies in the buffered window repaints that one cell at its wrapped buffer position. tileX and
     * tileY must lie inside the map, since layer 1 is indexed directly.
     */
    protected final void updateTile(byte layer, int tileX, int tileY, byte value) {
        this.mapLayers[1][tileY][tileX] = 0;
        int drawX = tileX - (this.scrollX >> 4);
        int drawY = tileY - (this.scrollY >> 4);
        if (drawX >= 0 && drawY >= 0 && drawX < this.visibleCols && drawY < this.visibleRows) {
            int bufX = drawX << 4;
            int bufY = drawY << 4;
            // The buffer wraps, so the cell's position is its offset from the window origin plus
            // the ring offset, folded back once if it passes the buffer size.
            int totalX = bufX + this.bufferOffsetX;
            if (totalX >= this.bufferPxWidth) {
                totalX -= this.bufferPxWidth;
            }
            int totalY = bufY + this.bufferOffsetY;
            if (totalY >= this.bufferPxHeight) {
                totalY -= this.bufferPxHeight;
            }
            drawTileCell(totalX, totalY, 0, 0, tileX, tileY, 1);
        }
    }

    /**
     * Raw layer 1 value, or 1 for any cell outside the map.
     */
    protected final int getTileFlag(int tileX, int tileY) {
        if (tileX >= 0 && tileY >= 0 && tileX < this.mapWidth && tileY < this.mapHeight) {
            return this.mapLayers[1][tileY][tileX];
        }
        return 1;
    }

    /**
     * Takes pixel coordinates: cells outside the map are blocked, and inside it values 2..33 are,
     * the same solid range raycastTile uses. Pixel (40, 20) falls in cell (2, 1).
     */
    protected final boolean isBlocked(int px, int py) {
        int tileX = px >> 4;
        int tileY = py >> 4;
        if (tileX < 0 || tileX >= this.mapWidth || tileY < 0 || tileY >= this.mapHeight) {
            return true;
        }
        byte flag;
        if ((flag = this.mapLayers[1][tileY][tileX]) < 2 || flag > 33) {
            return false;
        }
        return true;
    }

    /**
     * Sizes the off-screen tile buffer from the screen and HUD margins, places the window around
     * cameraX/cameraY inside the map, paints every buffered row and activates layer 3 objects
     * within five tiles of it. Needs loadOsd for topMargin and bottomMargin and loadMap for the
     * map size and tiles.
     */
    protected final void initViewport() {
        this.scrollX = 0;
        this.scrollY = 0;
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        this.bufferOffsetX = 0;
        this.bufferOffsetY = 0;
        this.viewTop = this.topMargin;
        this.screenWidth = 240;
        this.viewHeight = (short) (304 - (this.topMargin + this.bottomMargin));
        this.screenWidthShort = this.screenWidth;
        this.screenHeightShort = this.viewHeight;
        // buffer size: view size rounded up to whole tiles plus one spare tile
        this.bufferPxWidth = this.screenWidth - (this.screenWidth & 15);
        if (this.bufferPxWidth < this.screenWidth) {
            this.bufferPxWidth = this.bufferPxWidth + 16;
        }
        this.bufferPxWidth += 16;
        // Same rounding as the width: 240 is a multiple of 16, so the width becomes 256 and
        // visibleCols 16, while a view height of 250 rounds to 256 and becomes 272, giving 17
        // rows.
        this.bufferPxHeight = this.viewHeight - (this.viewHeight & 15);
        if (this.bufferPxHeight < this.viewHeight) {
            this.bufferPxHeight = this.bufferPxHeight + 16;
        }
        this.bufferPxHeight += 16;
        this.bufferImage = Image.createImage(this.bufferPxWidth, this.bufferPxHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
        this.visibleCols = (short) (this.bufferImage.getWidth() >> 4);
        this.visibleRows = (short) (this.bufferImage.getHeight() >> 4);
        this.centerX = (short) ((this.screenWidthShort >> 1) + 16);
        this.centerY = (short) ((this.screenHeightShort >> 1) - 48);
        // Keeps (scrollX >> 4) + visibleCols within mapWidth while still allowing the full
        // 15-pixel sub-tile scroll in the last column.
        this.maxCameraX = (short) (((this.mapWidth << 4) - this.bufferPxWidth) + 16 - 1);
        this.maxCameraY = (short) (((this.mapHeight << 4) - this.bufferPxHeight) + 16 - 1);
        // Centres the window on the camera, clamps its far edge to the map, then derives the near
        // edge back from the far edge so the window stays full size where the map allows.
        int startI = Math.max(0, (this.cameraX - (this.screenWidthShort >> 1)) >> 4);
        int startJ = Math.max(0, (this.cameraY - (this.screenHeightShort >> 1)) >> 4);
        int endI = Math.min(this.mapWidth, startI + this.visibleCols) - 1;
        int endJ = Math.min(this.mapHeight, startJ + this.visibleRows) - 1;
        startI = endI - (this.visibleCols - 1);
        startJ = endJ - (this.visibleRows - 1);
        this.scrollX = (short) (startI << 4);
        this.scrollY = (short) (startJ << 4);
        this.drawOffsetX = this.scrollX;
        this.drawOffsetY = this.scrollY;
        int j = startJ;
        // Rows go into consecutive buffer rows; after the last one bufferOffsetY equals the buffer
        // height and wraps to 0, so the ring starts at buffer row 0.
        while (j <= endJ) {
            redrawRow(this.bufferOffsetY, j);
            this.bufferOffsetY += 16;
            j++;
        }
        if (this.bufferOffsetY >= this.bufferPxHeight) {
            this.bufferOffsetY = 0;
        }
        // Activation reaches five tiles past the buffered window on each side, clamped by
        // activateRegion.
        activateRegion(startI - 5, startJ - 5, endI + 5, endJ + 5);
    }

    /**
     * Scrolls by delta pixels in steps of at most 16, so each step crosses at most one tile column
     * and only the entering column needs painting. scrollX is clamped to 0..maxCameraX; on a
     * column change the ring origin moves one tile and wraps, the entering column is painted, and
     * a column five tiles past the window is activated. From scrollX 10, a delta of 20 steps 16 to
     * 26, crossing into column 1, then 4 to 30 with no repaint.
     */
    protected final void scrollHorizontal(int delta) {
        while (delta != 0) {
            int step = delta > 0 ? Math.min(16, delta) : Math.max(-16, delta);
            delta -= step;
            int prevCol = this.scrollX >> 4;
            this.scrollX += step;
            if (this.scrollX < 0) {
                this.scrollX = 0;
            }
            if (this.scrollX > this.maxCameraX) {
                this.scrollX = this.maxCameraX;
            }
            this.drawOffsetX = this.scrollX;
            int colDelta = (this.scrollX >> 4) - prevCol;
            if (colDelta == 0) {
                continue;
            }
            this.bufferOffsetX += colDelta << 4;
            if (this.bufferOffsetX < 0) {
                this.bufferOffsetX = (short) (this.bufferPxWidth - 16);
            } else if (this.bufferOffsetX >= this.bufferPxWidth) {
                this.bufferOffsetX = 0;
            }
            if (colDelta > 0) {
                // Moving right, the entering column is the buffer's last, map column (scrollX +
                // bufferPxWidth − 16) >> 4, painted one tile before the new origin with wrap.
                int idx = ((this.scrollX + this.bufferPxWidth) - 16) >> 4;
                int bx = this.bufferOffsetX + this.bufferPxWidth - 16;
                int j = bx >= this.bufferPxWidth ? bx - this.bufferPxWidth : bx;
                redrawColumn(j, idx);
                idx = (this.scrollX >> 4) + this.visibleCols + 5;
                if (idx < this.mapWidth) {
                    activateRegion(idx, (this.scrollY >> 4) - 5, idx, ((this.scrollY >> 4) + this.visibleRows) + 5);
                }
            } else {
                // Moving left, the entering column is the first visible one and goes exactly at
                // the new origin.
                redrawColumn(this.bufferOffsetX, this.scrollX >> 4);
                int idx = (this.scrollX >> 4) - 5;
                if (idx >= 0) {
                    activateRegion(idx, (this.scrollY >> 4) - 5, idx, ((this.scrollY >> 4) + this.visibleRows) + 5);
                }
            }
        }
    }

    /**
     * Same ring stepping as scrollHorizontal, applied to rows: at most 16 pixels per step, clamped
     * to 0..maxCameraY, with the entering row painted at its wrapped buffer row and a row five
     * tiles past the window activated. Rows at or past mapHeight are not painted.
     */
    protected final void scrollVertical(int delta) {
        while (delta != 0) {
            int step = delta > 0 ? Math.min(16, delta) : Math.max(-16, delta);
            delta -= step;
            int prevRow = this.scrollY >> 4;
            this.scrollY += step;
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
            if (this.scrollY > this.maxCameraY) {
                this.scrollY = this.maxCameraY;
            }
            this.drawOffsetY = this.scrollY;
            int rowDelta = (this.scrollY >> 4) - prevRow;
            if (rowDelta == 0) {
                continue;
            }
            this.bufferOffsetY += rowDelta << 4;
            if (this.bufferOffsetY < 0) {
                this.bufferOffsetY = (short) (this.bufferPxHeight - 16);
            } else if (this.bufferOffsetY >= this.bufferPxHeight) {
                this.bufferOffsetY = 0;
            }
            if (rowDelta > 0) {
                int idx = ((this.scrollY + this.bufferPxHeight) - 16) >> 4;
                if (idx < this.mapHeight) {
                    int by = this.bufferOffsetY + this.bufferPxHeight - 16;
                    int j = by >= this.bufferPxHeight ? by - this.bufferPxHeight : by;
                    redrawRow(j, idx);
                    idx = (this.scrollY >> 4) + this.visibleRows + 5;
                    if (idx < this.mapHeight) {
                        activateRegion(((this.scrollX >> 4) - 5), idx, ((this.scrollX >> 4) + this.visibleRows) + 5, idx);
                    }
                }
            } else {
                int idx = this.scrollY >> 4;
                if (idx >= 0) {
                    redrawRow(this.bufferOffsetY, idx);
                    idx = (this.scrollY >> 4) - 5;
                    if (idx >= 0) {
                        activateRegion(((this.scrollX >> 4) - 5), idx, ((this.scrollX >> 4) + this.visibleRows) + 5, idx);
                    }
                }
            }
        }
    }

    /**
     * Clamps the tile rectangle to the map, inclusive at both ends, and passes each positive layer
     * 3 value with its cell to LevelScreen.activateObject. The same cells are passed again
     * whenever the window scrolls back over them.
     */
    private void activateRegion(int startX, int startY, int endX, int endY) {
        startX = Math.max(0, startX);
        startY = Math.max(0, startY);
        endX = Math.min(this.mapWidth - 1, endX);
        endY = Math.min(this.mapHeight - 1, endY);
        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
                int tile = getTileAt((byte) 3, x, y);
                if (tile > 0) {
                    LevelScreen.activateObject(tile, x, y);
                }
            }
        }
    }

    /**
     * Draws layer 2 straight onto g on each call rather than into the buffer, on the same 16-pixel
     * grid shifted by the sub-tile scroll. A stored value v draws tile v − 1 of tileImages[2], so
     * values below 2 draw nothing. Maps with fewer than three layers draw no overlay.
     */
    protected final void drawOverlay(Graphics g) {
        if (this.mapLayers.length < 3) {
            return;
        }
        int offX = this.scrollX & 15;
        int offY = this.scrollY & 15;
        int startX = this.scrollX >> 4;
        int startY = this.scrollY >> 4;
        int endX = startX + this.visibleCols;
        int endY = startY + this.visibleRows;
        if (endX >= this.mapWidth) {
            endX = this.mapWidth - 1;
        }
        if (endY >= this.mapHeight) {
            endY = this.mapHeight - 1;
        }
        // Columns per row of the overlay tileset, taking tiles as 16 pixels wide.
        int cols = this.tileImages[2].getWidth() >> 4;
        int drawY = -offY;
        for (int y = startY; y < endY; y++) {
            int drawX = -offX;
            for (int x = startX; x < endX; x++) {
                int tileIndex = (this.mapLayers[2][y][x] & 255) - 1;
                if (tileIndex >= 1) {
                    int srcX = (tileIndex % cols) << 4;
                    int srcY = (tileIndex / cols) << 4;
                    GameUtil.drawRegion(g, this.tileImages[2], srcX, srcY, 16, 16, drawX, drawY);
                }
                drawX += 16;
            }
            drawY += 16;
        }
    }

    /**
     * Copies the ring buffer so that buffer position (bufferOffsetX, bufferOffsetY) lands at the
     * window's top-left, shifted up and left by the sub-tile scroll.
     */
    protected final void drawBuffer(Graphics g) {
        int offX = this.scrollX & 15;
        int offY = this.scrollY & 15;

        int imgWidth = this.bufferImage.getWidth();
        int imgHeight = this.bufferImage.getHeight();
        int rightWidth = imgWidth - this.bufferOffsetX;
        int bottomHeight = imgHeight - this.bufferOffsetY;

        // the buffer wraps around, so it is drawn in up to four pieces
        GameUtil.drawRegion(g, this.bufferImage, this.bufferOffsetX, this.bufferOffsetY, rightWidth, bottomHeight, -offX, -offY);

        // With a 256-pixel buffer and bufferOffsetX 64, the right piece is 192 wide at −offX and
        // the wrapped left piece 64 wide at −offX + 192.
        int leftWidth = imgWidth - rightWidth;
        if (leftWidth > 0) {
            GameUtil.drawRegion(g, this.bufferImage, 0, this.bufferOffsetY, leftWidth, bottomHeight, (-offX) + rightWidth, -offY);
        }
        int topHeight = imgHeight - bottomHeight;
        if (topHeight > 0) {
            GameUtil.drawRegion(g, this.bufferImage, this.bufferOffsetX, 0, rightWidth, topHeight, -offX, (-offY) + bottomHeight);
        }
        if (topHeight > 0 && leftWidth > 0) {
            GameUtil.drawRegion(g, this.bufferImage, 0, 0, leftWidth, topHeight, (-offX) + rightWidth, (-offY) + bottomHeight);
        }
    }

    /**
     * Paints map column cellX into buffer column srcX from the window's top row down, first from
     * bufferOffsetY to the bottom of the buffer and then the rest from buffer row 0, matching the
     * ring's wrap.
     */
    private void redrawColumn(int srcX, int cellX) {
        int startY = this.scrollY >> 4;

        int rightHeight = this.bufferImage.getHeight() - this.bufferOffsetY;
        int rightRows = rightHeight >> 4;

        drawTileCell(srcX, this.bufferOffsetY, 0, 1, cellX, startY, rightRows);
        drawTileCell(srcX, 0, 0, 1, cellX, startY + rightRows, this.visibleRows - rightRows);
    }

    /**
     * Paints map row cellY into buffer row srcY, split at the horizontal wrap: cells from
     * bufferOffsetX to the right edge, then the rest from x 0.
     */
    private void redrawRow(int srcY, int cellY) {
        int startX = this.scrollX >> 4;

        int rightWidth = this.bufferImage.getWidth() - this.bufferOffsetX;
        int rightCells = rightWidth >> 4;

        drawTileCell(this.bufferOffsetX, srcY, 1, 0, startX, cellY, rightCells);
        drawTileCell(0, srcY, 1, 0, startX + rightCells, cellY, this.visibleCols - rightCells);
    }

    /**
     * Paints count cells into the buffer, moving one tile by (dx, dy) in both map and buffer per
     * cell. Each cell draws layer 0 then layer 1 over it; a stored value v draws tileset index v −
     * 1 when that is at least 1, so 0 and 1 leave the buffer pixels as they were. Cell coordinates
     * must stay inside the map.
     */
    private void drawTileCell(int startX, int startY, int dx, int dy, int cellX, int cellY, int count) {
        int curX = startX;
        int curY = startY;
        int tileX = cellX;
        int tileY = cellY;

        for (int i = 0; i < count; i++) {
            int tileIndex = (this.mapLayers[0][tileY][tileX] & 255) - 1;
            if (tileIndex >= 1) {
                int sx = (tileIndex % this.tilesPerRow[0]) << 4;
                int sy = (tileIndex / this.tilesPerRow[0]) << 4;
                GameUtil.drawRegion(this.bufferGraphics, this.tileImages[0], sx, sy, 16, 16, curX, curY);
            }

            // Layer 1 is read as a signed byte, so stored values of 128 and above come out
            // negative and draw nothing.
            tileIndex = this.mapLayers[1][tileY][tileX] - 1;
            if (tileIndex >= 1) {
                int sx = (tileIndex % this.tilesPerRow[1]) << 4;
                int sy = (tileIndex / this.tilesPerRow[1]) << 4;
                GameUtil.drawRegion(this.bufferGraphics, this.tileImages[1], sx, sy, 16, 16, curX, curY);
            }

            tileX += dx;
            tileY += dy;
            curX += dx << 4;
            curY += dy << 4;
        }
    }

    /**
     * Returns the popup to idle with nothing shown and forgets the last hint position, so the next
     * setTarget starts a popup.
     */
    protected final void resetPopup() {
        this.popupState = 0;
        this.popupAnim = 0;
        this.hintX = -1;
        this.hintY = -1;
        this.idleTicks = 0;
    }

    /**
     * Starts a kind 0 popup for a new hint position while no popup runs. Repeating the same
     * position does nothing until updatePopup forgets it after about 100 idle ticks, which keeps
     * one hint from retriggering every tick.
     */
    protected final void setTarget(short x, short y) {
        if (this.popupState != 0) {
            return;
        }
        if (this.hintX != x || this.hintY != y) {
            startPopup((byte) 0);
            this.hintX = x;
            this.hintY = y;
            this.idleTicks = 0;
        }
    }

    /**
     * Begins sliding in a popup whose text is copied from popupLabels[pType]; ignored while
     * another popup runs. pType must be below 6, the length of popupLabels.
     */
    protected final void startPopup(byte pType) {
        if (this.popupState != 0) {
            return;
        }
        this.osdView.play("pop");
        this.popupState = 1;
        this.popupKind = pType;
        this.popupText.setLength(0);
        this.popupText.append(this.popupLabels[this.popupKind]);
    }

    /**
     * Advances the popup one tick: the slide moves 6 pixels per tick each way and the shown state
     * lasts 50 ticks, while a kind 0 popup ends early once the camera is more than 32 pixels from
     * the hint on either axis. With popupHeight 30 the slide-in takes 5 ticks.
     */
    protected final void updatePopup() {
        switch (this.popupState) {
            case 0:
                if (this.hintX != -1) {
                    // The post-increment makes the hint reset land on the 102nd idle call.
                    if (this.idleTicks++ > 100) {
                        this.hintX = -1;
                        this.hintY = -1;
                        this.idleTicks = 0;
                        return;
                    }
                    return;
                }
                break;
            case 1:
                this.osdView.update();
                this.popupAnim = (short) (this.popupAnim + 6);
                if (this.popupAnim >= this.popupHeight) {
                    this.popupAnim = this.popupHeight;
                    this.popupState = 3;
                    this.popupTimer = 0;
                    return;
                }
                return;
            case 2:
                this.osdView.update();
                return;
            case 3:
                this.osdView.update();
                if (this.popupKind == 0) {
                    int distX = this.cameraX - this.hintX;
                    int distY = this.cameraY - this.hintY;
                    if (Math.abs(distX) > 32 || Math.abs(distY) > 32) {
                        // Jumping the timer to 50 lets the increment below reach the limit in this
                        // same tick.
                        this.popupTimer = 50;
                    }
                }
                if (++this.popupTimer >= 50) {
                    this.popupState = 4;
                    return;
                }
                return;
            case 4:
                this.osdView.update();
                this.popupAnim = (short) (this.popupAnim - 6);
                if (this.popupAnim <= 0) {
                    this.popupAnim = 0;
                    this.popupState = 0;
                    return;
                }
                return;
        }
    }

    /**
     * First draws the sliding popup, clipped to the view, rising as popupAnim grows, with its text
     * wrapped inside popupBox. Then paints the HUD parts selected by drawFlags from the OSD
     * archive, centring each number in its part's rect, and clears drawFlags, so a part is
     * repainted only on calls that flag it.
     */
    protected final void drawPopup(Graphics g) {
        int y;
        int x;
        if (this.popupAnim > 0) {
            g.setClip(0, this.viewTop, this.screenWidth, this.viewHeight);
            x = 240 - this.popupWidth;
            // With popupAnim 0 the popup sits popupHeight below popupOffsetY; fully grown it sits
            // at popupOffsetY.
            y = this.popupOffsetY + (this.popupHeight - this.popupAnim);
            this.osdView.draw(g, x, y);
            GameUtil.font.drawWrapped(g, this.popupText, x + this.popupBox[0] + (this.popupBox[2] >> 1), y + this.popupBox[1] + (this.popupBox[3] >> 1), this.popupBox[2], -1);
            g.setClip(0, 0, 240, 304);
        }
        if (drawFlags == 0) {
            return;
        }
        x = 240 - this.osdArchive.getFrameBounds(0, 0, null)[2] >> 1;
        GameUtil.setDrawOffset(x, 0);
        short[] r;
        // Bit 1 paints both bar backgrounds and sets drawFlags to -1, so every section below is
        // painted in the same call.
        if ((drawFlags & 1) != 0) {
            this.osdArchive.drawFrame(g, 0, 0, 0, 0);
            this.osdArchive.drawFrame(g, 1, 0, 0, this.popupOffsetY);
            drawFlags = -1;
        }
        if ((drawFlags & 2) != 0) {
            r = this.osdArchive.getPartRect(0, 0, 1, null);
            this.osdArchive.drawPart(g, 0, 0, 0, 0, r);
            // A negative levelNumber paints the part without a number.
            if (this.levelNumber >= 0) {
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.levelNumber);
                x = r[0] + ((r[2] - GameUtil.font.stringWidth(this.textBuffer)) >> 1);
                y = r[1] + ((r[3] - GameUtil.font.lineHeight()) >> 1);
                GameUtil.font.drawString(g, this.textBuffer, x, y, 0);
            }
        }
        if ((drawFlags & 8) != 0) {
            r = this.osdArchive.getPartRect(0, 0, 2, null);
            this.osdArchive.drawPart(g, 0, 0, 0, 0, r);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.itemsTaken);
            x = r[0] + ((r[2] - GameUtil.font.stringWidth(this.textBuffer)) >> 1);
            y = r[1] + ((r[3] - GameUtil.font.lineHeight()) >> 1);
            GameUtil.font.drawString(g, this.textBuffer, x, y, 0);
        }
        if ((drawFlags & 128) != 0) {
            r = this.osdArchive.getPartRect(0, 0, 4, null);
            this.osdArchive.drawPart(g, 0, 0, 0, 0, r);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.levelNumber);
            int xa = r[0];
            int ya = r[1];
            // With r[2] 40, barProgress 1 and barSteps 4 the crop is 40 − 10 = 30, so a 30-pixel
            // black rect covers the bar from its left edge plus 10.
            if (this.barProgress < barSteps) {
                // cover the part of the bar that has not filled yet
                int crop = r[2];
                crop -= (r[2] * this.barProgress) / barSteps;
                int cropY = r[3];
                g.setColor(0);
                g.fillRect((xa + r[2]) - crop + GameUtil.offsetX, ya, crop, cropY);
            }
        }
        if ((drawFlags & 32) != 0) {
            r = this.osdArchive.getPartRect(1, 0, 2, null);
            // Bottom-bar parts are read relative to their own frame, so popupOffsetY is added to
            // move the rect onto the screen.
            r[1] = (short) (r[1] + this.popupOffsetY);
            this.osdArchive.drawPart(g, 1, 0, 0, this.popupOffsetY, r);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.itemsLeft);
            x = r[0] + (r[2] >> 1);
            y = r[1] + ((r[3] - GameUtil.font.lineHeight()) >> 1);
            GameUtil.font.drawString(g, this.textBuffer, x, y, 1);
        }
        if ((drawFlags & 4) != 0) {
            r = this.osdArchive.getPartRect(1, 0, 1, null);
            r[1] = (short) (r[1] + this.popupOffsetY);
            this.osdArchive.drawPart(g, 1, 0, 0, this.popupOffsetY, r);
            this.textBuffer.setLength(0);
            this.textBuffer.append(score);
            x = r[0] + (r[2] >> 1);
            y = r[1] + ((r[3] - GameUtil.font.lineHeight()) >> 1);
            // The counter icon sits just left of the score part, 2 pixels below the text line.
            g.drawImage(GameUtil.counterIcon, r[0] - GameUtil.counterIcon.getWidth(), y + 2, 0);
            GameUtil.font.drawString(g, this.textBuffer, x, y, 1);
        }
        if ((drawFlags & 64) != 0) {
            r = this.osdArchive.getPartRect(0, 0, 3, null);
            this.osdArchive.drawPart(g, 0, 0, 0, 0, r);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.timeLeft);
            x = r[0] + (r[2] >> 1);
            y = r[1] + (r[3] >> 1);
            GameUtil.font.drawString(g, this.textBuffer, x, y, 3);
        }
        drawFlags = 0;
        GameUtil.setDrawOffset(0, 0);
        if (!menuOpen) {
            drawMenuLabels(g, -1, 8);
        }
    }

    /**
     * Loads the OSD archive and reads the geometry other methods depend on: popup size and text
     * box, top and bottom bar heights, and the centres of the HUD parts. Bottom-bar positions add
     * popupOffsetY, which is derived from bottomMargin, so that order must hold. Any exception is
     * swallowed, leaving later fields at their previous values.
     */
    protected final void loadOsd() {
        try {
            this.osdArchive = ArchiveLoader.load("osd.csa3");
            this.osdView = new Sprite();
            this.osdView.setArchive(this.osdArchive);
            this.osdArchive.findRect("pop", "text", this.popupBox);
            short[] ra = this.osdArchive.getAnimBounds("pop");
            this.popupWidth = (short) (ra[2] + ra[0]);
            this.popupHeight = ra[3];
            stepLoading();
            ra = this.osdArchive.getAnimBounds("top");
            this.topMargin = ra[3];
            ra = this.osdArchive.getAnimBounds("bot");
            this.bottomMargin = ra[3];
            // Top of the bottom bar: 304 minus its height.
            this.popupOffsetY = (short) (304 - this.bottomMargin);
            short[] r = this.osdArchive.getPartRect(0, 0, 1, null);
            this.menuIconX = (short) (r[0] + (r[2] >> 1));
            this.menuIconY = r[1];
            r = this.osdArchive.getPartRect(0, 0, 2, null);
            this.statusIconX = (short) (r[0] + (r[2] >> 1));
            this.statusIconY = r[1];
            r = this.osdArchive.getPartRect(0, 0, 3, null);
            this.slotX = (short) (r[0] + (r[2] >> 1));
            this.slotY = r[1];
            r = this.osdArchive.getPartRect(0, 0, 4, null);
            this.helpIconX = (short) (r[0] + (r[2] >> 1));
            this.helpIconY = r[1];
            r = this.osdArchive.getPartRect(1, 0, 2, null);
            this.iconX = r[0];
            this.iconY = (short) (r[1] + this.popupOffsetY);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the pause box in one of three modes: help text when helpOpen, the two-row confirm list
     * when confirmOpen, otherwise the four main items. menuWidth comes to 216, so the box starts
     * at x 12, with a title row above the list, rows of lineHeight + 4, and the whole centred on y
     * 152.
     */
    protected final void drawMenu(Graphics g) {
        int optionCount = 4;
        if (this.helpOpen) {
            optionCount = 9;
        }
        if (this.confirmOpen) {
            optionCount = 2;
        }
        int menuWidth = Math.max(126, 216);
        if (menuWidth < 100) {
            menuWidth = 100;
        }
        int rowHeight = GameUtil.font.lineHeight() + 2 + 2;
        int startX = (240 - menuWidth) / 2;
        int totalHeight = rowHeight * (optionCount + 1);
        // drop rows until the box fits on screen, keeping at least four
        while (totalHeight > 304 && optionCount > 4) {
            optionCount--;
            totalHeight = rowHeight * (optionCount + 1);
        }
        int startY = 152 - (totalHeight >> 1);
        g.setColor(4210752);
        g.drawRect(startX - 1, startY - 1, menuWidth + 1, rowHeight * (optionCount + 1) + 1);
        g.setColor(0);
        g.fillRect(startX, startY, menuWidth, rowHeight);
        g.setColor(4210752);
        g.drawLine(startX, startY + rowHeight, startX + menuWidth, startY + rowHeight);
        g.setColor(0);
        g.fillRect(startX, startY + rowHeight + 1, menuWidth, rowHeight * optionCount - 1);
        startY += 4;
        this.textBuffer.setLength(0);
        if (this.helpOpen) {
            this.textBuffer.append(this.menuLabels[7]);
        } else if (this.confirmOpen) {
            this.textBuffer.append(this.menuLabels[13]);
        } else {
            this.textBuffer.append(this.menuLabels[6]);
        }
        GameUtil.font.drawString(g, this.textBuffer, 120, startY, 1);
        int rowY;
        int listY = rowY = startY + (rowHeight - 2);
        if (this.helpOpen) {
            g.setColor(4210752);
            g.fillRect(startX, listY - 1, menuWidth, rowHeight * optionCount - 1);
            g.setColor(0);
            g.fillRect(startX, listY + 5, menuWidth, rowHeight * optionCount - 1 - 12);
            g.setColor(16777215);
            if (this.scrollPos != 0) {
                g.drawLine(startX + menuWidth / 2, listY, startX + menuWidth / 2 + 3, listY + 3);
                g.drawLine(startX + menuWidth / 2, listY, startX + menuWidth / 2 - 3, listY + 3);
            }
            // The down arrow shows while scrollPos is below scrollMax − 9, the same bound
            // handleInput scrolls to.
            if (this.scrollPos < this.scrollMax - 9) {
                g.drawLine(startX + menuWidth / 2, listY + rowHeight * optionCount - 4, startX + menuWidth / 2 + 3, listY + rowHeight * optionCount - 4 - 3);
                g.drawLine(startX + menuWidth / 2, listY + rowHeight * optionCount - 4, startX + menuWidth / 2 - 3, listY + rowHeight * optionCount - 4 - 3);
            }
            this.textBuffer.setLength(0);
            this.textBuffer.append(GameUtil.helpText);
            g.setClip(startX, listY + 4, menuWidth, rowHeight * (optionCount - 1));
            GameUtil.font.setStyle(2);
            // scrollMax is refreshed from the drawWrapped return value, so handleInput bounds
            // scrolling with the value from the last drawn frame; the text moves up by scrollPos
            // lines of lineHeight + 2.
            this.scrollMax = GameUtil.font.drawWrapped(g, this.textBuffer, startX + (menuWidth >> 1), GameUtil.offsetY + (listY + 6) - this.scrollPos * (GameUtil.font.lineHeight() + 2), menuWidth - 2, 1);
            GameUtil.font.setStyle(0);
            g.setClip(0, 0, 240, 304);
            drawMenuLabels(g, -1, 9);
            return;
        }
        if (this.confirmOpen) {
            for (int i = 0; i < optionCount; i++) {
                // Row 0 shows menuLabels[12], row 1 shows menuLabels[11] and is the row that ends
                // the game in handleInput.
                if (this.confirmIndex == i) {
                    g.setColor(16711680);
                    g.fillRect(startX + 2, rowY, menuWidth - 4, rowHeight - 4);
                }
                rowY += 2;
                this.textBuffer.setLength(0);
                if (i == 0) {
                    this.textBuffer.append(this.menuLabels[12]);
                } else {
                    this.textBuffer.append(this.menuLabels[11]);
                }
                GameUtil.font.drawString(g, this.textBuffer, 120, rowY - 1, 1);
                rowY += rowHeight - 2;
            }
            drawMenuLabels(g, 10, -1);
            return;
        }
        for (int i = 0; i < optionCount; i++) {
            if (this.selectedItem == i) {
                g.setColor(16711680);
                g.fillRect(startX + 2, rowY, menuWidth - 4, rowHeight - 4);
            }
            rowY += 2;
            // Item 1 shows menuLabels[1] followed by label 4 while GameUtil reports sound on,
            // label 5 while it is off.
            if (i == 1) {
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.menuLabels[1]).append(": ");
                if (!GameUtil.isSoundOn()) {
                    this.textBuffer.append(this.menuLabels[5]);
                } else {
                    this.textBuffer.append(this.menuLabels[4]);
                }
            } else {
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.menuLabels[i]);
            }
            GameUtil.font.drawString(g, this.textBuffer, 120, rowY - 1, 1);
            rowY += rowHeight - 2;
        }
        drawMenuLabels(g, 10, -1);
    }

    /**
     * Handles one tick of pause-menu input in the mode drawMenu shows and sets drawFlags to 1 so
     * the whole HUD is repainted. Help scrolls while keys are held, the other modes move one row
     * per press, and selections are clamped to their list instead of wrapping.
     */
    protected final void handleInput() {
        boolean closeMenu = false;
        drawFlags = 1;
        // In help, mask 4194304 closes the text, while masks 2 and 4 scroll back and forward
        // within 0..scrollMax − 9.
        if (this.helpOpen) {
            if (GameUtil.isHeld(4194304) && this.helpOpen) {
                this.helpOpen = false;
            }
            if (GameUtil.isHeld(2)) {
                if (this.scrollPos > 0) {
                    this.scrollPos--;
                }
            } else if (GameUtil.isHeld(4) && this.scrollPos < this.scrollMax - 9) {
                this.scrollPos++;
            }
        } else if (this.confirmOpen) {
            if (GameUtil.wasPressed(2)) {
                this.confirmIndex--;
                if (this.confirmIndex < 0) {
                    this.confirmIndex = 0;
                }
            } else if (GameUtil.wasPressed(4)) {
                this.confirmIndex++;
                if (this.confirmIndex > 1) {
                    this.confirmIndex = 1;
                }
            }
            // Mask 2097153 accepts: row 1 ends the game and closes the menu, and either row closes
            // the confirm list with the choice reset to 0.
            if (GameUtil.wasPressed(2097153)) {
                this.confirmOpen = false;
                if (this.confirmIndex == 1) {
                    endGame();
                    closeMenu = true;
                }
                this.confirmIndex = 0;
            }
        } else {
            if (GameUtil.wasPressed(2)) {
                this.selectedItem--;
                if (this.selectedItem < 0) {
                    this.selectedItem = 0;
                }
            } else if (GameUtil.wasPressed(4)) {
                this.selectedItem++;
                if (this.selectedItem > 3) {
                    this.selectedItem = 3;
                }
            }
            // Item 1 toggles sound, item 2 opens help from the top, item 0 closes the menu and
            // item 3 opens the confirm list, each on a press of mask 1 or 2097152.
            if (this.selectedItem == 1) {
                if (GameUtil.wasPressed(2097152) || GameUtil.wasPressed(1)) {
                    GameUtil.setSound(!GameUtil.isSoundOn());
                }
            } else if (this.selectedItem == 2) {
                if (GameUtil.wasPressed(1) || GameUtil.wasPressed(2097152)) {
                    this.scrollPos = 0;
                    this.helpOpen = true;
                }
            } else if (GameUtil.wasPressed(1) || GameUtil.wasPressed(2097152)) {
                if (this.selectedItem == 0) {
                    closeMenu = true;
                } else if (this.selectedItem == 3) {
                    this.confirmOpen = true;
                    // Resetting selectedItem means the main list returns on its first item if the
                    // confirm list is left with row 0.
                    this.selectedItem = 0;
                }
            }
        }
        if (closeMenu) {
            hideMenu();
            GameUtil.clearKeys();
        }
    }

    /**
     * Stops the game and switches GameUtil to state 11; being static, it needs no instance.
     */
    protected static void endGame() {
        GameUtil.stopGame();
        GameUtil.setState((byte) 11);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is;
        // callers write throw sneakyThrow(th) so the compiler sees the branch end, though the
        // method itself never returns.
        throw (T) thrown;
    }
}
