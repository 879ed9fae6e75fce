// Device stand-in, the remote control: the start command runs this under Robolectric. It starts
// the stand-in servers with the example data, launches the app from its launcher activity, then
// reads remote keys from standard input, one a line:
//   up | down | left | right | ok | back | text WORDS | wait MILLISECONDS | quit
// After each it writes target/screen.png and prints the texts shown on the top window.
package standin;

import android.view.KeyEvent;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import ott.vlc.EasyWelcomeActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Remote {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Remote.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Server.start();
        Device device = new Device();
        device.launch(EasyWelcomeActivity.class);
        show(device, "start");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Toast seen = null;
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] parts = line.split("\\s+", 2);
            switch (parts[0]) {
                case "quit": return;
                case "up": device.key(KeyEvent.KEYCODE_DPAD_UP); break;
                case "down": device.key(KeyEvent.KEYCODE_DPAD_DOWN); break;
                case "left": device.key(KeyEvent.KEYCODE_DPAD_LEFT); break;
                case "right": device.key(KeyEvent.KEYCODE_DPAD_RIGHT); break;
                case "ok": device.key(KeyEvent.KEYCODE_DPAD_CENTER); break;
                case "back": device.key(KeyEvent.KEYCODE_BACK); break;
                case "text": device.text(parts.length > 1 ? parts[1] : ""); break;
                case "wait": device.waitFor(Long.parseLong(parts[1])); break;
                default: System.out.println("? " + line); continue;
            }
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != seen) {
                seen = toast;
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            show(device, line);
        }
    }

    static void show(Device device, String step) throws Exception {
        device.screenshot("target/screen.png");
        System.out.println("== " + step + " · " + (device.top() == null ? "-" : device.top().getClass().getSimpleName()));
        for (String text : device.texts()) System.out.println("  " + text);
        System.out.flush();
    }
}
