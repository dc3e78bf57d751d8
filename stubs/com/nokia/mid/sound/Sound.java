// Stand-in for the phone's Nokia tone device (com.nokia.mid.sound.Sound), which no package
// registry serves. It keeps the tone data and whether it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * Makes no sound and ignores loop, unlike Nokia's Sound.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
