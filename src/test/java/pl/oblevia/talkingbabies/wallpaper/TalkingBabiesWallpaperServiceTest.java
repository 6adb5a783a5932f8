/*
 * Drives the wallpaper engine through the calls a wallpaper manager makes, with Host helpers that
 * record played sounds, mark the app as launched, idle the main thread and check the frame shown.
 * Without Host.launch the engine takes the run as the first one. Settings go in through the
 * default shared preferences before the engine becomes visible. A double tap must open the app
 * only in the preview.
 */
package pl.oblevia.talkingbabies.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

import pl.oblevia.talkingbabies.Host;
import pl.oblevia.talkingbabies.application.LauncherActivity;
import pl.oblevia.talkingbabies.application.TalkingBabiesActivity;
import pl.oblevia.talkingbabies.conf.Consts;

@RunWith(RobolectricTestRunner.class)
public class TalkingBabiesWallpaperServiceTest {

    /**
     * Sound names in the order played, filled by the recorder set up in setUp.
     */
    private List<String> played;
    private TalkingBabiesWallpaperService service;
    private WallpaperService.Engine engine;

    @Before
    public void setUp() throws Exception {
        // Set up before any engine exists, so every sound an engine starts is caught.
        played = Host.recordSounds(RuntimeEnvironment.getApplication());
    }

    /** Creates the engine as the wallpaper manager does, on a 320 x 470 surface. */
    private void createEngine() {
        // onCreateEngine does not run the engine's onCreate. The test calls onCreate and
        // onSurfaceChanged itself, in the manager's order, to give a 320 x 470 surface.
        service = Robolectric.setupService(TalkingBabiesWallpaperService.class);
        engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 320, 470);
    }

    private void settings(String background, boolean sound, int volume) {
        // commit writes synchronously, so the engine sees these values when it next reads them.
        // The keys are the ones the settings screen writes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("select_background", background).putBoolean("sound_checkbox_pref", sound)
                .putInt("volume", volume).commit();
    }

    @Test
    public void firstRunOpensTheLauncherAndShowsThePendingMessage() {
        // With no Host.launch, creating the engine starts LauncherActivity. A service is not an
        // activity, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        createEngine();
        Intent launcher = shadowOf(service).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        engine.onVisibilityChanged(true);
        Host.idle(0);
        // The engine's private fields are read by name. A FILL paint marks that drawProgress ran,
        // and a null animationBitmap shows no animation frame was loaded.
        Paint paint = ReflectionHelpers.getField(engine, "paint");
        assertEquals("drawProgress ran", Paint.Style.FILL, paint.getStyle());
        assertNull(ReflectionHelpers.getField(engine, "animationBitmap"));
    }

    @Test
    public void laterRunsDrawTheChosenBackgroundWithItsSoundUntilHidden() throws Exception {
        Host.launch();
        settings("2", true, 70);
        createEngine();
        engine.onVisibilityChanged(true);
        Host.idle(0);
        // Background "2" selects row 2 of the tables. Frame index 1 shows first; after that
        // frame's time, wallpaperAnimationTimes[2][1], index 0 follows.
        int[] frames = Consts.wallpaperAnimationFrames[2];
        assertTrue(Host.frameShown(service, engine, frames[1]));
        Host.idle(Consts.wallpaperAnimationTimes[2][1]);
        assertTrue(Host.frameShown(service, engine, frames[0]));
        // With sound on, background 2 plays exactly one sound.
        assertEquals(List.of("dzwiek29.mp3"), played);
        MediaPlayer player = ReflectionHelpers.getField(engine, "mp");
        assertTrue(player.isPlaying());
        // A volume preference of 70 becomes a player volume of 0.7, so the 0 to 100 setting is
        // divided by 100.
        assertEquals(0.7f, shadowOf(player).getLeftVolume(), 0.001f);

        // Hiding the wallpaper releases the player and clears the field.
        engine.onVisibilityChanged(false);
        assertNull(ReflectionHelpers.getField(engine, "mp"));

        // Background 4 with sound off still draws, and the list stays at one sound.
        settings("4", false, 70);
        engine.onVisibilityChanged(true);
        Host.idle(0);
        assertTrue(Host.frameShown(service, engine, Consts.wallpaperAnimationFrames[4][1]));
        assertEquals("no sound when it is off", 1, played.size());
    }

    @Test
    public void doubleTapOpensTheAppOnlyFromThePreview() throws Exception {
        Host.launch();
        createEngine();
        // Clearing here means the later checks see only activities started by the taps.
        shadowOf(service).clearNextStartedActivities();
        // No wallpaper manager attaches the engine here: the test sets what attaching would,
        // the wrapper that tells whether this is the preview, and the reported visibility.
        Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object wrapper = ReflectionHelpers.callInstanceMethod(unsafeField.get(null), "allocateInstance",
                ReflectionHelpers.ClassParameter.from(Class.class, wrapperClass));
        // These framework field names are internal. mReportedVisible set to true makes the engine
        // count as visible.
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        ReflectionHelpers.setField(engine, "mReportedVisible", true);

        doubleTap();
        assertNull(shadowOf(service).getNextStartedActivity());

        ReflectionHelpers.setField(wrapper, "mIsPreview", true);
        doubleTap();
        Intent app = shadowOf(service).getNextStartedActivity();
        assertEquals(TalkingBabiesActivity.class.getName(), app.getComponent().getClassName());
    }

    private void doubleTap() {
        // Two down/up pairs at the same point make a double tap, with an idle after each event.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            engine.onTouchEvent(MotionEvent.obtain(now, now, action, 160, 200, 0));
            Host.idle(50);
        }
        // The longer idle after the last tap runs before the caller checks for a started activity.
        Host.idle(500);
    }
}
