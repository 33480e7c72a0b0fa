/*
 * Bridges Facebook login between the Lua game layer and the Facebook Android SDK. The constructor
 * must run first. It initializes the SDK, stores the instance used by the static entry points, and
 * registers a login callback on a shared CallbackManager. Lua calls login with a callback handle,
 * and the login UI starts on the UI thread. The activity result comes back through
 * onActivityResult, and a successful login stores the profile name and id, then calls the Lua
 * handle on the GL thread. Cancel and error only log, so the Lua handle is not called for them.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.GameRequestDialog;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class BMGFacebook {
	
	private static String TAG = "FacebookUtils";
	private static final String PERMISSION = "publish_actions";
	/**
	 * Used by both the login callback and onActivityResult; each construction replaces it with a
	 * new manager.
	 */
	private static CallbackManager callbackManager;

	private static GameRequestDialog requestDialog;

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getName() {
		return name;
	}

	public void setName(String nickName) {
		this.name = nickName;
	}

	/**
	 * Both stay null until a login succeeds, so getPlayerId and getNickname return null before
	 * then.
	 */
	private String facebookId;
	private String name;
	public static BMGFacebook sharedInstance;
	public BMGFacebook(Activity activity)
    {
		mActivity = activity;
		// Set before any SDK work, because the static login, getPlayerId and getNickname methods
		// all dereference sInstance and need the constructor to have run.
		sInstance = this;
		DebugUtil.LogDebug(TAG, "--------init face book ---");
		Context appContext = activity.getApplicationContext();
		FacebookSdk.sdkInitialize(appContext);
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            private ProfileTracker mProfileTracker;

            @Override
            public void onSuccess (LoginResult loginResult) {
            	DebugUtil.LogDebug(TAG, "--------login success ---");
            	// Right after login the current profile may not be loaded yet. In that case a
            	// tracker waits for the first profile change and finishes the flow there, so
            	// onFBLoginSucess runs once on either branch.
            	if (Profile.getCurrentProfile() == null) {
                    mProfileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(
                            Profile oldProfile,
                            Profile currentProfile) {
                            DebugUtil.LogDebug("facebook - profile2", currentProfile.getFirstName());
                            BMGFacebook.sInstance.setName(currentProfile.getName());
                            BMGFacebook.sInstance.setFacebookId(currentProfile.getId());
                            // Stopping here means the tracker handles only the first profile
                            // change, so later profile updates do not call the Lua callback again.
                            mProfileTracker.stopTracking();
                            BMGFacebook.this.onFBLoginSucess();
                        }
                    };
                    // no need to call startTracking() on mProfileTracker
                    // because it is called by its constructor, internally.
                }
                else {
                    Profile profile = Profile.getCurrentProfile();
                    BMGFacebook.sInstance.setName(profile.getName());
        			BMGFacebook.sInstance.setFacebookId(profile.getId());
                    DebugUtil.LogDebug("facebook - profile", profile.getFirstName());
                    BMGFacebook.this.onFBLoginSucess();
                }
            	
            	
            }

            @Override
            public void onCancel () {
            	DebugUtil.LogDebug(TAG, "--------login cancel ---");
            	
            }

            @Override
            public void onError (FacebookException exception) {
            	DebugUtil.LogDebug(TAG, "--------login error ---");
            }
        });
    }
	
	
	public void onFBLoginSucess()
	{
		// The Lua function is called on the GL thread, so the call is queued on the surface view
		// instead of run on the SDK callback thread.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				DebugUtil.LogDebug(TAG, "Facebook login onSuccess--");

				// Passes an empty string; the Lua side reads the id and name through getPlayerId
				// and getNickname.
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLoginSuccessCallback, "");
			}
		});
	}

    
	protected void GetFriends()
	{
	}
	
    private Activity mActivity = null;
	private static BMGFacebook sInstance = null;


    /**
     * Lua function handle from the latest login call. A second login before the first finishes
     * overwrites it, so only the newest handle is called.
     */
    private static int mLoginSuccessCallback ;
    
    public static void login(int loginSuccessCallback)
    {
    	mLoginSuccessCallback = loginSuccessCallback;
    	DebugUtil.LogDebug(TAG, "--------login start ----");
    	sInstance.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sInstance.FBLogin();
			}
		});
    }
    
    public void FBLogin()
    {
    	DebugUtil.LogDebug(TAG, "--------FBlogin start ----");
			DebugUtil.LogDebug(TAG, "FaceBookLogin----");
			LoginManager loginManager = LoginManager.getInstance();
			// Asks only for read permissions; the result arrives later through onActivityResult,
			// not as a return value.
			loginManager.logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "user_friends"));
			DebugUtil.LogDebug(TAG, "FaceBookLogin---------");
    }


    
    public static String getPlayerId()
    {
        String uid = sInstance.getFacebookId();
        DebugUtil.LogDebug(TAG, "facebook user id " + uid);
        return  uid;
    }

    public static String getNickname()
    {
    	String displayName = sInstance.getName();
        DebugUtil.LogDebug(TAG, "facebook user name " + displayName);
        return displayName;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// The hosting activity must forward its results here; otherwise the login callback
    	// registered in the constructor never fires.
    	callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // JNI
    private static native void nativeFBLoginSucess();
}
