/*
 * Replaces a host activity's own login form with a full-screen remote-friendly dialog as soon as
 * that form's user or password field is reported visible, and never opens a window otherwise.
 * watch registers a layout listener on the form, onGlobalLayout calls open once, and open builds
 * the dialog prefilled from the original fields. submit validates, copies the values back into the
 * host form and clicks its own submit button, then waits for result or a 30 s timeout. PANELS
 * keeps at most one panel per activity, and close or destroy ends a panel for good.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Panel de acceso independiente, grande y accesible con control remoto.
 * El servicio nunca usa Activity#addContentView. Si el contenedor original sigue visible,
 * se sustituye por un Dialog de pantalla completa; si ya es invisible, no se crea ninguna ventana.
 */
public final class EasyLoginPanel implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Colours for the panel; GOLD also draws the border of every field and the ENTRAR button.
     */
    static final int BG = 0xFF070F20;
    static final int WHITE = 0xFFF8FAFC;
    static final int GOLD = 0xFFFFDF00;

    /**
     * One entry per activity, weak on both sides so the map keeps neither an activity nor a panel
     * alive; watch replaces an entry and destroy removes it.
     */
    static final WeakHashMap<Activity, WeakReference<EasyLoginPanel>> PANELS =
        new WeakHashMap<Activity, WeakReference<EasyLoginPanel>>();

    final Activity host;
    /**
     * View whose tree is observed; watch keeps the existing panel when it is called again with
     * this same view.
     */
    final View source;
    /**
     * The host form's own widgets: the panel prefills from them and writes back into them before
     * clicking originalSubmit.
     */
    final EditText originalUser;
    final EditText originalPass;
    final Button originalSubmit;
    /**
     * Bound to the looper of the thread that builds the panel and used only to run the timeout.
     */
    final Handler handler = new Handler();
    /**
     * Null until open runs and again after close; onGlobalLayout treats non-null as already open.
     */
    Dialog dialog;
    EditText user;
    EditText pass;
    Button enter;
    TextView message;
    /**
     * pending runs from a submit until result or the timeout clears it; finished is set only by
     * close and blocks every later open, submit or result.
     */
    boolean pending;
    boolean finished;

    /**
     * Runs 30 s after submit; if result already cleared pending it does nothing, otherwise it
     * re-enables ENTRAR so the user can retry.
     */
    final Runnable timeout = new Runnable() {
        public void run() {
            if (!pending) return;
            pending = false;
            if (enter != null) enter.setEnabled(true);
            if (message != null) message.setText("La conexión está tardando. Puedes volver a pulsar ENTRAR.");
        }
    };

    EasyLoginPanel(Activity host, View source, EditText user, EditText pass, Button submit) {
        this.host = host;
        this.source = source;
        this.originalUser = user;
        this.originalPass = pass;
        this.originalSubmit = submit;
    }

    /**
     * Unwraps up to 16 ContextWrapper levels looking for the Activity, and returns null on a
     * non-wrapper, a wrapper whose base is itself, or when the limit is hit.
     */
    static Activity activity(Context context) {
        for (int i = 0; i < 16; i++) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) break;
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) break;
            context = next;
        }
        return null;
    }

    public static void watch(View source, EditText user, EditText pass, Button submit) {
        final Activity activity = activity(source.getContext());
        if (activity == null) return;
        WeakReference<EasyLoginPanel> oldReference = PANELS.get(activity);
        EasyLoginPanel old = oldReference == null ? null : oldReference.get();
        // Same form already handled, so keep the panel; a different form closes the old panel
        // before the new one takes its place.
        if (old != null && old.source == source) return;
        if (old != null) old.close();

        final EasyLoginPanel panel = new EasyLoginPanel(activity, source, user, pass, submit);
        PANELS.put(activity, new WeakReference<EasyLoginPanel>(panel));
        // The listener catches the fields turning visible later, and the post runs one check after
        // the current layout in case they are already visible and no further layout comes.
        source.getViewTreeObserver().addOnGlobalLayoutListener(panel);
        source.post(new Runnable() {
            public void run() { panel.onGlobalLayout(); }
        });
    }

    public static boolean showing(Activity activity) {
        WeakReference<EasyLoginPanel> reference = PANELS.get(activity);
        EasyLoginPanel panel = reference == null ? null : reference.get();
        // True only while this activity's panel still exists and its dialog is on screen.
        return panel != null && panel.dialog != null && panel.dialog.isShowing();
    }

    /**
     * Called on every layout pass until open unregisters it; it opens only when EasyLogin.visible
     * reports either original field.
     */
    public void onGlobalLayout() {
        if (finished || host.isFinishing() || dialog != null) return;
        if (EasyLogin.visible(originalUser) || EasyLogin.visible(originalPass)) open();
    }

    void unwatch() {
        ViewTreeObserver observer = source.getViewTreeObserver();
        // ViewTreeObserver throws on a dead observer, so removal is attempted only while it is
        // alive.
        if (observer.isAlive()) observer.removeGlobalOnLayoutListener(this);
    }

    /**
     * Converts dp to pixels, never below 1: 10 dp at density 1.5 gives 15 px, and 0 dp still gives
     * 1.
     */
    int dp(int value) {
        return Math.max(1, Math.round(value * host.getResources().getDisplayMetrics().density));
    }

    @SuppressWarnings("deprecation")
    TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextColor(WHITE);
        view.setTextSize(size);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    @SuppressWarnings("deprecation")
    GradientDrawable background(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(10));
        drawable.setStroke(dp(2), GOLD);
        return drawable;
    }

    @SuppressWarnings("deprecation")
    EditText field(String hintText, boolean password, int id) {
        EditText input = new EditText(host);
        input.setId(id);
        input.setTextColor(WHITE);
        input.setHintTextColor(0xFFB6C8DC);
        input.setHint(hintText);
        input.setTextSize(22);
        input.setSingleLine(true);
        input.setPadding(dp(16), dp(10), dp(16), dp(10));
        input.setBackgroundDrawable(background(EasyHome.TILE));
        input.setMinHeight(dp(54));
        int type = password
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        input.setInputType(type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions((password ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT)
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        return input;
    }

    LinearLayout.LayoutParams row(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }

    void open() {
        // Unregisters first so another layout pass cannot call open again while the dialog is
        // being built.
        unwatch();
        if (host.isFinishing() || finished) return;

        dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Back and outside taps cannot dismiss the dialog; Back is instead forwarded to the host
        // by the key listener below.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(16), dp(22), dp(24));
        content.setBackgroundColor(BG);

        content.addView(text("OTT FÁCIL · INICIAR SESIÓN", 27, true));
        content.addView(text("Escribe tu usuario y tu contraseña", 19, false), row(6));

        content.addView(text("USUARIO", 20, true), row(15));
        user = field("Escribe aquí tu usuario", false, 0x00EF1201);
        // Prefill from the host form so values already typed there carry over.
        user.setText(originalUser.getText());
        content.addView(user, row(5));

        content.addView(text("CONTRASEÑA", 20, true), row(12));
        pass = field("Escribe aquí tu contraseña", true, 0x00EF1202);
        pass.setText(originalPass.getText());
        content.addView(pass, row(5));

        message = text("Pulsa sobre cada campo para escribir.", 18, false);
        content.addView(message, row(12));

        enter = new Button(host);
        enter.setId(0x00EF1203);
        enter.setText("ENTRAR");
        enter.setTextSize(22);
        enter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        enter.setTextColor(BG);
        enter.setBackgroundDrawable(background(GOLD));
        enter.setMinHeight(dp(54));
        content.addView(enter, row(12));

        content.addView(text("Versión 1.25 · Acceso protegido", 14, false), row(12));

        // Focus chain user → pass → enter, with self-pointing ids at both ends so D-pad moves
        // cannot leave the form.
        user.setNextFocusDownId(pass.getId());
        user.setNextFocusUpId(user.getId());
        pass.setNextFocusUpId(user.getId());
        pass.setNextFocusDownId(enter.getId());
        enter.setNextFocusUpId(pass.getId());
        enter.setNextFocusDownId(enter.getId());
        for (final EditText input : new EditText[] {user, pass}) {
            // Left and right keep focus on the field itself.
            input.setNextFocusLeftId(input.getId());
            input.setNextFocusRightId(input.getId());
            input.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) { keyboard(input); }
            });
            input.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Up and down are always consumed; only the first ACTION_DOWN moves focus, so
                    // a held key does not skip fields. From pass, up goes to user and down to
                    // enter.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                            // En el usuario, arriba no mueve el foco.
                            if (input == user) {
                                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) pass.requestFocus();
                            } else {
                                (keyCode == KeyEvent.KEYCODE_DPAD_UP ? user : enter).requestFocus();
                            }
                        }
                        return true;
                    }
                    // Centre and Enter keys open the keyboard on release instead of reaching the
                    // EditText; canceled releases are ignored.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) keyboard(input);
                        return true;
                    }
                    return false;
                }
            });
        }

        // Keyboard NEXT on the user field moves to the password field and reopens the keyboard
        // there.
        user.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    pass.requestFocus();
                    keyboard(pass);
                    return true;
                }
                return false;
            }
        });
        // Keyboard DONE on the password field submits directly.
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        enter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { submit(); }
        });

        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        scroll.addView(content, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        // Because the dialog is not cancelable, BACK is consumed here and passed to the host
        // activity only on an uncanceled release.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) host.onBackPressed();
                    return true;
                }
                return false;
            }
        });
        Window window = dialog.getWindow();
        // Clears window flags that would stop the dialog from taking focus and input-method focus,
        // so its fields can receive typing.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.show();
        // EasyFocus es opcional: se invoca por reflexión si está presente.
        try {
            Class<?> focus = Class.forName("ott.vlc.EasyFocus");
            focus.getMethod("dialog", Dialog.class).invoke(null, dialog);
        } catch (Exception ignored) {}
        // After show, the soft input state is left unchanged so the keyboard waits until a field
        // is chosen; ADJUST_RESIZE lets the scroll view shrink above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        user.requestFocus();
    }

    /**
     * Forces the soft keyboard for one field: the window switches to always-visible soft input,
     * the field takes focus, and 200 ms later InputMethodManager is asked to show it if the dialog
     * is still up and the field still has focus.
     */
    void keyboard(final EditText input) {
        if (dialog == null || !dialog.isShowing()) return;
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        input.postDelayed(new Runnable() {
            public void run() {
                if (dialog == null || !dialog.isShowing() || !input.hasFocus()) return;
                Object service = input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (service instanceof InputMethodManager) ((InputMethodManager) service).showSoftInput(input, 0);
            }
        }, 200);
    }

    /**
     * Checks in order: empty user, empty password, then each under 4 characters after trimming;
     * the first failure sets the message and focuses that field. For user "abc" and an empty
     * password the message is the missing-password one, not the length one.
     */
    void submit() {
        if (pending || finished) return;
        String usuario = user.getText().toString().trim();
        String clave = pass.getText().toString().trim();
        if (usuario.length() == 0) { message.setText("Falta el USUARIO."); user.requestFocus(); return; }
        if (clave.length() == 0) { message.setText("Falta la CONTRASEÑA."); pass.requestFocus(); return; }
        if (usuario.length() < 4) { message.setText("El usuario debe tener al menos 4 caracteres."); user.requestFocus(); return; }
        if (clave.length() < 4) { message.setText("La contraseña debe tener al menos 4 caracteres."); pass.requestFocus(); return; }

        // The host form's own submit sends these trimmed values.
        originalUser.setText(usuario);
        originalPass.setText(clave);
        message.setText("Comprobando usuario y contraseña…");
        // While pending, repeat submits are ignored and ENTRAR stays disabled; the timeout undoes
        // this after 30000 ms if result never arrives.
        pending = true;
        enter.setEnabled(false);
        handler.postDelayed(timeout, 30000);
        originalSubmit.performClick();
    }

    /**
     * Callable from any thread because the work is posted to the main looper. Code 0 closes every
     * live, unfinished panel; any other code only affects panels waiting on a submit, cancelling
     * their timeout, re-enabling ENTRAR and showing the failure text. Iteration runs over a copy
     * of the map's values.
     */
    public static void result(final int code, String reason) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (WeakReference<EasyLoginPanel> reference : new ArrayList<WeakReference<EasyLoginPanel>>(PANELS.values())) {
                    EasyLoginPanel panel = reference == null ? null : reference.get();
                    if (panel == null || panel.finished) continue;
                    if (code == 0) panel.close();
                    else if (panel.pending) {
                        panel.pending = false;
                        panel.handler.removeCallbacks(panel.timeout);
                        if (panel.enter != null) panel.enter.setEnabled(true);
                        if (panel.message != null)
                            panel.message.setText("No se ha podido iniciar sesión. Comprueba usuario y contraseña y vuelve a pulsar ENTRAR.");
                    }
                }
            }
        });
    }

    /**
     * Repeatable teardown: finished blocks later open, submit and result handling, the timeout is
     * cancelled, the listener removed and the dialog dismissed. The entry in PANELS stays until
     * destroy.
     */
    void close() {
        finished = true;
        pending = false;
        handler.removeCallbacks(timeout);
        unwatch();
        if (dialog != null) {
            // An IllegalArgumentException from dismiss is ignored so the field is still cleared.
            try { dialog.dismiss(); } catch (IllegalArgumentException ignored) {}
            dialog = null;
        }
    }

    /**
     * Removes the activity's entry first, then closes the panel if it is still referenced.
     */
    public static void destroy(Activity activity) {
        WeakReference<EasyLoginPanel> reference = PANELS.remove(activity);
        EasyLoginPanel panel = reference == null ? null : reference.get();
        if (panel != null) panel.close();
    }
}
