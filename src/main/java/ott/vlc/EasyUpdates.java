/*
 * Checks a signed remote manifest for a newer build of PACKAGE, downloads the APK into the app's
 * files/updates directory, verifies it again and hands it to the system installer. Network and
 * file work runs on the single IO thread, and each result is posted back to the main-thread
 * Handler, which clears busy and checks the activity again before touching any UI. Static fields
 * hold the shared state: busy blocks overlapping check, download and install work, cancelled stops
 * them, owner ties cancellation to the activity that started the work, and pending/pendingInfo
 * keep a verified download until install permission is granted. resumed drives automatic checks at
 * most every six hours, while check with manual=true reports each outcome with a toast.
 * Preferences hold the last check time, the newest available version for the notice text and the
 * version the user postponed.
 */
package ott.vlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class EasyUpdates {
    /**
     * The installed versionCode of this package is the baseline for every comparison, and both the
     * signed manifest and the downloaded APK must name it; it also builds the provider authority
     * and the settings URI.
     */
    static final String PACKAGE = "com.zeppplay.ott.facil";
    /**
     * The system property ott.facil.manifest overrides this URL, and manifest() requires each APK
     * URL to share its protocol, host and port.
     */
    static final String MANIFEST = System.getProperty("ott.facil.manifest", "http://203.0.113.10:8787/version.json");
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so cleanup, manifest fetch, download and verification tasks run one
     * at a time in the order they were submitted.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * The activity that started the current check or download; destroy only cancels work when it
     * is given this same activity.
     */
    static WeakReference<Activity> owner = new WeakReference<Activity>(null);
    static WeakReference<AlertDialog> offerDialog = new WeakReference<AlertDialog>(null);
    static WeakReference<ProgressDialog> progress = new WeakReference<ProgressDialog>(null);
    /**
     * Volatile because the main thread sets it while the download loop on the IO thread reads it
     * between chunks.
     */
    static volatile boolean cancelled;
    /**
     * cleaned is never reset, so the stale APK cleanup runs once per process.
     */
    static boolean busy, cleaned;
    /**
     * A downloaded APK waiting for install permission; resumed retries the install while both this
     * and pendingInfo are set.
     */
    static File pending;
    static Info pendingInfo;

    /**
     * Filled only by manifest(): size is the exact byte count, between 1 MiB and 200 MiB, and hash
     * is a lowercase 64-character SHA-256 hex string.
     */
    static final class Info {
        int code;
        String name;
        String url;
        String hash;
        long size;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ott_facil_updates", Context.MODE_PRIVATE);
    }

    /**
     * Compares the stored available_code with the installed versionCode. For example, installed 41
     * and stored 42 give the banner text, while stored 41 or a failed package lookup give an empty
     * string.
     */
    static String notice(Context context) {
        try {
            int installed = context.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode;
            int available = prefs(context).getInt("available_code", 0);
            return available > installed
                    ? "NUEVA ACTUALIZACIÓN DISPONIBLE · " + prefs(context).getString("available_name", "") + " · Pulsa para actualizar" : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    static void refreshNotice(Activity activity) {
        EasyHome home = EasyHome.get(activity);
        if (home != null) home.refreshUpdateNotice();
    }

    public static void resumed(final Activity activity) {
        refreshNotice(activity);
        // The flag is set before the task is queued, so later resumes never queue the cleanup
        // again, even if it fails.
        if (!cleaned) {
            cleaned = true;
            final Context app = activity.getApplicationContext();
            // Removes downloaded APKs that are not newer than the installed version.
            IO.execute(new Runnable() { public void run() {
                try {
                    int installed = app.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode;
                    File[] files = new File(app.getFilesDir(), "updates").listFiles();
                    if (files != null) for (File file : files) {
                        // For example, with installed version 42, OTT-FACIL-42.apk is deleted and
                        // OTT-FACIL-43.apk is kept; actualizacion.part never matches the pattern.
                        Matcher matcher = Pattern.compile("OTT-FACIL-([0-9]+)\\.apk").matcher(file.getName());
                        if (matcher.matches() && Integer.parseInt(matcher.group(1)) <= installed) file.delete();
                    }
                } catch (Exception ignored) {}
            }});
        }
        // A pending install takes precedence over checks, and it is retried only once permission
        // is granted; until then this branch does nothing.
        if (pending != null && pendingInfo != null) {
            if (allowed(activity)) install(activity, pending, pendingInfo);
        } else if (!busy && System.currentTimeMillis() - prefs(activity).getLong("last_check", 0) >= 21_600_000L) {
            final WeakReference<Activity> weak = new WeakReference<Activity>(activity);
            // The weak reference and alive test cover an activity that finishes during the 1800 ms
            // delay; check() also repeats the six-hour test.
            MAIN.postDelayed(new Runnable() { public void run() {
                Activity current = weak.get();
                if (EasyGuard.alive(current)) check(current, false);
            }}, 1800);
        }
    }

    public static void destroy(Activity activity) {
        if (owner.get() == activity) {
            // The download loop throws at its next chunk and posted callbacks return early; busy
            // is cleared later by those callbacks, not here.
            cancelled = true;
            dismiss();
            AlertDialog dialog = offerDialog.get();
            if (dialog != null) try { dialog.dismiss(); } catch (RuntimeException ignored) {}
            offerDialog.clear();
            owner.clear();
        }
    }

    /**
     * The reference is cleared first, so progress updates that are already posted find null and do
     * nothing.
     */
    static void dismiss() {
        ProgressDialog dialog = progress.get();
        progress.clear();
        if (dialog != null) try { dialog.dismiss(); } catch (RuntimeException ignored) {}
    }

    /**
     * getResponseCode sends the request. Only 200 is accepted, and since redirects are not
     * followed, a 3xx response also ends in an IOException after disconnecting.
     */
    static HttpURLConnection connect(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) { connection.disconnect(); throw new IOException("Servidor no disponible"); }
        return connection;
    }

    /**
     * The limit is checked before each write, so the buffer never grows past it. For example, with
     * limit 65536, 65,000 bytes already read plus a 4096-byte chunk gives 69,096 and throws.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int size;
        while ((size = input.read(buffer)) != -1) {
            if (output.size() + size > limit) throw new IOException("Respuesta demasiado grande");
            output.write(buffer, 0, size);
        }
        return output.toByteArray();
    }

    /**
     * Read from assets on every call; the same certificate verifies the manifest signature and
     * must equal the APK's signer.
     */
    static Certificate certificate(Context context) throws Exception {
        InputStream input = context.getAssets().open("ott_facil/update-cert.der");
        try { return CertificateFactory.getInstance("X.509").generateCertificate(input); }
        finally { input.close(); }
    }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff keeps negative bytes to two digits, so -1 becomes "ff"; lowercase
        // output matches the lowercased manifest hash.
        for (byte value : data) out.append(String.format(Locale.US, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * The response is a JSON wrapper holding a base64 payload and signature. The signature is
     * verified over the raw payload bytes before the payload is parsed, so no field is read from
     * unverified data.
     */
    static Info manifest(Context context) throws Exception {
        HttpURLConnection connection = connect(MANIFEST);
        byte[] data;
        try {
            InputStream input = connection.getInputStream();
            try { data = read(input, 65536); } finally { input.close(); }
        } finally { connection.disconnect(); }
        JSONObject response = new JSONObject(new String(data, "UTF-8"));
        byte[] payload = Base64.decode(response.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(response.getString("signature"), Base64.DEFAULT);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate(context));
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new SecurityException("La actualización no tiene una firma válida");
        JSONObject item = new JSONObject(new String(payload, "UTF-8"));
        if (!PACKAGE.equals(item.getString("package"))) throw new SecurityException("Aplicación diferente");
        Info info = new Info();
        info.code = item.getInt("versionCode");
        info.name = item.getString("versionName");
        info.url = item.getString("apkUrl");
        info.size = item.getLong("sizeBytes");
        info.hash = item.getString("sha256").toLowerCase(Locale.US);
        // The limits are 1,048,576 to 209,715,200 bytes, and the hash must be exactly 64 lowercase
        // hex digits.
        if (info.size < 1024 * 1024 || info.size > 200L * 1024 * 1024 || !info.hash.matches("[a-f0-9]{64}"))
            throw new SecurityException("Datos de actualización incorrectos");
        URL manifest = new URL(MANIFEST), apk = new URL(info.url);
        if (!manifest.getHost().equals(apk.getHost()) || manifest.getPort() != apk.getPort() || !manifest.getProtocol().equals(apk.getProtocol()))
            throw new SecurityException("Servidor diferente");
        return info;
    }

    /**
     * Synchronized with download, so the busy test and set cannot interleave between these two
     * methods.
     */
    public static synchronized void check(Activity activity, final boolean manual) {
        if (!EasyGuard.alive(activity)) return;
        // Automatic calls inside the six-hour window return silently; manual calls ignore the
        // window.
        if (!manual && System.currentTimeMillis() - prefs(activity).getLong("last_check", 0) < 21_600_000L) return;
        // busy also covers running downloads and install verification, not only checks.
        if (busy) {
            if (manual) Toast.makeText(activity, "Ya hay una comprobación o descarga en marcha.", Toast.LENGTH_SHORT).show();
            return;
        }
        busy = true;
        cancelled = false;
        owner = new WeakReference<Activity>(activity);
        final WeakReference<Activity> weak = new WeakReference<Activity>(activity);
        final Context applicationContext = activity.getApplicationContext();
        // The timestamp is stored before the result is known, so a failed automatic check still
        // waits six hours before the next one.
        prefs(applicationContext).edit().putLong("last_check", System.currentTimeMillis()).apply();
        if (manual) Toast.makeText(activity, "Buscando actualizaciones…", Toast.LENGTH_SHORT).show();
        IO.execute(new Runnable() { public void run() {
            Info fetched;
            Exception failure;
            try { fetched = manifest(applicationContext); failure = null; }
            catch (Exception error) { fetched = null; failure = error; }
            final Info info = fetched;
            final Exception error = failure;
            MAIN.post(new Runnable() { public void run() {
                // busy is cleared before the alive and cancel tests, so a check whose activity
                // went away does not block later ones.
                busy = false;
                Activity current = weak.get();
                if (!EasyGuard.alive(current) || cancelled) return;
                if (error != null) { if (manual) Toast.makeText(current, "No se puede comprobar ahora. Prueba más tarde.", Toast.LENGTH_LONG).show(); return; }
                try {
                    int installed = applicationContext.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode;
                    // A version that is not newer removes the stored available version, so the
                    // notice disappears.
                    if (info.code <= installed) {
                        prefs(applicationContext).edit().remove("available_code").remove("available_name").apply();
                        refreshNotice(current);
                        if (manual) Toast.makeText(current, "Ya tienes la última versión.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    prefs(applicationContext).edit().putInt("available_code", info.code).putString("available_name", info.name).apply();
                    refreshNotice(current);
                    // Automatic checks skip the dialog only when the user postponed this exact
                    // code; a higher code is offered again. Manual checks always offer.
                    if (manual || prefs(applicationContext).getInt("ignored", 0) != info.code) offer(current, info);
                } catch (Exception failure) { if (manual) Toast.makeText(current, "No se puede comprobar ahora.", Toast.LENGTH_LONG).show(); }
            }});
        }});
    }

    static void offer(final Activity activity, final Info info) {
        if (!EasyGuard.alive(activity)) return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("NUEVA ACTUALIZACIÓN DISPONIBLE")
                .setMessage("Hay una nueva versión de OTT FÁCIL: " + info.name + ".\n\nPulsa ACTUALIZAR para descargarla o MÁS TARDE para continuar viendo.")
                .setPositiveButton("ACTUALIZAR", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { download(activity, info); }})
                .setNegativeButton("MÁS TARDE", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { prefs(activity).edit().putInt("ignored", info.code).apply(); }})
                .create();
        try {
            AlertDialog old = offerDialog.get();
            // Any offer dialog still showing is dismissed, so only the newest one is visible.
            if (old != null && old.isShowing()) old.dismiss();
            offerDialog = new WeakReference<AlertDialog>(dialog);
            // After show, both buttons go through EasyGuard.styleExitButton, and initial focus
            // goes to the negative MÁS TARDE button.
            dialog.show(); EasyGuard.styleExitButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE)); EasyGuard.styleExitButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        } catch (WindowManager.BadTokenException error) { EasyGuard.record(activity, error); }
    }

    static synchronized void download(final Activity activity, final Info info) {
        // A second tap on ACTUALIZAR while any work is running does nothing.
        if (busy || !EasyGuard.alive(activity)) return;
        busy = true; cancelled = false; owner = new WeakReference<Activity>(activity);
        final WeakReference<Activity> weak = new WeakReference<Activity>(activity);
        final Context applicationContext = activity.getApplicationContext();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle("Descargando actualización");
        dialog.setMessage("Espera a que termine. Después pulsa Instalar.");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100); dialog.setCancelable(true); dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { cancelled = true; }});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCELAR", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { cancelled = true; }});
        // If the dialog cannot be shown, busy is reset and no download is queued.
        try { dialog.show(); EasyGuard.styleExitButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)); } catch (WindowManager.BadTokenException error) { busy = false; return; }
        progress = new WeakReference<ProgressDialog>(dialog);
        IO.execute(new Runnable() { public void run() {
            File result = null;
            Exception problem = null;
            File directory = new File(applicationContext.getFilesDir(), "updates");
            directory.mkdirs();
            // Data goes to the .part file first; the versioned name exists only after a rename
            // that follows a full size and hash match.
            File part = new File(directory, "actualizacion.part"), target = new File(directory, "OTT-FACIL-" + info.code + ".apk");
            try {
                HttpURLConnection connection = connect(info.url);
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    InputStream input = connection.getInputStream();
                    try {
                        FileOutputStream output = new FileOutputStream(part);
                        try {
                            byte[] buffer = new byte[32768];
                            long downloaded = 0, report = 0;
                            int size;
                            while ((size = input.read(buffer)) != -1) {
                                // Cancellation takes effect once per chunk of up to 32768 bytes,
                                // not mid-read.
                                if (cancelled) throw new InterruptedIOException("Cancelado");
                                downloaded += size;
                                // Stops as soon as the stream passes the signed size, rather than
                                // after reading all of it.
                                if (downloaded > info.size) throw new SecurityException("Tamaño incorrecto");
                                digest.update(buffer, 0, size); output.write(buffer, 0, size);
                                long now = System.currentTimeMillis();
                                // Progress is posted at most every 400 ms, and the first chunk
                                // always reports because report starts at 0. For example,
                                // 5,242,880 of 10,485,760 bytes gives 50.
                                if (now - report > 400) { final int percent = (int) (downloaded * 100 / info.size); MAIN.post(new Runnable() { public void run() { ProgressDialog p = progress.get(); if (p != null) p.setProgress(percent); }}); report = now; }
                            }
                            // Both the exact byte count and the SHA-256 must match; a shorter
                            // stream fails here.
                            if (downloaded != info.size || !hex(digest.digest()).equals(info.hash)) throw new SecurityException("Descarga incompleta o diferente");
                        } finally { output.close(); }
                    } finally { input.close(); }
                } finally { connection.disconnect(); }
                // An older file with the same version name is replaced.
                if (target.exists() && !target.delete()) throw new IOException("No se puede sustituir el archivo");
                if (!part.renameTo(target)) throw new IOException("No se puede guardar la actualización");
                // Runs the full file check, including the APK's own package, version and signer,
                // on the renamed file.
                validate(applicationContext, target, info);
                result = target;
            } catch (Exception error) { problem = error; part.delete(); }
            final File finished = result; final Exception failed = problem;
            MAIN.post(new Runnable() { public void run() {
                busy = false; dismiss();
                Activity current = weak.get();
                // A download that finished but was cancelled afterwards is deleted instead of
                // kept.
                if (!EasyGuard.alive(current) || cancelled) { if (finished != null && cancelled) finished.delete(); return; }
                // On success, the file is stored as pending before install, so a permission detour
                // can resume it.
                if (failed != null) Toast.makeText(current, "No se ha podido descargar. Pulsa Buscar actualizaciones para reintentar.", Toast.LENGTH_LONG).show();
                else { pending = finished; pendingInfo = info; install(current, finished, info); }
            }});
        }});
    }

    /**
     * Checks in order: byte length, SHA-256, parsed package name and versionCode, exactly one
     * signer equal to the bundled certificate, and a version newer than the installed one. It runs
     * after each download and again before each install.
     */
    static void validate(Context context, File file, Info info) throws Exception {
        if (file.length() != info.size) throw new SecurityException("Tamaño diferente");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream input = new FileInputStream(file);
        try { byte[] buffer = new byte[32768]; int size; while ((size = input.read(buffer)) != -1) digest.update(buffer, 0, size); } finally { input.close(); }
        if (!hex(digest.digest()).equals(info.hash)) throw new SecurityException("Hash diferente");
        PackageInfo downloaded = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (downloaded == null || !PACKAGE.equals(downloaded.packageName) || downloaded.versionCode != info.code || downloaded.signatures == null || downloaded.signatures.length != 1)
            throw new SecurityException("APK diferente");
        // Compares the bundled certificate's DER encoding with the APK signer's raw bytes.
        if (!Arrays.equals(certificate(context).getEncoded(), downloaded.signatures[0].toByteArray()))
            throw new SecurityException("Firma de APK diferente");
        int installed = context.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode;
        if (downloaded.versionCode <= installed) throw new SecurityException("Versión antigua");
    }

    // Resolves a content URI through the app's FileProvider, looked up reflectively.
    static Uri fileUri(Context context, File file) throws Exception {
        Object provider = Class.forName("androidx.core.content.FileProvider").getMethod("a", Context.class, String.class).invoke(null, context, PACKAGE + ".provider");
        return (Uri) Class.forName("androidx.core.content.FileProvider$a").getMethod("b", File.class).invoke(provider, file);
    }

    /**
     * Below API 26 this returns true. Otherwise it calls canRequestPackageInstalls reflectively,
     * and any exception counts as not allowed.
     */
    static boolean allowed(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try { return Boolean.TRUE.equals(PackageManager.class.getMethod("canRequestPackageInstalls").invoke(activity.getPackageManager())); }
        catch (Exception ignored) { return false; }
    }

    static void install(final Activity activity, final File file, final Info info) {
        if (!EasyGuard.alive(activity)) return;
        try {
            // Without permission, the file is kept as pending and the per-app unknown-sources
            // settings screen opens; resumed retries after the user returns.
            if (!allowed(activity)) {
                pending = file; pendingInfo = info;
                Toast.makeText(activity, "Permite instalar actualizaciones de OTT FÁCIL y vuelve a la app.", Toast.LENGTH_LONG).show();
                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + PACKAGE)));
                return;
            }
            final WeakReference<Activity> weak = new WeakReference<Activity>(activity);
            final Context applicationContext = activity.getApplicationContext();
            // Pending is cleared before verification, so a file that fails verification has to be
            // downloaded again.
            pending = null; pendingInfo = null; busy = true;
            IO.execute(new Runnable() { public void run() {
                Exception failure;
                // The file is verified again because time may have passed since the download, for
                // example during the permission detour.
                try { validate(applicationContext, file, info); failure = null; }
                catch (Exception error) { failure = error; }
                final Exception error = failure;
                MAIN.post(new Runnable() { public void run() {
                    busy = false; Activity current = weak.get();
                    if (!EasyGuard.alive(current)) return;
                    if (error != null) { Toast.makeText(current, "La actualización no se ha podido verificar. Vuelve a descargarla.", Toast.LENGTH_LONG).show(); return; }
                    try {
                        Uri uri = fileUri(current, file);
                        // The read grant and the clip data together give the installer access to
                        // the content URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(uri, "application/vnd.android.package-archive"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(ClipData.newRawUri("OTT FACIL update", uri));
                        current.startActivity(intent);
                    } catch (Exception failure) { Toast.makeText(current, "No se puede abrir el instalador.", Toast.LENGTH_LONG).show(); }
                }});
            }});
        } catch (Exception ignored) { pending = null; pendingInfo = null; Toast.makeText(activity, "No se puede abrir el instalador. Comprueba el permiso para instalar apps.", Toast.LENGTH_LONG).show(); }
    }
}
