/*
 * Pastes links into MainActivity's search bar and follows the reading as far as the preview. The
 * checks cover the filled name field, the loaded cover, the stored client id and the chosen
 * thumbnail size. The error cases check that the screen goes back to its empty state. One test
 * feeds HtmlReader.Load crafted pages from a local HttpServer, and another calls
 * DownloadService.extractM3uUrl directly.
 */
package com.evrobex.soundloadercolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.evrobex.soundloadercolor.activity.MainActivity;
import com.evrobex.soundloadercolor.core.manager.PrefsManager;
import com.evrobex.soundloadercolor.core.reader.HtmlReader;
import com.evrobex.soundloadercolor.core.service.DownloadService;
import com.evrobex.soundloadercolor.databinding.ActivityMainBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import host.Site;

/** A pasted link read from the stand-in site, as far as the preview. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Set anew by every paste() call, along with the binding below.
     */
    private MainActivity activity;
    private ActivityMainBinding b;

    @Before
    public void open() throws Exception {
        TestSite.site();
        TestSite.freshDevice();
    }

    /**
     * Builds a fresh activity for each paste and types the link into the bar's EditText, which
     * starts the reading.
     */
    private void paste(String link) throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        b = ActivityMainBinding.bind(activity.findViewById(R.id.main_layout));
        ((EditText) b.mainSearchBar.getChildAt(0)).setText(link);
    }

    @Test
    public void aLinkReachesThePreviewOnAFreshInstall() throws Exception {
        paste(TestSite.FIRST);
        TestSite.await(() -> b.btnDownload.getVisibility() == View.VISIBLE, 30);
        assertEquals(View.VISIBLE, b.imgPreview.getVisibility());
        assertNotNull(b.imgPreview.getDrawable());
        assertEquals("FirstLightbyAlice", b.filenameEdittext.getText().toString());
        assertTrue(b.filenameEdittext.isEnabled());
        // Even on a fresh install, reading the page leaves the site's client id stored.
        assertEquals(TestSite.site().clientId, activity.prefsManager.getClientId());
        // When the original-size cover exists, the thumbnail URL takes it.
        assertTrue(activity.prefsManager.getThumbnailUrl().endsWith("-original.jpg"));
    }

    @Test
    public void aCoverWithoutItsOriginalFallsBackToLarge() throws Exception {
        paste(TestSite.NO_ORIGINAL);
        TestSite.await(() -> b.btnDownload.getVisibility() == View.VISIBLE, 30);
        assertNotNull(b.imgPreview.getDrawable());
        // That track has no original-size cover, so the thumbnail URL ends in the large size
        // instead.
        assertTrue(activity.prefsManager.getThumbnailUrl().endsWith("-large.jpg"));
    }

    @Test
    public void aPageWithoutATrackEmptiesTheScreen() throws Exception {
        paste("https://soundcloud.com/nobody/nothing");
        TestSite.await(() -> "Track not found!".equals(ShadowToast.getTextOfLatestToast()), 30);
        // The failure puts back the paste button and hides the loader and the download button.
        assertEquals(View.VISIBLE, b.btnPaste.getVisibility());
        assertEquals(View.GONE, b.glowingLoader.getVisibility());
        assertEquals(View.GONE, b.btnDownload.getVisibility());
        // The failure is logged as an analytics event that carries the pasted link.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.equals("event: download_fail value=https://soundcloud.com/nobody/nothing")));
    }

    @Test
    public void aLinkWithoutHttpsIsInvalid() throws Exception {
        // The http link is rejected at once, so no wait is needed before checking the toast.
        paste("http://soundcloud.com/alice/first-light");
        assertEquals(activity.getString(R.string.msg_invalid_url), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, b.btnPaste.getVisibility());
    }

    @Test
    public void theHeaderEndsAtTheMetaAfterItAndAPageWithoutOneIsNoTrack() throws Exception {
        // Port 0 on loopback lets the system pick a free port, which the test reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // /track serves an h1 holding a title link and an artist link, between an itemprop url
            // meta and a genre meta. Any other path serves a bare h1 with no meta.
            byte[] page = ("<html><head><title>Song | Site</title></head><body>" + (ex.getRequestURI().getPath().equals("/track")
                    ? "<meta itemprop=\"url\" content=\"\"><h1><a href=\"/a/s\">Song</a> by <a href=\"/a\">Ann</a></h1><meta itemprop=\"genre\" content=\"\">"
                    : "<h1>Song</h1>") + "</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            activity = Robolectric.setupActivity(MainActivity.class);
            String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
            // run() is called on the test thread, so the reader has finished before the
            // assertions.
            new HtmlReader.Load(base + "/track", activity).run();
            // Title and artist come from the h1's two links, and the album stays empty.
            assertArrayEquals(new String[]{"Song", "Ann", ""}, activity.prefsManager.getMetadata());
            ShadowToast.reset();
            new HtmlReader.Load(base + "/plain", activity).run();
            // Without the meta tags the page counts as no track.
            assertEquals("Track not found!", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stops the server even when an assertion fails, so its port is released.
            server.stop(0);
        }
    }

    @Test
    public void extractM3uUrlTakesThePlaylistOfAStream() throws Exception {
        String stream = "https://api-v2.soundcloud.com/media/" + Site.id("alice", "first-light") + "/stream/hls";
        String playlist = "https://cf-hls-media.sndcdn.com/playlist/" + Site.id("alice", "first-light") + ".m3u8";
        // A valid client id yields the HLS playlist URL for the stream.
        assertEquals(playlist, new DownloadService().extractM3uUrl(stream + "?client_id=" + TestSite.site().clientId));
        // A rejected id yields an empty string rather than an error.
        assertEquals("", new DownloadService().extractM3uUrl(stream + "?client_id=stale"));
        // The playlist's own links have no closing quote.
        assertEquals("", new DownloadService().extractM3uUrl(playlist));
    }

    @Test
    public void aWrongClientIdEndsInTheReadersError() throws Exception {
        // Stored before the paste, so the first fetch uses the bad id.
        new PrefsManager(org.robolectric.RuntimeEnvironment.getApplication()).setClientId("stale");
        paste(TestSite.FIRST);
        TestSite.await(() -> "Track not found!".equals(ShadowToast.getTextOfLatestToast()), 30);
        assertEquals(View.GONE, b.btnDownload.getVisibility());
        assertEquals(View.VISIBLE, b.btnPaste.getVisibility());

        // The failed fetch does not hold up the next link.
        EditText search = (EditText) b.mainSearchBar.getChildAt(0);
        search.setText("");
        search.setText(TestSite.NO_ORIGINAL);
        // The second link reaches the preview, so the earlier failure left nothing stuck.
        TestSite.await(() -> b.btnDownload.getVisibility() == View.VISIBLE, 30);
    }
}
