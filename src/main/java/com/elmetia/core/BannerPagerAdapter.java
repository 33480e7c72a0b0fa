/*
 * Adapts a list of ListItem to a ViewPager. Each time the pager asks for a page it creates a fresh
 * row view, and it removes that view when the page is destroyed.
 */
package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.view.PagerAdapter;

import java.util.ArrayList;

/**
 * A pager whose pages are list items (ListItem): each page is the item's row view. Used by the
 * hot page's banners and by the emoji panel's pages.
 */
public class BannerPagerAdapter extends PagerAdapter {

	private final Context context;
	private ArrayList<ListItem> items;

	public BannerPagerAdapter(Context context, ArrayList<ListItem> items) {
		this.context = context;
		// Null becomes an empty list, so getCount and instantiateItem need no null checks; a given
		// list is kept by reference, not copied.
		this.items = items != null ? items : new ArrayList<ListItem>();
	}

	/**
	 * Shows these items instead; call notifyDataSetChanged after.
	 */
	public void setItems(ArrayList<ListItem> items) {
		this.items = items != null ? items : new ArrayList<ListItem>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// No view is recycled; every instantiation inflates a new one.
		View view = items.get(position).inflateView(null, false);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key is the view itself, as returned by instantiateItem.
		return view == object;
	}

	/**
	 * Every page is made again after notifyDataSetChanged, so new items show at once.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
