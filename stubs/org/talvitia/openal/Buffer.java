/*
 * Stand-in for the native OpenAL wrapper library org.talvitia.openal, which is not served by any
 * registry: a small replacement in plain Java over AudioTrack, with only the calls the app makes.
 */
package org.talvitia.openal;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** 16-bit PCM samples of a WAV file, kept in memory. */
public class Buffer {

    final byte[] pcm;
    final int sampleRate;
    final int channels;

    private Buffer(byte[] pcm, int sampleRate, int channels) {
        this.pcm = pcm;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    static Buffer readWav(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        ByteBuffer wav = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            throw new IOException("Not a WAV file: " + file);
        }
        int channels = 0;
        int sampleRate = 0;
        // Chunks follow the 12-byte RIFF header: "fmt " describes the samples, "data" holds them.
        for (int chunk = 12; chunk + 8 <= data.length; ) {
            int id = wav.getInt(chunk);
            int size = wav.getInt(chunk + 4);
            if (id == 0x20746d66) {
                if (wav.getShort(chunk + 8) != 1 || wav.getShort(chunk + 22) != 16) {
                    throw new IOException("Only 16-bit PCM is supported: " + file);
                }
                channels = wav.getShort(chunk + 10);
                sampleRate = wav.getInt(chunk + 12);
            } else if (id == 0x61746164 && channels > 0) {
                int length = Math.min(size, data.length - chunk - 8);
                byte[] pcm = new byte[length];
                System.arraycopy(data, chunk + 8, pcm, 0, length);
                return new Buffer(pcm, sampleRate, channels);
            }
            chunk += 8 + size + (size & 1);
        }
        throw new IOException("No samples in " + file);
    }
}
