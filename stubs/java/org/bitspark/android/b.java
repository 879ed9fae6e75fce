// Host app stand-in: the host's user agent for its HTTP requests.
package org.bitspark.android;

public class b {
    public static String m = "OTTFacilHost/1.0 (Android)";
}
