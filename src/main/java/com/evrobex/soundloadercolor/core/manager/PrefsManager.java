package com.evrobex.soundloadercolor.core.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.evrobex.soundloadercolor.R;

/**
 * Wraps one private preferences file named by R.string.prefs_file_name. The getters return "" (or
 * 0 for the run count) when a key has never been written.
 */
public class PrefsManager {
    private static final String TAG = PrefsManager.class.getName();

    /**
     * String resource ids, not keys. Each is resolved with context.getString during init, and its
     * text becomes the stored key. Adding an id here gives that key a starting value on first
     * launch.
     */
    private static final int[] KEY_IDS = {
            R.string.prefs_key_stream_url,
            R.string.prefs_key_full_stream_url,
            R.string.prefs_key_client_id,
            R.string.prefs_key_playlist_url,
            R.string.prefs_key_download_url,
            R.string.prefs_key_folder,
            R.string.prefs_key_filename,
            R.string.prefs_key_file_ext,
            R.string.prefs_key_thumbnail_url,
            R.string.prefs_key_artwork_path,
            R.string.prefs_key_original_url,
            R.string.prefs_song_title,
            R.string.prefs_song_artist,
            R.string.prefs_album_title
    };

    /**
     * Every getter and setter below dereferences this field. It stays null if initSharedPrefs
     * caught a NullPointerException, for example from a null context.
     */
    SharedPreferences sharedPrefs;

    public PrefsManager(Context context) {
        initSharedPrefs(context);
    }

    /**
     * Initializing the SharedPreferences instance
     */
    public void initSharedPrefs(Context context) {
        try {
            // MODE_PRIVATE keeps the file readable only by this app.
            sharedPrefs = context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE);

            // From here, our Shared Preferences are being initialized
            SharedPreferences.Editor editor = sharedPrefs.edit();

            // Only seeded when absent, so building a new PrefsManager never resets the stored run
            // count.
            if (!sharedPrefs.contains("TOTAL_RUNS")) {
                editor.putInt("TOTAL_RUNS", 0);
            }
            editor.apply();

            if (!sharedPrefs.contains("SHOW_RATE_DIALOG")) {
                editor.putBoolean("SHOW_RATE_DIALOG", true);
            }

            // Every missing key starts out empty
            for (int i = 0; i < KEY_IDS.length; ++i) {
                // The stored key is whatever text the resource holds, not the resource name.
                String key = context.getString(KEY_IDS[i]);

                // Only missing keys are written, so values saved by the setters survive restarts.
                if (!sharedPrefs.contains(key)) {
                    editor.putString(key, "");
                    editor.apply();
                }
            }
            for (int i = 0; (i + 1) < KEY_IDS.length; ++i) {
                String key = context.getString(KEY_IDS[i]);

                // The loop above left new keys empty: the folder and extension get their defaults.
                if (sharedPrefs.getString(key, "").isEmpty()) {
                    if (key.toLowerCase().contains("folder")) {
                        editor.putString(key, Environment.DIRECTORY_MUSIC);
                    } else if (key.toLowerCase().contains("extension")) {
                        editor.putString(key, SafetyManager.EXTENSION_MP3);
                    } else {
                        editor.putString(key, "");
                    }
                    editor.apply();
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Edge Error: NullPointer during initSharedPrefs");
            e.printStackTrace();
        }
    }

    /**
     * Returns the live instance. Edits made through it go to the same file this class reads.
     */
    public SharedPreferences getSharedPrefs() {
        return sharedPrefs;
    }

    /**
     * Sets the PLAYLIST_URL in SharedPreferences
     */
    public void setPlaylistUrl(String playlistUrl) {
        Log.i(TAG, "set PLAYLIST_URL in shared prefs: {PLAYLIST_URL," + playlistUrl + "}");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("PLAYLIST_URL", playlistUrl);
        editor.apply();
    }

    /**
     * Gets the PLAYLIST_URL saved in SharedPreferences
     */
    public String getPlaylistUrl() {
        return sharedPrefs.getString("PLAYLIST_URL", "");
    }

    /**
     * Sets the STREAM_URL in SharedPreferences
     */
    public void setStreamUrl(String url) {
        Log.i(TAG, "set STREAM_URL in shared prefs: {STREAM_URL," + url + "}");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("STREAM_URL", url);
        editor.apply();
    }

    /**
     * Gets the STREAM_URL saved in SharedPreferences
     */
    public String getStreamUrl() {
        return sharedPrefs.getString("STREAM_URL", "");
    }

    /**
     * Sets the CLIENT_ID in SharedPreferences
     */
    public void setClientId(String clientId) {
        Log.i(TAG, "set CLIENT_ID in shared prefs: {CLIENT_ID," + clientId + "}");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("CLIENT_ID", clientId);
        editor.apply();
    }

    /**
     * Gets the CLIENT_ID saved in SharedPreferences
     */
    public String getClientId() {
        return sharedPrefs.getString("CLIENT_ID", "");
    }

    /**
     * Sets the FILE_NAME in SharedPreferences
     */
    public void setFileName(String fileName) {
        // The name is sanitized before storing: only letters, digits and '_' remain, at most 30
        // characters. For example, "My Song!" is stored as "MySong".
        fileName = SafetyManager.rmSensitiveChars(fileName);

        Log.i(TAG, "set FILE_NAME in shared prefs: {FILE_NAME," + fileName + "}");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("FILE_NAME", fileName);
        editor.apply();
    }

    /**
     * Sets the FOLDER_NAME in SharedPreferences
     */
    public void setFileDir(String dir) {
        Log.i(TAG, "set FOLDER_NAME in shared prefs: {FOLDER_NAME," + dir + "}");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("FOLDER_NAME", dir);
        editor.apply();
    }

    /**
     * Sets the FILE_EXTENSION in SharedPreferences
     */
    public void setFileExt(String ext) {
        Log.i(TAG, "set FILE_EXTENSION in shared prefs: {FILE_EXTENSION," + ext + "}");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("FILE_EXTENSION", ext);
        editor.apply();
    }

    /**
     * Gets the FOLDER_NAME saved in SharedPreferences
     */
    public String getFileDir() {
        return sharedPrefs.getString("FOLDER_NAME", "");
    }

    /**
     * Gets the FILE_NAME saved in SharedPreferences
     */
    public String getFileName() {
        return sharedPrefs.getString("FILE_NAME", "");
    }

    /**
     * Gets the FILE_EXTENSION saved in SharedPreferences
     */
    public String getFileExt() {
        return sharedPrefs.getString("FILE_EXTENSION", "");
    }

    /**
     * Gets the THUMBNAIL_URL saved in SharedPreferences
     */
    public String getThumbnailUrl() {
        return sharedPrefs.getString("THUMBNAIL_URL", "");
    }

    /**
     * Sets the THUMBNAIL_URL in SharedPreferences
     */
    public void setThumbnailUrl(String url) {
        Log.i(TAG, "set THUMBNAIL_URL in shared prefs: {THUMBNAIL_URL," + url + "}");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("THUMBNAIL_URL", url);
        editor.apply();
    }

    /**
     * Gets the ARTWORK_PATH saved in SharedPreferences
     */
    public String getArtworkPath() {
        return sharedPrefs.getString("ARTWORK_PATH", "");
    }

    /**
     * Sets the ARTWORK_PATH in SharedPreferences
     */
    public void setArtworkPath(String path) {
        Log.i(TAG, "set ARTWORK_PATH in shared prefs: {ARTWORK_PATH," + path + "}");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("ARTWORK_PATH", path);
        editor.apply();
    }

    /**
     * Gets the ORIGINAL_URL saved in SharedPreferences
     */
    public String getOriginalUrl() {
        return sharedPrefs.getString("ORIGINAL_URL", "");
    }

    /**
     * Sets the ORIGINAL_URL in SharedPreferences
     */
    public void setOriginalUrl(String url) {
        Log.i(TAG, "set ORIGINAL_URL in shared prefs: {ORIGINAL_URL," + url + "}");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("ORIGINAL_URL", url);
        editor.apply();
    }

    /**
     * Gets the METADATA saved in SharedPreferences
     */
    public String[] getMetadata() {
        // The order is title, artist, album, the same order setMetadata expects.
        String[] data = new String[3];

        data[0] = sharedPrefs.getString("SONG_TITLE", "");
        data[1] = sharedPrefs.getString("SONG_ARTIST", "");
        data[2] = sharedPrefs.getString("ALBUM_TITLE", "");

        return data;
    }

    /**
     * Sets the METADATA in SharedPreferences
     */
    public void setMetadata(String[] data) {
        // data must hold at least three entries in the order title, artist, album. A shorter array
        // throws ArrayIndexOutOfBoundsException. A null entry removes that key, so getMetadata
        // then returns "" for it.
        String[] keys = new String[]{"SONG_TITLE", "SONG_ARTIST", "ALBUM_TITLE"};

        SharedPreferences.Editor editor = sharedPrefs.edit();
        for (int i = 0; i < 3; ++i) {
            Log.i(TAG, "set shared pref: {" + keys[i] + "," + data[i] + "}");

            editor.putString(keys[i], data[i]);
        }
        // A single apply writes all three values together.
        editor.apply();
    }

    /**
     * Increments the TOTAL_RUNS in SharedPreferences
     */
    public void incrementTotalRuns() {
        // When the count was never set this starts from 0, so the first call stores 1.
        int runs = sharedPrefs.getInt("TOTAL_RUNS", 0);
        Log.i(TAG, "set pref: {TOTAL_RUNS," + ++runs + "}");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("TOTAL_RUNS", runs);
        editor.apply();
    }

    /**
     * Gets the TOTAL_RUNS saved in SharedPreferences
     */
    public int getTotalRuns() {
        return sharedPrefs.getInt("TOTAL_RUNS", 0);
    }

    /**
     * Gets a flag to tell us if we should show the user the rating dialog
     */
    public boolean shouldShowRatingDialog() {
        // Returns true until the "prefs_key_show_rate" key has been written.
        return sharedPrefs.getBoolean("prefs_key_show_rate", true);
    }
}
