/*
 * Keeps a plain-text log in the app's private files directory, with one file per roughly day-long
 * period. Construction runs selectLogFile, which deletes expired or misnamed log files and then
 * either reuses the newest file if it is under a day old or creates a fresh timestamped one; it
 * then opens an append stream to that file. Each writeLine appends one optionally timestamped line
 * and flushes it, and a write error closes the stream so later lines are dropped until openStream
 * runs again. The current and previous file names are static, so getLogPath and getLogFilePaths
 * report whichever files the last constructed instance picked.
 */
package com.ib.banking.logging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ib.banking.app.BankingApp;
import com.ib.banking.util.TimeFormats;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes log records to a dated file in the app's files directory and keeps track of the
 * previous log file.
 */
public class LogFile {
    /**
     * Reused for every timestamp that writeLine formats, instead of allocating a Calendar for each
     * line.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Null when opening failed or after closeStream; writeLine then silently drops lines.
     */
    private FileOutputStream stream;

    /**
     * Static so the static getLogPath can read it. It stays empty until selectLogFile picks or
     * creates a file, and it keeps its old value if creating a new file fails.
     */
    private static String currentFileName = "";
    /**
     * Set only when an older log file survives cleanup; getLogFilePaths skips it while it is
     * empty.
     */
    private static String previousFileName = "";
    /**
     * When true, createNewLogFile returns null without touching the disk, so no new file name is
     * recorded.
     */
    public static boolean failFileCreation = false;

    /**
     * A fixed-width pattern with the most significant field first, so names sort chronologically
     * as plain strings; newestFirst relies on this.
     */
    private final static DateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault());
    /**
     * Both the marker that collectLogFiles looks for and the tail of every created name, which has
     * the form timestamp + "_" + this.
     */
    private static final String LOGS_SUFFIX = "aBetting.log";

    LogFile() {
        initialize();
    }

    private static String stackTraceOf(Throwable t) {
        return Log.getStackTraceString(t);
    }

    protected String getCurrentFileName() {
        return currentFileName;
    }

    protected String formatTime(long time, Calendar cal) {
        return TimeFormats.formatTimestamp(time, cal);
    }

    protected void initialize() {
        selectLogFile();
        // Must follow selectLogFile, because the stream opens whatever currentFileName that step
        // left.
        openStream(true);
    }

    void openStream(boolean append) {
        stream = openFile(getCurrentFileName(), append);
    }

    /**
     * Returns null instead of throwing when the file cannot be opened; openStream stores that
     * null, which turns file writing off.
     */
    protected FileOutputStream openFile(String fileName, boolean append) {
        Context ctx = BankingApp.getInstance().getApplicationContext();
        FileOutputStream stream = null;

        // MODE_PRIVATE truncates an existing file, so append=false starts the current log over;
        // MODE_APPEND keeps the existing content.
        int mode = append ? Context.MODE_APPEND : Context.MODE_PRIVATE;
        try {
            Log.i(LogcatSink.LOG_TAG, "Log file name: " + fileName + "; append=" + append);
            stream = ctx.openFileOutput(fileName, mode);
        } catch (FileNotFoundException e) {
            Log.e(LogcatSink.LOG_TAG, "Exception when opening internal log file", e);
        }
        return stream;
    }

    void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable e) {
                Log.e(LogcatSink.LOG_TAG, "Exception when closing the log stream", e);
            }
            // Cleared even if close threw, so writeLine treats the log as closed and a second
            // closeStream does nothing.
            stream = null;
        }
    }

    /**
     * The stack trace is written as a second line with the same timestamp, so it follows its
     * message in the file.
     */
    protected void writeWithStack(String msg, Throwable t, long timestamp) {
        writeLine(msg, timestamp);
        if (t != null) {
            writeLine(stackTraceOf(t), timestamp);
        }
    }

    protected void writeTimestamped(String msg, long timestamp) {
        writeLine(msg, timestamp);
    }

    private void writeLine(String msg, long timestamp) {
        if (stream == null) {
            return;
        }

        try {
            StringBuilder b = new StringBuilder();
            // A timestamp of -1 writes the line without the "[time] " prefix.
            if (timestamp != -1) {
                b.append('[').append(formatTime(timestamp, calendar)).append("] ");
            }

            b.append(msg).append('\n');
            stream.write(b.toString().getBytes());
            stream.flush();
        } catch (Throwable e) {
            Log.e(LogcatSink.LOG_TAG, "Exception when writing to the log stream; further logging to the stream is disabled", e);
            closeStream();
        }
    }

    public static String getLogPath(Context context) {
        return getFilesDirPath(context) + File.separatorChar + currentFileName;
    }

    private static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }


    /**
     * Compares names in reverse order. With the fixed-width timestamp prefix, a name stamped one
     * second later compares greater and so sorts earlier, which puts the newest file first.
     */
    public static final Comparator<File> newestFirst = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            return file2.getName().compareTo(file1.getName());
        }
    };

    /**
     * Returns true for a name with no underscore-separated prefix, with a prefix that does not
     * parse, or dated more than 60 days back. Only files that pass this check reach
     * selectLogFile's list.
     */
    private boolean shouldDelete(String file) {

        String parsedDate = extractDatePart(file);
        if (!TextUtils.isEmpty(parsedDate)) {
            try {
                boolean expired = isExpired(parsedDate);
                if (expired) {
                    Log.i(LogcatSink.LOG_TAG, "File is older than 60 days and will be deleted. File name: " + file);
                }
                return expired;
            } catch (ParseException e) {
                Log.e(LogcatSink.LOG_TAG, "Malformed log file: " + file);
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns null when the name has no "_", and callers treat that as malformed. For a name of
     * the form timestamp + "_" + suffix it returns the timestamp; with extra underscores it still
     * returns only the part before the first one.
     */
    private String extractDatePart(String file) {
        String[] parts = file.split("_");
        String parsedDate = null;
        if (parts.length > 1) {
            parsedDate = parts[0];
        }
        return parsedDate;
    }

    /**
     * Every file passed here has already parsed in shouldDelete, so reaching the error log at the
     * end means that same parse now failed.
     */
    private boolean isRecentFile(String file) {
        String datePart = extractDatePart(file);
        Date date;

        if (!TextUtils.isEmpty(datePart)) {
            try {
                date = fileNameFormat.parse(datePart);
                Calendar cal = Calendar.getInstance();
                // One calendar day back from now. A file stamped exactly at that instant still
                // counts as recent because of the equals check.
                cal.add(Calendar.DAY_OF_YEAR, -1);

                Date twentyFourHoursAgo = cal.getTime();

                return date.after(twentyFourHoursAgo) || date.equals(twentyFourHoursAgo);
            } catch (ParseException e) { /* Ignoring exception */ }
        }

        Log.e(LogcatSink.LOG_TAG, "Got malformed log file after we have already removed malformed log files. Investigate why this happened! File name: " + file);
        return false;
    }

    private boolean isExpired(String parsedDate) throws ParseException {
        Date fileDate;
        fileDate = fileNameFormat.parse(parsedDate);
        Calendar cal = Calendar.getInstance();
        // Sixty calendar days back. A file dated exactly at that instant is not before it, so it
        // is kept.
        cal.add(Calendar.DAY_OF_YEAR, -60);

        Date sixtyDaysAgo = cal.getTime();
        return fileDate.before(sixtyDaysAgo);
    }

    private void selectLogFile() {
        Context ctx = BankingApp.getInstance().getApplicationContext();
        String filesDirPath = getFilesDirPath(ctx);

        File filesDir = new File(filesDirPath);
        List<File> files = collectLogFiles(filesDir);
        // The sort must come before reading indexes 0 and 1, because listFiles returns files in no
        // particular order.
        Collections.sort(files, newestFirst);
        if (files.isEmpty()) {
            useNewLogFile(filesDirPath);
        } else { // We have at least some logs...
            String mostRecentLogFileName = files.get(0).getName();
            // A file under a day old keeps being appended to across restarts; once it is more than
            // a day old, the next start rolls over to a new file.
            if (isRecentFile(mostRecentLogFileName)) {
                currentFileName = mostRecentLogFileName;
                Log.i(LogcatSink.LOG_TAG, "Found file created less than 24h ago. Writing log to file: " + mostRecentLogFileName);

                if (files.size() > 1) {
                    // With only one file, previousFileName keeps whatever value it held before.
                    previousFileName = files.get(1).getName();
                }
            } else {
                // Create a new file.
                previousFileName = mostRecentLogFileName;
                // If creation fails, currentFileName is left unchanged and initialize opens the
                // stream on that old name.
                useNewLogFile(filesDirPath);
            }
        }
    }

    private void useNewLogFile(String filesDirPath) {
        File newLogFile = createNewLogFile(filesDirPath);
        if (newLogFile != null) {
            currentFileName = newLogFile.getName();
        }
    }

    /**
     * Deletes expired and misnamed log files as a side effect while collecting the rest.
     * Subdirectories and files without the suffix are ignored.
     */
    private List<File> collectLogFiles(File filesDir) {
        File[] fileList = filesDir.listFiles();

        List<File> files = new ArrayList<>();
        for (int i = 0; i < fileList.length; i++) {
            File file = fileList[i];
            String filename = file.getName();
            if (file.isFile()) {
                if (filename.endsWith(LOGS_SUFFIX)) {
                    if (shouldDelete(filename)) {
                        Log.i(LogcatSink.LOG_TAG, "Deleting file: " + filename);
                        // A failed delete is only logged; the file is then neither removed nor
                        // returned.
                        if (!file.delete()) {
                            Log.e(LogcatSink.LOG_TAG, "Could not delete file: " + filename);
                        }
                    } else {
                        files.add(file);
                    }
                }
            }
        }
        return files;
    }

    private File createNewLogFile(String filesDirPath) {
        if (failFileCreation) {
            Log.e(LogcatSink.LOG_TAG, "Intentionally failing to create a log file just to see what happens.");
            return null;
        }

        // The name has one-second resolution, so two files created within the same second get the
        // same name. createNewFile then returns false, and the existing file is returned as it is.
        String currentTime = fileNameFormat.format(new Date(System.currentTimeMillis()));
        String newFileName = currentTime + "_" + LOGS_SUFFIX;
        String filePath = filesDirPath + File.separatorChar + newFileName;

        File newFile = new File(filePath);
        try {
            if (newFile.createNewFile()) {
                Log.i(LogcatSink.LOG_TAG, "Created new log file. Filename=" + newFileName);
            } else {
                Log.e(LogcatSink.LOG_TAG, "Cannot create new file. File already exists. Filename=" + newFileName);
            }
        } catch (IOException e) {
            Log.e(LogcatSink.LOG_TAG, "Cannot create a log file. Filename=" + newFileName);
            Log.e(LogcatSink.LOG_TAG, e.getMessage(), e);
            // Only an IOException yields null; a file that already exists still counts as success
            // above.
            return null;
        }
        return newFile;
    }

    /**
     * Lists the previous file first and then the current one, so Logger.writeFilesTo, which
     * concatenates in list order, reads the logs from oldest to newest.
     */
    protected List<String> getLogFilePaths() {
        List<String> logFilePaths = new ArrayList<>();

        Context ctx = BankingApp.getInstance().getApplicationContext();
        if (!TextUtils.isEmpty(previousFileName)) {
            logFilePaths.add(getFilesDirPath(ctx) + File.separatorChar + previousFileName);
        }

        logFilePaths.add(getLogPath(ctx));

        return logFilePaths;
    }

}
