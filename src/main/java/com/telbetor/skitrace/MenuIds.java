/*
 * Holds two menu ids, one apart: 2131492864 and 2131492865.
 */
package com.telbetor.skitrace;

public final class MenuIds {
	public static final int activity_main = 2131492864;

	public static final int map = 2131492865;

}
