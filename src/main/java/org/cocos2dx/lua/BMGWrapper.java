/*
 * Static helpers that the Lua layer calls to reach the Android platform and third-party SDKs. They
 * cover device and locale info, an advertising id fetched in the background, and account passwords
 * kept in the shared preferences from DataUtils. They also open support screens, send analytics
 * events to AppsFlyer and the Facebook logger, schedule local notifications with AlarmManager and
 * drive a Google Play Games leaderboard. Nearly every method reaches the activity and SDK clients
 * through static fields of AppActivity, so calls must come after that activity is set up. The
 * static idfa and lastScore fields carry state between calls.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.games.Games;
import com.helpshift.support.Support;
import com.elmetia.open.ElmeTia;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BMGWrapper {

	private static final String TAG = "BMGWrapper";
	 private static final int REQUEST_LEADERBOARD = 5001;
	 private static final String LEADERBOARD_ID = "CgkIypXxtbkFEAIQAQ";
	 
	 /**
	  * Last score given to updateLeaderboard. It is kept even when the submit could not happen, so
	  * refreshLeaderboardScore can resend it; 0 means nothing to resend.
	  */
	 private static int lastScore = 0;
	public static String getVersion() {
		String version = DeviceInfo.getVersionName();
		DebugUtil.LogDebug("BMGWrapper", "version"+version);
		return version;
	}
	
	public static String getBundleIdentifier() {
		return DeviceInfo.getPackageName();
	}
	
	public static String getCountry() {
		Locale l = Locale.getDefault();
		
		return l.getCountry();
	}
	
	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getMemorySize() {
	   return AppActivity.gameActivity.getMemorySize();
	}
	
	public static String getDeviceName() {
		return Build.MODEL;
	}
	
	/**
	 * Empty until the background thread of startInitIDFA finishes, and set back to empty if that
	 * lookup throws, so callers get the id or an empty string, never null.
	 */
	private static String idfa = "";
	public static String getIDFA() {
		return idfa;
	}
	
	public static void startInitIDFA() {
		 // The advertising id lookup blocks and is not allowed on the main thread, so it runs on
		 // its own thread; getIDFA does not wait for it.
		 Thread thread = new Thread(new Runnable() {
	            @Override
	            public void run() {
	                AdvertisingIdClient.Info adInfo = null;
	                try {
	                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppActivity.gameActivity.getApplicationContext());
	                    idfa = adInfo.getId();
	                } catch (Exception e) {
	                    idfa = "";
	                }
	            }
	        });
	        thread.start();
	}
	
	public static boolean addAccount(final String strService, final String strAccount, final String strPassword)
	{
		DebugUtil.LogDebug(TAG, String.format("strService:%s, strAccount:%s", strService, strAccount));
		// The key is service and account joined with no separator, e.g. "game" and "bob" give
		// "gamebob", so any pair with the same joined text shares one entry. Returns whether the
		// commit reached storage.
		Boolean addResult = DataUtils.saveStringValue(strService+strAccount, strPassword);
		return addResult;
	}
	
	public static boolean delAccount(final String strService, final String strAccount)
	{	
		DebugUtil.LogDebug(TAG, "开始删除Account");
		// Builds the same joined key as addAccount, so both must receive identical service and
		// account strings.
		Boolean delResult = DataUtils.delValueByKey(strService+strAccount);
		return delResult;
	}

	public static String getPassword(final String strService, final String strAccount)
	{
		DebugUtil.LogVerbose(TAG, String.format("strService:%s, strAccount:%s", strService, strAccount));
		SharedPreferences sharedPreferences = DataUtils.getSharedPreferences();
		// Returns an empty string when nothing is stored under the key. DataUtils.initGameSettings
		// must have run first, since the preferences object is null before that.
		String password = sharedPreferences.getString(strService+strAccount, "");
		return password;
	}
	
	
	public static void showElmeTia()
	{
		 ElmeTia.show();
	}
	
	public static void dismissElmeTia()
	{
		ElmeTia.dismiss();
	}
	
	 public static void showHSConversation(String userName, String serverName, String loginType, String loginId, String deviceId, String version) {        
	     HashMap<String, Object> customMetadata = new HashMap<String, Object>();
		 customMetadata.put("userName", userName);
		 customMetadata.put("serverName", serverName);
		 customMetadata.put("loginType", loginType);
		 customMetadata.put("loginId", loginId);
		 customMetadata.put("deviceId", deviceId);
		 customMetadata.put("version", version);
		 
		 // The user fields go in as one nested map under the custom metadata key, next to the
		 // options that require an email and open the conversation after contact.
		 HashMap<String, Object> singleConfigMap = new HashMap<String, Object>();
		 singleConfigMap.put("gotoConversationAfterContactUs", true);
		 singleConfigMap.put("requireEmail", true);
		 singleConfigMap.put("hs-custom-metadata", customMetadata);
		 Support.showConversation(AppActivity.gameActivity, singleConfigMap); 
	    }
	 
	 public static void showHSFAQ(){
		 Support.showFAQs(AppActivity.gameActivity);
	 }
	 
	 public static void showSingleFAQ(String faqQuestionId) {
		Support.showSingleFAQ(AppActivity.gameActivity, faqQuestionId);
	}
	 
	 public static void showFAQSection(String faqSectionId) {
		 Support.showFAQSection(AppActivity.gameActivity, faqSectionId);
		}
	 

	 public static void trackCompleteRegistration() {
			Map<String, Object> eventValue = new HashMap<String, Object>();

			AppsFlyerLib.getInstance().trackEvent(AppActivity.gameActivity.getApplicationContext(), "af_complete_registration", eventValue);	
			
			AppActivity.fbLogger.logEvent("fb_mobile_complete_registration");
		}
	    
	    public static void trackTutorialCompletion() {
	     	Map<String, Object> eventValue = new HashMap<String, Object>();
			AppsFlyerLib.getInstance().trackEvent(AppActivity.gameActivity.getApplicationContext(), "af_tutorial_completion", eventValue);	

			AppActivity.fbLogger.logEvent("fb_mobile_tutorial_completion");
	    }

	    public static void trackLogin() {
	     	Map<String, Object> eventValue = new HashMap<String, Object>();
			AppsFlyerLib.getInstance().trackEvent(AppActivity.gameActivity.getApplicationContext(), "af_login", eventValue);	
	    }

	    public static void trackPurchase(String productId, String price, String currency) {
			Map<String, Object> eventValue = new HashMap<String, Object>();
			// price is sent as text here but parsed with BigDecimal for the Facebook purchase
			// below, so it must be a plain decimal string such as "4.99". currency must be an ISO
			// 4217 code such as "EUR", or Currency.getInstance throws.
			eventValue.put("af_revenue", price);
			eventValue.put("af_content_type", "inapp");
			eventValue.put("af_content_id", productId);
			eventValue.put("af_currency", currency);
			AppsFlyerLib.getInstance().trackEvent(AppActivity.gameActivity.getApplicationContext(), "af_purchase", eventValue);

			Bundle parameters = new Bundle();
			parameters.putString("fb_currency", "USD");
			parameters.putString("fb_content_id", productId);
			AppActivity.fbLogger.logPurchase(new BigDecimal(price), java.util.Currency.getInstance(currency), parameters );
	    }

	    public static void trackLevelAchieved(String level) {
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_level", level);

			AppsFlyerLib.getInstance().trackEvent(AppActivity.gameActivity.getApplicationContext(), "af_level_achieved", eventValue);

			Bundle parameters = new Bundle();
			parameters.putInt("fb_currency", Integer.parseInt(level));
			AppActivity.fbLogger.logEvent("fb_mobile_tutorial_completion", parameters);
	    }

        public static void trackCustomEvent(String eventName, String eventValue) {
    		Map<String, Object> eventParams = new HashMap<String, Object>();
    		// The event name is also the only parameter key, e.g. ("shop_open", "gems") sends
    		// event shop_open with {shop_open: gems}.
    		eventParams.put(eventName, eventValue);
    		AppsFlyerLib.getInstance().trackEvent(AppActivity.gameActivity.getApplicationContext(), eventName, eventParams);
        }
	    
		public static String getUDID() {
			Log.e("UDID", "udid: " + DeviceUuidFactory.uuid.toString());
			return DeviceUuidFactory.uuid.toString();
		}
		
		
		public static void sendLocalNotification(final float delay, final String message, final String tag) {
	        PendingIntent sender = getPendingIntent(message, tag);

	        Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(System.currentTimeMillis());
	        // The delay is in seconds and is truncated, not rounded, so 90.9 fires 90 seconds from
	        // now.
	        calendar.add(Calendar.SECOND, (int) delay);
	        Log.v(TAG, "showLocalNotification with delay:" + delay + " tag: " + tag + " fireAt: " + calendar.getTime() + " sender: " + sender.toString());

	        AlarmManager am = (AlarmManager)AppActivity.gameActivity.getSystemService(Activity.ALARM_SERVICE);
			Log.d(TAG, "sendLocalNotification at: " + calendar.getTimeInMillis());
	        // Picks the alarm call by API level. Below 19, set is still exact; 19 to 22 need
	        // setExact for an exact time; 23 and up use setExactAndAllowWhileIdle so the alarm can
	        // also fire in Doze.
	        if (Build.VERSION.SDK_INT < 23) {
	            if (Build.VERSION.SDK_INT >= 19) {
	                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	            } else {
	                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	            }
	        } else {
	            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	        }
	    }

		public static void cancelLocalNotification(final String tag) {
			// PendingIntents match on action and component, not on extras, so a null message still
			// finds the alarm set with the same tag.
			PendingIntent sender = getPendingIntent(null, tag);

			Log.v(TAG, "cancelLocalNotification with tag: " + tag + " sender: " + sender.toString());
			AlarmManager am = (AlarmManager)AppActivity.gameActivity.getSystemService(Activity.ALARM_SERVICE);
			am.cancel(sender);
		}
	    
		private static PendingIntent getPendingIntent(final String message, final String tag) {
			Intent i = new Intent(AppActivity.gameActivity.getApplicationContext(), LocalNotificationReceiver.class);
	        // The request code is always 0, so using the tag as action is what keeps each tag a
	        // separate PendingIntent. Scheduling the same tag again replaces the earlier alarm,
	        // and FLAG_UPDATE_CURRENT swaps in the new message extra.
	        i.setAction(tag);
	        i.putExtra("notification_id", tag);
	        i.putExtra("message", message);
	        PendingIntent sender = PendingIntent.getBroadcast(AppActivity.gameActivity, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	        return sender;
		}
		
		//////////////////////////////Leaderboard////////////////////////////////////
			public static void showLeaderboards() {
				Log.i(TAG, "showLeaderboards");
				// Opens the leaderboard screen only when Play Services are available and the
				// client is connected; otherwise it starts sign-in through
				// AppActivity.loginGameCenter and shows nothing.
				if(AppActivity.checkPlayServices() && AppActivity.mGoogleApiClient.isConnected())
				{
					AppActivity.gameActivity.startActivityForResult(
						Games.Leaderboards.getLeaderboardIntent(
							AppActivity.mGoogleApiClient,LEADERBOARD_ID),REQUEST_LEADERBOARD);
				}else
				{
					AppActivity.loginGameCenter();
				}
			}
	        
	        public static void updateLeaderboard(float score) {
	            if (AppActivity.checkPlayServices()) {
	            	// Stored before the connection check, so a score given while disconnected is
	            	// kept for refreshLeaderboardScore. The float is truncated, e.g. 1234.9 is
	            	// stored as 1234, the same value the direct submit sends.
	            	lastScore = (int) score;
	                if (!AppActivity.mGoogleApiClient.isConnected()) {
	                    Log.i(TAG, "commit failed not connected: " + score);
	                } else {
	                    Log.i(TAG, "commit " + score);
	                    Games.Leaderboards.submitScore(AppActivity.mGoogleApiClient, LEADERBOARD_ID, (long) score);
	                }
	            }
	        }

	        public static void refreshLeaderboardScore() {
	        	Log.i(TAG, "refreshLeaderboardScore submit score: " + lastScore);
	        	// Skips when no positive score has been recorded.
	        	if (lastScore > 0) {

	        		Games.Leaderboards.submitScore(AppActivity.mGoogleApiClient, LEADERBOARD_ID, lastScore);
	        	}
	        }
	      ////////////////////////////////////////////////////////////////////////
}
