/*
 * Covers the two ways into the app besides the main screen. A broadcast to RestartReceiver must
 * start DownloadService carrying both URL lists unchanged. ShareActivity must reject shared text
 * without a usable link by showing the invalid-URL toast and finishing at once.
 */
package com.evrobex.soundloadercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evrobex.soundloadercolor.activity.ShareActivity;
import com.evrobex.soundloadercolor.core.service.DownloadService;
import com.evrobex.soundloadercolor.core.service.RestartReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    @Test
    public void restartReceiverStartsTheServiceWithBothLists() {
        Application app = RuntimeEnvironment.getApplication();
        // The two lists differ in length and content, so a swap between the two extras would fail
        // the checks below.
        ArrayList<String> streams = new ArrayList<>(Arrays.asList("https://s/1")), chunks = new ArrayList<>(Arrays.asList("https://c/0", "https://c/1"));
        app.sendBroadcast(new Intent().setClass(app, RestartReceiver.class)
                .putStringArrayListExtra(app.getString(R.string.key_extra_stream_urls), streams)
                .putStringArrayListExtra(app.getString(R.string.key_extra_chunk_urls), chunks));
        // Runs the queued broadcast on the main looper before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the service start that the receiver requested.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(streams, started.getStringArrayListExtra(app.getString(R.string.key_extra_stream_urls)));
        assertEquals(chunks, started.getStringArrayListExtra(app.getString(R.string.key_extra_chunk_urls)));
    }

    @Test
    public void sharedTextWithoutALinkClosesWithAToast() throws Exception {
        TestSite.freshDevice();
        // Plain words contain no link at all.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a song I like");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertEquals(activity.getString(R.string.msg_invalid_url), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Resets toasts so the second check cannot pass on the first toast.
        ShadowToast.reset();
        // A real track path over http is rejected too, since only https links are taken.
        send.putExtra(Intent.EXTRA_TEXT, "http://soundcloud.com/alice/first-light");
        activity = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertEquals(activity.getString(R.string.msg_invalid_url), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
