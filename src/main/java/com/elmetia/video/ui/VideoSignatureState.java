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
	/**
	 * The card's width in pixels; -1 until the card is bound, and then the width it was given.
	 */
	public int width = -1;
	/**
	 * Keeps the card's own width when the placeholder of an unsupported video is shown.
	 */
	public boolean keepWidth;
	/**
	 * Loads the cover without cancelling the card's last load.
	 */
	public boolean background;
}
