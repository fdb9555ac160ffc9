/*
 * Stand-in for what an Android device does at an app's start that Robolectric, the host here,
 * leaves undone: it creates the manifest's Picasso provider, runs DownloadService when it is
 * started or bound, and has the shared Music folder under its external storage, whose root is the
 * one that FileProvider's external-path names.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.evrobex.soundloadercolor.core.manager.SafetyManager;
import com.evrobex.soundloadercolor.core.service.DownloadService;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public final class Device {
    private Device() {}

    public static DownloadService boot() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(new Intent()));
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        new File(SafetyManager.ABSOLUTE_PATH_MUSIC).mkdirs();
        return service;
    }
}
