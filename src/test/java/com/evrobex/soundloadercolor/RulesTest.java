/*
 * Unit checks for SafetyManager's rules on file names, share links and stream URLs. They also
 * cover how M3u8Reader reads a playlist file and deletes it, and the shape of BouncyInterpolator's
 * curve.
 */
package com.evrobex.soundloadercolor;

import static com.evrobex.soundloadercolor.core.manager.SafetyManager.formatFileName;
import static com.evrobex.soundloadercolor.core.manager.SafetyManager.formatShareUrl;
import static com.evrobex.soundloadercolor.core.manager.SafetyManager.formatStreamUrl;
import static com.evrobex.soundloadercolor.core.manager.SafetyManager.isValidUrl;
import static com.evrobex.soundloadercolor.core.manager.SafetyManager.rmSensitiveChars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrobex.soundloadercolor.core.manager.SafetyManager;
import com.evrobex.soundloadercolor.core.reader.M3u8Reader;
import com.evrobex.soundloadercolor.ui.anim.BouncyInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void fileNamesKeepTheTitlePartAndSafeCharacters() {
        // With three parts split by "|", the middle one is kept. Its spaces and "!" are then
        // stripped.
        assertEquals("SongName", formatFileName(" Stream x | Song Name! | y "));
        // With two parts, the first is kept.
        assertEquals("Song", formatFileName("Song | Site"));
        // Underscores at both ends are trimmed.
        assertEquals("abc", formatFileName("__abc__"));
        // When nothing is left, the name falls back to "file_name".
        assertEquals("file_name", formatFileName("!!!"));
        // Forty characters are cut to 29.
        assertEquals(29, formatFileName("a".repeat(40)).length());

        assertEquals("MySong", rmSensitiveChars("My Song!"));
        // Here the cut is at 30, one more than formatFileName.
        assertEquals(30, rmSensitiveChars("b".repeat(40)).length());
        // Unlike formatFileName, nothing left gives an empty string, with no fallback.
        assertEquals("", rmSensitiveChars("!!!"));
        assertEquals("soundloadercolor", rmSensitiveChars("_"));
    }

    @Test
    public void linksAreCutToTheTrackPage() {
        // The mobile host becomes soundcloud.com, and the query string and the words around the
        // link are dropped.
        assertEquals("https://soundcloud.com/alice/first-light",
                formatShareUrl("Listen: https://m.soundcloud.com/alice/first-light?si=abc&utm=x more"));
        assertEquals("https://soundcloud.com/a/b", formatShareUrl("https://soundcloud.com/a/b and more"));
        // Links on soundcloud.app and on the sndcdn image host are accepted.
        assertTrue(isValidUrl("https://soundcloud.app/x"));
        assertTrue(isValidUrl("https://i1.sndcdn.com/artworks-1-large.jpg"));
        // A foreign host is rejected even when its path contains "soundcloud".
        assertFalse(isValidUrl("https://example.com/soundcloud"));
    }

    @Test
    public void streamUrlsKeepOneQueryAndTakeTheClientId() {
        // Only the first query part is kept; the second "?" and everything after it are dropped.
        assertEquals("https://a/b?x=1", formatStreamUrl("https://a/b?x=1?y=2"));
        assertEquals("https://a/b?x=1", formatStreamUrl("https://a/b?x=1"));
        assertEquals("https://a/b", formatStreamUrl("https://a/b"));
        // The client id is added as a new query.
        assertEquals("https://a/b?client_id=c1", SafetyManager.formatFullStreamUrl("https://a/b", "c1"));
    }

    @Test
    public void playlistGivesItsUrisAndIsDeleted() throws Exception {
        File playlist = new File(SafetyManager.ABSOLUTE_PATH_DOCS, "list.m3u");
        playlist.getParentFile().mkdirs();
        // Two entries separated by a blank line, with tag lines starting with "#".
        Files.writeString(playlist.toPath(), "#EXTM3U\n#EXTINF:1.0,\nhttps://h/0.mp3\n\n#EXTINF:1.0,\nhttps://h/1.mp3\n#EXT-X-ENDLIST\n");
        // The name is given without its extension and resolves to list.m3u in the docs folder.
        List<String> urls = M3u8Reader.extractDownloadUrls("list");
        // Tag lines are skipped, but the blank line comes back as an empty entry between the two
        // URIs.
        assertEquals(Arrays.asList("https://h/0.mp3", "", "https://h/1.mp3"), urls);
        // Reading the playlist deletes the file.
        assertFalse(playlist.exists());
        // A missing file yields an empty list.
        assertTrue(M3u8Reader.extractDownloadUrls("missing.m3u8").isEmpty());
    }

    @Test
    public void bouncyInterpolatorSettlesTowardOne() {
        BouncyInterpolator bouncy = new BouncyInterpolator(BouncyInterpolator.AMPLITUDE_DEFAULT, BouncyInterpolator.FREQUENCY_DEFAULT);
        assertEquals(0f, bouncy.getInterpolation(0f), 1e-6);
        // At the end of the animation the value is 1 − e^−5·cos 20. That is about 1 − 0.00674 ×
        // 0.408 ≈ 0.99725, already close to 1.
        assertEquals(1 - Math.exp(-5) * Math.cos(20), bouncy.getInterpolation(1f), 1e-5);
        // Early in the curve the value overshoots past 1, which gives the bounce.
        assertTrue(bouncy.getInterpolation(0.157f) > 1f);
    }
}
