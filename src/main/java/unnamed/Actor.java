/*
 * Actor keeps one game entity's position, animation and combat data in two parallel arrays:
 * `stats` holds shorts such as pixel position and combat values, and `state` holds bytes such as
 * cell, action, facing and frame. `init` must size these arrays before `place` or `load` runs.
 * After that, `setAction` maps an action code to an animation path and resets its frame. Each tick
 * `update` advances the frame, reads per-frame speed and boxes through `loadMoveData`, then runs
 * the current action's case, which can move the actor, call `applyAreaEffect`, spawn sprites or
 * return to idle. Shared state lives in `game`: its actor list, `player` and `stateMachine`.
 * `save` and `load` must keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {

	/**
	 * Index 0 and 1 hold the pixel position. Damage is subtracted from index 3; `refreshStats`
	 * refills it from 5 and refills 4 from 6. Indices 7 to 9 feed damage sums, and 10 holds the
	 * last damage taken. A short actor has 3 entries and a full one has 15.
	 */
	protected short[] stats;
	/**
	 * Index 0 and 1 are the current cell and 2 and 3 the start cell. Index 6 is the frame, 7 the
	 * animation path (negative means hidden), 8 the script id, 9 the direction, 10 the action, 11
	 * the facing and 13 the type. Full actors have 49 entries, short ones 14.
	 */
	protected byte[] state;
	/**
	 * Target action held while the transition action 9 plays; case 9 of `update` switches to it
	 * once that animation finishes.
	 */
	private byte savedAction;
	/**
	 * Counts ticks between frame advances, wraps at 126 and is zeroed on each advance, so
	 * `tickCounter == 0` marks the tick a new frame began.
	 */
	private byte tickCounter;
	protected Game game;
	private MonsterAi scheduler;
	private EncounterHandler spawner;
	protected boolean inView;
	/**
	 * One array of frame ids per animation path, indexed by `state[7]`. When null, the actor is
	 * treated as static: it is hidden by `setAction`, tested by cell in `updateVisibility`, and
	 * uses a fixed box in `intersects`.
	 */
	protected short[][] paths;
	/**
	 * Extra frames drawn by `drawWeapon` at the actor's position; when longer than the current
	 * path they also lengthen the animation cycle in `update`.
	 */
	private short[] weaponFrames;
	/**
	 * Bits 0-3 are the default frame delay, bits 4-9 the type, and bits 16-23 and 24-31 are passed
	 * to `game.findActorAt` for movement checks.
	 */
	protected int flags;
	protected byte[][] slots;
	/**
	 * Rows of five bytes built by `refreshStats`: a chance in percent, an action or skill id, then
	 * 0, 15 and 6.
	 */
	protected byte[][] attackPatterns;
	protected Vector actionQueue;
	/**
	 * Each entry is `{value, counter, 10}`; `update` raises the counter from 15 each tick and
	 * drops the entry once it has reached 19.
	 */
	protected Vector popups;
	/**
	 * Queue of `byte[]` waypoint cells walked in order during action 1; the first element is
	 * removed when reached.
	 */
	protected Vector pending;
	/**
	 * Multiplier on the frame delay of fighters. Only `loadMoveData` mode 0 sets it from frame
	 * data; `setAction` and every `loadMoveData` call reset it to 1 first.
	 */
	private byte speed;
	/**
	 * Hit box relative to the pixel position, filled by `loadMoveData` mode 1 and cleared at the
	 * start of every `loadMoveData` call.
	 */
	protected byte[] offset;
	/**
	 * Box used by `intersects` when another actor's hit box is tested against this one, filled by
	 * `loadMoveData` mode 2.
	 */
	protected byte[] targetOffset;
	protected short height;
	protected short width;
	protected boolean attacked;
	protected boolean moved;
	protected int animationId;
	/**
	 * True when `state` has more than 14 entries; `save` writes it first so `load` can size the
	 * arrays through `init` before reading them.
	 */
	private boolean fullState;

	/**
	 * Caches `game.monsterAi` and `game.encounterHandler`, so both must exist before any actor is
	 * created. `stats` and `state` stay null until `init` or `load` runs.
	 */
	public Actor(Game g) {
		game = g;
		scheduler = game.monsterAi;
		spawner = game.encounterHandler;
		pending = new Vector();
		offset = new byte[4];
		targetOffset = new byte[4];
		speed = 1;
	}

	/**
	 * A full actor gets 15 stats, 49 state bytes, 15 slot rows and the two queues. A short actor
	 * gets only 3 stats and 14 state bytes and has no `slots`, `actionQueue` or `popups`. Both
	 * start hidden with `state[7] = -1`.
	 */
	final void init(boolean full) {
		if (full) {
			slots = new byte[15][6];
			stats = new short[15];
			state = new byte[49];
			actionQueue = new Vector();
			popups = new Vector();
		} else {
			stats = new short[3];
			state = new byte[14];
		}
		state[7] = -1;
	}

	/**
	 * Returns true for a hidden actor or one in action 4. With `fightersOnly` set it also excludes
	 * types 15 and above, so only the types below 15 count as fighters.
	 */
	final boolean isInactive(boolean fightersOnly) {
		if (state[7] < 0 || state[10] == 4) {
			return true;
		}

		if (fightersOnly) {
			int type = (this.flags >> 4) & 0x3F;
			if (type >= 15) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds a box around the position `game.cellPos` returns and tests it against `rect`.
	 * Animated actors use `targetOffset` and never match while inactive. Static actors use half of
	 * `header[10]` and `header[11]` plus 2 on each side; for example, `header[10] = 16` gives
	 * -10..10.
	 */
	final boolean intersects(short[] rect) {
		int left = targetOffset[0];
		int top = targetOffset[1];
		int right = targetOffset[2];
		int bottom = targetOffset[3];

		if (paths == null) {
			left = -((game.header[10] >> 1) + 2);
			top = -((game.header[11] >> 1) + 2);
			right = (game.header[10] >> 1) + 2;
			bottom = (game.header[11] >> 1) + 2;
		} else {
			if (isInactive(false)) {
				return false;
			}
		}

		short[] cell = game.cellPos(stats[0], stats[1], null, false);
		return GameCanvas.intersectRect(rect, new short[] { (short) (cell[0] + left), (short) (cell[1] + top),
				(short) (cell[0] + right), (short) (cell[1] + bottom) });
	}

	/**
	 * Type 10 actors get transition actions. Starting to walk from another action plays action 10
	 * first, which `update` turns into 1 when it ends. Leaving action 1 plays action 9 and stores
	 * the real target in `savedAction`. Otherwise the animation path is `facing / 2` plus a base
	 * per action; for example, facing 3 with action 2 gives path 1 + 4 = 5.
	 */
	final void setAction(int direction, int facing, int action) {
		byte currentAction;

		if (state[13] == 10) {
			currentAction = state[10];
			if (currentAction != 1 && currentAction != 10 && action == 1) {
				action = 10;
			} else if (currentAction == 1 && action != 1) {
				savedAction = (byte) action;
				action = 9;
			}
		}

		state[9] = (byte) direction;
		state[10] = (byte) action;
		state[11] = (byte) facing;
		speed = 1;

		// Any action change releases the state machine's `busy` flag; actions 21 and 25 set it
		// again on each tick they run.
		if (game.stateMachine != null) {
			game.stateMachine.busy = false;
		}

		if (paths == null) {
			state[7] = -1;
			return;
		}

		switch (state[10]) {
		case 0:
		case 8:
			state[12] = 0;
			state[6] = 0;
			state[7] = (byte) (facing / 2);
			return;

		case 1: {
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 2);
			return;
		}

		case 2:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 4);
			return;

		case 3:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 6);
			return;

		case 4:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 8);
			return;

		// The path index also depends on `state[12]`, two paths per step. For the hero actor this
		// sets `player.keyHeld`, which case 5 of `update` checks when the animation ends.
		case 5:

			state[6] = 0;

			if (state[13] == game.heroClass + 1) {

				game.player.keyHeld = true;
				state[7] = (byte) (facing / 2 + 10 + (state[12] << 1));

			} else {

				state[7] = (byte) (facing / 2 + 10 + (state[12] << 1));
			}

		// Actions 5 and 6 end here; action 6 keeps the current path and frame unchanged.
		case 6:
			return;

		case 7:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 18);
			return;

		case 9:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 14);
			return;

		case 10:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 16);
			return;

		// Actions 11 to 15 leave the path and frame as they were.
		case 11:

		case 12:

		case 13:

		case 14:

		case 15:
			return;

		case 16:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 20);
			return;

		case 17:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 22);
			return;

		case 18:

		case 22:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 24);
			return;

		case 19:

		case 23:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 26);
			return;

		case 20:

		case 24:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 28);
			return;

		case 21:

		case 25:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 30);
			return;

		case 26:

		case 27:

		case 28:

		case 29:

		case 31:

		case 34:

		case 35:

		case 37:

		case 39:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 12);
			return;

		case 30:

		case 32:

		case 36:

		case 38:

		case 40:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 14);
			return;

		case 33:
			state[6] = 0;
			state[7] = (byte) (facing / 2 + 16);
			return;

		default:

			state[12] = 0;
			state[6] = 0;
			state[7] = (byte) (facing / 2);
			return;
		}
	}

	/**
	 * Only animated actors of type below 30 are affected. Without `levelUp` it sets the level and
	 * loads every combat value from template row `templateId` as base + per-level × level; for
	 * example, base 20, per-level 3 and level 10 give 50. The hero branch also fills the player's
	 * item and skill tables, and the other branch builds `attackPatterns`. With `levelUp` it adds
	 * one level's increments. Both paths, unless the level cap returns early, refill `stats[3]`
	 * and `stats[4]`.
	 */
	final void refreshStats(int level, int templateId, boolean levelUp) {

		if (paths == null) {
			return;
		}

		if (((flags >> 4) & 0x3F) >= 30) {
			return;
		}


		state[5] = (byte) level;

		if (!levelUp) {

			// A level of 0 or below is derived from the player's level plus `game.random(5) - 1`,
			// then clamped into 1..60.
			if (state[5] <= 0) {
				state[5] = game.player.state[5];
				state[5] += game.random(5) - 1;

				if (state[5] < 1) {
					state[5] = 1;
				} else if (state[5] > 60) {
					state[5] = 60;
				}
			}

			// `state[21]` later becomes the frame delay and `state[22]` the walking step in
			// pixels. Indices 31 and 32 keep copies of both.
			state[20] = (byte) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 11, 0, null, false);
			state[21] = (byte) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 12, 0, null, false);
			state[31] = state[21];
			state[22] = (byte) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 13, 0, null, false);
			state[32] = state[22];
			state[30] = 4;
			state[25] = 2;
			state[23] = 2;
			state[24] = 2;
			state[39] = 2;

			stats[5] = (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 3, 0, null, false);
			stats[5] += (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 4, 0, null, false) * state[5];
			stats[6] = (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 1, 0, null, false);
			stats[6] += (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 2, 0, null, false) * state[5];
			for (int idx = 0; idx < 3; idx++) {
				stats[7 + idx] = (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 5 + (idx << 1), 0, null,
						false);
				stats[7 + idx] += (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 6 + (idx << 1), 0, null,
						false) * state[5];
			}
			for (int idx = 0; idx < 4; idx++) {
				stats[11 + idx] = (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 14 + (idx << 1), 0, null,
						false);
				stats[11 + idx] += (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 15 + (idx << 1), 0,
						null, false) * state[5];
			}

			// For the hero actor the values go into `game.player`. Item ids come from template
			// columns 14, 16, 18 and so on. A negative id empties the slot; otherwise the item's
			// effects are applied once all slots are set.
			if (state[13] == game.heroClass + 1) {
				for (int idx = 0; idx < game.player.slotTable.length; idx++) {
					game.player.state[idx + 14] = (byte) GameCanvas.lookupValue(game.canvas.templateTable, templateId,
							14 + (idx << 1), 0, null, false);
					game.player.slotTable[idx][0] = game.player.state[idx + 14];
					if (game.player.slotTable[idx][0] < 0) {
						game.player.slotTable[idx][1] = 0;
						game.player.slotTable[idx][2] = 0;
						game.player.slotTable[idx][3] = 0;
					} else {
						game.player.slotTable[idx][1] = (byte) GameCanvas.lookupValue(game.canvas.templateTable,
								templateId, 15 + (idx << 1), 0, null, false);
						game.player.slotTable[idx][2] = 1;
						game.player.slotTable[idx][3] = (byte) GameCanvas.lookupValue(game.canvas.itemTable,
								game.player.state[idx + 14], 1, 0, null, false);

					}
				}

				for (int idx = 0; idx < game.player.slotTable.length; idx++) {
					if (game.player.slotTable[idx][0] >= 0) {
						game.player.applyItemEffects(game.player.slotTable[idx][0],
								game.player.slotTable[idx][1], game.player.slotTable[idx][3], 1);
					}
				}

				for (int idx = 0; idx < game.player.slots.length; idx++) {
					game.player.slots[idx][0] = (byte) GameCanvas.lookupValue(game.canvas.skillTable, idx, 1, 0,
							null, false);
					game.player.slots[idx][1] = 0;
					game.player.slots[idx][3] = (byte) GameCanvas.lookupValue(game.canvas.skillTable, idx, 3, 0,
							null, false);
					game.player.slots[idx][2] = game.player.slots[idx][4] = (byte) GameCanvas
							.lookupValue(game.canvas.skillTable, idx, 4, 0, null, false);
					game.player.slots[idx][5] = (byte) GameCanvas.lookupValue(game.canvas.skillTable, idx, 7, 0,
							null, false);
				}

				game.player.attackPatterns = new byte[1][1];
			} else {
				// Monster slot rows are refilled from `monsterSkillTable` rows 0..14; column 1 is
				// then set to 1 only for the skills this template lists.
				for (int idx = 0; idx < slots.length; idx++) {
					slots[idx][0] = 0;
					slots[idx][1] = 0;
					slots[idx][3] = (byte) GameCanvas.lookupValue(game.canvas.monsterSkillTable, idx, 1, 0, null, false);
					slots[idx][2] = slots[idx][4] = (byte) GameCanvas.lookupValue(game.canvas.monsterSkillTable, idx, 2, 0, null,
							false);
					slots[idx][5] = (byte) GameCanvas.lookupValue(game.canvas.monsterSkillTable, idx, 3, 0, null, false);
				}

				int slotCount = 1;
				byte firstSkill = (byte) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 22, 0, null, false);
				byte firstChance = (byte) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 23, 0, null, false);
				byte secondSkill = (byte) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 24, 0, null, false);
				byte secondChance = (byte) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 25, 0, null, false);

				// Row 0 is always the default action 16, and optional skill rows follow. For
				// example, chances 20 and 0 give two rows with row 0 at 80%. Chances 0 and 30 also
				// give two rows, with the second skill in row 1 because it uses `slotCount - 1`.
				if (firstChance > 0) {
					slotCount = 2;
				}
				if (secondChance > 0) {
					slotCount++;
				}
				attackPatterns = new byte[slotCount][5];
				if (firstChance > 0) {
					attackPatterns[1][0] = firstChance;
					attackPatterns[1][1] = firstSkill;
					attackPatterns[1][2] = 0;
					attackPatterns[1][3] = 15;
					attackPatterns[1][4] = 6;
					slots[firstSkill][1] = 1;
				}
				if (secondChance > 0) {
					attackPatterns[slotCount - 1][0] = secondChance;
					attackPatterns[slotCount - 1][1] = secondSkill;
					attackPatterns[slotCount - 1][2] = 0;
					attackPatterns[slotCount - 1][3] = 15;
					attackPatterns[slotCount - 1][4] = 6;
					slots[secondSkill][1] = 1;
				}
				// The default chance is what remains of 100, floored at 0 when the two skill
				// chances exceed 100 together.
				attackPatterns[0][0] = (byte) (100 - firstChance - secondChance);
				if (attackPatterns[0][0] < 0) {
					attackPatterns[0][0] = 0;
				}
				attackPatterns[0][1] = 16;
				attackPatterns[0][2] = 0;
				attackPatterns[0][3] = 15;
				attackPatterns[0][4] = 6;
			}
		} else {

			// Beyond level 60 the level is capped and the method returns before adding increments
			// or refilling `stats[3]`.
			if (state[5] > 60) {

				state[5] = 60;

				return;
			}

			stats[5] += (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 4, 0, null, false);
			stats[6] += (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 2, 0, null, false);
			stats[7] += (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 6, 0, null, false);
			stats[8] += (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 8, 0, null, false);
			stats[9] += (short) GameCanvas.lookupValue(game.canvas.templateTable, templateId, 10, 0, null, false);
		}

		// Runs after both branches, so a new or levelled actor starts with `stats[3]` and
		// `stats[4]` at their maximums.
		stats[3] = stats[5];
		stats[4] = stats[6];

		return;
	}

	/**
	 * Requires `init` first. It records the cell as both current and start position and computes
	 * the pixel position into `stats[0..1]`. Types 30 and above start visible on path 0. With
	 * `newPaths` given, it also stores the flags, the type in `state[13]`, the target box from the
	 * first frame, and the size from that frame's bounds.
	 */
	final void place(int cellX, int cellY, short[][] newPaths, int newFlags, int scriptId, int newAnimationId) {
		state[0] = (byte) cellX;
		state[1] = (byte) cellY;

		state[2] = (byte) cellX;
		state[3] = (byte) cellY;

		// Only full actors have a target cell (`state[27]` and `state[28]`), and -1 there means no
		// target.
		if (state.length > 14) {
			state[27] = -1;
			state[28] = -1;

			fullState = true;
		} else {
			fullState = false;
		}

		inView = false;
		weaponFrames = null;

		game.cellToPixel(state[2], state[3], stats);
		state[8] = (byte) scriptId;
		state[7] = -1;

		if (((newFlags >> 4) & 0x3F) >= 30) {

			state[7] = 0;
		}

		animationId = -1;
		if (newPaths != null) {
			flags = newFlags;
			paths = newPaths;
			animationId = newAnimationId;

			state[13] = (byte) ((flags >> 4) & 0x3F);
			loadMoveData(0, 0, 2);

			short[] bounds = new short[4];
			short[] firstPath = paths[0];

			game.canvas.unionBounds(cellX, cellY, firstPath[0], bounds, -1);
			width = (short) (bounds[2] - bounds[0]);
			height = (short) (bounds[3] - bounds[1]);
		}

		stats[2] = 0;
		attacked = false;
		moved = false;
	}

	/**
	 * Below mode 2 it returns the pixel y. Otherwise it returns `row * 100 + 100 - column`; for
	 * example, cell (3, 5) gives 597.
	 */
	final int getPriority(int mode) {

		if (mode < 2)
			return stats[1];
		return (state[1] * 100) + 100 - state[0];

	}

	/**
	 * Static actors are visible when their cell lies within `metrics[2..5]` widened by one cell.
	 * Animated ones need a shown path whose current frame's bounds at the screen position meet
	 * `viewRect`. Any change of visibility sets bit 2 of `game.dirtyFlags`.
	 */
	final boolean updateVisibility(short[] viewRect) {
		boolean visible = state[7] >= 0 || paths == null;

		if (visible) {

			if (paths == null) {
				visible = state[0] >= game.metrics[2] - 1 && state[0] < (game.metrics[4] + 1)
						&& state[1] >= game.metrics[3] - 1 && state[1] < (game.metrics[5] + 1);
			} else {
				short[] bounds = new short[4];
				int screenX = stats[0] + game.metrics[6];
				int screenY = stats[1] + game.metrics[7];
				short[] path = paths[state[7]];

				// Clamping keeps a frame index from a longer weapon cycle inside this path.
				int frame = Math.min(state[6], path.length - 1);

				game.canvas.unionBounds(screenX, screenY, path[frame], bounds, -1);
				visible = GameCanvas.intersectRect(viewRect, bounds);
			}
		}

		if (inView != visible) {
			game.dirtyFlags |= 2;
			inView = visible;
		}
		return visible;
	}

	/**
	 * Draws the current frame at pixel position plus the `metrics[6..7]` scroll. Full actors then
	 * overlay two effect animations and their popups.
	 */
	final void draw(Graphics graphics, short[] clip) {
		short[] popup;

		if (state[7] < 0) {
			return;
		}

		int screenX = stats[0] + game.metrics[6];
		int screenY = stats[1] + game.metrics[7];

		short[] path = paths[state[7]];

		int frame = Math.min(state[6], path.length - 1);

		game.canvas.drawSpriteGroup(graphics, path, screenX, screenY, frame, -1, clip);
		if (state.length > 14) {
			// While a countdown in `state[43]` or `state[46]` runs, the effect animation chosen by
			// `state[45]` or `state[48]` is drawn half the height above the position. The frame is
			// its length minus the countdown, so a countdown of 3 shows its last three frames.
			if (state[43] > 0) {
				game.canvas.drawSpriteGroup(graphics,
						game.canvas.animations[game.layers[1][state[45]]][0], screenX, screenY - (height >> 1),
						game.canvas.animations[game.layers[1][state[45]]][0].length - state[43], -1, clip);
			}
			if (state[46] > 0) {
				game.canvas.drawSpriteGroup(graphics,
						game.canvas.animations[game.layers[1][state[48]]][0], screenX, screenY - (height >> 1),
						game.canvas.animations[game.layers[1][state[48]]][0].length - state[46], -1, clip);
			}
			if (popups != null) {
				for (int i = 0; i < popups.size(); i++) {
					popup = (short[]) popups.elementAt(i);

					if (popup[2] == 2) {
						game.canvas.drawText(graphics, game.canvas.fontSprites, screenX, screenY - height, popup[1],
								String.valueOf(popup[0]), clip);
					} else {
						game.canvas.drawText(graphics, game.canvas.fontSprites, screenX, screenY - height, popup[1],
								String.valueOf(popup[0]), clip);
					}
				}
			}
		}
	}

	final void drawWeapon(Graphics graphics, short[] clip) {
		if (weaponFrames != null) {
			game.canvas.drawSpriteGroup(graphics, weaponFrames, stats[0] + game.metrics[6], stats[1] + game.metrics[7],
					Math.min(state[6], weaponFrames.length - 1), -1, clip);
		}
	}

	/**
	 * Does nothing here; `update` calls it each animation tick for the actor whose type is
	 * `heroClass + 1` while the game is not busy.
	 */
	void onEvent(int input, boolean animated) {
	}

	/**
	 * Runs the actor's script with command 2 when a script id is set, then returns to idle and
	 * hides the actor.
	 */
	void resetAction() {
		if (state[8] > 0) {
			game.monsterAi.executeCommands(game.values[state[8]], 2, game.areaFlag(-1, state[8], 0, false),
					game.areaFlag(-1, 0, 0, false), game.strings[state[8]], this);
		}

		setAction(state[9], state[11], 0);

		state[7] = -1;
	}

	/**
	 * Reads fields in exactly the order `save` writes them. `init` sizes `state` (14 or 49
	 * entries) before `dis.read` fills it, while `stats` is replaced by the stored array. Slot
	 * rows are read only for full actors, and attack patterns only for types below 15.
	 */
	final void load(DataInputStream dis) throws IOException {
		int slotCount;

		fullState = dis.readBoolean();
		init(fullState);

		stats = (short[]) GameCanvas.readArray(dis, 0, 2);
		weaponFrames = (short[]) GameCanvas.readArray(dis, 0, 2);
		dis.read(state);
		dis.read(offset);
		dis.read(targetOffset);

		height = dis.readShort();
		width = dis.readShort();

		animationId = dis.readInt();
		flags = dis.readInt();

		if (state.length > 14) {

			slotCount = dis.readInt();
			slots = new byte[slotCount][6];
			for (int idx = 0; idx < slotCount; idx++) {
				dis.read(slots[idx]);
			}

			if (state[13] < 15) {
				int patternCount = dis.readInt();
				attackPatterns = new byte[patternCount][];
				for (int idx = 0; idx < patternCount; idx++) {
					int length = dis.readInt();
					attackPatterns[idx] = new byte[length];
					dis.read(attackPatterns[idx]);
				}
			}
		}
	}

	/**
	 * Any field added here must be read at the same point in `load`. Attack patterns are written
	 * only for full actors of type below 15, matching the reader.
	 */
	final void save(DataOutputStream dos) throws IOException {

		dos.writeBoolean(fullState);

		GameCanvas.writeArray(dos, stats, 2);
		GameCanvas.writeArray(dos, weaponFrames, 2);

		dos.write(state);
		dos.write(offset);
		dos.write(targetOffset);

		dos.writeShort(height);
		dos.writeShort(width);

		dos.writeInt(animationId);
		dos.writeInt(flags);

		if (state.length > 14) {
			dos.writeInt(slots.length);
			for (int idx = 0; idx < slots.length; idx++) {
				dos.write(slots[idx]);
			}

			if (state[13] < 15) {
				dos.writeInt(attackPatterns.length);
				for (int idx = 0; idx < attackPatterns.length; idx++) {
					dos.writeInt(attackPatterns[idx].length);
					dos.write(attackPatterns[idx]);
				}
			}
		}
	}

	/**
	 * Multiplies the offset to the target by 20 so the resulting cell shows the direction even for
	 * small offsets; for example, actor x 100 and target 104 become 180. Codes are 0 or 2 for
	 * positive or negative row change and 1 or 3 for column change. `directions[0]` gets the main
	 * code and `directions[4]` the horizontal one. When both differences are zero, `directions`
	 * keeps its earlier values.
	 */
	final void chooseDirection(byte[] directions, int targetX, int targetY) {
		targetX = ((targetX - stats[0]) * 20) + stats[0];
		targetY = ((targetY - stats[1]) * 20) + stats[1];

		short[] cell = game.cellPos(targetX, targetY, null, true);

		int dx = cell[0] - state[0];
		int dy = cell[1] - state[1];

		if (Math.abs(dy) > Math.abs(dx)) {
			// The target lies further away vertically than horizontally,
			// so the vertical direction comes first.
			if (dy > 0) {
				directions[0] = 0;
			} else {
				directions[0] = 2;
			}

			// if we're also horizontally shifted use the horizontal direction
			// as the secondary movement
			if (dx > 0) {
				directions[4] = 1;
			} else if (dx < 0) {
				directions[4] = 3;
			}
		} else {

			if (dx > 0) {
				directions[0] = 1;
				directions[4] = 1;
			} else if (dx < 0) {
				directions[0] = 3;
				directions[4] = 3;
			}
		}
	}

	/**
	 * Returns 1 for monster types (above `lastHeroType` and below 15) and 0 otherwise;
	 * `applyAreaEffect` never damages an actor with the same result.
	 */
	private int side() {
		int type = (flags >> 4) & 0x3F;
		if (type > game.lastHeroType && type < 15) {
			return 1;
		}

		return 0;
	}

	/**
	 * Returns true only from a script or when the hero is stopped by a blocker. Animated actors of
	 * type 0 or below never run scripts, and an actor without a script returns false.
	 */
	final boolean update(int command, int input) {
		// A non-negative command runs the actor's script; otherwise the
		// animation and the current action advance by one tick.
		int type = (flags >> 4) & 0x3F;

		if (command >= 0) {

			if (type <= 0 && paths != null) {
				return false;
			}

			if (state[8] > 0) {
				return game.monsterAi.executeCommands(game.values[state[8]], command,
						game.areaFlag(-1, state[8], 0, false), game.areaFlag(-1, 0, 0, false),
						game.strings[state[8]], this);
			}
		} else {

			boolean animated = false;
			byte finished = 0;

			if (state[7] >= 0 && paths != null) {

				tickCounter++;
				tickCounter %= 126;
				// Fighters use `state[21] * speed` instead; for example, 3 × 2 gives a new frame
				// every 6 ticks. A delay below 2 advances every tick.
				int frameDelay = flags & 15;

				if (type < 15 && state[13] < 15) {

					if (state[43] > 0) {
						state[43]--;
					}
					if (state[46] > 0) {
						state[46]--;
					}
					if (state[47] > 0) {
						state[47]--;
					}

					if (popups != null && popups.size() != 0) {

						// Removing at `i--` keeps the loop from skipping the element that slides
						// into the freed index.
						for (int i = 0; i < popups.size(); i++) {
							short[] popup = (short[]) popups.elementAt(i);

							if (popup[1] < 19) {
								popup[1]++;
							} else {
								popups.removeElementAt(i--);
							}
						}
					}

					frameDelay = state[21] * speed;
				}

				if (frameDelay < 2 || tickCounter % frameDelay == 0) {

					tickCounter = 0;
					int frameCount = paths[state[7]].length;

					if (weaponFrames != null && frameCount < weaponFrames.length) {
						frameCount = weaponFrames.length;
					}
					// Wrapping to frame 0 sets `finished`, which most action cases use to end or
					// repeat the action.
					if (state[6] + 1 < frameCount) {
						state[6]++;
					} else {
						state[6] = 0;
						finished = 1;
					}

					// Reads the new frame's speed. Cases that call mode 1 later in the same tick
					// reset `speed` to 1 again.
					loadMoveData(state[7], state[6], 0);
					game.dirtyFlags |= 1;
					animated = true;
				}

				if (finished != 0) {

					if (state[13] == 30 && state[7] == 2) {
						// invalidate the sprite after the last animation frame.
						state[7] = -1;
					}
				}
			}

			switch (state[10]) {

			// Types 15 to 19 replay idle when the animation ends. For others, `state[4]` counts
			// down each tick, and a visible monster asks the scheduler for its next move after
			// each full idle loop unless the game is busy.
			case 0:
				if (state[13] >= 15 && state[13] <= 19) {
					if (finished != 0) {
						setAction(state[9] % 4, state[11], 0);

						return false;
					}
					break;
				}

				if (state[4] > 0) {
					state[4]--;
				}

				if (finished != 0 && type > game.lastHeroType && type <= 19 && state[7] >= 0 && !game.busy) {
					scheduler.updateMonster(this, 0, 0, type);
				}

				break;

			// Walking takes one step of `state[22]` pixels per tick in direction `state[9]`. The
			// target is the first queued waypoint or, for monsters, the cell in `state[27..28]`.
			// Reaching it sets `blockFlags` bit 1.
			case 1: {
				if (paths == null) {
					break;
				}

				if (state[13] >= 15 && state[13] <= 19) {
					if (finished != 0) {
						if (state[13] == 17) {
							setAction(state[9] % 4, state[11], 1);
						} else {
							setAction(state[9] % 4, state[11], 0);
						}

						return false;
					}
					break;
				}


				byte blockFlags = 0;
				byte[] directions = new byte[5];
				directions[0] = state[9];
				directions[4] = state[11];

				boolean notified = false;
				short[] target = new short[2];

				byte[] waypoint = null;

				if (pending != null && pending.size() > 0) {

					waypoint = (byte[]) pending.firstElement();

					game.cellToPixel(waypoint[0], waypoint[1], target);

					// A target counts as reached within `state[22]` pixels on both axes; for
					// example, with a step of 4, position (97, 53) reaches (100, 50).
					if (Math.abs(stats[0] - target[0]) <= state[22] && Math.abs(stats[1] - target[1]) <= state[22]) {
						pending.removeElement(waypoint);
					} else {
						chooseDirection(directions, target[0], target[1]);
						state[9] = directions[0];
						// Picks walk path 2 or 3 from the horizontal code (0 or 1 → 2, 2 or 3 → 3)
						// and derives the matching facing 1 or 3.
						state[7] = (byte) ((directions[4] / 2) + 2);
						state[11] = (byte) (((state[7] % 2) << 1) + 1);

						game.monsterAi.checkStuck(this);
					}

					if (pending.size() == 0) {
						if (type == game.heroClass + 1) {
							setAction(state[9] % 4, state[11], 0);
						}

						blockFlags = 1;

						state[40] = 0;
					}
				} else {
					if (type > game.lastHeroType) {
						// A monster with no target cell stops, reports to the scheduler with flags
						// 1, and skips the step this tick.
						if (state[27] == -1 || state[28] == -1) {
							setAction(state[9] % 4, state[11], 0);

							scheduler.updateMonster(this, 1, 1, type);

							game.dirtyFlags |= 2;

							return false;
						}

						game.cellToPixel(state[27], state[28], target);

						if (Math.abs(stats[0] - target[0]) <= state[22] && Math.abs(stats[1] - target[1]) <= state[22]) {
							if (type > game.lastHeroType) {
								state[27] = -1;
								state[28] = -1;

								blockFlags = 1;

								state[40] = 0;
							}
						} else {
							chooseDirection(directions, target[0], target[1]);
							state[9] = directions[0];
							state[7] = (byte) ((directions[4] / 2) + 2);
							state[11] = (byte) (((state[7] % 2) << 1) + 1);

							game.monsterAi.checkStuck(this);
						}
					}
				}

				short[] next = game.pointAhead(stats[0], stats[1], state[22], state[9]);
				short nextX = next[0];
				short nextY = next[1];

				// The step goes ahead only if no actor other than the mover is found at the new
				// point.
				Actor blocker = game.findActorAt(nextX, nextY, (flags >> 16) & 0xFF, (flags >> 24) & 0xFF, this, true, null,
						3, true);
				// A blocked hero clears its queue while the game is busy. A static blocker ends
				// the tick with true, and an animated one has its script run with command 4. A
				// monster reports animated blockers with bit 2 and walks through static ones,
				// whose reference is cleared.
				if (blocker != null && blocker != this) {
					if (type == game.heroClass + 1) {
						if (game.busy) {
							if (pending != null) {
								pending.removeAllElements();
							}
						}

						if (blocker.paths == null) {
							return true;
						} else {
							if (blocker.update(4, 0)) {
								return true;
							}
						}
					} else {
						if (blocker.paths != null) {
							notified = true;
							blockFlags |= 2;

							scheduler.updateMonster(this, 1, blockFlags, type);
						}

						if (blocker.paths == null) {
							blocker = null;
						}
					}
				} else if (blocker != null) {

					if (type > game.lastHeroType) {
						notified = true;

						blockFlags |= 2;

						scheduler.updateMonster(this, 1, blockFlags, type);
					} else {
						if (game.busy) {
							if (pending != null) {
								pending.removeAllElements();
							}
						}
					}
				}

				if (blocker == null) {
					stats[0] = nextX;
					stats[1] = nextY;

					short[] cell = game.cellPos(stats[0], stats[1], null, true);

					state[0] = (byte) cell[0];
					state[1] = (byte) cell[1];

					game.dirtyFlags |= 2;
				}

				// Monsters report to the scheduler on even frames unless they already did this
				// tick. With auto attack on, a set `moved` flag makes the state machine handle the
				// touch.
				if (type > game.lastHeroType) {
					if (moved && game.autoAttack) {
						game.stateMachine.onActorTouch(this);
					}

					if (state[6] % 2 == 0 && notified == false) {
						scheduler.updateMonster(this, 1, blockFlags, type);
					}
				}

				break;
			}

			case 2:
			case 3:
				// Actions 2 and 3 are hurt reactions; types 15 to 19 instead replay them or fall
				// back to idle.
				if (state[13] >= 15 && state[13] <= 19) {
					if (finished != 0) {
						if (state[13] == 15 && state[10] == 2) {
							setAction(state[9] % 4, state[11], 2);
						} else {
							setAction(state[9] % 4, state[11], 0);
						}

						return false;
					}
					break;
				}

				animated = false;

				// Action 3 pushes the actor back once per new frame, opposite its facing: facing 1
				// pushes toward 3 and facing 3 toward 1. Frame 1 moves 16 pixels and later frames
				// 8.
				if (state[6] != 0 && finished == 0 && tickCounter == 0 && state[10] == 3) {
					byte pushDirection = (byte) (((state[11] % 4) + 2) > 3 ? ((state[11] % 4) - 2)
							: ((state[11] % 4) + 2));

					if (state[6] == 1) {
						moveTo(16, pushDirection);
					} else {
						moveTo(8, pushDirection);
					}
				}

				if (finished != 0) {
					// At the end of the reaction, `stats[3]` at 0 or below clears the hit effect
					// and starts action 4. Otherwise the actor goes idle, and a monster asks the
					// scheduler for its next move.
					if (stats[3] <= 0) {

						state[43] = 0;
						state[45] = 0;

						setAction(state[9], state[11], 4);
					} else {

						setAction(state[9], state[11], 0);

						if (type > game.lastHeroType) {
							scheduler.updateMonster(this, 2, 0, type);
						}
					}

					attacked = true;
				}

				break;

			case 4:
				animated = false;

				// When action 4 ends, the actor is hidden and its script runs. For monsters
				// outside a busy game it also triggers spawns around it, player rewards and the
				// level-clear check.
				if (finished != 0) {

					setAction(state[9], state[11], 0);

					state[7] = -1;

					resetAction();

					if (state[13] > game.lastHeroType && game.busy == false) {
						spawner.populateAround(this);
						game.player.gainRewards(this);

						game.levelCleared(state[13]);
					}
				}

				break;

			case 5:
				animated = false;

				// Type 3 lunges 40 pixels when frame 1 begins. On every tick whose frame sets bit
				// 1 of the mode 1 result, the frame's hit box moved to the actor's position is
				// applied. `applyAreaEffect` skips targets already marked with this attacker's
				// type.
				if (state[6] != 0) {
					if (tickCounter == 0 && state[6] == 1 && state[13] == 3) {
						moveTo(40, state[9]);
					}

					if (((loadMoveData(state[7], state[6], 1) >> 1) & 1) == 1) {
						short[] hitRect = new short[4];

						hitRect[0] = (short) (offset[0] + stats[0]);
						hitRect[1] = (short) (offset[1] + stats[1]);
						hitRect[2] = (short) (offset[2] + stats[0]);
						hitRect[3] = (short) (offset[3] + stats[1]);

						applyAreaEffect(hitRect, 5);
					}
				}

				if (finished != 0) {

					if (type > game.lastHeroType) {
						scheduler.updateMonster(this, 5, 0, type);
					} else {

						// The hero repeats the attack unless `state[12]` is 0 or `keyHeld` is set.
						// `releaseFrom` then clears the hit markers so the next swing can hit the
						// same targets again.
						if (state[12] == 0 || game.player.keyHeld) {

							setAction(state[9], state[11], 0);
						} else {

							setAction(state[9], state[11], 5);
						}
					}

					attacked = true;

					releaseFrom(this);
				}

				break;

			case 7:
				animated = false;

				if (finished != 0) {
					setAction(state[9], state[11], 0);
				}

				break;

			case 8:
				// Action 8 loops while the countdown in `state[47]`, lowered each tick above,
				// stays positive.
				if (state[47] <= 0) {

					setAction(state[9], state[11], 0);
				}

				if (finished != 0 && state[47] > 0) {

					setAction(state[9], state[11], 8);
				}

				break;

			case 9:
				animated = false;

				if (finished != 0) {

					setAction(state[9], state[11], savedAction);
				}

				break;

			case 10:
				animated = false;

				if (finished != 0) {

					setAction(state[9], state[11], 1);
				}

				break;

			case 16:
				animated = false;

				// The dash direction is `state[11] % 4`, with even values replaced by 1. The first
				// two frames move 20 pixels each and later ones 40.
				if (state[6] != 0 && tickCounter == 0) {
					byte pushDirection = (byte) (state[11] % 4);
					if (pushDirection % 2 == 0) {
						pushDirection = 1;
					}

					if (state[6] <= 2) {
						moveTo(20, pushDirection);
					} else {
						moveTo(40, pushDirection);
					}
				}

				if (finished != 0) {

					setAction(state[9], state[11], 0);
				}

				break;

			case 17:
				animated = false;

				if (finished != 0) {

					// Restores 30% of the player's `stats[5]` into `stats[3]`, capped at
					// `stats[5]`; for example, 200 gives +60.
					game.player.stats[3] += (game.player.stats[5] * 30) / 100;
					if (game.player.stats[3] > game.player.stats[5]) {
						game.player.stats[3] = game.player.stats[5];
					}

					setAction(state[9], state[11], 0);
				}

				break;

			case 18:
				animated = false;

				if (state[6] != 0 && tickCounter == 0) {

					if (state[6] == 4) {
						game.stateMachine.shakeAxis = 0;
						game.stateMachine.shakeTicks = 10;
					}
					if (state[6] == 4) {
						spawner.spawnSprite(stats[0], stats[1], state[11], 25, 7, this);
					}
				}

				if (finished != 0) {
					setAction(state[9], state[11], 0);
				}

				break;

			case 19:
				animated = false;

				if (state[6] != 0) {
					if (state[6] != 0 && tickCounter == 0 && state[6] == 5) {
						game.stateMachine.shakeAxis = 0;
						game.stateMachine.shakeTicks = 10;
					}

					if (((loadMoveData(state[7], state[6], 1) >> 1) & 1) == 1) {
						short[] hitRect = new short[4];

						hitRect[0] = (short) (offset[0] + stats[0]);
						hitRect[1] = (short) (offset[1] + stats[1]);
						hitRect[2] = (short) (offset[2] + stats[0]);
						hitRect[3] = (short) (offset[3] + stats[1]);

						applyAreaEffect(hitRect, state[10]);
					}
				}

				if (finished != 0) {

					setAction(state[9], state[11], 0);

					releaseFrom(this);
				}

				break;

			case 20:
				animated = false;

				if (state[6] != 0) {
					if (state[6] != 0 && tickCounter == 0) {
						if (state[6] == 14) {
							game.stateMachine.flashTicks = 10;
						}
						if (state[6] == 4 || state[6] == 14) {
							game.stateMachine.shakeAxis = 1;
							game.stateMachine.shakeTicks = 10;
						}
					}

					if (((loadMoveData(state[7], state[6], 1) >> 1) & 1) == 1) {
						short[] hitRect = new short[4];

						hitRect[0] = (short) (offset[0] + stats[0]);
						hitRect[1] = (short) (offset[1] + stats[1]);
						hitRect[2] = (short) (offset[2] + stats[0]);
						hitRect[3] = (short) (offset[3] + stats[1]);

						applyAreaEffect(hitRect, state[10]);
					}
				}

				if (finished != 0) {

					setAction(state[9], state[11], 0);

					releaseFrom(this);
				}

				break;

			case 21:
				animated = false;

				// The state machine's `busy` flag is held for the whole action. On frame 1 a
				// sprite is spawned at each visible animated fighter of another type.
				game.stateMachine.busy = true;

				if (state[6] == 1) {
					for (int idx = 0; idx < game.actors.size(); idx++) {
						Actor other = game.actors.elementAt(idx);

						if (other.inView == false || other.isInactive(true) || other.state[13] == state[13]
								|| other.paths == null) {
							continue;
						}

						spawner.spawnSprite(other.stats[0], other.stats[1], state[11], 29, 10, this);
					}
				}

				if (finished != 0) {

					game.stateMachine.busy = false;

					setAction(state[9], state[11], 0);
				}

				break;

			case 22:
				animated = false;

				if (state[6] != 0 && tickCounter == 0 && state[6] == 1) {

					spawner.spawnSprite(stats[0], stats[1], state[11], 24, 11, this);
				}

				if (finished != 0) {

					setAction(state[9], state[11], 0);
				}

				break;

			case 23:
				animated = false;

				if (state[6] != 0 && tickCounter == 0 && state[6] == 1) {

					game.stateMachine.flashTicks = 10;

					spawner.spawnSprite(stats[0], stats[1], state[11], 28, 12, this);
				}

				if (finished != 0) {

					setAction(state[9], state[11], 0);
				}

				break;

			case 24:
				animated = false;

				if (state[6] != 0) {
					if (state[6] != 0 && tickCounter == 0 && state[6] == 7) {
						game.stateMachine.shakeAxis = 0;
						game.stateMachine.shakeTicks = 20;
					}

					if (((loadMoveData(state[7], state[6], 1) >> 1) & 1) == 1) {
						short[] hitRect = new short[4];

						hitRect[0] = (short) (offset[0] + stats[0]);
						hitRect[1] = (short) (offset[1] + stats[1]);
						hitRect[2] = (short) (offset[2] + stats[0]);
						hitRect[3] = (short) (offset[3] + stats[1]);

						applyAreaEffect(hitRect, state[10]);
					}
				}

				if (finished != 0) {

					setAction(state[9], state[11], 0);

					releaseFrom(this);
				}

				break;

			case 25:
				animated = false;

				game.stateMachine.busy = true;

				if (state[6] != 0) {
					if (state[6] != 0 && tickCounter == 0 && state[6] == 1) {

						game.stateMachine.flashTicks = 10;

						game.stateMachine.shakeAxis = 0;
						game.stateMachine.shakeTicks = 20;
					}

					if (((loadMoveData(state[7], state[6], 1) >> 1) & 1) == 1) {
						short[] hitRect = new short[4];

						hitRect[0] = (short) (offset[0] + stats[0]);
						hitRect[1] = (short) (offset[1] + stats[1]);
						hitRect[2] = (short) (offset[2] + stats[0]);
						hitRect[3] = (short) (offset[3] + stats[1]);

						applyAreaEffect(hitRect, state[10]);
					}
				}

				if (finished != 0) {

					game.stateMachine.busy = false;

					setAction(state[9], state[11], 0);

					releaseFrom(this);
				}

				break;

			case 26:
			case 29:
				animated = false;

				if (finished != 0) {

					// The spawn's last number argument is the action minus 26; for example, action
					// 29 passes 3.
					spawner.spawnSprite(stats[0], stats[1], state[11], 22, state[10] - 26, this);

					setAction(state[9], state[11], 0);
				}

				break;

			case 27:
			case 30:
			case 34:
			case 36:
			case 37:
			case 38:
			case 40:
				animated = false;

				if (state[6] != 0) {
					if (((loadMoveData(state[7], state[6], 1) >> 1) & 1) == 1) {
						short[] hitRect = new short[4];

						hitRect[0] = (short) (offset[0] + stats[0]);
						hitRect[1] = (short) (offset[1] + stats[1]);
						hitRect[2] = (short) (offset[2] + stats[0]);
						hitRect[3] = (short) (offset[3] + stats[1]);

						applyAreaEffect(hitRect, state[10]);
					}
				}

				if (finished != 0) {

					// Action 27 also hides the actor and runs its script when it ends; the other
					// actions in this group only go idle.
					if (state[10] == 27) {
						setAction(state[9], state[11], 0);

						state[7] = -1;

						resetAction();
					} else {
						setAction(state[9], state[11], 0);
					}

					releaseFrom(this);
				}

				break;

			case 28:
			case 31:
				animated = false;

				if (finished != 0) {

					spawner.spawnSprite(stats[0], stats[1], state[11], 26, state[10] - 26, this);

					setAction(state[9], state[11], 0);
				}

				break;

			case 32:
				animated = false;

				if (finished != 0) {

					spawner.spawnSprite(stats[0], stats[1], state[11], 23, state[10] - 26, this);

					setAction(state[9], state[11], 0);
				}

				break;

			case 33:
				animated = false;

				if (finished != 0) {

					spawner.spawnSprite(stats[0], stats[1], state[11], 28, state[10] - 26, this);

					setAction(state[9], state[11], 0);
				}

				break;

			case 35:
				animated = false;

				if (finished != 0) {

					spawner.spawnSprite(stats[0], stats[1], state[11], 25, state[10] - 26, this);

					setAction(state[9], state[11], 0);
				}

				break;

			case 39:
				animated = false;

				if (finished != 0) {

					spawner.spawnSprite(game.player.stats[0], game.player.stats[1], state[11],
							27, state[10] - 26, this);

					setAction(state[9], state[11], 0);
				}

				break;
			}

			// Input is passed to the hero only while the game is not busy.
			if (state[13] == game.heroClass + 1 && !game.busy) {
				onEvent(input, animated);
			}
		}

		return false;
	}

	/**
	 * Damages every actor whose target box meets `hitRect`, skipping inactive or non-fighter
	 * targets, same-side targets, types 15 to 19, and targets already marked with this attacker's
	 * type in `state[41]`. Each hit sets a reaction, subtracts damage, queues a popup and starts
	 * an effect countdown.
	 */
	void applyAreaEffect(short[] hitRect, int action) {
		byte[] directions = new byte[5];

		for (int idx = 0; idx < game.actors.size(); idx++) {
			Actor target = game.actors.elementAt(idx);

			// Type 30 objects count the hero's hits in `state[7]`, once per swing through
			// `state[5]`. The hit that brings the count to 3 triggers spawns and hides the object;
			// counting from 0 that is the third hit.
			if (target.state[13] == 30 && target.state[5] != state[13] && state[13] == game.heroClass + 1
					&& !target.isInactive(false)) {
				if (target.intersects(hitRect)) {
					target.state[5] = state[13];
					target.state[7]++;
					if (target.state[7] >= 3) {
						spawner.populateAround(target);
						target.state[7] = -1;
					}
				}
			}

			if (target.isInactive(true) || side() == target.side() || target.state[41] == state[13]
					|| (target.state[13] >= 15 && target.state[13] <= 19)) {
				continue;
			}

			if (target.intersects(hitRect)) {
				if (action == 5) {

					// Action 5 uses attacker `stats[7]` minus target `stats[8]`. Others use
					// attacker `stats[9]` minus a third of the target's, scaled by multiplier/10.
					// For actions 16-25 the multiplier is column 7 plus column 8 times the
					// player's slot level; for example, 12 + 2 × 3 = 18 turns 100 into 180.
					// Actions 26-40 use `monsterSkillTable`, and any other action gets 0.
					target.stats[10] = (short) (stats[7] - target.stats[8]);
				} else {

					target.stats[10] = (short) (stats[9] - target.stats[9] / 3);

					int multiplier = 0;

					if (action >= 16 && action <= 25) {

						multiplier = ((byte) GameCanvas.lookupValue(game.canvas.skillTable, (action - 16) + 5, 7, 0, null,
								false))
								+ (((byte) GameCanvas.lookupValue(game.canvas.skillTable, (action - 16) + 5, 8, 0, null,
										false)) * game.player.slots[action - 16][1]);
					} else if (action >= 26 && action <= 40) {

						multiplier = (byte) GameCanvas.lookupValue(game.canvas.monsterSkillTable, action - 26, 3, 0, null, false);
					}

					target.stats[10] = (short) (target.stats[10] * multiplier / 10);
				}

				// Past 6 combo hits the hero deals 5% more per extra hit; for example, 10 hits
				// turn 100 into 120.
				if (state[13] == game.heroClass + 1 && game.player.hitCounts[0] > 6) {
					target.stats[10] += (target.stats[10] * (game.player.hitCounts[0] - 6) * 5) / 100;
				}

				// Adds `game.random(|d/10| + 1)` minus `|d/10|`; for 50 damage that is
				// `game.random(6) - 5`. A result of 0 or below becomes `game.random(5) + 1`.
				int variance = game.random(Math.abs(target.stats[10] / 10) + 1);

				variance -= Math.abs(target.stats[10] / 10);

				target.stats[10] += variance;

				if (target.stats[10] <= 0) {
					target.stats[10] = (short) (game.random(5) + 1);
				}

				if (target.state[39] == 1) {
					target.state[39] = 2;
				}

				directions[0] = target.state[9];
				directions[4] = target.state[11];

				// The hurt facing comes from the direction toward the attacker.
				target.chooseDirection(directions, stats[0], stats[1]);
				target.setAction(directions[4], directions[4], 2);

				target.state[42] = 0;

				if (state[13] == game.heroClass + 1) {
					game.player.hitCounts[0] = game.player.tapCount(game.player.hitCounts[0],
							(byte) 1);
					if (game.player.hitCounts[0] != 0) {
						game.player.popupTimer = 0;
					}
					if (state[12] == 3 || action == 19) {
						target.setAction(directions[4], directions[4], 3);
					}
				} else {
					game.player.hitCounts[1]++;
					game.player.hitCounts[1] %= 121;

					// Monster hits count up modulo 121, and each sixth one (counts 6, 12, …) also
					// knocks the target back. The hero knocks back on step 3 or with action 19.
					if ((game.player.hitCounts[1] - 1) % 6 == 5) {
						target.setAction(directions[4], directions[4], 3);
					}
				}

				target.stats[3] -= target.stats[10];
				// Damage that empties `stats[3]` clamps it at 0 and restarts the hurt reaction;
				// its end then starts action 4.
				if (target.stats[3] <= 0) {
					target.stats[3] = 0;

					target.state[42] = 0;
					target.setAction(directions[4], directions[4], 2);
				}

				if (target.state[13] > game.lastHeroType && target.state[13] < 15) {
					game.player.targetTimer = 30;

					game.player.targetHealth[0] = target.stats[5];
					game.player.targetHealth[1] = target.stats[3];
				}

				target.state[41] = state[13];

				// Value shown is this hit's damage, with the counter starting at 15 that `update`
				// ages.
				short[] popup = { target.stats[10], 15, 10 };
				target.popups.addElement(popup);

				if (action == 5) {
					target.state[43] = 3;

					// Uses the first sprite in `layers[1]` whose timing kind is 21; if none
					// matches, the stored index stays unchanged.
					for (int spriteIdx = 0; spriteIdx < game.layers[1].length; spriteIdx++) {
						short spriteId = game.layers[1][spriteIdx];
						int groupFlags = game.canvas.timings[spriteId];
						int kind = (groupFlags >> 4) & 0x3F;
						if (kind == 21) {
							target.state[45] = (byte) spriteIdx;
							break;
						}
					}
				} else {
					target.state[46] = 3;

					for (int spriteIdx = 0; spriteIdx < game.layers[1].length; spriteIdx++) {
						short spriteId = game.layers[1][spriteIdx];
						int groupFlags = game.canvas.timings[spriteId];
						int kind = (groupFlags >> 4) & 0x3F;
						if (kind == 21) {
							target.state[48] = (byte) spriteIdx;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Clears `offset` and `speed` before reading the flag word of frame `frameIndex`, and returns
	 * 0 when it is -1. Mode 0 takes bits 26-29 as `speed` (result 1). Mode 1 unpacks the table
	 * value at bits 13-25 into `offset` (result 2). Mode 2 unpacks the one at bits 0-12 into
	 * `targetOffset` (result 4). Modes 1 and 2 return 0 when the packed value is 0.
	 */
	final int loadMoveData(int pathIndex, int frameIndex, int mode) {
		offset[0] = 0;
		offset[1] = 0;
		offset[2] = 0;
		offset[3] = 0;

		speed = 1;

		int frameFlag = game.canvas.getFrameFlag(paths[pathIndex][frameIndex]);
		if (frameFlag != -1) {
			int result = 0;
			switch (mode) {
			case 0: {
				speed = (byte) ((frameFlag >> 26) & 0xF);
				result = 1;
				break;
			}

			case 1: {

				int packed = game.canvas.getTableValue((frameFlag >> 13) & 8191);
				if (packed != 0) {
					// Each packed byte is stored biased by 128, taken modulo 256: 0x78 gives -8
					// and 0x88 gives 8.
					offset[0] = (byte) (((byte) (packed >> 24)) - 128);
					offset[1] = (byte) (((byte) (packed >> 16)) - 128);
					offset[2] = (byte) (((byte) (packed >> 8)) - 128);
					offset[3] = (byte) (((byte) packed) - 128);
					result = 2;
				}
				break;
			}

			case 2: {
				int packed = game.canvas.getTableValue(frameFlag & 0x1FFF);
				if (packed != 0) {
					targetOffset[0] = (byte) (((byte) (packed >> 24)) - 128);
					targetOffset[1] = (byte) (((byte) (packed >> 16)) - 128);
					targetOffset[2] = (byte) (((byte) (packed >> 8)) - 128);
					targetOffset[3] = (byte) (((byte) packed) - 128);
					result = 4;
				}
				break;
			}
			}
			return result;
		}
		return 0;
	}

	/**
	 * Moves the actor `distance` pixels only when `findActorAt` finds no actor at the new point;
	 * otherwise it stays put.
	 */
	private void moveTo(int distance, int direction) {
		short[] next = game.pointAhead(stats[0], stats[1], distance, direction);
		short nextX = next[0];
		short nextY = next[1];

		Actor blocker = game.findActorAt(nextX, nextY, (flags >> 16) & 255, (flags >> 24) & 255, this, true, null, 3,
				true);
		if (blocker == null) {
			stats[0] = nextX;
			stats[1] = nextY;

			next = game.cellPos(stats[0], stats[1], null, true);
			state[0] = (byte) next[0];
			state[1] = (byte) next[1];
		}
	}

	/**
	 * Markers are matched by type, not identity. Every full actor marked with this type in
	 * `state[41]` and every type 30 object holding it in `state[5]` becomes hittable again.
	 */
	private void releaseFrom(Actor actor) {
		for (int i = 0; i < game.actors.size(); i++) {
			Actor other = game.actors.elementAt(i);
			if (other.state.length > 14) {
				if (other.state[41] == actor.state[13]) {
					other.state[41] = -1;
				}
			} else {
				if (other.state[13] == 30 && other.state[5] == actor.state[13]) {
					other.state[5] = -1;
				}
			}
		}
	}

}
