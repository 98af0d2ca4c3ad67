/*
 * Solves level 1, reads back the stored progress, then restarts the MIDlet in the same emulator to
 * check that play resumes at level 2. The level item then wraps between levels 1 and 2 only, since
 * no later level is unlocked.
 */
package pack;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ProgressTest extends GameDriver {

    @Test
    public void solvingALevelStoresTheNextAndANewStartBeginsThere() throws Exception {
        openMainMenu();
        press(SOFT_RIGHT);
        play("RRRUUFDDDDFDDFRRRFLLDDPRUPFRRRFLUL");
        waitFor("level 1 solved", GameDriver::solved);
        // Record 1 of the "puzzle" store holds the level to start at in its first byte, which
        // becomes 2 once level 1 is solved.
        RecordStore store = RecordStore.openRecordStore("puzzle", false);
        assertEquals(2, store.getRecord(1)[0]);
        store.closeRecordStore();

        // the phone starts the MIDlet anew; the old one's timer goes with its VM
        canvas.tickTimer.cancel();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The test waits for both a new MIDlet and its current displayable, because the canvas is
        // cast and read right after.
        waitFor("a new start", () -> MIDletBridge.getCurrentMIDlet() != midlet
                && Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (BlockPuzzleCanvas) Display.getDisplay(midlet).getCurrent();
        assertEquals(2, BlockPuzzleCanvas.currentLevel);

        waitFor("the title", () -> (Integer) get(canvas, "titleY") == 0);
        press(DOWN);
        // The level item opens on level 2, and RIGHT wraps 2 to 1 and then 1 back to 2.
        select(2);
        assertEquals(2, selectedLevel());
        press(RIGHT);
        assertEquals(1, selectedLevel());
        press(RIGHT);
        assertEquals(2, selectedLevel());
    }
}
