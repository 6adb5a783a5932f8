/*
 * Stand-in for the native OpenAL wrapper library org.talvitia.openal, which is not served by any
 * registry: a small replacement in plain Java over AudioTrack, with only the calls the app makes.
 */
package org.talvitia.openal;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** The sound environment, one per process. Buffers are WAV files in the app's private files. */
public class SoundEnv {

    private static SoundEnv instance;

    private final Context context;

    private SoundEnv(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundEnv getInstance(Context context) {
        if (instance == null) {
            instance = new SoundEnv(context);
        }
        return instance;
    }

    /** Reads "<files dir>/<name>.wav" into memory. */
    public Buffer addBuffer(String name) throws IOException {
        return Buffer.readWav(new File(context.getFilesDir(), name + ".wav"));
    }

    public Source addSource(Buffer buffer) {
        return new Source(buffer);
    }
}
