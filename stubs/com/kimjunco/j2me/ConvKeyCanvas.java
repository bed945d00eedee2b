/*
 * Stand-in for the ConvKeyCanvas base class of the original handset library, which no registry
 * serves. A full-screen MIDP Canvas that hands painting to pai_m, key events to keyPress_m and
 * keyReleas_m, and repainting to repai_m; written from the calls GameCanvas makes.
 */
package com.kimjunco.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ConvKeyCanvas extends Canvas {

    /** Draws one frame; called from paint. */
    protected abstract void pai_m(Graphics g);

    /** A key went down; code is the MIDP key code. */
    protected abstract void keyPress_m(int code);

    /** A key went up; code is the MIDP key code. */
    protected abstract void keyReleas_m(int code);

    /** Asks for a repaint of the whole canvas. */
    public void repai_m() {
        repaint();
    }

    protected void paint(Graphics g) {
        pai_m(g);
    }

    protected void keyPressed(int code) {
        keyPress_m(code);
    }

    protected void keyReleased(int code) {
        keyReleas_m(code);
    }
}
