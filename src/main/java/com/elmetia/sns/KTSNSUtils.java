/*
 * Finds installed apps that can receive shared content, narrowed to the channels in
 * GameConfig.contentSharingChannels, offers them in a popup menu and launches the chosen one
 * through KTShareActivity. showShareMenu gets the resolved activities from getShareTargets (cached
 * in shareTargetCache) and filters them per content; a click calls shareToChannel, which builds an
 * ACTION_SEND intent on a background thread, may wait for the image to reach the disk cache, and
 * registers a "kt.share.result" observer before starting the activity. Channel describes one
 * configured channel and travels as a Parcelable.
 */
package com.elmetia.sns;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;

import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.activity.KTShareActivity;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.RewardManager;
import com.elmetia.core.api.ActionApi;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.core.page.PopupMenuHelper.PopupMenuParams;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.ActionResult;
import com.elmetia.model.GameConfig;
import com.elmetia.model.JsonModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;
import com.elmetia.widget.menu.MenuPopupWindow.MenuItemListener;
import com.elmetia.widget.menu.MenuItemImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class KTSNSUtils {
    /**
     * Once a non-empty result is stored, getShareTargets returns it without querying the package
     * manager again; an empty result is stored as null, so the next call queries again.
     */
    public static List<ResolveInfo> shareTargetCache;

    /**
     * One sharing channel from the configuration: its name, the activity name fragments it
     * matches, the media kinds it accepts as bits and an optional minimum SDK version.
     */
    public static class Channel implements Parcelable, JsonModel {
        public String       name;
		/**
		 * Bit set built in fromJSON: 0x01 url, 0x02 text, 0x04 image; 0 means no media, which
		 * makes isAvailable false.
		 */
		public int          mediaFlags;
		public List<String> activities;
		public String       minSdkVersion;
		public boolean      checkResult;
        public Channel(){
            activities = new ArrayList<String>();
        }
		
		/**
		 * Reads must follow writeToParcel's order exactly: name, activity count, that many
		 * activity strings, minSdkVersion, then checkResult as an int. mediaFlags is not in the
		 * parcel, so a channel rebuilt here has mediaFlags 0.
		 */
		public Channel(Parcel in){
			activities = new ArrayList<String>();
			name = in.readString();
			int size = in.readInt();
			activities.clear();
			for(int i = 0; i < size;i ++){
				activities.add(in.readString());
			}
			minSdkVersion= in.readString();
			checkResult = in.readInt() > 0 ? true : false;
		}
        
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeInt(activities.size());
			for(String activity:activities){
				dest.writeString(activity);
			}
			dest.writeString(minSdkVersion);
			dest.writeInt(checkResult?1:0);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Available only when name, at least one activity fragment and at least one media bit are
		 * present; then, if minSdkVersion is set, the running SDK version must not be lower. Both
		 * versions become ints through ToastUtil.compareVersion and are compared numerically; an
		 * empty minSdkVersion skips the version check.
		 */
		public boolean isAvailable(){
            boolean availableSdk = true;
            if(!TextUtils.isEmpty(name) && activities != null && !activities.isEmpty() && mediaFlags > 0){
                if(!TextUtils.isEmpty(minSdkVersion)){
                    String sdkName = CoreDefaults.getSdkVersion(AppContext.getContext());
                    int sdkNun = ToastUtil.compareVersion(sdkName);
                    int minNum = ToastUtil.compareVersion(minSdkVersion);
                    if(sdkNun < minNum){
                        availableSdk = false;
                    }
                }
            }else{
                availableSdk = false;
            }
            return availableSdk;
        }

        /**
         * Substring test: the given activity class name matches when it contains any configured
         * fragment, so a fragment "Send" matches "a.b.SendActivity". Returns false for a null name
         * or list and when nothing matches.
         */
        public boolean matchesActivity(String name){
            boolean match = false;
            if(name != null && activities != null) {
                for (String act : activities) {
                    if (name.contains(act)) {
                        match = true;
                        break;
                    }
                }
            }
            return match;
        }

        @Override
        public void fromJSON(JSONObject jsonObj,
                String src) {
            // A null object leaves every field unchanged.
            if (jsonObj != null) {
            	checkResult = jsonObj.optBoolean("check_result");
                name = jsonObj.optString("name");
                JSONArray activityArray = jsonObj.optJSONArray("activities");
                // The activity list is replaced only when the key holds an array; otherwise
                // entries from an earlier parse are kept.
                if (activityArray != null) {
                    activities.clear();
                    for (int i = 0, size = activityArray.length(); i < size; i++) {
                        activities.add(activityArray.optString(i));
                    }
                }
                minSdkVersion = jsonObj.optString("min_sdk_version");
                String mediaString = jsonObj.optString("media");
                // Media tokens are OR-ed into the existing flags, so "url,image" gives 0x05,
                // unknown tokens are ignored, and parsing twice can only add bits. Tokens are
                // compared whole and ignoring case, so a token with surrounding spaces matches
                // nothing.
                if (!TextUtils.isEmpty(mediaString)) {
                    for (String media : mediaString.split(",")) {
                        if ("url".equalsIgnoreCase(media)) {
                            mediaFlags |= 0x01;
                        } else if ("text".equalsIgnoreCase(media)) {
                            mediaFlags |= 0x02;
                        } else if ("image".equalsIgnoreCase(media)) {
                            mediaFlags |= 0x04;
                        }
                    }
                }
            }
        }
		 /**
		  * Rebuilds a channel through the Parcel constructor when it is read back from an Intent
		  * extra.
		  */
		 public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
		        @Override
		        public Channel createFromParcel(Parcel in) {
		            return readChannel(in);
		        }
		
		        @Override
		        public Channel[] newArray(int size) {
		            return newChannelArray(size);
		        }
		
		        public Channel readChannel(Parcel in) {
		            return new Channel(in);
		        }
		
		        public Channel[] newChannelArray(int size) {
		            return new Channel[size];
		        }
		    };
    }
    
    /**
     * Returns the cached list if present; with no configured channels it returns null without
     * caching.
     */
    public static List<ResolveInfo> getShareTargets(Context context){
        if (shareTargetCache != null) {
            return shareTargetCache;
        }
        if(GameConfig.contentSharingChannels == null || GameConfig.contentSharingChannels.isEmpty()){
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, "test");
        intent.putExtra(Intent.EXTRA_SUBJECT, "test");
        intent.putExtra("Kdescription", "test");
        Resources resources = context.getResources();
        int rid = R.drawable.lanvotec_icon_elmetia;
        Uri path = Uri.parse("android.resource://" + resources.getResourcePackageName(rid) + "/" + resources.getResourceTypeName(rid)
                + "/" + resources.getResourceEntryName(rid));
        intent.putExtra(Intent.EXTRA_STREAM, path);
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);
        List<ResolveInfo> availables = new ArrayList<ResolveInfo>();
        if (matches != null && !matches.isEmpty()) {
            for (ResolveInfo item : matches) {
                KTLog.d("New-SNS","pacakge:" + item.activityInfo.packageName + ",name:" + item.activityInfo.name);
                // An activity is kept when any available channel matches its class name; the break
                // stops it from being added once per matching channel.
                for(Channel channel : GameConfig.contentSharingChannels){
                    if(channel.isAvailable() && item.activityInfo != null && channel.matchesActivity(item.activityInfo.name)){
                        availables.add(item);
                        KTLog.d("New-SNS","pacakge:" + item.activityInfo.packageName + ",name:" + item.activityInfo.name);
                        break;
                    }
                }
            }
        }
        shareTargetCache = availables.isEmpty() ? null : availables;
        return shareTargetCache;
    }
    
    /**
     * Returns the first channel, in configuration order, whose fragments match; isAvailable is not
     * checked, and null comes back when nothing matches or no channels are configured.
     */
    public static Channel findChannelByActivity(String activity){
        if(GameConfig.contentSharingChannels != null){
            for(Channel channel : GameConfig.contentSharingChannels){
                if(channel.matchesActivity(activity)){
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Builds the menu into the caller's params (menu and callback are overwritten) and shows it;
     * nothing is shown when getShareTargets returns null. AppContext.getContext() must be an
     * Activity, since it is cast for the popup.
     */
    public static void showShareMenu(final BasePage page, final Context context,ShareContent content, PopupMenuParams params) {
        final ShareContent finalContent = content;
        Activity activity = (Activity) AppContext.getContext();
        final List<ResolveInfo>	targets = getShareTargets(context);
        if (targets == null) {
            return;
        }
        final MenuBuilder builder = new MenuBuilder(context);
        params.menu = builder;
        // index is the target's position in targets and advances even for skipped targets, so each
        // menu item id maps straight back through targets.get in the click handler.
        int index = 0;
        for(ResolveInfo info : targets) {
            boolean availble = true;
            for(Channel channel : GameConfig.contentSharingChannels){
                if(channel.isAvailable()&&info.activityInfo != null && channel.matchesActivity(info.activityInfo.name)){
                    // A target is hidden only when its first matching available channel accepts
                    // neither text nor url, does accept images, and the content has no imagePath;
                    // mediaFlags 0x04 with an empty imagePath hides it, while 0x05 keeps it.
                    if(((channel.mediaFlags&0x02) == 0x00 && (channel.mediaFlags&0x01)== 0x00)){//is imageFlag
                        if(((channel.mediaFlags&0x04) != 0x00)&&TextUtils.isEmpty(finalContent.imagePath)){
                            availble = false;
                        }
                    }
                    break;
                }
            }
            if(availble) {
                MenuItemImpl item = new MenuItemImpl(context);
                item.setIcon(info.loadIcon(context.getPackageManager()));
                item.setTitle(info.loadLabel(context.getPackageManager()));
                item.setItemId(index);
                builder.addItem(item);
            }
            index++;
        }
        params.callback = new MenuItemListener() {
            @Override
            public void onItemClick(MenuPopupWindow menu,
                    MenuItem item) {
                ResolveInfo info = targets.get(item.getItemId());
                // The channel is looked up again by activity name, so this is the first configured
                // match, whether or not it is available.
                shareToChannel(page, findChannelByActivity(info.activityInfo.name), info, finalContent.imagePath,finalContent);
            }

            @Override
            public void onCancel(MenuPopupWindow menu) {
            }
        };
        PopupMenuHelper.showPopupMenu(activity, params);
    }
    /**
     * Shows loading, then works on a new thread because building the intent may block while the
     * image downloads; loading is hidden just before the share activity starts.
     */
    public static void shareToChannel(final BasePage page, final Channel channel, final ResolveInfo info,final Object image, final ShareContent content) {
        page.scheduleLoading(true, true);
        Thread thread = new Thread() {
            @Override
            public void run() {
                Context context = AppContext.getContext();
                context.getResources();
                CoreConfig.setShareInProgress(true);
                Intent intent = new Intent(Intent.ACTION_SEND);
                Uri uri = null;
                String title = "";
                // Title is the first non-empty of title and description, otherwise subject as
                // given.
                if(!TextUtils.isEmpty(content.title)){
                    title += content.title;
                }else if(!TextUtils.isEmpty(content.description)){
                    title += content.description;
                }else{
                    title += content.subject;
                }
                String textToShare;
                // A url-only channel (0x01 set, 0x02 and 0x04 clear) gets just content.text; any
                // other combination gets title, a space, then the text, so 0x03 with title "Hi"
                // and text "t" sends "Hi t".
                if((channel.mediaFlags & 0x04) == 0 && (channel.mediaFlags & 0x02) == 0 && (channel.mediaFlags & 0x01) != 0){
                    textToShare = content.text;
                }else{
                    textToShare = title + " " +content.text;
                }
                if(!TextUtils.isEmpty(textToShare)){
                    intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    intent.putExtra("Kdescription", textToShare);
                }
                // An image is attached only when the channel accepts images and the content has a
                // path; the URL is first resized through ToastUtil.buildImageUrl to 720 by 1280,
                // and that resized URL is the cache key throughout.
                if((channel.mediaFlags & 0x04) != 0 && !TextUtils.isEmpty(content.imagePath)){
                    String path = content.imagePath;
                    final String newPath = ToastUtil.buildImageUrl(path,720,1280);
                    String cachePath = ImageCache.getCachedPath(newPath);
                    if(!TextUtils.isEmpty(cachePath)){
                        File file= new File(cachePath);
                        if(file.exists()) {
                            uri = Uri.fromFile(file);
                        }
                    }
                    // Cache miss: start a load through the persistent cache and block this thread,
                    // polling every 100 ms, until the listener makes the map non-empty.
                    if(uri == null) {
                        final HashMap<String, Object> lock = new HashMap<String, Object>();
                        BitmapLoadListener callback = new BitmapLoadListener() {
                            @Override
                            public void onLoadStarted(String source) {

                            }

                            @Override
                            public void onLoadFinished(String source, Bitmap bitmap) {
                                // After a successful load the listener waits up to 10 polls of 300
                                // ms, about 3 seconds, for the cached file path to appear; it
                                // signals completion even when the bitmap is null so the polling
                                // loop ends.
                                int i = 0;
                                if(bitmap != null){
                                    // wait until the loaded image shows up in the cache
                                    while (i++ < 10&&TextUtils.isEmpty(ImageCache.getCachedPath(newPath))) {
                                        try {
                                            Thread.sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                lock.put("finish", true);
                            }
                        };
                        BitmapCacheManager.getPersistentCache().load(newPath, callback);
                        while(lock.isEmpty()) {
                            try {
                                sleep(100);
                            }catch(InterruptedException e){

                            }
                        }
                        // The cache is read once more; if the file is still absent the share falls
                        // back to text only.
                        String shareImg = ImageCache.getCachedPath(newPath);
                        if(!TextUtils.isEmpty(shareImg)){
                            uri= Uri.fromFile(new File(shareImg));
                        }
                    }
                }
                if(uri != null){
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/*");
                }else{
                    intent.setType("text/plain");
                }
                intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName,info.activityInfo.name));
                Observer observer = new Observer() {
                    @Override
                    public void update(Observable o,
                            Object arg) {
                        // The observer removes itself on its first notification, so it handles one
                        // share result; a result counts only when arg1 is positive.
                        NotificationCenter.removeObserver(this);
                        Notification notification = (Notification) arg;
                        boolean hasResult = notification.arg1 > 0;
                        if (hasResult) {
                            // Analytics is logged with the matched channel's name under "sns" only
                            // when an event name was given and the activity matches a channel.
                            if(!TextUtils.isEmpty(content.analyticsEvent)) {
                                Channel matchedChannel = findChannelByActivity(info.activityInfo.name);
                                if (matchedChannel != null) {
                                    HashMap<String, Object> event = new HashMap<String, Object>();
                                    event.put("sns", matchedChannel.name);
                                    Analytics.logEvent(AppContext.getContext(), content.analyticsEvent, event);
                                }
                            }
                            if(content.reportReward){
                                // When the server reports a reward for the posted action, the
                                // reward manager is refreshed; a failed request does nothing.
                                ActionApi.postAction(content.shareType, content.shareId, null, new KTNetRequestAdapter(){
                                    @Override
                                    public void onNetRequestComplete(KTNetRequest request,
                                            boolean isOk,
                                            Object obj,
                                            Object exception) {
                                        if(isOk) {
                                            ActionResult res = (ActionResult) obj;
                                            if(res.hasReward) {
                                                RewardManager.getInstance().refresh();
                                            }
                                        }
                                    }
                                });
                            }
                            if(content.callback != null){
                                content.callback.onExecutionSuccess(null);
                            }
                        }
                    }
                };
                Intent internalIntent = new Intent();

                internalIntent.setClass(context, KTShareActivity.class);
                internalIntent.putExtra("intent", intent);
                internalIntent.putExtra("channel", channel);
                // The observer is registered before the activity starts so a result posted quickly
                // is not missed; the send intent and the channel ride as extras to
                // KTShareActivity.
                NotificationCenter.addObserver(observer, "kt.share.result");
                page.hideLoading();
                context.startActivity(internalIntent);
            }
        };
        thread.start();
    }

}
