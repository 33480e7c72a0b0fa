/*
 * Builds a scrollable landing screen whose sections come from an XML resource: parseLandingConfig
 * reads each item's key and enabled flag, and addSectionLayouts inflates the enabled sections in
 * config order. A first request for home data fills the public list fields, then updateSections
 * shows, hides and binds each section and starts a second request for growth players, which
 * finally shows the content. Sections are shown only when enabled in the config and non-empty.
 * landingItems must be parsed before any section check, so onViewCreated inflates the sections
 * before it starts loading. Notifications and the back key reload the data, and onDestroy nulls
 * the lists.
 */
package com.elmetia.hot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapCache;
import com.elmetia.adapter.CategoryCell;
import com.elmetia.adapter.CollectionsAdapter;
import com.elmetia.adapter.FeaturedTopicItem;
import com.elmetia.adapter.ItemGroup;
import com.elmetia.adapter.RecommendedTopicItem;
import com.elmetia.adapter.RisingTopicItem;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.BannerPagerAdapter;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.StatsTracker;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.request.RequestBuilder;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.CollectionItem;
import com.elmetia.model.GameConfig;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.Topic;
import com.elmetia.model.User;
import com.elmetia.network.request.RequestManager;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.friends2.InfluencersPage;
import com.elmetia.pagination.TopicHomePagination;
import com.elmetia.sdk.R;
import com.elmetia.social.action.RecommendedTopicsPage;
import com.elmetia.social.action.CollectionsController;
import com.elmetia.social.action.TopicPage;
import com.elmetia.social.action.CollectionsDetailController;
import com.elmetia.topic.TopicApi;
import android.support.v4.view.ViewPager;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTListViewInScrollView;
import com.elmetia.widget.PressFeedbackTouchListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@TargetApi(5)
public class HotPage extends BasePage implements ItemActionListener {

    /**
     * Each KEY_ constant matches the "key" attribute of one item in the landing config; any other
     * key is ignored when sections are inflated or checked.
     */
    private static final String KEY_FEATURED_TOPIC = "featuredTopic";
    private static final String KEY_CATEGORIES = "categories";
    private static final String KEY_RECOMMENDED_TOPIC = "recommendedTopic";
    private static final String KEY_COLLECTIONS = "collections";
    private static final String KEY_RISING_TOPIC = "risingTopic";

    private static final String KEY_INFLUENCERS = "topInfluencers";
    private static final String KEY_HIGHEST_GROWTH_PLAYER = "highestGrowthPlayer";

    /**
     * The lists below are filled by the network callbacks and read by the bind methods; onDestroy
     * sets them to null.
     */
    public ArrayList<Topic> featuredTopics = new ArrayList<Topic>();
    public ArrayList<GameConfig.Category> categories = new ArrayList<GameConfig.Category>();
    public ArrayList<Topic> recommendedTopics = new ArrayList<Topic>();
    public ArrayList<CollectionItem> collections = new ArrayList<CollectionItem>();
    public ArrayList<Topic> risingTopics = new ArrayList<Topic>();
    public ArrayList<JsonModel> topInfluencers = new ArrayList<JsonModel>();
    public ArrayList<JsonModel> highestGrowthPlayers = new ArrayList<JsonModel>();
    /**
     * Set from the home response before collections are bound; bindCollections uses it to add or
     * remove the "see all" footer.
     */
    public boolean hasMore = false;
    /**
     * Parsed config in document order; isSectionEnabled reads it, so it must be set before any
     * update runs.
     */
    public ArrayList<LandingItem> landingItems;
    /**
     * Kept so that a later bind can remove the same footer it added.
     */
    public View footerView;
    /**
     * Set on each growth-player bind so that a follow notification can remove the matching child
     * view.
     */
    public LinearLayout galleryLayout;

    /**
     * One config entry: a section key and whether that section is shown.
     */
    static class LandingItem {
        public String key;
        public boolean enabled;

        public LandingItem() {
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    public HotPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        // The root layout must contain the hot_page_layout container that addSectionLayouts
        // inflates sections into.
        options.layoutId = R.layout.lanvotec_hot_layout;
        options.name = "home";
    }

    @Override
    public String[] getEventNames() {
        return new String[]{"kt.createdreply",
                "kt.deletedreply",
                "kt.createdtopic",
                "kt.deletedtopic",
                "kt.newmsgstatus.changed",
                "kt.loginregister.finish",
                "kt.followedtopic"
        };
    }

    @Override
    public void onDestroy(Context context) {
        featuredTopics = null;
        categories = null;
        recommendedTopics = null;
        collections = null;
        risingTopics = null;
        topInfluencers = null;
        highestGrowthPlayers = null;
        hasMore = false;
        super.onDestroy(context);
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        // Switch 6 on leaves the title bar without a title; otherwise it shows the "what's hot"
        // string.
        if (GameConfig.isSwitchOn(6)) {
            params.title = null;
        } else {
            params.title = context.getString(R.string.kt_whats_hot);
        }
        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        /*
         * Inflate the sections enabled in the config file
         */
        addSectionLayouts();
        // Sections must exist before loading, because the request callbacks look them up by id and
        // check landingItems.
        showLoading();

        loadHotData(AppContext.getContext(), false);

        // The community-open event is logged only when the page was opened with the source "show".
        if ("show".equals(pageSource)) {
            Analytics.logEvent(AppContext.getContext(), "community_open", null);
        }
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    /**
     * Inflates one layout per enabled item, appending each to the container, so the config order
     * is the on-screen order. A duplicated enabled key inflates that section twice, and disabled
     * or unknown keys inflate nothing.
     */
    public void addSectionLayouts() {
        LinearLayout layout = (LinearLayout)((ViewGroup)getRootView()).findViewById(R.id.lanvotec_hot_page_layout);
        
        landingItems = parseLandingConfig();        
        LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
    
        for(LandingItem item : landingItems) {
            if (item.key.equals(KEY_FEATURED_TOPIC) && item.enabled) {
                inflater.inflate(R.layout.lanvotec_hot_featured_topic_layout, layout);
            } else if (item.key.equals(KEY_CATEGORIES) && item.enabled) {
                inflater.inflate(R.layout.lanvotec_hot_categories_layout, layout);
            } else if (item.key.equals(KEY_RECOMMENDED_TOPIC) && item.enabled) {
                inflater.inflate(R.layout.lanvotec_hot_recommended_topic_layout, layout);
            } else if (item.key.equals(KEY_COLLECTIONS) && item.enabled) {
                inflater.inflate(R.layout.lanvotec_hot_collections_layout, layout);
            } else if (item.key.equals(KEY_RISING_TOPIC) && item.enabled) {
                inflater.inflate(R.layout.lanvotec_hot_rising_topic_layout, layout);
            } else if (item.key.equals(KEY_INFLUENCERS) && item.enabled) {
                inflater.inflate(R.layout.lanvotec_hot_top_influencers_layout, layout);
            } else if (item.key.equals(KEY_HIGHEST_GROWTH_PLAYER) && item.enabled) {
                inflater.inflate(R.layout.lanvotec_hot_highest_growth_players_layout, layout);
            }
        } 
    }

    /**
     * Returns the flag of the first item with this key, so a duplicate key follows its first
     * entry; a key absent from the config counts as disabled.
     */
    public boolean isSectionEnabled(String key) {
        for(LandingItem item : landingItems) {
            if (item.key.equals(key))
                return item.enabled;
        } 

        return false;
    }

    /**
     * Walks every parser event up to END_DOCUMENT and makes a LandingItem for each "item" start
     * tag. On an XML or IO error the stack trace is printed and the items parsed so far are
     * returned.
     */
    public ArrayList<LandingItem> parseLandingConfig() {
        ArrayList<LandingItem> list = new ArrayList<HotPage.LandingItem>();

        XmlResourceParser parser = AppContext.getContext().getResources().getXml(R.xml.kt_landing_page_config);
        try {
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("item")) {
                        LandingItem item = new LandingItem();
                        // The key is read by attribute name, but the enabled flag is read by
                        // position.
                        item.setKey(parser.getAttributeValue(null, "key"));
                        // Attribute index 1 (the second attribute) must hold an integer: "1" or
                        // any larger value enables the section, "0" or a negative value disables
                        // it.
                        item.setEnabled(Integer.parseInt(parser.getAttributeValue(1)) > 0);
                        list.add(item);
                    }
                }
                // Advancing at the end of each pass visits every event once, including the start
                // tag of the root element.
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Builds a request for the home data, with the given retry setting and the default timeout,
     * and registers it with the page through addRequestTag. Its result arrives in the adapter from
     * createHotDataAdapter.
     */
    public void loadHotData(Context context, boolean retry) {
        RequestManager.RequestOptions options = RequestManager.RequestOptions.obtain();
        options.retryEnabled = retry;
        options.timeout = CoreDefaults.defaultTimeout;
        options.addFlag(2);
        addRequestTag(RequestBuilder.build(options, createHotDataAdapter()));
    }

    /**
     * Runs after each successful home load. For each of the six data sections, the layout is shown
     * and bound only if the section is enabled and its list is non-null and non-empty; otherwise
     * it is hidden. A layout that was never inflated is not found by id, so the null checks skip
     * it.
     */
    public void updateSections() {
        View contentView = getRootView();
        if (contentView != null) {
            if (isSectionEnabled(KEY_FEATURED_TOPIC) && null!=featuredTopics && featuredTopics.size() > 0) {
                View layout = contentView.findViewById(R.id.lanvotec_hot_featured_topic_layout);
                if (null != layout)
                    layout.setVisibility(View.VISIBLE);
                bindFeaturedTopics(featuredTopics);
            } else {
                View layout = contentView.findViewById(R.id.lanvotec_hot_featured_topic_layout);
                if (null != layout)
                    layout.setVisibility(View.GONE);
            }

            if (isSectionEnabled(KEY_RISING_TOPIC) && null!=risingTopics && risingTopics.size() > 0) {
                View layout = contentView.findViewById(R.id.lanvotec_hot_rising_topic_layout);
                if (null != layout)
                    layout.setVisibility(View.VISIBLE);
                bindRisingTopics(risingTopics);
            } else {
                View layout = contentView.findViewById(R.id.lanvotec_hot_rising_topic_layout);
                if (null != layout)
                    layout.setVisibility(View.GONE);
            }

            if (isSectionEnabled(KEY_CATEGORIES) && null!=categories && categories.size() > 0) {
                View layout = contentView.findViewById(R.id.lanvotec_hot_categories_layout);
                if (null != layout)
                    layout.setVisibility(View.VISIBLE);
                bindCategories(categories);
            } else {
                View layout = contentView.findViewById(R.id.lanvotec_hot_categories_layout);
                if (null != layout)
                    layout.setVisibility(View.GONE);
            }

            if (isSectionEnabled(KEY_RECOMMENDED_TOPIC) && null!=recommendedTopics && recommendedTopics.size() > 0) {
                View layout = contentView.findViewById(R.id.lanvotec_hot_recommended_topic_layout);
                if (null != layout)
                    layout.setVisibility(View.VISIBLE);
                bindRecommendedTopics(recommendedTopics);
            } else {
                View layout = contentView.findViewById(R.id.lanvotec_hot_recommended_topic_layout);
                if (null != layout)
                    layout.setVisibility(View.GONE);
            }

            if (isSectionEnabled(KEY_COLLECTIONS) && null!=collections && collections.size() > 0) {
                View layout = contentView.findViewById(R.id.lanvotec_hot_collections_layout);
                if (null != layout)
                    layout.setVisibility(View.VISIBLE);
                bindCollections(collections);
            } else {
                View layout = contentView.findViewById(R.id.lanvotec_hot_collections_layout);
                if (null != layout)
                    layout.setVisibility(View.GONE);
            }

            if (isSectionEnabled(KEY_INFLUENCERS) && null!=topInfluencers && topInfluencers.size() > 0) {
                View layout = contentView.findViewById(R.id.lanvotec_hot_top_influencers_layout);
                if (null != layout)
                    layout.setVisibility(View.VISIBLE);
                bindTopInfluencers(topInfluencers);
            } else {
                View layout = contentView.findViewById(R.id.lanvotec_hot_top_influencers_layout);
                if (null != layout)
                    layout.setVisibility(View.GONE);
            }

            // Growth players come from a separate request, so they are fetched again on every
            // section update, and updateHighestGrowthPlayers shows them later.
            loadHighestGrowthPlayers();
        }

    }

    /**
     * Callback for the home-data request. On success it replaces every section list with the
     * response data and rebuilds the sections. On failure it shows the error description and hides
     * the content.
     */
    public KTNetRequestAdapter createHotDataAdapter() {
        return new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest ntr, boolean success, Object successObj,
                                             Object failueObj) {
                // Results that arrive after the page is detached are dropped, so no view or list
                // is touched.
                if (!isDetached()) {
                    hideLoading();
                    if (success) {
                        // A null pagination object changes no list and no view, although the
                        // loading indicator is already hidden.
                        TopicHomePagination pagnation = (TopicHomePagination) successObj;
                        if (null != pagnation) {
                            if (null != featuredTopics) {
                                featuredTopics.clear();
                            }
                            // Keep at most ten featured topics
                            int count = 0;
                            for (Topic topic : pagnation.getFeaturedTopics()) {
                                featuredTopics.add(topic);
                                count++;
                                if(count > 9) break;
                            }
                            
                            if (null != risingTopics) {
                                risingTopics.clear();
                            }
                            risingTopics.addAll(pagnation.getPopularTopics());

                            if (null != categories) {
                                categories.clear();
                            }
                            categories.addAll(pagnation.getTopicCategories());

                            if (null != recommendedTopics) {
                                recommendedTopics.clear();
                            }
                            recommendedTopics.addAll(pagnation.getHighlightTopics());
                            //collections
                            if (null != collections) {
                                collections.clear();
                            }
                            // hasMore must be set before updateSections calls bindCollections,
                            // which reads it to decide on the footer.
                            hasMore = pagnation.isCollectionMore();
                            collections.addAll(pagnation.getCollections());

                            if (null != topInfluencers) {
                                topInfluencers.clear();
                            }
                            topInfluencers.addAll(pagnation.getInfluenceTops());

                            updateSections();
                        }
                    } else {
                        ToastUtil.showToast(((KTError)failueObj).description);
                        hideContent();
                    }
                }
            }

        };
    }

    /**
     * Shows and binds the growth-player section only when it is enabled and has players; otherwise
     * it hides the layout if it exists.
     */
    public void updateHighestGrowthPlayers() {
        View contentView = getRootView();
        if (contentView != null) {
            if (isSectionEnabled(KEY_HIGHEST_GROWTH_PLAYER) && null!=highestGrowthPlayers && highestGrowthPlayers.size() > 0) {
                View layout = contentView.findViewById(R.id.lanvotec_hot_highest_growth_players_layout);
                if (null != layout)
                    layout.setVisibility(View.VISIBLE);
                bindHighestGrowthPlayers(highestGrowthPlayers);
            } else {
                View layout = contentView.findViewById(R.id.lanvotec_hot_highest_growth_players_layout);
                if (null != layout)
                    layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests recommended users and replaces highestGrowthPlayers with them. Content is shown on
     * success even when the response is null, and hidden on failure. This callback, not the
     * home-data one, calls showContent.
     */
    public void loadHighestGrowthPlayers() {
        addRequestTag(TopicApi.getRecommendedUsers(null,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest ntr, boolean success, Object successObj,
                                                     Object failureObj) {
                        if (!isDetached()) {
                            hideLoading();
                            if (success) {
                                ListResponseSpec response = (ListResponseSpec) successObj;
                                // The old list is cleared before the null check, so a null
                                // response leaves the list empty and the section is not updated.
                                if (null != highestGrowthPlayers) {
                                    highestGrowthPlayers.clear();
                                }
                                if (null != response) {
                                    highestGrowthPlayers.addAll(response.getItems());
                                    updateHighestGrowthPlayers();
                                }
                                showContent();
                            } else {
                                hideContent();
                            }
                        }
                    }
                }));
    }

    /**
     * Reuses the pager's adapter when it has one, replacing its items and notifying it. Otherwise
     * it creates a BannerPagerAdapter for the first bind. A null pager is ignored.
     */
    static void bindPager(ViewPager pager, ArrayList items) {
        if (null != pager) {
            BannerPagerAdapter adapter = (BannerPagerAdapter) pager.getAdapter();
            if (null != adapter) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new BannerPagerAdapter(AppContext.getContext(), items);
                pager.setAdapter(adapter);
            }
        }
    }

    /**
     * Same reuse-or-create pattern for list-style views: an existing ItemAdapter found through
     * ItemAdapter.from is cleared, refilled and refreshed; otherwise a new one is attached.
     */
    static void bindAdapterView(AdapterView view, ArrayList items) {
        if (null != view) {
            ItemAdapter adapter = ItemAdapter.from(view);

            if (null != adapter) {
                adapter.clear();
                adapter.setItems(items);
                adapter.refresh();
            } else {
                adapter = new ItemAdapter(AppContext.getContext(), view, items);
                view.setAdapter(adapter);
            }
        }
    }

    /**
     * Wraps each topic in a FeaturedTopicItem, one per pager page, and sizes the pager before
     * binding it.
     */
    public void bindFeaturedTopics(ArrayList<Topic> topics) {
        getAppContext();

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        items.clear();
        int count = topics == null ? 0 : topics.size();
        for (int i = 0; i < count; ++i) {
            items.add(new FeaturedTopicItem(topics.get(i), this));
        }
        ViewPager pager = (ViewPager) getRootView().findViewById(R.id.lanvotec_hot_featured_topic_vp);

        if (null != pager) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, -1);
            // The layout params created above are replaced by the pager's own, so only the height
            // changes.
            params = pager.getLayoutParams();
            // The height is two fifths of the list width in integer math: a width of 1080 gives
            // 2160 / 5 = 432 pixels.
            params.height = (int)(LayoutMetrics.listRect.width() * 2 / 5);

            pager.setLayoutParams(params);
            bindPager(pager, items);

            int pagerItemCount = pager.getAdapter().getCount();
            if (pagerItemCount > 0) {
                // The first page shown moves with the visit count: on the third visit with 10
                // pages the pager opens at (3 - 1) % 10 = 2.
                pager.setCurrentItem((getVisitCount() - 1) % pagerItemCount);
            }
        }

    }

    /**
     * Binds category cells into the horizontal list. The click handler reads from the categories
     * list passed in, so the clicked index must still be valid in that list.
     */
    public void bindCategories(final ArrayList<GameConfig.Category> categories) {
        getAppContext();

        ArrayList<ListItem> items = new ArrayList<ListItem>();

        int count = categories == null ? 0 : categories.size();

        for (int i = 0; i < count; ++i) {
            items.add(new CategoryCell(categories.get(i), this));
        }

        HorizontalListView view = (HorizontalListView) getRootView().findViewById(
                R.id.lanvotec_hot_categories_lv);
        bindAdapterView(view, items);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                GameConfig.Category category = categories.get(index);

                ArrayList<String> statsArgs = new ArrayList<String>();
                String categoryId = String.valueOf(category.categoryId);
                statsArgs.add(categoryId);

                // A category click only records a "topics" stat with the category id and the
                // "hot_category" source; it opens no page.
                StatsTracker.track("topics", statsArgs, "hot_category");

            }
        });
    }

    /**
     * Pairs recommended-topic items two per pager page: 5 topics give groups of 2, 2 and 1. The
     * pager height and the start page are set before the "more" link is wired to the full list.
     */
    public void bindRecommendedTopics(ArrayList<Topic> topics) {
        Context context = getAppContext();

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        ArrayList<ItemGroup> itemGroups = new ArrayList<ItemGroup>();

        items.clear();
        int count = topics == null ? 0 : topics.size();
        for (int i = 0; i < count; ++i) {
            items.add(new RecommendedTopicItem(topics.get(i), this));
        }
        for (int i = 0; i < items.size(); i += 2) {
            ItemGroup groupItem = new ItemGroup(getAppContext().getResources()
                    .getDimensionPixelSize(R.dimen.kt_content_padding));

            // i is always below items.size() inside this loop, so the first child is always added;
            // only the second needs the bounds check.
            if (i < items.size())
                groupItem.addChild(items.get(i));

            if (i + 1 < items.size())
                groupItem.addChild(items.get(i + 1));
            itemGroups.add(groupItem);
        }
        ViewPager pager = (ViewPager)getRootView().findViewById(R.id.lanvotec_hot_recommended_topic_vp);

        if (null != pager) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, -1);
            Resources resources = context.getResources();

            params = pager.getLayoutParams();
            // Subtracts three paddings from the list width and halves the rest, scales by the
            // short/long image integers, and adds 30dp. The steps run left to right in integer
            // math. With width 1080, padding 30, and ratios of 3 and 4: (1080 - 90) / 2 = 495, 495
            // * 3 = 1485, 1485 / 4 = 371, plus 30dp.
            params.height = (LayoutMetrics.listRect.width() - resources.getDimensionPixelSize(R.dimen.lanvotec_layout_paddingLeft) * 3) / 2
                    * resources.getInteger(R.integer.kt_hot_image_short) / resources.getInteger(R.integer.kt_hot_image_long)
                    + SysUtils.dip2px(AppContext.getContext(), 30);
            pager.setLayoutParams(params);

            bindPager(pager, itemGroups);
            int pagerItemCount = pager.getAdapter().getCount();
            if (pagerItemCount > 0) {
                pager.setCurrentItem((getVisitCount() - 1) % pagerItemCount);
            }
            // Listeners from earlier binds are removed first, so repeated binds do not stack
            // page-change listeners.
            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                }

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
            // This view is looked up without a null check, so the recommended layout must contain
            // it. setOnClickListener replaces the previous handler on each bind.
            View moreView = getRootView().findViewById(R.id.lanvotec_hot_recommended_topic_more_layout);
            moreView.setOnTouchListener(new PressFeedbackTouchListener());
            moreView.setOnClickListener(new ClickListener() {

                @Override
                public void onSingleClick(View arg0) {
                    Intent intent = new Intent();
                    RecommendedTopicsPage recommendedTopicsPage = new RecommendedTopicsPage(getAppContext(),
                            intent, null);
                    pushPage(getAppContext(), recommendedTopicsPage);
                }
            });
        }

    }

    /**
     * Shows at most the first two collections as list rows. A "see all" footer opens the full
     * collections page while the response reports more.
     */
    public void bindCollections(ArrayList<CollectionItem> collectionItems) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        int itemSize = collectionItems == null ? 0 : collectionItems.size();
        if (itemSize > 2)
            itemSize = 2;
        for (int i = 0; i < itemSize; ++i) {
            items.add(new CollectionsAdapter(this, collectionItems.get(i)));
        }

        KTListViewInScrollView view = (KTListViewInScrollView) getRootView().findViewById(
                R.id.lanvotec_topic_listview);
        // Not focusable, so the embedded list does not take focus from the surrounding scroll
        // view.
        view.setFocusable(false);
        if (hasMore) {
            // The footer is added only when the list has none, so repeated binds with hasMore keep
            // one footer.
            if (view.getFooterViewsCount() == 0) {
                // getAppContext() must return an Activity here; any other context fails the cast.
                LayoutInflater myInflater = ((Activity) getAppContext()).getLayoutInflater();
                footerView = myInflater.inflate(R.layout.lanvotec_adapterview_footer_home, null);
                TextView footerTextView = ((TextView) footerView.findViewById(R.id.lanvotec_footerview_text));
                footerTextView.setText(AppContext.getContext().getString(R.string.kt_see_all));
                // On the first bind the footer is added before bindAdapterView sets the adapter;
                // older ListView versions accept footers only before an adapter is set.
                view.addFooterView(footerView);
                footerView.setOnTouchListener(new PressFeedbackTouchListener());
                footerView.setOnClickListener(new ClickListener() {

                    @Override
                    public void onSingleClick(View arg0) {
                        CollectionsController collectionsPage = new CollectionsController(getAppContext(), null, null);
                        pushPage(getAppContext(), collectionsPage);
                    }
                });
            }
        } else {
            if (view.getFooterViewsCount() > 0)
                view.removeFooterView(footerView);
        }

        bindAdapterView(view, items);
    }

    /**
     * Same pairing and sizing as the recommended section: rising topics, two per page, with the
     * same height formula and start page rule, but without a "more" link.
     */
    public void bindRisingTopics(ArrayList<Topic> risingTopics) {
        Context context = getAppContext();

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        ArrayList<ItemGroup> itemGroups = new ArrayList<ItemGroup>();

        items.clear();
        int count = risingTopics == null ? 0 : risingTopics.size();
        for (int i = 0; i < count; ++i) {
            items.add(new RisingTopicItem(risingTopics.get(i), this));
        }
        for (int i = 0; i < items.size(); i += 2) {
            ItemGroup groupItem = new ItemGroup(getAppContext().getResources()
                    .getDimensionPixelSize(R.dimen.kt_content_padding));

            if (i < items.size())
                groupItem.addChild(items.get(i));

            if (i + 1 < items.size())
                groupItem.addChild(items.get(i + 1));
            itemGroups.add(groupItem);
        }
        ViewPager pager = (ViewPager)getRootView().findViewById(R.id.lanvotec_hot_rising_topic_vp);

        if (null != pager) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, -1);
            Resources resources = context.getResources();

            params = pager.getLayoutParams();
            params.height = (LayoutMetrics.listRect.width() - resources.getDimensionPixelSize(R.dimen.lanvotec_layout_paddingLeft) * 3) / 2
                    * resources.getInteger(R.integer.kt_hot_image_short) / resources.getInteger(R.integer.kt_hot_image_long)
                    + SysUtils.dip2px(AppContext.getContext(), 30);
            pager.setLayoutParams(params);

            bindPager(pager, itemGroups);
            int pagerItemCount = pager.getAdapter().getCount();
            if (pagerItemCount > 0) {
                pager.setCurrentItem((getVisitCount() - 1) % pagerItemCount);
            }
            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                }

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        }
    }

    /**
     * Fills the influencer container with one row per user, reusing existing child views by
     * position and inflating rows only when there are too few. Rows beyond the current count are
     * removed afterwards. Each entry must be a User.
     */
    public void bindTopInfluencers(ArrayList<JsonModel> users) {
        LinearLayout influencesLL = (LinearLayout) getRootView().findViewById(
                R.id.kt_hot_top_influencers_ll);

        int count = users == null ? 0 : users.size();
        LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());

        for (int i = 0; i < count; i++) {
            final User user = (User) users.get(i);

            View listItem = null;
            if (i < influencesLL.getChildCount()) {
                listItem = influencesLL.getChildAt(i);
            } else {
                // With attachToRoot true, inflate returns the container itself. The container held
                // exactly i children before, so the new row is child i.
                ViewGroup group = (ViewGroup) inflater.inflate(R.layout.lanvotec_hot_item_top_influencer_layout,
                        influencesLL, true);
                listItem = group.getChildAt(i);
            }
            ImageView topicImg = (ImageView) listItem.findViewById(R.id.kt_item_avatar);
            TextView rankTv = (TextView) listItem.findViewById(R.id.kt_user_influence_rank);
            ImageView rankImg = (ImageView) listItem.findViewById(R.id.kt_user_influence_rank_img);
            TextView nickName = (TextView) listItem.findViewById(R.id.kt_item_nickname);
            TextView bioName = (TextView) listItem.findViewById(R.id.kt_user_bio);
            TextView influencePoint = (TextView) listItem.findViewById(R.id.kt_user_influence_point);
            TextView followers = (TextView) listItem.findViewById(R.id.kt_user_followers);

            listItem.setOnTouchListener(new PressFeedbackTouchListener());
            listItem.setOnClickListener(new ClickListener() {

                @Override
                public void onSingleClick(View arg0) {
                    PageUtils.openTopicModelFrom(HotPage.this, user, "hot_top_influencer_player");
                }
            });

            BitmapCacheManager.getInstance();
            BitmapCache avatarBitMapCache = BitmapCacheManager.getNormalCache();
            ImageLoader imageLoader = new ImageLoader(topicImg, avatarBitMapCache);
            imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
            PageUtils.loadAvatarSized(user.headUrl, imageLoader, topicImg, false,
                    CoreDefaults.avatarSize);

            // Ranks 1 to 3 show a rank icon and hide the text; any other rank, such as 7, hides
            // the icon and shows "7" on the plain rank background. The rank is cast to int before
            // the switch.
            switch ((int) user.influence.rank) {
                case 1:
                    rankImg.setVisibility(View.VISIBLE);
                    rankTv.setVisibility(View.GONE);
                    rankImg.setImageResource(R.drawable.kt_icon_rank_1);
                    break;
                case 2:
                    rankImg.setVisibility(View.VISIBLE);
                    rankTv.setVisibility(View.GONE);
                    rankImg.setImageResource(R.drawable.kt_icon_rank_2);
                    break;
                case 3:
                    rankImg.setVisibility(View.VISIBLE);
                    rankTv.setVisibility(View.GONE);
                    rankImg.setImageResource(R.drawable.kt_icon_rank_3);

                    break;
                default:
                    rankImg.setVisibility(View.GONE);
                    rankTv.setVisibility(View.VISIBLE);
                    rankTv.setText(user.influence.rank + "");
                    rankTv.setBackgroundResource(R.drawable.kt_influence_rank_remaining);
                    break;
            }
            nickName.setText(user.nickname);
            // The bio is wrapped in double quotes; a null description shows as "null" inside them.
            bioName.setText("\"" + user.description + "\"");

            influencePoint.setText(AppContext.getContext().getResources().getString(R.string.kt_influence_points)
                    + " " + ToastUtil.formatNumber(user.influence.score + "", 3));
            followers.setText(AppContext.getContext().getResources().getString(R.string.kt_followers) + " "
                    + DateUtils.formatCount(user.followerCount));
        }

        // Trims rows left over from a longer earlier list, removing from the end: with 5 rows and
        // 3 users, two removals leave 3.
        while (influencesLL.getChildCount() > count) {
            influencesLL.removeViewAt(influencesLL.getChildCount() - 1);
        }

        // Wired on every bind; setOnClickListener replaces the previous handler, so only one
        // InfluencersPage push is attached.
        View moreView = getRootView().findViewById(R.id.lanvotec_hot_top_influencers_more_layout);
        moreView.setOnTouchListener(new PressFeedbackTouchListener());
        moreView.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View arg0) {
                Intent intent = new Intent();
                InfluencersPage infulencerPage = new InfluencersPage(getAppContext(), intent, null);
                pushPage(getAppContext(), infulencerPage);
            }
        });
    }

    /**
     * The gallery layout is stored so that handleNotification can remove a player's view after a
     * follow.
     */
    public void bindHighestGrowthPlayers(ArrayList<JsonModel> users) {
        galleryLayout = ((LinearLayout) getRootView().findViewById(R.id.kt_gallery));
        PageUtils.bindGrowthPlayers(AppContext.getContext(), getRootView(), galleryLayout, this, users, "hot_highest_growth_player");
    }

    @Override
    public void handleNotification(Notification notification) {

        // A created or deleted topic or reply reloads the whole home data with retry on, which
        // rebinds every section.
        if (notification.matchesName("kt.deletedtopic") || notification.matchesName("kt.createdtopic")
                || notification.matchesName("kt.deletedreply") || notification.matchesName("kt.createdreply")) {
            loadHotData(getAppContext(), true);
        } else if (notification.matchesName("kt.loginregister.finish")) {
            // After login or registration only the growth players are fetched again.
            loadHighestGrowthPlayers();
        } else if (notification.matchesName("kt.followedtopic")) {
            ToastUtil.showToast(R.string.kt_follow_success);
            // The notification object must be a User.
            User user = (User) notification.obj;
            // The gallery children, when bound, are assumed to line up one-to-one with
            // highestGrowthPlayers, so the same index is removed from both. Only the first matching
            // user is removed.
            for (int i = 0; i < highestGrowthPlayers.size(); i++) {
                if (user.userId.equals(((User) highestGrowthPlayers.get(i)).userId)) {
                    highestGrowthPlayers.remove(i);
                    if (null != galleryLayout)
                        galleryLayout.removeViewAt(i);
                    break;
                }
            }

            // Once every suggested player has been followed and removed, a fresh list is
            // requested.
            if (highestGrowthPlayers.size() == 0)
                loadHighestGrowthPlayers();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return super.handleMessage(msg);
    }

    /**
     * Action ids 1001, 2001 and 4001 open a TopicPage. The item's class picks the pageSource
     * extra, which is null for any other item type. Id 5001 opens the collection detail page with
     * the source "home_page". Every other id is ignored. In both cases param is passed as "mode".
     */
    @Override
    public void onItemAction(ListItem item, int actionId, Object param) {

        // This local variable hides the inherited pageSource field read in onViewCreated; only the
        // intent extra is set here.
        String pageSource = null;
        Intent intent = new Intent();
        switch (actionId) {
            case 1001:
            case 2001:
            case 4001: {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("mode", param);
                if (item instanceof FeaturedTopicItem) {
                    pageSource = "hot_featured_topics";
                } else if (item instanceof RecommendedTopicItem) {
                    pageSource = "hot_recommended_topics";
                } else if (item instanceof RisingTopicItem) {
                    pageSource = "hot_rising_topics";
                }
                intent.putExtra("pageSource", pageSource);
                TopicPage topicPage = new TopicPage(getAppContext(), intent, data);
                pushPage(getAppContext(), topicPage);

            }

            break;

            case 5001:
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("mode", param);
                data.put("source", "home_page");
                CollectionsDetailController topicPickPage = new CollectionsDetailController(getAppContext(), null, data);
                pushPage(getAppContext(), topicPickPage);
                break;

            default:
                break;
        }
    }

    @Override
    public int[] getAdapterViewIds() {
        // Only the categories list is returned among this page's adapter views.
        return new int[]{R.id.lanvotec_hot_categories_lv};
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // After the base handling, the page reloads its home data with retry on and tells the
        // refresh view to refresh.
        loadHotData(getAppContext(), true);
        getRefreshView().refresh();
    }
}
