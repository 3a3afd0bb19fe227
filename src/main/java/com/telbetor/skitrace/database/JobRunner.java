package com.telbetor.skitrace.database;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.format.DateUtils;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.CrashHandler;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.Job;
import com.telbetor.skitrace.path.JobSign;
import com.telbetor.skitrace.path.JobStatus;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.NetworkMode;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.path.TrackPoint;
import com.telbetor.skitrace.server.AesCipher;
import com.telbetor.skitrace.server.GatewayRequest;
import com.telbetor.skitrace.server.ResortData;
import com.telbetor.skitrace.server.SignRequest;
import com.telbetor.skitrace.server.SignResponse;
import com.telbetor.skitrace.server.SoftwareUpdateConfig;
import com.telbetor.skitrace.server.SyncRequest;
import com.telbetor.skitrace.server.UpdateLevel;
import com.telbetor.skitrace.service.LocalizationService;
import com.telbetor.skitrace.service.ServiceEvent;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is intended to be used as a thread capable of running jobs by
 * calling their appropriate code.
 * 
 * This code runs in a single thread that loops forever, sleeping between
 * consecutive runs of the jobs queue.
 * 
 */
public class JobRunner extends Thread {

	/**
	 * The handler that dispatches to the UI thread.
	 */
	private Handler uiHandler;

	/**
	 * The store used to access the database from.
	 */
	private DatabaseManager jobStore;

	/**
	 * The store used to access the database from.
	 */
	private DatabaseManager spotStore;

	/**
	 * The user settings.
	 */
	UserSettings settings;

	/**
	 * The localization service used to notify the ui to redraw.
	 */
	private LocalizationService localizationService;

	private long quietSecsDefault;

	private long quietSecsAlternate;

	/**
	 * The last time a server activity occurred. This is used to enforce a quiet
	 * period between connections to the remote server.
	 */
	private Date quietStart;

	/**
	 * 
	 * @param uiHandler
	 *            The handler that dispatches to the UI thread.
	 * 
	 */
	public JobRunner(Handler uiHandler, DatabaseManager jobStore, DatabaseManager spotStore,
			UserSettings settings, LocalizationService localizationService) {
		this.uiHandler = uiHandler;
		this.jobStore = jobStore;
		this.spotStore = spotStore;
		this.settings = settings;
		this.localizationService = localizationService;
	}

	/**
	 * 
	 * @param job
	 *            The job instance to be run
	 * @return the amount of time to intend back off before running this job
	 *         again. Return zero in case the job has been completed and needs
	 *         to be deleted.
	 * @throws PackageManager.NameNotFoundException
	 * @throws IOException
	 * @throws JSONException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 */
	private long runJob(Job job) throws PackageManager.NameNotFoundException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		// Each case returns seconds to back off, or 0 to delete the job. A false result from a
		// store call maps to a retry delay: 60*60 is one hour and 60*60*24 is one day.
		switch (job.getType()) {
		case UPDATE_SKI_LIFTS_WITH_RESORTS:
			if (!this.jobStore.updateSkiLiftsWithResorts(false)) {
				return 60 * 60 * 24;
			}			break;

		case UPDATE_SLOPE_EXECUTIONS_WITH_DAYS:
			 if (!this.jobStore.updateSlopeExecutionsWithDays()) { return 60 * 60; }
			break;

		case RECALCULATE_RESORT:
			// If the resort has actually been recalculated and the user is signed in,
			// then schedule a resort synchronization with the remote server
			if (this.jobStore.recalculateResort(job.getParameter()) && settings.isFacebookLoggedIn()) {
				this.jobStore.scheduleJobNow(JobType.RESORT_SYNCUP, job.getParameter());
				return 0;
			}
			return 60 * 60;
			
		case RECALCULATE_DAY:
			if (!this.jobStore.refreshDayIfStale(job.getParameter())) { return 60 * 60 * 24; }
			break;
			
		case EVALUATE_SKILIFT_RESORT:
			if (this.jobStore.geocodeSkiLiftById(job.getParameter()) && settings.isLoggedInToRemote()) {
				this.jobStore.scheduleJobNow(JobType.SKILIFT_SYNCUP, job.getParameter());
				return 0;
			}
			return 60 * 60;
			
		case EVALUATE_GENERIC_PATHS_ALTITUDE:
			// Completes when evaluation succeeds, otherwise retries after one day.
			return this.jobStore.evaluateGenericPathsAltitude() ? 0 : (60 * 60 * 24);
			
		case RECALCULATE_SLOPES_MAX_SPEED:
			return this.jobStore.recalculateSlopesMaxSpeed() ? 0 : (60 * 60 * 24);

			
		case DATABASE_UPGRADE:
			// Retrieve database metadata (such as resorts definitions) from remote server
			if (!syncGeoSpot(0, true)) { return 60 * 60; }
			break;

		case GEOSPOT_RETRIEVE:
			// Retrieve database metadata (such as resorts definitions) from remote server
			if (!syncGeoSpot(job.getParameter(), false)) { return 10 * 60; }
			// Retry only for global jobs
			if (job.getParameter() == 0)
				return 60 * 60;	
			
			break;

		case CHECK_USER_SESSION:
			// Check the current user session state and schedule a remote sign
			// in when needed
			checkFacebookSession();

			break;

		case REMOTE_SIGN:
			if (!checkSessionStatus()) { return 10 * 60; }
			break;

		case GATEWAY_INFO_REFRESH:
			// On success the next refresh is scheduled after the validity the server sent. On
			// failure it retries in one hour.
			return refreshGatewayInfo() ? this.settings.getGatewayInfoValidity() : 60 * 60;

		case SOFTWARE_UPDATE_DISPLAY:
			// The backoff comes from checkSoftwareUpdate: 0 completes the job, two hours repeats
			// the display.
			return checkSoftwareUpdate();

		case REMOTE_SYNCUP:
			// A successful empty sync repeats after a day; a failed one retries after an hour.
			return syncEmptyBatch() ? 60 * 60 * 24 : 60 * 60;

		case CHECK_DAYS_AGAINST_SLOPE_EXECUTION_DATE:
			this.jobStore.checkDaysAgainstSlopeExecutionDate();
			break;

		case SKILIFT_SYNCUP:
			if (!syncSkiLift(job.getParameter())) { return 60 * 60; }
			break;

		case SLOPE_EXECUTION_SYNCUP:
			if (!syncSlopeExecution(job.getParameter())) { return 60 * 60; }
			break;

		case DAY_SYNCUP:
			if (!syncDay(job.getParameter())) { return 60 * 60; }
			break;

		case RESORT_SYNCUP:
			if (!syncResort(job.getParameter())) { return 60 * 60; }
			break;

		default:
			return 60 * 60 * 24;
			
		}
		return 0;
	}

	/**
	 * Returns the seconds left in the quiet period, never negative. UI-requested jobs use the
	 * alternate period. A period of 0 or less disables waiting.
	 */
	private long remainingQuietSecs(boolean uiRequested) {
		long quietSecs;
		if (!uiRequested)
			quietSecs = quietSecsDefault;
		else
			quietSecs = quietSecsAlternate;
		
		// Example: with a 30 second period and 12 seconds since quietStart, this returns 18.
		return (quietSecs > 0) ? 
			Math.max(0, quietSecs - AppUtils.elapsedSeconds(this.quietStart, new Date(System.currentTimeMillis())))
		:
			0; 
	}

	private boolean syncSkiLift(long parameter) throws PackageManager.NameNotFoundException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		boolean ok = false;

		Logger.log("Skilift syncup localid " + parameter + " BEGIN");

		SyncRequest sp = new SyncRequest(this.settings);

		// Parameter 0 uploads all ski lifts in batches of 8. A failed batch stops the loop, and
		// count stays non-zero so the final upload is attempted; the sync then still fails, as the
		// lifts after that batch were not sent.
		if (parameter == 0) {
			int count = 0;
			boolean allSent = true;
			for (SkiLift path : this.jobStore.queryLifts("", new String[] {}, "", true)) {
				sp.addSkilift(path);

				if (++count >= 8) {
					if (!uploadBatch(sp)) {
						allSent = false;
						break;
					}
					count = 0;
				}
			}

			// count == 0 means the last batch was already uploaded, or there were no ski lifts, so
			// nothing is left to send.
			ok = (count == 0 || applyServerResponse(sp)) && allSent;
		} else {
			SkiLift path = this.jobStore.getSkiLift(parameter, true, true, true, null);
			if (path != null)
				sp.addSkilift(path);
			else {
				Logger.log("SkiLift with localid " + parameter
						+ " doesn't exist anymore, remove it remotely as well");

				// A lift deleted locally is cancelled on the server under the same local id.
				sp.cancelSkilift(parameter);
			}
			ok = applyServerResponse(sp);
		}

		Logger.log("Skilift syncup localid " + parameter + " END, completed=" + ok);
		return ok;
	}

	/**
	 * Synchronizes the geo spot data for a specific resort.
	 * 
	 * @param resortId
	 *            The resort identifier to synchronize
	 * @param globalRequested 
	 * @return true in case it has been successful, false otherwise. A situation
	 *         when this method returns false is for example having no GPS
	 *         location information when no global load is required.
	 * @throws PackageManager.NameNotFoundException
	 * @throws java.io.IOException
	 * @throws JSONException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 */
	private boolean syncGeoSpot(long resortId, boolean globalRequested) throws PackageManager.NameNotFoundException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		long lastVersion = this.settings.getGlobalDatabaseVersion();
		
		// A forced global load sends version 0. A stored version of 0 also triggers a global load.
		if (globalRequested)
			lastVersion = 0;
		
		boolean loadGlobalDatabase = (globalRequested || lastVersion == 0);
		boolean ok = false;
		ArrayList<Long> resortIds = new ArrayList<Long>();

		if (!loadGlobalDatabase && resortId == 0) {
			TrackPoint location = this.localizationService.getLocationStatus();

			if (location == null)
				return ok;

			// Nearby resorts are those within 1e4 of the current location.
			for (Region resort : this.spotStore.findResortsNear(location, 1e4, false))
				// Download lower levels information only in case no ski lifts have already been defined within that resort
				if (spotStore.countLifts(resort) == 0)
					resortIds.add(resort.getId());
		} else if (resortId == 0 || this.spotStore.getResort(resortId) != null)
			resortIds.add(resortId);

		
		// With nothing to fetch and no global load required, the method reports success without
		// contacting the server.
		if (resortIds.isEmpty() && !loadGlobalDatabase)
			ok = true;
		else {
			Logger.log("GeoSpot syncup resortId: " + resortId + " BEGIN");
			SyncRequest sp = new SyncRequest(this.settings);

			if (loadGlobalDatabase)
				sp.retrieveGeospot(lastVersion, LocationType.RESORT, 0);
			else 
				for (long identifier : resortIds)
					sp.retrieveGeospot(lastVersion, LocationType.SKILIFT, identifier);


			ok = applyServerResponse(sp);
			if (ok) {
				// After a global load, a global GEOSPOT_RETRIEVE is queued so that the per-resort
				// ski lift data follows.
				if (loadGlobalDatabase)
					this.jobStore.scheduleJobNow(JobType.GEOSPOT_RETRIEVE, 0);

				// Refresh UI with the updated resorts and ski lifts
				refreshUi(loadGlobalDatabase);
			}

			Logger.log("GeoSpot syncup resortId " + resortId + " END, completed=" + ok);
		}

		return ok;
	}

	/**
	 * Uploads the given batch to the remote host and processes the response by
	 * applying returned DML to the geo spot local database
	 * 
	 * @param sp
	 * @return
	 * @throws PackageManager.NameNotFoundException
	 * @throws java.io.IOException
	 * @throws JSONException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 */
	private boolean uploadBatch(SyncRequest sp) throws PackageManager.NameNotFoundException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		// Enforce quiet period
		waitQuietPeriod(false);

		// Apply server response to local database
		boolean ok = applyServerResponse(sp);
		if (ok) {
			// The request is cleared only after a successful upload, so a failed batch keeps its
			// items.
			sp.resetRequest();

			// Register the last activity, to enforce quiet
			// period
			touchQuietTimer();
		}

		// The quiet timer is touched whether or not the upload succeeded.
		touchQuietTimer();
		return ok;
	}

	private void waitQuietPeriod(boolean uiRequested) {
		long remainingSecs = remainingQuietSecs(uiRequested);
		
		if (remainingSecs > 0) {
			Logger.log("Sleep for " + remainingSecs + " secs to respect network quiet period");
			try {
				synchronized (this) {
					// This waits on this thread's own monitor, so a notify on this object can end
					// the quiet wait early. An interrupt is kept for the run loop to stop on.
					wait(remainingSecs * DateUtils.SECOND_IN_MILLIS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private boolean syncResort(long parameter) throws PackageManager.NameNotFoundException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		boolean ok = false;

		Logger.log("Resort syncup localid " + parameter + " BEGIN");

		SyncRequest sp = new SyncRequest(this.settings);

		if (parameter == 0) {
			int count = 0;
			for (Region resort : this.jobStore.queryResorts("", new String[] {}, "", true)) {
				sp.addResort(resort);

				// All resorts are uploaded in batches of 16, using the same final-remainder rule
				// as ski lifts.
				if (++count >= 16) {
					if (!uploadBatch(sp))
						break;
					count = 0;
				}
			}

			ok = (count == 0 || applyServerResponse(sp));
		} else {
			sp.addResort(this.jobStore.getResort(parameter));
			ok = applyServerResponse(sp);
		}

		Logger.log("Skilift syncup localid " + parameter + " END, completed=" + ok);
		return ok;
	}

	/**
	 * Applies the server response by parsing the request executed in the given
	 * AjaxRequest instance, right now a SyncRequest.
	 * 
	 * @param request
	 *            The request to apply server response to.
	 * @return true in case it has been successful, false otherwise
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws PackageManager.NameNotFoundException
	 * @throws java.io.IOException
	 * @throws JSONException
	 */
	private boolean applyServerResponse(SyncRequest request) throws PackageManager.NameNotFoundException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		boolean ok = false;
		// A new cipher is generated for every request, and the response is decrypted with that
		// same cipher.
		AesCipher cipher = AesCipher.generate();

		List<NameValuePair> params = request.buildSyncParams(cipher);
		String resp = AppUtils.fetchUrl(request.getUrl(), params);

		if (resp != null) {
			DatabaseManager db = DatabaseManager.getGlobalInstance(this.localizationService);
			ResortData resortData = new ResortData(resp, cipher);

			// A response is accepted only if its request id is one higher than the id that was
			// sent.
			ok = (resortData != null && resortData.isOk() && resortData.checkRequestId(request.getRequestId() + 1));
			if (ok) {
				TreeMap<Long, Region> resorts = db.getResortsById();

				// Apply responses to resort and ski lift tables
				long geoSpotsCount = resortData.getGeoSpotCount();
				if (geoSpotsCount != 0) {
					long dbVersion = resortData.getGeoSpotVersion(0);
					// A new global version wipes the spot store before the new rows are saved, so
					// no data from the old version remains.
					if (dbVersion != this.settings.getGlobalDatabaseVersion()) {
						Logger.log("Global database version upgraded from " + this.settings.getGlobalDatabaseVersion() + " to " + resortData.getGeoSpotVersion(0));
						
						this.spotStore.clearAllData();
						this.settings.setGlobalDatabaseVersion(resortData.getGeoSpotVersion(0));
						this.settings.save();
					}
					
					// Retrieve detail information from geo spots set
					for (int i = 0; i < geoSpotsCount; ++i) {

						// Save resort to local database
						for (Region resort : resortData.loadResorts(i)) {
							db.saveResort(resort);
						}

						// Save ski lift paths to local database
						for (SkiLift path : resortData.loadSkiLifts(i, resorts)) {
							db.savePath(path, true, true, true, true);
						}
					}
				}

				// Schedule the jobs requested by the server
				long size = resortData.getRunJobCount();
				for (int j = 0; j < size; ++j) {
					// The server can queue jobs locally by type code and parameter.
					this.jobStore.scheduleJobNow(JobType.fromCode(resortData.getRunJobType(j)), resortData.getRunJobParameter(j));
				}
			}
		}

		return ok;
	}

	private void refreshUi(boolean resortsChanged) {
		if (resortsChanged) {
			this.localizationService.reloadResorts();
		}

		this.localizationService.reloadSkiLifts();

		if (this.localizationService.getTracker() != null) {
			this.localizationService.getTracker().clearSearchArea();
		}
	}

	private boolean syncSlopeExecution(long execId) throws PackageManager.NameNotFoundException,
			IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, JSONException {
		boolean ok = false;

		Logger.log("SlopeExecution syncup localid " + execId + " BEGIN");

		SyncRequest sp = new SyncRequest(this.settings);

		if (execId == 0) {
			// Parameter 0 uploads only executions whose id is above the last uploaded id, in _id
			// order and in batches of 4. The progress mark moves forward only after each
			// successful batch.
			long lastId = this.settings.getLastUploadedSlopeExecution();
			int count = 0;
			for (SlopeExecution e : this.jobStore.queryExecutions("", new String[] {}, "_id", true)) {
				if (e.getId() <= lastId)
					continue;

				sp.addSlopeExecution(e);

				if (++count >= 4) {
					if (!uploadBatch(sp))
						break;

					// Register the last uploaded id
					this.settings.setLastUploadedSlopeExecution(e.getId());
					this.settings.save();
					count = 0;
				}
			}

			ok = (count == 0 || applyServerResponse(sp));
		} else {
			SlopeExecution exec = this.jobStore.getSlopeExecution(execId, true, true, true, null);
			if (exec != null)
				sp.addSlopeExecution(exec);
			else {
				Logger.log("Slope execution with localid " + execId
						+ " doesn't exist anymore, remove it remotely as well");
				sp.cancelSkiliftRecord(execId);
			}

			ok = applyServerResponse(sp);
		}

		Logger.log("SlopeExecution syncup localid " + execId + " END, completed=" + ok);
		return ok;
	}

	/**
	 * Updates the start date for this timer to the current date. Equivalent to
	 * resetting, but without actually stopping it. This is a wrapper method
	 * that considers whether enforcing quiet is enabled or not (by having
	 * a quiet period > 0)
	 */
	private void touchQuietTimer() {
		if (this.quietSecsDefault > 0 || this.quietSecsAlternate > 0) {
			this.quietStart = new Date(System.currentTimeMillis());
		}
	}

	private boolean syncDay(long localId) throws PackageManager.NameNotFoundException,
			IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, JSONException {
		boolean ok = false;

		Logger.log("Day syncup localid " + localId + " BEGIN");

		SyncRequest sp = new SyncRequest(this.settings);

		if (localId == 0) {
			int count = 0;
			for (Day day : this.jobStore.retrieveDays().values()) {
				sp.addDay(day);

				// Days are uploaded in batches of 32.
				if (++count >= 32) {
					if (!uploadBatch(sp))
						break;
					count = 0;
				}
			}

			ok = (count == 0 || applyServerResponse(sp));
		} else {
			sp.addDay(jobStore.getDayById(localId));
			ok = applyServerResponse(sp);
		}

		Logger.log("Day syncup localid " + localId + " END, completed=" + ok);

		return ok;
	}

	private boolean checkSessionStatus() throws IOException, JSONException {
		boolean callCompleted = false;

		if (AppUtils.isNetworkAvailable(false)) {
			double compensation = this.jobStore.getTotalLength();
			SignRequest signRequest = new SignRequest(this.settings, compensation);

			try {
				AesCipher cipher = AesCipher.generate();
				List<NameValuePair> params = signRequest.signRequest(cipher);
				String resp = AppUtils.fetchUrl(signRequest.getUrl(), params);
				if (resp != null) {
					SignResponse result = new SignResponse(resp, cipher);

					boolean responseValid = (result != null && result.isOk() && result.checkRequestId(signRequest.getRequestId() + 1));
					if (responseValid) {
						String tokenState = result.getTokenState();

						if ("LoggedIn".equals(tokenState)) {
							// Only differences greater than 1 are added to the deleted paths
							// length.
							double diff = result.getTrackedLength() - compensation;
							if (diff > 1d) {
								// Increment the traced length by the difference
								Logger.log("Increment traced length of " + diff);
								this.settings.addDeletedPathsLength(Math.round(diff));
							}

							// The full set of syncs is scheduled once, on the first change to
							// remotely logged in.
							if (!this.settings.isRemotelyLoggedIn()) {
								// Synchronize ski lifts and ski executions upon
								// restoring the session, only if not already set
								// remotely as logged in

								this.jobStore.scheduleJobNow(JobType.SKILIFT_SYNCUP, 0);	
								if (this.settings.isSlopeExecutionsUploadRequired()) {
									// The progress mark is reset so that all slope executions are
									// uploaded again.
									this.settings.setLastUploadedSlopeExecution(0);
									this.jobStore.scheduleJobNow(JobType.SLOPE_EXECUTION_SYNCUP, 0);
								}

								// Retrieve resort data and possibly global data
								this.jobStore.scheduleJobNow(JobType.GEOSPOT_RETRIEVE, 0);
								// Schedule a full remote synch too
								this.jobStore.scheduleJobNow(JobType.REMOTE_SYNCUP, 0);
								
								this.settings.setRemotelyLoggedIn(true);
								this.settings.save();
							}
							callCompleted = true;
						} else if ("LoggedOut".equals(tokenState)) {
							this.settings.setRemotelyLoggedIn(false);
							this.settings.save();

							// On remote logout the geo spot data is cleared and its version reset,
							// so the next retrieval reloads everything.
							resetGlobalDatabase();
							refreshUi(true);
							callCompleted = true;
						}
					}
				}

			} catch (GeneralSecurityException e) {
				AppUtils.reportError(e);
			} catch (PackageManager.NameNotFoundException e) {
				AppUtils.reportError(e);
			}

		}
		return callCompleted;
	}

	private void resetGlobalDatabase() {
		Logger.log("Global database reset");
		this.spotStore.clearAllData();
		this.settings.setGlobalDatabaseVersion(0);
		this.settings.save();
	}

	private boolean syncEmptyBatch() throws PackageManager.NameNotFoundException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		Logger.log("Empty syncup BEGIN");

		SyncRequest sp = new SyncRequest(this.settings);
		return applyServerResponse(sp);
	}

	private boolean refreshGatewayInfo() throws PackageManager.NameNotFoundException, IOException,
			JSONException {
		boolean ok = false;

		if (AppUtils.isNetworkAvailable(false)) {
			JSONObject summary = this.jobStore.buildSummary();
			File exceptionDir = CrashHandler.getExceptionDir(this.localizationService, false);
			GatewayRequest gr = new GatewayRequest(this.settings, summary, exceptionDir);
			List<NameValuePair> params = gr.buildParams();

			// Exception files are cleared after a successful reply only when they were sent with
			// the request.
			boolean exceptionSent = true;

			// In case of Exception attachment involved, limit to WiFi
			// connections only when so configured
			if (!params.contains(new BasicNameValuePair("Exceptions", ""))) {
				if (this.settings.isInternetConnectionOverWifiOnly()) {
					if (!AppUtils.isNetworkAvailable(true)) {
						// Keep exceptions for a later delivery over WiFi: the request is built
						// again, with its checksum, from a folder that holds none
						exceptionSent = false;
						gr = new GatewayRequest(this.settings, summary, new File(exceptionDir, "none"));
						params = gr.buildParams();
					}
				}
			}

			String resp = AppUtils.fetchUrl(gr.getUrl(), params);
			if (resp != null) {
				SoftwareUpdateConfig sw = new SoftwareUpdateConfig(resp);

				ok = (sw != null && sw.isOk() && sw.checkRequestId(gr.getRequestId() + 1) && sw.getUpdateLevel() != UpdateLevel.UNDEFINED);
				if (ok) {
					// Save updated software download information
					sw.save(this.localizationService);

					try {
						this.settings.setUncaughtExceptionFilter(sw.getUncaughtExceptionFilter());
						this.settings.setCaughtExceptionFilter(sw.getCaughtExceptionFilter());
						this.settings.setGatewayInfoValidity(sw.getValidity());
						this.settings.setNetworkQuietPeriod(sw.getQuietPeriod());
						this.settings.setUiNetworkQuietPeriod(sw.getUiQuietPeriod());

						// A change to the upload flag resets the progress mark, so uploads start
						// again from the first execution.
						if (this.settings.isSlopeExecutionsUploadRequired() != sw.isUploadSlopeExecutions()) {
							this.settings.setSlopeExecutionsUploadRequired(sw.isUploadSlopeExecutions());
							this.settings.setLastUploadedSlopeExecution(0);
							
							if (settings.isFacebookLoggedIn()){
								this.jobStore.scheduleJobNow(JobType.SLOPE_EXECUTION_SYNCUP, 0);
							}
						}
					} catch (NumberFormatException e) {
						if (AppUtils.checkConnectivity())
							AppUtils.reportError(e);
					}
					this.settings.save();

					if (exceptionSent) {
						// Cleanup exception dir content if send worked
						gr.clearExceptionFiles();
					}

					this.localizationService.setLicenseInfo(sw);
				}
			}
		}

		return ok;
	}

	private long checkSoftwareUpdate() {
		// The default backoff shows the notice again in two hours. UNDEFINED, NO_UPDATE and
		// UPDATE_FORCED complete the job.
		long backoff = 2 * 60 * 60;

		SoftwareUpdateConfig result = this.localizationService.getLicenseInfo();
		if (result != null) {

			// Notify new software version available (and trigger it per update level)
			this.localizationService.postToMainWithData(ServiceEvent.NOTIFY_SOFTWARE_UPDATE, result);

			switch (result.getUpdateLevel()) {
			case UNDEFINED:
			case NO_UPDATE:
			case UPDATE_FORCED:
				// No further display needed, the job is completed
				backoff = 0;
				break;
			default:
				break;
			}

			
		}

		return backoff;
	}

	void checkFacebookSession()
	{
		// check facebook session and user login info
		Session session = Session.getActiveSession();
		if (session != null)
		{
			try {
				SessionState state = session.getState();
				
				// A remote sign-in is queued when the session data changed, or when the Facebook
				// and remote login states disagree.
				if (settings.updateFacebookSession(session)
						|| settings.isFacebookLoggedIn() != settings.isRemotelyLoggedIn()) {
					jobStore.scheduleJobNow(JobType.REMOTE_SIGN, 0);
				}

				if (!state.equals(SessionState.CLOSED) && !state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
					if (state.equals(SessionState.OPENED)) {
						// Use main thread to dispatch UI content retrieval
						Logger.log("Facebook session opened");

						// Only an OPENED session returns early and keeps the Facebook user. Every
						// other path clears the user and saves the settings.
						this.uiHandler.post(new MeRequestTask(this, session));
						return;
					}
				} else {
					Logger.log("Facebook session closed with state " + state);					
					settings.setFacebookUser(null);
				}

			} catch (IOException e) {
				AppUtils.reportError(e);
			}
		}

		this.settings.setFacebookUser(null);
		this.settings.save();
	}

	@Override
	public void run() {
		boolean sleepCompleted = false;

		// Start the quiet timer at thread start, so the first network job waits a full quiet
		// period and remainingQuietSecs never sees a null start date.
		this.quietStart = new Date();
		while (true) {
			LinkedList<Job> queue = null;
			
			try {
				// Check whether all network requests are to be blocked
				boolean noNetwork = false;
				boolean wifiRestricted = false;
				if (AppUtils.isNetworkAvailable(false)) {
					if (this.settings.isInternetConnectionOverWifiOnly() && !AppUtils.isNetworkAvailable(true))
						wifiRestricted = true;
				} else
					noNetwork = true;

				// sleepCompleted is false only on the first pass, before the first wait has
				// finished; after that it is always true.
				queue = this.jobStore.retrieveJobsToBeRun(sleepCompleted, noNetwork, wifiRestricted, false);
			} catch (Exception e1) {
				AppUtils.reportError(e1);
			}

			if (queue != null && !queue.isEmpty()) {
				UpdateLevel level = localizationService.getLicenseInfo() == null ? UpdateLevel.UNDEFINED : localizationService.getLicenseInfo().getUpdateLevel();
				boolean isolatedMode = level == UpdateLevel.UPDATE_FORCED_OR_ISOLATED || level == UpdateLevel.UPDATE_FORCED;
				long gatewayInfoValidity = settings.getGatewayInfoValidity();

				for (Job job : queue) {
					long remainingSecs;

					// Refresh the network quiet periods
					this.quietSecsDefault = settings.getNetworkQuietPeriod();
					this.quietSecsAlternate = settings.getUiNetworkQuietPeriod();
					
					// Do not skip jobs that does not send network messages
					if (job.getNetwork() != NetworkMode.NO_NETWORK) {
						// A job that is still inside the quiet period is not run. It is
						// rescheduled for the remaining time, capped at the gateway info validity.
						if ((remainingSecs = remainingQuietSecs(job.isUiRequested())) > 0) {
							Logger.log("Skipped: " + job.toString()	+ " (respecting network quiet period - need to wait " + remainingSecs + " seconds more)");
							try {
								job.scheduleIn(Math.min(remainingSecs, gatewayInfoValidity));
								jobStore.saveJob(job);
							} catch (IOException e) {
								AppUtils.reportError(e);
							}
							continue;
						}
						
						// In isolated mode only GATEWAY_INFO_REFRESH may reach the network. Other
						// network jobs are skipped without being saved, so they keep their stored
						// state.
						if (job.getType() != JobType.GATEWAY_INFO_REFRESH && isolatedMode) {
							Logger.log("Skipped: " + job.toString() + " (application isolated)");
							continue;
						}
					}
					
					// Set the "reschedule later" by default
					long backoff = 60 * 60;

					// Jobs that need a signed-in user run only while remotely logged in. Otherwise
					// they are skipped, and a remote sign-in is queued when a Facebook login
					// exists.
					if (settings.isLoggedInToRemote() || (job.getSign() != JobSign.SIGNED_IN)) {		

						// Run the pending job
						try {
							Logger.log("Running: " + job.toString() + "...");

							// RUNNING is saved before the job runs, so its state is recorded while
							// runJob is still working.
							job.setStatus(JobStatus.RUNNING);
							this.jobStore.saveJob(job);

							backoff = runJob(job);
							Logger.log(job.toString() + " ended with status " + (backoff == 0 ? "Completed" : "Sleep for " + backoff + " secs"));

							if (backoff == 0) {
								this.jobStore.deleteJob(job);
							}

						} catch (SocketTimeoutException e) {
							// Log error and save for retry
							Logger.logException("Network error #1", e);
							job.setStatus(JobStatus.NETWORK_ERROR);
						} catch (ConnectException e) {
							// Log error and save for retry
							Logger.logException("Network error #2", e);
							job.setStatus(JobStatus.NETWORK_ERROR);
						} catch (UnknownHostException e) {
							// Log error and save for retry
							Logger.logException("Network error #3", e);
							job.setStatus(JobStatus.NETWORK_ERROR);
						} catch (SocketException e) {
							// Log error and save for retry
							Logger.logException("Network error #4", e);
							job.setStatus(JobStatus.NETWORK_ERROR);
						} catch (EOFException e) {
							Logger.logException("Network error #5", e);
							job.setStatus(JobStatus.NETWORK_ERROR);
						} catch (JSONException e) {
							if (AppUtils.checkConnectivity())
								AppUtils.reportError(e);

							job.setStatus(JobStatus.NETWORK_ERROR);
						} catch (IOException e) {
							// Log error and save for retry
							AppUtils.reportError(e);
							job.setStatus(JobStatus.NETWORK_ERROR);
						} catch (Exception e) {
							AppUtils.reportError(e);
							job.setStatus(JobStatus.OTHER_ERROR);
						}

						// If to be re-run, save for later execution
						if (backoff != 0) {
							try {
								// Mark as error, unless a network error was kept above, and reschedule
								if (job.getStatus() != JobStatus.NETWORK_ERROR) job.setStatus(JobStatus.OTHER_ERROR);

								job.scheduleIn(backoff);

								this.jobStore.saveJob(job);
							} catch (IOException e1) {
								AppUtils.reportError(e1);
							}
						}
					} else {
						if (settings.isFacebookLoggedIn() && !settings.isRemotelyLoggedIn()) {
							// Schedule an additional job to trigger authentication to the server when signed into Facebook
							try {
								jobStore.scheduleJobNow(JobType.REMOTE_SIGN, 0);
							} catch (IOException e2) {
								AppUtils.reportError(e2);
							}

							Logger.log(job.toString() + " skipped since it requiring to be signed in, appending remote sign in job");
						} else {
							Logger.log(job.toString() + " skipped since it requiring to be signed in");
						}
					}

					// Register the network activity to enforce the quiet period
					if (job.getNetwork() != NetworkMode.NO_NETWORK)
						touchQuietTimer();
				}
			}

			try {
				// Sleep one minute after a pass that found jobs. The other branch always comes to
				// two minutes, because min(2, 10) minutes is 2 minutes.
				long msecs = queue != null && !queue.isEmpty() ? DateUtils.MINUTE_IN_MILLIS
						: Math.min(2 * DateUtils.MINUTE_IN_MILLIS, 10 * DateUtils.MINUTE_IN_MILLIS);

				Logger.log("Jobs runner, sleep for " + msecs + " msecs");

				synchronized (this) {
					this.wait(msecs);
					// This is set only when wait returns normally. An interrupt breaks the loop
					// and ends the thread instead.
					sleepCompleted = true;
				}
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
