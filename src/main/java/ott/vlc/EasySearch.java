/*
 * Runs the home screen search on two single-thread daemon executors, one for TV and one for VOD,
 * and only the latest request waits in each queue. Each request is a Job tied to home.generation.
 * Its worker checks active before doing any work and again on the UI thread before publishing
 * results, so a superseded job changes nothing. searchDomain 0 searches only TV and 1 only VOD;
 * the other half is marked done at start. render merges the TV results, then the movie results,
 * into home.choices and keeps the focused item where it can. It then builds the status text and
 * calls EasyPosition.restore.
 */
package ott.vlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Channel or movie/series search of the home screen, run on single background
 * workers that only keep the latest request.
 */
final class EasySearch {
    /**
     * Separate pools keep a slow VOD request from delaying a TV search.
     */
    static final ThreadPoolExecutor TV = worker("ott-search-tv");
    static final ThreadPoolExecutor VOD = worker("ott-search-vod");

    /**
     * One thread with an unbounded queue; daemon threads do not keep the process alive.
     */
    static ThreadPoolExecutor worker(final String name) {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, name);
                        t.setDaemon(true);
                        return t;
                    }
                });
    }

    /**
     * Dropping queued tasks leaves only this one waiting; a task already running is not
     * interrupted and must stop through its own active check.
     */
    static void latest(ThreadPoolExecutor pool, Runnable task) {
        pool.getQueue().clear();
        pool.execute(task);
    }

    static void load(EasyHome home, int id, String searchKey, String rawQuery) {
        new Job(home, id, searchKey, rawQuery).start();
    }

    static final class Job {
        final EasyHome home;
        final int token;
        final String query;
        final String raw;
        /**
         * These result fields are reassigned only in UI-thread callbacks, and render reads them
         * there.
         */
        ArrayList<SportsChannels.Choice> tv = new ArrayList<>();
        ArrayList<SportsChannels.Choice> movies = new ArrayList<>();
        Set<Object> beans = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        String tvError = "";
        String vodError = "";
        boolean tvDone;
        boolean vodDone;

        Job(EasyHome home, int id, String searchKey, String rawQuery) {
            this.home = home;
            token = id;
            query = searchKey;
            raw = rawQuery;
        }

        /**
         * A job goes stale when home is disposed, a newer generation starts, search mode ends or
         * the dialog is gone.
         */
        boolean active() {
            return !home.disposed && token == home.generation
                    && home.searching && home.dialog != null;
        }

        void start() {
            home.status.setText(home.searchDomain == 0
                    ? "Buscando canales…" : "Buscando películas y series…");
            // Presetting the unsearched side as done lets render report "nothing found" after a
            // single worker finishes.
            vodDone = home.searchDomain == 0;
            tvDone = home.searchDomain != 0;
            if (home.searchDomain == 0) latest(TV, new Runnable() {
                @Override
                public void run() {
                    if (!active()) return;
                    ArrayList<SportsChannels.Choice> out = new ArrayList<>();
                    // A loading or updating catalog shows its own message. If anything else
                    // throws, this default message stays, and out keeps whatever it already held.
                    String err = "TV aún no disponible. Vuelve a pulsar BUSCAR.";
                    try {
                        Object groups = SportsChannels.groups();
                        // A missing or empty group map raises the "still loading" message rather
                        // than an empty result.
                        if (!(groups instanceof Map) || ((Map) groups).isEmpty()) throw new IllegalStateException(
                                "Los canales de TV todavía están cargando.");
                        EasyGuidePicker.Gate gate = new EasyGuidePicker.Gate() {
                            @Override
                            public boolean active() {
                                return Job.this.active();
                            }
                        };
                        // The gate lets the index build or search stop early once the job is
                        // stale; a null snapshot means the catalog is updating.
                        EasyGuideIndex.Snapshot snapshot = home.guideIndex.get((Map) groups,
                                Folders.account(), Folders.hidden(home.host, 0),
                                SportsChannels.unlocked(),
                                System.currentTimeMillis(), gate);
                        if (snapshot == null) throw new IllegalStateException(
                                "El catálogo de TV se está actualizando.");
                        out.addAll(snapshot.search(raw, gate));
                        Collections.sort(out, new Comparator<SportsChannels.Choice>() {
                            @Override
                            public int compare(SportsChannels.Choice a, SportsChannels.Choice b) {
                                return EasyOrder.natural(a.name, b.name);
                            }
                        });
                        err = "";
                    } catch (IllegalStateException waiting) {
                        err = waiting.getMessage();
                    } catch (Exception ignored) {}
                    // Copied into a final local so the UI-thread runnable can read it.
                    final String read = err;
                    home.host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!active()) return;
                            tv = out;
                            tvDone = true;
                            tvError = read;
                            render();
                        }
                    });
                }
            });
            if (home.searchDomain == 1) latest(VOD, new Runnable() {
                @Override
                public void run() {
                    if (!active()) return;
                    ArrayList<SportsChannels.Choice> out = new ArrayList<>();
                    Set<Object> owners = Collections.newSetFromMap(
                            new IdentityHashMap<Object, Boolean>());
                    String err = "Cine y series no responden. Puedes usar los canales encontrados " +
                            "o volver a pulsar BUSCAR.";
                    try {
                        // Example: a one-letter query such as "a" sets this message and makes no
                        // request; err is not cleared.
                        if (raw.length() < 2) err =
                                "Escribe al menos 2 letras para buscar películas y series.";
                        else if (!EasyVod.enabled()) err = "Cine y series no disponibles en esta cuenta.";
                        else {
                            EasyVod.Fetch fetch = new EasyVod.Fetch();
                            // The fetch is published while it runs; finally clears it only if a
                            // newer job has not replaced it.
                            home.vodFetch = fetch;
                            try {
                                // The raw query is URL-encoded as the last path segment.
                                String endpoint = EasyVod.endpoint("l") + "/"
                                        + Uri.encode(raw);
                                fetch.read(home.host, EasyVod.authorize(endpoint),
                                        new EasyVod.Gate() {
                                    @Override
                                    public boolean active() {
                                        return Job.this.active();
                                    }
                                }, out, owners, -20, "", false);
                            } finally {
                                if (home.vodFetch == fetch) home.vodFetch = null;
                            }
                            Collections.sort(out, new Comparator<SportsChannels.Choice>() {
                                @Override
                                public int compare(SportsChannels.Choice a, SportsChannels.Choice b) {
                                    return EasyOrder.natural(a.name, b.name);
                                }
                            });
                            err = "";
                        }
                    } catch (Exception ignored) {}
                    final String read = err;
                    home.host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!active()) return;
                            movies = out;
                            beans = owners;
                            vodDone = true;
                            vodError = read;
                            render();
                        }
                    });
                }
            });
        }

        void render() {
            if (!active()) return;
            // The scroll position and the focused item are read before the adapter is replaced,
            // since setAdapter resets them.
            int first = Math.max(0, home.list.getFirstVisiblePosition());
            boolean hadFocus = home.list.hasFocus();
            SportsChannels.Choice focused = home.selected >= 0
                    && home.selected < home.choices.size()
                    ? home.choices.get(home.selected) : null;
            ArrayList<SportsChannels.Choice> all = new ArrayList<>(tv);
            all.addAll(movies);
            home.choices = all;
            home.vodBeans = beans;
            // Finds the focused item in the new list by equals. If it is not there, the old index
            // is clamped: selected 7 over 3 items keeps 2, and over an empty list keeps 0. A
            // selection of -1 stays -1.
            int keep = focused == null ? -1 : all.indexOf(focused);
            if (keep < 0) keep = Math.min(home.selected, Math.max(0, all.size() - 1));
            home.list.setAdapter(home.new ChannelAdapter());
            home.selected = keep;
            // Without focus the scroll position is kept; with focus the kept item is selected.
            if (!hadFocus) home.list.setSelection(Math.min(first, Math.max(0, all.size() - 1)));
            else home.list.setSelection(keep);

            String status = home.searchDomain == 0
                    ? (tvDone ? tv.size() + " canales" : "Buscando canales…")
                    : (vodDone ? movies.size() + " películas y series"
                    : "Buscando películas y series…");
            if (!tvError.isEmpty()) status += " · " + tvError;
            if (!vodError.isEmpty()) status += " · " + vodError;
            // Reports "nothing found" only when both sides are done, there are no results and
            // neither side has an error.
            if (tvDone && vodDone && all.isEmpty() && tvError.isEmpty() && vodError.isEmpty()) {
                status = "No se han encontrado contenidos. Prueba otro nombre.";
            }
            home.status.setText(status);
            // After a submit, focus moves into the results once, as soon as any exist.
            if (home.searchSubmitted && !all.isEmpty()) {
                home.list.requestFocus();
                home.searchSubmitted = false;
            }
            // Called only after choices is reassigned, as restore requires.
            EasyPosition.restore(home);
        }
    }
}
