/*
 * Shows a promotion unit's view as a list row, instead of a layout with a holder. `createView`
 * asks the unit for a view built from the optional params, and logs an impression at most once
 * every 3 seconds per item. When there is no unit or no view, it returns an empty `View`, so the
 * list never gets null.
 */
package com.elmetia.adapter;

import android.view.View;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.promotion.KTPromoteUnit;

import java.util.HashMap;

public class PromotedListItem extends ListItem {

    /**
     * Time in milliseconds of the last logged impression. It starts at 0, so the first shown view
     * always logs.
     */
    public long lastImpressionTime;
    /**
     * Created lazily by `putParam` and passed to the unit on every `createView`, so params must be
     * added before the view is created.
     */
    public HashMap params;

    public PromotedListItem(ItemActionListener itemListener, KTPromoteUnit promoteUnit){
        setActionListener(itemListener);
        data = promoteUnit;
    }

    public KTPromoteUnit getPromoteUnit(){
        return (KTPromoteUnit)data;
    }

    public void putParam(String key, Object value){
        if(params == null){
            params = new HashMap();
        }
        params.put(key, value);
    }

    @Override
    public View createView(View convertView){
        KTPromoteUnit promoteUnit = (KTPromoteUnit)data;
        View view = null;
        if(promoteUnit != null) {
            view = promoteUnit.getView(AppContext.getContext(), params);
            if(view != null){
                view.setVisibility(View.VISIBLE);
                long currentTime = System.currentTimeMillis();
                // Suppose the first log happens at time T. A redraw at T+2000 is not logged, while
                // one at T+3500 logs and moves the mark to T+3500.
                if(currentTime - lastImpressionTime > 3 * 1000) {
                    promoteUnit.logImpressed();
                    lastImpressionTime = currentTime;
                }
            }
        }

        if(view == null) {
            // An empty placeholder, so the list still gets a view when the unit or its view is
            // missing.
            view = new View(AppContext.getContext());
        }

        return view;
    }

    @Override
    public boolean isViewHolder(Object view) {
        return false;
    }
}
