/*
 * Stand-in for a device's DownloadManager, whose work Robolectric leaves undone: each enqueued
 * request is fetched to its destination file on a worker thread, then ACTION_DOWNLOAD_COMPLETE is
 * broadcast with the download's id, also when the fetch failed, as a device does.
 */
package host;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
    private static final String TAG = "DeviceDownloadManager";

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadowRequest = Shadow.extract(request);
        Uri uri = shadowRequest.getUri();
        Uri destination = shadowRequest.getDestination();
        new Thread(() -> {
            try (InputStream in = new URL(uri.toString()).openStream()) {
                Files.copy(in, Paths.get(destination.getPath()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.w(TAG, "download " + id + " failed: " + uri, e);
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }).start();
        return id;
    }
}
