// Host app stand-in: the host's VOD groups, each with its categories (items).
package v5;

import org.bitspark.android.beans.ChannelBean;

import java.util.ArrayList;
import java.util.List;

public class o {
    public static class Item {
        public int id;
        public ChannelBean.Name name;
        public boolean restrictedAccess;
        /** Empty: the app builds the category URL from the VOD endpoint and the id. */
        public String url = "";

        public int getId() { return id; }
        public ChannelBean.Name getName() { return name; }
        public boolean isRestrictedAccess() { return restrictedAccess; }
    }

    public static class Group {
        public int group_id;
        public boolean restrictedAccess;
        public List<Item> items = new ArrayList<Item>();
    }

    public static List<Group> g = new ArrayList<Group>();
}
