/*
 * Shows one reply with its sub replies in a paged list and lets the user answer through a
 * soft-input bar. The Reply from extras fills two list headers, loadSubReplies fetches pages, and
 * showSubReplyList replaces or extends the wrapped ItemAdapter. model.extraTime and
 * model.extraCreator are shared state: a nonzero extraTime names the sub reply being answered, set
 * by item action 1, cleared by a tap on the header, and sent with each new sub reply. Like
 * notifications redraw the header button; a posted sub reply reloads the list from its first page.
 */
package com.elmetia.social.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.adapter.TopicReplyAdapter2;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.collection.DialogHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.core.page.SoftInputPage;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Answer;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.PermissionManager;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.publish.ImageLoaderWithPlaceholder;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PageContainer;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubReplyPage extends PagedListPanel implements
        View.OnClickListener, ItemActionListener, SoftInputPage.SendListener {

    /**
     * First list header, inflated in bindHeader, holding the reply's avatar, name, time, text,
     * images, menu, like and reply controls.
     */
    public ViewGroup headerView;
    public ActionButton likeButton;
    public ViewGroup inputContainer;
    public PageContainer inputBar;
    public SoftInputPage replyEditor;
    /**
     * Second list header; its replay-detail link and tag are hidden, and only its to-topic link
     * gets a click listener.
     */
    public View profileHeaderView;
    /**
     * Stays true until the first page is shown, so the editor is cleared on that page only, and
     * only when showSoftInput is set.
     */
    public boolean firstLoad = true;
    public Reply model;
    public boolean showSoftInput = false;

    /**
     * Written from the first visible position just before a send, and on a first page from the
     * index of the sub reply whose id equals model.extraTime.
     */
    public int listPosition;
    /**
     * Top in pixels of the first visible child, saved with listPosition before a send; 0 when the
     * list has no children.
     */
    public int scrollOffset;

    public SubReplyPage(Context context, Intent data,
            HashMap<String, Object> extras) {
        super(context, data, extras);
        // The Reply is read from the key "mode" and must be present, since this constructor and
        // most handlers dereference it.
        model = (Reply) extras.get("mode");
        if (extras.containsKey("isShowSoftInput")) {
            // A value under "isShowSoftInput" must be a Boolean; an absent key keeps the default
            // false.
            this.showSoftInput = (Boolean) extras
                    .get("isShowSoftInput");
        }
        // For a reply whose isNormal() is false the request is dropped, so showSoftInput ends
        // false whatever the extras said.
        this.showSoftInput &= this.model.isNormal();
    }

    @Override
    public void configurePage(BasePage.PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_reply_details;
        options.name = "reply";
    }

    @Override
    public String[] getEventNames() {
        return new String[] { "kt.likedreply",
                "kt.unlikedreply",
                "kt.reportedreply" };
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        listView = (ListView) view.findViewById(R.id.kt_sub_reply_listview);
        inputContainer = (ViewGroup) view.findViewById(R.id.kt_input_container);
        // The input container in the layout must be a ViewFlipper, because the PageContainer is
        // built over it.
        inputBar = new PageContainer(context, (ViewFlipper) inputContainer);

        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("maxLength", 200);
        replyEditor = new SoftInputPage(getAppContext(), options, this);
        inputBar.pushPage(getAppContext(), replyEditor, null, null);

        attachToContainer(inputBar);

        // bindHeader needs listView assigned above, because it adds both header views to it.
        bindHeader();

        // A nonzero extraTime on arrival means the page opens aimed at a sub reply, so
        // extraCreator must then be set; the hint reads "<create reply text> nickname:".
        if (model.extraTime != 0L) {
            String hint = AppContext.getContext().getString(
                    R.string.kt_create_reply)
                    + " " + model.extraCreator.nickname + ":";
            replyEditor.setHint(hint);
        }

        // Both headers are added before any adapter is set; with headers present, ListView wraps
        // the adapter in a HeaderViewListAdapter, which the casts elsewhere in this class rely on.
        bindListView(listView);
        showLoading();
        // onBackPressed resets the paging state and calls onReload, so this call starts the first
        // fetch of sub replies.
        onBackPressed();

        headerView.findViewById(R.id.kt_item_menu).setOnClickListener(this);
        headerView.findViewById(R.id.kt_like).setOnClickListener(this);
        headerView.findViewById(R.id.kt_sub_replay).setOnClickListener(this);
        headerView.findViewById(R.id.kt_item_avatar).setOnClickListener(this);
        headerView.findViewById(R.id.kt_item_title).setOnClickListener(this);
        headerView.findViewById(R.id.kt_item_time).setOnClickListener(this);
        headerView.findViewById(R.id.kt_item_content).setOnClickListener(this);

        // Any touch on the list or the header hides the editor through releaseViews; returning
        // false leaves the event unconsumed, so scrolling and clicks still work.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                replyEditor.releaseViews();
                return false;
            }
        });

        headerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                replyEditor.releaseViews();
                return false;
            }
        });

        // This link lives in profileHeaderView, which bindHeader inflates, so the lookup must come
        // after bindHeader.
        View topictolistView = profileHeaderView
                .findViewById(R.id.kt_user_profile_to_topic_detail);
        topictolistView.setOnClickListener(this);

        showContent();
    }

    public void bindHeader() {
        headerView = (ViewGroup) View.inflate(AppContext.getContext(),
                R.layout.kt_topic_sub_replay_list_header, null);

        profileHeaderView = View
                .inflate(AppContext.getContext(),
                        R.layout.kt_user_profile_sub_reply_header2, null);

        View subreplyView = profileHeaderView
                .findViewById(R.id.kt_user_profile_to_replay_detail);
        subreplyView.setVisibility(View.GONE);
        View tagView = profileHeaderView.findViewById(R.id.kt_tag);
        tagView.setVisibility(View.GONE);

        // The order fixes the positions: the reply header comes first and the profile header
        // second, above every sub reply row.
        listView.addHeaderView(headerView);
        listView.addHeaderView(profileHeaderView);

        if (model != null) {
            ImageView avatarView = (ImageView) headerView
                    .findViewById(R.id.kt_item_avatar);

            // A deleted reply passes a null URL to loadAvatar, shows "..." as its name and an
            // empty time, so its creator is not read for these fields.
            String url = model.isDeleted() ? null : model.creator.headUrl;
            PageUtils.loadAvatar(url, new ImageLoader(avatarView,
                    BitmapCacheManager.getThumbnailCache()), avatarView, false);

            TextView nameText = (TextView) headerView
                    .findViewById(R.id.kt_item_title);
            nameText.setText(model.isDeleted() ? "..." : model.creator.nickname);

            TextView timeText = (TextView) headerView
                    .findViewById(R.id.kt_item_time);
            // The create time is scaled by 1000 before formatting; for example, 90 becomes 90000.
            timeText.setText(model.isDeleted() ? "" : String.valueOf(DateUtils.formatTime(
                    getAppContext(), model.getCreateTime() * 1000L, false)));

            KTEmojiText contentText = (KTEmojiText) headerView
                    .findViewById(R.id.kt_item_content);
            // For a deleted reply only the text changes; visibility is set only in the other
            // branch, so it keeps the layout's setting.
            if(model.isDeleted()){
                contentText.setText(R.string.kt_content_already_removed);
            }else{
                contentText.setVisibility(View.VISIBLE);
                contentText.setImageText(model.getContent2().trim());
            }

            List<String> images = model.getImagePaths();
            ImageView imageView = (ImageView) headerView
                    .findViewById(R.id.kt_item_image);
            View imageGrid = headerView.findViewById(R.id.kt_item_images);
            // A null or empty image list hides both the single image view and the grid; otherwise
            // both are handed to bindImageGrid at reply width.
            if (images == null || images.isEmpty()) {
                imageView.setVisibility(View.GONE);
                imageGrid.setVisibility(View.GONE);
            } else {
                ImageLoaderWithPlaceholder loader = new ImageLoaderWithPlaceholder(
                        imageView, BitmapCacheManager.getNormalCache(),
                        LayoutMetrics.replyWidth);
                loader.setPlaceholderResId(-1);
                PageUtils.bindImageGrid(images, imageView, imageGrid, false,
                        LayoutMetrics.replyWidth, loader, this);
            }

            // The like button shows likeCount and is in the liked state when liked is above 0;
            // handleNotification repeats these two calls with true as the last argument.
            likeButton = new ActionButton(getAppContext(),
                    headerView.findViewById(R.id.kt_like));
            likeButton.setIcon(R.drawable.kt_icon_like);
            likeButton.setCount(model.likeCount);
            likeButton.setState(getAppContext(), model.liked > 0, false);
            likeButton.getView().setVisibility(View.VISIBLE);

            // The reply button only gets its icon here; its clicks come from the listener set on
            // kt_sub_replay in onViewCreated.
            ActionButton replyButton = new ActionButton(getAppContext(),
                    headerView.findViewById(R.id.kt_sub_replay));
            replyButton.setIcon(R.drawable.lanvotec_icon_reply);

        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.kt_like) {
            // Only liked == 1 sends an unlike; any other value sends a like.
            if (model.liked == 1) {
                TopicActions.unlikeReply(getAppContext(), model, this);
            } else {
                TopicActions.likeReply(getAppContext(), model, this);
            }
        } else if (id == R.id.kt_item_avatar) {
            PageUtils.openTopicModel(this, model.creator);
        } else if (id == R.id.kt_item_title || id == R.id.kt_item_time
                || id == R.id.kt_item_content || id == R.id.kt_sub_replay) {
            // A tap on the header aims the next send at the reply itself: the input opens empty
            // with the default hint, and extraTime 0 with a null extraCreator becomes the target.
            // A reply that is not normal only shows a locked toast.
            if (model.isNormal()) {
                replyEditor.showInput();
                replyEditor.clear();
                replyEditor.setHint(getAppContext().getString(
                        R.string.kt_publish_content_placeholder));
                model.extraTime = 0L;
                model.extraCreator = null;
            } else {
                ToastUtil.showToast(R.string.kt_locked);
            }
        } else if (id == R.id.kt_item_menu) {
            PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
            params.anchor = v;
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.menu = new MenuBuilder(getAppContext());
            ((Activity) getAppContext()).getMenuInflater().inflate(
                    R.menu.lanvotec_menu_topic, params.menu);
            // The full topic menu is trimmed: delete stays only for the reply's own author, and
            // manage only for a logged-in user whose PermissionManager.role is nonzero; report is
            // never removed here.
            if (!model.creator.isSelf()) {
                params.menu.removeItem(R.id.kt_menu_delete);
            }
            if (LoginManager.getLoginUser() == null || PermissionManager.role == 0) {
                params.menu.removeItem(R.id.kt_menu_manage);
            }
            params.callback = new MenuPopupWindow.MenuItemListener() {

                @Override
                public void onItemClick(MenuPopupWindow window, MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.kt_menu_report) {
                        reportReply();
                    } else if (id == R.id.kt_menu_delete) {
                        deleteReply();
                    } else if (id == R.id.kt_menu_manage) {
                        // The manage page gets the reply under "model" with type 3, the same type
                        // number reportReply sends for a reply.
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("model", model);
                        data.put("type", 3);
                        BasePage page = new TopicManagePage(getAppContext(), null,
                                data);
                        pushPage(getAppContext(), page);
                    }
                }

                @Override
                public void onCancel(MenuPopupWindow window) {

                }
            };
            showPopupMenu(params);
        } else if (id == R.id.kt_user_profile_to_topic_detail) {
            // A Topic is built with only topicId set and isDeleted forced to false, so
            // openTopicList receives a topic that reports itself as not deleted.
            Topic d = new Topic() {
                @Override
                public boolean isDeleted() {
                    return false;
                }
            };
            d.topicId = model.topicId;
            PageUtils.openTopicList(getAppContext(), this, d);
        }
    }

    /**
     * Builds list items for one page of sub replies. Page numbers other than the first append to the
     * items in the existing adapter; the first page creates a new adapter. A null models list
     * counts as empty. Every element must be an Answer.
     */
    public void showSubReplyList(ArrayList<? extends JsonModel> models,
            int page) {

        int count = models == null ? 0 : models.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        for (int i = 0; i < count; i++) {
            Answer subreply = (Answer) models.get(i);
            TopicReplyAdapter2 item = new TopicReplyAdapter2(this, subreply);
            items.add(item);
            // Only the first page is searched; for example, when extraTime equals the
            // replyAnswerId of the third model, listPosition becomes 2, and a later match would
            // overwrite it.
            if (isFirstPage(page)) {
                if (subreply.replyAnswerId == model.extraTime) {
                    listPosition = i;
                }
            }
        }

        if (!isFirstPage(page)) {
            // Later pages reach the ItemAdapter through the HeaderViewListAdapter that ListView
            // puts around it; a first page must already have set that adapter.
            ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) listView
                    .getAdapter()).getWrappedAdapter();
            adapter.addItems(items);
            adapter.refresh();
        } else {
            // A first page always builds a fresh adapter, so a reload replaces every earlier row.
            if (firstLoad && showSoftInput) {
                replyEditor.clear();
            }
            firstLoad = false;
            ItemAdapter adapter = new ItemAdapter(getAppContext(), listView,
                    items);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = true;
        params.title = AppContext.getContext().getResources()
                .getString(R.string.kt_create_reply);
        return PageBuilder.createTitleBar(getAppContext(), this, params);
    }

    @Override
    public void send(String content) {
        // Position and offset are saved before the request is made; the success path then reloads
        // the list through onBackPressed.
        this.listPosition = this.listView.getFirstVisiblePosition();
        View view = this.listView.getChildAt(0);
        // With no child views getChildAt returns null, and the offset falls back to 0.
        this.scrollOffset = view == null ? 0 : view.getTop();
        createSubReply(content);

    }

    public void createSubReply(String content) {
        // The target sent is model.extraTime: 0 after a header tap, or the id of the sub reply
        // chosen through item action 1.
        int requestTag = TopicApi.createReplyAnswer(model.replyId, content,
                model.extraTime, new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request,
                            boolean success, Object jsonModel,
                            Object errorModel) {

                        if (success) {
                            // Success broadcasts "kt.createsubreply" and calls onBackPressed,
                            // which resets paging and reloads; the page stays open and fetches the
                            // new sub reply from the first page.
                            NotificationCenter
                                    .postNotification("kt.createsubreply");
                            onBackPressed();
                        } else {
                            // A failure without an error model shows nothing.
                            if (errorModel != null) {
                                PageUtils.showErrorToast(errorModel);
                            }
                        }
                    }
                });

        addRequestTag(requestTag);
    }

    public void reportReply() {
        if (!PageUtils.requireLogin(this, null)) {
            return;
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("reportId", model.replyId);
        data.put("type", 3);
        BasePage panel = new ReportSelectionHolder(getAppContext(), null, data);
        pushPage(getAppContext(), panel);
    }

    public void deleteReply() {
        if (!PageUtils.requireLogin(this, null)) {
            return;
        }

        Context context = getAppContext();
        DialogHelper.showDialog(context, null,
                context.getString(R.string.kt_warning_delete_content),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Loading is shown only after the user confirms in the dialog, and the
                        // callback hides it again on both outcomes.
                        showLoading();
                        int requestTag = TopicApi.deleteReply(model.topicId,
                                model.replyId, new KTNetRequestAdapter() {

                                    @Override
                                    public void onNetRequestComplete(
                                            KTNetRequest request,
                                            boolean success, Object jsonModel,
                                            Object errorModel) {
                                        hideLoading();

                                        if (success) {
                                            Notification n = new Notification(
                                                    "kt.deletedreply");
                                            // The deleted Reply travels as the notification's obj,
                                            // and then this page calls performTransition.
                                            n.obj = model;
                                            NotificationCenter
                                                    .enqueueNotification(n);
                                            performTransition(getAppContext(),
                                                    null, null);
                                        } else {
                                            // On failure errorModel is cast to KTError and its
                                            // description is read, so a failure here must carry a
                                            // KTError.
                                            KTError error = (KTError) errorModel;
                                            ToastUtil.showToast(error.description);
                                        }

                                    }
                                });
                        addRequestTag(requestTag);
                    }
                }, true);
    }

    public void confirmDeleteSubReply(final Answer reply) {
        if (!PageUtils.requireLogin(this, null)) {
            return;
        }

        Context context = getAppContext();
        DialogHelper.showDialog(context, null,
                context.getString(R.string.kt_warning_delete_content),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoading();
                        int requestTag = TopicApi.deleteReplyAnswer(
                                reply.replyAnswerId, new KTNetRequestAdapter() {

                                    @Override
                                    public void onNetRequestComplete(
                                            KTNetRequest request,
                                            boolean success, Object jsonModel,
                                            Object errorModel) {
                                        hideLoading();

                                        if (success) {
                                            ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) listView
                                                    .getAdapter())
                                                    .getWrappedAdapter();
                                            // Adapter items are keyed by the id as a string; for
                                            // example, replyAnswerId 42 removes key "42". The list
                                            // is refreshed in place, with no new request to the
                                            // server.
                                            adapter.removeItem(""
                                                    + reply.replyAnswerId);
                                            adapter.refresh();

                                            // This notice has no payload, unlike the deleted-reply
                                            // notice, which carries the model.
                                            NotificationCenter
                                                    .postNotification("kt.deletedsubreply");
                                        } else {
                                            KTError error = (KTError) errorModel;
                                            ToastUtil.showToast(error.description);
                                        }
                                    }

                                });
                        addRequestTag(requestTag);
                    }

                }, true);
    }

    @Override
    public void handleNotification(Notification n) {
        super.handleNotification(n);

        if (n.matchesName("kt.likedreply")) {
            // Both like notices redraw from model.likeCount and model.liked, so those fields must
            // already hold the new values when the notice arrives.
            likeButton.setCount(model.likeCount);
            likeButton.setState(getAppContext(), model.liked > 0, true);
        } else if (n.matchesName("kt.unlikedreply")) {
            likeButton.setCount(model.likeCount);
            likeButton.setState(getAppContext(), model.liked > 0, true);
        } else if (n.matchesName("kt.reportedreply")) {
            // A report notice runs onEnter again, but only while the page is alive.
            if (!isDestroyed()) {
                onEnter(getAppContext());
            }
        }
    }

    @Override
    public void onItemAction(ListItem item, int action, Object arg) {
        Answer subreply = null;
        // arg is an Answer for actions 0, 1 and 3 and a URL string for action 50; otherwise
        // subreply stays null, and actions 0, 1 and 3 read it without a check.
        if (arg instanceof Answer) {
            subreply = (Answer) arg;
        }
        switch (action) {
        // open the sub reply author
        case 0: {
            PageUtils.openTopicModel(this, subreply.creator);
            break;
        }
        // reply to a sub reply
        case 1: {
            // While the editor is open, this tap only closes it; the next tap opens it aimed at
            // the sub reply.
            if (replyEditor.isInputVisible()) {
                replyEditor.releaseViews();
            } else {
                if (model.isNormal()) {
                    // The sub reply's id goes into extraTime and its creator into extraCreator,
                    // and createSubReply sends that id as the target.
                    model.extraTime = subreply.replyAnswerId;
                    model.extraCreator = subreply.creator;
                    String hint = AppContext.getContext().getString(
                            R.string.kt_create_reply)
                            + " " + subreply.creator.nickname + ":";
                    replyEditor.showInput();
                    replyEditor.clear();
                    replyEditor.setHint(hint);
                }else{
                    ToastUtil.showToast(R.string.kt_locked);
                }
            }
            break;
        }
        // menu only for sub replies of the logged-in user
        case 3: {
            // Both user ids are strings parsed as numbers, so a non-numeric id throws
            // NumberFormatException; the menu opens only when the logged-in user wrote this sub
            // reply.
            long creatorId = Long.parseLong(subreply.creator.userId);
            if (LoginManager.getLoginUser() != null && creatorId == Long
                    .valueOf(LoginManager.getLoginUser().userId).longValue()) {
                showSubReplyMenu(item, subreply);
            }
            break;
        }
        // image preview
        case 50: {
            String url = (String) arg;
            ArrayList<ImageItemModel> images = new ArrayList<ImageItemModel>();
            // The preview list is built from the main reply's image paths only, and findImageIndex
            // then locates the tapped URL within it.
            if (this.model.getImagePaths() != null) {
                for (String img : this.model.getImagePaths()) {
                    ImageItemModel r = new ImageItemModel();
                    r.url = img;
                    images.add(r);
                }
            }
            int index = TopicActions.findImageIndex(
                    ItemAdapter.from(listView), url, images);
            Intent data = new Intent();
            HashMap<String, Object> params = new HashMap<String, Object>();
            data.putExtra("image_isPreview", true);
            data.putExtra("image_postion", index);
            data.putExtra("promote_enabled", true);
            params.put("image_urls", images);
            PageUtils.showImagePreview(data, params, this);
            break;
        }
        default:
            break;
        }
    }

    public void showSubReplyMenu(ListItem item, final Answer answer) {
        PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
        // The menu hangs from the avatar view inside the row that findViewForItem returns for this
        // item.
        View itemView = PageUtils.findViewForItem(listView, item);
        params.anchor = itemView.findViewById(R.id.kt_item_avatar);
        params.menu = new MenuBuilder(getAppContext());
        ((Activity) getAppContext()).getMenuInflater().inflate(
                R.menu.lanvotec_menu_topic, params.menu);
        // With manage and report removed, the callback ignores which item was picked and always
        // asks to delete the sub reply.
        params.menu.removeItem(R.id.kt_menu_manage);
        params.menu.removeItem(R.id.kt_menu_report);
        params.callback = new MenuPopupWindow.MenuItemListener() {

            @Override
            public void onItemClick(MenuPopupWindow window, MenuItem item) {
                confirmDeleteSubReply(answer);
            }

            @Override
            public void onCancel(MenuPopupWindow window) {
            }
        };
        showPopupMenu(params);
    }

    @Override
    public void onReload() {
        loadSubReplies();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The paging state is reset before onReload, so the reload starts from a fresh state; with
        // a null loadHelper only the reload runs.
        if (this.loadHelper != null) {
            this.loadHelper.getPageState().reset();
        }
        this.onReload();
    }

    public void loadSubReplies() {
        final int page = this.getCurrentPage();
        final int count = getRows();
        // page and count are final so the callback passes the same page to showSubReplyList; for
        // example, page 2 with 20 rows skips 40 sub replies.
        int skip = page * count;
        TopicApi.getReplyAnswers(model.replyId, skip, count,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request,
                            boolean success, Object jsonModel,
                            Object errorModel) {

                        // A response that arrives after the page is destroyed is dropped;
                        // otherwise loading and pull-refresh end on both outcomes.
                        if (!isDestroyed()) {
                            ListResponseSpec spec = null;
                            hideLoading();
                            PullRefreshView prFrameLayout = (PullRefreshView) getRootView()
                                    .findViewById(
                                            R.id.lanvotec_pull_refresh_viewgroup);
                            prFrameLayout.onRefreshComplete();
                            if (success) {
                                spec = (ListResponseSpec) jsonModel;
                                ArrayList<JsonModel> items = spec.getItems();
                                showSubReplyList(items, page);
                                showContent();
                            } else {
                                KTError error = (KTError) errorModel;
                                ToastUtil.showToast(error.description);
                                hideContent();
                            }
                            // On failure spec stays null, so onDataLoaded receives null with the
                            // error flag set, along with the requested count.
                            onDataLoaded(spec, !success, count);
                        }
                    }
                });
    }

    @Override
    public int[] getFooterCounts() {
        // Returns two string resource ids: the text for no more sub replies and the text for none
        // yet.
        return new int[] { R.string.kt_no_more_reply, R.string.kt_no_reply_yet };
    }
}
