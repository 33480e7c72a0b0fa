/*
 * Registers an account with a username and password, then turns the same screen into a
 * "verification email sent" state from which the user continues to profile completion.
 * onViewCreated looks up the views and sets up the terms link. It also wires validators so the
 * register button is enabled only with a non-empty username and a password that passes the default
 * filter. The register click checks the password and calls LoginManager.registerUser. On success
 * it hides the form and shows the user's email and a continue label that pushes
 * CompleteProfilePage with the same login settings. A "kt.loginregister.finish" notification
 * closes the page.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.page.BasePage;
import com.elmetia.validation.RuleFactory;
import com.elmetia.validation.TextFieldValidator;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

/**
 * 用户通过邮箱进行注册的页面
 * 
 */
public class EmailRegisterPage extends BasePage {
	/**
	 * Taken from the "login_settings" extra and forwarded to CompleteProfilePage.
	 */
	public LoginSettings loginSettings;
	/**
	 * Created in onViewCreated and disposed in onDestroy.
	 */
	public ViewEnabler submitController;
	public TextView registerButton;
	public TextView descriptionLabel;
	public KTLinkableTextView privacyText;
	public TextView continueLabel;
	public TextView usernameLabel;
	public ImageView emailIcon;
	/**
	 * These two are looked up on each register click rather than in onViewCreated, and the success
	 * callback then hides them.
	 */
	public TextView passwordInput;
	public TextView usernameInput;


	@Override
	public String[] getEventNames() {
		// Subscribes the page to the notification that handleNotification answers by exiting.
		return new String[] {"kt.loginregister.finish"};
	}

	public EmailRegisterPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		if (extras != null) {
			loginSettings = (LoginSettings) extras.get("login_settings");
		}
	}

	@Override
	public void configurePage(PageOptions pageOptions) {
		super.configurePage(pageOptions);
		pageOptions.layoutId = R.layout.lanvotec_register_with_email;
		pageOptions.name = "register_email";
		pageOptions.clickableIds = new int[] {R.id.lanvotec_emailregister_register};
	}

	@Override
	public void onViewClicked(View v) {
		int id = v.getId();
		if (id == R.id.lanvotec_emailregister_register) {
			usernameInput = (TextView) getRootView().findViewById(R.id.lanvotec_emailregister_username);
			// The username is trimmed, but the password is sent exactly as typed.
			String username = usernameInput.getText().toString().trim();
			passwordInput = (TextView) getRootView().findViewById(R.id.lanvotec_emailregister_password);
			String password = passwordInput.getText().toString();
			// Registration starts only when DateUtils.checkPassword accepts the password;
			// otherwise nothing is sent.
			if (DateUtils.checkPassword(getAppContext(), password)) {
				showLoading();
				int req = LoginManager.registerUser(username, password, new KTAccountManager.KTLoginListener() {

					@Override
					public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
						hideLoading();
						if (isSuccess) {
							// Stores the send time of the verification email in
							// AppConfig2.lastEmailSendTime.
							AppConfig2.lastEmailSendTime = System.currentTimeMillis();
							emailIcon.setBackgroundResource(R.drawable.kt_icon_email_sent);

							usernameLabel.setVisibility(View.VISIBLE);
							// The label keeps its layout text when the signed-in user has no
							// email.
							if (!TextUtils.isEmpty(LoginManager.getLoginUser().email)) {
								usernameLabel.setText(LoginManager.getLoginUser().email);
							}

							continueLabel.setVisibility(View.VISIBLE);
							privacyText.setVisibility(View.GONE);

							usernameInput.setVisibility(View.GONE);
							passwordInput.setVisibility(View.GONE);
							registerButton.setVisibility(View.GONE);

							descriptionLabel.setText(R.string.kt_verification_email);

							// The listener is set only after a successful registration, so the
							// continue label does nothing before then.
							continueLabel.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("login_settings", loginSettings);
									BasePage next = new CompleteProfilePage(getAppContext(), null, extras);
									pushPage(getAppContext(), next);
								}
								
							});
							
						} else {
							PageUtils.showErrorToast(error);
						}
					}
				});
				addRequestTag(req);
			}
		}
	}

	@Override
	public void onDestroy(Context context) {
		submitController.dispose();
		super.onDestroy(context);
	}

	@Override
	public View createTitleBar(Context context) {
		PageParams params = new PageParams();
		params.showBack = true;
		params.title = context.getString(R.string.kt_sign_up_elmetia);
		return PageBuilder.createTitleBar(context, this, params);
	}

	@Override
	public void onViewCreated(final Context context, final View view) {
		super.onViewCreated(context, view);
		final Activity activity = (Activity) context;
		// Wraps the register button, which is also kept in registerButton and hidden after
		// success.
		submitController = new ViewEnabler(view.findViewById(R.id.lanvotec_emailregister_register));
		
		emailIcon = (ImageView) view.findViewById(R.id.lanvotec_emailicon);
		usernameLabel = (TextView) view.findViewById(R.id.lanvotec_email_username);
		continueLabel = (TextView) view.findViewById(R.id.lanvotec_emailregister_determine);
		registerButton = (TextView) view.findViewById(R.id.lanvotec_emailregister_register);
		descriptionLabel = (TextView) view.findViewById(R.id.lanvotec_email_description);
		
		TextFieldValidator v = new TextFieldValidator((TextView) view.findViewById(R.id.lanvotec_emailregister_username));
		v.addRule(RuleFactory.notEmpty());
		TextFieldValidator v2 = new TextFieldValidator((TextView) view.findViewById(R.id.lanvotec_emailregister_password));
		PageUtils.applyDefaultFilter(v2);
		submitController.addValidator(v);
		submitController.addValidator(v2);
		// Applies both validators to the starting field contents so the button state is set before
		// any typing.
		submitController.refresh();
		
		privacyText = (KTLinkableTextView) view.findViewById(R.id.lanvotec_emailregister_privacy);
		final String termsText = activity.getString(R.string.kt_terms_agreement);
		final String agreementLink = activity.getString(R.string.kt_terms_agreement_link);
		privacyText.setLinkText(agreementLink);
		privacyText.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {

			@Override
			public void onTextLinkClick(View textView, final String clickedString) {
				// Only a click on the agreement link text starts the terms request; the keyboard
				// is hidden first, and the request id is kept with the page.
				if (agreementLink.equals(clickedString)) {
					DisplayUtil.hideKeyboard(view);
					addRequestTag(PageUtils.requestTermsAgreement(getAppContext(), EmailRegisterPage.this));
					privacyText.invalidate();
				}
			}
		});
		privacyText.setFullText(termsText);
		showContent();
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// Closes this page when the login and registration flow announces that it has finished.
		if (notification.matchesName("kt.loginregister.finish")) {
			onExit(getAppContext());
		}
	}

}
