/*
 * Flow layout of selectable text items that starts a new row when the next item no longer fits the
 * width. setData inflates one TextView per name and sends clicks, with that name, to
 * itemClickListener, while setSelectIndex moves the selected state. onMeasure and onLayout apply
 * the same wrapping rule: the first sizes the view, and the second rebuilds rows and rowHeights
 * and places the children row by row. Each child takes its measured size plus its margins plus
 * itemSpacing on both axes.
 */
package com.elmetia.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.page.ClickListener;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class KTLineWrapLayout extends ViewGroup {

    public List<List<View>> rows = new ArrayList<List<View>>();
    public List<Integer>    rowHeights = new ArrayList<Integer>();
    public int              selectedIndex = 0;
    public int              itemSpacing = 10;
    public List<TextView>   itemViews = new ArrayList<TextView>();

    public OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.itemClickListener = onItemClickListener;
    }

    public KTLineWrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ArrayList<String> nameList){
        // The context must be an Activity, otherwise this cast throws.
        Activity activity = (Activity)getContext();
        for(int index = 0;index < nameList.size();index ++){
            TextView itemView = (TextView)activity.getLayoutInflater().inflate(R.layout.kt_topic_category_textview, null);
            itemViews.add(itemView);
            // Only an index set before this call starts out selected; later changes go through
            // setSelectIndex.
            itemView.setSelected(selectedIndex == index);
            itemView.setText(nameList.get(index));
            final String itemName = nameList.get(index);
            itemView.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    itemClickListener.onItemClick(v,itemName);
                }
            });
            // Items are appended, so calling setData again adds to the existing items instead of
            // replacing them.
            addView(itemView);
        }
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Children added without params get MarginLayoutParams here, and the casts in onMeasure
        // and onLayout depend on that.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int lineW = 0, lineH = 0, selfH = 0, selfW = 0, childW = 0;
        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            View childView = getChildAt(i);
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
            MarginLayoutParams mg = (MarginLayoutParams) childView
                    .getLayoutParams();
            childW = childView.getMeasuredWidth() + itemSpacing + mg.leftMargin + mg.rightMargin;
            int childH = childView.getMeasuredHeight()  + itemSpacing + mg.topMargin
                    + mg.bottomMargin;

            // Example: with width 300 and children 100 wide, spacing 10 and no margins, childW is
            // 110. Two children fit in 220, and the third would make 330, so it starts a new line.
            if (lineW + childW <= width) {
                lineW += childW;
                lineH = Math.max(lineH, childH);
            } else {
                // Closing a line records its width and adds its height before this child opens the
                // next line.
                selfW = Math.max(lineW, selfW);
                selfH += lineH;
                lineW = childW;
                lineH = childH;
            }
        }
        selfW = Math.max(selfW, lineW);
        // Adds the last line, which is still open because the loop never closes it.
        selfH = Math.max(selfH + lineH, lineH);

        // An EXACTLY spec keeps the given size; any other mode reports the wrapped content size.
        setMeasuredDimension(
                wMode == MeasureSpec.EXACTLY ? width : selfW,
                hMode == MeasureSpec.EXACTLY ? height : selfH
        );
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        rows.clear();
        rowHeights.clear();

        int width = getWidth();


        int lineW = 0, lineH = 0;
        List<View> tempView = new ArrayList<View>();
        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            View childView = getChildAt(i);
            MarginLayoutParams mg = (MarginLayoutParams) childView
                    .getLayoutParams();
            int childW = childView.getMeasuredWidth();
            int childH = childView.getMeasuredHeight() ;

            // Width is added before the test, so the else branch restarts lineW from this child's
            // full slot alone.
            lineW += childW + itemSpacing + mg.leftMargin + mg.rightMargin;
            if (lineW <= width) {
                lineH = Math.max(lineH, childH  + itemSpacing + mg.topMargin
                        + mg.bottomMargin);
                tempView.add(childView);
            } else {
                rowHeights.add(lineH);
                rows.add(tempView);
                lineW = childW;
                lineH = childH  + itemSpacing + mg.topMargin + mg.bottomMargin;
                tempView = new ArrayList<View>();
                tempView.add(childView);
                lineW += itemSpacing + mg.leftMargin + mg.rightMargin;
            }
        }
        // The final row is only pushed here, after the loop.
        rowHeights.add(lineH);
        rows.add(tempView);

        int left = 0, top = 0, row = rows.size();
        for (int i = 0; i < row; i++) {
            List<View> views = rows.get(i);
            int rowh = rowHeights.get(i);

            for (int j = 0; j < views.size(); j++) {
                View view = views.get(j);
                MarginLayoutParams mg = (MarginLayoutParams) view
                        .getLayoutParams();
                // Each child sits at the running left plus its left margin and the spacing, and at
                // the row's top plus its top margin and the spacing.
                int cLeft = left + mg.leftMargin + itemSpacing;
                int cTop = top + mg.topMargin + itemSpacing;
                int cRight = cLeft + view.getMeasuredWidth();
                int cBottom = cTop + view.getMeasuredHeight() ;
                view.layout(cLeft, cTop, cRight, cBottom);
                left += view.getMeasuredWidth() + mg.rightMargin + mg.leftMargin + itemSpacing;
            }
            left = 0;
            // Rows stack by the tallest slot recorded for each row.
            top += rowh;
        }
    }

    public void setSelectIndex(int index){
        selectedIndex = index;
        // An index outside the list leaves no item selected.
        for(int i = 0;i < itemViews.size();i++){
            itemViews.get(i).setSelected(i == index);
        }
    }

    public interface OnItemClickListener{
        public void onItemClick(View v,String categoryName);
    }
}
