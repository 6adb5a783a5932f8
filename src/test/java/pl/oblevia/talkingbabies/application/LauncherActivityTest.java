/*
 * Checks the launcher's first run, which must show a pending message, prepare a screen-sized file
 * for every animation frame, clear FIRSTRUN and open TalkingBabiesActivity, and a later run, which
 * must open the app straight away.
 */
package pl.oblevia.talkingbabies.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.funnybunny.talkingbabies.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import pl.oblevia.talkingbabies.Host;
import pl.oblevia.talkingbabies.conf.Consts;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void firstRunSavesEveryFrameAtScreenSizeThenLaterRunsOpenTheAppAtOnce() throws Exception {
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // setContentView puts the TextView as the only child of the content frame.
        TextView pending = (TextView) ((ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(first.getString(R.string.app_files_scaleandcrop_pending), pending.getText().toString());
        // The background task's result has not reached the main looper yet, so the launcher is
        // still open.
        assertFalse(first.isFinishing());

        // Host.launch idles the main looper until its launcher finishes, which lets the posted
        // frame work complete.
        first = Host.launch();
        assertTrue(first.isFinishing());
        assertEquals(TalkingBabiesActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("FIRSTRUN", true));
        int width = first.getResources().getDisplayMetrics().widthPixels;
        int height = first.getResources().getDisplayMetrics().heightPixels;
        // Each frame number n in the table, frames 1 to 52, must exist as n.jpg cropped to exactly
        // the screen's pixel size.
        for (int[] frames : Consts.appAnimationFrames) {
            for (int frame : frames) {
                try (InputStream in = first.openFileInput(frame + ".jpg")) {
                    Bitmap saved = BitmapFactory.decodeStream(in);
                    assertEquals(width, saved.getWidth());
                    assertEquals(height, saved.getHeight());
                }
            }
        }

        // FIRSTRUN is now false, so onCreate opens the app and finishes inside setup.
        LauncherActivity later = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(later.isFinishing());
        assertEquals(TalkingBabiesActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
