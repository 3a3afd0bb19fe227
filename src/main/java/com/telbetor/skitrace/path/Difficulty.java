/*
 * Maps stored integer codes 0 to 5 onto difficulties; each code equals the constant's ordinal, and
 * any other code returns null.
 */
package com.telbetor.skitrace.path;

public enum Difficulty
{
	UNKNOWN, GREEN, BLUE, RED, BLACK, DOUBLE_BLACK;
	
	public static final Difficulty fromCode(int code)
	{
		Difficulty ret = null;
		switch (code)
		{
			case 0: ret = UNKNOWN; break;
			case 1: ret = GREEN; break;
			case 2: ret = BLUE; break;
			case 3: ret = RED; break;
			case 4: ret = BLACK; break;
			case 5: ret = DOUBLE_BLACK; break;
		}
		return ret;
	}
}
