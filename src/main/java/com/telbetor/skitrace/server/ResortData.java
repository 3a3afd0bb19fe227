/*
 * Wraps a server JSON response about ski resorts. If the base response reports success, the
 * constructor parses it and selects the block keyed by the response's own client id. That block
 * supplies the geo spots and run jobs arrays that the accessors read, with counts of 0 when no
 * block is loaded. checkRequestId adds a hash check over the reqId, status and data strings and a
 * fixed key.
 */
package com.telbetor.skitrace.server;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResortData extends JsonResponse {
    public ResortData(String strData, AesCipher cipher) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        super(strData, cipher);
        // Nothing is parsed or loaded for a response that isn't ok, so the arrays stay null.
        if (this.isOk()) {
            parseData();
            this.loadResortData(this.getClientId());
        }
    }

    ///////////////////
    // data objects

    private JSONObject currentData;          // object associated with the current clientId
    private JSONArray resortsArray;          // current resorts
    private JSONArray skiLiftsArray;         // current ski lifts
    private JSONArray geoSpotsArray;         // current geo spots
    private JSONArray runJobsArray;          // current jobs
    /**
     * Starts at 0, so loadResortData(0) changes nothing and a client id of 0 loads no data.
     */
    private long currentId;             // client id of the currently loaded data

    ///////////////////
    // public accessors

    public int getRunJobCount() {
        return runJobsArray == null ? 0 : runJobsArray.length();
    }

    public int getRunJobType(int jobIndex) throws JSONException {
        // The job type and parameter are stored as JSON strings and parsed here, so non-numeric
        // text throws NumberFormatException.
        return Integer.parseInt(runJobsArray.getJSONObject(jobIndex).getString("type"));
    }

    public long getRunJobParameter(int jobIndex) throws JSONException {
        return Long.parseLong(runJobsArray.getJSONObject(jobIndex).getString("parameter"));
    }

    public long getClientId() throws JSONException {
        return Long.parseLong(data.getString("clientId"));
    }

    public long getGeoSpotCount() {
        return geoSpotsArray == null ? 0 : geoSpotsArray.length();
    }

    public long getGeoSpotVersion(int index) throws JSONException {
        return geoSpotsArray == null ? 0 : geoSpotsArray.getJSONObject(index).getLong("version");
    }

    public LinkedList<SkiLift> loadSkiLifts(int geoSpotIndex, TreeMap<Long,Region> regions) throws JSONException {
        // With no geo spots loaded the result is null, while a geo spot without a skilifts array
        // gives an empty list.
        if (this.geoSpotsArray == null) return null;

        LinkedList<SkiLift> skiliftList = new LinkedList<>();

        JSONObject geospot = geoSpotsArray.getJSONObject(geoSpotIndex);
        JSONArray array = geospot.optJSONArray("skilifts");
        if (array != null)
            for (int i = 0; i < array.length(); i++) {
                // The regions map is passed to each SkiLift, so the resorts are usually loaded
                // first.
                SkiLift skiLift = new SkiLift(array.getJSONObject(i), regions);
                Logger.log("Downloaded skilift: " + skiLift.getLabel());
                skiliftList.add(skiLift);
            }

        return skiliftList;
    }

    public LinkedList<Region> loadResorts(int geoSpotIndex) throws JSONException {
        if (this.geoSpotsArray == null) return null;

        LinkedList<Region> regionList = new LinkedList<>();

        JSONObject geospot = geoSpotsArray.getJSONObject(geoSpotIndex);
        JSONArray array = geospot.optJSONArray("resorts");
        if (array != null)
            for (int i = 0; i < array.length(); i++) {
                Region region = new Region(array.getJSONObject(i));
                Logger.log("Downloaded resort: " + region.getDisplayLabel());
                regionList.add(region);
            }
        return regionList;
    }

    @Override
    public boolean checkRequestId(long reqId) {
        try {


            // The remote checksum is read before the base request-id check, so a response missing
            // it fails through the catch block.
            String remoteChecksum = this.getChecksum();
            if (!super.checkRequestId(reqId)) return false;
            // checksum over request id, status, data and the shared key
            ArrayList<String> lst = new ArrayList<>();
            lst.add(this.getReqId());
            lst.add(this.getStatus());
            lst.add(this.getData());
            lst.add("CHECKSUM_KEY_PLACEHOLDER");

            // The hash covers the four strings in this order, so a change to any one of them, or
            // to their order, changes the result.
            String localChecksum = AppUtils.hashStrings(lst.toArray(new String[0]));
            return localChecksum.equals(remoteChecksum);
        } catch (Exception e) {
            // Any failure, parsing included, is reported and the check returns false.
            AppUtils.reportError(e);
        }
        return false;
    }

    public void loadResortData(long clientId) {

        // Loading the same client id again is skipped, and the arrays keep their current values.
        if (this.currentId != clientId) {
            this.currentId = clientId;
            // The data object is keyed by the client id written as a decimal string, for example
            // "42".
            currentData = data.optJSONObject(String.valueOf(clientId));
            if (currentData != null) {
                resortsArray = currentData.optJSONArray("Resorts");
                skiLiftsArray = currentData.optJSONArray("SkiLifts");
                geoSpotsArray = currentData.optJSONArray("GeoSpots");
                runJobsArray = currentData.optJSONArray("RunJobs");
            }
        }
    }
}
