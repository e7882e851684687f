/*
 * Runs the player's hero during play. It turns key codes into turning, walking, attacks, card use
 * and skill casts, times skill cooldowns by wall-clock milliseconds, and adds experience, gold,
 * coins and gems from defeated foes. Status text lives in the messages Vector as text and info
 * pairs: addMessage appends them, onEvent scrolls and fades them each frame, and drawHud paints
 * those inside a 30-pixel band along with gauges, card frames and cooldown arcs. The hotkeys array
 * starts null, and setUpNewHero creates it before onEvent, drawHud or pauseTimers index it.
 * pauseTimers(true) and pauseTimers(false) work as a pair over the cooldown stamps.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Actor {
		
		/**
		 * Indexed by skill slot id, which reaches 14 in setUpNewHero. Column 0 holds the cooldown
		 * start time in milliseconds, and column 1 holds the elapsed time frozen while paused.
		 */
		private long[][] cooldownStamps = new long[15][2]; //Used to track elapsed cooldown time
		
		/**
		 * Card hotkeys hold card ids from 100 up, skill hotkeys hold slot indexes, and -1 marks an
		 * empty hotkey.
		 */
		protected byte[] hotkeys, hitCounts = new byte[2]; //Hotkeys: cards on 1 and 3, skills on *, 0 and #; hits: the hero's combo, the foes' blows

		/**
		 * Only read in attack state 5, where one held press advances state[12] once and then
		 * clears this flag.
		 */
		protected boolean keyHeld;
    
		/**
		 * Only index 0 is used, by tapCount.
		 */
		private long[] lastTapTimes = new long[2];
		
		protected byte popupTimer = -1; //Frame counter for the bonus popup, -1 while hidden
		
		/**
		 * Each element is its own byte[4] row made by addToBag, so equal items are not stacked.
		 */
		protected Vector items = new Vector();

		protected byte[][] slotTable = new byte[5][4];
		/**
		 * Rows are indexed by card id minus 100, so the 8 rows cover ids 100 to 107.
		 */
		protected byte[][] cardTable = new byte[8][4];
		protected byte handLimit = 10, deckLimit = 10, bagCount = 0, maxHand = 5, activeCard = 0;
		/* Card rows - 0: card ID, 2: count, 3: type
		   Item rows - 0: item ID, 1: level, 2: count, 3: kind from the item table */


//Current XP and XP needed for the next level
    protected int xpState[] = {0, 60};

    /**
     * Elements alternate between a String and an int[2] {y, shade}, and each pair is always added
     * and removed together.
     */
    private Vector messages;
		private GameCanvas renderer;

		protected int totalGold, totalCoins, totalGems;
    
//Percentage bonuses applied to kill rewards
		private int goldPercent, rewardPercent;
		
		protected short[] targetHealth = new short[2];
		
		protected byte targetTimer = 0;
		
		/**
		 * hotkeys is not created here; setUpNewHero does that.
		 */
		public BattleScreen(Game game) {

			super(game);

			renderer = game.canvas;
	
			messages = new Vector();
		
			init(true);
		}
		
		/**
		 * At state[5] of 60 or more no XP is added. Otherwise one call may cross several
		 * thresholds. Each pass subtracts the threshold and sets the next one, e.g. state[5] 1
		 * gives 30*2*3 = 180. refreshStats is passed state[5] + 1.
		 */
		final void gainExperience(int xpGain) {
			
			if (state[5] >= 60) {
				
				addMessage(game.labels[42]);
			
				return;
			}
			
			xpState[0] += xpGain;
			
			while (xpState[0] >= xpState[1]) {
				
				// The first time the threshold is reached at 20 or above, offer 11 is marked as
				// shown and a purchase is tried. Only a value of 2 lets levelling go on.
				if (state[5] >= 20 && game.offerFlags[11] == 0) {
					
					game.offerFlags[11] = 1;
					
					if (game.tryPurchase(11, 1)) game.offerFlags[11] = 2;
				}
				
				if (state[5] < 20 || game.offerFlags[11] >= 2) {
					
					// At 59 the level still rises, but XP is held one short of the current
					// threshold, which ends the loop.
					if (state[5] == 59)
						xpState[0] = xpState[1] - 1;
					else {							
						xpState[0] -= xpState[1];
					
						if (state[5] < 18)
							xpState[1] = 30 * (state[5] + 1) * (state[5] + 2);
						else if (state[5] == 18)
							xpState[1] = (state[5] + 33) * (state[5] + 1) * (state[5] + 2);
						else
							xpState[1] = 33 * (state[5] + 1) * (state[5] + 2);
					}
			
					refreshStats(state[5] + 1, game.heroClass, true);
					
					addMessage(game.labels[43] + state[5] + game.labels[44]);
				} else xpState[0] = xpState[1] - 1;
			}
		}

		final void setUpNewHero() { //Sets up a fresh character
	
			hotkeys = new byte[5];
			targetHealth = new short[2];
		
			// Stores the class one-based.
			state[13] = (byte) (game.heroClass + 1);
		
			refreshStats(1, game.heroClass, false);
	
			// Resets every offer flag to 0, so each one-time offer can be shown again.
			game.offerFlags = new byte[18];
		
			// The starter deck is card 100 with a count of 5, stored in row 0.
			cardTable[0][0] = 100;
			cardTable[0][1] = 0;
			cardTable[0][2] = 5;
			cardTable[0][3] = 9;
		
			bagCount = 1;
		
			// slotTable[0] acts as the weapon, and its column 1 is the unlock level.
			unlockAvailable(slotTable[0]);
		
			hotkeys[0] = cardTable[0][0];
		
			hotkeys[1] = hotkeys[2] = hotkeys[3] = hotkeys[4] = -1;		
	
			// Takes the lowest unlocked of slots 5 and 6. Classes 0 and 1 then override it with
			// their own range below, and other classes keep this choice.
			for (int i = 5; i <= 6; i++) {
				
				if (slots[i][1] > 0) {
					
					hotkeys[2] = (byte) i;
					
					break;
				}
			}

			switch (game.heroClass) {
			
				case 0:
//Equip the highest unlocked skill of this class
					for (int i = 10; i >= 7; i--) {

						if (slots[i][1] > 0) {
							
							hotkeys[2] = (byte) i;
							
							break;
						}
					}
				
				break;
			
				case 1:
//Equip the highest unlocked skill of this class
					for (int i = 14; i >= 11; i--) {

						if (slots[i][1] > 0) {
							
							hotkeys[2] = (byte) i;
							
							break;
						}
					}
				
				break;
			}
		}
	
		/**
		 * Raises each locked slot (level 0) to level 1 once skillTable column 2, read as a signed
		 * byte, is at or below weapon[1]. Its passive bonus is then applied.
		 */
		final void unlockAvailable(byte[] weapon) {
			
			for (int i = 0; i < slots.length; i++) {
				
				if (slots[i][1] == 0 && (byte) GameCanvas.lookupValue(game.canvas.skillTable, i, 2, 0, null, false) <= weapon[1]) {					
					slots[i][1]++;	
					applyPassive(i);
				}
			}
		}
	
		/**
		 * Only slots 0 to 4 are passive, and locked ones add nothing. The bonus is skillTable
		 * column 8, plus slots[i][5] while the level is exactly 1. Slot 2 raises stats[5] and slot
		 * 4 raises stats[6], which cap stats[3] and stats[4].
		 */
		final void applyPassive(int i) { //Applies stat boosts from passive skills to the player
			
			if (i > 4) return;
			
			if (slots[i][1] <= 0) return;
			
			int added = (byte) GameCanvas.lookupValue(game.canvas.skillTable, i, 8, 0, null, false);
			
			if (slots[i][1] == 1) added += slots[i][5];
			
			switch (i) {
				
				case 0: stats[7] += added; break;
				
				case 1: stats[9] += added; break;

				case 2: stats[5] += added; break;
				
				case 3: stats[8] += added; break;
				
				case 4: stats[6] += added; break;
			}
		}
		
		final void resetAction() {
			
			game.busy = false;
			
			// Also clears the paused times in column 1. slots[][4] is not reset, so a skill still
			// cooling sees a start time of 0, and onEvent marks it ready on the next frame.
			cooldownStamps = new long[15][2];
			
//Refill current values to their maximums
			stats[3] = stats[5];
			stats[4] = stats[6];
			
			popups.removeAllElements();
			
			// Restores state[21] and state[22] from their saved copies, then puts the hero into
			// action 0 in the current facing.
			state[43] = 0;

			state[21] = state[31];
			state[22] = state[32];
						
			setAction(state[9], state[11], 0);
		
			// At state[5] 1 in area 14, the hero returns to the cell in state[2] and state[3].
			// Elsewhere purchase 17 is tried on each call and does the same on success; otherwise
			// the hero is teleported to the town area.
			if (state[5] == 1 && game.valueAt(2, 0, false) == 14) {
				
				state[0] = state[2];
				state[1] = state[3];
				
				game.cellToPixel(state[2], state[3], stats);
			} else if (game.tryPurchase(17, 1)) {
				
				state[0] = state[2]; state[1] = state[3];
				
				game.cellToPixel(state[2], state[3], stats);
		} else game.monsterAi.teleport(game.townArea, 0, 0, 0);
		}
		
		/**
		 * Rewards are scaled in order: combo, then goldPercent on gold only, then rewardPercent on
		 * coins and gems. Integer division rounds each step down.
		 */
		final void gainRewards(Actor foe) {

//Add the foe's rewards to our totals
			int kExp = foe.stats[11], kGold = foe.stats[12], kCoins = foe.stats[13], kGems = foe.stats[14];
			
			byte comboBonus;
			
			// Each 10 combo hits add 10%. For example, hitCounts[0] 25 gives a bonus of 2, so 50
			// gold becomes 50 + 50*2/10 = 60, while 7 gold becomes 7 + 0 = 7.
			if ((comboBonus = (byte) (hitCounts[0] / 10)) > 0) {
				kGold += kGold * comboBonus / 10;
				kExp += kExp * comboBonus / 10;
				kCoins += kCoins * comboBonus / 10;
				kGems += kGems * comboBonus / 10;
			}
			
			if (goldPercent > 0) kGold += kGold * goldPercent / 100;

			if (rewardPercent > 0) {			
				kCoins += kCoins * rewardPercent / 100;
				kGems += kGems * rewardPercent / 100;
			}
			
			// Tripled once offer 10 has reached state 2.
			int xpGain = kExp * (game.offerFlags[10] >= 2 ? 3 : 1);

			gainExperience(xpGain);
			
			totalGold += kGold;
			
			totalCoins += kCoins;
			
			totalGems += kGems;

			String resultText = "";
			
			// The shown XP is xpGain even when gainExperience refuses it at the cap. XP and gold
			// share one message, and coins and gems another, joined by labels[76].
			if (xpGain != 0)
				resultText = game.labels[14] + game.labels[46] + xpGain;
			
			if (kGold != 0) {

				if (xpGain == 0)
					resultText = game.labels[21] + game.labels[46] + kGold;
				else 
					resultText += game.labels[76] + game.labels[21] + game.labels[46] + kGold;
			}
			
			if (resultText.length() != 0) addMessage(resultText);

			resultText = "";
			
			if (kCoins != 0) resultText = game.labels[15] + game.labels[46] + kCoins;

			if (kGems != 0) {
			
				if (kCoins == 0)
					resultText = game.labels[17] + game.labels[46] + kGems;
				else
					resultText += game.labels[76] + game.labels[17] + game.labels[46] + kGems;
			}
			
			if (resultText.length() != 0) addMessage(resultText);
		}
		
		/**
		 * Ids of 100 and up are cards, stored as counts in cardTable. Lower ids are items, each
		 * appended as a new row. A false result means nothing was added.
		 */
		final boolean addToBag(int id, int level, int unused) {

			// A one-element array, so lookupValue can hand back the name text in name[0].
			String[] name = { "" };

			if (id >= 100) { //Cards
			
				// Going over the hand limit shows offer 13 once, only while game.player.handLimit
				// is still 10. Buying raises it to 40 and the card is stored; otherwise labels[64]
				// is shown.
				if (cardTable[id - 100][2] + 1 > handLimit) {
			
					if (game.offerFlags[13] == 0 && game.player.handLimit == 10) { //Offer a higher limit
				
						game.offerFlags[13] = 1;
					
						if (game.tryPurchase(13, 1)) {
					
							game.player.handLimit = 40;
					
							if (game.encounterHandler.adjustBagCount(id, 9, 1, false)) {
								
								cardTable[id - 100][0] = (byte) id;
								cardTable[id - 100][1] = 0;
								cardTable[id - 100][2]++;
								cardTable[id - 100][3] = 9;
						
								GameCanvas.lookupValue(game.canvas.cardInfoTable, id - 100, 0, 0, name, false);
						
								addMessage(name[0] + "+" + 1);
						
								return true;
							} else {
								
								// A refused bag change shows offer 12 once while deckLimit is 10.
								// Even when bought, this card or item is not added and false is
								// returned.
								if (game.offerFlags[12] == 0 && game.player.deckLimit == 10) {
									game.offerFlags[12] = 1;
									if (game.tryPurchase(12, 1)) { game.player.deckLimit = 40; return false; }
								}
						
								addMessage(game.labels[40]); return false;
							}
						}
					}
				
					addMessage(game.labels[64]); return false;
				}
			
				if (game.encounterHandler.adjustBagCount(id, 9, 1, false)) {

					cardTable[id - 100][0] = (byte) id;
					cardTable[id - 100][1] = 0;
					cardTable[id - 100][2]++;
					cardTable[id - 100][3] = 9;
				
					GameCanvas.lookupValue(game.canvas.cardInfoTable, id - 100, 0, 0, name, false);
				
					addMessage(name[0] + "+" + 1);
				
					return true;
				} else {
					
					if (game.offerFlags[12] == 0 && game.player.deckLimit == 10) {
						game.offerFlags[12] = 1;
						if (game.tryPurchase(12, 1)) { game.player.deckLimit = 40; return false; }
					}

					addMessage(game.labels[40]); return false;
				}
			} else {
			
				if (game.encounterHandler.adjustBagCount(id, 1, 1, false)) {
			
					GameCanvas.lookupValue(game.canvas.itemTable, id, 0, 0, name, false);
			
					byte[] row;
			
					(row = new byte[4])[0] = (byte) id;
					row[1] = (byte) level;
					row[2] = 1;
					// Column 3 takes the kind from itemTable column 1.
					row[3] = (byte) GameCanvas.lookupValue(renderer.itemTable, id, 1, 0, null, false);
			
					items.addElement(row); addMessage(name[0] + "+" + 1);
			
					return true;
				} else {
					
					if (game.offerFlags[12] == 0 && game.player.deckLimit == 10) {
						game.offerFlags[12] = 1;
						if (game.tryPurchase(12, 1)) { game.player.deckLimit = 40; return false; }
					}
					
					addMessage(game.labels[40]); return false;
				}
			}
		}

		final void addMessage(String text) { //Used to show status messages on the field
			
//Nothing is added while the last message is texts[64] or texts[40]
			if (messages.size() > 1 && (game.labels[64].equals(messages.elementAt(messages.size() - 2).toString()) || game.labels[40].equals(messages.elementAt(messages.size() - 2).toString())))
				return;
				
			int[] info;
			
			(info = new int[2])[0] = GameCanvas.screenHeight - 30 + messages.size() / 2 * renderer.fontHeight;
			// Kept only until onEvent moves the message into the band and replaces it with a 0 to
			// 255 shade.
			info[1] = 0xFFFFFF;
			
			messages.addElement(text); //Text
			messages.addElement(info); //Anchor Y, tone
		}
		
		/**
		 * Card rows give percentages in columns 3 and 4. These are added to stats[3] and stats[4]
		 * from their maxima stats[5] and stats[6], capped. For example, 25% of a 200 maximum adds
		 * 50.
		 */
		final void recoverHealth(int id) {
			
			id -= 100;
			
			for (int i = 0; i < 2; i++) {
			
				byte percent = (byte) GameCanvas.lookupValue(game.canvas.cardInfoTable, id, 3 + i, 0, null, false);
				
				stats[3 + i] += stats[5 + i] * percent / 100;
				
				if (stats[3 + i] > stats[5 + i]) stats[3 + i] = stats[5 + i];
			}
		}
		
		/**
		 * Called with key 0 for a plain frame, which only advances timers and messages and may
		 * return an animating hero to action 0. Other keys are ignored during actions 2 to 4 or
		 * while state[47] is positive.
		 */
		final void onEvent(int key, boolean animated) {
		
//Count down the frames the last target's health stays known
			if (targetTimer > 0)
				targetTimer--;

//Mark skills whose cooldown has run out as ready
			for (int i = 2; i <= 4; i++) {

				// Column 2 is the cooldown in seconds, and column 4 reaches it when the skill is
				// ready. For example, a 3-second skill is ready 3000 ms after its stamp.
				if (hotkeys[i] < 0 || slots[hotkeys[i]][4] >= slots[hotkeys[i]][2]) continue;
			
				if (System.currentTimeMillis() - cooldownStamps[hotkeys[i]][0] >= slots[hotkeys[i]][2] * 1000) slots[hotkeys[i]][4] = slots[hotkeys[i]][2];
			}

/* Scroll messages upwards while fading them out, and drop those past the band */				
			int anchorY = GameCanvas.screenHeight - 30 - 30;

			for (int i = 0; i < messages.size() / 2; i++) {
				
				game.dirtyFlags |= 0x01;
				
				int[] xy = (int[]) messages.elementAt((i << 1) + 1);
				
				if (xy[0] > anchorY) {
					xy[0] -= 2;

					// Each frame moves a message up 2 pixels. Inside the band the shade falls from
					// 255 at the bottom edge to 0 at the top, e.g. 15 pixels above the top gives
					// 255*15/30 = 127.
					if (xy[0] < GameCanvas.screenHeight - 30) xy[1] = 255 * (xy[0] - anchorY) / 30;
				} else {
					
					// Both removals use the same index because the first shifts the info array
					// down. i-- keeps the next pair from being skipped.
					messages.removeElementAt(i << 1);
					
					messages.removeElementAt(i-- << 1);
				}
			}
			
			if (key == 0) {
			
				game.dirtyFlags |= 0x01;
		
				if (animated && state[10] != 0) setAction(state[9], state[11], 0);

				return;
			}
		
			if (state[10] == 2 || state[10] == 3 || state[10] == 4 || state[47] > 0) return;

			int newDirection = -1;

			// Negative codes are game actions and numeric keys match them. Direction 0 is down, 1
			// right, 2 up and 3 left, and only idle or walking heroes may turn.
			switch (key) {
			
				case -3:
				case Canvas.KEY_NUM4:
					if (!isIdleOrWalking(state[10])) return;
					newDirection = 3;
				break;
	
				case -1:
				case Canvas.KEY_NUM2:
					if (!isIdleOrWalking(state[10])) return;
					newDirection = 2;
				break;
	
				case -4:
				case Canvas.KEY_NUM6:
					if (!isIdleOrWalking(state[10])) return;
					newDirection = 1;
				break;
		
				case -2:
				case Canvas.KEY_NUM8:
					if (!isIdleOrWalking(state[10])) return;
					newDirection = 0;
				break;
		
				case -5:
				case Canvas.KEY_NUM5:
					// In town canAct is false, so the fire key does nothing there.
					if (canAct()) {
												
						switch (state[10]) {
						
							case 0: case 1: state[12] = 0; state[42] = 0; setAction(state[9], state[11], 5); break;
							
							// During attack state 5, within the last 4 steps of the current path,
							// a held key moves state[12] on. It wraps past 3 back to 0.
							case 5: if (state[6] > paths[state[7]].length - 4) { if (keyHeld) { state[12]++; keyHeld = false; } if (state[12] > 3) state[12] = 0; } break;
						}
				
						game.dirtyFlags |= 0x01;
					}
					
					renderer.resetInput();
				break;
		
				case Canvas.KEY_NUM1: //Use the card in slot 0
				
					// Cards are ids of 100 and up, so this test also skips the -1 empty hotkey.
					if (hotkeys[0] > 0) {
				
						recoverHealth(hotkeys[0]);
					
						game.encounterHandler.adjustBagCount(hotkeys[0], 9, -1, false);
				
						cardTable[hotkeys[0] - 100][2]--;
				
						setAction(state[9], state[11], 7);

						// The count is read through hotkeys[0] before the hotkey is cleared, so
						// this order must stay.
						if (cardTable[hotkeys[0] - 100][2] <= 0) hotkeys[0] = -1;
					}
				
					game.dirtyFlags |= 0x01;
					renderer.resetInput();					
					
				break;
				
				case Canvas.KEY_NUM3: //Use the card in slot 1
					if (hotkeys[1] > 0) {
				
						recoverHealth(hotkeys[1]);
					
						game.encounterHandler.adjustBagCount(hotkeys[1], 9, -1, false);
				
						cardTable[hotkeys[1] - 100][2]--;
				
						setAction(state[9], state[11], 7);
				
						if (cardTable[hotkeys[1] - 100][2] <= 0) hotkeys[1] = -1;
					}
				
					game.dirtyFlags |= 0x01;
					renderer.resetInput();
				break;
				
				case Canvas.KEY_POUND: //Skill in slot 4
					if (hotkeys[4] >= 0) {
				
						// A skill fires only when ready and affordable. Its cost is taken and the
						// cooldown restarted only if castSkill reports success.
						if (slots[hotkeys[4]][4] >= slots[hotkeys[4]][2] && stats[4] >= skillCost(hotkeys[4])) {
				
							if (game.encounterHandler.castSkill(this, hotkeys[4], state[9], state[11])) {
				
								stats[4] -= skillCost(hotkeys[4]);
								
								state[44] = hotkeys[4];
								
								cooldownStamps[hotkeys[4]][0] = System.currentTimeMillis();
								slots[hotkeys[4]][4] = 0;
							}
						}
					}
				
					game.dirtyFlags |= 0x01;
					renderer.resetInput();
				break;

				case Canvas.KEY_STAR: //Skill in slot 2
					if (hotkeys[2] >= 0) {
				
						if (slots[hotkeys[2]][4] >= slots[hotkeys[2]][2] && stats[4] >= skillCost(hotkeys[2])) {
				
							if (game.encounterHandler.castSkill(this, hotkeys[2], state[9], state[11])) {
				
								stats[4] -= skillCost(hotkeys[2]);
								
								state[44] = hotkeys[2];
								
								cooldownStamps[hotkeys[2]][0] = System.currentTimeMillis();
								slots[hotkeys[2]][4] = 0;
							}
						}
					}
				
					game.dirtyFlags |= 0x01;
					renderer.resetInput();
				break;

				case Canvas.KEY_NUM0: //Skill in slot 3
					if (hotkeys[3] >= 0) {
				
						if (slots[hotkeys[3]][4] >= slots[hotkeys[3]][2] && stats[4] >= skillCost(hotkeys[3])) {
				
							if (game.encounterHandler.castSkill(this, hotkeys[3], state[9], state[11])) {
				
								stats[4] -= skillCost(hotkeys[3]);
								
								state[44] = hotkeys[3];
								
								cooldownStamps[hotkeys[3]][0] = System.currentTimeMillis();
								slots[hotkeys[3]][4] = 0;
							}
						}
					}
				
					game.dirtyFlags |= 0x01;
					renderer.resetInput();
				break;

				case Canvas.KEY_NUM7:
					renderer.resetInput();
				break;
				
				case Canvas.KEY_NUM9:
					renderer.resetInput();
				break;
			}
		
			if (newDirection >= 0) {
			
				// A new direction only turns the hero and keeps the current action. A repeat press
				// of the same direction starts walking from path step 1. Left and right store
				// their direction as the second value, and up and down keep state[11].
				if (state[9] != newDirection)
					setAction(newDirection, (newDirection % 2 == 0 ? state[11] : newDirection), state[10]);
				else if (state[10] != 1) {

					setAction(newDirection, (newDirection % 2 == 0 ? state[11] : newDirection), 1);
					
					state[6] = 1;
													
					game.dirtyFlags |= 0x01;
				}
			}
		}
	
		private static boolean isIdleOrWalking(byte action) { //True only for action states 0 and 1
			
			if (action == 0 || action == 1) return true;
			return false;
		}
	
		final void drawHud(Graphics g) {
	
			// Nothing is drawn before paths is set.
			if (paths == null) return;

//HUD frame
			renderer.drawVectorSprite(g, renderer.hudSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, -1, null);
			
//Gauge bars for stats[3] and stats[4]
			int barX = 49 * stats[3] / stats[5];
			g.setColor(0x0);
			g.fillRect(game.hudLayout[4][0] - 48 + barX, game.hudLayout[4][1], 49 - barX, 2);
			
			barX = 49 * stats[4] / stats[6];
			g.setColor(0x0);
			g.fillRect(game.hudLayout[6][0] - 48 + barX, game.hudLayout[6][1], 49 - barX, 2);

//Bonus popup
			if (popupTimer >= 0) {
				renderer.drawVectorSprite(g, renderer.hudSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 32, -1, null);
				// The sprite frame grows from 8 and is capped at 13. The popup lasts 45 frames,
				// then popupTimer returns to -1.
				game.canvas.drawText(g, renderer.hudSprites, game.hudLayout[14][0], game.hudLayout[14][1], 8 + popupTimer > 13 ? 13 : 8 + popupTimer, String.valueOf(hitCounts[0]), null);
				if (++popupTimer == 45) popupTimer = -1;
			}

//Card slot frames, chosen by card id
			for (int i = 0; i < 2; i++) {
			
			if (hotkeys[i] >= 0) {
				
				int borderOrnamentColor;
				
				switch (hotkeys[i]) {
					
					// Cards 100 to 102 use frame variant 3, 103 to 105 use variant 4, and all
					// others use variant 5.
					case 100: case 101: case 102: borderOrnamentColor = 3; break;
					
					case 103: case 104: case 105: borderOrnamentColor = 4; break;
					
					default: borderOrnamentColor = 5;
				}
			
				renderer.drawVectorSprite(g, renderer.hudSprites, game.hudLayout[7 + i][0] - 2, game.hudLayout[7 + i][1] - 2, 33, borderOrnamentColor, null); //Slot frame
			}
			}

			for (int i = 2; i <= 4; i++) {

				if (hotkeys[i] >= 0) {

					renderer.drawVectorSprite(g, game.canvas.hudSprites, game.hudLayout[7 + i][0], game.hudLayout[7 + i][1], 34, hotkeys[i], null); //Skill icon
					
					if (slots[hotkeys[i]][4] < slots[hotkeys[i]][2]) { //On cooldown?
						
						int angle;
						
						// While a Popup is open, the frozen elapsed time stored by pauseTimers is
						// used.
						if (Popup.current != -1)
							angle = (int) cooldownStamps[hotkeys[i]][1];
						else
							angle =	(int) (System.currentTimeMillis() - cooldownStamps[hotkeys[i]][0]);

						// The angle is the fraction of the cooldown elapsed, as degrees. For
						// example, 1 s into a 4 s cooldown gives 90, so a 270-degree arc is drawn
						// over the 12 by 12 icon.
						angle = angle * 360 / (slots[hotkeys[i]][2] * 1000);
						g.setClip(game.hudLayout[7 + i][0], game.hudLayout[7 + i][1], 12, 12);
						g.setColor(0x1e1e1e);
						g.fillArc(game.hudLayout[7 + i][0] - 3, game.hudLayout[7 + i][1] - 3, 17, 17, 95, 360 - angle); //Draw diminishing cooldown arc
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}
				}
			}
			
			g.setClip(0, GameCanvas.screenHeight - 30 - 30, GameCanvas.screenWidth, 30);
			
			for (int i = 0; i < messages.size() / 2; i++) { //Status messages
				
				int[] xy = (int[]) messages.elementAt((i << 1) + 1);
				
				if (xy[0] <= GameCanvas.screenHeight - 30) { //Only messages that have scrolled into the band
					String text = messages.elementAt(i << 1).toString();
				
					g.setColor(0); //Draw text shadow
					g.drawString(text, 4, xy[0] + 1, 0);

					// Level-up messages start with labels[43] and are drawn in red like
					// labels[80]. All other messages are yellow-green.
					if (text.equals(game.labels[80]) || text.startsWith(game.labels[43]))
						GameCanvas.setShade(g, 0xFF0000, xy[1]);
					else
						GameCanvas.setShade(g, 0xE5FF00, xy[1]);

					g.drawString(text, 3, xy[0], 0);
				}
			}

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			if (Popup.current == -1) renderer.drawDecorations(g, 4);
		}	
	
//Counts quick successive presses, each within two seconds of the previous one
		final byte tapCount(byte count, byte timePeriod) {
			
			// count wraps from 127 to a negative byte, and 0 is then returned.
			long timeElapsed = System.currentTimeMillis() - lastTapTimes[0];
			
			if (timeElapsed <= 2000)
				count++;
			else
				count = 1;
			
			lastTapTimes[0] = System.currentTimeMillis();
			
			if (count >= 0) return count;
			
			return 0;
		}
		
//False in the town
		final boolean canAct() {
			
			if (game.valueAt(2, 0, false) == game.townArea) return false;

			return true;
		}
		
		/**
		 * The cost is the column 5 base plus column 6 times the slot level. A negative total means
		 * a percentage of stats[6], e.g. -20 with stats[6] 150 costs 30.
		 */
		private short skillCost(int id) {
			
			short cost = (short) ((byte) GameCanvas.lookupValue(game.canvas.skillTable, id, 5, 0, null, false) + (byte) GameCanvas.lookupValue(game.canvas.skillTable, id, 6, 0, null, false) * slots[id][1]);
			
			if (cost < 0) cost = (short) (-cost * stats[6] / 100);
			
			return cost;
		}
		
		final void pauseTimers(boolean onOff) { //Pause/resume skill cooldown timers
			
			// Only skills on hotkeys 2 to 4 that are still cooling are touched. Resuming sets the
			// start time to now minus the frozen elapsed time, so paused time does not count.
			for (int i = 2; i <= 4; i++) {
			
				if (hotkeys[i] < 0 || slots[hotkeys[i]][4] >= slots[hotkeys[i]][2]) continue;
			
				if (onOff)
					cooldownStamps[hotkeys[i]][1] = System.currentTimeMillis() - cooldownStamps[hotkeys[i]][0];
				else
					cooldownStamps[hotkeys[i]][0] = System.currentTimeMillis() - cooldownStamps[hotkeys[i]][1];
			}
		}
	
		/**
		 * Ids outside 0 to 99 and actions of 9 or more are ignored. sign scales every bonus, so -1
		 * takes off the same amounts that +1 added.
		 */
		final void applyItemEffects(int id, int itemLevel, int action, int sign) {
			
			if (id < 0 || id >= 100 || action >= 9) return;
	
			short bonusValue;
			
			for (int i = 0; i < 7; i++) {

				// Each of the 7 bonuses is base (column 4+2i) plus per-level value (column 5+2i)
				// times itemLevel. For example, 5 + 2*3 gives 11.
				if ((bonusValue = (short) ((short) GameCanvas.lookupValue(game.canvas.itemTable, id, 4 + (i << 1), 0, null, false) + (short) GameCanvas.lookupValue(game.canvas.itemTable, id, 5 + (i << 1), 0, null, false) * itemLevel)) != 0) {

					switch (i) {
								
						// Lowering a maximum also caps the current value.
						case 0: stats[5] += bonusValue*sign; if (stats[3] > stats[5]) stats[3] = stats[5]; break;
									
						case 1: stats[6] += bonusValue*sign; if (stats[4] > stats[6]) stats[4] = stats[6]; break;

						case 2: stats[7] += bonusValue*sign; break;
									
						case 3: stats[8] += bonusValue*sign; break;
									
						case 4: stats[9] += bonusValue*sign; break;
									
						// These percentages are read by gainRewards: rewardPercent for coins and
						// gems, goldPercent for gold.
						case 5: rewardPercent += bonusValue*sign; break;
									
						case 6: goldPercent += bonusValue*sign; break;
					}
				}
			}
		}
}
