package unnamed;

// The letterbox bars of the cut-scenes and the camera that follows an actor.
final class Panel {

    boolean visible;
    int scroll;
    private Game game;

    Panel(Game game) {
        this.game = game;
    }

    final void follow(Actor actor) {
        this.game.viewX = actor.stats[0];
        this.game.viewY = actor.stats[1];
        this.game.scrollTo(this.game.viewX, this.game.viewY, false, false);
    }
}
