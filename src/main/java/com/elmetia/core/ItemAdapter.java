/*
 * Adapts a list of ListItem objects to an AdapterView, handing each row's view to its item and
 * giving view types by item class. Every add path goes through adopt(), which links the item back
 * to this adapter and records its class as a new view type. Classes are recorded only until the
 * view first asks getViewTypeCount; after that the set of types is frozen. setScrolling, driven by
 * ScrollListener, marks flings so items bind without loading images, and rebinds all rows when a
 * fling ends. pause and release reach into each item's loaders to stop or free its image loads.
 */
package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.WrapperListAdapter;

import com.elmetia.image.ImageLoader;
import com.lanvotec.config.Identifiable;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows ListItems in an AdapterView. Each item builds its own row; rows are recycled only between
 * items of the same class. A list with a ScrollListener binds its rows with scrolling set while it
 * flings, so items show cached images only; the rows are bound again when the list comes to rest.
 */
public class ItemAdapter extends BaseAdapter {

	public Context context;
	public AdapterView<?> view;
	public List<ListItem> items;
	/** Item classes in the order their view types were given out. */
	public List<Class<?>> viewTypes = new ArrayList<Class<?>>();
	/** The type count the view was told; classes met later get rows that are not recycled. */
	public int typeCount = -1;
	public boolean scrolling;
	/** Rows bind as if scrolling, so only cached images are shown. */
	public boolean selfMode;

	public ItemAdapter(Context context, AdapterView<?> view, List<ListItem> items) {
		this(context, view, items, false);
	}

	public ItemAdapter(Context context, AdapterView<?> view, List<ListItem> items, boolean selfMode) {
		this.context = context;
		this.view = view;
		this.selfMode = selfMode;
		setItems(items);
	}

	/**
	 * The ItemAdapter shown by this view, also behind a header or footer wrapper; null if none.
	 */
	public static ItemAdapter from(AdapterView<?> view) {
		if (view == null) {
			return null;
		}
		Adapter adapter = view.getAdapter();
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof ItemAdapter ? (ItemAdapter) adapter : null;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// The count is at least 1 because AdapterView needs a positive count even for an empty
		// adapter. Recording it here freezes the type list, since adopt() stops adding classes
		// once typeCount is set.
		typeCount = Math.max(1, viewTypes.size());
		return typeCount;
	}

	@Override
	public int getItemViewType(int position) {
		// The view type is the index of the item's class in viewTypes, so items of the same class
		// share recycled rows.
		int type = viewTypes.indexOf(items.get(position).getClass());
		// A class that was never recorded, or one whose index is past the frozen count, gets
		// IGNORE_ITEM_VIEW_TYPE so its rows are never handed to an item of another class.
		if (type < 0 || (typeCount >= 0 && type >= typeCount)) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = items.get(position);
		// Either flag makes the item show cached images only; the item itself decides whether
		// convertView can be reused.
		return item.inflateView(convertView, scrolling || selfMode);
	}

	public List<ListItem> getItems() {
		return items;
	}

	/**
	 * Shows these items instead; the list is kept, not copied.
	 */
	public void setItems(List<ListItem> items) {
		// A null list becomes an empty one, so the other methods never see null. The caller's list
		// is shared, so changes made through it show here after refresh().
		this.items = items != null ? items : new ArrayList<ListItem>();
		adopt(this.items);
	}

	public void addItems(List<ListItem> list) {
		// Appends by inserting at the current size.
		insertItems(list, items.size());
	}

	public void insertItems(List<ListItem> list, int index) {
		if (list != null) {
			// index must lie between 0 and the list size. The view is not told of the change until
			// refresh() is called, as with every add and remove here.
			items.addAll(index, list);
			adopt(list);
		}
	}

	public void addItem(ListItem item) {
		items.add(item);
		adopt(item);
	}

	/**
	 * Puts the item at the top.
	 */
	public void insertItem(ListItem item) {
		items.add(0, item);
		adopt(item);
	}

	/**
	 * Removes the item, or the items whose key is the given string or the id of the given data.
	 */
	public void removeItem(Object target) {
		// A String target is used as a key. An Identifiable target gives its id, so every item
		// whose data has that id is removed along with the target item itself.
		String key = null;
		if (target instanceof String) {
			key = (String) target;
		} else if (target instanceof Identifiable) {
			key = ((Identifiable) target).getId();
		}
		// Walks backward so that removing index i does not shift the items still to be checked;
		// every match is removed, not only the first.
		for (int i = items.size() - 1; i >= 0; i--) {
			ListItem item = items.get(i);
			if (item == target || (key != null && key.equals(item.getKey()))) {
				items.remove(i);
			}
		}
	}

	public void clear() {
		items.clear();
	}

	/**
	 * The first item whose key is this one, or null.
	 */
	public ListItem findItem(String key) {
		int index = indexOfItem(key);
		return index < 0 ? null : items.get(index);
	}

	public int indexOfItem(String key) {
		// A null key never matches, even items whose getKey() is null.
		if (key != null) {
			for (int i = 0; i < items.size(); i++) {
				if (key.equals(items.get(i).getKey())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Binds the rows again after the items changed.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Binds again the shown rows of the items that hold this data.
	 */
	public void refreshItem(Object data) {
		// Without a view there are no shown rows to rebind, so the whole adapter is notified
		// instead.
		if (view == null) {
			refresh();
			return;
		}
		for (ListItem item : items) {
			// Compared by identity, not equals, so only items holding this very object are
			// rebound; refreshView skips items whose rows are off screen.
			if (item.data == data) {
				item.refreshView(view);
			}
		}
	}

	public void setSelfMode(boolean selfMode) {
		this.selfMode = selfMode;
	}

	/**
	 * Sets the fling state; when the list comes to rest its rows are bound again so that their
	 * images load.
	 */
	public void setScrolling(boolean scrolling) {
		boolean wasScrolling = this.scrolling;
		this.scrolling = scrolling;
		// Only the change from flinging to not flinging rebinds, so that rows bound during the
		// fling get to load their images. Starting a fling changes nothing shown.
		if (wasScrolling && !scrolling) {
			refresh();
		}
	}

	/**
	 * Stops the image loads the items have under way.
	 */
	public void pause() {
		for (ListItem item : items) {
			if (item.imageLoader != null) {
				// Cancels the pending loads of both the main loader and the extra loaders; unlike
				// release(), the loaders are kept for later use.
				item.imageLoader.cancelPending();
			}
			ImageLoader[] loaders = item.getLoaders();
			if (loaders != null) {
				for (ImageLoader loader : loaders) {
					if (loader != null) {
						loader.cancelPending();
					}
				}
			}
		}
	}

	/**
	 * Releases every item and empties the list.
	 */
	public void release() {
		for (ListItem item : items) {
			item.release();
		}
		items.clear();
		// Notifies after clearing so the view drops rows whose items were just released.
		notifyDataSetChanged();
	}

	public void adopt(List<ListItem> list) {
		for (ListItem item : list) {
			adopt(item);
		}
	}

	/**
	 * Makes this the item's adapter and gives its class a view type while the view has not asked
	 * for the type count yet.
	 */
	public void adopt(ListItem item) {
		item.setAdapter(this);
		Class<?> type = item.getClass();
		// Once the view has asked for the type count, new classes are no longer added, since
		// AdapterView reads the count when the adapter is set. Items of such classes then get
		// IGNORE_ITEM_VIEW_TYPE.
		if (typeCount < 0 && !viewTypes.contains(type)) {
			viewTypes.add(type);
		}
	}

	/**
	 * Scroll listener for an item list (paged lists set one): while the list flings its rows are
	 * bound with scrolling set, so items do not start image loads.
	 */
	public static class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			ItemAdapter adapter = from(view);
			if (adapter != null) {
				// Only SCROLL_STATE_FLING counts as scrolling. Any other state, touch scrolling
				// included, clears the flag, which rebinds the rows if a fling was under way.
				adapter.setScrolling(scrollState == SCROLL_STATE_FLING);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}
}
