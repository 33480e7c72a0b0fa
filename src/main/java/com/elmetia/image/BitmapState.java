package com.elmetia.image;

import com.lanvotec.util.bitmap.BitmapLoadListener;

//used for access the loading state of a bitmap
public class BitmapState {
	//only the loading state is stored here; what happens after a bitmap is loaded stays with the loader that owns this object.
	public BitmapLoadListener listener;
	/**
	 * While failed is true, ImageLoader.display starts no new request; only cancelPending or a
	 * later non-failing load resets it.
	 */
	public boolean failed;
	public boolean loaded;
	
	public BitmapLoadListener getListener() {
		return listener;
	}
	public void setListener(BitmapLoadListener listener) {
		this.listener = listener;
	}
	
	//return true if there is no failure
	public boolean isNotFailed() {
		// Negation of failed only; loaded plays no part, so a state that has never loaded also
		// counts as not failed.
		return !isFailed();
	}
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	public boolean isFailed() {
		return failed;
	}
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	//clear the listener for this bitmap state object, allow it to be GCed.
	public void clearListener() {
		this.listener = null;
	}
	
}
