/*
 * Shows a single store item as a detail page. onCreateView fills a layout from mContent, loads the
 * thumbnail in the background when no bitmap is attached, and wires the download, rate and play
 * controls according to the item type. Those controls start background tasks that send a rating or
 * a download-count request. Each reply replaces mContent, refreshes the shown rating or count, and
 * writes the new value into the matching cached record. mContent must be set, through newInstance
 * or restored from saved state, before onCreateView runs, because that method reads it without a
 * null check.
 */
package com.welvador.mycloud.store.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.server.persist.models.StoreItemDM;
import com.welvador.mycloud.store.cache.CacheManager;
import com.welvador.mycloud.store.network.requests.NRateContent;
import com.welvador.mycloud.store.network.requests.NRequest;
import com.welvador.mycloud.store.network.requests.NRequest.HandleRequestRet;
import com.welvador.mycloud.store.network.requests.NUpdateDownloadCount;
import com.welvador.mycloud.store.ui.utils.StoreFragmentAdapter;
import com.welvador.mycloud.store.ui.utils.datamodels.StoreListItem;
import com.welvador.mycloud.store.ui.utils.datamodels.VisualCachedData;
import com.welvador.mycloud.util.Logger;

import java.util.List;

public final class StoreFragment extends Fragment
{

	/**
	 * Bundle key under which onSaveInstanceState stores the item's string form and onCreate reads
	 * it back.
	 */
	private static final String KEY_CONTENT = "StoreFragment:Content";
	public static final String TAG = "StoreFragment";
	/**
	 * The item shown. It is set by newInstance, rebuilt from saved state in onCreate, and replaced
	 * by the rating and download-count tasks with the record the server returns.
	 */
	private StoreListItem mContent = null;

	/**
	 * Kept as fields so buttonAction can recognise the rate button by reference and handle other
	 * clicks by id.
	 */
	private Button downloadButton, rateButton;
	/**
	 * Kept as fields so the rate and download-count tasks can refresh them after the server
	 * replies.
	 */
	private TextView ratingTV, downloadsTV;

	/**
	 * Assigns the item directly on the fragment. When the system re-creates the fragment through
	 * its no-argument constructor, only onCreate's restore from the saved bundle sets mContent
	 * again.
	 */
	public static StoreFragment newInstance(StoreListItem _content)
	{
		StoreFragment fragment = new StoreFragment();
		fragment.mContent = _content;
		return fragment;
	}

	public StoreListItem getContent()
	{
		return mContent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Restores only when the key was written, which onSaveInstanceState does only for a
		// non-null mContent. Otherwise mContent keeps its current value.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT))
		{
			mContent = new StoreListItem(savedInstanceState.getString(KEY_CONTENT));
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Logger.logToConsole("Destroyed View");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.logToConsole("OnDestroyed");
	}

	/**
	 * The container parameter is not used. The item layout is inflated with attachToRoot false and
	 * added explicitly to a new full-size LinearLayout, which is returned.
	 */
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		LinearLayout rootLayout = new LinearLayout(getActivity());
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		LayoutInflater li = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View itemLayout = li.inflate(R.layout.mbooks_storeitem, rootLayout, false);

		ImageView bookIV = (ImageView) itemLayout.findViewById(R.id.bookIcon);

		// A cached icon, set by getStoreListItem from the image cache or by an earlier fetch, is
		// shown at once. Otherwise the thumbnail URL plus the shared dimension parameters is
		// fetched in the background, and the task stores the bitmap in mContent.mIcon so the next
		// view creation skips the download.
		if (mContent.mIcon != null)
		{
			bookIV.setImageBitmap(mContent.mIcon);
		}
		else
		{
			FetchImageAsyncTask fetchTask = new FetchImageAsyncTask(mContent, bookIV);
			fetchTask.execute(mContent.getThumbUrl() + StoreFragmentAdapter.mImageDimensionParams);
		}

		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "Arista2.0.ttf");

		TextView descLbl = (TextView) itemLayout.findViewById(R.id.bookDescLbl);
		descLbl.setTypeface(typeFace);

		TextView titleTV = (TextView) itemLayout.findViewById(R.id.titleText);
		titleTV.setText(mContent.getTitle());

		ratingTV = (TextView) itemLayout.findViewById(R.id.ratingTV);
		ratingTV.setText(String.valueOf(mContent.getRating()) + "/5");

		TextView authorTV = (TextView) itemLayout.findViewById(R.id.authorText);
		authorTV.setText(mContent.getAuthor());

		TextView priceTV = (TextView) itemLayout.findViewById(R.id.priceText);
		priceTV.setText(String.valueOf(mContent.getPrice()));

		TextView bookDescTV = (TextView) itemLayout.findViewById(R.id.bookDesc);
		bookDescTV.setText(mContent.getLongDescription());

		downloadsTV = (TextView) itemLayout.findViewById(R.id.downloadTV);
		downloadsTV.setText(String.valueOf(mContent.getDownloadCount()));

		downloadButton = (Button) itemLayout.findViewById(R.id.button1);
		downloadButton.setText("Download");

		rateButton = (Button) itemLayout.findViewById(R.id.rateButton);

		// Magazines reuse the download button as a "Read More" link and relabel the count. Music
		// and movies also get a visible play button, and tapping the thumbnail starts playback
		// too.
		if (mContent.getItemType() == StoreListItem.ITEMTYPE_MAGAZINE)
		{
			downloadButton.setText("Read More");
			TextView downloadLabelTv = (TextView) itemLayout.findViewById(R.id.downloadLabel);
			downloadLabelTv.setText("Read Count: ");
		}
		else if (mContent.getItemType() == StoreListItem.ITEMTYPE_MUSIC || mContent.getItemType() == StoreListItem.ITEMTYPE_MOVIE)
		{
			ImageView playButton = (ImageView) itemLayout.findViewById(R.id.playButton);
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					playMedia();
				}
			});

			bookIV.setVisibility(View.VISIBLE);
			bookIV.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					playMedia();
				}
			});
		}
		// Both buttons go through buttonAction, which tells the rate button apart by reference and
		// the download button by its id.
		downloadButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buttonAction(v);
			}
		});
		rateButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buttonAction(v);
			}
		});

		rootLayout.addView(itemLayout);

		return rootLayout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mContent != null)
		{
			outState.putString(KEY_CONTENT, mContent.toString());
		}
	}

	/**
	 * The cast to Button assumes v is one of the two buttons wired in onCreateView.
	 */
	public void buttonAction(View v)
	{
		Button clicked = (Button) v;
		if (v == rateButton)
		{
			LayoutInflater li = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Inflated without a parent because the dialog supplies the container.
			View ratingLayout = li.inflate(R.layout.rating_view, null, false);
			final RatingBar ratingBar = (RatingBar) ratingLayout.findViewById(R.id.ratingBar);

			Dialog rateDialog = new AlertDialog.Builder(getActivity()).setTitle("Rate").setView(ratingLayout)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The bar value is truncated, so 3.5 stars sends 3. A rating of zero
							// sends nothing and the dialog simply closes.
							int rating = (int) ratingBar.getRating();
							if (rating > 0)
							{
								new RateItemAsyncTask(mContent.getServerID(), rating).execute();
							}
						}

					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).create();
			rateDialog.show();
		}
		else switch (clicked.getId())
		{
			case R.id.button1:
				String url = mContent.getUrl();
				// Games, magazines and ringtones use the item link instead of the main URL.
				if (mContent.getItemType() == StoreListItem.ITEMTYPE_GAME || mContent.getItemType() == StoreListItem.ITEMTYPE_MAGAZINE
						|| mContent.getItemType() == StoreListItem.ITEMTYPE_RINGTONE)
				{
					url = mContent.getItemLink();
				}

				// Movies, music and ringtones open through a download endpoint that receives only
				// the last path segment of the chosen URL; for example, a URL ending in
				// "/songs/track.mp3" gives contentName "track.mp3". If the URL has no slash,
				// lastIndexOf returns -1 and the whole string is used.
				if (mContent.getItemType() == StoreListItem.ITEMTYPE_MOVIE || mContent.getItemType() == StoreListItem.ITEMTYPE_MUSIC
						|| mContent.getItemType() == StoreListItem.ITEMTYPE_RINGTONE)
				{
					// The count request is started before the viewer opens, and its reply later
					// updates downloadsTV.
					new UpdateDownloadCountAsyncTask(mContent.getServerID()).execute();
					String contentName = url.substring(url.lastIndexOf("/") + 1);
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
							.parse("http://downloads.example/DownloadContentServlet?contentName=" + contentName)));
				}
				else
				{
					// Other types are counted the same way and then open their URL directly.
					new UpdateDownloadCountAsyncTask(mContent.getServerID()).execute();
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
				}
				break;
		}
	}

	/**
	 * Converts a server record into a list item. The cast assumes the record is a StoreItemDM. The
	 * icon comes from the image cache under the same key format that FetchImageAsyncTask writes,
	 * so a thumbnail fetched earlier is reused.
	 */
	private StoreListItem getStoreListItem(ServerDM serverDM)
	{
		StoreListItem tempItem = null;

		StoreItemDM storeItem = (StoreItemDM) serverDM;
		tempItem = new StoreListItem(storeItem.title, storeItem.shortDescription, storeItem.price, storeItem.id,
				storeItem.longDescription, storeItem.author, storeItem.itemURL, storeItem.itemURL1,
				storeItem.thumbImageURL, storeItem.itemType, storeItem.rating, storeItem.downloadCount,
				storeItem.itemLink);

		// The key is the class name, then the id, then the dimension parameters. For id 42 this is
		// the StoreListItem class name followed by "42" and the parameters. This matches
		// FetchImageAsyncTask's key because mData's runtime class is StoreListItem.
		String cacheKey = tempItem.getClass().getName() + tempItem.id + StoreFragmentAdapter.mImageDimensionParams;
		tempItem.mIcon = CacheManager.getInstance().cacheImgGet(cacheKey);

		return tempItem;
	}

	/**
	 * Downloads the item's thumbnail from the server, shows it in the given {@link ImageView}<br>
	 * and puts the resulting {@link Bitmap} into the image cache.
	 */
	private class FetchImageAsyncTask extends AsyncTask<String, Void, byte[]>
	{
		/**
		 * The view to fill and the item that receives the icon, both held until the download
		 * finishes.
		 */
		ImageView mImageView;
		VisualCachedData mData;

		public FetchImageAsyncTask(VisualCachedData data, ImageView imageView)
		{
			mImageView = imageView;
			mData = data;
		}

		@Override
		protected byte[] doInBackground(String... params)
		{
			// Uses the single URL passed to execute.
			return NRequest.getRequest(params[0], 0);
		}

		@Override
		protected void onPostExecute(byte[] result)
		{
			Bitmap imgBitmap = null;
			// A null response leaves the view, the item and the cache unchanged.
			if (result != null)
			{
				imgBitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
				mImageView.setImageBitmap(imgBitmap);
				mData.mIcon = imgBitmap;
				/** Put Image in to Cache **/

				String cacheKey = mData.getClass().getName() + mData.id + StoreFragmentAdapter.mImageDimensionParams;
				CacheManager.getInstance().cacheImgPut(cacheKey, imgBitmap);
			}
		}
	}

	/**
	 * Opens the main URL as 3gp video. If no app handles that, it retries with the second URL as
	 * mp4. If that also finds no app, nothing more happens.
	 */
	public void playMedia()
	{
		// Sent before launching, so the play is counted even when no player is found.
		new UpdateDownloadCountAsyncTask(mContent.getServerID()).execute();
		try
		{
			Intent in = new Intent(android.content.Intent.ACTION_VIEW);
			in.setDataAndType(Uri.parse(mContent.getUrl()), "video/3gp");
			getActivity().startActivity(in);
		}
		catch (ActivityNotFoundException activityNotFoundException)
		{
			try
			{
				Intent in = new Intent(android.content.Intent.ACTION_VIEW);
				in.setDataAndType(Uri.parse(mContent.getUrl1()), "video/mp4");
				getActivity().startActivity(in);
			}
			catch (ActivityNotFoundException archiveActivityNotFoundException)
			{
			}
		}
	}

	/**
	 * AsyncTask for sending the user's rating of an item to the server and showing the updated rating.
	 */
	public class RateItemAsyncTask extends AsyncTask<Void, Void, HandleRequestRet>
	{

		/**
		 * Item id and star rating sent in the request.
		 */
		private int itemId;
		private int rate;

		public RateItemAsyncTask(int _itemId, int _rate)
		{
			itemId = _itemId;
			rate = _rate;
		}

		@Override
		protected HandleRequestRet doInBackground(Void... params)
		{
			NRequest nRateContent = new NRateContent(itemId, rate);
			HandleRequestRet handleRequestRet = nRateContent.handleRequest();

			return handleRequestRet;
		}

		@Override
		protected void onPostExecute(HandleRequestRet result)
		{
			// A null result or an empty record list leaves the page and the cache untouched.
			if (result == null || result.readRecords.isEmpty())
			{
				return;
			}
			// The first returned record is taken as the item's new state. It replaces mContent, so
			// later clicks and saved state use the new values.
			mContent = getStoreListItem(result.readRecords.get(0));
			ratingTV.setText(String.valueOf(mContent.getRating()) + "/5");
			// Also patches the first StoreItemDM cached under the same server id, so the listing
			// shows the new rating without refetching. The loop expects lookUp to return a
			// non-null list.
			List<ServerDM> cachedItem = CacheManager.getInstance().lookUp(mContent.getServerID());
			StoreItemDM cachedStoreItem = null;
			for (ServerDM storeDM : cachedItem)
			{
				if (storeDM instanceof StoreItemDM)
				{
					cachedStoreItem = (StoreItemDM) storeDM;
					break;
				}
			}
			if (cachedStoreItem != null)
			{
				cachedStoreItem.rating = mContent.getRating();
			}
		}

	}

	/**
	 * Sends a download-count request for one item and applies the reply the same way
	 * RateItemAsyncTask does, except that it updates the download count instead of the rating.
	 */
	public class UpdateDownloadCountAsyncTask extends AsyncTask<Void, Void, HandleRequestRet>
	{

		private int itemId;

		public UpdateDownloadCountAsyncTask(int _itemId)
		{
			itemId = _itemId;
		}

		@Override
		protected HandleRequestRet doInBackground(Void... params)
		{
			NRequest nUpdateDownloadCount = new NUpdateDownloadCount(itemId);
			HandleRequestRet handleRequestRet = nUpdateDownloadCount.handleRequest();

			return handleRequestRet;
		}

		@Override
		protected void onPostExecute(HandleRequestRet result)
		{
			if (result == null || result.readRecords.isEmpty())
			{
				return;
			}
			// The first returned record replaces mContent, and its count is shown.
			mContent = getStoreListItem(result.readRecords.get(0));
			downloadsTV.setText(String.valueOf(mContent.getDownloadCount()));
			// Copies the new count into the first cached StoreItemDM with this server id, so the
			// listing stays in step.
			List<ServerDM> cachedItem = CacheManager.getInstance().lookUp(mContent.getServerID());
			StoreItemDM cachedStoreItem = null;
			for (ServerDM storeDM : cachedItem)
			{
				if (storeDM instanceof StoreItemDM)
				{
					cachedStoreItem = (StoreItemDM) storeDM;
					break;
				}
			}
			if (cachedStoreItem != null)
			{
				cachedStoreItem.downloadCount = mContent.getDownloadCount();
			}
		}
	}
}
