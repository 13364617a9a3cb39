/*
 * Logs every message with a fixed tag in front and forwards it to one abstract level method, so a
 * subclass only chooses where each level goes. log goes to logVerbose, error and errorWithTag to
 * logError, logNotice and logWithTag to logInfo, logAlert to logWarning, and debug and logTrace to
 * logDebug.
 */
package com.ib.util;

/**
 * Logger with a fixed tag put in front of every message. Subclasses decide where each level goes.
 */
public abstract class BaseLogger {

    private final String tag;

    protected BaseLogger(String tag) {
        this.tag = tag;
    }

    protected abstract void logError(String message, Throwable exception);

    protected abstract void logInfo(String message);

    protected abstract void logVerbose(String message, boolean writeInFile);

    protected abstract void logWarning(String message);

    protected abstract void logDebug(String message);

    public void log(String msg, boolean writeInFile) {
        logVerbose(tag + msg, writeInFile);
    }

    public void error(String msg, Throwable t) {
        logError(tag + msg, t);
    }

    public void debug(String msg) {
        logDebug(tag + msg);
    }

    /**
     * Adds no separator after the tag: with tag "Push " and sub-tag "Reg", the message "ok"
     * becomes "Push [Reg] ok", logged with a null exception.
     */
    public void errorWithTag(String subTag, String msg) {
        logError(tag + "[" + subTag + "] " + msg, null);
    }

    public void logWithTag(String subTag, String msg) {
        logInfo(tag + "[" + subTag + "] " + msg);
    }

    public void logNotice(String msg) {
        logInfo(tag + msg);
    }

    public void logAlert(String msg) {
        logWarning(tag + msg);
    }

    public void logTrace(String msg) {
        logDebug(tag + msg);
    }
}
