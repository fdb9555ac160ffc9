/*
 * Builds the fixtures that the app's tests share. site() lazily writes two generated tracks into a
 * temporary folder and starts one local Site on it. freshDevice() empties the shared folders,
 * resets the app's static state and boots a device. withoutAStoreApp() makes only a browser able
 * to open the store link, and await() pumps the main looper until a condition holds. Anything
 * added with track() must be written before the Site starts, because the Site collects track ids
 * once, when it is built.
 */
package com.evrobex.soundloadercolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.evrobex.soundloadercolor.activity.MainActivity;
import com.evrobex.soundloadercolor.activity.ShareActivity;
import com.evrobex.soundloadercolor.core.FfmpegRunner;
import com.evrobex.soundloadercolor.core.manager.LayoutManager;
import com.evrobex.soundloadercolor.core.manager.SafetyManager;
import com.evrobex.soundloadercolor.core.service.DownloadService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Site;

/** The stand-in site with the tests' tracks, shared by the tests of one run, and a fresh device. */
final class TestSite {
    /**
     * Links of the two tracks that site() creates: FIRST's folder holds an original and a large
     * cover, NO_ORIGINAL's only a large one.
     */
    static final String FIRST = "https://soundcloud.com/alice/first-light";
    static final String NO_ORIGINAL = "https://soundcloud.com/bob/late-train";
    private static Site site;
    static Path tracks;

    /**
     * Synchronized so that only one caller creates the folder and starts the server; every later
     * call returns the same Site, so the tracks persist for the whole run.
     */
    static synchronized Site site() throws Exception {
        if (site == null) {
            tracks = Files.createTempDirectory("tracks");
            track("alice", "first-light", "First Light", "Alice", 440, "original", "large");
            track("bob", "late-train", "Late Train", "Bob", 660, "large");
            // Started only after both tracks are written, because Site fills its id map by listing
            // the folder in its constructor; a track added later gets a page but 404s for its
            // stream, playlist and covers.
            site = Site.start(tracks);
        }
        return site;
    }

    /**
     * Needs tracks to be set by site() first, or resolve throws. For example, a 6 s tone at 128
     * kbit/s is about 96,000 bytes, which Site serves as two 64 KiB chunks.
     */
    static void track(String artist, String name, String title, String by, int hz, String... covers) throws Exception {
        Path dir = Files.createDirectories(tracks.resolve(artist).resolve(name));
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=" + hz + ":duration=6", "-b:a", "128k", dir.resolve("audio.mp3").toString());
        Files.writeString(dir.resolve("tags.txt"), title + "\n" + by + "\n");
        for (String size : covers) {
            // Each cover is a one-frame 64x64 solid-colour JPEG named after its size, for example
            // large.jpg.
            ffmpeg("-f", "lavfi", "-i", "color=c=0x3F51B5:s=64x64", "-frames:v", "1", dir.resolve(size + ".jpg").toString());
        }
    }

    static void ffmpeg(String... args) throws Exception {
        // Puts "ffmpeg -loglevel error" ahead of the arguments so that only errors are printed,
        // which output() puts into its exception.
        String[] command = new String[args.length + 3];
        command[0] = "ffmpeg"; command[1] = "-loglevel"; command[2] = "error";
        System.arraycopy(args, 0, command, 3, args.length);
        output(command);
    }

    /** Runs a program of the machine and gives what it printed; it fails unless the program succeeds. */
    static String output(String... command) throws Exception {
        // Merging stderr into stdout gives a failing command's error text to the exception.
        // Reading the whole output before waitFor keeps a full pipe from blocking the process.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(command[0] + " failed: " + out);
        return out;
    }

    /** A device as after a fresh install: the app's statics cleared, its shared folders empty. */
    static DownloadService freshDevice() throws Exception {
        // The storage root is the parent of the Music folder. It is set before Device.boot, which
        // derives the external storage directory from this public directory.
        Path storage = Paths.get(SafetyManager.ABSOLUTE_PATH_MUSIC).getParent();
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        for (String dir : new String[]{SafetyManager.ABSOLUTE_PATH_MUSIC, SafetyManager.ABSOLUTE_PATH_DOCS}) {
            new File(dir).mkdirs();
            // Deletes only the plain files directly inside each folder; a non-empty subfolder
            // stays. If mkdirs fails and the folder is missing, listFiles gives null and the loop
            // throws.
            for (File f : new File(dir).listFiles()) f.delete();
        }
        // These statics outlive an activity, so they are reset here to keep one test's flags,
        // saved tags, URL and chunk counts out of the next.
        MainActivity.isFetchingPlaylist = ShareActivity.isFetchingPlaylist = false;
        MainActivity.savedTagVals = null;
        LayoutManager.contentUrl = "";
        FfmpegRunner.chunksTotal = FfmpegRunner.chunksDownloaded = 0;
        return Device.boot();
    }

    /** A device without a store app: only a browser takes the app's web page. */
    static void withoutAStoreApp() {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, startActivity throws ActivityNotFoundException for any intent
        // that resolves to nothing, so only the intent registered below can open.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only this exact action and store URL resolve, and they resolve to the browser entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.evrobex.soundloadercolor")), browser);
    }

    /** Runs the main looper while the background work goes on, until the condition holds. */
    static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        // Multiplying by 1000L keeps the product a long; for example, 30 seconds gives an end
        // 30,000 ms from now.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked first, so a condition that already holds returns without
        // running the looper.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass advances the looper's clock by 100 ms and runs the tasks that fall due.
            // The 20 ms sleep gives the worker threads real time, while the timeout is counted in
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
