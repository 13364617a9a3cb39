/*
 * Default uncaught-exception handler for the whole process. install wraps whichever handler is
 * already set. uncaughtException stores the error on BankingApp, writes a crash time to a private
 * preferences file, logs the error and waits briefly for the worker. wasRecentCrash later reads
 * that mark and clears it.
 */
package com.ib.banking.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.ib.banking.logging.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Logs an uncaught exception, marks that a crash happened, then hands the exception on to the
 * previous handler. The next start finds the mark and offers the crash report.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String PREFS = "crash_handler";
    private static final String KEY_CRASH_TIME = "CRASH_TIME";

    private final BankingApp app;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(BankingApp app, Thread.UncaughtExceptionHandler previous) {
        this.app = app;
        this.previous = previous;
    }

    static void install(BankingApp app) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Unwrapping means a second install still forwards each crash to the original handler
        // once, instead of passing through an older CrashHandler too.
        if (previous instanceof CrashHandler) {
            previous = ((CrashHandler) previous).previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app, previous));
    }

    /**
     * True once after a crash: the mark is cleared when it is read.
     */
    public static boolean wasRecentCrash() {
        SharedPreferences prefs = BankingApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only the presence of the key matters; the stored time is never read here.
        boolean crashed = prefs.contains(KEY_CRASH_TIME);
        if (crashed) {
            prefs.edit().remove(KEY_CRASH_TIME).apply();
        }
        return crashed;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            app.setLastError(e);
            // commit rather than apply, so the mark is written to disk before the process can end.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_CRASH_TIME, System.currentTimeMillis()).commit();
            Logger.logError("Uncaught exception in thread " + thread.getName(), e);
            // the log is written on the worker; wait (bounded) until it has run the record above
            final CountDownLatch written = new CountDownLatch(1);
            // The worker has one thread, so this countDown can run only after every task queued
            // before it.
            app.submitTask(new Runnable() {
                @Override
                public void run() {
                    written.countDown();
                }
            });
            written.await(2, TimeUnit.SECONDS);
        } catch (Throwable t) {
            // nothing more can be done here
        }
        // Forwarding keeps the platform's usual behaviour, such as ending the process; with no
        // previous handler the method simply returns.
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
