/*
 * Buffers user actions on configured controls as pipe-separated log lines and hands them to a
 * background send service in batches. A caller reports an action with a control id. The control's
 * title, or else its name, and its type are looked up in the app config and stamped with the
 * current UTC time. All buffer access runs through static synchronized methods, which share one
 * class-wide lock.
 */
package com.solrafen.norranex.common;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.service.UserActivitySenderService;
import com.solrafen.norranex.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class UserActivitySender {

    private static LinkedList<String> actions = new LinkedList<String>();


    public static void sendActivity(String action, String controlId) {
        try {
            Control control = NorranexApplication.getConfig().getControlById(controlId);
            String controlName = "";
            if (StringUtils.isNotBlank(control.getTitle()))
                controlName = control.getTitle();
            else if (StringUtils.isNotBlank(control.getName()))
                controlName= control.getName();
            String controlType = control.getControlTypeConfig();
            addAction(action, controlType, controlName);
        } catch (Exception e) {
            // Any failure during lookup or formatting is logged and that action is dropped.
            Timber.e(e, "cannot send info");
        }
    }

    private synchronized static void addAction(String action, String controlType, String controlName) {
        String dateStr = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime());
        action = action + "|" + dateStr + "|" + "controlType:" + controlType + "|controlName:" + controlName;
        addAction(action);
    }

    private synchronized static void addAction(String action) {
        Timber.i(action);
        actions.add(action);
        // Ten buffered lines trigger a flush. postActions takes the same class lock again, which
        // works because Java monitors are reentrant.
        if (actions.size() >= 10) {
            postActions();
        }
    }

    public synchronized static void postActions() {
        try {
            if (!actions.isEmpty()) {
                UserActivitySenderService.startActionSendActivity(NorranexApplication.getInstance(), actions);
                actions.clear();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
