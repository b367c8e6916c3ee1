package io.github.evbetix.hdrezka;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int about_close = 2131689499;
        public static int about_login_no = 2131689500;
        public static int about_login_yes = 2131689501;
        public static int about_rules_builtin = 2131689502;
        public static int about_rules_remote = 2131689503;
        public static int about_text = 2131689504;
        public static int about_title = 2131689505;
        public static int app_name = 2131689507;
        public static int error_load_failed = 2131689528;
        public static int exit_hint = 2131689529;
        public static int mirror_current = 2131689586;
        public static int mirror_switch = 2131689587;
        public static int mirror_switch_title = 2131689588;
        public static int mirror_switch_warning = 2131689589;
        public static int mirrors_choose = 2131689590;
        public static int mirrors_title = 2131689591;
        public static int resume_continue = 2131689659;
        public static int resume_later = 2131689660;
        public static int resume_message = 2131689661;
        public static int resume_title = 2131689662;
        public static int retry = 2131689663;
        public static int settings_autoplay = 2131689668;
        public static int settings_choice_autoplay = 2131689669;
        public static int settings_choice_mirror = 2131689670;
        public static int settings_choice_rewind = 2131689671;
        public static int settings_choice_seek = 2131689672;
        public static int settings_choice_subtitles = 2131689673;
        public static int settings_close = 2131689674;
        public static int settings_mirror_ask = 2131689675;
        public static int settings_mirror_auto = 2131689676;
        public static int settings_mirror_mode = 2131689677;
        public static int settings_off = 2131689678;
        public static int settings_on = 2131689679;
        public static int settings_resume_rewind = 2131689680;
        public static int settings_seek_step = 2131689681;
        public static int settings_subtitle_scale = 2131689682;
        public static int settings_title = 2131689683;
        public static int settings_value_percent = 2131689684;
        public static int settings_value_seconds = 2131689685;
        public static int menu_about = 2131689574;
        public static int menu_back = 2131689575;
        public static int menu_close = 2131689576;
        public static int menu_exit = 2131689577;
        public static int menu_home = 2131689578;
        public static int menu_mirror = 2131689579;
        public static int menu_open = 2131689580;
        public static int menu_refresh = 2131689581;
        public static int menu_resume = 2131689582;
        public static int menu_search = 2131689583;
        public static int menu_settings = 2131689584;
        public static int menu_version = 2131689585;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131034856;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 2131165306;
        public static int bg_drawer = 2131165307;
        public static int bg_drawer_item = 2131165308;
        public static int bg_menu_button = 2131165309;
        public static int ic_close = 2131165332;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int ic_menu = 2131165339;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int root = 2131231104;
        public static int web_view = 2131231232;
        public static int menu_button = 2131231005;
        public static int error_view = 2131230916;
        public static int error_text = 2131230915;
        public static int error_mirrors = 2131230913;
        public static int error_retry = 2131230914;
        public static int fullscreen_container = 2131230936;
        public static int drawer_scrim = 2131230894;
        public static int drawer_panel = 2131230891;
        public static int drawer_title = 2131230897;
        public static int drawer_version = 2131230898;
        public static int drawer_back = 2131230886;
        public static int drawer_home = 2131230888;
        public static int drawer_refresh = 2131230892;
        public static int drawer_mirror = 2131230890;
        public static int drawer_settings = 2131230896;
        public static int drawer_about = 2131230885;
        public static int drawer_search = 2131230895;
        public static int drawer_resume = 2131230893;
        public static int drawer_layer = 2131230889;
        public static int drawer_exit = 2131230887;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }

    public static final class style {
        private style() {}
        public static int Theme_HDrezka = 2131755561;
        public static int Base_Theme_HDrezka = 2131755097;
        public static int DrawerItem = 2131755299;
    }
}
