/*
 * Puts a bitmap into an ImageView, taken from the BitmapLoader cache at once or from an
 * asynchronous load that reports to one listener held in a BitmapState. On a cache hit, display
 * shows the bitmap and calls the optional callback. On a miss it shows a placeholder, tags the
 * view with the URL and starts a load, keeping the request id for cancelPending. When a load
 * finishes, the listener either refreshes a ListItem host through its adapter or sets the bound
 * ImageView. After release, the listener ignores results.
 */
package com.elmetia.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class ImageLoader {
	public BitmapLoader bitmapLoader;
	public ListItem host;
	public ImageView imageView;
	public BitmapState state;
	public int placeholderResId;// place holder when loading .
	public boolean released;
	public BitmapLoadListener callback;
	/**
	 * cancelPending cancels every id recorded since this list was created, because nothing in this
	 * class removes ids.
	 */
	public List<Long> pendingRequestIds;
	public boolean touchFeedback;
	public View.OnTouchListener touchListener;

	/**
	 * This constructor does not call initCallback, so state stays null until initCallback runs,
	 * and display needs state before it starts a load.
	 */
	public ImageLoader() {
		super();
	}

	public ImageLoader(ListItem host, BitmapLoader bitmapLoader) {
		super();
		this.host = host;
		this.bitmapLoader = bitmapLoader;

		initCallback();
	}

	public ImageLoader(ImageView imageView, BitmapLoader bitmapLoader) {
		super();
		this.imageView = imageView;
		this.bitmapLoader = bitmapLoader;
		initCallback();

	}

	public void setCallback(BitmapLoadListener callback) {
		this.callback = callback;
	}

	public void setPlaceholderResId(int placeholderResId) {
		this.placeholderResId = placeholderResId;
	}

	public int getPlaceholderResId() {
		// Zero means unset and is replaced by the default id, which is then stored. After this,
		// the > 0 checks in showLoadingPlaceholder and showBitmap pass unless a negative id was
		// set.
		if (placeholderResId == 0) {
			placeholderResId = R.drawable.lanvotec_default_icon_image_small;
		}
		return placeholderResId;
	}

	public void initCallback() {
		state = new BitmapState();
		state.setListener(new BitmapLoadListener() {
						
			@Override
			public void onLoadFailed(String imageDestination) {
				// release sets state to null, so this early return also keeps state.setFailed from
				// running on null.
				if (released) {
					return;
				}

				if (callback != null) {
					callback.onLoadFailed(imageDestination);
				}
				// While failed is true, display shows placeholders but starts no new load. A
				// successful load or cancelPending resets the flag.
				state.setFailed(true);

			}

			@Override
			public void onLoadFinished(String imageDestination, Bitmap result) {
				if (released) {
					return;
				}

				if (callback != null) {
					callback.onLoadFinished(imageDestination, result);
				}
				
				state.setFailed(false);
				if (result != null) {
					state.setLoaded(true);
					if (host != null) {
						//let the host's container refresh this item.
						if (host.getAdapter() != null) {
							host.getAdapter().refreshItem(host.getData());
						}
													
					} else if (imageView != null) {
						if (imageView.getAnimation() != null) {
							imageView.setAnimation(null);
						}

						showBitmap(imageView, result, imageDestination);
						
						imageView.setTag(R.id.kt_tag_downloadingimage, null);
					}
				} else {
					if (imageView != null) {
						// Clearing the URL tag after a null result keeps the already-showing check
						// in display from matching this URL, so the next display of it can load
						// again.
						imageView.setTag(R.id.kt_tag, null);
						imageView.setTag(R.id.kt_tag_downloadingimage, null);
					}
				}
			};
		});
	}

	public boolean load(String imageDestination, View target) {
		return  load(imageDestination, target, true);
		
	}
	public boolean load(String imageDestination, View target, boolean cancelLast) {
	    return loadSized(imageDestination, 0, 0, target, cancelLast);
	}

	public boolean loadSized(String imageDestination, int reqWidth, int reqHeight , View target, boolean cancelLast) {
		boolean hit = true;
		BitmapLoader.Request request = new BitmapLoader.Request();
		request.url = imageDestination;
		request.width = reqWidth;
		request.height = reqHeight;
		hit = display(request, target, cancelLast);

		return hit;

	}

	/**
	 * hit reports only whether the cache held the bitmap, and it is returned even when display
	 * exits early.
	 */
	public boolean display(BitmapLoader.Request request, View target, boolean cancelLast) {
		boolean hit = true;
		Bitmap bitmap = null;
		String imageDestination = request.url;
		bitmap = bitmapLoader.getCachedBitmap(request.getCacheKey());
		if (bitmap != null) {
			hit = true;
		} else {
			hit = false;
		}

		applyTouchFeedback(target);

		if (bitmap != null) {
			showBitmap(target, bitmap, imageDestination);
			
			if (callback != null) {
				callback.onLoadFinished(imageDestination, bitmap);
			}
		} else {

			if (target != null && target instanceof ImageView) {
				ImageView view = (ImageView) target;
				boolean phIcon = false;
				Boolean isPHIcon = (Boolean) target.getTag(R.id.kt_tag_placeholder);
				if (isPHIcon != null) {
					phIcon = isPHIcon.booleanValue();
				}

				// The view is treated as already showing this image only if its placeholder tag is
				// not true, its URL tag equals imageDestination, and its drawable is a
				// BitmapDrawable with a bitmap. For example, re-binding "a.png" to a view that
				// already shows a.png just invalidates it and starts no load.
				if (phIcon == false && imageDestination != null && imageDestination.equals((String) target.getTag(R.id.kt_tag))) {
					Drawable d1 = view.getDrawable();
					if (d1 != null && d1 instanceof BitmapDrawable) {
						if (((BitmapDrawable) view.getDrawable()).getBitmap() != null) {
							target.invalidate();
							return hit;
						}

					}
				}

				target.setTag(R.id.kt_tag, imageDestination);

			}

			// On a miss, updatePlaceholder and the showLoadingPlaceholder call below both set the
			// placeholder.
			updatePlaceholder(target, hit);

			Animation anim = target.getAnimation();
			if (anim != null) {
				// This changes the stored placeholder id, so this call and all later ones show the
				// loading drawable.
				setPlaceholderResId(R.drawable.lanvotec_loading_w);
				anim.startNow();
			}

			if (!hit) {
				showLoadingPlaceholder(target, imageDestination);
			}
			// When cancelLast is false, only the placeholder is shown and no load is requested.
			if (cancelLast && state.isNotFailed()) {
				long requestId = bitmapLoader.load(request, state.getListener());
				if (pendingRequestIds == null) {
					pendingRequestIds = new ArrayList<Long>();
				}
				pendingRequestIds.add(requestId);
			}

		}

		return hit;
	}


	
	public void cancelPending() {

		if (pendingRequestIds != null && bitmapLoader != null) {

			for (long requestId : pendingRequestIds) {
				bitmapLoader.cancel(requestId);
			}
		}
		if (state != null) {
			state.setFailed(false);
		}
	}

	public void updatePlaceholder(View target, boolean hit) {
		if (!hit) {
			showLoadingPlaceholder(target, null);
		}
	}

	public void applyTouchFeedback(View target) {
		if (touchFeedback) {
			// The listener casts its view to ImageView, so target must be an ImageView.
			target.setOnTouchListener(getTouchListener());
		}

	}

	public ImageView asImageView(View v) {
		return (ImageView) v;
	}

	public View.OnTouchListener getTouchListener() {
		if (touchListener == null)
			touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageView imageView = asImageView(v);
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The drawable is dimmed to alpha 128 while pressed and restored to 255 on
						// release. Returning false lets other handlers still receive the event.
						imageView.getDrawable().setAlpha(128);
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						imageView.getDrawable().setAlpha(255);
						v.invalidate();
						break;
					}
					return false;
				}
			};

		return touchListener;
	}

	public void showLoadingPlaceholder(View target, String imageDestination ) {
		// default place holder
		ImageView imageView = (ImageView) target;
		if(getPlaceholderResId() > 0)
		{
			imageView.setImageDrawable(AppContext.getContext().getResources().getDrawable(getPlaceholderResId()));
			// This tag tells the check in display that the current drawable is a placeholder and
			// not the loaded image.
			target.setTag(R.id.kt_tag_placeholder, Boolean.valueOf(true));
		}
				
	}

	public void showBitmap(View target, Bitmap bitmap, String imageDestination) {
		ImageView imageView = (ImageView) target;
		if(getPlaceholderResId() > 0)
		{
			// nothing to do; the call only makes sure the default placeholder id is set
		}
		imageView.setImageBitmap(bitmap);
		KTLog.v("TAG", "setImageBitmap:imageDestination="+imageDestination);
		// Clearing the tag marks the view as holding a real bitmap for the next display call.
		imageView.setTag(R.id.kt_tag_placeholder, null);
		
	}

	public void release() {
		// cancelPending runs first because it needs bitmapLoader and state, which are set to null
		// below.
		cancelPending();
		if(state != null){
			state.clearListener();
			state = null;
		}
		bitmapLoader = null;
		callback = null;
		host = null;
		touchListener = null;
		imageView = null;
		released = true;
	}
	
}
