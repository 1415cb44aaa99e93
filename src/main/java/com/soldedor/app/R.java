package com.soldedor.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int midasWebView = 0x7f0800ba;
        public static int callTitle = 0x7f080060;
        public static int acceptButton = 0x7f08000b;
        public static int rejectButton = 0x7f0800da;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001d;
        public static int activity_call = 0x7f0b001c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001c;
        public static int incoming_call_title = 0x7f0c0027;
        public static int incoming_call_message = 0x7f0c0025;
        public static int incoming_call_accept = 0x7f0c0024;
        public static int incoming_call_reject = 0x7f0c0026;
        public static int notification_channel_name = 0x7f0c0029;
        public static int notification_channel_description = 0x7f0c0028;
        public static int persistent_notification_title = 0x7f0c002b;
        public static int persistent_notification_message = 0x7f0c002a;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0f0000;
    }
}
