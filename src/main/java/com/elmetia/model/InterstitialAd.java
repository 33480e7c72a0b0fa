/*
 * Holds one interstitial ad parsed from a server JSON reply and acts on it. fromJSON reads the
 * nested "intersitial" object and turns the "display_position" entries into button rectangles
 * measured against a reference display size. scaleRect maps those rectangles onto a target view
 * size. performAction reports the click, then opens a URL, topic or collection according to the
 * action code.
 */
package com.elmetia.model;

import android.graphics.Rect;

import com.lanvotec.util.JsonHelper;
import com.elmetia.core.CoreConfig;
import com.lanvotec.config.Identifiable;
import com.elmetia.interstial.api.InterstitialApi;
import com.elmetia.social.action.TopicActions;
import com.elmetia.support.ToastUtil;

import org.json.JSONObject;

public class InterstitialAd implements Identifiable, JsonModel {

	public String interstitialId;
	public int action;
	public String actionValue;
	public long startTime;
	
	public String title;
	public String content;
	public String iconUrl;
	public String buttonTitle;
	public String logExtra;
	public long endTime;
	public long showDelay;
	public int showLimit;
	public long reservedTime;
	public int reservedFlags;
	public int reservedCount;
	public boolean shown = false;
	public int stopOnClick;
	public int gamelaunchDelay;

	public int displayWidth;
	public int displayHeight;
	public Rect buttonActionRect;
	public Rect buttonCloseRect;

	public void performAction() {
		InterstitialApi.clickInterstitial(this.interstitialId, this.logExtra, null);
		// Codes 1 and 2 both open actionValue as a URL, 3 and 4 parse it as a numeric id, and any
		// other code only reports the click.
		switch (action) {
		case 1: // external web
			ToastUtil.openUrl(actionValue);
			break;
		case 2: // internal web
			ToastUtil.openUrl(actionValue);
			break;
		case 3: // topic
			TopicActions.openTopicNotification(Long.parseLong(actionValue), 1, false);
			break;
		case 4: // collection
			TopicActions.openCollectionNotification(Long.parseLong(actionValue), 1, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the input itself, unscaled, when either the reference size or the target size is
	 * zero, which also keeps the division from dividing by zero. Example: a 1080x1920 reference
	 * with a 540x960 target gives factors of 0.5, so left 100, top 200, right 300, bottom 400
	 * becomes 50, 100, 150, 200.
	 */
	public Rect scaleRect(Rect in, int tw, int th) {
		Rect out = in;
		if (displayHeight != 0 && displayWidth != 0 && tw != 0 && th != 0) {
			float sw = ((tw * 1.0f) / displayWidth);
			float sh = ((th * 1.0f) / displayHeight);
			out = new Rect();
			out.top = (int) (in.top * sh);
			out.left = (int) (in.left * sw);
			out.right = (int) (out.left + (in.width() * sw));
			out.bottom = (int) (out.top + (in.height() * sh));
		}
		return out;
	}

	/**
	 * Builds a rectangle from x, y, w and h, reading missing keys as 0, and returns null when the
	 * object is absent.
	 */
	public static Rect parseRect(JSONObject jo) {
		Rect rect = null;
		if (jo != null) {
			rect = new Rect();
			rect.top = jo.optInt("y");
			rect.left = jo.optInt("x");
			rect.right = rect.left + jo.optInt("w");
			rect.bottom = rect.top + jo.optInt("h");
		}
		return rect;
	}

	@Override
	public void fromJSON(JSONObject jo, String raw) {
		JSONObject json = JsonHelper.toJSONObject(raw, jo);
		if (null == json) {
			return;
		}
		JSONObject intersitial = json.optJSONObject("intersitial");
		if (null != intersitial) {
			interstitialId = intersitial.optString("intersitial_id");
			action = intersitial.optInt("action");
			startTime = intersitial.optLong("start_time");
			title = intersitial.optString("title");
			content = intersitial.optString("content");
			actionValue = intersitial.optString("action_value");
			iconUrl = intersitial.optString("icon_url");
			buttonTitle = intersitial.optString("button_title");
			// Start time is kept as read, while end time and show delay are multiplied by 1000,
			// turning seconds into milliseconds.
			endTime = intersitial.optLong("end_time") * 1000;
			showDelay = intersitial.optLong("show_delay") * 1000;
			showLimit = intersitial.optInt("show_limit");

			JSONObject optObject = intersitial.optJSONObject("show_options");
			if (optObject != null) {
				stopOnClick = optObject.optInt("stop_on_click");
				gamelaunchDelay = optObject.optInt("gamelaunch_delay");
			}
			JSONObject buttonJson = intersitial.optJSONObject("display_position");
			if (buttonJson != null) {
				buttonActionRect = parseRect(buttonJson.optJSONObject("button_action"));
				buttonCloseRect = parseRect(buttonJson.optJSONObject("button_close"));
				displayWidth = buttonJson.optInt("width");
				displayHeight = buttonJson.optInt("height");
			}
		}
	}

	@Override
	public String getId() {
		return interstitialId;
	}

}
