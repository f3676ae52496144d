import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private int tickCount = 0;

    private final byte[] fadeLevels = new byte[]{15, 14, 13};

    private final byte[] sizeSteps = new byte[]{3, 4, 5};

    private boolean paused = false;

    private int scrollX = 0;

    private int scrollY = 0;

    private int timer = 0;

    private final byte[] defaultLevels = new byte[]{1};

    private boolean[] keyStates = new boolean[4];

    // 0 = idle, 1 = squares shrinking, 2 = squares growing
    private int p;

    // per-row square size of the transition, 0..4
    private byte[] q = new byte[9];

    private int phase;

    private int subPhase;

    private Graphics graphics;

    /**
     * Monospace face, plain style, small size.
     */
    private final Font font = Font.getFont(32, 0, 8);

    private final int fontHeight = this.font.getHeight();

    private final int charWidth = this.font.charWidth('口');

    private int cursorX;

    private int cursorY;

    private boolean running;

    private int selectedIndex;

    private int optionCount;

    // stack of previous phases
    private byte[] r = new byte[16];

    private int s;

    private boolean keyLocked;

    private Random random;

    private int score;

    private static short[] shapeData;

    public static short[] mapData;

    public static short[] tileData;

    private short[][] layers;

    public static short[][] frameTable;

    public static short[] offsetTable;

    private int mapWidth;

    private int mapHeight;

    public static short[] paletteTable;

    public static int loadedCount;

    private int level = 0;

    public static short[][] animTable;

    public static short[] xTable;

    public static short[] yTable;

    public static short[] widthTable;

    public static short[] heightTable;

    private int difficulty = 1;

    private int stage;

    private Image[] imageCache = new Image[6];

    private boolean imagesLoaded;

    private boolean soundEnabled = true;

    private final short[] menuItemBounds = new short[]{33, 42, 80, 56, 33, 57, 80, 71, 33, 72, 80, 86, 33, 87, 80, 101, 33, 102, 80, 116};

    private final short[] menuTextOffsets = new short[]{-2, -2, 45, 13, -2, 13, 45, 28, -2, 28, 45, 43, -2, 43, 45, 58, -2, 58, 45, 73};

    private boolean dirty;

    private int turn;

    private Tile[][] tileGrid;

    private byte[] gridState;

    private Tile selectedTile;

    private Tile targetTile;

    private boolean selecting;

    private final byte[][] directions;

    private boolean moving;

    private int moveX;

    private int moveY;

    private int moveStep;

    private int moveDelay;

    private final byte[] offsetsX;

    private final byte[] offsetsY;

    private final byte[][] neighborOffsets;

    private final byte[][] linkPatterns;

    private final byte[] typeOrder;

    private Tile hintTile;

    private final byte[] hintSteps;

    private int hintCount;

    private final byte[] bonusValues;

    private final byte[] penaltyValues;

    private boolean gameOver;

    private boolean levelCleared;

    private boolean showHint;

    private boolean blinkOn;

    private final byte[] blinkFrames;

    private int blinkTimer;

    private final byte[] effectFrames;

    private final byte[] effectDelays;

    private byte[] effectState;

    private short[] effectPositions;

    private final byte[] comboValues;

    private int comboCount;

    private final byte[][] levelLayouts;

    private final short[][] levelTimes;

    private int timeLeft;

    private int timeLimit;

    private final byte[] starThresholds;

    private int starCount;

    private int itemCount;

    private final byte[] itemPrices;

    private int money;

    private boolean shopOpen;

    private int shopIndex;

    private final byte[] shopStock;

    private boolean confirming;

    private int dialogX;

    private int dialogY;

    private byte[][][][] stageMaps;

    private boolean vibrationEnabled;

    private boolean musicEnabled;

    private final byte[] settingValues;

    private boolean recordLoaded;

    private boolean recordChanged;

    private boolean newRecord;

    private int textOffset;

    private char[] textChars;

    private int textLine;

    private int textLineCount;

    private Tile[] activeTiles;

    private Tile[] removedTiles;

    private int removedCount;

    private byte[] pathX;

    private byte[] pathY;

    private int pathLength;

    private int pathIndex;

    private int pathTimer;

    private int lastX;

    private int lastY;

    private final byte[] rankPoints;

    public int state;

    private String message;

    private int messageTimer;

    private final int maxLevel;

    private int[] highScores;

    private final int[] scoreSteps;

    private int[] scoreDigits;

    private Image[] numberImages;

    private int animFrame;

    private int animTimer;

    private int animIndex;

    private final boolean[] unlockedLevels;

    private final byte[] levelStars;

    private boolean loading;

    private int loadProgress;

    private byte[] resourceBytes;

    private short[] resourceShorts;

    private boolean[] visibleFlags;

    private boolean[] lockedFlags;

    private int viewX;

    private int viewY;

    private int viewWidth;

    private int viewHeight;

    private int targetX;

    private int targetY;

    private int scrollSpeed;

    private boolean scrolling;

    private int popupX;

    private int popupY;

    // DirectGraphics flip/rotation flags
    public static short[] drawTransforms;

    private Tile[] queuedTiles;

    private byte[] queueTypes;

    private boolean[] markedRows;

    private boolean[] markedColumns;

    private int markCount;

    private int clearCount;

    private final int[] clearScores;

    private final byte[] clearBonus;

    private int lastKey;

    private byte inputMode;

    private DirectGraphics directGraphics;

    static {
        // Index 0 stays 0, meaning no transform. The others combine DirectGraphics flips (8192,
        // 16384) with rotations; e.g. 8282 = 8192 + 90.
        short[] transforms = new short[8];
        transforms[1] = 8192;
        transforms[2] = 16384;
        transforms[3] = 24576;
        transforms[4] = 8282;
        transforms[5] = 270;
        transforms[6] = 90;
        transforms[7] = 8462;
        drawTransforms = transforms;
    }

    private boolean isIdle() {
        return this.p == 0;
    }

    /**
     * Every row starts full, so closing shrinks the squares away row by row.
     */
    private void startClosing() {
        for (int i = 0; i < 9; i++) {
            this.q[i] = 4;
        }
        this.p = 1;
    }

    /**
     * Every row starts empty, so opening grows the squares row by row.
     */
    private void startOpening() {
        for (int i = 0; i < 9; i++) {
            this.q[i] = 0;
        }
        this.p = 2;
    }

    // steps the row-by-row square transition and draws it
    private void animate() {
        if (isIdle()) {
            return;
        }
        // Clip is saved and restored around the fills, so the squares cover the screen without
        // changing the caller's clip.
        int[] clip = saveClip();
        this.graphics.setColor(0);
        // Closing walks rows bottom-up (8 to 0), so row i already sees row i+1's new size this
        // tick. Row 8 shrinks first; a row still at full size 4 starts only once the row below is
        // under 3, so the wave climbs upward.
        if (this.p == 1) {
            for (int i = 8; i >= 0; i--) {
                if (this.q[i] != 0) {
                    if (this.q[i] < 4) {
                        this.q[i] = (byte) (this.q[i] - 1);
                    } else if (i == 8) {
                        this.q[i] = (byte) (this.q[i] - 1);
                    } else if (this.q[i + 1] < 3) {
                        this.q[i] = (byte) (this.q[i] - 1);
                    }
                }
            }
            // Row 0 is the last row to start, so its reaching 0 ends the transition.
            if (this.q[0] == 0) {
                this.p = 0;
            }
        } else {
            // Opening runs top-down, so row i sees row i-1's updated size. Row 0 grows first, and
            // an empty row starts once the row above is over 1.
            for (int i = 0; i < 9; i++) {
                if (this.q[i] != 4) {
                    if (this.q[i] > 0) {
                        this.q[i] = (byte) (this.q[i] + 1);
                    } else if (i == 0) {
                        this.q[i] = (byte) (this.q[i] + 1);
                    } else if (this.q[i - 1] > 1) {
                        this.q[i] = (byte) (this.q[i] + 1);
                    }
                }
            }
            // Row 8 is the last to start, so its reaching full size ends the transition.
            if (this.q[8] == 4) {
                this.p = 0;
            }
        }
        for (int i = 8; i >= 0; i--) {
            if (this.q[i] != 0) {
                // Size 0..4 maps to a 0..16 pixel square centred in its 16 pixel cell; e.g. q=3
                // gives 12 px, offset (16-12)>>1 = 2.
                int num = this.q[i] * 16 / 4;
                // Eight 16 px columns cover a 128 px width, and nine rows cover 144 px; rows at
                // size 0 draw nothing.
                for (int j = 0; j < 128; j += 16) {
                    this.graphics.fillRect(j + (16 - num >> 1), i * 16, num, num);
                }
            }
        }
        restoreClip(clip);
    }

    /**
     * Saves the current phase before switching. Holds at most 16 nested pushes, and phases are
     * kept as bytes, so they must fit in -128..127.
     */
    private void pushY(int y) {
        this.r[this.s] = (byte) this.phase;
        this.s++;
        this.phase = y;
    }

    /**
     * Must match an earlier pushY; restores the phase saved most recently.
     */
    private void popY() {
        this.s--;
        this.phase = this.r[this.s];
    }
}
