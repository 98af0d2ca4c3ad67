/*
 * Checks through the stub Sound objects, which only record state and gain, that no sound plays
 * with sound turned off. With sound turned back on, a sound plays at the menu's volume, and a step
 * plays the move sound.
 */
package pack;

import static org.junit.Assert.assertEquals;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class SoundTest extends GameDriver {

    /**
     * The first sound in the playing state is returned, or null when none is.
     */
    private static Sound playing() throws Exception {
        for (Sound sound : sounds()) {
            if (sound.getState() == Sound.SOUND_PLAYING) {
                return sound;
            }
        }
        return null;
    }

    @Test
    public void aRequestedSoundPlaysAtTheMenusVolumeAndNoneWithSoundOff() throws Exception {
        openMainMenu();
        select(3);
        press(LEFT);
        select(4);
        press(RIGHT);
        press(RIGHT);
        press(SOFT_RIGHT);
        press(FIRE);
        // Twenty ticks give the game time to request a sound, so the null check means none played.
        waitTicks(20);
        assertEquals(null, playing());

        press(SOFT_LEFT);
        select(3);
        press(RIGHT);
        press(SOFT_RIGHT);
        waitFor("a sound", () -> playing() != null);
        // The gain scales the 0 to 9 volume onto 0 to 255 with integer division, so volume 5 gives
        // 1275 / 9 = 141.
        assertEquals(5 * 255 / 9, get(playing(), "gain"));

        // a step plays the move sound
        play("FR");
        Sound move = sounds()[SoundPlayer.SOUND_MOVE];
        waitFor("the move sound", () -> move.getState() == Sound.SOUND_PLAYING);
    }
}
