/*
 * Reply to the sign request whose constructor decrypts Data with the given cipher only when Status
 * is OK. getTrackedLength and getTokenState therefore work only on OK replies. checkRequestId
 * additionally verifies the Checksum.
 */
package com.telbetor.skitrace.server;

import com.telbetor.skitrace.AppUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class SignResponse extends JsonResponse {
    public SignResponse(String response, AesCipher cipherKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        super(response, cipherKey);
        if (isOk()) {
            parseData();
        }
    }

    /**
     * data stays null when Status was not OK, so this throws NullPointerException in that case.
     */
    public Double getTrackedLength() throws JSONException {
        return this.data.getDouble("TrackedLength");
    }

    /**
     * Checks the id first, then hashes ReqId, Status and the still-encrypted Data string followed
     * by a fixed string, in that order. Any exception, such as a missing field, is reported and
     * yields false.
     */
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
            values.add(getData());

            values.add("Jz2dwUfntzRi27JFg1kx90ITTlouTdkTZu9lXydW7BG6OZzezjEU1ZmlTCfKv5DWSnZTvMycKaDiv9g4JGksz2L9tf1rWG9vwbnxFClvCTo2JdIJvoFXyJ0MIebhTYkw");

            String[] checksumValues = new String[values.size()];
            checksumValues = values.toArray(checksumValues);
            String checksum = AppUtils.hashStrings(checksumValues);

            return checksum.equals(responseChecksum);
        } catch (Exception ex) {
            AppUtils.reportError(ex);
            return false;
        }
    }

    public String getTokenState() throws JSONException {
        return this.data.getString("TokenState");
    }
}
