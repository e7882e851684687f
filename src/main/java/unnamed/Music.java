package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The background music; the game plays on in silence where the device has no sound.
final class Music {

    private Player player;

    final void setPaused(boolean paused) {
        try {
            if (paused) {
                if (this.player != null) {
                    this.player.stop();
                }
            } else {
                if (this.player == null) {
                    this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
                    this.player.setLoopCount(-1);
                }
                this.player.start();
            }
        } catch (Exception e) {
        }
    }
}
