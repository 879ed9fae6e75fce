/*
 * Reduces channel names to canonical identity strings, so differently written names of the same
 * channel compare equal. The single-argument identity strips country prefixes, option numbers,
 * quality and language tags and spaces, then rewrites known brand forms to one spelling, usually
 * with a default number 1. The folder-aware variant first qualifies bare basketball or federation
 * names using their folder. The matches methods compare a mapped name with an available name by
 * identity, and labels splits a free-text list into distinct names.
 */
package ott.vlc;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EasyGuideNames {
    static String identity(String value) {
        String key = EasyOrder.text((value == null ? "" : value).replace("+", "plus"));
        key = key.replaceFirst("^(?:es|esp|espana|spain)\\s+", "");
        key = key.replaceAll("\\b(?:opcion|opc|option|alternativa|backup|op)\\s*[0-9]*\\b", "");
        key = key.replaceAll("\\b(?:full\\s*hd|fhd|hd|sd|uhd|4k|hdr|hevc|h265|h264|1080p|720p|1080|720|50fps|60fps|espanol|castellano|es|esp)\\b", "");
        key = key.replaceAll("\\s+", "");
        // Quality or option suffixes left glued to the end after spaces were removed are stripped
        // too.
        key = key.replaceAll("(?:(?:fullhd|fhd|uhd|hd|sd|4k|hdr|hevc|h265|h264|1080p|720p|50fps|60fps)|(?:opc|opcion|option|alternativa|backup)[0-9]+)+$", "");
        // Both word orders map to one form, for example "daznbasket" gives "daznbaloncesto1" and
        // "dazn2basket" gives "daznbaloncesto2".
        Matcher dazn = Pattern.compile("^dazn(?:(?:baloncesto|basquet|basketball|basket)([0-9]*)|([0-9]+)(?:baloncesto|basquet|basketball|basket))$").matcher(key);
        if (dazn.matches()) return "daznbaloncesto" + (dazn.group(1) != null
            ? (dazn.group(1).isEmpty() ? "1" : dazn.group(1)) : (dazn.group(2).isEmpty() ? "1" : dazn.group(2)));
        Matcher federation = Pattern.compile("^(?:movistar(?:plus)?|mplus|m)(?:(?:primera|1a?|1ª)(?:federacion|rfef))([0-9]*)$").matcher(key);
        if (federation.matches())
            return "movistarprimerafederacion" + (federation.group(1).isEmpty() ? "1" : federation.group(1));
        // Bare brand names are too vague to identify a channel, so they yield an empty identity,
        // which matches() never accepts.
        if (key.equals("dazn") || key.equals("movistar") || key.equals("m") || key.equals("replay")) return "";
        if (key.equals("la1") || key.equals("tve1") || key.equals("la1tve")) return "tve1";
        if (key.equals("tdp")) key = "teledeporte";
        if (key.matches("(?:movistar(?:plus)?|mplus|m)(?:plus)?")) return "movistarplus";
        // Short brand prefixes before known channel words become "movistar", for example
        // "mdeportes" becomes "movistardeportes".
        key = key.replaceFirst("^(?:movistar(?:plus)?|mplus|m)(?=laliga|liga|deportes|vamos|ell|golf|tenis|primerafederacion)", "movistar");
        // Champions League names are excluded so they are not turned into "movistarlaliga…".
        if (key.startsWith("movistarliga") && !key.startsWith("movistarligadecampeones")
            && !key.startsWith("movistarligacampeones")) key = key.replaceFirst("^movistarliga", "movistarlaliga");
        key = key.replaceFirst("^movistarligacampeones", "movistarligadecampeones");
        key = key.replaceFirst("^daznliga", "daznlaliga");
        // For example "movistarvamos" gives "vamos1" and "vamos2" stays "vamos2".
        if (key.matches("(?:movistar)?vamos[0-9]*")) {
            String number = key.replaceFirst("^(?:movistar)?vamos", "");
            return "vamos" + (number.isEmpty() ? "1" : number);
        }
        if (key.matches("(?:movistar)?laliga(?:tv)?(?:hyper|hiper)motion[0-9]*")) {
            String number = key.replaceFirst("^(?:movistar)?laliga(?:tv)?(?:hyper|hiper)motion", "");
            return "laligahypermotion" + (number.isEmpty() ? "1" : number);
        }
        if (key.equals("teledeporte"))
            return key;
        // Families that number their channels get an implicit 1 when unnumbered, for example
        // "eurosport" becomes "eurosport1"; key is non-empty here because it matched the pattern.
        if (key.matches("(?:dazn(?:laliga|baloncesto|f1|motogp|motor)?|movistar(?:laliga|ligadecampeones|deportes|golf|tenis|primerafederacion)|eurosport)[0-9]*")
            && !Character.isDigit(key.charAt(key.length() - 1)))
            return key + "1";
        return key;
    }

    /**
     * An empty identity on the mapped side never matches, even against another empty one.
     */
    static boolean matches(String mappedName, String availableName) {
        String left = identity(mappedName);
        String right = identity(availableName);
        return !left.isEmpty() && left.equals(right);
    }

    static String identity(String value, String folder) {
        String base = identity(value);
        String folderKey = EasyCategories.key(folder);
        String item = EasyOrder.text((value == null ? "" : value).replace("+", "plus"))
            .replaceFirst("^(?:es|esp|espana|spain)\\s+", "");
        if (folderKey.contains("todoba")
            && (folderKey.contains("basquet") || folderKey.contains("basket") || folderKey.contains("baloncesto"))
            && item.matches("(?:baloncesto|basquet|basketball|basket)\\b.*"))
            return identity("DAZN " + value);
        // Inside a primera federación folder, names starting with "federacion" get "Movistar
        // Primera " prefixed, and the other matching forms get "Movistar ".
        if (folderKey.matches("(?:movistar(?:plus)?|mplus|m)?(?:primera|1a?)(?:federacion|rfef)")
            && item.matches("(?:primera\\s+(?:federacion|rfef)|1a?\\s+(?:federacion|rfef)|federacion)\\b.*"))
            return item.startsWith("federacion") ? identity("Movistar Primera " + value) : identity("Movistar " + value);
        return base;
    }

    static boolean matches(String mappedName, String availableName, String folder) {
        String left = identity(mappedName);
        String right = identity(availableName, folder);
        return !left.isEmpty() && left.equals(right);
    }

    /**
     * Splits on commas, semicolons, newlines, " y " and " / ", trims each part and keeps the first
     * copy of each, so "A, B y C / A" gives [A, B, C].
     */
    static ArrayList<String> labels(String value) {
        ArrayList<String> out = new ArrayList<>();
        for (String part : (value == null ? "" : value).split("\\s*(?:[,;\\n]|\\s+y\\s+|\\s+/\\s+)\\s*")) {
            String cleaned = part.trim();
            if (!cleaned.isEmpty() && !out.contains(cleaned)) out.add(cleaned);
        }
        return out;
    }
}
