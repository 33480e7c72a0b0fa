/*
 * Claims a reward for one message in stages driven by notifications. start stores the page,
 * message id, dialog flag and caller callback in static fields, then, if the user is logged in,
 * waits for a profile refresh. profileObserver then either calls claimReward directly or, when
 * account binding is on and the profile needs completing, opens a bind page and waits for a bind
 * success. claimReward asks the server, checks the result's signature against the message id,
 * dispatches the reward and reports to the stored callback. Because all state is static, a second
 * start before the first claim ends overwrites the first one's fields.
 */
package com.elmetia.reward;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.collection.DialogHelper;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.api.ActionApi;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage;
import com.elmetia.userprofile.AvatarHelper;
import com.elmetia.sdk.R;
import com.elmetia.pagination.GameRewardsPagination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class RewardClaimer {

    /**
     * Set by start and read later by claimReward and profileObserver; these fields stay set after
     * a claim ends.
     */
    public static BasePage host;

    public static String messageId;

    public static boolean showDialog;

    public static KTNetRequestAdapter callback;

    public static void start(BasePage host, String messageId, boolean showDialog, KTNetRequestAdapter callback) {
        RewardClaimer.host = host;
        RewardClaimer.messageId = messageId;
        RewardClaimer.showDialog = showDialog;
        RewardClaimer.callback = callback;

        // When requireLogin returns false, nothing else happens, and the callback is not called
        // from this class.
        boolean login = PageUtils.requireLogin(host, (Intent) null);
        if (login) {
            // The claim goes on only after the profile refresh that AvatarHelper.refreshProfile(true)
            // triggers is announced by this notification.
            NotificationCenter.addObserver(profileObserver, "kt.profile.update.complete");
            AvatarHelper.refreshProfile(true);
        }
    }

    public static void claimReward() {
        // In both cases loading is shown. When the page is not paused, hideLoading runs first,
        // which resets any loading indicator already shown.
        if (host.isPaused()) { // check is pause
            host.showLoading();
        } else {
            host.hideLoading();
            host.showLoading();
        }
        ActionApi.claimReward(messageId, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object resultData, Object errorData) {

                // Loading is hidden only if the page is not paused when the reply arrives.
                if (!host.isPaused()) {
                    host.hideLoading();
                }
                if (success) {
                    GameRewardsPagination page = (GameRewardsPagination) resultData;
                    // The reward is built and dispatched only when checkSignature accepts the
                    // message id. The user ids are copied only when the logged-in user has
                    // non-empty values.
                    boolean pass = page.checkSignature(messageId);
                    if (pass) {
                        ElmeTia.Reward reward = new ElmeTia.Reward();
                        reward.messageId = messageId;
                        if (LoginManager.getLoginUser() != null) {
                            if (!TextUtils.isEmpty(LoginManager.getLoginUser().userId)) {
                                reward.ktUserId = LoginManager.getLoginUser().userId;
                            }
                            if (!TextUtils.isEmpty(LoginManager.getLoginUser().loginUserId)) {
                                reward.gameUserId = LoginManager.getLoginUser().loginUserId;
                            }
                        }
                        reward.items = new ArrayList<KTRewardItem>();
                        if (page != null) {
                            // Copies every item of the result page, in order, into the reward.
                            for (int i = 0; i < page.getItems().size(); i++) {
                                KTRewardItem rewardItem = (KTRewardItem) page.getItems().get(i);
                                reward.items.add(rewardItem);
                            }
                        }
                        CoreConfig.getInstance().dispatchReward(reward);
                        Context context = AppContext.getContext();
                        if (showDialog) {
                            DialogHelper.showDialogByResId(context, null,
                                    context.getString(R.string.kt_reward_claimed), R.string.kt_confirm, R.string.kt_cancel, null, false);
                        }
                    }
                    // A failed signature check turns a successful request into a failure for the
                    // caller, and no error toast is shown in that case.
                    success = pass;
                } else {
                    PageUtils.showErrorToast(errorData);
                }

                if (callback != null) {
                    // The caller gets the original request, result and error data, with success
                    // replaced by the signature result.
                    callback.onNetRequestComplete(req, success, resultData, errorData);
                }
            }
        });
    }

    /**
     * Handles three notification names in turn. On profile refresh completion it unregisters at
     * once, so a later refresh does not start another claim.
     */
    public static Observer profileObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (data != null) {
                Notification note = (Notification) data;
                if (note.matchesName("kt.profile.update.complete")) {
                    NotificationCenter.removeObserver(this, "kt.profile.update.complete");
                    if (AppConfig.accountBindingEnabled) {
                        boolean needBind = LoginManager.needsProfileCompletion();
                        if (needBind) {
                            // Listens for both bind routes; the route that claims removes both.
                            NotificationCenter.addObserver(this, "kt.email.bind.success");
                            NotificationCenter.addObserver(this, "kt.phone.bind.success");
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("source_module", "reward_claim");
                            Analytics.putAttribute("account_binding", map);
                            // After the bind page opens, the claim waits for either bind
                            // notification.
                            PageUtils.bindAccount(host, 2);
                        } else {
                            claimReward();
                        }
                    } else {
                        claimReward();
                    }

                } else if (note.matchesName("kt.phone.bind.success")) {
                    NotificationCenter.removeObserver(this, "kt.phone.bind.success");
                    NotificationCenter.removeObserver(this, "kt.email.bind.success");
                    claimReward();
                } else if (note.matchesName("kt.email.bind.success")) {
                    NotificationCenter.removeObserver(this, "kt.email.bind.success");
                    if (LoginManager.getLoginUser().emailVerified) {
                        NotificationCenter.removeObserver(this, "kt.phone.bind.success");
                        claimReward();
                    }
                }
            }
        }
    };
}
