/*
 * Base for the requests the app posts to its server, collected as form name/value pairs. Each
 * build starts with a request id, package name, device id and version code. Subclasses then append
 * their own fields, may wrap a payload with addEncryptedParams, and finish with addChecksum.
 * addChecksum hashes every value added so far, so it must come after all other fields.
 * resetRequest picks a new id and a fresh list, and responses compare that id with the one they
 * echo back.
 */
package com.telbetor.skitrace.server;

import android.content.pm.PackageManager;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Edition;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.gui.LicenseChecker;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest {
    /**
     * RSA public key parts, set once by the static block and shared by all requests to encrypt AES
     * key material.
     */
    protected static BigInteger publicModulus;
    protected static BigInteger publicExponent;
    protected Edition server;
    protected List<NameValuePair> params;
    /**
     * Non-negative random id chosen in resetRequest; JsonResponse.checkRequestId compares the
     * returned ReqId against it.
     */
    protected long requestId;
    protected UserSettings account;

    static {
        publicModulus = new BigInteger("AF98848B0CF978BA049902AAA223F857772B0A56580BE9810F998556D98C917EE655F2BFECF8379DCF0E5284B342D9D5D31EE7699D545501D606621A038193AB0CAE60D985255CA7C5FA8A8A54CC58F69F7A8398FC6D2E7C90A70C1EB1985295B637377D67C185AE69508921EF5A837367A3116333954662A7DC95D348CBFD4884ABBE5A4584AE15F1E7686957C02177339E1678C444448F83299DC68AD2E5018AA67C7D33AA8212496C830E3B1F84BFB8CDB88F7FB9D7257FE203697AC11CDCDE730AC78B129A3125F7D58EE1681250BBB02D8038789518C177191773655721B2B6D8007F047C25D600C3B8E960063D21566BA56CC6866066EC2A422672A6EB", 16);
        publicExponent = new BigInteger("010001", 16);
    }

    public BaseRequest(UserSettings account) {
        this.server = AppUtils.getEdition((LicenseChecker) null);
        this.account = account;
        resetRequest();
    }

    /**
     * Creates a one-off AES cipher to encrypt the payload and sends its key material RSA-encrypted
     * as EQK. It also sends the caller's cipher key material as ERK; that cipher is only sent
     * here, never used to encrypt. EQK and ERK are added before Data, so a failure while
     * encrypting Data leaves them in the list.
     */
    protected void addEncryptedParams(String params, AesCipher cipherToEncrypt, boolean useCompression) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        RsaEncryptor encryptor = new RsaEncryptor(publicModulus, publicExponent);
        AesCipher cipherToSend = AesCipher.generate();
        String eqk = encryptor.encrypt(cipherToSend.getKeyMaterial());
        String erk = encryptor.encrypt(cipherToEncrypt.getKeyMaterial());
        addParam("EQK", eqk);
        addParam("ERK", erk);

        String data = cipherToSend.encrypt(params, useCompression);
        addParam("Data", data);
    }

    protected void addParam(String key, String value) {
        this.params.add(new BasicNameValuePair(key, value));
    }

    protected void addEncryptedJson(JSONObject params, AesCipher cipherToEncrypt, boolean useCompression) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        addEncryptedParams(params.toString(), cipherToEncrypt, useCompression);
    }

    /**
     * Clears the list first so that calling this again does not duplicate the fields; subclasses
     * call it before appending their own.
     */
    public List<NameValuePair> buildParams() throws PackageManager.NameNotFoundException, JSONException {
        this.params.clear();

        addParam("ReqId", String.valueOf(this.requestId));
        addParam("PackageName", AppUtils.getPackageName(this.server));
        addParam("DeviceId", this.account.getDeviceId());
        addParam("VersionCode", String.valueOf(AppUtils.getPackageInfo().versionCode));

        return this.params;
    }

    public synchronized long getRequestId() {
        return requestId;
    }

    /**
     * Redraws until the long lies between zero and the fixed upper bound, so negative ids never
     * occur; the comparison widens the long to double.
     */
    public void resetRequest() {
        Random rnd = AppUtils.getRandom();
        do {
            this.requestId = rnd.nextLong();
        } while (this.requestId < 0 || this.requestId > 4.611686018427388E18);
        // Assigns a new list rather than clearing, so a list returned earlier by buildParams keeps
        // its contents.
        this.params = new ArrayList<NameValuePair>();
    }

    /**
     * Hashes only the values, in insertion order, with a fixed string appended last; names are not
     * included. The Checksum pair is added after hashing, so it is not part of its own input.
     */
    protected void addChecksum() {
        JSONArray valuesAray = new JSONArray();
        for (NameValuePair nvp : this.params) {
            valuesAray.put(nvp.getValue());
        }
        valuesAray.put("73QtwwDSDpmumnLeaC7KXOnrtWgWRIZMQUdF4FNbjKSgXQ1ygetXNiQkuemw47gpDN0ZwoaArL6h5gIzPLzqtiTHA4fij8WbTCFwC8DfRvh1RYW867EiWb7UKqurAjv8");

        String checksum = AppUtils.sha256Hex(valuesAray);
        addParam("Checksum", checksum);
    }
}
