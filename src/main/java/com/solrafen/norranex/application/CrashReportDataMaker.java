/*
 * One call with no arguments; implementations read the state themselves.
 */
package com.solrafen.norranex.application;

/**
 * Attaches the loaded app's state to crash reports.
 */
public interface CrashReportDataMaker {

    void make();
}
