/*
 * Base class shared by the in-game screens. create picks the subclass for a screen number, and
 * Game.openScreen feeds keys to handleCommand and calls paint until close sets game.menu to null.
 * The helpers fill the data a screen lists: items from setPage, skills from collectSkills and
 * store products in actions from updateLayout. buildRows, buildSkillRows and buildLayout turn that
 * data into text rows. prepareItem and prepareSkill compose a details text that setDetails wraps
 * into pages for drawInfo. Item ids below 100 are rows of itemTable; ids of 100 and up are cards
 * at row id − 100 of cardInfoTable.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Base of the in-game screens: 1 equipment, 2 skills, 3 shop, 4 store.
abstract class Menu {

    /**
     * Passed by openScreen to handleCommand as the previous key; starts at 127.
     */
    static byte lastKey = 127;

    Game game;
    GameCanvas canvas;
    int screen;
    short[] rect;
    /**
     * bounds[6][0] is the width drawInfo gives its panel.
     */
    short[][] bounds = new short[8][4];
    String[] rows, text, categories, pages;
    /**
     * navigate works only while state is 0; promptKind picks the entries of the prompt; scroll is
     * the first page line drawInfo shows.
     */
    byte state, cursor, tab, promptKind, promptCursor, scroll;
    byte[][] items, skills;
    byte[] actions;
    int visibleRows;

    Menu(Game game, int screen) {
        this.game = game;
        this.canvas = game.canvas;
        this.screen = screen;
    }

    static Menu create(Game game, int screen) {
        // Any number other than 1 to 3 gives the store, screen 4.
        switch (screen) {
            case 1:
                return new EquipMenu(game, 1);
            case 2:
                return new ItemMenu(game, 2);
            case 3:
                return new ShopMenu(game, 3);
            default:
                return new GameScreen(game, 4);
        }
    }

    abstract void paint(Graphics g, int dirty);

    abstract void handleCommand(int key, int previousKey);

    final void drawBackground(Graphics g, int dirty) {
        // The clip is reset first so an earlier clipped drawing cannot cut the black fill; the
        // icon frame equals the screen number.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.drawVectorSprite(g, canvas.iconSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, screen, -1, null);
    }

    final void drawList(Graphics g, String[] list, int x, int y, int width, int rowHeight, int rowSpacing,
            int visible, int height, boolean showCursor, int tick) {
        // The categories list highlights tab; every other list highlights cursor.
        drawRows(g, list, x, y, width, rowHeight, rowSpacing, visible, height, showCursor, tick, list == categories ? tab : cursor);
    }

    // GameCanvas.drawMessageBox with its constants as arguments: x, y < 0 centre the box,
    // visible <= 0 fits the rows into height (or shows them all when height <= 0).
    private void drawRows(Graphics g, String[] list, int x, int y, int width, int rowHeight, int rowSpacing,
            int visible, int height, boolean showCursor, int tick, int selected) {
        int[] widths = new int[list.length];
        // The box is widened to fit the widest line plus 16 px.
        int minWidth = canvas.measureLines(list, widths) + 16;
        if (width < minWidth) {
            width = minWidth;
        }
        // The row height is at least the font height plus 4, and rows are spaced at least 2 px
        // further apart than that.
        if (rowHeight < canvas.fontHeight + 4) {
            rowHeight = canvas.fontHeight + 4;
        }
        if (rowSpacing < rowHeight + 2) {
            rowSpacing = rowHeight + 2;
        }
        if (visible <= 0) {
            visible = height > 0 ? height / rowSpacing : list.length;
        }
        if (height <= 0) {
            height = visible * rowSpacing;
        }
        if (x < 0) {
            x = GameCanvas.screenWidth - width >> 1;
        }
        if (y < 0) {
            y = GameCanvas.screenHeight - height >> 1;
        }
        int markerWidth = canvas.getSize(null, canvas.buttonSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 6, 0)[0];
        // Two markers slide one marker width every 3 ticks over steps positions, the second
        // mirrored from the right edge. Example: width 96 and a 16 px marker give 6 steps; tick 9
        // puts the first at x + 48.
        int steps = width / markerWidth;
        canvas.drawPanel(g, x - 5, y - 5, width + 10, height + 10, 0, 1, 1, 0);
        // keep the selected row in view, without wrapping round
        int first = selected - visible + 1;
        // Example: selected 7 with 5 visible gives first = 3, so rows 3 to 7 show and the
        // selection is the last one.
        if (first < 0) {
            first = 0;
        }
        // Each row is centred vertically within its spacing, and its text is centred in the row.
        int rowY = y + (rowSpacing - rowHeight) / 2;
        for (int i = first; i < list.length && i < first + visible; i++) {
            if (i == selected) {
                canvas.drawPanel(g, x, rowY, width, rowHeight, 0, 1, 5, 0);
                if (showCursor) {
                    canvas.drawVectorSprite(g, canvas.buttonSprites, x + markerWidth * (tick / 3 % steps), rowY, 6, 0, null);
                    canvas.drawVectorSprite(g, canvas.buttonSprites, x + width - markerWidth - markerWidth * (tick / 3 % steps),
                            rowY + rowHeight - 1, 6, 0, null);
                }
            } else {
                canvas.drawPanel(g, x, rowY, width, rowHeight, 0, 1, 2, 0);
            }
            GameCanvas.drawShadowText(list[i], x + (width - widths[i]) / 2, rowY + (rowHeight - canvas.fontHeight) / 2, g, 0xFFFFFF, 0);
            rowY += rowSpacing;
        }
        // scroll arrows on the frame (drawMessageBox widens the frame for them, which a full-width list cannot afford)
        if (first > 0) {
            canvas.drawVectorSprite(g, canvas.buttonSprites, x + width / 2, y - 3, 7, 0, null);
        }
        if (first + visible < list.length) {
            canvas.drawVectorSprite(g, canvas.buttonSprites, x + width / 2, y + height + 3, 7, 1, null);
        }
    }

    final void drawTextBlock(Graphics g, String[] lines, short[] r) {
        // Text is inset 10 px and must fit in the rect's height minus 20.
        drawLines(g, lines, 0, r[0] + 10, r[1] + 10, r[3] - 20);
    }

    private void drawLines(Graphics g, String[] lines, int first, int x, int y, int height) {
        // Only lines that fit completely within height are drawn.
        for (int i = first; i < lines.length && (i - first + 1) * canvas.fontHeight <= height; i++) {
            GameCanvas.drawShadowText(lines[i], x, y + (i - first) * canvas.fontHeight, g, 0xFFFFFF, 0);
        }
    }

    final void drawPrompt(Graphics g) {
        // The -1 positions centre the prompt and the zero sizes let drawRows size it from its
        // entries.
        drawRows(g, options(), -1, -1, 0, 0, 0, 0, 0, true, canvas.tick, promptCursor);
    }

    final void moveCursor(int key) {
        promptCursor = (byte) GameCanvas.clampIndex(promptCursor, options().length, key, 6);
    }

    // The prompt's entries for promptKind (the handlers act on the index).
    private String[] options() {
        String[] labels = game.labels;
        switch (promptKind) {
            case 1:
                return new String[] {labels[3]};
            case 3:
                return new String[] {labels[2], labels[3], labels[4]};
            case 4:
                return new String[] {labels[5], labels[3], labels[4]};
            case 7:
                return new String[] {labels[9], labels[3]};
            case 8:
                return new String[] {labels[10], labels[3]};
            case 9:
                // For kind 9 the first entry is labels[16] when the skill under the cursor is at
                // level 0, else labels[28].
                return new String[] {labels[skills != null && skills[cursor][1] == 0 ? 16 : 28], labels[3]};
            default:
                return new String[] {labels[6], labels[7], labels[8]};
        }
    }

    // The details panel: pages from scroll, bounds[6][0] wide, centred.
    final void drawInfo(Graphics g) {
        int w = bounds[6][0] + 20;
        // The height comes from visibleRows, which setDetails limits to what fits on screen.
        int h = visibleRows * canvas.fontHeight + 20;
        int x = GameCanvas.screenWidth - w >> 1;
        int y = GameCanvas.screenHeight - h >> 1;
        canvas.drawPanel(g, x, y, w, h, 0, 1, 4, 0);
        drawLines(g, pages, scroll, x + 10, y + 10, h - 20);
        if (scroll > 0) {
            canvas.drawVectorSprite(g, canvas.buttonSprites, GameCanvas.screenWidth >> 1, y + 5, 7, 0, null);
        }
        if (scroll + visibleRows < pages.length) {
            canvas.drawVectorSprite(g, canvas.buttonSprites, GameCanvas.screenWidth >> 1, y + h - 5, 7, 1, null);
        }
    }

    // Left/right in the list: the ring equipment (1), skills (2), store (4).
    final void navigate(int dir, int previousKey) {
        if (state != 0) {
            return;
        }
        // -4 goes 1 to 2 to 4 to 1 and any other direction goes the other way round; the shop (3)
        // leaves to 1 with -4, otherwise to 2. The new menu replaces game.menu, so openScreen's
        // loop simply keeps running with it.
        int next = dir == -4 ? (screen == 1 ? 2 : screen == 2 ? 4 : 1) : (screen == 1 ? 4 : screen == 2 ? 1 : 2);
        game.menu = create(game, next);
        Popup.current = next;
    }

    final void close() {
        // Setting game.menu to null ends the loop in Game.openScreen.
        game.menu = null;
        canvas.resetInput();
        game.dirtyFlags = 127;
    }

    // items for page 1 the shop's stock, 2 the bag, 3 the upgradable equipment: {id, level, count, kind}.
    final void setPage(int p) {
        BattleScreen hero = game.player;
        Vector v = new Vector();
        if (p == 1) {
            // Column 22 is the buy price that getPrice reads, so only items that have one are
            // stocked; column 1 gives the kind.
            for (int id = 0; id < (canvas.itemTable.size() - 2) / 2; id++) {
                if (GameCanvas.lookupValue(canvas.itemTable, id, 22, 0, null, false) > 0) {
                    v.addElement(new byte[] {(byte) id, 0, 1, (byte) GameCanvas.lookupValue(canvas.itemTable, id, 1, 0, null, false)});
                }
            }
        }
        if (p == 3) {
            for (int i = 0; i < hero.slotTable.length; i++) {
                if (hero.slotTable[i][0] >= 0) {
                    // Worn slots are added as the slotTable arrays themselves, so changes to these
                    // rows reach the equipment.
                    v.addElement(hero.slotTable[i]);
                }
            }
        }
        if (p > 1) {
            // the bag's own rows, so that moveItem finds them again
            for (int i = 0; i < hero.items.size(); i++) {
                v.addElement(hero.items.elementAt(i));
            }
        }
        for (int k = 0; k < hero.cardTable.length; k++) {
            // Cards are counted from cardTable on page 2, and on page 1 a card is offered once
            // when column 5 of cardInfoTable is positive; page 3 lists none. Each card row has id
            // 100 + k and kind 9.
            int n = p == 2 ? hero.cardTable[k][2] : p == 1 && GameCanvas.lookupValue(canvas.cardInfoTable, k, 5, 0, null, false) > 0 ? 1 : 0;
            if (n > 0) {
                v.addElement(new byte[] {(byte) (100 + k), 0, (byte) n, 9});
            }
        }
        if (v.size() == 0) {
            // An empty list gets one placeholder row with id -1, which buildRows shows as
            // labels[11].
            v.addElement(new byte[] {-1, 0, 0, 0});
        }
        items = new byte[v.size()][];
        v.copyInto(items);
        // The cursor is pulled back when the list has shrunk under it.
        if (cursor >= items.length) {
            cursor = (byte) (items.length - 1);
        }
    }

    final String[] buildRows() {
        String[] labels = game.labels;
        String[] list = new String[items.length];
        for (int i = 0; i < list.length; i++) {
            byte[] item = items[i];
            if (item[0] < 0) {
                list[i] = labels[11];
                continue;
            }
            // id % 100 is the row in either table; a level above 0 and a count above 1 are
            // appended.
            list[i] = lookupText(table(item[0]), item[0] % 100, 0);
            if (item[1] > 0) {
                list[i] += " " + labels[12] + item[1];
            }
            if (item[2] > 1) {
                list[i] += " " + labels[13] + item[2];
            }
        }
        return list;
    }

    // skills: the skills of the hero's class, {kind, level, 0, 0, skill row}.
    final void collectSkills() {
        byte[][] slots = game.player.slots;
        Vector v = new Vector();
        for (int i = 0; i < slots.length; i++) {
            // The first 7 skills belong to every class; after them come blocks of four per class,
            // so skills 7–10 are class 0 and 11–14 class 1.
            if (i < 7 || (i - 7) >> 2 == game.heroClass) {
                v.addElement(new byte[] {(byte) GameCanvas.lookupValue(canvas.skillTable, i, 1, 0, null, false), slots[i][1], 0, 0, (byte) i});
            }
        }
        skills = new byte[v.size()][];
        v.copyInto(skills);
    }

    final String[] buildSkillRows() {
        String[] list = new String[skills.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = lookupText(canvas.skillTable, skills[i][4], 0) + " " + game.labels[12] + skills[i][1];
        }
        return list;
    }

    // actions: the store's products still worth buying.
    final void updateLayout() {
        BattleScreen hero = game.player;
        byte[] list = new byte[15];
        int n = 0;
        for (int p = 0; p < list.length; p++) {
            // Of the 15 products these are skipped: 5 when the first slot is empty or at level 10
            // or more, 10 and 11 once offerFlags reach 2, 12 and 13 when the matching limit is
            // 100, and 14 when canvas.flags[1] is 2.
            if (p == 5 && (hero.slotTable[0][0] < 0 || hero.slotTable[0][1] >= 10)
                    || (p == 10 || p == 11) && game.offerFlags[p] >= 2
                    || p == 12 && hero.deckLimit == 100
                    || p == 13 && hero.handLimit == 100
                    || p == 14 && canvas.flags[1] == 2) {
                continue;
            }
            list[n++] = (byte) p;
        }
        actions = new byte[n];
        System.arraycopy(list, 0, actions, 0, n);
        if (cursor >= actions.length) {
            cursor = (byte) (actions.length - 1);
        }
    }

    final String[] buildLayout() {
        String[] list = new String[actions.length];
        for (int i = 0; i < list.length; i++) {
            // Each row is the product's name (column 0) followed by its price (column 1).
            list[i] = lookupText(canvas.extraSets, actions[i], 0) + " " + lookupText(canvas.extraSets, actions[i], 1);
        }
        return list;
    }

    // Adds delta to a bag row (id, level) or to card id's count; a row at 0 leaves the bag.
    final void updateSlot(int id, int level, int kind, int delta) {
        BattleScreen hero = game.player;
        game.encounterHandler.adjustBagCount(id, kind, delta, false);
        if (kind >= 9) {
            // A card count is clamped at 0, and a hotkey holding that card is cleared.
            if ((hero.cardTable[id - 100][2] += delta) <= 0) {
                hero.cardTable[id - 100][2] = 0;
                for (int i = 0; i < 2; i++) {
                    if (hero.hotkeys[i] == id) {
                        hero.hotkeys[i] = -1;
                    }
                }
            }
            return;
        }
        for (int i = 0; i < hero.items.size(); i++) {
            byte[] row = (byte[]) hero.items.elementAt(i);
            // Only the first row with the same id and level changes; with no match the bag stays
            // as it is.
            if (row[0] == id && row[1] == level) {
                if ((row[2] += delta) <= 0) {
                    hero.items.removeElementAt(i);
                }
                return;
            }
        }
    }

    // mode 1: the worn row of slot goes into the bag; mode 0: one copy of the bag row goes into slot.
    // row keeps its id, level and kind in mode 0, so the caller can still read them.
    final void moveItem(byte[] row, int mode, int slot, boolean flag) {
        BattleScreen hero = game.player;
        if (mode == 1) {
            if (row[0] < 0) {
                return;
            }
            game.encounterHandler.adjustBagCount(row[0], row[3], 1, flag);
            hero.items.addElement(new byte[] {row[0], row[1], 1, row[3]});
            // The slot becomes empty: id -1, other fields 0.
            row[0] = -1;
            row[1] = row[2] = row[3] = 0;
            return;
        }
        game.encounterHandler.adjustBagCount(row[0], row[3], -1, flag);
        // A stack loses one copy in place; a single row is removed itself, or, when row is a copy,
        // the first bag row with the same id and level is removed.
        if (row[2] > 1) {
            row[2]--;
        } else if (!hero.items.removeElement(row)) {
            for (int i = 0; i < hero.items.size(); i++) {
                byte[] r = (byte[]) hero.items.elementAt(i);
                if (r[0] == row[0] && r[1] == row[1]) {
                    hero.items.removeElementAt(i);
                    break;
                }
            }
        }
        // The slot receives one copy, with count 1.
        byte[] worn = hero.slotTable[slot];
        worn[0] = row[0];
        worn[1] = row[1];
        worn[2] = 1;
        worn[3] = row[3];
    }

    // mode 1 the buy price, 2 what selling the whole row brings.
    final int getPrice(byte[] item, int mode) {
        // Items read column 22 (buy) or 23 (sell), cards column 5 or 6, and the result is
        // multiplied by the count in item[2].
        return GameCanvas.lookupValue(table(item[0]), item[0] % 100, (item[0] < 100 ? 21 : 4) + mode, 0, null, false) * item[2];
    }

    final void prepareItem(byte[] item, int mode) {
        String[] labels = game.labels;
        Vector set = table(item[0]);
        int row = item[0] % 100;
        StringBuffer details = new StringBuffer(lookupText(set, row, 0));
        if (item[0] < 100) {
            details.append('\n').append(labels[12]).append(item[1]);
            // the bonus pairs as applyItemEffects adds them: HP, MP, ATK, DEF, MAG, two reward bonuses in %
            for (int i = 0; i < 7; i++) {
                // Each bonus is base plus per-level times level, both read as shorts: base 10, per
                // level 2 at level 3 gives 16.
                int v = (short) GameCanvas.lookupValue(set, row, 4 + (i << 1), 0, null, false)
                        + (short) GameCanvas.lookupValue(set, row, 5 + (i << 1), 0, null, false) * item[1];
                if (v != 0) {
                    // Bonus 0 uses labels[20], bonuses 1 to 4 use labels[22] to labels[25], and 5
                    // and 6 use labels[47] with the labels[37] suffix.
                    details.append('\n').append(labels[i == 0 ? 20 : i < 5 ? 21 + i : 47]).append(v).append(i < 5 ? "" : labels[37]);
                }
            }
        } else {
            details.append('\n').append(labels[35]);
            for (int i = 0; i < 2; i++) {
                // Cards show columns 3 and 4, read as bytes, with labels[20] or labels[22].
                int v = (byte) GameCanvas.lookupValue(set, row, 3 + i, 0, null, false);
                if (v != 0) {
                    details.append('\n').append(labels[36]).append(labels[i == 0 ? 20 : 22]).append(v).append(labels[37]);
                }
            }
        }
        int price = getPrice(item, mode);
        if (price > 0) {
            // Mode 1 uses labels[18], mode 2 labels[19]; a price of 0 shows no line.
            details.append('\n').append(labels[17 + mode]).append(price);
        }
        // The description is column 24 for items and column 7 for cards.
        details.append('\n').append(lookupText(set, row, item[0] < 100 ? 24 : 7));
        setDetails(details.toString());
    }

    final void prepareSkill(byte[] row) {
        String[] labels = game.labels;
        Vector set = canvas.skillTable;
        int i = row[4];
        int level = row[1];
        StringBuffer details = new StringBuffer(lookupText(set, i, 0)).append('\n').append(labels[12]).append(level);
        if (level == 0) {
            // A skill not yet learned also shows column 2.
            details.append('\n').append(labels[30]).append((byte) GameCanvas.lookupValue(set, i, 2, 0, null, false));
        }
        if (row[0] == 1) {
            // Kind 1 shows column 8 times the level, taking level 1 when the level is 0.
            details.append('\n').append(labels[33]).append('\n').append(labels[47])
                    .append((byte) GameCanvas.lookupValue(set, i, 8, 0, null, false) * (level > 0 ? level : 1));
        } else {
            // as BattleScreen.skillCost: a negative cost is a share of the maximum MP
            int cost = (short) ((byte) GameCanvas.lookupValue(set, i, 5, 0, null, false) + (byte) GameCanvas.lookupValue(set, i, 6, 0, null, false) * level);
            // Example: base -20 and per-level 0 give a cost of -20, shown as 20 followed by
            // labels[37].
            details.append('\n').append(labels[27]).append(cost < 0 ? -cost + labels[37] : String.valueOf(cost));
            details.append('\n').append(labels[26]).append(GameCanvas.lookupValue(set, i, 4, 0, null, false)).append(labels[45]);
        }
        // Rows for the next level show for levels 1 to 9, except for kind 2.
        if (row[0] != 2 && level > 0 && level < 10) {
            details.append('\n').append(labels[29])
                    .append(GameCanvas.lookupValue(set, i, 9, 0, null, false) + level * GameCanvas.lookupValue(set, i, 10, 0, null, false))
                    .append(' ').append(labels[15]).append(labels[76])
                    .append(GameCanvas.lookupValue(set, i, 11, 0, null, false) + level * GameCanvas.lookupValue(set, i, 12, 0, null, false))
                    .append(' ').append(labels[17]);
        }
        details.append('\n').append(lookupText(set, i, 13));
        setDetails(details.toString());
    }

    // pages: the details text wrapped to fit a centred panel.
    private void setDetails(String details) {
        // Text is wrapped to the screen width minus 28. The panel shows at most as many lines as
        // fit in the screen height minus 60, and scroll restarts at the top.
        pages = canvas.wrapText(details, GameCanvas.screenWidth - 28, false, 0, true);
        scroll = 0;
        visibleRows = Math.min(pages.length, (GameCanvas.screenHeight - 60) / canvas.fontHeight);
    }

    private Vector table(int id) {
        return id < 100 ? canvas.itemTable : canvas.cardInfoTable;
    }

    private static String lookupText(Vector set, int row, int column) {
        String[] out = new String[1];
        GameCanvas.lookupValue(set, row, column, 0, out, false);
        return out[0];
    }
}
