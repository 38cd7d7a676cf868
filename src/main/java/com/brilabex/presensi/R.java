package com.brilabex.presensi;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int primary = 2131034862;
        public static int primary_dark = 2131034863;
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int white = 2131034886;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_brilabex_logo = 2131165327;
        public static int ic_notification = 2131165337;
        public static int ic_launcher_background = 2131165329;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int webView = 2131231169;
        public static int progressBar = 2131231041;
        public static int layoutError = 2131230926;
        public static int tvErrorMessage = 2131231156;
        public static int btnRetry = 2131230809;
        public static int btnChangeServer = 2131230808;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int server_url_prompt = 2131755174;
        public static int channel_alarm_name = 2131755052;
        public static int channel_alarm_desc = 2131755051;
    }

    public static final class raw {
        private raw() {}
        public static int jokowi_masuk = 2131689473;
        public static int jokowi_pulang = 2131689474;
        public static int jokowi_siap_pulang = 2131689475;
        public static int alarm_siren = 2131689472;
    }

    public static final class style {
        private style() {}
        public static int Theme_BrilabexPresensi = 2131821095;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131951616;
    }
}
