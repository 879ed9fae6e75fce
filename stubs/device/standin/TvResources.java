// Device stand-in: the configuration of a TV. A TV is driven by keys, so its default touch mode
// (the framework's config_defaultInTouchMode, true on phones) is false: a view not yet attached to
// its window is not in touch mode, and the app can focus a button right after it shows a dialog,
// as it does on the device. Every other value comes from the resources as they are.
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class TvResources extends ShadowResources {
    @RealObject Resources resources;

    /** com.android.internal.R.bool.config_defaultInTouchMode. */
    static final int DEFAULT_IN_TOUCH_MODE = 17891629;

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }

    @Implementation
    protected boolean getBoolean(int id) {
        return id != DEFAULT_IN_TOUCH_MODE && reflector(ResourcesReflector.class, resources).getBoolean(id);
    }
}
