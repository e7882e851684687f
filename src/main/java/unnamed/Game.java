/*
 * Holds the state of one running game and runs its field loop. handleKey is called once a frame.
 * It either drives the pause menu, which is state 6 in levelState[0], or it updates the hero with
 * the key, then the other actors, the effects and the camera, rebuilds the sorted visibleActors
 * list and picks up drops. paint then draws the cached map picture, the drops, actors, sprites and
 * HUD, adding shake and flash. Cell geometry comes from header (cell vectors in 6–9, actor box in
 * 10 and 11) and metrics (visible cell range in 2–5, view offset in 6 and 7, map size in 8 and 9);
 * cellToPixel, cellPos, findActorAt, scrollTo and drawMap share them. openScreen and the save
 * entries of chooseEntry run blocking loops of their own.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The world of one game: the current area, its actors (the hero among them), the field loop and the
// in-game menu. GameCanvas creates it once and drives it in mode 101.
final class Game {

    /**
     * Indexed by direction & 3: 0 is (0,+1), 1 is (+1,0), 2 is (0,-1), 3 is (-1,0); pointAhead
     * masks the index, so direction 5 acts like 1.
     */
    static final byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    // Bit fields of a grid cell: field 1 is the ground tile (1-based pair of points), field 0 is free.
    static final int[] shifts = {8, 0}, masks = {0xFF};
    // Actor types 1 and 2 are the heroes (class + 1), types above lastHeroType are hostile. In a script, type heroType
    // is the hero and a type above it is looked up in actors.
    static final int lastHeroType = 2, heroType = 1;
    /**
     * The full screen, passed to each actor's updateVisibility.
     */
    private static final short[] VIEW = {0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};

    GameCanvas canvas;
    BattleScreen player;
    MonsterAi monsterAi;
    EncounterHandler encounterHandler;
    Vector<Actor> actors = new Vector<Actor>();
    /**
     * Rebuilt every frame and kept sorted by getPriority ascending, so actors later in the list
     * are drawn over earlier ones.
     */
    Vector visibleActors = new Vector();
    Vector sprites = new Vector();
    Vector pendingActions = new Vector();
    Config scene = new Config();
    Music music = new Music();
    Panel panel = new Panel(this);
    StateMachine stateMachine = new StateMachine();
    Menu menu;

    short[] imageIds;
    byte[] header;
    int[] params;
    short[] points;
    short[][] layers = new short[2][];
    String[][] strings;
    int[][] values;
    int[][] grid;
    /**
     * paint compares metrics[6] and metrics[7] with mapX and mapY to decide whether the cached map
     * must be redrawn.
     */
    short[] metrics = new short[12];
    byte[][] sequences = new byte[1][]; // one row a row of data set 5

    String[] labels;
    int nameIndex;
    byte heroClass;
    short[][] hudLayout = new short[15][];
    /**
     * Slot 0 is the game state (4 playing, 6 pause menu, any other value ends the game with a
     * message); slot 2 is the current area.
     */
    int[] levelState = new int[5];
    byte[][] areaFlags;
    byte[][] extraData = new byte[0][5];
    byte difficulty;
    byte cursorShown;
    byte[] offerFlags = new byte[18];
    /**
     * 127 asks for a full redraw; scrollTo ORs in 2, and paint resets the flags to 0 after each
     * frame.
     */
    int dirtyFlags;
    int townArea = 0;
    boolean busy, scripted, monsterTurn, teleporting, loading, quitRequested, cameraLocked, autoAttack;
    short viewX, viewY;
    int[] turnCounter = new int[1];
    private Random random = new Random();
    private int menuCursor;
    /**
     * The view offset the cached map picture was last drawn at.
     */
    private short mapX = -1, mapY = -1;

    /**
     * Computes the 15 HUD anchors once, each centred on the screen.
     */
    Game(GameCanvas canvas, int levelCount) {
        this.canvas = canvas;
        this.monsterAi = new MonsterAi(this);
        this.encounterHandler = new EncounterHandler(this);
        this.encounterHandler.queue = this.sprites;
        this.areaFlags = new byte[levelCount][];
        this.labels = GameCanvas.splitString(canvas.texts[5], '\n');
        for (int i = 0; i < this.hudLayout.length; ++i) {
            this.hudLayout[i] = canvas.getAnchor(null, canvas.hudSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, i);
        }
    }

    // A new game: the hero of class 0 in the town.
    final void begin() {
        // The order matters: the world is cleared and the area flags are wiped before the player
        // object exists, and the player is created before enterArea, which places it. setUpNewHero
        // runs only after the area is loaded.
        this.clearWorld();
        for (int i = 0; i < this.areaFlags.length; ++i) {
            this.areaFlags[i] = null;
        }
        this.levelState = new int[5];
        this.heroClass = 0;
        this.nameIndex = this.heroClass;
        this.player = new BattleScreen(this);
        this.enterArea(this.townArea, 0, 0, 0, false);
        this.player.setUpNewHero();
        // State 4 together with subMode 4 makes the next handleKey take its resume branch.
        this.valueAt(0, 4, true);
        this.canvas.subMode = 4;
    }

    final void clearWorld() {
        this.actors.removeAllElements();
        this.visibleActors.removeAllElements();
        this.sprites.removeAllElements();
        this.pendingActions.removeAllElements();
        this.encounterHandler.drops.removeAllElements();
        this.busy = false;
        this.menu = null;
    }

    // One frame; true sends the player back to the main menu.
    final boolean handleKey(int key) {
        // The state is read before the quit check so it can be used in the subMode 4 branch below.
        int state = this.valueAt(0, 0, false);
        if (this.quitRequested) {
            this.quitRequested = false;
            this.music.setPaused(true);
            Popup.current = -1;
            return true;
        }

        if (this.canvas.subMode == 4) {
            this.canvas.subMode = 0;
            this.dirtyFlags = 127;
            Config.refreshNeeded = true;
            if (state == 4) {
                this.music.setPaused(false);
            } else if (state == 6) {
                this.menuCursor = 0;
                Popup.current = 0;
                this.player.pauseTimers(true);
            } else {
                this.music.setPaused(true);
                Dialogs.get(this).show(GameCanvas.getLine(this.canvas.texts[4], state == 12 ? 22 : 23), null, 2);
                return true;
            }
        }

        if (state == 6) {
            if (key != 0) {
                // The cursor moves over the lines of texts[1], the same list paint draws.
                this.menuCursor = GameCanvas.clampIndex(this.menuCursor, GameCanvas.splitString(this.canvas.texts[1], '\n').length, key, 6);
                this.canvas.resetInput();
                if (key == -7) {
                    this.resume();
                } else if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
                    this.chooseEntry(this.menuCursor);
                }
            }
            this.canvas.repaintNow();
            return false;
        }

        // The hero moves first with the key, then every other actor with no input, then effects
        // and the camera. The draw list is rebuilt from scratch afterwards, and drops are
        // collected last, from the positions just reached.
        this.player.update(-1, key);
        this.updateActors(-1, 0);
        this.tickEffects();
        if (!this.cameraLocked) {
            this.panel.follow(this.player);
        }
        this.visibleActors.removeAllElements();
        // The hero is refreshed first, which also puts it back into actors if a load left it out.
        this.refreshActor(this.player);
        for (int i = 0; i < this.actors.size(); ++i) {
            this.refreshActor(this.actors.elementAt(i));
        }
        this.pickUpDrops();
        ++this.turnCounter[0];
        this.canvas.repaintNow();
        return false;
    }

    private void chooseEntry(int entry) {
        // Entries follow the lines of texts[1]: 0 resumes, 1 and 2 open screens 1 and 2, 3 opens
        // screen 4, 4 saves, 5 loads, and any other entry quits.
        switch (entry) {
            case 0:
                this.resume();
                break;
            case 1:
            case 2:
            case 3:
                this.openScreen(entry == 3 ? 4 : entry, 0, 0, false);
                break;
            case 4:
                // The field is saved, and play goes on where it was.
                this.valueAt(0, 4, true);
                this.canvas.screen = new SaveManager(this);
                if (this.canvas.screen.runMenu(true) == 0) {
                    this.valueAt(0, 6, true);
                } else {
                    this.resume();
                }
                this.canvas.screen = null;
                break;
            case 5:
                this.canvas.screen = new SaveManager(this);
                // A load that returns 1 restarts the field through subMode 4 on the next frame.
                if (this.canvas.screen.runMenu(false) == 1) {
                    this.canvas.mode = 101;
                    this.canvas.subMode = 4;
                    Popup.current = -1;
                }
                this.canvas.screen = null;
                break;
            default:
                this.quitRequested = true;
                break;
        }
    }

    /**
     * Closes the pause menu: state 4, no popup, timers and music running, full redraw.
     */
    private void resume() {
        this.valueAt(0, 4, true);
        Popup.current = -1;
        this.player.pauseTimers(false);
        this.music.setPaused(false);
        this.dirtyFlags = 127;
    }

    // Opens in-game screen `screen` (1 equipment, 2 skills, 3 shop, 4 store) and runs it until it is closed.
    final void openScreen(int screen, int b, int c, boolean set) {
        int previous = Popup.current;
        // Timers are paused only when no popup was open, so a screen opened from the pause menu
        // leaves them as they were.
        if (previous == -1) {
            this.player.pauseTimers(true);
        }
        Popup.current = screen;
        this.menu = Menu.create(this, screen);
        this.canvas.resetInput();
        // Blocks until a handler sets game.menu to null through Menu.close. Menu.navigate swaps in
        // another screen without leaving this loop.
        while (this.menu != null) {
            int key = this.canvas.pollKey();
            if (key != 0) {
                this.menu.handleCommand(key, Menu.lastKey);
            }
            ++this.canvas.tick;
            this.canvas.repaintNow();
            GameCanvas.sleep(50);
        }
        if (previous == -1) {
            this.player.pauseTimers(false);
        }
        // Restores the popup that was open before, for example the pause menu.
        Popup.current = previous;
        this.dirtyFlags = 127;
    }

    private void pickUpDrops() {
        Vector drops = this.encounterHandler.drops;
        // Walks backwards so removing an element does not skip the next one. A drop within the
        // hero's box (header[10] by header[11]) stays on the ground when addToBag returns false.
        for (int i = drops.size() - 1; i >= 0; --i) {
            short[] drop = (short[]) drops.elementAt(i);
            if (Math.abs(drop[1] - this.player.stats[0]) < this.header[10] && Math.abs(drop[2] - this.player.stats[1]) < this.header[11]
                    && this.player.addToBag(drop[0], drop[3], 1)) {
                drops.removeElementAt(i);
            }
        }
    }

    final void paint(Graphics g) {
        // An open screen covers the whole field.
        if (this.menu != null) {
            this.menu.paint(g, this.dirtyFlags);
            return;
        }
        if (this.grid == null) {
            return; // a level is loading: GameCanvas draws its progress
        }

        // The map is redrawn only when there is no picture yet, a redraw is forced, or the view
        // has moved since the last draw.
        if (this.scene.content == null || Config.refreshNeeded || this.mapX != this.metrics[6] || this.mapY != this.metrics[7]) {
            this.drawMap();
        }

        // shakeTicks & 2 is 0 or 2, so the offset is -1 or +1 and flips every two ticks (5 gives
        // -1, 6 gives +1). shakeAxis 0 shakes on x, any other value on y.
        int shake = this.stateMachine.shakeTicks > 0 ? (this.stateMachine.shakeTicks & 2) - 1 : 0;
        int shakeX = this.stateMachine.shakeAxis == 0 ? shake : 0;
        int shakeY = shake - shakeX;
        g.translate(shakeX, shakeY);
        g.drawImage(this.scene.content, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < this.encounterHandler.drops.size(); ++i) {
            short[] drop = (short[]) this.encounterHandler.drops.elementAt(i);
            // Drop positions are world pixels moved by the view offset; ids of 100 and up use
            // frame 9, other ids frame 8.
            this.canvas.drawVectorSprite(g, this.canvas.buttonSprites, drop[1] + this.metrics[6], drop[2] + this.metrics[7], drop[0] >= 100 ? 9 : 8, -1, null);
        }
        for (int i = 0; i < this.visibleActors.size(); ++i) {
            Actor actor = (Actor) this.visibleActors.elementAt(i);
            actor.draw(g, null);
            actor.drawWeapon(g, null);
        }
        for (int i = 0; i < this.sprites.size(); ++i) {
            Sprite sprite = (Sprite) this.sprites.elementAt(i);
            // A sprite with a negative rect[3] is neither drawn nor updated.
            if (sprite.rect[3] >= 0) {
                sprite.draw(g);
            }
        }
        if (this.cursorShown == 1) {
            short[] marker = this.cellToPixel(this.canvas.cursorX, this.canvas.cursorY, new short[2]);
            this.canvas.drawVectorSprite(g, this.canvas.buttonSprites, marker[0] + this.metrics[6], marker[1] + this.metrics[7], 10, -1, null);
        }
        g.translate(-shakeX, -shakeY);

        // The white flash is on while bit 1 of flashTicks is set, so it blinks every two ticks as
        // the counter falls.
        if ((this.stateMachine.flashTicks & 2) != 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Black letterbox bars of panel.scroll pixels at the top and bottom.
        if (this.panel.scroll > 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, this.panel.scroll);
            g.fillRect(0, GameCanvas.screenHeight - this.panel.scroll, GameCanvas.screenWidth, this.panel.scroll);
        }
        this.player.drawHud(g);

        if (this.valueAt(0, 0, false) == 6) {
            String[] entries = GameCanvas.splitString(this.canvas.texts[1], '\n');
            int rowHeight = this.canvas.fontHeight + 4;
            int width = 90;
            // Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2.
            int x = GameCanvas.screenWidth - width >> 1;
            int y = GameCanvas.screenHeight - rowHeight * entries.length >> 1;
            this.canvas.drawPanel(g, x - 6, y - 6, width + 12, rowHeight * entries.length + 12, 0, 1, 1, 0);
            for (int i = 0; i < entries.length; ++i) {
                if (i == this.menuCursor) {
                    this.canvas.drawPanel(g, x, y + i * rowHeight, width, rowHeight, 0, 1, 5, 0);
                }
                GameCanvas.drawShadowText(entries[i], GameCanvas.screenWidth - this.canvas.font.stringWidth(entries[i]) >> 1, y + i * rowHeight + 2, g, 16777215, 0);
            }
            this.canvas.drawDecorations(g, 3);
        }
        // Everything has been drawn, so the dirty flags are cleared.
        this.dirtyFlags = 0;
    }

    // Draws the tiles under the view into the cached picture.
    private void drawMap() {
        if (this.scene.content == null) {
            this.scene.content = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        Graphics g = this.scene.content.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        short[] pixel = new short[2];
        // Only the visible cell range is drawn, clamped to the grid so a range off the map edge is
        // cut.
        for (int y = Math.max(0, this.metrics[3]); y <= this.metrics[5] && y < this.grid.length; ++y) {
            for (int x = Math.max(0, this.metrics[2]); x <= this.metrics[4] && x < this.grid[y].length; ++x) {
                // A tile t uses the point pair starting at points[(t - 1) * 2], since - binds
                // tighter than <<; tile 3 reads points[4], whose value indexes layers[0] to pick
                // the animation.
                int tile = this.grid[y][x] >> shifts[1] & masks[0];
                if (tile > 0) {
                    this.cellToPixel(x, y, pixel);
                    this.canvas.drawSpriteGroup(g, this.canvas.animations[this.layers[0][this.points[tile - 1 << 1]]][0],
                            pixel[0] + this.metrics[6], pixel[1] + this.metrics[7], 0, -1, null);
                }
            }
        }
        // Records the offset the picture now matches and clears the forced redraw.
        this.mapX = this.metrics[6];
        this.mapY = this.metrics[7];
        Config.refreshNeeded = false;
    }

    /**
     * Getter and setter in one call; when set is true it returns the value just stored.
     */
    final int valueAt(int i, int v, boolean set) {
        if (set) {
            this.levelState[i] = v;
        }
        return this.levelState[i];
    }

    /**
     * A negative area means the current one (levelState[2]). For an area never entered, or a key
     * beyond its array, it returns 0 and ignores set.
     */
    final int areaFlag(int area, int key, int value, boolean set) {
        byte[] flags = this.areaFlags[area < 0 ? this.valueAt(2, 0, false) : area];
        if (flags == null || key >= flags.length) {
            return 0;
        }
        if (set) {
            flags[key] = (byte) value;
        }
        return flags[key];
    }

    /**
     * Returns 0 for n <= 0 rather than calling Random.nextInt, which throws for a non-positive
     * bound.
     */
    final int random(int n) {
        return n > 0 ? this.random.nextInt(n) : 0;
    }

    // The one purchase path: the player is asked, then the billing service answers.
    final boolean tryPurchase(int product, int count) {
        // One-element arrays receive the product's name (column 0) and price (column 1) from the
        // extraSets row.
        String[] name = {""};
        String[] price = {""};
        GameCanvas.lookupValue(this.canvas.extraSets, product, 0, 0, name, false);
        GameCanvas.lookupValue(this.canvas.extraSets, product, 1, 0, price, false);
        if (!Dialogs.get(this).confirm(GameCanvas.getLine(this.canvas.texts[4], 0) + " " + name[0] + " (" + price[0] + ")?", 2)) {
            // Declining the question returns false without calling the billing service.
            return false;
        }
        boolean paid = GameCanvas2.purchase(product, count);
        Dialogs.get(this).show(GameCanvas.getLine(this.canvas.texts[4], paid ? 1 : 3), null, 2);
        return paid;
    }

    /**
     * A linear map: each x step adds (header[6], header[7]), each y step adds (header[9],
     * header[8]), plus half the actor box. Example: header 6..11 = 16, 0, 16, 0, 16, 16 makes cell
     * (2,3) pixel (40,56).
     */
    final short[] cellToPixel(int cx, int cy, short[] out) {
        out[0] = (short) (cx * this.header[6] + cy * this.header[9] + (this.header[10] >> 1));
        out[1] = (short) (cy * this.header[8] + cx * this.header[7] + (this.header[11] >> 1));
        return out;
    }

    // toCell: the cell of a world pixel; otherwise the pixel itself.
    final short[] cellPos(int x, int y, short[] out, boolean toCell) {
        if (out == null) {
            out = new short[2];
        }
        if (toCell) {
            // Toward cells the linear map is inverted with its determinant. In the example det =
            // 256, and pixel (40,56) gives u = 640 and v = 896, hence cell (2,3).
            int det = this.header[6] * this.header[8] - this.header[9] * this.header[7];
            int u = x * this.header[8] - y * this.header[9];
            int v = y * this.header[6] - x * this.header[7];
            // Floors negative quotients instead of truncating toward zero when det is positive: u
            // = -1 becomes (-256) / 256 = -1, not 0.
            x = (u < 0 ? u - det + 1 : u) / det;
            y = (v < 0 ? v - det + 1 : v) / det;
        }
        out[0] = (short) x;
        out[1] = (short) y;
        return out;
    }

    /**
     * Returns a new array each call; distance steps are taken along DIRECTIONS[direction & 3].
     */
    final short[] pointAhead(int x, int y, int distance, int direction) {
        return new short[]{(short) (x + DIRECTIONS[direction & 3][0] * distance), (short) (y + DIRECTIONS[direction & 3][1] * distance)};
    }

    // null when the box is free, `self` when the map blocks it, else the actor in the way.
    final Actor findActorAt(int x, int y, int width, int height, Actor self, boolean b1, Object o, int m, boolean b2) {
        // The box is centred on (x, y).
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        // A box touching or crossing the map edge is blocked by the map.
        if (left < 0 || top < 0 || left + width >= this.metrics[8] || top + height >= this.metrics[9]) {
            return self;
        }
        // Tests the four corners: i = 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. A
        // corner blocks on an empty cell (tile 0) or when the low 4 bits of the second value of
        // the tile's point pair are non-zero.
        for (int i = 0; i < 4; ++i) {
            short[] cell = this.cellPos(left + (i & 1) * width, top + (i >> 1) * height, null, true);
            int tile = this.grid[cell[1]][cell[0]] >> shifts[1] & masks[0];
            if (tile < 1 || (this.points[(tile << 1) - 1] & 15) != 0) {
                return self;
            }
        }
        for (int i = 0; i < this.actors.size(); ++i) {
            Actor actor = this.actors.elementAt(i);
            // Skips the asking actor and any actor with animation paths whose state[7] is
            // negative, as enterArea sets for actors sent away.
            if (actor == self || actor.state[7] < 0 && actor.paths != null) {
                continue;
            }
            // Actors without paths use the header box; others keep their width in bits 16–23 of
            // flags and their height in bits 24–31.
            int actorWidth = actor.paths == null ? this.header[10] : actor.flags >> 16 & 255;
            int actorHeight = actor.paths == null ? this.header[11] : actor.flags >> 24 & 255;
            // Two boxes overlap when both centre distances are below half the summed sizes.
            if (Math.abs(actor.stats[0] - x) < width + actorWidth >> 1 && Math.abs(actor.stats[1] - y) < height + actorHeight >> 1) {
                return actor;
            }
        }
        return null;
    }

    // Centres the view on a world pixel, inside the map.
    final void scrollTo(int x, int y, boolean a, boolean b) {
        this.metrics[6] = (short) viewOffset(GameCanvas.screenWidth, this.metrics[8], x);
        this.metrics[7] = (short) viewOffset(GameCanvas.screenHeight, this.metrics[9], y);
        // The visible cell range is found from the cells under the top-left and bottom-right
        // screen corners.
        short[] cell = this.cellPos(-this.metrics[6], -this.metrics[7], null, true);
        this.metrics[2] = cell[0];
        this.metrics[3] = cell[1];
        this.cellPos(GameCanvas.screenWidth - this.metrics[6], GameCanvas.screenHeight - this.metrics[7], cell, true);
        this.metrics[4] = cell[0];
        this.metrics[5] = cell[1];
        this.dirtyFlags |= 2;
    }

    /**
     * A map no larger than the screen is centred. Otherwise the offset is clamped to [screen -
     * size, 0]. Example: screen 240 and map 640: centre 100 gives 0, and centre 600 gives
     * max(-400, -480) = -400.
     */
    private static int viewOffset(int screen, int size, int centre) {
        return size <= screen ? screen - size >> 1 : Math.max(screen - size, Math.min(0, (screen >> 1) - centre));
    }

    // Puts a visible actor into the draw list, far to near.
    final void refreshActor(Actor actor) {
        // Animation paths are resolved lazily the first time an actor is refreshed.
        if (actor.paths == null && actor.animationId >= 0) {
            actor.paths = this.canvas.animations[actor.animationId];
        }
        if (actor == this.player && !this.actors.contains(actor)) {
            // After a load the saved copy of the hero stands in actors.
            int i = 0;
            // The stale copy is found by matching type (state[13]) and removed, then the live hero
            // goes to the front of actors.
            while (i < this.actors.size() && this.actors.elementAt(i).state[13] != actor.state[13]) {
                ++i;
            }
            if (i < this.actors.size()) {
                this.actors.removeElementAt(i);
            }
            this.actors.insertElementAt(actor, 0);
        }
        // Actors off screen or already in the list are skipped.
        if (!actor.updateVisibility(VIEW) || this.visibleActors.contains(actor)) {
            return;
        }
        int priority = actor.getPriority(0);
        int i = 0;
        // Inserted after every actor of equal priority, so among equals the one refreshed later is
        // drawn on top.
        while (i < this.visibleActors.size() && ((Actor) this.visibleActors.elementAt(i)).getPriority(0) <= priority) {
            ++i;
        }
        this.visibleActors.insertElementAt(actor, i);
    }

    // Every actor but the hero, who is updated with the key.
    final void updateActors(int command, int input) {
        for (int i = 0; i < this.actors.size(); ++i) {
            Actor actor = this.actors.elementAt(i);
            if (actor != this.player) {
                actor.update(command, input);
            }
        }
    }

    // What moves besides the actors: effect sprites, the letterbox bars, shake and flash.
    final void tickEffects() {
        for (int i = 0; i < this.sprites.size(); ++i) {
            Sprite sprite = (Sprite) this.sprites.elementAt(i);
            if (sprite.rect[3] >= 0) {
                sprite.update();
            }
        }
        // The bars grow 4 px a frame up to a fifth of the screen height while panel.visible is
        // set, and shrink 4 px a frame to 0 otherwise.
        this.panel.scroll = this.panel.visible ? Math.min(GameCanvas.screenHeight / 5, this.panel.scroll + 4) : Math.max(0, this.panel.scroll - 4);
        if (this.stateMachine.shakeTicks > 0) {
            --this.stateMachine.shakeTicks;
        }
        if (this.stateMachine.flashTicks > 0) {
            --this.stateMachine.flashTicks;
        }
    }

    // Enters an area. Not from a save: the hero stands on (x, y) and the level script's trigger 1 spawns the rest.
    final boolean enterArea(int area, int x, int y, int facing, boolean fromSave) {
        // If the level fails to load, nothing about the current area changes.
        if (!this.canvas.loadLevel(area, this, false)) {
            return false;
        }
        this.valueAt(2, area, true);
        if (this.areaFlags[area] == null) {
            // Each area gets 32 flag bytes on its first visit, kept on later visits.
            this.areaFlags[area] = new byte[32];
        }
        this.encounterHandler.drops.removeAllElements();
        this.teleporting = this.loading = false;
        if (!fromSave) {
            this.actors.removeAllElements();
            // The hero's sprite is the first entry of layers[1] whose timings bits 4–9 equal
            // heroClass + 1.
            for (int i = 0; i < this.layers[1].length; ++i) {
                int id = this.layers[1][i];
                if ((this.canvas.timings[id] >> 4 & 63) == this.heroClass + 1) {
                    this.player.place(x, y, this.canvas.animations[id], this.canvas.timings[id], 0, id);
                    break;
                }
            }
            // The hero is placed and added to actors before trigger 1 runs, so the script can find
            // it.
            this.player.setAction(facing, facing, 0);
            this.actors.addElement(this.player);
            this.monsterAi.runTrigger(1, true);
            // Actors whose script a flag of this area disabled stay away.
            for (int i = 0; i < this.actors.size(); ++i) {
                Actor actor = this.actors.elementAt(i);
                // Area flag value 7 at the actor's script key (state[8]) sends it away by setting
                // state[7] to -1.
                if (actor.state[8] > 0 && this.areaFlag(area, actor.state[8], 0, false) == 7) {
                    actor.state[7] = -1;
                }
            }
        }
        return true;
    }

    // When the last foe of the area has fallen, the level script's trigger 5 runs.
    final void levelCleared(int type) {
        for (int i = 0; i < this.actors.size(); ++i) {
            Actor actor = this.actors.elementAt(i);
            // Foes are types 3 to 14; any one of them still active ends the check without running
            // the trigger.
            if (actor.state[13] > lastHeroType && actor.state[13] < 15 && !actor.isInactive(false)) {
                return;
            }
        }
        this.monsterAi.runTrigger(5, true);
    }
}
