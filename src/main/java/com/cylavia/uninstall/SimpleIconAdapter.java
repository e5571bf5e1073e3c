/*
 * Backs the app list with a plain List of Items and draws each row with icon, title, package name,
 * formatted size, modification date and checkbox. sort(int) stores one of six sort types, reorders
 * the list in place with the matching comparator, then asks the view to redraw. addAll and remove
 * change the list without notifying, so callers refresh it themselves.
 */
package com.cylavia.uninstall;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SimpleIconAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Item> mList;
	private Context mContext;

	public static final int SORT_BY_NAME_ASC = 0;
	public static final int SORT_BY_NAME_DESC = 1;
	public static final int SORT_BY_SIZE_ASC = 2;
	public static final int SORT_BY_SIZE_DESC = 3;
	public static final int SORT_BY_DATE_ASC = 4;
	public static final int SORT_BY_DATE_DESC = 5;
	/**
	 * -1 matches none of the types, so the first sort(int) on a new adapter always sorts and
	 * notifies.
	 */
	private int mCurrentSortType = -1;

	public SimpleIconAdapter(Context context, List<Item> list) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	/**
	 * Sorts mList in place; an unknown type leaves the order unchanged.
	 */
	private void sort() {
		switch (mCurrentSortType) {
		case SORT_BY_NAME_ASC:
			Collections.sort(mList, new AppNameComparator(true));
			break;
		case SORT_BY_NAME_DESC:
			Collections.sort(mList, new AppNameComparator(false));
			break;
		case SORT_BY_SIZE_ASC:
			Collections.sort(mList, new AppSizeComparator(true));
			break;
		case SORT_BY_SIZE_DESC:
			Collections.sort(mList, new AppSizeComparator(false));
			break;
		case SORT_BY_DATE_ASC:
			Collections.sort(mList, new AppLastModifiedComparator(true));
			break;
		case SORT_BY_DATE_DESC:
			Collections.sort(mList, new AppLastModifiedComparator(false));
			break;
		default:
			break;
		}
	}

	public void addAll(List<Item> list) {
		mList.addAll(list);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	public int getCurrentSortType() {
		return mCurrentSortType;
	}

	@Override
	public Item getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when given one, so every field below is set on each call,
		// including the text color and checkbox state.
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.list_item, parent, false);
		}

		Item item = getItem(position);

		ImageView iconView = (ImageView) v.findViewById(R.id.app_icon);
		iconView.setImageDrawable(item.getIcon());

		TextView primaryView = (TextView) v.findViewById(R.id.app_title);
		primaryView.setText(item.getTitle());
		// System apps get a red title, others a light grey given as ARGB 0xffbebebe.
		if (item.isSystem()) {
			primaryView.setTextColor(Color.RED);
		} else {
			primaryView.setTextColor(0xffbebebe);
		}

		TextView secondaryView = (TextView) v.findViewById(R.id.app_package);
		secondaryView.setText(item.getDescription());
		
		TextView sizeView = (TextView) v.findViewById(R.id.app_size);
		sizeView.setText(Formatter.formatFileSize(mContext, item.getSize()));
		
		TextView lastModifiedView = (TextView) v.findViewById(R.id.app_last_modified);
		// Formats the modification time as yyyy-MM-dd in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date(item.getLastModified());
		lastModifiedView.setText(sdf.format(date));
		
		CheckBox checkbox = (CheckBox) v.findViewById(R.id.app_select);
		checkbox.setChecked(item.isChecked());

		return v;
	}

	public void remove(Item item) {
		mList.remove(item);
	}

	/**
	 * Does nothing when the type equals the current one, so items added after a sort are not
	 * reordered until a different type is chosen.
	 */
	public void sort(int sortType) {
		if (sortType != mCurrentSortType) {
			mCurrentSortType = sortType;
			sort();
			notifyDataSetChanged();
		}
	}
}
