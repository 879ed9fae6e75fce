/*
 * Scans a map of channel folders under a lock and builds an EasyGuideIndex.Snapshot of the
 * channels whose initials match one of the listed categories, then caches it until clear is called
 * or ready stops accepting it. get records a stamp for each numeric, non-hidden folder, filters
 * channels by restriction, level, tags and sources, and adds a Choice item for every channel that
 * matches and passes, before letting the snapshot build each category's sports. The epoch and the
 * gate are rechecked throughout, so a clear or an inactive gate abandons the scan with null, while
 * done and total expose progress to other threads.
 */
package ott.vlc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Builds the first sports guide snapshot from the channel folders. */
final class EasySportsFirst {
    /**
     * Categories are tried in this order and the first match ends the search for a channel; the
     * same order drives the sports build at the end of get.
     */
    static final int[] CATEGORIES = {0, 1, 2, 3, 6};
    volatile EasyGuideIndex.Snapshot snapshot;
    /**
     * done is the number of folders already begun and total is the entry count; both equal total
     * once the folder loop finishes.
     */
    volatile int done, total;
    /**
     * Bumped by clear; get captures it as a token and returns null once it differs, so a scan
     * started before a clear never publishes its snapshot.
     */
    volatile int epoch;
    /**
     * Serializes get so only one scan runs at a time; clear and ready do not take it.
     */
    final Object lock = new Object();

    void clear() {
        epoch++;
        snapshot = null;
        done = total = 0;
    }

    /**
     * A snapshot is reused only for the same map instance with the same size, the same account,
     * hidden set and adult flag, and an age from 0 to under EasyGuideIndex.TTL (5 minutes). The
     * now >= time test rejects a clock that went backwards.
     */
    boolean ready(Object raw, String account, Set<String> hidden, boolean adult, long now) {
        EasyGuideIndex.Snapshot current = snapshot;
        return current != null && current.raw == raw && raw instanceof Map
                && current.count == ((Map<?, ?>) raw).size()
                && current.account.equals(account) && current.hidden.equals(hidden)
                && current.unlocked == adult && now >= current.time
                && now - current.time < EasyGuideIndex.TTL && current.stable((Map<?, ?>) raw);
    }

    EasyGuideIndex.Snapshot get(Map<?, ?> src, String account, Set<String> hidden, boolean adult,
                                long now, EasyGuidePicker.Gate gate) throws Exception {
        synchronized (lock) {
            if (ready(src, account, hidden, adult, now)) return snapshot;
            int token = epoch;
            EasyGuideIndex.Snapshot fresh =
                    new EasyGuideIndex.Snapshot(src, account, hidden, adult, now);
            // The loop walks a private copy of the entries, so later changes to src do not disturb
            // the iteration; the stable check after the loop decides whether the result still fits
            // src.
            ArrayList<Map.Entry<?, ?>> entries = new ArrayList<>(new HashMap<>(src).entrySet());
            done = 0;
            total = entries.size();
            boolean scanned = false;
            int checked = 0;
            int index = 0;
            for (Map.Entry<?, ?> folder : entries) {
                if (token != epoch || !gate.active()) return null;
                done = index++;
                // Only numeric keys are folders, and hidden holds keys as strings, so key 7 is
                // skipped when hidden contains "7".
                if (!(folder.getKey() instanceof Number) || hidden.contains(String.valueOf(folder.getKey())))
                    continue;
                Object group = folder.getValue();
                Object channels = SportsChannels.field(group, "channnels");
                String groupName = String.valueOf(SportsChannels.field(group, "name"));
                boolean restricted = Boolean.TRUE.equals(SportsChannels.field(group, "restrictedAccess"));
                // The stamp is stored before the restriction and type checks, so each numeric,
                // visible folder is recorded even when its channels are then skipped.
                fresh.stamps.put(folder.getKey(), new EasyGuideIndex.Stamp(group, channels, restricted));
                if (restricted && !adult) continue;
                if (!(channels instanceof Iterable)) continue;
                if (EasyCategories.basket(groupName)) fresh.basketFolders.add(groupName);
                // A Collection is copied before iterating; any other Iterable is walked directly.
                ArrayList<?> copy = channels instanceof Collection
                        ? new ArrayList<>((Collection<?>) channels) : null;
                Iterable<?> rows = copy != null ? copy : (Iterable<?>) channels;
                for (Object channel : rows) {
                    if (token != epoch || !gate.active()) return null;
                    try {
                        String init = String.valueOf(SportsChannels.call(
                                SportsChannels.call(channel, "getName"), "getInit"));
                        String normalized = EasyCategories.key(init);
                        // Counts channels whose initials were read; if folders were scanned but
                        // this stays zero, get returns null instead of caching an empty guide.
                        checked++;
                        boolean matched = false;
                        for (int category : CATEGORIES) {
                            // In a folder already marked as basket, category 6 matches every
                            // channel without checking its initials, though the categories listed
                            // before it are still tried first.
                            if (category == 6
                                    && fresh.basketFolders.contains(groupName)) {
                                matched = true;
                                break;
                            }
                            if (fresh.candidate(category, normalized, groupName)
                                    && EasyCategories.matches(category, init, groupName)) {
                                matched = true;
                                break;
                            }
                        }
                        if (!matched) continue;
                        // A channel is protected when its folder is restricted, its level is 18 or
                        // more, or any tag reports restricted access; protected channels are
                        // dropped unless adult is set.
                        boolean protectedChannel = restricted
                                || ((Number) SportsChannels.call(channel, "getLevel")).intValue() >= 18;
                        Object tags = SportsChannels.call(channel, "getTags");
                        if (tags instanceof Iterable)
                            for (Object tag : (Iterable<?>) tags)
                                if (Boolean.TRUE.equals(SportsChannels.call(tag, "isRestrictedAccess")))
                                    protectedChannel = true;
                        if (protectedChannel && !adult) continue;
                        Object sources = SportsChannels.call(channel, "getSources");
                        // Channels without a non-empty source list are left out.
                        if (!(sources instanceof List) || ((List<?>) sources).isEmpty()) continue;
                        int id = ((Number) SportsChannels.call(channel, "getChid")).intValue();
                        SportsChannels.Choice choice = new SportsChannels.Choice(channel, init,
                                groupName, id, protectedChannel, ((Number) folder.getKey()).intValue());
                        fresh.all.add(new EasyGuideIndex.Item(choice, ""));
                    } catch (Exception error) {
                        // A channel that cannot be read is skipped.
                    }
                }
                scanned = true;
            }
            done = total;
            if (scanned && checked == 0) return null;
            // If src no longer matches the stamps taken during the scan, nothing is built or
            // cached.
            if (token != epoch || !gate.active() || !fresh.stable((Map<?, ?>) src)) return null;
            for (int category : CATEGORIES) {
                // Stop before each category once the guide is cancelled.
                if (token != epoch || !gate.active()) return null;
                fresh.sports(category, gate);
            }
            if (token != epoch || !gate.active()) return null;
            // Published only after every check passes, so ready never sees a partly built
            // snapshot.
            snapshot = fresh;
            return fresh;
        }
    }
}
