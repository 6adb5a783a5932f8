package pl.oblevia.talkingbabies.application;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.funnybunny.talkingbabies.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher. On the first run it scales and crops every animation frame in the assets' folder
 * "frames" to the screen and saves it as "<frame number>.jpg" in the private files, where
 * TalkingBabiesView and the wallpaper read it; then it stores FIRSTRUN = false. Each run ends
 * by opening TalkingBabiesActivity.
 */
public class LauncherActivity extends Activity {

	private static final String TAG = "LauncherActivity";
	private static final String FRAMES_FOLDER = "frames";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (!sp.getBoolean("FIRSTRUN", true)) {
			openApplication();
			return;
		}

		TextView pending = new TextView(this);
		pending.setText(R.string.app_files_scaleandcrop_pending);
		setContentView(pending);

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					scaleAndCropFrames();
					return true;
				} catch (IOException e) {
					Log.e(TAG, "Failed to prepare the frames", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean done) {
				// FIRSTRUN stays true when a frame failed, so the next start tries again.
				if (done) {
					sp.edit().putBoolean("FIRSTRUN", false).commit();
				}
				openApplication();
			}
		}.execute();
	}

	private void scaleAndCropFrames() throws IOException {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		for (String name : getAssets().list(FRAMES_FOLDER)) {
			Bitmap frame;
			InputStream input = getAssets().open(FRAMES_FOLDER + "/" + name);
			try {
				frame = BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
			if (frame == null) {
				throw new IOException("Not an image: " + name);
			}

			// Scaled to cover the whole screen, then the middle is cut out.
			float scale = Math.max((float) width / frame.getWidth(),
					(float) height / frame.getHeight());
			Bitmap scaled = Bitmap.createScaledBitmap(frame,
					Math.max(width, Math.round(frame.getWidth() * scale)),
					Math.max(height, Math.round(frame.getHeight() * scale)), true);
			Bitmap cropped = Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2,
					(scaled.getHeight() - height) / 2, width, height);

			OutputStream output = openFileOutput(name, MODE_PRIVATE);
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, output);
			} finally {
				output.close();
			}
		}
	}

	private void openApplication() {
		startActivity(new Intent(this, TalkingBabiesActivity.class));
		finish();
	}
}
