/*
 * Tab page that shows a tab strip above a PageContainer of child pages. Subclasses fill tabItems
 * and tabClasses before onViewCreated and override createPage to build the page for a tab.
 * Selecting a tab brings back an existing page of the class at that position, or pushes a new one;
 * the first selection comes from the "selected_tab" intent extra, matched against tab ids.
 */
package com.elmetia.core.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ViewFlipper;

import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTTabView;
import com.elmetia.widget.PageContainer;

import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class TabPage extends BasePage {

    /**
     * Indexed like tabItems: the class at position i is the page type for tab i, used to find an
     * existing page.
     */
    public List<Class> tabClasses;
    public List<PageTabs.TabItem> tabItems;
    /**
     * When true, every selection replaces the current page with a new one instead of reusing
     * pages.
     */
    public boolean skipContentSwitch;
    /**
     * Holds a tab id, not a position; a negative value skips the initial selection.
     */
    public int initialTabId = 0;
    private PageTabs tabAdapter;
    public KTTabView tabView;
    public PageContainer contentManager;

    public TabPage(Context context, Intent intent, HashMap<String, Object> extra) {
        super(context, intent, extra);
        if (intent != null) {
            initialTabId = intent.getIntExtra("selected_tab", 0);
        }
    }

    @Override
    public void configurePage(BasePage.PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.kt_tab;
    }

    @Override
    public void onViewCreated(Context activityContext, View view) {
        super.onViewCreated(activityContext, view);
        tabView = (KTTabView) view
                .findViewById(R.id.kt_tab);
        contentManager = new PageContainer(
                activityContext, (ViewFlipper) view.findViewById(R.id.kt_subcontroller));
        attachToContainer(contentManager);
        tabView.setAutoFit(true);
        // tabItems must already be set here; the adapter reads it directly.
        tabAdapter = new PageTabs(tabItems);
        tabView.setAdapter(tabAdapter);
        tabView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                PageTabs.TabItem selected = tabItems.get(position);
                // A new page replaces the current one when reuse is turned off or no class is
                // listed for this position.
                if (skipContentSwitch|| tabClasses == null
                        || tabClasses.size() <= position) {
                    contentManager.replacePage(getAppContext(), createPage(selected), null,
                            null);
                } else if (!contentManager.showExistingPage(getAppContext(),
                        tabClasses.get(position), null, null)) {
                    contentManager.pushPage(getAppContext(), createPage(selected), null,
                            null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        
        // Turns the id into a position. Example: tab ids 0 and 1 with initialTabId 1 select
        // position 1; id 5 matches nothing and falls back to position 0.
        if (initialTabId >= 0) {
            int i = 0;
            boolean found = false;
            for (PageTabs.TabItem ti : tabItems) {
                if (ti.id == initialTabId) {
                    found = true;
                    break;
                }
                i++;
            }
            // fall back to the first tab when the id is not found
            if (!found) {
                i = 0;
            }
            tabView.setSelection(i);
        }
        showContent();
    }

    /**
     * Base version returns null; subclasses supply the page for each tab.
     */
    public BasePage createPage(PageTabs.TabItem item) {
        return null;
    }

    @Override
    public void onDestroy(Context activityContext) {
        super.onDestroy(activityContext);
        // Pages are detached after super.onDestroy; tabView and tabClasses are cleared, so the
        // page is not meant to be used after this.
        detachFromContainer(contentManager);
        tabView = null;
        tabClasses = null;
    }

    /**
     * index is a position in tabItems; the tab view is refreshed only when the flag actually
     * changes.
     */
    public void setTabNewMessage(int index, boolean value) {
        PageTabs.TabItem item = tabItems.get(index);
        if (item.hasNewMessage != value) {
            item.hasNewMessage = value;
            this.tabView.updateItemView(index);
        }
    }
}
