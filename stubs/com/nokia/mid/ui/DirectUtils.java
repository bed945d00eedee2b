/*
 * Stand-in for the handset UI extension that no registry serves: hands out a DirectGraphics
 * that draws through the given MIDP Graphics. Written from the calls TileMap makes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
