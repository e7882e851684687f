/*
 * Lists skills beside a detail panel and drives states 0 (list), 1 (action prompt) and 2
 * (scrolling details). collectSkills fills skills and buildSkillRows turns it into rows, and both
 * run again after each learn or upgrade attempt so shown levels and prices stay current. Prices
 * come from canvas.skillTable, and a paid upgrade raises the level kept in player.slots.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Skills menu: learning and upgrading the skills, showing their
// details and assigning them to hotkeys.
public final class ItemMenu extends Menu {

	public ItemMenu(Game game, int screen) {
		super(game, screen);
		// list area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 2);
		bounds[1][0] = rect[0]; bounds[1][1] = rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 3);
		bounds[1][2] = (short)(rect[0]-bounds[1][0]); bounds[1][3] = (short)(rect[1]-bounds[1][1]);

		// detail area
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 4);
		bounds[2][0] = rect[0]; bounds[2][1] = rect[1];
		rect = canvas.getAnchor(null, canvas.iconSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, screen, 5);
		bounds[2][2] = (short)(rect[0]-bounds[2][0]); bounds[2][3] = (short)(rect[1]-bounds[2][1]);

		// Build the list of skills
		collectSkills();
		rows = buildSkillRows();
		text = canvas.wrapText(game.labels[39],bounds[2][2]-20,false,0,true);
	}

	final void paint(Graphics g, int dirty) {
		// draw background
		drawBackground(g, dirty);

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
				moveCursor(command);
				break;
			case 2:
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
		case Canvas.KEY_NUM5:
			switch (state) {
			case 0: // open the action prompt for the selected skill
				// Field 4 is the skill index used with skillTable and player.slots; a negative one
				// marks a row with no skill.
				if (skills[cursor][4] >= 0) {
					state = 1;
					// Kind 9 offers learn or upgrade only when field 0 is not 2 and the level in
					// field 1 is 1 to 9; every other skill, level 0 and 10 included, gets the
					// plain kind 1.
					promptKind = (byte)((skills[cursor][0]!=2&&(skills[cursor][1]>0&&skills[cursor][1]<10)) ? 9 : 1);
					promptCursor = 0;
				}
				break;
			case 1: switch (promptCursor) {
				case 0:
					if (promptKind == 9) { // Learn or upgrade
						// Coin price is column 9 plus level times column 10, so base 200 and step
						// 100 at level 3 gives 500.
						int price = GameCanvas.lookupValue(canvas.skillTable, skills[cursor][4], 9, 0, null, false) + (skills[cursor][1]*GameCanvas.lookupValue(canvas.skillTable, skills[cursor][4], 10, 0, null, false));
						if (game.player.totalCoins < price) {
							// The coin offer runs only while offerFlags[1] is 0 and the flag is
							// set before asking, so it comes once; on success 10000 coins are
							// added and the break leaves the prompt open, charging nothing.
							if (game.offerFlags[1] == 0) {
								game.offerFlags[1] = 1;
								if (game.tryPurchase(1,1)) {
									game.player.totalCoins+=10000;
									break;
								}
							}
							Dialogs.get(game).show(game.labels[15]+game.labels[51]+game.labels[76]+game.labels[29]+price+game.labels[76]+game.labels[84]+game.labels[15]+game.labels[85]+game.labels[28],null,2);
						} else {
							// Gems follow the same pattern with columns 11 and 12 and
							// offerFlags[2], adding 500 on success.
							int gemPrice = GameCanvas.lookupValue(canvas.skillTable, skills[cursor][4], 11, 0, null, false) + (skills[cursor][1]*GameCanvas.lookupValue(canvas.skillTable, skills[cursor][4], 12, 0, null, false));
							if (game.player.totalGems < gemPrice) {
								if (game.offerFlags[2] == 0) {
									game.offerFlags[2] = 1;
									if (game.tryPurchase(2,1)) {
										game.player.totalGems+=500;
										break;
									}
								}
								Dialogs.get(game).show(game.labels[17]+game.labels[51]+game.labels[76]+game.labels[29]+gemPrice+game.labels[76]+game.labels[84]+game.labels[17]+game.labels[85]+game.labels[28],null,2);
							}
							else {
								// Both currencies are charged only after both checks pass.
								game.player.totalCoins -= price;
								game.player.totalGems -= gemPrice;
								game.player.slots[skills[cursor][4]][1]++;
								game.player.applyPassive(skills[cursor][4]);
								Dialogs.get(game).show(game.labels[32]+game.labels[28]+game.labels[53],null,2);
							}
						}
						// Rebuild the list of skills
						collectSkills();
						rows = buildSkillRows();
						state = 0;
						break;
					}
					// otherwise show the skill details
				case 1:
					state = 2;
					prepareSkill(skills[cursor]);
					// bounds[6][0] keeps the line count measured from the prepared pages.
					bounds[6][0] = (short)canvas.measureLines(pages, null);
					break;
				}
				break;
			case 2: // Showing skill details
				state = 0;
			break;
			}
			canvas.resetInput();
			break;
		case Canvas.KEY_POUND : // Hotkey slot 4
		case Canvas.KEY_STAR : // Hotkey slot 2
		case Canvas.KEY_NUM0 : // Hotkey slot 3
			if (state==0) {
				if (skills[cursor][1] > 0) {
					if (skills[cursor][0]!=1) {
						// The three keys map to hotkey slots 4, 2 and 3; the starting 2 is only a
						// default for the switch.
						int slot = 2;
						switch (command) {
						case Canvas.KEY_POUND : slot = 4; break;
						case Canvas.KEY_STAR : slot = 2; break;
						case Canvas.KEY_NUM0 : slot = 3; break;
						}
						game.player.hotkeys[slot] = skills[cursor][4];
						Dialogs.get(game).show(game.labels[72]+game.labels[73]+game.labels[53],null,2);
					} else // a passive skill cannot be assigned
						Dialogs.get(game).show(game.labels[74]+game.labels[32]+game.labels[75]+game.labels[72]+game.labels[73],null,2);
				} else // the skill is not learned yet
					Dialogs.get(game).show(game.labels[74]+game.labels[32]+game.labels[65],null,2);
			}
			canvas.resetInput();
			break;
		}
		// lastKey and the dirtyFlags bit are set after every command except closing from the list,
		// which returns first.
		lastKey = (byte)previousKey;
		game.dirtyFlags |= 1;
	}
}
