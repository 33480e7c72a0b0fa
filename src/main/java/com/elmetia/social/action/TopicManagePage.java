/*
 * Builds a moderation panel for one topic or one reply and sends the action the user confirms to
 * the server. The constructor picks the model by type. onViewCreated binds views and listeners,
 * then asks TopicApi for manage permissions and lays out the rows once that reply arrives. Each
 * row opens a confirm dialog whose positive button starts one TopicApi request. Most callbacks
 * then hide loading, toast, update a flag on topicModel, rerun refreshVisibility and post a
 * notification. The model object is shared state: click handlers read its locked, topped,
 * highlighted and category fields, and success callbacks write them back.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.collection.DialogHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.model.GameConfig;
import com.elmetia.model.PermissionManager;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTLineWrapLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicManagePage extends BasePage {

    /**
     * Each row is a clickable layout that refreshVisibility sets to VISIBLE or GONE; the toggle
     * rows also get their title text from there. These fields are null until bindViews runs, so
     * bindListeners and refreshVisibility must come after it.
     */
    public LinearLayout reportLayout, lockLayout, categoryLayout, topLayout, highlightLayout, mainPageInsertLayout;
    public TextView lockTitle, topTitle, highlightTitle;

    /**
     * Chip rows are filled in bindListeners only when type is 1. categoryWrapLayout lists
     * GameConfig.topicCategories in order, and mainPageInsertWrapLayout lists the insert targets
     * the user may use.
     */
    public KTLineWrapLayout categoryWrapLayout;
    public KTLineWrapLayout mainPageInsertWrapLayout;

    /**
     * For topics, shown when at least one top, highlight or insert action is available to the
     * user; always hidden for replies.
     */
    public TextView sublineText;

    /**
     * The constructor sets only one of these two, chosen by type, and the other stays null. Every
     * topic-only method dereferences topicModel, so it must only be reached when type is 1.
     */
    public Topic topicModel = null;
    public Reply replyModel = null;
    // 1 when a topic is managed, otherwise a reply
    public int type;

    /**
     * Expects params to hold an Integer under "type" and the Topic or Reply under "model". A
     * missing "type" makes the unboxing throw NullPointerException, and a model of the wrong class
     * makes the cast throw ClassCastException. Any type other than 1 is handled as a reply.
     */
    public TopicManagePage(Context act, Intent intent, HashMap<String, Object> params) {
        super(act, intent, params);
        type = (Integer) params.get("type");
        if (type == 1)
            topicModel = (Topic) params.get("model");
        else
            replyModel = (Reply) params.get("model");
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);

        // The view ids looked up in bindViews must exist in this layout, since bindViews reads
        // them all from the inflated page.
        options.layoutId = R.layout.lanvotec_user_manage_layout;
        options.name = "user_manage";
    }

    @Override
    public void onViewCreated(Context context, View page) {
        super.onViewCreated(context, page);

        // Views and listeners are wired before the permission request is sent, so the rows already
        // exist when its callback adjusts them.
        bindViews(page);
        bindListeners();

        // The callback does not look at succeed. refreshVisibility and showContent run after any
        // reply, so the panel is revealed even if this request fails, with rows chosen from
        // whatever PermissionManager reports then.
        TopicApi.getManagePermission(String.valueOf(GameConfig.gameId), new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(final KTNetRequest req, boolean succeed, Object newValue, Object oldValue) {
                refreshVisibility();
                showContent();
            }
        });
    }

    /**
     * Looks up every view by id in the page root that onViewCreated passes in. findViewById
     * returns null for an id it cannot find, which would leave that field null until its first use
     * throws.
     */
    public void bindViews(View modeChooser) {
        reportLayout = (LinearLayout) modeChooser.findViewById(R.id.lanvotec_user_manage_report_layout);

        lockLayout = (LinearLayout) modeChooser.findViewById(R.id.lanvotec_user_manage_lock_layout);
        lockTitle = (TextView) modeChooser.findViewById(R.id.lanvotec_user_manage_lock_title);

        categoryLayout = (LinearLayout) modeChooser.findViewById(R.id.lanvotec_user_manage_category_layout);

        topLayout = (LinearLayout) modeChooser.findViewById(R.id.lanvotec_user_manage_top_layout);
        topTitle = (TextView) modeChooser.findViewById(R.id.lanvotec_user_manage_top_title);

        highlightLayout = (LinearLayout) modeChooser.findViewById(R.id.lanvotec_user_manage_highlight_layout);
        highlightTitle = (TextView) modeChooser.findViewById(R.id.lanvotec_user_manage_highlight_title);

        mainPageInsertLayout = (LinearLayout) modeChooser.findViewById(R.id.lanvotec_user_manage_main_page_insert_layout);

        categoryWrapLayout = (KTLineWrapLayout) modeChooser.findViewById(R.id.lanvotec_user_manage_category);
        mainPageInsertWrapLayout = (KTLineWrapLayout) modeChooser.findViewById(R.id.lanvotec_user_manage_main_page_insert);

        sublineText = (TextView) modeChooser.findViewById(R.id.lanvotec_user_manage_subline);
    }

    /**
     * Reports whichever item the page manages: the topic id when type is 1, otherwise the reply
     * id, with type sent as well. On success it posts kt.reportedtopic or kt.reportedreply
     * carrying the model. Unlike the other actions, it changes no field on the model and does not
     * call refreshVisibility.
     */
    public void quarantineTopic() {

        final String topic_id = type == 1 ? String.valueOf(topicModel.topicId) : String.valueOf(replyModel.replyId);

        this.addRequestTag(TopicApi.reportManageTopic(String.valueOf(GameConfig.gameId), topic_id, type, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(final KTNetRequest req, boolean succeed, Object newValue, Object oldValue) {
                hideLoading();
                if (succeed) {
                    ToastUtil.showToast(R.string.kt_update_success);

                    Notification notification;
                    if (type == 1) {
                        notification = new Notification("kt.reportedtopic");
                        notification.obj = topicModel;
                    } else {
                        notification = new Notification("kt.reportedreply");
                        notification.obj = replyModel;
                    }
                    NotificationCenter.enqueueNotification(notification);

                    // After a successful report, a paused page is re-entered with the app context;
                    // a page that is not paused is left as it is.
                    if (isPaused())
                        onEnter(getAppContext());

                } else {
                    // On failure the error is read from oldValue as a KTError and its description
                    // is toasted; the model and the rows stay as they were. The other action
                    // callbacks use the same failure path.
                    ToastUtil.showToast(((KTError) oldValue).description);
                }
            }
        }));
    }

    /**
     * Only the success path sets locked to true, so a failed request leaves the model and the row
     * title unchanged. refreshVisibility then switches the row title to unlock, or hides the row
     * if topic_unlock is not held.
     */
    public void lockTopic() {

        addRequestTag(TopicApi.lockTopic(String.valueOf(GameConfig.gameId), String.valueOf(topicModel.topicId),
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(final KTNetRequest req, boolean succeed, Object newValue, Object oldValue) {
                        hideLoading();

                        if (succeed) {

                            ToastUtil.showToast(R.string.kt_update_success);
                            topicModel.locked = true;
                            refreshVisibility();

                            // Lock and unlock post the same notification name, so listeners must
                            // read locked from the attached topic to tell them apart.
                            Notification notification = new Notification("kt.locktopicchange");
                            notification.obj = topicModel;
                            NotificationCenter.enqueueNotification(notification);

                        } else {
                            ToastUtil.showToast(((KTError) oldValue).description);
                        }
                    }
                }));
    }

    /**
     * Mirror of lockTopic: on success locked becomes false and the row switches to lock, or is
     * hidden without topic_lock. It posts the same kt.locktopicchange name.
     */
    public void unlockTopic() {

        addRequestTag(TopicApi.unlockTopic(String.valueOf(GameConfig.gameId), String.valueOf(topicModel.topicId),
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(final KTNetRequest req, boolean succeed, Object newValue, Object oldValue) {
                        hideLoading();

                        if (succeed) {

                            ToastUtil.showToast(R.string.kt_update_success);
                            topicModel.locked = false;
                            refreshVisibility();

                            Notification notification = new Notification("kt.locktopicchange");
                            notification.obj = topicModel;
                            NotificationCenter.enqueueNotification(notification);

                        } else {
                            ToastUtil.showToast(((KTError) oldValue).description);
                        }
                    }
                }));
    }

    /**
     * Takes the categoryId of the chosen GameConfig.Category, not its chip position. For example,
     * picking the third chip of a category whose id is 12 sends 12, and on success stores 12 in
     * topicModel.category.
     */
    public void moveToCategory(final int category_id) {

        addRequestTag(TopicApi.setTopicCategory(String.valueOf(GameConfig.gameId), String.valueOf(topicModel.topicId), category_id,
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(final KTNetRequest req, boolean succeed, Object newValue, Object oldValue) {
                        hideLoading();

                        if (succeed) {

                            // category is updated before refreshVisibility runs. The category
                            // chip selection was already moved in the click handler.
                            topicModel.category = category_id;
                            ToastUtil.showToast(R.string.kt_update_success);
                            refreshVisibility();

                            Notification notification = new Notification("kt.categorytopicchange");
                            notification.obj = topicModel;
                            NotificationCenter.enqueueNotification(notification);

                        } else {
                            ToastUtil.showToast(((KTError) oldValue).description);
                        }
                    }
                }));
    }


    /**
     * Pins the topic. On success topped becomes true, which also hides the report row on this
     * refresh, because reporting is offered only for topics that are neither topped nor
     * highlighted.
     */
    public void topTopic() {

        addRequestTag(TopicApi.topTopic(String.valueOf(GameConfig.gameId), String.valueOf(topicModel.topicId),
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(final KTNetRequest req, boolean succeed, Object newValue, Object oldValue) {
                        hideLoading();

                        if (succeed) {

                            ToastUtil.showToast(R.string.kt_update_success);
                            topicModel.topped = true;
                            refreshVisibility();

                            // Top and untop share one notification name. Listeners read topped from
                            // the topic.
                            Notification notification = new Notification("kt.toptopicchange");
                            notification.obj = topicModel;
                            NotificationCenter.enqueueNotification(notification);

                        } else {
                            ToastUtil.showToast(((KTError) oldValue).description);
                        }
                    }
                }));
    }
    /**
     * Mirror of topTopic: on success topped becomes false, the row title returns to top if
     * topic_top is held, and the report row can show again if the topic is not highlighted.
     */
    public void untopTopic() {

        addRequestTag(TopicApi.untopTopic(String.valueOf(GameConfig.gameId), String.valueOf(topicModel.topicId),
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(final KTNetRequest req, boolean succeed, Object newValue, Object oldValue) {
                        hideLoading();

                        if (succeed) {

                            ToastUtil.showToast(R.string.kt_update_success);
                            topicModel.topped = false;
                            refreshVisibility();

                            Notification notification = new Notification("kt.toptopicchange");
                            notification.obj = topicModel;
                            NotificationCenter.enqueueNotification(notification);

                        } else {
                            ToastUtil.showToast(((KTError) oldValue).description);
                        }
                    }
                }));
    }

    /**
     * Same flow as topTopic for the highlighted flag. Setting it true hides the report row on
     * refresh, as topped does.
     */
    public void highlightTopic() {

        addRequestTag(TopicApi.highlightTopic(String.valueOf(GameConfig.gameId), String.valueOf(topicModel.topicId),
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(final KTNetRequest req, boolean succeed, Object newValue, Object oldValue) {
                        hideLoading();

                        if (succeed) {

                            ToastUtil.showToast(R.string.kt_update_success);
                            topicModel.highlighted = true;
                            refreshVisibility();

                            Notification notification = new Notification("kt.highlighttopicchange");
                            notification.obj = topicModel;
                            NotificationCenter.enqueueNotification(notification);

                        } else {
                            ToastUtil.showToast(((KTError) oldValue).description);
                        }
                    }
                }));
    }
    /**
     * Unlike lock and top, removing a highlight posts its own name, kt.unhighlighttopicchange,
     * rather than reusing kt.highlighttopicchange.
     */
    public void unhighlightTopic() {

        addRequestTag(TopicApi.unhighlightTopic(String.valueOf(GameConfig.gameId), String.valueOf(topicModel.topicId),
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(final KTNetRequest req, boolean succeed, Object newValue, Object oldValue) {
                        hideLoading();

                        if (succeed) {

                            ToastUtil.showToast(R.string.kt_update_success);
                            topicModel.highlighted = false;
                            refreshVisibility();

                            Notification notification = new Notification("kt.unhighlighttopicchange");
                            notification.obj = topicModel;
                            NotificationCenter.enqueueNotification(notification);

                        } else {
                            ToastUtil.showToast(((KTError) oldValue).description);
                        }
                    }
                }));
    }

    /**
     * Sends the topic id with the chosen insert target's id. On success it only toasts and reruns
     * refreshVisibility: no field of topicModel changes and no notification is posted.
     */
    public void insertToMainPage(final int category_id) {

        addRequestTag(TopicApi.insertHotTopic(String.valueOf(GameConfig.gameId), String.valueOf(topicModel.topicId), category_id,
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(final KTNetRequest req, boolean succeed, Object newValue, Object oldValue) {
                        hideLoading();

                        if (succeed) {

                            ToastUtil.showToast(R.string.kt_update_success);
                            refreshVisibility();

                        } else {
                            ToastUtil.showToast(((KTError) oldValue).description);
                        }
                    }
                }));
    }

    /**
     * Every action runs only from a confirm dialog's positive listener built with DialogHelper.
     * Report, lock, top and highlight handlers are attached for both types, and refreshVisibility
     * hides the rows that do not apply. The category and insert chip rows are filled only for
     * topics.
     */
    public void bindListeners() {

        reportLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Report needs no state check: the same quarantine title and text are shown for
                // topics and replies, and confirming calls quarantineTopic.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        quarantineTopic();
                    }
                };

                String title = AppContext.getContext().getString(R.string.kt_manage_alert_quarantine_title);
                String msg = AppContext.getContext().getString(R.string.kt_manage_alert_quarantine_text);
                DialogHelper.showDialog(AppContext.getContext(), title, msg, listener, true);
            }
        });

        lockLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The branch reads locked when the dialog is confirmed, not when it was
                        // opened. A change between the two would send the opposite request from
                        // the one the dialog text describes.
                        if (topicModel.locked)
                            unlockTopic();
                        else
                            lockTopic();
                    }
                };

                String title;
                String msg;
                // The dialog text comes from locked when the dialog opens. For example, with
                // locked true the unlock title and text are shown.
                if (topicModel.locked){
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_unlock_title);
                    msg = AppContext.getContext().getString(R.string.kt_manage_alert_unlock_text);
                } else {
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_lock_title);
                    msg = AppContext.getContext().getString(R.string.kt_manage_alert_lock_text);
                }

                DialogHelper.showDialog(AppContext.getContext(), title, msg, listener, true);
            }
        });

        topLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The request is chosen from topped at confirm time, as with locking.
                        if (topicModel.topped)
                            untopTopic();
                        else
                            topTopic();
                    }
                };

                String title;
                String msg;
                // Dialog text follows topped when the dialog opens, in the same way as the lock
                // row.
                if (topicModel.topped){
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_untop_title);
                    msg = AppContext.getContext().getString(R.string.kt_manage_alert_untop_text);
                } else {
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_top_title);
                    msg = AppContext.getContext().getString(R.string.kt_manage_alert_top_text);
                }

                DialogHelper.showDialog(AppContext.getContext(), title, msg, listener, true);
            }
        });

        // For replies both wrap layouts stay unfilled, and refreshVisibility hides their rows.
        if (type == 1) {

            // categories is final so the chip listener can read it. It refers to the same list
            // object as GameConfig.topicCategories, so entries changed in that list later are seen
            // by the listener.
            final ArrayList<GameConfig.Category> categories = GameConfig.topicCategories;
            ArrayList<String> categoryTitles = new ArrayList<String>();
            int current_category = 0;
            // With an empty GameConfig.topicCategories, the wrap layout gets an empty title list and no
            // selection.
            if (categories.size() > 0){
                // current_category counts every category, not only matches, so the selected index
                // equals the position in categoryTitles. If no id matches topicModel.category,
                // no selection is set. If several match, the last one wins.
                for (GameConfig.Category c : categories) {
                    // Example: with categories [A id 5, B id 7, C id 9] and topicModel.category 7,
                    // the titles become [A, B, C] and setSelectIndex(1) is called during the loop.
                    categoryTitles.add(c.categoryName);
                    if (c.categoryId == topicModel.category)
                        categoryWrapLayout.setSelectIndex(current_category);

                    current_category++;
                }
            }
            categoryWrapLayout.setData(categoryTitles);
            categoryWrapLayout.setOnItemClickListener(new KTLineWrapLayout.OnItemClickListener() {
                @Override
                public void onItemClick(View view, String item) {

                    // Matching uses the clicked view's visible text. If the layout shows more than
                    // the name, only the ending has to match.
                    TextView t = (TextView)view;
                    String title = t.getText().toString();
                    // Example: with names "News" then "Hot News", tapping "Hot News" matches at
                    // index 0, so the News chip is selected and News's id is offered.
                    int item_index = 0;
                    for (item_index = 0; item_index < categories.size(); item_index++){
                        // Items are matched by the label's suffix, not by the `item` argument. The
                        // first category whose name ends the label wins, so a category whose name
                        // is the tail of an earlier one's name resolves to the earlier one. The
                        // selection index moves before the confirm dialog opens, so cancelling
                        // leaves the new chip highlighted while topicModel.category is
                        // unchanged.
                        if (title.endsWith(categories.get(item_index).categoryName)){
                            categoryWrapLayout.setSelectIndex(item_index);
                            // Tapping the chip of the current category only moves the selection
                            // and opens no dialog.
                            if (categories.get(item_index).categoryId != topicModel.category){

                                // Copied into a final local so the dialog listener captures the id
                                // of the chip tapped at this moment.
                                final int category_id = categories.get(item_index).categoryId;
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        moveToCategory(category_id);
                                    }
                                };

                                String msg_title = AppContext.getContext().getString(R.string.kt_manage_alert_move_title);
                                String msg = AppContext.getContext().getString(R.string.kt_manage_alert_move_text);
                                DialogHelper.showDialog(AppContext.getContext(), msg_title, msg, listener, true);
                            }

                            // Stops at the first match. If no name matches, the selection does not
                            // move and no dialog opens.
                            break;
                        }
                    }

                }
            });

            // hotTopicsCategory is built with id 0 as a local entry; it is not taken from
            // GameConfig.topicCategories.
            final ArrayList<GameConfig.Category> main_page_insert_categories = new ArrayList<GameConfig.Category>();
            // Each target pairs a display name from string resources with a fixed id. Ids 0, 1 and
            // 3 are assigned here, not read from configuration.
            GameConfig.Category hotTopicsCategory = new GameConfig.Category();
            hotTopicsCategory.categoryName = AppContext.getContext().getString(R.string.kt_manage_option_hot_topics);
            hotTopicsCategory.categoryId = 0;

            GameConfig.Category recommendedPhotosCategory = new GameConfig.Category();
            recommendedPhotosCategory.categoryName = AppContext.getContext().getString(R.string.kt_manage_option_recommended_photos);
            recommendedPhotosCategory.categoryId = 1;

            GameConfig.Category gameVideoCategory = new GameConfig.Category();
            gameVideoCategory.categoryName = AppContext.getContext().getString(R.string.kt_manage_option_game_video);
            gameVideoCategory.categoryId = 3;

            // Only the hot topics option is offered for insertion
            ArrayList<String> insert_categories = new ArrayList<String>();
            // The chip titles and main_page_insert_categories are filled in step, so each title's
            // index matches the entry at the same index; without topic_insert_topic both stay
            // empty. This check runs in bindListeners, before the permission request sent in
            // onViewCreated has replied, while refreshVisibility checks again after it.
            if (PermissionManager.hasPermission("topic_insert_topic")) {
                insert_categories.add(AppContext.getContext().getString(R.string.kt_manage_option_hot_topics));
                main_page_insert_categories.add(hotTopicsCategory);
            }

            mainPageInsertWrapLayout.setSelectIndex(-1);
            mainPageInsertWrapLayout.setData(insert_categories);
            mainPageInsertWrapLayout.setOnItemClickListener(new KTLineWrapLayout.OnItemClickListener() {
                @Override
                public void onItemClick(View view, String item) {

                    TextView t = (TextView)view;
                    String title = t.getText().toString();
                    int item_index = 0;
                    // Same suffix match as the category row, but with no check against the current
                    // selection, so tapping the hot topics chip again opens the dialog again.
                    for (item_index = 0; item_index < main_page_insert_categories.size(); item_index++){
                        if (title.endsWith(main_page_insert_categories.get(item_index).categoryName)){
                            mainPageInsertWrapLayout.setSelectIndex(item_index);

                            // Sends the entry's categoryId, so the hot topics chip sends 0.
                            final int category_id = main_page_insert_categories.get(item_index).categoryId;
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    insertToMainPage(category_id);
                                }
                            };

                            String msg_title = AppContext.getContext().getString(R.string.kt_manage_alert_insert_mainpage_title);
                            String msg = AppContext.getContext().getString(R.string.kt_manage_alert_insert_mainpage_text);
                            DialogHelper.showDialog(AppContext.getContext(), msg_title, msg, listener, true);

                            break;
                        }
                    }

                }
            });
        }

        // Mirrors the top handler, using highlighted and the highlight strings.
        highlightLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is chosen from highlighted at confirm time, as with
                        // locking.
                        if (topicModel.highlighted)
                            unhighlightTopic();
                        else
                            highlightTopic();
                    }
                };

                String title;
                String msg;
                if (topicModel.highlighted){
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_unhighlight_title);
                    msg = AppContext.getContext().getString(R.string.kt_manage_alert_unhighlight_text);
                } else {
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_highlight_title);
                    msg = AppContext.getContext().getString(R.string.kt_manage_alert_highlight_text);
                }

                DialogHelper.showDialog(AppContext.getContext(), title, msg, listener, true);
            }
        });
    }

    /**
     * Recomputes every row from type, the topic's flags and PermissionManager. Each branch sets
     * VISIBLE or GONE explicitly, so calling it again after an action leaves nothing from an
     * earlier pass. For replies only the report row can be shown.
     */
    public void refreshVisibility() {
        if (type == 1){
            // Each toggle counts only the permission for the direction offered now. For example,
            // an untopped topic with topic_top shows the subline even if nothing else is held. A
            // topped topic holding topic_top but not topic_untop gets nothing from the top pair.
            if ((topicModel.topped && PermissionManager.hasPermission("topic_untop"))
            || (!topicModel.topped && PermissionManager.hasPermission("topic_top"))
             || (topicModel.highlighted && PermissionManager.hasPermission("topic_unhighlight"))
            || (!topicModel.highlighted && PermissionManager.hasPermission("topic_highlight"))
            || PermissionManager.hasPermission("topic_insert_topic"))
                sublineText.setVisibility(View.VISIBLE);
            else
                sublineText.setVisibility(View.GONE);
        } else {
            sublineText.setVisibility(View.GONE);
        }

        if (type == 1) {
            // A topic can be reported only while neither topped nor highlighted, so highlighting
            // it hides this row on the next refresh. A reply depends on topic_report alone.
            if (!topicModel.highlighted && !topicModel.topped && PermissionManager.hasPermission("topic_report")){
                reportLayout.setVisibility(View.VISIBLE);
            } else {
                reportLayout.setVisibility(View.GONE);
            }
        } else {
            if (PermissionManager.hasPermission("topic_report")){
                reportLayout.setVisibility(View.VISIBLE);
            } else {
                reportLayout.setVisibility(View.GONE);
            }
        }

        if (type == 1) {
            // Title and visibility follow the action the next tap would take. A locked topic shows
            // unlock if topic_unlock is held; otherwise the row is hidden even if topic_lock is
            // held.
            if (topicModel.locked){
                if (PermissionManager.hasPermission("topic_unlock")){
                    lockTitle.setText(R.string.kt_manage_button_unlock);
                    lockLayout.setVisibility(View.VISIBLE);
                } else {
                    lockLayout.setVisibility(View.GONE);
                }
            } else {
                if (PermissionManager.hasPermission("topic_lock")){
                    lockTitle.setText(R.string.kt_manage_button_lock);
                    lockLayout.setVisibility(View.VISIBLE);
                } else {
                    lockLayout.setVisibility(View.GONE);
                }
            }
        } else {
            lockLayout.setVisibility(View.GONE);
        }

        // Needs only topic_category; the topic's current category does not affect whether the row
        // shows.
        if (type == 1 && PermissionManager.hasPermission("topic_category")){
            categoryLayout.setVisibility(View.VISIBLE);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }

        if (type == 1){
            // Same rule as locking, keyed on topped: the row offers untop or top and is hidden
            // when the user lacks the permission for that direction.
            if (topicModel.topped){
                if (PermissionManager.hasPermission("topic_untop")){
                    topTitle.setText(R.string.kt_manage_button_untop);
                    topLayout.setVisibility(View.VISIBLE);
                } else {
                    topLayout.setVisibility(View.GONE);
                }
            } else {
                if (PermissionManager.hasPermission("topic_top")){
                    topTitle.setText(R.string.kt_manage_button_top);
                    topLayout.setVisibility(View.VISIBLE);
                } else {
                    topLayout.setVisibility(View.GONE);
                }
            }
        } else {
            topLayout.setVisibility(View.GONE);
        }

        // Same rule for highlighting, keyed on highlighted.
        if (type == 1){
            if (topicModel.highlighted){
                if (PermissionManager.hasPermission("topic_unhighlight")){
                    highlightTitle.setText(R.string.kt_manage_button_unhighlight);
                    highlightLayout.setVisibility(View.VISIBLE);
                } else {
                    highlightLayout.setVisibility(View.GONE);
                }
            } else {
                if (PermissionManager.hasPermission("topic_highlight")){
                    highlightTitle.setText(R.string.kt_manage_button_highlight);
                    highlightLayout.setVisibility(View.VISIBLE);
                } else {
                    highlightLayout.setVisibility(View.GONE);
                }
            }
        } else {
            highlightLayout.setVisibility(View.GONE);
        }

        // Uses the same permission that decides, in bindListeners, whether the hot topics chip is
        // added.
        if (type == 1 && PermissionManager.hasPermission("topic_insert_topic")){
            mainPageInsertLayout.setVisibility(View.VISIBLE);
        } else {
            mainPageInsertLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View createTitleBar(Context context) {
        // The title bar is built by PageBuilder with its buttons shown and the manage title taken
        // from resources.
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.hideButtons = false;
        params.title = context.getResources().getString(R.string.kt_manage_title_manage);

        return  PageBuilder.createTitleBar(getAppContext(), this, params);
    }


    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    /**
     * The page posts notifications of its own but handles none itself; every notification goes
     * only to BasePage.
     */
    @Override
    public void handleNotification(final Notification notification) {

        super.handleNotification(notification);

    }

    @Override
    public void onDestroy(Context context) {

        super.onDestroy(context);

    }

}
