/*
 * A short-lived effect: setup places it and picks its frames by direction, update steps one frame
 * every delay ticks, slides owned effects 6 pixels a tick and lets the owner hit what the box
 * covers, and expire ends it with -1 in rect[3].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class Sprite {

    short[] rect = new short[4];
    int[] info = new int[2];
    private Game game;
    private short[] path;
    private int delay;
    private int type;
    private int direction;
    private int action;
    private Actor owner;
    private int age;
    private int frame;

    Sprite(Game game) {
        this.game = game;
    }

    void setup(int x, int y, short[][] frames, int timing, int type, int direction, int skill, Actor owner, int index) {
        this.info[0] = x;
        this.info[1] = y;
        // Only the low four bits of timing count, and at least one so update never divides by
        // zero; timing 0x23 gives a delay of 3.
        this.delay = Math.max(1, timing & 15);
        this.type = type;
        this.direction = direction;
        this.owner = owner;
        this.age = 0;
        this.frame = 0;
        if (owner != null) {
            // The action handed to applyAreaEffect is the skill plus 11 when the owner's id is
            // heroClass + 1, else plus 26.
            this.action = skill + (owner.state[13] == this.game.heroClass + 1 ? 11 : 26);
        }

        // Directions 0 and 1 take sequence 0, and 2 and 3 take sequence 1, clamped to the last one
        // there is; an empty choice leaves the sprite spent at once.
        if (frames.length == 0 || (this.path = frames[Math.max(0, Math.min(direction / 2, frames.length - 1))]).length == 0) {
            this.path = null;
            this.owner = null;
            this.rect[3] = -1;
            return;
        }

        this.updateRect();
    }

    void update() {
        // With delay 3 and four frames, ages 0 to 11 show frames 0 to 3 and the update at age 12
        // expires it.
        this.frame = this.age++ / this.delay;
        if (this.frame >= this.path.length) {
            this.expire();
            return;
        }

        if (this.owner != null && this.type != 27 && this.type != 29) {
            if (this.direction == 1) {
                this.info[0] += 6;
            } else if (this.direction == 3) {
                this.info[0] -= 6;
            }
        }

        this.updateRect();
        if (this.owner != null) {
            this.owner.applyAreaEffect(this.rect, this.action);
        }
    }

    void draw(Graphics g) {
        this.game.canvas.drawSpriteGroup(g, this.path, this.info[0] + this.game.metrics[6], this.info[1] + this.game.metrics[7],
                this.frame, -1, null);
    }

    private void updateRect() {
        this.rect[0] = this.rect[2] = (short) this.info[0];
        this.rect[1] = this.rect[3] = (short) this.info[1];
        this.game.canvas.unionBounds(this.info[0], this.info[1], this.path[this.frame], this.rect, -1);
        // A live box never reads as expired, even at the top edge of the map.
        if (this.rect[3] < 0) {
            this.rect[3] = 0;
        }
    }

    // As Actor.releaseFrom: the owner's next attack may hit the same targets again.
    private void expire() {
        this.rect[3] = -1;
        if (this.owner == null) {
            return;
        }

        byte id = this.owner.state[13];
        for (int i = 0; i < this.game.actors.size(); ++i) {
            Actor other = this.game.actors.elementAt(i);
            // Actors with more than 14 state bytes hold the mark in state[41]; shorter ones hold
            // it in state[5], and only when their id is 30.
            if (other.state.length > 14) {
                if (other.state[41] == id) {
                    other.state[41] = -1;
                }
            } else if (other.state[13] == 30 && other.state[5] == id) {
                other.state[5] = -1;
            }
        }

        this.owner = null;
    }
}
