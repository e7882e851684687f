/*
 * Runnable that sets the shared static GameCanvas2.mode to 4 when run.
 */
package unnamed;

final class StateSetter implements Runnable
{
    private GameCanvas2 owner;
    StateSetter(GameCanvas2 owner) {
        this.owner = owner;
    }
    public final void run() {
        GameCanvas2.mode = 4;
    }
}
