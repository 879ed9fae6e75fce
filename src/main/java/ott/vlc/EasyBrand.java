/*
 * Loads and caches account logo images, reads the signed-in user name, asks for confirmation
 * before switching user, relaunches the activity after logout, and rebuilds the username/password
 * login form. Logos come from PNG assets and are decoded once into the static BITMAPS array, whose
 * slots line up with NAMES. The user name is read by reflection and falls back to a fixed label.
 * restartAfterLogout and login share the "change_user" flag in the "ott_facil_flow" preferences:
 * the first sets it before relaunching, and the second blanks both fields once and clears it.
 */
package ott.vlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zeppplay.ott.facil.R;

import java.io.InputStream;

/** Nombres y logos de cuenta, cargados como assets PNG sin escalado dependiente de la densidad del decodificador. */
public final class EasyBrand {
    /**
     * Asset base names; index i of logo selects NAMES[i] and BITMAPS[i], so both arrays must keep
     * the same length and order.
     */
    static final String[] NAMES = {"laliga", "champions", "f1", "motogp", "account", "tv"};
    /**
     * Lazily filled cache kept for the life of the process; nothing in this class clears a slot.
     */
    static final Bitmap[] BITMAPS = new Bitmap[6];
    /**
     * Each call returns a new BitmapDrawable over the shared bitmap; any exception, including an
     * index outside 0-5 or a missing asset, yields null.
     */
    static Drawable logo(Context c, int i) {
        try {
            if (BITMAPS[i] == null) {
                InputStream in = c.getAssets().open("ott_facil/logos/" + NAMES[i] + ".png");
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // With inScaled off, the bitmap keeps the PNG's own pixel size, so the drawn
                    // size depends only on the bounds set below.
                    o.inScaled = false;
                    BITMAPS[i] = BitmapFactory.decodeStream(in, null, o);
                } finally { in.close(); }
            }
            BitmapDrawable d = new BitmapDrawable(c.getResources(), BITMAPS[i]);
            int h = EasyHome.px(c, 64);
            int w = EasyHome.px(c, 140);
            // The bounds are fixed to EasyHome.px(c, 140) by EasyHome.px(c, 64) whatever the
            // image's aspect ratio, so the logo is stretched to that box.
            d.setBounds(0, 0, w, h);
            return d;
        } catch (Exception e) { return null; }
    }
    /**
     * Follows a chain of public fields by reflection; a missing class or field, or a null link,
     * ends in the catch and gives the fallback label, as does a blank name.
     */
    static String username() {
        try {
            Object k = Class.forName("v5.k").getField("d").get(null);
            Object user = k.getClass().getField("user").get(k);
            Object name = user.getClass().getField("user_name").get(user);
            if (name != null && !name.toString().trim().isEmpty()) return name.toString();
        } catch (Exception ignored) {}
        return "Sesión iniciada";
    }
    static void confirmChange(final Activity a) {
        final AlertDialog d = new AlertDialog.Builder(a)
                .setTitle("Cambiar de usuario")
                .setMessage("Se cerrará la cuenta actual. Después podrás escribir otro USUARIO y otra CONTRASEÑA.")
                .setPositiveButton("CAMBIAR USUARIO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // getMethod finds only public methods, so g0 must be public and take no
                        // arguments; any failure shows the toast instead of closing the session.
                        try { a.getClass().getMethod("g0").invoke(a); } catch (Exception ignored) {
                            Toast.makeText(a, "No se ha podido cerrar la sesión. Vuelve a intentarlo.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    // Cancelling returns to the account screen, and so does dismissing with Back
                    // through the cancel listener below, which the negative button does not cover.
                    EasyHome h = EasyHome.get(a); if (h != null) h.showAccount();
                } })
                .create();
        d.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { EasyHome h = EasyHome.get(a); if (h != null) h.showAccount(); } });
        // Button styling runs after show() because the dialog's buttons and message view are
        // looked up only then; the dialog gets its own focus pointer because it has its own
        // window.
        d.show(); EasyFocus.dialog(d); EasyGuard.styleExitButton(d.getButton(AlertDialog.BUTTON_POSITIVE)); EasyGuard.styleExitButton(d.getButton(AlertDialog.BUTTON_NEGATIVE));
        TextView msg = d.findViewById(android.R.id.message); if (msg != null) msg.setTextSize(23);
        d.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(21);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(21);
        // Focus starts on CANCELAR, so an immediate confirm press on the remote does not log the
        // user out.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
    }
    /** Reinicia la actividad tras el logout y marca que se va a cambiar de usuario. */
    public static void restartAfterLogout(Activity a) {
        // commit() writes synchronously, so the flag is stored before the task is cleared and the
        // activity is relaunched.
        a.getSharedPreferences("ott_facil_flow", Context.MODE_PRIVATE).edit()
                .putBoolean("change_user", true).commit();
        Intent i = new Intent(a, a.getClass());
        // CLEAR_TASK together with NEW_TASK starts the same activity class as the only entry of a
        // fresh task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        a.startActivity(i); a.finish();
    }
    /** Compone el acceso con usuario y contraseña y oculta el acceso por código de dispositivo. */
    public static void login(View root) {
        EasyLogin.bind(root);
        final EditText user = root.findViewById(R.id.et_username);
        final EditText pass = root.findViewById(R.id.old_password);
        final Button enter = root.findViewById(R.id.username_login_submit_btn);
        // If any of the three views is missing, the method returns after binding and leaves the
        // layout as it is.
        if (user == null || pass == null || enter == null) return;
        final Context c = root.getContext();
        View loginLayout = root.findViewById(R.id.username_login_layout);
        if (loginLayout != null) loginLayout.setVisibility(View.VISIBLE);
        // Hides the other login entries, so only the username form stays visible.
        int[] hide = {R.id.userlogin_icon, R.id.deviceId_login_btn, R.id.username_login_btn};
        for (int id : hide) { View v = root.findViewById(id); if (v != null) v.setVisibility(View.GONE); }
        user.setHint("Escribe aquí tu usuario");
        pass.setHint("Escribe aquí tu contraseña");
        enter.setText("ENTRAR");
        // The visible-password variation keeps the username readable, and NO_SUGGESTIONS keeps the
        // keyboard from altering it.
        user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        user.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        pass.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Sets an explicit D-pad chain user → password → ENTRAR and back up, so the remote never
        // jumps out of the form.
        user.setNextFocusDownId(pass.getId());
        pass.setNextFocusUpId(user.getId());
        pass.setNextFocusDownId(enter.getId());
        enter.setNextFocusUpId(pass.getId());
        user.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) { pass.requestFocus(); return true; }
                return false;
            }
        });
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // Done on the password field submits the form; any other action returns false and
                // keeps the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) { enter.performClick(); return true; }
                return false;
            }
        });
        SharedPreferences pf = c.getSharedPreferences("ott_facil_flow", Context.MODE_PRIVATE);
        // Uses up the flag set by restartAfterLogout: both fields are blanked once, then the flag
        // is reset, so later openings keep their text.
        if (pf.getBoolean("change_user", false)) { user.setText(""); pass.setText(""); pf.edit().putBoolean("change_user", false).apply(); }
    }
}
