/*
 * Backs an expandable list of tips grouped in a SparseArray, where each group is one list of tips
 * and each child is one tip. Groups follow the SparseArray's ascending key order, because every
 * lookup goes through getListData, which maps a group position to its key with keyAt. Group rows
 * show the year and upper-cased month name of the group's first tip, with an arrow that flips on
 * expansion. Child rows show a two-digit day, the month name and the title on alternating
 * backgrounds.
 */
package com.evridex.sopharmahealth;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evridex.sopharmahealth.data.Tip;
import com.evridex.sopharmahealth.fragments.PageFragment;

import java.util.ArrayList;

public class CalendarAdapter extends BaseExpandableListAdapter {
	/**
	 * Assigned as passed in; the group count and contents are read from it on each call.
	 */
	private SparseArray<ArrayList<Tip>> mTips;
	private Context ctx;
	private LayoutInflater inflater;

	public CalendarAdapter(Context ctx, SparseArray<ArrayList<Tip>> tips) {
		mTips = tips;
		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getGroupCount() {
		return mTips.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getListData(groupPosition).size();
	}

	@Override
	public ArrayList<Tip> getGroup(int groupPosition) {
		return getListData(groupPosition);
	}

	@Override
	public Tip getChild(int groupPosition, int childPosition) {
		return getListData(groupPosition).get(childPosition);
	}

	/**
	 * Group and child ids come from the tips' getDate values, and the group takes its first tip's
	 * value, so every group list must hold at least one tip; the ids are declared unstable below.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return getListData(groupPosition).get(0).getDate();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getListData(groupPosition).get(childPosition).getDate();
	}

	/**
	 * Translates a group position to the n-th key in ascending order, then fetches that key's
	 * list; e.g. with keys 3 and 7, position 1 gives the list under key 7.
	 */
	private ArrayList<Tip> getListData(int position) {
		int key = mTips.keyAt(position);

		return mTips.get(key);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;

		// Rows are recycled: a view is inflated and its holder cached in the tag only when none is
		// passed in, so every field must be set again on each call below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.calendar_entry_group,
					parent, false);

			holder = new GroupHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.cal_entry_title);
			holder.indicator = (ImageView) convertView
					.findViewById(R.id.cal_entry_g_indicator);

			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		// The header text is built from the first child alone, so the tips in a group are expected
		// to share its year and month; getMonth is used directly as an index into
		// PageFragment.months.
		int monthNum = getChild(groupPosition, 0).getMonth();
		String month = PageFragment.months[monthNum];
		month = month.toUpperCase();
		holder.title.setText(getChild(groupPosition, 0).getYear() + ", "
				+ month);

		// Expanded groups show arrow_g_left and collapsed ones arrow_g.
		int arrId = isExpanded ? R.drawable.arrow_g_left
				: R.drawable.arrow_g;
		holder.indicator.setImageResource(arrId);

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ChildHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.calendar_entry_child,
					parent, false);

			holder = new ChildHolder();
			holder.date = (TextView) convertView
					.findViewById(R.id.cal_entry_date);
			holder.month = (TextView) convertView
					.findViewById(R.id.cal_entry_subdate);
			holder.title = (TextView) convertView
					.findViewById(R.id.cal_entry_title);

			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

		// alternate row colours
		int bgk = childPosition % 2 == 0 ? R.color.cal_child_dark
				: R.color.cal_child_light;
		convertView.setBackgroundColor(ctx.getResources().getColor(bgk));

		int monthNum = getChild(groupPosition, childPosition).getMonth();
		String month = PageFragment.months[monthNum];
		holder.title.setText(getChild(groupPosition, childPosition).getTitle());
		int d = getChild(groupPosition, childPosition).getDayOfMonth();
		// two-digit day of month
		String date = d / 10 != 0 ? String.valueOf(d) : "0" + d;
		// Days below ten get a leading zero, so 7 becomes "07" while 15 stays "15".
		holder.date.setText(date);
		holder.month.setText(month);

		return convertView;
	}

	/**
	 * Every tip is selectable, so child clicks reach the list's listeners.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class GroupHolder {
		public TextView title;
		public ImageView indicator;
	}

	private class ChildHolder {
		public TextView title;
		public TextView date;
		public TextView month;
	}
}
