/*
 * Shows a black full-screen loading view with a logo, an indeterminate gold bar, a status line and
 * a hidden continue button. welcome returns a passive copy, while attach lays a watching copy over
 * the activity's content unless the sports folders are already prepared or a copy carrying its tag
 * is already present. A watching copy checks progress on every global layout and every 250 ms,
 * shows the folder count, and removes itself once sportsFirst reports ready or the username field
 * appears. After 18 seconds it offers the continue button, and key lets the activity route remote
 * keys to whichever copy is shown.
 */
package ott.vlc;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zeppplay.ott.facil.R;

import java.util.Map;

public final class EasyLoading extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {
   final Activity host;
   /**
    * True only for the copy made by attach; only that copy registers listeners and timers and ever
    * removes itself.
    */
   final boolean watch;
   final Handler handler = new Handler();
   final TextView message;
   final Button continueButton;
   /**
    * Posted once, 18 seconds after attachment, and cancelled on detach.
    */
   final Runnable slow = new Runnable() {
      public void run() {
         message.setText("La conexión está tardando más de lo habitual.");
         continueButton.setVisibility(View.VISIBLE);
         continueButton.requestFocus();
      }
   };
   /**
    * Reposts itself every 250 ms while the view has a parent, so progress is checked even when no
    * layout pass happens.
    */
   final Runnable refresh = new Runnable() {
      public void run() {
         onGlobalLayout();
         if (getParent() != null) handler.postDelayed(this, 250);
      }
   };

   EasyLoading(Activity activity, boolean wait) {
      super(activity);
      host = activity;
      watch = wait;
      // The tag lets attach and key find an existing copy in the view tree.
      setTag("ott_facil_loading");
      setOrientation(VERTICAL);
      setGravity(Gravity.CENTER);
      setBackgroundColor(Color.BLACK);
      setPadding(EasyHome.px(activity, 24), EasyHome.px(activity, 18), EasyHome.px(activity, 24), EasyHome.px(activity, 18));

      ImageView logo = new ImageView(activity);
      logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
      logo.setImageResource(getResources().getIdentifier("logo_splash", "mipmap", activity.getPackageName()));
      logo.setContentDescription("OTT FÁCIL");
      addView(logo, new LayoutParams(EasyHome.px(activity, 275), EasyHome.px(activity, 275)));

      ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
      progress.setIndeterminate(true);
      if (progress.getIndeterminateDrawable() != null) progress.getIndeterminateDrawable().setColorFilter(EasyHome.GOLD, PorterDuff.Mode.SRC_IN);
      LayoutParams bar = new LayoutParams(EasyHome.px(activity, 350), EasyHome.px(activity, 10));
      bar.topMargin = EasyHome.px(activity, 22);
      addView(progress, bar);

      message = EasyHome.text(activity, "Preparando OTT FÁCIL…", 21, false);
      message.setGravity(Gravity.CENTER);
      LayoutParams copy = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      copy.topMargin = EasyHome.px(activity, 16);
      addView(message, copy);

      continueButton = EasyHome.button(activity, "CONTINUAR", 21);
      continueButton.setVisibility(GONE);
      LayoutParams continueLayout = new LayoutParams(EasyHome.px(activity, 350), EasyHome.px(activity, 52));
      continueLayout.topMargin = EasyHome.px(activity, 12);
      addView(continueButton, continueLayout);
      continueButton.setOnClickListener(new OnClickListener() {
         public void onClick(View view) { remove(); }
      });
   }

   public static View welcome(Activity activity) { return new EasyLoading(activity, false); }

   public static void attach(Activity activity) {
      EasyHome home = EasyHome.get(activity);
      // When the sports data is already ready for the current groups, account, hidden folders and
      // lock state, no loading view is added.
      if (home != null && home.sportsFirst.ready(SportsChannels.groups(), Folders.account(), Folders.hidden(activity, 0),
            SportsChannels.unlocked(), System.currentTimeMillis())) return;
      View root = activity.findViewById(android.R.id.content);
      if (root instanceof FrameLayout && root.findViewWithTag("ott_facil_loading") == null)
         ((FrameLayout) root).addView(new EasyLoading(activity, true), new FrameLayout.LayoutParams(
               FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
   }

   public static boolean key(Activity activity, KeyEvent event) {
      View root = activity.findViewById(android.R.id.content);
      if (root == null) return false;
      View loading = root.findViewWithTag("ott_facil_loading");
      if (!(loading instanceof EasyLoading) || !loading.isShown()) return false;
      EasyLoading screen = (EasyLoading) loading;
      int code = event.getKeyCode();
      // Back is consumed on both press and release, and the exit prompt opens only on release, so
      // it opens once per press.
      if (code == KeyEvent.KEYCODE_BACK) {
         if (event.getAction() == KeyEvent.ACTION_UP) EasyGuard.confirmExit(activity);
         return true;
      }
      // Keycodes from up through center cover the four arrows and center; these and enter are
      // swallowed while the view shows, and a center or enter release dismisses it only once
      // continue is offered.
      if ((code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER) || code == KeyEvent.KEYCODE_ENTER) {
         if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)
               && event.getAction() == KeyEvent.ACTION_UP && screen.continueButton.getVisibility() == View.VISIBLE) screen.remove();
         return true;
      }
      return false;
   }

   /**
    * Requires the view to be shown and some part of it on screen.
    */
   boolean visible(View view) {
      Rect rect = new Rect();
      return view != null && view.isShown() && view.getGlobalVisibleRect(rect);
   }

   public void onGlobalLayout() {
      // A passive copy, or one whose host EasyGuard reports as no longer alive, does nothing.
      if (!watch || !EasyGuard.alive(host)) return;
      // A visible username field means the login screen is up, so the loading view gives way to
      // it.
      if (visible(host.findViewById(R.id.et_username))) { remove(); return; }
      EasyHome home = EasyHome.get(host);
      if (home == null || !visible(home)) return;
      Object data = SportsChannels.groups();
      if (!(data instanceof Map) || ((Map<?, ?>) data).isEmpty()) return;
      EasyGuide.prepare(home);
      int total = home.sportsFirst.total;
      int done = home.sportsFirst.done;
      // Example: done 7 with total 5 shows "5 de 5"; with total 0 the generic text shows instead.
      message.setText(total > 0 ? "Preparando deportes · " + Math.min(done, total) + " de " + total + " carpetas" : "Preparando tus canales deportivos…");
      if (home.sportsFirst.ready(data, Folders.account(), Folders.hidden(host, 0), SportsChannels.unlocked(), System.currentTimeMillis())) remove();
   }

   /**
    * Prepares the guide before leaving, whether removal came from readiness, the login screen or
    * the continue button.
    */
   void remove() {
      EasyHome home = EasyHome.get(host);
      EasyGuide.prepare(home);
      if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
   }

   /**
    * Timers start on each attach and detach cancels them, so a re-attached view restarts its
    * 18-second count.
    */
   @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (watch) {
         getViewTreeObserver().addOnGlobalLayoutListener(this);
         handler.postDelayed(slow, 18000);
         handler.postDelayed(refresh, 250);
      }
   }

   @Override protected void onDetachedFromWindow() {
      handler.removeCallbacks(slow);
      handler.removeCallbacks(refresh);
      // Removing a listener from an observer that is no longer alive throws, hence the check.
      if (watch && getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnGlobalLayoutListener(this);
      super.onDetachedFromWindow();
   }
}
