package com.evrobex.soundloadercolor.core.manager;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.evrobex.soundloadercolor.core.service.DownloadService;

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
     * Asks the media scanner to scan the file. When the scan completes, a DownloadService given as
     * the context ends its download chain.
     */
    public void scan() {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType}, (scannedPath, uri) -> {
            Log.i(TAG, "scanned " + scannedPath + ": " + uri);
            if (context instanceof DownloadService) ((DownloadService) context).selfdestruct();
        });
    }
}
