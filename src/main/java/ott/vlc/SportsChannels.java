/*
 * Finds live-TV channels whose guide name matches a wanted name and opens the one the user picks,
 * reading another app's objects only through reflection. find walks the group map returned by
 * groups, skips hidden folders and channels without sources, and keeps one Choice per channel id.
 * open checks a Choice again against the current map before passing its bean to the activity's
 * helper. field and call keep reflected members in shared per-class caches, so repeated lookups
 * skip getField and getMethod.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;

import com.zeppplay.ott.facil.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class SportsChannels {
    /**
     * Per-class caches keyed by member name; call looks up only no-argument methods, so one name
     * maps to one Method.
     */
    private static final Map<Class<?>, Map<String, Method>> methodCache = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Field>> fieldCache = new ConcurrentHashMap<>();

    /**
     * One matching channel: the bean itself, its name and folder, its id, whether the group or any
     * tag marks it restricted, and the group key it was found under, which open uses to find it
     * again.
     */
    static final class Choice {
        final Object bean;
        final String name;
        final String folder;
        final int id;
        final boolean restricted;
        final int groupId;

        Choice(Object bean, String name, String folder, int id, boolean restricted, int groupId) {
            this.bean = bean;
            this.name = name;
            this.folder = folder;
            this.id = id;
            this.restricted = restricted;
            this.groupId = groupId;
        }
    }

    /**
     * getField finds only public fields, inherited ones included; a missing name throws
     * NoSuchFieldException to the caller.
     */
    static Object field(Object receiver, String name) throws Exception {
        Class<?> type = receiver.getClass();
        Map<String, Field> fields = fieldCache.get(type);
        if (fields == null) { fields = new ConcurrentHashMap<>(); fieldCache.put(type, fields); }
        Field field = fields.get(name);
        if (field == null) { field = type.getField(name); fields.put(name, field); }
        return field.get(receiver);
    }

    /**
     * Invokes a public no-argument method by name and returns its boxed result, or null for a void
     * method.
     */
    static Object call(Object receiver, String name) throws Exception {
        Class<?> type = receiver.getClass();
        Map<String, Method> methods = methodCache.get(type);
        if (methods == null) { methods = new ConcurrentHashMap<>(); methodCache.put(type, methods); }
        Method method = methods.get(name);
        if (method == null) { method = type.getMethod(name); methods.put(name, method); }
        return method.invoke(receiver);
    }

    /**
     * Returns static field d of class v5.e, or null if the class or field cannot be reached;
     * callers use the result only when it is a Map.
     */
    static Object groups() {
        try {
            return Class.forName("v5.e").getField("d").get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any reflection failure yields false, so open then refuses protected channels.
     */
    static boolean unlocked() {
        try {
            return Class.forName("org.bitspark.android.Spark").getField("o1").getBoolean(null);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean ready() {
        Object channels = groups();
        return channels instanceof Map && !((Map<?, ?>) channels).isEmpty();
    }

    /**
     * When the map is empty and the view found by R.id.rb_menu is a RadioButton, clicks it;
     * otherwise does nothing.
     */
    static void ensure(Activity activity) {
        if (ready()) return;
        View tab = activity.findViewById(R.id.rb_menu);
        if (tab instanceof RadioButton) ((RadioButton) tab).performClick();
    }

    static List<Choice> find(Activity activity, String wanted) {
        // A TreeMap keyed by channel id, so the result holds one entry per id in ascending id
        // order.
        Map<Integer, Choice> unique = new TreeMap<>();
        List<AliasRules.Rule> rules = GuideAliases.forGuide(activity, wanted);
        String expected = EasyGuideNames.identity(wanted);
        // A wanted name whose identity form is empty matches nothing, so the map is never read.
        if (expected.isEmpty()) return new ArrayList<>();

        Object channels = groups();
        if (!(channels instanceof Map)) return new ArrayList<>();
        Map<?, ?> groups = (Map<?, ?>) channels;
        Set<String> hidden = Folders.hidden(activity, 0);
        ArrayList<Integer> keys = new ArrayList<>();
        // Only non-negative Integer keys are visited, sorted ascending; any other key is ignored.
        for (Object key : groups.keySet()) if (key instanceof Integer && ((Integer) key) >= 0) keys.add((Integer) key);
        Collections.sort(keys);

        for (int groupId : keys) {
            // Hidden folders are matched by group key as a string, e.g. group 12 is skipped when
            // the hidden set holds "12".
            if (hidden.contains(String.valueOf(groupId))) continue;
            Object group = groups.get(groupId);
            try {
                boolean groupRestricted = Boolean.TRUE.equals(field(group, "restrictedAccess"));
                String folder = String.valueOf(field(group, "name"));
                // The folder key is computed only when alias rules exist; with no rules only an
                // exact identity match can pass.
                String folderKey = rules.isEmpty() ? "" : EasyCategories.key(folder);
                Object groupChannels = field(group, "channnels");
                if (!(groupChannels instanceof Iterable)) continue;
                for (Object bean : (Iterable<?>) groupChannels) {
                    // An exception on one bean skips only that bean, while one while reading the
                    // group's fields skips the whole group.
                    try {
                        String name = String.valueOf(call(call(bean, "getName"), "getInit"));
                        String canonical = EasyGuideNames.identity(name);
                        // A channel passes on an exact identity match or when an alias rule
                        // matches its name within this folder.
                        if (!expected.equals(canonical) && !AliasRules.matches(rules, folderKey, canonical)) continue;
                        int channelId = ((Number) call(bean, "getChid")).intValue();
                        Object sources = call(bean, "getSources");
                        // Channels whose sources are not a List, or are an empty one, are left
                        // out.
                        if (!(sources instanceof List) || ((List<?>) sources).isEmpty()) continue;
                        boolean channelRestricted = groupRestricted;
                        Object tags = call(bean, "getTags");
                        if (tags instanceof Iterable) {
                            for (Object tag : (Iterable<?>) tags) {
                                // A single restricted tag marks the channel restricted even when
                                // its group is not.
                                if (Boolean.TRUE.equals(call(tag, "isRestrictedAccess"))) channelRestricted = true;
                            }
                        }
                        Choice candidate = new Choice(bean, name, folder, channelId, channelRestricted, groupId);
                        Choice previous = unique.get(channelId);
                        // For a repeated id the first entry is kept unless it is restricted and
                        // the new one is not, e.g. id 5 restricted in group 2 and open in group 7
                        // keeps the group 7 entry.
                        if (previous == null || (previous.restricted && !channelRestricted)) unique.put(channelId, candidate);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Each check throws IllegalStateException with a user-facing message at the first failure: the
     * group must exist and be visible, the very same bean must still be in its list with the same
     * id, and it must still have sources.
     */
    static void open(Activity activity, Choice selected) throws Exception {
        Object channels = groups();
        Object currentGroup = channels instanceof Map ? ((Map<?, ?>) channels).get(selected.groupId) : null;
        if (currentGroup == null || Folders.hidden(activity, 0).contains(String.valueOf(selected.groupId))) {
            throw new IllegalStateException("El canal ya no está disponible en tus carpetas visibles.");
        }
        Object groupChannels = field(currentGroup, "channnels");
        boolean present = false;
        if (groupChannels instanceof Iterable) {
            // Compared with ==, so an equal bean from a reloaded list counts as gone.
            for (Object bean : (Iterable<?>) groupChannels) if (bean == selected.bean) { present = true; break; }
        }
        if (!present || ((Number) call(selected.bean, "getChid")).intValue() != selected.id) {
            throw new IllegalStateException("El canal ya no está disponible en tus carpetas visibles.");
        }
        Object sources = call(selected.bean, "getSources");
        if (!(sources instanceof List) || ((List<?>) sources).isEmpty()) {
            throw new IllegalStateException("El canal ya no tiene una emisión disponible.");
        }

        // Restriction is worked out again from the current group and tags, not taken from the
        // Choice.
        boolean channelProtected = Boolean.TRUE.equals(field(currentGroup, "restrictedAccess"));
        Object tags = call(selected.bean, "getTags");
        if (tags instanceof Iterable) {
            for (Object tag : (Iterable<?>) tags) {
                if (Boolean.TRUE.equals(call(tag, "isRestrictedAccess"))) channelProtected = true;
            }
        }
        if (channelProtected && !unlocked()) {
            throw new IllegalStateException("Desbloquea primero la carpeta con el control parental de TV en directo.");
        }

        Object helper = field(activity, "I");
        if (helper == null) throw new IllegalStateException("Espera a que se carguen los canales de TV en directo.");
        Class<?> bean = Class.forName("org.bitspark.android.beans.ChannelBean");
        helper.getClass().getMethod("j0", bean).invoke(helper, selected.bean);
    }
}
