/*
 * Checks the display strategies that a position builds from its configuration's strategies array:
 * a minimum interval between shows, a limit on shows within a time window, and an interval counted
 * across every position of one type. The static helpers assemble the JSON that
 * KTPromoteManager.applyConfiguration takes. Each test then calls onShow and checkDisplayable and
 * moves the strategies' stored times back rather than waiting. Promotion is enabled before each
 * test because checkDisplayable is false while it is disabled.
 */
package com.elmetia.promotion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KTPromoteStrategyTest {
	Context context;

	@Before
	public void enable() {
		context = RuntimeEnvironment.getApplication();
		KTPromoteManager.setEnabled(context, true);
	}

	/**
	 * Every position uses the single network code ElmeTiaMediation and the popup layout, so only
	 * the code, the type and the strategies vary between the positions a test builds.
	 */
	static JSONObject position(String code, int type, JSONObject... strategies) throws Exception {
		JSONObject network = new JSONObject().put("code", "ElmeTiaMediation");
		return new JSONObject().put("code", code).put("type", type).put("switch", 1).put("layout", "popup")
				.put("ad_network", new JSONArray().put(network)).put("strategies", new JSONArray(java.util.Arrays.asList(strategies)));
	}

	static JSONObject strategy(String code, String params) throws Exception {
		return new JSONObject().put("code", code).put("params", new JSONObject(params));
	}

	static JSONObject config(JSONObject... positions) throws Exception {
		return new JSONObject().put("ad_spaces", new JSONArray(java.util.Arrays.asList(positions)));
	}

	@Test
	public void intervalAndTimesLimitShowsAndSurviveANewConfiguration() throws Exception {
		JSONObject config = config(position("ad_close_window", 2,
				strategy("min_interval", "{\"time\": 10}"),
				strategy("limited_times", "{\"times\": 2, \"time\": 1, \"time_unit\": 2}")));
		KTPromoteManager.applyConfiguration(context, config);
		KTPromotePosition position = KTPromoteManager.positionById("ad_close_window");
		// The strategies are looked up by class, so the test can reach their timestamps directly.
		KTPromoteStrategy.MinInterval interval = (KTPromoteStrategy.MinInterval) position.strategyForType(KTPromoteStrategy.MinInterval.class);

		assertTrue(position.checkDisplayable());
		position.onShow();
		assertFalse(position.checkDisplayable());
		// Moving the last show 11,000 ms back puts it past the 10 s minimum interval, so only the
		// interval's check changes.
		interval.mLastDisplayTime -= 11000;
		assertTrue(position.checkDisplayable());
		position.onShow();
		interval.mLastDisplayTime -= 11000;
		// After two shows the interval has again been moved past, yet the limit of 2 shows now
		// refuses a third.
		assertFalse(position.checkDisplayable());

		// The server's configuration comes again: the shows already counted still count.
		KTPromoteManager.applyConfiguration(context, config);
		// The LimitedTimes is fetched again after the second applyConfiguration, so that its start
		// time is shifted on whatever instance the position holds now.
		KTPromoteStrategy.LimitedTimes times = (KTPromoteStrategy.LimitedTimes) position.strategyForType(KTPromoteStrategy.LimitedTimes.class);
		assertFalse(position.checkDisplayable());
		// Moving the window's start back by 3,600,001 ms, just over an hour, ends the counted
		// window, so the two shows no longer block.
		times.mStartTime -= 3600 * 1000 + 1;
		assertTrue(position.checkDisplayable());

		KTPromoteManager.setEnabled(context, false);
		// Disabling promotion overrides every strategy, even one that would allow a show.
		assertFalse(position.checkDisplayable());
	}

	@Test
	public void aTypeScopedIntervalCountsTheShowsOfEveryPositionOfTheType() throws Exception {
		// Both of the first two positions are type 3 and the third is type 1, and all three use a
		// 10 s interval with scope 1.
		KTPromoteManager.applyConfiguration(context, config(
				position("ad_inbox_list", 3, strategy("min_interval", "{\"time\": 10, \"scope\": 1}")),
				position("ad_view_profile_banner", 3, strategy("min_interval", "{\"time\": 10, \"scope\": 1}")),
				position("ad_video_pause_pop", 1, strategy("min_interval", "{\"time\": 10, \"scope\": 1}"))));
		KTPromotePosition inbox = KTPromoteManager.positionById("ad_inbox_list");
		KTPromotePosition profile = KTPromoteManager.positionById("ad_view_profile_banner");

		assertTrue(profile.checkDisplayable());
		inbox.onShow();
		// A show on the inbox position blocks the profile position, which has never shown, because
		// both share type 3. The type-1 position below stays displayable.
		assertFalse(profile.checkDisplayable());
		assertTrue(KTPromoteManager.positionById("ad_video_pause_pop").checkDisplayable());
	}
}
