/*
 * Lists owned items beside a detail panel and a gold count, and runs a state machine over them: 0
 * moves the list cursor, 1 is the action prompt, 2 scrolls item details and 3 picks a target slot.
 * Equipping swaps an item with an entry of player.slotTable, taking off the old item's effects and
 * applying the new one's, then rebuilds the list with setPage(2) and buildRows. paint clears
 * game.dirtyFlags and handleCommand sets its low bit again after each command.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Equipment menu: equip, unequip, inspect and drop owned items.
public final class EquipMenu extends Menu {

	/**
	 * Each area in bounds is x, y, width, height from two layout anchors, the top-left corner then
	 * the far corner, so anchors at (10,40) and (230,200) give width 220 and height 160.
	 */
	public EquipMenu(Game game, int screen) {
		super(game, screen);
		// list area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 4);
		bounds[1][0] = rect[0]; bounds[1][1] = rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 5);
		bounds[1][2] = (short)(rect[0]-bounds[1][0]); bounds[1][3] = (short)(rect[1]-bounds[1][1]);

		// detail area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 6);
		bounds[2][0] = rect[0]; bounds[2][1] = rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 7);
		bounds[2][2] = (short)(rect[0]-bounds[2][0]); bounds[2][3] = (short)(rect[1]-bounds[2][1]);

		// gold area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 2);
		bounds[4][0] = rect[0]; bounds[4][1] = rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 3);
		bounds[4][2] = (short)(rect[0]-bounds[4][0]); bounds[4][3] = (short)(rect[1]-bounds[4][1]);

		// Set initial page to show
		setPage(2);
		// cursor is clamped against rows.length but indexes items, so rows is rebuilt right after
		// each setPage.
		rows = buildRows();
		text = canvas.wrapText(game.labels[38],bounds[2][2]-20,false,0,true);
	}

	final void paint(Graphics g, int dirty) {
		// draw background
		drawBackground(g, dirty);

		drawList(g, rows, -1,-1, bounds[1][2], 20, 0, 0, bounds[1][3], true, canvas.tick);

		// draw the detail area
		canvas.drawPanel(g, bounds[2][0], bounds[2][1], bounds[2][2], bounds[2][3], 0, 1, 3, 0);

		drawTextBlock(g, text, bounds[2]);

		// draw the gold count
		canvas.drawPanel(g, bounds[4][0], bounds[4][1], bounds[4][2], bounds[4][3], 0, 1, 2, 0);
		// The y offset (h-6)>>1 centres a band 6 high, e.g. h=30 puts it 12 below the top.
		canvas.drawNumber(g, bounds[4][0]+10, bounds[4][1]+((bounds[4][3]-6)>>1), String.valueOf(game.player.totalGold), false, 4, 6);

		switch (state) {
		case 1:
		case 3:
			drawPrompt(g);
			break;
		case 2:
			drawInfo(g);
			break;
		}

		canvas.drawDecorations(g, 3);
		game.dirtyFlags = 0;
	}

	final void handleCommand(int command, int previousKey) {
		switch (command) {
		case -2:
		case -1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM8:
			switch (state) {
			case 0:
				cursor = (byte)GameCanvas.clampIndex(cursor,rows.length,command,6);
			break;
			case 1:
			case 3:
				moveCursor(command);
				break;
			case 2:
				// The scroll limit is pages.length+1-visibleRows, so 12 lines with 5 visible rows
				// gives 8.
				scroll = (byte)GameCanvas.clampIndex(scroll,pages.length+1-visibleRows,command,2);
				break;
			}
			canvas.resetInput();
			break;
		case -4:
		case Canvas.KEY_NUM6:
			navigate(-4, previousKey);
			canvas.resetInput();
			break;
		case -3:
		case Canvas.KEY_NUM4:
			navigate(-3, previousKey);
			canvas.resetInput();
			break;
		// Back closes from the list and returns to it from any other state; closing returns before
		// lastKey and dirtyFlags are set.
		case -7:
			switch (state) {
			case 0:
			{
				close();
				return;
			}
			case 1:
			case 2:
			case 3:
				state = 0;
				canvas.resetInput();
				break;
			}
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			switch (state) {
			case 0: // item selection
				// A negative id marks an empty row, so no prompt opens on it.
				if (items[cursor][0] >= 0) {
					state = 1;
					promptKind = (byte)(items[cursor][3]>=9 ? 4 : 3);
					promptCursor = 0;
				}
				break;
			case 1: // Action menu
				switch (promptCursor) {
				case 0: // equip or unequip
					state = 0;
					if (items[cursor][3]>=9) { // use the card
						// The last entry of cardTable, addressed as id minus 100, teleports to
						// town; with 7 cards, id 106 does so and ids 100 to 105 heal.
						if (items[cursor][0]-100==(game.player.cardTable.length-1)) {
							game.monsterAi.teleport(game.townArea, 0, 0, 0);
						}
						else { // other cards restore HP and MP
							game.player.recoverHealth(items[cursor][0]);
						}
						// one card fewer
						updateSlot(items[cursor][0], items[cursor][1], items[cursor][3], -1);
					} else {
						if (items[cursor][3]==3) { // let the player pick the target slot
							state = 3;
							promptKind = 10;
							promptCursor = 0;
							// This break skips the list rebuild; the swap is done once state 3
							// picks a slot.
							break;
						}
						// swap slots
						int slot = items[cursor][3]-1;
						// Effects of the old item are removed before the two moveItem calls swap
						// the items, and the new item's are applied after, so stats follow what is
						// equipped.
						game.player.applyItemEffects(game.player.slotTable[slot][0],game.player.slotTable[slot][1],game.player.slotTable[slot][3], -1);
						moveItem(game.player.slotTable[slot], 1, slot, true);
						moveItem(items[cursor], 0, slot, true);
						game.player.applyItemEffects(items[cursor][0],items[cursor][1],items[cursor][3], 1);
					}
					setPage(2);
					rows = buildRows();
					break;
				case 1: // details
					state = 2;
					prepareItem(items[cursor], 2);
					bounds[6][0] = (short)canvas.measureLines(pages, null);
					break;
				case 2: // drop
				{
					if (Dialogs.get(game).confirm(game.labels[81],2)) {
						// Decrement quantity
						updateSlot(items[cursor][0], items[cursor][1], items[cursor][3], -items[cursor][2]);
						Dialogs.get(game).show(game.labels[82],null,2);				
					}
					state = 0;
					setPage(2);
					rows = buildRows();
					break;
				}
				}
				break;
			case 2: // details view
				state = 0;
				break;
			case 3: // target slot selection
			{
				state = 0;
				// Prompt rows map to slots from 2 upward: cursor 0 picks slot 2, cursor 1 slot 3.
				int slot = promptCursor+2;
				// Slots from 3 need offerFlags[15] at 2; otherwise it is set to 1 and a purchase
				// offered, and on failure the break leaves state 0 with no swap.
				if (slot>=3 && game.offerFlags[15]<=1) { // higher slots must be unlocked first
					game.offerFlags[15]=1;
					if (game.tryPurchase(15,1)) {
						game.offerFlags[15]=2;
					} else
						break;
				}
				// swap slots
				game.player.applyItemEffects(game.player.slotTable[slot][0],game.player.slotTable[slot][1],game.player.slotTable[slot][3], -1);
				moveItem(game.player.slotTable[slot], 1, slot, true);
				moveItem(items[cursor], 0, slot, true);
				game.player.applyItemEffects(items[cursor][0],items[cursor][1],items[cursor][3], 1);
				setPage(2);
				rows = buildRows();
				break;
			}
			}
			canvas.resetInput();
			break;
		case Canvas.KEY_NUM1 : // Hotkey slot 0
		case Canvas.KEY_NUM3 : // Hotkey slot 1
			if (state==0 && items[cursor][0]>=0) {
				// Only ids 100 to 106 go on hotkeys 0 and 1; other items get a refusal message.
				if (items[cursor][0]>=100&&items[cursor][0]<=106) {
					game.player.hotkeys[command==Canvas.KEY_NUM1?0:1] = items[cursor][0];
					Dialogs.get(game).show(game.labels[72]+game.labels[73]+game.labels[53],null,2);
				} else {
					Dialogs.get(game).show(game.labels[74]+game.labels[31]+game.labels[75]+game.labels[72]+game.labels[73],null,2);
				}
			}
			canvas.resetInput();
			break;
		}
		lastKey = (byte)previousKey;
		game.dirtyFlags |= 1;
	}
}
