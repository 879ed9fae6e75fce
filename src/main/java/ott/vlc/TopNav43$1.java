package ott.vlc;

import android.app.Activity;
import android.view.View;

class TopNav43$1 implements View.OnClickListener {
    private final Activity activity;
    TopNav43$1(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View b) {
        // Records the clicked tab before the favorites shortcut runs.
        TopMenuFocus.remember(activity, b);
        TopNav43.favorites(activity);
    }
}
