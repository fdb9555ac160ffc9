/*
 * Drives the main screen of a download flow through five layout states (empty, loading, preview,
 * downloading, finished), each set by a method that toggles visibility and enabled flags on views
 * of one shared view binding. Pasting into the search bar starts the flow: the text is checked,
 * formatted and stored in prefs, the loading layout is shown and an HtmlReader.Load thread is
 * started. A preview WebView loads pages through loadUrl, and its client replays matching requests
 * with OkHttp to pull a client id from the response. previewLayout fetches artwork with Picasso
 * and walks a chain of thumbnail URL variants on failure. The static current_layout_state and
 * contentUrl are shared by all instances and stop repeated downloading, finishing and loading
 * calls.
 */
package com.evrobex.soundloadercolor.core.manager;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evrobex.soundloadercolor.R;
import com.evrobex.soundloadercolor.activity.MainActivity;
import com.evrobex.soundloadercolor.core.reader.HtmlReader;
import com.evrobex.soundloadercolor.databinding.ActivityMainBinding;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Holds no views of its own; every method writes to the binding given to the constructor or, when
 * that is null, the one fetched from the download service in initViews.
 */
public class LayoutManager {
    private static final String TAG = LayoutManager.class.getName();
    public static final long ANIM_DURATION_ENTRANCE = 1_100L;
    /**
     * Values for current_layout_state; only STATE_DOWNLOADING and STATE_FINISHED are tested, to
     * block repeated downloadingLayout and finishLayout calls.
     */
    public static final int STATE_EMPTY = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_PREVIEW = 2;
    public static final int STATE_DOWNLOADING = 3;
    public static final int STATE_FINISHED = 4;
    /**
     * Static, so it is shared across instances and reset to STATE_EMPTY each time initViews runs.
     */
    public static int current_layout_state;
    /**
     * Last URL handed to the preview WebView; loadUrl compares against it to skip loading the same
     * page twice.
     */
    public static String contentUrl = "";

    /**
     * Loaded once and reused by several views; the preview callback's 432 ms delay matches their
     * duration.
     */
    Animation fadeOut, fadeIn;
    ActivityMainBinding binding;
    MainActivity main;

    /**
     * Animations are loaded first so that any layout method called after construction can start
     * them.
     */
    public LayoutManager(MainActivity main, ActivityMainBinding binding) {
        this.main = main;
        this.binding = binding;
        initAnimations();
        initViews();
    }

    public void initViews() {
        // Falls back to the download service's binding when the constructor got null.
        if (binding==null) binding = main.dlService.getMainBinding();
        current_layout_state = STATE_EMPTY;
        binding.mainScroll.setSmoothScrollingEnabled(true);
        main.setSupportActionBar(binding.toolbar);
        // The intercepting client is installed here, before any loadUrl call can reach the
        // WebView.
        initPreviewWebView();

        binding.mainSearchBar.addTextChangeListener(
                new TextWatcher() {
                    // Length of the text being replaced, captured in beforeTextChanged and
                    // compared with the inserted length in onTextChanged.
                    int oldCount = 0;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        oldCount = count;
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // count == 0 with a non-zero oldCount that leaves the bar empty is treated
                        // as clearing the bar. A change that adds more than one character at once
                        // counts as a paste; typing one character at a time never triggers a load.
                        if (count == 0 && oldCount != 0 && s.length() == 0) {
                            Log.i(TAG, "Event: Cleared search bar");
                            main.resetUrls();
                            killKeyboard();
                            emptyLayout();
                        } else if ((count - oldCount) > 1) {
                            Log.i(TAG, "Event: Text pasted in search bar");

                            // Earlier URLs are cleared before validation, so they are gone even
                            // when the new text is rejected below.
                            main.resetUrls();

                            String searchUrl = s.toString().trim();

                            // The text must contain one of two fixed substrings; otherwise only a
                            // toast is shown and the layout is left as it is.
                            if (!searchUrl.contains("soundcloud") && !searchUrl.contains("goo.gl"))
                                Toast.makeText(main, main.getString(R.string.msg_invalid_url), Toast.LENGTH_SHORT).show();
                            else if (SafetyManager.isInternetAvailable()) {
                                // This local shadows the static contentUrl, which is only assigned
                                // inside loadUrl.
                                String contentUrl = SafetyManager.formatShareUrl(searchUrl);
                                main.prefsManager.setOriginalUrl(contentUrl);

                                // The first-run event fires before the emptiness check, so it also
                                // fires for a URL that formats to an empty string.
                                if (main.prefsManager.getTotalRuns() <= 1) main.eventFirstDownload(contentUrl);

                                if (!contentUrl.isEmpty()) {
                                    loadingLayout();
                                    // Page reading runs on a new thread so the UI thread is not
                                    // blocked; the loading layout is already showing when it
                                    // starts.
                                    new Thread(new HtmlReader.Load(contentUrl, main)).start();
                                } else
                                    Toast.makeText(main, main.getString(R.string.msg_invalid_url), Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(main, main.getString(R.string.msg_no_internet), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                }
        );
    }

    private void initAnimations() {
        fadeIn = AnimationUtils.loadAnimation(main, R.anim.fade_in);
        fadeIn.setDuration(432);
        fadeIn.setInterpolator(new AccelerateInterpolator());

        fadeOut = AnimationUtils.loadAnimation(main, R.anim.fade_out);
        fadeOut.setDuration(432);
        fadeOut.setInterpolator(new AccelerateInterpolator());
    }

    public Animation getFadeIn() {
        return fadeIn;
    }

    public Animation getFadeOut() {
        return fadeOut;
    }

    private void initPreviewWebView() {
        MvxWebViewClient mvxWebviewClient = new MvxWebViewClient();
        binding.previewWebview.setWebViewClient(mvxWebviewClient);
    }

    /**
     * Uses the search bar's window token, so the keyboard is hidden for whichever field in that
     * window has it open.
     */
    public void killKeyboard(){
        InputMethodManager imm = (InputMethodManager)
                main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binding.mainSearchBar.getWindowToken(),0);
    }

    public void setSearchText(String text){
        binding.mainSearchBar.setText(text);
    }

    public void updateFilenamePref() {
        String filename_ui = binding.filenameEdittext.getText().toString();
        Log.i(TAG, "filename from ui: " + filename_ui);
        // An empty filename field falls back to a fixed default name instead of storing an empty
        // string.
        if (filename_ui.isEmpty()) main.prefsManager.setFileName("download_soundloader");
        else main.prefsManager.setFileName(filename_ui);
    }

    public void updateEditFilenameView(String filename) {
        // Cuts at the last dot: "song.mp3" becomes "song", "a.b.mp3" becomes "a.b", and a name
        // with no dot is shown unchanged.
        if (filename.indexOf('.') != -1)
            filename = filename.substring(0, filename.lastIndexOf('.'));
        binding.filenameEdittext.setText(filename);
    }

    public void loadUrl(String url) {
        Log.i(TAG, ".loadUrl(url): " + url);
        WebSettings webSettings = binding.previewWebview.getSettings();
        // JavaScript and DOM storage are switched on every call, before any page is loaded.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // A valid, new URL is remembered and loaded; a URL equal to the last one is only logged,
        // even if it is not valid; anything else resets to the empty layout with a toast.
        if (SafetyManager.isValidUrl(url) && !url.equals(contentUrl)) {
            contentUrl = url; // set url to be loaded
            binding.previewWebview.loadUrl(contentUrl);
        }else if(url.equals(contentUrl)) Log.i(TAG, "Duplicate loadUrl() call blocked");
        else {
            Log.w(TAG, main.getString(R.string.msg_invalid_url));
            emptyLayout();
            Toast.makeText(main, main.getString(R.string.msg_invalid_url), Toast.LENGTH_SHORT).show();
        }
    }

    public void emptyLayout() {
        Log.i(TAG, ".emptyLayout()");
        current_layout_state = STATE_EMPTY;
        // The file fragment is closed only when its holder is visible, so calling this repeatedly
        // is harmless.
        if (binding.fileFragHolder.getVisibility() == View.VISIBLE)
            main.closeFileFrag();

        binding.imgPreview.setVisibility(View.GONE);
        binding.mainSearchBar.setEnabled(true);
        binding.numProgress.setVisibility(View.GONE);
        // Progress returns to 0 so the next download's bar starts from the beginning.
        binding.numProgress.setProgress(0);
        binding.glowingLoader.setVisibility(View.GONE);
        binding.btnDownload.setVisibility(View.GONE);
        binding.btnDone.setVisibility(View.GONE);
        binding.btnPaste.setVisibility(View.VISIBLE);
        binding.ivCircle.setVisibility(View.VISIBLE);

        // The filename field is disabled and cleared until a preview is ready.
        binding.filenameEdittext.setEnabled(false);
        binding.filenameEdittext.setHintTextColor(main.getColor(R.color.shadowInvisible));
        binding.filenameEdittext.setText("");
    }

    public void loadingLayout() {
        Log.i(TAG, ".loadingLayout()");
        current_layout_state = STATE_LOADING;
        if (binding.fileFragHolder.getVisibility() == View.VISIBLE)
            main.closeFileFrag();

        binding.ivCircle.setVisibility(View.GONE);
        binding.previewCard.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the image's space inside the now-visible card while the
        // loader shows.
        binding.imgPreview.setVisibility(View.INVISIBLE);
        // The search bar is disabled so another paste cannot start a second load while this one
        // runs.
        binding.mainSearchBar.setEnabled(false);
        binding.glowingLoader.setVisibility(View.VISIBLE);
        binding.btnDownload.setVisibility(View.GONE);
        binding.btnPaste.setVisibility(View.GONE);
        binding.btnDone.setVisibility(View.GONE);
        binding.numProgress.setVisibility(View.GONE);
    }

    /**
     * Does not change current_layout_state, so the state stays whatever the caller set; onError
     * sets STATE_LOADING before each retry through here.
     */
    public void previewLayout(String thumbnailUrl) {
        Log.i(TAG,".previewLayout() " + thumbnailUrl );
        binding.mainSearchBar.setEnabled(true);
        binding.btnDone.setVisibility(View.GONE);
        binding.filenameEdittext.setEnabled(true);
        binding.filenameEdittext.setHintTextColor(main.getColor(R.color.shadowInverse));
        updateEditFilenameView(main.prefsManager.getFileName());

        // Without a thumbnail, Picasso is skipped and the download button is shown at once.
        if (thumbnailUrl==null || thumbnailUrl.isEmpty()){
            Log.i(TAG, "Missing thumbnail url; skipping preview image");
            Toast.makeText(main,"no artwork found!",Toast.LENGTH_SHORT).show();
            binding.glowingLoader.setVisibility(View.GONE);
            binding.btnDownload.setVisibility(View.VISIBLE);
            binding.mainScroll.smoothScrollTo(0, binding.fileFragHolder.getBottom());
        }else {
            // fit() scales to the ImageView's measured size; success or failure arrives in
            // previewCallback.
            Picasso.get().load(thumbnailUrl)
                    .fit()
                    .centerCrop()
                    .into(binding.imgPreview, previewCallback);
        }
    }

    /**
     * One callback serves every Picasso load made by previewLayout, retries included.
     */
    private final com.squareup.picasso.Callback previewCallback = new com.squareup.picasso.Callback() {
        @Override
        public void onSuccess() {
            Log.i(TAG, "onSuccess() decorating preview...");
            binding.previewCard.setVisibility(View.VISIBLE);
            binding.previewCard.setAlpha(1f);
            binding.imgPreview.setAlpha(1f);
            binding.imgPreview.setVisibility(View.VISIBLE);
            // The fade-out is started and the loader is set GONE right away.
            binding.glowingLoader.startAnimation(fadeOut);
            binding.glowingLoader.setVisibility(View.GONE);
            binding.numProgress.setVisibility(View.GONE);

            binding.ivCircle.setVisibility(View.VISIBLE);
            Animatable ivAnim = (Animatable) binding.ivCircle.getDrawable();
            ivAnim.start();

            // Posts to the current thread's looper; after 432 ms, the fade length, the download
            // button appears and the scroll goes to the bottom, while the scroll below runs at
            // once.
            new Handler().postDelayed(()->{
                binding.btnDownload.setVisibility(View.VISIBLE);
                updateEditFilenameView(main.prefsManager.getFileName());
                binding.mainSearchBar.setClickable(true);
                binding.mainScroll.smoothScrollTo(0, binding.mainScroll.getBottom());
            },432);
            binding.mainScroll.smoothScrollTo(0, binding.fileFragHolder.getBottom());
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, ".onError()");
            e.printStackTrace();
            // The retry reads the URL from prefs, not from the failed request, so prefs must hold
            // the URL being tried.
            String thumbnailUrl = main.prefsManager.getThumbnailUrl();
            // Example chain: ".../x-original.jpg" fails and becomes ".../x-large.jpg"; if that
            // fails it becomes ".../x-t500x500.jpg"; that contains neither marker, so a third
            // failure ends in the final branch.
            if(thumbnailUrl.contains("-original")){
                Log.i(TAG,"-original thumbnail failed, trying -large");
                thumbnailUrl = thumbnailUrl.replace("-original","-large");
                main.prefsManager.setThumbnailUrl(thumbnailUrl);
                current_layout_state = STATE_LOADING;
                previewLayout(thumbnailUrl);
            }else if(thumbnailUrl.contains("-large")){
                Log.i(TAG,"-large thumbnail failed, trying -t500x500");
                thumbnailUrl = thumbnailUrl.replace("-large","-t500x500");
                main.prefsManager.setThumbnailUrl(thumbnailUrl);
                current_layout_state = STATE_LOADING;
                previewLayout(thumbnailUrl);
            }else {
                // Gives up on artwork: the stored thumbnail is cleared and the user can still
                // download with an editable filename.
                main.prefsManager.setThumbnailUrl("");
                binding.mainSearchBar.setEnabled(true);
                binding.glowingLoader.setVisibility(View.GONE);
                binding.btnDone.setVisibility(View.GONE);
                binding.btnDownload.setVisibility(View.VISIBLE);
                binding.filenameEdittext.setEnabled(true);
                binding.filenameEdittext.setHintTextColor(main.getColor(R.color.shadowInverse));
            }
        }
    };

    /**
     * Guarded by the shared state, so a second call before the layout changes only logs a warning.
     */
    public void downloadingLayout() {
        Log.i(TAG, ".downloadingLayout()");
        if (current_layout_state!=STATE_DOWNLOADING) {
            current_layout_state = STATE_DOWNLOADING;
            // The filename is read from the field before it is disabled below, so the user's last
            // edit is saved.
            updateFilenamePref();
            binding.btnDone.setVisibility(View.GONE);
            binding.btnDownload.setVisibility(View.GONE);
            binding.btnPaste.setVisibility(View.GONE);
            binding.glowingLoader.setVisibility(View.VISIBLE);
            // The preview is dimmed, not hidden, while progress is shown over it.
            binding.previewCard.setAlpha(0.69f);
            binding.ivCircle.setVisibility(View.GONE);
            binding.filenameEdittext.setEnabled(false);
            binding.filenameEdittext.setHintTextColor(main.getColor(R.color.shadowInvisible));
            binding.numProgress.startAnimation(fadeIn);
            binding.numProgress.setVisibility(View.VISIBLE);
        } else Log.w(TAG,"Blocked redundant downloadingLayout() call");
    }

    public void finishLayout() {
        Log.i(TAG, ".finishLayout()");
        // Runs once per finished download; a repeat call before the state changes only logs.
        if (current_layout_state!=STATE_FINISHED) {
            current_layout_state = STATE_FINISHED;

            binding.mainScroll.smoothScrollTo(0, binding.mainScroll.getBottom());
            binding.glowingLoader.setVisibility(View.GONE);
            binding.mainSearchBar.setEnabled(true);
            binding.btnDownload.setVisibility(View.GONE);
            binding.btnPaste.setVisibility(View.GONE);
            binding.btnDone.setBackground(ContextCompat.getDrawable(binding.btnDone.getContext(), R.drawable.ic_twotone_done));
            binding.btnDone.setVisibility(View.VISIBLE);
            binding.btnDone.startAnimation(fadeIn);
            binding.numProgress.setVisibility(View.GONE);
            // Reset after hiding the bar so the next download starts from zero.
            setProgress(0);

            // Runs are counted only here; the rating dialog appears when the count is a multiple
            // of SafetyManager.RUNS_PER_RATE_DIALOG and prefs still allow it.
            main.prefsManager.incrementTotalRuns();
            if (main.prefsManager.getTotalRuns() % SafetyManager.RUNS_PER_RATE_DIALOG == 0 &&
                    main.prefsManager.shouldShowRatingDialog()) main.layoutManager.showRateFrag(main);
        }else Log.w(TAG,"Blocked redundant finishLayout() call");
    }

    /**
     * Toggles the four input views together without touching current_layout_state or visibility.
     */
    public void layoutEnabled(boolean b) {
        binding.btnDownload.setEnabled(b);
        binding.btnPaste.setEnabled(b);
        binding.mainSearchBar.setEnabled(b);
        binding.filenameEdittext.setEnabled(b);
    }

    /**
     * Watches the preview WebView's outgoing requests for the one that carries the client id.
     */
    private class MvxWebViewClient extends WebViewClient {
        private final String TAG = MvxWebViewClient.class.getCanonicalName();

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished: " + url);

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String requestUrl = request.getUrl().toString();
            if (requestUrl.contains("widget-9")) {
                // The flag is cleared before extraction starts for each matching request.
                MainActivity.hasClientId = false;
                Log.i(TAG, "Found widget-9 request: " + requestUrl);
                handleIntercept(request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        // replays the intercepted widget request to read the client id from its body
        private void handleIntercept(WebResourceRequest request) {
            // A new client is built for each intercepted request; the call below is synchronous
            // and blocks the WebView's request thread.
            OkHttpClient okHttpClient = new OkHttpClient();
            Request okRequest = new Request.Builder()
                    .url(request.getUrl().toString())
                    .method(request.getMethod(), null)
                    .headers(Headers.of(request.getRequestHeaders())).build();
            Call call = okHttpClient.newCall(okRequest);

            try {
                String responseBody = call.execute().body().string();
                Log.i(TAG, "widget-9 response body length: " + responseBody.length());
                // The client id is pulled from the replayed body and passed to main.
                HtmlReader.extractClientId(responseBody, main);
            } catch (IOException e) {
                e.printStackTrace();
                // Network failures are reported through main.onReaderError.
                main.onReaderError();
            } finally {
                Log.i(TAG, "finally...");
            }
        }
    }

    public void setProgress(int progress) {
        binding.numProgress.setProgress(progress);
    }

    /**
     * Builds the rating dialog in code. Yes opens the store page for this package through a
     * market: URI, or the web page when no store app takes it.
     */
    public void showRateFrag(Context context) {
        // The editor is taken up front and used only when the user taps Yes.
        SharedPreferences sPrefs = main.prefsManager.getSharedPrefs();
        SharedPreferences.Editor sEditor = sPrefs.edit();
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();

        // The dialog is themed through a wrapper context, and each button gets its own style
        // wrapper below.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.DialogDrip);
        Dialog rateDialog = new Dialog(wrapper);
        rateDialog.setTitle(context.getString(R.string.msg_rate_dialog_title));

        LinearLayout rateLinear = new LinearLayout(context);
        rateLinear.setOrientation(LinearLayout.VERTICAL);

        TextView rateText = new TextView(context);
        rateText.setText(context.getString(R.string.msg_rate_dialog_body));
        // Width and padding here are raw pixel values, not density-scaled.
        rateText.setWidth(280);
        rateText.setPadding(4, 0, 4, 43);
        rateText.setTextAppearance(R.style.TextAppFragBody);
        rateText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        rateLinear.addView(rateText);

        // sub linear for yes/no buttons
        LinearLayout buttLinear = new LinearLayout(context);
        buttLinear.setOrientation(LinearLayout.HORIZONTAL);
        buttLinear.setBottom(rateLinear.getBottom());
        buttLinear.setForegroundGravity(Gravity.BOTTOM);

        Button rateButtonNo = new Button(new ContextThemeWrapper(context, R.style.ButtonDripBad));
        rateButtonNo.setText(context.getString(R.string.msg_rate_button2));
        // No only dismisses; the show-rate preference is left untouched.
        rateButtonNo.setOnClickListener(v -> rateDialog.dismiss());
        buttLinear.addView(rateButtonNo);

        Button rateButtonYes = new Button(new ContextThemeWrapper(context, R.style.ButtonDripGood));
        rateButtonYes.setText(context.getString(R.string.msg_rate_button1));
        rateButtonYes.setOnClickListener(v -> {
            if (sEditor != null) {
                // Yes stores false under the show-rate key before leaving the app.
                sEditor.putBoolean(context.getString(R.string.prefs_key_show_rate), false);
                sEditor.apply();
            }
            try {
                context.startActivity((new Intent(
                        Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                );
            } catch (ActivityNotFoundException anfe) {
                // Reached when no installed app handles the market: URI; the same package name is
                // used in the web URL.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            // Dismissed after the store intent is started, whichever branch ran.
            rateDialog.dismiss();
        });
        buttLinear.addView(rateButtonYes);

        rateLinear.addView(buttLinear);
        rateDialog.setContentView(rateLinear);
        rateDialog.show();
    }
}
