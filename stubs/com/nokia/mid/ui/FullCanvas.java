// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what Mindpanic calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen, soft-key area included. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    /** The keypad's 5 is FIRE, as on Nokia phones; every other key as the host maps it. */
    public int getGameAction(int keyCode) {
        if (keyCode == KEY_NUM5) {
            return FIRE;
        }
        return super.getGameAction(keyCode);
    }
}
