package com.evrobex.soundloadercolor.core.manager;

import android.os.Environment;
import android.util.Log;

import java.net.InetAddress;

/**
 * Our regex functions are also included here for convenience
 */
public class SafetyManager {
    private static final String TAG = SafetyManager.class.getName();

    public static final String PROTOCOL_HTTPS = "https://";
    public static final String SUBDOMAIN_1 = "soundcloud.com";
    public static final String SUBDOMAIN_2 = "soundcloud.app";

    public static final String QUERY_CLIENT_ID = "?client_id=";
    public static final String FLAG_START_QUERY = "?";

    /**
     * formatFileName caps names at 29 characters, while rmSensitiveChars allows one more, 30.
     */
    public static final int MAX_LENGTH_FILENAME = 29;
    public static final String EXTENSION_MP3 = ".mp3";
    public static final String MIME_MP3 = "audio/mpeg";

    /**
     * These paths are computed once, when the class loads. The trailing "/" lets a file name be
     * appended directly.
     */
    public static final String ABSOLUTE_PATH_DOCS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/";
    public static final String ABSOLUTE_PATH_PICS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
    public static final String ABSOLUTE_PATH_MUSIC = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/";


    public static final int RUNS_PER_RATE_DIALOG = 16;

    /**
     * Used to check if a given url is valid
     */
    public static boolean isValidUrl(String url) {
        // A plain substring test anywhere in the string, not a host check. url must not be null.
        return url.contains(SUBDOMAIN_2) || url.contains(SUBDOMAIN_1) || url.contains(".sndcdn.");
    }

    /**
     * Used to remove sensitive characters from user input
     */
    public static String rmSensitiveChars(String str) {
        // Remove sensitive characters
        str = str.replaceAll("[^a-zA-Z0-9_]", "").replace("__", "_");

        // Limit the length, then strip underscores at the start and end of the string
        if (str.length() > SafetyManager.MAX_LENGTH_FILENAME + 1) {
            // Cut to 30 characters before trimming, so the result can end up shorter than 30.
            str = str.substring(0, SafetyManager.MAX_LENGTH_FILENAME + 1);
        }
        // The length guard keeps a lone "_" so the check below can replace it. For example,
        // "_Hello World_!" becomes "_HelloWorld_", then "HelloWorld". The replace is a single
        // pass, so "___" still ends up as "__".
        while (str.startsWith("_") && str.length() > 1) {
            str = str.substring(1);
        }
        while (str.endsWith("_") && str.length() > 1) {
            str = str.substring(0, str.lastIndexOf("_"));
        }

        // An empty result, for example from "!!!", is returned as is.
        if (str.equals("_")) {
            str = "soundloadercolor";
        }

        return str;
    }

    /**
     * Used to figure out if the device is connected to the internet
     */
    public static boolean isInternetAvailable() {
        try {
            // This is a DNS lookup. Called on the main thread, Android throws
            // NetworkOnMainThreadException, which the catch turns into false.
            InetAddress ipAddress = InetAddress.getByName("google.com");

            // A resolved address always prints as non-empty text, so the result follows whether
            // the name resolved.
            return !ipAddress.toString().equals("");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a file name from a page title whose parts are separated by '|'
     */
    public static String formatFileName(String str) {
        str = str.trim();
        if (str.startsWith("Stream")) {
            // replace removes every "Stream" in the title, not just the leading one.
            str = str.replace("Stream", "");
        }

        if (str.contains("|")) {
            // Keeps the middle part of a three-part title. For example, "A | B | C" becomes " A |
            // B " and then " B ", which ends as "B". A two-part "A | B" gives "A".
            str = str.substring(0, str.lastIndexOf("|"));
        }
        if (str.contains("|")) {
            str = str.substring(str.indexOf("|") + 1);
        }

        str = str.replaceAll("[^a-zA-Z0-9_]", "").replace("__", "_");

        // Limit the length, then strip underscores at the start and end of the string
        if (str.length() > SafetyManager.MAX_LENGTH_FILENAME) {
            str = str.substring(0, SafetyManager.MAX_LENGTH_FILENAME);
        }
        while (str.startsWith("_") && str.length() > 1) {
            str = str.substring(1);
        }
        while (str.endsWith("_") && str.length() > 1) {
            str = str.substring(0, str.lastIndexOf("_"));
        }

        // Unlike rmSensitiveChars, an empty result is also replaced here.
        if (str.isEmpty() || str.equals("_")) {
            str = "file_name";
        }

        return str;
    }

    /**
     * Keeps the text before the first "?" and the part from the first "?" up to the last one. For
     * example, "a?x=1?y=2" becomes "a?x=1". A url with one or no "?" is returned unchanged.
     */
    public static String formatStreamUrl(String str) {
        if (str.contains(FLAG_START_QUERY)) {
            int i = str.indexOf(FLAG_START_QUERY);
            int e = str.lastIndexOf(FLAG_START_QUERY);

            String tmp1 = str.substring(0, i);
            String tmp2 = (i < e) ? str.substring(i, e) : str.substring(i);

            str = tmp1 + tmp2;
        }

        return str;
    }

    /**
     * Appends the client id query to a stream url
     */
    public static String formatFullStreamUrl(String streamUrl, String clientId) {
        Log.i(TAG, ".formatFullStreamUrl");

        // Adds a new "?" query, so streamUrl should carry no query of its own. clientId is
        // appended without encoding.
        return streamUrl + QUERY_CLIENT_ID + clientId;
    }

    /**
     * Used to make sure our share url is formatted properly
     */
    public static String formatShareUrl(String str) {
        Log.i(TAG, ".formatShareUrl");

        // Use the non-mobile host
        if (str.contains("m.soundcloud")) {
            // Replaces every occurrence, not only the host.
            str = str.replace("m.soundcloud", "soundcloud");
        }
        // Text without an https link gives "", which the callers take as an invalid link.
        str = str.contains(PROTOCOL_HTTPS) ? str.substring(str.indexOf(PROTOCOL_HTTPS)) : "";
        if (str.contains("?")) {
            str = str.substring(0, str.indexOf("?"));
        }

        str = str.trim();
        if (str.contains(" ")) {
            // Anything after the first space following the link is dropped.
            str = str.substring(0, str.indexOf(" "));
        }

        return str;
    }
}
