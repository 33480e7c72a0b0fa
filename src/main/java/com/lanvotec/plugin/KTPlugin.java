/*
 * Base class for plugins. KTPluginManager creates them from the manifest and keys them by getName.
 * KTPluginExecutor looks an action up through getAction and calls it through reflection. KTSNS
 * filters plugins by getAction and getScope.
 */
package com.lanvotec.plugin;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * A plugin: an outside SDK (a social network's sign-in and sharing, say) joined to this one. Its
 * actions are its public methods of the form action(Context, HashMap params,
 * KTPluginExecutor.Callback), which KTPluginExecutor runs by name. KTPluginManager finds the
 * plugins in the app's manifest.
 */
public abstract class KTPlugin {

    /**
     * The name the plugin is known and run by.
     */
    public abstract String getName(Context context);

    /**
     * The region the plugin serves, "China" or "International"; null for both.
     */
    public abstract String getScope();

    /**
     * The method that runs the action, or null when the plugin has no such action.
     */
    public Method getAction(String action) {
        try {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // are exactly Context, HashMap and KTPluginExecutor.Callback. A method declared with
            // Map is not found.
            return getClass().getMethod(action, Context.class, HashMap.class, KTPluginExecutor.Callback.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
