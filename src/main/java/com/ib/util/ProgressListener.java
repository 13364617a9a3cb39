/*
 * Receives upload progress as whole steps from 0 to 10.
 */
package com.ib.util;

public interface ProgressListener {
    /** progress in steps 0..10 */
    void onProgress(int progress);
}
