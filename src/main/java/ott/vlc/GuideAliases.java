/*
 * Loads the alias asset into a map from normalised guide name to rules, and serves lookups from
 * that map. The JSON maps each guide name to an array of objects with folder and name, and guide
 * names that normalise to the same identity share one list. Loading is synchronized and publishes
 * the whole map in one write to the volatile field, so readers never see a map that is still being
 * built.
 */
package ott.vlc;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Alias de canales de la guía, leídos una vez de assets/ott_facil/guide-aliases.json. */
final class GuideAliases {
    static final String FILE = "ott_facil/guide-aliases.json";
    /** Rules keyed by the guide name's EasyGuideNames.identity; null until loaded. */
    static volatile Map<String, List<AliasRules.Rule>> rules;

    /**
     * With force false, an already loaded map is kept; force rereads the asset and replaces the
     * map.
     */
    static synchronized void refresh(Context context, boolean force) {
        if (rules != null && !force) return;
        Map<String, List<AliasRules.Rule>> loaded = new HashMap<String, List<AliasRules.Rule>>();
        try {
            InputStream in = context.getAssets().open(FILE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            } finally { in.close(); }
            JSONObject file = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> names = file.keys(); names.hasNext(); ) {
                String guideName = names.next();
                JSONArray targets = file.getJSONArray(guideName);
                String key = EasyGuideNames.identity(guideName);
                List<AliasRules.Rule> list = loaded.get(key);
                if (list == null) loaded.put(key, list = new ArrayList<AliasRules.Rule>());
                for (int i = 0; i < targets.length(); i++) {
                    JSONObject target = targets.getJSONObject(i);
                    list.add(new AliasRules.Rule(target.getString("folder"), target.getString("name")));
                }
            }
        } catch (Exception ignored) {}
        rules = loaded;
    }

    static List<AliasRules.Rule> forGuide(Context context, String guideName) {
        refresh(context, false);
        String key = EasyGuideNames.identity(guideName);
        // A name that normalises to empty is never looked up and always gets no rules.
        List<AliasRules.Rule> found = key.isEmpty() ? null : rules.get(key);
        return found == null ? Collections.<AliasRules.Rule>emptyList() : found;
    }
}
