/*
 * Builds the full-screen TV folder picker and loads the channels of a chosen folder, doing the
 * data work on EasyHome.SPORT_WORKER and applying results on the UI thread. folders turns the
 * groups map into a sorted folder list, and channels filters and sorts one group's channels into
 * Choice objects. open resets the TV state on home, builds the dialog and runs a reload that bumps
 * home.generation before loading. load looks up home.tvGroup in the groups map, passes it to
 * channels, and publishes the list to home's shared list. Both the picker and load discard a
 * result whose token no longer matches home.generation or whose screen is gone.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

final class EasyTVFolders {

    /**
     * One picker row, where id is the numeric group key and count is the size of its channnels
     * entry, or -1 when that entry is not a Collection.
     */
    static final class Folder {
        final int id;
        final String name;
        final int count;

        Folder(int id, String name, int count) {
            this.id = id;
            this.name = name;
            this.count = count;
        }
    }

    /**
     * Returns an empty list when groups is not a Map, and skips entries whose key is not a Number.
     * The loop runs over a HashMap copy, so changes to the source map after the copy is made do
     * not affect this pass.
     */
    static ArrayList<Folder> folders(Object groups, Set<String> hidden, boolean unlocked) throws Exception {
        ArrayList<Folder> out = new ArrayList<Folder>();
        if (!(groups instanceof Map)) return out;
        for (Map.Entry<?, ?> e : new HashMap<Object, Object>((Map<?, ?>) groups).entrySet()) {
            if (!(e.getKey() instanceof Number)) continue;
            // Hidden ids are compared as strings, so key 12 is hidden by the entry "12".
            if (hidden.contains(String.valueOf(e.getKey()))) continue;
            Object value = e.getValue();
            // A folder whose restrictedAccess is Boolean.TRUE is dropped unless unlocked is true.
            if (Boolean.TRUE.equals(SportsChannels.field(value, "restrictedAccess")) && !unlocked) continue;
            Object channels = SportsChannels.field(value, "channnels");
            int count = channels instanceof Collection ? ((Collection<?>) channels).size() : -1;
            // String.valueOf turns a missing name into the text "null" rather than failing.
            out.add(new Folder(((Number) e.getKey()).intValue(), String.valueOf(SportsChannels.field(value, "name")), count));
        }
        // HashMap iteration order is unspecified, so the natural sort on name is what gives the
        // picker a stable order.
        Collections.sort(out, new Comparator<Folder>() {
            @Override public int compare(Folder a, Folder b) {
                return EasyOrder.natural(a.name, b.name);
            }
        });
        return out;
    }

    /**
     * Returns an empty list for a restricted folder while locked, or when channnels is not
     * Iterable. gate is checked before each channel, and the partial list is returned once it goes
     * inactive.
     */
    static ArrayList<SportsChannels.Choice> channels(
            Object group,
            final int groupId,
            String groupName,
            boolean unlocked,
            EasyGuidePicker.Gate gate) throws Exception {
        ArrayList<SportsChannels.Choice> out = new ArrayList<SportsChannels.Choice>();
        final boolean folderLocked = Boolean.TRUE.equals(SportsChannels.field(group, "restrictedAccess"));
        if (folderLocked && !unlocked) return out;
        Object raw = SportsChannels.field(group, "channnels");
        if (!(raw instanceof Iterable<?>)) return out;
        // A Collection is iterated through an ArrayList copy, and any other Iterable is iterated
        // directly.
        Iterable<?> visitable = raw instanceof Collection<?>
                ? new ArrayList<Object>((Collection<?>) raw)
                : (Iterable<?>) raw;

        // Sort keys are computed once per channel and keyed by object identity, so each Choice
        // keeps its own key however Choice defines equals.
        final IdentityHashMap<SportsChannels.Choice, String> sortKeys =
                new IdentityHashMap<SportsChannels.Choice, String>();

        for (Object channel : visitable) {
            try {
                if (!gate.active()) return out;
                // A channel counts as adult if its folder is restricted, its level is at least 18,
                // or any tag reports restricted access. For example, level 16 with one restricted
                // tag becomes adult. A null level throws, and the catch below skips that channel.
                boolean adult = folderLocked || ((Number) SportsChannels.call(channel, "getLevel")).intValue() >= 18;
                Object tags = SportsChannels.call(channel, "getTags");
                if (tags instanceof Iterable<?>) {
                    for (Object tag : (Iterable<?>) tags) {
                        if (Boolean.TRUE.equals(SportsChannels.call(tag, "isRestrictedAccess"))) adult = true;
                    }
                }
                if (adult && !unlocked) continue;
                Object sources = SportsChannels.call(channel, "getSources");
                // Channels whose sources are not a non-empty List cannot be offered, so they are
                // skipped.
                if (!(sources instanceof List<?>) || ((List<?>) sources).isEmpty()) continue;

                String name = String.valueOf(SportsChannels.call(SportsChannels.call(channel, "getName"), "getInit"));
                int id = ((Number) SportsChannels.call(channel, "getChid")).intValue();
                SportsChannels.Choice choice =
                        new SportsChannels.Choice(channel, name, groupName, id, adult, groupId);
                out.add(choice);
                sortKeys.put(choice, EasyCategories.key(name));
            } catch (Exception ignored) {
                // Ignore one malformed channel and keep the rest of the folder usable.
            }
        }

        // The comparator throws CancellationException once the gate goes inactive, so a stale sort
        // stops partway. The exception is unchecked and leaves channels to its caller.
        Collections.sort(out, new Comparator<SportsChannels.Choice>() {
            @Override public int compare(SportsChannels.Choice a, SportsChannels.Choice b) {
                if (!gate.active()) throw new CancellationException();
                return EasyOrder.natural(sortKeys.get(a), sortKeys.get(b));
            }
        });
        return out;
    }

    /**
     * Closes any current dialog first and returns early if home is disposed or its host is not
     * alive. It then resets home to category 8 with no folder open, no search and no playback
     * notice.
     */
    static void open(final EasyHome home) {
        home.closeDialog();
        if (home.disposed || !EasyGuard.alive(home.host)) return;
        home.category = 8;
        home.tvGroup = -1;
        home.tvFolderOpen = false;
        home.vodFolder = null;
        home.searching = false;
        home.opening = false;
        home.playbackNotice = "";
        final Activity a = home.host;
        // The dialog is not cancelable, so the back key reaches the key listener below, which
        // leads to showMenu.
        final Dialog dialog = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        home.dialog = dialog;
        home.dialog.setCancelable(false);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(EasyHome.BG);
        root.setPadding(EasyHome.px(a, 20f), EasyHome.px(a, 20f), EasyHome.px(a, 20f), EasyHome.px(a, 20f));
        root.addView(EasyHome.text(a, "TV · ELIGE UNA CARPETA", 30, true));
        Button search = EasyHome.button(a, "BUSCAR CANAL DE TV", 22);
        root.addView(search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { home.showSearch(false); }
        });
        final TextView status = EasyHome.text(a, "Cargando carpetas de TV…", 18, false);
        root.addView(status);
        final ListView list = new ListView(a);
        list.setSelector(EasyHome.shape(a, true));
        // A zero height with weight 1 lets the list take all space between the header and the
        // bottom buttons.
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottom = new LinearLayout(a);
        Button refresh = EasyHome.button(a, "RECARGAR", 21);
        Button back = EasyHome.button(a, "‹ VOLVER", 21);
        bottom.addView(refresh, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bottom.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bottom);
        // Each run takes a new generation token, loads folders on the worker, and applies them
        // only while that token is still current.
        final Runnable reload = new Runnable() {
            @Override public void run() {
                // Bumping the generation discards results from any earlier load.
                final int token = ++home.generation;
                EasyHome.SPORT_WORKER.execute(new Runnable() {
                    @Override public void run() {
                        ArrayList<Folder> loaded;
                        // Any failure while reading groups or hidden ids becomes an empty list,
                        // which shows the retry message.
                        try {
                            loaded = EasyTVFolders.folders(
                                    SportsChannels.groups(),
                                    Folders.hidden(a, 0),
                                    SportsChannels.unlocked());
                        } catch (Exception exc) {
                            loaded = new ArrayList<Folder>();
                        }
                        final ArrayList<Folder> found = loaded;
                        a.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // Drops the result if home was disposed, a newer load started, or
                                // the dialog is no longer showing.
                                if (home.disposed || token != home.generation || !dialog.isShowing()) return;
                                status.setText(found.isEmpty()
                                        ? "Las carpetas todavía no están disponibles. Pulsa RECARGAR."
                                        : found.size() + " carpetas · Elige una para ver sus canales");
                                String[] names = new String[found.size()];
                                for (int i = 0; i < names.length; i++) names[i] = found.get(i).name;
                                list.setAdapter(new ArrayAdapter<String>(a,
                                        android.R.layout.simple_list_item_1, names) {
                                    @Override public View getView(
                                            int position, View convertView, ViewGroup parent) {
                                        TextView row = (TextView) super.getView(position, convertView, parent);
                                        row.setTextColor(EasyHome.WHITE);
                                        row.setTextSize(22);
                                        row.setMinHeight(EasyHome.px(a, 65f));
                                        int pad = EasyHome.px(a, 12f);
                                        row.setPadding(pad, pad, EasyHome.px(a, 48f), pad);
                                        return row;
                                    }
                                });
                                // The earlier selection is restored by folder id rather than
                                // position, because the sorted list can change between loads.
                                // tvFolderTop restores its pixel offset.
                                for (int index = 0; index < found.size(); index++) {
                                    if (found.get(index).id == home.tvFolderSelection) {
                                        list.setSelectionFromTop(index, home.tvFolderTop);
                                        break;
                                    }
                                }
                                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override public void onItemClick(
                                            AdapterView<?> parent, View view, int position, long id) {
                                        Folder folder = found.get(position);
                                        home.tvFolderSelection = folder.id;
                                        // The row's top offset is saved so that reopening the
                                        // picker scrolls this folder back to the same place.
                                        home.tvFolderTop = view.getTop();
                                        home.tvGroup = folder.id;
                                        home.tvFolderOpen = true;
                                        home.tvFolderName = folder.name;
                                        // A new folder starts its channel list at the first row.
                                        home.selected = 0;
                                        home.showChannels();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        };
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { reload.run(); }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { home.showMenu(); }
        });
        home.dialog.setContentView(root);
        home.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface d, int key, KeyEvent event) {
                // The back key is consumed on both down and up, but showMenu runs only on
                // ACTION_UP, so one press acts once.
                if (key == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) home.showMenu();
                    return true;
                }
                return false;
            }
        });
        // Loading starts only if EasyGuard.show reports the dialog shown, and
        // SportsChannels.ensure runs before the first reload.
        if (EasyGuard.show(a, home.dialog)) {
            SportsChannels.ensure(a);
            reload.run();
        }
    }

    /**
     * The group id and folder name are read before the worker starts, so later changes to those
     * fields on home do not affect this load. The caller supplies the token that this load must
     * match.
     */
    static void load(final EasyHome home, final int token) {
        final int group = home.tvGroup;
        final String folderName = home.tvFolderName;
        home.status.setText("Cargando canales de esta carpeta…");
        EasyHome.SPORT_WORKER.execute(new Runnable() {
            @Override public void run() {
                ArrayList<SportsChannels.Choice> loaded;
                String error = null;
                try {
                    // A folder hidden since it was opened yields its message as the status text
                    // instead of a list.
                    if (Folders.hidden(home.host, 0).contains(String.valueOf(group))) {
                        throw new IllegalStateException("Esta carpeta está oculta.");
                    }
                    Object groups = SportsChannels.groups();
                    Object selected = null;
                    if (groups instanceof Map) {
                        // Keys are matched by intValue, so a key of any Number type matches. For
                        // example, a Long 7 matches group 7.
                        for (Map.Entry<?, ?> candidate : ((Map<?, ?>) groups).entrySet()) {
                            if (candidate.getKey() instanceof Number
                                    && ((Number) candidate.getKey()).intValue() == group) {
                                selected = candidate.getValue();
                                break;
                            }
                        }
                    }
                    if (selected == null) {
                        throw new IllegalStateException("La carpeta todavía no está disponible. Pulsa RECARGAR.");
                    }
                    loaded = channels(selected, group, folderName,
                            SportsChannels.unlocked(),
                            new EasyGuidePicker.Gate() {
                                @Override public boolean active() {
                                    return !home.disposed && token == home.generation;
                                }
                            });
                } catch (Exception exc) {
                    loaded = new ArrayList<SportsChannels.Choice>();
                    error = exc.getMessage();
                }
                final ArrayList<SportsChannels.Choice> found = loaded;
                final String failure = error;
                home.host.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Besides the token check, this only needs a dialog to exist, not to be
                        // showing.
                        if (home.disposed || token != home.generation || home.dialog == null) return;
                        home.choices = found;
                        // Each load starts with a fresh identity-based set.
                        home.vodBeans = Collections.newSetFromMap(
                                new IdentityHashMap<>());
                        home.list.setAdapter(home.new ChannelAdapter());
                        // Clamps the selection into the new list. For example, 10 with four
                        // channels becomes 3, and an empty list gives 0.
                        home.selected = Math.min(home.selected, Math.max(0, found.size() - 1));
                        home.list.setSelection(home.selected);
                        // A playback notice takes priority over an error, and an error takes
                        // priority over the channel count.
                        home.status.setText(!home.playbackNotice.isEmpty()
                                ? home.playbackNotice
                                : failure != null
                                ? failure
                                : found.size() + " canales de esta carpeta · Elige uno y pulsa OK");
                        if (!found.isEmpty()) home.list.requestFocus();
                        EasyPosition.restore(home);
                    }
                });
            }
        });
    }
}
