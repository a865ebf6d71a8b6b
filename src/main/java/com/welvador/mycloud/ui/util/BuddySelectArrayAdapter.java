/*
 * Adapter for picking buddies that shows sorted rows with a checkbox and tracks the chosen phone
 * numbers in a set. Rows, sorting and name filtering work as in the buddies tab: the visible list
 * lives in the ArrayAdapter and items keeps the full set for the filter. The selection is kept
 * apart from the rows, so it survives filtering, and every change to it redraws the list so the
 * checkboxes match the set.
 */
package com.welvador.mycloud.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuddySelectArrayAdapter extends ArrayAdapter<BuddySelectArrayData> {

	private Filter filter = null;

	public List<BuddySelectArrayData> items = null;

	/**
	 * Selected phone numbers. Being a set, adding the same number twice keeps one entry, and
	 * removing an absent number does nothing.
	 */
	private Set<String> mChatGroupBuddyNumbers = new HashSet<String>();
	
	private Comparator<BuddySelectArrayData> mBuddySelectArrayDataSort = new BuddySelectArrayDataSort();
	
	public BuddySelectArrayAdapter(Context context, int textViewResourceId, List<BuddySelectArrayData> objects) {	
		super(context, textViewResourceId, objects);

		items = new ArrayList<BuddySelectArrayData>();
		items.addAll(objects);

		filter = new NameFilter();	
	}

	private BuddySelectArrayAdapter(Context context, int textViewResourceId, BuddySelectArrayData[] objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public void notifyDataSetChanged() {
		this.setNotifyOnChange(false);

		// Sorting runs with notifications off, since ArrayAdapter.sort would otherwise call back
		// into this method without end.
		this.sort(mBuddySelectArrayDataSort);

		this.setNotifyOnChange(true);
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BuddySelectArrayData result = super.getItem(position);

		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = null;

		if(position % 2 == 0) {
			view = (RelativeLayout) inflater.inflate(R.layout.buddies_select_list_item_1, null, false);

		} else {
			view = (RelativeLayout) inflater.inflate(R.layout.buddies_select_list_item, null, false);
		}
		
		CheckBox checkedBuddy = (CheckBox) view.findViewById(R.id.buddy_ckbx);
		// The checkbox state comes only from the selection set, not from the row, so rows rebuilt
		// after scrolling or filtering stay consistent.
		if(mChatGroupBuddyNumbers.contains(result.getPhoneNumber())) {
			checkedBuddy.setChecked(true);
		} else {
			checkedBuddy.setChecked(false);
		}		

		TextView name = (TextView) view.findViewById(R.id.buddy_name);
		name.setText(result.textData);		
		
		ImageView picImage = (ImageView) view.findViewById(R.id.buddy_pic);
		picImage.setImageBitmap(result.getProfilePic());

		ImageView indicatorImage = (ImageView) view.findViewById(R.id.buddy_indicator);		
		indicatorImage.setImageBitmap(result.sessionIcon);

		return view;
	}


	
	@Override
	public void add(BuddySelectArrayData object) {
		super.add(object);

		items.add(object);
	}

	@Override
	public void remove(BuddySelectArrayData object) {
		super.remove(object);

		items.remove(object);
	}

	@Override
	public void clear() {
		super.clear();

		items.clear();
		// Clearing the rows also drops every selection.
		clearSelection();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new NameFilter();
		}

		return filter;
	}
	
	public void addSelection(String phoneNumber) {		
		mChatGroupBuddyNumbers.add(phoneNumber);
		
		// Redrawing turns on the checkbox of the row with this number.
		this.notifyDataSetChanged();
	}
	
	public void removeSelection(String phoneNumber) {		
		mChatGroupBuddyNumbers.remove(phoneNumber);
		
		this.notifyDataSetChanged();
	}
	
	public void clearSelection() {
		mChatGroupBuddyNumbers.clear();
		
		notifyDataSetChanged();
	}
	
	/**
	 * The order of the returned numbers follows HashSet iteration, not the order in which they
	 * were selected.
	 */
	public String[] getSelectionValues() {
		return mChatGroupBuddyNumbers.toArray(new String[0]);
	}
	
	private class NameFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			constraint = constraint == null ? null : constraint.toString().toLowerCase();
			final FilterResults result = new FilterResults();

			// Case-insensitive substring match on the display name; an empty or null constraint
			// returns the full items list.
			if (constraint != null && constraint.toString().length() > 0) {
				final List<BuddySelectArrayData> filt = new ArrayList<BuddySelectArrayData>();
				final List<BuddySelectArrayData> lItems = new ArrayList<BuddySelectArrayData>();

				synchronized (this) {
					lItems.addAll(items);
				}

				int l = lItems.size();
				for (int i = 0; i < l; i++) {
					BuddySelectArrayData m = lItems.get(i);

					if (m.textData.toString().toLowerCase().contains(constraint)) {
						filt.add(m);
					}
				}

				result.count = filt.size();
				result.values = filt;

			} else {
				synchronized (this) {
					result.values = items;
					result.count = items.size();
				}
			}

			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			@SuppressWarnings("unchecked")
			ArrayList<BuddySelectArrayData> filtered = (ArrayList<BuddySelectArrayData>) results.values;

			BuddySelectArrayAdapter.this.notifyDataSetChanged();

			// The visible list is rebuilt from the matches, and each super.add sorts again through
			// the overridden notifyDataSetChanged.
			BuddySelectArrayAdapter.super.clear();
			int l = filtered.size();
			
			for (int i = 0; i < l; i++) {
				BuddySelectArrayAdapter.super.add(filtered.get(i));
			}

			BuddySelectArrayAdapter.this.notifyDataSetChanged();
		}
	}
	
	private class BuddySelectArrayDataSort implements Comparator<BuddySelectArrayData> {

		@Override
		public int compare(BuddySelectArrayData arg0, BuddySelectArrayData arg1) {	
			// Case-sensitive name order, the same as the buddies tab comparator.
			return arg0.textData.toString().compareTo(arg1.textData.toString());
		}

	}

}
