/*
 * Decides whether a channel belongs to a numbered section by reducing names and folders to
 * lowercase ASCII letters and digits, then testing substrings and whole-string patterns. The
 * three-argument matches applies folder-based exclusions, plus a basketball shortcut for section
 * 6, before passing to the two-argument matches. That method sends section 0 to leagueOnly and
 * section 6 to basket, tests keywords for sections 1-3, and accepts any channel for every other
 * section.
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Clasificación estricta de canales por sección. */

public final class EasyCategories {
    /**
     * The section exclusions check the folder name. After them, the decision passes to
     * matches(section, name).
     */
    public static boolean matches(int section, String name, String folder) {
        // key turns a null folder into "", so a missing folder matches no keyword and only the
        // channel name decides.
        String folderKey = key(folder);
        if (section == 0 && (folderKey.contains("finetwork") || folderKey.contains("beinsport") ||
                folderKey.contains("laligaeventos") || folderKey.contains("laligaevents") ||
                folderKey.contains("laligainside") || folderKey.contains("laligareplay") ||
                folderKey.contains("laligarepay"))) return false;
        // In section 6 a basketball folder is enough, whatever the channel's name.
        if (section == 6 && basket(folder)) return true;
        if (section == 1 && (folderKey.contains("secn") || folderKey.contains("secnetwork"))) return false;
        return matches(section, name);
    }
    /**
     * Keyword test plus an anchored pattern: the key must end in acb, optional digits and quality
     * tokens, so "daznacb1hd" passes and "acbx" does not.
     */
    static boolean basket(String channel) {
        String k = key(channel);
        return k.contains("baloncesto") || k.contains("basket") ||
                k.contains("basquet") || k.contains("nba") ||
                k.contains("euroliga") || k.contains("euroleague") || k.contains("eurocup") ||
                k.contains("ligaendesa") ||
                k.matches(".*(?:dazn|movistar|mplus)?acb[0-9]*(?:hd|fhd|uhd|4k|es|opc[0-9]+)*");
    }
    /**
     * The whole key must be an optional country prefix, a league root, an optional "tv", an
     * optional number from 1 to 99, and any run of quality, language, option or backup suffixes.
     */
    private static final Pattern LEAGUE_ONLY =
            Pattern.compile(
                    "^(?:es|esp|espana)?(?:" +
                    "dazn(?:la)?liga|(?:movistar(?:plus)?|mplus|m)(?:la)?liga" +
                    ")(?:tv)?(?:[1-9][0-9]?)?(?:" +
                    "(?:fhd|fullhd|hd|sd|uhd|4k|hdr|hevc|h265|h264|1080p|1080|720p|720|50fps|60fps|es|esp|espana|espanol|castellano|sat|iptv|hls|dash|multiaudio)|" +
                    "(?:opcion|opc|op|option|alternativa)[0-9]+|" +
                    "backup[0-9]*" +
                    ")*$");
    /** Limpia nombres castellanos/decorativos y acepta exclusivamente LIGA sin competiciones vecinas. */
    static boolean leagueOnly(String raw) {
        // Strips accents, lowercases, drops a leading list number such as "1. " and spells "+" as
        // "plus" before key removes symbols: "1. M+ Liga 2 HD" becomes "mplusliga2hd", which the
        // pattern accepts.
        String k = key(Normalizer.normalize(raw == null ? "" : raw,
                Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceFirst("^\\s*[0-9]+\\s*[.:|]\\s*", "")
                .replace("+", "plus"));
        // Any of these substrings rejects the name before the pattern is tried, even if the rest
        // would match.
        if (k.contains("finetwork") || k.contains("beinsport") || k.contains("bar") ||
                k.contains("hypermotion") || k.contains("hipermotion") ||
                k.contains("inside") || k.contains("replay") || k.contains("repay") ||
                k.contains("event") || k.contains("campeon") || k.contains("champions") ||
                k.contains("laligaplus")) return false;
        return LEAGUE_ONLY.matcher(k).matches();
    }
    public static String key(String v) {
        return Normalizer.normalize(v == null ? "" : v,
                Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
    public static boolean matches(int section, String channel) {
        // Drops a country prefix only when a known root follows, so "ES F1 HD" becomes "f1hd" and
        // meets the anchored F1 pattern.
        String k = key(channel).replaceFirst("^(?:espana|esp|es)(?=dazn|f1|formula)", "");
        switch (section) {
            case 0: return leagueOnly(channel);
            case 1: if (k.contains("secn") || k.contains("secnetwork")) return false;
                return k.contains("ligadecampeones") || k.contains("ligacampeones") ||
                    k.contains("champions") ||
                    k.matches(".*(?:mplus|movistar)ucl[0-9]*.*");
            case 2: return k.contains("formula1") || k.contains("formulauno") ||
                    k.contains("daznf1") || k.contains("skysportsf1") ||
                        k.contains("skyf1") ||
                        k.matches("f1(?:tv|hd|fhd|uhd|4k|es|espana|backup|[0-9])*");
            case 3: return k.contains("dazn") && k.contains("moto") && !k.contains("laliga");
            case 6: return basket(channel);
            // Sections 4, 5 and any other number accept every channel.
            default: return true;
        }
    }
}
