package com.ib.banking.logging;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ib.banking.activity.AlertDialogFragment;
import com.ib.banking.app.BankingApp;
import com.ib.banking.app.DeviceInfo;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.banking.util.AppUtils;
import com.ib.banking.util.TimeFormats;
import com.ib.util.HttpUploader;
import com.ib.util.ProgressListener;
import com.ib.util.StringUtils;

import ig.betting.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Holds the state of one upload at a time in a single shared instance. Each start overwrites the
 * fields, and onUploadCompleted clears the screenshot, the callbacks and the task.
 */
public class LogUploader {
    public static final LogUploader instance = new LogUploader();
    private ProgressDialog progressDialog;

    private Runnable successCallback;
    private Runnable failureCallback;

    /**
     * When true, the bundle is also written to the app's files directory before it is uploaded.
     */
    public static boolean saveArchiveToFile = false;

    // entered comment
    private String comment;
    // upload task
    private UploadTask uploadTask;
    // upload screenshot
    private boolean includeScreenshot;
    private Bitmap screenshot;
    private boolean userLog;
    private String userName;
    private String description;

    boolean isIncludeScreenshot() {
        return includeScreenshot;
    }

    String getDescription() {
        return description;
    }

    Bitmap getScreenshot() {
        return screenshot;
    }

    void setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
    }

    void setFailureCallback(Runnable failureCallback) {
        this.failureCallback = failureCallback;
    }

    private LogUploader() {
    }

    private static void logInfo(String info) {
        Logger.logInfo(info);
    }

    /**
     * Show dialog which asks user to enter some comment regarding what he did before problem
     * and whether he wants to upload the logs.
     */
    public static void askToUpload(final FragmentActivity activity, boolean includeScreenshot, boolean userLog) {
        showUploadDialog(activity, includeScreenshot, null, userLog, null);
    }

    public static void showUploadDialog(final FragmentActivity activity, boolean includeScreenshot, String description, boolean userLog, String userName) {
        LogUploader uploader = LogUploader.instance;

        uploader.includeScreenshot = includeScreenshot;
        // Drop any screenshot left over from an earlier dialog, so an old capture is never
        // attached to this report.
        uploader.screenshot = null;
        uploader.description = description;
        uploader.userLog = userLog;
        uploader.userName = userName;

        final View decorView = activity.getWindow().getDecorView();

        final AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(AlertDialogFragment.createArguments(30));
        // The capture waits 200 ms after hiding the keyboard and invalidating, so the view can
        // redraw before its drawing cache is read.
        if ((includeScreenshot) && (decorView != null)){
            AppUtils.hideKeyboard(activity, decorView.getWindowToken());
            decorView.invalidate();
            BankingApp.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    decorView.setDrawingCacheEnabled(true);
                    Bitmap cachedBitmap = decorView.getDrawingCache();
                    // Copy the cached bitmap, because disabling the drawing cache on the next line
                    // releases it.
                    uploader.screenshot = Bitmap.createBitmap(cachedBitmap);
                    decorView.setDrawingCacheEnabled(false);
                    dialog.show(activity.getSupportFragmentManager(), "logUploadAlertDialog");
                }
            }, 200);
        } else {
            dialog.show(activity.getSupportFragmentManager(), "logUploadAlertDialog");
        }       
    }
    
    /**
     * Upload report to the server
     * @param userLog - if true the log is named as a user log, otherwise as a crash log
     * @param callback - Runnable will be called back in case of success
     */
    public static void uploadErrorReport(FragmentActivity activity, String description, Runnable callback, Runnable failureCallback, boolean userLog) {
        // Passing false clears any captured screenshot, so reports started here carry no
        // screenshot.
        instance.setComment(description, false);
        instance.userLog = userLog;
        instance.setSuccessCallback(callback);
        instance.setFailureCallback(failureCallback);
        instance.startUpload(activity);
    }
    
    public static void reportError(FragmentActivity activity, Runnable callback, Runnable failureCallback) {
        uploadErrorReport(activity, "Automated error report", callback, failureCallback, false);
    }
    
    
    /**
     * Returns customized progress dialog to show the progress of log uploading.
     */
    public static ProgressDialog createProgressDialog(Activity activity) {
        ProgressDialog dlg = new ProgressDialog(activity);
        dlg.setMessage(activity.getResources().getString(R.string.UPLOADING_LOG_FILE));
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                instance.cancelUpload();
            }
        });
        // Only the most recently created dialog receives progress and is dismissed on completion.
        instance.progressDialog = dlg;
        return dlg;
    }

    void setComment(String comment, boolean includeScreenshot) {
        this.comment = comment;
        if (!includeScreenshot)
            this.screenshot = null;
    }

    /**
     * Shows the uploading dialog and starts the upload task.
     */
    void startUpload(FragmentActivity activity) {
        // A new task is needed for every upload because an AsyncTask can execute only once.
        uploadTask = new UploadTask();
        
        final AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(AlertDialogFragment.createArguments(20));
        dialog.show(activity.getSupportFragmentManager(),"alertDialog");

        uploadTask.execute(this);
    }
    
    /**
     * Cancel current upload (takes no action, if there is none)
     */
    public void cancelUpload() {
        UploadTask task = uploadTask;
        // A cancelled AsyncTask skips onPostExecute, even when its upload ended before this
        // cancel (cancel then returns false), so the INTERRUPTED call here is the only report.
        // A task that has already reported was cleared from uploadTask.
        if (task != null) {
            task.cancel(true);
            onUploadCompleted(UploadTask.UploadResult.INTERRUPTED);
        }
    }
    
    /**
     * Called whenever upload progress changes.
     */
    void updateProgress(int value) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.setProgress(value);
    }
    
    /**
     * Called by UploadTask after either successful or unsuccessful upload
     * Shows toast with a message and cleans up the temp data
     * @param uploadStatus - upload status
     */
    void onUploadCompleted(UploadTask.UploadResult uploadStatus) {
        // Without a progress dialog there is no toast and neither callback runs, but the shared
        // state below is still cleared.
        if (progressDialog != null) {
            progressDialog.setProgress(0);
            if (progressDialog.getOwnerActivity() != null) {
                    progressDialog.dismiss();
            } else {
                Logger.logError("uploadCompleted: can not obtain parent window for the progress dialog");
                progressDialog.dismiss();
            }
            int resId;
            switch (uploadStatus) {
                case OK:
                    resId = R.string.LOG_FILE_WAS_UPLOADED;
                    break;
                case INTERRUPTED:
                    resId = R.string.LOG_FILE_UPLOADING_INTERRUPTED;
                    break;
                // Any status not listed is reported as a failure.
                default:
                case FAILED:
                    resId = R.string.ERROR_UPLOADING_LOG_FILE;
                    break;
            }           
            // notify about the result
            Toast.makeText(progressDialog.getContext(), resId, Toast.LENGTH_SHORT).show();
            if (uploadStatus == UploadTask.UploadResult.OK && successCallback != null)
                successCallback.run();
            if (uploadStatus != UploadTask.UploadResult.OK && failureCallback != null)
                failureCallback.run();
            // Cleared so later progress updates are ignored.
            progressDialog = null;
        }
        uploadTask = null;
        // Frees the bitmap's pixels. The screenshot must not be used after this. An interrupted
        // task may still be compressing it, so that bitmap is left to the garbage collector.
        if (screenshot != null && uploadStatus != UploadTask.UploadResult.INTERRUPTED)
            screenshot.recycle();
        screenshot = null;
        successCallback = null;
        failureCallback = null;
    }

    /**
     * Create tar archive ands upload it to server
     * @return true if success, false otherwise
     */
    boolean uploadBundle(ProgressListener listener) {
        logInfo("createBundleAndUpload");
        // The whole archive is built in memory before anything is sent.
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        if (!writeBundle(screenshot, comment, bundle)) {
            return false;
        }

        String userName = getUploadUserName();
        String filename = TimeFormats.buildStampedId("aBetting" + (userLog ? "_ULOG_" : "_CRASH_"), ".tar.gz.zip");

        logInfo("uploading log with screenshot=" + String.valueOf(screenshot != null) + "(username="+userName);

        byte[] archive = bundle.toByteArray();
        logInfo("Uploading: tar archive size = " + Integer.toString(archive.length));
        ByteArrayInputStream is = new ByteArrayInputStream(archive);

        // saveArchive rethrows failures unchecked, and this call sits outside the try below. A
        // failed save therefore propagates to UploadTask, which reports FAILED without uploading.
        if (saveArchiveToFile) {
            saveArchive(is);
            // the saved copy consumed the stream, rewind it for the upload
            is.reset();
        }

        String uploadUrl = BankingPreferences.getInstance().getString("LOG_UPLOAD_URL", "https://uploads.example/log/loguploadbundle.pl");
        try {
            logInfo("Uploading log bundle to "+uploadUrl);
            HttpUploader.upload(uploadUrl, userName, is, filename, true, listener);
            logInfo("Log bundle was successfully uploaded to " + uploadUrl);
            return true;
        } catch (InterruptedIOException e) {
            logInfo("Uploading log bundle interrupted");
        } catch (IOException e) {
            Logger.logError("Error when uploading log bundle to " + uploadUrl, e);
        } catch (Exception e) {
            Logger.logError("Uploading log bundle failed", e);
        }
        return false;
    }

    private void saveArchive(InputStream logArchive) {
        try {
            BankingApp bankingApp = BankingApp.getInstance();
            Context context = bankingApp.getApplicationContext();
            // append is false, so each save overwrites the previous copy.
            File logFile = new File(context.getFilesDir().getAbsolutePath(),"logArchive.7z");
            boolean append = false;
            OutputStream out = new FileOutputStream(logFile, append);

            byte[] buf = new byte[1024];
            int len;
            try {
                while((len = logArchive.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } catch (Throwable throwable) {
            // The cast to T is unchecked at runtime, so the original throwable, checked or not,
            // propagates without being wrapped.
            throw LogUploader.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    /**
     * Entries are written in this order: screenshot, comment, app logs, logcat, then the
     * end-of-archive marker. Any exception returns false, and the caller then discards the partly
     * written buffer.
     */
    private static boolean writeBundle(Bitmap screenshot, String comment, OutputStream dst) {
        TarWriter tar = new TarWriter(dst);
        try {

            // write screenshot
            if (screenshot != null)
                addScreenshot(tar, screenshot);

            // write comment
            if (!TextUtils.isEmpty(comment)) {
                byte[] data;
                try {
                    // Java's UTF-16 encoding is big-endian with a byte-order mark. For example,
                    // "a" becomes 4 bytes: FE FF 00 61.
                    data = comment.getBytes("UTF-16");
                } catch (UnsupportedEncodingException e) {
                    // The fallback uses the platform default charset, so the entry's encoding then
                    // differs.
                    data = comment.getBytes();
                    Logger.logError("Failed to encode UTF-16", e);
                }
                tar.writeBytesEntry(data, "comment.txt");
            }

            // write zip archive data
            if (Logger.getInstance() != null) {
                Logger.getInstance().uploadLogs(tar);
            }

            // append logcat
            addAndroidLog(tar);

            tar.writeEndOfArchive();
            return true;
        } catch (InterruptedIOException e) {
            logInfo("Uploading log bundle interrupted");
        } catch (Exception e) {
            Logger.logError("Uploading log bundle failed", e);
            Log.e("aBetting", Logger.describe(e));
        }
        return false;
    }

    /**
     *
     * @return customized user name for the uploaded log
     */
    private static String getUploadUserName() {
        // The literal string "null" counts as no name. The fallback is the device's persistent id.
        String userName = (StringUtils.isNotEmpty(instance.userName) && !StringUtils.isEqual(instance.userName, "null")) ?
                instance.userName : DeviceInfo.getInstance().getPersistentId();
        // For example, "a b+c" becomes "a_bc".
        return userName.replace(" ", "_").replace("+", "");
    }

    /**
     * This function reads the logcat to append it to the error report.
      * @throws IOException
     */
    private static void addAndroidLog(TarWriter tar) throws IOException {
        // open logcat to read the logs
        String logContent = readLogcat();
        byte[] data = logContent.getBytes();
        tar.writeBytesEntry(data, "Android.log");
    }

    public static String readLogcat() throws IOException {
        // -d dumps the current buffer and exits, so reading to end of stream terminates. -v time
        // prefixes each line with a timestamp.
        Process process = Runtime.getRuntime().exec("logcat -d -v time");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder fullLog = new StringBuilder();

        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                fullLog.append(line);
                // Every line, including the last, ends with '\n'.
                fullLog.append('\n');
            }
        } finally {
            bufferedReader.close();
            process.destroy();
        }
        return fullLog.toString();
    }
    
    private static void addScreenshot(TarWriter tar, Bitmap screenshot) throws IOException {
        // write screenshot
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 90 is ignored.
        screenshot.compress(Bitmap.CompressFormat.PNG, 90, png);
        byte[] data = png.toByteArray();
        tar.writeBytesEntry(data, "Screenshot.png");
    }

    /**
     * This method opens logs in additional activity
     * @param activity - parent activity
     * @param saveToFile - if true the saved log file is opened when it exists, otherwise the logcat output is written to a file
     */
    public static void openLogs(Activity activity, boolean saveToFile) {
        File logFile = null;
        try {
            if (saveToFile) {
                String logPath = LogFile.getLogPath(activity);
                File savedLog = new File(logPath);
                if (savedLog.exists()) {
                    logFile = savedLog;
                }
            }
            // Reached when saveToFile is false or no saved log exists. The logcat dump overwrites
            // systemlog.log each time.
            if (logFile == null) {
                String logcatContents = readLogcat();
                logFile = new File(activity.getFilesDir(), "systemlog.log");
                OutputStream os = new FileOutputStream(logFile);
                try {
                    os.write(logcatContents.getBytes());
                } finally {
                    os.close();
                }
            }
            Intent intent = AppUtils.createFileIntent(activity, logFile, "text/plain");
            List<ResolveInfo> appList = activity.getPackageManager().queryIntentActivities(intent, 0);
            // With no app able to view text/plain, this throw sends control to the catch, which
            // shows the UNABLE_TO_OPEN_LOGS toast.
            if (appList == null || appList.isEmpty())
                throw new Exception("no application to open log file");
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.OPEN_LOGS_IN)));
        } catch (Exception e) {
            Log.e("aBetting", "openLogs() error", e);
            Toast.makeText(activity, R.string.UNABLE_TO_OPEN_LOGS, Toast.LENGTH_SHORT).show();
        }
    }

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
