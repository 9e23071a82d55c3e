package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateTest extends ErpTestCase {

    @Test
    public void theFinishedDownloadIsInstalled() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.updateButton).performClick();
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup layout = (ViewGroup) update.findViewById(R.id.updateProgressBar).getParent();
        layout.getChildAt(1).performClick();

        DownloadManager dm = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        Uri written = shadowOf(shadowOf(dm).getRequest(0)).getDestination();
        assertEquals("AOneApp-app-release.apk", written.getLastPathSegment());

        // another download's completion installs nothing
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        idle();
        assertNull(shadowOf(update).getNextStartedActivity());

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(written.getPath(), install.getData().getPath());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.updateProgressBar)).getProgress());
    }
}
