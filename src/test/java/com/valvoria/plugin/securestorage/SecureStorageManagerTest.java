/*
 * Exercises SecureStorageManager against a Robolectric application, with the in-process keystore
 * provider registered. The tests cover typed round trips through the public and encrypted stores
 * and the JSON dump of each. They also cover removing a single key, clearing, the defaults read
 * for absent encrypted keys, and what happens when no keystore provider is installed. Each test
 * takes the manager from getInstance only after the provider has been added.
 */
package com.valvoria.plugin.securestorage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageManagerTest {

    private SecureStorageManager storage;

    /**
     * Security.addProvider returns -1 and changes nothing when a provider of the same name is
     * already installed, so running this before every test is harmless.
     */
    @Before
    public void setUp() {
        // The host registers the keystore, as the platform does on a device.
        Security.addProvider(new AndroidKeyStoreProvider());
        storage = SecureStorageManager.getInstance(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void encryptedValuesReadBack() {
        storage.setEncryptedKey("token", "abc");
        storage.setEncryptedKey("premium", true);
        storage.setEncryptedKey("multiplier", 1.5f);
        storage.setEncryptedKey("gems", 42L);

        assertEquals("abc", storage.readEncryptedStringKey("token"));
        assertTrue(storage.readEncryptedBooleanKey("premium"));
        // A delta of zero demands the exact float back, so 1.5f here and 0.8f below pass only if
        // each is read back as the very same float value.
        assertEquals(1.5f, storage.readEncryptedFloatKey("multiplier"), 0f);
        assertEquals(42L, storage.readEncryptedLongKey("gems"));
    }

    @Test
    public void publicValuesReadBack() {
        storage.setPublicKey("name", "Aria");
        storage.setPublicKey("coins", 1500L);
        storage.setPublicKey("volume", 0.8f);
        storage.setPublicKey("tutorialDone", true);

        assertEquals("Aria", storage.readPublicStringKey("name"));
        assertEquals(1500L, storage.readPublicLongKey("coins"));
        assertEquals(0.8f, storage.readPublicFloatKey("volume"), 0f);
        assertTrue(storage.readPublicBooleanKey("tutorialDone"));
    }

    @Test
    public void publicDumpIsPrettyJsonOfWhatWasSet() {
        // An empty public store dumps as the two characters {}.
        assertEquals("{}", storage.getAllPublicValues());
        storage.setPublicKey("level", 7);
        // The dump is pretty-printed with a two-space indent, and the int 7 comes out without a
        // decimal point.
        assertEquals("{\n  \"level\": 7\n}", storage.getAllPublicValues());
    }

    @Test
    public void encryptedDumpShowsOnlyTheStoredForm() {
        // The space keeps the value from turning up by chance in the hex or Base64 stored form.
        storage.setEncryptedKey("token", "abc def");

        String dump = storage.getAllEncryptedValues();
        JsonObject entries = JsonParser.parseString(dump).getAsJsonObject();
        assertTrue(entries.has("__androidx_security_crypto_encrypted_prefs_key_keyset__"));
        assertTrue(entries.has("__androidx_security_crypto_encrypted_prefs_value_keyset__"));
        // Two keyset entries plus one entry for the single encrypted pair make three, and both the
        // name and the value of that pair are held encrypted, so neither shows in the dump.
        assertEquals(3, entries.size());
        assertFalse(dump, dump.contains("token"));
        assertFalse(dump, dump.contains("abc def"));
    }

    @Test
    public void removeDropsOneKeyAndLeavesTheOthers() {
        storage.setPublicKey("name", "Aria");
        storage.setPublicKey("title", "Knight");
        storage.setEncryptedKey("token", "abc");
        storage.setEncryptedKey("secret", "xyz");

        storage.removePublicKey("name");
        storage.removeEncryptedKey("token");

        // A removed string key, public or encrypted, reads as the empty string, while the key
        // stored beside it keeps its value.
        assertEquals("", storage.readPublicStringKey("name"));
        assertEquals("Knight", storage.readPublicStringKey("title"));
        assertEquals("", storage.readEncryptedStringKey("token"));
        assertEquals("xyz", storage.readEncryptedStringKey("secret"));
    }

    @Test
    public void clearDropsAllAndTheEncryptedStoreWorksAgain() {
        storage.setPublicKey("name", "Aria");
        storage.setEncryptedKey("token", "abc");

        storage.clearPublicKeys();
        storage.clearEncryptedKeys();

        assertEquals("{}", storage.getAllPublicValues());
        // The encrypted dump is {} after clearing, so the keyset entries are dropped too; the
        // write and read that follow show the store makes new keysets and works again.
        assertEquals("{}", storage.getAllEncryptedValues());
        storage.setEncryptedKey("token", "new");
        assertEquals("new", storage.readEncryptedStringKey("token"));
    }

    @Test
    public void missingEncryptedKeysReadTheirDefaults() {
        // Defaults for an absent encrypted key are the empty string, -1 for long and float, and
        // false for boolean.
        assertEquals("", storage.readEncryptedStringKey("missing"));
        assertEquals(-1L, storage.readEncryptedLongKey("missing"));
        assertEquals(-1f, storage.readEncryptedFloatKey("missing"), 0f);
        assertFalse(storage.readEncryptedBooleanKey("missing"));
    }

    @Test
    public void storeThatCannotBeOpenedReadsNullAndDropsTheWrite() {
        // With no provider named AndroidKeyStore, the encrypted store cannot be opened. The read
        // then gives null rather than the default, and the write is lost, as the empty read after
        // the provider is added back shows.
        Security.removeProvider("AndroidKeyStore");
        storage.setEncryptedKey("token", "abc");
        assertNull(storage.readEncryptedStringKey("token"));

        Security.addProvider(new AndroidKeyStoreProvider());
        // The new provider instance shares the static key map, so keys generated before the
        // removal are still found.
        assertEquals("", storage.readEncryptedStringKey("token"));
    }
}
