package com.ib.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a file to a log-upload receiver.
 */
public final class HttpUploader {

    private HttpUploader() {
    }

    public static void upload(String url, String userName, InputStream data, String fileName, boolean compress,
                              ProgressListener listener) throws IOException {
        // [G] posts the bundle and reports progress 0..10 to the listener
        throw new UnsupportedOperationException();
    }
}
