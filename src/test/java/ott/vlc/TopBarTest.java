/*
 * Drives the host's top bar through TopNav43 in one test that shares one signed-in Spark and one
 * Device, so each step starts from the state the previous step left. Choosing a tab checks it, and
 * styling and focus return follow the checked tab. D-pad keys move focus and check tabs, and
 * favourites takes over from the menu tab. A tagged tab opens by focus alone, and after destroy
 * EasyHome.get gives null.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ott.vlc.HostTest.signedIn;

import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.zeppplay.ott.facil.R;

import org.bitspark.android.Spark;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Device;
import standin.Server;

/** The host's top bar, driven by TopNav43 and TopMenuFocus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TopBarTest {
    final Device device = new Device();

    @Test public void barTabsAreStyledFocusedMovedAndOpened() throws Exception {
        Server.start();
        Spark spark = signedIn(device);
        View bar = spark.findViewById(R.id.main_rb);
        bar.setVisibility(View.VISIBLE);
        RadioButton home = spark.findViewById(R.id.rb_home), menu = spark.findViewById(R.id.rb_menu),
                vod = spark.findViewById(R.id.rb_vod);

        TopNav43.go(spark, R.id.rb_vod);
        device.settle();
        assertTrue(vod.isChecked());
        assertTrue(TopNav43.isActive(spark, vod));
        TopNav43.background(vod, android.R.color.transparent);
        // background gives a StateListDrawable to a tab of the bar, but a plain View created here
        // outside the bar gets some other drawable from the same call.
        assertTrue(vod.getBackground() instanceof StateListDrawable);
        View outside = new View(spark);
        TopNav43.background(outside, android.R.color.transparent);
        assertFalse(outside.getBackground() instanceof StateListDrawable);
        bar.setVisibility(View.VISIBLE);
        assertTrue(TopNav43.focusSelected(spark));
        assertTrue(vod.isFocused());

        // The home hides the bar again on every install, so each key starts on a shown bar.
        bar.setVisibility(View.VISIBLE);
        home.requestFocus();
        java.util.List<View> focused = new java.util.ArrayList<>();
        // The listener records every view that gains focus, so the first entry shows where the
        // right key moved focus from home.
        bar.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> focused.add(now));
        assertTrue(TopNav43.key(spark, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals(menu, focused.get(0));
        bar.setVisibility(View.VISIBLE);
        menu.requestFocus();
        // The centre key checks a tab only on its release: after ACTION_DOWN menu is still
        // unchecked, and after ACTION_UP it is checked.
        assertTrue(TopNav43.key(spark, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertFalse(menu.isChecked());
        assertTrue(TopNav43.key(spark, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(menu.isChecked());

        TopNav43.favorites(spark);
        device.waitFor(300);
        assertTrue(TopNav43.favoritesSelected(spark));
        assertFalse(TopNav43.isActive(spark, menu));

        int[] opened = {0};
        // Tagged as the favourites tab, vod opens on focus alone: one click 200 ms after it gains
        // focus, no second click while it keeps focus, and another after focus leaves for menu and
        // returns.
        vod.setTag("ott43_top_favorites");
        vod.setOnClickListener(v -> opened[0]++);
        bar.setVisibility(View.VISIBLE);
        vod.requestFocus();
        device.waitFor(200);
        assertEquals(1, opened[0]);
        device.waitFor(300);
        assertEquals(1, opened[0]);
        menu.requestFocus();
        vod.requestFocus();
        device.waitFor(200);
        assertEquals(2, opened[0]);

        TopNav43.destroy(spark);
        assertNull(EasyHome.get(spark));
    }
}
