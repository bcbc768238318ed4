package gr.ixnonia.android.brevetgps;

public final class R {
    private R() {}

    public static final class array {
        public static final int location_methods = 0x7f030000;
        public static final int location_methods_value = 0x7f030001;

        private array() {}
    }

    public static final class color {
        public static final int black = 0x7f060021;
        public static final int gray = 0x7f060067;
        public static final int green_darker = 0x7f060068;
        public static final int green_darkest = 0x7f060069;
        public static final int green_light = 0x7f06006a;
        public static final int purple_200 = 0x7f06025e;
        public static final int purple_500 = 0x7f06025f;
        public static final int purple_700 = 0x7f060260;
        public static final int teal_200 = 0x7f06026d;
        public static final int teal_700 = 0x7f06026e;
        public static final int white = 0x7f060271;

        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070051;
        public static final int activity_vertical_margin = 0x7f070052;

        private dimen() {}
    }

    public static final class drawable {
        public static final int border_bottom = 0x7f080073;
        public static final int ic_check_icon = 0x7f080097;
        public static final int ic_launcher_background = 0x7f08009a;

        private drawable() {}
    }

    public static final class id {
        public static final int bt_check = 0x7f090064;
        public static final int bt_open_map = 0x7f090065;
        public static final int bt_update_now = 0x7f090066;
        public static final int checkImage = 0x7f090074;
        public static final int et_registrationId = 0x7f0900b8;
        public static final int eventTitle = 0x7f0900b9;
        public static final int listView = 0x7f0900f9;
        public static final int main_menu_events = 0x7f0900fb;
        public static final int main_menu_logs = 0x7f0900fc;
        public static final int main_menu_options = 0x7f0900fd;
        public static final int main_menu_start = 0x7f0900fe;
        public static final int main_menu_stop = 0x7f0900ff;
        public static final int pRegistrationId = 0x7f090151;
        public static final int textView = 0x7f0901c4;
        public static final int tv_message = 0x7f0901de;
        public static final int tv_participates = 0x7f0901df;
        public static final int tv_registrationMessage = 0x7f0901e0;
        public static final int tv_registrationName = 0x7f0901e1;
        public static final int tv_sampleInterval = 0x7f0901e2;
        public static final int tv_serviceStatus = 0x7f0901e3;
        public static final int tv_username = 0x7f0901e4;
        public static final int tv_version = 0x7f0901e5;

        private id() {}
    }

    public static final class layout {
        public static final int activity_event_list = 0x7f0c001c;
        public static final int activity_logs = 0x7f0c001d;
        public static final int activity_main = 0x7f0c001e;
        public static final int activity_register = 0x7f0c001f;
        public static final int event_list_item = 0x7f0c0030;

        private layout() {}
    }

    public static final class menu {
        public static final int menu_main = 0x7f0e0000;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_foreground = 0x7f0f0001;
        public static final int ic_launcher_foreground_big = 0x7f0f0002;
        public static final int ic_launcher_round = 0x7f0f0003;

        private mipmap() {}
    }

    public static final class string {
        public static final int active_event_list_heading = 0x7f11001b;
        public static final int app_name = 0x7f11001d;
        public static final int bt_open_map = 0x7f110025;
        public static final int bt_update_now = 0x7f110026;
        public static final int bt_update_now_searching = 0x7f110027;
        public static final int button_check = 0x7f110028;
        public static final int button_upload = 0x7f110029;
        public static final int button_upload_busy = 0x7f11002a;
        public static final int confirmation_leave_format = 0x7f110041;
        public static final int confirmation_leave_title = 0x7f110042;
        public static final int confirmation_participate_format = 0x7f110043;
        public static final int confirmation_participate_title = 0x7f110044;
        public static final int done = 0x7f110046;
        public static final int empty_string = 0x7f110047;
        public static final int error_unkown_method_of_getting_location = 0x7f11004a;
        public static final int literal_minute = 0x7f110052;
        public static final int literal_minutes = 0x7f110053;
        public static final int main_menu_events = 0x7f11005f;
        public static final int main_menu_logs = 0x7f110060;
        public static final int main_menu_options = 0x7f110061;
        public static final int main_menu_start = 0x7f110062;
        public static final int main_menu_stop = 0x7f110063;
        public static final int notification_last_fix_format = 0x7f1100b1;
        public static final int notification_last_upload_format = 0x7f1100b2;
        public static final int notification_pending_upload = 0x7f1100b3;
        public static final int notification_pending_upload_since_format = 0x7f1100b4;
        public static final int notification_started = 0x7f1100b5;
        public static final int notification_title = 0x7f1100b6;
        public static final int preference_default_password_summary = 0x7f1100bd;
        public static final int preference_default_username_summary = 0x7f1100be;
        public static final int preference_frequency_format = 0x7f1100bf;
        public static final int preference_frequency_heading = 0x7f1100c0;
        public static final int preference_frequency_interval_error = 0x7f1100c1;
        public static final int preference_frequency_interval_min = 0x7f1100c2;
        public static final int preference_frequency_title = 0x7f1100c3;
        public static final int preference_location_method_alarm_description = 0x7f1100c4;
        public static final int preference_location_method_alarm_listener_description = 0x7f1100c5;
        public static final int preference_location_method_alarm_listener_value = 0x7f1100c6;
        public static final int preference_location_method_alarm_value = 0x7f1100c7;
        public static final int preference_location_method_fuse_description = 0x7f1100c8;
        public static final int preference_location_method_fuse_value = 0x7f1100c9;
        public static final int preference_location_method_heading = 0x7f1100ca;
        public static final int preference_location_method_title = 0x7f1100cb;
        public static final int preference_password_title = 0x7f1100cc;
        public static final int preference_registration_key = 0x7f1100cd;
        public static final int preference_registration_summary = 0x7f1100ce;
        public static final int preference_registration_title = 0x7f1100cf;
        public static final int preference_username_heading = 0x7f1100d0;
        public static final int preference_username_title = 0x7f1100d1;
        public static final int register_anyway = 0x7f1100d2;
        public static final int register_dialoge_title = 0x7f1100d3;
        public static final int register_message = 0x7f1100d4;
        public static final int register_missing_registration_id_message = 0x7f1100d5;
        public static final int register_skip_button = 0x7f1100d6;
        public static final int register_skip_message = 0x7f1100d7;
        public static final int registration_ask_message = 0x7f1100d8;
        public static final int registration_duplicate_message = 0x7f1100d9;
        public static final int registration_number = 0x7f1100da;
        public static final int registration_number_code = 0x7f1100db;
        public static final int statusOff = 0x7f1100dd;
        public static final int statusOn = 0x7f1100de;
        public static final int warning_username_password_empty = 0x7f1100e3;
        public static final int yes_this_is_me = 0x7f1100e4;

        private string() {}
    }

    public static final class style {
        public static final int Theme_BrevetGPS = 0x7f12021a;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f140000;
        public static final int data_extraction_rules = 0x7f140001;
        public static final int network_security_config = 0x7f140002;
        public static final int preferences = 0x7f140003;

        private xml() {}
    }
}
