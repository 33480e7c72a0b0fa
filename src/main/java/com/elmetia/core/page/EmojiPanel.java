/*
 * Builds a paged emoji picker and writes the chosen emoji into a bound EditText. bindViews splits
 * EmojiUtil.sEmojies into grid pages, each ending in a "delete" cell and padded with "dummy"
 * cells, and wraps them in one empty page at each end. setupPager turns every page into an
 * EmojiGridAdapter of EmojiAdapter cells and keeps the pager off the two padding pages. Cell taps
 * come back through onItemAction, and handleEmojiClick then either inserts at the cursor or
 * deletes backwards. bindViews must run before setupPager, because setupPager reads both pages and
 * pager.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.util.DisplayUtil;
import com.elmetia.adapter.EmojiAdapter;
import com.elmetia.adapter.EmojiGridAdapter;
import com.elmetia.core.BannerPagerAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.model.IdHolder;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import android.support.v4.view.ViewPager;
import com.elmetia.support.EmojiUtil;
import com.elmetia.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EmojiPanel extends BasePage implements ItemActionListener {
	public ViewPager pager;
	public PageIndicator pageIndicator;
	public EditText inputField;

	public List<ArrayList<String>> pages;
	public int currentPage = 0;
	public int columns = 2;
	public int rows = 8;
	
	/**
	 * The intent and extras are passed as null, so this page depends only on the EditText and the
	 * grid size.
	 */
	public EmojiPanel(Context c, EditText inputField,int columns,int rows) {
		super(c, null, null);
		this.inputField = inputField;
		this.columns = columns;
		this.rows = rows;
	}

	/**
	 * Sets the text field that receives the selected emoji.
	 * 
	 * @param editText
	 */
	public void setInputField(EditText editText) {
		this.inputField = editText;
	}

	@Override
	public void configurePage(BasePage.PageOptions options) {
		super.configurePage(options);

		// bindViews looks up its views by ids inside this layout.
		options.layoutId = R.layout.lanvotec_input_emoji_layout;
	}

	@Override
	public void onViewCreated(Context c, View view) {
		super.onViewCreated(c, view);

		// The order matters: setupPager iterates pages and sets the adapter on pager, and both are
		// built in bindViews.
		bindViews(view);
		setupPager();
	}

	public void bindViews(View view) {
		
		pager = (ViewPager) view
				.findViewById(R.id.lanvotec_input_emoji_vp_contains);
		pageIndicator = (PageIndicator) view
				.findViewById(R.id.lanvotec_input_emoji_dot);
		pageIndicator
				.setDrawable(R.drawable.lanvotec_input_emoji_dot_normal_backgrount);
		pageIndicator
				.setSelectedDrawable(R.drawable.lanvotec_input_emoji_dot_select_backgrount);

		pages = new ArrayList<ArrayList<String>>();
		// Each page holds columnSize - 1 emojis plus a trailing "delete" cell. Because the loop
		// steps by columnSize - 1, columns * rows must be greater than 1 for the loop to advance.
		int columnSize = columns * rows;
		int total = EmojiUtil.sEmojies.size();
		if(total > 0){
			pages.add(new ArrayList<String>());
		}
		// Example: with 2 columns, 8 rows and 40 emojis, pages start at 0, 15 and 30. The last
		// page gets 10 emojis, 5 "dummy" cells and "delete", which gives 5 pages in total counting
		// the padding.
		for (int start = 0; start < total; start += (columnSize - 1)) {
			ArrayList<String> pageData = new ArrayList<String>();
			for (int i = 0; i < columnSize - 1; i++) {
				if (start + i < total) {
					pageData.add(EmojiUtil.sEmojies.get(start + i));
				} else {
					pageData.add("dummy");
				}
			}
			pageData.add("delete");
			pages.add(pageData);
		}
		if(total > 0){
			pages.add(new ArrayList<String>());
		}
		// The indicator counts only real pages, so the two padding pages are subtracted. It is
		// hidden when there is at most one real page.
		pageIndicator.setNum(pages.size() - 2);
		pageIndicator.setSpacing(getAppContext().getResources().getDimensionPixelSize(
				R.dimen.lanvotec_default_gap));
		if (pages.size() - 2 <= 1)
			pageIndicator.setVisibility(View.GONE);
	}

	public void setupPager() {
		
		showContent();
		final ArrayList<ListItem> items = new ArrayList<ListItem>();

		int count = pages.size();

		// The padding pages have empty lists, so they become grids with no cells.
		for (int i = 0; i < count; i++) {
			ArrayList<String> emojis = pages.get(i);
			int itemCount = emojis == null ? 0 : emojis.size();
			final ArrayList<ListItem> emojiItems = new ArrayList<ListItem>();
			
			if (itemCount > 0) {
				for (int j = 0; j < itemCount; j++) {
					IdHolder emoji = new IdHolder(emojis.get(j));
					EmojiAdapter ei = new EmojiAdapter(getAppContext(),emoji, this);
					emojiItems.add(ei);
				}
			}

			EmojiGridAdapter item = new EmojiGridAdapter(new ItemAdapter(
					getAppContext(), null, emojiItems), rows);
			items.add(item);
		}

		BannerPagerAdapter adapter = new BannerPagerAdapter(getAppContext(), items);
		pager.setAdapter(adapter);
		// Position 1 is the first real page. currentPage is a 0-based index of real pages, which
		// is why it equals position - 1.
		pager.setCurrentItem(1);
		currentPage = 0;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPage = position - 1;
				// first and last pages are empty padding pages; bounce back
				if (position == pages.size() - 1 || position == 0) {
					if (position == 0)
						pager.setCurrentItem(position + 1);
					else
						pager.setCurrentItem(position - 1);
				}
				pageIndicator.setSelection(currentPage);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Handle the other click action on the tapped emoji.
	 * 
	 * @param emoji
	 */
	public void handleEmojiClick(IdHolder emoji) {
		// move focus on clicked
		DisplayUtil.requestFocus(this.inputField);
		// Both delete and insert act at the selection start, which is the cursor position.
		int start = this.inputField.getSelectionStart();
        String s = emoji.id;
		if ("delete".equals(s)) {
			String text = this.inputField.getText().toString();

			// At the very start of the text there is nothing to delete. When the cursor is at 1,
			// cs stays null and exactly one char is removed.
			if (start > 0) {
				String cs = null;
				if (start >= 2) {
					cs = text.substring(start - 2, start);
				}
				Pattern emojiPattern = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]\ufe0f|\u2b55\ufe0f",
						Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

				// If the two chars before the cursor form one emoji under the pattern, both are
				// removed together so that no half of a surrogate pair is left behind. In every
				// other case only one char is removed.
				if (cs != null && emojiPattern.matcher(cs).matches()) {
					this.inputField.getText().delete(start - 2, start);
				} else {
					this.inputField.getText().delete(start - 1, start);
				}
			}
		} else {
			// Padding cells and empty ids are ignored, so tapping a filler slot does nothing.
			if ("dummy".equals(s) || TextUtils.isEmpty(s)) {
				return;
			}
			// The raw emoji string is converted through EmojiUtil before it is inserted, so the
			// field receives the replaced text, not the plain id.
			CharSequence text = EmojiUtil.replaceEmoji(getAppContext(), (CharSequence) s);
			this.inputField.getText().insert(start, text);
		}

	}
	
	@Override
	public void onItemAction(ListItem item, int action, Object object) {
		switch (action) {
		// Action 1000 is the emoji cell tap; its data is an IdHolder.
		case 1000:
			handleEmojiClick((IdHolder) object);
			break;
		default:
			// Any other action code is ignored.
			break;
		}
	}
}
