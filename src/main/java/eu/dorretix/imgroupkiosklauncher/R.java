package eu.dorretix.imgroupkiosklauncher;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;
        public static int kiosk_background = 2130837509;
        public static int kiosk_gold = 2130837510;
        public static int kiosk_surface = 2130837511;
        public static int purple_200 = 2130837514;
        public static int purple_500 = 2130837515;
        public static int purple_700 = 2130837516;
        public static int teal_200 = 2130837517;
        public static int teal_700 = 2130837518;
        public static int white = 2130837521;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int ic_visibility = 2130968585;
        public static int ic_visibility_off = 2130968586;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class raw {
        private raw() {}

        public static int splash_video = 2131296256;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
        public static int back_press_open_settings = 2131361794;
        public static int back_press_start_page_loaded = 2131361795;
        public static int back_press_until_settings = 2131361796;
        public static int back_press_until_start_and_settings = 2131361797;
        public static int device_admin_description = 2131361809;
        public static int kiosk_status_battery_charging = 2131361813;
        public static int kiosk_status_battery_not_charging = 2131361814;
        public static int kiosk_status_battery_percent = 2131361815;
        public static int kiosk_status_ethernet_connected = 2131361816;
        public static int kiosk_status_wifi_connected = 2131361817;
        public static int launcher_prompt_message = 2131361818;
        public static int launcher_prompt_no = 2131361819;
        public static int launcher_prompt_title = 2131361820;
        public static int launcher_prompt_yes = 2131361821;
        public static int launcher_settings_open_error = 2131361822;
        public static int offline_no_network_message = 2131361881;
        public static int offline_retry_message = 2131361882;
        public static int offline_title = 2131361883;
        public static int offline_url_unreachable_message = 2131361884;
        public static int offline_wifi_settings_button = 2131361885;
        public static int onvif_camera_permission_missing = 2131361886;
        public static int onvif_notification_camera_active = 2131361887;
        public static int onvif_notification_camera_screen_active = 2131361888;
        public static int onvif_notification_channel_name = 2131361889;
        public static int onvif_notification_screen_active = 2131361890;
        public static int onvif_notification_title = 2131361891;
        public static int onvif_screen_permission_missing = 2131361892;
        public static int onvif_screen_reactivate_button = 2131361893;
        public static int onvif_screen_reactivate_message = 2131361894;
        public static int onvif_screen_reactivate_title = 2131361895;
        public static int onvif_server_start_error = 2131361896;
        public static int provisioning_apk_checking = 2131361897;
        public static int provisioning_apk_download_progress = 2131361898;
        public static int provisioning_apk_download_url = 2131361899;
        public static int provisioning_apk_url_label = 2131361900;
        public static int provisioning_auto_checksum_error = 2131361901;
        public static int provisioning_dialog_already_device_owner = 2131361902;
        public static int provisioning_dialog_close = 2131361903;
        public static int provisioning_dialog_message = 2131361904;
        public static int provisioning_dialog_title = 2131361905;
        public static int provisioning_generate_button = 2131361906;
        public static int provisioning_input_error = 2131361907;
        public static int provisioning_qr_content_description = 2131361908;
        public static int provisioning_qr_placeholder_symbol = 2131361909;
        public static int provisioning_qr_placeholder_text = 2131361910;
        public static int provisioning_status_incomplete = 2131361911;
        public static int provisioning_status_ready = 2131361912;
        public static int provisioning_url_error = 2131361913;
        public static int provisioning_wifi_error = 2131361914;
        public static int provisioning_wifi_hidden_label = 2131361915;
        public static int provisioning_wifi_optional_hint = 2131361916;
        public static int provisioning_wifi_password_label = 2131361917;
        public static int provisioning_wifi_section_title = 2131361918;
        public static int provisioning_wifi_security_label = 2131361919;
        public static int provisioning_wifi_security_open = 2131361920;
        public static int provisioning_wifi_security_wpa = 2131361921;
        public static int provisioning_wifi_ssid_label = 2131361922;
        public static int reboot_cancel_button = 2131361925;
        public static int reboot_confirm_button = 2131361926;
        public static int reboot_dialog_message = 2131361927;
        public static int reboot_dialog_title = 2131361928;
        public static int reboot_failed = 2131361929;
        public static int security_surveillance_back_button = 2131361930;
        public static int security_surveillance_title = 2131361931;
        public static int settings_check_update_button = 2131361933;
        public static int settings_checking_update_button = 2131361934;
        public static int settings_kiosk_activate_button = 2131361935;
        public static int settings_kiosk_device_owner_missing_button = 2131361936;
        public static int settings_kiosk_exit_button = 2131361937;
        public static int settings_kiosk_exit_dialog_confirm = 2131361938;
        public static int settings_kiosk_exit_dialog_title = 2131361939;
        public static int settings_launcher_already_set_button = 2131361940;
        public static int settings_network_interval_error = 2131361941;
        public static int settings_network_interval_label = 2131361942;
        public static int settings_no_cache_description = 2131361943;
        public static int settings_no_cache_label = 2131361944;
        public static int settings_onvif_camera_stream_label = 2131361945;
        public static int settings_onvif_credentials_incomplete = 2131361946;
        public static int settings_onvif_password_label = 2131361947;
        public static int settings_onvif_screen_stream_label = 2131361948;
        public static int settings_onvif_stream_url = 2131361949;
        public static int settings_onvif_stream_url_unavailable = 2131361950;
        public static int settings_onvif_username_label = 2131361951;
        public static int settings_password_dialog_cancel = 2131361952;
        public static int settings_password_dialog_confirm = 2131361953;
        public static int settings_password_dialog_error = 2131361954;
        public static int settings_password_dialog_password_label = 2131361955;
        public static int settings_password_dialog_title = 2131361956;
        public static int settings_password_hide = 2131361957;
        public static int settings_password_label = 2131361958;
        public static int settings_password_mismatch = 2131361959;
        public static int settings_password_protection_label = 2131361960;
        public static int settings_password_repeat_label = 2131361961;
        public static int settings_password_required = 2131361962;
        public static int settings_password_show = 2131361963;
        public static int settings_qr_provisioning_button = 2131361964;
        public static int settings_return_to_start_button = 2131361965;
        public static int settings_save_button = 2131361966;
        public static int settings_security_surveillance_button = 2131361967;
        public static int settings_set_launcher_button = 2131361968;
        public static int settings_start_url_label = 2131361969;
        public static int settings_title = 2131361970;
        public static int update_available_message = 2131361980;
        public static int update_available_title = 2131361981;
        public static int update_cancel_button = 2131361982;
        public static int update_check_error_message = 2131361983;
        public static int update_check_error_title = 2131361984;
        public static int update_close_button = 2131361985;
        public static int update_debug_build_rejected_message = 2131361986;
        public static int update_debug_build_rejected_title = 2131361987;
        public static int update_install_button = 2131361988;
        public static int update_install_error_message = 2131361989;
        public static int update_install_error_title = 2131361990;
        public static int update_install_failed_toast = 2131361991;
        public static int update_installing_button = 2131361992;
        public static int update_no_update_message = 2131361993;
        public static int update_no_update_title = 2131361994;
        public static int update_progress_downloading = 2131361995;
        public static int update_progress_downloading_percent = 2131361996;
        public static int update_progress_installing = 2131361997;
        public static int update_progress_preparing = 2131361998;
        public static int update_progress_title = 2131361999;
        public static int update_version_check_url = 2131362000;
        public static int webview_file_chooser_error = 2131362001;
        public static int webview_http_error = 2131362002;
        public static int webview_javascript_error = 2131362003;
        public static int webview_load_error = 2131362004;
        public static int webview_main_frame_error = 2131362005;
        public static int webview_navigation_error = 2131362006;
        public static int webview_renderer_restarted = 2131362007;
        public static int webview_ssl_error = 2131362008;
        public static int wifi_back_button = 2131362009;
        public static int wifi_cancel_button = 2131362010;
        public static int wifi_connect_button = 2131362011;
        public static int wifi_connect_failed = 2131362012;
        public static int wifi_connected_to = 2131362013;
        public static int wifi_connecting_message = 2131362014;
        public static int wifi_disabled_hint = 2131362015;
        public static int wifi_network_connected = 2131362016;
        public static int wifi_networks_heading = 2131362017;
        public static int wifi_no_networks = 2131362018;
        public static int wifi_not_connected = 2131362019;
        public static int wifi_password_dialog_title = 2131362020;
        public static int wifi_password_error = 2131362021;
        public static int wifi_password_hide = 2131362022;
        public static int wifi_password_label = 2131362023;
        public static int wifi_password_show = 2131362024;
        public static int wifi_permission_missing = 2131362025;
        public static int wifi_scan_button = 2131362026;
        public static int wifi_scanning_button = 2131362027;
        public static int wifi_security_open = 2131362028;
        public static int wifi_security_unsupported = 2131362029;
        public static int wifi_security_wpa = 2131362030;
        public static int wifi_security_wpa3 = 2131362031;
        public static int wifi_settings_title = 2131362032;
        public static int wifi_state_off = 2131362033;
        public static int wifi_state_on = 2131362034;
        public static int wifi_toggle_failed = 2131362035;
        public static int wifi_toggle_label = 2131362036;
        public static int wifi_unsupported_network = 2131362037;
    }

    public static final class style {
        private style() {}

        public static int Theme_IMGroupKioskLauncher = 2131427336;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int device_admin_receiver = 2131558402;
    }
}
