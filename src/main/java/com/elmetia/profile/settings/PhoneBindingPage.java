/*
 * Lets the logged-in user finish binding a phone number by entering a verification code. The
 * constructor reads the binding type, return target, number and region code from extras.
 * onViewCreated picks the title and icon by binding type, shows the masked number and fires the
 * code-button handler once. Submitting calls AccountApi.bindAccount. On success it updates and
 * saves the current user, posts a bind-success notification, sets bindSucceeded and navigates
 * away. onDestroy posts a bind-failure notification while that flag is still false.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountBasePage;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.OriginController;

import java.util.HashMap;

import org.json.JSONObject;

public class PhoneBindingPage extends AccountBasePage{
	public TextView titleView;
	public ImageView  titleIcon;
	public TextView phoneText;
	public PhoneBindingPage(Context context, Intent data, HashMap<String, Object> extras) {
		super(context, data, extras);
		// The submit handler reads the code from verifyCodeFieldId, and onViewCreated passes the
		// view of verifyCodeButtonId to onViewClicked.
		verifyCodeButtonId		= R.id.lanvotec_phonebinding_get_verifycode;
		verifyCodeFieldId		= R.id.lanvotec_phonebinding_verifycode;
		submitButtonId			= R.id.lanvotec_phonebinding_done;
		verifyCodeType		= 1;
		// Each key is optional, and a missing key leaves its field as it was. Without a
		// "bindingType" entry the field stays 0, which takes the default title branch.
		if(extras != null) {
			if(extras.containsKey("bindingType"))
				bindingType = (Integer) extras.get("bindingType");
			if(extras.containsKey("originController"))
				originController = (OriginController) extras.get("originController");
			if(extras.containsKey("phoneNumber"))
				phoneNumber = (String) extras.get("phoneNumber");
			if(extras.containsKey("phoneRegionCode"))
				phoneRegionCode = (String) extras.get("phoneRegionCode");
		}
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_bind_phone_get_verifycode;
		options.name 		= "bind_phone_verifycode";
        // Only these two ids are registered as clickable for onViewClicked.
        options.clickableIds = new int[]{ R.id.lanvotec_phonebinding_done, R.id.lanvotec_phonebinding_get_verifycode };
	}
	
	@Override
    public void onViewClicked(View v) {
		super.onViewClicked(v);
		if(v.getId() == R.id.lanvotec_phonebinding_done){
			TextView verifyView = (TextView) getRootView().findViewById(verifyCodeFieldId);
			String verifycode = verifyView.getText().toString();
			// An empty code sends no request, so the tap does nothing beyond the base handling.
			if(!TextUtils.isEmpty(verifycode)){
				int request = AccountApi.bindAccount(phoneNumber, phoneRegionCode , null, verifycode, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object retObj, Object e) {
                        if (success) {
                            JSONObject jsonResult = (JSONObject) retObj;
                            int result = jsonResult.optInt("result");
                            // A transport success whose "result" is not 1 is reported like a
                            // network failure, with a toast built from e.
                            if (result == 1) {
                                User user = LoginManager.getLoginUser();
                                user.phoneNumber = phoneNumber;
                                user.phoneRegionCode = phoneRegionCode;
                                user.password = 1;
                                // The edited user object is saved before the success notification
                                // is posted.
                                LoginManager.saveCurrentUser(getAppContext());
                            	ToastUtil.showToast(R.string.kt_update_success);
                            	NotificationCenter.enqueueNotification(new Notification("kt.phone.bind.success"));
                            	// Set before navigating so that onDestroy does not post the
                            	// failure notification.
                            	bindSucceeded = true;
                            	// Returns to the controller passed in extras; without one it
                            	// dispatches a panel action instead.
                            	if(originController != null)
                            		returnTo(originController);
                            	else{
                            		PanelController.dispatchActionSimple(1000, "community_notification");
                            	}
                            } else {
                            	PageUtils.showErrorToast(e);
                            }
                        } else {
                            PageUtils.showErrorToast(e);
                        }
                    }
                });
				this.addRequestTag(request);
			}
		}
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
        User loginUser = LoginManager.getLoginUser();
		titleView = (TextView) view.findViewById(R.id.kt_tv_title_describe);
		titleIcon = (ImageView) view.findViewById(R.id.kt_iv_title_describe);
		
		phoneText = (TextView) view.findViewById(R.id.kt_title_describe_phone);
		
		// Types 2 and 3 choose the verify titles; every other value, including 0, gets the binding
		// title.
		switch (bindingType) {
		case 2:
			titleView.setText(R.string.kt_verify_mobile);
            titleIcon.setBackgroundResource(R.drawable.kt_icon_reward);
			break;
		case 3:
			titleView.setText(R.string.kt_to_verify_number);
            titleIcon.setBackgroundResource(R.drawable.kt_icon_functionality);
			break;
		default:
			titleView.setText(R.string.kt_binding_number_to);
            titleIcon.setBackgroundResource(R.drawable.kt_icon_binding_phone_default);
			break;
		}
		
		// Hides four characters around the middle. With length 11, the middle index is 5, so
		// "12345678901" becomes "123****8901". With length 4 the whole value becomes "****".
		// Shorter numbers are shown unmasked.
		int phoneNumberLength = phoneNumber.length();
		if(phoneNumberLength >= 4){
			int phoneEmptyIndex = phoneNumberLength >> 1;
			StringBuilder builder = new StringBuilder();
			builder.append(phoneNumber.substring(0, phoneEmptyIndex - 2)).append("****").append(phoneNumber.substring(phoneEmptyIndex + 2 , phoneNumberLength));
			phoneText.setText(builder.toString());
		}else
			phoneText.setText(phoneNumber);
		
		// This override acts only on the done button, so any effect of this simulated tap on the
		// code button comes from super.onViewClicked.
		PhoneBindingPage.this.onViewClicked(view.findViewById(verifyCodeButtonId));//get code automaticlly
        this.showContent();
	}
	
    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.hideButtons = false;
        params.title = context.getString(R.string.kt_bind_phonenumber);
        return PageBuilder.createTitleBar(context, this, params);
    }

    public int bindingType;
    
    public OriginController originController;
    
    public String phoneRegionCode;//phone code
    
    @Override
    public void onDestroy(Context context) {
    	super.onDestroy(context);
    	// Runs for every destroy without a successful bind, including backing out or never
    	// submitting.
    	if(!bindSucceeded)
        	NotificationCenter.enqueueNotification(new Notification("kt.phone.bind.failure"));
    }
    
    public boolean bindSucceeded;
}
