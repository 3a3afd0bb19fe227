/*
 * Queues sync actions, each a JSON object with type, activity and data, into one array.
 * buildSyncParams sends that array encrypted and compressed as Data, after the base fields and
 * before the checksum. Adding a ski lift or slope execution first queues its resort or day, so a
 * parent comes before its child in the array. resetRequest empties the queue along with drawing a
 * new id.
 */
package com.telbetor.skitrace.server;

import android.content.pm.PackageManager;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.database.LocationType;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequest extends BaseRequest {
    /**
     * Kept in insertion order and only appended to, so duplicates stay; for example two lifts with
     * the same resort queue that resort twice.
     */
    private JSONArray actions;

    public SyncRequest(UserSettings account) {
        super(account);
        this.actions = new JSONArray();
    }

    private void addAction(String type, String activity, JSONObject data) throws JSONException {
        JSONObject jsonAction = new JSONObject();
        jsonAction.put("type", type);
        jsonAction.put("activity", activity);
        jsonAction.put("data", data);
        this.actions.put(jsonAction);
    }

    public String getUrl() {
        return AppUtils.getBaseUrl(this.server) + "service/syncup.json";
    }

    /**
     * Compression is on here, unlike SignRequest; a security failure is reported and swallowed,
     * and the checksum is still added.
     */
    public List<NameValuePair> buildSyncParams(AesCipher cipher) throws PackageManager.NameNotFoundException, IOException, JSONException {

        super.buildParams();

        try {
            JSONObject json = new JSONObject();
            json.put("Actions", this.actions);
            addEncryptedJson(json, cipher, true);
        } catch (GeneralSecurityException e) {
            AppUtils.reportError(e);
        }
        addChecksum();

        return this.params;
    }

    public void cancelSkilift(long id) throws JSONException {
        JSONObject jsonAction = new JSONObject();
        jsonAction.put("id", id);
        addAction("skilift", "cancel", jsonAction);
    }

    public void retrieveGeospot(long version, LocationType retrieveType, long parameter) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", version);
        // Sends the enum's position, so reordering LocationType changes the value sent.
        json.put("retrieveType", retrieveType.ordinal());
        json.put("parameter", parameter);
        addAction("geospot", "retrieve", json);
    }

    public void addDay(Day day) throws JSONException {
        addAction("day", "add", day.toJson());
    }

    public void addResort(Region resort) throws JSONException {
        addAction("resort", "add", resort.toJSON());
    }

    public void addSkilift(SkiLift skilift) throws JSONException {
        // Send the resort first when the lift has one
        Region resort = skilift.getResort();
        if (resort != null) {
            addResort(resort);
        }
        addAction("skilift", "add", skilift.toJson());
    }

    public void addSlopeExecution(SlopeExecution record) throws JSONException {
        // Send the day first when the record has one
        Day day = record.getDay();
        if (day != null) {
            addDay(day);
        }
        addAction("slopeexecution", "add", record.toJson());
    }

    /**
     * Produces the same skilift/cancel action as cancelSkilift.
     */
    public void cancelSkiliftRecord(long id) throws JSONException {
        JSONObject jsonAction = new JSONObject();
        jsonAction.put("id", id);
        addAction("skilift", "cancel", jsonAction);
    }

    /**
     * Also runs during BaseRequest's constructor, before this class's constructor body, which then
     * assigns a new empty array again.
     */
    @Override
    public void resetRequest() {
        super.resetRequest();
        this.actions = new JSONArray();
    }
}
