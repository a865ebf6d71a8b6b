/*
 * Shows one category's store items as swipeable pages. Items are fetched from the server five at a
 * time and kept in a shared cache keyed by category and fixed category. onStart rebuilds the
 * adapter from the cached list, jumping once to the item named in the intent, or starts the first
 * load when nothing is cached. Loading continues as the user swipes forward to within two pages of
 * the end, and each batch is appended to both the cache and the adapter. isLoading keeps requests
 * from overlapping, and isAllLoaded, set when a batch comes back empty, stops further requests.
 */
package com.welvador.mycloud.store.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.server.persist.PersistConstants;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.server.persist.models.StoreItemDM;
import com.welvador.mycloud.store.cache.CacheManager;
import com.welvador.mycloud.store.cache.model.ModelCM;
import com.welvador.mycloud.store.network.requests.NReadFK;
import com.welvador.mycloud.store.network.requests.NRequest;
import com.welvador.mycloud.store.network.requests.NRequest.HandleRequestRet;
import com.welvador.mycloud.store.ui.utils.StoreFragmentAdapter;
import com.welvador.mycloud.store.ui.utils.datamodels.StoreListItem;
import com.welvador.mycloud.util.AppGeneral;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitlePageIndicator.IndicatorStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The paged screen showing the store items of a category.<br>
 * </p>
 * 
 */
public class StoreItemScreen extends FragmentActivity
{

	/**
	 * Intent Constant for specifying the Title for current {@link StoreItemScreen}
	 */
	public static final String CATEGORY_TITLE = "CATEGORY_TITLE";

	/**
	 * Intent Constant for specifying the Id of fixed category .
	 */
	public static final String FIXED_CATEGORYID = "FIXED_CATEGORYID";

	/**
	 * Intent Constant for specifying the Id of specify category.
	 */
	public static final String CATEGORY_ID = "CATEGORY_ID";

	/**
	 * Intent Constant for specifying the Id of item.
	 */
	public static final String ITEM_ID = "ITEM_ID";

	private ViewPager mPager;
	private PageIndicator mIndicator;

	/**
	 * Set when the server returns an empty batch. It then blocks every later request for this
	 * activity instance.
	 */
	private boolean isAllLoaded = false;
	/**
	 * True from onPreExecute until the result is processed. It stops doListLoad from starting a
	 * second request in the meantime.
	 */
	private boolean isLoading = false;

	private String mTitle;
	private int mFixedCategoryId;
	private int mCategoryId;
	/**
	 * The last selected page, used to tell forward swipes from backward ones.
	 */
	private int mCurrentPage = 0;

	private StoreFragmentAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_item_screen);
		Intent intent = getIntent();
		mTitle = intent.getStringExtra(CATEGORY_TITLE);
		// Both ids default to zero when the extra is absent.
		mFixedCategoryId = intent.getIntExtra(FIXED_CATEGORYID, 0);
		mCategoryId = intent.getIntExtra(CATEGORY_ID, 0);

		//Setting the color of the Progress Bar
		ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progressBarCTGVI);
		AppGeneral.setProgressBarColor(progress_bar);
		
		mAdapter = new StoreFragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		indicator.setFooterIndicatorStyle(IndicatorStyle.Triangle);
		indicator.setFooterColor(Color.parseColor("#ffcc00"));
		mIndicator = indicator;
		mIndicator.setOnPageChangeListener(new OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
				// Only forward moves onto one of the last two pages trigger a load. With 10 pages,
				// moving from 6 to 8 gives direction 2 and 8 >= 8, so a load starts. Moving back
				// from 9 to 8 does not start one.
				int direction = position - mCurrentPage;
				boolean needToLoad = (position >= mAdapter.getCount() - 2) && (direction > 0);
				if (needToLoad)
				{
					doListLoad();
				}
				// Recorded after the check so the next selection is compared with this page.
				mCurrentPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		/**
		 * Set the Title of the screen.
		 */
		Typeface font = Typeface.createFromAsset(getAssets(), "Arista2.0.ttf");
		TextView categoryTitleTV = (TextView) findViewById(R.id.txtHeader);
		categoryTitleTV.setTypeface(font);
		categoryTitleTV.setText(mTitle);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The adapter is emptied while the screen is stopped; onStart refills it from the cache.
		mAdapter.clear();
		mIndicator.notifyDataSetChanged();
	}

	private void doListLoad()
	{
		// Loads when the adapter is empty or the current page is one of the last two; for example,
		// 5 items with current item 3 gives 3 >= 3. The check is repeated here because
		// processStoreItemsResult calls this method after every batch.
		boolean needToLoad = (mAdapter.getCount() == 0) || (mPager.getCurrentItem() >= mAdapter.getCount() - 2);
		if (needToLoad && !isAllLoaded && !isLoading)
		{
			StoreItemsRequestAsyncTask task = new StoreItemsRequestAsyncTask();
			task.execute();
		}
	}

	private void processStoreItemsResult(HandleRequestRet result)
	{
		// The loading flag is cleared even for a null result, so a failed request can be retried
		// on the next forward swipe.
		findViewById(R.id.progressBarCTGVI).setVisibility(View.GONE);
		isLoading = false;
		if (result != null)
		{
			List<ServerDM> fetchedRecords = result.readRecords;
			// An empty batch means the server has no more items past the current offset.
			if (fetchedRecords.isEmpty())
			{
				/** No More Store Items available. */
				isAllLoaded = true;
			}
			else
			{
				String key = CacheManager.getInstance().buildCacheKey(CacheManager.LISTINGS, mCategoryId,
						mFixedCategoryId);
				// Remove the older cache
				if (result.wasCacheInitialized == 1)
				{
					CacheManager.getInstance().cacheRemove(key);
				}

				ModelCM cachedData = CacheManager.getInstance().cacheGet(key);
				// If Category Cache was not yet initialized.
				if (cachedData == null)
				{
					cachedData = new ModelCM(ModelCM.LISTING_TYPE_STORE_ITEM);
					cachedData.cachedItem = fetchedRecords;
					CacheManager.getInstance().cachePut(key, cachedData);
				}
				else
				{
					// Appends to the existing list, or to a new one, and stores it again. The
					// cached list size becomes the next request's offset.
					List<ServerDM> cachedItemsList;
					if (cachedData.cachedItem == null)
					{
						cachedItemsList = new ArrayList<ServerDM>();
					}
					else
					{
						cachedItemsList = (List<ServerDM>) cachedData.cachedItem;
					}
					cachedItemsList.addAll(fetchedRecords);
					cachedData.cachedItem = cachedItemsList;
					CacheManager.getInstance().cachePut(key, cachedData);
				}

				StoreListItem storeListItem = null;
				// Only the new batch is added, because earlier items are already in the adapter.
				for (ServerDM serverDM : fetchedRecords)
				{
					storeListItem = getStoreListItem(serverDM);
					mAdapter.add(storeListItem);
				}
				mIndicator.notifyDataSetChanged();
				// Chains another load while the pager is still near the end. A first batch of only
				// 2 items puts page 0 within the last two pages, so another request starts. A
				// batch of 5 gives 0 < 3, so loading waits for swipes.
				doListLoad();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A page that came in while the screen was stopped is already in the cache: start empty.
		mAdapter.clear();
		ModelCM cachedData = CacheManager.getInstance().cacheGet(CacheManager.LISTINGS, mCategoryId, mFixedCategoryId);
		List<ServerDM> cachedItemsList = null;
		if (cachedData != null)
		{
			cachedItemsList = (List<ServerDM>) cachedData.cachedItem;
		}
		if (cachedItemsList != null)
		{
			StoreListItem listItem = null;
			for (ServerDM serverDM : cachedItemsList)
			{
				listItem = getStoreListItem(serverDM);
				mAdapter.add(listItem);
				mIndicator.notifyDataSetChanged();
			}
			Intent intent = getIntent();
			// The item to show first; zero means none.
			int itemId = intent.getIntExtra(ITEM_ID, 0);
			if (itemId != 0)
			{
				int itemPosition = mAdapter.getPosition(itemId);
				if (itemPosition >= 0)
				{
					mPager.setCurrentItem(itemPosition);
					mCurrentPage = itemPosition;
				}
				// The extra is removed so that a later return to this screen does not jump back to
				// the same item.
				intent.removeExtra(ITEM_ID);
			}
		}
		else
		{
			doListLoad();
		}
	}

	/**
	 * AsyncTask for fetching Store Items Information from server.
	 */
	private class StoreItemsRequestAsyncTask extends AsyncTask<Void, Void, HandleRequestRet>
	{

		@Override
		protected void onPreExecute()
		{
			findViewById(R.id.progressBarCTGVI).setVisibility(View.VISIBLE);
			isLoading = true;
		}

		@Override
		protected HandleRequestRet doInBackground(Void... params)
		{
			// The offset is the number of items already cached for this category, so each request
			// continues after the last batch; for example, 10 cached items give offset 10.
			int offset = 0;
			ModelCM cachedData = CacheManager.getInstance().cacheGet(CacheManager.LISTINGS, mCategoryId,
					mFixedCategoryId);
			if (cachedData != null && cachedData.cachedItem != null)
			{
				List<ServerDM> cachedItemsList = (List<ServerDM>) cachedData.cachedItem;
				offset = cachedItemsList.size();
			}

			/**
			 * Fetch Item List with category whose Id == [mCategoryId].
			 */
			List<String> fieldNames = new ArrayList<String>();
			fieldNames.add("categoryId");
			List<Object> fieldValues = new ArrayList<Object>();
			fieldValues.add(mCategoryId);
			// Requests store items whose categoryId equals mCategoryId, ordered by
			// createdDateTimeStamp, five per batch starting at the offset. mFixedCategoryId only
			// takes part in the cache key.
			NRequest nRequest = new NReadFK(fieldNames, fieldValues, "createdDateTimeStamp", 1, offset, 5, PersistConstants.STOREITEMDM_TYPE);
			HandleRequestRet handleRequestRet = nRequest.handleRequest();

			return handleRequestRet;
		}

		@Override
		protected void onPostExecute(HandleRequestRet result)
		{
			processStoreItemsResult(result);
		}
	}

	/**
	 * Same conversion as StoreFragment's. The cast assumes every cached or fetched record is a
	 * StoreItemDM, and the icon is reused from the image cache under the key FetchImageAsyncTask
	 * writes.
	 */
	private StoreListItem getStoreListItem(ServerDM serverDM)
	{
		StoreListItem tempItem = null;
		StoreItemDM storeItem = (StoreItemDM) serverDM;
		tempItem = new StoreListItem(storeItem.title, storeItem.shortDescription, storeItem.price, storeItem.id,
				storeItem.longDescription, storeItem.author, storeItem.itemURL, storeItem.itemURL1,
				storeItem.thumbImageURL, storeItem.itemType, storeItem.rating, storeItem.downloadCount,
				storeItem.itemLink);

		String cacheKey = tempItem.getClass().getName() + tempItem.id + StoreFragmentAdapter.mImageDimensionParams;
		tempItem.mIcon = CacheManager.getInstance().cacheImgGet(cacheKey);

		return tempItem;
	}
}
