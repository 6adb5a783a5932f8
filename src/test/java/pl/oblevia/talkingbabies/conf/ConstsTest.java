/*
 * Checks the night window, the language suffix and the animation tables in Consts. The night
 * checks move the clock through Host.setLocalTime, and the language check changes the default
 * locale. Both are process-wide, so tearDown puts them back after every test.
 */
package pl.oblevia.talkingbabies.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;
import java.util.TimeZone;

import pl.oblevia.talkingbabies.Host;

public class ConstsTest {

    /**
     * JUnit makes a new instance for each test, so this holds the default zone as it was just
     * before that test ran.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // The locale goes back to US rather than to a saved value, so later tests always see US,
        // whatever the run started with.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void nightRunsFromEightPmUntilSevenAm() {
        // The four checks pin both edges: 19:59 is out and 20:00 is in; 6:59, after midnight, is
        // in and 7:00 is out. So the start is inclusive and the end exclusive.
        Host.setLocalTime(19, 59);
        assertFalse(Consts.isBetween20PMand7AM());
        Host.setLocalTime(20, 0);
        assertTrue(Consts.isBetween20PMand7AM());
        Host.setLocalTime(6, 59);
        assertTrue(Consts.isBetween20PMand7AM());
        Host.setLocalTime(7, 0);
        assertFalse(Consts.isBetween20PMand7AM());
    }

    @Test
    public void languageSuffixIsTheDeviceLanguage() {
        Locale.setDefault(new Locale("pl", "PL"));
        assertEquals("_pl", Consts.getLanguageSuffix());
    }

    @Test
    public void everyFrameHasATimeAndEveryAnimationARepeat() {
        // The tables are parallel. Animation i has one repeat, and its frame j is shown for time
        // j; there are 26 app animations.
        assertEquals(26, Consts.appAnimationFrames.length);
        assertEquals(Consts.appAnimationFrames.length, Consts.appAnimationRepeats.length);
        for (int i = 0; i < Consts.appAnimationFrames.length; i++) {
            assertEquals(Consts.appAnimationFrames[i].length, Consts.appAnimationTimes[i].length);
        }
        for (int i = 0; i < Consts.wallpaperAnimationFrames.length; i++) {
            assertEquals(Consts.wallpaperAnimationFrames[i].length, Consts.wallpaperAnimationTimes[i].length);
        }
    }
}
