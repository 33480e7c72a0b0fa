/*
 * Caches and loads user avatar bitmaps and refreshes the logged-in user's profile. getBitmapCache
 * and getBitmapLoader lazily create one shared memory cache and a loader that uses it.
 * getAvatarBitmap answers from that cache or with a default avatar, and loadAvatar sends cache
 * misses to the loader and stores the results under their URL. refreshProfile fetches the profile
 * at most once per five-minute window unless forced, and announces the result with a notification.
 */
package com.elmetia.userprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapMemoryCache;
import com.elmetia.account.api.AccountApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.network.request.RequestManager;
import com.elmetia.sdk.R;

public class AvatarHelper {

	public static BitmapMemoryCache bitmapCache;
	public static BitmapLoader bitmapLoader;

	public synchronized static BitmapMemoryCache getBitmapCache(){
		if(bitmapCache == null ){
			// The cache constructor depends on the API level: one form from Honeycomb MR1 (API 12)
			// on, another form before it.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
				bitmapCache = new BitmapMemoryCache(1024);
			}else{
				bitmapCache = new BitmapMemoryCache(10,20);
			}
		}
		return bitmapCache;
	}

	public synchronized static BitmapLoader getBitmapLoader(){
		if(bitmapLoader == null ){
			bitmapLoader = new BitmapLoader();
			bitmapLoader.setCache(getBitmapCache());
		}
		return bitmapLoader;
	}

	/**
	 * A non-null URL is looked up in the cache, and on a miss the sunchronize flag returns the
	 * default avatar instead of null. A null URL always gets the default avatar, cached under
	 * separate circle and non-circle keys even though both come from the same drawable.
	 */
	public synchronized static Bitmap getAvatarBitmap(Context context,String url, boolean sunchronize, boolean circle){

		Bitmap bitmap = null;

		if(url != null){
			bitmap = getBitmapCache().get(url);

			if(bitmap == null){
				if(sunchronize) {
					bitmap = getAvatarBitmap(context, null, false, circle);
				}
			}

		}else{
			String cacheKey = "";
			if(circle){
				cacheKey = "default_avatar_circle";

			}else{
				cacheKey ="default_avatar";

			}

			bitmap = getBitmapCache().get(cacheKey);

			if(bitmap == null){

				BitmapDrawable drawable = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.lanvotec_default_icon_head));
				bitmap = drawable.getBitmap();

				getBitmapCache().put(cacheKey,bitmap);


			}

		}
		return bitmap;


	}
	public synchronized static void loadAvatar(final Context context, final String url,final BitmapLoadListener callback, boolean circle){

		// Passing false makes a cache miss return null here, so an uncached URL goes on to the
		// loader. A null URL instead gets the default avatar straight away.
		Bitmap bitmap = getAvatarBitmap(context,url,false,circle);

		if(bitmap != null){
			if(callback != null){
				callback.onLoadFinished(url,bitmap);
			}

		}else{

			// An empty, non-null URL that misses the cache is reported as finished with a null
			// bitmap.
			if(TextUtils.isEmpty(url)){
				if(callback != null){
					callback.onLoadFinished(url,(Bitmap)null);
				}
				return ;
			}
			getBitmapLoader().load(url,new BitmapLoadListener() {
				@Override
				public void onLoadStarted(String s) {
					if(callback != null){
						callback.onLoadStarted(s);
					}
				}

				@Override
				public void onLoadFinished(String s, Bitmap bitmap) {
					
					if(bitmap != null){
						bitmapCache.put(url,bitmap);
						if(callback != null){
							callback.onLoadFinished(s,bitmap);
						}
						
					}else{
						if(callback != null){
							callback.onLoadFinished(s,bitmap);
						}
						
					}
					
				}
			});

		}


	}


	public static void refreshProfile(boolean sync) {

		if(LoginManager.isLoggedIn()){

			String userId = LoginManager.getLoginUser().userId;

			if(!TextUtils.isEmpty(userId)){

				final Notification notification = new Notification("kt.profile.update.complete");

				// Fetches when forced or when more than 300000 ms (five minutes) have passed since
				// lastRefreshTime. Otherwise it posts the notification with arg1 set to 0 straight
				// away.
				if(sync || System.currentTimeMillis() - lastRefreshTime > 1000 * 60 * 5) {

					AccountApi.getUserProfile((RequestManager.RequestOptions) null,userId, new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(KTNetRequest netRequest, boolean success, Object successObj, Object failureObj) {
							if(success && LoginManager.isLoggedIn()) {

								User u = (User) successObj;
								// The fetched user keeps the current session token before it
								// replaces the login user, and arg1 set to 1 marks a fresh fetch.
								// A failed request posts nothing.
								u.userToken = LoginManager.getLoginUser().userToken;
								LoginManager.setLoginUserAndNotify(u,true);
								notification.arg1 = 1;
								NotificationCenter.enqueueNotification(notification);
							}
						}
					});
				}else{
					notification.arg1 = 0;
					NotificationCenter.enqueueNotification(notification);
				}
			}
		}
	}

	public static long lastRefreshTime = 0;

}
