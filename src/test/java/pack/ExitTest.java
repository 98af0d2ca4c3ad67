/*
 * Checks the exit path from the main menu.
 */
package pack;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {

    @Test
    public void theRightSoftKeyAsksAndTheLeftSoftKeyEndsTheMidlet() throws Exception {
        openMainMenu();
        // The first right soft key resumes play with menuState 0, and the second asks to quit with
        // menuState 2; a right press then cancels and a left press confirms.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(2, BlockPuzzleCanvas.menu.menuState);
        press(SOFT_RIGHT);
        assertEquals(0, BlockPuzzleCanvas.menu.menuState);
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
