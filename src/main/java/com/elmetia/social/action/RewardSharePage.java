/*
 * Lists the rewards carried by an ActionResult passed in extras under "model" and lets the user
 * claim them. The rows are built once when the view is created, each reward wrapped in a
 * RedemptionAdapter inside an ItemAdapter. Tapping the action button sends the claim through
 * RewardClaimer with the result's msgId; on success, if the page still exists, a
 * RewardCompletePage is pushed and this page then calls performTransition. Any login notification
 * runs the claim again.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.adapter.RedemptionAdapter;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ActionResult;
import com.elmetia.model.JsonModel;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage;
import com.elmetia.reward.RewardClaimer;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RewardSharePage extends BasePage {

    public ActionResult rewardModel;

    public RewardSharePage(Context context, Intent data, HashMap<String, Object> extras) {
        super(context, data, extras);
        addSubscription("kt.login");
        // extras must hold an ActionResult under "model": loadRewards and claimReward both read
        // its fields without a null check, and another type fails this cast.
        rewardModel = (ActionResult) extras.get("model");
    }

    @Override
    public String[] getEventNames() {
        return new String[] { "kt.loginregister.finish", "kt.login" };
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.kt_snssahre_reward;
        options.name = "topicshare_success";
        options.clickableIds = new int[] { R.id.kt_action };
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        loadRewards();
        showContent();
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = true;
        params.title = context.getString(R.string.kt_reward);
        return PageBuilder.createTitleBar(context, this, params);
    }

    public void loadRewards() {
        // findViews must run first, because hideAlpha and showRewards use the view fields it
        // stores.
        findViews();
        hideAlpha();
        prepareList();
        // rewardModel must be non-null, and every entry in rewardItems must be a KTRewardItem.
        // buildRewardItems casts each one.
        ArrayList<ListItem> items = buildRewardItems((List) rewardModel.rewardItems);
        showRewards(items);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onDestroy(Context context) {
        // Clears the field so the destroyed page no longer holds the ListView.
        listView = null;
        super.onDestroy(context);
    }

    public ListView listView;
    public ImageView alphaView;

    public void findViews() {
        // Both views are looked up under getRootView(), so the layout set in configurePage must
        // already be inflated.
        listView = (ListView) getRootView().findViewById(R.id.kt_list);
        alphaView = (ImageView) getRootView().findViewById(R.id.lanvotec_redemption_listview_alpha);
    }

    public void hideAlpha() {
        alphaView.setVisibility(View.GONE);
    }

    public void prepareList() {
    }

    public ArrayList<ListItem> buildRewardItems(List<JsonModel> rewardItems) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        for (JsonModel model : rewardItems) {
            // Each model is cast to KTRewardItem; an empty reward list gives an empty item list
            // and an empty ListView.
            RedemptionAdapter rewardItem = new RedemptionAdapter((KTRewardItem) model);
            items.add(rewardItem);
        }

        return items;
    }

    public void showRewards(ArrayList<ListItem> items) {
        ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
        listView.setAdapter(adapter);
        adapter.refresh();
    }

    @Override
    public void onViewClicked(View v) {
        Context context = getAppContext();
        if (v.getId() == R.id.kt_action) {
            claimReward();
        }
    }

    public void claimReward() {
        // The callback acts only on success and only while the page is alive, so a failed claim
        // leaves this page in place with no message.
        RewardClaimer.start(this, rewardModel.msgId, false, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object jsonModel, Object errorModel) {
                if (success && !isDestroyed()) {
                    // The completion page gets no intent or extras and is pushed before this page
                    // calls performTransition.
                    BasePage page = new RewardCompletePage(getAppContext(), null, null);
                    pushPage(getAppContext(), page);
                    performTransition(getAppContext(), null, null);
                }
            }
        });
    }

    @Override
    public void handleNotification(Notification n) {
        super.handleNotification(n);
        // Any login event repeats the claim; "kt.loginregister.finish" matches its branch but does
        // nothing.
        if (LoginManager.isLoginEvent(n)) {
            claimReward();
        } else if ("kt.loginregister.finish".equals(n.name)) {
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            // No message is handled here; each one goes to BasePage.
            default: {
                return super.handleMessage(msg);
            }
        }
    }
}
