/*
 * Holds the fixed page addresses that MainActivity passes as the "url" extra to
 * WebviewSocialActivity, one per menu button; only the Facebook address uses https.
 */
package com.garvadex.looktung;

public class ApplicationManager {
    public static final String station_shiftdj  = "http://station.example/shiftdj";
    public static final String station_fanclub  = "http://station.example/club";
    public static final String station_topchart = "http://station.example/topchart";
    public static final String station_activity = "http://station.example/Activity";
    public static final String station_website  = "http://station.example/";
    public static final String station_facebook = "https://www.facebook.com/exampleradio/";

}
