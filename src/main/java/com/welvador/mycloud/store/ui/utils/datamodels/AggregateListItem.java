/*
 * A list entry for a category row. The id passed to the superclass is what the adapters match
 * against new-item sets, while categoryId and thumbUrl stay 0 and null unless the longer
 * constructor is used.
 */
package com.welvador.mycloud.store.ui.utils.datamodels;

public class AggregateListItem extends VisualCachedData {

	public String title = null;
	public String description = null;
	public int categoryId;
	public String thumbUrl;
	public int fixedCategoryId;
	
	public AggregateListItem(String _title, String _description,
			int _id, int _fixedCategoryId) {
		super(_id);
		fixedCategoryId = _fixedCategoryId;
		title = _title;
		description = _description;
	}

	public AggregateListItem(String _title, String _description,
			int _id, int _fixedCategoryId, String _thumbUrl, int _categoryId) {
		this(_title, _description, _id, _fixedCategoryId);
		categoryId = _categoryId;
		thumbUrl = _thumbUrl;
	}
}
