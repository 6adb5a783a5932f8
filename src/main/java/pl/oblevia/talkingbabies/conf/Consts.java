package pl.oblevia.talkingbabies.conf;

import java.util.Calendar;
import java.util.Locale;

/**
 * Animation tables of the app and the live wallpaper. A frame number n is the file "n.jpg" that
 * LauncherActivity saves in the app's private files.
 */
public class Consts {

	/** Frame numbers of animations 0 to 25, by animation index. */
	public static final int[][] appAnimationFrames = {
			{ 1, 2 }, { 3, 4 }, { 5, 6 }, { 7, 8 }, { 9, 10 }, { 11, 12 }, { 13, 14 },
			{ 15, 16 }, { 17, 18 }, { 19, 20 }, { 21, 22 }, { 23, 24 }, { 25, 26 },
			{ 27, 28 }, { 29, 30 }, { 31, 32 }, { 33, 34 }, { 35, 36 }, { 37, 38 },
			{ 39, 40 }, { 41, 42 }, { 43, 44 }, { 45, 46 }, { 47, 48 }, { 49, 50 },
			{ 51, 52 } };

	/** Milliseconds each frame of appAnimationFrames is shown. */
	public static final int[][] appAnimationTimes = {
			{ 200, 200 }, { 200, 200 }, { 200, 200 }, { 200, 200 }, { 200, 200 },
			{ 200, 200 }, { 200, 200 }, { 200, 200 }, { 200, 200 }, { 200, 200 },
			{ 200, 200 }, { 200, 200 }, { 200, 200 }, { 200, 200 }, { 200, 200 },
			{ 200, 200 }, { 200, 200 }, { 200, 200 }, { 200, 200 }, { 200, 200 },
			{ 200, 200 }, { 200, 200 }, { 200, 200 }, { 200, 200 }, { 200, 200 },
			{ 200, 200 } };

	/**
	 * Runs of each animation before the view falls back to idle; a negative value loops until
	 * something replaces the animation. Only the tap scenes 7, 8, 23 and 24 (and 25) end by
	 * themselves, after one run.
	 */
	public static final int[] appAnimationRepeats = {
			-1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, 0, 0, 0 };

	/** Backgrounds 0 to 4 of the wallpaper: the scenes of buttons 1 to 5, whose sounds they play. */
	public static final int[][] wallpaperAnimationFrames = {
			{ 19, 20 }, { 21, 22 }, { 23, 24 }, { 25, 26 }, { 27, 28 } };

	public static final int[][] wallpaperAnimationTimes = {
			{ 300, 300 }, { 300, 300 }, { 300, 300 }, { 300, 300 }, { 300, 300 } };

	private Consts() {
	}

	/** True from 20:00 until 6:59 local time, when the night scenes are shown. */
	public static boolean isBetween20PMand7AM() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour >= 20 || hour < 7;
	}

	/** "_" and the device language, as in "dzwiek27_pl.mp3"; the plain name is the fallback. */
	public static String getLanguageSuffix() {
		return "_" + Locale.getDefault().getLanguage();
	}
}
