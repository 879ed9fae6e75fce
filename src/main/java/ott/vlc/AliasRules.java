/*
 * Holds alias rules whose folder and name are keyed when the rule is built, so matching a host
 * channel needs only two string comparisons. The caller must pass a folder key and a canonical
 * name that were normalised the same way.
 */
package ott.vlc;

import java.util.List;

/** Reglas de alias: un canal de la guía que en el cliente está en otra carpeta con otro nombre. */
final class AliasRules {
    static final class Rule {
        /** EasyCategories.key of the host folder. */
        final String folder;
        /** EasyGuideNames.identity of the host channel name. */
        final String name;

        Rule(String folder, String name) {
            this.folder = EasyCategories.key(folder);
            this.name = EasyGuideNames.identity(name);
        }
    }

    static boolean matches(List<Rule> rules, String folderKey, String canonical) {
        // An empty canonical name never matches, even against a rule whose name normalised to
        // empty.
        if (canonical.isEmpty()) return false;
        for (Rule rule : rules) {
            if (rule.folder.equals(folderKey) && rule.name.equals(canonical)) return true;
        }
        return false;
    }
}
