/*
 * Walks the start-up sequence: splash in state 0, then a key moves to the title in state 1, whose
 * titleY climbs to 0. A key then opens the main menu with gameState 2.
 */
package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameDriver {

    @Test
    public void splashThenTitleSlidesInThenAKeyOpensTheMainMenu() throws Exception {
        startMidlet();
        assertEquals(0, get(canvas, "gameState"));
        press(FIRE);
        waitFor("the title", () -> (Integer) get(canvas, "gameState") == 1);
        // A negative titleY shows the title has not finished sliding in, and menuState stays 0
        // until it has.
        assertTrue((Integer) get(canvas, "titleY") < 0);
        assertEquals(0, BlockPuzzleCanvas.menu.menuState);
        waitFor("the title to slide in", () -> (Integer) get(canvas, "titleY") == 0);
        press(FIRE);
        assertEquals(1, BlockPuzzleCanvas.menu.menuState);
        assertEquals(2, get(canvas, "gameState"));
    }
}
