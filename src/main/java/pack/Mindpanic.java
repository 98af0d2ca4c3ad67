/*
 * MIDlet entry point: it creates the display handle and a BlockPuzzleCanvas for itself on
 * construction and shows that canvas whenever startApp runs; pausing and destroying do nothing.
 */
package pack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Mindpanic
        extends MIDlet {
    private Display display = Display.getDisplay(this);
    private BlockPuzzleCanvas canvas = new BlockPuzzleCanvas(this);

    public Mindpanic() {
    }

    protected void startApp()
            throws MIDletStateChangeException {
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
    }
}
