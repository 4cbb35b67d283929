package eu.solridor.vpn;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131034133;
        public static int ic_launcher_foreground = 2131034134;
        public static int ic_mark = 2131034135;
        public static int ic_stat_vpn = 2131034139;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296258;
        public static int vpn_connecting = 2131296277;
        public static int vpn_disconnect = 2131296278;
        public static int vpn_notification_failed = 2131296279;
        public static int vpn_notification_title = 2131296280;
        public static int vpn_tunnel_running = 2131296281;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int network_security_config = 2131492865;

        private xml() {}
    }
}
