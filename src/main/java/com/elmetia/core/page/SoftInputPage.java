/*
 * Bottom input bar with a text field, an emoji button and a send button; beneath it is a panel
 * area sized to match the soft keyboard. A global layout listener measures the keyboard each time
 * it opens and stores its height in AppConfig2.savedKeyboardHeight and in preferences, so later
 * instances can size the panel before the keyboard shows. Send passes the trimmed text to the
 * SendListener, clears the field and hides the bar. The listener is added in onViewCreated and
 * removed in onDestroy.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.lanvotec.util.KTPreferences;
import com.elmetia.core.AppConfig2;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.PageContainer;

import java.util.HashMap;

public class SoftInputPage extends BasePage {
	/**
	 * Receives the trimmed text when the send button is pressed with non-blank input.
	 */
	public interface SendListener {
		public void send(String content);
	}

	public View inputLayer;
	public EditText inputField;
	public ImageView emojiButton;
	public boolean emojiOpened;
	public PageContainer subContentManager;
	public ViewGroup subContentContainer;
	public boolean inputVisible;
	public SendListener sendListener;
	public int maxLength; // 0 means no length limit

	public SoftInputPage(Context context, HashMap<String, Object> extra,
			SendListener listener) {
		super(context, null, null);
		sendListener = listener;
		// The "maxLength" value must be an Integer, or the cast throws.
		if(extra!=null&&extra.containsKey("maxLength")){
			maxLength = (Integer)extra.get("maxLength");
		}
		
	}

	@Override
	public void configurePage(BasePage.PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.kt_soft_input_layout;
		// Taps on these two ids are routed to onViewClicked.
		options.clickableIds = new int[] {
				R.id.kt_sub_replay_input_emoji, R.id.kt_sub_replay_publish };
	}

	@Override
	public void onViewCreated(Context activityContext, View view) {
		super.onViewCreated(activityContext, view);
		// Must run before anything below, which uses the views bound here; the length filter reads
		// maxLength from the constructor.
		bindViews(view);
		disableTouchThrough();

		((Activity) getAppContext()).getWindow().findViewById(android.R.id.content).getViewTreeObserver()
				.addOnGlobalLayoutListener(layoutListener);

		subContentManager = new PageContainer(activityContext,
				(ViewFlipper) subContentContainer);
		// With a known height, the panel is sized and the emoji panel preloaded. Example: a saved
		// height of 800 and a content top of 50 give a portrait panel height of 800 - 100 = 700.
		if (AppConfig2.savedKeyboardHeight > 0) {
			if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				subContentContainer.getLayoutParams().height = AppConfig2.savedKeyboardHeight
						- (LayoutMetrics.contentRect.top << 1);
			}
			// An EmojiPanel already in the container is shown again instead of pushing a second
			// one.
			if (!subContentManager.showExistingPage(getAppContext(),
					EmojiPanel.class, null, null)) {
				EmojiPanel emoji = new EmojiPanel(getAppContext(), inputField,
						2, 8);
				subContentManager.pushPage(getAppContext(), emoji, null, null);
			}
		}
		attachToContainer(subContentManager);
		showContent();
	}

	public void showInput() {
		inputField.requestFocus();
		initViewLayout(inputField);
		inputLayer.setVisibility(View.VISIBLE);
		inputVisible = true;
	}

	@Override
	public void releaseViews() {
		// The layer check keeps a call made before the views exist from touching them;
		// inputVisible is cleared either way.
		if (inputLayer != null) {
			super.releaseViews();
			inputLayer.setVisibility(View.GONE);
		}
		inputVisible = false;
	}

	public boolean isInputVisible() {
		return inputVisible;
	}

	public void setHint(String hint) {
		inputField.setHint(hint);
	}

	/** Empties the input field. */
	public void clear() {
		inputField.setText("");
	}

	public void bindViews(View view) {
		emojiButton = (ImageView) view
				.findViewById(R.id.kt_sub_replay_input_emoji);
		// Selected from the start, so the button begins in its selected look.
		emojiButton.setSelected(true);
		inputLayer = view.findViewById(R.id.kt_input_layer);
		inputField = (EditText) view.findViewById(R.id.kt_sub_replay_input);
		subContentContainer = (ViewGroup) view
				.findViewById(R.id.kt_sub_replay_sub_content);
		if (maxLength > 0) {
			// Input is cut at maxLength characters; with 0, the default, no filter is added.
			inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		
	}

	@Override
	public void onViewClicked(View view) {
		int viewId = view.getId();
		if (viewId == R.id.kt_sub_replay_input_emoji) {
			if (!subContentManager.showExistingPage(getAppContext(),
					EmojiPanel.class, null, null)) {
				EmojiPanel emoji = new EmojiPanel(getAppContext(), inputField,
						2, 8);
				subContentManager.pushPage(getAppContext(), emoji, null, null);
			}
			emojiOpened = true;
			// Calls the base releaseViews, not the override, so the input layer stays visible and
			// inputVisible is unchanged while the emoji panel shows.
			super.releaseViews();
		} else if (viewId == R.id.kt_sub_replay_publish) {
			String content = inputField.getText().toString();
			// The trim check rejects text made only of whitespace.
			if (!TextUtils.isEmpty(content) && !(TextUtils.isEmpty(content.trim()))) {
				sendListener.send(content.trim());
				inputField.setText("");
				// The override hides the input layer after a send.
				releaseViews();
			}
		}
	}

	public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			int screenHeight = getAppContext().getResources()
					.getDisplayMetrics().heightPixels;

			Rect r = new Rect();
			((Activity) getAppContext()).getWindow().findViewById(android.R.id.content)
					.getWindowVisibleDisplayFrame(r);
			// Keyboard height less twice the content top. Example: screen 1920, visible bottom
			// 1100, top 50 gives 820 - 100 = 720.
			int softHeight = screenHeight - r.bottom;
			softHeight -= LayoutMetrics.contentRect.top << 1;
			// Zero means the keyboard has not yet been measured since it last closed, so each
			// opening is measured only once.
			if (keyboardHeight == 0) {
				if (softHeight > 0) {
					keyboardHeight = softHeight;
					// The stored height is the raw gap, without the top inset, and it is written
					// only when it differs from the saved value.
					int kbh = screenHeight - r.bottom;
					if (AppConfig2.savedKeyboardHeight != kbh) {
						AppConfig2.savedKeyboardHeight = kbh;
						SharedPreferences.Editor editor = KTPreferences
								.getPreferences(getAppContext()).edit();
						editor.putInt("keyboardHight", kbh);
						KTPreferences.commit(editor);
						if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							// Both height assignments here give the same value, because kbh minus
							// twice the top equals softHeight.
							subContentContainer.getLayoutParams().height = AppConfig2.savedKeyboardHeight
									- (LayoutMetrics.contentRect.top << 1);
							inputLayer.setVisibility(View.VISIBLE);
							subContentContainer.setVisibility(View.VISIBLE);
							((ViewGroup.MarginLayoutParams) subContentContainer
									.getLayoutParams()).height = softHeight;
						}
						subContentContainer.requestLayout();
					}
				}
			} else if (r.bottom == screenHeight && keyboardHeight != 0) {
				keyboardHeight = 0;
			}
		}
	};

	/**
	 * Last measured keyboard height; 0 means not measured, or closed since.
	 */
	int keyboardHeight;

	public void disableTouchThrough() {
		inputLayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch on the input layer so it does not reach views beneath it.
				return true;
			}
		});
	}

	@Override
	public void onDestroy(Context activityContext) {
		((Activity) getAppContext()).getWindow().findViewById(android.R.id.content).getViewTreeObserver()
				.removeGlobalOnLayoutListener(layoutListener);
		releaseViews();
		super.onDestroy(activityContext);
	}

	@Override
	public void onPause(Context activityContext) {
		super.onPause(activityContext);
		releaseViews();
	}
}
