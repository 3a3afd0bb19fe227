/*
 * Robolectric tests of the server message formats. They cover the gateway form the app sends, the
 * encrypted resort and lift data it reads back, and the checksums that tie a reply to its request.
 * checksum() recomputes the signature from a list of values and a key. Tests compare the app's
 * form against it, sign hand-built replies with it, or sign with a different key to show that a
 * reply is refused.
 */
package com.telbetor.skitrace.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {
    /** The keys the app and its server share, as written in BaseRequest and the responses. */
    private static final String REQUEST_KEY = "73QtwwDSDpmumnLeaC7KXOnrtWgWRIZMQUdF4FNbjKSgXQ1ygetXNiQkuemw47gpDN0ZwoaArL6h5gIzPLzqtiTHA4fij8WbTCFwC8DfRvh1RYW867EiWb7UKqurAjv8";
    /**
     * Replies are signed with this key, and request forms with the one above.
     */
    private static final String RESPONSE_KEY = "Jz2dwUfntzRi27JFg1kx90ITTlouTdkTZu9lXydW7BG6OZzezjEU1ZmlTCfKv5DWSnZTvMycKaDiv9g4JGksz2L9tf1rWG9vwbnxFClvCTo2JdIJvoFXyJ0MIebhTYkw";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    /** SHA-256 in lower-case hex of the values, with the key appended, as a JSON array's text. */
    private static String checksum(List<String> values, String key) throws Exception {
        // The key is appended as the last array element, and the array's JSON text, quotes and
        // commas included, is what gets hashed. For example, the values 42, OK and the data give
        // the text of a four-element array.
        JSONArray array = new JSONArray(values).put(key);
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(array.toString().getBytes("UTF-8")))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void gatewayRequestBuildsItsFormWithChecksum() throws Exception {
        UserSettings account = new UserSettings(app);
        // A file the test never creates, so no exception reports go out and the Exceptions field
        // is empty.
        GatewayRequest request = new GatewayRequest(account, new JSONObject().put("dc", 2),
                new File(app.getFilesDir(), "none"));
        List<NameValuePair> form = request.buildParams();

        List<String> names = new ArrayList<String>(), values = new ArrayList<String>();
        for (NameValuePair pair : form) {
            names.add(pair.getName());
            values.add(pair.getValue());
        }
        // Field order matters, because the checksum covers the first seven values in this order.
        assertEquals("[ReqId, PackageName, DeviceId, VersionCode, Data, Stats, Exceptions, Checksum]", names.toString());
        assertEquals(String.valueOf(request.getRequestId()), values.get(0));
        assertEquals("com.telbetor.skitrace", values.get(1));
        assertEquals(account.getDeviceId(), values.get(2));
        assertEquals("1", values.get(3));
        // Data carries device details, here the SDK level the tests run at. The JSON passed to the
        // constructor goes out as Stats.
        assertEquals("35", new JSONObject(values.get(4)).getString("Sdk"));
        assertEquals("{\"dc\":2}", values.get(5));
        assertEquals("", values.get(6));
        // Only the seven preceding values are signed, and with the request key.
        assertEquals(checksum(values.subList(0, 7), REQUEST_KEY), values.get(7));
        assertTrue(request.getUrl().endsWith("service/gateway.json"));
    }

    @Test
    public void resortsAndLiftsSentComeBackFromTheServerReply() throws Exception {
        SkiLift lift = new SkiLift(false);
        // Points at north 0, 300 and 600, altitudes 1500, 1600 and 1700, and times one minute
        // apart.
        for (int i = 0; i < 3; i++)
            lift.addPoint(TestSupport.point(300 * i, 1500 + 100 * i, 1000L + 60000L * i, 4f));
        Region resort = new Region(false);
        resort.setName("Top");
        resort.setLocality("Village");
        resort.setCountryCode("FR");
        resort.updateFrom(lift);
        lift.setResort(resort);
        // One spot of version 1 holding the resort and its lift, in the shapes that toJSON and
        // toJson write.
        JSONObject spot = new JSONObject().put("version", 1).put("resorts", new JSONArray().put(resort.toJSON()))
                .put("skilifts", new JSONArray().put(lift.toJson()));
        // The reply data is keyed by the clientId value, here 5, and holds the spots under
        // GeoSpots.
        JSONObject data = new JSONObject().put("clientId", "5").put("5", new JSONObject().put("GeoSpots", new JSONArray().put(spot)));
        AesCipher cipher = AesCipher.generate();
        // A new cipher is generated per test, and ResortData decrypts with the same one that
        // encrypted.
        ResortData reply = new ResortData(new JSONObject().put("ReqId", "1").put("Status", "OK")
                .put("Data", cipher.encrypt(data.toString(), true)).toString(), cipher);

        Region region = reply.loadResorts(0).getFirst();
        assertEquals(resort.getBoundingBox().getLatitudeRange().getMax(), region.getBoundingBox().getLatitudeRange().getMax(), 1e-9);
        // The resort took its altitude range from the lift, whose top is 1700.
        assertEquals(1700, region.getAltitudeRange().getMax(), 1e-9);
        TreeMap<Long, Region> regions = new TreeMap<Long, Region>();
        // Lifts find their resort in a map keyed by the resort's time, so the lift comes back
        // linked to this very region object.
        regions.put(region.getTime(), region);
        SkiLift read = reply.loadSkiLifts(0, regions).getFirst();
        assertEquals(lift.getBounds().getLatitudeRange().getMax(), read.getBounds().getLatitudeRange().getMax(), 1e-9);
        assertEquals(1500, read.getAltitude().getMin(), 1e-9);
        assertEquals(lift.getCounters().getLength(), read.getCounters().getLength(), 1e-9);
        assertEquals(3, read.getSegments().size());
        assertSame(region, read.getResort());
    }

    @Test
    public void signResponseAcceptsOnlyItsOwnReply() throws Exception {
        AesCipher cipher = AesCipher.generate();
        // Data stays encrypted inside the reply, and the checksum covers the ciphertext rather
        // than the plain JSON.
        String data = cipher.encrypt("{\"TrackedLength\":1234.5,\"TokenState\":\"valid\"}", true);
        List<String> signed = new ArrayList<String>();
        signed.add("42");
        signed.add("OK");
        signed.add(data);
        JSONObject reply = new JSONObject().put("ReqId", "42").put("Status", "OK").put("Data", data)
                .put("Checksum", checksum(signed, RESPONSE_KEY));

        SignResponse response = new SignResponse(reply.toString(), cipher);
        assertEquals(1234.5, response.getTrackedLength(), 0);
        assertEquals("valid", response.getTokenState());
        // A valid checksum still fails for any other request ID.
        assertTrue(response.checkRequestId(42));
        assertFalse(response.checkRequestId(43));
        // The same reply signed with another key is refused even for its own ID.
        reply.put("Checksum", checksum(signed, "other key"));
        assertFalse(new SignResponse(reply.toString(), cipher).checkRequestId(42));
    }

    @Test
    public void updateConfigChecksumLeavesDefaultFieldsOut() throws Exception {
        List<String> signed = new ArrayList<String>();
        signed.add("7");
        signed.add("OK");
        signed.add("3");
        signed.add("Please update");
        // Only ReqId, Status, SuggestUpdateUpTo and SuggestUpdateMessage are signed.
        // ForceUpdateUpTo and UploadSlopeExecutions, both 0, stay out of the checksum, yet the
        // check passes.
        JSONObject reply = new JSONObject().put("ReqId", "7").put("Status", "OK").put("SuggestUpdateUpTo", "3")
                .put("ForceUpdateUpTo", "0").put("SuggestUpdateMessage", "Please update").put("UploadSlopeExecutions", "0")
                .put("Checksum", checksum(signed, RESPONSE_KEY));
        SoftwareUpdateConfig config = new SoftwareUpdateConfig(reply.toString());
        assertTrue(config.checkRequestId(7));
        assertEquals(UpdateLevel.UPDATE_SUGGESTED, config.getUpdateLevel());
        // Changing a signed field after signing makes the check fail.
        assertFalse(new SoftwareUpdateConfig(reply.put("SuggestUpdateUpTo", "4").toString()).checkRequestId(7));
    }
}
