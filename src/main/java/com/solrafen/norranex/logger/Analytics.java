/*
 * Sends app events to a static list of loggers. Loggers are added once, and each event is handed
 * to every one of them in the order they were added.
 */
package com.solrafen.norranex.logger;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends app events to every added event logger.
 */
public class Analytics {

    /**
     * The copy-on-write list lets a logger be added while an event is being sent; the loop in
     * progress goes over the list as it was when the loop started.
     */
    private static final List<EventLogger> eventLoggers = new CopyOnWriteArrayList<>();

    /**
     * No check for duplicates is made: a logger added twice receives every event twice.
     */
    public static void addEventLogger(EventLogger eventLogger) {
        eventLoggers.add(eventLogger);
    }

    public static void logEvent(Event event) {
        for (EventLogger eventLogger : eventLoggers) {
            eventLogger.logEvent(event);
        }
    }

    public interface Event {
        String getName();

        /**
         * Null when the event has no parameters.
         */
        Bundle getParams();
    }

    public interface EventLogger {
        void logEvent(Event event);
    }
}
