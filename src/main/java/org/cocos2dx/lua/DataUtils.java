/*
 * Keeps the game's persistent settings in one private SharedPreferences file and handles external
 * storage: free-space checks, size formatting, deleting unpacked resource folders and copying
 * bundled assets to files. initGameSettings must be called first. It opens the preferences and
 * editor that every save method and getSharedPreferences use, and purge drops them again. It also
 * records whether this is a first install, and isAppVersionExpired compares the stored version
 * code with the installed one.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataUtils {

	private static final String TAG = "DataUtils";
	
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_STORAGE = false;
	private static final boolean NEED_CHECKSUM = true;
	private static final boolean USE_CRC32 = false;

    private static final long GAME_NEEDED_SPACE_SIZE = 100 * 1024 * 1024;
	
	public static final String KEY_CURRENT_VERSION = "KEY_CURRENT_VERSION_CODE";
	public static final String KEY_GAME_SET_LANGUAGE = "KEY_USER_SET_LANGUAGE";
	public static final String KEY_HAS_UNZIP_DATA = "KEY_HAS_UNZIP_DATA";
	
	/**
	 * Null until initGameSettings and again after purge; the save and delete methods throw a
	 * NullPointerException in between.
	 */
	private	static SharedPreferences			preferences;
	private static SharedPreferences.Editor		editor;
	
	public static final String SHARED_PREFERENCES_NAME = "battleship_config";

	private static final String ANDROID_OBB_DIR = "/Android/obb/";
	public static int RESOURCE_UNZIPPED_SIZE = 71079747;
	public static int RESOURCE_UNZIPPED_SIZE_OBB = 71079747;
	private static final String ZIP_FILE_NAME = "battleship.zip";
	public static final String RESOURCE_ROOT_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath()+"/metheus/firstblood/AppOriginalData";
	
	private static int appVersion = 0;
	private static boolean isFirstInstall = false;
	
	
	private static void init() {
		preferences = AppActivity.gameActivity.getSharedPreferences(SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
		editor = preferences.edit();
	}


	public static SharedPreferences getSharedPreferences()
	{
		return preferences;
	}
	
	public static Boolean saveBooleanValue(final String key, final boolean value) {
		editor.putBoolean(key, value);
		// commit writes synchronously and returns whether the value reached storage, which callers
		// such as BMGWrapper.addAccount pass on.
		return editor.commit();
	}

	public static Boolean saveIntValue(final String key, final int value) {
		editor.putInt(key, value);
		return editor.commit();
	}
	
	public static Boolean saveStringValue(final String key, final String value) {
		editor.putString(key, value);
		return editor.commit();
	}
	
	public static Boolean delValueByKey(final String key) {
		editor.remove(key);
		return editor.commit();
	}
	
	public static void initGameSettings() {
		init();
		// A missing version key reads as -1, which counts as a first install.
		if (getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1) == -1) {
			isFirstInstall = true;
		}
	}
	
	public static boolean isStorageMounted(){
		return Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED)==0;
	}
	
	public static boolean isStorageSpaceEnough() {
		return isStorageSpaceEnough(0);
	}

	public static boolean isStorageSpaceEnough(long ignoredSize) {
		long actualLeftSize = getSDCardSize()[1];
		// Requires 100 MiB free minus ignoredSize, e.g. an ignoredSize of 30 MiB needs 70 MiB
		// available. With storage unmounted the free size is 0, so only an ignoredSize of 100 MiB
		// or more passes.
		long neededActulLeftSize = GAME_NEEDED_SPACE_SIZE - ignoredSize;
		
		return actualLeftSize >= neededActulLeftSize;
	}

    public static long[] getSDCardSize(){
    	long[] sdCardInfo=new long[2];

    	if(isStorageMounted()){
    		File sdcardDir=Environment.getExternalStorageDirectory();
    		StatFs sf=new StatFs(sdcardDir.getPath());
    		int bSize=sf.getBlockSize();
    		int bCount=sf.getBlockCount();
    		int availBlocks=sf.getAvailableBlocks();
    		
    		// Each product is cast to long first, because 4096-byte blocks times 1,000,000 blocks
    		// is about 4.1 billion, past int range. Index 0 is total bytes and index 1 is
    		// available bytes; both stay 0 when storage is not mounted.
    		sdCardInfo[0]=(long) bSize*bCount;
    		sdCardInfo[1]=(long) bSize*availBlocks;
    	}
    	return sdCardInfo;
    }

    /*
     * Format size to string, sizes up to 900 bytes keep the B unit
     */
    public static String formatSize(long size){
    	return formatSize(size, false /* shorter */);
    }
    
    public static String formatSize(long size, boolean shorter){
    	String suffix = "B";
    	float fSize=size;
    	// Each step moves to the next unit while the value is still above 900, so 950 bytes shows
    	// as 0.93KB rather than 950B.
    	if(fSize>900){
    		suffix="KB";
    		fSize/=1024;
    	}
    	if(fSize>900){
    		suffix="MB";
    		fSize/=1024;
    	}
    	if(fSize>900){
    		suffix="GB";
    		fSize/=1024;
    	}
    	if(fSize>900){
    		suffix="TB";
    		fSize/=1024;
    	}
    	if(fSize>900){
    		suffix="PB";
    		fSize/=1024;
    	}
    	String suffixSize = "";
    	// Fewer decimals as the number grows: 5,000,000 bytes becomes 4.77MB, or 4.8MB when
    	// shorter is set, and values of 100 and up drop decimals, such as 512B.
    	if (fSize < 1.0) {
    		suffixSize = String.format("%.2f", fSize);
    	} else if (fSize < 10.0) {
    		if (shorter) {
	    		suffixSize = String.format("%.1f",fSize);
    		} else {
	    		suffixSize = String.format("%.2f",fSize);
    		}
    	} else if (fSize < 100.0) {
    		if (shorter) {
	    		suffixSize = String.format("%.0f",fSize);
    		} else {
	    		suffixSize = String.format("%.2f",fSize);
    		}
    	} else {
    		suffixSize = String.format("%.0f",fSize);
    	}
    	
    	return suffixSize + suffix;
	}
	
	public static boolean isFirstInstall() {
		return isFirstInstall;
	}

	public static boolean isAppVersionExpired() {
    	PackageManager pm = AppActivity.gameActivity.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(AppActivity.gameActivity.getPackageName(), 0);
			
			
			// If the package lookup fails, appVersion keeps its previous value, which is 0 on the
			// first call.
			appVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtil.LogException(TAG, e);
		}
		
		// True when the stored code is lower than the installed one, e.g. stored 12 and installed
		// 13. A missing key reads -1 and so also counts as expired.
		return getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1) < appVersion;
	}
	
	public static void deleteExistingAssetFile(final boolean needEraseSaveData){
		
		String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		try {
			
            // Same directory as RESOURCE_ROOT_DIRECTORY. The save data folder is removed only when
            // needEraseSaveData is set, and failures are only logged.
            deleteFileRecursively(sdCardPath + "/metheus/firstblood/AppOriginalData");
			if (needEraseSaveData) {
				deleteFileRecursively(sdCardPath + "/metheus/firstblood/Documents");
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	private static void deleteFileRecursively(String fileName) throws IOException  {
		File f = new File(fileName);
		if(f.exists()) {
			// Children are removed before their directory because File.delete fails on a non-empty
			// directory; the delete results are not checked.
			if (f.isDirectory()) {
				File [] childFiles = f.listFiles();
				if (childFiles.length == 0) {
					f.delete();

				} else {
					for (int i=0; i < childFiles.length; i++) {
						deleteFileRecursively(childFiles[i].getAbsolutePath());
					}
					f.delete();
				}
			} else {
				f.delete();

			}	
		} else {
			DebugUtil.LogDebug(TAG, "delete file does not exist: " + fileName);
		}
	}

	public static int CopySdcardFile(String fromFile, String toFile)
	{
		Log.d(TAG, "GameConfig Path From: " + fromFile + " to:" + toFile);
		try{
			// Reads from the APK assets, not from external storage, so fromFile is an asset path
			// and toFile a filesystem path. Returns 0 on success and -1 on any exception.
			InputStream fosfrom = AppActivity.gameActivity.getAssets().open(fromFile);
			OutputStream fosto = new FileOutputStream(toFile);
			byte bt[] = new byte[1024];
			int c;
			// read returns -1 at end of stream, which ends the loop; each pass writes only the c
			// bytes just read.
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			fosfrom.close();
			fosto.close();
			return 0;

		} catch(Exception ex){
			Log.e(TAG, "Copy GameConfig error!");
			DebugUtil.LogException(TAG, ex);
			return -1;
		}
	}
	
	
	public static void purge() {
		preferences = null;
		editor = null;
	}
}
