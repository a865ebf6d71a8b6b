/*
 * Lists store items whose author, descriptions or title contain the search text in a horizontal
 * list, and opens SearchItemScreen on a tapped item. onStart rebuilds the list from the search
 * cache entry or, when that entry is missing or empty, starts a background query. Each reply is
 * appended to that cache entry and to the adapter. The list's load-more callback and each finished
 * reply call doSearch. doSearch starts SearchAsyncTask only when the last child is visible and the
 * loading and complete flags kept on the HorizontalListView allow it.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.server.persist.PersistConstants;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.server.persist.models.StoreItemDM;
import com.welvador.mycloud.store.cache.CacheManager;
import com.welvador.mycloud.store.cache.model.ModelCM;
import com.welvador.mycloud.store.network.requests.NReadQuery;
import com.welvador.mycloud.store.network.requests.NRequest;
import com.welvador.mycloud.store.ui.utils.CategoryListItemAdapter;
import com.welvador.mycloud.store.ui.utils.datamodels.StoreListItem;
import com.welvador.mycloud.store.ui.utils.datamodels.VisualCachedData;
import com.welvador.mycloud.util.AppGeneral;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the store items matching a search string in a horizontal list,
 * loading more results as the list is scrolled to its end.
 */
public class SearchResults extends Activity {
	
	/**
	 * Same key as SearchItemScreen.SEARCH_STRING, so the same text can be passed straight through.
	 */
	public static final String SEARCH_STRING = "SEARCH_STRING";
	
	private ProgressBar mProgressBar;
	private CategoryListItemAdapter adapter = null;
    private HorizontalListView list = null;
    private String mSearchStr;
    /**
     * Position for the next query. It is restored from the cache entry in onStart and replaced by
     * each non-empty reply's serverStartIndex.
     */
    private int ServerStopIndex = 0;
    /**
     * Header count: the cached list size on start plus the size of every later reply.
     */
    private int SearchResultCount = 0;
    private final String SEARCH_RESULT_LABEL = " results";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_searchlist);
		
		mProgressBar = (ProgressBar) this.findViewById(R.id.progressBarCTGVI);
		AppGeneral.setProgressBarColor(mProgressBar);
		
		// The SEARCH_STRING extra must be present, because calling trim on a missing extra throws
		// a NullPointerException.
		mSearchStr = getIntent().getStringExtra(SEARCH_STRING).trim();

		List<VisualCachedData> __storeListItemList =
	            new ArrayList<VisualCachedData>();

	    adapter =
	            new CategoryListItemAdapter(this,
	                    R.layout.category_list_item,
	                    __storeListItemList);

	    list = (HorizontalListView) this.findViewById(R.id.listview);

	    list.setAdapter(adapter);

	    // Fired by the list when more items may be needed. doSearch decides whether a query really
	    // starts.
	    list.setOnLoadMoreListener(new HorizontalListView.OnLoadMoreListener() {
	        @Override
	        public void loadMore(HorizontalListView _list) {
	            System.out.println("Calling loadMore Category Records");
	            doSearch();
	        }
	    });

	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View v,
	                int position, long id) {
	            // Every item in the adapter is built by getStoreListItem, so the cast holds for
	            // every position.
	            StoreListItem __item = (StoreListItem) parent.getItemAtPosition(position);
	            
	            Intent intent = new Intent(SearchResults.this,SearchItemScreen.class);
	    		intent.putExtra(SearchItemScreen.SEARCH_STRING, mSearchStr);
	    		// The id lets SearchItemScreen open on this item after it rebuilds its pages from
	    		// the same cache entry.
	    		intent.putExtra(SearchItemScreen.ITEM_ID, __item.id);
	    		startActivity(intent);
	        }
	    });

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A page that came in while the screen was stopped is already in the cache: start empty.
		adapter.clear();
		
		// Holds every record fetched for this search so far, plus the position to continue from.
		ModelCM __modelCM = CacheManager.
									getInstance().
									cacheGet(CacheManager.SEARCH_ITEMS+"_"+mSearchStr, 0, 0);

		if(__modelCM != null)
		{
			@SuppressWarnings("unchecked")
			List<ServerDM> __cachedSearchItems = (List<ServerDM>)__modelCM.cachedItem;
			
			if(__cachedSearchItems!=null && !__cachedSearchItems.isEmpty())
			{
				// Continues from after the cached records rather than from the start.
				ServerStopIndex = __modelCM.serverStopIndex;
				
				SearchResultCount = __cachedSearchItems.size();
				
				for(ServerDM serverDM : __cachedSearchItems){
                    adapter.add(getStoreListItem(serverDM));
                }

                // One notification after the whole batch is added, rather than one per item.
                adapter.notifyDataSetChanged();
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
		
		TextView __searchCountTV = (TextView)findViewById(R.id.txtHeaderSearch);
		__searchCountTV.setTypeface(font);
		// If a query was started above, this still shows the cached count or 0.
		// processSearchResults updates it when records arrive.
		__searchCountTV.setText(String.valueOf(SearchResultCount)+SEARCH_RESULT_LABEL);
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        // The adapter is emptied on stop and refilled from the cache in onStart.
        adapter.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	private void doSearch(){
        Rect listRect = new Rect();
        list.getHitRect(listRect);
        int childCount = list.getChildCount();
        // Loads when the list has no children or its last child is at least partly on screen.
        // getLocalVisibleRect overwrites listRect and returns whether any of that child is
        // visible.
        boolean doLoad = (childCount == 0)
                || (list.getChildAt(childCount - 1).getLocalVisibleRect(
                listRect));

        if (doLoad) {
            // Both flags live on the list. isLoading blocks a second concurrent task, and
            // isAllLoaded stops queries after an empty reply.
            if (!list.isAllLoaded
                    && !list.isLoading) {
                new SearchAsyncTask().execute();
            }
        }
    }
	
	/**
	 * Runs on the UI thread after each query. A null reply only clears the loading state, and an
	 * empty one marks the list complete; otherwise it updates the position, header, cache entry
	 * and adapter, then checks again.
	 */
	private void processSearchResults(NRequest.HandleRequestRet _result) {
        mProgressBar.setVisibility(View.GONE);
        list.isLoading = false;

        if(_result != null){
            List<ServerDM> __fetchedRecords = _result.readRecords;
            if (__fetchedRecords.isEmpty()) {
                list.isAllLoaded = true;
            } else {
                // The reply's serverStartIndex becomes the position the next query continues from.
                ServerStopIndex = _result.serverStartIndex;
                SearchResultCount += __fetchedRecords.size();
                
                TextView __searchCountTV = (TextView)findViewById(R.id.txtHeaderSearch);
                __searchCountTV.setText(String.valueOf(SearchResultCount)+SEARCH_RESULT_LABEL);
                
                // The key is built from the same prefix, search string and zeros as the lookup in
                // onStart, so the records appended here are the ones a later onStart restores.
                String __KEY = CacheManager.
                				getInstance().
                				buildCacheKey(CacheManager.SEARCH_ITEMS+"_"+mSearchStr, 0, 0);
                ModelCM __modelCM = CacheManager.getInstance().cacheGet(__KEY);

                // If entry does not exists build new entry and cache it
                if(__modelCM == null)
                {
                    __modelCM = new ModelCM(ModelCM.LISTING_TYPE_STORE_ITEM);
                    // A new entry takes the fetched list itself as its records, which later
                    // replies append to.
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

                    // Appends in arrival order, the same order in which items are added to the
                    // adapter below.
                    __cachedRecords.addAll(__fetchedRecords);

                    __modelCM.cachedItem = __cachedRecords;
                    __modelCM.serverStopIndex = ServerStopIndex;
                    CacheManager.getInstance().cachePut(__KEY, __modelCM);
                }
                
                for(ServerDM serverDM : __fetchedRecords){
                    adapter.add(getStoreListItem(serverDM));
                }

                adapter.notifyDataSetChanged();

                // Checks again with the updated list. While the last child stays visible and
                // replies are non-empty, queries keep chaining.
                doSearch();
            }
        }
    }

    /**
     * Utility method to construct StoreListItem
     * @param serverDM
     *
     * @return StoreListItem object created
     */
    private StoreListItem getStoreListItem(ServerDM serverDM) {
        // Every record must be a StoreItemDM, as the query asks for STOREITEMDM_TYPE. Any other
        // ServerDM would throw a ClassCastException.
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

        // The key joins the class name, item id and CategoryListItemAdapter's image dimension
        // parameters, so the icon found is the one cached for this item at this adapter's size.
        String key = __storeListItem.getClass().getName() + __storeListItem.id + CategoryListItemAdapter.mImageDimensionParams;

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
        	mProgressBar.setVisibility(View.VISIBLE);
            // Set on the UI thread before doInBackground starts, so a doSearch call arriving in
            // between sees a task already in flight.
            list.isLoading = true;
        }


        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected NRequest.HandleRequestRet doInBackground(Void... params) 
        {
    		// Escape single quotes so the search text stays inside the LIKE literals
    		String __searchStr = mSearchStr.replace("'", "''");

    		// Matches the text anywhere in the four columns. Single quotes were doubled above.
    		String __queryVal = 
    				"SELECT * FROM storeitemdm WHERE " +
    				"author LIKE '%" + __searchStr + "%' " +
    				"OR " +
    				"shortDescription LIKE '%"+__searchStr+"%' "+
    				"OR " +
    				"longDescription LIKE '%"+__searchStr+"%' "+
    				"OR "+
    				"title LIKE '%"+__searchStr+"%'";

    		// ServerStopIndex is read when the task runs, so each request continues from where the
    		// last reply left off.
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
            // Hands the reply back on the UI thread, where the list and adapter may be changed.
            processSearchResults(_result);
        }
    }

}
