package com.valvoria.plugin.backup;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/**
 * Backup helper for one or more shared preferences files.
 */

public class MagicSharedPreferancesBackupHelper extends SharedPreferencesBackupHelper {

	/**
	 * Passes any number of preference file names unchanged to the platform helper.
	 */
	public MagicSharedPreferancesBackupHelper(Context context, String... prefsName) {
		super(context, prefsName);
	}
}
