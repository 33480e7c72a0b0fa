/*
 * Describes a video known either from the server (id, upload token and key, thumbnail) or from
 * local storage (path, size, duration, media-store id). fromJSON reads server fields from the
 * object and local fields from a JSON string. getLabel produces that string with the same keys, so
 * a label can be stored and parsed back. getDimensions reads the local file's metadata to report
 * the displayed width and height.
 */
package com.elmetia.model;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.config.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Identifiable, Labeled, JsonModel {

	private static final String TAG = "KTVideoModel";

	public boolean enabled;
	public String signType;
	public String origId;
	public String title;
	public String mimeType;
	
	public Uri uri;
	public String path;
	public long duration;
	public long size;
	public static class VideoUrl {
		public String url;
		public String qualityName;
	}
	
	public ArrayList<VideoUrl> urls = new ArrayList<VideoUrl>();
		
	public String key;
	public String token;
	
	public int videoId;
	public String thumbnailUrl;
	public long createTime;
	/**
	 * How many times the video was played, shown on its card.
	 */
	public long playCount;

		
	public String getThumbnail() {
		// Prefers the remote thumbnail, then a "videothumbnail:" reference built from the local
		// path, and returns null when neither is known.
		if (!TextUtils.isEmpty(thumbnailUrl)) {
			return thumbnailUrl;
		} else if (!TextUtils.isEmpty(path)) {
			return "videothumbnail:" + path;
		} else {
			return null;
		}
	}
	
	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if(jsonObj != null) {
			videoId = jsonObj.optInt("video_id");
			JSONObject sdJson = jsonObj.optJSONObject("source_data");
			// Upload credentials may sit in a nested "source_data" object or at the top level; the
			// nested form wins when present.
			if(sdJson != null) {
				token = sdJson.optString("token");
				key = sdJson.optString("key");
			} else {
				token = jsonObj.optString("token");
				key = jsonObj.optString("key");
			}
		}	
		// The string is parsed whether or not jsonObj was given. Its "videoId" is read last, so it
		// overrides the object's "video_id" when both are supplied.
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONObject map = new JSONObject(jsonStr);
				
				path = map.optString("path");
				duration = map.optLong("duration");
				origId = map.optString("origId");
				size = map.optLong("size");
				title = map.optString("title");
				mimeType = map.optString("mimeType");
				enabled = map.optBoolean("isEnabled");
				
				if (!TextUtils.isEmpty(origId)) {
					// origId is appended to the external video content URI, giving a media-store
					// URI for the local file.
					uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, origId);
				}
				
				JSONArray urlsJson = map.optJSONArray("urls");
				
				for(int i=0;i<urlsJson.length();++i) {
					JSONObject urlJson = urlsJson.optJSONObject(i);
					VideoUrl url = new VideoUrl();
					url.qualityName = urlJson.optString("qName");
					url.url = urlJson.optString("url");
					urls.add(url);
				}
				
				videoId = map.optInt("videoId");
				thumbnailUrl = map.optString("thumbnailUrl");
				signType = map.optString("signType");
			} catch (JSONException e) {
				// A malformed string is only logged; fields assigned before the failure keep their
				// new values.
				KTLog.e(TAG, "fromJSON failed", e);
			}
		}
	}
	
	@Override
	public String getId() {
		return ""+origId;
	}
	
	@Override
	public String getLabel() {
		// A label is produced only for videos with a local path. Feeding it back as fromJSON's
		// string restores the same local fields.
		if (!TextUtils.isEmpty(path)) {
			JSONObject map = new JSONObject();
			try {
				map.put("duration", duration);
				map.put("origId", origId);
				map.put("size", size);
				map.put("path", path);
				map.put("title", title);
				map.put("mimeType", mimeType);
				map.put("isEnabled", enabled);
				JSONArray arr = new JSONArray();
				for(int i=0;i<urls.size();++i) {
					VideoUrl q = urls.get(i);
					JSONObject qo = new JSONObject();
					qo.put("url", q.url);
					qo.put("qName", q.qualityName);
				    arr.put(qo);
				}
				map.put("urls",arr);
				map.put("videoId", videoId);
				map.put("thumbnailUrl",thumbnailUrl);
				map.put("signType", signType);
				return map.toString();
			} catch (JSONException e) {
				KTLog.e(TAG, "toJSON failed", e);
			}
		}
		
		return null;
		
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public int[] getDimensions() {
		
		if (!TextUtils.isEmpty(path)) {
			
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(path);
			int[] dimensions = new int[2];
			
			int width = 0;
			int height = 0;
			int orientation = 0;
			String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			if(!TextUtils.isEmpty(w)) {
				width = Integer.parseInt(w);
			}
			
			
			String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			if(!TextUtils.isEmpty(h)) {
				height = Integer.parseInt(h);
			}
			
			String o = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			if(!TextUtils.isEmpty(o)) {
				orientation = Integer.parseInt(o);
			}
			// At 90 or 270 degrees the sides are swapped to give the displayed size, so a
			// 1920x1080 recording with rotation 90 returns {1080, 1920}.
			boolean isRotation = (orientation == 90 || orientation == 270);
			dimensions[0] = isRotation ? height : width;
			dimensions[1] = isRotation ? width : height;
			return dimensions;
		}
		
		return null;
	}
	
}
