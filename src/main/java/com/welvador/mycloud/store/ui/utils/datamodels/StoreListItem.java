package com.welvador.mycloud.store.ui.utils.datamodels;

import com.welvador.mycloud.util.AppGeneral;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store item. It is converted to and from JSON through the key constants below.
 */
public class StoreListItem extends VisualCachedData{

	/* We don't serialize directly, we use JSONObjects instead*/
	
	/*keys to convert back from/to json objects*/
    public static final String TITLE = "Title";
    public static final String SHORTDESCRIPTION = "ShortDescription";
    public static final String LONGDESCRIPTION = "LongDescription";
    public static final String PRICE = "Price";
    public static final String AUTHOR = "Author";
    public static final String ITEMURL = "ItemURL";
    /**
     * Keys are matched case-sensitively against the JSON, so each string must stay exactly as
     * written.
     */
    public static final String ITEMLINK = "itemLink";
    public static final String ITEMURL1 = "ItemURL1";
    public static final String THUMBIMAGEURL = "ThumbImageURL";
    public static final String COVERIMAGEURL = "CoverImageURL";
    public static final String ITEMTYPE = "ItemType";
    public static final String CATEGORYID = "CategoryID";
    public static final String RATING = "Rating";
    public static final String DOWNLOADCOUNT = "DownloadCount";
    /*variables*/
    private String title = null;
    private String description = null;
    private int price = 0;
    private String longDescription = null;
    private String author = null;
    private String url = null;
    private String url1 = null; 
    private String itemLink = null;
    private String thumbUrl = null;
    private int itemType = 0;
    private int rating = 0;
    private int downloadCount = 0;
    private boolean isLoadingRow = false;

	public static final int ITEMTYPE_NONE = 0;
	public static final int ITEMTYPE_MUSIC = 1;
	public static final int ITEMTYPE_MOVIE = 2;
	public static final int ITEMTYPE_MAGAZINE = 3;
	public static final int ITEMTYPE_GAME = 4;
	public static final int ITEMTYPE_RINGTONE = 5;

	/**
	 * Placeholder row. Only this constructor sets isLoadingRow. All other fields keep their
	 * defaults and id is 0.
	 */
	public StoreListItem() {
		super(0);
		isLoadingRow = true;
	}

	public StoreListItem(String _fromString) {
		super(0);
		
		/*Creates the store list item from a json string*/
		JSONObject jsonObj;
		// A text key that is missing (toString leaves out a null field) reads as null. A missing
		// number or wrong type stops parsing at that key: fields read earlier keep their values and
		// later ones their defaults. The error goes to AppGeneral.handleError rather than being
		// thrown.
		try {
			jsonObj = new JSONObject(_fromString);
			title = jsonObj.optString(TITLE, null);
			description = jsonObj.optString(SHORTDESCRIPTION, null);
			price = jsonObj.getInt(PRICE);
			id = jsonObj.getInt("id");
			longDescription= jsonObj.optString(LONGDESCRIPTION, null);
			author = jsonObj.optString(AUTHOR, null);
			url = jsonObj.optString(ITEMURL, null);
			url1 = jsonObj.optString(ITEMURL1, null);
			thumbUrl = jsonObj.optString(THUMBIMAGEURL, null);	
			// These three values are read as strings and parsed, so the JSON may hold numbers or
			// numeric strings. A non-numeric string throws NumberFormatException, which this catch
			// does not cover.
			itemType = Integer.valueOf(jsonObj.getString(ITEMTYPE));
			rating = Integer.valueOf(jsonObj.getString(RATING));
			downloadCount = Integer.valueOf(jsonObj.getString(DOWNLOADCOUNT));
			itemLink = jsonObj.optString(ITEMLINK, null);

		} catch (JSONException e) {
			AppGeneral.handleError(e.toString());
		}
		
	}

	public StoreListItem(String _title, String _description,
			int _price, int _serverID, String _longDescription, String _author, 
			String _url, String _url1, String _thumbUrl, int _itemType, int _rating,
				int _downloadCount, String _itemLink) {
		super(_serverID);
		title = _title;
		description = _description;
		price = _price;
		longDescription = _longDescription;
		author = _author;
		url = _url;
		url1 = _url1; 
		thumbUrl = _thumbUrl;
		itemType = _itemType;
		rating = _rating;
		downloadCount = _downloadCount;
		itemLink = _itemLink;
	}

	/*getters / setters*/
	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getPrice() {
		return price;
	}

	/**
	 * The server id is the id held by the base class.
	 */
	public int getServerID() {
		return id;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public String getAuthor() {
		return author;
	}

	public String getUrl() {
		return url;
	}

	public String getUrl1() {
		return url1;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public int getItemType() {
		return itemType;
	}

	public int getDownloadCount() {
		return downloadCount;
	}
	
	public int getRating() {
		return rating;
	}

	public void setRating(int _rating) {
		rating = _rating;
	}
	
	public boolean isLoadingRow(){
		return isLoadingRow;
	}

	public String getItemLink() {
		return itemLink;
	}

	/*Transforms the item back to a JSON string*/
	@Override
	public String toString() {
		// Writes the same keys the JSON constructor reads, so new StoreListItem(item.toString())
		// rebuilds the fields. mIcon and isLoadingRow are not written. A null field's key is left
		// out, and reparsing reads it as null again.
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put(SHORTDESCRIPTION, description);
			jsonObj.put(PRICE, price);
			jsonObj.put("id", id);
			jsonObj.put(TITLE, title);
			jsonObj.put(LONGDESCRIPTION, longDescription);
			jsonObj.put(AUTHOR, author);
			jsonObj.put(ITEMURL, url);
			jsonObj.put(ITEMURL1, url1);
			jsonObj.put(THUMBIMAGEURL, thumbUrl);
			jsonObj.put(ITEMTYPE, itemType);
			jsonObj.put(RATING, rating);
			jsonObj.put(DOWNLOADCOUNT, downloadCount);
			jsonObj.put(ITEMLINK, itemLink);
		} catch (JSONException e) {
			AppGeneral.handleError(e.toString());
		}
		
		return jsonObj.toString();
	}
}
