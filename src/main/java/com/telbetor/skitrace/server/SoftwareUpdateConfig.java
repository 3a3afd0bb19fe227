/*
 * Holds the server's software update settings: version thresholds, messages, exception filters and
 * timing values, parsed without any cipher. load reads them from a file in the app's files
 * directory and deletes the file when no update applies; save writes the received JSON text back.
 * getUpdateLevel compares the installed version code with the thresholds from most to least severe
 * and caches the result. checkRequestId validates the id and a checksum built from the fields that
 * are present and non-default.
 */
package com.telbetor.skitrace.server;

import android.content.ContextWrapper;

import com.telbetor.skitrace.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SoftwareUpdateConfig extends JsonResponse {

    /**
     * UNDEFINED means not yet computed; getUpdateLevel replaces it on the first call that
     * succeeds.
     */
    private UpdateLevel updateLevel = UpdateLevel.UNDEFINED;

    public SoftwareUpdateConfig(String json) throws JSONException {
        super(json, null);
    }

    /**
     * Returns null when the file is missing or reading or parsing fails. For NO_UPDATE the file is
     * deleted, but the parsed object is still returned. If the level comes out UNDEFINED because
     * the version lookup failed, the file is kept.
     */
    public static SoftwareUpdateConfig load(ContextWrapper context) {
        try {
            File file = getFile(context);
            if (file.exists()) {
                String json = AppUtils.readFile(file).toString();
                SoftwareUpdateConfig response = new SoftwareUpdateConfig(json);
                if (response.getUpdateLevel() == UpdateLevel.NO_UPDATE) {
                    // We don't need this file if no update is needed
                    file.delete();
                }
                return response;
            }
        } catch (Exception ex) {
            AppUtils.reportError(ex);
        }
        return null;
    }

    private static File getFile(ContextWrapper context) {
        return new File(context.getFilesDir(), "SoftwareUpdate.cfg");
    }

    public int getInfoUpdateUpTo() {
        return getInt("InfoUpdateUpTo");
    }

    /**
     * Writes json, the exact text received, so a later load parses the same content; any existing
     * file is removed first.
     */
    public void save(ContextWrapper context) {
        File file = getFile(context);
        if (file.exists()) {
            file.delete();
        }

        try {
            AppUtils.writeFile(file, this.json);
        } catch (Exception ex) {
            AppUtils.reportError(ex);
        }
    }

    @Override
    public boolean checkRequestId(long requestId) {
        try {
            // Recompute the checksum and compare it with the one the server sent
            String responseChecksum = getChecksum();
            if (!super.checkRequestId(requestId)) {
                return false;
            }

            List<String> values = new ArrayList<String>();
            values.add(getReqId());
            values.add(getStatus());

            // getInt throws NumberFormatException on non-numeric text; only JSONException is
            // caught below, so that exception propagates to the caller.
            int infoUpdateUpTo = getInfoUpdateUpTo();
            int suggestUpdateUpTo = getSuggestUpdateUpTo();
            int isolateOrForceUpdateUpTo = getIsolateOrForceUpdateUpTo();
            int forceUpdateUpTo = getForceUpdateUpTo();
            if (infoUpdateUpTo != 0) {
                values.add(String.valueOf(infoUpdateUpTo));
            }
            if (suggestUpdateUpTo != 0) {
                values.add(String.valueOf(suggestUpdateUpTo));
            }
            if (isolateOrForceUpdateUpTo != 0) {
                values.add(String.valueOf(isolateOrForceUpdateUpTo));
            }
            if (forceUpdateUpTo != 0) {
                values.add(String.valueOf(forceUpdateUpTo));
            }

            String infoUpdateMessage = getInfoUpdateMessage();
            String suggestUpdateMessage = getSuggestUpdateMessage();
            String isolateOrForceUpdateMessage = getIsolateOrForceUpdateMessage();
            String forceUpdateMessage = getForceUpdateMessage();
            String messageHeader = getMessageHeader();
            String messageFooter = getMessageFooter();
            if (!(infoUpdateMessage.equals(""))) {
                values.add(infoUpdateMessage);
            }
            if (!(suggestUpdateMessage.equals(""))) {
                values.add(suggestUpdateMessage);
            }
            if (!(isolateOrForceUpdateMessage.equals(""))) {
                values.add(isolateOrForceUpdateMessage);
            }
            if (!(forceUpdateMessage.equals(""))) {
                values.add(forceUpdateMessage);
            }

            if (!(messageHeader.equals(""))) {
                values.add(messageHeader);
            }

            if (!(messageFooter.equals(""))) {
                values.add(messageFooter);
            }

            int uncaughtExceptionFilter = getUncaughtExceptionFilter();
            int caughtExceptionFilter = getCaughtExceptionFilter();
            long validity = getValidity();
            long quietPeriod = getQuietPeriod();
            long uiQuietPeriod = getUiQuietPeriod();
            boolean uploadSlopeExecutions = isUploadSlopeExecutions();
            if (uncaughtExceptionFilter != 0) {
                values.add(String.valueOf(uncaughtExceptionFilter));
            }

            if (caughtExceptionFilter != 0) {
                values.add(String.valueOf(caughtExceptionFilter));
            }

            if (validity != 0) {
                values.add(String.valueOf(validity));
            }

            if (quietPeriod != 0) {
                values.add(String.valueOf(quietPeriod));
            }

            if (uiQuietPeriod != 0) {
                values.add(String.valueOf(uiQuietPeriod));
            }

            if (uploadSlopeExecutions) {
                values.add("1");
            }

            values.add("Jz2dwUfntzRi27JFg1kx90ITTlouTdkTZu9lXydW7BG6OZzezjEU1ZmlTCfKv5DWSnZTvMycKaDiv9g4JGksz2L9tf1rWG9vwbnxFClvCTo2JdIJvoFXyJ0MIebhTYkw");

            String[] checksumValues = new String[values.size()];
            checksumValues = values.toArray(checksumValues);
            String checksum = AppUtils.hashStrings(checksumValues);

            return checksum.equals(responseChecksum);
        } catch (JSONException ex) {
            // Report the exception only if we are connected
            if (AppUtils.checkConnectivity()) {
                AppUtils.reportError(ex);
            }
            return false;
        }
    }

    public int getSuggestUpdateUpTo() {
        return getInt("SuggestUpdateUpTo");
    }

    public int getIsolateOrForceUpdateUpTo() {
        return getInt("IsolateOrForceUpdateUpTo");
    }

    public int getForceUpdateUpTo() {
        return getInt("ForceUpdateUpTo");
    }

    public String getInfoUpdateMessage() {
        return root.optString("InfoUpdateMessage");
    }

    public String getSuggestUpdateMessage() {
        return root.optString("SuggestUpdateMessage");
    }

    public String getIsolateOrForceUpdateMessage() {
        return root.optString("IsolateOrForceUpdateMessage");
    }

    public String getForceUpdateMessage() {
        return root.optString("ForceUpdateMessage");
    }

    public String getMessageHeader() {
        return root.optString("MessageHeader");
    }

    public String getMessageFooter() {
        return root.optString("MessageFooter");
    }

    public int getUncaughtExceptionFilter() {
        return getInt("UncaughtExceptionFilter");
    }

    public int getCaughtExceptionFilter() {
        return getInt("CaughtExceptionFilter");
    }

    /**
     * Read through getInt and widened, so a value outside int range throws NumberFormatException
     * even though the return type is long.
     */
    public long getValidity() {
        return getInt("Validity");
    }

    public long getQuietPeriod() {
        return getInt("QuietPeriod");
    }

    public long getUiQuietPeriod() {
        return getInt("UiQuietPeriod");
    }

    /**
     * True only when the field's text is "1", per getBool.
     */
    public boolean isUploadSlopeExecutions() { return getBool("UploadSlopeExecutions"); }

    /**
     * Example: version 12 with ForceUpdateUpTo 10, IsolateOrForceUpdateUpTo 0 and
     * SuggestUpdateUpTo 15 gives UPDATE_SUGGESTED, because 12 > 10, 12 > 0 and 12 <= 15. A missing
     * threshold reads as 0, so it matches only versions up to 0. If the lookup throws, the level
     * stays UNDEFINED and the next call retries.
     */
    public UpdateLevel getUpdateLevel() {
        if (this.updateLevel == UpdateLevel.UNDEFINED) {
            try {
                int myVersion = AppUtils.getVersionCode();
                int forceUpdateUpTo = getForceUpdateUpTo();
                if (myVersion <= forceUpdateUpTo) {
                    this.updateLevel = UpdateLevel.UPDATE_FORCED;
                } else {
                    int isolateOrForceUpdateUpTo = getIsolateOrForceUpdateUpTo();
                    if (myVersion <= isolateOrForceUpdateUpTo) {
                        this.updateLevel = UpdateLevel.UPDATE_FORCED_OR_ISOLATED;
                    } else {
                        int suggestUpdateUpTo = getSuggestUpdateUpTo();
                        if (myVersion <= suggestUpdateUpTo) {
                            this.updateLevel = UpdateLevel.UPDATE_SUGGESTED;
                        } else {
                            int infoUpdateUpTo = getInfoUpdateUpTo();
                            if (myVersion <= infoUpdateUpTo) {
                                this.updateLevel = UpdateLevel.UPDATE_INFO;
                            } else {
                                this.updateLevel = UpdateLevel.NO_UPDATE;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                AppUtils.reportError(ex);
            }
        }
        return this.updateLevel;
    }

}
