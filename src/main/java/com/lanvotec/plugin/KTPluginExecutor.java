/*
 * Looks up a plugin by name through KTPluginManager, finds the action through KTPlugin.getAction
 * and calls it through reflection, passing the caller's callback on. Failures found here reach the
 * callback synchronously on the calling thread. After a successful invoke, the plugin alone
 * answers.
 */
package com.lanvotec.plugin;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Runs a plugin's action by name. The result or failure comes back through the callback (which
 * may be null), from the plugin, on whatever thread it answers.
 */
public class KTPluginExecutor {

    public interface Callback {
        void onExecutionSuccess(Object result);

        void onExecutionFailure(KTPluginError error);
    }

    /**
     * A callback that ignores both answers unless they are overridden.
     */
    public static class CallbackAdapter implements Callback {
        @Override
        public void onExecutionSuccess(Object result) {
        }

        @Override
        public void onExecutionFailure(KTPluginError error) {
        }
    }

    public static void execute(Context context, String pluginName, String action, HashMap<String, Object> params,
            Callback callback) {
        // A plugin name that is not found, including a null name, comes back as null and is
        // reported as PLUGIN_UNAVAILABLE, the same as a missing action.
        KTPlugin plugin = KTPluginManager.getPlugin(pluginName);
        Method method = plugin == null ? null : plugin.getAction(action);
        if (method == null) {
            fail(callback, KTPluginError.PLUGIN_UNAVAILABLE, pluginName + " cannot " + action);
            return;
        }
        try {
            // params may be null, as KTSNS passes. The plugin's method receives it unchanged.
            method.invoke(plugin, context, params, callback);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the action arrives wrapped here, and its cause is
            // reported as EXECUTION_FAILED.
            fail(callback, KTPluginError.EXECUTION_FAILED, String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            fail(callback, KTPluginError.EXECUTION_FAILED, e.toString());
        }
    }

    static void fail(Callback callback, int code, String reason) {
        if (callback != null) {
            // Without a callback the failure is dropped silently.
            callback.onExecutionFailure(new KTPluginError(code, reason, reason, null, null));
        }
    }
}
