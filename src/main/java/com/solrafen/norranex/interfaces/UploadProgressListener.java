/*
 * Events and byte counts come through separate calls; progress gives bytes sent and the total,
 * both as longs so large files fit.
 */
package com.solrafen.norranex.interfaces;

/**
 * Told how an upload to storage goes: when it starts, ends or is cancelled, and the bytes sent so
 * far.
 */
public interface UploadProgressListener {

    enum UploadEvent {
        STARTED, FINISHED, CANCELED
    }

    void uploadEvent(UploadEvent event);

    void uploadProgressChanged(long transferredBytes, long totalBytes);
}
