/*
 * Page that shows a text passed to the constructor in a single text view, with a back button and
 * the url string as the title bar text. The content reference is cleared on destroy.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

public class TermsPage extends BasePage {
	public String content;
	public String url;

	public TermsPage(Context context, String content, String url) {
		super(context, null, null);
		this.content = content;
		this.url = url;
	}

	@Override
	public void configurePage(BasePage.PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_provision_layout;
		// Registers the page under the name "terms".
		options.name = "terms";
	}

	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		// The url string is shown as the title text; nothing here loads it.
		params.title = url;
		params.showBack = true;
		return PageBuilder.createTitleBar(context, this, params);
	}

	@Override
	public void onViewCreated(Context activityContext, View view) {
		super.onViewCreated(activityContext, view);
		TextView tv = (TextView) view
				.findViewById(R.id.lanvotec_provision_text);
		tv.setText(this.content);
		showContent();
	}

	@Override
	public void onPause(Context activityContext) {
		super.onPause(activityContext);
	}

	@Override
	public void onResume(Context activityContext) {
		super.onResume(activityContext);
	}

	@Override
	public void onDestroy(Context activityContext) {
		// Cleared before super.onDestroy so the page no longer holds the text.
		content = null;
		super.onDestroy(activityContext);
	}
}
