/*
 * Keeps one computed channel list per section, valid for 30 seconds while the caller passes the
 * same raw map instance with the same size, the same account, hidden set and unlock flag. A lookup
 * that fails any check removes that section's entry and returns null, so the caller must rebuild
 * the list and put it again.
 */
package ott.vlc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class EasyChannelCache {
    /**
     * Lifetime in milliseconds, compared with the caller-supplied now values.
     */
    static final long TTL = 30000L;
    static final class Entry {
        Object raw;
        int groups;
        String account;
        Set<String> hidden;
        boolean unlocked;
        ArrayList<SportsChannels.Choice> channels;
        long time;
    }
    final Map<Integer, Entry> entries = new HashMap<Integer, Entry>();
    void clear() { entries.clear(); }
    ArrayList<SportsChannels.Choice> get(int section, Object raw, String account,
            Set<String> hidden, boolean unlocked, long now) {
        Entry e = entries.get(section);
        // raw is compared by identity, so an equal but different map misses; the stored size
        // catches entries added to or removed from the same map, and now < time rejects a clock
        // that went backwards.
        if (e == null || e.raw != raw || !(raw instanceof Map) || e.groups != ((Map<?, ?>) raw).size()
                || !e.account.equals(account) || !e.hidden.equals(hidden)
                || e.unlocked != unlocked || now < e.time || now - e.time >= TTL) {
            entries.remove(section); return null;
        }
        // Returns a copy, so callers may change their list without touching the cache.
        return new ArrayList<SportsChannels.Choice>(e.channels);
    }
    void put(int section, Object raw, String account, Set<String> hidden, boolean unlocked,
            ArrayList<SportsChannels.Choice> channels, long now) {
        // Solo se guardan las secciones 0-3 y 6 con listas no vacías y de tamaño acotado.
        if (section == 5 || section < 0 || section == 4 || section > 6 ||
                channels.isEmpty() || channels.size() > 1500 || !(raw instanceof Map)) return;
        Entry e = new Entry();
        e.raw = raw;
        e.groups = ((Map<?, ?>) raw).size();
        e.account = account;
        e.hidden = new HashSet<String>(hidden);
        e.unlocked = unlocked;
        e.time = now;
        e.channels = new ArrayList<SportsChannels.Choice>(channels);
        entries.put(section, e);
    }
}
