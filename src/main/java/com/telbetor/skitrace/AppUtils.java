/*
 * Gathers static helpers that the rest of the app reaches through one process-wide context.
 * setContext must run before any helper that calls getContext, because string lookups, edition
 * detection, network, location, memory checks and error reporting all read that context. The
 * flavour and the edition come from matching the running package name against each name built from
 * TraceApp and Edition. The file, compression and HTTP helpers share one copy loop and one UTF-8
 * reader.
 */
package com.telbetor.skitrace;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.telbetor.skitrace.gui.LicenseChecker;
import com.telbetor.skitrace.gui.MapActivity;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.GenericPath;
import com.telbetor.skitrace.path.PathList;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.path.TrackPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the app: the running context, editions, time, files, compression,
 * hashing, network and device state.
 */
public final class AppUtils {
	/**
	 * A cached copy of Edition.values(), so the loops in getTraceApp and getEdition do not clone
	 * the enum array on every call.
	 */
	public static final Edition[] editions = Edition.values();

	/**
	 * System property that holds the base URL of the app's server, ending with a slash.
	 */
	public static final String BASE_URL_PROPERTY = "skitrace.baseUrl";

	/**
	 * Leading part of every name built by getPackageName; the flavour name, and for any edition
	 * other than FREE a suffix, follow it.
	 */
	private static final String PACKAGE_PREFIX = "com.telbetor.";
	/**
	 * One shared generator handed out by getRandom, drawing from a cryptographic source.
	 */
	private static final Random random = new SecureRandom();
	/**
	 * Null until setContext runs; any helper that dereferences getContext before then throws
	 * NullPointerException.
	 */
	private static ContextWrapper context = null;

	private AppUtils() {
	}

	//
	// Context
	//
	public static synchronized void setContext(ContextWrapper aContext) {
		context = aContext;
	}

	public static synchronized ContextWrapper getContext() {
		return context;
	}

	public static String getString(int resId) {
		return getContext().getString(resId);
	}

	public static String[] getStringArray(int resId) {
		return getContext().getResources().getStringArray(resId);
	}

	//
	// Editions
	//
	private static String getPackageName(TraceApp app, Edition edition) {
		// For SKITRACE and PRO this builds PACKAGE_PREFIX + "skitrace.pro"; FREE gets no suffix
		// and is just PACKAGE_PREFIX + "skitrace". Locale.US keeps the lower-casing independent of
		// the device language.
		String name = PACKAGE_PREFIX + TraceApp.getAppName(app, true);
		return edition == Edition.FREE ? name : name + "." + edition.name().toLowerCase(Locale.US);
	}

	public static String getPackageName(Edition edition) {
		return getPackageName(getTraceApp(), edition);
	}

	public static TraceApp getTraceApp() {
		String packageName = getContext().getPackageName();
		// Tries every flavour with every edition until one built name equals the running package.
		for (TraceApp app : TraceApp.values())
			for (Edition edition : editions)
				if (getPackageName(app, edition).equals(packageName))
					return app;
		// A package that matches no built name falls back to SKITRACE.
		return TraceApp.SKITRACE;
	}

	/**
	 * The edition of the running package; PRO only while the given checker holds a valid licence.
	 */
	public static Edition getEdition(LicenseChecker checker) {
		String packageName = getContext().getPackageName();
		// Only names of the current flavour are compared, because getPackageName(edition) uses
		// getTraceApp.
		for (Edition edition : editions) {
			if (getPackageName(edition).equals(packageName)) {
				// A PRO package with no checker, or with a check that has not passed, counts as
				// FREE; FREE and DEV need no licence.
				if (edition == Edition.PRO && (checker == null || !checker.isValid()))
					return Edition.FREE;
				return edition;
			}
		}
		return Edition.FREE;
	}

	public static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		// Flags 0 ask only for the basic fields, such as versionCode and versionName.
		return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
	}

	public static int getVersionCode() throws PackageManager.NameNotFoundException {
		return getPackageInfo().versionCode;
	}

	//
	// Time
	//
	public static String getCurrentDate() {
		// Formats in the device's default time zone; Locale.US keeps the digits Western.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	public static long getCurrentTimeSeconds() {
		// Integer division truncates, so 1999 ms gives 1 s.
		return System.currentTimeMillis() / 1000;
	}

	public static long elapsedSeconds(Date from, Date to) {
		return (to.getTime() - from.getTime()) / 1000;
	}

	public static void sleepWithinRange(long msecs, long min, long max) throws InterruptedException {
		// Clamps msecs into [min, max] before sleeping: with min 100 and max 1000, a request of 50
		// sleeps 100 ms and 5000 sleeps 1000 ms. If min exceeds max, min wins.
		Thread.sleep(Math.max(min, Math.min(max, msecs)));
	}

	//
	// Files
	//
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until read reports the end; neither stream is closed here, so
		// callers close them.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
	}

	/**
	 * Reads the stream to its end as UTF-8 text, then closes it.
	 */
	private static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			// The finally block closes the source even when the copy fails.
			in.close();
		}
		// Bytes are decoded only after all of them are read, so a multi-byte character split
		// across two chunks still decodes correctly.
		return out.toString("UTF-8");
	}

	public static void copyFile(File source, File target) throws IOException {
		// The nested finally blocks close the output before the input, and the input is still
		// closed when the copy or the output's close throws.
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static StringBuilder readFile(File file) throws IOException {
		// Reads the whole file as UTF-8; readString closes the stream.
		return new StringBuilder(readString(new FileInputStream(file)));
	}

	public static void writeFile(File file, String contents) throws IOException {
		// Truncates an existing file, so the new text replaces its old content.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(contents.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * The file's name without its extension.
	 */
	public static String getBaseName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// The check dot > 0 keeps a leading-dot name whole: "track.gpx" gives "track", "a.b.c"
		// gives "a.b", and ".hidden" stays ".hidden".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The data directory of the given package, found beside this app's own.
	 */
	public static File getPackageDataDir(Context context, String packageName) {
		// Takes the parent of this app's dataDir and joins packageName to it.
		return new File(new File(context.getApplicationInfo().dataDir).getParentFile(), packageName);
	}

	public static void deleteRecursively(File file) {
		// listFiles returns null for a plain file, which ends the recursion. Children go first
		// because a directory can only be deleted once it is empty.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		file.delete();
	}

	//
	// Compression
	//
	public static byte[] gzipCompress(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(text.getBytes("UTF-8"));
		// close writes the gzip trailer; calling toByteArray before it would return an incomplete
		// stream.
		out.close();
		return bytes.toByteArray();
	}

	public static String gunzipToString(byte[] data) throws IOException {
		// Reverses gzipCompress; readString closes the gzip stream.
		return readString(new GZIPInputStream(new ByteArrayInputStream(data)));
	}

	public static byte[] deflateCompress(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bytes);
		out.write(text.getBytes("UTF-8"));
		// As with gzip, close flushes the final deflate block before the bytes are taken. The
		// output is in zlib format, not gzip.
		out.close();
		return bytes.toByteArray();
	}

	public static String inflateToString(byte[] data) throws IOException {
		return readString(new InflaterInputStream(new ByteArrayInputStream(data)));
	}

	//
	// Hashing
	//
	public static String hashStrings(String... values) {
		// Hashing the JSON array text rather than a plain concatenation keeps the boundaries:
		// ("ab","c") and ("a","bc") serialize differently and so hash differently.
		JSONArray array = new JSONArray();
		for (String value : values)
			array.put(value);
		return sha256Hex(array);
	}

	/**
	 * SHA-256 of the array's JSON text, as lower-case hex.
	 */
	public static String sha256Hex(JSONArray values) {
		try {
			// Both checked failures, a missing SHA-256 or UTF-8 rejected by getBytes, are wrapped
			// as unchecked IllegalStateException.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(values.toString().getBytes("UTF-8"));
			StringBuilder result = new StringBuilder();
			for (byte b : digest)
				result.append(String.format("%02x", b));
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Random getRandom() {
		return random;
	}

	//
	// Network
	//
	public static boolean isNetworkAvailable(boolean wifiOnly) {
		ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager or no active network gives false; with wifiOnly set, a connected
		// mobile network also gives false.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && (!wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public static boolean checkConnectivity() {
		return isNetworkAvailable(false);
	}

	/**
	 * Posts the form to the URL; returns the response body, or null when the request fails.
	 */
	public static String fetchUrl(String url, List<NameValuePair> params) {
		try {
			// Builds an x-www-form-urlencoded body: the pairs (a, "x y") and (b, null) give
			// "a=x+y&b=", so a null value is sent as empty.
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : params) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// setDoOutput has to come before getOutputStream, which sends the body.
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
				// Any status other than 200, including other 2xx codes, gives null.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				return readString(connection.getInputStream());
			} finally {
				// Runs on every path, including the early null return.
				connection.disconnect();
			}
		} catch (IOException e) {
			// I/O failures, including a malformed URL, are logged and turned into null instead of
			// being thrown.
			Logger.logException("Request to " + url + " failed", e);
			return null;
		}
	}

	/**
	 * The server's base URL, from the system property BASE_URL_PROPERTY.
	 */
	public static String getBaseUrl(Edition edition) {
		// Reads the property on every call, so a value set later applies to the next URL that is
		// built.
		return System.getProperty(BASE_URL_PROPERTY, "http://localhost:8080/");
	}

	/**
	 * A page of the app's site, which lives under the server's base URL; "/" is the home page.
	 */
	public static Uri buildSiteUri(String path) {
		// Strips one leading slash so the path joins the base URL's trailing slash without
		// doubling it: "/" gives the base itself, while "/help" and "help" both give base +
		// "help". getEdition(null) makes a PRO package count as FREE here.
		return Uri.parse(getBaseUrl(getEdition(null)) + (path.startsWith("/") ? path.substring(1) : path));
	}

	public static Intent createViewIntent(String page) {
		return new Intent(Intent.ACTION_VIEW, buildSiteUri(page));
	}

	//
	// Screens
	//
	/**
	 * Opens the map of a day, a path or a resort group; false when there is nothing to show.
	 */
	public static boolean openMapActivity(Activity activity, Day day, GenericPath path, PathList resorts) {
		Intent intent = new Intent(activity, MapActivity.class);
		// Only one source is used, in this order: a day, then a SlopeExecution, then a SkiLift,
		// then the resort group.
		if (day != null)
			intent.putExtra("day.localId", day.getId());
		else if (path instanceof SlopeExecution)
			intent.putExtra("slopeExecution.localId", path.getLocalId());
		else if (path instanceof SkiLift) {
			intent.putExtra("skilift.localId", path.getLocalId());
			intent.putExtra("isGlobal", path.isGlobal());
		} else if (resorts != null) {
			// Each region that is found adds its own extra. When neither is found, the map still
			// opens with no resort id.
			Region global = resorts.findByFlag(true);
			Region local = resorts.findByFlag(false);
			if (global != null)
				intent.putExtra("global.resort.localId", global.getLocalId());
			if (local != null)
				intent.putExtra("local.resort.localId", local.getLocalId());
		} else
			return false;
		activity.startActivity(intent);
		return true;
	}

	/**
	 * Shares the summary of a day or a run as plain text through the system chooser.
	 */
	public static void shareResult(Activity activity, JSONObject summary, boolean isDay, UserSettings settings)
			throws JSONException, UnsupportedEncodingException, PackageManager.NameNotFoundException {
		// Inner keys: l is length, d is duration, s is max speed and c is calories. A summary
		// without "c" shares only its title, where a missing "d" or "n" gives an empty string.
		JSONObject counters = summary.optJSONObject("c");
		StringBuilder text = new StringBuilder(isDay ? "Day " + summary.optString("d") : "Run " + summary.optString("n"));
		if (counters != null) {
			// A fresh Counters holds the length and the duration so that formatDuration can render
			// the duration.
			Counters totals = new Counters();
			totals.setLength(counters.getDouble("l"));
			totals.addDuration(counters.getLong("d"));
			double length = totals.getLength();
			text.append(": ").append(settings.formatDistance(length)).append(' ').append(settings.getDistanceUnit(length))
					.append(", ").append(totals.formatDuration())
					.append(", max ").append(settings.formatSpeed(counters.getDouble("s"))).append(' ').append(settings.getSpeedUnit())
					.append(", ").append(Math.round(counters.getDouble("c"))).append(" kcal");
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The subject is the capitalized flavour name followed by the installed versionName.
		intent.putExtra(Intent.EXTRA_SUBJECT, TraceApp.getAppName(getTraceApp(), false) + " " + getPackageInfo().versionName);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		// A null title gives the chooser its default title.
		activity.startActivity(Intent.createChooser(intent, null));
	}

	//
	// Device
	//
	/**
	 * The newest last known fix of all providers, or null; a null manager means the context's.
	 */
	public static TrackPoint findLastLocation(LocationManager manager) {
		if (manager == null)
			manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		// Only enabled providers are asked, and the fix with the latest timestamp wins, so an
		// older GPS fix loses to a newer network fix.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		return newest == null ? null : new TrackPoint(newest);
	}

	public static Geocoder getGeocoder() {
		// Null when the platform has no geocoding backend, so callers must check before using it.
		return Geocoder.isPresent() ? new Geocoder(getContext()) : null;
	}

	public static boolean isLowMemory() {
		ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);
		return info.lowMemory;
	}

	public static boolean isDebugMode() {
		// Tests the debuggable bit of the application flags.
		return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void reportError(Exception e) {
		CrashHandler.reportException(getContext(), e, false);
	}
}
