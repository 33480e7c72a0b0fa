/*
 * Builds a popup menu from an inflated layout and a MenuStyle. It fills in the optional title and
 * cancel text, sizes the list or grid to fit the items, attaches a MenuAdapter and reports the
 * outcome to a MenuItemListener. A row tap or the cancel view goes through dismissWith, which
 * removes the dismiss listener before dismissing, so only onItemClick or onCancel is reported from
 * that path. Any other dismissal, such as an outside touch or the back, menu or search key,
 * reports onCancel through the dismiss listener. create inflates style.layoutRes and returns null
 * when style is null.
 */
package com.elmetia.widget.menu;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.sdk.R;
import com.elmetia.widget.PressFeedbackTouchListener;

/** 
 * <h>MenuPopupWindow</h>
 * <p>PopupWindow菜单</p>
 */
@TargetApi(5)
public class MenuPopupWindow extends PopupWindow
{	
	public MenuItemListener listener;
	
	public MenuPopupWindow(final Context context, View view, final MenuStyle style, int w, int h, MenuItemListener listener)
	{
		// style.focusable decides whether the window takes focus.
		super(view, w, h, style.focusable);
		
		this.listener = listener;
		
		final Resources resources = context.getResources();
		// A non-null background is what lets PopupWindow dismiss on outside touches on older
		// platform versions; a transparent one leaves the layout's own look unchanged.
		setBackgroundDrawable(new ColorDrawable(resources.getColor(android.R.color.transparent)));
		setOutsideTouchable(style.outsideTouchable);
		
		// An id of 0 in the style falls back to the default view id, and the title view is filled
		// only when a title string is given.
		int titleId = style.titleId != 0 ? style.titleId : R.id.lanvotec_menu_dialog_title;
		if (style.title != null && titleId != 0)
		{
			TextView titleView = (TextView) view.findViewById(titleId);
			titleView.setText(style.title);
		}
		
		int cancelId = style.cancelId != 0 ? style.cancelId : R.id.lanvotec_menu_dialog_cancel;
		if (style.cancelText != null && cancelId != 0)
		{
			TextView cancelView = (TextView) view.findViewById(cancelId);
			cancelView.setText(style.cancelText);
			cancelView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					dismissWith(null, true);
				}
			});
			cancelView.setOnTouchListener(new PressFeedbackTouchListener());
		}
		
		OnDismissListener dismissListener = new OnDismissListener()
		{
			@Override
			public void onDismiss() 
			{
				if (MenuPopupWindow.this.listener != null)
				{
					MenuPopupWindow.this.listener.onCancel(MenuPopupWindow.this);
				}				
			}
		};
		setOnDismissListener(dismissListener);
		MenuAdapter adapter = new MenuAdapter(context, style, this);
		
		int listId = style.listId != 0 ? style.listId : R.id.lanvotec_menu_dialog_item_list;
		AbsListView absListView = (AbsListView)view.findViewById(listId);
		
        // The list height is the item height times the item count, plus one more row when there is
        // a title, plus padding on both sides, capped by style.rect. For example, 5 items of 48 px
        // with a title and 8 px padding give 48*6+16 = 304 px.
        if (style.menu.size() != 0) 
        {
            ViewGroup.LayoutParams lp = absListView.getLayoutParams();
			if (lp == null)
			{	
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
			int itemHeight = style.itemStyle.itemHeight == 0 ? resources.getDimensionPixelSize(R.dimen.lanvotec_dialog_listview_item_height) : style.itemStyle.itemHeight;
			
            int itemCount = style.menu.size();
            if (style.title != null)
            {
            	itemCount += 1;
            }
            
            int h2 = itemHeight * itemCount + resources.getDimensionPixelSize(R.dimen.kt_menu_padding) * 2;
            lp.height = h2;
            if (style.rect != null)
            {
            	lp.height = Math.min(h2, style.rect.height());
            }
            absListView.setLayoutParams(lp);                        
        }
        
        if (absListView instanceof ListView) 
        {
        	ListView list = (ListView)absListView;
			list.setAdapter(adapter);		
		}
		else if (absListView instanceof GridView)
		{
			GridView grid = (GridView)absListView;
			grid.setAdapter(adapter);
		}
        absListView.setFocusable(true);
        
        if (absListView instanceof GridView)
		{
            GridView grid = (GridView)absListView;
            grid.setNumColumns(style.numColumns);
		}
        
        // Brings the previously chosen row, kept in the style between popups, into view; the value
        // is -1 when nothing has been chosen yet.
        absListView.setSelection(style.selectedPosition);
		view.setOnKeyListener(new View.OnKeyListener() 
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// Menu, back and search key presses close the popup, which reports onCancel
				// through the dismiss listener; returning false leaves the key unconsumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
					{
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_SEARCH:
						dismiss();
						break;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Swaps in a new adapter for another style on the existing content view, without resizing the
	 * list or changing the title, cancel text or column count.
	 */
	public void setMenu(Context context, MenuStyle style)
	{
		MenuAdapter adapter = new MenuAdapter(context, style, this);
		View view = getContentView();
		int listId = style.listId != 0 ? style.listId : R.id.lanvotec_menu_dialog_item_list;
		AbsListView absListView = (AbsListView)view.findViewById(listId);
		
        if (absListView instanceof ListView) 
        {
        	ListView list = (ListView)absListView;
			list.setAdapter(adapter);		
		}
		else if (absListView instanceof GridView)
		{
			GridView grid = (GridView)absListView;
			grid.setAdapter(adapter);
		}
	}
	
	public static MenuPopupWindow create(Context context, MenuStyle style, int w, int h, MenuItemListener listener)
	{
		MenuPopupWindow pw = null;
		if (style != null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(style.layoutRes, null);
			pw = new MenuPopupWindow(context, view, style, w, h, listener);
		}
		return pw;
	}
	
	/**
	 * Called by MenuAdapter rows and by the cancel view. The dismiss listener is cleared first so
	 * that dismiss() does not also fire onCancel, and afterwards it stays null. Then exactly one
	 * of onCancel or onItemClick runs.
	 */
	void dismissWith(MenuItem item, boolean isCancel)
	{
		setOnDismissListener(null);
		dismiss();
		if (listener != null)
		{
			if (isCancel)
			{
				listener.onCancel(this);
			}
			else 
			{
				listener.onItemClick(this, item);
			}
		}
	}
	
	/** 
	* <h>MenuItemListener</h>
	* <p>列表回调</p>
	*/
	public static interface MenuItemListener
	{
		/**
		 * Also called for outside touches and key dismissals, not only for the cancel view.
		 */
		public void onCancel(MenuPopupWindow popupWindow);
		public void onItemClick(MenuPopupWindow popupWindow, MenuItem item);
	}
}
