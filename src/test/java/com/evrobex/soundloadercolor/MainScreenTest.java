package com.evrobex.soundloadercolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.evrobex.soundloadercolor.activity.MainActivity;
import com.evrobex.soundloadercolor.databinding.ActivityMainBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void opensInEmptyState() {
        host.Device.boot();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity.getMainLooper()).idle();
        ActivityMainBinding b = ActivityMainBinding.bind(activity.findViewById(R.id.main_layout));
        assertEquals(View.VISIBLE, b.btnPaste.getVisibility());
        assertEquals(View.GONE, b.btnDownload.getVisibility());
    }
}
