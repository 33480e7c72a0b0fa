/*
 * One tab button: it inflates its indicator view when constructed, and a click on an unselected
 * tab asks its TabManager to select it. The selected state is kept on the view. The PageLifecycle
 * listener is resumed on select, paused on deselect, started with an event through notifyEvent,
 * and cancelled on release.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.sdk.R;

public class TabItem {
    public int iconRes;

    public View view;

    boolean selected;
    
    public int id;
    
    TabManager manager;
    
    public PageLifecycle listener;

    public TabItem(int icon, PageLifecycle l) {
        iconRes = icon;
        listener = l;
        createView();
    }
    
    public void notifyEvent(String event) {
        if (listener != null) {
            listener.start(event);
        }
    }

    View createView() {
        if (view == null) {
            // AppContext's context must be an Activity, since the inflater is taken from it.
            LayoutInflater inflater = ((Activity) AppContext.getContext()).getLayoutInflater();
            view = inflater.inflate(R.layout.lanvotec_tabindicator, null);
            if (iconRes != 0) {
                ((ImageView) view.findViewById(R.id.kt_icon)).setImageResource(iconRes);
            }
            
            view.setOnClickListener(new ClickListener() {

                @Override
                public void onSingleClick(View v) {
                    // A click on the selected tab, or on a tab with no manager yet, does nothing;
                    // addTab sets the manager.
                    if (v == view && !isSelected() && manager != null) {
                        manager.selectTab(TabItem.this, null, "navigation");
                    }
                }
                
            });
            
        }
        return view;
    }
    
    public void setNewMessageVisible(boolean visible) {
        this.selected = visible;
        if (view != null) {
            view.findViewById(R.id.kt_newmsg).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    View getView() {
        return view;
    }
    
    public ImageView getIconView() {
        if (view != null) {
            return (ImageView) view.findViewById(R.id.kt_icon);
        }
        return null;
    }
    
    /**
     * After release the view and listener are gone, so isSelected must not be called again.
     */
    public void release() {
        if (view != null) {
            view.setOnClickListener(null);
            view = null;
        }
        if (listener != null) {
            listener.cancel();
            listener = null;
        }
        manager = null;
    }
    
    void setSelected(boolean selected) {
        // onSelectedShown fires only on a change from unselected to selected, or when there is no
        // view, and runs before the view flag is set.
        if (selected && (view == null || !view.isSelected())) {
            onSelectedShown();
        }
        if (view != null) {
            view.setSelected(selected);
        }
        if (listener != null) {
            if (selected) {
                listener.resume();
            } else {
                listener.pause();
            }
        }
    }
    
    /**
     * Called when the tab becomes selected while it was not selected before.
     */
    public void onSelectedShown() {
        
    }
    
    public boolean isSelected() {
        return view.isSelected();
    }

    public void setId(int id) {
        this.id = id;
        if (view != null) {
            view.setId(id);
        }
    }
    
    public int getId() {
        return this.id;
    }
    
}
