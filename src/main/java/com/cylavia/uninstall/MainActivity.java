/*
 * Lists installed apps so the user can tick several and uninstall them, deleting a system app's
 * files through a root shell first. A worker thread reads the package list and posts the items and
 * a finished message to mHandler, which sorts, updates the title and closes the progress dialog.
 * Sort choices also reach mHandler as messages. A package-removed receiver drops uninstalled apps
 * from the list, and returning from settings rebuilds it.
 */
package com.cylavia.uninstall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * The broadcast data reads package:<name>; each item's description holds its package name, so
	 * matching items are removed and the list is redrawn.
	 */
	private class UninstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("UninstallReceiver.onReceive()", intent.getDataString());
			for (int i = 0; i < mAdapter.getCount(); ++i) {
				Item item = mAdapter.getItem(i);
				if (("package:" + item.getDescription()).equals(intent
						.getDataString())) {
					mAdapter.remove(item);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private static final String SORT_TYPE = "SORT_TYPE";
	private static final int SORT_MSG_ID = 1;

	/**
	 * Set by the su probe in onCreate; when false, system apps are hidden and settings disables
	 * its display option.
	 */
	private boolean canSu;
	private ProgressDialog mProgressDialog;

	private UninstallReceiver mUninstallReceiver;

	private SimpleIconAdapter mAdapter;
	/**
	 * Starts at zero, so the first back press is always more than 2000 ms later and shows the
	 * toast.
	 */
	private long mExitTime;

	/**
	 * Built on the UI thread with the activity, so its messages and posted runnables run there in
	 * send order.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// The chosen sort type is saved as default only if saving is enabled; any other
			// message means the load finished.
			if (message.what == SORT_MSG_ID) {
				int sortType = message.getData().getInt(SORT_TYPE);
				if (SettingActivity.enableSaveDefaultSortType(MainActivity.this)) {
					SettingActivity.setDefaultSortType(MainActivity.this,
							sortType);
				}
				mAdapter.sort(sortType);
			} else {
				// app list finished loading
				mAdapter.sort(SettingActivity
						.getDefaultSortType(MainActivity.this));
				showAppCountInTitle();
				mProgressDialog.dismiss();
			}
		}
	};

	/**
	 * Each call makes a new empty adapter, so a reload starts empty and its items arrive from
	 * showProgressDialog.
	 */
	private void bindListViewToAdapter() {
		ListView listView = (ListView) findViewById(R.id.list_view);
		mAdapter = new SimpleIconAdapter(this, new ArrayList<Item>());
		listView.setAdapter(mAdapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The new checkbox state is copied into the Item because getView resets each
				// checkbox from its Item when rows are redrawn.
				CheckBox checkbox = (CheckBox) view
						.findViewById(R.id.app_select);
				checkbox.toggle();
				mAdapter.getItem(position).setChecked(checkbox.isChecked());
			}
		});
	}

	private List<Item> getInstalledApps() {
		List<Item> installedApps = new ArrayList<Item>();
		List<PackageInfo> packages = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); ++i) {
			PackageInfo packageInfo = packages.get(i);
			boolean isSystem = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
			// Without su the filter is forced to REGULAR_APPS. REGULAR_APPS skips system packages,
			// SYSTEM_APPS skips the rest, and any other value, such as the ALL_APPS default, keeps
			// all.
			String displayOption = !canSu ? "REGULAR_APPS" : SettingActivity
					.getDisplayOption(this);
			if (("REGULAR_APPS".equals(displayOption) && isSystem)
					|| ("SYSTEM_APPS".equals(displayOption) && !isSystem)) {
				continue;
			}

			Drawable icon = packageInfo.applicationInfo
					.loadIcon(getPackageManager());
			String label = packageInfo.applicationInfo
					.loadLabel(getPackageManager()).toString();
			String apk = packageInfo.applicationInfo.sourceDir;
			Log.d("getInstalledApps()", "source dir: "
					+ packageInfo.applicationInfo.sourceDir);
			File apkFile = new File(apk);
			Item item = new Item();
			item.setIcon(icon);
			item.setLabel(label);
			item.setVersion(packageInfo.versionName);
			item.setDescription(packageInfo.packageName);
			item.setApkPath(apk);
			// Date and size come from the APK file; File returns 0 for both when the file is
			// missing.
			item.setLastModified(apkFile.lastModified());
			item.setSize(apkFile.length());
			item.setSystem(isSystem);
			item.setChecked(false);
			installedApps.add(item);
		}
		return installedApps;
	}

	private void sendFeedback(String subject) {
		Uri uri = Uri.parse("mailto:feedback@mail.example");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		startActivity(intent);
	}

	/**
	 * The store link follows text with no separator, so any spacing must come from the string
	 * resource.
	 */
	private void shareApp(String title, String text, String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text + "market://details?id="
				+ packageName);
		startActivity(Intent.createChooser(intent, title));
	}

	private void showAppCountInTitle() {
		StringBuilder sb = new StringBuilder(getString(R.string.app_name));
		sb.append(" - ");
		sb.append(getString(R.string.app_count_before)).append(" ");
		sb.append(mAdapter.getCount()).append(" ");
		sb.append(getString(R.string.app_count_after));
		setTitle(sb);
	}

	/**
	 * Shows a cancelable indeterminate dialog, then reads packages on a new thread to keep that
	 * work off the UI thread.
	 */
	private void showProgressDialog() {
		String title = getString(R.string.wait_title);
		String message = getString(R.string.wait_message);
		mProgressDialog = ProgressDialog.show(this, title, message, true, true);
		// The list is filled on the UI thread, and into the adapter bound when this load began.
		final SimpleIconAdapter adapter = mAdapter;
		new Thread() {
			@Override
			public void run() {
				final List<Item> installedApps = getInstalledApps();
				// The add and the finished message share one queue, so items are always in the
				// adapter before the handler sorts and counts them.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						adapter.addAll(installedApps);
					}
				});
				mHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Runs when settings returns; the codes aren't checked, and the list is rebuilt so changed
	 * display options apply.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		bindListViewToAdapter();
		showProgressDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		canSu = true;
		if (!ShellInterface.canSu()) {
			Toast.makeText(this, getString(R.string.su_is_not_available),
					Toast.LENGTH_SHORT).show();
			canSu = false;
		}

		Button uninstallButton = (Button) findViewById(R.id.uninstall_button);
		uninstallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < mAdapter.getCount(); ++i) {
					Item item = mAdapter.getItem(i);
					if (item.isChecked()) {
						if (item.isSystem()) {
							// system apps are deleted directly from the /system partition as root
							String dex = item.getApkPath().replace(".apk",
									".dex");
							// The script remounts /system writable, deletes the APK and the same
							// path ending in .dex, syncs and remounts read-only; e.g. Foo.apk
							// gives Foo.dex.
							String commands = "mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n";
							commands += "rm " + item.getApkPath() + "\n";
							commands += "rm " + dex + "\n";
							commands += "sync\n";
							commands += "mount -o ro,remount -t yaffs2 /dev/block/mtdblock3 /system\n";
							ShellInterface.runCommand(commands);
							File apk = new File(item.getApkPath());
							File df = new File(dex);
							// The result of runCommand is not used; success means both files are
							// gone. Otherwise a toast shows and the method returns, leaving later
							// checked items untouched.
							if (apk.exists() || df.exists()) {
								Toast.makeText(
										MainActivity.this,
										getString(R.string.fail_to_uninstall_system_app),
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
						// Every checked item then gets the platform uninstall screen; a system
						// item reaches it only after its files were deleted.
						Uri uri = Uri.parse("package:"
								+ item.getDescription());
						Intent intent = new Intent(Intent.ACTION_DELETE, uri);
						startActivity(intent);
					}
				}
			}
		});

		bindListViewToAdapter();
		showProgressDialog();

		mUninstallReceiver = new UninstallReceiver();
		IntentFilter uninstallFilter = new IntentFilter(
				Intent.ACTION_PACKAGE_REMOVED);
		uninstallFilter.addDataScheme("package");
		registerReceiver(mUninstallReceiver, uninstallFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mUninstallReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back exits only on a second press within 2000 ms; a slower press shows the toast and
			// restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {
		case R.id.setting:
			intent = new Intent(this, SettingActivity.class);
			// canSu lets settings disable its display option; on return, onActivityResult reloads
			// the list.
			intent.putExtra("canSu", canSu);
			startActivityForResult(intent, 0);
			return true;
		case R.id.sort:
			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
			// Preselects the current sort type; the tapped index goes to mHandler as the new sort
			// type.
			choiceDialog.setSingleChoiceItems(R.array.sort_list,
					mAdapter.getCurrentSortType(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Message message = mHandler.obtainMessage(SORT_MSG_ID);
							Bundle bundle = new Bundle();
							bundle.putInt(SORT_TYPE, which);
							message.setData(bundle);
							message.sendToTarget();
							dialog.dismiss();
						}
					});
			choiceDialog.show();
			return true;
		case R.id.check_or_uncheck_all:
			// check all when nothing is checked, otherwise uncheck all
			boolean all = true;
			// all stays true only if no item is checked; e.g. one checked item of ten makes the
			// next loop uncheck all ten.
			for (int i = 0; i < mAdapter.getCount(); ++i) {
				if (mAdapter.getItem(i).isChecked()) {
					all = false;
					break;
				}
			}
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mAdapter.getItem(i).setChecked(all);
			}
			mAdapter.notifyDataSetChanged();
			return true;
		case R.id.share_app:
			String title = getString(R.string.share_app_title);
			String text = getString(R.string.share_app_text);
			shareApp(title, text, getPackageName());
			return true;
		case R.id.feedback:
			String subject = getString(R.string.feedback);
			sendFeedback(subject);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
