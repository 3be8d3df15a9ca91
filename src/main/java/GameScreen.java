/*
 * Runs the play screen of a tile-based MIDP adventure. It loads maps, collision data and spawn
 * lists from resources, and turns key presses into a held-key bit mask and movement intent. On
 * each fixed tick it moves the hero, runs monsters, picks up items and checks floor edges and cave
 * entrances. A static gameState integer selects the mode; tick, handleInput and paint all branch
 * on it, and startBattle, endBattle, checkKarma, die and the dialog code switch between modes.
 * Characters, world items, gates and spawn points live in packed int arrays behind small bit-field
 * accessors, and saveGame and loadGame copy them byte by byte into one record. A dialog shown as a
 * text box pauses tick and takes over input until it is paged through or times out, and may then
 * run a numbered action in runCallback that advances the quest.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * enter calls Scene's version first; stop, resume, quit and restartGame run Scene's versions after
 * their own work.
 */
public class GameScreen extends Scene {
    /**
     * Set by checkKarma each time a character is struck down; tick turns it into a one-off dialog
     * with string 54 the next time no text-box dialog is open.
     */
    public boolean hintPending = false;
    /**
     * Top-left of the hero on screen, written by drawHero each frame; collideCharacters copies it
     * as the spark position when character 16 strikes back.
     */
    public int heroScreenX = 0;
    public int heroScreenY = 0;
    /**
     * Counts characters struck down with item 0. checkKarma raises statusLevel when this reaches 1
     * and again at 3. loadGame rebuilds it from statusLevel (1 gives 1, 2 or more gives 4), so a
     * loaded status 1 needs two more kills to reach 3, and status 2 starts past both thresholds.
     */
    public int damageLevel = 0;
    /**
     * Hit points, at most 8: runCallback(6) refills to 8, the state 10 ending in paint adds 2
     * capped at 8, and die runs at 0 or below. The value also picks the digit cell from
     * numbersImg.
     */
    public int health = 8;
    /**
     * 0, 1 or 2, raised by checkKarma; it is the frame column in karma.png and is added to each
     * monster's group size.
     */
    public int statusLevel = 0;
    /**
     * Handed out by runCallback and shown in the inventory; in battle it is also the range of
     * damage the hero deals (random % potions) and shortens the chase timer when facing right.
     */
    public int potions = 4;
    public boolean paused = false;
    /**
     * True from a fire press until fire is released or monsterTickCount clears it;
     * collideCharacters only trades or strikes while it is set, and drawHero switches to attack
     * frames.
     */
    public boolean attacking = false;
    /**
     * Battle flag set when the hero is caught by a monster: while set, each further contact costs
     * health and paint blinks the hero; it clears once lastActionTime passes.
     */
    public boolean chasing = false;
    /**
     * saveGame writes nothing while this is false; death and the ending clear it, and new games
     * set it.
     */
    public boolean hasSave = true;
    public static final byte[] monsterWidths = new byte[]{12, 14, 16, 18};
    public static final byte[] monsterHeights = new byte[]{12, 16, 18, 20};
    public static final byte[] monsterSpeeds = new byte[]{1, 1, 2, 2};
    public static final byte[] monsterHealth = new byte[]{3, 4, 5, 6};
    public static final byte[] monsterAnimDurations = new byte[]{4, 3, 2, 1};
    /**
     * Inventory of 12 slots holding item ids 0-14, with 15 meaning empty; loadGame and restartGame
     * fill every slot with 15 before adding items.
     */
    public int[] slotItems = new int[12];
    /**
     * Index into slotItems of the item fire uses; selectItem and addItem move it.
     */
    public int selectedSlot;
    public int spareCounter = 0;
    public static Random rng;
    /**
     * Set while a key auto-repeats and cleared on release, so a held key cannot page through
     * dialog lines.
     */
    public boolean inputBlocked = false;
    public String[] dialogLines = null;
    /**
     * The line whose wrapping is cached in wrappedLines; drawDialog compares it by reference and
     * rewraps only when a different String object is shown.
     */
    private String lastDialogLine;
    private Vector wrappedLines = new Vector();
    /**
     * When true the dialog shows only as a small icon above dialogAnchor and play continues; when
     * false drawDialog draws a text box and tick pauses.
     */
    public boolean dialogNearPlayer = false;
    /**
     * World pixel position of the last character bumped, -1,-1 until one is.
     */
    public int[] dialogAnchor = new int[]{-1, -1};
    /**
     * Index of the dialog line shown; dialogScroll is the first wrapped line on the page, and
     * dialogLineCount is the wrapped count of the current line as last computed by drawDialog.
     */
    public int dialogIndex = 0;
    public int dialogScroll = 0;
    public int dialogLineCount = 0;
    private int linesPerPage = 3;
    /**
     * Direction of the page marker under the box; paging up turns it into an up arrow.
     */
    private boolean scrollArrowDown = true;
    /**
     * runCallback case run once when the dialog ends, by paging past its last line or by timing
     * out; 0 runs nothing.
     */
    public int dialogCallback = 0;
    /**
     * Time after which a single-line dialog that fits on one page closes by itself.
     */
    public long dialogDeadline;
    /**
     * Battle timer: the end of the current chase, and in state 10 the start of the final pose; die
     * also stamps it.
     */
    public long lastActionTime;
    public long lastHitTime;
    /**
     * Copied from tick's time argument once that is more than 3000 ahead of it.
     */
    public int playTime = 0;
    /**
     * Milliseconds gathered toward the next fixed step of tick; tickInterval, from ScreenMetrics,
     * is the step length.
     */
    public int tickAccum = 0;
    public int tickInterval = 0;
    /**
     * False during the intro and ending scroll, hiding the hero.
     */
    public boolean drawPlayer = true;
    /**
     * Pixels the intro or ending text rises per tick: 1 normally, 5 while down is held.
     */
    public int scrollStep = 1;
    /**
     * Height of the scroll-text window as a percentage of the screen height, centred vertically.
     */
    public int areaHeight = 60;
    /**
     * Screen y of the first scrolled line; tick lowers it by scrollStep.
     */
    public int textScrollY = 0;
    /**
     * Set by drawScrollText once the last line has left the window; tick then ends the intro or
     * ending.
     */
    public boolean scrollDone = false;
    public boolean introShown = false;
    public boolean endingShown = false;
    /**
     * Character last talked to; walking into the same one again shows nothing unless fire is used,
     * so its dialog does not repeat every tick.
     */
    public int lastTriggerId = -1;
    /**
     * Snapshot written by saveMapState and read back by restoreMapState and, during battle, by
     * saveGame.
     */
    public int savedCamX = 0;
    public int savedCamY = 0;
    public int savedMapW = 0;
    public int savedMapH = 0;
    public int savedLevelWidthPx = 0;
    public int savedLevelHeightPx = 0;
    public int savedPlayerX = 0;
    public int savedPlayerY = 0;
    public int savedFloor = 0;
    public int savedMaxFloors = 0;
    /**
     * Panel size in pixels from ScreenMetrics.
     */
    public int screenW;
    public int screenH;
    /**
     * Width in pixels of one floor, a cave map or the battle arena, depending on the mode.
     */
    public static int mapW;
    public int mapH;
    public static int tileW;
    public static int tileH;
    /**
     * Hero sprite cell size; characters 0-16 use the same size for collision and drawing.
     */
    public int spriteW;
    public int spriteH;
    /**
     * Current mode: 0 timed message then prevState, 1 floors loaded by loadOverworld, 9 cave with
     * a section offset, 6 battle from startBattle, 10 after every battle monster is gone, 7
     * inventory, 11 world map, 12 karma screen, 13 death screen, 2 game over handled by
     * updateGameOver.
     */
    public static int gameState;
    /**
     * Counter for the current screen: paint counts frames in state 0 and on the death screen,
     * updateGameOver adds elapsed milliseconds.
     */
    public int stateTimer;
    /**
     * Mode to return to after a message screen, a battle or the karma screen; restoreMapState also
     * uses it to reload a floor (1) or a cave (9).
     */
    public int prevState;
    public Image heroImg;
    public Image[] tileImgs;
    public Image itemsImg;
    public Image charsImg;
    public Image numbersImg;
    /**
     * Which image sheetCache[0] holds: 1 karma.png, 2 map.png, 3 monster sheets by level; a
     * mismatch makes the drawing code drop and reload it.
     */
    public byte loadedSheet = 0;
    /**
     * Large images loaded on demand; slot 0 is shared by karma.png, map.png and the level-0
     * monster sheet, slots 1-3 hold the other monster levels.
     */
    public Object[] sheetCache = new Object[]{null, null, null, null};
    /**
     * One int per world item: tile x in bits 16-31, tile y in bits 0-14, and bit 15 set once the
     * item is taken or held, which hides it. Example: tile (40, 7) is (40 << 16) + 7 = 2621447.
     */
    public static int[] itemSlots = new int[12];
    /**
     * Frame counter for the hero's blink while chasing, cycling through 1-20.
     */
    public int angerTicks = 0;
    /**
     * Tile positions of the two gate halves, packed as x << 16 | y.
     */
    public static int[] gatePositions = new int[2];
    /**
     * Pixels each gate half has slid, up to 12; drawGates moves it toward 12 while
     * levelTable[2][6] is 0 and down to 1 while it is 1.
     */
    public static int gateOpening = 0;
    public static int gateTick = 0;
    /**
     * paint draws the HUD and selected item only while this is set.
     */
    public boolean hudDirty = true;
    /**
     * Monster spawn points in pixels, x << 16 | y, grouped by kind in the order loadSetup sorted
     * them; -1 marks a point whose monster is live or defeated.
     */
    public static int[] spawnPositions;
    /**
     * Number of spawn points of each of the four kinds loadSetup found; saved and restored with
     * the game.
     */
    public static int[] spawnCounts = new int[]{0, 0, 0, 0};
    /**
     * Spawn index of the monster that started the current battle, -1 when none; endBattle and
     * saveGame move that spawn point away from the hero.
     */
    public static int pendingMonsterSlot = -1;
    /**
     * Gap left to the character the hero ran into, from collideCharacters; movePlayer steps by it
     * so the hero stops flush.
     */
    public int pushX = 0;
    public int pushY = 0;
    /**
     * Display names of characters 0-16 from string table entries 58-74; dialogs prefix lines with
     * them.
     */
    public String[] slotNames = new String[17];
    // per character/object: owner item (bits 28-31), x (16-27), hp (12-15), stage (8-11), y (0-7)
    public int[] slotData = new int[23];
    public final int slotCap = 15;
    /**
     * Extra sheet column for character 16, toggled by drawGates as the gates move.
     */
    public int wisemanFrame = 0;
    /**
     * A random entry is shown when a struck character survives.
     */
    public static final String[] hitExclamations = new String[]{"ow!", "uggh", "aarrgh", "ow!", "uggh", "aarrgh", "ow!", "uggh", "aaagh!"};
    public MapRenderer mapRenderer;
    public ScreenMetrics metrics;
    public static CollisionWorld collisionWorld;
    public byte[] collisionData;
    /**
     * Facing: 2 left, 4 up, 8 right, 16 down; picks hero frames and the probe direction for fire.
     */
    public int facingBits;
    /**
     * Walking frame, 0 or 1, flipped every 6 pixels walked (12 diagonally).
     */
    public int animPhase = 0;
    /**
     * Left by rectsOverlap: A is the OR, B the AND of the four corner outcodes of the last test.
     */
    public static int hitMaskA;
    public static int hitMaskB;
    /**
     * Top-left of the view within the current floor, cave section or arena, set by updateCamera.
     */
    public int cameraPixelX;
    public int cameraPixelY;
    public int reserved = 0;
    public long startTime = 0L;
    /**
     * Held horizontal direction, -1, 0 or 1; vertDir is the vertical one.
     */
    public int moveDir = 0;
    public int vertDir = 0;
    /**
     * Acceleration index into walkOffsets, 0-3; vertStep is the vertical one.
     */
    public int walkStep = 1;
    public int vertStep = 1;
    /**
     * Direction of a key just released, used for one more gliding step in movePlayer and then
     * cleared.
     */
    public int pendingMoveDir = 0;
    public int pendingVertDir = 0;
    /**
     * Pixels walked since the last frame flip.
     */
    public int distMoved = 0;
    /**
     * Pixels moved per tick for each step index; index 0 moves nothing, which is how
     * stopHorizontal and stopVertical halt motion.
     */
    public int[] walkOffsets = new int[]{0, 1, 2, 3};
    /**
     * One row per cave entrance: [0],[1] entrance tile, [2] cave file number (levelSpawns row +
     * 1), [3] column where this entrance's section starts in the cave map, [4],[5] exit tile, [6]
     * 1 when entry and exit are locked. Row 2's lock is changed by loadCave(2) and
     * runCallback(11); the last row's exit leads into row 2's cave.
     */
    public static int[][] levelTable = new int[][]{{5, 3, 1, 80, 84, 10, 0}, {25, 3, 1, 90, 94, 10, 0}, {75, 3, 2, 100, 104, 59, 1}, {24, 27, 1, 110, 114, 10, 0}, {57, 35, 1, 120, 124, 10, 0}, {77, 32, 1, 130, 134, 10, 0}, {12, 39, 1, 140, 144, 10, 0}, {34, 56, 1, 150, 154, 10, 0}, {72, 50, 1, 160, 164, 10, 0}, {105, 1, 3, 170, 190, 10, 0}};
    /**
     * Per cave file: [0],[1] arrival tile relative to the section, [2] entrance width and [3] exit
     * width, both in pixels.
     */
    public int[][] levelSpawns = new int[][]{{5, 9, 12, 36}, {4, 58, 24, 12}, {8, 12, 12, 12}};
    /**
     * levelTable row of the cave being walked, -1 on the floors.
     */
    public static int currentLevel = -1;
    /**
     * Counts ticks; attacking is cleared each time it passes 10.
     */
    public int monsterTickCount = 0;
    /**
     * 1-based floor; playerX spans all floors, floor n covering mapW*(n-1) up to mapW*n.
     */
    public static int currentFloor = 1;
    /**
     * Floor count: 4 on the floors, 1 in battle.
     */
    public int maxFloors = 4;
    /**
     * Hero position in pixels: across all floors on the overworld, including the section offset in
     * caves.
     */
    public int playerX = 0;
    public int playerY = 0;
    public int monsterFrame;
    /**
     * Gap left to the monster the hero touched, from collideMonsters, applied by movePlayer.
     */
    public int knockX = 0;
    public int knockY = 0;
    /**
     * Damage dealt to a monster by the last hit, 0 to potions - 1.
     */
    public int monsterRandom = 0;
    /**
     * Frame counter used by the karma screen and, in battle, by the rising damage digit.
     */
    public int karmaTicks = 0;
    /**
     * Karma sheet frame; also counts frames for the damage digit, and die sets it to 9.
     */
    public int animFrame = 0;
    /**
     * Level of the monster that started the battle; picks the kept sheet and narrows the arena
     * spawn bands.
     */
    public int battleLevel;
    public boolean firstBattle = true;
    /**
     * Set on reaching a cave entrance; handleInput ignores keys until the next release clears it,
     * so a held direction does not carry into the cave.
     */
    public boolean enteringCave = false;
    /**
     * Tile column read from setup.bin; in battle, reaching it ends the battle through tick.
     */
    public int exitColumn = 0;
    public int exitRow = 0;
    /**
     * Up to four live monsters near the hero, or the battle group; null slots are free.
     */
    public Monster[] monsters = new Monster[4];
    /**
     * Width of all floors together (maxFloors * mapW), or the arena size in battle; clamps the
     * hero's right and bottom edges.
     */
    public int levelWidthPx = 0;
    public int levelHeightPx = 0;
    /**
     * Sparks are drawn at hitFlashPos while set, up to 1 s after lastHitTime. hitFlashPos holds
     * two screen positions, x at 0 and 2, y at 1 and 3, with -1 meaning unused.
     */
    public boolean hitFlash = false;
    public int[] hitFlashPos = new int[]{-1, -1, -1, -1};
    /**
     * 13 by 12 tiles in pixels, the arena size startBattle uses; e.g. 12-pixel tiles give 156 by
     * 144.
     */
    public short tileScaleX = 0;
    public short tileScaleY = 0;
    /**
     * Once set, resume does not reload the saved game.
     */
    public boolean stateLoaded = false;
    /**
     * Set by quit so a later resume does not restart play.
     */
    public boolean exiting = false;
    /**
     * Lines of the intro or ending text from wrapText; null once scrolled past.
     */
    public char[][] wrappedText;
    /**
     * Time of the last key, or of a screen that counts as active; tick shows idle prompts from it.
     */
    public long lastInputTime;
    /**
     * Held keys: 2 up, 4 down, 8 left, 16 right, 32 fire, 128, 64, 256 and 512 the diagonal keys
     * 1, 3, 7 and 9, 1024 star, 2048 zero, 4096 pound.
     */
    private int keyMask;

    /**
     * Takes ScreenMetrics as its argument and caches its sizes. The tile images must be cut and
     * handed to mapRenderer, and collisionWorld created, before any level loads. Images, defaults
     * and the save check run only when collisions.bin loads, so a missing or empty collision file
     * leaves them unset.
     */
    public void enter(Object object) throws IOException {
        super.enter(object);
        this.metrics = (ScreenMetrics) object;
        tileW = this.metrics.getTileWidth();
        tileH = this.metrics.getTileHeight();
        this.screenW = this.metrics.getPanelWidth();
        this.screenH = this.metrics.getPanelHeight();
        this.spriteW = this.metrics.getSpriteWidth();
        this.spriteH = this.metrics.getSpriteHeight();
        this.tileScaleX = (short) (13 * tileW);
        this.tileScaleY = (short) (12 * tileH);
        this.linesPerPage = 3;
        this.tickInterval = this.metrics.getTickInterval();
        this.mapRenderer = new MapRenderer();
        rng = new Random();
        // Cuts 44 tiles from tiles.png, left to right then row by row (see splitImage).
        this.tileImgs = splitImage(Image.createImage("/tiles.png"), 0, 44, this.metrics.getTileWidth(), this.metrics.getTileHeight());
        this.mapRenderer.setTiles(this.tileImgs, this.metrics.getMapTileWidth(), this.metrics.getMapTileHeight());
        collisionWorld = new CollisionWorld();
        if (this.loadCollisions("/collisions.bin")) {
            this.loadImages();
            this.initDefaults();
            this.hasSave = this.hasSaveRecord();
            this.hudDirty = true;
        }
    }

    /**
     * Resets world items, gate positions and every character and object to the starting layout
     * packed as described at slotData, then hands three items to characters. Each assignOwner
     * marks its item taken, so that item is neither drawn nor picked up until dropItem places it
     * beside its holder.
     */
    public void initDefaults() {
        itemSlots[0] = 0;
        itemSlots[1] = 10158082;
        itemSlots[2] = 1310730;
        itemSlots[3] = 8060930;
        itemSlots[4] = 10878978;
        itemSlots[5] = 8847362;
        itemSlots[6] = 196611;
        itemSlots[7] = 196619;
        itemSlots[8] = 9502722;
        itemSlots[9] = 851977;
        itemSlots[10] = 5505026;
        itemSlots[11] = 0;
        // Item 9 starts hidden.
        markItemTaken(9);
        gatePositions[0] = 4915203;
        gatePositions[1] = 4980739;
        // Slots 0-16 are named characters; 17-22 further down have no names and are drawn from the
        // item sheet.
        this.slotData[0] = -266850032;
        this.slotNames[0] = new String(GameMIDlet.getString(58));
        this.slotData[1] = -268095178;
        this.slotNames[1] = new String(GameMIDlet.getString(59));
        this.slotData[2] = -260886270;
        this.slotNames[2] = new String(GameMIDlet.getString(60));
        this.slotData[3] = -266194673;
        this.slotNames[3] = new String(GameMIDlet.getString(61));
        this.slotData[4] = -262262526;
        this.slotNames[4] = new String(GameMIDlet.getString(62));
        this.slotData[5] = -257740542;
        this.slotNames[5] = new String(GameMIDlet.getString(63));
        this.slotData[6] = -260165374;
        this.slotNames[6] = new String(GameMIDlet.getString(64));
        this.slotData[7] = -266522347;
        this.slotNames[7] = new String(GameMIDlet.getString(65));
        this.slotData[8] = -266325740;
        this.slotNames[8] = new String(GameMIDlet.getString(66));
        this.slotData[9] = -266981101;
        this.slotNames[9] = new String(GameMIDlet.getString(67));
        this.slotData[10] = -265670385;
        this.slotNames[10] = new String(GameMIDlet.getString(68));
        this.slotData[11] = -266522351;
        this.slotNames[11] = new String(GameMIDlet.getString(69));
        this.slotData[12] = -259051262;
        this.slotNames[12] = new String(GameMIDlet.getString(70));
        this.slotData[13] = -258395902;
        this.slotNames[13] = new String(GameMIDlet.getString(71));
        this.slotData[14] = -256823031;
        this.slotNames[14] = new String(GameMIDlet.getString(72));
        this.slotData[15] = -256626423;
        this.slotNames[15] = new String(GameMIDlet.getString(73));
        this.slotData[16] = -266260173;
        this.slotNames[16] = new String(GameMIDlet.getString(74));
        // Objects 17-22: drawCharacters and collideCharacters treat slots from 17 on as 13 by 12
        // icons that only item 2 damages.
        this.slotData[17] = -268095228;
        this.slotData[18] = -268029692;
        this.slotData[19] = -266784508;
        this.slotData[20] = -266718972;
        this.slotData[21] = -265408217;
        this.slotData[22] = -265342681;
        this.assignOwner(1, 2);
        this.assignOwner(3, 6);
        this.assignOwner(9, 7);
    }

    /**
     * Sets bit 15, which pickUpItems and drawItems skip.
     */
    public static void markItemTaken(int n) {
        itemSlots[n] |= 32768;
    }

    /**
     * Reads setup.bin: player tile, exit tile, then a counted list of spawn records of six shorts
     * each (x and y tile, kind, three ignored). Positions become pixels packed x << 16 | y, then
     * are reordered so all kind-0 points come first, then 1, 2 and 3, with spawnCounts holding how
     * many of each.
     */
    public boolean loadSetup() {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/setup.bin"));
            // Kept as read; startNewGame and restartGame overwrite playerX and playerY afterwards.
            this.playerX = stream.readShort();
            this.playerY = stream.readShort();
            this.exitColumn = stream.readShort();
            this.exitRow = stream.readShort();
            short count = stream.readShort();
            spawnPositions = new int[count];
            int[] arrn = new int[count];
            short[] arrs = new short[count];
            for (int i = 0; i < spawnPositions.length; ++i) {
                int n = stream.readShort() * tileW;
                int n2 = stream.readShort() * tileH;
                // Each half of the packed int is 16 bits, so a pixel value above 32767 is refused
                // with a RuntimeException, which the IOException handler below does not catch.
                if (n > 32767 || n2 > 32767) {
                    throw new RuntimeException(new StringBuffer().append("ERROR - cannot handle a position greater than 32767, x=").append(n).append(", y=").append(n2).toString());
                }
                short s = stream.readShort();
                stream.readShort();
                stream.readShort();
                stream.readShort();
                // Example: tile (10, 4) with 12-pixel tiles is x 120, y 48, stored as (120 << 16)
                // + 48 = 7864368.
                arrn[i] = (n << 16) + n2;
                arrs[i] = s;
            }
            // Stable grouping by kind: records of kinds [2, 0, 2] become [record 1, record 0,
            // record 2] with spawnCounts {1, 0, 2, 0}. A record whose kind is outside 0-3 is
            // dropped and leaves a 0 at the end of spawnPositions.
            int n = 0;
            spawnCounts = new int[]{0, 0, 0, 0};
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < count; ++j) {
                    if (arrs[j] != i) continue;
                    ++spawnCounts[i];
                    spawnPositions[n++] = arrn[j];
                }
            }
            stream.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Loads the map named from floor and row, e.g. floor 3 row 1 gives /x3-y1.bin; this class
     * always passes 1 as the row.
     */
    public boolean loadOverworld(int n, int n2) {
        return this.loadLevelData(new StringBuffer().append("/x").append(n).append("-y").append(n2).append(".bin").toString());
    }

    /**
     * Loads cave<n>.bin; the class has no package, so the name without a leading slash resolves
     * from the resource root like the others. Cave 2 first relocks row 2 and replaces all monsters
     * and spawn points with four fixed points, two each of kinds 2 and 3; cave 3 first queues a
     * three-line dialog. The map loads after these steps.
     */
    public boolean loadCave(int n) {
        String string = new StringBuffer().append("cave").append(n).append(".bin").toString();
        if (n == 2) {
            levelTable[2][6] = 1;
            for (int i = 0; i < this.monsters.length; ++i) {
                this.monsters[i] = null;
            }
            spawnPositions = new int[4];
            spawnCounts = new int[]{0, 0, 2, 2};
            spawnPositions[0] = (104 * tileW << 16) + 5 * tileH;
            spawnPositions[1] = (101 * tileW << 16) + 5 * tileH;
            spawnPositions[2] = (101 * tileW << 16) + 12 * tileH;
            spawnPositions[3] = (106 * tileW << 16) + 31 * tileH;
        } else if (n == 3) {
            this.runCallback(13);
        }
        return this.loadLevelData(string);
    }

    /**
     * Reads a count byte and that many bytes of per-tile collision data, which every later
     * loadLevelData passes on. Counts 1-127 work; 0 returns false, and a negative count fails in
     * the array allocation and also returns false.
     */
    public boolean loadCollisions(String resourcePath) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            byte count = stream.readByte();
            if (count == 0) {
                return false;
            }
            this.collisionData = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.collisionData[i] = stream.readByte();
            }
            stream.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * mapRenderer must load first because collisionWorld is built from its layers and size; any
     * exception returns false.
     */
    public boolean loadLevelData(String resourcePath) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            this.mapRenderer.load(stream);
            collisionWorld.load(this.mapRenderer.getLayers(), this.mapRenderer.getWidth(), this.mapRenderer.getHeight(), tileW, tileH, this.collisionData);
            stream.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Packs the game into one 400-byte record, multi-byte values little-endian: 0-3 player x and y
     * (low 16 bits), 4 floor, 6 row 2's lock, 7 cave row, 8-13 potions, status and health, 14-15
     * carried items as a bitmask, 16-107 slotData, 108-155 itemSlots, 160 on spawn count and
     * points, 320-326 spawn counts, pending spawn, exit column and prevState, 330 on seven bytes
     * per monster. Returns true without writing when hasSave is false.
     */
    public boolean saveGame() {
        RecordStore store = null;
        try {
            if (this.hasSave) {
                store = RecordStore.openRecordStore("BraveryState", true);
                byte[] arrby = new byte[400];
                int n = this.playerX;
                int n2 = this.playerY;
                // In battle the pre-battle position and floor are stored, the battle's spawn point
                // is pushed 70 pixels above or below the hero, and the battle monsters are
                // dropped, so loading resumes outside the fight.
                if (gameState == 6) {
                    n = this.savedPlayerX;
                    n2 = this.savedPlayerY;
                    // Example: saved y 100 is over 90, so the spawn y becomes 100 - 70 = 30; at y
                    // 50 it becomes 50 + 70 = 120.
                    if (n2 > 90) {
                        spawnPositions[pendingMonsterSlot] = (n << 16) + (n2 - 60 - 10);
                    } else {
                        spawnPositions[pendingMonsterSlot] = (n << 16) + (n2 + 60 + 10);
                    }
                    for (int i = 0; i < this.monsters.length; ++i) {
                        this.monsters[i] = null;
                    }
                }
                arrby[0] = (byte) (n & 255);
                arrby[1] = (byte) ((n & 65280) >> 8);
                arrby[2] = (byte) (n2 & 255);
                arrby[3] = (byte) ((n2 & 65280) >> 8);
                if (gameState == 6) {
                    arrby[4] = (byte) (this.savedFloor & 255);
                } else {
                    arrby[4] = (byte) (currentFloor & 255);
                }
                arrby[6] = (byte) (levelTable[2][6] & 255);
                // A currentLevel of -1 is stored as 255, which loadGame turns back into -1.
                arrby[7] = (byte) (currentLevel & 255);
                arrby[8] = (byte) (this.potions & 255);
                arrby[9] = (byte) ((this.potions & 65280) >> 8);
                arrby[10] = (byte) (this.statusLevel & 255);
                arrby[11] = (byte) ((this.statusLevel & 65280) >> 8);
                arrby[12] = (byte) (this.health & 255);
                arrby[13] = (byte) ((this.health & 65280) >> 8);
                // Bit n is set for each slot holding item n. Empty slots hold 15 and set bit 15,
                // which loadGame masks off.
                short s10 = 0;
                for (int i = 0; i < this.slotItems.length; ++i) {
                    s10 = (short) (s10 | 1 << this.slotItems[i]);
                }
                arrby[14] = (byte) (s10 & 255);
                arrby[15] = (byte) ((s10 & 65280) >> 8);
                for (int i = 0; i < 23; ++i) {
                    arrby[16 + (i << 2) + 0] = (byte) (this.slotData[i] & 255);
                    arrby[16 + (i << 2) + 1] = (byte) ((this.slotData[i] & 65280) >> 8);
                    arrby[16 + (i << 2) + 2] = (byte) ((this.slotData[i] & 16711680) >> 16);
                    arrby[16 + (i << 2) + 3] = (byte) ((this.slotData[i] & -16777216) >> 24);
                }
                for (int i = 0; i < 12; ++i) {
                    arrby[108 + (i << 2) + 0] = (byte) (itemSlots[i] & 255);
                    arrby[108 + (i << 2) + 1] = (byte) ((itemSlots[i] & 65280) >> 8);
                    arrby[108 + (i << 2) + 2] = (byte) ((itemSlots[i] & 16711680) >> 16);
                    arrby[108 + (i << 2) + 3] = (byte) ((itemSlots[i] & -16777216) >> 24);
                }
                arrby[160] = (byte) (spawnPositions.length & 255);
                for (int i = 0; i < spawnPositions.length; ++i) {
                    arrby[161 + (i << 2) + 0] = (byte) (spawnPositions[i] & 255);
                    arrby[161 + (i << 2) + 1] = (byte) ((spawnPositions[i] & 65280) >> 8);
                    arrby[161 + (i << 2) + 2] = (byte) ((spawnPositions[i] & 16711680) >> 16);
                    arrby[161 + (i << 2) + 3] = (byte) ((spawnPositions[i] & -16777216) >> 24);
                }
                arrby[320] = (byte) spawnCounts[0];
                arrby[321] = (byte) spawnCounts[1];
                arrby[322] = (byte) spawnCounts[2];
                arrby[323] = (byte) spawnCounts[3];
                // -1 is written as 255.
                arrby[324] = (byte) (pendingMonsterSlot >= 0 ? pendingMonsterSlot : 255);
                arrby[325] = (byte) this.exitColumn;
                arrby[326] = (byte) this.prevState;
                // Each monster takes 7 bytes: spawn index, x and y as 16 bits each, health and
                // group size; an empty slot gets -1 in its first byte, which loadGame reads as
                // 255.
                for (int i = 0; i < this.monsters.length; ++i) {
                    if (this.monsters[i] != null) {
                        arrby[330 + i * 7 + 0] = (byte) (this.monsters[i].spawnIndex & 127);
                        arrby[330 + i * 7 + 1] = (byte) (this.monsters[i].x & 255);
                        arrby[330 + i * 7 + 2] = (byte) (this.monsters[i].x >> 8 & 255);
                        arrby[330 + i * 7 + 3] = (byte) (this.monsters[i].y & 255);
                        arrby[330 + i * 7 + 4] = (byte) (this.monsters[i].y >>> 8 & 255);
                        arrby[330 + i * 7 + 5] = (byte) (this.monsters[i].health & 127);
                        arrby[330 + i * 7 + 6] = (byte) (this.monsters[i].groupSize & 127);
                        continue;
                    }
                    arrby[330 + i * 7 + 0] = -1;
                }
                // The store holds one record: added the first time, then overwritten through the
                // first record id found.
                if (store.getNumRecords() == 0) {
                    store.addRecord(arrby, 0, arrby.length);
                } else {
                    store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), arrby, 0, arrby.length);
                }
                store.closeRecordStore();
                return true;
            }
            return true;
        }
        catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception e2) {
            }
            return false;
        }
    }

    /**
     * Opening without create fails when the store does not exist, which makes this false; a store
     * with no records still counts as present.
     */
    public boolean hasSaveRecord() {
        try {
            RecordStore.openRecordStore("BraveryState", false).closeRecordStore();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Restores what saveGame wrote, in the same byte layout. Movement stops first and the geometry
     * is reset to the 20 by 60 tile floors, so a caller resuming in a cave must reset mapW and
     * mapH afterwards, as resume does. Returns true whenever the store opens, even with no record,
     * and false on any exception.
     */
    public boolean loadGame() {
        this.stopMovement();
        try {
            RecordStore store = RecordStore.openRecordStore("BraveryState", false);
            if (store.getNumRecords() > 0) {
                byte[] arrby2 = store.enumerateRecords(null, null, false).nextRecord();
                this.playerX = arrby2[0] & 255;
                this.playerX += arrby2[1] << 8 & 65280;
                this.playerY = arrby2[2] & 255;
                this.playerY += arrby2[3] << 8 & 65280;
                currentFloor = arrby2[4] & 255;
                mapW = 20 * tileW;
                this.mapH = 60 * tileH;
                this.levelWidthPx = this.maxFloors * mapW;
                this.levelHeightPx = 1 * this.mapH;
                this.paused = false;
                levelTable[2][6] = arrby2[6] & 255;
                currentLevel = arrby2[7] & 255;
                if (currentLevel == 255) {
                    currentLevel = -1;
                }
                this.potions = arrby2[8] & 255;
                this.potions += arrby2[9] << 8 & 65280;
                this.statusLevel = arrby2[10] & 255;
                this.statusLevel += arrby2[11] << 8 & 65280;
                // damageLevel is not stored; it is rebuilt so checkKarma's thresholds of 1 and 3
                // match the restored status.
                if (this.statusLevel == 1) {
                    this.damageLevel = 1;
                }
                if (this.statusLevel >= 2) {
                    this.damageLevel = 4;
                }
                this.health = arrby2[12] & 255;
                this.health += arrby2[13] << 8 & 65280;
                // The inventory is rebuilt through addItem in item-id order, so saved bits 0 and
                // 11 give item 0 in slot 0 and item 11 in slot 1; mask 32512 keeps bits 8-14 of
                // the high byte and drops bit 15.
                for (int i = 0; i < this.slotItems.length; ++i) {
                    this.slotItems[i] = 15;
                }
                int n = (arrby2[14] & 255) + (arrby2[15] << 8 & 32512);
                for (int i = 0; i < 15; ++i) {
                    if ((n >> i & 1) != 1) continue;
                    this.addItem(i);
                }
                // Selects the slot holding item 11, if any.
                this.selectItem(0, 11);
                for (int i = 0; i < 23; ++i) {
                    this.slotData[i] = arrby2[16 + (i << 2) + 0] & 255;
                    this.slotData[i] |= arrby2[16 + (i << 2) + 1] << 8 & 65280;
                    this.slotData[i] |= arrby2[16 + (i << 2) + 2] << 16 & 16711680;
                    this.slotData[i] |= arrby2[16 + (i << 2) + 3] << 24 & -16777216;
                }
                for (int i = 0; i < 12; ++i) {
                    itemSlots[i] = arrby2[108 + (i << 2) + 0] & 255;
                    itemSlots[i] |= arrby2[108 + (i << 2) + 1] << 8 & 65280;
                    itemSlots[i] |= arrby2[108 + (i << 2) + 2] << 16 & 16711680;
                    itemSlots[i] |= arrby2[108 + (i << 2) + 3] << 24 & -16777216;
                }
                int n2 = arrby2[160] & 255;
                spawnPositions = new int[n2];
                for (int i = 0; i < n2; ++i) {
                    spawnPositions[i] = arrby2[161 + (i << 2) + 0] & 255;
                    spawnPositions[i] |= arrby2[161 + (i << 2) + 1] << 8 & 65280;
                    spawnPositions[i] |= arrby2[161 + (i << 2) + 2] << 16 & 16711680;
                    spawnPositions[i] |= arrby2[161 + (i << 2) + 3] << 24 & -16777216;
                }
                spawnCounts[0] = arrby2[320];
                spawnCounts[1] = arrby2[321];
                spawnCounts[2] = arrby2[322];
                spawnCounts[3] = arrby2[323];
                pendingMonsterSlot = arrby2[324] == 255 ? -1 : arrby2[324];
                this.exitColumn = arrby2[325];
                this.prevState = arrby2[326];
                // A first byte of 0xFF marks an empty slot; otherwise a Monster is rebuilt at the
                // saved position with its health and group size.
                for (int i = 0; i < this.monsters.length; ++i) {
                    if ((arrby2[330 + i * 7] & 255) != 255) {
                        this.monsters[i] = new Monster(arrby2[330 + i * 7 + 0] & 127, (arrby2[330 + i * 7 + 1] & 255) + ((arrby2[330 + i * 7 + 2] & 255) << 8), (arrby2[330 + i * 7 + 3] & 255) + ((arrby2[330 + i * 7 + 4] & 255) << 8));
                        this.monsters[i].health = arrby2[330 + i * 7 + 5] & 127;
                        this.monsters[i].groupSize = arrby2[330 + i * 7 + 6] & 127;
                        continue;
                    }
                    this.monsters[i] = null;
                }
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the store; failure, such as no store existing, is ignored.
     */
    public void deleteSave() {
        try {
            RecordStore.deleteRecordStore("BraveryState");
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Keeps the hero centred while clamping the view to the map. n and n2 are where a centred
     * sprite's top-left sits on screen; the local position is taken within the current floor
     * (states 1, 6, 10) or the cave section (state 9), and any other state uses -1, giving a
     * camera at 0.
     */
    public void updateCamera() {
        int n = this.screenW / 2 - this.spriteW / 2;
        int n2 = this.screenH / 2 - this.spriteH / 2;
        int n3 = -1;
        int n4 = -1;
        if (gameState == 1 || gameState == 6 || gameState == 10) {
            n3 = this.playerX - mapW * (currentFloor - 1);
            n4 = this.playerY;
        } else if (gameState == 9) {
            n3 = this.playerX - levelTable[currentLevel][3] * tileW;
            n4 = this.playerY;
        }
        // Example with a 128-pixel screen, 16-pixel sprite and 240-pixel floor: n is 56; local x
        // 30 gives 0, x 200 passes 240 - 56 - 16 = 168 and gives 240 - 128 = 112, and x 100 gives
        // 100 - 56 - 1 = 43.
        if (n3 <= n) {
            this.cameraPixelX = 0;
        } else if (n3 >= mapW - n - this.spriteW) {
            this.cameraPixelX = mapW - this.screenW;
        } else {
            this.cameraPixelX = n3 - n - 1;
        }
        if (n4 <= n2) {
            this.cameraPixelY = 0;
        } else if (n4 >= this.mapH - n2 - this.spriteH) {
            // At the bottom the camera stops one pixel above mapH - screenH.
            this.cameraPixelY = this.mapH - this.screenH - 1;
        } else {
            this.cameraPixelY = n4 - n2;
        }
    }

    /**
     * Any floor above 1 has one before it.
     */
    public boolean hasPreviousFloor() {
        if (currentFloor > 1) {
            return true;
        }
        return false;
    }

    /**
     * Always true in battle, so movePlayer's total-width clamp never applies there; on the floors,
     * true below maxFloors.
     */
    public boolean hasNextFloor() {
        if (gameState == 6) {
            return true;
        }
        if (currentFloor < this.maxFloors) {
            return true;
        }
        return false;
    }

    /**
     * Advances the hero one tick: horizontal step first, then vertical, each with acceleration, a
     * wall sweep through collisionWorld and a check against characters (states 1 and 9) or
     * monsters (states 6 and 10). A blocked step is replaced by the slide, push or knock distance
     * found for that obstacle. Afterwards it flips the walking frame, sets the facing and
     * recentres the camera; a monster hit in the horizontal step skips all of that.
     */
    public void movePlayer() {
        boolean bl = false;
        boolean bl2 = false;
        int n = -1;
        int n2 = -1;
        // Local coordinates: within the current floor, within the cave section, or raw in the
        // arena.
        if (gameState == 1) {
            n = this.playerX - mapW * (currentFloor - 1);
            n2 = this.playerY;
        } else if (gameState == 9) {
            n = this.playerX - levelTable[currentLevel][3] * tileW;
            n2 = this.playerY;
        } else if (gameState == 6 || gameState == 10) {
            n = this.playerX;
            n2 = this.playerY;
        }
        // A held key ramps walkStep 1, 2, 3, i.e. 1, 2 then 3 pixels per tick; once released it
        // falls back one index per tick.
        if (this.moveDir != 0 && this.walkStep == 0) {
            this.walkStep = 1;
        } else if (this.moveDir != 0) {
            if (this.walkStep < 3) {
                ++this.walkStep;
            }
        } else if (this.walkStep > 0) {
            --this.walkStep;
        }
        int n3;
        // After a release moveDir is 0, so the stored direction gives exactly one gliding step at
        // the decayed speed and is then cleared.
        if (this.moveDir == 0) {
            n3 = this.pendingMoveDir;
            this.pendingMoveDir = 0;
        } else {
            n3 = this.moveDir;
        }
        // While row 2 is locked the floor-4 gates act as a wall: a step landing from 5 pixels left
        // of the gate to two tiles right of it, with the feet above the gate's lower edge, is
        // halted; stopHorizontal sets walkStep 0, and walkOffsets[0] is 0, so the step below moves
        // nothing.
        if (gameState == 1 && currentFloor == 4 && levelTable[2][6] == 1) {
            int n4 = this.playerX + n3 * this.walkOffsets[this.walkStep];
            int n5 = this.playerY;
            int n6 = (gatePositions[0] >>> 16) * tileW;
            int n7 = (gatePositions[0] & 65535) * tileH;
            if (n4 >= n6 - 5 && n4 < n6 + 2 * tileW && n5 + 10 < n7 + tileH) {
                this.stopHorizontal();
            }
        }
        // Sweep box: the sprite inset 4 pixels at each side, 10 from the top and 2 from the
        // bottom, so only the lower body collides.
        if (n3 == -1 && n >= -this.spriteW) {
            boolean blocked = collisionWorld.sweep(n + 4, n2 + 10, this.spriteW - 8, this.spriteH - 12, -this.walkOffsets[this.walkStep], 0);
            if (gameState == 1 || gameState == 9) {
                bl = this.collideCharacters(-this.walkOffsets[this.walkStep], 0);
            } else if (gameState == 6 || gameState == 10) {
                bl2 = this.collideMonsters(-this.walkOffsets[this.walkStep], 0);
            }
            if (!blocked && !bl && !bl2) {
                this.playerX -= this.walkOffsets[this.walkStep];
                this.distMoved += this.walkOffsets[this.walkStep];
                if (gameState == 1 || gameState == 6 || gameState == 10) {
                    // x is clamped to 0 only when no floor lies before; a cave section clamps to
                    // its own left edge.
                    if (this.playerX < 0 && !this.hasPreviousFloor()) {
                        this.playerX = 0;
                    }
                } else if (gameState == 9 && this.playerX < levelTable[currentLevel][3] * tileW) {
                    this.playerX = levelTable[currentLevel][3] * tileW;
                }
            } else if (blocked) {
                int slide = collisionWorld.getSlideX();
                this.playerX += slide;
                this.distMoved += slide;
                this.stopHorizontal();
            } else if (bl) {
                this.playerX += this.pushX;
                this.distMoved += this.pushX;
                this.stopHorizontal();
            } else if (bl2) {
                this.playerX += this.knockX;
                this.distMoved += this.knockX;
            }
        } else if (n3 == 1 && n < mapW + this.spriteW + this.spriteW / 2) {
            bl = false;
            boolean blocked = collisionWorld.sweep(n + 4, n2 + 10, this.spriteW - 8, this.spriteH - 12, this.walkOffsets[this.walkStep], 0);
            if (gameState == 1 || gameState == 9) {
                bl = this.collideCharacters(this.walkOffsets[this.walkStep], 0);
            } else if (gameState == 6 || gameState == 10) {
                bl2 = this.collideMonsters(this.walkOffsets[this.walkStep], 0);
            }
            // A wall found at the floor's right edge is ignored while a next floor exists, so the
            // seam between floor maps does not stop the hero.
            if (gameState == 1 && blocked && this.playerX > currentFloor * mapW - 1 - this.spriteW && this.hasNextFloor()) {
                blocked = false;
            }
            if (!blocked && !bl && !bl2) {
                this.playerX += this.walkOffsets[this.walkStep];
                this.distMoved += this.walkOffsets[this.walkStep];
                if (gameState == 1 || gameState == 6 || gameState == 10) {
                    // The total width clamps only without a next floor.
                    if (this.playerX > this.levelWidthPx - 1 - this.spriteW && !this.hasNextFloor()) {
                        this.playerX = this.levelWidthPx - 1 - this.spriteW;
                    }
                } else if (gameState == 9 && this.playerX > levelTable[currentLevel][3] * tileW + (mapW - 1 - this.spriteW)) {
                    this.playerX = levelTable[currentLevel][3] * tileW + (mapW - 1 - this.spriteW);
                }
            } else if (blocked) {
                int slide = collisionWorld.getSlideX();
                this.playerX += slide;
                this.distMoved += slide;
                this.stopHorizontal();
            } else if (bl) {
                this.playerX += this.pushX;
                this.distMoved += this.pushX;
                this.stopHorizontal();
            } else if (bl2) {
                this.playerX += this.knockX;
                this.distMoved += this.knockX;
            }
        }
        if (this.vertDir != 0 && this.vertStep == 0) {
            this.vertStep = 1;
        } else if (this.vertDir != 0) {
            if (this.vertStep < 3) {
                ++this.vertStep;
            }
        } else if (this.vertStep > 0) {
            --this.vertStep;
        }
        int n8;
        if (this.vertDir == 0) {
            n8 = this.pendingVertDir;
            this.pendingVertDir = 0;
        } else {
            n8 = this.vertDir;
        }
        // After a monster hit in the horizontal step, vertical movement, animation, facing and
        // camera are all skipped this tick.
        if (!bl2) {
            if (gameState == 1) {
                // Recomputed because the horizontal step may have moved x.
                n = this.playerX - mapW * (currentFloor - 1);
            } else if (gameState == 9) {
                n = this.playerX - levelTable[currentLevel][3] * tileW;
            } else if (gameState == 6 || gameState == 10) {
                n = this.playerX;
            }
            if (gameState == 1 && currentFloor == 4 && levelTable[2][6] == 1) {
                int n9 = this.playerX;
                int n10 = this.playerY + n8 * this.walkOffsets[this.vertStep];
                int n11 = (gatePositions[0] >>> 16) * tileW;
                int n12 = (gatePositions[0] & 65535) * tileH;
                if (n9 >= n11 - 5 && n9 < n11 + 2 * tileW && n10 + 10 < n12 + tileH) {
                    this.stopVertical();
                }
            }
            // Up is allowed until the hero is about half a sprite above the top edge; e.g.
            // 16-pixel sprite at speed 2 allows y down to -10.
            if (n8 == -1 && n2 >= -this.walkOffsets[this.vertStep] - this.spriteH / 2) {
                boolean blocked = collisionWorld.sweep(n + 4, n2 + 10, this.spriteW - 8, this.spriteH - 12, 0, -this.walkOffsets[this.vertStep]);
                if (gameState == 1 || gameState == 9) {
                    bl = this.collideCharacters(0, -this.walkOffsets[this.vertStep]);
                } else if (gameState == 6 || gameState == 10) {
                    bl2 = this.collideMonsters(0, -this.walkOffsets[this.vertStep]);
                }
                if (!blocked && !bl && !bl2) {
                    this.playerY -= this.walkOffsets[this.vertStep];
                    this.distMoved += this.walkOffsets[this.vertStep];
                    if (gameState == 1 || gameState == 6 || gameState == 10) {
                        if (this.playerY < 0) {
                            this.playerY = 0;
                        }
                    } else if (gameState == 9 && this.playerY < 0) {
                        this.playerY = 0;
                    }
                } else if (blocked) {
                    int slide = collisionWorld.getSlideY();
                    this.playerY += slide;
                    this.distMoved += slide;
                    this.stopVertical();
                } else if (bl) {
                    this.playerY += this.pushY;
                    this.distMoved += this.pushY;
                    this.stopVertical();
                } else if (bl2) {
                    this.playerY += this.knockY;
                    this.distMoved += this.knockY;
                }
            } else if (n8 == 1 && n2 < this.mapH - 1 + this.walkOffsets[this.vertStep] + this.spriteH + this.spriteH / 2) {
                boolean blocked = collisionWorld.sweep(n + 4, n2 + 10, this.spriteW - 8, this.spriteH - 12, 0, this.walkOffsets[this.vertStep]);
                if (gameState == 1 || gameState == 9) {
                    bl = this.collideCharacters(0, this.walkOffsets[this.vertStep]);
                } else if (gameState == 6 || gameState == 10) {
                    bl2 = this.collideMonsters(0, this.walkOffsets[this.vertStep]);
                }
                if (!blocked && !bl && !bl2) {
                    this.playerY += this.walkOffsets[this.vertStep];
                    this.distMoved += this.walkOffsets[this.vertStep];
                    if (gameState == 1 || gameState == 6 || gameState == 10) {
                        if (this.playerY > this.levelHeightPx - 1 - this.spriteH) {
                            this.playerY = this.levelHeightPx - 1 - this.spriteH;
                        }
                    } else if (gameState == 9 && this.playerY > this.mapH - 1 - this.spriteH) {
                        this.playerY = this.mapH - 1 - this.spriteH;
                    }
                } else if (blocked) {
                    int slide = collisionWorld.getSlideY();
                    this.playerY += slide;
                    this.distMoved += slide;
                    this.stopVertical();
                } else if (bl) {
                    this.playerY += this.pushY;
                    this.distMoved += this.pushY;
                    this.stopVertical();
                } else if (bl2) {
                    this.playerY += this.knockY;
                    this.distMoved += this.knockY;
                }
            }
            // Straight movement flips the frame every 6 pixels, diagonal every 12, since diagonal
            // adds both axes to distMoved each tick.
            if (Math.abs(this.moveDir) + Math.abs(this.vertDir) < 2) {
                if (this.distMoved > 6) {
                    this.animPhase = this.animPhase ^ 1;
                    this.distMoved -= 6;
                }
            } else if (this.distMoved > 12) {
                this.animPhase = this.animPhase ^ 1;
                this.distMoved -= 12;
            }
            // Vertical facing is set first and horizontal second, so diagonal movement faces
            // sideways.
            if (n8 > 0) {
                this.facingBits = 16;
            } else if (n8 < 0) {
                this.facingBits = 4;
            }
            if (n3 > 0) {
                this.facingBits = 8;
            } else if (n3 < 0) {
                this.facingBits = 2;
            }
            // Standing still resets to frame 0, except in state 10, where paint animates the walk
            // itself.
            if (this.walkStep == 0 && this.vertStep == 0 && gameState != 10) {
                this.animPhase = 0;
            }
            this.updateCamera();
        }
    }

    /**
     * Scans every levelTable row for an entrance under the hero's feet and enters the first one
     * found; if none, in state 9 it checks the current section's exit. An exit restores the saved
     * floor view and puts the hero one tile below the entrance, nudged by the held direction,
     * except the last row, whose exit leads into row 2's cave instead.
     */
    public void checkCaveEntrances() {
        int i = 0;
        int kind;
        while (true) {
            if (i >= levelTable.length) {
                if (gameState == 9) {
                    int x = levelTable[currentLevel][4] * tileW;
                    int y = levelTable[currentLevel][5] * tileH;
                    int k = levelTable[currentLevel][2] - 1;
                    // The exit strip starts 10 pixels into the exit tile row and spans
                    // levelSpawns[k][3] pixels; it is tested against the hero minus its top tileW
                    // pixels, and a locked row cannot be left.
                    if (rectsOverlap(this.playerX, this.playerY + tileW, this.spriteW, this.spriteH - tileW, x, y + 10, this.levelSpawns[k][3], tileH - 10) && levelTable[currentLevel][6] != 1) {
                        if (currentLevel != 9) {
                            this.restoreMapState();
                            this.playerX = levelTable[currentLevel][0] * tileW + this.moveDir;
                            this.playerY = levelTable[currentLevel][1] * tileH + this.vertDir + tileH;
                            gameState = 1;
                            currentLevel = -1;
                            this.loadOverworld(currentFloor, 1);
                            this.updateCamera();
                            return;
                        }
                        currentLevel = 2;
                        // currentLevel becomes 2 before loadCave reads its cave number; the hero
                        // lands at the last row's entrance tile in that map, and no snapshot is
                        // taken, so the earlier floor snapshot is kept for the later exit.
                        this.loadCave(levelTable[currentLevel][2]);
                        this.playerX = levelTable[9][0] * tileW + this.moveDir;
                        this.playerY = levelTable[9][1] * tileH + this.vertDir;
                        mapW = this.mapRenderer.getWidth() * tileW;
                        this.mapH = this.mapRenderer.getHeight() * tileH;
                        this.updateCamera();
                    }
                }
                return;
            }
            int x = levelTable[i][0] * tileW;
            int y = levelTable[i][1] * tileH;
            kind = levelTable[i][2] - 1;
            // The first two rows have double-width entrances, e.g. 12 pixels becomes 24.
            int scale = i < 2 ? 2 : 1;
            // The hero's lower part, from 12 pixels down, must overlap a strip 4 pixels into the
            // entrance tile row and tileH - 8 high.
            if (rectsOverlap(this.playerX, this.playerY + 12, this.spriteW, this.spriteH - 12, x, y + 4, this.levelSpawns[kind][2] * scale, tileH - 8)) {
                break;
            }
            ++i;
        }
        // Set even at a locked entrance, so input waits for a key release.
        this.enteringCave = true;
        if (levelTable[i][6] != 1) {
            if (gameState == 1) {
                // Only a floor view is snapshotted; from inside a cave the earlier snapshot stays
                // for the way out.
                this.saveMapState();
            }
            currentLevel = i;
            this.loadCave(levelTable[currentLevel][2]);
            // The hero starts at the arrival tile offset by the section's column, e.g. a section
            // at column 100 with offset 5 gives column 105.
            this.playerX = (levelTable[currentLevel][3] + this.levelSpawns[kind][0]) * tileW;
            this.playerY = this.levelSpawns[kind][1] * tileH;
            mapW = this.mapRenderer.getWidth() * tileW;
            this.mapH = this.mapRenderer.getHeight() * tileH;
            this.stopMovement();
            this.facingBits = 4;
            gameState = 9;
            this.updateCamera();
        }
    }

    /**
     * Adds every untaken item whose 13 by 13 box overlaps the hero to the inventory, plays the
     * pickup sound and shows its text (string 25 + index, only when no dialog is open). Item 10
     * instead shows string 11 and moves characters 7 and 8 to stage 2. Returns 1 if anything was
     * picked up, else 0.
     */
    public int pickUpItems() {
        int found = 0;
        for (int i = 0; i < 12; ++i) {
            if ((itemSlots[i] & 32768) != 0) continue;
            int n = (itemSlots[i] >>> 16) * tileW;
            int n2 = (itemSlots[i] & 32767) * tileH;
            if (!rectsOverlap(this.playerX, this.playerY, this.spriteW, this.spriteH, n, n2, 13, 13)) continue;
            found = 1;
            this.addItem(i);
            if (i == 10) {
                this.showDialog(GameMIDlet.getString(11), false, 0);
                this.setStage(7, 2);
                this.setStage(8, 2);
            } else if (this.dialogLines == null) {
                this.showDialog(GameMIDlet.getString(i + 25), false, 0);
            }
            MusicPlayer.playPickup();
        }
        return found;
    }

    /**
     * Tests the hero box shifted by the step (inset 4 at the sides, 6 at the top, 4 at the bottom)
     * against each active monster's box inset 3 pixels. On the first hit it stops and sets knockX
     * and knockY to the gap still open in the step's direction, 0 when already closed, and returns
     * true.
     */
    public boolean collideMonsters(int dx, int dy) {
        boolean hit = false;
        int i = 0;
        while (i < this.monsters.length) {
            Monster monster = this.monsters[i];
            if (monster == null || monster.active == 0 || !(hit = rectsOverlap(this.playerX + dx + 4, this.playerY + dy + 6, this.spriteW - 8, this.spriteH - 10, monster.x + 3, monster.y + 3, monster.width - 6, monster.height - 6))) {
                ++i;
                continue;
            }
            this.knockX = 0;
            this.knockY = 0;
            if (dx > 0) {
                // Example moving right: hero x 100, width 16, monster x 120 gives 120 - 116 + 1 =
                // 5; an overlap already past the edge gives less than 1 and becomes 0.
                this.knockX = monster.x - (this.playerX + this.spriteW) + 1;
                if (this.knockX < 1) {
                    this.knockX = 0;
                }
            } else if (dx < 0) {
                this.knockX = -(this.playerX - (monster.x + monster.width) + 1);
                if (this.knockX > 0) {
                    this.knockX = 0;
                }
            }
            if (dy > 0) {
                this.knockY = this.playerY - (monster.y + monster.height) + 1;
                if (this.knockY < 1) {
                    this.knockY = 0;
                }
            } else if (dy < 0) {
                this.knockY = -(monster.y - (this.playerY + this.spriteH - 12) + 1);
                if (this.knockY > 0) {
                    this.knockY = 0;
                }
            }
            break;
        }
        return hit;
    }

    /**
     * Tests the hero box shifted by the step against every slot whose stage is not 0; on overlap
     * it records pushX and pushY (the last overlapping slot wins), remembers a character as
     * dialogAnchor, then resolves a strike or runs that character's conversation. movePlayer calls
     * it per step and handleInput with a one-pixel probe on fire. Returns whether anything
     * overlapped.
     */
    public boolean collideCharacters(int dx, int dy) {
        boolean hit = false;
        this.pushX = 0;
        this.pushY = 0;
        for (int i = 0; i < 23; ++i) {
            if (this.getStage(i) == 0) continue;
            int x = this.getSlotX(i) * tileW;
            int y = this.getSlotY(i) * tileH;
            int w;
            int h;
            if (i < 17) {
                w = this.spriteW;
                h = this.spriteH;
            } else {
                w = 13;
                ++y;
                h = 12;
            }
            // Hero box: 1 pixel in at each side and the top 8 pixels ignored, so only the body
            // below collides.
            if (!rectsOverlap(this.playerX + dx + 1, this.playerY + dy + 8, this.spriteW - 2, this.spriteH - 8, x, y, w, h)) continue;
            // Example moving right: hero x 100, width 16, character at 118 gives 118 - 115 = 3
            // pixels still free; negatives clamp to 0 so the push never moves backwards.
            if (dx > 0) {
                this.pushX = x - (this.playerX + this.spriteW - 1);
                if (this.pushX < 0) {
                    this.pushX = 0;
                }
            } else if (dx < 0) {
                this.pushX = x + w - (this.playerX + 1);
                if (this.pushX > 0) {
                    this.pushX = 0;
                }
            }
            if (dy > 0) {
                this.pushY = y - (this.playerY + this.spriteH);
                if (this.pushY < 0) {
                    this.pushY = 0;
                }
            } else if (dy < 0) {
                this.pushY = y + h - (this.playerY + 8);
                if (this.pushY > 0) {
                    this.pushY = 0;
                }
            }
            hit = true;
            if (i < 17) {
                // Bumping a different character than the one whose icon shows discards that icon.
                if (this.dialogNearPlayer && (this.dialogAnchor[0] != x || this.dialogAnchor[1] != y)) {
                    this.dialogLines = null;
                    this.dialogNearPlayer = false;
                }
                this.dialogAnchor[0] = x;
                this.dialogAnchor[1] = y;
            }
            // Fire with item 0 selected strikes characters; 14 and 15 are immune and 16 strikes
            // back, costing the hero 1 health.
            if (i < 17 && this.attacking && this.slotItems[this.selectedSlot] == 0) {
                if (i == 15 || i == 14) continue;
                if (i == 16) {
                    this.takeDamage(1);
                    this.hitFlashPos[0] = this.heroScreenX;
                    this.hitFlashPos[1] = this.heroScreenY;
                } else {
                    this.damageSlot(i, 1);
                    if (gameState == 9) {
                        // Sparks are placed in screen space: world pixels minus the cave section
                        // or floor offset, minus the camera.
                        this.hitFlashPos[0] = this.getSlotX(i) * tileW - levelTable[currentLevel][3] * tileW - this.cameraPixelX;
                        this.hitFlashPos[1] = this.getSlotY(i) * tileH - this.cameraPixelY;
                    } else {
                        this.hitFlashPos[0] = this.getSlotX(i) * tileW - mapW * (currentFloor - 1) - this.cameraPixelX;
                        this.hitFlashPos[1] = this.getSlotY(i) * tileH - this.cameraPixelY;
                    }
                }
                this.lastHitTime = System.currentTimeMillis();
                this.hitFlash = true;
                // Stage 0 means damageSlot struck the character down, which counts toward karma; a
                // survivor shouts a random line.
                if (this.getStage(i) == 0) {
                    ++this.damageLevel;
                    this.checkKarma();
                } else {
                    int k = Math.abs(rng.nextInt()) % hitExclamations.length;
                    this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(hitExclamations[k]).toString(), false, 0);
                }
            } else if (i >= 17 && this.attacking && this.slotItems[this.selectedSlot] == 2) {
                this.damageSlot(i, 1);
                this.lastHitTime = System.currentTimeMillis();
                this.hitFlash = true;
                if (this.hitFlashPos[0] == -1) {
                    this.hitFlashPos[0] = this.getSlotX(i) * tileW - mapW * (currentFloor - 1) - this.cameraPixelX;
                    this.hitFlashPos[1] = this.getSlotY(i) * tileH - this.cameraPixelY;
                } else {
                    this.hitFlashPos[2] = this.getSlotX(i) * tileW - mapW * (currentFloor - 1) - this.cameraPixelX;
                    this.hitFlashPos[3] = this.getSlotY(i) * tileH - this.cameraPixelY;
                }
            } else {
                // Conversations and trades. lastTriggerId stops a character repeating itself while
                // walked into; fire talks again. Lines are prefixed with the character's name, and
                // the third showDialog argument is the runCallback case run when the dialog ends.
                switch (i) {
                    case 0: {
                        if (this.lastTriggerId == 0 && !this.attacking || this.dialogLines != null) break;
                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(2)).toString(), true, 0);
                        break;
                    }
                    case 1: {
                        // Character 1 trades: using item 8 on it consumes the item, sets stage 2
                        // and drops what it holds; otherwise it asks with string 3 while anything
                        // else is selected.
                        if (this.lastTriggerId == 1 && !this.attacking || this.getStage(1) >= 2) break;
                        if (this.attacking && this.slotItems[this.selectedSlot] == 8) {
                            this.slotItems[this.selectedSlot] = 15;
                            this.selectItem(-1, 15);
                            this.setStage(1, 2);
                            this.dropItem(1);
                            this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(4)).toString(), false, 0);
                            break;
                        }
                        if (this.slotItems[this.selectedSlot] != 8) {
                            this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(3)).toString(), true, 0);
                        }
                        break;
                    }
                    case 2: {
                        if (this.lastTriggerId == 2 && !this.attacking || this.dialogLines != null) break;
                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(5)).toString(), true, 0);
                        break;
                    }
                    // Characters 3 and 11 form a pair, each wanting an item (1 and 7). When both
                    // reach stage 2 they move to adjacent tiles and a joint line plays; talking to
                    // either afterwards runs callback 7, setting both to stage 3 and releasing 3's
                    // held item.
                    case 3: {
                        if (this.lastTriggerId == 3 && !this.attacking) break;
                        switch (this.getStage(3)) {
                            case 1: {
                                if (this.attacking && this.slotItems[this.selectedSlot] == 1) {
                                    // The trade counts only while character 3 still holds item 6
                                    // from initDefaults.
                                    if (this.getSlotOwner(3) == 6) {
                                        markItemTaken(1);
                                        this.slotItems[this.selectedSlot] = 15;
                                        this.selectItem(-1, 15);
                                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(7)).toString(), false, 0);
                                        this.setStage(3, 2);
                                        if (this.getStage(11) >= 2 && this.getStage(3) >= 2) {
                                            this.setSlotX(11, 31);
                                            this.setSlotY(11, 13);
                                            this.setSlotX(3, 32);
                                            this.setSlotY(3, 13);
                                            String[] lines = new String[1];
                                            lines[0] = new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(39)).toString();
                                            this.showDialog(lines, false, 0);
                                        }
                                    }
                                    break;
                                }
                                if (this.slotItems[this.selectedSlot] != 1) {
                                    this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(6)).toString(), true, 0);
                                }
                                break;
                            }
                            case 2: {
                                if (this.dialogLines == null && this.getStage(11) >= 2 && this.getStage(3) >= 2) {
                                    this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(8)).toString(), true, 7);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Characters 4, 5, 6, 12 and 13 each give one potion through callbacks 3, 4,
                    // 5, 8 and 9, which move them to stage 2 so they fall silent.
                    case 4: {
                        if (this.lastTriggerId == 4 && !this.attacking || this.dialogLines != null || this.getStage(4) >= 2) break;
                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(1)).toString(), true, 3);
                        break;
                    }
                    case 5: {
                        if (this.lastTriggerId == 5 && !this.attacking || this.dialogLines != null || this.getStage(5) >= 2) break;
                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(1)).toString(), true, 4);
                        break;
                    }
                    case 6: {
                        if (this.lastTriggerId == 6 && !this.attacking || this.dialogLines != null || this.getStage(6) >= 2) break;
                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(1)).toString(), true, 5);
                        break;
                    }
                    case 7: {
                        if (this.lastTriggerId == 7 && !this.attacking || this.dialogLines != null || this.getStage(7) >= 2) break;
                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(9)).toString(), true, 0);
                        break;
                    }
                    case 8: {
                        if (this.lastTriggerId == 8 && !this.attacking || this.dialogLines != null || this.getStage(8) >= 2) break;
                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(10)).toString(), true, 0);
                        break;
                    }
                    case 9: {
                        if (this.lastTriggerId == 9 && !this.attacking || this.getStage(9) >= 2) break;
                        if (this.attacking && this.slotItems[this.selectedSlot] == 10) {
                            this.slotItems[this.selectedSlot] = 15;
                            this.selectItem(-1, 15);
                            this.setStage(9, 2);
                            this.dropItem(9);
                            this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(13)).toString(), false, 0);
                            break;
                        }
                        if (this.slotItems[this.selectedSlot] != 10) {
                            this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(12)).toString(), true, 0);
                        }
                        break;
                    }
                    // Character 10 heals to full through callback 6 only while the hero is hurt
                    // and status is 0; otherwise it only talks.
                    case 10: {
                        if (this.lastTriggerId == 10 && !this.attacking || this.dialogLines != null || this.getStage(10) >= 2) break;
                        if (this.health < 8 && this.statusLevel == 0) {
                            this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(14)).toString(), true, 6);
                            break;
                        }
                        if (this.health == 8) {
                            this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(40)).toString(), true, 0);
                            break;
                        }
                        if (this.health < 8 && this.statusLevel != 0) {
                            this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(34)).toString(), true, 0);
                        }
                        break;
                    }
                    case 11: {
                        if (this.lastTriggerId == 11 && !this.attacking) break;
                        switch (this.getStage(11)) {
                            case 1: {
                                if (this.attacking && this.slotItems[this.selectedSlot] == 7) {
                                    // assignOwner fails if 11 already holds an item; on success
                                    // item 7 is marked taken.
                                    if (this.assignOwner(11, 7)) {
                                        this.slotItems[this.selectedSlot] = 15;
                                        this.selectItem(-1, 15);
                                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(16)).toString(), false, 0);
                                        this.setStage(11, 2);
                                        if (this.getStage(11) >= 2 && this.getStage(3) >= 2) {
                                            this.setSlotX(11, 31);
                                            this.setSlotY(11, 13);
                                            this.setSlotX(3, 32);
                                            this.setSlotY(3, 13);
                                            String[] lines = new String[1];
                                            lines[0] = new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(39)).toString();
                                            this.showDialog(lines, false, 0);
                                        }
                                    }
                                    break;
                                }
                                if (this.slotItems[this.selectedSlot] != 7) {
                                    this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(15)).toString(), true, 0);
                                }
                                break;
                            }
                            case 2: {
                                if (this.dialogLines == null && this.getStage(11) >= 2 && this.getStage(3) >= 2) {
                                    this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(8)).toString(), true, 7);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (this.lastTriggerId == 12 && !this.attacking || this.dialogLines != null || this.getStage(12) >= 2) break;
                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(1)).toString(), true, 8);
                        break;
                    }
                    case 13: {
                        if (this.lastTriggerId == 13 && !this.attacking || this.dialogLines != null || this.getStage(13) >= 2) break;
                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(1)).toString(), true, 9);
                        break;
                    }
                    // Characters 14 and 15 each run a callback that sets them to stage 2;
                    // whichever finishes second starts the ending.
                    case 14: {
                        if (this.lastTriggerId == 14 && !this.attacking) break;
                        if (this.getStage(14) == 1 && this.dialogLines == null) {
                            this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(17)).toString(), true, 2);
                        }
                        break;
                    }
                    case 15: {
                        if (this.lastTriggerId == 15 && !this.attacking) break;
                        if (this.getStage(15) == 1 && this.dialogLines == null) {
                            String[] lines = new String[3];
                            lines[0] = GameMIDlet.getString(18);
                            lines[1] = GameMIDlet.getString(19);
                            lines[2] = GameMIDlet.getString(20);
                            this.showDialog(lines, true, 1);
                        }
                        break;
                    }
                    // Character 16: callback 10 moves stage 1 to 2; each of items 3, 4, 5 and 6
                    // handed over raises the stage by one, so four gifts go from 2 to 6. At 6 it
                    // moves to a fixed tile, and talking then runs callback 11, which unlocks row
                    // 2.
                    case 16: {
                        if (this.lastTriggerId == 16 && !this.attacking) break;
                        switch (this.getStage(16)) {
                            case 1: {
                                if (this.dialogLines == null) {
                                    this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(21)).toString(), true, 10);
                                    MusicPlayer.playWiseman();
                                }
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                if (this.dialogLines == null) {
                                    if (this.attacking) {
                                        int held = this.slotItems[this.selectedSlot];
                                        if (held != 4 && held != 3 && held != 6 && held != 5) {
                                            this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(23)).toString(), false, 0);
                                        } else {
                                            this.slotItems[this.selectedSlot] = 15;
                                            this.setStage(16, this.getStage(16) + 1);
                                            this.selectItem(-1, 15);
                                            this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(22)).toString(), false, 0);
                                        }
                                    }
                                    // Checked right after the gift, so the fourth gift also shows
                                    // string 24 and moves it.
                                    if (this.getStage(16) == 6) {
                                        this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(24)).toString(), false, 0);
                                        this.setSlotX(16, 74);
                                        this.setSlotY(16, 5);
                                    }
                                }
                                break;
                            }
                            case 6: {
                                if (this.dialogLines == null) {
                                    this.showDialog(new StringBuffer().append(this.slotNames[i]).append(": ").append(GameMIDlet.getString(25)).toString(), true, 11);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                // Set only for conversations, not for strikes.
                this.lastTriggerId = i;
            }
        }
        return hit;
    }

    /**
     * Runs the action tied to a dialog's callback number, from drawDialog's timeout, handleInput's
     * last page, loadCave(3) and the end of the intro. 1 and 2 finish the last two characters and
     * start the ending once both are done; 3-5, 8 and 9 give a potion; 6 heals; 7 completes the
     * pair; 10 and 11 advance character 16 and unlock row 2; 12 and 13 queue fixed three-line
     * dialogs.
     */
    public void runCallback(int n) {
        switch (n) {
            case 0: {
                return;
            }
            case 1: {
                this.setStage(15, 2);
                if (this.getStage(15) == 2 && this.getStage(14) == 2) {
                    this.startEnding();
                    return;
                }
                break;
            }
            case 2: {
                this.setStage(14, 2);
                if (this.getStage(15) == 2 && this.getStage(14) == 2) {
                    this.startEnding();
                    return;
                }
                break;
            }
            case 3: {
                this.setStage(4, 2);
                ++this.potions;
                MusicPlayer.playPickup();
                return;
            }
            case 4: {
                this.setStage(5, 2);
                ++this.potions;
                MusicPlayer.playPickup();
                return;
            }
            case 5: {
                this.setStage(6, 2);
                ++this.potions;
                MusicPlayer.playPickup();
                return;
            }
            case 6: {
                this.health = 8;
                MusicPlayer.playPickup();
                return;
            }
            case 7: {
                this.setStage(3, 3);
                this.setStage(11, 3);
                this.dropItem(3);
                return;
            }
            case 8: {
                this.setStage(12, 2);
                ++this.potions;
                MusicPlayer.playPickup();
                return;
            }
            case 9: {
                ++this.potions;
                this.setStage(13, 2);
                MusicPlayer.playPickup();
                return;
            }
            case 10: {
                this.setStage(16, 2);
                return;
            }
            case 11: {
                // Unlocking row 2 lets its entrance work and makes drawGates slide the gates open.
                levelTable[2][6] = 0;
                MusicPlayer.playMagicalGate();
                return;
            }
            case 12: {
                String[] lines = new String[3];
                lines[0] = GameMIDlet.getString(44);
                lines[1] = GameMIDlet.getString(45);
                lines[2] = GameMIDlet.getString(46);
                this.showDialog(lines, false, 0);
                return;
            }
            case 13: {
                String[] lines = new String[3];
                lines[0] = GameMIDlet.getString(55);
                lines[1] = GameMIDlet.getString(56);
                lines[2] = GameMIDlet.getString(57);
                this.showDialog(lines, false, 0);
                break;
            }
        }
    }

    /**
     * Steps from the selected slot in direction n (0 counts as 1), wrapping through all 12 slots
     * and ending at the current one, and selects the first match: any non-empty slot when n2 is
     * 15, else the slot holding item n2. Example: slot 10, n = 1, checks 11, 0, 1 and on to 10.
     * Returns false and keeps the selection when nothing matches.
     */
    public boolean selectItem(int n, int n2) {
        this.hudDirty = true;
        if (n == 0) {
            n = 1;
        }
        for (int i = 1; i <= 12; ++i) {
            int n3;
            if ((n3 = this.selectedSlot + i * n) < 0) {
                n3 += 12;
            }
            if (n3 > 11) {
                n3 -= 12;
            }
            if (n2 != 15 && this.slotItems[n3] == n2 || n2 == 15 && this.slotItems[n3] != 15) {
                this.selectedSlot = n3;
                return true;
            }
        }
        return false;
    }

    /**
     * Puts item n in the first empty slot, marks it taken and selects it. An item already held, or
     * a full inventory, changes nothing and leaves the world item untaken.
     */
    public void addItem(int n) {
        for (int i = 0; i < 12; ++i) {
            if (this.slotItems[i] != n) continue;
            return;
        }
        for (int i = 0; i < 12; ++i) {
            if (this.slotItems[i] != 15) continue;
            this.slotItems[i] = n;
            markItemTaken(n);
            this.selectedSlot = i;
            return;
        }
    }

    /**
     * Sets the key's bit in keyMask and lets handleInput act on the new mask. Keypad digits are
     * checked before game actions, so a key mapped both ways sets only its digit bit. A fire press
     * while fire is still held returns before handleInput, so holding fire attacks once.
     * Synchronized with tick and paint, so a press is not handled mid-tick or mid-frame.
     */
    public synchronized void keyPressed(int keyCode, int action) {
        if (keyCode == KEY_NUM2) {
            this.keyMask |= 2;
        } else if (keyCode == KEY_NUM8) {
            this.keyMask |= 4;
        } else if (keyCode == KEY_NUM4) {
            this.keyMask |= 8;
        } else if (keyCode == KEY_NUM6) {
            this.keyMask |= 16;
        } else if (keyCode == KEY_NUM3) {
            this.keyMask |= 64;
        } else if (keyCode == KEY_NUM9) {
            this.keyMask |= 512;
        } else if (keyCode == KEY_NUM1) {
            this.keyMask |= 128;
        } else if (keyCode == KEY_NUM7) {
            this.keyMask |= 256;
        } else if (keyCode == KEY_NUM5) {
            if ((this.keyMask & 32) != 0) {
                return;
            }
            this.keyMask |= 32;
        } else if (keyCode == KEY_STAR) {
            this.keyMask |= 1024;
        } else if (keyCode == KEY_POUND) {
            this.keyMask |= 4096;
        } else if (keyCode == KEY_NUM0) {
            this.keyMask |= 2048;
        } else if (action == FIRE) {
            if ((this.keyMask & 32) != 0) {
                return;
            }
            this.keyMask |= 32;
        } else if (action == UP) {
            this.keyMask |= 2;
        } else if (action == DOWN) {
            this.keyMask |= 4;
        } else if (action == LEFT) {
            this.keyMask |= 8;
        } else if (action == RIGHT) {
            this.keyMask |= 16;
        }
        this.handleInput();
    }

    /**
     * Clears the key's bit and ends per-press effects: repeat blocking, the cave-entry hold and
     * fast scrolling. In the walking and battle states, releasing fire ends the attack and
     * releasing a direction stores it for one gliding step in movePlayer; the diagonal keys
     * release both axes.
     */
    public void keyReleased(int keyCode, int action) {
        if (keyCode == KEY_NUM2) {
            this.keyMask &= ~2;
        } else if (keyCode == KEY_NUM8) {
            this.keyMask &= ~4;
        } else if (keyCode == KEY_NUM4) {
            this.keyMask &= ~8;
        } else if (keyCode == KEY_NUM6) {
            this.keyMask &= ~16;
        } else if (keyCode == KEY_NUM3) {
            this.keyMask &= ~64;
        } else if (keyCode == KEY_NUM9) {
            this.keyMask &= ~512;
        } else if (keyCode == KEY_NUM1) {
            this.keyMask &= ~128;
        } else if (keyCode == KEY_NUM7) {
            this.keyMask &= ~256;
        } else if (keyCode == KEY_NUM5) {
            this.keyMask &= ~32;
        } else if (keyCode == KEY_STAR) {
            this.keyMask &= ~1024;
        } else if (keyCode == KEY_POUND) {
            this.keyMask &= ~4096;
        } else if (keyCode == KEY_NUM0) {
            this.keyMask &= ~2048;
        } else if (action == FIRE) {
            this.keyMask &= ~32;
        } else if (action == UP) {
            this.keyMask &= ~2;
        } else if (action == DOWN) {
            this.keyMask &= ~4;
        } else if (action == LEFT) {
            this.keyMask &= ~8;
        } else if (action == RIGHT) {
            this.keyMask &= ~16;
        }
        this.inputBlocked = false;
        if (this.enteringCave) {
            this.enteringCave = false;
        }
        // Releasing down or fire returns intro or ending text to normal speed.
        if ((this.introShown || this.endingShown) && (keyCode == KEY_NUM8 || action == FIRE || action == DOWN)) {
            this.scrollStep = 1;
        }
        if (gameState == 1 || gameState == 6 || gameState == 9) {
            if (keyCode == KEY_NUM5 || action == FIRE) {
                this.attacking = false;
                return;
            }
            if (keyCode == KEY_NUM2 || keyCode == KEY_NUM8 || action == UP || action == DOWN) {
                if (this.vertDir != 0) {
                    this.pendingVertDir = this.vertDir;
                }
                this.vertDir = 0;
                return;
            }
            if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || action == RIGHT || action == LEFT) {
                if (this.moveDir != 0) {
                    this.pendingMoveDir = this.moveDir;
                }
                this.moveDir = 0;
                return;
            }
            if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
                if (this.moveDir != 0) {
                    this.pendingMoveDir = this.moveDir;
                }
                if (this.vertDir != 0) {
                    this.pendingVertDir = this.vertDir;
                }
                this.moveDir = 0;
                this.vertDir = 0;
            }
        }
    }

    /**
     * Acts on keyMask in priority order: cave-entry hold and karma screen, intro and ending,
     * inventory, dialog, non-walking screens, then walking, diagonals, inventory key, fire, item
     * cycling and map. Most cases return once handled; straight directions fall through, so fire
     * or another key held with them is processed too.
     */
    private void handleInput() {
        this.lastInputTime = System.currentTimeMillis();
        if (this.enteringCave || gameState == 12) {
            if (gameState == 12 && (this.keyMask & 1024) != 0) {
                // * ends the karma screen the way its time running out does (drawDialog)
                this.dialogDeadline = 0L;
            }
            return;
        }
        // While the intro scrolls, down speeds it up and any other press skips it, queuing
        // callback 12's dialog.
        if (this.introShown && gameState != 0) {
            if ((this.keyMask & 4) != 0) {
                this.scrollStep = 5;
                return;
            }
            this.introShown = false;
            this.wrappedText = null;
            MusicPlayer.stopMusic();
            this.drawPlayer = true;
            this.runCallback(12);
            return;
        }
        if (this.endingShown) {
            if ((this.keyMask & 4) != 0) {
                this.scrollStep = 5;
            }
            return;
        }
        // Inventory: left and right cycle through held items; any other key closes it, back to a
        // cave (state 9) or the floors.
        if (gameState == 7) {
            if ((this.keyMask & 8) != 0) {
                this.selectItem(-1, 15);
                return;
            }
            if ((this.keyMask & 16) != 0) {
                this.selectItem(1, 15);
                return;
            }
            if (currentLevel != -1 && currentLevel != 9) {
                gameState = 9;
            } else {
                gameState = 1;
            }
            this.stopMovement();
            return;
        }
        // The icon above a character closes with fire only while item 11, which showDialog
        // selects, is still selected; in state 1 the dialog is also dropped when its character is
        // off screen. Otherwise input falls through, so the hero can keep walking while the icon
        // shows.
        if (this.dialogNearPlayer) {
            if ((this.keyMask & 32) != 0 && this.slotItems[this.selectedSlot] == 11) {
                this.dialogNearPlayer = false;
                if (gameState == 1 && !rectsOverlap(this.dialogAnchor[0], this.dialogAnchor[1], tileW, tileH, (currentFloor - 1) * mapW + this.cameraPixelX, this.cameraPixelY, this.screenW, this.screenH)) {
                    this.dialogLines = null;
                }
                return;
            }
        } else if (this.dialogLines != null && !this.inputBlocked) {
            if ((this.keyMask & 2) != 0) {
                if (this.dialogScroll > 1) {
                    this.dialogScroll -= this.linesPerPage;
                    this.scrollArrowDown = false;
                }
                if (this.dialogIndex > 0) {
                    --this.dialogIndex;
                    this.dialogScroll = 0;
                    this.scrollArrowDown = false;
                }
            } else if ((this.keyMask & 4) == 0 && (this.keyMask & 32) == 0) {
                ++this.dialogIndex;
                this.dialogScroll = 0;
                this.scrollArrowDown = true;
            } else if (this.dialogScroll + this.linesPerPage < this.dialogLineCount) {
                this.dialogScroll += this.linesPerPage;
                this.scrollArrowDown = true;
            } else {
                ++this.dialogIndex;
                this.dialogScroll = 0;
                this.scrollArrowDown = true;
            }
            if (this.dialogIndex >= this.dialogLines.length) {
                this.dialogLines = null;
                if (this.dialogCallback != 0) {
                    this.runCallback(this.dialogCallback);
                    this.dialogCallback = 0;
                }
            }
            return;
        }
        int n = 0;
        int n2 = 0;
        if (gameState == 1 || gameState == 6 || gameState == 10) {
            n = this.playerX - mapW * (currentFloor - 1);
            n2 = this.playerY;
        } else if (gameState == 9) {
            n = this.playerX - levelTable[currentLevel][3] * tileW;
            n2 = this.playerY;
        }
        // Non-walking screens: a key on the world map reloads the images it freed and resumes
        // walking; star leaves the karma screen; fire on the death screen starts a new game.
        if (gameState != 1 && gameState != 6 && gameState != 9) {
            if (gameState == 11) {
                this.sheetCache[0] = null;
                this.loadImages();
                if (this.tileImgs == null) {
                    try {
                        this.tileImgs = splitImage(Image.createImage("/tiles.png"), 0, 44, this.metrics.getTileWidth(), this.metrics.getTileHeight());
                        this.mapRenderer.setTiles(this.tileImgs, this.metrics.getMapTileWidth(), this.metrics.getMapTileHeight());
                    }
                    catch (Exception e) {
                    }
                }
                gameState = 1;
                this.movePlayer();
                return;
            }
            if (gameState == 12) {
                if ((this.keyMask & 1024) != 0) {
                    gameState = 1;
                }
            } else if (gameState == 13 && (this.keyMask & 32) != 0) {
                this.startNewGame();
            }
            return;
        }
        // Straight moves cancel the other axis at once; e.g. pressing left while walking up stops
        // vertical motion and starts from walkStep 0.
        if ((this.keyMask & 2) != 0) {
            if (n2 > 0) {
                this.walkStep = 0;
                this.moveDir = 0;
                this.pendingMoveDir = 0;
                this.vertDir = -1;
            }
        } else if ((this.keyMask & 4) != 0) {
            if (n2 < this.mapH) {
                this.walkStep = 0;
                this.moveDir = 0;
                this.pendingMoveDir = 0;
                this.vertDir = 1;
            }
        } else if ((this.keyMask & 8) != 0) {
            // Left is allowed at a floor's left edge when a floor lies before it, so the hero can
            // step across.
            if (currentFloor > 1 && n > -this.spriteW || n > 0) {
                this.vertStep = 0;
                this.vertDir = 0;
                this.pendingVertDir = 0;
                this.moveDir = -1;
            }
        } else if ((this.keyMask & 16) != 0 && n < mapW + this.spriteW + this.spriteW / 2) {
            this.vertStep = 0;
            this.vertDir = 0;
            this.pendingVertDir = 0;
            this.moveDir = 1;
        }
        // Diagonals come from keys 1, 3, 7 and 9 or from two held directions; both axes start from
        // rest and the hero faces sideways.
        if ((this.keyMask & 128) != 0 || (this.keyMask & 2) != 0 && (this.keyMask & 8) != 0) {
            this.facingBits = 2;
            this.vertDir = -1;
            this.moveDir = -1;
            this.walkStep = 0;
            this.vertStep = 0;
            return;
        }
        if ((this.keyMask & 64) != 0 || (this.keyMask & 2) != 0 && (this.keyMask & 16) != 0) {
            this.facingBits = 8;
            this.vertDir = -1;
            this.moveDir = 1;
            this.walkStep = 0;
            this.vertStep = 0;
            return;
        }
        if ((this.keyMask & 256) != 0 || (this.keyMask & 4) != 0 && (this.keyMask & 8) != 0) {
            this.facingBits = 2;
            this.vertDir = 1;
            this.moveDir = -1;
            this.walkStep = 0;
            this.vertStep = 0;
            return;
        }
        if ((this.keyMask & 512) != 0 || (this.keyMask & 4) != 0 && (this.keyMask & 16) != 0) {
            this.facingBits = 8;
            this.vertDir = 1;
            this.moveDir = 1;
            this.walkStep = 0;
            this.vertStep = 0;
            return;
        }
        if ((this.keyMask & 2048) != 0) {
            if (gameState == 1 || gameState == 9) {
                gameState = 7;
            }
            return;
        }
        // Fire stops and attacks outside battle (in battle, contact decides attacking), then
        // probes one pixel in the facing direction so standing next to a character is enough to
        // talk or strike.
        if ((this.keyMask & 32) != 0) {
            if (gameState != 6) {
                this.stopMovement();
                this.attacking = true;
            }
            int n3 = 0;
            int n4 = 0;
            switch (this.facingBits) {
                case 2: {
                    n3 = -1;
                    break;
                }
                case 4: {
                    n4 = -1;
                    break;
                }
                case 8: {
                    n3 = 1;
                    break;
                }
                case 16: {
                    n4 = 1;
                    break;
                }
            }
            this.collideCharacters(n3, n4);
            return;
        }
        if ((this.keyMask & 1024) != 0) {
            this.selectItem(1, 15);
            return;
        }
        // Pound opens the world map only from the floors.
        if ((this.keyMask & 4096) != 0 && gameState == 1) {
            gameState = 11;
        }
    }

    /**
     * Auto-repeat blocks dialog paging until release and counts as activity for the idle prompt.
     */
    public void keyRepeated(int keyCode, int action) {
        this.inputBlocked = true;
        this.lastInputTime = System.currentTimeMillis();
    }

    /**
     * Clears to a flat colour behind the inventory and world map, draws the full arena in battle,
     * and draws the tiled map in the walking states and under the karma screen, reloading the tile
     * images if drawWorldMap released them; other states draw nothing here.
     */
    public void drawMap(Graphics graphics) {
        if (gameState == 7 || gameState == 11) {
            graphics.setColor(160, 150, 100);
            graphics.fillRect(0, 0, this.screenW, this.screenH);
            return;
        }
        if (gameState != 1 && gameState != 9 && gameState != 12) {
            if (gameState == 6 || gameState == 10) {
                this.mapRenderer.draw(graphics, 0, 0, this.screenW, this.screenH, this.cameraPixelX, this.cameraPixelY);
            }
            return;
        }
        if (this.tileImgs == null) {
            try {
                this.tileImgs = splitImage(Image.createImage("/tiles.png"), 0, 44, this.metrics.getTileWidth(), this.metrics.getTileHeight());
                this.mapRenderer.setTiles(this.tileImgs, this.metrics.getMapTileWidth(), this.metrics.getMapTileHeight());
            }
            catch (Exception e) {
            }
        }
        // The width argument is screenW / tileW + 1, plus 1 when the screen is not a whole number
        // of tiles: 128 pixels of 12-pixel tiles gives 10 + 1 + 1 = 12.
        int cols = this.screenW / tileW + 1;
        int extra = this.screenW % tileW == 0 ? 0 : 1;
        this.mapRenderer.draw(graphics, 0, 0, cols + extra, this.screenH, this.cameraPixelX, this.cameraPixelY);
    }

    /**
     * Wraps a single line.
     */
    public void showDialog(String string, boolean bl, int n) {
        this.showDialog(new String[]{string}, bl, n);
    }

    /**
     * Replaces any open dialog. A near-player dialog also selects item 11 so fire can dismiss it.
     * A single line gets a reading deadline of 660 ms plus 90 ms per character, e.g. 30 characters
     * last 3360 ms; longer dialogs keep the old deadline and close only by paging, since
     * drawDialog times out single lines alone.
     */
    public void showDialog(String[] arrstring, boolean bl, int n) {
        this.dialogLines = arrstring;
        this.dialogNearPlayer = bl;
        this.dialogIndex = 0;
        this.dialogScroll = 0;
        this.dialogCallback = n;
        if (bl) {
            this.selectItem(0, 11);
        }
        if (arrstring.length == 1) {
            this.dialogDeadline = System.currentTimeMillis() + 660L + arrstring[0].length() * 90;
        }
    }

    /**
     * Handles timeouts, then draws either the icon above the anchor or a wrapped text box with a
     * page marker.
     */
    public void drawDialog(Graphics graphics) {
        int n;
        int n2;
        long l = System.currentTimeMillis();
        if (this.dialogLines == null) {
            return;
        }
        // Only a single line that fits one page times out. The idle prompt (string 43) stays until
        // a key; on the karma screen the dialog lingers 2 s more, then returns to prevState. The
        // callback runs on the first frame past the deadline.
        if (l > this.dialogDeadline && this.dialogLines.length == 1 && this.dialogLineCount <= this.linesPerPage) {
            if (gameState != 12 && !this.dialogLines[0].equals(GameMIDlet.getString(43))) {
                this.dialogLines = null;
            } else if (gameState == 12 && l > this.dialogDeadline + 2000L) {
                gameState = this.prevState;
                this.karmaTicks = 0;
                this.animFrame = 0;
                this.dialogLines = null;
            }
            if (this.dialogCallback != 0) {
                this.runCallback(this.dialogCallback);
                this.dialogCallback = 0;
            }
        }
        if (this.dialogLines == null) {
            return;
        }
        // A null line in the array ends the dialog.
        if (this.dialogLines[this.dialogIndex] == null) {
            this.dialogLines = null;
            return;
        }
        graphics.setClip(0, 0, this.screenW, this.screenH);
        if (this.dialogNearPlayer) {
            if (this.dialogAnchor == null) {
                n = (this.screenW - 13) / 2;
                n2 = (this.screenH - 13) / 2;
            } else {
                n = this.dialogAnchor[0] - mapW * (currentFloor - 1) - this.cameraPixelX;
                int top = this.dialogAnchor[1] - this.cameraPixelY;
                if (gameState == 9) {
                    n = this.dialogAnchor[0] - levelTable[currentLevel][3] * tileW - this.cameraPixelX;
                    top = this.dialogAnchor[1] - this.cameraPixelY;
                }
                n2 = top - 13;
            }
            // Icon: the 13 by 13 cell at (52, 26) of the item sheet, drawn just above the
            // character.
            this.drawClipped(graphics, this.itemsImg, n, n2, 52, 26, 13, 13);
            return;
        }
        // Text width is 90% of the screen, e.g. 115 pixels on 128.
        n = this.screenW * 90 / 100;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        if (this.dialogLines[this.dialogIndex] != this.lastDialogLine) {
            this.lastDialogLine = this.dialogLines[this.dialogIndex];
            if (this.wrappedLines == null) {
                this.wrappedLines = new Vector();
            } else {
                this.wrappedLines.removeAllElements();
            }
            int n5 = 0;
            // Greedy wrap: grow the substring from n5 until it reaches the width, then break at
            // its last space; with no space, or a piece still too wide, cut at the longest prefix
            // that fits. The last piece is added when the scan reaches the end of the line.
            for (int n6 = 0; n6 <= this.dialogLines[this.dialogIndex].length(); ++n6) {
                if (font.stringWidth(this.dialogLines[this.dialogIndex].substring(n5, n6)) >= n) {
                    int n7;
                    int n8;
                    if ((n7 = this.dialogLines[this.dialogIndex].substring(n5, n6).lastIndexOf(32)) == -1) {
                        n8 = n6;
                    } else {
                        n6 = n5 + n7;
                        n8 = n5 + n7;
                    }
                    if (font.stringWidth(this.dialogLines[this.dialogIndex].substring(n5, n8)) >= n) {
                        for (int i = n8; i > n5; --i) {
                            if (font.stringWidth(this.dialogLines[this.dialogIndex].substring(n5, i)) >= n) continue;
                            n6 = i;
                            this.wrappedLines.addElement(new String(this.dialogLines[this.dialogIndex].substring(n5, i)));
                            n5 = n8 - 1;
                            break;
                        }
                        continue;
                    }
                    this.wrappedLines.addElement(new String(this.dialogLines[this.dialogIndex].substring(n5, n8)));
                    n5 = n8 + 1;
                } else if (n6 == this.dialogLines[this.dialogIndex].length()) {
                    this.wrappedLines.addElement(new String(this.dialogLines[this.dialogIndex].substring(n5, n6)));
                }
            }
        }
        this.dialogLineCount = this.wrappedLines.size();
        int n9 = 0;
        for (int i = 0; i < this.wrappedLines.size(); ++i) {
            int n10 = font.stringWidth((String) this.wrappedLines.elementAt(i));
            if (n10 > n9) {
                n9 = n10;
            }
        }
        int n11 = 3;
        // Box height covers at most linesPerPage lines, with 3 pixels of padding; text starts at y
        // 5 on the karma screen and 23 otherwise, below the 18-pixel HUD bar.
        int n12 = this.dialogLineCount > this.linesPerPage ? font.getHeight() * this.linesPerPage : font.getHeight() * this.dialogLineCount;
        n2 = (this.screenW - n) / 2;
        int n3 = gameState == 12 ? 5 : 23;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(n2 - n11, n3 - n11, n + (n11 << 1), n12 + ((n11 << 1) + 2));
        int n13 = n2 + n - 5;
        int n14 = n3 + n12 + 1;
        // A filled square marks the end of the last line; otherwise a small triangle points down
        // or up.
        if (this.dialogIndex >= this.dialogLines.length - 1 && this.dialogScroll + this.linesPerPage >= this.dialogLineCount) {
            graphics.setColor(250, 250, 250);
            graphics.fillRect(n13, n14 - 2, 5, 5);
        } else if (this.scrollArrowDown) {
            graphics.setColor(250, 250, 250);
            graphics.fillRect(n13 + 2, n14 + 2, 1, 1);
            graphics.fillRect(n13 + 1, n14 + 1, 3, 1);
            graphics.fillRect(n13 + 0, n14 + 0, 5, 1);
        } else {
            graphics.setColor(250, 250, 250);
            graphics.fillRect(n13 + 2, n14, 1, 1);
            graphics.fillRect(n13 + 1, n14 + 1, 3, 1);
            graphics.fillRect(n13 + 0, n14 + 2, 5, 1);
        }
        graphics.setColor(255, 255, 255);
        int n4 = 0;
        for (int i = this.dialogScroll; i < this.wrappedLines.size() && i - this.dialogScroll < this.linesPerPage; ++i) {
            graphics.drawString((String) this.wrappedLines.elementAt(i), n2, n3 + n4, 0);
            n4 += font.getHeight();
        }
        // Back on the first page of the first line, the marker points down again.
        if (this.dialogScroll == 0 && this.dialogIndex == 0) {
            this.scrollArrowDown = true;
        }
    }

    /**
     * Shows map.png with a dot for the hero. Before loading it, every other image, including the
     * tile images, is released; handleInput and drawMap load them again after the map closes.
     */
    public void drawWorldMap(Graphics graphics) {
        graphics.setClip(0, 0, this.screenW, this.screenH);
        try {
            if (this.loadedSheet != 2 || this.sheetCache[0] == null) {
                for (int i = 0; i < this.sheetCache.length; ++i) {
                    this.sheetCache[i] = null;
                }
                this.charsImg = null;
                this.numbersImg = null;
                this.itemsImg = null;
                this.heroImg = null;
                if (this.tileImgs != null) {
                    for (int i = 0; i < this.tileImgs.length; ++i) {
                        this.tileImgs[i] = null;
                    }
                    this.tileImgs = null;
                }
                this.sheetCache[0] = Image.createImage("/map.png");
                this.loadedSheet = 2;
            }
            this.drawClipped(graphics, (Image) this.sheetCache[0], 0, 0, 0, 0, this.screenW, this.screenH);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        FrameClock.tick();
        int n = this.playerX - mapW * (currentFloor - 1);
        int n2 = this.playerY;
        // Each floor takes a quarter of the screen width: percent across the floor times screenW /
        // 4, plus the floor's quarter. Example: floor 2, local x 120 of 240, screenW 128: 50% of
        // 32 is 16, plus 32, gives 48.
        int n3 = Math.abs(n * 100 / mapW * (this.screenW / 4) / 100 + this.screenW / 4 * (currentFloor - 1));
        int n4 = Math.abs(n2 * 100 / this.mapH * this.screenH / 100);
        graphics.setColor(255, 255, 255);
        graphics.fillArc(n3 - 2, n4 - 2, 5, 5, 0, 360);
        graphics.drawArc(n3 - 5, n4 - 5, 10, 10, 0, 360);
    }

    /**
     * Draws the karma sprite (34 by 28 frames in karma.png) centred near the bottom. For the first
     * 11 frames it cycles frames (status 1: 0, 1, 0, 1; status 2: 0, 1, 2, 1), then rests on frame
     * statusLevel. It refreshes lastInputTime so the idle prompt stays away, and loads karma.png
     * into sheetCache[0] when another sheet is there.
     */
    public void drawKarma(Graphics graphics) {
        this.lastInputTime = System.currentTimeMillis();
        graphics.setColor(220, 180, 0);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int n = this.screenH / 20;
        ++this.karmaTicks;
        if (this.karmaTicks < 12) {
            if (this.karmaTicks % 4 == 0) {
                if (this.statusLevel == 1) {
                    this.animFrame = 0;
                } else if (this.statusLevel == 2) {
                    this.animFrame = 0;
                }
            } else if (this.karmaTicks % 4 == 1) {
                if (this.statusLevel == 1) {
                    this.animFrame = 1;
                } else if (this.statusLevel == 2) {
                    this.animFrame = 1;
                }
            } else if (this.karmaTicks % 4 == 2) {
                if (this.statusLevel == 1) {
                    this.animFrame = 0;
                } else if (this.statusLevel == 2) {
                    this.animFrame = 2;
                }
            } else if (this.karmaTicks % 4 == 3) {
                if (this.statusLevel == 1) {
                    this.animFrame = 1;
                } else if (this.statusLevel == 2) {
                    this.animFrame = 1;
                }
            }
        } else {
            this.animFrame = this.statusLevel;
        }
        graphics.setClip(0, 0, this.screenW, this.screenH);
        try {
            if (this.loadedSheet != 1 || this.sheetCache[0] == null) {
                for (int i = 0; i < this.sheetCache.length; ++i) {
                    this.sheetCache[i] = null;
                }
                this.sheetCache[0] = Image.createImage("/karma.png");
                this.loadedSheet = 1;
            }
            // Bottom margin of screenH / 20, e.g. 8 on a 160-pixel screen.
            this.drawClipped(graphics, (Image) this.sheetCache[0], this.screenW / 2 - 17, this.screenH - 28 - n, 34 * this.animFrame, 0, 34, 28);
        }
        catch (Throwable e) {
            return;
        }
    }

    /**
     * Draws the inventory: a header line at font height + 2, the karma portrait boxed at the top
     * right, held items in a four-column grid of 14-pixel cells with the selected one outlined,
     * and two bottom icons with health and potion digits.
     */
    public void drawInventory(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        int n3 = font.getHeight() + 2;
        graphics.drawLine(0, n3, this.screenW, n3);
        graphics.drawLine(this.screenW - 35, n3, this.screenW - 35, n3 + 1 + 28);
        graphics.drawLine(this.screenW - 35, n3 + 1 + 28, this.screenW, n3 + 1 + 28);
        graphics.setClip(0, 0, this.screenW, this.screenH);
        try {
            if (this.loadedSheet != 1 || this.sheetCache[0] == null) {
                for (int i = 0; i < this.sheetCache.length; ++i) {
                    this.sheetCache[i] = null;
                }
                this.sheetCache[0] = Image.createImage("/karma.png");
                this.loadedSheet = 1;
            }
            this.drawClipped(graphics, (Image) this.sheetCache[0], this.screenW - 34, n3 + 1, 34 * this.statusLevel, 0, 34, 28);
        }
        catch (Throwable e) {
        }
        int n4 = 0;
        int n5 = 0;
        for (int i = 0; i < 12; ++i) {
            if (this.slotItems[i] == 15) continue;
            int n2 = n3 + 3;
            if (i == this.selectedSlot) {
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, this.screenW, this.screenH);
                graphics.drawLine(n4 * 14, n5 * 14 + n2, (n4 + 1) * 14, n5 * 14 + n2);
                graphics.drawLine(n4 * 14, (n5 + 1) * 14 + n2, (n4 + 1) * 14, (n5 + 1) * 14 + n2);
                graphics.drawLine(n4 * 14, n5 * 14 + n2, n4 * 14, (n5 + 1) * 14 + n2);
                graphics.drawLine((n4 + 1) * 14, n5 * 14 + n2, (n4 + 1) * 14, (n5 + 1) * 14 + n2);
            }
            // Sheet cell for item id: column id%5 + 3*(id/10), row id/5, 13 pixels each; e.g. id
            // 12 is column 5, row 2. The clip is narrowed to the 13 by 13 cell and the whole sheet
            // drawn shifted so only that icon shows.
            int n6 = n4 * 14 - 13 * (this.slotItems[i] % 5 + this.slotItems[i] / 10 * 3);
            int n7 = n5 * 14 + n2 + -13 * (this.slotItems[i] / 5);
            graphics.setClip(n6, n7, this.screenW, this.screenH);
            graphics.clipRect(n6 + 13 * (this.slotItems[i] % 5 + this.slotItems[i] / 10 * 3), n7 + 13 * (this.slotItems[i] / 5), 13, 13);
            graphics.drawImage(this.itemsImg, n6, n7, Graphics.TOP | Graphics.LEFT);
            // Four items per row.
            if (++n4 > 3) {
                ++n5;
                n4 = 0;
            }
        }
        this.drawClipped(graphics, this.itemsImg, 5, this.screenH - 13, 52, 13, 13, 13);
        this.drawClipped(graphics, this.itemsImg, 31, this.screenH - 13, 0, 0, 13, 13);
        // Digits are 5-pixel cells of numbersImg indexed by value, e.g. health 8 reads from x 40.
        this.drawClipped(graphics, this.numbersImg, 23, this.screenH - 13, this.health * 5, 0, 5, 5);
        this.drawClipped(graphics, this.numbersImg, 49, this.screenH - 13, this.potions * 5, 0, 5, 5);
    }

    /**
     * Snapshot of view and floor geometry before entering a cave or battle.
     */
    public void saveMapState() {
        this.savedCamX = this.cameraPixelX;
        this.savedCamY = this.cameraPixelY;
        this.savedMapW = mapW;
        this.savedMapH = this.mapH;
        this.savedPlayerX = this.playerX;
        this.savedPlayerY = this.playerY;
        this.savedLevelWidthPx = this.levelWidthPx;
        this.savedLevelHeightPx = this.levelHeightPx;
        this.savedFloor = currentFloor;
        this.savedMaxFloors = this.maxFloors;
    }

    /**
     * Puts back the snapshot, clears battle effects and reloads the level prevState names: the
     * saved floor for 1 or the current row's cave for 9; other values reload nothing.
     */
    public void restoreMapState() {
        this.stopMovement();
        this.cameraPixelX = this.savedCamX;
        this.cameraPixelY = this.savedCamY;
        mapW = this.savedMapW;
        this.mapH = this.savedMapH;
        this.playerX = this.savedPlayerX;
        this.playerY = this.savedPlayerY;
        this.levelWidthPx = this.savedLevelWidthPx;
        this.levelHeightPx = this.savedLevelHeightPx;
        currentFloor = this.savedFloor;
        this.maxFloors = this.savedMaxFloors;
        this.chasing = false;
        this.hitFlash = false;
        this.karmaTicks = 0;
        this.animFrame = 0;
        if (this.prevState == 1) {
            if (!this.loadOverworld(currentFloor, 1)) {
                return;
            }
        } else if (this.prevState == 9) {
            this.loadLevelData(new StringBuffer().append("cave").append(levelTable[currentLevel][2]).append(".bin").toString());
        }
    }

    /**
     * Halts both axes, including any pending glide step.
     */
    public void stopMovement() {
        this.walkStep = 0;
        this.vertStep = 0;
        this.moveDir = 0;
        this.vertDir = 0;
        this.pendingMoveDir = 0;
        this.pendingVertDir = 0;
    }

    /**
     * Halts only the horizontal axis; moveDir stays, so a held key ramps up again from the next
     * tick.
     */
    public void stopHorizontal() {
        this.walkStep = 0;
        this.pendingMoveDir = 0;
    }

    /**
     * Vertical counterpart of stopHorizontal.
     */
    public void stopVertical() {
        this.vertStep = 0;
        this.pendingVertDir = 0;
    }

    /**
     * Turns contact with monster n into a battle in a 13 by 12 tile arena. The floor view is
     * snapshotted, live overworld monsters go back to their spawn points, and groupSize new
     * monsters with the same spawn index are placed in four bands around the centre. Other monster
     * sheets are dropped, the character sheet is released and BattleMode.bin becomes the level;
     * the first battle shows three lines of instructions.
     */
    public void startBattle(int n) {
        this.saveMapState();
        this.prevState = gameState;
        this.drawPlayer = true;
        this.playerX = tileW * 6;
        this.playerY = tileH * 6;
        // updateCamera at the end replaces these values.
        this.cameraPixelX = this.playerX;
        this.cameraPixelY = this.playerY;
        mapW = tileW * 13;
        this.mapH = tileH * 12;
        this.levelWidthPx = tileW * 13;
        this.levelHeightPx = tileH * 12;
        this.maxFloors = 1;
        currentFloor = 1;
        this.stopMovement();
        gameState = 6;
        this.lastActionTime = System.currentTimeMillis();
        if (this.firstBattle) {
            String[] lines = new String[3];
            lines[0] = GameMIDlet.getString(47);
            lines[1] = GameMIDlet.getString(48);
            lines[2] = GameMIDlet.getString(49);
            this.showDialog(lines, false, 0);
        } else {
            this.dialogLines = null;
        }
        this.firstBattle = false;
        this.hitFlash = false;
        this.battleLevel = this.monsters[n].level;
        // Keeps only this level's sheet; loadedSheet 3 tells paint that sheetCache holds monster
        // sheets.
        for (int i = 0; i < this.sheetCache.length; ++i) {
            if (i == this.battleLevel) continue;
            this.sheetCache[i] = null;
            this.loadedSheet = 3;
        }
        // Read before the loop below clears the monsters array.
        int n2 = this.monsters[n].groupSize;
        pendingMonsterSlot = this.monsters[n].spawnIndex;
        for (int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i] != null && this.monsters[i].active != 0) {
                // A live monster is stored back as x << 16 | y, so it reappears where it stood.
                spawnPositions[this.monsters[i].spawnIndex] = (this.monsters[i].x << 16) + this.monsters[i].y;
            }
            this.monsters[i] = null;
            if (i < n2) {
                // Each index has its own band: 0 left of centre, 1 right, 2 above, 3 below; bands
                // 0 and 2 shrink by 2 pixels per level. Example with 12-pixel tiles, level 1:
                // index 0 gets x from 20 to 49.
                int n3 = 20;
                int n4 = mapW - 40;
                int n5 = 20;
                int n6 = this.mapH - 40;
                switch (i) {
                    case 0: {
                        n4 = 6 * tileW - 20 - (this.battleLevel << 1);
                        break;
                    }
                    case 1: {
                        n3 = 7 * tileW + 5;
                        break;
                    }
                    case 2: {
                        n6 = 6 * tileH - 20 - (this.battleLevel << 1);
                        break;
                    }
                    case 3: {
                        n5 = 7 * tileH + 5;
                        break;
                    }
                }
                Monster monster = new Monster(pendingMonsterSlot, Math.abs(rng.nextInt()) % (n4 - n3) + n3, Math.abs(rng.nextInt()) % (n6 - n5) + n5);
                this.monsters[i] = monster;
            }
        }
        // Selects item 0 if held.
        this.selectItem(0, 0);
        this.charsImg = null;
        this.loadLevelData("/BattleMode.bin");
        this.updateCamera();
    }

    /**
     * Reloads the character sheet released by startBattle, restores the floor view and mode, and
     * clears all monsters. With won true (tick calls it when the hero reaches exitColumn), the
     * battle's spawn point moves 70 pixels above the restored position, or below when y is 90 or
     * less; e.g. y 200 gives 130.
     */
    public void endBattle(boolean won) {
        try {
            this.charsImg = Image.createImage("/characters.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.restoreMapState();
        gameState = this.prevState;
        if (won) {
            if (this.playerY > 90) {
                spawnPositions[pendingMonsterSlot] = (this.playerX << 16) + (this.playerY - 60 - 10);
            } else {
                spawnPositions[pendingMonsterSlot] = (this.playerX << 16) + (this.playerY + 60 + 10);
            }
        }
        for (int i = 0; i < this.monsters.length; ++i) {
            this.monsters[i] = null;
        }
        this.stopMovement();
    }

    /**
     * Draws the hero's sheet column for facing and walk frame, at a screen position that mirrors
     * updateCamera: following the local position near the map edges and centred elsewhere.
     * Columns: left 0-1, up 2-3, right 4-5, down 6-7; with slot 0 selected and attacking, 8 for
     * left and down, 9 right, 10 up.
     */
    public void drawHero(Graphics graphics) {
        if (this.drawPlayer) {
            int n = 0;
            if (this.facingBits == 2) {
                n = this.animPhase * this.spriteW;
                if (this.selectedSlot == 0 && this.attacking) {
                    n = 8 * this.spriteW;
                }
            } else if (this.facingBits == 4) {
                n = (this.animPhase + 2) * this.spriteW;
                if (this.selectedSlot == 0 && this.attacking) {
                    n = 10 * this.spriteW;
                }
            } else if (this.facingBits == 8) {
                n = (this.animPhase + 4) * this.spriteW;
                if (this.selectedSlot == 0 && this.attacking) {
                    n = 9 * this.spriteW;
                }
            } else if (this.facingBits == 16) {
                n = (this.animPhase + 6) * this.spriteW;
                if (this.selectedSlot == 0 && this.attacking) {
                    n = 8 * this.spriteW;
                }
            }
            int n2 = this.screenW / 2 - this.spriteW / 2;
            int n3 = this.screenH / 2 - this.spriteH / 2;
            int n4 = this.playerX - mapW * (currentFloor - 1);
            int n5 = this.playerY;
            if (gameState == 9) {
                n4 = this.playerX - levelTable[currentLevel][3] * tileW;
                n5 = this.playerY;
            }
            // Near the left edge the hero is drawn at its local x, but no further left than half a
            // sprite off screen.
            if (n4 < n2) {
                this.heroScreenX = n4 < -this.spriteW / 2 ? -this.spriteW / 2 : n4;
            } else if (n4 >= mapW - n2 - this.spriteW) {
                int n6x = 0;
                // When a next floor or the arena follows, the right edge is not clamped, so the
                // hero can walk visibly toward the seam.
                if (gameState == 1 && currentFloor < this.maxFloors) {
                    n6x = 1;
                } else if (gameState == 6) {
                    n6x = 1;
                }
                if (n6x != 0) {
                    this.heroScreenX = n4 - (mapW - this.screenW);
                } else {
                    this.heroScreenX = (n4 > mapW - this.spriteW ? mapW - this.spriteW : n4) - (mapW - this.screenW);
                }
            } else {
                this.heroScreenX = this.screenW / 2 - this.spriteW / 2;
            }
            if (n5 < n3) {
                this.heroScreenY = n5 < -this.spriteH / 2 ? -this.spriteH / 2 : n5;
            } else if (n5 >= this.mapH - n3 - this.spriteH) {
                this.heroScreenY = (n5 > this.mapH - this.spriteH ? this.mapH - this.spriteH : n5) - (this.mapH - this.screenH);
            } else {
                this.heroScreenY = this.screenH / 2 - this.spriteH / 2;
            }
            // Clipping to one sprite cell and drawing the strip shifted by n leaves only the
            // chosen frame visible.
            graphics.clipRect(this.heroScreenX, this.heroScreenY, this.spriteW, this.spriteH);
            if (this.heroImg == null) {
                try {
                    this.heroImg = Image.createImage("/hero.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            graphics.drawImage(this.heroImg, this.heroScreenX - n, this.heroScreenY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a w by h cell from sheet position (n3, n4) at world pixel (n, n2), converted to screen
     * by subtracting the cave section or floor offset and the camera.
     */
    public void drawAtWorld(Graphics graphics, Image image, int n, int n2, int n3, int n4, int n5, int n6) {
        int n7;
        int n8;
        if (gameState == 9) {
            n7 = n - levelTable[currentLevel][3] * tileW - this.cameraPixelX;
            n8 = n2 - this.cameraPixelY;
        } else {
            n7 = n - mapW * (currentFloor - 1) - this.cameraPixelX;
            n8 = n2 - this.cameraPixelY;
        }
        graphics.setClip(0, 0, this.screenW, this.screenH);
        graphics.clipRect(n7, n8, n5, n6);
        graphics.drawImage(image, n7 - n3, n8 - n4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like drawAtWorld, but the visible window is offset by (n5, n6) and sized n7 by n8, so the
     * sprite can slide under a fixed window; drawGates uses this.
     */
    public void drawAtWorldClipped(Graphics graphics, Image image, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        int n9;
        int n10;
        if (gameState == 9) {
            n9 = n - levelTable[currentLevel][3] * tileW - this.cameraPixelX;
            n10 = n2 - this.cameraPixelY;
        } else {
            n9 = n - mapW * (currentFloor - 1) - this.cameraPixelX;
            n10 = n2 - this.cameraPixelY;
        }
        graphics.setClip(0, 0, this.screenW, this.screenH);
        graphics.clipRect(n9 + n5, n10 + n6, n7, n8);
        graphics.drawImage(image, n9 - n3, n10 - n4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Black screen with one centred line, or in state 13 the death screen: while animFrame is
     * below 1 it switches to game over; otherwise its first frame deletes the save and plays the
     * death tune, and four lines are drawn screenH / 6 apart.
     */
    public void drawMessageScreen(Graphics graphics, String string) {
        int n = this.metrics.getPanelWidth();
        int n2 = this.metrics.getPanelHeight();
        this.lastInputTime = System.currentTimeMillis();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, n, n2);
        graphics.setClip(0, 0, n, n2);
        if (gameState != 13) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(string, this.metrics.getPanelWidth() / 2, this.metrics.getPanelHeight() / 2 + 5, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        if (this.animFrame < 1) {
            this.stateTimer = 0;
            gameState = 2;
            return;
        }
        int n3 = this.screenH / 6;
        if (this.stateTimer == 0) {
            this.deleteSave();
            this.hasSave = false;
            MusicPlayer.playHeroDies();
        }
        ++this.stateTimer;
        graphics.setClip(0, 0, n, n2);
        graphics.setFont(this.metrics.getMainFont());
        graphics.setColor(255, 255, 255);
        graphics.drawString(string, this.screenW / 2 + 1, this.screenH / 2 - ((n3 << 1) - 1), Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString(GameMIDlet.getString(52), this.screenW / 2, this.screenH / 2 - (n3 - 1), Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString(GameMIDlet.getString(41), this.screenW / 2, this.screenH / 2 + 1, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString(GameMIDlet.getString(42), this.screenW / 2, this.screenH / 2 + (n3 + 1), Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Copies a w by h cell from (srcX, srcY) of a sheet to screen (x, y) by clipping and shifting
     * the whole image.
     */
    public void drawClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.setClip(0, 0, this.screenW, this.screenH);
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws each untaken item at its tile using icon cell i%5 + 3*(i/10), row i/5, of the item
     * sheet (the inventory layout), loading the sheet if it was released.
     */
    public void drawItems(Graphics graphics) {
        for (int i = 0; i < 12; ++i) {
            if ((itemSlots[i] & 32768) != 0) continue;
            int n = (itemSlots[i] >>> 16) * tileW;
            int n2 = (itemSlots[i] & 32767) * tileH;
            if (this.itemsImg == null) {
                try {
                    this.itemsImg = Image.createImage("/items.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.drawAtWorld(graphics, this.itemsImg, n, n2, 13 * (i % 5 + 3 * (i / 10)), 13 * (i / 5), 13, 13);
        }
    }

    /**
     * Slides the two gate halves on floor 4: while row 2 is locked the gap shrinks to 1, while
     * open it grows to 12. gateTick advances once per half, so the gap changes every 11
     * increments, about every five or six frames. Each change also sets wisemanFrame, which
     * drawCharacters adds for character 16.
     */
    public void drawGates(Graphics graphics) {
        for (int i = 0; i < 2; ++i) {
            int n = (gatePositions[i] >>> 16) * tileW;
            int n2 = (gatePositions[i] & 65535) * tileH;
            ++gateTick;
            if (gateTick > 10) {
                if (gateOpening > 1 && levelTable[2][6] == 1) {
                    --gateOpening;
                }
                if (gateOpening < 12 && levelTable[2][6] == 0) {
                    ++gateOpening;
                }
                switch (gateOpening) {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 11:
                    case 12: {
                        this.wisemanFrame = 0;
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 8:
                    case 9:
                    case 10: {
                        this.wisemanFrame = 1;
                        break;
                    }
                }
                gateTick = 0;
            }
            if (this.itemsImg == null) {
                try {
                    this.itemsImg = Image.createImage("/items.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The left half moves left and the right half right by gateOpening; each window stays
            // inside its half's closed 13-pixel cell and narrows to 13 - gateOpening, so the half
            // vanishes as it opens.
            this.drawAtWorldClipped(graphics, this.itemsImg, n + (-1 + 2 * i) * gateOpening, n2, 13 * (i + 1), 26, (1 - i) * gateOpening, 0, 13 - gateOpening, 13);
        }
    }

    /**
     * Picks frames 0-1 for dir bits 4 or 2 and 2-3 for bits 16 or 8, the horizontal bits checked
     * last, plus the monster's animFrame; frames are monster.width apart. A monster waiting in
     * battle also shows its last damage digit rising one pixel every three frames, for up to 50
     * steps or until it would leave the top.
     */
    public void drawMonster(Graphics graphics, Monster monster, Image image) {
        if ((monster.dir & 4) > 0) {
            this.monsterFrame = 0 + monster.animFrame;
        } else if ((monster.dir & 16) > 0) {
            this.monsterFrame = 2 + monster.animFrame;
        }
        if ((monster.dir & 2) > 0) {
            this.monsterFrame = 0 + monster.animFrame;
        } else if ((monster.dir & 8) > 0) {
            this.monsterFrame = 2 + monster.animFrame;
        }
        this.drawAtWorld(graphics, image, monster.x, monster.y, monster.width * this.monsterFrame, 0, monster.width, monster.height);
        if (gameState == 6 && monster.waiting) {
            int n2 = 6;
            ++this.animFrame;
            if (this.animFrame > 2) {
                ++this.karmaTicks;
                this.animFrame = 0;
            }
            if (this.karmaTicks < 50 && monster.y - n2 - this.karmaTicks > 0) {
                this.drawAtWorld(graphics, this.numbersImg, monster.x + 3, monster.y - n2 - this.karmaTicks, 5 * monster.lastDamage, 0, 5, 5);
            }
        }
    }

    /**
     * Draws every slot whose stage is not 0 and that is near the view. Objects 17-22 use the icon
     * at (0, 26) of the item sheet; characters use column i/7 + i/9 + i/15 + i/16: 0-6 column 0,
     * 7-8 column 1, 9-13 column 2, 14 column 3, 15 column 4, 16 column 5 plus wisemanFrame.
     */
    public void drawCharacters(Graphics graphics) {
        for (int i = 0; i < 23; ++i) {
            if (this.getStage(i) == 0) continue;
            int n = this.getSlotX(i) * tileW;
            int n2 = this.getSlotY(i) * tileH;
            if (!this.isOnScreen(n, n2)) continue;
            if (i >= 17) {
                if (this.itemsImg == null) {
                    try {
                        this.itemsImg = Image.createImage("/items.png");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.drawAtWorld(graphics, this.itemsImg, n, n2, 0, 26, 13, 13);
                continue;
            }
            if (this.charsImg == null) {
                try {
                    this.charsImg = Image.createImage("/characters.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.drawAtWorld(graphics, this.charsImg, n, n2, this.spriteW * (i / 7 + i / 9 + i / 15 + i / 16 + (i == 16 ? this.wisemanFrame : 0)), 0, this.spriteW, this.spriteH);
        }
    }

    /**
     * Seven 4 by 4 squares in random colours at offsets -3 to 14 from (n, n2), new each frame.
     */
    public void drawSparks(Graphics graphics, int n, int n2) {
        graphics.setClip(0, 0, this.screenW, this.screenH);
        for (int i = 0; i < 7; ++i) {
            graphics.setColor(Math.abs(rng.nextInt()) % 255, Math.abs(rng.nextInt()) % 255, Math.abs(rng.nextInt()) % 255);
            graphics.fillRect(n + (6 + Math.abs(rng.nextInt()) % 18 - 9), n2 + (6 + Math.abs(rng.nextInt()) % 18 - 9), 4, 4);
        }
    }

    /**
     * Sparks last 1 s after lastHitTime; then the positions reset to -1 so the next object hit
     * fills the first pair. In battle every active waiting monster sparkles instead.
     */
    public void drawHitEffects(Graphics graphics) {
        if (System.currentTimeMillis() > this.lastHitTime + 1000L) {
            this.hitFlash = false;
            this.hitFlashPos[0] = -1;
            this.hitFlashPos[2] = -1;
        }
        if (gameState == 1 || gameState == 9) {
            if (this.hitFlash) {
                this.drawSparks(graphics, this.hitFlashPos[0], this.hitFlashPos[1]);
                if (this.hitFlashPos[2] != -1) {
                    this.drawSparks(graphics, this.hitFlashPos[2], this.hitFlashPos[3]);
                }
            }
        } else if (gameState == 6) {
            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i] == null || !this.monsters[i].waiting || this.monsters[i].active == 0) continue;
                this.drawSparks(graphics, this.monsters[i].x - this.cameraPixelX, this.monsters[i].y - this.cameraPixelY);
            }
        }
    }

    /**
     * 18 by 18 box at the top left, red while attacking, holding the selected item's icon.
     */
    public void drawSelectedItem(Graphics graphics) {
        if (this.attacking) {
            graphics.setColor(200, 0, 0);
        } else {
            graphics.setColor(0, 0, 0);
        }
        int n = 0;
        int n2 = 0;
        graphics.setClip(0, 0, this.screenW, this.screenH);
        graphics.clipRect(n, n2, 18, 18);
        graphics.fillRoundRect(n, n2, 18, 18, 3, 3);
        graphics.setColor(220, 180, 0);
        graphics.drawRoundRect(n, n2, 17, 17, 3, 3);
        for (int i = 0; i < 12; ++i) {
            if (this.slotItems[i] == 15 || i != this.selectedSlot) continue;
            this.drawClipped(graphics, this.itemsImg, 2, 2, (this.slotItems[i] % 5 + 3 * (this.slotItems[i] / 10)) * 13, this.slotItems[i] / 5 * 13, 13, 13);
        }
    }

    /**
     * Fills an 18-pixel bar 128 pixels wide and draws a boxed icon from item sheet cell (52, 13)
     * with the health digit, reloading numbersImg if it was released.
     */
    public void drawHud(Graphics graphics) {
        graphics.setColor(180, 120, 0);
        graphics.setClip(0, 0, 128, 18);
        graphics.fillRect(0, 0, 128, 18);
        int n = this.screenW - 13;
        graphics.setClip(0, 0, this.screenW, this.screenH);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(111, 1, 17, 17);
        graphics.setColor(220, 180, 0);
        graphics.drawRoundRect(110, 0, 17, 17, 3, 3);
        this.drawClipped(graphics, this.itemsImg, n - 3, 2, 52, 13, 13, 13);
        int n3 = this.screenW - 5;
        int n4 = 8;
        if (this.numbersImg == null) {
            try {
                this.numbersImg = Image.createImage("/numbers.png");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.drawClipped(graphics, this.numbersImg, n3 - 2, n4 + 3, 5 * this.health, 0, 5, 5);
    }

    /**
     * Moves to the next or previous floor once the hero passes a floor edge by half a sprite,
     * loading that floor and placing the hero just inside. Example, mapW 240, sprite 16, floor 1:
     * past x 232 it goes to floor 2 at x 240 with camera 0; on floor 2 below x 232 it returns to
     * floor 1 at x 224 with camera 232. Returns true only when the map loaded.
     */
    public boolean checkFloorChange() {
        int n3 = this.playerX;
        int n5 = this.cameraPixelX;
        boolean bl = false;
        int n7 = mapW * (currentFloor - 1) - this.spriteW / 2;
        int n8 = mapW * currentFloor - this.spriteW / 2;
        if (this.playerX > n8 && currentFloor < this.maxFloors) {
            ++currentFloor;
            n3 = mapW * (currentFloor - 1);
            n5 = 0;
            bl = true;
        } else if (this.playerX < n7 && currentFloor > 1) {
            --currentFloor;
            n3 = mapW * currentFloor - this.spriteW;
            n5 = mapW - this.spriteW / 2;
            bl = true;
        }
        if (bl && this.loadOverworld(currentFloor, 1)) {
            this.playerX = n3;
            this.cameraPixelX = n5;
            return true;
        }
        return false;
    }

    /**
     * Starts a fresh run from the death screen: loads floor 1 and setup.bin, resets position to
     * tile (18, 13), health and counters, replaces any save with a new one, and shows state 0's
     * message before returning to the floors.
     */
    public void startNewGame() {
        currentFloor = 1;
        if (this.loadOverworld(currentFloor, 1)) {
            for (int i = 0; i < this.monsters.length; ++i) {
                this.monsters[i] = null;
            }
            if (!this.loadSetup()) {
                System.err.println("Unable to read setup file");
                return;
            }
            this.chasing = false;
            this.wisemanFrame = 0;
            currentLevel = -1;
            gameState = 0;
            this.stateTimer = 0;
            this.prevState = 1;
            this.lastTriggerId = -1;
            this.stateLoaded = true;
            this.playerX = tileW * 18;
            this.playerY = tileH * 13;
            this.maxFloors = 4;
            this.health = 8;
            this.karmaTicks = 0;
            this.animFrame = 0;
            mapW = 20 * this.metrics.getTileWidth();
            this.mapH = 60 * this.metrics.getTileHeight();
            this.levelWidthPx = this.maxFloors * mapW;
            this.levelHeightPx = this.mapH;
            this.movePlayer();
            this.updateCamera();
            this.paused = false;
            if (this.hasSave) {
                this.deleteSave();
            }
            this.hasSave = true;
            this.facingBits = 16;
            this.lastInputTime = System.currentTimeMillis();
            this.stopMovement();
            this.saveGame();
        }
    }

    /**
     * Full reset for a new game: locks row 2, clears monsters, stats and inventory, reloads
     * setup.bin and floor 1, applies initDefaults, gives items 0 and 11 and starts the intro text
     * rising from the bottom of its window. If setup.bin or the floor fails to load it stops part
     * way.
     */
    public void restartGame() {
        this.sheetCache[0] = null;
        this.dialogLines = null;
        gameState = 0;
        this.stateTimer = 0;
        this.prevState = 1;
        this.damageLevel = 0;
        currentLevel = -1;
        levelTable[2][6] = 1;
        for (int i = 0; i < this.monsters.length; ++i) {
            this.monsters[i] = null;
        }
        this.lastTriggerId = -1;
        this.stateLoaded = true;
        this.keyMask = 0;
        this.stopMovement();
        this.health = 8;
        this.statusLevel = 0;
        this.karmaTicks = 0;
        this.animFrame = 0;
        this.potions = 4;
        this.firstBattle = true;
        if (!this.loadSetup()) {
            System.err.println("Unable to read setup file");
            return;
        }
        for (int i = 0; i < 12; ++i) {
            this.slotItems[i] = 15;
        }
        mapW = 20 * tileW;
        this.mapH = 60 * tileH;
        this.levelWidthPx = this.maxFloors * mapW;
        this.levelHeightPx = this.mapH;
        currentFloor = 1;
        if (this.loadOverworld(currentFloor, 1)) {
            this.playerX = tileW * 18;
            this.playerY = tileH * 13;
            this.maxFloors = 4;
            this.paused = false;
            this.initDefaults();
            if (this.hasSave) {
                this.deleteSave();
            }
            this.hasSave = true;
            // Example, screenH 160 and areaHeight 60: 160 * 80 / 100 - 3 = 125.
            this.textScrollY = this.screenH * (50 + this.areaHeight / 2) / 100 - 3;
            this.introShown = true;
            this.wrapText(GameMIDlet.getString(0), this.screenW - 10);
            this.scrollDone = false;
            this.drawPlayer = false;
            this.facingBits = 16;
            this.addItem(0);
            this.addItem(11);
            this.selectItem(1, 15);
            this.lastInputTime = System.currentTimeMillis();
            this.movePlayer();
            super.restartGame();
        }
    }

    public void stop() {
        MusicPlayer.stopMusic();
        super.stop();
    }

    /**
     * Called on return to this screen. Unless quitting, the first call loads the saved game and
     * its level (a cave gets a fresh snapshot and prevState 9) and passes through state 0's
     * message; later calls only skip the intro and show the hero.
     */
    public void resume() {
        this.stopMovement();
        this.keyMask = 0;
        if (!this.exiting) {
            if (!this.stateLoaded) {
                gameState = 0;
                this.stateTimer = 0;
                this.prevState = 1;
                this.loadGame();
                if (currentLevel == -1) {
                    if (!this.loadOverworld(currentFloor, 1)) {
                        return;
                    }
                } else {
                    this.saveMapState();
                    this.prevState = 9;
                    this.loadCave(levelTable[currentLevel][2]);
                    mapW = this.mapRenderer.getWidth() * tileW;
                    this.mapH = this.mapRenderer.getHeight() * tileH;
                }
                this.updateCamera();
            }
            this.paused = false;
            this.textScrollY = this.screenH * (50 + this.areaHeight / 2) / 100 - 3;
            this.introShown = false;
            this.scrollDone = true;
            this.drawPlayer = true;
            super.restartGame();
            this.stateLoaded = true;
        }
        this.lastInputTime = System.currentTimeMillis();
        super.resume();
    }

    /**
     * Saves before the images are released and exit is marked.
     */
    public void quit() {
        this.saveGame();
        this.exiting = true;
        MusicPlayer.stopMusic();
        this.releaseImages();
        super.quit();
    }

    public void idle() {
    }

    /**
     * Health at 0 or below ends in die; hudDirty asks paint to redraw the digit.
     */
    public void takeDamage(int damage) {
        MusicPlayer.playLevelTwo();
        this.health -= damage;
        if (this.health <= 0) {
            this.die();
        }
        this.hudDirty = true;
    }

    /**
     * Death screen; animFrame 9 keeps drawMessageScreen on it instead of moving to game over.
     */
    public void die() {
        this.lastActionTime = System.currentTimeMillis();
        this.stateTimer = 0;
        this.animFrame = 9;
        gameState = 13;
    }

    /**
     * Squared distance to the hero; 3600 is 60 pixels.
     */
    public int distanceSquared(int x, int y) {
        return (x - this.playerX) * (x - this.playerX) + (y - this.playerY) * (y - this.playerY);
    }

    /**
     * On the floors and in row 2's cave: spawns monsters within 60 pixels of the hero, updates
     * them and starts a battle when one touches the hero. In battle: resolves contact, expires
     * waiting and chase timers, and switches to state 10 once no monster is active.
     */
    public void updateMonsters() {
        if (gameState == 1 || gameState == 9 && currentLevel == 2) {
            try {
                // spawn monsters near the player, replacing the farthest one when all slots are taken and it is not near
                for (int i = 0; i < spawnPositions.length; ++i) {
                    // Points already used (-1), or 60 or more pixels away, are skipped.
                    if (spawnPositions[i] == -1 || this.distanceSquared(spawnPositions[i] >>> 16, spawnPositions[i] & 65535) >= 3600) continue;
                    int n = -1;
                    int n2 = -1;
                    int n3 = -1;
                    int n4 = -1;
                    for (int j = 0; j < this.monsters.length; ++j) {
                        if (this.monsters[j] == null) {
                            this.monsters[j] = new Monster(i, spawnPositions[i] >>> 16, spawnPositions[i] & 65535);
                            spawnPositions[i] = -1;
                            break;
                        }
                        // While looking for a free slot it tracks the farthest monster; at the
                        // last slot, if that one is 60 or more pixels away, it is written back to
                        // its spawn point and replaced.
                        int n5 = this.distanceSquared(this.monsters[j].x, this.monsters[j].y);
                        if (n5 > n4) {
                            n4 = n5;
                            n = this.monsters[j].spawnIndex;
                            n2 = (this.monsters[j].x << 16) + this.monsters[j].y;
                            n3 = j;
                        }
                        if (j != this.monsters.length - 1 || n4 < 3600) continue;
                        spawnPositions[n] = n2;
                        this.monsters[n3] = new Monster(i, spawnPositions[i] >>> 16, spawnPositions[i] & 65535);
                        spawnPositions[i] = -1;
                    }
                }
                if (gameState == 12) {
                    return;
                }
                for (int i = 0; i < this.monsters.length; ++i) {
                    if (this.monsters[i] == null) continue;
                    this.monsters[i].update(this.playerX, this.playerY, this.facingBits);
                    // Touch test uses the same inset boxes as collideMonsters.
                    if (!rectsOverlap(this.playerX + 4, this.playerY + 6, this.spriteW - 8, this.spriteH - 10, this.monsters[i].x + 3, this.monsters[i].y + 3, this.monsters[i].width - 6, this.monsters[i].height - 6)) continue;
                    MusicPlayer.playLevelOne();
                    this.monsters[i].active = 0;
                    this.dialogLines = null;
                    this.dialogNearPlayer = false;
                    this.startBattle(i);
                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else if (gameState == 6) {
            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i] == null) continue;
                // Contact counts only with an active monster that is not already engaged.
                if (rectsOverlap(this.playerX, this.playerY, this.spriteW, this.spriteH, this.monsters[i].x, this.monsters[i].y, this.monsters[i].width, this.monsters[i].height) && !this.monsters[i].engaged && this.monsters[i].active != 0) {
                    boolean bl = false;
                    if (!this.monsters[i].waiting) {
                        this.monsters[i].homeX = this.monsters[i].x;
                        this.monsters[i].homeY = this.monsters[i].y;
                        // The hero wins the exchange only while moving with the monster on the
                        // side it faces; otherwise it is caught, chasing starts, and the timer
                        // runs 1 s (facing right, 1000 - potions * 100 ms).
                        boolean bl2 = !(this.walkStep == 0 && this.vertStep == 0);
                        if (this.facingBits == 2) {
                            if (bl2 && this.monsters[i].x <= this.playerX) {
                                this.attacking = true;
                                this.chasing = false;
                                this.monsters[i].dir = 8;
                            } else if (!this.chasing) {
                                this.attacking = false;
                                this.angerTicks = 0;
                                this.lastActionTime = System.currentTimeMillis() + 1000L;
                                this.chasing = true;
                            }
                        } else if (this.facingBits == 8) {
                            if (bl2 && this.monsters[i].x >= this.playerX + this.spriteW - this.spriteW / 2) {
                                this.attacking = true;
                                this.chasing = false;
                                this.monsters[i].dir = 2;
                            } else if (!this.chasing) {
                                this.attacking = false;
                                this.angerTicks = 0;
                                this.lastActionTime = System.currentTimeMillis() + (long) (1000 - this.potions * 100);
                                this.chasing = true;
                            }
                        } else if (this.facingBits == 4) {
                            if (bl2 && this.monsters[i].y <= this.playerY) {
                                this.attacking = true;
                                this.chasing = false;
                                this.monsters[i].dir = 16;
                            } else if (!this.chasing) {
                                this.attacking = false;
                                this.angerTicks = 0;
                                this.lastActionTime = System.currentTimeMillis() + 1000L;
                                this.chasing = true;
                            }
                        } else if (this.facingBits == 16) {
                            if (bl2 && this.monsters[i].y >= this.playerY + this.spriteH - this.spriteH / 2) {
                                this.attacking = true;
                                this.chasing = false;
                                this.monsters[i].dir = 4;
                            } else if (!this.chasing) {
                                this.attacking = false;
                                this.angerTicks = 0;
                                this.lastActionTime = System.currentTimeMillis() + 1000L;
                                this.chasing = true;
                            }
                        }
                        this.stopMovement();
                        // Hero hits: damage 0 to potions - 1, kept from the previous hit when
                        // potions is 0. Caught: damage 1 to monster health - 1, at least 1.
                        if (!this.chasing) {
                            if (!this.monsters[i].waiting) {
                                if (this.potions > 0) {
                                    this.monsterRandom = Math.abs(rng.nextInt()) % this.potions;
                                }
                                this.monsters[i].takeDamage(this.monsterRandom);
                                bl = true;
                            }
                        } else if (this.monsters[i].health > 0) {
                            int n = Math.abs(rng.nextInt()) % this.monsters[i].health;
                            if (n == 0) {
                                n = 1;
                            }
                            this.takeDamage(n);
                        }
                    }
                    // trigger receives whether the hero was caught.
                    this.monsters[i].trigger(this.chasing);
                    if (bl) {
                        MusicPlayer.playPickup();
                    }
                }
                if (this.monsters[i].active != 0) {
                    this.monsters[i].update(this.playerX, this.playerY, this.facingBits);
                }
            }
            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i] == null || !this.monsters[i].waiting || System.currentTimeMillis() <= this.monsters[i].cooldownEnd) continue;
                this.monsters[i].waiting = false;
                this.karmaTicks = 0;
            }
            if (this.chasing && System.currentTimeMillis() > this.lastActionTime) {
                this.chasing = false;
                this.hitFlash = false;
            }
            // No monster with active 1 left: stop and switch to state 10, where paint walks the
            // hero to the centre.
            boolean bl = true;
            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i] == null || this.monsters[i].active != 1) continue;
                bl = false;
                break;
            }
            if (bl && gameState == 6) {
                this.lastActionTime = System.currentTimeMillis();
                this.stopHorizontal();
                this.stopVertical();
                this.facingBits = 16;
                gameState = 10;
                MusicPlayer.playBattleTwo();
            }
        }
    }

    /**
     * Fixed-step update, synchronized with input and paint. A text-box dialog pauses everything;
     * otherwise at most one step runs per call once elapsed time fills tickInterval, with the
     * remainder carried (interval 50, elapsed 70: one step, 20 kept).
     */
    public synchronized void tick(int elapsed, int time) {
        if (!(this.dialogLines == null || this.dialogNearPlayer)) {
            return;
        }
        if (this.hintPending) {
            this.showDialog(GameMIDlet.getString(54), false, 0);
            this.hintPending = false;
        }
        this.tickAccum += elapsed;
        if (this.tickAccum < this.tickInterval) {
            return;
        }
        this.tickAccum -= this.tickInterval;
        // After 15 s without input the idle prompt appears unless a dialog is open or in battle;
        // after 25 s string 53 is shown even in battle. Both open a text box, so play pauses until
        // a key.
        if (System.currentTimeMillis() - this.lastInputTime > 15000L) {
            if (System.currentTimeMillis() - this.lastInputTime > 25000L) {
                this.showDialog(GameMIDlet.getString(53), false, 0);
                this.facingBits = 16;
            } else if (this.dialogLines == null && gameState != 6) {
                this.showDialog(GameMIDlet.getString(43), false, 0);
                this.facingBits = 16;
            }
        }
        // attacking is cleared every eleventh step, so an attack lasts at most that long.
        ++this.monsterTickCount;
        if (this.monsterTickCount > 10) {
            this.monsterTickCount = 0;
            this.attacking = false;
        }
        if (gameState == 1) {
            if (time > this.playTime + 3000) {
                this.playTime = time;
            }
            // The intro ends here once drawScrollText sets scrollDone; the ending instead goes to
            // game over and deletes the save.
            if (this.introShown) {
                this.textScrollY -= this.scrollStep;
                if (this.scrollDone) {
                    MusicPlayer.stopMusic();
                    this.introShown = false;
                    this.drawPlayer = true;
                    this.runCallback(12);
                }
            }
            if (this.endingShown) {
                this.textScrollY -= this.scrollStep;
                if (this.scrollDone) {
                    this.endingShown = false;
                    gameState = 2;
                    this.hasSave = false;
                    this.stateTimer = 0;
                    this.deleteSave();
                }
            }
            // Floors: move, monsters, items, floor edge, then cave entrances; a battle started in
            // updateMonsters still runs the remaining checks this step.
            this.movePlayer();
            this.updateMonsters();
            this.pickUpItems();
            if (this.checkFloorChange()) {
                this.updateCamera();
            }
            this.checkCaveEntrances();
            return;
        }
        if (gameState == 9) {
            if (time > this.playTime + 3000) {
                this.playTime = time;
            }
            if (this.endingShown) {
                this.textScrollY -= this.scrollStep;
                if (this.scrollDone) {
                    this.endingShown = false;
                    gameState = 2;
                    this.hasSave = false;
                    this.stateTimer = 0;
                    this.deleteSave();
                }
            }
            this.movePlayer();
            this.pickUpItems();
            this.updateMonsters();
            this.checkCaveEntrances();
            return;
        }
        if (gameState == 6 || gameState == 10) {
            this.movePlayer();
            this.updateMonsters();
            // Reaching exitColumn ends the battle with won true and costs 1 health.
            if (this.playerX / tileW >= this.exitColumn) {
                this.endBattle(true);
                this.takeDamage(1);
            }
            return;
        }
        if (gameState == 2) {
            this.updateGameOver(elapsed, time);
        }
    }

    /**
     * On the first call after entering state 2, resets hero, monsters and floor geometry and puts
     * the potion givers (4, 5, 6, 12, 13) back to stage 1; afterwards only adds elapsed
     * milliseconds to stateTimer.
     */
    public void updateGameOver(int elapsed, int time) {
        if (this.stateTimer == 0) {
            for (int i = 0; i < this.monsters.length; ++i) {
                this.monsters[i] = null;
            }
            this.chasing = false;
            this.wisemanFrame = 0;
            currentLevel = -1;
            this.lastTriggerId = -1;
            this.stateLoaded = true;
            this.playerX = tileW * 18;
            this.playerY = tileH * 13;
            this.maxFloors = 4;
            this.health = 8;
            this.karmaTicks = 0;
            this.animFrame = 0;
            this.potions = 4;
            this.setStage(4, 1);
            this.setStage(5, 1);
            this.setStage(6, 1);
            this.setStage(12, 1);
            this.setStage(13, 1);
            mapW = 20 * tileW;
            this.mapH = 60 * tileH;
            this.levelWidthPx = this.maxFloors * mapW;
            this.levelHeightPx = this.mapH;
            currentFloor = 1;
            this.facingBits = 16;
            this.lastInputTime = System.currentTimeMillis();
            this.stopMovement();
            if (this.health > 0) {
                MusicPlayer.playTitle();
            } else {
                MusicPlayer.playHeroDies();
            }
        }
        this.stateTimer += elapsed;
    }

    /**
     * Starts the ending scroll from the bottom of its window; tick and drawScrollText move it and
     * end the game when it has passed.
     */
    public void startEnding() {
        this.textScrollY = this.screenH * (50 + this.areaHeight / 2) / 100 - 3;
        this.endingShown = true;
        this.wrapText(GameMIDlet.getString(50), this.screenW - 10);
        this.scrollDone = false;
        this.drawPlayer = false;
        this.scrollStep = 1;
        MusicPlayer.playEnding();
    }

    /**
     * Greedy word wrap of intro or ending text into wrappedText. Each word is taken with its
     * following space and another space appended; a word that would push the line past n starts a
     * new line. Example, limit 100, chunks 40 wide with a 4-pixel space: two make 88, the third
     * would make 128, so it begins line two. Null or empty text leaves wrappedText unchanged.
     */
    public void wrapText(String string, int n) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int n3 = font.stringWidth(" ");
        if (string == null || string.length() < 1) {
            return;
        }
        Vector vector = new Vector();
        int n4 = 0;
        int n5 = 0;
        StringBuffer stringBuffer = new StringBuffer();
        boolean bl = true;
        do {
            int n6;
            int n7 = string.indexOf(32, n4);
            n6 = n7 == -1 ? string.length() - 1 : n7;
            bl = n7 != -1;
            String string2 = string.substring(n4, n6 + 1);
            int n8 = font.stringWidth(string2);
            if (n5 + n8 > n) {
                vector.addElement(stringBuffer.toString().toCharArray());
                n5 = 0;
                stringBuffer.setLength(0);
            }
            n4 = n6 + 1;
            stringBuffer.append(new StringBuffer().append(string2).append(" ").toString());
            n5 += n8 + n3;
        } while (bl);
        vector.addElement(stringBuffer.toString().toCharArray());
        this.wrappedText = new char[vector.size()][];
        for (int i = 0; i < vector.size(); ++i) {
            this.wrappedText[i] = (char[]) vector.elementAt(i);
        }
    }

    /**
     * Draws the wrapped lines from textScrollY, font height + 2 apart, in a window areaHeight
     * percent of the screen centred vertically (areaHeight 60, screenH 160: 32 to 128), blacks out
     * the rest, and sets scrollDone once the last line is above the window.
     */
    public void drawScrollText(Graphics graphics) {
        if (this.wrappedText == null) {
            return;
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        int n7 = (50 - this.areaHeight / 2) * this.screenH / 100;
        int n8 = (50 + this.areaHeight / 2) * this.screenH / 100;
        int n9 = font.getHeight();
        int n10 = this.textScrollY;
        int n11 = this.screenW / 2;
        this.lastInputTime = System.currentTimeMillis();
        FrameClock.tick();
        graphics.setClip(0, 0, this.screenW, this.screenH);
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < this.wrappedText.length; ++i) {
            if (n10 + n9 >= n7 && n10 < n8) {
                graphics.drawString(new String(this.wrappedText[i]), n11, n10, Graphics.HCENTER | Graphics.TOP);
            }
            n10 += n9 + 2;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenW, n7);
        graphics.fillRect(0, n8, this.screenW, this.screenH);
        if (n10 + n9 < n7) {
            this.scrollDone = true;
            this.wrappedText = null;
        }
    }

    /**
     * Draws the current mode. State 0 shows a message for 45 frames, then returns to prevState;
     * walking states draw map, items, characters, effects, floor-4 gates, hero, monsters, HUD and
     * dialog in that order, or only the scroll text during intro and ending.
     */
    public synchronized void paint(Graphics graphics) {
        if (gameState == 0) {
            MusicPlayer.stopMusic();
            this.drawMessageScreen(graphics, GameMIDlet.getString(35));
            ++this.stateTimer;
            if (this.stateTimer > 45) {
                gameState = this.prevState;
                this.stateTimer = 0;
            }
        } else if (gameState == 12) {
            this.drawMap(graphics);
            this.drawDialog(graphics);
            this.drawKarma(graphics);
        } else if (gameState == 1 || gameState == 9) {
            graphics.setClip(0, 0, this.screenW + tileW, this.screenH);
            this.drawMap(graphics);
            if (this.introShown) {
                if (this.stateTimer == 0) {
                    MusicPlayer.playTitle();
                }
                this.drawScrollText(graphics);
                ++this.stateTimer;
                return;
            }
            if (this.endingShown) {
                this.drawScrollText(graphics);
                return;
            }
            this.drawItems(graphics);
            this.drawCharacters(graphics);
            this.drawHitEffects(graphics);
            if (currentFloor == 4) {
                this.drawGates(graphics);
            }
            if (this.drawPlayer) {
                graphics.setClip(0, 0, this.screenW, this.screenH);
                this.drawHero(graphics);
            }
            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i] == null) continue;
                // A monster left inactive is dropped and its spawn point marked used.
                if (this.monsters[i].active == 0) {
                    spawnPositions[this.monsters[i].spawnIndex] = -1;
                    this.monsters[i] = null;
                    continue;
                }
                try {
                    // Monster sheets share slot 0 with karma.png and map.png, so slot 0 is cleared
                    // when switching.
                    if (this.loadedSheet != 3) {
                        this.sheetCache[0] = null;
                        this.loadedSheet = 3;
                    }
                    if (this.sheetCache[this.monsters[i].level] == null) {
                        this.sheetCache[this.monsters[i].level] = Image.createImage(new StringBuffer().append("/monster").append(this.monsters[i].level).append(".png").toString());
                    }
                    this.drawMonster(graphics, this.monsters[i], (Image) this.sheetCache[this.monsters[i].level]);
                    // Group size is set the first time a monster is drawn: 1 + status + 0 or 1, at
                    // most 4; e.g. status 2 gives 3 or 4.
                    if (this.monsters[i].groupSize == 0) {
                        this.monsters[i].groupSize = 1 + this.statusLevel + Math.abs(rng.nextInt()) % 2;
                        if (this.monsters[i].groupSize == 5) {
                            this.monsters[i].groupSize = 4;
                        }
                    }
                }
                catch (Throwable e) {
                }
            }
            if (this.hudDirty) {
                this.drawHud(graphics);
                this.drawSelectedItem(graphics);
            }
            graphics.setClip(0, 0, this.screenW, this.screenH);
            if (this.dialogLines != null) {
                this.drawDialog(graphics);
            }
        } else if (gameState == 7) {
            graphics.setClip(0, 0, this.screenW, this.screenH);
            this.drawMap(graphics);
            this.drawInventory(graphics);
        } else if (gameState == 11) {
            graphics.setClip(0, 0, this.screenW, this.screenH);
            this.drawWorldMap(graphics);
        } else if (gameState == 6) {
            graphics.setClip(0, 0, this.screenW, this.screenH);
            this.drawMap(graphics);
            graphics.setClip(0, 0, this.screenW, this.screenH);
            this.drawHitEffects(graphics);
            for (int i = 0; i < this.monsters.length; ++i) {
                try {
                    if (this.monsters[i] == null || this.monsters[i].active == 0) continue;
                    if (this.loadedSheet != 3) {
                        this.sheetCache[0] = null;
                        this.loadedSheet = 3;
                    }
                    if (this.sheetCache[this.monsters[i].level] == null) {
                        this.sheetCache[this.monsters[i].level] = Image.createImage(new StringBuffer().append("/monster").append(this.monsters[i].level).append(".png").toString());
                    }
                    this.drawMonster(graphics, this.monsters[i], (Image) this.sheetCache[this.monsters[i].level]);
                }
                catch (Exception e) {
                }
                catch (Error e) {
                }
            }
            // While chasing, the hero shows for 10 frames and hides for 10.
            boolean bl = true;
            if (this.chasing) {
                ++this.angerTicks;
                if (this.angerTicks <= 10) {
                    bl = true;
                } else if (this.angerTicks > 10 && this.angerTicks <= 20) {
                    bl = false;
                } else {
                    this.angerTicks = 0;
                }
            } else {
                this.angerTicks = 0;
            }
            if (bl) {
                graphics.setClip(0, 0, this.screenW, this.screenH);
                this.drawHero(graphics);
            }
            this.drawHud(graphics);
            this.drawDialog(graphics);
        } else if (gameState == 10) {
            graphics.setClip(0, 0, this.screenW, this.screenH);
            this.drawMap(graphics);
            this.drawHero(graphics);
            // State 10: walk the hero 2 pixels per frame toward the arena centre; within 2 pixels,
            // hold the attack pose until 2 s after lastActionTime, rest 100 ms, then end the
            // battle with won false and restore 2 health up to 8.
            int n = mapW / 2 - this.spriteW / 2 - this.playerX;
            int n2 = this.mapH / 2 - this.spriteH / 2 - this.playerY;
            if (n < 3 && n > -3 && n2 < 3 && n2 > -3) {
                this.stopHorizontal();
                this.stopVertical();
                this.facingBits = 16;
                long l;
                if ((l = System.currentTimeMillis()) < this.lastActionTime + 2000L) {
                    this.attacking = true;
                    this.animPhase = 1;
                    return;
                }
                if (l < this.lastActionTime + 2100L) {
                    this.attacking = false;
                    this.animPhase = 1;
                    return;
                }
                this.endBattle(false);
                this.health += 2;
                if (this.health > 8) {
                    this.health = 8;
                }
                return;
            }
            this.stopMovement();
            this.animPhase = this.animPhase ^ 1;
            if (n > 0) {
                this.playerX += 2;
                if (n > 2) {
                    this.facingBits = 8;
                }
            } else if (n < 0) {
                this.playerX -= 2;
                if (n < -2) {
                    this.facingBits = 2;
                }
            }
            if (n2 > 0) {
                this.playerY += 2;
                if (n2 > 2) {
                    this.facingBits = 16;
                }
            } else if (n2 < 0) {
                this.playerY -= 2;
                if (n2 < -2) {
                    this.facingBits = 4;
                }
            }
        } else if (gameState == 13) {
            this.drawMessageScreen(graphics, GameMIDlet.getString(51));
        } else if (gameState == 2) {
            this.drawMessageScreen(graphics, GameMIDlet.getString(36));
        }
    }

    public boolean isSaveReady() {
        return this.hasSave;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Loads the four small sheets, printing failures; it also clears both directions and sets
     * stateTimer to -1.
     */
    public void loadImages() {
        try {
            this.stateTimer = -1;
            this.moveDir = 0;
            this.vertDir = 0;
            this.heroImg = Image.createImage("/hero.png");
            this.itemsImg = Image.createImage("/items.png");
            this.charsImg = Image.createImage("/characters.png");
            this.numbersImg = Image.createImage("/numbers.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the small sheets, any dialog and all monsters; sheetCache and the tile images are left
     * as they are.
     */
    public void releaseImages() {
        this.numbersImg = null;
        this.heroImg = null;
        this.itemsImg = null;
        this.charsImg = null;
        this.dialogLines = null;
        for (int i = 0; i < this.monsters.length; ++i) {
            this.monsters[i] = null;
        }
    }

    /**
     * Called after each character is struck down: the first and third raise status to 1 and 2 and
     * open the karma screen (state 12) with a line, remembering the mode to return to. hintPending
     * is set on every call.
     */
    public void checkKarma() {
        if (this.damageLevel == 1) {
            this.prevState = gameState;
            this.statusLevel = 1;
            this.karmaTicks = 0;
            this.animFrame = 0;
            this.showDialog(GameMIDlet.getString(37), false, 0);
            gameState = 12;
        } else if (this.damageLevel == 3) {
            this.prevState = gameState;
            this.statusLevel = 2;
            this.karmaTicks = 0;
            this.animFrame = 0;
            this.showDialog(GameMIDlet.getString(38), false, 0);
            gameState = 12;
        }
        this.hintPending = true;
    }

    /**
     * Reports no overlap when all four corners of rectangle 1 share an outside bit against
     * rectangle 2, else overlap; edges that only touch count as outside. Example: (0,0,10,10)
     * against (20,0,10,10) has both x edges at or left of 20, so every corner carries bit 1:
     * false. (15,0,10,10) has corners inside: true.
     */
    public static boolean rectsOverlap(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        hitMaskB = 15;
        hitMaskA = 0;
        int n9 = n + n3;
        int n10 = n2 + n4;
        int n11 = n5 + n7;
        int n12 = n6 + n8;
        int n13 = outcode(n, n2, n5, n6, n11, n12);
        hitMaskA |= n13;
        hitMaskB &= n13;
        int n14 = outcode(n, n10, n5, n6, n11, n12);
        hitMaskA |= n14;
        hitMaskB &= n14;
        int n15 = outcode(n9, n2, n5, n6, n11, n12);
        hitMaskA |= n15;
        hitMaskB &= n15;
        int n16 = outcode(n9, n10, n5, n6, n11, n12);
        hitMaskA |= n16;
        hitMaskB &= n16;
        if ((hitMaskB & 15) != 0) {
            return false;
        }
        return true;
    }

    /**
     * 1 at or left of left, 2 at or right of right, 4 at or above top, 8 at or below bottom; 0
     * strictly inside.
     */
    public static int outcode(int x, int y, int left, int top, int right, int bottom) {
        int code = 0;
        if (x <= left) {
            code |= 1;
        } else if (x >= right) {
            code |= 2;
        }
        if (y <= top) {
            code |= 4;
        } else if (y >= bottom) {
            code |= 8;
        }
        return code;
    }

    /**
     * Cuts n2 tiles of n3 by n4 from a sheet, rows read left to right. n runs 0, -n3, -2n3 and on;
     * Java's % and / keep its sign, giving the negative draw offset. Example: sheet 60 wide,
     * 12-pixel tiles: tile 5 has n -60, offset (0, -12), the first of row two; tile 6 has n -72,
     * offset (-12, -12).
     */
    public static Image[] splitImage(Image image, int n, int n2, int n3, int n4) {
        Image[] arrimage = new Image[n2];
        for (int i = 0; i < n2; ++i) {
            arrimage[i] = Image.createImage(n3, n4);
            int n5 = n % image.getWidth();
            int n6 = n / image.getWidth() * n4;
            arrimage[i].getGraphics().drawImage(image, n5, n6, Graphics.TOP | Graphics.LEFT);
            n -= n3;
        }
        return arrimage;
    }

    /**
     * Lowers the 4-bit hp; at 0 or below the stage becomes 0, which removes the slot from drawing
     * and collision, and what it held is dropped.
     */
    public void damageSlot(int n, int n2) {
        int n3;
        if ((n3 = this.getSlotHp(n) - n2) <= 0) {
            this.setSlotHp(n, 0);
            this.setStage(n, 0);
            this.dropItem(n);
        } else {
            this.setSlotHp(n, n3);
        }
        MusicPlayer.playPickup();
    }

    /**
     * Places the held item one tile right of the slot with the taken bit clear, so it shows and
     * can be picked up, e.g. a slot at (10, 20) puts it at (11 << 16) + 20; then clears the owner.
     */
    public void dropItem(int n) {
        int n2;
        if ((n2 = this.getSlotOwner(n)) != 15) {
            itemSlots[n2] = (this.getSlotX(n) + 1 << 16) + this.getSlotY(n);
        }
        this.assignOwner(n, 15);
    }

    /**
     * Bits 8-11; 0 means removed.
     */
    public int getStage(int n) {
        return (this.slotData[n] & 3840) >> 8;
    }

    /**
     * n2 must be 0-15, or it spills into the hp bits.
     */
    public void setStage(int n, int n2) {
        this.slotData[n] &= -3841;
        this.slotData[n] |= n2 << 8;
    }

    /**
     * Bits 12-15.
     */
    public int getSlotHp(int n) {
        return (this.slotData[n] & 61440) >> 12;
    }

    /**
     * n2 must be 0-15, or it spills into the x bits.
     */
    public void setSlotHp(int n, int n2) {
        this.slotData[n] &= -61441;
        this.slotData[n] |= n2 << 12;
    }

    /**
     * Top four bits by unsigned shift; 15 means none.
     */
    public int getSlotOwner(int n) {
        return (this.slotData[n] & -268435456) >>> 28;
    }

    /**
     * Refuses (false) to give a second item to a slot already holding one; clearing with 15 always
     * succeeds. A real item is marked taken.
     */
    public boolean assignOwner(int n, int n2) {
        if (this.getSlotOwner(n) != 15 && n2 != 15) {
            return false;
        }
        if (n2 != 15) {
            markItemTaken(n2);
        }
        this.slotData[n] &= 268435455;
        this.slotData[n] |= n2 << 28;
        return true;
    }

    /**
     * Bits 16-27.
     */
    public int getSlotX(int n) {
        return (this.slotData[n] & 268369920) >> 16;
    }

    /**
     * n2 must be 0-4095, or it spills into the owner bits.
     */
    public void setSlotX(int n, int n2) {
        this.slotData[n] &= -268369921;
        this.slotData[n] |= n2 << 16;
    }

    /**
     * Bits 0-7.
     */
    public int getSlotY(int n) {
        return this.slotData[n] & 255;
    }

    /**
     * n2 must be 0-255, or it spills into the stage bits.
     */
    public void setSlotY(int n, int n2) {
        this.slotData[n] &= -256;
        this.slotData[n] |= n2;
    }

    /**
     * In caves everything counts as on screen; elsewhere a point counts within a sprite's margin
     * of a 128 by 128 window at the camera.
     */
    public boolean isOnScreen(int n, int n2) {
        int n3 = (currentFloor - 1) * mapW + this.cameraPixelX;
        if (gameState == 9) {
            return true;
        }
        if (n + this.spriteW >= n3 && n - this.spriteW <= n3 + 128 && n2 + this.spriteH >= this.cameraPixelY && n2 - this.spriteH <= this.cameraPixelY + 128) {
            return true;
        }
        return false;
    }

    /**
     * Menu entry: a new game calls restartGame, otherwise resume, on the MIDlet's current scene.
     */
    public static void startGame(boolean newGame) {
        if (newGame) {
            GameMIDlet.instance.scene.restartGame();
        } else {
            GameMIDlet.instance.scene.resume();
        }
    }

    /**
     * Ends the MIDlet and tells the platform it is done.
     */
    public static void exit() {
        GameMIDlet.instance.destroyApp(true);
        GameMIDlet.instance.notifyDestroyed();
    }

    // The menu's own words: the commands, the Info form's title (1) and the About form's (11).
    private static final String[] menuWords = new String[]{"New game", "Instructions", "Continue", "Sound on", "Sound off", "Exit", "Back", null, null, null, null, "About"};

    /**
     * Indices 7-10 return null; outside 0-11 it throws.
     */
    public static String getText(int n) {
        return menuWords[n];
    }
}
