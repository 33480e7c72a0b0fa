/*
 * Shows one collection as a scrolling list: a detail header, an optional share-reward header above
 * it, and the collection's topics as rows, with a footer line under them. The constructor takes
 * the collection from the "mode" param, or builds a stub holding only an id from the intent.
 * createView starts loadCollection. On success the fetched collection replaces the stub,
 * refreshHeader rebuilds the headers, and loadTopicSummaries fetches status for all topic ids in
 * one request, merges it into the topics by id, and binds them through bindTopics. Like and unlike
 * notifications change the like count in place. Sharing opens a share menu, and when a reward is
 * attached a successful share posts an action that may open a reward page.
 */
package com.elmetia.social.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BatchDownloadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.adapter.TopicItemAdapter;
import com.elmetia.collection.CollectionDetailView;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.ActionApi;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper.PopupMenuParams;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.ActionResult;
import com.elmetia.model.CollectionItem;
import com.elmetia.model.GameConfig;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.Topic;
import com.elmetia.model.Topic.TopicStatus;
import com.elmetia.network.request.RequestManager.RequestOptions;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.sdk.R;
import com.elmetia.sns.KTSNSUtils;
import com.elmetia.sns.ShareContent;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PressFeedbackTouchListener;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The page is its own ItemActionListener: bindTopics builds each row with this page, so row
 * actions come back through onItemAction.
 */
public class CollectionsDetailController extends PagedListPanel implements ItemActionListener{
    /**
     * Set by onBackPressed just before it reloads. When a load fails it is cleared instead of
     * calling hideLoading.
     */
    public boolean needsReload;
    /**
     * The detail header, created lazily by refreshHeader and set back to null by resetList and
     * onDestroy.
     */
    public CollectionDetailView topicsController;
    /**
     * Replaced by each successful load and set to null in onDestroy, which makes loadCollection
     * and the title share button stop early.
     */
    public CollectionItem collection; 
    /**
     * Assigned only in the load callback, just before collection is overwritten.
     */
    public CollectionItem previousCollection;
    /**
     * Computed once in the constructor. It decides whether the title bar gets a share button and
     * whether refreshHeader builds the reward header.
     */
    public boolean shareEnabled;
    /**
     * Inflated lazily by buildShareHeader. While non-null it is already attached to the list as a
     * header.
     */
    public View shareHeaderView;
    /**
     * The footer's label. After each load it switches between the no-topics text and the
     * no-more-topics text.
     */
    public TextView footerText;;
    public String sourcePage;
    public boolean initialized=false;

    @SuppressWarnings("unchecked")
	public CollectionsDetailController(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        collection = (CollectionItem) params.get("mode");
        if (collection == null) {
            ArrayList<String> _array = intent.getStringArrayListExtra("page-params");
            String cid = (_array.get(0));
            // The stub holds only the id. The title, topics and reward fill in once loadCollection
            // replaces it.
            CollectionItem _c = new CollectionItem();
            _c.collectionId = cid;
            collection = _c;
        }
        sourcePage = (String) params.get("source");
        // A null share target list means sharing is off for the whole page.
        shareEnabled = KTSNSUtils.getShareTargets(getAppContext()) != null;
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_collections_detail_layout;
        options.name = "collection";
    }

    @Override
    public String[] getEventNames() {
        // Only these names reach handleNotification below.
        return new String[] { "kt.deletedtopic", "kt.likedtopic", "kt.unlikedtopic" };
    }

    @Override
    public View createView(Context context) {
        View v = super.createView(context);
        // Assigns the inherited listView field, which refreshHeader, bindTopics and onItemAction
        // all use.
        listView = (ListView) v.findViewById(R.id.lanvotec_collections_listview);
        
        Activity activity = (Activity) AppContext.getContext();
        //footer
        View layout = activity.getLayoutInflater().inflate(
                R.layout.lanvotec_adapterview_footer, null);
        layout.setVisibility(View.VISIBLE);
        layout.setOnClickListener(null);

        TextView tvload = (TextView) layout.findViewById(R.id.lanvotec_footerview_text);
        tvload.setVisibility(View.VISIBLE);
        // The footer starts with the no-more-topics text until the first load decides between the
        // two texts.
        tvload.setText(R.string.kt_no_more_topic);
        // The footer is added here, before bindTopics or resetList sets any adapter.
        listView.addFooterView(layout);
        footerText = tvload;
        // The first load starts here, before onViewCreated runs. Its callback reaches the list
        // through getRootView() and footerText, so both must already be set at this point.
        loadCollection();

        return v;
    }
    
    @Override
    public void onViewCreated(Context context, View view) {

		super.onViewCreated(context, view);
		
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("source_page", sourcePage);
        map.put("collection_id", collection.collectionId);

    }
    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }
    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    public void onDestroy(Context context) {
        // With collection null, a later loadCollection only ends the refresh spinner, and the
        // title share button shows a removed-content toast.
        collection = null;
        topicsController = null;
        super.onDestroy(context);
    }
    
    /**
     * When there is no reward or sharing is off, the detail header is attached at once. Otherwise
     * the reward icons are downloaded first, and the share header is attached before the detail
     * header is re-added, so the share header sits above it.
     */
    public void refreshHeader(View root) {
        Activity activity = (Activity) getAppContext();
        if (topicsController == null) {
            topicsController = new CollectionDetailView(collection, this);
            // Runs only when the detail view is first created, not on later reloads.
            topicsController.loadImage();
        }
        
        if (collection.shareReward == null || !shareEnabled) {
            // Each header is removed before the detail view is added again, so repeated loads
            // never attach it twice.
            listView.removeHeaderView(topicsController.getView());
            if (shareHeaderView != null) {
                listView.removeHeaderView(shareHeaderView);
            }
            listView.removeHeaderView(topicsController.getView());
            // Passing false as the selectable flag keeps the header from acting as a clickable
            // list item.
            listView.addHeaderView(topicsController.getView(), null, false);
            showContent();
        } else {
            // keys[i] is built from items.get(i), and buildShareHeader relies on bitmaps[i] lining
            // up with the same item.
            ArrayList<KTRewardItem> _items = (ArrayList) collection.shareReward.items;
            String[] keys = new String[_items.size()];
            KTRewardItem _item;
            for (int i = 0; i < keys.length; i++) {
                _item = _items.get(i);
                // Each icon URL asks for a square image of CoreDefaults.iconSize on both sides.
                keys[i] = ToastUtil.buildImageUrl(_item.getIcon(),CoreDefaults.iconSize, CoreDefaults.iconSize);
            }
            
            BitmapUtil.batchDownload(keys, BitmapCacheManager.getThumbnailCache(), new BatchDownloadListener() {
                
                @Override
                public void onDownloadFailed(String[] urls) {
                    
                }

                @Override
                public void onDownloadFinished(String[] urls, Bitmap[] bitmaps) {
                    // The download may finish after the page is gone. In that case the views are
                    // left alone.
                    if(!isDestroyed()) {
                        buildShareHeader(urls, bitmaps);
                        listView.removeHeaderView(topicsController.getView());
                        listView.addHeaderView(topicsController.getView(), null, false);
                        showContent();
                    }
                }
            });
        }
    }
    
    /**
     * Clearing the field makes the next buildShareHeader inflate and attach a fresh view.
     */
    public void removeShareHeader() {
        if (shareHeaderView != null) {
            ListView pullRefreshViewGroup = (ListView) getRootView().findViewById(R.id.lanvotec_collections_listview);
            pullRefreshViewGroup.removeHeaderView(shareHeaderView);
            shareHeaderView = null;
        }
    }
    
    /**
     * When shareHeaderView already exists, only its texts are refreshed and it is not attached
     * again.
     */
    public void buildShareHeader(String[] keys, Bitmap[] bitmaps) {
        Activity activity = (Activity) getAppContext();
        boolean added = true;
        if (shareHeaderView == null) {
            shareHeaderView = activity.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
            added = false;
        }
       
        ((TextView) shareHeaderView.findViewById(R.id.kt_item_title)).setText(R.string.kt_campaign_share_Collections);
        
        // The text is the rewards label followed by one entry per item: an optional image token,
        // then name, 'x' and value, with ", " between entries. Two items Gold 5 and Gem 1, with an
        // icon only for Gold, give the label, then the token, then "Goldx5, Gemx1".
        int _len = collection.shareReward.items.size();
        StringBuilder _sb = new StringBuilder();
        _sb.append(activity.getString(R.string.kt_campaign_rewards));
        KTRewardItem _reward;
        HashMap<String, Bitmap> imgMap = new HashMap<String, Bitmap>();
        for (int i = 0; i < _len; i++) {
              if(bitmaps[i]!= null){
                  // The token is i plus the current time in milliseconds, written as digits: i=2
                  // at time 1000 gives "1002". It is registered in imgMap with its bitmap and also
                  // placed in the text.
                  String substring = String.valueOf(i+System.currentTimeMillis());
                  _sb.append(substring);
                  imgMap.put(substring, bitmaps[i]);
              }
              _reward = (KTRewardItem) collection.shareReward.items.get(i);
              _sb.append(_reward.getName());
              _sb.append('x');
              _sb.append(_reward.getValue());
              if (i < _len - 1)
                  _sb.append(", ");
        }

        ((KTEmojiText)shareHeaderView.findViewById(R.id.kt_content)).setTextImageMap(imgMap);
        ((KTEmojiText)shareHeaderView.findViewById(R.id.kt_content)).setImageText(_sb.toString());
        
        
        TextView dateView = (TextView) shareHeaderView.findViewById(R.id.kt_item_time);
        String _show = getAppContext().getResources().getString(R.string.kt_campaign_remain)
                + " ";
        long time = collection.shareReward.duration;
        String _dTime = DateUtils.formatRemainTime(time);
        // The time is hidden when the duration is negative or the formatter returns null.
        // INVISIBLE keeps the row's space.
        if (time < 0 || _dTime == null) {
            dateView.setVisibility(View.INVISIBLE);
        } else {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(_show + _dTime);
        }
        
        // Listeners and attachment happen only on first inflation, so rebuilding with new data
        // does not stack click handlers.
        if (!added) {
            shareHeaderView.setOnTouchListener(new PressFeedbackTouchListener() );
            shareHeaderView.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Tapping the header starts the same share flow as the title button, but
                    // without the throttle check.
                    shareCollection();
                }
            });
            
            ListView pullRefreshViewGroup = (ListView) getRootView().findViewById(R.id.lanvotec_collections_listview);
            pullRefreshViewGroup.addHeaderView(shareHeaderView);
        }
    }
    
    /**
     * Called from createView, onReload and onBackPressed. The result is handled only while the
     * page is alive.
     */
    public void loadCollection() {
        if (collection == null) {
            getRefreshView().onRefreshComplete();
            return;
        }
        // The returned request id is passed to addRequestTag below.
        int requestId = TopicApi.getCollectionDetail(collection.collectionId, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object data,Object msg) {
                if (!isDestroyed()) {
                    getRefreshView().onRefreshComplete();
                    if (success) {
                        // The copy from before this load is kept in previousCollection.
                        previousCollection = collection;
                        collection = (CollectionItem) data;
                        // refreshHeader creates topicsController on the first load, so it must run
                        // before the setTopic call that follows.
                        refreshHeader(getRootView());
                        topicsController.setTopic(collection);
                        if (collection.topics ==null || collection.topics.size()==0) {
                            footerText.setText(R.string.kt_no_topic_yet);
                        }else {
                            footerText.setText(R.string.kt_no_more_topic);
                        }
                        // On success, content is shown later by loadTopicSummaries or by the
                        // header download.
                        loadTopicSummaries(collection.topics);
                    } else {
                    	PullRefreshView pullRefreshViewGroup = (PullRefreshView) getRootView().findViewById(R.id.lanvotec_pull_refresh_viewgroup);
                    	pullRefreshViewGroup.onRefreshComplete();
                        // A reload started by onBackPressed only clears the flag. Any other failed
                        // load hides the loading indicator.
                        if (needsReload) {
                            needsReload = false;
                        } else{
                            hideLoading();
                        }
                        hideContent();
                        // msg is treated as a KTError. For code 150103 the headers and rows are
                        // also cleared through resetList.
                        if (((KTError) msg).code == 150103) {
                            resetList();
                        }
                        PageUtils.showErrorToast(msg);
                    }
                }
            }
        });
        addRequestTag(requestId);
    }

    /**
     * Topic ids are joined with commas and the last comma is removed: ids 7, 9 and 12 become
     * "7,9,12".
     */
    public void loadTopicSummaries(final ArrayList<Topic> topics) {
        int requestId;
        int len = topics == null ? 0 : topics.size();
        StringBuilder _b = new StringBuilder();
        for (int i = 0; i < len; i++) {
            Topic _t = topics.get(i);
            _b.append(_t.topicId).append(',');
        }
        if(_b.length() > 0)
            _b = _b.deleteCharAt(_b.length() - 1);
        String tIds = _b.toString();
        // A null or empty topic list binds an empty adapter and shows content without making a
        // request.
        if (TextUtils.isEmpty(tIds)) {
            bindTopics(topics);
            showContent();
            return;
        }
        
        RequestOptions requestOpt = RequestOptions.obtain();
        requestOpt.retryEnabled = true;
        // A final copy of the count, read inside the callback below.
        final int total = len;
        requestId = TopicApi.getTopicSummaries(tIds,requestOpt, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request,
                    boolean success, Object data, Object msg) {
                // The loading indicator is hidden whether the request succeeds or fails.
                hideLoading();
                if (success) {
                    ListResponseSpec _response = (ListResponseSpec) data;
                    if (_response != null) {
                        Topic topic;
                        TopicStatus ts;
                        ArrayList<JsonModel> items = _response.getItems();
                        // The response items are read as TopicStatus entries through a cast via
                        // Object.
                        ArrayList<TopicStatus> rewards = items==null ? null : (ArrayList<TopicStatus>)(Object)items;
                        for (int i = 0; i < total; i++) {
                            topic = topics.get(i);
                            int size = rewards == null ? 0 : rewards.size();
                            for (int j = 0; j < size; j++) {
                                ts = rewards.get(j);
                                // For each topic, the first status whose topicId equals it under
                                // == is applied, and the search stops there.
                                if (topic.topicId == ts.topicId) {
                                    ts.applyTo(topic);
                                    break;
                                }
                            }
                        }
                        // The topics are rebound only when the response is non-null, but content
                        // is shown either way.
                        bindTopics(topics);
                    }
                    showContent();
                } else {
                    // A failed request logs the error code, shows the error description in a toast
                    // and hides the content.
                    KTError _e = (KTError) msg;
                    KTLog.d("KTCollectionsDetailsController", "topicSummaries failed, errorCode = "+ _e.code);
                    ToastUtil.showToast(_e.description);
                    hideContent();
                }
            }
        });
        addRequestTag(requestId);
        
    }

    /**
     * Detaches both headers, drops the detail view, and sets an adapter built with a null list,
     * which leaves no rows.
     */
    public void resetList() {
        ListView pullRefreshViewGroup = (ListView) getRootView().findViewById(R.id.lanvotec_collections_listview);
        if (topicsController != null && topicsController.getView() != null) {
            pullRefreshViewGroup.removeHeaderView(topicsController.getView());
            topicsController = null;
        }
        if (shareHeaderView != null) {
            pullRefreshViewGroup.removeHeaderView(shareHeaderView);
            shareHeaderView = null;
        }
        pullRefreshViewGroup.setAdapter(new ItemAdapter(getAppContext(),pullRefreshViewGroup, null));
        setFooterState(0);
    }
    
    @Override
    public void onReload() {
        loadCollection();
    }

    /**
     * Each call builds a new adapter from scratch rather than updating the current one.
     */
    public void bindTopics(final ArrayList<Topic> topics) {
        int len = topics == null ? 0 : topics.size();
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            Topic topic = topics.get(i);
            TopicItemAdapter item = new TopicItemAdapter(this, topic);
            list.add(item);
        }
        ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, list);
        listView.setAdapter(adapter);
    }

    @Override
    public View createTitleBar(Context context) {
        Activity activity = (Activity) context;
        PageParams params = new PageParams();
        params.title = context.getString(R.string.kt_collection);
        params.showBack = true;
        params.hideButtons = true;

        if (shareEnabled) {
            params.addButton(R.drawable.lanvotec_icon_share, new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (collection == null) {
                        ToastUtil.showToast(R.string.kt_content_already_removed);
                    } else if (!DateUtils.isThrottled()) {
                        shareCollection();
                    }
                }
            });
        }
        
        View titleBar = PageBuilder.createTitleBar(context, this, params);
        return titleBar;
    }

    /**
     * Builds the share content from the current collection and opens the share menu anchored at
     * the title bar.
     */
    public void shareCollection() {
        ShareContent _params = new ShareContent();
        final String appName = getAppContext().getString(R.string.kt_topic_share);
        String description = ToastUtil.format(appName, new Object[] { GameConfig.appName });
        _params.title = collection.title;
        _params.description = description;
        _params.text = collection.shareUrl;
        _params.analyticsEvent = "elmetia_sns_share_success";
        _params.subject = collection.shareTitle;
        _params.shareSummary = collection.shareSummary;
        // With a reward attached, neither the reward report nor the success tip is used, and the
        // callback below handles the outcome instead.
        _params.reportReward = collection.shareReward == null;
        _params.showSuccessTip = collection.shareReward == null;
        _params.directShare = false;
        _params.shareType = 1;
        _params.shareId = String.valueOf(collection.collectionId);
        _params.imagePath = collection.coverIconUrl;
        
        PopupMenuParams menuParams = new PopupMenuParams();
        menuParams.anchor = getTitleBar();
        // The menu is offset by the title bar's full width and uses right and top gravity.
        menuParams.offsetX = menuParams.anchor.getWidth();
        menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
        menuParams.menuType = 1;
        
        if (collection.shareReward != null) {
            _params.callback = new KTPluginExecutor.CallbackAdapter() {
                @Override
                public void onExecutionSuccess(Object data) {
                    // After the share plugin reports success, action type 1 is posted for this
                    // collection id.
                    int requestId = ActionApi.postAction(1, String.valueOf(collection.collectionId) ,null, new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object data,Object msg) {
                            if (success) {
                                ActionResult model = (ActionResult) data;
                                // With a reward, the share header is removed, a RewardSharePage is
                                // pushed with the result under "model", and the reward is finished
                                // by msgId. Without one, an expired toast shows and the header is
                                // removed.
                                if (model.hasReward) {
                                    //now go to share campaign page
                                    removeShareHeader();
                                    
                                    HashMap<String,Object> params = new HashMap<String, Object>();
                                    params.put("model", model);
                                    
                                    RewardSharePage sharedPage = new RewardSharePage(getAppContext(), null, params );
                                    pushPage(getAppContext(), sharedPage);
                                    
                                    ActionApi.finishReward(model.msgId, null);
                                } else {
                                    ToastUtil.showToast(R.string.kt_reward_expired);
                                    removeShareHeader();
                                }
                            } else {
                                PageUtils.showErrorToast(msg);
                            }
                        }
                    });
                    addRequestTag(requestId);
                }

                @Override
                public void onExecutionFailure(KTPluginError error) {
                }
            };
        }
        
        // The popup params are prepared before the menu is shown.
        preparePopupParams(menuParams);
        
        KTSNSUtils.showShareMenu(this, AppContext.getContext(), _params, menuParams);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        needsReload = true;
        this.loadCollection();
    }

    @Override
    public void onItemAction(ListItem item, int actionCode, Object value) {
        switch (actionCode) {
            case 0: {
                PageUtils.openTopicModel(this,
                        value);
                break;
            }
            case 1: {
                HashMap<String,Object> params = new HashMap<String, Object>();
                params.put("mode", value);
                TopicPage topicPage = new TopicPage(getAppContext(),null, params);
                this.pushPage(getAppContext(), topicPage);
                
                final HashMap<String, Object> map = new HashMap<String, Object>();
                // For code 1, value must be a Topic, because it is cast to read topicId.
                map.put("collection_id", collection.getId());
                map.put("topic_id", ((Topic)value).topicId);

                break;
            }
            case 50 : {
			    // For code 50, value must be a String, the image to preview.
			    TopicActions.openImagePreview((String)value, listView, CollectionsDetailController.this, true);
				break;
    		}
        }
    }

    @Override
    public void handleNotification(Notification n) {
        super.handleNotification(n);
        // A deleted topic notification changes nothing on this page.
        if (n.matchesName("kt.deletedtopic")) {
            
        } else if (n.matchesName("kt.likedtopic")) {
            // Counts change on the current collection. The header
            // is then refreshed in place, but only while the page is alive and the detail view
            // exists.
            if (collection != null) {
                collection.likeCount++;
            }
            if(!isDestroyed() && topicsController!=null){
                topicsController.handleEvent(1, 0, null);
            }
        } else if (n.matchesName("kt.unlikedtopic")) {
            // Mirrors the liked case: the count goes down by one, and the header is refreshed
            // under the same conditions.
            if (collection != null) {
                collection.likeCount--;
            }
            if(!isDestroyed() && topicsController!=null){
                topicsController.handleEvent(1, 0, null);
            }
        }
    }

    @Override
    public int[] getAdapterViewIds() {
        // The only adapter view on this page is the collection list.
        return new int[] { R.id.lanvotec_collections_listview };
    }
}
