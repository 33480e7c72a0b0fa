package com.elmetia.video.ui;

import android.view.View;

import com.elmetia.image.ImageLoader;
import com.elmetia.model.Topic;
import com.elmetia.model.Video;

public class VideoSignatureState {
	/**
	 * Default width to height ratio of the video area.
	 */
	public double aspectRatio = 1.67;
	public boolean paused = false;
	public boolean completed = false;
	public ImageLoader tracker;
	public Video video;
	public Topic signatureModel;
	public View container;
	/**
	 * -1 until an index is set.
	 */
	public int selectedIndex = -1;
	public boolean loading;
}
