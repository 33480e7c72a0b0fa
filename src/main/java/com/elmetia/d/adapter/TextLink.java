/*
 * Marks a character range of a text as a link and says what opening it does. fromJSON reads the
 * range, a type name mapped to a numeric code, and a target. applySpan colours the range and makes
 * it clickable only when those fields fit the given text. LinkClickSpan then uses the code to open
 * a URL, a deep link, a topic or a collection.
 */
package com.elmetia.d.adapter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.page.PanelController;
import com.elmetia.model.JsonModel;
import com.elmetia.social.action.TopicActions;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import org.json.JSONObject;

public class TextLink implements JsonModel {

	public int start;
	public int end;
	public int type;
	public String target;

	@Override
	public void fromJSON(JSONObject json, String jsonString) {
		// Does nothing when both the parsed object and the raw string are absent; any parse error
		// is logged, and fields set before the error keep their values.
		if (json == null && TextUtils.isEmpty(jsonString)) {
			return;
		}
		try {
			if (json == null) {
				json = new JSONObject(jsonString);
			}
			start = json.optInt("start");
			end = json.optInt("end");
			String type = json.optString("type");
			// Type names map as url=1, deeplink=2, topic=3, reply=4, collection=5; an unknown name
			// leaves type unchanged (0 on a new instance), which applySpan rejects.
			if ("url".equals(type)) {
				this.type = 1;
			} else if ("deeplink".equals(type)) {
				this.type = 2;
			} else if("topic".equals(type)){
				this.type = 3;
			} else if("collection".equals(type)) {
				this.type = 5;
			} else if("reply".equals(type)){
				this.type = 4;
			}
			target = json.optString("target");
		} catch (Exception e) {
            KTLog.d("Link-ElmeTia", "", e);
        }
	}

	public CharSequence applySpan(CharSequence text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		// The range must be non-empty and lie inside the text. For example, with text length 10,
		// start 2 and end 6 is accepted, while end 11 or start equal to end returns the text
		// unchanged.
		boolean valid = type > 0 && type < 6
				&& end - start > 0
				&& !TextUtils.isEmpty(target)
				&& start >= 0
				&& end <= text.length();
		if (valid) {
			SpannableString span = new SpannableString(text);
			span.setSpan(new LinkClickSpan(this), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int color = AppContext.getContext().getResources()
					.getColor(R.color.kt_theme_color);
			span.setSpan(new ForegroundColorSpan(color), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return span;
		}
		return text;
	}

	public static class LinkClickSpan extends ClickableSpan {
		public TextLink owner;

		public LinkClickSpan(TextLink owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onClick(View widget) {
			// Topic and collection targets are parsed with Long.valueOf, which throws
			// NumberFormatException if the target is not numeric. Type 4 passes applySpan but has
			// no case here, so clicking it does nothing.
			switch (owner.type) {
			case 1:
				ToastUtil.openUrl(owner.target);
				break;
			case 2:
				PanelController.postDismiss();
				CoreConfig.getInstance().openDeeplink(owner.target);
				break;
			case 3:
				TopicActions.openTopicNotification(
						Long.valueOf(owner.target).longValue(), 2, true);
				break;
			case 5:
				TopicActions.openCollectionNotification(
						Long.valueOf(owner.target).longValue(), 2, true);
				break;
			}
		}

	}

}
