/*
 * A plain MenuItem that keeps each property in a public field; its setters store the value and
 * return the same item, so calls can be chained. Title and icon can also be set from resource ids,
 * which are resolved through the Context given at construction. Action-view, action-provider,
 * submenu and click-listener parts of the interface are accepted but not stored, and answer with
 * null, false or the item itself. An extra tag field carries caller data.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/** 
* <h>MenuItemImpl</h>
* <p>menu item</p>
*/
public class MenuItemImpl implements MenuItem 
{	
	/**
	 * Used only by the resource-id overloads of setTitle and setIcon.
	 */
	public Context context;
	public CharSequence title;
	public CharSequence titleCondensed;
	public Drawable icon;
	public Intent intent;
	public char numericShortcut;
	public char alphabeticShortcut;
	public int groupId;
	public int itemId;
	public int order;
	/**
	 * Items start visible and enabled; when enabled is false, MenuAdapter dims the icon and
	 * reports the row as disabled.
	 */
	public boolean visible = true;
	public boolean enabled = true;
	public boolean checkable;
	public boolean checked;
	/**
	 * Only reported by hasSubMenu; getSubMenu returns null whatever this holds.
	 */
	public boolean hasSubMenu;
	public Object tag;
	
	public MenuItemImpl(Context context)
	{
		this.context = context;
	}
	
	@Override
	public int getItemId()
	{	
		return itemId;
	}
	
	public void setItemId(int id)
	{
		itemId = id;
	}

	@Override
	public int getGroupId() 
	{
		return groupId;
	}
	
	public void setGroupId(int id)
	{
		groupId = id;
	}

	@Override
	public int getOrder() 
	{
		return order;
	}
	
	public void setOrder(int order)
	{
		this.order = order;
	}

	@Override
	public MenuItem setTitle(CharSequence title) 
	{
		this.title = title;
		return this;
	}

	@Override
	public MenuItem setTitle(int title) 
	{
		// Stores the resolved string, not the resource id.
		this.title = context.getString(title);
		return this;
	}

	@Override
	public CharSequence getTitle() 
	{
		return title;
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence arg0) 
	{
		titleCondensed = arg0;
		return this;
	}

	@Override
	public CharSequence getTitleCondensed() 
	{
		return titleCondensed;
	}

	@Override
	public MenuItem setIcon(Drawable icon)
	{
		this.icon = icon;
		return this;
	}

	@Override
	public MenuItem setIcon(int icon) 
	{
		// An id of 0 leaves the current icon unchanged rather than clearing it.
		if (icon != 0)
		{
			Resources resources = context.getResources();
			this.icon = resources.getDrawable(icon);
		}
		return this;
	}

	@Override
	public Drawable getIcon()
	{
		return icon;
	}

	@Override
	public MenuItem setIntent(Intent intent) 
	{
		this.intent = intent;
		return this;
	}

	@Override
	public Intent getIntent() 
	{
		return intent;
	}

	/**
	 * Sets both shortcuts at once; the single-key setters below change only one.
	 */
	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) 
	{
		numericShortcut = numericChar;
		alphabeticShortcut = alphaChar;
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar)
	{
		numericShortcut = numericChar;
		return this;
	}

	@Override
	public char getNumericShortcut() 
	{
		return numericShortcut;
	}

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) 
	{
		alphabeticShortcut = alphaChar;
		return this;
	}

	@Override
	public char getAlphabeticShortcut() 
	{
		return alphabeticShortcut;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) 
	{
		this.checkable = checkable;
		return this;
	}

	@Override
	public boolean isCheckable() 
	{
		return checkable;
	}

	@Override
	public MenuItem setChecked(boolean checked) 
	{
		this.checked = checked;
		return this;
	}

	@Override
	public boolean isChecked() 
	{
		return checked;
	}

	@Override
	public MenuItem setVisible(boolean visible) 
	{
		this.visible = visible;
		return this;
	}

	@Override
	public boolean isVisible() 
	{
		return visible;
	}

	@Override
	public MenuItem setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		return this;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public boolean hasSubMenu() 
	{
		return hasSubMenu;
	}

	@Override
	public SubMenu getSubMenu() 
	{
		return null;
	}

	/**
	 * The listener is not kept; row taps reach callers through MenuPopupWindow.MenuItemListener.
	 */
	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) 
	{
		return this;
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() 
	{
		return null;
	}

	@Override
	public boolean collapseActionView() 
	{
		return false;
	}

	@Override
	public boolean expandActionView() 
	{
		return false;
	}

	@Override
	public ActionProvider getActionProvider() 
	{
		return null;
	}

	@Override
	public View getActionView() 
	{
		return null;
	}

	@Override
	public boolean isActionViewExpanded() 
	{
		return false;
	}

	/**
	 * Unlike the plain setters, these action-related setters return null, so calls on them cannot
	 * be chained.
	 */
	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) 
	{
		return null;
	}

	@Override
	public MenuItem setActionView(View arg0) 
	{
		return null;
	}

	@Override
	public MenuItem setActionView(int arg0) 
	{
		return null;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener arg0) 
	{
		return null;
	}

	/**
	 * Does nothing with the flags.
	 */
	@Override
	public void setShowAsAction(int actionEnum) 
	{
		
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) 
	{
		return null;
	}
	
	/**
	 * Arbitrary caller data, returned unchanged by getTag.
	 */
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	
	public Object getTag()
	{
		return tag;
	}
}
