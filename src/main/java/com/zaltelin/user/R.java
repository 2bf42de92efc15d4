package com.zaltelin.user;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_navy = 2131034145;
        public static int ic_launcher_background = 2131034184;

        private color() {}
    }

    public static final class drawable {
        public static int bg_perm_button = 2131165264;
        public static int bg_perm_button_outline = 2131165265;
        public static int bg_perm_card = 2131165266;
        public static int bg_perm_icon = 2131165267;
        public static int bg_pill_gray = 2131165268;
        public static int bg_pill_navy = 2131165269;
        public static int bg_pill_orange = 2131165270;
        public static int ic_launcher_background = 2131165308;
        public static int ic_launcher_foreground = 2131165309;
        public static int ic_stat_bosang = 2131165310;
        public static int splash = 2131165326;
        public static int splash_logo = 2131165327;

        private drawable() {}
    }

    public static final class id {
        public static int exit_cancel = 2131230816;
        public static int exit_ok = 2131230817;
        public static int notif_btn = 2131230848;
        public static int notif_line1 = 2131230849;
        public static int notif_line2 = 2131230850;
        public static int notif_steps = 2131230851;
        public static int notif_unit = 2131230852;
        public static int perm_button = 2131230859;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_exit = 2131427361;
        public static int dialog_permissions = 2131427362;
        public static int notif_steps = 2131427366;
        public static int notif_steps_big = 2131427367;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int gcm_defaultSenderId = 2131623996;
        public static int google_api_key = 2131623997;
        public static int google_app_id = 2131623998;
        public static int google_crash_reporting_api_key = 2131623999;
        public static int google_storage_bucket = 2131624000;
        public static int package_name = 2131624002;
        public static int project_id = 2131624003;
        public static int title_activity_main = 2131624006;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }
}
