/*
 * Builds a remote-friendly home screen that hides a host panel's children and puts in their place
 * a 3×3 grid of category tiles, then opens full-screen dialogs for channel lists, search results
 * and account details. The static entry points bind, resumed, destroy and key keep at most one
 * weakly held home per activity in HOMES and route remote keys to it. Every navigation step and
 * every load bumps the shared generation counter, and each load captures it as a token. Background
 * work on WORKER or SPORT_WORKER checks that token and disposed before posting results to the UI
 * thread, so closing a dialog, typing or destroying the activity silently drops stale results.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zeppplay.ott.facil.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class EasyHome extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {
/**
 * Tag set on the home view; bind looks for it inside the panel so that a second home is never
 * added to the same panel.
 */
static final String TAG = "ott_facil_home";

/**
 * Shared palette: BG fills every screen and dialog, TILE is the unfocused fill, GOLD marks focus
 * strokes and highlighted text, and WHITE is the default text colour.
 */
static final int BG = 0xFF070F20, TILE = 0xFF14243C, GOLD = 0xFFFFDF00, WHITE = 0xFFF8FAFC;

/**
 * Indexed by category id 0–8, the same number buildMenu uses as a tile id; the channel header
 * reads it as TITLES[category] when no VOD folder is set.
 */
static final String[] TITLES = {
        "LALIGA · DAZN LALIGA", "CHAMPIONS", "FÓRMULA 1", "MOTOGP",
        "MI CUENTA", "TV", "BASKET", "GUÍA DEPORTIVA", "PELÍCULAS Y SERIES"
};
/**
 * Six subtitles indexed like the first six TITLES entries.
 */
static final String[] SUB = {"LaLiga y DAZN LaLiga", "Liga de Campeones", "Canales de F1",
        "Canales DAZN MotoGP", "Cambiar usuario y contraseña", "Lista completa"};

/**
 * Single daemon thread, so VOD folder loads run one at a time and never keep the process alive on
 * their own.
 */
static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "ott-facil-catalogo");
        t.setDaemon(true);
        return t;
    }
});
/**
 * Two-thread pool used by load for plain category lists (no VOD folder), so a slow wait for
 * channel groups does not block folder loads on WORKER.
 */
static final ExecutorService SPORT_WORKER = Executors.newFixedThreadPool(2);
/**
 * Weak keys and weak values: the map holds neither the activity nor its home alive, and destroy
 * also removes the entry explicitly.
 */
static final WeakHashMap<Activity, WeakReference<EasyHome>> HOMES = new WeakHashMap<>();

final Activity host;
/**
 * Indexed by tile id, not by grid position; tiles[0] is the fallback focus target used by the
 * constructor, showMenu and key.
 */
final Button[] tiles = new Button[9];
String guideDay = "";
/**
 * The full-screen dialog currently owned by this home, or null while the inline menu is in use;
 * closeDialog dismisses and clears it.
 */
Dialog dialog;
/**
 * updateNotice belongs to the inline menu and dialogUpdateNotice to the copy that showMenu builds
 * inside a dialog; refreshUpdateNotice updates whichever are non-null.
 */
Button updateNotice, dialogUpdateNotice;
ListView list;
TextView status;
EasySportsLoading sportsLoading;
/**
 * Identity set of beans that came from a VOD fetch; play and ChannelAdapter test membership to
 * tell films and series apart from TV channels, so two distinct but equal beans are never
 * confused.
 */
Set<Object> vodBeans = Collections.newSetFromMap(new IdentityHashMap<>());
/**
 * category is -1 while the menu is active; otherwise it selects the flow: 0–3 and 6 for sports
 * lists, 5 for films and series, 7 for the guide, 8 for TV folders. selected indexes into choices.
 */
int category = -1, selected = 0, tvGroup = -1, searchDomain = 0, vodCategoryTop, guideScroll, guideScrollTop;
String tvFolderName = "TV";
/**
 * Volatile because worker threads read it to decide whether their result is still wanted; only the
 * UI thread increments it.
 */
volatile int generation = 0;
/**
 * Token of the most recent load whose results reached the list.
 */
int completedLoadToken;
int tvFolderSelection = -1, vodCategorySelection = -1, tvFolderTop;
/**
 * opening stays true from play() until the channel opens or fails; searching marks the search
 * dialog; restorePosition asks EasyPosition to restore the list position after the next load.
 */
boolean tvFolderOpen, searching = false, searchSubmitted = false, restorePosition;
String searchQuery = "";
String playbackNotice = "";
EasyPosition.Anchor returnAnchor;
/**
 * Created on the constructing (UI) thread, so the search debounce and the 15-second load watchdog
 * run there.
 */
final Handler searchHandler = new Handler();
Runnable searchTask;
EasyVod.Folder vodFolder;
/**
 * Volatile because the worker assigns it while the UI thread may call cancel on it.
 */
volatile EasyVod.Fetch vodFetch;
boolean opening = false;
boolean returning = false;
volatile boolean disposed = false;
/**
 * Backing list of the current adapter; loads and searches replace it with a new list instead of
 * changing it, and then set a new ChannelAdapter.
 */
ArrayList<SportsChannels.Choice> choices = new ArrayList<>();
/**
 * Cached channel snapshots; the reload button and destroy clear both caches.
 */
final EasyGuideIndex guideIndex = new EasyGuideIndex();
final EasySportsFirst sportsFirst = new EasySportsFirst();

/**
 * Builds the inline menu inside the panel and runs a one-time migration of the saved return state.
 */
EasyHome(Activity activity) {
    super(activity);
    host = activity;
    EasyGuard.install(activity);
    setOrientation(VERTICAL);
    setBackgroundColor(BG);
    final int pad = px(activity, 26);
    setPadding(pad, px(activity, 12), pad, px(activity, 12));
    SharedPreferences returnPrefs = activity.getSharedPreferences(
            "ott_facil_playback_return", Context.MODE_PRIVATE);
    // Migration runs only while navigationVersion is below 2: a saved category 5 becomes 8, the
    // new numbering for TV, and writing version 2 stops it from running again.
    if (returnPrefs.getInt("navigationVersion", 0) < 2) {
        SharedPreferences.Editor editor = returnPrefs.edit()
                .putInt("navigationVersion", 2);
        if (returnPrefs.getInt("category", -1) == 5) {
            editor.putInt("category", 8);
        }
        editor.apply();
    }
    buildMenu(this, true);
    // Posted so that the focus request happens after the view is attached; before that, isShown is
    // false. Skipped while the login screen is active.
    post(new Runnable() {
        @Override public void run() {
            if (isShown() && !EasyLogin.active(host)) {
                tiles[0].requestFocus();
            }
        }
    });
    // Written on every construction, so these two flags in the "ott_vlc" preferences are true
    // whenever a home exists.
    host.getSharedPreferences("ott_vlc", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", true)
            .putBoolean("default_vlc_v41", true)
            .apply();
}

/**
 * Listens to every layout pass until onGlobalLayout finds channel groups and unregisters itself.
 */
@Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    getViewTreeObserver().addOnGlobalLayoutListener(this);
}

@Override protected void onDetachedFromWindow() {
    // Guarded by isAlive, because ViewTreeObserver throws IllegalStateException when used after it
    // is no longer alive.
    if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeGlobalOnLayoutListener(this);
    super.onDetachedFromWindow();
}

/**
 * Runs on each layout pass while the home is visible: it attaches the loading overlay unless login
 * is showing, and once SportsChannels reports a non-empty groups map it prepares the guide and
 * stops listening, so the preparation happens once after data arrives.
 */
@Override public void onGlobalLayout() {
    if (disposed || !isShown()) return;
    Rect visible = new Rect();
    if (!getGlobalVisibleRect(visible)) return;
    if (!EasyLogin.active(host) && !EasyLoginPanel.showing(host)) {
        EasyLoading.attach(host);
    }
    Object groups = SportsChannels.groups();
    if (groups instanceof Map && !((Map<?, ?>) groups).isEmpty()) {
        EasyGuide.prepare(this);
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}

/**
 * Treats every UI mode type except television as touch, which changes tile layout and the hint
 * text.
 */
boolean touchLayout() {
    return (host.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
            != Configuration.UI_MODE_TYPE_TELEVISION;
}

/**
 * Builds the badge, title, update notice, tile grid and exit bar into root. With replacing true,
 * root is this view and the buttons land in tiles and updateNotice; with false, it builds a
 * separate copy for the menu dialog with its own button array.
 */
void buildMenu(LinearLayout root, boolean replacing) {
    TextView badge = text(host, "OTT FÁCIL", 20, true);
    badge.setTextColor(WHITE);
    GradientDrawable badgeBackground = new GradientDrawable();
    badgeBackground.setColor(BG);
    badgeBackground.setCornerRadius(px(host, 5));
    badgeBackground.setStroke(px(host, 3), GOLD);
    badge.setBackgroundDrawable(badgeBackground);
    badge.setPadding(px(host, 10), px(host, 3), px(host, 10), px(host, 3));
    root.addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    root.addView(text(host, "¿Qué quieres ver?", 30, true));

    Button updates = button(host, "", 17);
    // Fixed id so that down-focus can go straight to tile 0 (0x00EF1000 + 0).
    updates.setId(0x00EF1011);
    updates.setNextFocusDownId(0x00EF1000);
    updates.setPadding(px(host, 8), 0, px(host, 8), 0);
    updates.setMaxLines(2);
    if (replacing) updateNotice = updates;
    else dialogUpdateNotice = updates;
    updates.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { EasyUpdates.check(host, true); }
    });
    root.addView(updates, new LayoutParams(LayoutParams.MATCH_PARENT, px(host, 42)));
    // At this point the tiles are not added yet, so this call only sets text and visibility; the
    // second call at the end also rewires the tiles' up-focus.
    refreshUpdateNotice();

    // Tile ids in grid order, row by row.
    final int[] order = {0, 1, 2, 3, 6, 7, 5, 8, 4};
    LinearLayout grid = new LinearLayout(host);
    grid.setOrientation(VERTICAL);
    LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
    gridParams.topMargin = px(host, 10);
    root.addView(grid, gridParams);
    // Only the inline build fills tiles; a dialog copy uses a fresh array so the inline tiles keep
    // their references.
    final Button[] buttons = replacing ? tiles : new Button[9];
    for (int row = 0; row < 3; row++) {
        LinearLayout line = new LinearLayout(host);
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        p.bottomMargin = px(host, 8);
        grid.addView(line, p);
        for (int column = 0; column < 3; column++) {
            // Grid position row*3+column maps to a tile id through order; for example position 4
            // (middle cell) holds tile id 6.
            final int index = row * 3 + column;
            if (index >= order.length) {
                line.addView(new View(host), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                continue;
            }
            final int id = order[index];
            EasyTile button = new EasyTile(host);
            button.configure(id, touchLayout());
            // Ids are 0x00EF1000 plus the tile id, which refreshUpdateNotice relies on to find
            // tiles 0–2.
            button.setId(0x00EF1000 + id);
            button.setBackgroundDrawable(shape(host, false));
            button.setFocusable(true);
            // Swaps between the focused and unfocused shapes; invalidate forces a redraw of the
            // new background.
            button.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    v.setBackgroundDrawable(shape(host, hasFocus));
                    v.invalidate();
                }
            });
            LayoutParams bp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            bp.setMargins(px(host, 4), 0, px(host, 4), 0);
            line.addView(button, bp);
            // Stored by tile id so the focus wiring below can look buttons up by id through order.
            buttons[id] = button;
            // Tile id to action: 4 opens the account, 7 the guide, 5 the TV folders (category 8),
            // 8 the film and series folders (category 5); every other id becomes the category and
            // opens its channel list from the top.
            button.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    if (id == 4) showAccount();
                    else if (id == 7) EasyGuide.open(EasyHome.this);
                    else if (id == 5) {
                        category = 8;
                        tvGroup = -1;
                        tvFolderOpen = false;
                        EasyTVFolders.open(EasyHome.this);
                    } else if (id == 8) {
                        category = 5;
                        vodFolder = null;
                        EasyVod.showFolders(EasyHome.this);
                    } else {
                        category = id;
                        vodFolder = null;
                        selected = 0;
                        showChannels();
                    }
                }
            });
        }
    }
    // Wires D-pad focus by grid position i. Edges point to the tile itself, and the last cell also
    // keeps right on itself. For example, i=4 (tile 6) goes left to order[3]=3, right to
    // order[5]=7, up to order[1]=1 and down to order[7]=8; the bottom row goes down to the exit
    // button 0x00EF1010.
    for (int i = 0; i < 9; i++) {
        final int id = order[i];
        Button button = buttons[id];
        int column = i % 3;
        button.setNextFocusLeftId(buttons[order[column == 0 ? i : i - 1]].getId());
        button.setNextFocusRightId(
                buttons[order[column == 2 || i == 8 ? i : i + 1]].getId());
        button.setNextFocusUpId(
                buttons[order[i < 3 ? i : i - 3]].getId());
        button.setNextFocusDownId(
                i + 3 < 9 ? buttons[order[i + 3]].getId() : 0x00EF1010);
    }

    LinearLayout bar = new LinearLayout(host);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    Button exit = button(host, "‹ VOLVER", 20);
    exit.setId(0x00EF1010);
    // Up from the exit button goes to order[6], tile 5, the first cell of the bottom row.
    exit.setNextFocusUpId(buttons[order[6]].getId());
    exit.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { EasyGuard.confirmExit(host); }
    });
    bar.addView(exit, new LayoutParams(px(host, 170), px(host, 48)));
    TextView hint = text(host, touchLayout()
            ? "Toca una opción para entrar" : "Flechas para elegir · OK para entrar", 18, false);
    hint.setGravity(Gravity.CENTER);
    bar.addView(hint, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    root.addView(bar);
    // Second call, now that the tiles are in root, so their up-focus can point at the notice when
    // it is visible.
    refreshUpdateNotice();
}

/**
 * Copies the current update text into both notice buttons. An empty text hides the notice and
 * leaves the top-row tiles (ids 0–2) moving up onto themselves; otherwise up from those tiles goes
 * to the notice. It searches for the tiles only inside the notice's own parent, the root given to
 * buildMenu.
 */
void refreshUpdateNotice() {
    String value = EasyUpdates.notice(host);
    Button[] notices = {updateNotice, dialogUpdateNotice};
    for (Button notice : notices) {
        if (notice == null) continue;
        notice.setText(value);
        notice.setTextColor(GOLD);
        notice.setVisibility(value.isEmpty() ? GONE : VISIBLE);
        if (notice.getParent() instanceof View) {
            View root = (View) notice.getParent();
            for (int i = 0; i < 3; i++) {
                View tile = root.findViewById(0x00EF1000 + i);
                if (tile != null) {
                    tile.setNextFocusUpId(
                            value.isEmpty() ? tile.getId() : notice.getId());
                }
            }
        }
    }
}

CharSequence tileLabel(int category) {
    return TITLES[category];
}

/**
 * Scales design units from a 960×540 reference using the smaller of the width and height ratios,
 * with a minimum of 1. For example, 1920×1080 gives scale 2 and px(26)=52; 1280×800 gives
 * min(1.333, 1.481)=1.333 and px(26)=round(34.67)=35.
 */
static int px(Context context, float points) {
    Resources r = context.getResources();
    float scale = Math.min(r.getDisplayMetrics().widthPixels / 960f,
            r.getDisplayMetrics().heightPixels / 540f);
    return Math.max(1, Math.round(points * scale));
}

/**
 * Text size is set in raw pixels from px, so it follows screen size rather than the user's font
 * scale.
 */
static TextView text(Context context, String value, int size, boolean strong) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextColor(WHITE);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(context, size));
    if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
}

/**
 * Focused: lighter fill, 5-unit GOLD stroke; unfocused: TILE fill, 1-unit grey stroke; both have a
 * 14-unit corner radius.
 */
static Drawable shape(Context context, boolean focused) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(focused ? 0xFF233C59 : TILE);
    drawable.setCornerRadius(px(context, 14));
    drawable.setStroke(px(context, focused ? 5 : 1), focused ? GOLD : 0xFF33445C);
    return drawable;
}

/** A rounded shape with a fill, a stroke and a corner radius, all in pixels. */
static Drawable round(int fill, int stroke, int strokeWidth, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setStroke(strokeWidth, stroke);
    drawable.setCornerRadius(radius);
    return drawable;
}

/** Picks the text for the default locale's language, English otherwise. */
static String words(String es, String pt, String en) {
    String language = Locale.getDefault().getLanguage();
    return "es".equals(language) ? es : "pt".equals(language) ? pt : en;
}

/** The id resource of that name in the activity's package, 0 when there is none. */
static int id(Activity activity, String name) {
    return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
}

/**
 * A tile-style button: an EasyTile with extra bottom padding and 23-unit text.
 */
static Button tileButton(Context context) {
    return button(context, "", 23, true);
}

static Button button(Context context, String label, int size) {
    return button(context, label, size, false);
}

/**
 * Tile buttons get 32 units of bottom padding; regular buttons get 48 units on the right instead.
 * Minimum heights are zeroed so that the layout params alone set the height, and the focus
 * listener swaps the background shape.
 */
static Button button(final Context context, String label, int size, boolean tile) {
    Button button = tile ? new EasyTile(context) : new Button(context);
    button.setText(label);
    button.setTextColor(WHITE);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(context, size));
    button.setAllCaps(false);
    button.setPadding(px(context, 12), px(context, 8), px(context, tile ? 12 : 48),
            px(context, tile ? 32 : 8));
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setBackgroundDrawable(shape(context, false));
    button.setFocusable(true);
    button.setOnFocusChangeListener(new OnFocusChangeListener() {
        @Override public void onFocusChange(View v, boolean hasFocus) {
            v.setBackgroundDrawable(shape(context, hasFocus));
        }
    });
    return button;
}

/**
 * Unwraps ContextWrapper layers until it finds an Activity. It returns null for a non-wrapper
 * context, for a wrapper whose base context is itself, or after 16 layers.
 */
static Activity activity(Context c) {
    int depth = 0;
    while (c instanceof ContextWrapper && depth++ < 16) {
        if (c instanceof Activity) return (Activity) c;
        Context next = ((ContextWrapper) c).getBaseContext();
        if (next == c) return null;
        c = next;
    }
    return null;
}

/**
 * Entry point for a host panel: it does nothing unless the panel is a ViewGroup without a home yet
 * and its context leads to an activity. It hides the existing children and removes their focus so
 * D-pad input stays in the home, then adds a full-size home, registers it in HOMES and prepares
 * the guide.
 */
public static void bind(View panel) {
    if (!(panel instanceof ViewGroup) || panel.findViewWithTag(TAG) != null) return;
    Activity activity = activity(panel.getContext());
    if (activity == null) return;
    ViewGroup parent = (ViewGroup) panel;
    for (int i = 0; i < parent.getChildCount(); i++) {
        parent.getChildAt(i).setVisibility(View.GONE);
        parent.getChildAt(i).setFocusable(false);
    }
    EasyHome home = new EasyHome(activity);
    home.setTag(TAG);
    parent.addView(home, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    HOMES.put(activity, new WeakReference<EasyHome>(home));
    install(activity);
    EasyGuide.prepare(home);
}

/**
 * Returns null when no home is registered or the view has already been collected.
 */
static EasyHome get(Activity activity) {
    WeakReference<EasyHome> reference = HOMES.get(activity);
    return reference == null ? null : reference.get();
}

/**
 * Installs the focus helper and hides the activity's main radio view and any view tagged
 * "ott_channel_options" when present; resumed calls it again on each resume.
 */
public static void install(Activity activity) {
    EasyFocus.install(activity);
    View mainRadio = activity.findViewById(R.id.main_rb);
    if (mainRadio != null) mainRadio.setVisibility(View.GONE);
    View legacyOptions = activity.getWindow().getDecorView()
            .findViewWithTag("ott_channel_options");
    if (legacyOptions != null) legacyOptions.setVisibility(View.GONE);
}

/**
 * Called on resume; it skips homes that are disposed or whose activity is no longer alive.
 */
public static void resumed(Activity activity) {
    EasyHome home = get(activity);
    if (home == null || home.disposed || !EasyGuard.alive(activity)) return;
    install(activity);
    home.refreshUpdateNotice();
    EasyGuide.prepare(home);
}

/**
 * Marking the home disposed and bumping generation makes pending workers and posted callbacks
 * return without touching views; the dialog is closed and the cached lists cleared before the map
 * entry is removed.
 */
public static void destroy(Activity activity) {
    EasyPlayback.detached(activity);
    EasyHome home = get(activity);
    if (home != null) {
        home.disposed = true;
        home.generation++;
        home.closeDialog();
        home.choices.clear();
        home.guideIndex.clear();
        home.sportsFirst.clear();
    }
    HOMES.remove(activity);
}

/**
 * Returns true when the key is consumed. The checks run in a fixed order: login, channel-opening
 * overlay, loading overlay, then the home itself.
 */
public static boolean key(Activity activity, KeyEvent event) {
    if (EasyLogin.active(activity)) return false;
    if (EasyChannelOpening.key(activity, event)) return true;
    if (EasyLoading.key(activity, event)) return true;

    EasyHome home = get(activity);
    int key = event.getKeyCode();
    // With no home registered, Back is consumed on both press and release, and only the release
    // asks to exit.
    if (home == null) {
        if (key == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) EasyGuard.confirmExit(activity);
            return true;
        }
        return false;
    }
    // A showing dialog handles its own keys through its OnKeyListener, so they are passed through
    // untouched.
    if (home.dialog != null && home.dialog.isShowing()) return false;
    if (home.dialog != null) {
        // The dialog is no longer showing; drop the stale handle.
        home.dialog = null;
    }
    // When the home is covered (for example after playback) and a category was chosen, Back
    // returns to that listing instead of exiting, and clears the opening and returning flags
    // first.
    if (!home.isShown() && home.category >= 0 && key == KeyEvent.KEYCODE_BACK) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            home.returning = false;
            home.opening = false;
            home.showListing();
        }
        return true;
    }
    if (key == KeyEvent.KEYCODE_BACK && (!home.isShown() || home.opening
            || home.returning)) {
        if (event.getAction() == KeyEvent.ACTION_UP) EasyGuard.confirmExit(activity);
        return true;
    }
    // While the home is hidden or a channel is opening or returning, other keys are left to the
    // activity.
    if (!home.isShown() || home.opening || home.returning) return false;
    if (key == KeyEvent.KEYCODE_BACK) {
        if (event.getAction() == KeyEvent.ACTION_UP) EasyGuard.confirmExit(activity);
        return true;
    }
    // Only the five D-pad keys from UP to CENTER are handled; any other key falls through.
    if (key < KeyEvent.KEYCODE_DPAD_UP || key > KeyEvent.KEYCODE_DPAD_CENTER) return false;

    View focused = activity.getCurrentFocus();
    // If focus is missing or outside the home, it is moved to tile 0 before the move is computed.
    if (focused == null || !inside(home, focused)) home.tiles[0].requestFocus();
    focused = activity.getCurrentFocus();
    // Arrows move focus on key down using FocusFinder within the home; CENTER clicks the focused
    // view on key up, so one press yields one click.
    if (event.getAction() == KeyEvent.ACTION_DOWN && key != KeyEvent.KEYCODE_DPAD_CENTER) {
        int direction = key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : key == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : key == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
        View next = FocusFinder.getInstance().findNextFocus(home, focused, direction);
        if (next != null) next.requestFocus();
    } else if (event.getAction() == KeyEvent.ACTION_UP
            && key == KeyEvent.KEYCODE_DPAD_CENTER && focused != null) {
        focused.performClick();
    }
    return true;
}

/**
 * Walks up the parent chain; it stops at the first parent that is not a View, such as the view
 * root.
 */
static boolean inside(View root, View child) {
    View cursor = child;
    while (cursor != null) {
        if (cursor == root) return true;
        cursor = cursor.getParent() instanceof View ? (View) cursor.getParent() : null;
    }
    return false;
}

/**
 * Invalidates any running load by bumping generation, cancels the VOD fetch and the pending
 * debounced search, then dismisses the dialog. The field is cleared first, and dismiss errors are
 * ignored because Android throws IllegalArgumentException when the window is already detached.
 */
void closeDialog() {
    generation++;
    if (vodFetch != null) vodFetch.cancel();
    if (searchTask != null) searchHandler.removeCallbacks(searchTask);
    if (dialog != null) {
        Dialog old = dialog;
        dialog = null;
        try { old.dismiss(); } catch (IllegalArgumentException ignored) { }
    }
}

/**
 * Returns to the category menu and resets the navigation state. When the inline home is visible it
 * just refocuses tile 0; otherwise it shows a copy of the menu in a non-cancellable dialog whose
 * Back key asks to exit.
 */
void showMenu() {
    EasyPlayback.cancel(host);
    closeDialog();
    if (!EasyGuard.alive(host) || disposed) return;
    restorePosition = false;
    searching = false;
    vodFolder = null;
    category = -1;
    generation++;
    if (host.findViewById(R.id.rb_home) != null) TopNav43.go(host, R.id.rb_home);
    if (isShown()) {
        refreshUpdateNotice();
        tiles[0].requestFocus();
        return;
    }
    dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    LinearLayout root = new LinearLayout(host);
    root.setOrientation(VERTICAL);
    root.setPadding(px(host, 26), px(host, 20), px(host, 26), px(host, 20));
    root.setBackgroundColor(BG);
    buildMenu(root, false);
    dialog.setContentView(root);
    dialog.setCancelable(false);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override public boolean onKey(DialogInterface d, int key, KeyEvent event) {
            if (key == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) EasyGuard.confirmExit(host);
                return true;
            }
            return false;
        }
    });
    EasyGuard.show(host, dialog);
}

/**
 * Shows the account dialog with the current user, the expiry text and actions for changing user,
 * checking updates, diagnostics and returning home; Back inside it returns to the menu.
 */
void showAccount() {
    EasyPlayback.cancel(host);
    closeDialog();
    if (!EasyGuard.alive(host) || disposed) return;
    searching = false;
    generation++;
    category = -1;
    opening = false;
    returning = false;
    dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    LinearLayout root = new LinearLayout(host);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_VERTICAL);
    root.setPadding(px(host, 80), px(host, 24), px(host, 80), px(host, 24));
    root.setBackgroundColor(BG);
    root.addView(text(host, "MI CUENTA", 34, true));
    TextView user = text(host, "Usuario actual: " + EasyBrand.username(), 25, true);
    LayoutParams userParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    userParams.topMargin = px(host, 16);
    root.addView(user, userParams);
    TextView expiry = text(host, EasyAccountExpiry.text(), 25, true);
    expiry.setTextColor(GOLD);
    LayoutParams expiryParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    expiryParams.topMargin = px(host, 12);
    root.addView(expiry, expiryParams);
    TextView help = text(host, "Para usar otra cuenta, pulsa CAMBIAR USUARIO.\n"
            + "Después escribe los nuevos datos en:\n\n"
            + "USUARIO → tu nombre de usuario\nCONTRASEÑA → tu contraseña", 23, false);
    LayoutParams helpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    helpParams.topMargin = px(host, 18);
    helpParams.bottomMargin = px(host, 20);
    root.addView(help, helpParams);
    Button change = button(host, "CAMBIAR USUARIO", 24);
    root.addView(change, new LayoutParams(LayoutParams.MATCH_PARENT, px(host, 60)));
    change.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { closeDialog(); EasyBrand.confirmChange(host); }
    });
    Button updatesAccount = button(host, "BUSCAR ACTUALIZACIONES", 22);
    LayoutParams updatesParams = new LayoutParams(LayoutParams.MATCH_PARENT, px(host, 60));
    updatesParams.topMargin = px(host, 12);
    root.addView(updatesAccount, updatesParams);
    updatesAccount.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { EasyUpdates.check(host, true); }
    });
    Button diagnosis = button(host, "DIAGNÓSTICO DEL ÚLTIMO CIERRE", 20);
    LayoutParams diagnosisParams = new LayoutParams(LayoutParams.MATCH_PARENT, px(host, 55));
    diagnosisParams.topMargin = px(host, 10);
    root.addView(diagnosis, diagnosisParams);
    diagnosis.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { EasyGuard.diagnostics(host); }
    });
    Button home = button(host, "VOLVER AL INICIO", 23);
    LayoutParams homeParams = new LayoutParams(LayoutParams.MATCH_PARENT, px(host, 60));
    homeParams.topMargin = px(host, 12);
    root.addView(home, homeParams);
    home.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { showMenu(); }
    });
    // Wrapped in a ScrollView so the account screen stays reachable on short screens; fillViewport
    // keeps the vertical centring when the content fits.
    ScrollView accountScroll = new ScrollView(host);
    accountScroll.setFillViewport(true);
    accountScroll.addView(root);
    dialog.setContentView(accountScroll);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override public boolean onKey(DialogInterface d, int key, KeyEvent event) {
            if (key == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) showMenu();
                return true;
            }
            return false;
        }
    });
    dialog.setCancelable(false);
    // Focus goes to CAMBIAR USUARIO only if EasyGuard actually showed the dialog.
    if (EasyGuard.show(host, dialog)) change.requestFocus();
}

/**
 * One step back: TV lists go to the TV folders, a VOD folder goes to the VOD folder list, and
 * everything else goes to the menu.
 */
void previousContent() {
    if (category == 8) {
        tvGroup = -1;
        tvFolderOpen = false;
        EasyTVFolders.open(this);
    } else if (category == 5
            && vodFolder != null) {
        vodFolder = null;
        EasyVod.showFolders(this);
    } else {
        showMenu();
    }
}

/**
 * Builds the channel-list dialog for the current category and starts load. The header title comes
 * from tvFolderName for TV, from the VOD folder name inside a folder, or else from TITLES.
 */
void showChannels() {
    closeDialog();
    if (!EasyGuard.alive(host) || disposed) return;
    searching = false;
    opening = false;
    dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    LinearLayout root = new LinearLayout(host);
    root.setOrientation(VERTICAL);
    root.setBackgroundColor(BG);
    root.setPadding(px(host, 24), px(host, 14), px(host, 24), px(host, 14));

    LinearLayout header = new LinearLayout(host);
    header.setGravity(Gravity.CENTER_VERTICAL);
    Button back = button(host, category == 8
            ? "‹ CARPETAS" : vodFolder != null ? "‹ CATEGORÍAS" : "‹ MENÚ", 20);
    header.addView(back, new LayoutParams(px(host, 145), px(host, 52)));
    header.addView(text(host, "  " + (category == 8
            ? tvFolderName : vodFolder == null
            ? TITLES[category] : vodFolder.name), 26, true),
            new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    root.addView(header);
    // Films and series (5) and TV (8) get a search button that opens an empty search.
    if (category == 5
            || category == 8) {
        Button explicitSearch = button(host, category == 8
                ? "BUSCAR CANAL DE TV" : "BUSCAR PELÍCULA O SERIE", 22);
        root.addView(explicitSearch, new LayoutParams(LayoutParams.MATCH_PARENT, px(host, 54)));
        explicitSearch.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { showSearch(false); }
        });
    }
    back.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { previousContent(); }
    });
    status = text(host, "Cargando canales…", 18, false);
    root.addView(status);

    // Sports categories 0–3 and 6 show the EasySportsLoading view in place of the list until load
    // finishes or the watchdog fires.
    sportsLoading = category >= 0 && category <= 3 || category == 6
            ? new EasySportsLoading(host, category) : null;
    if (sportsLoading != null) root.addView(sportsLoading,
            new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

    list = new ListView(host);
    list.setDividerHeight(px(host, 7));
    list.setCacheColorHint(BG);
    list.setSelector(shape(host, true));
    list.setDrawSelectorOnTop(false);
    if (sportsLoading != null) list.setVisibility(GONE);
    root.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            selected = position;
            play();
        }
    });
    list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            selected = position;
        }
        @Override public void onNothingSelected(AdapterView<?> parent) { }
    });

    Button reload = button(host, category == 5
            ? "RECARGAR" : "RECARGAR CANALES", 19);
    Button close = button(host, "‹ VOLVER", 19);
    LinearLayout actions = new LinearLayout(host);
    actions.addView(reload, new LayoutParams(0, px(host, 50), 1));
    LayoutParams cp = new LayoutParams(0, px(host, 50), 1);
    cp.leftMargin = px(host, 8);
    actions.addView(close, cp);
    root.addView(actions);
    close.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { previousContent(); }
    });
    // Reload clears both snapshot caches first, so load rebuilds the list from the current channel
    // groups.
    reload.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {
            guideIndex.clear();
            sportsFirst.clear();
            load();
        }
    });
    root.addView(text(host, category == 5
            ? "Elige un contenido · OK para abrir · Volver al menú"
            : "↑ ↓ Elegir canal     OK Ver canal     Volver Menú", 18, false));

    dialog.setContentView(root);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override public boolean onKey(DialogInterface dialogInterface, int key, KeyEvent event) {
            if (key == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) previousContent();
                return true;
            }
            return false;
        }
    });
    dialog.setCancelable(false);
    // If the dialog could not be shown, nothing is loaded.
    if (!EasyGuard.show(host, dialog)) return;
    // Starts the channel data fetch; the reflective call then runs the host's public no-argument
    // method c0 if it exists, and any failure is ignored.
    SportsChannels.ensure(host);
    try { host.getClass().getMethod("c0").invoke(host); } catch (Exception ignored) { }
    load();
}

/**
 * Reopens whichever screen matches the saved state, so the same call serves Back after playback
 * and the retry after a failed channel. restorePosition is set for every target except the guide.
 */
void showListing() {
    restorePosition = category != 7;
    if (category == 7) EasyGuide.open(this);
    else if (searching) showSearch(true);
    else if (category == 8
            && !tvFolderOpen) EasyTVFolders.open(this);
    else if (category == 5
            && vodFolder == null) EasyVod.showFolders(this);
    else showChannels();
}

/**
 * Opens the search dialog for TV when coming from category 8 and for films and series otherwise;
 * the domain is read from category before closeDialog, and category is then forced to 8 or 5 to
 * match it.
 */
void showSearch(boolean keepQuery) {
    searchDomain = category == 8
            ? 0 : 1;
    String initial = keepQuery ? searchQuery : "";
    closeDialog();
    if (!EasyGuard.alive(host) || disposed) return;
    category = searchDomain == 0
            ? 8
            : 5;
    vodFolder = null;
    sportsLoading = null;
    searching = true;
    searchQuery = initial;
    opening = false;
    // A restored query counts as already submitted, so its results take focus as soon as they
    // load.
    searchSubmitted = keepQuery;
    dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setCancelable(false);
    LinearLayout root = new LinearLayout(host);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    root.setPadding(px(host, 24), px(host, 14), px(host, 24), px(host, 14));

    Button back = button(host, searchDomain == 0
            ? "‹ TV" : "‹ PELÍCULAS Y SERIES", 20);
    root.addView(back, new LayoutParams(LayoutParams.MATCH_PARENT, px(host, 50)));
    back.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { showDomainFolders(); }
    });
    root.addView(text(host, searchDomain == 0
            ? "BUSCAR CANAL DE TV" : "BUSCAR PELÍCULA O SERIE", 30, true));
    LinearLayout field = new LinearLayout(host);
    final EditText input = new EditText(host);
    input.setSingleLine(true);
    input.setTextColor(WHITE);
    input.setHintTextColor(0xFFBDCDE0);
    input.setHint(searchDomain == 0
            ? "Nombre del canal…" : "Nombre de la película o serie…");
    input.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(host, 24));
    input.setPadding(px(host, 12), 0, px(host, 12), 0);
    input.setBackgroundDrawable(shape(host, false));
    input.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    input.setImeOptions(EditorInfo.IME_ACTION_SEARCH
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    field.addView(input, new LayoutParams(0, px(host, 58), 1));
    Button searchButton = button(host, "BUSCAR", 21);
    LayoutParams bp = new LayoutParams(px(host, 150), px(host, 58));
    bp.leftMargin = px(host, 10);
    field.addView(searchButton, bp);
    root.addView(field);
    status = text(host, "Escribe el nombre para buscar. Aquí aparecerán los resultados.",
            18, false);
    root.addView(status);
    list = new ListView(host);
    list.setId(0x00EF2001);
    // D-pad down from the input moves into the results list.
    input.setNextFocusDownId(list.getId());
    list.setDividerHeight(px(host, 7));
    list.setCacheColorHint(BG);
    list.setSelector(shape(host, true));
    root.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    choices = new ArrayList<>();
    list.setAdapter(new ChannelAdapter());
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            selected = position;
            play();
        }
    });
    list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            selected = position;
        }
        @Override public void onNothingSelected(AdapterView<?> parent) { }
    });
    // Explicit submit: it cancels the pending debounce and fetch, hides the soft keyboard and
    // loads right away; searchSubmitted lets the results take focus.
    final Runnable submit = new Runnable() {
        @Override public void run() {
            if (vodFetch != null) vodFetch.cancel();
            if (searchTask != null) searchHandler.removeCallbacks(searchTask);
            searchQuery = input.getText().toString();
            searchSubmitted = true;
            InputMethodManager methods = (InputMethodManager)
                    host.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (methods != null) {
                methods.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            load();
        }
    };
    searchButton.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) { submit.run(); }
    });
    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView v, int action, KeyEvent event) {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                submit.run();
                return true;
            }
            return false;
        }
    });
    // Set before the watcher is added, so the initial text does not trigger the debounce.
    input.setText(initial);
    input.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        // Each keystroke bumps generation, cancels any fetch, empties the results and schedules a
        // load 300 ms later; typing again within that time replaces the scheduled task, so only
        // the last pause triggers a search.
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchQuery = s.toString();
            selected = 0;
            generation++;
            if (vodFetch != null) vodFetch.cancel();
            if (searchTask != null) searchHandler.removeCallbacks(searchTask);
            choices = new ArrayList<>();
            list.setAdapter(new ChannelAdapter());
            status.setText(EasyCategories.key(searchQuery).isEmpty()
                    ? "Escribe el nombre para buscar. Aquí aparecerán los resultados."
                    : "Buscando…");
            searchTask = new Runnable() {
                @Override public void run() {
                    // Checked again when the task runs, because the search dialog may have closed
                    // during the 300 ms delay.
                    if (searching && !disposed && dialog != null) load();
                }
            };
            searchHandler.postDelayed(searchTask, 300);
        }
        @Override public void afterTextChanged(Editable s) { }
    });
    root.addView(text(host, "Escribe para buscar · Flechas para elegir · OK para ver", 18, false));
    dialog.setContentView(root);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override public boolean onKey(DialogInterface d, int key, KeyEvent event) {
            if (key == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) showDomainFolders();
                return true;
            }
            return false;
        }
    });
    if (!EasyGuard.show(host, dialog)) return;
    input.requestFocus();
    // A kept query is searched immediately instead of waiting for typing.
    if (!initial.isEmpty()) load();
}

/**
 * Leaves the search for the folder list of its domain: 0 for TV folders, otherwise films and
 * series.
 */
void showDomainFolders() {
    if (searchDomain == 0) {
        category = 8;
        tvGroup = -1;
        tvFolderOpen = false;
        EasyTVFolders.open(this);
    } else {
        category = 5;
        EasyVod.showFolders(this);
    }
}

/**
 * Starts a load for the current category and captures a fresh token. The search and TV-folder
 * cases are handed to EasySearch and EasyTVFolders; every other case runs on a worker and posts
 * its results back only if the token still matches.
 */
void load() {
    if (category < 0 || disposed || !EasyGuard.alive(host)) return;
    final int token = ++generation;
    final int cat = category;
    final boolean search = searching;
    final String query = EasyCategories.key(searchQuery);
    final String rawQuery = searchQuery.trim();
    final EasyVod.Folder selectedFolder = vodFolder;
    // A query that normalises to empty clears the results without searching, for example a query
    // of only spaces.
    if (search && query.isEmpty()) {
        choices = new ArrayList<>();
        list.setAdapter(new ChannelAdapter());
        status.setText("Escribe el nombre para buscar. Aquí aparecerán los resultados.");
        return;
    }
    if (search) {
        EasySearch.load(this, token, query, rawQuery);
        return;
    }
    if (cat == 8) {
        EasyTVFolders.load(this, token);
        return;
    }
    status.setText(selectedFolder == null ? "Cargando canales…"
            : "Cargando películas y series…");
    if (sportsLoading != null && !search) {
        sportsLoading.setVisibility(VISIBLE);
        list.setVisibility(GONE);
    }
    // Watchdog: if the same load is still showing the spinner after 15 seconds, it bumps
    // generation so the late worker result is dropped, shows the empty list and asks the user to
    // reload.
    if (sportsLoading != null) searchHandler.postDelayed(new Runnable() {
        @Override public void run() {
            if (disposed || token != generation || EasyHome.this.dialog == null
                    || sportsLoading == null
                    || sportsLoading.getVisibility() != View.VISIBLE) return;
            generation++;
            sportsLoading.setVisibility(GONE);
            list.setVisibility(VISIBLE);
            status.setText("No se ha podido preparar la lista a tiempo. "
                    + "Pulsa RECARGAR CANALES o VOLVER.");
        }
    }, 15000L);
    // SPORT_WORKER handles lists without a VOD folder; folder loads go to the single WORKER
    // thread.
    ExecutorService executor = selectedFolder == null && !search
            ? SPORT_WORKER : WORKER;
    executor.execute(new Runnable() {
        @Override public void run() {
            // Skips the work entirely if another navigation happened while this task waited in the
            // queue.
            if (disposed || token != generation) return;
            final ArrayList<SportsChannels.Choice> found = new ArrayList<>();
            final Set<Object> vod = Collections.newSetFromMap(new IdentityHashMap<>());
            String loadError = null;
            try {
                // Without a VOD folder, it polls the channel groups every 200 ms for up to 12
                // seconds, leaving early when the load becomes stale.
                if (selectedFolder == null) {
                    Object root = SportsChannels.groups();
                    long deadline = System.currentTimeMillis() + 12_000L;
                    while ((!(root instanceof Map) || ((Map<?, ?>) root).isEmpty())
                            && System.currentTimeMillis() < deadline) {
                        if (disposed || token != generation) return;
                        Thread.sleep(200L);
                        root = SportsChannels.groups();
                    }
                    // An empty map is fatal for channel categories, and its message becomes the
                    // status; category 5 continues with an empty map and a softer warning.
                    if (!(root instanceof Map) || ((Map<?, ?>) root).isEmpty()) {
                        if (cat != 5) {
                            throw new IllegalStateException(
                                    "Espera a que carguen los canales y pulsa "
                                            + "RECARGAR CANALES.");
                        }
                        loadError = "Los canales de TV aún están cargando. "
                                + "Pulsa RECARGAR para reintentar.";
                        root = Collections.emptyMap();
                    }
                    if (search) {
                        Map<?, ?> searchGroups = (Map<?, ?>) root;
                        Map<Object, Object> groupsNow =
                                new HashMap<>(searchGroups);
                        Set<String> deleted = Folders.hidden(host, 0);
                        for (Map.Entry<?, ?> entry : groupsNow.entrySet()) {
                            if (disposed || token != generation) return;
                            if (!(entry.getKey() instanceof Number)
                                    || deleted.contains(String.valueOf(entry.getKey()))) {
                                continue;
                            }
                            Object folder = entry.getValue();
                            String folderName = String.valueOf(
                                    SportsChannels.field(folder, "name"));
                            boolean folderLocked =
                                    Boolean.TRUE.equals(SportsChannels.field(
                                            folder, "restrictedAccess"));
                            Object channels = SportsChannels.field(folder, "channnels");
                            if (!(channels instanceof Iterable)) continue;
                            for (Object bean : (Iterable<?>) channels) {
                                if (disposed || token != generation) return;
                                try {
                                    int chid = ((Number) SportsChannels.call(
                                            bean, "getChid")).intValue();
                                    String name = String.valueOf(
                                            SportsChannels.call(SportsChannels.call(
                                                    bean, "getName"), "getInit"));
                                    if (!EasyCategories.matches(cat, name, folderName)) continue;
                                    if (search && !EasyCategories.key(name)
                                            .contains(query)) continue;
                                    Object sources = SportsChannels.call(bean, "getSources");
                                    if (!(sources instanceof List)
                                            || ((List<?>) sources).isEmpty()) continue;
                                    boolean locked = folderLocked;
                                    Object tags = SportsChannels.call(bean, "getTags");
                                    if (tags instanceof Iterable) {
                                        for (Object tag : (Iterable<?>) tags) {
                                            if (Boolean.TRUE.equals(SportsChannels.call(
                                                    tag, "isRestrictedAccess"))) locked = true;
                                        }
                                    }
                                    if (locked && !SportsChannels.unlocked()) continue;
                                    found.add(new SportsChannels.Choice(bean, name,
                                            folderName, chid, locked,
                                            ((Number) entry.getKey()).intValue()));
                                } catch (Exception channelError) { }
                            }
                        }
                    } else {
                        // Category 5 takes its snapshot from guideIndex, other categories from
                        // sportsFirst; each Gate lets the snapshot builder stop as soon as this
                        // load is stale. A null snapshot is reported as channels still updating.
                        EasyGuideIndex.Snapshot snap = cat == 5
                                ? guideIndex.get((Map<?, ?>) root, Folders.account(),
                                Folders.hidden(host, 0), SportsChannels.unlocked(),
                                System.currentTimeMillis(), new EasyGuidePicker.Gate() {
                            @Override public boolean active() {
                                return !disposed && token == generation;
                            }
                        }) : sportsFirst.get((Map<?, ?>) root, Folders.account(),
                                Folders.hidden(host, 0), SportsChannels.unlocked(),
                                System.currentTimeMillis(), new EasyGuidePicker.Gate() {
                            @Override public boolean active() {
                                return !disposed && token == generation;
                            }
                        });
                        if (snap == null) {
                            throw new IllegalStateException(
                                    "Los canales se están actualizando. "
                                            + "Pulsa RECARGAR CANALES.");
                        } else {
                            found.addAll(snap.sports(cat, new EasyGuidePicker.Gate() {
                                @Override public boolean active() {
                                    return !disposed && token == generation;
                                }
                            }));
                        }
                    }
                }

                // For films and series inside a folder, and only when EasyVod is enabled, the
                // folder's items are fetched; vodFetch is published so closeDialog or typing can
                // cancel it.
                if (cat == 5
                        && (search || selectedFolder != null) && EasyVod.enabled()) {
                    if (search && rawQuery.length() < 2) {
                        loadError = "Escribe al menos 2 letras para buscar también "
                                + "películas y series.";
                    } else {
                        EasyVod.Fetch fetch = new EasyVod.Fetch();
                        vodFetch = fetch;
                        EasyVod.Gate active = new EasyVod.Gate() {
                            @Override public boolean active() {
                                return !disposed && token == generation;
                            }
                        };
                        try {
                            String url = search
                                    ? EasyVod.authorize(EasyVod.endpoint("l") + "/"
                                    + Uri.encode(rawQuery)) : selectedFolder.url;
                            // Fills found with choices and vod with the beans that belong to films
                            // and series, tagged with the folder's id, name and lock state.
                            fetch.read(EasyHome.this.host, url, active, found, vod,
                                    search ? -20 : selectedFolder.id,
                                    search ? "" : selectedFolder.name,
                                    !search && selectedFolder.locked);
                        } catch (Exception vodError) {
                            // A fetch failure becomes a status message only if this load is still
                            // current, so a cancelled load does not overwrite newer text.
                            if (token == generation) loadError = "TV disponible. "
                                    + "No se pudo consultar cine y series. Pulsa BUSCAR "
                                    + "o RECARGAR para reintentar.";
                        }
                    }
                }
                // Folder results are sorted by EasyOrder. Keys are computed once per choice into
                // an identity map, so the comparator does not rebuild them on every comparison.
                if (search || selectedFolder != null) {
                    final IdentityHashMap<SportsChannels.Choice, EasyOrder.Key> keys =
                            new IdentityHashMap<>();
                    for (SportsChannels.Choice choice : found) {
                        keys.put(choice,
                                EasyOrder.key(cat, choice.name, choice.folder));
                    }
                    Collections.sort(found, new Comparator<SportsChannels.Choice>() {
                        @Override public int compare(SportsChannels.Choice left,
                                                     SportsChannels.Choice right) {
                            return EasyOrder.compare(keys.get(left), keys.get(right));
                        }
                    });
                }
            } catch (Exception error) {
                // Any failure in the steps above ends up as the status text instead of a crash;
                // found keeps whatever was added before the failure.
                loadError = error.getMessage();
            }
            final String finalError = loadError;
            host.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Re-checked on the UI thread, because the user may have navigated, changed
                    // category or closed the screen while the worker ran.
                    if (disposed || token != generation || dialog == null
                            || category != cat || !EasyGuard.alive(host)) return;
                    if (sportsLoading != null) sportsLoading.setVisibility(GONE);
                    list.setVisibility(VISIBLE);
                    // The previously selected choice is looked up in the new list with indexOf, so
                    // the selection follows the same item when it moved; otherwise the old index
                    // is kept and clamped below.
                    SportsChannels.Choice wanted = selected >= 0
                            && selected < choices.size()
                            ? choices.get(selected) : null;
                    completedLoadToken = token;
                    choices = found;
                    vodBeans = vod;
                    list.setAdapter(new ChannelAdapter());
                    if (wanted != null) {
                        int index = found.indexOf(wanted);
                        if (index >= 0) selected = index;
                    }
                    // Status priority: a playback failure notice, then a load error, then an
                    // empty-result message, then a count. For example, 12 channels in a sports
                    // category show "12 canales · Elige uno y pulsa OK".
                    status.setText(!playbackNotice.isEmpty() ? playbackNotice
                            : finalError != null ? finalError : found.isEmpty()
                                    ? search ? "No se han encontrado contenidos con ese nombre."
                                    : "No hay canales disponibles en este grupo. Pulsa RECARGAR CANALES." :
                                    found.size() + (cat == 5
                                            ? " películas y series"
                                            : " canales · Elige uno y pulsa OK"));
                    // Clamps the selection into range: selected 30 with 12 results becomes 11, and
                    // an empty list gives 0.
                    selected = Math.min(selected, Math.max(0, found.size() - 1));
                    list.setSelection(selected);
                    // The list takes focus only when it has items, and for searches only after an
                    // explicit submit, so typing keeps focus in the input.
                    if (!found.isEmpty() && (!search || searchSubmitted)) {
                        list.requestFocus();
                        searchSubmitted = false;
                    }
                    EasyPosition.restore(EasyHome.this);
                }
            });
        }
    });
}

/**
 * Opens the selected choice. VOD items open straight through EasyVod and keep the dialog. TV
 * channels set opening, close the dialog and open the channel 48 ms later; a failure resets the
 * flags and reopens the listing with a notice.
 */
void play() {
    // Ignores repeated clicks while a channel is opening and any selection outside choices.
    if (opening || selected < 0 || selected >= choices.size()) return;
    // Captured before anything closes, so returning to the list can restore this position.
    EasyPosition.capture(this);
    if (vodBeans.contains(choices.get(selected).bean)) {
        try {
            EasyVod.open(host, choices.get(selected));
        } catch (Exception error) {
            status.setText("No se puede abrir este contenido. Prueba otra opción.");
        }
        return;
    }
    opening = true;
    final SportsChannels.Choice chosen = choices.get(selected);
    EasyPlayback.begin(this);
    EasyChannelOpening.show(host);
    // Bumping generation here and again in closeDialog ensures any in-flight load is dropped
    // before the channel opens.
    generation++;
    closeDialog();
    // Open the channel shortly after the dialog has been closed.
    host.getWindow().getDecorView().postDelayed(new Runnable() {
        @Override public void run() {
            // opening may have been cleared in the meantime, for example by Back in key(), which
            // cancels the delayed open.
            if (disposed || !opening || !EasyGuard.alive(host)) return;
            try {
                Bridge.set(host, true);
                SportsChannels.open(host, chosen);
            } catch (Exception error) {
                EasyPlayback.cancel(host);
                returning = false;
                opening = false;
                playbackNotice =
                        "No se puede ver este canal. Elige otro de esta lista.";
                showListing();
            }
        }
    }, 48);
}

/**
 * Reads choices and vodBeans live rather than copying them, which is why every change of the list
 * installs a new adapter.
 */
final class ChannelAdapter extends BaseAdapter {
    @Override public int getCount() { return choices.size(); }
    @Override public Object getItem(int position) { return choices.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View convert, ViewGroup parent) {
        // Rows are recycled: the children are built only for a new row and are then addressed by
        // index, child 0 for the number and child 1 for the name and folder texts.
        LinearLayout row = convert instanceof LinearLayout
                ? (LinearLayout) convert : new LinearLayout(host);
        boolean created = !(convert instanceof LinearLayout);
        if (created) {
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(px(host, 12), px(host, 8), px(host, 48), px(host, 8));
            TextView number = text(host, "", 25, true);
            number.setTextColor(GOLD);
            number.setGravity(Gravity.CENTER);
            row.addView(number, new LayoutParams(px(host, 55), px(host, 58)));
            LinearLayout texts = new LinearLayout(host);
            texts.setOrientation(VERTICAL);
            LayoutParams pp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            pp.leftMargin = px(host, 10);
            row.addView(texts, pp);
            TextView name = text(host, "", 25, true);
            name.setMaxLines(2);
            texts.addView(name);
            TextView folder = text(host, "", 17, false);
            folder.setTextColor(0xFFC6D4E6);
            folder.setMaxLines(2);
            texts.addView(folder);
        }
        SportsChannels.Choice choice = choices.get(position);
        ((TextView) row.getChildAt(0)).setText(String.valueOf(position + 1));
        LinearLayout texts = (LinearLayout) row.getChildAt(1);
        ((TextView) texts.getChildAt(0)).setText(choice.name);
        // VOD items show the folder name alone; TV channels are labelled with a "TV · Carpeta:"
        // prefix.
        boolean video = vodBeans.contains(choice.bean);
        ((TextView) texts.getChildAt(1)).setText((video ? "" : "TV · Carpeta: ")
                + choice.folder);
        // Keeps rows at least 84 scaled units tall so short names still give an easy remote
        // target.
        row.setMinimumHeight(px(host, 84));
        return row;
    }
}
}
