/*
 * Checks that after typing 1, 2, 3, LEFT from level 1 wraps to 55 and RIGHT from 55 wraps back to
 * 1.
 */
package pack;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnlockTest extends GameDriver {

    @Test
    public void typingOneTwoThreeUnlocksAllLevels() throws Exception {
        openMainMenu();
        select(2);
        unlockAllLevels();
        press(LEFT);
        assertEquals(55, selectedLevel());
        press(RIGHT);
        assertEquals(1, selectedLevel());
    }
}
