/*
 * Interprets packed integer script commands for dialog, teleports, value writes, screen changes,
 * camera moves and actor setup, and drives each monster's wandering and engaging behaviour. Script
 * lists reach executeCommands through runTrigger, from either the level script or the global
 * script, and run in array order; a teleport ends the pass at once. updateMonster moves a monster
 * between wandering (state[29] 0 or 1) and engaging (3). While engaging it rolls a weighted attack
 * pattern and queues its (action, delay) pairs in actionQueue, which executeNextAction pops one
 * per call, while chooseMove, chooseRandomMove and stepMonster set the target tile in state[27]
 * and state[28]. Camera slides, panel waits and timed waits run whole frames through endTurn,
 * which updates every actor and sleeps 50 ms per frame, with all state shared through Game,
 * GameCanvas and each actor's arrays.
 */
package unnamed;

import java.util.Vector;

public final class MonsterAi {

    /**
     * Copied from game.canvas once in the constructor; a later change of game.canvas is not seen
     * here.
     */
    private GameCanvas canvas;
    private Game game;

    public MonsterAi(Game game) {
        this.game = game;
        canvas = game.canvas;
    }

    /*
     * Command layout: bits 28-31 trigger type, bits 24-26 condition value (0 = always), bit 27
     * compares the condition with the object type instead of the event, bits 20-23 command.
     */
    final boolean executeCommands(int[] commands, int trigger, int event, int objectType,
            String[] messages, Actor object) {
        // Becomes true only when a matched command runs under trigger 4; other commands leave it
        // unchanged, and a teleport returns true on its own.
        boolean handled = false;

        // A null list or event 7 runs nothing.
        if (commands == null || event == 7) {
            return false;
        }

        for (int i = 0; i < commands.length; i++) {
            // The mask keeps the top nibble unsigned: 0x81000000 is negative as an int, but (c >>
            // 28) & 15 still gives 8. Example 0x41200000: trigger 4, condition 1, bit 27 clear,
            // command 2, low 20 bits zero.
            if (((commands[i] >> 28) & 15) == trigger) {
                int condition = (commands[i] >> 24) & 7;
                int byType = (commands[i] >> 27) & 1;

                // Condition 0 matches any call; otherwise bit 27 picks whether the condition (0-7)
                // must equal objectType or event. In the example, with condition 1 and bit 27
                // clear, the command runs only when event is 1.
                if (condition == 0 || ((byType != 0) ? (condition == objectType) : (condition == event))) {
                    // For trigger 4 a matched command also halts the player: with no queued steps
                    // the player is put into action 0 with its own facings, input is reset, and
                    // the call reports the event as handled.
                    if (trigger == 4) {
                        if (game.player.pending.size() == 0) {
                            game.player.setAction(game.player.state[9], game.player.state[11], 0);
                        }

                        canvas.resetInput();
                        handled = true;
                    }
                    switch ((commands[i] >> 20) & 15) {
                        case 0:
                            // Bits 14-19 index messages (0-63) and bits 10-13 give the style. Bits
                            // 0-3 are a flag: when it is nonzero and an object is given, the
                            // object turns with action 1 if the player's stats[0] exceeds its own,
                            // else with action 3.
                            int msg = (commands[i] >> 14) & 63;
                            int style = (commands[i] >> 10) & 15;
                            int animateNpc;
                            if ((animateNpc = commands[i] & 15) != 0 && object != null) {
                                if (game.player.stats[0] > object.stats[0]) {
                                    object.setAction(1, 1, object.state[10]);
                                } else {
                                    object.setAction(3, 3, object.state[10]);
                                }
                            }

                            String[] lines = GameCanvas.splitString(messages[msg], '\n');
                            int k;
                            int portrait;
                            short[] ref;

                            // Style 3 adds every line as it is, with no portrait, and then falls
                            // through to the break. Styles 1 and 2 parse prefixes on each line.
                            // Style 0 and any other style add nothing.
                            switch (style) {
                                case 3:
                                    for (k = 0; k < lines.length; k++) {
                                        Dialogs.get(game).addLine(lines[k], null, 3);
                                    }

                                case 0:
                                default:
                                    break;

                                case 1:
                                case 2:
                                    // Each line needs at least one character, because its first
                                    // character is read without a check. Lines that start with
                                    // neither '@' nor '^' are dropped.
                                    for (k = 0; k < lines.length; k++) {
                                        ref = null;
                                        portrait = 0;
                                        animateNpc = 0;

                                        // '@' carries an actor id and a reference, '^' has none
                                        char prefix = lines[k].charAt(0);
                                        switch (prefix) {
                                            case '@':
                                            case '^':
                                                lines[k] = lines[k].substring(1);

                                                // After '@' come two decimal digits for an actor id
                                                // and two for a portrait number. For "@0312$05~:Hi"
                                                // this gives actor 3 and portrait 12, so ref holds
                                                // 11; the "$05" and "~:" parts are handled next, and
                                                // "Hi" is the text that gets added.
                                                if (prefix == '@') {
                                                    animateNpc = Integer.parseInt(lines[k].substring(0, 2));
                                                    lines[k] = lines[k].substring(2);
                                                    portrait = Integer.parseInt(lines[k].substring(0, 2));
                                                    lines[k] = lines[k].substring(2);

                                                    // Portrait 1 becomes 11 when heroClass is 1, so ref
                                                    // then holds 10 instead of 0.
                                                    if (portrait == 1) {
                                                        if (game.heroClass == 1) {
                                                            portrait = 11;
                                                        }
                                                    }

                                                    ref = new short[] {
                                                        (short) (portrait - 1)
                                                    };
                                                }

                                                // '$' names an NPC the view slides to
                                                if (lines[k].charAt(0) == '$') {
                                                    lines[k] = lines[k].substring(1);
                                                    byte npc =
                                                            (byte) Integer
                                                                    .parseInt(lines[k].substring(0, 2));
                                                    lines[k] = lines[k].substring(2);

                                                    // The view slides to the first actor whose state[13]
                                                    // equals the two-digit id, and id 0 slides nowhere.
                                                    // slideTo is given that actor's stats[0] and
                                                    // stats[1] position and blocks until the view
                                                    // arrives there.
                                                    for (int l = 0; l < game.actors.size(); l++) {
                                                        Actor actor = game.actors.elementAt(l);

                                                        if (portrait > 0
                                                                && animateNpc == actor.state[13]) {
                                                            Dialogs.get(game);
                                                            Dialogs.get(game);
                                                        }

                                                        if (npc == 0 || actor.state[13] != npc) {
                                                            continue;
                                                        }

                                                        slideTo(game.viewX, game.viewY,
                                                                actor.stats[0], actor.stats[1], 8);
                                                        break;
                                                    }
                                                }

                                                // "name:" sets the speaker, "~" stands for the player
                                                Dialogs.get(game).self = false;
                                                for (int m = 0; m < lines[k].length(); m++) {
                                                    // Only the first ':' splits the line; text after it
                                                    // may hold more colons.
                                                    if (lines[k].charAt(m) == ':') {
                                                        Dialogs.get(game).speaker =
                                                                lines[k].substring(0, m);

                                                        if (Dialogs.get(game).speaker
                                                                .equals("~")) {
                                                            Dialogs.get(game).self = true;
                                                            Dialogs.get(game).speaker =
                                                                    game.labels[game.nameIndex];
                                                        } else {
                                                            Dialogs.get(game).self = false;
                                                        }

                                                        lines[k] = lines[k].substring(m + 1);
                                                        break;
                                                    }
                                                }

                                                // The line, with every prefix removed, is added with
                                                // the portrait reference (null for '^' lines) and
                                                // the command's style.
                                                Dialogs.get(game).addLine(lines[k], ref, style);
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    break;
                            }

                            Dialogs dialogs = Dialogs.get(game);
                            dialogs.entries = null;
                            dialogs.game = null;

                            Dialogs.instance = null;
                            dialogs.options = null;
                            break;

                        // Bits 13-19 give the area (0-127), bits 7-12 x (0-63), bits 2-6 y (0-31)
                        // and bits 0-1 the facing. The method returns at once, so later commands
                        // in the list are not run, and the result is true even for triggers other
                        // than 4.
                        case 1:
                            teleport(((commands[i] >> 13) & 127), ((commands[i] >> 7) & 63),
                                    ((commands[i] >> 2) & 31), (commands[i] & 3));
                            return true;

                        case 2:
                            // The low 20 bits (mask 1048575) are the value. Stored into an
                            // object's stats[2] it is cut to a short, so 70000 becomes 4464.
                            // Without an object, valueAt is called with 4 when the list is
                            // game.values[0] (compared by reference) and with 3 for any other
                            // list.
                            int scriptValue = commands[i] & 1048575;

                            if (object != null) {
                                object.stats[2] = (short) scriptValue;
                            } else if (commands == game.values[0]) {
                                game.valueAt(4, scriptValue, true);
                            } else {
                                game.valueAt(3, scriptValue, true);
                            }
                            break;

                        case 3:
                            // Bits 12-19 give the screen, bits 4-11 the puzzle and bits 0-3 the
                            // level passed to game.openScreen.
                            int screen = (commands[i] >> 12) & 255;
                            int puzz = (commands[i] >> 4) & 255;
                            int lvl = commands[i] & 15;

                            game.openScreen(screen, puzz, lvl, true);
                            break;

                        case 4:
                            // args holds the sub-operation (bits 17-19), a mode (bits 12-16) and
                            // two 6-bit operands (bits 6-11 and 0-5).
                            int args[] =
                                    new int[] { (commands[i] >> 17) & 7, (commands[i] >> 12) & 31,
                                            (commands[i] >> 6) & 63, commands[i] & 63 };

                            switch (args[0]) {
                                // Sub-operations 0 and 1 differ only in the value given to valueAt
                                // (12 or 13). Both drop all pending game actions and set the
                                // canvas subMode to 4.
                                case 0:
                                    game.valueAt(0, 12, true);
                                    game.pendingActions.removeAllElements();
                                    game.pendingActions.trimToSize();

                                    canvas.subMode = 4;
                                    break;

                                case 1:
                                    game.valueAt(0, 13, true);
                                    game.pendingActions.removeAllElements();
                                    game.pendingActions.trimToSize();

                                    canvas.subMode = 4;
                                    break;

                                case 6:
                                    if (args[1] == 2) { // wait a number of turns
                                        // Each unit is ten frames, so args[2] = 3 runs 30 endTurn
                                        // calls, at least 1.5 s of sleeping in total.
                                        for (int a = 0; a < (args[2] * 10); a++) {
                                            endTurn(true);
                                        }
                                    } else if (args[1] == 1) { // show panel
                                        game.panel.visible = true;
                                        game.panel.scroll = 0;

                                        if (args[2] != 0) {
                                            // This wait has no exit of its own: it ends only once
                                            // the frames run by endTurn bring panel.scroll up to a
                                            // fifth of the screen height. The hiding loop below
                                            // likewise waits for scroll to reach 0. With args[2] 0
                                            // the visibility is set without waiting.
                                            while (game.panel.scroll < GameCanvas.screenHeight / 5) {
                                                endTurn(true);
                                            }
                                        }
                                    } // hide panel
                                    else {
                                        game.panel.visible = false;

                                        if (args[2] != 0) {
                                            while (game.panel.scroll > 0) {
                                                endTurn(true);
                                            }
                                        }
                                    }
                                    break;

                                case 5: // slide the view to a tile
                                    short[] pix = new short[2];
                                    game.cellToPixel(args[2], args[3], pix);

                                    // game.scripted is raised for the slide, so updateMonster only
                                    // halts blocked monsters and makes no other move while the
                                    // view travels; it is lowered again right after.
                                    game.scripted = true;
                                    slideTo(game.viewX, game.viewY, pix[0], pix[1], 8);
                                    game.scripted = false;
                                    break;
                            }
                            break;

                        /*
                         * Set the object's id, position and facing.
                         */
                        case 5:
                            if (object != null) {
                                // Bits 14-19 become state[13], bits 8-13 the level and bits 2-7
                                // the template for refreshStats, and bits 0-1 the facing used for
                                // both directions of an idle action. Nothing happens without an
                                // object.
                                int type = ((commands[i] >> 14) & 63);
                                int level = ((commands[i] >> 8) & 63);
                                int template = ((commands[i] >> 2) & 63);
                                int facing = (commands[i] & 3);

                                object.state[13] = (byte) type;

                                object.refreshStats(level, template, false);
                                object.setAction(facing, facing, 0);
                            }
                            break;

                        /*
                         * Set a flag; when it belongs to the current area, actors bound to that
                         * flag are disabled.
                         */
                        case 8:
                            int currentArea;
                            int value;

                            // Bits 10-19 select the area (0-1023), bits 5-9 the value and bits 0-4
                            // the key. A value of 0 leaves the stored flag as it is but still
                            // disables the current area's actors bound to that key, and areas with
                            // no flag array are ignored. state[7] = -1 makes updateMonster and
                            // chooseMove return early for those actors.
                            int area = ((commands[i] >> 10) & 1023);
                            int key = commands[i] & 31;

                            currentArea = game.valueAt(2, 0, false);
                            value = ((commands[i] >> 5) & 31);

                            if (game.areaFlags[area] != null) {
                                if (value > 0) {
                                    game.areaFlags[area][key] = (byte) value;
                                }

                                if (area == currentArea) {
                                    for (int o = 0; o < game.actors.size(); o++) {
                                        Actor actor = game.actors.elementAt(o);
                                        if (actor.state[8] == key) {
                                            actor.state[7] = -1;
                                        }
                                    }
                                }
                            }
                            break;

                        case 9:
                            // Bits 15-19 give the type, bits 12-14 the action, bits 6-11 x and
                            // bits 0-5 y for runAction. Command 13 below packs the type in bits
                            // 14-19 and a 2-bit action in bits 12-13 for applyAction.
                            int typeId = (commands[i] >> 15) & 31;
                            int action = (commands[i] >> 12) & 7;
                            int x = (commands[i] >> 6) & 63;
                            int y = commands[i] & 63;

                            game.encounterHandler.runAction(typeId, action, (byte) x, (byte) y);
                            break;

                        case 13:
                            int setupType = (commands[i] >> 14) & 63;
                            int setupAction = (commands[i] >> 12) & 3;
                            int setupX = (commands[i] >> 6) & 63;
                            int setupY = commands[i] & 63;

                            game.encounterHandler.applyAction(setupType, setupAction, (byte) setupX, (byte) setupY);
                            break;
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Reads the condition through valueAt(1, 0, false). The level script gets it as the object
     * type, with game.areaFlag(-1, 0, 0, false) as the event and messages from game.strings[0].
     * The global script gets the condition as both event and object type and takes its messages
     * from canvas.texts. Neither call passes an object.
     */
    public final void runTrigger(int trigger, boolean levelScript) {
        int condition = game.valueAt(1, 0, false);

        if (levelScript) {
            if (game.values != null) {
                executeCommands(game.values[0], trigger, game.areaFlag(-1, 0, 0, false), condition,
                        game.strings[0], null);
            }
            return;
        }

        executeCommands(canvas.globalScript, trigger, condition, condition, canvas.texts, null);
    }

    /**
     * Fires trigger 3 of the level script before enterArea runs, updates actors with 3, and enters
     * the new area with the teleporting flag set. The view is placed one tile past the arrival
     * cell in the player's facing, since state[9] indexes Game.DIRECTIONS. visibleActors is
     * rebuilt from the player alone, and dirtyFlags 127 sets its seven low bits.
     */
    final void teleport(int area, int x, int y, int facing) {
        runTrigger(3, true);
        game.updateActors(3, 0);

        game.teleporting = true;
        game.enterArea(area, x, y, facing, false);

        short[] pixel = new short[2];
        game.cellToPixel(x + Game.DIRECTIONS[game.player.state[9]][0],
                y + Game.DIRECTIONS[game.player.state[9]][1], pixel);

        game.viewX = pixel[0];
        game.viewY = pixel[1];

        game.scrollTo(game.viewX, game.viewY, false, false);

        game.visibleActors.removeAllElements();
        game.refreshActor(game.player);

        game.dirtyFlags = 127;
    }

    /**
     * Runs one frame: the player and actors update, effects tick, and then either the view is
     * scrolled to viewX/viewY (draw true) or, with the camera unlocked, the panel follows the
     * player. visibleActors is rebuilt from the player and then every actor in list order,
     * turnCounter[0] counts the frame, and the canvas repaints before a 50 ms sleep. Every caller
     * in this class passes true.
     */
    final void endTurn(boolean draw) {
        game.player.update(-1, 0);
        game.updateActors(-1, 0);

        game.tickEffects();

        if (draw) {
            game.scrollTo(game.viewX, game.viewY, false, false);
        } else {
            if (!game.cameraLocked) {
                game.panel.follow(game.player);
            }
        }

        game.visibleActors.removeAllElements();
        game.refreshActor(game.player);

        for (int m = 0; m < game.actors.size(); m++) {
            game.refreshActor(game.actors.elementAt(m));
        }

        game.turnCounter[0]++;
        canvas.repaintNow();

        GameCanvas.sleep(50);
    }

    // moves the view in steps of 8 pixels from (x1, y1) to (x2, y2)
    private void slideTo(short x1, short y1, short x2, short y2, int delay) {
        // dx and dy are the sign of each gap times 8, or 0 when that axis already matches.
        int dx = 0;
        if (Math.abs(x2 - x1) > 0) {
            dx = (x2 - x1) / Math.abs(x2 - x1) << 3;
        }

        int dy = 0;
        if (Math.abs(y2 - y1) > 0) {
            dy = (y2 - y1) / Math.abs(y2 - y1) << 3;
        }

        int strideX = x1;
        int strideY = y1;

        // Each frame moves an axis 8 pixels closer, or snaps it to the target once less than 8
        // remain, so the loop ends. From x 100 to 130 the view goes 108, 116, 124 and then 130,
        // four frames, each running a full endTurn.
        while ((strideX != x2 && dx != 0)
                || (strideY != y2 && dy != 0)) {
            if (Math.abs(strideX - x2) >= Math.abs(dx)) {
                strideX += dx;
            } else {
                strideX = x2;
            }

            if (Math.abs(strideY - y2) >= Math.abs(dy)) {
                strideY += dy;
            } else {
                strideY = y2;
            }

            game.viewX = (short) strideX;
            game.viewY = (short) strideY;
            endTurn(true);
        }

        // The final repaint and 200 ms pause happen even when no step was needed.
        canvas.repaintNow();
        GameCanvas.sleep(200);
    }

    /**
     * Returns at once for monsters with no paths, with type 20 or above, or with state[7] below 0
     * (set by command 8). Type 0 only idles in the current facings. Other types are driven by
     * state[29], the countdown in state[38] and the tile distance to the player.
     */
    public final void updateMonster(Actor m, int event, int blockFlags, int type) {
        if (m.paths == null || type >= 20) {
            return;
        }

        if (m.state[7] < 0) {
            return;
        }

        switch (type) {
            case 0:
                m.setAction(m.state[9], m.state[11], 0);
                break;

            default:
                // During a scripted camera slide the AI makes no decisions. A monster with bit 0
                // set in blockFlags also loses its target and queued steps and stands.
                if (game.scripted) {
                    if ((blockFlags & 1) != 0) {
                        m.state[27] = -1;
                        m.state[28] = -1;

                        m.pending.removeAllElements();
                        m.setAction(m.state[9], m.state[11], 0);
                    }
                    break;
                }

                if (!m.inView) {
                    break;
                }

                // range is the Manhattan distance in tiles between state[0]/state[1] and the
                // player's tile: a monster at (4, 7) and a player at (6, 4) give 5.
                int range = Math.abs((Math.abs(m.state[0] - game.player.state[0])
                        + Math.abs(m.state[1] - game.player.state[1])));

                // still busy with an earlier action
                if (m.state[38] > 0) {
                    // state[38] is a countdown, one per call, set from an action's delay. While it
                    // runs, a random(10) result of 6 or more idles the monster; otherwise it may
                    // move when within state[20] tiles, and no new attack is considered.
                    m.state[38]--;

                    if (game.random(10) >= 6) {
                        m.setAction(m.state[11], m.state[11], 0);
                        break;
                    }

                    if (range < m.state[20] + 1) {
                        chooseMove(m, range, 0);
                    }
                    break;
                }

                // state 0/1: wandering, state 3: engaging the player
                switch (m.state[29]) {
                
                    case 0:
                    case 1:
                        // Engaging needs the player strictly within state[20] tiles and state[39]
                        // of at least 2; resetMonster copies state[24] into state[39]. The switch
                        // clears pending steps and the target, so the next call starts in state 3.
                        if (range < m.state[20] && m.state[39] >= 2) {
                            m.state[29] = 3;

                            m.pending.removeAllElements();

                            m.state[27] = -1;
                            m.state[28] = -1;
                            break;
                        }

                        // pick a random destination around the home position
                        if (m.state[4] < 1 && event == 0) {
                            if (m.state[23] != 3) {
                                m.state[21] = (byte) (m.state[31] + 1);
                                m.state[22] = (byte) (m.state[32] - 1);
                            }

                            m.state[27] = (byte) (game.random(m.state[20]) + m.state[2]
                                    - (m.state[20] / 2));
                            m.state[28] = (byte) (game.random(m.state[20]) + m.state[3]
                                    - (m.state[20] / 2));

                            // Targets must lie from 0 up to the column and row before the last.
                            // Anything else makes the monster stand, and state[4] is set to
                            // random(5) + 5 instead of moving.
                            if (m.state[27] >= 0 && m.state[27] < game.grid[0].length - 1) {
                                if (m.state[28] >= 0 && m.state[28] < game.grid.length - 1) {
                                    stepMonster(m, m.state[27], m.state[28]);
                                    break;
                                }
                            }

                            m.state[4] = (byte) (game.random(5) + 5);
                            m.setAction(m.state[9], m.state[11], 0);
                            break;
                        }

                        if (event == 0) {
                            // occasionally turn to a neighbouring direction
                            if (game.random(10) <= 2 && m.state[23] != 3) {
                                // Turning adds one to state[11] and sometimes takes two away, with
                                // -1 wrapped to 3 and % 4 mapping 4 to 0. From 3 the monster then
                                // faces 0 or 2; from 0 it faces 1 or 3. Monsters with state[23] 3
                                // never turn here.
                                m.state[11]++;

                                if (game.random(10) >= 5) {
                                    m.state[11] -= 2;

                                    if (m.state[11] == -1) {
                                        m.state[11] = 3;
                                    }
                                }

                                m.setAction(m.state[11] % 4, m.state[11] % 4, 0);
                                break;
                            }
                        }
                        else if (event == 1) {
                            // On event 1 with bit 0 or 1 of blockFlags set, the wander target is
                            // dropped and state[4] is set to random(10) + 5, which holds off a new
                            // target until it falls below 1.
                            if ((blockFlags & 3) != 0) {
                                m.state[27] = -1;
                                m.state[28] = -1;

                                m.state[4] = (byte) (game.random(10) + 5);
                                m.setAction(m.state[11], m.state[11], 0);
                            }
                        }
                        break;

                    case 3:
                        // A queued attack step runs first, so a queued pattern plays out one pair
                        // per call and the rest of this block waits until the queue is empty.
                        // Leaving the range resets the monster to wandering and drops the queue.
                        executeNextAction(m);

                        if (range < m.state[20] + 1) {
                            // A blocked monster clears state[40], ending a retreat or side-step
                            // begun by chooseMove.
                            if ((blockFlags & 3) != 0) {
                                m.state[40] = 0;
                            }

                            if (m.actionQueue != null && m.actionQueue.size() == 0) {
                                short[] attackBox = new short[4];
                                short[] playerBox = new short[4];

                                // The player's box is its stats position plus targetOffset:
                                // entries 0 and 2 add to x, entries 1 and 3 add to y.
                                playerBox[0] = (short) (game.player.stats[0] + game.player.targetOffset[0]);
                                playerBox[1] = (short) (game.player.stats[1] + game.player.targetOffset[1]);
                                playerBox[2] = (short) (game.player.stats[0] + game.player.targetOffset[2]);
                                playerBox[3] = (short) (game.player.stats[1] + game.player.targetOffset[3]);

                                int chosen = -1;
                                int roll = game.random(100);

                                // With state[40] 1 a retreat or side-step is under way, so only
                                // chooseMove runs.
                                if (m.state[40] == 1) {
                                    chooseMove(m, range, 0);
                                    break;
                                }

                                if (m.state[38] <= 0) {
                                    /*
                                     * Pick an attack pattern by weight, then keep it only if it is
                                     * charged and the player is in reach.
                                     */
                                    int[] weights = new int[m.attackPatterns.length];
                                    // weights[i] is the sum of the weights of patterns 0 to i. For
                                    // weights 30, 50, 20 it becomes 30, 80, 100, and a roll of 45
                                    // picks pattern 1 (30 <= 45 < 80). A roll at or above the last
                                    // sum picks nothing, and a pattern with weight 0 can never be
                                    // picked.
                                    for (int i = 0; i < weights.length; ++i) { // cumulative weights
                                        weights[i] = 0;

                                        for (int j = i; j >= 0; --j) {
                                            weights[i] += m.attackPatterns[j][0];
                                        }
                                    }

                                    for (int pattern = 0; pattern < weights.length; pattern++) {
                                        if (pattern != 0) {
                                            if (roll >= weights[pattern - 1] && roll < weights[pattern]) {

                                            } else {
                                                continue;
                                            }
                                        } else if (roll >= weights[pattern]) {
                                            continue;
                                        }

                                        // attackPatterns[p][1] is the pattern's first action and
                                        // also indexes m.slots. Actions 0-14 share one test: the
                                        // slot's charge in entry 4 climbs by one on each roll
                                        // until it reaches entry 2. The pattern is chosen only
                                        // when charged, with the player at most 30 in stats[1]
                                        // away and 2 to 5 tiles off. A successful cast in
                                        // executeNextAction sets the charge back to 0.
                                        switch (m.attackPatterns[pattern][1]) {
                                            case 0:
                                            case 2:
                                            case 3:
                                            case 5:
                                            case 6:
                                            case 9:
                                                if (m.slots[m.attackPatterns[pattern][1]][4]
                                                        < m.slots[m.attackPatterns[pattern][1]][2]) {
                                                    m.slots[m.attackPatterns[pattern][1]][4]++;
                                                }

                                                if (m.slots[m.attackPatterns[pattern][1]][4]
                                                        >= m.slots[m.attackPatterns[pattern][1]][2]) {
                                                    if (Math.abs(m.stats[1]
                                                            - game.player.stats[1]) <= 30) {
                                                        if (range > 1 && range < 6) {
                                                            chosen = pattern;
                                                        }
                                                    }
                                                }
                                                break;

                                            case 1:
                                            case 4:
                                            case 8:
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 14:
                                                if (m.slots[m.attackPatterns[pattern][1]][4]
                                                        < m.slots[m.attackPatterns[pattern][1]][2]) {
                                                    m.slots[m.attackPatterns[pattern][1]][4]++;
                                                }

                                                if (m.slots[m.attackPatterns[pattern][1]][4]
                                                        >= m.slots[m.attackPatterns[pattern][1]][2]) {
                                                    if (Math.abs(m.stats[1]
                                                            - game.player.stats[1]) <= 30) {
                                                        if (range > 1 && range < 6) {
                                                            chosen = pattern;
                                                        }
                                                    }
                                                }
                                                break;

                                            case 7:
                                                if (m.slots[m.attackPatterns[pattern][1]][4]
                                                        < m.slots[m.attackPatterns[pattern][1]][2]) {
                                                    m.slots[m.attackPatterns[pattern][1]][4]++;
                                                }

                                                if (m.slots[m.attackPatterns[pattern][1]][4]
                                                        >= m.slots[m.attackPatterns[pattern][1]][2]) {
                                                    if (Math.abs(m.stats[1]
                                                            - game.player.stats[1]) <= 30) {
                                                        if (range > 1 && range < 6) {
                                                            chosen = pattern;
                                                        }
                                                    }
                                                }
                                                break;

                                            case 13:
                                                if (m.slots[m.attackPatterns[pattern][1]][4]
                                                        < m.slots[m.attackPatterns[pattern][1]][2]) {
                                                    m.slots[m.attackPatterns[pattern][1]][4]++;
                                                }

                                                if (m.slots[m.attackPatterns[pattern][1]][4]
                                                        >= m.slots[m.attackPatterns[pattern][1]][2]) {
                                                    if (Math.abs(m.stats[1]
                                                            - game.player.stats[1]) <= 30) {
                                                        if (range > 1 && range < 6) {
                                                            chosen = pattern;
                                                        }
                                                    }
                                                }
                                                break;

                                            // Action 16 is tried only within 2 tiles and when bit
                                            // 1 of loadMoveData(10, 0, 1) is set. It is chosen if
                                            // the monster's box (offset plus its stats position)
                                            // overlaps the player's box. Action 15 is never chosen
                                            // here.
                                            case 16:
                                                if (range <= 2 && (m.loadMoveData(10, 0, 1) >> 1
                                                        & 1) == 1) {
                                                    attackBox[0] = (short) (m.offset[0] + m.stats[0]);
                                                    attackBox[1] = (short) (m.offset[1] + m.stats[1]);
                                                    attackBox[2] = (short) (m.offset[2] + m.stats[0]);
                                                    attackBox[3] = (short) (m.offset[3] + m.stats[1]);

                                                    if (GameCanvas.intersectRect(playerBox, attackBox)) {
                                                        chosen = pattern;
                                                    }
                                                }
                                                break;

                                            case 15:
                                            default:
                                                break;
                                        }
                                    }
                                }

                                // chance out of 10 to use the chosen attack pattern
                                int chance;
                                // chance is compared with random(10) below, and events 2 and 3
                                // also clear state[40]. For state[25] 2 the chance depends on
                                // state[26] and range: with state[26] not 1 and range 1, events 2
                                // and 3 give chance 1, while other events give 3.
                                switch (event) {
                                    case 2:
                                    case 3:
                                        chance = 9;
                                        m.state[40] = 0;

                                        if (m.state[25] == 2) {
                                            if (m.state[26] == 1) {
                                                chance = 5;
                                            } else if (range <= 2) {
                                                chance = range;
                                            } else {
                                                chance = 7;
                                            }
                                        }
                                        break;

                                    case 4:
                                    default:
                                        chance = 9;

                                        if (m.state[25] == 2) {
                                            if (m.state[26] == 1) {
                                                chance = 9;
                                            } else if (range <= 1) {
                                                chance = 3;
                                            } else {
                                                chance = 8;
                                            }
                                        }
                                        break;
                                }

                                // A passing roll queues every (action, delay) pair. A failing roll
                                // calls chooseMove with chase 1, and when no pattern was chosen
                                // chooseMove gets chase 0.
                                if (chosen >= 0) {
                                    if (game.random(10) <= chance) {

                                        // queue the pattern's (action, delay) pairs
                                        for (int k = 0; k < m.attackPatterns[chosen].length / 2;
                                                ++k) {
                                            byte[] step = new byte[2];
                                            step[0] = m.attackPatterns[chosen][(k << 1) + 1];
                                            step[1] = m.attackPatterns[chosen][((k << 1) + 1) + 1];
                                            m.actionQueue.addElement(step);
                                        }

                                        executeNextAction(m);
                                    } else {
                                        chooseMove(m, range, 1);
                                    }
                                    break;
                                }

                                chooseMove(m, range, 0);
                            }
                            break;
                        }

                        // More than state[20] tiles away, the monster drops everything and returns
                        // to wandering.
                        resetMonster(m);
                        break;
                }
                break;
        }
    }

    /**
     * Sets the target tile in state[27]/state[28] and starts a walking action. Disabled monsters,
     * monsters with state[13] of 20 or more, and monsters with no paths are skipped.
     */
    private void chooseMove(Actor m, int distance, int chase) {
        if (m.paths == null || m.state[13] >= 20 || m.state[7] < 0) {
            return;
        }

        byte[] dir = new byte[5];
        dir[0] = m.state[9];
        dir[4] = m.state[11];

        if (m.state[23] == 4) { // FIXED state, do not move!
            return;
        }

        // state[25] 2 with state[26] 2 retreats when the player is close and otherwise chases or
        // side-steps. Other state[26] values act only with no pending steps. In both cases
        // state[40] 1 marks a move under way and blocks a new one until it is cleared.
        if (m.state[25] == 2) {
            if (m.state[26] == 2) {
                if (m.state[40] == 0) {
                    if (distance <= 2 && game.random(10) <= 8) {
                        m.state[40] = 1;
                        byte away = 0;

                        m.chooseDirection(dir, game.player.stats[0], game.player.stats[1]);

                        while (true) {
                            // step one or two tiles away from the player
                            away = (byte) (dir[0] % 4);

                            if (away + 2 > 3) {
                                away -= 2;
                            } else {
                                away += 2;
                            }

                            // The target is one or two tiles along Game.DIRECTIONS[away] from the
                            // monster's tile, clamped into the grid; unlike wander targets, the
                            // last row and column are allowed.
                            m.state[27] = (byte) (m.state[0]
                                    + (Game.DIRECTIONS[away][0] * (game.random(2) + 1)));
                            m.state[28] = (byte) (m.state[1]
                                    + (Game.DIRECTIONS[away][1] * (game.random(2) + 1)));

                            if (m.state[27] < 0) {
                                m.state[27] = 0;
                            } else {
                                if (m.state[27] > game.grid[0].length - 1) {
                                    m.state[27] = (byte) (game.grid[0].length - 1);
                                }
                            }

                            if (m.state[28] < 0) {
                                m.state[28] = 0;
                            } else {
                                if (m.state[28] > game.grid.length - 1) {
                                    m.state[28] = (byte) (game.grid.length - 1);
                                }
                            }

                            if (m.state[10] != 1) {
                                m.setAction(away, away, 1);
                            }
                            break;
                        }

                    }

                    else {
                     
                        // With chase 1 the chase branch is always taken. It targets the player's
                        // tile only at 2 or more tiles away and when random(10) is below 7.
                        // Otherwise a side-step with min 2 starts and state[40] is set.
                        if (chase != 0 || game.random(10) >= 3) {
                            if (distance >= 2 && game.random(10) < 7) {
                                m.state[27] = game.player.state[0];
                                m.state[28] = game.player.state[1];

                                if (m.state[10] != 1) {
                                    m.chooseDirection(dir, game.player.stats[0], game.player.stats[1]);
                                    m.setAction(dir[0], dir[4], 1);
                                }
                            }
                        } else {
                            m.state[40] = 1;
                            chooseRandomMove(m, 2, true);
                        }
                    }
                }
            } else {
                // Here the side-step uses min 1, and the chase has no distance check.
                if (m.pending.size() == 0 && m.state[40] == 0) {
                    if (chase != 0 || game.random(10) >= 2) {
                        if (game.random(10) < 7) {
                            m.state[27] = game.player.state[0];
                            m.state[28] = game.player.state[1];

                            if (m.state[10] != 1) {
                                m.chooseDirection(dir, game.player.stats[0], game.player.stats[1]);
                                m.setAction(dir[0], dir[4], 1);
                            }
                        }
                    } else {
                        m.state[40] = 1;
                        chooseRandomMove(m, 1, true);
                    }
                }
            }
        } else {
            // head straight for the player
            if (m.state[25] == 3) {
                // state[25] 3 turns into 2 once state[3] falls under a third of state[5] (state[5]
                // 30 and state[3] 9: 9 < 10), which sends later calls into the branch above.
                if (m.state[3] < (m.state[5] / 3)) {
                    m.state[25] = 2;
                }
            }

            m.state[27] = game.player.state[0];
            m.state[28] = game.player.state[1];

            if (m.state[10] != 1) {
                m.chooseDirection(dir, game.player.stats[0], game.player.stats[1]);
                m.setAction(dir[0], dir[4], 1);
            }
            
        }

        // state[10] is set to 1 unless it already holds 1 or 10; the earlier tests of state[10] !=
        // 1 saw its value from before this call.
        if (m.state[10] != 1) {
            if (m.state[10] != 10) {
                m.state[10] = 1;
            }
        }
    }

    /*
     * Picks a destination near the player, at least min tiles to the side the monster faces.
     */
    private void chooseRandomMove(Actor m, int min, boolean adjusted) {
        int distanceX;
        int distanceY;

        // Each offset starts as random(3) - 1 and then moves one or two further, in the same
        // direction on both axes, as random(2) decides.
        distanceX = (byte) (game.random(3) - 1);
        distanceY = (byte) (game.random(3) - 1);

        if (game.random(2) == 1) {
            distanceX = (byte) (distanceX + (game.random(2) + 1));
            distanceY = (byte) (distanceY + (game.random(2) + 1));
        } else {
            distanceX = (byte) (distanceX - (game.random(2) + 1));
            distanceY = (byte) (distanceY - (game.random(2) + 1));
        }

        byte[] dir = new byte[5];
        dir[0] = m.state[9];
        dir[4] = m.state[11];

        // dir[0] from chooseDirection toward the player picks the forced axis: 0 makes Y negative,
        // 1 makes X negative, 2 makes Y positive and any other value makes X positive. An offset
        // that already has that sign is kept; otherwise it becomes random(2) + min with that sign.
        // With min 2, dir[0] 0, a Y offset of 1 and random(2) returning 1, Y becomes -3, so a
        // player on row 5 gives row 2.
        m.chooseDirection(dir, game.player.stats[0], game.player.stats[1]);

        if (dir[0] == 0) {
            if (distanceY < 0) {
                ;
            } else {
                distanceY = (byte) -(game.random(2) + min);
            }
        } else if (dir[0] == 1) {
            if (distanceX < 0) {
                ;
            } else {
                distanceX = (byte) -(game.random(2) + min);
            }
        } else if (dir[0] == 2) {
            if (distanceY > 0) {
                ;
            } else {
                distanceY = (byte) (game.random(2) + min);
            }
        } else {
            if (distanceX > 0) {
                ;
            } else {
                distanceX = (byte) (game.random(2) + min);
            }
        }

        // The offsets are added to the player's tile and clamped to the grid, with the last row
        // and column included.
        distanceX = (byte) (distanceX + game.player.state[0]);
        distanceY = (byte) (distanceY + game.player.state[1]);

        if (distanceX < 0) {
            distanceX = 0;
        } else {
            if (distanceX > game.grid[0].length - 1) {
                distanceX = (byte) (game.grid[0].length - 1);
            }
        }

        if (distanceY < 0) {
            distanceY = 0;
        } else {
            if (distanceY > game.grid.length - 1) {
                distanceY = (byte) (game.grid.length - 1);
            }
        }

        m.state[27] = (byte) distanceX;
        m.state[28] = (byte) distanceY;

        // Same update of state[10] as at the end of chooseMove.
        if (m.state[10] != 1) {
            if (m.state[10] != 10) {
                m.state[10] = 1;
            }
        }
    }

    /*
     * Runs the first queued (action, delay) pair and removes it from the queue.
     */
    private void executeNextAction(Actor m) {
        // The front pair is removed at the end whatever happened, so a failed cast is not tried
        // again.
        if (m.actionQueue == null || m.actionQueue.size() <= 0) {
            return;
        }

        byte[] dir = new byte[5];
        dir[0] = m.state[9];
        dir[4] = m.state[11];

        byte[] next = (byte[]) m.actionQueue.firstElement();

        switch (next[0]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Actions 0-14 are cast toward the player through encounterHandler.castSkill. Only
                // a successful cast empties that action's slot charge (slots[id][4]) and starts
                // the state[38] countdown with the pair's delay.
                m.chooseDirection(dir, game.player.stats[0], game.player.stats[1]);
                if (game.encounterHandler.castSkill(m, next[0], dir[0], dir[4])) {
                    m.slots[next[0]][4] = 0;
                    m.state[38] = next[1];
                }
                break;

            case 15:
                // stand still
                m.setAction(m.state[9], m.state[11], 0);
                m.state[38] = next[1];
                break;

            // Action 16 clears state[12] and calls setAction with dir[4] for both facings and 5,
            // then sets the countdown from the delay.
            case 16:
                m.chooseDirection(dir, game.player.stats[0], game.player.stats[1]);

                m.state[12] = 0;
                m.setAction(dir[4], dir[4], 5);

                m.state[38] = next[1];
                break;

            // Unknown actions are dropped without setting a delay.
            default:
                break;
        }

        m.actionQueue.removeElementAt(0);
    }

    /**
     * Returns the monster to wandering (state[29] 0). It clears the countdown, both queues, the
     * target tile and state[40], reloads state[39] from state[24], sets state[21]/state[22] from
     * state[31]/state[32] unless state[23] is 3, and idles facing state[11]. actionQueue and
     * pending must be non-null.
     */
    private static void resetMonster(Actor m) {
        m.state[38] = 0;

        m.actionQueue.removeAllElements();
        m.pending.removeAllElements();

        m.state[27] = -1;
        m.state[28] = -1;

        m.state[39] = m.state[24];

        m.state[40] = 0;
        m.state[29] = 0;

        if (m.state[23] != 3) {
            m.state[21] = (byte) (m.state[31] + 1);
            m.state[22] = (byte) (m.state[32] - 1);
        }

        m.setAction(m.state[11], m.state[11], 0);
    }

    /**
     * state[34]/state[35] keep the tile seen on the previous call, and state[33] counts calls in a
     * row on the same tile. The tenth such call resets the monster and the counter, so a monster
     * held against a wall for ten calls goes back to wandering.
     */
    final void checkStuck(Actor m) {
        // reset after ten calls on the same tile
        if (m.state[34] == m.state[0] && m.state[35] == m.state[1]) {
            m.state[33]++;
        } else {
            m.state[33] = 0;
        }

        if (m.state[33] >= 10) {
            resetMonster(m);

            m.state[40] = 0;
            m.state[33] = 0;
        }

        m.state[34] = m.state[0];
        m.state[35] = m.state[1];
    }

    /**
     * Ignored when state[23] is 4. Converts the destination tile to pixels, faces it and starts
     * action 1. state[7] becomes dir[4] / 2 + 2, so dir[4] 0 or 1 gives 2 and 2 or 3 gives 3; a
     * non-negative dir[4] keeps the monster past the state[7] < 0 checks.
     */
    private void stepMonster(Actor m, byte destinationX, byte destinationY) {
        if (m.state[23] == 4) {
            return;
        }

        byte[] dir = new byte[5];
        dir[0] = m.state[9];
        dir[4] = m.state[11];

        short[] pixel = new short[2];
        game.cellToPixel(destinationX, destinationY, pixel);
        m.chooseDirection(dir, pixel[0], pixel[1]);

        m.setAction(dir[0], dir[4], 1);
        m.state[7] = (byte) ((dir[4] / 2) + 2);
    }

    /**
     * Replaces any pending waypoints with the single tile (dstX, dstY), snaps the monster's stats
     * position to its current tile through cellToPixel, and then steps toward the waypoint.
     */
    final void setTarget(Actor m, byte dstX, byte dstY) {
        m.pending = null;
        m.pending = new Vector();

        byte[] waypoint = new byte[2];
        waypoint[0] = dstX;
        waypoint[1] = dstY;

        m.pending.addElement(waypoint);
        game.cellToPixel(m.state[0], m.state[1], m.stats);

        if (m.pending.size() != 0) {
            stepMonster(m, ((byte[]) m.pending.firstElement())[0],
                    ((byte[]) m.pending.firstElement())[1]);
        } else {
            m.setAction(m.state[9], m.state[11], 0);
        }
    }
}
