/*
 * Settings screen for the logged-in user's profile: it shows and edits username, nickname, bio,
 * gender, password, email, phone, avatar, banner and chat blocking, and handles logout.
 * onViewCreated calls bindViews, which finds the views, decides which rows are visible and calls
 * the refresh methods to fill them from LoginManager.getLoginUser(). Clicks on rows push edit
 * pages or open pickers and menus. Edits finished elsewhere post named notifications, and
 * handleNotification re-runs only the refresh method for that field. Most methods read the login
 * user without a null check, so they assume a session exists.
 */
package com.elmetia.profile.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.HttpCache;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KTPreferences;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.EmailVerifyPage;
import com.elmetia.chat.ui.BlockedUsersPage;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.DeviceInfo;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.SessionState;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.User;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.AlertDialogBuilder;
import com.elmetia.widget.KTLinkableTextView;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 设置页面
 * 该页面包括
 * 绑定邮箱
 * 设置性别 && 通过MenuPopupWindow选择
 * 设置密码 && 跳转到UserInfoEditController
 * 设置用户名 && 跳转到UserInfoEditController
 */

@TargetApi(Build.VERSION_CODES.FROYO)
public class ProfileSettingsPage extends BasePage implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Log tag; it is used only by the failure branch in updateGender.
	 */
	private final static String TAG = "YpSettingsPage";

	/**
	 * Password row. It must be assigned by bindViews before refreshEmail or refreshPhone run,
	 * because both of them set its visibility.
	 */
	public View passLinearLayout;
	/**
	 * Row for resending the verification email. It is assigned in refreshEmail, so bindViews only
	 * hides it after refreshEmail has run and set it.
	 */
	public View emailSendLayout;
	public View snsSyncContainer;
	public View phoneBindingContainer;
	public View emailLayout;
	public View privacySubtitle;
	public View privacyLayout;
	public View blockLayout;
	public View rootView;
	public View usernameIcon;
	/**
	 * Decided in bindViews and cleared by refreshUsername once a new username exists.
	 * onViewClicked opens the username editor only while it is true.
	 */
	public boolean usernameEditable = false;
	public TextView usernameView;

	/**
	 * When true, showGenderMenu returns at once without opening a second menu.
	 */
	public boolean genderMenuShowing;

	public ProfileSettingsPage(Context context, Intent intent, HashMap<String, Object> bundle) {
		super(context, intent, bundle);
	}

	@Override
	public String[] getEventNames() {
		// Every name here has a matching branch in handleNotification, so adding an event needs
		// both a name and a branch.
		return new String[] { "kt.email.bind.success", 
				"kt.gender.changed",
				"kt.nickname.changed",
				"kt.bio.changed", 
				"kt.avatar.changed",
				"kt.banner.changed",
				"kt.password.set", 
				"kt.phone.bind.success",
				"kt.username.changed" };
	}

	@Override
	public void configurePage(BasePage.PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_user_profile_setting_layout;
		options.name = "settings";
		// The same ids feed getIgnoredViewIds, and each one has a branch in onViewClicked. The
		// block-chat checkbox is not listed; it is handled through onCheckedChanged instead.
		options.clickableIds = new int[] { R.id.lanvotec_profile_setting_head_image_linearlayout,
				R.id.lanvotec_profile_setting_pass_linearlayout, R.id.lanvotec_profile_setting_email_linearlayout,
				R.id.lanvotec_settings_phonebinding_container, R.id.lanvotec_profile_button_logout,
				R.id.lanvotec_profile_setting_gender_layout, R.id.lanvotec_profile_setting_privacypolicy_layout,
				R.id.lanvotec_profile_setting_privacy_linearlayout,
				R.id.lanvotec_profile_setting_username_linearlayout,
				R.id.lanvotec_profile_setting_nickname_linearlayout,
				R.id.lanvotec_profile_setting_banner_layout, 
				R.id.lanvotec_profile_setting_bio_layout, };
	}

	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		// bindViews must run before any refresh method, because it assigns passLinearLayout and
		// the other fields they use.
		bindViews(contentView, true);
		showContent();
	}
	
	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.hideButtons = false;
		params.title = context.getString(R.string.kt_setting);
		return PageBuilder.createTitleBar(context, this, params);
	}


	/**
	 * Shows newUsername when it is non-empty, otherwise the original username. Once newUsername is
	 * set, editing is switched off and the edit icon is hidden. Nothing here switches it back on.
	 */
	public void refreshUsername() {
		if (LoginManager.isLoggedIn()) {
			if (usernameView != null) {
				String username = !TextUtils.isEmpty(LoginManager.getLoginUser().newUsername) ?
						LoginManager.getLoginUser().newUsername : LoginManager.getLoginUser().username;
				usernameView.setText(username);
			}
			if (usernameIcon != null && !TextUtils.isEmpty(LoginManager.getLoginUser().newUsername)) {
				usernameEditable = false;
				usernameIcon.setVisibility(View.GONE);
			}
		}
	}

	public void refreshNickname() {
		if (LoginManager.isLoggedIn()) {
			// The view is looked up in the root view on each call; no null check is made on it.
			TextView nicknameView = (TextView) getRootView().findViewById(R.id.lanvotec_profile_setting_nickname);
			nicknameView.setText(LoginManager.getLoginUser().nickname);
		}
	}
	
	public void refreshBio() {
		if (LoginManager.isLoggedIn()) {
			TextView bioView = (TextView) getRootView().findViewById(R.id.lanvotec_profile_setting_bio);
			// An empty or null description shows the "not set" string instead of a blank line.
			if (TextUtils.isEmpty(LoginManager.getLoginUser().description)) {
				bioView.setText(R.string.kt_not_setting);
			} else {
				bioView.setText(LoginManager.getLoginUser().description);
			}
		}
	}
	

	public void refreshPassword() {
		if (LoginManager.isLoggedIn()) {
			Context context = getAppContext();
			TextView reSettingPwdView = (TextView) getRootView().findViewById(R.id.lanvotec_profile_setting_pass_status);
			// The row label depends on hasPassword. A set password shows "change password";
			// otherwise "not bound" is shown.
			if (hasPassword()) {
				reSettingPwdView.setText(context.getString(R.string.kt_change_password));
			} else {
				reSettingPwdView.setText(context.getString(R.string.kt_not_binding));
			}

		}
	}

	public void refreshGender() {
		if (LoginManager.isLoggedIn()) {
			User user = LoginManager.getLoginUser();
			TextView genderView = (TextView) getRootView().findViewById(R.id.lanvotec_profile_setting_gender);
			int res;
			// Gender codes: 1 is male and 2 is female. Any other value, for example 0, shows "not
			// set". showGenderMenu only ever sends 1 or 2.
			switch (user.gender) {
				case 1:
					res = R.string.kt_male;
					break;
				case 2:
					res = R.string.kt_female;
					break;
				default:
					res = R.string.kt_not_setting;
					break;
			}
			genderView.setText(res);
		}
	}

	public void refreshAvatar() {
		if (LoginManager.isLoggedIn()) {
			User user = LoginManager.getLoginUser();
			ImageView avatarIv = (ImageView) getRootView().findViewById(R.id.kt_item_avatar);

			// A bitmap already held by the user object is used first. With no bitmap and an empty
			// headUrl, the default head drawable is set. With a non-empty headUrl but no bitmap,
			// the image view is left as it was.
			Bitmap cachedBitmap = user.getAvatarBitmap();
			if (cachedBitmap != null) {
				avatarIv.setImageBitmap(cachedBitmap);
			} else if (TextUtils.isEmpty(user.headUrl)) {
				avatarIv.setImageResource(R.drawable.lanvotec_default_icon_head);
			}
		}
	}

	public void refreshBanner() {
		if (LoginManager.isLoggedIn()) {
			User user = LoginManager.getLoginUser();
			final ImageView bannerIv = (ImageView) getRootView().findViewById(R.id.lanvotec_profile_setting_banner_image);
			final TextView bannerNotSetTV = (TextView) getRootView().findViewById(R.id.lanvotec_profile_setting_banner_not_set_text);
			// An empty bannerUrl swaps the image for the "not set" text. Otherwise the image is
			// requested from the normal bitmap cache. The URL is built with the default width and
			// height from CoreDefaults.
			if (TextUtils.isEmpty(user.bannerUrl)) {
				bannerIv.setVisibility(View.GONE);
				bannerNotSetTV.setVisibility(View.VISIBLE);
			} else {
				bannerIv.setVisibility(View.VISIBLE);
				bannerNotSetTV.setVisibility(View.GONE);
				BitmapCacheManager.getNormalCache().load(
						ToastUtil.buildImageUrl(user.bannerUrl, CoreDefaults.imageWidth, CoreDefaults.imageHeight), new BitmapLoadListener() {

							// A failed load leaves the image view unchanged, and the "not set"
							// text stays hidden.
							@Override
							public void onLoadFailed(String url) {
								// do nothing here
							}

							@Override
							public void onLoadFinished(String url, final Bitmap loadedBitmap) {
								// A null bitmap is ignored, so a previous image is not cleared.
								if (loadedBitmap != null) {
									bannerIv.setImageBitmap(loadedBitmap);
								}
							}
						});
			}
		}
	}

	/**
	 * Visibility is decided in several passes, and later passes override earlier ones, so order
	 * matters. Example: a user with no email, phone or password first has the password row hidden.
	 * refreshEmail or refreshPhone can show it again if one of them is bound. When login sync is
	 * needed, the isSelf check near the end sets it last. The animated flag is not read.
	 */
	public void bindViews(View contentView, boolean animated) {
		// rootView keeps the first content view it is given. A second call does not replace it.
		if (null == rootView)
			rootView = contentView;

		View logoutButton = contentView.findViewById(R.id.lanvotec_profile_button_logout);
		passLinearLayout = contentView.findViewById(R.id.lanvotec_profile_setting_pass_linearlayout);
		if (!hasEmailBound() && !hasPhoneBound() && !hasPassword()) {
			passLinearLayout.setVisibility(View.GONE);
		}
		snsSyncContainer = contentView.findViewById(R.id.lanvotec_setting_snssync_container);
		// The sync container is hidden only when account security is off and the user has no
		// email, phone or password. If any one of these is present, it stays as laid out.
		if (!AppConfig.accountSecurityEnabled && !hasEmailBound() && !hasPhoneBound() && !hasPassword()) {
			snsSyncContainer.setVisibility(View.GONE);
		}
		contentView.findViewById(R.id.kt_version).setVisibility(View.VISIBLE);
		((TextView) contentView.findViewById(R.id.kt_version)).setText(ToastUtil.format(getAppContext()
				.getString(R.string.kt_community_version), CoreDefaults.getSdkVersion(getAppContext())));
		// The logo and the "powered by" label share one visibility, decided by a single GameConfig
		// switch.
		int visibility = GameConfig.isSwitchOn(6) ? View.VISIBLE : View.GONE;
		contentView.findViewById(R.id.kt_logo).setVisibility(visibility);
		contentView.findViewById(R.id.kt_powered_by).setVisibility(visibility);
		refreshNickname();

		refreshBio();

		User user = LoginManager.getLoginUser();

		// Example of the editable rule below. Username "abc" with requireUsername 0 gives false.
		// Username "abc" with requireUsername 1 gives true. An empty username gives true. That
		// result is then ANDed with the feature flag and with "no login sync needed".
		View usernameView = contentView.findViewById(R.id.lanvotec_profile_setting_username_linearlayout);
		this.usernameIcon = contentView.findViewById(R.id.lanvotec_profile_setting_username_icon);
		if (usernameView != null) {
			// 如果requireUsername 则必定可以编辑，否则如果username为空，则也是可以编辑的
			if (!TextUtils.isEmpty(user.username)) {
				if (LoginManager.getLoginUser().requireUsername == 1) {
					usernameEditable = true;
				}
			} else {
				usernameEditable = true;
			}

			// 开关关闭或需要登录同步时, 用户名不可编辑
			usernameEditable = usernameEditable && FeatureFlags.isEnabled(16777216L)
					&& !LoginManager.isNeedsLoginSync();

			usernameIcon.setVisibility(usernameEditable ? View.VISIBLE : View.GONE);
			contentView.findViewById(R.id.lanvotec_settings_username_divider).setVisibility(usernameEditable ? View.VISIBLE : View.GONE);
			this.usernameView = (TextView) contentView.findViewById(R.id.lanvotec_profile_setting_username);
			if (this.usernameView != null) {
				//显示新设置的用户名。
				String username = !TextUtils.isEmpty(LoginManager.getLoginUser().newUsername) ? 
						LoginManager.getLoginUser().newUsername : LoginManager.getLoginUser().username;
				this.usernameView.setText(username);
				if (!usernameEditable) {
					// A username that cannot be edited is shown in the hint colour, so it reads as
					// inactive.
					this.usernameView.setTextColor(AppContext.getContext().getResources().getColor(R.color.kt_theme_hint_textcolor));
				}
			}
		}

		// Resend verification email
		final KTLinkableTextView sendEmailView = (KTLinkableTextView) contentView
				.findViewById(R.id.lanvotec_profile_setting_send_email);
		// The link text and the full text come from the same string resource, so the whole label
		// is the link.
		final String plainStr = AppContext.getContext().getString(R.string.kt_resend_email);
		final String allStr = AppContext.getContext().getString(R.string.kt_resend_email);
		sendEmailView.setLinkText(allStr);
		sendEmailView.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {

			@Override
			public void onTextLinkClick(View widget, String link) {
				// The link only opens the verification page when the user has an email address. A
				// click with no email does nothing.
				if (allStr.equals(link) && !TextUtils.isEmpty(LoginManager.getLoginUser().email)) {
					BasePage page = new EmailVerifyPage(AppContext.getContext(), null, null);
					pushPage(AppContext.getContext(), page);
				}
			}
		});
		sendEmailView.setFullText(plainStr);

		// The refresh calls below need passLinearLayout to be assigned already, because
		// refreshEmail and refreshPhone change its visibility.
		refreshGender();

		refreshPassword();

		refreshEmail();

		refreshPhone();

		refreshAvatar();

		refreshBanner();

		refreshUsername();

		CheckBox blockChk = (CheckBox) contentView.findViewById(R.id.lanvotec_profile_setting_block_chat);
		blockChk.setOnCheckedChangeListener(this);
		// The box is checked when chatPermissions is 1. Any other value leaves it unchecked.
		blockChk.setChecked(LoginManager.getLoginUser().chatPermissions == 1);

		// When login sync is needed, logout is hidden and the password row is shown only for
		// isSelf. This overrides what the email and phone refreshes decided.
		if (LoginManager.isNeedsLoginSync()) {
			logoutButton.setVisibility(View.GONE);
			passLinearLayout.setVisibility(LoginManager.getLoginUser().isSelf() ? View.VISIBLE : View.GONE);
		}
		privacySubtitle = contentView.findViewById(R.id.lanvotec_profile_setting_privacy_subtitle);
		privacyLayout = contentView.findViewById(R.id.lanvotec_profile_setting_privacy_linearlayout);
		blockLayout = contentView.findViewById(R.id.lanvotec_profile_setting_block_linearlayout);
		if (AppConfig.privacySettingsEnabled) {
			privacySubtitle.setVisibility(View.VISIBLE);
			privacyLayout.setVisibility(View.VISIBLE);
		}

		// The privacy-policy row is shown only when this feature flag is on.
		if (!FeatureFlags.isEnabled(8388608L)) {
			contentView.findViewById(R.id.lanvotec_profile_setting_privacypolicy_layout).setVisibility(View.GONE);
		}

		emailLayout = contentView.findViewById(R.id.lanvotec_profile_setting_email_linearlayout);
		phoneBindingContainer = contentView.findViewById(R.id.lanvotec_settings_phonebinding_container);
		// Only one of the email row and the phone row is kept. Account type 0 hides email and the
		// resend row; every other type hides phone. emailSendLayout has been set by the
		// refreshEmail call above.
		if (DeviceInfo.getAccountType() == 0) {
			emailLayout.setVisibility(View.GONE);
			if (emailSendLayout != null) {
				emailSendLayout.setVisibility(View.GONE);
			}
		} else {
			phoneBindingContainer.setVisibility(View.GONE);
		}
		// With account security off, email, resend and phone rows are all hidden, whatever the
		// account type.
		if (!AppConfig.accountSecurityEnabled) {
			emailLayout.setVisibility(View.GONE);
			if (emailSendLayout != null) {
				emailSendLayout.setVisibility(View.GONE);
			}
			phoneBindingContainer.setVisibility(View.GONE);
		}
		
		// This block sets the final state of the privacy subtitle, privacy row and block row, over
		// the earlier check.
		if (!AppConfig.privacySettingsEnabled) {
			privacySubtitle.setVisibility(View.GONE);
			privacyLayout.setVisibility(View.GONE);
			blockLayout.setVisibility(View.GONE);
		}else{
			privacySubtitle.setVisibility(View.VISIBLE);
			privacyLayout.setVisibility(View.VISIBLE);
			blockLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Assigns emailSendLayout and uses passLinearLayout, so it must run after bindViews has set
	 * that field. A bound email also makes the password row visible.
	 */
	public void refreshEmail() {
		View contentView = getRootView();
		Context context = getAppContext();
		emailSendLayout = contentView.findViewById(R.id.lanvotec_profile_setting_send_email_linearlayout);
		TextView editEmailStateView = (TextView) contentView.findViewById(R.id.lanvotec_profile_setting_email_status);

		boolean emailVerified = LoginManager.getLoginUser().emailVerified;

		if (emailVerified) {
			emailSendLayout.setVisibility(View.GONE);
		}

		String extString = " (" + AppContext.getContext().getString(R.string.kt_email_unverified) + ")";
		if (hasEmailBound()) {
			passLinearLayout.setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.kt_newmsg).setVisibility(View.GONE);
			if (!emailVerified) {
				editEmailStateView.setTextColor(Color.parseColor("#EA0000"));
				emailSendLayout.setVisibility(View.VISIBLE);
			}
			String emailStatusText = emailVerified ? LoginManager.getLoginUser().email : LoginManager.getLoginUser().email
					+ extString;
			editEmailStateView.setText(emailStatusText);
			((TextView) contentView.findViewById(R.id.lanvotec_profile_setting_email)).setText(context.getString(R.string.kt_bind_email));
			// Once an email is bound, the email row stops taking clicks, so the bind-email editor
			// cannot be opened again from it.
			contentView.findViewById(R.id.lanvotec_profile_setting_email_linearlayout).setClickable(false);
		} else {
			// With no email bound, the new-message marker is shown on the row and the resend row
			// is hidden.
			contentView.findViewById(R.id.kt_newmsg).setVisibility(View.VISIBLE);
			emailSendLayout.setVisibility(View.GONE);

			editEmailStateView.setText(context.getString(R.string.kt_not_binding));
			TextView emailView = (TextView) contentView.findViewById(R.id.lanvotec_profile_setting_email);
			if (LoginManager.getLastLoginEmail() != null) {
				emailView.setText(context.getString(R.string.kt_bind_email));
			} else {
				emailView.setText(context.getString(R.string.kt_bind_email));
			}
		}
	}

	/**
	 * A bound phone number shows the number, hides the tip, and clears the row's click handling.
	 * It also makes the password row visible. refreshPassword runs at the end in either case.
	 */
	public void refreshPhone() {
		View contentView = getRootView();
		Context context = getAppContext();
		TextView phoneStatusTV = (TextView) contentView.findViewById(R.id.lanvotec_settings_phonebinding_status);
		User user = LoginManager.getLoginUser();
		final View phoneBinding = contentView.findViewById(R.id.lanvotec_settings_phonebinding_container);
		if (!TextUtils.isEmpty(user.phoneNumber)) {
			passLinearLayout.setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.lanvotec_settings_phonebinding_tip).setVisibility(View.GONE);
			phoneStatusTV.setText(user.phoneNumber);
			phoneBinding.setOnClickListener(null);
			phoneBinding.setClickable(false);
		} else {
			contentView.findViewById(R.id.lanvotec_settings_phonebinding_tip).setVisibility(View.VISIBLE);
			phoneStatusTV.setText(context.getString(R.string.kt_not_binding));
		}
		refreshPassword();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// The password label is read again on every resume, so a change to the password shows
		// without rebuilding the views.
		refreshPassword();
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	/**
	 * All three checks read the current login user. Email and phone count as bound when their
	 * string is non-empty.
	 */
	public boolean hasEmailBound() {
		final User user = LoginManager.getLoginUser();
		return !TextUtils.isEmpty(user.email);
	}

	public boolean hasPhoneBound() {
		final User user = LoginManager.getLoginUser();
		return !TextUtils.isEmpty(user.phoneNumber);
	}

	public boolean hasPassword() {
		final User user = LoginManager.getLoginUser();
		// password is numeric; any value above zero counts as having a password, and zero or a
		// negative value does not.
		return user.password > 0;
	}

	@Override
	public List<Integer> getIgnoredViewIds() {
		ArrayList<Integer> ignoredIds = new ArrayList<Integer>();
		// The result is every clickable id except the logout button.
		int[] clickableViewIds = getPageConfig().clickableIds;
		for (int clickableViewId : clickableViewIds) {
			ignoredIds.add(clickableViewId);
		}
		// Integer.valueOf makes this remove by value. A plain int would call remove(int index)
		// instead.
		ignoredIds.remove(Integer.valueOf(R.id.lanvotec_profile_button_logout));
		return ignoredIds;
	}

	/**
	 * The change is sent on a copy, so the logged-in user keeps its old gender until the server
	 * answers. The copy's headUrl is cleared before it is sent.
	 */
	public void updateGender(int gender) {
		showLoading();
		User userCopy = LoginManager.getLoginUser().copy();
		userCopy.headUrl = null;
		userCopy.gender = gender;
		AccountApi.modifyProfile(userCopy, null, null, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean isSucceed, Object successResult,
					Object errorResult) {

				hideLoading();
				if (isSucceed) {
					// Only the gender from the server reply is written back. The user is then
					// saved, and the posted notification makes handleNotification call
					// refreshGender.
					LoginManager.getLoginUser().gender = ((User) successResult).gender;
					LoginManager.saveCurrentUser(getAppContext());
					NotificationCenter.postNotification("kt.gender.changed");
				} else {
					// On failure the error code is logged and the server's description is shown as
					// a toast. Local data stays unchanged.
					KTError e = (KTError) errorResult;
					KTLog.d(ProfileSettingsPage.TAG, "setEvent.netUserAccountModifyprofile failed, errorCode = " + e.code);
					ToastUtil.showToast(e.description);

				}
			}
		});
	}

	@Override
	public void onViewClicked(View clickedView) {
		int viewId = clickedView.getId();
		// The page context is cast to Activity, so this page must be hosted in an Activity
		// context.
		final Activity activity = (Activity) getAppContext();
		LoginManager.getLoginUser();
		if (viewId == R.id.lanvotec_profile_setting_head_image_linearlayout) {
			PageUtils.openPhotoPicker(getAppContext(), this);

		} else if (viewId == R.id.lanvotec_profile_setting_banner_layout) {
			PageUtils.openBannerPicker(getAppContext(), this);

		} else if (viewId == R.id.lanvotec_profile_setting_pass_linearlayout) {
			Intent intent = new Intent();
			// The password row opens the editor with type 0 only when a password exists. Without
			// one, the click does nothing.
			if (hasPassword()) {
				intent.putExtra("type", 0);
				BasePage page = new UserInfoEditController(AppContext.getContext(), intent, null);
				pushPage(AppContext.getContext(), page);
			}
		} else if (viewId == R.id.lanvotec_profile_setting_email_linearlayout) {
			// The email editor opens with type 2 only when no email is bound. This page is passed
			// as originController in the extras.
			if (!hasEmailBound()) {
				HashMap<String, Object> extra = new HashMap<String, Object>();
				extra.put("originController", this);
				Intent intent = new Intent();
				intent.putExtra("type", 2);
				BasePage page = new UserInfoEditController(AppContext.getContext(), intent, extra);
				pushPage(AppContext.getContext(), page);
			}
		} else if (viewId == R.id.lanvotec_settings_phonebinding_container) {
			HashMap<String, Object> phoneExtra = new HashMap<String, Object>();
			phoneExtra.put("originController", this);
			BasePage page = new BindPhoneController(getAppContext(), null, phoneExtra);
			pushPage(getAppContext(), page);
		} else if (viewId == R.id.lanvotec_profile_button_logout) {

			// Choice of logout path. Example: an email account with no bound email and security on
			// gets an email dialog. A non-email account with no phone and security on gets a phone
			// dialog. Every other case logs out at once.
			boolean isBindRequired = DeviceInfo.isEmailAccount();

			ArrayList<String> tmpKeys = LoginManager.getLoginUser().snsKeys();
			// A user counts as synced when snsKeys returns a non-empty list. This changes only the
			// dialog message and the positive button text; both variants open the same page.
			boolean hasSynced = tmpKeys != null && tmpKeys.size() > 0;

			final HashMap<String, Object> extra = new HashMap<String, Object>();
			extra.put("originController", this);

			if (isBindRequired && !hasEmailBound() && AppConfig.accountSecurityEnabled) {
				AlertDialogBuilder alertDialog = new AlertDialogBuilder (activity,
						R.layout.lanvotec_dialog);
				if (hasSynced) {
					alertDialog.setMessage(activity
							.getString(R.string.kt_warning_complete_login_method));
					alertDialog.setPositiveButton(
							activity.getString(R.string.kt_confirm_to_complete_security_setting),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.putExtra("type", 2);
									BasePage page = new UserInfoEditController(activity, intent, extra);
									pushPage(activity, page);
								}

							});
				} else {
					alertDialog.setMessage(activity.getString(R.string.kt_warning_complete_email));
					alertDialog.setPositiveButton(activity.getString(R.string.kt_confirm_yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.putExtra("type", 2);
									BasePage page = new UserInfoEditController(activity, intent, extra);
									pushPage(activity, page);
								}
							});
				}

				// The negative button always logs out, so the user can leave without finishing the
				// setup.
				alertDialog.setNegativeButton(activity.getString(R.string.kt_confirm_to_logout),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								logout();
							}

						});
				alertDialog.show();
			} else if (!isBindRequired && !hasPhoneBound() && AppConfig.accountSecurityEnabled) {
				AlertDialogBuilder alertDialog = new AlertDialogBuilder (activity,
						R.layout.lanvotec_dialog);
				if (hasSynced) {
					alertDialog.setMessage(activity
							.getString(R.string.kt_warning_complete_login_method));
					alertDialog.setPositiveButton(
							activity.getString(R.string.kt_confirm_to_complete_security_setting),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The phone dialog's positive button opens the phone binding
									// page with the same originController extras.
									BasePage page = new BindPhoneController(activity, null, extra);
									pushPage(activity, page);
								}

							});
				} else {
					alertDialog.setMessage(activity.getString(R.string.kt_warning_complete_phonenumber));
					alertDialog.setPositiveButton(activity.getString(R.string.kt_confirm_yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									BasePage page = new BindPhoneController(activity, null, extra);
									pushPage(activity, page);
								}
							});
				}
				alertDialog.setNegativeButton(activity.getString(R.string.kt_confirm_to_logout),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								logout();
							}

						});
				alertDialog.show();
			} else {
				logout();
			}

		} else if (viewId == R.id.lanvotec_profile_setting_gender_layout) {

			showGenderMenu();

		} else if (viewId == R.id.lanvotec_profile_setting_privacypolicy_layout) {
			// The terms request is tagged with this page, so it ends with the page.
			addRequestTag(PageUtils.requestTermsAgreement(getAppContext(), this));

		} else if (viewId == R.id.lanvotec_profile_setting_username_linearlayout) {
			// The username editor opens with type 4 only while usernameEditable is true.
			if (usernameEditable) {
				Intent intent = new Intent();
				intent.putExtra("type", 4);
				BasePage page = new UserInfoEditController(AppContext.getContext(), intent, null);
				pushPage(AppContext.getContext(), page);
			}
			
		} else if (viewId == R.id.lanvotec_profile_setting_nickname_linearlayout) {
			// The nickname editor opens with type 1 unless the preference is true. The preference
			// defaults to false, so the editor opens when it is unset.
			boolean flag = KTPreferences.getPreferences(getAppContext()).getBoolean("kt_set_nickname_enable",
					false);
			if(!flag){
				Intent intent = new Intent();
				intent.putExtra("type", 1);
				BasePage page = new UserInfoEditController(AppContext.getContext(), intent, null);
				pushPage(AppContext.getContext(), page);
			}
		}else if (viewId == R.id.lanvotec_profile_setting_bio_layout) {
			// The bio editor opens with type 5 every time, with no condition.
			Intent intent = new Intent();
			intent.putExtra("type", 5);
			BasePage page = new UserInfoEditController(AppContext.getContext(), intent, null);
			pushPage(AppContext.getContext(), page);
			
		}else if (viewId == R.id.lanvotec_profile_setting_privacy_linearlayout) {
			// The privacy row opens the blocked-users page.
			BasePage page = new BlockedUsersPage(getAppContext(), null, null);
			pushPage(getAppContext(), page);
		}
	}

	/**
	 * After LoginManager.logout the page is re-entered through onEnter. Badge 4 is then cleared,
	 * and SessionState.lastUpdateTime is reset to 0.
	 */
	public void logout() {
		LoginManager.logout();
		onEnter(getAppContext());
		Badges.setBadge(4, false);
		SessionState.lastUpdateTime = 0L;
	}

	public void showGenderMenu() {
		if (genderMenuShowing)
			return;

		// The menu opens only when PageUtils.requireLogin returns true.
		if (PageUtils.requireLogin(this, (Intent) null)) {
			PopupMenuHelper.PopupMenuParams popupParams = new PopupMenuHelper.PopupMenuParams();
			popupParams.menuResId = R.menu.lanvotec_menu_gender;
			popupParams.anchor = getRootView().findViewById(R.id.lanvotec_profile_setting_gender_layout);
			// The X offset is the anchor's full width, with TOP|RIGHT gravity, which places the
			// menu against the right side of the gender row.
			popupParams.offsetX = popupParams.anchor.getWidth();
			popupParams.gravity = Gravity.TOP | Gravity.RIGHT;
			popupParams.callback = new MenuPopupWindow.MenuItemListener() {

				@Override
				public void onItemClick(MenuPopupWindow menuWindow, MenuItem item) {
					// The male item maps to 1, and any other item maps to 2.
					int gender = item.getItemId() == R.id.lanvotec_menuitem_gender_male ? 1 : 2;
					updateGender(gender);
				}

				@Override
				public void onCancel(MenuPopupWindow menuWindow) {
				}

			};
			showPopupMenu(popupParams);
		}
	}

	/**
	 * Unlike updateGender, this changes the live login user before the request is sent. On success
	 * the server's chatPermissions overwrites the local value and the user is saved; on failure an
	 * error toast is shown.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.lanvotec_profile_setting_block_chat) {
			User user = LoginManager.getLoginUser();
			user.chatPermissions = isChecked ? 1 : 0;
			AccountApi.modifyProfile(user, null, null, new KTNetRequestAdapter() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean isSucceed, Object successResult,
						Object errorResult) {
					if (isSucceed) {
						User rcvUser = (User) successResult;
						// The login user is fetched again inside the callback and null-checked,
						// because the callback runs later than the click that started the request.
						User user = LoginManager.getLoginUser();
						if (user != null) {
							user.chatPermissions = rcvUser.chatPermissions;
							LoginManager.saveCurrentUser(getAppContext());
						}
					} else {
						PageUtils.showErrorToast(errorResult);
					}
				}

			});
		}
	}

	@Override
	public void handleNotification(Notification n) {
		// Each notification name re-runs only the matching refresh. For email, phone and username,
		// the cached profile response is invalidated first.
		if (n.matchesName("kt.email.bind.success")) {
			// 刷新邮箱之前，删除当前用户的更新时间，从而强制刷新当前用户的信息
			HttpCache.invalidate(AccountApi.getProfileUrl());
			refreshEmail();
		} else if (n.matchesName("kt.nickname.changed")) {
			refreshNickname();
		}else if (n.matchesName("kt.bio.changed")) {
			refreshBio();
		} else if (n.matchesName("kt.password.set")) {
			refreshPassword();
		} else if (n.matchesName("kt.gender.changed")) {
			refreshGender();
		} else if (n.matchesName("kt.avatar.changed")) {
			refreshAvatar();
		} else if (n.matchesName("kt.banner.changed")) {
			refreshBanner();
		} else if (n.matchesName("kt.phone.bind.success")) {
			// The cached profile response is invalidated before the phone row is refreshed, as is
			// done for email.
			HttpCache.invalidate(AccountApi.getProfileUrl());
			refreshPhone();
		} else if (n.matchesName("kt.username.changed")) {
			// The cached profile response is invalidated before refreshUsername reads newUsername.
			HttpCache.invalidate(AccountApi.getProfileUrl());
			refreshUsername();
		}

	}
}
