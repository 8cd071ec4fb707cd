package ru.syritix.app;

/** Application resources. */
public final class R {
    private R() {}
    public static final class color {
        public static int labinfo_navy = 2130837519;
        private color() {}
    }
    public static final class drawable {
        public static int labinfo_intro_poster = 2130968625;
        public static int ic_logout = 2130968612;
        public static int ic_open = 2130968615;
        public static int ic_stat_labinfo_notification = 2130968624;
        public static int ic_offer = 2130968614;
        public static int ic_filter = 2130968608;
        public static int ic_star = 2130968621;
        public static int ic_share = 2130968619;
        public static int ic_refresh = 2130968617;
        public static int ic_person = 2130968616;
        public static int ic_back = 2130968599;
        public static int ic_search = 2130968618;
        public static int offers_placeholder_cat = 2130968639;
        public static int ic_check = 2130968606;
        public static int ic_notification = 2130968613;
        public static int ic_star_filled = 2130968622;
        public static int ic_article = 2130968598;
        public static int ic_feed = 2130968607;
        public static int ic_sources = 2130968620;
        public static int ic_star_outline = 2130968623;
        public static int ic_launcher_cat_foreground = 2130968609;
        public static int ic_launcher_cat_monochrome = 2130968610;
        public static int ic_launcher_foreground = 2130968611;
        public static int feed_empty_no_publications = 2130968595;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher_round = 2131230721;
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }
    public static final class raw {
        public static int labinfo_intro = 2131296257;
        private raw() {}
    }
    public static final class string {
        public static int gcm_defaultSenderId = 2131361826;
        public static int google_app_id = 2131361828;
        public static int google_api_key = 2131361827;
        public static int google_crash_reporting_api_key = 2131361829;
        public static int project_id = 2131361901;
        public static int google_storage_bucket = 2131361830;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131427328;
        private style() {}
    }
    public static final class xml {
        public static int file_paths = 2131558400;
        private xml() {}
    }
}
