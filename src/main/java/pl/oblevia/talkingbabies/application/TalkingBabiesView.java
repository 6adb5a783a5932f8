/*
 * Animates a full-view scene frame by frame from JPEG files in the app's private storage, pairs
 * animations with MP3 sounds from the assets, and switches between day and night variants. onDraw
 * draws the loaded frame, drawPattern advances the frame and repeat counters and decodes the next
 * frame, and drawRunner triggers the next invalidate after the frame's time minus the decode time.
 * runAnimationNo is the main switch point: it starts or stops sound, resets the frame, loads the
 * first bitmap, reposts drawRunner and notifies the listener. Drags and confirmed taps over hit
 * rectangles start stroke, tap or recording animations; a recording stops on quiet or after 15 s,
 * is played back through OpenAL, and sets animTalkRepeats so drawPattern ends the talk animation
 * and schedules a reply. MediaPlayer completion and preserveCurrentAnim chain the follow-up
 * sequences, and the hit rectangles stay null until onSizeChanged has run.
 */
package pl.oblevia.talkingbabies.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.talvitia.openal.Buffer;
import org.talvitia.openal.SoundEnv;
import org.talvitia.openal.Source;

import pl.oblevia.talkingbabies.conf.Consts;
import pl.oblevia.talkingbabies.util.ExtAudioRecorder;

/**
 * Registers itself as the MediaPlayer prepared, completion and error listener, so every sound's
 * start, end and failure comes back here and drives the next animation.
 */
public class TalkingBabiesView extends View implements GestureDetector.OnGestureListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    /**
     * Receives the new animation number at the end of each runAnimationNo call.
     */
    public interface OnAnimationChangedListener {
        public void OnAnimationChanged(int newAnimationIndex);
    }

    /**
     * Receives the animation number when the sound of a button animation (9 to 14) has finished.
     */
    public interface OnShowAdvListener {
        public void OnShowAdv(int currentAnimationIndex);
    }

    /**
     * Name of the recording inside getFilesDir; PATH_NAME is built from it and the file is deleted
     * once playback has started.
     */
    private final String FILE_NAME = "sound.wav";

    /**
     * While false, onDraw stops reposting drawRunner, which halts the frame loop.
     */
    private boolean visible = true;
    /**
     * Index into Consts.appAnimationFrames[currentAnimation]; drawPattern wraps it to 0 after the
     * last frame.
     */
    private int currentFrame = 0;
    /**
     * Row index shared by the Consts frame, time and repeat tables.
     */
    public int currentAnimation = 0;
    /**
     * Counts frame wraps; runAnimationNo does not reset it, so the count carries over between
     * animations and is reset only in drawPattern, onTouchEvent and stopRecording.
     */
    private int currentRepeat = 0;
    /**
     * Talk animation (1, 2, 17 or 18) that just ended, read by the delayed reply in drawPattern
     * and by onCompletion to pick the follow-up; -1 means none.
     */
    private int preserveCurrentAnim = -1;
    private int previousAnim = -1;
    /**
     * Frame decoded by prepareBitmap and drawn by the next drawPattern; null when decoding
     * returned nothing, in which case no bitmap is drawn.
     */
    private Bitmap animationBitmap = null;
    /**
     * At most one player at a time: createPlayer releases the previous one before making a new
     * one.
     */
    private MediaPlayer mp;
    /**
     * Playback volume from 0 to 1, taken from the "volume" preference of 0 to 100 (default 50
     * gives 0.5).
     */
    private float volume = 0.5f;
    private OnAnimationChangedListener onAnimationChangedListener;
    private OnShowAdvListener onShowAdvListener;
    private Context context;
    private GestureDetector gestureDetector;
    private ExtAudioRecorder recorder;
    /**
     * Dedicated handler so the amplitude checks can be cancelled without touching the view's own
     * draw callbacks.
     */
    private final Handler checkSoundHandler = new Handler();
    private boolean isRecording = false;
    /**
     * Wrap count at which drawPattern ends a talk animation; -1 never matches because
     * currentRepeat starts at 0 and only grows or is reset to 0.
     */
    private int animTalkRepeats = -1;
    /**
     * Selects the night scene: idle animation 19 instead of 0, other animation numbers and other
     * hit rectangles; refreshed in initApplication and onVisibilityChanged.
     */
    private boolean isBetween20PMand7AM = false;
    private String PATH_NAME;
    /**
     * Set once the startup animation has begun, so the end of its sound chains into animation 2
     * exactly once.
     */
    private boolean firstRun = false;
    /**
     * Stored by onSizeChanged and used both for the hit rectangles and as the drawing destination.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * The six hit rectangles are null until onSizeChanged runs; proccessTap and proccessMove read
     * them.
     */
    private Rect rAnimHead1;
    private Rect rAnimHead2;
    private Rect rAnim5;
    private Rect rAnim6;
    private Rect rAnim3;
    private Rect rAnim4;
    /**
     * Non-null only while recording; recordingMilis returns -1 when it is null.
     */
    private Date startRecordingTime = null;

    /**
     * Each run invalidates the view, so onDraw, which reposts it, forms the frame loop.
     */
    private final Runnable drawRunner = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * Polls the recorder level every 100 ms while recording, stopping on a reading from 1 to 499
     * or after 15000 ms; a reading of 0 keeps polling, and once isRecording is false it no longer
     * reposts itself.
     */
    private Runnable checkSoundRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                int maxAmplitude = recorder.getMaxAmplitude();

                if ((maxAmplitude > 0 && maxAmplitude < 500)
                        || recordingMilis() > 15000) {
                    stopRecording(currentAnimation);
                } else {
                    checkSoundHandler.postDelayed(this, 100);
                }
            }
        }
    };

    public void setOnAnimationChangedListener(final OnAnimationChangedListener listener) {

        this.onAnimationChangedListener = listener;
    }

    public void setOnShowAdvListener(final OnShowAdvListener listener) {

        this.onShowAdvListener = listener;
    }

    /**
     * Layout-inflation constructor; initApplication reads settings, schedules the opening
     * animation and builds the gesture detector.
     */
    public TalkingBabiesView(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        this.context = context;
        initApplication();
    }

    public TalkingBabiesView(final Context context, final AttributeSet attrs,
                             final int defStyle) {

        super(context, attrs, defStyle);

        this.context = context;
        initApplication();
    }

    /**
     * Unlike the other two constructors, skips initApplication: only the first frame of animation
     * 0 is loaded, no startup animation is scheduled and no gesture detector is built.
     */
    public TalkingBabiesView(final Context context) {

        super(context);

        this.context = context;

        try {
            prepareBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private Paint paint = new Paint();

    /**
     * By day the opening animation 1 starts after 2 s with a random sound 1 to 3 and sets
     * firstRun; at night animation 15 starts after 100 ms with sound 32, and onCompletion replays
     * it each time that sound ends.
     */
    private void initApplication() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        int preferencesVolume = sp.getInt("volume", 50);

        volume = 0.01f * preferencesVolume;
        isBetween20PMand7AM = Consts.isBetween20PMand7AM();

        if (!isBetween20PMand7AM) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    Random r = new Random();

                    TalkingBabiesView.this.runAnimationNo(1, 0, r.nextInt(3) + 1, 0);

                    firstRun = true;

                }

            }, 2000);
        } else {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    TalkingBabiesView.this.runAnimationNo(15, 0, 32, 0);

                }

            }, 100);
        }

        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.argb(128, 128, 255, 255));
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeWidth(10f);

        // Absolute path passed to the recorder; the same file is later removed by name with
        // deleteFile.
        PATH_NAME = context.getFilesDir() + File.separator + FILE_NAME;

        // Only confirmed single taps reach proccessTap; double taps are ignored, so a quick second
        // tap does not trigger a hit area.
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The tap handlers compare this action with ACTION_DOWN and act only on a match.
                proccessTap((int) e.getX(), (int) e.getY(), e.getAction());
                return super.onSingleTapConfirmed(e);
            }
        });
    }

    /**
     * Opens the frame file from private storage by frame index (index 42 opens "42.jpg") and
     * decodes it into animationBitmap, returning the elapsed milliseconds so onDraw can shorten
     * the wait. It also reapplies volume to the player so a changed setting takes effect on the
     * next frame. Any failure is logged and keeps the previous bitmap.
     */
    private long prepareBitmap() throws IOException {

        long milisStart = Calendar.getInstance().getTimeInMillis();
        InputStream input = null;

        if (mp != null)
            mp.setVolume(volume, volume);

        try {
            final int frameIndex = Consts.appAnimationFrames[currentAnimation][currentFrame];
            final String animationFilePath = String.format(Locale.getDefault(), "%d.jpg", frameIndex);
            if (null != animationFilePath && animationFilePath.length() != 0) {
                input = context.openFileInput(animationFilePath);
                this.animationBitmap = BitmapFactory.decodeStream(input);
            } else {
                return 0;
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            // Closes the stream on every path, including a failed decode.
            if (null != input) try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        long milisEnd = Calendar.getInstance().getTimeInMillis();

        return milisEnd - milisStart;
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {

        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Takes a View visibility constant and is not an override. Showing the view reloads volume and
     * the day/night flag with the hit areas, and restarts idle. Hiding it stops redraws, level
     * checks, a running recording and playback.
     */
    public void onVisibilityChanged(final int isVisible) {

        try {

            // Takes View.VISIBLE as shown and any other value as hidden.
            this.visible = isVisible == View.VISIBLE;

            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(this.context);

            if (this.visible) {

                // Restarts the frame loop that hiding stopped.
                this.post(this.drawRunner);

                this.volume = 0.01f * preferences.getInt("volume", 50);
                this.isBetween20PMand7AM = Consts.isBetween20PMand7AM();
                this.onSizeChanged(this.screenWidth, this.screenHeight, this.screenWidth,
                        this.screenHeight);

                if (null != this.mp) {

                    this.mp.setVolume(this.volume, this.volume);
                }

                // Always returns to the idle animation of the current day or night scene, with any
                // playing sound stopped.
                this.runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);

            } else {

                this.removeCallbacks(this.drawRunner);
                this.checkSoundHandler.removeCallbacks(checkSoundRunnable);

                // Ends the recording without the playback and talk animation that stopRecording
                // would start.
                if (this.isRecording) {
                    this.recorder.stop();
                    this.recorder.reset();
                    this.isRecording = false;
                    this.startRecordingTime = null;
                }

                if (null != this.mp && this.mp.isPlaying()) {
                    this.mp.stop();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        screenWidth = w;
        screenHeight = h;

        // Hit areas are fractions of the view size and differ between the day and night scenes.
        // onVisibilityChanged runs this again when it refreshes isBetween20PMand7AM.
        if (isBetween20PMand7AM == false) {
            // For a 1080 by 1920 view, the top-left corner is (669, 408), since 1080 × 0.62 =
            // 669.6 and 1920 × 0.213 = 408.96 are truncated by the int cast.
            rAnimHead1 = new Rect((int) (screenWidth * 0.62),
                    (int) (screenHeight * 0.213), (int) (screenWidth * 0.903),
                    (int) (screenHeight * 0.387));

            rAnimHead2 = new Rect((int) (screenWidth * 0.616),
                    (int) (screenHeight * 0.642), (int) (screenWidth * 0.915),
                    (int) (screenHeight * 0.808));

            rAnim3 = new Rect((int) (screenWidth * 0.127),
                    (int) (screenHeight * 0.373), (int) (screenWidth * 0.337),
                    (int) (screenHeight * 0.466));

            rAnim4 = new Rect((int) (screenWidth * 0.142),
                    (int) (screenHeight * 0.537), (int) (screenWidth * 0.278),
                    (int) (screenHeight * 0.85));

            rAnim5 = new Rect((int) (screenWidth * 0.352),
                    (int) (screenHeight * 0.246), (int) (screenWidth * 0.573),
                    (int) (screenHeight * 0.405));

            rAnim6 = new Rect((int) (screenWidth * 0.307),
                    (int) (screenHeight * 0.659), (int) (screenWidth * 0.548),
                    (int) (screenHeight * 0.811));
        } else {

            rAnimHead1 = new Rect((int) (screenWidth * 0.618),
                    (int) (screenHeight * 0.232), (int) (screenWidth * 0.896),
                    (int) (screenHeight * 0.482));

            rAnimHead2 = new Rect((int) (screenWidth * 0.630),
                    (int) (screenHeight * 0.628), (int) (screenWidth * 0.911),
                    (int) (screenHeight * 0.781));

            rAnim3 = new Rect((int) (screenWidth * 0.06),
                    (int) (screenHeight * 0.396), (int) (screenWidth * 0.353),
                    (int) (screenHeight * 0.497));

            rAnim4 = new Rect((int) (screenWidth * 0.038),
                    (int) (screenHeight * 0.631), (int) (screenWidth * 0.237),
                    (int) (screenHeight * 0.869));

            rAnim5 = new Rect((int) (screenWidth * 0.363),
                    (int) (screenHeight * 0.249), (int) (screenWidth * 0.593),
                    (int) (screenHeight * 0.412));

            rAnim6 = new Rect((int) (screenWidth * 0.326),
                    (int) (screenHeight * 0.630), (int) (screenWidth * 0.555),
                    (int) (screenHeight * 0.809));
        }

        super.onSizeChanged(w, h, oldw, oldh);

    }

    @Override
    public void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        // Drops any pending run so invalidations from elsewhere do not add a second frame loop
        // alongside the one posted below.
        this.removeCallbacks(this.drawRunner);

        // Read before drawPattern advances the frame, so the delay belongs to the frame just
        // drawn.
        final int frameTime = Consts.appAnimationTimes[currentAnimation][currentFrame];
        final long prepareTime = drawPattern(canvas);

        if (this.visible) {

            // With a frame time of 100 ms and a 30 ms decode, the next draw comes after 70 ms; a
            // decode slower than the frame time posts with no delay.
            this.postDelayed(this.drawRunner,
                    prepareTime > frameTime ? 0 : frameTime - prepareTime);
        }
    }

    private long drawPattern(Canvas canvas) {

        // Captured before the frame advances, so the frame drawn is the one decoded on the
        // previous pass.
        Bitmap animBitmap = animationBitmap;
        int maxLength = Consts.appAnimationFrames[currentAnimation].length - 1;

        Log.e("Anim-frame-repeat: ", currentAnimation + "-"
                + currentFrame + "-" + currentRepeat + "   " + Consts.appAnimationFrames[currentAnimation][currentFrame]);

        // With 10 frames maxLength is 9, so frames 0 to 9 play and the frame after 9 is 0.
        if (currentFrame < maxLength) {
            currentFrame++;
        } else {
            currentFrame = 0;
        }

        if (currentFrame == 0) {

            Log.e("CURRENT_REPEAT VS ANIMTALKREPEAT ", String.valueOf(currentRepeat) + " " + String.valueOf
                    (animTalkRepeats));

            // Ends a talk animation: the idle animation shows at once, and 500 ms later
            // preserveCurrentAnim picks the reply, by day animation 1 with sound 7 to 10 or
            // animation 2 with 15 to 18, at night animation 18 with 7 to 10 or 33 and 17 with 11
            // to 14 or 34. onCompletion then chains the second half of the exchange.
            if (currentRepeat == animTalkRepeats) {
                animTalkRepeats = -1;
                preserveCurrentAnim = currentAnimation;
                runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        final Random r = new Random();

                        if (!isBetween20PMand7AM) {
                            if (preserveCurrentAnim == 1) {
                                TalkingBabiesView.this.runAnimationNo(1, 0, r.nextInt(4) + 7, 0);
                            } else if (preserveCurrentAnim == 2) {
                                TalkingBabiesView.this.runAnimationNo(2, 0, r.nextInt(4) + 15, 0);
                            }
                        } else {

                            if (preserveCurrentAnim == 18)
                                TalkingBabiesView.this.runAnimationNo(18, 0, randomFromTwoValues(r.nextInt(4) + 7, 33), 0);
                            else if (preserveCurrentAnim == 17)
                                TalkingBabiesView.this.runAnimationNo(17, 0, randomFromTwoValues(r.nextInt(4) + 11, 34), 0);
                        }
                    }

                }, 500);
            }

            // At this point currentAnimation may already be idle if the talk branch above switched
            // it. A negative repeat count never ends the animation here; with a count of 2 and
            // currentRepeat starting at 0, the wraps raise it to 1 and 2, and the third wrap
            // returns to idle.
            if (currentRepeat >= Consts.appAnimationRepeats[currentAnimation]
                    && Consts.appAnimationRepeats[currentAnimation] >= 0) {

                runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
                currentRepeat = 0;

            } else
                currentRepeat++;

        }

        // The whole bitmap is stretched to the full view size, ignoring its aspect ratio.
        final Rect viewRect = new Rect(0, 0, this.screenWidth, this.screenHeight);

        if (null != animBitmap)
            canvas.drawBitmap(animBitmap, null, viewRect, null);
        long recalculate;

        // Decodes the frame for the next pass after drawing, and its timing goes back to onDraw.
        try {
            recalculate = prepareBitmap();
        } catch (IOException e) {
            e.printStackTrace();
            recalculate = 0;
        }

        return recalculate;
    }

    private int primaryAnimationForSpecificDayTime() {

        return isBetween20PMand7AM ? 19 : 0;
    }

    /**
     * nextInt(2) + 1 yields 1 or 2 with equal chance, so each option is returned half the time.
     */
    private int randomFromTwoValues(final int firstOption, final int secondOption) {

        final int newInt = new Random().nextInt(2) + 1;

        switch (newInt) {
            case 2:
                return secondOption;

            default:
                return firstOption;
        }
    }

    /**
     * Returns a new bitmap of the whole source rotated by angle degrees with filtering; at 90
     * degrees width and height swap.
     */
    public static Bitmap RotateBitmap(
            final Bitmap source, final float angle) {

        final Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap
                .createBitmap(source, 0, 0, source.getWidth(),
                        source.getHeight(), matrix, true);
    }

    /**
     * A soundNo of -1 means silent and stops a playing sound; otherwise the localized asset wins
     * when it exists in the asset root, else the plain name (sound 25 falls back to
     * "dzwiek25.mp3"). An IOException from listing assets skips the frame and animation update but
     * still posts drawRunner and notifies the listener.
     */
    private void runAnimationNo(final int animNo, final int frameNo,
                                final int soundNo, final int delay) {

        try {

            if (-1 != soundNo) {
                final String localizedSoundName = String.format(Locale.getDefault(), "dzwiek%d%s.mp3", soundNo, Consts.getLanguageSuffix());
                final String nonLocalizedSoundName = String.format(Locale.getDefault(), "dzwiek%d.mp3", soundNo);

                final List<String> assetsList = Arrays.asList(getResources()
                        .getAssets().list(""));

                if (assetsList.contains(localizedSoundName)) {
                    createPlayer(localizedSoundName, delay);
                } else {
                    createPlayer(nonLocalizedSoundName, delay);
                }
            } else if (null != this.mp && this.mp.isPlaying()) {
                this.mp.stop();
            }

            currentFrame = frameNo;
            // previousAnim receives the animation being replaced.
            previousAnim = currentAnimation;
            currentAnimation = animNo;
            // Clears any pending draw so the new animation starts from the single run posted below
            // with the given delay.
            this.removeCallbacks(this.drawRunner);
            try {
                // Loads the first frame now so the next draw already shows the new animation.
                prepareBitmap();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.postDelayed(this.drawRunner, delay);

        if (null != this.onAnimationChangedListener)
            this.onAnimationChangedListener.OnAnimationChanged(animNo);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Returning true below keeps the view receiving the rest of each gesture.
        Log.e("EVENT ACTION:", event.toString());

        // Move events go to proccessMove and are not passed to the gesture detector.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            proccessMove((int) event.getX(), (int) event.getY(),
                    MotionEvent.ACTION_MOVE);

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            // Lifting the finger ends stroke animations 5, 6, 21 and 22 and the night animation
            // 15. runAnimationNo with -1 already stops a playing sound; the delayed check stops
            // whatever this.mp is playing one second later, including a player started within that
            // second.
            if (this.currentAnimation == 5 || this.currentAnimation == 6
                    || this.currentAnimation == 15 || this.currentAnimation == 21 || this.currentAnimation == 22) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (null != TalkingBabiesView.this.mp && TalkingBabiesView.this.mp.isPlaying())
                            TalkingBabiesView.this.mp.stop();
                    }
                }, 1000);

                this.runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
                currentRepeat = 0;
            } else {
                this.gestureDetector.onTouchEvent(event);
            }

        } else {
            this.gestureDetector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Each hit area is checked independently, and each acts only while idle (0 or 19) or in
     * animation 15. Taps on the head areas stop the sound and start recording 50 ms later, through
     * a delayed post.
     */
    private void proccessTap(final int x, final int y, final int action) {

        final Random r = new Random();

        if (rAnim5.contains(x, y)
                && (this.currentAnimation == 0 || this.currentAnimation == 19 || this.currentAnimation == 15)
                && action == MotionEvent.ACTION_DOWN) {

            if (!isBetween20PMand7AM) {
                this.runAnimationNo(7, 0, 25, 0);
            } else {
                this.runAnimationNo(23, 0, 25, 0);
            }
        }

        if (rAnim6.contains(x, y)
                && (this.currentAnimation == 0 || this.currentAnimation == 19 || this.currentAnimation == 15)
                && action == MotionEvent.ACTION_DOWN) {

            if (!this.isBetween20PMand7AM)
                this.runAnimationNo(8, 0, 26, 0);
            else
                this.runAnimationNo(24, 0, 26, 0);
        }

        if (rAnimHead1.contains(x, y)
                && (this.currentAnimation == 0 || this.currentAnimation == 19 || this.currentAnimation == 15)
                && action == MotionEvent.ACTION_DOWN) {

            if (null != this.mp && this.mp.isPlaying()) {
                this.mp.stop();
            }

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    startRecordingWithAnimNo(!isBetween20PMand7AM ? 3 : 16);

                }
            }, 50);

        }

        if (rAnimHead2.contains(x, y)
                && (this.currentAnimation == 0 || this.currentAnimation == 19 || this.currentAnimation == 15)
                && action == MotionEvent.ACTION_DOWN) {

            if (null != this.mp && this.mp.isPlaying()) {
                this.mp.stop();
            }

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    startRecordingWithAnimNo(!isBetween20PMand7AM ? 4 : 20);
                }
            }, 50);
        }
    }

    /**
     * Unlike proccessTap this is an else-if chain, so rAnim3 wins where both match. Once a stroke
     * animation has started, currentAnimation is no longer idle, so later moves do not restart it.
     */
    private void proccessMove(final int x, final int y, final int action) {

        if (rAnim3.contains(x, y)
                && (this.currentAnimation == 0 || this.currentAnimation == 19 || this.currentAnimation == 15)
                && MotionEvent.ACTION_MOVE == action) {
            if (!isBetween20PMand7AM)
                this.runAnimationNo(5, 0, 23, 0);
            else
                this.runAnimationNo(21, 0, 23, 0);
        } else if (rAnim4.contains(x, y)
                && (this.currentAnimation == 0 || this.currentAnimation == 19 || this.currentAnimation == 15)
                && MotionEvent.ACTION_MOVE == action) {
            if (!isBetween20PMand7AM)
                this.runAnimationNo(6, 0, 24, 0);
            else
                this.runAnimationNo(22, 0, 24, 0);
        }

    }

    /**
     * These interface methods are not reached by the detector built in initApplication, which uses
     * its own listener; they return false or do nothing.
     */
    @Override
    public boolean onDown(final MotionEvent e) {

        return false;
    }

    @Override
    public boolean onFling(final MotionEvent e1,
                           final MotionEvent e2, final float velocityX,
                           final float velocityY) {

        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {

    }

    @Override
    public boolean onScroll(final MotionEvent e1,
                            final MotionEvent e2, final float distanceX,
                            final float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(final MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        return false;
    }

    //----RECORD-SOUND----------------------------------------------------------------------------

    public void onButtonPressed(final int buttonNumber) {

        // Buttons 1 to 6 start animations 9 to 14 with sounds 27 to 31 and 37, and button 9
        // returns to idle. Any other number only stops the playing sound.
        Log.e("Clicked Button:", String.valueOf(buttonNumber));

        if (null != this.mp && this.mp.isPlaying()) {
            this.mp.stop();
        }

        switch (buttonNumber) {

            case 1:
                this.runAnimationNo(9, 0, 27, 0);
                break;

            case 2:
                this.runAnimationNo(10, 0, 28, 0);
                break;

            case 3:
                this.runAnimationNo(11, 0, 29, 0);
                break;

            case 4:
                this.runAnimationNo(12, 0, 30, 0);
                break;

            case 5:
                this.runAnimationNo(13, 0, 31, 0);
                break;

            case 6:
                this.runAnimationNo(14, 0, 37, 0);
                break;

            case 9:
                this.runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
                break;
        }
    }

    private void startRecordingWithAnimNo(int animationNo) {

        try {

            // The first level check waits one second, so a quiet start does not end the recording
            // at once. An IllegalStateException leaves the animation unchanged and schedules no
            // checks.
            recorder = ExtAudioRecorder.getInstanse(false);

            recorder.setOutputFile(PATH_NAME);
            recorder.prepare();
            recorder.start();
            isRecording = true;

            startRecordingTime = new Date();
            // The listening animation runs silent, and the sound of the previous animation stops.
            runAnimationNo(animationNo, 0, -1, 0);

            checkSoundHandler.postDelayed(checkSoundRunnable, 1000);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from checkSoundRunnable while recording, so startRecordingTime is set. It plays the
     * recording through OpenAL at pitch 1.5 and gain 1.3, deletes the file, then runs the talk
     * animation silently for a number of passes derived from the recording length.
     */
    private void stopRecording(final int currentAnimationNo) {

        final long milisSound = new Date().getTime()
                - startRecordingTime.getTime();
        this.recorder.stop();
        this.recorder.reset();
        isRecording = false;
        startRecordingTime = null;

        try {
            SoundEnv env = SoundEnv.getInstance(context);

            Buffer snd = env.addBuffer("sound");

            Source sound = env.addSource(snd);
            sound.setPitch(1.5f);
            sound.setGain(1.3f);
            sound.play(false);

            context.deleteFile(FILE_NAME);

            int animationToLauch;

            // Listening animation 3 maps to talk animation 1 and anything else to 2 by day; at
            // night 16 maps to 17 and anything else to 18.
            if (!isBetween20PMand7AM) {

                if (currentAnimationNo == 3)
                    animationToLauch = 1;
                else
                    animationToLauch = 2;
            } else {

                if (currentAnimationNo == 16)
                    animationToLauch = 17;
                else
                    animationToLauch = 18;
            }

            // -------- oblicza na podstawie czasu ile powtórzeń animacji

            final int lenghtTime = Consts.appAnimationFrames[animationToLauch].length
                    * 200;

            // Each frame counts as 200 ms here, and appAnimationTimes is not consulted. With a
            // 4500 ms recording and 10 frames, lenghtTime is 2000, the long division 4500 / 2000
            // gives 2, and roundedMCS is 4500 − 400 = 4100.
            final int roundedMCS = (int) (milisSound - 200 * Math
                    .floor(milisSound / lenghtTime));

            // In the example, 4100 / 200 gives 20.
            int frameToRepeatsToRemove = roundedMCS / 200;

            // Integer division; in the example 20 / 10 gives 2 passes to remove.
            frameToRepeatsToRemove = (int) Math.floor(frameToRepeatsToRemove
                    / Consts.appAnimationFrames[animationToLauch].length);

            // The talk count starts from 0 so drawPattern compares animTalkRepeats against wraps
            // of the talk animation only.
            this.currentRepeat = 0;

            // Continuing the example, 4500 / 2000 = 2.25 rounds up to 3, so the result is
            // 3 - 2 + 1 = 2. drawPattern returns to idle at the frame wrap where currentRepeat
            // equals this value.
            this.animTalkRepeats = (int) Math.ceil((double) milisSound
                    / (Consts.appAnimationFrames[animationToLauch].length * 200))
                    - frameToRepeatsToRemove + 1;

            Log.e("==== REPEATS:", String.valueOf(this.animTalkRepeats));

            // ----------

            runAnimationNo(animationToLauch, 0, -1, 0);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Elapsed milliseconds since recording started, or -1 when no recording is running.
     */
    public long recordingMilis() {

        long milis = 0;

        if (this.startRecordingTime == null) {
            milis = -1;
        } else {
            final Date currentDate = new Date();
            milis = currentDate.getTime() - this.startRecordingTime.getTime();
        }

        return milis;
    }

    //----------------------------------------------

    public void createPlayer(final String name, final int delay) {

        // The asset descriptor gives the data's offset and length inside the package, so all three
        // are passed to setDataSource; the descriptor is closed once the player has them.
        // Preparation is asynchronous and onPrepared starts playback. The delayed task reads
        // this.mp when it runs, so it prepares the newest player.
        try {
            if (null != this.mp) {
                this.mp.release();
            }
            this.mp = null;
            this.mp = new MediaPlayer();
            this.mp.setOnPreparedListener(this);
            this.mp.setOnCompletionListener(this);
            this.mp.setOnErrorListener(this);

            final AssetFileDescriptor descriptor = this.context.getAssets().openFd(
                    name);

            if (null != this.mp && null != descriptor) {
                this.mp.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());

                descriptor.close();

                this.mp.setVolume(this.volume, this.volume);

                Log.e("Prepare", "prepare");

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        TalkingBabiesView.this.mp.prepareAsync();

                    }

                }, delay);

            }

        } catch (IOException e) {

            e.printStackTrace();

        }
    }

    /**
     * Starts playback as soon as asynchronous preparation finishes.
     */
    @Override
    public void onPrepared(MediaPlayer player) {

        player.start();
    }

    /**
     * Picks what follows a finished sound: after animations 9 to 14 the advert listener is told
     * first. A remembered talk animation chains the other side of the exchange (1 to 2 with sounds
     * 11 to 14, 2 to 1 with 19 to 22, 17 to 18 with 11 to 14 or 34, 18 to 17 with 19 to 22 or 36)
     * and is then cleared. The startup animation 1 chains animation 2 once, animation 15 replays
     * itself, and any other animation returns to idle when its sound ends.
     */
    @Override
    public void onCompletion(MediaPlayer player) {

        if (currentAnimation >= 9 && currentAnimation <= 14) {
            onShowAdvListener.OnShowAdv(currentAnimation);
        }

        Random r = new Random();

        if (preserveCurrentAnim == 1) {
            runAnimationNo(2, 0, r.nextInt(4) + 11, 0);
            preserveCurrentAnim = -1;
        } else if (preserveCurrentAnim == 2) {
            runAnimationNo(1, 0, r.nextInt(4) + 19, 0);
            preserveCurrentAnim = -1;
        } else if (preserveCurrentAnim == 17) {
            runAnimationNo(18, 0, randomFromTwoValues(r.nextInt(4) + 11, 34), 0);
            preserveCurrentAnim = -1;
        } else if (preserveCurrentAnim == 18) {
            runAnimationNo(17, 0, randomFromTwoValues(r.nextInt(4) + 19, 36), 0);
            preserveCurrentAnim = -1;
        } else if (currentAnimation == 1 && firstRun) {
            runAnimationNo(2, 0, r.nextInt(3) + 4, 0);
            firstRun = false;
            preserveCurrentAnim = -1;
        } else if (currentAnimation == 15) {
            runAnimationNo(15, 0, 32, 0);
            preserveCurrentAnim = -1;
        } else {
            runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion too, so a failed sound still moves
        // the sequence on.
        Log.e("error", "Error");
        return false;
    }

}
