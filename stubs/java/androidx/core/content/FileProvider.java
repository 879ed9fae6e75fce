// Stand-in for the host's bundled FileProvider (its shrunk names a and b): a content Uri for a file.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static final class a {
        final String authority;

        a(String authority) { this.authority = authority; }

        /**
         * Always gives the segment files plus the file name, with no check; the library maps its
         * configured roots and throws for a file outside them.
         */
        public Uri b(File file) {
            return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath("files").appendPath(file.getName()).build();
        }
    }

    public static a a(Context context, String authority) {
        return new a(authority);
    }
}
