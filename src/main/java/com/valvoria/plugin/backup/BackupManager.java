/*
 * Backs up the public_shared_prefs preference file through the Android backup service. The
 * platform builds this agent and calls onCreate, onBackup and onRestore, while app code reaches
 * the same object through getInstance and calls requestBackup. The static instance links the two
 * paths: the first object constructed is kept, and its isLogActive flag gates the debug logging of
 * every callback.
 */
package com.valvoria.plugin.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class BackupManager extends BackupAgentHelper {
	// A key to uniquely identify the set of backup data
	static final String PREFS_BACKUP_KEY = "prefs";
	/**
	 * Same file name SecureStorageManager uses for its public values, so only those are backed up;
	 * its encrypted file is not registered with the helper.
	 */
	static final String PREFS = "public_shared_prefs";

	private static BackupManager instance;

	private Boolean isLogActive = false;
	private static final String LOG_TAG = "PrefsBackupAgent";

	public BackupManager() {
		if (instance == null) {
			instance = this;
		}
	}

	public static BackupManager getInstance(boolean isLogActive) {
		if (instance == null) {
			instance = new BackupManager();
			// Made here before the platform created the agent: attach the running application as
			// its context, which requestBackup needs.
			try {
				instance.attachBaseContext((Context) Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null));
			} catch (Exception e) {
				Log.e(LOG_TAG, "Receive error message at call getInstance: " + e.getMessage());
			}
		}
		// Overwritten on every call, so the latest caller's choice applies; the callbacks read the
		// flag from instance rather than this.
		instance.isLogActive = isLogActive;
		return instance;
	}

	// Allocate a helper and install it
	@Override
	public void onCreate() {
		if (instance.isLogActive) Log.d(LOG_TAG, "OnCreate triggered.");
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS);
		addHelper(PREFS_BACKUP_KEY, helper);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		if (instance.isLogActive) Log.d(LOG_TAG, "onBackup triggered.");
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		if (instance.isLogActive) Log.d(LOG_TAG, "onRestore triggered.");
		super.onRestore(data, appVersionCode, newState);
	}

	/**
	 * Request for activate the backup
	 */
	public void requestBackup() {
		try {
			android.app.backup.BackupManager bm = new android.app.backup.BackupManager(this);
			// dataChanged only marks the data as changed; the platform decides when onBackup
			// actually runs.
			bm.dataChanged();
			if (instance.isLogActive) Log.d(LOG_TAG, "Requested backup.");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Receive error message at call requestBackup: " + e.getMessage());
		}
	}
}
