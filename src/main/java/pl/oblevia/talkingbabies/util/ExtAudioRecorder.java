/*
 * Records the microphone to a file in one of two modes picked at construction: a non-null
 * MediaRecorder gets each call passed straight through, while a null one selects a raw path where
 * a background thread reads 16-bit samples from AudioRecord into a WAV file. The raw path keeps a
 * header placeholder written in prepare, a payload byte count grown by the reading thread, and a
 * running peak that getMaxAmplitude drains. stop joins the thread before patching the header, so
 * the count is final when it is written.
 */
package pl.oblevia.talkingbabies.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records the microphone. The uncompressed recorder writes a 16-bit mono WAV file with AudioRecord
 * and tracks the loudest sample; the compressed one hands every call to MediaRecorder.
 * Call order: setOutputFile, prepare, start, stop, reset.
 */
public class ExtAudioRecorder {

    /**
     * Samples per second; with mono 16-bit samples the byte rate in the header is 44100 × 2 =
     * 88200.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * RIFF, fmt and data chunk headers together; audio bytes start at this offset.
     */
    private static final int WAV_HEADER_SIZE = 44;

    private final MediaRecorder mediaRecorder;
    private AudioRecord audioRecord;
    private String filePath;
    private RandomAccessFile wavFile;
    private Thread readingThread;
    /**
     * Volatile because start and stop set it on the caller's thread while the reading loop checks
     * it on its own thread.
     */
    private volatile boolean recording = false;
    /**
     * Written only by the reading thread and read by stop after join, which makes the final value
     * visible.
     */
    private int payloadSize;
    /**
     * Shared between the reading thread, which raises it, and getMaxAmplitude, which reads and
     * clears it in one atomic step.
     */
    private final AtomicInteger maxAmplitude = new AtomicInteger();

    private ExtAudioRecorder(final MediaRecorder mediaRecorder) {
        this.mediaRecorder = mediaRecorder;
    }

    public static ExtAudioRecorder getInstanse(final boolean compressed) {
        if (!compressed) {
            // A null MediaRecorder selects the raw WAV path in every method.
            return new ExtAudioRecorder(null);
        }
        // Source, format and encoder are set here in the order MediaRecorder requires, so the
        // caller only needs setOutputFile and prepare before start.
        final MediaRecorder mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        return new ExtAudioRecorder(mediaRecorder);
    }

    public void setOutputFile(final String path) {
        if (mediaRecorder != null) {
            mediaRecorder.setOutputFile(path);
        }
        // Kept in both modes; the raw path opens it in prepare and names it in error messages.
        filePath = path;
    }

    /**
     * Opens the microphone and the output file, which gets a WAV header whose sizes stop fills in.
     */
    public void prepare() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.prepare();
                return;
            }
            // A negative error code from getMinBufferSize also yields 4096 bytes here.
            final int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // Checked here so a microphone that cannot open fails in prepare rather than in start.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord could not be initialised");
            }
            wavFile = new RandomAccessFile(filePath, "rw");
            // Truncates any earlier recording at the same path, so a shorter take leaves no old
            // bytes after its data.
            wavFile.setLength(0);
            // Placeholder with zero sizes; the file position ends at 44, where the samples go.
            wavFile.write(wavHeader(0));
            payloadSize = 0;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot prepare the recording to " + filePath, e);
        }
    }

    public void start() {
        if (mediaRecorder != null) {
            mediaRecorder.start();
            return;
        }
        // Cleared so a peak from an earlier take is not reported.
        maxAmplitude.set(0);
        // Set before the thread starts so its first loop check already sees true.
        recording = true;
        audioRecord.startRecording();
        readingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final short[] samples = new short[2048];
                final byte[] bytes = new byte[samples.length * 2];
                try {
                    while (recording) {
                        // Blocking read of up to 2048 samples; a zero or negative result writes
                        // nothing.
                        final int read = audioRecord.read(samples, 0, samples.length);
                        int loudest = 0;
                        for (int i = 0; i < read; i++) {
                            loudest = Math.max(loudest, Math.abs(samples[i]));
                            // Little-endian split: 8000 (0x1F40) becomes 0x40 then 0x1F; -300
                            // becomes 0xD4 then 0xFE.
                            bytes[2 * i] = (byte) samples[i];
                            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                        }
                        if (read > 0) {
                            wavFile.write(bytes, 0, read * 2);
                            payloadSize += read * 2;
                            // Merged with max so a peak not yet drained by getMaxAmplitude is
                            // kept.
                            maxAmplitude.accumulateAndGet(loudest, Math::max);
                        }
                    }
                } catch (IOException e) {
                    // A write failure ends the loop; the bytes written so far stay counted.
                    recording = false;
                }
            }
        }, "ExtAudioRecorder");
        readingThread.start();
    }

    /** Ends the recording; the WAV file is complete and closed when this returns. */
    public void stop() {
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            return;
        }
        recording = false;
        try {
            // Waits for the last read and write to finish, so nothing is appended while the header
            // is rewritten.
            readingThread.join();
            audioRecord.stop();
            wavFile.seek(0);
            // Example: one second of audio gives dataSize 88200 and a RIFF size of 88236.
            wavFile.write(wavHeader(payloadSize));
            wavFile.close();
        } catch (InterruptedException | IOException e) {
            throw new IllegalStateException("Cannot finish the recording " + filePath, e);
        }
    }

    public void reset() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            return;
        }
        // audioRecord stays set after stop, so the microphone is released only here.
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /** The largest absolute sample since the previous call, or 0 when none was read. */
    public int getMaxAmplitude() {
        if (mediaRecorder != null) {
            return mediaRecorder.getMaxAmplitude();
        }
        // getAndSet makes each call report the peak since the previous one.
        return maxAmplitude.getAndSet(0);
    }

    private static byte[] wavHeader(final int dataSize) {
        final ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN);
        // fmt fields in order: chunk size 16, format 1 (PCM), 1 channel, sample rate, byte rate,
        // block align 2, 16 bits per sample.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
