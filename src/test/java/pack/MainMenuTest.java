/*
 * Checks the main menu's six items from one MIDlet started for the whole class. Each test first
 * makes sure menuState is 1, then moves the highlight with select and checks the item index, the
 * selected level, the sound flag, the volume, the credits state or the resume state after its key
 * presses.
 */
package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest extends GameDriver {

    /**
     * All tests share this one start, so the state one test leaves is where the next begins.
     */
    @BeforeClass
    public static void start() throws Exception {
        openMainMenu();
    }

    @Before
    public void menuOpen() {
        // A test such as theRightSoftKeyResumes leaves menuState 0, and SOFT_LEFT reopens the
        // menu.
        if (BlockPuzzleCanvas.menu.menuState == 0) {
            press(SOFT_LEFT);
        }
        assertEquals(1, BlockPuzzleCanvas.menu.menuState);
    }

    private int item() throws Exception {
        return (Integer) get(BlockPuzzleCanvas.menu, "menuIndex");
    }

    @Test
    public void upAndDownGoThroughTheSixItemsAndWrap() throws Exception {
        select(0);
        press(UP);
        // UP from item 0 wraps to the last item, 5.
        assertEquals(5, item());
        press(DOWN);
        assertEquals(0, item());
        // Six DOWN presses from 0 give 1 to 5, then 6 % 6 = 0 as the index wraps.
        for (int i = 1; i <= 6; i++) {
            press(DOWN);
            assertEquals(i % 6, item());
        }
    }

    @Test
    public void levelGoesOnlyThroughTheUnlockedLevels() throws Exception {
        select(2);
        // Only level 1 is unlocked here, so RIGHT and LEFT both stay on 1.
        press(RIGHT);
        assertEquals(1, selectedLevel());
        press(LEFT);
        assertEquals(1, selectedLevel());
    }

    @Test
    public void soundTurnsOffAndOn() throws Exception {
        select(3);
        press(LEFT);
        assertFalse(BlockPuzzleCanvas.soundOn);
        press(RIGHT);
        assertTrue(BlockPuzzleCanvas.soundOn);
    }

    @Test
    public void volumeStaysWithinZeroToNine() throws Exception {
        select(4);
        // Twelve presses are more than the nine steps from any volume to either end, so the clamp
        // is reached whatever the start.
        for (int i = 0; i < 12; i++) {
            press(LEFT);
        }
        assertEquals(0, BlockPuzzleCanvas.volume);
        for (int i = 0; i < 12; i++) {
            press(RIGHT);
        }
        assertEquals(9, BlockPuzzleCanvas.volume);
    }

    @Test
    public void creditsOpenWithTheLeftSoftKeyAndTheRightGoesBack() throws Exception {
        select(5);
        press(SOFT_LEFT);
        assertEquals(3, BlockPuzzleCanvas.menu.menuState);
        press(SOFT_RIGHT);
        assertEquals(1, BlockPuzzleCanvas.menu.menuState);
    }

    @Test
    public void theRightSoftKeyResumes() throws Exception {
        press(SOFT_RIGHT);
        assertEquals(0, BlockPuzzleCanvas.menu.menuState);
        assertEquals(2, get(canvas, "gameState"));
    }
}
