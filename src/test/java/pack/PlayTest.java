package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameDriver {

    @Test
    public void levelOnePlayedByKeys() throws Exception {
        openMainMenu();
        // The right soft key leaves the menu to play level 1.
        press(SOFT_RIGHT);
        play("RRR");
        // the '1' key picks up the block under the player in copy mode too, and puts it down
        play("FP");
        waitFor("carry mode", () -> (Integer) get(canvas, "mode") == 2);
        // While the block is carried its cell reads 160.
        assertEquals(160, cell(3, 4));
        play("P");
        waitFor("the a put down", () -> cell(3, 4) == 0);
        // the copy goes up onto a b: it does not match the a under the player
        play("FUUFU");
        waitForPlayer(3, 3);
        assertEquals(0, cell(3, 4));
        assertEquals(2, cell(3, 2));
        // a pair in a column clears when the player has left both blocks
        play("UFDDDDF");
        assertTrue((Boolean) get(canvas, "pairActive"));
        assertEquals(2, cell(3, 2));
        play("D");
        waitFor("the pair to clear", () -> cell(3, 2) == 160 && cell(3, 6) == 160);
        play("DFRRRFLLDD");
        // the c is picked up, carried over the floor and put down in line with the other c
        play("P");
        waitFor("carry mode", () -> (Integer) get(canvas, "mode") == 2);
        assertEquals(160, cell(1, 6));
        play("RUP");
        waitFor("the c put down", () -> cell(2, 5) == 4);
        play("FRRRFLU");
        // The final L is the step that solves the level.
        assertFalse(solved());
        play("L");
        waitFor("level 1 solved", GameDriver::solved);
        waitFor("the end of its animation", () -> (Boolean) get(canvas, "levelWon"));
        press(FIRE);
        assertEquals(2, BlockPuzzleCanvas.currentLevel);
        // Level 2 opens with its tutorial, so the script runs.
        assertTrue(BlockPuzzleCanvas.scripted);
    }
}
