/*
 * Holds the user's settings in memory, backed by a private SharedPreferences file named
 * UserPreferences, and formats distances, elevations, speeds and weights in the chosen unit
 * system. The constructor first backs up or imports preference files, then opens the preferences,
 * migrates their stored layout to version 4 and loads every field. After that, setters change only
 * the in-memory copy until save() writes all fields back in one commit. Apart from the writes made
 * during construction, updateFacebookSession is the only method that commits on its own, and it
 * does so through save().
 */
package com.telbetor.skitrace;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.telbetor.skitrace.gui.LicenseChecker;
import com.telbetor.skitrace.path.TrackPoint;
import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.UUID;

public class UserSettings {
	
	/**
	 * Opened in the constructor only after any backup or import, so it reads a copied file if one
	 * was made. Every load and save goes through it.
	 */
	private SharedPreferences prefs;

	private Sport sport;
	private MeasurementSystem measurementSystem;
	private Gender gender;
	/**
	 * Always kilograms, with a default of 80 when nothing is stored; getDisplayWeight converts it
	 * for imperial display.
	 */
	private int weight;
	private boolean internetConnectionOverWifiOnly;
	private boolean notificationDuringRecording = true;

	/**
	 * Running total grown by addDeletedPathsLength and persisted by save().
	 */
	private long deletedPathsLength;
	private boolean initialLicenseValidity = true;
	private String deviceId;
	private String facebookAccessTokenData;
	private long facebookAccessTokenExpires;
	/**
	 * Saved as its ordinal and read back with LoginState.fromValue.
	 */
	private LoginState facebookState = LoginState.LOGGED_OUT;
	/**
	 * Kept in memory only; save() never writes it.
	 */
	private GraphUser facebookUser;
	private boolean autoDetectRisingPathsEnabled;
	/**
	 * Minimum app version codes checked by isVersionSufficient; 0 turns the check off.
	 */
	private int uncaughtExceptionFilter;
	private int caughtExceptionFilter;
	private long gatewayInfoValidity;
    private long networkQuietPeriod;
    private long uiNetworkQuietPeriod;
	/**
	 * Left null when no date is stored or set.
	 */
	private Date suggestedSignInRemindDate;
	private long globalDatabaseVersion;
	private boolean remotelyLoggedIn;
	/**
	 * Cache returned by getLastKnownLocation when no fresh location is found.
	 */
	private TrackPoint lastKnownLocation = null;
	private boolean welcomeDialogToBeDisplayed = true;
	private boolean slopeExecutionsUploadRequired = false;
    private long lastUploadedSlopeExecution = 0;
	
	/**
	 * Two decimals, so 1.5 formats as "1.50". DecimalFormat uses the default locale's separator.
	 * The one shared instance is used only inside the synchronized formatDistance.
	 */
	private final DecimalFormat decimalFormat = new DecimalFormat("0.00");
	
	public UserSettings(ContextWrapper context) {
		// File work runs before getSharedPreferences so that an imported file is already in place
		// when the preferences are opened. An IOException is only reported, and construction goes
		// on with whatever file exists.
		try {
			// Add backup when development version of the app is run
			if (AppUtils.getEdition((LicenseChecker) null) == Edition.DEV) {
				// Runs for every edition listed in AppUtils.editions; backupPreferences returns
				// quietly for a package whose file is absent.
				for (Edition edition:AppUtils.editions) {
			        backupPreferences(context, AppUtils.getPackageName(edition));
				}
			}
			
			importFreeSettings(context);
		} catch (IOException e) {
			AppUtils.reportError(e);
		}
		
		prefs = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		// A missing Version key counts as 1, so a fresh install also runs migrateUp from 1 to 4.
		// With no stored keys, that run only ends up writing Version.
		int xmlPrefVersion = prefs.getInt("Version", 1);
        int newXmlPrefVersion = 4;
		
		// A stored version above 4 is migrated down to 4; an equal version skips the editor
		// entirely.
		if (xmlPrefVersion != newXmlPrefVersion) {
			Editor editor = prefs.edit();
            if (xmlPrefVersion < newXmlPrefVersion) {
    			migrateUp(editor, prefs, xmlPrefVersion, newXmlPrefVersion);
            } else {
                migrateDown(editor, prefs, xmlPrefVersion, newXmlPrefVersion);
            }
			// Version goes into the same commit as the migration edits.
			editor.putInt("Version", newXmlPrefVersion);
			editor.commit();
		}
		
		// Loads only after the commit, so Sport is read in the version-4 numbering.
		loadSettings();
	}
	
	/**
	 * Always kilocalories, whatever the measurement system.
	 */
	public static String getEnergyUnit() {
		return "kcal";
	}
	
	/**
	 * Reads each field from prefs, falling back to a default when the key is absent.
	 */
	private synchronized void loadSettings() {
		// Only the ski app reads a stored sport; without one it gets SKI. The other app always
		// gets BIKE, whatever is stored.
		if (AppUtils.getTraceApp() == TraceApp.SKITRACE && prefs.contains("Sport"))
			sport = Sport.fromValue(prefs.getInt("Sport", 0));
		else
			sport = AppUtils.getTraceApp() == TraceApp.SKITRACE ? Sport.SKI : Sport.BIKE;
		// Any stored string other than "metric" means imperial; in the same way, anything other
		// than "male" means female.
		measurementSystem = prefs.getString("MeasurementSystem", "metric").equals("metric") ? MeasurementSystem.METRIC : MeasurementSystem.IMPERIAL;
		gender = prefs.getString("Gender", "male").equals("male") ? Gender.MALE : Gender.FEMALE;
		weight = prefs.getInt("Weight", 80);
		internetConnectionOverWifiOnly = prefs.getBoolean("InternetConnectionOverWifiOnly", false);
		notificationDuringRecording = prefs.getBoolean("NotificationDuringRecording", true);
		deletedPathsLength = prefs.getLong("DeletedPathsLength", 0);
		initialLicenseValidity = prefs.getBoolean("InitialLicenseValidity", true);
		
		if (prefs.contains("DeviceId"))
			deviceId = prefs.getString("DeviceId", "");
		else {
			deviceId = UUID.randomUUID().toString();
			
			// Only the id is written here: the fields below are not loaded yet, and saving them
			// now would store their empty values in place of their defaults.
			prefs.edit().putString("DeviceId", deviceId).commit();
		}
		
		facebookAccessTokenData = prefs.getString("FacebookAccessTokenData", "");
		facebookAccessTokenExpires = prefs.getLong("FacebookAccessTokenExpires", 0);
		// fromValue maps only 0 and 1, the ordinals save() writes.
		facebookState = LoginState.fromValue(prefs.getInt("FacebookAccessTokenState", 0));
		autoDetectRisingPathsEnabled = prefs.getBoolean("AutoDetectRisingPathsEnabled", true);
		uncaughtExceptionFilter = prefs.getInt("UncaughtExceptionFilter", 0);
		caughtExceptionFilter = prefs.getInt("CaughtExceptionFilter", 0);
		// The default is 43200, computed as 12*60*60.
		gatewayInfoValidity = prefs.getLong("GatewayInfoValidity", 12*60*60);
        networkQuietPeriod = prefs.getLong("NetworkQuietPeriod", 0);
        uiNetworkQuietPeriod = prefs.getLong("UiNetworkQuietPeriod", 0);
		if (prefs.contains("SuggestedSignInRemindDate"))
			suggestedSignInRemindDate = new Date(prefs.getLong("SuggestedSignInRemindDate", 0));
		globalDatabaseVersion = prefs.getLong("GlobalDatabaseVersion", 0);
		remotelyLoggedIn = prefs.getBoolean("RemotelyLoggedIn", false);
		if (prefs.getFloat("LastKnownLocationLongitude", 0) != 0) // a zero longitude means no stored location
			lastKnownLocation = new TrackPoint(
					prefs.getFloat("LastKnownLocationLongitude", 0),
					prefs.getFloat("LastKnownLocationLatitude", 0),
					prefs.getFloat("LastKnownLocationAltitude", 0));
		welcomeDialogToBeDisplayed = prefs.getBoolean("WelcomeDialogToBeDisplayed", true);
		slopeExecutionsUploadRequired = prefs.getBoolean("SlopeExecutionsUploadRequired", false);
        lastUploadedSlopeExecution = prefs.getLong("LastUploadedSlopeExecution", 0);
	}
	
	/**
	 * Like the other setters, this changes only the field; save() must be called to persist it.
	 */
	public synchronized void setGatewayInfoValidity(long validity) {
		gatewayInfoValidity = validity;
	}
	
	public synchronized void setNetworkQuietPeriod(long networkQuietPeriod) {
		this.networkQuietPeriod = networkQuietPeriod;
	}

	public synchronized void setUiNetworkQuietPeriod(long uiNetworkQuietPeriod) {
		this.uiNetworkQuietPeriod = uiNetworkQuietPeriod;
	}
	
	public synchronized void setGlobalDatabaseVersion(long globalDatabaseVersion) {
		this.globalDatabaseVersion = globalDatabaseVersion;
	}
	
	public void setRemotelyLoggedIn(boolean remotelyLoggedIn) {
		this.remotelyLoggedIn = remotelyLoggedIn;
	}

	public static File getPreferencesFile(Context context, String packageName) {
		// Null selects this app's own package.
		if (packageName == null)
			packageName = context.getPackageName();
		// Built from the package name, so it can point at another edition's preferences file.
		return new File(AppUtils.getPackageDataDir(context, packageName), "shared_prefs/UserPreferences.xml");
	}
	
	/**
	 * Acts only when this app has no preferences file yet and runs as the PRO edition. It then
	 * copies the FREE edition's file, if there is one, so the first load sees those settings. An
	 * existing file is never overwritten.
	 */
	private synchronized void importFreeSettings(ContextWrapper context) throws IOException {
		File prorPrefs = getPreferencesFile(context, null);

		// Copy free settings if they exist
		if (!prorPrefs.exists() && AppUtils.getEdition((LicenseChecker) null) == Edition.PRO) {
			// Creates the target directory, which may not exist before the preferences were ever
			// opened, so the copy has somewhere to go.
			if (!prorPrefs.getParentFile().exists()) {
				prorPrefs.getParentFile().mkdirs();
			}
			File freePrefs = getPreferencesFile(context, AppUtils.getPackageName(Edition.FREE));
			if (freePrefs.exists()) {
				AppUtils.copyFile(freePrefs, prorPrefs);
			}
		}
	}
	
	/**
	 * Applies each step whose version range the migration crosses. Values are read from prefs, so
	 * each step sees the stored value and not the edits still pending in the editor.
	 */
	public static void migrateUp(Editor editor, SharedPreferences prefs, int fromVersion, int toVersion) {
		if (toVersion >= 2 && fromVersion <= 1) {
			// Version 2 drops the TrackingLength key.
			editor.remove("TrackingLength");
		}
		// Version 4 stores the Sport ordinal, and older values are raised by one. Stored 0 becomes
		// 1 (SKI) and 1 becomes 2 (SNOWBOARD). Stored 2 becomes 3 (BIKE), which the ski app resets
		// to SKI. The other app always stores 3. The -1 default is never used because the key is
		// checked first.
		if (toVersion >= 4 && fromVersion <= 3 && prefs.contains("Sport")) {
			int sportValue = prefs.getInt("Sport", -1);
			
			sportValue++;
			
			if (AppUtils.getTraceApp() == TraceApp.SKITRACE) {
				if (sportValue != Sport.SKI.ordinal() && sportValue != Sport.SNOWBOARD.ordinal())
					sportValue = Sport.SKI.ordinal();
			}
			else {
				sportValue = Sport.BIKE.ordinal();
			}
			editor.putInt("Sport", sportValue);
		}
	}
	
	/**
	 * Copies a package's preferences file into a folder under external storage named after
	 * AppUtils.getCurrentDate(). It returns without copying when that backup already exists or the
	 * source file is missing, so each package gets at most one copy per date value.
	 */
	private static void backupPreferences(Context context, String packageName) throws IOException
	{
		File prefsFile = getPreferencesFile(context, packageName);
        File backupFile = new File(Environment.getExternalStorageDirectory() + "/external_sd/SkiTraceDev", "Backup/" + AppUtils.getCurrentDate() + "/" + packageName + ".xml");

        if (backupFile.exists()) return;
        if (!prefsFile.exists()) return;

        // Only the dated folder is created. If the Backup folder above it is absent, or mkdirs
        // fails, no backup is made.
        if (!backupFile.getParentFile().exists()) {
        	if (!backupFile.getParentFile().getParentFile().exists()) {
        		return;
        	}
        	backupFile.getParentFile().mkdirs();
        	if (!backupFile.getParentFile().exists()) {
				return;
			}
        }
        
        AppUtils.copyFile(prefsFile, backupFile);
        
        Logger.log("Backup of app " + packageName + " prefs stored in " + backupFile.getPath());
	}
	
	/**
	 * Reverses the migrateUp steps, reading old values from prefs and writing changes to the
	 * editor.
	 */
	public static void migrateDown(Editor editor, SharedPreferences prefs, int fromVersion, int toVersion) {
        if (toVersion <= 1 && fromVersion >= 2) {
            // getInt("Version", 1) treats a missing key as 1, so removing the key marks the layout
            // as version 1.
            editor.remove("Version");
        }

        if (toVersion <= 2 && fromVersion >= 3) {
            // Version 2 has no InitialLicenseValidity key.
            editor.remove("InitialLicenseValidity");
        }
        
        // Lowers the stored Sport ordinal by one, so 2 (SNOWBOARD) becomes 1 and 1 (SKI) becomes
        // 0. In the ski app any other result becomes 0, and the other app always stores 0.
        if (toVersion <= 3 && fromVersion >= 4 && prefs.contains("Sport")) {
            int sportValue = prefs.getInt("Sport", 1);

            sportValue--;

            if (AppUtils.getTraceApp() == TraceApp.SKITRACE) {
                if (sportValue != 0
                        && sportValue != 1)
                    sportValue = 0;
            } else {
                sportValue = 0;
            }
            editor.putInt("Sport", sportValue);
        }
	}

	/**
	 * There are 0.45359237 kg in a pound, so 100 lb gives 45.36 kg.
	 */
	public static double lbToKg(double lb) {
        return 0.45359237 * lb;
    }

	/**
	 * The reverse factor, so 80 kg gives about 176.37 lb.
	 */
	public static double kgToLb(double kg) {
        return 2.20462262 * kg;
    }
	
    /**
     * The unit strings below pair with the format methods: kilograms and metres for metric, and
     * pounds, feet and miles per hour for imperial, as converted in getDisplayWeight,
     * formatElevation and formatSpeed.
     */
    public synchronized String getWeightUnit() {
		String result = "";
		switch (measurementSystem) {
		case METRIC:
			result = "Kg";
			break;
		case IMPERIAL:
			result = "lb";
			break;
		}
		return result;
	}

	public synchronized String getElevationUnit() {
		String result = "";
		switch (measurementSystem) {
		case METRIC:
			result = "m";
			break;
		case IMPERIAL:
			result = "ft";
			break;
		}
		return result;
	}

	public synchronized String getSpeedUnit() {
		String result = "";
		switch (measurementSystem) {
		case METRIC:
			result = "Km/h";
			break;
		case IMPERIAL:
			result = "mph";
			break;
		}
		return result;
	}
    
    /**
     * Rebuilds a session from the stored token and expiry, kept as epoch milliseconds, only when
     * the saved state is LOGGED_IN. In any other state it returns null without calling the SDK.
     */
    public synchronized Session openFacebookSession(Context context, Session.StatusCallback callback) {
        Session session = null;
        if (facebookState == LoginState.LOGGED_IN) {
            session = Session.openActiveSessionWithAccessToken(context,
                    AccessToken.createFromExistingAccessToken(
                            facebookAccessTokenData,
                            new Date(facebookAccessTokenExpires),
                            null, null, null),
                    callback);
        }
    	
    	return session;
    }
	
	/**
	 * These thresholds must equal formatDistance's so the number and unit agree. Metric switches
	 * to Km at 1000 m. Imperial switches from ft to mi at 1609.344 m, one mile.
	 */
	public synchronized String getDistanceUnit(double meters) {
		String result = "";
		switch (measurementSystem) {
		case METRIC:
			result = meters >= 1000 ? "Km" : "m";
			break;
		case IMPERIAL:
			result = meters >= 1609.344 ? "mi" : "ft";
			break;
		}
		return result;
	}
	
	/**
	 * Writes every persisted field in one commit, including each setter change made since the last
	 * save.
	 */
	public synchronized void save() {
		Editor editor = prefs.edit();
		
		// Stored as the ordinal and read back through Sport.fromValue.
		editor.putInt("Sport", sport.ordinal());
		editor.putString("MeasurementSystem", measurementSystem == MeasurementSystem.METRIC ? "metric" : "imperial");
		editor.putString("Gender", gender == Gender.MALE ? "male" : "female");
		editor.putInt("Weight", weight);
		editor.putBoolean("InternetConnectionOverWifiOnly", internetConnectionOverWifiOnly);
		editor.putBoolean("NotificationDuringRecording", notificationDuringRecording);
		editor.putLong("DeletedPathsLength", deletedPathsLength);
		editor.putBoolean("InitialLicenseValidity", initialLicenseValidity);
		editor.putString("DeviceId", deviceId);
		editor.putString("FacebookAccessTokenData", facebookAccessTokenData);
		editor.putLong("FacebookAccessTokenExpires", facebookAccessTokenExpires);
		editor.putInt("FacebookAccessTokenState", facebookState.ordinal());
		editor.putBoolean("AutoDetectRisingPathsEnabled", autoDetectRisingPathsEnabled);
		editor.putInt("UncaughtExceptionFilter", uncaughtExceptionFilter);
		editor.putInt("CaughtExceptionFilter", caughtExceptionFilter);
		editor.putLong("GatewayInfoValidity", gatewayInfoValidity);
        editor.putLong("NetworkQuietPeriod", networkQuietPeriod);
        editor.putLong("UiNetworkQuietPeriod", uiNetworkQuietPeriod);
		// A null date is stored as 0.
		editor.putLong("SuggestedSignInRemindDate", suggestedSignInRemindDate != null ? suggestedSignInRemindDate.getTime() : 0);
		editor.putLong("GlobalDatabaseVersion", globalDatabaseVersion);
		editor.putBoolean("RemotelyLoggedIn", remotelyLoggedIn);
		// With no location, any coordinates already stored are left in place rather than cleared.
		if (lastKnownLocation != null) {
			editor.putFloat("LastKnownLocationLongitude", (float) lastKnownLocation.getLongitude());
			editor.putFloat("LastKnownLocationLatitude", (float) lastKnownLocation.getLatitude());
			editor.putFloat("LastKnownLocationAltitude", (float) lastKnownLocation.getAltitude());
		}
		editor.putBoolean("WelcomeDialogToBeDisplayed", welcomeDialogToBeDisplayed);
		editor.putBoolean("SlopeExecutionsUploadRequired", slopeExecutionsUploadRequired);
        editor.putLong("LastUploadedSlopeExecution", lastUploadedSlopeExecution);
		
		// commit() writes synchronously on the calling thread.
		editor.commit();
	}
	
	public synchronized void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Adds to the running total rather than replacing it.
	 */
	public synchronized void addDeletedPathsLength(long pathsLength) {
		deletedPathsLength += pathsLength;
	}

	public synchronized void setGender(Gender gender) {
		this.gender = gender;
	}

	public synchronized void setMeasurementSystem(MeasurementSystem measurementSystem) {
		this.measurementSystem = measurementSystem;
	}

	public synchronized void setSport(Sport sport) {
		this.sport = sport;
	}
	
	public synchronized void setFacebookUser(GraphUser user) {
		Logger.log("Set facebook user " + user);
		this.facebookUser = user;
	}
	
	public synchronized void setSuggestedSignInRemindDate(Date suggestedSignInRemindDate) {
		this.suggestedSignInRemindDate = suggestedSignInRemindDate;
	}
	
	public synchronized void setInternetConnectionOverWifiOnly(boolean internetConnectionOverWifiOnly) {
		this.internetConnectionOverWifiOnly = internetConnectionOverWifiOnly;
	}
	
	/**
	 * Copies the token and expiry from an OPENED session. A null or non-opened session instead
	 * clears them to "" and 0 and sets LOGGED_OUT. Each field is compared on its own, and the
	 * result tells the caller whether any of them changed.
	 */
	public synchronized boolean updateFacebookSession(Session session) {
		boolean hasChanged = false;
		LoginState state;
		String accessTokenData;
		long accessTokenExpires;
		if (session != null && session.getState().equals(SessionState.OPENED)) {
			accessTokenData = session.getAccessToken();
			accessTokenExpires = session.getExpirationDate().getTime();
			state = LoginState.LOGGED_IN;
		} else {
			accessTokenData = "";
			accessTokenExpires = 0;
			state = LoginState.LOGGED_OUT;
		}
		if (!facebookAccessTokenData.equals(accessTokenData)) {
			facebookAccessTokenData = accessTokenData;
			hasChanged = true;
		}
		if (facebookAccessTokenExpires != accessTokenExpires) {
			facebookAccessTokenExpires = accessTokenExpires;
			hasChanged = true;
		}
		if (facebookState != state) {
			facebookState = state;
			hasChanged = true;
		}
		if (hasChanged) {
			// save() writes all fields, so any setter changes still pending are persisted here
			// too.
			save();
		}
		
		return hasChanged;
	}
	
	public synchronized Sport getSport() {
        return sport;
    }
	
	/**
	 * Metric: 850 m gives "850" and 2500 m gives "2.50" km. Imperial: 1000 m gives round(3280.84)
	 * = "3281" ft, and 3218.688 m gives 3218.688*0.000621371192 = "2.00" mi. No unit is appended;
	 * getDistanceUnit supplies it.
	 */
	public synchronized String formatDistance(double meters) {
    	String result = "";
    	switch (measurementSystem) {
    	case METRIC:
    		result = meters >= 1000 ? decimalFormat.format(meters / 1000.0) : Long.valueOf(Math.round(meters)).toString();
    		break;
    	case IMPERIAL:
    		result = meters >= 1609.344 ? decimalFormat.format(meters * 0.000621371192) : Long.valueOf(Math.round(meters * 3.2808399)).toString();
    		break;
    	}
    	return result;
    }

	public synchronized void setUncaughtExceptionFilter(int minVersion) {
		uncaughtExceptionFilter = minVersion;
	}

	public synchronized void setNotificationDuringRecording(boolean notificationDuringRecording) {
		this.notificationDuringRecording = notificationDuringRecording;
	}

	public synchronized MeasurementSystem getMeasurementSystem() {
        return measurementSystem;
    }
	
	/**
	 * Input is in metres, so 100 gives "100" or, in feet, round(328.08) = "328".
	 */
	public synchronized String formatElevation(double meters) {
		String result = "";
		switch (measurementSystem) {
		case METRIC:
			result = Long.valueOf(Math.round(meters)).toString();
			break;
		case IMPERIAL:
			result = Long.valueOf(Math.round(meters * 3.2808399)).toString();
			break;
		}
		return result;
	}

	public synchronized void setCaughtExceptionFilter(int minVersion) {
		caughtExceptionFilter = minVersion;
	}

	public synchronized void setInitialLicenseValidity(boolean initialLicenseValidity) {
		this.initialLicenseValidity = initialLicenseValidity;
	}

	public synchronized Gender getGender() {
        return gender;
    }

	/**
	 * Input is in metres per second, so 10 gives round(36.0) = "36" km/h or round(22.37) = "22"
	 * mph.
	 */
	public synchronized String formatSpeed(double speed) {
		String result = "";
		switch (measurementSystem) {
		case METRIC:
			result = Long.valueOf(Math.round(speed * 3.6)).toString();
			break;
		case IMPERIAL:
			result = Long.valueOf(Math.round(speed * 2.23693629)).toString();
			break;
		}
		return result;
	}
	
	public synchronized void setAutoDetectRisingPathsEnabled(boolean autoDetectRisingPathsEnabled) {
		this.autoDetectRisingPathsEnabled = autoDetectRisingPathsEnabled;
	}

	public synchronized int getWeight() {
        return weight;
    }
	
	/**
	 * The stored value stays in kilograms; only the shown number changes, so 80 kg shows as
	 * round(176.37) = 176 lb.
	 */
	public synchronized int getDisplayWeight() {
		if (measurementSystem == MeasurementSystem.METRIC)
			return weight;
		else
			return (int) Math.round(kgToLb(weight));
	}

	public synchronized void setLastUploadedSlopeExecution(long lastUploadedSlopeExecution) {
		this.lastUploadedSlopeExecution = lastUploadedSlopeExecution;
	}
	
	public void setWelcomeDialogToBeDisplayed(boolean welcomeDialogToBeDisplayed) {
		this.welcomeDialogToBeDisplayed = welcomeDialogToBeDisplayed;
	}
	
	public void setSlopeExecutionsUploadRequired(boolean slopeExecutionsUploadRequired) {
		this.slopeExecutionsUploadRequired = slopeExecutionsUploadRequired;
	}
	
	public synchronized boolean isInternetConnectionOverWifiOnly() {
        return internetConnectionOverWifiOnly;
    }

	public synchronized boolean isNotificationDuringRecording() {
		return notificationDuringRecording;
	}

	/**
	 * Picks the filter for uncaught or caught exceptions, where 0 means no filter. Otherwise the
	 * running version code must reach the filter, so a filter of 57 with version 55 gives false. A
	 * version code that can't be read also gives false.
	 */
	public boolean isVersionSufficient(boolean uncaught) {
		int minVersion = uncaught ? uncaughtExceptionFilter : caughtExceptionFilter;
		if (minVersion != 0) {
            try {
                if (AppUtils.getVersionCode() < minVersion)
                    return false;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
		}
		return true;
	}

	public synchronized long getDeletedPathsLength() {
		return deletedPathsLength;
	}

	public synchronized boolean isInitialLicenseValid() {
		return initialLicenseValidity;
	}

	public synchronized String getDeviceId() {
		return deviceId;
	}
	
	public synchronized String getFacebookAccessTokenData() {
		return facebookAccessTokenData;
	}
	
	public synchronized long getFacebookAccessTokenExpires() {
		return facebookAccessTokenExpires;
	}
	
	public synchronized LoginState getFacebookState() {
		return facebookState;
	}

	public synchronized boolean isAutoDetectRisingPathsEnabled() {
		return autoDetectRisingPathsEnabled;
	}

	/**
	 * True only when both the Facebook state and the remote flag are set.
	 */
	public synchronized boolean isLoggedInToRemote() {
		return isFacebookLoggedIn() && isRemotelyLoggedIn();
	}
	
	public synchronized long getGatewayInfoValidity() {
		return gatewayInfoValidity;
	}
	
	public synchronized long getNetworkQuietPeriod() {
		return networkQuietPeriod;
	}

	public synchronized long getUiNetworkQuietPeriod() {
		return uiNetworkQuietPeriod;
	}

	public synchronized Date getSuggestedSignInRemindDate() {
		return suggestedSignInRemindDate;
	}
	
	public synchronized long getGlobalDatabaseVersion() {
		return globalDatabaseVersion;
	}
	
	public boolean isRemotelyLoggedIn() {
		return remotelyLoggedIn;
	}
	
	public boolean isFacebookLoggedIn() {
		return facebookState == LoginState.LOGGED_IN;
	}
	
	/**
	 * Prefers a fresh location from AppUtils.findLastLocation and caches it in lastKnownLocation,
	 * which the next save() persists. Without a fresh location it returns the cache, possibly
	 * loaded from prefs, or null when neither exists.
	 */
	public TrackPoint getLastKnownLocation() {
		TrackPoint result = null;
		TrackPoint foundLocation = AppUtils.findLastLocation(null);
		if (foundLocation != null) {
			result = foundLocation;
            lastKnownLocation = foundLocation;
		} else if (lastKnownLocation != null) {
			result = lastKnownLocation;
		}
		return result;
	}
	
	public boolean isWelcomeDialogToBeDisplayed() {
		return welcomeDialogToBeDisplayed;
	}
	
	public boolean isSlopeExecutionsUploadRequired() {
		return slopeExecutionsUploadRequired;
	}
	
	public synchronized long getLastUploadedSlopeExecution() {
		return lastUploadedSlopeExecution;
	}
}
