/*
 * Drives a purchase menu. The constructor sizes the list area from two icon anchors centred on the
 * screen and builds its rows, and paint draws background, list and decorations. handleCommand maps
 * keys: -7 closes, the select keys buy the offer under the cursor through game.tryPurchase and
 * grant its reward, side keys navigate, and up and down move the cursor. state guards purchases:
 * selection only acts in state 0, which is raised to 1 while an offer runs and reset afterwards.
 * After every selection the layout is rebuilt, and every handled key records the previous key and
 * requests a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Menu {

    public GameScreen( Game game, int screen ) {

        super( game, screen );

        // bounds[ 1 ] becomes { x, y, w, h }. Anchor 2 gives the corner, and anchor 3 gives the
        // far point whose difference is the size; anchors (40,30) and (200,150) give a 160 by 120
        // area.
        rect = canvas.getAnchor( null, canvas.iconSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, screen, 2 );
        bounds[ 1 ][ 0 ] = rect[ 0 ];
        bounds[ 1 ][ 1 ] = rect[ 1 ];
        rect = canvas.getAnchor( null, canvas.iconSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, screen, 3 );
        bounds[ 1 ][ 2 ] = ( short )( rect[ 0 ] - bounds[ 1 ][ 0 ] );
        bounds[ 1 ][ 3 ] = ( short )( rect[ 1 ] - bounds[ 1 ][ 1 ] );
        // updateLayout runs before buildLayout here, the same order used after each purchase.
        updateLayout();
        rows = buildLayout();
    }

    final void paint( Graphics g, int dirty ) {

        drawBackground( g, dirty );
        drawList( g, rows, -1, -1, bounds[ 1 ][ 2 ], 20, 0, 0, bounds[ 1 ][ 3 ], true, canvas.tick );
        canvas.drawDecorations( g, 3 );

        // Clearing dirtyFlags after drawing consumes every flag raised before this paint.
        game.dirtyFlags = 0;
    }

    final void handleCommand( int key, int previousKey ) {

        switch( key ) {

            case -7:

                // Closing returns at once, so Menu.lastKey and the dirty flag below are not
                // updated for this key.
                close();
                return;

            case -6:
            case Canvas.KEY_NUM5:
            case -5:

                switch( state ) {

                    case 0:

                        state = 1;

                        // actions[ cursor ] picks the offer. The id passed to tryPurchase is
                        // usually the case number, except in case 3, which may use 11, and cases 6
                        // to 9, which use 12 when the bag is full.
                        switch( actions[ cursor ] ) {

                            case 0:

                                if ( game.tryPurchase( 0, 1 ) ) {

                                    game.player.totalGold += 10000;
                                }
                                break;

                            case 1:

                                if( game.tryPurchase( 1, 1 ) ) {

                                    game.player.totalCoins += 10000;
                                }
                                break;

                            case 2:

                                if( game.tryPurchase( 2, 1 ) ) {

                                    game.player.totalGems += 500;
                                }
                                break;

                            case 3:

                                // While player.state[ 5 ] is below 20, or offer 11 is owned (flag
                                // above 1), three grants run. Each grant reads xpState afresh
                                // after the previous one. Otherwise offer 11 is tried, with its
                                // flag at 1 before the attempt and 2 on success.
                                if( game.player.state[ 5 ] < 20 || game.offerFlags[ 11 ] > 1 ) {

                                    if( game.tryPurchase( 3, 1 ) ) {
                                        game.player.gainExperience( game.player.xpState[ 1 ] - game.player.xpState[ 0 ] );
                                        game.player.gainExperience( game.player.xpState[ 1 ] - game.player.xpState[ 0 ] );
                                        game.player.gainExperience( game.player.xpState[ 1 ] - game.player.xpState[ 0 ] );
                                    }
                                }
                                else {

                                    game.offerFlags[ 11 ] = 1;

                                    if( game.tryPurchase( 11, 1 ) ) {
                                        game.offerFlags[ 11 ] = 2;
                                    }
                                }
                                break;

                            case 4:

                                if( game.tryPurchase( 4, 1 ) ) {
                                    game.player.totalGold += 5000;
                                    game.player.totalCoins += 3000;
                                    game.player.totalGems += 200;
                                    game.player.gainExperience( game.player.xpState[ 1 ] - game.player.xpState[ 0 ] );
                                }
                                break;

                            case 5:

                                if ( game.tryPurchase( 5, 1 ) ) {

                                    // The slot-0 item's effects are removed at its old value,
                                    // which is raised by 2 and capped at 10, and then reapplied. A
                                    // value of 9 becomes 11 and is capped to 10.
                                    game.player.applyItemEffects( game.player.slotTable[ 0 ][ 0 ], game.player.slotTable[ 0 ][ 1 ], game.player.slotTable[ 0 ][ 3 ], -1 );
                                    game.player.slotTable[ 0 ][ 1 ] += 2;

                                    if( game.player.slotTable[ 0 ][ 1 ] > 10 ) {

                                        game.player.slotTable[ 0 ][ 1 ] = 10;
                                    }
                                    game.player.applyItemEffects( game.player.slotTable[ 0 ][ 0 ], game.player.slotTable[ 0 ][ 1 ], game.player.slotTable[ 0 ][ 3 ], 1 );
                                    game.player.unlockAvailable( game.player.slotTable[ 0 ] );
                                }
                                break;

                            case 6:

                                // Cases 6 to 9 add an item (19, 12, 13 or 14) only when the bag
                                // has room; a full bag instead sells the deck-limit offer 12.
                                if( game.player.bagCount < game.player.deckLimit ) {

                                    if( game.tryPurchase( 6, 1 ) ) {
                                        game.player.addToBag( 19, 0, 1 );
                                    }
                                }
                                else {

                                    if( game.tryPurchase( 12, 1 ) ) {

                                        // Deck limit ladder: 40 goes to 70 (flag 3), 70 to 100
                                        // (flag 4), 100 stays, and any other value, such as the
                                        // starting 10, goes to 40 (flag 2).
                                        switch( game.player.deckLimit ) {

                                            case 40:

                                                game.player.deckLimit = 70;
                                                game.offerFlags[ 12 ] = 3;
                                                break;

                                            case 70:

                                                game.player.deckLimit = 100;
                                                game.offerFlags[ 12 ] = 4;
                                                break;

                                            case 100:
                                                break;

                                            default:

                                                game.player.deckLimit = 40;
                                                game.offerFlags[ 12 ] = 2;
                                                break;
                                        }
                                    }
                                }
                                break;

                            case 7:

                                if ( game.player.bagCount < game.player.deckLimit ) {

                                    if( game.tryPurchase( 7, 1 ) ) {
                                        game.player.addToBag( 12, 0, 1 );
                                    }
                                }
                                else {

                                    if( game.tryPurchase( 12, 1 ) ) {

                                        switch( game.player.deckLimit ) {

                                            case 40:

                                                game.player.deckLimit = 70;
                                                game.offerFlags[ 12 ] = 3;
                                                break;

                                            case 70:

                                                game.player.deckLimit = 100;
                                                game.offerFlags[ 12 ] = 4;
                                                break;

                                            case 100:
                                                break;
                                            default:

                                                game.player.deckLimit = 40;
                                                game.offerFlags[ 12 ] = 2;
                                                break;
                                        }
                                    }
                                }
                                break;

                            case 8:

                                if ( game.player.bagCount < game.player.deckLimit ) {

                                    if( game.tryPurchase( 8, 1 ) ) {
                                        game.player.addToBag( 13, 0, 1 );
                                    }
                                }
                                else {

                                    if( game.tryPurchase( 12, 1 ) ) {

                                        switch( game.player.deckLimit ) {

                                            case 40:

                                                game.player.deckLimit = 70;
                                                game.offerFlags[ 12 ] = 3;
                                                break;
                                            case 70:

                                                game.player.deckLimit = 100;
                                                game.offerFlags[ 12 ] = 4;
                                                break;
                                            case 100:
                                                break;

                                            default:

                                                game.player.deckLimit = 40;
                                                game.offerFlags[ 12 ] = 2;
                                                break;
                                        }
                                    }
                                }
                                break;

                            case 9:

                                if( game.player.bagCount < game.player.deckLimit ) {

                                    if( game.tryPurchase( 9, 1 ) ) {
                                        game.player.addToBag( 14, 0, 1 );
                                    }
                                }
                                else {

                                    if( game.tryPurchase( 12, 1 ) ) {

                                        switch( game.player.deckLimit ) {

                                            case 40:

                                                game.player.deckLimit = 70;
                                                game.offerFlags[ 12 ] = 3;
                                                break;

                                            case 70:

                                                game.player.deckLimit = 100;
                                                game.offerFlags[ 12 ] = 4;
                                                break;

                                            case 100:
                                                break;
                                            default:

                                                game.player.deckLimit = 40;
                                                game.offerFlags[ 12 ] = 2;
                                                break;
                                        }
                                    }
                                }
                                break;

                            case 10:

                                // The flag is 1 before the attempt and becomes 2 only on success.
                                game.offerFlags[ 10 ] = 1;

                                if( game.tryPurchase( 10, 1 ) ) {

                                    game.offerFlags[ 10 ] = 2;
                                }
                                break;

                            case 11:

                                if( game.tryPurchase( 11, 1 ) ) {
                                    game.offerFlags[ 11 ] = 2;
                                }
                                break;

                            case 12:

                                if( game.tryPurchase( 12, 1 ) ) {

                                    switch( game.player.deckLimit ) {

                                        case 40:

                                            game.player.deckLimit = 70;
                                            game.offerFlags[ 12 ] = 3;
                                            break;
                                        case 70:

                                            game.player.deckLimit = 100;
                                            game.offerFlags[ 12 ] = 4;
                                            break;
                                        case 100:
                                            break;
                                        default:

                                            game.player.deckLimit = 40;
                                            game.offerFlags[ 12 ] = 2;
                                            break;
                                    }
                                }
                                break;

                            case 13:

                                if( game.tryPurchase( 13, 1 ) ) {

                                    // Hand limit follows the same 40, 70, 100 ladder, tracked in
                                    // flag 13.
                                    switch( game.player.handLimit ) {

                                        case 40:

                                            game.player.handLimit = 70;
                                            game.offerFlags[ 13 ] = 3;
                                            break;

                                        case 70:

                                            game.player.handLimit = 100;
                                            game.offerFlags[ 13 ] = 4;
                                            break;

                                        case 100:
                                            break;
                                        default:

                                            game.player.handLimit = 40;
                                            game.offerFlags[ 13 ] = 2;
                                            break;
                                    }
                                }
                                break;

                            case 14:

                                // canvas.flags[ 1 ] is 1 during the attempt. On success it becomes
                                // 2 and a temporary SaveManager writes the game, then
                                // canvas.screen is cleared again.
                                canvas.flags[ 1 ] = 1;

                                if( game.tryPurchase( 14, 1 ) ) {

                                    canvas.flags[ 1 ] = 2;
                                    canvas.screen = new SaveManager( game );
                                    canvas.screen.save();
                                    canvas.screen = null;
                                }
                                break;
                        }
                        // Rebuilding runs after every selection, bought or not, then state returns
                        // to 0 and control falls into case 1's break.
                        updateLayout();
                        rows = buildLayout();
                        state = 0;

                    case 1:
                    default:
                        break;
                }
                canvas.resetInput();
                break;

            case -4:
            case Canvas.KEY_NUM6:

                // Both the side keys and the 4 and 6 keys pass the soft key code to navigate.
                navigate( -4, previousKey );
                canvas.resetInput();
                break;

            case -3:
            case Canvas.KEY_NUM4:

                navigate( -3, previousKey );
                canvas.resetInput();
                break;

            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM8:

                switch( state ) {

                    case 0:

                        // The cursor only moves in state 0, bounded by the row count; control then
                        // falls through to the break.
                        cursor = ( byte )GameCanvas.clampIndex( cursor, rows.length, key, 6 );

                    case 1:
                    default:
                        break;
                }
                canvas.resetInput();
                break;
        }
        // Records the previous key for the next call and raises bit 1 of dirtyFlags for every key,
        // including unhandled ones.
        Menu.lastKey = ( byte )previousKey;
        game.dirtyFlags |= 1;
    }
}
