/*
 * Checks the special tiles on levels 2 to 6 from one MIDlet. These are crumbling blocks, ice,
 * teleporters, arrows with balloons, and mirrors. Each test chooses its level, plays a short key
 * sequence, waits for the player or a cell to settle, and compares cell values or the sound that
 * plays.
 */
package pack;

import static org.junit.Assert.assertEquals;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileRulesTest extends GameDriver {

    /**
     * Unlocking all levels once here lets each test choose any of levels 2 to 6 directly.
     */
    @BeforeClass
    public static void start() throws Exception {
        openMainMenu();
        unlockAllLevels();
    }

    @Test
    public void aCrumblingBlockTurnsToFloorWhenThePlayerStepsOff() throws Exception {
        playLevel(2);
        play("RUU");
        waitForPlayer(1, 2);
        // Once the player stands at 1,2, the cell it left must have changed to 160.
        assertEquals(160, cell(1, 3));
        assertEquals(182, cell(1, 2));
    }

    @Test
    public void iceCarriesThePlayerOnUntilTheNextCellIsFloor() throws Exception {
        playLevel(3);
        play("R");
        waitForPlayer(5, 4);
        play("DR");
        waitForPlayer(7, 5);
        assertEquals(178, cell(7, 5));
    }

    @Test
    public void aFailedStepAfterAnIceSlideStillPlaysTheErrorSound() throws Exception {
        playLevel(3);
        play("R");
        waitForPlayer(5, 4);
        play("R");
        // The error sound's slot is found through SoundPlayer's index, and the test waits for that
        // Sound's state.
        Sound error = sounds()[SoundPlayer.SOUND_ERROR];
        waitFor("the error sound", () -> error.getState() == Sound.SOUND_PLAYING);
    }

    @Test
    public void aTeleporterMovesThePlayerToTheNextOne() throws Exception {
        playLevel(4);
        play("RR");
        waitForPlayer(7, 6);
    }

    @Test
    public void anArrowWhoseWayIsClearedFliesAndBurstsABalloonOfItsDirection() throws Exception {
        playLevel(5);
        play("RRRRRRUFDDDFD");
        // The burst shows as cell 4,3 changing away from 170, which is polled because the arrow
        // flies over several ticks.
        waitFor("the balloon to burst", () -> cell(4, 3) != 170);
        assertEquals(174, cell(3, 0));
    }

    @Test
    public void mirrorsTurnAnArrowOntoABalloon() throws Exception {
        playLevel(6);
        play("RRRRUFRRRFD");
        // After the burst, the two mirror cells keep their values, 188 and 190.
        waitFor("the balloon to burst", () -> cell(5, 1) != 170);
        assertEquals(188, cell(9, 3));
        assertEquals(190, cell(9, 1));
    }
}
