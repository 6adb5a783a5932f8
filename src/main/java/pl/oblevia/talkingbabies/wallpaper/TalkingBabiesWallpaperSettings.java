package pl.oblevia.talkingbabies.wallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.funnybunny.talkingbabies.R;

/**
 * Settings of the live wallpaper: the background ("select_background", "0" to "4"), its sound
 * ("sound_checkbox_pref") and the volume ("volume", 0 to 100).
 */
public class TalkingBabiesWallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wallpaper_settings);
	}
}
