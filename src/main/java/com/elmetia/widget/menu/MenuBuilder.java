/*
 * Holds menu items in one list in insertion order. The add methods build MenuItemImpl entries, and
 * the group methods walk the list, changing every item whose group id matches. Sub menus, intent
 * options and shortcuts are not supported: they throw, add nothing or return false.
 */
package com.elmetia.widget.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * <h>MenuBuilder</h>
 * <p>The Menu of the popup menus: a plain list of MenuItemImpl, in the order they are added,
 * filled by a MenuInflater or by addItem. It has no sub menus and no shortcuts.</p>
 */
public class MenuBuilder implements Menu
{
	public Context context;
	public ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	
	public MenuBuilder(Context context)
	{
		this.context = context;
	}
	
	public void addItem(MenuItem item)
	{
		items.add(item);
	}

	@Override
	public MenuItem add(CharSequence title)
	{
		// Without ids, the item gets NONE for group, id and order.
		return add(NONE, NONE, NONE, title);
	}

	@Override
	public MenuItem add(int titleRes)
	{
		// The title resource is resolved right away with the menu's context.
		return add(NONE, NONE, NONE, context.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title)
	{
		MenuItemImpl item = new MenuItemImpl(context);
		item.setGroupId(groupId);
		item.setItemId(itemId);
		// The order is stored on the item only. Items stay in the order they were added.
		item.setOrder(order);
		item.setTitle(title);
		addItem(item);
		return item;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes)
	{
		return add(groupId, itemId, order, context.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(CharSequence title)
	{
		throw new UnsupportedOperationException("sub menus are not supported");
	}

	@Override
	public SubMenu addSubMenu(int titleRes)
	{
		// Every addSubMenu overload ends in the CharSequence one, which always throws
		// UnsupportedOperationException.
		return addSubMenu(null);
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title)
	{
		return addSubMenu(null);
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes)
	{
		return addSubMenu(null);
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
			Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems)
	{
		// No items are added, and 0 is returned.
		return 0;
	}

	/**
	 * Removes the first item with this id; an id the menu does not hold changes nothing.
	 */
	@Override
	public void removeItem(int id)
	{
		MenuItem item = findItem(id);
		if (item != null)
		{
			// Only the first match is removed, so other items with the same id stay.
			items.remove(item);
		}
	}

	@Override
	public void removeGroup(int groupId)
	{
		// Walks backwards so a removal does not shift unvisited items and skip one.
		for (int i = items.size() - 1; i >= 0; i--)
		{
			if (items.get(i).getGroupId() == groupId)
			{
				items.remove(i);
			}
		}
	}

	@Override
	public void clear()
	{
		items.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive)
	{
		for (MenuItem item : items)
		{
			if (item.getGroupId() == group)
			{
				// The exclusive flag is not used, and only checkability is set.
				item.setCheckable(checkable);
			}
		}
	}

	@Override
	public void setGroupVisible(int group, boolean visible)
	{
		for (MenuItem item : items)
		{
			if (item.getGroupId() == group)
			{
				item.setVisible(visible);
			}
		}
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled)
	{
		for (MenuItem item : items)
		{
			if (item.getGroupId() == group)
			{
				item.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean hasVisibleItems()
	{
		for (MenuItem item : items)
		{
			if (item.isVisible())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public MenuItem findItem(int id)
	{
		for (MenuItem item : items)
		{
			// Returns the first match when ids repeat, and null when none matches.
			if (item.getItemId() == id)
			{
				return item;
			}
		}
		return null;
	}

	@Override
	public int size()
	{
		return items.size();
	}

	@Override
	public MenuItem getItem(int index)
	{
		// An index outside 0 to size-1 throws IndexOutOfBoundsException from ArrayList.
		return items.get(index);
	}

	@Override
	public void close()
	{
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags)
	{
		// Shortcuts never match, so no item is run from a key.
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags)
	{
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty)
	{
	}
}
