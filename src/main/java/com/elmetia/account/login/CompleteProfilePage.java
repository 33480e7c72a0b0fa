/*
 * Collects a nickname, gender, birthday and avatar after sign-in, sends them in one profile
 * update, and then finishes the login. Clicks on the done, gender, avatar and birthday views
 * arrive in onViewClicked. The pickers write the gender, birthday and avatar fields through
 * callbacks and refresh their labels, and the done branch reads those fields when it builds the
 * request. onViewCreated sets the placeholder avatar, the username label and the validator that
 * keeps done enabled only for a nickname of 1 to 128 characters. Leaving through back or after a
 * successful save both end in LoginManager.finishLogin.
 */
package com.elmetia.account.login;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper.PopupMenuParams;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.album.AlbumPage;
import com.elmetia.album.ImageCropPage.CropOptions;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.User;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.page.BasePage;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.RuleFactory;
import com.elmetia.validation.TextFieldValidator;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.widget.menu.MenuPopupWindow;
import com.elmetia.widget.menu.MenuPopupWindow.MenuItemListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@TargetApi(5)
public class CompleteProfilePage extends BasePage {
	/**
	 * 0 means no choice yet; the gender menu sets 1 or 2, and the value is sent as is in the
	 * profile update.
	 */
	public int gender = 0;
	/**
	 * Null until the date picker answers; a null birthday leaves User.birthday unset in the
	 * request.
	 */
	public Calendar birthday;
	/**
	 * Bitmap chosen in the album page; it stays null when none is picked, so no image bytes are
	 * sent.
	 */
	public Bitmap avatar;
	/**
	 * Passed on to LoginManager.finishLogin; it stays null when the page is built without extras.
	 */
	public LoginSettings loginSettings;

	public CompleteProfilePage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		if (extras != null) {
			loginSettings = (LoginSettings) extras.get("login_settings");
		}
	}

	@Override
	public void configurePage(PageOptions pageOptions) {
		super.configurePage(pageOptions);
		pageOptions.layoutId = R.layout.lanvotec_complete_user_profile;
		pageOptions.name = "complete_profile";
		pageOptions.transparent = true;
		pageOptions.clickableIds = new int[] {R.id.lanvotec_complete_userprofile_done, R.id.lanvotec_complete_userprofile_gender, R.id.lanvotec_complete_userprofile_avatar, R.id.lanvotec_complete_userprofile_username, R.id.lanvotec_complete_userprofile_birthday};
	}

	@Override
	public void onViewClicked(View v) {
		int id = v.getId();
		if (id == R.id.lanvotec_complete_userprofile_done) {
			EditText et = (EditText) getRootView().findViewById(R.id.lanvotec_complete_userprofile_nickname);
			String nickname = et.getText().toString();
			// The request wants a compact date, so 5 March 2000 goes out as "20000305", while the
			// on-screen label uses the localized format in updateBirthdayLabel.
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
			User u = new User();
			u.gender = gender;
			u.nickname = nickname;
			if (birthday != null) {
				u.birthday = sf.format(birthday.getTime());
			}
			byte[] img = null;
			if (avatar != null) {
				// The picture is encoded only when done is pressed, not when it is picked.
				img = BitmapUtil.bitmapToJpeg(avatar);
			}
			showLoading();
			// The request carries the User fields and the JPEG bytes, which may be null; the
			// returned id is tagged with the page below.
			int req = AccountApi.modifyProfile(u, img, null, new KTNetRequestAdapter() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object successObj, Object failObj) {
					hideLoading();
					if (isSuccess) {
						// On success the login is finished with the stored settings and the page
						// then leaves through performTransition; on failure failObj is read as a
						// KTError and only its description is shown.
						LoginManager.finishLogin(getAppContext(), loginSettings, CompleteProfilePage.this);
						performTransition(getAppContext(), null, null);
					} else {
						ToastUtil.showToast(((KTError) failObj).description);
					}
				}
			});
			// Registers the request id with the page, as each network call in these pages does.
			addRequestTag(req);
		} else if (id == R.id.lanvotec_complete_userprofile_gender) {
			PopupMenuParams params = new PopupMenuParams();
			params.menuResId = R.menu.lanvotec_menu_gender;
			params.anchor = v;
			params.callback = new MenuItemListener() {

				@Override
				public void onItemClick(MenuPopupWindow popup, MenuItem menuItem) {
					int id = menuItem.getItemId();
					// Only the male item gives 1; any other item in the menu gives 2.
					if (id == R.id.lanvotec_menuitem_gender_male) {
						gender = 1;
					} else {
						gender = 2;
					}
					updateGenderLabel();
				}

				@Override
				public void onCancel(MenuPopupWindow popup) {

				}

			};
			showPopupMenu(params);
		} else if (id == R.id.lanvotec_complete_userprofile_avatar) {
			HashMap<String, Object> extras = new HashMap<String, Object>();
			// AlbumPage reports its result through this Handler on the main looper, so the avatar
			// field and the image view are updated on the UI thread; msg.obj is a list of image
			// items and only the first is used.
			extras.put("photoRequestListener", new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					ArrayList<ImageItemModel> items = (ArrayList<ImageItemModel>) msg.obj;
					if (items != null) {
						avatar = ((ImageItemModel) items.get(0)).bitmap;
						// Passing false hides the camera overlay that the placeholder avatar
						// shows.
						showAvatar(((ImageItemModel) items.get(0)).bitmap, false);
					}
					return false;
				}
			}));

			CropOptions options = new CropOptions();
			// The crop options go to the album page under "options", with maskShape set to 1.
			options.maskShape = 1;
			extras.put("options", options);
			BasePage albumPage = new AlbumPage(AppContext.getContext(), null, extras);
			presentPage(albumPage);

		} else if (id == R.id.lanvotec_complete_userprofile_birthday) {
			// The picker answers with a Calendar in msg.obj, which replaces the stored birthday
			// and redraws its label.
			PageUtils.showDatePicker(getAppContext(), v, new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					birthday = (Calendar) msg.obj;
					updateBirthdayLabel();
					return false;
				}
			}));
		}
	}

	public void updateBirthdayLabel() {
		// Nothing is drawn until a date is picked, so the label keeps its layout text.
		if (birthday != null) {
			TextView tv = (TextView) getRootView().findViewById(R.id.lanvotec_complete_userprofile_birthday);
			String format = getAppContext().getString(R.string.kt_time_format_year_month_day);
			SimpleDateFormat sf = new SimpleDateFormat(format);
			tv.setText(sf.format(birthday.getTime()));
		}
	}

	public void updateGenderLabel() {
		TextView tv = (TextView) getRootView().findViewById(R.id.lanvotec_complete_userprofile_gender);
		// Gender 0 leaves the label as it is.
		if (this.gender == 1) {
			tv.setText(R.string.kt_male);
		} else if (this.gender == 2) {
			tv.setText(R.string.kt_female);
		}
	}

	/**
	 * A null bitmap keeps the current image but still updates the camera overlay; showCamera true
	 * marks the image as a placeholder.
	 */
	public void showAvatar(Bitmap bitmap, boolean showCamera) {
		ImageView iv = (ImageView) getRootView().findViewById(R.id.lanvotec_complete_userprofile_avatar);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
		}
		getRootView().findViewById(R.id.kt_camera).setVisibility(showCamera ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		// The placeholder is a square tile of the large icon size, shown with the camera overlay
		// until a photo is picked.
		int size = context.getResources().getDimensionPixelSize(R.dimen.kt_iconsize_large);
		Bitmap bitmap = BitmapUtil.tiledBitmap(AppContext.getContext(), R.drawable.kt_hot_text_bg, size, size);
		showAvatar(bitmap, true);

		// The done button's enabled state follows the nickname validator, and refresh applies the
		// rules once to the starting text before any typing.
		ViewEnabler controller = new ViewEnabler(view.findViewById(R.id.lanvotec_complete_userprofile_done));
		TextFieldValidator v = new TextFieldValidator((TextView) view.findViewById(R.id.lanvotec_complete_userprofile_nickname));
		v.addRule(RuleFactory.notEmpty());
		v.addRule(new LengthRule(1, 128));
		controller.addValidator(v);
		TextView tv = (TextView) getRootView().findViewById(R.id.lanvotec_complete_userprofile_username);
		// The label is the localized field name followed by the signed-in user's username.
		tv.setText(AppContext.getContext().getString(R.string.kt_field_username) + LoginManager.getLoginUser().username);
		controller.refresh();
		showContent();
	}

	@Override
	public View createTitleBar(Context context) {
		PageParams params = new PageParams();
		params.showBack = true;
		params.title = context.getString(R.string.kt_complete_user_profile);
		return PageBuilder.createTitleBar(context, this, params);
	}

	/**
	 * The back button skips the profile: the login finishes as it does after done.
	 */
	@Override
	public void onDetach(Context context) {
		LoginManager.finishLogin(context, loginSettings, this);
	}

	@Override
	public void onDestroy(Context context) {
		// Drops the page's reference to the picked bitmap before the base teardown.
		avatar = null;
		super.onDestroy(context);
	}
}
