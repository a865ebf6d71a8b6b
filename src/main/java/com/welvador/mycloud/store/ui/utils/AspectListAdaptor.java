/*
 * Fills a list with one row per AggregateListItem, showing its optional icon, its title and
 * description, and a marker when the application records the row's category as having new items.
 * Each call to getView inflates a fresh row and ignores convertView, so no view state carries over
 * between positions. The adapter's context is cast to Activity to reach MyZoneApplication, so it
 * has to be an Activity or getView throws a ClassCastException.
 */
package com.welvador.mycloud.store.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.store.ui.utils.datamodels.AggregateListItem;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.List;
import java.util.Set;

public class AspectListAdaptor extends ArrayAdapter<AggregateListItem> {

	private Context mContext;

	public AspectListAdaptor(Context context, int textViewResourceId,
			AggregateListItem[] objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
	}

	public AspectListAdaptor(Context context, int textViewResourceId,
			List<AggregateListItem> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AggregateListItem rowItem = super.getItem(position);
		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.listview_item_aspect_row, null,
				false);

		if (rowItem.mIcon != null) {
			ImageView imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
			imgIcon.setVisibility(View.VISIBLE);
			imgIcon.setImageBitmap(rowItem.mIcon);
		}

		TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);
		txtTitle.setText(rowItem.title, TextView.BufferType.SPANNABLE);

		TextView txtDescription = (TextView) row
				.findViewById(R.id.txtDescription);
		txtDescription.setText(rowItem.description,
				TextView.BufferType.SPANNABLE);

		// marker for categories with new items
		MyZoneApplication app = (MyZoneApplication) ((Activity) mContext)
				.getApplication();
		int categoryID = rowItem.id;
		int fixedCategoryID = rowItem.fixedCategoryId;
		// The item id takes priority: a positive id is looked up only among new-item categories,
		// and the fixed category id is used only when id is zero or negative. For example, id 0
		// with fixedCategoryId 5 checks the fixed set for 5, while id 3 with fixedCategoryId 5
		// checks only the category set for 3.
		if (categoryID > 0) {
			Set<Integer> newItemsCats = app.getNewItemsCategories();
			if (newItemsCats != null && newItemsCats.contains(categoryID))
				row.findViewById(R.id.newItemIV).setVisibility(View.VISIBLE);
		} else {
			if (fixedCategoryID > 0) {
				Set<Integer> newItemsFixedCats = app
						.getNewItemsFixedCategories();
				if (newItemsFixedCats != null
						&& newItemsFixedCats.contains(fixedCategoryID))
					row.findViewById(R.id.newItemIV).setVisibility(View.VISIBLE);
			}
		}
		return row;
	}
}
