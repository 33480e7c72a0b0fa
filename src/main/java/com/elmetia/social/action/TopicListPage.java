/*
 * Shows a paged list of topics and keeps the visible rows in step with events raised elsewhere in
 * the app. onViewCreated installs an empty adapter, shows the loading state and calls onReload,
 * which asks the subclass's requestTopics for one page. The page then goes to showTopics, which
 * fetches per-topic status summaries for the Topic entries and applies them to those Topic
 * objects. buildItems and appendItems then turn the models into rows in topicItems, the list that
 * the ItemAdapter also holds, and loadPromotions inserts promoted units into that same list.
 * handleNotification patches or removes single rows when a notification arrives, and onItemAction
 * sends row actions on to other pages or to TopicActions.
 */
package com.elmetia.social.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.HttpCache;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.SysUtils;
import com.elmetia.adapter.PromotedListItem;
import com.elmetia.adapter.TopicAdapter;
import com.elmetia.adapter.TopicSummaryAdapter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.RuntimeSettings;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PopupMenuHelper.PopupMenuParams;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FeedItem;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.PermissionManager;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.model.Topic.TopicStatus;
import com.elmetia.network.request.RequestManager.RequestOptions;
import com.elmetia.open.KTError;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.promotion.view.PromoteItemStyle;
import com.elmetia.sdk.R;
import com.elmetia.publish.DraftHelper;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.PromoteDialogs;
import com.elmetia.support.ToastUtil;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Abstract base for topic list pages. Subclasses supply the real fetch by overriding
 * requestTopics, and may override onRequestComplete to see each finished list request.
 */
public abstract class TopicListPage extends PagedListPanel implements ItemActionListener {
    
    /**
     * Backing list for the rows, shared by reference with the ItemAdapter created for the first
     * page. It is replaced on a first page, appended to on later pages, and receives promoted
     * units in place. It stays null until the first page is appended.
     */
    public ArrayList<ListItem> topicItems;
    /**
     * Running total of response.getCount() across loaded pages. It is reset to 0 when a topic is
     * created or deleted and on back press.
     */
    public int loadedCount;
    /**
     * When non-null, this works as a join for two loads: the loading indicator is hidden only once
     * the table holds two keys, and then the table is cleared and set to null. This class only
     * ever puts the key "topicList", so the size of 2 must be reached by another entry.
     */
    public Hashtable<String, String> pendingLoads;
    /**
     * Category passed to requestTopics. It comes from the "category_id" intent extra, and stays 0
     * when the extra is absent or the intent is null.
     */
    public int categoryId;

    public TopicListPage(Context context, Intent intent, HashMap<String, Object> options) {
        super(context, intent, options);
        if (intent != null) {
            categoryId = intent.getIntExtra("category_id", 0);
        }
    }

    @Override
    public void configurePage(PageOptions config) {
        super.configurePage(config);
        config.quickActionRes = R.drawable.lanvotec_topic_button_bg;
        config.layoutId = R.layout.lanvotec_topic_layout;
        config.priority = 1;
        // An embedded page is configured as non-transparent; a standalone page is configured as
        // transparent.
        config.transparent = !config.embedded;
    }

    /**
     * Names this page subscribes to. Of these, kt.scrollup, kt.scrolldown and kt.toptopicchange
     * have no branch in this class's handleNotification, so only the superclass handler acts on
     * them.
     */
    @Override
    public String[] getEventNames() {
        String[] s = {"kt.deletedtopic", "kt.createdtopic", "kt.createdreply", "kt.deletedreply", "kt.scrollup", "kt.scrolldown", "kt.favoritedtopic", "kt.unfavoritedtopic", "kt.likedtopic",
                "kt.unlikedtopic", "kt.reportedtopic", "kt.reportedreply", "kt.toptopicchange", "kt.locktopicchange", "kt.highlighttopicchange", "kt.unhighlighttopicchange", "kt.loginregister.finish"};
        return s;
    }
    
    @Override
    public View createView(Context context) {
        View view = super.createView(context);
        listView = (ListView) view.findViewById(R.id.lanvotec_topic_listview);
        // Adding a header view makes ListView positions one greater than the matching indexes in
        // topicItems.
        listView.addHeaderView(new ViewStub(context));
        return view;
    }
    
    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // The adapter is installed before onReload, so the list already has an adapter with no
        // items while the first page is loading.
        bindListView(listView);
        setupAdapter(view);
        showLoading();
        onReload();
    }
    
    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        // After login or registration, the Topic models already shown are run through showTopics
        // again so their statuses are refetched. A null response skips onDataLoaded, and index 0
        // is passed through to appendItems. Only Topic data is kept here, so promoted rows are
        // rebuilt only through the loadPromotions call that appendItems makes.
        if ("kt.loginregister.finish".equals(notification.name)) {
            if (topicItems != null && !topicItems.isEmpty()) {
                ArrayList<JsonModel> items = new ArrayList<JsonModel>();
                for (ListItem item : topicItems) {
                    if (item.getData() instanceof Topic) {
                        items.add((JsonModel) item.getData());
                    }
                }
                if (!items.isEmpty()) {
                    showTopics(null, items, 0, true);
                }
            }
            
        } else if (notification.matchesName("kt.createdreply")) {
            // The notification carries a TopicReplyPagination. Summaries are fetched for that
            // single topic id, and the matching row is patched only when the first returned status
            // has the same id.
            final TopicReplyPagination page = (TopicReplyPagination) notification.obj;
            
            RequestOptions options = RequestOptions.obtain();
            options.retryEnabled = true;
            TopicApi.getTopicSummaries(page.topicId, options, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
                    hideLoading();
                    if (success) {
                        ListResponseSpec response = (ListResponseSpec) data;
                        if (response != null) {
                            ArrayList<JsonModel> statuses = response.getItems();
                            // The numeric topicId is turned into a string by concatenation so it
                            // can be compared with page.topicId using equals.
                            String topicId = "" + ((TopicStatus) (statuses.get(0))).topicId;
                            if (page.topicId.equals(topicId)) {
                                // The row is looked up by topic id through
                                // PageUtils.findVisibleItem. When that returns null, nothing is
                                // patched.
                                ListItem item =  PageUtils.findVisibleItem(listView, String.valueOf(page.topicId));
                                if(item != null){
                                    ((TopicStatus) (statuses.get(0))).applyTo((Topic) item.getData());
                                    item.refreshView(listView);
                                }
                            }
                        }
                    }
                }
            });
            
        } else if (notification.matchesName("kt.deletedtopic") || notification.matchesName("kt.createdtopic")) {
            
            // Creating or deleting a topic changes which topics are in the list, so the rows are
            // not patched in place. Instead the counter restarts from zero, a refresh is flagged
            // as pending and the load state is reset.
            loadedCount = 0;
            
            setRefreshPending(true);
            
            resetLoadState();
            
        } else if (notification.matchesName("kt.deletedreply")) {
            Reply reply = (Reply) notification.obj;
            ListItem item = PageUtils.findVisibleItem(listView, String.valueOf(reply.topicId));
            if (item != null) {
                // The row's own handleEvent decides what event code 3 does with the reply id. The
                // reported-reply branch below sends the same code.
                item.handleEvent(3, 0, Long.valueOf(reply.replyId));
                item.refreshView(listView);
            }
        } else if (notification.matchesName("kt.unfavoritedtopic") || notification.matchesName("kt.favoritedtopic")) {
            Topic topic = (Topic) notification.obj;
            ListItem item = PageUtils.findVisibleItem(listView, String.valueOf(topic.topicId));
            if (item != null) {
                // Favorite and unfavorite both send event code 2 with no payload; the row itself
                // decides how to toggle.
                item.handleEvent(2, 0, null);
                item.refreshView(listView);
            }
        } else if (notification.matchesName("kt.likedtopic") || notification.matchesName("kt.unlikedtopic")) {
            Topic topic = (Topic) notification.obj;
            ListItem item = PageUtils.findVisibleItem(listView, String.valueOf(topic.topicId));
            if (item != null) {
                // Like and unlike both send event code 1 with no payload.
                item.handleEvent(1, 0, null);
                item.refreshView(listView);
            }
        } else if (notification.matchesName("kt.reportedtopic")) {
            Topic topic = (Topic) notification.obj;
            // Unlike the other branches, this one looks the row up with topic.getId() rather than
            // String.valueOf(topicId).
            ListItem item = PageUtils.findVisibleItem(listView, topic.getId());
            if (item != null) {
                final ItemAdapter adapter = ItemAdapter.from(listView);
                // The reported row is taken out of the adapter. The cached response for the topic
                // list URL is invalidated even when no visible row matched.
                adapter.removeItem(item);
                adapter.refresh();
            }
            HttpCache.invalidate(TopicApi.getTopicListUrl());
        } else if (notification.matchesName("kt.reportedreply")) {
            Reply reply = (Reply) notification.obj;
            ListItem item = PageUtils.findVisibleItem(listView, String.valueOf(reply.topicId));
            if (item != null) {
                item.handleEvent(3, 0, Long.valueOf(reply.replyId));
                item.refreshView(listView);
            }
        } else if (notification.matchesName("kt.locktopicchange")) {
            Topic topic = (Topic) notification.obj;
            ListItem item = PageUtils.findVisibleItem(listView, String.valueOf(topic.topicId));
            if (item != null) {
                ((Topic) item.getData()).locked = topic.locked;
                item.refreshView(listView);
            }
        } else if (notification.matchesName("kt.highlighttopicchange") || notification.matchesName("kt.unhighlighttopicchange")) {
            Topic topic = (Topic) notification.obj;
            ListItem item = PageUtils.findVisibleItem(listView, String.valueOf(topic.topicId));
            if (item != null) {
                ((Topic) item.getData()).highlighted = topic.highlighted;
                item.refreshView(listView);
            }
        }
    }
    
    @Override
    public void onItemAction(ListItem item, int action, Object model) {
        // Dispatches on the action code sent by the row. Codes with no case fall through to
        // default and are ignored.
        switch (action) {
            case 0:
                PageUtils.openTopicModel(this, model);
                break;
            case 1:
                Intent indent = new Intent();
                indent.putExtra("from_topic_list", true);
                indent.putExtra("pageSource", getPageConfig().name);
                HashMap<String, Object> topicPageOption = new HashMap<String, Object>();
                // The clicked model is handed to the new TopicPage under the option key "mode".
                topicPageOption.put("mode", model);
                TopicPage tpage = new TopicPage(getAppContext(), indent, topicPageOption);
                pushPage(getAppContext(), tpage);
                break;
            case 50:
                // For action 50 the model is the image's String, which is passed to the preview.
                TopicActions.openImagePreview((String) model, listView, this, true);
                break;
                
            case 4:
                // Actions 4 to 7 hand the Topic to TopicActions with this page as the listener.
                TopicActions.likeTopic(getAppContext(), (Topic) model, this);
                break;
            case 5:
                TopicActions.unlikeTopic(getAppContext(), (Topic) model, this);
                break;
            case 6:
                TopicActions.favoriteTopic(getAppContext(), (Topic) model, this);
                break;
            case 7:
                TopicActions.unfavoriteTopic(getAppContext(), (Topic) model, this);
                break;
            case 3:
                Intent cIntent = new Intent();
                cIntent.putExtra("pageSource", getPageConfig().name);
                // The reply editor opens only when requireLogin returns true. For a locked topic,
                // break leaves the switch after the toast, so no page is pushed.
                if (PageUtils.requireLogin(this, cIntent)) {
                    if (((Topic) model).locked) {
                        ToastUtil.showToast(R.string.kt_tip_reply_locked);
                        break;
                    }
                    // The page subscribes to kt.createdreply before pushing the publish page, so
                    // the reply-created notification reaches handleNotification and the row's
                    // summary is refreshed.
                    NotificationCenter.addObserver(this, "kt.createdreply");
                    Context context = getAppContext();
                    HashMap<String, Object> options = new HashMap<String, Object>();
                    options.put("draft", DraftHelper.createTopicDraft(getAppContext(), (Topic) model));
                    
                    PublishPage cpage = new PublishPage(context, cIntent, options);
                    pushPage(context, cpage);
                }
                
                break;
            case 10:
                // The popup is anchored to the kt_item_menu view inside the row's view.
                final View anchor = PageUtils.findViewForItem(listView, item).findViewById(R.id.kt_item_menu);
                
                PopupMenuParams options = new PopupMenuParams();
                options.anchor = anchor;
                options.gravity = Gravity.TOP | Gravity.RIGHT;
                options.menu = new MenuBuilder(getAppContext());
                ((Activity) getAppContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, options.menu);
                final Topic topic = (Topic) model;
                // The delete entry is kept only when the current user created the topic.
                if (!topic.creator.isSelf()) {
                    options.menu.removeItem(R.id.kt_menu_delete);
                }
                
                // The manage entry is removed when nobody is logged in or PermissionManager.role
                // is 0.
                if (LoginManager.getLoginUser() == null
                        || PermissionManager.role == 0) {
                    options.menu.removeItem(R.id.kt_menu_manage);
                }
                
                options.callback = new MenuPopupWindow.MenuItemListener() {
                    
                    @Override
                    public void onItemClick(MenuPopupWindow menu, MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.kt_menu_report) {
                            TopicActions.reportTopic(getAppContext(), topic, TopicListPage.this);
                        } else if (id == R.id.kt_menu_delete) {
                            TopicActions.deleteTopic(getAppContext(), topic, TopicListPage.this);
                        } else if (id == R.id.kt_menu_manage) {
                            HashMap<String, Object> options = new HashMap<String, Object>();
                            options.put("model", topic);
                            // The manage page receives the topic under "model" and the fixed type
                            // 1.
                            options.put("type", 1);
                            
                            Intent intent = new Intent();
                            intent.putExtra("pageSource", getPageConfig().name);
                            TopicManagePage mPage = new TopicManagePage(getAppContext(), intent, options);
                            pushPage(getAppContext(), mPage);
                            
                        }
                    }
                    
                    @Override
                    public void onCancel(MenuPopupWindow menu) {
                    }
                };
                
                showPopupMenu(options);
                break;
                
            default:
                
                break;
        }
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] { R.id.lanvotec_topic_listview };
    }
    
    /**
     * Returns two string resource ids for the superclass, in the order no-more-topics then
     * no-topic-yet.
     */
    @Override
    public int[] getFooterCounts() {
        int[] ids = {R.string.kt_no_more_topic, R.string.kt_no_topic_yet };
        return ids;
    }
    
    /**
     * Changes the layoutCode of the shared "ad_topic_list" position to match the display mode: 1
     * gives "banner", 2 gives "card", and any other mode leaves it as it was. When the code
     * changes, for example from "card" to "banner" after a switch to mode 1, the position is
     * deactivated. Returns null when no such position exists.
     */
    public KTPromotePosition getTopicPromotePosition() {
        KTPromotePosition position = KTPromoteManager.positionById("ad_topic_list");
        if (position != null) {
            String oldCode = position.configuration.layoutCode;
            switch (RuntimeSettings.topicListDisplayMode) {
                case 1:
                    position.configuration.layoutCode = "banner";
                    break;
                case 2:
                    position.configuration.layoutCode = "card";
                    break;
                default:
                    break;
            }
            
            String newCode = position.configuration.layoutCode;
            if (!newCode.equals(oldCode)) {
                position.onDeactivated();
            }
        }
        return position;
    }
    
    public void loadPromotions(int index, int returned) {
        Resources r = AppContext.getContext().getResources();
        // Unit width is the list width minus six card margins, converted from pixels to dp with
        // px2dip. For example, a 1080 px list with a 12 px margin gives 1080 − 72 = 1008 px before
        // conversion.
        int width = LayoutMetrics.listRect.width() - r.getDimensionPixelSize(R.dimen.kt_card_hmargin) * 6;
        width = SysUtils.px2dip(AppContext.getContext(), width);
        final KTPromotePosition position = getTopicPromotePosition();
        PromoteDialogs.loadPositionUnits(position, index, returned, width, new KTPromotePosition.BatchLoadListener() {
            
            @Override
            public void onBatchLoadFinish(final KTPromotePosition.PageLoadInfo pageLoadInfo) {
                // Units are inserted only when the batch has data and the page is still alive. The
                // list and adapter are then changed through runOnUiThread, whatever thread the
                // listener runs on.
                if (pageLoadInfo.hasData() && !isDestroyed()) {
                    final Activity activity = (Activity) AppContext.getContext();
                    activity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Units are inserted straight into topicItems, the same list the
                            // adapter holds, so notifyDataSetChanged is enough to show them.
                            position.insertUnitsToList(topicItems, pageLoadInfo, new KTPromotePosition.UnitUIProvider() {
                                
                                @Override
                                public Class unitClass() {
                                    return com.elmetia.adapter.PromotedListItem.class;
                                }
                                
                                @Override
                                public Object unitUIItem(KTPromoteUnit unit) {
                                    // Mode 1 marks the promoted row with the banner style and
                                    // every other mode with the card style. A null unit yields
                                    // null.
                                    PromotedListItem promotedTopic2ListItem = null;
                                    if (unit != null) {
                                        promotedTopic2ListItem = new PromotedListItem(null, unit);
                                        if (RuntimeSettings.topicListDisplayMode == 1) {
                                            promotedTopic2ListItem.putParam(PromoteItemStyle.BANNER_STYLE, Boolean.valueOf(true));
                                        } else {
                                            promotedTopic2ListItem.putParam(PromoteItemStyle.CARD_STYLE, Boolean.valueOf(true));
                                        }
                                    }
                                    return promotedTopic2ListItem;
                                }
                            });
                            ItemAdapter adapter = ItemAdapter.from(listView);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            
        });
        
    }
    
    /**
     * Unwraps FeedItem entries and keeps only Topic models, choosing the summary row when
     * the topic list display mode is 1 and the full row otherwise. Null input gives an empty list.
     */
    public ArrayList<ListItem> buildItems(ArrayList<JsonModel> spec) {
        int count = spec == null ? 0 : spec.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < count; i++) {
            Object item = spec.get(i);
            if (item instanceof FeedItem) {
                item = ((FeedItem) spec.get(i)).item;
            }
            if (item instanceof Topic) {
                if(RuntimeSettings.topicListDisplayMode == 1){
                    items.add(new TopicSummaryAdapter(this, (Topic) item));
                } else {
                    items.add(new TopicAdapter(this, (Topic) item));
                }
            }
        }
        return items;
    }
    
    /**
     * On a first page the new rows become topicItems and a fresh adapter is built over that list.
     * On later pages each row is pointed at the existing adapter and appended to topicItems. When
     * listView is null no rows change, but promotions are still requested for the page index and
     * the number of rows just built.
     */
    public void appendItems(ArrayList<ListItem> items, int index) {
        ItemAdapter adapter = null;
        
        if (listView != null) {
            if (isFirstPage(index)) {/* refresh the list view */
                topicItems = items;
                adapter = new ItemAdapter(getAppContext(), listView, topicItems);
                listView.setAdapter(adapter);
            } else {
                adapter = ItemAdapter.from(listView);
                int count = (items == null ? 0 : items.size());
                for (int i = 0; i < count; i++) {
                    ListItem item = items.get(i);
                    item.setAdapter(adapter);
                    topicItems.add(item);
                }
                
                adapter.refresh();
            }
        }
        loadPromotions(index, items.size());
        if (adapter != null)
            adapter.refresh();
    }
    
    @Override
    public void onDestroy(Context activity) {
        // The promote position is deactivated before super.onDestroy runs.
        KTPromotePosition position = getTopicPromotePosition();
        if (position != null)
            position.onDeactivated();
        super.onDestroy(activity);
    }

    /**
     * When the page holds no Topic, the rows are appended at once. Otherwise one summary request
     * is made for all topic ids, the returned statuses are applied to the Topic objects
     * themselves, and only then are the rows built. A non-null response is reported through
     * onDataLoaded; on the summary path this happens after the request ends, with failure passed
     * as the error flag.
     */
    public void showTopics(final ListResponseSpec response, final ArrayList<JsonModel> items, final int index, final boolean retry) {
        int count = (items == null ? 0 : items.size());
        
        /* Check if need to fill the status. */
        boolean fillStatus = false;
        // This scan only decides whether any entry, once unwrapped from a FeedItem, is a Topic; it
        // stops at the first one found.
        for (int i = 0; i < count; i++) {
            Object item = (items.get(i));
            if (item instanceof FeedItem) {
                item = ((FeedItem) items.get(i)).item;
            }
            if (item instanceof Topic) {
                fillStatus = true;
                break;
            }
        }
        
        if (!fillStatus) {
            if (response != null) {
                onDataLoaded(response, false, 20);
            }
            appendItems(buildItems(items), index);
            showContent();
            return;
        }
        
        // Builds the id list for the summary request. Topics 12, 40 and 7 give "12,40,7" once the
        // trailing comma is cut. The string is never empty here, because fillStatus guaranteed at
        // least one Topic.
        String topicIds = "";
        for (int i = 0; i < count; i++) {
            Object item = (items.get(i));
            if (item instanceof FeedItem) {
                item = ((FeedItem) items.get(i)).item;
            }
            if (item instanceof Topic) {
                topicIds += ((Topic) item).topicId + ",";
            }
        }
        if (topicIds.length() > 0)
            topicIds = topicIds.substring(0, topicIds.length() - 1);
        
        RequestOptions options = RequestOptions.obtain();
        // Whether the summary request retries follows the retry flag of the list request that
        // produced the page.
        options.retryEnabled = retry;
        int request;
        request = TopicApi.getTopicSummaries(topicIds, options, new KTNetRequestAdapter() {
            
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object obj,
                    Object error) {
                hideLoading();
                if (success) {
                    ListResponseSpec arrays = (ListResponseSpec) obj;
                    if (arrays != null) {
                        ArrayList<JsonModel> statuses = arrays.getItems();
                        for (int i = 0; i < count; i++) {
                            Object item = (items.get(i));
                            if (item instanceof FeedItem) {
                                item = ((FeedItem) items.get(i)).item;
                            }
                            // Each Topic is matched to its status by a linear search on topicId.
                            // Topics with no matching status are left as they were and are still
                            // shown.
                            if (item instanceof Topic) {
                                Topic topic = (Topic) item;
                                int statusCount = statuses == null ? 0 : statuses.size();
                                for (int si = 0; si < statusCount; si++) {
                                    if (topic.topicId == ((TopicStatus) (statuses.get(si))).topicId) {
                                        ((TopicStatus) (statuses.get(si))).applyTo(topic);
                                        break;
                                    }
                                }
                            }
                        }
                        // A successful call with a null body appends nothing, but still shows the
                        // content.
                        appendItems(buildItems(items), index);
                    }
                    showContent();
                } else {
                    ToastUtil.showToast(((KTError) error).description);
                    // On failure the error's description is shown, the content is hidden and no
                    // rows are appended.
                    hideContent();
                }
                if (response != null) {
                    onDataLoaded(response, !success, 20);
                }
            }
        });
        addRequestTag(request);
    }

    @Override
    public boolean isTransparent() {
        // Transparency is reported as the embedded flag.
        return getPageConfig().embedded;
    }
    
    public void setupAdapter(View view) {
        Activity activity = (Activity) getAppContext();
        // The placeholder adapter starts with a null item list. The first page later replaces it
        // with an adapter over topicItems.
        final ItemAdapter adapter = new ItemAdapter(activity, listView, null);
        listView.setAdapter(adapter);
    }

    @Override
    public void onReload() {
        // The request offset comes from the load state. listCount, the current page, is what later
        // reaches appendItems and decides between replacing and appending rows.
        int index = loadHelper.getPageState().getOffset();
        int max = getRows();
        int listCount = getCurrentPage();
        
        // The "more" analytics event is logged only when the load is past the start and rows are
        // already shown.
        if (index > 0 && topicItems != null && !topicItems.isEmpty()) {
            Analytics.logEvent(getAppContext(), "elmetia_community_topic_more", null);
        }
        
        RequestOptions o = RequestOptions.obtain();
        // The list request is retried only when a refresh flag was pending; consumeRefreshFlag
        // supplies that value.
        o.retryEnabled = consumeRefreshFlag();
        int request;

        request = requestTopics(categoryId, index, max, o, new KTNetRequestAdapter() {
            
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object obj, Object error) {
                
                // The pull-to-refresh indicator is completed before the destroyed check, so it
                // stops even when the page has gone.
                getRefreshView().onRefreshComplete();
                
                if (isDestroyed())
                    return;
                
                if (pendingLoads != null) {
                    pendingLoads.put("topicList", "topicList");
                    if (pendingLoads.size() == 2) {
                        hideLoading();
                        pendingLoads.clear();
                        pendingLoads = null;
                    }
                } else {
                    hideLoading();
                }
                
                if (success) {
                    ListResponseSpec response = (ListResponseSpec) obj;
                    if (response != null) {
                        ArrayList<JsonModel> items = response.getItems();
                        int size = response.getCount();
                        // getCount() is added to the total, not items.size(), so the total follows
                        // what the server reports.
                        loadedCount += size;
                        
                        boolean retry = true;
                        // Retry defaults to true unless the request is a KTNetRequest, in which
                        // case its own retry flag is used. That value is passed on to the summary
                        // request.
                        if (request instanceof KTNetRequest) {
                            retry = ((KTNetRequest) request).isRetryEnabled();
                        }
                        
                        showTopics(response, items, listCount, retry);
                    }
                } else {
                    ToastUtil.showToast(((KTError) error).description);
                }
                
                // The subclass hook runs for both success and failure, but not once the page is
                // destroyed.
                onRequestComplete(request, success, obj, error);
            }
        });
        addRequestTag(request);
    }
    
    /**
     * The base version issues no request and returns 0. Subclasses override it to start the list
     * request for the category, offset and row count, and the value they return is what onReload
     * passes to addRequestTag.
     */
    public int requestTopics(int categoryId, int index, int size, RequestOptions options, KTNetRequestAdapter callback) {
        return 0;
    }
    
    /**
     * Empty hook that onReload calls after each list request on a live page.
     */
    public void onRequestComplete(KTNetRequest request, boolean success, Object obj,
            Object error) {
    	
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the superclass handles back, the counter and load state are reset and the keyboard
        // is hidden.
        loadedCount = 0;
        resetLoadState();
        DisplayUtil.hideKeyboard(getRootView());
    }
    @Override
    public void onQuickActionClick() {
        super.onQuickActionClick();
        // The quick action button opens drafts through TopicActions.
        TopicActions.openDraft(getAppContext(), this);
    }
}
