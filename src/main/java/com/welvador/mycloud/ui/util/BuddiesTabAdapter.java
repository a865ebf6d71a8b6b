/*
 * List adapter for the buddies tab that keeps rows sorted by display name and supports
 * case-insensitive name filtering. Each row shows a blocked marker, status, profile picture and
 * session icon. The ArrayAdapter's own list holds what is shown, while items keeps the full
 * unfiltered set; add, remove and clear update both, so the filter always works from every buddy.
 * Filtering copies items on the filter's worker thread, and publishResults replaces the visible
 * list with the matches. Tapping a picture opens the buddy's stored image file in an external
 * viewer.
 */
package com.welvador.mycloud.ui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.GlobalVars;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BuddiesTabAdapter extends ArrayAdapter<BuddiesTabArrayData> {

	private Filter filter = null;

	/**
	 * Full unfiltered copy, made separately from objects, so clearing the visible list during
	 * filtering leaves it intact.
	 */
	public List<BuddiesTabArrayData> items = null;
	private Comparator<BuddiesTabArrayData> buddiesTabArrayDataSort = new BuddiesTabArrayDataSort();

	public BuddiesTabAdapter(Context context, int textViewResourceId, List<BuddiesTabArrayData> objects) {	
		super(context, textViewResourceId, objects);

		items = new ArrayList<BuddiesTabArrayData>();
		items.addAll(objects);

		filter = new NameFilter();	
	}

	private BuddiesTabAdapter(Context context, int textViewResourceId, BuddiesTabArrayData[] objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public void notifyDataSetChanged() {
		// Notifications are switched off during the sort because ArrayAdapter.sort itself calls
		// notifyDataSetChanged when they are on, which would recurse back into this method without
		// end.
		this.setNotifyOnChange(false);

		this.sort(buddiesTabArrayDataSort);

		this.setNotifyOnChange(true);
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BuddiesTabArrayData result = super.getItem(position);

		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = null;

		// Even rows use the _1 layout and odd rows the other, giving alternating styles.
		// convertView is not reused, so every call inflates a new row.
		if(position % 2 == 0) {
			view = (LinearLayout) inflater.inflate(R.layout.buddies_tab_list_item_1, null, false);

		} else {
			view = (LinearLayout) inflater.inflate(R.layout.buddies_tab_list_item, null, false);
		}
		
		ImageView blockedIconIV = (ImageView) view.findViewById(R.id.blockedIconIV);
		
		if(result.blockedFlag == BuddyDM.BUDDY_BLOCKED) {
			blockedIconIV.setVisibility(View.VISIBLE);
			
		} else {
			blockedIconIV.setVisibility(View.GONE);
		}

		TextView name = (TextView) view.findViewById(R.id.buddy_name);
		name.setText(result.textData);		

		TextView statusMsg = (TextView) view.findViewById(R.id.buddy_status);
		statusMsg.setText(result.statusMsg);

		ImageView picImage = (ImageView) view.findViewById(R.id.buddy_pic);
		picImage.setImageBitmap(result.getProfilePic());
		picImage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path is built the same way BuddiesTabArrayData builds it when loading the
				// picture: app folder plus reduced number plus .jpg.
				String key = AddressBook.reducePhoneNumber(result.getPhoneNumber());
				String filePath = AppGeneral.appFolderPath()+key+".jpg";
				File file = new File(filePath);
				String mimeType = BuddiesTabAdapter.this.fetchMimeType(filePath);
				
				// When the file or a known type is missing, a toast is shown instead of launching
				// a viewer.
				if(file.exists() && mimeType != null) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(GlobalVars.FILE_ROOT+filePath), mimeType);
					
					v.getContext().startActivity(i);
					
				} else {
					Toast.makeText(BuddiesTabAdapter.this.getContext(), "No Profile Picture", Toast.LENGTH_SHORT).show();
				}
			}	
		});	

		ImageView indicatorImage = (ImageView) view.findViewById(R.id.buddy_indicator);		
		indicatorImage.setImageBitmap(result.sessionIcon);

		return view;
	}
	
	private String fetchMimeType(final String fileName) {
		String type = null;
		// Reversing lets indexOf find the last dot. For /pics/123.jpg the reversed text starts
		// gpj., so the dot sits at index 3, and reversing gpj back gives jpg, which maps to
		// image/jpeg. Only jpg is recognised; any other extension, or no dot, returns null.
		String reversed = new StringBuffer(fileName).reverse().toString();
		
		int extIndex = reversed.indexOf('.');
		if(extIndex > -1) {
			String ext = reversed.substring(0, extIndex);
			ext = new StringBuffer(ext).reverse().toString();
			
			if(ext.equalsIgnoreCase("jpg")) {
				type = "image/jpeg";
			}		
		}
		
		return type;
	}
	
	@Override
	public void add(BuddiesTabArrayData object) {
		super.add(object);

		items.add(object);
	}

	@Override
	public void remove(BuddiesTabArrayData object) {
		super.remove(object);

		items.remove(object);
	}

	@Override
	public void clear() {
		super.clear();

		items.clear();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new NameFilter();
		}

		return filter;
	}

	private class NameFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The constraint is lowercased once and each name is lowercased before the substring
			// test, so typing an matches both Dan and ANNA.
			constraint = constraint == null ? null : constraint.toString().toLowerCase();
			final FilterResults result = new FilterResults();

			if (constraint != null && constraint.toString().length() > 0) {
				final List<BuddiesTabArrayData> filt = new ArrayList<BuddiesTabArrayData>();
				final List<BuddiesTabArrayData> lItems = new ArrayList<BuddiesTabArrayData>();

				// Copying under the lock gives the scan a stable snapshot while it runs off the UI
				// thread.
				synchronized (this) {
					lItems.addAll(items);
				}

				int l = lItems.size();
				for (int i = 0; i < l; i++) {
					BuddiesTabArrayData m = lItems.get(i);

					if (m.textData.toString().toLowerCase().contains(constraint)) {
						filt.add(m);
					}
				}

				result.count = filt.size();
				result.values = filt;

			} else {
				// An empty or null constraint restores the full list.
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
			ArrayList<BuddiesTabArrayData> filtered = (ArrayList<BuddiesTabArrayData>) results.values;

			// Clearing through super leaves items untouched. Each super.add calls this adapter's
			// notifyDataSetChanged, which sorts again.
			BuddiesTabAdapter.super.clear();
			int l = filtered.size();

			for (int i = 0; i < l; i++) {
				BuddiesTabAdapter.super.add(filtered.get(i));
			}

			BuddiesTabAdapter.this.notifyDataSetChanged();
		}
	}
	
	private class BuddiesTabArrayDataSort implements Comparator<BuddiesTabArrayData> {

		@Override
		public int compare(BuddiesTabArrayData arg0, BuddiesTabArrayData arg1) {	
			// String.compareTo is case-sensitive, so Zed sorts before bob because uppercase
			// letters have lower char codes.
			return arg0.textData.toString().compareTo(arg1.textData.toString());
		}

	}

}
