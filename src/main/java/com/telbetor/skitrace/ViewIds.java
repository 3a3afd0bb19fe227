/*
 * Gives each view name a fixed int constant so other code can refer to a view by name. The 231
 * fields take every value from 2131034112 to 2131034342 exactly once, with no gap and no repeat,
 * so each number maps back to one name. Declaration order does not follow numeric order, and
 * values that sit side by side often belong to names declared far apart. As compile-time constants
 * they are copied into each class that reads them, so a changed number needs those readers
 * rebuilt.
 */
package com.telbetor.skitrace;

/**
 * Names that differ only in case, a leading zero or a suffix are separate fields with separate
 * values, for example textView1 at 2131034152 and TextView01 at 2131034155, so code must use the
 * exact spelling.
 */
public final class ViewIds {
	/**
	 * All values here share the 0x7F05 prefix, so they sit in one type range. A value from
	 * LayoutIds or MenuIds placed here would point at a different kind of resource.
	 */
	public static final int AboutTitleTextView = 2131034147;

	/**
	 * Button01 and Button02 are one apart, 2131034150 and 2131034151.
	 */
	public static final int Button01 = 2131034150;

	public static final int Button02 = 2131034151;

	public static final int Counters = 2131034257;

	public static final int CountersTitle = 2131034259;

	public static final int FirstRow = 2131034260;

	/**
	 * LinearLayout01 (2131034197), LinearLayout1 (2131034146) and linearLayout1 (2131034196) are
	 * three distinct ids.
	 */
	public static final int LinearLayout01 = 2131034197;

	public static final int LinearLayout1 = 2131034146;

	public static final int LinearLayout2 = 2131034166;

	public static final int LiftRecordingProgress = 2131034168;

	public static final int Lifts = 2131034286;

	public static final int LiftsTitle = 2131034287;

	public static final int MainProgressRowLabel = 2131034193;

	public static final int MoreApps = 2131034153;

	public static final int QuickStartTitleTextView = 2131034199;

	public static final int RelativeLayout1 = 2131034312;

	/**
	 * ScrollView is 2131034157 while scrollView1 is 2131034148; the two are not interchangeable.
	 */
	public static final int ScrollView = 2131034157;

	public static final int SecondRow = 2131034265;

	/**
	 * StartOrPauseRecording and StopRecording are consecutive, 2131034283 and 2131034284, and
	 * LiftRecording follows at 2131034285.
	 */
	public static final int StartOrPauseRecording = 2131034283;

	public static final int StopRecording = 2131034284;

	public static final int TextView01 = 2131034155;

	public static final int TextView02 = 2131034170;

	/**
	 * A letter suffix gives a new id: TextView02 is 2131034170 but TextView02B is 2131034212, and
	 * TextView10, TextView10B and TextView10C are 2131034179, 2131034219 and 2131034221.
	 */
	public static final int TextView02B = 2131034212;

	public static final int TextView03 = 2131034172;

	public static final int TextView04 = 2131034149;

	public static final int TextView05 = 2131034266;

	public static final int TextView06 = 2131034175;

	public static final int TextView07 = 2131034279;

	public static final int TextView08 = 2131034310;

	public static final int TextView09 = 2131034273;

	public static final int TextView10 = 2131034179;

	public static final int TextView10B = 2131034219;

	public static final int TextView10C = 2131034221;

	public static final int TextView11 = 2131034181;

	public static final int TextView12 = 2131034177;
	/**
	 * TextView13 follows TextView12 in the source but not in value, 2131034186 against 2131034177;
	 * no TextView14 or TextView15 is declared.
	 */
	public static final int TextView13 = 2131034186;

	public static final int TextView16 = 2131034183;

	public static final int ThirdRow = 2131034271;

	public static final int TitleRow = 2131034258;

	/**
	 * adjust_width is one below adjust_height, 2131034125 against 2131034126, the reverse of their
	 * declaration order.
	 */
	public static final int adjust_height = 2131034126;

	public static final int adjust_width = 2131034125;

	public static final int book_now = 2131034141;

	public static final int bottom = 2131034118;

	public static final int box_count = 2131034117;

	public static final int button = 2131034116;

	public static final int buyButton = 2131034135;

	public static final int buy_now = 2131034140;

	public static final int buy_with_google = 2131034139;

	public static final int center = 2131034121;

	public static final int classic = 2131034143;

	/**
	 * The com_facebook_ fields, with picker_subtitle at 2131034241 among them, fill 2131034226
	 * through 2131034251, 26 values in a row.
	 */
	public static final int com_facebook_body_frame = 2131034244;

	public static final int com_facebook_button_xout = 2131034246;

	public static final int com_facebook_login_activity_progress_bar = 2131034228;

	public static final int com_facebook_picker_activity_circle = 2131034227;

	public static final int com_facebook_picker_checkbox = 2131034230;

	public static final int com_facebook_picker_checkbox_stub = 2131034234;

	public static final int com_facebook_picker_divider = 2131034238;

	public static final int com_facebook_picker_done_button = 2131034237;

	public static final int com_facebook_picker_image = 2131034231;

	public static final int com_facebook_picker_list_section_header = 2131034235;

	public static final int com_facebook_picker_list_view = 2131034226;

	public static final int com_facebook_picker_profile_pic_stub = 2131034232;

	public static final int com_facebook_picker_row_activity_circle = 2131034229;

	public static final int com_facebook_picker_search_text = 2131034243;

	public static final int com_facebook_picker_title = 2131034233;

	public static final int com_facebook_picker_title_bar = 2131034240;

	public static final int com_facebook_picker_title_bar_stub = 2131034239;

	public static final int com_facebook_picker_top_bar = 2131034236;

	public static final int com_facebook_search_bar_view = 2131034242;

	public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131034248;

	public static final int com_facebook_tooltip_bubble_view_text_body = 2131034247;

	public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131034245;

	public static final int com_facebook_usersettingsfragment_login_button = 2131034251;

	public static final int com_facebook_usersettingsfragment_logo_image = 2131034249;

	public static final int com_facebook_usersettingsfragment_profile_name = 2131034250;

	/**
	 * dayIcon, day, info, infoText and infoDistance run from 2131034252 to 2131034256 in that
	 * order.
	 */
	public static final int dayIcon = 2131034252;

	/**
	 * buy_with_google, buy_now, book_now and donate_with_google take 2131034139 to 2131034142 in
	 * that order.
	 */
	public static final int donate_with_google = 2131034142;

	public static final int grayscale = 2131034144;

	public static final int holo_dark = 2131034130;

	public static final int holo_light = 2131034131;

	public static final int hybrid = 2131034129;

	public static final int imageButton1 = 2131034154;

	public static final int imageView1 = 2131034191;

	public static final int imageView2 = 2131034194;

	public static final int inline = 2131034119;

	/**
	 * small, normal and large take 2131034112, 2131034113 and 2131034114, the three lowest values
	 * in the class.
	 */
	public static final int large = 2131034114;

	public static final int left = 2131034122;

	public static final int linearLayout1 = 2131034196;

	/**
	 * match_parent and wrap_content are one apart, 2131034137 and 2131034138, though declared far
	 * from each other.
	 */
	public static final int match_parent = 2131034137;

	public static final int monochrome = 2131034145;

	public static final int none = 2131034124;

	public static final int normal = 2131034113;

	public static final int picker_subtitle = 2131034241;

	/**
	 * production, sandbox and strict_sandbox take 2131034132 to 2131034134, one apart.
	 */
	public static final int production = 2131034132;

	public static final int progressBar2 = 2131034277;

	public static final int radioGroup1 = 2131034299;

	public static final int radioGroup2 = 2131034302;

	public static final int right = 2131034123;

	public static final int sandbox = 2131034133;

	/**
	 * satellite, terrain and hybrid are 2131034127, 2131034128 and 2131034129, in that order of
	 * value.
	 */
	public static final int satellite = 2131034127;

	public static final int scrollView1 = 2131034148;

	public static final int selectionDetails = 2131034136;

	public static final int slopesTab = 2131034314;

	public static final int small = 2131034112;

	public static final int standard = 2131034115;

	public static final int strict_sandbox = 2131034134;

	public static final int terrain = 2131034128;

	public static final int textView1 = 2131034152;

	public static final int textView2 = 2131034159;

	public static final int textView4 = 2131034163;

	public static final int top = 2131034120;

	public static final int wrap_content = 2131034138;

	/**
	 * Each measure is followed by its MU field with the next value: Altitude 2131034267 and
	 * AltitudeMU 2131034268, and likewise Distance, Speed, MaxSpeed, Calories, settings_Weight and
	 * the Day variants; Duration and DayDuration have no MU partner.
	 */
	public static final int Altitude = 2131034267;

	public static final int AltitudeMU = 2131034268;

	public static final int Calories = 2131034274;

	public static final int CaloriesMU = 2131034275;

	public static final int DayCalories = 2131034324;

	public static final int DayCaloriesMU = 2131034325;

	public static final int DayDistance = 2131034319;

	public static final int DayDistanceMU = 2131034320;

	public static final int DayDuration = 2131034323;

	public static final int DayMaxSpeed = 2131034321;

	public static final int DayMaxSpeedMU = 2131034322;

	/**
	 * DefaultSportTextView, DefaultSportRadioGroup, DefaultSport_Ski and DefaultSport_Snowboard
	 * run from 2131034295 to 2131034298.
	 */
	public static final int DefaultSportRadioGroup = 2131034296;

	public static final int DefaultSportTextView = 2131034295;

	public static final int DefaultSport_Ski = 2131034297;

	public static final int DefaultSport_Snowboard = 2131034298;

	public static final int Distance = 2131034261;

	public static final int DistanceMU = 2131034262;

	public static final int Duration = 2131034272;

	/**
	 * The row fields ascend in the order their names count: FirstRow 2131034260, SecondRow
	 * 2131034265, ThirdRow 2131034271, ForthRow 2131034278, with TitleRow at 2131034258 before
	 * them.
	 */
	public static final int ForthRow = 2131034278;

	/**
	 * Gender_Female is declared before Gender_Male yet is one higher, 2131034304 against
	 * 2131034303.
	 */
	public static final int Gender_Female = 2131034304;

	public static final int Gender_Male = 2131034303;

	public static final int LegalNotices = 2131034156;

	public static final int LiftAltitudeEnd = 2131034178;

	public static final int LiftAltitudeStart = 2131034176;

	public static final int LiftDelete = 2131034189;

	public static final int LiftDisplayMap = 2131034169;

	public static final int LiftDuration = 2131034173;

	public static final int LiftEdit = 2131034188;

	public static final int LiftLength = 2131034174;

	/**
	 * Most Lift fields fall between LiftTypeSpinner at 2131034158 and LiftDelete at 2131034189;
	 * LiftRecording 2131034285, Lifts 2131034286 and LiftsList 2131034294 lie outside that span.
	 */
	public static final int LiftName = 2131034167;

	public static final int LiftNameEdit = 2131034160;

	public static final int LiftPlaces = 2131034182;

	public static final int LiftPlacesNbEdit = 2131034162;

	public static final int LiftPlacesNbEditLb = 2131034161;

	public static final int LiftRecording = 2131034285;

	public static final int LiftResort = 2131034184;

	public static final int LiftResortEdit = 2131034165;

	public static final int LiftResortSpinner = 2131034164;

	public static final int LiftTime = 2131034187;

	public static final int LiftTimeLayout = 2131034185;

	public static final int LiftType = 2131034171;

	public static final int LiftTypeSpinner = 2131034158;

	public static final int LiftVerticalLength = 2131034180;

	public static final int LiftsList = 2131034294;

	/**
	 * MU_MetricSystem is 2131034300 and MU_ImperialSystem 2131034301, between radioGroup1 at
	 * 2131034299 and radioGroup2 at 2131034302.
	 */
	public static final int MU_ImperialSystem = 2131034301;

	public static final int MU_MetricSystem = 2131034300;

	public static final int MainProgressRow = 2131034190;

	public static final int MainProgressTitle = 2131034192;

	public static final int MaxSpeed = 2131034269;

	public static final int MaxSpeedMU = 2131034270;

	public static final int Path = 2131034281;

	public static final int PathIcon = 2131034280;

	public static final int PathProgress = 2131034282;

	/**
	 * QuickStart_MainFeatures_Content_TextView is 2131034200 and the ApplicationTuning one is
	 * 2131034201, so numeric order is the reverse of declaration order here.
	 */
	public static final int QuickStart_ApplicationTuning_Content_TextView = 2131034201;

	public static final int QuickStart_MainFeatures_Content_TextView = 2131034200;

	/**
	 * The six Resort fields run without a gap from ResortSpinner at 2131034288 to
	 * ResortProgressButton at 2131034293.
	 */
	public static final int ResortDisplayMap = 2131034289;

	public static final int ResortProgressBar = 2131034291;

	public static final int ResortProgressButton = 2131034293;

	public static final int ResortProgressLabel = 2131034292;

	public static final int ResortProgressRow = 2131034290;

	public static final int ResortSpinner = 2131034288;

	/**
	 * Slope fields span 2131034202 (SlopeTypeSpinner) to 2131034225 (SlopeDelete), with
	 * SportTextView, SportType, SlopesDayShare, TextView02B, TextView10B and TextView10C holding
	 * values inside that span.
	 */
	public static final int SlopeAltitudeEnd = 2131034217;

	public static final int SlopeAltitudeStart = 2131034216;

	public static final int SlopeCalories = 2131034222;

	public static final int SlopeDelete = 2131034225;

	public static final int SlopeDisplayMap = 2131034209;

	public static final int SlopeDuration = 2131034214;

	public static final int SlopeEdit = 2131034224;

	public static final int SlopeLength = 2131034215;

	public static final int SlopeMaxSpeed = 2131034220;

	public static final int SlopeName = 2131034206;

	public static final int SlopeNameEdit = 2131034205;

	public static final int SlopeRecordingProgress = 2131034207;

	public static final int SlopeSport = 2131034213;

	public static final int SlopeSportSpinner = 2131034204;

	public static final int SlopeTime = 2131034223;

	public static final int SlopeType = 2131034210;

	public static final int SlopeTypeSpinner = 2131034202;

	public static final int SlopeVerticalLength = 2131034218;

	/**
	 * SlopesDayDetails and its neighbours run from slopesLoading at 2131034313 to SlopesList at
	 * 2131034326, with the Day measures inside.
	 */
	public static final int SlopesDayDetails = 2131034318;

	public static final int SlopesDayDisplayMap = 2131034317;

	public static final int SlopesDayShare = 2131034208;

	public static final int SlopesDaySpinner = 2131034316;

	public static final int SlopesList = 2131034326;

	public static final int SlopesTitle = 2131034315;

	public static final int Speed = 2131034263;

	public static final int SpeedMU = 2131034264;

	public static final int SportTextView = 2131034203;

	public static final int SportType = 2131034211;

	public static final int WaitingForGps = 2131034276;

	public static final int day = 2131034253;

	public static final int info = 2131034254;

	public static final int infoDistance = 2131034256;

	public static final int infoText = 2131034255;

	/**
	 * liftIcon, title, loading, localIcon, liftTypeIcon, liftTypeName, slopeIcon and time take
	 * 2131034327 to 2131034334 in that numeric order.
	 */
	public static final int liftIcon = 2131034327;

	public static final int liftTypeIcon = 2131034331;

	public static final int liftTypeName = 2131034332;

	public static final int loading = 2131034329;

	public static final int localIcon = 2131034330;

	/**
	 * The name "map" also appears in MenuIds with a different number in another type range. The
	 * two cannot be used in place of each other.
	 */
	public static final int map = 2131034198;

	/**
	 * The seven menu_ fields take 2131034335 to 2131034341 in this class, apart from MenuIds,
	 * whose own values begin at 2131492864.
	 */
	public static final int menu_about = 2131034339;

	public static final int menu_exit = 2131034341;

	public static final int menu_feedback = 2131034337;

	public static final int menu_quickStart = 2131034338;

	public static final int menu_resetCounters = 2131034336;

	public static final int menu_scenario = 2131034340;

	public static final int menu_settings = 2131034335;

	public static final int pager = 2131034195;

	/**
	 * The settings_ fields fall between 2131034305 and 2131034311, with TextView08 at 2131034310
	 * between settings_FacebookLoginButton and settings_AutoDetectRisingPaths.
	 */
	public static final int settings_AutoDetectRisingPaths = 2131034311;

	public static final int settings_ConnectionOnlyWhenWifiAvailable = 2131034307;

	public static final int settings_FacebookLoginButton = 2131034309;

	public static final int settings_NotifyWhileRecording = 2131034308;

	public static final int settings_Weight = 2131034305;

	public static final int settings_WeightMU = 2131034306;

	public static final int slopeIcon = 2131034333;

	public static final int slopesLoading = 2131034313;

	public static final int time = 2131034334;

	/**
	 * title (2131034328) is distinct from com_facebook_picker_title (2131034233) and
	 * picker_subtitle (2131034241).
	 */
	public static final int title = 2131034328;

	/**
	 * Declared last and highest of all at 2131034342, which is 2131034112 plus 230, matching the
	 * 231 values counted from small.
	 */
	public static final int toggle_map_type = 2131034342;
}
