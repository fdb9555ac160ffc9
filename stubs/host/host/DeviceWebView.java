/*
 * Stand-in for a device's WebView, which loads nothing under Robolectric: loadUrl fetches the page
 * off the main thread and offers each of its script requests to the WebViewClient's
 * shouldInterceptRequest, as a device's WebView does.
 */
package host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Map;

@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    private static final String TAG = "DeviceWebView";

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        WebViewClient client = getWebViewClient();
        new Thread(() -> {
            try {
                Document page = Jsoup.connect(url).get();
                for (Element script : page.select("script[src]")) {
                    Map<String, String> headers = Map.of("Referer", url, "Accept", "*/*");
                    // Unlike a device's WebView, which loads every resource and runs the scripts,
                    // this stub offers only the script tags that have a src, with fixed headers,
                    // and ignores any response the client returns.
                    client.shouldInterceptRequest(webView, new Request(Uri.parse(script.absUrl("src")), headers));
                }
            } catch (IOException e) {
                Log.w(TAG, "page failed to load: " + url, e);
            }
            new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(webView, url));
        }).start();
    }

    private static final class Request implements WebResourceRequest {
        private final Uri uri;
        private final Map<String, String> headers;

        Request(Uri uri, Map<String, String> headers) {
            this.uri = uri;
            this.headers = headers;
        }

        @Override public Uri getUrl() { return uri; }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }
}
