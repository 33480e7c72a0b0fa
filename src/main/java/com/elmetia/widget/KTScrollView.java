package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that keeps its scroll position when a child gains focus.
 */
public class KTScrollView extends ScrollView {
	
	public KTScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	@Override
    public void requestChildFocus(View child, View focused)
	{
        // Base scroll view tries to scroll the child into view whenever it got
        // focus.
        // We don't want to do it here, so the scroll position is put back once the focus is taken.
        int scrollY = getScrollY();
        super.requestChildFocus(child, focused);
        scrollTo(getScrollX(), scrollY);
    }
}
