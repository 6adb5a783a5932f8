/*
 * Checks that the wallpaper's metadata names TalkingBabiesWallpaperSettings as its settings
 * screen, and that this screen writes the keys the wallpaper reads: select_background,
 * sound_checkbox_pref and volume.
 */
package pl.oblevia.talkingbabies.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TalkingBabiesWallpaperSettingsTest {

    @Test
    public void wallpaperNamesTheSettingsScreenWhichWritesWhatTheWallpaperReads() throws Exception {
        TalkingBabiesWallpaperSettings settings = Robolectric.setupActivity(TalkingBabiesWallpaperSettings.class);
        // The first service answering the wallpaper interface is taken as this app's wallpaper,
        // and WallpaperInfo reads its metadata.
        List<ResolveInfo> wallpapers = settings.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(TalkingBabiesWallpaperSettings.class.getName(),
                new WallpaperInfo(settings, wallpapers.get(0)).getSettingsActivity());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings);
        // The default and the stored value are both 50 here, so this holds whether or not a volume
        // was saved.
        assertEquals(50, sp.getInt("volume", 50));
        ((ListPreference) settings.findPreference("select_background")).setValue("3");
        ((CheckBoxPreference) settings.findPreference("sound_checkbox_pref")).setChecked(true);
        // getView builds the volume row, and child 1 is taken to be its seek bar, so the row's
        // layout order matters.
        ViewGroup volume = (ViewGroup) settings.findPreference("volume").getView(null, new FrameLayout(settings));
        SeekBar seekBar = (SeekBar) volume.getChildAt(1);
        // The seek bar spans 0 to 100 and starts at 50; moving it to 80 must store 80.
        assertEquals(100, seekBar.getMax());
        assertEquals(50, seekBar.getProgress());
        seekBar.setProgress(80);

        // The defaults "0" and false differ from the values set, so passing proves the preferences
        // were written.
        assertEquals("3", sp.getString("select_background", "0"));
        assertTrue(sp.getBoolean("sound_checkbox_pref", false));
        assertEquals(80, sp.getInt("volume", 50));
    }
}
