/*
 * Hands out rising notification ids from a counter in private shared preferences, wrapping back to
 * the first id before int overflow.
 */
package com.solrafen.norranex.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives each stacked notification its own id, kept across launches so a new notification does not
 * replace an older one. Ids start above the fixed ones (100 service, 101 offline submit).
 */
class NotificationIdGenerator {

    private static final String PREFERENCES = "notification_ids";
    private static final String LAST_ID = "lastId";
    private static final int FIRST_ID = 1000;

    /**
     * Synchronized, so two callers in the process cannot read the same counter and get the same
     * id.
     */
    static synchronized int nextID(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A missing counter reads as 999, so the first id is 1000; each later call adds one.
        int id = preferences.getInt(LAST_ID, FIRST_ID - 1) + 1;
        // At Integer.MAX_VALUE the counter restarts at 1000 instead of overflowing.
        if (id == Integer.MAX_VALUE) {
            id = FIRST_ID;
        }
        preferences.edit().putInt(LAST_ID, id).apply();
        return id;
    }
}
