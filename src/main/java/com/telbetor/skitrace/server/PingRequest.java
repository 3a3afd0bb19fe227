/*
 * Request with no account whose buildParams returns the list untouched, which is empty after
 * construction, so no base fields or checksum go out.
 */
package com.telbetor.skitrace.server;

import com.telbetor.skitrace.AppUtils;

import java.util.List;

import org.apache.http.NameValuePair;

public class PingRequest extends BaseRequest {
    public PingRequest() {
        super(null);
    }

    public String getUrl() {
        return AppUtils.getBaseUrl(this.server) + "service/ping.json";
    }

    @Override
    public List<NameValuePair> buildParams() {
        return params;
    }
}
