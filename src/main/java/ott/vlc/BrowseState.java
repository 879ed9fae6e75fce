/*
 * Reads the host's channel list and the group it shows through public fields, by reflection. A
 * missing field, a wrong type or a null adapter reaches the caller as an exception.
 */
package ott.vlc;

import android.app.Activity;
import android.widget.ListView;

/** Estado de la lista de canales del cliente, leído por reflexión. */
final class BrowseState {
    /** The host's channel list: a public ListView field of the activity. */
    static ListView list(Activity activity, String field) throws Exception {
        return (ListView) activity.getClass().getField(field).get(activity);
    }

    /** The group the list shows, from its adapter's public "group" field; -5 is favourites. */
    static int group(ListView list) throws Exception {
        Object adapter = list.getAdapter();
        return adapter.getClass().getField("group").getInt(adapter);
    }
}
