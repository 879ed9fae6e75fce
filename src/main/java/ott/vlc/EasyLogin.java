/*
 * Makes the login panel usable with a remote: username, password and submit form a fixed up-down
 * chain, and center or enter opens the keyboard on a field or presses submit. active tells whether
 * either field is on screen, and bind wires the chain once the panel's views exist, then hands
 * them to EasyLoginPanel.watch.
 */
package ott.vlc;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.zeppplay.ott.facil.R;

public final class EasyLogin {
   static final int USER = R.id.et_username;
   static final int PASS = R.id.old_password;
   static final int SUBMIT = R.id.username_login_submit_btn;

   static boolean visible(View view) {
      Rect rect = new Rect();
      return view != null && view.isShown() && view.getGlobalVisibleRect(rect);
   }

   /**
    * True if the username or password field is shown and at least partly on screen.
    */
   public static boolean active(Activity activity) {
      if (activity == null) return false;
      View user = activity.findViewById(USER);
      View pass = activity.findViewById(PASS);
      return visible(user) || visible(pass);
   }

   /**
    * Focus is requested first and the keyboard shown on a later pass of the message loop, only if
    * the field is still shown and still focused then.
    */
   static void keyboard(final EditText field) {
      field.requestFocus();
      field.post(new Runnable() {
         public void run() {
            if (!field.isShown() || !field.hasFocus()) return;
            Object service = field.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (service instanceof InputMethodManager)
               ((InputMethodManager) service).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
         }
      });
   }

   public static void bind(View panel) {
      final View userView = panel.findViewById(USER);
      final View passView = panel.findViewById(PASS);
      final View submitView = panel.findViewById(SUBMIT);
      // Does nothing unless all three views exist with the expected types.
      if (!(userView instanceof EditText) || !(passView instanceof EditText) || !(submitView instanceof Button)) return;
      final EditText user = (EditText) userView;
      final EditText pass = (EditText) passView;
      final Button submit = (Button) submitView;
      final View[] order = new View[] { user, pass, submit };

      for (int idx = 0; idx < order.length; idx++) {
         final int position = idx;
         View view = order[idx];
         view.setFocusable(true);
         view.setFocusableInTouchMode(true);
         // Left and right stay on the same control; up and down follow the field order.
         view.setNextFocusLeftId(view.getId());
         view.setNextFocusRightId(view.getId());
         // Indices are clamped, so up from username and down from submit stay on the same control.
         view.setNextFocusUpId(order[Math.max(0, idx - 1)].getId());
         view.setNextFocusDownId(order[Math.min(2, idx + 1)].getId());
         view.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View target, int key, KeyEvent event) {
               if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                  // Moves once per press: key repeats and releases are still consumed but ignored.
                  if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                     // Example: down on password, position 1, gives next 2, the submit button;
                     // down on submit gives min(2, 3) = 2 again.
                     int next = Math.max(0, Math.min(2, position + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)));
                     order[next].requestFocus();
                  }
                  return true;
               }
               if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                  // Acts only on a release that was not cancelled, so a held or aborted press does
                  // nothing.
                  if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                     if (target instanceof EditText) keyboard((EditText) target);
                     else target.performClick();
                  }
                  return true;
               }
               return false;
            }
         });
      }

      // Clicking either field brings up the keyboard on it.
      View.OnClickListener type = new View.OnClickListener() {
         public void onClick(View target) {
            keyboard((EditText) target);
         }
      };
      user.setOnClickListener(type);
      pass.setOnClickListener(type);
      EasyLoginPanel.watch(panel, user, pass, submit);
   }
}
