/*
 * Runs map encounters. It spawns pooled sprites into a depth-ordered queue, starts skill actions,
 * scatters random drops around an actor, keeps the player's bag count within its limit, and
 * carries out scripted actor commands. spawnSprite finds a type's animation by matching the type
 * field packed in canvas timings, then recycles an expired sprite or builds a new one, and
 * insertSorted places it. populateAround asks pickDrop for item or card picks on free neighbouring
 * cells and appends them to drops. applyAction and runAction share one lookup that resolves a type
 * id to an actor or to the player. The constructor leaves queue unset, so it must be assigned
 * before any sprite is spawned.
 */
package unnamed;

import java.util.Vector;

public final class EncounterHandler {

    private GameCanvas canvas;
    private Game game;
    /**
     * Sprites kept in ascending order of ( short )info[ 1 ]; insertSorted is the only path in this
     * class that adds to it.
     */
    protected Vector queue;
    /**
     * Each element is a short[ 4 ] built by populateAround: item row or card id (100 + card
     * index), pixel x, pixel y, then the multiplier pickDrop chose (0 for cards).
     */
    protected Vector drops = new Vector();
    /**
     * Cell offsets { dx, dy } indexed by direction: 0 is the actor's own cell, then +y, +x, -y and
     * -x, in the order populateAround visits them.
     */
    private byte[][] directions =  {
        { 0, 0 },
        {0, 1 },
        {1, 0 },
        { 0, -1 },
        { -1, 0 }
    };

    public EncounterHandler( Game game ) {
        this.game = game;
        // Reads game.canvas once, so the game's canvas must already be set when this handler is
        // built.
        canvas = game.canvas;
    }

    /**
     * Resolves which layer-1 row carries the animation for type, then either recycles the first
     * expired sprite in queue or creates one, and sets it up with that row's animation and timing
     * before reinserting it in key order.
     */
    protected final void spawnSprite( int x, int y, int direction, int type, int skill, Actor owner ) {
        int tableIndex = 0;
        for( int row = 0; row < this.game.layers[ 1 ].length; ++row ) {
            int tid = this.game.layers[ 1 ][ row ];
            int timing = this.canvas.timings[ tid ];
            // Bits 4 to 9 of a timing hold the sprite type; e.g. timing 0x2A5 shifts to 0x2A,
            // masks to 42, and matches type 42. If no row matches, tableIndex stays 0 and the
            // first row's animation is used.
            if( ( timing >> 4 & 0x3F ) == type ) {
                tableIndex = row;
                break;
            }
        }
        boolean reused = false;
        // reuse the first expired sprite in the queue, if any
        for( int index = 0; index < queue.size(); ) {
            Sprite sprite;

            // A negative rect[ 3 ] marks a sprite as expired. Live sprites only advance the index;
            // an expired one is removed before setup so that insertSorted can place it again by
            // its new key, and its old index is passed to setup.
            if( ( sprite = ( Sprite )queue.elementAt( index ) ).rect[ 3 ] >= 0 ) {
                ++index;
            }
            else {
                queue.removeElementAt( index );
                reused = true;
                int tid = this.game.layers[ 1 ][ tableIndex ];
                sprite.setup( x, y, this.canvas.animations[ tid ], this.canvas.timings[ tid ], type, direction, skill, owner, index );
                insertSorted( sprite, true );
                break;
            }
        }
        if( !reused ) {
            Sprite created = new Sprite( this.game );
            int tid = this.game.layers[ 1 ][ tableIndex ];
            // A new sprite receives queue.size() + 1 as its last setup argument, where a recycled
            // one received its old position.
            created.setup( x, y, this.canvas.animations[ tid ], this.canvas.timings[ tid ], type, direction, skill, owner, queue.size() + 1 );
            insertSorted( created, true );
        }
    }

    /**
     * Returns false with no change whenever the player cannot act, even when caster is another
     * actor. The outer test admits caster.state[ 10 ] values 0, 1, 2, 3, 7 and 8, but the inner
     * test excludes 2 and 3, so only 0, 1, 7 and 8 start an action. When caster.state[ 13 ] equals
     * heroClass + 1, the action is 16 + skill - 5; otherwise it is 26 + skill. For skill 5 that
     * gives 16 or 31.
     */
    public final boolean castSkill( Actor caster, byte  skill, byte  direction, byte  facing ) {

        if( !this.game.player.canAct() ) {

            return false;
        }

        if( caster.state[ 10 ] == 0 || caster.state[ 10 ] == 1 || caster.state[ 10 ] == 8 || caster.state[ 10 ] == 7 || caster.state[ 10 ] == 2 || caster.state[ 10 ] == 3) {

            if ( caster.state[ 10 ] != 2 && caster.state[ 10 ] != 3 ) {

                if ( caster.state[ 13 ] == this.game.heroClass + 1 ) {

                    caster.setAction( direction, facing, 16 + skill - 5);
                }
                else {

                    caster.setAction( direction, facing, 26 + skill);
                }
                return true;
            }
        }
        return false;
    }

    // keeps the queue ordered by info[ 1 ] using a binary search
    private boolean insertSorted( Sprite sprite, boolean b ) {

        // An expired sprite is refused and not queued; every other path returns true. Keys are
        // compared as shorts.
        if( sprite.rect[ 3 ] < 0 ) {

            return false;
        }

        if( queue.size() == 0 ) {

            queue.addElement( sprite );
        }
        else {

            short key = ( short )sprite.info[ 1 ];
            int low = 0;
            int high = queue.size() - 1;
            int mid = ( low + high ) / 2;

            // A key no greater than the head goes in front, so a key equal to the head lands
            // before it.
            if( key <= ( short ) ( ( Sprite )queue.elementAt( 0 ) ).info[ 1 ] ) {

                queue.insertElementAt( sprite, 0 );
            }
            else {

                // Only keys strictly between the head and the tail are bisected. Each step keeps
                // key(low) < key < key(high) until an equal key is met, and the sprite then goes
                // right after low. For keys [2,5,9] and key 6: mid 1, 6 > 5 so low = 1, the gap
                // closes, and it inserts at 2, giving [2,5,6,9]. Key 5 instead hits mid 1 and also
                // inserts at 2, after the equal key.
                if( key < ( short ) ( ( Sprite )queue.elementAt( high ) ).info[ 1 ] ) {

                    while( high - low > 1) {

                        short midKey;

                        if ( key == ( midKey = ( short ) ( ( Sprite )queue.elementAt( mid ) ).info[ 1 ] ) ) {

                            low = mid;
                            break;
                        }
                        if ( key > midKey ) {

                            low = mid;
                        }
                        else {

                            high = mid;
                        }
                        mid = ( low + high ) / 2;
                    }
                    queue.insertElementAt( sprite, low + 1 );
                    return true;
                }
                // A key at least as large as the tail is appended, since high + 1 equals the queue
                // size.
                queue.insertElementAt( sprite, high + 1 );
            }
        }
        return true;
    }

    /**
     * The default level is game.valueAt( 2, 0, false ) + 1. tries is 6 when state[ 13 ] is 10 to
     * 13, when state[ 13 ] is 3 and that value is 8, or when game.random( 50 ) returns at most 1.
     * In every other case it is 1, so only the actor's own cell (direction 0) is tried.
     */
    final void populateAround( Actor actor ) {

        int tries = 1;
        int level = game.valueAt(2, 0, false) + 1;
        byte direction = 0;
        short[] cell = new short[ 2 ];

        if( actor.state[ 13 ] != 13 && actor.state[ 13 ] != 12 && actor.state[ 13 ] != 11 && actor.state[ 13 ] != 10 ) {

            if( actor.state[ 13 ] == 3 && game.valueAt(2, 0, false) == 8 ) {

                tries = 6;
            }
            else if( game.random( 50 ) > 1) {

            }
            else {

                tries = 6;
            }
        }
        else {

            tries = 6;
        }

        // The direction < 5 bound stops the loop after five cells (own cell plus four neighbours),
        // even when tries is 6.
        for( int index = 0; index < tries && direction < 5; ++index, ++direction ) {

            // A roll is drawn for every visited cell, including ones that then fail the bounds or
            // tile checks.
            int roll = game.random( 100 );
            int x = actor.state[ 0 ] + directions[ direction ][ 0 ];
            int y = actor.state[ 1 ] + directions[ direction ][ 1 ];

            // grid is indexed [ y ][ x ], so its row length bounds x and its row count bounds y.
            if( x >= 0 && x < game.grid[ 0 ].length && y >= 0 && y < game.grid.length ) {

                // The tile field is extracted, then doubled. For example, a field of 3 gives tile
                // 6, and points[ 5 ] is tested. tile >= 2 rules out a zero field, and the cell
                // only qualifies when the low four bits of that points entry are zero.
                int tile = ( ( game.grid[ y ][ x ] >> game.shifts[ 1 ] ) & game.masks[ 0 ] ) << 1;

                if( tile >= 2 && ( game.points[ tile - 1 ] & 0xF ) == 0 ) {

                    short[] entry = new short[ 4 ];

                    // A roll below 15 asks for a card, 15 to 21 for an item with up to 5 steps,
                    // and any higher roll ends the whole method. So does a null pick, and later
                    // directions are then not tried.
                    if( roll < 15 ) {
                        short[] picked;

                        // Unless state[ 13 ] is 30, level is replaced here by the actor's own
                        // value. The change persists into later iterations.
                        if( actor.state[ 13 ] != 30 ) {

                            level = actor.state[ 5 ];
                        }

                        if( ( picked = pickDrop( level, 0, 1 ) ) == null ) {
                            return;
                        }
                        entry[ 0 ] = picked[ 0 ];
                        entry[ 3 ] = picked[ 1 ];
                    }
                    else if( roll < 22 ) {
                        short[] picked;

                        if( actor.state[ 13 ] != 30 ) {

                            level = actor.stats[ 6 ];
                        }

                        if( ( picked = pickDrop( level, 5, 0 ) ) == null ) {
                            return;
                        }

                        entry[ 0 ] = picked[ 0 ];
                        entry[ 3 ] = picked[ 1 ];
                    }
                    else {
                        return;
                    }

                    // cell is one reusable buffer; its two shorts are copied into entry before the
                    // next cell overwrites them.
                    game.cellToPixel( x, y, cell );
                    entry[ 1 ] = cell[ 0 ];
                    entry[ 2 ] = cell[ 1 ];
                    drops.addElement( entry );
                }
            }
        }
    }

    /**
     * Gathers every candidate that fits level and returns one chosen with game.random, or null
     * when none fits or kind is neither 0 nor 1. A level of 0 or less becomes 1, and a maxStep
     * outside 0 to 10 becomes 0.
     */
    private short[] pickDrop( int level, int maxStep, int kind ) {

        Vector candidates = new Vector();
        short[] drop = null;

        if ( level <= 0 ) {
            level = 1;
        }

        if ( maxStep < 0 || maxStep > 10 ) {
            maxStep = 0;
        }

        switch( kind ) {

            case 0:

                // The table is read as ( size - 2 ) / 2 rows; a size of 22 yields rows 0 to 9.
                for ( int row = 0; row < ( canvas.itemTable.size() - 2 ) / 2; ++row ) {

                    int value = GameCanvas.lookupValue( canvas.itemTable, row, 2, 0, null, false );
                    int step = GameCanvas.lookupValue( canvas.itemTable, row, 3, 0, null, false );

                    for ( int multiplier = 0; multiplier < maxStep + 1; ++multiplier ) {

                        // Each row offers levels value + multiplier * step. For value 3, step 4,
                        // maxStep 5 and level 12, those are 3, 7, 11, 15, 19 and 23. Only 7, 11
                        // and 15 lie in 7 to 17, so multipliers 1, 2 and 3 become candidates. A
                        // level of exactly 0 is never offered.
                        int itemLevel = value + multiplier * step;

                        if ( itemLevel != 0 && itemLevel >= level - 5 && itemLevel <= level + 5 ) {

                            candidates.addElement( new short[] { ( short ) row, ( short ) multiplier } );
                        }
                    }
                }
                break;

            case 1:

                for ( int card = 0; card < ( canvas.cardInfoTable.size() - 2 ) / 2; ++card ) {

                    // A card qualifies when level lies within its inclusive bounds from columns 1
                    // and 2.
                    if ( level >= GameCanvas.lookupValue( canvas.cardInfoTable, card, 1, 0, null, false ) && level <= GameCanvas.lookupValue( canvas.cardInfoTable, card, 2, 0, null, false ) ) {

                        short[] pick = { 0, 0 };
                        // Card ids are offset by 100 here, and adjustBagCount reverses this with
                        // id - 100.
                        pick[ 0 ] = ( short ) ( 100 + card );
                        candidates.addElement( pick );
                    }
                }
                break;
        }

        if ( candidates.size() != 0 ) {

            drop = ( short[] ) candidates.elementAt( game.random( candidates.size() ) );
            candidates.removeAllElements();
            return drop;
        }
        return null;
    }

    /**
     * Kinds 9 and up are cards counted in cardTable[ id - 100 ][ 2 ]. For these, bagCount only
     * moves when a count rises from zero or falls to zero or below; a count of 2 with delta -2
     * reaches 0 and subtracts one. Other kinds add one for a positive delta and subtract one
     * otherwise. Returns true while bagCount fits deckLimit.
     */
    final boolean adjustBagCount( int id, int kind, int delta, boolean allowOverflow ) {

        if( kind >= 9 ) {

            if( delta > 0 ) {

                if( game.player.cardTable[ id - 100 ][ 2 ] <= 0 ) {

                    ++game.player.bagCount;
                }
            }
            else if( delta < 0 ) {

                if( game.player.cardTable[ id - 100 ][ 2 ] + delta <= 0 ) {

                    --game.player.bagCount;
                }
            }
        }
        else if( delta > 0 ) {

            ++game.player.bagCount;
        }
        else {

            --game.player.bagCount;
        }

        if( game.player.bagCount > game.player.deckLimit) {

            boolean success = false;

            // The expansion offer is only tried once, and only while the limit is still 10. A
            // success raises the limit to 40 and accepts the change.
            if ( game.offerFlags[ 12 ] == 0 && game.player.deckLimit == 10 ) {

                // The flag is set before the purchase attempt, so the offer is not repeated even
                // when it fails.
                game.offerFlags[ 12 ] = 1;

                if( game.tryPurchase( 12, 1 ) ) {

                    success = true;
                }
            }

            if( success ) {

                game.player.deckLimit = 40;
                return true;
            }

            // Without allowOverflow, bagCount is clamped to deckLimit; either way the call reports
            // false.
            if( !allowOverflow ) {

                game.player.bagCount = game.player.deckLimit;
            }
            return false;
        }
        return true;
    }

    final void applyAction( int typeId, int action, byte x, byte y ) {

        Actor target = null;

        // Type ids above heroType resolve to the first actor with non-null paths and matching
        // state[ 13 ]. heroType itself resolves to the player, and anything lower leaves target
        // null. Cases 2 and 3 use target directly, so they need a type that resolves.
        if ( typeId > this.game.heroType) {

            for ( int index = 0; index < this.game.actors.size(); ++index ) {

                if ( this.game.actors.elementAt( index ).paths != null && this.game.actors.elementAt( index ).state[ 13 ] == typeId ) {

                    target = this.game.actors.elementAt( index );
                    break;
                }
            }
        }
        else if ( typeId == this.game.heroType ) {

            target = this.game.player;
        }

        switch( action ) {

            // Moves the player to cell ( x, y ) and recomputes its pixel position into stats;
            // target is not used.
            case 0:

                this.game.player.state[ 0 ] = x;
                this.game.player.state[ 1 ] = y;
                this.game.cellToPixel(x, y, this.game.player.stats);
                break;

            case 1:
                // Builds an actor of typeId from the first layer-1 row whose timing type bits
                // match. If no row matches, the new actor is never added. Here y is the value
                // stored in state[ 8 ] and passed to place, and x becomes state[ 13 ].
                Actor actor = new Actor( this.game );
                for ( int tindex = 0; tindex < this.game.layers[ 1 ].length; ++tindex ) {

                    short tid = this.game.layers[ 1 ][ tindex ];
                    int timing;

                    if ( ( ( timing = this.canvas.timings[ tid ] ) >> 4 & 0x3F ) == typeId ) {
                        short[][] frames;

                        // init( true ) is used only when an animation exists and typeId is below
                        // 15.
                        if ( ( frames = this.canvas.animations[ tid ] ) != null && typeId < 15 ) {
                            actor.init( true );
                        }
                        else {
                            actor.init( false );
                        }

                        actor.place( 0, 0, frames, timing, y, tid );
                        actor.state[ 8 ] = y;
                        actor.state[ 13 ] = x;
                        actor.setAction( 0, 0, 0 );
                        this.game.actors.addElement( actor );
                        break;
                    }
                }
                break;

            case 2:

                // Writes the cell into both state[ 0 ], state[ 1 ] and state[ 2 ], state[ 3 ],
                // then recomputes pixels into stats.
                target.state[ 2 ] = x;
                target.state[ 0 ] = x;
                target.state[ 3 ] = y;
                target.state[ 1 ] = y;
                this.game.cellToPixel( x, y, target.stats );
                break;

            case 3:

                // Passes x and y to refreshStats, then resets the target to action 0.
                target.refreshStats( x, y, false );
                target.setAction( 0, 0, 0 );
                break;

            default:
                return;
        }
    }

    final void runAction( int typeId, int action, byte x, byte y ) {

        Actor target = null;

        // Same target lookup as applyAction.
        if ( typeId > this.game.heroType ) {

            for ( int index = 0; index < this.game.actors.size(); ++index ) {

                if ( this.game.actors.elementAt( index ).paths != null && this.game.actors.elementAt( index ).state[ 13 ] == typeId ) {

                    target = this.game.actors.elementAt( index );
                    break;
                }
            }
        }
        else if ( typeId == this.game.heroType ) {

            target = this.game.player;
        }

        switch( action ) {

            case 0:
                // game.busy is set here and not cleared by this case.
                this.game.busy = true;
                this.game.monsterAi.setTarget( target, x, y );
                break;

            case 1:
                // Marks a monster turn when the target is not the player, then steps monsterAi
                // until settled.
                this.game.busy = true;
                if( typeId > this.game.heroType ) {

                    this.game.monsterTurn = true;
                    target.moved = true;
                }

                // keep running turns until no actor has pending work
                while( true ) {

                    // turnCounter[ 0 ] is incremented on every pass, including the final one that
                    // finds nothing to do.
                    ++this.game.turnCounter[ 0 ];
                    boolean busy = false;
                    int index = 0;
                    while( index < this.game.actors.size() ) {

                        Actor other = null;

                        if( ( other = this.game.actors.elementAt( index ) ).paths != null ) {

                            // An actor still has work when its pending list is non-empty or state[
                            // 10 ] is 1. Type 17 actors are ignored. The loop has no exit other
                            // than every remaining actor and the player being idle.
                            if( other.pending.size() != 0 || other.state[ 10 ] == 1 ) {
                                if( other.state[ 13 ] != 17 ) {
                                    busy = true;
                                    break;
                                }
                            }
                        }
                        ++index;
                    }

                    if( this.game.player.pending.size() != 0 || this.game.player.state[ 10 ] == 1 ) {

                        busy = true;
                    }

                    if( !busy ) {
                        break;
                    }

                    this.game.monsterAi.endTurn( false );
                }

                // Once settled, moved flags are cleared on all path actors and the player, bit 2
                // of dirtyFlags is raised, and the screen is repainted after a 50 ms pause.
                for( int index = 0; index < this.game.actors.size(); ++index ) {
                    Actor other;
                    if( ( other = this.game.actors.elementAt( index ) ).paths != null ) {

                        other.moved = false;
                    }
                }

                this.game.player.moved = false;
                this.game.dirtyFlags |= 2;
                GameCanvas.sleep( 50 );
                canvas.repaintNow();
                this.game.monsterTurn = false;
                this.game.busy = false;
                break;

            case 2:
                if ( target == null ) {
                    break;
                }

                // Saves the target's direction and action so they can be restored once action y
                // has played out in direction x.
                byte savedDirection = target.state[ 9 ];
                byte savedAction = target.state[ 10 ];

                this.game.busy = true;
                target.attacked = false;
                target.setAction( x, x, y );

                // Steps turns while the target is still in action y and has not reported an
                // attack.
                while( target.state[ 10 ] == y && !target.attacked ) {

                    this.game.monsterAi.endTurn( true );
                }

                this.game.busy = false;
                target.attacked = false;
                target.setAction( savedDirection, savedDirection, savedAction );
                GameCanvas.sleep( 20 );
                this.canvas.repaintNow();
                break;

            case 3:

                // Spawns a sprite of typeId at the pixel centre of cell ( x, y ), with direction
                // 0, skill 80 and no owner.
                short[] pixel = new short[ 2 ];
                this.game.cellToPixel( x, y, pixel );
                this.spawnSprite( pixel[ 0 ], pixel[ 1 ], 0, typeId, 80, null);
                break;

            case 4:
                // Starts action y without waiting and clears attacked; a null target is ignored.
                if( target != null ) {
                    target.setAction( x, x, y );
                    target.attacked = false;
                    break;
                }
                break;

            case 5:
                this.canvas.cursorX = x;
                this.canvas.cursorY = y;
                break;
            case 6:
                // A y of 1 shows the cursor; any other value hides it.
                if( y == 1 ) {

                    this.game.cursorShown = 1;
                    break;
                }
                this.game.cursorShown = 0;
                break;

            default:
                break;
        }
    }
}
