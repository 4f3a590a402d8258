/*
 * Collects int constants in four static nested holder classes whose names mark the kind of item
 * each number identifies: strings, integers, view ids and layouts. Callers read them by qualified
 * name, such as Resources.IdRes.run_btn, without creating any object. Every field is static final
 * with a literal initializer, so it is a compile-time constant that the compiler copies into each
 * class that uses it. A changed value here reaches those classes only when they are recompiled.
 */
package com.pririvia;

/**
 * Marked final so it cannot be subclassed; it keeps no state of its own and serves only as the
 * enclosing name for the holders.
 */
public final class Resources {

    /**
     * Holds string identifiers. Because each field is a constant expression it may serve as a case
     * label in a switch, but two fields with equal values used as labels in one switch would not
     * compile, so a new entry should not reuse an existing number.
     */
    public static final class StringRes {

        public static final int root_path = 2131165725;

        public static final int fake_recorder_started = 2131165559;

        public static final int default_domain = 2131165511;
        public static final int default_domain_testing = 2131165512;
        public static final int default_prefs_name = 2131165513;

        public static final int lib_sdk_ver = 2131165628;

        /**
         * Renaming any field here breaks its callers at compile time, whereas changing only its
         * number compiles without complaint and silently changes what recompiled callers receive.
         */
        public static final int common_open_on_phone = 2131165229;
        public static final int common_android_wear_notification_needs_update_text = 2131165200;
        public static final int common_android_wear_update_text = 2131165201;
        public static final int common_android_wear_update_title = 2131165202;
        public static final int common_google_play_services_api_unavailable_text = 2131165203;
        public static final int common_google_play_services_enable_button = 2131165204;
        public static final int common_google_play_services_enable_text = 2131165205;
        public static final int common_google_play_services_enable_title = 2131165206;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131165207;
        public static final int common_google_play_services_install_button = 2131165208;
        public static final int common_google_play_services_install_text_phone = 2131165209;
        public static final int common_google_play_services_install_text_tablet = 2131165210;
        public static final int common_google_play_services_install_title = 2131165211;
        public static final int common_google_play_services_invalid_account_text = 2131165212;
        public static final int common_google_play_services_invalid_account_title = 2131165213;
        public static final int common_google_play_services_needs_enabling_title = 2131165214;
        public static final int common_google_play_services_network_error_text = 2131165215;
        public static final int common_google_play_services_network_error_title = 2131165216;
        public static final int common_google_play_services_notification_needs_update_title = 2131165217;
        public static final int common_google_play_services_notification_ticker = 2131165218;
        public static final int common_google_play_services_sign_in_failed_text = 2131165219;
        public static final int common_google_play_services_sign_in_failed_title = 2131165220;
        public static final int common_google_play_services_unknown_issue = 2131165221;
        public static final int common_google_play_services_unsupported_text = 2131165222;
        public static final int common_google_play_services_unsupported_title = 2131165223;
        public static final int common_google_play_services_update_button = 2131165224;
        public static final int common_google_play_services_update_text = 2131165225;
        public static final int common_google_play_services_update_title = 2131165226;
        public static final int common_google_play_services_updating_text = 2131165227;
        public static final int common_google_play_services_updating_title = 2131165228;
        public static final int common_signin_button_text = 2131165455;
        public static final int common_signin_button_text_long = 2131165456;
        public static final int auth_google_play_services_client_facebook_display_name = 2131165421;
        public static final int auth_google_play_services_client_google_display_name = 2131165422;


    }

    /**
     * Holds identifiers for integer values, not the values themselves: min_working_bat_level, for
     * example, is 2131558422, so arithmetic or comparisons on these fields directly would use that
     * identifier rather than any level the name suggests.
     */
    public static final class IntegerRes {

        public static final int google_play_services_version = 2131558421;
        public static final int min_working_bat_level = 2131558422;

        public static final int default_bt_stat_days = 2131558413;

        public static final int default_geo_retry_mins = 2131558416;
        public static final int default_gap_delta_mins = 2131558414;
        public static final int default_gap_valind_accuracy_meters = 2131558415;
        public static final int default_sensor_freq_hz = 2131558418;
        public static final int default_reg_retry_mins = 2131558417;

        /**
         * bicycle_max_speed and bicycle_max_speed_limit are distinct fields with distinct numbers,
         * so code must name the one it needs; the same holds for flight_speed_count and
         * flight_speed_mph below.
         */
        public static final int bicycle_trip_duration_min = 2131558411;
        public static final int bicycle_min_speed = 2131558410;
        public static final int bicycle_max_speed = 2131558408;
        public static final int bicycle_max_speed_limit = 2131558409;

        public static final int bt_scan_delta_time_min = 2131558412;

        public static final int flight_speed_count = 2131558419;
        public static final int flight_speed_mph = 2131558420;

        public static final int bat_min_usage_show = 2131558405;
        public static final int bat_usage_trip = 2131558407;
        public static final int bat_usage_bg = 2131558406;

        public static final int speed_check_ui_driven_delay = 2131558426;
    }

    /**
     * Holds identifiers for views and options. Short names such as none, normal, terrain,
     * satellite and hybrid read clearly only with the IdRes qualifier; a static import of this
     * class would bring them into scope unqualified, where they could shadow or be shadowed by
     * like-named members.
     */
    public static final class IdRes {


        public static final int root_layout = 2131493064;
        public static final int play_layout = 2131493067;
        public static final int notif_icon = 2131492958;
        public static final int notif_title = 2131492959;
        public static final int notif_text = 2131492960;

        public static final int none = 2131492866;
        public static final int adjust_width = 2131492867;
        public static final int adjust_height = 2131492868;

        public static final int normal = 2131492869;

        public static final int tools_play_file = 2131493068;
        public static final int tools_play_file_freq = 2131493069;

        public static final int terrain = 2131492871;
        public static final int satellite = 2131492870;
        public static final int hybrid = 2131492872;

        public static final int regions_list = 2131493059;
        public static final int cur_color_view = 2131493061;
        public static final int sos_color_view = 2131493063;
        public static final int end_color_view = 2131493062;

        public static final int tool_map_fragment = 2131493058;
        public static final int tool_apply_region_button = 2131493060;

        public static final int commands_list = 2131493065;
        public static final int logs_tools = 2131493070;
        public static final int run_btn = 2131493066;
    }

    /**
     * Holds layout identifiers, which name whole layouts rather than the single views that IdRes
     * entries name. Both kinds are plain int, so passing one where the other is expected still
     * compiles and the compiler cannot catch the mix-up.
     */
    public static final class LayoutRes {

        public static final int tool_map_screen = 2130903097;
        public static final int custom_notififcation = 2130903056;

        public static final int main = 2130903069;

        public static final int tools = 2130903098;
    }
}
