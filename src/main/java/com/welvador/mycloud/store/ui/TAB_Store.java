/*
 * Shows the store items of one category in a horizontal list, fetching them from the server a page
 * at a time. Every page is kept in CacheManager under a LISTINGS key built from the category id
 * and the fixed category id. onStart refills the rows from that cache or starts a load. Each load
 * runs StoreItemsRequestAsyncTask, whose result goes to processStoreItemResults; that method
 * appends the records to the cache and the adapter and calls doListLoad again. The list's
 * isLoading and isAllLoaded flags, set here, gate every doListLoad call. Tapping a row opens
 * StoreItemScreen; the search button opens SearchResults.
 */
package com.welvador.mycloud.store.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.server.persist.PersistConstants;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.server.persist.models.StoreItemDM;
import com.welvador.mycloud.store.cache.CacheManager;
import com.welvador.mycloud.store.cache.model.ModelCM;
import com.welvador.mycloud.store.network.requests.NReadFK;
import com.welvador.mycloud.store.network.requests.NRequest;
import com.welvador.mycloud.store.ui.utils.CategoryListItemAdapter;
import com.welvador.mycloud.store.ui.utils.datamodels.StoreListItem;
import com.welvador.mycloud.store.ui.utils.datamodels.VisualCachedData;
import com.welvador.mycloud.util.AppGeneral;

import java.util.ArrayList;
import java.util.List;

public class TAB_Store extends Activity {

	/**
	 * These names are used both to read this screen's intent and as extras for StoreItemScreen.
	 */
	public static final String HEADER = "HEADER";

	public static final String CATEGORY_TITLE = "CATEGORY_TITLE";

	public static final String FIXED_CATEGORYID = "FIXED_CATEGORYID";

	public static final String CATEGORY_ID = "CATEGORY_ID";

	private String mHeader;

	private String mTitle;

	private int mFixedCategoryId;

	private int mCategoryId;

	private ProgressBar mProgressBar;

	private CategoryListItemAdapter adapter = null;

	private HorizontalListView list = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_store);

		Intent intent = this.getIntent();

		mHeader = intent.getStringExtra(TAB_Store.HEADER);
		mTitle = intent.getStringExtra(TAB_Store.CATEGORY_TITLE);
		// Both ids default to 0 when the extra is absent. Together they form the cache key, and
		// mCategoryId also filters the request.
		mFixedCategoryId = intent.getIntExtra(TAB_Store.FIXED_CATEGORYID, 0);
		mCategoryId = intent.getIntExtra(TAB_Store.CATEGORY_ID, 0);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBarCTGVI);
		AppGeneral.setProgressBarColor(mProgressBar);

		Typeface font = Typeface.createFromAsset(getAssets(),
				"Arista2.0.ttf");
		((TextView) findViewById(R.id.txtHeader)).setText(mHeader);
		((TextView) findViewById(R.id.txtHeader)).setTypeface(font);
		((TextView) findViewById(R.id.catTitleTV)).setText(mTitle);
		// The adapter starts empty; onStart fills it.
		List<VisualCachedData> storeList = new ArrayList<VisualCachedData>();

		adapter = new CategoryListItemAdapter(
				this,R.layout.category_list_item, storeList);

		list = (HorizontalListView) findViewById(R.id.listview);

		list.setAdapter(adapter);

		// The list's load-more callback only calls doListLoad, which decides whether a fetch is
		// actually started.
		list.setOnLoadMoreListener(new HorizontalListView.OnLoadMoreListener() {
			public void loadMore(HorizontalListView list) {
				System.out
				.println("Calling loadMore Category Records");
				doListLoad();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Every row added to the adapter comes from getStoreListItem, so the cast to
				// StoreListItem matches what was stored.
				StoreListItem o = (StoreListItem) parent.getItemAtPosition(position);
				Intent intent = new Intent(TAB_Store.this,
						StoreItemScreen.class);
				intent.putExtra(CATEGORY_TITLE, mTitle);
				intent.putExtra(CATEGORY_ID, mCategoryId);
				intent.putExtra(FIXED_CATEGORYID, mFixedCategoryId);
				intent.putExtra("ITEM_ID", o.id);
				startActivity(intent);
			}
		});

	}

	/**
	 * Starts a fetch only when the last child is visible, or there are no children, and the list
	 * is neither loading nor fully loaded. For example, an empty list with both flags false
	 * fetches; a list whose last child is scrolled out of view does not.
	 */
	private void doListLoad() {
		
		boolean eventHandled = false;
		// Load more only when the last child is visible (or the list is empty)
		Rect rect = new Rect();
		list.getHitRect(rect);
		boolean visibilityFlag = true;
		int childCount=list.getChildCount();
		if (childCount != 0) {
			View v = list.getChildAt(childCount - 1);
			// getLocalVisibleRect returns false when no part of the view is visible.
			if (!v.getLocalVisibleRect(rect)) {
				visibilityFlag = false;
			}
		}
		if (visibilityFlag) {
			if (list.isLoading) {
				eventHandled = true;
			} else if (list.isAllLoaded) {
				eventHandled = true;
			} else {
				eventHandled = false;
			}
		} else {
			eventHandled = true;
		}
		if (!eventHandled) {
			new StoreItemsRequestAsyncTask().execute();
		}
	}

	private class StoreItemsRequestAsyncTask extends
	AsyncTask<Void, Void, NRequest.HandleRequestRet> {

		@Override
		protected void onPreExecute() {
			// isLoading is set on the main thread before the background work starts, so a
			// load-more callback during the fetch takes the isLoading branch and starts no second
			// task.
			mProgressBar.setVisibility(View.VISIBLE);
			list.isLoading = true;
		}

		@Override
		protected NRequest.HandleRequestRet doInBackground(Void... params) {
			
			// The start row is the number of records already cached for this key. For example,
			// with 10 cached records the request begins at row 10; with no cache entry it begins
			// at 0.
			ModelCM cachedModelCM=CacheManager.getInstance().cacheGet(CacheManager.LISTINGS, mCategoryId, mFixedCategoryId);
			int startRowIndex=0;
			if (cachedModelCM != null && cachedModelCM.cachedItem!=null) {
				List<ServerDM> cachedItemsList=(List<ServerDM>)cachedModelCM.cachedItem;
				startRowIndex=cachedItemsList.size();
			}

			List<String> fieldNames = new ArrayList<String>();
			// Only categoryId is sent as a filter; mFixedCategoryId affects only the cache key.
			fieldNames.add("categoryId");

			List<Object> fieldValues = new ArrayList<Object>();
			fieldValues.add(mCategoryId);

			NRequest request = new NReadFK(
					fieldNames,
					fieldValues,
					"createdDateTimeStamp",
					1,
					startRowIndex,
					5,
					PersistConstants.STOREITEMDM_TYPE);

			// Runs off the main thread; a null return is handled in processStoreItemResults.
			NRequest.HandleRequestRet ret = request.handleRequest();
			return ret;
		}

		@Override
		protected void onPostExecute(
				NRequest.HandleRequestRet result) {
			processStoreItemResults(result);
		}
	}

	private void processStoreItemResults(
			NRequest.HandleRequestRet result) {
		// The bar is hidden and isLoading cleared even for a null result, so a later load-more can
		// retry; a null result also leaves isAllLoaded false.
		mProgressBar.setVisibility(View.GONE);
		list.isLoading = false;
		if (result != null) {
			List<ServerDM> fetchedRecords = result.readRecords;
			// An empty page sets isAllLoaded, after which doListLoad never fetches again for this
			// list.
			if (fetchedRecords.isEmpty()) {
				list.isAllLoaded = true;
			} else {
				String cacheKey = CacheManager.getInstance().buildCacheKey(
						CacheManager.LISTINGS, mCategoryId, mFixedCategoryId);
				// When the server reports wasCacheInitialized as 1, the old entry is dropped
				// before the lookup below, so this page is not appended to stale records.
				if(result.wasCacheInitialized==1)
					CacheManager.getInstance().cacheRemove(cacheKey);

				ModelCM modelCM=CacheManager.getInstance().cacheGet(cacheKey);
				if(modelCM==null)
				{
					modelCM=new ModelCM(ModelCM.LISTING_TYPE_STORE_ITEM);
					// A new entry caches the fetched list itself; later pages are added to the
					// entry's list in the else branch.
					modelCM.cachedItem=fetchedRecords;
					CacheManager.getInstance().cachePut(cacheKey, modelCM);
				}
				else
				{					
					List<ServerDM> cachedItemsList=null;
					if(modelCM.cachedItem==null)
					{
						cachedItemsList=new ArrayList<ServerDM>();
					}
					else
					{
						cachedItemsList=(List<ServerDM>)modelCM.cachedItem;
					}
					cachedItemsList.addAll(fetchedRecords);
					modelCM.cachedItem=cachedItemsList;
					CacheManager.getInstance().cachePut(cacheKey, modelCM);
				}
				
				// Only the new page is added; rows already shown stay.
				for (ServerDM record : fetchedRecords) {
					adapter.add(getStoreListItem(record));
				}
				adapter.notifyDataSetChanged();
				// Chains to the next page while the last row is still visible. The chain stops
				// when that row leaves the screen, a load is running, or an empty page arrives.
				doListLoad();
			}
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the rows from the cache when there is one. A missing or empty entry triggers a
		// network load. A page that came in while the screen was stopped is already in the cache,
		// so the rows start empty.
		adapter.clear();
		// Uses the same three arguments as doInBackground, so both read the same entry.
		ModelCM cachedModelCM=CacheManager.getInstance().cacheGet(CacheManager.LISTINGS, mCategoryId, mFixedCategoryId);
		if(cachedModelCM!=null)
		{
			List<ServerDM> cachedListings = (List<ServerDM>)cachedModelCM.cachedItem;
			// An entry whose list is null or empty is treated like a missing one and triggers a
			// load.
			if(cachedListings==null || cachedListings.isEmpty())
			{
				doListLoad();
			}
			else
			{
				for (ServerDM record : cachedListings) {
					adapter.add(getStoreListItem(record));
				}
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			doListLoad();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The rows are emptied while the screen is stopped; onStart refills them from the cache.
		adapter.clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Acts only on the search button, sending the search field's text, which may be empty, to
	 * SearchResults.
	 */
	public void buttonAction(View v) {
		Button button = (Button) v;
		switch (button.getId()) {
		case R.id.searchButton:
			EditText etext = (EditText) findViewById(R.id.searchText);
			String sstring = etext.getText().toString();
			Intent intent = new Intent(getApplicationContext(),
					SearchResults.class);
			intent.putExtra("SEARCH_STRING", sstring);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * The cast to StoreItemDM matches the STOREITEMDM_TYPE records requested. The icon comes from
	 * the image cache under the class name, then the item id, then the adapter's dimension
	 * parameters.
	 */
	private StoreListItem getStoreListItem(ServerDM serverDM)
	{
		StoreItemDM storeItemDM=(StoreItemDM)serverDM;
		StoreListItem storeListItem=new StoreListItem(storeItemDM.title,
				storeItemDM.shortDescription,
				storeItemDM.price, storeItemDM.id, storeItemDM.longDescription,
				storeItemDM.author, storeItemDM.itemURL, storeItemDM.itemURL1,
				storeItemDM.thumbImageURL, storeItemDM.itemType, storeItemDM.rating,
				storeItemDM.downloadCount,storeItemDM.itemLink);
		String key=storeListItem.getClass().getName()+
				storeListItem.id+
				CategoryListItemAdapter.mImageDimensionParams;
		storeListItem.mIcon=CacheManager.getInstance().cacheImgGet(key);
		return storeListItem;
	}

}
