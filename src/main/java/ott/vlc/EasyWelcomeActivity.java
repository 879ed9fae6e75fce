/*
 * Shows a full-screen welcome view and, after 1.1 seconds, starts the client's main activity, then
 * finishes itself.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Pantalla de bienvenida que abre Spark tras una breve pausa.
 */
public final class EasyWelcomeActivity extends Activity {
    final Handler handler = new Handler();

    /**
     * Skipped when the activity is already finishing. CLEAR_TOP with SINGLE_TOP reuses an instance
     * of the target that is already running instead of stacking a second one.
     */
    final Runnable launch = new Runnable() {
        @Override public void run() {
            if (isFinishing()) return;
            Intent spark = new Intent();
            spark.setClassName(getPackageName(), "org.bitspark.android.Spark");
            spark.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(spark);
            finish();
        }
    };

    ImageView image;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        EasyGuard.install(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(EasyLoading.welcome(this));
        handler.postDelayed(launch, 1_100L);
    }

    @Override protected void onDestroy() {
        // Removing the pending launch stops a screen that was closed early from opening the main
        // activity afterwards.
        handler.removeCallbacks(launch);
        if (image != null) image.setImageDrawable(null);
        super.onDestroy();
    }
}
