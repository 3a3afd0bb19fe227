/*
 * Builds the gateway request. After the base fields it sends build and device details as JSON in
 * Data, the caller-supplied stats, and any stored exception reports, then the checksum. An
 * exception file is reported only when its base name equals the hash of its contents combined with
 * a fixed string. clearExceptionFiles deletes the whole directory.
 */
package com.telbetor.skitrace.server;

import android.content.pm.PackageManager;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.UserSettings;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayRequest extends BaseRequest {
    private JSONObject stats;
    private File exceptionDir;

    public GatewayRequest(UserSettings account, JSONObject stats, File exceptionDir) {
        super(account);
        this.stats = stats;
        this.exceptionDir = exceptionDir;
    }

    public String getUrl() {
        return AppUtils.getBaseUrl(this.server) + "service/gateway.json";
    }

    @Override
    public List<NameValuePair> buildParams() throws PackageManager.NameNotFoundException, JSONException {
        JSONObject dataObject = new JSONObject();

        super.buildParams();

        dataObject.put("VersionName", AppUtils.getPackageInfo().versionName);
        dataObject.put("Model", android.os.Build.MODEL);
        dataObject.put("Codename", android.os.Build.VERSION.CODENAME);
        dataObject.put("Incremental", android.os.Build.VERSION.INCREMENTAL);
        dataObject.put("Release", android.os.Build.VERSION.RELEASE);
        dataObject.put("Sdk", String.valueOf(android.os.Build.VERSION.SDK_INT));
        dataObject.put("Language", Locale.getDefault().getDisplayLanguage(Locale.US));

        // Data is plain JSON here, not encrypted as in SignRequest and SyncRequest.
        addParam("Data", dataObject.toString());
        addParam("Stats", this.stats.toString());

        // Stays the empty string when the directory is absent; otherwise it becomes a JSON object
        // mapping hash to contents, which is "{}" when nothing matches.
        String exceptions = "";
        if (this.exceptionDir.exists()) {
            int count = 0;
            JSONObject exceptionsObject = new JSONObject();
            // Only files whose name matches the hash of their contents are reported
            for (File f : this.exceptionDir.listFiles()) {
                if (!f.isDirectory()) {
                    try {
                        String fileContents = AppUtils.readFile(f).toString();
                        String fileHash = AppUtils.getBaseName(f);
                        String calculatedHash = AppUtils.hashStrings(new String[]{fileContents,
                                "yU4fPsc6zr5zIOhd3vFGE1SqoS7RpKDVnLCHoNsNiTCLvQwIMmoO0RJ9W9PHvAs9xXIPgdXa7sKGMOeGkE3ChSDZNMON3GsceLE2GAe3YaK6IcUMME1W1QK0kI82AXux"});
                        if (calculatedHash.equals(fileHash)) {
                            exceptionsObject.put(fileHash, fileContents);
                            // count rises after each put, so the break fires once the 31st
                            // matching file has been added (count 31 > 30), capping the report at
                            // 31 entries.
                            if (++count > 30) {
                                break;
                            }
                        }
                    } catch (IOException ex) {
                    }
                }
            }
            exceptions = exceptionsObject.toString();
        }
        addParam("Exceptions", exceptions);

        addChecksum();

        return this.params;
    }

    public void clearExceptionFiles() {
        if (this.exceptionDir.exists()) {
            AppUtils.deleteRecursively(this.exceptionDir);
        }
    }

}
