/*
 * Shows a fixed menu of five store aspects as list rows with icons and opens BrowseScreen for the
 * tapped row, passing its fixed category id, category id and title as extras. While the rows are
 * built, a background task fetches the ids of new items, categories and fixed categories from the
 * store server. It stores them as three sets on the MyZoneApplication object and then tells the
 * adapter its data changed. The options menu either opens BrowseScreen with zero ids and an empty
 * header or returns to Dashboard.
 */
package com.welvador.mycloud.store.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.server.persist.models.CategoryDM;
import com.welvador.mycloud.store.network.requests.NRequest;
import com.welvador.mycloud.store.ui.utils.AspectListAdaptor;
import com.welvador.mycloud.store.ui.utils.datamodels.AggregateListItem;
import com.welvador.mycloud.ui.Dashboard;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TAB_Aspects extends Activity  {
	/**
	 * Kept as a field so the background task's onPostExecute can call notifyDataSetChanged. The
	 * task is started before this is assigned, but onPostExecute runs on the main thread, which is
	 * busy in onCreate, so the adapter is always set by the time it runs.
	 */
	private AspectListAdaptor adapter = null;

	public static final String TAG = "TAB_Aspects";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_aspects);

		//Update the new store items while this tab loads
		new PullNewStoreItemsTask().execute();

		// Build the fixed list of store aspects
		List<AggregateListItem> aggregateList = new ArrayList<AggregateListItem>();
		// Each aspect is a fixed category; its category id, the third argument, is 0.
		AggregateListItem topMusic = new AggregateListItem(
				"Top Music",
				"View the most downloaded music", 0, CategoryDM.FIXEDCATEGORYID_TOP_MUSIC_DOWNLOADS);
		// Each of the five icons is decoded on the main thread during onCreate.
		topMusic.mIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.music);
		aggregateList.add(topMusic);

		AggregateListItem latestMovies = new AggregateListItem(
				"Latest Movies",
				"View recently added movies",0, CategoryDM.FIXEDCATEGORYID_LATEST_MOVIES);
		latestMovies.mIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.movie);
		aggregateList.add(latestMovies);

		AggregateListItem bestPublications = new AggregateListItem(
				"Best Publications", "View the most liked magazines, comics, ...",0, CategoryDM.FIXEDCATEGORYID_MOST_RATED_MAGAZINES);
		bestPublications.mIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.magazine);
		aggregateList.add(bestPublications);

		AggregateListItem bestGames = new AggregateListItem(
				"Best Games",
				"Best of Mobile Games",0,  CategoryDM.FIXEDCATEGORYID_TOP_GAMES_DOWNLOADS);
		bestGames.mIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.game_pad);
		aggregateList.add(bestGames);
		
		AggregateListItem bestRingtones = new AggregateListItem(
				"Best Ringtones",
				"Get the most popular Ringtones",0,  CategoryDM.FIXEDCATEGORYID_TOP_RINGTONE_DOWNLOADS);
		bestRingtones.mIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ringtone);
		aggregateList.add(bestRingtones);

		// The adapter holds exactly the five rows built above; no row is added or removed later.
		adapter = new AspectListAdaptor(this,
				R.layout.listview_item_aspect_row,
				aggregateList);

		ListView list = (ListView) findViewById(R.id.itemList);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The row object returned by the adapter supplies both ids and the title that
				// openBrowseScreen puts into the intent.
				AggregateListItem o = (AggregateListItem) parent.getItemAtPosition(position);
				openBrowseScreen(o.fixedCategoryId, o.id, o.title);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.shop_menu_1, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.shop:
			// The shop option passes zero for both ids and an empty header, while each row passes
			// its own fixed category id.
			openBrowseScreen(0, 0, "");
			return true;
		case R.id.home:
			Intent homeIntent = new Intent(TAB_Aspects.this, Dashboard.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, if a Dashboard is already in the task, the activities
			// above it, this one included, are removed from the stack.
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The extra names equal the constants TAB_Store reads: FIXED_CATEGORYID, CATEGORY_ID and
	 * HEADER.
	 */
	private void openBrowseScreen(int fixedCatId, int id, String title) {
		Intent intent = new Intent(
				TAB_Aspects.this,
				BrowseScreen.class);
		intent.putExtra("FIXED_CATEGORYID",
				fixedCatId);
		intent.putExtra("CATEGORY_ID",
				id);
		intent.putExtra("HEADER", title);
		TAB_Aspects.this.startActivity(intent);
		return;
	}

	private class PullNewStoreItemsTask extends
	AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = null;

			// getRequest returns null when it has no data, so result stays null.
			byte[] data=NRequest.getRequest(
					"http://store.example/PullNewContentServlet", 0);
			if (data!=null) {
				// Decodes the bytes with the platform default charset, which is UTF-8 on Android.
				result = new String(data);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// A null result leaves the application's sets as they were and does not redraw the
			// list.
			if(result!=null)
			{
				try {
					JSONObject resultJsonObject=new JSONObject(result);
					// A missing key makes get throw JSONException, which is caught below, so
					// nothing is stored.
					JSONArray newItemsJsonArray=(JSONArray)resultJsonObject.get("items");
					JSONArray newItemsCategoriesJsonArray=(JSONArray)resultJsonObject.get("categories");
					JSONArray newItemsFixedCategoriesJsonArray=(JSONArray)resultJsonObject.get("fixedCategories");
					// The sets drop duplicates; for example, items [4, 4, 9] become {4, 9}.
					Set<Integer> newItemsSet=new HashSet<Integer>();
					Set<Integer> newItemsCategoriesSet=new HashSet<Integer>();
					Set<Integer> newItemsFixedCategoriesSet=new HashSet<Integer>();
					
					for (int i=0; i<newItemsJsonArray.length(); i++) {
						newItemsSet.add(newItemsJsonArray.getInt(i));
					}
					for (int i=0; i<newItemsCategoriesJsonArray.length(); i++) {
						newItemsCategoriesSet.add(newItemsCategoriesJsonArray.getInt(i));
					}
					for (int i=0; i<newItemsFixedCategoriesJsonArray.length(); i++) {
						newItemsFixedCategoriesSet.add(newItemsFixedCategoriesJsonArray.getInt(i));
					}					
					// The three setters run only after every array has been parsed, so an error
					// partway through leaves all previous sets in place.
					MyZoneApplication application = (MyZoneApplication) TAB_Aspects.this.getApplication();
					application.setNewStoreItems(newItemsSet);
					application.setNewItemsCategories(newItemsCategoriesSet);
					application.setNewItemsFixedCategories(newItemsFixedCategoriesSet);
					
					// Runs on the main thread, where touching the adapter is allowed.
					adapter.notifyDataSetChanged();
				}
				catch (JSONException jsonException) {
					Log.e(TAG, jsonException.getMessage());
				}
			}
		}		
	}
}
