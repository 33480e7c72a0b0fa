/*
 * Configuration object read by MenuPopupWindow and MenuAdapter. It holds the Menu to show, the
 * layout and view ids, popup sizing and focus flags, and per-row appearance in ItemStyle.
 * selectedPosition is written back on each tap, so a style that is reused carries the last choice
 * forward.
 */
package com.elmetia.widget.menu;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class MenuStyle
{
	public int layoutRes;
	
	public String title;
	public String cancelText;
	
	public Menu menu;
	public int numColumns = 1;
	public Drawable checkedIcon;
	/**
	 * -1 means nothing has been chosen.
	 */
	public int selectedPosition = -1;
	/**
	 * false hides the check marks even while an item is selected.
	 */
	public boolean showChecks = true;
	
	public IconBinder iconBinder;
	public int iconSize;
	
	/**
	 * Only its height is used, as an upper bound on the list height.
	 */
	public Rect rect;
	public boolean focusable = true;
	public boolean outsideTouchable = true;
	
	/**
	 * A value of 0 in any of these three fields selects the default view id.
	 */
	public int titleId;
	public int cancelId;
	public int listId;
	
	public ItemStyle itemStyle = new ItemStyle();
	
	public static class ItemStyle
	{
		public int layoutRes;
		public int lastLayoutRes; //是否需要点缀最后一个item
		
		/**
		 * iconId and textId of 0 fall back to default view ids; checkId has no default.
		 */
		public int iconId;
		public int textId;
		public int checkId;
		
		/**
		 * 0 uses the lanvotec_dialog_listview_item_height dimension.
		 */
		public int itemHeight;
		public Drawable background;
		
		public ViewFactory viewFactory;
		
		public static interface ViewFactory
		{
			public View createView(MenuItem item, View convertView);
		}
	}
	
	public static interface IconBinder
	{
		public void bind(ImageView imageView, MenuItem item);
	}
}
