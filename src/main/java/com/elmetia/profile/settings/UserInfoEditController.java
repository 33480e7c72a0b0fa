/*
 * Edits one profile field chosen by the intent's "type" extra: 0 password, 1 nickname, 2 email
 * binding, 4 username, 5 bio. bindViews hides every control, setupByType reveals the ones its type
 * needs and wires the confirm button, and applyInputRules then attaches validators that enable the
 * button. Each confirm validates locally and sends an AccountApi request. On success it updates
 * LoginManager's user, saves it, posts a change notification and leaves the page. Email binding
 * branches on the server's check result, and the emailBound flag decides whether a failure
 * notification is posted on destroy.
 */
package com.elmetia.profile.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTPreferences;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.RuleFactory;
import com.elmetia.validation.TextFieldValidator;
import com.elmetia.validation.ViewEnabler;

import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoEditController extends BasePage{
	public TextView confirmButton;
	/**
	 * Edit mode, read from the intent with 0 as the default; configurePage, setupByType and
	 * createTitleBar all branch on it.
	 */
	public int type;
	public EditText editOne;
	public EditText editTwo;
	public TextView titleDescribe;
	public HashMap<String, Object> extras;
	public ImageView titleIcon;
	/**
	 * Set when the email flow moves on to a further page, cleared in onResume and read in
	 * onDestroy.
	 */
	public boolean emailBound;
	public TextView emailError;
	/**
	 * Chooses the icon and tip on the email screen: 2 reward, 3 functionality, any other value the
	 * plain email prompt.
	 */
	public int bindingType = 1;

	public UserInfoEditController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		// intent must not be null here.
		type = intent.getIntExtra("type", 0);
		if (extras != null) {
			this.extras = extras;
			if (extras.containsKey("bindingType")) {
				// The stored value must be an Integer, which the cast unboxes.
				bindingType = (int)extras.get("bindingType");
			}
		}
	}
	
	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_user_set_info_layout;
		if (type == 0) {
			options.name = "change_password";
		} else if (type == 1) {
			options.name = "change_nickname";
		} else if (type == 2) {
			options.name = "bind_email";
		} else if (type == 4) {
			options.name = "change_username";
		} else if (type == 5) {
			options.name = "change_bio";
		}
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		bindViews(rootView);
		setupByType();
		showContent();
	}

	public void bindViews(View rootView) {
		editOne = (EditText) rootView.findViewById(R.id.lanvotec_user_change_edit_one);
		editTwo = (EditText) rootView.findViewById(R.id.lanvotec_user_change_edit_two);
		confirmButton = (TextView) rootView.findViewById(R.id.lanvotec_confrim);
		titleIcon = (ImageView) rootView.findViewById(R.id.kt_iv_title_describe);
		titleDescribe = (TextView) rootView.findViewById(R.id.lanvotec_title_describe);
		emailError = (TextView) rootView.findViewById(R.id.kt_title_describe_email);
		
		// Everything starts hidden, so each show method only has to reveal what its type uses.
		confirmButton.setVisibility(View.GONE);
		titleDescribe.setVisibility(View.GONE);
		editOne.setVisibility(View.GONE);
		editTwo.setVisibility(View.GONE);
		emailError.setVisibility(View.GONE);
	}

	public void showNicknameEdit() {
		Context context = getAppContext();
		editOne.setVisibility(View.VISIBLE);
		titleDescribe.setVisibility(View.VISIBLE);
		titleDescribe.setText(R.string.kt_tip_change_nickname);
		String hint = ToastUtil.format(context.getString(R.string.kt_input_nickname), 1, 128);
		editOne.setHint(hint);

		// Requires a logged-in user; the field is prefilled with the current nickname.
		editOne.setText(LoginManager.getLoginUser().nickname);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View v) {
				DisplayUtil.hideKeyboard(editOne);
				if (isValidNickname(editOne.getText().toString())) {
					// The request is built from copy() of the logged-in user. The stored nickname
					// is set from the server's answer in the callback.
					User u = LoginManager.getLoginUser().copy();
					u.nickname = editOne.getText().toString();
					showLoading();
					int  requestId = AccountApi.modifyProfile(u, null, null, new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object userData) {
							hideLoading();
							if (succeeded) {
								// The value saved is the one the server returns, not the typed
								// text.
								LoginManager.getLoginUser().nickname = ((User) result).nickname;
								LoginManager.saveCurrentUser(getAppContext());
								NotificationCenter.postNotification("kt.nickname.changed");
								performTransition(AppContext.getContext(), null, null);
							} else {
								PageUtils.showErrorToast(userData);
							}
						}			
					});
					addRequestTag(requestId);		
				}
			}
		});		
	}
	
	public void showBioEdit() {
		getAppContext();
		editOne.setVisibility(View.VISIBLE);
		
		titleDescribe.setVisibility(View.VISIBLE);
		titleDescribe.setText(R.string.kt_write_bio);
		
		// The current bio is shown as the hint, not as editable text, so confirming an untouched
		// field sends an empty description.
		editOne.setHint(LoginManager.getLoginUser().description);
		
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View v) {
				DisplayUtil.hideKeyboard(editOne);
				User u = LoginManager.getLoginUser().copy();
				// Leading and trailing spaces are removed, so "  hi " is sent as "hi".
				u.description = editOne.getText().toString().trim();
				showLoading();
				int  requestId = AccountApi.modifyProfile(u, null, null, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object userData) {
						hideLoading();
						if (succeeded) {
							User user = (User) result;
							User loginUser = LoginManager.getLoginUser();
							if (loginUser != null) {
								loginUser.description = user.description;
								LoginManager.saveCurrentUser(getAppContext());
								NotificationCenter.postNotification("kt.bio.changed");
							}
							performTransition(AppContext.getContext(), null, null);
						} else {
							PageUtils.showErrorToast(userData);
						}
					}			
				});
				addRequestTag(requestId);
			}
		});
	}
	
	public void showUsernameEdit() {
		Context context = getAppContext();
		editOne.setVisibility(View.VISIBLE);
		titleDescribe.setVisibility(View.VISIBLE);
		titleDescribe.setText(R.string.kt_create_username_tip);
		String hint = ToastUtil.format(context.getString(R.string.kt_input_username), 1, 128);
		editOne.setHint(hint);
		
		editOne.setText(LoginManager.getLoginUser().username);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View v) {
				DisplayUtil.hideKeyboard(editOne);
				// Only 3 to 20 ASCII letters or digits pass; for example "ab" and "a_bc" are
				// refused with a toast and nothing is sent.
				if (isValidUsername(editOne.getText().toString())) {
					User u = LoginManager.getLoginUser().copy();
					u.username = editOne.getText().toString();
					showLoading();
					int  requestId = AccountApi.renameAccount(u, new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object userData) {
							hideLoading();
							if (succeeded) {
								SharedPreferences.Editor editor = KTPreferences.getEditor(AppContext.getContext());
								User u = (User) result;
								LoginManager.getLoginUser().username = u.username;
								// The last-login username is stored only when it is non-empty; the
								// editor is committed either way.
								if(!TextUtils.isEmpty(u.username)){
									editor.putString("kt_last_login_username", u.username);
								}
								KTPreferences.commit(editor);
								
								User loginUser = LoginManager.getLoginUser();
								if (loginUser != null) {
									loginUser.username = u.username;
									LoginManager.saveCurrentUser(getAppContext());
									NotificationCenter.postNotification("kt.username.changed");
								}
								performTransition(AppContext.getContext(), null, null);
							} else if (userData instanceof KTError) {
								KTError error = (KTError) userData;
								PageUtils.showErrorToast(userData);
							}
						}			
					});
					addRequestTag(requestId);
				}
			}
		});
	}
	
	public void showPasswordEdit() {
		final Activity activity = (Activity) getAppContext();
		editOne.setVisibility(View.VISIBLE);
		editTwo.setVisibility(View.VISIBLE);
		// The old-password field is masked and capped at 18 characters.
		editOne.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editOne.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
		editOne.setHint(activity.getString(R.string.kt_input_oldpassword));
		editTwo.setHint(activity.getString(R.string.kt_input_newpassword));
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new ClickListener() {		
			@Override
			public void onSingleClick(View v) {
				DisplayUtil.hideKeyboard(getRootView());
				String oldPass = editOne.getText().toString();
				String newPass = editTwo.getText().toString();
				// Both passwords must pass the rules and differ. For example, "abc123" in both
				// fields shows the same-password warning and sends nothing.
				if(isValidPassword(oldPass)&&isValidPassword(newPass)){
					if(newPass.equals(oldPass)){
						ToastUtil.showToast(R.string.kt_warning_same_oldpassword_and_newpassword);
						return;
					}else{
						int  requestId = AccountApi.resetPassword(oldPass, newPass, new KTNetRequestAdapter() {
							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object userData) {
								if (succeeded) {
									ToastUtil.showToast(R.string.kt_update_success);
									performTransition(AppContext.getContext(), null, null);
								} else {
									PageUtils.showErrorToast(userData);
								}
							}			
						});
						addRequestTag(requestId);
					}					
				}
			}
		});		
	}

	public void showEmailEdit() {
			final Activity activity = (Activity) getAppContext();

			int tipLabelResId = 0;
			int iconResId = 0;

			switch (bindingType) {
			case 2:
				iconResId = R.drawable.kt_icon_reward;
				tipLabelResId = R.string.kt_enter_email_reward;
				break;
			case 3:
				iconResId = R.drawable.kt_icon_functionality;
				tipLabelResId = R.string.kt_to_enter_email;
				break;
				default:
					tipLabelResId = R.string.kt_binding_email_to;
					iconResId = R.drawable.kt_icon_email;
				break;
			}

			// With the default bindingType of 1, this shows the email icon and the plain binding
			// tip.
			titleIcon.setBackgroundResource(iconResId);
			titleDescribe.setVisibility(View.VISIBLE);
			titleDescribe.setText(tipLabelResId);
			
			editOne.setVisibility(View.VISIBLE);
			editOne.setHint(activity.getString(R.string.kt_input_email));
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setOnClickListener(new ClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				// The keyboard is hidden only when the activity has a focused view.
				if (activity.getCurrentFocus() != null) {
					DisplayUtil.hideKeyboard(editOne);
				}
				final String email = editOne.getText().toString();
				if (isValidEmail(email)) {
					AccountApi.checkBindAccount( email, null, new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object userData) {
							if (succeeded) {
								JSONObject json = (JSONObject) result;
								int i = json.optInt("result");
								// Any earlier error line is cleared before the new result is
								// handled. A result of 0, or one above 2, leaves the page
								// otherwise unchanged.
								emailError.setVisibility(View.GONE);
								// A negative result means the address is taken. The address is
								// shown under the field, the field is cleared and the tip changes.
								if (i < 0) {
									emailError.setVisibility(View.VISIBLE);
									emailError.setText(email);
									editOne.setText(null);
									titleDescribe.setText(R.string.kt_email_already_registered);
								} else if (i == 2) {
									// extras is created on demand because the constructor leaves
									// it null when none were passed.
									if(extras == null){
										extras = new HashMap<String, Object>();
									}
									extras.put("email", email);
									emailBound = true;
									BindEmailPasswordPage ec = new BindEmailPasswordPage(getAppContext(), null, extras);
									presentPage(ec);
								}else if (i == 1) {
		
									// Result 1 binds the address directly, and the bind response
									// must again carry a result of 1.
									AccountApi.bindAccount(email, null, null, null, new KTNetRequestAdapter() {
	
										@Override
										public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object userData) {
											if (succeeded) {
												JSONObject json = (JSONObject) result;
												int i = json.optInt("result");
												if (i == 1) {
													User loginUser = LoginManager.getLoginUser();
													loginUser.email = email;
													// The local user is marked as having an active email
													// and saved before the success page is built.
													// Building that page sends the activation email.
													loginUser.emailActive = 1;
													LoginManager.saveCurrentUser(getAppContext());
													emailBound = true;
													if(extras == null){
														extras = new HashMap<String, Object>();
													}
													extras.put("email", email);
													BindEmailSuccessController bc = new BindEmailSuccessController(getAppContext(), null, extras);
													presentPage(bc);
												}else{
													PageUtils.showErrorToast(userData);		
												}
											}else {
												PageUtils.showErrorToast(userData);		
											}
										}
									});
								}
							} else {
								PageUtils.showErrorToast(userData);
							}
						}	
					});
				}
			}
		});		
	}
	
	public void setupByType(){
		if(type == 0){
			showPasswordEdit();
		}else if(type == 1){
			showNicknameEdit();
		}else if(type == 2){
			showEmailEdit();
		}else if(type == 4){
			showUsernameEdit();
		}else if(type == 5){
			showBioEdit();
		}
		// Runs after the show method because it checks editTwo's visibility, and only
		// showPasswordEdit makes editTwo visible.
		applyInputRules(type);
	}
	
	/**
	 * 根据不同类型编辑项应用不同的输入项验证
	 * @param type 编辑项的类型
	 */
	public void applyInputRules(int type){
		ViewEnabler enabler = new ViewEnabler(confirmButton);
		int userNameLength = 128;
		// Usernames get a 30-character cap and every other type uses 128; for example, type 4
		// builds LengthRule(1, 30).
		if(type==4){
			userNameLength = 30;
		}
		LengthRule nameRule = new LengthRule(1, userNameLength);
		TextFieldValidator validatorOne = new TextFieldValidator(editOne);
		TextFieldValidator validatorTwo = null;
		// validatorTwo is non-null only for type 0, since no other show method reveals editTwo.
		if(editTwo.getVisibility() == View.VISIBLE){
			validatorTwo = new TextFieldValidator(editTwo);
		}
		switch(type){
			case 0:
				// Type 0 uses applyDefaultFilter on both fields instead of a length rule, and both
				// validators feed the enabler.
				PageUtils.applyDefaultFilter(validatorOne);
				PageUtils.applyDefaultFilter(validatorTwo);
				enabler.addValidator(validatorTwo);
				break;
			case 1:
				validatorOne.addRule(nameRule);
				break;
			case 2:
				validatorOne.addRule(RuleFactory.email());
				// In email mode editTwo stays hidden, so this branch does not run.
				if(validatorTwo!=null){
					PageUtils.applyDefaultFilter(validatorTwo);
					enabler.addValidator(validatorTwo);
				}
				break;
			case 4:
				validatorOne.addRule(nameRule);
				break;
			case 5:
				validatorOne.addRule(nameRule);
				break;
			default:break;
		}
		// The first field's validator is added for every type, even one with no rules; refresh
		// then sets the button's starting state.
		enabler.addValidator(validatorOne);
		enabler.refresh();
	}
	
	public boolean isValidEmail(String email) {
		boolean isValidEmail = true;
		if (TextUtils.isEmpty(email)) {
			ToastUtil.showToast(R.string.kt_input_email);
			isValidEmail = false;
		} else if (!email.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
			ToastUtil.showToast(R.string.kt_invalid_email_format);
			isValidEmail = false;
		}
		return isValidEmail;
	}
	
	public boolean isValidNickname(String nickName){
		boolean isValidNickname = true;
		if(TextUtils.isEmpty(nickName)){
			ToastUtil.showToast(R.string.kt_input_nickname);
			isValidNickname = false;
		}
		return isValidNickname;
	}
	
	public boolean isValidUsername(String userName){
		boolean isValidUserName = true;
		if(TextUtils.isEmpty(userName)){
			isValidUserName = false;
			// An empty name and a pattern mismatch show the same hint, formatted with 3 and 20.
			ToastUtil.showToast(ToastUtil.format(getAppContext().getString(R.string.kt_input_username), 3, 20));
		} else {
			if(!userName.matches("(^[A-Za-z0-9]{3,20}$)")){
				isValidUserName = false;
				ToastUtil.showToast(ToastUtil.format(getAppContext().getString(R.string.kt_input_username), 3, 20));
			}
		}
		return isValidUserName;
	}
	
	public boolean isValidPassword(String password) {
		Context context = getAppContext();
		boolean isValidPassword = true;
		// While editTwo is visible, as in password mode, every value goes through the length and
		// character checks. The last branch is reached only when editTwo is null or GONE and the
		// password is null or empty.
		if ((editTwo != null && editTwo.getVisibility() != View.GONE) || (password != null && password.length() >= 1)) {
			// The length comes from DateUtils.getLength and must be 6 to 18. "abc12" fails on
			// length, and "abc_1234" fails the letters-and-digits check.
			if (DateUtils.getLength(password) > 18 || DateUtils.getLength(password) < 6) {
				String hint = ToastUtil.format(context.getString(R.string.kt_rule_password), 6, 18);
				ToastUtil.showToast(hint);
				isValidPassword = false;
			} else if (!password.matches("^[a-zA-Z0-9]+$")) {
				ToastUtil.showToast(R.string.kt_rule_password_character);
				isValidPassword = false;
			}
		} else {
			String hint = ToastUtil.format(context.getString(R.string.kt_rule_password), 6, 18);
			ToastUtil.showToast(hint);
			isValidPassword = false;
		}
		return isValidPassword;
	}

	@Override
	public void performTransition(Context context, Animation enter, Animation exit) {
		// Hides the keyboard before every departure, including after a successful save.
		DisplayUtil.hideKeyboard(editOne);
		super.performTransition(context, enter, exit);
	}
	
	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams tp = new PageBuilder.PageParams();
		tp.showBack = true;
		if (type == 0) {
			tp.title = context.getString(R.string.kt_set_password);
		} else if (type == 1) {
			tp.title = context.getString(R.string.kt_create_nickname);
		} else if (type == 2) {
			tp.title = context.getString(R.string.kt_bind_email);
		} else if (type == 3) {
			// Type 3 shares the password title.
			tp.title = context.getString(R.string.kt_set_password);
		} else if (type == 4) {
			tp.title = context.getString(R.string.kt_create_username);
		} else if (type == 5) {
			tp.title = context.getString(R.string.kt_bio);
		}

		return PageBuilder.createTitleBar(context, this, tp);
	}
	
	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Each return to this page clears the flag, so only a flow that moves on again afterwards
		// counts as bound.
		emailBound = false;
	}
	
	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		// Posted whenever the page is destroyed without having moved on to a further email page,
		// whatever the edit type.
		if(!emailBound){
			NotificationCenter.postNotification("kt.email.bind.failure");
		}
	}
}
