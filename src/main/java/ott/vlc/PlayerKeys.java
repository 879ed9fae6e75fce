/*
 * Maps gamepad and keyboard keys onto the keys the player handles. A and SELECT become centre, B
 * and ESCAPE become back, and SPACE becomes play-pause. A mapped key is a new event that copies
 * every other field, so action, repeat count and device are kept. Any other key returns the same
 * event object.
 */
package ott.vlc;

import android.app.Activity;
import android.view.KeyEvent;

/** Traduce las teclas de mandos y teclados a las que atiende PlayerActivity. */
final class PlayerKeys {
    static KeyEvent event(Activity activity, KeyEvent source) {
        int code;
        switch (source.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_SELECT: code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE: code = KeyEvent.KEYCODE_BACK; break;
            case KeyEvent.KEYCODE_SPACE: code = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
            default: return source;
        }
        return new KeyEvent(source.getDownTime(), source.getEventTime(), source.getAction(), code,
                source.getRepeatCount(), source.getMetaState(), source.getDeviceId(),
                source.getScanCode(), source.getFlags(), source.getSource());
    }
}
