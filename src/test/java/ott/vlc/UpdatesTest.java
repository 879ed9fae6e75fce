/*
 * Tests the update flow against a temporary data directory that the app reads through the
 * ott.facil.data property. Before each test, host.json, the key and guide.json are copied from
 * stubs/data and a signed APK is built with aapt and jarsigner. Fields of the update object in
 * host.json are then rewritten to steer what the manifest check sees. One test covers the offer,
 * postponing a version, a download whose file no longer matches, a good download and the install
 * permission request. The other covers the up-to-date message and each reason a manifest is
 * refused.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ott.vlc.HostTest.signedIn;
import static ott.vlc.HostTest.until;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.bitspark.android.Spark;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import standin.Device;
import standin.Server;

/** Updates: the signed manifest, the offer and the download, from the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class UpdatesTest {
    final Device device = new Device();
    File data;

    /**
     * Merges stderr into stdout and reads all output before waitFor, so a filled pipe cannot stall
     * the process; a non-zero exit throws with the command line and its output.
     */
    static void run(File directory, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + "\n" + output);
    }

    /**
     * Takes JDK tools such as jarsigner and keytool from the running JVM's java.home, while aapt
     * is looked up on PATH by ProcessBuilder.
     */
    static String tool(String name) {
        return new File(System.getProperty("java.home"), "bin/" + name).getPath();
    }

    /** An APK of this version with a padding asset of this size, signed with the given key. */
    static void apk(File target, int versionCode, int padding, File key) throws Exception {
        File work = Files.createTempDirectory("apk").toFile();
        new File(work, "assets").mkdirs();
        // The padding is random bytes seeded by the version code, so one version and size always
        // give the same asset, and 126 and 127 use different seeds.
        byte[] bytes = new byte[padding];
        new Random(versionCode).nextBytes(bytes);
        Files.write(new File(work, "assets/padding.bin").toPath(), bytes);
        // versionName is derived as 1.(versionCode - 100): 126 gives 1.26, the name the offer text
        // shows.
        Files.write(new File(work, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.zeppplay.ott.facil\" android:versionCode=\"" + versionCode
                + "\" android:versionName=\"1." + (versionCode - 100) + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        run(work, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-A", "assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "unsigned.apk");
        // Signs the packed APK with the key under alias update, using SHA256withRSA, and writes
        // the signed file to target.
        run(work, tool("jarsigner"), "-keystore", key.getAbsolutePath(), "-storetype", "PKCS12", "-storepass", "ottfacil",
                "-sigalg", "SHA256withRSA", "-digestalg", "SHA-256", "-signedjar", target.getAbsolutePath(), "unsigned.apk", "update");
    }

    /**
     * Parses the whole of host.json, changes one field of its update object and writes the file
     * back, so the other fields keep their values.
     */
    void update(String field, Object value) throws Exception {
        File host = new File(data, "host.json");
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(host.toPath()), StandardCharsets.UTF_8));
        json.getJSONObject("update").put(field, value);
        Files.write(host.toPath(), json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    @Before public void server() throws Exception {
        Server.start();
        data = Files.createTempDirectory("updates").toFile();
        for (String name : new String[] {"host.json", "update-key.p12", "guide.json"}) {
            Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath());
        }
        apk(new File(data, "update.apk"), 126, 1_200_000, new File(data, "update-key.p12"));
        System.setProperty("ott.facil.data", data.getPath());
        // busy and pending are static, so they are reset here; otherwise a previous test's
        // download or pending install would carry over.
        EasyUpdates.busy = false;
        EasyUpdates.pending = null;
    }

    @After public void back() {
        // Points the app back at stubs/data so that later tests read the shared example data
        // again.
        System.setProperty("ott.facil.data", "stubs/data");
    }

    AlertDialog offer() {
        // Waits until the offer text appears on the top window, then takes the dialog that
        // EasyUpdates keeps in offerDialog.
        until(device, () -> device.texts().contains("NUEVA ACTUALIZACIÓN DISPONIBLE"));
        return EasyUpdates.offerDialog.get();
    }

    @Test public void newerVersionIsOfferedPostponedAndDownloaded() throws Exception {
        Spark spark = signedIn(device);
        EasyHome home = EasyHome.get(spark);
        AlertDialog offer = offer();
        assertEquals("NUEVA ACTUALIZACIÓN DISPONIBLE · 1.26 · Pulsa para actualizar", home.updateNotice.getText().toString());
        assertEquals(View.VISIBLE, home.updateNotice.getVisibility());
        // Declining the offer stores its version code, 126, under ignored in the update
        // preferences.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertEquals(126, EasyUpdates.prefs(spark).getInt("ignored", 0));

        // Resetting last_check to 0 makes the non-forced check due again, so the only reason no
        // offer appears is the ignored code.
        EasyUpdates.prefs(spark).edit().putLong("last_check", 0).commit();
        EasyUpdates.check(spark, false);
        device.waitFor(1500);
        assertFalse(EasyUpdates.busy);
        assertFalse(device.texts().contains("NUEVA ACTUALIZACIÓN DISPONIBLE"));

        home.updateNotice.performClick();
        offer = offer();
        // The file is rebuilt as version 127 while the manifest still names 126, so this download
        // must fail and leave neither the part file nor a 126 APK behind.
        new File(data, "update.apk").delete();
        apk(new File(data, "update.apk"), 127, 1_200_000, new File(data, "update-key.p12"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        until(device, () -> !EasyUpdates.busy);
        device.settle();
        assertEquals("No se ha podido descargar. Pulsa Buscar actualizaciones para reintentar.", ShadowToast.getTextOfLatestToast());
        File updates = new File(spark.getFilesDir(), "updates");
        assertFalse(new File(updates, "actualizacion.part").exists());
        assertFalse(new File(updates, "OTT-FACIL-126.apk").exists());

        // Once the manifest names 127 and 1.27, the same file is accepted: it has the server
        // file's length, and its SHA-256 in hex equals the manifest's hash.
        update("versionCode", 127);
        update("versionName", "1.27");
        home.updateNotice.performClick();
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        until(device, () -> !EasyUpdates.busy);
        device.settle();
        File downloaded = new File(updates, "OTT-FACIL-127.apk");
        assertEquals(new File(data, "update.apk").length(), downloaded.length());
        assertEquals(EasyUpdates.hex(java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(downloaded.toPath()))),
                EasyUpdates.manifest(spark).hash);
        // Robolectric reads no APK archive (getPackageArchiveInfo answers null), so the check of
        // package, version and signer ends here; installing asks for the permission first.
        EasyUpdates.install(spark, downloaded, EasyUpdates.manifest(spark));
        device.settle();
        assertEquals("Permite instalar actualizaciones de OTT FÁCIL y vuelve a la app.", ShadowToast.getTextOfLatestToast());
        // The permission screen is started by an intent with no component, which Device records in
        // external instead of starting it.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", device.external.get(0).getAction());
        // pending keeps the downloaded file so the install can go on after the permission is
        // granted.
        assertEquals(downloaded, EasyUpdates.pending);
    }

    @Test public void currentVersionIsReportedAndBadManifestsAreRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With versionCode 125 the manifest offers nothing newer, so a forced check ends with the
        // up-to-date toast.
        update("versionCode", 125);
        Spark spark = signedIn(device);
        EasyUpdates.check(spark, true);
        until(device, () -> "Ya tienes la última versión.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(125, EasyUpdates.manifest(context).code);
        refused("Aplicación diferente", "package", "com.otra.app");
        // The port is taken from ott.facil.server by deleting everything up to its last colon, so
        // this URL names the same port under the host name localhost.
        refused("Servidor diferente", "apkUrl", "http://localhost:" + System.getProperty("ott.facil.server").replaceAll(".*:", "") + "/update/app.apk");
        apk(new File(data, "update.apk"), 126, 1000, new File(data, "update-key.p12"));
        refused("Datos de actualización incorrectos", "versionCode", 126);
        // A freshly generated RSA key under the same alias and passwords replaces the key file,
        // and the same manifest that failed on its data now fails on its signature.
        new File(data, "update-key.p12").delete();
        run(data, tool("keytool"), "-genkeypair", "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Otra",
                "-keystore", "update-key.p12", "-storetype", "PKCS12", "-storepass", "ottfacil", "-keypass", "ottfacil");
        refused("La actualización no tiene una firma válida", "versionCode", 126);
    }

    /**
     * Saves the update object, applies one change, and requires manifest to throw a
     * SecurityException carrying exactly message. fail raises an AssertionError that the catch
     * does not take, so an accepted manifest fails the test. The old value is then written back;
     * when the field was absent it is removed again, so host.json ends as it began.
     */
    void refused(String message, String field, Object value) throws Exception {
        JSONObject before = JSON.parseObject(new String(Files.readAllBytes(new File(data, "host.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("update");
        update(field, value);
        try {
            EasyUpdates.manifest(RuntimeEnvironment.getApplication());
            fail(message);
        } catch (SecurityException expected) {
            assertEquals(message, expected.getMessage());
        }
        update(field, before.get(field));
        if (before.get(field) == null) {
            File host = new File(data, "host.json");
            JSONObject json = JSON.parseObject(new String(Files.readAllBytes(host.toPath()), StandardCharsets.UTF_8));
            json.getJSONObject("update").remove(field);
            Files.write(host.toPath(), json.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
