package com.welvador.mycloud.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps two lists: the superclass's list holds the rows shown, and items holds the full unfiltered
 * set that filtering reads from.
 */
public class CommunityArrayAdapter extends ArrayAdapter<CommunityData>{
	
	private Filter filter = null;
	public List<CommunityData> items = null;
	
	private Comparator<CommunityData> mCommunityDataSort = new CommunityDataSort();
	
	public CommunityArrayAdapter(Context context, int textViewResourceId, CommunityData[] objects) {
		// ArrayAdapter would keep a fixed-size view of the array, which add, clear and filtering cannot change.
		this(context, textViewResourceId, new ArrayList<CommunityData>(Arrays.asList(objects)));
	}
	public CommunityArrayAdapter(Context context, int textViewResourceId, List<CommunityData> objects) {
		super(context, textViewResourceId, objects);
		// ArrayAdapter keeps the given list itself, and filtering clears that list. This copy
		// keeps the full set.
		items = new ArrayList<CommunityData>();
		items.addAll(objects);
		filter = new NameFilter();
	}	
	@Override
	public void add(CommunityData object) {
		super.add(object);
		// Every change goes to both lists, and the shown rows are then re-sorted by name.
		items.add(object);
		sort(mCommunityDataSort);
	}
	@Override
	public void clear() {
		super.clear();
		items.clear();
	}
	@Override
	public void remove(CommunityData object) {
		super.remove(object);
		items.remove(object);
		sort(mCommunityDataSort);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		CommunityData result = super.getItem(position);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = null;
		// Even and odd rows use different layouts, so convertView is not reused; it may hold the
		// other layout.
		if(position%2 == 0){
			view = (LinearLayout)inflater.inflate(R.layout.community_list_item_1, null, false);
        }else{
        	view = (LinearLayout)inflater.inflate(R.layout.community_list_item, null, false);
        }
		TextView name = (TextView)view.findViewById(R.id.buddy_name);
		name.setText(result.name, TextView.BufferType.SPANNABLE);
		TextView statistic = (TextView)view.findViewById(R.id.chat_msg);
		statistic.setText(result.statistic, TextView.BufferType.SPANNABLE);
		return view;
	}
	
	@Override
	public Filter getFilter() {
    	if(filter == null){
    		filter = new NameFilter();
    	}
		return filter;
	}
	
	public void sort(){
		sort(mCommunityDataSort);
	}
	
	/**
	 * Filters the community entries of the list by name
	 */
	private class NameFilter extends Filter{
		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Constraint comes through from the user input
			// We will change all to lower case for ease of matching
			CharSequence sequence = constraint == null ? null : constraint.toString().toLowerCase();
			
			// Create a blank filter results
			FilterResults result = new FilterResults();
			// If the constraint is not empty, then we will introduce our filter
			if (sequence != null && sequence.toString().length() > 0) {
				// Holds the entries that match our filter
				List<CommunityData> filt = new ArrayList<CommunityData>();
				
				// Holds a temporary copy of all of the entries in our list
                // This step gives us the ability to keep the full listing intact and filter within the temp array
				List<CommunityData> lItems = new ArrayList<CommunityData>();
                
				synchronized (this) {
                  // Add all of the entries to the temp filter array
                  lItems.addAll(items);
				}
                
                // Number of entries in the list    
				int l = lItems.size();
                // Var for storing the current entry for easy access
                CommunityData item;
                // Iterate through all of the entries in the list and find all that match the users filter
				for (int i = 0; i < l; i++) {
					// Set the current entry
                    item = lItems.get(i);
                    // Check to see if it matches the filter, if it does then add it to the matching filter results
                    if (item.name.toString().toLowerCase().contains(sequence))
                        filt.add(item);
				}
                // Set the values and count
				result.count = filt.size();
				result.values = filt;
			} else {
                // The constraint was empty so we place the full listing into the filter
				synchronized (this) {
					// An empty constraint publishes the items list itself, not a copy.
					result.values = items;
					result.count = items.size();
				}
			}
			// Return our results for further processing
			return result;
		}
		
		// Publish the results into the adapter
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			List<CommunityData> filtered = (ArrayList<CommunityData>) results.values;
			CommunityArrayAdapter.this.notifyDataSetChanged();
			// The super calls bypass the overrides, so items still holds the full set while the
			// shown rows are replaced.
			CommunityArrayAdapter.super.clear();
			for(int i=0, l=filtered.size(); i<l; i++){
				CommunityArrayAdapter.super.add(filtered.get(i));
			}
			CommunityArrayAdapter.this.notifyDataSetInvalidated();
			// Matches come out in items order, so they are re-sorted by name after publishing.
			sort(mCommunityDataSort);
		}
	}	
	/**
	 * Compare the name of the user
	 */
	private class CommunityDataSort implements Comparator<CommunityData>{

		public int compare(CommunityData arg0, CommunityData arg1) {
			// Case-insensitive, so "bob" and "Bob" sort together. Both names must be non-null.
			return arg0.name.compareToIgnoreCase(arg1.name);
		}		
	}
}
