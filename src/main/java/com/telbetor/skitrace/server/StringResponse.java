/*
 * Reply parsed without a cipher, so parseData reads Data as plain JSON.
 */
package com.telbetor.skitrace.server;

import org.json.JSONException;

public class StringResponse extends JsonResponse {
    public StringResponse(String response) throws JSONException {
        super(response, null);
    }
}
