/*
 * Initialises AppContext and asks KTSNS for plugins by action and region; the test's manifest is
 * expected to declare only the facebook one. It then authorizes through an undeclared name and
 * through facebook, with a current Profile set. Both answers land in one list, in order, without
 * idling the looper.
 */
package com.lanvotec.plugin.sns;

import static org.junit.Assert.assertEquals;

import com.elmetia.core.AppContext;
import com.facebook.Profile;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KTSNSTest {

    /**
     * Profile.setCurrentProfile is static, so it is cleared for the next test.
     */
    @After
    public void signOut() {
        Profile.setCurrentProfile(null);
    }

    @Test
    public void pluginsDeclaredInTheManifestAreFoundByActionAndRegionAndRunByName() {
        AppContext.init(RuntimeEnvironment.getApplication(), "key", "secret");
        // A plugin matches only when both the action and the region agree.
        ArrayList<KTPlugin> international = KTSNS.pluginsWithActionSupported(AppContext.getContext(), "authorize", "International");
        assertEquals(1, international.size());
        assertEquals("facebook", international.get(0).getName(AppContext.getContext()));
        assertEquals(0, KTSNS.pluginsWithActionSupported(AppContext.getContext(), "authorize", "China").size());
        // The right region alone is not enough when the action is not supported.
        assertEquals(0, KTSNS.pluginsWithActionSupported(AppContext.getContext(), "postStatus", "International").size());

        final List<Object> answers = new ArrayList<Object>();
        KTPluginExecutor.Callback callback = new KTPluginExecutor.CallbackAdapter() {
            @Override
            public void onExecutionSuccess(Object result) {
                // A success yields a KTSNSAccount; only its user id is recorded.
                answers.add(((KTSNSAccount) result).toSNSUser().getUserId());
            }

            @Override
            public void onExecutionFailure(KTPluginError error) {
                answers.add(error.code);
            }
        };
        // A name with no declared plugin fails with PLUGIN_UNAVAILABLE.
        KTSNS.authorize(AppContext.getContext(), "wechat", callback);
        // authorize is expected to read this current profile, whose id 42 comes back as the user
        // id.
        Profile.setCurrentProfile(new Profile("42", "Ann", "Ann Lee"));
        KTSNS.authorize(AppContext.getContext(), "facebook", callback);
        // Both callbacks ran before this line, since the looper is never idled.
        assertEquals("[" + KTPluginError.PLUGIN_UNAVAILABLE + ", 42]", answers.toString());
    }
}
