/*
 * Starts the hot tab. On each onStart it builds a new HotPage with an Intent that carries
 * pageSource as an extra and shows it in the container.
 */
package com.elmetia.hot;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.PageLifecycle;
import com.elmetia.widget.PageContainer;

public class HotTab extends PageLifecycle {
	public HotTab(PageContainer container) {
		super(container);
	}

	@Override
	public void onStart(String pageSource) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", pageSource);
		this.show(new HotPage(AppContext.getContext(), intent, null), null, null);
	}
}
