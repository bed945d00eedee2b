/*
 * Stand-in for the handset UI extension that no registry serves: draws a whole image flipped or
 * rotated through MIDP's Graphics.drawRegion. Only the members TileMap uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_180 = 180;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws img at x, y with the anchor after applying the flip and rotate bits in manipulation. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        // Rotations other than 180 are ignored here; Nokia's class also turns by 90 and 270.
        if ((manipulation & 0x1FFF) == ROTATE_180) {
            // a half turn is both flips at once
            flipH = !flipH;
            flipV = !flipV;
        }
        int transform;
        if (flipH && flipV) {
            transform = Sprite.TRANS_ROT180;
        } else if (flipH) {
            transform = Sprite.TRANS_MIRROR;
        } else if (flipV) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else {
            transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
