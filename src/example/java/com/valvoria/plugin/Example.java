/*
 * Drives the storage and backup APIs end to end under Robolectric and prints each result instead
 * of asserting it. It registers the keystore provider first. It then writes one value of each type
 * to the public and encrypted stores through a single SecureStorageManager and reads them back.
 * Both stores are dumped, one key is removed from each, and both are cleared. Finally it asks for
 * a backup and checks that the platform recorded the request.
 */
package com.valvoria.plugin;

import android.content.Context;

import com.valvoria.plugin.backup.BackupManager;
import com.valvoria.plugin.securestorage.SecureStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the hosts' part: Robolectric is the Android platform, this class the Unity game.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Sends Robolectric's Log output to the console, so plug-in log lines appear among the
        // printed results.
        ShadowLog.stream = System.out;
        // Must come before getInstance and the first encrypted call, since the encrypted store
        // cannot be opened unless a provider named AndroidKeyStore is installed.
        Security.addProvider(new AndroidKeyStoreProvider());

        SecureStorageManager storage = SecureStorageManager.getInstance(context, true);
        storage.setPublicKey("playerName", "Aria");
        storage.setPublicKey("level", 7);
        storage.setPublicKey("coins", 1500L);
        storage.setPublicKey("volume", 0.8f);
        storage.setPublicKey("tutorialDone", true);
        storage.setEncryptedKey("token", "abc");
        storage.setEncryptedKey("gems", 42L);
        storage.setEncryptedKey("multiplier", 1.5f);
        storage.setEncryptedKey("premium", true);

        System.out.println("public playerName = " + storage.readPublicStringKey("playerName"));
        System.out.println("public coins = " + storage.readPublicLongKey("coins"));
        System.out.println("public volume = " + storage.readPublicFloatKey("volume"));
        System.out.println("public tutorialDone = " + storage.readPublicBooleanKey("tutorialDone"));
        System.out.println("encrypted token = " + storage.readEncryptedStringKey("token"));
        System.out.println("encrypted gems = " + storage.readEncryptedLongKey("gems"));
        System.out.println("encrypted multiplier = " + storage.readEncryptedFloatKey("multiplier"));
        System.out.println("encrypted premium = " + storage.readEncryptedBooleanKey("premium"));
        System.out.println("public values:\n" + storage.getAllPublicValues());
        // Prints what is held on disk, so names and values appear only in their encrypted form,
        // next to the keyset entries, and not as token or abc.
        System.out.println("encrypted values as stored:\n" + storage.getAllEncryptedValues());

        storage.removePublicKey("playerName");
        storage.removeEncryptedKey("token");
        // A removed key reads back as the empty string, so the quotes make that empty result
        // visible.
        System.out.println("after remove, public playerName = \"" + storage.readPublicStringKey("playerName") + "\"");
        System.out.println("after remove, encrypted token = \"" + storage.readEncryptedStringKey("token") + "\"");

        storage.clearPublicKeys();
        storage.clearEncryptedKeys();
        System.out.println("after clear, public values:\n" + storage.getAllPublicValues());
        System.out.println("after clear, encrypted values as stored:\n" + storage.getAllEncryptedValues());

        // Creates the backup agent as the platform would, before the backup request is made.
        Robolectric.setupBackupAgent(BackupManager.class);
        BackupManager.getInstance(true).requestBackup();
        // The shadow of a new platform BackupManager is asked whether a data change was recorded
        // after the request.
        boolean recorded = shadowOf(new android.app.backup.BackupManager(context)).isDataChanged();
        System.out.println("backup request recorded by the platform: " + recorded);
    }
}
