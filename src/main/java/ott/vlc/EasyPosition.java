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
         * Tries the closest match first: a full match at the saved index, then a full match
         * anywhere, then id and group at the index, then id and group anywhere. Otherwise it
         * clamps the index, so index 12 with 5 items gives 4, and an empty list gives 0.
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
     * This key tells apart views that share a category. For example, category 8 with group 3, no
     * VOD folder and no search gives "8/3/-1/false/".
     */
    static String context(EasyHome x) {
        return x.category + "/" + (x.category == 8 ? x.tvGroup : -1) + "/"
                + (x.vodFolder == null ? -1 : x.vodFolder.id) + "/" + x.searching + "/"
                + (x.searching ? x.searchQuery : "");
    }

    static void capture(EasyHome x) {
        if (x.category == 7 || x.list == null || x.selected < 0 || x.selected >= x.choices.size()) return;
        SportsChannels.Choice c = x.choices.get(x.selected);
        // The row is null when the selection is off-screen, and the offset then falls back to 0.
        View row = x.list.getChildAt(x.selected - x.list.getFirstVisiblePosition());
        x.returnAnchor = new Anchor(context(x), c.id, c.groupId, c.name, c.folder,
                x.selected, row == null ? 0 : row.getTop() - x.list.getPaddingTop());
    }

    /** Call after {@code x.choices} has been assigned. */
    static void restore(EasyHome x) {
        if (!x.restorePosition || x.returnAnchor == null || x.list == null || x.choices.isEmpty()) return;
        Anchor a = x.returnAnchor;
        // An anchor from a different view is dropped without moving the selection.
        if (!a.context.equals(context(x))) {
            x.restorePosition = false;
            return;
        }
        x.selected = a.find(x.choices);
        x.list.setSelectionFromTop(x.selected, a.top);
        x.restorePosition = false;
    }
}
