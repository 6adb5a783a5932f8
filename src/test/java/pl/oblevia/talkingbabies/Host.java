package pl.oblevia.talkingbabies;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import pl.oblevia.talkingbabies.application.LauncherActivity;

/** What the tests tell the host: the local time, and which sound asset each player got. */
public final class Host {

    public static final int SOUND_MS = 400;

    private Host() {
    }

    /** Sets the default time zone so that the local time now is hour:minute. */
    public static void setLocalTime(int hour, int minute) {
        long nowMinutes = System.currentTimeMillis() / 60000 % (24 * 60);
        long offset = hour * 60 + minute - nowMinutes;
        if (offset > 12 * 60) offset -= 24 * 60;
        if (offset < -12 * 60) offset += 24 * 60;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Every MediaPlayer gets a sound of SOUND_MS; the list fills with the asset names played. */
    public static List<String> recordSounds(Context context) throws IOException {
        Map<DataSource, String> names = new HashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        for (String name : context.getAssets().list("")) {
            if (name.endsWith(".mp3")) {
                try (AssetFileDescriptor fd = context.getAssets().openFd(name)) {
                    names.put(DataSource.toDataSource("apk@" + fd.getStartOffset()), name);
                }
            }
        }
        List<String> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(names.get(source));
            return new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0);
        });
        return played;
    }

    /** Starts the launcher and waits until it has opened the app; returns the launcher. */
    public static LauncherActivity launch() throws InterruptedException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (int i = 0; i < 200 && !launcher.isFinishing(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        return launcher;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger down and up at a fraction of the view's size, then the wait for a single tap. */
    public static void tap(View view, double x, double y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(350);
    }

    public static void touch(View view, int action, double x, double y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                (float) (x * view.getWidth()), (float) (y * view.getHeight()), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Does the display's work for the given time: a redraw of the view every 200 ms. */
    public static void draw(View view, long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 200) {
            view.draw(canvas);
            idle(200);
        }
    }

    /** Whether the view or engine holds the bitmap of frame file "<frame>.jpg" to draw. */
    public static boolean frameShown(Context context, Object drawer, int frame) throws IOException {
        try (InputStream in = context.openFileInput(frame + ".jpg")) {
            Bitmap shown = ReflectionHelpers.getField(drawer, "animationBitmap");
            return BitmapFactory.decodeStream(in).sameAs(shown);
        }
    }

    public static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
