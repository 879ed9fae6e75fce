// Host app stand-in: the signed-in session (user and service) and the VOD endpoints, which point
// at the stand-in server named by the system property ott.facil.server.
package v5;

import android.net.Uri;

public class k {
    public static class User {
        public String user_name;
        public String expire_time;
        public String token;
    }

    public static class Service {
        public boolean enabledVoD;
    }

    /** VOD endpoints: l searches titles, m lists a category's titles. */
    public static final class c {
        public static final c l = new c("vod/search");
        public static final c m = new c("vod/category");
        final String path;

        c(String path) { this.path = path; }
    }

    public static k d;

    public User user = new User();
    public Service service = new Service();

    public static String e(c endpoint) {
        return System.getProperty("ott.facil.server", "http://127.0.0.1:1") + "/" + endpoint.path;
    }

    /** Adds the session's auth parameter. */
    public static String b(String url) {
        String token = d == null ? "" : d.user.token;
        return url + (url.contains("?") ? "&" : "?") + "auth=" + Uri.encode(token);
    }
}
