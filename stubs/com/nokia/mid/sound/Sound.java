// Stand-in for the Nokia sound API's Sound, which no registry serves: the phone's speaker is a
// device, so the data goes to an MMAPI player. getState() answers 1 whenever it is not playing.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound {
    private final byte[] data;
    private Player player;
    private int gain = 255;

    public Sound(byte[] data, int format) {
        this.data = data;
    }

    public int getState() {
        return player != null && player.getState() == Player.STARTED ? 0 : 1;
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // 0..255, as the phone takes it
    public void setGain(int gain) {
        this.gain = gain;
    }

    // loops 0 repeats for ever
    public void play(int loops) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(gain * 100 / 255);
            }
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }
}
