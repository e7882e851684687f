/*
 * Runs a shop in four states: 0 picks one of four categories, 1 browses that category's item page,
 * 2 shows the action prompt and 3 scrolls item details. The tab index chooses both the page
 * (tab+1) and the prompt kind (tab+7), and after each buy, sell or upgrade attempt the list is
 * rebuilt and state returns to 1. Gold pays for purchases and comes back from sales, while
 * upgrades spend coins and gems priced from canvas.itemTable and raise the level of the matching
 * equipped or bagged item.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Shop screen: a category list and an item list for buying,
// selling and upgrading items.
public final class ShopMenu extends Menu {

	/**
	 * Each area in bounds is x, y, width and height from two layout anchors, top-left then far
	 * corner; the item list area bounds[7] is read from layout 1, whatever screen is passed.
	 */
	public ShopMenu(Game game, int screen) {
		super(game, screen);
		// category area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 4);
		bounds[1][0] = rect[0]; bounds[1][1] = rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 5);
		bounds[1][2] = (short)(rect[0]-bounds[1][0]); bounds[1][3] = (short)(rect[1]-bounds[1][1]);

		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 6);
		bounds[2][0] = rect[0]; bounds[2][1] = rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 7);
		bounds[2][2] = (short)(rect[0]-bounds[2][0]); bounds[2][3] = (short)(rect[1]-bounds[2][1]);

		// detail area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 8);
		bounds[3][0] = rect[0]; bounds[3][1] = rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 9);
		bounds[3][2] = (short)(rect[0]-bounds[3][0]); bounds[3][3] = (short)(rect[1]-bounds[3][1]);

		// gold area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 2);
		bounds[4][0] = rect[0]; bounds[4][1] = rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 3);
		bounds[4][2] = (short)(rect[0]-bounds[4][0]); bounds[4][3] = (short)(rect[1]-bounds[4][1]);

		// item list area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, 1, 4);
		bounds[7][0] = rect[0]; bounds[7][1] = rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, 1, 5);
		bounds[7][2] = (short)(rect[0]-bounds[7][0]); bounds[7][3] = (short)(rect[1]-bounds[7][1]);

		// Selecting the last entry closes the shop, so only the first three open an item page.
		categories = new String[]{
				game.labels[9],
				game.labels[10],
				game.labels[28],
				game.labels[34]
		};

		int textIndex = game.random(4)+25;
		text = canvas.wrapText(GameCanvas.getLine(canvas.texts[4],textIndex),bounds[3][2]-20,false,20,true);
		canvas.tick = 0;
	}

	final void paint(Graphics g, int dirty) {
		// draw menu background
		drawBackground(g, dirty);

		// draw category list
		drawList(g, categories, bounds[1][0],bounds[1][1], bounds[1][2], 20, 30, 0, bounds[1][3], true, canvas.tick);

		// draw the gold count
		canvas.drawPanel(g, bounds[4][0], bounds[4][1], bounds[4][2], bounds[4][3], 0, 1, 2, 0);
		canvas.drawNumber(g, bounds[4][0]+10, bounds[4][1]+((bounds[4][3]-6)>>1), String.valueOf(game.player.totalGold), false, 4, 6);

		// The item list is drawn only once a category is open, with the prompt or details after
		// it.
		if (state >= 1) { // draw the item list with any open prompt or details
			drawList(g, rows, -1,-1, bounds[7][2], 20, 0, 0, bounds[7][3], true, canvas.tick);

			switch (state) {
			case 2:
				drawPrompt(g);
				break;
			case 3:
				drawInfo(g);
				break;
			}
		}

		// draw ok/cancel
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
			case 0: // category list
				tab = (byte)GameCanvas.clampIndex(tab,categories.length,command,6);
				break;
			case 1:	// item list
				cursor = (byte)GameCanvas.clampIndex(cursor,rows.length,command,6);
				break;
			case 2:	// action prompt
				moveCursor(command);
			break;
			case 3:	// show item details
				scroll = (byte)GameCanvas.clampIndex(scroll,pages.length+1-visibleRows,command,2);
				break;
			}
			canvas.resetInput();
			break;
		// Back steps one level out: prompt or details to the item list, the list to categories,
		// categories closes the shop.
		case -7:
			switch (state) {
			case 0:
			{
				close();
				return;
			}
			case 1:
				state = 0;
				break;
			case 2:
			case 3:
				state = 1;
				break;
			}
			canvas.resetInput();
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			switch (state) {
			case 0: // switch from categories to the item list
				if (tab == categories.length-1) { // last entry closes the menu
					close(); return;
				}
				state = 1;
				// Tabs 0 to 2 map to pages 1 to 3, and the rows rebuilt here are what cursor
				// indexes.
				setPage(tab+1);
				rows = buildRows();
				break;
			case 1: // open the action prompt
				if (items[cursor][0] >= 0) { // Make sure we are selecting a real item
					state = 2;
					// Prompt kinds 7, 8 and 9 match the buy, sell and upgrade tabs.
					promptKind = (byte)(tab+7);
					promptCursor = 0;
				}
				break;
			case 2: switch (promptCursor) {
				case 0: {
					switch (tab) {
					case 0:
					{ // buy with gold
						// Gold is charged only when addToBag returns true; on false nothing is
						// paid and label 41 is shown.
						int price = getPrice(items[cursor],1);
						if (game.player.totalGold >= price) {
							if (game.player.addToBag(items[cursor][0], items[cursor][1], 1)) {
								game.player.totalGold -= price;
								Dialogs.get(game).show(game.labels[52],null,2);
							}
							else
								Dialogs.get(game).show(game.labels[41],null,2);
						} else { // not enough gold
							// The gold offer runs only while offerFlags[0] is 0 and is marked
							// before asking, so it comes once; on success 10000 gold is added and
							// the break still reaches the list rebuild.
							if (game.offerFlags[0] == 0) {
								game.offerFlags[0] = 1;
								if (game.tryPurchase(0,1)) {
									game.player.totalGold+=10000;
									break;
								}
							}
							Dialogs.get(game).show(game.labels[21]+game.labels[51]+game.labels[76]+game.labels[84]+game.labels[21]+game.labels[85]+game.labels[86],null,2);
						}
						break;
					}
					case 1: // sell
					{
						// Selling pays getPrice with argument 2 and removes the row's whole
						// quantity.
						if (Dialogs.get(game).confirm(game.labels[83],2)) {
							int price = getPrice(items[cursor],2);
							game.player.totalGold += price;
							// Decrement quantity
							updateSlot(items[cursor][0], items[cursor][1], items[cursor][3], -items[cursor][2]);
							Dialogs.get(game).show(game.labels[50]+price, null, 2);
						}
						break;
					}
					case 2: // upgrade
						// make sure the item is not max level
						if (items[cursor][1] < 10) {
							// make sure we can afford the upgrade
							int price = GameCanvas.lookupValue(canvas.itemTable, items[cursor][0], 18, 0, null, false) +
							(items[cursor][1]*GameCanvas.lookupValue(canvas.itemTable, items[cursor][0], 19, 0, null, false));
							// Level 10 is the cap. Coin price is column 18 plus level times column
							// 19, so base 100 and step 50 at level 3 costs 250; short of coins,
							// the once-only offer on offerFlags[1] runs as for gold.
							if (game.player.totalCoins < price) {
								if (game.offerFlags[1] == 0) {
									game.offerFlags[1] = 1;
									if (game.tryPurchase(1,1)) {
										game.player.totalCoins+=10000;
										break;
									}
								}
								Dialogs.get(game).show(game.labels[15]+game.labels[51]+game.labels[76]+game.labels[29]+price+game.labels[76]+game.labels[84]+game.labels[15]+game.labels[85]+game.labels[28],null,2);
								break;
							}
							// Gems follow with columns 20 and 21 and offerFlags[2], adding 500 on
							// success; neither currency is charged unless both checks pass.
							int gemPrice = GameCanvas.lookupValue(canvas.itemTable, items[cursor][0], 20, 0, null, false) +
							(items[cursor][1]*GameCanvas.lookupValue(canvas.itemTable, items[cursor][0], 21, 0, null, false));
							if (game.player.totalGems < gemPrice) {
								if (game.offerFlags[2] == 0) {
									game.offerFlags[2] = 1;
									if (game.tryPurchase(2,1)) {
										game.player.totalGems+=500;
										break;
									}
								}
								Dialogs.get(game).show(game.labels[17]+game.labels[51]+game.labels[76]+game.labels[29]+gemPrice+game.labels[76]+game.labels[84]+game.labels[17]+game.labels[85]+game.labels[28],null,2);
								break;
							}
							// level up the item
							game.player.totalCoins -= price;
							game.player.totalGems -= gemPrice;
							boolean equipped = false;
							// Equipped slots are searched first for the same id and level; the
							// effects are removed, the level raised and the effects applied again
							// so stats match the new level.
							for (int i=0;i<game.player.slotTable.length;i++) {
								if (game.player.slotTable[i][0]==items[cursor][0] && game.player.slotTable[i][1]==items[cursor][1]) { // remove old effect and increase level
									game.player.applyItemEffects(game.player.slotTable[i][0], game.player.slotTable[i][1], game.player.slotTable[i][3], -1);
									game.player.slotTable[i][1]++;
									game.player.applyItemEffects(game.player.slotTable[i][0], game.player.slotTable[i][1], game.player.slotTable[i][3], 1);
									equipped = true;
									break;
								}
							}
							if (!equipped) { // otherwise raise the level in the inventory
								// Only when no equipped slot matched is the first bag row with the
								// same id and level raised, changing that byte array where it lies
								// in the vector.
								for (int i=0;i<game.player.items.size();i++) {
									byte[] row = (byte[])game.player.items.elementAt(i);
									if (row[0]==items[cursor][0] && row[1]==items[cursor][1]) {
										row[1]++;
										break;
									}
								}
							}
							// Only the id is compared, so the level does not matter for calling
							// unlockAvailable.
							if(items[cursor][0]==game.player.slotTable[0][0]){
								// the item in the first slot was upgraded
								game.player.unlockAvailable(game.player.slotTable[0]);
							}
							Dialogs.get(game).show(game.labels[31]+game.labels[28]+game.labels[53],null,2);
						} else {
							Dialogs.get(game).show(game.labels[31]+game.labels[42],null,2);
						}
						break;
					}
					// Every tab action ends here, failed or offered purchases included, rebuilding
					// rows and returning to the item list.
					setPage(tab+1);
					rows = buildRows();
					state=1;
					break;
				}
				case 1: // View item details
					state = 3;
					// Details use argument 2 on the sell tab and 1 otherwise, matching the
					// getPrice arguments for selling and buying.
					prepareItem(items[cursor], (tab==1 ? 2 : 1));
					bounds[6][0] = (short)canvas.measureLines(pages, null);
					break;
				}
			break;
			case 3: // Item details
				state = 1;
				break;
			}
			canvas.resetInput();
			break;
		}
		// Closing from categories returns before this, so lastKey and the dirtyFlags bit are not
		// set then.
		lastKey = (byte)previousKey;
		game.dirtyFlags |= 1;
	}
}
