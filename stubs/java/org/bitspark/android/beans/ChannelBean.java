// Host app stand-in (the host IPTV app is not rebuilt): a channel or a film/series title as the
// host keeps it, readable by fastjson from the stand-in data and the VOD server.
package org.bitspark.android.beans;

import java.util.ArrayList;
import java.util.List;

public class ChannelBean {
    public static class Name {
        public String init;

        public String getInit() { return init; }
    }

    public static class Tag {
        public int id;
        public boolean restrictedAccess;

        public int getId() { return id; }
        public boolean isRestrictedAccess() { return restrictedAccess; }
    }

    public int chid;
    public Name name;
    public List<String> sources = new ArrayList<String>();
    public List<Tag> tags = new ArrayList<Tag>();
    public int level;
    public int seasons;

    public int getChid() { return chid; }
    public Name getName() { return name; }
    public List<String> getSources() { return sources; }
    public List<Tag> getTags() { return tags; }
    public int getLevel() { return level; }
    public int getSeasons() { return seasons; }
}
