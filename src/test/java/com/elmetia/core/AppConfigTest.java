/*
 * Checks that AppConfig.refresh sets the static switches that ConfigManager and AppConfig2 then
 * report. It also checks that CoreDefaults.VideoSignature.load keeps any field its JSON leaves
 * out. Static state carries over from one refresh to the next within a test, so the order of the
 * calls matters.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.config.ConfigEntry;
import com.elmetia.core.config.ConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Test
	public void theGameConfigurationTurnsTheSwitchesOnOnlyOnceLoaded() {
		// With the first argument false nothing counts as initialized, and the entry gives
		// "plugin" as its reason.
		AppConfig.refresh(false, true, true, true);
		assertFalse(AppConfig.initialized);
		assertFalse(AppConfig.chatEnabled);
		assertFalse(AppConfig2.videoSignatureEnabled);
		ConfigEntry off = ConfigManager.getEntry();
		assertFalse(off.supported);
		assertEquals("plugin", off.reason);

		// The video signature stays off here even though the other three switches are given as
		// true.
		AppConfig.refresh(true, true, true, false);
		assertTrue(AppConfig.initialized && AppConfig.communityEnabled && AppConfig.chatEnabled);
		assertTrue(ConfigManager.isEnabled());
		assertTrue(ConfigManager.getEntry().supported);
		assertFalse(AppConfig2.videoSignatureEnabled);

		// Setting the second and third arguments to false turns chat and ConfigManager off again.
		AppConfig.refresh(true, false, false, true);
		assertFalse(AppConfig.chatEnabled);
		assertFalse(ConfigManager.isEnabled());
		// the signature belongs to videos: off with them
		assertFalse(AppConfig2.videoSignatureEnabled);
	}

	@Test
	public void theVideoSignatureKeepsWhatItsConfigurationLeavesOut() throws Exception {
		CoreDefaults.VideoSignature signature = new CoreDefaults.VideoSignature();
		// The default is captured so the test can show that a partial load leaves it untouched.
		int duration = signature.maxDuration;
		signature.load(new JSONObject().put("show_time", 4000));
		assertEquals(4000, signature.showTime);
		assertEquals(duration, signature.maxDuration);
		// A null configuration keeps the earlier 4000 rather than restoring the default.
		signature.load(null);
		assertEquals(4000, signature.showTime);
	}
}
