/*
 * Shows an influence ranking page. A header sums up one user's influence rank, points, growth and
 * topic count, and below it sits a list of ranking entries fetched from the server. The
 * constructor picks the user and the mode from the page data and the intent. onViewCreated and
 * onReload both call loadRank, whose callback passes the items to showRankList; that method builds
 * the header and the list and then calls bindHeader to fill the header from userInfo. intentType
 * sets the page name and whether the header shows the score block or the points block, and
 * isMyProfile controls the growth rate and the link to the full influencers page.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.adapter.InfluencePointAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.CoreApi;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.friends2.InfluencersPage;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Announcement;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.PressFeedbackTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

public class InfluencePointsController extends PagedListPanel implements
        ItemActionListener, Observer {

    /**
     * User whose influence is shown. It comes from the "mode" entry of the page data, falls back
     * to the logged-in user, and is cleared in onDestroy.
     */
    public User userInfo;
    /**
     * A new header is inflated on every showRankList call and added to the list above the entries.
     */
    public View headerView;
    /**
     * True only when the intent carries is_myprofile set to true; a null intent gives false.
     */
    public boolean isMyProfile;
    /**
     * Display mode from the intent_type extra. 0 selects the points variant and is also the value
     * when the extra is absent or the intent is null; any other value selects the score variant.
     */
    public int intentType;

    public InfluencePointsController(Context context, Intent intent, HashMap<String, Object> viewData) {

        super(context, intent, viewData);

        if (viewData != null) {
            userInfo = (User) viewData.get("mode");
        }

        // Falls back to the logged-in user when the page data is null or has no "mode" entry.
        if (userInfo == null) {
            userInfo = LoginManager.getLoginUser();
        }

        isMyProfile = intent != null && intent.getBooleanExtra("is_myprofile", false);

        if (intent != null) {
            intentType = intent.getIntExtra("intent_type", 0);
        }
    }

    @Override
    public void configurePage(BasePage.PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_about_influence_point_layout;
        // Both modes use the same layout; only the page name differs.
        if (0 == intentType) {
            options.name = "about_influence_point";
        } else {
            options.name = "about_influence";
        }

        options.transparent = true;
    }

    @Override
    public String[] getEventNames() {
        return null;
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        // The loading indicator stays up until the request callback hides it.
        if (view != null) {
            showLoading();
            loadRank();
        }
    }

    @Override
    public View createTitleBar(Context context) {

        PageBuilder.PageParams options = new PageBuilder.PageParams();
        options.showBack = true;
        options.title = context.getString(R.string.kt_influence_rank);
        return PageBuilder.createTitleBar(getAppContext(), this, options);
    }

    public void loadRank() {
        // The request is registered with the panel through addRequestTag. The callback checks
        // isDestroyed first, so a reply that arrives after the page has closed does not touch any
        // views.
        addRequestTag(CoreApi.getInfluenceItems(new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest netRequest, boolean success, Object successObj,
                    Object failureObj) {
                if (isDestroyed()) {
                    return;
                }

                hideLoading();

                // On success the content is shown even when the response is null, but then no
                // header or list is built. On failure the content is hidden.
                if (success) {
                    ListResponseSpec ret = (ListResponseSpec) successObj;
                    ArrayList<JsonModel> items = new ArrayList<JsonModel>();
                    if (null != ret) {

                        // The response items are copied into a fresh list before being passed to
                        // showRankList.
                        items.addAll(ret.getItems());

                        showRankList(items);
                    }

                    showContent();
                } else {
                    hideContent();
                }

            }
        }));
    }

    public void showRankList(ArrayList<JsonModel> list) {
        View view = getRootView();
        headerView = LayoutInflater.from(getAppContext()).inflate(R.layout.kt_about_influence_header, null, false);

        View score = headerView.findViewById(R.id.kt_about_influence_score);
        View point = headerView.findViewById(R.id.kt_about_influence_point);

        // Mode 0 shows the points block and hides the score block, and any other mode does the
        // reverse. The null checks cover layouts that lack either view.
        if (0 == intentType) {
            if (score != null) {
                score.setVisibility(View.GONE);
            }

            if (point != null) {
                point.setVisibility(View.VISIBLE);
            }
        } else {
            if (score != null) {
                score.setVisibility(View.VISIBLE);
            }

            if (point != null) {
                point.setVisibility(View.GONE);
            }
        }

        listView = (ListView) view.findViewById(R.id.kt_list);
        PageUtils.addListHeader(listView, headerView);

        listView.setFocusable(false);

        ArrayList<ListItem> items = new ArrayList<ListItem>();

        // Every item must be an Announcement, or the cast throws ClassCastException. Each one is
        // wrapped in an InfluencePointAdapter that uses this controller as its action listener.
        for (JsonModel model : list) {
            Announcement announcement = (Announcement) model;
            InfluencePointAdapter adapter = new InfluencePointAdapter(this, announcement);
            items.add(adapter);
        }

        ItemAdapter itemAdapter = new ItemAdapter(getAppContext(), listView, items);
        listView.setAdapter(itemAdapter);
        itemAdapter.refresh();

        // Loading and content states are set again here, so the list ends up visible however this
        // method is reached.
        hideLoading();
        bindHeader(headerView);
        showContent();
    }

    public void bindHeader(View headerView) {

        // With no user, the profile fields keep their layout defaults, and only the see-rank row
        // below is still set up.
        if (userInfo != null) {

            ImageView icon = (ImageView) headerView.findViewById(R.id.kt_item_avatar);
            ImageLoader loader = null;
            // An image loader is created only for a non-empty avatar URL; otherwise
            // loadAvatarSized gets a null loader.
            if (!TextUtils.isEmpty(userInfo.headUrl)) {
                loader = new ImageLoader(icon, BitmapCacheManager.getNormalCache());
            }
            PageUtils.loadAvatarSized(userInfo.headUrl, loader, icon, false, CoreDefaults.avatarSize);

            // Tapping the avatar opens a preview of headUrl with downloading turned off.
            icon.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View view) {
                    HashMap<String, Object> imageViewData = new HashMap<String, Object>();

                    ImageItemModel itemModel = new ImageItemModel();
                    itemModel.url = userInfo.headUrl;

                    imageViewData.put("image_single_url", itemModel);

                    Intent intent = new Intent();
                    intent.putExtra("is_show_download", false);
                    PageUtils.showImagePreview(intent, imageViewData, InfluencePointsController.this);
                }
            });

            // Rank
            TextView textRank = (TextView) headerView.findViewById(R.id.kt_user_influence_rank);

            // A rank of 0 means there is no rank to show, so the rank line is hidden.
            if (userInfo.influence.rank != 0) {
                String influenceRank = "No." + ToastUtil.formatNumber("" + userInfo.influence.rank,
                        3);
                textRank.setText(influenceRank);
            } else {
                textRank.setVisibility(View.GONE);
            }

            // Rank In All Player
            TextView textInfluenceRank = (TextView) headerView.findViewById(R.id.kt_user_influence_rank_in_all_player);

            // Hidden when either rank or total is 0, which also keeps the percentage below from
            // dividing by zero.
            if (userInfo.influence.rank == 0 || userInfo.influence.total == 0) {
                textInfluenceRank.setVisibility(View.GONE);
            } else {
                int topPercent = 0;
                String influenceWording = null;
                if (userInfo.influence.total != 0) {
                    topPercent = (int) userInfo.influence.rank * 100 / userInfo.influence.total;
                }

                // The percentile is the integer rank*100/total. Rank 30 of 200 gives 15, which is
                // shown with the top wording. Rank 180 of 200 gives 90, which is above 50, so it
                // becomes 100-90=10 with the lower wording. Rank 200 of 200 gives 100, and because
                // 100-100 is 0 the shown value becomes 1.
                if (topPercent > 50) {

                    if (0 == 100 - topPercent) {
                        topPercent = 1;
                    } else {
                        topPercent = 100 - topPercent;
                    }
                    influenceWording = AppContext.getContext().getString(R.string.kt_you_rank_lower);
                    textInfluenceRank
                            .setText(ToastUtil
                                    .format(
                                            influenceWording,
                                            new Object[]{ToastUtil.formatNumber("" + userInfo.influence.rank,
                                                    3), topPercent}));
                } else {
                    influenceWording = AppContext.getContext().getString(R.string.kt_you_rank_top);
                    textInfluenceRank
                            .setText(ToastUtil
                                    .format(
                                            influenceWording,
                                            new Object[]{ToastUtil.formatNumber("" + userInfo.influence.rank,
                                                    3), topPercent}));
                }
            }

            // influence
            TextView textInfluence = (TextView) headerView.findViewById(R.id.kt_influence_points);
            textInfluence.setText(PageUtils.influenceText(userInfo, true));

            // growth rate
            TextView textGrowthRate = (TextView) headerView.findViewById(R.id.kt_growth_rate);
            ImageView viewGrowthRate = (ImageView) headerView.findViewById(R.id.kt_growth_rate_icon);

            // The growth rate appears only on the user's own profile.
            if (isMyProfile) {
                viewGrowthRate.setVisibility(View.VISIBLE);
                textGrowthRate.setVisibility(View.VISIBLE);

                // Rates above 50 get the up icon and green text; 50 and below get the down icon
                // and red text. The value is printed as it is, followed by a percent sign.
                if (userInfo.influenceRate > 50) {
                    viewGrowthRate.setImageResource(R.drawable.kt_growth_up_img);
                    textGrowthRate.setTextColor(Color.parseColor("#FF16AE2B"));
                } else {
                    viewGrowthRate.setImageResource(R.drawable.kt_growth_down_img);
                    textGrowthRate.setTextColor(Color.parseColor("#FFEF354F"));
                }

                textGrowthRate.setText(userInfo.influenceRate + "%");
            } else {
                viewGrowthRate.setVisibility(View.GONE);
                textGrowthRate.setVisibility(View.GONE);
            }

            TextView textTopics = (TextView) headerView.findViewById(R.id.kt_count);
            // The topic count view is optional in the layout.
            if (null != textTopics) {
                textTopics.setText(getAppContext().getString(R.string.kt_topics) + " " + userInfo.topicCount);
            }
        }

        // rank list
        LinearLayout viewSeeRank = (LinearLayout) headerView.findViewById(R.id.lanvotec_see_rank_layout);

        // Only on the user's own profile does the row get press feedback and open the influencers
        // page; otherwise it is hidden.
        if (isMyProfile) {
            viewSeeRank.setOnTouchListener(new PressFeedbackTouchListener());
            viewSeeRank.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View view) {
                    Intent intent = new Intent();
                    InfluencersPage page = new InfluencersPage(getAppContext(), intent, null);
                    pushPage(getAppContext(), page);
                }
            });
        } else {
            viewSeeRank.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewClicked(View v) {

    }

    @Override
    public void onItemAction(ListItem event, int action, Object data) {

    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
    }

    @Override
    public void onReload() {
        // A reload repeats the full fetch, and its callback builds a fresh header and adapter.
        loadRank();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return super.handleMessage(msg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy(Context activity) {
        // Drops the user reference before the base class tears down.
        if (null != userInfo) {
            userInfo = null;
        }

        super.onDestroy(activity);
    }
}
