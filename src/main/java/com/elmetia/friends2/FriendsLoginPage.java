/*
 * Login splash for the friends section: its action button starts the login flow, and when
 * "kt.loginregister.finish" arrives it starts the NotificationManager2 panel and removes itself
 * from its container. The intent's "style" extra picks the slogan: 0 for playing with friends, 1
 * for friend updates, and any other value keeps the layout's own text. loginPending links the
 * button click to onResume, which shows loading once the user has logged in.
 */
package com.elmetia.friends2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.friends.NotificationManager2;
import com.elmetia.login.LoginManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class FriendsLoginPage extends BasePage {

	public FriendsLoginPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);

		// intent must be non-null here; the router always passes one with "style" set.
		style = intent.getIntExtra("style", 0);
		// The page joins the current container, and handleNotification later uses that container.
		setContainer(PanelController.getCurrentContainer());
	}

	@Override
	public void configurePage(BasePage.PageOptions options) {
		super.configurePage(options);

		options.layoutId = R.layout.lanvotec_login_splash;
		options.name = "friends_login";
		options.clickableIds = new int[] { R.id.kt_action };
	}

	@Override
	public String[] getEventNames() {
		return new String[] { "kt.loginregister.finish" };
	}

	public int style;

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);

		TextView slogan = (TextView) rootView.findViewById(R.id.kt_login_slogan);

		switch (style) {
		case 0:
			slogan.setText(context.getResources().getString(R.string.kt_login_to_play_with_friends));
			break;
		case 1:
			slogan.setText(context.getResources().getString(R.string.kt_login_to_get_friends_updates));
			break;
		default:
			break;
		}
		showContent();
	}

	public boolean loginPending;

	@Override
	public void onResume(Context context) {
		super.onResume(context);

		// The flag is cleared here, so loading is shown only once per login attempt.
		if (loginPending && LoginManager.isLoggedIn()) {
			showLoading();
			loginPending = false;
		}
	}

	@Override
	public void onViewClicked(View v) {

		if (v.getId() == R.id.kt_action) {
			loginPending = true;
			PageUtils.startLoginFlow(this, null);
		}
	}

	@Override
	public View createTitleBar(final Context context) {
		Activity activity = (Activity) context;
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.title = context.getString(R.string.kt_my_friends);
		params.showBack = true;
		return PageBuilder.createTitleBar(context, this, params);
	}

	@Override
	public void handleNotification(Notification notification) {
		if (notification.matchesName("kt.loginregister.finish")) {
			// The panel is started before this page is removed from the same container.
			NotificationManager2.getPanel(getContainer()).start(null);
			getContainer().removePage(getAppContext(), this);
		}
	}
}
