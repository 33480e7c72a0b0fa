/*
 * Base class for the rows of an ItemAdapter. inflateView creates a row view or reuses one, keeps a
 * view holder as the view's tag, then calls bindData and bindListeners, which subclasses override.
 * ItemAdapter.adopt links each item to its adapter, which lets refreshView and isVisible find the
 * row showing the item by scanning the visible children. The adapter's pause cancels the loads of
 * the item's image loaders (imageLoader plus getLoaders()), and release() frees them.
 */
package com.elmetia.core;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.elmetia.core.page.ItemActionListener;
import com.elmetia.image.ImageLoader;
import com.lanvotec.config.Identifiable;

/**
 * One row of an ItemAdapter list. It holds its data and builds its own row view: the view is made
 * from layoutId, a holder is made from the view and kept as its tag, then the data and the
 * listeners are bound to the holder. User actions on the row go to its ItemActionListener.
 */
public abstract class ListItem {

	/** Layout of the row view. */
	public int layoutId;
	/** What the row shows. */
	public Object data;
	/** Loader of the row's images; released with the item. */
	public ImageLoader imageLoader;
	/**
	 * Receives the item's actions through dispatchAction; while it is null, actions are dropped.
	 */
	public ItemActionListener listener;
	/** Set by items once their row view exists. */
	public boolean bound;
	/**
	 * Set by ItemAdapter.adopt; isVisible searches this adapter's view for the row.
	 */
	public ItemAdapter adapter;

	/**
	 * Returns the row view, reusing convertView when its holder suits this item. scrolling is true
	 * while the list flings, when rows show cached images only.
	 */
	public View inflateView(View convertView, boolean scrolling) {
		View view = convertView;
		Object holder = view == null ? null : view.getTag();
		// A recycled view is reused only when it has a holder this item accepts. A view without a
		// tag is made again, which includes every view while createViewHolder returns null.
		if (holder == null || !isViewHolder(holder)) {
			view = createView(convertView);
			holder = createViewHolder(view);
			view.setTag(holder);
		}
		// Binding runs on every call, for new and reused views alike, so bindData has to set every
		// part of the row that can differ between items.
		bindData(holder, scrolling);
		bindListeners(holder);
		return view;
	}

	/**
	 * Makes a new row view from layoutId.
	 */
	public View createView(View convertView) {
		// Inflated without a parent, so the layout parameters of the layout's root are not
		// applied.
		return LayoutInflater.from(AppContext.getContext()).inflate(layoutId, null);
	}

	/**
	 * Looks up the row's child views once per row view; the result is kept as the view's tag.
	 */
	public Object createViewHolder(View view) {
		return null;
	}

	/**
	 * Whether a holder taken from a recycled view can be bound by this item.
	 */
	public boolean isViewHolder(Object holder) {
		// Accepts any holder by default. ItemAdapter hands a row only to items of the same class,
		// so this matters when one class uses more than one layout.
		return true;
	}

	public void bindData(Object holder, boolean scrolling) {
	}

	public void bindListeners(Object holder) {
	}

	/**
	 * An event from the item's owner: what the event is, an int and an object argument.
	 */
	public void handleEvent(int event, int arg, Object obj) {
	}

	/**
	 * Tells the listener of an action on this item, if it has one.
	 */
	public void dispatchAction(int action, Object obj) {
		if (listener != null) {
			listener.onItemAction(this, action, obj);
		}
	}

	public void setActionListener(ItemActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Loaders the item holds besides imageLoader; released with it. Entries may be null.
	 */
	public ImageLoader[] getLoaders() {
		return null;
	}

	/**
	 * Releases the item's loaders.
	 */
	public void release() {
		if (imageLoader != null) {
			imageLoader.release();
			// Cleared so that a later release, or the adapter's pause, skips it.
			imageLoader = null;
		}
		ImageLoader[] loaders = getLoaders();
		if (loaders != null) {
			for (ImageLoader loader : loaders) {
				if (loader != null) {
					loader.release();
				}
			}
		}
	}

	public void setAdapter(ItemAdapter adapter) {
		this.adapter = adapter;
	}

	public ItemAdapter getAdapter() {
		return adapter;
	}

	public Object getData() {
		return data;
	}

	/**
	 * The id of the data, which ItemAdapter.findItem looks items up by; null when the data has
	 * none.
	 */
	public String getKey() {
		if (data instanceof Identifiable) {
			return ((Identifiable) data).getId();
		}
		return null;
	}

	/**
	 * Binds this item's row again if the list shows it.
	 */
	public void refreshView(AdapterView<?> list) {
		View row = findRow(list);
		if (row != null) {
			// Rebinds in place with scrolling false, so images load even if the list is flinging.
			inflateView(row, false);
		}
	}

	/**
	 * Whether the list of this item's adapter shows its row now.
	 */
	public boolean isVisible() {
		return adapter != null && findRow(adapter.view) != null;
	}

	/**
	 * The child of list that shows this item, or null.
	 */
	public View findRow(AdapterView<?> list) {
		if (list == null) {
			return null;
		}
		// Child i shows adapter position first + i, so an identity comparison with the item at
		// that position finds this item's row.
		int first = list.getFirstVisiblePosition();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getItemAtPosition(first + i) == this) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
