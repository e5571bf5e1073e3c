/*
 * Builds SettingActivity from a given intent and inspects its preferences; displayOptions is
 * shared with MainActivityTest, which passes the intent the main screen started, while here an
 * intent whose canSu extra is false must leave display options disabled.
 */
package com.cylavia.uninstall;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@SuppressWarnings("deprecation")
	static Preference displayOptions(Intent intent) {
		PreferenceActivity activity = Robolectric.buildActivity(
				SettingActivity.class, intent).setup().get();
		// Confirms that the sort-saving preference exists as a checkbox before the display-options
		// preference is returned.
		assertTrue(activity.findPreference("setting_save_default_sort_type") instanceof CheckBoxPreference);
		return activity.findPreference("setting_display_options");
	}

	@Test
	public void withoutSuDisplayOptionsAreDisabled() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				SettingActivity.class).putExtra("canSu", false);
		assertFalse(displayOptions(intent).isEnabled());
	}
}
