// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what Mindpanic calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Extra drawing on a MIDP Graphics: mirrored or turned images, and colours with alpha. */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws the whole image, mirrored or turned a quarter counter-clockwise, with its top left at x, y. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == FLIP_VERTICAL) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (manipulation == ROTATE_90) {
            transform = Sprite.TRANS_ROT270;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** MIDP has no alpha: only the RGB part is kept. */
    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
    }
}
