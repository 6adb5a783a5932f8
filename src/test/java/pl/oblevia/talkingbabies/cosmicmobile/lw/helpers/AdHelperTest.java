/*
 * Starting TalkingBabiesActivity must load the tag manager container bundled with the app, expose
 * its macros through TagManagerWrapper and set ads up exactly once. freshProcess clears every
 * static that holds that state, so an earlier test cannot leave ads initialised or a container
 * loaded.
 */
package pl.oblevia.talkingbabies.cosmicmobile.lw.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.camocode.android.ads.AdsWrapper;
import com.google.android.gms.tagmanager.TagManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import pl.oblevia.talkingbabies.application.TalkingBabiesActivity;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    @Before
    public void freshProcess() {
        // These fields are set by name through reflection, so renaming them breaks the reset only
        // at run time.
        ReflectionHelpers.setStaticField(AdsWrapper.class, "initialized", false);
        ReflectionHelpers.setStaticField(TagManager.class, "instance", null);
        TagManagerWrapper.setTagManager(null);
        TagManagerWrapper.setContainerHolder(null);
    }

    @Test
    public void activityStartLoadsTheBundledContainerAndInitialisesAds() {
        // Before any activity starts, no container holder is set and the wrapper gives null here.
        assertNull(TagManagerWrapper.getMacroStringValue("ad_provider"));
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(TalkingBabiesActivity.class).setup();

        assertTrue(AdsWrapper.isInitilized());
        assertTrue(TagManagerWrapper.getContainerHolder().getStatus().isSuccess());
        assertEquals("interstitial", TagManagerWrapper.getMacroStringValue("ad_provider"));
        assertTrue(TagManagerWrapper.getMacroBooleanValue("ads_enabled"));
        assertEquals(0.5, TagManagerWrapper.getMacroDoubleValue("interstitial_probability"), 0);
        assertEquals(60L, (long) TagManagerWrapper.getMacroLongValue("interstitial_interval_seconds"));
        // The container's refresh time is taken from System.currentTimeMillis when it is loaded,
        // so it is never earlier than the time recorded before setup.
        assertTrue(TagManagerWrapper.getLastRefreshTime() >= before);
        assertNotNull(TagManagerWrapper.getDataLayer());
        // Once a container is loaded, names it lacks give their type's default ("", false, 0), not
        // the null seen before loading.
        assertEquals("", TagManagerWrapper.getMacroStringValue("missing"));
        assertFalse(TagManagerWrapper.getMacroBooleanValue("missing"));
        assertEquals(0L, (long) TagManagerWrapper.getMacroLongValue("missing"));

        // A second activity in the same process must not set ads up again. AdsWrapper logs every
        // call under its tag, so exactly one "initialiseIIM" line proves the second start skipped
        // it.
        Robolectric.buildActivity(TalkingBabiesActivity.class).setup();
        assertEquals("ads are set up once", 1, ShadowLog.getLogsForTag("AdsWrapper").stream()
                .filter(log -> log.msg.startsWith("initialiseIIM")).count());
    }
}
