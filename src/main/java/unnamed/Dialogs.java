/*
 * Shows modal text boxes over the game. show, confirm and addLine all go through open, which wraps
 * the text into entries and then runs its own loop of key polling and repainting every 50 ms. The
 * loop ends when the reader pages past the last entry, or cancels a confirm. While open runs,
 * paint draws the current page, either as a caption near the bottom (style 5) or inside a panel
 * with an optional name plate and portrait. get returns one shared instance and rebinds it to the
 * given Game. open clears entries, options and ref on exit, so paint draws nothing between
 * dialogs.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Dialogs {

    /**
     * The single shared dialog, created on the first call to get and reused after that.
     */
    static Dialogs instance;
    Game game;
    String speaker;
    /**
     * Chooses the plate position: layoutRects[6] when true, layoutRects[7] otherwise.
     */
    boolean self;
    String[] entries;
    String[] options;
    /**
     * ref[0] is the frame of hudSprites drawn as the portrait; null draws no portrait.
     */
    private short[] ref;
    private int style;
    /**
     * Index of the first entry on screen; open advances it by pageSize.
     */
    private int page;
    /**
     * True only for addLine, and only then does paint draw the speaker's name plate.
     */
    private boolean named;

    static Dialogs get(Game g) {
        if (instance == null) {
            instance = new Dialogs();
        }

        instance.game = g;
        return instance;
    }

    /**
     * With no options, key -7 counts as advancing, so every key that ends this box ends it the
     * same way.
     */
    void show(String text, short[] ref, int style) {
        this.named = false;
        this.open(text, ref, style, null);
    }

    boolean confirm(String text, int style) {
        String[] labels = this.game.canvas.texts;
        this.named = false;
        return this.open(text, null, style, new String[]{GameCanvas.getLine(labels[6], 0), GameCanvas.getLine(labels[6], 1)});
    }

    void addLine(String text, short[] ref, int type) {
        this.named = true;
        this.open(text, ref, type, null);
    }

    private boolean open(String text, short[] ref, int style, String[] options) {
        Game game = this.game;
        GameCanvas canvas = game.canvas;
        this.ref = ref;
        this.style = style;
        this.page = 0;
        this.options = options;
        // The width of style 5 leaves 8 px on each side, matching the x of 8 that paint uses;
        // other styles wrap to the width of layoutRects[5].
        this.entries = canvas.wrapText(text, style == 5 ? GameCanvas.screenWidth - 16 : canvas.layoutRects[5][2], true, 0, true);
        canvas.resetInput();
        int answer = -1;

        while (answer < 0) {
            int key = canvas.pollKey();
            if (key == -6 || key == -5 || key == Canvas.KEY_NUM5 || key == -7 && options == null) {
                // Example: 7 entries and 3 rows a page: page goes 0, then 3, then 6, and from 6
                // the sum 6 + 3 >= 7 ends the dialog with answer 1.
                if (this.page + this.pageSize(canvas) >= this.entries.length) {
                    answer = 1;
                } else {
                    this.page += this.pageSize(canvas);
                }
            } else if (key == -7) {
                answer = 0;
            }

            // Input is cleared after any non-zero key, so the next poll starts from a fresh state.
            if (key != 0) {
                canvas.resetInput();
            }

            ++canvas.tick;
            canvas.repaintNow();
            GameCanvas.sleep(50);
        }

        this.entries = null;
        this.options = null;
        this.ref = null;
        canvas.resetInput();
        // Marks the whole screen for redrawing once the box is gone.
        game.dirtyFlags = 127;
        canvas.repaintNow();
        return answer == 1;
    }

    /**
     * Whole text rows that fit the box, but never fewer than 1. Example: style 5 on a 320 px
     * screen with a 16 px font gives 106 / 16 = 6 rows.
     */
    private int pageSize(GameCanvas canvas) {
        return Math.max(1, (this.style == 5 ? GameCanvas.screenHeight / 3 : canvas.layoutRects[5][3]) / canvas.fontHeight);
    }

    void paint(Graphics g) {
        Game game = this.game;
        String[] lines = this.entries;
        if (lines == null || game == null) {
            return;
        }

        GameCanvas canvas = game.canvas;
        int step = canvas.fontHeight;
        int rows = this.pageSize(canvas);
        if (this.style == 5) {
            // The caption sits on the bottom edge: with 2 lines of 16 px its top is screenHeight -
            // 20 - 32, so a short last page does not float.
            int shown = Math.max(0, Math.min(rows, lines.length - this.page));
            drawLines(g, 8, GameCanvas.screenHeight - 20 - shown * step, GameCanvas.screenWidth - 16, rows * step, lines, this.page, step);
        } else {
            short[] box = canvas.layoutRects[4];
            short[] area = canvas.layoutRects[5];
            canvas.drawPanel(g, box[0], box[1], box[2], box[3], 0, 1, 1, 0);
            if (this.style < 3) {
                // Name plate and portrait: left side for the hero, right side for the others.
                short[] plate = canvas.layoutRects[this.self ? 6 : 7];
                int plateH = step + 4;
                short[] ref = this.ref;
                if (ref != null) {
                    canvas.drawVectorSprite(g, canvas.hudSprites, plate[0], plate[1] - (plateH >> 1) - 12, 20, ref[0], null);
                }

                String name = this.speaker;
                if (this.named && name != null) {
                    int plateW = canvas.measureText(name) + 12;
                    canvas.drawPanel(g, plate[0] - (plateW >> 1), plate[1] - (plateH >> 1), plateW, plateH, 0, 1, 3, 0);
                    GameCanvas.drawShadowText(plain(name), plate[0] - (plateW >> 1) + 6, plate[1] - (plateH >> 1) + 2, g, 16777215, 0);
                }
            }

            drawLines(g, area[0], area[1], area[2], rows * step, lines, this.page, step);
        }

        canvas.drawDecorations(g, this.options != null ? 3 : 1);
    }

    /**
     * Uses the game's font height as the line step.
     */
    void drawText(Graphics g, int x, int y, int w, int h, String[] lines, int first, short[] unused) {
        drawLines(g, x, y, w, h, lines, first, this.game.canvas.fontHeight);
    }

    /**
     * Clips to the box and draws lines from first until the lines or the box height run out, then
     * restores the full-screen clip for later drawing.
     */
    private static void drawLines(Graphics g, int x, int y, int w, int h, String[] lines, int first, int step) {
        g.setClip(x, y, w, h);
        for (int i = Math.max(0, first), lineY = y; i < lines.length && lineY < y + h; ++i, lineY += step) {
            GameCanvas.drawShadowText(plain(lines[i]), x, lineY, g, 16777215, 0);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Drops the markup that wrapText measures as zero width: "&X" (both characters) and '*'.
    private static String plain(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '&') {
                // Skips the character after '&' as well; an '&' at the very end just ends the
                // loop.
                ++i;
            } else if (ch != '*') {
                buffer.append(ch);
            }
        }

        return buffer.toString();
    }
}
