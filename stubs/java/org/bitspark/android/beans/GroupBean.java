// Host app stand-in: one TV folder (group) of the host, with its channels.
package org.bitspark.android.beans;

import java.util.ArrayList;
import java.util.List;

public class GroupBean {
    public int id;
    public String name;
    public boolean restrictedAccess;
    /** The host spells it with three n. */
    public List<ChannelBean> channnels = new ArrayList<ChannelBean>();
}
