// Host app stand-in: the host's VOD list adapter, which its VOD player reads the title from.
package u5;

import android.content.Context;

import java.util.List;

public class w {
    public interface b {
    }

    public final List<?> items;
    public final Context context;
    public final int group;

    public w(List<?> items, Context context, int group) {
        this.items = items;
        this.context = context;
        this.group = group;
    }
}
