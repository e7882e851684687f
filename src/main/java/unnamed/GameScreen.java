package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Menu {

    public GameScreen( Game game, int n ) {

        super( game, n );

        this.canvas = game.canvas;
        anchor = canvas.getAnchor( null, canvas.iconSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, n, 2 );
        rects[ 1 ][ 0 ] = ( short )anchor[ 0 ];
        rects[ 1 ][ 1 ] = ( short )anchor[ 1 ];
        anchor = canvas.getAnchor( null, canvas.iconSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, n, 3 );
        rects[ 1 ][ 2 ] = ( short )( anchor[ 0 ] - rects[ 1 ][ 0 ] );
        rects[ 1 ][ 3 ] = ( short )( anchor[ 1 ] - rects[ 1 ][ 1 ] );
        updateLayout();
        lines = buildLayout();
    }

    final void drawScreen( Graphics g, int n ) {

        paintMenu( g, n );
        drawBox( g, lines, -1, -1, rects[ 1 ][ 2 ], 20, 0, 0, rects[ 1 ][ 3 ], true, canvas.tick );
        canvas.drawDecorations( g, 3 );

        game.dirtyFlags = 0;
    }

    final void handleKey( int n, int n2 ) {

        switch( n ) {

            case -7:

                close();
                return;

            case -6:
            case 53:
            case -5:

                switch( phase ) {

                    case 0:

                        phase = 1;

                        switch( actions[ selection ] ) {

                            case 0:

                                if ( game.tryPay( 0, 1 ) ) {

                                    game.player.food += 10000;
                                }
                                break;

                            case 1:

                                if( game.tryPay( 1, 1 ) ) {

                                    game.player.gold += 10000;
                                }
                                break;

                            case 2:

                                if( game.tryPay( 2, 1 ) ) {

                                    game.player.stone += 500;
                                }
                                break;

                            case 3:

                                if( game.player.state[ 5 ] < 20 || game.counters[ 11 ] > 1 ) {

                                    if( game.tryPay( 3, 1 ) ) {
                                        game.player.spend( game.player.costs[ 1 ] - game.player.costs[ 0 ] );
                                        game.player.spend( game.player.costs[ 1 ] - game.player.costs[ 0 ] );
                                        game.player.spend( game.player.costs[ 1 ] - game.player.costs[ 0 ] );
                                    }
                                }
                                else {

                                    game.counters[ 11 ] = 1;

                                    if( game.tryPay( 11, 1 ) ) {
                                        game.counters[ 11 ] = 2;
                                    }
                                }
                                break;

                            case 4:

                                if( game.tryPay( 4, 1 ) ) {
                                    game.player.food += 5000;
                                    game.player.gold += 3000;
                                    game.player.stone += 200;
                                    game.player.spend( game.player.costs[ 1 ] - game.player.costs[ 0 ] );
                                }
                                break;

                            case 5:

                                if ( game.tryPay( 5, 1 ) ) {

                                    game.player.adjustSpeed( game.player.speed[ 0 ][ 0 ], game.player.speed[ 0 ][ 1 ], game.player.speed[ 0 ][ 3 ], -1 );
                                    game.player.speed[ 0 ][ 1 ] += 2;

                                    if( game.player.speed[ 0 ][ 1 ] > 10 ) {

                                        game.player.speed[ 0 ][ 1 ] = 10;
                                    }
                                    game.player.adjustSpeed( game.player.speed[ 0 ][ 0 ], game.player.speed[ 0 ][ 1 ], game.player.speed[ 0 ][ 3 ], 1 );
                                    game.player.intersects( game.player.speed[ 0 ] );
                                }
                                break;

                            case 6:

                                if( game.player.count < game.player.limit ) {

                                    if( game.tryPay( 6, 1 ) ) {
                                        game.player.train( 19, 0, 1 );
                                    }
                                }
                                else {

                                    if( game.tryPay( 12, 1 ) ) {

                                        switch( game.player.limit ) {

                                            case 40:

                                                game.player.limit = 70;
                                                game.counters[ 12 ] = 3;
                                                break;

                                            case 70:

                                                game.player.limit = 100;
                                                game.counters[ 12 ] = 4;
                                                break;

                                            case 100:
                                                break;

                                            default:

                                                game.player.limit = 40;
                                                game.counters[ 12 ] = 2;
                                                break;
                                        }
                                    }
                                }
                                break;

                            case 7:

                                if ( game.player.count < game.player.limit ) {

                                    if( game.tryPay( 7, 1 ) ) {
                                        game.player.train( 12, 0, 1 );
                                    }
                                }
                                else {

                                    if( game.tryPay( 12, 1 ) ) {

                                        switch( game.player.limit ) {

                                            case 40:

                                                game.player.limit = 70;
                                                game.counters[ 12 ] = 3;
                                                break;

                                            case 70:

                                                game.player.limit = 100;
                                                game.counters[ 12 ] = 4;
                                                break;

                                            case 100:
                                                break;
                                            default:

                                                game.player.limit = 40;
                                                game.counters[ 12 ] = 2;
                                                break;
                                        }
                                    }
                                }
                                break;

                            case 8:

                                if ( game.player.count < game.player.limit ) {

                                    if( game.tryPay( 8, 1 ) ) {
                                        game.player.train( 13, 0, 1 );
                                    }
                                }
                                else {

                                    if( game.tryPay( 12, 1 ) ) {

                                        switch( game.player.limit ) {

                                            case 40:

                                                game.player.limit = 70;
                                                game.counters[ 12 ] = 3;
                                                break;
                                            case 70:

                                                game.player.limit = 100;
                                                game.counters[ 12 ] = 4;
                                                break;
                                            case 100:
                                                break;

                                            default:

                                                game.player.limit = 40;
                                                game.counters[ 12 ] = 2;
                                                break;
                                        }
                                    }
                                }
                                break;

                            case 9:

                                if( game.player.count < game.player.limit ) {

                                    if( game.tryPay( 9, 1 ) ) {
                                        game.player.train( 14, 0, 1 );
                                    }
                                }
                                else {

                                    if( game.tryPay( 12, 1 ) ) {

                                        switch( game.player.limit ) {

                                            case 40:

                                                game.player.limit = 70;
                                                game.counters[ 12 ] = 3;
                                                break;

                                            case 70:

                                                game.player.limit = 100;
                                                game.counters[ 12 ] = 4;
                                                break;

                                            case 100:
                                                break;
                                            default:

                                                game.player.limit = 40;
                                                game.counters[ 12 ] = 2;
                                                break;
                                        }
                                    }
                                }
                                break;

                            case 10:

                                game.counters[ 10 ] = 1;

                                if( game.tryPay( 10, 1 ) ) {

                                    game.counters[ 10 ] = 2;
                                }
                                break;

                            case 11:

                                if( game.tryPay( 11, 1 ) ) {
                                    game.counters[ 11 ] = 2;
                                }
                                break;

                            case 12:

                                if( game.tryPay( 12, 1 ) ) {

                                    switch( game.player.limit ) {

                                        case 40:

                                            game.player.limit = 70;
                                            game.counters[ 12 ] = 3;
                                            break;
                                        case 70:

                                            game.player.limit = 100;
                                            game.counters[ 12 ] = 4;
                                            break;
                                        case 100:
                                            break;
                                        default:

                                            game.player.limit = 40;
                                            game.counters[ 12 ] = 2;
                                            break;
                                    }
                                }
                                break;

                            case 13:

                                if( game.tryPay( 13, 1 ) ) {

                                    switch( game.player.tier ) {

                                        case 40:

                                            game.player.tier = 70;
                                            game.counters[ 13 ] = 3;
                                            break;

                                        case 70:

                                            game.player.tier = 100;
                                            game.counters[ 13 ] = 4;
                                            break;

                                        case 100:
                                            break;
                                        default:

                                            game.player.tier = 40;
                                            game.counters[ 13 ] = 2;
                                            break;
                                    }
                                }
                                break;

                            case 14:

                                canvas.flags[ 1 ] = 1;

                                if( game.tryPay( 14, 1 ) ) {

                                    canvas.flags[ 1 ] = 2;
                                    canvas.screen = new SaveManager( game );
                                    canvas.screen.save();
                                    canvas.screen = null;
                                }
                                break;
                        }
                        updateLayout();
                        lines = buildLayout();
                        phase = 0;

                    case 1:
                    default:
                        break;
                }
                canvas.resetInput();
                break;

            case -4:
            case 54:

                handleMenuKey( -4, n2 );
                canvas.resetInput();
                break;

            case -3:
            case 52:

                handleMenuKey( -3, n2 );
                canvas.resetInput();
                break;

            case -2:
            case -1:
            case 50:
            case 56:

                switch( phase ) {

                    case 0:

                        selection = ( byte )GameCanvas.clampIndex( selection, lines.length, n, 6 );

                    case 1:
                    default:
                        break;
                }
                canvas.resetInput();
                break;
        }
        Menu.lastKey = ( byte )n2;
        game.dirtyFlags |= 1;
    }
}
