/*
 * Plays level 55, the last one, with unlocked levels and a fixed key sequence, then checks that
 * solving it writes no record store. The first FIRE after the win animation moves gameState to 3,
 * and once levelWon drops a second FIRE returns to level 1 in state 2.
 */
package pack;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EndTest extends GameDriver {

    @Test
    public void solvingLevel55ShowsTheClosingScreenAndAKeyGoesBackToLevelOne() throws Exception {
        openMainMenu();
        unlockAllLevels();
        playLevel(55);
        play("URURUFDDDDDDFRRDDDRRRRDDFRRFURRRDRRFDFLLULLLLLFDDFRRRRRRFDFLLLLULLUFDDDDDFDRUFRRRFDRDRRUFRFDLLULLLL");
        waitFor("level 55 solved", GameDriver::solved);
        waitFor("the end of its animation", () -> (Boolean) get(canvas, "levelWon"));
        // level 55 is the last: solving it stores no level 56 to begin at
        assertEquals(null, RecordStore.listRecordStores());
        press(FIRE);
        assertEquals(3, get(canvas, "gameState"));
        // The closing screen is waited for through levelWon turning false while gameState stays 3.
        waitFor("the closing screen", () -> !(Boolean) get(canvas, "levelWon"));
        press(FIRE);
        assertEquals(1, BlockPuzzleCanvas.currentLevel);
        assertEquals(2, get(canvas, "gameState"));
    }
}
