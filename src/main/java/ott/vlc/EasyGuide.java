/*
 * Shows a full-screen sports schedule: a JSON feed of events is downloaded on one shared
 * background thread, checked, cached on disk and then listed for a chosen Madrid-time day, with
 * one button for each channel that carries an event. Pressing a channel opens a second dialog that
 * searches the user's loaded channel groups through a shared index on a separate low-priority
 * thread, and picking a result closes both dialogs and starts playback. Two counters,
 * loadGeneration for feed loads and generation for channel lookups, are raised by each new request
 * and by destroy, so a background result that arrives after it has been superseded is dropped on
 * the UI thread. A one-minute timer reloads the feed once five minutes have passed and jumps to
 * the new day after Madrid midnight. On close, the scroll position and the selected day are copied
 * into the shared home object, so a reopened guide resumes where it was.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EasyGuide {
    /**
     * The feed address can be overridden through the system property ott.facil.feed, and the
     * built-in address is used when that property is absent.
     */
    static final String FEED = System.getProperty("ott.facil.feed", "https://guide.example/assets/schedule-editions.json");
    final EasyHome home;
    final Activity host;
    Dialog dialog;
    TextView heading;
    TextView status;
    /**
     * Day whose events are listed, as yyyy-MM-dd; render shows only events whose date string
     * equals it exactly.
     */
    String selectedDay;
    /**
     * Madrid date seen by the last tick; when day() stops matching it, midnight has passed and the
     * guide moves to the new day.
     */
    String observedDay;
    /**
     * The secondary dialog on screen, either the day chooser or the channel chooser; destroy
     * dismisses it so it cannot outlive the guide.
     */
    Dialog picker;
    ListView eventsList;
    /**
     * Outcome of the last completed load, kept so that HOY and the day chooser can re-render
     * without losing the saved-copy and warning notes.
     */
    boolean cachedData;
    String loadWarning = "";
    final Handler handler = new Handler();
    /**
     * Raw updated_at value from the feed; an empty string makes render show that no update is
     * available.
     */
    String updated = "";
    ArrayList<Event> events = new ArrayList<>();
    /**
     * Future dates taken from the feed's days array; a TreeSet of fixed-width ISO strings keeps
     * them in calendar order.
     */
    TreeSet<String> days = new TreeSet<>();
    Runnable searchJob;
    long lastLoad;
    /**
     * Raised by each lookup, each keystroke, each dismissal of the channel dialog and by destroy;
     * a lookup applies its result only if the value is still the one it captured.
     */
    volatile int generation;
    /**
     * Raised by each load and by destroy; a load's UI callback is ignored unless it still matches.
     */
    volatile int loadGeneration;
    volatile boolean closed;
    /**
     * One static thread shared by every guide instance, so feed downloads run one after another
     * and never overlap.
     */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Single daemon thread shared by index warm-up and channel lookups, so a lookup waits behind
     * any warm-up already queued. Each job starts at background priority, and prepare raises it
     * for a while.
     */
    static final ExecutorService LOOKUP = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(final Runnable job) {
            Thread thread = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        // A failure to change the priority is ignored so the job still runs.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Exception ignored) {
                    }
                    job.run();
                }
            }, "ott-guide-index");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Runs every minute while the guide is showing. When the Madrid date changes, it selects the
     * new day, resets the saved scroll and reloads; otherwise it reloads only once 300000 ms (five
     * minutes) have passed since lastLoad.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed || !dialog.isShowing()) return;
            String today = day();
            if (!observedDay.equals(today)) {
                observedDay = today;
                selectedDay = today;
                home.guideScroll = 0;
                home.guideScrollTop = 0;
                load();
            } else if (System.currentTimeMillis() - lastLoad >= 300000L) {
                load();
            }
            // Reposted only on this path; the early return above stops the cycle once the guide
            // closes or is hidden.
            handler.postDelayed(this, 60000L);
        }
    };

    /**
     * Restores the day from home.guideDay only when it is well formed and not before today.
     * Fixed-width ISO dates compare as strings in calendar order, so a saved past day falls back
     * to today.
     */
    EasyGuide(EasyHome home) {
        this.home = home;
        host = home.host;
        observedDay = day();
        selectedDay = home.guideDay.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                && home.guideDay.compareTo(observedDay) >= 0 ? home.guideDay : observedDay;
    }

    /**
     * Current calendar date in Madrid as yyyy-MM-dd, whatever time zone the device uses.
     */
    static String day() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        return format.format(new Date());
    }

    /**
     * Turns a yyyy-MM-dd string into a Spanish label with weekday, day number and month name, read
     * as a Madrid date; any input that cannot be parsed is returned unchanged.
     */
    static String dateLabel(String value) {
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            input.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
            SimpleDateFormat output = new SimpleDateFormat("EEEE d MMMM", new Locale("es", "ES"));
            output.setTimeZone(input.getTimeZone());
            return output.format(input.parse(value));
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Reads the first 19 characters of an ISO timestamp as UTC and prints them as dd/MM HH:mm in
     * Madrid time, so any fraction or offset after the seconds is not read. Input shorter than 19
     * characters throws inside substring, and the fallback text is returned instead.
     */
    static String stampLabel(String value) {
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat madrid = new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT);
            madrid.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
            return madrid.format(utc.parse(value.substring(0, 19)));
        } catch (Exception ignored) {
            return "sin fecha confirmada";
        }
    }

    // Warms the channel index in the background once the channel groups are
    // loaded and the existing index is not ready.
    static void prepare(final EasyHome home) {
        try {
            // Called from show and from ACTUALIZAR; when the groups are not loaded yet it returns
            // quietly and a later call tries again.
            if (home == null || home.disposed) return;
            final Object rawGroups = SportsChannels.groups();
            if (!(rawGroups instanceof Map) || ((Map<?, ?>) rawGroups).isEmpty()) return;
            final String account = Folders.account();
            final Set<String> hidden = Folders.hidden(home.host, 0);
            final boolean unlocked = SportsChannels.unlocked();
            // Skips the work only when both guideIndex and sportsFirst report ready for the same
            // groups, account, hidden folders, unlocked flag and current time.
            if (home.guideIndex.ready(rawGroups, account, hidden, unlocked, System.currentTimeMillis())
                    && home.sportsFirst.ready(rawGroups, account, hidden, unlocked, System.currentTimeMillis())) return;
            // Submits work only when queue() returns true; every job that is submitted calls
            // finished() in its finally block, so the two calls always come in pairs.
            if (!home.guideIndex.queue()) return;
            LOOKUP.execute(new Runnable() {
                @Override public void run() {
                    try {
                        try {
                            // The sports-first data is built at default priority before the full
                            // index, which is built back at background priority.
                            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                        } catch (Exception ignored) {
                        }
                        EasyGuidePicker.Gate gate = new EasyGuidePicker.Gate() {
                            @Override public boolean active() { return !home.disposed; }
                        };
                        // A null result, for example after the home is disposed, ends the job
                        // without building the full index, but the finally block still runs.
                        if (home.sportsFirst.get((Map) rawGroups,
                                account, hidden, unlocked, System.currentTimeMillis(), gate) == null) return;
                        try {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Exception ignored) {
                        }
                        EasyGuideIndex.Snapshot snapshot = home.guideIndex.get(
                            (Map) rawGroups, account, hidden, unlocked,
                            System.currentTimeMillis(), gate);
                        if (snapshot != null) {
                            // Fills the per-sport results for each category in turn and stops as
                            // soon as the home is disposed.
                            for (int sport : EasySportsFirst.CATEGORIES) {
                                if (!gate.active()) break;
                                snapshot.sports(sport, gate);
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        try {
                            // The priority is reset because the LOOKUP thread is reused by later
                            // jobs that expect background priority.
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Exception ignored) {
                        }
                        home.guideIndex.finished();
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Also used to rebuild the guide after a failed channel open. It closes the current dialog,
     * stops if the host is no longer alive, then sets category 7 and clears the searching, opening
     * and returning flags before building a new guide.
     */
    static void open(EasyHome home) {
        home.closeDialog();
        if (!EasyGuard.alive(home.host)) return;
        home.category = 7;
        home.searching = false;
        home.opening = false;
        home.returning = false;
        new EasyGuide(home).show();
    }

    void show() {
        dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Registered in home so that home.closeDialog can close the guide, as the channel click
        // does.
        home.dialog = dialog;
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(EasyHome.BG);
        int padding = EasyHome.px(host, 12);
        root.setPadding(padding, padding, padding, padding);
        LinearLayout top = new LinearLayout(host);
        Button menu = EasyHome.button(host, "‹ MENÚ", 18);
        Button today = EasyHome.button(host, "HOY", 18);
        Button days = EasyHome.button(host, "OTROS DÍAS", 18);
        Button refresh = EasyHome.button(host, "ACTUALIZAR", 18);
        // Gives the four top buttons weight 1 and zero width, so they share the row equally.
        for (Button button : new Button[]{menu, today, days, refresh}) {
            top.addView(button, new LinearLayout.LayoutParams(0, EasyHome.px(host, 46), 1));
        }
        root.addView(top);
        heading = EasyHome.text(host, "GUÍA DEPORTIVA · " + dateLabel(selectedDay), 26, true);
        root.addView(heading);
        status = EasyHome.text(host, "Cargando eventos…", 17, false);
        root.addView(status);
        eventsList = new ListView(host);
        // Lets the channel buttons inside each card take focus instead of the row taking it.
        eventsList.setItemsCanFocus(true);
        eventsList.setSelector(EasyHome.shape(host, true));
        eventsList.setDividerHeight(EasyHome.px(host, 9));
        root.addView(eventsList, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(EasyHome.text(host,
                "Fuente: MARCA · Horarios de España peninsular · Pulsa un canal para ver sus opciones",
                16, false));
        menu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { home.showMenu(); }
        });
        // HOY re-renders the events already loaded, without any network request.
        today.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                selectedDay = day();
                home.guideScroll = 0;
                home.guideScrollTop = 0;
                render(cachedData, loadWarning);
            }
        });
        days.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { chooseDay(); }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // ACTUALIZAR also rebuilds the channel index.
                home.guideIndex.clear();
                EasyGuide.prepare(home);
                // Runs after prepare, so the index warm-up and the feed download go to their two
                // separate threads.
                EasyGuide.this.load();
            }
        });
        dialog.setContentView(root);
        // The dialog cannot be cancelled; Back is handled by the key listener instead, which
        // consumes both key-down and key-up and opens the menu only on key-up.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog,
                    int code, KeyEvent event) {
                if (code == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) home.showMenu();
                    return true;
                }
                return false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Every way the dialog can close goes through destroy, which stops timers and saves
            // the position.
            @Override public void onDismiss(DialogInterface unused) { destroy(); }
        });
        // When the dialog cannot be shown, destroy runs at once so no load or tick is ever
        // started.
        if (EasyGuard.show(host, dialog)) {
            // Make sure the channel data and index are being prepared while the guide loads.
            SportsChannels.ensure(host);
            prepare(home);
            try {
                // Any failure of this reflective call is swallowed so that the guide still loads.
                host.getClass().getMethod("c0").invoke(host);
            } catch (Exception ignored) {
            }
            load();
            // The first tick comes one minute after opening; load has already run once just
            // before.
            handler.postDelayed(tick, 60000L);
        } else {
            destroy();
        }
    }

    File cache() {
        // Fixed file in the app cache directory holding the last feed that passed parse.
        return new File(host.getCacheDir(), "ott-mdprime-guide-v127.json");
    }

    void load() {
        if (closed) return;
        // Captures the new load number; a response is applied only if no newer load or destroy has
        // happened since.
        final int expected = ++loadGeneration;
        lastLoad = System.currentTimeMillis();
        status.setText("Actualizando eventos…");
        WORK.execute(new Runnable() {
            @Override public void run() {
                String raw = null;
                String warning = "";
                boolean fromCache = false;
                try {
                    URL url = new URL(FEED);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Connection timeout of 8 s and read timeout of 12 s, so a dead feed reaches
                    // the cache fallback within about 20 s.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(12000);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    try {
                        // Any status other than 200 throws, which sends the flow to the cached
                        // copy.
                        if (connection.getResponseCode() != 200) throw new IOException();
                        InputStream input = connection.getInputStream();
                        try {
                            raw = read(input);
                        } finally {
                            input.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // Reject malformed upstream responses before they can replace a
                    // working cached guide.
                    parse(raw);
                    try {
                        // Written only after parse has accepted the text. A failed write is
                        // ignored, and the fresh data is still shown.
                        FileOutputStream output = new FileOutputStream(cache());
                        try {
                            output.write(raw.getBytes("UTF-8"));
                        } finally {
                            output.close();
                        }
                    } catch (IOException ignored) {
                    }
                } catch (Exception ignored) {
                    fromCache = true;
                    warning = "No se puede actualizar ahora. Pulsa ACTUALIZAR para reintentar.";
                    try {
                        FileInputStream input = new FileInputStream(cache());
                        try {
                            raw = read(input);
                        } finally {
                            input.close();
                        }
                        // The cached copy must be valid as well.
                        parse(raw);
                    } catch (Exception ignoredCache) {
                        // With no usable cache either, contents is null and the UI side clears the
                        // guide.
                        raw = null;
                    }
                }
                final String warningText = warning;
                final String contents = raw;
                final boolean usingCache = fromCache;
                host.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Drops the result if the guide has closed, a newer load has started, or
                        // the host is gone.
                        if (closed || expected != loadGeneration || !EasyGuard.alive(host)) return;
                        cachedData = usingCache;
                        loadWarning = warningText;
                        // No data from either source: events, days and timestamp are cleared, and
                        // an empty list is shown with the warning.
                        if (contents == null) {
                            events.clear();
                            days.clear();
                            updated = "";
                            render(true, warningText);
                            return;
                        }
                        try {
                            JSONObject document = new JSONObject(contents);
                            // The text is decoded again here; parse on the worker only checked it
                            // and did not keep the result.
                            events = decode(document);
                            days.clear();
                            JSONArray calendar = document.optJSONArray("days");
                            if (calendar != null) {
                                for (int i = 0; i < calendar.length(); i++) {
                                    String value = calendar.optString(i);
                                    // Keeps only well-formed days that are today or later, so the
                                    // day chooser never offers a past date.
                                    if (value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && value.compareTo(day()) >= 0) {
                                        days.add(value);
                                    }
                                }
                            }
                            updated = document.optString("updated_at", "");
                            render(usingCache, warningText);
                        } catch (Exception ignored) {
                            // Only the status line changes here; the list already on screen stays
                            // as it was.
                            status.setText("La guía recibida no es válida. Pulsa ACTUALIZAR.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Buffers at most 2 MiB (2097152 bytes): with 2095000 bytes already held, a further 4096-byte
     * read would exceed the limit and throw. The bytes are decoded as UTF-8 and passed through
     * EasyGuideBridge.normalize before being returned.
     */
    static String read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > 2 * 1024 * 1024) throw new IOException("Guía demasiado grande");
            output.write(buffer, 0, count);
        }
        return EasyGuideBridge.normalize(new String(output.toByteArray(), "UTF-8"));
    }

    /**
     * Accepts only schema 1, the Europe/Madrid timezone and an events array, then runs decode so
     * that its limits apply too; the decoded list is thrown away.
     */
    static void parse(String contents) throws Exception {
        JSONObject document = new JSONObject(contents);
        if (document.optInt("schema") != 1 || !"Europe/Madrid".equals(document.optString("timezone"))
                || document.optJSONArray("events") == null) throw new IOException("Guía no válida");
        decode(document);
    }

    /**
     * More than 5000 events throws, while single bad entries are skipped. An entry needs a
     * yyyy-MM-dd date, a time from 00:00 to 23:59 (so 24:00 or 9:30 is dropped) and a title of 1
     * to 500 characters. Sport and competition default to empty strings.
     */
    static ArrayList<Event> decode(JSONObject document) throws Exception {
        ArrayList<Event> decoded = new ArrayList<>();
        JSONArray array = document.getJSONArray("events");
        if (array.length() > 5000) throw new IOException("Demasiados eventos");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String date = item.optString("date");
            String time = item.optString("time");
            String title = item.optString("title");
            if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                    || !time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")
                    || title.isEmpty() || title.length() > 500) continue;
            Event event = new Event();
            event.date = date;
            event.time = time;
            event.title = title;
            event.sport = item.optString("sport", "");
            event.competition = item.optString("competition", "");
            JSONArray channels = item.optJSONArray("channels");
            if (channels != null) {
                // Reads at most the first 24 positions of the array, not 24 kept names. Names are
                // trimmed, and empty, duplicate or over-240-character entries are dropped, so
                // ["A", " A ", ""] becomes ["A"].
                for (int c = 0; c < channels.length() && c < 24; c++) {
                    String value = channels.optString(c).trim();
                    if (!value.isEmpty() && value.length() <= 240 && !event.channels.contains(value)) {
                        event.channels.add(value);
                    }
                }
            }
            decoded.add(event);
        }
        return decoded;
    }

    void render(boolean cached, String warning) {
        heading.setText("GUÍA DEPORTIVA · " + dateLabel(selectedDay));
        final ArrayList<Event> visible = new ArrayList<>();
        // Keeps events whose date equals selectedDay, in feed order.
        for (Event event : events) if (event.date.equals(selectedDay)) visible.add(event);
        String freshness = updated.isEmpty()
                ? "Sin actualización disponible"
                : "Última consulta: " + stampLabel(updated) + " · Madrid";
        // Compares the dd/MM start of the Madrid update label with today's day and month, which
        // are characters 8-9 and 5-6 of day(). A timestamp from another day, or an unparsable one
        // that gives the fallback text, makes this true.
        boolean todayUnconfirmed = !updated.isEmpty()
                && !stampLabel(updated).startsWith(day().substring(8, 10) + "/" + day().substring(5, 7));
        String countText = visible.isEmpty()
                ? "No hay eventos publicados para este día." : visible.size() + " eventos · Elige el canal";
        // Status order: pending-update note, playback notice, warning, event count, freshness,
        // then the saved-copy note.
        status.setText((todayUnconfirmed ? "Pendiente de actualizar la guía de hoy. " : "")
                + (home.playbackNotice.isEmpty() ? "" : home.playbackNotice + " · ")
                + (warning.isEmpty() ? "" : warning + " ") + countText
                + " · " + freshness + (cached ? " · Copia guardada" : ""));
        // A new adapter is built on each render, around the filtered list captured for this
        // render.
        eventsList.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public Object getItem(int position) { return visible.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                final Event event = visible.get(position);
                // A recycled card is reused only after its children are removed, because each
                // event has a different number of channel buttons.
                LinearLayout card = convert instanceof LinearLayout
                        ? (LinearLayout) convert : new LinearLayout(host);
                card.removeAllViews();
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackgroundDrawable(EasyHome.shape(host, false));
                int padding = EasyHome.px(host, 12);
                card.setPadding(padding, padding, padding, padding);
                TextView time = EasyHome.text(host, event.time + " · " + event.sport, 23, true);
                time.setTextColor(EasyHome.GOLD);
                card.addView(time);
                card.addView(EasyHome.text(host, event.title, 26, true));
                if (!event.competition.isEmpty()) card.addView(EasyHome.text(host, event.competition, 17, false));
                if (event.channels.isEmpty()) card.addView(EasyHome.text(host, "Canal pendiente de confirmar en la fuente", 18, false));
                for (final String channel : event.channels) {
                    Button channelButton = EasyHome.button(host, "VER EN " + channel, 21);
                    LinearLayout.LayoutParams channelParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    channelParams.topMargin = EasyHome.px(host, 6);
                    card.addView(channelButton, channelParams);
                    channelButton.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // editing is false, so the chooser searches straight away for the
                            // channel name from the guide.
                            select(channel, event.title, false);
                        }
                    });
                }
                return card;
            }
        });
        // Restores the position saved in home; max keeps a negative saved index from being used.
        eventsList.setSelectionFromTop(Math.max(0, home.guideScroll), home.guideScrollTop);
    }

    void chooseDay() {
        // Offers the feed's future days plus today, sorted, with no duplicates even when today is
        // already in the list.
        TreeSet<String> options = new TreeSet<>(days);
        options.add(day());
        final String[] values = options.toArray(new String[options.size()]);
        final Dialog choose = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Tracked as picker so that destroy dismisses it if the guide closes under it.
        picker = choose;
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(EasyHome.BG);
        Button back = EasyHome.button(host, "‹ VOLVER A LA GUÍA", 21);
        layout.addView(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { choose.dismiss(); }
        });
        ListView daysList = new ListView(host);
        String[] labels = new String[values.length];
        for (int i = 0; i < labels.length; i++) labels[i] = dateLabel(values[i]);
        daysList.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, labels) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convert, parent);
                row.setTextColor(EasyHome.WHITE);
                row.setTextSize(23);
                row.setPadding(EasyHome.px(host, 14), EasyHome.px(host, 8),
                        EasyHome.px(host, 48), EasyHome.px(host, 8));
                return row;
            }
        });
        layout.addView(daysList, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        daysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // values and labels share indexes, so the tapped row gives back its ISO date.
                selectedDay = values[position];
                home.guideScroll = 0;
                home.guideScrollTop = 0;
                render(cachedData, loadWarning);
                choose.dismiss();
            }
        });
        choose.setContentView(layout);
        EasyGuard.show(host, choose);
    }

    void destroy() {
        // closed and both counters change together, so any pending load or lookup callback finds a
        // mismatch and does nothing.
        closed = true;
        generation++;
        loadGeneration++;
        // Removes the tick and any pending debounced search.
        handler.removeCallbacksAndMessages(null);
        if (picker != null) {
            try {
                picker.dismiss();
            } catch (Exception ignored) {
            }
        }
        // The position is saved only when the list exists; home.guideDay then lets the constructor
        // restore the same day.
        if (eventsList != null) {
            home.guideScroll = eventsList.getFirstVisiblePosition();
            View first = eventsList.getChildAt(0);
            home.guideScrollTop = first == null ? 0 : first.getTop() - eventsList.getPaddingTop();
            home.guideDay = selectedDay;
        }
    }

    void select(final String requested, String title, boolean editing) {
        if (closed) return;
        // Only one chooser is kept open; opening a channel replaces the previous one.
        if (picker != null) picker.dismiss();
        final Dialog choice = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        picker = choice;
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(EasyHome.BG);
        int padding = EasyHome.px(host, 18);
        layout.setPadding(padding, padding, padding, padding);
        Button back = EasyHome.button(host, "‹ VOLVER A LA GUÍA", 20);
        layout.addView(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { choice.dismiss(); }
        });
        TextView titleView = EasyHome.text(host, title.isEmpty() ? "CANALES DISPONIBLES" : title, 26, true);
        titleView.setMaxLines(2);
        layout.addView(titleView);
        layout.addView(EasyHome.text(host, requested.isEmpty()
                ? "Escribe el canal que aparece en la guía."
                : "En la guía: " + requested, 18, false));
        final EditText input = new EditText(host);
        input.setSingleLine(true);
        input.setTextColor(EasyHome.WHITE);
        input.setHintTextColor(0xFFC5D4E5);
        input.setHint("Buscar otro nombre del canal…");
        input.setTextSize(21);
        layout.addView(input);
        final TextView message = EasyHome.text(host, "Buscando tus opciones…", 18, false);
        layout.addView(message);
        final ListView list = new ListView(host);
        list.setSelector(EasyHome.shape(host, true));
        layout.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button refresh = EasyHome.button(host, "RECARGAR CANALES", 18);
        layout.addView(refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Drop the cached channel index so the next lookup rebuilds it.
                home.guideIndex.clear();
                String typed = input.getText().toString().trim();
                // Typed text takes priority over the guide's name. Editing mode, with its
                // two-letter minimum, applies when text is typed or when there is no guide name.
                lookup(choice, list, message, typed.isEmpty() ? requested : typed, !typed.isEmpty() || requested.isEmpty());
            }
        });
        // Offer the whole folder when the requested channel belongs to a known family.
        if (EasyGuidePicker.family(requested) > 0) {
            Button folder = EasyHome.button(host, "VER CARPETA COMPLETA", 18);
            layout.addView(folder);
            folder.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Same lookup with forceFullFolder set, so the whole matching folder is
                    // listed.
                    lookup(choice, list, message, requested, false, true);
                }
            });
        }
        layout.addView(EasyHome.text(host,
                "El canal debe estar disponible en tu cuenta. Comprueba que emite el evento.", 16, false));
        choice.setContentView(layout);
        choice.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                // Raising generation stops an in-flight find through its gate and drops its
                // result.
                generation++;
                if (searchJob != null) handler.removeCallbacks(searchJob);
            }
        });
        // The text watcher is attached only after the dialog is shown; when showing fails, no
        // search starts.
        if (!EasyGuard.alive(host) || !EasyGuard.show(host, choice)) return;
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Debounces typing: each change cancels the pending search and schedules a new one
                // 300 ms later, so three quick keystrokes lead to one lookup with the full text.
                generation++;
                if (searchJob != null) handler.removeCallbacks(searchJob);
                final String typed = value.toString();
                searchJob = new Runnable() {
                    @Override public void run() { lookup(choice, list, message, typed, true); }
                };
                handler.postDelayed(searchJob, 300L);
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        // Editing mode waits for input; otherwise the guide's channel name is searched at once.
        if (editing) {
            message.setText("Escribe al menos 2 letras para buscar en tus canales.");
            input.requestFocus();
        } else {
            lookup(choice, list, message, requested, false);
        }
    }

    /**
     * Normal lookup without forcing the full folder.
     */
    void lookup(final Dialog dialog, final ListView list, final TextView message,
            String text, boolean editing) {
        lookup(dialog, list, message, text, editing, false);
    }

    void lookup(final Dialog popup, final ListView list, final TextView message,
            final String text, final boolean editing, final boolean forceFullFolder) {
        // Each lookup takes a new number; every earlier lookup becomes stale.
        final int expected = ++generation;
        // Fewer than two key characters in editing mode ends the search on the UI thread and
        // empties the list.
        if (editing && EasyCategories.key(text).length() < 2) {
            message.setText("Escribe al menos 2 letras para buscar en tus canales.");
            list.setAdapter(null);
            return;
        }
        message.setText("Buscando canales disponibles…");
        LOOKUP.execute(new Runnable() {
            @Override public void run() {
                final ArrayList<SportsChannels.Choice> found = new ArrayList<>();
                String failure = null;
                try {
                    EasyGuideBridge.prepare(host);
                    Object rawGroups = SportsChannels.groups();
                    if (!(rawGroups instanceof Map) || ((Map<?, ?>) rawGroups).isEmpty()) {
                        throw new IllegalStateException("Los canales todavía están cargando. Vuelve a pulsar el canal en la guía.");
                    }
                    EasyGuideIndex.Snapshot index = home.guideIndex.get((Map) rawGroups,
                            Folders.account(), Folders.hidden(host, 0),
                            SportsChannels.unlocked(), System.currentTimeMillis(), new EasyGuidePicker.Gate() {
                        @Override public boolean active() { return !home.disposed; }
                    });
                    // Checked after the index is ready, which may have taken a while, so a
                    // superseded lookup stops before searching.
                    if (closed || expected != generation) return;
                    if (index == null) throw new IllegalStateException("Los canales se están actualizando. Pulsa RECARGAR CANALES.");
                    EasyGuidePicker.Result result = index.find(EasyGuideNames.labels(text),
                            EasyCategories.key(text), editing, forceFullFolder, new EasyGuidePicker.Gate() {
                        // The gate lets find stop early once the guide closes or a newer lookup
                        // starts.
                        @Override public boolean active() { return !closed && expected == generation; }
                    });
                    found.addAll(result.found);
                    // The first condition that holds picks the note: full folder with matches,
                    // fallback folder options, a known family with no matching folder, or a
                    // matched folder with no hit; with none of these there is no note.
                    failure = result.full && result.foldersMatched > 0
                            ? "Carpeta completa · Comprueba el nombre y número del canal: " + result.folderNames
                            : result.fallback
                            ? "Opciones de tu carpeta · Nombre sin equivalencia confirmada: " + result.folderNames
                            : !editing && EasyGuidePicker.family(text) > 0
                                    && result.foldersMatched == 0 && found.isEmpty()
                            ? "No se encuentra esa carpeta entre las carpetas de TV visibles y cargadas. Prueba BUSCAR o revisa las carpetas visibles."
                            : result.foldersMatched > 0 && found.isEmpty()
                            ? "Carpeta localizada, sin coincidencia con ese número. Pulsa VER CARPETA COMPLETA para elegir manualmente."
                            : null;
                } catch (Exception error) {
                    // Exception messages, including the two state messages above, are shown to the
                    // user as the note.
                    failure = error.getMessage();
                }
                final String error = failure;
                host.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Results are shown only if this is still the current lookup and its
                        // dialog is still on screen.
                        if (closed || expected != generation || !popup.isShowing()
                                || !EasyGuard.alive(host)) return;
                        message.setText(error != null ? error
                                : found.isEmpty()
                                        ? "Sin coincidencia clara. Escribe otro nombre para buscar el canal."
                                        : found.size() + " opciones · Elige una calidad o alternativa");
                        list.setAdapter(new BaseAdapter() {
                            @Override public int getCount() { return found.size(); }
                            @Override public Object getItem(int position) { return found.get(position); }
                            @Override public long getItemId(int position) { return position; }
                            @Override public View getView(int position, View convert, ViewGroup parent) {
                                // Rows are numbered from 1 and show the option's name and its
                                // folder.
                                TextView row = EasyHome.text(host,
                                        (position + 1) + ". " + found.get(position).name
                                        + "\nCarpeta: " + found.get(position).folder, 22, true);
                                int padding = EasyHome.px(host, 12);
                                row.setPadding(padding, padding, EasyHome.px(host, 48), padding);
                                row.setMinHeight(EasyHome.px(host, 75));
                                return row;
                            }
                        });
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                                // Remember the guide position before the guide is closed.
                                home.category = 7;
                                home.searching = false;
                                home.selected = 0;
                                home.playbackNotice = "";
                                // The delayed open below goes ahead only if opening is still true
                                // when it runs.
                                home.opening = true;
                                if (eventsList != null) {
                                    home.guideScroll = eventsList.getFirstVisiblePosition();
                                    View first = eventsList.getChildAt(0);
                                    home.guideScrollTop = first == null ? 0
                                            : first.getTop() - eventsList.getPaddingTop();
                                    home.guideDay = selectedDay;
                                }
                                EasyPlayback.begin(home);
                                final SportsChannels.Choice chosen = found.get(position);
                                EasyChannelOpening.show(host);
                                // The chooser closes first, then the guide; closing the guide runs
                                // destroy, which saves the position again.
                                popup.dismiss();
                                home.closeDialog();
                                // Playback starts 48 ms later on the decor view, after both
                                // dialogs have been closed.
                                host.getWindow().getDecorView().postDelayed(new Runnable() {
                                    @Override public void run() {
                                        if (home.disposed || !home.opening
                                                || !EasyGuard.alive(host)) return;
                                        try {
                                            Bridge.set(host, true);
                                            SportsChannels.open(host, chosen);
                                        } catch (Exception ignored) {
                                            // When opening fails, playback is cancelled, the flags
                                            // are reset, and the guide is reopened with a toast.
                                            EasyPlayback.cancel(host);
                                            home.returning = false;
                                            home.opening = false;
                                            open(home);
                                            Toast.makeText(host,
                                                    "No se puede abrir ese canal. Prueba otra opción.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, 48L);
                            }
                        });
                        // After a direct search with results, focus moves to the list so the first
                        // option can be chosen at once.
                        if (!editing && !found.isEmpty()) list.requestFocus();
                    }
                });
            }
        });
    }

    /**
     * One event that passed decode: date, time and title are checked, sport and competition are
     * never null, and channels holds unique trimmed names.
     */
    static final class Event {
        String date;
        String time;
        String sport;
        String competition;
        String title;
        ArrayList<String> channels = new ArrayList<>();
    }
}
