/*
 * Sizes the target view to each bitmap's aspect ratio before showing it, and remembers each url's
 * bitmap size in a shared static map. A later placeholder for the same url can then reserve the
 * right area before the bitmap arrives. With no cached size, a non-null url gets no placeholder at
 * all, while a null url uses the default placeholder.
 */
package com.elmetia.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.sdk.R;

import java.util.HashMap;
import java.util.Map;

public class ImageLoaderWithPlaceholder extends ImageLoader {
	
	// url -> (width << 16) | height of the loaded bitmap
	public static Map<String, Integer> imageSizeCache=new HashMap<String, Integer>();
	public int maxWidth;

	public ImageLoaderWithPlaceholder(ListItem listItem,BitmapLoader bitmapLoader,int maxWidth) {
		super(listItem, bitmapLoader);
		// A null loader falls back to the normal bitmap cache.
		if(bitmapLoader==null){
			this.bitmapLoader=BitmapCacheManager.getNormalCache();
		}
		this.maxWidth=maxWidth;
	}

	public ImageLoaderWithPlaceholder(ImageView imageView,BitmapLoader bitmapLoader,int maxWidth) {
		super(imageView, bitmapLoader);
		if(bitmapLoader==null){
			this.bitmapLoader=BitmapCacheManager.getNormalCache();
		}
		this.maxWidth=maxWidth;
	}
	
	@Override
	public void showBitmap(View view, Bitmap bitmap, String url) {
		if(bitmap!=null){
			int width=bitmap.getWidth();
			int height=bitmap.getHeight();
			resizeView(view, width, height);
			
			imageSizeCache.put(url, (width<<16)|(height));
		}else{
			// A null bitmap clears the kt_tag tag and skips resizing and caching.
			view.setTag(R.id.kt_tag, null);
		}
		super.showBitmap(view, bitmap, url);
	}
	
	public void resizeView(View view,int width,int height){
		Context context=AppContext.getContext();

		view.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams params=view.getLayoutParams();
		// limit the height to the default image height and the width to maxWidth, keeping the aspect ratio
		width=SysUtils.dip2px(context, width);
		height=SysUtils.dip2px(context, height);
		int defaultHeight=context.getResources().getDimensionPixelSize(R.dimen.kt_topic_detail_image_height);
		defaultHeight=Math.min(defaultHeight, height);
		// Example at density 2: a 300x200 bitmap gives 600x400 px; with a default height of 360,
		// the height is 360 and the width 360*600/400 = 540; if maxWidth is 500, the height
		// becomes 500*400/600 = 333 and the width 500.
		int scaledWidth=defaultHeight*width/height;
		if(maxWidth>0&&scaledWidth>maxWidth){
			defaultHeight=maxWidth*height/width;
			scaledWidth=maxWidth;
		}
		params.width=scaledWidth;
		params.height=defaultHeight;
		view.setLayoutParams(params);
	}
	
	@Override
	public void showLoadingPlaceholder(View view,String url)
	{
		if(url!=null){
			Integer imageRect=imageSizeCache.get(url);
			if(imageRect!=null){
				// Unpacks the stored size with the matching shift and mask; placeholder resource 0
				// applies only to this call and is then reset to -1.
				resizeView(view,(imageRect>>16)&0xFFFF,imageRect&0xFFFF);
				super.setPlaceholderResId(0);
				super.showLoadingPlaceholder(view, url);
				super.setPlaceholderResId(-1);
			}
		}else{
			super.showLoadingPlaceholder(view, url);
		}
	}

}
