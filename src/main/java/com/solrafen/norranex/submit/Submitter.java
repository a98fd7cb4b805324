/*
 * The contract for running one form submission. The listener given to setSubmissionListener hears
 * when submit starts, finishes or fails, and destroy ends both the work and the callbacks.
 */
package com.solrafen.norranex.submit;

/**
 * Submits one form and tells its listener when the submission starts, finishes or fails.
 */
public interface Submitter {

    void setSubmissionListener(SubmissionListener submissionListener);

    void submit();

    /**
     * Drops the pending work and the listener; no callback arrives afterwards.
     */
    void destroy();

    interface SubmissionListener {
        void onSubmissionStarted();

        void onSubmissionFinished();

        void onSubmissionError(Throwable error);
    }
}
