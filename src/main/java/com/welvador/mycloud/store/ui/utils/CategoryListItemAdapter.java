/*
 * Shows VisualCachedData rows as a thumbnail and a title, with a marker for items the application
 * records as new. AggregateListItem rows read title and thumbnail url from their fields and are
 * matched against new-item categories; StoreListItem rows use their getters and are matched
 * against new store items. A thumbnail already held in the item's mIcon is shown at once.
 * Otherwise FetchImageAsyncTask downloads it, stores the bitmap back on the item and puts it in
 * CacheManager, so later getView calls for that item skip the download.
 */
package com.welvador.mycloud.store.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.store.cache.CacheManager;
import com.welvador.mycloud.store.network.requests.NRequest;
import com.welvador.mycloud.store.ui.utils.datamodels.AggregateListItem;
import com.welvador.mycloud.store.ui.utils.datamodels.StoreListItem;
import com.welvador.mycloud.store.ui.utils.datamodels.VisualCachedData;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.List;
import java.util.Set;

public class CategoryListItemAdapter extends
		ArrayAdapter<VisualCachedData> {
	/**
	 * Size suffix built from the thumbnail dimensions, appended both to the download url and to
	 * the cache key, so keys for one item differ by thumbnail size.
	 */
	public static final String mImageDimensionParams = AppGeneral
			.getImageDimensionParams(R.dimen.thumb_width,
					R.dimen.thumb_height);

	private Context mContext;
	public AggregateListItem parentItem;

	public CategoryListItemAdapter(Context context, int textViewResourceId,
			VisualCachedData[] objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
	}

	public CategoryListItemAdapter(Context context, int textViewResourceId,
			List<VisualCachedData> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VisualCachedData rowItem = super.getItem(position);
		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View col = inflater.inflate(R.layout.category_list_item, null, false);
		ImageView imageView = (ImageView) col.findViewById(R.id.image);

		// These stay null for any VisualCachedData that is neither an AggregateListItem nor a
		// StoreListItem.
		String text = null;
		String thumbUrl = null;

		Bitmap bitmap = rowItem.mIcon;

		if (rowItem instanceof AggregateListItem) {
			AggregateListItem aggregateRowItem = (AggregateListItem) rowItem;
			text = aggregateRowItem.title;
			thumbUrl = aggregateRowItem.thumbUrl;

			// marker for categories with new items
			MyZoneApplication app = (MyZoneApplication) ((Activity) mContext)
					.getApplication();
			int categoryID = aggregateRowItem.id;
			int fixedCategoryID = aggregateRowItem.fixedCategoryId;
			// A positive item id is checked only among new categories; a positive fixedCategoryId
			// is checked among new fixed categories only when the id is zero or negative.
			if (categoryID > 0) {
				Set<Integer> newItemsCats = app.getNewItemsCategories();
				if (newItemsCats != null && newItemsCats.contains(categoryID))
					col.findViewById(R.id.newItemIV).setVisibility(View.VISIBLE);
			} else {
				if (fixedCategoryID > 0) {
					Set<Integer> newItemsFixedCats = app
							.getNewItemsFixedCategories();
					if (newItemsFixedCats != null
							&& newItemsFixedCats.contains(fixedCategoryID))
						col.findViewById(R.id.newItemIV).setVisibility(
								View.VISIBLE);
				}
			}
		} else {
			if (rowItem instanceof StoreListItem) {
				StoreListItem storeRowItem = (StoreListItem) rowItem;
				text = storeRowItem.getTitle();
				thumbUrl = storeRowItem.getThumbUrl();

				// marker for new store items
				MyZoneApplication app = (MyZoneApplication) ((Activity) mContext)
						.getApplication();
				Set<Integer> newStoreItems = app.getNewStoreItems();
				if (newStoreItems != null
						&& newStoreItems.contains(storeRowItem.id))
					col.findViewById(R.id.newItemIV).setVisibility(View.VISIBLE);
			}
		}
		if (bitmap != null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(bitmap);
		} else {
			new FetchImageAsyncTask(rowItem, imageView)
					.execute(new String[] { thumbUrl
							+ mImageDimensionParams });
		}

		TextView txtTitle = (TextView) col.findViewById(R.id.title);
		txtTitle.setText(text, TextView.BufferType.SPANNABLE);
		return col;
	}

	/**
	 * Downloads one thumbnail off the UI thread, then on the UI thread shows it in the ImageView
	 * it was given and keeps it on the data item.
	 */
	private class FetchImageAsyncTask extends AsyncTask<String, Void, byte[]> {
		ImageView mImageView;
		VisualCachedData mData;

		public FetchImageAsyncTask(VisualCachedData data, ImageView imageView) {
			mImageView = imageView;
			mData = data;
		}

		@Override
		protected byte[] doInBackground(String... params) {
			return NRequest.getRequest(params[0], 0);
		}

		@Override
		protected void onPostExecute(byte[] image) {

			// A null result leaves both the view and the item's mIcon unchanged, so the next
			// getView for this item starts the download again.
			if (image != null) {
				Bitmap imgBitmap = BitmapFactory.decodeByteArray(image, 0,
						image.length);
				mImageView.setImageBitmap(imgBitmap);
				mData.mIcon = imgBitmap;

				// insert into cache
				String className = mData.getClass().getName();
				// The key joins the item's runtime class name, its id and the size suffix. For
				// example, an AggregateListItem with id 42 gives the fully qualified class name,
				// then 42, then the suffix, which keeps equal ids of different item types apart.
				String key = className + (mData.id)
						+ mImageDimensionParams;
				CacheManager.getInstance().cacheImgPut(key, imgBitmap);
			}
		}
	}
}
