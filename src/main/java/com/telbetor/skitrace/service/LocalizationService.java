/*
 * Android service that owns the location tracker, the database gateways and a background worker
 * thread, and turns most client calls into ServiceEvent messages. postToWorker* sends to the
 * LocationHandler on the worker thread and postToMain* sends to the static mainHandler; each
 * message carries the event's ordinal as what and an optional payload as obj. onCreate must finish
 * before any other method, because it sets up the context, both gateways and their job runner, the
 * tracker and the worker handler, in that order, before it posts the first notification.
 * onStartCommand passes along the start id and any counters, and it rebuilds the intent that
 * notifications open. updateNotification keeps foreground status and the user notification in step
 * with the tracker's recording state.
 */
package com.telbetor.skitrace.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.CrashHandler;
import com.telbetor.skitrace.Counters;
import com.telbetor.skitrace.Drawables;
import com.telbetor.skitrace.Edition;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TraceApp;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.gui.LicenseChecker;
import com.telbetor.skitrace.gui.MainActivity;
import com.telbetor.skitrace.path.AnnotatedPoint;
import com.telbetor.skitrace.path.GenericPath;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.path.TrackPoint;
import com.telbetor.skitrace.scenario.ScenarioRecorder;
import com.telbetor.skitrace.server.SoftwareUpdateConfig;
import com.telbetor.skitrace.server.UpdateLevel;
import com.facebook.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

public class LocalizationService extends Service {
	
	/**
	 * Recording state machine; its getState decides whether updateNotification enters or leaves
	 * the foreground.
	 */
	LocationTracker tracker;
	LocationManager locationManager;
	ScenarioRecorder scenarioRecorder;
	/**
	 * Filled by addProviderIfEnabled; a Vector keeps duplicates, so an enabled name added twice
	 * appears twice.
	 */
	Vector<String> enabledProviders = new Vector<String>();

	/**
	 * Built at field initialisation with this instance, so every bind of this service gets the
	 * same binder.
	 */
	private IBinder binder = new LocalBinder(this); 
	
	/**
	 * Target of postToMain; postEventWithData drops events while it is null.
	 */
	static Handler mainHandler;
	/**
	 * Static and reassigned by each onCreate, so it points at the worker of the most recently
	 * created service.
	 */
	private static LocationHandler workerHandler;
	private Looper workerLooper;

	
	boolean continuousUpdate = false;
	DatabaseManager gateway = null;
	private DatabaseManager secondaryGateway = null;
	/**
	 * Last config passed to setLicenseInfo; its update level is compared with the next config's
	 * level to avoid scheduling the display job twice.
	 */
	private SoftwareUpdateConfig licenseInfo = null;
	/**
	 * Taken only from the first start intent that carries extras, and never replaced afterwards.
	 */
	private Parcelable counters;
	/**
	 * Recording state at the last posted notification; updateNotification sets FLAG_ONGOING_EVENT
	 * only when the state differs from this or an error is shown.
	 */
	private RecordingState currentState = RecordingState.UNKNOWN;
	/**
	 * Guards startForeground so it is called once per recording stretch; reset when the service
	 * leaves the foreground.
	 */
	private boolean foregroundStarted = false;

	private NotificationManager notificationManager;
	private Intent activityIntent;
	private Session session;
	
	
	/**
	 * Sends an event to the given handler, if any.
	 */
	private static void postEvent(Handler handler, ServiceEvent event) {
		postEventWithData(handler, event, null);
	}

	/**
	 * Sends an event with associated data to the given handler, if any.
	 */
	private static void postEventWithData(Handler handler, ServiceEvent event, Object data) {
		// what is the event's ordinal, which ServiceEvent.fromOrdinal turns back into the
		// constant; with a null handler nothing is sent.
		if(handler != null) Message.obtain(handler, event.getCode(), data).sendToTarget();
	}
	
	
	private void createScenarioRecorder(Edition edition) {
		try {
			// Places the file in a folder named for the current date under ScenarioRecorder, with
			// a file name taken from the edition's package name.
			File  file = new File(Environment.getExternalStorageDirectory() + "/external_sd/SkiTraceDev", "ScenarioRecorder/" + AppUtils.getCurrentDate() + "/" + AppUtils.getPackageName(edition) + ".csv");
			
			// create directory if not existing
			if(!file.getParentFile().exists()) file.getParentFile().mkdirs();

			// If this constructor throws FileNotFoundException, scenarioRecorder stays null, and
			// onDestroy checks for that before it calls close.
			scenarioRecorder = new ScenarioRecorder(file);
			
		} catch (FileNotFoundException e) {
			Logger.log("Unable to create scenario recorder");
		}
	}

	void addProviderIfEnabled(String name) {
		// Needs locationManager, which onCreate assigns.
		if (locationManager.isProviderEnabled(name)) enabledProviders.add(name);
	}

	private void enableLogcatRedirect() {
		String sdRoot = Environment.getExternalStorageDirectory() + "/external_sd/SkiTraceDev";
		// Redirects only when the dev folder already exists on external storage; otherwise it
		// returns without logging anything.
		if(!new File(sdRoot).exists()) return;

		Date now = new Date();
		// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f"; removing the colons and turning the
		// space into a slash yields a day folder and a time-named file, such as
		// Log/yyyy-mm-dd/hhmmss.f.txt.
		File file = new File(sdRoot + "/" + "Log", new Timestamp(now.getTime()).toString().replace(":", "").replace(" ", "/")  + ".txt");

		// create directory if not existing
		if(!file.getParentFile().getParentFile().exists()) file.getParentFile().getParentFile().mkdir();
		// mkdir creates a single level, so the Log folder is made first and the day folder second;
		// their root was checked above.
		if(!file.getParentFile().exists()) file.getParentFile().mkdir();
		
		Logger.logDebug("Logging redirect to: " + file.getAbsolutePath());
		// -v time adds timestamps and -f writes to the file; the filters keep ActivityManager at
		// Info and SkiTrace at Debug, and *:S silences every other tag.
		String[] args = {"logcat", "-v", "time", "-f", file.getAbsolutePath(), "ActivityManager:I", "SkiTrace:D", "*:S"};		
		
		try {
			// Starts a separate logcat process; the returned Process is not kept, so nothing in
			// this class stops it.
			Runtime.getRuntime().exec(args);
		} catch (IOException e) {
			Logger.logException("ERR:" + e.getMessage(), e);
		}
	}

	/**
	 * Gets a shared instance to the Gateway.
	 */
	public DatabaseManager getGateway() {
		return gateway;
	}
	
	
	/**
	 * Only LIFT_RECORDING, SLOPE_RECORDING and PAUSE count as recording; any other state cancels
	 * notification 1 and leaves the foreground.
	 */
	synchronized void updateNotification(int errorId, boolean repeat) {
		RecordingState state = tracker.getState();
		UserSettings settings = tracker.getSettings();
		
		
		if(state == RecordingState.LIFT_RECORDING || state == RecordingState.SLOPE_RECORDING || state == RecordingState.PAUSE) {
			if(!settings.isNotificationDuringRecording() && errorId == 0) {
				if(!foregroundStarted) {
					// With notifications turned off and no error, the service still needs
					// startForeground to keep its priority, so it posts an empty Notification
					// once.
					startForeground(1, new Notification());
					foregroundStarted = true;
				}
				return;
			}
			
			
			boolean skiTrace = AppUtils.getTraceApp() == TraceApp.SKITRACE;

			String title = getString(skiTrace ? StringResourceIds.app_name_skitrace : StringResourceIds.app_name_biketrace) +" - ";
			String message = "";
			
			// Stays 0 only for states outside the switch, which the enclosing condition already
			// excludes.
			int stateMessage = 0;
			switch(state) {
			case LIFT_RECORDING:
				stateMessage = StringResourceIds.notify_skilift_recording;
				break;
			case PAUSE:
				stateMessage = StringResourceIds.notify_paused;
				break;
			case SLOPE_RECORDING:
				stateMessage = skiTrace ? StringResourceIds.notify_slope_recording : StringResourceIds.notify_trail_recording;				
				break;
			}

			// An error wins: the title gets the error suffix and no state text, and the message is
			// the error string.
			if(errorId != 0) {
				title += getString(StringResourceIds.notify_error);
				message = getString(errorId);
			} else  if(tracker.getCurrentPath() != null) {
				GenericPath path = tracker.getCurrentPath();
				// Only lift recordings and SlopeExecution paths show a length; others get 0, so
				// the parenthesised distance is left out and the message is just the label.
				double length = (state == RecordingState.LIFT_RECORDING || path instanceof SlopeExecution) ? path.getCounters().getLength() : 0;
				
				title = stateMessage != 0 ? title + getString(stateMessage) : title;
				message = path.getLabel() + ((length > 0)	? " (" + settings.formatDistance(length) + " " + settings.getDistanceUnit(length) + ")"	: "");
			} 
			
			// An alert icon marks error notifications; normal ones use the launcher icon.
			int iconResource = errorId == 0 ? Drawables.ic_launcher : android.R.drawable.ic_dialog_alert; 
			Notification notification = new Notification(iconResource, message, System.currentTimeMillis());

			activityIntent.putExtra("title", title);
			activityIntent.putExtra("message", message);
			// FLAG_UPDATE_CURRENT overwrites the extras of the existing request-code-0
			// PendingIntent, so MainActivity receives the latest title and message.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Repeated updates in an unchanged state without an error do not add
			// FLAG_ONGOING_EVENT.
			if(currentState != state || errorId != 0) notification.flags |= Notification.FLAG_ONGOING_EVENT;
			
	    	notification.flags |= Notification.FLAG_NO_CLEAR;
	    	
			notification.setLatestEventInfo(this, title, message, contentIntent);
			
			// NOTE: for errors, do not bind to foreground
			if(!foregroundStarted && errorId == 0) {
				// The first error-free notification starts the foreground with id 1; errors and
				// later updates reuse id 1 through the NotificationManager, replacing what is
				// shown.
				startForeground(1, notification);
				foregroundStarted = true;
			} else {
				notificationManager.notify(1, notification);
			}
			
			// Stored so the next call can tell whether the recording state has changed.
			currentState = state;
		} else { // not recording
			Logger.log("Cancel user notification");
			notificationManager.cancel(1);
			currentState = RecordingState.UNKNOWN;
			// stopForeground(true) also removes the foreground notification; clearing
			// foregroundStarted lets the next recording start call startForeground again.
			stopForeground(true);
			foregroundStarted  = false;
		}
	}
	
	public void deactivateLift(long id) {
	 	postToWorkerWithData(ServiceEvent.DEACTIVATE_LIFT, id);
	}
	
	public void connect(Handler eventsHandler) {
		postToWorkerWithData(ServiceEvent.CONNECT, eventsHandler);
	}

	public void setCounters(Counters counters) {
		postToWorkerWithData(ServiceEvent.SET_COUNTERS, counters);
	}
	
	public void setLicenseInfo(SoftwareUpdateConfig configInfo) throws IOException {
		if(configInfo != null) {
			UpdateLevel updateLevel = configInfo.getUpdateLevel();
			// The display job is scheduled only for a meaningful level that differs from the
			// stored one; for example, stored NO_UPDATE followed by new UPDATE_FORCED schedules
			// it, and UPDATE_FORCED twice schedules it once.
			if(updateLevel != UpdateLevel.UNDEFINED && updateLevel != UpdateLevel.NO_UPDATE && (licenseInfo == null || updateLevel != licenseInfo.getUpdateLevel())) {
				this.gateway.scheduleJob(JobType.SOFTWARE_UPDATE_DISPLAY, 0, true);
			}
		}
		
		// Stored even when null, which clears any earlier config without scheduling anything.
		licenseInfo = configInfo;
	}
	
	public void setLicense(LicenseChecker checker) {
		postToWorkerWithData(ServiceEvent.SET_LICENSE, checker);
	}
	
	void pushGenericPathAdd(GenericPath path) { 	
		postToMainWithData(ServiceEvent.PUSH_GENERIC_PATH_ADD, path);
	}
	
	public void postToMain(ServiceEvent event) {
		postEvent(mainHandler, event);
	}

	public void postToMainWithData(ServiceEvent event, Object data) {
		postEventWithData(mainHandler, event, data);
	}

	public void loadSettings(boolean downloadUpdate) {
		try{
			// Reloads from storage only if nothing is loaded yet or the level is UNDEFINED; if
			// that throws, the later steps are skipped and the error is reported.
			if(this.licenseInfo == null || licenseInfo.getUpdateLevel() == UpdateLevel.UNDEFINED) {
				setLicenseInfo(SoftwareUpdateConfig.load(AppUtils.getContext()));	
			}
			
			if(downloadUpdate) {
				gateway.scheduleJob(JobType.GATEWAY_INFO_REFRESH, 0, false);
			}
			
			if(licenseInfo != null) {
				// A forced update is posted to the main handler on every call, not just once.
				if(licenseInfo.getUpdateLevel() == UpdateLevel.UPDATE_FORCED) postToMainWithData(ServiceEvent.NOTIFY_SOFTWARE_UPDATE, licenseInfo);
			}
			
		} catch(Exception e) {
			AppUtils.reportError(e);
		}
	}
	
	
	public DatabaseManager getSecondaryGateway() {
		return secondaryGateway;
	}

	public void reloadUserDataForLift(long id) {
		postToWorkerWithData(ServiceEvent.RELOAD_USER_DATA_FOR_LIFT, id);
	}
	
	void pushGenericPathUpdate(GenericPath path) {		
		postToMainWithData(ServiceEvent.PUSH_GENERIC_PATH_UPDATE, path);
	}

	public void postToWorker(ServiceEvent event) {
		postEvent(workerHandler, event);
	}

	public void postToWorkerWithData(ServiceEvent event, Object data) {
		postEventWithData(workerHandler, event, data);
	}

	public void reloadSkiLifts() {
		postToMain(ServiceEvent.RELOAD_SKILIFTS);
	}

	public void deactivateSlope(long id) {
	 	postToWorkerWithData(ServiceEvent.DEACTIVATE_SLOPE, id);
	}	
	
	public void reloadResorts() {
		postToMain(ServiceEvent.RELOAD_RESORTS);
	}
	
	public void reloadUserDataForSlope(long id) {
		postToWorkerWithData(ServiceEvent.RELOAD_USER_DATA_FOR_SLOPE, id);
	}

	public LocationTracker getTracker() {
		return this.tracker;
	}

	/**
	 * Resets the tracker's search data and hands back its recording state.
	 */
	public RecordingState reset() {
		tracker.reset();
		return tracker.getState();
	}

	public AnnotatedPoint getLastLocation() {
		return tracker.getLastLocation();
	}

	public SoftwareUpdateConfig getLicenseInfo() {
		return licenseInfo;
	}


	
	/**
	 * Opens the session once and reuses it afterwards; its callback schedules a CHECK_USER_SESSION
	 * job.
	 */
	void ensureSession() {
		if(session == null) {
			session = tracker.getSettings().openFacebookSession(this, new SessionStatusCallback(this));
		}
	}
	
	public TrackPoint getLocationStatus() {
		// Asks the LocationManager, through AppUtils, for its last known location instead of the
		// tracker.
		return AppUtils.findLastLocation(locationManager);
	}
	
	@Override
    public IBinder onBind(Intent intent) {
    	return binder;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.log("onConfigurationChanged");
	}
	
	@Override
	public void onCreate() {
		// Safety first!
	     CrashHandler.install(getApplication());

	     // Must run before anything that calls AppUtils.getContext, including the license load at
	     // the end of this method.
	     AppUtils.setContext(this);
		
		Edition edition = AppUtils.getEdition(null); 
		if(edition == Edition.DEV) enableLogcatRedirect(); 
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		gateway = DatabaseManager.getInstance(this);
		secondaryGateway = DatabaseManager.getGlobalInstance(this);
		// The job runner is started with both gateways before the first job is scheduled.
		gateway.startJobsRunner(this, secondaryGateway);
		try {
			// An IOException here is only printed, and creation continues.
			gateway.scheduleJob(JobType.GATEWAY_INFO_REFRESH, 0, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Must exist before updateNotification below, which reads its state and settings.
		tracker = new LocationTracker(this);
		
		if(edition == Edition.DEV) createScenarioRecorder(edition);
		
	     // Create and start the service thread
	     HandlerThread handlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
	     handlerThread.start();
	    
	     // Get the HandlerThread's Looper and use it for our Handler 
	     workerLooper = handlerThread.getLooper();
	     // Built on the HandlerThread's looper, so postToWorker events run off the main thread at
	     // background priority.
	     workerHandler = new LocationHandler(this, workerLooper);
	     
		 // In a non-recording state this cancels any leftover notification; in a recording state
		 // it puts the service in the foreground.
		 updateNotification(0, true); // this return the service to foreground

	     try { // to load license info
	    	 // May schedule SOFTWARE_UPDATE_DISPLAY through the gateway, which is why it comes
	    	 // after the job runner has started.
	    	 setLicenseInfo(SoftwareUpdateConfig.load(AppUtils.getContext()));
		} catch (IOException e) {
			AppUtils.reportError(e);
		}
	}

	@Override
	public void onDestroy() {
		tracker.setState(RecordingState.IDLE);
		
		if(scenarioRecorder != null) {
			scenarioRecorder.close();
		}		

		// The worker thread ends with this service; the next instance starts its own.
		workerLooper.quit();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.log("onLowMemory");
		// Frees memory by dropping the tracker's search data, as reset() does.
		tracker.reset();
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Logger.log("onRebind");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Logger.log("onStart");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		   // For each start request, deliver the start ID to the worker thread
	     Message msg = workerHandler.obtainMessage();
	     // what is left at 0, which is UNKNOWN's code; arg1 carries the start id.
	     msg.arg1 = startId;
	     workerHandler.sendMessage(msg);
		
		// START_STICKY restarts can deliver a null intent, and counters are taken only once, from
		// the first start that has extras.
		if(counters == null && intent != null) {
			Bundle extras = intent.getExtras();
			if(extras != null) {
				counters = extras.getParcelable("counters");
				// Forwarded as SET_COUNTERS, the same event setCounters posts.
				postToWorkerWithData(ServiceEvent.SET_COUNTERS, counters);
			}
		}
		
		activityIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP makes a notification tap bring the existing MainActivity
		// forward instead of stacking a new one.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		boolean result = super.onUnbind(intent);

		Logger.log("onUnbind");
		return result;
	}

}
