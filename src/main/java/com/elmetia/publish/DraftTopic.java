/*
 * Holds one post draft: its text, category, images, an optional video and, for type 1, the topic
 * it relates to, plus a status and failure text. getLabel serializes it to a JSON string and
 * fromJSON reads such a string back, which is the form DraftHelper stores for each draft.
 * contentHash fingerprints content, category and image paths, and updateContentHash bumps
 * lastModifiedTime only when that fingerprint changes after it has already been set once.
 */
package com.elmetia.publish;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.config.Identifiable;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Labeled;
import com.elmetia.model.Topic;
import com.elmetia.model.Video;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DraftTopic implements Identifiable,Labeled,JsonModel {
	public long id;
	public String title;
	public String content;
	public int category;
	public int contentHash;//signature of content/category/image paths
	public List<ImageItemModel> images;
	public Video video;
	public long lastModifiedTime;
	public int type=0;//0:text 1:topic
	public Topic originalTopic;
	public int status;
	public String failureReason;//失败原因
	/**
	 * Package-private; the id is the creation time in milliseconds and also seeds
	 * lastModifiedTime.
	 */
	DraftTopic(){
		images=Collections.synchronizedList(new ArrayList<ImageItemModel>());
		id=System.currentTimeMillis();
		lastModifiedTime=id;
	}
	
	public boolean hasImages() {
		return images != null && !images.isEmpty();
	}
	
	@Override
	public void fromJSON(JSONObject reader,String raw){
		// A null raw string leaves every field untouched and skips the hash update.
		if(raw!=null){
			try {
				JSONObject json=new JSONObject(raw);
				id=json.optLong("id");
				category=json.optInt("category");
				title=json.optString("title");
				content=json.optString("content");
				type=json.optInt("type");
				lastModifiedTime=json.optLong("lastModifiedTime");
				status=json.optInt("status");
				// Without an "images" key the constructor's list is kept; with one, it is replaced
				// by a new, unsynchronized list.
				JSONArray jsonImages=json.optJSONArray("images");
				if(jsonImages!=null){
					images=new ArrayList<ImageItemModel>();
					int size=jsonImages.length();
					for(int i=0;i<size;i++){
						ImageItemModel imageItem=new ImageItemModel();
						imageItem.fromJSON(null,jsonImages.getString(i));
						images.add(imageItem);
					}
				}
				String rawVideo=json.optString("video");
				if(!TextUtils.isEmpty(rawVideo)){
					video=new Video();
					video.fromJSON(null, rawVideo);
				}
				
				// Any parse error ends reading at that field and keeps what was already set; the
				// hash is still recomputed afterwards.
				if(type==1){
					originalTopic=new Topic();
					// The nested topic was written with toJson and is parsed back from its string
					// form, so a type-1 draft without a valid "originalTopic" throws here.
					originalTopic.fromJSON(new JSONObject(json.optString("originalTopic")), json.optString("originalTopic"));
				}
				failureReason=json.optString("failureReason");
			}catch (Exception e) {
				KTLog.d("KTDraft", "", e);
			}
			updateContentHash();
		}
	}
	
	@Override
	public String getLabel(){
		try {
			JSONObject writer=new JSONObject();
			writer.put("type", type);
			writer.put("id", id);
			writer.put("title", title);
			writer.put("category", category);
			writer.put("content", content);
			writer.put("lastModifiedTime", lastModifiedTime);
			writer.put("status", status);
			if(images!=null){
				JSONArray array=new JSONArray();

				for(ImageItemModel item:images){
					array.put(item.getLabel());
				}
				writer.put("images", array);
			}

			if(video!=null){
				writer.put("video", video.getLabel());
			}

			if(type==1){
				writer.put("originalTopic", originalTopic.toJson());
			}
			
			writer.put("failureReason", failureReason);
			
			return writer.toString();
		} catch (Exception e) {
			KTLog.d("KTDraft", "", e);
		}
		return null;
	}

	@Override
	public String getId() {
		return String.valueOf(id);
	}
	
	/**
	 * Video and category are not checked, so a draft holding only a video counts as empty.
	 */
	public boolean isEmpty(){
		return TextUtils.isEmpty(title)&&TextUtils.isEmpty(content)
				&& (images==null||images.isEmpty());
	}
	
	public void addImage(String url,String path,boolean imageNeedBackupPath)
	{
		ImageItemModel imageItem=new ImageItemModel();
		imageItem.url=url;
		imageItem.path=path;
		imageItem.needBackupPath = imageNeedBackupPath;
		images.add(imageItem);
	}
	
	/**
	 * Compresses each image to cache; the first failure throws and leaves the remaining images
	 * unprocessed.
	 */
	void saveImages() throws IOException
	{
		for(ImageItemModel image:images){
			image.compressToCache();
		}
	}
	
	/**
	 * Null content is appended as the text "null", so null and "null" hash alike. Returns whether
	 * the fingerprint differed from the stored one.
	 */
	public boolean updateContentHash(){
		StringBuilder signatureString=new StringBuilder();
		signatureString.append(content);
		signatureString.append(category);
		if(images!=null){
			for(ImageItemModel image:images){
				signatureString.append(image.path);
			}
		}
		int old=contentHash;
		int nw=signatureString.toString().hashCode();
		boolean hasChange=nw!=old;
		// A fresh draft has contentHash 0, so the first call (for example from fromJSON) only
		// records the fingerprint; a later call after editing content sets lastModifiedTime to the
		// current time.
		if(hasChange&&contentHash!=0){
			lastModifiedTime=System.currentTimeMillis();
		}
		contentHash=nw;
		return hasChange;
	}
}
