/*
 * Drives a TV-style top navigation bar built from the radio buttons inside R.id.main_rb. It works
 * out which tab is selected, styles each tab from that state, and handles D-pad and confirm keys
 * while focus is inside the bar. It also moves focus down into the selected tab's content and
 * opens the account, search and favorites actions. The armed map holds one pending key per
 * activity between press and release, and destroy clears it. Most navigation paths call install
 * again, both at once and after a posted or delayed run, so the bar is rebuilt after the tab
 * switch takes effect.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zeppplay.ott.facil.R;

import java.util.ArrayList;
import java.util.WeakHashMap;

import ott.design.TvUi;

public final class TopNav43 {
    static final String INSTALL = "ott43_bar";
    /**
     * Holds the key code of the first ACTION_DOWN seen while focus was in the bar, one per
     * activity. Weak keys let a finished activity be collected. The entry is removed on the
     * matching ACTION_UP and in destroy.
     */
    static final WeakHashMap<Activity, Integer> armed = new WeakHashMap<>();

    /**
     * Searches the whole decor view tree by tag and returns null when no view carries it.
     */
    static View named(Activity a, String name){ return a.getWindow().getDecorView().findViewWithTag(name); }

    /**
     * Returns null when the id is missing or is not a ViewGroup, and every caller treats null as
     * "no bar".
     */
    static ViewGroup bar(Activity a){
        View v = a.findViewById(R.id.main_rb);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    /**
     * Returns the id of the first checked RadioButton child. With no bar it returns 0, and with no
     * checked button it returns rb_home, so a bar with nothing checked reads as the home tab.
     */
    static int selected(Activity a){
        ViewGroup g = bar(a);
        if (g == null) return 0;
        for (int i = 0; i < g.getChildCount(); i++){
            View v = g.getChildAt(i);
            if (v instanceof RadioButton && ((RadioButton) v).isChecked()) return v.getId();
        }
        return R.id.rb_home;
    }

    static boolean favoritesSelected(Activity a){
        // Favorites count as selected only on the menu tab when the "X" list exists and its group
        // equals -5. Any exception while reading this state yields false.
        try { ListView list = BrowseState.list(a, "X"); return selected(a) == R.id.rb_menu && list != null && BrowseState.group(list) == -5; } catch (Exception e) { return false; }
    }

    /**
     * The checks run in order. The account item is active for both the user and history tabs, and
     * the favorites item follows favoritesSelected. The menu button drops its highlight while
     * favorites are shown, so only one of the two is lit.
     */
    static boolean isActive(Activity a, View v){
        int selected = selected(a);
        Object tag = v.getTag();
        if ("ott43_account".equals(tag)) return selected == R.id.rb_user || selected == R.id.rb_history;
        if ("ott43_top_favorites".equals(tag)) return favoritesSelected(a);
        if (v.getId() == R.id.rb_menu && favoritesSelected(a)) return false;
        return v.getId() == selected;
    }

    /**
     * The focused state is added first because StateListDrawable uses the first matching entry.
     * The empty state set matches everything, so swapping the order would hide the focus
     * highlight. Inactive tabs get zero colours and zero border width.
     */
    static Drawable style(boolean active){
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused}, EasyHome.round(0xff075bdd, 0xff69eaff, 3, 45));
        sl.addState(new int[0], EasyHome.round(active ? 0xff075bdd : 0, active ? 0xff27c8ff : 0, active ? 1 : 0, 45));
        return sl;
    }

    public static void background(View v, int fallback){
        Activity a = EasyHome.activity(v.getContext());
        ViewGroup g = a == null ? null : bar(a);
        // Only RadioButtons that are direct children of the bar get the state-driven style. Other
        // views, or any view whose activity cannot be resolved, get the fallback resource.
        if (g != null && v.getParent() == g && v instanceof RadioButton) v.setBackgroundDrawable(style(isActive(a, v)));
        else v.setBackgroundResource(fallback);
    }

	public static void go(final Activity a, final int id){
        View v = a.findViewById(id);
        if (v == null) return;
        // If requestFocus fails, the focus listener is called by hand so its focus-gain side
        // effects still run before the click.
        if (!v.requestFocus() && v.getOnFocusChangeListener() != null) v.getOnFocusChangeListener().onFocusChange(v, true);
        v.performClick();
        install(a);
        // install runs again after the click has been processed, followed by EasyHome.resumed.
        a.getWindow().getDecorView().post(new Runnable(){ public void run(){ install(a); EasyHome.resumed(a); }});
    }
	    public static void favorites(final Activity a){
        // The button is never attached to a layout. It only carries the "favorites" tag handed to
        // TvUi.shortcut, and the bar is reinstalled 240 ms later.
        Button tab = new Button(a);
        tab.setTag("favorites");
        TvUi.shortcut(tab);
        a.getWindow().getDecorView().postDelayed(new Runnable(){ public void run(){ install(a); }}, 240);
    }
static void search(final Activity a){
        go(a, R.id.rb_menu);
        // The counter starts at 0, and ++i < 8 allows retries for i = 1 to 7. That gives 8
        // attempts in total, with the last one about 525 ms after the first.
        a.getWindow().getDecorView().post(new Runnable(){ int i;
            public void run(){ a.findViewById(R.id.exo_vr);
                // The search view id is looked up by name at runtime. If it resolves to 0 or the
                // view is not shown, the task falls through to the retry branch.
                int query = a.getResources().getIdentifier("group_ch_search", "id", a.getPackageName());
                View v = a.findViewById(query);
                if (v != null && v.isShown()){ v.requestFocus(); v.performClick(); }
                // retry until the search field has been laid out
                else if (++i < 8) a.getWindow().getDecorView().postDelayed(this, 75);
            }});
    }

    static void account(final Activity a){
        final Panels p = new Panels(a, EasyHome.words("Mi cuenta", "Minha conta", "My account"), EasyHome.words("Gestiona tu cuenta y tu historial.", "Gerencie sua conta e histórico.", "Manage your account and history."));
        // Each action dismisses the dialog before navigating. The first entry is passed to show so
        // it gets initial focus.
        Button first = p.add(EasyHome.words("Mi cuenta", "Minha conta", "My account"), new Runnable(){ public void run(){ p.dialog.dismiss(); go(a, R.id.rb_user); }});
        p.add(EasyHome.words("Historial", "Histórico", "History"), new Runnable(){ public void run(){ p.dialog.dismiss(); go(a, R.id.rb_history); }});
        p.add(EasyHome.words("Volver", "Voltar", "Back"), new Runnable(){ public void run(){ p.dialog.dismiss(); }});
        p.show(first);
    }

    static ArrayList<View> items(Activity a){
        ArrayList<View> out = new ArrayList<>();
        ViewGroup g = bar(a);
        if (g == null) return out;
        // Only visible, enabled and focusable children are kept, in child order. These are the
        // positions that left/right stepping uses.
        for (int i = 0; i < g.getChildCount(); i++){ View v = g.getChildAt(i); if (v.isShown() && v.isEnabled() && v.isFocusable()) out.add(v); }
        return out;
    }

    /**
     * Returns true after focusing the active item. Otherwise it falls back to the home tab and
     * returns whether that tab actually took focus.
     */
    public static boolean focusSelected(final Activity a){
        if (bar(a) == null) return false;
        for (View v : items(a)) if (isActive(a, v)) { v.requestFocus(); return true; }
        View home = a.findViewById(R.id.rb_home);
        return home != null && home.isShown() && home.requestFocus();
    }

    /**
     * Walks up the parent chain from f. A null f returns false, so having no focused view counts
     * as being outside the bar.
     */
    static boolean inside(View f, View g){ for (View p = f; p != null; ){ if (p == g) return true; Object parent = p.getParent(); p = parent instanceof View ? (View) parent : null; } return false; }

    public static boolean key(final Activity a, KeyEvent e){
        ViewGroup g = bar(a);
        // Only D-pad and confirm keys are consumed, and only while the bar is shown and holds
        // focus. Everything else goes back to normal dispatch.
        if (g == null || !g.isShown() || !inside(a.getCurrentFocus(), g)) return false;
        int c = e.getKeyCode();
        boolean dpad = c == KeyEvent.KEYCODE_DPAD_LEFT || c == KeyEvent.KEYCODE_DPAD_RIGHT || c == KeyEvent.KEYCODE_DPAD_UP || c == KeyEvent.KEYCODE_DPAD_DOWN;
        boolean ok = c == KeyEvent.KEYCODE_DPAD_CENTER || c == KeyEvent.KEYCODE_ENTER || c == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (!dpad && !ok) return false;
        
        if (e.getAction() == KeyEvent.ACTION_DOWN){
            // Repeated presses are consumed but ignored, so holding left or right moves focus a
            // single step.
            if (e.getRepeatCount() == 0) {
                armed.put(a, c);
                if (c == KeyEvent.KEYCODE_DPAD_LEFT || c == KeyEvent.KEYCODE_DPAD_RIGHT){
                    ArrayList<View> buttons = items(a);
                    int current = buttons.indexOf(a.getCurrentFocus());
                    // The target index is clamped to the ends. For example, with 4 items and focus
                    // at index 3, right gives min(3, 4) = 3, so focus stays put. A focused view
                    // not in the list gives -1 and nothing moves.
                    if (current >= 0 && !buttons.isEmpty()){ int target = Math.max(0, Math.min(buttons.size() - 1, current + (c == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1))); buttons.get(target).requestFocus(); }
                    install(a);
                }
            }
            return true;
        }
        
        if (e.getAction() == KeyEvent.ACTION_UP){
            // act only on the release of the key that was pressed while inside the bar
            Integer first = armed.remove(a);
            // Action happens only when the release matches the armed key, is not cancelled, and is
            // confirm or down. Releases of up, left and right are consumed with no action.
            if (first != null && first == c && !e.isCanceled() && (ok || c == KeyEvent.KEYCODE_DPAD_DOWN)) {
                View focused = a.getCurrentFocus();
                // Pressing down on the active account item moves into the content without
                // clicking, so the account panel does not open.
                if (c == KeyEvent.KEYCODE_DPAD_DOWN && focused != null && "ott43_account".equals(focused.getTag()) && isActive(a, focused)) { focusContent(a); return true; }
                if (focused != null) focused.performClick();
                install(a);
                // For a tab, down first clicks it to select it, then moves focus into its content
                // on a posted run, after the tab switch has run.
                if (c == KeyEvent.KEYCODE_DPAD_DOWN && focused instanceof RadioButton)
                    a.getWindow().getDecorView().post(new Runnable(){ public void run(){ focusContent(a); }});
            }
        }
        return true;
    }

    /**
     * Each tab has its own preferred target. If that target is missing, hidden or not focusable,
     * the first focusable view inside main_vp is used instead.
     */
    static void focusContent(Activity a){
        View target = null; int tab = selected(a);
        if (tab == R.id.rb_home){
            View home = named(a, "ott43_home");
            if (home != null) target = home.findViewById(EasyHome.id(a, "ott43_hero"));
        } else if (tab == R.id.rb_menu) target = a.findViewById(R.id.group_listview);
        else if (tab == R.id.rb_setting) target = a.findViewById(EasyHome.id(a, "auto_start_bg"));
        else if (tab == R.id.rb_vod) target = a.findViewById(EasyHome.id(a, "searchBtn"));
        if (target == null || !target.isShown() || !target.isFocusable()) target = first(a.findViewById(R.id.main_vp));
        if (target != null) target.requestFocus();
    }

    /**
     * A depth-first, pre-order search that skips views not shown or with no on-screen rectangle. A
     * group is returned only when none of its children qualify and it is itself focusable and
     * enabled.
     */
    static View first(View v){
        if (v == null || !v.isShown() || !v.getGlobalVisibleRect(new Rect())) return null;
        if (v instanceof ViewGroup) for (int i=0; i<((ViewGroup) v).getChildCount(); i++){ View r = first(((ViewGroup) v).getChildAt(i)); if (r != null) return r; }
        return v.isFocusable() && v.isEnabled() ? v : null;
    }

    /**
     * Removing the armed entry keeps a pending key press from outliving the activity.
     */
    public static void destroy(Activity a){ EasyHome.destroy(a); armed.remove(a); }

    /**
     * Uses the same focused look as the tabs but with radius 50. The unfocused state keeps a fixed
     * dark fill and border instead of going blank.
     */
    static Drawable searchStyle(){
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused}, EasyHome.round(0xff075bdd, 0xff69eaff, 3, 50));
        sl.addState(new int[0], EasyHome.round(0xff122a45, 0xff294d79, 1, 50));
        return sl;
    }

    public static void install(Activity a){ EasyHome.install(a); }

    static final class Brand extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Bitmap bitmap;

        Brand(Context c){
            // inSampleSize 2 decodes at half width and height. If decoding fails, bitmap is null
            // and draw paints nothing.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 2;
            bitmap = BitmapFactory.decodeResource(c.getResources(), c.getResources().getIdentifier("logo_splash", "mipmap", c.getPackageName()), o);
        }

        @Override public void draw(Canvas canvas){
            if (bitmap == null) return;
            // draw only the cropped logo area of the splash image
            Rect src = new Rect((int) (bitmap.getWidth() * 0.07f), (int) (bitmap.getHeight() * 0.06f), (int) (bitmap.getWidth() * 0.94f), (int) (bitmap.getHeight() * 0.7f));
            canvas.drawBitmap(bitmap, src, getBounds(), p);
        }

        /**
         * Alpha and the colour filter are applied through the shared paint used by drawBitmap.
         */
        @Override public int getOpacity(){ return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha){ p.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter){ p.setColorFilter(filter); }
    }

    /**
     * All of the avatar's geometry scales with the bounds. For 100x100 bounds, the disc has radius
     * 48 at (50, 50), the head has radius 12 at (50, 35), and the body spans 27..73 by 54..81 with
     * 8-pixel corners.
     */
    static final class Profile extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * The paint is reused between the fill and stroke passes, so its colour and style are
         * reset before each shape.
         */
        @Override public void draw(Canvas canvas){
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            p.setColor(0xff122a45);
            p.setStyle(Paint.Style.FILL);
            float cx = w / 2f, cy = h / 2f, r = 0.48f * w;
            canvas.drawCircle(cx, cy, r, p);
            p.setColor(0xff3a6393);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1f);
            canvas.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xfff3faff);
            // head and shoulders of the avatar
            canvas.drawCircle(0.5f * w, 0.35f * h, 0.12f * w, p);
            RectF body = new RectF(0.27f * w, 0.54f * h, 0.73f * w, 0.81f * h);
            float corner = 0.08f * w;
            canvas.drawRoundRect(body, corner, corner, p);
        }

        @Override public int getOpacity(){ return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha){ p.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter){ p.setColorFilter(filter); }
    }

    static final class FavoritesClick implements View.OnClickListener {
        private final Activity activity;
        FavoritesClick(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View b) {
            // The clicked view is handed to TopMenuFocus.remember before favorites runs.
            TopMenuFocus.remember(activity, b);
            TopNav43.favorites(activity);
        }
    }

    static final class SearchClick implements View.OnClickListener {
        private final Activity activity;
        SearchClick(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View ignored) {
            TopNav43.search(activity);
        }
    }

    static final class AccountClick implements View.OnClickListener {
        private final Activity activity;
        AccountClick(Activity activity) {
            this.activity = activity;
        }

        /**
         * Opens the account panel, whose entries then navigate to the user or history tab.
         */
        @Override public void onClick(View b) { TopNav43.account(activity); }
    }
}
