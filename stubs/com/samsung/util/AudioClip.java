package com.samsung.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Samsung handset sound API (com.samsung.util.AudioClip), which no registry
 * serves. Like the device, it reads the named clip resource and throws when it is missing. Sound
 * output is a device, so play and stop make no sound.
 */
public class AudioClip {
    private final byte[] data;

    /**
     * Type is ignored here; the device decodes clips by it.
     */
    public AudioClip(int type, String fileName) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(fileName);
        if (in == null) {
            throw new IOException("no clip " + fileName);
        }
        try {
            data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
        } finally {
            in.close();
        }
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
