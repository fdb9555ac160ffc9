/*
 * Runs the app's single screen and steers one track download at a time: reader callbacks arrive
 * through LoadListener, store each found URL and tag in PrefsManager, and move LayoutManager from
 * empty to preview to downloading to finished. A stream URL and a client id, in either order,
 * start a delayed playlist fetch; the playlist URL then hands the view binding to the bound
 * DownloadService, whose downloadPlaylist runs on a worker thread when the user taps download. A
 * receiver for the "69" action cleans temporary files and state once the finish broadcast arrives,
 * then shows the saved file. Static flags and counters hold progress across instances, and
 * resetUrls clears them with the stored URLs.
 */
package com.evrobex.soundloadercolor.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.evrobex.soundloadercolor.databinding.ActivityMainBinding;
import com.evrobex.soundloadercolor.inter.EventListener;
import com.evrobex.soundloadercolor.inter.LoadListener;
import com.evrobex.soundloadercolor.ui.fragment.BigFragment;
import com.evrobex.soundloadercolor.ui.fragment.FileFragment;

import java.io.File;

import loa.iiiiiiiiii.iiiiiiiiiI.iiiiiiiiii;

public class MainActivity extends AppCompatActivity implements LoadListener, EventListener {
    public DownloadService dlService;
    public LayoutManager layoutManager;
    public PrefsManager prefsManager;
    /**
     * Static, so these flags outlive a recreated activity; resetUrls clears isFetchingPlaylist and
     * isDownloadingChunks but leaves isBound and hasClientId as they are.
     */
    public static boolean isBound, isFetchingPlaylist, isDownloadingChunks, hasClientId;
    /**
     * Set to null by resetUrls so tag values never carry into the next track.
     */
    public static String[] savedTagVals;
    private final String TAG = MainActivity.class.getCanonicalName();
    public String downloadableUrl = "", thumbnailUrl = "";
    private ActivityMainBinding binding;
    /**
     * Used below API 33; permissions() picks between this set and the media set.
     */
    public static String[] storage_permissions = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public static String[] storage_permissions_33 = {
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_AUDIO,
            android.Manifest.permission.READ_MEDIA_VIDEO
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        iiiiiiiiii.iiiiiiiiii(this);
        super.onCreate(savedInstanceState);
        if (binding == null) binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Lifts StrictMode's thread checks, so disk and network calls made on the UI thread are
        // not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        Intent dlServiceIntent = new Intent(this, DownloadService.class);
        // The explicit start lets the service keep running on its own after unbind, while binding
        // delivers the LocalBinder; dlService is filled later in onServiceConnected, so it is
        // still null for the rest of onCreate.
        if (dlService == null) startService(dlServiceIntent);
        bindService(dlServiceIntent, dlServiceConn, Context.BIND_AUTO_CREATE);
        // Must come after inflation, because LayoutManager is built around binding.
        initManagers();
        hasPermissions();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from the finish handler.
        ContextCompat.registerReceiver(this, finishReceiver = new FinishReceiver(), new IntentFilter("69"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        if (binding != null) binding.getRoot().removeAllViews();
        try {
            unbindService(dlServiceConn);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "service already unbound");
        }
        // A receiver still waiting for a finish is released with the activity.
        if (finishReceiver != null) unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // While the overlay is shown, back only hides it and its blur instead of leaving the
        // activity.
        if (binding.bigFragHolder.getVisibility() == View.VISIBLE) {
            binding.bigFragHolder.setVisibility(View.GONE);
            binding.blurView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    FileFragment fileFragment;
    FinishReceiver finishReceiver;

    @Override
    protected void onPostResume() {
        if (dlService != null) {
            // Uses the binding the service returns, so this activity and the service update the
            // same views after a resume.
            binding = dlService.getMainBinding();
        }
        // Re-registers when FinishReceiver has unregistered and cleared itself after a finished
        // download.
        if (finishReceiver == null)
            ContextCompat.registerReceiver(this, finishReceiver = new FinishReceiver(), new IntentFilter("69"), ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onPostResume();
    }

    @Override
    public void onFoundPlayerUrl(String playerUrl) {
        Log.i(TAG, "onSuccess(playerUrl)");
        // Turns autoplay on, e.g. "...&auto_play=false" becomes "...&auto_play=true".
        String newUrl = playerUrl.replace("auto_play=false", "auto_play=true");
        runOnUiThread(() -> layoutManager.loadUrl(newUrl));
    }

    @Override
    public void onFoundStreamUrl(String streamUrl) {
        Log.i(TAG, "onFoundStreamUrl");
        // Adjust stream url.
        streamUrl = SafetyManager.formatStreamUrl(streamUrl);
        prefsManager.setStreamUrl(streamUrl);
        // Try fetching the song playlist.
        if (!prefsManager.getClientId().isEmpty()) {
            // The flag stops a second fetch while one is pending. onFoundPlaylistUrl and resetUrls
            // clear it, so a failed fetch does not block the next link.
            if (!isFetchingPlaylist) {
                isFetchingPlaylist = true;
                // The Handler is created inside runOnUiThread so it gets the main looper; the
                // fetch then starts 333 ms later.
                runOnUiThread(() -> new Handler().postDelayed(new HtmlReader.FetchPlaylistUrl(prefsManager, this), 333));
            }
        }
    }

    @Override
    public void onFoundClientId(String clientId) {
        Log.i(TAG, ".onFoundClientId");
        hasClientId = true;
        prefsManager.setClientId(clientId);
        // A stream URL that came before the client id still waits for its playlist fetch.
        if (!prefsManager.getStreamUrl().isEmpty() && prefsManager.getPlaylistUrl().isEmpty()) onFoundStreamUrl(prefsManager.getStreamUrl());
    }

    @Override
    public void onFoundThumbnail(String url) {
        Log.i(TAG, "onFoundThumbnail");
        // Asks for the full-size image, e.g. "art-large.jpg" becomes "art-original.jpg".
        thumbnailUrl = url.replace("-large", "-original");
        prefsManager.setThumbnailUrl(thumbnailUrl);
    }

    @Override
    public void onFoundMetadata(String title, String songTitle, String artist, String album) {
        Log.i(TAG, ".onFoundMetadata");
        String fileName = SafetyManager.formatFileName(title);
        prefsManager.setFileName(fileName);
        String[] metadata = {songTitle, artist, album};
        // Stored in the order song title, artist, album.
        prefsManager.setMetadata(metadata);
    }

    @Override
    public void onFoundPlaylistUrl(String playlistUrl) {
        Log.i(TAG, ".onFoundPlaylistUrl");
        // Cleared first so a later stream URL can start a new fetch.
        isFetchingPlaylist = false;
        prefsManager.setPlaylistUrl(playlistUrl);
        // openFileFrag and FinishReceiver build their paths from this extension.
        prefsManager.setFileExt(".m3u");
        runOnUiThread(() -> layoutManager.previewLayout(thumbnailUrl));
        // The service gets the binding before its download receiver is registered, so progress has
        // views to update.
        dlService.giveMainBinding(binding);
        dlService.registerDlReceiver();
    }

    @Override
    public void onReaderError() {
        Log.e(TAG, "onReaderError()");
        // Logged before resetUrls, because the event reads the original URL that resetUrls clears.
        eventDownloadFail();
        resetUrls();
        runOnUiThread(() -> {
            layoutManager.emptyLayout();
            Toast.makeText(this, "Track not found!", Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void setProgressBar(double percentage) {
        // The cast truncates, e.g. 42.9 shows as 42.
        runOnUiThread(() -> layoutManager.setProgress((int) percentage));
    }

    private void initManagers() {
        prefsManager = new PrefsManager(this);
        layoutManager = new LayoutManager(this, binding);
    }

    public void resetUrls() {
        downloadableUrl = "";
        thumbnailUrl = "";
        // Static counters, so chunk progress from the last track cannot leak into the next one.
        FfmpegRunner.chunksDownloaded = 0;
        FfmpegRunner.chunksTotal = 0;
        prefsManager.setOriginalUrl("");
        prefsManager.setStreamUrl("");
        prefsManager.setPlaylistUrl("");
        prefsManager.setThumbnailUrl("");
        prefsManager.setArtworkPath("");
        isDownloadingChunks = false;
        isFetchingPlaylist = false;
        savedTagVals = null;
    }

    protected ServiceConnection dlServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            // The service receives this activity's binding as it is handed out.
            dlService = binder.getService(binding);
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i(TAG, "onServiceDisconnected");
            // Only the flag changes; dlService keeps its last reference.
            isBound = false;
        }
    };

    public static String[] permissions() {
        // API 33 and up uses the media permissions, since the external-storage pair applies to
        // older releases.
        return Build.VERSION.SDK_INT >= 33 ? storage_permissions_33 : storage_permissions;
    }

    private boolean hasPermissions() {
        // Storage permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Request storage permission.
            ActivityCompat.requestPermissions(
                    this, // activity
                    permissions(),
                    1 // REQUEST_CODE
            );
            return false;
        }
        return true;
    }

    public void onDownloadClick(View buttonView) {
        Log.i(TAG, ".onDownloadClick()");
        Toast.makeText(this, "Downloading…", Toast.LENGTH_LONG).show();
        layoutManager.downloadingLayout();
        // A receiver that ended with the last download is replaced, so this one's finish arrives.
        if (finishReceiver == null)
            ContextCompat.registerReceiver(this, finishReceiver = new FinishReceiver(), new IntentFilter("69"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Runs off the UI thread; the playlist URL is read at tap time from PrefsManager.
        new Thread(() -> dlService.downloadPlaylist(prefsManager.getPlaylistUrl())).start();
    }

    public void onRateClick(MenuItem item) {
        // Track event from firebase.
        eventButtonClick("rate");
        // Open the store page, falling back to the web page.
        final String packageName = getPackageName();
        try {
            // Opens the store app, falling back to the store's web page when no app handles the
            // market scheme.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public void onPasteClick(View buttonView) {
        // Track event from firebase.
        eventButtonClick("autopaste");
        String pastedUrl = "";
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = manager.getPrimaryClip();
        if (clip != null) {
            // Only the first clip item is read; a non-text item gives a null text and so an empty
            // string.
            ClipData.Item item = clip.getItemAt(0);
            CharSequence text = item.getText();
            pastedUrl = text != null ? text.toString() : "";
        } else {
            Log.e(TAG, "ClipboardManager failed to get primary clip");
        }
        // Trimmed before validation, so surrounding spaces or newlines from the copy do not fail
        // the check.
        pastedUrl = pastedUrl.trim();
        if (SafetyManager.isValidUrl(pastedUrl)) {
            // Put the clipboard URL into the search box.
            Log.i(TAG, "Found valid URL in primary clip:\n" + pastedUrl);
            layoutManager.setSearchText(pastedUrl);
        } else {
            Toast.makeText(this, getString(R.string.msg_invalid_url), Toast.LENGTH_LONG).show();
        }
    }

    public void openBigFrag(MenuItem menuItem) {
        openBigFrag(menuItem.getTitle().toString());
    }

    public void openBigFrag(String menuTitle) {
        Bundle args = new Bundle();
        // The menu title tells BigFragment which content to show.
        args.putString(getString(R.string.key_extra_menu_item_title), menuTitle);
        layoutManager.layoutEnabled(true);
        binding.blurView.setVisibility(View.VISIBLE);
        BigFragment bigFragment = new BigFragment();
        bigFragment.setArguments(args);
        // Clears views left in the holder by an earlier fragment before the new one is added.
        binding.bigFragHolder.removeAllViews();
        binding.bigFragHolder.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.big_frag_holder, bigFragment, null)
                .commitAllowingStateLoss();
    }

    public void closeBigFrag(View view) {
        binding.bigFragHolder.setVisibility(View.GONE);
        binding.blurView.setVisibility(View.GONE);
    }

    public void openFileFrag() {
        String trackName = prefsManager.getFileName();
        String fileExt = prefsManager.getFileExt();
        // For a file name "Song" with ".m3u" this is ABSOLUTE_PATH_MUSIC followed by "Song.m3u".
        String trackFile = SafetyManager.ABSOLUTE_PATH_MUSIC + trackName + fileExt;
        // Prefs are read on the calling thread, which may be a receiver or worker, while fragment
        // work is posted to the UI thread.
        runOnUiThread(() -> {
            Bundle args = new Bundle();
            args.putString(getString(R.string.key_extra_abs_filepath), trackFile);
            fileFragment = new FileFragment();
            fileFragment.setArguments(args);
            binding.fileFragHolder.removeAllViews();
            binding.fileFragHolder.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.file_frag_holder, fileFragment, null)
                    .commitAllowingStateLoss();
        });
    }

    public void closeFileFrag() {
        // Needs an earlier openFileFrag, since that is where fileFragment is set.
        getSupportFragmentManager().beginTransaction().remove(fileFragment).commitAllowingStateLoss();
        binding.fileFragHolder.setVisibility(View.GONE);
    }

    @Override
    public void eventButtonClick(String buttonName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, buttonName);
        FirebaseAnalytics.getInstance(this).logEvent("button_click", bundle);
    }

    @Override
    public void eventConversion(String inputUrl) {
        Bundle bundle = new Bundle();
        // The input URL is sent under the AD_UNIT_NAME parameter of a "conversion" event.
        bundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, inputUrl);
        FirebaseAnalytics.getInstance(this).logEvent("conversion", bundle);
    }

    @Override
    public void eventFirstDownload(String inputUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, inputUrl);
        FirebaseAnalytics.getInstance(this).logEvent("first_download", bundle);
    }

    @Override
    public void eventDownloadFail() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, prefsManager.getOriginalUrl());
        FirebaseAnalytics.getInstance(this).logEvent("download_fail", bundle);
    }

    private class FinishReceiver extends BroadcastReceiver {
        private final String TAG = FinishReceiver.class.getCanonicalName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: FINISH");
            // For a file name "Song" this deletes ABSOLUTE_PATH_DOCS + "Song.m3u"; a missing file
            // only logs.
            String origPath = SafetyManager.ABSOLUTE_PATH_DOCS + prefsManager.getFileName() + ".m3u";
            File origFile = new File(origPath);
            boolean deleted = origFile.delete();
            if (!deleted) Log.i(TAG, "failed to delete " + origPath);
            FfmpegRunner.deleteChunkFiles();
            FfmpegRunner.deletePlaylist(prefsManager.getFileName());
            // resetUrls leaves the file name and extension, which openFileFrag still needs below.
            resetUrls();
            dlService.unregisterDlReceiver();
            dlServiceConn = null;
            try {
                // Unregisters itself; the catch covers a receiver already removed elsewhere, such
                // as by onDestroy.
                unregisterReceiver(finishReceiver);
            } catch (Exception e) {
                Log.w(TAG, "finish receiver already unregistered");
            }
            // Cleared so onDownloadClick and onPostResume register a fresh receiver for the next
            // download.
            finishReceiver = null;
            runOnUiThread(() -> {
                Toast.makeText(MainActivity.this, getString(R.string.msg_downloaded_song), Toast.LENGTH_SHORT).show();
                // Switches to the finished layout before showing the saved file.
                layoutManager.finishLayout();
                openFileFrag();
            });
        }
    }
}
