/*
 * Produces a signature string for a JSON payload. getSignatureData takes the payload's deviceid
 * and hashes it with a format byte, a fixed label and the current time through computeDigest. It
 * then uses that 32-byte digest as key material to encrypt a SHA-256 of the whole payload. The
 * cipher transform is chosen from cipherTransforms by the parity of the device ID's hash. The
 * encrypted result is spliced with a format code and a masked timestamp, and every failure path
 * logs and returns null.
 */
package app.kpu.util2;

import android.util.Base64;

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

import app.kpu.util.KpuLog;

import org.json.JSONObject;

public final class SignatureUtils {

    /**
     * Unmodifiable map from Byte keys 0 and 1 to cipher transform names. Lookups must use a Byte
     * key, as get(f2EncType) does.
     */
    public static final Map cipherTransforms;

    public static byte[] computeDigest(byte type, byte[] deviceId, byte[] osApi, byte[] f1Value, long approximateSysTime) {
        if (deviceId == null || osApi == null) {
            return null;
        }
        // The buffer holds one type byte, the device ID, the OS API bytes, the optional f1Value,
        // then an eight-byte time. For a 10-byte ID and a 4-byte label without f1Value, that is 1
        // + 10 + 4 + 8 = 23 bytes.
        int totalBytes = (8 + deviceId.length + osApi.length) + 1;
        ByteBuffer byteBuffer = f1Value != null ? ByteBuffer.allocate(f1Value.length + totalBytes) : ByteBuffer.allocate(totalBytes);
        byteBuffer.put(type);
        byteBuffer.put(deviceId);
        byteBuffer.put(osApi);
        if (f1Value != null) {
            byteBuffer.put(f1Value);
        }
        byteBuffer.putLong(approximateSysTime);
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(byteBuffer.array());
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            KpuLog.logError("e", "md5bytes exception: " + e.getMessage());
            return null;
        }
    }

    public static String getSignatureData(String data) {
        if (data == null) {
            return null;
        }
        KpuLog.logDebug("e", "dataformatid.", false);

        byte dataFormatID = 3;

        String deviceId = null;
        try {
            deviceId = new JSONObject(data).getString("deviceid");
        } catch (Exception e) {
            KpuLog.logError("e", "getDeviceID exception: " + e.getMessage());
        }
        KpuLog.logDebug("e", "deviceId.", false);
        if (deviceId == null) {
            KpuLog.logDebug("e", "getSignatureData : deviceId is null", false);
            return null;
        }
        // A negative clock value leaves F2Value null, so the method returns null below.
        long approximateSysTime = System.currentTimeMillis();
        byte[] F2Value = null;

        if (approximateSysTime >= 0) {
            F2Value = computeDigest(dataFormatID, deviceId.getBytes(), "GSLB".getBytes(), null, approximateSysTime);
        }
        if (F2Value == null) {
            KpuLog.logDebug("e", "getSignatureData : F2Value is null", false);
            return null;
        }

        // Java's % keeps the dividend's sign, so this yields -1, 0 or 1. The negation below maps
        // -1 to 1, leaving 0 or 1 as the index into cipherTransforms.
        byte f2EncType = (byte) ((deviceId.hashCode() + 2197346) % 2);
        if (f2EncType < 0) {
            f2EncType *= -1;
        }

        String enc1Data;
        if (f2EncType < 0 || f2EncType >= 2) {
            return null;
        }
        String cipherTransform = (String) cipherTransforms.get(f2EncType);
        byte[] dataDigest = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII payloads.
            messageDigest.update(data.getBytes());
            dataDigest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e2) {
            KpuLog.logError("e", "getSignatureData exception: " + e2.getMessage());
            return null;
        }

        if (cipherTransforms.containsValue(cipherTransform)) {

            SecretKeySpec key;
            IvParameterSpec iv_param = null;
            if (F2Value == null || dataDigest == null) {
                KpuLog.logDebug("e", "getEnc1Data : data or F2Value is null", false);
                enc1Data = null;
            } else {
                // Transforms not starting with AES take a 24-byte DESede key and an 8-byte IV from
                // the start of the digest. AES takes a 16-byte key from digest bytes 5 through 20
                // and its IV from bytes 0 through 15.
                if (!cipherTransform.startsWith("AES")) {
                    key = new SecretKeySpec(ByteBuffer.allocate(24).put(F2Value, 0, 24).array(), "DESede");
                    iv_param = new IvParameterSpec(ByteBuffer.allocate(8).put(F2Value, 0, 8).array());
                } else {
                    key = new SecretKeySpec(ByteBuffer.allocate(16).put(F2Value, 5, 16).array(), "AES");
                    iv_param = new IvParameterSpec(ByteBuffer.allocate(16).put(F2Value, 0, 16).array());
                }

                String enc1Data2 = null;
                try {
                    Cipher cipher = Cipher.getInstance(cipherTransform);
                    // Mode 1 is Cipher.ENCRYPT_MODE. Only CBC transforms receive the IV, since ECB
                    // takes none.
                    if (cipherTransform.contains("CBC")) {
                        cipher.init(1, key, iv_param);
                    } else {
                        cipher.init(1, key);
                    }
                    byte[] encryptedData = cipher.doFinal(dataDigest);
                    // Base64 flag 2 is NO_WRAP, giving a single line. A 32-byte digest padded with
                    // PKCS5 encrypts to 48 bytes, which encodes to 64 characters.
                    enc1Data2 = new String(Base64.encode(encryptedData, 2));
                } catch (Exception e3) {
                    KpuLog.logError("e", "getEnc1Data exception: " + e3.getMessage());
                }
                enc1Data = enc1Data2;
            }
        } else {
            enc1Data = null;
        }
        if (enc1Data == null) {
            KpuLog.logDebug("e", "getSignatureData : enc1Data is null", false);
            return null;
        }
        if (enc1Data.length() < 24) {
            return null;
        }
        // The current time is XORed with a fixed mask and written as lowercase hex without leading
        // zeros.
        String timeStampHex = Long.toHexString(approximateSysTime ^ 0xfbef10298f2d223aL);

        // The result is the first five Base64 characters, then "03", the hex time, and the rest. A
        // 64-character enc1Data gives 5 + 2 + hex length + 59 characters.
        return String.format(Locale.US, "%s%02d%s%s", enc1Data.substring(0, 5), (byte) 3, timeStampHex, enc1Data.substring(5));
    }

    static {
        HashMap transforms = new HashMap();
        transforms.put((byte) 0, "AES/CBC/PKCS5Padding");
        transforms.put((byte) 1, "AES/ECB/PKCS5Padding");
        cipherTransforms = Collections.unmodifiableMap(transforms);
    }

}
