/*
 * Records through ExtAudioRecorder while Robolectric's ShadowAudioRecord feeds it samples, then
 * checks the loudest sample and the WAV file it writes. The source gives three loud reads and then
 * silence. The test waits for five reads, stops and resets the recorder, and reads the header at
 * fixed offsets.
 */
package pl.oblevia.talkingbabies.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ExtAudioRecorderTest {

    @Test
    public void writesAWholeWavAndReportsTheLoudestSampleOnce() throws Exception {
        // The microphone gives 2048 samples a read, alternating -1234 and 1000, then stays silent.
        AtomicInteger reads = new AtomicInteger();
        // The read counter is shared between the recording thread and the test thread, hence the
        // AtomicInteger.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean block) {
                for (int i = 0; i < size; i++) {
                    // Reads 0 to 2 start each buffer with -1234 at even positions and 1000 at odd
                    // ones; later reads are all zero.
                    audioData[offset + i] = (short) (reads.get() < 3 ? (i % 2 == 0 ? -1234 : 1000) : 0);
                }
                reads.incrementAndGet();
                return size;
            }
        });
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sound.wav");
        ExtAudioRecorder recorder = ExtAudioRecorder.getInstanse(false);
        assertEquals(0, recorder.getMaxAmplitude());
        recorder.setOutputFile(wav.getPath());
        recorder.prepare();
        recorder.start();
        // Five reads ensure all three loud buffers and at least two silent ones were taken. It
        // polls every 5 ms with no timeout.
        while (reads.get() < 5) {
            Thread.sleep(5);
        }
        // The result is 1234, from the sample -1234, rather than the largest value 1000, so the
        // amplitude is a magnitude.
        assertEquals(1234, recorder.getMaxAmplitude());
        recorder.stop();
        recorder.reset();

        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 40 is the data size in bytes of the 44-byte header. Halving it gives 16-bit mono
        // samples; three loud reads alone are 6144.
        int samples = data.getInt(40) / 2;
        assertTrue(samples >= 3 * 2048);
        // The file is exactly the header plus 2 bytes per sample, so nothing follows the data.
        assertEquals(data.capacity(), 44 + 2 * samples);
        // The RIFF size at offset 4 counts every byte after the first 8.
        assertEquals(data.capacity() - 8, data.getInt(4));
        assertEquals("PCM", 1, data.getShort(20));
        assertEquals("mono", 1, data.getShort(22));
        assertEquals(44100, data.getInt(24));
        assertEquals(16, data.getShort(34));
        // The first two samples must be -1234 then 1000, as fed; the last sample comes from a
        // silent read, so it is 0.
        assertEquals(-1234, data.getShort(44));
        assertEquals(1000, data.getShort(46));
        assertEquals(0, data.getShort(44 + 2 * (samples - 1)));
    }
}
