/*
 * Pages through a list of StoreListItem and builds each page as a StoreFragment for the item at
 * that position. Each mutator changes the list and then calls notifyDataSetChanged, which makes
 * the pager ask getItemPosition for every live page. A page whose item id is no longer listed is
 * reported as POSITION_NONE and dropped.
 */
package com.welvador.mycloud.store.ui.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.store.ui.StoreFragment;
import com.welvador.mycloud.store.ui.utils.datamodels.StoreListItem;
import com.welvador.mycloud.util.AppGeneral;

import java.util.ArrayList;
import java.util.List;

public class StoreFragmentAdapter extends FragmentPagerAdapter {
	/*Dimension of each store item*/
	public static final String mImageDimensionParams = AppGeneral.getImageDimensionParams(R.dimen.store_item_width,
				    R.dimen.store_item_height);
	private List<StoreListItem> storeItems = new ArrayList<StoreListItem>();

	public StoreFragmentAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public Fragment getItem(int position) {
		return StoreFragment.newInstance(storeItems.get(position));
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// One-based position over the total, so position 2 of 5 items gives 3/5.
		return (position+1) + "/" + (this.getCount());
	}

	/**
	 * Pages are kept by item id, not by position, so an insert or a removal before a page
	 * moves the page with its item. A page keeps its view while its item is listed.
	 */
	@Override
	public long getItemId(int position) {
		return storeItems.get(position).id;
	}

	@Override
	public int getItemPosition(Object object) {
		// Relies on the fragment's content carrying the same id as the listed item it was built
		// from.
		int position = getPosition(((StoreFragment) object).getContent().id);
		return position < 0 ? POSITION_NONE : position;
	}

	@Override
	public int getCount() {
		return storeItems.size();
	}
	
	public void add (StoreListItem item){
		storeItems.add(item);
		this.notifyDataSetChanged();
	}
	
	public void clear(){
		storeItems.clear();
		this.notifyDataSetChanged();
	}

	public void insert(int location, StoreListItem item){
		storeItems.add(location, item);
		this.notifyDataSetChanged();
	}
	
	public void remove(StoreListItem item){
		// Removes the first element equal to item. Neither StoreListItem nor VisualCachedData
		// overrides equals, so only that same instance matches.
		storeItems.remove(item);
		this.notifyDataSetChanged();
	}
	
	public void remove(int location){
		storeItems.remove(location);
		this.notifyDataSetChanged();
	}
	
	public StoreListItem getStoreListItem(int position){
		return storeItems.get(position);
	}
	
	/**
	 * A linear scan by id: with duplicate ids the first match wins, and -1 means no listed item
	 * has that id.
	 */
	public int getPosition(int _storeListItemID){
		for(StoreListItem item : storeItems){
			if(item.id == _storeListItemID)
				return storeItems.indexOf(item);
		}
		return -1;
	}
}
