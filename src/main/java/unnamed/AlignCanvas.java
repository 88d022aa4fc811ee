package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas the red/cyan preview is aligned on. Painting and the arrow keys go to the
 * controller.
 */
public final class AlignCanvas extends Canvas {
    /**
     * The main class controlling the stereo process
     */
    private StereoController controller = null;

    public AlignCanvas(StereoController cont) {
        controller = cont;
    }

    public final void paint(Graphics g) {
        controller.paintPreview(this, g);
    }

    /**
     * Each press, and each repeat of a held key, moves the layers one step.
     *
     * @param keyCode the key code
     */
    public final void keyPressed(int keyCode) {
        controller.moveAlignment(getGameAction(keyCode));
    }

    public final void keyRepeated(int keyCode) {
        controller.moveAlignment(getGameAction(keyCode));
    }

    /**
     * Releasing the key resets the acceleration.
     *
     * @param keyCode the key code
     */
    public final void keyReleased(int keyCode) {
        controller.stopMoving(getGameAction(keyCode));
    }
}
