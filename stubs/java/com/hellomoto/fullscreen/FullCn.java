package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset maker's full-screen canvas, which no registry serves. It is a plain
 * MIDP Canvas that hands each key press and release to the subclass's KEYPRESSED and KEYRELEASED.
 */
public abstract class FullCn extends Canvas {
    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(final int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(final int keyCode) {
        KEYRELEASED(keyCode);
    }
}
