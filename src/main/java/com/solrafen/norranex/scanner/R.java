package com.solrafen.norranex.scanner;

public final class R {
    public static final class string {
        public static final int msg_bulk_mode_scanned;

        static {
            msg_bulk_mode_scanned = 2131755524;
        }
    }
}
