/*
 * Calls FfmpegRunner directly, without any download. Setup splits a real track's MP3 into two
 * halves named 0.mp3 and 1.mp3 in the docs folder, copies its cover, and stores the name, tags and
 * artwork path that the join reads from PrefsManager. concatMp3Chunks then writes the joined file
 * into the music folder. The tests check its streams, tags and length with ffprobe, a clash with
 * an existing name, and the failure path's retry counter and chunk cleanup.
 */
package com.evrobex.soundloadercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.arthenica.mobileffmpeg.Config;
import com.evrobex.soundloadercolor.core.FfmpegRunner;
import com.evrobex.soundloadercolor.core.manager.PrefsManager;
import com.evrobex.soundloadercolor.core.manager.SafetyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import host.Site;

@RunWith(RobolectricTestRunner.class)
public class FfmpegRunnerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PrefsManager prefs;
    /**
     * The whole source MP3, read so it can be cut into two chunk files.
     */
    private byte[] audio;

    @Before
    public void chunks() throws Exception {
        TestSite.site();
        TestSite.freshDevice();
        Path track = TestSite.tracks.resolve("alice").resolve("first-light");
        audio = Files.readAllBytes(track.resolve("audio.mp3"));
        // Integer halving puts any odd byte in the second chunk: a 10001-byte file gives chunks of
        // 5000 and 5001 bytes.
        int half = audio.length / 2;
        Files.write(Paths.get(SafetyManager.ABSOLUTE_PATH_DOCS, "0.mp3"), Arrays.copyOfRange(audio, 0, half));
        Files.write(Paths.get(SafetyManager.ABSOLUTE_PATH_DOCS, "1.mp3"), Arrays.copyOfRange(audio, half, audio.length));
        Files.copy(track.resolve("large.jpg"), Paths.get(SafetyManager.ABSOLUTE_PATH_DOCS, "cover.jpg"));
        // A static setting that must match the number of chunk files written above. It is static,
        // so it stays set across tests.
        FfmpegRunner.chunksTotal = 2;
        prefs = new PrefsManager(context);
        prefs.setFileName("Joined");
        prefs.setFileExt(".mp3");
        // Title, artist and an empty album, in that order.
        prefs.setMetadata(new String[]{"First Light", "Alice", ""});
        prefs.setArtworkPath(SafetyManager.ABSOLUTE_PATH_DOCS + "cover.jpg");
    }

    /**
     * Prints stream types, the duration and the title and artist tags as plain key=value lines
     * (nw=1 drops the section wrappers). Callers can then search the output with contains.
     */
    static String probe(File mp3) throws Exception {
        return TestSite.output("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration:format_tags=title,artist",
                "-of", "default=nw=1", mp3.getPath());
    }

    @Test
    public void joinsTheChunksWithTagsAndTheCover() throws Exception {
        // A cover URL the test site can serve, so the join can embed a cover.
        prefs.setThumbnailUrl("https://i1.sndcdn.com/artworks-" + Site.id("alice", "first-light") + "-large.jpg");
        FfmpegRunner.concatMp3Chunks(2, context);
        String probe = probe(new File(SafetyManager.ABSOLUTE_PATH_MUSIC, "Joined.mp3"));
        assertTrue(probe, probe.contains("codec_type=audio") && probe.contains("codec_type=video"));
        assertTrue(probe, probe.contains("TAG:title=First Light") && probe.contains("TAG:artist=Alice"));
        // The two halves together last about six seconds, so neither chunk was dropped.
        assertTrue(probe, probe.contains("duration=6."));
    }

    @Test
    public void dropsAnUnreachableCoverAndTakesAFreeName() throws Exception {
        // A one-byte Joined.mp3 already in place forces the join onto a free name.
        Files.write(Paths.get(SafetyManager.ABSOLUTE_PATH_MUSIC, "Joined.mp3"), new byte[]{1});
        prefs.setThumbnailUrl("https://i1.sndcdn.com/artworks-none-large.jpg");
        FfmpegRunner.concatMp3Chunks(2, context);
        // The existing file is left at its one byte, so it was not overwritten.
        assertEquals(1, new File(SafetyManager.ABSOLUTE_PATH_MUSIC, "Joined.mp3").length());
        String probe = probe(new File(SafetyManager.ABSOLUTE_PATH_MUSIC, "Joined1.mp3"));
        // The cover URL cannot be fetched, so the output has audio but no picture stream.
        assertTrue(probe, probe.contains("codec_type=audio") && !probe.contains("codec_type=video"));
        assertTrue(probe, probe.contains("TAG:title=First Light"));
    }

    @Test
    public void failedJoinsAreCountedAndTheirChunksDeleted() {
        // Resets the static counter, which can hold a value left by an earlier test.
        FfmpegRunner.conversion_retries = 0;
        // A return code of 1 counts one retry and deletes the chunk files.
        FfmpegRunner.handleConcatConvertResults(1, context, SafetyManager.ABSOLUTE_PATH_MUSIC + "x.mp3");
        assertEquals(1, FfmpegRunner.conversion_retries);
        assertFalse(new File(SafetyManager.ABSOLUTE_PATH_DOCS, "0.mp3").exists());
        // RETURN_CODE_CANCEL sets the counter back to zero.
        FfmpegRunner.handleConcatConvertResults(Config.RETURN_CODE_CANCEL, context, SafetyManager.ABSOLUTE_PATH_MUSIC + "x.mp3");
        assertEquals(0, FfmpegRunner.conversion_retries);
    }
}
