/*
 * Saves and restores game progress in MIDP record stores. An index store named by storeName holds
 * the two slot labels, a refresh flag and the engine flag bytes. Slot n (1 or 2) lives in its own
 * store, storeName followed by n, holding one record. runMenu runs a blocking key loop over the
 * two slots and calls saveSlot or loadSlot on confirmation, then updates the label and rewrites
 * the index through save(). paint draws the slot list while runMenu has switched the engine mode,
 * and saveSlot and loadSlot must keep the exact same field order and widths.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveManager {
    /**
     * Taken from game.canvas; runMenu overwrites its mode, selectedIndex and tick while the menu
     * is open.
     */
    private GameCanvas engine;
    private Game game;
    private String storeName = "bleach";
    /**
     * Static, so every instance shares these labels; index i belongs to the store suffixed i + 1,
     * and paint draws this array as the slot list.
     */
    protected static String[] slotNames = new String[2];
    /**
     * Zero-based cursor into slotNames; the record store suffix is always selectedSlot + 1.
     */
    private int selectedSlot;
    private boolean saved = false;

    public SaveManager(Game game) {
        this.game = game;
        this.engine = game.canvas;
        this.selectedSlot = 0;
    }

    /**
     * Resets each label to string (4, 14), which runMenu compares against to decide whether a slot
     * is empty.
     */
    protected final void initSlotNames() {
        for (int i = 0; i < slotNames.length; i++) {
            slotNames[i] = engine.getString(4, 14);
        }
    }

    /**
     * Writes the index record: a boolean, the two labels as UTF, a length byte, then the flag
     * bytes. It returns true only after the new record was added, and every failure is swallowed
     * into a false result.
     */
    final boolean save() {
        this.saved = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                dos.writeBoolean(engine.needsRefresh);
                dos.writeUTF(slotNames[0]);
                dos.writeUTF(slotNames[1]);
                dos.writeByte(engine.flags.length);
                dos.write(engine.flags);
                // Deleting the store first leaves exactly one record after addRecord; on a first
                // save the store does not exist, and that exception alone is ignored so writing
                // proceeds, while any other error reaches the outer catch.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
                if (!(e instanceof RecordStoreNotFoundException)) {
                    throw e;
                }
            }
            dos.close();
            System.gc();
            byte[] data = baos.toByteArray();
            // The create flag lets the store be made anew right after the delete above.
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            try {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
            this.saved = true;
        } catch (Exception e2) {
        }
        return this.saved;
    }

    /**
     * Opens the index store, creating an empty one if absent, and parses each record that is
     * non-empty, in ID order. A later record overwrites fields from an earlier one, and a parse
     * error leaves the fields already read updated and the rest unchanged.
     */
    final void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            for (int i = 1; i < rs.getNextRecordID(); i++) {
                if (rs.getRecordSize(i) > 0) {
                    byte[] data = rs.getRecord(i);
                    if (data != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                        DataInputStream dis = new DataInputStream(bais);
                        try {
                            engine.needsRefresh = dis.readBoolean();
                            slotNames[0] = dis.readUTF();
                            slotNames[1] = dis.readUTF();
                            byte flagLength = dis.readByte();
                            // The flags array is replaced by one sized from the stored length byte
                            // before its bytes are read.
                            engine.flags = new byte[flagLength];
                            dis.read(engine.flags);
                        } catch (Exception e) {
                        }
                        dis.close();
                        System.gc();
                    }
                }
            }
            rs.closeRecordStore();
        } catch (Exception e2) {
        }
    }

    /**
     * Blocks until the user leaves the menu and picks save or load by the saving flag. It returns
     * 0 on cancel, 2 after any save attempt or after a failed load in mode 100, and 1 after a good
     * load or when a failed load requests quit. Each pass advances tick, repaints and sleeps 50
     * ms.
     */
    final byte runMenu(boolean saving) {
        // The caller's mode is kept so that the cancel, save and load-result exits can put it
        // back.
        byte savedMode = this.engine.mode;
        this.engine.mode = 105;
        this.engine.selectedIndex = 0;
        this.engine.tick = 0;
        this.engine.resetInput();
        int key;
        while (true) {
            key = this.engine.pollKey();
            if (key != 0) {
                switch (key) {
                    // Cancel: leaves both stores untouched and resets the cursor to the first
                    // slot.
                    case -7:
                        this.selectedSlot = 0;
                        this.engine.mode = savedMode;
                        this.engine.selectedIndex = 1;
                        this.engine.resetInput();
                        this.game.dirtyFlags = 127;
                        return 0;
                    // These three keys act on the highlighted slot.
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        int confirmAction = 0;
                        if (saving) {
                            // A slot still carrying the empty label is written without asking;
                            // otherwise the overwrite dialog must be confirmed, and declining
                            // leaves confirmAction at 0 so the loop just continues.
                            if (slotNames[this.selectedSlot].equals(this.engine.getString(4, 14)) || Dialogs.get(this.game).confirm(this.engine.getString(4, 6), 2)) {
                                confirmAction = 1;
                            }
                            if (confirmAction != 0) {
                                if (saveSlot(this.selectedSlot + 1)) {
                                    Dialogs.get(this.game).show(GameCanvas.getLine(this.engine.texts[4], 4), null, 2);
                                    // The label is rebuilt only after the slot write succeeded:
                                    // the string for the hero class (for heroClass 1 that is
                                    // string (4, 16)), then string (4, 17), then player.state[5].
                                    slotNames[this.selectedSlot] = this.engine.getString(4, 15 + this.game.heroClass) + this.engine.getString(4, 17) + this.game.player.state[5];
                                    // Persists the new label to the index store; its result is not
                                    // checked.
                                    save();
                                } else {
                                    Dialogs.get(this.game).show(this.engine.getString(4, 5), null, 2);
                                }
                                this.engine.mode = savedMode;
                                this.engine.resetInput();
                                this.game.dirtyFlags = 127;
                                this.selectedSlot = 0;
                                return 2;
                            }
                        } else if (!slotNames[this.selectedSlot].equals(this.engine.getString(4, 14))) {
                            if (Dialogs.get(this.game).confirm(this.engine.getString(4, 8), 2)) {
                                int result;
                                this.engine.suppressUpdates = true;
                                // loadSlot clears the world before reading, so even a failed load
                                // has already discarded the current world.
                                if (loadSlot(this.selectedSlot + 1)) {
                                    result = 1;
                                } else if (savedMode == 100) {
                                    Dialogs.get(this.game).show(GameCanvas.getLine(this.engine.texts[4], 2), null, 2);
                                    result = 2;
                                } else {
                                    this.game.quitRequested = true;
                                    this.engine.resetInput();
                                    return 1;
                                }
                                this.engine.suppressUpdates = false;
                                this.engine.mode = savedMode;
                                this.engine.resetInput();
                                this.game.dirtyFlags = 127;
                                this.selectedSlot = 0;
                                return (byte) result;
                            }
                        } else {
                            Dialogs.get(this.game).show(GameCanvas.getLine(this.engine.texts[4], 10), null, 2);
                        }
                        break;
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8:
                        // The cursor is seeded from selectedSlot, moved by GameCanvas.clampIndex
                        // with the key and count 2, then copied back so both stay equal.
                        this.engine.selectedIndex = this.selectedSlot;
                        this.engine.selectedIndex = GameCanvas.clampIndex(this.engine.selectedIndex, 2, key, 2);
                        this.selectedSlot = this.engine.selectedIndex;
                        this.engine.resetInput();
                        break;
                    default:
                        break;
                }
            }
            // tick advances on every frame, input or not, and is what paint hands to
            // drawMessageBox.
            this.engine.tick++;
            this.engine.repaintNow();
            GameCanvas.sleep(50);
        }
    }

    /**
     * Draws the panel in layoutRects[2], a sprite centred at half the screen size (shift by 1),
     * the slot labels inside layoutRects[3], then decorations.
     */
    protected final void paint(Graphics graphics) {
        this.engine.drawPanel(graphics,
            this.engine.layoutRects[2][0],
            this.engine.layoutRects[2][1],
            this.engine.layoutRects[2][2],
            this.engine.layoutRects[2][3],
            0, 1, 0, 0);
        this.engine.drawVectorSprite(graphics, this.engine.panelSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 1, -1, null);
        this.engine.drawMessageBox(graphics, slotNames,
            this.engine.layoutRects[3][0],
            this.engine.layoutRects[3][1],
            this.engine.layoutRects[3][2],
            20, 30, 2, true,
            this.engine.tick);
        this.engine.drawDecorations(graphics, 3);
    }

    /**
     * Serialises the whole game into one record of store storeName + slot, slot being 1 or 2. It
     * returns true only after the record was added, and an exception at any point yields false.
     */
    private boolean saveSlot(int slot) {
        boolean success = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                // Paired with GameCanvas.readArray(dis, 0, 1) in loadSlot; both must use the same
                // format argument.
                GameCanvas.writeArray(dos, this.game.levelState, 1);
                // Each area entry gets a length byte; a null entry is written as 0 and read back
                // as null, so an empty non-null array also comes back as null.
                for (int i = 0; i < this.game.areaFlags.length; i++) {
                    if (this.game.areaFlags[i] == null) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(this.game.areaFlags[i].length);
                        dos.write(this.game.areaFlags[i]);
                    }
                }
                // Rows are written without their own length; loadSlot assumes every row is 5
                // bytes.
                dos.writeByte(this.game.extraData.length);
                for (int i = 0; i < this.game.extraData.length; i++) {
                    dos.write(this.game.extraData[i]);
                }
                // write(int) keeps only the low 8 bits, and loadSlot reads these with readByte, so
                // values come back signed in the range -128 to 127.
                dos.write(this.game.heroClass);
                dos.write(this.game.difficulty);
                this.game.player.save(dos);
                // The count is a short, followed by each actor's own serialised form.
                dos.writeShort(this.game.actors.size());
                for (int i = 0; i < this.game.actors.size(); i++) {
                    this.game.actors.elementAt(i).save(dos);
                }
                // Written raw; loadSlot reads exactly 5 bytes back, and likewise 4 bytes per
                // slotTable row, item and cardTable row.
                dos.write(this.game.player.hotkeys);
                dos.writeByte(this.game.player.slotTable.length);
                for (int i = 0; i < this.game.player.slotTable.length; i++) {
                    dos.write(this.game.player.slotTable[i]);
                }
                dos.writeByte(this.game.player.items.size());
                for (int i = 0; i < this.game.player.items.size(); i++) {
                    dos.write((byte[]) this.game.player.items.elementAt(i));
                }
                dos.writeByte(this.game.player.cardTable.length);
                for (int i = 0; i < this.game.player.cardTable.length; i++) {
                    dos.write(this.game.player.cardTable[i]);
                }
                GameCanvas.writeArray(dos, this.game.player.xpState, 1);
                dos.writeByte(this.game.player.handLimit);
                dos.writeByte(this.game.player.deckLimit);
                dos.writeByte(this.game.player.bagCount);
                dos.writeByte(this.game.player.maxHand);
                dos.writeByte(this.game.player.activeCard);
                dos.writeInt(this.game.player.totalGold);
                dos.writeInt(this.game.player.totalCoins);
                dos.writeInt(this.game.player.totalGems);
                dos.writeByte(this.game.cursorShown);
                dos.writeByte(this.engine.cursorX);
                dos.writeByte(this.engine.cursorY);
                dos.writeByte(this.game.offerFlags.length);
                dos.write(this.game.offerFlags);
                // Written last; loadSlot reads it into fieldState and applies it through
                // valueAt(0, fieldState, true) only after the actors are restored.
                dos.writeInt(this.game.valueAt(0, 0, false));
                // Same delete-then-recreate rule as save(): only a missing store is tolerated, so
                // the slot ends up with a single record.
                RecordStore.deleteRecordStore(this.storeName + slot);
            } catch (Exception e) {
                e.printStackTrace();
                if (!(e instanceof RecordStoreNotFoundException)) {
                    throw e;
                }
            }
            dos.close();
            System.gc();
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(this.storeName + slot, true);
            try {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
            success = true;
        } catch (Exception e2) {
        }
        return success;
    }

    /**
     * Rebuilds the game from the first non-empty record of the slot store and then stops. It
     * returns true only when the whole record parsed and enterArea returned true; otherwise the
     * remaining bytes are left unread and the result is false. A missing store is created empty,
     * which also yields false.
     */
    private boolean loadSlot(int slot) {
        this.game.clearWorld();
        boolean success = false;
        try {
            this.game.loading = true;
            RecordStore rs = RecordStore.openRecordStore(this.storeName + slot, true);
            int i = 1;
            while (i < rs.getNextRecordID()) {
                if (rs.getRecordSize(i) <= 0) {
                    i++;
                } else {
                    byte[] data = rs.getRecord(i);
                    if (data == null) {
                        i++;
                    } else {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                        DataInputStream dis = new DataInputStream(bais);
                        try {
                            this.game.levelState = (int[]) GameCanvas.readArray(dis, 0, 1);
                            for (int j = 0; j < this.game.areaFlags.length; j++) {
                                byte len = dis.readByte();
                                if (len == 0) {
                                    this.game.areaFlags[j] = null;
                                } else {
                                    this.game.areaFlags[j] = new byte[len];
                                    dis.read(this.game.areaFlags[j]);
                                }
                            }
                            byte extraCount = dis.readByte();
                            this.game.extraData = new byte[extraCount][5];
                            for (int j = 0; j < extraCount; j++) {
                                dis.read(this.game.extraData[j]);
                            }
                            this.game.quitRequested = false;
                            this.game.heroClass = dis.readByte();
                            this.game.difficulty = dis.readByte();
                            // A fresh BattleScreen replaces the player before reading what
                            // player.save wrote.
                            this.game.player = new BattleScreen(this.game);
                            this.game.player.load(dis);
                            // The area is entered after the player is restored but before the
                            // actors are read.
                            if (this.game.enterArea(this.game.valueAt(2, 0, false), -1, -1, 0, true)) {
                                short actorCount = dis.readShort();
                                for (int j = 0; j < actorCount; j++) {
                                    // elementAt(j) reaches the actor just added only while actors
                                    // was empty before this loop.
                                    this.game.actors.addElement(new Actor(this.game));
                                    this.game.actors.elementAt(j).load(dis);
                                    // A negative animationId means no paths are assigned to that
                                    // actor.
                                    if (this.game.actors.elementAt(j).animationId >= 0) {
                                        this.game.actors.elementAt(j).paths = this.engine.animations[this.game.actors.elementAt(j).animationId];
                                    }
                                }
                                this.game.player.hotkeys = new byte[5];
                                dis.read(this.game.player.hotkeys);
                                this.game.player.slotTable = new byte[dis.readByte()][4];
                                for (int j = 0; j < this.game.player.slotTable.length; j++) {
                                    dis.read(this.game.player.slotTable[j]);
                                }
                                byte itemCount = dis.readByte();
                                this.game.player.items = new Vector(itemCount);
                                for (int j = 0; j < itemCount; j++) {
                                    byte[] item = new byte[4];
                                    dis.read(item);
                                    this.game.player.items.addElement(item);
                                }
                                this.game.player.cardTable = new byte[dis.readByte()][4];
                                for (int j = 0; j < this.game.player.cardTable.length; j++) {
                                    dis.read(this.game.player.cardTable[j]);
                                }
                                this.game.player.xpState = (int[]) GameCanvas.readArray(dis, 0, 1);
                                this.game.player.handLimit = dis.readByte();
                                this.game.player.deckLimit = dis.readByte();
                                this.game.player.bagCount = dis.readByte();
                                this.game.player.maxHand = dis.readByte();
                                this.game.player.activeCard = dis.readByte();
                                this.game.player.totalGold = dis.readInt();
                                this.game.player.totalCoins = dis.readInt();
                                this.game.player.totalGems = dis.readInt();
                                this.game.cursorShown = dis.readByte();
                                this.engine.cursorX = dis.readByte();
                                this.engine.cursorY = dis.readByte();
                                this.game.offerFlags = new byte[dis.readByte()];
                                dis.read(this.game.offerFlags);
                                int fieldState = dis.readInt();
                                short[] target = new short[2];
                                // Places the view on the cell next to the player, offset by
                                // DIRECTIONS[state[9]]; with an offset of {1, 0} the target is
                                // cell (state[0] + 1, state[1]), which cellToPixel converts into
                                // target.
                                this.game.cellToPixel(this.game.player.state[0] + Game.DIRECTIONS[this.game.player.state[9]][0],
                                    this.game.player.state[1] + Game.DIRECTIONS[this.game.player.state[9]][1], target);
                                this.game.viewX = target[0];
                                this.game.viewY = target[1];
                                this.game.scrollTo(this.game.viewX, this.game.viewY, false, true);
                                // The visible list is rebuilt from the player and then from each
                                // restored actor.
                                this.game.visibleActors.removeAllElements();
                                this.game.refreshActor(this.game.player);
                                for (int j = 0; j < this.game.actors.size(); j++) {
                                    this.game.refreshActor(this.game.actors.elementAt(j));
                                }
                                this.game.valueAt(0, fieldState, true);
                                success = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dis.close();
                        System.gc();
                        // Only the first readable record is used, whether or not parsing
                        // succeeded.
                        break;
                    }
                }
            }
            rs.closeRecordStore();
        } catch (Exception e2) {
            // Store errors are only printed, so the method still returns the false set at its
            // start.
            e2.printStackTrace();
        }
        return success;
    }
}
