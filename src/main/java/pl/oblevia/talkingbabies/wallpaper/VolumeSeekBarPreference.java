/*
 * Shows the preference's normal title row with a 0–100 seek bar below it, and writes each new bar
 * position straight to the preference as an int.
 */
package pl.oblevia.talkingbabies.wallpaper;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stores the volume as an int from 0 to 100 (default 50), as the wallpaper and TalkingBabiesView
 * read it with getInt; the stock preferences store strings.
 */
public class VolumeSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Shown on the bar when no volume has been stored yet.
	 */
	static final int DEFAULT_VOLUME = 50;

	public VolumeSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		SeekBar seekBar = new SeekBar(getContext());
		seekBar.setMax(100);
		// Set before the listener is attached, so showing the stored value does not write it back.
		seekBar.setProgress(getPersistedInt(DEFAULT_VOLUME));
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar);
		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Persists on every change, whether from the user or not, so no separate save step exists.
		persistInt(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
