// Host app stand-in: the host's live TV groups, by group id.
package v5;

import org.bitspark.android.beans.GroupBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class e {
    public static Map<Integer, GroupBean> d = new ConcurrentHashMap<Integer, GroupBean>();
}
