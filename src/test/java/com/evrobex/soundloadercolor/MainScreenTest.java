/*
 * Checks MainActivity without the network: its empty state, pasting from the clipboard, analytics
 * logging of button taps, the file card's chooser, the About and privacy overlays, and the Rate
 * item. open() resets the device, builds the activity and idles the main looper before binding
 * views, so work posted during startup has already run.
 */
package com.evrobex.soundloadercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrobex.soundloadercolor.activity.MainActivity;
import com.evrobex.soundloadercolor.core.manager.SafetyManager;
import com.evrobex.soundloadercolor.databinding.ActivityMainBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;
    private ActivityMainBinding b;

    @Before
    public void open() throws Exception {
        TestSite.freshDevice();
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        b = ActivityMainBinding.bind(activity.findViewById(R.id.main_layout));
    }

    /**
     * Finds a toolbar item by its shown title and performs its action. The looper is idled
     * afterwards so any fragment it opens is in place before the checks.
     */
    private void tapMenu(String title) {
        Menu menu = b.toolbar.getMenu();
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getTitle().toString().equals(title)) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts the text on the system clipboard and taps the paste button, which reads it from there.
     */
    private void clip(String text) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", text));
        b.btnPaste.performClick();
    }

    @Test
    public void opensInEmptyState() {
        assertEquals(View.VISIBLE, b.btnPaste.getVisibility());
        // Every one of these views is hidden until a link or a download brings it up.
        for (View hidden : new View[]{b.btnDownload, b.btnDone, b.numProgress, b.glowingLoader, b.bigFragHolder, b.blurView, b.fileFragHolder}) {
            assertEquals(View.GONE, hidden.getVisibility());
        }
        // The toolbar menu holds three items.
        assertEquals(3, b.toolbar.getMenu().size());
    }

    @Test
    public void pasteTakesOnlyALinkFromTheClipboard() {
        // Spaces and the newline around the link are trimmed before it goes into the bar.
        clip("  https://soundcloud.com/alice/first-light \n");
        assertEquals("https://soundcloud.com/alice/first-light", ((EditText) b.mainSearchBar.getChildAt(0)).getText().toString());

        clip("just some words");
        assertEquals(activity.getString(R.string.msg_invalid_url), ShadowToast.getTextOfLatestToast());
        // Clipboard text that is not a link leaves the bar's earlier text in place.
        assertEquals("https://soundcloud.com/alice/first-light", ((EditText) b.mainSearchBar.getChildAt(0)).getText().toString());
    }

    @Test
    public void buttonClicksGoToAnalytics() {
        clip("words");
        // The tap is logged even when the clipboard holds no link.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("event: button_click value=autopaste")));
    }

    @Test
    public void theFileCardOpensAChooserForTheMp3() throws Exception {
        // The card's file must exist in the music folder.
        new File(SafetyManager.ABSOLUTE_PATH_MUSIC, "Card.mp3").createNewFile();
        activity.prefsManager.setFileName("Card");
        activity.prefsManager.setFileExt(".mp3");
        // The card takes its name and extension from the prefs set just above.
        activity.openFileFrag();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Card.mp3", ((TextView) activity.findViewById(R.id.item_file_name)).getText().toString());
        b.fileFragHolder.getChildAt(0).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is shared through the app's provider as a content URI, not a file path.
        assertEquals("content://com.evrobex.soundloadercolor.provider/music/Card.mp3", view.getDataString());
        assertEquals("audio/mpeg", view.getType());
    }

    @Test
    public void aboutAndPrivacyPolicyOpenTheOverlayAndClose() {
        tapMenu("About");
        assertEquals(View.VISIBLE, b.bigFragHolder.getVisibility());
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.app_name_tv)).getText().toString());
        // The exit button hides both the overlay and the blur behind it.
        activity.findViewById(R.id.exit).performClick();
        assertEquals(View.GONE, b.bigFragHolder.getVisibility());
        assertEquals(View.GONE, b.blurView.getVisibility());

        tapMenu(activity.getString(R.string.title_menu_pp));
        assertEquals(View.VISIBLE, b.bigFragHolder.getVisibility());
        assertEquals(activity.getResources().getStringArray(R.array.msg_privacy_policy)[0],
                ((TextView) activity.findViewById(R.id.text_pp_body)).getText().toString());
        // Back closes the overlay instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, b.bigFragHolder.getVisibility());
        assertEquals(false, activity.isFinishing());
    }

    @Test
    public void rateOpensTheStorePageOrElseTheWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        tapMenu("Rate");
        assertEquals("market://details?id=com.evrobex.soundloadercolor", shadowOf(app).getNextStartedActivity().getDataString());

        // Without a store app, the web page opens.
        TestSite.withoutAStoreApp();
        tapMenu("Rate");
        assertEquals("https://play.google.com/store/apps/details?id=com.evrobex.soundloadercolor", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
