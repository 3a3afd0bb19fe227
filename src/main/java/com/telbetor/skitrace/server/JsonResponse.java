/*
 * Parses a server reply as a JSON object whose top level holds ReqId, Status, Data and optionally
 * Checksum. parseData turns Data into a JSONObject. When a cipher was given, it first hex-decodes,
 * decrypts and inflates Data. Subclasses read fields either from root or from data, and data is
 * set only after parseData.
 */
package com.telbetor.skitrace.server;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {

    String json = null;
    JSONObject root = null;
    protected JSONObject data;
    private AesCipher cipherKey;

    public JsonResponse(String response, AesCipher cipherKey) throws JSONException {
        this.json = response;
        this.cipherKey = cipherKey;
        this.root = new JSONObject(this.json);
    }

    /**
     * A missing key gives "" from optString and returns 0; a non-numeric value throws
     * NumberFormatException.
     */
    protected int getInt(String key) {
        String value = root.optString(key);
        return ("".equals(value)) ? 0 : Integer.parseInt(value);
    }

    /**
     * Throws JSONException when ReqId is absent and NumberFormatException when it is not a decimal
     * long.
     */
    public boolean checkRequestId(long requestId) throws JSONException {
        // We make sure the server sent us back the same request ID we sent it
        return Long.parseLong(getReqId()) == requestId;
    }

    /**
     * Only the exact text "1" counts as true; "true", "0" or a missing key give false.
     */
    protected boolean getBool(String key) {
        return "1".equals(root.optString(key));
    }

    public boolean isOk() throws JSONException {
        return "OK".equals(getStatus());
    }

    protected String getReqId() throws JSONException {
        return root.getString("ReqId");
    }

    protected String getStatus() throws JSONException {
        return root.getString("Status");
    }

    public String getData() throws JSONException {
        return root.getString("Data");
    }

    public void parseData() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String dataStr = getData();
        if (this.cipherKey != null) {
            // inflate is always true here, so encrypted Data must have been deflated before it was
            // encrypted.
            String dataJson = this.cipherKey.decrypt(dataStr, true);
            this.data = new JSONObject(dataJson);
        } else {
            this.data = new JSONObject(dataStr);
        }
    }

    public String getChecksum() {
        return root.optString("Checksum");
    }

}
