package com.daldetia.gsmmodememulator;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int hasKitKat = 2130968580;
        public static int preKitKat = 2130968581;

        private bool() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099726;
        public static int activity_vertical_margin = 2131099727;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131165279;
        public static int ic_launcher1 = 2131165280;
        public static int ic_launcher2 = 2131165281;
        public static int modem = 2131165282;
        public static int stat_notify_sms = 2131165296;

        private drawable() {
        }
    }

    public static final class id {
        public static int activity_compose_sms = 2131230779;
        public static int compose_sms_textview = 2131230800;
        public static int fragment_compose_sms = 2131230818;
        public static int fragment_main = 2131230820;
        public static int layout_bottom = 2131230834;
        public static int linearLayout1 = 2131230838;
        public static int main_emulator_name_textview = 2131230843;
        public static int main_statistics_received_textview = 2131230844;
        public static int main_statistics_sent_textview = 2131230845;
        public static int main_statistics_stored_textview = 2131230846;
        public static int main_status_client_connected_textview = 2131230847;
        public static int main_status_server_ip_textview = 2131230848;
        public static int main_status_server_port_textview = 2131230849;
        public static int menu_clear_statistics = 2131230851;
        public static int menu_settings = 2131230852;
        public static int tableRow1 = 2131230913;
        public static int tableRow11 = 2131230914;
        public static int tableRow12 = 2131230915;
        public static int tableRow3 = 2131230916;
        public static int tableRow4 = 2131230917;
        public static int tableRow5 = 2131230918;
        public static int tableRow6 = 2131230919;
        public static int tableRow7 = 2131230920;
        public static int tableRow8 = 2131230921;
        public static int tableRow9 = 2131230922;
        public static int textView1 = 2131230940;
        public static int textView10 = 2131230941;
        public static int textView11 = 2131230942;
        public static int textView15 = 2131230943;
        public static int textView2 = 2131230944;
        public static int textView4 = 2131230945;
        public static int textView5 = 2131230946;
        public static int textView6 = 2131230947;
        public static int textView7 = 2131230948;
        public static int textView8 = 2131230949;
        public static int textView9 = 2131230950;
        public static int togglebutton1 = 2131230955;
        public static int togglelayout = 2131230956;

        private id() {
        }
    }

    public static final class integer {
        public static int ipserver_notification_id = 2131296260;
        public static int pref_default_ip_server_port = 2131296261;
        public static int pref_default_sms_per_minute_limit = 2131296262;
        public static int received_notification_id = 2131296265;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_compose_sms = 2131427356;
        public static int activity_main = 2131427357;
        public static int fragment_compose_sms = 2131427360;
        public static int fragment_main = 2131427361;

        private layout() {
        }
    }

    public static final class menu {
        public static int main = 2131492864;

        private menu() {
        }
    }

    public static final class string {
        public static int app_name = 2131558427;
        public static int change_default_app_button = 2131558428;
        public static int compose_sms_alert = 2131558429;
        public static int emulator_name = 2131558431;
        public static int main_connection_settings_header = 2131558433;
        public static int main_empty = 2131558434;
        public static int main_emulator_status_header = 2131558435;
        public static int main_statistics_header = 2131558436;
        public static int main_statistics_received_label = 2131558437;
        public static int main_statistics_sent_label = 2131558438;
        public static int main_statistics_stored_received_label = 2131558439;
        public static int main_status_client_label = 2131558440;
        public static int main_status_emulator_name = 2131558441;
        public static int main_status_label = 2131558442;
        public static int main_status_no_wifi = 2131558443;
        public static int main_status_off = 2131558444;
        public static int main_status_running = 2131558445;
        public static int main_status_server_address_label = 2131558446;
        public static int main_status_server_port_label = 2131558447;
        public static int main_status_sms_senders_label = 2131558448;
        public static int main_website = 2131558449;
        public static int menu_clear_statistics = 2131558450;
        public static int menu_remove_stored_messages = 2131558451;
        public static int menu_settings = 2131558452;
        public static int no = 2131558453;
        public static int pref_cat_about = 2131558455;
        public static int pref_cat_title_server = 2131558456;
        public static int pref_category_title_sms = 2131558457;
        public static int pref_default_about_version = 2131558458;
        public static int pref_default_about_website = 2131558459;
        public static int pref_default_emulator_name = 2131558460;
        public static int pref_default_server_port = 2131558461;
        public static int pref_default_sms_per_minute_limit = 2131558462;
        public static int pref_dialog_remove_sms_label = 2131558463;
        public static int pref_dialog_remove_sms_text = 2131558464;
        public static int pref_dialog_sms_per_minute_limit_label = 2131558465;
        public static int pref_dialog_sms_per_minute_limit_text = 2131558466;
        public static int pref_emulator_category = 2131558467;
        public static int pref_summ_default_sms_app_false = 2131558468;
        public static int pref_summ_default_sms_app_true = 2131558469;
        public static int pref_summ_enabled_on_start = 2131558470;
        public static int pref_summ_hide_received_sms = 2131558471;
        public static int pref_summ_remove_sms = 2131558472;
        public static int pref_summ_sms_per_minute_limit = 2131558473;
        public static int pref_summ_start_after_boot = 2131558474;
        public static int pref_summ_store_received_sms = 2131558475;
        public static int pref_summary_about_version = 2131558476;
        public static int pref_summary_about_website = 2131558477;
        public static int pref_summary_about_website_uri = 2131558478;
        public static int pref_title_default_sms_app_false = 2131558479;
        public static int pref_title_default_sms_app_true = 2131558480;
        public static int pref_title_emulator_name = 2131558481;
        public static int pref_title_enabled_on_start = 2131558482;
        public static int pref_title_hide_received_sms = 2131558483;
        public static int pref_title_remove_sms = 2131558484;
        public static int pref_title_server_port = 2131558485;
        public static int pref_title_sms_per_minute_limit = 2131558486;
        public static int pref_title_start_after_boot = 2131558487;
        public static int pref_title_store_received_sms = 2131558488;
        public static int settings_title = 2131558491;
        public static int yes = 2131558496;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131623941;
        public static int AppTheme = 2131623942;

        private style() {
        }
    }

    public static final class xml {
        public static int preferences_about = 2131755008;
        public static int preferences_emulator = 2131755009;
        public static int preferences_server = 2131755010;
        public static int preferences_sms = 2131755011;
        public static int preferences_sms_default = 2131755012;

        private xml() {
        }
    }
}
