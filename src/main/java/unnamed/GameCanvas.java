/*
 * Drives a full-screen MIDP game: the constructor reads a packed header resource of offset tables,
 * texts, frame and sprite tables, and run then loops on its own thread, switching on mode between
 * splash, main menu, help, intro, game and pause about every 50 ms. Images are reference-counted:
 * sprite sets and levels add or remove counts through updateImages, whose sync pass loads and
 * frees PNG images and drives the progress overlay. A sprite set is a two-element Vector of image
 * ids and sprite ids, drawn by decoding packed ints from spriteFrames and frameTable, and data
 * tables are Vectors read cell by cell with lookupValue. Key events arrive on the event thread and
 * reach the loop only through pollKey, while paint reads mode and the layout rectangles that run
 * computes from sprite anchors.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import jdev.CatMID;

import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_NONE;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT90;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Resource paths: the header table read by the constructor, the UI sprite-set file that
     * loadUiSprites seeks into, and the data-set file that loadDataSet seeks into.
     */
    private String tablePath = "/res.png";
    private String uiDataPath = "/resUI.bin";
    private String dataSetPath = "/resDataSets.bin";
    /**
     * Loaded images indexed by image id; slot i is filled from "/i.png" by updateImages while
     * imageRefCounts[i] is positive, and set back to null once that count drops to zero or below.
     */
    private Image[] images;
    /**
     * False during the splash countdown in run, which keeps paint from drawing the load-progress
     * overlay before its layout rectangle exists.
     */
    private boolean running = true;
    /**
     * Cleared around on-demand sprite loads in drawSpriteGroup so those loads, which happen during
     * paint, neither change loadProgress nor call repaintNow.
     */
    private boolean progressEnabled = true;
    /**
     * Per-image reference counts kept as bytes; each sprite set or level that lists an image id
     * adds one, and releasing it subtracts one.
     */
    private byte[] imageRefCounts;
    /**
     * Offset tables from the resource header: entry 1 holds data-set offsets, entry 3 is used only
     * for its length (the image count), entry 4 holds UI sprite-set offsets and entry 5 the level
     * list.
     */
    private int[][] tableOffsets;
    private int[] tableValues;
    /**
     * Sprite set loaded on demand for tile references in drawSpriteGroup, with the set index it
     * holds; -1 means none has been loaded yet.
     */
    private Vector loadedSprites = new Vector();
    private int loadedSet = -1;
    /**
     * Per-tile packed shorts: bits 8-15 give the sprite set and bits 0-7 the frame drawn for a
     * tile reference.
     */
    private short[] tileFlags;
    /**
     * Two ints per frame, decoded by drawSprite, computeBounds and drawPanel; frame f occupies
     * indices 2f and 2f+1.
     */
    private int[] frameTable;
    /**
     * Per-sprite lists of packed parts; a part holds a frame index or tile reference in its high
     * bits and x and y offsets, each biased by 512, in its low 20 bits.
     */
    private int[][] spriteFrames;
    protected short[][][] animations;
    protected int[] timings;
    protected String[] texts;
    protected int[] globalScript;
    /**
     * Fixed screen size in pixels used for centring, clearing and resetting the clip; it is not
     * taken from the canvas size.
     */
    static short screenWidth = 128;
    static short screenHeight = 160;
    private Thread thread;
    /**
     * Input state shared between the event thread (keyPressed, keyReleased) and the game thread
     * (pollKey); heldKey is the key code being held, zero when none.
     */
    private int heldKey = 0;
    private byte repeatDelay = 0;
    private byte cooldown = 0;
    /**
     * Non-zero once the held key has been released; pollKey uses it to deliver the key one final
     * time and then clear it.
     */
    public int keyState = 0;
    public int tick = 0;
    public int selectedIndex;
    public int menuTarget;
    private int textX;
    private int textY;
    /**
     * Progress percentage shown by the overlay in paint while it is above zero; -1 hides the
     * overlay.
     */
    private byte loadProgress;
    private byte lineCount;
    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected byte fontHeight = (byte) this.font.getHeight();
    private Game game;
    public String[] helpLines;
    private boolean exitRequested = false;
    private boolean paused = false;
    /**
     * Current screen: 98 and 2 show the loading sprite, 3 the help text, 99 and 100 the main menu,
     * 101 the game, 102 the pause screen, 104 the intro and 105 the save screen, as handled in
     * paint and run.
     */
    public byte mode = 98;
    /**
     * Mode to restore when '*' leaves the pause screen, saved by hideNotify.
     */
    private byte savedMode;
    public byte subMode;
    protected boolean needsRefresh = true;
    private boolean allowBack = true;
    protected SaveManager screen;
    protected byte introStep = 0;
    private String[] wrappedLines = null;
    private String[] statusLines = null;
    private Vector loadingFrames = new Vector();
    public Vector menuSprites = new Vector();
    public Vector introSprites = new Vector();
    protected Vector hudSprites = new Vector();
    protected Vector fontSprites = new Vector();
    protected Vector iconSprites = new Vector();
    protected Vector buttonSprites = new Vector();
    protected Vector panelSprites = new Vector();
    protected Vector skillTable = new Vector();
    protected Vector templateTable = new Vector();
    protected Vector monsterSkillTable = new Vector();
    protected Vector itemTable = new Vector();
    protected Vector cardInfoTable = new Vector();
    protected Vector rowSets = new Vector();
    protected Vector extraSets = new Vector();
    /**
     * Counts 0 to 3 during the menu fade; paint shows the selected menu part only once it reaches
     * 3.
     */
    private byte fadeStep;
    /**
     * When positive, drawSprite takes this image instead of the one encoded in the frame entry;
     * zero means no override, so image 0 cannot be forced this way.
     */
    private int imageOverride;
    byte cursorX = -1;
    byte cursorY = -1;
    protected byte[] flags = new byte[2];
    private boolean demoMode = true;
    /**
     * When true, updateImages skips the extra repaint after loading; loadProgress and statusLines
     * are still cleared in the branch that loaded images.
     */
    boolean suppressUpdates = false;
    public String url;
    /**
     * Two-element scratch for the anchor points returned by getAnchor while run builds
     * layoutRects.
     */
    private short[] scratchRect = new short[2];
    /**
     * Eleven layout rectangles as x, y, width, height, filled in run from panel and menu sprite
     * anchors; rows 6 to 8 hold other values as described where they are filled.
     */
    short[][] layoutRects = new short[11][4];

    /**
     * Reads the header resource in a fixed order: offset tables, a skipped string, texts, script
     * ints, table values, tile flags, frame table, sprite part lists and animations, then starts
     * the game thread. Any exception is printed, and the thread is not started when it happens
     * before the last step.
     */
    public GameCanvas() {
        short[][][] menuLayout = new short[2][][];
        menuLayout[0] = new short[][]{{40, 42}, {9, 14, 50}, {45, 44, 47, 48, 84}};
        menuLayout[1] = new short[][]{{52, 54, 55}, {0, 2, 3, 8, 48, 50}, {50, 51}};

        try {
            this.setFullScreenMode(true);
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(this.tablePath));
            int header = stream.readInt();
            // Bit 23 of the header marks a trailing byte at the end of the resource.
            int hasTrailer = (header >> 23 & 1) != 0 ? 1 : 0;
            // The header's top byte is the number of offset tables, each read as a length-prefixed
            // int array; a header of 0x05800000 gives 5 tables and sets bit 23.
            this.tableOffsets = new int[header >> 24][];

            for (int i = 0; i < this.tableOffsets.length; ++i) {
                this.tableOffsets[i] = (int[]) readArray(stream, 0, 1);
            }

            // One image slot and one reference count per entry of offset table 3; every count
            // starts at zero.
            this.images = new Image[this.tableOffsets[3].length];
            this.imageRefCounts = new byte[this.images.length];

            for (int i = 0; i < this.imageRefCounts.length; ++i) {
                this.imageRefCounts[i] = 0;
            }

            // A leading UTF string is read and discarded.
            stream.readUTF();
            this.texts = (String[]) readArray(stream, 0, 0);
            this.globalScript = (int[]) readArray(stream, 0, 1);
            this.tableValues = (int[]) readArray(stream, 0, 1);
            this.tileFlags = (short[]) readArray(stream, 0, 2);
            // The stream gives the frame count, and the frame table holds two ints per frame, so a
            // count of 300 reads 600 ints with no extra length prefix.
            this.frameTable = new int[stream.readShort() << 1];
            this.frameTable = (int[]) readArray(stream, this.frameTable.length, 1);
            // One part list per sprite, each with its own length prefix.
            short spriteCount = stream.readShort();
            this.spriteFrames = new int[spriteCount][];

            for (int i = 0; i < spriteCount; ++i) {
                this.spriteFrames[i] = (int[]) readArray(stream, 0, 1);
            }

            // The animation count is stored as one byte; a signed value of zero or below is moved
            // up by 256, so 0 means 256 and -1 means 255.
            int animationCount = stream.readByte();
            if (animationCount <= 0) {
                animationCount += 256;
            }

            this.timings = new int[animationCount];
            this.animations = new short[animationCount][][];

            // Each animation is an int timing, a byte frame count, then that many length-prefixed
            // short arrays.
            for (int i = 0; i < animationCount; ++i) {
                this.timings[i] = stream.readInt();
                byte frameCount = stream.readByte();
                this.animations[i] = new short[frameCount][];

                for (int j = 0; j < frameCount; ++j) {
                    this.animations[i][j] = (short[]) readArray(stream, 0, 2);
                }
            }

            // Consumes the trailing byte flagged by bit 23 before the stream is closed.
            if (hasTrailer != 0) {
                stream.readByte();
            }

            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.gc();

            // The splash set (UI set 0) is loaded with its images now, so paint in the initial
            // mode 98 has something to draw before the thread runs.
            this.loadUiSprites(0, this.loadingFrames, true);
            // From here run owns loading, layout and the main loop.
            this.thread = new Thread(this);
            this.thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the level data a Game holds and releases its image references; the index argument is
     * not used. Calling updateImages with flag 2 decrements each level image's count and then
     * nulls every image whose count has reached zero, so images still shared with a loaded sprite
     * set survive. game.imageIds must be passed before it is set to null, or the counts would
     * never be released.
     */
    final void releaseState(Game game, int index) {
        game.sprites.removeAllElements();
        game.visibleActors.removeAllElements();
        if (game.scene != null && game.scene.content != null) {
            game.scene.content = null;
        }

        this.updateImages(game.imageIds, 2);
        game.imageIds = null;
        game.header = null;
        game.params = null;
        game.points = null;
        game.strings = null;
        game.values = null;
        game.grid = null;
        System.gc();
    }

    /**
     * Loads level index from "/resmap<index>.bin" into game after releasing the previous level,
     * returning false when the index is outside offset table 5 or a read fails. The file order is:
     * skipped string, image ids, first string and int groups, a 12-byte header, 5 params with no
     * length prefix, point pairs, two byte layers, further groups, then the grid.
     */
    final boolean loadLevel(int index, Game game, boolean reload) {
        this.releaseState(game, index);
        this.loadProgress = -1;
        if (this.tableOffsets[5] != null && index >= 0 && index < this.tableOffsets[5].length) {
            String path = "/resmap" + index + ".bin";
            // In the menu and later modes (99 and up) the overlay is shown at 10% before reading
            // starts.
            if (this.mode >= 99) {
                this.loadProgress = 10;
                this.repaintNow();
            }

            DataInputStream stream = null;

            try {
                try {
                    stream = new DataInputStream(this.getClass().getResourceAsStream(path));
                    stream.readUTF();
                    game.imageIds = (short[]) readArray(stream, 0, 2);
                    String[] firstStrings = (String[]) readArray(stream, 0, 0);
                    int[] firstValues = (int[]) readArray(stream, 0, 1);
                    game.header = new byte[12];
                    stream.read(game.header);
                    game.params = (int[]) readArray(stream, 5, 1);
                    short pointCount = stream.readShort();
                    if (pointCount > 0) {
                        // Points are x,y pairs, so a count of 4 reads 8 shorts; a count of zero
                        // leaves game.points null.
                        game.points = (short[]) readArray(stream, pointCount << 1, 2);
                    }

                    for (int layer = 0; layer < 2; ++layer) {
                        short length = stream.readShort();
                        game.layers[layer] = new short[length];

                        for (int i = 0; i < length; ++i) {
                            // Layer cells are stored as signed bytes and widened to 0..255, so a
                            // stored -2 becomes 254.
                            game.layers[layer][i] = (short) stream.readByte();
                            if (game.layers[layer][i] < 0) {
                                game.layers[layer][i] += 256;
                            }
                        }
                    }

                    short groupCount = stream.readShort();
                    // Slot 0 takes the string and int groups read near the top of the file, so
                    // groupCount further groups give groupCount + 1 slots.
                    game.strings = new String[groupCount + 1][];
                    game.values = new int[groupCount + 1][];
                    game.strings[0] = firstStrings;
                    game.values[0] = firstValues;

                    for (int i = 0; i < groupCount; ++i) {
                        game.strings[i + 1] = (String[]) readArray(stream, 0, 0);
                        game.values[i + 1] = (int[]) readArray(stream, 0, 1);
                    }

                    byte columns = stream.readByte();
                    byte rows = stream.readByte();
                    // The grid is rows arrays of exactly columns ints each, with no length prefix;
                    // both counts are read as signed bytes and must stay below 128.
                    game.grid = new int[rows][];

                    for (int i = 0; i < rows; ++i) {
                        game.grid[i] = (int[]) readArray(stream, columns, 1);
                    }

                    // metrics[8] and metrics[9] combine per-column and per-row steps from header
                    // bytes 6 to 9; for 10 columns, 8 rows, header[6] = 16 and header[9] = 0,
                    // metrics[8] is 10 * 16 + 8 * 0 = 160.
                    game.metrics[8] = (short) (columns * game.header[6] + rows * game.header[9]);
                    game.metrics[9] = (short) (rows * game.header[8] + columns * game.header[7]);
                    game.metrics[10] = columns;
                    game.metrics[11] = rows;
                } catch (Exception e) {
                    // Returning from here still runs the finally block, which closes the stream.
                    this.loadProgress = -1;
                    return false;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        System.gc();
                    }
                }

                // Missing UI sets and data tables are loaded before the level images are counted;
                // their images are only counted, so the following updateImages call with flags 3
                // loads level and set images in one progress pass.
                this.loadAllSets();
                this.updateImages(game.imageIds, 3);
                // updateImages may already have set loadProgress to -1; the 100% frame is shown
                // only when it has not.
                if (this.loadProgress != -1) {
                    this.loadProgress = 100;
                    this.repaintNow();
                    this.loadProgress = -1;
                }
            } catch (Exception e) {
                this.loadProgress = -1;
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Reads one typed array: type 0 strings as UTF, 1 ints, 2 shorts, 3 raw bytes. A count of zero
     * or below means the length comes from a short in the stream; a stored length of zero or below
     * gives null, as does an unknown type. For example readArray(stream, 0, 1) over the short 3
     * reads three ints, while readArray(stream, 5, 1) reads five ints with no prefix. Checked
     * exceptions pass to the caller unchanged through rethrow.
     */
    protected static Object readArray(DataInputStream stream, int count, int type) {
        try {
            if (count <= 0) {
                count = stream.readShort();
            }

            if (count <= 0) {
                return null;
            }
            switch (type) {
                case 0: {
                    String[] strings = new String[count];
                    for (int i = 0; i < count; ++i) {
                        strings[i] = stream.readUTF();
                    }
                    return strings;
                }
                case 1: {
                    int[] ints = new int[count];
                    for (int i = 0; i < count; ++i) {
                        ints[i] = stream.readInt();
                    }
                    return ints;
                }
                case 2: {
                    short[] shorts = new short[count];
                    for (int i = 0; i < count; ++i) {
                        shorts[i] = stream.readShort();
                    }
                    return shorts;
                }
                case 3: {
                    byte[] bytes = new byte[count];
                    stream.read(bytes);
                    return bytes;
                }
                default:
                    return null;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Writes the length-prefixed form that readArray reads with a count of 0: a short length, then
     * the elements. A null array writes length 0 and so does an empty one, so both come back from
     * readArray as null. An unknown type writes nothing.
     */
    protected static void writeArray(DataOutputStream stream, Object array, int type) {
        try {
            if (array == null) {
                stream.writeShort(0);
                return;
            }
            switch (type) {
                case 0: {
                    String[] strings = (String[]) array;
                    stream.writeShort(strings.length);
                    for (int i = 0; i < strings.length; ++i) {
                        stream.writeUTF(strings[i]);
                    }
                    return;
                }
                case 1: {
                    int[] ints = (int[]) array;
                    stream.writeShort(ints.length);
                    for (int i = 0; i < ints.length; ++i) {
                        stream.writeInt(ints[i]);
                    }
                    return;
                }
                case 2: {
                    short[] shorts = (short[]) array;
                    stream.writeShort(shorts.length);
                    for (int i = 0; i < shorts.length; ++i) {
                        stream.writeShort(shorts[i]);
                    }
                    return;
                }
                case 3: {
                    byte[] bytes = (byte[]) array;
                    stream.writeShort(bytes.length);
                    stream.write(bytes);
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Reads one cell from a data set built by loadDataSet: element 0 holds column names, element 1
     * the column descriptors, and row r keeps its strings at 2r+2 and its ints at 2r+3. A missing
     * row or column returns 0. A string column (type 0) writes the string into text[0] when text
     * is given and returns 0; any other type returns a bit field of the row's int at the slot. The
     * reserved and unused arguments are ignored.
     */
    static int lookupValue(Vector dataSet, int row, int column, int reserved, String[] text, boolean unused) {
        int rowIndex;
        // Row 0 uses elements 2 and 3, so the set must hold at least 4 elements; row r needs more
        // than 2r+3.
        if ((rowIndex = (row << 1) + 2) + 1 >= dataSet.size()) {
            return 0;
        }
        int[] columns = (int[]) dataSet.elementAt(1);
        if (column >= columns.length) {
            return 0;
        }
        // Column descriptor: type in bits 0-7, slot in 8-15, shift in 16-23, bit width in 24-31.
        int descriptor = columns[column];
        int slot = descriptor >> 8 & 255;
        int shift = descriptor >> 16 & 255;
        int bits = descriptor >> 24 & 255;
        if ((descriptor & 255) == 0) {
            if (text != null) {
                text[0] = ((String[]) dataSet.elementAt(rowIndex))[slot];
            }
            return 0;
        }
        // Example: slot 1, shift 4, width 3 on an int of 176 gives 176 >> 4 = 11, then 11 & 7 = 3.
        int value = ((int[]) dataSet.elementAt(rowIndex + 1))[slot] >> shift;
        // Java masks int shift counts to five bits, so 1 << 32 is 1 and the mask would be 0;
        // widths of 32 and more therefore keep the whole shifted value.
        if (bits < 32) {
            value &= (1 << bits) - 1;
        }
        return value;
    }

    /**
     * Adjusts reference counts for ids and, when flag value 2 is set, brings the images in line
     * with the counts. With flag value 1 each listed id is incremented, without it decremented;
     * ids outside the image range are skipped. The sync pass nulls every image whose count is zero
     * or below and loads every positive-count image not yet loaded, updating loadProgress as it
     * goes. So flags 1 only counts, 2 releases and purges, 3 counts and loads.
     */
    private void updateImages(short[] ids, int flags) {
        if (ids != null) {
            for (int i = 0; i < ids.length; ++i) {
                short id;
                if ((id = ids[i]) >= 0 && id < this.images.length) {
                    if ((flags & 1) != 0) {
                        ++this.imageRefCounts[id];
                    } else {
                        --this.imageRefCounts[id];
                    }
                }
            }
        }

        if ((flags & 2) != 0) {
            int missing = 0;

            // Counts at zero or below free the image here; missing counts the positive-count
            // images still to be created in the loop below.
            for (int i = 0; i < this.imageRefCounts.length; ++i) {
                if (this.imageRefCounts[i] <= 0) {
                    this.images[i] = null;
                } else if (this.images[i] == null) {
                    ++missing;
                }
            }

            if (missing > 0) {
                if (this.mode >= 99 && this.progressEnabled && this.panelSprites.size() != 0 && this.game != null) {
                    int value = this.game.random(9);
                    this.statusLines = this.wrapText(getLine(this.texts[4], 33 + value), this.layoutRects[10][2] - 20, false, 0, true);
                }

                // Starts the overlay at 10% only if no progress is showing, so a value already set
                // by loadLevel or loadUiSprites is continued rather than reset.
                if (this.mode >= 99 && this.loadProgress <= 0 && this.progressEnabled) {
                    this.loadProgress = 10;
                    this.repaintNow();
                }

                int loaded = 0;
                int remaining = 100 - this.loadProgress;

                try {
                    for (int i = 0; i < this.imageRefCounts.length; ++i) {
                        if (this.imageRefCounts[i] > 0 && this.images[i] == null) {
                            this.images[i] = Image.createImage("/" + i + ".png");
                            ++loaded;
                            ++this.tick;
                            if (this.mode >= 99 && this.progressEnabled) {
                                // Progress spreads the remaining percentage over the missing
                                // images; starting at 10 with 3 missing, remaining is 90 and the
                                // steps are 10 + 30 = 40, then 70, then 100.
                                this.loadProgress = (byte) (100 - remaining + remaining * loaded / missing);
                                this.repaintNow();
                            }
                        }
                    }

                    // With suppressUpdates false the overlay is hidden and repainted at once;
                    // either way loadProgress and statusLines end cleared.
                    if (this.loadProgress >= 0 && this.progressEnabled && !this.suppressUpdates) {
                        this.loadProgress = -1;
                        this.statusLines = null;
                        this.repaintNow();
                    }

                    this.loadProgress = -1;
                    this.statusLines = null;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Nothing was missing; a visible overlay is still hidden here.
            if (this.loadProgress >= 0 && this.progressEnabled && !this.suppressUpdates) {
                this.loadProgress = -1;
                this.statusLines = null;
                this.repaintNow();
            }
        }
    }

    /**
     * Releases a sprite set built by loadUiSprites: element 0 holds its image ids, whose counts
     * are decremented and purged, and the vector is emptied so drawVectorSprite draws nothing
     * until the set is loaded again.
     */
    private void releaseSprites(Vector sprites) {
        if (sprites.size() > 0) {
            this.updateImages((short[]) sprites.elementAt(0), 2);
        }

        sprites.removeAllElements();
    }

    /**
     * Replaces the contents of sprites with UI set index: the set's previous images are released
     * first, then its image ids and sprite ids are read at its offset in the UI file and stored as
     * elements 0 and 1. With loadImages true the ids are counted and all pending images loaded
     * (flags 3); with false they are only counted and wait for the next sync pass. Failures are
     * printed, and true is returned in every case.
     */
    private boolean loadUiSprites(int index, Vector sprites, boolean loadImages) {
        this.releaseSprites(sprites);
        DataInputStream stream = null;
        short[] imageIds = null;

        try {
            try {
                stream = new DataInputStream(this.getClass().getResourceAsStream(this.uiDataPath));
                stream.skip(this.tableOffsets[4][index]);
                imageIds = (short[]) readArray(stream, 0, 2);
                short[] frames = (short[]) readArray(stream, 0, 2);
                sprites.addElement(imageIds);
                sprites.addElement(frames);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    System.gc();
                }
            }

            // In modes 99 and up each set load raises loadProgress by 5 while the result stays
            // below 100, repainting so the bar moves.
            if (this.mode >= 99 && this.progressEnabled && this.loadProgress + 5 < 100) {
                this.loadProgress += 5;
                this.repaintNow();
            }

            this.updateImages(imageIds, loadImages ? 3 : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Reads data set index into dataSet: column count, row count, column names and descriptors
     * with no length prefix, per-row string and int counts, then each row's strings followed by
     * its ints. The vector ends with 2 + 2 * rowCount elements in the layout lookupValue expects.
     * A read failure returns false and keeps whatever elements were already added.
     */
    private boolean loadDataSet(int index, Vector dataSet) {
        dataSet.removeAllElements();
        DataInputStream stream = null;

        try {
            try {
                stream = new DataInputStream(this.getClass().getResourceAsStream(this.dataSetPath));
                stream.skip(this.tableOffsets[1][index]);
                short columnCount = stream.readShort();
                short rowCount = stream.readShort();
                String[] names = (String[]) readArray(stream, columnCount, 0);
                int[] columns = (int[]) readArray(stream, columnCount, 1);
                dataSet.addElement(names);
                dataSet.addElement(columns);
                short stringCount = stream.readShort();
                short intCount = stream.readShort();

                for (int row = 0; row < rowCount; ++row) {
                    String[] rowStrings = new String[stringCount];

                    for (int i = 0; i < stringCount; ++i) {
                        rowStrings[i] = stream.readUTF();
                    }

                    dataSet.addElement(rowStrings);
                    int[] rowInts = new int[intCount];

                    for (int i = 0; i < intCount; ++i) {
                        rowInts[i] = stream.readInt();
                    }

                    dataSet.addElement(rowInts);
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    System.gc();
                }
            }
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Draws sprite ids[frame % ids.length] by walking its parts; part -1 draws all of them, any
     * other value only that index. A non-negative part packs a frame index in bits 20-30 and x and
     * y offsets biased by 512 in bits 10-19 and 0-9, so (5 << 20) | (520 << 10) | 500 draws frame
     * 5 at x + 8, y - 12. Negative parts whose top two bits are both set refer to a tile; other
     * negative parts are not drawn.
     */
    final void drawSpriteGroup(Graphics graphics, short[] ids, int x, int y, int frame, int part, short[] clip) {
        int index = frame % ids.length;
        int[] parts = this.spriteFrames[ids[index]];

        for (int i = 0; i < parts.length; ++i) {
            if (part < 0 || i == part) {
                if (parts[i] >> 31 != 0) {
                    // Negative entries with the top two bits set refer to a sprite loaded on demand.
                    if (parts[i] >> 30 == -1) {
                        int tile = parts[i] >> 20 & 1023;
                        int dx = (parts[i] >> 10 & 1023) - 512;
                        int dy = (parts[i] & 1023) - 512;
                        int spriteSet = this.tileFlags[tile] >> 8 & 255;
                        int spriteFrame = this.tileFlags[tile] & 255;
                        // The tile's sprite set is loaded once and reused while later tiles name
                        // the same set; a different set replaces it.
                        if (this.loadedSprites.size() == 0 || this.loadedSet != spriteSet) {
                            this.loadedSet = spriteSet;
                            // Loads here run inside paint, so the progress overlay and its
                            // repaints are switched off around them.
                            this.progressEnabled = false;
                            this.loadUiSprites(spriteSet, this.loadedSprites, true);
                            this.progressEnabled = true;
                        }

                        // Every frame of the tile sprite is drawn from the set's first image, and
                        // the override is cleared afterwards so later draws use their own images.
                        this.imageOverride = ((short[]) this.loadedSprites.elementAt(0))[0];
                        this.drawVectorSprite(graphics, this.loadedSprites, x + dx, y + dy, spriteFrame, -1, clip);
                        this.imageOverride = 0;
                    }
                } else {
                    this.drawSprite(graphics, parts[i] >> 20 & 2047, x + ((parts[i] >> 10 & 1023) - 512),
                            y + ((parts[i] & 1023) - 512), clip, 0, screenWidth, screenHeight);
                }
            }
        }
    }

    /**
     * Draws from a sprite set vector whose element 1 holds the sprite ids; a set with fewer than
     * two elements, such as a released one, draws nothing.
     */
    final void drawVectorSprite(Graphics graphics, Vector sprites, int x, int y, int frame, int part, short[] clip) {
        if (sprites.size() < 2) {
            return;
        }

        this.drawSpriteGroup(graphics, (short[]) sprites.elementAt(1), x, y, frame, part, clip);
    }

    /**
     * Draws one frame centred on x, y. The first frame int holds the image id in bits 24-31 and
     * the source x and y biased by 2048 in bits 12-23 and 0-11; the second holds a transform code
     * in bits 24-31 and the width and height in bits 12-23 and 0-11. The drawn rectangle is cut to
     * clip (left, top, right, bottom) when given, and skipped when it lies outside 0..maxX and
     * 0..maxY. The reserved argument is unused.
     */
    final void drawSprite(Graphics graphics, int frameIndex, int x, int y, short[] clip, int reserved, int maxX, int maxY) {
        int offset = frameIndex << 1;
        Image image;
        if (this.imageOverride > 0) {
            image = this.images[this.imageOverride];
        } else {
            image = this.images[this.frameTable[offset] >> 24 & 255];
        }
        // Packed frame entry: source position in the first int, transform and size in the second.
        int srcX = (this.frameTable[offset] >> 12 & 4095) - 2048;
        int srcY = (this.frameTable[offset] & 4095) - 2048;
        int transform = this.frameTable[offset + 1] >> 24 & 255;
        int width = this.frameTable[offset + 1] >> 12 & 4095;
        int height = this.frameTable[offset + 1] & 4095;
        // A frame whose image is not loaded is skipped without drawing.
        if (image == null) {
            return;
        }
        // Centring rounds the halves down: a 15 by 9 frame at (64, 80) starts at (57, 76).
        int drawX = x - (width >> 1);
        int drawY = y - (height >> 1);
        int left = drawX;
        int top = drawY;
        int right = width + left;
        int bottom = height + top;
        // An empty intersection with the clip returns early; otherwise the edges are tightened to
        // the clip.
        if (clip != null) {
            short clipLeft = (short) Math.max(left, clip[0]);
            short clipRight;
            if ((clipRight = (short) Math.min(right, clip[2])) <= clipLeft) {
                return;
            }
            short clipTop = (short) Math.max(top, clip[1]);
            short clipBottom;
            if ((clipBottom = (short) Math.min(bottom, clip[3])) <= clipTop) {
                return;
            }
            if (left < clip[0]) {
                left = clip[0];
            }
            if (top < clip[1]) {
                top = clip[1];
            }
            if (right > clip[2]) {
                right = clip[2];
            }
            if (bottom > clip[3]) {
                bottom = clip[3];
            }
        }
        if (right > left && bottom > top) {
            if (left < maxX && top < maxY) {
                if (right > 0 && bottom > 0) {
                    // A negative source offset trims the region from its left or top and moves the
                    // draw point by the same amount, so the visible pixels stay in place.
                    if (srcX < 0) {
                        width += srcX;
                        drawX -= srcX;
                        srcX = 0;
                    }
                    if (srcY < 0) {
                        height += srcY;
                        drawY -= srcY;
                        srcY = 0;
                    }
                    // The region is also cut at the image's right and bottom edges.
                    if (srcX + width > image.getWidth()) {
                        width = image.getWidth() - srcX;
                    }
                    if (srcY + height > image.getHeight()) {
                        height = image.getHeight() - srcY;
                    }
                    // Codes 1 and 3 turn the region a quarter turn, which swaps width and height,
                    // so the clip is recentred with swapped sides; a 20 by 10 frame at (0, 0) gets
                    // a clip at (5, -5) of 10 by 20.
                    if (transform == 3 && width != height) {
                        graphics.setClip(left + (width - height) / 2, top + (height - width) / 2, height, width);
                    } else if (transform == 1 && width != height) {
                        graphics.setClip(left + (width - height) / 2, top + (height - width) / 2, height, width);
                    } else {
                        graphics.setClip(left, top, right - left, bottom - top);
                    }
                    // Codes 0 to 5 map to no transform, 270, 180 and 90 degree rotation, mirror,
                    // and mirror plus 180; any other code draws nothing.
                    switch (transform) {
                        case 0:
                            graphics.drawRegion(image, srcX, srcY, width, height, TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawRegion(image, srcX, srcY, width, height, TRANS_ROT270, drawX + (width - height) / 2,
                                    drawY + (height - width) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            graphics.drawRegion(image, srcX, srcY, width, height, TRANS_ROT180, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            graphics.drawRegion(image, srcX, srcY, width, height, TRANS_ROT90, drawX + (width - height) / 2,
                                    drawY + (height - width) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                            graphics.drawRegion(image, srcX, srcY, width, height, TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 5:
                            graphics.drawRegion(image, srcX, srcY, width, height, TRANS_MIRROR_ROT180, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                    // The clip is restored to the full screen, which other drawing on this
                    // Graphics relies on.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }
    }

    /**
     * Writes the left, top, right, bottom of a frame centred on x, y into bounds; a width of 15 at
     * x 64 gives 57 to 72.
     */
    private void computeBounds(int x, int y, int frameIndex, short[] bounds) {
        int offset = frameIndex << 1;
        int width = this.frameTable[offset + 1] >> 12 & 4095;
        int height = this.frameTable[offset + 1] & 4095;
        bounds[0] = (short) (x - (width >> 1));
        bounds[1] = (short) (y - (height >> 1));
        bounds[2] = (short) (bounds[0] + width);
        bounds[3] = (short) (bounds[1] + height);
    }

    /**
     * Grows bounds to cover every non-negative part of sprite spriteId placed at x, y; tile
     * references and other negative parts are skipped. The first counted part overwrites bounds,
     * so earlier contents do not contribute, and with no counted part bounds stay as passed. The
     * last argument is unused.
     */
    final void unionBounds(int x, int y, int spriteId, short[] bounds, int reserved) {
        short[] partBounds = new short[4];
        boolean started = false;
        int[] parts;
        if ((parts = this.spriteFrames[spriteId]).length <= 0) {
            return;
        }

        for (int i = 0; i < parts.length; ++i) {
            if (parts[i] >= 0) {
                int frameIndex = parts[i] >> 20 & 2047;
                int dx = (parts[i] >> 10 & 1023) - 512;
                int dy = (parts[i] & 1023) - 512;
                if (!started) {
                    this.computeBounds(x + dx, y + dy, frameIndex, bounds);
                    started = true;
                } else {
                    this.computeBounds(x + dx, y + dy, frameIndex, partBounds);
                    if (bounds[0] > partBounds[0]) {
                        bounds[0] = partBounds[0];
                    }

                    if (bounds[1] > partBounds[1]) {
                        bounds[1] = partBounds[1];
                    }

                    if (bounds[2] < partBounds[2]) {
                        bounds[2] = partBounds[2];
                    }

                    if (bounds[3] < partBounds[3]) {
                        bounds[3] = partBounds[3];
                    }
                }
            }
        }
    }

    /**
     * Cuts rect to clip in place, both as left, top, right, bottom, and reports whether anything
     * remains. The horizontal test comes first; when it fails, the vertical edges of rect are left
     * unchanged.
     */
    static boolean intersectRect(short[] clip, short[] rect) {
        rect[0] = (short) Math.max(clip[0], rect[0]);
        rect[2] = (short) Math.min(clip[2], rect[2]);
        if (rect[2] <= rect[0]) {
            return false;
        } else {
            rect[1] = (short) Math.max(clip[1], rect[1]);
            rect[3] = (short) Math.min(clip[3], rect[3]);
            return rect[3] > rect[1];
        }
    }

    /**
     * serviceRepaints makes the pending paint run before returning, so each progress step or
     * animation frame reaches the screen before the caller changes state again.
     */
    final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Interruptions are ignored, so the delay may end early without any signal.
     */
    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Returns text index whole when line is negative, otherwise that line of it; an index outside
     * texts gives null.
     */
    final String getString(int index, int line) {
        return index >= 0 && index < this.texts.length ? (line < 0 ? this.texts[index] : getLine(this.texts[index], line)) : null;
    }

    static String getLine(String text, int line) {
        while (text.length() > 0) {
            int newline = text.indexOf('\n');
            String current;
            if (newline < 0) {
                current = text;
                text = "";
            } else {
                current = text.substring(0, newline);
                text = text.substring(newline + 1);
            }

            if (line <= 0) {
                return current;
            }

            --line;
        }

        return "";
    }

    /**
     * Returns the widest line in the current font and, when widths is given, stores each line's
     * width in it; widths must be at least as long as lines, and lines must hold at least one
     * entry.
     */
    final int measureLines(String[] lines, int[] widths) {
        if (lines == null) {
            return 0;
        } else {
            int maxWidth = this.font.stringWidth(lines[0]);
            if (widths != null) {
                widths[0] = maxWidth;
            }

            for (int i = 1; i < lines.length; ++i) {
                int width = this.font.stringWidth(lines[i]);
                if (widths != null) {
                    widths[i] = width;
                }

                if (maxWidth < width) {
                    maxWidth = width;
                }
            }

            return maxWidth;
        }
    }

    /**
     * Sums glyph widths while skipping markup: each '&', each '*' and the character right after an
     * '&', so "&1ab" measures only "a" and "b".
     */
    final int measureText(String text) {
        if (text == null) {
            return 0;
        } else {
            int width = 0;

            for (int i = 0; i < text.length(); ++i) {
                if (text.charAt(i) != '&' && text.charAt(i) != '*' && (i <= 0 || text.charAt(i - 1) != '&')) {
                    width += this.font.stringWidth(String.valueOf(text.charAt(i)));
                }
            }

            return width;
        }
    }

    /**
     * Breaks text into lines no wider than maxWidth. '\n' and '$' force a break, '~' inserts the
     * current name label, and with skipMarkup the widths of markup characters are subtracted.
     * indent widens only the first line, since it is cleared at the first wrap. When a character
     * would reach maxWidth the line ends before it and that character starts the next line.
     * measureWidth chooses between measuring the whole candidate string and summing per-character
     * advances.
     */
    final String[] wrapText(String text, int maxWidth, boolean skipMarkup, int indent, boolean measureWidth) {
        Vector lines = new Vector();
        int length = text.length();
        String line = "";
        int skipped = 0;
        int offset = indent;
        int width = 0;
        for (int i = 0; i < length; ++i) {
            char ch;
            if ((ch = text.charAt(i)) != '\n' && ch != '$') {
                if (skipMarkup && (ch == '&' || ch == '*' || i > 0 && text.charAt(i - 1) == '&')) {
                    skipped += this.font.stringWidth(String.valueOf(ch));
                }
                // '~' stands for the current name label.
                String piece;
                if (ch == '~') {
                    piece = this.game.labels[this.game.nameIndex];
                } else {
                    piece = String.valueOf(ch);
                }
                String candidate = line + piece;
                if (measureWidth) {
                    if (this.font.stringWidth(candidate) - skipped + offset >= maxWidth) {
                        offset = 0;
                        skipped = 0;
                        lines.addElement(line);
                        line = piece;
                    } else {
                        line = candidate;
                    }
                } else {
                    int advance;
                    if (ch == '~') {
                        advance = this.font.getHeight() * this.game.labels[this.game.nameIndex].length();
                    } else if (ch > '\0' && ch < '~') {
                        advance = this.font.charWidth(ch) + 2;
                    } else {
                        advance = this.font.getHeight();
                    }
                    if ((width += advance) - skipped + offset >= maxWidth) {
                        offset = 0;
                        width = advance;
                        skipped = 0;
                        lines.addElement(line);
                        line = piece;
                    } else {
                        line = candidate;
                    }
                }
            } else {
                // Forced breaks keep empty lines, so "a\n\nb" gives "a", "" and "b"; only a
                // trailing empty line is dropped.
                width = 0;
                lines.addElement(line);
                line = "";
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            result[i] = (String) lines.elementAt(i);
        }
        lines.removeAllElements();
        return result;
    }

    /**
     * Splits at every separator and keeps empty pieces: "1,2," gives "1", "2" and "", and a string
     * without the separator gives one element.
     */
    static String[] splitString(String text, char separator) {
        Vector parts = new Vector();

        int index;
        while ((index = text.indexOf(separator)) >= 0) {
            parts.addElement(text.substring(0, index));
            text = text.substring(index + 1);
        }

        parts.addElement(text);
        String[] result = new String[parts.size()];

        for (int i = 0; i < parts.size(); ++i) {
            result[i] = (String) parts.elementAt(i);
        }

        parts.removeAllElements();
        return result;
    }

    /**
     * The shadow is drawn one pixel right and down first so the main colour lands on top of it.
     */
    static void drawShadowText(String text, int x, int y, Graphics graphics, int color, int shadowColor) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text with the font sprite set: digits 0 to 9 use parts 0 to 9 and '/' uses part 10,
     * each step pixels to the right of the last; any other character leaves a gap of step pixels.
     * The unused flag is ignored.
     */
    protected final void drawNumber(Graphics graphics, int x, int y, String text, boolean unused, int frame, int step) {
        for (int i = 0; i < text.length(); ++i) {
            char ch;
            int digit = (ch = text.charAt(i)) - '0';
            switch (ch) {
                case '/':
                    digit = 10;
                    break;
                default:
                    break;
            }

            if (digit >= 0 && digit <= 10) {
                this.drawVectorSprite(graphics, this.fontSprites, x, y, frame, digit, null);
                x += step;
            } else {
                x += step;
            }
        }
    }

    /**
     * Draws a framed box in the style chosen by frame modulo the number of button sprites. The
     * style sprite's first part sets the corner size; parts 0 to 3 are corners, 4 and 6 the top
     * and bottom edges, 5 and 7 the left and right edges. Styles 0 to 5 each replace color with a
     * fixed fill, so only higher styles keep the passed colour. A negative border skips the frame
     * and fills the whole rectangle; otherwise the interior inside the corners is filled last.
     * reserved is unused.
     */
    protected final void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, int reserved, int frame, int border) {
        short[] styles = (short[]) this.buttonSprites.elementAt(1);
        int style = frame % styles.length;
        int[] parts;
        if ((parts = this.spriteFrames[styles[style]]).length <= 0) {
            return;
        }

        int cornerFrame = parts[0] >> 20 & 2047;
        int offset = cornerFrame << 1;
        int cornerWidth = this.frameTable[offset + 1] >> 12 & 4095;
        int cornerHeight = this.frameTable[offset + 1] & 4095;
        switch (style) {
            case 0:
                color = 1256846;
                break;
            case 1:
                color = 6913476;
                break;
            case 2:
                color = 397656;
                break;
            case 3:
                color = 5991594;
                break;
            case 4:
                color = 14753;
                break;
            case 5:
                color = 15889152;
                break;
            default:
                break;
        }

        graphics.setColor(color);
        if (border >= 0) {
            if (style == 0 || style == 4) {
                // Styles 0 and 4 tile edge sprites every cornerWidth pixels, clipping the last
                // tile at the far corner: with width 100 and cornerWidth 8 tiles sit at 8 to 88,
                // and the one at 88 (past 100 - 16 = 84) is clipped at x + 92.
                for (int pos = cornerWidth; pos < width - cornerWidth; pos += cornerWidth) {
                    if (pos > width - (cornerWidth << 1)) {
                        this.drawVectorSprite(graphics, this.buttonSprites, pos + x, y, style, 4,
                                new short[]{(short) (pos + x), (short) y, (short) (x + width - cornerWidth), (short) (y + cornerHeight)});
                        this.drawVectorSprite(graphics, this.buttonSprites, pos + x, y + height, style, 6,
                                new short[]{(short) (pos + x), (short) (y + height - cornerHeight), (short) (x + width - cornerWidth),
                                        (short) (y + height)});
                    } else {
                        this.drawVectorSprite(graphics, this.buttonSprites, pos + x, y, style, 4, null);
                        this.drawVectorSprite(graphics, this.buttonSprites, pos + x, y + height, style, 6, null);
                    }
                }
            } else if (width - (cornerWidth << 1) > 0) {
                // Other styles draw flat edges in the fill colour, only when there is room between
                // the corners.
                graphics.fillRect(x + cornerWidth, y, width - (cornerWidth << 1), cornerHeight);
                graphics.fillRect(x + cornerWidth, y + height - cornerHeight, width - (cornerWidth << 1), cornerHeight);
            }

            if (style == 0 || style == 4) {
                for (int pos = cornerHeight; pos < height - cornerHeight; pos += cornerHeight) {
                    if (pos > height - (cornerHeight << 1)) {
                        this.drawVectorSprite(graphics, this.buttonSprites, x, y + pos, style, 5,
                                new short[]{(short) x, (short) (pos + y), (short) (x + cornerWidth), (short) (y + height - cornerHeight)});
                        this.drawVectorSprite(graphics, this.buttonSprites, width + x, y + pos, style, 7,
                                new short[]{(short) (width + x - cornerWidth), (short) (pos + y), (short) (x + width),
                                        (short) (y + height - cornerHeight)});
                    } else {
                        this.drawVectorSprite(graphics, this.buttonSprites, x, y + pos, style, 5, null);
                        this.drawVectorSprite(graphics, this.buttonSprites, width + x, y + pos, style, 7, null);
                    }
                }
            } else if (height - (cornerHeight << 1) > 0) {
                graphics.fillRect(x, y + cornerHeight, cornerWidth, height - (cornerHeight << 1));
                graphics.fillRect(x + width - cornerWidth, y + cornerHeight, cornerWidth, height - (cornerHeight << 1));
            }

            this.drawVectorSprite(graphics, this.buttonSprites, x, y, style, 0, null);
            this.drawVectorSprite(graphics, this.buttonSprites, x + width, y, style, 1, null);
            this.drawVectorSprite(graphics, this.buttonSprites, x + width, y + height, style, 2, null);
            this.drawVectorSprite(graphics, this.buttonSprites, x, y + height, style, 3, null);
            // The interior excludes the corners, so a 100 by 40 box with 8 by 8 corners fills 84
            // by 24 at (x + 8, y + 8).
            x += cornerWidth;
            y += cornerHeight;
            width -= cornerWidth << 1;
            height -= cornerHeight << 1;
        }

        graphics.fillRect(x, y, width, height);
    }

    /**
     * Moves index one step for a matching key: codes -2, -4 and numeric keys 8 and 6 step forward,
     * codes -1, -3 and keys 2 and 4 step back, as enabled by options. Without wrap the index stops
     * at 0 or count - 1; with wrap (options 5 for the menu) index 2 of 3 stepping forward becomes
     * 0. Keys that match nothing return index unchanged.
     */
    static int clampIndex(int index, int count, int key, int options) {
        // Option bits: 1 = left/right keys, 2 = up/down keys, 4 = wrap around.
        if ((key == -2 || key == KEY_NUM8) && (options & 2) != 0 || (key == -4 || key == KEY_NUM6) && (options & 1) != 0) {
            if (index + 1 < count) {
                ++index;
            } else if ((options & 4) != 0) {
                index = 0;
            }
        }

        if ((key == -1 || key == KEY_NUM2) && (options & 2) != 0 || (key == -3 || key == KEY_NUM4) && (options & 1) != 0) {
            if (index > 0) {
                --index;
            } else if ((options & 4) != 0) {
                index = count - 1;
            }
        }

        return index;
    }

    /**
     * Draws a two-row selection box with each item centred in its row, scrolling so the selected
     * item is visible. Width is at least the widest item plus 16. rowHeight is raised to the font
     * height plus 4 only when that exceeds 20, and rowSpacing to rowHeight plus 2 only when that
     * exceeds 30. Negative x or y centres the box on the screen; reserved and unused are ignored.
     */
    protected final void drawMessageBox(Graphics graphics, String[] items, int x, int y, int width, int rowHeight, int rowSpacing,
            int reserved, boolean unused, int frameCounter) {
        int[] widths = new int[items.length];
        int minWidth = this.measureLines(items, widths) + 16;
        if (width <= 0 || width < minWidth) {
            width = minWidth;
        }

        if (20 < this.font.getHeight() + 4) {
            rowHeight = this.font.getHeight() + 4;
        }

        if (30 < rowHeight + 2) {
            rowSpacing = rowHeight + 2;
        }

        int boxHeight = rowSpacing << 1;
        if (x < 0) {
            // The shift binds after the subtraction: with screen width 128 and width 100, (128 -
            // 100) >> 1 gives x 14.
            x = screenWidth - width >> 1;
        }

        if (y < 0) {
            y = screenHeight - boxHeight >> 1;
        }

        // The marker step is the width of button sprite 6 part 0; the two markers move one step
        // every 3 frames in opposite directions across the selected row.
        short markerWidth = this.getSize(null, this.buttonSprites, screenWidth >> 1, screenHeight >> 1, 6, 0)[0];
        int steps = width / markerWidth;
        // The backing panel reaches 5 pixels past each edge, and 5 more on the right when there
        // are more than two items.
        this.drawPanel(graphics, x - 5, y - 5, 2 < items.length ? width + 20 : width + 10, boxHeight + 10, 0, 1, 1, 0);
        int first;
        // The first visible row is the one before the selection, clamped at 0: with selectedIndex
        // 3 the rows show items 2 and 3, with 0 items 0 and 1. Items are taken modulo their count,
        // so a single item fills both rows.
        if ((first = this.selectedIndex - 2 + 1) < 0) {
            first = 0;
        }

        int rowY = y + (rowSpacing - rowHeight) / 2;
        int rowX = x;

        for (int row = 0; row < 2; ++row) {
            int item;
            if ((item = (row + first) % items.length) == this.selectedIndex) {
                this.drawPanel(graphics, rowX, rowY, width, rowHeight, 0, 1, 5, 0);
                this.drawVectorSprite(graphics, this.buttonSprites, rowX + markerWidth * (frameCounter / 3 % steps), rowY, 6, 0, null);
                this.drawVectorSprite(graphics, this.buttonSprites, rowX + width - markerWidth - markerWidth * (frameCounter / 3 % steps),
                        rowY + rowHeight - 1, 6, 0, null);
            } else {
                this.drawPanel(graphics, rowX, rowY, width, rowHeight, 0, 1, 2, 0);
            }

            drawShadowText(items[item], rowX + (width - widths[item]) / 2, rowY + (rowHeight - this.font.getHeight()) / 2, graphics,
                    16777215, 0);
            rowY += rowSpacing;
        }
    }

    /**
     * Game thread: shows the splash for about two seconds, loads the menu, HUD, button and panel
     * sets, derives layout rectangles, then loops until exitRequested, dispatching on mode about
     * every 50 ms. Some cases run a blocking sub-loop, like the main menu, while others do one
     * step and fall through to the frame pacing at the end. An exception ends the loop and the
     * thread.
     */
    public final void run() {
        // running stays false during the countdown so paint draws no progress overlay before
        // layoutRects[10] is set below.
        this.running = false;
        this.tick = 5;

        // Splash screen countdown.
        while (this.tick > 0) {
            // With tick starting at 5 the loop sleeps four times, 2000 ms in all, before the
            // splash set is released; keyPressed shortens it only while mode is 0.
            --this.tick;
            if (this.tick <= 0) {
                this.releaseSprites(this.loadingFrames);
                break;
            }

            sleep(500);
            this.repaintNow();
        }

        this.running = true;
        // Sets 1, 3 and 6 are counted without loading; loading set 7 with images then loads all
        // four sets' images in one progress pass.
        this.loadUiSprites(1, this.menuSprites, false);
        this.loadUiSprites(3, this.hudSprites, false);
        this.loadUiSprites(6, this.buttonSprites, false);
        this.loadUiSprites(7, this.panelSprites, true);
        // Data set 6 is loaded here only if empty; loadAllSets checks it again later.
        if (this.extraSets.size() == 0) {
            this.loadDataSet(6, this.extraSets);
        }

        // Panel sprite 4 gives two corner points per rectangle: parts 0 and 2 the top-left of
        // rects 9 and 10, parts 1 and 3 the bottom-right, from which width and height are taken.
        // Anchors (10, 20) and (118, 140) give a rect at (10, 20) of 108 by 120. Rect 10 frames
        // the loading overlay and rect 9 the pause panel.
        this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 4, 0);
        this.layoutRects[9][0] = this.scratchRect[0];
        this.layoutRects[9][1] = this.scratchRect[1];
        this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 4, 1);
        this.layoutRects[9][2] = (short) (this.scratchRect[0] - this.layoutRects[9][0]);
        this.layoutRects[9][3] = (short) (this.scratchRect[1] - this.layoutRects[9][1]);
        this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 4, 2);
        this.layoutRects[10][0] = this.scratchRect[0];
        this.layoutRects[10][1] = this.scratchRect[1];
        this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 4, 3);
        this.layoutRects[10][2] = (short) (this.scratchRect[0] - this.layoutRects[10][0]);
        this.layoutRects[10][3] = (short) (this.scratchRect[1] - this.layoutRects[10][1]);
        this.mode = 2;

        try {
            long lastFrame = System.currentTimeMillis();

            while (!this.exitRequested) {
                if (this.paused) {
                    sleep(50);
                } else {
                    switch (this.mode) {
                        case 2: {
                            // The Game receives the number of levels, 0 when offset table 5 is
                            // absent; mode is set to 100 before the save data is read.
                            this.game = new Game(this, this.tableOffsets[5] == null ? 0 : this.tableOffsets[5].length);
                            this.mode = 100;
                            this.screen = new SaveManager(this.game);
                            this.screen.initSlotNames();
                            this.screen.load();
                            this.screen = null;
                            // needsRefresh records whether selectedIndex is still 0 after the save
                            // data is read.
                            if (this.selectedIndex == 0) {
                                this.needsRefresh = true;
                            } else {
                                this.needsRefresh = false;
                            }

                            this.selectedIndex = 0;

                            for (int i = 0; i < SaveManager.slotNames.length; ++i) {
                                if (!SaveManager.slotNames[i].equals(this.getString(4, 14))) {
                                    this.selectedIndex = 1;
                                    break;
                                }
                            }

                            // Same corner-pair scheme as above: panel sprite 3 gives rects 0 and
                            // 1, sprite 1 rects 2 and 3, sprite 0 rects 4 and 5. Rects 6 and 7
                            // store a point in [0] and [1] and two further y values in [2] and
                            // [3].
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 3, 0);
                            this.layoutRects[0][0] = this.scratchRect[0];
                            this.layoutRects[0][1] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 3, 1);
                            this.layoutRects[0][2] = (short) (this.scratchRect[0] - this.layoutRects[0][0]);
                            this.layoutRects[0][3] = (short) (this.scratchRect[1] - this.layoutRects[0][1]);
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 3, 2);
                            this.layoutRects[1][0] = this.scratchRect[0];
                            this.layoutRects[1][1] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 3, 3);
                            this.layoutRects[1][2] = (short) (this.scratchRect[0] - this.layoutRects[1][0]);
                            this.layoutRects[1][3] = (short) (this.scratchRect[1] - this.layoutRects[1][1]);
                            // The help text is wrapped once to rect 1's width less 20 and texts[3]
                            // is dropped afterwards, so this case must run only once per session.
                            this.helpLines = this.wrapText(this.texts[3], this.layoutRects[1][2] - 20, false, 0, true);
                            this.texts[3] = null;
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 1, 0);
                            this.layoutRects[2][0] = this.scratchRect[0];
                            this.layoutRects[2][1] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 1, 1);
                            this.layoutRects[2][2] = (short) (this.scratchRect[0] - this.layoutRects[2][0]);
                            this.layoutRects[2][3] = (short) (this.scratchRect[1] - this.layoutRects[2][1]);
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 1, 2);
                            this.layoutRects[3][0] = this.scratchRect[0];
                            this.layoutRects[3][1] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 1, 3);
                            this.layoutRects[3][2] = (short) (this.scratchRect[0] - this.layoutRects[3][0]);
                            this.layoutRects[3][3] = (short) (this.scratchRect[1] - this.layoutRects[3][1]);
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 0, 0);
                            this.layoutRects[4][0] = this.scratchRect[0];
                            this.layoutRects[4][1] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 0, 1);
                            this.layoutRects[4][2] = (short) (this.scratchRect[0] - this.layoutRects[4][0]);
                            this.layoutRects[4][3] = (short) (this.scratchRect[1] - this.layoutRects[4][1]);
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 0, 2);
                            this.layoutRects[5][0] = this.scratchRect[0];
                            this.layoutRects[5][1] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 0, 3);
                            this.layoutRects[5][2] = (short) (this.scratchRect[0] - this.layoutRects[5][0]);
                            this.layoutRects[5][3] = (short) (this.scratchRect[1] - this.layoutRects[5][1]);
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 0, 4);
                            this.layoutRects[6][0] = this.scratchRect[0];
                            this.layoutRects[6][1] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 0, 5);
                            this.layoutRects[6][2] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 0, 6);
                            this.layoutRects[6][3] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 0, 7);
                            this.layoutRects[7][0] = this.scratchRect[0];
                            this.layoutRects[7][1] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 0, 8);
                            this.layoutRects[7][2] = this.scratchRect[1];
                            this.scratchRect = this.getAnchor(null, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 0, 9);
                            this.layoutRects[7][3] = this.scratchRect[1];

                            try {
                                Class.forName(this.getString(4, 11));
                                Dialogs.get(this.game).show(this.getString(4, 12), null, (byte) 2);
                                this.demoMode = false;
                                ((MIDlet) CatMID.instance).platformRequest(this.url);
                                this.exitRequested = true;
                                CatMID.quit();
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        }
                        case 100: {
                            // layoutRects[8] holds four x positions from menu sprite 0 parts 2 to
                            // 5, which paint alternates between every 3 ticks to animate the
                            // arrows; part 1 gives the menu position.
                            this.scratchRect = this.getAnchor(null, this.menuSprites, screenWidth >> 1, screenHeight >> 1, 0, 2);
                            this.layoutRects[8][0] = this.scratchRect[0];
                            this.scratchRect = this.getAnchor(null, this.menuSprites, screenWidth >> 1, screenHeight >> 1, 0, 3);
                            this.layoutRects[8][1] = this.scratchRect[0];
                            this.scratchRect = this.getAnchor(null, this.menuSprites, screenWidth >> 1, screenHeight >> 1, 0, 4);
                            this.layoutRects[8][2] = this.scratchRect[0];
                            this.scratchRect = this.getAnchor(null, this.menuSprites, screenWidth >> 1, screenHeight >> 1, 0, 5);
                            this.layoutRects[8][3] = this.scratchRect[0];
                            this.scratchRect = this.getAnchor(null, this.menuSprites, screenWidth >> 1, screenHeight >> 1, 0, 1);
                            String[] entries = splitString(this.texts[0], '\n');
                            short menuX = this.scratchRect[0];
                            short menuY = this.scratchRect[1];
                            int visible = 1;
                            if (1 > entries.length) {
                                visible = entries.length;
                            }

                            // Back keys are ignored on the main menu, which is left only by
                            // choosing an entry.
                            this.allowBack = false;
                            this.wrappedLines = entries;
                            this.tick = 0;
                            this.lineCount = (byte) visible;
                            this.textX = menuX;
                            this.textY = menuY;
                            this.game.dirtyFlags = 127;
                            this.resetInput();
                            boolean inMenu = true;
                            if (this.mode == 100) {
                                // The fade repaints three times, 30 ms apart, with fadeStep 0, 1
                                // and 2; paint shows the placeholder part 5 until fadeStep is 3.
                                this.fadeStep = 0;

                                while (this.fadeStep < 3) {
                                    sleep(30);
                                    this.repaintNow();
                                    ++this.fadeStep;
                                }

                                this.fadeStep = 3;
                            }

                            while (inMenu) {
                                ++this.tick;
                                int key;
                                if ((key = this.pollKey()) != 0) {
                                    // Left and right keys move through the entries with
                                    // wrap-around (options 5); up and down do nothing here.
                                    this.selectedIndex = clampIndex(this.selectedIndex, this.wrappedLines.length, key, 5);
                                    switch (key) {
                                        case -8:
                                        case -7:
                                            if (this.allowBack) {
                                                inMenu = false;
                                                this.selectedIndex = -1;
                                            }
                                            break;
                                        // Confirm keys leave the loop with the current entry; left
                                        // and right replay the fade so the new entry appears after
                                        // it.
                                        case -6:
                                        case -5:
                                        case KEY_NUM5:
                                            inMenu = false;
                                            break;
                                        case -4:
                                        case -3:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                            if (this.mode == 100) {
                                                this.fadeStep = 0;

                                                while (this.fadeStep < 3) {
                                                    sleep(30);
                                                    this.repaintNow();
                                                    ++this.fadeStep;
                                                }

                                                this.fadeStep = 3;
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    // Clearing input after each handled key makes each press act
                                    // once here instead of repeating on every 50 ms pass.
                                    this.resetInput();
                                }

                                if (inMenu) {
                                    this.repaintNow();
                                    sleep(50);
                                }
                            }

                            this.resetInput();
                            this.wrappedLines = null;
                            this.game.dirtyFlags = 127;
                            if (this.mode != 100) {
                                this.repaintNow();
                            }

                            // The chosen entry runs through handleAction; -1 reaches it only when
                            // back was allowed.
                            this.handleAction(this.selectedIndex);
                            this.resetInput();
                            break;
                        }
                        case 101: {
                            int key = this.pollKey();
                            // inField holds when valueAt(0, 0, false) is 4 before the key is
                            // handled; the -7 action below also needs it to be 4 afterwards.
                            boolean inField = this.game.valueAt(0, 0, false) == 4;
                            // When handleKey returns true the game returns to the main menu,
                            // reloading the menu sprites if they were released.
                            if (this.game.handleKey(key)) {
                                this.mode = 100;
                                if (this.menuSprites.size() == 0) {
                                    this.loadUiSprites(1, this.menuSprites, true);
                                }
                                break;
                            }

                            if (key != 0 && inField && this.game.valueAt(0, 0, false) == 4) {
                                switch (key) {
                                    // Key -7 in that state calls valueAt(0, 6, true), drops queued
                                    // pending actions, sets subMode 4, pauses the music and clears
                                    // input.
                                    case -7:
                                        this.game.valueAt(0, 6, true);
                                        this.game.pendingActions.removeAllElements();
                                        this.game.pendingActions.trimToSize();
                                        this.subMode = 4;
                                        this.game.music.setPaused(true);
                                        this.resetInput();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 102:
                            sleep(50);
                            this.repaintNow();
                            break;
                        case 104:
                            Dialogs.get(this.game).show(getLine(this.texts[4], 18 + this.introStep), null, (byte) 5);
                            sleep(50);
                            this.repaintNow();
                            ++this.introStep;
                            if (this.introStep >= 4) {
                                this.releaseSprites(this.introSprites);
                                this.game.begin();
                                this.mode = 101;
                                this.introStep = 0;
                            }

                            this.resetInput();
                            break;
                        default:
                            break;
                    }
                }

                long now;
                // Frame pacing: an iteration that took 20 ms sleeps the other 30, so steps start
                // at least 50 ms apart; tick advances once per iteration.
                if ((now = System.currentTimeMillis()) - lastFrame < 50L) {
                    Thread.sleep(50L - (now - lastFrame));
                }

                lastFrame = System.currentTimeMillis();
                ++this.tick;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Modal loop for a scrolling screen: menuTarget takes count and selectedIndex moves from 0
     * within count positions, repainting every 100 ms. Confirm keys end it and restore returnMode
     * except in mode 3, where only -7 ends it; -7 also sets selectedIndex to -1.
     */
    public final void enterState(int count, byte returnMode) {
        this.menuTarget = count;
        this.selectedIndex = 0;
        boolean active = true;
        this.tick = 0;
        this.repaintNow();

        while (active) {
            int key;
            if ((key = this.pollKey()) != 0) {
                // Up and down keys are not cleared after use, so holding one scrolls one step per
                // 100 ms pass.
                this.selectedIndex = clampIndex(this.selectedIndex, count, key, 2);
                switch (key) {
                    case -8:
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if (this.mode != 3) {
                            active = false;
                            this.mode = returnMode;
                        }

                        this.resetInput();
                        this.game.dirtyFlags = 127;
                        break;
                    case -7:
                        this.selectedIndex = -1;
                        active = false;
                        this.mode = returnMode;
                        this.resetInput();
                        this.game.dirtyFlags = 127;
                        break;
                    default:
                        break;
                }
            }

            ++this.tick;
            this.repaintNow();
            sleep(100);
        }
    }

    /**
     * Runs a main-menu entry: -1 (back) resumes music, 0 starts the intro, 1 opens the save menu,
     * 2 shows help, 3 starts a Preloader thread, 4 saves and quits. It always returns false.
     */
    private boolean handleAction(int action) {
        switch (action) {
            case -1:
                if (this.game.music != null) {
                    this.game.music.setPaused(false);
                }
                break;
            case 0:
                this.repaintNow();

                this.releaseSprites(this.menuSprites);
                this.loadUiSprites(2, this.introSprites, true);
                this.mode = 104;
                break;
            case 1: {
                this.repaintNow();
                this.screen = new SaveManager(this.game);
                byte result;
                // runMenu result 2 starts the intro as a new game does; result 1 goes straight
                // into the game with subMode 4; other results return to the menu.
                if ((result = this.screen.runMenu(false)) == 2) {
                    this.repaintNow();

                    this.releaseSprites(this.menuSprites);
                    this.loadUiSprites(2, this.introSprites, true);
                    this.mode = 104;
                } else if (result == 1) {
                    this.repaintNow();
                    this.releaseSprites(this.menuSprites);
                    this.mode = 101;
                    this.subMode = 4;
                }

                this.screen = null;
                break;
            }
            case 2: {
                byte previousMode = this.mode;
                this.mode = 3;
                int rows;
                // Scroll positions for help are the line count plus 5 minus the lines fitting rect
                // 1: 12 lines, height 60 and font height 12 give 12 + 5 - 5 = 12. Negative results
                // become 0.
                if ((rows = this.helpLines.length + 5 - this.layoutRects[1][3] / this.fontHeight) < 0) {
                    rows = 0;
                }

                this.enterState(rows, previousMode);
                // After help the menu cursor goes back to the help entry, whatever enterState left
                // in selectedIndex.
                this.selectedIndex = 2;
                break;
            }
            case 3: {
                byte previousMode = this.mode;
                (new Thread(new Preloader(this))).start();

                try {
                    // The new thread gets 100 ms before the previous mode is restored and the
                    // cursor set to entry 3.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                this.mode = previousMode;
                this.selectedIndex = 3;
                this.resetInput();
                break;
            }
            case 4:
                // Progress is saved before the application quits.
                this.screen = new SaveManager(this.game);
                this.screen.save();
                this.screen = null;
                this.exitRequested = true;
                CatMID.quit();
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Draws the screen for the current mode, then, when loadProgress is above zero after the
     * splash, covers it with the progress overlay; otherwise open dialogs are drawn on top. The
     * pause screen returns early, so neither overlay nor dialogs appear over it.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        switch (this.mode) {
            case 2:
            case 98:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.drawVectorSprite(graphics, this.loadingFrames, screenWidth / 2, screenHeight / 2, 0, -1, null);
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.drawPanel(graphics, this.layoutRects[0][0], this.layoutRects[0][1], this.layoutRects[0][2], this.layoutRects[0][3], 0, 1, 0, 0);
                this.drawVectorSprite(graphics, this.panelSprites, screenWidth >> 1, screenHeight >> 1, 3, -1, null);
                this.drawPanel(graphics, this.layoutRects[1][0], this.layoutRects[1][1], this.layoutRects[1][2], this.layoutRects[1][3], 0, 1, 4, 0);
                Dialogs.get(this.game).drawText(graphics, this.layoutRects[1][0] + 10, this.layoutRects[1][1] + 10,
                        this.layoutRects[1][2] - 20, this.layoutRects[1][3] - 20, this.helpLines, this.selectedIndex, null);
                this.drawDecorations(graphics, 2);
                // Arrows bob by 2 pixels every other tick; the up arrow shows once scrolled past
                // the top, the down arrow while selectedIndex + 5 is less than the line count.
                if (this.selectedIndex > 0) {
                    this.drawVectorSprite(graphics, this.buttonSprites, screenWidth / 2 + 2,
                            this.layoutRects[1][1] + 5 + 2 * (this.tick / 2 % 2), 7, 0, null);
                }

                if (this.selectedIndex + 5 < this.helpLines.length) {
                    this.drawVectorSprite(graphics, this.buttonSprites, screenWidth / 2 + 2,
                            this.layoutRects[1][1] + this.layoutRects[1][3] - 5 - 2 * (this.tick / 2 % 2), 7, 1, null);
                }
                break;
            case 99:
            case 100:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.drawVectorSprite(graphics, this.menuSprites, screenWidth / 2, screenHeight / 2, 0, -1, null);
                if (this.mode == 100) {
                    if (this.wrappedLines != null) {
                        String[] lines = this.wrappedLines;
                        int menuX = this.textX;
                        int menuY = this.textY;
                        int visible = this.lineCount;
                        int frame = this.tick;
                        // boxWidth and boxHeight only matter when the stored position is negative,
                        // where they centre the menu; one visible line gives a height of 27.
                        int boxWidth = this.measureLines(lines, new int[lines.length]) + 16;
                        if (visible <= 0) {
                            visible = lines.length;
                        }

                        int boxHeight = 27 * visible;
                        if (menuX < 0) {
                            menuX = screenWidth - boxWidth >> 1;
                        }

                        if (menuY < 0) {
                            menuY = screenHeight - boxHeight >> 1;
                        }

                        // Until the fade finishes, part 5 is shown instead of the part for
                        // selectedIndex.
                        if (this.fadeStep == 3) {
                            this.drawVectorSprite(graphics, this.menuSprites, menuX, menuY, 1, this.selectedIndex, null);
                        } else {
                            this.drawVectorSprite(graphics, this.menuSprites, menuX, menuY, 1, 5, null);
                        }

                        // frame / 3 % 2 switches each arrow between two x positions every 3 ticks.
                        this.drawVectorSprite(graphics, this.menuSprites, this.layoutRects[8][frame / 3 % 2], menuY, 2, 0, null);
                        this.drawVectorSprite(graphics, this.menuSprites, this.layoutRects[8][2 + frame / 3 % 2], menuY, 2, 1, null);
                        this.drawDecorations(graphics, 1);
                    }
                }
                break;
            case 101:
                this.game.paint(graphics);
                break;
            case 102:
                graphics.setColor(1450058);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.drawPanel(graphics, this.layoutRects[9][0], this.layoutRects[9][1], this.layoutRects[9][2], this.layoutRects[9][3], 0, 1, 4, 0);
                drawShadowText(getLine(this.texts[4], 7), screenWidth - this.font.stringWidth(getLine(this.texts[4], 7)) >> 1,
                        screenHeight - this.font.getHeight() >> 1, graphics, 7390463, 0);
                return;
            case 104:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (this.introStep != 3) {
                    this.drawVectorSprite(graphics, this.introSprites, screenWidth / 2, screenHeight / 2, this.introStep, -1, null);
                }
                break;
            case 105:
                if (this.screen != null) {
                    this.screen.paint(graphics);
                }
                break;
            default:
                break;
        }

        // running is false during the splash countdown, so the overlay cannot appear before rect
        // 10 is computed.
        if (this.loadProgress > 0 && this.running) {
            graphics.setColor(1450058);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawPanel(graphics, this.layoutRects[10][0], this.layoutRects[10][1], this.layoutRects[10][2], this.layoutRects[10][3], 0, 1, 0, 0);
            if (this.statusLines != null) {
                for (int i = 0; i < this.statusLines.length; ++i) {
                    drawShadowText(this.statusLines[i], screenWidth - this.font.stringWidth(this.statusLines[i]) >> 1,
                            this.layoutRects[10][1] + 10 + i * this.font.getHeight(), graphics, 7390463, 0);
                }
            }

            graphics.setColor(7390463);
            graphics.drawLine(this.layoutRects[10][0], this.layoutRects[10][1] + this.layoutRects[10][3] - 10,
                    this.layoutRects[10][0] + this.layoutRects[10][2], this.layoutRects[10][1] + this.layoutRects[10][3] - 10);
            graphics.drawLine(this.layoutRects[10][0], this.layoutRects[10][1] + this.layoutRects[10][3] - 30,
                    this.layoutRects[10][0] + this.layoutRects[10][2], this.layoutRects[10][1] + this.layoutRects[10][3] - 30);
            String label = getLine(this.texts[6], 2) + this.loadProgress
                    + getLine(this.texts[6], 3);
            drawShadowText(label, screenWidth - this.font.stringWidth(label) >> 1, this.layoutRects[10][1] + this.layoutRects[10][3] + 5,
                    graphics, 7390463, 0);
            // The bar width is the rectangle width scaled by the percentage: width 100 at 40%
            // fills 40 pixels.
            graphics.setColor(15889152);
            graphics.fillRect(this.layoutRects[10][0], this.layoutRects[10][1] + this.layoutRects[10][3] - 28,
                    this.layoutRects[10][2] * this.loadProgress / 100, 17);
            return;
        }

        // Dialogs draw last so they sit above the mode's screen.
        if (Dialogs.instance != null) {
            Dialogs.get(this.game).paint(graphics);
        }
    }

    /**
     * which 4 draws button sprite 13 alone; otherwise value 1 draws sprite 11 and value 2 sprite
     * 12, so 3 draws both. All are centred on the screen.
     */
    final void drawDecorations(Graphics graphics, int which) {
        if (which == 4) {
            this.drawVectorSprite(graphics, this.buttonSprites, screenWidth >> 1, screenHeight >> 1, 13, -1, null);
        } else {
            if ((which & 1) != 0) {
                this.drawVectorSprite(graphics, this.buttonSprites, screenWidth >> 1, screenHeight >> 1, 11, -1, null);
            }

            if ((which & 2) != 0) {
                this.drawVectorSprite(graphics, this.buttonSprites, screenWidth >> 1, screenHeight >> 1, 12, -1, null);
            }
        }
    }

    /**
     * Shifts each channel of a 0xRRGGBB colour by delta and clamps it to 0..255; channels holds
     * blue, green and red in that order. 0x102030 with delta -32 gives red 0, green 0, blue 16.
     */
    static void setShade(Graphics graphics, int color, int delta) {
        int[] channels = new int[3];

        for (int i = 0; i < channels.length; ++i) {
            channels[i] = color >> (i << 3) & 255;
            channels[i] += delta;
            channels[i] = Math.min(255, Math.max(0, channels[i]));
        }

        graphics.setColor(channels[2], channels[1], channels[0]);
    }

    /**
     * Forgets any held or released key, so pollKey returns 0 until a new press.
     */
    protected final void resetInput() {
        this.keyState = 0;
        this.heldKey = 0;
        this.repeatDelay = 0;
        this.cooldown = 0;
    }

    /**
     * Returns the held key code on every call while it stays down, giving auto-repeat at the
     * caller's polling rate, or 0 when none. After a release the key is still returned once more,
     * so a tap between two polls is not lost; that poll then clears the key and starts a 16-poll
     * cooldown. A positive repeatDelay would hold the key back, counting down once per call.
     */
    protected final int pollKey() {
        int key = 0;
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        if (this.repeatDelay > 0) {
            --this.repeatDelay;
            key = 0;
        } else if (this.heldKey != 0) {
            key = this.heldKey;
            if (this.repeatDelay < 0) {
                this.repeatDelay = 0;
            }
        }

        if (this.keyState != 0) {
            this.keyState = 0;
            this.heldKey = 0;
            this.repeatDelay = 0;
            this.cooldown = 16;
        }

        return key;
    }

    /**
     * Marks the held key as released for pollKey; the released code is not compared with heldKey.
     * A cooldown of 8 polls starts unless one is already running.
     */
    protected final void keyReleased(int keyCode) {
        if (this.heldKey != 0) {
            this.keyState = -1;
            if (this.cooldown <= 0) {
                this.cooldown = 8;
            }
        }
    }

    /**
     * Records a new key for pollKey; pressing the key already held changes nothing. Both
     * repeatDelay values set here leave the key available on the next poll.
     */
    protected final void keyPressed(int keyCode) {
        // While mode is 0, a press cuts the tick countdown short.
        if (this.mode == 0 && this.tick > 1) {
            this.tick = 1;
        } else if (this.heldKey != keyCode) {
            if (this.heldKey == 0 && this.cooldown <= 0) {
                this.repeatDelay = -1;
            } else {
                this.repeatDelay = 0;
            }

            this.heldKey = keyCode;
            this.keyState = 0;
        }

        // On the pause screen any press quits when demoMode is false; otherwise '*' resumes. Input
        // is cleared afterwards so the resuming press is not passed on to the restored mode.
        if (this.mode == 102) {
            int key = this.heldKey;
            if (!this.demoMode) {
                this.exitRequested = true;
                CatMID.quit();
            }

            // '*' resumes from the pause screen.
            if (key == KEY_STAR) {
                // Resuming restores the saved mode, unpauses the loop, sets the scene refresh and
                // dirty flag 2, and restarts the music.
                System.gc();
                this.mode = this.savedMode;
                this.paused = false;
                if (this.game != null) {
                    if (this.game.scene != null) {
                        Config.refreshNeeded = true;
                    }

                    if (this.game.music != null) {
                        this.game.music.setPaused(false);
                    }

                    this.game.dirtyFlags |= 2;
                }
            }

            this.resetInput();
        }
    }

    /**
     * When the canvas is hidden, music pauses and the game switches to the pause screen; the
     * previous mode is saved only if not already paused, so a second hide does not overwrite the
     * mode to return to.
     */
    public final void hideNotify() {
        if (this.game != null && this.game.music != null) {
            this.game.music.setPaused(true);
        }

        if (this.mode != 102) {
            this.savedMode = this.mode;
        }

        this.mode = 102;
        this.paused = true;
    }

    /**
     * The loop runs again once shown, but mode stays 102 until '*' is pressed; the game's
     * dirtyFlags is set to 127.
     */
    protected final void showNotify() {
        this.paused = false;
        if (this.game != null) {
            this.game.dirtyFlags = 127;
        }
    }

    /**
     * Returns the screen point of one part of a set's sprite: x and y plus the part's offsets, so
     * offsets 8 and -12 at (64, 80) give (72, 68). Returns null for a set not loaded, an empty
     * sprite or a part past the end; unused is ignored.
     */
    final short[] getAnchor(short[] unused, Vector sprites, int x, int y, int frame, int part) {
        if (sprites.size() < 2) {
            return null;
        }
        short[] ids = (short[]) sprites.elementAt(1);
        int index = frame % ids.length;
        int[] parts;
        if ((parts = this.spriteFrames[ids[index]]).length <= 0) {
            return null;
        }
        if (part > parts.length - 1) {
            return null;
        }
        int dx = (parts[part] >> 10 & 1023) - 512;
        int dy = (parts[part] & 1023) - 512;
        return new short[]{(short) (dx + x), (short) (dy + y)};
    }

    /**
     * Returns the width and height of a part's frame; x and y cancel out in the subtraction. A
     * part that is a negative entry leaves bounds at zero and gives 0 by 0, and the null cases
     * match getAnchor.
     */
    final short[] getSize(short[] unused, Vector sprites, int x, int y, int frame, int part) {
        short[] bounds = new short[4];
        if (sprites.size() < 2) {
            return null;
        }
        short[] ids = (short[]) sprites.elementAt(1);
        int index = frame % ids.length;
        int[] parts;
        if ((parts = this.spriteFrames[ids[index]]).length <= 0) {
            return null;
        }
        if (part > parts.length - 1) {
            return null;
        }
        for (int i = 0; i < parts.length; ++i) {
            if ((part < 0 || i == part) && parts[i] >= 0) {
                int frameIndex = parts[i] >> 20 & 2047;
                this.computeBounds(x + ((parts[i] >> 10 & 1023) - 512), y + ((parts[i] & 1023) - 512), frameIndex, bounds);
            }
        }
        return new short[]{(short) (bounds[2] - bounds[0]), (short) (bounds[3] - bounds[1])};
    }

    /**
     * Draws text one character per part of the chosen sprite through the font set with frame 20,
     * so the parts act as character slots and characters beyond the part count are dropped. Each
     * character is shifted left by half the total text width plus 7: width 6 for "123" gives 9 + 7
     * = 16 pixels. unused is ignored.
     */
    final void drawText(Graphics graphics, Vector sprites, int x, int y, int frame, String text, short[] unused) {
        if (sprites.size() < 2) {
            return;
        }

        short[] ids = (short[]) sprites.elementAt(1);
        int index = frame % ids.length;
        int[] parts;
        if ((parts = this.spriteFrames[ids[index]]).length <= 0) {
            return;
        }

        for (int i = 0; i < parts.length && i < text.length(); ++i) {
            int frameIndex = parts[i] >> 20 & 2047;
            int dx = (parts[i] >> 10 & 1023) - 512;
            int dy = (parts[i] & 1023) - 512;
            int charWidth = this.frameTable[(frameIndex << 1) + 1] >> 12 & 4095;
            this.drawNumber(graphics, x + dx - charWidth * text.length() / 2 - 7, y + dy,
                    String.valueOf(text.charAt(i)), false, 20, charWidth);
        }
    }

    /**
     * Loads every UI set and data table that is empty and leaves those already present; UI sets
     * are only counted here, so their images load with the caller's next sync pass.
     */
    private void loadAllSets() {
        if (this.hudSprites.size() == 0) {
            this.loadUiSprites(3, this.hudSprites, false);
        }

        if (this.fontSprites.size() == 0) {
            this.loadUiSprites(4, this.fontSprites, false);
        }

        if (this.iconSprites.size() == 0) {
            this.loadUiSprites(5, this.iconSprites, false);
        }

        if (this.buttonSprites.size() == 0) {
            this.loadUiSprites(6, this.buttonSprites, false);
        }

        if (this.panelSprites.size() == 0) {
            this.loadUiSprites(7, this.panelSprites, false);
        }

        if (this.skillTable.size() == 0) {
            this.loadDataSet(0, this.skillTable);
        }

        if (this.templateTable.size() == 0) {
            this.loadDataSet(1, this.templateTable);
        }

        if (this.monsterSkillTable.size() == 0) {
            this.loadDataSet(2, this.monsterSkillTable);
        }

        if (this.itemTable.size() == 0) {
            this.loadDataSet(3, this.itemTable);
        }

        if (this.cardInfoTable.size() == 0) {
            this.loadDataSet(4, this.cardInfoTable);
        }

        // Each game sequence i is built from the string in column 1 of row i, split at the first
        // character of game.labels[48] and parsed as bytes; a piece that is not a number throws,
        // which makes loadLevel return false.
        if (this.rowSets.size() == 0) {
            this.loadDataSet(5, this.rowSets);

            for (int i = 0; i < this.game.sequences.length; ++i) {
                String[] text = new String[]{""};
                lookupValue(this.rowSets, i, 1, 0, text, false);
                String[] parts = splitString(text[0], this.game.labels[48].charAt(0));
                this.game.sequences[i] = new byte[parts.length];

                for (int j = 0; j < parts.length; ++j) {
                    this.game.sequences[i][j] = Byte.parseByte(parts[j]);
                }
            }
        }

        if (this.extraSets.size() == 0) {
            this.loadDataSet(6, this.extraSets);
        }
    }

    /**
     * Releases the font and icon sets and empties data tables 0 to 5; the HUD, button and panel
     * sets and table 6 are kept, and loadAllSets restores the rest on the next level load.
     */
    protected final void clearSprites() {
        this.releaseSprites(this.fontSprites);
        this.releaseSprites(this.iconSprites);
        this.skillTable.removeAllElements();
        this.templateTable.removeAllElements();
        this.monsterSkillTable.removeAllElements();
        this.itemTable.removeAllElements();
        this.cardInfoTable.removeAllElements();
        this.rowSets.removeAllElements();
    }

    /**
     * Returns the last part of a sprite when its top two bits are 10 in binary (0x80000005 shifts
     * to -2), else -1; drawSpriteGroup does not draw such parts.
     */
    public final int getFrameFlag(int spriteId) {
        int last;
        if ((last = this.spriteFrames[spriteId][this.spriteFrames[spriteId].length - 1]) >> 30 == -2) {
            return last;
        }
        return -1;
    }

    /**
     * Out-of-range indexes return 0.
     */
    public final int getTableValue(int index) {
        return index >= 0 && index < this.tableValues.length ? this.tableValues[index] : 0;
    }

    // Propagates I/O errors to the caller without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the compiler infer T as an unchecked exception at the call site,
        // so checked exceptions such as IOException leave readArray and writeArray unwrapped; the
        // declared RuntimeException return only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
