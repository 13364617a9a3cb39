/*
 * Checks the file logger: pruning of old log files at startup, level filtering and the order of
 * records in the current file, the tar writer used for bundles, and logging when the app's worker
 * refuses the task. Log files are created in the app's files directory with the timestamped names
 * the logger parses, and freshLogger triggers the scan of them.
 */
package com.ib.banking.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ib.banking.activity.NewProcessApp;
import com.ib.banking.app.BankingApp;
import com.ib.banking.persistent.BankingPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * Creates an empty log file whose name carries the time ageMillis before now in
     * yyyyMMdd.HHmmss form; for example, one hour gives a stamp one hour earlier than the current
     * clock.
     */
    private static File logFile(long ageMillis) throws Exception {
        String stamp = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - ageMillis));
        File file = new File(BankingApp.getInstance().getFilesDir(), stamp + "_aBetting.log");
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void recordsLandInTodaysFileInOrderAndOldFilesArePruned() throws Exception {
        // 61 and 59 days lie on either side of the logger's age limit, so one file must be deleted
        // and the other kept. The hour-old file is the newest and becomes the current log.
        long day = 24 * 3600 * 1000L;
        File expired = logFile(61 * day);
        File kept = logFile(59 * day);
        File recent = logFile(3600 * 1000L);
        // A name without a timestamp cannot be dated, and it is deleted as well.
        File malformed = new File(BankingApp.getInstance().getFilesDir(), "aBetting.log");
        assertTrue(malformed.createNewFile());

        LogTestSupport.freshLogger();
        assertFalse(expired.exists());
        assertFalse(malformed.exists());
        assertTrue(kept.exists());
        // The newest existing file is reused rather than a new one being created.
        assertEquals(recent.getPath(), LogFile.getLogPath(BankingApp.getInstance()));

        // Debug records are written only while the DEBUG preference is on, so "hidden" must never
        // reach the file.
        BankingPreferences.getInstance().putBoolean("DEBUG", false);
        Logger.logDebug("hidden");
        BankingPreferences.getInstance().putBoolean("DEBUG", true);
        Logger.logError("e1", new IllegalStateException("boom"));
        Logger.logWarn("w1");
        Logger.logInfo("i1");
        Logger.logDebug("d1");
        // Records are written on the worker, so the worker is drained before the file is read.
        NewProcessApp.settle();

        String thread = "[" + Thread.currentThread().getName() + "]: ";
        String log = new String(Files.readAllBytes(recent.toPath()));
        // Each record is found by its level marker followed by the thread name. Info has no
        // marker, so it is matched by the bracket that closes the field before the thread. The
        // exception text must follow its error record.
        int[] at = {log.indexOf("ERR" + thread + "e1"), log.indexOf("IllegalStateException: boom"),
                log.indexOf("WARN" + thread + "w1"), log.indexOf("] " + thread + "i1"), log.indexOf("DEBUG" + thread + "d1")};
        for (int i = 0; i < at.length; i++) {
            // Each position must exist and must come after the previous one, which proves the
            // records are in call order.
            assertTrue(log, at[i] > (i == 0 ? -1 : at[i - 1]));
        }
        assertFalse(log.contains("hidden"));
    }

    /** A body that arrives in short reads is stored whole, with zero padding only after its end. */
    @Test
    public void shortReadsKeepTheEntryData() throws Exception {
        // 700 bytes is more than one 512-byte tar block, and the reader below returns at most 100
        // bytes per read, so writeStream has to loop to fill the entry.
        byte[] body = new byte[700];
        Arrays.fill(body, (byte) 'x');
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        TarWriter tar = new TarWriter(new GZIPOutputStream(gzipped));
        tar.writeStream(new ByteArrayInputStream(body) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        }, body.length, "short.log");
        tar.writeEndOfArchive();
        // The untarred entry must equal the 700-byte body byte for byte.
        assertArrayEquals(body, LogTestSupport.untar(gzipped.toByteArray()).get("short.log"));
    }

    /** A worker that refuses tasks: the record goes to logcat, with no recursion. */
    @Test
    @Config(application = RejectingApp.class)
    public void refusedRecordGoesToLogcat() {
        // submitTask throws, so the record and the RejectedExecutionException go straight to
        // logcat instead of back through the logger.
        Logger.logError("refused");
        assertTrue(ShadowLog.getLogsForTag(LogcatSink.LOG_TAG).stream()
                .anyMatch(l -> l.throwable instanceof RejectedExecutionException));
    }

    public static class RejectingApp extends NewProcessApp {
        @Override
        public void submitTask(Runnable task) {
            throw new RejectedExecutionException("worker shut down");
        }
    }
}
