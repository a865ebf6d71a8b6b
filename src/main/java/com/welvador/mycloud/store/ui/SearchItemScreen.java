/*
 * Pages through store items whose author, descriptions or title contain the search text from the
 * intent, one item per ViewPager page. onStart rebuilds the pages from the search cache entry or,
 * when that entry is missing or empty, starts a background query. Each reply is appended both to
 * the cache entry and to the adapter. Paging forward into the last two pages triggers doSearch,
 * which runs SearchAsyncTask unless a query is in flight or an empty reply has marked the results
 * complete. isLoading, isAllLoaded, ServerStopIndex and SearchResultCount carry that state between
 * the page listener, the task and processSearchResults.
 */
package com.welvador.mycloud.store.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.server.persist.PersistConstants;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.server.persist.models.StoreItemDM;
import com.welvador.mycloud.store.cache.CacheManager;
import com.welvador.mycloud.store.cache.model.ModelCM;
import com.welvador.mycloud.store.network.requests.NReadQuery;
import com.welvador.mycloud.store.network.requests.NRequest;
import com.welvador.mycloud.store.ui.utils.StoreFragmentAdapter;
import com.welvador.mycloud.store.ui.utils.datamodels.StoreListItem;
import com.welvador.mycloud.util.AppGeneral;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the store items matching a search string one per page,
 * loading more results as the user pages towards the end.
 */
public class SearchItemScreen extends FragmentActivity {
	
	public static final String SEARCH_STRING = "SEARCH_STRING";
	/**
	 * Optional extra. A value of 0 means there is no item to jump to, which is how onStart treats
	 * it.
	 */
	public static final String ITEM_ID = "ITEM_ID";
	
	private StoreFragmentAdapter mAdapter;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private String mSearchStr;
    /**
     * Position for the next query. It is restored from the cache in onStart and replaced by each
     * non-empty reply's serverStartIndex.
     */
    private int ServerStopIndex = 0;
    /**
     * Number of loaded items shown in the header. It is set to the cached list size on start and
     * grows by each reply's size.
     */
    private int SearchResultCount = 0;
    private final String SEARCH_RESULT_LABEL = " results";
    /**
     * Set once a reply comes back with no records. After that, doSearch never starts another query
     * for this instance.
     */
    private boolean isAllLoaded = false;
    /**
     * True from onPreExecute until processSearchResults, so at most one SearchAsyncTask runs at a
     * time.
     */
    private boolean isLoading = false;
    /**
     * Last selected page, used to tell forward swipes from backward ones.
     */
    private int mCurrentPage = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.store_item_screen);
		
		// The SEARCH_STRING extra must be present, because calling trim on a missing extra throws
		// a NullPointerException.
		mSearchStr = getIntent().getStringExtra(SEARCH_STRING).trim();
		
		ProgressBar progressBar = 
				(ProgressBar) this.findViewById(R.id.progressBarCTGVI);
		AppGeneral.setProgressBarColor(progressBar);
		
		mAdapter = new StoreFragmentAdapter(this.getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        
        TitlePageIndicator indicator=(TitlePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
        indicator.setFooterColor(Color.parseColor("#ffcc00"));
        mIndicator = indicator;
        
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int direction = position - mCurrentPage;
                // Only forward swipes into the last two pages ask for more. For example, with 5
                // pages, moving from page 2 to 3 gives 3 >= 3 with direction 1 and loads, while
                // moving back from 4 to 3 does not.
                if (position >= mAdapter.getCount() - 2 && direction > 0) {
                    doSearch();
                }
                mCurrentPage = position;
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A page that came in while the screen was stopped is already in the cache: start empty.
		mAdapter.clear();
		
		// Cache entry for this search string, holding every record fetched so far plus the
		// position to continue from.
		ModelCM __modelCM = CacheManager.
									getInstance().
									cacheGet(CacheManager.SEARCH_ITEMS+"_"+mSearchStr, 0, 0);
		
		if(__modelCM != null)
		{
			@SuppressWarnings("unchecked")
			List<ServerDM> __cachedSearchItems = (List<ServerDM>)__modelCM.cachedItem;
			
			if(__cachedSearchItems!=null && !__cachedSearchItems.isEmpty())
			{
				// Restores the continuation position, so the next query follows the cached records
				// instead of starting over.
				ServerStopIndex = __modelCM.serverStopIndex;
				
				SearchResultCount = __cachedSearchItems.size();
				
				for(ServerDM serverDM : __cachedSearchItems)
				{
					// Adding cached items to the adapter
					mAdapter.add(getStoreListItem(serverDM));
					mIndicator.notifyDataSetChanged();
				}
				
				// Jump to the item passed in the intent, if any
				int __itemID = getIntent().getIntExtra(ITEM_ID, 0);
				// Positioning is skipped when the id is not among the loaded items, so the pager
				// stays on the first page.
				if(__itemID != 0)
				{
					int i = mAdapter.getPosition(__itemID);
					if(i >= 0)
					{
						mPager.setCurrentItem(i);
						// Keeps mCurrentPage in step with the jump, so the next swipe's direction
						// is measured from the item shown.
						mCurrentPage = i;
					}
						
					
					// Removed so that a later onStart, after returning to this screen, does not
					// jump back to the same item.
					getIntent().removeExtra(ITEM_ID);
				}
			}
			else
			{
				doSearch();
			}
		}
		else
		{
			doSearch();
		}
		
		// Initialize typeFace
		Typeface font = 
				Typeface.createFromAsset(this.getAssets(), "Arista2.0.ttf");
		
		TextView __searchCountTV = (TextView)findViewById(R.id.txtHeader);
		__searchCountTV.setTypeface(font);
		// If a query was started above, this still shows the cached count or 0.
		// processSearchResults rewrites it once records arrive.
		__searchCountTV.setText(String.valueOf(SearchResultCount)+SEARCH_RESULT_LABEL);
	}
	
	private void doSearch() {
        // Loads when nothing is shown yet or the current page is one of the last two. For example,
        // with 10 pages and current item 8, 8 >= 8 is true.
        boolean loadMore = (mAdapter.getCount() == 0) || (mPager.getCurrentItem() >= mAdapter.getCount() - 2);
        if (loadMore && !isAllLoaded && !isLoading) {
            new SearchAsyncTask().execute();
        }
    }
	
	/**
	 * Runs on the UI thread after each query. It clears the loading state and stops for good on an
	 * empty reply; otherwise it records the new position, updates the header and cache, adds the
	 * pages and checks whether to load again.
	 */
	private void processSearchResults(NRequest.HandleRequestRet _result) {
        findViewById(R.id.progressBarCTGVI).setVisibility(View.GONE);
        isLoading = false;

        // A null reply only clears the loading state, leaving isAllLoaded unset so a later forward
        // swipe can retry.
        if(_result != null){
            List<ServerDM> __fetchedRecords = _result.readRecords;
            if (__fetchedRecords.isEmpty()) {
                isAllLoaded = true;
            } else {
                ServerStopIndex = _result.serverStartIndex;
                SearchResultCount += __fetchedRecords.size();
                
                TextView __searchCountTV = (TextView)findViewById(R.id.txtHeader);
                __searchCountTV.setText(String.valueOf(SearchResultCount)+SEARCH_RESULT_LABEL);
                
                String __KEY = CacheManager.
                				getInstance().
                				buildCacheKey(CacheManager.SEARCH_ITEMS+"_"+mSearchStr, 0, 0);
                // The key is built from the same prefix, search string and zeros that onStart
                // looks up, so records appended here are what a later onStart rebuilds the pages
                // from.
                ModelCM __modelCM = CacheManager.getInstance().cacheGet(__KEY);

                // If entry does not exists build new entry and cache it
                if(__modelCM == null)
                {
                    __modelCM = new ModelCM(ModelCM.LISTING_TYPE_STORE_ITEM);
                    __modelCM.cachedItem = __fetchedRecords;
                    __modelCM.serverStopIndex = ServerStopIndex;
                    CacheManager.getInstance().cachePut(__KEY, __modelCM);
                }
                // Else update exisisting entry in the cache
                else
                {
                    List<ServerDM> __cachedRecords;
                    if(__modelCM.cachedItem == null)
                    {
                        __cachedRecords = new ArrayList<ServerDM>();
                    }
                    else
                    {
                        @SuppressWarnings("unchecked")
                        List<ServerDM> __tempRecords = (List<ServerDM>) __modelCM.cachedItem;
                        __cachedRecords = __tempRecords;
                    }

                    // Appending keeps the cached list in arrival order, matching the order in
                    // which pages are added below.
                    __cachedRecords.addAll(__fetchedRecords);

                    __modelCM.cachedItem = __cachedRecords;
                    __modelCM.serverStopIndex = ServerStopIndex;
                    CacheManager.getInstance().cachePut(__KEY, __modelCM);
                }
                
                for(ServerDM serverDM : __fetchedRecords)
                {
                	mAdapter.add(getStoreListItem(serverDM));
                	mIndicator.notifyDataSetChanged();
                }
                
                // Checks again after adding pages. If the current page is still within the last
                // two, another query starts at once, so short replies chain until the user is
                // clear of the end.
                doSearch();
            }
        }
    }
	

	@Override
	protected void onStop() {
		super.onStop();
		// Pages are dropped on stop, and onStart rebuilds them from the cache, which holds
		// everything fetched.
		mAdapter.clear();
		mIndicator.notifyDataSetChanged();
	}
	
	/**
     * Utility method to construct StoreListItem
     * @param serverDM
     *
     * @return StoreListItem object created
     */
    private StoreListItem getStoreListItem(ServerDM serverDM) {
        // Every record must be a StoreItemDM, as the query requests STOREITEMDM_TYPE. Any other
        // ServerDM would throw a ClassCastException here.
        StoreItemDM storeItemDM = (StoreItemDM) serverDM;

        StoreListItem __storeListItem = 
        		new StoreListItem(storeItemDM.title,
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
        
        // The image key combines the class name, item id and the adapter's image dimension
        // parameters, so the icon looked up is the one cached for this item at that size.
        String key = __storeListItem.getClass().getName() + __storeListItem.id + StoreFragmentAdapter.mImageDimensionParams;
        
        __storeListItem.mIcon = 
        		CacheManager.getInstance().cacheImgGet(key);
        
        return __storeListItem;
    }
    
	/**
     * Runs the search query in the background and hands the
     * result to processSearchResults on the UI thread.
     */
    private class SearchAsyncTask 
        extends AsyncTask<Void, Void, NRequest.HandleRequestRet> {

        @Override
        protected void onPreExecute() {
        	findViewById(R.id.progressBarCTGVI).setVisibility(View.VISIBLE);
        	// Set on the UI thread before doInBackground starts, so a doSearch call arriving in
        	// between sees a task already in flight.
        	isLoading = true;             
        }


        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected NRequest.HandleRequestRet doInBackground(Void... params) 
        {
    		// Escape single quotes so the search text stays inside the LIKE literals
    		String __searchStr = mSearchStr.replace("'", "''");

    		// Matches the text anywhere in author, shortDescription, longDescription or title.
    		// Single quotes were doubled above.
    		String __queryVal = 
    				"SELECT * FROM storeitemdm WHERE " +
    				"author LIKE '%" + __searchStr + "%' " +
    				"OR " +
    				"shortDescription LIKE '%"+__searchStr+"%' "+
    				"OR " +
    				"longDescription LIKE '%"+__searchStr+"%' "+
    				"OR "+
    				"title LIKE '%"+__searchStr+"%'";

    		// ServerStopIndex is read when the task runs, so each query continues from the
    		// position the previous reply set.
    		NRequest __nRequest = 
    				new NReadQuery(__queryVal, 
    						"createdDateTimeStamp", 
    						1, 
    						ServerStopIndex, 
    						5,
    						PersistConstants.STOREITEMDM_TYPE);

    		NRequest.HandleRequestRet __handleRequestRet = 
    				__nRequest.handleRequest();

    		return __handleRequestRet;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(NRequest.HandleRequestRet _result) {
            // Handing off here keeps all view and adapter updates on the UI thread.
            processSearchResults(_result);
        }
    }

}
