/*
 * Lets the user pick one report reason from GameConfig.reportTypes and submit it, either as a
 * chat-message report through KTChat or as a content report through TopicApi. Each reason row is a
 * ReportClassifyAdapter that calls back into onItemAction. There, action 2000 stores the pick in a
 * static field and enables the report button. A successful submit pushes the report result page,
 * and a failure shows an error toast. The static selection fields are shared by every instance and
 * cleared in onDestroy.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.ReportClassifyAdapter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.model.GameConfig;
import com.elmetia.model.GameConfig.ReportOptionModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportSelectionHolder extends BasePage implements ItemActionListener {
    public ListView  classifyListView;
    public long      reportId;
    public int       reportType;
    public View      reportButton;
    public KTChatMessage chatMessage;
    
    public boolean      fromChat;
    public ArrayList<ReportOptionModel> classifyList;
    
    /**
     * These are static, so a selection outlives a single instance until onDestroy resets both
     * fields.
     */
    public static CheckBox     lastCheckBox = null;
    public static ReportOptionModel     selectedClassify = null;

    /**
     * args must be non-null and hold a Long under "reportId" and an Integer under "type"; a
     * missing entry fails on unboxing with NullPointerException.
     */
    public ReportSelectionHolder(Context context, Intent params, HashMap<String, Object> args) {
        super(context, params, args);
        this.reportId = (Long) args.get("reportId");
        this.reportType = (Integer) args.get("type");
        classifyList = GameConfig.reportTypes;
        if (params != null) {
            // Only chat reports read "reportMessage" from args; otherwise chatMessage stays null.
            fromChat = params.getBooleanExtra("isFromChat", false);
            if (fromChat) {
                this.chatMessage = (KTChatMessage) args.get("reportMessage");
            }
        }
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_topic_report_classify_select_layout;
        options.name = "report";
        options.clickableIds = new int[] { R.id.lanvotec_topic_reportbutton };
    }

    @Override
    public void onViewClicked(View clickedView) {
        if (clickedView.getId() == R.id.lanvotec_topic_reportbutton) {
            // Nothing is sent until a reason is selected, which matches the button starting
            // disabled in setupClassifyList.
            if (selectedClassify != null) {
                showLoading();
                if (fromChat) {
                    // recordId falls back to 0 when no chat message was supplied.
                    int recordId = 0;
                    if(chatMessage != null){
                        recordId = chatMessage.recordId;
                    }
                    // Copied to a final local so the anonymous callback can mark the same record.
                    final int reportedRecordId = recordId;
                    KTChat.reportChatContentInformServer(this.chatMessage.messageId, recordId, String.valueOf(this.reportId), selectedClassify.type, new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object flag) {
                            // Loading is hidden on both outcomes before the result is checked.
                            hideLoading();
                            if (success) {
                                TopicReportResultPage page = new TopicReportResultPage(AppContext.getContext(), new Intent(), null);
                                pushPage(AppContext.getContext(), page);
                                performTransition(AppContext.getContext(), null, null);
                                /**
                                 * mark the message as reported
                                 */
                                KTChat.markMessageAsReported(reportedRecordId);
                                // The in-memory message is set to reported (1) as well as the
                                // stored record, so code holding this object sees the change.
                                chatMessage.mIsReported = 1;
                            }
                            else {
                                PageUtils.showErrorToast(flag);
                            }
                        }

                    });
                }
                else {
                    // reportId and reportType from args identify the content, and
                    // selectedClassify.type supplies the reason code.
                    int requesting = TopicApi.reportContent(this.reportId, this.reportType, selectedClassify.type, new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object flag) {
                            hideLoading();
                            if (success) {
                                TopicReportResultPage page = new TopicReportResultPage(AppContext.getContext(), new Intent(), null);
                                pushPage(AppContext.getContext(), page);
                                performTransition(AppContext.getContext(), null, null);
                            }
                            else {
                                PageUtils.showErrorToast(flag);
                            }
                        }

                    });
                    // Registers the request with the page through addRequestTag.
                    addRequestTag(requesting);
                }

            }
        }
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        setupClassifyList();
        this.showContent();
    }

    public void setupClassifyList() {
        this.classifyListView = (ListView) getRootView().findViewById(R.id.lanvotec_topic_report_select_lv);
        reportButton = getRootView().findViewById(R.id.lanvotec_topic_reportbutton);
        // The button starts disabled, and onItemAction enables it once a reason is chosen.
        reportButton.setEnabled(false);
        ArrayList<ListItem> originalList = new ArrayList<ListItem>();
        for(ReportOptionModel classify : classifyList){
            // Each row gets this page as its listener, so its selection reaches onItemAction.
            ListItem aItem = new ReportClassifyAdapter(classify, this);
            originalList.add(aItem);
        }
        // With no report types, the list view is left without an adapter.
        if(originalList.size() > 0){
            ItemAdapter adapter = new ItemAdapter(this.getAppContext(), this.classifyListView, originalList);
            classifyListView.setAdapter(adapter);
        }
    }

    @Override
    public View createTitleBar(Context context) {
        PageParams params = new PageParams();
        params.title = context.getString(R.string.kt_report_content);
        params.showBack = true;
        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        // Clearing the statics keeps a later report page from starting with this page's selection.
        lastCheckBox = null;
        selectedClassify = null;
    }

    @Override
    public void onItemAction(ListItem item, int action, Object data) {
        switch (action) {
            case 2000:
                // Action 2000 carries the chosen ReportOptionModel, and a null pick disables the
                // button again.
                selectedClassify = (ReportOptionModel) data;
                reportButton.setEnabled(selectedClassify != null);
                break;
            default:
                break;
        }

    }


}
