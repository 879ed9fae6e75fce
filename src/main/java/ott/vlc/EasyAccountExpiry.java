/*
 * Builds the expiry line for MI CUENTA by following public fields from the static d of v5.k
 * through user to expire_time. A yyyy-MM-dd value is rewritten as dd/MM/yyyy, and any reflective
 * failure falls through to the fixed fallback text.
 */
package ott.vlc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Caducidad de la cuenta para MI CUENTA. Solo la muestra: no comprueba nada. */
final class EasyAccountExpiry {
    /** The host's expiry ("yyyy-MM-dd") as Spanish text, or a fallback when the host has none. */
    static String text() {
        try {
            Object k = Class.forName("v5.k").getField("d").get(null);
            Object user = k.getClass().getField("user").get(k);
            Object value = user.getClass().getField("expire_time").get(user);
            String raw = value == null ? "" : value.toString().trim();
            if (!raw.isEmpty()) {
                try {
                    // parse reads only a leading date, so a value followed by a time still
                    // formats. Text it cannot parse at all is shown raw.
                    return "Cuenta activa hasta el " + new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT)
                            .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(raw));
                } catch (ParseException unknownFormat) {
                    return "Cuenta activa hasta: " + raw;
                }
            }
        } catch (Exception ignored) {}
        return "Fecha de caducidad no disponible";
    }
}
