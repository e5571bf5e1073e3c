/*
 * Robolectric tests that drive MainActivity over two fake apps registered in the shadow package
 * manager: a regular Calculator with a 2048-byte APK and a system Phone with a 4096-byte APK, both
 * real files in a temporary folder. setUp registers them before any launch, because the list is
 * read from the package manager when the activity starts. Helpers wait for the loading dialog to
 * close, find rows by package name, and fire menu items through a freshly inflated menu.
 */
package com.cylavia.uninstall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the app does, each through MainActivity as the launcher starts it, over a regular app
 * "Calculator" and a system app "Phone" whose APKs are files that the test wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * A fresh directory for each test, so fake APKs and the fake su path never carry over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Kept so the uninstall tests can check whether the system app's APK file was deleted.
	 */
	private File mSystemApk;

	/**
	 * Writes size zero bytes, which becomes the row size and drives size sorting, and stamps the
	 * file with noon on the given day of a fixed month so the row's date text is known in advance.
	 */
	private File apk(String name, int size, int day) throws Exception {
		File apk = new File(mFolder.getRoot(), name + ".apk");
		java.nio.file.Files.write(apk.toPath(), new byte[size]);
		Calendar date = Calendar.getInstance();
		date.set(2020, Calendar.MAY, day, 12, 0);
		apk.setLastModified(date.getTimeInMillis());
		return apk;
	}

	private static void install(String name, String label, String version,
			int flags, File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		// nonLocalizedLabel supplies the label directly, with no string resource to resolve.
		info.applicationInfo.nonLocalizedLabel = label;
		// sourceDir points at the written file, which is where the activity takes the size, the
		// date and the path to delete.
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.installPackage(info);
	}

	@Before
	public void setUp() throws Exception {
		install("com.example.calculator", "Calculator", "1.2", 0,
				apk("com.example.calculator", 2048, 1));
		mSystemApk = apk("com.example.phone", 4096, 3);
		install("com.example.phone", "Phone", null, ApplicationInfo.FLAG_SYSTEM,
				mSystemApk);
	}

	private static void waitForList() throws Exception {
		// Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
		// round so results posted by the loading thread are applied and the dialog can close.
		for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Relies on the activity having shown a dialog; the assert fails the test if loading never
		// finished.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static MainActivity launch() throws Exception {
		// setup() runs the full create, start and resume sequence, so loading begins exactly as on
		// a real launch.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class)
				.setup().get();
		waitForList();
		return activity;
	}

	private static SimpleIconAdapter adapter(MainActivity activity) {
		return (SimpleIconAdapter) list(activity).getAdapter();
	}

	private static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.list_view);
	}

	private static int position(MainActivity activity, String packageName) {
		SimpleIconAdapter adapter = adapter(activity);
		for (int i = 0; i < adapter.getCount(); i++) {
			// The description holds the package name, so rows are found by package rather than by
			// position, which changes with sorting.
			if (adapter.getItem(i).getDescription().equals(packageName)) {
				return i;
			}
		}
		// -1 marks a package with no row, which the tests use to prove that a row is missing.
		return -1;
	}

	// inflates the options menu as the activity does and selects one of its items
	private static void clickMenu(MainActivity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
	}

	@Test
	public void startListsInstalledAppsByNameWithTheirCount() throws Exception {
		MainActivity activity = launch();
		SimpleIconAdapter adapter = adapter(activity);
		assertEquals("Uninstall - showing " + adapter.getCount() + " apps",
				activity.getTitle().toString());
		assertTrue(position(activity, "com.example.calculator") >= 0);
		assertTrue(position(activity, "com.example.phone") >= 0);
		// Each adjacent pair must be in non-decreasing label order, the default name-ascending
		// sort; String.compareTo is case-sensitive.
		for (int i = 1; i < adapter.getCount(); i++) {
			assertTrue(adapter.getItem(i - 1).getLabel()
					.compareTo(adapter.getItem(i).getLabel()) <= 0);
		}
		// Printing only shows the loaded list in the test output; nothing here is asserted.
		System.out.println(activity.getTitle());
		for (int i = 0; i < adapter.getCount(); i++) {
			System.out.println(adapter.getItem(i).getTitle() + "  "
					+ adapter.getItem(i).getDescription());
		}
	}

	@Test
	public void startFillsTheListOnlyOnTheUiThread() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class)
				.create().get();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Loading threads are recognised by a class name that starts with MainActivity's,
			// which covers its nested and anonymous thread classes; joining them ensures the
			// background work has ended.
			if (thread.getClass().getName().startsWith(MainActivity.class.getName())) {
				thread.join();
			}
		}
		// the loading thread has ended, but only the UI thread fills the list
		assertEquals(0, adapter(activity).getCount());
		waitForList();
		// Three rows are expected once the UI thread has run, one more than setUp installed.
		assertEquals(3, adapter(activity).getCount());
	}

	@Test
	public void startWithoutSuListsOnlyRegularApps() throws Exception {
		// The private static su path is swapped for a missing file in the temporary folder, so
		// starting su fails; finally restores "su" because the static value would otherwise carry
		// into later tests.
		Field shell = ShellInterface.class.getDeclaredField("shell");
		shell.setAccessible(true);
		shell.set(null, new File(mFolder.getRoot(), "su").getPath());
		try {
			MainActivity activity = launch();
			assertEquals("su is not available", ShadowToast.getTextOfLatestToast());
			assertTrue(position(activity, "com.example.calculator") >= 0);
			assertEquals(-1, position(activity, "com.example.phone"));
		} finally {
			shell.set(null, "su");
		}
	}

	@Test
	public void rowShowsTitlePackageSizeDateAndColour() throws Exception {
		MainActivity activity = launch();
		ListView list = list(activity);
		// A null convertView makes the adapter inflate a new row.
		View row = adapter(activity).getView(
				position(activity, "com.example.calculator"), null, list);
		TextView title = (TextView) row.findViewById(R.id.app_title);
		assertEquals("Calculator 1.2", title.getText().toString());
		// Regular apps use the grey 0xffbebebe; the system app below uses red.
		assertEquals(0xffbebebe, title.getCurrentTextColor());
		assertEquals("com.example.calculator",
				((TextView) row.findViewById(R.id.app_package)).getText().toString());
		// The expected text comes from the same Formatter, so the check holds under any locale.
		assertEquals(Formatter.formatFileSize(activity, 2048),
				((TextView) row.findViewById(R.id.app_size)).getText().toString());
		assertEquals("2020-05-01", ((TextView) row
				.findViewById(R.id.app_last_modified)).getText().toString());
		row = adapter(activity).getView(position(activity, "com.example.phone"),
				null, list);
		title = (TextView) row.findViewById(R.id.app_title);
		assertEquals("Phone", title.getText().toString());
		assertEquals(Color.RED, title.getCurrentTextColor());
	}

	@Test
	public void tapTogglesRowAndItem() throws Exception {
		MainActivity activity = launch();
		ListView list = list(activity);
		int position = position(activity, "com.example.phone");
		View row = adapter(activity).getView(position, null, list);
		// performItemClick calls the list's item-click listener with this row, as a tap would.
		list.performItemClick(row, position, position);
		assertTrue(((CheckBox) row.findViewById(R.id.app_select)).isChecked());
		assertTrue(adapter(activity).getItem(position).isChecked());
		// a redrawn row keeps the item's state
		View redrawn = adapter(activity).getView(position, row, list);
		assertTrue(((CheckBox) redrawn.findViewById(R.id.app_select)).isChecked());
		list.performItemClick(row, position, position);
		assertFalse(adapter(activity).getItem(position).isChecked());
	}

	@Test
	public void checkAllChecksEveryRowThenUnchecksAll() throws Exception {
		MainActivity activity = launch();
		SimpleIconAdapter adapter = adapter(activity);
		// With only one of several items checked, the menu action clears all of them instead of
		// checking the rest, so any checked item makes it uncheck.
		adapter.getItem(0).setChecked(true);
		clickMenu(activity, R.id.check_or_uncheck_all);
		for (int i = 0; i < adapter.getCount(); i++) {
			assertFalse(adapter.getItem(i).isChecked());
		}
		clickMenu(activity, R.id.check_or_uncheck_all);
		for (int i = 0; i < adapter.getCount(); i++) {
			assertTrue(adapter.getItem(i).isChecked());
		}
	}

	@Test
	public void uninstallRemovesSystemFilesAndOpensUninstallScreens() throws Exception {
		// A .dex file beside the system APK must be removed along with it.
		File dex = new File(mSystemApk.getPath().replace(".apk", ".dex"));
		dex.createNewFile();
		MainActivity activity = launch();
		SimpleIconAdapter adapter = adapter(activity);
		adapter.getItem(position(activity, "com.example.calculator")).setChecked(true);
		adapter.getItem(position(activity, "com.example.phone")).setChecked(true);
		// The system app's files are deleted on the spot, and both apps still get an ACTION_DELETE
		// screen.
		activity.findViewById(R.id.uninstall_button).performClick();
		assertFalse(mSystemApk.exists());
		assertFalse(dex.exists());
		// the newest started screen comes first
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:com.example.phone", intent.getDataString());
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("package:com.example.calculator", intent.getDataString());
	}

	@Test
	public void uninstallStopsWhenSystemApkSurvives() throws Exception {
		// A directory named like an APK, made non-empty, cannot be removed by File.delete, so this
		// system app's APK survives removal.
		File folder = mFolder.newFolder("com.example.clock.apk");
		new File(folder, "keep").createNewFile();
		install("com.example.clock", "Clock", null, ApplicationInfo.FLAG_SYSTEM,
				folder);
		MainActivity activity = launch();
		SimpleIconAdapter adapter = adapter(activity);
		adapter.getItem(position(activity, "com.example.clock")).setChecked(true);
		adapter.getItem(position(activity, "com.example.phone")).setChecked(true);
		activity.findViewById(R.id.uninstall_button).performClick();
		assertEquals("The system app could not be uninstalled",
				ShadowToast.getTextOfLatestToast());
		// After the failure, no uninstall screen opens and Phone's APK is untouched.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(mSystemApk.exists());
	}

	@Test
	public void removalBroadcastDropsOnlyThatRow() throws Exception {
		MainActivity activity = launch();
		int count = adapter(activity).getCount();
		// The activity registers a receiver for package removals; idling the main looper delivers
		// this broadcast to it.
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri
				.parse("package:com.example.calculator")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count - 1, adapter(activity).getCount());
		assertEquals(-1, position(activity, "com.example.calculator"));
		assertTrue(position(activity, "com.example.phone") >= 0);
	}

	private static void chooseSort(MainActivity activity, int sortType) {
		clickMenu(activity, R.id.sort);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// There are six sort choices, whose indices match the sort-type constants, with the
		// current one checked.
		assertEquals(6, dialog.getListView().getCount());
		assertEquals(adapter(activity).getCurrentSortType(), dialog.getListView()
				.getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(sortType);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sortType, adapter(activity).getCurrentSortType());
	}

	@Test
	public void sortAppliesChoiceAndSavesItOnlyWhenSettingIsOn() throws Exception {
		MainActivity activity = launch();
		// Size descending puts Phone, at 4096 bytes, before Calculator, at 2048 bytes.
		chooseSort(activity, SimpleIconAdapter.SORT_BY_SIZE_DESC);
		SimpleIconAdapter adapter = adapter(activity);
		for (int i = 1; i < adapter.getCount(); i++) {
			assertTrue(adapter.getItem(i - 1).getSize() >= adapter.getItem(i).getSize());
		}
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("setting_save_default_sort_type", true).commit();
		// The size choice was made while the setting was off and was not saved, so the stored
		// default is still name ascending.
		assertEquals(SimpleIconAdapter.SORT_BY_NAME_ASC,
				SettingActivity.getDefaultSortType(activity));
		chooseSort(activity, SimpleIconAdapter.SORT_BY_DATE_ASC);
		// With the setting on, the new choice is stored at once.
		assertEquals(SimpleIconAdapter.SORT_BY_DATE_ASC,
				SettingActivity.getDefaultSortType(activity));
	}

	@Test
	public void settingsReturnReloadsWithDisplayOption() throws Exception {
		MainActivity activity = launch();
		clickMenu(activity, R.id.setting);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Display options are enabled when the settings screen is opened from the main screen
		// here, where su is available.
		assertTrue(SettingActivityTest.displayOptions(intent).isEnabled());
		String[] options = { "SYSTEM_APPS", "REGULAR_APPS" };
		for (String option : options) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putString("setting_display_options", option).commit();
			// Simulates returning from settings; the activity reloads and shows the loading dialog
			// again, so the test waits for it.
			shadowOf(activity).receiveResult(intent, 0, null);
			waitForList();
			boolean system = option.equals("SYSTEM_APPS");
			// SYSTEM_APPS lists only the system Phone, and REGULAR_APPS lists only the regular
			// Calculator.
			assertEquals(system, position(activity, "com.example.phone") >= 0);
			assertEquals(!system, position(activity, "com.example.calculator") >= 0);
		}
	}

	@Test
	public void shareAppStartsChooserWithPackage() throws Exception {
		MainActivity activity = launch();
		clickMenu(activity, R.id.share_app);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share this app", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"market://details?id=com.cylavia.uninstall"));
	}

	@Test
	public void feedbackOpensMailComposer() throws Exception {
		MainActivity activity = launch();
		clickMenu(activity, R.id.feedback);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto", intent.getData().getScheme());
		assertEquals("feedback", intent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void backClosesOnlyOnSecondPressWithinTwoSeconds() throws Exception {
		MainActivity activity = launch();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		// The first press shows one toast and keeps the activity open; an immediate second press,
		// well inside the window, finishes it.
		assertEquals(1, ShadowToast.shownToastCount());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}
}
