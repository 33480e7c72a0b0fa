/*
 * Shows one topic with its replies in a paged ListView, plus optional header rows for a share
 * campaign and a vote. Control runs from loadTopic to the topic-detail request, then optionally
 * through loadReplyStats, then refreshHeaders. refreshHeaders orders the header views and calls
 * loadReplies, and showReplies then loadPromotionUnits build or extend the list. User actions
 * arrive through onItemAction and the menus, and app-wide events arrive through
 * handleNotification. Most of these update the shared fields topic, previousTopic, replyAdapter
 * and replyItems in place rather than reloading. Async callbacks mostly check isDetached before
 * touching views, and the flags isRefreshing and loadingMore decide which loading indicator is
 * cleared and whether another reply request may start.
 */
package com.elmetia.social.action;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor.CallbackAdapter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BatchDownloadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.adapter.PromotedListItem;
import com.elmetia.adapter.TopicReplyAdapter;
import com.elmetia.adapter.VoteItem;
import com.elmetia.collection.DialogHelper;
import com.elmetia.collection.TopicDetailItem;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.ActionApi;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.core.page.PopupMenuHelper.PopupMenuParams;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ActionResult;
import com.elmetia.model.Answer;
import com.elmetia.model.ChatMessage;
import com.elmetia.model.GameConfig;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.PermissionManager;
import com.elmetia.model.Poll.PollOption;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.model.User;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.promotion.KTPromotePosition.PageLoadInfo;
import com.elmetia.promotion.KTPromotePosition.UnitUIProvider;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.promotion.b.AdInstallViewProvider;
import com.elmetia.sdk.R;
import com.elmetia.sns.KTSNSUtils;
import com.elmetia.sns.ShareContent;
import com.elmetia.publish.DraftHelper;
import com.elmetia.publish.DraftTopic;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.DateUtils;
import com.elmetia.support.PromoteDialogs;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.PressFeedbackTouchListener;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;
import com.elmetia.widget.menu.MenuPopupWindow.MenuItemListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A paged list panel that also receives per-row actions through ItemActionListener; the same
 * instance is handed to every detail and reply item it creates, so all row callbacks route back
 * here.
 */
@TargetApi(value=5)
public class TopicPage extends PagedListPanel implements ItemActionListener {
   
    /**
     * Set to true only by onReload just before it calls loadReplies, and reset to false at the
     * very end of the reply callback, so repeated reload requests do not start overlapping page
     * loads. Calls to loadReplies from refreshHeaders do not touch it.
     */
    public boolean          loadingMore          = false;
    /**
     * The topic-detail header item. It is created lazily in refreshHeaders and kept across reloads
     * so its view can be removed and re-added. It is set back to null by resetPage and onDestroy,
     * which forces the next refreshHeaders to build a new one.
     */
    public TopicDetailItem replyAdapter;
    /**
     * The list that backs the ListView's ItemAdapter after the first page: later pages are
     * appended to it and promotion units are inserted into it, so it must stay the same instance
     * the adapter was built with.
     */
    public ArrayList<ListItem> replyItems;
    /**
     * Starts as the topic passed in params or as a stub carrying only topicId, and is replaced by
     * the server copy on every successful loadTopic.
     */
    public Topic               topic;
    /**
     * Holds the Topic instance that topic referred to before the latest successful load. On the
     * first load this is the caller's object or the stub. The notification handlers and
     * onReplyDeleted adjust counts and flags on this instance, so it must be non-null before those
     * run.
     */
    public Topic               previousTopic;
    
    /**
     * Inflated from the same layout as the share-campaign header, with its share button and
     * content hidden. It is null whenever no vote header is attached.
     */
    public View voteView; // 投票view
    /**
     * Non-null exactly while a campaign header has been inflated; addShareCampaignView uses null
     * to decide whether to inflate and register it as a header.
     */
    public View shareCampaignView; // 分享任务view
    
    /**
     * Computed once in the constructor; when false, refreshHeaders never builds the share-campaign
     * header even if the topic carries a share reward.
     */
    public boolean snsAvailable;
    /**
     * Set by onBackPressed before reloading. The load callbacks clear it instead of calling
     * hideLoading, because a refresh started this way never called showLoading.
     */
    public boolean isRefreshing;
    
    /**
     * Static, so it is shared by every TopicPage instance. This class only clears it in onDestroy.
     */
    public static CheckBox selectedCheckBox;
    
    /**
     * Looked up once per page instance by id; onDestroy checks it for null before deactivating, so
     * the lookup may yield no position.
     */
    final KTPromotePosition  replyPromotePosition   = KTPromoteManager
            .positionById("ad_reply_list");
    
    /**
     * The draft this page was opened from, taken from the "source_draft" param. onQuickActionClick
     * reuses it only while its status is 0.
     */
    public DraftTopic draft;
    
    /**
     * Requires either a Topic under params key "mode" or an intent string-list extra "page-params"
     * whose first entry parses as a long; otherwise Long.parseLong throws NumberFormatException.
     * Example: extra ["42"] gives a stub topic with topicId 42 and no other data until loadTopic
     * succeeds.
     */
    public TopicPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        topic = (Topic) params.get("mode");
        if (topic == null) {
            String id = intent.getStringArrayListExtra("page-params").get(0);
            // This local shadows the field; the stub is assigned to the field on the next line.
            Topic topic = new Topic();
            topic.topicId = Long.parseLong(id);
            this.topic = topic;
        }
        this.draft = (DraftTopic) params.get("source_draft");
        
        // Share campaign UI depends on this flag, and it is not recomputed if share targets change
        // while the page is open.
        snsAvailable = KTSNSUtils.getShareTargets(getAppContext()) != null;
    }
    
    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        // The layout must contain the ListView id and the pull-refresh group id that the rest of
        // this class looks up by id.
        options.layoutId = R.layout.lanvotec_topicreply_layout;
        options.priority = 1;
        options.integratedStatusBar = true;
        options.name = "topic";
    }
    
    @Override 
    public String[] getEventNames() {
        // Events this page observes for its lifetime. kt.scrollup and kt.scrolldown are added only
        // while resumed, and kt.createdreply and kt.deletedreply are added on demand elsewhere.
        return new String[] {
                "kt.deletedtopic",
                "kt.likedtopic",
                "kt.unlikedtopic",
                "kt.favoritedtopic",
                "kt.unfavoritedtopic",
                "kt.likedreply",
                "kt.unlikedreply",
                "kt.login",
                "kt.reportedtopic",
                "kt.reportedreply", 
                "kt.locktopicchange",
                "kt.highlighttopicchange",
                "kt.unhighlighttopicchange"};
    }
    
    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // listView must be bound before loadTopic, because showReplies and several handlers read
        // the field directly.
        this.listView = (ListView) view.findViewById(R.id.lanvotec_topicrepley_listview);
        bindListView(listView);
        loadTopic();
    }
    
    public void updateReplyButtonBg() {
        // Only a normal topic gets the reply button background; 0 clears the resource, and
        // updateQuickAction applies the change.
        getPageConfig().quickActionRes = (topic.isNormal())
            ? R.drawable.lanvotec_reply_button_bg : 0;
        updateQuickAction();
    }
    
    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Paired with the removals in onPause, so scroll events reach this page only while it is
        // in the foreground.
        NotificationCenter.addObserver(this, "kt.scrollup");
        NotificationCenter.addObserver(this, "kt.scrolldown");
    }
    
    @Override
    public void onPause(Context context) {
        super.onPause(context);
        NotificationCenter.removeObserver(this, "kt.scrollup");
        NotificationCenter.removeObserver(this, "kt.scrolldown");
    }
    
    @Override
    public void onDestroy(Context context) {
        // References are dropped before super.onDestroy, so nothing here may run after destruction
        // expecting topic or replyItems to be set.
        topic = null;
        if (replyItems != null) {
            replyItems.clear();
            replyItems = null;
        }
        replyAdapter = null;
        selectedCheckBox = null;
        if (replyPromotePosition != null) {
            // Deactivation happens before super.onDestroy runs.
            PromoteDialogs.deactivatePosition(replyPromotePosition);
        }
        super.onDestroy(context);
    }
    
    /**
     * 刷新头部上半部分
     */
    public void refreshHeaders(View rootView) {
        final Activity activity = (Activity) getAppContext();
        // Created only once; later calls reuse the existing item, which is why loadTopic and
        // loadReplyStats call setTopic on it right after this method.
        if (replyAdapter == null) {
            // 创建主题detail
            replyAdapter = new TopicDetailItem(topic, this);
            replyAdapter.bindVideo();
        }
        
        // Two paths build the headers. With a share reward and share targets, the reward icons are
        // downloaded first and the headers are built in the download callback. Otherwise they are
        // built at once. In both paths the detail header ends up added last, below the campaign
        // and vote headers.
        if (topic.shareReward != null && snsAvailable) {
            // N matches the reward items, and index i of the URL array corresponds to item i.
            // addShareCampaignView relies on this when it reads retBitmaps[i] against
            // items.get(i).
            int N = topic.shareReward.items.size();
            String[] rewardImageUrls = new String[N];
            for (int i = 0; i < N; ++i) {
                // Each item's icon is passed through ToastUtil.buildImageUrl with
                // CoreDefaults.iconSize for both dimensions.
                rewardImageUrls[i] = ToastUtil.buildImageUrl(((KTRewardItem) topic.shareReward.items.get(i)).getIcon(),
                                                             CoreDefaults.iconSize, CoreDefaults.iconSize);
            }
            
            final ListView replyList = (ListView) rootView.findViewById(R.id.lanvotec_topicrepley_listview);
            // The download completes asynchronously, so the header rebuild and loadReplies run
            // later, and only if the page is still attached by then.
            BitmapUtil.batchDownload(rewardImageUrls, BitmapCacheManager.getThumbnailCache(), new BatchDownloadListener() {
                
                @Override
                public void onDownloadFailed(String[] urls) {
                }
                
                @Override
                public void onDownloadFinished(String[] urls, Bitmap[] retBitmaps) {
                    if (!isDetached()) {
                        // The vote header is removed first so that re-adding it puts it after the
                        // campaign header.
                        removeVoteView();
                        addShareCampaignView(urls, retBitmaps);
                        addVoteView();
                        // Removing before re-adding keeps exactly one copy of the detail header
                        // and moves it after the other headers. The false argument makes it
                        // non-selectable.
                        replyList.removeHeaderView(replyAdapter.getView());
                        replyList.addHeaderView(replyAdapter.getView(), null, false);
                        // Loading replies after the headers are in place means the first page is
                        // shown beneath a complete header set.
                        loadReplies();
                    }
                }
            });
        } else {
            ListView replyList = (ListView) rootView.findViewById(R.id.lanvotec_topicrepley_listview);
            // The campaign header is detached here but shareCampaignView keeps its reference.
            replyList.removeHeaderView(replyAdapter.getView());
            if (shareCampaignView != null) {
                replyList.removeHeaderView(shareCampaignView);
            }
            addVoteView();
            // By now the detail header is already detached from the earlier call, so this removal
            // finds nothing; the re-add below places it last.
            replyList.removeHeaderView(replyAdapter.getView());
            replyList.addHeaderView(replyAdapter.getView(), null, false);
            // Reply loading starts at once on this path, since no download has to finish first.
            loadReplies();
        }
    }
    
    /**
     * Nulling the field lets a later addShareCampaignView inflate a new view and register it again
     * as a header and click target.
     */
    public void removeShareCampaignView() {
        if (shareCampaignView != null) {
            ListView replyList = (ListView) getRootView().findViewById(R.id.lanvotec_topicrepley_listview);
            replyList.removeHeaderView(shareCampaignView);
            shareCampaignView = null;
        }
    }
    
    /**
     * When the view already exists (addOnly true), only its texts are refreshed. The touch and
     * click listeners and the header registration happen only on the first inflation, so they are
     * never added twice. retBitmaps must have at least as many entries as there are reward items.
     */
    public void addShareCampaignView(String[] urls, Bitmap[] retBitmaps) {
        Activity activity = (Activity) getAppContext();
        boolean addOnly = false;
        if (shareCampaignView == null) {
            shareCampaignView = activity.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
        } else {
            addOnly = true;
        }

        int N = topic.shareReward.items.size();

        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.kt_campaign_rewards)).append(" ");
        HashMap<String, Bitmap> textImageMap = new HashMap<String, Bitmap>();
        for (int i = 0; i < N; ++i) {
            if (retBitmaps[i] != null) {
                // Each icon gets a numeric placeholder key that appears in the text and maps to
                // its bitmap in textImageMap. i increases by one per pass and the clock never goes
                // back, so keys within one call are distinct. Example: i=1 with time 1000 gives
                // "1001".
                String key = String.valueOf(i + System.currentTimeMillis());
                sb.append(key);
                // Items whose icon failed to download get no placeholder, so only their name and
                // amount appear. Example: items (A,5) and (B,2) with only A's icon give the
                // prefix, a space, then key0 + "Ax5, Bx2".
                textImageMap.put(key, retBitmaps[i]);
            }
            KTRewardItem rewardItem = (KTRewardItem) topic.shareReward.items.get(i);
            sb.append(rewardItem.getName()).append('x').append(rewardItem.getValue());
            // The comma separator is left off after the last item.
            if (i < N - 1) {
                sb.append(", ");
            }
        }
        // 分享图片
        KTEmojiText description = (KTEmojiText) shareCampaignView.findViewById(R.id.kt_content);
        // The map is set before the text, so the placeholder keys can resolve when setImageText
        // runs.
        description.setTextImageMap(textImageMap);
        description.setImageText(sb.toString());
        
        // 剩余时间
        TextView timeTextView = (TextView) shareCampaignView.findViewById(R.id.kt_item_time);
        String str = getAppContext().getResources().getString(R.string.kt_campaign_remain) + " ";
        long time = topic.shareReward.duration;
        String strTime = DateUtils.formatRemainTime(time);
        // The remaining time shows only for a non-negative duration that the formatter can render.
        // INVISIBLE rather than GONE keeps the row's layout space.
        if (time >= 0 && strTime != null) {
            timeTextView.setVisibility(View.VISIBLE);
            timeTextView.setText(str + strTime);
        }  else {
            timeTextView.setVisibility(View.INVISIBLE);
        }
        
        // 设置只加载一次
        if (addOnly == false) {
            shareCampaignView.setOnTouchListener(new PressFeedbackTouchListener());
            // Tapping anywhere on the campaign header shares, with the popup anchored at the share
            // button inside that header.
            shareCampaignView.setOnClickListener(new ClickListener() {
                
                @Override
                public void onSingleClick(View v) {
                    share(shareCampaignView.findViewById(R.id.kt_item_sharecampaign_button));
                }
            });
            ListView replyList = (ListView) getRootView().findViewById(R.id.lanvotec_topicrepley_listview);
            // Added at the current end of the header list, so callers decide the order by when
            // they call this.
            replyList.addHeaderView(shareCampaignView);
        }
    }
    
    public void addVoteView() {
        // With style 2, any existing vote header is left untouched. With 1, it needs
        // vote and a positive endTime. With 0, it is removed. Any other value falls through to
        // the build step, which also reads vote.endTime.
        if (topic.style == 2) {
            return;
        } else if (topic.style == 1) {
            if (topic.vote == null || topic.vote.endTime <= 0) {
                removeVoteView();
                return;
            }
        } else if (topic.style == 0) {
            removeVoteView();
            return;
        }
        // Reached for style 1 with a vote that has a positive endTime, and for any style other
        // than 0, 1 or 2.
        final Activity activity = (Activity) getAppContext();
        boolean addOnly = false;
        if (voteView == null) {
            // Reuses the campaign layout; the lines below hide the share button and the
            // description, leaving the title and time rows.
            voteView = activity.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
        } else {
            addOnly = true;
        }
        
        // 投票
        ((TextView) voteView.findViewById(R.id.kt_item_title)).setText(ToastUtil.format(AppContext.getContext().getString(R.string.kt_vote_is_ongoing),
                new Object[]{ToastUtil.formatNumber(topic.styleValue + "", 3)}));
        // 隐藏分享按钮
        ((TextView) voteView.findViewById(R.id.kt_item_sharecampaign_button)).setVisibility(View.GONE);
        // 隐藏分享描述
        ((KTEmojiText) voteView.findViewById(R.id.kt_content)).setVisibility(View.GONE);
        // 剩余时间
        TextView timeTextView = (TextView) voteView.findViewById(R.id.kt_item_time);
        String str = getAppContext().getResources().getString(R.string.kt_campaign_remain) + " ";
        long time = topic.vote.endTime;
        String strTime = DateUtils.formatRemainTime(time);
        // Same visibility rule as the campaign time row, here based on the vote's endTime.
        if (time >= 0 && strTime != null) {
            timeTextView.setVisibility(View.VISIBLE);
            timeTextView.setText(str + strTime);
        }  else {
            timeTextView.setVisibility(View.INVISIBLE);
        }
        
        // 设置只加载一次
        if (addOnly == false) {
            // Registered as a header only on first inflation, so repeated refreshes update the
            // texts without duplicating the row.
            ListView replyList = (ListView) getRootView().findViewById(R.id.lanvotec_topicrepley_listview);
            replyList.addHeaderView(voteView);
        }
    }
    
    /**
     * Nulling the field makes the next addVoteView inflate and register a new header.
     */
    public void removeVoteView() {
        if (voteView != null) {
            ListView replyList = (ListView) getRootView().findViewById(R.id.lanvotec_topicrepley_listview);
            replyList.removeHeaderView(voteView);
            voteView = null;
        }
    }
    
    /**
     * 加载主题
     */
    public void loadTopic() {
        // Paging state is reset first, so the reply list fetched after this topic load starts from
        // the first page.
        if (loadHelper != null) {
            loadHelper.getPageState().reset();
        }

        // With no topic there is nothing to request, so only the pull-to-refresh spinner is
        // stopped.
        if (topic == null) {
            getRefreshView().onRefreshComplete();
        } else {
            // The request is registered through addRequestTag, and the callback returns early when
            // the page has been detached.
            addRequestTag(TopicApi.getTopicDetail(this.topic.topicId, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object ret_succ, Object ret_fail) {
                    if (!isDetached()) {
                        if (success) {
                            // The old instance is kept in previousTopic before the field is
                            // overwritten; notification handlers later update that object.
                            previousTopic = topic;
                            topic = (Topic) ret_succ;
                            // When the vote has child topics, their stats are fetched first and
                            // loadReplyStats builds the headers afterwards. Otherwise the headers
                            // are built right away.
                            if (topic.vote != null && topic.vote.childTopics != null && topic.vote.childTopics.size() > 0) {
                                loadReplyStats(topic.vote.childTopics);
                            } else {
                                refreshHeaders(getRootView());
                                // refreshHeaders reuses an existing detail item, so it is pointed
                                // at the new topic here.
                                replyAdapter.setTopic(topic);
                                updateReplyButtonBg();
                            }
                            
                            ChatMessage msg = new ChatMessage(topic);
                            // Records the topic in AppConfig2.recentTopics with a limit argument
                            // of 50.
                            ToastUtil.addRecentItem(msg, AppConfig2.recentTopics, 50);
                        } else {
                            ((PullRefreshView)getRootView().findViewById(R.id.lanvotec_pull_refresh_viewgroup)).onRefreshComplete();
                            
                            // Stops whichever indicator was showing: a pull or back refresh clears
                            // its flag, while a normal load hides the loading view.
                            if (isRefreshing) {
                                isRefreshing = false;
                            } else {
                                hideLoading();
                            }
                            hideContent();
                            
                            // ret_fail is cast to KTError without a check, so failures must
                            // deliver one.
                            KTError err = (KTError) ret_fail;
                            // For error code 150103 the page also drops every header and empties
                            // the list through resetPage, before the toast is shown.
                            if (err.code == 150103) {
                                resetPage();
                            }
                            PageUtils.showErrorToast(ret_fail);
                        }
                    }
                }
            }));
        }
    }
    
    /**
     * Child topic ids are joined with commas and the trailing comma is cut off. Example: ids 11
     * and 12 give "11,12," and then "11,12". A null or empty list gives "".
     */
    public void loadReplyStats (ArrayList<Topic> cs) {
        int total = cs == null ? 0 : cs.size();
        String topicIds = "";
        for (int i=0; i < total; i++) {
            topicIds += cs.get(i).topicId + ",";
        }
        if (topicIds.length() > 0) {
            // remove ,
            topicIds = topicIds.substring(0, topicIds.length()-1);
        }
        // The callback runs whether or not the request succeeds. It always hides loading and
        // builds the headers, so a failed stats request still shows the topic.
        addRequestTag(TopicApi.getTopicSummaries(topicIds, null, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request,
                    boolean success, Object ret_succ, Object ret_fail) {
                hideLoading();
                if (success) {
                    ListResponseSpec listSpec = (ListResponseSpec) ret_succ;
                    if (listSpec != null) {
                        ArrayList<JsonModel> summaries = listSpec.getItems();
                        // Each child topic is matched to a summary by topicId, and the first match
                        // is applied in place through applyTo. The scan is nested, so its cost is
                        // children times summaries.
                        for (int i = 0; i < total; ++i) {
                            Topic ctopic = cs.get(i);
                            int size = summaries == null ? 0 : summaries.size();
                            for (int j = 0; j < size; ++j) {
                                if (ctopic.topicId == ((Topic.TopicStatus) summaries.get(j)).topicId) {
                                    Topic.TopicStatus status = (Topic.TopicStatus) summaries.get(j);
                                    status.applyTo(ctopic);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Header building runs only after the stats are in, so the vote header reflects
                // the updated child topics.
                refreshHeaders(getRootView());
                replyAdapter.setTopic(topic);
                updateReplyButtonBg();
            }
        }));
    }
    
    /**
     * Removes and nulls all three headers, so the next refreshHeaders rebuilds them from scratch.
     * The ListView gets an empty adapter with a null item list, and the paging state is reset.
     */
    public void resetPage() {
        ListView replyList = (ListView) getRootView().findViewById(
                R.id.lanvotec_topicrepley_listview);
        if (replyAdapter != null && replyAdapter.getView() != null) {
            replyList.removeHeaderView(replyAdapter.getView());
            replyAdapter = null;
        }
        if (voteView != null) {
            replyList.removeHeaderView(voteView);
            voteView = null;
        }
        if (shareCampaignView != null) {
            replyList.removeHeaderView(shareCampaignView);
            shareCampaignView = null;
        }
        replyList.setAdapter(new ItemAdapter(getAppContext(), replyList, null));
        resetLoadState();
    }

    @Override
    public void onReload() {
        // A pull or back refresh already shows its own indicator, so the full loading view appears
        // only for other reloads.
        if (!isRefreshing) {
            showLoading();
        }
        // Guards against stacking reloads; the flag is cleared at the end of the reply callback.
        if (loadingMore == false) {
            loadingMore = true;
            loadReplies();
        }
    }
    
    public void loadReplies() {
        // Page number, page size and page count are captured before the request, so the callback
        // uses the values from request time even if paging state changes meanwhile.
        final int pageNo = getCurrentPage();
        final int pageSize = getRows();
        final int actualCount = getPageCount();
        addRequestTag(TopicApi.getReplies(topic.topicId, pageNo, pageSize, 1, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object ret_succ, Object ret_fail) {
                // Indicators are cleared first, whether the request succeeded or failed.
                if (isRefreshing) {
                    isRefreshing = false;
                } else {
                    hideLoading();
                }
                ((PullRefreshView)getRootView().findViewById(R.id.lanvotec_pull_refresh_viewgroup)).onRefreshComplete();
                
                TopicReplyPagination result = null;
                if (success) {
                    result = (TopicReplyPagination) ret_succ;
                    ArrayList<JsonModel> list = result.getItems();
                    ArrayList<ListItem> items = convertToReplyItems(list);
                    // actualCount decides in showReplies whether this page replaces the list or is
                    // appended to it.
                    showReplies(items, actualCount);
                    // An empty list after loading forces the header's reply count to 0 and redraws
                    // the header.
                    if (replyItems == null || replyItems.size() == 0) {
                        topic.replyCount = 0;
                        replyAdapter.updateViews(true);
                    }
                    // A topic that is not normal has its reply quick action removed here too,
                    // covering topics that changed since the last updateReplyButtonBg.
                    if (!topic.isNormal()) {
                        getPageConfig().quickActionRes = 0;
                        updateQuickAction();
                    }
                    showContent();
                } else {
                    ToastUtil.showToast(((KTError) ret_fail).description);
                    hideContent();
                }
                
                // The result is null on failure and success is passed inverted, so the paging
                // logic learns both the outcome and the page size.
                onDataLoaded(result, !success, pageSize);
                loadingMore = false;
            }
        }));
    }
    
    /**
     * Wraps each Reply in a TopicReplyAdapter bound to this page. A null input gives an empty
     * list, never null, which showReplies depends on when it reads replies.size(). Each element
     * must be a Reply or the cast throws.
     */
    public ArrayList<ListItem> convertToReplyItems(ArrayList<JsonModel> replies) {
        int replyCount = replies == null ? 0 : replies.size();

        ArrayList<ListItem> replyItems = new ArrayList<ListItem>();
        for (int i = 0; i < replyCount; ++i) {
            Reply r = (Reply) replies.get(i);
            TopicReplyAdapter actualReply = new TopicReplyAdapter(this, r);
            replyItems.add(actualReply);
        }
        return replyItems;
    }
    
    public void showReplies(ArrayList<ListItem> replies, int pageCount) {
        ItemAdapter adapter = null;
        if (listView != null) {
            // On the first page the new list becomes both replyItems and the adapter's backing
            // list. On later pages each item is bound to the existing adapter and appended to
            // replyItems, which is that same list.
            if (isFirstPage(pageCount)) {
                // reset list adapter
                replyItems = replies;
                adapter = new ItemAdapter(getAppContext(), listView, replyItems);
                listView.setAdapter(adapter);
            } else {
                // append items
                adapter = ItemAdapter.from(listView);
                int size = replies == null ? 0 : replies.size();
                for (int i=0; i < size; i++) {
                    ListItem item = replies.get(i);
                    item.setAdapter(adapter);
                    replyItems.add(item);
                }
                adapter.refresh();
            }
            
        }
        // Promotions are requested after every page, using the count of items this page added.
        loadPromotionUnits(pageCount, replies.size());
        if (adapter != null) {
            adapter.refresh();
        }
    }

    public void loadPromotionUnits(int pageCount, int itemsLoaded) {
        // The list width is converted from pixels to dip before being passed as the unit width.
        int metricWidth = LayoutMetrics.listRect.width();
        metricWidth = SysUtils.px2dip(AppContext.getContext(), metricWidth);
        PromoteDialogs.loadPositionUnits(replyPromotePosition, pageCount, itemsLoaded,
                metricWidth, new KTPromotePosition.BatchLoadListener() {
                    @Override
                    public void onBatchLoadFinish(PageLoadInfo loadInfo) {
                        if (loadInfo.hasData()) {
                            if (isDetached() == false) {
                                // Units are inserted into replyItems itself, the adapter's backing
                                // list, so notifying the adapter afterwards makes them visible.
                                // The callback skips all of this when there is no data or the page
                                // is detached.
                                replyPromotePosition.insertUnitsToList(replyItems, loadInfo,
                                        new UnitUIProvider() {
                                            @Override
                                            public java.lang.Class unitClass() {
                                                return PromotedListItem.class;
                                            }
                                            
                                            @Override
                                            public Object unitUIItem(KTPromoteUnit unit) {
                                                // Each promoted unit is wrapped in a
                                                // PromotedListItem with the image-indent parameter
                                                // set; a null unit maps to null.
                                                if (unit != null) {
                                                    PromotedListItem lunit = new PromotedListItem(null, unit);
                                                    lunit.putParam(
                                                            AdInstallViewProvider.imageIndentKey,
                                                            true);
                                                    return lunit;
                                                } else {
                                                    return null;
                                                }
                                            }
                                        });
                                if (ItemAdapter.from(listView) != null) {
                                    ItemAdapter.from(listView).notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
    }
    
    /**
     * Called after the server confirms a deletion. It decrements the reply count on both the
     * current and the previous topic instance, redraws the header, and removes the row from the
     * adapter. It also registers for kt.deletedreply, which confirmDeleteReply enqueues right
     * after this returns.
     */
    public void onReplyDeleted(ListItem deletedItem) {
        NotificationCenter.addObserver(this, "kt.deletedreply");
        topic.replyCount--;
        previousTopic.replyCount--;
        replyAdapter.updateViews(true);
        ListView replyList = (ListView) getRootView().findViewById(
                R.id.lanvotec_topicrepley_listview);
        ItemAdapter adapter = ItemAdapter.from(replyList);
        adapter.removeItem(deletedItem);
        adapter.refresh();
    }

    @Override
    public View createTitleBar(Context context) {
        final Activity activity = (Activity) context;
        PageParams params = new PageParams();
        params.showBack = true;
        params.hideButtons = true;
        // The title bar shows only the back button and this single more button, which opens the
        // topic menu.
        params.addButton(R.drawable.lanvotec_more, new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                showTopicMenu();
            }
        });
        
        return PageBuilder.createTitleBar(context, this, params);
    }

    /**
     * Builds the share payload from the topic and shows the share popup. When the topic has a
     * share reward, a callback is attached that claims the reward after a successful share. anchor
     * may be null, in which case the popup hangs from the right edge of the title bar.
     */
    public void share(View anchor) {
        ShareContent params = new ShareContent();
        String title = ToastUtil.format(getAppContext().getString(R.string.kt_topic_share), new Object[]{GameConfig.appName});
        params.shareId = topic.getId();
        params.title = title;
        params.text = topic.shareUrl;
        params.analyticsEvent = "elmetia_sns_share_success";
        params.subject = topic.shareTitle;
        params.description = topic.shareSummary;
        // Both flags are true only when the topic carries no share reward; the reward path below
        // handles reporting itself.
        params.reportReward = (topic.shareReward == null);
        params.showSuccessTip = (topic.shareReward == null);

        params.directShare = false;
        params.shareType = 0;
        // This overwrites the value from topic.getId() above, so the decimal topicId string is
        // what gets shared.
        params.shareId = String.valueOf(topic.topicId);
        ArrayList<String> images = topic.images;
        if (images != null && !images.isEmpty()) {
            params.imagePath = images.get(0);
        }
        // A video thumbnail takes priority over the first topic image when both exist.
        if (topic.getVideoInfo() != null && !TextUtils.isEmpty(topic.getVideoInfo().thumbnailUrl)) {
            params.imagePath = topic.getVideoInfo().thumbnailUrl;
        }
        
        PopupMenuParams menuParams = new PopupMenuParams();
        if (anchor == null) {
            // switch to title bar anchor
            anchor = getTitleBar();
            // The horizontal offset equals the title bar width, and with right/top gravity the
            // menu aligns to the bar's right edge.
            menuParams.offsetX = anchor.getWidth();
            menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
        }
        menuParams.anchor = anchor;
        menuParams.menuType = 1;
        
        if (topic.shareReward != null) {
            params.callback = new CallbackAdapter() {
                @Override
                public void onExecutionSuccess(Object ret) {
                    // After a successful share the action is posted. If the response reports a
                    // reward, the campaign header is removed, the reward page is pushed and
                    // finishReward is called. Otherwise a toast is shown and the header is still
                    // removed.
                    final int requestTag = ActionApi.postAction(0, String.valueOf(topic.topicId), null,
                            new KTNetRequestAdapter() {
                                @Override
                                public void onNetRequestComplete(KTNetRequest request,
                                        boolean success, Object ret_succ, Object ret_fail) {
                                    if (success) {
                                        ActionResult actionResult = (ActionResult) ret_succ;
                                        if (actionResult.hasReward) {
                                            removeShareCampaignView();
                                            // Push Reward Page
                                            HashMap<String, Object> params = new HashMap<String, Object>();
                                            params.put("model", actionResult);
                                            RewardSharePage rewardPage = new RewardSharePage(
                                                    getAppContext(), null, params);
                                            pushPage(getAppContext(), rewardPage);
                                            // 领取奖励完成
                                            ActionApi.finishReward(actionResult.msgId, null);
                                        } else {
                                            ToastUtil.showToast(R.string.kt_reward_expired);
                                            removeShareCampaignView();
                                        }
                                    } else {
                                        PageUtils.showErrorToast(ret_fail);
                                    }
                                }
                            });
                    // Registered with this page like the other requests, though the tag is only
                    // known after postAction returns, inside the share callback.
                    addRequestTag(requestTag);
                }
                
                @Override
                public void onExecutionFailure(KTPluginError error) {
                }
            };
        }
        preparePopupParams(menuParams);
        KTSNSUtils.showShareMenu(this, AppContext.getContext(), params, menuParams);
    }
    
    @Override
    public void onBackPressed() {
        // After the base handling, the topic is reloaded in refresh mode, so the callback clears
        // isRefreshing instead of hiding the loading view.
        super.onBackPressed();
        isRefreshing = true;
        loadTopic();
    }
    
    /**
     * Despite its name, this reports a reply: the report page gets the reply's id with type 3. It
     * does nothing unless requireLogin returns true.
     */
    public void reportTopic(final Reply ritem) {
        getAppContext();
        if (PageUtils.requireLogin(this, null)) {
            HashMap<String, Object> extras = new HashMap<String, Object>();
            extras.put("reportId", ritem.replyId);
            extras.put("type", 3);
            ReportSelectionHolder reportPage = new ReportSelectionHolder(getAppContext(), null, extras);
            
            pushPage(getAppContext(), reportPage);
        }
    }
    
    public void confirmDeleteReply(final ListItem item, final Reply reply) {
        if (PageUtils.requireLogin(this, null)) {
            Context context = getAppContext();
            // Deletion runs only after login and confirmation. The loading view is shown during
            // the request. On success the list and counts are updated first, and then
            // kt.deletedreply is broadcast carrying the reply.
            DialogHelper.showDialog(context, null, context.getString(R.string.kt_warning_delete_content),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showLoading();
                            final int requestTag = TopicApi.deleteReply(reply.topicId,
                                    reply.replyId, new KTNetRequestAdapter() {
                                        @Override
                                        public void onNetRequestComplete(KTNetRequest request,
                                                boolean success, Object ret_succ, Object ret_fail) {
                                            hideLoading();
                                            if (success) {
                                                onReplyDeleted(item);
                                                Notification notify = new Notification("kt.deletedreply");
                                                notify.obj = reply;
                                                NotificationCenter.enqueueNotification(notify);
                                            } else {
                                                ToastUtil.showToast(((KTError) ret_fail).description);
                                            }
                                        }
                                    });
                            addRequestTag(requestTag);
                        }
                    }, true);
        }
    }
    
    public void confirmDeleteComment(final ListItem item, final Answer answer) {
        if (PageUtils.requireLogin(this, null)) {
            Context context = getAppContext();
            DialogHelper.showDialog(context, null, context.getString(R.string.kt_warning_delete_content),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showLoading();
                            // Deletes a single answer by its id. On success the owning row updates
                            // itself through event 10 with the answer, and this page does not
                            // touch the list.
                            final int requestTag = TopicApi.deleteReplyAnswer(answer.replyAnswerId, new KTNetRequestAdapter() {
                                @Override
                                public void onNetRequestComplete(KTNetRequest request,
                                        boolean success, Object ret_succ, Object ret_fail) {
                                    hideLoading();
                                    if (success) {
                                        item.handleEvent(10, 0, answer);
                                    } else {
                                        ToastUtil.showToast(((KTError) ret_fail).description);
                                    }
                                }
                            });
                            addRequestTag(requestTag);
                        }
                    }, true);
        }
    }
    
    /**
     * Builds the topic menu from lanvotec_menu_topic. Delete stays only for the topic's creator,
     * and manage stays only for a logged-in user whose PermissionManager.role is not 0.
     */
    public void showTopicMenu() {

        final View anchor = getTitleBar();

        PopupMenuParams params = new PopupMenuParams();
        params.anchor = anchor;
        // Offsets the popup to the title bar's right edge minus the content padding.
        params.offsetX = params.anchor.getWidth() - getAppContext().getResources().getDimensionPixelSize(R.dimen.kt_content_padding);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.menuType = 1;
        params.menu = new MenuBuilder(getAppContext());

        final Activity activity = (Activity) getAppContext();
        activity.getMenuInflater().inflate(R.menu.lanvotec_menu_topic, params.menu);
        // current is captured for the manage entry, while report and delete read the field topic
        // when clicked, which may be a newer instance after a reload.
        final Topic current = topic;

        // The menu is already inflated at this point, but with no topic it is never shown.
        if (current == null) {
            return;
        }
        
        if (!current.creator.isSelf()) {
            params.menu.removeItem(R.id.kt_menu_delete);
        }

        if (LoginManager.getLoginUser() == null || PermissionManager.role == 0) {
            params.menu.removeItem(R.id.kt_menu_manage);
        }
        
        // Report and delete are handed to TopicActions with this page as listener. Manage pushes
        // TopicManagePage with the topic and type 1.
        params.callback = new MenuItemListener() {
            
            @Override
            public void onItemClick(MenuPopupWindow menu, MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == R.id.kt_menu_report) {
                    // report topic
                    TopicActions.reportTopic(getAppContext(), topic, TopicPage.this);
                } else if (id == R.id.kt_menu_delete) {
                    // delete topic
                    TopicActions.deleteTopic(getAppContext(), topic, TopicPage.this);
                } else if (id == R.id.kt_menu_manage) {
                    HashMap<String, Object> extras = new HashMap<String, Object>();
                    extras.put("model", current);
                    extras.put("type", 1);
                    TopicManagePage manage = new TopicManagePage(getAppContext(), null, extras);
                    pushPage(getAppContext(), manage);
                }
            }
            
            @Override
            public void onCancel(MenuPopupWindow menu) {
                
            }
        };
        showPopupMenu(params);
    }

    @Override
    public void onItemAction(ListItem selector, int actionId, final Object target) {
        switch (actionId) {
            case 0:
                reportTopic((Reply) target);
                break;
            case 1:
                confirmDeleteReply(selector, (Reply) target);
                break;
            case 2:
                TopicActions.likeReply(getAppContext(), (Reply) target, this);
                break;
            case 3:
            case 1005: {
                PageUtils.openTopicModel(this, target);
                break;
            }
            case 4: {
                ImageItemModel image = new ImageItemModel();
                // Opens a preview of one image URL, passed as a single ImageItemModel.
                image.url = (String) target;
                Intent intent = new Intent();
                HashMap<String, Object> extras = new HashMap<String, Object>();
                intent.putExtra("image_isPreview", true);
                extras.put("image_single_url", image);
                PageUtils.showImagePreview(intent, extras, this);
                break;
            }
            case 5:
                TopicActions.unlikeReply(getAppContext(), (Reply) target, this);
                break;
            case 6: {
                // Anchors the reply menu at the kt_item_menu view inside the row currently showing
                // this item. The same visibility rules as the topic menu apply, but managing a
                // reply uses type 3.
                View menuTarget = PageUtils.findViewForItem(
                        (ListView) getRootView().findViewById(R.id.lanvotec_topicrepley_listview),
                        selector).findViewById(R.id.kt_item_menu);
                PopupMenuParams params = new PopupMenuParams();
                params.anchor = menuTarget;
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                params.menu = new MenuBuilder(getAppContext());
                final Activity activity = (Activity) getAppContext();
                activity.getMenuInflater().inflate(R.menu.lanvotec_menu_topic, params.menu);
                final Reply reply = (Reply) target;
                if (!reply.creator.isSelf()) {
                    params.menu.removeItem(R.id.kt_menu_delete);
                }
                if (LoginManager.getLoginUser() == null || PermissionManager.role == 0) {
                    params.menu.removeItem(R.id.kt_menu_manage);
                }
                params.callback = new MenuItemListener() {
                    @Override
                    public void onItemClick(MenuPopupWindow menu, MenuItem menuItem) {
                        int id = menuItem.getItemId();
                        if (id == R.id.kt_menu_report) {
                            reportTopic((Reply) target);
                        } else if (id == R.id.kt_menu_delete) {
                            confirmDeleteReply(selector, (Reply) target);
                        } else if (id == R.id.kt_menu_manage) {
                            HashMap<String, Object> extras = new HashMap<String, Object>();
                            extras.put("model", reply);
                            extras.put("type", 3);
                            TopicManagePage manage = new TopicManagePage(getAppContext(), null, extras);
                            pushPage(getAppContext(), manage);
                        }
                    }
                    
                    @Override
                    public void onCancel(MenuPopupWindow menu) {
                        
                    }
                };
                showPopupMenu(params);
                break;
            }
            case 7:
            case 10:
                // Opens the sub-reply page for target unless the topic is demoted, in which case a
                // toast is shown instead. For action 10 the keyboard opens only on a normal topic,
                // and for action 7 it stays closed.
                if (topic != null) {
                    if (!topic.demoted) {
                        if (PageUtils.requireLogin(this, null)) {
                            HashMap<String, Object> params = new HashMap<String, Object>(1);
                            params.put("mode", target);
                            if (actionId == 10) {
                                params.put("isShowSoftInput", this.topic.isNormal());
                            } else {
                                params.put("isShowSoftInput", false);
                            }
                            SubReplyPage replyPage = new SubReplyPage(getAppContext(), null, params);
                            pushPage(getAppContext(), replyPage);
                        }
                    } else {
                        ToastUtil.showToast(R.string.kt_tip_reply_locked);
                    }
                }
                break;
            case 8: {
                // target must be a map holding the anchor view under "selectview" and the Answer
                // under "replymodel".
                HashMap<String,Object> params = (HashMap<String,Object>)target;
                View view = (View) params.get("selectview");
                showAnswerMenu((Answer)params.get("replymodel"), view, selector);
                break;
            }
            case 9:
                PageUtils.openTopicModel(this, (User) target);
                break;
            case 50: {
                String imageUrl = (String) target;
                // The gallery lists the topic's images first, then every vote option that has a
                // non-empty icon. Example: 2 topic images and 1 option icon give 3 entries, with
                // the icon at index 2. findImageIndex then picks the start position for the tapped
                // URL.
                ArrayList<ImageItemModel> images = new ArrayList<ImageItemModel>();
                if (topic.getImagePaths() != null) {
                    for (String url : topic.getImagePaths()) {
                        ImageItemModel image = new ImageItemModel();
                        image.url = url;
                        images.add(image);
                    }
                }
                if (topic.vote != null && topic.vote.options != null) {
                    for (PollOption option : topic.vote.options) {
                        if (!TextUtils.isEmpty(option.iconUrl)) {
                            ImageItemModel image = new ImageItemModel();
                            image.url = option.iconUrl;
                            images.add(image);
                        }
                    }
                }
                int imagePostion = TopicActions.findImageIndex(ItemAdapter
                        .from(listView), imageUrl, images);
                Intent intent = new Intent();
                HashMap<String, Object> extras = new HashMap<String, Object>();
                intent.putExtra("image_isPreview", true);
                intent.putExtra("image_postion", imagePostion);
                intent.putExtra("promote_enabled", true);
                extras.put("image_urls", images);
                PageUtils.showImagePreview(intent, extras, this);
                break;
            }
            case 1001:
                TopicActions.deleteTopic(getAppContext(), (Topic) target, this);
                break;
            case 1002:
                TopicActions.reportTopic(getAppContext(), (Topic) target, this);
                break;
            case 1003:
                TopicActions.likeTopic(getAppContext(), (Topic) target, this);
                break;
            case 1004:
                TopicActions.unlikeTopic(getAppContext(), (Topic) target, this);
                break;
            case 1010:
                if (PageUtils.requireLogin(this, null)) {
                    // 锁住投票view
                    VoteItem.inputLocked = true;
                    replyAdapter.voteButton.setEnabled(false);
                    TopicApi.voteTopic("" + topic.topicId, (String) target, new KTNetRequestAdapter() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest request,
                                                             boolean success, Object ret_succ, Object ret_fail) {
                                if (!isDetached()) {
                                    if (success) {
                                        // On success the chosen option is stored in extraText and
                                        // styleValue goes up by one. The header is told through
                                        // event 2 with state 1, and the vote text is rewritten. A
                                        // failure sends event 2 with state 0 and the error.
                                        topic.extraText = (String) target;
                                        topic.styleValue += 1;
                                        replyAdapter.handleEvent(2, 1, ret_succ);
                                        updateVoteText();
                                    } else {
                                        replyAdapter.handleEvent(2, 0, ret_fail);
                                        KTError err = (KTError) ret_fail;
                                        // Only error code 150103 adds a toast, and it is built
                                        // from target.
                                        if (err.code == 150103) {
                                            PageUtils.showErrorToast(target);
                                        }
                                    }
                                }
                            }
                        });
                }
                break;
            case 1011: 
                TopicActions.favoriteTopic(getAppContext(), this.topic, this);
                break;
            case 1012: 
                TopicActions.unfavoriteTopic(getAppContext(), this.topic, this);
                break;
            case 1013:
                // Shares with the popup anchored at the kt_share view in the page.
                share(getRootView().findViewById(R.id.kt_share));
                break;
            default:
                break;
        }
    }
    
    /**
     * Builds a menu for one answer that keeps only delete among the removable entries. Delete
     * stays when the logged-in user created the answer or has a nonzero role. A logged-in user is
     * required, since getLoginUser() is dereferenced without a null check.
     */
    public void showAnswerMenu(final Answer answer, View view, final ListItem item) {
        PopupMenuParams params = new PopupMenuParams();
        params.anchor = view;
        params.menu = new MenuBuilder(getAppContext());
        
        final Activity activity = (Activity) getAppContext();
        activity.getMenuInflater().inflate(R.menu.lanvotec_menu_topic, params.menu);
        
        if (!answer.creator.userId.equals(LoginManager.getLoginUser().userId)
                && LoginManager.getLoginUser().role == 0) {
            params.menu.removeItem(R.id.kt_menu_delete);
        }

        // Manage and report are always removed from answer menus.
        params.menu.removeItem(R.id.kt_menu_manage);
        params.menu.removeItem(R.id.kt_menu_report);
        
        params.callback = new MenuItemListener() {
            
            @Override
            public void onItemClick(MenuPopupWindow menu, MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == R.id.kt_menu_delete) {
                    // delete comment
                    confirmDeleteComment(item, answer);
                }
            }
            
            @Override
            public void onCancel(MenuPopupWindow menu) {
                
            }
        };
        PopupMenuHelper.showPopupMenu((Activity) AppContext.getContext(), params);
    }
    
    /**
     * Rewrites the vote header's content text with the updated styleValue, in the same format as
     * its title. voteView must be non-null when this runs.
     */
    public void updateVoteText() {
        KTEmojiText description = (KTEmojiText) voteView.findViewById(R.id.kt_content);
        description.setImageText(ToastUtil.format(AppContext.getContext().getString(R.string.kt_vote_is_ongoing),
                new Object[]{ToastUtil.formatNumber(topic.styleValue + "", 3)}));
    }
    
    @Override
    public void handleNotification(final Notification notify) {
        super.handleNotification(notify);
        if (notify.matchesName("kt.createdreply")) {
            // increase reply count
            previousTopic.replyCount++;
            replyAdapter.updateViews(true);            
            resetLoadState();
        } else if (notify.matchesName("kt.deletedtopic")) {
            onEnter(getAppContext());
        } else if (notify.matchesName("kt.likedtopic")) {
            // update liked status
            Topic topic = (Topic) notify.obj;
            // Events are matched against previousTopic's id, not the current topic, and are
            // ignored when previousTopic is null.
            if (previousTopic != null && topic.topicId == previousTopic.topicId) {
                if (previousTopic != null) {
                    previousTopic.likeCount++;
                    previousTopic.liked = true;
                }
                if (!isDetached() && replyAdapter != null) {
                    replyAdapter.handleEvent(1, 0, null);
                }
            }
        } else if (notify.matchesName("kt.unlikedtopic")) {
            Topic topic = (Topic) notify.obj;
            if (previousTopic != null && topic.topicId == previousTopic.topicId) {
                // update liked status
                if (previousTopic != null) {
                    previousTopic.likeCount--;
                    previousTopic.liked = false;
                }
                if (!isDetached() && replyAdapter != null) {
                    replyAdapter.handleEvent(1, 0, null);
                }
            }
        } else if (notify.matchesName("kt.favoritedtopic")) {
            Topic topic = (Topic) notify.obj;
            if (previousTopic != null && topic.topicId == previousTopic.topicId) {
                // update favorited status
                if (previousTopic != null) {
                    previousTopic.favoriteCount++;
                    previousTopic.favorited = true;
                }
                if (!isDetached() && replyAdapter != null) {
                    replyAdapter.handleEvent(1, 0, null);
                }
            }
        } else if (notify.matchesName("kt.unfavoritedtopic")) {
            Topic topic = (Topic) notify.obj;
            if (previousTopic != null && topic.topicId == previousTopic.topicId) {
                // update favorited status
                if (previousTopic != null) {
                    previousTopic.favoriteCount--;
                    previousTopic.favorited = false;
                }
                if (!isDetached() && replyAdapter != null) {
                    replyAdapter.handleEvent(1, 0, null);
                }
            }
        } else if (LoginManager.isLoginEvent(notify)) {
            loadTopic();
        } else if (notify.matchesName("kt.likedreply") || notify.matchesName("kt.unlikedreply")) {
            final Reply reply = (Reply) notify.obj;
            // Only a row currently visible is updated. Its item handles event 2 and then redraws;
            // rows off screen are left as they are.
            ListItem item = PageUtils.findVisibleItem(listView, reply.getId());
            if (item != null) {
                item.handleEvent(2, 0, null);
                item.refreshView(listView);
            }
        } else if (notify.matchesName("kt.reportedtopic")) {
            if (!isDetached()) {
                onEnter(getAppContext());
            }
        } else if (notify.matchesName("kt.reportedreply")) {
            Reply reply = (Reply) notify.obj;
            // The reported reply's row is looked up by the decimal string of replyId and removed
            // from the adapter if visible.
            ListItem item = PageUtils.findVisibleItem(listView, String.valueOf(reply.replyId));
            if (item != null) {
                ItemAdapter adapter = ItemAdapter.from(listView);
                adapter.removeItem(item);
                adapter.refresh();
            }
        } else if (notify.matchesName("kt.locktopicchange")) {
            Topic resultTopic = (Topic) notify.obj;
            if (previousTopic != null) {
                previousTopic.locked = resultTopic.locked;
            }
            if (!isDetached() && replyAdapter != null) {
                replyAdapter.handleEvent(1, 0, null);
            }
            // The quick action is hidden while the topic is locked and shows the reply background
            // otherwise. This follows the event's topic rather than calling isNormal.
            getPageConfig().quickActionRes = (resultTopic.locked)
                    ? 0 : R.drawable.lanvotec_reply_button_bg;
            updateQuickAction();
        } else if (notify.matchesName("kt.highlighttopicchange")
                || notify.matchesName("kt.unhighlighttopicchange")) {
            Topic resultTopic = (Topic) notify.obj;
            if (previousTopic != null) {
                previousTopic.highlighted = resultTopic.highlighted;
            }
            if (!isDetached() && replyAdapter != null) {
                replyAdapter.handleEvent(1, 0, null);
            }
        }
    }
    
    @Override
    public int[] getAdapterViewIds() {
        // Names the single list this panel pages, matching the ListView bound in onViewCreated.
        int[] ids = {R.id.lanvotec_topicrepley_listview};
        return ids;
    }
    
    @Override
    public int[] getFooterCounts() {
        // Returns two string resource ids rather than numbers: kt_no_more_reply first, then
        // kt_no_reply_yet.
        int[] counts = {R.string.kt_no_more_reply, R.string.kt_no_reply_yet};
        return counts;
    }

    @Override
    public void onQuickActionClick() {
        super.onQuickActionClick();
        if (PageUtils.requireLogin(this, null)) {
            // kt.createdreply is not in getEventNames. It is observed only from here, so the
            // count and list update only after a reply started from this page.
            NotificationCenter.addObserver(this, "kt.createdreply");
            Context context = getAppContext();
            HashMap<String, Object> params = new HashMap<String, Object>();
            Intent intent = new Intent();
            // Reuses the source draft only while its status is 0; otherwise a new draft is built
            // from the current topic. The draft is passed to PublishPage under key "draft".
            params.put("draft", this.draft != null && this.draft.status == 0
                    ? this.draft : DraftHelper.createTopicDraft(context, this.topic));
            PublishPage editPage = new PublishPage(context, intent, params);
            pushPage(context, editPage);
        }
    }
}
