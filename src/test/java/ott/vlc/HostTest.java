/*
 * Launches the host activity under Robolectric against the started server to test the login panel
 * and the home menu. Its static helpers are shared by the other test classes. signedIn seeds a
 * saved session so that launching skips the login panel, then waits out the loading overlay. until
 * polls a condition while the app runs, and names reads the labels of the home's current choices.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;

import org.bitspark.android.Spark;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Device;
import standin.Server;

/** Login and the home menu, from the host activity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class HostTest {
    final Device device = new Device();

    @Before public void servers() throws Exception {
        Server.start();
    }

    /** The host with a saved session: it signs in and binds the home at once. */
    static Spark signedIn(Device device) {
        // The saved user is committed before launch because the host checks for it as it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("host_session", Context.MODE_PRIVATE)
                .edit().putString("user", "demo").commit();
        Spark spark = (Spark) device.launch(Spark.class);
        // The loading overlay goes once the sports folders are prepared.
        for (int i = 0; i < 100 && EasyLoading.key(spark, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)); i++) {
            device.waitFor(100);
        }
        return spark;
    }

    /** Lets the app and its background work run until the condition holds, 10 s at most. */
    static void until(Device device, BooleanSupplier condition) {
        // 200 rounds of 50 ms give the 10 s limit. The condition is read once more after the loop,
        // so a late success still passes and a failure reports "timed out".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) device.waitFor(50);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static List<String> names(EasyHome home) {
        ArrayList<String> out = new ArrayList<>();
        // Keeps the order of home.choices, so tests can assert the exact listing order.
        for (SportsChannels.Choice choice : home.choices) out.add(choice.name);
        return out;
    }

    void type(String value) {
        device.text(value);
    }

    @Test public void loginPanelChecksFieldsAndTheHostAnswer() {
        Spark spark = (Spark) device.launch(Spark.class);
        assertTrue(device.texts().contains("OTT FÁCIL · INICIAR SESIÓN"));
        EasyLoginPanel panel = EasyLoginPanel.PANELS.get(spark).get();

        // Two Down presses move focus from the user field past the password to ENTRAR. Pressing it
        // with nothing typed names the missing user and sends focus back to that field.
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(panel.enter.isFocused());
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Falta el USUARIO.", panel.message.getText().toString());
        assertTrue(panel.user.isFocused());

        // "abc" is one character short of the four-character minimum, so the host is never asked.
        type("abc");
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);
        type("demo1234");
        panel.enter.performClick();
        assertEquals("El usuario debe tener al menos 4 caracteres.", panel.message.getText().toString());

        // A wrong password comes back as a failed sign-in, and ENTRAR is enabled again for another
        // try.
        panel.user.setText("demo");
        panel.pass.setText("otra1234");
        panel.enter.performClick();
        device.settle();
        assertEquals("No se ha podido iniciar sesión. Comprueba usuario y contraseña y vuelve a pulsar ENTRAR.",
                panel.message.getText().toString());
        assertTrue(panel.enter.isEnabled());

        panel.pass.setText("demo1234");
        panel.enter.performClick();
        device.settle();
        assertFalse(EasyLoginPanel.showing(spark));
        assertNotNull(EasyHome.get(spark));
    }

    @Test public void homeMenuMovesOpensAndAsksBeforeExit() {
        Spark spark = signedIn(device);
        EasyHome home = EasyHome.get(spark);
        assertTrue(device.texts().contains("¿Qué quieres ver?"));
        for (int id = 0; id < 9; id++) assertEquals(EasyHome.TITLES[id], home.tiles[id].getContentDescription());
        assertTrue(home.tiles[0].isFocused());

        // Right moves from tile 0 to tile 1, and Down moves from 1 to 6, five places on, so the
        // tiles sit in rows of five.
        device.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(home.tiles[1].isFocused());
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(home.tiles[6].isFocused());
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(6, home.category);
        assertTrue(device.texts().contains("  BASKET"));

        // The first Back leaves the category and the second asks before exiting. The negative
        // button keeps the activity open.
        device.key(KeyEvent.KEYCODE_BACK);
        assertEquals(-1, home.category);
        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(device.texts().contains("¿Estás seguro de salir de la app?"));
        AlertDialog exit = EasyGuard.exit.get();
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertFalse(spark.isFinishing());

        // Back asks again, and Left followed by OK confirms: the activity finishes and no activity
        // is left on top.
        device.key(KeyEvent.KEYCODE_BACK);
        device.key(KeyEvent.KEYCODE_DPAD_LEFT);
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(spark.isFinishing());
        assertSame(null, device.top());
    }
}
