/*
 * Checks the SecretStore plugin through the host bridge, and also reads and edits the
 * SharedPreferences file "ZaldetiaSecrets" where it keeps its values. The get and set helpers wrap
 * the bridge calls, and get maps a JSON null value to Java null. The tests show that stored text
 * does not contain the plaintext. They also show that a value copied to another key, an altered or
 * malformed entry, and an entry whose keystore key is deleted all read as null. Invalid set calls
 * report success false.
 */
package cz.zaldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import cz.zaldetia.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SecretStore with the keystore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecretStorePluginTest {
    private Host host;

    @Before
    public void launch() {
        host = new Host().launch(null);
    }

    private String get(String key) throws Exception {
        JSONObject data = host.call("SecretStore", "get", new JSONObject().put("key", key)).getJSONObject("data");
        // A missing secret comes back as JSON null, not as an empty string.
        return data.isNull("value") ? null : data.getString("value");
    }

    private void set(String key, String value) throws Exception {
        host.call("SecretStore", "set", new JSONObject().put("key", key).put("value", value));
    }

    @Test
    public void valuesRoundTripEncrypted() throws Exception {
        assertEquals(null, get("token"));
        set("token", "s3cret");
        set("other", "ňů value");
        assertEquals("s3cret", get("token"));
        assertEquals("ňů value", get("other"));
        // The value is stored under the caller's own key, but in a form that does not contain the
        // plaintext.
        String stored = host.app.getSharedPreferences("ZaldetiaSecrets", 0).getString("token", "");
        assertFalse(stored.contains("s3cret"));
        host.call("SecretStore", "remove", "{\"key\":\"token\"}");
        assertEquals(null, get("token"));
        assertEquals(null, get("missing"));
    }

    @Test
    public void movedOrTamperedEntriesReadAsNull() throws Exception {
        set("a", "value");
        SharedPreferences prefs = host.app.getSharedPreferences("ZaldetiaSecrets", 0);
        String stored = prefs.getString("a", "");
        // Copying the stored text unchanged to another key makes it unreadable there, so each
        // entry is tied to the key it was written under.
        prefs.edit().putString("b", stored).commit();
        assertEquals(null, get("b"));
        // Replaces the character three from the end with 'A', or with 'B' if it already is 'A', so
        // exactly one character changes while the last two stay as they were.
        char last = stored.charAt(stored.length() - 3);
        prefs.edit().putString("a", stored.substring(0, stored.length() - 3) + (last == 'A' ? 'B' : 'A')
                + stored.substring(stored.length() - 2)).commit();
        assertEquals(null, get("a"));
        // Stored text without the expected separator also reads as null rather than failing the
        // call.
        prefs.edit().putString("a", "no separator").commit();
        assertEquals(null, get("a"));
        set("c", "value");
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Deleting the AndroidKeyStore entry that the plugin uses makes existing values read as
        // null.
        keys.deleteEntry("zaldetia.secrets.v1");
        assertEquals(null, get("c"));
    }

    @Test
    public void emptyKeyOrMissingValueIsRejected() throws Exception {
        assertFalse(host.call("SecretStore", "set", "{\"key\":\"\",\"value\":\"x\"}").getBoolean("success"));
        assertFalse(host.call("SecretStore", "set", "{\"key\":\"k\"}").getBoolean("success"));
        // remove without a key is not rejected, unlike the invalid set calls above.
        assertNotEquals(Boolean.FALSE, host.call("SecretStore", "remove", "{}").getBoolean("success"));
    }
}
