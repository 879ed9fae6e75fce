/*
 * Builds a sort key for channel entries and compares two keys. Names and folders are normalized to
 * lowercase ASCII words, an option number is read from the name or else the folder, and a
 * per-category competition number is read from the name without its option text. compare orders by
 * block, then number, then option, then natural order of name and folder.
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clave común de orden del servicio. Conserva los bloques DAZN, las opciones
 * de un mismo evento y la comparación natural.
 */
public final class EasyOrder {
    /**
     * Option word followed by digits, accepted only at the end or before a space or a quality tag
     * such as "hd" or "4k".
     */
    static final Pattern OPTION = Pattern.compile(
        "(?:opc(?:ion)?|option|alternativa|backup|\\bop)\\s*([0-9]+)" +
            "(?=$|\\s|hd|fhd|uhd|4k)");
    static final Pattern LIGA = Pattern.compile(
        "(?:dazn\\s*(?:la\\s*)?liga|la\\s*liga)(?:\\s*tv)?\\s*([0-9]+)?");
    static final Pattern UCL = Pattern.compile("(?:liga\\s*(?:de\\s*)?campeones|champions(?:\\s*league)?|\\bucl)(?:\\s*tv)?\\s*([0-9]+)?");
    static final Pattern F1 = Pattern.compile("(?:formula\\s*(?:1|uno)|f\\s*1)(?:\\s*tv)?\\s*([0-9]+)?");
    static final Pattern MOTO = Pattern.compile("(?:dazn\\s*motor|moto\\s*(?:gp)?)\\s*([0-9]+)?");

    /**
     * Fields compared in declaration order; name and folder hold the normalized text.
     */
    public static final class Key {
        final int block;
        final int number;
        final int option;
        final String name;
        final String folder;

        Key(int block, int number, int option, String name, String folder) {
            this.block = block;
            this.number = number;
            this.option = option;
            this.name = name;
            this.folder = folder;
        }
    }

    public static Key key(int category, String rawName, String rawFolder) {
        String name = text(rawName);
        String folder = text(rawFolder);
        Matcher option = OPTION.matcher(name);
        int optionNumber = 1;
        // The option defaults to 1 and the name takes precedence over the folder; digits too long
        // for an int also fall back to 1.
        if (option.find()) {
            try {
                optionNumber = Integer.parseInt(option.group(1));
            } catch (NumberFormatException ignored) {
                optionNumber = 1;
            }
        } else {
            Matcher folderOption = OPTION.matcher(folder);
            if (folderOption.find()) {
                try {
                    optionNumber = Integer.parseInt(folderOption.group(1));
                } catch (NumberFormatException ignored) {
                    optionNumber = 1;
                }
            }
        }
        // Option text is removed so its digits are not mistaken for a competition number.
        String stripped = OPTION.matcher(name).replaceAll(" ");

        int block = 0;
        int competition = 1;
        // For category 0, block 0 is a DAZN feed with number 1, 1 other number-1 feeds, 2 DAZN
        // feeds numbered above 1, and 3 the rest. Example: "DAZN LaLiga 2 Opción 3 HD" normalizes
        // to "dazn laliga 2 opcion 3 hd", giving option 3, number 2 and block 2. Unlisted
        // categories get block 0 and number 1.
        if (category == 0) {
            competition = number(LIGA, stripped);
            boolean exact = stripped.contains("dazn");
            block = competition > 1 ? (exact ? 2 : 3) : (exact ? 0 : 1);
        } else if (category == 1) {
            block = 0;
            competition = number(UCL, stripped);
        } else if (category == 2) {
            block = 0;
            competition = number(F1, stripped);
        } else if (category == 3) {
            block = 0;
            competition = number(MOTO, stripped);
        }
        return new Key(block, competition, optionNumber, name, folder);
    }

    public static int compare(Key a, Key b) {
        if (a.block != b.block) return a.block < b.block ? -1 : 1;
        if (a.number != b.number) return a.number < b.number ? -1 : 1;
        if (a.option != b.option) return a.option < b.option ? -1 : 1;
        int byName = natural(a.name, b.name);
        return byName != 0 ? byName : natural(a.folder, b.folder);
    }

    /** Orden natural: los tramos de dígitos se comparan por su valor numérico. */
    public static int natural(String a, String b) {
        // Digit runs are compared by value with leading zeros dropped, a longer run being larger,
        // so "canal 9" sorts before "canal 10"; other characters compare by char code.
        int ai = 0;
        int bi = 0;
        while (ai < a.length() && bi < b.length()) {
            char ac = a.charAt(ai);
            char bc = b.charAt(bi);
            if (Character.isDigit(ac) && Character.isDigit(bc)) {
                int aEnd = ai;
                while (aEnd < a.length() && Character.isDigit(a.charAt(aEnd))) aEnd++;
                int bEnd = bi;
                while (bEnd < b.length() && Character.isDigit(b.charAt(bEnd))) bEnd++;
                // The lookahead keeps a single zero, so "000" becomes "0" and "007" becomes "7".
                String aDigits = a.substring(ai, aEnd).replaceFirst("^0+(?!$)", "");
                String bDigits = b.substring(bi, bEnd).replaceFirst("^0+(?!$)", "");
                if (aDigits.length() != bDigits.length())
                    return aDigits.length() < bDigits.length() ? -1 : 1;
                int compare = aDigits.compareTo(bDigits);
                if (compare != 0) return compare;
                ai = aEnd;
                bi = bEnd;
            } else if (ac != bc) {
                return ac < bc ? -1 : 1;
            } else {
                ai++;
                bi++;
            }
        }
        // When one string is a prefix of the other, the shorter remaining tail sorts first; runs
        // like "07" and "7" count as equal, so "a07" and "a7" return 0.
        int aleft = a.length() - ai;
        int bleft = b.length() - bi;
        if (aleft != bleft) return aleft < bleft ? -1 : 1;
        return 0;
    }

    /**
     * Returns the number after the first match, or 1 when there is none, when it is outside 1–99,
     * or when it is followed by 'k' or 'p', so "la liga 4k" gives 1.
     */
    static int number(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find() || matcher.group(1) == null) return 1;
        String value = matcher.group(1);
        int end = matcher.end(1);
        if (end < text.length() && (text.charAt(end) == 'k' || text.charAt(end) == 'p')) return 1;
        try {
            int parsed = Integer.parseInt(value);
            return parsed < 1 || parsed > 99 ? 1 : parsed;
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Null becomes empty; accents are stripped, a leading list number such as "03: " or "12." is
     * removed, and each run of other characters becomes one space, so "03: Fórmula-1" gives
     * "formula 1".
     */
    static String text(String value) {
        if (value == null) value = "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .toLowerCase(Locale.ROOT)
            .replaceFirst("^\\s*\\d+\\s*[.:|]\\s*", "")
            .replaceAll("[^a-z0-9]+", " ").trim();
    }
}
