/*
 * Helpers for the logging tests: resetting the logging classes' static fields by reflection,
 * sending uploads to a local receiver, waiting for a toast, and unpacking a gzipped tar.
 * freshLogger must run before Logger is used in a test.
 */
package com.ib.banking.logging;

import com.ib.banking.activity.NewProcessApp;
import com.ib.banking.app.BankingApp;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.stub.UploadReceiver;

import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Shared steps of the logging tests. */
final class LogTestSupport {

    /** Logger, LogFile and LogUploader keep static state; start them as a new process would. */
    static void freshLogger() throws Exception {
        set(Logger.class, null, "instance", null);
        set(LogFile.class, null, "currentFileName", "");
        set(LogFile.class, null, "previousFileName", "");
        set(LogUploader.class, LogUploader.instance, "userName", null);
        Logger.init();
    }

    /**
     * The owner is null for static fields.
     */
    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static UploadReceiver startReceiver() throws IOException {
        UploadReceiver receiver = new UploadReceiver(0);
        // Uploads go to whatever LOG_UPLOAD_URL holds, so pointing it at the receiver captures
        // them.
        BankingPreferences.getInstance().putString("LOG_UPLOAD_URL", receiver.getUrl());
        return receiver;
    }

    static void idleUntilToast(int resId) {
        String text = BankingApp.getInstance().getString(resId);
        // Polls until the latest toast shows the given string.
        NewProcessApp.settleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The entries of the gzipped tar bundle, in order. */
    static Map<String, byte[]> untar(byte[] gzipped) throws IOException {
        DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gzipped)));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        byte[] header = new byte[512];
        // Entries are 512-byte headers followed by data; a header whose first byte is zero marks
        // the end.
        for (in.readFully(header); header[0] != 0; in.readFully(header)) {
            // The size is octal text at offset 124, per the tar header layout.
            int size = Integer.parseInt(new String(header, 124, 12, "US-ASCII").trim(), 8);
            byte[] data = new byte[size];
            in.readFully(data);
            // Data is padded to a 512-byte boundary: a 700-byte entry skips 324 bytes, a 1024-byte
            // one skips none.
            in.readFully(new byte[(512 - size % 512) % 512]);
            // The name is the first 100 header bytes, trimmed.
            entries.put(new String(header, 0, 100, "US-ASCII").trim(), data);
        }
        return entries;
    }
}
