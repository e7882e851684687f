package unnamed;

// The in-game screen that is open (0 the in-game menu, 1..4 the screens), -1 when none.
final class Popup {

    static int current = -1;
}
