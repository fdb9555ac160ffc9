/*
 * Checks PrefsManager against the shared preferences it wraps. The first construction seeds every
 * key with an empty string or a default, and the values survive into a new instance. setFileName
 * cleans the names it is given, metadata round-trips with null stored as an empty string, and the
 * rating flag is read from the key named by a string resource.
 */
package com.evrobex.soundloadercolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrobex.soundloadercolor.core.manager.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrefsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartSeedsEveryKeyAndLaterStartsKeepTheValues() {
        PrefsManager prefs = new PrefsManager(context);
        Map<String, ?> all = prefs.getSharedPrefs().getAll();
        for (String key : new String[]{"STREAM_URL", "CLIENT_ID", "PLAYLIST_URL", "FILE_NAME",
                "THUMBNAIL_URL", "ARTWORK_PATH", "ORIGINAL_URL", "SONG_TITLE", "SONG_ARTIST", "ALBUM_TITLE"}) {
            // Each key is present with an empty string, not missing.
            assertEquals(key, "", all.get(key));
        }
        assertEquals("Music", prefs.getFileDir());
        assertEquals(".mp3", prefs.getFileExt());
        assertEquals(0, prefs.getTotalRuns());

        prefs.setClientId("c1");
        // Counts up from the seeded 0 to 1.
        prefs.incrementTotalRuns();
        // A second instance must not reseed over the stored values.
        PrefsManager again = new PrefsManager(context);
        assertEquals("c1", again.getClientId());
        assertEquals(1, again.getTotalRuns());
    }

    @Test
    public void fileNamesAreCleaned() {
        PrefsManager prefs = new PrefsManager(context);
        prefs.setFileName("  My Song! (Remix) ");
        // Spaces, "!" and the parentheses are all dropped, leaving "MySongRemix".
        assertEquals("MySongRemix", prefs.getFileName());
    }

    @Test
    public void metadataKeepsItsOrder() {
        PrefsManager prefs = new PrefsManager(context);
        prefs.setMetadata(new String[]{"Title", "Artist", null});
        // A null slot comes back as an empty string, and the order is kept.
        assertArrayEquals(new String[]{"Title", "Artist", ""}, prefs.getMetadata());
    }

    @Test
    public void ratingFlagFollowsTheStringKey() {
        PrefsManager prefs = new PrefsManager(context);
        // The flag is on by default.
        assertTrue(prefs.shouldShowRatingDialog());
        // Writes straight to the preference under the key named by the string resource, which the
        // getter then reads.
        prefs.getSharedPrefs().edit().putBoolean(context.getString(R.string.prefs_key_show_rate), false).apply();
        assertFalse(prefs.shouldShowRatingDialog());
    }
}
