/*
 * Shows the views an Adapter produces as one horizontally scrolling row and tracks a single
 * selected index among them. rebuildItems creates a horizontal LinearLayout inside the scroll view
 * on first use, refills it from the adapter, and wires each child's click to select(position,
 * true). select asks the optional SelectionInterceptor first. It then stores the index, pushes the
 * selected flag to the children through updateSelectedStates, and notifies the selected listener.
 * Tapping the tab that is already selected, or any tab while events are ignored, reaches only the
 * click listener. With autoFit on, onMeasure gives every tab an equal share of the width.
 */
package com.elmetia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

@TargetApi(3)
public class KTTabView extends HorizontalScrollView
{
	/** 在选择事件发生前进行拦截，判断是否可以进行选择 */
	public interface SelectionInterceptor
	{
		public boolean canSelect(int position);
		void onSelectionRejected();
	}
	
	public LinearLayout container;
	
	public Adapter adapter;
	public AdapterView.OnItemClickListener itemClickListener;
	
	public AdapterView.OnItemSelectedListener itemSelectedListener;
	
	/**
	 * -1 means no tab is selected, so any non-negative position passed to select counts as a
	 * change.
	 */
	public int selection = -1;
	public SelectionInterceptor selectionInterceptor;
    /**
     * While true, select never changes the selection, but taps still reach itemClickListener.
     */
    public boolean ignoreSelectionEvent;
    
    public boolean autoFit;

	public KTTabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}
	
	/**
	 * Setting an adapter rebuilds every tab view at once; passing null empties the row but keeps
	 * the container.
	 */
	public void setAdapter(Adapter adapter)
	{
	    this.adapter = adapter;
	    rebuildItems();
	}
	
	public Adapter getAdapter()
	{
	    return adapter;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener l)
	{
	    this.itemClickListener = l;
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l)
	{
	    this.itemSelectedListener = l;
	}


    public void setOnIsAvailableListener(SelectionInterceptor listener)
    {
        this.selectionInterceptor = listener;
    }

	/**
	 * Programmatic selection goes through the same interceptor and selected listener as a tap, but
	 * never fires the click listener.
	 */
	public void setSelection(int position)
	{
		select(position, false);
	}
	
	public int getSelection()
	{
		return selection;
	}
	
	/**
	 * Takes effect on the next measure pass; it does not request a layout itself.
	 */
	public void setAutoFit(boolean autoFit)
	{
	    this.autoFit = autoFit;
	}
	
	public void select(int position, boolean click)
	{
		// A repeated selection is reported only as a click. For example, tapping tab 2 while
		// selection is already 2 calls onItemClick and leaves the selected state untouched.
		if (ignoreSelectionEvent || this.selection == position)
		{
			if (click)
			{
				if (this.itemClickListener != null)
				{
					// Both listeners receive null for the AdapterView, and the id they get is the
					// child view's id, not the adapter's item id.
					View child = container.getChildAt(position);
					this.itemClickListener.onItemClick(null, child, position, child.getId());
				}
			}
			
			return;
		}
		
        // When the interceptor refuses, selection and view states stay as they were and only
        // onSelectionRejected runs.
        if (selectionInterceptor != null)
        {
            if (selectionInterceptor.canSelect(position))
            {
                // update selection
                selection = position;
                // States are refreshed before the listener runs, so the listener sees the new
                // selection both on screen and through getSelection.
                updateSelectedStates();
                if (this.itemSelectedListener != null)
                {
                    View child = container.getChildAt(position);
                    this.itemSelectedListener.onItemSelected(null, child, position, child.getId());
                }
            }
            else
            {
                selectionInterceptor.onSelectionRejected();
            }
        }           
        else 
        {
            // update selection
            selection = position;
            updateSelectedStates();
            if (this.itemSelectedListener != null)
            {
                View child = container.getChildAt(position);
                this.itemSelectedListener.onItemSelected(null, child, position, child.getId());
            }
        }
	}
	
	/**
	 * Sets the flag on the child at index selection and clears it on all others, also setting it
	 * directly on each child of a ViewGroup tab; an out-of-range selection such as -1 clears every
	 * tab.
	 */
	public void updateSelectedStates()
	{
		if (container != null)
		{
			int count = container.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View child = container.getChildAt(i);
				boolean selected = false;
				if (i == selection)
				{
					selected = true;
				}
				child.setSelected(selected);
				if (child instanceof ViewGroup)
				{
					ViewGroup vg = (ViewGroup)child;
					int ccnt = vg.getChildCount();
					for (int k = 0; k < ccnt; k++)
					{
						vg.getChildAt(k).setSelected(selected);
					}
				}
			}
		}	
	}
	
	public void rebuildItems()
	{
        Context ctx = getContext();
        if (adapter != null)
		{    
		    // Created once and reused on later rebuilds, so it stays the scroll view's single
		    // child.
		    if (container == null)
		    {
		        container = new LinearLayout(ctx);
		        container.setOrientation(LinearLayout.HORIZONTAL);
		        this.addView(container);
		    }
		    
		    // Each rebuild discards the old views and asks the adapter for fresh ones with a null
		    // convertView. The selection index is kept but not reapplied to the new views until
		    // updateSelectedStates runs.
		    container.removeAllViews();
		    int count = adapter.getCount();
		    for (int k = 0; k < count; k++)
		    {
		        View view = adapter.getView(k, null, container);
		        // Captured per iteration so each click listener selects its own index.
		        final int position = k;
		        view.setOnClickListener(new OnClickListener() 
		        {
					@Override
					public void onClick(View v) 
					{
						select(position, true);
					}
				});
		        container.addView(view);
		    }
		}
        else if (container != null)
        {
             container.removeAllViews();
        }
		requestLayout();
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (this.container != null && autoFit)
		{
			// 自动填满整个tabview
			int count = container.getChildCount();
			if (count > 0)
			{
				// Splits the measured width evenly with integer division, e.g. 320 px over 3 tabs
				// gives 106 px each and 2 px unused. The view is measured again so the new widths
				// take effect in this pass.
				int w = this.getMeasuredWidth() / count;
				for (int k = 0; k < count; k++)
				{
					container.getChildAt(k).getLayoutParams().width = w;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
	
	/**
	 * Hands the existing child to the adapter as convertView and ignores the returned view, so
	 * only an adapter that updates convertView in place changes what is shown.
	 */
	public void updateItemView(int position)
	{
	    Adapter adapter = getAdapter();
	    if (adapter != null && container != null && container.getChildCount() > position)
	    {
	        adapter.getView(position, container.getChildAt(position), container);                
	    }
	}
	
	/**
	 * Returns null when there is no container yet or when position is at or beyond the child
	 * count.
	 */
	public View getItemView(int position)
	{
	    if (container != null && container.getChildCount() > position)
	    {
	        return container.getChildAt(position);
	    }
	    return null;
	}
	
	public void setIgnoreSelectionEvent(boolean ignore)
	{
	    this.ignoreSelectionEvent = ignore;
	}
}
