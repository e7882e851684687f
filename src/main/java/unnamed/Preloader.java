package unnamed;

import jdev.CatMID;

// Main-menu entry "More Games": hands the URL property to the phone, which may block.
final class Preloader implements Runnable {

    private GameCanvas canvas;

    Preloader(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            CatMID.instance.platformRequest(this.canvas.url);
        } catch (Exception e) {
        }
    }
}
