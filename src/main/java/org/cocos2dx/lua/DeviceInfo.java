/*
 * Collects device, memory, screen, locale, app-version and storage-path facts into one shared
 * instance and serves them through static getters. init() builds that instance from
 * AppActivity.gameActivity, and the constructor runs the init steps in turn, each filling its own
 * group of fields. Nothing is refreshed afterwards, so values such as available memory or locale
 * reflect the moment of creation. Every getter reads the shared instance, so init() must run
 * first; only the screen-size getters fall back to 0, and only getVersionCode creates the instance
 * itself. purge() drops the instance so the next init() rebuilds it.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.view.Display;

import com.benmangguo.battleship.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {
	private static final String TAG = "DeviceInfo";
	private static final boolean DEBUG_PATH = false; 
	private static final boolean DEBUG_APP_INFO = false;
	private static final boolean DEBUG_SYS_INFO = false;
	private static final boolean DEBUG_MEM_INFO = false;
	private static final boolean DEBUG_PHONE_INFO = true;
	/**
	 * Appended to the external storage root in initPaths to form appPath; DOC_SUB_PATH forms
	 * docPath the same way.
	 */
	public static final String APP_SUB_PATH = "/metheus/firstblood/AppOriginalData";
	public static final String DOC_SUB_PATH = "/metheus/firstblood/Documents";
	
	/**
	 * The shared instance; null until init() and again after purge().
	 */
	private static DeviceInfo mDeviceInfo = null;
	private ActivityManager activityManager = null;
	private ConnectivityManager connectManager = null;
	
	private int screenWidth;
	private int screenHeight;
	/**
	 * Stage (design) size the screen is scaled against; initScreenInfo always overwrites these
	 * starting values with one of three fixed pairs.
	 */
	private float STAGE_WIDTH = 960;
	private float STAGE_HEIGHT = 640;
	
	private String osVersion = "";
	private String deviceVersion = "";
	private long cpuMaxFreq = 0;
	private String macAddress = "";
	private String androidId = "";
	private String udid = "";
	
	/**
	 * Held in bytes: the kB figure from /proc/meminfo times 1024.
	 */
	private long totalMem = 0;
	/**
	 * Per-app heap limit in megabytes, as getMemoryClass reports it.
	 */
	private int heapSize = 0;
	private long availMem = 0;
	private long threshold = 0;
	
	/**
	 * Screen pixels per stage unit on each axis; they stay 1 only until initScreenInfo runs.
	 */
	private float heightScale = 1;
	private float widthScale = 1;
	
	private String language = null;
	private String country = null;
	private String timeZone = null;
	
	private String packageName = "";
	private String versionName = "";
	private int versionCode = 0;
	private String appName = "";

	private String docPath = null;
	private String appPath = null;
	private String homePath = null;
	private String tempPath = null;
	
	/**
	 * Caches the two system services from the given activity, then fills all other fields. The
	 * later steps read AppActivity.gameActivity rather than this parameter, which is why init()
	 * passes that same activity.
	 */
	public DeviceInfo(Activity activity) {
		activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		connectManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		initSelf();
	}
	
	/**
	 * Creates the shared instance only when none exists, so repeat calls reuse the values already
	 * gathered.
	 */
	public static void init() {
		if(mDeviceInfo == null) {
			mDeviceInfo = new DeviceInfo(AppActivity.gameActivity);
		}
	}
	
	/**
	 * initMemInfo relies on activityManager, which the constructor sets before calling this;
	 * initPaths also creates directories on disk.
	 */
	private void initSelf() {
		initPhoneInfo();
		initMemInfo();
		initScreenInfo();
		initSysInfo();
		initAppInfo();
		initPaths();
	}
	
	private void initPhoneInfo() {
		osVersion = android.os.Build.VERSION.RELEASE;
		// Joins the three build fields with underscores as BRAND_MODEL_PRODUCT.
		deviceVersion = String.format("%s_%s_%s",android.os.Build.BRAND, android.os.Build.MODEL, android.os.Build.PRODUCT);
		cpuMaxFreq = getCpuMaxFrequence();
		macAddress = getMac_Address();
		if(DEBUG_PHONE_INFO) {
			DebugUtil.LogVerbose(TAG, String.format("osVersion: %s", osVersion));
			DebugUtil.LogVerbose(TAG, String.format("deviceVersion: %s", deviceVersion));
			DebugUtil.LogVerbose(TAG, String.format("CPU max frequence: %d", cpuMaxFreq));
			DebugUtil.LogVerbose(TAG, String.format("Mac Address: %s", macAddress));
			DebugUtil.LogVerbose(TAG, String.format("UDID: %s", udid));
            DebugUtil.LogVerbose(TAG, String.format("CPU_ABI: %s", android.os.Build.CPU_ABI));
            DebugUtil.LogVerbose(TAG, String.format("CPU_ABI2: %s", android.os.Build.CPU_ABI2));
		}
	}

	/**
	 * Reads only the first line of /proc/meminfo, the MemTotal entry, and returns its kB number:
	 * "MemTotal:  3812440 kB" becomes "3812440 kB" after the colon and trim, then "3812440" once
	 * cut before " kB". An IOException is logged and gives 0.
	 */
	private long getTotalMemory() {
		String str1 = "/proc/meminfo";
		long initial_memory = 0;

		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 2048);
			String str2 = localBufferedReader.readLine();
			int start = str2.indexOf(":");
			str2 = str2.substring(start + 1).trim();
			int end = str2.indexOf(" kB");
			initial_memory = Long.valueOf(str2.substring(0, end));
			localBufferedReader.close();

		} catch (IOException e) {
			DebugUtil.LogException(TAG, e);
		}
		return initial_memory;
	}

	/**
	 * Runs cat on cpu0's cpuinfo_max_freq and appends its output in 24-byte reads. The text is
	 * trimmed, which removes the newline and the buffer's zero bytes, then parsed as a long. It
	 * returns 0 when the process fails, prints nothing or the number can't be parsed.
	 */
	private long getCpuMaxFrequence() {
		String result = "";
		try {
			String[] args = new String[]{
					"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"
			};
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] tempBuffer = new byte[24];
			while(in.read(tempBuffer) != -1) {
				result = result + (new String(tempBuffer));
			}
			in.close();
		} catch (IOException e) {
			DebugUtil.LogException(TAG, e);
			result = "";
		}
		long maxFreq = 0;
		if(!result.equals("")) {
			try {
				maxFreq = Long.valueOf(result.trim());
			}
			catch(Exception e) {
				DebugUtil.LogException(TAG, e);
			}
			
		}
		return maxFreq;
	}
	
	/**
	 * Returns the MAC from the Wi-Fi service's current connection info. If that info or its MAC is
	 * null, it returns an empty string and only logs the case at debug level.
	 */
	private String getMac_Address() {
		String wifiMacAddress = "";
		WifiManager wifiManager = (WifiManager) AppActivity.gameActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if(wifiInfo != null && wifiInfo.getMacAddress() != null) {
			wifiMacAddress = wifiInfo.getMacAddress();
		} else {
			DebugUtil.LogDebug(TAG, String.format("wifiInfo == null? %s, wifiInfo.getMacAddress() == null? %s", 
					wifiInfo == null, wifiInfo == null || wifiInfo.getMacAddress() == null));
			wifiMacAddress = "";
		}
		
		return wifiMacAddress;
	}
	
	private void initMemInfo() {
		// /proc/meminfo counts in kB, so multiply by 1024 to store bytes; a failed read leaves 0.
		totalMem = getTotalMemory() * 1024L;
		
		heapSize = activityManager.getMemoryClass();
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memInfo);
		// availMem and threshold are a single snapshot taken now and are not updated later.
		availMem = memInfo.availMem;
		threshold = memInfo.threshold;
	}
	
	private void initScreenInfo() {
		Display display = AppActivity.gameActivity.getWindowManager().getDefaultDisplay();
		// Orientation comes from the legacy getWidth/getHeight before the size is refined, so a
		// square display counts as portrait.
		boolean isLandscape = display.getWidth() > display.getHeight();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// From API level 14 on, getSize supplies the size in place of the legacy values.
		if(Build.VERSION.SDK_INT >= 14) {
			Point point = new Point();
			display.getSize(point);
			screenWidth = point.x;
			screenHeight = point.y;
		}
		
		// The ratio is always long side over short side because the portrait branch flips it; a
		// 1080x1920 portrait screen gives 1920/1080 ≈ 1.778.
		float screenRatio = (float) screenWidth / screenHeight;
		if(!isLandscape) {
			screenRatio = (float) screenHeight / screenWidth;
		}
		
		// Ratios above maxRatio use the 1136x640 stage, ratios below minRatio (17/12 ≈ 1.417) use
		// 1024x768, and anything between, both bounds included, uses 960x640; each pair is swapped
		// for portrait. A 1920x1080 screen (1.778) gets 1136x640, and a 1024x768 screen (1.333)
		// gets 1024x768 with both scales at 1.
		float maxRatio = 1.6388888f;
		float minRatio = 17f / 12f;
		if(screenRatio > maxRatio) {
			STAGE_WIDTH = isLandscape ? 1136f : 640f;
            STAGE_HEIGHT = isLandscape ? 640f : 1136f;
		} else if(screenRatio < minRatio) {
			STAGE_WIDTH = isLandscape ? 1024f : 768f;
			STAGE_HEIGHT = isLandscape ? 768f : 1024f;
		} else {
			STAGE_WIDTH = isLandscape ? 960f : 640f;
			STAGE_HEIGHT = isLandscape ? 640f : 960f;
		}

		// For 1920x1080 on the 1136x640 stage, widthScale = 1920/1136 ≈ 1.690 and heightScale =
		// 1080/640 = 1.6875; the two differ whenever the screen's aspect differs from the stage's.
		widthScale = (float) screenWidth / STAGE_WIDTH;
		heightScale = (float) screenHeight / STAGE_HEIGHT;
		
		DebugUtil.LogVerbose(TAG, String.format("Screen size: %d x %d, widthScale: %f, heightScale: %f", 
		screenWidth, screenHeight, widthScale, heightScale));
	}
	
	private void initSysInfo() {
		// Language code such as "en", country such as "US", and a zone ID such as "Europe/Paris",
		// all taken once from the defaults.
		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();
		timeZone = TimeZone.getDefault().getID();
	}
	
	private void initAppInfo() {
		appName = AppActivity.gameActivity.getString(R.string.app_name);
		packageName = AppActivity.gameActivity.getPackageName();
		PackageManager pm = AppActivity.gameActivity.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtil.LogException(TAG, e);
		}
	}
	
	/**
	 * appPath and docPath sit under external storage, while homePath and tempPath are the app's
	 * internal files and cache directories; all four are created if missing.
	 */
	private void initPaths() { 
	    File externDir = Environment.getExternalStorageDirectory();
	    appPath = externDir.getAbsolutePath() + APP_SUB_PATH;
	    docPath = externDir.getAbsolutePath() + DOC_SUB_PATH;
	    
	    File homeDir = AppActivity.gameActivity.getFilesDir();
	    homePath = homeDir.getAbsolutePath();
	    
	    File cacheDir = AppActivity.gameActivity.getCacheDir();
	    tempPath = cacheDir.getAbsolutePath();
	    
	    ensurePathExists(appPath);
	    ensurePathExists(docPath);
	    ensurePathExists(homePath);
	    ensurePathExists(tempPath);
	}
	
	/**
	 * mkdirs also creates missing parents. Its false result, for an existing or uncreatable
	 * directory, is ignored, and exceptions are logged rather than thrown, so initialization goes
	 * on.
	 */
	private void ensurePathExists(String v) {
		try {
			File mFile = new File(v);
			mFile.mkdirs();
		} catch (Exception ex) {
			DebugUtil.LogException(TAG, ex);
		}
	}
	
	/**
	 * Like most getters below, this reads the shared instance directly and so needs init() to have
	 * run.
	 */
	public static String getDocPath() {
		return mDeviceInfo.docPath;
	}
	
	public static String getAppPath() {
		return mDeviceInfo.appPath;
	}
	
	public static String getHomePath() {
		return mDeviceInfo.homePath;
	}
	
	public static String getTempPath() {
		return mDeviceInfo.tempPath;
	}
	
	public static float getWidthScale() {
		return mDeviceInfo.widthScale;
	}
	
	public static float getHeightScale() {
		return mDeviceInfo.heightScale;
	}
	
	/**
	 * Returns the smaller axis scale: with 1.690 and 1.6875 it returns 1.6875, while getMaxScale
	 * returns 1.690.
	 */
	public static float getMinScale() {
		return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.heightScale : mDeviceInfo.widthScale;
	}
	
	public static float getMaxScale() {
		return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.widthScale : mDeviceInfo.heightScale;
	}
	
	/**
	 * Unlike the other getters, the two screen-size getters return 0 when no instance exists.
	 */
	public static int getScreenWidth() {
		return mDeviceInfo != null ? mDeviceInfo.screenWidth : 0;
	}
	
	public static int getScreenHeight() {
		return mDeviceInfo != null ? mDeviceInfo.screenHeight : 0;
	}
	
	public static String getLanguage() {
		return mDeviceInfo.language;
	}
	
	public static String getCountry() {
		return mDeviceInfo.country;
	}
	
	public static String getTimeZone() {
		return mDeviceInfo.timeZone;
	}

	public static String getOsVersion() {
		return mDeviceInfo.osVersion;
	}
	
	public static String getDeviceVersion() {
		return mDeviceInfo.deviceVersion;
	}
	
	public static long getCpuMaxFreq() {
		return mDeviceInfo.cpuMaxFreq;
	}
	
	public static long getTotalMem() {
		return mDeviceInfo.totalMem;
	}
	
	public static int getHeapSize() {
		return mDeviceInfo.heapSize;
	}
	
	public static long getAvailMem() {
		return mDeviceInfo.availMem;
	}
	
	public static String getMacAddress() {
		return mDeviceInfo.macAddress;
	}
	
	public static String getAndroidId() {
		return mDeviceInfo.androidId;
	}
	
	public static String getUdid() {
		return mDeviceInfo.udid;
	}
	
	public static long getThreshold() {
		return mDeviceInfo.threshold;
	}
	
	public static String getAppName() {
		return mDeviceInfo.appName;
	}
	
	public static String getPackageName() {
		return mDeviceInfo.packageName;
	}
	
	public static String getVersionName() {
		return mDeviceInfo.versionName;
	}
	
	/**
	 * The only getter that creates the instance on demand, so it works before any explicit init().
	 */
	public static int getVersionCode() {
		init();
		return mDeviceInfo.versionCode;
	}
	
	public static ActivityManager getActivityManager() {
		return mDeviceInfo.activityManager;
	}
	
	public static ConnectivityManager getConnectManager() {
		return mDeviceInfo.connectManager;
	}
	
	/**
	 * Drops the instance; a later init() rebuilds it and re-reads every value.
	 */
	public static void purge() {
		if (mDeviceInfo != null) {
			mDeviceInfo.activityManager = null;
			mDeviceInfo = null;
		}
	}
}
