/*
 * Exercises TalkingBabiesActivity and its view through Robolectric: the time of day picks day or
 * night scenes, taps, drags and buttons pick animations and sounds, and sound completions step the
 * scenes on. Sounds are logged by asset name through Host.recordSounds and each lasts 400 ms, so
 * idling the main looper by SOUND_MS finishes one; ad calls are counted from AdsWrapper log lines.
 * Each test starts its own activity after setUp fixes the local time at noon.
 */
package pl.oblevia.talkingbabies.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.funnybunny.talkingbabies.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import pl.oblevia.talkingbabies.Host;
import pl.oblevia.talkingbabies.crosspromo.CrossPromoActivity;

@RunWith(RobolectricTestRunner.class)
public class TalkingBabiesActivityTest {

    private List<String> played;
    private ActivityController<TalkingBabiesActivity> controller;
    private TalkingBabiesActivity activity;
    private TalkingBabiesView view;

    @Before
    public void setUp() throws Exception {
        // Noon is day; tests that need night reset the time before their own start.
        Host.setLocalTime(12, 0);
        played = Host.recordSounds(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Restores the locale that soundInTheDeviceLanguageIsPreferred changes, since the default
        // is process-wide.
        Locale.setDefault(Locale.US);
    }

    private void start() {
        controller = Robolectric.buildActivity(TalkingBabiesActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.catsDrawableView);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private long interstitials() {
        // Counts only messages starting with loadInterstitial, so other AdsWrapper lines are
        // ignored.
        return ShadowLog.getLogsForTag("AdsWrapper").stream()
                .filter(log -> log.msg.startsWith("loadInterstitial")).count();
    }

    @Test
    public void greetingByDayIsAnsweredByTheOtherBabyThenIdles() {
        start();
        // The greeting begins after 2000 ms.
        Host.idle(2000);
        assertEquals(1, view.currentAnimation);
        // The first baby greets with one of dzwiek1 to dzwiek3; the other answers with dzwiek4 to
        // dzwiek6, then the view idles with no third sound.
        assertTrue(Host.last(played).matches("dzwiek[123]\\.mp3"));
        Host.idle(Host.SOUND_MS);
        assertEquals(2, view.currentAnimation);
        assertTrue(Host.last(played).matches("dzwiek[456]\\.mp3"));
        Host.idle(Host.SOUND_MS);
        assertEquals(0, view.currentAnimation);
        assertEquals(2, played.size());
    }

    @Test
    public void nightSongRepeatsOnCompletion() {
        // 21:30 is night; the view opens on animation 19 and starts the song as animation 15
        // within 100 ms.
        Host.setLocalTime(21, 30);
        start();
        assertEquals(19, view.currentAnimation);
        Host.idle(100);
        assertEquals(15, view.currentAnimation);
        Host.idle(Host.SOUND_MS);
        assertEquals(15, view.currentAnimation);
        // The song restarts when it completes, so one sound length yields two plays.
        assertEquals(List.of("dzwiek32.mp3", "dzwiek32.mp3"), played);
    }

    @Test
    public void viewDrawsEachFrameFromFilesAndTapSceneFallsBackToIdle() throws Exception {
        // Creates the frame files the view reads.
        Host.launch();
        start();
        Host.tap(view, 0.46, 0.33);
        // Scene 7 uses frames 15 and 16 for 200 ms each and runs once, per Consts.
        assertEquals(7, view.currentAnimation);
        Host.draw(view, 200);
        // After the first redraw the view holds frame 16, the scene's second frame.
        assertTrue(Host.frameShown(activity, view, 16));
        Host.draw(view, 200);
        // The scene's single run is over, so the view is back on idle animation 0, showing frame 1
        // and then frame 2.
        assertEquals(0, view.currentAnimation);
        assertTrue(Host.frameShown(activity, view, 1));
        Host.draw(view, 200);
        assertTrue(Host.frameShown(activity, view, 2));
        // Three more redraws; idle has a negative repeat count, so it keeps looping.
        Host.draw(view, 600);
        assertEquals("idle loops", 0, view.currentAnimation);
    }

    @Test
    public void sceneButtonSwapsButtonsAndItsSoundEndRequestsAnInterstitial() {
        start();
        click(R.id.button1);
        // Button 1 plays dzwiek27 as animation 9 and swaps buttons 1 and 8 for button 9.
        assertEquals(9, view.currentAnimation);
        assertEquals("dzwiek27.mp3", Host.last(played));
        assertFalse(shows(R.id.button1) || shows(R.id.button8));
        assertTrue(shows(R.id.button9));
        long before = interstitials();
        Host.idle(Host.SOUND_MS);
        // The sound's end requests one interstitial and restores the buttons.
        assertEquals(before + 1, interstitials());
        assertEquals(0, view.currentAnimation);
        assertTrue(shows(R.id.button1) && shows(R.id.button8));
        assertFalse(shows(R.id.button9));
    }

    @Test
    public void buttonNineAndBackEndTheSceneThenBackLeaves() {
        start();
        long before = interstitials();
        click(R.id.button6);
        assertEquals("dzwiek37.mp3", Host.last(played));
        // Kept to check that the next button releases it.
        MediaPlayer replaced = ReflectionHelpers.getField(view, "mp");
        click(R.id.button9);
        // Button 9 ends the scene without waiting for the sound.
        assertEquals(0, view.currentAnimation);
        click(R.id.button2);
        assertEquals(10, view.currentAnimation);
        // END is the state after release.
        assertEquals("the replaced player is freed", ShadowMediaPlayer.State.END,
                shadowOf(replaced).getState());
        activity.onBackPressed();
        assertEquals(0, view.currentAnimation);
        // Two interstitials: one for the scene ended by button 9, one for the scene ended by back.
        assertEquals(before + 2, interstitials());
        assertFalse(activity.isFinishing());
        // With no scene running, back leaves the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonSevenOpensTheApplicationWall() {
        start();
        click(R.id.button7);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrossPromoActivity.class.getName(), intent.getComponent().getClassName());
        CrossPromoActivity wall = Robolectric.buildActivity(CrossPromoActivity.class, intent).setup().get();
        ViewGroup content = wall.findViewById(android.R.id.content);
        // The wall's content shows the text WALL_APPLICATION.
        assertEquals("WALL_APPLICATION", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void buttonEightShowsInstructionsUntilUnderstood() {
        start();
        click(R.id.button8);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Tap a baby's head"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the dismissal posted by the button click.
        Host.idle(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapsPlayTheirScenesByDayAndByNight() {
        start();
        Host.tap(view, 0.46, 0.33);
        assertEquals(7, view.currentAnimation);
        assertEquals("dzwiek25.mp3", Host.last(played));

        Host.setLocalTime(22, 0);
        start();
        Host.idle(100);
        // At 22:00 idle is animation 19 and the night song is playing.
        Host.tap(view, 0.44, 0.72);
        assertEquals("the first tap only ends the night song", 19, view.currentAnimation);
        Host.tap(view, 0.44, 0.72);
        // The second tap at the same spot plays scene 24 with dzwiek26.
        assertEquals(24, view.currentAnimation);
        assertEquals("dzwiek26.mp3", Host.last(played));
    }

    @Test
    public void dragPlaysItsSceneUntilTheFingerLifts() {
        start();
        // By day this spot plays scene 5 and returns to idle 0; by night the other spot plays
        // scene 22 and returns to idle 19.
        drag(0.23, 0.42, 5, "dzwiek23.mp3", 0);
        Host.setLocalTime(23, 0);
        start();
        drag(0.14, 0.75, 22, "dzwiek24.mp3", 19);
    }

    private void drag(double x, double y, int scene, String sound, int idle) {
        Host.touch(view, MotionEvent.ACTION_DOWN, x, y);
        Host.touch(view, MotionEvent.ACTION_MOVE, x, y);
        // Checked after a down and a move at the same spot.
        assertEquals(scene, view.currentAnimation);
        assertEquals(sound, Host.last(played));
        Host.touch(view, MotionEvent.ACTION_UP, x, y);
        // Lifting the finger ends the scene at once.
        assertEquals(idle, view.currentAnimation);
    }

    @Test
    public void soundInTheDeviceLanguageIsPreferred() {
        Locale.setDefault(new Locale("pl", "PL"));
        start();
        click(R.id.button1);
        // The name with the language suffix is played when that asset exists.
        assertEquals("dzwiek27_pl.mp3", Host.last(played));
        click(R.id.button2);
        // Button 2 plays dzwiek28 without the suffix, the fallback name.
        assertEquals("dzwiek28.mp3", Host.last(played));
    }

    @Test
    public void pauseStopsTheSoundAndResumeRestoresVolumeAndIdle() {
        start();
        click(R.id.button3);
        MediaPlayer player = ReflectionHelpers.getField(view, "mp");
        // Lets the player start before its state is read.
        Host.idle(50);
        assertTrue(player.isPlaying());
        // Read on resume: 80 / 100 gives 0.8 on the player.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("volume", 80).commit();
        // Cleared so only the lifecycle calls below are logged.
        ShadowLog.clear();
        controller.pause().stop();
        assertFalse(player.isPlaying());
        controller.start().resume();
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0.001f);
        assertEquals(0, view.currentAnimation);
        // The activity forwards each lifecycle step to AdsWrapper, in this order.
        assertEquals(List.of("onPause", "onStop", "onStart", "onResume"),
                ShadowLog.getLogsForTag("AdsWrapper").stream().map(log -> log.msg).toList());
    }
}
