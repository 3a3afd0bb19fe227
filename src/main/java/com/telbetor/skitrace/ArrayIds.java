/*
 * Holds three fixed integer constants, named for ski lift type, slope difficulty and sport.
 */
package com.telbetor.skitrace;

public final class ArrayIds {
	public final static int skiliftType = 2131427328;
	public final static int slopeDifficulty = 2131427329;
	public final static int sport = 2131427330;
}
