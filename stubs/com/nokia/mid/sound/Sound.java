/*
 * Stand-in for the phone maker's tone player, which no registry serves. The player is a device:
 * this one keeps its state (0 playing, 1 stopped) and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
        state = 1;
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
