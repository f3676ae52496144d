/*
 * Runs a side-scrolling shooter on a 128x128 full-screen canvas. A worker thread calls update,
 * then forces a synchronous repaint, about every 60 ms. The integer field phase selects the logic
 * branch in update, and its copy paintedPhase selects the screen drawn by paintScreen. Game
 * objects live in fixed per-layer pools in spriteGrid, compacted by removeObject, and each tick
 * the layer update methods move them, resolve hits and spawn new ones through capped spawn
 * helpers. Mission data (map, tile palettes, level script, boss parts, ship frames) comes from
 * packed resources read by loadMission, and the script is consumed as scrollDistance grows. Key
 * events arrive on the UI thread and are consumed once per tick by update, which clears keyCode at
 * its end.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so that run can drive the game loop on its own thread. FullCanvas comes from
 * the vendor UI library whose DirectGraphics does the flipped and rotated drawing.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Selected ship, 0 to 2, chosen in PHASE_SELECT. It indexes maxHull, shotDamage and
     * bombDurations, and shipIndex<<1 is the player's sprite table entry, plus one for the
     * transformed form.
     */
    private int shipIndex = 0;
    /**
     * Energy bar divisor for shipIndex 0 to 2, so each entry must stay non-zero.
     */
    private final byte[] maxHull = {15, 14, 13};
    /**
     * Life given to each player shot of the current ship. updateBullets and the missile code
     * subtract a shot's life from what it hits, so these values are the damage per hit.
     */
    private final byte[] shotDamage = {3, 4, 5};
    /**
     * Set wherever player.life changes during play. drawHud redraws the energy bar while it is set
     * and then clears it.
     */
    private boolean hullDirty = false; // needs repaint
    /**
     * Ticks left before keys 3 or 9 are accepted again. A form change sets it to 15, updatePlayer
     * counts it down and clamps it at 0, and drawTimerBar shows how far it has run down.
     */
    private int formCooldown = 0;
    /**
     * Form 1 uses the sprite table entry one above the ship's base entry, moves 5 px per tick
     * instead of 6, and is the only form in which key 3 can reverse the firing direction.
     */
    private int formState = 0; // 0 normal, 1 transformed
    /**
     * Non-zero only while formState is 1 and key 3 has flipped the ship. Shots then travel left
     * and use transform 1. Every path that resets formState to 0 also clears it.
     */
    private int reverseFire = 0;
    /**
     * walkSteps[0] is the per-frame walking step used by updateWalkingBase.
     */
    private final byte[] walkSteps = {0x01};
    /**
     * Held direction flags, indexed 0 up, 1 down, 2 left, 3 right. keyPressed and keyReleased set
     * and clear them, and initGame and hideNotify clear all four.
     */
    private boolean[] dirPressed = new boolean[4];
    // 0 = idle, 1 = squares shrinking, 2 = squares growing
    private int transition;
    // per-row square size of the transition, 0..4
    private byte[] transitionSizes = new byte[9];
    /**
     * Current state of the state machine in update. Values without a named constant are used as
     * bare numbers: 8 and 9 are the text views, 13 the mission-end bars, 14 the final screen, 17
     * and 18 the death fade, and 19 and 20 the option screens.
     */
    private int phase;
    /**
     * Copy of phase taken by run after update, so paintScreen draws the state that update finished
     * in. A few transitions also set it directly.
     */
    private int paintedPhase;
    /**
     * Valid only during paint, which sets it on entry and nulls it on exit. Every drawing helper
     * uses it, so they must only run from inside paint.
     */
    private Graphics graphics;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight = font.getHeight();
    /**
     * Width of one wide character in the small font. drawOptionMenu uses twice this width to
     * centre its heading.
     */
    private final int charWidth = font.charWidth('\u53e3');
    /**
     * Last key pressed. It stays set across ticks until update sees the keyReleased flag, so
     * updatePlayer can read held keys 3 and 9 through it.
     */
    private int heldKey;
    /**
     * The key pressed since the last tick. update clears it at the end of every tick, so a single
     * press triggers menu and action logic once only.
     */
    private int keyCode;
    private boolean keyReleased;
    /**
     * Per-phase tick counter. It serves as the title animation time, the menu time and the
     * mission-end bar progress, and it is reset whenever those phases start.
     */
    private int animFrame;
    /** Index into bossLayouts for the current mission */
    private int missionIndex;
    // stack of previous phases
    private byte[] phaseStack = new byte[16];
    private int phaseDepth;
    /**
     * Cleared by the Exit item of the main menu. The run loop then ends and asks the MIDlet to be
     * destroyed.
     */
    private boolean running;
    private Random random;
    /** Frame Counter */
    private int frameCount;
    // 颜色表（0xf000 | RGB444）
    private static short[] palette;
    /**
     * Filled by loadSprites and loadMission. spriteWidths receives the second byte of each record,
     * read as imageIndex. spawnEnemyShot and spawnMissile use it as a box width. The pixel row
     * width is stored in spriteStripWidths, and spriteHeights holds the height.
     */
    public static short[] spriteWidths;
    public static short[] spriteHeights;
    /**
     * Expanded 16x16 map tiles indexed by tile id. A null entry means the tile id was not used by
     * the current map.
     */
    private short[][] tileBitmaps;
    /**
     * Decoded 4444 pixels for each sprite record, row by row, with width taken from
     * spriteStripWidths.
     */
    public static short[][] spritePixels;
    public static short[] spriteStripWidths;
    /**
     * 0xRRGGBB colour read from the mission resource. drawMap fills tile 0 with it, and
     * loadTileBitmaps converts it to 4444 form for transparent tile pixels.
     */
    private int backgroundColor;
    /** Added to enemy hit points */
    private int difficulty;
    /**
     * Four bytes per record for the first 17 sprite records, stored in the order they are read.
     */
    public static short[] spriteHitboxes;
    /**
     * Holds the second short of the /i header.
     */
    public static int hitboxCount;
    /**
     * The first short of /i. The sprite tables get shipSpriteBase+3 slots, and loadMission refills
     * the slots from shipSpriteBase upward with the chosen ship's frames.
     */
    private int shipSpriteBase = 0;
    /**
     * Boss part tables filled by loadBossParts from /b plus the layout number. They have the same
     * meanings as the sprite tables, and each record always carries four hitbox bytes.
     */
    public static short[][] partPixels;
    public static short[] partStripWidths;
    public static short[] partWidths;
    public static short[] partHeights;
    public static short[] partHitboxes;
    /**
     * Logo image number loaded as /l plus logoIndex. The logo phase advances it and leaves for the
     * title once it reaches 2.
     */
    private int logoIndex = 1;
    private int logoDelay;
    /**
     * Six reusable image slots whose meaning depends on the phase: logo, title pieces, select
     * screen pieces and the pause panel. Most phase changes null them so the memory can be
     * reclaimed.
     */
    private Image[] imageCache = new Image[6];
    /**
     * Set when a mission loads. It is cleared on game over, when a boss is destroyed and during
     * the end-of-mission fly-out, which stops movement, bombs, pausing, firing and the wall
     * checks.
     */
    private boolean controlsEnabled;
    /**
     * True until the title text has finished sliding in. returnToTitle sets it again so the slide
     * replays.
     */
    private boolean titleSliding = true;
    // 菜单光标框坐标，每项 4 个值
    private final short[] menuCursorBoxes = {33, 42, 80, 56, 33, 57, 80, 71, 33, 72, 80, 86, 33, 87, 80, 101, 33, 102, 80, 116};
    /**
     * Same layout as menuCursorBoxes, but relative to the pause panel's top-left corner as placed
     * in paintScreen.
     */
    private final short[] pauseCursorBoxes = {-2, -2, 45, 13, -2, 13, 45, 28, -2, 28, 45, 43, -2, 43, 45, 58, -2, 58, 45, 73};
    /**
     * False until the current logo's wait has been armed. The logo phase uses it to load the next
     * logo image only before the wait starts.
     */
    private boolean logoStarted;
    /**
     * Best score, read from the record store at start and updated by saveHighScore.
     */
    private int highScore;
    /**
     * Per-layer object pools. spriteCounts[n] is the live count for layer n, and live objects
     * occupy slots 0..count-1. Spawners stop at fixed caps: layer 1 at 11, layers 2 and 3 at 19,
     * layer 4 at 15, layer 5 at 4, layer 7 at 8 and layer 8 at 2.
     * Layers: 0 player, 1 enemies, 2 enemy shots, 3 player shots, 4 explosions, 5 items,
     * 6 boss parts, 7 missiles (steered by updateMissiles toward layer 6 in the boss phase), 8 effects.
     */
    private Sprite[][] spriteGrid;
    /** Sprite counts of each group */
    private byte[] spriteCounts;
    /**
     * Alias of spriteGrid[0][0], kept in a field for the many player checks.
     */
    private Sprite player;
    /**
     * Alias of spriteGrid[6][0], set by loadMission when the mission has a boss. Slot 0 is the
     * body, and the other parts are placed relative to it.
     */
    private Sprite boss;
    /**
     * Set by paintScreen while a bomb flash replaces the map. drawObjects then skips layer 8.
     */
    private boolean flashing;
    /**
     * For each boss layout, the order in which part slots are painted. Layout 1 keeps a second
     * order from index 9 onward, used while partsExtended is set.
     */
    private final byte[][] partDrawOrder;
    /**
     * Set and cleared at fixed points of the second boss's 64-frame arm cycle. It only changes the
     * paint order of the parts.
     */
    private boolean partsExtended;
    /**
     * Bombs in stock. It is reset to 3 on a new game and on each respawn, and item 4 adds one.
     */
    private int bombs;
    /**
     * Ticks left of the running bomb. While it is positive, enemy shots are wiped every tick,
     * on-screen enemies lose 2 life, live boss parts take 1 damage, and contact and shots cannot
     * hurt the player.
     */
    private int bombTimer;
    /**
     * Countdown used twice: 24 ticks of wreck time after the last ship is lost, then 13 ticks of
     * death fade in phases 17 and 18.
     */
    private int deathTimer;
    /**
     * Weapon level 0 to 2. It indexes the shot tables and missileFireMasks, and losing a ship
     * resets it to 0.
     */
    private int weaponLevel;
    // lookup tables
    private final byte[] spawnDirections;
    /**
     * Twelve x, y velocity pairs released in a ring when ship 1's bomb bursts.
     */
    private final byte[] burstVelocities;
    /**
     * For each weapon level, x, y offsets from the ship centre, one pair per straight shot.
     */
    private final byte[][] parallelShotOffsets;
    /**
     * For each weapon level, a vx, vy pair per spread shot. vx is negated when the ship fires
     * reversed.
     */
    private final byte[][] spreadShotVelocities;
    /**
     * frameCount mask per weapon level for ship 2's missiles, which fire when frameCount & mask is
     * 0. Level 2 can fire every second tick and level 1 every fourth.
     */
    private final byte[] missileFireMasks;
    /**
     * Layer-4 object created by ship 1's bomb at timer value 31. The spray homes on it and the
     * 12-shot ring starts from it.
     */
    private Sprite burstSource;
    /**
     * Starting bombTimer value per ship: 20, 32 and 10 ticks.
     */
    private final byte[] bombDurations;
    /**
     * Ticks of invulnerability after a respawn or a mission start. While it is positive, walls,
     * contact and shots do not hurt, and paintScreen blinks the player.
     */
    private int blinkTimer;
    /**
     * Frame tables for the chaser's fire and appear animations, stepped by the low bits of its
     * clock.
     */
    private final byte[] chaserFireFrames;
    private final byte[] chaserAppearFrames;
    /**
     * Scratch copies of the current chaser's mode bits. moveChaser rebuilds all four at the start
     * of every call, so they carry nothing between enemies.
     */
    private boolean chaserAppearing;
    private boolean chaserWaiting;
    private boolean chaserFiring;
    private boolean chaserAiming;
    /**
     * Six-step frame table shared by all wanderers. The last three steps are drawn mirrored.
     */
    private final byte[] wandererFrames;
    private int wandererFrame;
    /**
     * Per-direction lookups for updateSlidingTurret: frame and transform, and shot kind, transform
     * and velocity.
     */
    private final byte[] slidingTurretFrames;
    private final byte[] slidingTurretShots;
    /** Base hit points of each enemy type */
    private byte[] baseHp;
    /**
     * Score for each enemy kind minus 6, paid by updateEnemies when an enemy dies.
     */
    private short[] enemyScores;
    /**
     * Per-direction frame, transform and velocity for homing missiles.
     */
    private final byte[] missileFrames;
    /** Boss phase (0 entering, 1 and 2 fighting, 5 exploding, 8 defeated) */
    private int bossState;
    /**
     * For each boss layout, the part table entry of each part slot. Slot 0 is the body.
     */
    private final byte[][] bossPartKinds;
    /**
     * For each layout, the base health of each part. addBossPart keeps values of 0 or below as
     * they are and adds difficulty*5 to the others. Life -1 marks a part that the damage methods
     * ignore.
     */
    private final short[][] bossPartHealth;
    /**
     * Ticks since startBossFight, counted by each boss update. The first boss starts leaving the
     * screen once it reaches 200.
     */
    private int bossTicks;
    /**
     * Non-zero while a boss is dying. drawMap then fills the play area with this colour every
     * fourth tick.
     */
    private int mapFlashColor;
    /**
     * Eight bytes per facing: x, y offsets of parts 1 to 4 from the first boss's body, with facing
     * 0 first.
     */
    private final byte[] firstBossPartOffsets;
    /**
     * 0 while the first boss faces left. It becomes 1 after the boss has left the screen on the
     * left and turned round, and returnToTitle resets it.
     */
    private int firstBossFacing;
    /**
     * 0 while the second boss faces left, 1 while it faces right. updateSecondBoss flips it as the
     * player crosses the boss's centre.
     */
    private int secondBossFacing;
    /**
     * Sixteen bytes per facing: x, y offsets of parts 1 to 8 from the second boss's body.
     */
    private final byte[] secondBossPartOffsets;
    /**
     * Signed speed shared by the boss movement code. It changes by one per tick and stays within
     * -3..3.
     */
    private int bossSpeed;
    /**
     * Set when a boss chose a move this tick. It is cleared right after the slide step that uses
     * it.
     */
    private boolean bossMoved;
    /**
     * 0 up, 1 down, 2 left, 3 right. It is the axis on which the second boss keeps sliding when no
     * new move is chosen.
     */
    private int bossDirection;
    /**
     * x, y offsets of parts 1 to 7 from the third boss's body while no attack is running.
     */
    private final byte[] armOffsets;
    /**
     * True while an arm attack sequence plays. While it is set the arm parts are placed by
     * attackFrames instead of armOffsets, and the body stops tracking the player.
     */
    private boolean attacking;
    /**
     * Index into attackFrames. Even patterns use part 1, odd patterns part 2, and the pair number
     * (pattern / 2) picks the shot direction.
     */
    private int attackPattern;
    private int attackStep;
    /**
     * Steps of each attack pattern. Each step lists rows that place a part and set its frame.
     */
    private byte[][][][] attackFrames;
    /**
     * Set at the firing step of an attack. It plays the recoil, shot and reset over the next ticks
     * and is cleared when the shot spawns.
     */
    private boolean fireArm;
    private boolean useFirstArm;
    /**
     * vx, vy per pattern pair: patterns 0 and 1 fire up-left, 2 and 3 straight left, 4 and 5
     * down-left.
     */
    private final byte[] armShotVelocities;
    /**
     * Phase flags and speed of the third boss's charge, a move left then back right.
     */
    private boolean chargeForward;
    private boolean chargeBack;
    private boolean accelerating;
    private int chargeSpeed;
    /** Level script */
    private char[] script;
    /**
     * Index of the next unread char of script.
     */
    private int scriptPos;
    /**
     * Ticks since the mission loaded. The intro bars and the map flash read it.
     */
    private int missionTicks;
    /**
     * turretBases and turretGuns are parallel arrays: turretGuns[k] is paired with turretBases[k] and may be
     * null, and turretCount bounds both.
     */
    private Sprite[] turretBases;
    private Sprite[] turretGuns;
    private int turretCount;
    /**
     * x offsets from a base's centre to its gun, indexed by aim sector. Each array has five
     * entries, and the y offsets for walking and flying bases are separate fields.
     */
    private byte[] gunOffsetsX;
    private byte[] altGunOffsetsX;
    private int gunOffsetY;
    private int flyingGunOffsetY;
    private int altGunOffsetY;
    private int flyingAltGunOffsetY;
    /**
     * Total horizontal scroll in pixels since the mission began. A script entry runs once its
     * trigger value is at or below it.
     */
    private int scrollDistance;
    /**
     * Four bytes per speed setting. runLevelScript reads byte 0 as the horizontal scroll speed and
     * byte 1 as the one-tick vertical step, so setting 1 gives speed 2 and setting 2 gives speed
     * 3.
     */
    private final byte[] scrollSpeeds;
    /**
     * Length of the text last laid out by drawTextChars. Together with layoutHead it decides
     * whether drawTextBox must lay the text out again.
     */
    public int layoutLength;
    private String layoutHead;
    /**
     * Number of wrapped lines from the last layout, which bounds textTop.
     */
    private int lineCount;
    private final int lineHeight;
    /**
     * Start index of each wrapped line. Entry lineCount holds the text end, so 128 entries allow
     * 127 lines.
     */
    private int[] lineStarts;
    /**
     * Colours chosen by '$a' and '$b' in text.
     */
    private final int[] textColors;
    /**
     * Pairs of position and colour for '$' codes. The last entry holds the pair count, so nine
     * entries leave room for four pairs.
     */
    private int[] colorChanges;
    /**
     * Four images from /u. [0] is a strip of 7-px digits, [1] and [2] are drawn in the bottom
     * corners, and [3] is drawn beside the score.
     */
    private Image[] hudImages;
    /**
     * Width in columns of the boss section at the map's end, read from the mission file.
     */
    private int bossSectionColumns;
    private int bossSectionStart;
    /**
     * Row stride of the map arrays: the column count from the file plus 8 wrap columns.
     */
    private int mapWidth;
    /**
     * One flag per mission. Mission 3 has no boss and ends by scrolling to the map end.
     */
    private final boolean[] hasBoss;
    /**
     * Boss layout 0 to 2 for each mission. It picks the boss resource, part tables, draw order and
     * damage rules. Layout 1 starts the boss at once and moves it over the map.
     */
    private final byte[] bossLayouts;
    /**
     * Set once a layout-1 mission's scroll has stopped. updateSecondBoss then pans scrollX to keep
     * the boss centred.
     */
    private boolean cameraFollowsBoss;
    private int tileSize;
    /**
     * Tile id of each map cell, row by row with stride mapWidth.
     */
    private byte[] mapTiles;
    private short[] mapTransforms;
    /**
     * True for cells whose tile id is in the fixed wall list. isBlocked reads it.
     */
    private boolean[] solid;
    /**
     * Allocated only for mission 2. It is true for tiles 75 and 17, the cells that canPass and
     * isGroundBelow accept for the second boss.
     */
    private boolean[] bossCells;
    private int mapColumns;
    private int mapRows;
    /**
     * Horizontal map scroll in pixels. Sprite x positions are in screen pixels, so map lookups add
     * it.
     */
    private int scrollX;
    private int scrollY; // BG scroll offset
    private int scrollSpeed; // BG scroll speed
    /**
     * Vertical scroll added once in updateScroll and then cleared at the end of the same update.
     */
    private int scrollStepY;
    private int loadProgress;
    /**
     * True only inside showProgress's synchronous repaint, so paint draws the loading bar then.
     */
    private boolean loading;
    private int cursorIndex;
    /**
     * First visible line of the help or about text, moved by keys -1 and -2.
     */
    private int textTop;
    // DirectGraphics flip/rotation flags
    public static short[] manipulations;
    /**
     * missileTargets and missileDirections run parallel to spriteGrid[7] by index. missileDirections holds a direction from 0 to 11.
     */
    private Sprite[] missileTargets;
    private byte[] missileDirections;
    /**
     * One flag per layer-1 slot, set when findNearestEnemy picks that slot. updateEnemies uses it
     * to point missiles back at the player when that enemy dies.
     */
    private boolean[] targeted;
    /**
     * Six HUD redraw flags: 0 score, 1 bombs, 2 spare ships, 4 corner labels. Any set flag
     * repaints the whole bar background.
     */
    private boolean[] hudDirty;
    /**
     * Current score, capped at 99999999 by setScore.
     */
    private int score;
    /**
     * Ships left after the current one. When it is 0 the next loss ends the game.
     */
    private int spareShips;
    /**
     * Three grid colours per ship, pulsed by drawSelectScreen.
     */
    private final int[] selectColors;
    /**
     * Positions of the six sample shots on the select screen.
     */
    private final byte[] selectShotPositions;
    /**
     * Counted down once per tick in the boss phase while it is positive. Mission 2 sets it to -1.
     */
    private int bossCountdown;
    /**
     * Mission that PHASE_LOAD_MISSION loads. PHASE_TITLE sets it to 0.
     */
    private byte firstMission;
    private DirectGraphics directGraphics;
    // 游戏阶段常量
    private static final int PHASE_LOGO = 0; // 开场标志
    private static final int PHASE_TITLE = 1; // 标题画面
    private static final int PHASE_MENU = 2; // 主菜单
    private static final int PHASE_PLAYING = 3; // 游戏中
    /**
     * Other phase values are used as bare numbers in update and paintScreen.
     */
    private static final int PHASE_SELECT = 6;
    private static final int PHASE_PAUSE = 7; // 暂停菜单
    private static final int PHASE_LOAD_MISSION = 15;
    private static final int PHASE_BOSS = 12;
    private static final int PHASE_DEAD = 16;

    static {
        // Index 0 stays 0, which draws an image with no flip or rotation. The other entries are
        // DirectGraphics manipulation values selected by transform numbers 1 to 7.
        short[] transforms = new short[8];
        transforms[1] = 8192;
        transforms[2] = 16384;
        transforms[3] = 24576;
        transforms[4] = 8282;
        transforms[5] = 270;
        transforms[6] = 90;
        transforms[7] = 8462;
        manipulations = transforms;
    }

    /**
     * Fills the constant lookup tables and small arrays. Pools, images and sprite data are created
     * later by initGame on the game thread.
     */
    public GameCanvas() {
        partDrawOrder = new byte[][]{{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2, 3, 4, 5, 6, 7}};
        // 16 script directions, dir 0 = left; (vx, vy) scaled by 16
        spawnDirections = new byte[]{-16, 0, -15, 6, -11, 11, -6, 15, 0, 16, 6, 15, 11, 11, 15, 6,
                16, 0, 15, -6, 11, -11, 6, -15, 0, -16, -6, -15, -11, -11, -15, -6};
        burstVelocities = new byte[]{0, -4, 2, -3, 3, -2, 4, 0, 3, 2, 2, 3, 0, 4, -2, 3, -3, 2, -4, 0, -3, -2, -2, -3};
        parallelShotOffsets = new byte[][]{{0, 0}, {0, -4, 0, 4}, {0, -6, 0, 0, 0, 6}};
        spreadShotVelocities = new byte[][]{{8, 0}, {8, -1, 8, 1}, {8, -2, 8, 0, 8, 2}};
        missileFireMasks = new byte[]{7, 3, 1};
        bombDurations = new byte[]{20, 32, 10};
        chaserFireFrames = new byte[]{2, 1, 0};
        chaserAppearFrames = new byte[]{0, 1, 2};
        wandererFrames = new byte[]{0, 1, 0, 0, 1, 0};
        // 12 directions clockwise from up: (frame, transform)
        slidingTurretFrames = new byte[]{1, 0, 1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 3, 0, 3, 0, 3, 0, 3, 0};
        // 12 directions: (type, transform, vx, vy)
        slidingTurretShots = new byte[]{3, 0, 0, -3, 3, 0, 2, -3, 3, 0, 3, -2, 3, 0, 3, 0, 3, 0, 3, 2, 3, 0, 2, 3,
                3, 0, 0, 3, 3, 0, -2, 3, 3, 0, -3, 2, 3, 0, -3, 0, 3, 0, -3, -2, 3, 0, -2, -3};
        // 12 directions: (frame, transform, vx, vy)
        missileFrames = new byte[]{2, 0, 0, -6, 1, 0, 3, -5, 1, 0, 5, -3, 0, 0, 6, 0, 1, 0, 5, 3, 1, 0, 3, 5,
                2, 0, 0, 6, 1, 0, -3, 5, 1, 0, -5, 3, 0, 0, -6, 0, 1, 0, -5, -3, 1, 0, -3, -5};
        // Eleven entries, one for each kind from 6 to 16, indexed by type or by kind minus 6.
        baseHp = new byte[]{2, 2, 3, 3, 3, 3, 3, 2, 1, 2, 3};
        enemyScores = new short[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        bossPartKinds = new byte[][]{{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5, 5, 5, 5}, {0, 1, 1, 2, 3, 3, 3, 2}};
        bossPartHealth = new short[][]{{-1, 5, 5, 5, 5}, {-1, -1, -1, 5, 5, 3, 3, 3, 3}, {10, 5, 5, -1, 3, 3, 3, -1}};
        firstBossPartOffsets = new byte[]{-16, -8, -16, 24, 8, -16, 8, 32, 32, -8, 32, 24, 8, -16, 8, 32};
        secondBossPartOffsets = new byte[]{0, -16, 32, -16, -16, 8, 0, 8, 16, 16, 32, 16, 8, 32, 32, 32,
                32, -16, 0, -16, 48, 8, 32, 8, 24, 16, 8, 16, 32, 32, 8, 32};
        armOffsets = new byte[]{-8, -16, -8, 32, 32, 8, -16, -4, -16, 12, 32, -8, -24, -16};
        // 6 patterns of steps of rows {part, frame, dx, dy}
        attackFrames = new byte[][][][]{
                {{{1, 0, -12, -20}}, {{1, 1, -16, -24}}, {{1, 0, -8, -16}}},
                {{{2, 0, -12, 36}}, {{2, 1, -16, 40}}, {{2, 0, -8, 32}}},
                {{{1, 0, -16, -8}}, {{1, 1, -20, 0}}, {{1, 0, -8, -16}}},
                {{{2, 0, -16, 24}}, {{2, 1, -20, 16}}, {{2, 0, -8, 32}}},
                {{{1, 1, -16, 0}}, {{1, 0, -8, -16}}, {{1, 0, -8, -16}}},
                {{{2, 1, -16, 16}}, {{2, 0, -8, 32}}, {{2, 0, -8, 32}}}};
        armShotVelocities = new byte[]{-3, -2, -4, 0, -3, 2};
        scrollSpeeds = new byte[]{0, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0};
        lineHeight = fontHeight;
        textColors = new int[]{0xFFFFFF, 0xFFFF00};
        // Fixed capacity for wrapped text lines.
        lineStarts = new int[128];
        colorChanges = new int[9];
        hasBoss = new boolean[]{true, true, true, false};
        bossLayouts = new byte[]{0, 2, 1, 0};
        selectColors = new int[]{0x0000FF, 0x4040FF, 0x8080FF, 0x008000, 0x40C040, 0x80FF80, 0x800000, 0xC04040, 0xFF8080};
        selectShotPositions = new byte[]{56, 66, 72, 66, 88, 66, 104, 66, 56, 74, 72, 74,
                56, 70, 70, 64, 84, 58, 70, 76, 84, 82, 98, 70,
                56, 60, 72, 56, 88, 60, 56, 80, 72, 84, 88, 80};
        // Room for six base and gun pairs, bounded by turretCount.
        turretBases = new Sprite[6];
        turretGuns = new Sprite[6];
        gunOffsetsX = new byte[5];
        altGunOffsetsX = new byte[5];
        // Sized like the layer-7 pool so that each missile slot has its own target and direction.
        missileTargets = new Sprite[9];
        missileDirections = new byte[9];
        targeted = new boolean[12];
        hudDirty = new boolean[6];
        // Map tiles are 16 px square, matching the >>4 and <<4 used throughout for cell math.
        tileSize = 16;
    }

    /**
     * Game loop. Each pass runs one update, then calls repaint and serviceRepaints so drawing
     * finishes before the next update, then sleeps for the rest of a 60 ms frame. An update taking
     * 45 ms is followed by a 15 ms sleep, and one taking 70 ms by a 1 ms sleep.
     */
    public void run() {
        initGame();
        while (running) {
            long start = System.currentTimeMillis();
            update();
            frameCount++;
            // paintedPhase is copied after update, so the paint shows the phase update ended in
            // even if a key event changes phase meanwhile.
            paintedPhase = phase;
            repaint();
            serviceRepaints();
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after running is cleared by the main menu's Exit item.
        GameMIDlet.instance.notifyDestroyed();
    }

    private boolean isIdle() {
        return this.transition == 0;
    }

    /**
     * Sets every row to full 16-px black squares and selects mode 1, in which animateTransition
     * shrinks them away starting from the bottom row, uncovering the screen.
     */
    private void startClosing() {
        for (int i = 0; i < 9; i++) {
            this.transitionSizes[i] = 4;
        }
        this.transition = 1;
    }

    /**
     * Mode 2: the squares grow from nothing, starting with the top row, until the bottom row is
     * full and the screen is covered in black.
     */
    private void startOpening() {
        for (int i = 0; i < 9; i++) {
            this.transitionSizes[i] = 0;
        }
        this.transition = 2;
    }

    // steps the row-by-row square transition and draws it
    private void animateTransition() {
        if (isIdle()) {
            return;
        }
        // Clip and colour are saved because the squares are drawn in black over the whole screen
        // after the scene.
        int[] clip = saveClip();
        this.graphics.setColor(0);
        if (this.transition == 1) {
            // A row already below full size keeps shrinking by one per tick. A full row starts
            // only once the row below it has dropped under 3, so the wave climbs from row 8 to row
            // 0.
            for (int i = 8; i >= 0; i--) {
                if (this.transitionSizes[i] != 0) {
                    if (this.transitionSizes[i] < 4) {
                        this.transitionSizes[i] = (byte) (this.transitionSizes[i] - 1);
                    } else if (i == 8) {
                        this.transitionSizes[i] = (byte) (this.transitionSizes[i] - 1);
                    } else if (this.transitionSizes[i + 1] < 3) {
                        this.transitionSizes[i] = (byte) (this.transitionSizes[i] - 1);
                    }
                }
            }
            // Row 0 is the last row to start, so the effect ends when it reaches 0.
            if (this.transitionSizes[0] == 0) {
                this.transition = 0;
            }
        } else {
            // Mirror of the closing wave: a row starts growing once the row above it is over 1, so
            // the wave moves from row 0 down to row 8.
            for (int i = 0; i < 9; i++) {
                if (this.transitionSizes[i] != 4) {
                    if (this.transitionSizes[i] > 0) {
                        this.transitionSizes[i] = (byte) (this.transitionSizes[i] + 1);
                    } else if (i == 0) {
                        this.transitionSizes[i] = (byte) (this.transitionSizes[i] + 1);
                    } else if (this.transitionSizes[i - 1] > 1) {
                        this.transitionSizes[i] = (byte) (this.transitionSizes[i] + 1);
                    }
                }
            }
            // Row 8 is the last to fill, so the screen is fully covered when it reaches 4.
            if (this.transitionSizes[8] == 4) {
                this.transition = 0;
            }
        }
        for (int i = 8; i >= 0; i--) {
            if (this.transitionSizes[i] != 0) {
                // Size 0..4 maps to 0..16 px. Size 3 gives a 12-px square inset by 2 px inside its
                // 16-px cell.
                int num = this.transitionSizes[i] * 16 / 4;
                // Eight 16-px columns cover the 128-px width. The nine rows cover 144 px, more
                // than the screen height.
                for (int j = 0; j < 128; j += 16) {
                    this.graphics.fillRect(j + (16 - num >> 1), i * 16 + (16 - num >> 1), num, num);
                }
            }
        }
        restoreClip(clip);
    }

    /**
     * Saves the current phase before switching, so popPhase can come back to it. The pause,
     * option, help and about screens are entered this way.
     */
    private void pushPhase(int newPhase) {
        this.phaseStack[this.phaseDepth] = (byte) this.phase;
        this.phaseDepth++;
        this.phase = newPhase;
    }

    /**
     * Must match an earlier pushPhase; restores the phase saved most recently.
     */
    private void popPhase() {
        // Lowers the depth first, because phaseDepth points past the last saved entry.
        this.phaseDepth--;
        this.phase = this.phaseStack[this.phaseDepth];
    }

    /**
     * Runs on the game thread before the first update. It seeds randomness, loads the high score,
     * builds the sprite pools, reads the palette and sprites from /i and the HUD images from /u,
     * then starts the logo phase. showProgress paints the loading bar between these steps.
     */
    private void initGame() {
        // 清空方向键按下状态
        for (int i = 0; i < 4; i++) dirPressed[i] = false;

        running = true;
        // 初始化随机数生成器
        random = new Random();
        // Seeding with the clock gives a different random sequence on each run.
        random.setSeed(System.currentTimeMillis());
        showProgress(0);
        loadHighScore();
        // 初始化游戏对象池
        spriteGrid = new Sprite[9][];
        // Each pool is one slot larger than its spawn cap. The player layer has a single slot, and
        // layer 6 holds up to nine boss parts.
        spriteGrid[0] = new Sprite[1];
        spriteGrid[3] = new Sprite[20];
        spriteGrid[1] = new Sprite[12];
        spriteGrid[2] = new Sprite[20];
        spriteGrid[4] = new Sprite[16];
        spriteGrid[5] = new Sprite[5];
        spriteGrid[6] = new Sprite[9];
        spriteGrid[7] = new Sprite[9];
        spriteGrid[8] = new Sprite[3];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < spriteGrid[i].length; j++) {
                // Layer-1 sprites get five state slots, which the move routines use as state,
                // flags, clock and option. Sprites of the other layers get none.
                if (i == 1) spriteGrid[i][j] = new Sprite(new int[5]);
                else spriteGrid[i][j] = new Sprite(null);
            }
        }
        // The player gets its own sprite with four slots, replacing the one created in the loop.
        spriteGrid[0][0] = new Sprite(new int[4]);
        for (int i = 0; i < 12; i++) targeted[i] = false;
        showProgress(10);

        // 图像资源加载
        try {
            // /i starts with 256 four-byte colours, followed by the sprite records read by
            // loadSprites.
            InputStream in = getClass().getResourceAsStream("/i");
            // 构建颜色表
            palette = new short[256];
            // Each colour is packed to 4444 form and OR-ed with 0xf000 so its alpha is opaque.
            for(int i=0;i<256;i++) palette[i] = (short) (toColor4444(readInt(in)) | 0xf000);
            loadSprites(in);
            in.close();
            loadHudImages();
            showProgress(65);
        } catch (Exception ex) {
        }

        // 设置主角
        player = spriteGrid[0][0];
        // The player starts from sprite entry 0 with life 1. Its real hull is set when a ship is
        // chosen and when a mission loads.
        player.initFromSpriteTables(0, 0, 56, 0, 0, 1);

        // Only the player layer starts populated. All other layers start empty.
        spriteCounts = new byte[9];
        spriteCounts[0] = 1;
        showProgress(70);

        // Bombs start at 3 here. A new game from the menu sets them again.
        bombs = 3;
        showProgress(100);
        logoStarted = false;
        // Starts with the screen covered, so the first logo is uncovered by the shrinking squares.
        startClosing();
        bombTimer = 0;
        mapFlashColor = 0;
        // New sessions start on normal difficulty.
        difficulty = 1;
        score = 0;

        phase = PHASE_LOGO;
    }

    /** 随机获取字节 */
    private final int nextRandomByte() {
        return this.random.nextInt() & 0xFF;
    }

    /**
     * Paints the option screen. With focus false (phase 19) the mode line is drawn in a second
     * colour. With focus true (phase 20) it keeps the white used for the heading.
     */
    private void drawOptionMenu(boolean focus) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(-1);
        graphics.drawRect(3, 21, 122, 70);
        // Centres the heading in the 122-px box using the width of two wide characters.
        drawAnchoredString("Option", 3 + ((122 - charWidth * 2) >> 1), 29, 4);
        if (!focus) graphics.setColor(12632256);
        // difficulty 0 and 2 have their own labels, and every other value shows as normal.
        drawAnchoredString("Mode:" + (difficulty == 0 ? "easy" : difficulty == 2 ? "hard" : "normal"), 64, 52, 4);
        // The right-hand corner image is aligned by hudImages[1]'s height so both labels share a
        // baseline.
        graphics.drawImage(hudImages[2], 115, 128 - hudImages[1].getHeight(), 0);
        drawImageWithTransform(hudImages[3], 5, 52, 1);
    }

    // ── 精灵图集加载 ────────────────────────────────────
    private void loadSprites(InputStream in) throws Exception {
        shipSpriteBase = readShort(in);
        // 在原来的基础上+3（额外3个固定资源）
        spritePixels = new short[shipSpriteBase + 3][];
        spriteWidths = new short[shipSpriteBase + 3];
        spriteHeights = new short[shipSpriteBase + 3]; // 高度
        spriteStripWidths = new short[shipSpriteBase + 3]; // 宽度
        short second = readShort(in);
        hitboxCount = second;
        spriteHitboxes = new short[68]; // 17 块，每块 4 个值

        for(int index = 0; index < 17; index++) {
            // The byte times 16 picks one 16-colour bank of the 256-entry palette.
            int palBase = in.read() << 4;           // 调色板基址
            int imageIndex = in.read() & 255;
            spriteHitboxes[index * 4 + 0] = (short) (in.read() & 255);
            spriteHitboxes[index * 4 + 1] = (short) (in.read() & 255);
            spriteHitboxes[index * 4 + 2] = (short) (in.read() & 255);
            spriteHitboxes[index * 4 + 3] = (short) (in.read() & 255);
            int width = in.read() & 255;          // 宽度
            int height = in.read() & 255;          // 高度
            spriteStripWidths[index] = (short) width;
            spriteWidths[index] = (short) imageIndex;
            spriteHeights[index] = (short) height;
            // width*height must be even, because readPackedPixels writes two pixels per byte.
            short[] pixels = new short[width * height];
            // 读取打包像素数据（0 表示透明）
            readPackedPixels(in, pixels, palBase, (short) 0, palette);
            spritePixels[index] = pixels;
        }

        // 后续 3 组的块数
        short[] groupSizes = new short[3];
        for(int group = 0; group < 3; group++) {
            // Three little-endian counts follow the 17 base records. They are read first, and the
            // records come after them.
            groupSizes[group] = readShort(in);
        }

        int index = 17;
        for(int group = 0; group < 3; group++) {
            for(int j = 0; j < groupSizes[group]; j++) {
                // 调色板基址
                int palBase = in.read() << 4;
                int imageIndex = in.read() & 255;
                // 宽度
                int width = in.read() & 255;
                // 高度
                int height = in.read() & 255;
                spriteStripWidths[index] = (short) width;
                spriteWidths[index] = (short) imageIndex;
                spriteHeights[index] = (short) height;
                short[] pixels = new short[width * height];
                readPackedPixels(in, pixels, palBase, (short) 0, palette);
                spritePixels[index] = pixels;
                ++index;
            }
        }
    }

    // ── Tile图集加载 ────────────────────────────────────
    private void loadBossParts(InputStream in) throws Exception {
        short count = readShort(in);
        partPixels = new short[count][];
        partWidths = new short[count];
        partHeights = new short[count]; // 高度
        partStripWidths = new short[count]; // 宽度
        // 每块 4 个值
        partHitboxes = new short[count * 4];
        for (int i = 0; i < count; i++) {
            int palBase = in.read() << 4;
            int value = in.read() & 255;
            partHitboxes[i * 4 + 0] = (short) (in.read() & 255);
            partHitboxes[i * 4 + 1] = (short) (in.read() & 255);
            partHitboxes[i * 4 + 2] = (short) (in.read() & 255);
            partHitboxes[i * 4 + 3] = (short) (in.read() & 255);
            // 读取宽高
            int width = in.read() & 255;
            int height = in.read() & 255;
            partStripWidths[i] = (short) width;
            partWidths[i] = (short) value;
            partHeights[i] = (short) height;
            short[] pixels = new short[width * height];
            readPackedPixels(in, pixels, palBase, (short) 0, palette);
            partPixels[i] = pixels;
        }
    }

    // ── 半字节像素解包 ────────────────────────────────────────
    // 每字节包含2个像素，低4位→第一个像素，高4位→第二个像素，0=透明。
    private static void readPackedPixels(InputStream in, short[] dest, int palOffset, short transparent, short[] palette) throws IOException {
        // The palette index is palOffset plus the nibble, so nibble 3 with bank base 32 reads
        // palette[35]. Nibble 0 always becomes the transparent value.
        for(int idx = 0; idx < dest.length; idx += 2) {
            int packed = in.read() & 0xff; // 每字节两个像素
            int nibble = packed & 0xf;
            if (nibble != 0) {
                dest[idx] = palette[palOffset + nibble];
            } else {
                dest[idx] = transparent;
            }
            nibble = packed >> 4 & 0xf;
            if (nibble != 0) {
                dest[idx + 1] = palette[palOffset + nibble];
            } else {
                dest[idx + 1] = transparent;
            }
        }
    }

    // ── 半字节像素解包 ────────────────────────────────────────
    // 每字节包含2个像素，低4位→第一个像素，高4位→第二个像素，0=透明。
    private static void expandPackedPixels(byte[] src, short[] dest, int palOffset, short transparent, short[] palette) {
        // Always expands exactly 256 pixels from the first 128 bytes of src, one 16x16 tile.
        for (int i = 0; i < 256; i += 2) {
            // src bytes are signed, but masking each nibble with 0xf keeps it in 0..15.
            int packed = src[i >> 1];
            int nibble = packed & 0xf;
            if (nibble != 0) {
                dest[i] = palette[palOffset + nibble];
            } else {
                dest[i] = transparent;
            }
            nibble = packed >> 4 & 0xf;
            if (nibble != 0) {
                dest[i + 1] = palette[palOffset + nibble];
            } else {
                dest[i + 1] = transparent;
            }
        }
    }

    // ── 16x16 位图加载 ─────────────────────────────────
    // 每块读 128 字节；mask 为 -1 的块不展开，透明处填背景色。
    private void loadTileBitmaps(InputStream in, byte[] mask) throws Exception {
        int count = in.read() & 0xff;
        tileBitmaps = new short[count][];
        // Holds one tile's 128 packed bytes and is reused for every tile.
        byte[] scratch = new byte[256];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 128; j++) {
                scratch[j] = (byte) in.read();
            }
            // A mask entry of -1 leaves tileBitmaps[i] null. mask must have at least count entries.
            if (mask[i] != -1) {
                short[] pal = new short[256];
                // Transparent nibbles take the mission background colour, so map tiles are drawn
                // opaque.
                expandPackedPixels(scratch, pal, mask[i] & 0xff, (short) (toColor4444(this.backgroundColor) | 0xf000), palette);
                tileBitmaps[i] = pal;
            }
        }
    }

    // ── 按变换表绘制图像（使用DirectGraphics）────────

    private void drawImageWithTransform(Image img, int x, int y, int angleIdx) {
        directGraphics.drawImage(img, x, y, 0, manipulations[angleIdx]);
    }

    // ── 标题动画绘制────────────────────────────────────────
    private void drawTitleScreen(int t) {
        // 标题图片未加载时创建
        if (imageCache[2] == null) {
            // Load failures are swallowed, and imageCache[2] must load for this block to stop
            // repeating.
            for (int i = 0; i < 6; i++) {
                try {
                    imageCache[i] = Image.createImage("/title" + i + ".png");
                } catch (Exception ex) {
                }
            }
        }

        // 黑色背景
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 224);
        graphics.drawImage(imageCache[0], 0, 128 - imageCache[0].getHeight(), 0);
        graphics.drawImage(imageCache[5], 128 - imageCache[5].getWidth(), 0, 0);
        graphics.drawImage(imageCache[4], 128 - imageCache[4].getWidth(), imageCache[5].getHeight(), 0);
        graphics.drawImage(imageCache[2], 128 - imageCache[2].getWidth() - 5, 31, 0);

        graphics.setColor(16777215);
        if (t > 12 && t < 15) {
            graphics.drawLine(0, 30, (t - 12) * 30, 30);
        } else if (t >= 15) {
            graphics.drawLine(0, 30, 100, 30);
        }

        // 标题文字从右侧滑入，到位后转入主菜单并闪烁显示
        if (t > 8 && titleSliding) {
            // Moves 64 px per tick: t 9 draws at x 64, and t 10 gives 0, which is drawn at 1 and
            // switches to the menu.
            int x = 128 - ((t - 8) << 6);
            graphics.drawImage(imageCache[1], x > 1 ? x : 1, 5, 0);
            if (x < 1) {
                titleSliding = false;
                phase = PHASE_MENU;
                return;
            }
        } else if (!titleSliding && (t & 7) < 4) {
            graphics.drawImage(imageCache[1], 0, 4, 0);
        }
    }

    // ── 裁剪区操作工具方法 ────────────────────────────────────────────────

    private final int[] saveClip() {
        int[] clip = new int[5];
        clip[0] = this.graphics.getClipX();
        clip[1] = this.graphics.getClipY();
        clip[2] = this.graphics.getClipWidth();
        clip[3] = this.graphics.getClipHeight();
        clip[4] = this.graphics.getColor();
        return clip;
    }

    private void restoreClip(int[] clip) {
        this.graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        this.graphics.setColor(clip[4]);
    }

    // ── 主菜单光标绘制──────────────────────────────────────
    // 蓝白闪烁的框角光标，cursorIndex=0~4 对应菜单项位置
    private void drawMenuCursor() {
        // Draws the menu image without its bottom 15 px at 35, 43, beneath the brackets.
        drawClippedImage(imageCache[3], 0, 0, imageCache[3].getWidth(), imageCache[3].getHeight() - 15, 35, 43);
        // On ticks 0 and 1 of every 4 one colour is used with no offset. On ticks 2 and 3 the
        // other colour is used and the brackets move 1 px outward, which makes them pulse.
        if ((frameCount & 3) < 2) {
            graphics.setColor(255);
        } else {
            graphics.setColor(16777215);
        }

        int offset = 0;
        if ((frameCount & 3) >= 2) {
            offset = 1;
        }

        // Four entries per menu item, so item 2 reads indices 8 to 11.
        int base = cursorIndex << 2;
        // Top-left bracket: 8 px to the right and 4 px down from x1, y1. The bottom-right bracket
        // mirrors it from x2, y2.
        graphics.drawLine(menuCursorBoxes[base] - offset, menuCursorBoxes[base + 1] - offset, menuCursorBoxes[base] + 8 - offset, menuCursorBoxes[base + 1] - offset);
        graphics.drawLine(menuCursorBoxes[base] - offset, menuCursorBoxes[base + 1] - offset, menuCursorBoxes[base] - offset, menuCursorBoxes[base + 1] - offset + 4);
        graphics.drawLine(menuCursorBoxes[base + 2] + offset, menuCursorBoxes[base + 3] + offset, menuCursorBoxes[base + 2] - 8 + offset, menuCursorBoxes[base + 3] + offset);
        graphics.drawLine(menuCursorBoxes[base + 2] + offset, menuCursorBoxes[base + 3] + offset, menuCursorBoxes[base + 2] + offset, menuCursorBoxes[base + 3] - 4 + offset);
    }

    // ── 释放关卡资源并回到标题画面────────────────────────────────

    private final void returnToTitle() {
        for (int i = 0; i < 6; i++) {
            imageCache[i] = null;
        }

        firstBossFacing = 0;
        partPixels = null;
        partWidths = null;
        partHeights = null;
        partStripWidths = null;
        partHitboxes = null;
        solid = null;
        mapTiles = null;
        mapTransforms = null;
        bossCells = null;
        spritePixels[this.shipSpriteBase] = null;
        tileBitmaps = null;
        script = null;
        // Asks for garbage collection after dropping the large mission arrays.
        System.gc();
        phase = PHASE_TITLE;
        paintedPhase = PHASE_TITLE;
        // Setting titleSliding lets the title slide-in play again.
        titleSliding = true;
        scrollY = 0;
        animFrame = 0;
        cursorIndex = 0;
        reverseFire = 0;
        formState = 0;
        // Transform 0 restores the player's unflipped drawing for the select screen.
        player.setTransform(0);
    }

    // ── 游戏逻辑更新────────────────────────────────────────

    private void update() {
        switch (phase) {
            // With logoDelay 10 it waits ten idle ticks, calls startOpening, then marks -1. The
            // next idle tick advances logoIndex. Starting from 1, that first advance reaches 2
            // and goes to the title.
            case PHASE_LOGO: {
                if (isIdle()) {
                    if (!logoStarted) {
                        logoStarted = true;
                        logoDelay = 10;
                        break;
                    }
                    if (logoDelay == 0) {
                        startOpening();
                        logoDelay = -1;
                        break;
                    }
                    if (logoDelay > 0) {
                        --logoDelay;
                        break;
                    }
                    ++logoIndex;
                    imageCache[0] = null;
                    if (logoIndex >= 2) {
                        phase = PHASE_TITLE;
                        break;
                    }
                    logoStarted = false;
                    startClosing();
                    break;
                }
                if (!logoStarted && imageCache[0] == null) {
                    try {
                        imageCache[0] = Image.createImage("/l" + logoIndex + ".png");
                    } catch (Exception ex) {
                    }
                }
                break;
            }

            case PHASE_TITLE: {
                this.firstMission = 0;
                this.animFrame++;
                break;
            }

            case PHASE_MENU: {
                // Keys -1 and -2 (up and down) move the cursor over five items with wrap-around,
                // and -6 confirms.
                if (keyCode == -1) {
                    --cursorIndex;
                    if (cursorIndex < 0) {
                        cursorIndex = 4;
                    }
                } else if (keyCode == -2) {
                    ++cursorIndex;
                    if (cursorIndex > 4) {
                        cursorIndex = 0;
                    }
                } else if (keyCode == -6) {
                    // Title images are dropped before any menu choice. drawTitleScreen reloads
                    // them because imageCache[2] is then null.
                    for (int i = 0; i < 6; i++) {
                        this.imageCache[i] = null;
                    }

                    System.gc();
                    switch (cursorIndex) {
                        // 开始游戏
                        case 0: {
                            // A new game resets the pools and turret pairs, sets three bombs,
                            // weapon level 0 and two spare ships, and keeps only the score's last
                            // two digits.
                            resetCounts();
                            bombTimer = 0;
                            bombs = 3;
                            weaponLevel = 0;
                            score %= 100;
                            spareShips = 2;
                            phase = PHASE_SELECT;
                            cursorIndex = 0;
                            animFrame = 0;
                            break;
                        }

                        // 选择难度
                        case 1: {
                            // Phase 20 is the option screen with the difficulty line active. 9 and
                            // 8 are the help and about text views, and textTop restarts at their
                            // first line.
                            pushPhase(20);
                            cursorIndex = 0;
                            break;
                        }
                        case 2: {
                            pushPhase(9);
                            textTop = 0;
                            break;
                        }
                        case 3: {
                            pushPhase(8);
                            textTop = 0;
                            break;
                        }
                        case 4: {
                            // 退出游戏
                            running = false;
                            break;
                        }
                    }
                }

                // The title drawing keeps animating while the menu is shown.
                ++animFrame;
                break;
            }

            case PHASE_PLAYING:
            case PHASE_BOSS: {
                // runLevelScript always runs in PHASE_PLAYING, but in PHASE_BOSS only when the level
                // flag is 1.
                if (bossLayouts[missionIndex] == 1 || phase == PHASE_PLAYING) {
                    runLevelScript();
                }
                updateScroll();
                updatePlayer();
                updateEnemies();
                // Only ship 2 fires missiles, so only ship 2 runs the missile update.
                if (shipIndex == 2) {
                    updateMissiles();
                }
                updateExplosions();
                updateEffects();
                updateItems();
                updateBullets();
                // The countdown runs only while positive, so the -1 set on mission 2 leaves it
                // stopped.
                if (phase == PHASE_BOSS) {
                    updateBoss();
                    if (bossCountdown > 0) {
                        --bossCountdown;
                    }
                }
                break;
            }

            case PHASE_SELECT: {
                // -4 and -3 (right and left) cycle shipIndex through 0..2 with wrap-around. -6
                // confirms and -7 goes back to the title.
                if (keyCode == -4) {
                    ++shipIndex;
                    if (shipIndex > 2) {
                        shipIndex = 0;
                    }
                } else if (keyCode == -3) {
                    --shipIndex;
                    if (shipIndex < 0) {
                        shipIndex = 2;
                    }
                } else if (keyCode == -6) {
                    // kind is shipIndex times 2. maxHull is indexed by shipIndex, so
                    // shipIndex must stay 0..2.
                    player.kind = (short) (shipIndex << 1);
                    player.initFromSpriteTables(shipIndex << 1, 0, 0, 0, 0, maxHull[shipIndex]);
                    paintedPhase = PHASE_LOAD_MISSION;
                    phase = PHASE_LOAD_MISSION;
                } else if (keyCode == -7) {
                    returnToTitle();
                }
                break;
            }

            // Pause items: 0 resume, 1 options view (phase 19), 2 help, 3 about, 4 quit to title.
            // Key -7 also resumes, after dropping the pause panel image.
            case PHASE_PAUSE: {
                if (keyCode == -1) {
                    --cursorIndex;
                    if (cursorIndex < 0) {
                        cursorIndex = 4;
                    }
                } else if (keyCode == -2) {
                    ++cursorIndex;
                    if (cursorIndex > 4) {
                        cursorIndex = 0;
                    }
                } else if (keyCode == -6) {
                    switch (cursorIndex) {
                        case 0: {
                            // Resuming marks the corner labels, so drawHud redraws them without
                            // the pause label.
                            popPhase();
                            markDirty(4);
                            break;
                        }
                        case 1: {
                            pushPhase(19);
                            break;
                        }
                        case 2: {
                            pushPhase(9);
                            textTop = 0;
                            break;
                        }
                        case 3: {
                            pushPhase(8);
                            textTop = 0;
                            break;
                        }
                        case 4: {
                            // Pops first so the phase stack is back to depth zero before the title
                            // takes over.
                            popPhase();
                            returnToTitle();
                            break;
                        }
                    }
                } else if (keyCode == -7) {
                    // The panel image is reloaded by paintScreen the next time the game is paused.
                    imageCache[0] = null;
                    popPhase();
                    markDirty(4);
                }
                break;
            }

            case 8: {
                if (keyCode == -2) {
                    // textTop stays within 0..lineCount-1. With lineCount 0 or 1 it stays at 0.
                    // Any other key leaves.
                    if (textTop < lineCount - 1) {
                        ++textTop;
                    }
                } else if (keyCode == -1) {
                    if (textTop > 0) {
                        --textTop;
                    }
                } else if (keyCode != 0) {
                    markDirty(-1);
                    popPhase();
                }
                break;
            }

            case 9: {
                // Same scrolling and exit rules as phase 8, for the help text.
                if (keyCode == -2) {
                    if (textTop < lineCount - 1) {
                        ++textTop;
                    }
                } else if (keyCode == -1) {
                    if (textTop > 0) {
                        --textTop;
                    }
                } else if (keyCode != 0) {
                    markDirty(-1);
                    popPhase();
                }
                break;
            }

            case 13: {
                // Waits 16 ticks before saving the score and moving on. missionIndex 3 is the last
                // level.
                if (animFrame < 16) {
                    ++animFrame;
                    break;
                }
                saveHighScore();
                if (missionIndex == 3) {
                    // 最后一关结束
                    phase = 14;
                    spriteGrid[1][0].life = 0;
                } else {
                    // Moves on to the next mission. A layout-1 mission has already switched to
                    // phase 12 inside loadMission, so its phase is left alone.
                    loadMission(this.missionIndex + 1);
                    if (bossLayouts[this.missionIndex] != 1) {
                        phase = PHASE_PLAYING;
                    }
                }
                break;
            }

            // Final screen. Key -6 returns to the title.
            case 14: {
                if (keyCode == -6) {
                    returnToTitle();
                }
                break;
            }

            // Loads firstMission, which the title phase sets to 0, so a new game starts at mission
            // 0.
            case PHASE_LOAD_MISSION: {
                System.gc();
                loadMission(firstMission);
                phase = PHASE_PLAYING;
                // A layout-1 mission starts straight in the boss phase, matching what loadMission
                // set.
                if (bossLayouts[firstMission] == 1) {
                    phase = PHASE_BOSS;
                }
                break;
            }

            // Game over screen. Key -6 returns to the title.
            case PHASE_DEAD: {
                if (keyCode == -6) {
                    returnToTitle();
                }
                break;
            }

            case 17:
            case 18: {
                // Death fade: deathTimer arrives as 13. The covering squares start when it reads
                // 9, and PHASE_DEAD follows on the tick it reads 0, fourteen ticks after entry.
                if (deathTimer == 9) {
                    startOpening();
                } else if (deathTimer <= 0) {
                    phase = PHASE_DEAD;
                }
                --deathTimer;
                break;
            }

            case 19: {
                // Read-only option view opened from pause. Only key -7 leaves it.
                cursorIndex = 0;
                if (keyCode == -7) {
                    markDirty(-1);
                    popPhase();
                }
                break;
            }

            case 20: {
                // -4 and -3 cycle difficulty through 0..2 with wrap-around, and -6 or -7 return to
                // the menu.
                if (keyCode == -3 || keyCode == -4) {
                    if (keyCode == -4) {
                        difficulty++;
                        if(difficulty > 2){
                            difficulty = 0;
                        }
                    } else {
                        difficulty--;
                        if(difficulty < 0){
                            difficulty = 2;
                        }
                        
                    }
                } else if (keyCode == -7 || keyCode == -6) {
                    popPhase();
                }
                break;
            }
        }

        keyCode = 0;
        if (keyReleased) {
            heldKey = 0;
            keyReleased = false;
        }

        // scrollStepY is a one-tick step: runLevelScript sets it and updateScroll applies it
        // within the same update.
        if (scrollStepY != 0) {
            scrollStepY = 0;
        }

    }

    /**
     * Final screen after the last mission.
     */
    private void drawCongratulations() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        drawAnchoredString("Congratulations", 64, 64 - fontHeight - 6, 4);
    }

    // ── 最高分读取（记录不存在时创建）────────────────────────────────

    private final void loadHighScore() {
        try {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("hs_stg", false);
                byte[] record = store.getRecord(1);
                // Each byte is masked to 0..255 before shifting, so sign extension cannot spill
                // into the higher bytes.
                highScore = record[0] & 255 | (record[1] & 255) << 8 | (record[2] & 255) << 16 | (record[3] & 255) << 24;
            } catch (RecordStoreNotFoundException notFound) {
                store = RecordStore.openRecordStore("hs_stg", true);
                byte[] empty = new byte[4];
                store.addRecord(empty, 0, empty.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // ── 最高分保存 ────────────────────────────────────────
    private final void saveHighScore() {
        if (score > highScore) {
            try {
                RecordStore store = RecordStore.openRecordStore("hs_stg", false);
                byte[] data = new byte[4];
                data[0] = (byte) (score & 255);
                // >>> shifts in zeros. A score of 70000 is stored as the bytes 112, 17, 1, 0.
                data[1] = (byte) (score >>> 8 & 255);
                data[2] = (byte) (score >>> 16 & 255);
                data[3] = (byte) (score >>> 24 & 255);
                store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
                highScore = score;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    // 移除对象：与该组最后一个有效对象交换位置
    private void removeObject(int groupIdx, int index) {
        // Removing from an empty layer does nothing.
        if (spriteCounts[groupIdx] <= 0) {
            return;
        }
        // Swap-removal keeps live objects in slots 0..count-1 but changes their order, so loops
        // that remove while iterating run down from the end. With a count of 5, removing index 1
        // moves slot 4 into slot 1 and parks the removed sprite in slot 4.
        spriteCounts[groupIdx]--;
        if (index < spriteCounts[groupIdx]) {
            Sprite temp = spriteGrid[groupIdx][index];
            spriteGrid[groupIdx][index] = spriteGrid[groupIdx][spriteCounts[groupIdx]];
            spriteGrid[groupIdx][spriteCounts[groupIdx]] = temp;
            // Group 7 keeps missileTargets and missileDirections parallel to the pool, so they follow the
            // moved sprite.
            if (groupIdx == 7 && spriteCounts[7] > index) {
                missileTargets[index] = missileTargets[spriteCounts[7]];
                missileDirections[index] = missileDirections[spriteCounts[7]];
            }
        }
    }

    // ── drawObjects（渲染清单对象）────────────────────────────────

    private void drawObjects(int group) {
        // Layer 8 stays hidden while a bomb flash covers the play area.
        if (flashing && group == 8) {
            return;
        }
        // Paints from the last live slot down, skipping sprites that isOffScreenClip reports
        // outside the 112-px play area at scrollY.
        for (int i = spriteCounts[group] - 1; i >= 0; --i) {
            if (!spriteGrid[group][i].isOffScreenClip(scrollY, 112)) {
                spriteGrid[group][i].paint(directGraphics, scrollY);
            }
        }

    }

    // ── drawPlayer ────────────────────────────────

    private void drawPlayer() {
        player.paint(directGraphics, scrollY);
    }

    // ── drawBossParts（按映射表绘制第6组对象）────────────

    private void drawBossParts() {
        // partsExtended 时使用 partDrawOrder[1] 从下标 9 开始的映射
        if (bossLayouts[missionIndex] == 1 && partsExtended) {
            for (int i = 0; i < spriteCounts[6]; i++) {
                if (spriteGrid[6][partDrawOrder[1][i + 9]].life != 0) {
                    spriteGrid[6][partDrawOrder[1][i + 9]].paintPart(directGraphics, scrollY);
                }
            }
            return;
        }
        // Other layouts use their own order list from index 0. Parts with life 0 are not painted.
        for (int i = 0; i < spriteCounts[6]; i++) {
            if (spriteGrid[6][partDrawOrder[bossLayouts[missionIndex]][i]].life != 0) {
                spriteGrid[6][partDrawOrder[bossLayouts[missionIndex]][i]].paintPart(directGraphics, scrollY);
            }
        }
    }

    /**
     * Spawns a layer-4 object centred at the given point.
     */
    private Sprite spawnExplosion(int type, int cx, int cy, int xs, int ys) {
        // Uses table entry 17 + type, and layer 4 holds at most 15 objects. It returns null when
        // the layer is full, so callers that use the result check for null.
        if (spriteCounts[4] >= 15) return null;
        Sprite s = spriteGrid[4][spriteCounts[4]];
        s.initFromSpriteTables(17 + type, cx, cy, xs, ys, 0);
        s.setCenter(cx, cy);
        s.setLifeToFrames();
        spriteCounts[4]++;
        return s;
    }

    /**
     * Same as spawnExplosion but in layer 8, capped at 2. The level script's items use it, and
     * updateEffects scrolls them with the map.
     */
    private Sprite spawnEffect(int type, int cx, int cy, int xs, int ys) {
        if (spriteCounts[8] >= 2) return null;
        Sprite s = spriteGrid[8][spriteCounts[8]];
        s.initFromSpriteTables(17 + type, cx, cy, xs, ys, 0);
        s.setCenter(cx, cy);
        s.setLifeToFrames();
        spriteCounts[8]++;
        return s;
    }

    /**
     * Centres the explosion on src and gives it src's velocity.
     */
    private Sprite spawnExplosionAt(int type, Sprite src) {
        return spawnExplosion(type, src.getCenterX(), src.getCenterY(),
                src.velocityX, src.velocityY);
    }

    /**
     * Items use table entry type + 30, and at most 4 can exist. updateItems maps kind - 31 to the
     * pickup effect, so type 1 is the weapon power-up. When the layer is full the item is dropped.
     */
    private void spawnItem(int type, int cx, int cy, int xs, int ys) {
        if (spriteCounts[5] < 4) {
            Sprite s = spriteGrid[5][spriteCounts[5]];
            s.initFromSpriteTables(type + 30, cx, cy, xs, ys, 0);
            spriteCounts[5]++;
        }
    }

    /**
     * Player update: input, movement, weapon firing.
     */
    private void updatePlayer() {
        if (player.life <= -10000) { // out of ships
            // deathTimer starts at 24 after the last ship is lost. When it reaches 0 it is set to
            // 13 and the death fade begins, as phase 18 from the boss fight and 17 otherwise.
            deathTimer--;
            if (deathTimer <= 0) {
                deathTimer = 13;
                if (phase == PHASE_BOSS) {
                    phase = 18;
                } else phase = 17;
                // paintedPhase is set at once so that this tick's paint already uses the fade
                // phase.
                paintedPhase = phase;
            }
            return;
        }
        // formCooldown counts down to 0 and stays there, which is what drawTimerBar shows as a
        // full bar.
        if (formCooldown >= 0) {
            formCooldown--;
            if (formCooldown < 0) formCooldown = 0;
        }
        // Wall checks run only while controls are on and the player is not invulnerable. Probes at
        // top-centre, right-middle, bottom-centre and left-middle are tested in that order. Only
        // the first blocked probe applies, costing one hull point and a 5-px push away from it
        // when there is room.
        if (controlsEnabled && blinkTimer <= 0) {
            // keep the ship inside the playfield. bounce back if it touches BG walls.
            if (isBlocked(player.getCenterX(), player.posY)) {
                spawnExplosionAt(2, player);   // effect on hit
                player.life--;         // lose 1 hull point
                if (player.posY + player.height + 6 <= mapRows << 4) // push down
                    player.posY += 5;
                hullDirty = true;
            } else if (isBlocked(player.posX + player.width, player.getCenterY())) {
                spawnExplosionAt(2, player);
                player.life--;
                if (player.posX >= 5)  // push left
                    player.posX -= 5;
                hullDirty = true;
            } else if (isBlocked(player.getCenterX(), player.posY + player.height)) {
                spawnExplosionAt(2, player);
                player.life--;
                if (player.posY >= 5)   // push up
                    player.posY -= 5;
                hullDirty = true;
            } else if (isBlocked(player.posX, player.getCenterY())) {
                spawnExplosionAt(2, player);
                player.life--;
                if (player.posX + player.width + 5 <= 128)  // push right
                    player.posX += 5;
                hullDirty = true;
            }
        }
        // In the boss fight without a bomb, touching a live part costs 1 life and deals 1 damage
        // to that part. At most one part is handled per tick.
        if (phase == PHASE_BOSS && bombTimer <= 0) {
            for (int i = spriteCounts[6] - 1; i >= 0; i--) {
                if (spriteGrid[6][i].life > 0 && spriteGrid[6][i].overlaps(player)) {
                    player.life--;
                    damageBossPart(i, 1);
                    break;
                }
            }
        } else if (keyCode == KEY_STAR) {       // '*' key
            // The star key jumps straight to the boss phase. Missions with a boss call
            // startBossFight, and the boss-less mission goes to state 8, the fly-out that ends it.
            phase = PHASE_BOSS;
            if (hasBoss[missionIndex]) {
                startBossFight(0);
                return;
            }
            bossState = 8;
            if (formState == 1) { // transformed form, downgrade
                reverseFire = 0;
                formState = 0;
                player.initFromSpriteTables(shipIndex << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.life);
                player.setTransform(0);
                spawnExplosion(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY); // pop effect
            }
            return;
        }
        if (blinkTimer > 0) blinkTimer--;
        if (player.life <= 0) {     // lose a ship
            // life is set to 1 at once so that this block runs only once per loss.
            player.life = 1;
            spawnExplosion(0, player.getCenterX(), player.getCenterY(), 0, 0);
            if (spareShips <= 0) {       // no ships left
                player.life = -10000;
                controlsEnabled = false;
                // Parks the player off-screen on the left at mid-view. The life value -10000 sends
                // later ticks to the countdown at the top.
                player.posX = -40;
                player.posY = (scrollY + 112) >> 1;
                deathTimer = 24;
                if (score < 99999999) addScore(1);
                saveHighScore();
                return;
            }
            // A spare ship is used up.
            spareShips--;
            bombs = 3;
            weaponLevel = 0;
            blinkTimer = 35;                 // invuln frames
            formState = 0;
            // Respawning restores the ship's full hull from maxHull (15, 14 or 13), three bombs
            // and weapon level 0, and gives 35 frames of invulnerability.
            player.initFromSpriteTables(shipIndex << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, maxHull[shipIndex]);
            player.setTransform(0);
            reverseFire = 0;
            // Respawns at x 8, vertically at the middle of the 112-px view.
            player.setCenter(8, scrollY + 56);
            hullDirty = true;
        }
        // Key -6 pauses the game with the pause cursor on its first item.
        if (controlsEnabled && keyCode == -6) {
            pushPhase(PHASE_PAUSE);
            markDirty(4);
            cursorIndex = 0;
            return;
        }
        // Firing uses the centre captured here, before this tick's movement.
        int px = player.getCenterX(), py = player.getCenterY();
        // While a bomb runs, each ship spawns its own visual. Every tick the bomb also wipes enemy
        // shots, hurts on-screen enemies by 2 and hurts every boss part with non-zero life by 1.
        if (bombTimer > 0) {
            if (shipIndex == 0) {
                // On ship 0, pairs of type-19 objects spawn at timer values 20, 15 and 10, moving
                // up-left at increasing speed.
                switch (bombTimer) {
                    case 10: {
                        spawnExplosion(19, 152, 51 + scrollY, -12, -12);
                        spawnExplosion(19, 84, 133 + scrollY, -12, -12);
                        break;
                    }
                    case 15: {
                        spawnExplosion(19, 138, 112 + scrollY - 25, -9, -9);
                        spawnExplosion(19, 108, 112 + scrollY + 20, -9, -9);
                        break;
                    }
                    case 20:
                        spawnExplosion(19, 128, 112 + scrollY, -6, -6);
                        break;
                    default:
                        break;
                }
            } else if (shipIndex == 1) {
                // bombDurations[1] is the starting timer value for ship 1, so this spawns once, on the
                // bomb's first tick.
                if (bombTimer == bombDurations[1]) spawnExplosion(19, 64, 56 + scrollY, 0, 0);
            } else {
                int randomPos;
                // randomPos below 128 is used as the x position, so about half of ship 2's bomb
                // ticks spawn a burst.
                if ((randomPos = nextRandomByte()) < 128) spawnExplosion(19, randomPos, scrollY + 56, 0, 0);
            }
            // Setting the count to 0 discards every enemy shot at once. The sprites remain in the
            // pool for reuse.
            spriteCounts[2] = 0;            // drop layer 2
            for (int i = spriteCounts[1] - 1; i >= 0; i--) {   // damage every on-screen layer-1 object
                Sprite enemy;
                if (!(enemy = spriteGrid[1][i]).isOffScreen(mapRows << 4)) {
                    // For kinds 9 and 10, damage goes to the linked turretGuns entry when the object
                    // appears in turretBases[] with one. Otherwise it goes to the object itself.
                    if (enemy.kind == 9 || enemy.kind == 10) {
                        for (int j = 0; j < turretCount; j++) {
                            if (turretBases[j] == enemy) {
                                if (turretGuns[j] != null) turretGuns[j].life -= 2;
                                else enemy.life -= 2;
                            }
                        }
                    } else enemy.life -= 2;
                }
            }
            if (phase == PHASE_BOSS)
                for (int i = spriteCounts[6] - 1; i >= 0; i--)
                    if (spriteGrid[6][i].life != 0) damageBossPart(i, 1);
            // The timer drops by one per tick, so ship 0's bomb lasts 20 ticks.
            bombTimer--;
        }
        if (controlsEnabled) {
            // Key '5' (53). A bomb needs at least one in stock and no bomb already running. Its
            // duration comes from bombDurations for the current ship.
            if (keyCode == KEY_NUM5 && bombs > 0 && bombTimer <= 0) {   // bomb spend
                bombs--;
                markDirty(1);
                bombTimer = bombDurations[shipIndex];
            }
            // Moves 6 px per tick in form 0 and 5 in form 1. At the bottom the position is clamped
            // 3 px above the map's pixel height.
            if (dirPressed[0]) {           // move up
                if (player.posY > 0) {
                    if (formState == 0) player.posY -= 6;
                    else player.posY -= 5;
                    if (player.posY < 0) player.posY = 0;
                }
            } else if (dirPressed[1]) {    // move down
                if (player.posY + player.height < mapRows << 4) {
                    if (formState == 0) player.posY += 6;
                    else player.posY += 5;
                    if (player.posY > (mapRows << 4) - player.height - 3)
                        player.posY = (mapRows << 4) - player.height - 3;
                }
            }
            // The view follows the player vertically, mapping posY linearly onto
            // 0..mapRows*16-112. With mapRows 10, a 16-px ship and posY 72, scrollY = 48*72/144 =
            // 24.
            scrollY = ((mapRows << 4) - 112) * player.posY / ((mapRows << 4) - player.height);
            // Horizontal moves keep the ship between about 6 px from the left edge and x 123 on
            // the right.
            if (dirPressed[2]) {           // move left
                if (formState == 0 && player.posX > 6) player.posX -= 6;
                else if (formState == 1 && player.posX > 5) player.posX -= 5;
            } else if (dirPressed[3]) {    // move right
                if (formState == 0 && player.posX + player.width < 123) player.posX += 6;
                else if (formState == 1 && player.posX + player.width < 123) player.posX += 5;
            }
            // After a form key, formCooldown blocks the next one for 15 frames.
            if (formCooldown == 0 && heldKey != 0) {
                // Key 3 flips the firing direction, but only in form 1.
                if (formState == 1 && heldKey == KEY_NUM3) {   // flip firing direction
                    if (reverseFire == 0) {
                        reverseFire = 1;
                        player.setTransform(1);
                    } else {
                        reverseFire = 0;
                        player.setTransform(0);
                    }
                    formCooldown = 15;
                } else if (heldKey == KEY_NUM9) { // switch form
                    if (formState == 0) {              // -> transformed form
                        formState = 1;
                        reverseFire = 0;
                        player.initFromSpriteTables((shipIndex << 1) + 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.life);
                        spawnExplosion(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY);
                        // The transformed form can be taller, so the ship is pushed back inside
                        // the map.
                        if (player.posY < 0) player.posY = 1;
                        else if (player.posY + player.height > mapRows << 4)
                            player.posY = (mapRows << 4) - player.height - 1;
                        formCooldown = 15;
                    } else if (reverseFire == 0) {
                        formState = 0;
                        player.initFromSpriteTables(shipIndex << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.life);
                        spawnExplosion(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY);
                        formCooldown = 15;
                    }
                }
            }
            // No firing during the end-of-mission fly-out.
            if (phase == PHASE_BOSS && bossState == 8) return;
            // Kinds 0 and 1 are ship 0 with straight shots. Kinds 2 and 3 are ship 1, whose spread
            // shots come after the switch. Kinds 4 and 5 are ship 2 with homing missiles.
            switch (player.kind) {
                case 0:
                case 1: {
                    // Straight shots fire every fourth tick.
                    if ((frameCount & 3) != 0) break;
                    // Weapon level weaponLevel (0..2) fires weaponLevel+1 shots. parallelShotOffsets[weaponLevel]
                    // must hold at least 2*(weaponLevel+1) bytes.
                    for (int i = weaponLevel << 1; i >= 0; i -= 2) {   // line shots
                        if (formState != 0 && reverseFire != 0) {
                            Sprite s;
                            if ((s = spawnPlayerShot(0, px + parallelShotOffsets[weaponLevel][i], py + parallelShotOffsets[weaponLevel][i + 1], -8, 0)) != null)
                                s.setTransform(1);
                        } else {
                            Sprite s;
                            if ((s = spawnPlayerShot(0, px + parallelShotOffsets[weaponLevel][i], py + parallelShotOffsets[weaponLevel][i + 1], 8, 0)) != null)
                                s.setTransform(0);
                        }
                    }
                    return;
                }
                case 2:
                case 3:
                    break;
                case 4:
                case 5: {
                    // Level 0 fires only on every eighth frame, in addition to its missileFireMasks mask.
                    if ((frameCount & missileFireMasks[weaponLevel]) != 0) return;
                    if (weaponLevel == 0 && (frameCount & 7) != 0) return;
                    Sprite s;
                    if (formState != 0 && reverseFire != 0) {
                        if ((s = spawnMissile(2, px, py - 5, -8, 0)) != null) {
                            Sprite e = findNearestEnemy(player);
                            // The new missile occupies the last live slot of layer 7, so
                            // spriteCounts[7]-1 indexes its target and direction. The direction is
                            // 9 when it is fired left and 3 when it is fired right.
                            missileTargets[spriteCounts[7] - 1] = e;
                            missileDirections[spriteCounts[7] - 1] = 9;
                        }
                    } else if ((s = spawnMissile(2, px, py - 5, 8, 0)) != null) {
                        Sprite e = findNearestEnemy(player);
                        missileTargets[spriteCounts[7] - 1] = e;
                        missileDirections[spriteCounts[7] - 1] = 3;
                    }
                    return;
                }
                default:
                    return;
            }
            // Spread shots for ship 1 also fire every fourth tick. Level 1 fires (8,1) and then
            // (8,-1).
            if ((frameCount & 3) != 0) return;
            for (int i = weaponLevel << 1; i >= 0; i -= 2) {           // spread shots
                if (formState != 0 && reverseFire != 0) {
                    Sprite s;
                    if ((s = spawnPlayerShot(1, px, py, -spreadShotVelocities[weaponLevel][i], spreadShotVelocities[weaponLevel][i + 1])) != null)
                        s.setTransform(1);
                } else {
                    Sprite s;
                    if ((s = spawnPlayerShot(1, px, py, spreadShotVelocities[weaponLevel][i], spreadShotVelocities[weaponLevel][i + 1])) != null)
                        s.setTransform(0);
                }
            }
        }
    }

    /**
     * Empties every layer except the player's, and the turret pairs.
     */
    private void resetCounts() {
        for (int i = 1; i < 9; i++) spriteCounts[i] = 0;
        turretCount = 0;
    }

    /**
     * Spawns a layer-2 object with its hitbox shrunk to 75%.
     */
    private final Sprite spawnEnemyShot(int type, int cx, int cy, int xs, int ys) {
        // Table entry 22 + type with life 1, capped at 19 shots.
        if (spriteCounts[2] >= 19) return null;
        Sprite s = spriteGrid[2][spriteCounts[2]];
        s.initFromSpriteTables(22 + type, cx, cy, xs, ys, 1);
        // shrink hitbox to 75%, centred
        short gw = spriteWidths[22 + type];
        short gh = spriteHeights[22 + type];
        // A box width value of 8 and height 8 gives a 6 by 6 box starting at 1, 1.
        s.setBox(gw >> 3, gh >> 3, gw - (gw >> 2), gh - (gh >> 2));
        spriteCounts[2]++;
        return s;
    }

    /**
     * Same box rules as enemy shots, but in layer 7 with a cap of 8. The caller fills the matching
     * missileTargets and missileDirections entries.
     */
    private final Sprite spawnMissile(int type, int cx, int cy, int xs, int ys) {
        if (spriteCounts[7] >= 8) return null;
        Sprite s;
        (s = spriteGrid[7][spriteCounts[7]]).initFromSpriteTables(22 + type, cx, cy, xs, ys, 1);
        short gw = spriteWidths[22 + type];
        short gh = spriteHeights[22 + type];
        s.setBox(gw >> 3, gh >> 3, gw - (gw >> 2), gh - (gh >> 2));
        spriteCounts[7]++;
        return s;
    }

    /**
     * Player shots share the enemy-shot sprite entries 22 + type but keep the full box.
     */
    private final Sprite spawnPlayerShot(int type, int cx, int cy, int xs, int ys) {
        if (spriteCounts[3] >= 19) return null;
        Sprite s;
        (s = spriteGrid[3][spriteCounts[3]]).kind = (short) (22 + type);
        // The kind is set before initFromSpriteTables, and the ship's shot damage is passed as the
        // last argument.
        s.initFromSpriteTables(22 + type, cx, cy, xs, ys, shotDamage[shipIndex]);
        spriteCounts[3]++;
        return s;
    }

    /**
     * Spawns a layer-1 object moving along one of the table directions.
     */
    private final Sprite spawnEnemy(int type, int life, int cx, int cy, int dir, int speed) {
        // At most 11 enemies. Table entry 6 + type, so the resulting kinds run from 6 upward.
        if (spriteCounts[1] >= 11) return null;
        Sprite s;
        (s = spriteGrid[1][spriteCounts[1]]).initFromSpriteTables(6 + type, cx, cy, (spawnDirections[dir << 1] * speed) >> 4, (spawnDirections[(dir << 1) + 1] * speed) >> 4, life);
        spriteCounts[1]++;
        return s;
    }

    /* =====================================================================
     *  Enemy update
     * ===================================================================== */

    private void updateExplosions() {
        for (int i = spriteCounts[4] - 1; i >= 0; i--) {
            Sprite e;
            // An object leaves once it is off-screen or its life has run out, with the exceptions
            // below.
            if ((e = spriteGrid[4][i]).isOffScreen(mapRows << 4) || e.life <= 0) {
                // On ship 0, finished objects of kind 36 and up keep moving until their right
                // edge passes x=0.
                if (shipIndex == 0 && e.kind >= 36 && e.posX + e.width > 0) {
                    e.move();
                    continue;
                }
                if (e.kind == 20) {    // scrolls out
                    if (e.posX + e.width < 0) removeObject(4, i);
                    else e.posX -= scrollSpeed;
                } else removeObject(4, i);
                continue;
            }
            if (e.kind == 20) {     // scroll + frame tiers
                e.posX -= scrollSpeed;
                // Kind 20 switches to frames 1 and 2 as it nears x 91 and is moved far off-screen
                // below that.
                if (e.posX < 91) e.posX = -100;
                else if (e.posX < 93) e.setFrameIndex(2);
                else if (e.posX < 96) e.setFrameIndex(1);
            } else if (e.kind == 18) {             // follows the player
                // For kind 18, life acts as a lifetime that drops by one each frame.
                e.life--;
                e.setCenter(player.getCenterX(), player.getCenterY());
                e.advanceFrame();
            } else if (shipIndex == 1 && bombTimer > 0 && (e.kind == 36 || e.kind == 37)) {
                // Spray objects appear at a random point folded into the 128x112 view and are
                // turned toward burstSource with a turn value of x/8.
                if (bombTimer > 17 && (bombTimer & 1) == 0) {    // homing spray
                    int x = nextRandomByte(), y = nextRandomByte();
                    Sprite s;
                    if ((s = spawnExplosion(21, x > 128 ? x - 128 : x, y > 112 ? y - 112 + scrollY : y + scrollY, 0, 0)) != null
                            && burstSource != null) s.turnTowards(burstSource, x >> 3);
                }if (bombTimer > 10 && e.kind == 36) {
                    e.advanceFrame();
                    // Timer value 31 creates burstSource 10 px above kind 36. Kind 36 ends at
                    // value 11.
                    if (bombTimer == 31)
                        burstSource = spawnExplosion(20, e.getCenterX(), e.getCenterY() - 10, 0, 0);
                    else if (bombTimer == 11) e.life = 0;
                }if (bombTimer > 14 && e.kind == 37) {  // wobble: bob one way, then the other
                    if ((bombTimer & 3) < 2) e.posY++;
                    else e.posY--;
                } else if (bombTimer < 15 && e.kind == 37) {
                    if ((bombTimer & 1) == 0) {
                        e.life--;
                        e.advanceFrame();
                    }
                    // burstSource is set at timer value 31, or null when layer 4 was full. It
                    // releases 12 shots using the 24 x,y bytes of burstVelocities.
                    if (bombTimer == 14 && burstSource != null)
                        for (int j = 0; j < 12; j++)                      // release shots
                            spawnExplosion(21, burstSource.getCenterX(), burstSource.getCenterY(), burstVelocities[j << 1], burstVelocities[(j << 1) + 1]);
                }
            } else {
                // Kinds below 36 always age. Kind 38 ages only late in a bomb, and on ship 2
                // every kind ages.
                if (e.kind < 36 || shipIndex == 2 || e.kind == 38 && bombTimer > 14) e.life--;
                e.move();
                e.advanceFrame();
            }
        }
    }

    /**
     * Layer-8 script objects scroll with the map, switch to frame 1 below x 94 and are removed
     * below x 91.
     */
    private void updateEffects() {
        for (int i = spriteCounts[8] - 1; i >= 0; i--) {
            Sprite e;
            e = spriteGrid[8][i];
            e.posX -= scrollSpeed;
            if (e.posX < 91) {
                removeObject(8, i);
                continue;
            }
            if (e.posX < 94) e.setFrameIndex(1);
        }
    }

    /**
     * Items drift at random: a roll below 160 moves one or two pixels in one of four directions,
     * and a roll of 160 or more leaves the item still. Touching the player collects it for 200
     * points plus its effect.
     */
    private void updateItems() {
        for (int i = spriteCounts[5] - 1; i >= 0; i--) {
            Sprite item;
            int kind = (item = spriteGrid[5][i]).kind - 31;    // 0..4
            if (item.isOffScreen(mapRows << 4)) {
                removeObject(5, i);
                continue;
            }
            int roll;
            if ((roll = nextRandomByte()) < 40) item.posX += roll < 20 ? 2 : 1;        // wander
            else if (roll < 80) item.posX -= roll < 60 ? 2 : 1;
            else if (roll < 120) item.posY += roll < 100 ? 2 : 1;
            else if (roll < 160) item.posY -= roll < 140 ? 2 : 1;
            if (item.overlaps(player)) {      // collected
                removeObject(5, i);
                // The score award comes before the item's own effect, so a maxed weapon pickup
                // earns 200 and then 500 more.
                addScore(200);
                switch (kind) {
                    case 0:             // weapon power-up, score when maxed
                        // The weapon level is capped at 2 because it indexes parallelShotOffsets,
                        // spreadShotVelocities and missileFireMasks. A further pickup scores 500 instead.
                        if (weaponLevel < 2) {
                            weaponLevel++;
                            break;
                        } else {
                            addScore(500);
                            break;
                        }
                    case 1:             // score bonus
                        addScore(1500);
                        break;
                    case 2:             // extra ship
                        spareShips++;
                        markDirty(2);
                        break;
                    case 3:             // hull repair
                        player.life += 4;
                        // The hull repair cannot exceed the ship's starting hull.
                        if (player.life > maxHull[shipIndex])
                            player.life = maxHull[shipIndex];
                        break;
                    case 4:             // one more bomb
                        bombs++;
                        markDirty(1);
                        break;
                }
            }
        }
    }

    /* =====================================================================
     *  Move archetypes
     * ===================================================================== */

    private void moveChaser(Sprite e) {
        // Mode bits cycle the chaser through four steps. Bit 2 plays chaserAppearFrames and then sets bit
        // 1 (chaserWaiting). Bit 1 waits for bit 8 (chaserAiming), and chaserAiming fires one aimed shot. That shot
        // clears bits 8 and 1 and sets bit 4, which plays chaserFireFrames and then clears itself.
        // 0xfd, 0xfb, 0xf7 and 0xfe each clear one of these bits.
        int clock = e.getSlot(2);
        // A chaser overlapping a wall is moved to a random spot by relocate, and the rest of its
        // tick is skipped.
        if (isBlocked(e.getCenterX(), e.getCenterY())) {    // wall -> turn
            relocate(e);
            return;
        }
        // Faces the player: transform 0 when the player is to its left.
        if (e.getCenterX() > player.getCenterX()) e.setTransform(0);
        else e.setTransform(1);
        if ((e.mode & 1) != 0) chaserWaiting = true;
        else chaserWaiting = false;
        if ((e.mode & 2) != 0) chaserAppearing = true;
        else chaserAppearing = false;
        if ((e.mode & 4) != 0) chaserFiring = true;
        else chaserFiring = false;
        if ((e.mode & 8) != 0) chaserAiming = true;
        else chaserAiming = false;
        if (!chaserWaiting) {
            // clock & 47 is 0 at clock values such as 0, 16, 64 and 80. A relocation happens
            // there, then one appear frame is shown per tick while clock & 47 runs from 1 to 3.
            if (!chaserAppearing && !chaserFiring && (clock & 47) == 0) {
                relocate(e);
                e.mode |= 2;
            } else if (chaserAppearing && (clock & 47) > 0 && (clock & 47) <= chaserAppearFrames.length) {
                e.setFrameIndex(chaserAppearFrames[(clock & 47) - 1]);
                if ((clock & 47) == chaserAppearFrames.length) {
                    e.mode &= 0xfd;
                    e.mode |= 1;
                }
            }
            if (chaserFiring && (clock & 31) > 0 && (clock & 31) <= chaserFireFrames.length) {
                e.setFrameIndex(chaserFireFrames[(clock & 31) - 1]);
                if ((clock & 31) == chaserFireFrames.length) e.mode &= 0xfb;
            }
        } else if ((clock & 7) == 0 && !chaserAiming) {
            e.setFrameIndex(4);
            e.mode |= 8;
        } else if ((clock & 7) == 3 && chaserAiming) {
            Sprite s;
            if ((s = spawnEnemyShot(3, e.getCenterX(), e.getCenterY(), 0, 0)) != null)
                s.turnTowards(player, 4);
            e.setFrameIndex(3);
            e.mode &= 0xf7;
            e.mode &= 0xfe;
            e.mode |= 4;
        }
        e.posX -= scrollSpeed;
    }

    /**
     * Keeps within 32 px of the player horizontally and chases vertically when more than 28 px
     * off. It turns at walls, faces its direction of motion, and fires an aimed shot whenever the
     * clock's low five bits are 0.
     */
    private void moveShooter(Sprite e) {
        int clock = e.getSlot(2);
        // Inside the 32-px band, horizontal motion stops on about 23% of ticks.
        if (e.getCenterX() > player.getCenterX() + 32) e.velocityX = -3;
        else if (e.getCenterX() < player.getCenterX() - 32 || e.posX < 2) e.velocityX = 3;
        else if (nextRandomByte() < 60) e.velocityX = 0;
        if (Math.abs(e.getCenterY() - player.getCenterY()) > 28) {
            if (e.posY > player.posY) e.velocityY = -2;
            else e.velocityY = 2;
        } else e.velocityY = 0;
        if (hitsWall(e)) updateDirection(e);
        if (e.velocityX < 0) e.setTransform(0);
        else if (e.velocityX > 0) e.setTransform(1);
        Sprite s;
        if ((clock & 31) == 0) {
            if ((s = spawnEnemyShot(4, e.getCenterX(), e.getCenterY(), 0, 0)) != null)
                s.turnTowards(player, 4);           // aimed shot
        }
        e.posX -= scrollSpeed;
        e.move();
    }

    /**
     * Handles ship 2's missiles. A missile first damages any overlapping live enemy with its own
     * life. Every fourth tick it picks the nearest enemy and turns one 30-degree step toward it.
     * In the boss phase it instead targets the nearest live boss part on every tick.
     */
    private void updateMissiles() {
        for (int i = spriteCounts[7] - 1; i >= 0; i--) {
            Sprite missile = spriteGrid[7][i];      //lấy con đang nhắm
            // Direction 3 also gets a fixed speed of 10 through setVelocityFromDirection.
            if (missileDirections[i] == 3) {
                missile.setTransform(0);
                missile.setVelocityFromDirection(missileDirections[i], 10);    //hướng , tốc độ
            }
            if (missile.isOffScreen(mapRows << 4)) {
                removeObject(7, i);                 //ra khỏi màn thì xoá đi
            } else {
                if (spriteCounts[1] > 0) {
                    for (int j = 0; j < spriteCounts[1]; j++) {
                        Sprite hit = spriteGrid[1][j];     //lấy con bắn trúng

                        if (!missile.overlaps(hit) || hit.life <= 0) {    //chưa trúng  
                            continue;
                        }
                        // For kinds 9 and 10 the damage goes to the gun paired with the hit
                        // sprite. The hit sprite itself takes it only when its turretGuns slot is
                        // null.
                        if (hit.kind == 9 || hit.kind == 10) {
                            for (int k = 0; k < turretCount; k++) {
                                if (turretBases[k] != hit) {                    //đây chưa phải trúng
                                    continue;
                                }
                                if (turretGuns[k] != null) {                   //đạn khác null
                                       
                                    turretGuns[k].life -= missile.life;    //đạn hiện tại
                                } else {
                                    hit.life -= missile.life;
                                }
                            }
                        } else {
                            hit.life -= missile.life;
                        }
                        // Later overlaps in the same loop subtract 0, because the missile's life
                        // is already 0.
                        missile.life = 0;                          // trúng thì bằng 0 rồi xoá khỏi màn
                    }
                }
                // A sprite worn down by hits leaves spawnExplosionAt(2), and one zeroed by striking its
                // own target below leaves spawnExplosionAt(0). One that strikes a list 6 mob spawns an
                // enemy with that mob's velocity instead.
                if (missile.life <= 0) {
                    spawnExplosionAt(2, missile);
                    removeObject(7, i);
                } else {
                    missile.move();
                    if ((frameCount & 3) == 0) {
                        Sprite target;
                        if (spriteCounts[1] > 0) {
                            // findNearestEnemy returns the player when no enemy is on screen, and
                            // the old target is then kept.
                            if ((target = findNearestEnemy(missile)) != player) {       //tìm mục tiểu 
                                missileTargets[i] = target;                                        //cho vào mảng sag ứng với i tìm đc
                            }
                        }
                    }
                    if ((frameCount & 3) == 0) {
                        Sprite previousTarget = missileTargets[i];          //lấy con cũ
                        if (missileTargets[i] != player) {
                            byte dirToTarget;
                            // Steps the direction one notch toward the target the short way round.
                            // From 11 toward 1 the difference is 10, which is over 6, so it steps
                            // up to 12 and wraps to 0.
                            if (missileDirections[i] != (dirToTarget = missile.directionTo(missileTargets[i]))) {
                                if (Math.abs(dirToTarget - missileDirections[i]) <= 6) {
                                    if (dirToTarget < missileDirections[i]) {
                                        missileDirections[i]--;
                                    } else {
                                        missileDirections[i]++;
                                    }
                                } else if (dirToTarget < missileDirections[i]) {
                                    missileDirections[i]++;
                                    if (missileDirections[i] > 11) {
                                        missileDirections[i] -= 12;
                                    }
                                } else {
                                    missileDirections[i]--;
                                    if (missileDirections[i] < 0) {
                                        missileDirections[i] += 12;
                                    }
                                }
                                // missileFrames holds four bytes per direction: frame index, transform, x
                                // velocity and y velocity. Directions 0 to 11 need 48 bytes;
                                // direction 5 reads entries 20 to 23.
                                int base = missileDirections[i] << 2;      
                                missile.setFrameIndex(missileFrames[base]); 
                                missile.setTransform(missileFrames[base + 1]);
                                missile.velocityX = missileFrames[base + 2];
                                missile.velocityY = missileFrames[base + 3];
                            }
                        } else {
                            // With no sprite target, the missile keeps its direction and only
                            // reapplies that direction's table entry.
                            int base = missileDirections[i] << 2;
                            missile.setFrameIndex(missileFrames[base]);
                            missile.setTransform(missileFrames[base + 1]);
                            missile.velocityX = missileFrames[base + 2];
                            missile.velocityY = missileFrames[base + 3];
                        }
                        if (previousTarget != player && missile.overlaps(previousTarget) && previousTarget.life > 0) {
                            int previousTargetIndex;
                            // indexOfBossPart gives -1 when the target is not among the boss
                            // parts. Found targets take damage through damageBossPart; others lose
                            // life directly.
                            if ((previousTargetIndex = indexOfBossPart(previousTarget)) >= 0) {               //ko bằng -1
                                damageBossPart(previousTargetIndex, missile.life);
                            } else {
                                previousTarget.life -= missile.life;
                            }
                            missile.life = 0;
                        }
                    }
                    if (missile.life <= 0) {
                        spawnExplosionAt(0, missile);
                        removeObject(7, i);
                    } else if (phase == PHASE_BOSS) {
                        // 65535 starts above any squared distance within about 256 px.
                        int closestDistance = 65535;
                        Sprite closestTarget = null;
                        int closestTargetIndex = 0;
                        for (int idx = spriteCounts[6] - 1; idx >= 0; --idx) {
                            Sprite mob = spriteGrid[6][idx];
                            if (mob.isOffScreen(mapRows << 4) || mob.life <= 0) {
                                continue;
                            }
                            int distance = missile.squaredDistanceTo(mob);
                            if (distance < closestDistance) {
                                closestDistance = distance;
                                closestTarget = mob;
                                closestTargetIndex = idx;
                            }
                        }
                        if (closestTarget == null) {
                            closestTarget = player;
                        }
                        // In the boss phase this overwrites missileTargets[i] on every update, replacing
                        // the pick made from list 1 every fourth frame.
                        missileTargets[i] = closestTarget;
                        // On contact the chosen part takes the missile's life as damage through
                        // damageBossPart, and the missile is removed with a small explosion.
                        if (closestTarget != player && missile.overlaps(closestTarget) && closestTarget.life >= 0) {
                            damageBossPart(closestTargetIndex, missile.life);
                            spawnExplosion(2, missile.getCenterX(), missile.getCenterY(), closestTarget.velocityX, closestTarget.velocityY);
                            removeObject(7, i);
                        }
                    }
                }
            }
        }
    }

    private void updateBouncer(Sprite sprite) {
        Sprite shot;
        // Shot spawns when the low five bits of slot 2 equal 4, e.g. at 4, 36 and 68. When
        // spawnEnemyShot returns null nothing is aimed.
        if ((sprite.getSlot(2) & 31) == 4 && (shot = spawnEnemyShot(3, sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
            shot.turnTowards(player, 4);
        }
        // A blocked bouncer keeps its speed but chooses a new random axis and sign.
        if (hitsWall(sprite)) {
            int mag;
            if (sprite.velocityX != 0) {
                mag = Math.abs(sprite.velocityX);
            } else {
                mag = Math.abs(sprite.velocityY);
            }
            sprite.velocityX = 0;
            sprite.velocityY = 0;
            int rand;
            // The random byte is split into quarters: below 64 left, below 128 right, below 192
            // up, otherwise down. Each branch sets the transform that matches its direction.
            if ((rand = nextRandomByte()) < 64) { //    < 64 đi trái
                sprite.velocityX = (byte) -mag;
                sprite.setTransform(0);
            } else if (rand < 128) {     
                sprite.velocityX = (byte) mag;
                sprite.setTransform(1);
            } else if (rand < 192) {
                sprite.velocityY = (byte) -mag;
                sprite.setTransform(5);
            } else {
                sprite.velocityY = (byte) mag;
                sprite.setTransform(4);
            }
        }
        // Moves with the map scroll, then by its own velocity.
        sprite.posX -= scrollSpeed;
        sprite.move();
    }

    /**
     * Slot 0 holds the state. States 0 and 1 walk and aim the paired gun at the player; state 2
     * holds the gun above the sprite until posX drops below 91.
     */
    private void updateWalkingBase(Sprite sprite) {
        int state = sprite.getSlot(0);  // trạng thái
        int clock = sprite.getSlot(2);
        if (state == 0 || state == 1) {
            // The walk animation alternates frames 0 and 1 with the clock.
            if ((clock & 1) == 0) {
                sprite.setFrameIndex(0);
            } else {
                sprite.setFrameIndex(1);
            }
            // Steps only onto ground. The leading-edge point at centre height must be free, and
            // the point one sprite height lower must be blocked. walkSteps[0] is the step size.
            if (sprite.posX > player.posX + 2
                    && !isBlocked(sprite.posX, sprite.getCenterY())
                    && isBlocked(sprite.posX, sprite.getCenterY() + sprite.height)) {
                sprite.posX -= walkSteps[0];
            } else if (sprite.getCenterX() < player.getCenterX()
                    && !isBlocked(sprite.posX + sprite.width, sprite.getCenterY())
                    && isBlocked(sprite.posX + sprite.width, sprite.getCenterY() + sprite.height)) {
                sprite.posX += walkSteps[0];               //đi sang phải
            }
        }
        // The base rides the scroll in every state.
        sprite.posX -= scrollSpeed;
        switch (state) {
            case 0:
                // Only pairs whose base is this sprite and whose gun still exists are aimed.
                for (int i = 0; i < turretCount; i++) {
                    if (turretBases[i] != sprite || turretGuns[i] == null) {
                        continue;
                    }
                    Sprite gun = turretGuns[i];
                    byte directionToPlayer;
                    // directionTo returns one of 12 directions. The sectors are 0, 1 to 2, 3 to 6,
                    // 7 to 9 and 10 to 11; each picks the gun frame, the facing and a
                    // horizontal offset.
                    switch (directionToPlayer = turretGuns[i].directionTo(player)) {
                        case 0: 
                            gun.setFrameIndex(2);
                            sprite.setTransform(0);
                            // Across the sectors gunOffsetsX is read in the order 2, 0, 1, 4, 3,
                            // while state 1 reads altGunOffsetsX in order 0 to 4. The two tables lay out
                            // their offsets differently, and both need at least five entries.
                            gun.setCenter(sprite.getCenterX() + gunOffsetsX[2], sprite.getCenterY() + gunOffsetY);
                            break;
                        case 1: 
                        case 2: 
                            gun.setFrameIndex(1);
                            gun.setTransform(1);
                            sprite.setTransform(1);
                            gun.setCenter(sprite.getCenterX() + gunOffsetsX[0], sprite.getCenterY() + gunOffsetY);
                            break;
                        case 3: 
                        case 4: 
                        case 5: 
                        case 6:
                            gun.setFrameIndex(0);        //bắn ngang
                            gun.setTransform(1);
                            sprite.setTransform(1);
                            gun.setCenter(sprite.getCenterX() + gunOffsetsX[1], sprite.getCenterY() + gunOffsetY);
                            break;
                        case 7: 
                        case 8: 
                        case 9: 
                            gun.setFrameIndex(0);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + gunOffsetsX[4], sprite.getCenterY() + gunOffsetY);
                            break;
                        case 10:
                        case 11: 
                            gun.setFrameIndex(1);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + gunOffsetsX[3], sprite.getCenterY() + gunOffsetY);
                            break;
                    }
                    // A shot spawns from the gun's centre toward the same sector, only when the
                    // low five bits of slot 2 are zero, e.g. at 0, 32 and 64.
                    if ((clock & 31) == 0) {
                        switch (directionToPlayer) {
                            case 0: 
                                Sprite shot1;
                                if ((shot1 = spawnEnemyShot(5, gun.getCenterX() + 3, gun.getCenterY(), 0, -5)) != null) {
                                    shot1.setTransform(5);
                                }
                                break;
                            case 1: 
                            case 2: 
                                Sprite shot2;
                                if ((shot2 = spawnEnemyShot(6, gun.getCenterX(), gun.getCenterY(), 3, -3)) != null) {
                                    shot2.setTransform(1);
                                }
                                break;
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6:
                                Sprite shot3;
                                if ((shot3 = spawnEnemyShot(5, gun.getCenterX(), gun.getCenterY(), 5, 0)) != null) {
                                    shot3.setTransform(1);
                                }
                                break;
                            case 7: 
                            case 8: 
                            case 9: 
                                Sprite shot4;
                                if ((shot4 = spawnEnemyShot(5, gun.getCenterX(), gun.getCenterY(), -5, 0)) != null) {
                                    shot4.setTransform(0);
                                }
                                break;
                            case 10: 
                            case 11: 
                                Sprite shot5;
                                if ((shot5 = spawnEnemyShot(6, gun.getCenterX(), gun.getCenterY(), -3, -3)) != null) {
                                    shot5.setTransform(0);
                                }
                                break;
                        }
                    }
                }
                break;
            // State 1 sets the gun's transform itself in every sector, and it uses altGunOffsetsX
            // and altGunOffsetY.
            case 1:
                for (int i = 0; i < turretCount; i++) {
                    if (turretBases[i] != sprite || turretGuns[i] == null) {
                        continue;
                    }
                    Sprite gun = turretGuns[i];
                    byte directionToPlayer;
                    switch (directionToPlayer = turretGuns[i].directionTo(player)) {
                        case 0: 
                            gun.setFrameIndex(2);
                            gun.setTransform(0);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + altGunOffsetsX[0], sprite.getCenterY() + altGunOffsetY);
                            break;
                        case 1: 
                        case 2: 
                            gun.setFrameIndex(1);
                            gun.setTransform(1);
                            sprite.setTransform(1);
                            gun.setCenter(sprite.getCenterX() + altGunOffsetsX[1], sprite.getCenterY() + altGunOffsetY);
                            break;
                        case 3: 
                        case 4: 
                        case 5: 
                        case 6:
                            gun.setFrameIndex(0);
                            gun.setTransform(1);
                            sprite.setTransform(1);
                            gun.setCenter(sprite.getCenterX() + altGunOffsetsX[2], sprite.getCenterY() + altGunOffsetY);
                            break;
                        case 7: 
                        case 8: 
                        case 9: 
                            gun.setFrameIndex(0);
                            gun.setTransform(0);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + altGunOffsetsX[3], sprite.getCenterY() + altGunOffsetY);
                            break;
                        case 10: 
                        case 11: 
                            gun.setFrameIndex(1);
                            gun.setTransform(0);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + altGunOffsetsX[4], sprite.getCenterY() + altGunOffsetY);
                            break;
                    }
                    if ((clock & 31) == 0) {
                                                        
                        switch (directionToPlayer) {
                            case 0: 
                                Sprite shot1;
                                if ((shot1 = spawnEnemyShot(5, gun.getCenterX() + 3, gun.getCenterY(), 0, -5)) != null) {
                                    shot1.setTransform(5);
                                }
                                break;
                            case 1: 
                            case 2: 
                                Sprite shot2;
                                if ((shot2 = spawnEnemyShot(6, gun.getCenterX(), gun.getCenterY(), 3, -3)) != null) {
                                    shot2.setTransform(1);
                                }
                                break;
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6:
                                Sprite shot3;
                                if ((shot3 = spawnEnemyShot(5, gun.getCenterX(), gun.getCenterY(), 5, 0)) != null) {
                                    shot3.setTransform(1);
                                }
                                break;
                            case 7: 
                            case 8: 
                            case 9: 
                                Sprite shot4;
                                if ((shot4 = spawnEnemyShot(5, gun.getCenterX(), gun.getCenterY(), -5, 0)) != null) {
                                    shot4.setTransform(0);
                                }
                                break;
                            case 10: 
                            case 11: 
                                Sprite shot5;
                                if ((shot5 = spawnEnemyShot(6, gun.getCenterX(), gun.getCenterY(), -3, -3)) != null) {
                                    shot5.setTransform(0);
                                }
                                break;
                        }
                    }
                }
                break;
            case 2:
                sprite.setFrameIndex(2);
                for (int i = 0; i < turretCount; i++) {
                    if (turretBases[i] != sprite) {
                        continue;
                    }
                    if (turretGuns[i] != null) {
                        turretGuns[i].setCenter(sprite.getCenterX(), sprite.getCenterY() - 5);
                        if (sprite.getSlot(4) == 0) {
                            turretGuns[i].setFrameIndex(2);
                        } else {
                            turretGuns[i].setFrameIndex(3);
                        }
                    }
                }
                // Once posX drops below 91, slot 0 is exchanged using slot 4's value. Slot 4 also
                // picks gun frame 2 or 3 above.
                if (sprite.posX < 91) {
                    sprite.exchangeSlot(0, sprite.getSlot(4));
                }
                break;
        }
    }

    /**
     * Flying counterpart of updateWalkingBase. States 0 and 1 move freely, keeping within 32 px of
     * the player horizontally and drifting toward the player's height, then aim the paired gun.
     * State 2 rides the scroll and hands over its state once posX drops below 91.
     */
    private void updateFlyingBase(Sprite sprite) {
        int state = sprite.getSlot(0);  // trang thái
        int clock = sprite.getSlot(2);
        if (state == 0 || state == 1) {
            sprite.posX -= scrollSpeed;
            sprite.move();

            if (sprite.getCenterX() > player.getCenterX() + 32) {
                sprite.velocityX = -3;
            } else if (sprite.getCenterX() < player.getCenterX() - 32 || sprite.posX < 2) {
                sprite.velocityX = 3;
            } else if (nextRandomByte() < 60) {              
                sprite.velocityX = 0;
            }

            // Above the player's bottom edge it may start descending, on about 20% of ticks, while
            // still inside the map. More than two ship heights below the player's top, it rises on
            // about 20% of ticks and otherwise stops.
            if (sprite.posY < player.posY + player.height) {
                if (sprite.posY + sprite.height < mapRows << 4) {
                    if (nextRandomByte() < 50) {
                        sprite.velocityY = 2;
                    }
                } else {
                    sprite.velocityY = 0;
                }
            } else if (sprite.posY > player.posY + (player.height << 1)) {
                if (nextRandomByte() < 50) {
                    sprite.velocityY = -2;
                } else {
                    sprite.velocityY = 0;
                }
            }
            if (hitsWall(sprite)) {
                updateDirection(sprite);
            }
        }
        switch (state) {
            case 0:
                for (int i = 0; i < turretCount; i++) {
                    if (turretBases[i] != sprite || turretGuns[i] == null) {
                        continue;
                    }
                    Sprite gun = turretGuns[i];
                    byte directionToPlayer;
                    // Same sectors as updateWalkingBase, except that direction 6 belongs to the
                    // left-facing group 6 to 9 here.
                    switch (directionToPlayer = turretGuns[i].directionTo(player)) {
                        case 0: 
                            gun.setFrameIndex(2);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + gunOffsetsX[2], sprite.getCenterY() + flyingGunOffsetY);
                            break;
                        case 1: 
                        case 2: 
                            gun.setFrameIndex(1);
                            gun.setTransform(1);
                            sprite.setTransform(1);
                            gun.setCenter(sprite.getCenterX() + gunOffsetsX[0], sprite.getCenterY() + flyingGunOffsetY);
                            break;
                        case 3: 
                        case 4: 
                        case 5: 
                            gun.setFrameIndex(0);
                            gun.setTransform(1);
                            sprite.setTransform(1);
                            gun.setCenter(sprite.getCenterX() + gunOffsetsX[1], sprite.getCenterY() + flyingGunOffsetY);
                            break;
                        case 6: 
                        case 7: 
                        case 8: 
                        case 9: 
                            gun.setFrameIndex(0);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + gunOffsetsX[4], sprite.getCenterY() + flyingGunOffsetY);
                            break;
                        case 10: 
                        case 11: 
                            gun.setFrameIndex(1);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + gunOffsetsX[3], sprite.getCenterY() + flyingGunOffsetY);
                            break;
                    }
                    if ((clock & 31) == 0) {
                        switch (directionToPlayer) {
                            case 0: 
                                Sprite shot1;
                                if ((shot1 = spawnEnemyShot(5, gun.getCenterX() + 3, gun.getCenterY(), 0, -5)) != null) {
                                    shot1.setTransform(5);
                                }
                                break;
                            case 1: 
                            case 2: 
                                Sprite shot2;
                                if ((shot2 = spawnEnemyShot(6, gun.getCenterX(), gun.getCenterY(), 3, -3)) != null) {
                                    shot2.setTransform(1);
                                }
                                break;
                            case 3: 
                            case 4: 
                            case 5: 
                                Sprite shot3;
                                if ((shot3 = spawnEnemyShot(5, gun.getCenterX(), gun.getCenterY(), 5, 0)) != null) {
                                    shot3.setTransform(1);
                                }
                                break;
                            case 6: 
                            case 7: 
                            case 8: 
                            case 9: 
                                Sprite shot4;
                                if ((shot4 = spawnEnemyShot(5, gun.getCenterX(), gun.getCenterY(), -5, 0)) != null) {
                                    shot4.setTransform(0);
                                }
                                break;
                            case 10: 
                            case 11: 
                                Sprite shot5;
                                if ((shot5 = spawnEnemyShot(6, gun.getCenterX(), gun.getCenterY(), -3, -3)) != null) {
                                    shot5.setTransform(0);
                                }
                                break;
                        }
                    }
                }
                break;
            case 1:
                for (int i = 0; i < turretCount; i++) {
                    if (turretBases[i] != sprite || turretGuns[i] == null) {
                        continue;
                    }
                    Sprite gun = turretGuns[i];
                    byte directionToPlayer;
                    switch (directionToPlayer = turretGuns[i].directionTo(player)) {
                        case 0: 
                            gun.setFrameIndex(2);
                            gun.setTransform(0);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + altGunOffsetsX[0], sprite.getCenterY() + flyingAltGunOffsetY);
                            break;
                        case 1: 
                        case 2: 
                            gun.setFrameIndex(1);
                            gun.setTransform(1);
                            sprite.setTransform(1);
                            gun.setCenter(sprite.getCenterX() + altGunOffsetsX[1], sprite.getCenterY() + flyingAltGunOffsetY);
                            break;
                        case 3: 
                        case 4: 
                        case 5: 
                            gun.setFrameIndex(0);
                            gun.setTransform(1);
                            sprite.setTransform(1);
                            gun.setCenter(sprite.getCenterX() + altGunOffsetsX[2], sprite.getCenterY() + flyingAltGunOffsetY);
                            break;
                        case 6: 
                        case 7: 
                        case 8: 
                        case 9: 
                            gun.setFrameIndex(0);
                            gun.setTransform(0);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + altGunOffsetsX[3], sprite.getCenterY() + flyingAltGunOffsetY);
                            break;
                        case 10: 
                        case 11: 
                            gun.setFrameIndex(1);
                            gun.setTransform(0);
                            sprite.setTransform(0);
                            gun.setCenter(sprite.getCenterX() + altGunOffsetsX[4], sprite.getCenterY() + flyingAltGunOffsetY);
                            break;
                    }
                    if ((clock & 31) == 0) {
                        
                        switch (directionToPlayer) {
                            case 0: 
                                Sprite shot1;
                                if ((shot1 = spawnEnemyShot(5, gun.getCenterX() + 3, gun.getCenterY(), 0, -5)) != null) {
                                    shot1.setTransform(5);
                                }
                                break;
                            case 1: 
                            case 2: 
                                Sprite shot2;
                                if ((shot2 = spawnEnemyShot(6, gun.getCenterX(), gun.getCenterY(), 3, -3)) != null) {
                                    shot2.setTransform(1);
                                }
                                break;
                            case 3: 
                            case 4: 
                            case 5: 
                                Sprite shot3;
                                if ((shot3 = spawnEnemyShot(5, gun.getCenterX(), gun.getCenterY(), 5, 0)) != null) {
                                    shot3.setTransform(1);
                                }
                                break;
                            case 6: 
                            case 7: 
                            case 8: 
                            case 9: 
                                Sprite shot4;
                                if ((shot4 = spawnEnemyShot(5, gun.getCenterX(), gun.getCenterY(), -5, 0)) != null) {
                                    shot4.setTransform(0);
                                }
                                break;
                            case 10: 
                            case 11: 
                                Sprite shot5;
                                if ((shot5 = spawnEnemyShot(6, gun.getCenterX(), gun.getCenterY(), -3, -3)) != null) {
                                    shot5.setTransform(0);
                                }
                                break;
                        }
                    }
                }
                break;
            case 2:
                // State 2 shows frame 1 and moves only with the scroll.
                sprite.setFrameIndex(1);
                sprite.posX -= scrollSpeed;
                for (int i = 0; i < turretCount; i++) {
                    if (turretBases[i] != sprite) {
                        continue;
                    }
                    if (turretGuns[i] != null) {
                        turretGuns[i].setCenter(sprite.getCenterX(), sprite.getCenterY() - 5);
                        if (sprite.getSlot(4) == 0) {
                            turretGuns[i].setFrameIndex(2);
                        } else {
                            turretGuns[i].setFrameIndex(3);
                        }
                    }
                }
                // Same hand-off as in updateWalkingBase, and the sprite also goes back to frame 0.
                if (sprite.posX < 91) {
                    sprite.exchangeSlot(0, sprite.getSlot(4));
                    sprite.setFrameIndex(0);
                }
                break;
        }
    }

    /**
     * Tracks the player like moveShooter, checking walls before and after choosing a velocity.
     * Every 64 clock ticks it drops a kind-14 enemy aimed at the player, whose hit points come
     * from the layer's own baseHp entry.
     */
    private void updateMineLayer(Sprite sprite) {
        int clock = sprite.getSlot(2);
        if (hitsWall(sprite)) {
            updateDirection(sprite);
        }

        if (sprite.getCenterX() > player.getCenterX() + 32) {
            sprite.velocityX = -3;
        } else if (sprite.getCenterX() < player.getCenterX() - 32 || sprite.posX < 2) {
            sprite.velocityX = 3;
        } else if (nextRandomByte() < 60) {
            sprite.velocityX = 0;
        }

        if (Math.abs(sprite.getCenterY() - player.getCenterY()) > 28) {
            if (sprite.posY > player.posY) {
                sprite.velocityY = -2;
            } else {
                sprite.velocityY = 2;
            }
        } else {
            sprite.velocityY = 0;
        }
        if (hitsWall(sprite)) {
            updateDirection(sprite);
        }

        if (sprite.velocityX < 0) {                     // địch đang nhìn qua bên trái
            sprite.setTransform(0);
        } else if (sprite.velocityX > 0) {
            sprite.setTransform(1);
        }

        Sprite mine = null;
        // Fires when the low six bits of slot 2 are zero, e.g. at 0, 64 and 128. baseHp is
        // indexed by kind minus 6, so kind must be at least 6; kind 6 reads entry 0.
        if ((clock & 63) == 0 && (mine = spawnEnemy(8, baseHp[sprite.kind - 6], sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
            mine.setTransform(0);
            mine.turnTowards(player, 4);
            // The dropped enemy is kind 14, handled by updateWalker, which times its burst from
            // slot 2.
            mine.exchangeSlot(2, 0);
        }
        sprite.posX -= scrollSpeed;
        sprite.move();
    }

	private void updateWalker(Sprite e)
	{
		// slot 2 is the walker's clock
		int clock = e.getSlot(2); 
		
		// The walker stops at clock 15 and from clock 16 on alternates frames 1 and 2.
		if(clock == 15)
		{
			e.velocityX = 0;
			e.velocityY = 0;
		}
		
		if((clock > 15) && ((clock & 1) == 0))
			e.setFrameIndex(1);
		else if((clock > 15) && ((clock & 1) == 1))
			e.setFrameIndex(2);
			
		// close to the player or waited long enough: burst into shots in four directions
		if(((e.squaredDistanceTo(player) < 400) || (clock > 45)) && (e.frameIndex != 0))
		{
			// A squared distance of 400 means within 20 px. Half the time the four shots go along
			// the axes at speed 4, otherwise along the diagonals at 3 per axis. The shots start at
			// the walker's top-left corner.
			if(nextRandomByte() < 128)
			{
				spawnEnemyShot(3, e.posX, e.posY, 4, 0);
				spawnEnemyShot(3, e.posX, e.posY, -4, 0);
				spawnEnemyShot(3, e.posX, e.posY, 0, 4);
				spawnEnemyShot(3, e.posX, e.posY, 0, -4);
			}
			else
			{
				spawnEnemyShot(3, e.posX, e.posY, 3, -3);
				spawnEnemyShot(3, e.posX, e.posY, 3, 3);
				spawnEnemyShot(3, e.posX, e.posY, -3, 3);
				spawnEnemyShot(3, e.posX, e.posY, -3, -3);
			}
			
			// Health 0 makes updateEnemies remove the walker on its next pass.
			e.life = 0;
			e.velocityX = 0;
			e.velocityY = 0;
		}
		
		e.posX -= scrollSpeed;
		e.move();
	}

	private void updateWanderer(Sprite e)
	{
		// A wanderer that hits a wall keeps its speed but takes a new random axis and sign, as
		// updateBouncer does.
		if(hitsWall(e))
		{
			int speed = 0;
			if(e.velocityX != 0)
				speed = Math.abs(e.velocityX);
			else
				speed = Math.abs(e.velocityY);
				
			e.velocityX = 0;
			e.velocityY = 0;
		
			int roll = nextRandomByte();
			
			// pick a new random direction with the same speed
			if(roll < 64)
				e.velocityX = (byte)-speed;
			else if(roll < 128)
				e.velocityX = (byte)speed;
			else if(roll < 192)
				e.velocityY = (byte)-speed;
			else
				e.velocityY = (byte)speed;
		}

		e.posX -= scrollSpeed;
		e.move();
		
		// wandererFrame is one field shared by every wanderer, so it steps once for each wanderer
		// updated.
		if(wandererFrame < wandererFrames.length - 1)wandererFrame ++;
		else wandererFrame = 0;
		
		e.setFrameIndex(wandererFrames[wandererFrame]);
		
		if(wandererFrame > 2)
		{
			e.setTransform(1);
			return;
		}
		e.setTransform(0);
	}

	private void updateSlidingTurret(Sprite e)
	{
		// State 0 rides the scroll, aims and fires. State 1 rides the scroll until posX drops
		// below 91, then shows frame 1 and writes 0 into its state slot.
		int state = e.getSlot(0);

		switch(state)
		{
		case 0:

			e.posX -= scrollSpeed;

			int clock = e.getSlot(2);

			// Aims every 4 ticks and fires every 16. slidingTurretFrames holds (frame, transform) per
			// direction, and slidingTurretShots holds (kind, transform, vx, vy).
			if((clock & 3) == 0)
			{
				// Directions run from 0 to 11. Direction 5 reads slidingTurretFrames entries 10
				// and 11 and slidingTurretShots entries 20 to 23.
				byte dir = e.directionTo(player);

				e.setFrameIndex(slidingTurretFrames[dir << 1]);
				e.setTransform(slidingTurretFrames[(dir << 1) + 1]);

				Sprite shot;
				if((clock & 0xf) == 0
						&& (shot = spawnEnemyShot(slidingTurretShots[dir << 2], e.getCenterX(),
							e.getCenterY(), slidingTurretShots[(dir << 2) + 2],
							slidingTurretShots[(dir << 2) + 3])) != null)
				{
					shot.setTransform(slidingTurretShots[(dir << 2) + 1]);
					return;
				}
			}

			break;
		case 1:
			e.posX -= scrollSpeed;

			if(e.posX < 91)
			{
				e.setFrameIndex(1);
				e.exchangeSlot(0, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Processes enemies from the last slot down so that removals stay safe. Each enemy gets
	 * contact damage both ways, then death handling, then either the entry check for enemies not
	 * yet on screen or off-screen removal plus its kind's move routine. Slot 2, the clock,
	 * advances at the end.
	 */
	private void updateEnemies()
	{
		for(int ni = spriteCounts[1] - 1; ni >= 0; --ni)
		{
			Sprite enemy = spriteGrid[1][ni];

			// Contact counts only while no bomb runs and the player is alive and not blinking.
			if(bombTimer <= 0 && player.life > 0 && blinkTimer <= 0 && enemy.overlaps(player))
			{
				// A kind 6 actor showing frame 0 or 1 is handed to relocate instead of hurting
				// the player.
				if(enemy.kind == 6 && (enemy.frameIndex == 0 || enemy.frameIndex == 1))
				{
					relocate(enemy);
					continue;
				}
				player.life --;

				spawnExplosion(2, player.getCenterX(), player.getCenterY(), 0, 0);

				// boss guns pass the hit on to their attached part, if any
				if (enemy.kind == 9 || enemy.kind == 10)
				{
					int j = 0;
					while (j < turretCount)
					{
						if (turretBases[j] == enemy)
						{
							if (turretGuns [j] != null)
							{
								turretGuns [j].life --;
							}
							else
							{
								enemy.life --;
							}
						}

						j ++;
					}

				}
				else
					enemy.life --;

				hullDirty = true;
			}

			if(enemy.life <= 0)
			{
				// whoever was aiming at this actor now aims at the player
				if (targeted [ni])
				{
					int j = 0;
					while (j < spriteCounts[7])
					{
						if (missileTargets[j] == enemy)
							missileTargets[j] = player;

						j ++;
					}
				}

				targeted [ni] = false;

				// Kinds 11 and 12 are guns. When a gun dies, its pair slot is emptied and its base
				// is given life 0, so the base dies on a later pass.
				if (enemy.kind == 12 || enemy.kind == 11)
				{
					int j = 0;
					while (j < turretCount)
					{
						if (turretGuns [j] == enemy)
						{
							turretGuns [j] = null;
							turretBases [j].life = 0;
							break;
						}
						j ++;
					}
				}
				else if (enemy.kind == 9 || enemy.kind == 10)
				{
					int j = 0;
					while (j < turretCount)
					{
						if (turretBases [j] == enemy)
						{
							// Swap-remove: the last pair moves into slot j, so turretBases and turretGuns
							// stay paired but lose their order.
							turretCount --;
							turretBases [j] = turretBases [turretCount];
							turretGuns [j] = turretGuns [turretCount];

							break;
						}
						j ++;
					}
				}

				// enemyScores has 11 entries, covering kinds 6 to 16.
				addScore (enemyScores [enemy.kind - 6]);
				spawnExplosion(0, enemy.getCenterX(), enemy.getCenterY(), 0, 0);

				// maybe drop a bonus item
				int selector = 0;
				// Slot 4 holds the script option. A value above 1 may drop item type option-1 with
				// chance (3-difficulty)*90/256: certain on easy, 180/256 on normal and 90/256 on
				// hard.
				if ((selector = enemy.getSlot(4)) > 1 && nextRandomByte() < ((3 - difficulty) * 90))
					spawnItem(selector - 1, enemy.getCenterX(), enemy.getCenterY(), 0, 0);
				
				// Removal comes last because the code above still reads the enemy's position and
				// slots.
				removeObject(1, ni);
				
				continue;
			}

			int flags = enemy.getSlot(1);

			// bit 15 of slot 1 is set while the actor has not yet entered the screen
			if((flags & 0x8000) != 0)
			{
				enemy.move();

				// The flag is cleared once the sprite's box touches the 128-px view and the map's
				// height.
				if(enemy.posX < 128 && enemy.posX >= -enemy.width
						&& enemy.posY < mapRows << 4
						&& enemy.posY >= -enemy.height)
				{
					enemy.exchangeSlot(1, flags & ~0x8000);
				}
				else if(enemy.getSlot(2) >= 64)
				{
					removeObject(1, ni);
					continue;
				}
			}
			else
			{
				if(enemy.isOffScreen(mapRows << 4))
				{
					// a boss gun leaving the screen also disables its attached part
					if (enemy.kind == 9 || enemy.kind == 10)
					{
						int j = 0;
						while (j < turretCount)
						{
							if (enemy == turretBases [j])
							{
								if (turretGuns [j] != null)
									turretGuns [j].life = 0;

								turretCount --;
								turretBases [j] = turretBases [turretCount];
								turretGuns [j] = turretGuns [turretCount];

								break;
							}
							j ++;
						}
					}
					removeObject(1, ni);

					continue;
				}

				// Types 5 and 6 (gun kinds 11 and 12) have no move routine, because the base
				// routines place them.
				int kind = enemy.kind;
				int type = kind - 6;

				switch(type)
				{
				case 0:
					moveChaser(enemy);
					break;
				case 1:
					moveShooter(enemy);
					break;
				case 2:
					updateMineLayer(enemy);
					break;
				case 3:
					updateWalkingBase(enemy);
					break;
				case 4:
					updateFlyingBase(enemy);
					break;
				case 7:
					updateBouncer(enemy);
					break;
				case 8:
					updateWalker(enemy);
					break;
				case 9:
					updateWanderer(enemy);
					break;
				case 10:
					updateSlidingTurret(enemy);
					break;
				default:
					break;
				}
			}

			// Advances slot 2, the clock that the move routines read. It also advances while an
			// enemy is still entering.
			enemy.getSlotThenIncrement(2);
		}
	}

	private Sprite findNearestEnemy(Sprite from)
	{
		// search the actor array for the nearest one.
		int min = 0xffff;
		// Returns the closest on-screen layer-1 sprite by squared distance and marks its targeted
		// flag. When none qualifies it returns the player. The 0xffff start ignores anything about
		// 256 px or more away.
		Sprite minEntity = null;

		int index = 12;

		for(int ni = 0; ni < spriteCounts[1]; ni++)
		{
			int dist2;

			if(!spriteGrid[1][ni].isOffScreen(mapRows << 4)
					&& ((dist2 = from.squaredDistanceTo(spriteGrid[1][ni])) < min))
			{
				min = dist2;
				minEntity = spriteGrid[1][ni];
				index = ni;
			}
		}

		if(minEntity == null)
			minEntity = player;
		else
			targeted [index] = true;

		return minEntity;
	}

	/**
	 * Sets bossState and rebuilds layer 6 from the layout's part kinds and health, giving some arm
	 * parts a flipped transform. It then places the body: layout 1 through placeBoss on the map,
	 * the other layouts at x 192, off the right edge.
	 */
	private void startBossFight(int state)
	{
		bossState = state;
		// rebuild the boss parts for the current stage
		spriteCounts[6] = 0;

		// The layout's tables give 5, 9 or 8 parts.
		for(int bi = 0; bi < bossPartKinds[bossLayouts[missionIndex]].length;
			bi++)
		{
			addBossPart(bossPartKinds[bossLayouts[missionIndex]][bi], bossPartHealth[bossLayouts[missionIndex]][bi]);
		}

		Sprite[] parts = spriteGrid[6];

		if(bossLayouts[missionIndex] == 1)
		{
			parts[1].setTransform(2);

			placeBoss();
		}
		else if(bossLayouts[missionIndex] == 2)
		{
			parts[1].setTransform(2);	
			parts[2].setTransform(2);
		}
		
		if(bossLayouts[missionIndex] != 1)
			this.boss.setCenter(192, scrollY + 56);

		bossTicks = 0;
	}

	/**
	 * Hard difficulty turns a health of 5 into 15, while -1 stays -1.
	 */
	private void addBossPart(int kind, int health)
	{
		// health grows with difficulty unless the part is indestructible
		spriteGrid[6][spriteCounts[6]].initFromPartTables(kind, 0,
				0, 0, 0, health <= 0 ? health : health + difficulty * 5);
		spriteGrid[6][spriteCounts[6]].setTransform(0);
		spriteCounts[6] ++;
	}

	/**
	 * Life -1 marks a destroyed or untouchable part. A part brought to 0 or below explodes and
	 * becomes -1, and parts 1 to 3 switch to the table entry 4 higher as wrecks. When every part
	 * reads -1, bossState becomes 5.
	 */
	private void damageFirstBossPart(int index, int energy)
	{
		Sprite[] parts = spriteGrid[6];
		Sprite part = parts[index];

		if(part.life == -1)
			return;

		if(part.life >= 0)
		{
			part.life -= energy;

			if(part.life <= 0)
			{
				spawnExplosion(0, part.getCenterX(), part.getCenterY(), 0, 0);

				part.life = -1;

				if(index > 0 && index < 4)
				{
					part.initFromPartTables(part.kind + 4,
						part.getCenterX(), part.getCenterY(), 0, 0, -1);
					part.setFrameIndex(0);
				}

				// Stops at the first part that is not -1. It reaches the last index only when
				// every part is down.
				for(int i = 0; i < spriteCounts[6]; i++)
				{
					if(parts[i].life != -1)
						break;

					if(i == spriteCounts[6] - 1)
						bossState = 5;
				}
				return;
			}
		}
	}

	/**
	 * Hits on part 4 go to part 3 while part 3 lives. Destroyed parts end at life 0, and
	 * destroying part 3 also zeroes part 4. The boss dies once every part from 3 onward has life
	 * 0. Parts 0 to 2 start at -1 and cannot be hit.
	 */
	private void damageSecondBossPart(int index, int energy)
	{
		Sprite[] parts = spriteGrid[6];

		if(index == 4 && parts[3].life > 0)
			index = 3;

		Sprite part = parts[index];

		if(part.life == -1)
			return;

		if(part.life > 0)
		{
			part.life -= energy;

			if(part.life <= 0)
			{
				spawnExplosion(0, part.getCenterX(), part.getCenterY(), 0, 0);

				if(part.life < 0)
					part.life = 0;

				if(index == 3)
				{
					parts[4].life = 0;
					spawnExplosion(0,
							parts[4].getCenterX(), parts[4].getCenterY(),
							0, 0);
				}

				for(int ni = 3; ni < spriteCounts[6]; ni++)
				{
					if(parts[ni].life != 0)
						break;

					if(ni == spriteCounts[6] - 1)
						bossState = 5;
				}
				return;
			}
		}
	}

	/**
	 * Part 0, the core, is shielded: while any of parts 4 to 6 lives, hits on it go to part 5,
	 * then 6, then 4. Destroying part 1 also zeroes part 7, and destroying part 0 starts the death
	 * state. Losing both arms 1 and 2 moves the fight from state 1 to state 2.
	 */
	private void damageThirdBossPart(int index, int energy)
	{
		Sprite[] parts = spriteGrid[6];

		if(index == 0 && (parts[4].life > 0
						|| parts[5].life > 0
						|| parts[6].life > 0))
		{
			if(parts[5].life > 0)
				index = 5;
			else
			{
				if(parts[6].life > 0)
					index = 6;
				else
					index = 4;
			}
		}

		Sprite part = parts[index];

		if(part.life == -1)
			return;

		if(part.life >= 0)
		{
			part.life -= energy;

			if(part.life <= 0)
			{
				spawnExplosion(0, part.getCenterX(), part.getCenterY(), 0, 0);

				if(part.life < 0)
					part.life = 0;

				if(index == 1)
				{
					parts[7].life = 0;
					spawnExplosion(0,
						parts[7].getCenterX(), parts[7].getCenterY(),
						0, 0);
				}
				else if(index == 0)
				{
					parts[0].life = -1;
					bossState = 5;
				}

				if(bossState == 1)
				{
					if(part == parts[1] || part == parts[2])
						attacking = false;

					if(parts[1].life == 0 && parts[2].life == 0)
						bossState = 2;
				}
			}
		}
	}

	private void damageBossPart(int index, int energy)
	{
		// Dispatches on the mission's boss layout. Each layout has its own shielding and death
		// rules.
		if(bossLayouts[missionIndex] == 0)
		{
			damageFirstBossPart(index, energy);
		}
		else if(bossLayouts[missionIndex] == 1)
		{
			damageSecondBossPart(index, energy);
		}
		else if(bossLayouts[missionIndex] == 2)
		{
			damageThirdBossPart(index, energy);
		}
	}

	/**
	 * State 1 moves the body with random drift, keeps it on screen, and places and runs its parts.
	 * State 5 sinks it with trailing explosions until it leaves the map, then sets state 8.
	 */
	private void updateFirstBoss()
	{
		if(bossState == 1)
		{
			boss.move();

			// The body's table health is -1, so this random steering runs every tick. A roll below
			// 6 goes left, below 12 right, below 20 down, below 28 up, below 120 stops, and any
			// other roll keeps the current course.
			if(boss.life == -1)
			{
				int r = nextRandomByte();

				if(r < 6)
				{
					boss.velocityX = -2;
				}
				else if(r < 12)
				{
					boss.velocityX = 2;
				}
				else if(r < 20)
				{
					boss.velocityX = 0;
					boss.velocityY = 3;
				}
				else if(r < 28)
				{
					boss.velocityX = 0;
					boss.velocityY = -3;
				}
				else if(r < 120)
				{
					boss.velocityX = 0;
					boss.velocityY = 0;
				}

				// Vertical overrides: a roll below 16 while above the player drives it down, and
				// at the map bottom or too far below the player it rises.
				if(boss.posY < player.posY && r < 16)
				{
					boss.velocityY = 3;
				}
				else if(boss.posY + boss.height >= mapRows << 4
						|| boss.getCenterY() - boss.height > player.getCenterY())
				{
					boss.velocityY = -2;
				}
			}

			// bossTicks counts frames since startBossFight. After 200 the boss leaves off the left
			// edge, and in phase 1 it comes back in from the left.
			if(bossTicks >= 200)
			{
				if(firstBossFacing == 0)
				{
					if(boss.posX + boss.width < -5)
					{
						firstBossFacing = 1;

						for(int i = 0; i < 5; i++)
							spriteGrid[6][i].setTransform(1);
					}
					else
						boss.velocityX = -3;
				}
				else
				{
					if(boss.posX < 10)
					{
						boss.velocityX = 3;
					}
				}
			}

			updateFirstBossParts();

			// Keeps the centre at x 128 or less, and at 64 or less once the boss has come back
			// from the left.
			if(boss.getCenterX() > 128)
				boss.posX = 128 - (boss.width >> 1);
			else if(firstBossFacing == 1 && boss.getCenterX() > 64)
				boss.posX = 64 - (boss.width >> 1);

			if(boss.posY < 0)
				boss.posY = 0;
			else if(boss.getCenterY() > mapRows << 4)
				boss.posY = (mapRows << 4) - (boss.height >> 1);
		}
		else if(bossState == 5)
		{
			// boss destroyed: it sinks off the screen, trailing explosions
			controlsEnabled = false;

			if(formState == 1)
			{
				reverseFire = 0;
				formState = 0;

				player.initFromSpriteTables(shipIndex << 1,
						player.getCenterX(), player.getCenterY(),
						player.velocityX, player.velocityY, player.life);
				player.setTransform(0);

				spawnExplosion(1,
						player.getCenterX(), player.getCenterY(),
						player.velocityX, player.velocityY);
			}

			// Enemy shots are wiped on every tick while the boss sinks.
			spriteCounts[2] = 0;

			// A non-zero value makes drawMap flash every fourth tick until the boss is gone.
			mapFlashColor = -1;
			boss.velocityY = 6;
			boss.velocityX = 0;
			boss.move();

			updateFirstBossParts();

			if(boss.isOffScreen(mapRows << 4))
			{
				mapFlashColor = 0;
				bossState = 8;
				animFrame = 0;
			}
			else
			{
				// random.nextInt() % 12 lies in -11..11, scattering the explosions around the
				// centre.
				spawnExplosion(0,
						boss.getCenterX() + random.nextInt() % 12,
						boss.getCenterY() + random.nextInt() % 12, 0, 6);
			}
		}

		bossTicks ++;
	}

	/**
	 * Places parts 1 to 8 from secondBossPartOffsets for the current facing. In state 1 it then
	 * runs a 64-frame arm cycle on parts 3 and 4, random aimed shots from frames 26 to 35, and
	 * every fourth tick aims and may fire turret parts 5 to 8.
	 */
	private void updateSecondBossParts()
	{
		Sprite[] parts = spriteGrid[6];

		// attach the parts to the boss body
		if(secondBossFacing == 0)
		{
			for(int i = 0; i < spriteCounts[6] - 1; i++)
			{
				parts[i + 1].posX =
						boss.posX + secondBossPartOffsets[i << 1];
				parts[i + 1].posY =
					boss.posY + secondBossPartOffsets[(i << 1) + 1];
			}
		}
		else
		{
			for(int i = 0; i < spriteCounts[6] - 1; i++)
			{
				parts[i + 1].posX =
						boss.posX + secondBossPartOffsets[(i << 1) + 16];
				parts[i + 1].posY =
					boss.posY + secondBossPartOffsets[(i << 1) + 17];
			}
		}

		if(bossState == 1)
		{
			// A 64-frame cycle. Positions are reset from secondBossPartOffsets above on every call, so the
			// additions below shift parts 3 and 4 for this frame only: 1 to 6 px, held at 6 on
			// frame 15, then back down to 1.
			switch(frameCount & (64 - 1))
			{
			case 7 + 2:
			case 8 + 2:
			case 9 + 2:
			case 10 + 2:
			case 11 + 2:
			case 12 + 2:
			{
				int wagVelocity = secondBossFacing == 0 ?
					   (frameCount & (64 - 1)) - 8
					 : 8 - (frameCount & (64 - 1));

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			case 15:
				
				// partsExtended is on from frame 15 of the cycle through frame 46.
				partsExtended = true;
				
				parts[3].posX += secondBossFacing == 0 ? 6 : -6;
				parts[4].posX += secondBossFacing == 0 ? 6 : -6;
				break;

			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			{
				int wagVelocity = secondBossFacing == 0 ?
					   22 - (frameCount & (64 - 1))
					 : (frameCount & (64 - 1)) - 22;

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			// Part 3 shows frame 1 from frame 24 of the cycle to frame 36.
			case 24:
				parts[3].setFrameIndex(1);
				break;

			case 37:
				parts[3].setFrameIndex(0);
				break;

			// Frames 41 to 46 and 48 to 53 repeat the push and return, using 40 and 54 as the
			// bases.
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			{
				int wagVelocity = secondBossFacing == 0 ?
					   (frameCount & (64 - 1)) - 40
					 : 40 - (frameCount & (64 - 1));

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			case 47:
				partsExtended = false;

				parts[3].posX += secondBossFacing == 0 ? 6 : -6;
				parts[4].posX += secondBossFacing == 0 ? 6 : -6;
				break;

			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			{
				int wagVelocity = secondBossFacing == 0 ?
					   54 - (frameCount & (64 - 1))
					: (frameCount & (64 - 1)) - 54;

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			default:
				break;
			}

			Sprite particle;

			// Fires on about 20% of frames 26 to 35 of the cycle, from part 3's leading edge.
			if(((frameCount & (64 - 1)) > 25)
					&& ((frameCount & (64 - 1)) < 36)
				&& nextRandomByte() < 50)
			{
				if((particle = spawnEnemyShot(4,
						parts[3].posX + (secondBossFacing == 0 ? 0 : parts[2].width),
						parts[3].getCenterY(), 0, 0)) != null)
					particle.turnTowards(player, 4);
			}

			boolean skip = true;

			if((frameCount & 3) == 0)
			{
				skip = false;
			}

			if(skip)
				return;

			// turrets face the player and fire now and then
			for(int i = 5; i < 9; i++)
			{
				if(parts[i].life <= 0)
					continue;
				
				byte direction = parts[i].directionTo(player);

				// Each of the 12 directions picks a frame and transform and, with chance 35/256,
				// fires a shot along that sector at speed 3 or 4.
				switch(direction)
				{
				case 0:
					parts[i].setFrameIndex(0);
					parts[i].setTransform(4);

					if(nextRandomByte() < 35)
						spawnEnemyShot(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 0, -4);
					break;
					
				case 1:
				case 2:
					parts[i].setFrameIndex(1);
					parts[i].setTransform(1);

					if(nextRandomByte() < 35)
						spawnEnemyShot(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 3, -3);
					break;

				case 3:
					parts[i].setFrameIndex(0);
					parts[i].setTransform(1);

					if(nextRandomByte() < 35)
						spawnEnemyShot(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 4, 0);
					break;
					
				case 4:
				case 5:
					parts[i].setFrameIndex(1);
					parts[i].setTransform(3);

					if(nextRandomByte() < 35)
						spawnEnemyShot(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 3, 3);
					break;

				case 6:
					parts[i].setFrameIndex(0);
					parts[i].setTransform(5);

					if(nextRandomByte() < 35)
						spawnEnemyShot(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 0, 4);
					break;
				
				case 7:
				case 8:
					parts[i].setFrameIndex(1);
					parts[i].setTransform(2);

					if(nextRandomByte() < 35)
						spawnEnemyShot(3, parts[i].getCenterX(),
							parts[i].getCenterY(), -3, 3);
					break;

				case 9:
					parts[i].setFrameIndex(0);
					parts[i].setTransform(0);

					if(nextRandomByte() < 35)
						spawnEnemyShot(3, parts[i].getCenterX(),
							parts[i].getCenterY(), -4, 0);
					break;

				case 10:
				case 11:
					parts[i].setFrameIndex(1);
					parts[i].setTransform(0);

					if(nextRandomByte() < 35)
						spawnEnemyShot(3, parts[i].getCenterX(),
							parts[i].getCenterY(), -3, -3);
					break;

				default:
					break;
				}
			}
		}
	}

//////////////////////////////////////InGame Methods////////////////////////////////////////////////////

    /** Second boss kind: movement and death */
    private void updateSecondBoss() {
        Sprite[] parts = spriteGrid[6];
        if (bossState == 1) {
            // When horizontally close, the boss moves vertically toward the player if canPass
            // allows, gaining one unit of speed per tick up to 3.
            if (Math.abs(boss.getCenterX() - player.getCenterX()) < boss.width + player.width) {
                if (player.getCenterY() > boss.posY + boss.height + 12) {
                    if (canPass(3, boss.posX, boss.posY)) {
                        if (bossSpeed < 3) bossSpeed++;
                        boss.posY += bossSpeed;
                        bossDirection = 1;
                        bossMoved = true;
                        // The boss is kept at least one extra boss height above the map bottom,
                        // with tiles 16 px tall. For example, with mapRows 10 and height 20,
                        // posY stops at 120.
                        if (boss.posY + (boss.height << 1) > mapRows << 4) boss.posY = (mapRows << 4) - (boss.height << 1);
                    }
                } else if (player.getCenterY() < boss.posY + boss.height - 12 && canPass(2, boss.posX, boss.posY)) {
                    if (bossSpeed > -3) bossSpeed--;
                    boss.posY += bossSpeed;
                    bossDirection = 0;
                    bossMoved = true;
                }
            }
            // When more than 12 px off horizontally, it slides toward the player. If blocked, it
            // tries a vertical move in a direction where checkPath finds an opening.
            if (boss.getCenterX() > player.getCenterX() + 12) {
                if (canPass(0, boss.posX, boss.posY)) {
                    if (bossSpeed > -3) bossSpeed--;
                    boss.posX += bossSpeed;
                    bossDirection = 2;
                    bossMoved = true;
                } else if (boss.posX > player.getCenterX() + (player.width << 1)) {
                    if (canPass(3, boss.posX, boss.posY) && checkPath(3, 0)) {
                        if (bossSpeed < 3) bossSpeed++;
                        boss.posY += bossSpeed;
                        bossDirection = 1;
                        bossMoved = true;
                    } else if (canPass(2, boss.posX, boss.posY) && checkPath(2, 0)) {
                        if (bossSpeed > -3) bossSpeed--;
                        boss.posY += bossSpeed;
                        bossDirection = 0;
                        bossMoved = true;
                    }
                }
            } else if (boss.getCenterX() < player.getCenterX() - 12) {
                if (canPass(1, boss.posX, boss.posY)) {
                    if (bossSpeed < 3) bossSpeed++;
                    boss.posX += bossSpeed;
                    bossDirection = 3;
                    bossMoved = true;
                } else if (boss.posX + boss.width + (player.width << 1) < player.posX) {
                    if (canPass(3, boss.posX, boss.posY) && checkPath(3, 1)) {
                        if (bossSpeed < 3) bossSpeed++;
                        boss.posY += bossSpeed;
                        bossDirection = 1;
                        bossMoved = true;
                    } else if (canPass(2, boss.posX, boss.posY) && checkPath(2, 1)) {
                        if (bossSpeed > -3) bossSpeed--;
                        boss.posY += bossSpeed;
                        bossDirection = 0;
                        bossMoved = true;
                    }
                }
            }
            // keep sliding and slow down when no move was made
            if (!bossMoved && bossSpeed != 0) {
                switch (bossDirection) {
                    case 0: case 1:
                        boss.posY += bossSpeed; break;
                    case 2: case 3:
                        boss.posX += bossSpeed; break;
                    default:
                        break;
                }
                // Coasting speed decays toward 0 on about 39% of ticks.
                if (nextRandomByte() < 100) {
                    if (bossSpeed > 0) bossSpeed--;
                    else bossSpeed++;
                }
            }
            bossMoved = false;
            boss.posX -= scrollSpeed;
            // Once the scroll has stopped, the view pans one pixel per tick to keep the boss near
            // the middle. posX is shifted back, so the boss stays at the same map position.
            if (cameraFollowsBoss) {
                if ((128 - boss.width >> 1) - 1 > boss.posX && scrollX > 0) {
                    scrollX--;
                    boss.posX++;
                } else if ((128 - boss.width >> 1) + 1 < boss.posX && scrollX < (mapColumns << 4) - 256) {
                    scrollX++;
                    boss.posX--;
                }
            }
        } else if (bossState == 5) {
            controlsEnabled = false;
            // A pending special state is cancelled and the player is rebuilt as the ship's kind.
            if (formState == 1) {
                reverseFire = 0;
                formState = 0;
                player.initFromSpriteTables(shipIndex << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.life);
                player.setTransform(0);
                spawnExplosion(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY);
            }
            spriteCounts[2] = 0;
            mapFlashColor = -1;
            boss.velocityY = 6;
            boss.velocityX = 0;
            boss.move();
            if (boss.isOffScreen(mapRows << 4)) {
                mapFlashColor = 0;
                bossState = 8;
                animFrame = 0;
            } else {
                spawnExplosion(0, boss.getCenterX() + random.nextInt() % 12, boss.getCenterY() + random.nextInt() % 12, 0, 6);
            }
        }
        // turn the parts towards the player
        if (secondBossFacing == 1 && player.getCenterX() + 4 < boss.getCenterX()) {
            secondBossFacing = 0;
            for (int i = 0; i < spriteCounts[6]; i++) parts[i].setTransform(0);
            parts[1].setTransform(2);
        } else if (secondBossFacing == 0 && player.getCenterX() - 4 > boss.getCenterX()) {
            secondBossFacing = 1;
            for (int i = 0; i < spriteCounts[6]; i++) parts[i].setTransform(1);
            parts[1].setTransform(3);
        }
        updateSecondBossParts();
        bossTicks++;
    }

    /** First boss kind: parts placement and attacks */
    private void updateFirstBossParts() {
        Sprite[] parts = spriteGrid[6];
        // firstBossPartOffsets holds x,y pairs for four parts per facing, so the second facing starts at
        // byte 8. For example, facing 1 with i=2 reads indices 12 and 13.
        int offset = firstBossFacing == 0 ? 0 : 8;
        // Always four parts (slots 1 to 4), matching the first layout's five slots.
        for (int i = 0; i < 4; i++) {
            parts[i + 1].posX = boss.posX + firstBossPartOffsets[(i << 1) + offset];
            parts[i + 1].posY = boss.posY + firstBossPartOffsets[(i << 1) + offset + 1];
        }
        if (bossState == 1) {
            // A 32-frame cycle. Frame 1 may launch a chaser from part 1, frame 10 drops a walker
            // from part 2, and part 3 fires during the first 8 frames of every 16.
            switch (frameCount & 0x1f) {
                case 1: {
                    if (parts[1].life > 0) parts[1].setFrameIndex(1);
                    Sprite s;
                    // Direction 0 at speed 3 moves left at 3 px per tick.
                    if (nextRandomByte() < 100 && parts[1].life > 0 && (s = spawnEnemy(0, baseHp[0], 0, 0, 0, 3)) != null) {
                        s.setCenter(parts[1].posX, parts[1].getCenterY());
                    }
                    break;
                }
                case 6:
                    if (parts[1].life > 0) parts[1].setFrameIndex(1);
                    break;
                case 10:
                    if (parts[2].life > 0) {
                        parts[2].setFrameIndex(1);
                        Sprite s;
                        if ((s = spawnEnemy(8, baseHp[8], parts[2].getCenterX(), parts[2].getCenterY(), 0, 0)) != null) {
                            s.setTransform(0);
                            s.turnTowards(player, 4);
                            s.exchangeSlot(2, 0);
                        }
                    }
                    break;
                case 15:
                    if (parts[2].life > 0) parts[2].setFrameIndex(0);
                    break;
                default:
                    break;
            }
            if ((frameCount & 1) == 0) parts[4].advanceFrame();
            if ((frameCount & 0xf) < 8 && parts[3].life != -1) {
                parts[3].advanceFrame();
                if ((frameCount & 1) == 0 && parts[3].life > 0) {
                    // On every second tick of that window, part 3 fires one shot straight ahead
                    // and one aimed shot.
                    spawnEnemyShot(3, parts[3].posX, parts[3].getCenterY() + 3, firstBossFacing == 0 ? -5 : 5, 0);
                    Sprite s;
                    if ((s = spawnEnemyShot(3, parts[3].posX + 3, parts[3].posY + 2, 0, 0)) != null) {
                        s.turnTowards(player, 5);
                    }
                }
            }
        }
    }

    /** Third boss kind: arm animation and attacks */
    private void updateThirdBossParts() {
        Sprite[] parts = spriteGrid[6];
        if (!attacking) {
            for (int n = 0; n < spriteCounts[6] - 1; n++) {
                parts[n + 1].posX = boss.posX + armOffsets[n << 1];
                parts[n + 1].posY = boss.posY + armOffsets[(n << 1) + 1];
            }
        }
        if (bossState == 1) {
            // An attack starts when frameCount & 47 is 0 (for example at 0, 16, 64 and 80) and an
            // arm is alive. A player above the body picks pattern 0 or 1, below picks 4 or 5, and
            // level picks 2 or 3. Even patterns use arm 1 and odd patterns arm 2.
            if ((frameCount & 0x2f) == 0 && !attacking && (parts[1].life > 0 || parts[2].life > 0)) {
                attacking = true;
                if (player.getCenterY() < boss.getCenterY()) {
                    if (nextRandomByte() < 128 && parts[1].life > 0) attackPattern = 0;
                    else if (parts[2].life > 0) attackPattern = 1;
                } else if (player.getCenterY() > boss.getCenterY() + boss.height) {
                    if (nextRandomByte() < 128 && parts[1].life > 0) attackPattern = 4;
                    else if (parts[2].life > 0) attackPattern = 5;
                } else if (nextRandomByte() < 128 && parts[1].life > 0) {
                    attackPattern = 2;
                } else if (parts[2].life > 0) {
                    attackPattern = 3;
                }
                if (attackPattern != 0 && attackPattern != 2 && attackPattern != 4) useFirstArm = false;
                else useFirstArm = true;
            }
            // One attack step runs every fourth frame. Its rows set part, frame, position and
            // optionally shape and transform.
            if (attacking && (frameCount & 3) == 0) {
                // each row: part, frame, x offset, y offset[, shape, mode]
                byte[][] steps = attackFrames[attackPattern][attackStep];
                for (int n = 0; n < steps.length; n++) {
                    if (steps[n].length > 4) {
                        parts[steps[n][0]].initFromPartTables(steps[n][4], steps[n][2], steps[n][3], 0, 0, parts[steps[n][0]].life);
                        parts[steps[n][0]].setTransform(steps[n][5]);
                    }
                    parts[steps[n][0]].setFrameIndex(steps[n][1]);
                    parts[steps[n][0]].posX = boss.posX + steps[n][2];
                    parts[steps[n][0]].posY = boss.posY + steps[n][3];
                }
                // The shot is armed at step 1 for patterns 0 to 3 and at step 0 for patterns 4 and
                // 5.
                if (attackPattern < 4 && attackStep == 1 || attackPattern > 3 && attackStep == 0) fireArm = true;
                if (attackStep < attackFrames[attackPattern].length - 1) {
                    attackStep++;
                } else {
                    attackStep = 0;
                    attacking = false;
                }
            }
            if (fireArm) {
                // The armed shot plays over the next ticks: recoil frame when frameCount & 3 is 1,
                // the shot at 2, and the reset at 3.
                switch (frameCount & 3) {
                    case 1:
                        if (useFirstArm) parts[1].setFrameIndex(1);
                        else parts[2].setFrameIndex(1);
                        break;
                    case 2:
                        if (useFirstArm) spawnEnemyShot(4, parts[1].posX, parts[1].getCenterY(),
                                armShotVelocities[(attackPattern >> 1) << 1], armShotVelocities[((attackPattern >> 1) << 1) + 1]);
                        else spawnEnemyShot(4, parts[2].posX, parts[2].getCenterY(),
                                armShotVelocities[(attackPattern >> 1) << 1], armShotVelocities[((attackPattern >> 1) << 1) + 1]);
                        fireArm = false;
                        break;
                    case 3:
                        if (useFirstArm) parts[1].setFrameIndex(0);
                        else parts[2].setFrameIndex(0);
                        break;
                    default:
                        break;
                }
            }
            // Every 16 ticks, parts 5 and 6 may fire a heavy shot: a roll below 100 picks part 5,
            // 100 to 199 picks part 6, and higher rolls fire nothing.
            if ((frameCount & 0xf) == 0) {
                int roll = nextRandomByte();
                Sprite s = null;
                if (roll < 100 && parts[5].life > 0) s = spawnEnemyShot(5, parts[5].posX, parts[5].posY + parts[5].height, -5, 1);
                else if (roll < 200 && parts[6].life > 0) s = spawnEnemyShot(5, parts[6].posX, parts[6].posY + parts[6].height, -5, 1);
                if (s != null) s.setTransform(0);
            }
        } else if (bossState == 2) {
            // With both arms gone, the body fires a burst of three or a single heavy shot every 8
            // ticks, plus a fast straight shot on about 20% of even ticks.
            if ((frameCount & 7) == 0) {
                if (nextRandomByte() < 100) {
                    spawnEnemyShot(3, boss.posX + 20, boss.posY + 7, -4, -3);
                    spawnEnemyShot(3, boss.posX + 18, boss.posY + 12, -6, 0);
                    spawnEnemyShot(3, boss.posX + 19, boss.posY + 18, -4, 3);
                } else {
                    Sprite s;
                    if ((s = spawnEnemyShot(5, boss.posX + 7, boss.posY + 24, -7, 0)) != null) s.setTransform(0);
                }
            }
            if ((frameCount & 1) == 0 && nextRandomByte() < 50) spawnEnemyShot(3, boss.posX + 8, boss.posY + 8, -8, 0);
        }
    }

    /** Third boss kind: movement, charges and death */
    private void updateThirdBoss() {
        if (bossState != 1 && bossState != 2) {
            if (bossState == 5) {
                controlsEnabled = false;
                if (formState == 1) {
                    reverseFire = 0;
                    formState = 0;
                    player.initFromSpriteTables(shipIndex << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.life);
                    player.setTransform(0);
                    spawnExplosion(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY);
                }
                spriteCounts[2] = 0;
                mapFlashColor = -1;
                boss.velocityY = 6;
                boss.velocityX = 0;
                boss.move();
                if (boss.isOffScreen(mapRows << 4)) {
                    mapFlashColor = 0;
                    bossState = 8;
                    animFrame = 0;
                } else {
                    spawnExplosion(0, boss.getCenterX() + random.nextInt() % 12, boss.getCenterY() + random.nextInt() % 12, 0, 6);
                }
            }
        } else if (!attacking) {
            // While not attacking, it tracks the player vertically to within 4 px using the shared
            // bossSpeed.
            if (boss.posY + boss.height + 4 < player.posY) {
                if (bossSpeed < 3) bossSpeed++;
                boss.posY += bossSpeed;
                bossMoved = true;
            } else if (boss.posY + boss.height - 4 > player.posY + player.height) {
                if (bossSpeed > -3) bossSpeed--;
                boss.posY += bossSpeed;
                bossMoved = true;
            }
            if (!bossMoved && bossSpeed != 0) boss.posY += bossSpeed;
            bossMoved = false;
            // charge forward, then back
            if ((frameCount & 0x7f) == 15) {
                chargeForward = true;
                accelerating = true;
            }
            if (chargeForward) {
                if (accelerating) {
                    if (chargeSpeed < 14) chargeSpeed += 3;
                    if (chargeSpeed >= 14) accelerating = false;
                } else {
                    if (chargeSpeed > 0) chargeSpeed -= 3;
                    if (chargeSpeed <= 0) {
                        chargeSpeed = 0;
                        chargeForward = false;
                        chargeBack = true;
                        accelerating = true;
                    }
                }
                boss.posX -= chargeSpeed;
            } else if (chargeBack) {
                if (accelerating) {
                    if (chargeSpeed < 14) chargeSpeed += 3;
                    if (chargeSpeed >= 14) accelerating = false;
                } else {
                    if (chargeSpeed > 0) chargeSpeed -= 3;
                    if (chargeSpeed <= 0) {
                        chargeSpeed = 0;
                        chargeBack = false;
                    }
                }
                boss.posX += chargeSpeed;
            }
        }
        updateThirdBossParts();
        bossTicks++;
    }

    /** Boss entry, fight and exit */
    private void updateBoss() {
        missionTicks++;
        // State 0: the body enters from the right at 4 px per tick with its parts attached, until
        // its right edge is inside the 128-px view.
        if (bossState == 0) {
            boss.velocityX = -4;
            boss.velocityY = 0;
            boss.move();
            if (bossLayouts[missionIndex] == 0) updateFirstBossParts();
            else if (bossLayouts[missionIndex] == 1) updateSecondBossParts();
            else if (bossLayouts[missionIndex] == 2) updateThirdBossParts();
            if (boss.posX + boss.width <= 128) bossState = 1;
        } else if (bossState == 8) {
            // After the boss dies, the player flies right at 6 px per tick until off the map, then
            // phase becomes 13.
            controlsEnabled = false;
            if (player.isOffScreen(mapRows << 4)) {
                phase = 13;
            } else {
                player.velocityY = 0;
                player.velocityX = 6;
                player.move();
            }
        } else if (bossLayouts[missionIndex] == 0) {
            updateFirstBoss();
        } else if (bossLayouts[missionIndex] == 1) {
            updateSecondBoss();
        } else if (bossLayouts[missionIndex] == 2) {
            updateThirdBoss();
        }
    }

    /** Moves bullets and checks their hits */
    private void updateBullets() {
        // Player shots first. A shot is removed when off-screen or on a wall. Otherwise it damages
        // the first overlapping hittable enemy, scanning from the last slot, or in the boss phase
        // the first overlapping live part.
        for (int i = spriteCounts[3] - 1; i >= 0; i--) {
            Sprite shot = spriteGrid[3][i];
            shot.move();
            if (shot.isOffScreen(mapRows << 4)) {
                removeObject(3, i);
                continue;
            }
            if (isBlocked(shot.getCenterX(), shot.getCenterY())) {
                spawnExplosion(2, shot.getCenterX(), shot.getCenterY(), 0, 0);
                removeObject(3, i);
                continue;
            }
            Sprite target = null;
            for (int j = spriteCounts[1] - 1; j >= 0; j--) {
                Sprite enemy = spriteGrid[1][j];
                // some enemy kinds cannot be hit in certain states
                if ((enemy.kind != 6 || enemy.frameIndex != 0 && enemy.frameIndex != 1) && (enemy.kind != 9 || enemy.frameIndex != 2)
                        && (enemy.kind != 10 || enemy.frameIndex != 1) && (enemy.kind != 11 || enemy.frameIndex != 3)
                        && (enemy.kind != 12 || enemy.frameIndex != 2) && (enemy.kind != 16 || enemy.frameIndex != 0) && shot.overlaps(enemy)) {
                    target = enemy;
                    break;
                }
            }
            if (target == null) {
                // Boss parts are only tested in game state 12. The shot's life is the damage
                // dealt.
                if (phase == PHASE_BOSS) {
                    for (int j = spriteCounts[6] - 1; j >= 0; j--) {
                        Sprite part = spriteGrid[6][j];
                        if (shot.overlaps(part) && part.life > 0) {
                            damageBossPart(j, shot.life);
                            spawnExplosion(2, shot.getCenterX(), shot.getCenterY(), part.velocityX, part.velocityY);
                            // The shot survives if the part's life is exactly -1 after the
                            // damage.
                            if (part.life != -1) removeObject(3, i);
                            break;
                        }
                    }
                }
                continue;
            }
            // A base with a live gun passes the damage to the gun, so the base itself can only be
            // shot once its gun is gone.
            if (target.kind == 9 || target.kind == 10) {
                // a turret base passes damage to its gun while the gun exists
                for (int j = 0; j < turretCount; j++) {
                    if (turretBases[j] == target) {
                        if (turretGuns[j] != null) turretGuns[j].life -= shot.life;
                        else target.life -= shot.life;
                    }
                }
            } else {
                target.life -= shot.life;
            }
            spawnExplosion(2, shot.getCenterX(), shot.getCenterY(), target.velocityX, target.velocityY);
            removeObject(3, i);
        }
        // Enemy shots scroll with the map and hurt the player by their own life unless a bomb runs
        // or the player is blinking.
        for (int i = spriteCounts[2] - 1; i >= 0; i--) {
            Sprite shot = spriteGrid[2][i];
            shot.posX -= scrollSpeed;
            shot.move();
            if (shot.isOffScreen(mapRows << 4)) {
                removeObject(2, i);
            } else if (isBlocked(shot.getCenterX(), shot.getCenterY())) {
                spawnExplosion(2, shot.getCenterX(), shot.getCenterY(), 0, 0);
                removeObject(2, i);
            } else if (bombTimer <= 0 && blinkTimer <= 0 && shot.overlaps(player) && player.life > 0) {
                player.life -= shot.life;
                spawnExplosion(2, player.getCenterX(), player.getCenterY(), 0, 0);
                hullDirty = true;
                removeObject(2, i);
            }
        }
    }

    /** Reads an enemy entry from the level script */
    private void spawnScriptEnemy() {
        // Reads the rest of an enemy entry. The command char's high byte is the type, then come
        // flags (low nibble state, bits 4 to 6 transform), x, y, and a char holding the option in
        // its high byte, a speed base in bits 4 to 7 and the direction in bits 0 to 3. The speed
        // used is that base plus difficulty minus 1.
        int type = script[scriptPos] >>> 8;
        scriptPos++;
        int flags = script[scriptPos] & 0xff;
        scriptPos++;
        int x = script[scriptPos];
        scriptPos++;
        int y = script[scriptPos];
        scriptPos++;
        int option = script[scriptPos] >>> 8;
        int pattern = script[scriptPos] & 0xf;
        int frame = script[scriptPos] >>> 4 & 0xf;
        scriptPos++;
        int hp = baseHp[type];
        // Types 5 and up also get the difficulty added to their hit points.
        if (type >= 5) hp += difficulty;
        // Bases need room for two enemies, base and gun, counted against 12.
        if (type != 3 && type != 4 || spriteCounts[1] + 2 <= 12) {
            Sprite enemy;
            if ((enemy = spawnEnemy(type, hp, 0, 0, pattern, frame + difficulty - 1)) != null) {
                enemy.posX = x;
                enemy.posY = y;
                if (type == 3 || type == 4) {
                    if (type == 3) alignActor(enemy);
                    turretBases[turretCount] = enemy;
                    Sprite gun = null;
                    // The state nibble chooses the gun. State 0, or state 2 with option 0, spawns
                    // a kind-12 gun. State 1, or state 2 with option 1, spawns a kind-11 gun.
                    // Other combinations spawn none.
                    if ((flags & 0xf) != 0 && ((flags & 0xf) != 2 || option != 0)) {
                        if ((flags & 0xf) == 1 || (flags & 0xf) == 2 && option == 1) {
                            gun = spawnEnemy(5, hp, enemy.getCenterX() + gunOffsetsX[2], enemy.getCenterY() + gunOffsetY, pattern, frame + difficulty - 1);
                        }
                    } else {
                        gun = spawnEnemy(6, hp, enemy.getCenterX() + gunOffsetsX[2], enemy.getCenterY() + gunOffsetY, pattern, frame + difficulty - 1);
                    }
                    if (gun != null) {
                        turretGuns[turretCount] = gun;
                        turretCount++;
                        // The gun gets the same transform and slot values as its base.
                        gun.setTransform(flags >>> 4 & 7);
                        gun.exchangeSlot(0, flags & 0xf);
                        gun.exchangeSlot(2, 0);
                        gun.exchangeSlot(1, 32768);
                        gun.exchangeSlot(3, 0);
                    } else {
                        // Without a gun the base is taken out of the pool again by lowering the
                        // count.
                        spriteCounts[1]--;
                    }
                }
                enemy.setTransform(flags >>> 4 & 7);
                enemy.exchangeSlot(0, flags & 0xf);
                enemy.exchangeSlot(2, 0);
                enemy.exchangeSlot(1, 32768);
                enemy.exchangeSlot(3, 0);
                // Slot 4 keeps the option, which updateEnemies reads for item drops and the base
                // routines read in state 2.
                enemy.exchangeSlot(4, option);
            }
        }
    }

    /** Reads an item entry from the level script */
    private void spawnScriptItem() {
        // Item entry: the command char is skipped, then come the item type in the low byte, x and
        // y. Types 0 and 1 spawn layer-8 effects with table types 3 and 4, placed by their
        // top-left corner.
        scriptPos++;
        int itemType = script[scriptPos] & 0xff;
        scriptPos++;
        int x = script[scriptPos];
        scriptPos++;
        int y = script[scriptPos];
        scriptPos++;
        Sprite item;
        if (itemType == 0) {
            if ((item = spawnEffect(3, x, y, 0, 0)) != null) {
                item.posX = x;
                item.posY = y;
            }
        } else if (itemType == 1 && (item = spawnEffect(4, x, y, 0, 0)) != null) {
            item.posX = x;
            item.posY = y;
        }
    }

    /** Runs the level script entries reached by the scroll position */
    private void runLevelScript() {
        // Entries are a trigger followed by a command and its data, with triggers in increasing
        // scroll distance. Every entry whose trigger is at or below scrollDistance runs this tick.
        // Command 1 sets the scroll speeds from the setting number in its high byte, 2 spawns an
        // enemy and 4 an item. The loop stops only at a trigger above scrollDistance, so the
        // script needs such a final entry.
        missionTicks++;
        scrollDistance += scrollSpeed;
        while (script[scriptPos] <= scrollDistance) {
            scriptPos++;
            switch (script[scriptPos] & 0xff) {
                case 1: {
                    int speedIndex = script[scriptPos] >>> 8 << 2;
                    scriptPos++;
                    scrollSpeed = scrollSpeeds[speedIndex];
                    scrollStepY = scrollSpeeds[speedIndex + 1];
                    break;
                }
                case 2:
                    spawnScriptEnemy();
                    break;
                case 4:
                    spawnScriptItem();
                    break;
                default:
                    break;
            }
        }
    }

    // Word-wrapped text drawing. When relayout is set, line starts and colour changes
    // ('$' followed by a letter picks a colour) are recorded for later redraws.
    private final void drawTextChars(char[] cs, int length, int firstLine, int x, int y, int maxWidth, int height,
            boolean relayout) {
        int pos;
        int segStart;
        if (relayout) {
            this.layoutLength = length;
            pos = 0;
            segStart = 0;
        } else {
            // Without relayout, drawing starts at the recorded first character of firstLine. This
            // needs lineStarts from an earlier relayout of the same text, with lineCount+1
            // entries.
            segStart = pos = lineStarts[firstLine];
        }
        int lineWidth = 0;
        // Lines that fit in the height. With lineHeight 12 and a height of 94 that is 7.
        int visibleLines = height / lineHeight;
        int line = relayout ? 0 : firstLine;
        if (!relayout) {
            // Draws only up to the start of the line after the visible window, or to the text end
            // when fewer lines remain. With lineCount 12, firstLine 5 and 4 visible lines, length
            // becomes lineStarts[9].
            length = Math.min(lineStarts[Math.min(lineCount, firstLine + Math.min(lineCount, visibleLines))], length);
            for (int n = 0; n < colorChanges[colorChanges.length - 1] && pos > colorChanges[n << 1]; n++) {
                graphics.setColor(colorChanges[(n << 1) + 1]);
            }
        } else {
            // lineStarts[n] is the first character of line n, and its final entry is the text
            // end.
            lineStarts[0] = 0;
            colorChanges[colorChanges.length - 1] = 0;
        }
        boolean atLineStart = true;
        boolean checkWord = true;
        while (pos < length) {
            int lineY = y + lineHeight * (line - firstLine);
            char ch = cs[pos];
            // At the start of a word it measures ahead to the next space or newline. If that word
            // would overflow and the line already has text, the line is broken before the word.
            if (checkWord) {
                int wordWidth = lineWidth;
                int scan = pos;
                while (scan < length && wordWidth <= maxWidth) {
                    if (cs[scan] != ' ' && cs[scan] != '\n') {
                        wordWidth += font.charWidth(cs[scan]);
                        scan++;
                        continue;
                    }
                    checkWord = false;
                    if (wordWidth > 0) {
                        atLineStart = false;
                    }
                    break;
                }
                // the next word does not fit: break the line before it
                if (wordWidth > maxWidth && !atLineStart) {
                    if (line >= firstLine && line < firstLine + visibleLines && pos > segStart) {
                        graphics.drawChars(cs, segStart, pos - segStart, x, lineY, 0);
                    }
                    line++;
                    if (relayout) {
                        lineStarts[line] = pos;
                    }
                    lineWidth = 0;
                    segStart = pos;
                    atLineStart = true;
                    checkWord = true;
                    continue;
                }
            }
            if (ch == '\n') {
                if (line >= firstLine && line < firstLine + visibleLines && pos > segStart) {
                    graphics.drawChars(cs, segStart, pos - segStart, x, lineY, 0);
                }
                line++;
                pos++;
                if (relayout) {
                    lineStarts[line] = pos;
                }
                lineWidth = 0;
                segStart = pos;
                atLineStart = true;
                checkWord = true;
                continue;
            }
            // '$' must be followed by a lowercase letter and must not end the text. cs[pos] - 97
            // maps 'a' to 0, 'b' to 1 and so on into textColors, whose entries are passed to
            // setColor.
            if (ch == '$') {
                pos++;
                graphics.setColor(textColors[cs[pos] - 97]);
                segStart = pos + 1;
                if (relayout) {
                    colorChanges[colorChanges[colorChanges.length - 1] << 1] = pos;
                    colorChanges[(colorChanges[colorChanges.length - 1] << 1) + 1] = textColors[cs[pos] - 97];
                    colorChanges[colorChanges.length - 1]++;
                }
            } else {
                if (ch == ' ') {
                    if (atLineStart) {
                        // Leading spaces of a line are skipped and not counted in its width.
                        segStart++;
                        lineWidth -= font.charWidth(ch);
                    }
                    checkWord = true;
                }
                lineWidth += font.charWidth(ch);
            }
            // A single word wider than the whole line is cut at the character that overflows.
            if (lineWidth > maxWidth) {
                if (line >= firstLine && line < firstLine + visibleLines) {
                    graphics.drawChars(cs, segStart, pos - segStart, x, lineY, 0);
                }
                line++;
                if (relayout) {
                    lineStarts[line] = pos;
                }
                lineWidth = 0;
                segStart = pos;
                atLineStart = true;
                continue;
            }
            pos++;
        }
        // The last partial line is drawn and counted. Its recorded end is the text length, which
        // lineStarts[lineCount] later returns.
        if (pos > segStart) {
            if (line >= firstLine && line < firstLine + visibleLines) {
                graphics.drawChars(cs, segStart, pos - segStart, x, y + lineHeight * (line - firstLine), 0);
            }
            line++;
            if (relayout) {
                lineStarts[line] = pos;
            }
        }
        if (relayout) {
            lineCount = line;
        }
    }

    /**
     * Lays the text out again only when its length or its first ten characters differ from the
     * last text drawn, so switching between the help and about texts forces a new layout.
     */
    private final void drawTextBox(String s, int firstLine, int x, int y, int maxWidth, int height) {
        char[] cs = s.toCharArray();
        int length = cs.length;
        // lay the text out again only when it differs from the cached one
        boolean relayout = layoutLength != length || length > 10 && layoutHead.compareTo(s.substring(0, 10)) != 0;
        if (relayout && length > 10) {
            layoutHead = s.substring(0, 10);
        }
        drawTextChars(cs, length, firstLine, x, y, maxWidth, height, relayout);
    }

    /**
     * /u holds four images, each as a little-endian short size followed by that many bytes of
     * encoded image. The buffer grows only when an image is larger than the last.
     */
    private void loadHudImages() throws Exception {
        this.hudImages = new Image[4];
        InputStream in = this.getClass().getResourceAsStream("/u");
        byte[] data = null;

        for (int n = 0; n < 4; ++n) {
            short size = readShort(in);
            if (data == null || data.length < size) {
                data = new byte[size];
            }

            new DataInputStream(in).readFully(data, 0, size);
            this.hudImages[n] = Image.createImage(data, 0, size);
        }

        in.close();
    }

    /**
     * Little-endian 16-bit read: the bytes 0x34 then 0x12 give 0x1234. The result is signed, so
     * values above 32767 come back negative.
     */
    private static short readShort(InputStream in) throws IOException {
        return (short) (in.read() & 0xff | in.read() << 8 & 0xff00);
    }

    /**
     * Little-endian 32-bit read, low byte first. Each byte is masked into its own position.
     */
    private static int readInt(InputStream in) throws IOException {
        return in.read() & 0xff | in.read() << 8 & 0xff00 | in.read() << 16 & 0xff0000 | in.read() << 24 & ~0xffffff;
    }

    /**
     * Frees the previous mission, then loads the /b resource through loadBossParts, the sprite frames
     * for shipIndex, and the map, palettes and script for mission. Each stage swallows its own
     * exceptions, so a failed stage leaves partial data.
     */
    private void loadMission(int mission) {
        // The previous mission's arrays are dropped before the new ones are allocated, keeping
        // peak memory lower.
        partPixels = null;
        partWidths = null;
        partHeights = null;
        partStripWidths = null;
        partHitboxes = null;
        this.solid = null;
        this.mapTiles = null;
        this.mapTransforms = null;
        this.bossCells = null;
        spritePixels[this.shipSpriteBase] = null;
        this.tileBitmaps = null;
        this.script = null;
        System.gc();
        if (this.hasBoss[mission]) {
            try {
                InputStream in = this.getClass().getResourceAsStream("/b" + this.bossLayouts[mission]);
                this.loadBossParts(in);
                in.close();
            } catch (Exception e) {
            }

            // The body is part slot 0, filled later by startBossFight.
            this.boss = this.spriteGrid[6][0];
        }

        for (int n = 0; n < 6; ++n) {
            this.imageCache[n] = null;
        }

        this.spriteCounts[6] = 0;
        System.gc();

        try {
            InputStream in = this.getClass().getResourceAsStream("/bo" + this.shipIndex);
            int slot = this.shipSpriteBase;
            short count = readShort(in);

            // Each record is a byte shifted left 4 for readPackedPixels, then kind, width and
            // height, then packed pixels. Records fill consecutive slots from shipSpriteBase.
            for (int n = 0; n < count; ++n) {
                int bits = in.read() << 4;
                int kind = in.read() & 0xff;
                int width = in.read() & 0xff;
                int height = in.read() & 0xff;
                spriteStripWidths[slot] = (short) width;
                spriteWidths[slot] = (short) kind;
                spriteHeights[slot] = (short) height;
                short[] pixels = new short[width * height];
                readPackedPixels(in, pixels, bits, (short) 0, palette);
                spritePixels[slot] = pixels;
                ++slot;
            }

            in.close();
        } catch (Exception e) {
        }

        this.missionIndex = mission;
        InputStream in = this.getClass().getResourceAsStream("/s" + mission);

        try {
            // /s plus the mission number starts with the number of tile types and a palette bank
            // byte for each.
            int tileTypes = in.read() & 0xff;
            byte[] paletteOffsets = new byte[tileTypes];

            for (int n = 0; n < tileTypes; ++n) {
                paletteOffsets[n] = (byte) (in.read() << 4);
            }

            // -1 marks tile types that this map does not use, and loadTileBitmaps skips them.
            byte[] usedPalettes = new byte[tileTypes];

            for (int n = 0; n < usedPalettes.length; ++n) {
                usedPalettes[n] = -1;
            }

            this.backgroundColor = readInt(in);
            this.bossSectionColumns = readShort(in);
            this.mapColumns = readShort(in);
            this.mapRows = readShort(in);
            // bossSectionStart counts columns from bossSectionColumns to the stored end; updateScroll uses
            // bossSectionStart*16 as a pixel position.
            this.bossSectionStart = this.mapColumns - this.bossSectionColumns;
            this.mapWidth = this.mapColumns + 8;
            this.solid = new boolean[this.mapWidth * this.mapRows];
            this.mapTiles = new byte[this.mapWidth * this.mapRows];
            this.mapTransforms = new short[this.mapWidth * this.mapRows];
            // bossCells exists only for mission 2, the mission with boss layout 1.
            if (this.missionIndex == 2) {
                this.bossCells = new boolean[this.mapWidth * this.mapRows];
            }

            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.mapColumns; ++col) {
                    int idx = row * this.mapWidth + col;
                    this.mapTiles[idx] = (byte) in.read();
                    byte tile = this.mapTiles[idx];
                    if (tile == 7 || tile == 8 || tile == 9 || tile == 18 || tile == 19 || tile == 28 || tile == 29
                            || tile == 26 || tile == 27 || tile == 86 || tile == 87 || tile == 88) {
                        this.solid[idx] = true;
                    } else {
                        this.solid[idx] = false;
                    }

                    if (this.missionIndex == 2) {
                        if (tile != 75 && tile != 17) {
                            this.bossCells[idx] = false;
                        } else {
                            this.bossCells[idx] = true;
                        }
                    }

                    // Tile ids must be below the number of tile types, because they index these
                    // arrays.
                    usedPalettes[tile] = paletteOffsets[tile];
                }

                // the first 8 columns are repeated after the end for wrap-around scrolling
                for (int col = 0; col < 8; ++col) {
                    // Each row's first 8 columns are copied after its end, so the map can wrap
                    // without a seam.
                    this.mapTiles[row * this.mapWidth + col + this.mapColumns] = this.mapTiles[row * this.mapWidth + col];
                    this.solid[row * this.mapWidth + col + this.mapColumns] = this.solid[row * this.mapWidth + col];
                    if (this.missionIndex == 2) {
                        this.bossCells[row * this.mapWidth + col + this.mapColumns] = this.bossCells[row * this.mapWidth + col];
                    }
                }
            }

            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.mapColumns; ++col) {
                    // The byte is sign-extended before indexing manipulations, so only values 0..127
                    // work. The result is the per-cell manipulation passed to drawPixels.
                    this.mapTransforms[row * this.mapWidth + col] = manipulations[(byte) in.read()];
                }

                for (int col = 0; col < 8; ++col) {
                    this.mapTransforms[row * this.mapWidth + col + this.mapColumns] = this.mapTransforms[row * this.mapWidth + col];
                }
            }

            // Only after both grids are read does mapColumns grow by the 8 copied columns. From
            // here on it equals mapWidth, serving as the row stride in drawMap and the map length
            // in updateScroll. Moving it above the reading loops would read 8 extra bytes per row.
            this.mapColumns += 8;
            // The script is a run of little-endian 16-bit chars, read to the end of the resource.
            short scriptLength = readShort(in);
            this.script = new char[scriptLength];

            for (int n = 0; n < scriptLength; ++n) {
                this.script[n] = (char) readShort(in);
            }

            in.close();
            InputStream paletteIn = this.getClass().getResourceAsStream("t");
            this.loadTileBitmaps(paletteIn, usedPalettes);
            paletteIn.close();
            this.scriptPos = 0;
            this.scrollDistance = 0;
            this.scrollX = 0;
            // Starts vertically at mapRows*4, a quarter of the map height: 40 px for 10 rows.
            this.scrollY = this.mapRows << 2;
            this.missionTicks = 0;
            this.controlsEnabled = true;
            // The player starts at x 8, in the middle of the view.
            this.player.setCenter(8, this.scrollY + 56);
            this.player.life = this.maxHull[this.shipIndex];
            this.resetCounts();
            this.markDirty(-1);
            this.missionTicks = 0;
            // Gives 35 ticks of invulnerability at the start of each mission.
            this.blinkTimer = 35;
            // When bossLayouts is 1, phase 12 starts immediately instead of being reached by
            // scrolling.
            if (this.bossLayouts[this.missionIndex] == 1) {
                this.phase = PHASE_BOSS;
                this.startBossFight(0);
                if (this.cameraFollowsBoss) {
                    this.cameraFollowsBoss = false;
                }
            }

            // bossCountdown -1 keeps the boss-phase countdown stopped, since it only counts while
            // positive.
            if (this.missionIndex == 2) {
                this.bossCountdown = -1;
            }

            for (int n = 0; n < 6; ++n) {
                this.imageCache[n] = null;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Advances the scroll and then acts by mission kind. Boss missions wrap the map until the boss
     * section is reached, which starts the fight. Layout 1 stops 256 px before the end and lets
     * the camera follow the boss, and other layouts loop inside the boss section. The boss-less
     * mission stops at the end and enters the fly-out state 8.
     */
    private void updateScroll() {
        this.scrollX += this.scrollSpeed;
        this.scrollY += this.scrollStepY;
        if (this.hasBoss[this.missionIndex]) {
            // Wrapping is seamless because the last 8 columns copy the first 8, exactly one
            // 128-pixel screen. With mapColumns 48 (768 pixels), scrollX 645 becomes 5. The bound
            // also keeps drawMap's ninth column inside the row.
            if (this.phase != PHASE_BOSS && this.scrollX >= (this.mapColumns << 4) - 128) {
                this.scrollX -= (this.mapColumns << 4) - 128;
            }

            if (this.phase == PHASE_BOSS) {
                if (this.bossLayouts[this.missionIndex] == 1) {
                    // In phase 12, a mission with bossLayouts 1 stops 256 pixels before the map end
                    // and sets cameraFollowsBoss.
                    if (this.scrollX >= (this.mapColumns << 4) - 256) {
                        this.scrollSpeed = 0;
                        this.cameraFollowsBoss = true;
                        return;
                    }
                } else if (this.scrollX >= (this.mapColumns << 4) - 128) {
                    // Other layouts loop inside the boss section, jumping back to bossSectionStart
                    // at its end.
                    this.scrollX = this.bossSectionStart << 4;
                    return;
                }
            } else if (this.scrollX >= this.bossSectionStart << 4) {
                this.phase = PHASE_BOSS;
                this.startBossFight(0);
                return;
            }
        } else if (this.scrollX >= (this.mapColumns << 4) - 256) {
            this.scrollX = (this.mapColumns << 4) - 256;
            this.scrollSpeed = 0;
            this.phase = PHASE_BOSS;
            this.bossState = 8;
            // formState 1 reverts to 0. The player is rebuilt from table entry shipIndex*2 at
            // its current centre and velocity, and spawnExplosion is called with kind 1 at that point.
            if (this.formState == 1) {
                this.reverseFire = 0;
                this.formState = 0;
                this.player.initFromSpriteTables(this.shipIndex << 1, this.player.getCenterX(), this.player.getCenterY(),
                        this.player.velocityX, this.player.velocityY, this.player.life);
                this.player.setTransform(0);
                this.spawnExplosion(1, this.player.getCenterX(), this.player.getCenterY(), this.player.velocityX,
                        this.player.velocityY);
            }

            this.animFrame = 0;
        }
    }

    /**
     * Draws a window of 16-px tiles shifted by the sub-tile scroll. Tile 0 is a plain fill in
     * backgroundColor, and other tiles are drawn from tileBitmaps with the cell's manipulation.
     */
    private void drawMap() {
        int endX = 128;
        int endY = 112;
        // Sub-tile offset: scrollX 37 starts 5 px to the left, at column 2.
        int startX = -(this.scrollX & 0xf);
        int startY = -(this.scrollY & 0xf);
        int col = this.scrollX >> 4;
        int row = this.scrollY >> 4;
        // With an offset, one more column is needed: scrollX 37 gives endX = 144 - 5 = 139.
        if (startX != 0) {
            endX = 144 + startX;
        }

        if (startY != 0) {
            endY = 128 + startY;
        }

        // While mapFlashColor is non-zero, every fourth frame is filled with that colour instead of
        // the map.
        if (this.mapFlashColor != 0 && (this.missionTicks & 3) == 0) {
            this.graphics.setColor(this.mapFlashColor);
            this.graphics.fillRect(0, 0, 128, 112);
            return;
        }

        this.graphics.setColor(this.backgroundColor);

        for (int tileY = startY; tileY < endY; tileY += this.tileSize) {
            // mapColumns is the row stride here, so this relies on loadMission having added the 8
            // wrap columns to it. idx then walks right along one row only.
            int idx = row * this.mapColumns + col;

            for (int tileX = startX; tileX < endX; tileX += this.tileSize) {
                byte tile = this.mapTiles[idx];
                // A draw error on one tile is ignored so the rest of the map still draws.
                try {
                    if (tile == 0) {
                        this.graphics.fillRect(tileX, tileY, this.tileSize, this.tileSize);
                    } else {
                        this.directGraphics.drawPixels(this.tileBitmaps[tile], false, 0, 16, tileX, tileY, this.tileSize,
                                this.tileSize, this.mapTransforms[idx], DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                } catch (Exception e) {
                }

                idx++;
            }

            row++;
        }
    }

    /**
     * Paints synchronously with loading set; serviceRepaints returns only after the paint
     * completes, so later paints see loading false.
     */
    private final void showProgress(int progress) {
        this.loadProgress = progress;
        this.loading = true;
        this.repaint();
        this.serviceRepaints();
        this.loading = false;
    }

    /**
     * The red bar is progress pixels wide, so 100 fills the inside of the frame.
     */
    private final void drawLoadingScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 128, 128);
        this.graphics.setColor(-1);
        this.graphics.drawRoundRect(12, 51, 104, 6, 5, 5);
        this.graphics.setColor(16711680);
        this.graphics.fillRect(14, 53, this.loadProgress, 4);
        this.graphics.setColor(-1);
        drawAnchoredString("loading...", 64, 61, 4);
    }

    /**
     * paintedPhase selects the screen, and unknown values draw nothing. animateTransition runs after any screen
     * while transition is non-zero.
     */
    private void paintScreen() {
        switch (this.paintedPhase) {
            case PHASE_LOGO:
                // Logo 1 is drawn on black and later logos on white, centred on the screen.
                this.graphics.setClip(0, 0, 128, 128);
                if (this.imageCache[0] != null) {
                    if (this.logoIndex == 1) {
                        this.graphics.setColor(0);
                    } else {
                        this.graphics.setColor(16777215);
                    }

                    this.graphics.fillRect(0, 0, 128, 128);
                    this.graphics.drawImage(this.imageCache[0], 128 - this.imageCache[0].getWidth() >> 1,
                            128 - this.imageCache[0].getHeight() >> 1, 0);
                }
                break;
            case PHASE_TITLE:
                this.graphics.setClip(0, 0, 128, 128);
                this.drawTitleScreen(this.animFrame);
                break;
            case PHASE_MENU:
                this.drawTitleScreen(this.animFrame);
                this.drawMenuCursor();
                break;
            case PHASE_PLAYING:
            case PHASE_PAUSE:
            case PHASE_BOSS: {
                int[] clip = this.saveClip();
                // The play area is the top 112 px, and the HUD fills the bottom 16.
                this.graphics.setClip(0, 0, 128, 112);
                // For shipIndex 1, bombTimer above 18 alternates white and black, and 11..18
                // stays black. For shipIndex 0, three of every four values are black.
                if (this.bombTimer > 10 && this.shipIndex == 1) {
                    if (this.bombTimer > 18 && (this.bombTimer & 1) == 0) {
                        this.graphics.setColor(-1);
                    } else {
                        this.graphics.setColor(0);
                    }

                    this.flashing = true;
                    this.graphics.fillRect(0, 0, 128, 112);
                } else if (this.bombTimer > 0 && (this.bombTimer & 3) < 3 && this.shipIndex == 0) {
                    this.graphics.setColor(0);
                    this.flashing = true;
                    this.graphics.fillRect(0, 0, 128, 112);
                } else {
                    this.flashing = false;
                    this.drawMap();
                }

                // Draw order, back to front: enemies, layer-8 effects, boss parts, enemy shots,
                // player shots, missiles, player, items, explosions.
                this.drawObjects(1);
                this.drawObjects(8);
                if (this.paintedPhase == PHASE_BOSS) {
                    this.drawBossParts();
                }

                this.drawObjects(2);
                this.drawObjects(3);
                this.drawObjects(7);
                // After a respawn the player is hidden for the first 6 ticks, then shown on even
                // ticks until blinkTimer reaches 0.
                if (this.blinkTimer > 0) {
                    if (this.blinkTimer <= 29 && (this.blinkTimer & 1) == 0) {
                        this.drawPlayer();
                    }
                } else {
                    this.drawPlayer();
                }

                this.drawObjects(5);
                this.drawObjects(4);
                this.restoreClip(clip);
                this.drawHud();
                if (this.paintedPhase == PHASE_PAUSE) {
                    if (this.imageCache[0] == null) {
                        try {
                            this.imageCache[0] = Image.createImage("/title3.png");
                        } catch (Exception e) {
                        }
                    }

                    // Pause panel: the image's middle section is drawn under a header strip cut
                    // from the image's rows 75 to 89, both centred in the play area.
                    int x = 128 - this.imageCache[0].getWidth() >> 1;
                    int y = 112 - this.imageCache[0].getHeight() >> 1;
                    this.drawClippedImage(this.imageCache[0], 0, 15, this.imageCache[0].getWidth(),
                            this.imageCache[0].getHeight() - 30, x, y + 15);
                    this.drawClippedImage(this.imageCache[0], 0, 75, this.imageCache[0].getWidth(), 15, x, y);

                    if ((this.frameCount & 3) < 2) {
                        this.graphics.setColor(255);
                    } else {
                        this.graphics.setColor(16777215);
                    }

                    int offset = 0;
                    if ((this.frameCount & 3) >= 2) {
                        offset = 1;
                    }

                    // corner brackets around the selected entry
                    int base = this.cursorIndex << 2;
                    this.graphics.drawLine(this.pauseCursorBoxes[base] - offset + x, this.pauseCursorBoxes[base + 1] - offset + y,
                            this.pauseCursorBoxes[base] + 8 - offset + x, this.pauseCursorBoxes[base + 1] - offset + y);
                    this.graphics.drawLine(this.pauseCursorBoxes[base] - offset + x, this.pauseCursorBoxes[base + 1] - offset + y,
                            this.pauseCursorBoxes[base] - offset + x, this.pauseCursorBoxes[base + 1] - offset + 4 + y);
                    this.graphics.drawLine(this.pauseCursorBoxes[base + 2] + offset + x, this.pauseCursorBoxes[base + 3] + offset + y,
                            this.pauseCursorBoxes[base + 2] - 8 + offset + x, this.pauseCursorBoxes[base + 3] + offset + y);
                    this.graphics.drawLine(this.pauseCursorBoxes[base + 2] + offset + x, this.pauseCursorBoxes[base + 3] + offset + y,
                            this.pauseCursorBoxes[base + 2] + offset + x, this.pauseCursorBoxes[base + 3] - 4 + offset + y);
                }

                if (this.paintedPhase == PHASE_PLAYING && this.missionTicks <= 12) {
                    this.graphics.setClip(0, 0, 128, 128);
                    this.graphics.setColor(0);
                    // The bars shrink from 64 pixels each, covering the whole screen, to 0 over 12
                    // ticks; missionTicks 6 gives 32.
                    int barHeight = (12 - this.missionTicks) * 64 / 12;
                    this.graphics.fillRect(0, 0, 128, barHeight);
                    this.graphics.fillRect(0, 128 - barHeight, 128, barHeight);
                    this.graphics.setColor(-1);
                    // numbers covers missionIndex 0..2; missionIndex 3 has its own title.
                    String[] numbers = new String[]{"1", "2", "3"};
                    String title;
                    if (this.missionIndex == 3) {
                        title = "Final Mission";
                    } else {
                        title = new StringBuffer("Mission ").append(numbers[this.missionIndex]).toString();
                    }

                    drawAnchoredString(title, 64, 48, 4);
                    this.markDirty(-1);
                }
                break;
            }
            case PHASE_SELECT:
                this.drawSelectScreen();
                break;
            case 8:
                this.drawDialog("About", "CopyRight \nAcme Game Studio ");
                break;
            case 9:
                this.drawDialog("help",
                        "With the development on the earth, resources are running out. People have united and stared to looking for new energy sources in the universe. In the year UC 01, rare nuclear resources was found on Mars. People began to build base on Mars. Emigration to Mars has also begun from then. On 15th, Feb, UC 45, immigrants on Mars announced their independence from the earth community. On 17th, Feb, UC 47, earth alliance declared war to Mars, which was called the First Universe War. Immigrants on Mars has built a fortress on one of the secondary planet of Mars. Earth alliance deployed their elites troop to infiltrate the fortress, preparing to launch a sudden strike.\n\nControls\uff1a\nleft soft key\uff1aGame Menu\uff1b\nkey up/2\uff1aUP\uff1b\nkey down/8\uff1aDOWN\uff1b\nkey left/4\uff1aLEFT\uff1b\nkey right/6\uff1aRIGHT\uff1b\nkey 5\uff1a\nBOMB\uff1b\nkey 9\uff1aChange Body\uff1b\nkey 3\uff1aChange Direction\uff08Robot\uff09\u3002");
                break;
            case 13:
                // Mission end: the bars close in over 16 ticks, and animFrame 8 gives 32 px each.
                if (this.animFrame <= 16) {
                    int barHeight = 64 * this.animFrame / 16;
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, 128, barHeight);
                    this.graphics.fillRect(0, 128 - barHeight, 128, barHeight);
                }
                break;
            case 14:
                this.drawCongratulations();
                break;
            case PHASE_DEAD:
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 128, 128);
                this.graphics.setColor(16711680);
                drawAnchoredString("Mission Failed", 64, 128 - this.fontHeight >> 1, 4);
                this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
                break;
            case 19:
                this.drawOptionMenu(false);
                break;
            case 20:
                this.drawOptionMenu(true);
                break;
            default:
                break;
        }

        if (this.transition != 0) {
            this.animateTransition();
        }
    }

   /**
    * Title at the top centre, a frame over the play area, text wrapped to 120 px starting at line
    * textTop, and the two corner labels.
    */
   private void drawDialog(String title, String text) {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 128, 128);
      this.graphics.setColor(16777215);
      this.graphics.drawString(title, 128 - this.font.stringWidth(title) >> 1, 0, 0);
      this.graphics.drawRect(0, 0, 127, 111);
      this.drawTextBox(text, this.textTop, 4, 14, 120, 94);
      this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
      this.graphics.drawImage(this.hudImages[2], 115, 128 - this.hudImages[1].getHeight(), 0);
   }

   /**
    * Runs on the UI thread. The arrow codes and number keys 2, 4, 6 and 8 set direction flags, and
    * keyCode is set last for update to consume on its next tick.
    */
   public final void keyPressed(int key) {
      this.heldKey = key;
      switch(this.heldKey) {
      case -4:
      case KEY_NUM6:
         this.dirPressed[3] = true;
         break;
      case -3:
      case KEY_NUM4:
         this.dirPressed[2] = true;
         break;
      case -2:
      case KEY_NUM8:
         this.dirPressed[1] = true;
         break;
      case -1:
      case KEY_NUM2:
         this.dirPressed[0] = true;
      }

      this.keyCode = key;
   }

   /**
    * Clears the direction flag. heldKey itself is cleared by update on its next tick, when it sees
    * keyReleased.
    */
   public final void keyReleased(int key) {
      switch(key) {
      case -4:
      case KEY_NUM6:
         this.dirPressed[3] = false;
         break;
      case -3:
      case KEY_NUM4:
         this.dirPressed[2] = false;
         break;
      case -2:
      case KEY_NUM8:
         this.dirPressed[1] = false;
         break;
      case -1:
      case KEY_NUM2:
         this.dirPressed[0] = false;
      }

      this.keyReleased = true;
   }

   /**
    * Draws the x2 by y2 region of img that starts at (x1, y1) onto (x, y). The clip is set to the
    * destination and the image is shifted so the region lands there.
    */
   private void drawClippedImage(Image img, int x1, int y1, int x2, int y2, int x, int y) {
      int[] clip = this.saveClip();
      this.graphics.setClip(x, y, x2, y2);
      this.graphics.drawImage(img, x - x1, y - y1, 0);
      this.restoreClip(clip);
   }

   /**
    * Digit d is cut from hudImages[0] at x 7*d, so 305 draws the digits 3, 0 and 5 at x, x+7 and
    * x+14.
    */
   private void drawNumber(int value, int x, int y) {
      String s = Integer.toString(value);

      for(int i = 0; i < s.length(); ++i) {
         int w = s.charAt(i) - 48;
         this.drawClippedImage(this.hudImages[0], 7 * w, 0, 7, 8, x + i * 7, y);
      }

   }

   private void setScore(int newScore) {
      // Caps the score at 99999999, the most that eight digits show.
      if(newScore > 99999999) {
         newScore = 99999999;
      }

      // one bonus for every 100000 points crossed
      // The count rises by at most one per call, so a jump from 95000 to 210000 adds a single
      // bonus.
      if(newScore > this.score && this.score / 100000 < newScore / 100000) {
         ++this.spareShips;
         this.markDirty(2);
      }

      this.score = newScore;
      this.markDirty(0);
   }

   /**
    * Every award adds 100 per difficulty level, so 200 points on hard become 400.
    */
   private void addScore(int points) {
      this.setScore(this.score + points + 100 * this.difficulty);
   }

   /**
    * A negative element marks every HUD element.
    */
   private void markDirty(int element) {
      if(element < 0) {
         for(int j = 0; j < this.hudDirty.length; ++j) {
            this.hudDirty[j] = true;
         }
      } else {
         this.hudDirty[element] = true;
      }

   }

   /**
    * Repaints the bar background only when some hudDirty flag is set. The score and its icon are
    * drawn every frame, other fields only on a full redraw or when their own flag is set, and all
    * flags are cleared at the end.
    */
   private void drawHud() {
      boolean redrawAll = false;

      for(int i = 0; i < 6; ++i) {
         if(this.hudDirty[i]) {
            this.graphics.setClip(0, 0, 128, 128);
            redrawAll = true;
            this.graphics.setColor(13500418);
            this.graphics.fillRect(0, 112, 128, 16);
            this.graphics.setColor(0);
            this.graphics.drawLine(0, 112, 128, 112);
            this.graphics.setColor(11184810);
            this.graphics.drawLine(0, 113, 128, 113);
            this.graphics.fillRect(11, 114, 4, 14);
            this.graphics.fillRect(74, 114, 4, 14);
            this.graphics.fillRect(108, 114, 4, 14);
            this.graphics.drawRect(16, 115, 12, 12);
            this.graphics.drawRect(88, 115, 12, 12);
            this.graphics.fillRect(31, 114, 42, 14);
            this.graphics.fillRect(28, 116, 3, 10);
            this.graphics.setColor(0);
            this.graphics.fillRect(12, 114, 2, 14);
            this.graphics.fillRect(75, 114, 2, 14);
            this.graphics.fillRect(109, 114, 2, 14);
            this.graphics.fillRect(17, 116, 11, 11);
            this.graphics.fillRect(89, 116, 11, 11);
            this.graphics.drawLine(27, 117, 31, 117);
            this.graphics.drawLine(27, 124, 31, 124);
            break;
         }
      }

      if(redrawAll || this.hullDirty) {
         this.drawEnergyBar(32, 115, 40, 5);
         this.hullDirty = false;
      }

      // The timer bar redraws every frame while formCooldown is not negative.
      if(redrawAll || this.formCooldown >= 0) {
         this.drawTimerBar(32, 121, 40, 6);
      }

      this.drawImageWithTransform(this.hudImages[3], 70, 1, 0);
      this.drawNumber(this.score, 82, 3);
      if(redrawAll || this.hudDirty[2]) {
         // Spare ships show as at most 9, since the box holds one digit.
         this.drawNumber(this.spareShips > 9?9:this.spareShips, 18, 117);
      }

      if(redrawAll || this.hudDirty[1]) {
         this.drawNumber(this.bombs, 90, 117);
      }

      if(redrawAll || this.hudDirty[4]) {
         this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
         if(this.phase == PHASE_PAUSE) {
            this.graphics.drawImage(this.hudImages[2], 115, 128 - this.hudImages[1].getHeight(), 0);
         }
      }

      for(int j = 0; j < 6; ++j) {
         this.hudDirty[j] = false;
      }

   }

   /**
    * Drops the title images if present, loads the two select images and draws a pulsing grid, a
    * highlight over the chosen ship, mirrored frame pieces, three ship icons, the animated player
    * with its pop effect, and six sample shots. It reinitialises the first slots of pool layers 1,
    * 2 and 4 each frame to draw these.
    */
   private final void drawSelectScreen() {
      if(this.imageCache[2] != null) {
         for(int j = 0; j < 6; ++j) {
            this.imageCache[j] = null;
         }
      }

      int y;
      if(this.imageCache[0] == null) {
         try {
            this.imageCache[0] = Image.createImage("/select0.png");
            this.imageCache[1] = Image.createImage("/select1.png");
         } catch (Exception ignored) {
         }
      }

      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 128, 128);
      int color;
      // An 8-frame pulse over the ship's three selectColors entries: first, second, third, second,
      // two frames each.
      if((this.frameCount & 7) < 2) {
         color = this.selectColors[this.shipIndex * 3];
         this.graphics.setColor(color);
      } else if((this.frameCount & 7) < 4) {
         color = this.selectColors[this.shipIndex * 3 + 1];
         this.graphics.setColor(color);
      } else if((this.frameCount & 7) < 6) {
         color = this.selectColors[this.shipIndex * 3 + 2];
         this.graphics.setColor(color);
      } else {
         color = this.selectColors[this.shipIndex * 3 + 1];
         this.graphics.setColor(color);
      }

      for(y = 0; y < 20; ++y) {
         this.graphics.drawLine(0, y * 12, 128, y * 12);
         this.graphics.drawLine(y * 12, 0, y * 12, 128);
      }

      this.graphics.setColor(7929995);
      this.graphics.fillRect(0, 8, 128, 17);
      this.graphics.setColor(15224063);
      this.graphics.drawLine(0, 7, 128, 7);
      this.graphics.drawLine(0, 25, 128, 25);
      // The highlight sits at x 13, 49 or 85 for ships 0 to 2.
      this.graphics.fillRect(13 + this.shipIndex * 36, 8, 30, 17);
      this.graphics.drawImage(this.imageCache[1], 0, 31, 0);
      this.drawImageWithTransform(this.imageCache[1], 0, 31 + this.imageCache[1].getHeight(), 2);
      this.drawImageWithTransform(this.imageCache[1], 128 - this.imageCache[1].getWidth(), 31, 1);
      this.drawImageWithTransform(this.imageCache[1], 128 - this.imageCache[1].getWidth(), 31 + this.imageCache[1].getHeight(), 3);
      this.graphics.drawImage(this.imageCache[0], 15, 48, 0);
      this.drawImageWithTransform(this.imageCache[0], 15, 48 + this.imageCache[0].getHeight(), 2);
      this.drawImageWithTransform(this.imageCache[0], 15 + this.imageCache[0].getWidth(), 48, 1);
      this.drawImageWithTransform(this.imageCache[0], 15 + this.imageCache[0].getWidth(), 48 + this.imageCache[0].getHeight(), 3);
      Sprite[] sprites = this.spriteGrid[1];
      sprites[0].initFromSpriteTables(0, 28, 16, 0, 0, 1);
      sprites[1].initFromSpriteTables(2, 64, 16, 0, 0, 1);
      sprites[2].initFromSpriteTables(4, 100, 16, 0, 0, 1);
      sprites[0].paint(this.directGraphics, this.scrollY);
      sprites[1].paint(this.directGraphics, this.scrollY);
      sprites[2].paint(this.directGraphics, this.scrollY);
      // In each 32-frame cycle the player shows frame shipIndex * 2 for 15 frames and the next
      // frame for 17.
      int playerFrame = (this.frameCount & 31) < 15?this.shipIndex << 1:(this.shipIndex << 1) + 1;
      this.player.initFromSpriteTables(playerFrame, 64, 64, 0, 0, 1);
      this.player.setCenter(40, this.scrollY + 70);
      this.player.paint(this.directGraphics, this.scrollY);
      (sprites = this.spriteGrid[4])[0].initFromSpriteTables(18, 45, this.scrollY, 0, 0, 0);
      sprites[0].setCenter(40, this.scrollY + 70);
      // The pop effect plays frames 0 to 3 at ticks 13 to 16, and again across ticks 30, 31, 0 and
      // 1, matching the player's frame swaps at 15 and 0.
      if((this.frameCount & 31) >= 13 && (this.frameCount & 31) < 17) {
         sprites[0].setFrameIndex((this.frameCount & 31) - 13);
         sprites[0].paint(this.directGraphics, this.scrollY);
      } else if((this.frameCount & 31) >= 30 || (this.frameCount & 31) < 2) {
         if((this.frameCount & 31) >= 30) {
            sprites[0].setFrameIndex((this.frameCount & 31) - 30);
         } else {
            sprites[0].setFrameIndex((this.frameCount & 31) + 2);
         }

         sprites[0].paint(this.directGraphics, this.scrollY);
      }

      sprites = this.spriteGrid[2];

      for(y = 0; y < 6; ++y) {
         sprites[y].initFromSpriteTables(22 + this.shipIndex, 0, 0, 0, 0, 1);
         // selectShotPositions holds 12 bytes per ship, an x, y pair for each of the six sprites. x
         // alternates between +0 and +8 every two frames.
         sprites[y].setCenter(this.selectShotPositions[(y << 1) + this.shipIndex * 12] + ((this.frameCount & 3) < 2?0:8), this.selectShotPositions[(y << 1) + 1 + this.shipIndex * 12]);
         if(this.shipIndex == 2) {
            if(y == 0) {
               sprites[y].setFrameIndex(1);
            } else if(y == 3) {
               sprites[y].setFrameIndex(1);
               sprites[y].setTransform(2);
            } else if(y == 4) {
               sprites[y].setFrameIndex(1);
               sprites[y].setTransform(2);
            } else if(y == 5) {
               sprites[y].setTransform(5);
            }
         } else {
            sprites[y].setTransform(0);
         }

         sprites[y].paint(this.directGraphics, this.scrollY);
      }

      this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
      this.graphics.drawImage(this.hudImages[2], 115, 128 - this.hudImages[1].getHeight(), 0);
   }

   private void drawTimerBar(int x, int y, int width, int height) {
      // Integer form of (15 - formCooldown) * (width - 2) / 15, since 3840 is 15 << 8. With width 40,
      // formCooldown 0 fills all 38 inner pixels. With formCooldown 5 it gives 2560 * 9728 / 3840 =
      // 6485, and 6485 >> 8 = 25.
      int fill = (15 - this.formCooldown << 8) * (width - 2 << 8) / 3840 >> 8;
      this.graphics.setColor(0);
      this.graphics.fillRect(x, y, width, height);
      this.graphics.setColor(11141375);
      this.graphics.fillRect(x + 1, y + 1, fill, height - 2);
      this.graphics.setColor(16777215);
      this.graphics.drawLine(x + 2, y + 2, x + fill, y + 2);
      this.graphics.setColor(16755455);
      this.graphics.drawLine(x + 2, y + 3, x + fill, y + 3);
   }

   private void drawEnergyBar(int x, int y, int width, int height) {
      // Integer form of life * (width - 2) / maxHull[shipIndex]. With width 40 on ship
      // 0, life 7 gives 112 * 608 / 240 = 283, and 283 >> 4 = 17. life 15 fills all
      // 38.
      int fill = (this.player.life << 4) * (width - 2 << 4) / (this.maxHull[this.shipIndex] << 4) >> 4;
      this.graphics.setColor(0);
      this.graphics.fillRect(x, y, width, height);
      this.graphics.setColor(16776960);
      this.graphics.fillRect(x + 1, y + 1, fill, height - 2 >> 1);
      this.graphics.setColor(16711680);
      this.graphics.fillRect(x + 1, y + 1 + (height - 2 >> 1), fill, height - 2 - (height - 2 >> 1));
   }

   /**
    * Converts a point to a map cell by adding scrollX, dividing by 16 and using mapWidth as the
    * row stride. Points at y 0 or less, or at the map height or more, count as open. With scrollX
    * 40, x 30 and y 50 it reads cell (4, 3).
    */
   private boolean isBlocked(int x, int y) {
      return y > 0 && y < this.mapRows << 4 && this.solid[(this.scrollX + x >> 4) + (y >> 4) * this.mapWidth];
   }

   // snaps the sprite so that its bottom edge lies on the next tile boundary
   private static void alignActor(Sprite s) {
      // posY 20 with height 12 gives (32>>4<<4) + 16 - 12 = 36, putting the bottom edge at 48.
      s.posY = (s.posY + s.height >> 4 << 4) + 16 - s.height;
   }

   /**
    * Jumps up to 63 px toward the screen centre on each axis. It retries recursively while the
    * sprite overlaps the player or lies outside the view.
    */
   private void relocate(Sprite actor) {
      if(actor.getCenterX() < 64) {
         actor.posX += this.nextRandomByte() >> 2;
      } else {
         actor.posX -= this.nextRandomByte() >> 2;
      }

      if(actor.getCenterY() < this.scrollY + 56) {
         actor.posY += this.nextRandomByte() >> 2;
      } else {
         actor.posY -= this.nextRandomByte() >> 2;
      }

      if(actor.overlaps(this.player) || actor.isOffScreenClip(this.scrollY, 112)) {
         this.relocate(actor);
      }

   }

   /**
    * Probes 3 px beyond the leading edge in the direction of motion, testing x before y. A sprite
    * that is not moving never hits.
    */
   private boolean hitsWall(Sprite actor) {
      if(actor.velocityX > 0 && this.isBlocked(actor.posX + actor.width + 3, actor.getCenterY())) {
         return true;
      } else if(actor.velocityX < 0 && this.isBlocked(actor.posX - 3, actor.getCenterY())) {
         return true;
      } else if(actor.velocityY > 0 && this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 3)) {
         return true;
      } else {
         return actor.velocityY < 0 && this.isBlocked(actor.getCenterX(), actor.posY - 3);
      }
   }

   /**
    * Turns a blocked sprite 90 degrees at speed 3, choosing the side by probing nearby walls. It
    * repeats while the new direction is also blocked.
    */
   private void updateDirection(Sprite actor) {
      if(actor.velocityX > 0) {
         actor.velocityX = 0;
         if(!this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 3) && (actor.posY + actor.height + 19 > this.mapRows || !this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 19) || !this.isBlocked(actor.posX + actor.width + 3, actor.posY + actor.height + 19)) && (actor.posY + actor.height + 35 > this.mapRows || !this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 35) || !this.isBlocked(actor.posX + actor.width + 3, actor.posY + actor.height + 35)) && (actor.posY < 3 || this.isBlocked(actor.getCenterX(), actor.posY - 3))) {
            actor.velocityY = 3;
         } else {
            actor.velocityY = -3;
         }
      } else if(actor.velocityX < 0) {
         actor.velocityX = 0;
         if(!this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 3) && (actor.posY + actor.height + 19 > this.mapRows || !this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 19) || !this.isBlocked(actor.posX - 3, actor.posY + actor.height + 19)) && (actor.posY + actor.height + 35 > this.mapRows || !this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 35) || !this.isBlocked(actor.posX - 3, actor.posY + actor.height + 35)) && (actor.posY < 3 || this.isBlocked(actor.getCenterX(), actor.posY - 3))) {
            actor.velocityY = 3;
         } else {
            actor.velocityY = -3;
         }
      } else if(actor.velocityY > 0) {
         actor.velocityY = 0;
         if(actor.posX >= 3 && this.isBlocked(actor.posX - 3, actor.getCenterY()) || actor.posX >= 19 && this.isBlocked(actor.posX - 19, actor.getCenterY()) && this.isBlocked(actor.posX - 19, actor.posY + actor.height + 3) || actor.posX >= 35 && this.isBlocked(actor.posX - 35, actor.getCenterY()) && this.isBlocked(actor.posX - 35, actor.posY + actor.height + 3) || !this.isBlocked(actor.posX + actor.width + 3, actor.getCenterY())) {
            actor.velocityX = 3;
         } else {
            actor.velocityX = -3;
         }
      } else if(actor.velocityY < 0) {
         actor.velocityY = 0;
         if(actor.posX >= 3 && this.isBlocked(actor.posX - 3, actor.getCenterY()) || actor.posX >= 19 && this.isBlocked(actor.posX - 19, actor.getCenterY()) && this.isBlocked(actor.posX - 19, actor.posY - 3) || actor.posX >= 35 && this.isBlocked(actor.posX - 35, actor.getCenterY()) && this.isBlocked(actor.posX - 35, actor.posY - 3) || !this.isBlocked(actor.posX + actor.width + 3, actor.getCenterY())) {
            actor.velocityX = 3;
         } else {
            actor.velocityX = -3;
         }
      }

      if(this.hitsWall(actor)) {
         this.updateDirection(actor);
      }

   }

   /**
    * Puts the boss at x scrollX+132 and y 10, then lowers it onto the bossCells area.
    */
   private void placeBoss() {
      this.boss.posY = 10;
      this.boss.posX = this.scrollX + 128 + 4;

      // Steps down one tile at a time from y 10. It stops at the first row where both bossCells
      // probes are set, and the loop has no other exit.
      while(!this.isGroundBelow()) {
         this.boss.posY += 16;
      }

   }

   /**
    * True when bossCells is set at boss x+11 for both y+8 and y+36.
    */
   private boolean isGroundBelow() {
      return this.bossCells[(this.scrollX + this.boss.posX + 11 >> 4) + (this.boss.posY + 8 >> 4) * this.mapWidth] && this.bossCells[(this.scrollX + this.boss.posX + 11 >> 4) + (this.boss.posY + 36 >> 4) * this.mapWidth];
   }

   /**
    * Checks bossCells for a second-boss move. Mode 0 tests the left edge and mode 1 the right
    * edge, both at y+8 and y+32. Mode 2 tests the top row and mode 3 the row two heights below,
    * both at x+11 and x+42. Positions within 5 px of the top or too near the map bottom always
    * fail.
    */
   private boolean canPass(int mode, int x, int y) {
      if(y <= 5 || y + (this.boss.height << 1) + 4 >= this.mapRows << 4) {
         return false;
      } else {
         switch(mode) {
         case 0:
            return this.bossCells[(this.scrollX + x >> 4) + (y + 8 >> 4) * this.mapWidth] && this.bossCells[(this.scrollX + x >> 4) + (y + 32 >> 4) * this.mapWidth];
         case 1:
            return this.bossCells[(this.scrollX + x + this.boss.width >> 4) + (y + 8 >> 4) * this.mapWidth] && this.bossCells[(this.scrollX + x + this.boss.width >> 4) + (y + 32 >> 4) * this.mapWidth];
         case 2:
            return this.bossCells[(this.scrollX + x + 11 >> 4) + (y >> 4) * this.mapWidth] && this.bossCells[(this.scrollX + x + 42 >> 4) + (y >> 4) * this.mapWidth];
         case 3:
            return this.bossCells[(this.scrollX + x + 11 >> 4) + (y + (this.boss.height << 1) >> 4) * this.mapWidth] && this.bossCells[(this.scrollX + x + 42 >> 4) + (y + (this.boss.height << 1) >> 4) * this.mapWidth];
         default:
            return false;
         }
      }
   }

   /**
    * Looks for a horizontal opening by testing canPass mode 0 (mode argument 0) or mode 1 at up to
    * mapRows-1 positions 4 px apart, upward for dir 2 and downward for dir 3.
    */
   private boolean checkPath(int dir, int mode) {
      switch(dir) {
      case 2:
         if(mode == 1) {
            for(int j = 0; j < this.mapRows - 1; ++j) {
               if(this.canPass(1, this.boss.posX, this.boss.posY - (j << 2))) {
                  return true;
               }
            }
         } else {
            for(int k = 0; k < this.mapRows - 1; ++k) {
               if(this.canPass(0, this.boss.posX, this.boss.posY - (k << 2))) {
                  return true;
               }
            }
         }
         break;
      case 3:
         if(mode == 1) {
            for(int l = 0; l < this.mapRows - 1; ++l) {
               if(this.canPass(1, this.boss.posX, this.boss.posY + (l << 2))) {
                  return true;
               }
            }
         } else {
            for(int i1 = 0; i1 < this.mapRows - 1; ++i1) {
               if(this.canPass(0, this.boss.posX, this.boss.posY + (i1 << 2))) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Returns the part slot holding actor, or -1 when actor is not a live boss part slot.
    */
   private int indexOfBossPart(Sprite actor) {
      Sprite[] actors = this.spriteGrid[6];

      for(int i = 0; i < this.spriteCounts[6]; ++i) {
         if(actor == actors[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Called by the platform during repaint. graphics and directGraphics are valid only for this
    * call and are cleared afterwards, so drawing must stay inside it.
    */
   public final void paint(Graphics g) {
      this.graphics = g;
      this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
      this.graphics.setFont(this.font);
      if(this.loading) {
         this.drawLoadingScreen();
      } else {
         this.paintScreen();
      }

      this.directGraphics = null;
      this.graphics = null;
   }

   // packs a 0xRRGGBB colour into a 16-bit 4444 pixel value
   private static short toColor4444(int rgb) {
      return (short)((rgb & 0xf00000) >> 12 | (rgb & 0xf000) >> 8 | (rgb & 0xf0) >> 4 | (rgb & 0xf000) >> 16);
   }

   /**
    * When the canvas is hidden, held directions are cleared and a running game is paused with the
    * cursor on its first item.
    */
   public final void hideNotify() {
      for(int i = 0; i <= 3; ++i) {
         this.dirPressed[i] = false;
      }

      if(this.phase == PHASE_PLAYING || this.phase == PHASE_BOSS) {
         this.cursorIndex = 0;
         this.pushPhase(PHASE_PAUSE);
         this.markDirty(4);
      }

   }

   // anchor bits: 1 right, 4 horizontal centre, 2 bottom, 8 vertical centre
   private void drawAnchoredString(String s, int x, int y, int anchor) {
      int stringWidth = this.font.stringWidth(s);
      if((anchor & 1) != 0) {
         x -= stringWidth;
      } else if((anchor & 4) != 0) {
         x -= stringWidth >> 1;
      }

      if((anchor & 2) != 0) {
         y -= this.fontHeight - 1;
      } else if((anchor & 8) != 0) {
         y -= (this.fontHeight >> 1) - 1;
      }

      this.graphics.drawString(s, x, y, 0);
   }
}
