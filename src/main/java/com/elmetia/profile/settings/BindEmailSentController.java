/*
 * Shows the address an activation email was sent to and lets the user resend it with a confirm
 * button. Views are bound first, then the address is shown and the click handler is attached. A
 * resend is refused while fewer than five minutes have passed since AppConfig2.lastEmailSendTime.
 * Otherwise a BindEmailSuccessController is presented with the same extras, and building that page
 * is what sends the email and updates the timestamp.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.util.KTPreferences;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.HashMap;

public class BindEmailSentController extends BasePage {
	public final HashMap<String, Object> extras;
	public String email;
	public TextView titleDescribe;
	public TextView confirmButton;

	public BindEmailSentController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		// The "email" entry of extras is cast to String; when it is empty or absent, the confirm
		// button does nothing.
		email = (String)extras.get("email");
		this.extras = extras;
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.kt_user_binding_email_send_layout;
		options.name = "bind_email_sent";
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		bindViews(rootView);
		showEmail();
		bindClickListeners();
		showContent();
	}

	public void bindClickListeners() {
		confirmButton.setOnClickListener(new ClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				if(!TextUtils.isEmpty(email)) {
					resendEmail();
				}
			}
		});
	}

	public void resendEmail() {
		Context context = AppContext.getContext();
		KTPreferences.getPreferences(context);
		// A negative interval, such as after the device clock moves back, skips the limit and
		// allows the resend.
		long interval = System.currentTimeMillis() - AppConfig2.lastEmailSendTime;
		// only one email every five minutes; show how many minutes remain
		if((interval < 5*60*1000) && interval > 0) {
			// Example: 90,000 ms elapsed leaves 210,000 ms. Integer division gives 210 seconds,
			// 210 / 60.0 is 3.5, and rounding up shows 4 minutes. Leftover milliseconds are cut
			// before dividing, so 60,999 ms left shows 1 minute.
			int minutes = (int) Math.ceil((5*60*1000 - interval)/1000/60.0f);
			String hint = ToastUtil.format(context.getString(R.string.kt_send_email_limit), minutes);
			ToastUtil.showToast(hint);
			return;
		}
		// extras are passed on unchanged so the next page reads the same "email" entry.
		BindEmailSuccessController bc = new BindEmailSuccessController(context, null, extras);
		presentPage(bc);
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
		tp.title = context.getString(R.string.kt_bind_email);
		tp.showBack = true;
		return PageBuilder.createTitleBar(context, this, tp);
	}
}
