/*
 * capture records the selected row and its pixel offset under a context string describing the
 * current view. restore runs once choices are assigned: if the context still matches, it finds the
 * row again and scrolls it to the same offset, then clears restorePosition either way.
 */
package ott.vlc;

import android.view.View;

import java.util.List;

/**
 * Exact list snapshot for one folder view. It lets the same row and its visual
 * offset be selected again, even if several channels have equal names.
 */
final class EasyPosition {
    static final class Anchor {
        final String context;
        final int id;
        final int group;
        final String name;
        final String folder;
        final int index;
        final int top;

        Anchor(String context, int id, int group, String name, String folder, int index, int top) {
            this.context = context;
            this.id = id;
            this.group = group;
            this.name = name;
            this.folder = folder;
            this.index = index;
            this.top = top;
        }

        boolean matches(SportsChannels.Choice c) {
            return c.id == id && c.groupId == group && name.equals(c.name)
                    && folder.equals(c.folder);
        }

        /**
         * Tries four matches in order: exact match at the saved index, exact match anywhere, id
         * and group at the index, then id and group anywhere. If none match, the index is clamped;
         * with 3 items and index 5 it returns min(5, 2) = 2, and an empty list gives max(0, -1) =
         * 0.
         */
        int find(List<SportsChannels.Choice> items) {
            if (index >= 0 && index < items.size() && matches(items.get(index))) return index;
            for (int i = 0; i < items.size(); i++) if (matches(items.get(i))) return i;
            if (index >= 0 && index < items.size()
                    && items.get(index).id == id && items.get(index).groupId == group) return index;
            for (int i = 0; i < items.size(); i++) {
                SportsChannels.Choice c = items.get(i);
                if (c.id == id && c.groupId == group) return i;
            }
            return Math.max(0, Math.min(index, items.size() - 1));
        }
    }

    /**
     * Example: category 8, tvGroup 3, no VOD folder, not searching gives "8/3/-1/false/".
     */
    static String context(EasyHome home) {
        return home.category + "/" + (home.category == 8 ? home.tvGroup : -1) + "/"
                + (home.vodFolder == null ? -1 : home.vodFolder.id) + "/" + home.searching + "/"
                + (home.searching ? home.searchQuery : "");
    }

    static void capture(EasyHome home) {
        if (home.category == 7 || home.list == null || home.selected < 0
                || home.selected >= home.choices.size()) return;
        SportsChannels.Choice c = home.choices.get(home.selected);
        // Child indices are relative to the first visible row; an off-screen row yields null and
        // an offset of 0.
        View row = home.list.getChildAt(home.selected - home.list.getFirstVisiblePosition());
        home.returnAnchor = new Anchor(context(home), c.id, c.groupId, c.name, c.folder,
                home.selected, row == null ? 0 : row.getTop() - home.list.getPaddingTop());
    }

    /** Call after {@code home.choices} has been assigned. */
    static void restore(EasyHome home) {
        if (!home.restorePosition || home.returnAnchor == null || home.list == null
                || home.choices.isEmpty()) return;
        Anchor a = home.returnAnchor;
        // A mismatched context drops the request without moving the selection.
        if (!a.context.equals(context(home))) {
            home.restorePosition = false;
            return;
        }
        home.selected = a.find(home.choices);
        home.list.setSelectionFromTop(home.selected, a.top);
        home.restorePosition = false;
    }
}
