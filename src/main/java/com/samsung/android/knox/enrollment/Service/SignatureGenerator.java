/*
 * Builds a signature string for a JSON payload sent to one of a few named services. getSignature
 * reads the device id from the payload. It then hashes the format id, device id, service name, an
 * optional app id and the timestamp with SHA-256 to form the key material. Next it picks one of
 * two AES modes from the name and id hashes and encrypts the SHA-256 of the payload. Finally it
 * Base64-encodes the result and splices the format id and an encoded timestamp into the text.
 * Every step returns null on bad input, and getSignature returns null as soon as any step does.
 */
package com.samsung.android.knox.enrollment.Service;

import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SignatureGenerator {
    /**
     * Only ids 0 and 1 exist; getSignature rejects any other id before the lookup, and encryptData
     * rejects names that are not in this map.
     */
    private static final Map<Byte, String> cipherSuites;
    private static String logTag = "c";

    /**
     * Exact, case-sensitive match: the first name maps to 1, the three service names below map to
     * 3, and anything else, including a lower-case spelling, maps to -1.
     */
    private byte toDataFormatId(String serviceName) {
        if (serviceName == null) return -1;
        else {
            if (serviceName.equals("ELM"))
                return 1;
            else if (serviceName.equals("KNOX") ||
                    serviceName.equals("GSLB") ||
                    serviceName.equals("SEGD-API"))
                return 3;
        }
        return -1;
    }

    static {
        HashMap<Byte, String> map = new HashMap<Byte, String>();
        map.put((byte)0, "AES/CBC/PKCS5Padding");
        map.put((byte)1, "AES/ECB/PKCS5Padding");
        cipherSuites = Collections.unmodifiableMap(map);
    }

    private String encodeTimestamp(Long timestamp) {
        // XORs the millisecond timestamp with a fixed mask and prints the result as lowercase hex
        // without leading zeros.
        return Long.toHexString(timestamp.longValue() ^ 0xFBEF10298F2D223AL);
    }

    private String buildSignature(String enc1Data, byte dataFormatId, long timestamp) {
        // Inputs under 24 characters give null. Otherwise the result is the first 5 characters,
        // then "03" for format id 3, then the encoded timestamp, then the remaining characters,
        // e.g. 59 of a 64-character input.
        if (enc1Data == null || enc1Data.length() < 24) return null;
        String sigData = enc1Data.substring ( 0,5 );
        sigData = String.format ( Locale.US, "%s%02d%s%s", sigData, dataFormatId, encodeTimestamp ( timestamp ), enc1Data.substring ( 5 ) );
        return sigData;
    }
    private String getDeviceId(String serviceName, String info) {
        JSONObject infoObj = null;
        // All three accepted names parse the payload the same way and read its deviceid field. A
        // malformed payload or missing field is logged and yields null. Any other name also yields
        // null, including the one that toDataFormatId maps to 1.
        if ((serviceName != null) && (info != null)) {
            try {
                if (serviceName.equalsIgnoreCase("GSLB")) {
                    infoObj = new JSONObject(info);
                    return infoObj.getString("deviceid");
                }
                else if (serviceName.equalsIgnoreCase("KNOX")) {
                    infoObj = new JSONObject(info);
                    return infoObj.getString("deviceid");
                }
                else if(serviceName.equalsIgnoreCase("SEGD-API")) {
                    infoObj = new JSONObject(info);
                    return infoObj.getString("deviceid");
                }
            } catch (Exception e) {
                Log.e(logTag, "getDeviceID exception: " + Log.getStackTraceString(e));
                return null;
            }
        } else {
            Log.d(logTag,"getDeviceID : serviceName or baseData is null");
        }
        return null;
    }
    private String encryptData(byte[] info, String cipherSuite, byte[] F2Value) {
        byte[] enc1DataBytes = null;
        // The name must be one of the two values in cipherSuites, so any other transformation is
        // refused.
        if (! cipherSuites.containsValue(cipherSuite)) return null;

        if ((info != null) && (F2Value != null)) {
            if ( cipherSuite.startsWith ( "AES" ) ) {
                // The 32-byte digest supplies both parts: bytes 5 to 20 are the AES-128 key and
                // bytes 0 to 15 are the IV, so the two overlap in bytes 5 to 15.
                byte key[] = ByteBuffer.allocate(16).put(F2Value, 5, 16).array();
                SecretKeySpec secret = new SecretKeySpec(key, "AES");
                byte IV[] = ByteBuffer.allocate(16).put(F2Value, 0, 16).array();
                IvParameterSpec ivspec = new IvParameterSpec(IV);
                Cipher cipher;
                try {
                    cipher = Cipher.getInstance(cipherSuite);
                    // ECB takes no IV, so it is initialised with the key only.
                    if (cipherSuite.contains("CBC"))
                        cipher.init(Cipher.ENCRYPT_MODE, secret, ivspec);
                    else
                        cipher.init(Cipher.ENCRYPT_MODE, secret);
                    enc1DataBytes = cipher.doFinal(info);
                    // NO_WRAP keeps the Base64 on one line, so line breaks cannot shift the
                    // character offsets in buildSignature.
                    return new String(Base64.encode(enc1DataBytes, Base64.NO_WRAP));
                } catch (Exception e) {
                    Log.e(logTag, "getEnc1Data exception: " + Log.getStackTraceString(e));
                    return null;
                }
            } else
                return null;

        } else {
            Log.d(logTag, "getEnc1Data : data or F2Value is null");
            return null;
        }
    }

    private byte[] computeDigest(byte dataFormatId, String deviceId, String xtifyId, long timestamp) {
        // The xtifyId argument receives the service name from getSignature; a negative timestamp
        // or a format id above 3 gives null.
        if ((xtifyId != null) && (dataFormatId <= 3) && (deviceId != null) && timestamp >= 0)
            return computeDigestBytes(dataFormatId, deviceId.getBytes(), xtifyId.getBytes(), null, timestamp);
        return null;
    }

    private byte[] computeDigestWithSuffix(byte dataFormatId, String deviceId, String xtifyId, String ntfAppId, long timestamp) {
        if ((xtifyId != null) && (dataFormatId <= 3) && (deviceId != null) && (ntfAppId != null) && timestamp >= 0)
            return computeDigestBytes(dataFormatId, deviceId.getBytes(), xtifyId.getBytes(), ntfAppId.getBytes(), timestamp);
        return null;
    }

    private byte[] computeDigestBytes(byte dataFormatId, byte[] deviceBytes, byte[] xtifyBytes, byte[] ntfAppIdBytes, long timestamp) {
        if (deviceBytes != null && xtifyBytes != null) {
            // The layout is 1 format byte, the device id, xtifyId, the optional app id, then an
            // 8-byte big-endian timestamp; e.g. device id "abc" with "GSLB" gives 1+3+4+8 = 16
            // bytes.
            int length = ((xtifyBytes.length + deviceBytes.length) + 1) + 8;
            if (ntfAppIdBytes != null) {
                length += ntfAppIdBytes.length;
            }
            ByteBuffer bbuf = ByteBuffer.allocate(length);
            bbuf.put(dataFormatId);
            bbuf.put(deviceBytes);
            bbuf.put(xtifyBytes);
            if (ntfAppIdBytes != null) {
                bbuf.put(ntfAppIdBytes);
            }
            bbuf.putLong(timestamp);
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(bbuf.array());
                return md.digest();
            } catch (NoSuchAlgorithmException e) {
                Log.e(logTag, "md5bytes exception: " + Log.getStackTraceString(e));
                return null;
            }
        }
        return null;
    }

    private byte getCipherSuite(String serviceName, String deviceId) {
        if (serviceName == null) {
            Log.d(logTag, "getCiphersuite : serviceName is null");
            return -1;
        }

        byte dataFormatId = toDataFormatId(serviceName);

        if (dataFormatId == -1) {
            Log.d(logTag, "getCiphersuite : dataFormatId is null");
            return -1;
        }
        if (deviceId == null) {
            Log.d(logTag, "getCiphersuite : deviceId is null");
            return -1;
        }
        // The sum of the two hash codes modulo 2 is -1, 0 or 1, and the sign flip maps -1 to 1;
        // e.g. sum 7 gives 1, and sum -3 gives -1, then 1.
        byte ciphersuite = (byte)((serviceName.hashCode() + deviceId.hashCode()) % 2);
        return ciphersuite < 0 ? (byte) -ciphersuite : ciphersuite;
    }

    public String getSignature(String info, String serviceName, String NTFAppId, long timestamp) {
        if (info == null || serviceName == null)
            return null;

        byte dataFormatId = toDataFormatId(serviceName);
        Log.d(logTag,"dataformatid.");
        if (dataFormatId == -1) {
            Log.d(logTag, "getSignatureData : dataFormatId is null");
            return null;
        }
        String deviceId = null;
        if (serviceName.equalsIgnoreCase("GSLB") || serviceName.equalsIgnoreCase("KNOX") || serviceName.equalsIgnoreCase("SEGD-API")) {
            deviceId = getDeviceId(serviceName, info);
        }
        Log.d(logTag,"deviceId.");
        if (deviceId == null){
            Log.d(logTag, "getSignatureData : deviceId is null");
            return null;
        }

        // 0 means take the current time, so the same inputs at different moments give different
        // signatures.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        byte[] F2Value = null;
        // A non-null NTFAppId is added to the digest input, so it changes both the key and the IV.
        if (NTFAppId != null) {
            F2Value = computeDigestWithSuffix(dataFormatId, deviceId, serviceName, NTFAppId, timestamp);
        } else {
            F2Value = computeDigest(dataFormatId, deviceId, serviceName, timestamp);
        }

        if (F2Value == null) {
            Log.d(logTag, "getSignatureData : F2Value is null");
            return null;
        }

        byte cipherSuiteId = getCipherSuite(serviceName, deviceId);
        // getCipherSuite returns -1 on failure, and this bound also keeps the lookup below within
        // the two defined suites.
        if (cipherSuiteId < 0 || cipherSuiteId >= 2) return null;

        String cipherSuite = cipherSuites.get(cipherSuiteId);

        MessageDigest md;
        String enc1Data;
        byte[] infoSha256 = null;

        try {
            md = MessageDigest.getInstance("SHA-256");
            // The payload is hashed with the platform default charset, so the block to encrypt is
            // always 32 bytes before padding.
            md.update(info.getBytes());
            infoSha256 = md.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "getSignatureData exception: " + Log.getStackTraceString(e));
            return null;
        }
        enc1Data = encryptData(infoSha256, cipherSuite, F2Value);
        if (enc1Data == null) {
            Log.d(logTag, "getSignatureData : enc1Data is null");
            return null;
        }

        return buildSignature(enc1Data, dataFormatId, timestamp);
    }
}
