/*
 * Sets the text of a text view; the player's labels go through it.
 */
package ott.vlc;

import android.widget.TextView;

/** Textos del reproductor. */
final class Language {
    static void set(TextView view, String value) {
        view.setText(value);
    }
}
