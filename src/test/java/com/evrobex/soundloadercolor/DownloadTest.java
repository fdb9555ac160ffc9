/*
 * Drives the whole download path with Robolectric, from a link typed into MainActivity's search
 * bar or shared to ShareActivity through fetching, joining and saving. Each test then checks the
 * MP3 left in the music folder, its tags and cover, the toast, and that no chunk or playlist files
 * remain. Every test first runs fresh(), which calls TestSite.site() and then
 * TestSite.freshDevice(). The rating tests skip the network: finish() stores a name and calls the
 * service's selfdestruct directly, and the resulting toast and dialog are checked. Saved audio is
 * compared by an ffmpeg hash of the decoded audio stream, because the saved file carries added
 * tags and a cover and so differs byte for byte from the source.
 */
package com.evrobex.soundloadercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrobex.soundloadercolor.activity.MainActivity;
import com.evrobex.soundloadercolor.activity.ShareActivity;
import com.evrobex.soundloadercolor.core.manager.PrefsManager;
import com.evrobex.soundloadercolor.core.manager.SafetyManager;
import com.evrobex.soundloadercolor.databinding.ActivityMainBinding;
import com.evrobex.soundloadercolor.ui.fragment.FileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Start;

/** Downloads from the stand-in site to Music/, and the rating prompt after them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Robolectric's application; its shadow records the activities that taps start, which the
     * chooser and store tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each one starts from the same site and device setup.
     */
    @Before
    public void fresh() throws Exception {
        TestSite.site();
        TestSite.freshDevice();
    }

    /**
     * Maps only the audio stream (-map 0:a) into ffmpeg's md5 muxer. Two files with the same sound
     * but different tags or cover art therefore give the same hash. The trailing newline is
     * trimmed.
     */
    static String audioMd5(File mp3) throws Exception {
        return TestSite.output("ffmpeg", "-v", "error", "-i", mp3.getPath(), "-map", "0:a", "-f", "md5", "-").trim();
    }

    @Test
    public void aDownloadEndsInTheFileCard() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ActivityMainBinding b = ActivityMainBinding.bind(activity.findViewById(R.id.main_layout));
        ((EditText) b.mainSearchBar.getChildAt(0)).setText(TestSite.FIRST);
        // The download button appears only once the link has been read as far as the preview.
        TestSite.await(() -> b.btnDownload.getVisibility() == View.VISIBLE, 30);
        // The expected name below is "MyLight.mp3" because the space and the "!" are stripped from
        // what is typed.
        b.filenameEdittext.setText("My Light!");
        b.btnDownload.performClick();
        // The download is over once the file card fragment is shown in its holder.
        TestSite.await(() -> b.fileFragHolder.getVisibility() == View.VISIBLE && b.fileFragHolder.getChildCount() > 0, 60);

        assertEquals(activity.getString(R.string.msg_downloaded_song), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, b.btnDone.getVisibility());
        File mp3 = new File(SafetyManager.ABSOLUTE_PATH_MUSIC, "MyLight.mp3");
        // The saved audio must equal the source track's audio, and neither half may be lost in the
        // join.
        assertEquals(audioMd5(TestSite.tracks.resolve("alice/first-light/audio.mp3").toFile()), audioMd5(mp3));
        String probe = FfmpegRunnerTest.probe(mp3);
        // The cover shows up in ffprobe as a second stream of type video.
        assertTrue(probe, probe.contains("TAG:title=First Light") && probe.contains("TAG:artist=Alice") && probe.contains("codec_type=video"));
        // Temporary chunks named by number, such as 0.mp3, and any .m3u playlist must be gone from
        // the docs folder once the join is done.
        for (String name : new File(SafetyManager.ABSOLUTE_PATH_DOCS).list()) {
            assertFalse(name, name.matches("\\d+\\.mp3|.*\\.m3u"));
        }
        // One finished download counts as one run.
        assertEquals(1, activity.prefsManager.getTotalRuns());
    }

    @Test
    public void aSecondDownloadInOneVisitUnderTheSameNameEndsInItsOwnCard() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ActivityMainBinding b = ActivityMainBinding.bind(activity.findViewById(R.id.main_layout));
        EditText search = (EditText) b.mainSearchBar.getChildAt(0);
        // Both links are saved under the same typed name "Song", so the second has to take a free
        // name.
        for (String link : new String[]{TestSite.FIRST, TestSite.NO_ORIGINAL}) {
            // Emptying the bar first makes the second link a fresh change of text.
            search.setText("");
            search.setText(link);
            TestSite.await(() -> b.btnDownload.getVisibility() == View.VISIBLE, 30);
            b.filenameEdittext.setText("Song");
            b.btnDownload.performClick();
            TestSite.await(() -> b.btnDone.getVisibility() == View.VISIBLE && b.fileFragHolder.getChildCount() > 0, 60);
        }
        assertEquals(activity.getString(R.string.msg_downloaded_song), ShadowToast.getTextOfLatestToast());
        // Song.mp3 already exists from the first download, so the second becomes Song1.mp3, and
        // the card shows that name.
        assertEquals("Song1.mp3", ((TextView) b.fileFragHolder.findViewById(R.id.item_file_name)).getText().toString());
        b.fileFragHolder.getChildAt(0).performClick();
        // The tap starts a chooser, and the intent it wraps carries the file's URI.
        Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.evrobex.soundloadercolor.provider/music/Song1.mp3", view.getDataString());
        // Song1.mp3 must hold the second link's audio, not a copy of the first download.
        assertEquals(audioMd5(TestSite.tracks.resolve("bob/late-train/audio.mp3").toFile()), audioMd5(new File(SafetyManager.ABSOLUTE_PATH_MUSIC, "Song1.mp3")));
        // Clearing the bar removed the first card's fragment.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FileFragment).count());
    }

    @Test
    public void aSharedLinkIsDownloadedAndTheActivityCloses() throws Exception {
        // Surrounding words, the mobile host and the query string must all be cut away before the
        // fetch.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Listen: https://m.soundcloud.com/bob/late-train?si=x");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        // ShareActivity finishes itself once the download is done, so the wait ends there.
        TestSite.await(activity::isFinishing, 60);
        assertEquals(activity.getString(R.string.msg_downloaded_song), ShadowToast.getTextOfLatestToast());
        // With no name typed, the default name joins the track's title and artist with "by" and
        // drops the spaces.
        File mp3 = new File(SafetyManager.ABSOLUTE_PATH_MUSIC, "LateTrainbyBob.mp3");
        assertEquals(audioMd5(TestSite.tracks.resolve("bob/late-train/audio.mp3").toFile()), audioMd5(mp3));
    }

    @Test
    public void aLinkSharedAfterAFailedFetchIsStillDownloaded() throws Exception {
        // Stores a client id the site rejects, so the first share is bound to fail.
        new PrefsManager(app).setClientId("stale");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, TestSite.FIRST);
        ActivityController<ShareActivity> failed = Robolectric.buildActivity(ShareActivity.class, send).setup();
        // The stale id fails the fetch; the player's widget then stores the site's id.
        String clientId = TestSite.site().clientId;
        // The wait needs both the failed activity closing and the stored id being replaced by the
        // site's id. Only then can the second share succeed.
        TestSite.await(() -> failed.get().isFinishing() && clientId.equals(new PrefsManager(app).getClientId()), 30);
        assertEquals("Track not found!", ShadowToast.getTextOfLatestToast());
        // Tears down the failed activity so the retry runs on its own.
        failed.pause().stop().destroy();

        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        TestSite.await(activity::isFinishing, 60);
        assertEquals(activity.getString(R.string.msg_downloaded_song), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(SafetyManager.ABSOLUTE_PATH_MUSIC, "FirstLightbyAlice.mp3").exists());
    }

    /** A finished download as the service ends it: its finish broadcast reaches the screen. */
    private static void finish(MainActivity activity) throws Exception {
        // Name and extension make up the toast text "Song downloaded to Music" that the wait below
        // matches.
        activity.prefsManager.setFileName("Song");
        activity.prefsManager.setFileExt(".mp3");
        activity.dlService.selfdestruct();
        // The toast shows that the finish broadcast reached the screen.
        TestSite.await(() -> "Song downloaded to Music".equals(ShadowToast.getTextOfLatestToast()), 10);
        // Clears toasts so later checks see only new ones.
        ShadowToast.reset();
    }

    private static void tap(Dialog dialog, String text) {
        // Walks every view under the dialog's decor view and clicks each Button whose text
        // matches. If more than one matches, all of them are clicked.
        for (View v : Start.views(dialog.getWindow().getDecorView())) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(text)) v.performClick();
        }
    }

    @Test
    public void theSixteenthDownloadAsksForARatingUntilYes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With 15 stored runs, the next finish makes it 16, the count at which the prompt is
        // checked to appear.
        activity.prefsManager.getSharedPrefs().edit().putInt("TOTAL_RUNS", 15).apply();
        finish(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_rate_dialog_title), shadowOf(dialog).getTitle());
        tap(dialog, "Yes");
        assertFalse(dialog.isShowing());
        // Yes turns the rating flag off for good.
        assertFalse(activity.prefsManager.shouldShowRatingDialog());
        assertEquals("market://details?id=com.evrobex.soundloadercolor", shadowOf(app).getNextStartedActivity().getDataString());

        // Moves the count on to 31, so the next finish makes it 32.
        activity.prefsManager.getSharedPrefs().edit().putInt("TOTAL_RUNS", 31).apply();
        // Cycles the activity through stop and restart before the second finish.
        controller.pause().stop().restart().start().resume();
        activity.layoutManager.downloadingLayout();
        finish(activity);
        assertEquals(32, activity.prefsManager.getTotalRuns());
        // Across both finishes only one dialog was ever shown, so after Yes no new prompt appears.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void yesWithoutAStoreAppOpensTheWebPage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.prefsManager.getSharedPrefs().edit().putInt("TOTAL_RUNS", 15).apply();
        finish(activity);
        // The store app is removed only after the dialog is up, so the tap itself must fall back
        // to the web page.
        TestSite.withoutAStoreApp();
        tap(ShadowDialog.getLatestDialog(), "Yes");
        assertEquals("https://play.google.com/store/apps/details?id=com.evrobex.soundloadercolor", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noOnlyDismissesTheRatingPrompt() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.prefsManager.getSharedPrefs().edit().putInt("TOTAL_RUNS", 15).apply();
        finish(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empties the list of started activities first, so the null check below sees only what the
        // No tap started.
        shadowOf(app).clearNextStartedActivities();
        tap(dialog, "No");
        assertFalse(dialog.isShowing());
        // No leaves the flag on, so a later prompt is still possible.
        assertTrue(activity.prefsManager.shouldShowRatingDialog());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
