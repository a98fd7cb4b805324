/*
 * Keeps the running tracking tasks and the state listeners, both keyed by data source id, and
 * tells listeners on the main handler's thread when a task is added or removed. addTask and
 * removeTask post true or false to every callback registered for that id, while clearTasks and
 * clearCallbacks drop entries without notifying anyone.
 */
package com.solrafen.norranex.service.geotracking;

import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class TrackingTaskUpdater {
    private final Map<String, TrackingTask> tasks;
    private final Map<String, List<ServiceCallback>> receivers;
    private final Handler mainHandler;

    TrackingTaskUpdater(Handler mainHandler) {
        this.receivers = new ConcurrentHashMap<>();
        this.tasks = new HashMap<>();
        this.mainHandler = mainHandler;
    }

    void addTask(TrackingTask task) {
        String dataSourceId = task.getDataSourceId();
        // A task with the same data source id replaces the earlier one in the map.
        tasks.put(dataSourceId, task);
        notifyUpdateState(dataSourceId, true);
    }

    TrackingTask getTask(String dataSourceId) {
        return tasks.get(dataSourceId);
    }

    Map<String, TrackingTask> getTasks() {
        // Read-only view, so later additions and removals show through it.
        return Collections.unmodifiableMap(tasks);
    }

    boolean containsTask(String dataSourceId) {
        return tasks.containsKey(dataSourceId);
    }

    boolean isEmptyTask() {
        return tasks.isEmpty();
    }

    void removeTask(String dataSourceId) {
        tasks.remove(dataSourceId);
        notifyUpdateState(dataSourceId, false);
    }

    void clearTasks() {
        tasks.clear();
    }

    void registerCallback(String dataSourceId, ServiceCallback serviceCallback) {
        if(serviceCallback == null) {
            throw new IllegalArgumentException("Callback can't be null");
        }

        // The lock makes look-up and insert of a new list one step, so two first registrations for
        // an id share one list; a callback already in the list is not added again.
        synchronized (receivers) {
            List<ServiceCallback> serviceCallbackList = receivers.get(dataSourceId);
            if (serviceCallbackList == null) {
                serviceCallbackList = new CopyOnWriteArrayList<>();
                serviceCallbackList.add(serviceCallback);
                receivers.put(dataSourceId, serviceCallbackList);

            } else if (!serviceCallbackList.contains(serviceCallback)) {
                serviceCallbackList.add(serviceCallback);
            }
        }
    }

    void unregisterCallback(String dataSourceId, ServiceCallback serviceCallback) {
        if (serviceCallback == null) {
            throw new IllegalArgumentException("Callbacks can't be null");
        }

        List<ServiceCallback> serviceCallbackList = receivers.get(dataSourceId);
        if (serviceCallbackList == null || serviceCallbackList.isEmpty()) {
            return;
        }

        // An emptied list stays in the map; notifyUpdateState then returns early because of its
        // isEmpty check.
        serviceCallbackList.remove(serviceCallback);
    }

    void clearCallbacks() {
        receivers.clear();
    }

    void notifyUpdateState(String dataSourceId, final boolean state) {
        final List<ServiceCallback> callbacks = receivers.get(dataSourceId);
        if (callbacks == null || callbacks.isEmpty()) {
            return;
        }

        // Callbacks run later on the handler's thread over the copy-on-write list, so
        // registrations changing meanwhile do not disturb the loop.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ServiceCallback callback : callbacks) {
                    callback.onStateChanged(state);
                }
            }
        });
    }
}
