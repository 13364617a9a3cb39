/*
 * Drives the log-upload dialog end to end under Robolectric. Each test opens the dialog through
 * LogUploader.showUploadDialog, fills in the comment and the screenshot box, presses Upload, and
 * then idles the main looper until the result toast appears. The bundle goes to an UploadReceiver
 * started fresh before each test. The tests read the bundle back from it, tell it to answer with a
 * failing status, or hold a request open so a cancel can race it. The logger is reset first, so
 * the bundled log holds only this test's records, and the receiver is stopped after every test.
 */
package com.ib.banking.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ib.banking.activity.NewProcessApp;
import com.ib.banking.activity.WebViewActivity;
import com.ib.stub.UploadReceiver;

import ig.betting.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    /**
     * Endpoint the uploads go to. next returns an upload it received and takes a wait in
     * milliseconds; hold and release keep a request open and then let it finish.
     */
    private UploadReceiver receiver;
    private WebViewActivity activity;

    @Before
    public void start() throws Exception {
        // Reset before the receiver starts, so the log file bundled later holds only records
        // written by this test.
        LogTestSupport.freshLogger();
        receiver = LogTestSupport.startReceiver();
        activity = NewProcessApp.webView();
    }

    @After
    public void stop() {
        receiver.stop();
    }

    /** Opens the dialog as the app does and presses Upload with the given comment. */
    private AlertDialog upload(boolean screenshot, String details, String comment) {
        // The user name is passed with a space; the first test checks that the upload sends it
        // with an underscore instead.
        LogUploader.showUploadDialog(activity, screenshot, details, true, "tester one");
        // Advances the main looper by 300 ms so that any delayed posting of the dialog has run
        // before getLatestDialog looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment)).setText(comment);
        ((CheckBox) dialog.findViewById(R.id.attach_screenshot)).setChecked(screenshot);
        // Pressing Upload starts the upload in the background. idle runs only the pending
        // main-thread work, so callers wait for the outcome with idleUntilToast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void uploadDialogSendsBundleToReceiver() throws Exception {
        Logger.logInfo("before the upload");
        AlertDialog dialog = upload(true, "what happened", "it broke");
        TextView details = dialog.findViewById(R.id.details);
        // With details given, the details view is shown with that text and the screenshot box
        // stays enabled.
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("what happened", details.getText().toString());
        assertTrue(dialog.findViewById(R.id.attach_screenshot).isEnabled());

        // The success toast marks the upload as finished, so receiver.next(0) can take it without
        // waiting.
        LogTestSupport.idleUntilToast(R.string.LOG_FILE_WAS_UPLOADED);
        UploadReceiver.Upload upload = receiver.next(0);
        assertEquals("tester_one", upload.fields.get("username"));
        // The file name has a fixed prefix, a variable middle and the .tar.gz.zip ending of a
        // gzipped tar wrapped in a zip.
        assertTrue(upload.fileName, upload.fileName.matches("aBetting_ULOG_.*\\.tar\\.gz\\.zip"));
        Map<String, byte[]> tar = LogTestSupport.untar(upload.file);
        // Entry order is part of the check: the screenshot, then the comment, then the app log,
        // then the system log.
        assertArrayEquals(new String[]{"Screenshot.png", "comment.txt", "aBetting.log", "Android.log"},
                tar.keySet().toArray());
        // The comment entry is written as UTF-16, so decoding it with the default charset would
        // not match.
        assertEquals("it broke", new String(tar.get("comment.txt"), "UTF-16"));
        assertTrue(new String(tar.get("aBetting.log")).contains("before the upload"));
        // 0x89 is the leading byte of a PNG file, which shows that image data was attached rather
        // than an empty entry.
        assertEquals((byte) 0x89, tar.get("Screenshot.png")[0]);

        // From here the receiver answers with status 500. The second upload therefore shows the
        // error toast and then asks whether to open the logs locally.
        receiver.setStatus(500);
        upload(false, null, "again");
        LogTestSupport.idleUntilToast(R.string.ERROR_UPLOADING_LOG_FILE);
        // The question dialog follows the toast, so the looper is idled once more before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertEquals(activity.getString(R.string.OPEN_LOGS_QUESTION),
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cancellingUploadReportsInterrupted() throws Exception {
        // hold keeps the request open, so the progress dialog is still up once the receiver has
        // the upload.
        receiver.hold();
        upload(false, null, "slow");
        assertNotNull(receiver.next(30000));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Back on the progress dialog cancels the upload. It is reported as interrupted and the
        // dialog closes.
        progress.onBackPressed();
        LogTestSupport.idleUntilToast(R.string.LOG_FILE_UPLOADING_INTERRUPTED);
        assertFalse(progress.isShowing());

        // Cancelled, but the upload ends before the cancel is handled: still reported.
        receiver.release();
        // Held again so that the next request also stays open until release.
        receiver.hold();
        // Cleared so the toast check below cannot pass on the toast from the first cancel.
        ShadowToast.reset();
        upload(false, null, "late");
        assertNotNull(receiver.next(30000));
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel first and only then let the request finish, so the upload ends while the cancel
        // is still pending.
        ShadowDialog.getLatestDialog().onBackPressed();
        receiver.release();
        CountDownLatch ended = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs tasks in order, so once this no-op has run, every task
        // queued before it, including the upload, has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        ended.await();
        LogTestSupport.idleUntilToast(R.string.LOG_FILE_UPLOADING_INTERRUPTED);
    }
}
