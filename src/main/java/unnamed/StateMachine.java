package unnamed;

// Screen effects of the special attacks: a shake (shakeAxis 0 across, 1 up and down, for shakeTicks ticks)
// and a flash (flashTicks ticks).
final class StateMachine {

    boolean busy;
    int shakeAxis;
    int shakeTicks;
    int flashTicks;

    // A hostile actor moved by a script strikes as it arrives.
    final void onActorTouch(Actor actor) {
        actor.setAction(actor.state[9], actor.state[11], 5);
    }
}
