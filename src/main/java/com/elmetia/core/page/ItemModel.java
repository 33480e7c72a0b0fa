/*
 * Plain data holder for one strip entry, filled by the constructor and then set field by field.
 */
package com.elmetia.core.page;

/**
 * One entry of an icon-and-text strip (chat toolbar, page tabs): its id, its text and its icon,
 * given as a drawable resource or, when iconResId is not positive, as a URL.
 */
public class ItemModel {
	public int id;
	public String text;
	public int iconResId;
	public String iconUrl;
	/**
	 * A hidden item keeps its place in the adapter but is not shown.
	 */
	public boolean visible = true;
	public boolean checked;

	/**
	 * iconUrl starts null and visible starts true; set iconUrl after construction when iconResId
	 * is 0 or less.
	 */
	public ItemModel(int id, String text, int iconResId) {
		this.id = id;
		this.text = text;
		this.iconResId = iconResId;
	}
}
