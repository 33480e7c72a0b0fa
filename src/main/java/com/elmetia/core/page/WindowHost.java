package com.elmetia.core.page;

import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * The interface of container of the frame.
 */
public interface WindowHost {
	/**
	 * Sets the contents of the container
	 * 
	 * @param view
	 *            content view <br/>
	 *            窗口容器主体内容
	 */
	void setContent(View view);

	/**
	 * Close current container callback <br/>
	 * 关闭窗口容器的回调
	 * 
	 * @param context
	 */
	void onClose(Context context);

	/**
	 * The window that shows the container; the pages reach its decor view through it.
	 */
	Window getWindow();
}
