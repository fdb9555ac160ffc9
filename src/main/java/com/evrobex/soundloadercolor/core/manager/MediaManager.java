package com.evrobex.soundloadercolor.core.manager;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

/**
 * Makes a new file known to the media store, so that players and file managers list it.
 */
public class MediaManager {
    private static final String TAG = MediaManager.class.getName();

    private final Context context;
    private final String path;
    private final String mimeType;

    public MediaManager(Context context, String path, String mimeType) {
        this.context = context;
        this.path = path;
        this.mimeType = mimeType;
    }

    /**
     * Asks the media scanner to scan the file; the result is logged when the scan completes.
     */
    public void scan() {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType},
                (scannedPath, uri) -> Log.i(TAG, "scanned " + scannedPath + ": " + uri));
    }
}
