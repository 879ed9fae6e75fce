/*
 * Builds a full-screen dialog with a title, a message and a vertical column of buttons, all inside
 * a scroll view so long messages and many buttons stay reachable. Callers construct it, add
 * buttons with their actions, and then call show with the button to focus first. The dialog field
 * is public so that an action can dismiss it.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.view.View;

/** Diálogo sencillo con título, mensaje y botones grandes para el mando. */
final class Panels {
    final Activity activity;
    public final Dialog dialog;
    final LinearLayout buttons;

    Panels(Activity activity, String title, String message) {
        this.activity = activity;
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(EasyHome.BG);
        int pad = EasyHome.px(activity, 40);
        root.setPadding(pad, pad / 2, pad, pad / 2);
        root.addView(EasyHome.text(activity, title, 30, true));
        root.addView(EasyHome.text(activity, message, 21, false));
        buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.VERTICAL);
        root.addView(buttons);
        ScrollView scroll = new ScrollView(activity);
        // Fill viewport stretches short content to at least the screen height.
        scroll.setFillViewport(true);
        scroll.addView(root);
        dialog.setContentView(scroll);
        // Back cancels the dialog.
        dialog.setCancelable(true);
    }

    Button add(String label, final Runnable action) {
        Button button = EasyHome.button(activity, label, 22);
        // Each button spans the full width, has a fixed height from EasyHome.px and gets a top
        // margin, so all buttons are the same size.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, EasyHome.px(activity, 56));
        params.topMargin = EasyHome.px(activity, 10);
        buttons.addView(button, params);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { action.run(); }
        });
        return button;
    }

    void show(Button first) {
        // When EasyGuard.alive rejects the activity, nothing is shown and no focus is requested.
        if (!EasyGuard.alive(activity)) return;
        dialog.show();
        EasyFocus.dialog(dialog);
        if (first != null) first.requestFocus();
    }
}
