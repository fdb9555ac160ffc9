/*
 * Runs the download pipeline behind a bound service. An activity binds, hands over its view
 * binding through LocalBinder, and must call registerDlReceiver for download completions to be
 * seen at all. extractM3uUrl pulls a playlist link out of a fetched page and downloadPlaylist
 * queues that playlist. Each system download-complete broadcast then lands in DownloadReceiver,
 * which reads the saved file name, folder and extension from PrefsManager to decide which stage
 * just finished: playlist, chunk or image. The playlist and final stages rewrite the saved folder
 * and extension so later broadcasts take the next branch, and the chunk counters are shared as
 * static fields on FfmpegRunner.
 */
package com.evrobex.soundloadercolor.core.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.evrobex.soundloadercolor.core.FfmpegRunner;
import com.evrobex.soundloadercolor.core.manager.Downloader;
import com.evrobex.soundloadercolor.core.manager.PrefsManager;
import com.evrobex.soundloadercolor.core.reader.M3u8Reader;
import com.evrobex.soundloadercolor.databinding.ActivityMainBinding;
import com.evrobex.soundloadercolor.databinding.ActivityShareBinding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getCanonicalName();
    /**
     * One binder is returned to every client; getService on it both records the caller's view
     * binding and returns this service instance, so a single call connects the UI and the service.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Current completion listener: null before registerDlReceiver and after a successful
     * unregisterDlReceiver. The image branch can unregister the receiver itself while this field
     * still holds it.
     */
    DownloadReceiver receiver;
    /**
     * Views the receiver updates with chunk progress; either may be null, and each is updated only
     * when it is non-null.
     */
    ActivityMainBinding mainBinding;
    ActivityShareBinding shareBinding;

    public class LocalBinder extends Binder {
        /**
         * The overload is chosen by the binding type, so the main and share screens each fill only
         * their own field and leave the other one as it was.
         */
        public DownloadService getService(ActivityMainBinding binding) {
            mainBinding = binding;
            return DownloadService.this;
        }
        public DownloadService getService(ActivityShareBinding binding) {
            shareBinding = binding;
            return DownloadService.this;
        }
    }//END LocalBinder CLASS

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers a new listener on each call; with this form of registerReceiver the platform runs
     * onReceive on the main thread, which is why the receiver can set the progress views directly.
     */
    public void registerDlReceiver() {
        receiver = new DownloadReceiver();
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Deletes chunk files through FfmpegRunner even when no receiver is set. The catch covers a
     * receiver that already unregistered itself after the image download, because unregistering an
     * unknown receiver throws.
     */
    public void unregisterDlReceiver() {
        FfmpegRunner.deleteChunkFiles();
        if (receiver != null ) {
            try {
                unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception err) {
                Log.w(TAG, "receiver already unregistered");
            }
        }
    }

    /**
     * Fetches the page at stream, joins its lines with newlines, and returns the first https link,
     * cut at the next double quote, with one trailing slash or backslash removed. The network read
     * runs on the calling thread, and Android rejects network access on the main thread.
     */
    public String extractM3uUrl(String stream) {
        String m3uUrl = "";
        try {
            URL url = new URL(stream);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.connect();
            InputStream inputStream = c.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line; StringBuilder stringBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            String scriptTag = stringBuilder.toString();
            c.disconnect();
            inputStream.close();
            reader.close();

            int urlStartIndex = scriptTag.indexOf("https://");
            m3uUrl = scriptTag.substring(urlStartIndex);
            // The quote is searched for only after the link start, so the quote closing the
            // attribute ends the URL; with no quote, substring(0, -1) throws into the catch.
            m3uUrl = m3uUrl.substring(0, m3uUrl.indexOf('"'));
            // Only one trailing separator is removed, so a link ending in two slashes keeps one.
            if (m3uUrl.endsWith("/") || m3uUrl.endsWith("\\")) m3uUrl = m3uUrl.substring(0, m3uUrl.length()-1);
            Log.i(TAG, "found m3u url: " + m3uUrl);
        }catch(IOException | NullPointerException | IndexOutOfBoundsException err) {
            // A failed connection, or a page without a quoted https link, gives "".
            m3uUrl = "";
            Log.e(TAG, "ERROR connection failed! url: " + stream); err.printStackTrace();
        }
        return m3uUrl;
    }

    /**
     * Uses the application context, so no activity is held by the download; its completion arrives
     * later as a download-complete broadcast.
     */
    public void downloadPlaylist(String m3uUrl) {
        new Downloader().downloadPlaylist(m3uUrl, getApplicationContext());
    }

    /**
     * Static so the receiver's worker thread can start the chunk downloads with nothing but a
     * context.
     */
    public static void downloadChunks(ArrayList<String> chunkUrls, Context context) {
        Downloader downloader = new Downloader();
        downloader.downloadChunks(chunkUrls, context);
    }

    /**
     * Unregistering comes first, so completion callbacks stop reaching this service before it
     * broadcasts the intent with the action string shown and stops itself.
     */
    public void selfdestruct() {
        Log.i(TAG, ".selfdestruct()");
        unregisterDlReceiver();
        Intent finishIntent = new Intent("69");
        sendBroadcast(finishIntent);
        stopSelf();
    }

    public void giveMainBinding(ActivityMainBinding binding) {
        Log.i(TAG, "giveMainBinding()"); mainBinding = binding;
    }

    public ActivityMainBinding getMainBinding() {
        Log.i(TAG, "getMainBinding()"); return mainBinding;
    }

    public void giveShareBinding(ActivityShareBinding binding) {
        Log.i(TAG, "giveShareBinding()"); shareBinding = binding;
    }

    public ActivityShareBinding getShareBinding() {
        Log.i(TAG, "getShareBinding()"); return shareBinding;
    }

    /**
     * Routes each completion by the saved extension text using contains, so ".m3u8" takes the
     * playlist branch and ".mp3" the chunk branch; other actions and other extensions are ignored.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        private final String TAG = DownloadReceiver.class.getCanonicalName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, ".onReceive()");
            String action = intent.getAction();
            PrefsManager prefsManager = new PrefsManager(context);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                String filename = prefsManager.getFileName();
                String fileDir = prefsManager.getFileDir();
                String fileExt = prefsManager.getFileExt();
                // check file extension
                String fullLocation = fileDir + "/" + filename + fileExt;
                Log.i(TAG, "Downloaded file! " + fullLocation);
                if (fileExt.contains("m3u")) {
                    // m3u8 download completed! get download urls for chunks
                    final ArrayList<String> chunkUrls = M3u8Reader.extractDownloadUrls(filename);
                    FfmpegRunner.chunksTotal = chunkUrls.size();
                    // The saved folder and extension are switched now, so every completion that
                    // follows takes the mp3 branch.
                    prefsManager.setFileDir(Environment.DIRECTORY_DOCUMENTS);
                    prefsManager.setFileExt(".mp3");
                    // prepare to download chunks
                    if (FfmpegRunner.chunksTotal > 0) {
                        // Downloads start on a new thread, off the main thread that delivers
                        // broadcasts. An empty playlist starts nothing, so no later stage runs.
                        new Thread(() -> DownloadService.downloadChunks(chunkUrls, context)).start();
                    }
                } else if(fileExt.contains("mp3")) {
                    // mp3 chunk downloaded! update progress
                    int downloaded = ++FfmpegRunner.chunksDownloaded;
                    Log.i(TAG, downloaded + "/" + FfmpegRunner.chunksTotal + " chunks downloaded");
                    // Percent of chunks done, computed as a double and then truncated: 3 of 12
                    // gives 25.0 and a bar value of 25, and 5 of 12 gives 41.67 and a bar value of
                    // 41.
                    double progress = ((double) downloaded / FfmpegRunner.chunksTotal) * 100.0;
                    if (mainBinding != null) mainBinding.numProgress.setProgress((int) progress);
                    if (shareBinding != null) shareBinding.numProgress.setProgress((int) progress);
                    if (downloaded >= FfmpegRunner.chunksTotal) {
                        // check for thumbnail url
                        Log.i(TAG, "downloaded last chunk! filename=" + filename);
                        String thumbnail = prefsManager.getThumbnailUrl();
                        if (!thumbnail.isEmpty()) {
                            // if thumbnail url is not empty try to download the image
                            Downloader downloader = new Downloader();
                            // Concatenation is not started here; in this branch it starts only
                            // from the jpg or png branch below.
                            downloader.downloadArtwork(thumbnail, context);
                        } else {
                            // else call concatenation immediately with no thumbnail
                            prefsManager.setFileDir(Environment.DIRECTORY_MUSIC);
                            prefsManager.setFileExt(".mp3");
                            // Runs on a new thread so the concatenation work stays off the main
                            // thread that delivers broadcasts.
                            new Thread(() -> FfmpegRunner.concatMp3Chunks(FfmpegRunner.chunksTotal, DownloadService.this)).start();
                        }
                    }
                } else if(fileExt.contains("jpg") || fileExt.contains("png")){
                    // thumb downloaded! call concatenation immediately no need to check
                    prefsManager.setFileDir(Environment.DIRECTORY_MUSIC);
                    prefsManager.setFileExt(".mp3");
                    new Thread(() -> FfmpegRunner.concatMp3Chunks(FfmpegRunner.chunksTotal, DownloadService.this)).start();
                    try {
                        // This unregisters the inner receiver directly, so the service field still
                        // refers to it; a later unregisterDlReceiver then reaches its
                        // already-unregistered catch and logs a warning.
                        unregisterReceiver(this);
                    } catch (Exception err) {
                        Log.w(TAG, "receiver already unregistered");
                    }
                }
            }
        }
    } // end DownloadReceiver class


} // end DownloadService class
