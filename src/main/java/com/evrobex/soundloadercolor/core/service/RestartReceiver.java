/*
 * Restarts DownloadService from a broadcast, copying the stream-link and chunk-link string lists
 * from the incoming intent onto the start intent under the same resource keys.
 */
package com.evrobex.soundloadercolor.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evrobex.soundloadercolor.R;

import java.util.ArrayList;

public class RestartReceiver extends BroadcastReceiver {
    private static final String TAG = RestartReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive()");
        // Either list may be absent, in which case null is copied across unchanged.
        ArrayList<String> streamUrls = intent.getStringArrayListExtra(context.getString(R.string.key_extra_stream_urls));
        ArrayList<String> chunkUrls = intent.getStringArrayListExtra(context.getString(R.string.key_extra_chunk_urls));
        // restart service
        Intent serviceIntent = new Intent(context.getApplicationContext(), DownloadService.class);
        serviceIntent.putStringArrayListExtra(context.getString(R.string.key_extra_stream_urls), streamUrls);
        serviceIntent.putStringArrayListExtra(context.getString(R.string.key_extra_chunk_urls), chunkUrls);
        context.getApplicationContext().startService(serviceIntent);
    }
}
