/*
 * Keeps named string secrets in a private SharedPreferences file as AES-GCM ciphertext under one
 * Keystore key, which set creates on first use. set encrypts with the name as associated data and
 * stores "IV:ciphertext" in Base64, get reverses this and answers null for anything missing or
 * unreadable, and remove deletes the entry. All three calls synchronize on one static lock, so
 * reads and writes, including creation of the key, never overlap.
 */
package cz.zaldetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Native secret storage. Values are encrypted with an AES/GCM key that lives
 * inside Android Keystore, and only the resulting ciphertext is persisted.
 */
@CapacitorPlugin(name = "SecretStore")
public class SecretStorePlugin extends Plugin {

    /**
     * Preferences file holding the encrypted entries, one per secret name.
     */
    private static final String PREFS = "ZaldetiaSecrets";
    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Keystore alias of the single AES key shared by all entries.
     */
    private static final String ALIAS = "zaldetia.secrets.v1";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * Static, so every plugin instance shares the same lock.
     */
    private static final Object lock = new Object();

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored key, or null when it is absent and create is false; with create true the
     * missing key is generated as 256-bit AES/GCM without padding.
     */
    private static Key key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        Key existing = ks.getKey(ALIAS, null);
        if (existing != null || !create) return existing;
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    @PluginMethod
    public void set(PluginCall call) {
        String name = call.getString("key", "");
        String value = call.getString("value");
        // A missing or empty name, or a missing value, is rejected before any key is touched.
        if (name == null || name.isEmpty() || value == null) {
            call.reject("key and value are required");
            return;
        }
        try {
            String stored;
            synchronized (lock) {
                Cipher cipher = Cipher.getInstance(CIPHER);
                // No IV is supplied, so the cipher generates a fresh one for each encryption and
                // getIV() returns it.
                cipher.init(Cipher.ENCRYPT_MODE, key(true));
                // The name is bound as associated data, so a ciphertext copied under another name
                // fails authentication in get.
                cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
                byte[] ciphertext =
                        cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                // Base64 output never contains ':', so the first colon is always the separator
                // between the IV and the ciphertext.
                stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                        + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
                // commit() writes synchronously, so a failed write is reported to the caller
                // instead of being lost.
                if (!prefs().edit().putString(name, stored).commit()) {
                    call.reject("not written");
                    return;
                }
            }
            call.resolve();
        } catch (Exception error) {
            // Only the exception class name is returned to the page.
            call.reject("key store: " + error.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        String name = call.getString("key", "");
        JSObject result = new JSObject();
        try {
            synchronized (lock) {
                String stored = name == null || name.isEmpty()
                        ? null : prefs().getString(name, null);
                // get never creates the key, so reading before any set yields null instead of
                // generating one.
                Key storeKey = stored == null ? null : key(false);
                int separator = stored == null ? -1 : stored.indexOf(':');
                // A missing entry, a missing key or a value without ':' all resolve with value
                // null.
                if (stored == null || storeKey == null || separator < 0) {
                    result.put("value", JSONObject.NULL);
                    call.resolve(result);
                    return;
                }
                try {
                    Cipher cipher = Cipher.getInstance(CIPHER);
                    // Decrypts with a 128-bit authentication tag and the IV taken from before the
                    // separator.
                    cipher.init(Cipher.DECRYPT_MODE, storeKey, new GCMParameterSpec(
                            128,
                            Base64.decode(stored.substring(0, separator), Base64.NO_WRAP)));
                    cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
                    byte[] plaintext = cipher.doFinal(Base64.decode(
                            stored.substring(separator + 1), Base64.NO_WRAP));
                    result.put("value", new String(plaintext, StandardCharsets.UTF_8));
                } catch (AEADBadTagException | InvalidKeyException
                              | IllegalArgumentException error) {
                    result.put("value", JSONObject.NULL);
                }
            }
            call.resolve(result);
        } catch (Exception error) {
            call.reject("key store: " + error.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String name = call.getString("key", "");
        // An empty name is a no-op, and the call resolves whether or not commit succeeded.
        if (name != null && !name.isEmpty()) {
            synchronized (lock) {
                prefs().edit().remove(name).commit();
            }
        }
        call.resolve();
    }
}
