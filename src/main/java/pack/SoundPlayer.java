package pack;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The thread is never started; playback is driven by the Timer.
 */
public class SoundPlayer
        extends Thread {
    Timer timer;
    private final String[] soundNames = {
            "move.mid", "ice.mid", "disband.mid", "error.mid", "split.mid",
            "mirror.mid", "balloon.mid", "warp.mid", "splitc.mid", "levelend.mid", "warp.mid"
    };
    private Sound[] sounds;
    private byte[][] soundData;
    /**
     * Static, so the last SoundPlayer constructed owns the flags.
     */
    private static boolean[] pending;

    public static final int SOUND_MOVE = 0;
    public static final int SOUND_ICE = 1;
    public static final int SOUND_DISBAND = 2;
    public static final int SOUND_ERROR = 3;
    public static final int SOUND_SPLIT = 4;
    public static final int SOUND_MIRROR = 5;
    public static final int SOUND_BALLOON = 6;
    public static final int SOUND_WARP = 7;
    public static final int SOUND_SPLIT_C = 8;
    public static final int SOUND_LEVEL_END = 9;
    public static final int SOUND_WARP_ALT = 10;

    public SoundPlayer() {
        loadSounds();
        timer = new Timer();
        // Polls pending requests every 50 ms, starting at once.
        timer.schedule(new SoundTask(this), 0, 50);
    }

    private void loadSounds() {
        int actLength;
        InputStream is;
        // Each file gets one read into this buffer, and only the bytes returned by that read are
        // kept.
        byte[] sound_tmp = new byte[10000];
        sounds = new Sound[soundNames.length];
        soundData = new byte[soundNames.length][];
        pending = new boolean[soundNames.length];
        for (int i = 0; i < soundNames.length; i++) {
            try {
                is = getClass().getResourceAsStream("/" + soundNames[i]);
                if (is == null) {
                    System.err.println(soundNames[i] + " could not be opened");
                }
                actLength = is.read(sound_tmp);
                soundData[i] = new byte[actLength];
                for (int r = 0; r < actLength; r++) {
                    soundData[i][r] = sound_tmp[r];
                }
                is.close();
            } catch (IOException e) {
            }
            sounds[i] = new Sound(soundData[i], Sound.FORMAT_TONE);
            pending[i] = false;
        }
    }

    /**
     * Only sets a flag: the sound starts on the next timer tick on the timer thread. Repeat
     * requests before that tick count once. no must be a SOUND_ constant.
     */
    public void requestSound(int no) {
        pending[no] = true;
    }

    private void playSound(int no) {
        if (no > soundNames.length - 1) {
            System.err.println("invalid soundnumber");
            return;
        }
        // Volume 0-9 maps onto gain 0-255: 9 gives 255, 5 gives 1275/9 = 141.
        sounds[no].setGain((BlockPuzzleCanvas.volume * 255) / 9);
        sounds[no].play(1);
    }

    private void updateSounds() {
        // With sound off, requests stay pending and play once sound is on again.
        if (!BlockPuzzleCanvas.soundOn) {
            return;
        }

        // Hitting a trap drops any pending ice and error sounds.
        if (BlockPuzzleCanvas.trapHit) {
            pending[SOUND_ICE] = false;
            pending[SOUND_ERROR] = false;
        }
        // Each pending sound stops everything playing, so when several are pending in one tick,
        // the highest index is the one left heard.
        for (int i = 0; i < pending.length; i++) {
            if (pending[i]) {
                // stop whatever is still playing before the new sound starts
                for (int t = 0; t < sounds.length; t++) {
                    if (sounds[t].getState() == Sound.SOUND_PLAYING) {
                        sounds[t].stop();
                    }
                }
                if (sounds[i].getState() != Sound.SOUND_PLAYING) {
                    playSound(i);
                    pending[i] = false;
                }
            }
        }
    }

    /**
     * Constructing a player loads the sounds and starts the timer.
     */
    public static void main(String[] args) {
        new SoundPlayer();
    }

    static class SoundTask extends TimerTask {

        private final SoundPlayer soundPlayer;

        public SoundTask(SoundPlayer soundPlayer) {
            this.soundPlayer = soundPlayer;
        }

        @Override
        public void run() {
            soundPlayer.updateSounds();
        }
    }
}
