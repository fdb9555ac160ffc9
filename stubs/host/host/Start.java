/*
 * The start: runs the app under Robolectric, its host here, with the stand-in site serving the
 * tracks of a folder, and plays the user's steps. MainActivity is started as the launcher does, or
 * ShareActivity with an ACTION_SEND text when the first step is "share TEXT". After each step the
 * main looper runs and the background work goes on until the screen settles or a time limit
 * passes; then it prints what the screen shows and saves a PNG of the window in target/screens.
 * The files that the run leaves in Music/ are copied to target/music.
 *
 * Steps: clip TEXT (text on the clipboard, then tap Paste) | paste TEXT (into the search bar) |
 * clear | name TEXT (the file name field) | download | menu TITLE | close (the overlay's close) |
 * back | card (the file card) | rate yes|no | leave (leave the app and come back). A tap on a view
 * that is not shown is ignored, and the printout says so.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.evrobex.soundloadercolor.R;
import com.evrobex.soundloadercolor.activity.MainActivity;
import com.evrobex.soundloadercolor.activity.ShareActivity;
import com.evrobex.soundloadercolor.core.manager.SafetyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final long SETTLE_MS = 3_000, LIMIT_MS = 120_000;
    private ActivityController<? extends Activity> controller;
    private int shot;
    private String ignored = "";

    @Test
    public void run() throws Exception {
        List<String> steps = Files.readAllLines(Paths.get(System.getProperty("steps.file")));
        Site site = Site.start(Paths.get(System.getProperty("tracks")));
        try {
            Device.boot();
            if (!steps.isEmpty() && steps.get(0).startsWith("share ")) {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, steps.remove(0).substring(6));
                controller = Robolectric.buildActivity(ShareActivity.class, send).setup();
                settle("share " + send.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                controller = Robolectric.buildActivity(MainActivity.class).setup();
                settle("launch");
            }
            for (String step : steps) {
                if (step.isBlank()) continue;
                play(step.trim());
                settle(step.trim());
            }
        } finally {
            site.stop();
            // The run's Music folder goes with its temporary storage: its files are kept here.
            Path kept = Files.createDirectories(Paths.get("target", "music"));
            File[] music = new File(SafetyManager.ABSOLUTE_PATH_MUSIC).listFiles();
            for (File f : music == null ? new File[0] : music) Files.copy(f.toPath(), kept.resolve(f.getName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void play(String step) throws Exception {
        Activity activity = controller.get();
        String verb = step.split(" ", 2)[0];
        String arg = step.contains(" ") ? step.substring(step.indexOf(' ') + 1) : "";
        switch (verb) {
            case "clip":
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("link", arg));
                tap(activity.findViewById(R.id.btn_paste), "btn_paste");
                break;
            case "paste":
                searchText(activity).setText(arg);
                break;
            case "clear":
                searchText(activity).setText("");
                break;
            case "name":
                ((EditText) activity.findViewById(R.id.filename_edittext)).setText(arg);
                break;
            case "download":
                tap(activity.findViewById(R.id.btn_download), "btn_download");
                break;
            case "menu":
                Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
                for (int i = 0; i < menu.size(); ++i) {
                    if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(arg))
                        menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                }
                break;
            case "close":
                View close = activity.findViewById(R.id.exit);
                if (close == null) close = activity.findViewById(R.id.btnExit);
                tap(close, "close");
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "card":
                tap(((ViewGroup) activity.findViewById(R.id.file_frag_holder)).getChildAt(0), "card");
                break;
            case "rate":
                Dialog dialog = ShadowDialog.getLatestDialog();
                for (View v : views(dialog.getWindow().getDecorView())) {
                    if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(arg)) v.performClick();
                }
                break;
            case "leave":
                controller.pause().stop();
                settle("(away)");
                controller.restart().start().resume().visible();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /** Taps the view as a device does: a view that is not shown takes no tap. */
    private void tap(View view, String name) {
        // Unlike a touch on a device, performClick calls the click listener directly, so touch
        // listeners never run, and a shown view that is disabled still gets the click.
        if (view != null && view.isShown()) view.performClick();
        else ignored = "tap ignored: " + name + " is not shown\n";
    }

    private static EditText searchText(Activity activity) {
        return (EditText) ((ViewGroup) activity.findViewById(R.id.main_search_bar)).getChildAt(0);
    }

    /** Runs the main looper while the background work goes on, until the screen stays the same. */
    private void settle(String step) throws Exception {
        long start = System.currentTimeMillis(), same = start;
        String last = "";
        while (System.currentTimeMillis() - start < LIMIT_MS && System.currentTimeMillis() - same < SETTLE_MS) {
            // Unlike a device, whose main thread runs by itself, the main looper here runs only
            // inside idleFor, with its clock advanced 100 ms per pass. Work posted from worker
            // threads waits for the next pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            String now = screen();
            if (!now.equals(last)) {
                last = now;
                same = System.currentTimeMillis();
            }
        }
        System.out.println("== " + step + "\n" + ignored + last + intents());
        ignored = "";
        screenshot(step);
    }

    private String screen() {
        Activity activity = controller.get();
        StringBuilder sb = new StringBuilder();
        sb.append("activity: ").append(activity.getClass().getSimpleName())
                .append(activity.isFinishing() ? " (finished)" : "").append('\n');
        List<String> shown = new ArrayList<>();
        for (View v : views(activity.getWindow().getDecorView())) {
            if (v.getId() == View.NO_ID || v.getId() < 0x7f000000 || !v.isShown()) continue;
            String name = activity.getResources().getResourceEntryName(v.getId());
            if (v instanceof NumberProgressBar) name += " " + ((NumberProgressBar) v).getProgress() + "%";
            else if (v instanceof ProgressBar) name += " " + ((ProgressBar) v).getProgress() + "%";
            else if (v instanceof EditText) name += " \"" + ((EditText) v).getText() + "\"";
            else if (v instanceof TextView && !(v instanceof Button)) name += " \"" + ((TextView) v).getText() + "\"";
            if (!v.isEnabled()) name += " (disabled)";
            shown.add(name);
        }
        sb.append("shown: ").append(String.join(", ", shown)).append('\n');
        View search = activity.findViewById(R.id.main_search_bar);
        if (search != null) sb.append("search bar: \"").append(searchText(activity).getText()).append("\"\n");
        sb.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) sb.append("dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
        sb.append("Music/: ").append(list(SafetyManager.ABSOLUTE_PATH_MUSIC)).append('\n');
        sb.append("Documents/: ").append(list(SafetyManager.ABSOLUTE_PATH_DOCS)).append('\n');
        return sb.toString();
    }

    private static String intents() {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder sb = new StringBuilder();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            sb.append("started: ").append(i);
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) sb.append(" with ").append(inner).append(" data=").append(inner.getData());
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String list(String dir) {
        String[] names = new File(dir).list();
        if (names == null) return "";
        Arrays.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String n : names) sb.append(n).append(" (").append(new File(dir, n).length()).append(" B) ");
        return sb.toString().trim();
    }

    /** The view and all the views below it. */
    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    private void screenshot(String step) throws Exception {
        View root = controller.get().getWindow().getDecorView();
        // The window is measured and laid out at a fixed 480x854 pixels before drawing, whatever
        // size the emulated configuration gives it, so the PNG can differ from the layout the
        // screen() printout was read from.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(854, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 854);
        Bitmap bitmap = Bitmap.createBitmap(480, 854, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Path dir = Paths.get("target", "screens");
        Files.createDirectories(dir);
        File png = dir.resolve(String.format("%02d-%s.png", ++shot, step.replaceAll("\\W+", "_")
                .substring(0, Math.min(40, step.replaceAll("\\W+", "_").length())))).toFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png + "\n");
    }
}
