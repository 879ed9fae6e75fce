package ott.vlc;

import android.app.Activity;
import android.view.View;

class TopNav43$3 implements View.OnClickListener {
    private final Activity activity;
    TopNav43$3(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the account dialog for this activity.
     */
    @Override public void onClick(View b) { TopNav43.account(activity); }
}
