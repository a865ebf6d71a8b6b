/*
 * Shows contacts as rows of name and phone number. Each row has a remove button that deletes its
 * contact from the adapter and refreshes the list. hasContact scans the current items for an exact
 * phone number match.
 */
package com.welvador.mycloud.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;

import java.util.List;

public class ContactsAdapter extends ArrayAdapter<ContactItem> {
	

	public ContactsAdapter(Context context, int layoutResourceId, ContactItem[] data) {
		super(context, layoutResourceId, data);
	}
	public ContactsAdapter(Context context, int layoutResourceId, List<ContactItem> data) {
		super(context, layoutResourceId, data);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactItem contactItem = super.getItem(position);
		// A recycled row is reused when one is given, so the layout is inflated only for new rows.
		// Both text fields and the click listener are set again below because a reused row still
		// holds the previous item's values.
		View cell = convertView;
		if(cell == null){
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = inflater.inflate(R.layout.contact_item_view, null, false);
		}
		TextView name = (TextView)cell.findViewById(R.id.contactName);
		name.setText(contactItem.getName(), TextView.BufferType.SPANNABLE);
		TextView no = (TextView)cell.findViewById(R.id.contactNo);
		no.setText(contactItem.getPhoneNo(), TextView.BufferType.SPANNABLE);
		ImageView removeBt = (ImageView)cell.findViewById(R.id.removeBt);
		// The listener captures this row's item rather than its position, so the tap removes the
		// contact that was shown even if rows have shifted since.
		removeBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ContactsAdapter.this.remove(contactItem);
				ContactsAdapter.this.notifyDataSetChanged();
			}
		});
		return cell;
	}
	
	public boolean hasContact(String phoneNo){
		// Compares with equals over the items the adapter currently holds, so the strings must
		// match exactly; two differently formatted strings for the same number do not count as a
		// match.
		for(int i=0;i<getCount();i++){
			ContactItem item = getItem(i);
			if(item.getPhoneNo().equals(phoneNo)) return true;
		}
		return false;
	}
}
