/*
 * Opens the date picker over a plain activity and drives its three list columns, year, month and
 * day, by simulated item clicks. The test then presses the last child of the popup's container and
 * checks the Calendar delivered through the handler. The case covered is a day that no longer
 * exists once the month changes.
 */
package com.elmetia.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.elmetia.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

	@Test
	public void okSendsTheChosenDateKeepingTheDayInsideTheMonth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DatePicker.Config config = new DatePicker.Config();
		config.containerLayout = R.layout.kt_dateselector_container;
		config.itemLayout = R.layout.kt_dateselector_item;
		config.itemHeight = 40;
		config.anchorView = activity.findViewById(android.R.id.content);
		config.bounds = new Rect(0, 0, 320, 400);
		final Calendar[] chosen = new Calendar[1];
		DatePicker picker = new DatePicker();
		picker.show(activity, config, new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				chosen[0] = (Calendar) msg.obj;
				return true;
			}
		}));

		// 31 January 2020, then February: the day becomes the 29th.
		tap(picker.columns[0], 2020 - config.minYear);
		// The year row is picked as an offset from config.minYear, so 2020 is row 2020 − minYear;
		// month row 0 is January.
		tap(picker.columns[1], 0);
		// Day row 30 is the 31st.
		tap(picker.columns[2], 30);
		tap(picker.columns[1], 1);
		// Choosing February 2020 shrinks the day column to 29 rows because 2020 is a leap year,
		// and the chosen 31st is pulled down to the 29th.
		assertEquals(29, picker.columns[2].getCount());

		ViewGroup container = (ViewGroup) picker.popup.getContentView();
		// The OK action is taken to be the container's last child.
		container.getChildAt(container.getChildCount() - 1).performClick();
		// The picker posts its result through the handler, so the main looper is idled before the
		// Calendar is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2020, chosen[0].get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, chosen[0].get(Calendar.MONTH));
		assertEquals(29, chosen[0].get(Calendar.DAY_OF_MONTH));
	}

	private static void tap(DatePicker.Column column, int position) {
		// Clicks the column's list at a position directly, with no row view, using the position as
		// the id.
		column.list.performItemClick(null, position, position);
	}
}
