/*
 * Holds app-wide configuration in static fields filled by applyConfig from one JSON string. That
 * string is kept raw so saveToPrefs can store it Base64-encoded, and loadFromPrefs can replay it
 * through applyConfig. After each non-empty parse, applyConfig pushes the enabled, chat, video and
 * signature state to AppConfig.refresh. Except when the config is switched off, it then queues a
 * "kt.bi.updated" notification. Other code reads the result through isEnabled, isSwitchOn and
 * findTopicCategory. The nested classes parse list entries of the config.
 */
package com.elmetia.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseBooleanArray;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KTPreferences;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.RuntimeSettings;
import com.lanvotec.config.Identifiable;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.sns.KTSNSUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置数据参数
 */
@TargetApi(8)
public class GameConfig
{
	/**
	 * Preference key for the Base64 text of the whole raw config.
	 */
	private final static String KT_BASE_INFO = "kt_app_baseinfo";
	/**
	 * This key and the next hold the analytics keys, stored separately only when no raw config
	 * exists.
	 */
	private final static String KT_ANALYTICS_APPKEY_FOR_KT = "kt_analytics_appkey_for_kt";
	private final static String KT_ANALYTICS_APPKEY_FOR_GAME = "kt_analytics_appkey_for_game";
	
	/**
	 * Indexes into featureSwitches: 0 to 3 come from the switches object and 4 to 6 from
	 * function_switches.
	 */
	public static final int CPFUNCTION_CHAT = 0;// 聊天功能
	public static final int CPFUNCTION_MOREGAME = 1;// 更多游戏功能
	public static final int CPFUNCTION_USERGAME = 2;// 用户游戏功能
	public static final int CPFUNCTION_VIDEO = 3;// 视屏功能
	public static final int CPFUNCTION_REWARD= 4; //奖励系统开关
	public static final int CPFUNCTION_SIGNATURE= 5; // 视频签名开关
	public static final int CPFUNCTION_SHOWLOGO = 6; // 视频右上角LOGO开关
	
	/**
	 * Stays true until a config sends enabled "off"; isEnabled also requires initialized.
	 */
	public static boolean enabled = true;
	public static boolean initialized = false;
	public static boolean unusedFlag = false;
	public static boolean reservedFlag = false;
	public static int businessMode = 0;
	
	
	public static String analyticsElmetiaKey;
	public static String analyticsGameKey;
	public static int chatSwitch = 1;
	public static String chatUrl;
	public static String secureKey;
	public static boolean httpsEnabled;
	public static String videoHost;
	public static String videoBackupHost;
	public static int buffTime = 5;
	
	public static int appType;
	public static int gameId;
	public static int gameGroupId;
	public static String appName;
	public static String appIconUrl;
	public static String appDownloadUrl;
	
	public static JSONObject statsConfig;
	public static SparseBooleanArray featureSwitches = new SparseBooleanArray();
	public static ArrayList<Category> topicCategories = new ArrayList<Category>();
	
	public static ArrayList<ReportOptionModel> reportTypes = new ArrayList<ReportOptionModel>();
	public static List<KTSNSUtils.Channel> contentSharingChannels;
	public static AbTestConfig abTestConfig;
	
	public static boolean testMode = false;
	
	public static boolean isEnabled() {
		return enabled && initialized;
	}
	
	
	/**
	 * SparseBooleanArray.get returns false for an index never put, so any switch the config did
	 * not set reads as off.
	 */
	public static boolean isSwitchOn(int index) {
		Boolean state = featureSwitches.get(index);
		return state != null ? state.booleanValue() : false;
	}
	
	
	/**
	 * Linear search by id; returns null when no category matches.
	 */
	public static Category findTopicCategory(int categoryId){
		Category rst = null;
		if(topicCategories != null){
			for(Category v : topicCategories){
				if(v.categoryId == categoryId){
					rst = v;
					break;
				}
			}
		}
		return rst;
	}
	/**
	 * Only the exact lowercase "on" counts; "ON" or "1" reads as off.
	 */
	public static boolean isOn(String data) {
		return "on".equals(data);
	}
	
	/**
	 * Set as soon as the text parses as JSON, before any other field, so saveToPrefs stores it
	 * even if a later section throws.
	 */
	public static String rawConfig;
	public static void applyConfig(String data,int localOrRemote){
		// Empty input only logs; no refresh and no notification follow.
		if(TextUtils.isEmpty(data)) {
			KTLog.d("KTBaseInfo","Parse KT base info failed! empty string");
		} else {
			try {
				JSONObject json = new JSONObject(data);
				rawConfig = data;
				// Any value other than "off", including a missing key, keeps the config enabled.
				enabled = !"off".equals(json.optString("enabled"));
				secureKey = json.optString("s_s");
				// A missing https_mode reads as 0, so HTTPS is on by default.
				httpsEnabled = json.optInt("https_mode") == 0;
				
				JSONObject appInfo = json.optJSONObject("app_info");
				if(appInfo != null){
					appType = appInfo.optInt("app_type");
					gameId = appInfo.optInt("game_id");
					gameGroupId = appInfo.optInt("game_groupid");
					appName = appInfo.optString("app_name");
					appIconUrl = appInfo.optString("app_icon_url");
					appDownloadUrl = appInfo.optString("app_download_url");
				}
				
				if(!enabled) {
					// When switched off, the stats config comes from data_stats_ktoff instead of
					// data_stats, with the enabled flag written into it.
					if(json.has("data_stats_ktoff")) {
						statsConfig = json.optJSONObject("data_stats_ktoff");
						statsConfig.put("enabled", enabled);
					}
				}
				
				JSONObject thirdParty = json.optJSONObject("thirdparty_keys");
				if(null != thirdParty){
					analyticsElmetiaKey = thirdParty.optString("analytics_elmetia");
					analyticsGameKey = thirdParty.optString("analytics_game");
				}
				// The return exits the whole method from inside try. When disabled, initialized is
				// not set and the later sections are skipped; AppConfig.refresh runs here before
				// returning, and the notification is not sent.
				if(!enabled) {
					analyticsElmetiaKey = null;
					AppConfig.refresh(isEnabled(), chatSwitch == 1 && isSwitchOn(CPFUNCTION_CHAT), isSwitchOn(CPFUNCTION_VIDEO), isSwitchOn(CPFUNCTION_SIGNATURE));
					return;
				}
				
				if(json.has("data_stats")) {
					statsConfig = json.optJSONObject("data_stats");
					statsConfig.put("enabled", enabled);
				}

				chatSwitch = json.optInt("chat_switch");
				chatUrl = json.optString("chat_url");
				JSONObject switches = json.optJSONObject("switches");
				// Only the four switches listed here are replaced; switches absent from the JSON
				// read as off because isOn of an empty string is false.
				if(switches != null && featureSwitches != null) {
					featureSwitches.put(CPFUNCTION_CHAT, isOn(switches.optString("cp_icon")));
					featureSwitches.put(CPFUNCTION_MOREGAME, isOn(switches.optString("cp_moregame")));
					featureSwitches.put(CPFUNCTION_USERGAME, isOn(switches.optString("cp_usergame")));
					featureSwitches.put(CPFUNCTION_VIDEO, isOn(switches.optString("video")));
				}
				JSONObject topicConfig = json.optJSONObject("topic_config");
				if(null != topicConfig){
					JSONArray arr = topicConfig.optJSONArray("category_list");
					if(arr != null){
						// The list is cleared only when a new category_list arrives; otherwise the
						// earlier categories stay.
						topicCategories.clear();
						int size = arr.length();
						for(int i = 0; i < size;i++){
							Category category = new Category();
							JSONObject jsonCategory = arr.getJSONObject(i);
							category.parse(jsonCategory);
							topicCategories.add(category);
						}
					}
				}
				
				JSONObject adConfig = json.optJSONObject("ad_config");
				if(adConfig != null) {
					KTPromoteManager.applyConfiguration(AppContext.getContext(), adConfig);
					KTPromoteManager.setsCacheEnabled(true);
				}
				
				JSONObject videoConfig = json.optJSONObject("video_config");
				if(null != videoConfig){
					// duration is in seconds, so 60 becomes 60000 ms.
					CoreDefaults.maxVideoDurationMillis = videoConfig.optLong("duration") * 1000l;
					CoreDefaults.maxVideoBytes = videoConfig.optLong("length");
					CoreDefaults.videoSignature.load(videoConfig.optJSONObject("signature"));
					JSONArray videoHosts = videoConfig.optJSONArray("host");
					// Both hosts are replaced only when there are at least two entries; a single
					// entry leaves the earlier hosts.
					if(videoHosts != null && videoHosts.length() >= 2) {
						videoHost = videoHosts.getString(0);
						videoBackupHost = videoHosts.getString(1);
					}
					// buff_time falls back to 5 when missing.
					buffTime = videoConfig.optInt("buff_time", 5);
				}
				
				JSONArray reportArr = json.optJSONArray("report_types");
				if(null != reportArr){
					// Cleared only when report_types is present, as with categories.
					reportTypes.clear();
					for(int i = 0; i < reportArr.length(); i++){
						ReportOptionModel model = new ReportOptionModel();
						JSONObject jsonReport = reportArr.getJSONObject(i);
						model.fromJSON(jsonReport, null);
						reportTypes.add(model);
					}
				}
				
				JSONObject functionSwitches = json.optJSONObject("function_switches");
				if(functionSwitches != null && featureSwitches != null){
					featureSwitches.put(CPFUNCTION_REWARD, functionSwitches.optInt("reward")==1);
					featureSwitches.put(CPFUNCTION_SIGNATURE, functionSwitches.optInt("video_signature")==1);
					featureSwitches.put(CPFUNCTION_SHOWLOGO, functionSwitches.optInt("show_logo")==1);
				}
				
				JSONArray contentSharingArr = json.optJSONArray("content_sharing_channels");
				if(contentSharingArr != null){
					contentSharingChannels = new ArrayList<KTSNSUtils.Channel>();
					int size = contentSharingArr.length();
					for(int i = 0; i < size; i++){
						KTSNSUtils.Channel channel = new KTSNSUtils.Channel();
						channel.fromJSON(contentSharingArr.optJSONObject(i), null);
						// Channels for which isAvailable is false are dropped from the list.
						if(channel.isAvailable()){
							contentSharingChannels.add(channel);
						}
					}
				}
				
				JSONObject abTest = json.optJSONObject("ab_test");
				if(abTest != null){
					abTestConfig = new AbTestConfig();
					abTestConfig.fromJSON(abTest, null);
				}else{
					// A config without ab_test clears any earlier A/B settings.
					abTestConfig = null;
				}
				
				//如果用户对话题显示模式还没进行设置
				if(RuntimeSettings.topicListDisplayMode == 0){
					RuntimeSettings.topicListDisplayMode = json.optInt("topic_display_mode", 1); //设置默认的topic_display_mode
				}
				int test_mode = json.optInt("test_mode", 1); // 设置默认的test_mode 开启
				// A missing test_mode counts as 1, so test mode is on unless the config sends 0 or
				// less.
				testMode = test_mode <= 0 ? false : true;
				
				// A missing business_mode gives 0.
				businessMode  = json.optInt("business_mode", 0);
				
				// Reached only when every section parsed; an exception leaves initialized at its
				// earlier value, while the refresh and notification below still run.
				initialized = true;
			} catch (Exception e) {
				KTLog.e("KTBaseInfo","Parse KT base info failed!",e);
			}
			
			// Chat counts as on only when chat_switch is 1 and the chat feature switch is set.
			AppConfig.refresh(isEnabled(), chatSwitch == 1 && isSwitchOn(CPFUNCTION_CHAT), isSwitchOn(CPFUNCTION_VIDEO), isSwitchOn(CPFUNCTION_SIGNATURE));
			Notification notify = new Notification("kt.bi.updated");
			// arg1 tells listeners where the config came from; loadFromPrefs passes 0.
			notify.arg1 = localOrRemote;
			NotificationCenter.enqueueNotification(notify);
		}
	}
	
	/**
	 * When a raw config exists, only that config is written and the separate analytics keys are
	 * left as they are. Without one, each analytics key is written if non-empty or removed
	 * otherwise. Synchronized with loadFromPrefs.
	 */
	public static synchronized void saveToPrefs(Context context) {
		SharedPreferences.Editor shareDataEditor = KTPreferences.getEditor(context);
		if(!TextUtils.isEmpty(rawConfig)){
			try {
				shareDataEditor.putString(KT_BASE_INFO,Base64.encodeToString(rawConfig.getBytes("utf-8"), Base64.DEFAULT));
			} catch(Exception e) {
			}
		}else{
			if(!TextUtils.isEmpty(analyticsGameKey)){
				shareDataEditor.putString(KT_ANALYTICS_APPKEY_FOR_GAME, analyticsGameKey);
			}else{
				shareDataEditor.remove(KT_ANALYTICS_APPKEY_FOR_GAME);
			}
			if(!TextUtils.isEmpty(analyticsElmetiaKey)){
				shareDataEditor.putString(KT_ANALYTICS_APPKEY_FOR_KT, analyticsElmetiaKey);
			}else{
				shareDataEditor.remove(KT_ANALYTICS_APPKEY_FOR_KT);
			}
		}
		KTPreferences.commit(shareDataEditor);
	}
	
	/**
	 * Prefers the stored raw config, decoding Base64 to UTF-8 text and replaying it through
	 * applyConfig, which returns early. Only when nothing is stored, or decoding the text fails,
	 * does it fall back to reading the two analytics keys.
	 */
	public static synchronized void loadFromPrefs(Context context) {
		SharedPreferences shareDataEditor = KTPreferences.getPreferences(context);
		String baseInfo = shareDataEditor.getString(KT_BASE_INFO,null);
		if(!TextUtils.isEmpty(baseInfo)) {
			byte[] buf = Base64.decode(baseInfo, Base64.DEFAULT);
			try {
				applyConfig(new String(buf,"utf-8"),0);
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		analyticsElmetiaKey = shareDataEditor.getString(KT_ANALYTICS_APPKEY_FOR_KT, null);
		analyticsGameKey = shareDataEditor.getString(KT_ANALYTICS_APPKEY_FOR_GAME, null);
	}


	public static boolean isInitialized() {
		return initialized;
	}

	public static class Category {
		public int categoryId;
		public String categoryName;
		public String iconUrl;

		public void parse(JSONObject json) {
			if(json != null){
				categoryId = json.optInt("id");
				categoryName = json.optString("name");
				iconUrl = json.optString("icon_url");
			}
		}
	}
	
	public static class ReportOptionModel implements Identifiable, JsonModel {
		public String type;
		public String name;
		
		public boolean selected;

		public void fromJSON(JSONObject json, String tag) {
			if(json != null){
				type = json.optString("rtype");
				name = json.optString("name");
			}
		}

		public String getId() {
			return type;
		}
	}
	
	public static class AbTestConfig implements JsonModel{
		public String role;
		public String expId;
		
		public void fromJSON(JSONObject json, String tag) {
			if(json != null){
				role = json.optString("role");
				expId = json.optString("exp_id");
			}
		}
		
	}
	
	
	
}
