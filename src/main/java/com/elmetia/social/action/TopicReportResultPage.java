/*
 * Shows the transparent confirmation page that is pushed after a report succeeds. Its title bar
 * hides the left button, and a tap on the complete button calls onEnter.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class TopicReportResultPage extends BasePage {

    public TopicReportResultPage(Context context, Intent intent, HashMap<String, Object> args) {
        super(context, intent, args);
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_topic_report_result_layout;
        options.name = "report_result";
        options.transparent = true;
        options.clickableIds = new int[] { R.id.lanvotec_report_complete };
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        this.showContent();
    }

    @Override
    public void onDetach(Context context) {
    }

    @Override
    public View createTitleBar(Context context) {
        PageParams params = new PageParams();
        params.title = context.getString(R.string.kt_report_success);
        params.leftHidden = true;
        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onViewClicked(View view) {
        // Only the complete button is registered as clickable in configurePage.
        if (view.getId() == R.id.lanvotec_report_complete) {
            onEnter(getAppContext());
        }
    }
}
