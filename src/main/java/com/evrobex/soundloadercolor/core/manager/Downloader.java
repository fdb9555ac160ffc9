/*
 * Queues downloads through Android DownloadManager for a playlist, numbered MP3 chunks and an
 * optional cover image, taking names and folders from PrefsManager. Each method returns once its
 * request is enqueued, and the system finishes the transfer in the background. downloadPlaylist
 * stores the Documents folder as the file dir, which downloadChunk later reads. Chunks are saved
 * as 0.mp3, 1.mp3, and so on, in list order, the same names the concat step reads.
 */
package com.evrobex.soundloadercolor.core.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.evrobex.soundloadercolor.inter.EventListener;

import java.util.ArrayList;

/** low-level downloading */
public class Downloader {

  private final static String TAG = Downloader.class.getName();

  public Downloader() {}

  public void downloadPlaylist(String url, Context context) {
    Log.i(TAG, ".downloadPlaylist "+url);
    DownloadManager downloadmanager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    PrefsManager prefsManager = new PrefsManager(context);

    String managedUrl = prefsManager.getPlaylistUrl();
    Uri uri = Uri.parse(managedUrl);

    String dir = Environment.DIRECTORY_DOCUMENTS;
    // Saves the folder so later chunk downloads, which read getFileDir, go to the same place.
    prefsManager.setFileDir(dir);
    String filename = prefsManager.getFileName();
    String fileext = prefsManager.getFileExt();

    Log.i(TAG, "target playlist url, filename:\n"+managedUrl+", "+filename + fileext);

    DownloadManager.Request request = new DownloadManager.Request(uri);
    request.setTitle(filename);
    request.setDescription("");
    request.setDestinationInExternalPublicDir(dir, filename + fileext );

    downloadmanager.enqueue(request);
  }

  public void downloadChunk(String url, int i, Context context) {
    Log.i(TAG,".downloadChunk "+url);
      PrefsManager prefsManager = new PrefsManager(context);

    DownloadManager downloadmanager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    Uri uri = Uri.parse(url);

    String dirname = prefsManager.getFileDir();
    // The chunk index alone is the file name, so chunk i overwrites or sits beside any earlier
    // i.mp3 in that folder.
    String filename = i + ".mp3";
    Log.i(TAG, "download url, filename:\n"+url+", "+filename);

    try {
      DownloadManager.Request request = new DownloadManager.Request(uri);
      request.setTitle(filename);
      request.setDescription("");
      request.setDestinationInExternalPublicDir(dirname, filename);
      downloadmanager.enqueue(request);
    } catch (Exception e) {
      ((EventListener)context).eventDownloadFail();
    }
  }

  //downloads artwork to the documents folder
  public void downloadArtwork(String url, Context context) {
    Log.i(TAG, ".downloadArtwork() " + url);
    PrefsManager prefsManager = new PrefsManager(context);
    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    String dir = Environment.DIRECTORY_DOCUMENTS;
    String filename = prefsManager.getFileName();
    String lightImgSuffix = "_album_art";
    String lightFilename;
    // Keeps at most the first 19 characters of the song name; for example, a 30-character title
    // yields its first 19 characters plus "_album_art".
    if(filename.length() > 19) lightFilename = filename.substring(0, 19) + lightImgSuffix;
    else lightFilename = filename + lightImgSuffix;
    String imgExt = ".jpg";
    // The extension is ".png" only when the URL contains ".png", otherwise ".jpg"; it is also
    // written to prefs as the file extension.
    if(url.contains(".png")) imgExt = ".png";
    prefsManager.setFileExt(imgExt);

    if(!url.isEmpty()) {
      Log.i(TAG, "artwork path: "+SafetyManager.ABSOLUTE_PATH_DOCS + lightFilename + imgExt);
      // The artwork path is stored only for a non-empty URL; concatMp3Chunks adds a cover input
      // only when this path is non-empty.
      prefsManager.setArtworkPath(SafetyManager.ABSOLUTE_PATH_DOCS + lightFilename + imgExt);
      Uri uri_artwork = Uri.parse(url);
      DownloadManager.Request request_artwork = new DownloadManager.Request(uri_artwork);
      request_artwork.setTitle(lightFilename);
      request_artwork.setDescription("album cover");
      request_artwork.setDestinationInExternalPublicDir(dir, lightFilename + imgExt);
      // Hides the cover from the Downloads list while still allowing the media scanner to index
      // it.
      request_artwork.setVisibleInDownloadsUi(false);
      request_artwork.allowScanningByMediaScanner();
      downloadManager.enqueue(request_artwork);
    }
  }

  public void downloadChunks(ArrayList<String> urlList, Context context) {
    int totalChunks = urlList.size();
    if(totalChunks > 0) {
      // The loop index becomes the chunk number, so list order decides the order of the parts in
      // the joined file.
      for(int i=0; i<totalChunks; ++i) {
        downloadChunk(urlList.get(i), i, context);
      }
    }
  }

}
