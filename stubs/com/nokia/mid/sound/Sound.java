// Stand-in for Nokia's sound API (com.nokia.mid.sound), which no registry serves: only what Mindpanic calls.
package com.nokia.mid.sound;

/** The phone's speaker: keeps its gain and state, and sounds nothing. */
public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 1;

    private int gain;
    private int state;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = 0;
    }

    public int getState() {
        return state;
    }
}
