/*
 * Records uncaught exceptions to a file in app-private storage and shows the last one in a
 * diagnostics dialog. It also shows dialogs only while their activity is still alive, catching
 * window errors instead of crashing. It runs the exit confirmation, keeping a weak reference to it
 * so repeated requests don't stack it and destroy can dismiss it. Any dialog-window failure it
 * catches is fed back into the same crash record.
 */
package ott.vlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;

/** Cierre controlado y diagnóstico mínimo. */
public final class EasyGuard {
	/**
	 * Set under the synchronized install, so the handler is chained only once per process.
	 */
	static boolean installed;
	/**
	 * Weak, so a dismissed exit dialog is not held alive by this static field.
	 */
	static WeakReference<AlertDialog> exit = new WeakReference<AlertDialog>(null);

	public static boolean alive(Activity activity) {
		if (activity == null || activity.isFinishing()) return false;
		try {
			// isDestroyed is looked up by reflection; if the lookup or call throws, the exception
			// is swallowed and the activity counts as alive.
			Object done = activity.getClass().getMethod("isDestroyed").invoke(activity);
			if (Boolean.TRUE.equals(done)) return false;
		} catch (Exception ignored) {}
		return true;
	}
	public static synchronized void install(Context context) {
		if (installed) return;
		installed = true;
		// The application context is captured so the handler does not keep the calling activity
		// reachable.
		final Context app = context.getApplicationContext();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable throwable) {
				// Records first, then hands over to the earlier handler so its usual handling
				// still runs; with no earlier handler it just returns.
				record(app, throwable);
				if (previous != null) previous.uncaughtException(thread, throwable);
			}
		});
	}
	static void record(Context context, Throwable throwable) {
		// Everything is inside a Throwable catch, so a failure while writing never stops the crash
		// handler from reaching the earlier handler.
		try {
			StringWriter buffer = new StringWriter();
			throwable.printStackTrace(new PrintWriter(buffer));
			String stamp = "OTT FÁCIL 1.25 · " + new Date() + "\nAndroid " + Build.VERSION.RELEASE + " · " + Build.MODEL + "\n";
			// Los enlaces se ocultan para no guardar direcciones de listas en el registro.
			String text = hideLinks(stamp + buffer);
			// Capped at 32768 characters; diagnostics reads at most 32768 bytes back.
			if (text.length() > 32768) text = text.substring(0, 32768);
			// The file is overwritten each time, so only the most recent crash is kept.
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "ultimo-cierre.txt"));
			try { out.write(text.getBytes("UTF-8")); } finally { out.close(); }
		} catch (Throwable ignored) {}
	}
	static String hideLinks(String text) {
		return text.replaceAll("https?://\\S+", "[enlace omitido]");
	}
	/**
	 * Returns true only when the dialog was shown; false if the activity is gone or the window was
	 * rejected.
	 */
	static boolean show(Activity activity, Dialog dialog) {
		if (!alive(activity)) return false;
		try {
			dialog.show();
			// MATCH_PARENT for width and height makes the dialog fill the screen. This only takes
			// effect once the window exists after show().
			if (dialog.getWindow() != null) dialog.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Navigation and focus are attached after show, once the dialog's views exist.
			EasyNavigation.install(activity, dialog);
			EasyFocus.dialog(dialog);
			return true;
		} catch (WindowManager.BadTokenException error) {
			record(activity, error);
		} catch (IllegalArgumentException error) {
			record(activity, error);
		}
		return false;
	}
	public static void confirmExit(final Activity activity) {
		if (!alive(activity)) return;
		AlertDialog pending = exit.get();
		// An exit dialog already showing for this same activity is reused rather than stacked.
		if (pending != null && pending.isShowing() && pending.getOwnerActivity() == activity) return;
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle("¿Estás seguro de salir de la app?")
			.setMessage("Puedes quedarte para seguir viendo la televisión.")
			.setPositiveButton("SÍ, SALIR", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Updates and any open home dialog are closed before finishing the activity.
					EasyUpdates.destroy(activity);
					EasyHome home = EasyHome.get(activity);
					if (home != null) home.closeDialog();
					activity.finish();
				}
			})
			.setNegativeButton("NO, QUEDARME", null)
			.create();
		dialog.setOwnerActivity(activity);
		// Stored before show so destroy can find and dismiss it.
		exit = new WeakReference<AlertDialog>(dialog);
		try {
			dialog.show();
			// getButton only returns the buttons once the dialog has been shown, so styling
			// follows show.
			styleExitButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
			styleExitButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
			// Focus starts on the stay button, so an accidental confirm press keeps the app open.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
		} catch (WindowManager.BadTokenException error) {
			record(activity, error);
		}
	}
	static void styleExitButton(Button button) {
		focusRoot(button);
		button.setTextColor(0xFF071020);
		button.setTextSize(18f);
		button.setAllCaps(false);
		button.setBackgroundColor(EasyHome.GOLD);
		button.setSingleLine(false);
		// 12 dp to pixels, rounded: at density 2.0 this gives 24 px side padding, 12 px vertical
		// padding and a 96 px minimum height.
		int padding = (int) (12 * button.getResources().getDisplayMetrics().density + .5f);
		button.setPadding(padding, padding / 2, padding, padding / 2);
		button.setMinimumHeight(padding * 4);
	}
	static void focusRoot(Button button) {
		View root = button.getRootView();
		if (root instanceof ViewGroup) EasyFocus.attachRoot((ViewGroup) root);
	}
	public static void destroy(Activity activity) {
		AlertDialog dialog = exit.get();
		// Only the dialog owned by this activity is dismissed.
		if (dialog != null && dialog.getOwnerActivity() == activity) {
			try { dialog.dismiss(); } catch (RuntimeException ignored) {}
			exit.clear();
		}
	}
	static void diagnostics(Activity activity) {
		String text = "No hay un cierre Java registrado. Si vuelve a cerrarse, abre otra vez esta pantalla.";
		try {
			File file = new File(activity.getFilesDir(), "ultimo-cierre.txt");
			// A missing file has length 0, so opening it throws and the default message stays.
			byte[] data = new byte[(int) Math.min(file.length(), 32768)];
			FileInputStream in = new FileInputStream(file);
			int count; try { count = in.read(data); } finally { in.close(); }
			// read returns -1 on an empty file, which also keeps the default message.
			if (count > 0) text = new String(data, 0, count, "UTF-8");
		} catch (Exception ignored) {}
		ScrollView scroll = new ScrollView(activity);
		TextView body = EasyHome.text(activity, text, 17, false);
		body.setPadding(24, 24, 24, 24);
		scroll.addView(body);
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle("Diagnóstico del último cierre")
			.setView(scroll)
			.setPositiveButton("CERRAR", null)
			.create();
		if (alive(activity)) {
			try {
				dialog.show();
				EasyFocus.dialog(dialog);
				styleExitButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
			} catch (WindowManager.BadTokenException error) { record(activity, error); }
		}
	}
}
