/*
 * Checks the launcher's timing on the main looper's clock: the loading screen, found by its tag,
 * shows its message at once. After 1000 ms no activity has been started yet. By 1200 ms an intent
 * for the host activity has been started and the welcome activity is finishing, which places the
 * delay between the two.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The launcher shows the loading screen, then opens the host activity after 1.1 s. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Test public void splashOpensSparkAfterDelay() {
        ActivityController<EasyWelcomeActivity> controller =
                Robolectric.buildActivity(EasyWelcomeActivity.class).setup();
        EasyWelcomeActivity welcome = controller.get();
        EasyLoading screen = (EasyLoading) welcome.findViewById(android.R.id.content)
                .findViewWithTag("ott_facil_loading");
        assertEquals("Preparando OTT FÁCIL…", screen.message.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        assertNull(shadowOf(welcome).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(welcome).getNextStartedActivity();
        assertEquals("org.bitspark.android.Spark", started.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
