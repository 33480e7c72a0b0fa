/*
 * Binds the items of MenuStyle.menu to rows of a popup list or grid and turns a tap on a row into
 * one dismissWith call on the owning MenuPopupWindow. getView either hands row building to the
 * style's ViewFactory or inflates the item layout, or the separate last-row layout. In the second
 * case it fills in the title, icon, selected state and check mark from the MenuStyle. A tap writes
 * the index into style.selectedPosition, so a style reused for a later popup still knows the last
 * chosen row. While a row's clickable view is pressed, its background gets a colour filter, which
 * is cleared on release, cancel or outside touch.
 */
package com.elmetia.widget.menu;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.sdk.R;

/** 
 * <h>MenuAdapter</h>
 * <p>PopupWindow菜单列表适配器</p>
 */
@TargetApi(5)
public class MenuAdapter extends BaseAdapter
{
	public Context context;
	public MenuStyle style;
	public MenuPopupWindow popupWindow;
	
	public MenuAdapter(Context context, MenuStyle style, MenuPopupWindow popupWindow)
	{
		this.context = context;
		this.style = style;
		this.popupWindow = popupWindow;
	}
	
	@Override
	public int getCount() 
	{
		return style.menu.size();
	}

	@Override
	public Object getItem(int arg0) 
	{
		// Returns the MenuItem itself, while getItemId just returns the position.
		return style.menu.getItem(arg0);
	}

	@Override
	public long getItemId(int arg0)
	{
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		final MenuItem item = style.menu.getItem(position);
		
		// On every getView call, this clears the host list's item click listener so that taps are
		// handled only by the per-row OnClickListener below. The cast requires parent to be an
		// AbsListView.
		AbsListView absList = (AbsListView) parent;
		if (absList != null)
		{
			absList.setOnItemClickListener(null);
		}
		
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				style.selectedPosition = position;
				if (popupWindow != null)
				{
					popupWindow.dismissWith(item, false);
				}
				// Dropping the popup reference makes a second click on any row built from this
				// adapter do nothing, so each menu reports at most one item.
				popupWindow = null;
			}
		};
		
		// With a ViewFactory, the factory builds the whole row and only the click listener is
		// attached; layout, title, icon and check handling below are skipped.
		if (style.itemStyle.viewFactory != null)
		{
			view = style.itemStyle.viewFactory.createView(item, view);
            view.setOnClickListener(listener);
		}
		else
		{
			int layoutId = style.itemStyle.layoutRes;
			// The alternate layout applies only to the final row and only when lastLayoutRes is
			// non-zero; with 4 items, row 3 uses lastLayoutRes.
			boolean lastLayout = position == getCount() - 1 && style.itemStyle.lastLayoutRes != 0;
			if (lastLayout)
			{
				layoutId = style.itemStyle.lastLayoutRes;
			}
			
			// When a background drawable is configured, the row is always inflated fresh, so a
			// recycled row cannot keep the highlight from an earlier selected position. Otherwise
			// convertView is reused when present.
			if (style.itemStyle.background != null)
			{
				view = LayoutInflater.from(context).inflate(layoutId, null);
			}
			else if (convertView == null)
			{
				view = LayoutInflater.from(context).inflate(layoutId, null);
			}
			
			if (style.itemStyle.background != null && position == style.selectedPosition)
			{
				view.setBackgroundDrawable(style.itemStyle.background);
			}
			view.setSelected(position == style.selectedPosition);
			
			CharSequence title = item.getTitle();
			Drawable icon = item.getIcon();
			
			// Click and touch handling go to the row's button child when the layout has one, and
			// to the whole row otherwise.
			View listener2Button = view.findViewById(R.id.lanvotec_menu_dialog_item_button);
			if (listener2Button == null)
			{
				listener2Button = view;
			}
			listener2Button.setOnClickListener(listener);
			listener2Button.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					Drawable bg = v.getBackground();
					if (bg != null)
					{
						int action = event.getAction();
						ColorMatrix matrix = new ColorMatrix();
						switch (action)
						{
						case MotionEvent.ACTION_DOWN:
							bg.setColorFilter(new ColorMatrixColorFilter(matrix));
							v.invalidate();
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_OUTSIDE:
							bg.setColorFilter(null);
							v.invalidate();
							break;
						}
					}
					// Returning false leaves the event unconsumed, so the click listener still
					// receives the tap.
					return false;
				}
			});
			
			if (title != null)
			{				
				// A textId of 0 falls back to the default item text view id.
				int textId = style.itemStyle.textId;
				if (textId == 0)
				{
					textId = R.id.lanvotec_menu_dialog_item_text;
				}
				
				if (textId != 0)
				{
					TextView textView = (TextView) view.findViewById(textId);
					textView.setSelected(position == style.selectedPosition);
					textView.setText(title);
				}
				else if (view instanceof TextView)
				{
					TextView textView = (TextView) view;
					textView.setSelected(position == style.selectedPosition);
					textView.setText(title);
				}
			}
			
			// The icon view is shown when either a binder or the item's own icon exists, and the
			// binder takes precedence over the item icon.
			boolean icondefine = style.iconBinder != null || icon != null;
			
			if (icondefine)
			{
				int iconId = style.itemStyle.iconId;
				if (iconId == 0)
				{
					iconId = R.id.lanvotec_menu_dialog_item_icon;
				}
				
				ImageView iconView = null;
				if (iconId != 0)
				{
					iconView = (ImageView) view.findViewById(iconId);
				}
				else if (view instanceof ImageView)
				{
					iconView = (ImageView) view;
				}
				
				// An iconSize above zero forces a square icon of that many pixels; 0 keeps the
				// size from the layout.
				if (style.iconSize > 0)
				{
					ViewGroup.LayoutParams lp = iconView.getLayoutParams();
					if (lp == null)
					{
						lp = new ViewGroup.LayoutParams(style.iconSize, style.iconSize);
					}
					else
					{
						lp.width = style.iconSize;
						lp.height = style.iconSize;
					}
					
					iconView.setLayoutParams(lp);
				}
				
				iconView.setVisibility(View.VISIBLE);
				
				// Disabled items draw their icon at half opacity, 128 of 255.
				iconView.setAlpha(item.isEnabled() ? 255 : 128);
				
				if (style.iconBinder != null)
				{
					style.iconBinder.bind(iconView, item);
				}
				else if (icon != null)
				{
					iconView.setImageDrawable(icon);
				}
			}
			
			// Check marks appear only after some row has been chosen and a checked icon is set;
			// the chosen row shows the icon and every other row shows an empty check view.
			if (style.showChecks && style.selectedPosition != -1 && style.checkedIcon != null)
			{
				ImageView checkView = (ImageView) view.findViewById(style.itemStyle.checkId);
				checkView.setVisibility(View.VISIBLE);
				if (style.selectedPosition == position)
				{
					checkView.setImageDrawable(style.checkedIcon);
				}
				else
				{
					checkView.setImageDrawable(null);
				}
			}
		}
		
		return view;
	}
	
	/**
	 * Mirrors each MenuItem's enabled flag for the hosting list.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		return style.menu.getItem(position).isEnabled();
	}
}
