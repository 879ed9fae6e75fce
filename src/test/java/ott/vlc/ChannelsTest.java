/*
 * Drives the signed-in host through the sports channel list, the TV folder browser, TV search and
 * channel playback. Each test checks the names, status lines and selection the home restores after
 * each step. Every test starts from the session that HostTest.signedIn sets up against the started
 * server and reads state straight from the EasyHome fields. It waits for background loading with
 * until and loaded rather than fixed sleeps. Spark.o1 is static, so lock resets it after every
 * test, and hide writes the hidden TV groups that some steps need.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ott.vlc.HostTest.names;
import static ott.vlc.HostTest.signedIn;
import static ott.vlc.HostTest.until;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import org.bitspark.android.Spark;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import standin.Device;
import standin.Server;

/**
 * Sports lists, TV folders and search, playing a channel and returning, from the host with the
 * example data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class ChannelsTest {
    final Device device = new Device();
    Spark spark;
    EasyHome home;

    @Before public void signIn() throws Exception {
        Server.start();
        spark = signedIn(device);
        home = EasyHome.get(spark);
    }

    /**
     * Static fields keep their value across test methods in one JVM, so setting Spark.o1 back to
     * false keeps one test's change from reaching the next.
     */
    @After public void lock() {
        Spark.o1 = false;
    }

    /**
     * Stores the given names as the "tv_groups" set in the Folders preferences, and commit writes
     * them synchronously so the next reload already sees them. Called with no arguments, it stores
     * an empty set.
     */
    static void hide(String... groups) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Folders.PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet("tv_groups", new HashSet<>(Arrays.asList(groups))).commit();
    }

    void loaded() {
        // Once a list is filled, the status starts with a count and a space, for example "3
        // canales · Elige uno y pulsa OK". Matching "\\d+ .*" therefore waits for that and not for
        // a loading message.
        until(device, () -> home.status.getText().toString().matches("\\d+ .*"));
    }

    @Test public void sportsListKeepsOrderAndHidesLockedHiddenAndEmpty() {
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);
        loaded();
        assertEquals(Arrays.asList("DAZN LaLiga 1 HD", "M+ LaLiga TV", "DAZN LaLiga 2 HD"), names(home));
        assertEquals("3 canales · Elige uno y pulsa OK", home.status.getText().toString());

        // With Spark.o1 set and the hidden set emptied, a reload is expected to grow the list from
        // three names to seven.
        Spark.o1 = true;
        hide();
        device.press("RECARGAR CANALES");
        until(device, () -> home.choices.size() == 7);
        assertTrue(names(home).containsAll(Arrays.asList("DAZN LaLiga 4", "DAZN LaLiga 5", "DAZN LaLiga 6", "DAZN LaLiga 7")));

        device.press("‹ MENÚ");
        assertEquals(-1, home.category);
        assertTrue(device.dialogs().isEmpty());
    }


    @Test public void tvFoldersListChannelsAndComeBackToTheSameFolder() {
        home.tiles[5].performClick();
        until(device, () -> device.texts().contains("7 carpetas · Elige una para ver sus canales"));
        android.widget.ListView folders = findList();
        // "Canales 2" comes before "Canales 10", so folders are ordered by their numbers and not
        // character by character, which would put "10" first.
        assertEquals(Arrays.asList("Canales 2", "Canales 10", "DAZN LaLiga", "Generalistas", "LaLiga TV Bar",
                "Movistar Deportes", "Todo Baloncesto"), rows(folders));

        choose(folders, 3);
        loaded();
        assertEquals(Arrays.asList("Antena 3", "Canal Sur Andalucía", "La 1 HD", "Telecinco"), names(home));

        device.press("‹ CARPETAS");
        until(device, () -> device.texts().contains("7 carpetas · Elige una para ver sus canales"));
        // Going back must restore the folder that was opened, row 3 ("Generalistas"), not the top
        // of the list.
        assertEquals(3, findList().getSelectedItemPosition());
        device.press("VOLVER AL INICIO");
        assertEquals(-1, home.category);
    }

    android.widget.ListView findList() {
        return device.find(android.widget.ListView.class);
    }

    /** Selects a row as the remote does, then presses OK on it. */
    void choose(android.widget.ListView list, int position) {
        // A focused list moves its highlight as the remote does. The short wait lets the list lay
        // out so that getSelectedView is not null when the click is sent.
        list.requestFocus();
        list.setSelection(position);
        device.waitFor(50);
        list.performItemClick(list.getSelectedView(), position, position);
        device.settle();
    }

    static java.util.List<String> rows(android.widget.ListView list) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        // Reads every adapter item, not only the visible rows, so the whole folder list is
        // compared.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    @Test public void tvSearchFindsChannelsHoldingEveryWord() {
        home.tiles[5].performClick();
        device.press("BUSCAR CANAL DE TV");
        // "laliga 2" matches only "DAZN LaLiga 2 HD": a channel must hold both words, so "DAZN
        // LaLiga 1 HD" is left out even though it shares "laliga".
        type("laliga 2");
        loaded();
        assertEquals(Collections.singletonList("DAZN LaLiga 2 HD"), names(home));

        // Whitespace alone counts as an empty query, so the results are cleared and the prompt
        // comes back. The check runs after a 400 ms wait for the search to react.
        type("  ");
        device.waitFor(400);
        assertTrue(home.choices.isEmpty());
        assertEquals("Escribe el nombre para buscar. Aquí aparecerán los resultados.", home.status.getText().toString());
    }

    void type(String text) {
        device.text(text);
    }

    @Test public void playingAChannelOpensThePlayerOrSaysWhyNot() {
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);
        loaded();
        // Down moves from the first row to the second, and OK on it shows the EasyChannelOpening
        // overlay, which Back removes without leaving the list.
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);
        device.key(KeyEvent.KEYCODE_DPAD_CENTER);
        View opening = spark.findViewById(android.R.id.content).findViewWithTag(EasyChannelOpening.TAG);
        assertTrue(opening.isShown());
        device.key(KeyEvent.KEYCODE_BACK);
        assertNull(spark.findViewById(android.R.id.content).findViewWithTag(EasyChannelOpening.TAG));
        loaded();

        // Setting selected and calling play directly skips the remote. Row 1 is "M+ LaLiga TV",
        // which opens PlayerActivity on the live stream.
        home.selected = 1;
        home.play();
        device.waitFor(100);
        PlayerActivity player = (PlayerActivity) device.top();
        assertTrue(player.url.endsWith("/media/live.json"));
        assertEquals("M+ LaLiga TV", player.getIntent().getStringExtra("title"));
        assertTrue(Bridge.active);

        player.finish();
        device.settle();
        // After the player closes, the test waits until the home has rebuilt its dialog, its
        // adapter and the three choices before changing anything.
        until(device, () -> home.dialog != null && home.list.getAdapter() != null && home.choices.size() == 3);
        // With group "1" hidden, row 0 no longer plays: the host stays on top and the status
        // explains why.
        hide("1");
        home.selected = 0;
        home.play();
        device.waitFor(100);
        assertEquals(spark, device.top());
        until(device, () -> home.status.getText().toString().startsWith("No se puede ver este canal."));
    }

    @Test public void afterAFailedStreamTheSameRowComesBackWithTheNotice() {
        home.tiles[5].performClick();
        until(device, () -> findList() != null && findList().getCount() == 7);
        choose(findList(), 5);
        loaded();
        assertEquals("Movistar Deportes 1", home.choices.get(4).name);
        choose(home.list, 4);
        // The stream of "Movistar Deportes 1" fails. The host comes back with the same folder
        // category and row 4 selected both in the field and in the list, with no playback left
        // pending.
        until(device, () -> device.top() == spark && home.status != null
                && home.status.getText().toString().equals("No se puede ver este canal. Elige otro de esta lista."));
        assertEquals(8, home.category);
        assertEquals(4, home.selected);
        assertEquals(4, home.list.getSelectedItemPosition());
        assertFalse(EasyPlayback.pending);
    }
}
