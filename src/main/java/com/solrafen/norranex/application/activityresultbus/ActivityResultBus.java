/*
 * Hands out request codes for activities started for a result and keeps each code's SBundle until
 * a result arrives. generateRequestCode registers a bundle and stamps the code on it. Once a
 * result code is set on a bundle, it shows up in getFinishedResults and is removed by
 * clearFinishedResults, which frees its code for reuse.
 */
package com.solrafen.norranex.application.activityresultbus;

import com.solrafen.norranex.ui.view.SBundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityResultBus {

    /**
     * Created lazily by getInstance under a lock on the class, so one bus is shared process-wide.
     */
    private static ActivityResultBus instance;
    /**
     * Request code to pending or finished bundle; the largest key drives the next code.
     */
    private Map<Integer, SBundle> activityResultDataMap = new HashMap<>();

    public static ActivityResultBus getInstance() {
        if (instance == null) {
            synchronized (ActivityResultBus.class) {
                if (instance == null) {
                    instance = new ActivityResultBus();
                }
            }
        }
        return instance;
    }

    private ActivityResultBus() {
    }

    /**
     * The bundle is stamped with the code and kept, so a later lookup by that code returns the
     * same object.
     */
    public int generateRequestCode(SBundle bundle) {
        Integer newKey = getNextRequestId();
        bundle.setActionId(newKey);
        activityResultDataMap.put(newKey, bundle);
        return newKey;
    }

    private Integer getNextRequestId() {
        Integer newKey = 10000;
        if (!activityResultDataMap.isEmpty()) {
            // Codes start at 10000 and go one past the current largest key: with keys {10000,
            // 10003} the next is 10004. Once the map is empty again, numbering restarts at 10000.
            newKey = Collections.max(activityResultDataMap.keySet()) + 1;
        }
        return newKey;
    }

    public SBundle getData(int requestCode) {
        return activityResultDataMap.get(requestCode);
    }

    public Map<Integer, SBundle> getFinishedResults() {
        // A new map is returned, but it holds the same bundle objects, not copies.
        Map<Integer, SBundle> finishedResults = new HashMap<>();
        for (Map.Entry<Integer, SBundle> entry : activityResultDataMap.entrySet()) {
            SBundle bundle = entry.getValue();
            if (bundle.getResultCode() != null) {
                finishedResults.put(entry.getKey(), entry.getValue());
            }
        }
        return finishedResults;
    }


    public void clearFinishedResults() {
        // Removal goes through the iterator so that changing the map during the loop does not
        // throw ConcurrentModificationException.
        Iterator<Map.Entry<Integer, SBundle>> iterator = activityResultDataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, SBundle> entry = iterator.next();
            SBundle bundle = entry.getValue();
            if (bundle.getResultCode() != null) {
                iterator.remove();
            }
        }
    }
}
