/*
 * Tab page that, on start, shows a new MsgBoxListPage built with no intent or params. On pause it
 * marks the open-inbox action handled before the base pause runs.
 */
package com.elmetia.msgbox;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.PageLifecycle;
import com.elmetia.core.page.PanelController;
import com.elmetia.widget.PageContainer;

public class MessageTab extends PageLifecycle {

	public MessageTab(PageContainer pageContainer) {
		super(pageContainer);
	}
	
	@Override
	public void onStart(String source){
		Intent intent = new Intent();
		intent.putExtra("pageSource", source);
		
		MsgBoxListPage child = new MsgBoxListPage(AppContext.getContext(), null, null);
		show(child, null, null);	
	}
	
	@Override
	public void onPause(){
		PanelController.markActionHandled("action-open-msgbox");
		super.onPause();
	}
}
