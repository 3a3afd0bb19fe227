package com.telbetor.skitrace;

/**
 * The app's editions; each one is installed under its own package name.
 */
public enum Edition {
	/**
	 * FREE maps to the bare package name; PRO and DEV add ".pro" and ".dev".
	 */
	FREE, PRO, DEV
}
