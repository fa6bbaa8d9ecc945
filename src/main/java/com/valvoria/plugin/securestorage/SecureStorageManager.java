/*
 * Stores key-value settings in two preference files: public_shared_prefs in plain form and
 * secret_shared_prefs through EncryptedSharedPreferences, with setters, getters, removal, clearing
 * and JSON dumps for each. State lives in the static instance: getInstance creates it once and
 * then overwrites its context and log flag on each call. Every method reads context and flag from
 * instance, not this, so getInstance must run with a valid Context before anything else. Encrypted
 * access goes through getEncryptedPreferences, which rebuilds the master key and encrypted wrapper
 * on every call and yields null on failure; callers then skip the write or return a default.
 */
package com.valvoria.plugin.securestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SecureStorageManager {

    public static SecureStorageManager instance;
    private final String LOG_TAG = "SecureStorageManager";
    private final String PUBLIC_PREFS = "public_shared_prefs";
    private final String SECRET_PREFS = "secret_shared_prefs";

    private boolean isLogActive = false;
    private Context context;

    public SecureStorageManager() {
        if (instance == null) {
            instance = this;
        }
    }

    public static SecureStorageManager getInstance(Context context, boolean isLogActive) {
        if (instance == null) {
            instance = new SecureStorageManager();
        }
        // Each call replaces the context and flag for all later operations, including those made
        // through references obtained earlier, since there is one shared object.
        instance.context = context;
        instance.isLogActive = isLogActive;
        return instance;
    }

    public void setEncryptedKey(String key, String value) {
        SharedPreferences preferences = getEncryptedPreferences(instance.context);
        if (preferences == null)
            return;
        if (instance.isLogActive) Log.d(LOG_TAG, "setKey: " + key);
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after sees the value; only the key name is logged, not the value.
        preferences.edit().putString(key, value).apply();
    }

    public void setEncryptedKey(String key, boolean value) {
        SharedPreferences preferences = getEncryptedPreferences(instance.context);
        if (preferences == null)
            return;
        if (instance.isLogActive) Log.d(LOG_TAG, "setKey: " + key);
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setEncryptedKey(String key, float value) {
        SharedPreferences preferences = getEncryptedPreferences(instance.context);
        if (preferences == null)
            return;
        if (instance.isLogActive) Log.d(LOG_TAG, "setKey: " + key);
        preferences.edit().putFloat(key, value).apply();
    }

    public void setEncryptedKey(String key, long value) {
        SharedPreferences preferences = getEncryptedPreferences(instance.context);
        if (preferences == null)
            return;
        if (instance.isLogActive) Log.d(LOG_TAG, "setKey: " + key);
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Public writes skip the encrypted wrapper and take the file straight from the context; unlike
     * the encrypted setters they log nothing.
     */
    public void setPublicKey(String key, int value) {
        SharedPreferences preferences = instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void setPublicKey(String key, float value) {
        SharedPreferences preferences = instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void setPublicKey(String key, boolean value) {
        SharedPreferences preferences = instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setPublicKey(String key, long value) {
        SharedPreferences preferences = instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void setPublicKey(String key, String value) {
        SharedPreferences preferences = instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns null when the encrypted file cannot be opened but an empty string when the key is
     * absent, so callers can tell the two cases apart; the value itself is not logged.
     */
    public String readEncryptedStringKey(String key) {
        SharedPreferences preferences = getEncryptedPreferences(instance.context);
        if (preferences == null)
            return null;
        String value = preferences.getString(key, "");
        if (instance.isLogActive) Log.d(LOG_TAG, "readKey: " + key);
        return value;
    }

    /**
     * Both failure and a missing key yield -1, so a stored -1 cannot be told apart from either.
     */
    public long readEncryptedLongKey(String key) {
        SharedPreferences preferences = getEncryptedPreferences(instance.context);
        if (preferences == null)
            return -1;
        long value = preferences.getLong(key, -1);
        if (instance.isLogActive) Log.d(LOG_TAG, "readKey: " + key);
        return value;
    }

    public float readEncryptedFloatKey(String key) {
        SharedPreferences preferences = getEncryptedPreferences(instance.context);
        if (preferences == null)
            return -1;
        float value = preferences.getFloat(key, -1);
        if (instance.isLogActive) Log.d(LOG_TAG, "readKey: " + key);
        return value;
    }

    /**
     * false doubles as the missing-key and failure result.
     */
    public boolean readEncryptedBooleanKey(String key) {
        SharedPreferences preferences = getEncryptedPreferences(instance.context);
        if (preferences == null)
            return false;
        boolean value = preferences.getBoolean(key, false);
        if (instance.isLogActive) Log.d(LOG_TAG, "readKey: " + key);
        return value;
    }

    /**
     * Missing keys read as an empty string; unlike the encrypted reads, the value is written to
     * the log along with the key.
     */
    public String readPublicStringKey(String key) {
        SharedPreferences preferences = instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE);
        String value = preferences.getString(key, "");
        if (instance.isLogActive) Log.d(LOG_TAG, "readKey: " + key + "- value: " + value);
        return value;
    }

    public long readPublicLongKey(String key) {
        SharedPreferences preferences = instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE);
        long value = preferences.getLong(key, -1);
        if (instance.isLogActive) Log.d(LOG_TAG, "readKey: " + key + "- value: " + value);
        return value;
    }

    public float readPublicFloatKey(String key) {
        SharedPreferences preferences = instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE);
        float value = preferences.getFloat(key, -1);
        if (instance.isLogActive) Log.d(LOG_TAG, "readKey: " + key + "- value: " + value);
        return value;
    }

    public boolean readPublicBooleanKey(String key) {
        SharedPreferences preferences = instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE);
        boolean value = preferences.getBoolean(key, false);
        if (instance.isLogActive) Log.d(LOG_TAG, "readKey: " + key + "- value: " + value);
        return value;
    }

    public String getAllPublicValues() {
        SharedPreferences preferences = instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE);

        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        Gson gson = builder.create();
        // getAll returns a map of the stored entries, which Gson serialises as a pretty-printed
        // JSON object; an empty file gives {}.
        return gson.toJson(preferences.getAll());
    }

    public String getAllEncryptedValues() {
        // Opens the raw file, not the encrypted wrapper, so the JSON holds the entries as
        // EncryptedSharedPreferences stored them, with encrypted key names and values rather than
        // the plain ones passed to setEncryptedKey.
        SharedPreferences preferences = instance.context.getSharedPreferences(SECRET_PREFS, Context.MODE_PRIVATE);

        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        Gson gson = builder.create();
        return gson.toJson(preferences.getAll());
    }

    public void removePublicKey(String key) {
        instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public void removeEncryptedKey(String key) {
        // Stored key names are encrypted, so removal must go through the encrypted preferences
        SharedPreferences preferences = getEncryptedPreferences(instance.context);
        if (preferences == null)
            return;
        preferences.edit().remove(key).apply();
    }

    public void clearPublicKeys() {
        instance.context.getSharedPreferences(PUBLIC_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void clearEncryptedKeys() {
        // Clears the raw file directly, so every entry in it goes, not only those written by
        // setEncryptedKey.
        instance.context.getSharedPreferences(SECRET_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Permits to obtain a safe Shared Preferences instance
     *
     * @param context Acquired from the singleton
     * @return Returns Shared Preferences ready to use
     */
    private synchronized SharedPreferences getEncryptedPreferences(Context context) {
        // synchronized keeps two threads from creating the master key and keysets at the same
        // moment; everything is rebuilt per call, so this runs for every encrypted read and write.
        try {
            // Creates or reopens the master key in the Android Keystore; it wraps the keysets
            // EncryptedSharedPreferences uses for key names and values.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            // AES256_SIV encrypts key names deterministically, so the same name always maps to the
            // same stored key and lookups, removals and overwrites still work.
            return EncryptedSharedPreferences.create(
                    context,
                    SECRET_PREFS,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            // Any failure, such as a keystore error, is logged and becomes a null result;
            // String.valueOf turns a null message into the text null.
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
        }
        return null;
    }
}
