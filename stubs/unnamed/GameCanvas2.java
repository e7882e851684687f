package unnamed;

// STAND-IN for the SMS billing service of the original game (GameCanvas2): it sends no SMS and opens
// no connection of any kind. Every purchase answers "not paid"; only a test's own code may set `paid`.
public final class GameCanvas2 {

    public static String smsNumber;
    static int mode;
    static boolean paid;

    static boolean purchase(int product, int count) {
        mode = 2;
        new StateSetter(new GameCanvas2()).run();
        return mode == 4 && paid;
    }
}
