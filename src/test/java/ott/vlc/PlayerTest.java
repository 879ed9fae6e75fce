/*
 * Opens PlayerActivity as the host would and waits for its ready flag: vod opens a film or episode
 * from the example data, and live opens a channel from the home's sports list. Tests then act
 * through the remote buttons, key events and the player's fields. They read the engine, the resume
 * positions saved under Resume.PREFS and keyed by stream URL, and the sizes of the video and
 * subtitle layouts. The screen is 960×540 at mdpi, so the asserted layout sizes are pixels equal
 * to those dp.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ott.vlc.HostTest.signedIn;
import static ott.vlc.HostTest.until;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.bitspark.android.Spark;
import org.bitspark.android.beans.ChannelBean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;
import java.util.Collections;

import standin.Device;
import standin.Server;

/** The player as the host starts it, on the stand-in engine and server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class PlayerTest {
    final Device device = new Device();
    Spark spark;
    EasyHome home;
    String server;

    @Before public void signIn() throws Exception {
        // Server.start returns the base URL, which builds the stream URLs that resume positions
        // are stored under.
        server = Server.start();
        spark = signedIn(device);
        home = EasyHome.get(spark);
    }

    /** The host's VOD player opens a title of the example data. */
    PlayerActivity vod(String category, int index) throws Exception {
        // Reads the title at index in the given category of Spark.data(), hands it to u5.v with a
        // u5.w over a one-item list, and calls onClick(null). The activity on top after settling
        // is cast to PlayerActivity, so anything else fails with ClassCastException.
        ChannelBean bean = Spark.data().getJSONObject("titles").getJSONArray(category).getObject(index, ChannelBean.class);
        new u5.v(new u5.w(Collections.singletonList(bean), spark, 0), null, "", bean).onClick(null);
        device.settle();
        return (PlayerActivity) device.top();
    }

    PlayerActivity live(int index) {
        // Tile 0 opens the sports list. Once its count shows, the row is chosen by setting
        // selected and calling play directly.
        home.tiles[0].performClick();
        until(device, () -> home.status.getText().toString().matches("\\d+ canales.*"));
        home.selected = index;
        home.play();
        device.waitFor(100);
        PlayerActivity player = (PlayerActivity) device.top();
        until(device, () -> player.ready);
        return player;
    }

    Button button(PlayerActivity player, String label) {
        // Finds a remote button by its exact label and fails the test with that label when none
        // matches.
        for (Button button : player.remoteButtons) if (button.getText().toString().equals(label)) return button;
        throw new AssertionError(label);
    }


    @Test public void filmPlaysWithControlsTracksResumeAndEnd() throws Exception {
        String url = server + "/media/film.json";
        // A saved position of 600000 ms, ten minutes, makes the film start there, within 3 s. The
        // time label then ends with the film's length, 90:00.
        spark.getSharedPreferences(Resume.PREFS, Context.MODE_PRIVATE).edit().putLong(url, 600000).commit();
        PlayerActivity player = vod("701", 0);
        until(device, () -> player.ready);
        assertEquals("El viaje · VLC integrado", player.title.getText().toString());
        assertEquals(View.GONE, player.status.getVisibility());
        MediaPlayer engine = player.player;
        assertTrue(Math.abs(engine.getTime() - 600000) < 3000);
        device.waitFor(1100);
        assertTrue(player.time.getText().toString().endsWith(" / 90:00"));

        // Pausing saves the position, so the stored value must stay at or beyond the 600000 seeded
        // above.
        button(player, "Pausa").performClick();
        assertFalse(engine.isPlaying());
        assertEquals("Reproducir", player.pause.getText().toString());
        assertTrue(spark.getSharedPreferences(Resume.PREFS, Context.MODE_PRIVATE).getLong(url, 0) >= 600000);
        device.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(engine.isPlaying());
        long before = engine.getTime();
        button(player, "+10 s").performClick();
        assertTrue(engine.getTime() >= before + 10000);
        // From 4000 ms, a 10 s step back would reach −6000, so the position is expected to stop
        // near 0, below 1000.
        engine.setTime(4000);
        button(player, "−10 s").performClick();
        assertTrue(engine.getTime() < 1000);

        button(player, "Audio").performClick();
        device.settle();
        assertTrue(device.texts().contains("Elige una pista"));
        // Choosing "Inglés" in the track list sets audio track 2 on the engine.
        device.press("Inglés");
        assertEquals(2, engine.audioTrack);

        // After 6.6 s without keys the controls hide, and a D-pad key brings them back.
        device.waitFor(6600);
        assertEquals(View.GONE, player.controls.getVisibility());
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, player.controls.getVisibility());

        LibVLC vlc = player.engine;
        // Jumping to half a second before the end lets playback finish. The activity closes, the
        // resume entry is removed, and both the MediaPlayer and LibVLC are released.
        engine.setTime(engine.getLength() - 500);
        until(device, player::isFinishing);
        assertFalse(spark.getSharedPreferences(Resume.PREFS, Context.MODE_PRIVATE).contains(url));
        until(device, () -> vlc.released && engine.released);
    }

    @Test public void aStreamThatFailsOffersTheHostPlayer() throws Exception {
        PlayerActivity player = vod("703", 1);
        // The stream of title 1 in category 703 fails. The offered fallback stores its URL in
        // Bridge.fallback and closes the VLC player.
        until(device, () -> device.texts().contains("No se pudo reproducir con VLC"));
        device.press("Usar ExoPlayer");
        assertEquals(server + "/media/missing.json", Bridge.fallback);
        assertTrue(player.isFinishing());
    }

    @Test public void liveChannelSwitchesShowsDetailsFillsAndBrowses() {
        PlayerActivity player = live(1);
        // A live channel shows EN DIRECTO instead of a clock and hides the navigation bar.
        assertEquals("EN DIRECTO", player.time.getText().toString());
        assertTrue((player.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        // Fitted, the stream is 960×400, a ratio of 2.4. Filling the 540 px height gives a width
        // of 540 × 2.4 = 1296, which the subtitle layer follows.
        until(device, () -> player.video.getLayoutParams().height == 400);
        assertEquals(960, player.video.getLayoutParams().width);
        button(player, "Pantalla: ajustar").performClick();
        until(device, () -> player.video.getLayoutParams().height == 540);
        assertEquals(1296, player.subs.getLayoutParams().width);

        button(player, "Información").performClick();
        assertTrue(device.texts().stream().anyMatch(t -> t.contains("Enlace: [enlace omitido]")));
        device.press("Cerrar");

        button(player, "Subtítulos").performClick();
        assertEquals("No hay pistas disponibles", ShadowToast.getTextOfLatestToast());

        // Next channel opens a new activity for row 2 and finishes this one, and Channel Down then
        // goes back to row 1.
        button(player, "Canal siguiente").performClick();
        device.settle();
        PlayerActivity next = (PlayerActivity) device.top();
        assertNotSame(player, next);
        assertEquals("DAZN LaLiga 2 HD", next.getIntent().getStringExtra("title"));
        assertTrue(player.isFinishing());
        until(device, () -> next.ready);
        device.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        PlayerActivity back = (PlayerActivity) device.top();
        assertEquals("M+ LaLiga TV", back.getIntent().getStringExtra("title"));
        until(device, () -> back.ready);

        // Back from a live channel shows the host while the player keeps playing behind it in
        // browsing mode, with row 1 still selected. Playing another row then finishes the browsing
        // player.
        device.key(KeyEvent.KEYCODE_BACK);
        assertSame(spark, device.top());
        assertTrue(back.browsing);
        assertTrue(back.player.isPlaying());
        until(device, () -> home.dialog != null && home.choices.size() == 3);
        assertEquals(1, home.selected);

        home.selected = 0;
        home.play();
        device.waitFor(100);
        PlayerActivity other = (PlayerActivity) device.top();
        assertEquals("DAZN LaLiga 1 HD", other.getIntent().getStringExtra("title"));
        assertTrue(back.isFinishing());

        until(device, () -> other.ready);
        device.key(KeyEvent.KEYCODE_BACK);
        assertTrue(other.browsing);
        // An error while browsing finishes the player, and the host shows the reason above the
        // list.
        other.error();
        device.settle();
        assertTrue(other.isFinishing());
        until(device, () -> home.status != null && home.status.getText().toString().startsWith("No se puede ver este canal."));
    }

    @Test public void remoteKeysMoveInRowsOfSixAndDriveTheMedia() throws Exception {
        PlayerActivity player = vod("702", 0);
        until(device, () -> player.ready);
        device.waitFor(6600);
        // With the controls hidden, the first A press only shows them and leaves playback running,
        // with focus on the first button.
        device.key(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(View.VISIBLE, player.controls.getVisibility());
        assertTrue(player.player.isPlaying());
        assertTrue(player.remoteButtons.get(0).isFocused());
        // Buttons move in rows of six: Down from 0 reaches 6, two Rights reach the last button,
        // and Up from there lands on 1. Up again leaves the buttons for the seek bar.
        device.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(player.remoteButtons.get(6).isFocused());
        device.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        device.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(player.remoteButtons.get(player.remoteButtons.size() - 1).isFocused());
        device.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(player.remoteButtons.get(1).isFocused());
        device.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(player.seek.isFocused());
        // Space pauses, Media Play resumes and Escape closes the player.
        device.key(KeyEvent.KEYCODE_SPACE);
        assertFalse(player.player.isPlaying());
        device.key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.player.isPlaying());
        device.key(KeyEvent.KEYCODE_ESCAPE);
        assertTrue(player.isFinishing());
    }

    @Test public void positionsAreSavedOnlyWhenTheyMean() throws Exception {
        String url = server + "/media/episode.json";
        android.content.SharedPreferences saved = spark.getSharedPreferences(Resume.PREFS, Context.MODE_PRIVATE);
        PlayerActivity player = vod("703", 0);
        until(device, () -> player.ready);
        player.player.setTime(60000);
        // With true as the second argument the position is saved at once. Without it the 90000
        // position is not stored right away, but about 100000 is stored after 10.1 s more of
        // playback.
        player.checkpoint(false, true);
        assertEquals(60000, saved.getLong(url, 0), 100);
        player.player.setTime(90000);
        player.checkpoint(false, false);
        assertEquals(60000, saved.getLong(url, 0), 100);
        device.waitFor(10100);
        player.checkpoint(false, false);
        assertEquals(100000, saved.getLong(url, 0), 500);
        // A true first argument removes the entry.
        player.checkpoint(true, true);
        assertFalse(saved.contains(url));

        PlayerActivity channel = live(0);
        // A live channel's position is not stored, even with the second argument true.
        channel.checkpoint(false, true);
        assertFalse(saved.contains(channel.url));
    }

    @Test public void surfacesFitOrFillBySampleAspect() throws Exception {
        PlayerActivity player = vod("702", 0);
        until(device, () -> player.ready);
        // A 720×576 picture with a 16:15 sample aspect displays as 768×576, a 4:3 ratio. Fitted to
        // the 540 px height, it is 720 wide.
        player.onNewVideoLayout(player.player.getVLCVout(), 720, 576, 720, 576, 16, 15);
        until(device, () -> player.video.getLayoutParams().width == 720);
        assertEquals(540, player.video.getLayoutParams().height);
        // Filling the 960 px width at 4:3 gives 720 px of height for the subtitles, and the video
        // output's window width becomes 960.
        ScreenMode.MODES.put(player, ScreenMode.FILL);
        player.resize();
        until(device, () -> player.video.getLayoutParams().width == 960);
        assertEquals(720, player.subs.getLayoutParams().height);
        assertEquals(960, ((MediaPlayer.Vout) player.player.getVLCVout()).windowWidth);
    }
}
