/*
 * Builds one horizontal row out of several child list items, so a list can show them side by side
 * as a single entry. Children are added with addChild before the first inflateView. On that call
 * each child inflates its own view, and the view is moved into a new LinearLayout, with invisible
 * spacers between children when spacing is positive. When a recycled view is passed in, it is
 * returned as it is. release tears down every child and the list itself.
 */
package com.elmetia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;

import java.util.ArrayList;

/**
 * 项目组
 */
public class ItemGroup extends ListItem {
    public ItemGroup(int spacing) {
        this.spacing = spacing;

        // The null is cast to ItemActionListener to pick that overload of setActionListener, so
        // the group has no action listener of its own.
        setActionListener((ItemActionListener)null);
    }

    public void addChild(ListItem item) {
        children.add(item);
    }

    @Override
    public Object createViewHolder(View view) {
        // No holder is built because inflateView is overridden and assembles the row directly.
        return null;
    }

    @Override
    public View inflateView(View convertView, boolean fromScroll) {
        View view = convertView;
        if (view == null) {
            view = new LinearLayout(AppContext.getContext());
            ((LinearLayout)view).setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < children.size(); i++) {
                ListItem listItem = children.get(i);

                convertView = listItem.inflateView(null, false);

                // A view can have only one parent, so if the child's view is already attached,
                // that parent is emptied before the view is added here.
                ViewGroup parent = (ViewGroup)convertView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }

                // Spacers go only between children: three children with spacing 8 give child, 8 px
                // gap, child, 8 px gap, child.
                if (i > 0 && spacing > 0) {

                    // fill a blank space
                    View spacingView = new View(AppContext.getContext());
                    spacingView.setVisibility(View.INVISIBLE);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(spacing, 1);
                    spacingView.setLayoutParams(params);
                    ((LinearLayout)view).addView(spacingView);
                }
                ((LinearLayout)view).addView(convertView);
            }
        } else {
            if (convertView != null) {
                int i = 0;
                ViewGroup group = (ViewGroup)view;
                for (ListItem listItem : children) {
                    group.getChildAt(i);
                    i++;
                }
            }
        }

        return view;
    }
    
    @Override
    public void release() {
    	for (ListItem listItem : children) {
            listItem.release();
        }
    	children.clear();
    	
    	// After release the list is null, so addChild or a fresh inflate on this group will throw
    	// a NullPointerException.
    	children = null;
    	super.release();
    }

    public ArrayList<ListItem> children = new ArrayList<ListItem>();
    public int spacing;
}
