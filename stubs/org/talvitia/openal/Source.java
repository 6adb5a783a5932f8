/*
 * Stand-in for the native OpenAL wrapper library org.talvitia.openal, which is not served by any
 * registry: a small replacement in plain Java over AudioTrack, with only the calls the app makes.
 */
package org.talvitia.openal;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;

/** Plays one buffer. Pitch is the speed and pitch as a factor of the recording's, as in OpenAL. */
public class Source {

    private final Buffer buffer;
    private float pitch = 1f;
    private float gain = 1f;
    private AudioTrack track;

    Source(Buffer buffer) {
        this.buffer = buffer;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void play(boolean loop) {
        if (track != null) {
            track.release();
        }
        int frames = buffer.pcm.length / (2 * buffer.channels);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, buffer.sampleRate,
                buffer.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(buffer.pcm.length, 2), AudioTrack.MODE_STATIC);
        track.write(buffer.pcm, 0, buffer.pcm.length);
        if (loop && frames > 0) {
            track.setLoopPoints(0, frames, -1);
        }
        track.setPlaybackParams(new PlaybackParams().setSpeed(pitch).setPitch(pitch));
        track.setVolume(gain);
        track.play();
    }
}
