package com.elmetia.support.v4.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerTest {

	@Test
	public void pagesThroughAnAdapterOfTheViewBasedForm() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ViewPager pager = new ViewPager(activity);
		activity.setContentView(pager);
		final List<View> pages = new ArrayList<View>();
		for (int i = 0; i < 3; i++) {
			TextView page = new TextView(activity);
			page.setText("page " + i);
			pages.add(page);
		}
		// The form the image preview's adapter uses: View containers, pages added by hand.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}
		});
		final int[] selected = {-1};
		pager.clearOnPageChangeListeners();
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				selected[0] = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, selected[0]);
		assertEquals(2, pager.getCurrentItem());
		assertNotNull(pages.get(2).getParent());
	}
}
