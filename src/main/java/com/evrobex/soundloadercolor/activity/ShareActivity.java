/*
 * Takes a link shared into the app, reads its page on a background thread through HtmlReader, and
 * drives the download through a bound DownloadService. Metadata and the thumbnail are stored in
 * PrefsManager. The player URL is loaded into a WebView whose intercepted widget-9 request yields
 * the client id. The playlist fetch is posted once both a stream URL and a client id are stored,
 * whichever of the two arrives first. The playlist URL hands the binding to the service; a
 * broadcast with action "69" then deletes temporary files, resets state and closes the screen, and
 * static flags plus PrefsManager carry the state between these steps.
 */
package com.evrobex.soundloadercolor.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evrobex.soundloadercolor.R;
import com.evrobex.soundloadercolor.core.FfmpegRunner;
import com.evrobex.soundloadercolor.core.manager.LayoutManager;
import com.evrobex.soundloadercolor.core.manager.PrefsManager;
import com.evrobex.soundloadercolor.core.manager.SafetyManager;
import com.evrobex.soundloadercolor.core.reader.HtmlReader;
import com.evrobex.soundloadercolor.core.service.DownloadService;
import com.evrobex.soundloadercolor.databinding.ActivityShareBinding;
import com.evrobex.soundloadercolor.inter.EventListener;
import com.evrobex.soundloadercolor.inter.LoadListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Serves as the LoadListener that receives HtmlReader's results and as the EventListener that logs
 * analytics events.
 */
public class ShareActivity extends AppCompatActivity implements LoadListener, EventListener {

    private static final String TAG = ShareActivity.class.getCanonicalName();

    /**
     * Set true when the connection reports the service connected and false on disconnect; being
     * static, it is shared by every instance of this activity.
     */
    public static boolean isBound = false;

    /**
     * thumbnailUrl keeps the last thumbnail URL after its rewrite in onFoundThumbnail; both fields
     * are emptied by resetUrls.
     */
    public String downloadableUrl="", thumbnailUrl="";


    public static String[] storage_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    /**
     * Requested from API 33 (TIRAMISU) on, in place of the two storage permissions above.
     */
    public static String[] storage_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
    };
    ActivityShareBinding binding;
    DownloadService dlService;
    Animation fadeIn,fadeOut;
    String url;
    public PrefsManager prefsManager;
    FinishReceiver finishReceiver;
    /**
     * Static, so the values outlive a single activity instance; isFetchingPlaylist stops a second
     * playlist fetch from being posted while one is pending.
     */
    public static boolean hasClientId=false, isFetchingPlaylist=false, isDownloadingChunks=false;
    
    /**
     * Chooses by the running SDK level, so API 33 gets the three media permissions and API 32 gets
     * the two storage permissions.
     */
    public static String[] permissions() {
        String p[];
        
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p = storage_permissions_33;
        } else 
            p = storage_permissions;
        return p;
    }

    /**
     * Returns true if either write-storage or read-media-audio is granted; only when both are
     * missing does it request the set from permissions() with request code 1 and return false.
     */
    private boolean hasPermissions() {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions(), 1);
                return false;
        } else
            return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Inflated only when null, so an existing binding is reused.
        if(binding == null)
            binding = ActivityShareBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        // permitAll turns off StrictMode thread checks for this thread, so disk or network calls
        // made on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Starting the service before binding keeps it running after the activity unbinds;
        // BIND_AUTO_CREATE then delivers the instance through dlServiceConn.
        Intent downloadIntent = new Intent(this, DownloadService.class);
        if(dlService==null)
            startService(downloadIntent);
        this.bindService(downloadIntent, dlServiceConn, Context.BIND_AUTO_CREATE);
        
        // prefsManager must exist before resetUrls, which writes through it to clear what an
        // earlier share left behind.
        initManagers();
        resetUrls();
        
        // RECEIVER_NOT_EXPORTED limits the "69" action to broadcasts from within the app; its
        // arrival ends the share.
        finishReceiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("69");
        ContextCompat.registerReceiver(this, finishReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        initAnimations();
        // The client watches the page's requests for the widget-9 call whose response carries the
        // client id.
        binding.shareWebview.setWebViewClient(new MvxWebViewClient());

        //GET INTENT FROM SHARING: ------------------------------------------------

        url = getIntent().getStringExtra(Intent.EXTRA_TEXT);


        // Null text, text without "soundcloud" or "goo.gl", or text without an https link shows a
        // toast and closes the activity.
        if(!(url != null && (url.contains("soundcloud") || url.contains("goo.gl")) && url.contains(SafetyManager.PROTOCOL_HTTPS))) {
            Toast.makeText(this, getString(R.string.msg_invalid_url), Toast.LENGTH_SHORT).show();
            finishAfterTransition();
        } else
            startLoading();
    }
    
    @Override
    protected void onPostResume() {
        if(dlService != null) {
            // Once the service has connected, the binding it holds replaces the activity's own.
            binding = dlService.getShareBinding();
        }
        
        // FinishReceiver sets the field to null after it unregisters, so a new receiver is
        // registered here when the activity resumes.
        if(finishReceiver == null) {
            finishReceiver = new FinishReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("69");
            ContextCompat.registerReceiver(this, finishReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        super.onPostResume();
    }
    
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop()");
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        if(binding != null) {
            // Removing all views detaches the WebView and preview from the layout before the
            // activity goes away.
            binding.getRoot().removeAllViews();
        }
        try {
            // unbindService throws IllegalArgumentException when nothing is bound, which is caught
            // and only logged.
            unbindService(dlServiceConn);
        } catch(IllegalArgumentException e) {
            Log.w(TAG, "service already unbound");
        }
        // A receiver still registered when the activity closes early is released here.
        if(finishReceiver != null)
            unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
    
    /**
     * The formatted share URL is stored as the original URL, which eventDownloadFail later logs,
     * and the page is read on a new thread so the UI thread never waits on it; results come back
     * through the LoadListener methods.
     */
    private void startLoading() {
        if(SafetyManager.isInternetAvailable())
        {
            String shareUrl = SafetyManager.formatShareUrl(url);
            prefsManager.setOriginalUrl(shareUrl);
            Thread readUrlThread = new Thread(new HtmlReader.Load(shareUrl, this));
            readUrlThread.start();
        } else {
            Toast.makeText(this, getString(R.string.msg_no_internet), Toast.LENGTH_SHORT).show();
            finishAfterTransition();
        }
    }
    
    private void initAnimations() {
        // Both animations get a 432 ms duration and an accelerating curve, overriding what the
        // resources set.
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in); 
        fadeIn.setDuration(432);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out); 
        fadeOut.setDuration(432);
        fadeOut.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * dlService stays null until onServiceConnected runs; the current binding is passed to
     * getService so the service shares the activity's views.
     */
    protected ServiceConnection dlServiceConn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            Log.i(TAG,"onServiceConnected");
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) serviceBinder;
            dlService = binder.getService(binding);
            isBound = true;
        }
        @Override public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG,"onServiceDisconnected");
            isBound = false;
        }
    };

    @Override
    public void setProgressBar(double percentage) {
        // Caps the shown value at 99, so 100 is never displayed here: 99.7 becomes 99, and 42.9 is
        // truncated to 42 by the int cast.
        if(percentage>99)
            percentage = 99;
        binding.numProgress.setProgress((int) percentage);
    }

    @Override
    public void onFoundPlayerUrl(String playerUrl) {
        Log.i(TAG, "onSuccess(playerUrl)");
        // Only the auto_play value is rewritten; loading is posted to the UI thread because
        // WebView calls must run there.
        String newUrl = playerUrl.replace("auto_play=false","auto_play=true");
        runOnUiThread(() -> {
            loadUrl(newUrl);
        });
    }
    
    @Override
    public void onFoundStreamUrl(String foundUrl) {
        Log.i(TAG, "onFoundStreamUrl");

        // The stream URL is stored before the check, so onFoundClientId can replay it if the
        // client id comes later.
        foundUrl = SafetyManager.formatStreamUrl(foundUrl);
        prefsManager.setStreamUrl(foundUrl);
        // Fetches only once a client id is stored and no fetch is already pending.
        // onFoundPlaylistUrl and resetUrls clear the flag, so a later stream URL can start a new
        // fetch.
        if(!prefsManager.getClientId().isEmpty() && !isFetchingPlaylist) {
            // The flag is set before posting, so a second stream URL during the 333 ms wait is
            // logged as a duplicate; the Handler is created inside runOnUiThread so it posts to
            // the main looper.
            isFetchingPlaylist = true;
            runOnUiThread(() -> {
                new Handler().postDelayed(new HtmlReader.FetchPlaylistUrl(prefsManager, ShareActivity.this), 333);
            });
        } else
            Log.i(TAG, "blocked duplicate fetchPlaylist call");
    }
    
    @Override
    public void onFoundClientId(String foundClientId) {
        Log.i(TAG, ".onFoundClientId");
        // The id is stored before the check below because onFoundStreamUrl reads it back from
        // prefsManager.
        hasClientId = true;
        prefsManager.setClientId(foundClientId);
        // A stream URL that came before the client id still waits for its playlist fetch.
        if(!prefsManager.getStreamUrl().isEmpty() && prefsManager.getPlaylistUrl().isEmpty())
            onFoundStreamUrl(prefsManager.getStreamUrl());
    }
    
    @Override
    public void onFoundThumbnail(String thumbUrl) {
        Log.i(TAG, "onFoundThumbnail");
        // A URL ending in -large.jpg becomes -original.jpg; the rewritten URL is both stored and
        // loaded.
        thumbnailUrl = thumbUrl.replace("-large", "-original");
        prefsManager.setThumbnailUrl(thumbnailUrl);
        runOnUiThread(() -> {
            // Picasso fits and center-crops the image into the preview; the view fades in and
            // becomes visible only after a successful load, and a failed load changes nothing.
            Picasso.get()
                    .load(thumbnailUrl)
                    .fit()
                    .centerCrop()
                    .into(binding.imgPreview, new Callback() {
                        @Override
                        public void onSuccess() {
                            binding.imgPreview.startAnimation(fadeIn);
                            binding.imgPreview.setVisibility(View.VISIBLE);
                        }
                        
                        @Override
                        public void onError(Exception e) {
                        }
                    });
        });
    }
    
    @Override
    public void onFoundMetadata(String title, String songTitle, String artist, String album) {
        Log.i(TAG, ".onFoundMetadata");
        // The formatted title becomes the stored file name that FinishReceiver later uses to build
        // the .m3u path.
        title = SafetyManager.formatFileName(title);
        prefsManager.setFileName(title);
        // The stored order is song title, artist, album.
        prefsManager.setMetadata(new String[] {songTitle, artist, album});
    }
    
    @Override
    public void onFoundPlaylistUrl(String playlistUrl) {
        Log.i(TAG, ".onFoundPlaylistUrl");
        isFetchingPlaylist = false;
        prefsManager.setPlaylistUrl(playlistUrl);
        prefsManager.setFileExt(".m3u");
        // The service receives the current binding and registers its receiver before
        // downloadPlaylist is handed the stored playlist URL.
        dlService.giveShareBinding(binding);
        dlService.registerDlReceiver();
        dlService.downloadPlaylist(prefsManager.getPlaylistUrl());
        runOnUiThread(() -> {
            // The bar restarts at 0 and fades in; setProgressBar moves it from there.
            binding.numProgress.setProgress(0);
            binding.numProgress.startAnimation(fadeIn);
            binding.numProgress.setVisibility(View.VISIBLE);
        });
    }
    
    @Override
    public void onReaderError() {
        Log.e(TAG, "onReaderError()");
        // The failure event reads the original URL, so it must be logged before resetUrls clears
        // it.
        eventDownloadFail();
        resetUrls();
        FfmpegRunner.deleteChunkFiles();
        runOnUiThread(() -> {
            Toast.makeText(this, "Track not found!", Toast.LENGTH_SHORT).show();
            finishAfterTransition();
        });
    }
    
    private void initManagers() {
        prefsManager = new PrefsManager(this);
    }
    
    /**
     * Clears the URLs, chunk counters and fetch flag so that the next share starts from zero.
     */
    public void resetUrls() {
        isDownloadingChunks = false;
        isFetchingPlaylist = false;
        downloadableUrl = "";
        thumbnailUrl = "";
        // Clearing contentUrl lets loadUrl accept the same player URL again on a later share.
        LayoutManager.contentUrl = "";
        // A single chained assignment sets both chunk counters to 0.
        FfmpegRunner.chunksDownloaded = FfmpegRunner.chunksTotal = 0;
        prefsManager.setOriginalUrl("");
        prefsManager.setStreamUrl("");
        prefsManager.setPlaylistUrl("");
        prefsManager.setThumbnailUrl("");
        prefsManager.setArtworkPath("");
        isDownloadingChunks = false;
    }
    
    //----Firebase events: ------------------------------
    
    @Override
    public void eventButtonClick(String buttonName) {
        // Each event method builds a one-entry Bundle and logs it through the FirebaseAnalytics
        // instance for this context.
        Bundle bundle = new Bundle();
        bundle.putString("value", buttonName);
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
        fba.logEvent("button_click", bundle);
    }
    
    @Override
    public void eventConversion(String inputUrl) {
        Bundle bundle = new Bundle();
        // The conversion event stores the input URL under the AD_UNIT_NAME parameter key rather
        // than under "value".
        bundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, inputUrl);
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
        fba.logEvent("conversion", bundle);
    }
    
    @Override
    public void eventFirstDownload(String inputUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("value", inputUrl);
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
        fba.logEvent("first_download", bundle);
    }
    
    @Override
    public void eventDownloadFail() {
        Bundle bundle = new Bundle();
        // The value is empty if resetUrls ran before this call.
        bundle.putString("value", prefsManager.getOriginalUrl());
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
        fba.logEvent("download_fail", bundle);
    }
    
    private class MvxWebViewClient extends WebViewClient {
        private final String TAG = MvxWebViewClient.class.getCanonicalName();
        
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished: "+url);
        }
    
        /**
         * WebView calls this for every resource it loads, off the UI thread, so the blocking fetch
         * in handleIntercept does not stall the screen; the default result lets the WebView's own
         * load go on unchanged.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if(url.contains("widget-9")) {
                MainActivity.hasClientId = false;
                Log.i(TAG, "Found widget-9 request: "+url);
                handleIntercept(request);
            }
            return super.shouldInterceptRequest(view, request);
        }
    
        private void handleIntercept(WebResourceRequest request) {
            // Rebuilds the intercepted request with the same URL, method and headers and no body;
            // execute blocks until the response arrives, and the body text goes to
            // HtmlReader.extractClientId, which reports back to this activity.
            OkHttpClient httpClient = new OkHttpClient();
            Call call = httpClient.newCall(new Request.Builder()
                    .url(request.getUrl().toString())
                    .method(request.getMethod(), null)
                    .headers(Headers.of(request.getRequestHeaders()))
                    .build()
            );
        
            try {
                String responseBody = call.execute().body().string();
                Log.i(TAG, "widget-9 response body length: "+responseBody.length());
                HtmlReader.extractClientId(responseBody, ShareActivity.this);
            } catch (IOException e) {
                // Without the client id nothing can be fetched: the reader's error ends the share.
                e.printStackTrace();
                onReaderError();
            } finally {
                Log.i(TAG,"finally...");
            }
        }
    }
    
    private class FinishReceiver extends BroadcastReceiver {
        private final String TAG = FinishReceiver.class.getCanonicalName();
    
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive()");
            // The .m3u file named after the stored file name under ABSOLUTE_PATH_DOCS is deleted;
            // a failed delete is only logged.
            String filePathName = SafetyManager.ABSOLUTE_PATH_DOCS+prefsManager.getFileName()+".m3u";
            File finalFile = new File(filePathName);
            if(!finalFile.delete())
                Log.i(TAG, "failed to delete "+filePathName);
            FfmpegRunner.deleteChunkFiles();
            FfmpegRunner.deletePlaylist(prefsManager.getFileName());
            // resetUrls runs after the file name is used above and leaves the file name itself
            // unchanged.
            resetUrls();
            dlService.unregisterDlReceiver();
            dlServiceConn = null;
            try {
                // Unregistering here and then nulling the field keeps onDestroy from unregistering
                // a second time, and lets onPostResume register a fresh receiver.
                unregisterReceiver(finishReceiver);
            } catch (Exception e) {
                Log.w(TAG, "finish receiver already unregistered");
            }
            finishReceiver = null;
            // The toast and finish are posted to the UI thread.
            runOnUiThread(() -> {
                Toast.makeText(ShareActivity.this, getString(R.string.msg_downloaded_song), Toast.LENGTH_SHORT).show();
                finishAfterTransition();
            });
        }
    }
    
    public void loadUrl(String url) {
        Log.i(TAG, ".loadUrl(url): " + url);
        // The settings are applied before loadUrl so the first load already uses them.
        WebSettings webSettings = binding.shareWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
    
        // Loads only a valid URL that differs from LayoutManager.contentUrl, recording it first; a
        // second onFoundPlayerUrl with the same link instead shows the invalid-URL toast and
        // closes the activity.
        if(SafetyManager.isValidUrl(url) && !url.equals(LayoutManager.contentUrl)) {
            LayoutManager.contentUrl = url;
            binding.shareWebview.loadUrl(url);
        } else {
            Log.w(TAG, getString(R.string.msg_invalid_url));
            Toast.makeText(this, getString(R.string.msg_invalid_url), Toast.LENGTH_SHORT).show();
            finishAfterTransition();
        }
    }
}
