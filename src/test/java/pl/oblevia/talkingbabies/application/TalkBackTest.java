/*
 * Drives TalkingBabiesActivity through its record-and-replay flow using Robolectric shadows for
 * the hardware: a fake microphone fills every block with the current level field, AudioTrack
 * writes are captured with their tracks, and MediaPlayer sounds are logged by asset name. Tests
 * alternate real sleeps, which let the recorder's thread read, with main looper idling, which runs
 * the view's timed steps.
 */
package pl.oblevia.talkingbabies.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;

import com.funnybunny.talkingbabies.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.talvitia.openal.SoundEnv;
import pl.oblevia.talkingbabies.Host;

/** A tap on a head records the voice and plays it back higher, then the babies answer. */
@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {

    /** The level of the samples the microphone gives, as a person speaks or falls silent. */
    private volatile short level;
    /**
     * Filled in write order, so index 0 is the first playback.
     */
    private final List<AudioTrack> tracks = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        tracks.add(track);
        written.add(data);
    };
    private List<String> played;
    private ActivityController<TalkingBabiesActivity> controller;
    private TalkingBabiesView view;

    @Before
    public void setUp() throws Exception {
        // Nulls SoundEnv's static instance so each test begins without one left by an earlier
        // test.
        ReflectionHelpers.setStaticField(SoundEnv.class, "instance", null);
        played = Host.recordSounds(RuntimeEnvironment.getApplication());
        ShadowAudioTrack.addAudioDataListener(listener);
        // The microphone gives a block of samples about every 40 ms, like a device's.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean block) {
                try {
                    // Real sleep, so the recorder's thread paces the test in wall-clock time.
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    // An interrupted read hands back no samples.
                    return 0;
                }
                // Every sample in the block equals level, so the loudest value per block is its
                // absolute value.
                Arrays.fill(audioData, offset, offset + size, level);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private void start() {
        controller = Robolectric.buildActivity(TalkingBabiesActivity.class).setup();
        view = controller.get().findViewById(R.id.catsDrawableView);
    }

    /** Lets the recording run until the view stops it; returns how long that took. */
    private long listen(int listening, long maxMillis) throws InterruptedException {
        // Wall-clock timing; each round sleeps 100 ms for the recorder's thread and advances the
        // main looper by the same 100 ms.
        long start = System.currentTimeMillis();
        // Ends when the view leaves the listening animation or maxMillis passes; listen(3, 500)
        // returning at least 500 means the recording lasted the whole window.
        while (view.currentAnimation == listening && System.currentTimeMillis() - start < maxMillis) {
            Thread.sleep(100);
            Host.idle(100);
        }
        return System.currentTimeMillis() - start;
    }

    /** Redraws the view as the display does until it starts the next sound; returns its name. */
    private String drawUntilNextSound() {
        int before = played.size();
        // Up to 150 rounds of 200 ms, 30 s of drawing, before giving up and returning the last
        // sound.
        for (int i = 0; i < 150 && played.size() == before; i++) {
            Host.draw(view, 200);
        }
        return Host.last(played);
    }

    /** Taps the first baby's head by day after the greeting, with a loud voice at the microphone. */
    private void tapHeadByDay() {
        Host.setLocalTime(12, 0);
        start();
        // 2000 ms before the greeting plus two sounds of 400 ms, so the greeting and its answer
        // are over before the tap.
        Host.idle(2000 + 2 * Host.SOUND_MS);
        level = 8000;
        // Position given as fractions of the view's width and height.
        Host.tap(view, 0.76, 0.3);
        Host.idle(50);
        // Animation 3 marks the first baby listening.
        assertEquals(3, view.currentAnimation);
    }

    @Test
    public void headTapByDayRecordsUntilQuietRepliesHigherThenBothBabiesAnswer() throws Exception {
        tapHeadByDay();
        Host.idle(1000);
        assertTrue("loud readings keep recording", listen(3, 500) >= 500);
        // Absolute value 300, quiet enough for the view to end the recording.
        level = -300;
        listen(3, 2000);
        assertEquals(1, view.currentAnimation);

        AudioTrack track = tracks.get(0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // Playback is 1.5 times faster and higher than the recording.
        assertEquals(1.5f, track.getPlaybackParams().getSpeed(), 0.001f);
        assertEquals(1.5f, track.getPlaybackParams().getPitch(), 0.001f);
        byte[] voice = written.get(0);
        // Rebuilds a little-endian 16-bit sample: 0x40 | 0x1F << 8 = 8000, the loud level the
        // microphone gave.
        assertEquals("first sample, little-endian", 8000, (voice[0] & 0xff) | (voice[1] << 8));
        assertFalse("the recording is deleted", new File(view.getContext().getFilesDir(), "sound.wav").exists());

        // The first answer plays while animation 1 stays; after one sound length the other baby
        // answers as animation 2.
        assertTrue(drawUntilNextSound().matches("dzwiek(7|8|9|10)\\.mp3"));
        assertEquals(1, view.currentAnimation);
        Host.idle(Host.SOUND_MS);
        assertEquals(2, view.currentAnimation);
        assertTrue(Host.last(played).matches("dzwiek(11|12|13|14)\\.mp3"));
    }

    @Test
    public void silenceAtNightStopsAfterFifteenSecondsAndTheOtherBabyAnswers() throws Exception {
        Host.setLocalTime(2, 0);
        start();
        level = 0;
        Host.idle(100);
        // The first tap at night ends the night song, as tapsPlayTheirScenesByDayAndByNight
        // asserts; the second starts listening scene 20.
        Host.tap(view, 0.77, 0.7);
        Host.tap(view, 0.77, 0.7);
        Host.idle(50);
        assertEquals(20, view.currentAnimation);
        // Silence throughout; the window of 14 to 17 s brackets a 15 s limit with room for sleep
        // jitter.
        long millis = listen(20, 20000);
        assertTrue("stopped after " + millis, millis > 14000 && millis < 17000);
        assertEquals(18, view.currentAnimation);
        // Even a silent take is played back once.
        assertEquals(1, tracks.size());

        // Night answers add dzwiek33 and dzwiek36 to the day sets.
        assertTrue(drawUntilNextSound().matches("dzwiek(7|8|9|10|33)\\.mp3"));
        assertEquals(18, view.currentAnimation);
        Host.idle(Host.SOUND_MS);
        assertEquals(17, view.currentAnimation);
        assertTrue(Host.last(played).matches("dzwiek(19|20|21|22|36)\\.mp3"));
    }

    @Test
    public void pausingWhileRecordingFreesTheMicrophone() throws Exception {
        tapHeadByDay();
        // Reaches the recorder's AudioRecord through two private fields, taken before pause so it
        // can be checked after.
        AudioRecord microphone = ReflectionHelpers.getField(
                ReflectionHelpers.getField(view, "recorder"), "audioRecord");
        controller.pause();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, microphone.getRecordingState());
        // recordingMilis returns -1 when no recording runs.
        assertEquals("no recording runs", -1, view.recordingMilis());
        controller.resume();
        // Same head position as tapHeadByDay.
        Host.tap(view, 0.76, 0.3);
        Host.idle(50);
        assertEquals("a new tap records again", 3, view.currentAnimation);
    }
}
