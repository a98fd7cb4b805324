/*
 * Keeps, per control id, a list of strings the user has entered, stored in the app prefs reached
 * through the app module. Values are added from a control's current value or given directly; blank
 * and repeated values are skipped, and every save is cut to 30 entries. setInputHistory fills a
 * control's suggestion adapter from the stored list and saves again when the user removes an
 * entry. Without an app module, loads give an empty list and saves are skipped.
 */
package com.solrafen.norranex.utils;

import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.interfaces.HasInputHistory;
import com.solrafen.norranex.ui.adapters.InputHistoryItemAdapter;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class InputHistoryManager {
    public static void addInputHistory(String controlId, HasInputHistory control) {
        if (control.isHistoryEnabled()) {
            String value = control.getCurrentValue();
            // Blank and repeated values are never saved. New values go to the front, and only the
            // first (newest) 30 entries are saved.
            if (!control.getHistoryItems().contains(value) && StringUtils.isNotBlank(value)) {
                control.addHistoryItem(value);
                saveInputHistory(controlId, control.getHistoryItems());
            }
        }
    }

    /**
     * Works on the stored list alone, for callers that have no control at hand.
     */
    public static void addToHistory(String controlId, String value) {
        List<String> list = loadHistoryItems(controlId);
        // Copied so it can be added to; empty in case the prefs hold no history for this control.
        list = list == null ? new ArrayList<String>() : new ArrayList<>(list);
        if (!list.contains(value) && StringUtils.isNotBlank(value)) {
            // Inserted at the front; with 30 entries already stored the new list holds 31, and
            // saveInputHistory drops the oldest.
            list.add(0, value);
            saveInputHistory(controlId, list);
        }
    }

    public static void setInputHistory(final String controlId, final HasInputHistory control) {
        List<String> list = loadHistoryItems(controlId);

        // The control must also be a View, since its context is taken from that cast.
        final InputHistoryItemAdapter historyAdapter = new InputHistoryItemAdapter(((View) control).getContext(), list);
        historyAdapter.setOnRemoveItemListener(new InputHistoryItemAdapter.onRemoveItemListener() {
            @Override
            public void itemRemoved(InputHistoryItemAdapter adapter, int removedFormPos) {
                control.removeHistoryItem(removedFormPos);
                historyAdapter.notifyDataSetChanged();
                // The adapter's full, unfiltered list is saved, so removing an entry while a
                // filter is active keeps the entries hidden by the filter.
                saveInputHistory(controlId, adapter.getNonFilteredItems());
            }
        });
        control.setHistoryAdapter(historyAdapter);
    }

    private static List<String> loadHistoryItems(String controlId) {
        List<String> list;
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule == null) {
            list = new ArrayList<>();
        } else {
            list = appModule.getAppPrefsProvider().getAppPrefs().getHistoryForControl(controlId);
        }
        return list;
    }

    private static void saveInputHistory(String controlId, List<String> list) {
        // keep only the first 30 items
        list = list.subList(0, Math.min(list.size(), 30));
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule == null) {
            // not initialized yet
            return;
        }
        appModule.getAppPrefsProvider().getAppPrefs().setHistoryForControl(controlId, list);
    }
}
