/*
 * Keeps the sort and display settings in the default shared preferences and shows the settings
 * screen from its XML resource. The static helpers let MainActivity read and write these keys
 * without the screen open, and the screen greys out the display choice when the caller reports no
 * su.
 */
package com.cylavia.uninstall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingActivity extends PreferenceActivity {

	/**
	 * False when never set, so sort choices are not saved by default.
	 */
	public static boolean enableSaveDefaultSortType(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("setting_save_default_sort_type",
				false);
	}

	/**
	 * Returns name ascending whenever saving is off, even if a value was stored earlier.
	 */
	public static int getDefaultSortType(Context context) {
		if (enableSaveDefaultSortType(context)) {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			return sharedPreferences.getInt("setting_default_sort_type",
					SimpleIconAdapter.SORT_BY_NAME_ASC);
		} else {
			return SimpleIconAdapter.SORT_BY_NAME_ASC;
		}
	}

	/**
	 * MainActivity filters only on REGULAR_APPS and SYSTEM_APPS, so the ALL_APPS default keeps
	 * every app.
	 */
	public static String getDisplayOption(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getString("setting_display_options",
				"ALL_APPS");
	}

	/**
	 * commit writes before returning, so the next read sees the new type.
	 */
	public static void setDefaultSortType(Context context, int defaultSortType) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt("setting_default_sort_type", defaultSortType).commit();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// A missing extra counts as false, which disables the display list.
		boolean canSu = getIntent().getBooleanExtra("canSu", false);
		if (!canSu) {
			ListPreference listPreference = (ListPreference) getPreferenceManager()
					.findPreference("setting_display_options");
			listPreference.setEnabled(false);
		}
	}
}
