/*
 * Checks LogUploader.openLogs, which offers a log file for viewing through a chooser. When no app
 * can view text it shows a toast. Otherwise it shares the current log file, or a logcat dump once
 * that file is gone. shared unwraps the chooser to check the content URI and type, then reads the
 * shared file back from the files directory.
 */
package com.ib.banking.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.ib.banking.activity.NewProcessApp;
import com.ib.banking.activity.WebViewActivity;

import ig.betting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenLogsTest {

    /** The file the started chooser shares through the FileProvider, read back. */
    private static String shared(WebViewActivity activity, String fileName) throws Exception {
        // Takes the next started activity, so each call consumes the chooser from one openLogs
        // call.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The URI uses the FileProvider authority and its logs path, followed by the bare file
        // name.
        assertEquals("content://ibanking.fileprovider/logs/" + fileName, view.getData().toString());
        assertEquals("text/plain", view.getType());
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), fileName).toPath()));
    }

    @Test
    public void openLogsSharesSavedLogOrLogcatDump() throws Exception {
        LogTestSupport.freshLogger();
        WebViewActivity activity = NewProcessApp.webView();
        LogUploader.openLogs(activity, true);
        // No activity handles text/plain yet, so no chooser is started and the error toast is
        // shown.
        assertEquals(activity.getString(R.string.UNABLE_TO_OPEN_LOGS), ShadowToast.getTextOfLatestToast());

        // Registers a viewer for ACTION_VIEW of text/plain so that openLogs finds a handler.
        ComponentName viewer = new ComponentName("example.viewer", "example.viewer.TextViewer");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(viewer, filter);

        Logger.logInfo("saved record");
        // Drains the worker so the record is in the file before the file is shared.
        NewProcessApp.settle();
        LogUploader.openLogs(activity, true);
        File log = new File(LogFile.getLogPath(activity));
        assertTrue(shared(activity, log.getName()).contains("saved record"));

        // With the log file deleted, openLogs shares systemlog.log instead, and that dump is empty
        // in this environment.
        assertTrue(log.delete());
        LogUploader.openLogs(activity, true);
        assertEquals("", shared(activity, "systemlog.log"));
    }
}
