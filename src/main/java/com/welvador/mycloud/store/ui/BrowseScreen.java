/*
 * Shows one category listing as a vertical stack of rows, each row a horizontal list filled page
 * by page from a cache and from network requests. onStart reads the cached listing for the
 * screen's category ids: store items hand the screen off to TAB_Store, categories become rows, and
 * with nothing cached a page request starts. CategoryRequestAsyncTask fetches more rows for the
 * screen and CategoryItemsRequestAsyncTask fetches more entries for one row; both take the start
 * index and record type from what the cache already holds, and append each result to the cache
 * before showing it. Scrolling drives loading, guarded by isLoading and isAllLoaded flags on the
 * screen and on each list.
 */
package com.welvador.mycloud.store.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.server.persist.PersistConstants;
import com.welvador.mycloud.server.persist.models.CategoryDM;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.server.persist.models.StoreItemDM;
import com.welvador.mycloud.store.cache.CacheManager;
import com.welvador.mycloud.store.cache.model.ModelCM;
import com.welvador.mycloud.store.network.requests.NReadFK;
import com.welvador.mycloud.store.network.requests.NRequest;
import com.welvador.mycloud.store.ui.utils.CategoryListItemAdapter;
import com.welvador.mycloud.store.ui.utils.ObservableScrollView;
import com.welvador.mycloud.store.ui.utils.datamodels.AggregateListItem;
import com.welvador.mycloud.store.ui.utils.datamodels.StoreListItem;
import com.welvador.mycloud.store.ui.utils.datamodels.VisualCachedData;
import com.welvador.mycloud.util.AppGeneral;

import java.util.ArrayList;
import java.util.List;

//displays the categories of a listing, each as a horizontal list of its subcategories or store items
public class BrowseScreen extends Activity {
	
	/**
	 * Intent extra keys, used both to read this screen's arguments and to open nested
	 * BrowseScreen, TAB_Store and StoreItemScreen instances.
	 */
	public static final String CATEGORY_TITLE = "CATEGORY_TITLE";
	public static final String CATEGORY_ID = "CATEGORY_ID";
	public static final String FIXED_CATEGORYID = "FIXED_CATEGORYID";
	public static final String HEADER = "HEADER";
	
	//fields passed to this screen
	private String mTitle;
	/**
	 * Both ids default to 0 when absent; together they form this screen's cache key, and a
	 * category id of 0 makes fetchCategoryListings also filter by the fixed id.
	 */
	private int mFixedCategoryId;
	private int mCategoryId;
	private String mHeader;
	
	//views accessed from different methods in the class
	private List<HorizontalListView> categoryLists = new ArrayList<HorizontalListView>();
	/**
	 * Holds one inflated row per category, plus the loading view at its end while a screen request
	 * runs.
	 */
	private LinearLayout categoriesView;
	/**
	 * A single footer view, added in onPreExecute and removed in processCategoryResults, so it is
	 * never in the container twice.
	 */
	private View loadingCategoriesView;
	private ObservableScrollView scrollView;
	
	//flags to determine if all categories have been added
	private boolean isAllLoaded = false;
	/**
	 * True from onPreExecute until processCategoryResults, so at most one screen page request runs
	 * at a time.
	 */
	private boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.browse_screen); 

		Intent __intent =  getIntent();
		mTitle = __intent.getStringExtra(CATEGORY_TITLE);
		mFixedCategoryId = __intent.getIntExtra(FIXED_CATEGORYID, 0);
		mCategoryId = __intent.getIntExtra(CATEGORY_ID, 0);
		mHeader = __intent.getStringExtra(HEADER);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "Arista2.0.ttf");

		TextView __headerTV = (TextView) findViewById(R.id.txtHeader);
		__headerTV.setText(mHeader);
		__headerTV.setTypeface(font);
		
		// The subcategory title view is made visible and filled only when the caller passed a
		// title.
		if (mTitle != null) {
			TextView subCatTV = (TextView) findViewById(R.id.subCatTitleTV);
			subCatTV.setVisibility(View.VISIBLE);
			subCatTV.setText(mTitle);
		}
		
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		loadingCategoriesView = inflater.inflate(R.layout.loading_categories, categoriesView, false);
		AppGeneral.setProgressBarColor((ProgressBar)(loadingCategoriesView.findViewById(R.id.progressBarCTGVI)));

		categoriesView = (LinearLayout) findViewById(R.id.categoriesList);
		
		scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
		scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
			
			@Override
			public void onScrollChanged(ObservableScrollView scrollView,
					int x, int y, int oldx, int oldy) {
				// A positive dy means the user scrolled down, e.g. y 500 from oldy 480 gives 20;
				// only a downward scroll that reaches the bottom asks for more rows.
				final int dy = y-oldy;       
		        if (isScrollViewBottom() && dy>0) {   
		            doCategoriesLoad();
		        }				
			}
		});
	}
	
	/**
	 * True when the whole rows container fits inside the scroll view, e.g. a few rows that do not
	 * fill the screen; then no scroll event can fire, so doCategoriesLoad uses this to keep
	 * loading.
	 */
	private boolean isAllCategoriesVisible() {
		Rect scrollBounds = new Rect();
		scrollView.getHitRect(scrollBounds);
		
		// getLocalVisibleRect is true for a container only partly in view, so its visible height
		// must be its whole height.
		return categoriesView.getLocalVisibleRect(scrollBounds) && scrollBounds.height() == categoriesView.getHeight();
	}
	
	/**
	 * The bottom is reached when scrollY plus the scroll view height equals the container's
	 * bottom, e.g. 1200 + 800 = 2000 against a bottom of 2000; the test is exact, so 1999 does not
	 * count.
	 */
	private boolean isScrollViewBottom() {
		int scrollViewHeight = scrollView.getHeight();
		int scrollY = scrollView.getScrollY();
		int viewBottom = categoriesView.getBottom();
		int bottom = scrollY + scrollViewHeight;
		
		System.out.println("viewBottom ="+viewBottom+", scrollBottom = "+bottom+", categoriesHeight = "+categoriesView.getHeight()+", scrollViewH = "+scrollViewHeight+", no. of kids = "+categoriesView.getChildCount());
		System.out.println(bottom);
		
		return (bottom == viewBottom);	
	}		
	
	@Override
	protected void onStart() {
		super.onStart();
		// A page that came in while the screen was stopped is already in the cache: start empty.
		categoryLists.clear();
		categoriesView.removeAllViews();

		//if there's data in the cache then display it OR fetch from server
		ModelCM __modelCM = CacheManager.getInstance().cacheGet(CacheManager.LISTINGS, mCategoryId, mFixedCategoryId);
		// The screen's own listing is looked up by its category id and fixed category id.
		if (__modelCM != null) {
			boolean isCategoryListing = (__modelCM.listingType == ModelCM.LISTING_TYPE_CATEGORY);
			
			// A cached listing of store items means this category has no subcategories; finish
			// drops this screen so back navigation skips it.
			if (!isCategoryListing) {
				//not a category listing: open the store item screen instead
				Intent __intent = new Intent(this, TAB_Store.class);
				__intent.putExtra(HEADER, mHeader);
				__intent.putExtra(CATEGORY_TITLE, mTitle);
				__intent.putExtra(CATEGORY_ID, mCategoryId);
				__intent.putExtra(FIXED_CATEGORYID, mFixedCategoryId);
				startActivity(__intent);
				finish();
			} else {
				// The cache entry holds a List of ServerDM records, in the order they were
				// fetched.
				List<ServerDM> __cachedListings = (List<ServerDM>) __modelCM.cachedItem;
				if (__cachedListings != null && !__cachedListings.isEmpty()) {
					addCategoryRecordsToUI(__cachedListings);
				} else {
					// An empty cached list is treated like a missing one and triggers a page
					// request.
					doCategoriesLoad();
				}
			}
		} else {
			doCategoriesLoad();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Rows and their views are dropped here while the cached data stays, so onStart can
		// rebuild without duplicate rows.
		categoryLists.clear();
		categoriesView.removeAllViews();
		
		System.gc();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//sets the server category and item data into the UI
	private void addCategoryRecordsToUI(List<ServerDM> __categoryRecords) {
		
		// Each record becomes one row: an inflated layout with a horizontal list whose adapter
		// starts empty and is filled from that category's own cache entry or requests.
		for (int i = 0; i < __categoryRecords.size(); i++) {	
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			View categoryView = inflater.inflate(R.layout.category_list, categoriesView, false);
			
			AppGeneral.setProgressBarColor((ProgressBar)(categoryView.findViewById(R.id.progressBarCTGVI)));
			
			//get and set the category
			final AggregateListItem categoryItem = getAggregateListItem(__categoryRecords.get(i));
			
			final CategoryListItemAdapter adapter = new CategoryListItemAdapter(this, R.layout.category_list_item, new ArrayList<VisualCachedData>());
			// parentItem ties the adapter to its category; the row's request task and result
			// handler read its ids to query the server and build the cache key.
			adapter.parentItem = categoryItem;
			
			final HorizontalListView list = (HorizontalListView)categoryView.findViewById(R.id.listview);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, final View view,
			        int position, long id) {
			    	
			    	// A subcategory entry opens a nested BrowseScreen for it; a store item entry
			    	// opens StoreItemScreen with the row's category and the item id.
			    	VisualCachedData data = (VisualCachedData) parent.getItemAtPosition(position);
			    	
			    	if (data instanceof AggregateListItem) {
			    		final AggregateListItem subCatItem = (AggregateListItem)data;
				    	
					    Intent intent = new Intent(BrowseScreen.this, BrowseScreen.class);
					    
					    intent.putExtra(HEADER, mHeader);
					    intent.putExtra(CATEGORY_TITLE, subCatItem.title);
					    intent.putExtra(CATEGORY_ID, subCatItem.id);
					    intent.putExtra(FIXED_CATEGORYID, subCatItem.fixedCategoryId);
					    
					    startActivity(intent);
			    	} else if (data instanceof StoreListItem) {
				    	final StoreListItem __item = (StoreListItem)data;			    		
				    	
					    Intent intent = new Intent(BrowseScreen.this, StoreItemScreen.class);
					    
					    // These extras describe the row's category, not the screen's category.
					    intent.putExtra(CATEGORY_TITLE, categoryItem.title);
					    intent.putExtra(CATEGORY_ID, categoryItem.id);
					    intent.putExtra(FIXED_CATEGORYID, categoryItem.fixedCategoryId);
					    intent.putExtra("ITEM_ID", __item.id);
					    
					    startActivity(intent);			    		
			    	}
			    }
			});
			
			//set the item listener to check when we need to load more store items
			list.setOnLoadMoreListener(new HorizontalListView.OnLoadMoreListener() {
				
				@Override
				public void loadMore(HorizontalListView list) {
					// Loading more goes through doListLoad, which re-checks the row's visibility
					// and flags before starting a request.
					doListLoad(list);
				}
			});

			TextView tv = (TextView)categoryView.findViewById(R.id.categoryTitle);
			tv.setText(categoryItem.title.toUpperCase());
			
			
			// The list is kept in categoryLists, which is cleared together with the views in
			// onStart and onStop.
			categoryLists.add(list);
			//add the view to the layout
			categoriesView.addView(categoryView, categoriesView.getChildCount());
		
			//show the listings already in the cache for this category
			ModelCM __modelCM = CacheManager.getInstance().cacheGet(CacheManager.LISTINGS, categoryItem.id, categoryItem.fixedCategoryId);
			if (__modelCM != null) {
				List<ServerDM> __cachedListings = (List<ServerDM>) __modelCM.cachedItem;
				
				if (__cachedListings != null && !__cachedListings.isEmpty()) {
					//place data into the UI
					list.isLoading = true;
					for (ServerDM serverDM : __cachedListings) {
						// The entry's listing type picks the mapping; a type matching neither
						// branch adds nothing.
						if (__modelCM.listingType == ModelCM.LISTING_TYPE_CATEGORY) {
							adapter.add(getAggregateListItem(serverDM));
						} else if (__modelCM.listingType == ModelCM.LISTING_TYPE_STORE_ITEM) {
							adapter.add(getStoreListItem(serverDM));
						}
						adapter.notifyDataSetChanged();
					}
					list.isLoading = false;
				}				
			}
			
			//load more data into the horizontal view if required
			doListLoad(list);			
		}
	}
	
	private void doListLoad(HorizontalListView list) {
		
		boolean __doLoad = false;
		
		//check if the last added item is visible on the screen
		Rect listRect = new Rect();
		list.getHitRect(listRect);
		final int childCount = list.getChildCount(); 
		// No children means nothing is laid out yet, e.g. a freshly added row, so a load is
		// wanted; otherwise the last child must be at least partly visible.
		if (childCount == 0 || list.getChildAt(childCount-1).getLocalVisibleRect(listRect)) {
			__doLoad = true;			
		}
		
		if (__doLoad && !list.isLoading && !list.isAllLoaded) {
			// A new task is created for every request because an AsyncTask instance can be
			// executed only once.
			new CategoryItemsRequestAsyncTask(list).execute();
		}
	}
	
	private void doCategoriesLoad() {
		
		boolean __doLoad = false;
		
		if (isScrollViewBottom() || isAllCategoriesVisible()) {
			__doLoad = true;
		}
		
		// A load starts only when the bottom is reached or every row is visible, and only if no
		// request is running and the last page was not empty.
		if (__doLoad && !isAllLoaded && !isLoading) {
			new CategoryRequestAsyncTask().execute();
		}
	}
	
	private class CategoryRequestAsyncTask extends AsyncTask<Void, Void, NRequest.HandleRequestRet> {
		
		CategoryRequestAsyncTask() {
			
		}

		@Override
		protected void onPreExecute() {
			// Adding at the current child count puts the loading view below the existing rows.
			categoriesView.addView(loadingCategoriesView,  categoriesView.getChildCount());
			
			isLoading = true;
		}
		
		@Override
		protected NRequest.HandleRequestRet doInBackground(Void... params) {
			// The start index is the number of records already cached, so a request continues
			// after them, e.g. 10 cached records give a start of 10 and the next page of up to 5.
			int __serverStartIndex = 0;
			int __serverModelType = PersistConstants.NONE;
			
			ModelCM __modelCM = CacheManager.getInstance().cacheGet(CacheManager.LISTINGS, mCategoryId, mFixedCategoryId);
			if (__modelCM != null && __modelCM.cachedItem != null) {
				List<ServerDM> __cachedItemsList = (List<ServerDM>) __modelCM.cachedItem;
				__serverStartIndex = __cachedItemsList.size();
				
				// The record type is known only from a non-empty cache entry; otherwise it stays
				// NONE and fetchListings probes both types.
				if (__serverStartIndex > 0) {
					//which serverModelType is it in the cache entry
					if (__modelCM.listingType == ModelCM.LISTING_TYPE_CATEGORY) {
						__serverModelType = PersistConstants.CATEGORYDM_TYPE;
					} else {
						__serverModelType = PersistConstants.STOREITEMDM_TYPE;
					}
				}
			}
			
			// Runs off the UI thread, so the blocking network request does not stall the screen.
			return fetchListings(__serverStartIndex, mCategoryId, mFixedCategoryId, __serverModelType);
		}
		
		@Override
		protected void onPostExecute(NRequest.HandleRequestRet result) {
			// onPostExecute runs on the UI thread, where the views can be changed.
			processCategoryResults(result);
		}		
	}
	
	private class CategoryItemsRequestAsyncTask extends AsyncTask<Void, Void, NRequest.HandleRequestRet> {
		
		private HorizontalListView list;
		
		public CategoryItemsRequestAsyncTask(HorizontalListView list) {
			this.list = list;
		}

		@Override
		protected void onPreExecute() {
			// The row flag is set on the UI thread before the background work, and the row's
			// progress bar is found through the list's RelativeLayout parent.
			list.isLoading = true;
			
			((RelativeLayout)list.getParent()).findViewById(R.id.progressBarCTGVI).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected NRequest.HandleRequestRet doInBackground(Void... params) {
			// The category to fetch comes from the adapter's parentItem set in
			// addCategoryRecordsToUI.
			CategoryListItemAdapter adapter = (CategoryListItemAdapter) list.getAdapter();
			//get the category of this list
			int __fixedCategoryId = adapter.parentItem.fixedCategoryId;
			int __categoryId = adapter.parentItem.id;
			
			int __serverStartIndex = 0;
			int __serverModelType = PersistConstants.NONE;
			
			ModelCM __modelCM = CacheManager.getInstance().cacheGet(CacheManager.LISTINGS, __categoryId, __fixedCategoryId);
			if (__modelCM != null && __modelCM.cachedItem != null) {
				List<ServerDM> __cachedItemsList = (List<ServerDM>) __modelCM.cachedItem;
				__serverStartIndex = __cachedItemsList.size();
				
				if (__serverStartIndex > 0) {
					//which serverModelType is it in the cache entry
					if (__modelCM.listingType == ModelCM.LISTING_TYPE_CATEGORY) {
						__serverModelType = PersistConstants.CATEGORYDM_TYPE;
					} else {
						__serverModelType = PersistConstants.STOREITEMDM_TYPE;
					}
				}
			}
			
			return fetchListings(__serverStartIndex, __categoryId, __fixedCategoryId, __serverModelType);
		}
		
		@Override
		protected void onPostExecute(NRequest.HandleRequestRet _result) {
			processCategoryItemResults(list, _result);
		}		
	}
	
	/**
	 * Clears the row's loading state first, so a null result leaves the row able to request again
	 * on a later scroll.
	 */
	private void processCategoryItemResults(HorizontalListView list, NRequest.HandleRequestRet _result) {
		//update UI with results - if no records were returned then set all loaded flag
		//update cache results
		list.isLoading = false;
		((RelativeLayout)list.getParent()).findViewById(R.id.progressBarCTGVI).setVisibility(View.GONE);
		
		if (_result != null) {
			final List<ServerDM> __fetchedRecords = _result.readRecords;
			// An empty page marks the row finished, and doListLoad starts no more requests for it.
			if (__fetchedRecords.isEmpty()) {
				list.isAllLoaded = true;
			} else {
				//add the looked up records to the datamodel and adapter
				//check if they are categories or storeitems and handle respectively
				final boolean __isCategoryListing = (__fetchedRecords.get(0) instanceof CategoryDM);
				
				final CategoryListItemAdapter adapter = (CategoryListItemAdapter) list.getAdapter();
				
				final String __KEY = CacheManager.getInstance().buildCacheKey(CacheManager.LISTINGS, adapter.parentItem.id, adapter.parentItem.fixedCategoryId);
				
				// When the result reports wasCacheInitialized as 1, the old entry is removed
				// first, so the cache then holds only this page.
				if (_result.wasCacheInitialized == 1) {
					CacheManager.getInstance().cacheRemove(__KEY);
				}
				cacheFetchedRecords(__isCategoryListing, __fetchedRecords, __KEY);
								
				//add records to the UI
				if (__isCategoryListing) {
					for (int i = 0; i < __fetchedRecords.size(); i++) {
						adapter.add(getAggregateListItem(__fetchedRecords.get(i)));
					}
					
				} else {
					for (int i = 0; i < __fetchedRecords.size(); i++) {					
						adapter.add(getStoreListItem(__fetchedRecords.get(i)));	
					}
				}
				
				adapter.notifyDataSetChanged();
			
				// Checking again after adding keeps fetching pages until the row overflows the
				// screen or an empty page arrives.
				doListLoad(list);
			}
		}
	}
	
	private void processCategoryResults(NRequest.HandleRequestRet _result) {
		
		// The footer and flag are reset before the result is checked, so a null result still ends
		// the loading state.
		categoriesView.removeView(loadingCategoriesView);
		isLoading = false;
		
		if (_result != null) {
			final List<ServerDM> __fetchedRecords = _result.readRecords;
			if (__fetchedRecords.isEmpty()) {
				isAllLoaded = true;
			} else {
				final boolean __isCategoryListing = (__fetchedRecords.get(0) instanceof CategoryDM);
			
				final String __KEY = CacheManager.getInstance().buildCacheKey(CacheManager.LISTINGS, mCategoryId, mFixedCategoryId);
				
				if (_result.wasCacheInitialized == 1) {
					CacheManager.getInstance().cacheRemove(__KEY);
				}
				cacheFetchedRecords(__isCategoryListing, __fetchedRecords, __KEY);
				
				// Store item results for the screen's own category are already cached under its
				// key, so onStart makes the same handoff if this screen is shown again.
				if (!__isCategoryListing) {
					//not a category listing: open the store item screen instead
					Intent intent = new Intent(this, TAB_Store.class);
					intent.putExtra(HEADER, mHeader);
					intent.putExtra(CATEGORY_TITLE, mTitle);
					intent.putExtra(CATEGORY_ID, mCategoryId);
					intent.putExtra(FIXED_CATEGORYID, mFixedCategoryId);
		        	startActivity(intent);
		        	finish();
				} else {					
					// After the rows are added, doCategoriesLoad repeats the request while the
					// bottom is reached or all rows fit on screen.
					addCategoryRecordsToUI(__fetchedRecords);
					//load further categories if the end of the list is visible
					doCategoriesLoad();
				}
			}
		}
	}		
	
	public void buttonAction(View v){
		
		Button clicked = (Button) v;
		
		// Only the search button is handled; its text, even empty, is passed as SEARCH_STRING to
		// SearchResults.
		switch(clicked.getId()){
		case R.id.searchButton:
			EditText searchText = (EditText)findViewById(R.id.searchText);
			String __searchStr = searchText.getText().toString();
			
	        Intent __intent = new Intent(getApplicationContext(),SearchResults.class);
	        __intent.putExtra("SEARCH_STRING",__searchStr);
	        startActivity(__intent);	
			 break;
		}		
	}
	
	/**
	 * A missing entry is created with the fetched list and its listing type; an existing entry
	 * keeps its type and gets the records appended, e.g. 5 cached plus 5 fetched gives 10, the
	 * next start index.
	 */
	private void cacheFetchedRecords(boolean __isCategoryListing, List<ServerDM> __fetchedRecords, String __KEY) {
		ModelCM __modelCM = CacheManager.getInstance().cacheGet(__KEY);
		if (__modelCM == null) {
				//save the fetched categories
				__modelCM = new ModelCM(__isCategoryListing? ModelCM.LISTING_TYPE_CATEGORY : ModelCM.LISTING_TYPE_STORE_ITEM);
				__modelCM.cachedItem = __fetchedRecords;
				CacheManager.getInstance().cachePut(__KEY, __modelCM);					
		} else {
			List<ServerDM> __cachedRecords;
			if (__modelCM.cachedItem == null) {
				__cachedRecords = new ArrayList<ServerDM>();
			} else {
				__cachedRecords = (List<ServerDM>) __modelCM.cachedItem;
			}
			__cachedRecords.addAll(__fetchedRecords);
			__modelCM.cachedItem = __cachedRecords;
			CacheManager.getInstance().cachePut(__KEY, __modelCM);
		}		
	}
	
	/**
	 * With nothing cached, categories are tried first and an empty category page falls back to
	 * store items from the same start index; a null category result is returned as is, with no
	 * fallback.
	 */
	private NRequest.HandleRequestRet fetchListings(int __serverStartIndex, int __categoryId, int __fixedCategoryId, int __serverModelType){
		NRequest.HandleRequestRet __handleRequestRet = null;
			
		//check what type is cached and issue requests for that type here
		//with nothing cached, try categories first and fall back to store items
		if (__serverModelType == PersistConstants.NONE) {
			__handleRequestRet = fetchCategoryListings(__serverStartIndex, __categoryId, __fixedCategoryId);
			if (__handleRequestRet != null && __handleRequestRet.readRecords.isEmpty()) {
				__handleRequestRet = fetchStoreItemListings(__serverStartIndex, __categoryId, __fixedCategoryId);
			}
		} else if (__serverModelType == PersistConstants.CATEGORYDM_TYPE) {
			__handleRequestRet = fetchCategoryListings(__serverStartIndex, __categoryId, __fixedCategoryId);
		} else if (__serverModelType == PersistConstants.STOREITEMDM_TYPE) {
			__handleRequestRet = fetchStoreItemListings(__serverStartIndex, __categoryId, __fixedCategoryId);
		}
		
		return __handleRequestRet;
	}
	
	public NRequest.HandleRequestRet fetchStoreItemListings(int __serverStartIndex, int __categoryId, int __fixedCategoryId){
		List<String> __fieldNames = new ArrayList<String>();
		__fieldNames.add("categoryId");
		
		List<Object> __fieldValues = new ArrayList<Object>();
		__fieldValues.add(__categoryId);

		// Store items are filtered by category id only, ordered by createdDateTimeStamp, in pages
		// of 5 from the start index.
		NRequest __nRequest = new NReadFK(__fieldNames, __fieldValues, "createdDateTimeStamp", 1, __serverStartIndex, 5, PersistConstants.STOREITEMDM_TYPE);
		
		return __nRequest.handleRequest();
	}
	
	public NRequest.HandleRequestRet fetchCategoryListings(int __serverStartIndex, int __categoryId, int __fixedCategoryId){
		List<String> __fieldNames = new ArrayList<String>();
		__fieldNames.add("categoryId");
		
		List<Object> __fieldValues = new ArrayList<Object>();
		__fieldValues.add(__categoryId);
		
		//if there's no ID then do for the Fixed categories on the server
		if(__categoryId == 0) {
			__fieldNames.add("fixedCategoryId");
			__fieldValues.add(__fixedCategoryId);
		}
		
		final NRequest __nRequest = new NReadFK(__fieldNames, 
												__fieldValues, 
												"createdDateTimeStamp", 
												1, 
												__serverStartIndex, 
												5, 
												PersistConstants.CATEGORYDM_TYPE);
				
		return __nRequest.handleRequest(); 
	}
	
	private AggregateListItem getAggregateListItem(final ServerDM serverDM) {
		// The cast throws ClassCastException if the record is not a CategoryDM, so callers pass
		// only category records here.
		CategoryDM categoryDM = (CategoryDM) serverDM;
		AggregateListItem __aggregateListItem = new AggregateListItem(categoryDM.categoryName, 
				categoryDM.shortDescription,
				categoryDM.id, 
				categoryDM.fixedCategoryId, 
				categoryDM.thumbUrl, 
				categoryDM.categoryId);
		
		//take the icon from the image cache, keyed by classname, id and image dimensions
		String key = __aggregateListItem.getClass().getName() + __aggregateListItem.id + CategoryListItemAdapter.mImageDimensionParams;
		__aggregateListItem.mIcon = CacheManager.getInstance().cacheImgGet(key);
		return __aggregateListItem;
	}
	
	private StoreListItem getStoreListItem(final ServerDM serverDM) {
		// The cast requires a StoreItemDM; callers choose this mapping from the listing type or
		// the first record's class.
		StoreItemDM storeItemDM = (StoreItemDM) serverDM;
		StoreListItem __storeListItem = new StoreListItem(storeItemDM.title, 
				storeItemDM.shortDescription,
				storeItemDM.price, 
				storeItemDM.id, 
				storeItemDM.longDescription,
				storeItemDM.author, 
				storeItemDM.itemURL, 
				storeItemDM.itemURL1,
				storeItemDM.thumbImageURL,
				storeItemDM.itemType,
				storeItemDM.rating,
				storeItemDM.downloadCount,
				storeItemDM.itemLink);
		
		// Built the same way as the category key, with StoreListItem's class name keeping store
		// item icons apart.
		String key = __storeListItem.getClass().getName() + __storeListItem.id + CategoryListItemAdapter.mImageDimensionParams;
		__storeListItem.mIcon = CacheManager.getInstance().cacheImgGet(key);		
		return __storeListItem;
	}
}
