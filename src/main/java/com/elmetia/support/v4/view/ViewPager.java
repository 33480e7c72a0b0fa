package com.elmetia.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The SDK's pager: the support library's ViewPager (support-core-ui), under the name the layouts
 * and pages use. Its OnPageChangeListener is the support library's.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
