package com.branevia.itcnetmax;

public final class R {

    public static final class color {
        public static int Main_Color = 2131034112;
        public static int black = 2131034146;
        public static int purple_200 = 2131034884;
        public static int purple_500 = 2131034885;
        public static int purple_700 = 2131034886;
        public static int teal_200 = 2131034899;
        public static int teal_700 = 2131034900;
        public static int white = 2131034905;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_ble = 2131165305;
        public static int bg_blue_blur = 2131165306;
        public static int bg_error = 2131165307;
        public static int bg_icons = 2131165308;
        public static int bottom_sheet_bg = 2131165309;
        public static int connect_btn = 2131165337;
        public static int connecting_btn = 2131165338;
        public static int days_remain = 2131165339;
        public static int dialog_background = 2131165345;
        public static int diconnect_btn = 2131165346;
        public static int english = 2131165347;
        public static int get_test_account_btn = 2131165348;
        public static int ic_account = 2131165351;
        public static int ic_bot = 2131165353;
        public static int ic_close = 2131165362;
        public static int ic_connect_to_server = 2131165363;
        public static int ic_customer_support = 2131165364;
        public static int ic_general_support = 2131165365;
        public static int ic_info = 2131165366;
        public static int ic_launcher_background = 2131165368;
        public static int ic_limit = 2131165369;
        public static int ic_logout = 2131165370;
        public static int ic_new_account = 2131165378;
        public static int ic_placeholder_flag = 2131165379;
        public static int ic_recharge = 2131165380;
        public static int ic_support = 2131165382;
        public static int ic_team_support = 2131165383;
        public static int is_for_game = 2131165385;
        public static int loading = 2131165386;
        public static int login_field = 2131165387;
        public static int logo = 2131165388;
        public static int menu_button = 2131165410;
        public static int notification = 2131165449;
        public static int notify_is_on = 2131165462;
        public static int password_svgrepo_com = 2131165464;
        public static int persian = 2131165465;
        public static int select_server = 2131165466;
        public static int select_server_btn = 2131165467;
        public static int signin_btn = 2131165468;
        public static int user_svgrepo_com = 2131165472;

        private drawable() {
        }
    }

    public static final class id {
        public static int Logo_side = 2131230725;
        public static int acc_bot = 2131230735;
        public static int acc_change_language = 2131230736;
        public static int acc_channel = 2131230737;
        public static int acc_id = 2131230738;
        public static int acc_limit = 2131230739;
        public static int acc_logout = 2131230740;
        public static int acc_recharge = 2131230741;
        public static int acc_support = 2131230742;
        public static int acc_username = 2131230743;
        public static int bg_icons = 2131230825;
        public static int btnEnglish = 2131230832;
        public static int btnPersian = 2131230833;
        public static int btn_close = 2131230834;
        public static int btn_show_dialog = 2131230835;
        public static int btn_signin = 2131230836;
        public static int btn_test_account = 2131230837;
        public static int choose_lang = 2131230853;
        public static int choose_server = 2131230854;
        public static int connect_button = 2131230866;
        public static int connect_world = 2131230867;
        public static int connected_Time = 2131230868;
        public static int connected_str = 2131230869;
        public static int connection_btn = 2131230870;
        public static int connection_info = 2131230871;
        public static int customer_support_layout = 2131230886;
        public static int customer_text = 2131230887;
        public static int errorMessage = 2131230932;
        public static int game_icon = 2131230954;
        public static int general_layout = 2131230955;
        public static int general_text = 2131230956;
        public static int getting_new_account = 2131230957;
        public static int info_text = 2131230986;
        public static int item_server = 2131230992;
        public static int language_text = 2131230997;
        public static int loadingGif = 2131231008;
        public static int main_layout = 2131231010;
        public static int menu_button = 2131231036;
        public static int number_of_accounts = 2131231089;
        public static int password = 2131231116;
        public static int remaining_days = 2131231132;
        public static int server_flag = 2131231164;
        public static int server_id = 2131231165;
        public static int server_list_recycler = 2131231166;
        public static int server_name = 2131231167;
        public static int support_text = 2131231206;
        public static int title = 2131231238;
        public static int top_side = 2131231244;
        public static int topside = 2131231245;
        public static int txt_date_time = 2131231258;
        public static int txt_device_id = 2131231259;
        public static int txt_enter_info = 2131231260;
        public static int txt_message = 2131231261;
        public static int txt_test_limit = 2131231262;
        public static int username = 2131231268;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_expire = 2131427356;
        public static int activity_intro = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int bottom_sheet_menu = 2131427360;
        public static int bottom_sheet_server_list = 2131427361;
        public static int dialog_notification = 2131427378;
        public static int item_server = 2131427381;

        private layout() {
        }
    }

    public static final class string {
        public static int Limited_zero_accounts = 2131689472;
        public static int NO_AVAILABLE_SERVERS_FOUND = 2131689473;
        public static int Unknown = 2131689474;
        public static int account_expired = 2131689502;
        public static int accounts = 2131689503;
        public static int app_name = 2131689505;
        public static int bot = 2131689507;
        public static int change_language = 2131689521;
        public static int channel = 2131689522;
        public static int choose_server = 2131689526;
        public static int choose_your_language = 2131689527;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689531;
        public static int connect_to_the_world = 2131689550;
        public static int connected_str = 2131689551;
        public static int connection_btn = 2131689552;
        public static int customer = 2131689553;
        public static int days_remaining = 2131689554;
        public static int enter_username_password = 2131689558;
        public static int enter_your_info = 2131689559;
        public static int err_connection = 2131689560;
        public static int error_fetching_test_account = 2131689562;
        public static int gcm_defaultSenderId = 2131689568;
        public static int general = 2131689569;
        public static int get_new_account = 2131689570;
        public static int get_test_account = 2131689571;
        public static int google_api_key = 2131689572;
        public static int google_app_id = 2131689573;
        public static int google_crash_reporting_api_key = 2131689574;
        public static int google_storage_bucket = 2131689575;
        public static int hours_remaining = 2131689577;
        public static int info = 2131689581;
        public static int invalid_username_password = 2131689582;
        public static int limited = 2131689584;
        public static int loading_txt = 2131689585;
        public static int login = 2131689586;
        public static int logout = 2131689587;
        public static int minute_remaining = 2131689682;
        public static int no_serversfound = 2131689746;
        public static int password = 2131689750;
        public static int password_ = 2131689751;
        public static int project_id = 2131689757;
        public static int recharge = 2131689760;
        public static int second_remaining = 2131689765;
        public static int select_your_server = 2131689766;
        public static int signin = 2131689770;
        public static int support = 2131689772;
        public static int test_account_limited_for_6_hour_per_week = 2131689776;
        public static int todo = 2131689777;
        public static int username = 2131689780;
        public static int username_ = 2131689781;
        public static int username_start_with_itc = 2131689782;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ITC = 2131755562;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}
