/*
 * Shows a transparent page confirming a claimed reward, with a back-enabled title bar and one
 * action button; tapping that button calls performTransition with no intent or extras.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.page.PageBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class RewardCompletePage extends BasePage {

    public RewardCompletePage(Context context, Intent data, HashMap<String, Object> extras) {
        super(context, data, extras);
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.transparent = true;
        options.layoutId = R.layout.kt_snsshare_reward_complete;
        options.name = "topicshare_reward_claimed";
        options.clickableIds = new int[] { R.id.kt_action };
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Nothing is fetched for this page, so the content is shown as soon as the views exist.
        showContent();
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.title = context.getString(R.string.kt_reward);
        params.showBack = true;
        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onViewClicked(View v) {
        // kt_action is the only id given in clickableIds, and this is the only branch handled.
        if (v.getId() == R.id.kt_action) {
            performTransition(getAppContext(), null, null);
        }
    }
}
