/*
 * Robolectric tests of the account screen, the last-crash report and the focus pointer, run with a
 * local Server and a Device helper on a landscape TV configuration. Each test starts signed in.
 * The crash handler flag is reset first so that the app's first screen installs the handler again.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static ott.vlc.HostTest.signedIn;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.bitspark.android.Spark;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.Device;
import standin.Server;

/** My account, crash diagnostics and the focus pointer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class AccountTest {
    /**
     * Device drives the UI: it settles the screen, collects visible texts, presses buttons by
     * label, sends keys and holds the activity stack.
     */
    final Device device = new Device();
    Spark spark;
    EasyHome home;

    @Before public void signIn() throws Exception {
        Server.start();
        // A fresh process: the crash handler is installed by the app's first screen.
        EasyGuard.installed = false;
        spark = signedIn(device);
        home = EasyHome.get(spark);
    }


    @Test public void accountShowsUserAndExpiryAndChangesUser() {
        // The fifth home tile opens MI CUENTA, which shows the user, the expiry line and the
        // change-user action.
        home.tiles[4].performClick();
        device.settle();
        assertTrue(device.texts().contains("> CAMBIAR USUARIO"));
        assertTrue(device.texts().contains("Usuario actual: demo"));
        assertTrue(device.texts().contains("Cuenta activa hasta el 30/06/2027"));

        // Cancelling the change-user prompt returns to the account panel. Going home then closes
        // every dialog and resets category to -1.
        device.press("CAMBIAR USUARIO");
        assertTrue(device.texts().contains("Cambiar de usuario"));
        device.press("CANCELAR");
        assertTrue(device.texts().contains("MI CUENTA"));
        device.press("VOLVER AL INICIO");
        assertEquals(-1, home.category);
        assertTrue(device.dialogs().isEmpty());

        home.showAccount();
        device.press("CAMBIAR USUARIO");
        // Moving left and confirming picks the prompt's other button, which restarts the host
        // screen. A new instance replaces the old one, the old one is destroyed, and only the new
        // one is left on the stack.
        device.key(KeyEvent.KEYCODE_DPAD_LEFT);
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Spark fresh = (Spark) device.top();
        assertNotSame(spark, fresh);
        assertTrue(spark.isDestroyed());
        assertEquals(1, device.stack.size());
        EasyLoginPanel panel = EasyLoginPanel.PANELS.get(fresh).get();
        assertTrue(EasyLoginPanel.showing(fresh));
        // After the switch, both the login panel's fields and the host's own username field start
        // empty.
        assertEquals("", panel.user.getText().toString());
        assertEquals("", panel.pass.getText().toString());
        assertEquals("", ((EditText) fresh.findViewById(com.zeppplay.ott.facil.R.id.et_username)).getText().toString());
    }

    @Test public void lastCrashIsKeptWithoutLinksAndShown() throws Exception {
        home.showAccount();
        device.press("DIAGNÓSTICO DEL ÚLTIMO CIERRE");
        assertTrue(device.texts().contains("No hay un cierre Java registrado. Si vuelve a cerrarse, abre otra vez esta pantalla."));
        device.press("CERRAR");

        // An exception on a thread with no handler of its own goes to the default handler, which
        // writes the report file with the link replaced.
        Thread crash = new Thread(() -> { throw new IllegalStateException("Lista caída: http://lista.example/tv.m3u?clave=1 fin"); });
        crash.setUncaughtExceptionHandler(null);
        crash.start();
        // join returns only after the handler has run on that thread, so the file exists when it
        // is read.
        crash.join();
        String saved = new String(Files.readAllBytes(new File(spark.getFilesDir(), "ultimo-cierre.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.startsWith("OTT FÁCIL 1.25 · "));
        assertTrue(saved.contains("Lista caída: [enlace omitido] fin"));
        assertFalse(saved.contains("http"));

        device.press("DIAGNÓSTICO DEL ÚLTIMO CIERRE");
        assertTrue(device.texts().stream().anyMatch(t -> t.contains("Lista caída: [enlace omitido] fin")));
    }

    /**
     * Finds the focus pointer that a window carries under EasyFocus.TAG.
     */
    static EasyFocus pointer(View root) {
        return (EasyFocus) root.findViewWithTag(EasyFocus.TAG);
    }

    @Test public void focusPointerFollowsButtonsButNotTilesOrFields() {
        // update recomputes whether the pointer shows. A focused tile leaves it inactive, the view
        // with that id activates it, an account button does too, and a text field in the search
        // dialog does not.
        EasyFocus activityPointer = pointer(spark.getWindow().getDecorView());
        assertTrue(home.tiles[0].isFocused());
        activityPointer.update();
        assertFalse(activityPointer.active);
        spark.findViewById(0x00EF1010).requestFocus();
        activityPointer.update();
        assertTrue(activityPointer.active);

        home.showAccount();
        device.settle();
        EasyFocus dialogPointer = pointer(device.window());
        dialogPointer.update();
        assertTrue(dialogPointer.active);
        assertTrue(device.texts().contains("> CAMBIAR USUARIO"));
        // An active pointer has a target rectangle of non-zero width around the focused control.
        assertTrue(dialogPointer.target.width() > 0);

        home.showSearch(false);
        device.settle();
        device.find(EditText.class).requestFocus();
        EasyFocus searchPointer = pointer(device.window());
        searchPointer.update();
        assertFalse(searchPointer.active);
    }
}
