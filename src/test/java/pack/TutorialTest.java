/*
 * Checks tutorial 1 end to end. Its help pages turn with all four direction keys, its demo solves
 * the level and starts again while still scripted, and FIRE after the demo's first steps leaves
 * the tutorial for the playable level 1.
 */
package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest extends GameDriver {

    private static void turnPage(int key, int page) throws Exception {
        press(key);
        waitFor("help page " + page, () -> (Integer) get(canvas, "helpPage") == page);
    }

    @Test
    public void aTutorialShowsItsPagesPlaysItsDemoToTheEndAndAKeyStartsTheLevel() throws Exception {
        openMainMenu();
        chooseLevel(1);
        assertTrue(BlockPuzzleCanvas.scripted);
        assertEquals(0, get(canvas, "helpPage"));
        int pages = ((int[]) get(canvas, "helpPageCounts"))[0];
        // More than two pages makes the UP wrap to the last page distinct from a single RIGHT
        // step.
        assertTrue(pages > 2);
        turnPage(UP, pages - 1);
        turnPage(DOWN, 0);
        turnPage(RIGHT, 1);
        turnPage(LEFT, 0);

        waitFor("the demo to solve tutorial 1", GameDriver::solved);
        assertTrue(BlockPuzzleCanvas.scripted);

        // A scriptIndex of 2 or less after the solve shows the demo has restarted, and FIRE is
        // pressed only once it passes 2.
        waitFor("the demo to begin again", () -> !solved() && canvas.scriptIndex <= 2);
        waitFor("the demo's first steps", () -> canvas.scriptIndex > 2);
        press(FIRE);
        assertEquals(false, BlockPuzzleCanvas.scripted);
        assertEquals(1, BlockPuzzleCanvas.currentLevel);
        assertEquals(184, cell(0, 4));
    }
}
