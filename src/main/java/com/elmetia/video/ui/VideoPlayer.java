/*
 * Declares the playback surface the signature page drives: it supplies its view, loads a URI,
 * seeks, starts, resets and releases, reports positions and hides its controls.
 */
package com.elmetia.video.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

/**
 * 视频模块view
 */

public interface  VideoPlayer {
	
	View getView();
	
	void setVideoURI(Uri uri);
	
	long getDuration();
	
	void seekTo(int miles);
	
	long getCurrentPosition();
	
	long getBufferdPosition();
	
	void start();
	
	void reset();
	
	void  release() ;

	void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompleteListener);

	void prepare();
	
	void hideControls();

	
}
