/*
 * Builds and caches a searchable index of channels from a raw map of group keys to group objects,
 * reading their fields and getters through SportsChannels. get() builds a Snapshot under buildLock
 * and publishes an early Preview once 48 channels are in. It stores the finished snapshot only if
 * no clear() happened and the source still matches. A snapshot is reused while it stays valid: the
 * same raw map instance and size, the same account, hidden set and unlock flag, within TTL, and
 * with unchanged per-group stamps. Searches, per-kind sports lists and legacy lookups all run over
 * the snapshot and stop early once the Gate goes inactive.
 */
package ott.vlc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

final class EasyGuideIndex {
    /**
     * One indexed channel; search holds its normalized name for substring matching, and order is
     * filled in lazily by findLegacy and then reused.
     */
    static final class Item {
        final SportsChannels.Choice choice;
        final String identity;
        final String search;
        EasyOrder.Key order;
        Item(SportsChannels.Choice choice, String identity) {
            this.choice = choice;
            this.identity = identity;
            search = EasyCategories.key(choice.name);
        }
    }

    /**
     * Channels of one group, in the order the group's channel list yielded them.
     */
    static final class Group {
        final String name;
        final ArrayList<Item> items = new ArrayList<>();
        Group(String name) { this.name = name; }
    }

    /**
     * Five minutes in milliseconds (5 × 60000 = 300000), the lifetime of both snapshots and
     * previews.
     */
    static final long TTL = 5 * 60_000L;

    /**
     * What a group looked like at build time: the group object, its channel list object, that
     * list's size (-1 when it is not a Collection) and its restricted flag; stable() compares
     * these by identity.
     */
    static final class Stamp {
        final Object group;
        final Object list;
        final int size;
        final boolean restricted;
        Stamp(Object group, Object list, boolean restricted) {
            this.group = group; this.list = list;
            size = list instanceof Collection ? ((Collection<?>) list).size() : -1;
            this.restricted = restricted;
        }
    }

    /**
     * Early partial result copied from a snapshot still being built; epoch ties it to the clear()
     * generation so clear() invalidates it.
     */
    static final class Preview {
        final Object raw;
        final String account;
        final Set<String> hidden;
        final boolean unlocked;
        final int epoch;
        final long time;
        final ArrayList<SportsChannels.Choice> choices;

        Preview(Snapshot snapshot, int epoch) {
            raw = snapshot.raw;
            account = snapshot.account;
            hidden = snapshot.hidden;
            unlocked = snapshot.unlocked;
            this.epoch = epoch;
            time = snapshot.time;
            choices = new ArrayList<>();
            for (Item item : snapshot.all) choices.add(item.choice);
        }
    }

    /**
     * Fully built index; hidden is copied at construction so later changes to the caller's set
     * cannot alter validity checks.
     */
    static final class Snapshot {
        final Object raw;
        final int count;
        final String account;
        final Set<String> hidden;
        final boolean unlocked;
        final long time;
        final Map<Object, Stamp> stamps = new HashMap<>();
        final LinkedHashMap<Integer, Group> groups = new LinkedHashMap<>();
        final Map<String, ArrayList<Item>> identities = new HashMap<>();
        final ArrayList<Item> all = new ArrayList<>();
        final Map<Integer, ArrayList<SportsChannels.Choice>> sportsCache = new HashMap<>();
        final Set<String> basketFolders = new HashSet<>();
        Snapshot(Map<?, ?> raw, String account, Set<String> hidden, boolean unlocked, long time) {
            this.raw = raw;
            count = raw.size();
            this.account = account;
            this.hidden = new HashSet<>(hidden);
            this.unlocked = unlocked;
            this.time = time;
        }

        /**
         * Each whitespace-separated query word is normalized the same way as item.search and must
         * appear as a substring, so matching is AND over words; if the gate closes, the partial
         * list gathered so far is returned.
         */
        ArrayList<SportsChannels.Choice> search(String query, EasyGuidePicker.Gate gate) {
            ArrayList<SportsChannels.Choice> out = new ArrayList<>();
            String[] words = query.trim().split("\\s+");
            for (int i = 0; i < words.length; i++) words[i] = EasyCategories.key(words[i]);
            for (Item item : all) {
                if (!gate.active()) return out;
                boolean ok = true;
                for (String word : words) if (!item.search.contains(word)) { ok = false; break; }
                if (ok) out.add(item.choice);
            }
            return out;
        }

        /**
         * Cheap substring prefilter on the normalized name before the costlier
         * EasyCategories.matches; for example a key containing "liga" passes kind 0, and any kind
         * without a case here passes unconditionally.
         */
        boolean candidate(int kind, String key, String folder) {
            switch (kind) {
                case 0: return key.contains("liga");
                case 1: return key.contains("campeon") || key.contains("champions") || key.contains("ucl");
                case 2: return key.contains("formula") || key.contains("f1");
                case 3: return key.contains("dazn") && key.contains("moto");
                case 6: return basketFolders.contains(folder)
                    || key.contains("baloncesto") || key.contains("basket")
                    || key.contains("basquet") || key.contains("nba")
                    || key.contains("euroliga") || key.contains("euroleague")
                    || key.contains("eurocup") || key.contains("ligaendesa")
                    || key.contains("acb");
                default: return true;
            }
        }

        /**
         * Results are cached per kind and callers always get a fresh copy, so changes they make
         * never reach the cache.
         */
        ArrayList<SportsChannels.Choice> sports(final int kind, final EasyGuidePicker.Gate gate) {
            ArrayList<SportsChannels.Choice> cached;
            synchronized (sportsCache) {
                cached = sportsCache.get(kind);
                if (cached != null) return new ArrayList<>(cached);
            }
            // kind 5 lists every channel in natural name order
            if (kind == 5) {
                // Identity maps keyed by Choice let the comparator look up precomputed sort data
                // without calling equals or hashCode on Choice.
                final IdentityHashMap<SportsChannels.Choice,String> names = new IdentityHashMap<>();
                ArrayList<SportsChannels.Choice> out = new ArrayList<>();
                for (Item item : all) {
                    if (!gate.active()) return out;
                    out.add(item.choice);
                    names.put(item.choice, item.search);
                }
                Collections.sort(out, new Comparator<SportsChannels.Choice>() {
                    public int compare(SportsChannels.Choice a, SportsChannels.Choice b) {
                        // Throwing from the comparator aborts Collections.sort mid-way; the
                        // CancellationException reaches the caller instead of a half-sorted list.
                        if (!gate.active()) throw new CancellationException();
                        return EasyOrder.natural(names.get(a), names.get(b));
                    }
                });
                // A list is cached only if the gate was still active after sorting, so a cancelled
                // or partial build never becomes the cached answer.
                if (gate.active()) synchronized (sportsCache) { sportsCache.put(kind, out); }
                return new ArrayList<>(out);
            }
            ArrayList<SportsChannels.Choice> out = new ArrayList<>();
            final IdentityHashMap<SportsChannels.Choice,EasyOrder.Key> keys = new IdentityHashMap<>();
            for (Item item : all) {
                if (!gate.active()) return out;
                SportsChannels.Choice choice = item.choice;
                // Channels in a folder recognised as basketball count for kind 6 without name
                // matching.
                boolean ok = kind == 5
                    || (kind == 6 && basketFolders.contains(choice.folder));
                if (!ok && candidate(kind, item.search, choice.folder)) {
                    ok = EasyCategories.matches(kind, choice.name, choice.folder);
                }
                if (ok) {
                    out.add(choice);
                    keys.put(choice, EasyOrder.key(kind, choice.name, choice.folder));
                }
            }
            Collections.sort(out, new Comparator<SportsChannels.Choice>() {
                public int compare(SportsChannels.Choice a, SportsChannels.Choice b) {
                    if (!gate.active()) throw new CancellationException();
                    return EasyOrder.compare(keys.get(a), keys.get(b));
                }
            });
            if (gate.active()) synchronized (sportsCache) { sportsCache.put(kind, out); }
            return new ArrayList<>(out);
        }
        /**
         * Every condition must hold; currentTime >= time rejects a clock that moved backwards, and
         * an empty index is never reused, so it is rebuilt on each request.
         */
        boolean valid(Object currentRaw, String activeAccount, Set<String> blocked, boolean granted, long currentTime) {
            return raw == currentRaw && currentRaw instanceof Map
                && count == ((Map<?, ?>) currentRaw).size() && account.equals(activeAccount)
                && hidden.equals(blocked) && unlocked == granted
                && currentTime >= time && currentTime - time < TTL
                && !all.isEmpty() && stable((Map<?, ?>) currentRaw);
        }
        /**
         * Since && binds tighter than ||, the size comparison runs only for stamps whose list was
         * a Collection; any exception while reading fields counts as a change.
         */
        boolean stable(Map<?, ?> rawNow) {
            try {
                if (rawNow.size() != count) return false;
                for (Map.Entry<Object, Stamp> entry : stamps.entrySet()) {
                    Stamp stamp = entry.getValue();
                    if (rawNow.get(entry.getKey()) != stamp.group
                        || SportsChannels.field(stamp.group, "channnels") != stamp.list
                        || stamp.size >= 0
                        && ((Collection<?>) stamp.list).size() != stamp.size
                        || Boolean.TRUE.equals(SportsChannels.field(stamp.group, "restrictedAccess")) != stamp.restricted) return false;
                }
                return true;
            } catch (Exception ignored) { return false; }
        }
        /**
         * Mapped names are reduced to identities, and unless exactMap is set, names that
         * EasyGuidePicker.family rates above zero are also tried as folder names against each
         * group, with matched names joined by " · ".
         */
        EasyGuidePicker.Result findLegacy(ArrayList<String> mapped, String query, boolean exactMap, boolean multi, EasyGuidePicker.Gate gate) {
            EasyGuidePicker.Result result = new EasyGuidePicker.Result();
            result.full = multi;
            Set<Integer> folderIds = new HashSet<>();
            Set<String> names = new HashSet<>();
            for (String raw : mapped) {
                String identity = EasyGuideNames.identity(raw);
                if (!identity.isEmpty()) names.add(identity);
            }
            result.foldersRead = groups.size();
            ArrayList<String> folders = new ArrayList<>();
            if (!exactMap) for (String raw : mapped) if (EasyGuidePicker.family(raw) > 0) folders.add(raw);
            // Each group is counted at most once, because the inner loop breaks at its first
            // matching folder name.
            if (!folders.isEmpty()) for (Map.Entry<Integer, Group> entry : groups.entrySet()) {
                for (String folder : folders) {
                    if (EasyGuidePicker.folder(folder, entry.getValue().name)) {
                        folderIds.add(entry.getKey());
                        result.foldersMatched++;
                        result.folderNames += (result.folderNames.isEmpty() ? "" : " · ") + entry.getValue().name;
                        break;
                    }
                }
            }
            ArrayList<Item> hits = new ArrayList<>();
            // Three modes: exactMap does a plain substring scan over all items; multi with matched
            // folders takes those folders whole; otherwise identity lookup is used, limited to
            // matched folders when there are any.
            if (exactMap) {
                for (Item item : all) {
                    if (!gate.active()) return result;
                    if (item.search.contains(query)) hits.add(item);
                }
            } else if (multi && !folderIds.isEmpty()) {
                for (int id : folderIds) hits.addAll(groups.get(id).items);
            } else {
                for (String name : names) {
                    ArrayList<Item> found = identities.get(name);
                    if (found == null) continue;
                    for (Item item : found) {
                        if (folderIds.isEmpty() || folderIds.contains(item.choice.groupId)) hits.add(item);
                    }
                }
                // When identity lookup finds nothing, every item of the matched folders is used
                // instead, except basketball and federation channels, and fallback records that
                // this happened.
                if (hits.isEmpty() && !folderIds.isEmpty()) for (int id : folderIds) {
                    for (Item item : groups.get(id).items) {
                        if (item.identity.startsWith("daznbaloncesto")
                            || item.identity.startsWith("movistarprimerafederacion")) continue;
                        hits.add(item);
                        result.fallback = true;
                    }
                }
            }
            if (!gate.active()) return result;
            final IdentityHashMap<SportsChannels.Choice,EasyOrder.Key> keys = new IdentityHashMap<>();
            for (Item item : hits) {
                // Order keys use kind -1 and are stored on the item, so later lookups skip
                // recomputing them.
                if (item.order == null) item.order = EasyOrder.key(-1, item.choice.name, item.choice.folder);
                result.found.add(item.choice);
                keys.put(item.choice, item.order);
            }
            Collections.sort(result.found, new Comparator<SportsChannels.Choice>() {
                public int compare(SportsChannels.Choice a, SportsChannels.Choice b) {
                    return EasyOrder.compare(keys.get(a), keys.get(b));
                }
            });
            return result;
        }

        /**
         * Current lookup path; EasyGuideBridge handles it with this snapshot, while findLegacy
         * remains available.
         */
        EasyGuidePicker.Result find(ArrayList<String> mapped, String query, boolean exactMap, boolean multi, EasyGuidePicker.Gate gate) {
            return EasyGuideBridge.find(this, mapped, query, exactMap, multi, gate);
        }
    }

    /**
     * Serializes builds so concurrent get() callers wait and then reuse the finished snapshot.
     */
    final Object buildLock = new Object();
    volatile Snapshot snapshot;
    volatile Preview preview;
    /**
     * Generation counter bumped by clear(); builds and previews from an older generation are
     * discarded.
     */
    volatile int epoch;
    /**
     * Guarded by this object's monitor through queue() and finished().
     */
    boolean queued;

    /**
     * Returns a copy of the early list only when it belongs to the current generation, the same
     * raw map instance, account, hidden set and unlock flag, and is within TTL; otherwise it
     * returns null.
     */
    ArrayList<SportsChannels.Choice> preview(Object raw, String account, Set<String> hidden, boolean unlocked, long time) {
        Preview cached = preview;
        return cached == null || cached.epoch != epoch || cached.raw != raw
            || !cached.account.equals(account) || !cached.hidden.equals(hidden)
            || cached.unlocked != unlocked || time < cached.time
            || time - cached.time >= TTL ? null : new ArrayList<>(cached.choices);
    }

    /**
     * The bridge index is cleared outside the lock; the epoch bump then makes any build in
     * progress return null at its next check.
     */
    void clear() {
        EasyGuideBridge.clearIndex();
        synchronized (this) {
            epoch++;
            snapshot = null;
            preview = null;
        }
    }

    /**
     * Only the first caller gets true until finished() resets the flag, so at most one build is
     * queued at a time.
     */
    synchronized boolean queue() {
        if (queued) return false;
        queued = true;
        return true;
    }

    synchronized void finished() { queued = false; }

    boolean ready(Object raw, String account, Set<String> hidden, boolean unlocked, long time) {
        Snapshot current = snapshot;
        return current != null && current.valid(raw, account, hidden, unlocked, time);
    }

    Snapshot get(Map<?, ?> raw, String account, Set<String> hidden, boolean unlocked, long time, EasyGuidePicker.Gate gate) throws Exception {
        synchronized (buildLock) {
            Snapshot current = snapshot;
            if (current != null && current.valid(raw, account, hidden, unlocked, time)) return current;
            int targetEpoch = epoch;
            Snapshot built = new Snapshot(raw, account, hidden, unlocked, time);
            // Entries are walked from a copy, so later changes to the raw map do not disturb the
            // iteration; stable() detects them before the snapshot is published.
            HashMap<?, ?> copy = new HashMap<>(raw);
            for (Map.Entry<?, ?> entry : copy.entrySet()) {
                if (targetEpoch != epoch || !gate.active()) return null;
                Object group = entry.getKey();
                // Group keys must be numbers, and hidden holds their String.valueOf forms.
                if (!(group instanceof Number) || hidden.contains(String.valueOf(group))) continue;
                Object groupValue = entry.getValue();
                // "channnels" is the field name as spelled by the source objects
                Object channelList = SportsChannels.field(groupValue, "channnels");
                boolean groupRestricted = Boolean.TRUE.equals(SportsChannels.field(groupValue, "restrictedAccess"));
                // Stamps and group entries are recorded before the lock and list checks, so locked
                // or empty groups still take part in stability checks and folder matching.
                built.stamps.put(group, new Stamp(groupValue, channelList, groupRestricted));
                String groupName = String.valueOf(SportsChannels.field(groupValue, "name"));
                Group groupState = new Group(groupName);
                if (EasyCategories.basket(groupName)) built.basketFolders.add(groupName);
                int groupId = ((Number) group).intValue();
                built.groups.put(groupId, groupState);
                boolean groupLocked = Boolean.TRUE.equals(SportsChannels.field(groupValue, "restrictedAccess"));
                if (groupLocked && !unlocked) continue;
                Object list = SportsChannels.field(groupValue, "channnels");
                if (!(list instanceof Iterable)) continue;
                Iterable<?> channels = list instanceof Collection
                    ? new ArrayList<Object>((Collection<?>) list) : (Iterable<?>) list;
                for (Object channel : channels) {
                    try {
                        if (targetEpoch != epoch || !gate.active()) return null;
                        // A channel is restricted if its group is locked, its level is 18 or more,
                        // or any tag reports restricted access.
                        boolean restricted = groupLocked
                            || ((Number) SportsChannels.call(channel, "getLevel")).intValue() >= 18;
                        Object tags = SportsChannels.call(channel, "getTags");
                        if (tags instanceof Iterable) for (Object tag : (Iterable<?>) tags) {
                            if (Boolean.TRUE.equals(SportsChannels.call(tag, "isRestrictedAccess"))) restricted = true;
                        }
                        if (restricted && !unlocked) continue;
                        Object sources = SportsChannels.call(channel, "getSources");
                        // Channels without a non-empty List of sources are left out.
                        if (!(sources instanceof List) || ((List<?>) sources).isEmpty()) continue;
                        Object name = SportsChannels.call(channel, "getName");
                        String realName = String.valueOf(SportsChannels.call(name, "getInit"));
                        SportsChannels.Choice choice = new SportsChannels.Choice(channel, realName,
                            groupName, ((Number) SportsChannels.call(channel, "getChid")).intValue(), restricted, groupId);
                        Item item = new Item(choice, EasyGuideNames.identity(realName, groupName));
                        groupState.items.add(item);
                        built.all.add(item);
                        // publish an early partial list while the full index is still being built
                        if (built.all.size() == 48) preview = new Preview(built, targetEpoch);
                        // Channels with an empty identity are kept in all and in their group but
                        // cannot be found by identity.
                        if (!item.identity.isEmpty()) {
                            ArrayList<Item> bucket = built.identities.get(item.identity);
                            if (bucket == null) {
                                bucket = new ArrayList<>();
                                built.identities.put(item.identity, bucket);
                            }
                            bucket.add(item);
                        }
                    } catch (Exception ignored) {}
                }
            }
            // Holding this monitor keeps clear() from running between the epoch check and
            // publication, and prewarming happens before the snapshot becomes visible.
            synchronized (this) {
                if (targetEpoch != epoch || !gate.active() || !built.stable(raw)) return null;
                EasyGuideBridge.prewarm(built, gate);
                snapshot = built;
                return built;
            }
        }
    }

}
