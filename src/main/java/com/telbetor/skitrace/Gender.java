/*
 * The user's gender, which UserSettings saves as the string "male" or "female".
 */
package com.telbetor.skitrace;

public enum Gender {
	MALE,
	FEMALE
}
