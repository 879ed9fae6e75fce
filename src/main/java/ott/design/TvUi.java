/*
 * Forwards a click from a view to a host control that carries the same tag: it unwraps the context
 * to its Activity, searches the whole window by tag and clicks the match.
 */
package ott.design;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/** Atajos hacia los controles propios del cliente. */
public final class TvUi {
    /** Clicks the host's own control that carries the same tag as the given view. */
    public static void shortcut(View view) {
        Context context = view.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity) || view.getTag() == null) return;
        View target = ((Activity) context).getWindow().getDecorView().findViewWithTag(view.getTag());
        // Only the first match in the tree counts, so if that match is the view itself, nothing is
        // clicked.
        if (target != null && target != view) target.performClick();
    }
}
