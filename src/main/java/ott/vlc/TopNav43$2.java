package ott.vlc;

import android.app.Activity;
import android.view.View;

class TopNav43$2 implements View.OnClickListener {
    private final Activity activity;
    TopNav43$2(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View ignored) {
        // Opens search; the clicked view itself is not used.
        TopNav43.search(activity);
    }
}
