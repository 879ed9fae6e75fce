/*
 * Builds the movies-and-series catalogue screens by reading the host client's live state through
 * reflection: the VoD service flag, the loaded groups with their items, and the client's static
 * URL helpers. folders turns those groups into a naturally sorted list of categories, filtered by
 * the type 1 and type 2 hidden-id sets and by the restricted-access unlock. showFolders shows that
 * list in a full-screen dialog and stores the chosen Folder on the home screen. Fetch.read
 * downloads a category's JSON array and checks each bean against an Access snapshot of the same
 * filters before adding deduplicated choices. open replays the client's own click handling for one
 * chosen title.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** CINE Y SERIES. Categorías y filtros de acceso del catálogo VoD, leídos por reflexión del cliente. */
public final class EasyVod {

    /**
     * One category entry. id is the item id, used for hidden-item checks and for remembering the
     * list position; url is where its titles are fetched; locked is true when the item or its
     * group is restricted.
     */
    static final class Folder {
        final int id;
        final String name;
        final String url;
        final boolean locked;
        Folder(int id, String name, String url, boolean locked) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.locked = locked;
        }
    }

    /**
     * Checked before the request and between streamed beans, so a fetch stops as soon as the
     * caller reports that its result is no longer wanted.
     */
    interface Gate { boolean active(); }

    /**
     * Reads a public static field of a class looked up by name; a missing class or field surfaces
     * as an exception to the caller.
     */
    static Object global(String owner, String field) throws Exception {
        return Class.forName(owner).getField(field).get(null);
    }

    /**
     * getField only sees public fields, including inherited ones, so a non-public field makes this
     * throw.
     */
    static Object field(Object bean, String field) throws Exception {
        return bean.getClass().getField(field).get(bean);
    }

    static Object call(Object bean, String method) throws Exception {
        return bean.getClass().getMethod(method).invoke(bean);
    }

    /**
     * The display text is nested: getName returns an object whose getInit gives the string, and
     * String.valueOf turns a null into "null".
     */
    static String name(Object bean) throws Exception {
        return String.valueOf(call(call(bean, "getName"), "getInit"));
    }

    /**
     * Assumes the getter returns a Number; a null result throws on intValue.
     */
    static int number(Object bean, String method) throws Exception {
        return ((Number) call(bean, method)).intValue();
    }

    /**
     * Every VoD check starts from this service object, which hangs off a static holder.
     */
    static Object service() throws Exception {
        return field(global("v5.k", "d"), "service");
    }

    /**
     * Any reflection failure, or a flag that is null or false, counts as VoD disabled, so callers
     * see no catalogue instead of an error.
     */
    static boolean enabled() {
        try {
            return Boolean.TRUE.equals(field(service(), "enabledVoD"));
        } catch (Exception failed) {
            return false;
        }
    }

    /**
     * Looks up a constant by name on the nested endpoint type and passes it to the client's static
     * lookup, returning the result as text.
     */
    static String endpoint(String result) throws Exception {
        Class<?> endpoints = Class.forName("v5.k$c");
        Object value = endpoints.getField(result).get(null);
        return String.valueOf(Class.forName("v5.k").getMethod("e", endpoints).invoke(null, value));
    }

    /**
     * Passes a URL through the client's static helper and returns the helper's string unchanged.
     */
    static String authorize(String url) throws Exception {
        return (String) Class.forName("v5.k").getMethod("b", String.class).invoke(null, url);
    }

    /**
     * Walks each group and each item in it. Hidden groups and hidden items are skipped, and a
     * locked item, locked by its own flag or by its group's, is dropped while the restricted lock
     * is closed. Returns an empty list, never null, when VoD is off or the groups are not
     * iterable.
     */
    static ArrayList<Folder> folders(Context host) throws Exception {
        ArrayList<Folder> out = new ArrayList<Folder>();
        if (!enabled()) return out;
        Object source = global("v5.o", "g");
        if (!(source instanceof Iterable)) return out;
        Set<String> hiddenFolders = Folders.hidden(host, 1);
        Set<String> hiddenItems = Folders.hidden(host, 2);
        for (Object group : (Iterable<?>) source) {
            int id = ((Number) field(group, "group_id")).intValue();
            // Ids are compared as strings because the hidden sets hold text ids.
            if (hiddenFolders.contains(String.valueOf(id))) continue;
            boolean folderLocked = Boolean.TRUE.equals(field(group, "restrictedAccess"));
            Object list = field(group, "items");
            if (!(list instanceof Iterable)) continue;
            for (Object item : (Iterable<?>) list) {
                int vodId = number(item, "getId");
                if (hiddenItems.contains(String.valueOf(vodId))) continue;
                boolean locked = folderLocked || Boolean.TRUE.equals(call(item, "isRestrictedAccess"));
                if (locked && !SportsChannels.unlocked()) continue;
                Object rawUrl = field(item, "url");
                String url = rawUrl instanceof String ? (String) rawUrl : "";
                // An item without a string url gets one built from endpoint "m": id 42 gives the
                // base plus "/42", which is then passed through authorize.
                if (url.isEmpty()) url = authorize(endpoint("m") + "/" + vodId);
                out.add(new Folder(vodId, name(item), url, locked));
            }
        }
        // Sorting after filtering keeps the list order independent of group order; equal names
        // keep their relative order because Collections.sort is stable.
        Collections.sort(out, new Comparator<Folder>() {
            public int compare(Folder a, Folder b) { return EasyOrder.natural(a.name, b.name); }
        });
        return out;
    }

    /** Un título con etiquetas es visible si alguna etiqueta lo es; sin etiquetas, solo si no hay nada oculto. */
    static boolean allowed(Context host, Object bean) throws Exception {
        // Titles at level 18 or above are refused while locked, before any tag is examined.
        int level = number(bean, "getLevel");
        if (level >= 18 && !SportsChannels.unlocked()) return false;
        Set<String> hiddenFolders = Folders.hidden(host, 1);
        Set<String> hiddenItems = Folders.hidden(host, 2);
        boolean visible = false;
        boolean tagged = false;
        Object tags = call(bean, "getTags");
        if (tags instanceof Iterable) {
            // For each tag id, every group is rescanned for items with that id. An item inside a
            // hidden group counts as hidden, and a restricted group rejects the whole title while
            // locked. So one restricted tag vetoes the title even when other tags are visible.
            // With tags 3 and 7, where 3 sits in a hidden group and 7 is free, the result is
            // visible.
            for (Object tag : (Iterable<?>) tags) {
                tagged = true;
                int id = number(tag, "getId");
                boolean itemHidden = hiddenItems.contains(String.valueOf(id));
                Object source = global("v5.o", "g");
                if (source instanceof Iterable) {
                    for (Object group : (Iterable<?>) source) {
                        Object items = field(group, "items");
                        if (!(items instanceof Iterable)) continue;
                        for (Object item : (Iterable<?>) items) {
                            if (number(item, "getId") != id) continue;
                            if (hiddenFolders.contains(String.valueOf(field(group, "group_id")))) {
                                itemHidden = true;
                            }
                            if (Boolean.TRUE.equals(field(group, "restrictedAccess")) && !SportsChannels.unlocked()) {
                                return false;
                            }
                        }
                    }
                }
                if (Boolean.TRUE.equals(call(tag, "isRestrictedAccess")) && !SportsChannels.unlocked()) return false;
                if (!itemHidden) visible = true;
            }
        }
        // An untagged title has nothing to check against, so it is shown only when no folder and
        // no item is hidden.
        if (tagged) return visible;
        return hiddenFolders.isEmpty() && hiddenItems.isEmpty();
    }

    /**
     * A title with at least one season is a series and anything else, zero included, is a film; a
     * failing getter falls back to the generic section label.
     */
    static String label(Object bean) {
        try { return number(bean, "getSeasons") > 0 ? "SERIE" : "PELÍCULA"; }
        catch (Exception failed) { return "CINE Y SERIES"; }
    }

    /**
     * Refuses with an IllegalStateException carrying a user message when VoD is off or the title
     * is filtered. Otherwise it builds the client's adapter around a one-element list holding the
     * chosen bean with its group id, builds the client's click listener with a null callback and
     * an empty string, and fires it with a null view so the client's own playback path runs.
     */
    static void open(Activity host, SportsChannels.Choice selected) throws Exception {
        if (!enabled() || !allowed(host, selected.bean)) {
            throw new IllegalStateException("Este contenido no está disponible en tus carpetas visibles.");
        }
        Class<?> adapterClass = Class.forName("u5.w");
        Class<?> callbackClass = Class.forName("u5.w$b");
        Class<?> beanClass = Class.forName("org.bitspark.android.beans.ChannelBean");
        Object adapter = adapterClass.getConstructor(List.class, Context.class, int.class)
                .newInstance(Collections.singletonList(selected.bean), host, selected.groupId);
        View.OnClickListener listener = (View.OnClickListener) Class.forName("u5.v")
                .getConstructor(adapterClass, callbackClass, String.class, beanClass)
                .newInstance(adapter, null, "", selected.bean);
        listener.onClick(null);
    }

    /**
     * Snapshot of the filters behind EasyVod.allowed, built once per response so each streamed
     * bean is checked with map lookups instead of a rescan of every group. The hidden sets are
     * copied into new HashSets at construction.
     */
    static final class Access {
        final Set<String> hiddenFolders;
        final Set<String> hiddenItems;
        /**
         * Item id mapped to the OR of the flags of every group that contains it.
         */
        final Map<Integer, Integer> tags = new HashMap<Integer, Integer>();
        Access(Context host) throws Exception {
            hiddenFolders = new HashSet<String>(Folders.hidden(host, 1));
            hiddenItems = new HashSet<String>(Folders.hidden(host, 2));
            Object source = global("v5.o", "g");
            if (!(source instanceof Iterable)) return;
            for (Object group : (Iterable<?>) source) {
                // 1: carpeta oculta, 2: carpeta con acceso restringido
                int flags = hiddenFolders.contains(String.valueOf(field(group, "group_id"))) ? 1 : 0;
                if (Boolean.TRUE.equals(field(group, "restrictedAccess"))) flags |= 2;
                Object items = field(group, "items");
                if (!(items instanceof Iterable)) continue;
                for (Object item : (Iterable<?>) items) {
                    int id = number(item, "getId");
                    Integer old = tags.get(id);
                    // Flags accumulate across groups: an id found in a hidden group and in a
                    // restricted group ends with 3, and one hidden group is enough to mark it
                    // hidden, matching the static check.
                    tags.put(id, (old == null ? 0 : old) | flags);
                }
            }
        }
        /**
         * Gives the same answer as the static allowed, using the precomputed flags; the unlock
         * state is read once per bean.
         */
        boolean allowed(Object bean) throws Exception {
            boolean unlocked = SportsChannels.unlocked();
            if (number(bean, "getLevel") >= 18 && !unlocked) return false;
            boolean tagged = false, visible = false;
            Object list = call(bean, "getTags");
            if (list instanceof Iterable) {
                for (Object tag : (Iterable<?>) list) {
                    tagged = true;
                    int id = number(tag, "getId");
                    Integer raw = tags.get(id);
                    int flags = raw == null ? 0 : raw;
                    // A restricted group (flag 2) or a restricted tag rejects the title while
                    // locked.
                    if ((flags & 2) != 0 || Boolean.TRUE.equals(call(tag, "isRestrictedAccess"))) {
                        if (!unlocked) return false;
                    }
                    // A tag makes the title visible only when it is in no hidden group and its own
                    // id is not hidden.
                    if ((flags & 1) == 0 && !hiddenItems.contains(String.valueOf(id))) visible = true;
                }
            }
            if (tagged) return visible;
            return hiddenFolders.isEmpty() && hiddenItems.isEmpty();
        }
    }

    /**
     * One cancellable download. cancel may run on another thread, hence the volatile fields, and
     * it also aborts the HTTP call if one is in flight.
     */
    static final class Fetch {
        volatile boolean cancelled;
        volatile Object networkCall;
        void cancel() {
            cancelled = true;
            // Errors while cancelling are swallowed; cancelled stays true, so read stops at its
            // next check.
            try { if (networkCall != null) Class.forName("okhttp3.Call").getMethod("cancel").invoke(networkCall); }
            catch (Exception ignored) {}
        }
        /**
         * execute blocks until the server answers, so this must run off the main thread. Results
         * are appended to out and vodBeans as they stream in, and a cancellation keeps whatever
         * was already added.
         */
        void read(Context host, String url, Gate gate,
                  ArrayList<SportsChannels.Choice> out, Set<Object> vodBeans,
                  int group, String folderName, boolean locked) throws Exception {
            if (cancelled || !gate.active()) return;
            Object request = Class.forName("com.lzy.okgo.OkGo").getMethod("get", String.class).invoke(null, url);
            Class<?> requestClass = Class.forName("com.lzy.okgo.request.base.Request");
            requestClass.getMethod("headers", String.class, String.class)
                    .invoke(request, "User-Agent", String.valueOf(global("org.bitspark.android.b", "m")));
            Object client = Class.forName("com.lzy.okgo.OkGo").getMethod("getInstance").invoke(null);
            // newBuilder copies the shared client so the 15-second connect and read timeouts apply
            // only to this request.
            client = call(call(client, "getOkHttpClient"), "newBuilder");
            Class<?> builderClass = Class.forName("okhttp3.OkHttpClient$Builder");
            for (String setter : new String[] {"connectTimeout", "readTimeout"}) {
                builderClass.getMethod(setter, long.class, TimeUnit.class)
                        .invoke(client, 15L, TimeUnit.SECONDS);
            }
            requestClass.getMethod("client", Class.forName("okhttp3.OkHttpClient"))
                    .invoke(request, call(client, "build"));
            // The raw call is stored before executing so that cancel can abort it; the check right
            // after covers a cancel that arrived while it was being built.
            networkCall = requestClass.getMethod("getRawCall").invoke(request);
            if (cancelled || !gate.active()) { cancel(); return; }
            Object response = Class.forName("okhttp3.Call").getMethod("execute").invoke(networkCall);
            Class<?> responseClass = Class.forName("okhttp3.Response");
            Object body = responseClass.getMethod("body").invoke(response);
            // The finally block closes the body and clears networkCall on every exit, including
            // the early returns on cancellation.
            try {
                if (!Boolean.TRUE.equals(responseClass.getMethod("isSuccessful").invoke(response))) {
                    throw new IOException("El catálogo de cine y series no responde. Pulsa RECARGAR.");
                }
                if (body == null) throw new IOException("El catálogo está vacío.");
                Reader stream = (Reader)
                        Class.forName("okhttp3.ResponseBody").getMethod("charStream").invoke(body);
                Class<?> readerClass = Class.forName("com.alibaba.fastjson.JSONReader");
                Class<?> beanClass = Class.forName("org.bitspark.android.beans.ChannelBean");
                Object reader = readerClass.getConstructor(Reader.class).newInstance(stream);
                // The array is streamed element by element, so the whole catalogue is never parsed
                // at once.
                readerClass.getMethod("startArray").invoke(reader);
                Access access = new Access(host);
                Set<String> repeated = new HashSet<String>();
                while (Boolean.TRUE.equals(readerClass.getMethod("hasNext").invoke(reader))) {
                    if (cancelled || !gate.active()) { cancel(); return; }
                    Object bean = readerClass.getMethod("readObject", Class.class).invoke(reader, beanClass);
                    try {
                        // Per-bean failures are swallowed so one malformed entry does not abort
                        // the list; locked folders yield nothing while the restricted lock is
                        // closed.
                        if (bean == null || (locked && !SportsChannels.unlocked()) || !access.allowed(bean)) continue;
                        Object sources = call(bean, "getSources");
                        if (!(sources instanceof List) || ((List<?>) sources).isEmpty()) continue;
                        int remoteId = number(bean, "getChid");
                        String title = name(bean);
                        // The key combines id and title, so for example id 812 appears twice only
                        // if the two entries carry different titles.
                        String dedupe = String.valueOf(remoteId) + "|" + title;
                        if (!repeated.add(dedupe)) continue;
                        // folderName must not be null. For example, "HD" gives "SERIE · HD",
                        // and an empty folderName gives just "SERIE".
                        String folder = label(bean) + (folderName.isEmpty() ? "" : " · " + folderName);
                        out.add(new SportsChannels.Choice(bean, title, folder, remoteId, false, group));
                        vodBeans.add(bean);
                    } catch (Exception ignored) {}
                }
                readerClass.getMethod("endArray").invoke(reader);
            } finally {
                if (body != null) Class.forName("okhttp3.ResponseBody").getMethod("close").invoke(body);
                networkCall = null;
            }
        }
    }

    /** Muestra las categorías de cine y series en una pantalla propia, con scroll y orden natural. */
    static void showFolders(final EasyHome home) {
        // Closes any dialog already open so only one is shown, and stops if the host activity is
        // no longer alive. Category 5 marks this screen on the home state.
        home.closeDialog();
        if (!EasyGuard.alive(home.host)) return;
        home.searching = false;
        home.category = 5;
        final Activity host = home.host;
        // Stored on home so a later closeDialog can dismiss it.
        final Dialog dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        home.dialog = dialog;
        LinearLayout page = new LinearLayout(host);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(EasyHome.BG);
        int pad = EasyHome.px(host, 20);
        page.setPadding(pad, pad, pad, pad);

        Button back = EasyHome.button(host, "‹ MENÚ", 21);
        page.addView(back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { home.showMenu(); }
        });
        page.addView(EasyHome.text(host, "PELÍCULAS Y SERIES · CATEGORÍAS", 30, true));
        final TextView status = EasyHome.text(host, "Cargando categorías…", 18, false);
        page.addView(status);
        final ListView list = new ListView(host);
        list.setSelector(EasyHome.shape(host, true));
        // Zero height with weight 1 gives the list the remaining space and keeps the buttons below
        // it on screen.
        page.addView(list,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Runs on the calling thread, first once the dialog is shown and then on each RECARGAR
        // press, rebuilding the adapter from a fresh folders call.
        final Runnable reload = new Runnable() {
            public void run() {
                try {
                    final ArrayList<Folder> folders = folders(host);
                    String[] labels = new String[folders.size()];
                    for (int index = 0; index < labels.length; index++) labels[index] = folders.get(index).name;
                    list.setAdapter(new ArrayAdapter<String>(host,
                            android.R.layout.simple_list_item_1, labels) {
                        public View getView(int position, View reused, ViewGroup parent) {
                            TextView text = (TextView) super.getView(position, reused, parent);
                            text.setTextColor(EasyHome.WHITE);
                            text.setTextSize(22);
                            text.setMinHeight(EasyHome.px(host, 64));
                            text.setPadding(EasyHome.px(host, 14), EasyHome.px(host, 8),
                                    EasyHome.px(host, 48), EasyHome.px(host, 8));
                            return text;
                        }
                    });
                    // Restores the previous position: the remembered folder id is scrolled to its
                    // saved top offset.
                    for (int index = 0; index < folders.size(); index++) {
                        if (folders.get(index).id == home.vodCategorySelection) {
                            list.setSelectionFromTop(index, home.vodCategoryTop);
                            break;
                        }
                    }
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
                            // folders is the same list that built the adapter in this reload, so
                            // positions match.
                            Folder folder = folders.get(position);
                            home.vodCategorySelection = folder.id;
                            home.vodCategoryTop = view.getTop();
                            home.vodFolder = folder;
                            home.showChannels();
                        }
                    });
                    status.setText(folders.isEmpty()
                            ? "No hay categorías disponibles. Espera y pulsa RECARGAR."
                            : "Elige una categoría para cargar sus títulos o utiliza BUSCAR.");
                } catch (Exception error) {
                    status.setText("No se pueden cargar las categorías. Pulsa RECARGAR.");
                }
            }
        };
        Button search = EasyHome.button(host, "BUSCAR PELÍCULA O SERIE", 22);
        page.addView(search);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { home.showSearch(false); }
        });
        Button refresh = EasyHome.button(host, "RECARGAR", 20);
        Button close = EasyHome.button(host, "‹ VOLVER", 20);
        LinearLayout actions = new LinearLayout(host);
        actions.addView(refresh,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(close,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        page.addView(actions);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { home.vodFolder = null; home.showMenu(); }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { reload.run(); }
        });
        dialog.setContentView(page);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int key, KeyEvent event) {
                // Back is consumed on both press and release but acts only on release, so one
                // press calls showMenu once.
                if (key != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) home.showMenu();
                return true;
            }
        });
        // Loads only when EasyGuard.show reports the dialog as shown.
        if (EasyGuard.show(host, dialog)) reload.run();
    }

}
