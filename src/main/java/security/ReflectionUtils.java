package security;

import android.content.Context;
import android.util.Base64;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the app keeps in its preferences with AES-GCM. The key is generated once on
 * the device and kept in the app's device-protected, no-backup storage, next to the preferences it
 * protects. Every method returns null on failure.
 */
public final class ReflectionUtils {
    private static final String TAG = "ReflectionUtils";
    private static final String KEY_FILE = "kpu_policy.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static SecretKey secretKey;

    private ReflectionUtils() {
    }

    /** Returns Base64 of the IV followed by the cipher text, or null. */
    public static String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Throwable e) {
            KpuLog.logError(TAG, "@encrypt - exception : " + e.getMessage());
            return null;
        }
    }

    /** Reverses encrypt; null when the text is null, malformed or was not made with this key. */
    public static String decrypt(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            KpuLog.logError(TAG, "@decrypt - exception : " + e.getMessage());
            return null;
        }
    }

    private static synchronized SecretKey getKey() throws Exception {
        if (secretKey != null) {
            return secretKey;
        }
        Context context = DeviceState.getContext().createDeviceProtectedStorageContext();
        File keyFile = new File(context.getNoBackupFilesDir(), KEY_FILE);
        if (keyFile.exists()) {
            byte[] encoded = new byte[(int) keyFile.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(keyFile))) {
                in.readFully(encoded);
            }
            secretKey = new SecretKeySpec(encoded, "AES");
            return secretKey;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // Written to a temporary file first, so a crash never leaves a partial key behind.
        File tmpFile = new File(keyFile.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmpFile)) {
            out.write(key.getEncoded());
        }
        if (!tmpFile.renameTo(keyFile)) {
            throw new IllegalStateException("cannot store the key");
        }
        secretKey = key;
        return secretKey;
    }
}
