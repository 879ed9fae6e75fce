/*
 * Adds a "VOLVER AL INICIO" button under the content of a list dialog shown over the EasyHome
 * menu, and the button dismisses that dialog and shows the menu again.
 */
package ott.vlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Enlace visual reducido al Inicio: añade debajo del contenido del diálogo
 * un botón para volver al menú principal.
 */
final class EasyNavigation {
    static final String TAG = "ott_facil_home_action";

    static void install(Activity activity, Dialog listDialog) {
        EasyHome home = EasyHome.get(activity);
        // Skipped when there is no EasyHome for the activity, its category is negative, or the
        // dialog is an AlertDialog.
        if (home == null || home.category < 0 || listDialog instanceof AlertDialog) return;
        View content = listDialog.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) content;
        // The tag marks a dialog already wrapped, and a single child is required so exactly that
        // child can be moved into the wrapper.
        if (root.findViewWithTag(TAG) != null || root.getChildCount() != 1) return;

        final View original = root.getChildAt(0);
        root.removeView(original);
        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setTag(TAG);
        wrapper.setBackgroundColor(EasyHome.BG);
        // Height 0 with weight 1 makes the original content take all space left above the fixed
        // 52-dp button.
        wrapper.addView(original, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        Button back = EasyHome.button(activity, "VOLVER AL INICIO", 21);
        back.setId(0x00EF1501);
        back.setContentDescription("Volver al inicio de OTT FÁCIL");
        wrapper.addView(back, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, EasyHome.px(activity, 52.0f)));
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The home's own dialog stays open; any other list dialog is dismissed before the
                // flags are reset and the menu is shown.
                if (listDialog != home.dialog) listDialog.dismiss();
                home.returning = false;
                home.opening = false;
                home.showMenu();
            }
        });
        root.addView(wrapper, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
