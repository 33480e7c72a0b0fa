/*
 * Helpers for social-network plugins. They choose the plugins that can do an action in a region,
 * look up their display name and icon in the app's resources, and start the "authorize" and
 * "requestUserInfo" actions. The actions run through KTPluginExecutor, and answers arrive on the
 * callback.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The social-network plugins: which can do an action in a region, their names and icons in the
 * app's language (resources "kt_sns_NAME" and "lanvotec_sns_NAME_SIZE"), and sign-in through them.
 */
public class KTSNS {

    /**
     * Keeps a plugin if it has the action and its scope is null (both regions) or equals scope
     * exactly. A null scope argument matches only plugins whose scope is null.
     */
    public static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String scope) {
        ArrayList<KTPlugin> result = new ArrayList<KTPlugin>();
        for (KTPlugin plugin : KTPluginManager.getPlugins()) {
            String pluginScope = plugin.getScope();
            // Example: a plugin scoped "China" is kept for scope "China" and dropped for
            // "International".
            if (plugin.getAction(action) != null && (pluginScope == null || pluginScope.equals(scope))) {
                result.add(plugin);
            }
        }
        return result;
    }

    /**
     * The network's icon at the given size, or the fallback when the app has none.
     */
    public static Drawable localizedIcon(Context context, String name, String size, Drawable fallback) {
        // Example: name "Demo" and size "64" look up the drawable lanvotec_sns_demo_64.
        int id = resourceId(context, "lanvotec_sns_" + name + "_" + size, "drawable");
        return id != 0 ? context.getResources().getDrawable(id) : fallback;
    }

    /**
     * The network's name, or the fallback (else the plugin name) when the app has none.
     */
    public static String localizedName(Context context, String name, String fallback) {
        int id = resourceId(context, "kt_sns_" + name, "string");
        if (id != 0) {
            return context.getString(id);
        }
        return fallback != null ? fallback : name;
    }

    /**
     * Lowercases the name with a fixed locale, so the lookup does not depend on the device's
     * language. getIdentifier returns 0 when no such resource exists, and callers then use their
     * fallback.
     */
    static int resourceId(Context context, String name, String type) {
        if (name == null) {
            return 0;
        }
        Resources resources = context.getResources();
        return resources.getIdentifier(name.toLowerCase(Locale.US), type, context.getPackageName());
    }

    /**
     * Signs the player in to the network; success answers a KTSNSAccount.
     */
    public static void authorize(Context context, String name, KTPluginExecutor.Callback callback) {
        // Passes null params, so the plugin's authorize method must accept a null map.
        KTPluginExecutor.execute(context, name, "authorize", null, callback);
    }

    /**
     * The signed-in player's profile; success answers a KTSNSUser.
     */
    public static void requestUserInfo(Context context, String name, KTPluginExecutor.Callback callback) {
        KTPluginExecutor.execute(context, name, "requestUserInfo", null, callback);
    }
}
