/*
 * Builds a ListView in a Robolectric activity, backed by an ItemAdapter over two ProfileListItem
 * rows and one InfluencePointAdapter item. The tests then check how the adapter creates, reuses
 * and refreshes rows, and how a click reaches the ItemActionListener. showList runs before each
 * test: it initialises AppContext, resets the click clock and records every action the listener
 * receives.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.adapter.InfluencePointAdapter;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.model.Announcement;
import com.elmetia.model.ListItemData;
import com.elmetia.sdk.R;
import com.elmetia.userprofile.item.ProfileListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

	private ListView listView;
	private ItemAdapter adapter;
	/**
	 * Each entry holds the item, the action code and the data, in the order the listener was
	 * called.
	 */
	private final List<Object[]> actions = new ArrayList<Object[]>();

	@Before
	public void showList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.init(activity, "key", "secret");
		// a click of an earlier test, on another clock, is not this one's last click
		ClickListener.globalLastClickTime = 0;
		listView = new ListView(activity);
		activity.setContentView(listView);

		ItemActionListener listener = new ItemActionListener() {
			@Override
			public void onItemAction(ListItem item, int action, Object data) {
				actions.add(new Object[] { item, action, data });
			}
		};
		List<ListItem> items = new ArrayList<ListItem>();
		items.add(new ProfileListItem(listener, row(2, R.string.kt_followers)));
		items.add(new ProfileListItem(listener, row(3, R.string.kt_following)));
		Announcement announcement = new Announcement();
		announcement.title = "Rules";
		items.add(new InfluencePointAdapter(listener, announcement));
		adapter = new ItemAdapter(activity, listView, items);
		listView.setAdapter(adapter);
		// Idling the main looper lets the ListView lay out its three children before a test reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsEachItemThroughItsHooksAndRefreshesOne() {
		assertEquals(3, adapter.getCount());
		assertEquals(3, listView.getChildCount());
		assertEquals("Followers", title(listView.getChildAt(0)));
		assertEquals("Following", title(listView.getChildAt(1)));
		assertEquals("Rules", title(listView.getChildAt(2)));
		// The profile rows and the announcement item report different view types, so a row of one
		// kind is never recycled for the other.
		assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(2));

		// A converted row of the same item type is bound again, not rebuilt.
		View first = listView.getChildAt(0);
		assertSame(first, adapter.getView(1, first, listView));
		assertEquals("Following", title(first));
		// Binds the row back to position 0, so the later checks again see Followers in the first
		// child.
		adapter.getView(0, first, listView);

		// An event changes one item; refreshing it rebinds its row in place.
		ListItem following = adapter.findItem("3");
		// The row is kept to show that refreshView rebinds this same view rather than replacing
		// it.
		View row = listView.getChildAt(1);
		// The event with these arguments changes only this item's title to Following 5, as
		// asserted below.
		following.handleEvent(2, 5, null);
		following.refreshView(listView);
		assertSame(row, listView.getChildAt(1));
		assertEquals("Following 5", title(row));
		assertEquals("Followers", title(listView.getChildAt(0)));
	}

	@Test
	public void anItemsActionReachesItsListener() {
		// Advances the main looper's clock by one second, so this click does not count as too soon
		// after ClickListener.globalLastClickTime.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		listView.getChildAt(1).performClick();

		// One click yields exactly one action, with code 0, the clicked item and that item's own
		// data object.
		assertEquals(1, actions.size());
		assertSame(adapter.getItem(1), actions.get(0)[0]);
		assertEquals(0, actions.get(0)[1]);
		assertSame(adapter.getItem(1).getData(), actions.get(0)[2]);
	}

	/**
	 * Builds a profile row's data: its id, extra1 as the row's icon drawable and extra2 as its
	 * title string resource.
	 */
	private static ListItemData row(int id, int titleRes) {
		ListItemData data = new ListItemData();
		data.id = id;
		data.extra1 = R.drawable.lanvotec_default_icon_head;
		data.extra2 = titleRes;
		return data;
	}

	/**
	 * Every item's row has a title view under kt_item_title, which is what the assertions compare.
	 */
	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.kt_item_title)).getText().toString();
	}
}
