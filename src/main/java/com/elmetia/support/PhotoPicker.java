/*
 * Builds the album page's option map, including a main-thread Handler that turns the page's answer
 * Message into a PhotoCallback call, then presents the page over the host.
 */
package com.elmetia.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elmetia.album.AlbumPage;
import com.elmetia.core.AppContext;
import com.elmetia.model.ImageItemModel;
import com.elmetia.page.BasePage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the player pick photos from the device's albums (the album page, presented over a page)
 * and hands them back to a callback on the main thread.
 */
public class PhotoPicker {

	/**
	 * The photos picked; requestType is the album page's answer (0 photos picked).
	 */
	public interface PhotoCallback {
		void onPhotosPicked(byte requestType, ArrayList<ImageItemModel> images);
	}

	/**
	 * Presents the album page over host. multiple shows the album's selection of several photos;
	 * at most maxCount photos can be picked.
	 */
	public static void pickPhotos(BasePage host, boolean multiple, int maxCount, final PhotoCallback callback) {
		HashMap<String, Object> options = new HashMap<String, Object>();
		// Whatever thread sends the answer, the handler runs on the main looper. message.what
		// becomes requestType and message.obj becomes the photo list, cast without a check.
		options.put("photoRequestListener", new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			@SuppressWarnings("unchecked")
			public boolean handleMessage(Message message) {
				callback.onPhotosPicked((byte) message.what, (ArrayList<ImageItemModel>) message.obj);
				// Returning true marks the message as handled.
				return true;
			}
		}));
		options.put("isShowSelectView", multiple);
		options.put("imageMaxCount", maxCount);
		host.presentPage(new AlbumPage(AppContext.getContext(), null, options));
	}
}
