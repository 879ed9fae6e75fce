/*
 * Tests the films-and-series part of the host after signing in against the test server. It covers
 * the category list opened from tile 8, the titles of a category, search, opening a title in
 * PlayerActivity at its saved position, and the EasyVod access rules. The list helpers locate the
 * category ListView on the top window through its heading. Tests that point ott.facil.server at a
 * server that gives no answer, or that set Spark.o1, rely on restore to undo this after each test.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ott.vlc.HostTest.names;
import static ott.vlc.HostTest.signedIn;
import static ott.vlc.HostTest.until;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.bitspark.android.Spark;
import org.bitspark.android.beans.ChannelBean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.Device;
import standin.Server;

/**
 * Films and series: categories, titles, search and opening, from the host with the example data
 * and the stand-in VOD server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class VodTest {
    final Device device = new Device();
    Spark spark;
    EasyHome home;
    String server;

    @Before public void signIn() throws Exception {
        server = Server.start();
        spark = signedIn(device);
        home = EasyHome.get(spark);
    }

    @After public void restore() {
        Spark.o1 = false;
        System.setProperty("ott.facil.server", server);
    }

    /**
     * The heading and the list are children of one parent, so that parent's children are scanned
     * for the first ListView.
     */
    ListView list() {
        ArrayList<View> found = new ArrayList<>();
        device.window().findViewsWithText(found, "PELÍCULAS Y SERIES · CATEGORÍAS", View.FIND_VIEWS_WITH_TEXT);
        View page = (View) found.get(0).getParent();
        for (int i = 0; ; i++) {
            View child = ((android.view.ViewGroup) page).getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
        }
    }

    List<String> categories() {
        ListView list = list();
        List<String> out = new ArrayList<>();
        // Items come from the adapter through getItemAtPosition, so rows that are not yet laid out
        // still count.
        for (int i = 0; i < list.getCount(); i++) out.add(String.valueOf(list.getItemAtPosition(i)));
        return out;
    }

    void openCategory(int position) {
        ListView list = list();
        // Waits until every row has a view, because performItemClick needs the row's view. The
        // child index is the position minus the first visible position: position 2 with row 0 on
        // top is child 2.
        until(device, () -> list.getChildCount() == list.getCount());
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // The click starts a load; the status leaves its Cargando text once the titles or the
        // error are in.
        until(device, () -> !home.status.getText().toString().startsWith("Cargando"));
    }

    /**
     * Replaces the string set stored under kind in Folders.PREFS; called with no ids, it stores an
     * empty set, which undoes an earlier hide.
     */
    static void hide(String kind, String... ids) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Folders.PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet(kind, new HashSet<>(Arrays.asList(ids))).commit();
    }

    @Test public void categoriesListTheServerTitlesWithoutLockedOnes() {
        home.tiles[8].performClick();
        device.settle();
        assertEquals(Arrays.asList("Películas 2", "Películas 10", "Series"), categories());

        openCategory(1);
        assertEquals(Arrays.asList("El viaje", "La montaña"), names(home));
        // Each choice carries its kind and category as its folder: titles of Películas 10 read as
        // PELÍCULA and those of Series as SERIE.
        assertEquals("PELÍCULA · Películas 10", home.choices.get(0).folder);
        assertEquals("2 películas y series", home.status.getText().toString());

        home.previousContent();
        openCategory(2);
        assertEquals("SERIE · Series", home.choices.get(0).folder);

        // With the server giving no answer, opening a category keeps TV available, says cinema and
        // series could not be read, and leaves no choices.
        System.setProperty("ott.facil.server", "http://127.0.0.1:1");
        home.previousContent();
        openCategory(0);
        assertTrue(home.status.getText().toString().startsWith("TV disponible. No se pudo consultar cine y series."));
        assertTrue(home.choices.isEmpty());
    }

    @Test public void searchAsksTheServerAndListsWhatMatches() {
        home.tiles[8].performClick();
        device.settle();
        home.showSearch(false);
        device.text("mon");
        until(device, () -> home.status.getText().toString().matches("\\d+ .*"));
        assertEquals(Collections.singletonList("La montaña"), names(home));
        assertTrue(home.vodBeans.contains(home.choices.get(0).bean));

        // A one-letter query lists nothing, and the status asks for 2 letters.
        device.text("m");
        until(device, () -> home.status.getText().toString().contains("2 letras"));
        assertTrue(home.choices.isEmpty());

        System.setProperty("ott.facil.server", "http://127.0.0.1:1");
        device.text("viaje");
        until(device, () -> home.status.getText().toString().contains("no responden"));
    }

    @Test public void choosingATitleOpensThePlayerAtTheSavedPosition() {
        String film = server + "/media/film.json";
        // The saved position is keyed by the title's media URL under Resume.PREFS, and 120000 must
        // reach the player unchanged as its int extra position.
        spark.getSharedPreferences(Resume.PREFS, Context.MODE_PRIVATE).edit().putLong(film, 120000).commit();
        home.tiles[8].performClick();
        device.settle();
        openCategory(0);
        // Choice 1 of category 0 is the title whose media URL was given a saved position.
        home.selected = 1;
        home.play();
        device.settle();
        PlayerActivity player = (PlayerActivity) device.top();
        assertEquals(film, player.url);
        assertEquals("Mar abierto", player.getIntent().getStringExtra("title"));
        assertEquals(120000, player.getIntent().getIntExtra("position", 0));
    }

    /**
     * Builds a title with this level and one tag per id, so the access rules can be tried without
     * the server.
     */
    static ChannelBean title(int level, int... tags) {
        ChannelBean bean = new ChannelBean();
        bean.level = level;
        for (int id : tags) {
            ChannelBean.Tag tag = new ChannelBean.Tag();
            tag.id = id;
            bean.tags.add(tag);
        }
        return bean;
    }

    @Test public void accessFollowsHiddenRestrictedAndAdultRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EasyVod.Access open = new EasyVod.Access(context);
        // A level-18 title or a title tagged 704 is refused, and tag 704 refuses a title even
        // alongside 701; the static allowed gives the same answer as an Access.
        assertTrue(open.allowed(title(0, 701)));
        assertTrue(open.allowed(title(0)));
        assertFalse(open.allowed(title(18, 701)));
        assertFalse(open.allowed(title(0, 704)));
        assertFalse(EasyVod.allowed(context, title(0, 701, 704)));

        // Hiding group 20 refuses both a title tagged 701 and an untagged one.
        hide("vod_groups", "20");
        EasyVod.Access hidden = new EasyVod.Access(context);
        assertFalse(hidden.allowed(title(0, 701)));
        assertFalse(hidden.allowed(title(0)));
        hide("vod_groups");
        // Hiding item 702 refuses a title tagged only 702, but one also tagged 701 stays allowed.
        hide("vod_items", "702");
        assertTrue(new EasyVod.Access(context).allowed(title(0, 702, 701)));
        assertFalse(new EasyVod.Access(context).allowed(title(0, 702)));

        Spark.o1 = true;
        assertTrue(new EasyVod.Access(context).allowed(title(18, 704)));
        assertTrue(EasyVod.allowed(context, title(18, 704)));
    }
}
