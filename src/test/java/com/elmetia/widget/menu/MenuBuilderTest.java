/*
 * Inflates the SDK's menu resources into a MenuBuilder and checks the item ids, titles and order
 * the pages compare against. It then shows a MenuPopupWindow over the chat-session menu and clicks
 * its first row. One click must give exactly one callback, with the matching MenuItem.
 */
package com.elmetia.widget.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.elmetia.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuBuilderTest {

	@Test
	public void menusInflateWithTheIdsTheirPagesCompare() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		Menu topic = inflate(activity, R.menu.lanvotec_menu_topic);
		// The topic menu inflates to exactly three items.
		assertEquals(3, topic.size());
		assertEquals("Delete", topic.findItem(R.id.kt_menu_delete).getTitle());
		assertNotNull(topic.findItem(R.id.kt_menu_report));
		// A topic of another player loses its delete item, as the topic pages do.
		topic.removeItem(R.id.kt_menu_delete);
		// removeItem drops the item by id.
		assertNull(topic.findItem(R.id.kt_menu_delete));
		// Once delete is gone, index 1 holds the manage item.
		assertEquals(R.id.kt_menu_manage, topic.getItem(1).getItemId());

		// The gender menu's second item has no id: the pages take it as "not male".
		Menu gender = inflate(activity, R.menu.lanvotec_menu_gender);
		assertEquals(R.id.lanvotec_menuitem_gender_male, gender.getItem(0).getItemId());
		// An item with no id inflates as Menu.NONE, which is 0, so any check for the male id reads
		// it as not male.
		assertEquals(Menu.NONE, gender.getItem(1).getItemId());
		assertEquals("Female", gender.getItem(1).getTitle());

		Menu chat = inflate(activity, R.menu.lanvotec_menu_chatitems);
		// The copy item must have a title as well as an id.
		assertNotNull(chat.findItem(R.id.lanvotec_menuitem_chatitems_copy).getTitle());
		// The failed-send menu must contain the resend item.
		assertNotNull(inflate(activity, R.menu.lanvotec_menu_chatitems_sent_failed)
				.findItem(R.id.lanvotec_menuitem_chatitems_failed_send_repeat));
	}

	@Test
	public void popupReportsTheClickedItemOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The style names the popup layout and the ids inside it that the window looks up.
		MenuStyle style = new MenuStyle();
		style.layoutRes = R.layout.lanvotec_popup_menu;
		style.listId = R.id.kt_menu_items;
		style.itemStyle.layoutRes = R.layout.lanvotec_menuitem;
		style.itemStyle.textId = R.id.lanvotec_menuitem_title;
		style.itemStyle.iconId = R.id.lanvotec_menuitem_icon;
		style.menu = inflate(activity, R.menu.lanvotec_menu_chatsessions);
		final MenuItem[] clicked = new MenuItem[1];
		final int[] calls = new int[1];
		// 300 px wide; -2 is the value of WRAP_CONTENT, used for the height.
		MenuPopupWindow popup = MenuPopupWindow.create(activity, style, 300, -2, new MenuPopupWindow.MenuItemListener() {
			@Override
			public void onCancel(MenuPopupWindow popupWindow) {
				calls[0]++;
			}

			@Override
			public void onItemClick(MenuPopupWindow popupWindow, MenuItem item) {
				clicked[0] = item;
				calls[0]++;
			}
		});
		popup.showAsDropDown(activity.findViewById(android.R.id.content));

		ListView list = (ListView) popup.getContentView().findViewById(R.id.kt_menu_items);
		// The row is built straight from the adapter, not taken from a laid-out list.
		View row = list.getAdapter().getView(0, null, list);
		row.performClick();

		// Row 0 is the chat-session menu's delete item, and the listener receives that same
		// MenuItem object.
		assertSame(style.menu.findItem(R.id.lanvotec_menuitem_chatsessions_delete), clicked[0]);
		// Only onItemClick fired; a click does not also count as a cancel.
		assertEquals(1, calls[0]);
	}

	private static Menu inflate(Activity activity, int menuRes) {
		// MenuBuilder serves as the Menu the inflater fills.
		Menu menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(menuRes, menu);
		return menu;
	}
}
