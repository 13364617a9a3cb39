/*
 * Runs LogUploader.uploadBundle on an AsyncTask worker thread, with the task itself as the
 * ProgressListener. Progress reports are scaled and passed to the uploader on the main thread, and
 * the final result goes to onUploadCompleted. A cancelled task reports INTERRUPTED instead of its
 * result.
 */
package com.ib.banking.logging;

import android.os.AsyncTask;

import com.ib.util.ProgressListener;

class UploadTask extends AsyncTask<LogUploader, Integer, UploadTask.UploadResult> implements ProgressListener {

    private LogUploader uploader;

    UploadTask() {
    }
    
    enum UploadResult {
        OK, FAILED, INTERRUPTED
    }

    @Override
    protected UploadResult doInBackground(LogUploader... params) {
        return runInBackground(params);
    }

    // Executed in main thread after doInBackground
    @Override
    protected void onPostExecute(UploadResult result) {
        onFinished(result);
    }

    // Executed in main thread when publishProgress is called
    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    protected UploadResult runInBackground(LogUploader... params) {
        // Set on the worker thread and read later on the main thread by updateProgress and
        // onFinished, so those must not run before this line.
        uploader = params[0];
        try {
            // Runtime errors from bundle writing are caught below and also end as FAILED.
            return uploader.uploadBundle(this) ? UploadResult.OK : UploadResult.FAILED;
        } catch (Throwable e) {
            Logger.logError("uploadBitmapaAndLogToIB failed", e);
        }
        return UploadResult.FAILED;
    }

    protected void updateProgress(Integer... progress) {
        uploader.updateProgress(progress[0]);
    }

    protected void onFinished(UploadResult result) {
        uploader.onUploadCompleted(isCancelled() ? UploadResult.INTERRUPTED : result);
    }

    @Override
    public void onProgress(int progress) {
        publishProgress(progress * 10); // progress steps are scaled by 10
    }
}
