/*
 * Base for list items: an id plus an optional bitmap that the category adapter fills after
 * downloading a thumbnail.
 */
package com.welvador.mycloud.store.ui.utils.datamodels;

import android.graphics.Bitmap;

public abstract class VisualCachedData {

	public Bitmap mIcon;
	public int id = 0;
	
	public VisualCachedData(int _id) {
		id = _id;
	}
	
	/*unique identifier in json string*/
	public static final String ID = "id";
}
