/*
 * Logging entry points that discard their arguments and always return zero.
 */
package com.telbetor.skitrace;

public class Logger {
	public static int log(String text) {
		return 0;
	}
	public static int logException(String text, Throwable e) {
		return 0;
	}
	public static int logDebug(String text) {
		return 0;
	}		
}
