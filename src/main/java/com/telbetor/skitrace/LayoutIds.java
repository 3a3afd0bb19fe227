/*
 * Gives each layout name a fixed int constant, so other code can pass the number by name. The 32
 * values run without a gap from 2130903040 at activity_about to 2130903071 at slope_item, one
 * apart in the order declared, so no two names share a value. Being static final ints with
 * constant initializers, they are compiled into any class that reads them, so changing a number
 * here needs those classes rebuilt too.
 */
package com.telbetor.skitrace;

public final class LayoutIds {
	public static final int activity_about = 2130903040;

	public static final int activity_lift_edit = 2130903041;

	public static final int activity_lift_view = 2130903042;

	/**
	 * MenuIds also declares activity_main, as 2131492864; the names match but the values differ
	 * and cannot be swapped.
	 */
	public static final int activity_main = 2130903043;

	public static final int activity_map = 2130903044;

	public static final int activity_quick_start = 2130903045;

	public static final int activity_slope_edit = 2130903046;

	public static final int activity_slope_view = 2130903047;

	/**
	 * The fifteen com_facebook_ entries hold 2130903048 through 2130903062.
	 */
	public static final int com_facebook_friendpickerfragment = 2130903048;

	public static final int com_facebook_login_activity_layout = 2130903049;

	public static final int com_facebook_picker_activity_circle_row = 2130903050;

	public static final int com_facebook_picker_checkbox = 2130903051;

	public static final int com_facebook_picker_image = 2130903052;

	public static final int com_facebook_picker_list_row = 2130903053;

	public static final int com_facebook_picker_list_section_header = 2130903054;

	public static final int com_facebook_picker_search_box = 2130903055;

	public static final int com_facebook_picker_title_bar = 2130903056;

	public static final int com_facebook_picker_title_bar_stub = 2130903057;

	public static final int com_facebook_placepickerfragment = 2130903058;

	public static final int com_facebook_placepickerfragment_list_row = 2130903059;

	public static final int com_facebook_search_bar_layout = 2130903060;

	public static final int com_facebook_tooltip_bubble = 2130903061;

	public static final int com_facebook_usersettingsfragment = 2130903062;

	public static final int day_item = 2130903063;

	public static final int fragment_counters = 2130903064;

	public static final int fragment_lifts = 2130903065;

	public static final int fragment_settings = 2130903066;

	public static final int fragment_slopes = 2130903067;

	public static final int lift_item = 2130903068;

	public static final int lifttype_item = 2130903069;

	public static final int resort_item = 2130903070;

	public static final int slope_item = 2130903071;
}
