package unnamed;

// Screen effects of the special attacks: a shake (storeName 0 across, 1 up and down, for countdown ticks)
// and a flash (autoCount ticks).
final class StateMachine {

    boolean busy;
    int storeName;
    int countdown;
    int autoCount;

    // A hostile actor moved by a script strikes as it arrives.
    final void onActorTouch(Actor actor) {
        actor.setAction(actor.state[9], actor.state[11], 5);
    }
}
