package com.mitatra.bloktalk;

public final class R {
    public static final class xml {
        public static final int accessibility_service_config = 0x7f030000;
        public static final int method = 0x7f030001;
    }

    public static final class string {
        public static final int acc_service_description = 0x7f020000;
        public static final int acc_service_name = 0x7f020001;
        public static final int app_name = 0x7f020002;
    }

    public static final class drawable {
        public static final int ic_bk_logo = 0x7f010000;
    }
}
