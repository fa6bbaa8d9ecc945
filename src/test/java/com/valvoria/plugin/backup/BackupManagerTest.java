/*
 * Checks the plug-in's backup agent against Robolectric's backup shadows. The first test reads the
 * platform dispatcher's private helper map by reflection. It confirms that the public preferences
 * file is registered under the helper key "prefs", then runs one backup and one restore through
 * the agent. The other two tests check that requestBackup reaches the platform, both after and
 * before the platform has created the agent.
 */
package com.valvoria.plugin.backup;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    @Test
    public void agentBacksUpPublicPrefsUnderPrefsKey() throws IOException {
        BackupManager agent = Robolectric.setupBackupAgent(BackupManager.class);

        // mHelpers and mPrefGroups are private fields of the platform classes, so these lookups
        // depend on those exact names.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        BackupHelper helper = helpers.get("prefs");
        assertTrue(helper instanceof SharedPreferencesBackupHelper);
        assertArrayEquals(new String[] {"public_shared_prefs"}, ReflectionHelpers.getField(helper, "mPrefGroups"));

        // The helper writes its new state into this descriptor, so the file must be open for
        // writing; MODE_CREATE makes the file on first use.
        File stateFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "state");
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(stateFile,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        // A null old state stands for a first backup, with nothing recorded before.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState);
        // Entity keys have the form helper key, colon, entity name, so this entity is routed to
        // the "prefs" helper for the public_shared_prefs file.
        BackupDataInput restoreData = BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("prefs:public_shared_prefs", "{}")).build();
        agent.onRestore(restoreData, 1, newState);

        // The platform's dispatcher hands both to the helper under "prefs": it reads the whole
        // restore set and finds the helper for each entity.
        assertFalse(restoreData.readNextHeader());
        List<String> dispatcherLog = ShadowLog.getLogsForTag("BackupHelperDispatcher").stream()
                .map(item -> item.msg).collect(Collectors.toList());
        // Exactly one log line, and it names prefs, which shows that no other helper was reached.
        assertEquals(List.of("handling new helper 'prefs'"), dispatcherLog);
    }

    @Test
    public void requestBackupIsRecordedAsDataChange() {
        Robolectric.setupBackupAgent(BackupManager.class);
        BackupManager.getInstance(true).requestBackup();

        assertTrue(shadowOf(new android.app.backup.BackupManager(RuntimeEnvironment.getApplication())).isDataChanged());
    }

    @Test
    public void requestBackupBeforeThePlatformCreatesTheAgentIsRecorded() {
        // Clearing the singleton leaves no agent instance, as before the platform calls into the
        // app, so getInstance has to build one itself.
        ReflectionHelpers.setStaticField(BackupManager.class, "instance", null);
        BackupManager.getInstance(true).requestBackup();

        assertTrue(shadowOf(new android.app.backup.BackupManager(RuntimeEnvironment.getApplication())).isDataChanged());
    }
}
