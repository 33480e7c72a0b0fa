/*
 * Sends an activation email as soon as the page object is built, then shows the address with a
 * confirm button. Construction stores the address, records the send time in
 * AppConfig2.lastEmailSendTime and starts the request, so each new instance sends again. The sent
 * page reads that time to limit resends. The confirm button leaves the flow and enqueues a
 * "kt.email.bind.success" notification.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.page.BasePage;
import com.elmetia.profile.ProfileState;
import com.elmetia.sdk.R;
import com.elmetia.widget.OriginController;

import java.util.HashMap;

import org.json.JSONObject;

public class BindEmailSuccessController extends BasePage {
	public String email;
	public OriginController originController;
	public TextView titleDescribe;
	public TextView confirmButton;

	public BindEmailSuccessController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		// extras must not be null here. If the "email" entry is missing or empty, no email is sent
		// and the title shows nothing.
		email = (String) extras.get("email");
		// When no origin page is passed, confirming opens the community notification panel instead
		// of returning to it.
		originController = (OriginController) extras.get("originController");
		sendVerifiedEmail(email);
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.kt_user_binding_email_success_layout;
		options.name = "bind_email_success";
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		bindViews(rootView);
		showEmail();
		bindClickListeners();
		showContent();
	}

	public void sendVerifiedEmail(String email) {
		if (!TextUtils.isEmpty(email)) {
			// The time is stored before the request starts, so a failed send still counts toward
			// the five-minute resend limit.
			AppConfig2.lastEmailSendTime = System.currentTimeMillis();
			int requestId = AccountApi.sendActivationEmail(email, new KTNetRequestAdapter() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object userData) {
					if (succeeded) {
						JSONObject json = (JSONObject) result;
						int i = json.optInt("result");
						// Only a "result" field of 1 marks the email as sent in ProfileState. Any
						// other value, including a missing field that optInt reads as 0, shows the
						// error toast built from userData.
						if (i == 1) {
							ProfileState.setActivationEmailSent(true);
						} else {
							PageUtils.showErrorToast(userData);
						}
					} else {
						PageUtils.showErrorToast(userData);
					}
				}
			});
			addRequestTag(requestId);
		}
	}

	public void bindClickListeners() {
		confirmButton.setOnClickListener(new ClickListener() {

			@Override
			public void onSingleClick(View v) {
				// Returning to the origin page and dispatching the panel action are alternatives;
				// exactly one of them runs per click.
				if (originController != null) {
					returnTo(originController);
				} else {
					PanelController.dispatchActionSimple(1000, "community_notification");
				}
				// Enqueued in both branches, after returning or dispatching.
				NotificationCenter.enqueueNotification(new Notification("kt.email.bind.success"));

			}
		});
	}

	public void showEmail() {
		titleDescribe.setText(email);
	}

	public void bindViews(View rootView) {
		confirmButton = (TextView) rootView.findViewById(R.id.lanvotec_confrim);
		titleDescribe = (TextView) rootView.findViewById(R.id.lanvotec_title_describe);
	}

	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams tp = new PageBuilder.PageParams();
		tp.showBack = true;
		tp.title = context.getString(R.string.kt_bind_email);
		return PageBuilder.createTitleBar(context, this, tp);
	}
}
