/*
 * Hosts the community screen as a tab container with an all-topics tab filtered by category, a
 * followed-topics tab and, when ConfigManager is enabled, a video tab, building each tab's page in
 * createPage. Tapping the first tab opens a popup menu of GameConfig topic categories. A choice
 * updates categoryId, rewrites the first tab's label and icon, and broadcasts
 * "kt.selectedcategory" so the category list page reloads. For a logged-in user, view creation
 * fetches the newest followed topic and compares it with a stored timestamp to light the follow
 * tab's indicator; createPage clears that indicator and records the timestamp when the tab is
 * built. The title bar button flips the shared topic list display mode and broadcasts the change.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LevelListDrawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTPreferences;
import com.elmetia.account.FollowingCache;
import com.elmetia.core.AppConfig;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.RuntimeSettings;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemModel;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageBuilder.PageParams.TitleBarButton;
import com.elmetia.core.page.PageTabs;
import com.elmetia.core.page.PageTabs.TabItem;
import com.elmetia.core.page.PopupMenuHelper.PopupMenuParams;
import com.elmetia.core.page.TabPage;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FeedItem;
import com.elmetia.model.GameConfig;
import com.elmetia.model.GameConfig.Category;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.Topic;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.PageContainer;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;
import com.elmetia.widget.menu.MenuStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * 
 * Community page, which is a tabbed list container
 * 
 */
public class CommunityTopicListPage extends TabPage {

    /**
     * Category filter for the first tab, where 0 means all categories; the constructor resets any
     * id that GameConfig cannot resolve back to 0.
     */
    public int              categoryId = 0;
    /**
     * True when the launching intent carried "tabview_position"; createPage uses it once to keep
     * the caller's pageSource for the first page it builds, then clears it.
     */
    public boolean          fromTabView;
    /**
     * Created on the first category change and emptied on every later change; it stays null until
     * then.
     */
    public Hashtable<String, String>         categoryCache;

    // for follow list indicator
    private boolean         followListEmpty;
    /**
     * Create time of the newest followed topic from the last fetch; createPage stores it as the
     * seen mark when the follow tab is opened.
     */
    private long            lastFollowTopicTime;

    public CommunityTopicListPage(Context context, Intent intent, HashMap<String, Object> args) {
        super(context, intent, args);

        if (intent != null) {
            pageSource = intent.getStringExtra("pageSource");
            fromTabView = intent.hasExtra("tabview_position");

            ArrayList<String> params = intent.getStringArrayListExtra("page-params");
            if (params != null && params.size() > 0) {
                if (!TextUtils.isEmpty(params.get(0))) {
                    // Only the first page param is read, and a non-numeric string makes parseInt
                    // throw NumberFormatException.
                    categoryId = Integer.parseInt(params.get(0));
                }
            }
        }
        // An id such as 42 with no matching category falls back to 0, so the tab and menu show the
        // all-topics state.
        if (categoryId != 0) {
            Category category = GameConfig.findTopicCategory(categoryId);
            if (category == null) {
                categoryId = 0;
            }
        }
        // Tab ids 0, 1 and 2 are the cases that createPage switches on.
        skipContentSwitch = true;
        tabClasses = new ArrayList<Class>(3);
        tabClasses.add(TopicCategoryListPage.class);
        tabClasses.add(FollowTabController.class);
        tabClasses.add(VideoListController.class);
        tabItems = new ArrayList<PageTabs.TabItem>(3);
        // Tab 0 shows the selected category's icon URL when a category resolves, otherwise the
        // default newest-topics drawable.
        TabItem item = new TabItem(0, context.getString(R.string.kt_all_topics), 0);
        item.showIndicator = true;

        Category category = GameConfig.findTopicCategory(categoryId);
        if (category != null) {
            item.iconUrl = category.iconUrl;
        }
        else {
            item.iconResId = R.drawable.kt_newest;
        }
        tabItems.add(item);

        item = new TabItem(1, context.getString(R.string.kt_follow), 0);
        tabItems.add(item);

        // The video tab item is added only when ConfigManager reports enabled, so tabItems holds
        // either two or three entries.
        if (ConfigManager.isEnabled()) {
            tabClasses.add(VideoListController.class);
            item = new TabItem(2, context.getString(R.string.kt_video), 0);
            tabItems.add(item);
        }
    }

    /**
     * Exposes the inherited content container to callers outside this tab page.
     */
    public PageContainer getContentContainer() {
        return this.contentManager;
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.integratedStatusBar = true;
        options.quickActionRes = -1;
    }

    @Override
    public View createTitleBar(Context context) {
        PageParams params = new PageParams();
        params.title = getAppContext().getResources().getString(R.string.kt_community);

        TitleBarButton btn = new TitleBarButton();
        btn.iconRes = R.drawable.kt_toogle_displaymode;
        // The button's drawable level is set from the current display mode, so the icon matches
        // the mode when first shown.
        btn.level = RuntimeSettings.topicListDisplayMode;
        btn.onClickListener = new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                View imageView = v.findViewById(R.id.kt_icon);
                LevelListDrawable drawable = (LevelListDrawable) ((ImageView) imageView).getDrawable();
                // A mode of 1 switches to 2 and any other value, including an unset one, switches
                // to 1, so repeated taps alternate 1, 2, 1.
                if (RuntimeSettings.topicListDisplayMode == 1) {
                    RuntimeSettings.topicListDisplayMode = 2;
                }
                else {
                    RuntimeSettings.topicListDisplayMode = 1;
                }
                drawable.setLevel(RuntimeSettings.topicListDisplayMode);
                // The mode lives globally in RuntimeSettings; the notification tells open lists it
                // changed, and TopicCategoryListPage reads the mode when it configures itself.
                NotificationCenter.enqueueNotification(new Notification("kt.topiclistdisplaymodechange"));
            }
        };
        params.addButton(btn);

        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        tabView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the first tab is handled here, and it opens the category menu.
                switch (position) {
                    case 0:
                        showCategoryMenu(view);
                        break;
                    default:
                        break;
                }
            }
        });
        showContent();
        // Shows the preselected category's name in the title text view; an id of 0 keeps the
        // default title.
        if (categoryId > 0) {
            for (Category category : GameConfig.topicCategories) {
                if (category.categoryId == categoryId) {
                    TextView titleTextView = (TextView) view.findViewById(R.id.lanvotec_topic_textview);
                    titleTextView.setText(category.categoryName);
                }
            }
        }

        if (LoginManager.isLoggedIn()) {
            // Only the first item of the response is used, to decide whether the follow tab needs
            // its indicator.
            TopicApi.getFollowedTopics(0, 1, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object flag) {
                    // The callback can arrive after the page is gone, so it returns before
                    // touching views or fields.
                    if (isDestroyed()) {
                        return;
                    }
                    hideLoading();
                    if (success) {
                        ListResponseSpec response = (ListResponseSpec) result;
                        if (response != null) {
                            ArrayList<JsonModel> list = response.getItems();

                            // An empty list marks the follow list empty, and createPage passes
                            // that as isShowRecommend unless FollowingCache has entries.
                            if (list != null && !list.isEmpty()) {
                                followListEmpty = false;
                                JsonModel object = list.get(0);
                                // Entries that are not FeedItems leave lastFollowTopicTime and the
                                // indicator unchanged; a FeedItem's item is cast to Topic.
                                if (object instanceof FeedItem){
                                	Topic topic = (Topic) ((FeedItem) object).item;
                                	lastFollowTopicTime = topic.createTime;
                                	SharedPreferences prefs = KTPreferences.getPreferences(context);
                                	long createTime = prefs.getLong("kt_last_follow_topic_createtime", 0);
                                	// Example: stored 1000 and newest topic 1500 lights tab 1;
                                	// after createPage writes 1500, the next check sees 1500 >
                                	// 1500 as false and the indicator stays off.
                                	if (lastFollowTopicTime > createTime) {
                                		// show tab indicator
                                		setTabNewMessage(1, true);
                                	}	
                                }
                            }
                            else {
                                followListEmpty = true;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public BasePage createPage(TabItem tab) {
        // Only the first page built after a launch from the tab view keeps the intent's
        // pageSource; every later page, and any page when the launch was not from the tab view,
        // reports "navigation".
        String pageSource = this.pageSource;
        if (this.fromTabView) {
            pageSource = this.pageSource;
        }
        else {
            pageSource = "navigation";
        }

        this.fromTabView = false;
        BasePage page = null;
        Intent intent = new Intent();
        intent.putExtra("pageSource", pageSource);
        switch (tab.id) {
            case 0:
                // The current categoryId is handed over, so the list reflects any menu choice made
                // before this tab's page is built.
                intent.putExtra("category_id", categoryId);
                page = new TopicCategoryListPage(AppContext.getContext(), intent, null);
                break;
            case 1: {
            	// Opening the follow tab saves lastFollowTopicTime as the seen mark that
            	// onViewCreated compares the next fetched topic against.
            	if (LoginManager.isLoggedIn()) {
            		// reset last tab message
                	setTabNewMessage(1, false);
                	
					SharedPreferences.Editor editor = KTPreferences.getEditor(AppContext.getContext());
					editor.putLong("kt_last_follow_topic_createtime", lastFollowTopicTime);
					editor.commit();
            		// check empty
                	if (FollowingCache.followings != null && !FollowingCache.followings.isEmpty()) {
                        followListEmpty = false;
                    }	
            		
            		intent.putExtra("isShowRecommend", followListEmpty);
            	}
                // When the user is logged out, the intent carries no isShowRecommend extra.
                page = new FollowTabController(getAppContext(), intent, null);
            }
                break;
            case 2:
                page = new VideoListController(getAppContext(), intent, null);
                break;

            default:
                break;
        }
        return page;
    }

    // create category menu for categoryId
    void showCategoryMenu(View v) {
        // Builds an All entry with id 0 and a drawable-resource tag, then one entry per GameConfig
        // category with its id and an icon URL tag; the icon binder below tells the two kinds
        // apart by tag type.
        Context context = this.getAppContext();
        MenuBuilder menuBuilder = new MenuBuilder(context);

        ArrayList<Category> categories = GameConfig.topicCategories;
        // create 'All' manually
        MenuItemImpl menuItem = new MenuItemImpl(context);
        // Id 0 doubles as the all-categories value, matching categoryId's default.
        menuItem.setItemId(0);
        menuItem.setTitle(R.string.kt_all_topics);
        menuItem.setTag(Integer.valueOf(R.drawable.kt_newest));
        menuBuilder.addItem(menuItem);

        int j = 1;
        for (Category category : categories) {
            menuItem = new MenuItemImpl(context);
            menuItem.setItemId(category.categoryId);
            menuItem.setTitle(category.categoryName);
            menuItem.setTag(category.iconUrl);

            menuBuilder.addItem(menuItem);

            if (category.categoryId == categoryId) {
            }
            j++;
        }

        PopupMenuParams params = new PopupMenuParams();
        // The popup is anchored to the title bar rather than to the tapped tab view.
        params.anchor = this.getTitleBar();
        params.menu = menuBuilder;
        params.callback = new MenuPopupWindow.MenuItemListener() {

            @Override
            public void onItemClick(MenuPopupWindow menu, MenuItem item) {
                // The selection flow updates categoryId, restyles tab 0 from the chosen entry,
                // then broadcasts the id so TopicCategoryListPage reloads.
                int itemId = item.getItemId();
                String label = (String) item.getTitle();
                Category category = GameConfig.findTopicCategory(itemId);

                changeCategory(itemId, label);

                // Tab 0's model is edited in place, and updateItemView(0) redraws it below.
                ItemModel itemModel = (ItemModel) tabView.getAdapter().getItem(0);
                itemModel.text = label;

                if (category == null) {
                    // case 0, when user selected All categories.
                    itemModel.iconResId = R.drawable.kt_newest;
                    itemModel.iconUrl = null;
                }
                else {
                    // Category entries show their URL icon, with iconResId set to -1 alongside it.
                    itemModel.iconResId = -1;
                    itemModel.iconUrl = category.iconUrl;
                }
                tabView.updateItemView(0);

                Notification notification = new Notification("kt.selectedcategory");
                // arg1 carries the chosen id; TopicCategoryListPage assigns it to its own
                // categoryId and refreshes, so 0 loads all topics.
                notification.arg1 = itemId;
                NotificationCenter.enqueueNotification(notification);

                // Reselects tab 0 so the filtered list is the one on screen.
                tabView.setSelection(0);
            }

            @Override
            public void onCancel(MenuPopupWindow menu) {
            }
        };

        MenuStyle menuStyle = new MenuStyle();
        // Resource icons and URL icons are both drawn at the large menu item size.
        menuStyle.iconSize = getAppContext().getResources().getDimensionPixelSize(R.dimen.kt_menuitem_size_large);
        menuStyle.iconBinder = new MenuStyle.IconBinder() {

            @Override
            public void bind(ImageView iv, MenuItem item) {
                MenuItemImpl menuItem = (MenuItemImpl) item;
                Object icon = menuItem.getTag();
                // Integer tags come only from the All entry and load a local drawable; String tags
                // are category icon URLs loaded through the thumbnail cache at a
                // CoreDefaults.thumbSize square.
                if (icon instanceof Integer) {
                    iv.setImageResource((Integer) icon);
                }
                else if (icon instanceof String) {
                	ImageLoader loader = new ImageLoader(iv, BitmapCacheManager.getThumbnailCache());
                    loader.load(ToastUtil.buildImageUrl((String) icon, CoreDefaults.thumbSize, CoreDefaults.thumbSize), iv, true);
                }
            }
        };

        params.style = menuStyle;
        this.showPopupMenu(params);
    }

    // change to new categoryId, and notify category paging page
    void changeCategory(int categoryId, String label) {
        // Once the page is destroyed, this skips both the id update and the cache reset.
        if (this.isDestroyed()) {
            return;
        }

        // Choosing the current category again changes nothing; a new id empties categoryCache,
        // creating it on first use.
        if (this.categoryId != categoryId) {
			this.categoryId = categoryId;
			if (categoryCache != null) {
				categoryCache.clear();
			} else {
				categoryCache = new Hashtable<String, String>();
			}
		}
    }

    @Override
    public boolean isTransparent() {
        return true;
    }
}
