/*
 * Holds one public static final int identifier per named string resource. The entries start with
 * texts for Google Play services, the wallet button and the Facebook SDK, then move on to the
 * app's own labels, menus, dialogs, settings, notifications and quick-start pages. The class has
 * no methods and no mutable state, so callers only read these fields. Every field is a
 * compile-time constant, so javac copies its value into each class that uses it, and a changed
 * value reaches those classes only when they are recompiled.
 */
package com.telbetor.skitrace;

/*
 * String resource identifiers.
 */
public final class StringResourceIds
{
	/**
	 * The field's type is int, like every other field here, so it holds an identifier and not the
	 * key text. The same holds for the two Facebook app id entries below.
	 */
	public static final int GoogleMapApiV2Key = 2131230784;
	/**
	 * The bike and ski variants are declared side by side, and nothing in this class chooses
	 * between them. FacebookBikeTraceAppId is 2131230786 and FacebookSkiTraceAppId is 2131230785,
	 * so the bike entry comes first even though its value is one higher.
	 */
	public static final int FacebookBikeTraceAppId = 2131230786;
	public static final int FacebookSkiTraceAppId = 2131230785;
	/**
	 * Declaration order does not follow numeric order. From here the values mostly fall, from
	 * wallet_buy_button_place_holder at 2131230783 down to
	 * com_facebook_dialogloginactivity_ok_button at 2131230720, the lowest value in the class.
	 */
	public static final int wallet_buy_button_place_holder = 2131230783;
	public static final int common_open_on_phone = 2131230782;
	public static final int common_signin_button_text_long = 2131230781;
	public static final int common_signin_button_text = 2131230780;
	public static final int common_google_play_services_update_button = 2131230779;
	/**
	 * A title is not always declared in numeric step with its text. The unsupported title is
	 * 2131230777 and its text is 2131230778, but the unknown_issue entry that follows drops back
	 * to 2131230776.
	 */
	public static final int common_google_play_services_unsupported_title = 2131230777;
	public static final int common_google_play_services_unsupported_text = 2131230778;
	public static final int common_google_play_services_unknown_issue = 2131230776;
	public static final int common_google_play_services_invalid_account_title = 2131230774;
	public static final int common_google_play_services_invalid_account_text = 2131230775;
	public static final int common_google_play_services_network_error_title = 2131230772;
	public static final int common_google_play_services_network_error_text = 2131230773;
	/**
	 * Ids from two groups interleave here: update_title is 2131230768, android_wear_update_title
	 * 2131230769, update_text 2131230770 and android_wear_update_text 2131230771. Code that steps
	 * from a title's id to the next id to find its text would get the wrong string.
	 */
	public static final int common_google_play_services_update_title = 2131230768;
	public static final int common_google_play_services_update_text = 2131230770;
	public static final int common_android_wear_update_title = 2131230769;
	public static final int common_android_wear_update_text = 2131230771;
	public static final int common_google_play_services_enable_title = 2131230765;
	public static final int common_google_play_services_enable_text = 2131230766;
	public static final int common_google_play_services_enable_button = 2131230767;
	public static final int common_google_play_services_install_title = 2131230761;
	public static final int common_google_play_services_install_text_tablet = 2131230763;
	public static final int common_google_play_services_install_text_phone = 2131230762;
	public static final int common_google_play_services_install_button = 2131230764;
	public static final int common_google_play_services_needs_enabling_title = 2131230759;
	public static final int common_android_wear_notification_needs_update_text = 2131230758;
	public static final int common_google_play_services_notification_needs_update_title = 2131230757;
	public static final int common_google_play_services_notification_needs_installation_title = 2131230756;
	public static final int common_google_play_services_notification_ticker = 2131230755;
	/**
	 * This entry is 2131230760, just above the 2131230755 to 2131230759 run declared before it. So
	 * a group's numeric range cannot be read from its first and last declarations.
	 */
	public static final int common_google_play_services_error_notification_requested_by_msg = 2131230760;
	public static final int create_calendar_message = 2131230754;
	public static final int create_calendar_title = 2131230753;
	public static final int accept = 2131230751;
	public static final int decline = 2131230752;
	public static final int store_picture_message = 2131230750;
	public static final int store_picture_title = 2131230749;
	public static final int com_facebook_image_download_unknown_error = 2131230748;
	public static final int com_facebook_tooltip_default = 2131230747;
	public static final int com_facebook_requesterror_permissions = 2131230746;
	public static final int com_facebook_requesterror_reconnect = 2131230745;
	public static final int com_facebook_requesterror_password_changed = 2131230744;
	public static final int com_facebook_requesterror_relogin = 2131230743;
	public static final int com_facebook_requesterror_web_login = 2131230742;
	public static final int com_facebook_internet_permission_error_title = 2131230740;
	public static final int com_facebook_internet_permission_error_message = 2131230741;
	public static final int com_facebook_loading = 2131230739;
	public static final int com_facebook_nearby = 2131230738;
	public static final int com_facebook_choose_friends = 2131230737;
	public static final int com_facebook_picker_done_button_text = 2131230736;
	public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131230735;
	public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131230734;
	public static final int com_facebook_placepicker_subtitle_format = 2131230733;
	public static final int com_facebook_usersettingsfragment_not_logged_in = 2131230732;
	public static final int com_facebook_usersettingsfragment_logged_in = 2131230731;
	public static final int com_facebook_usersettingsfragment_log_in_button = 2131230730;
	public static final int com_facebook_logo_content_description = 2131230729;
	public static final int com_facebook_loginview_cancel_action = 2131230728;
	public static final int com_facebook_loginview_log_out_action = 2131230727;
	public static final int com_facebook_loginview_logged_in_using_facebook = 2131230726;
	public static final int com_facebook_loginview_logged_in_as = 2131230725;
	public static final int com_facebook_loginview_log_in_button = 2131230724;
	public static final int com_facebook_loginview_log_out_button = 2131230723;
	public static final int com_facebook_like_button_liked = 2131230722;
	public static final int com_facebook_like_button_not_liked = 2131230721;
	public static final int com_facebook_dialogloginactivity_ok_button = 2131230720;
	/**
	 * The app's own entries start here, in an order that follows neither the names nor the values.
	 * For example, altitude_label is 2131230795 while the next entry, app_name_skitrace, is
	 * 2131230787.
	 */
	public static final int altitude_label = 2131230795;
	/**
	 * Ski and bike twins appear in several places: app_name, feedback_text,
	 * free_version_expired_text2, invalid_license_text and both quick-start content pairs. This
	 * class declares both members of each pair and holds no logic to pick one.
	 */
	public static final int app_name_skitrace = 2131230787;
	public static final int app_name_biketrace = 2131230788;
	public static final int calories_label = 2131230796;
	public static final int counters_menu = 2131230798;
	public static final int distance_label = 2131230792;
	public static final int length_label = 2131230793;
	/**
	 * The two download messages are 2131230845 and 2131230846. Consecutive pairs like this are
	 * common here, but the class does not enforce them.
	 */
	public static final int download_requested = 2131230845;
	public static final int download_requested_but_offline = 2131230846;
	public static final int duration_label = 2131230803;
	public static final int endAltitude_label = 2131230832;
	public static final int error_device_not_supported_by_google_play_services = 2131230934;
	public static final int error_generic_title = 2131230933;
	public static final int error_map_package_needed_content = 2131230921;
	public static final int error_map_package_needed_title = 2131230920;
	public static final int facebook_login_required = 2131230847;
	public static final int facebook_login_required_additional = 2131230848;
	public static final int feedback_rate = 2131230914;
	public static final int feedback_report = 2131230912;
	public static final int feedback_report_subject = 2131230913;
	public static final int feedback_text_biketrace = 2131230911;
	public static final int feedback_text_skitrace = 2131230910;
	public static final int feedback_title = 2131230909;
	public static final int free_version_expired_text1 = 2131230877;
	public static final int free_version_expired_text2_biketrace = 2131230879;
	public static final int free_version_expired_text2_skitrace = 2131230878;
	public static final int free_version_expired_title = 2131230876;
	public static final int go_to_market = 2131230880;
	public static final int gps_disabled = 2131230935;
	public static final int gps_not_available = 2131230936;
	/**
	 * The license group counts down in declaration order: retry is 2131230907, the biketrace text
	 * 2131230906, the skitrace text 2131230905 and the title 2131230904.
	 */
	public static final int invalid_license_retry = 2131230907;
	public static final int invalid_license_text_biketrace = 2131230906;
	public static final int invalid_license_text_skitrace = 2131230905;
	public static final int invalid_license_title = 2131230904;
	public static final int lift_edit_resort_name = 2131230842;
	public static final int liftName_title = 2131230839;
	public static final int liftPlacesNb_label = 2131230835;
	public static final int liftType_label = 2131230837;
	public static final int lifts_menu = 2131230801;
	public static final int lift_delete_button = 2131230841;
	public static final int lift_edit_button = 2131230840;
	public static final int map_title_day = 2131230916;
	public static final int map_title_skilift = 2131230917;
	public static final int map_title_slopeExecution = 2131230918;
	public static final int map_title_trailExecution = 2131230919;
	public static final int maxSpeed_label = 2131230794;
	public static final int menu_about = 2131230932;
	public static final int menu_edit = 2131230855;
	public static final int menu_exit = 2131230958;
	public static final int menu_feedback = 2131230908;
	public static final int menu_resetCounters = 2131230861;
	/**
	 * By value, menu_settings at 2131230789 sits between the app names (2131230787 and 2131230788)
	 * and start_recording and stop_recording (2131230790 and 2131230791). It is far from
	 * menu_about, menu_edit and menu_exit, which lie between 2131230855 and 2131230958.
	 */
	public static final int menu_settings = 2131230789;
	/**
	 * By value, yes is 2131230889 and no is 2131230890. The start, pause and resume tracking texts
	 * follow at 2131230891 to 2131230893, and the notify texts at 2131230894 to 2131230898, even
	 * though they are declared in other places.
	 */
	public static final int yes = 2131230889;
	public static final int no = 2131230890;
	public static final int notify_paused = 2131230894;
	public static final int notify_skilift_recording = 2131230895;
	public static final int notify_slope_recording = 2131230896;
	public static final int notify_trail_recording = 2131230897;
	public static final int notify_error = 2131230898;
	/**
	 * The three delete titles, at 2131230899 to 2131230901, are one per path kind. The two generic
	 * texts, at 2131230902 and 2131230903, have no per-kind variant.
	 */
	public static final int delete_skilift_title = 2131230899;
	public static final int delete_slope_title = 2131230900;
	public static final int delete_trail_title = 2131230901;
	public static final int delete_generic_path_text1 = 2131230902;
	public static final int delete_generic_path_text2 = 2131230903;
	public static final int offline_location_resolution = 2131230949;
	public static final int pathName_label = 2131230797;
	public static final int please_wait = 2131230844;
	public static final int reset_counters_text = 2131230886;
	public static final int reset_counters_title = 2131230885;
	public static final int resort_label = 2131230836;
	public static final int resort_unknown = 2131230843;
	/**
	 * The settings entries take values from 2131230805 to 2131230829, but not in declaration
	 * order. settings_advanced is 2131230822, while settings_defaultSport, further down, is
	 * 2131230806.
	 */
	public static final int settings_advanced = 2131230822;
	public static final int settings_advancedWarning = 2131230823;
	public static final int settings_autoDetectRisingPaths = 2131230824;
	public static final int settings_continue = 2131230827;
	public static final int settings_defaultSport = 2131230806;
	public static final int settings_female = 2131230814;
	public static final int settings_gender = 2131230812;
	public static final int settings_imperialSystem = 2131230811;
	public static final int settings_info = 2131230828;
	public static final int settings_internet = 2131230815;
	public static final int settings_loginRequiredContent = 2131230826;
	public static final int settings_loginRequiredTitle = 2131230825;
	public static final int settings_male = 2131230813;
	public static final int settings_measurementSystem = 2131230809;
	public static final int settings_metricSystem = 2131230810;
	public static final int settings_notifications = 2131230817;
	public static final int settings_notifyWhileRecording = 2131230818;
	public static final int settings_overWifiOnly = 2131230816;
	public static final int settings_privacyPolicy = 2131230821;
	public static final int settings_ski = 2131230807;
	public static final int settings_snowboard = 2131230808;
	public static final int settings_social = 2131230820;
	public static final int settings_weight = 2131230819;
	/**
	 * skilift, slope and trail are consecutive at 2131230882 to 2131230884. They match the three
	 * path kinds used by the notify, delete and map_title entries.
	 */
	public static final int skilift = 2131230882;
	public static final int slope = 2131230883;
	public static final int slopeName_title = 2131230858;
	public static final int slopeType_label = 2131230854;
	public static final int slope_delete_button = 2131230860;
	public static final int slope_edit_button = 2131230859;
	public static final int slopesDetails_label = 2131230849;
	public static final int slopes_menu = 2131230799;
	public static final int speed_label = 2131230804;
	public static final int sport_label = 2131230851;
	public static final int startAltitude_label = 2131230831;
	public static final int trail = 2131230884;
	/**
	 * start_tracking, pause_tracking and resume_tracking are separate ids from start_recording and
	 * stop_recording (2131230790 and 2131230791), so both families exist side by side.
	 */
	public static final int start_tracking = 2131230891;
	public static final int pause_tracking = 2131230892;
	public static final int resume_tracking = 2131230893;
	public static final int stop_recording = 2131230791;
	public static final int stop_tracking_text = 2131230888;
	public static final int stop_tracking_title = 2131230887;
	public static final int start_recording = 2131230790;
	public static final int repetitions_label = 2131230834;
	public static final int suggested_sign_in_access = 2131230952;
	public static final int suggested_sign_in_text = 2131230951;
	public static final int suggested_sign_in_title = 2131230950;
	public static final int title_activity_about = 2131230923;
	public static final int title_activity_lift_edit = 2131230838;
	public static final int title_activity_lift_view = 2131230830;
	public static final int title_activity_map = 2131230915;
	public static final int title_activity_quick_start = 2131230863;
	public static final int title_activity_settings = 2131230805;
	public static final int title_activity_slope_edit = 2131230856;
	public static final int title_activity_slope_view = 2131230852;
	public static final int title_activity_trail_edit = 2131230857;
	public static final int title_activity_trail_view = 2131230853;
	public static final int toggle_map_type = 2131230957;
	public static final int trailsDetails_label = 2131230850;
	public static final int trails_menu = 2131230800;
	public static final int verticalLength_label = 2131230833;
	public static final int waiting_for_gps_connection = 2131230829;
	public static final int welcome_dialog_go_to_the_app = 2131230956;
	public static final int welcome_dialog_show_quick_start = 2131230955;
	public static final int welcome_dialog_text = 2131230954;
	public static final int welcome_dialog_title = 2131230953;
	/**
	 * time_label is 2131230875, the value just below free_version_expired_title at 2131230876.
	 */
	public static final int time_label = 2131230875;
	public static final int about_LegalNotices_Title = 2131230931;
	public static final int about_Title = 2131230924;
	public static final int about_MoreApps_Title = 2131230925;
	public static final int about_MoreApps_Content = 2131230926;
	public static final int about_MoreApps_Link = 2131230927;
	public static final int about_PrivacyAndTerms_Title = 2131230928;
	public static final int about_PrivacyAndTerms_PrivacyPolicy = 2131230929;
	public static final int about_PrivacyAndTerms_TermsOfService = 2131230930;
	/**
	 * activity_label at 2131230802 fills the value between lifts_menu at 2131230801 and
	 * duration_label at 2131230803.
	 */
	public static final int activity_label = 2131230802;
	public static final int update_info = 2131230937;
	public static final int update_suggested = 2131230938;
	public static final int update_update = 2131230939;
	public static final int update_cancel = 2131230940;
	/**
	 * In declaration order the update texts run from 2131230937 up to 2131230943.
	 * update_forced_or_isolated comes before the two single cases, update_isolate and
	 * update_forced.
	 */
	public static final int update_forced_or_isolated = 2131230941;
	public static final int update_isolate = 2131230942;
	public static final int update_forced = 2131230943;
	public static final int continue_without_tracking = 2131230881;
	/**
	 * The button entries run from 2131230944 to 2131230948. continue_without_tracking (2131230881)
	 * and continue_without_maps (2131230922) are declared around them but lie outside that range.
	 */
	public static final int button_continue = 2131230944;
	public static final int button_confirm = 2131230945;
	public static final int button_cancel = 2131230946;
	public static final int button_remind_me_later = 2131230947;
	public static final int button_exit = 2131230948;
	public static final int continue_without_maps = 2131230922;
	/**
	 * menu_scenario_turn_on is 2131230959 and menu_scenario_turn_off is 2131230960. The privacy
	 * policy pair follows at 2131230961 and 2131230962, and 2131230962 is the highest value in the
	 * class.
	 */
	public static final int menu_scenario_turn_on = 2131230959;
	public static final int menu_scenario_turn_off = 2131230960;
	public static final int about_PrivacyPolicy_Title = 2131230961;
	public static final int about_PrivacyPolicy_Content = 2131230962;
	/**
	 * The quick-start titles run in value order: title 2131230864, MainFeatures 2131230865,
	 * ApplicationTuning 2131230868, AutoTracking 2131230871 and Results 2131230873. The gaps after
	 * MainFeatures and ApplicationTuning hold the per-product contents, which are declared at the
	 * end.
	 */
	public static final int quickStart_Title = 2131230864;
	public static final int quickStart_MainFeatures_Title = 2131230865;
	public static final int quickStart_ApplicationTuning_Title = 2131230868;
	public static final int quickStart_AutoTracking_Title = 2131230871;
	public static final int quickStart_AutoTracking_Content = 2131230872;
	public static final int quickStart_Results_Title = 2131230873;
	public static final int quickStart_Results_Content = 2131230874;
	/**
	 * menu_quickStart is 2131230862, two below quickStart_Title at 2131230864.
	 * title_activity_quick_start, declared earlier, takes the value 2131230863 between them.
	 */
	public static final int menu_quickStart = 2131230862;
	/**
	 * Each ski and bike content pair sits right after its shared title by value.
	 * ApplicationTuning_Title at 2131230868 is followed by the ski content at 2131230869 and the
	 * bike content at 2131230870, and MainFeatures_Title at 2131230865 by the ski and bike
	 * contents at 2131230866 and 2131230867.
	 */
	public static final int quickStartSkiTrace_ApplicationTuning_Content = 2131230869;
	public static final int quickStartBikeTrace_ApplicationTuning_Content = 2131230870;
	public static final int quickStartSkiTrace_MainFeatures_Content = 2131230866;
	public static final int quickStartBikeTrace_MainFeatures_Content = 2131230867;
}
