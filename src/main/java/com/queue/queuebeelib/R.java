package com.queue.queuebeelib;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int firebase_lockup_400 = 2131165354;
        public static final int ic_stat_ic_notification = 2131165404;
        public static final int logo_alert = 2131165417;
        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 2131820575;
        public static final int default_web_client_id = 2131820616;
        public static final int firebase_database_url = 2131820629;
        public static final int gcm_defaultSenderId = 2131820630;
        public static final int google_api_key = 2131820631;
        public static final int google_app_id = 2131820632;
        public static final int google_crash_reporting_api_key = 2131820633;
        public static final int google_storage_bucket = 2131820635;
        public static final int project_id = 2131820758;
        private string() {}
    }
}
