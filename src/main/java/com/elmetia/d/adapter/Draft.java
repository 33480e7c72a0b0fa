/*
 * Declares accessors for a draft's title, content, image paths, target user, creation time,
 * deleted flag and video, plus a way to copy it.
 */
package com.elmetia.d.adapter;

import com.lanvotec.config.Identifiable;
import com.elmetia.model.User;
import com.elmetia.model.Video;

import java.util.List;

public interface Draft extends Identifiable {

	public String getTitle();
	public CharSequence getContent();
	public List<String> getImagePaths();
	public User getTarget();
	public long getCreateTime();
	
	public boolean isDeleted();
	public Video getVideoInfo();
	
	public Draft copy();
	
}
