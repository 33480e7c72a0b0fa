/*
 * Holds an ordered list of TabItems, adds their views to a container, and keeps selection
 * consistent. selectTab sets every tab's state in one pass, so the others are paused and the
 * chosen one is resumed. Adding, selecting and deselecting are synchronized on the manager.
 */
package com.elmetia.core.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.page.BasePage;

import java.util.ArrayList;

public class TabManager {
    public ViewGroup container;

    public ArrayList<TabItem> tabs = new ArrayList<TabItem>();

    public void setContainer(ViewGroup c) {
        this.container = c;
    }

    /**
     * Null and duplicate tabs are ignored; each view gets weight 1 in LinearLayout params, so tabs
     * share the container's width equally when it is a LinearLayout.
     */
    public synchronized void addTab(TabItem tab) {
        if ((tab != null) && !tabs.contains(tab)) {
            tab.manager = this;
            tabs.add(tab);
            if (container != null) {
                View v = tab.getView();
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                              ViewGroup.LayoutParams.MATCH_PARENT, 1));
                container.addView(v);
            }
        }
    }
    
    public synchronized void deselectAll() {
        if (tabs != null && !tabs.isEmpty()) {
            for (TabItem item: tabs) {
                item.setSelected(false);
            }
        }
    }

    public synchronized void selectTab(TabItem t, BasePage from, String event) {
        for (TabItem item : tabs) {
            item.setSelected(t == item);
        }
        // The listener's start event fires only when from is null, as in a click coming from the
        // tab itself.
        if (from == null) {
            t.notifyEvent(event);
        }
    }
    
    public synchronized void selectTabById(int id, BasePage from, String event) {
        TabItem t = findTabById(id);
        if (t != null) {
            selectTab(t, from, event);
        }
    }
    
    /**
     * Releases each tab, which cancels its listener, before emptying the list.
     */
    public void clear() {
        for (TabItem tab : tabs) {
            tab.release();
        }
        tabs.clear();
    }
    
    public TabItem findTabById(int id) {
        if (tabs != null) {
            for (TabItem tab : tabs) {
                if (tab.getId() == id) {
                    return tab;
                }
            }
        }
        return null;
    }
}
