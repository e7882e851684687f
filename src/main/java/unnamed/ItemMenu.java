package unnamed;

import javax.microedition.lcdui.Graphics;

// Menu listing passive cards: buying and upgrading them, showing their
// details and assigning them to hotkeys.
public final class ItemMenu extends Menu {

	public ItemMenu(Game g, int s) {
		super(g, s);
		canvas = g.canvas;
		// list area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, s, 2);
		bounds[1][0] = (short)rect[0]; bounds[1][1] = (short)rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, s, 3);
		bounds[1][2] = (short)(rect[0]-bounds[1][0]); bounds[1][3] = (short)(rect[1]-bounds[1][1]);

		// detail area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, s, 4);
		bounds[2][0] = (short)rect[0]; bounds[2][1] = (short)rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, s, 5);
		bounds[2][2] = (short)(rect[0]-bounds[2][0]); bounds[2][3] = (short)(rect[1]-bounds[2][1]);

		// Build the list of cards
		collectItems();
		rows = buildItemRows();
		text = canvas.wrapText(game.strings[39],bounds[2][2]-20,false,0,true);
	}

	final void paint(Graphics g, int m) {
		// draw background
		drawBackground(g, m);

		drawList(g, rows, -1,-1, bounds[1][2], 20, 0, 0, bounds[1][3], true, canvas.tick);

		// draw the detail area
		canvas.drawPanel(g, bounds[2][0], bounds[2][1], bounds[2][2], bounds[2][3], 0, 1, 3, 0);

		drawTextBlock(g, text, bounds[2]);

		switch (state) {
		case 1:
			drawPrompt(g);
			break;
		case 2:
			drawInfo(g);
			break;
		}

		canvas.drawDecorations(g, 3);
		game.dirty = 0;
	}

	final void handleCommand(int command, int del) {
		switch (command) {
		case -2:
		case -1:
		case 50:
		case 56:
			switch (state) {
			case 0:
				cursor = (byte)GameCanvas.clampIndex(cursor,rows.length,command,6);
				break;
			case 1:
				moveCursor(command);
				break;
			case 2:
				scroll = (byte)GameCanvas.clampIndex(scroll,pages.length+1-visibleRows,command,2);
				break;
			}
			canvas.resetInput();
			break;
		case -4:
		case 54:
			navigate(-4, del);
			canvas.resetInput();
			break;
		case -3:
		case 52:
			navigate(-3, del);
			canvas.resetInput();
			break;
		case -7:
			switch (state) {
			case 0:
				close();
				return;
			case 1:
			case 2:
				state = 0;
				canvas.resetInput();
				break;
			}
			break;
		case -6:
		case -5:
		case 53:
			switch (state) {
			case 0: // open the action prompt for the selected card
				if (passiveItems[cursor][4] >= 0) {
					state = 1;
					nextState = (byte)((passiveItems[cursor][0]!=2&&(passiveItems[cursor][1]>0&&passiveItems[cursor][1]<10)) ? 9 : 1);
					tickCounter = 0;
				}
				break;
			case 1: switch (tickCounter) {
				case 0:
					if (nextState == 9) { // Purchase or upgrade
						int price = GameCanvas.lookupValue(canvas.tileSprites, passiveItems[cursor][4], 9, 0, null, false) + (passiveItems[cursor][1]*GameCanvas.lookupValue(canvas.tileSprites, passiveItems[cursor][4], 10, 0, null, false));
						if (game.battle.coins < price) {
							if (game.purchased[1] == 0) {
								game.purchased[1] = 1;
								if (game.tryPurchase(1,1)) {
									game.battle.coins+=10000;
									break;
								}
							}
							Dialogs.of(game).show(game.strings[15]+game.strings[51]+game.strings[76]+game.strings[29]+price+game.strings[76]+game.strings[84]+game.strings[15]+game.strings[85]+game.strings[28],null,2);
						} else {
							int gemPrice = GameCanvas.lookupValue(canvas.tileSprites, passiveItems[cursor][4], 11, 0, null, false) + (passiveItems[cursor][1]*GameCanvas.lookupValue(canvas.tileSprites, passiveItems[cursor][4], 12, 0, null, false));
							if (game.battle.gems < gemPrice) {
								if (game.purchased[2] == 0) {
									game.purchased[2] = 1;
									if (game.tryPurchase(2,1)) {
										game.battle.gems+=500;
										break;
									}
								}
								Dialogs.of(game).show(game.strings[17]+game.strings[51]+game.strings[76]+game.strings[29]+gemPrice+game.strings[76]+game.strings[84]+game.strings[17]+game.strings[85]+game.strings[28],null,2);
							}
							else {
								game.battle.coins -= price;
								game.battle.gems -= gemPrice;
								game.battle.counts[passiveItems[cursor][4]][1]++;
								game.battle.applyPassive(passiveItems[cursor][4]);
								Dialogs.of(game).show(game.strings[32]+game.strings[28]+game.strings[53],null,2);
							}
						}
						// Rebuild the list of cards
						collectItems();
						rows = buildItemRows();
						state = 0;
						break;
					}
					// otherwise show the card details
				case 1:
					state = 2;
					preparePassiveItem(passiveItems[cursor]);
					bounds[6][0] = (short)canvas.createSprite(spriteId, null);
					break;
				}
				break;
			case 2: // Showing Card Info 
				state = 0;
			break;
			}
			canvas.resetInput();
			break;
		case 35 : // Hotkey slot 4
		case 42 : // Hotkey slot 2
		case 48 : // Hotkey slot 3
			if (state==0) {
				if (passiveItems[cursor][1] > 0) {
					if (passiveItems[cursor][0]!=1) {
						int slot = 2;
						switch (command) {
						case 35 : slot = 4; break;
						case 42 : slot = 2; break;
						case 48 : slot = 3; break;
						}
						game.battle.hotkeys[slot] = passiveItems[cursor][4];
						Dialogs.of(game).show(game.strings[72]+game.strings[73]+game.strings[53],null,2);
					} else // this card type cannot be assigned
						Dialogs.of(game).show(game.strings[74]+game.strings[32]+game.strings[75]+game.strings[72]+game.strings[73],null,2);
				} else // the card is not owned yet
					Dialogs.of(game).show(game.strings[74]+game.strings[32]+game.strings[65],null,2);
			}
			canvas.resetInput();
			break;
		}
		lastKey = (byte)del;
		game.dirty |= 1;
	}
}
