/*
 * Plain JUnit tests, without Robolectric, of the pure rules the channel lists rest on. They cover
 * section matching by name, sort keys with option and number parsing, natural ordering, folder and
 * channel filtering under locks and hidden ids, and anchor lookup after a list changes.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.bitspark.android.beans.ChannelBean;
import org.bitspark.android.beans.GroupBean;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the channel lists rest on: sections, order, locks and hidden folders, anchors. */
public class ChannelRulesTest {
    /**
     * Each index is a section. The checks pin near misses, such as a longer number that contains
     * the section's number, or a replay channel.
     */
    @Test public void sectionsClassifyChannelNames() {
        assertTrue(EasyCategories.matches(0, "ES DAZN LaLiga 2 FHD"));
        assertTrue(EasyCategories.matches(0, "M+ LaLiga TV"));
        assertFalse(EasyCategories.matches(0, "LaLiga TV Bar 1"));
        assertFalse(EasyCategories.matches(0, "LaLiga Hypermotion"));
        assertFalse(EasyCategories.matches(0, "DAZN LaLiga", "beIN Sports LaLiga"));
        assertTrue(EasyCategories.matches(1, "Movistar Liga de Campeones 1"));
        assertFalse(EasyCategories.matches(1, "SEC Network Champions"));
        assertTrue(EasyCategories.matches(2, "DAZN F1 HD"));
        assertTrue(EasyCategories.matches(2, "F1 TV"));
        assertFalse(EasyCategories.matches(2, "Canal F10"));
        assertTrue(EasyCategories.matches(3, "DAZN MotoGP"));
        assertFalse(EasyCategories.matches(3, "MotoGP Replay"));
        assertTrue(EasyCategories.matches(6, "Movistar ACB 2 HD"));
        assertTrue(EasyCategories.matches(6, "Otros", "NBA TV"));
        assertFalse(EasyCategories.matches(6, "Teledeporte"));
    }

    @Test public void orderKeepsBlocksOptionsAndNaturalNumbers() {
        List<String> names = new ArrayList<>(Arrays.asList(
                "LaLiga TV 3", "DAZN LaLiga 2", "M+ LaLiga", "DAZN LaLiga 1 Opción 2", "DAZN LaLiga"));
        // The expected order fixes how EasyOrder.key ranks these names, which is not plain
        // alphabetical order.
        Collections.sort(names, (a, b) -> EasyOrder.compare(EasyOrder.key(0, a, ""), EasyOrder.key(0, b, "")));
        assertEquals(Arrays.asList("DAZN LaLiga", "DAZN LaLiga 1 Opción 2", "M+ LaLiga", "DAZN LaLiga 2", "LaLiga TV 3"), names);
        // The option is read from the second string even without an accent. The number reads 1
        // from F1 and ignores the 4 of 4K, and it reads a trailing 12 whole.
        assertEquals(2, EasyOrder.key(-1, "Canal", "Opcion 2 HD").option);
        assertEquals(1, EasyOrder.key(2, "F1 4K", "").number);
        assertEquals(12, EasyOrder.key(1, "Liga de Campeones 12", "").number);

        // natural compares digit runs as numbers, so 9 sorts before 10 and leading zeros do not
        // count, and a prefix sorts before a longer text. text lowercases, strips accents and
        // drops a leading list number.
        assertTrue(EasyOrder.natural("Canal 9", "Canal 10") < 0);
        assertEquals(0, EasyOrder.natural("a007", "a7"));
        assertTrue(EasyOrder.natural("a2", "a2b") < 0);
        assertEquals("formula 1 hd", EasyOrder.text("01. Fórmula 1 HD"));
    }

    /**
     * Builds a channel with one tag. level and the tag's restrictedAccess are the two per-channel
     * locks the test exercises, and a channel built with sources false has no source.
     */
    static ChannelBean channel(int id, String name, int level, boolean restrictedTag, boolean sources) {
        ChannelBean bean = new ChannelBean();
        bean.chid = id;
        bean.name = new ChannelBean.Name();
        bean.name.init = name;
        bean.level = level;
        if (sources) bean.sources.add("/media/live.json");
        ChannelBean.Tag tag = new ChannelBean.Tag();
        tag.restrictedAccess = restrictedTag;
        bean.tags.add(tag);
        return bean;
    }

    static GroupBean group(int id, String name, boolean locked, ChannelBean... channels) {
        GroupBean group = new GroupBean();
        group.id = id;
        group.name = name;
        group.restrictedAccess = locked;
        group.channnels.addAll(Arrays.asList(channels));
        return group;
    }

    @Test public void locksHiddenFoldersAndEmptySourcesStayOut() throws Exception {
        Map<Integer, GroupBean> groups = new HashMap<>();
        // Folder 1 has one open channel, one locked by level, one locked by tag and one with no
        // source. Folder 2 is locked as a whole, and folder 3 is empty.
        GroupBean open = group(1, "Canales 10", false, channel(1, "Uno", 0, false, true),
                channel(2, "Adulto", 18, false, true), channel(3, "Etiqueta", 0, true, true),
                channel(4, "Vacío", 0, false, false));
        groups.put(1, open);
        groups.put(2, group(2, "Canales 2", true, channel(5, "Cerrado", 0, false, true)));
        groups.put(3, group(3, "Canales 3", false));

        List<String> folders = new ArrayList<>();
        // While locked, hidden folder 3 and locked folder 2 drop out. Once unlocked with nothing
        // hidden, all three are listed, the empty one included, in natural order so that 2 and 3
        // come before 10.
        for (EasyTVFolders.Folder folder : EasyTVFolders.folders(groups, Collections.singleton("3"), false)) folders.add(folder.name);
        assertEquals(Collections.singletonList("Canales 10"), folders);
        folders.clear();
        for (EasyTVFolders.Folder folder : EasyTVFolders.folders(groups, Collections.emptySet(), true)) folders.add(folder.name);
        assertEquals(Arrays.asList("Canales 2", "Canales 3", "Canales 10"), folders);

        // While locked, only the open channel is listed. Once unlocked, both locked channels join
        // and the first entry is flagged restricted, but the channel with no source stays out
        // either way.
        assertEquals(1, EasyTVFolders.channels(open, 1, "Canales 10", false, EasyGuidePicker.ALWAYS).size());
        List<SportsChannels.Choice> unlocked = EasyTVFolders.channels(open, 1, "Canales 10", true, EasyGuidePicker.ALWAYS);
        assertEquals(3, unlocked.size());
        assertTrue(unlocked.get(0).restricted);
        assertTrue(EasyTVFolders.channels(groups.get(2), 2, "Canales 2", false, EasyGuidePicker.ALWAYS).isEmpty());
    }

    @Test public void anchorsFindTheSameRowFirstThenTheSameChannel() {
        // b and twin are alike, renamed differs from them only by name, and a differs in name and
        // in the number 1 against 2.
        SportsChannels.Choice a = new SportsChannels.Choice(null, "A", "F", 1, false, 7);
        SportsChannels.Choice b = new SportsChannels.Choice(null, "B", "F", 2, false, 7);
        SportsChannels.Choice renamed = new SportsChannels.Choice(null, "B2", "F", 2, false, 7);
        SportsChannels.Choice twin = new SportsChannels.Choice(null, "B", "F", 2, false, 7);
        EasyPosition.Anchor anchor = new EasyPosition.Anchor("0/-1/-1/false/", 2, 7, "B", "F", 1, 30);
        // Traced: row 1 is kept while it still holds B. With renamed at row 1, the identical B at
        // row 2 wins, and without one, the row whose number is 2 is chosen.
        assertEquals(1, anchor.find(Arrays.asList(a, b, twin)));
        assertEquals(2, anchor.find(Arrays.asList(a, renamed, twin)));
        assertEquals(1, anchor.find(Arrays.asList(a, renamed)));
        assertEquals(0, anchor.find(Arrays.asList(renamed, a)));
        assertEquals(0, anchor.find(Collections.singletonList(a)));
        // An anchor that matches nothing falls back on its row clamped to the list. Row 12 becomes
        // 1 in a two-item list, and an empty list gives 0.
        assertEquals(0, new EasyPosition.Anchor("", 9, 9, "Z", "F", 12, 0).find(Collections.emptyList()));
        assertEquals(1, new EasyPosition.Anchor("", 9, 9, "Z", "F", 12, 0).find(Arrays.asList(a, b)));
    }
}
