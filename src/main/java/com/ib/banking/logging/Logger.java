package com.ib.banking.logging;

import android.content.Context;
import android.util.Log;

import com.ib.banking.app.BankingApp;
import com.ib.banking.persistent.BankingPreferences;

import ig.betting.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Controls logging.
 * Writes log records to a storage file and to the system Log (access via adb logcat).
 * Records are written on the worker thread.
 */
public class Logger {
    /**
     * Null until init() runs; every static log method calls through it, so init() must be called
     * first.
     */
    private static Logger instance;

    private final Object lock = new Object();
    private final LogFile fileLog = new LogFile();
    private final LogcatSink sink = new LogcatSink();


    public static Logger getInstance() {
        return instance;
    }

    private Logger() {
    }

    /**
     * A second call keeps the existing instance and only reports the repeat to logcat.
     */
    public static void init() {
        if (instance != null) {
            Log.e(LogcatSink.LOG_TAG, "Logging sub-system is already initialized!");
            return;
        }

        instance = new Logger();
    }

    /**
     * In this class this flag gates only logDebug; error, warning and info records are always
     * queued.
     */
    public static boolean isLoggingEnabled() {
        return BankingPreferences.getInstance().isDebug();
    }

    public static boolean isFileLoggingEnabled() {
        return BankingPreferences.getInstance().isExtendedLog();
    }

    /**
     * Adds a logging record to current log file.
     */
    public static void logError(final Throwable e) {
        instance.writeError(null, e);
    }

    /**
     * Adds a logging record to current log file.
     *
     * @param msg -
     *            detailed info.
     */
    public static void logError(final String msg, final Throwable e) {
        instance.writeError(msg, e);
    }

    /**
     * Adds a logging record to current log file.
     *
     * @param msg -
     *            detailed info.
     */
    public static void logError(final String msg) {
        instance.writeError(msg, null);
    }

    /**
     * Add an informational logging record to current log file.
     *
     * @param msg -
     *            detailed info.
     */
    public static void logInfo(final String msg) {
        instance.writeInfo(msg);
    }

    /**
     * Add a warning logging record to current log file.
     *
     * @param msg -
     *            detailed info.
     */
    public static void logWarn(final String msg) {
        instance.writeWarn(msg);
    }


    /**
     * Write the text to a file, if the logging is enabled.
     */
    public static void logDebug(final String message) {
        // When logging is off, no task is queued at all, so the debug text never reaches either
        // the file or logcat.
        if (isLoggingEnabled()) {
            instance.writeDebug(message);
        }
    }

    /**
     * e must be non-null; a missing message prints as "null", for example "null, class:
     * java.lang.IllegalStateException".
     */
    public static String describe(Throwable e) {
        return e.getMessage() + ", class: " + e.getClass().getName();
    }

    /**
     * Both fields are set when the task is built on the caller's thread, so a record shows the
     * caller's thread and call time, not the worker's.
     */
    private abstract static class LogTask implements Runnable {
        final String threadName = Thread.currentThread().getName();
        final long timestamp = System.currentTimeMillis();
    }

    private void writeDebug(final String message) {
        runInBackground(new LogTask() {
            @Override
            public void run() {
                String text = formatMessage("DEBUG", message, threadName);
                // The file is written before logcat, in the same task, so both outputs keep the
                // order in which the worker runs the tasks.
                fileLog.writeTimestamped(text, timestamp);
                sink.debug(text);
            }
        });
    }

    private void writeInfo(final String message) {
        runInBackground(new LogTask() {
            @Override
            public void run() {
                String text = formatMessage(null, message, threadName);
                fileLog.writeTimestamped(text, timestamp);
                sink.info(text);
            }
        });
    }

    /**
     * Logs an error task.
     */
    private void writeError(final String message, final Throwable throwable) {
        runInBackground(new LogTask() {
            @Override
            public void run() {
                String text = formatMessage("ERR", message, threadName);
                fileLog.writeWithStack(text, throwable, timestamp);
                sink.error(text, throwable);
            }
        });
    }

    /**
     * Logs a warning task.
     */
    private void writeWarn(final String message) {
        runInBackground(new LogTask() {
            @Override
            public void run() {
                String text = formatMessage("WARN", message, threadName);
                fileLog.writeTimestamped(text, timestamp);
                sink.warn(text);
            }
        });
    }

    /**
     * Execute the passed Runnable in a background thread
     */
    public void runInBackground(Runnable r) {
        // Records are only queued here; the file and logcat are written later, when the worker
        // runs the task.
        try {
            BankingApp.getInstance().submitTask(r);
        } catch (Exception e) {
            Log.e(LogcatSink.LOG_TAG, "BankingApp.submitTask failed", e);
        }
    }

    /**
     * Writes each file in list order, each after an "// Appending file" banner, with an extra
     * "..." separator before every file but the first. out is always closed, even when a copy
     * fails.
     */
    private void writeFilesTo(OutputStream out, List<String> files) throws IOException {
        String format = "// Appending file: %s\n\n\n\n";
        try {
            // Read and write them in order
            for (int i = 0; i < files.size(); i++) {
                String filename = files.get(i);
                File file = new File(filename);

                InputStream infos = new ByteArrayInputStream(
                        String.format(i == 0 ? format : "\n\n\n...\n" + format, file.getName()).getBytes());
                copyStream(out, infos);

                long fileLength = file.length();
                Log.i(LogcatSink.LOG_TAG, "add to log file " + file.getName() + "; len=" + fileLength);
                // A missing file throws here, and the whole concatenation fails.
                copyStream(out, new FileInputStream(file));
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Closes the input stream but leaves the output open, so several inputs can be copied into one
     * output.
     */
    private void copyStream(OutputStream out, InputStream is) throws IOException {
        byte[] buffer = new byte[512];
        try {
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            is.close();
        }
    }

    private File getLogFile(String name) {
        Context context = BankingApp.getInstance().getApplicationContext();
        return new File(context.getFilesDir().getAbsolutePath(), name);
    }

    // Concatenates the log files into a temp file and writes it as a single tar entry.
    // The temp file is used to know the entry length up front and is removed at the end.
    private void uploadConcatenated(String name, TarWriter output, List<String> filenames) throws IOException {
        // This name does not end with the log suffix, so selectLogFile never treats the temp file
        // as a log.
        File logCopy = getLogFile("logUploadConcat.tmp");
        InputStream input;
        long length;
        try {
            // First try to create uncompressed temp file, then add that.
            writeFilesTo(new FileOutputStream(logCopy), filenames);

            input = new FileInputStream(logCopy);
            length = logCopy.length();
        } catch (IOException e) {
            Log.e(LogcatSink.LOG_TAG, "can not create concat file for log upload: " + e, e);
            // Fall back to an in-memory buffer; this copies the streams at least once more,
            // so it is used only if writing the file fails
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Starts over from the first file, so nothing from a partly written temp file is used.
            writeFilesTo(buffer, filenames);

            byte[] bytes = buffer.toByteArray();
            input = new ByteArrayInputStream(bytes);
            length = bytes.length;
        }

        // The tar header records this length before any data is copied, so it must equal the
        // number of bytes the input yields.
        output.writeStream(input, length, name);

        logCopy.delete();
    }

    /**
     * Closes the current log file stream.
     */
    public void closeLogFile() {
        // Between this close and the next openStream, writeLine finds no stream and drops file
        // records; logcat output continues.
        synchronized (lock) {
            fileLog.closeStream();
        }
    }

    public boolean uploadLogs(TarWriter output) {
        try {
            closeLogFile();

            String aBettingLogName = "aBetting.log";
            // Uploaded as one tar entry that holds the previous log (if any) followed by the
            // current one.
            uploadConcatenated(aBettingLogName, output, fileLog.getLogFilePaths());

        } catch (IOException e) {
            Log.e("aBetting.log", BankingApp.getInstance().getResources().getString(R.string.LOG_FILE_READING_ERROR), e);
            return false;
        } finally {
            // Reopens the log file in append mode
            fileLog.openStream(true);
        }
        return true;
    }


    /**
     * For example, ("WARN", "done", "main") gives "WARN[main]: done"; a null prefix gives "[main]:
     * done".
     */
    public static String formatMessage(String prefix, String message, String thread) {
        return (prefix != null ? new StringBuilder(prefix) : new StringBuilder())
                .append('[').append(thread).append("]: ")
                .append(message).toString();
    }

    public static void warmUp() {

    }
}
