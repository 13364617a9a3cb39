/*
 * Sends a stream to a URL as one multipart/form-data POST and reports progress along the way. The
 * data is read fully into memory first, gzipped when asked, so the exact body length can be
 * declared before sending. The body is then written in up to ten slices, with an interrupt check
 * before each. Progress reaches 10 only after a 2xx answer. The input stream is read to its end
 * but left open for the caller.
 */
package com.ib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * Uploads a file to a log-upload receiver: one multipart/form-data POST with the fields
 * "username" and "file" (the data, gzipped when compress is set).
 */
public final class HttpUploader {

    private static final int STEPS = 10;

    private HttpUploader() {
    }

    /**
     * Reports progress 0..10 to the listener. Throws InterruptedIOException when the calling
     * thread is interrupted, IOException on a transport failure or a non-2xx answer.
     */
    public static void upload(String url, String userName, InputStream data, String fileName, boolean compress,
                              ProgressListener listener) throws IOException {
        listener.onProgress(0);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        OutputStream sink = compress ? new GZIPOutputStream(content) : content;
        byte[] buffer = new byte[8192];
        int read;
        while ((read = data.read(buffer)) != -1) {
            sink.write(buffer, 0, read);
        }
        // Closing writes the GZIP trailer before toByteArray, so the compressed data is complete;
        // on the plain buffer close does nothing.
        sink.close();
        byte[] file = content.toByteArray();

        String boundary = "----LogUpload" + Long.toHexString(System.currentTimeMillis());
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"username\"\r\n\r\n" + userName + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The declared length must equal the head, file and tail bytes written below, or the
            // write or the close fails.
            connection.setFixedLengthStreamingMode(head.length + file.length + tail.length);

            OutputStream out = connection.getOutputStream();
            out.write(head);
            // Computes the ceiling of length / 10, with a minimum of 1. 95 bytes give chunk 10 and
            // ten writes; 25 bytes give chunk 3 and nine writes. An empty file skips the loop, so
            // progress jumps from 0 straight to 10.
            int chunk = Math.max(1, (file.length + STEPS - 1) / STEPS);
            for (int offset = 0, step = 1; offset < file.length; offset += chunk, step++) {
                checkInterrupted();
                out.write(file, offset, Math.min(chunk, file.length - offset));
                // Caps progress at 9 so that 10 stays for a 2xx answer; with 95 bytes the tenth
                // slice reports 9 again.
                listener.onProgress(Math.min(step, STEPS - 1));
            }
            out.write(tail);
            out.close();

            int status = connection.getResponseCode();
            // Checks again after the blocking response read, so an interrupt while waiting still
            // ends in InterruptedIOException.
            checkInterrupted();
            if (status < 200 || status > 299) {
                throw new IOException("Upload to " + url + " failed: HTTP " + status);
            }
            listener.onProgress(STEPS);
        } finally {
            connection.disconnect();
        }
    }

    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("upload interrupted");
        }
    }
}
