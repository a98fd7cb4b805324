package com.solrafen.norranex.speechtotext;

public final class R {

    public static final class id {

        public static final int recognition_view = 2131296765;
        public static final int speech_stop = 2131296910;
        public static final int speech_title = 2131296911;
    }

    public static final class layout {

        public static final int speech_to_text_picker = 2131493073;
    }
}
