/*
 * Builds MainActivity through a full Robolectric start and checks it has a window, then that the
 * fallback resolver label and icon background colour resources resolve to their expected values.
 */
package app.valbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.getWindow().getDecorView());
        assertEquals("Yedek çözümleyici (FxEmbed)", a.getString(R.string.fallback_resolver));
        assertEquals(0xFF1F6B4A, a.getResources().getColor(R.color.icon_bg, null));
    }
}
