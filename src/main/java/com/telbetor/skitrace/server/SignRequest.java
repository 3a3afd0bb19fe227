/*
 * Builds the sign request: base fields, then an uncompressed encrypted JSON payload with the
 * tracked length and the account's token data, expiry and state ordinal, then the checksum.
 */
package com.telbetor.skitrace.server;

import android.content.pm.PackageManager;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.UserSettings;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignRequest extends BaseRequest {
    private double trackedLength;

    public SignRequest(UserSettings account, double trackedLength) {
        super(account);
        this.trackedLength = trackedLength;
    }

    public String getUrl() {
        return AppUtils.getBaseUrl(this.server) + "service/sign.json";
    }

    /**
     * A security failure is reported and swallowed, so the checksum is still added while some or
     * all of EQK, ERK and Data may be missing.
     */
    public List<NameValuePair> signRequest(AesCipher cipher) throws PackageManager.NameNotFoundException, IOException, JSONException {

        super.buildParams();

        try {
            JSONObject json = new JSONObject();
            json.put("TrackedLength", this.trackedLength);
            json.put("FacebookAccessTokenData", this.account.getFacebookAccessTokenData());
            json.put("FacebookAccessTokenExpires", this.account.getFacebookAccessTokenExpires());
            // Sends the enum's position, so reordering that enum changes the value sent.
            json.put("FacebookAccessTokenState", this.account.getFacebookState().ordinal());
            addEncryptedJson(json, cipher, false);
        } catch (GeneralSecurityException e) {
            AppUtils.reportError(e);
        }
        addChecksum();

        return this.params;
    }


}
