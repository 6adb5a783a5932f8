/*
 * Runs a live wallpaper that plays a frame-by-frame animation, decoded from numbered JPEG files in
 * the app's private storage, with an optional sound from the assets. The engine reads the chosen
 * animation and the sound settings from the default shared preferences when it is built, and again
 * each time it becomes visible. A Handler drives playback: drawRunner calls draw, which paints the
 * preloaded bitmap, advances the frame, decodes the next frame and reposts itself. Until the
 * first-run flag is cleared, the engine starts the launcher activity and shows only a pending
 * message.
 */
package pl.oblevia.talkingbabies.wallpaper;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.funnybunny.talkingbabies.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import pl.oblevia.talkingbabies.application.LauncherActivity;
import pl.oblevia.talkingbabies.application.TalkingBabiesActivity;
import pl.oblevia.talkingbabies.conf.Consts;

public class TalkingBabiesWallpaperService extends WallpaperService {
	@Override
	public Engine onCreateEngine() {
		// Each call builds a new engine and replaces the one kept in the field.
		this._engine = new FunnyTalkingCatsWallpapperEngine();
		return this._engine;
	}

	private FunnyTalkingCatsWallpapperEngine _engine;

	public class FunnyTalkingCatsWallpapperEngine extends Engine implements
			GestureOverlayView.OnGestureListener {
		private final Handler drawHandler = new Handler();
		/**
		 * Does nothing until the frame files are marked present. An exception is only printed, and
		 * it ends the loop, because the repost happens inside draw.
		 */
		private final Runnable drawRunner = new Runnable() {
			@Override
			public void run() {
				if (filesOnDevice) {
					try {
						draw();
					} catch (Exception ex) {

						ex.printStackTrace();
					}
				}
			}
		};
		/**
		 * Shown in place of the animation while no frame files are marked present, with the
		 * percentage fixed at 0.
		 */
		private final Runnable drawStartDownloadRunner = new Runnable() {
			@Override
			public void run() {
				try {
					drawProgress(
							getString(R.string.app_files_scaleandcrop_pending),
							0);
				} catch (Exception ex) {

					ex.printStackTrace();
				}
			}
		};

		private boolean visible = true;
		private int screenWidth;

		private int screenHeight;
		/**
		 * Set to true only in onCreate, when this is not a first run. It gates drawing and double
		 * taps.
		 */
		private Boolean filesOnDevice = false;

		/**
		 * Index into the current animation's rows of frame ids and frame times. It is reset to 0
		 * whenever the wallpaper is hidden.
		 */
		private int currentFrame = 0;
		/**
		 * Parsed from the "select_background" string. It picks the row in the Consts tables and
		 * the sound in setUpSound, and a non-numeric value throws NumberFormatException.
		 */
		private int currentAnimation = 0;
		private String background = "0";
		private Bitmap animationBitmap = null;

		private Paint paint = new Paint();

		private GestureDetector gestureDetector;
		private Boolean soundOn = false;
		private float volume = 0.5f;

		private MediaPlayer mp;
		Boolean isFirstRun = true;

		public FunnyTalkingCatsWallpapperEngine() {
			super();

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(TalkingBabiesWallpaperService.this);
			background = sp.getString("select_background", "0");
			currentAnimation = Integer.valueOf(background);
			soundOn = sp.getBoolean("sound_checkbox_pref", false);

			if (soundOn) {
				// The stored volume is a percentage scaled to the 0..1 range MediaPlayer uses; the
				// default 50 gives 0.5.
				volume = 0.01f * sp.getInt("volume",
						(int) (0.5 * 100));
			} else {
				volume = 0;
			}
			isFirstRun = sp.getBoolean("FIRSTRUN", true);

			paint.setAntiAlias(true);
			// A semi-transparent cyan stroke. drawProgress later switches this shared paint to
			// FILL.
			paint.setColor(Color.argb(128, 128, 255, 255));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(10f);

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			try {
				if (true == isFirstRun) {
					// NEW_TASK is needed because the activity is started from a service context
					// rather than from an activity.
					Intent launchAppIntent = new Intent(
							getApplicationContext(), LauncherActivity.class);
					launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(launchAppIntent);
				} else {
					this.filesOnDevice = true;
					prepareBitmap();
				}
				gestureDetector = new GestureDetector(
						new GestureDetector.SimpleOnGestureListener() {
							@Override
							public boolean onSingleTapConfirmed(MotionEvent e) {
								return super.onSingleTapConfirmed(e);
							}

							@Override
							public boolean onDoubleTap(MotionEvent e) {
								if (filesOnDevice) {
									proccessDoubleTap((int) e.getX(),
											(int) e.getY(), e.getAction());
								}
								return false;
							}
						});

				setTouchEventsEnabled(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch(Exception ex){}
		}

		@Override
		public void onDestroy() {

			super.onDestroy();
		}

		/**
		 * Decodes the file for the current animation and frame into animationBitmap and returns
		 * the time this took in milliseconds. A frame id of 7 gives "7.jpg". Open or decode
		 * failures are printed rather than thrown, and the elapsed time is still returned.
		 */
		private long prepareBitmap() throws IOException {
			long milis_start = Calendar.getInstance().getTimeInMillis();
			InputStream is = null;
			try {
				String filename = String
						.format(Locale.getDefault(),
								"%d.jpg",
								Consts.wallpaperAnimationFrames[currentAnimation][currentFrame]);
				if (filename != null && filename.length() > 0) {
					is = openFileInput(filename);
					this.animationBitmap = BitmapFactory.decodeStream(is);

				} else {
					return 0;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (null != is) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			long milis_end = Calendar.getInstance().getTimeInMillis();
			return milis_end - milis_start;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			try {
				this.visible = visible;
				if (visible) {
					// Until the launcher has saved the frames, the pending message shows instead.
					drawHandler.post(filesOnDevice ? drawRunner : drawStartDownloadRunner);
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(TalkingBabiesWallpaperService.this);
					// Preferences are read again on each show, so settings changed while hidden
					// take effect.
					background = sp.getString("select_background", "0");
					currentAnimation = Integer.valueOf(background);
					setUpSound(sp);
				} else {
					// Hiding restarts the animation from its first frame, stops the draw loop and
					// releases the player, so the sound stops too.
					currentFrame = 0;
					drawHandler.removeCallbacks(drawRunner);
					if (mp != null) {
						mp.release();
						mp = null;
					}
				}
			}
			catch(Exception ex){
				
			}
		}

		/**
		 * Maps animations 0 to 4 to one sound asset each. Any other index creates no player. With
		 * sound off, the player is released and the volume is zeroed.
		 */
		public void setUpSound(SharedPreferences sp) {
			soundOn = sp.getBoolean("sound_checkbox_pref", false);
			if (soundOn) {
				volume = 0.01f * sp.getInt("volume",
						(int) (0.5 * 100));
				switch (currentAnimation) {
				case 0: {
					createPlayer("dzwiek27.mp3", 0);
					break;
				}
				case 1: {
					createPlayer("dzwiek28.mp3", 0);
					break;
				}
				case 2: {
					createPlayer("dzwiek29.mp3", 0);
					break;
				}
				case 3: {
					createPlayer("dzwiek30.mp3", 0);
					break;
				}
				case 4: {
					createPlayer("dzwiek31.mp3", 0);
					break;
				}
				}
			} else {
				volume = 0f;
				if (mp != null) {
					mp.release();
					mp = null;
				}
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.visible = false;
			drawHandler.removeCallbacks(drawRunner);
			if (mp != null) {
				mp.release();
				mp = null;
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			// These sizes are the target rectangle for frames and the anchor points for the
			// progress text.
			this.screenWidth = width;
			this.screenHeight = height;
			super.onSurfaceChanged(holder, format, width, height);
		}

		private void draw() {
			draw(true);
		}

		private void draw(boolean withNext) {
			if (filesOnDevice) {
				SurfaceHolder holder = getSurfaceHolder();
				Canvas canvas = null;
				// Drops any pending run so that a post from onVisibilityChanged cannot start a
				// second loop alongside this one.
				drawHandler.removeCallbacks(drawRunner);
				Log.e("Anim-frame: ", "" + currentAnimation + "-"
						+ currentFrame + "   "
						+ Consts.wallpaperAnimationFrames[currentAnimation][currentFrame]
						+ "   "
						+ Consts.wallpaperAnimationTimes[currentAnimation][currentFrame]);
				long tTimePrepare;
				// Read before drawPattern advances currentFrame, so it is the time of the frame
				// drawn now.
				int time = Consts.wallpaperAnimationTimes[currentAnimation][currentFrame];
				try {
					canvas = holder.lockCanvas();
					tTimePrepare = this.drawPattern(canvas);
				} finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
				if (visible && withNext) {
					// The next frame waits for this frame's time minus the decode time. A 100 ms
					// frame with a 30 ms decode waits 70 ms; a 120 ms decode posts with no delay.
					drawHandler.postDelayed(drawRunner, ((time) > tTimePrepare) ? (time - tTimePrepare)
							: 0);
				}
			}
		}

		/**
		 * Draws the progress percentage and an info message.
		 * 
		 * @param info
		 * @param progressPercentage
		 */
		private void drawProgress(Object info, Integer progressPercentage) {
			if (visible) {
				SurfaceHolder holder = getSurfaceHolder();
				if (holder != null) {
					Canvas c = null;
					// The animation loop is stopped while the progress screen is shown.
					drawHandler.removeCallbacks(drawRunner);
					try {
						c = holder.lockCanvas();
						Paint p = this.paint;
						p.setStyle(Paint.Style.FILL);
						p.setAntiAlias(true);
						// Clears the whole surface to transparent before the text is drawn.
						c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						String messageString = info.toString();
						p.setTextSize(100);
						// The percentage hangs from a quarter of the height, and the message sits
						// on half the height with its bottom edge there.
						drawHvAlignedText(c, screenWidth / 2, screenHeight / 4,
								progressPercentage + "%", p,
								Paint.Align.CENTER, TextVertAlign.Top);
						p.setTextSize(20);
						drawHvAlignedText(c, screenWidth / 2,
								screenHeight / 2, messageString, p,
								Paint.Align.CENTER, TextVertAlign.Bottom);
					} catch (Exception ex) {

					} finally {
						if (c != null) {
							holder.unlockCanvasAndPost(c);
						}
					}
				}
			}
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			// Taps reported through the wallpaper command go to proccessTap. The command is still
			// passed on to the base class.
			if (action.equals(WallpaperManager.COMMAND_TAP)) {
				proccessTap(x, y);
			}

			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		private void proccessTap(int x, int y) {
			if (!isVisible()) {
			}

		}

		private void proccessDoubleTap(int x, int y, int action) {
			// A double tap opens the main activity only in preview mode.
			if (isPreview()) {
				Intent launchAppIntent = new Intent(
						TalkingBabiesWallpaperService.this,
						TalkingBabiesActivity.class);
				launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchAppIntent);
			}

		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Touches reach the gesture detector only while the wallpaper is visible.
			if (isVisible()) {
				gestureDetector.onTouchEvent(event);
			}
		}

		/**
		 * Paints the bitmap decoded on the previous pass, then advances the frame and decodes the
		 * next one. With a row of 3 frames, frame 2 wraps to 0. The player is restarted whenever
		 * it is not playing, so the sound repeats while frames keep drawing. Returns the decode
		 * time for draw.
		 */
		private long drawPattern(Canvas canvas) {
			Bitmap bmp = this.animationBitmap;
			if (currentFrame < (Consts.wallpaperAnimationFrames[currentAnimation].length - 1)) {
				currentFrame++;
			} else {
				currentFrame = 0;
			}

			// With a null source rectangle, the whole bitmap is stretched over the full surface
			// without keeping its aspect ratio.
			final Rect backgroundRect = new Rect(0, 0, this.screenWidth,
					this.screenHeight);

			if (bmp != null && canvas != null) {
				canvas.drawBitmap(bmp, null, backgroundRect, null);
			}
			if (null != mp && !mp.isPlaying()) {
				mp.start();
			}

			long tTimePrepare = 0;
			try {
				tTimePrepare = prepareBitmap();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return tTimePrepare;
		}

		/**
		 * Returns a new bitmap rotated by the angle in degrees. Its size is the bounds of the
		 * rotated image, and filtering is on.
		 */
		public Bitmap RotateBitmap(Bitmap source, float angle) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), matrix, true);
		}

		/**
		 * The GestureOverlayView callbacks are empty. Touch handling goes through the
		 * GestureDetector instead.
		 */
		@Override
		public void onGesture(GestureOverlayView overlay, MotionEvent event) {

		}

		@Override
		public void onGestureCancelled(GestureOverlayView overlay,
				MotionEvent event) {

		}

		@Override
		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {

		}

		@Override
		public void onGestureStarted(GestureOverlayView overlay,
				MotionEvent event) {

		}

		/**
		 * Opens the asset, sets it as the data source and the volume, and prepares the player
		 * synchronously. Playback itself starts later in drawPattern.
		 */
		public void createPlayer(String filename, int delay) {
			try {
				mp = null;
				mp = new MediaPlayer();
				AssetFileDescriptor afd = getApplicationContext().getAssets()
						.openFd(filename);
				if (mp != null && afd != null && soundOn) {
					if (!mp.isPlaying()) {
						mp.setDataSource(afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
						afd.close();
						mp.setVolume(volume, volume);
						Log.e("Prepare", "prepare");
						mp.prepare();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Positions text so that y is its top, middle or bottom, measured from getTextBounds.
		 * Bounds are relative to the baseline, so rect.top is negative. With top = -70 and height
		 * 90, Top draws the baseline at y+70 and Bottom at y-20. Baseline falls to the default
		 * case, which uses y as the baseline.
		 */
		private void drawHvAlignedText(Canvas c, float x, float y, String s,
				Paint p, Paint.Align horizAlign, TextVertAlign vertAlign) {
			p.setTextAlign(horizAlign);
			Rect rect = new Rect();
			p.getTextBounds(s, 0, s.length(), rect);
			float dispX = x;
			float dispY = y;
			switch (vertAlign) {
			case Top:
				dispY = y - rect.top;
				break;
			case Middle:
				dispY = y - rect.top - (rect.height() / 2);
				break;
			case Bottom:
				dispY = y - (rect.top + rect.height());
				break;
			default:
				break;
			}
			c.drawText(s, dispX, dispY, p);
		}
	}
}
