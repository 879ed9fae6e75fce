/*
 * Builds a private data directory whose guide.json holds a two-day feed of events keyed by Madrid
 * dates. It points the app at that directory through the ott.facil.data system property and
 * restores the default directory after each test. One test walks the guide screen: today's events,
 * another day, the channel picker for an event, playback and return, the full-folder search, and a
 * failed refresh that falls back to the saved copy. The other tests call the feed, decoding and
 * name-matching helpers directly, fixing their limits and the single identity that each channel
 * family shares across spellings.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ott.vlc.HostTest.signedIn;
import static ott.vlc.HostTest.until;

import android.view.View;
import android.widget.ListView;

import org.bitspark.android.Spark;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.Device;
import standin.Server;

/** The sports guide, and the rules of the feed, the channel names and the picker it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class GuideTest {
    final Device device = new Device();
    File data;

    /**
     * Formats the date plusDays days from now as yyyy-MM-dd in the Europe/Madrid zone, so
     * madrid(0) is the Madrid calendar date at the moment of the call. The day length is a long
     * literal, so plusDays * 86_400_000L is computed in long and cannot overflow int.
     */
    static String madrid(int plusDays) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        return format.format(new Date(System.currentTimeMillis() + plusDays * 86_400_000L));
    }

    /**
     * Sport and competition are fixed for every event; only the time, title, channel text,
     * emission type and guide section vary.
     */
    static JSONObject event(String time, String title, String channel, String emission, String guide) throws Exception {
        return new JSONObject().put("time", time).put("event", title).put("sport", "Fútbol")
                .put("competition", "LaLiga EA Sports").put("channel", channel)
                .put("emissionType", emission).put("guide", guide);
    }

    @Before public void feed() throws Exception {
        Server.start();
        data = Files.createTempDirectory("guide").toFile();
        // Copies the other two files from the default directory, so only guide.json differs from
        // stubs/data.
        for (String name : new String[] {"host.json", "update-key.p12"}) {
            Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath());
        }
        // Today's edition has three events, one of them in the "Repeticiones" guide, and
        // tomorrow's has one. The keys come from madrid, so the guide sees them as today and
        // tomorrow on whatever day the test runs.
        JSONObject editions = new JSONObject()
                .put(madrid(0), new JSONArray()
                        .put(event("21:00", "Real Madrid - FC Barcelona", "DAZN LaLiga / DAZN", "Directo", "Agenda"))
                        .put(event("18:30", "Unicaja - Real Madrid", "DAZN Baloncesto 2", "En directo", "Agenda"))
                        .put(event("10:00", "Resumen", "DAZN LaLiga", "Directo", "Repeticiones")))
                .put(madrid(1), new JSONArray()
                        .put(event("20:00", "Atlético - Sevilla", "M+ LaLiga TV", "Directo confirmado", "Agenda")));
        Files.write(new File(data, "guide.json").toPath(),
                new JSONObject().put("editions", editions).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("ott.facil.data", data.getPath());
    }

    @After public void back() {
        System.setProperty("ott.facil.data", "stubs/data");
    }


    boolean shows(String text) {
        return device.texts().stream().anyMatch(line -> line.contains(text));
    }

    ListView list() {
        return device.find(ListView.class);
    }

    @Test public void guideShowsTheDayPicksChannelsAndComesBackToTheSameDay() throws Exception {
        Spark spark = signedIn(device);
        EasyHome home = EasyHome.get(spark);
        home.tiles[7].performClick();
        // Two events are listed for today. "DAZN LaLiga / DAZN" gives a button for DAZN LaLiga
        // only, and the bare "DAZN" gets none, in line with identity("DAZN") being empty below.
        until(device, () -> shows("2 eventos · Elige el canal"));
        assertTrue(shows("Última consulta: "));
        assertTrue(shows("21:00 · Fútbol"));
        assertTrue(device.texts().contains("VER EN DAZN LaLiga"));
        assertFalse(device.texts().contains("VER EN DAZN"));

        device.press("OTROS DÍAS");
        ListView days = list();
        assertEquals(2, days.getCount());
        // Items are clicked through their child views, so the test waits until both rows are laid
        // out before picking row 1, tomorrow.
        until(device, () -> days.getChildCount() == 2);
        days.performItemClick(days.getChildAt(1), 1, 1);
        device.settle();
        until(device, () -> shows("1 eventos · Elige el canal"));
        assertTrue(shows(EasyGuide.dateLabel(madrid(1))));

        // The picker's first choice, "M+ LaLiga TV", opens the player. Closing the player must
        // return the guide to the day that was shown, not to today.
        device.press("VER EN M+ LaLiga TV");
        until(device, () -> shows("opciones · Elige una calidad o alternativa"));
        ListView options = list();
        SportsChannels.Choice choice = (SportsChannels.Choice) options.getItemAtPosition(0);
        assertEquals("M+ LaLiga TV", choice.name);
        until(device, () -> options.getChildCount() > 0);
        options.performItemClick(options.getChildAt(0), 0, 0);
        device.waitFor(100);
        PlayerActivity player = (PlayerActivity) device.top();
        assertEquals("M+ LaLiga TV", player.getIntent().getStringExtra("title"));
        until(device, () -> player.ready);
        player.finish();
        device.settle();
        until(device, () -> shows("1 eventos · Elige el canal"));
        assertTrue(shows(EasyGuide.dateLabel(madrid(1))));

        device.press("HOY");
        // The DAZN LaLiga event offers two channels from different folders, "DAZN LaLiga 1 HD" and
        // "LaLiga TV Bar 1 FHD", both treated as the same channel.
        device.press("VER EN DAZN LaLiga");
        until(device, () -> shows("opciones · Elige una calidad o alternativa"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) names.add(((SportsChannels.Choice) list().getItemAtPosition(i)).name);
        assertEquals(Arrays.asList("DAZN LaLiga 1 HD", "LaLiga TV Bar 1 FHD"), names);
        device.press("‹ VOLVER A LA GUÍA");

        device.press("VER EN DAZN Baloncesto 2");
        until(device, () -> shows("opciones · Elige una calidad o alternativa"));
        assertEquals("Baloncesto 2", ((SportsChannels.Choice) list().getItemAtPosition(0)).name);
        device.press("VER CARPETA COMPLETA");
        until(device, () -> shows("Carpeta completa"));
        assertEquals(2, list().getCount());
        device.find(android.widget.EditText.class).requestFocus();
        // A single letter is too short to search and shows the hint after 400 ms. "tele" then
        // searches the user's channels and finds "Telecinco".
        device.text("b");
        device.waitFor(400);
        assertTrue(shows("Escribe al menos 2 letras para buscar en tus canales."));
        device.text("tele");
        until(device, () -> shows("Telecinco"));
        device.press("‹ VOLVER A LA GUÍA");

        // With the feed deleted the refresh fails. The screen keeps the saved copy and its two
        // events and tells the user how to retry.
        new File(data, "guide.json").delete();
        device.press("ACTUALIZAR");
        until(device, () -> shows("Copia guardada"));
        assertTrue(shows("No se puede actualizar ahora. Pulsa ACTUALIZAR para reintentar."));
        assertTrue(shows("2 eventos · Elige el canal"));
    }

    @Test public void feedIsNormalisedAndDecodedWithinItsLimits() throws Exception {
        // normalize turns the editions map into one document with source, timezone and a flat
        // events list. The three events expected mean that one of the four input events is
        // dropped.
        JSONObject feed = new JSONObject(EasyGuideBridge.normalize(new String(
                Files.readAllBytes(new File(data, "guide.json").toPath()), StandardCharsets.UTF_8)));
        assertEquals("MD PRIME", feed.getString("source"));
        assertEquals("Europe/Madrid", feed.getString("timezone"));
        JSONArray events = feed.getJSONArray("events");
        assertEquals(3, events.length());
        assertEquals(new JSONArray().put("DAZN LaLiga").toString(), events.getJSONObject(0).getJSONArray("channels").toString());
        // Normalizing output that is already normalized gives back the same text, so normalize is
        // idempotent.
        assertEquals(feed.toString(), EasyGuideBridge.normalize(feed.toString()));
        JSONObject many = new JSONObject();
        // Fifteen dated editions exceed the accepted number of days, and a document with no
        // editions is refused. Both throw IOException instead of yielding an empty guide.
        for (int i = 1; i <= 15; i++) many.put(String.format(Locale.ROOT, "2030-01-%02d", i), new JSONArray());
        try {
            EasyGuideBridge.normalize(new JSONObject().put("editions", many).toString());
            fail("15 days");
        } catch (java.io.IOException expected) { }
        try {
            EasyGuideBridge.normalize("{}");
            fail("no editions");
        } catch (java.io.IOException expected) { }

        // unavailable is true for a bare "DAZN", for "ES Orange Fútbol HD", and for a channel tied
        // to Portugal. The same "DAZN 1" passes for España, so the country decides that case.
        assertTrue(EasyGuideBridge.unavailable("DAZN", ""));
        assertTrue(EasyGuideBridge.unavailable("ES Orange Fútbol HD", ""));
        assertTrue(EasyGuideBridge.unavailable("DAZN 1", "Portugal"));
        assertFalse(EasyGuideBridge.unavailable("DAZN 1", "España"));

        JSONArray channels = new JSONArray();
        for (int i = 0; i < 30; i++) channels.put(i == 1 ? "Canal 0" : "Canal " + i);
        // Only the last event is well formed: 24:00 is not a valid hour, "2030-1-01" lacks a
        // two-digit month, and an empty title is refused. decode therefore keeps one event.
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("date", "2030-01-01").put("time", "24:00").put("title", "Hora mala"))
                .put(new JSONObject().put("date", "2030-1-01").put("time", "10:00").put("title", "Fecha mala"))
                .put(new JSONObject().put("date", "2030-01-01").put("time", "10:00").put("title", ""))
                .put(new JSONObject().put("date", "2030-01-01").put("time", "23:59").put("title", "Bien").put("channels", channels));
        ArrayList<EasyGuide.Event> decoded = EasyGuide.decode(new JSONObject().put("events", list));
        assertEquals(1, decoded.size());
        // The thirty channel names hold one repeat, "Canal 0" at index 1, which leaves 29 distinct
        // names. Only 23 are expected to remain, so decode trims more than the repeat.
        assertEquals(23, decoded.get(0).channels.size());
        JSONArray tooMany = new JSONArray();
        // 5001 events, even empty ones, exceed the limit and make decode throw instead of trimming
        // the list.
        for (int i = 0; i < 5001; i++) tooMany.put(new JSONObject());
        try {
            EasyGuide.decode(new JSONObject().put("events", tooMany));
            fail("5001 events");
        } catch (java.io.IOException expected) { }
    }

    @Test public void channelNamesShareOneIdentityPerFamily() {
        // identity folds prefixes such as "ES", quality marks and option suffixes into one
        // lowercase key and adds 1 when no number is given. For example, "ES DAZN LaLiga FHD"
        // becomes daznlaliga1, while "DAZN LaLiga 2 HD Opción 3" keeps its 2.
        assertEquals("daznlaliga1", EasyGuideNames.identity("ES DAZN LaLiga FHD"));
        assertEquals("daznlaliga2", EasyGuideNames.identity("DAZN LaLiga 2 HD Opción 3"));
        assertEquals("daznbaloncesto2", EasyGuideNames.identity("DAZN 2 Basket"));
        // The two-argument form uses a second name, here a folder title, to resolve names that are
        // too vague alone, such as "Baloncesto 2" and "Federación 3".
        assertEquals("daznbaloncesto2", EasyGuideNames.identity("Baloncesto 2", "Todo Baloncesto"));
        assertEquals("movistarprimerafederacion1", EasyGuideNames.identity("M+ 1ª Federación"));
        assertEquals("movistarprimerafederacion3", EasyGuideNames.identity("Federación 3", "Primera Federación"));
        assertEquals("movistarlaliga1", EasyGuideNames.identity("M+ Liga"));
        assertEquals("movistarligadecampeones1", EasyGuideNames.identity("Movistar Liga Campeones"));
        assertEquals("tve1", EasyGuideNames.identity("La 1 HD"));
        assertEquals("vamos1", EasyGuideNames.identity("M+ Vamos"));
        assertEquals("laligahypermotion2", EasyGuideNames.identity("LaLiga TV Hypermotion 2"));
        // A plain "DAZN" has no identity, and such names match nothing, not even themselves.
        assertEquals("", EasyGuideNames.identity("DAZN"));
        assertFalse(EasyGuideNames.matches("DAZN", "DAZN"));
        // labels splits on "/", "," and " y ", keeps the order, and drops a repeated label after
        // its first appearance.
        assertEquals(Arrays.asList("DAZN LaLiga", "M+ LaLiga", "Gol"), EasyGuideNames.labels("DAZN LaLiga / M+ LaLiga y Gol, DAZN LaLiga"));
    }
}
