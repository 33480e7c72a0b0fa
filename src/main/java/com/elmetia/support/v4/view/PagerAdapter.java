package com.elmetia.support.v4.view;

/**
 * Adapter of the SDK's ViewPager: the support library's PagerAdapter, under the name the pages
 * extend; it takes the View-based instantiateItem and destroyItem forms too.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
