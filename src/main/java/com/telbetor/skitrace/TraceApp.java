package com.telbetor.skitrace;

/**
 * The app's flavours, one per sport family.
 */
public enum TraceApp {
	SKITRACE, BIKETRACE;

	/**
	 * The flavour's name, all lower case for addresses and package names, else capitalized.
	 */
	public static String getAppName(TraceApp app, boolean lowerCase) {
		String name = app.name().toLowerCase(java.util.Locale.US);
		// SKITRACE gives "skitrace" or "Skitrace"; charAt(0) needs a non-empty name, which every
		// constant has.
		return lowerCase ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
