/*
 * Checks that an uncaught exception leads to a crash upload from the startup screen: the logger is
 * reset, uploads are sent to a local UploadReceiver, and the upload button is pressed. The
 * received upload is checked field by field and its tar entries unpacked. The screen must stay on
 * the startup fragment after the upload.
 */
package com.ib.banking.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ib.banking.activity.BankingStartupActivity;
import com.ib.banking.activity.BankingStartupFragment;
import com.ib.banking.app.DeviceInfo;
import com.ib.stub.UploadReceiver;

import ig.betting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrashReportUploadTest {

    @Test
    public void uploadSendsAutomatedReportAndReturnsToStartup() throws Exception {
        LogTestSupport.freshLogger();
        UploadReceiver receiver = LogTestSupport.startReceiver();
        try {
            // Calling the handler directly logs the crash without ending the test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("crash for the report"));
            BankingStartupActivity activity = Robolectric.buildActivity(BankingStartupActivity.class,
                    new Intent(Intent.ACTION_MAIN)).setup().get();
            activity.findViewById(R.id.uploadButton).performClick();

            // The success toast marks the upload as done before the receiver is read.
            LogTestSupport.idleUntilToast(R.string.LOG_FILE_WAS_UPLOADED);
            UploadReceiver.Upload upload = receiver.next(0);
            assertEquals(DeviceInfo.getInstance().getPersistentId(), upload.fields.get("username"));
            assertTrue(upload.fileName, upload.fileName.startsWith("aBetting_CRASH_"));
            Map<String, byte[]> tar = LogTestSupport.untar(upload.file);
            // Entry order matters: comment, app log, then Android log.
            assertArrayEquals(new String[]{"comment.txt", "aBetting.log", "Android.log"}, tar.keySet().toArray());
            // The comment is written as UTF-16.
            assertEquals("Automated error report", new String(tar.get("comment.txt"), "UTF-16"));
            assertTrue(new String(tar.get("aBetting.log")).contains("IllegalStateException: crash for the report"));
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("STARTUP_FRAGMENT")
                    instanceof BankingStartupFragment);
        } finally {
            // Stopped even when an assert fails, so a later test starts with no receiver left
            // running.
            receiver.stop();
        }
    }
}
