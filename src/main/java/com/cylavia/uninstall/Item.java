/*
 * Plain holder for one app's row data: icon, label, optional version name, description, APK path,
 * modification time, size and a system flag, plus a mutable checked flag that the list toggles.
 * Every member is a simple accessor except getTitle, which joins label and version.
 */
package com.cylavia.uninstall;

import android.graphics.drawable.Drawable;

/**
 * One installed app as a row of the list.
 */
public class Item {

	private Drawable mIcon;
	private String mLabel;
	private String mVersion;
	private String mDescription;
	private String mApkPath;
	private long mLastModified;
	private long mSize;
	private boolean mSystem;
	/**
	 * Selection lives on the item rather than on the row view, so a redrawn row can restore it.
	 */
	private boolean mChecked;

	public String getApkPath() {
		return mApkPath;
	}

	public String getDescription() {
		return mDescription;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public String getLabel() {
		return mLabel;
	}

	public long getLastModified() {
		return mLastModified;
	}

	public long getSize() {
		return mSize;
	}

	// the label followed by the version name, or just the label when there is no version name
	public String getTitle() {
		if (mVersion == null) {
			return mLabel;
		}
		// For example, label Calculator with version 1.2 gives "Calculator 1.2".
		return mLabel + " " + mVersion;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public boolean isSystem() {
		return mSystem;
	}

	public void setApkPath(String apkPath) {
		mApkPath = apkPath;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public void setLastModified(long lastModified) {
		mLastModified = lastModified;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public void setSystem(boolean system) {
		mSystem = system;
	}

	public void setVersion(String version) {
		mVersion = version;
	}
}
